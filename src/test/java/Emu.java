/*
 * Starts MicroEmulator's headless runner on game.jad once per JVM, waits for the MIDlet and its
 * title screen, and keeps the MIDlet's class loader. Every other helper goes through that loader
 * by reflection, opening fields and methods with setAccessible, so tests read and write private
 * statics and call private methods of the live game. Key input goes straight to the canvas's
 * keyPressed and keyReleased and is followed by fixed sleeps so the game thread can react. waitFor
 * polls a check with a fifteen second limit.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless mode (one per test JVM) and reaches the game's
 * classes in the MIDlet's class loader, where the running game keeps its state.
 */
public class Emu {
    /**
     * The non-soft codes are MIDP's number-key codes for 2, 4, 5, 6 and 8.
     */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56;
    static ClassLoader loader;

    static void start() throws Exception {
        // Set once the game is up, so later calls return at once and every test class shares one
        // running game.
        if (loader != null) {
            return;
        }
        Headless.main(new String[] {"--propertiesjad", "game.jad", "GameMIDlet"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null);
        // Game classes must be loaded through this loader; resolving them through the test's own
        // loader would give separate copies with their own statics.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        waitFor(() -> num("BattleMenu", "pageMode") == 2);
    }

    /** Starts the game and begins a new game from the main menu: the play scene on map 6. */
    static void newGame() throws Exception {
        start();
        press(SOFT_LEFT);
        press(FIRE);
        waitFor(() -> num("BattleMenu", "pageMode") == 5);
    }

    static Class<?> cls(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String name) throws Exception {
        return field(cls(cls), name).get(null);
    }

    static Object get(Object target, String name) throws Exception {
        // getDeclaredField looks only at the target's own class, so fields inherited from a
        // superclass are not found.
        return field(target.getClass(), name).get(target);
    }

    /**
     * Widens any numeric field to long, so byte and int fields compare alike, and rethrows
     * reflection failures unchecked.
     */
    static long num(String cls, String name) {
        try {
            return ((Number) get(cls, name)).longValue();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(cls(cls), name).set(null, value);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    /** Calls a static method (or, with a target object, an instance method) by name and argument count. */
    static Object call(Object clsOrTarget, String name, Object... args) throws Exception {
        boolean isStatic = clsOrTarget instanceof String;
        Class<?> c = isStatic ? cls((String) clsOrTarget) : clsOrTarget.getClass();
        // Takes the first declared method with that name and argument count; overloads of the same
        // arity are not told apart, and inherited methods are not searched.
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(isStatic ? null : clsOrTarget, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Presses and releases a key on the game's canvas, then lets the game run a few ticks. */
    static void press(int keyCode) throws Exception {
        hold(keyCode, 120);
    }

    /** Holds a key down on the game's canvas for ms, then releases it and lets the game run a few ticks. */
    static void hold(int keyCode, long ms) throws Exception {
        Object canvas = get("BattleMenu", "canvas");
        call(canvas, "keyPressed", keyCode);
        Thread.sleep(ms);
        call(canvas, "keyReleased", keyCode);
        // 250 ms after the release lets the game loop handle the key before the test reads state
        // again.
        Thread.sleep(250);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(Check check) throws Exception {
        // The limit is fixed at 15 seconds; BattleTest.until takes its own limit.
        long end = System.currentTimeMillis() + 15000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }
}
