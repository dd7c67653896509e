/*
 * Drives whole battles by pressing keys on the emulated canvas and reads the game's static state
 * between presses. battle() brings the game from any point (the title, the field or an open
 * battle) to the hero's first command turn against event 21's actor on map 6. The tests then set
 * fighter fields to force an outcome, choose commands with command(n), and wait with until,
 * defendUntil or Emu.waitFor. All tests share one emulator and one running game, so each one
 * starts with battle() instead of assuming what an earlier test left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Battles played through the canvas: event 21's actor on map 6, the commands, turns, results. */
public class BattleTest {
    static final String B = "BattleMenu";

    @BeforeClass
    public static void startGame() throws Exception {
        Emu.start();
    }

    static Object f(int slot) throws Exception {
        // These tests treat slot 0 as the leading hero and slot 4 as the monster.
        return ((Object[]) Emu.get("GameState", "fighters"))[slot];
    }

    static int v(Object o, String name) throws Exception {
        return (Integer) Emu.get(o, name);
    }

    static boolean is(String cls, String name) throws Exception {
        return (Boolean) Emu.get(cls, name);
    }

    /** From wherever the game stands: the field of a game, the leader facing event 21's actor, fire. */
    static void battle() throws Exception {
        // Closes a battle left open by an earlier test, switching autoPlay off before endBattle.
        if (is(B, "inBattle")) {
            Emu.set(B, "autoPlay", false);
            Emu.call("GameState", "endBattle");
        }
        // pageMode 2 is the title and 5 the play scene, the values Emu.start and Emu.newGame wait
        // for.
        until(() -> Emu.num(B, "pageMode") == 2 || Emu.num(B, "pageMode") == 5, 30);
        if (Emu.num(B, "pageMode") != 5) {
            // At the title, a confirmState of 0 needs the left soft key before fire starts a game.
            if (Emu.num(B, "confirmState") == 0) {
                Emu.press(Emu.SOFT_LEFT);
            }
            Emu.press(Emu.FIRE);
        }
        // Fires through any talk or dialog until eight 100 ms polls in a row find the play scene
        // idle; each press, or each poll that finds the game busy, starts the count again.
        for (int quiet = 0; quiet < 8; ) {
            boolean busy = Emu.num(B, "pageMode") != 5 || Emu.num(B, "talkPhase") != 0;
            if (is(B, "animating") || is(B, "inDialog")) {
                Emu.press(Emu.FIRE);
                quiet = 0;
            } else {
                Thread.sleep(100);
                quiet = busy ? 0 : quiet + 1;
            }
        }
        // Puts the leader at 148,216 facing direction 1, where fire reaches event 21's actor and
        // starts the fight.
        Object leader = Emu.get("GameState", "leader");
        Emu.set(leader, "x", 148);
        Emu.set(leader, "y", 216);
        Emu.set(leader, "direction", 1);
        Emu.press(Emu.FIRE);
        heroTurn();
    }

    /** Row 0 of the monsters' magic table has no weight: the monster only attacks. */
    static void noMonsterMagic() throws Exception {
        Emu.set(f(4), "heroRow", 0);
    }

