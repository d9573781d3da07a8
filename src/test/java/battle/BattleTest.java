package battle;

import static game.Emulator.*;
import static org.junit.Assert.*;

import game.Emulator;
import java.util.Arrays;
import org.junit.Test;

public class BattleTest {
    static final String P = "battle.BattleProbe";

    static void newGame() throws Exception {
        Emulator.start();
        assertTrue(Emulator.waitFor("game.TitleProbe", "atTitle", 15000));
        Emulator.key(FIRE);
        assertTrue(Emulator.waitFor("game.TitleProbe", "inMenu", 5000));
        Emulator.key(FIRE);
        assertTrue(Emulator.waitFor("game.MapProbe", "playerReady", 10000));
        Emulator.key(FIRE);
    }

    static int[] where() throws Exception { return (int[]) Emulator.call("game.MapProbe", "where"); }

    static void walk(int key, int... to) throws Exception {
        for (int i = 0; i < 12 && !Arrays.equals(to, where()); i++) Emulator.key(key);
        assertArrayEquals(to, where());
    }

    @Test
    public void explore() throws Exception {
        newGame();
        walk(RIGHT, 2, 1, 4);
        walk(DOWN, 2, 1, 12);
        walk(RIGHT, 2, 9, 12);
        Emulator.key(UP);
        System.out.println("AT " + Arrays.toString(where()));
        for (int i = 0; i < 4 && !Boolean.TRUE.equals(Emulator.call(P, "inMenu")); i++) { Emulator.key(FIRE); System.out.println("K " + Emulator.call(P, "dump")); }
        Thread.sleep(2000);
        System.out.println("BATTLE " + Emulator.call(P, "dump"));
        Emulator.keys(FIRE, FIRE);
        for (int i = 0; i < 40; i++) { Thread.sleep(250); System.out.println("T " + Emulator.call(P, "dump")); if (i == 10 || i == 20) Emulator.key(FIRE); }
    }
}
