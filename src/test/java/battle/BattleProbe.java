package battle;

import current.Character;
import current.Formulas;
import current.RPGMIDlet;
import current.StageData;
import game.Strings;

import javax.microedition.lcdui.Image;

/**
 * Runs inside the emulated game: reads and steers the battle the game runs, and opens battles of its own
 * (drawn off screen, stepped by the probe) for the rules that need exact conditions.
 */
public class BattleProbe implements Runnable {
    /**
     * Kept statically because the test calls in one at a time. turn and watching are volatile
     * because the watcher thread writes them while the test's calls read them.
     */
    static BattleScreen seen;      // the last battle the game ran; kept after it closed
    static int[] monsterHp;        // the monsters' HP when remembered
    static String[] log;           // the spoils lines of the last victory
    static volatile int[] turn;    // the watched turn
    static volatile boolean watching;

    /** The game's battle waits for the party's commands and takes keys. */
    public static boolean inMenu() {
        BattleScreen b = BattleScreen.instance;
        // Counts as in the menu only once keyRepeatCount is past 3, not on the moment the mode
        // turns to MODE_MENU.
        if (b != null && b.mode == BattleScreen.MODE_MENU && b.keyRepeatCount > 3) {
            // Remembered so that poisoned, round and finished can still read this battle once
            // instance is null.
            seen = b;
            return true;
        }
        return false;
    }

    /** A battle has been opened (it may still be loading). */
    public static boolean opened() {
        return BattleScreen.instance != null;
    }

    /** The command menu's level and cursor (0, 0: the first command, Attack). */
    public static int[] command() {
        // Throws NullPointerException if no battle is open.
        return new int[] {BattleScreen.instance.menuState, BattleScreen.instance.menuOption};
    }

    /** No battle runs any more (the map took over again). */
    public static boolean closed() {
        return BattleScreen.instance == null;
    }

    /** troop, round, allies, monsters, then per monster its id and HP */
    public static int[] troop() {
        BattleScreen b = BattleScreen.instance;
        // Four header values, then two per monster: two monsters give 8 ints, such as {1, 1, 1, 2,
        // 501, 15, 501, 15}.
        int[] t = new int[4 + 2 * b.monsterCount];
        t[0] = b.teamNo;
        t[1] = b.roundCount;
        t[2] = b.allyCount;
        t[3] = b.monsterCount;
        for (int i = 0; i < b.monsterCount; i++) {
            t[4 + 2 * i] = b.monsters[i].engine.id;
            t[5 + 2 * i] = b.monsters[i].engine.getHp();
        }
        return t;
    }

    /** Poisons the member with certainty, the way the battle's status commands do. */
    public static void poison(int ally) {
        // Status 1 is the id poisoned() looks for; 100 is its chance.
        Formulas.applyEffects(BattleScreen.instance.allies[ally], null, null, new int[] {1}, new byte[] {100});
    }

    public static boolean poisoned(int ally) {
        // Reads seen, so inMenu or remember must have run before; this works after the battle
        // closed.
        PartyView unit = seen.allies[ally];
        for (int i = 0; i < unit.items.size(); i++) {
            if (((Formulas) unit.items.elementAt(i)).id == 1) {
                return true;
            }
        }
        return false;
    }

    /** Gives the member back his max HP. */
    public static void heal(int ally) {
        PartyView unit = BattleScreen.instance.allies[ally];
        unit.engine.setHp(unit.getMaxHp());
    }

    /** Leaves the member at 1 HP, poisoned. */
    public static void weaken(int ally) {
        BattleScreen.instance.allies[ally].engine.setHp(1);
        poison(ally);
    }

    /**
     * Starts watching the game's battle (on a thread of its own, so that the keys can start the round) until the
     * first ally has taken a turn; see allyTurn.
     */
    public static void watchAllyTurn() {
        // Cleared first so that a turn from an earlier watch is never read. watching is set before
        // the thread starts, so watched() is false from the moment this returns.
        turn = null;
        watching = true;
        new Thread(new BattleProbe()).start();
    }

    public void run() {
        try {
            // 20 s, inside the 25 s BattleTest waits on watched().
            turn = watch(20000);
        } catch (InterruptedException e) {
        }
        // Cleared only after turn is written, so a caller that sees watched() true reads the final
        // turn.
        watching = false;
    }

    public static boolean watched() {
        return !watching;
    }

    /**
     * The watched turn: {hit, damage the calculator reported, number shown, target slot, target's HP, ally's HP}
     * while the action's numbers show, then {number shown, ally's HP} while its statuses tick; null if that did
     * not happen in time.
     */
    public static int[] allyTurn() {
        return turn;
    }

