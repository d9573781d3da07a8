/*
 * Runs one turn-based battle on a MIDP GameCanvas. The constructor picks a monster team. run()
 * then calls loadNextStep until the mode leaves MODE_INIT, and after that loops each frame: draw,
 * tickPhase, handleInput, flush, until exitBattle sets exitRequested. The mode byte moves between
 * the command menu, the action phase, victory spoils and the defeat fade. In the menu, handleKey
 * stores each ally's state, actionId and target; in the action phase, runTurn walks actionOrder
 * one unit at a time through its turnState values. prepareTurnTargets and applyQueuedActions fill
 * shared arrays (hitFlags, popups, popupDigits, flashTargets, immuneFlags) that drawActionEffects
 * reads on later frames.
 */
package battle;

import game.EffectTable;
import game.OptionsMenu;
import game.Strings;
import game.TitleScreen;
import game.GameEngine;

import current.Character;
import current.Formulas;
import current.Inventory;
import current.ItemData;
import current.RPGMIDlet;
import current.SkillData;

import app.sprite.Drawable;
import app.sprite.EffectPlayer;
import app.sprite2.Animator;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * drawActionEffects passes this screen to EffectPlayer.play as its Drawable. drawBehind supplies
 * the battle backdrop and drawInFront supplies the message line and the ally panel.
 */
public class BattleScreen implements BattleConstants, Drawable
{
    /**
     * Both constructors set this to the screen they build, so other code can reach the running
     * battle statically.
     */
    public static BattleScreen instance;
    /**
     * Ends the main loop in run() once set; exitBattle is what sets it.
     */
    boolean                    exitRequested;
    /**
     * Parallel team tables from the weighted constructor. teamNos[i] is eligible with weight
     * weights[i] while switchIds[i] is -1 or names a config flag that is set.
     */
    int[]                      teamNos;
    int[]                      weights;
    int[]                      switchIds;
    /**
     * Frames since input was last handled. handleInput acts only once this passes 3 and resets it
     * to 0 on a non-zero key, so a held key repeats every fourth frame.
     */
    int                        keyRepeatCount         = 0;
    // 状态机

    byte                       mode;
    /**
     * Values of mode. INIT while loadNextStep loads, MENU while allies pick commands, ACTION while
     * units act, VICTORY while the spoils log is paged, and RESULT while the screen darkens after
     * every ally has died.
     */
    static final byte          MODE_INIT              = 0;
    static final byte          MODE_MENU              = 1;
    static final byte          MODE_ACTION            = 2;
    static final byte          MODE_VICTORY           = 3;
    static final byte          MODE_RESULT            = 4;
    /**
     * Layer of the command menu that handleKey is in. ROOT is the five-icon cross, TARGET is
     * target picking, and SKILL and ITEM are the scrolling lists.
     */
    byte                       menuState;
    static final byte          MENU_ROOT              = 0;
    static final byte          MENU_TARGET            = 1;
    static final byte          MENU_SKILL             = 2;
    static final byte          MENU_ITEM              = 3;
    static final byte          MENU_EXTRA             = 4;
    /**
     * Layer that was current when FIRE was last pressed. Cancelling from TARGET returns to it, and
     * drawMenuIcons uses it to show the skill or item icon while a target is picked.
     */
    byte                       savedMenuState;
    /**
     * Sub-state of MODE_ACTION advanced by runTurn. COUNTER runs status groups, PICK chooses the
     * acting unit, EXEC pays costs and rolls hits, WAIT plays popups and flashes, NEXT moves to
     * the next slot, and ANIM holds a flee message for 500 ms.
     */
    byte                       turnState;
    static final byte          TURN_PICK              = 0;
    static final byte          TURN_EXEC              = 1;
    static final byte          TURN_WAIT              = 2;
    static final byte          TURN_NEXT              = 3;
    static final byte          TURN_COUNTER           = 4;
    static final byte          TURN_ANIM              = 5;
    // 战斗对象
    Vector                     itemList;
    /**
     * Integer quantities parallel to itemList, entry for entry; loadItemList fills both together,
     * and drawItemList reads them by the same index.
     */
    Vector                     itemCounts;
    /**
     * SkillData of the ally whose menu is open, in the order of the character's skill id list. The
     * menu reads it back to front: selection index 0 is the last element.
     */
    Vector                     skillList;
    /**
     * Cached StatusEffectGroup.hasActive result. TURN_COUNTER scans statusGroups only while this
     * is true and recomputes it after each scan.
     */
    boolean                    effectsActive;
    /**
     * Takes PANEL_ values. handleKey also copies menuState into it, which works because
     * PANEL_SKILL and PANEL_ITEM equal MENU_SKILL and MENU_ITEM, while MENU_ROOT equals
     * PANEL_NONE.
     */
    byte                       panelMode;                                                  // 面板状态

    int                        allyCount;
    int                        monsterCount;
    int                        teamNo;
    /**
     * Status-effect groups loaded for the chosen monster team. Each group runs its effects in
     * TURN_COUNTER whenever isSatisfied reports true.
     */
    Vector                     statusGroups;
    /**
     * Shared calculator. calculate rolls hit, critical and damage for one attacker and target, and
     * apply later commits the change; the two calls are split across frames by runTurn.
     */
    AttackCalculator           calc;
    /**
     * Ally views built by loadAllies and monster views built by loadMonsters. Their indexes are
     * the ones stored in actionOrder[*][1] and in each unit's target field.
     */
    PartyView[]                allies;
    PartyView[]                monsters;
    /**
     * Unit whose turn is in progress; set in TURN_PICK and read by the later turn states and by
     * the drawing code on the frames between.
     */
    PartyView                  activeUnit;
    Inventory                  inventory;
    Sprite                     unusedSprite1;
    // UI图形资源

    Sprite                     menuIconSprite;
    Sprite                     unusedSprite2;
    Sprite                     cursorSprite;
    Sprite                     banner;                                                     //战斗背景
    Sprite                     vbarSprite;
    Sprite                     vbarMpSprite;
    Sprite                     vbarHpSprite;
    Sprite                     hbarSprite;
    Sprite                     hbarMpSprite;
    Sprite                     hbarHpSprite;
    /**
     * Digit strips used by drawNumber, which sets frame n to draw digit n. The small, medium and
     * large sets are 7x7, 7x10 and 9x13 pixels per frame.
     */
    Sprite                     numberRed;
    Sprite                     numberWhite;
    Sprite                     numberBlue;
    Sprite                     numberWhiteM;
    Sprite                     numberLarge;
    Sprite                     numberGreen;
    Sprite                     missSprite;
    Sprite                     immuneSprite;                                               //免疫
    Sprite                     itemIconSprite;
    Sprite                     skillIconSprite;
    Sprite                     stateIconSprite;
    Sprite                     updownSprite;
    /**
     * Countdown for the effect step. TURN_EXEC sets it to 1, so the next frame's drawActionEffects
     * plays the effect. TURN_WAIT then drops it to 0, which starts the popups, and from there it
     * keeps going negative, which lets the unit's turn finish.
     */
    int                        effectTimer;
    /**
     * Root command index 0 to 4: on FIRE, 0 attacks, 1 opens skills, 2 opens items, 3 tries to
     * flee and 4 starts auto battle. Values 0 to 2 are later copied into the unit's state.
     */
    int                        menuOption;
    int                        currentAlly;
    int                        targetIndex;
    /**
     * Target code of the chosen skill or item. In this code, 1 and 3 aim at one ally (3 only at a
     * dead one), 2 and 4 at all allies, 5 and 8 at one monster, 6 at all monsters, and 7 at the
     * user.
     */
    int                        targetType;
    /**
     * 0 while an ally acts, 1 while a monster acts; it selects which side fills the front of the
     * effect target array.
     */
    int                        actingSide;
    String                     message;
    /**
     * Set by root option 4. While true, each finished round goes straight back to MODE_ACTION with
     * every ally on its default action, until key -7 or 42 is seen during the action phase.
     */
    boolean                    autoBattle;
    /**
     * When set, the flee option only shows the prepare text and no flee roll is made.
     */
    boolean                    fleeBlocked;
    /**
     * Party flee result rolled once in the menu by AttackCalculator.rollFlee; TURN_ANIM leaves the
     * battle when it is true.
     */
    public boolean                    fleeSucceeds;
    boolean                    monsterFled;
    /**
     * True from picking flee until TURN_ANIM resolves it. It makes MODE_ACTION show the flee
     * outcome instead of the normal round start, and any root-menu direction key clears it.
     */
    public boolean                    awaitingResult;
    public long                       actionStartTime;

    public long                       now;
    /**
     * Side barred from acting in the current round. A failed party flee sets SIDE_ALLIES, so each
     * ally goes straight to TURN_WAIT in TURN_PICK; the menu clears it again.
     */
    byte                       forcedSide;
    static final byte          SIDE_NONE              = 0;
    static final byte          SIDE_MONSTERS          = 1;                                   //怪物一方
    static final byte          SIDE_ALLIES            = 2;                                   //己方
    Player                     bgMusic;
    
    Player                     sfxPlayer;
    
    /**
     * A solid block of one semi-transparent colour, iconSize (73) pixels wide and iconCount (16)
     * pixels tall, drawn behind the highlighted list entry.
     */
    int[]                   iconPixels;
    int                        iconSize               = 73;
    int                        iconCount              = 16;
    /**
     * Item list paging: itemIndex is the selected entry, itemCount the entries, itemRow the row on
     * screen and itemRows the rows of itemColumns entries, rounded up.
     */
    int                        itemIndex;
    int                        itemCount;
    int                        itemColumns;
    int                        itemRow;
    int                        itemRows;
    /**
     * Skill list paging, with the same meaning as the item fields but counted from the end of
     * skillList.
     */
    int                        skillIndex;
    int                        skillCount;
    int                        skillColumns;
    int                        skillRow;
    int                        skillRows;
    /**
     * Item or skill being targeted in the menu, or being used in the action phase. The menu nulls
     * each one once its id is stored in the unit.
     */
    ItemData                   curItem;
    SkillData                  curSkill;
    int                        actionIndex;
    int                        actionCount;
    /**
     * One row per combatant: [0] is the side (0 ally, 1 monster), [1] the index in that side's
     * array, and [2] the sort key, a turn speed with random variation.
     */
    int[][]                    actionOrder;
    /**
     * Frames left before flagged monsters stop flashing; set to 5 when a monster dies or flees.
     */
    int                        flashTimer;
    boolean                    flashing;
    /**
     * Indexed by monster index; marks the monsters drawActionEffects fades out and that TURN_WAIT
     * releases when flashTimer runs out.
     */
    boolean[]                  flashTargets;
    /**
     * Hit results from prepareTurnTargets. Single-target actions use slot 0; group actions use
     * each target's own index.
     */
    boolean[]                  hitFlags;
    /**
     * Hit or miss for each popup slot, in popup order; it decides between digits and the miss
     * mark.
     */
    boolean[]                  popupHits;
    /**
     * Per popup slot, whether the target was immune; only the fading pass draws it.
     */
    boolean[]                  immuneFlags;
    boolean                    lastCritical;
    /**
     * Per popup: [0] signed value, [1] x of the right end, [2] y, [3] digit count, [4] frame
     * counter that TURN_WAIT counts down from 14.
     */
    int[][]                    popups;
    /**
     * Decimal digits of each popup value, ones digit at index 1 upward; index 0 is left unused by
     * setupDamagePopup.
     */
    int[][]                    popupDigits;
    /**
     * popupActive covers the 14 frames of rising numbers; popupsFading covers the pass after it,
     * in which only immune marks are drawn.
     */
    boolean                    popupActive;
    boolean                    popupsFading;
    int                        popupCount;
    long                       unusedTime1            = 0;
    long                       unusedTime2            = 0;
    /**
     * Rounds completed. While it is 0, TURN_COUNTER ends the round without any unit acting, so the
     * battle opens with one status pass and then the menu.
     */
    public int                        roundCount;
    /**
     * Index of the log line shown in MODE_VICTORY; each key press advances it.
     */
    int                        messageIndex;
    Vector                     logLines;
    int                        frameCounter;
    int                        animFrame;
    int                        animId;
    /**
     * Cleared when the team loads. While true, every unit's turn ends at once in TURN_WAIT and
     * rounds restart without opening the menu.
     */
    public boolean                    endRequested;
    /**
     * Starts true; MODE_RESULT sets it false, and MODE_VICTORY and the debug exit set it true.
     */
    public boolean                    finished               = true;
    GameCanvas                 canvas;
    Graphics                   graphics;
    int                        unusedInt2;
    /**
     * Next stage for loadNextStep, 0 to 10. drawBackground also uses it as the height of each
     * loading stripe.
     */
    public int                        loadStep               = 0;
    /**
     * init sets this to 2, and drawBackground draws its stripes only while it equals 2.
     */
    public int                        tickCount;
    public int[]             backdropPixels;
    /**
     * Log line at which the level-up tune plays when the victory log is paged to it.
     */
    public int                        levelUpIndex           = 0;
    /**
     * Frames spent in MODE_RESULT. drawResult shows the battle while it is 8 or less and blends
     * the overlay on every third step after that; tickPhase leaves the battle when it passes 40.
     */
    public int                        fadeStep               = 0;
    /**
     * Set to 1 by measureColumns. It is the step for up and down in both lists and the entries per
     * drawn line, so the lists draw one entry per line.
     */
    public int                        cursorStep;
    public int                        charsPerLine;
    public int                        charWidth;
    public int                        lineHeight;
    /**
     * Flattened x,y pairs, one pair per ally, from getAllyOffsets; the y values get ROW_OFFSET_Y
     * added when used.
     */
    public int[]             allyOffsets;
    /**
     * Left edge of the HP/MP column and of the skill and item lists. For three allies it is 2 + 2
     * * 15 + 32 + 14 = 78.
     */
    public int                        panelX;
    public int                        panelY;
    int                        shakeStep;
    /**
     * Ally index last chosen in TURN_PICK. It keeps its value while monsters act, so the panel
     * keeps showing that ally.
     */
    int                        actingIndex;
    /**
     * True only while a status group's runEffects call is in progress in TURN_COUNTER.
     */
    boolean                    runningEffect          = false;
    String                     bgmFile;
    int[]                   unusedInts             = new int[9];
    boolean                    unusedFlag;
    String                     unusedText1;
    String                     unusedText2;
    /**
     * Current x of a scrolling description. Moving through a list vertically resets it to
     * TEXT_POS[2].
     */
    int                        scrollX                = TEXT_POS[2];
    int[]                      messageBox;                                                 //对话框底色
    /**
     * Values of panelMode. SKILL and ITEM match MENU_SKILL and MENU_ITEM, so menuState can be
     * stored in panelMode directly.
     */
    static final byte          PANEL_NONE             = 0;
    static final byte          PANEL_ACTION           = 1;
    static final byte          PANEL_SKILL            = 2;
    static final byte          PANEL_ITEM             = 3;

    /**
     * Single-bit values from 1 to 32 that can be or-ed into one mask; FLAG_NONE sets no bit.
     */
    public static final int    FLAG_A                 = 1;
    public static final int    FLAG_B                 = 2;
    public static final int    FLAG_C                 = 4;
    public static final int    FLAG_D                 = 8;
    public static final int    FLAG_E                 = 16;
    public static final int    FLAG_F                 = 32;
    public static final int    FLAG_NONE              = 0;

    /**
     * Picks a team from teamNos with equal chance, stores the instance and measures text. The clip
     * keeps drawing to a 200-pixel band starting at TitleScreen.offsetY.
     */
    public BattleScreen(GameCanvas c, Graphics g, int[] teamNos) {
        canvas = c;
        graphics = g;
        graphics.setClip(0, TitleScreen.offsetY, TitleScreen.screenWidth, 200);
        this.teamNos = teamNos;
        instance = this;
        // The unsigned shift leaves a value from 0 to 65535, so the remainder is a valid index
        // into teamNos.
        teamNo = teamNos[(random.nextInt() >>> 16) % teamNos.length];
        init();
    }

    /**
     * Weighted variant. pickTeamNo indexes switchIds and teamNos by every index of weights, so
     * both must be at least as long as weights.
     */
    public BattleScreen(GameCanvas c, Graphics g, int[] teamNos, int[] weights, int[] switchIds) {
        canvas = c;
        graphics = g;
        graphics.setClip(0, TitleScreen.offsetY, TitleScreen.screenWidth, 200);
        this.teamNos = teamNos;
        this.weights = weights;
        this.switchIds = switchIds;
        instance = this;
        teamNo = pickTeamNo();
        init();
    }

    /**
     * Measures the font once. charWidth is the width of Strings.measureText(), and lineHeight is
     * the font height; both are needed by measureColumns and drawMenuText.
     */
    public void init() {
        tickCount = 2;
        charWidth = graphics.getFont().stringWidth(Strings.measureText());
        lineHeight = graphics.getFont().getHeight();
        // A screen-wide band lineHeight + 4 rows tall of semi-transparent black; drawMessageBox
        // recovers the row count from the array length.
        messageBox = createFilledArray(TitleScreen.screenWidth, lineHeight + 4, 0x88000000);
        cursorStep = measureColumns();
        itemColumns = 3;
        skillColumns = 3;
    }

    /**
     * Fits characters into the screen width less 10 pixels; for example, 176 pixels with 6-pixel
     * characters gives 166 / 6 = 27. charWidth must already be set. The return value becomes
     * cursorStep.
     */
    private int measureColumns() {
        charsPerLine = 0;
        charsPerLine = (TitleScreen.screenWidth - 10) / charWidth;
        return 1;
    }

    // 按权重随机选择怪物队伍（开关未打开的队伍不参与）
    private int pickTeamNo() {
        // Two passes over the same eligible entries: the first sums their weights, and the second
        // maps a roll onto consecutive ranges.
        int i_total = 0;
        int i_roll = 0;
        // A single team needs no roll, and weights and switchIds are not read in that case.
        if (teamNos.length == 1) {
            return teamNos[0];
        }

        for (int i = 0; i < weights.length; i++) {
            // Switch id -1 means the entry is always eligible; otherwise it counts only while that
            // config flag is set.
            if ((switchIds[i] == -1 || GameEngine.instance.config.flags[switchIds[i]])) {
                i_total += weights[i];
            }
        }

        // When no eligible weight remains, the first team is used instead of taking a remainder by
        // zero.
        if (i_total == 0) {
            return teamNos[0];
        } else {

            // Example: weights {3, 0, 5} with every switch open total 8. Rolls 0 to 2 land in [0,
            // 3) and pick team 0; rolls 3 to 7 land in [3, 8) and pick team 2. The zero weight
            // gets an empty range.
            i_roll = (random.nextInt() >>> 16) % i_total;
            int i_roll_min = 0;
            int i_roll_max = 0;

            for (int i = 0; i < weights.length; i++) {
                if ((switchIds[i] == -1 || GameEngine.instance.config.flags[switchIds[i]])) {
                    i_roll_max += weights[i];
                    if (i_roll_min <= i_roll && i_roll < i_roll_max) {
                        return teamNos[i];
                    }
                    i_roll_min = i_roll_max;
                }
            }
            return teamNos[0];
        }
    }

