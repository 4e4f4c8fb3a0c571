package dakar;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game through dakar.MainClass in MicroEmulator headless, as a user starts it, presses
 * its keys and reads its state. The game's classes live in the MIDlet's own class loader, so they
 * are reached by reflection.
 */
public class GameDriver {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static final int KEY_4 = 52, KEY_5 = 53, KEY_6 = 54;

    public interface Condition {
        boolean holds() throws Exception;
    }

    private static Object canvas;

    /** Starts the game with the given record store ("memory" or "file") and waits for the menu. */
    public static void start(String rms) throws Exception {
        System.setProperty("java.awt.headless", "true");
        canvas = null;
        Thread host = new Thread(() -> Headless.main(new String[] {"--resizableDevice", "128", "128", "--rms", rms, "dakar.MainClass"}));
        host.setDaemon(true);
        host.start();
        waitFor("the game canvas", 30000, () -> {
            Object current = display() == null ? null : display().getCurrent();
            if(current != null && current.getClass().getName().equals("dakar.GameCanvas"))
                canvas = current;
            return canvas != null;
        });
    }

    public static void startToMenu() throws Exception {
        start("memory");
        waitForState(1, 30000);
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Class<?> gameClass(String name) throws Exception {
        return canvas.getClass().getClassLoader().loadClass("dakar." + name);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A field of GameCanvas, static or of the running canvas. */
    public static Object get(String name) throws Exception {
        return field(canvas.getClass(), name).get(canvas);
    }

    public static void set(String name, Object value) throws Exception {
        field(canvas.getClass(), name).set(canvas, value);
    }

    public static Object get(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>)owner : owner.getClass();
        Field f = field(type, name);
        return f.get(Modifier.isStatic(f.getModifiers()) ? null : owner);
    }

    public static void set(Object owner, String name, Object value) throws Exception {
        field(owner.getClass(), name).set(owner, value);
    }

    public static int number(String name) throws Exception {
        return ((Number)get(name)).intValue();
    }

    public static int element(String name, int... index) throws Exception {
        Object value = get(name);
        for(int i : index)
            value = Array.get(value, i);
        return ((Number)value).intValue();
    }

    public static Object player() throws Exception {
        return get("player");
    }

    public static int playerNumber(String name) throws Exception {
        return ((Number)get(player(), name)).intValue();
    }

    public static Object call(Object owner, String name, Class<?>[] types, Object... args) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>)owner : owner.getClass();
        Method m = type.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(owner instanceof Class ? null : owner, args);
    }

    public static int state() throws Exception {
        return number("screenState");
    }

    public static void press(int key) {
        display().keyPressed(key);
    }

    public static void release(int key) {
        // Exit leaves no display to release the key on.
        if(display() != null)
            display().keyReleased(key);
    }

    /** Presses and releases a key, then lets a few frames pass. */
    public static void tap(int key) throws Exception {
        press(key);
        Thread.sleep(60);
        release(key);
        Thread.sleep(250);
    }

    public static void waitFor(String what, long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while(!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    public static void waitForState(int state, long millis) throws Exception {
        waitFor("screen state " + state, millis, () -> state() == state);
    }

    /** From the main menu, opens the race menu and starts a stage with one or two racers. */
    public static void startRace(int racers) throws Exception {
        while(number("menuIndex") != 2)
            tap(RIGHT);
        tap(SOFT_LEFT);
        if(racers == 2)
            tap(RIGHT);
        tap(SOFT_LEFT);
        waitForState(3, 5000);
        tap(KEY_4);
        waitForState(4, 5000);
    }
}
