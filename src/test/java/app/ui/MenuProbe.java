package app.ui;

import current.Character;
import current.Inventory;
import current.RPGMIDlet;

/** Runs inside the emulated game: sets up and reads the party and the bag around the field menu (InfoScreen). */
public class MenuProbe {
    static Character member(int id) {
        // The party member with this id.
        return RPGMIDlet.instance.stage.findCharacter(0, id);
    }

    static Inventory bag() {
        return RPGMIDlet.instance.inventory;
    }

    /** HP, max HP, MP, max MP, ATK and DEF as the status page shows them (base + equipment) */
    public static int[] stats(int id) {
        Character c = member(id);
        return new int[] {c.getHp(), c.getMaxHp(0), c.getMp(), c.getMaxMp(), c.getTotalAttack(), c.getTotalDefense()};
    }

    public static void setHpMp(int id, int hp, int mp) {
        member(id).setHp(hp);
        member(id).setMp(mp);
    }

    public static int[] equipment(int id) {
        return member(id).getEquipIds();
    }

    public static void join(int id) {
        RPGMIDlet.instance.stage.enable(id);
    }

    /** Empties the bag, then puts the given goods or equipment in it, in this order. */
    public static void fillBag(int[] ids) {
        // Both lists are cleared, so count() sees only what this call adds.
        bag().items.removeAllElements();
        bag().equipment.removeAllElements();
        for (int i = 0; i < ids.length; i++) {
            bag().addById(ids[i], 1);
        }
    }

    /** how many of a good or an equipment the bag holds */
    public static int count(int id) {
        int[] entry = bag().findEntry(id);
        // An item that is not held has no entry and counts as 0. entry[1] holds the count.
        return entry == null ? 0 : entry[1];
    }
}
