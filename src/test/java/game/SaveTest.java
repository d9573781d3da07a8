package game;

import static game.Emulator.DOWN;
import static game.Emulator.FIRE;
import static game.Emulator.LEFT;
import static game.Emulator.RIGHT;
import static game.Emulator.UP;
import static game.EventTest.assertPage;
import static game.EventTest.call;
import static game.EventTest.choose;
import static game.Emulator.keys;
import static game.EventTest.face;
import static game.EventTest.talk;
import static game.EventTest.walk;
import static game.EventTest.where;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Save and continue through the game: the field menu's Save (GameEngine.runSave), the end of the map session
 * (back to the title) and title entry 1, Continue (TitleScreen.showSaveSlots). The JVM starts with no record
 * stores (the headless host keeps them in memory); the cases run in order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    static final String S = "game.SaveProbe";
    static final int LINA = 2, LINA_EVENT = 7, SW_LINA = 10, CHEST = 1, POTION = 1101, ETHER = 1102, ELIXIR = 1104;
    /**
     * This must change together with EffectTable.resourceCount. The flag is the last record a new
     * game writes.
     */
    static final int FLAG_RECORD = 61;                   // 7 + EffectTable.resourceCount + 1: the "no save" flag

    static Object save(String method, Object... args) throws Exception {
        return Emulator.call(S, method, args);
    }

    static void atTitleMenu() throws Exception {
        assertTrue("back at the title menu", Emulator.waitFor(S, "titleMenu", 15000));
    }

    /** Moves the title cursor to an entry (0 new game, 1 continue) and takes it. */
    static void titleEntry(int entry) throws Exception {
        // There is no limit here: a cursor that never reaches the entry hangs the test.
        while (!Integer.valueOf(entry).equals(Emulator.call("game.TitleProbe", "selectedIndex"))) {
            keys(entry == 0 ? UP : DOWN);
        }
        keys(FIRE);
    }

    static void noSaveMessage() throws Exception {
        assertTrue("Continue says there is no save", Emulator.waitFor(S, "noSaveMessage", 5000));
        keys(FIRE);
        atTitleMenu();
    }

    /** With no save, Continue says so; the first new game creates the stores, but they hold no save yet. */
    @Test
    public void a_continueWithoutASaveSaysSo() throws Exception {
        Emulator.start();
        assertTrue(Emulator.waitFor("game.TitleProbe", "atTitle", 15000));
        keys(FIRE);
        atTitleMenu();
        // -1 means the store does not exist, not that it is empty.
        assertEquals("a fresh host has no record stores", -1, save("records", "myRPG"));
        titleEntry(1);
        noSaveMessage();

        titleEntry(0);
        EventTest.startedOnTheStartMap();
        // A new game fills myRPG up to FLAG_RECORD, so its record count equals the flag's id.
        assertEquals("the new game created the game store", FLAG_RECORD, save("records", "myRPG"));
        assertEquals("and the carry-over stores", 8, save("records", "uprms"));
        assertEquals(8, save("records", "initrms"));
        // True marks a placeholder: no save has been written yet.
        assertTrue("marked: no save", (Boolean) save("storedFlag", "myRPG", FLAG_RECORD));
        save("endSession");
        atTitleMenu();
        titleEntry(1);
        noSaveMessage();
    }

    /** The job: what the player changed comes back after Save, the end of the session and Continue. */
    @Test
    public void b_saveAndContinueBringBackTheGame() throws Exception {
        titleEntry(0);
        EventTest.startedOnTheStartMap();
        walk(RIGHT, 3);
        face(UP);                                               // the villager: variables 1 (talks) and 2 (die)
        talk();
        // Kept because the die is random, to be compared after Continue.
        int die = (Integer) call("variable", 2);
        walk(LEFT, 2);
        walk(DOWN, 7);
        face(RIGHT);                                            // Lina joins: party and switch 10
        talk();
        choose(0);
        // Member 1 plus Lina (2).
        assertArrayEquals(new int[] {1, LINA}, (int[]) Emulator.call("current.PartyProbe", "party"));
        assertTrue((Boolean) call("switchOn", SW_LINA));
        assertPage("Lina's switch page", 1, LINA_EVENT);
        walk(UP, 4);
        walk(RIGHT, 10);
        assertArrayEquals("the door to the field", new int[] {35, 1, 7}, where());
        walk(UP, 3);
        walk(RIGHT, 4);
        face(UP);                                               // the chest: items, gold, self-switch A
        talk();
        assertEquals(100, call("gold"));
        assertEquals(2, call("items", POTION));
        assertPage("the chest is open", 1, CHEST);
        // HP is set to 5, a value short of the maximum, so Continue must restore it exactly.
        call("wound", LINA, 5);
        // Facing is read before saving, to compare after Continue.
        int facing = (Integer) save("facing");

        keys('*', LEFT, FIRE);                         // field menu, its last command: the options
        // Five DOWN presses from the top of the options reach "Save Game"; this count depends on
        // the menu's layout.
        keys(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);      // "Save Game"
        EventTest.waitIdle(10000);
        // False now: the save cleared the no-save flag.
        assertFalse("the game store now holds a save", (Boolean) save("storedFlag", "myRPG", FLAG_RECORD));
        save("endSession");
        atTitleMenu();

        titleEntry(1);
        assertTrue("Continue resumes with the player's sprite", Emulator.waitFor("game.MapProbe", "playerReady", 10000));
        EventTest.waitIdle(5000);
        // Map 35 after walking up 3 and right 4 from column 1, row 7: 1 + 4 = 5 and 7 - 3 = 4.
        assertArrayEquals("same map and tile", new int[] {35, 5, 4}, where());
        assertEquals("same facing", facing, save("facing"));
        assertEquals("the field's self-switches", 1, call("selfSwitches", CHEST));
        assertPage("the chest stays open", 1, CHEST);
        assertTrue("switch 10", (Boolean) call("switchOn", SW_LINA));
        // One talk with the villager in this game gives 1.
        assertEquals("variables", 1, call("variable", 1));
        assertEquals(die, call("variable", 2));
        assertEquals("gold", 100, call("gold"));
        assertEquals("items", 2, call("items", POTION));
        assertEquals(1, call("items", ETHER));
        assertEquals(1, call("items", ELIXIR));
        assertArrayEquals("party", new int[] {1, LINA}, (int[]) Emulator.call("current.PartyProbe", "party"));
        assertEquals("a member's HP", 5, ((int[]) call("hp", LINA))[0]);
    }

    /** Waits until command 35 shows one of its steps (the scroll, a page, the overwrite question). */
    static String chapterStep() throws Exception {
        // Between steps chapterEnd may return "showDialog", "migrateRecords" or "". After 10 s the
        // last read is returned so the failed assertion shows it.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            String step = (String) save("chapterEnd");
            if (step.equals("drawImageFrame") || step.equals("showPage") || step.equals("showChoice")) {
                return step;
            }
            Thread.sleep(100);
        }
        return (String) save("chapterEnd");
    }

    /** The courier's "Stories" - "Chapter end" runs command 35 up to its first page. */
    static void chapterEndPage() throws Exception {
        talk();
        choose(0);
        // The first choice leads to a second one; "Chapter end" is its third entry, reached with
        // two DOWN presses.
        assertTrue(EventTest.is("inChoice"));
        keys(DOWN, DOWN, FIRE);
        assertEquals("the chapter-end image scrolls", "drawImageFrame", chapterStep());
        keys(FIRE);
        assertEquals("the congratulation page", "showPage", chapterStep());
        keys(FIRE);
    }

    /** Command 35 writes the carry-over record ("uprms"); once one is there, it asks before overwriting it. */
    @Test
    public void c_chapterEndWritesTheCarryOverRecordAndAsksBeforeOverwriting() throws Exception {
        walk(DOWN, 3);
        walk(LEFT, 5);
        assertArrayEquals("back on the start map", new int[] {2, 10, 7}, where());
        // Page 1 of event 0 on map 2 only holds if map 2's self-switches were restored.
        assertPage("its welcome event stays done (map 2's self-switches came back)", 1, 0);
        walk(LEFT, 5);
        walk(UP, 7);
        assertArrayEquals("the hall", new int[] {0, 6, 12}, where());
        walk(RIGHT, 1);
        walk(UP, 6);
        walk(RIGHT, 3);
        face(UP);                                               // the courier
        // Record 8 of uprms still holds the new game's placeholder.
        assertTrue("the new game's placeholder: no carry-over record yet", (Boolean) save("storedFlag", "uprms", 8));

        chapterEndPage();
        assertEquals("no record to overwrite: no question", "showPage", chapterStep());
        assertFalse("the carry-over record is written", (Boolean) save("storedFlag", "uprms", 8));
        // The 100 gold from the chest, stored in record 7.
        assertEquals(100, save("storedGold", "uprms"));
        keys(FIRE, FIRE);                              // saved page, end page
        EventTest.waitIdle(5000);

        // 150 in hand against 100 stored, so keeping and overwriting give different values.
        save("addGold", 50);
        chapterEndPage();
        assertEquals("a record is there: the question", "showChoice", chapterStep());
        // "no" is the default, so two FIRE presses keep the record.
        keys(FIRE, FIRE);                              // the question's text, then "no" (the default)
        assertEquals("showPage", chapterStep());
        assertEquals("kept", 100, save("storedGold", "uprms"));
        keys(FIRE, FIRE);
        EventTest.waitIdle(5000);

        chapterEndPage();
        assertEquals("showChoice", chapterStep());
        // UP moves the cursor from "no" to "yes".
        keys(FIRE, UP, FIRE);                          // "yes"
        assertEquals("showPage", chapterStep());
        // 100 + 50 = 150.
        assertEquals("overwritten", 150, save("storedGold", "uprms"));
        keys(FIRE, FIRE);
        EventTest.waitIdle(5000);
    }

    /** A save whose writes fail (the store closed under it) is not marked as a save: Continue says there is none. */
    @Test
    public void d_aFailedSaveIsNotMarkedAsASave() throws Exception {
        // Called directly, not through Emulator.call, because the listener must sit on the host's
        // record store manager.
        SaveProbe.closeStoreWhileSaving();                     // on the host's side, where its record stores are
        keys('*', LEFT, FIRE, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        EventTest.waitIdle(10000);
        // The store was closed after record 9, so the later writes failed and the flag stays true.
        assertTrue("the variables' record was not written: no save", (Boolean) save("storedFlag", "myRPG", FLAG_RECORD));
        save("endSession");
        atTitleMenu();
        titleEntry(1);
        noSaveMessage();
    }
}
