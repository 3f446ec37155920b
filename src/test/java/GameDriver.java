/*
 * Drives one headless MicroEmulator run from JUnit: start launches the MIDlet, mainMenu reuses or
 * starts it and steers to the main menu, and newGame and play go from there into a stage. Game
 * state is read and written by reflection on classes from the running MIDlet's class loader, as
 * static fields when the target is a class-name string and as instance fields otherwise. Keys go
 * through the canvas's own key handlers. All timing rests on frames, which sleeps 100 ms each, and
 * on waitFor polling a condition until a deadline.
 */
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode in this JVM, reaches the game's classes
 * through the MIDlet's class loader and presses keys through the canvas, as a person would.
 */
public final class GameDriver {
    public static final int SELECT = -6, BACK = -7, FIVE = '5', LEFT = '4', RIGHT = '6', UP = '2', DOWN = '8';

    private static Object startedMidlet;

    private GameDriver() {
    }

    /** Starts a MIDlet with the given record store kind and waits for the sound prompt. */
    public static void start(String rms) {
        Headless.main(new String[] {"--rms", rms, "--resizableDevice", "240", "320", "MainMIDlet"});
        // Needed on a restart: until the new instance is current, the previously started
        // MainMIDlet would pass the class-name check.
        waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() != startedMidlet
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("MainMIDlet"), 20000);
        startedMidlet = MIDletBridge.getCurrentMIDlet();
        waitFor("the sound prompt", () -> num("GameState", "currentState") == 5 && num("GameState", "screenMode") == 13, 30000);
    }

    /** The running game at its main menu, started the first time (memory record store). */
    public static void mainMenu() {
        if (startedMidlet == null || MIDletBridge.getCurrentMIDlet() != startedMidlet) {
            start("memory");
        }
        // At most eight steps toward level 3 with screenMode 1, each step handling one screen; a
        // longer path leaves the one-second wait below to fail.
        for (int i = 0; i < 8 && !(num("GameState", "level") == 3 && num("GameState", "screenMode") == 1); i++) {
            waitFor("a scene", () -> num("GameState", "currentState") == 5, 20000);
            int screen = num("GameState", "screenMode");
            if (num("GameState", "level") != 3) {
                if (!flag("GameView", "paused")) {
                    press(BACK);
                }
                set("GameView", "menuCursor", 4);
                press(SELECT);
                waitFor("the menu scene", () -> num("GameState", "level") == 3 && num("GameState", "currentState") == 5, 20000);
            } else if (screen == 8) {
                set("GameState", "toggleIndex", 0);
                // Screen 8 is the game-over choice, and toggleIndex 0 is the choice that returns
                // to the menu, as PlayTest's second round shows.
                press(SELECT);
            } else {
                press(screen == 13 || screen == 10 ? SELECT : BACK);
            }
        }
        waitFor("the main menu", () -> num("GameState", "screenMode") == 1, 1000);
    }

    /**
     * Loading through the MIDlet's loader gives the classes the running game uses, so their static
     * fields are live game state.
     */
    public static Class<?> type(String name) {
        try {
            return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only fields declared on c itself are found, not inherited ones; setAccessible opens private
     * fields.
     */
    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A static field of the named class, or a field of the given object. */
    public static Object get(Object target, String name) {
        try {
            Class<?> c = target instanceof String ? type((String) target) : target.getClass();
            return field(c, name).get(target instanceof String ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int num(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    public static boolean flag(Object target, String name) {
        return (Boolean) get(target, name);
    }

    public static void set(Object target, String name, Object value) {
        try {
            Class<?> c = target instanceof String ? type((String) target) : target.getClass();
            Field f = field(c, name);
            Object obj = target instanceof String ? null : target;
            // Field.set only widens, so a byte field would refuse an Integer such as a literal 3;
            // byte values are narrowed here, and other fields take value as given.
            if (f.getType() == byte.class) {
                f.setByte(obj, ((Number) value).byteValue());
            } else {
                f.set(obj, value);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls the method of that name and argument count: static when target is a class name. */
    public static Object call(Object target, String name, Object... args) {
        try {
            Class<?> c = target instanceof String ? type((String) target) : target.getClass();
            // The first declared method with that name and arity wins, in getDeclaredMethods
            // order, so overloads with equal arity are ambiguous; inherited methods are not
            // searched, and an exception thrown inside the method ends up as
            // IllegalStateException.
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof String ? null : target, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object canvas() {
        return get(MIDletBridge.getCurrentMIDlet(), "canvas");
    }

    public static Object gameState() {
        return get(canvas(), "gameState");
    }

    /** The first actor of the given type in play, or null. */
    public static Object actor(int type) {
        // Counts down from actorCount - 1, so the highest-index match wins and slots past
        // actorCount are ignored.
        Object[] actors = (Object[]) get("GameView", "actors");
        for (int i = num("GameView", "actorCount") - 1; i >= 0; i--) {
            if (num(actors[i], "type") == type) {
                return actors[i];
            }
        }
        return null;
    }

    /** Presses and releases a device key, then lets the game read it. */
    public static void press(int keyCode) {
        Object canvas = canvas();
        call(canvas, "keyPressed", keyCode);
        frames(1);
        call(canvas, "keyReleased", keyCode);
        frames(3);
    }

    public static void hold(int keyCode, int frameCount) {
        Object canvas = canvas();
        call(canvas, "keyPressed", keyCode);
        frames(frameCount);
        call(canvas, "keyReleased", keyCode);
        frames(2);
    }

    public static void frames(int count) {
        try {
            Thread.sleep(count * 100L);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The condition is tested before the deadline, so one already true passes at once; otherwise
     * it polls every 100 ms and fails with the what text.
     */
    public static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            frames(1);
        }
    }

    /** Starts a stage from the main menu through New game, page and stage select (and the confirm screen). */
    public static void newGame(int stage) {
        mainMenu();
        set("GameState", "mainCursor", 1);
        // Cursors are set, not walked: page stage / 4 and slot stage % 4, so stage 6 is page 1,
        // slot 2.
        press(SELECT);
        set("GameState", "pageCursor", stage / 4);
        press(SELECT);
        set("GameState", "slotCursor", stage % 4);
        press(SELECT);
        // Screen 12 is the confirm screen, which MenuTest reaches for a stage before the saved
        // one; it takes one more SELECT.
        if (num("GameState", "screenMode") == 12) {
            press(SELECT);
        }
        waitFor("stage " + stage, () -> num("GameState", "level") == stage / 4 && num("GameState", "currentState") == 5
                && num("GameState", "levelIndex") == stage, 20000);
    }

    /** Plays a stage through Continue from that saved stage (hints marked seen). */
    public static void play(int stage) {
        mainMenu();
        ((int[]) get("GameState", "saveData"))[0] = stage;
        set("GameState", "mainCursor", 0);
        press(SELECT);
        waitFor("stage " + stage, () -> num("GameState", "level") == stage / 4 && num("GameState", "currentState") == 5
                && num("GameState", "levelIndex") == stage && actor(8) != null, 20000);
    }

    /** Stops a thrown knife where the player stands. */
    public static void knifeOnPlayer() {
        waitFor("a thrown knife", () -> thrownKnife() != null, 5000);
        Object knife = thrownKnife();
        for (String velocity : new String[] {"vy", "ay", "vx", "ax"}) {
            set(knife, velocity, 0);
        }
        set(knife, "x", num(actor(8), "x"));
        set(knife, "y", num(actor(8), "y"));
    }

    public static Object thrownKnife() {
        Object[] actors = (Object[]) get("GameView", "actors");
        for (int i = num("GameView", "actorCount") - 1; i >= 0; i--) {
            // Knives are type 9; getParam(0) is 1 while in flight and 0 once parked, as PlayTest
            // waits for, so only flying knives match.
            if (num(actors[i], "type") == 9 && (Integer) call(actors[i], "getParam", 0) == 1) {
                return actors[i];
            }
        }
        return null;
    }
}