    /**
     * Does one loading stage per call so run() can flush the stripe screen between stages. Each
     * stage advances loadStep except stage 10, which ends loading by changing the mode.
     */
    void loadNextStep() {
        switch (loadStep) {
            case 0:
                // 怪物队
                loadMonsters();
                loadStep++;
                break;
            case 1:
                loadMonsterTeam();
                loadStep++;
                break;

            case 2:
                loadAllies();
                loadStep++;
                break;

            case 3:
                // Needs allyCount and monsterCount, so it must come after stages 0 and 2. The
                // per-target arrays take the larger count because they are indexed by either an
                // ally or a monster index.
                actionCount = allyCount + monsterCount;
                actionOrder = new int[actionCount][3];
                // Six popup slots cover both sides: with 3 allies and 2 monsters the flag arrays
                // have 3 entries, enough for a group action on the bigger side.
                flashTargets = new boolean[allyCount >= monsterCount ? allyCount : monsterCount];
                hitFlags = new boolean[allyCount >= monsterCount ? allyCount : monsterCount];
                popupHits = new boolean[allyCount >= monsterCount ? allyCount : monsterCount];
                immuneFlags = new boolean[allyCount >= monsterCount ? allyCount : monsterCount];
                popups = new int[allyCount >= monsterCount ? allyCount : monsterCount][5];
                popupDigits = new int[allyCount >= monsterCount ? allyCount : monsterCount][8];
                roundCount = 0;
                frameCounter = 15;
                animFrame = 0;
                // MODE_INIT fills actionOrder allies-first and sorts it by speed, but mode stays
                // INIT, so run() keeps loading.
                enterMode(MODE_INIT);
                loadStep++;
                break;

            case 4:

                // 菜单图标
                menuIconSprite = loadSprite(menuIconSprite, "system/", "battle_menu_icon.png", 18, 17);
                cursorSprite = loadSprite(cursorSprite, "system/", "battle_cursor.png", 15, 14);
                loadStep++;
                break;

            case 5:
                // 战斗内置字符位图
                numberRed = loadSprite(numberRed, "system/", "number_s_red.png", 7, 7);
                numberWhite = loadSprite(numberWhite, "system/", "number_s_white.png", 7, 7);
                numberBlue = loadSprite(numberBlue, "system/", "number_s_blue.png", 7, 7);
                numberGreen = loadSprite(numberGreen, "system/", "number_m_green.png", 7, 10);
                numberWhiteM = loadSprite(numberWhiteM, "system/", "number_m_white.png", 7, 10);
                numberLarge = loadSprite(numberLarge, "system/", "number_l_white.png", 9, 13);
                loadStep++;
                break;

            case 6:

                // Frame sizes of 0 make loadSprite keep the whole image as one frame.
                missSprite = loadSprite(missSprite, "system/", "battle_miss.png", 0, 0);
                immuneSprite = loadSprite(immuneSprite, "system/", "battle_immune.png", 0, 0);
                hbarSprite = loadSprite(vbarSprite, "system/", "battle_hbar.png", 0, 0);
                hbarHpSprite = loadSprite(vbarHpSprite, "system/", "battle_hbar_hp.png", 1, 2);
                hbarMpSprite = loadSprite(vbarMpSprite, "system/", "battle_hbar_mp.png", 1, 2);
                vbarSprite = loadSprite(vbarSprite, "system/", "battle_vbar.png", 0, 0);
                vbarHpSprite = loadSprite(vbarHpSprite, "system/", "battle_vbar_hp.png", 5, 1);
                vbarMpSprite = loadSprite(vbarMpSprite, "system/", "battle_vbar_mp.png", 5, 1);
                loadStep++;
                break;

            case 7:
                loadStep++;
                break;

            case 8:
                // 战斗图标资源加载
                stateIconSprite = loadSprite(stateIconSprite, "system/", "state_icon.png", 15, 20);
                itemIconSprite = loadSprite(itemIconSprite, "system/", "item_icon.png", 13, 13);
                skillIconSprite = loadSprite(skillIconSprite, "system/", "skill_icon.png", 13, 13);
                updownSprite = loadSprite(updownSprite, "system/", "info_updown.png", 15, 12);
                // Highlight block for the list entries, iconSize wide and iconCount tall, all one
                // semi-transparent colour.
                iconPixels = createFilledArray(iconSize, iconCount, 0x88571F0F);
                loadStep++;
                break;

            case 9:
                // The containers must exist before the menu opens, because loadItemList and
                // loadUnitSkills only clear and refill them.
                itemList = new Vector();
                itemCounts = new Vector();
                skillList = new Vector();
                calc = new AttackCalculator();
                inventory = RPGMIDlet.instance.inventory;
                loadStep++;
                break;

            case 10:
                // 播放怪队音乐
                playMusic("/sound/", bgmFile, -1);
                enterMode(MODE_ACTION);
                break;

            default:
                break;
        }
    }

    /**
     * Stores the mode and runs that mode's entry work. MODE_MENU may call back into MODE_ACTION
     * when no ally can choose, so mode can differ from the argument after the call.
     */
    void enterMode(byte mode) {
        this.mode = mode;
        switch (mode) {

            case MODE_INIT:
                // Initial order: allies first, each speed varied by up to 20% either way, then
                // sorted by descending speed.
                forcedSide = SIDE_NONE;
                sortTurnOrder((byte) 2);
                sortTurnOrder((byte) 0);
                panelMode = PANEL_NONE;
                break;

            case MODE_MENU:
                menuOption = 0;
                menuState = MENU_ROOT;

                for (int i = 0; i < allyCount; i++) {
                    // Units carrying the no-action status are hidden. isAlive treats hidden units
                    // as unable to act, so the menu skips them and TURN_PICK passes them to
                    // TURN_WAIT.
                    allies[i].setVisible(!Formulas.hasFlag(allies[i].getItems(), Formulas.FLAG_NO_ACTION));
                }

                for (int i = 0; i < monsterCount; i++) {
                    monsters[i].setVisible(!Formulas.hasFlag(monsters[i].getItems(), Formulas.FLAG_NO_ACTION));
                }
                currentAlly = 0;
                shakeStep = 0;
                // Moves to the first visible, non-dead ally. If the last ally is reached without
                // one, the round starts at once; the lines after the loop still run on return.
                // While RPGMIDlet.waitingForKey is set, the loop only shows the press-key screen.
                while (!isAlive(allies[currentAlly]) || isDead(allies[currentAlly])) {
                    if (RPGMIDlet.waitingForKey) {
                        RPGMIDlet.showPressKeyScreen(31);
                        continue;
                    }
                    if (currentAlly == allyCount - 1) {
                        enterMode(MODE_ACTION);
                        break;
                    }
                    currentAlly++;
                    shakeStep = 0;
                }
                updateMenuText();
                panelMode = PANEL_NONE;
                break;

            case MODE_ACTION: {
                System.out.println("");
                // Living allies with a queued item (state 2) get it back here. The menu removed it
                // from the inventory when it was chosen, and TURN_EXEC removes it again when it is
                // used, so each use costs one item.
                for (int i = 0; i < allyCount; i++) {
                    allies[i].setVisible(!Formulas.hasFlag(allies[i].getItems(), Formulas.FLAG_NO_ACTION));

                    // 未行动的道具使用者退还道具
                    if (allies[i].getMode() != 2 && allies[i].state == 2) {
                        ItemData item = RPGMIDlet.instance.inventory.getItemData(allies[i].actionId);
                        inventory.addById(item.id, 1);
                    }
                }

                for (int i = 0; i < monsterCount; i++) {
                    monsters[i].setVisible(!Formulas.hasFlag(monsters[i].getItems(), Formulas.FLAG_NO_ACTION));
                }

                actionIndex = 0;
                // 怪物动作
                int i = 0;
                try {
                    // Monsters choose a fresh command every round through chooseAction; allies'
                    // commands were already stored by the menu.
                    for (; i < monsterCount; i++) {
                        chooseAction(monsters, i, allies);
                    }

                    // 决定行动顺序
                    int rate = (random.nextInt() >>> 16) % 100 + 1;
                    // rate runs from 1 to 100. Values 1 to 49 build an allies-first base and 50 to
                    // 100 a monsters-first base. Values 1 to 9 (9 in 100) then shuffle, and the
                    // rest sort by speed. The sort swaps only on a strictly lower key, so ties
                    // keep the base order.
                    if (rate < 50) {
                        sortTurnOrder((byte) 2);
                    } else {
                        sortTurnOrder((byte) 3);
                    }

                    if (rate < 10) {
                        sortTurnOrder((byte) 1);
                    } else {
                        sortTurnOrder((byte) 0);
                    }
                } catch (Exception e) {
                    System.err.println("init fight action err!");
                }
                // Each round begins with the status groups, before the first unit is picked.
                turnState = TURN_COUNTER;

                // After a flee choice the round shows only the outcome. TURN_ANIM waits 500 ms,
                // then either leaves the battle or, on failure, plays the round with allies barred
                // through forcedSide.
                if (awaitingResult) {
                    actionStartTime = System.currentTimeMillis();
                    turnState = TURN_ANIM;
                    if (fleeSucceeds) {
                        message = Strings.getWinMessage();
                    } else {
                        message = Strings.getLoseMessage();
                        forcedSide = SIDE_ALLIES;
                    }
                }
                break;
            }

            case MODE_VICTORY:
                // 結束戰斗
                processEndOfTurn();

                // Only allies who are not dead play the victory animation, which is placed at the
                // unit's position.
                for (int i = 0; i < allyCount; i++) {
                    if (!isDead(allies[i])) {
                        allies[i].animation = Animator.create(allies[i].engine.victoryAnimId);
                        if (EffectTable.skipEffects) {
                            allies[i].animation.visible = false;
                        }
                        allies[i].animation.setPosition(allies[i].getX(), allies[i].getY());
                    }
                }

                // Loop count 1 plays the victory tune once.
                playMusic("/sound/", VICTORY_MIDI, 1);
                finished = true;
                break;

            case MODE_RESULT:
                if (logLines == null)
                    logLines = new Vector();
                logLines.addElement(Strings.getResultHeader());

                // 戦斗結果及顯示
                messageIndex = 0;
                fadeStep = 0;
                // The 200-row dark overlay is built once and reused if the mode is entered again.
                if (backdropPixels == null) {
                    backdropPixels = createFilledArray(TitleScreen.screenWidth, 200, 0x55000000);
                }
                finished = false;
                break;

            default:
                break;
        }
    }

