import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pay screen: the 百宝囊 list (key 1), its entries, heal-all (key 3), the revive offer, events 51/52. */
public class PayTest {
    static final int KEY1 = 49, KEY3 = 51;

    /** On the field at the start place, nothing bought, nothing paid for. */
    static Object start() throws Exception {
        Object leader = ShopTest.field(120, 160);
        Emu.field(Emu.cls("BattleMenu"), "flagBits").setByte(null, (byte) 0);
        Emu.field(Emu.cls("BattleMenu"), "doneBits").setByte(null, (byte) 0);
        java.util.Arrays.fill((byte[]) Emu.get("GameState", "teamOrder"), (byte) -1);
        Emu.call("GameState", "refresh");
        return leader;
    }

    /** Opens the list with key 1 and picks entry n with fire. */
    static void pick(int n) throws Exception {
        Emu.press(KEY1);
        for (int i = 0; i < n; i++) {
            Emu.press(Emu.DOWN);
        }
        Emu.press(Emu.FIRE);
    }

    /** Confirms the prompt, waits for the answer of the stand-in, confirms that page. */
    static void buy(int stage) throws Exception {
        Emu.press(Emu.SOFT_LEFT);
        Emu.waitFor(() -> Emu.num("BattleMenu", "stage") == stage);
        Emu.press(Emu.SOFT_LEFT);
        assertFalse(on("autoPlay"));
    }

    static boolean on(String name) throws Exception {
        return (Boolean) Emu.get("BattleMenu", name);
    }

    static long bits(String name) {
        return Emu.num("BattleMenu", name);
    }

    static void paid(boolean paid) throws Exception {
        org.microemu.cldc.sms.Connection.paid = paid;
        Emu.set("org.microemu.cldc.sms.Connection", "paid", paid);
    }

    @Test
    public void keyOneOpensTheListAndBackClosesItSoThePartyWalksAgain() throws Exception {
        Object leader = start();
        Emu.press(KEY1);
        assertTrue(on("menuOpen"));
        assertSame(Emu.get("BattleMenu", "itemFrameSet"), Emu.get("BattleMenu", "currentMenu"));
        Emu.press(Emu.SOFT_RIGHT);
        assertFalse(on("menuOpen"));
        assertNotSame(Emu.get("BattleMenu", "itemFrameSet"), Emu.get("BattleMenu", "currentMenu"));
        Emu.press(Emu.LEFT);
        assertTrue((Integer) Emu.get(leader, "x") < 120);
    }

    @Test
    public void anUnpaidPurchaseShowsTheFailureAndGrantsNothingAndTheCompanionLeaves() throws Exception {
        Object leader = start();
        pick(1);
        assertTrue(on("autoPlay"));
        assertEquals(9, Emu.num("BattleMenu", "pendingChoice"));
        buy(2);
        assertEquals(0, bits("flagBits") | bits("doneBits"));
        Emu.press(Emu.SOFT_RIGHT);
        Emu.call("GameState", "joinParty", 2);
        pick(0);
        buy(2);
        assertEquals(-1, ((byte[]) Emu.get("GameState", "teamOrder"))[0]);
        assertEquals(0, bits("flagBits") | bits("doneBits"));
        Emu.press(Emu.SOFT_RIGHT);
        Emu.press(Emu.RIGHT);
        assertTrue((Integer) Emu.get(leader, "x") > 120);
    }

    @Test
    public void decliningGrantsNothing() throws Exception {
        start();
        int money = (int) Emu.num("BattleMenu", "gold");
        pick(4);
        assertEquals(5, Emu.num("BattleMenu", "pendingChoice"));
        Emu.press(Emu.SOFT_RIGHT);
        assertFalse(on("autoPlay"));
        assertEquals(money, Emu.num("BattleMenu", "gold"));
        assertEquals(0, bits("flagBits") | bits("doneBits"));
        Emu.press(Emu.SOFT_RIGHT);
    }

    @Test
    public void keyThreeOpensTheHealAllScreenAndUnpaidHealsNobody() throws Exception {
        start();
        ((int[]) Emu.get("BattleMenu", "heroHp"))[0] = 1;
        Emu.press(KEY3);
        assertTrue(on("autoPlay"));
        assertEquals(6, Emu.num("BattleMenu", "pendingChoice"));
        buy(2);
        assertEquals(1, ((int[]) Emu.get("BattleMenu", "heroHp"))[0]);
    }

    @Test
    public void unpaidRevivalWhenThePartyFallsLosesTheBattle() throws Exception {
        start();
        ShopTest.meet(168, 216);
        Emu.waitFor(() -> on("inBattle") && Emu.num("BattleMenu", "phase") == 3);
        Object[] fighters = (Object[]) Emu.get("GameState", "fighters");
        for (int i = 0; i < 4; i++) {
            Emu.set(fighters[i], "active", false);
        }
        Emu.call(Emu.get("BattleMenu", "instance"), "checkBattleOver");
        assertTrue(on("autoPlay"));
        assertEquals(7, Emu.num("BattleMenu", "pendingChoice"));
        buy(2);
        assertEquals(5, Emu.num("BattleMenu", "battlePhase"));
        assertFalse(on("battleWon"));
    }

    @Test
    public void paidPurchasesApplyTheirRewardsAndABoughtEntryThenDoesNothing() throws Exception {
        start();
        paid(true);
        try {
            pick(1);
            buy(1);
            assertTrue((Boolean) Emu.call("BattleMenu", "isFlagSet", (byte) 1));
            Emu.press(Emu.FIRE);
            assertFalse(on("autoPlay"));
            Emu.press(Emu.SOFT_RIGHT);
            int[] hp = (int[]) Emu.get("BattleMenu", "heroHp");
            hp[0] = 1;
            Emu.press(KEY3);
            buy(1);
            assertEquals(((int[]) Emu.get("BattleMenu", "heroMaxHp"))[0], hp[0]);
            for (int[] actor : new int[][] {{72, 216, 0}, {40, 160, 1}}) {
                ShopTest.meet(actor[0], actor[1]);
                Emu.waitFor(() -> on("autoPlay"));
                assertEquals(23, Emu.num("BattleMenu", "pendingChoice"));
                buy(1);
                byte[] team = (byte[]) Emu.get("GameState", "teamOrder");
                assertTrue(team[0] == actor[2] || team[1] == actor[2]);
            }
            ShopTest.meet(72, 216);
            Thread.sleep(500);
            assertFalse(on("autoPlay"));
        } finally {
            paid(false);
        }
    }
}
