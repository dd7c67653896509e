/*
 * Tests the field side of the game on the same emulator. Each test calls play(), which starts a
 * new game (from the title the first time, afterwards through changeScene 2), reads the opening
 * talk and closes its award and level-up dialogs. Tests then press keys or write BattleMenu's
 * static arrays directly, and check positions, panels, inventory and messages. Expected numbers
 * come from Fighter's getHeroInfoValue, getMagicInfoValue and getAwardInfoValue, so they follow
 * the game's data instead of fixed constants.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The play scene on the start map: walking, the status panel, saving, talks, events, messages. */
public class FieldTest {
    /**
     * Key code of the number key 1, which opens the menu in the walking test.
     */
    static final int KEY_1 = 49;

    static Object bm() throws Exception {
        return Emu.get("BattleMenu", "instance");
    }

    static int at(String cls, String array, int i) throws Exception {
        // Array.getInt reads int arrays and widens byte arrays, so one helper serves both kinds.
        return java.lang.reflect.Array.getInt(Emu.get(cls, array), i);
    }

    static void put(String array, int i, int v) throws Exception {
        ((int[]) Emu.get("BattleMenu", array))[i] = v;
    }

    static int leader(String f) throws Exception {
        return (Integer) Emu.get(Emu.get("GameState", "leader"), f);
    }

    static boolean is(String f) throws Exception {
        return (Boolean) Emu.get("BattleMenu", f);
    }

    static long n(String f) {
        return Emu.num("BattleMenu", f);
    }

    static String text(int id) throws Exception {
        return (String) Emu.call("GameCanvas", "getText", id);
    }

    static int hero(int hero, int level, int col) throws Exception {
        return (Integer) Emu.call("Fighter", "getHeroInfoValue", hero, level, col);
    }

    /** How many of item id the party carries. */
    static int count(int id) throws Exception {
        // Scans only the used length of the first inventory and returns 0 when the id is absent.
        for (int i = 0; i < at("BattleMenu", "inventorySizes", 0); i++) {
            if (((byte[][]) Emu.get("BattleMenu", "inventoryIds"))[0][i] == id) {
                return ((int[][]) Emu.get("BattleMenu", "inventoryAmounts"))[0][i];
            }
        }
        return 0;
    }

    static void presses(int... keys) throws Exception {
        for (int k : keys) {
            Emu.press(k);
        }
    }

    /** A new game from the title, up to the opening talk. */
    static void newGame() throws Exception {
        if (Emu.loader == null) {
            Emu.newGame();
        } else {
            // Once the emulator is running, the scene is switched back to the title (2) and fire
            // starts a fresh game.
            Emu.call(bm(), "changeScene", 2);
            Emu.waitFor(() -> n("pageMode") == 2);
            Emu.press(Emu.FIRE);
            Emu.waitFor(() -> n("pageMode") == 5);
        }
        // animState 3 is the state at which the opening talk takes input.
        Emu.waitFor(() -> n("animState") == 3);
    }

    /** Reads the talk through with fire until it closes. */
    static void readTalk() throws Exception {
        // Fires only while animState is 3 and waits otherwise; after 40 rounds the assertion fails
        // instead of the test hanging.
        for (int i = 0; is("animating") && i < 40; i++) {
            if (n("animState") == 3) {
                Emu.press(Emu.FIRE);
            } else {
                Thread.sleep(100);
            }
        }
        assertFalse(is("animating"));
    }

