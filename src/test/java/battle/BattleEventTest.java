/*
 * Drives the emulated game through BattleEventProbe and BattleProbe to check troop 2's event
 * pages: how they are read, when their conditions hold, what their stat, HP and music commands
 * change, and how one page runs in a live battle. JUnit runs the tests in name order and they
 * share one new game. The d_ test, which walks the map and opens the guard's battle, runs last.
 */
package battle;

import static game.Emulator.DOWN;
import static game.Emulator.FIRE;
import static game.Emulator.RIGHT;
import static game.Emulator.UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import game.Emulator;

/**
 * Battle events (issue 12): troop 2's events file read into pages, their conditions and commands, in battles the
 * probe opens; last, the guard's event battle, where the turn 1 page fires its commands.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleEventTest {
    /**
     * The probe class run inside the emulator; Emulator.call invokes its static methods by name.
     */
    static final String P = "battle.BattleEventProbe";

    /**
     * Static because JUnit builds a fresh test instance for each test, so an instance field would
     * start a new game every time.
     */
    static boolean started;

    static void newGame() throws Exception {
        if (started) {
            return;
        }
        Emulator.newGame();
        started = true;
    }

    @Test
    public void a_pagesOfTheTroopAndTheCommandsTheyRead() throws Exception {
        newGame();
        // r[0] lists the pages separated by "|", with each page's command codes separated by
        // commas; r[1] to r[3] report what single commands did.
        String[] r = (String[]) Emulator.call(P, "pagesAndCommands");
        assertEquals("six pages with their commands, in the file's order",
                "1,20,21,2,3|1,5,6,16,22|1,15|1,17,7|1,8,10|1,0", r[0]);
        assertEquals("slot 1 hidden until revealed", "true", r[1]);
        assertEquals("command 16 puts protect on its one slot", "1,0", r[2]);
        assertEquals("command 8 turns slot 0 into the monster it names", "503 Were-bandit", r[3]);
    }

    @Test
    public void b_pagesHoldOnTheirTurnAndHpShares() throws Exception {
        newGame();
        boolean[] r = (boolean[]) Emulator.call(P, "conditions");
        // Eight results: three rounds for the turn 1 page, three HP levels for Allen's page, then
        // two for the bandit's page.
        assertArrayEquals("turn 1 page: rounds 0, 1, 2", new boolean[] {false, true, false},
                new boolean[] {r[0], r[1], r[2]});
        assertArrayEquals("Allen at most 40% page: full, 40% + 1, 40%", new boolean[] {false, false, true},
                new boolean[] {r[3], r[4], r[5]});
        assertArrayEquals("bandit at most 50% page: 50% + 1, 50%", new boolean[] {false, true}, new boolean[] {r[6], r[7]});
    }

    @Test
    public void c_statAndHpCommandsChangeOnlyWhatTheyName() throws Exception {
        newGame();
        int[][] r = (int[][]) Emulator.call(P, "statModes");
        // Each mode should change only its own entry of the five: mode 3 expects {0,0,5,0,0}.
        // Results alternate member then monster, so mode 3 reads r[4] and r[5].
        for (int mode = 1; mode <= 4; mode++) {
            int[] expected = new int[5];
            expected[mode - 1] = 5;
            assertArrayEquals("member stat mode " + mode, expected, r[2 * (mode - 1)]);
            assertArrayEquals("monster stat mode " + mode, expected, r[2 * (mode - 1) + 1]);
        }
        assertEquals("an HP loss that may not fell leaves 1 HP", 1, Emulator.call(P, "hpLossFrom5"));
    }

    @Test
    public void c_musicCommandOfAMissingFileEnds() throws Exception {
        newGame();
        assertEquals("the battle goes on without music", Boolean.TRUE, Emulator.call(P, "missingMusic"));
    }

    /** Presses the key until the player stands on the given tile of the start map. */
    static void walk(int key, int col, int row) throws Exception {
        int[] to = {2, col, row};
        // The target is map 2 plus the tile. The loop stops as soon as it is reached, and the
        // assertion below fails if 14 presses are not enough.
        for (int i = 0; i < 14 && !Arrays.equals(to, (int[]) Emulator.call("game.MapProbe", "where")); i++) {
            Emulator.key(key);
        }
        assertArrayEquals(to, (int[]) Emulator.call("game.MapProbe", "where"));
    }

    /**
     * Boolean.TRUE.equals counts a null or non-Boolean reply as not running.
     */
    static boolean running() throws Exception {
        return Boolean.TRUE.equals(Emulator.call(P, "pageRunning"));
    }

    @Test
    public void d_theGuardsBattleFiresTheTurnOnePage() throws Exception {
        newGame();
        // Start tile to the guard: right to column 1, down to row 12, right to column 9.
        walk(RIGHT, 1, 4);
        walk(DOWN, 1, 12);
        walk(RIGHT, 9, 12);
        Emulator.key(UP);                                      // faces the guard
        // Stops pressing once a battle exists, at most six presses, so later presses don't act
        // inside the battle.
        for (int i = 0; i < 6 && !Boolean.TRUE.equals(Emulator.call("battle.BattleProbe", "opened")); i++) {
            Emulator.key(FIRE);                                // talk, Fight
        }
        assertTrue("the guard's event battle", Emulator.waitFor("battle.BattleProbe", "inMenu", 8000));
        assertArrayEquals("the commands, on Attack", new int[] {0, 0}, (int[]) Emulator.call("battle.BattleProbe", "command"));
        // The six values follow the message's order: troop, page count, waiting pages, the hidden
        // slot, round.
        assertArrayEquals("troop 2, six pages all waiting, slot 1 hidden, round 1",
                new int[] {2, 6, 6, 1, 0, 1}, (int[]) Emulator.call(P, "eventBattle"));

        Emulator.keys(FIRE, FIRE);                             // Attack the bandit: round 1 begins
        String shown = "";
        // Polls every 100 ms for at most 80 tries, about 8 s. The message is read only while a
        // page runs; otherwise shown resets to empty.
        for (int t = 0; t < 80 && !shown.startsWith("The bandit"); t++) {
            Thread.sleep(100);
            shown = running() ? (String) Emulator.call(P, "message") : "";
        }
        assertTrue("the turn 1 page fires and shows its message: " + shown, shown.startsWith("The bandit"));
        // Presses FIRE at most 12 times, rechecking after each press, so the presses stop as soon
        // as the page's commands are done.
        for (int i = 0; i < 12 && running(); i++) {
            Emulator.key(FIRE);
        }
        assertFalse("its commands end", running());
        assertArrayEquals("the page is spent, the other five wait; background and music changed",
                new int[] {0, 5, 1, 1}, (int[]) Emulator.call(P, "afterPage"));
    }
}
