import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The item shop (event 54), the weapon shop (event 53) and the inn (event 55), met on map 6. */
public class ShopTest {

    /** A new game walked free of its opening (or of what the last test left), the leader at x, y. */
    static Object field(int x, int y) throws Exception {
        if (Emu.loader == null) {
            Emu.newGame();
        }
        for (int i = 0; i < 80 && !(free() && Emu.num("GameState", "stateId") == 0); i++) {
            Emu.press(Emu.FIRE);
        }
        assertTrue(free());
        Object leader = Emu.get("GameState", "leader");
        Emu.set(leader, "x", x);
        Emu.set(leader, "y", y);
        return leader;
    }

    /** The leader stands below the actor at x, y and presses fire at it. */
    static void meet(int x, int y) throws Exception {
        field(x, y + 32);
        Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);
    }

    static boolean free() throws Exception {
        return !flag("animating") && !flag("inDialog") && !(Boolean) Emu.get("GameCanvas", "paused")
                && Emu.num("BattleMenu", "talkPhase") == 0 && Emu.num("GameState", "pendingEvent") < 0;
    }

    static boolean flag(String name) throws Exception {
        return (Boolean) Emu.get("BattleMenu", name);
    }

    static Object menu() throws Exception {
        return Emu.get("BattleMenu", "instance");
    }

    static int at(String array, int i) throws Exception {
        return ((int[]) Emu.get("BattleMenu", array))[i];
    }

    static int owned(int table, int id) throws Exception {
        return (Integer) Emu.call("BattleMenu", "ownedCount", table, id);
    }

    static String message() throws Exception {
        return ((String[]) Emu.get("BattleMenu", "msgLines"))[0];
    }

    static String text(int id) throws Exception {
        return (String) Emu.call("GameCanvas", "getText", id);
    }

    /** Opens the shop's buy (mode 0) or sell (mode 1) list from its popup. */
    static void open(int x, int y, int mode) throws Exception {
        meet(x, y);
        assertEquals(1, Emu.num("BattleMenu", "panelType"));
        if (mode == 1) {
            Emu.press(Emu.DOWN);
        }
        Emu.press(Emu.FIRE);
        assertTrue((Boolean) Emu.get(menu(), "shopOpen"));
    }

    /** Fire on the first row, then yes in the confirm. */
    static void trade() throws Exception {
        Emu.press(Emu.FIRE);
        assertEquals(1, Emu.num("BattleMenu", "subMode"));
        Emu.press(Emu.FIRE);
    }

    static void close() throws Exception {
        Emu.press(Emu.FIRE);
        Emu.press(Emu.SOFT_RIGHT);
        assertFalse((Boolean) Emu.get(menu(), "shopOpen"));
    }

    @Test
    public void buyingTakesThePriceAndAddsOneItemOrRefusesWhenMoneyIsShort() throws Exception {
        open(120, 96, 0);
        assertEquals(0, Emu.num("BattleMenu", "categoryIndex"));
        byte id = ((byte[]) Emu.get("BattleMenu", "shopItemIds"))[0];
        int price = (Integer) Emu.call("Fighter", "getItemPrice", 0, (int) id);
        int count = owned(0, id);
        Emu.set("BattleMenu", "gold", price);
        trade();
        assertEquals(text(61), message());
        assertEquals(0, Emu.num("BattleMenu", "gold"));
        assertEquals(count + 1, owned(0, id));
        assertEquals(count + 1, at("labelValues", 0));
        Emu.press(Emu.FIRE);
        trade();
        assertEquals(text(60), message());
        assertEquals(count + 1, owned(0, id));
        close();
    }

    @Test
    public void sellingPaysAQuarterRemovesOneUnequipsTheLastCopyThenRefuses() throws Exception {
        open(168, 112, 0);
        byte id = ((byte[]) Emu.get("BattleMenu", "shopItemIds"))[0];
        byte[] weapons = ((byte[][]) Emu.get("BattleMenu", "equipment"))[0];
        assertEquals(id, weapons[0]);
        int price = (Integer) Emu.call("Fighter", "getItemPrice", 1, (int) id);
        Emu.set("BattleMenu", "gold", price);
        trade();
        close();
        assertEquals(2, owned(1, id));
        open(168, 112, 1);
        assertEquals(id, ((byte[]) Emu.get("BattleMenu", "shopItemIds"))[0]);
        trade();
        assertEquals(text(61), message());
        assertEquals(price / 4, Emu.num("BattleMenu", "gold"));
        assertEquals(1, owned(1, id));
        assertEquals(id, weapons[0]);
        Emu.press(Emu.FIRE);
        trade();
        assertEquals(0, owned(1, id));
        assertEquals(-1, weapons[0]);
        Emu.press(Emu.FIRE);
        trade();
        assertEquals(text(62), message());
        assertEquals(price / 2, Emu.num("BattleMenu", "gold"));
        close();
    }

    @Test
    public void anEmptySellTabOpensNoConfirmAndSellsNothing() throws Exception {
        open(120, 96, 1);
        Emu.press(Emu.RIGHT);
        assertEquals(0, Emu.num("BattleMenu", "shopItemCount"));
        long money = Emu.num("BattleMenu", "gold");
        int[] counts = ((int[][]) Emu.get("BattleMenu", "inventoryAmounts"))[0].clone();
        Emu.press(Emu.FIRE);
        assertEquals(0, Emu.num("BattleMenu", "subMode"));
        Emu.press(Emu.FIRE);
        assertEquals(money, Emu.num("BattleMenu", "gold"));
        assertArrayEquals(counts, ((int[][]) Emu.get("BattleMenu", "inventoryAmounts"))[0]);
        close();
    }

    @Test
    public void theInnTakesFiftyAHeadThenRestoresHpAndMp() throws Exception {
        meet(200, 160);
        assertEquals(3, Emu.num("BattleMenu", "panelType"));
        int cost = (Integer) Emu.call(menu(), "innCost");
        Emu.set("BattleMenu", "gold", cost + 5);
        ((int[]) Emu.get("BattleMenu", "heroHp"))[0] = 1;
        ((int[]) Emu.get("BattleMenu", "heroMp"))[0] = 0;
        Emu.press(Emu.FIRE);
        assertEquals(5, Emu.num("BattleMenu", "gold"));
        Emu.waitFor(() -> at("heroMaxHp", 0) == at("heroHp", 0));
        assertEquals(at("heroMaxMp", 0), at("heroMp", 0));
    }

    @Test
    public void theInnRefusesAndHealsNobodyWhenMoneyIsShort() throws Exception {
        meet(200, 160);
        int cost = (Integer) Emu.call(menu(), "innCost");
        Emu.set("BattleMenu", "gold", cost - 1);
        ((int[]) Emu.get("BattleMenu", "heroHp"))[0] = 1;
        Emu.press(Emu.FIRE);
        assertEquals(text(60), message());
        assertEquals(cost - 1, Emu.num("BattleMenu", "gold"));
        Emu.press(Emu.FIRE);
        Thread.sleep(1000);
        assertEquals(0, Emu.num("BattleMenu", "talkPhase"));
        assertEquals(1, at("heroHp", 0));
        assertEquals(0, Emu.num("BattleMenu", "panelType"));
    }
}
