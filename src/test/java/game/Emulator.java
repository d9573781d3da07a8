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
    /**
     * The negatives are the game-key codes the host sends; STAR and HASH are the character codes
     * of '*' and '#'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42, HASH = 35;

    static ClassLoader loader;

    private Emulator() {
    }

    /** Starts the MIDlet and waits until the title screen is drawn. */
    public static synchronized void start() throws Exception {
        // Starts once per JVM; later calls, such as a test's start() after newGame(), keep the
        // running game.
        if (loader == null) {
            // Set before the host starts, so AWT needs no display.
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--resizableDevice", "240", "320", "current.RPGMIDlet"});
            // Every probe class is loaded through this loader, so it sees the game's classes and
            // static state.
            loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        }
    }

    /**
     * Taps a key, then leaves the game time to react. The host records a press in two steps; pressing and releasing
     * under the canvas's lock gives the game exactly one read of it (a held key counts again at the next read).
     */
    public static void key(int keyCode) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        synchronized (display.getCurrent()) {
            display.keyPressed(keyCode);
            display.keyReleased(keyCode);
        }
        // 500 ms after each key, so the next key is read separately.
        Thread.sleep(500);
    }

    public static void keys(int... keyCodes) throws InterruptedException {
        for (int i = 0; i < keyCodes.length; i++) {
            key(keyCodes[i]);
        }
    }

    /** From the title to a new game on the start map, its welcome message closed. */
    public static void newGame() throws Exception {
        start();
        if (!waitFor("game.TitleProbe", "atTitle", 15000)) {
            throw new AssertionError("the title after the logos");
        }
        key(FIRE);
        if (!waitFor("game.TitleProbe", "inMenu", 5000)) {
            throw new AssertionError("the title menu");
        }
        key(FIRE);
        if (!waitFor("game.MapProbe", "playerReady", 10000)) {
            throw new AssertionError("the start map's event gives the player his sprite");
        }
        // Gives the welcome message up to 5 s to appear. Otherwise closeMessages could see three
        // empty reads and return before it shows.
        for (int i = 0; i < 50 && showing().equals(""); i++) {
            Thread.sleep(100);
        }
        closeMessages();
    }

    /** What waits for the keys over the map: InfoScreen, TradeScreen, DialogText, OptionMenu, or "" (the map). */
    public static String showing() throws Exception {
        return (String) call("game.ScreenProbe", "showing");
    }

    /** Closes the messages of a running event with '#' (which does nothing on the map) until the map is back. */
    public static void closeMessages() throws Exception {
        long end = System.currentTimeMillis() + 15000;
        int idle = 0;
        // The map counts as back only after three empty reads in a row, 100 ms apart, so a gap
        // between two messages is not taken for the end.
        while (idle < 3 && System.currentTimeMillis() < end) {
            String s = showing();
            idle = s.equals("") ? idle + 1 : 0;
            if (s.equals("DialogText")) {
                key(HASH);
            } else {
                Thread.sleep(100);
            }
        }
        if (!showing().equals("")) {
            throw new AssertionError("the event does not end: " + showing());
        }
    }

    /** Calls a static method of a probe class inside the running game. */
    public static Object call(String className, String method, Object... args) throws Exception {
        for (Method m : loader.loadClass(className).getMethods()) {
            // Matched by name and argument count only: among overloads with the same count, the
            // first found is called. Primitive results come back boxed.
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
            // Any answer other than Boolean.TRUE, including null, counts as not yet.
            if (Boolean.TRUE.equals(call(className, method))) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}