    /** A new game with its opening (talk, transition, award, level-up) played through. */
    static void play() throws Exception {
        newGame();
        readTalk();
        // Two dialogs follow the talk, the award and then the level-up, and each one is closed by
        // fire.
        Emu.waitFor(() -> is("inDialog"));
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> is("inDialog"));
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> !is("inDialog") && n("talkPhase") == 0);
    }

    @Test
    public void theOpeningEventShowsItsTransitionAwardAndLevelUp() throws Exception {
        newGame();
        assertEquals(6, Emu.num("BattleMenu", "mapId"));
        readTalk();
        Emu.waitFor(() -> n("talkPhase") != 0);
        Emu.waitFor(() -> is("inDialog"));
        // Row 0 of the award table: column 0 is the experience and column 1 the gold.
        int exp = (Integer) Emu.call("Fighter", "getAwardInfoValue", 0, 0);
        // The message is text 119, text 72 and the exp number joined with no separator.
        assertEquals(text(119) + text(72) + exp, ((String[]) Emu.get("BattleMenu", "msgLines"))[0]);
        assertEquals(exp, at("BattleMenu", "heroExp", 0));
        assertEquals(Emu.call("Fighter", "getAwardInfoValue", 0, 1), (int) n("gold"));
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> is("inDialog"));
        assertEquals(2, at("BattleMenu", "roleLevels", 0));
        // Going from level 1 to 2 spends hero(0, 1, 0) and keeps the rest: 30 exp against a
        // threshold of 20 leaves 10.
        assertEquals(exp - hero(0, 1, 0), at("BattleMenu", "heroExp", 0));
        // the new level's maximums, full
        assertEquals(hero(0, 2, 1), at("BattleMenu", "heroMaxHp", 0));
        assertEquals(hero(0, 2, 1), at("BattleMenu", "heroHp", 0));
        assertEquals(hero(0, 2, 2), at("BattleMenu", "heroMaxMp", 0));
        Emu.press(Emu.FIRE);
        assertFalse(is("inDialog"));
    }

    @Test
    public void aHeroLevelsOnlyAtItsThresholdAndOneLevelAtATime() throws Exception {
        play();
        int need = hero(0, 2, 0);
        // One short of level 2's threshold, so levelUpHeroes must leave the level at 2 and open no
        // dialog.
        put("heroExp", 0, need - 1);
        Emu.call("BattleMenu", "setPendingAction", 0);
        Emu.call(bm(), "levelUpHeroes");
        assertEquals(2, at("BattleMenu", "roleLevels", 0));
        assertFalse(is("inDialog"));
        // Enough for two levels, but only one is taken: with a need of 50 and a next threshold of
        // 70, 120 exp gives level 3 with 70 left.
        put("heroExp", 0, need + hero(0, 3, 0));
        Emu.call("BattleMenu", "setPendingAction", 0);
        Emu.call(bm(), "levelUpHeroes");
        assertEquals(3, at("BattleMenu", "roleLevels", 0));
        assertEquals(hero(0, 3, 0), at("BattleMenu", "heroExp", 0));
        Emu.press(Emu.FIRE);
        assertFalse(is("inDialog"));
    }

    @Test
    public void arrowsWalkTheLeaderTheCameraAndPartyFollowAndPanelsStopIt() throws Exception {
        play();
        // Adds hero 1 so that party[0] exists to follow the leader.
        Emu.call("GameState", "joinParty", 1);
        int x = leader("x");
        int y = leader("y");
        Emu.hold(Emu.RIGHT, 400);
        assertTrue(leader("x") > x);
        assertEquals(y, leader("y"));
        // The camera keeps the leader centred: offsetX equals the leader's x minus halfWidth.
        assertEquals(leader("x") - Emu.num("GameCanvas", "halfWidth"), Emu.num("Camera", "offsetX"));
        Object companion = ((Object[]) Emu.get("GameState", "party"))[0];
        // After walking right, the companion trails 20 pixels behind on x.
        assertEquals(leader("x") - 20, Emu.get(companion, "x"));
        x = leader("x");
        // With the status panel open (right soft key) and then the menu open (key 1), the arrows
        // move only the panels; the position is checked after both have closed.
        Emu.press(Emu.SOFT_RIGHT);
        assertTrue(is("panelOpen"));
        Emu.hold(Emu.UP, 400);
        Emu.press(Emu.SOFT_RIGHT);
        assertFalse(is("panelOpen"));
        Emu.press(KEY_1);
        assertTrue(is("menuOpen"));
        Emu.hold(Emu.LEFT, 400);
        Emu.press(Emu.SOFT_RIGHT);
        assertFalse(is("menuOpen"));
        assertEquals(x, leader("x"));
        assertEquals(y, leader("y"));
        Emu.hold(Emu.LEFT, 400);
        assertTrue(leader("x") < x);
    }

    @Test
    public void anItemFromThePanelHealsTheChosenHeroAndIsUsedUp() throws Exception {
        play();
        // Hero 0 starts at 10 hp so the heal shows: 30% of max hp, so a max of 50 gives 10 + 15 =
        // 25.
        put("heroHp", 0, 10);
        int herbs = count(2);
        // Opens the panel and moves to tab 1; the cursor must then sit on item 2.
        presses(Emu.SOFT_RIGHT, Emu.RIGHT, Emu.FIRE);
        assertEquals(1, n("currentTab"));
        assertEquals(2, at("BattleMenu", "listIds", (int) n("selectedIndex")));
        Emu.press(Emu.FIRE);
        assertTrue(is("usingItem"));
        Emu.press(Emu.FIRE);
        assertFalse(is("usingItem"));
        assertEquals(10 + 30 * at("BattleMenu", "heroMaxHp", 0) / 100, at("BattleMenu", "heroHp", 0));
        assertEquals(herbs - 1, count(2));
    }

    @Test
    public void aMagicCastOnACompanionCostsTheCasterMpAndNoItem() throws Exception {
        play();
        Emu.call("GameState", "joinParty", 1);
        // Item 0 is added once, and its count must still be 1 after the cast, which shows a spell
        // uses up no item.
        Emu.call("BattleMenu", "addToInventory", 0, 0);
        put("heroHp", 1, 10);
        int mp0 = at("BattleMenu", "heroMp", 0);
        int mp1 = at("BattleMenu", "heroMp", 1);
        // This key path reaches the spell list and picks its first entry; DOWN then moves the
        // target from hero 0 to hero 1.
        presses(Emu.SOFT_RIGHT, Emu.LEFT, Emu.LEFT, Emu.LEFT, Emu.FIRE, Emu.FIRE);
        assertTrue(is("usingItem"));
        presses(Emu.DOWN, Emu.FIRE);
        assertFalse(is("usingItem"));
        // Only the caster, hero 0, pays column 1 of magic row 0; the target's mp stays the same.
        assertEquals(mp0 - (Integer) Emu.call("Fighter", "getMagicInfoValue", 0, 1), at("BattleMenu", "heroMp", 0));
        assertEquals(mp1, at("BattleMenu", "heroMp", 1));
        assertEquals(10 + 30 * at("BattleMenu", "heroMaxHp", 1) / 100, at("BattleMenu", "heroHp", 1));
        assertEquals(1, count(0));
    }

    @Test
    public void theEquipmentTabTakesOffAndPutsOnWithTheChoiceList() throws Exception {
        play();
        // The live array of hero 0's worn items, so later changes show without reading it again.
        byte[] worn = ((byte[][]) Emu.get("BattleMenu", "equipment"))[0];
        presses(Emu.SOFT_RIGHT, Emu.RIGHT, Emu.RIGHT, Emu.FIRE, Emu.FIRE);
        assertTrue(is("choiceOpen"));
        // The first fire on the choice list takes slot 0 off (-1); the next one opens the choices
        // with item 0 first, and the third puts it back on.
        Emu.press(Emu.FIRE);
        assertEquals(-1, worn[0]);
        Emu.press(Emu.FIRE);
        assertEquals(0, at("BattleMenu", "choiceIds", 0));
        Emu.press(Emu.FIRE);
        assertFalse(is("choiceOpen"));
        assertEquals(0, worn[0]);
    }

    @Test
    public void thePanelRefusesWhatCannotBeUsedOrWorn() throws Exception {
        play();
        // an antidote (kind 2) is no field item
        presses(Emu.SOFT_RIGHT, Emu.RIGHT, Emu.FIRE, Emu.DOWN, Emu.DOWN, Emu.FIRE);
        // Text 22 is the refusal shown for that item.
        assertEquals(text(22), ((String[]) Emu.get("BattleMenu", "msgLines"))[0]);
        // Closes the message and the panel before the next attempt.
        presses(Emu.FIRE, Emu.SOFT_RIGHT, Emu.SOFT_RIGHT);
        // a sword of level 6 on a hero of level 2
        Emu.call("BattleMenu", "addToInventory", 1, 1);
        presses(Emu.SOFT_RIGHT, Emu.RIGHT, Emu.RIGHT, Emu.FIRE, Emu.FIRE, Emu.DOWN, Emu.FIRE);
        // Refused with text 69, and slot 0 keeps item 0.
        assertEquals(text(69), ((String[]) Emu.get("BattleMenu", "msgLines"))[0]);
        assertEquals(0, ((byte[][]) Emu.get("BattleMenu", "equipment"))[0][0]);
        presses(Emu.FIRE, Emu.SOFT_RIGHT);
        assertFalse(is("choiceOpen"));
    }

    @Test
    public void savingThenLoadingPutsThePartyBackAsItWas() throws Exception {
        play();
        // A short walk so the saved position differs from the starting one.
        Emu.hold(Emu.RIGHT, 300);
        int x = leader("x");
        int y = leader("y");
        int money = (int) n("gold");
        int herbs = count(2);
        // Distinctive quest values that the load must bring back.
        Emu.set("BattleMenu", "currentQuest", 7);
        Emu.set("BattleMenu", "lastDoneQuest", 6);
        presses(Emu.SOFT_RIGHT, Emu.LEFT, Emu.FIRE, Emu.DOWN, Emu.FIRE, Emu.DOWN, Emu.DOWN);
        assertEquals(1, n("slotMenu"));
        Emu.press(Emu.FIRE);
        // panelType 4 is the overwrite question, which appears when an earlier test already used
        // the slot; fire confirms it.
        if (n("panelType") == 4) {
            Emu.press(Emu.FIRE);
        }
        assertEquals(text(71), ((String[]) Emu.get("BattleMenu", "msgLines"))[0]);
        // the slot is used now: saving again asks first, and back leaves it
        presses(Emu.FIRE, Emu.DOWN, Emu.FIRE, Emu.DOWN, Emu.DOWN, Emu.FIRE);
        assertEquals(4, n("panelType"));
        presses(Emu.SOFT_RIGHT, Emu.SOFT_RIGHT, Emu.SOFT_RIGHT, Emu.SOFT_RIGHT);
        assertFalse(is("panelOpen"));
        // Position, gold, herbs and lastDoneQuest all change after the save, so the load must
        // restore each of them.
        Emu.hold(Emu.LEFT, 400);
        Emu.set("BattleMenu", "gold", money + 500);
        Emu.call("BattleMenu", "addToInventory", 0, 2);
        Emu.set("BattleMenu", "lastDoneQuest", 1);
        presses(Emu.SOFT_RIGHT, Emu.LEFT, Emu.FIRE, Emu.DOWN, Emu.DOWN, Emu.FIRE, Emu.DOWN, Emu.DOWN, Emu.FIRE);
        // The load is complete once the play scene is back with the saved x.
        Emu.waitFor(() -> n("pageMode") == 5 && leader("x") == x);
        assertEquals(y, leader("y"));
        assertEquals(money, n("gold"));
        assertEquals(2, at("BattleMenu", "roleLevels", 0));
        assertEquals(herbs, count(2));
        assertEquals(7, n("currentQuest"));
        assertEquals(6, n("lastDoneQuest"));
    }

    @Test
    public void walkingIntoAVillagerTalksAndReadingItThroughClosesIt() throws Exception {
        play();
        Object leader = Emu.get("GameState", "leader");
        // Places the leader below a villager at 72,160; walking up bumps into them and opens a
        // talk.
        Emu.set(leader, "x", 72);
        Emu.set(leader, "y", 160);
        Emu.hold(Emu.UP, 600);
        Emu.waitFor(() -> n("animState") == 3);
        int y = leader("y");
        // While the talk runs, down does not move the leader.
        Emu.hold(Emu.DOWN, 300);
        assertEquals(y, leader("y"));
        readTalk();
        // Reading this talk through must set currentQuest to 11 and leave the canvas unpaused.
        assertEquals(11, n("currentQuest"));
        assertFalse((Boolean) Emu.get("GameCanvas", "paused"));
    }

    @Test
    public void aLongMessageScrollsWithUpAndDownAndCloses() throws Exception {
        play();
        for (int i = 0; i < 6; i++) {
            // Six lines overflow the box; three downs stop at scroll 2, the largest offset for six
            // lines.
            Emu.call("BattleMenu", "addMessage", "line " + i, i);
        }
        presses(Emu.DOWN, Emu.DOWN, Emu.DOWN);
        assertEquals(2, n("msgScroll"));
        Emu.press(Emu.UP);
        assertEquals(1, n("msgScroll"));
        Emu.press(Emu.FIRE);
        assertFalse(is("inDialog"));
        assertFalse((Boolean) Emu.get("GameCanvas", "paused"));
        // Message 71 needs no scrolling, so down keeps msgScroll at 0, and the right soft key
        // closes it as well.
        Emu.call("BattleMenu", "showMessage", 71);
        Emu.press(Emu.DOWN);
        assertEquals(0, n("msgScroll"));
        Emu.press(Emu.SOFT_RIGHT);
        assertFalse(is("inDialog"));
    }

    @Test
    public void theInventoryCountsUpAndDropsAnEntryAtZero() throws Exception {
        play();
        int size = at("BattleMenu", "inventorySizes", 0);
        // Adding the same id twice must make one new entry with a count of 2.
        Emu.call("BattleMenu", "addToInventory", 0, 31);
        Emu.call("BattleMenu", "addToInventory", 0, 31);
        assertEquals(size + 1, at("BattleMenu", "inventorySizes", 0));
        assertEquals(2, count(31));
        Object ids = ((byte[][]) Emu.get("BattleMenu", "inventoryIds"))[0];
        Object counts = ((int[][]) Emu.get("BattleMenu", "inventoryAmounts"))[0];
        assertEquals(1, count(12));
        // removeCounted takes one of item 12 from arrays of the given length and returns the new
        // length; at a count of 1 the entry is dropped, so the size falls by one.
        put("inventorySizes", 0, (Integer) Emu.call("BattleMenu", "removeCounted", ids, counts, size + 1, 12));
        assertEquals(size, at("BattleMenu", "inventorySizes", 0));
        assertEquals(0, count(12));
        assertEquals(2, count(31));
        // Id 30 is not carried, so the length comes back unchanged.
        assertEquals(size, Emu.call("BattleMenu", "removeCounted", ids, counts, size, 30));
    }
}
