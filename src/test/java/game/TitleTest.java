/*
 * Starts the game in the emulator and walks its title from the logos to the menu, checks that the
 * cursor wraps over the four entries, toggles sound and raises the volume in Options, then hides
 * the app and checks that a key brings the menu back. Every check calls TitleProbe by name inside
 * the game, waiting where the screen changes.
 */
package game;

import static game.Emulator.DOWN;
import static game.Emulator.FIRE;
import static game.Emulator.RIGHT;
import static game.Emulator.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleTest {
    static final String P = "game.TitleProbe";

    @Test
    public void titleMenuOptionsAndResume() throws Exception {
        Emulator.start();
        assertTrue("the title after the logos", Emulator.waitFor(P, "atTitle", 15000));
        Emulator.key(FIRE);
        assertTrue("the menu after a key", Emulator.waitFor(P, "inMenu", 5000));

        Emulator.keys(DOWN, DOWN, DOWN, DOWN);
        // From entry 0, four Downs land back on 0, which shows the wrap; two Ups then reach 2,
        // Options.
        assertEquals("the cursor wraps round the four entries", 0, Emulator.call(P, "selectedIndex"));
        Emulator.keys(UP, UP);
        assertEquals(2, Emulator.call(P, "selectedIndex"));

        Emulator.key(FIRE);                       // Options
        Emulator.key(FIRE);                       // sound on/off
        assertFalse(Boolean.TRUE.equals(Emulator.call(P, "soundOn")));
        int volume = (Integer) Emulator.call(P, "volume");
        Emulator.keys(DOWN, RIGHT);               // volume row, louder
        // Compared with the volume read just before, so the check holds whatever the starting
        // level.
        assertTrue((Integer) Emulator.call(P, "volume") > volume);
        Emulator.keys(DOWN, DOWN, DOWN, DOWN, FIRE);   // Back to menu
        assertTrue(Emulator.waitFor(P, "inMenu", 5000));

        Emulator.call(P, "hide");
        // After hideNotify the title waits for any key before it takes menu keys again.
        assertTrue("hidden: the press-any-key screen", Boolean.TRUE.equals(Emulator.call(P, "waitingForKey")));
        Emulator.key(FIRE);
        assertFalse("a key resumes", Boolean.TRUE.equals(Emulator.call(P, "waitingForKey")));
        assertTrue(Emulator.waitFor(P, "inMenu", 5000));
    }
}
