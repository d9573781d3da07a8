package game;

import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game the way a phone does: MicroEmulator's headless host starts current.RPGMIDlet in this JVM (one
 * game a test class; surefire forks a JVM a class). The host loads the game through its own class loader, which
 * rewrites the game's resource calls; the tests' probe classes are loaded through that loader too, so that they
 * see the running game's classes and data.
 */
public final class Emulator {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static ClassLoader loader;

    private Emulator() {
    }

    /** Starts the MIDlet and waits until the title screen is drawn. */
    public static synchronized void start() throws Exception {
        if (loader == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--resizableDevice", "240", "320", "current.RPGMIDlet"});
            loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        }
    }

    /** Presses and releases a key, then leaves the game time to react. */
    public static void key(int keyCode) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(60);
        display.keyReleased(keyCode);
        Thread.sleep(440);
    }

    public static void keys(int... keyCodes) throws InterruptedException {
        for (int i = 0; i < keyCodes.length; i++) {
            key(keyCodes[i]);
        }
    }

    /** Calls a static method of a probe class inside the running game. */
    public static Object call(String className, String method, Object... args) throws Exception {
        for (Method m : loader.loadClass(className).getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(className + "." + method);
    }

    /** Polls a boolean probe method until it answers true, for at most the given milliseconds. */
    public static boolean waitFor(String className, String method, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (Boolean.TRUE.equals(call(className, method))) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}
