package game;

/** Runs inside the emulated game: what waits for the keys, read off the stack of the game's threads. */
public class ScreenProbe {
    static final String[] SCREENS = {"app.ui.InfoScreen", "game.TradeScreen", "game.DialogText", "game.OptionMenu"};

    /** The simple name of the innermost screen a game thread runs, or "" (the map). */
    public static String showing() {
        // All live threads are scanned, and the first match wins whichever thread it is in.
        java.util.Iterator it = Thread.getAllStackTraces().values().iterator();
        while (it.hasNext()) {
            StackTraceElement[] stack = (StackTraceElement[]) it.next();
            // Index 0 is the innermost frame, so the first listed screen found in a stack is the
            // innermost one.
            for (int i = 0; i < stack.length; i++) {
                for (int s = 0; s < SCREENS.length; s++) {
                    if (stack[i].getClassName().equals(SCREENS[s])) {
                        return SCREENS[s].substring(SCREENS[s].lastIndexOf('.') + 1);
                    }
                }
            }
        }
        return "";
    }
}
