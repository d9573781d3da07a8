/*
 * Checks the party members through PartyProbe: who is in the party, their stats against the level
 * table, and how events, battles and joins change them. The tests share one new game and run in
 * name order, so job_ runs first. job_ walks to Lina and plays her talk choices. The others call
 * the probe directly, each building on the members' state left by the tests before it.
 */
package current;

import static game.Emulator.HASH;
import static game.Emulator.DOWN;
import static game.Emulator.FIRE;
import static game.Emulator.RIGHT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import game.Emulator;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 6: the party members (StageData, Character, DataCatalog) and the events and battles that change them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PartyTest {
    static final String P = "current.PartyProbe";
    /**
     * Set before the game starts, so a failed start is not retried by later tests.
     */
    static boolean started;

    /** One new game for the class, on the start map with the welcome message closed. */
    static void newGame() throws Exception {
        if (started) {
            return;
        }
        started = true;
        Emulator.newGame();
    }

    /** Closes the messages before a choice, then picks the entry (0 = first). */
    static void choose(int entry) throws Exception {
        // HASH is pressed at most 20 times while a dialog shows, then the choice menu must be on
        // screen.
        for (int i = 0; i < 20 && Emulator.showing().equals("DialogText"); i++) {
            Emulator.key(HASH);
        }
        assertEquals("the choice is shown", "OptionMenu", Emulator.showing());
        // Entry n takes n DOWN presses from the first entry; FIRE then picks it.
        for (int i = 0; i < entry; i++) {
            Emulator.keys(DOWN);
        }
        Emulator.key(FIRE);
    }

    static int[] party() throws Exception {
        return (int[]) Emulator.call(P, "party");
    }

    static int[] stats(int id) throws Exception {
        return (int[]) Emulator.call(P, "stats", id);
    }

    static int[] growth(int id, int level) throws Exception {
        return (int[]) Emulator.call(P, "growth", id, level);
    }

    /** stats() of a member whose level table row is shown in full, HP and MP full, at the given EXP */
    static int[] expected(int id, int level, int exp) throws Exception {
        int[] g = growth(id, level);
        // g holds next EXP, max HP, max MP, then seven stats. For example, expected(1, 1, 0) gives
        // {1, 0, g[0], g[1], g[1], g[2], g[2], g[3] … g[9]}, with HP and MP at their maximum.
        return new int[] {level, exp, g[0], g[1], g[1], g[2], g[2], g[3], g[4], g[5], g[6], g[7], g[8], g[9]};
    }

    @Test
    public void job_newGamePartyLinaJoinsTrainsAndLeaves() throws Exception {
        newGame();
        assertEquals("StageData.addStage(1..5) on a new game", 5, Emulator.call(P, "memberCount"));
        assertArrayEquals("Allen starts alone", new int[] {1}, party());
        assertArrayEquals("level 1 from the level table, HP and MP full", expected(1, 1, 0), stats(1));
        // Five equipment slots; only the third holds item 1202.
        assertArrayEquals("Allen's starting armour", new int[] {0, 0, 1202, 0, 0}, (int[]) Emulator.call(P, "equipment", 1));

        Emulator.key(RIGHT);                          // from the start tile (0,4) down to Lina's left at (1,11)
        for (int i = 0; i < 7; i++) {
            Emulator.key(DOWN);
        }
        Emulator.key(RIGHT);                          // faces Lina at (2,11)
        // The route is pressed blindly, so this asserts map 2, column 1, row 11 before talking.
        assertArrayEquals(new int[] {2, 1, 11}, (int[]) Emulator.call("game.MapProbe", "where"));

        Emulator.key(FIRE);                           // "May I join you?"  Yes
        choose(0);
        Emulator.closeMessages();
        assertArrayEquals("command 34 adds Lina", new int[] {1, 2}, party());

        Emulator.key(FIRE);                           // "What shall we do?"  Train
        choose(0);
        Emulator.closeMessages();
        assertArrayEquals("command 47 sets level 5 from the table, HP and MP full", expected(2, 5, 0), stats(2));
        assertTrue("command 11 adds skill 4", Arrays.asList((String[]) Emulator.call(P, "skills", 2)).contains("4"));

        Emulator.key(FIRE);                           // Leave party
        // Entry 1 is the second choice.
        choose(1);
        Emulator.closeMessages();
        assertArrayEquals("command 34 removes Lina", new int[] {1}, party());
        assertArrayEquals("she keeps her level", expected(2, 5, 0), stats(2));
    }

    @Test
    public void levelUpAfterBattleFollowsTheLevelTable() throws Exception {
        newGame();
        // The EXP Allen needs for level 2; one less adds no log lines.
        int need = growth(1, 1)[0];
        assertEquals("too little EXP: no level", 0, ((String[]) Emulator.call(P, "winBattle", 1, need - 1)).length);
        assertEquals(1, stats(1)[0]);

        // Allen keeps need − 1 EXP. One more reaches level 2, growth(1, 2)[0] more reaches level
        // 3, and 5 stays as his EXP.
        int exp = 1 + growth(1, 2)[0] + 5;            // with the first battle's EXP: levels 2 and 3, 5 left over
        String[] log = (String[]) Emulator.call(P, "winBattle", 1, exp);
        assertArrayEquals("two levels in one go, next EXP and stats of level 3, HP and MP refilled",
            expected(1, 3, 5), stats(1));
        assertTrue("the log names the member: " + Arrays.toString(log), log[0].startsWith("Allen"));
        int levelLines = 0;
        // Counts the log lines that name Allen.
        for (int i = 0; i < log.length; i++) {
            if (log[i].startsWith("Allen")) {
                levelLines++;
            }
        }
        assertEquals("one level-up line for several levels", 1, levelLines);
    }

    @Test
    public void levellingStopsAtTheMaxLevel() throws Exception {
        newGame();
        Emulator.call(P, "setLevel", 4, 29);
        // Ten million EXP takes member 4 from level 29 past any table row.
        Emulator.call(P, "winBattle", 4, 10000000);
        int[] mira = stats(4);
        assertEquals("level 30 is the last", 30, mira[0]);
        // Compares entries 3 to 13, HP through speed, leaving out level, EXP and next EXP.
        assertArrayEquals("stats of level 30", Arrays.copyOfRange(expected(4, 30, 0), 3, 14), Arrays.copyOfRange(mira, 3, 14));
        assertEquals("at the max level no more levels", 0, ((String[]) Emulator.call(P, "winBattle", 4, 10000000)).length);
        assertEquals(30, stats(4)[0]);
    }

    @Test
    public void partyHoldsAtMostThree() throws Exception {
        newGame();
        // Joining members 2 to 5 fills the party at three, kept in member order.
        for (int id = 2; id <= 5; id++) {
            Emulator.call(P, "join", id);
        }
        assertArrayEquals("three members, in member order", new int[] {1, 2, 3}, party());
        Emulator.call(P, "leave", 2);
        // With member 2 gone, member 4 takes the free place.
        assertArrayEquals("a place frees up for the next joined member", new int[] {1, 3, 4}, party());
        for (int id = 3; id <= 5; id++) {
            Emulator.call(P, "leave", id);
        }
        assertArrayEquals(new int[] {1}, party());
    }
}