    /**
     * Polls every 50 ms and fails with "timed out" once the given number of seconds has passed.
     */
    static void until(Emu.Check check, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!check.ok()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    static boolean heroToCommand() throws Exception {
        // True only at the hero's own prompt: the hero side's turn, phase 3, no battle step
        // running, slot 0 not done this round, and no dialog open.
        return is(B, "inBattle") && Emu.num(B, "turnSide") == 0 && Emu.num(B, "phase") == 3
                && Emu.num(B, "battlePhase") == -1 && !(Boolean) Emu.get(f(0), "turnDone") && !is(B, "inDialog");
    }

    static void heroTurn() throws Exception {
        until(BattleTest::heroToCommand, 30);
    }

    /** Fire opens the six commands; right steps to command n; fire picks it. */
    static void command(int n) throws Exception {
        Emu.press(Emu.FIRE);
        // Steps until the cursor reads n, so it works from whatever position the list opens at.
        while (Emu.num(B, "cursorPos") != n) {
            Emu.press(Emu.RIGHT);
        }
        Emu.press(Emu.FIRE);
    }

    @Test
    public void winningShowsExpGoldAndDropsThenTheFieldGetsTheHeroesBack() throws Exception {
        battle();
        Object hero = f(0);
        Object monster = f(4);
        // hp 1 and baseDodge -100 make the first attack both land and kill.
        Emu.set(monster, "hp", 1);
        Emu.set(monster, "baseDodge", -100);
        int money = (Integer) Emu.get(B, "gold");
        command(0);
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> v(monster, "hp") == 0);
        boolean shown = false;
        for (int i = 0; i < 8; i++) {
            // One of the eight floating-number slots must be counting down with the 1 point dealt.
            shown |= ((int[]) Emu.get(B, "effectTicks"))[i] > 0 && ((int[]) Emu.get(B, "effectAmount"))[i] == 1;
        }
        assertTrue("damage number", shown);
        // battlePhase 5 is the result screen, whose first line must be text 78.
        Emu.waitFor(() -> Emu.num(B, "battlePhase") == 5);
        String[] lines = (String[]) Emu.get(Emu.get(B, "instance"), "resultLines");
        assertEquals(Emu.call("GameCanvas", "getText", 78), lines[0]);
        int gold = (Integer) Emu.get(B, "goldEarned");
        int exp = ((int[]) Emu.get(B, "expGained"))[0];
        assertTrue(gold > 0 && exp > 0);
        // The gold is compared only after the first fire on the results, which is the press that
        // credits it.
        Emu.press(Emu.FIRE);
        assertEquals(money + gold, Emu.get(B, "gold"));
        assertTrue(lines[1].endsWith("" + exp));
        // Reads up to three more result pages, stopping once the battle has closed.
        for (int page = 1; page < 4 && is(B, "inBattle"); page++) {
            Emu.press(Emu.FIRE);
        }
        // Back on map 6 with the leader at the x that battle() set, and the hero's level, hp and
        // mp written back into the party arrays.
        Emu.waitFor(() -> !is(B, "inBattle") && Emu.num(B, "pageMode") == 5 && Emu.num("GameState", "stateId") == 0);
        assertEquals(6, Emu.num(B, "mapId"));
        assertEquals(148, Emu.get(Emu.get("GameState", "leader"), "x"));
        assertEquals(v(hero, "level"), ((int[]) Emu.get(B, "roleLevels"))[0]);
        assertEquals(v(hero, "hp"), ((int[]) Emu.get(B, "heroHp"))[0]);
        assertEquals(v(hero, "mp"), ((int[]) Emu.get(B, "heroMp"))[0]);
    }

