/*
 * Plays one new game through the emulator and checks the start map's movement. It blocks at a
 * wall, walks to the crate, grabs it with FIRE, pushes it right, pulls it back and lets go, then
 * walks through a door to the field map. Each key tap sleeps 500 ms, and MapProbe reads the
 * positions inside the running game.
 */
package game;

import static game.Emulator.DOWN;
import static game.Emulator.FIRE;
import static game.Emulator.LEFT;
import static game.Emulator.RIGHT;
import static game.Emulator.UP;
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class MapTest {
    static final String P = "game.MapProbe";

    @Test
    public void walkPushAndTransfer() throws Exception {
        Emulator.newGame();
        assertArrayEquals("the start map and tile named by EffectTable", new int[] {2, 0, 4}, (int[]) Emulator.call(P, "where"));
        Emulator.key(UP);
        assertArrayEquals("the wall stops the player", new int[] {2, 0, 4}, (int[]) Emulator.call(P, "where"));
        // One RIGHT, five DOWN and three RIGHT from {2, 0, 4} give column 0 + 1 + 3 = 4 and row 4
        // + 5 = 9.
        Emulator.keys(RIGHT, DOWN, DOWN, DOWN, DOWN, DOWN, RIGHT, RIGHT, RIGHT);
        assertArrayEquals(new int[] {2, 4, 9}, (int[]) Emulator.call(P, "where"));
        Emulator.keys(FIRE, RIGHT);                   // grab the crate beside the player, push it one tile
        assertArrayEquals(new int[] {6, 9}, (int[]) Emulator.call(P, "crate"));
        Emulator.keys(LEFT);                          // and pull it back
        assertArrayEquals(new int[] {5, 9}, (int[]) Emulator.call(P, "crate"));
        Emulator.keys(FIRE, UP, UP, UP);              // let go; the crate stays
        assertArrayEquals(new int[] {2, 4, 6}, (int[]) Emulator.call(P, "where"));
        assertArrayEquals(new int[] {5, 9}, (int[]) Emulator.call(P, "crate"));
        Emulator.key(DOWN);
        for (int i = 0; i < 7; i++) {
            Emulator.key(RIGHT);
        }
        // Leaves time for the door's transfer to load map 35 before the position is read.
        Thread.sleep(1500);
        assertArrayEquals("the door leads to the field", new int[] {35, 1, 7}, (int[]) Emulator.call(P, "where"));
    }
}
