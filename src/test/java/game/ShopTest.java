package game;

import static game.Emulator.DOWN;
import static game.Emulator.FIRE;
import static game.Emulator.LEFT;
import static game.Emulator.RIGHT;
import static game.Emulator.UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Issue 9: the shop (event command 3, QuitEvent, TradeScreen) of the shopkeeper at (8,2) and the trader at
 * (10,2) on the start map. Goods of both: sword 50, armour 40, potion 10, ether 30; price rate 1.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    static final String P = "game.ShopProbe";
    static final int STAR = 42, HASH = 35;
    static final int POTION = 1101, SWORD = 1201;
    static boolean started;

    /** One new game for the class; the player walks below the shopkeeper, to (8,3) facing him. */
    static void newGameAtTheShop() throws Exception {
        if (started) {
            return;
        }
        started = true;
        Emulator.start();
        assertTrue(Emulator.waitFor("game.TitleProbe", "atTitle", 15000));
        Emulator.key(FIRE);
        assertTrue(Emulator.waitFor("game.TitleProbe", "inMenu", 5000));
        Emulator.key(FIRE);                           // new game
        assertTrue(Emulator.waitFor("game.MapProbe", "playerReady", 10000));
        for (int i = 0; i < 50 && showing().equals(""); i++) {
            Thread.sleep(100);                        // the welcome message
        }
        closeMessages();
        Emulator.keys(RIGHT, DOWN);                   // (0,4) -> (1,5), below the villager and the pillar
        for (int i = 0; i < 7; i++) {
            Emulator.key(RIGHT);
        }
        Emulator.keys(UP, UP, UP);                    // (8,3), the last step faces the shopkeeper
        assertArrayEquals(new int[] {2, 8, 3}, (int[]) Emulator.call("game.MapProbe", "where"));
    }

    /** Presses and releases a key at once (the shop reads the keys every 100 ms; a held key counts again). */
    static void tap(int... keyCodes) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for (int i = 0; i < keyCodes.length; i++) {
            display.keyPressed(keyCodes[i]);
            display.keyReleased(keyCodes[i]);
            Thread.sleep(400);
        }
    }

    static String showing() throws Exception {
        return (String) Emulator.call(P, "showing");
    }

    /** Closes messages with a key that does nothing on the map, until the event has ended. */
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

    /** Closes the greeting until the shop (or, at the trader, the buy/sell choice) shows. */
    static void skipGreeting(String next) throws Exception {
        for (int i = 0; i < 20 && showing().equals("DialogText"); i++) {
            tap(HASH);
        }
        assertEquals(next, showing());
    }

    /** The trader's shop, after the job test (at (10,3) facing him): 0 buying (mode 1), 1 selling (mode 2). */
    static void trader(int entry) throws Exception {
        tap(FIRE);
        skipGreeting("OptionMenu");
        if (entry == 1) {
            tap(DOWN);
        }
        tap(FIRE);
        assertEquals("the trader's shop", "TradeScreen", showing());
    }

    /** Buys (or sells) the quantity of the selected row: Right per piece, FIRE, Left = yes, FIRE. */
    static void trade(int quantity) throws Exception {
        for (int i = 0; i < quantity; i++) {
            tap(RIGHT);
        }
        tap(FIRE, LEFT, FIRE);
        Thread.sleep(1500);                           // the result shows for a second
    }

    /** '*' leaves the shop; the event ends and the map takes the keys. */
    static void leave() throws Exception {
        tap(STAR);
        closeMessages();
    }

    static int money() throws Exception {
        return (Integer) Emulator.call(P, "money");
    }

    static int count(int id) throws Exception {
        return (Integer) Emulator.call(P, "count", id);
    }

    static void setUp(int money, int[] ids, int[] counts) throws Exception {
        newGameAtTheShop();
        Emulator.call(P, "setMoney", money);
        Emulator.call(P, "fillBag", ids, counts);
    }

    @Test
    public void job_buyFromTheShopkeeperSellToTheTrader() throws Exception {
        setUp(100, new int[0], new int[0]);
        tap(FIRE);
        skipGreeting("TradeScreen");                  // the shopkeeper sells (mode 1)
        tap(DOWN, DOWN);                              // the potion, 10
        trade(2);
        assertEquals("2 potions cost 20", 80, money());
        assertEquals("the bag holds them", 2, count(POTION));
        leave();

        Emulator.keys(RIGHT, RIGHT, UP);              // (10,3), facing the trader
        trader(1);                                    // Sell: the bag's goods
        trade(1);
        assertEquals("a potion sells for its price / rate 1", 90, money());
        assertEquals(1, count(POTION));
        leave();
    }

    @Test
    public void notEnoughMoneyRefuses() throws Exception {
        setUp(30, new int[0], new int[0]);
        trader(0);
        trade(1);                                     // the sword, 50
        assertEquals("no money spent", 30, money());
        assertEquals("no sword", 0, count(SWORD));
        leave();
    }

    @Test
    public void sellingTheLastPieceEmptiesTheListAndTheShopCloses() throws Exception {
        setUp(0, new int[] {SWORD}, new int[] {1});
        trader(1);
        trade(1);                                     // the sword sells for 50
        assertEquals(50, money());
        assertEquals(0, count(SWORD));
        assertEquals("nothing left to sell: the shop waits for a key", "TradeScreen", showing());
        for (int i = 0; i < 3 && showing().equals("TradeScreen"); i++) {
            tap(HASH);                                // (the list is drawn twice after a sale: two keys)
            Thread.sleep(1000);
        }
        closeMessages();
    }

    @Test
    public void tooManyRefuses() throws Exception {
        setUp(100, new int[] {POTION}, new int[] {99});
        trader(0);
        tap(DOWN, DOWN);
        trade(1);
        assertEquals("the bag holds 99 at most", 99, count(POTION));
        assertEquals("no money spent", 100, money());
        leave();
    }
}
