package game;

import current.RPGMIDlet;

/** Runs inside the emulated game: reads the title screen's state. */
public class TitleProbe {
    /** The title waits for a key ("push any key"). */
    public static boolean atTitle() {
        TitleScreen title = RPGMIDlet.canvas;
        // Both sprites hidden means the press-any-key state. A null selectSprite means the title
        // is not built yet.
        return title != null && title.selectSprite != null && !title.selectSprite.isVisible() && !title.cursorSprite.isVisible();
    }

    /** The title menu (new game, continue, options, exit) takes the keys. */
    public static boolean inMenu() {
        TitleScreen title = RPGMIDlet.canvas;
        // A null GameEngine.instance separates the title menu from a running game with the cursor
        // shown.
        return title != null && title.cursorSprite != null && title.cursorSprite.isVisible() && GameEngine.instance == null;
    }

    public static int selectedIndex() {
        return RPGMIDlet.canvas.selectedIndex;
    }

    public static boolean soundOn() {
        return OptionsMenu.soundOn;
    }

    public static int volume() {
        return OptionsMenu.getVolume();
    }

    /** Hides the MIDlet the way the phone does when a call comes in. */
    public static void hide() {
        // This calls hideNotify directly instead of an incoming call.
        RPGMIDlet.canvas.hideNotify();
    }

    public static boolean waitingForKey() {
        return RPGMIDlet.waitingForKey;
    }
}
