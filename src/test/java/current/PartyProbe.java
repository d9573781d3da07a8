package current;

import battle.AttackCalculator;
import battle.BattleScreen;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/** Runs inside the emulated game: reads and drives the party members (StageData, Character, DataCatalog). */
public class PartyProbe {
    static Character member(int id) {
        return RPGMIDlet.instance.stage.findCharacter(0, id);
    }

    /** ids of the active party, in order */
    public static int[] party() {
        Vector party = RPGMIDlet.instance.stage.party;
        int[] ids = new int[party.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((Character) party.elementAt(i)).id;
        }
        return ids;
    }

    public static int memberCount() {
        return RPGMIDlet.instance.stage.characters.size();
    }

    /** level, EXP, next EXP, HP, max HP, MP, max MP, attack, defence, magic, magic defence, agility, luck, speed */
    public static int[] stats(int id) {
        Character c = member(id);
        // Fourteen values in the order expected() builds in PartyTest; max HP is read as
        // getMaxHp(0).
        return new int[] {c.getLevel(), c.getExp(), c.getStr(), c.getHp(), c.getMaxHp(0), c.getMp(), c.getMaxMp(),
            c.getAttack(), c.getDefense(), c.getMagic(), c.getMagicDef(), c.getAgility(), c.getLuck(), c.getSpeed()};
    }

    /** the row of the member's level table, as DataCatalog reads /text/Growth/<id> */
    public static int[] growth(int id, int level) {
        return DataCatalog.getInstance().getLevelStats(id, level);
    }

    public static String[] skills(int id) {
        Vector v = member(id).getSkillIds();
        String[] s = new String[v.size()];
        v.copyInto(s);
        return s;
    }

    public static int[] equipment(int id) {
        return member(id).getEquipIds();
    }

    public static void setExp(int id, int exp) {
        member(id).setExp(exp);
    }

    /** the set-level path of event command 47 (ItemUseTask) */
    public static void setLevel(int id, int level) {
        app.ui.InfoScreen.applyLevel(level, member(id));
    }

    public static void join(int id) {
        RPGMIDlet.instance.stage.enable(id);
    }

    public static void leave(int id) {
        RPGMIDlet.instance.stage.disable(id);
    }

    /**
     * The end of a won battle: the member gains EXP and AttackCalculator.logStatChanges levels it up through the
     * level table, as BattleScreen does for each ally (a BattleScreen is made as the event battle makes one, on an
     * off-screen image, and dropped afterwards). Returns the lines it adds to the battle log.
     */
    public static String[] winBattle(int id, int exp) {
        Character c = member(id);
        // Made only so that logStatChanges runs with a battle present; the reference is not kept.
        new BattleScreen(RPGMIDlet.canvas, Image.createImage(240, 320).getGraphics(), new int[] {1});
        Vector log = new Vector();
        try {
            // EXP is added first, so logStatChanges levels from the new total.
            c.setExp(c.getExp() + exp);
            new AttackCalculator().logStatChanges(c, 0, log);
        } finally {
            // Runs whether or not logStatChanges throws, so later probes see no battle.
            BattleScreen.instance = null;
        }
        String[] lines = new String[log.size()];
        log.copyInto(lines);
        return lines;
    }
}
