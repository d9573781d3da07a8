/*
 * Plays one game through battles, relying on the tests' name order. a_ starts a new game, walks to
 * the field and watches one round of a random encounter. b_ flees from that same battle until the
 * roll succeeds. The c_ tests build a fallen monster and an off-screen victory. d_ starts a fresh
 * encounter from the field, where b_ left the player, and lets poison end the game.
 */
package battle;

import static game.Emulator.DOWN;
import static game.Emulator.FIRE;
import static game.Emulator.LEFT;
import static game.Emulator.RIGHT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import game.Emulator;

/**
 * Battles (issue 10) in one game, in order: a random encounter on the field and one round of it, fleeing from
 * it, a victory's spoils, and a defeat that ends the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    static final String P = "battle.BattleProbe";

    /**
     * True only when the reply is Boolean.TRUE; null or any other reply counts as false.
     */
    static boolean yes(String method, Object... args) throws Exception {
        return Boolean.TRUE.equals(Emulator.call(P, method, args));
    }

    /**
     * MapProbe's position: map first, then column and row, as walk and the field check on map 35
     * use it.
     */
    static int[] where() throws Exception {
        return (int[]) Emulator.call("game.MapProbe", "where");
    }

    /** Presses the key until the player stands on the given map and tile. */
    static void walk(int key, int... to) throws Exception {
        // Presses the key at most 14 times; the assertion fails if the player never reaches the
        // given map and tile.
        for (int i = 0; i < 14 && !Arrays.equals(to, where()); i++) {
            Emulator.key(key);
        }
        assertArrayEquals(to, where());
    }

    /** Walks to and fro on the field until a random encounter opens a battle (no key reaches its menu). */
    static void encounter() throws Exception {
        // Walks six steps right, six left, and so on (i 0–5 RIGHT, 6–11 LEFT), at most 80 steps.
        // It stops as soon as a battle exists.
        for (int i = 0; i < 80 && !yes("opened"); i++) {
            Emulator.key((i / 6) % 2 == 0 ? RIGHT : LEFT);
        }
        assertTrue("a random encounter on the field", Emulator.waitFor(P, "inMenu", 8000));
        assertArrayEquals("the commands, on Attack", new int[] {0, 0}, (int[]) Emulator.call(P, "command"));
    }

    @Test
    public void a_encounterRoundDealsTheCalculatedDamageAndAStatusTicks() throws Exception {
        Emulator.newGame();
        // Start map 2 to the field: right to column 1, down to row 7, then right until the map
        // changes to 35.
        walk(RIGHT, 2, 1, 4);
        walk(DOWN, 2, 1, 7);
        walk(RIGHT, 35, 1, 7);                                 // through the door to the field
        encounter();

        int[] troop = (int[]) Emulator.call(P, "troop");
        // Layout: troop 1, round 1, one ally, two monsters, then each monster's id and HP (501 at
        // 15, twice).
        assertArrayEquals("troop 1 of the field: two slimes at full HP, round 1, Allen alone",
                new int[] {1, 1, 1, 2, 501, 15, 501, 15}, troop);

        // Poisoned before acting, so the watcher can catch the status tick after Allen's action.
        // The watcher starts before the keys so it sees the first popup.
        Emulator.call(P, "poison", 0);
        Emulator.call(P, "watchAllyTurn");
        Emulator.keys(FIRE, FIRE);                             // Attack, the first slime
        // The watcher gives up after 20000 ms, so watched turns true within this 25000 ms wait
        // even when nothing was seen. In that case turn stays null and the next assertion fails.
        assertTrue(Emulator.waitFor(P, "watched", 25000));
        int[] turn = (int[]) Emulator.call(P, "allyTurn");
        assertNotNull("Allen takes his turn", turn);
        // turn: [0] hit, [1] damage, [2] shown number, [3] target, [4] target HP, [5] Allen's HP,
        // then [6] poison number and [7] Allen's HP after the tick.
        int damage = turn[1];
        if (turn[0] == 1) {
            assertTrue("a hit does damage", damage > 0);
        } else {
            assertEquals("a miss does none", 0, damage);
        }
        assertEquals("the number shown is the damage", damage, turn[2]);
        assertEquals("the slime loses the damage", 15 - damage, turn[4]);
        // 10% of 60 is 6, so Allen's HP must fall by exactly 6, for example 60 to 54.
        assertEquals("poison takes 10% of the max HP (60) after his turn", 6, turn[6]);
        assertEquals(turn[5] - 6, turn[7]);

        assertTrue("the round ends with the next command", Emulator.waitFor(P, "inMenu", 15000));
        assertEquals(2, Emulator.call(P, "round"));
        assertTrue("poison lasts until the battle ends", yes("poisoned", 0));
    }

    @Test
    public void b_fleeingWorksOrFailsByItsRoll() throws Exception {
        boolean escaped = false;
        // At most eight flee tries. After a failed roll the battle returns to the menu in a later
        // round, and the loop tries again.
        for (int i = 0; i < 8 && !escaped; i++) {
            assertTrue(yes("inMenu"));
            Emulator.call(P, "heal", 0);                       // a run of failed rolls must not fell him
            // Stores the monsters' HP for monstersUnhurt and returns the current round.
            int round = (Integer) Emulator.call(P, "remember");
            // DOWN moves the cursor from Attack to the next command, Flee.
            Emulator.keys(DOWN, FIRE);                         // Flee
            // Waits at most 150 × 100 ms, about 15 s, until the battle closes or the menu is back
            // in a later round.
            for (int t = 0; t < 150 && !yes("closed") && !(yes("inMenu") && (Integer) Emulator.call(P, "round") > round); t++) {
                Thread.sleep(100);
            }
            escaped = yes("closed");
            // fleeRoll reads the remembered battle, which stays readable after it closes.
            assertEquals("the party escapes exactly when the flee roll succeeds", yes("fleeRoll"), escaped);
            if (!escaped) {
                assertEquals("a failed flee costs the round", round + 1, Emulator.call(P, "round"));
                assertTrue("the party does not act in it", yes("monstersUnhurt"));
            }
        }
        assertTrue("the roll succeeds in the end", escaped);
        assertTrue("fleeing is no defeat", yes("finished"));
        assertEquals("back on the field", 35, where()[0]);
    }

    @Test
    public void c_aMonsterEnteringWithNoHpLiesFallen() throws Exception {
        Emulator.start();
        // A monster 501 built with 0 HP and updated once should be in mode 2.
        assertEquals("the dead pose", 2, Emulator.call(P, "fallenMonsterMode"));
    }

    @Test
    public void c_victoryPaysGoldToTheMoneyAndExpToTheLivingMembers() throws Exception {
        // v: money gained, Allen's level, EXP, max HP and HP, Lina's level and EXP, then the
        // level-up line's index.
        int[] v = (int[]) Emulator.call(P, "victory");
        assertEquals("two slimes give 10 gold each to the money", 20, v[0]);
        // Two slimes at 12 EXP each give 24. Level 2 needs 20, so 4 EXP is left, as the next
        // assertion checks.
        assertEquals("Allen, alive at full HP, gets their 2 x 12 EXP: level 2 at 20", 2, v[1]);
        assertEquals("the EXP beyond the level is kept", 4, v[2]);
        assertEquals("level 2 max HP from his growth table, healed", 72, v[3]);
        assertEquals(72, v[4]);
        assertEquals("fallen Lina gets nothing", 1, v[5]);
        assertEquals(0, v[6]);
        String[] log = (String[]) Emulator.call(P, "victoryLog");
        // The level-up line must come after the first log line and within the log.
        assertTrue("the spoils show the level-up", v[7] > 0 && v[7] < log.length);
        assertEquals(Emulator.call(P, "levelUpLine", "Allen"), log[v[7]]);
    }

    @Test
    public void d_defeatShowsGameOverThenTheTitle() throws Exception {
        // Works because b_ left the player on the field, map 35.
        encounter();
        Emulator.call(P, "weaken", 0);                         // 1 HP left, poisoned
        // Attack the first slime; the poison tick at the end of Allen's turn takes his last HP.
        Emulator.keys(FIRE, FIRE);
        assertTrue("poison fells the last member", Emulator.waitFor("game.GameOverProbe", "gameOver", 20000));
        assertFalse("a defeat", yes("finished"));
        Emulator.key(FIRE);
        assertTrue("a key returns to the title", Emulator.waitFor("game.TitleProbe", "inMenu", 15000));
    }
}
