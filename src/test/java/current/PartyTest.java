package current;

import static game.Emulator.DOWN;
import static game.Emulator.FIRE;
import static game.Emulator.RIGHT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.Emulator;

import org.junit.Test;

public class PartyTest {
    static final String P = "current.PartyProbe";

    @Test
    public void explore() throws Exception {
        Emulator.start();
        assertTrue(Emulator.waitFor("game.TitleProbe", "atTitle", 15000));
        Emulator.key(FIRE);
        assertTrue(Emulator.waitFor("game.TitleProbe", "inMenu", 5000));
        Emulator.key(FIRE);
        assertTrue(Emulator.waitFor("game.MapProbe", "playerReady", 10000));
        for (int i = 0; i < 10; i++) {
            System.out.println("dialog " + Emulator.call(P, "inside", "game.DialogText") + " menu " + Emulator.call(P, "inside", "game.OptionMenu"));
            Thread.sleep(300);
        }
        Emulator.key(35);
        System.out.println("dialog " + Emulator.call(P, "inside", "game.DialogText"));
        System.out.println(java.util.Arrays.toString((int[]) Emulator.call(P, "party")));
        Emulator.key(RIGHT);
        for (int i = 0; i < 7; i++) Emulator.key(DOWN);
        System.out.println(java.util.Arrays.toString((int[]) Emulator.call("game.MapProbe", "where")));
        Emulator.key(RIGHT);
        System.out.println(java.util.Arrays.toString((int[]) Emulator.call("game.MapProbe", "where")));
        Emulator.key(FIRE);
        for (int i = 0; i < 10; i++) {
            System.out.println("dialog " + Emulator.call(P, "inside", "game.DialogText") + " menu " + Emulator.call(P, "inside", "game.OptionMenu"));
            Thread.sleep(300);
        }
        Emulator.key(35);
        for (int i = 0; i < 3; i++) {
            System.out.println("dialog " + Emulator.call(P, "inside", "game.DialogText") + " menu " + Emulator.call(P, "inside", "game.OptionMenu"));
            Thread.sleep(300);
        }
        Emulator.key(FIRE);
        System.out.println(java.util.Arrays.toString((int[]) Emulator.call(P, "party")));
    }
}
