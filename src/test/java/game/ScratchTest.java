package game;

import static game.Emulator.*;
import java.util.Arrays;
import org.junit.Test;

public class ScratchTest {
    static final String P = "game.EventProbe";
    static void p(String s) throws Exception { System.out.println("@@ " + s + " where=" + Arrays.toString((int[]) Emulator.call("game.MapProbe", "where")) + " stack=" + Emulator.call(P, "stack")); }
    static void close() throws Exception {
        for (int i = 0; i < 20 && (Boolean) Emulator.call(P, "inDialog"); i++) { Emulator.key(FIRE); }
        p("closed");
    }
    @Test
    public void explore() throws Exception {
        Emulator.start();
        Emulator.waitFor("game.TitleProbe", "atTitle", 15000);
        Emulator.key(FIRE);
        Emulator.waitFor("game.TitleProbe", "inMenu", 5000);
        Emulator.key(FIRE);
        Emulator.waitFor("game.MapProbe", "playerReady", 10000);
        Emulator.waitFor(P, "inDialog", 5000);
        close();
        p("start");
        Emulator.keys(RIGHT, RIGHT, RIGHT, UP);
        p("facing villager");
        Emulator.key(FIRE);
        close();
        System.out.println("@@ var1=" + Emulator.call(P, "variable", 1) + " var2=" + Emulator.call(P, "variable", 2) + " shown=" + Emulator.call(P, "shown", 1, 0, 3));
        Emulator.keys(RIGHT, RIGHT, UP, UP, UP, UP);
        Thread.sleep(1000);
        p("hall?");
        Emulator.keys(UP, UP, LEFT, LEFT, LEFT, LEFT, UP, UP);
        p("twin? page=" + Emulator.call(P, "page", 11) + Emulator.call(P, "image", 11));
        Emulator.key(FIRE);
        close();
        Thread.sleep(300);
        p("twin? page=" + Emulator.call(P, "page", 11) + Emulator.call(P, "image", 11) + " ss=" + Emulator.call(P, "selfSwitches", 11));
        Emulator.key(FIRE);
        close();
        System.out.println("@@ " + Emulator.call(P, "shown", 11, 1, 0));
    }
}
