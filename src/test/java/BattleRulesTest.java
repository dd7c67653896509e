/*
 * Checks Fighter's damage, miss-chance and damage-taking formulas and its effect-slot release by
 * calling them through reflection inside the running emulated game. Emu.start loads the MIDlet
 * once. Random results are sampled fifty times and checked against a small range; everything else
 * is checked against an exact number.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The damage, hit and effect rules that battles rest on, through Fighter in the running game. */
public class BattleRulesTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Emu.start();
    }

    private static int call(String name, Object... args) throws Exception {
        // Unboxes to Integer, so only methods that return int can be called through this helper.
        return (Integer) Emu.call("Fighter", name, args);
    }

    @Test
    public void meleeDamageIsTwiceTheMarginPlusAtLeastOneAndOneWhenDefenceHolds() throws Exception {
        for (int i = 0; i < 50; i++) {
            int d = call("calcDamage", 50, 30);
            // calcDamage(50, 30): twice the margin of 20 is 40, and the random part may add 1 or
            // 2; equal values must give exactly 1.
            assertTrue(d == 41 || d == 42);
            assertEquals(1, call("calcDamage", 30, 30));
        }
    }

    @Test
    public void magicDamageScalesWithPowerAndNeverFallsBelowOne() throws Exception {
        for (int i = 0; i < 50; i++) {
            int d = call("calcSkillDamage", 80, 50, 150);
            // calcSkillDamage(80, 50, 150) must stay within 181 to 184 over fifty draws; 10
            // against 90 must be raised to the floor of 1.
            assertTrue(d >= 181 && d <= 184);
            assertEquals(1, call("calcSkillDamage", 10, 90, 150));
        }
    }

    @Test
    public void hitChanceFallsWithTheTargetsDodgeAndRisesWithCrit() throws Exception {
        // The miss chance from (10, 5) complements to a 90 hit chance; from (30, 5) it complements
        // to 100, so no miss remains.
        assertEquals(90, call("complementChance", call("calcMissChance", 10, 5)));
        assertEquals(100, call("complementChance", call("calcMissChance", 30, 5)));
    }

    @Test
    public void damageIsCappedAtCurrentHpAndAFighterAtZeroDropsOut() throws Exception {
        Object f = Emu.cls("Fighter").getDeclaredConstructor().newInstance();
        Emu.set(f, "hp", 30);
        Emu.set(f, "active", true);
        // takeDamage returns what was actually taken: 10 of 30 leaves 20 and active; 50 against 20
        // returns only 20, sets hp to 0 and clears active.
        assertEquals(10, Emu.call(f, "takeDamage", 10));
        assertTrue((Boolean) Emu.get(f, "active"));
        assertEquals(20, Emu.call(f, "takeDamage", 50));
        assertEquals(0, Emu.get(f, "hp"));
        assertFalse((Boolean) Emu.get(f, "active"));
    }

    @Test
    public void releasingAnEffectSlotEndsTheBuffLinkedToItAndOnlyThatOne() throws Exception {
        Object f = Emu.cls("Fighter").getDeclaredConstructor().newInstance();
        int[] links = (int[]) Emu.get(f, "turnSlots");
        // The test expects entry 0 of turnSlots to govern attackBuff and entry 5 to govern
        // dodgeBuff. Here they are linked to slots 2 and 3, so releasing slot 2 must clear only
        // attackBuff and reset entry 0 to -1.
        links[0] = 2;
        links[5] = 3;
        Emu.set(f, "attackBuff", 20);
        Emu.set(f, "dodgeBuff", 100);
        Emu.call(f, "releaseSlot", 2);
        assertEquals(0, Emu.get(f, "attackBuff"));
        assertEquals(-1, links[0]);
        assertEquals(100, Emu.get(f, "dodgeBuff"));
        // -1 matches no link, so slot 3's entry must survive until slot 3 itself is released.
        Emu.call(f, "releaseSlot", -1);
        assertEquals(3, links[5]);
        Emu.call(f, "releaseSlot", 3);
        assertEquals(0, Emu.get(f, "dodgeBuff"));
    }
}
