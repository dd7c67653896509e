import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletShowsTheLogoLoadsAsksAboutSoundAndOpensTheMainMenu() throws Exception {
        Emu.start();
        assertEquals(0, Emu.num("BattleMenu", "confirmState"));
        Emu.press(Emu.SOFT_LEFT);
        assertEquals(1, Emu.num("BattleMenu", "confirmState"));
        assertTrue((Boolean) Emu.get("BattleMenu", "menuOpen"));
        assertSame(Emu.get("BattleMenu", "mainMenuItems"), Emu.get("BattleMenu", "currentMenu"));
        Emu.press(Emu.DOWN);
        assertEquals(1, Emu.num("BattleMenu", "selectedIndex"));
    }
}
