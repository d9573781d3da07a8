package battle;

import current.Character;
import current.Formulas;
import current.RPGMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

/**
 * Runs inside the emulated game: the troop events of troop 2 (/text/Party/2e), in battles the probe opens
 * itself (off screen, see BattleProbe.open) and in the event battle the game runs.
 */
public class BattleEventProbe {
    /**
     * Saved by eventBattle, so that afterPage can tell a change by reference.
     */
    static Sprite banner;
    static Player music;

    static StatusEffectGroup page(BattleScreen b, int i) {
        return (StatusEffectGroup) b.statusGroups.elementAt(i);
    }

    static SaveWriter command(BattleScreen b, int page, int i) {
        return (SaveWriter) page(b, page).effects.elementAt(i);
    }

    /** Runs one command through the pages' own dispatch. */
    static void run(SaveWriter command) {
        // A fresh single-command group, so the pages of the open battle are left as they are.
        StatusEffectGroup one = new StatusEffectGroup(-1, -1, 0, -1, 0);
        one.addEffect(command);
        one.runEffects();
    }

    static int count(PartyView unit, int state) {
        int n = 0;
        for (int i = 0; i < unit.items.size(); i++) {
            // Every entry with this id is counted, so a status added twice gives 2.
            if (((Formulas) unit.items.elementAt(i)).id == state) {
                n++;
            }
        }
        return n;
    }