    static int[] watch(int millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        int[] r = null;
        while (System.currentTimeMillis() < end) {
            BattleScreen b = BattleScreen.instance;
            if (b != null && b.mode == BattleScreen.MODE_ACTION && b.activeUnit == b.allies[0] && b.popupActive) {
                // First phase: the action's numbers, taken before the ally is marked acted. Slots
                // 6 and 7 stay 0 until the status tick.
                if (r == null && !b.activeUnit.acted) {
                    PartyView target = b.monsters[b.activeUnit.target];
                    r = new int[] {b.calc.isHit() ? 1 : 0, b.calc.getDamageDealt(), b.popups[0][0], b.activeUnit.target,
                            target.engine.getHp(), b.allies[0].engine.getHp(), 0, 0};
                } else if (r != null && b.activeUnit.acted) {
                    r[6] = b.popups[0][0];
                    r[7] = b.allies[0].engine.getHp();
                    return r;
                }
            }
            Thread.sleep(2);
        }
        // null on timeout, even if the first phase was already caught.
        return null;
    }

    /** Keeps the monsters' HP of the game's battle; returns its round. */
    public static int remember() {
        seen = BattleScreen.instance;
        // Sized by seen, which monstersUnhurt reads again, so the arrays match.
        monsterHp = new int[seen.monsterCount];
        for (int i = 0; i < seen.monsterCount; i++) {
            monsterHp[i] = seen.monsters[i].engine.getHp();
        }
        return seen.roundCount;
    }

    public static boolean monstersUnhurt() {
        for (int i = 0; i < seen.monsterCount; i++) {
            if (seen.monsters[i].engine.getHp() != monsterHp[i]) {
                return false;
            }
        }
        return true;
    }

    public static int round() {
        return seen.roundCount;
    }

    /** The flee roll of the remembered battle. */
    public static boolean fleeRoll() {
        return seen.fleeSucceeds;
    }

    /** The remembered battle ended in victory or by fleeing (not in defeat). */
    public static boolean finished() {
        return seen.finished;
    }

    /** Opens a battle against the troop as the game does, off screen and not run by the game's loop. */
    static BattleScreen open(int troop) {
        // The 240 x 320 image is the size the headless device is started with.
        BattleScreen b = new BattleScreen(RPGMIDlet.canvas, Image.createImage(240, 320).getGraphics(), new int[] {troop});
        // The game's loop never steps this battle, so every load step runs here before it is used.
        while (b.loadStep < 10) {
            b.loadNextStep();
        }
        return b;
    }

    /** A monster made as loadMonsters makes it, but entering with no HP: its pose after the first update. */
    public static int fallenMonsterMode() {
        PartyView monster = new PartyView();
        monster.setSide(1);
        monster.engine = BattleScreen.loadCharacter(501, monster);
        // HP is set to 0 after the character is loaded, so the first update sees a fallen monster.
        monster.engine.setHp(0);
        monster.update();
        return monster.getMode();
    }

    /**
     * Lina joins and has fallen, Allen is at full HP; troop 1 is beaten. Returns the money gained, Allen's level,
     * EXP, max HP and HP, Lina's level and EXP, and the index of the first level-up line of the spoils.
     */
    public static int[] victory() {
        StageData stage = RPGMIDlet.instance.stage;
        stage.enable(2);
        Character allen = stage.findCharacter(0, 1);
        Character lina = stage.findCharacter(0, 2);
        allen.setHp(allen.getMaxHp());
        // HP 0: Lina joins the battle fallen and must get no EXP.
        lina.setHp(0);
        // Read before the battle, so the gold is taken as a difference.
        int money = RPGMIDlet.instance.inventory.getAmount();
        BattleScreen b = open(1);
        try {
            for (int i = 0; i < b.monsterCount; i++) {
                b.monsters[i].engine.setHp(0);
                // Each monster is updated after its HP hits 0, so it is fallen before the victory
                // mode starts.
                b.monsters[i].update();
            }
            // The spoils are paid and logLines filled here; both are read right after.
            b.enterMode(BattleScreen.MODE_VICTORY);
            log = new String[b.logLines.size()];
            b.logLines.copyInto(log);
            return new int[] {RPGMIDlet.instance.inventory.getAmount() - money, allen.getLevel(), allen.getExp(),
                    allen.getMaxHp(), allen.getHp(), lina.getLevel(), lina.getExp(), b.levelUpIndex};
        } finally {
            // Runs even if the battle fails: later probes must see no battle, and Lina is restored
            // and removed for the following tests.
            BattleScreen.instance = null;
            lina.setHp(lina.getMaxHp());
            stage.disable(2);
        }
    }

    public static String[] victoryLog() {
        return log;
    }

    public static String levelUpLine(String name) {
        return name + Strings.getLevelUpLabel();
    }
}
