package game;

import static game.Emulator.DOWN;
import static game.Emulator.FIRE;
import static game.Emulator.LEFT;
import static game.Emulator.RIGHT;
import static game.Emulator.UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Map events of the shipped maps (layout at the top of Level.java, files in the README's data-file table): the
 * player walks up to them and presses FIRE; the game thread runs the page's command list. The cases run in order
 * on one game: start map, then the hall of events.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EventTest {
    /**
     * Emulator.call resolves this class inside the emulated game, not in the test JVM.
     */
    static final String P = "game.EventProbe";
    /**
     * Event indexes of the hall (map 0) and the item id of a Potion.
     */
    static final int TWIN = 11, STATUE = 12, CLOCK = 8, CHECKER = 14, POTION = 1101;

    // ---- helpers the save test uses too

    static Object call(String method, Object... args) throws Exception {
        return Emulator.call(P, method, args);
    }

    static boolean is(String method) throws Exception {
        // A null or non-Boolean result counts as false instead of throwing.
        return Boolean.TRUE.equals(call(method));
    }

    static int[] where() throws Exception {
        return (int[]) call("where");
    }

    /** New game from the title; closes the welcome message of the start map's autorun event. */
    static void newGame() throws Exception {
        Emulator.newGame();
        // {map, column, row}: map 2, column 0, row 4 is the start tile.
        assertArrayEquals(new int[] {2, 0, 4}, where());
    }

    static void startedOnTheStartMap() throws Exception {
        // Waits for the sprite because the start map's autorun event sets it; finish then closes
        // its welcome message.
        assertTrue("the start map's event gives the player his sprite", Emulator.waitFor("game.MapProbe", "playerReady", 10000));
        finish();
        assertArrayEquals(new int[] {2, 0, 4}, where());
    }

    /**
     * Lets the running command list go on: FIRE closes each message; returns when the map is idle again (no command
     * running) or a choice waits for the keys.
     */
    static void finish() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // Checked before inChoice and idle, so an open message is always closed first.
            if (is("inDialog")) {
                Emulator.keys(FIRE);
            } else if (is("inChoice") || is("idle")) {
                return;
            } else {
                // Between states (a command running, a scene changing) this polls every 100 ms
                // until the 30 s budget ends.
                Thread.sleep(100);
            }
        }
        throw new AssertionError("the event did not end: " + call("stack"));
    }

    /** Talks to the event the player faces: FIRE, then the messages up to the end or the next choice. */
    static void talk() throws Exception {
        Emulator.keys(FIRE);
        finish();
    }

    /** In a choice: moves the cursor down to the entry and takes it, then runs the list on. */
    static void choose(int entry) throws Exception {
        assertTrue("a choice waits", is("inChoice"));
        // Counts DOWN presses from the top entry, so the cursor must start on entry 0.
        for (int i = 0; i < entry; i++) {
            Emulator.keys(DOWN);
        }
        Emulator.keys(FIRE);
        finish();
    }

    /** Walks steps in one direction, each one tile; waits and tries again while a walking event blocks the way. */
    static void walk(int direction, int steps) throws Exception {
        for (int s = 0; s < steps; s++) {
            int[] before = where();
            // Up to 6 tries 700 ms apart per step. A step that stays blocked is not an error here;
            // callers check where() afterwards.
            for (int tries = 0; tries < 6; tries++) {
                Emulator.keys(direction);
                // Map, column and row are all compared, so a transfer to another map also ends the
                // tries.
                if (!java.util.Arrays.equals(before, where())) {
                    break;
                }
                Thread.sleep(700);
            }
        }
        Thread.sleep(300);
        waitIdle(10000);
    }

    /** Waits until the map is idle (no event command, no menu); fails with what the game thread does. */
    static void waitIdle(long millis) throws Exception {
        if (!Emulator.waitFor(P, "idle", millis)) {
            throw new AssertionError("not idle at " + java.util.Arrays.toString(where()) + ": " + call("stack"));
        }
    }

    /** Turns to a neighbour the player cannot walk onto (an event). */
    static void face(int direction) throws Exception {
        int[] before = where();
        Emulator.keys(direction);
        // The key only turns the player, so the next FIRE addresses the event on that tile.
        assertArrayEquals("the event's tile is taken", before, where());
    }

    /** The active page of an event; the map picks it again each frame, so this waits a little for it. */
    static void assertPage(String message, int page, int event) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        // The page is re-chosen each frame, so this polls every 50 ms for up to 3 s. The final
        // assertEquals then shows the actual page on failure.
        while (!Integer.valueOf(page).equals(call("page", event)) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(message, page, call("page", event));
    }

    /** From the start tile of the start map through the north door into the hall of events (map 0). */
    static void toHall() throws Exception {
        walk(RIGHT, 5);
        walk(UP, 4);
        // Right 5 and up 4 from column 0, row 4 reach the door, which puts the player at column 6,
        // row 12 of map 0.
        assertArrayEquals("the north door leads to the hall", new int[] {0, 6, 12}, where());
    }

    // ---- the cases

    /** The job: a talk runs the page's command list; a self-switch it sets makes the next page the active one. */
    @Test
    public void a_talkRunsTheListAndTheSelfSwitchPageTakesOver() throws Exception {
        newGame();
        walk(RIGHT, 3);
        face(UP);                                               // the villager
        talk();
        // A new game has just started, so one talk makes variable 1 exactly 1. Later cases rely on
        // this value.
        assertEquals("variable 1 counts the talks (operator add)", 1, call("variable", 1));
        int die = (Integer) call("variable", 2);
        assertTrue("variable 2 is a random 1..6: " + die, die >= 1 && die <= 6);
        // Event 1, page 0, command 3 is the message that shows both values.
        assertEquals("the message shows the variables", "You talked to me 1 time(s). My die shows " + die + ".",
                call("shown", 1, 0, 3));

        // Goes back to the start tile, because toHall's route starts there.
        walk(LEFT, 3);
        toHall();
        walk(UP, 2);
        walk(LEFT, 4);
        walk(UP, 1);
        face(UP);                                               // the twin: page 0 until its self-switch A is on
        assertEquals(0, call("page", TWIN));
        assertEquals("twin.png", call("image", TWIN));
        talk();
        assertEquals("First time here? I will remember you.", call("shown", TWIN, 0, 0));
        assertEquals("self-switch A", 1, call("selfSwitches", TWIN));
        assertPage("the last page whose conditions hold is active", 1, TWIN);
        assertEquals("with its graphic", "twin_happy.png", call("image", TWIN));
        // Null because the first talk ran page 0, so page 1's message has not been shown yet.
        assertNull(call("shown", TWIN, 1, 0));
        talk();
        assertEquals("the second talk runs page 1", "Hello again! I remember you.", call("shown", TWIN, 1, 0));
    }

    /** Command 7's operators on one variable (set 7, times 6, plus variable 1) and command 45, the common event. */
    @Test
    public void b_variableOperatorsAndTheCommonEvent() throws Exception {
        walk(RIGHT, 1);
        walk(UP, 3);
        walk(RIGHT, 3);
        assertArrayEquals(new int[] {0, 6, 6}, where());
        face(UP);                                               // the timekeeper
        talk();
        // 7 * 6 = 42, plus variable 1 = 1 from case a, gives 43. This only holds when case a ran
        // first in the same game.
        assertEquals("7 * 6 + 1", 43, call("variable", 3));
        assertEquals("7 times 6 plus your talks with the villager makes 43.", call("shown", CLOCK, 0, 5));

        walk(RIGHT, 2);
        face(UP);                                               // the priest calls common event 1 (a full heal)
        // HP is set to 1 first, so the heal must raise hp[0] all the way to hp[1].
        call("wound", 1, 1);
        talk();
        int[] hp = (int[]) call("hp", 1);
        assertTrue(hp[1] > 1);
        assertEquals("the common event's full heal ran", hp[1], hp[0]);
    }

    /** Command 37 takes the pass list when the condition holds and the fail list when not; command 15 takes an item. */
    @Test
    public void c_branchTakesBothWays() throws Exception {
        walk(DOWN, 1);
        face(DOWN);                                             // the checker wants a Potion
        assertEquals(0, call("items", POTION));
        talk();
        // The branch is command 0 of page 0; with no Potion only the fail list's first message
        // gets text.
        assertNotNull("no Potion: the fail list", call("shownInBranch", CHECKER, 0, 0, false, 0));
        assertNull(call("shownInBranch", CHECKER, 0, 0, true, 0));

        // Giving two Potions means one left over shows that the pass list took exactly one.
        call("giveItems", POTION, 2);
        talk();
        assertNotNull("two Potions: the pass list", call("shownInBranch", CHECKER, 0, 0, true, 0));
        assertEquals("the pass list took one", 1, call("items", POTION));
    }

    /**
     * A choice runs the chosen list (self-switch B and a new graphic); command 8 turning switch A off keeps B (the
     * mended mask slip: 584/577/521/73 cleared the other bits too).
     */
    @Test
    public void d_choiceSetsSelfSwitchBAndSwitchingAOffKeepsB() throws Exception {
        walk(LEFT, 4);
        assertArrayEquals(new int[] {0, 4, 7}, where());
        face(DOWN);                                             // the statue
        talk();
        choose(0);                                              // "Push it"
        assertEquals("self-switch B", 2, call("selfSwitches", STATUE));
        assertPage("the page of self-switch B", 1, STATUE);
        assertEquals("statue_lit.png", call("image", STATUE));

        // Bit 0 is A. B is already on, so 1 | 2 = 3.
        call("selfSwitch", STATUE, 0, true);
        assertEquals(3, call("selfSwitches", STATUE));
        call("selfSwitch", STATUE, 0, false);
        // Turning A off must clear only its own bit: 3 becomes 2.
        assertEquals("switching A off keeps B", 2, call("selfSwitches", STATUE));
        // Leaves time for the map to re-choose the page before checking that it stays 1.
        Thread.sleep(300);
        assertEquals("B still holds: page 1", 1, call("page", STATUE));
    }

    /** Command 48 switches one self-switch of every event of a map at once and keeps the others; the pages follow. */
    @Test
    public void e_allSelfSwitchesOfTheMap() throws Exception {
        walk(RIGHT, 2);
        face(DOWN);                                             // the spirit
        talk();
        choose(0);                                              // "Forget": switch A of every event off
        assertEquals(0, call("selfSwitches", TWIN));
        // "Forget" clears A only: the twin goes from 1 to 0, and the statue's 2 (B) stays.
        assertEquals("the statue keeps B", 2, call("selfSwitches", STATUE));
        assertPage("the twin is back on page 0", 0, TWIN);
        assertEquals("twin.png", call("image", TWIN));
        assertEquals("the statue stays lit", 1, call("page", STATUE));

        talk();
        choose(1);                                              // "Remember": switch A of every event on
        assertEquals(1, call("selfSwitches", TWIN));
        // "Remember" sets A everywhere: the statue's B = 2 plus A = 1 gives 3.
        assertEquals(3, call("selfSwitches", STATUE));
        assertPage("A of every event: the twin's page 1", 1, TWIN);
    }

    /** An event's move route: a step down of an actor that walks through others goes one whole tile. */
    @Test
    public void f_moveRouteStepsOneTile() throws Exception {
        int[] before = (int[]) call("actor", TWIN);
        // through = true so that no other event blocks the step.
        call("route", TWIN, 1, true);
        Thread.sleep(1500);
        // One tile down is one row, which is 24 pixels in y; column and x stay the same.
        assertArrayEquals(new int[] {before[0], before[1] + 1, before[2], before[3] + 24}, (int[]) call("actor", TWIN));
        try {
            // Type 9 followed by one byte ends inside its command's record, so the constructor
            // must throw.
            new PacketHeader(new DataInputStream(new ByteArrayInputStream(new byte[] {9, 1})));
            fail("a route that ends inside a command");
        } catch (Exception expected) {
        }
    }

    /** A message: a #n# value right after the first character keeps that character; the delay a character holds. */
    @Test
    public void g_messageValuesAndTypingDelay() throws Exception {
        Object[] shown = (Object[]) call("type", "x#1# ok", 200);
        assertEquals("x" + call("variable", 1) + " ok", shown[0]);
        long millis = (Long) shown[1];
        // With variable 1 = 1 the text "x1 ok" has 5 characters and 4 gaps: 4 * 200 = 800 ms. The
        // 700 bound leaves slack for the timer.
        assertTrue("four gaps of 200 ms: " + millis, millis >= 700);
    }
}