    /** The command kinds of each page, pages split by '|'. */
    static String kinds(BattleScreen b) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < b.statusGroups.size(); i++) {
            Vector effects = page(b, i).effects;
            // '|' goes between pages and ',' between the commands of a page.
            if (i > 0) {
                s.append('|');
            }
            for (int j = 0; j < effects.size(); j++) {
                if (j > 0) {
                    s.append(',');
                }
                s.append(((SaveWriter) effects.elementAt(j)).commandType);
            }
        }
        return s.toString();
    }

    /**
     * Opens troop 2: returns the command kinds of its pages, whether slot 1 starts hidden, then runs page 2's
     * status command (16) and page 5's transformation (8): the protect status (6) on slot 0 and slot 1, and
     * slot 0's monster id and name afterwards.
     */
    public static String[] pagesAndCommands() {
        BattleScreen b = BattleProbe.open(2);
        try {
            String kinds = kinds(b);
            boolean hidden = !b.monsters[1].animation.isShown() && b.monsters[0].animation.isShown();
            // Page and command indices are zero-based: page 1 here is page 2, and page 4 is page
            // 5.
            run(command(b, 1, 3));
            String protect = count(b.monsters[0], 6) + "," + count(b.monsters[1], 6);
            run(command(b, 4, 1));
            return new String[] {kinds, String.valueOf(hidden), protect, b.monsters[0].engine.id + " " + b.monsters[0].engine.name};
        } finally {
            // Clearing the instance keeps this probe's battle from being seen by later calls such
            // as eventBattle or pageRunning.
            BattleScreen.instance = null;
        }
    }

    /**
     * Troop 2's pages 1 (turn 1), 4 (Allen's HP at most 40%) and 5 (slot 0's HP at most 50%) checked at round
     * 0, 1, 2; Allen at full HP, 40% + 1 HP, 40%; the bandit at 50% + 1 HP, 50%.
     */
    public static boolean[] conditions() {
        BattleScreen b = BattleProbe.open(2);
        try {
            StatusEffectGroup turn = page(b, 0);
            StatusEffectGroup member = page(b, 3);
            StatusEffectGroup monster = page(b, 4);
            Character allen = b.allies[0].engine;
            Character bandit = b.monsters[0].engine;
            boolean[] r = new boolean[8];
            for (int round = 0; round < 3; round++) {
                // The round is set directly; no battle turns are played.
                b.roundCount = round;
                r[round] = turn.isSatisfied();
            }
            int max = b.allies[0].getMaxHp();
            r[3] = member.isSatisfied();
            // With integer percent, a max of 100 gives 41 and then 40, one above and then exactly
            // at the 40% line.
            allen.setHp(max * 40 / 100 + 1);
            r[4] = member.isSatisfied();
            allen.setHp(max * 40 / 100);
            r[5] = member.isSatisfied();
            // Allen goes back to full HP before the monster page is checked.
            allen.setHp(max);
            // A max of 75 gives 38 and then 37: one above and then exactly at half.
            bandit.setHp(b.monsters[0].getMaxHp() / 2 + 1);
            r[6] = monster.isSatisfied();
            bandit.setHp(b.monsters[0].getMaxHp() / 2);
            r[7] = monster.isSatisfied();
            return r;
        } finally {
            BattleScreen.instance = null;
        }
    }

    static int[] stats(Character c) {
        return new int[] {c.getMaxMp(), c.getAttack(), c.getDefense(), c.getMagic(), c.getSpirit()};
    }

    /**
     * Raises by 5, with stat modes 1-4 in turn: Allen's stat (command 4, by member id), then the bandit's
     * (command 13, by slot). Returns per command and mode the change of max MP, attack, defence, magic and
     * spirit; Allen's stats are restored afterwards.
     */
    public static int[][] statModes() {
        BattleScreen b = BattleProbe.open(2);
        // Taken from the stage rather than from the battle, because the changes stay after the
        // battle. Its stats are saved to put back later.
        Character allen = RPGMIDlet.instance.stage.findCharacter(0, 1);
        int[] kept = stats(allen);
        try {
            // Row 2 * (mode - 1) + k. For example, mode 3 on the bandit (k = 1) is row 5.
            int[][] r = new int[8][];
            for (int mode = 1; mode <= 4; mode++) {
                for (int k = 0; k < 2; k++) {
                    Character unit = k == 0 ? allen : b.monsters[0].engine;
                    int[] before = stats(unit);
                    SaveWriter c = new SaveWriter(k == 0 ? 4 : 13);
                    c.mode = (byte) mode;
                    c.amount = 5;
                    // Both fields are set, because command 4 finds its target by member id and
                    // command 13 by slot.
                    c.targetId = 1;
                    c.selectedIndex = 0;
                    run(c);
                    int[] after = stats(unit);
                    for (int i = 0; i < after.length; i++) {
                        after[i] -= before[i];
                    }
                    r[2 * (mode - 1) + k] = after;
                }
            }
            return r;
        } finally {
            BattleScreen.instance = null;
            // Restored in finally, so a failing command still leaves Allen as he was.
            allen.setMaxMp(kept[0]);
            allen.setAttack(kept[1]);
            allen.setDefense(kept[2]);
            allen.setMagic(kept[3]);
            allen.setSpirit(kept[4]);
        }
    }

    /** Page 2's HP loss of 10 (command 6) on Allen at 5 HP: his HP afterwards (restored to full then). */
    public static int hpLossFrom5() {
        BattleScreen b = BattleProbe.open(2);
        Character allen = b.allies[0].engine;
        try {
            // A loss of 10 on 5 HP checks how HP behaves below zero.
            allen.setHp(5);
            run(command(b, 1, 2));
            return allen.getHp();
        } finally {
            BattleScreen.instance = null;
            // Allen's HP goes back to full even if the command throws.
            allen.setHp(allen.getMaxHp());
        }
    }

    /**
     * Command 2 (music, no fade) names a file that is missing, in a battle whose own music did not load (none
     * playing): true when the command ends.
     */
    public static boolean missingMusic() {
        BattleScreen b = BattleProbe.open(2);
        try {
            // Nothing is left playing when the command asks for the missing file.
            b.stopMusic();
            SaveWriter c = new SaveWriter(2);
            c.musicName = "none.mid";
            run(c);
            // Reached only if the command returns without throwing.
            return true;
        } finally {
            BattleScreen.instance = null;
        }
    }

    /** The event battle the game runs: troop, pages, active pages, slot 0 shown, slot 1 shown, round. */
    public static int[] eventBattle() {
        // Reads the battle the game itself is running, so that battle must already be showing.
        BattleScreen b = BattleScreen.instance;
        banner = b.banner;
        music = b.bgMusic;
        return new int[] {b.teamNo, b.statusGroups.size(), active(b), b.monsters[0].animation.isShown() ? 1 : 0,
                b.monsters[1].animation.isShown() ? 1 : 0, b.roundCount};
    }

    static int active(BattleScreen b) {
        int n = 0;
        for (int i = 0; i < b.statusGroups.size(); i++) {
            if (page(b, i).isActive()) {
                n++;
            }
        }
        return n;
    }

    /** A page's commands run in the game's battle. */
    public static boolean pageRunning() {
        BattleScreen b = BattleScreen.instance;
        // Checks for null because this is polled before the game's battle exists.
        return b != null && b.runningEffect;
    }

    public static String message() {
        return BattleScreen.instance.message;
    }

    /** Whether page 1 is spent, the number of active pages, and whether background and music were changed. */
    public static int[] afterPage() {
        BattleScreen b = BattleScreen.instance;
        // Compares by reference with the values saved by eventBattle, which has to be called
        // first.
        return new int[] {page(b, 0).isActive() ? 1 : 0, active(b), b.banner != banner ? 1 : 0, b.bgMusic != music ? 1 : 0};
    }
}