    @Test
    public void aFallenPartyIsOfferedTheReviveAndDecliningLosesTheBattleToTheTitle() throws Exception {
        battle();
        Object hero = f(0);
        // With 1 hp and no dodge the hero falls to the monster's first hit. The test defends every
        // turn until autoPlay comes on, where pendingChoice 7 is the revive offer.
        Emu.set(hero, "hp", 1);
        Emu.set(hero, "baseDodge", -100);
        defendUntil(() -> is(B, "autoPlay"));
        assertEquals(7, Emu.num(B, "pendingChoice"));
        // The right soft key declines: the battle jumps to results with text 79, and fire then
        // returns to the title (pageMode 2).
        Emu.press(Emu.SOFT_RIGHT);
        assertEquals(5, Emu.num(B, "battlePhase"));
        String[] lines = (String[]) Emu.get(Emu.get(B, "instance"), "resultLines");
        assertEquals(Emu.call("GameCanvas", "getText", 79), lines[0]);
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> Emu.num(B, "pageMode") == 2);
        assertFalse(is(B, "inBattle"));
    }

    @Test
    public void recruitingFailsAndCostsTheTurnThenSucceedsAndEndsTheBattleKeepingTheHeroesHp() throws Exception {
        battle();
        Object hero = f(0);
        Object monster = f(4);
        // A monster level of 1000 makes recruiting fail with message 98 and pass the turn to the
        // monster side; -1000 then makes it succeed with message 97.
        Emu.set(monster, "level", 1000);
        command(5);
        assertEquals(Emu.call("GameCanvas", "getText", 98), ((String[]) Emu.get(B, "msgLines"))[0]);
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> Emu.num(B, "turnSide") == 1);
        heroTurn();
        Emu.set(monster, "level", -1000);
        // The odd value 57 is set just before the success, so the field's heroHp can be matched to
        // it afterwards.
        Emu.set(hero, "hp", 57);
        command(5);
        assertEquals(Emu.call("GameCanvas", "getText", 97), ((String[]) Emu.get(B, "msgLines"))[0]);
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> !is(B, "inBattle") && Emu.num(B, "pageMode") == 5 && Emu.num("GameState", "stateId") == 0);
        assertEquals(6, Emu.num(B, "mapId"));
        assertEquals(57, ((int[]) Emu.get(B, "heroHp"))[0]);
    }

    @Test
    public void magicNeedsItsMpThenCostsItAndHurtsTheTarget() throws Exception {
        battle();
        ((byte[][]) Emu.get(B, "learnedSkills"))[0][1] = 1;
        ((int[]) Emu.get(B, "learnedCounts"))[0] = 2;
        // Column 1 of magic row 1 is read as that skill's mp cost.
        int cost = (Integer) Emu.call("Fighter", "getMagicInfoValue", 1, 1);
        Object hero = f(0);
        Object monster = f(4);
        int hp = v(monster, "hp");
        // One mp short of the cost: the cast is refused with message 64 and the menu stays at
        // battlePhase 1.
        Emu.set(hero, "mp", cost - 1);
        command(1);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        assertEquals(Emu.call("GameCanvas", "getText", 64), ((String[]) Emu.get(B, "msgLines"))[0]);
        Emu.press(Emu.FIRE);
        assertEquals(1, Emu.num(B, "battlePhase"));
        // cost + 3 must leave exactly 3, which shows the cost was taken once and in full.
        Emu.set(hero, "mp", cost + 3);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        assertEquals(3, v(hero, "mp"));
        Emu.waitFor(() -> v(monster, "hp") < hp);
    }

    @Test
    public void aHealingItemIsUsedUpAndRestoresHpWithARisingNumber() throws Exception {
        battle();
        Object hero = f(0);
        int max = v(hero, "maxHp");
        Emu.set(hero, "hp", max / 2);
        command(3);
        byte[] list = (byte[]) Emu.get(B, "listIds");
        int row = 0;
        // Walks down to item 2's row; the same row index then reads its count from labelValues.
        while (list[row] != 2) {
            row++;
            Emu.press(Emu.DOWN);
        }
        int count = ((int[]) Emu.get(B, "labelValues"))[row];
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        // Item 2 heals 30% of max hp by integer division: a max of 85 gives 25, shown as "+25".
        int gain = 30 * max / 100;
        assertEquals(max / 2 + gain, v(hero, "hp"));
        assertTrue(java.util.Arrays.asList((String[]) Emu.get(B, "floatTexts")).contains("+" + gain));
        // Searches the first inventory for item 2 to check that exactly one was used.
        byte[] ids = ((byte[][]) Emu.get(B, "inventoryIds"))[0];
        int i = 0;
        while (ids[i] != 2) {
            i++;
        }
        assertEquals(count - 1, ((int[][]) Emu.get(B, "inventoryAmounts"))[0][i]);
    }

    /** Defends each turn until the check holds; returns the round (turnCount) it held in. */
    static long defendUntil(Emu.Check check) throws Exception {
        // On each poll it defends with command 4 whenever the hero is to act and the check still
        // fails; the whole wait is limited to 60 seconds.
        until(() -> {
            if (heroToCommand() && !check.ok()) {
                command(4);
            }
            return check.ok();
        }, 60);
        return Emu.num("GameState", "turnCount");
    }

    @Test
    public void aDefenceBuffFromAnItemHoldsForItsThreeTurnsThenEnds() throws Exception {
        battle();
        noMonsterMagic();
        // Adds item 16 so that it appears in the list; using it must set defenseBuff to 50 and
        // effect 24.
        Emu.call(B, "addToInventory", 0, 16);
        Object hero = f(0);
        command(3);
        byte[] list = (byte[]) Emu.get(B, "listIds");
        for (int row = 0; list[row] != 16; row++) {
            Emu.press(Emu.DOWN);
        }
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        assertEquals(50, v(hero, "defenseBuff"));
        assertTrue((Boolean) Emu.call(hero, "hasEffect", 24));
        // The buff must still be 50 at the round-2 prompt and reach 0 in round 3, along with
        // effect 24.
        assertEquals(2, defendUntil(() -> Emu.num("GameState", "turnCount") == 2 && heroToCommand()));
        assertEquals(50, v(hero, "defenseBuff"));
        assertEquals(3, defendUntil(() -> v(hero, "defenseBuff") == 0));
        assertFalse((Boolean) Emu.call(hero, "hasEffect", 24));
    }

    @Test
    public void poisonHurtsOnTheCastAndOnTwoMoreTurnsThenWearsOff() throws Exception {
        battle();
        noMonsterMagic();
        ((byte[][]) Emu.get(B, "learnedSkills"))[0][1] = 8;
        ((int[]) Emu.get(B, "learnedCounts"))[0] = 2;
        Object hero = f(0);
        Object monster = f(4);
        Emu.set(hero, "mp", 99);
        int hp = v(monster, "hp");
        command(1);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        // The damage from the cast is taken as the size of each poison tick.
        int tick = hp - v(monster, "hp");
        assertTrue(tick > 0 && (Boolean) Emu.call(monster, "hasEffect", 8));
        // Waits for the second tick, then requires the effect to be gone in round 3 with exactly
        // three ticks taken in all.
        defendUntil(() -> v(monster, "hp") == hp - 2 * tick);
        assertEquals(3, defendUntil(() -> !(Boolean) Emu.call(monster, "hasEffect", 8)));
        assertEquals(hp - 3 * tick, v(monster, "hp"));
    }

    @Test
    public void aMonsterOnItsTurnHitsAHero() throws Exception {
        battle();
        Object hero = f(0);
        // baseDodge -100 makes the monster's hit land; the loss must happen while turnSide is 1,
        // the monster side.
        Emu.set(hero, "baseDodge", -100);
        int hp = v(hero, "hp");
        defendUntil(() -> v(hero, "hp") < hp);
        assertEquals(1, Emu.num(B, "turnSide"));
    }
}