    /**
     * Advances the acting unit by one state per call. tickPhase calls it once per frame in
     * MODE_ACTION, and drawFrame reads the same fields on the frames between.
     */
    void runTurn() {
        switch (turnState) {
            case TURN_PICK:
                // 選出行動單位
                if (actionOrder[actionIndex][0] == 0) {
                    // actingIndex is updated only for allies, so the ally panel keeps showing the
                    // last ally who acted while a monster acts.
                    actingIndex = actionOrder[actionIndex][1];
                    activeUnit = allies[actionOrder[actionIndex][1]];
                    actingSide = 0;
                } else if (actionOrder[actionIndex][0] == 1) {
                    activeUnit = monsters[actionOrder[actionIndex][1]];
                    actingSide = 1;
                }
                // A visible unit becomes hidden if a no-action status now applies, which makes
                // isAlive false in the check below.
                if (activeUnit.isVisible()) {
                    activeUnit.setVisible(!Formulas.hasFlag(activeUnit.getItems(), Formulas.FLAG_NO_ACTION));
                }

                // Dead units, and units whose animation is no longer active, skip their turn and
                // go straight to TURN_NEXT.
                if (!isDead(activeUnit) && activeUnit.animation.isActive()) {
                    // Units that are hidden, or on the side named by forcedSide, still go through
                    // TURN_WAIT. With acted false, their end-of-turn status tick in
                    // applyUnitAction still runs.
                    if (isAlive(activeUnit)
                            && (actingSide == 0 ? forcedSide != SIDE_ALLIES : forcedSide != SIDE_MONSTERS)) {
                        activeUnit.acted = false;
                        turnState = TURN_EXEC;
                        // 執行命令
                        if (activeUnit.state == 1 || activeUnit.state == 0) {
                            // States 0 and 1 both act through a skill id: 0 holds the unit's
                            // default action and 1 a chosen skill.
                            curSkill = new SkillData(activeUnit.actionId);
                            targetType = curSkill.targetType;
                            animId = curSkill.animationId;
                            switch (targetType) {
                                // A single ally target that has died is moved forward, wrapping,
                                // to the next living ally. At least one exists, because TURN_WAIT
                                // enters MODE_RESULT as soon as none is left.
                                case 1:
                                    while (isDead(allies[activeUnit.target])) {
                                        if (RPGMIDlet.waitingForKey) {
                                            RPGMIDlet.showPressKeyScreen(32);
                                            continue;
                                        } else {
                                            activeUnit.target = ((activeUnit.target + 1) % allyCount);
                                        }
                                    }
                                    break;
                                // A monster target that is dead or has an inactive animation is
                                // moved to the next targetable monster. TURN_WAIT enters
                                // MODE_VICTORY once no monster animation is active.
                                case 5:
                                    while (isDead(monsters[activeUnit.target]) || !monsters[activeUnit.target].animation.isActive()) {
                                        if (RPGMIDlet.waitingForKey) {
                                            RPGMIDlet.showPressKeyScreen(133);
                                            continue;
                                        } else {
                                            activeUnit.target = ((activeUnit.target + 1) % monsterCount);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }

                        } else if (activeUnit.state == 2) {

                            curItem = RPGMIDlet.instance.inventory.getItemData(activeUnit.actionId);
                            targetType = curItem.targetType;
                            // Item use plays the user's own item animation, not one taken from the
                            // item data.
                            animId = activeUnit.engine.itemAnimId;
                            switch (targetType) {
                                case 1:
                                    while (isDead(allies[activeUnit.target])) {
                                        activeUnit.target = (activeUnit.target + 1) % allyCount;
                                    }
                                    break;
                                case 5:
                                    while (isDead(monsters[activeUnit.target]) || !monsters[activeUnit.target].animation.isActive()) {
                                        if (RPGMIDlet.waitingForKey) {
                                            RPGMIDlet.showPressKeyScreen(34);
                                            continue;
                                        } else {
                                            activeUnit.target = (activeUnit.target + 1) % monsterCount;
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else if (activeUnit.state == 3) {

                            // State 3 is flight. An ally's flee was rolled in the menu, so the
                            // ally only ends its turn. A monster rolls here; if it escapes, its
                            // message shows and it is marked to fade out over 5 frames.
                            if (actingSide == 0) {
                                turnState = TURN_WAIT;
                            } else if (actingSide == 1) {
                                actionStartTime = System.currentTimeMillis();
                                monsterFled = AttackCalculator.rollFlee(allies, monsters);
                                turnState = TURN_ANIM;
                                if (monsterFled) {
                                    message = activeUnit.engine.name + Strings.getWinMessage();
                                    flashTimer = 5;
                                    flashTargets[actionOrder[actionIndex][1]] = true;
                                    flashing = true;
                                } else {
                                    message = activeUnit.engine.name + Strings.getLoseMessage();
                                }
                            }
                        } else if (activeUnit.state == 5) {
                            // State 5 does nothing and only ends the turn.
                            turnState = TURN_WAIT;
                        }

                    } else {

                        activeUnit.acted = false;
                        turnState = TURN_WAIT;
                    }
                } else {

                    activeUnit.acted = false;
                    turnState = TURN_NEXT;
                }
                break;

            case TURN_EXEC:
                // Costs are paid here. A skill's MP cost is subtracted, clamped at 0; an item is
                // removed from the inventory, which together with the menu removal and the refund
                // in MODE_ACTION counts it once.
                if (activeUnit.state == 1) {
                    // 扣除技能消耗
                    int cost = activeUnit.engine.getMp() - curSkill.mpCost;
                    activeUnit.engine.setMp(cost < 0 ? 0 : cost);

                    if (actionOrder[actionIndex][0] == 0) {
                        // Allies who cast a skill are given mode 3, and any open list panel is
                        // closed.
                        activeUnit.setMode((byte) 3);
                        panelMode = PANEL_NONE;
                    }
                } else if (activeUnit.state == 2) {

                    // 消耗物品
                    inventory.removeItem(curItem.id, 1);
                }
                try {
                    // A value of 1 lets the next frame's drawActionEffects play the effect;
                    // TURN_WAIT then drops it to 0 and starts the popups.
                    effectTimer = 1;
                } catch (Exception e) {
                    System.err.println("load effect err!!");
                }

                // Hits, criticals and damage are rolled now, before the effect plays, so the
                // effect can attach hit reactions from hitFlags. The HP change waits for
                // applyQueuedActions.
                prepareTurnTargets();
                popupActive = false;
                turnState = TURN_WAIT;
                break;

            case TURN_WAIT:
                // 結束前等閃動
                if (flashing && --flashTimer == 0) {
                    // When flashTimer reaches 0, every flagged monster stops flashing and all
                    // marks are cleared.
                    for (int i = 0; i < flashTargets.length; i++) {
                        if (flashTargets[i]) {
                            monsters[i].animation.setFlashing(false);
                        }
                        flashTargets[i] = false;
                    }
                    flashing = false;
                }

                // popup消失動畫
                if (popupsFading) {
                    // Fading popups count their frames down. Once no counter is still above 0, the
                    // popups are dropped and the panel closes.
                    int alive = 1;
                    for (int j = 0; j < popupCount; j++) {
                        if (--popups[j][4] > 0) {
                            alive = 0;
                        }
                    }
                    if (alive != 0) {
                        popupCount = 0;
                        panelMode = PANEL_NONE;
                        popupsFading = false;
                    }
                }
                if (popupActive) {
                    // Popups count down from 14. All popups start at 14, so they finish on the
                    // same frame. Each one is then reset to 14 for the fade, the queued change is
                    // committed, and fading begins.
                    int allDone = 1;

                    for (int j = 0; j < popupCount; j++) {
                        if (--popups[j][4] > 0) {
                            allDone = 0;
                        } else {
                            popups[j][4] = 14;
                        }
                    }

                    if (allDone != 0) {
                        popupCount = 0;

                        // acted is still false on the unit's action pass, so the HP/MP change
                        // rolled in TURN_EXEC is committed now. On the status pass started by
                        // applyUnitAction, the unit is only refreshed, and a monster killed by its
                        // status starts flashing.
                        if (!activeUnit.acted) {
                            // 實際扣 HP/MP
                            applyQueuedActions();
                        } else {
                            activeUnit.update();

                            if (activeUnit.getSide() == 1 && isDead(activeUnit)) {
                                flashTimer = 5;
                                flashTargets[actionOrder[actionIndex][1]] = true;
                                flashing = true;
                            }
                        }
                        popupActive = false;
                        popupsFading = true;
                    }
                }
                // This reaches 0 exactly once, on the first TURN_WAIT frame after TURN_EXEC. No
                // popups show if the item changes neither HP nor MP, or if the skill has no base
                // power.
                if (--effectTimer == 0) {
                    popupActive = true;
                    if (activeUnit.state == 2) {
                        if (curItem.hpChange == 0 && curItem.mpChange == 0) {
                            popupCount = 0;
                        }
                    } else if (curSkill.basePower == 0) {
                        popupCount = 0;
                    }
                    activeUnit.update();
                    System.gc();

                }
                // The turn ends only when no effect, popup, fade or flash is running. Checks run
                // in order: endRequested, every monster gone (victory), every ally dead (result).
                // Then, on the first arrival here, the unit's status tick runs; on the second, the
                // next unit follows.
                if (effectTimer < 0 && !popupActive && !flashing && !popupsFading) {
                    if (endRequested) {
                        turnState = TURN_NEXT;
                        break;
                    }
                    if (allMonstersDead()) {
                        enterMode(MODE_VICTORY);
                        break;
                    }
                    if (allUnitsDone()) {
                        enterMode(MODE_RESULT);
                        break;
                    }
                    // Setting acted first marks the status pass, so its popup ends in
                    // activeUnit.update() and not in a second applyQueuedActions.
                    if (!activeUnit.acted) {
                        activeUnit.acted = true;
                        applyUnitAction(activeUnit);
                    } else {
                    	turnState = TURN_NEXT;
                    }
                }
                break;

            case TURN_NEXT:
                // Reaching actionCount ends the round. The menu opens again unless autoBattle or
                // endRequested keeps MODE_ACTION going.
                if (++actionIndex == actionCount) {
                	roundCount++;
                    if (autoBattle || endRequested) {
                        enterMode(MODE_ACTION);
                    } else {

                        enterMode(MODE_MENU);
                        // Cleared after the menu is entered, so a failed flee bars allies for one
                        // round only.
                        forcedSide = SIDE_NONE;
                    }
                } else {
                    turnState = TURN_COUNTER;
                }
                break;
            case TURN_COUNTER:
                if (effectsActive) {
                    // Groups whose condition holds run their effects now, with runningEffect true
                    // for the duration of the call.
                    for (int i = 0; i < StatusEffectGroup.countEffects(statusGroups); i++) {
                        StatusEffectGroup group = (StatusEffectGroup) statusGroups.elementAt(i);
                        if (group.isSatisfied()) {
                            runningEffect = true;
                            group.runEffects();
                            runningEffect = false;
                        }
                    }
                    // Recomputed after the pass, so once no group is active TURN_COUNTER stops
                    // scanning them.
                    effectsActive = StatusEffectGroup.hasActive(statusGroups);
                    panelMode = PANEL_NONE;
                }

                turnState = TURN_PICK;
                // On the opening pass (roundCount 0) no unit acts. actionIndex is set to the last
                // slot, so TURN_NEXT closes the round and opens the menu.
                if (roundCount == 0) {
                    actionIndex = actionCount - 1;
                    turnState = TURN_NEXT;
                }
                break;

            case TURN_ANIM:
                // Holds the flee message for 500 ms; drawMenuText shows it only within that
                // window.
                now = System.currentTimeMillis();
                if (now - actionStartTime > 500L) {
                    if (awaitingResult) {

                        // 成功逃跑
                        if (fleeSucceeds) {
                            // Dead allies are set to 1 HP before leaving; exitBattle does the
                            // same.
                            for (int i = 0; i < allyCount; i++) {
                                if (isDead(allies[i])) {
                                    allies[i].engine.setHp(1);
                                }
                            }
                            exitBattle();
                            System.gc();
                            // 無法逃跑，回合結束
                        } else {
                            turnState = TURN_COUNTER;
                            awaitingResult = false;
                        }
                    } else {
                        // A monster that fled stops flashing before its turn continues in
                        // TURN_WAIT.
                        if (monsterFled) {
                            activeUnit.animation.setFlashing(false);
                        }
                        turnState = TURN_WAIT;
                    }
                }
                break;

            default:
                break;
        }
    }

    void loadMonsterTeam() {
        // Clears endRequested, loads the status-effect groups for teamNo and caches whether any is
        // active.
        endRequested = false;
        statusGroups = PartyLoader.create().loadPartyEvents(teamNo);
        effectsActive = StatusEffectGroup.hasActive(statusGroups);
    }

    void loadAllies() {
        // Only party members whose isAvailable() is true join the battle, in party order.
        Vector party = RPGMIDlet.instance.stage.party;
        Vector availableParty = new Vector();
        allyCount = 0;
        for (int i = 0; i < party.size(); i++) {
            Character engine = (Character) party.elementAt(i);
            if (engine.isAvailable()) {
                availableParty.addElement(engine);
            }
        }

        allyCount = availableParty.size();
        // Places the HP/MP column right of the stacked portraits. Each extra ally adds 15 pixels,
        // followed by a 32-pixel portrait and a 14-pixel gap; for two allies this is 2 + 15 + 32 +
        // 14 = 63.
        panelX = 2 + (allyCount - 1) * 15 + 32 + 14;
        // 200 - 66 + 7 puts the list panel 141 pixels into the 200-pixel band.
        panelY = (TitleScreen.offsetY + 200 - 66 + 7);
        // getAllyOffsets has layouts for 1 to 3 allies and returns null for any other count.
        allyOffsets = getAllyOffsets(allyCount);
        allies = new PartyView[allyCount];
        for (int i = 0; i < allyCount; i++) {
            allies[i] = new PartyView();
            allies[i].engine = (Character) availableParty.elementAt(i);
            // The character's position data supplies [0] for setHpLimit and [1] for setFrame.
            int[] data = (allies[i].engine).getPosition();
            allies[i].setSide(0);
            allies[i].setX(allyOffsets[2 * i] + 0);
            allies[i].setY(allyOffsets[2 * i + 1] + ROW_OFFSET_Y);
            allies[i].setHpLimit(data[0]);
            allies[i].setFrame(data[1]);
            // Portrait strips are cut into 32x66 frames. drawAllyRow shows frame 0 for the
            // featured ally and frame 1 for the others.
            allies[i].sprite = loadSprite(allies[i].sprite, "", allies[i].engine.spriteFile, 32, 66);
            allies[i].sprite.setFrame(1);
            allies[i].update();
        }
    }

    void loadMonsters() {
        // The header holds an int array, the backdrop path and the music file. The int array has
        // the count first, then id, x and y for each monster. For example, {2, 10, 40, 30, 11, 90,
        // 20} puts monster 10 at x 40 and monster 11 at x 90.
        int[] monsterIds = null;
        try {
            Vector data = PartyLoader.create().loadPartyHeader(teamNo);
            monsterIds = (int[]) data.elementAt(0);
            setBanner((String) data.elementAt(1));
            bgmFile = (String) data.elementAt(2);

            // ROW_OFFSET_Y is added to every stored y, as it is for allies.
            monsterCount = monsterIds[0];
            monsters = new PartyView[monsterCount];
            for (int i = 0; i < monsterCount; i++) {
                int id = monsterIds[3 * i + 1];
                int x = monsterIds[3 * i + 2] + 0;
                int y = monsterIds[3 * i + 3] + ROW_OFFSET_Y;
                monsters[i] = new PartyView();
                monsters[i].setSide(1);
                // loadCharacter returns null when the data resource for the id is not found.
                monsters[i].engine = loadCharacter(id, monsters[i]);
                monsters[i].setX(x);
                monsters[i].setY(y);
                monsters[i].update();
            }
        } catch (Exception e) {
            System.out.println("iMonsterTeamNo = " + teamNo);
            System.err.println("iMonsterCount = " + monsterCount);
        }
    }

    void loadItemList() {
        try {
            // Rebuilt on each entry into the item menu, so quantities reflect items already queued
            // by earlier allies this round.
            itemList.removeAllElements();
            itemCounts.removeAllElements();
            int size = inventory.items.size();
            for (int i = 0; i < size; i++) {
                int[] item = (int[]) inventory.items.elementAt(i);
                ItemData data = RPGMIDlet.instance.inventory.getItemData(item[0]);
                // Only items of grade 0 or 1 are listed for battle use.
                if (data.grade == 0 || data.grade == 1) {
                    itemList.addElement(data);
                    itemCounts.addElement(new Integer(item[1]));
                }
            }
            // Rows round up: 7 items in 3 columns give 7 / 3 = 2, plus 1 for the remainder, so 3
            // rows. With nothing usable, the paging fields keep their old values, and callers
            // check itemList.size() first.
            if (itemList.size() > 0) {
                itemIndex = 0;
                itemCount = itemList.size();
                itemRow = 0;
                itemRows = itemList.size() / itemColumns;
                if (itemList.size() % itemColumns > 0) {
                    itemRows++;
                }
            }
        } catch (Exception e) {
            System.err.println("");
        }
    }

    void loadUnitSkills(int index) {
        // Reloads the list for the given ally and resets the selection to index 0, which is the
        // last skill id.
        Character engine = allies[index].engine;
        skillList.removeAllElements();
        int size = (engine.getSkillIds()).size();
        for (int i = 0; i < size; i++) {
            // Skill ids are stored as strings in the character and parsed back here.
            SkillData data = new SkillData(Integer.parseInt((String) (engine.getSkillIds()).elementAt(i)));
            skillList.addElement(data);
        }
        skillCount = skillList.size();
        // An empty list still counts as one row; 4 skills in 3 columns give 1 + 1 = 2 rows.
        skillRows = skillList.size() > 0 ? skillList.size() / skillColumns : 1;
        if (skillList.size() % skillColumns != 0) {
            skillRows++;
        }
        skillRow = 0;
        skillIndex = 0;
    }

    // 计算命中并准备伤害浮字
    void prepareTurnTargets() {
        // Flags from the previous unit are cleared so stale hits cannot show.
        for (int i = 0; i < hitFlags.length; i++) {
            hitFlags[i] = false;
            popupHits[i] = false;
        }
        popupCount = 0;

        int i;
        // Single targets write slot 0 of both hitFlags and the popups. Group targets write
        // hitFlags by unit index and popups in order, so the two indexes can differ.
        switch (targetType) {
            case 1:
            case 3:
            case 7:
                calc.calculate(activeUnit, allies[activeUnit.target]);
                hitFlags[0] = calc.isHit();
                popupHits[popupCount] = calc.isHit();
                lastCritical = calc.isCritical();
                setupDamagePopup(popupCount, calc.getDamageDealt(), allies[activeUnit.target].animation, 0);
                popupCount = 1;
                break;

            case 2:
            case 4:
                for (i = 0; i < allyCount; i++) {
                    calc.calculate(activeUnit, allies[i]);
                    hitFlags[i] = calc.isHit();
                    popupHits[popupCount] = calc.isHit();
                    lastCritical = calc.isCritical();
                    // Type 2 gives popups only to living allies; type 4 gives one to every ally,
                    // dead or not. The popup flag is still written for dead allies, but the next
                    // living ally overwrites it.
                    if (targetType == 2) {
                        if (!isDead(allies[i])) {
                            setupDamagePopup(popupCount, calc.getDamageDealt(), allies[i].animation, 0);
                            popupCount++;
                        }
                    } else if (targetType == 4) {
                        setupDamagePopup(popupCount, calc.getDamageDealt(), allies[i].animation, 0);
                        popupCount++;
                    }
                }
                break;

            case 5:
            case 8:
                calc.calculate(activeUnit, monsters[activeUnit.target]);
                hitFlags[0] = calc.isHit();
                popupHits[popupCount] = calc.isHit();
                lastCritical = calc.isCritical();
                setupDamagePopup(popupCount, calc.getDamageDealt(), monsters[activeUnit.target].animation, 1);
                popupCount = 1;
                break;

            case 6:
                for (i = 0; i < monsterCount; i++) {
                    // Monsters whose animation is inactive get no roll, so their hitFlags stay
                    // false.
                    if (monsters[i].animation.isActive()) {
                        calc.calculate(activeUnit, monsters[i]);
                        hitFlags[i] = calc.isHit();
                        popupHits[popupCount] = calc.isHit();
                        lastCritical = calc.isCritical();
                        setupDamagePopup(popupCount, calc.getDamageDealt(), monsters[i].animation, 1);
                        popupCount++;
                    }
                }
                break;

            default:
                break;
        }

        // With the default action, a critical on the last target calculated shows the critical
        // text instead of the skill name.
        if (activeUnit.state == 0) {
            if (lastCritical) {
                message = Strings.getCriticalText();
            } else {
                message = curSkill.name;
            }
        } else if (activeUnit.state == 1) {
            message = curSkill.name;
        } else if (activeUnit.state == 2) {
            message = curItem.name;
        }
    }

    void setupDamagePopup(int i, int value, Animator target, int side) {
        // x starts at the horizontal centre of the target and y at its top.
        int x = target.getX() + target.getWidth() / 2;
        int y = target.getY();
        popups[i][0] = value;
        popups[i][1] = x;
        popups[i][2] = y;
        popups[i][3] = 0;
        value = Math.abs(value);
        // 拆分各位数字
        do {
            // The do-while gives a value of 0 one digit. Example: -125 becomes 125, and digits 5,
            // 2 and 1 go to slots 1 to 3 with a count of 3.
            popups[i][3]++;
            popupDigits[i][popups[i][3]] = value % 10;
            value /= 10;
        } while (value > 0);

        // Misses, and hits of one to four digits, get a 14-frame life.
        if (popupHits[i]) {
            switch (popups[i][3]) {
                case 1:
                    popups[i][4] = 14;
                    break;
                case 2:
                    popups[i][4] = 14;
                    break;
                case 3:
                    popups[i][4] = 14;
                    break;
                case 4:
                    popups[i][4] = 14;
                    break;
                default:
                    break;
            }
        } else {
            popups[i][4] = 14;
        }
        // Moves x right by half the digit block, since drawDamageDigits draws leftward from x.
        // Three digits move it 3 * 7 / 2 = 10 pixels.
        popups[i][1] += popups[i][3] * 7 / 2;

        // Ally popups sit 15 pixels below the sprite top. Monster popups sit 10 pixels above it,
        // or 13 for a critical, whose large digits are 13 pixels tall.
        if (side == 0) {
            popups[i][2] = popups[i][2] + 15;
        } else if (side == 1) {
            popups[i][2] = popups[i][2] - (lastCritical ? 13 : 10);
        }
    }

    void selectCurrentItem() {
        // Items are read forward by itemIndex, unlike skills.
        curItem = (ItemData) itemList.elementAt(itemIndex);
        targetType = curItem.targetType;
    }

    void selectCurrentSkill() {
        // skillIndex counts from the end of the list: with 4 skills, index 0 selects element 3.
        // drawSkillList and updateMenuText use the same reversal.
        curSkill = (SkillData) skillList.elementAt(skillList.size() - 1 - skillIndex);
        targetType = curSkill.targetType;
    }

    // 实际扣血/扣魔
    void applyQueuedActions() {
        // Commits what prepareTurnTargets rolled: calc.apply runs only where hitFlags is set, and
        // each touched unit is updated. popupCount is rebuilt as the popup count for the fading
        // pass.
        for (int i = 0; i < hitFlags.length; i++) {
            immuneFlags[i] = false;
        }
        popupCount = 0;
        int i;
        if (activeUnit.state == 1 || activeUnit.state == 0) {

            switch (targetType) {
                case 1:
                case 7:
                    // A missed skill still refreshes the target, so its view matches its state.
                    if (hitFlags[0]) {
                        calc.apply(activeUnit, allies[activeUnit.target]);
                    }
                    allies[activeUnit.target].update();
                    popupCount = 1;
                    break;

                case 2:
                    for (i = 0; i < allyCount; i++) {
                        if (!isDead(allies[i])) {
                            if (hitFlags[i]) {
                                calc.apply(activeUnit, allies[i]);
                            }
                            allies[i].update();
                            popupCount++;
                        }
                    }
                    break;

                case 3:
                    // Types 3 and 4 make no apply call here; dead targets are only refreshed.
                    if (isDead(allies[activeUnit.target])) {
                        allies[activeUnit.target].update();
                    }
                    popupCount = 1;
                    break;

                case 4:
                    for (i = 0; i < allyCount; i++) {
                        if (isDead(allies[i])) {
                            allies[i].update();
                        }
                        popupCount++;
                    }
                    break;

                case 5:
                case 8:
                    if (hitFlags[0]) {
                        calc.apply(activeUnit, monsters[activeUnit.target]);
                        // Immunity is read from AttackCalculator right after apply. A target that
                        // died is flashed instead, and popupCount stays 0, so no immune mark shows
                        // in the fade.
                        immuneFlags[popupCount] = AttackCalculator.immune;
                    }
                    monsters[activeUnit.target].update();

                    if (isDead(monsters[activeUnit.target])) {
                        flashTimer = 5;
                        flashTargets[activeUnit.target] = true;
                        flashing = true;
                        immuneFlags[popupCount] = false;
                    } else {
                        popupCount = 1;
                    }
                    break;

                case 6:
                    // Every monster slot gets a popup, living or not, so the fade can place immune
                    // marks over each one; the value comes from the calculator's last result.
                    for (i = 0; i < monsterCount; i++) {
                        if (!isDead(monsters[i])) {

                            if (hitFlags[i]) {
                                calc.apply(activeUnit, monsters[i]);
                                immuneFlags[i] = AttackCalculator.immune;
                            }
                            monsters[i].update();

                            if (isDead(monsters[i])) {
                                flashTimer = 5;
                                flashTargets[i] = true;
                                flashing = true;
                                immuneFlags[i] = false;
                            }
                        }
                        setupDamagePopup(popupCount, calc.getDamageDealt(), monsters[i].animation, 1);
                        popupCount++;
                    }
                    break;

                default:
                    break;
            }

        } else if (activeUnit.state == 2) {
            switch (targetType) {
                case 1:
                case 7:
                    // Items apply with no hit check, unlike skills.
                    calc.apply(activeUnit, allies[activeUnit.target]);
                    allies[activeUnit.target].update();

                    popupCount = 1;
                    break;

                case 2:
                    for (i = 0; i < allyCount; i++) {
                        if (!isDead(allies[i])) {
                            calc.apply(activeUnit, allies[i]);
                            allies[i].update();
                            popupCount++;
                        }
                    }
                    break;

                case 3:
                    if (isDead(allies[activeUnit.target])) {
                        allies[activeUnit.target].update();
                    }
                    popupCount = 1;
                    break;

                case 4:
                    for (i = 0; i < allyCount; i++) {
                        if (isDead(allies[i])) {
                            allies[i].update();
                        }
                        popupCount++;
                    }
                    break;

                case 5:
                    // Item type 5 has the same kill and immune handling as the skill case, but
                    // type 8 is not handled for items.
                    calc.apply(activeUnit, monsters[activeUnit.target]);
                    immuneFlags[popupCount] = AttackCalculator.immune;
                    monsters[activeUnit.target].update();

                    if (isDead(monsters[activeUnit.target])) {
                        flashTimer = 5;
                        flashTargets[activeUnit.target] = true;
                        flashing = true;
                        immuneFlags[popupCount] = false;
                    } else {
                        popupCount = 1;
                    }
                    break;

                case 6:
                    for (i = 0; i < monsterCount; i++) {
                        if (!isDead(monsters[i])) {
                            calc.apply(activeUnit, monsters[i]);
                            immuneFlags[i] = AttackCalculator.immune;
                            monsters[i].update();
                            if (isDead(monsters[i])) {
                                flashTimer = 5;
                                flashTargets[i] = true;
                                flashing = true;
                                immuneFlags[i] = false;
                            }
                        }
                        setupDamagePopup(popupCount, calc.getDamageDealt(), monsters[i].animation, 1);
                        popupCount++;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    boolean allMonstersDead() {
        // Victory is decided by whether any monster animation is still active, not by HP, so a
        // fled monster counts as gone once its animation stops.
        for (int i = 0; i < monsterCount; i++) {
            if (monsters[i].animation.isActive()) {
                return false;
            }
        }
        return true;
    }

    public void applyUnitAction(PartyView unit) {
        // End-of-turn status tick. A non-zero round value shows as one popup on the unit, and the
        // unit updates when TURN_WAIT finishes that popup; with a value of 0 it updates at once.
        int delta = Formulas.computeRoundValue(unit);

        if (delta != 0) {
            popupActive = true;
            popupCount = 1;
            hitFlags[0] = true;
            popupHits[0] = true;
            lastCritical = false;
            setupDamagePopup(0, delta, unit.animation, unit.getSide());
        }
        // Round items advance with roundCount whether or not a value was shown.
        Formulas.applyRoundItems(unit.items, roundCount);
        if (delta == 0) {
        	unit.update();
        	}
    }

    public void processEndOfTurn() {
        // Builds the victory log and pays out. Each drop slot of a dead monster is eligible when
        // its switch is 0 or the flag at switch - 1 is set.
        if (logLines == null)
            logLines = new Vector();
        logLines.addElement(Strings.getSpoilsHeader());
        int totalGold = 0;
        int totalExp = 0;
        // 怪物死亡掉落

        for (int i = 0; i < monsterCount; i++) {
            if (isDead(monsters[i])) {
                for (int j = 0; j < Character.EFFECT_COUNT; j++) {
                    int effectCode = monsters[i].engine.effectCodes[j];
                    int probability = monsters[i].engine.effectChances[j];
                    // Switches are stored one higher than the flag index, so 0 means no switch.
                    if (monsters[i].engine.effectSwitches[j] - 1 == -1
                            || GameEngine.instance.config.flags[monsters[i].engine.effectSwitches[j] - 1]) {
                        // The roll runs from 1 to 1000 and must be below the chance: a chance of
                        // 250 drops on rolls 1 to 249, 249 times in 1000.
                        int rate = (random.nextInt() >>> 16) % 1000 + 1;
                        System.out.println(monsters[i].engine.effectCodes[j] + "" + probability + "" + rate);
                        if (rate < probability) {
                            System.out.println(monsters[i].engine.effectCodes[j] + "");
                            // The first two digits of the drop code choose the log text: codes
                            // starting 11 are named from item data and 12 from equipment data. The
                            // code is added to the inventory either way.
                            String prefix = String.valueOf(effectCode).substring(0, 2);
                            if (prefix.equals("11")) {
                                logLines.addElement(Strings.getLabelPrefix() + (RPGMIDlet.instance.inventory.getItemData(effectCode)).name);
                            } else if (prefix.equals("12")) {
                                logLines.addElement(Strings.getLabelPrefix() + (RPGMIDlet.instance.inventory.getEquipData(effectCode)).name);
                            }
                            inventory.addById(effectCode, 1);
                        }
                    }
                }

                totalGold += monsters[i].engine.getGold();
                totalExp += monsters[i].engine.getExp();
            }
        }
        logLines.addElement(Strings.getLabelPrefix() + Strings.getGoldLabel() + totalGold);
        logLines.addElement(Strings.getLabelPrefix() + Strings.getExpLabel() + totalExp);

        for (int i = 0; i < allyCount; i++) {
            // Only living allies gain experience.
            if (!isDead(allies[i])) {
                allies[i].engine.setExp(allies[i].engine.getExp() + totalExp);
            }
            // Every ally, living or dead, is passed to logStatChanges with the gold total and the
            // log.
            calc.logStatChanges(allies[i].engine, totalGold, logLines);
        }
        RPGMIDlet.instance.inventory.add(totalGold);
        messageIndex = 0;
    }

    boolean allUnitsDone() {
        // True once every ally is dead; TURN_WAIT then enters MODE_RESULT.
        for (int i = 0; i < allyCount; i++) {
            if (!isDead(allies[i]))
                return false;
        }
        return true;
    }

    void advanceAnim() {
        // Every 15 calls animFrame steps through 0 to 8 and wraps; drawMonsters uses it to cycle
        // status icons.
        if (--frameCounter == 0) {
            frameCounter = 15;
            animFrame = (animFrame + 1) % 9;
        }
    }

    void updateMenuText() {
        // Sets message for the current layer: the command name, the target name, or the selected
        // entry's description.
        switch (menuState) {
            case MENU_ROOT:
                message = Strings.getMenuLabel(menuOption);
                break;
            case MENU_TARGET:
                switch (targetType) {
                    case 1:
                    case 3:
                        // Single-ally types name the ally under the cursor; type 7 names the
                        // acting ally whatever targetIndex is.
                        message = Strings.getTargetPrefix() + allies[targetIndex].engine.name;
                        break;
                    case 2:
                    case 4:
                        message = Strings.getAllTargetsText();
                        break;
                    case 5:
                    case 8:
                        message = monsters[targetIndex].engine.name;
                        break;
                    case 6:
                        message = Strings.getAllMonstersText();
                        break;
                    case 7:
                        message = Strings.getTargetPrefix() + allies[currentAlly].engine.name;
                        break;
                    default:
                        break;
                }
                break;
            case MENU_SKILL:
                if (skillList.size() > 0) {
                    SkillData data = (SkillData) skillList.elementAt(skillList.size() - 1 - skillIndex);
                    message = data.description;
                }
                break;
            case MENU_ITEM:
                if (itemList.size() > 0) {
                    ItemData item = (ItemData) itemList.elementAt(itemIndex);
                    message = item.description;
                }
                break;
            default:
                break;
        }
    }

    // 背景绘制

    void drawBackground() {
        // While loading, draws a black stripe every 10 pixels, loadStep pixels tall, so the
        // stripes grow one pixel per stage and cover the screen by stage 10.
        if (tickCount == 2) {
            graphics.setColor(0);
            for (int y = 0; y < TitleScreen.screenHeight / 10; y++) {
                graphics.fillRect(0, y * 10, TitleScreen.screenWidth, loadStep * 1);
            }

        }
    }

    // 戦斗主绘制

    void drawFrame() {
        // Paint order: backdrop, units, icons, text and cursor, then the ally panel and open list,
        // with the effect animation last so it covers them all.
        drawBanner(graphics);
        drawAllies();
        drawMonsters();
        drawMenuIcons();
        drawMenuText(graphics);
        drawCursor();
        // In the menu the panel follows the ally choosing; during action it follows the last ally
        // who acted.
        if (mode != MODE_ACTION) {
            drawAllyRow(graphics, currentAlly);
        } else {
            drawAllyRow(graphics, actingIndex);
        }

        // Open lists refresh the message every frame so the description follows the selection.
        switch (panelMode) {
            case PANEL_SKILL:
                updateMenuText();
                drawSkillPanel();
                break;
            case PANEL_ITEM:
                updateMenuText();
                drawItemList(graphics, itemList, itemIconSprite, itemIndex, itemRow, itemColumns, itemRows,
                        cursorStep, 88, 19);
                break;
            default:
                break;
        }

        // Effect animations, popups and monster fading belong to the action phase only.
        if (mode == MODE_ACTION) {
            drawActionEffects();
        }
    }

    public void drawBehind(Graphics g) {
        // Backdrop layer handed to the effect player.
        drawBanner(g);
    }

    public void drawInFront(Graphics g) {
        // Text and ally panel layer handed to the effect player, using the last ally who acted.
        drawMenuText(g);
        drawAllyRow(g, actingIndex);
    }

    void drawResult() {

        // Steps 0 to 8 draw the battle normally. After that the overlay is blended on every third
        // step with no redraw in between, so the screen darkens gradually.
        graphics.setClip(0, TitleScreen.offsetY, TitleScreen.screenWidth, 200);
        if (fadeStep <= 8) {
            drawFrame();
        } else if (fadeStep % 3 == 0) {

            graphics.drawRGB(backdropPixels, 0, TitleScreen.screenWidth, 0, BASE_Y, TitleScreen.screenWidth, 200, true);
        }
    }

    void drawCursor() {
        // Only the menu shows cursors. In target selection, frame 1 stays on the acting ally while
        // frame 0 marks each target.
        if (mode == MODE_MENU) {
            switch (menuState) {
                case MENU_ROOT:

                    drawCursorAt(allies[currentAlly].animation, false, 0, 5);
                    break;
                case MENU_TARGET:
                    // Ally targets are offset 5 pixels left so they do not cover the acting ally's
                    // cursor when both are on the same ally.
                    drawCursorAt(allies[currentAlly].animation, true, 0, 5);
                    switch (targetType) {
                        case 1:
                        case 3:
                            drawCursorAt(allies[targetIndex].animation, false, -5, 5);
                            break;
                        case 2:
                        case 4:
                            for (int i = 0; i < allyCount; i++) {
                                drawCursorAt(allies[i].animation, false, -5, 5);
                            }
                            break;
                        case 5:
                            drawCursorAt(monsters[targetIndex].animation, false, 0, 5);
                            break;
                        case 6:
                            for (int i = 0; i < monsterCount; i++) {
                                if (!isDead(monsters[i]) && monsters[i].animation.isActive()) {
                                    drawCursorAt(monsters[i].animation, false, 0, 5);
                                }
                            }
                            break;
                        case 7:

                            drawCursorAt(allies[currentAlly].animation, false, -5, 5);
                            break;
                        default:
                            break;
                    }
                    break;
                case MENU_SKILL:

                    drawCursorAt(allies[currentAlly].animation, false, 0, 5);
                    break;
                case MENU_ITEM:

                    drawCursorAt(allies[currentAlly].animation, false, 0, 5);
                    break;
                default:
                    break;
            }
        }
    }

    void drawCursorAt(Animator target, boolean originX, int offsetX, int offsetY) {
        // Centres the cursor over the target's width, moves it offsetX to the side, and places it
        // offsetY pixels above the target's top.
        cursorSprite.setFrame(originX ? 1 : 0);
        cursorSprite.setPosition(target.getX()
                + (target.getWidth() - cursorSprite.getWidth()) / 2 + offsetX, target.getY()
                - offsetY);
        cursorSprite.paint(graphics);
    }

    public void drawBanner(Graphics g) {
        // The backdrop sprite was already positioned by setBanner.
        banner.paint(g);
    }

    // 对话框底色
    public void drawMessageBox(Graphics g, int[] box) {
        // The band's height comes from the array length: box.length / screenWidth rows, which is
        // lineHeight + 4 for messageBox.
        g.drawRGB(box, 0, TitleScreen.screenWidth, TEXT_POS[0], TEXT_POS[1], TitleScreen.screenWidth,
                box.length / TitleScreen.screenWidth, true);
    }

    void drawMenuText(Graphics g) {
        if (mode == MODE_MENU) {
            g.setColor(COLOR_BRIGHT);
            switch (menuState) {
                case MENU_ROOT:// 主命令
                case MENU_TARGET:// 目标选择
                    // Anchor 17 is TOP | HCENTER, so TEXT_POS[2] is the centre of the text.
                    g.drawString(message, TEXT_POS[2], TEXT_POS[3], 17);
                    break;
                case MENU_SKILL:// 技能说明过长=水平滚动
                case MENU_ITEM:// 物品说明过长=水平滚动显示

                    // Descriptions longer than a line scroll left 2 pixels per frame with anchor
                    // 20 (TOP | LEFT). Once the whole string has passed the left edge, it restarts
                    // at charWidth * charsPerLine.
                    if (message.length() > charsPerLine) {
                        scrollX = (scrollX - 2);
                        if (scrollX < -message.length() * charWidth) {
                            scrollX = (charWidth * charsPerLine);
                        }
                        g.drawString(message, scrollX, TEXT_POS[3], 20);
                    } else {
                        g.drawString(message, TEXT_POS[2], TEXT_POS[3], 17);
                    }
                    break;
                default:
                    break;
            }
        } else if (mode == MODE_ACTION) {
            // 目标结算阶段显示行动名称
            if (turnState == TURN_WAIT) {
                // The action name shows only while the unit is in TURN_WAIT: light orange for the
                // default action, yellow for skills and items.
                if (activeUnit.state == 0) {
                    g.setColor(0xFFCC99);
                    g.drawString(message, TEXT_POS[2], TEXT_POS[3], 17);
                } else if (activeUnit.state == 1) {
                    g.setColor(0xFFFF00);
                    g.drawString(message, TEXT_POS[2], TEXT_POS[3], 17);
                } else if (activeUnit.state == 2) {
                    g.setColor(0xFFFF00);
                    g.drawString(message, TEXT_POS[2], TEXT_POS[3], 17);
                }
            } else if (turnState == TURN_ANIM) {
                // The flee message is visible for the first 500 ms of TURN_ANIM.
                if (now - actionStartTime < 500L) {
                    g.setColor(COLOR_BRIGHT);
                    g.drawString(message, TEXT_POS[2], TEXT_POS[3], 17);
                }
            }

        } else if (mode == MODE_VICTORY || mode == MODE_RESULT) {
            g.setColor(COLOR_BRIGHT);
            // Guards against an empty log and against messageIndex running past the end while the
            // last key press is handled.
            if (logLines.size() > 0 && messageIndex < logLines.size()) {
                g.drawString((String) logLines.elementAt(messageIndex), TEXT_POS[2], TEXT_POS[3], 17);
            }
        }
    }

    // 绘制己方队伍
    public void drawAllies() {
        // Only allies able to act advance their animation; every ally is drawn.
        for (int i = 0; i < allyCount; i++) {
            if (isAlive(allies[i])) {
            	allies[i].animation.update();
            }
            allies[i].animation.draw(graphics);

            // Outside the action phase, each ally gets HP and MP bars 3 pixels below its sprite,
            // with status icons in a row above them.
            if (mode != MODE_ACTION) {
                // hp,mp bar
                hbarSprite.setPosition(allies[i].animation.getX()
                        + (allies[i].animation.getWidth() - hbarSprite.getWidth()) / 2, allies[i].animation.getY()
                        + allies[i].animation.getHeight() + 3);
                hbarSprite.paint(graphics);
                drawBar(graphics, hbarHpSprite, allies[i].engine.getCurrentHp(), allies[i].getMaxHp(),
                        hbarSprite.getX() + 1, hbarSprite.getY() + 1, hbarSprite.getWidth() - 2, true);
                // The MP bar sits 3 rows under the HP bar inside the same frame, both inset 1
                // pixel on each side.
                drawBar(graphics, hbarMpSprite, allies[i].engine.getMp(), allies[i].getMaxMp(),
                        hbarSprite.getX() + 1, hbarSprite.getY() + 4, hbarSprite.getWidth() - 2, true);
                Vector itemList = allies[i].getItems();
                if (itemList == null)
                    continue;
                Formulas item = null;
                for (int j = 0; j < itemList.size(); j++) {
                    item = (Formulas) itemList.elementAt(j);
                    // Statuses with a negative iconFrame have no icon. Icons are placed by list
                    // position, one icon width apart.
                    if (item != null && item.iconFrame >= 0) {
                        stateIconSprite.setFrame(item.iconFrame);
                        stateIconSprite.setPosition(allies[i].animation.getX() + j
                                * stateIconSprite.getWidth(), hbarSprite.getY() - 2
                                - stateIconSprite.getHeight());
                        stateIconSprite.paint(graphics);
                    }
                }
            }
        }
    }

    // 绘制怪物
    public void drawMonsters() {
        // Monsters are drawn before their animations update, the reverse of the ally order.
        int i = 0;
        for (; i < monsterCount; i++) {
            monsters[i].animation.draw(graphics);
            monsters[i].animation.update();
        }

        // 怪物附加异常效果显示
        for (i = 0; i < monsterCount; i++) {
            if (!isDead(monsters[i]) && monsters[i].animation.isActive()) {
                Vector itemList = monsters[i].getItems();
                if (itemList == null || itemList.size() <= 0)
                    continue;
                // One status icon per monster, cycling with animFrame: with 2 statuses, animFrame
                // 5 shows the second (5 % 2 = 1).
                Formulas item = (Formulas) itemList.elementAt(animFrame % itemList.size());
                if (item != null && item.iconFrame >= 0) {
                    stateIconSprite.setFrame(item.iconFrame);
                    // Adding frameCounter, which runs from 15 down to 1, makes the icon drift up a
                    // few pixels over each cycle.
                    stateIconSprite.setPosition(monsters[i].getX(), monsters[i].getY()
                            + (monsters[i].animation.getHeight() / 2 + frameCounter) / 4);
                    stateIconSprite.paint(graphics);
                }
            }
        }
    }

    // 命令图标绘制

    void drawMenuIcons() {
        // Allies before currentAlly show the icon of their chosen command: frames 5, 6 and 7 for
        // states 0, 1 and 2. The ally currently choosing gets the cross of command icons.
        if (mode != MODE_MENU)
            return;
        int x;
        int y;
        for (int i = 0; i <= currentAlly; i++) {
            // Earlier allies who are now dead or hidden get no icon.
            if (i != currentAlly) {
                switch (allies[i].state) {
                    case 0:
                        menuIconSprite.setFrame(5);
                        break;
                    case 1:
                        menuIconSprite.setFrame(6);
                        break;
                    case 2:
                        menuIconSprite.setFrame(7);
                        break;
                    default:
                        break;
                }
                if (!isDead(allies[i]) && isAlive(allies[i])) {
                    menuIconSprite.setPosition(allyOffsets[i * 2] + ICON_OFFSET[2], allyOffsets[i * 2 + 1]
                            + ROW_OFFSET_Y + ICON_OFFSET[3]);
                    menuIconSprite.paint(graphics);
                }
            } else if (menuState != MENU_ROOT) {
                // Inside a sub-menu only the chosen command's icon shows. During target picking,
                // savedMenuState tells whether it came from skills, items or a plain attack.
                if (menuState == MENU_SKILL || (menuState == MENU_TARGET && savedMenuState == MENU_SKILL)) {
                    menuIconSprite.setFrame(6);
                } else if (menuState == MENU_ITEM || (menuState == MENU_TARGET && savedMenuState == MENU_ITEM)) {
                    menuIconSprite.setFrame(7);
                } else if (menuState == MENU_TARGET) {
                    menuIconSprite.setFrame(5);
                }
                menuIconSprite.setPosition(allyOffsets[currentAlly * 2] + ICON_OFFSET[2], allyOffsets[currentAlly
                        * 2 + 1]
                        + ROW_OFFSET_Y + ICON_OFFSET[3]);
                menuIconSprite.paint(graphics);
            } else if (shakeStep < 5) {
                // 图标展开动画
                for (int j = 4; j >= 0; j--) {
                    // For 5 frames, shakeStep indexes SHAKE_OFFSETS, pushing icons 1 and 2
                    // sideways and 3 and 4 up and down; icon 0 uses frame 5 throughout.
                    menuIconSprite.setFrame(j);
                    switch (j) {
                        case 0:

                            x = allyOffsets[currentAlly * 2];
                            y = allyOffsets[currentAlly * 2 + 1] + ROW_OFFSET_Y;
                            menuIconSprite.setFrame(5);
                            menuIconSprite.setPosition(x + ICON_OFFSET[j * 2], y + ICON_OFFSET[j * 2 + 1]);
                            break;
                        case 1:

                            x = allyOffsets[currentAlly * 2];
                            y = allyOffsets[currentAlly * 2 + 1] + ROW_OFFSET_Y;
                            menuIconSprite.setPosition(x + ICON_OFFSET[j * 2] - SHAKE_OFFSETS[shakeStep], y
                                    + ICON_OFFSET[j * 2 + 1]);
                            break;
                        case 2:

                            x = allyOffsets[currentAlly * 2];
                            y = allyOffsets[currentAlly * 2 + 1] + ROW_OFFSET_Y;
                            menuIconSprite.setPosition(x + ICON_OFFSET[j * 2] + SHAKE_OFFSETS[shakeStep], y
                                    + ICON_OFFSET[j * 2 + 1]);
                            break;
                        case 3:

                            x = allyOffsets[currentAlly * 2];
                            y = allyOffsets[currentAlly * 2 + 1] + ROW_OFFSET_Y;
                            menuIconSprite.setPosition(x + ICON_OFFSET[j * 2], y + ICON_OFFSET[j * 2 + 1]
                                    - SHAKE_OFFSETS[shakeStep]);
                            break;
                        case 4:

                            x = allyOffsets[currentAlly * 2];
                            y = allyOffsets[currentAlly * 2 + 1] + ROW_OFFSET_Y;
                            menuIconSprite.setPosition(x + ICON_OFFSET[j * 2], y + ICON_OFFSET[j * 2 + 1]
                                    + SHAKE_OFFSETS[shakeStep]);
                            break;
                        default:
                            break;
                    }
                    menuIconSprite.paint(graphics);
                }
                shakeStep++;
            } else {
                // After the opening animation, the selected option is drawn with frame option + 5
                // and the others with their plain frames.
                for (int j = 0; j < 5; j++) {
                    if (j == menuOption) {
                        menuIconSprite.setFrame(j + 5);
                        x = allyOffsets[currentAlly * 2];
                        y = allyOffsets[currentAlly * 2 + 1] + ROW_OFFSET_Y;
                        menuIconSprite.setPosition(x + ICON_OFFSET[j * 2], y + ICON_OFFSET[j * 2 + 1]);
                        menuIconSprite.paint(graphics);
                    } else {

                        menuIconSprite.setFrame(j);
                        x = allyOffsets[currentAlly * 2];
                        y = allyOffsets[currentAlly * 2 + 1] + ROW_OFFSET_Y;
                        menuIconSprite.setPosition(x + ICON_OFFSET[j * 2], y + ICON_OFFSET[j * 2 + 1]);
                        menuIconSprite.paint(graphics);
                    }
                }
            }
        }
    }

    // 绘制我方角色资料
    public void drawAllyRow(Graphics out, int index) {
        // Inactive portraits stack from the left, 15 pixels apart, each earlier slot 5 pixels
        // lower. The featured ally is drawn last, at the far right slot, so it overlaps them; its
        // HP and MP appear as two vertical bars with numbers.
        int slot = 0;
        for (int i = allyCount - 1; i >= 0; i--) {
            // Stats are clamped for every ally each time the panel is drawn.
            allies[i].clampStats();
            if (i != index) {
                allies[i].sprite.setFrame(1);
                allies[i].sprite.setPosition(2 + slot * 15,
                        (TitleScreen.offsetY + 200 - 66 + (allyCount - 1 - slot) * 5));
                allies[i].sprite.paint(out);
                slot++;
            }
        }
        // index must be a valid ally; the featured portrait uses frame 0 and sits at the highest
        // row.
        allies[index].sprite.setFrame(0);
        allies[index].sprite.setPosition(2 + (allyCount - 1) * 15, (TitleScreen.offsetY + 200 - 66));
        allies[index].sprite.paint(out);
        // The HP and MP bar frames sit 14 and 7 pixels left of panelX, resting on the band's
        // bottom edge.
        vbarSprite.setPosition(panelX - 14, (TitleScreen.offsetY + 200 - vbarSprite.getHeight()));
        vbarSprite.paint(out);
        vbarSprite.setPosition(panelX - 7, (TitleScreen.offsetY + 200 - vbarSprite.getHeight()));
        vbarSprite.paint(out);
        // Vertical bars grow upward from the frame's bottom inner row, with length vbar height
        // minus 2 at full value.
        drawBar(out, vbarHpSprite, allies[index].engine.getCurrentHp(), allies[index].getMaxHp(),
                panelX - 14 + 1, vbarSprite.getY() + vbarSprite.getHeight() - 1, vbarSprite
                        .getHeight() - 2, false);
        drawBar(out, vbarMpSprite, allies[index].engine.getMp(), allies[index].getMaxMp(),
                panelX - 7 + 1, vbarSprite.getY() + vbarSprite.getHeight() - 1, vbarSprite
                        .getHeight() - 2, false);
        // Anchor 36 (BOTTOM | LEFT) with vertical layout stacks the digits upward so they end at
        // the bar's top edge.
        drawNumber(out, numberWhite, allies[index].engine.getCurrentHp(), panelX - 14, vbarSprite
                .getY(), 0, 36, false);
        drawNumber(out, numberWhite, allies[index].engine.getMp(), panelX - 7, vbarSprite.getY(),
                0, 36, false);
    }

    // 技能列表

    void drawSkillPanel() {
        // Nothing is drawn for an ally with no skills.
        if (skillList.size() > 0) {
            drawSkillList(graphics, skillList, skillIconSprite, skillIndex, skillRow, skillColumns, skillRows,
                    cursorStep, 88, 19);
        }
    }

    public void drawSkillList(Graphics g, Vector skills, Sprite icons, int activeIndex, int rowIndex,
            int columns, int rows, int perRow, int panelW, int panelH) {
        // Draws one page row of up to columns entries, fewer on a partial last row. Example: 7
        // skills on row 2 of 3 show 7 % 3 = 1 entry, index 6, which is element 0.
        if (skills.size() > 0) {
            int index = 0, max = 0, i = 0;
            if (rowIndex == rows - 1) {
                if (skills.size() % columns != 0) {
                    max = skills.size() % columns;
                } else {
                    max = columns;
                }
            } else {
                max = columns;

            }
            SkillData skillData = null;
            for (i = 0; i < max; i++) {
                index = rowIndex * columns + i;
                // The same end-first reversal as selectCurrentSkill.
                skillData = (SkillData) skills.elementAt(skills.size() - 1 - index);
                // perRow is cursorStep (1), so each entry gets its own line, panelH (19) pixels
                // apart.
                int col = i % perRow;
                int row = i / perRow;
                g.setColor(0x00FFFFFF);

                if (activeIndex == index) {
                    g.drawRGB(iconPixels, 0, iconSize, panelX + icons.getWidth() + 2 + col * panelW,
                            panelY + row * panelH, iconSize, iconCount, true);
                    g.setColor(0x00FFCC33);
                }
                icons.setFrame(skillData.iconFrame);
                icons.setPosition(panelX + 2 + col * panelW, panelY + 1 + row * panelH);
                icons.paint(g);
                // Skills costing more MP than the choosing ally has are drawn grey, and handleKey
                // refuses them.
                if (allies[currentAlly].engine.getMp() < skillData.mpCost) {
                    g.setColor(0x666666);
                }
                g.drawString(((SkillData) skills.elementAt(skills.size() - 1 - index)).name,
                        panelX + icons.getWidth() + 3 + col * panelW, panelY + row * panelH, 20);
                // MP cost is right-aligned (anchor 24, TOP | RIGHT) with the digits overlapping by
                // 1 pixel (spacing -1).
                drawNumber(g, numberBlue, skillData.mpCost, panelX + icons.getWidth() + 76 + col
                        * panelW, panelY + 5 + row * panelH, -1, 24, true);
            }
            // The arrows show that rows exist above or below the one shown.
            if (rowIndex > 0) {
                updownSprite.setFrame(0);
                updownSprite.setPosition(panelX + 82, panelY - 3);
                updownSprite.paint(g);
            }
            if (rowIndex < rows - 1) {
                updownSprite.setFrame(1);
                updownSprite.setPosition(panelX + 82, TitleScreen.offsetY + 200 - updownSprite.getHeight());
                updownSprite.paint(g);
            }
        }
    }

    // 物品列表显示

    void drawItemList(Graphics g, Vector items, Sprite icons, int activeIndex, int rowIndex, int columns, int rows,
            int perRow, int panelW, int panelH) {
        // Same paging as drawSkillList but in forward order, with quantities taken from
        // itemCounts.
        if (items.size() > 0) {
            int index = 0, max = 0, i = 0;
            if (rowIndex == rows - 1) {
                if (items.size() % columns != 0) {
                    max = items.size() % columns;
                } else {
                    max = columns;
                }
            } else {
                max = columns;

            }
            for (i = 0; i < max; i++) {
                index = (rowIndex * columns + i);
                int col = i % perRow;
                int row = i / perRow;
                g.setColor(0x00FFFFFF);
                if (activeIndex == index) {
                    g.drawRGB(iconPixels, 0, iconSize, panelX + icons.getWidth() + 2 + col * panelW,
                            panelY + row * panelH, iconSize, iconCount, true);
                    g.setColor(0x00FFCC33);
                }
                // An item whose statIds lists the choosing ally's id is drawn grey, and handleKey
                // refuses it.
                ItemData data = (ItemData) items.elementAt(index);
                // 当前角色不可使用的物品显示为灰色
                if (data.statIds != null) {
                    for (int j = 0; j < data.statIds.length; j++) {
                        if (data.statIds[j] == allies[currentAlly].engine.id) {
                            g.setColor(0x666666);
                            break;
                        }
                    }
                }
                // The item's type selects the icon frame.
                icons.setFrame(data.type);
                icons.setPosition(panelX + 2 + col * panelW, panelY + 1 + row * panelH);
                icons.paint(g);

                g.drawString(data.name, panelX + icons.getWidth() + 3 + col * panelW, panelY + row * panelH,
                        20);
                // itemCounts must stay aligned with itemList.
                int count = ((Integer) itemCounts.elementAt(index)).intValue();
                drawNumber(g, numberWhite, count, panelX + icons.getWidth() + 76 + col * panelW, panelY
                        + 5 + row * panelH, -1, 24, true);
            }
            if (rowIndex > 0) {
                updownSprite.setFrame(0);
                updownSprite.setPosition(panelX + 82, panelY - 3);
                updownSprite.paint(g);
            }
            if (rowIndex < rows - 1) {
                updownSprite.setFrame(1);
                updownSprite.setPosition(panelX + 82, TitleScreen.offsetY + 200 - updownSprite.getHeight());
                updownSprite.paint(g);
            }
        }
    }

    // 攻击效果动画绘制
    void drawActionEffects()
    {
        // Plays the effect on the frame right after TURN_EXEC. It builds one Animator array with
        // the acting side first and the other side after, sets actor, highlighted and selected on
        // each, and attaches a hit reaction to hit targets. It then draws popups and fades
        // flashing monsters.
        int i;
        int baseX, baseY;
        // 我方行动
        if (actingSide == 0)
        {
            // effectTimer is positive only on that single frame.
            if (effectTimer > 0)
            {
                // A new player and target array are built each time the effect plays.
                EffectPlayer player = EffectPlayer.create(animId);
                Animator[] targets = new Animator[allyCount + monsterCount];

                // 我方
                for (i = 0; i < allyCount; i = (i + 1))
                {
                    targets[i] = allies[i].animation;
                    baseX = allies[i].getX(); baseY = allies[i].getY();
                    targets[i].setCenter(baseX + targets[i].getWidth() / 2, baseY + targets[i].getHeight() / 2);

                    // The actor flag follows actionOrder, not activeUnit.
                    if (i == actionOrder[actionIndex][1])
                    { targets[i].actor = true; } else { targets[i].actor = false; }
                    targets[i].highlighted = false;
                    targets[i].selected = false;

                }

                // Ally-side target types only set flags on the ally slots, and each case also
                // fills the monster half with plain entries.
                switch (targetType)
                {
                    case 1:
                    case 3:
                    case 7:
                        for (i = 0; i < allyCount; i = (i + 1))
                        { if (i == activeUnit.target)
                            { targets[i].highlighted = true;
                                targets[i].selected = true;
                            }
                        }
                        // 敌方
                        for (i = 0; i < monsterCount; i = (i + 1))
                        { targets[allyCount + i] = monsters[i].animation;
                            baseX = monsters[i].getX(); baseY = monsters[i].getY();
                            targets[allyCount + i].setCenter(baseX + targets[allyCount + i].getWidth() / 2, baseY + targets[allyCount + i].getHeight() / 2);
                            targets[allyCount + i].actor = false;
                            targets[allyCount + i].highlighted = false;
                            targets[allyCount + i].selected = false;
                        } break;
                    case 2:
                    case 4:
                        for (i = 0; i < allyCount; i = (i + 1)) { if (!isDead(allies[i]))
                            {
                                targets[i].highlighted = true;
                                targets[i].selected = true;
                            }
                        }
                        // 敌方
                        for (i = 0; i < monsterCount; i = (i + 1))
                        {
                            targets[allyCount + i] = monsters[i].animation;
                            baseX = monsters[i].getX(); baseY = monsters[i].getY();
                            targets[allyCount + i].setCenter(baseX + targets[allyCount + i].getWidth() / 2, baseY + targets[allyCount + i].getHeight() / 2);
                            targets[allyCount + i].actor = false; targets[allyCount + i].highlighted = false;
                            targets[allyCount + i].selected = false;
                        }

                        break;
                    case 5:
                        for (i = 0; i < monsterCount; i = (i + 1))
                        {
                            targets[allyCount + i] = monsters[i].animation;
                            baseX = monsters[i].getX(); baseY = monsters[i].getY();
                            targets[allyCount + i].setCenter(baseX + targets[allyCount + i].getWidth() / 2, baseY + targets[allyCount + i].getHeight() / 2);
                            targets[allyCount + i].actor = false;

                            // A hit single monster gets a reaction animation keyed by its raceId.
                            // If curItem is null and the skill is tinted, the reaction takes the
                            // skill's tint, unless skipEffects hides it.
                            if (i == activeUnit.target)
                            {
                                targets[allyCount + i].highlighted = true;
                                // 命中时附加受击动画
                                if (hitFlags[0])
                                {
                                    targets[allyCount + i].selected = true;
                                    // A new reaction animation is created for each hit target
                                    // every time the effect plays.
                                    Animator effectAnim = Animator.create(monsters[i].engine.raceId);
                                    if (EffectTable.skipEffects)
                                    { effectAnim.visible = false; } else if (curItem == null && curSkill.tinted)
                                    { effectAnim.setTint(curSkill.tint);
                                        effectAnim.setFlag(true); effectAnim.extraArg = curSkill.tintExtra;
                                    }
                                    targets[allyCount + i].attach(effectAnim);
                                }
                                else {targets[allyCount + i].selected = false;}
                            }
                            else { targets[allyCount + i].highlighted = false; targets[allyCount + i].selected = false; }
                        }
                        break;
                    case 6:
                        for (i = 0; i < monsterCount; i = (i + 1))
                        {
                            targets[allyCount + i] = monsters[i].animation; baseX = monsters[i].getX(); baseY = monsters[i].getY();
                            targets[allyCount + i].setCenter(baseX + targets[allyCount + i].getWidth() / 2, baseY + targets[allyCount + i].getHeight() / 2);
                            targets[allyCount + i].actor = false;
                            if (!isDead(monsters[i])) // 敌方存活
                            {
                                targets[allyCount + i].highlighted = true;
                                if (hitFlags[i]) {
                                    targets[allyCount + i].selected = true;
                                    Animator effectAnim = Animator.create(monsters[i].engine.raceId);
                                    if (EffectTable.skipEffects) {
                                        effectAnim.visible = false;
                                    } else if (!EffectTable.skipEffects && curItem == null && curSkill.tinted) {
                                        effectAnim.setTint(curSkill.tint);
                                        effectAnim.setFlag(true);
                                        effectAnim.extraArg = curSkill.tintExtra;
                                    }
                                    targets[allyCount + i].attach(effectAnim);
                                } else {
                                    targets[allyCount + i].selected = false;
                                }
                            }
                            else {
                                targets[allyCount + i].highlighted = false;
                                targets[allyCount + i].selected = false;
                            }
                        }
                        break;
                    default:
                        break;
                }
                player.setTargets(targets);
                // Translation is reset to the origin before the player draws, since
                // Graphics.translate adds to any existing offset.
                graphics.translate(0 - graphics.getTranslateX(), 0 - graphics.getTranslateY());
                player.play(RPGMIDlet.canvas, graphics, this);
                System.gc();
            }
        }
        else
        if (actingSide == 1 && effectTimer > 0)
        {
            // 敌方行动
            EffectPlayer player = EffectPlayer.create(animId);
            // For monster turns the monsters fill the front of the array and the allies follow.
            Animator[] targets = new Animator[monsterCount + allyCount];

            for (i = 0; i < monsterCount; i = (i + 1))
            {
                targets[i] = monsters[i].animation;
                baseX = monsters[i].getX(); baseY = monsters[i].getY();
                targets[i].setCenter(baseX + targets[i].getWidth() / 2, baseY + targets[i].getHeight() / 2);
                if (i == actionOrder[actionIndex][1]) { targets[i].actor = true; }
                else {targets[i].actor = false;}

                targets[i].highlighted = false;
                targets[i].selected = false;
            }

            // For a monster's action, types 1 and 2 put reactions on allies; types 5 and 8 and
            // type 6 only highlight monster slots.
            switch (targetType)
            {
                case 1: // 单个我方
                    for (i = 0; i < allyCount; i++)
                    {
                        targets[monsterCount + i] = allies[i].animation;
                        baseX = allies[i].getX(); baseY = allies[i].getY();
                        targets[monsterCount + i].setCenter(baseX + targets[monsterCount + i].getWidth() / 2, baseY + targets[monsterCount + i].getHeight() / 2);
                        targets[monsterCount + i].actor = false;

                        if (i == activeUnit.target)
                        {
                            targets[monsterCount + i].highlighted = true;

                            if (hitFlags[0])
                            {
                                targets[monsterCount + i].selected = true;
                                Animator effectAnim = Animator.create(allies[i].engine.raceId);
                                if (EffectTable.skipEffects)
                                { effectAnim.visible = false; } else if (!EffectTable.skipEffects && curSkill.tinted)
                                { effectAnim.setTint(curSkill.tint);
                                    effectAnim.setFlag(true); effectAnim.extraArg = curSkill.tintExtra;
                                }
                                targets[monsterCount + i].attach(effectAnim);
                            } else { targets[monsterCount + i].selected = false; }
                        }
                        else { targets[monsterCount + i].highlighted = false; targets[monsterCount + i].selected = false; }
                    }
                    break;
                case 2: // 我方全体
                    for (i = 0; i < allyCount; i = (i + 1))
                    {
                        targets[monsterCount + i] = allies[i].animation;
                        baseX = allies[i].getX(); baseY = allies[i].getY();
                        targets[monsterCount + i].setCenter(baseX + targets[monsterCount + i].getWidth() / 2, baseY + targets[monsterCount + i].getHeight() / 2);
                        targets[monsterCount + i].actor = false;

                        if (!isDead(allies[i]))
                        {
                            targets[monsterCount + i].highlighted = true;

                            if (hitFlags[i])
                            {
                                targets[monsterCount + i].selected = true;
                                Animator effectAnim = Animator.create(allies[i].engine.raceId);
                                if (EffectTable.skipEffects)
                                { effectAnim.visible = false; } else if (!EffectTable.skipEffects && curSkill.tinted)
                                { effectAnim.setTint(curSkill.tint);
                                    effectAnim.setFlag(true); effectAnim.extraArg = curSkill.tintExtra;
                                }
                                targets[monsterCount + i].attach(effectAnim);
                            }
                            else { targets[monsterCount + i].selected = false; }
                        }
                        else { targets[monsterCount + i].highlighted = false; targets[monsterCount + i].selected = false; }
                    }
                    break;
                case 5: // 单个敌人
                case 8:
                    for (i = 0; i < monsterCount; i = (i + 1))
                    {
                        // Single monster targets are flagged directly in the monster half of the
                        // array.
                        if (i == activeUnit.target)
                        {
                            targets[i].highlighted = true;
                            targets[i].selected = true;
                        }
                    }
                    // 我方
                    for (i = 0; i < allyCount; i = (i + 1))
                    { targets[monsterCount + i] = allies[i].animation;
                        baseX = allies[i].getX(); baseY = allies[i].getY();
                        targets[monsterCount + i].setCenter(baseX + targets[monsterCount + i].getWidth() / 2, baseY + targets[monsterCount + i].getHeight() / 2);
                        targets[monsterCount + i].actor = false;
                        targets[monsterCount + i].highlighted = false;
                        targets[monsterCount + i].selected = false;
                    }
                    break;
                case 6: // 全体敌人
                    for (i = 0; i < monsterCount; i = (i + 1)) { if (!isDead(monsters[i])) { targets[i].highlighted = true; targets[i].selected = true;
                    } }
                    // 我方
                    for (i = 0; i < allyCount; i = (i + 1))
                    {
                        targets[monsterCount + i] = allies[i].animation;
                        baseX = allies[i].getX(); baseY = allies[i].getY();
                        targets[monsterCount + i].setCenter(baseX + targets[monsterCount + i].getWidth() / 2, baseY + targets[monsterCount + i].getHeight() / 2);
                        targets[monsterCount + i].actor = false;
                        targets[monsterCount + i].highlighted = false;
                        targets[monsterCount + i].selected = false;
                    }
                    break;
                default:
                    break;
            }
            player.setTargets(targets);
            graphics.translate(0 - graphics.getTranslateX(), 0 - graphics.getTranslateY());
            player.play(RPGMIDlet.canvas, graphics, this);
            System.gc();
        }

        // 伤害浮字与敌人闪烁
        if (popupActive)
        { for (i = 0; i < popupCount; i++)
            { if (popupHits[i]) { drawDamageDigits(popups[i], popupDigits[i]); } else { drawMissIcon(popups[i]); } }
        }
        // Active popups show digits for hits and the miss mark for misses. During the fade only
        // immune marks show, so damage digits disappear when fading starts.
        if (popupsFading) { for (i = 0; i < popupCount; i++) { if (immuneFlags[i]) { drawImmuneIcon(popups[i]); } } }
        // Each frame, a flagged monster's tint gets white colour bits and loses 50 alpha; over 5
        // frames an opaque tint goes from 255 to 5, unless skipEffects hides the monster outright.
        for (i = 0; i < monsterCount; i = (i + 1))
        {
            if (flashTargets[i])
            {
                monsters[i].animation.setFlashing(true);
                if (EffectTable.skipEffects) { monsters[i].animation.visible = false; }
                else { monsters[i].animation.setFlag(true); int alpha = 0xFFFFFF | ((monsters[i].animation.tint >>> 24) - 50) << 24; monsters[i].animation.setTint(alpha); }
            }
        }
    }

    void handleInput() {

        // getKeyStates is read every frame, even when the repeat counter suppresses handling.
        int key = canvas.getKeyStates();
        // Input is handled only after more than 3 frames since the last non-zero key.
        if (++keyRepeatCount > 3) {
        	// With EffectTable.debugKeys set, GAME_B leaves the battle at once, and key state 35
        	// refills every ally's HP and MP.
        	if (EffectTable.debugKeys) {
                if (key == GameCanvas.GAME_B_PRESSED) {
                    finished = true;
                    exitBattle();
                }
                if (key == 35) {
                    for (int i = 0; i < allies.length; i++) {
                        allies[i].engine.setHp(allies[i].getMaxHp());
                        allies[i].engine.setMp(allies[i].getMaxMp());
                    }
                }
            }
            switch (mode) {
                case MODE_MENU: // 選單輸入
                    handleKey(key);
                    break;
                case MODE_ACTION:
                    // Key -7 or 42 turns auto battle off; the round in progress still completes,
                    // then the menu opens.
                    if ((key == -7 || key == 42) && autoBattle) {
                        autoBattle = false;
                    }
                    break;
                case MODE_VICTORY:
                    // Any key pages the log. Stepping past the last line ends the battle, and
                    // reaching levelUpIndex plays the level-up tune.
                    if (key != 0) {
                        if (++messageIndex > logLines.size() - 1) {
                            exitBattle();
                            System.gc();
                        }
                        if (messageIndex == levelUpIndex) {
                            playMusic("/sound/", LEVEL_UP_MIDI, 1);
                        }
                    }
                    break;
                default:
                    break;
            }
            if (key != 0) {
                keyRepeatCount = 0;
            }
        }
    }

    // 键盘输入

    void handleKey(int s) {
        // Keys are compared with the whole key-state mask, so a direction only matches when it is
        // the only key down.
        if (s == GameCanvas.UP_PRESSED) {
            switch (menuState) {
                case MENU_ROOT:
                    // Root options form a cross around 0: 4 above, 3 below, 2 left and 1 right. A
                    // key pressed from an outer option toward the centre returns to 0; otherwise
                    // the cursor jumps to the arm in that direction.
                    switch (menuOption) {
                        case 0:
                        case 1:
                        case 2:
                            menuOption = 4;
                            break;
                        case 3:
                            menuOption = 0;
                            break;
                        default:
                            break;
                    }
                    // Any move in the root menu drops a pending flee result.
                    if (awaitingResult == true) {
                        awaitingResult = false;
                    }
                    updateMenuText();
                    break;
                case MENU_TARGET:
                    // The monster cursor skips dead or inactive monsters and wraps around; at
                    // least one must still be targetable.
                    if (targetType == 5) {
                        do {
                            targetIndex--;
                            if (targetIndex < 0) {
                                targetIndex = monsterCount - 1;
                            }
                        } while (isDead(monsters[targetIndex]) || !monsters[targetIndex].animation.isActive());
                    } else if (targetType == 1 || targetType == 3) {
                        targetIndex--;
                        if (targetIndex < 0) {
                            targetIndex = allyCount - 1;
                        }
                    } else if (targetType == 7) {
                        targetIndex = currentAlly;
                    }
                    updateMenuText();
                    break;
                case MENU_SKILL:
                    // Both branches step back one entry while cursorStep is 1. Going below 0 wraps
                    // to the last skill and the last row.
                    if (skillIndex > 0 && (skillIndex) % skillColumns == 0) {
                        skillIndex--;
                    } else {
                        skillIndex -= cursorStep;
                    }
                    if (skillIndex < 0) {
                        skillIndex = skillCount - 1;
                        skillRow = skillRows - 1;
                    } else {
                        skillRow = skillIndex / skillColumns;
                    }
                    scrollX = TEXT_POS[2];
                    break;
                case MENU_ITEM:
                    // Going above the first item wraps to the last item and the last row.
                    itemIndex -= cursorStep;
                    if (itemIndex < 0) {
                        itemIndex = itemCount - 1;
                        itemRow = itemRows - 1;
                    } else {
                        itemRow = itemIndex / itemColumns;
                    }
                    scrollX = TEXT_POS[2];
                    break;
                default:
                    break;
            }
        } else if (s == GameCanvas.DOWN_PRESSED) {
            switch (menuState) {
                case MENU_ROOT:
                    switch (menuOption) {
                        case 0:
                        case 1:
                        case 2:
                            menuOption = 3;
                            break;
                        case 4:
                            menuOption = 0;
                            break;
                        default:
                            break;
                    }
                    if (awaitingResult == true) {
                        awaitingResult = false;
                    }
                    updateMenuText();
                    break;
                case MENU_TARGET:
                    if (targetType == 5) {
                        do {
                            targetIndex++;
                            if (targetIndex > monsterCount - 1) {
                                targetIndex = 0;
                            }
                        } while (isDead(monsters[targetIndex]) || !monsters[targetIndex].animation.isActive());
                    } else if (targetType == 1 || targetType == 3) { // 单目标
                        targetIndex++;
                        if (targetIndex > allyCount - 1) {
                            targetIndex = 0;
                        }
                    } else if (targetType == 7) {
                        targetIndex = currentAlly;
                    }
                    updateMenuText();
                    break;
                case MENU_SKILL:
                    // Moving past the last skill wraps to index 0 and row 0.
                    if (skillIndex > 0 && (skillIndex + 1) % skillColumns == 0) {
                        skillIndex++;
                    } else {
                        skillIndex += cursorStep;
                    }
                    if (skillIndex > skillCount - 1) {
                        skillIndex = 0;
                        skillRow = 0;
                    } else {
                        skillRow = skillIndex / skillColumns;
                    }
                    scrollX = TEXT_POS[2];
                    break;
                case MENU_ITEM:
                    itemIndex += cursorStep;
                    if (itemIndex > itemCount - 1) {
                        itemIndex = 0;
                        itemRow = 0;
                    } else {
                        itemRow = itemIndex / itemColumns;
                    }
                    scrollX = TEXT_POS[2];
                    break;
                default:
                    break;
            }

        } else if (s == GameCanvas.LEFT_PRESSED) {
            switch (menuState) {
                case MENU_ROOT:
                    switch (menuOption) {
                        case 0:
                        case 3:
                        case 4:
                            menuOption = 2;
                            break;
                        case 1:
                            menuOption = 0;
                            break;
                        default:
                            break;
                    }
                    if (awaitingResult == true) {
                        awaitingResult = false;
                    }
                    updateMenuText();
                    break;
                case MENU_TARGET:
                    if (targetType == 5) {
                        do {
                            targetIndex--;
                            if (targetIndex < 0) {
                                targetIndex = monsterCount - 1;
                            }
                        } while (isDead(monsters[targetIndex]) || !monsters[targetIndex].animation.isActive());
                    } else if (targetType == 1 || targetType == 3) {
                        targetIndex--;
                        if (targetIndex < 0) {
                            targetIndex = allyCount - 1;
                        }
                    } else if (targetType == 7) {
                        targetIndex = currentAlly;
                    }
                    updateMenuText();
                    break;
                case MENU_SKILL:
                    // Left and right stop at the ends of the list instead of wrapping.
                    skillIndex--;
                    if (skillIndex < 0) {
                        skillIndex = 0;
                        skillRow = 0;
                    } else {
                        skillRow = skillIndex / skillColumns;
                    }
                    break;
                case MENU_ITEM:
                    itemIndex--;
                    if (itemIndex < 0) {
                        itemIndex = 0;
                        itemRow = 0;
                    } else {
                        itemRow = itemIndex / itemColumns;
                    }
                    break;
                default:
                    break;
            }
        } else if (s == GameCanvas.RIGHT_PRESSED) {
            switch (menuState) {
                case MENU_ROOT:
                    switch (menuOption) {
                        case 0:
                        case 3:
                        case 4:
                            menuOption = 1;
                            break;
                        case 2:
                            menuOption = 0;
                            break;
                        default:
                            break;
                    }
                    if (awaitingResult == true) {
                        awaitingResult = false;
                    }
                    updateMenuText();
                    break;
                case MENU_TARGET:
                    if (targetType == 5) {
                        do {
                            targetIndex++;
                            if (targetIndex > monsterCount - 1) {
                                targetIndex = 0;
                            }
                        } while (isDead(monsters[targetIndex]) || !monsters[targetIndex].animation.isActive());
                    } else if (targetType == 1 || targetType == 3) {
                        targetIndex++;
                        if (targetIndex > allyCount - 1) {
                            targetIndex = 0;
                        }
                    } else if (targetType == 7) {
                        targetIndex = currentAlly;
                    }
                    updateMenuText();
                    break;
                case MENU_SKILL:
                    // Moving right stops at the last skill, whose row is skillRows - 1.
                    skillIndex++;
                    if (skillIndex > skillCount - 1) {
                        skillIndex = skillCount - 1;
                        skillRow = skillRows - 1;
                    } else {
                        skillRow = skillIndex / skillColumns;
                    }
                    break;
                case MENU_ITEM:
                    itemIndex++;
                    if (itemIndex > itemCount - 1) {
                        itemIndex = itemCount - 1;
                        itemRow = itemRows - 1;
                    } else {
                        itemRow = itemIndex / itemColumns;
                    }
                    break;
                default:
                    break;
            }
        } else if (s == -7 || s == 42) {
            // 取消=返回上一级
            switch (menuState) {
                case MENU_ROOT:
                    // Cancelling at the root steps back to the previous ally who can act and
                    // resets that ally's menu. If that ally had queued an item, it goes back to
                    // the inventory, since choosing it removed it.
                    if (currentAlly > 0) {
                        int prev = currentAlly;
                        while (--prev >= 0 && (!isAlive(allies[prev]) || isDead(allies[prev]))) {
                        }
                        if (prev >= 0) {
                            currentAlly = prev;
                            menuOption = 0;
                            shakeStep = 0;
                            // 退还已选的道具
                            if (allies[currentAlly].state == 2) {
                                inventory.addById(RPGMIDlet.instance.inventory.getItemData(allies[currentAlly].actionId).id, 1);
                            }
                        }
                    }
                    updateMenuText();
                    break;
                case MENU_TARGET:
                    // Cancelling a target returns to the layer it came from; panelMode takes the
                    // same value so the list reopens.
                    menuState = savedMenuState;
                    panelMode = menuState;
                    updateMenuText();
                    break;
                case MENU_SKILL:
                case MENU_ITEM:
                    // Leaving a list returns to the root, and panelMode becomes PANEL_NONE.
                    menuState = MENU_ROOT;
                    panelMode = menuState;
                    updateMenuText();
                    break;
                default:
                    break;
            }
        } else if (s == GameCanvas.FIRE_PRESSED || s == -6) {
            // 选菜单=确认选项
            savedMenuState = menuState;
            switch (menuState) {
                case MENU_ROOT:

                    switch (menuOption) {
                        case 0:
                            // An attack starts on the first targetable monster; the loop needs one
                            // to exist.
                            targetIndex = 0;
                            while (isDead(monsters[targetIndex]) || !monsters[targetIndex].animation.isActive()) {
                                targetIndex++;
                            }
                            targetType = 5;
                            menuState = MENU_TARGET;
                            updateMenuText();
                            break;
                        case 1:
                            menuState = MENU_SKILL;
                            panelMode = PANEL_SKILL;
                            loadUnitSkills(currentAlly);
                            if (skillList.size() > 0) {
                                updateMenuText();
                            }
                            break;
                        case 2:
                            menuState = MENU_ITEM;
                            panelMode = PANEL_ITEM;
                            loadItemList();
                            if (itemList.size() > 0) {
                                updateMenuText();
                            }
                            break;
                        case 3:
                            // awaitingResult is set even when fleeing is blocked; only the prepare
                            // text appears then, and the menu stays open.
                            awaitingResult = true;
                            if (fleeBlocked) {
                                try {
                                    message = Strings.getPrepareText();
                                } catch (Exception e) {
                                }
                                break;
                            }
                            awaitingResult = true;
                            // The party's flee is rolled once here. Every ally gets state 3, so in
                            // TURN_PICK they only end their turns.
                            fleeSucceeds = AttackCalculator.rollFlee(allies, monsters);
                            for (int i = 0; i < allyCount; i++) {
                                allies[i].state = 3;
                            }
                            enterMode(MODE_ACTION);
                            break;
                        case 4:
                            // Auto battle resets every ally to the default action aimed at index
                            // 0; TURN_PICK moves a dead target onward.
                            autoBattle = true;
                            for (int i = 0; i < allyCount; i++) {
                                allies[i].state = 0;
                                allies[i].actionId = allies[i].engine.getDefaultAction();
                                allies[i].target = 0;
                            }
                            enterMode(MODE_ACTION);
                            break;
                        default:
                            break;
                    }
                    break;
                case MENU_TARGET:
                {

                    // The root option (0 attack, 1 skill, 2 item) becomes the unit's state. An
                    // invalid target breaks out while still in TARGET, with savedMenuState
                    // pointing at the list: a dead target for types 1 and 7, or a living one for
                    // type 3.
                    PartyView unit = allies[currentAlly];
                    unit.state = (byte) menuOption;
                    unit.target = targetIndex;

                    // Item target checks cover types 1 and 3 only; skills also check type 7,
                    // forcing the target to the acting ally.
                    if (unit.state == 2) {

                        if (curItem.targetType == 1) {
                            if (isDead(allies[targetIndex])) {
                                message = Strings.getInvalidTargetText();
                                savedMenuState = MENU_ITEM;
                                break;
                            }
                        } else if (curItem.targetType == 3 && !isDead(allies[targetIndex])) {
                            message = Strings.getInvalidTargetText();
                            savedMenuState = MENU_ITEM;
                            break;
                        }
                    } else if (unit.state == 1) {
                        if (curSkill.targetType == 1) {
                            if (isDead(allies[targetIndex])) {
                                message = Strings.getInvalidTargetText();
                                savedMenuState = MENU_SKILL;
                                break;
                            }
                        } else if (curSkill.targetType == 3) {
                            if (!isDead(allies[targetIndex])) {
                                message = Strings.getInvalidTargetText();
                                savedMenuState = MENU_SKILL;
                                break;
                            }
                        } else if (curSkill.targetType == 7) {
                            targetIndex = currentAlly;
                            unit.target = targetIndex;

                            if (isDead(allies[targetIndex])) {
                                message = Strings.getInvalidTargetText();
                                savedMenuState = MENU_SKILL;
                                break;
                            }
                        }
                    }

                    // The chosen item leaves the inventory now and comes back when MODE_ACTION
                    // starts, so later allies see the reduced count. The item or skill reference
                    // is cleared once its id is stored.
                    if (unit.state == 2) {
                        inventory.removeItem(curItem.id, 1);
                        unit.actionId = curItem.id;
                        curItem = null;
                    } else if (unit.state == 0) {
                        unit.actionId = unit.engine.getDefaultAction();
                    } else if (unit.state == 1) {
                        unit.actionId = curSkill.skillId;
                        curSkill = null;
                    }

                    // 切换到下一个可行动的角色
                    do {
                        // Moves to the next ally who can act; after the last one the round starts
                        // through enterMode(MODE_ACTION). The menu fields below are still reset on
                        // return.
                        menuState = MENU_ROOT;
                        if (currentAlly == allyCount - 1) {
                            enterMode(MODE_ACTION);
                            break;
                        }
                        currentAlly++;
                        shakeStep = 0;
                    } while (!isAlive(allies[currentAlly]) || isDead(allies[currentAlly]));
                    updateMenuText();
                    menuOption = 0;
                    panelMode = menuState;
                    break;
                }
                case MENU_SKILL:
                    // Skills cost more MP than the ally has leave the menu unchanged.
                    if (skillList.size() > 0) {
                        selectCurrentSkill();
                        if (allies[currentAlly].engine.getMp() >= curSkill.mpCost) {
                            targetIndex = 0;

                            if (targetType == 5) {
                                while (isDead(monsters[targetIndex]) || !monsters[targetIndex].animation.isActive()) {
                                    targetIndex++;
                                }
                            }
                            menuState = MENU_TARGET;
                            updateMenuText();
                        }
                    }
                    break;
                case MENU_ITEM:
                    if (itemList.size() > 0) {
                        // An item whose statIds lists the ally's id cannot be used by that ally
                        // and leaves the menu unchanged.
                        boolean canUse = true;
                        ItemData item = (ItemData) itemList.elementAt(itemIndex);
                        if (item.statIds != null) {
                            for (int i = 0; i < item.statIds.length; i++) {
                                if (item.statIds[i] == allies[currentAlly].engine.id) {
                                    canUse = false;
                                    break;
                                }
                            }
                        }
                        if (canUse) {
                            selectCurrentItem();
                            targetIndex = 0;

                            if (targetType == 5) {
                                while (isDead(monsters[targetIndex]) || !monsters[targetIndex].animation.isActive()) {
                                    targetIndex++;
                                }
                            }
                            menuState = MENU_TARGET;
                            updateMenuText();
                            panelMode = PANEL_NONE;
                        }
                    }
                    break;
                default:
                    break;
            }

        }
    }

    boolean isDead(PartyView unit) {
        // Treats getMode() == 2 as dead. pickRandomTarget and the item refund test the same value
        // directly.
        if (unit.getMode() == 2)
            return true;
        return false;
    }

    // 存活检测

    boolean isAlive(PartyView unit) {
        // Here alive means present and visible, the condition for acting. HP is not checked, so
        // callers pair it with isDead.
        if (unit == null)
            return false;
        if (!unit.isVisible())
            return false;
        return true;
    }

    void tickPhase() {
        // The menu only animates. The action phase animates and advances the turn. The result
        // phase counts 41 frames (fadeStep passing 40) before leaving.
        switch (mode) {
            case MODE_MENU:
                advanceAnim();
                break;
            case MODE_ACTION:
                advanceAnim();
                runTurn();
                break;
            case MODE_RESULT:
                if (++fadeStep > 40) {
                    exitBattle();
                    System.gc();
                }

                break;
            default:
                break;
        }
    }

//================ 游戏主循环 ===================
//
    public void run() {

        // Loading: one stage per pass, each followed by a flush, until stage 10 changes the mode.
        while (mode == MODE_INIT) {
            if (RPGMIDlet.waitingForKey) {
                RPGMIDlet.showPressKeyScreen(35);
                continue;
            }
            loadNextStep();
            drawBackground();
            canvas.flushGraphics();
        }

        // Restores the battle band clip before the main loop.
        graphics.setClip(0, TitleScreen.offsetY, TitleScreen.screenWidth, 200);

        System.gc();
        // Main loop. While RPGMIDlet.waitingForKey is set, the loop only shows the press-key
        // screen.
        while (!exitRequested) {
            if (RPGMIDlet.waitingForKey) {
                RPGMIDlet.showPressKeyScreen(36);
                continue;
            }
            // An exception skips only the rest of that frame, so the loop continues with the next
            // frame.
            try {

                switch (mode) {
                    case MODE_MENU:
                    case MODE_ACTION:
                    case MODE_VICTORY:
                        drawFrame();
                        break;
                    case MODE_RESULT:
                        drawResult();
                        break;
                    default:
                        break;
                }
                tickPhase();
                handleInput();
                canvas.flushGraphics();
                Thread.sleep(FRAME_DELAY_MS);

            } catch (Exception e) {
                System.err.println("run err!");
            }
        }
        // The full-screen clip is restored for whatever draws after the battle.
        graphics.setClip(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
    }

    // 行动顺序
    private void sortTurnOrder(byte sortType) {
        // Types: 0 sorts by descending speed, 1 shuffles, 2 rebuilds allies-first with varied
        // speeds, and 3 rebuilds monsters-first with varied speeds. Bubble sort swaps only on a
        // strictly lower key, so equal keys keep their order.
        int temp = 0;
        switch (sortType) {
            case 0:
                // 按速度降序冒泡排序
                for (int i = 0; i < actionCount - 1; i++) {
                    for (int j = 0; j < actionCount - 1 - i; j++) {
                        if (actionOrder[j][2] < actionOrder[j + 1][2]) {
                            temp = actionOrder[j][0];
                            actionOrder[j][0] = actionOrder[j + 1][0];
                            actionOrder[j + 1][0] = temp;
                            temp = actionOrder[j][1];
                            actionOrder[j][1] = actionOrder[j + 1][1];
                            actionOrder[j + 1][1] = temp;
                            temp = actionOrder[j][2];
                            actionOrder[j][2] = actionOrder[j + 1][2];
                            actionOrder[j + 1][2] = temp;
                        }
                    }
                }
                break;

            case 1:
                // 随机打乱顺序
                for (int i = 0; i < actionCount; i++) {
                    // A slot whose key is still 0 counts as free, so this fills every slot only
                    // when each unit's turn speed is non-zero.
                    actionOrder[i][2] = 0;
                }
                for (int i = 0; i < actionCount; i++) {
                    int pos = (random.nextInt() >>> 16) % actionCount;

                    // A taken slot moves the unit on to the next free slot, wrapping to the start.
                    while (actionOrder[pos][2] != 0) {
                        pos = (pos + 1) % actionCount;
                    }
                    if (i < allyCount) {
                        actionOrder[pos][0] = 0;
                        actionOrder[pos][1] = i;
                        actionOrder[pos][2] = allies[i].getTurnSpeed();
                    } else {
                        actionOrder[pos][0] = 1;
                        actionOrder[pos][1] = (i - allyCount);
                        actionOrder[pos][2] = monsters[i - allyCount].getTurnSpeed();
                    }
                }
                break;

            case 2:
                // 我方在前，速度±20%浮动
                for (int i = 0; i < actionCount; i++) {
                    // Each speed is varied by a random -20 to +20 percent. Speed 50 with a
                    // remainder of 37 gives 50 + 50 * 17 / 100 = 58.
                    if (i < allyCount) {
                        actionOrder[i][0] = 0;
                        actionOrder[i][1] = i;
                        actionOrder[i][2] = allies[i].getTurnSpeed();
                        actionOrder[i][2] += ((actionOrder[i][2] * (((random.nextInt() >>> 16) % 41) - 20)) / 100);
                    } else {
                        actionOrder[i][0] = 1;
                        actionOrder[i][1] = (i - allyCount);
                        actionOrder[i][2] = monsters[i - allyCount].getTurnSpeed();
                        actionOrder[i][2] += ((actionOrder[i][2] * (((random.nextInt() >>> 16) % 41) - 20)) / 100);
                    }
                }
                break;
            case 3:
                // 敌方在前，速度±20%浮动
                for (int i = 0; i < actionCount; i++) {

                    // Same as type 2, but monsters fill the first slots.
                    if (i < monsterCount) {
                        actionOrder[i][0] = 1;
                        actionOrder[i][1] = i;
                        actionOrder[i][2] = monsters[i].getTurnSpeed();
                        actionOrder[i][2] += ((actionOrder[i][2] * (((random.nextInt() >>> 16) % 41) - 20)) / 100);
                    } else {
                        actionOrder[i][0] = 0;
                        actionOrder[i][1] = (i - monsterCount);
                        actionOrder[i][2] = allies[(i - monsterCount)].getTurnSpeed();
                        actionOrder[i][2] += ((actionOrder[i][2] * (((random.nextInt() >>> 16) % 41) - 20)) / 100);
                    }
                }
                break;
            default:
                break;
        }
    }

    // 开始播放背景音乐

    public void playMusic(String musicPath, String fileName, int times) {
        // Nothing plays while sound is off. Otherwise any current player is stopped and closed
        // before the new one starts.
        if (OptionsMenu.soundOn) {
            stopMusic();
            try {
                // A missing resource yields null, and no player is made.
                InputStream is = Runtime.getRuntime().getClass().getResourceAsStream(musicPath + fileName);
                if (is != null) {
                    bgMusic = Manager.createPlayer(is, "audio/midi");
                    bgMusic.prefetch();
                    // The loop count comes from the caller: -1 loops without end under MMAPI, and
                    // 1 plays once.
                    bgMusic.setLoopCount(times);
                    ((VolumeControl) bgMusic.getControl("VolumeControl")).setLevel(OptionsMenu.getVolume());
                    bgMusic.start();

                    // The stream is closed once the player has started.
                    is.close();
                }
            } catch (Exception e) {
                System.err.println("load background music err " + fileName);
                e.printStackTrace();
            }
        }
    }

    public void setBanner(String imgPath) {
        // Loads the backdrop only if the field is still null, so a second call keeps the first
        // image.
        banner = loadSprite(banner, "", imgPath, 0, 0);
        // The backdrop's right edge is placed on the screen's right edge, at height BASE_Y.
        banner.setPosition(0 + (TitleScreen.screenWidth - banner.getWidth()), BASE_Y);
    }

    // 加载精灵

    public static Sprite loadSprite(Sprite sprite, String path, String fileName, int frameX, int frameY) {
        // Returns a sprite that already exists, so each field loads its image once. Otherwise it
        // loads /images/ + path + fileName, cut into frameX by frameY frames when both are at
        // least 1. A failed load prints the file name and returns null.
        if (sprite != null)
            return sprite;
        StringBuffer sb = new StringBuffer();
        sb.append("/images/");
        sb.append(path);
        sb.append(fileName);
        Sprite result = null;
        try {
            if (frameX >= 1 && frameY >= 1) {
                result = new Sprite(Image.createImage(sb.toString()), frameX, frameY);
            } else {
                result = new Sprite(Image.createImage(sb.toString()));
            }
        } catch (Exception e) {
            System.out.println("" + fileName + "");
        }
        return result;
    }

    // 画出长条生命体力条

    public void drawBar(Graphics g, Sprite s, int value, int max, int startX, int startY,
            int width, boolean isHrz) {
        // Fills value/max of width pixels, one sprite copy per pixel. Width 30, value 45 and max
        // 100 give 30 * 4500 / 10000 = 13. max must be non-zero, because this runs before the
        // zero-value return.
        int size = width * (10000 * value / max) / 10000;
        int i = 0;
        // A value of 0 draws nothing, not even end caps.
        if (value == 0)
            return;
        if (isHrz) {
            for (i = startX; i < size + startX; i++) {
                if (i == startX) {
                    s.setFrame(0);
                } else if (i == size + startX - 1) {
                    s.setFrame(2);
                } else {
                    s.setFrame(1);
                }
                s.setPosition(i, startY);
                s.paint(g);
            }
        } else {
            // Vertical bars run upward from startY - 1, with frame 0 at the top, frame 2 at the
            // bottom and frame 1 between.
            for (i = startY - size; i < startY; i++) {
                if (i == startY - size) {
                    s.setFrame(0);
                } else if (i == startY - 1) {
                    s.setFrame(2);
                } else {
                    s.setFrame(1);
                }
                s.setPosition(startX, i);
                s.paint(g);
            }
        }
    }

    // 产生纯色填入用数组

    public int[] createFilledArray(int width, int height, int value) {
        // Rows run one after another, width entries each; drawRGB callers pass width as the scan
        // length.
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = value;
        }
        return pixels;
    }

    // 绘制伤害数字

    void drawDamageDigits(int[] data, int[] digits) {
        // Negative values use green digits and others white; a critical uses the large digits
        // regardless of sign.
        Sprite si = null;
        if (data[0] >= 0) {
            si = numberWhiteM;
        } else if (data[0] < 0) {
            si = numberGreen;
        }
        if (lastCritical) {
            si = numberLarge;
        }
        int[] targets = getBounceHeights(data[3], data[4]);
        if (targets == null)
            return;
        // Digit i, counted from the ones digit, is drawn right-aligned i digit widths left of x,
        // raised by three times its bounce height for the current frame.
        for (int i = data[3]; i >= 1; i--) {
            int width = si.getWidth() * i;
            drawNumber(graphics, si, digits[i], data[1] - width, data[2] - targets[i - 1]
                    * 3, 0, 24, true);
        }
    }

    void drawMissIcon(int[] data) {
        // Single-mark popups use table 0, and the miss mark is centred on x.
        int[] targets = getBounceHeights(0, data[4]);
        if (targets == null)
            return;
        missSprite.setPosition(data[1] - missSprite.getWidth() / 2, data[2] - targets[0] * 3);
        missSprite.paint(graphics);
    }

    void drawImmuneIcon(int[] data) {
        int[] targets = getBounceHeights(0, data[4]);
        if (targets == null)
            return;
        immuneSprite.setPosition(data[1] - immuneSprite.getWidth() / 2, data[2] - targets[0] * 3);
        immuneSprite.paint(graphics);
    }

    // 浮字各位数字在各帧的跳动高度

    public int[] getBounceHeights(int effectType, int frameIndex) {
        // Heights per digit for frames 14 down to 1. Entry 0 is the ones digit, because
        // drawDamageDigits reads targets[i - 1] for digit i. Digit counts outside 0 to 4, or frame
        // 0, give null, and nothing is drawn.
        switch (effectType) {
            case 0:
                // Tables 0 and 1 are the same: a small hop at frames 10 to 8 and at 6 and 4.
                switch (frameIndex) {
                    case 1:
                        return new int[] { 0 };
                    case 2:
                        return new int[] { 0 };
                    case 3:
                        return new int[] { 0 };
                    case 4:
                        return new int[] { 1 };
                    case 5:
                        return new int[] { 0 };
                    case 6:
                        return new int[] { 1 };
                    case 7:
                        return new int[] { 0 };
                    case 8:
                        return new int[] { 1 };
                    case 9:
                        return new int[] { 2 };
                    case 10:
                        return new int[] { 1 };
                    case 11:
                        return new int[] { 0 };
                    case 12:
                        return new int[] { 0 };
                    case 13:
                        return new int[] { 0 };
                    case 14:
                        return new int[] { 0 };
                    default:
                        break;
                }
                break;
            case 1:
                switch (frameIndex) {
                    case 1:
                        return new int[] { 0 };
                    case 2:
                        return new int[] { 0 };
                    case 3:
                        return new int[] { 0 };
                    case 4:
                        return new int[] { 1 };
                    case 5:
                        return new int[] { 0 };
                    case 6:
                        return new int[] { 1 };
                    case 7:
                        return new int[] { 0 };
                    case 8:
                        return new int[] { 1 };
                    case 9:
                        return new int[] { 2 };
                    case 10:
                        return new int[] { 1 };
                    case 11:
                        return new int[] { 0 };
                    case 12:
                        return new int[] { 0 };
                    case 13:
                        return new int[] { 0 };
                    case 14:
                        return new int[] { 0 };
                    default:
                        break;
                }
                break;
            case 2:
                // Read in countdown order, the tens digit rises first (frame 12 is {0, 1}) and the
                // ones digit follows, so the hop runs right to left across the number.
                switch (frameIndex) {
                    case 1:
                        return new int[] { 0, 0 };
                    case 2:
                        return new int[] { 0, 0 };
                    case 3:
                        return new int[] { 0, 0 };
                    case 4:
                        return new int[] { 0, 0 };
                    case 5:
                        return new int[] { 1, 0 };
                    case 6:
                        return new int[] { 0, 1 };
                    case 7:
                        return new int[] { 1, 0 };
                    case 8:
                        return new int[] { 2, 1 };
                    case 9:
                        return new int[] { 3, 2 };
                    case 10:
                        return new int[] { 2, 3 };
                    case 11:
                        return new int[] { 1, 2 };
                    case 12:
                        return new int[] { 0, 1 };
                    case 13:
                        return new int[] { 0, 0 };
                    case 14:
                        return new int[] { 0, 0 };
                    default:
                        break;
                }
                break;
            case 3:
                switch (frameIndex) {
                    case 1:
                        return new int[] { 0, 0, 0 };
                    case 2:
                        return new int[] { 0, 0, 0 };
                    case 3:
                        return new int[] { 0, 0, 0 };
                    case 4:
                        return new int[] { 0, 0, 0 };
                    case 5:
                        return new int[] { 1, 0, 0 };
                    case 6:
                        return new int[] { 0, 1, 0 };
                    case 7:
                        return new int[] { 1, 0, 1 };
                    case 8:
                        return new int[] { 0, 1, 0 };
                    case 9:
                        return new int[] { 1, 0, 1 };
                    case 10:
                        return new int[] { 2, 1, 0 };
                    case 11:
                        return new int[] { 3, 2, 1 };
                    case 12:
                        return new int[] { 2, 3, 2 };
                    case 13:
                        return new int[] { 1, 2, 3 };
                    case 14:
                        return new int[] { 0, 1, 2 };
                    default:
                        break;
                }
                break;
            case 4:
                switch (frameIndex) {
                    case 1:
                        return new int[] { 0, 0, 0, 0 };
                    case 2:
                        return new int[] { 0, 0, 0, 0 };
                    case 3:
                        return new int[] { 0, 0, 0, 0 };
                    case 4:
                        return new int[] { 0, 0, 0, 0 };
                    case 5:
                        return new int[] { 1, 0, 0, 0 };
                    case 6:
                        return new int[] { 0, 1, 0, 1 };
                    case 7:
                        return new int[] { 1, 0, 1, 0 };
                    case 8:
                        return new int[] { 0, 1, 0, 1 };
                    case 9:
                        return new int[] { 1, 0, 1, 0 };
                    case 10:
                        return new int[] { 2, 1, 0, 1 };
                    case 11:
                        return new int[] { 3, 2, 1, 0 };
                    case 12:
                        return new int[] { 2, 3, 2, 1 };
                    case 13:
                        return new int[] { 1, 2, 3, 2 };
                    case 14:
                        return new int[] { 0, 1, 2, 3 };
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return null;
    }

    // 产生2的次方数字

    public int powerOfTwo(int e) {
        // Returns 2 to the power e - 1: e = 4 gives 8, and e of 1 or less gives 1.
        int result = 1;
        for (int i = 0; i < e - 1; i++) {
            result *= 2;
        }
        return result;
    }

    // 用数字位图绘制整数（align 为 Graphics 锚点组合）

    public void drawNumber(Graphics g, Sprite s, int num, int startX, int startY, int spacing,
            int align, boolean isHrz) {
        // Counts digits, places the block by anchor, then draws each digit frame in turn. Example:
        // value 25 with 7-pixel digits, spacing -1 and anchor 24 starts at startX - 12 and draws
        // frames 2 and 5, 6 pixels apart.
        int seed = 0;
        int size = 0;
        int i = 0;
        int n = num;
        int x = startX;
        int y = startY;
        int z = 0;
        // 计算位数
        do {
            seed++;
            n /= 10;
        } while (n != 0);
        size = seed;
        n = num;
        // Anchors are Graphics constants combined: 1 HCENTER, 2 VCENTER, 4 LEFT, 8 RIGHT, 16 TOP,
        // 32 BOTTOM. Any other value leaves the start point unchanged.
        switch (align) {
            case 3:
                if (isHrz) {
                    x = startX - size * (s.getWidth() + spacing) / 2;
                    y = startY - s.getHeight() / 2;
                } else {
                    x = startX - s.getWidth() / 2;
                    y = startY - size * (s.getHeight() + spacing) / 2;
                }
                break;
            case 6:
                if (isHrz) {
                    x = startX;
                    y = startY - s.getHeight() / 2;
                } else {
                    x = startX;
                    y = startY - size * (s.getHeight() + spacing) / 2;
                }
                break;
            case 10:
                if (isHrz) {
                    x = startX - size * (s.getWidth() + spacing);
                    y = startY - s.getHeight() / 2;
                } else {
                    x = startX - s.getWidth();
                    y = startY - size * (s.getHeight() + spacing) / 2;
                }
                break;
            case 17:
                if (isHrz) {
                    x = startX - size * (s.getWidth() + spacing) / 2;
                    y = startY;
                } else {
                    x = startX - s.getWidth() / 2;
                    y = startY;
                }
                break;
            case 20:
                x = startX;
                y = startY;
                break;
            // TOP | RIGHT: the block ends at startX, as used for the MP costs and quantities in
            // the lists.
            case 24:
                if (isHrz) {
                    x = startX - size * (s.getWidth() + spacing);
                    y = startY;
                } else {
                    x = startX - s.getWidth();
                    y = startY;
                }
                break;
            case 33:
                if (isHrz) {
                    x = startX - size * (s.getWidth() + spacing) / 2;
                    y = startY - s.getHeight();
                } else {
                    x = startX - s.getWidth() / 2;
                    y = startY - size * (s.getHeight() + spacing);
                }
                break;
            case 36:
                if (isHrz) {
                    x = startX;
                    y = startY - s.getHeight();
                } else {
                    x = startX;
                    y = startY - size * (s.getHeight() + spacing);
                }
                break;
            case 40:
                if (isHrz) {
                    x = startX - size * (s.getWidth() + spacing);
                    y = startY - s.getHeight();
                } else {
                    x = startX - s.getWidth();
                    y = startY - size * (s.getHeight() + spacing);
                }
                break;
            default:
                break;
        }

        // Digits are taken by position up to the thousands; 1234 yields 1, 2, 3 and 4 from left to
        // right.
        if (isHrz) {
            for (i = 0; i < size; i++) {

                switch (size - i) {
                    case 1:
                        z = n % 10;
                        break;
                    case 2:
                        z = n / 10 % 10;
                        break;
                    case 3:
                        z = n / 100 % 10;
                        break;
                    case 4:
                        z = n / 1000;
                        break;
                    default:
                        break;
                }
                s.setFrame(z);
                s.setPosition(x + i * (s.getWidth() + spacing), y);
                s.paint(g);
            }
        } else {
            for (i = 0; i < size; i++) {
                switch (size - i) {
                    case 1:
                        z = n % 10;
                        break;
                    case 2:
                        z = n / 10 % 10;
                        break;
                    case 3:
                        z = n / 100 % 10;
                        break;
                    case 4:
                        z = n / 1000;
                        break;
                    default:
                        break;
                }
                s.setFrame(z);
                s.setPosition(x, y + i * (s.getHeight() + spacing));
                s.paint(g);
            }
        }
    }

    // 按锚点绘制精灵

    public static void drawAligned(Graphics g, Sprite s, int startX, int startY, int align) {
        // Same anchor table as drawNumber for one sprite; an unknown anchor draws at 0, 0.
        int x = 0;
        int y = 0;
        switch (align) {
            case 3:
                x = startX - s.getWidth() / 2;
                y = startY - s.getHeight() / 2;
                break;
            case 6:
                x = startX;
                y = startY - s.getHeight() / 2;
                break;
            case 10:
                x = startX - s.getWidth();
                y = startY - s.getHeight() / 2;
                break;
            case 17:
                x = startX - s.getWidth() / 2;
                y = startY;
                break;
            case 20:
                x = startX;
                y = startY;
                break;
            case 24:
                x = startX - s.getWidth();
                y = startY;
                break;
            case 33:
                x = startX - s.getWidth() / 2;
                y = startY - s.getHeight();
                break;
            case 36:
                x = startX;
                y = startY - s.getHeight();
                break;
            case 40:
                x = startX - s.getWidth();
                y = startY - s.getHeight();
                break;
            default:
                break;
        }
        s.setPosition(x, y);
        s.paint(g);
    }

    // 将不透明像素替换为指定颜色

    public int[] tintPixels(int[] pixels, int pixel) {
        // Changes the array in place and returns it: every pixel with non-zero alpha becomes pixel
        // exactly, its alpha included.
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] >>> 24 != 0) {
                pixels[i] = pixel;
            }
        }
        return pixels;
    }

    // 降低不透明像素的 alpha 值

    public int[] fadePixels(int[] pixels, int value) {
        // Lowers alpha by value in place, stopping at 0, and leaves fully transparent pixels
        // untouched. Alpha 0x80 less 0x30 gives 0x50.
        int temp = 0;
        for (int i = 0; i < pixels.length; i++) {
            temp = pixels[i] >>> 24;
            if (temp == 0)
                continue;
            temp = temp - value;
            if (temp < 0) {
                temp = 0;
            }
            pixels[i] = pixels[i] & 0x00FFFFFF | temp << 24;
        }
        return pixels;
    }

    void exitBattle() {
        // Dead allies leave with 1 HP, so none is returned to the party dead.
        for (int i = 0; i < allyCount; i++) {
            if (isDead(allies[i])) {
                allies[i].engine.setHp(1);
            }
        }
        // run() finishes its current frame and then leaves the loop, restoring the full-screen
        // clip.
        stopMusic();
        exitRequested = true;
    }

    // 停止音乐播放

    public void stopMusic() {
        // A player that is null or already closed needs nothing.
        if (bgMusic == null || bgMusic.getState() == Player.CLOSED)
            return;
        try {
            bgMusic.stop();
        } catch (MediaException ex) {
            System.err.println("music of background is field in closeMusic()!");
        }
        // The player is closed and dropped, so the next playMusic creates a new one.
        bgMusic.close();
        bgMusic = null;
    }

    public void stopMusicPlayer() {
        // Stops playback but keeps the player open, unlike stopMusic.
        if (bgMusic == null || bgMusic.getState() == Player.CLOSED)
            return;
        try {
            bgMusic.stop();
        } catch (MediaException ex) {
            System.err.println("music of background is field in closeMusic()!");
        }
    }

    // 自动挑选 AI动作

    public void chooseAction(PartyView[] actors, int attackerIndex, PartyView[] targets) {
        // Monster AI. A roll of 1 to 100 at or below getActionChance makes the unit flee (state
        // 3); a chance of 30 flees on 30 rolls in 100.
        if ((random.nextInt() >>> 16) % 100 + 1 <= actors[attackerIndex].engine.getActionChance()) {
            actors[attackerIndex].state = 3;
            return;
        }
        // Index 0 of the weighted list gives state 0 (default action); any other index gives state
        // 1.
        int skillIndex = pickWeightedIndex(actors[attackerIndex].engine);
        SkillData skillData = new SkillData(Integer.parseInt((String) actors[attackerIndex].engine
                .getSkillIds().elementAt(skillIndex)));
        actors[attackerIndex].actionId = skillData.skillId;
        // Type 1 picks a target among the opposing units and type 5 among the actor's own side.
        // Type 8 targets the actor itself, and group types use 0.
        switch (skillData.targetType) {
            case 1:
                actors[attackerIndex].target = pickRandomTarget(targets);
                break;
            case 2:
                actors[attackerIndex].target = 0;
                break;
            case 5:
                actors[attackerIndex].target = pickRandomTarget(actors);
                break;
            case 6:
                actors[attackerIndex].target = 0;
                break;
            case 8:
                actors[attackerIndex].target = (attackerIndex);
                break;
            default:
                break;
        }
        // The state must match how TURN_PICK loads the action, and both states 0 and 1 read
        // actionId as a skill id.
        if (skillIndex == 0) {
            actors[attackerIndex].state = 0;
        } else {
            actors[attackerIndex].state = 1;
        }
    }

    private int pickRandomTarget(PartyView[] actors) {
        // Rolls 1 to 100. Below 40 it picks roll % length (roll 37 with 3 units gives 1). From 40
        // to 69 it picks the non-dead unit with the most current HP, and from 70 up the one with
        // the least.
        int target = 0;
        int roll = (random.nextInt() >>> 16) % 100 + 1;
        // The modulo pick can land on a dead unit; TURN_PICK later moves single targets on to a
        // living one.
        if (roll < 40) {
            target = roll % actors.length;
        } else if (roll >= 40 && roll < 70) {
            // The comparison starts from index 0 even if that unit is dead, and on equal HP the
            // earlier index stays.
            for (int i = 0; i < actors.length; i++) {
                if (actors[i].getMode() != 2
                        && actors[i].engine.getCurrentHp() > actors[target].engine.getCurrentHp())
                    target = i;
            }
        } else {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i].getMode() != 2
                        && actors[i].engine.getCurrentHp() < actors[target].engine.getCurrentHp())
                    target = i;
            }
        }
        return target;
    }

    private int pickWeightedIndex(Character engine) {
        // Weights are parallel to the skill id list, one Integer per stored skill.
        Vector options = engine.getSkillWeights();
        int totalWeight = 0;
        int rangeMin = 0;
        int rangeMax = 0;
        for (int i = 0; i < options.size(); i++) {
            totalWeight += ((Integer) options.elementAt(i)).intValue();
        }
        if (totalWeight == 0)
            return 0;
        // Example: weights {50, 30, 20} total 100 and roll 1 to 100. Rolls 1 to 50 pick 0, 51 to
        // 80 pick 1 and 81 to 100 pick 2. A zero total returns 0 before any roll.
        int roll = (random.nextInt() >>> 16) % totalWeight + 1;
        for (int i = 0; i < options.size(); i++) {
            rangeMax += ((Integer) options.elementAt(i)).intValue();
            if (rangeMin < roll && roll <= rangeMax)
                return i;
            rangeMin = rangeMax;
        }
        return 0;
    }

    public static Character loadCharacter(int charId, PartyView actor) {
        // Reads /text/ plus the id as a DataInputStream in a fixed order, which the data files
        // must follow. The order is: class and race ids, the UTF name, seventeen stat ints, three
        // pairs of skill id and weight, EFFECT_COUNT triples of drop code, chance and switch, then
        // a byte count of passive ids.
        InputStream is = null;
        DataInputStream inputStream = null;
        is = Runtime.getRuntime().getClass().getResourceAsStream("/text/" + charId);
        // A missing resource returns null before any character is created.
        if (is == null)
            return null;
        inputStream = new DataInputStream(is);
        Character engine = new Character();
        engine.id = charId;
        // A read error is printed, and the partly filled character is still returned.
        try {
            engine.classId = inputStream.readInt();
            engine.raceId = inputStream.readInt(); // 外貌
            engine.name = inputStream.readUTF(); // 名称
            engine.setAttack(inputStream.readInt());
            engine.setDefense(inputStream.readInt());
            engine.setHp(inputStream.readInt());
            engine.setSpeed(inputStream.readInt());
            engine.setMp(inputStream.readInt());
            engine.setMagicAtk(inputStream.readInt());
            engine.setMagicDef(inputStream.readInt());
            engine.setHitRate(inputStream.readInt());
            engine.setEvadeRate(inputStream.readInt());
            engine.setCritRate(inputStream.readInt());
            engine.setLuck(inputStream.readInt());
            engine.setWeight(inputStream.readInt());
            engine.setStamina(inputStream.readInt());
            engine.setRank(inputStream.readInt());
            engine.setSlotCount(inputStream.readInt());
            engine.setGold(inputStream.readInt());
            engine.setGrowth(inputStream.readInt());
            // Maximum HP and MP start equal to the values just read.
            engine.setMaxHp(engine.getHp());
            engine.setMaxMp(engine.getMp());
            engine.normalAnimation = engine.classId;
            int n = 0;
            boolean isFirstSkillSet = false;
            // A skill id of -1 skips its pair. The first stored id becomes the first skill and is
            // index 0 in the weighted pick.
            for (n = 0; n < 3; n++) {
                int skillId = inputStream.readInt();
                int weight = inputStream.readInt();
                if (skillId != -1) {
                    engine.getSkillIds().addElement(String.valueOf(skillId));
                    engine.getSkillWeights().addElement((new Integer(weight)));
                    if (!isFirstSkillSet) {
                        engine.setFirstSkill(skillId);
                    }
                    isFirstSkillSet = true;
                }
            }
            // Drop arrays are created only if the character does not already have them.
            if (engine.effectCodes == null)
                engine.effectCodes = new int[Character.EFFECT_COUNT];
            if (engine.effectChances == null)
                engine.effectChances = new int[Character.EFFECT_COUNT];
            if (engine.effectSwitches == null)
                engine.effectSwitches = new int[Character.EFFECT_COUNT];
            for (n = 0; n < Character.EFFECT_COUNT; n++) {
                engine.effectCodes[n] = inputStream.readInt();
                engine.effectChances[n] = inputStream.readInt();
                engine.effectSwitches[n] = inputStream.readInt();
            }
            // A count of 0 or below leaves passiveIds unset.
            byte count = inputStream.readByte();
            if (count > 0) {
                engine.passiveIds = new int[count];
                for (n = 0; n < engine.passiveIds.length; n++) {
                    engine.passiveIds[n] = inputStream.readInt();
                }
            }
        } catch (IOException e1) {
            System.err.println("dis read int err!!");
        }
        try {
            inputStream.close();
        } catch (IOException ex) {
        }
        return engine;
    }

    public int[] getAllyOffsets(int count) {
        // Returns x,y pairs with x measured back from the right screen edge. Three allies step 25
        // pixels right and 40 down each, two step 25 right and 50 down. Other counts return null.
        switch (count) {
            case 1:
                return new int[] { TitleScreen.screenWidth - 65, 50 };
            case 2:
                return new int[] { TitleScreen.screenWidth - 75, 25, TitleScreen.screenWidth - 50, 75 };
            case 3:
                return new int[] { TitleScreen.screenWidth - 85, 10, TitleScreen.screenWidth - 60, 50, TitleScreen.screenWidth - 35, 90 };
            default:
                return null;
        }
    }
}
