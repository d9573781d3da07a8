/*
 * Tests one game-state condition when evaluate is called and hands either the pass list or the
 * fail list of events to the given EventTrigger. A constructor picks the condition type and stores
 * its operands in type-specific fields: an item index and count, a character id with a level or
 * threshold, a gold amount, or a flag index. evaluate reads the shared RPGMIDlet and GameEngine
 * instances for inventory, stage characters and flags, so the result reflects state at call time,
 * not at construction.
 */
package game;

import current.Character;
import current.RPGMIDlet;

import java.util.Vector;

public class Condition extends ScreenUtil {
    static final byte TYPE_HAS_ITEM = 0;
    static final byte TYPE_HAS_CHARACTER = 1;
    static final byte TYPE_LEVEL_ABOVE = 2;
    static final byte TYPE_STAT_ABOVE = 3;
    static final byte TYPE_SKILL_ABOVE = 4;
    static final byte TYPE_GOLD_AT_LEAST = 5;
    static final byte TYPE_UNUSED_6 = 6;
    static final byte TYPE_FLAG_SET = 7;
    byte conditionType;
    int itemIndex;
    /**
     * Threshold for the item, level, stat and skill types; those comparisons are strict, so a
     * minCount of 2 needs a value of at least 3.
     */
    int minCount;
    int targetLevel;
    int targetId;
    int goldAmount;
    int flagIndex;
    String lookupKey;
    String lookupValue;
    Vector passList;
    Vector failList;

    /**
     * Operands for types 0 to 4; id and count land in different fields per type, and any other
     * type leaves them all at zero.
     */
    public Condition(Vector passList, Vector failList, int id, int count, byte type) {
        this.passList = passList;
        this.failList = failList;
        this.mode = 37;
        this.conditionType = type;
        switch (type) {
            case TYPE_HAS_ITEM:
                this.itemIndex = id;
                this.minCount = count;
                break;
            case TYPE_HAS_CHARACTER:
                this.targetId = id;
                this.targetLevel = count;
                break;
            case TYPE_LEVEL_ABOVE:
                this.targetId = id;
                this.minCount = count;
                break;
            case TYPE_STAT_ABOVE:
                this.targetId = id;
                this.minCount = count;
                break;
            case TYPE_SKILL_ABOVE:
                this.targetId = id;
                this.minCount = count;
        }

    }

    /**
     * Single-operand form for the gold and flag types; for any other type only the lists and type
     * are stored.
     */
    public Condition(Vector passList, Vector failList, int amount, byte type) {
        this.passList = passList;
        this.failList = failList;
        this.mode = 37;
        this.conditionType = type;
        switch (type) {
            case TYPE_GOLD_AT_LEAST:
                this.goldAmount = amount;
                break;
            case TYPE_FLAG_SET:
                this.flagIndex = amount;
        }

    }

    public Condition(Vector passList, Vector failList, String key, String value, byte type) {
        this.passList = passList;
        this.failList = failList;
        this.lookupKey = key;
        this.lookupValue = value;
        this.mode = 37;
        this.conditionType = type;
    }

    /**
     * Exactly one of the two lists is processed for types 0 to 5 and 7; type 6 and unknown types
     * process neither.
     */
    public void evaluate(EventTrigger trigger) {
        switch (this.conditionType) {
            case TYPE_HAS_ITEM:
                label131: {
                    // Inventory entries are int pairs of item index and count. The first matching
                    // entry with more than minCount passes and breaks out of the labelled block,
                    // so the fail call is skipped. Example: itemIndex 3, minCount 2 passes on {3,
                    // 3} but not on {3, 2}; a too-small match does not stop the scan, and reaching
                    // the end falls through to the fail list.
                    int size = RPGMIDlet.instance.inventory.items.size();
                    int[] entry = null;

                    for(int i = 0; i < size; ++i) {
                        entry = (int[])RPGMIDlet.instance.inventory.items.elementAt(i);
                        if (entry[0] == this.itemIndex && entry[1] > this.minCount) {
                            trigger.processEvents(this.passList);
                            break label131;
                        }
                    }

                    trigger.processEvents(this.failList);
                }
                break;
            case TYPE_HAS_CHARACTER:
                // Passes on the first stage character with the matching id for which
                // meetsRequirement accepts targetLevel; returning at once keeps the fail list from
                // also running.
                for(int i = 0; i < RPGMIDlet.instance.stage.characters.size(); ++i) {
                    Character member = (Character)RPGMIDlet.instance.stage.characters.elementAt(i);
                    if (member.id == this.targetId && member.meetsRequirement(this.targetLevel)) {
                        trigger.processEvents(this.passList);
                        return;
                    }
                }

                trigger.processEvents(this.failList);
                break;
            case TYPE_LEVEL_ABOVE:
                // Same search, comparing getLevel strictly against minCount; the stat and skill
                // cases below differ only in the getter.
                for(int i = 0; i < RPGMIDlet.instance.stage.characters.size(); ++i) {
                    Character member = (Character)RPGMIDlet.instance.stage.characters.elementAt(i);
                    if (member.id == this.targetId && member.getLevel() > this.minCount) {
                        trigger.processEvents(this.passList);
                        return;
                    }
                }

                trigger.processEvents(this.failList);
                break;
            case TYPE_STAT_ABOVE:
                for(int i = 0; i < RPGMIDlet.instance.stage.characters.size(); ++i) {
                    Character member = (Character)RPGMIDlet.instance.stage.characters.elementAt(i);
                    if (member.id == this.targetId && member.getStat() > this.minCount) {
                        trigger.processEvents(this.passList);
                        return;
                    }
                }

                trigger.processEvents(this.failList);
                break;
            case TYPE_SKILL_ABOVE:
                for(int i = 0; i < RPGMIDlet.instance.stage.characters.size(); ++i) {
                    Character member = (Character)RPGMIDlet.instance.stage.characters.elementAt(i);
                    if (member.id == this.targetId && member.getSkill() > this.minCount) {
                        trigger.processEvents(this.passList);
                        return;
                    }
                }

                trigger.processEvents(this.failList);
                break;
            case TYPE_GOLD_AT_LEAST:
                // Unlike the other thresholds this test is inclusive: with goldAmount 50, exactly
                // 50 passes.
                if (RPGMIDlet.instance.inventory.getAmount() >= this.goldAmount) {
                    trigger.processEvents(this.passList);
                } else {
                    trigger.processEvents(this.failList);
                }
                break;
            case TYPE_UNUSED_6:
            default:
                break;
            case TYPE_FLAG_SET:
                // flagIndex is used directly as an array index, so it must lie within the flags
                // array or the lookup throws.
                if (GameEngine.instance.config.flags[this.flagIndex]) {
                    trigger.processEvents(this.passList);
                } else {
                    trigger.processEvents(this.failList);
                }
        }

    }
}
