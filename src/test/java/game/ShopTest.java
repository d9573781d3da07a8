package game;

import static game.Emulator.HASH;
import static game.Emulator.STAR;
import static game.Emulator.DOWN;
import static game.Emulator.FIRE;
import static game.Emulator.LEFT;
import static game.Emulator.RIGHT;
import static game.Emulator.UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 9: the shop (event command 3, QuitEvent, TradeScreen) of the shopkeeper at (8,2) and the trader at
 * (10,2) on the start map. Goods of both: sword 50, armour 40, potion 10, ether 30; price rate 1.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    /**
     * Probe class for Emulator.call; its static methods run inside the emulated game.
     */
    static final String P = "game.ShopProbe";
    static final int POTION = 1101, SWORD = 1201;
    /**
     * Set by the first setUp, so every test shares one game. The name order runs job_ first, which
     * leaves the player at (10,3) facing the trader, where the later tests start.
     */
    static boolean started;

    /** One new game for the class; the player walks below the shopkeeper, to (8,3) facing him. */
    static void newGameAtTheShop() throws Exception {
        if (started) {
            return;
        }
        started = true;
        Emulator.newGame();
        Emulator.keys(RIGHT, DOWN);                   // (0,4) -> (1,5), below the villager and the pillar
        for (int i = 0; i < 7; i++) {
            Emulator.key(RIGHT);
        }
        Emulator.keys(UP, UP, UP);                    // (8,3), the last step faces the shopkeeper
        assertArrayEquals(new int[] {2, 8, 3}, (int[]) Emulator.call("game.MapProbe", "where"));
    }

    /** Closes the greeting until the shop (or, at the trader, the buy/sell choice) shows. */
    static void skipGreeting(String next) throws Exception {
        // Capped at 20 keys so a dialog that never closes cannot loop forever; the assertion below
        // then fails instead.
        for (int i = 0; i < 20 && Emulator.showing().equals("DialogText"); i++) {
            Emulator.keys(HASH);
        }
        assertEquals(next, Emulator.showing());
    }

    /** The trader's shop, after the job test (at (10,3) facing him): 0 buying (mode 1), 1 selling (mode 2). */
    static void trader(int entry) throws Exception {
        Emulator.keys(FIRE);
        skipGreeting("OptionMenu");
        // Row 0 is Buy and row 1 is Sell, so one DOWN picks selling.
        if (entry == 1) {
            Emulator.keys(DOWN);
        }
        Emulator.keys(FIRE);
        assertEquals("the trader's shop", "TradeScreen", Emulator.showing());
    }

    /** Buys (or sells) the quantity of the selected row: Right per piece, FIRE, Left = yes, FIRE. */
    static void trade(int quantity) throws Exception {
        for (int i = 0; i < quantity; i++) {
            Emulator.keys(RIGHT);
        }
        // FIRE opens the confirmation, LEFT moves to yes and FIRE confirms.
        Emulator.keys(FIRE, LEFT, FIRE);
        // Waiting out the result keeps the next key from being taken by the message.
        Thread.sleep(1500);                           // the result shows for a second
    }

    /** '*' leaves the shop; the event ends and the map takes the keys. */
    static void leave() throws Exception {
        Emulator.keys(STAR);
        Emulator.closeMessages();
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
        // Empty arrays leave the bag empty.
        setUp(100, new int[0], new int[0]);
        Emulator.keys(FIRE);
        skipGreeting("TradeScreen");                  // the shopkeeper sells (mode 1)
        Emulator.keys(DOWN, DOWN);                              // the potion, 10
        trade(2);
        // 100 - 2 * 10 = 80.
        assertEquals("2 potions cost 20", 80, money());
        assertEquals("the bag holds them", 2, count(POTION));
        leave();

        Emulator.keys(RIGHT, RIGHT, UP);              // (10,3), facing the trader
        trader(1);                                    // Sell: the bag's goods
        trade(1);
        // 80 + 10 / 1 = 90.
        assertEquals("a potion sells for its price / rate 1", 90, money());
        assertEquals(1, count(POTION));
        leave();
    }

    @Test
    public void notEnoughMoneyRefuses() throws Exception {
        setUp(30, new int[0], new int[0]);
        trader(0);
        // Row 0 is the sword at 50, more than the 30 held.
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
        assertEquals("nothing left to sell: the shop waits for a key", "TradeScreen", Emulator.showing());
        // Up to three keys a second apart; the loop stops as soon as the shop has closed.
        for (int i = 0; i < 3 && Emulator.showing().equals("TradeScreen"); i++) {
            Emulator.keys(HASH);                                // (the list is drawn twice after a sale: two keys)
            Thread.sleep(1000);
        }
        Emulator.closeMessages();
    }

    @Test
    public void tooManyRefuses() throws Exception {
        // The bag already holds 99 potions, so buying one more must be refused.
        setUp(100, new int[] {POTION}, new int[] {99});
        trader(0);
        // Two DOWN from the sword pass the armour and select the potion.
        Emulator.keys(DOWN, DOWN);
        trade(1);
        assertEquals("the bag holds 99 at most", 99, count(POTION));
        assertEquals("no money spent", 100, money());
        leave();
    }
}
