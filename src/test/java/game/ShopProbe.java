package game;

import current.Inventory;
import current.RPGMIDlet;

/** Runs inside the emulated game: sets up and reads the money and the bag around the shop (TradeScreen). */
public class ShopProbe {
    static Inventory bag() {
        return RPGMIDlet.instance.inventory;
    }

    public static int money() {
        return bag().getAmount();
    }

    public static void setMoney(int amount) {
        bag().setAmount(amount);
    }

    /** Empties the bag, then puts count[i] of ids[i] in it. */
    public static void fillBag(int[] ids, int[] counts) {
        // Goods and equipment are both cleared, so only the given entries remain.
        bag().items.removeAllElements();
        bag().equipment.removeAllElements();
        // counts must be at least as long as ids.
        for (int i = 0; i < ids.length; i++) {
            bag().addById(ids[i], counts[i]);
        }
    }

    /** how many of a good or an equipment the bag holds */
    public static int count(int id) {
        int[] entry = bag().findEntry(id);
        // A null entry means the id is absent and counts as 0; otherwise entry[1] holds the
        // amount.
        return entry == null ? 0 : entry[1];
    }
}
