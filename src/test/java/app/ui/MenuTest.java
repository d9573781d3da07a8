package app.ui;

import static game.Emulator.HASH;
import static game.Emulator.STAR;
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

/** Issue 7: the field menu (InfoScreen, menuType 0): items, magic and equipment, as the player uses them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static final String P = "app.ui.MenuProbe";
    static final int POTION = 1101, BELL = 1104, HI_POTION = 1105, SWORD = 1201, HELMET = 1203;
    /**
     * The game state carries over between tests. Because of NAME_ASCENDING, bell... runs first and
     * job_... runs last, so Lina, who joins in hiPotion..., is still in the party during job_.
     */
    static boolean started;

    /** One new game for the class; each test starts and ends on the start map with the menu closed. */
    static void newGame() throws Exception {
        if (!started) {
            started = true;
            Emulator.newGame();
        }
        // Clears any leftover message, which would otherwise take the keys meant for the menu.
        Emulator.closeMessages();
    }

    /** '*' on the map opens the field menu on its main row (status, magic, items, equipment, options). */
    static void openMenu() throws Exception {
        Emulator.keys(STAR);
        assertEquals("the field menu opens", "InfoScreen", Emulator.showing());
    }

    static int[] stats(int id) throws Exception {
        return (int[]) Emulator.call(P, "stats", id);
    }

    static int count(int id) throws Exception {
        // Emulator.call returns an Object, so the result is unboxed from Integer.
        return (Integer) Emulator.call(P, "count", id);
    }

    @Test
    public void job_potionHealsAndSwordRaisesAttack() throws Exception {
        newGame();
        Emulator.call(P, "fillBag", new int[] {POTION, SWORD});
        Emulator.call(P, "setHpMp", 1, 5, 10);
        // Attack is read before equipping, so the sword's +8 can be checked as a difference.
        int attack = stats(1)[4];

        openMenu();
        Emulator.keys(RIGHT, RIGHT, FIRE);                      // items: the bag, potion first
        Emulator.keys(FIRE, FIRE);                              // the potion, on Allen
        assertEquals("the potion restores 50 HP", 55, stats(1)[0]);
        assertEquals("and is used up", 0, count(POTION));
        // Keys sent while the result is still showing could be lost.
        Thread.sleep(500);                            // the result shows for 10 frames

        Emulator.keys(STAR, RIGHT, FIRE);                       // back, equipment: Allen's slots
        Emulator.keys(FIRE, FIRE);                              // the weapon slot, the sword
        // Slot 0 is the weapon and slot 1 the head. The 1202 in slot 2 is there from the start of
        // the game.
        assertArrayEquals("the sword in the weapon slot", new int[] {SWORD, 0, 1202, 0, 0}, (int[]) Emulator.call(P, "equipment", 1));
        assertEquals("ATK +8", attack + 8, stats(1)[4]);
        assertEquals("the sword leaves the bag", 0, count(SWORD));

        Emulator.keys(STAR, STAR);
        assertEquals("the back key closes the menu", "", Emulator.showing());
    }

    @Test
    public void healSpellSpendsMpAndIsRefusedWithoutMp() throws Exception {
        newGame();
        Emulator.call(P, "setHpMp", 1, 10, 10);
        openMenu();
        Emulator.keys(RIGHT, FIRE);                             // magic: choose the caster
        Emulator.keys(FIRE, FIRE, FIRE);                        // Allen; Heal (Fire is for battles only); on Allen
        int[] allen = stats(1);
        // 27 to 33 is 30 +-10%, on top of the 10 HP set above.
        assertTrue("Heal restores 30 HP +-10%: " + allen[0], allen[0] >= 10 + 27 && allen[0] <= 10 + 33);
        assertEquals("and costs 3 MP", 7, allen[2]);

        // Two MP is one below Heal's cost of 3.
        Emulator.call(P, "setHpMp", 1, 10, 2);
        Thread.sleep(500);                            // the result shows for 10 frames
        // The cursor is still on Heal and Allen, so FIRE, FIRE casts again.
        Emulator.keys(FIRE, FIRE);                              // Heal again, with 2 MP
        assertEquals("refused: no HP", 10, stats(1)[0]);
        assertEquals("refused: no MP spent", 2, stats(1)[2]);

        // One back key for each menu level opened.
        Emulator.keys(STAR, STAR, STAR);
        assertEquals("", Emulator.showing());
    }

    @Test
    public void equipmentAboveTheLevelIsRefused() throws Exception {
        newGame();
        Emulator.call(P, "fillBag", new int[] {HELMET});
        openMenu();
        Emulator.keys(RIGHT, RIGHT, RIGHT, FIRE);               // equipment
        Emulator.keys(DOWN, FIRE, FIRE);                        // the head slot, the helmet (level 3) for Allen (level 1)
        Emulator.keys(HASH);                                    // closes the "level too low" message
        assertEquals("the head slot stays empty", 0, ((int[]) Emulator.call(P, "equipment", 1))[1]);
        assertEquals("the helmet stays in the bag", 1, count(HELMET));

        Emulator.keys(STAR, STAR, STAR);
        assertEquals("", Emulator.showing());
    }

    @Test
    public void hiPotionHealsTheWholeParty() throws Exception {
        newGame();
        Emulator.call(P, "join", 2);
        Emulator.call(P, "fillBag", new int[] {HI_POTION});
        Emulator.call(P, "setHpMp", 1, 5, 10);
        Emulator.call(P, "setHpMp", 2, 5, 30);
        openMenu();
        Emulator.keys(RIGHT, RIGHT, FIRE);
        Emulator.keys(FIRE, FIRE);
        // Both were set to 5 HP, so 5 + 30 = 35 each.
        assertEquals("Allen +30", 35, stats(1)[0]);
        assertEquals("Lina +30", 35, stats(2)[0]);
        assertEquals(0, count(HI_POTION));
        Thread.sleep(500);

        Emulator.keys(STAR, STAR);
        assertEquals("", Emulator.showing());
    }

    @Test
    public void bellStartsItsCommonEvent() throws Exception {
        newGame();
        Emulator.call(P, "fillBag", new int[] {BELL});
        // HP and MP are set low so that the event's full heal can be seen.
        Emulator.call(P, "setHpMp", 1, 5, 1);
        openMenu();
        Emulator.keys(RIGHT, RIGHT, FIRE);
        Emulator.keys(FIRE);                                    // the bell closes the menu and rings common event 1
        assertEquals("the bell is used up", 0, count(BELL));
        // Lets the common event run to its end before reading the stats.
        Emulator.closeMessages();
        int[] allen = stats(1);
        assertEquals("the event heals in full: HP", allen[1], allen[0]);
        assertEquals("and MP", allen[3], allen[2]);
    }
}
