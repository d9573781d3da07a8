package app.ui;

import static game.Emulator.DOWN;
import static game.Emulator.FIRE;
import static game.Emulator.RIGHT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.Emulator;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Issue 7: the field menu (InfoScreen, menuType 0): items, magic and equipment, as the player uses them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static final String P = "app.ui.MenuProbe";
    static final int STAR = 42, HASH = 35;
    static final int POTION = 1101, BELL = 1104, HI_POTION = 1105, SWORD = 1201, HELMET = 1203;
    static boolean started;

    /** One new game for the class; each test starts and ends on the start map with the menu closed. */
    static void newGame() throws Exception {
        if (!started) {
            started = true;
            Emulator.start();
            assertTrue(Emulator.waitFor("game.TitleProbe", "atTitle", 15000));
            Emulator.key(FIRE);
            assertTrue(Emulator.waitFor("game.TitleProbe", "inMenu", 5000));
            Emulator.key(FIRE);                       // new game
            assertTrue(Emulator.waitFor("game.MapProbe", "playerReady", 10000));
            for (int i = 0; i < 50 && showing().equals(""); i++) {
                Thread.sleep(100);                        // the welcome message
            }
        }
        closeMessages();
    }

    /**
     * Presses and releases a key, then leaves the game time to react. The menu takes a key only four frames after
     * the last one and drops the keys read in between.
     */
    static void tap(int... keyCodes) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for (int i = 0; i < keyCodes.length; i++) {
            display.keyPressed(keyCodes[i]);
            display.keyReleased(keyCodes[i]);
            Thread.sleep(500);
        }
    }

    static String showing() throws Exception {
        return (String) Emulator.call(P, "showing");
    }

    /** Closes messages with a key that does nothing on the map, until the map takes the keys again. */
    static void closeMessages() throws Exception {
        long end = System.currentTimeMillis() + 15000;
        int idle = 0;
        while (idle < 3 && System.currentTimeMillis() < end) {
            String s = showing();
            idle = s.equals("") ? idle + 1 : 0;
            if (s.equals("DialogText")) {
                tap(HASH);
            } else {
                Thread.sleep(100);
            }
        }
        assertEquals("back on the map", "", showing());
    }

    /** '*' on the map opens the field menu on its main row (status, magic, items, equipment, options). */
    static void openMenu() throws Exception {
        tap(STAR);
        assertEquals("the field menu opens", "InfoScreen", showing());
    }

    static int[] stats(int id) throws Exception {
        return (int[]) Emulator.call(P, "stats", id);
    }

    static int count(int id) throws Exception {
        return (Integer) Emulator.call(P, "count", id);
    }

    @Test
    public void job_potionHealsAndSwordRaisesAttack() throws Exception {
        newGame();
        Emulator.call(P, "fillBag", new int[] {POTION, SWORD});
        Emulator.call(P, "setHpMp", 1, 5, 10);
        int attack = stats(1)[4];

        openMenu();
        tap(RIGHT, RIGHT, FIRE);                      // items: the bag, potion first
        tap(FIRE, FIRE);                              // the potion, on Allen
        assertEquals("the potion restores 50 HP", 55, stats(1)[0]);
        assertEquals("and is used up", 0, count(POTION));
        Thread.sleep(500);                            // the result shows for 10 frames

        tap(STAR, RIGHT, FIRE);                       // back, equipment: Allen's slots
        tap(FIRE, FIRE);                              // the weapon slot, the sword
        assertArrayEquals("the sword in the weapon slot", new int[] {SWORD, 0, 1202, 0, 0}, (int[]) Emulator.call(P, "equipment", 1));
        assertEquals("ATK +8", attack + 8, stats(1)[4]);
        assertEquals("the sword leaves the bag", 0, count(SWORD));

        tap(STAR, STAR);
        assertEquals("the back key closes the menu", "", showing());
    }

    @Test
    public void healSpellSpendsMpAndIsRefusedWithoutMp() throws Exception {
        newGame();
        Emulator.call(P, "setHpMp", 1, 10, 10);
        openMenu();
        tap(RIGHT, FIRE);                             // magic: choose the caster
        tap(FIRE, FIRE, FIRE);                        // Allen; Heal (Fire is for battles only); on Allen
        int[] allen = stats(1);
        assertTrue("Heal restores 30 HP +-10%: " + allen[0], allen[0] >= 10 + 27 && allen[0] <= 10 + 33);
        assertEquals("and costs 3 MP", 7, allen[2]);

        Emulator.call(P, "setHpMp", 1, 10, 2);
        Thread.sleep(500);                            // the result shows for 10 frames
        tap(FIRE, FIRE);                              // Heal again, with 2 MP
        assertEquals("refused: no HP", 10, stats(1)[0]);
        assertEquals("refused: no MP spent", 2, stats(1)[2]);

        tap(STAR, STAR, STAR);
        assertEquals("", showing());
    }

    @Test
    public void equipmentAboveTheLevelIsRefused() throws Exception {
        newGame();
        Emulator.call(P, "fillBag", new int[] {HELMET});
        openMenu();
        tap(RIGHT, RIGHT, RIGHT, FIRE);               // equipment
        tap(DOWN, FIRE, FIRE);                        // the head slot, the helmet (level 3) for Allen (level 1)
        tap(HASH);                                    // closes the "level too low" message
        assertEquals("the head slot stays empty", 0, ((int[]) Emulator.call(P, "equipment", 1))[1]);
        assertEquals("the helmet stays in the bag", 1, count(HELMET));

        tap(STAR, STAR, STAR);
        assertEquals("", showing());
    }

    @Test
    public void hiPotionHealsTheWholeParty() throws Exception {
        newGame();
        Emulator.call(P, "join", 2);
        Emulator.call(P, "fillBag", new int[] {HI_POTION});
        Emulator.call(P, "setHpMp", 1, 5, 10);
        Emulator.call(P, "setHpMp", 2, 5, 30);
        openMenu();
        tap(RIGHT, RIGHT, FIRE);
        tap(FIRE, FIRE);
        assertEquals("Allen +30", 35, stats(1)[0]);
        assertEquals("Lina +30", 35, stats(2)[0]);
        assertEquals(0, count(HI_POTION));
        Thread.sleep(500);

        tap(STAR, STAR);
        assertEquals("", showing());
    }

    @Test
    public void bellStartsItsCommonEvent() throws Exception {
        newGame();
        Emulator.call(P, "fillBag", new int[] {BELL});
        Emulator.call(P, "setHpMp", 1, 5, 1);
        openMenu();
        tap(RIGHT, RIGHT, FIRE);
        tap(FIRE);                                    // the bell closes the menu and rings common event 1
        assertEquals("the bell is used up", 0, count(BELL));
        closeMessages();
        int[] allen = stats(1);
        assertEquals("the event heals in full: HP", allen[1], allen[0]);
        assertEquals("and MP", allen[3], allen[2]);
    }
}
