/*
 * Runs AnimationProbe methods inside an emulator that is started once for the class and must reach
 * the title screen first, then compares the int arrays they return, position by position, with the
 * game data's expected values.
 */
package app.sprite2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import game.Emulator;

/** Battle animations and skill effects (issue 11), with the game's data, while the game shows its title. */
public class AnimationTest {
    static final String P = "app.sprite2.AnimationProbe";

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        // If the title is not reached within 15 seconds, the assertion fails the class setup, so
        // no test runs.
        assertTrue(Emulator.waitFor("game.TitleProbe", "atTitle", 15000));
    }

    @Test
    public void aMonstersAnimationIsLoadedAndSteppedByItsFrameSequence() throws Exception {
        int[] r = (int[]) Emulator.call(P, "slime");
        assertArrayEquals("32 x 32, two frames of 200 ms, cut from a 64 x 32 sheet, placed at the slime's place",
                new int[] {32, 32, 2, 200, 64, 32, 30, 40}, java.util.Arrays.copyOf(r, 8));
        assertEquals("200 ms make 6 steps of 33 ms a frame", 12, r[8]);
        assertArrayEquals("one sequence entry a step, round and round",
                new int[] {0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0}, java.util.Arrays.copyOfRange(r, 9, 21));
    }

    @Test
    public void withoutASequenceAFrameLastsItsDuration() throws Exception {
        assertArrayEquals(new int[] {0, 1, 1}, (int[]) Emulator.call(P, "byDuration"));
    }

    @Test
    public void aSkillEffectPlaysOverItsTargetAndEnds() throws Exception {
        int[] r = (int[]) Emulator.call(P, "playEffect");
        // r[0] is elapsed milliseconds: three 100 ms frames give the lower bound of 300, and the
        // 2000 ms ceiling fails an effect that never ends.
        assertTrue("it lasts its timeline, three frames of 100 ms: " + r[0], r[0] >= 300 && r[0] < 2000);
        assertTrue("the battle behind and in front is drawn each frame", r[1] >= 3 && r[1] == r[2]);
        assertArrayEquals("the hit animation is centred on the struck unit", new int[] {104, 54},
                new int[] {r[3], r[4]});
        assertEquals("and taken off it at the end", 1, r[5]);
    }

    @Test
    public void aHitTintDoesNotStickAndAnEndedFlashRemovesTheMonster() throws Exception {
        // Positions are: sheet kept, shown while flashing, shown after, tinted after, and the tint
        // after, expected as 0xFFFFFFFF.
        assertArrayEquals(new int[] {1, 1, 0, 0, 0xFFFFFFFF}, (int[]) Emulator.call(P, "tintAndFlash"));
    }
}
