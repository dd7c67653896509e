import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The title screen's jobs, played with keys on the real canvas. */
public class TitleTest {

    /** The main menu at its first entry, the sound prompt answered "yes"; a game elsewhere is ended and started anew. */
    static void title() throws Exception {
        Emu.start();
        if (Emu.num("BattleMenu", "confirmState") != 0) {
            Object game = MIDletBridge.getCurrentMIDlet();
            Emu.set("GameCanvas", "quitRequested", true);
            restart(game);
        }
        Emu.press(Emu.SOFT_LEFT);
        Emu.waitFor(() -> Emu.num("BattleMenu", "pageMode") == 2 && (Boolean) Emu.get("BattleMenu", "menuOpen"));
    }

    /** Waits until the ended game is gone, then starts a fresh one. */
    static void restart(Object game) throws Exception {
        Emu.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game);
        Emu.loader = null;
        Emu.start();
    }

    static boolean flag(String cls, String name) throws Exception {
        return (Boolean) Emu.get(cls, name);
    }

    /** New game from the main menu, up to the loaded play scene. */
    static void newGame() throws Exception {
        title();
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> Emu.num("BattleMenu", "pageMode") == 5 && Emu.get("BattleMenu", "canvas") != null
                && Emu.get(Emu.get("BattleMenu", "canvas"), "map") != null);
    }

    /** Fire through talks, transitions and messages until the party walks freely. */
    static void play() throws Exception {
        for (int i = 0; i < 80 && !free(); i++) {
            Emu.press(Emu.FIRE);
        }
        assertTrue(free());
    }

    static boolean free() throws Exception {
        return !flag("BattleMenu", "animating") && !flag("BattleMenu", "inDialog") && !flag("GameCanvas", "paused")
                && Emu.num("BattleMenu", "talkPhase") == 0 && Emu.num("GameState", "pendingEvent") < 0
                && Emu.num("GameState", "heldEvent") < 0;
    }

    static String text(int id) throws Exception {
        return (String) Emu.call("GameCanvas", "getText", id);
    }

    @Test
    public void loadFromTitleRefusesAnEmptySlotAndRestoresTheSavedGame() throws Exception {
        newGame();
        play();
        Object leader = Emu.get("GameState", "leader");
        int x = (Integer) Emu.get(leader, "x") - 32, y = (Integer) Emu.get(leader, "y");
        Emu.set(leader, "x", x);
        long money = Emu.num("BattleMenu", "gold");
        // the system tab of the pause panel: save to slot 0, then back to the title
        for (int key : new int[] {Emu.SOFT_RIGHT, Emu.UP, Emu.LEFT, Emu.FIRE, Emu.DOWN, Emu.FIRE, Emu.FIRE, Emu.FIRE}) {
            Emu.press(key);
        }
        for (int i = 0; i < 5; i++) {
            Emu.press(Emu.DOWN);
        }
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> Emu.num("BattleMenu", "pageMode") == 2 && (Boolean) Emu.get("BattleMenu", "menuOpen"));
        Emu.set("BattleMenu", "gold", 0);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        assertEquals(2, Emu.num("BattleMenu", "slotMenu"));
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        assertTrue(flag("BattleMenu", "inDialog"));
        assertEquals(text(12), ((String[]) Emu.get("BattleMenu", "msgLines"))[0]);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> Emu.num("BattleMenu", "pageMode") == 5 && free());
        Object back = Emu.get("GameState", "leader");
        assertEquals(x, Emu.get(back, "x"));
        assertEquals(y, Emu.get(back, "y"));
        assertEquals(6, Emu.num("BattleMenu", "mapId"));
        assertEquals(money, Emu.num("BattleMenu", "gold"));
    }

    @Test
    public void soundSettingTurnsSoundOffAndOnStoresItAndPlaysSound0() throws Exception {
        title();
        Emu.press(Emu.DOWN);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        assertEquals(8, Emu.num("BattleMenu", "pageMode"));
        assertEquals(0, Emu.num("BattleMenu", "selectedIndex"));
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.SOFT_LEFT);
        Emu.waitFor(() -> Emu.num("BattleMenu", "pageMode") == 2);
        assertFalse(flag("BattleMenu", "soundOn") || flag("Sound", "enabled"));
        Emu.set("BattleMenu", "soundOn", true);
        Emu.call("BattleMenu", "loadRecord", 1);
        assertFalse(flag("BattleMenu", "soundOn"));

        Emu.press(Emu.DOWN);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        assertEquals(1, Emu.num("BattleMenu", "selectedIndex"));
        Emu.set("BattleMenu", "queuedSound", -1);
        Emu.press(Emu.LEFT);
        Emu.press(Emu.FIRE);
        assertTrue(flag("BattleMenu", "soundOn") && flag("Sound", "enabled"));
        assertEquals(0, Emu.num("BattleMenu", "queuedSound"));
        assertEquals(0, Emu.num("BattleMenu", "pendingFlags"));
    }

    /** Holds a key until the page stops scrolling; true when it moved. */
    static boolean scrollTo(int key) throws Exception {
        long before = Emu.num("BattleMenu", "helpScrollY");
        long ticks = Emu.num("BattleMenu", "helpLineCount") * Emu.num("BattleMenu", "rowHeight") / 10 + 5;
        Emu.hold(key, ticks * 80);
        return Emu.num("BattleMenu", "helpScrollY") != before;
    }

    @Test
    public void helpPagesScrollBetweenTheirEndsAndTurnWithTheLeftSoftKey() throws Exception {
        title();
        for (int i = 0; i < 3; i++) {
            Emu.press(Emu.DOWN);
        }
        Emu.press(Emu.FIRE);
        assertEquals(3, Emu.num("BattleMenu", "pageMode"));
        assertEquals(text(51), Emu.get("BattleMenu", "headerText"));
        long top = Emu.num("BattleMenu", "helpTop");
        assertEquals(top, Emu.num("BattleMenu", "helpScrollY"));
        assertTrue(scrollTo(Emu.DOWN));
        long rows = Emu.num("BattleMenu", "rowsVisible") - Emu.num("BattleMenu", "helpLineCount");
        assertEquals(top + rows * Emu.num("BattleMenu", "rowHeight"), Emu.num("BattleMenu", "helpScrollY"));
        assertTrue(scrollTo(Emu.UP));
        assertEquals(top, Emu.num("BattleMenu", "helpScrollY"));
        for (int page = 1; page <= 3; page++) {
            Emu.hold(Emu.DOWN, 300);
            Emu.press(Emu.SOFT_LEFT);
            assertEquals(text(51 + page % 3), Emu.get("BattleMenu", "headerText"));
            assertEquals(top, Emu.num("BattleMenu", "helpScrollY"));
            assertTrue((Boolean) Emu.call("BattleMenu", "hasMoreBelow"));
        }
        Emu.press(Emu.SOFT_RIGHT);
        assertEquals(2, Emu.num("BattleMenu", "pageMode"));
    }

    @Test
    public void aboutScrollsAndGoesBack() throws Exception {
        title();
        for (int i = 0; i < 4; i++) {
            Emu.press(Emu.DOWN);
        }
        Emu.press(Emu.FIRE);
        assertEquals(4, Emu.num("BattleMenu", "pageMode"));
        assertEquals(text(9), Emu.get("BattleMenu", "headerText"));
        assertTrue(scrollTo(Emu.DOWN));
        assertTrue(scrollTo(Emu.UP));
        Emu.press(Emu.SOFT_RIGHT);
        assertEquals(2, Emu.num("BattleMenu", "pageMode"));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        title();
        Object game = MIDletBridge.getCurrentMIDlet();
        Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);
        assertTrue(flag("GameCanvas", "quitRequested"));
        restart(game);
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void storyTextAfterEvent49RisesAndEndsOnTheTitle() throws Exception {
        newGame();
        play();
        // the ending's actor stands straight below the start: the leader stands where walking down stops, faces it, fires
        Object leader = Emu.get("GameState", "leader");
        Emu.set(leader, "y", 208);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        for (int i = 0; i < 60 && Emu.num("BattleMenu", "pageMode") != 6; i++) {
            Emu.press(Emu.FIRE);
        }
        assertEquals(6, Emu.num("BattleMenu", "pageMode"));
        assertEquals(49, Emu.num("GameState", "sceneId"));
        assertTrue(Emu.num("GameCanvas", "lineCount") > 1);
        long y = Emu.num("BattleMenu", "scrollTextY");
        Emu.waitFor(() -> Emu.num("BattleMenu", "scrollTextY") < y - 3);
        // jump to a few lines before the end, which returns to the title
        long line = Emu.num("GameCanvas", "fontHeight") + 2;
        Emu.set("BattleMenu", "scrollTextY", (int) (Emu.num("GameCanvas", "halfHeight") - Emu.num("GameCanvas", "lineCount") * line + 3 * line));
        Emu.waitFor(() -> Emu.num("BattleMenu", "pageMode") == 2 && flag("BattleMenu", "menuOpen"));
    }
}
