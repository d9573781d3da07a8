/*
 * Runs a modal in-game menu on a GameCanvas: run() loops over handleKeys, paintScreen, flush and
 * sleep until exitRequested is set. A command bar in STATE_MAIN routes fire to one of five
 * sub-screens (character detail, skill casting, bag, equipment and options), each with its own
 * sub-mode byte that both its key handler and paintScreen switch on. Entering a sub-screen through
 * setState cuts its panel sprites from a shared backdrop, and leaving it nulls them again. Party
 * members, the inventory and the selected item or skill are fields shared by the handlers and
 * painters; applyEffect, equipItem and applyLevel write their results straight into the Character
 * and Inventory objects. Long descriptions scroll as a marquee timed by wall-clock time in a set
 * of scroll fields that all list painters share.
 */
package app.ui;

import game.EffectTable;
import game.EventTrigger;
import game.GameEngine;
import game.Level;
import game.OptionsMenu;
import game.Strings;
import game.TitleScreen;

import current.DataCatalog;
import current.Character;
import current.Inventory;
import current.ItemData;
import current.ItemInfo;
import current.RPGMIDlet;
import current.SkillData;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * Holds one active screenState plus one sub-mode byte per state. A new mode must be added to the
 * state's key handler and to paintScreen together, or it will take keys but draw nothing, or draw
 * but ignore keys.
 */
public class InfoScreen extends LayoutBase {

    // --- Input / state flags ---
    boolean exitRequested;
    boolean editable = false;           // enables debug edits in the detail view
    /**
     * Frames since the last handled key. handleKeys only dispatches once this passes 3, so a held
     * key acts once every four frames, while a key pressed after idle frames is taken at once
     * because the counter kept climbing.
     */
    int keyRepeatCount = 0;

    // --- Screen state machine states ---
    static final byte STATE_MAIN    = 0;   // top-level menu
    static final byte STATE_DETAIL  = 1;   // detailed view of a single character
    static final byte STATE_SKILL   = 2;   // magic cast flow
    static final byte STATE_ITEMS   = 3;   // bag item list
    static final byte STATE_EQUIP   = 4;   // equip/status flow
    static final byte STATE_OPTIONS = 5;   // options menu
    /**
     * Defaults to 0 (STATE_MAIN), which is also what setState sees as the previous state on its
     * first call from initSprites.
     */
    byte screenState;

    // --- Sub-modes (used within each state) ---
    byte detailMode;   // detail view: 0=compact list, 1=expanded char card, 2=skill list
    byte skillMode;    // magic cast: 0=pick caster, 1=pick skill, 2=pick target, 3=message after cast
    byte itemMode;     // bag: 0=pick item, 1=pick target, 2=message after use
    byte equipMode;    // status: 0=pick char, 1=pick slot, 2=pick candidate

    // Options page
    byte optionsMode;  // 0 = top-level menu, 1 = list A, 2 = list B, 3 = info text

    // --- Party data ---
    int memberCount;           // number of members in party
    boolean scrollBlink;       // alternates the scroll arrow position
    /**
     * upBlink and downBlink hold separate bob phases for the up and down arrows of the bag and
     * candidate lists, while scrollBlink serves the detail card and skill list; all three advance
     * the single blinkTimer.
     */
    boolean upBlink;
    boolean downBlink;
    int blinkTimer;            // tick counter used for blink animations
    boolean hasChanged;        // unused

    Character[] members;        // party members
    Sprite[] nameSprites;      // name sprite per party member
    Sprite[] subSprites;       // second sprite per party member

    // --- Inventory ---
    Inventory inventory;       // reference to the global inventory object

    // --- Digit sprites and background images ---
    Sprite redNumbers;        // red/blue/white digit sprites for small numbers (drawNumber helper)
    Sprite blueNumbers;
    Sprite whiteNumbers;
    Image bgImage;            // full background
    Image bgImage2;           // panel backdrop the panel sprites are cut from

    // --- Detail view panel sprites ---
    //   Used when displaying a single character's full info.
    Sprite panelTop;           // top boundary bar of the panel
    Sprite panelLeft;          // left column of stats
    Sprite panelRight;         // right column of stats
    Sprite panelDivider;       // vertical separator between left/right columns
    Sprite paramsSprite;       // parameter header image
    Sprite params2Sprite;      // second parameter header (two frames)

    // --- Party row panels and chrome sprites shared across states ---
    Sprite boxTop;             // top party row panel
    Sprite boxMiddle;          // middle party row panel
    Sprite boxBottom;          // bottom party row panel
    Sprite skillTop;           // magic mode top bar
    Sprite skillBody;          // magic mode body background
    Sprite mpSprite;           // MP cost background in the skill list
    Sprite headerSprite;       // generic header/bar sprite used across modes

    // --- Bag and equipment screen sprites ---
    Sprite equipBody;          // bag list body background
    Sprite equipTop;           // status panel top background
    Sprite equipBottom;        // status panel bottom background
    Sprite atkSprite;          // attack icon
    Sprite defSprite;          // defense icon

    // --- Command menu assets ---
    Sprite cmdBg;              // command bar background
    Sprite cmdSelect;          // command bar highlighted entry
    Sprite cmdEnter;           // command bar confirmed entry

    // --- Cursors / indicators ---
    Sprite cursorSprite;       // row selection cursor used in list views
    Sprite moneyBg;            // money background box
    Sprite upDownArrow;        // scroll indicator arrows
    Sprite leftRightArrow;     // left/right arrows (loaded only)

    // --- Stat bars & meters ---
    Sprite barRed;             // HP bar segment
    Sprite barBlue;            // MP bar segment
    Sprite stateBar;           // status bar background

    // --- Item-category icons ---
    Sprite itemIcon;           // item/equipment icons
    Sprite skillIcon;          // skill icons

    // --- Popup / tooltip panels ---
    Sprite messageBox;         // popup panel
    Sprite plusSprite;         // "+" marker for candidates (stat improvement)
    Sprite minusSprite;        // "-" marker for equipment comparison and negative numbers

    // --- Shared pixel buffers for selection bars ---
    private int[] cellPixels;      // single party row cell (168x47)
    /**
     * These sizes are read once, in initSprites, to build the ARGB buffers, and drawRGB later
     * walks each buffer row by row using the width as scan length. A size changed after that would
     * no longer match its array.
     */
    private int cellWidth   = 168;
    private int cellHeight  = 47;

    private int[] skillCellPixels; // magic/skill cell (78x16)
    private int skillCellWidth  = 78;
    private int skillCellHeight = 16;

    private int[] listPixels;    // list row highlight (168x18)
    private int listRowWidth   = 168;
    private int listRowHeight  = 18;

    // --- Command menu state ---
    int commandIndex;            // highlighted command

    // --- Party selection state ---
    int memberCursor;            // selected party member
    int targetIndex;             // partner / unit currently targeted for magic or item use

    // --- Equipment view state ---
    int equipCursor;             // equip slot being edited
    int candidateCursor;         // highlighted candidate in replacement list
    int candidateCount;          // total candidates of the current slot
    int candidateColumns = 4;    // candidates per page
    int candidatePage;           // paging for scrollable candidate list
    /**
     * After each move candidatePage equals candidateCursor / candidateColumns. candidatePages is
     * the ceiling of candidateCount / candidateColumns, so 9 candidates at 4 per page give 3
     * pages.
     */
    int candidatePages;

    // --- Item listing (paged list view) ---
    int listIndex;               // absolute index within the current item list
    int listMax;                 // maximum valid listIndex
    int itemsPerPage = 7;        // how many rows fit on one page
    int listPage;                // current page (listIndex / itemsPerPage)
    /**
     * loadItemList recomputes these only when the bag is non-empty. An empty bag leaves the
     * earlier values in place, and the painters guard on itemEntries.size() > 0 instead.
     */
    int listPages;               // total pages

    // --- Magic listing (paged list view) ---
    int skillIndex;              // highlighted magic in list
    int skillCount;              // total magic listed for the current caster
    int skillPageSize = 12;      // skills per page in the detail view (12, or 6 with one column)
    int skillColumns = 11;       // skills per page in the skill menu (11, or 6 with one column)
    /**
     * In the detail view skillRow can drop to -1, which is the signal to go back to the character
     * card; loadSkillPages sets it to 0 again.
     */
    int skillRow;                // current page of the skill list
    int skillRows;               // total pages of the skill list

    // --- Options menu state ---
    int menuIndex;               // highlighted item in the top menu
    int optionsScroll;           // scroll offset for list A and B
    int optionsMax;              // maximum scroll offset
    /**
     * When a list opens, optionsMax is set to its length minus this count, so the last scroll
     * offset shows its final six entries.
     */
    int optionsVisible = 6;      // visible rows in scrolling list
    // --- Flags ---
    boolean candidateActive;     // equip candidate panel visible
    boolean soundOn;             // sound enabled / disabled
    boolean initialized;         // set in the constructor
    boolean messageShown;        // popup message currently visible

    // --- Data vectors loaded at setup ---
    Vector skillItems;           // magic entries (SkillData objects) currently listed
    Vector itemDescriptions;     // ItemInfo entries for each equip slot of current character
    Vector candidateList;        // candidate ItemInfo entries for replacement
    Vector itemEntries;          // entries in bag list (ItemData and ItemInfo mixed)
    Vector itemCounts;           // stack size per bag entry

    // --- Currently selected items ---
    ItemData selectedItem;       // the item picked from the bag
    SkillData selectedSkill;     // the magic picked from the magic list

    // --- Unused fields ---
    boolean pendingRefresh;      // unused
    int spareCounter;            // unused

    // --- Rendering ---
    GameCanvas gameCanvas;
    Graphics graphics;
    int messageTimer;            // frames left for the result message
    /**
     * holdCount and holdStep each grow by one per left or right volume step, and each resets the
     * other, so repeated presses in one direction change the volume by 1, then 2, then 3 and so
     * on.
     */
    int holdCount;
    int holdStep;

    // --- Text measurement (computed from font) ---
    int visibleChars;              // how many characters fit in the text box
    /**
     * All three are fixed in the constructor from the current Graphics font; visibleChars is
     * filled in as a side effect of computing columnCount.
     */
    public final int columnCount; // 2 → wide layout, 1 → narrow layout
    public final int charWidth;   // pixel width of one character
    public final int lineHeight;  // pixel height of one line

    // --- Event trigger (used by useItem) ---
    public EventTrigger trigger;

    // --- Text scroller state ---
    int scrollPos;               // current char offset for marquee scroll
    /**
     * scrollPos, scrollSub, scrollTime and lastFocus are shared by every marquee drawer
     * (paintStatusList, drawTextList, drawMixedList and drawSkillCells). The reset on a focus
     * change compares only the index, not which list it came from.
     */
    long scrollTime;             // timestamp of last step
    long nowTime;                // current time (ms)
    int scrollSub;               // sub-char offset in the scroll
    int lastFocus;               // index of previously focused item (resets scroll)

    // --- Bit flags ---
    public static final int FLAG_UP    = 1;
    public static final int FLAG_DOWN  = 2;
    public static final int FLAG_LEFT  = 4;
    public static final int FLAG_RIGHT = 8;
    public static final int FLAG_FIRE  = 16;
    public static final int FLAG_MENU  = 32;

    /**
     * Built on the first showSortMenu call and reused on later calls.
     */
    Vector menuEntries;         // bag order menu entries from Strings.optionLabels()

    /**
     * Failures inside initSprites are swallowed here. A missing image therefore leaves the sprites
     * after it null instead of failing construction.
     */
    public InfoScreen(GameCanvas gameCanvas, Graphics graphics) {
        this.gameCanvas = gameCanvas;
        this.graphics = graphics;
        try {
            initSprites();
        } catch (Exception ex) {
        }
        exitRequested = false;
        soundOn = OptionsMenu.soundOn;

        // Initialize text metrics
        initialized = true;
        // charWidth must be set before computeColumns runs, because its loop reads it. The pixel
        // width of Strings.measureText() is taken as the width of one character.
        charWidth = graphics.getFont().stringWidth(Strings.measureText());
        lineHeight = graphics.getFont().getHeight();
        // A one-column layout shrinks both skill page sizes to six. Two columns use 12 per page in
        // the detail view and 11 in the cast menu.
        columnCount = computeColumns();
        if (columnCount == 1) {
            skillPageSize = 6;
            skillColumns = 6;
        } else {
            skillPageSize = 12;
            skillColumns = 11;
        }
        // Copied once at construction, so later changes to EffectTable.editable do not reach a
        // screen that is already open.
        editable = EffectTable.editable;
    }

    /**
     * Counts visibleChars up until visibleChars * charWidth passes 166, steps back one, then picks
     * one column when four characters take more than 73 px. Example: charWidth 12 stops at 14 (168
     * > 166), leaves visibleChars at 13, and 48 ≤ 73 gives two columns. charWidth 20 leaves 8, and
     * 80 > 73 gives one column. The loop only ends once the product passes 166, so it relies on
     * charWidth being positive.
     */
    private int computeColumns() {
        while (true) {
            if (visibleChars * charWidth > 166) {
                --visibleChars;
                if (charWidth * 4 > 73) {
                    return 1;      // single column
                }
                return 2;          // double column
            }
            ++visibleChars;
        }
    }

    // =========================================================
    //  Exit control
    // =========================================================

    void open() {
        exitRequested = false;
    }

    void close() {
        // run() checks this flag once per loop pass, so the screen ends after the current frame
        // has been painted and flushed.
        exitRequested = true;
    }

    // =========================================================
    //  Initialization — loadSprites
    // =========================================================

    /**
     * Load the shared images and sprites at startup.
     */
    void initSprites() {
        // Party arrays are built first. The inventory reference is then cached from the midlet for
        // the bag, equipment and item-use code.
        loadItemSprites();

        inventory = RPGMIDlet.instance.inventory;
        try {
            // A load error is ignored here. With bgImage2 left null, the createImage cuts below
            // throw, and the constructor's catch leaves every later sprite unloaded.
            bgImage = Image.createImage("/images/system/info_bg.png");
            bgImage2 = Image.createImage("/images/system/info_bg2.png");
        } catch (IOException ioe) {}

        // Each party row panel is cut from the backdrop at the same coordinates it is drawn at,
        // shifted by the title screen offset, so it lines up with bgImage. The rows sit 52 px
        // apart, at y 22, 74 and 126.
        boxTop =new Sprite(Image.createImage(bgImage2,4,22,168,47,Sprite.TRANS_NONE));
        boxTop.setPosition(4 + TitleScreen.offsetX, 22 + TitleScreen.offsetY);

        boxMiddle =new Sprite(Image.createImage(bgImage2,4,74,168,47,Sprite.TRANS_NONE));
        boxMiddle.setPosition(4 + TitleScreen.offsetX, 74 + TitleScreen.offsetY);

        boxBottom =new Sprite(Image.createImage(bgImage2,4,126,168,47,Sprite.TRANS_NONE));
        boxBottom.setPosition(4 + TitleScreen.offsetX, 126 + TitleScreen.offsetY);

        // Solid highlightColor buffers for the selection bars. drawRGB is called with processAlpha
        // true, so the alpha byte of highlightColor decides how much of the row shows through.
        cellPixels = createFilledArray(cellWidth, cellHeight, highlightColor);
        skillCellPixels = createFilledArray(skillCellWidth, skillCellHeight, highlightColor);
        listPixels = createFilledArray(listRowWidth, listRowHeight, highlightColor);

        // createSprite returns a field unchanged when it is already set, so these shared sprites
        // load once and survive every state change. The two numbers are the frame size, and 0
        // means one whole-image frame.
        cmdBg = createSprite(cmdBg, "system/", "info_cmd_bg.png", 0, 0);
        cmdBg.setPosition(offsetX, offsetY);
        cmdSelect = createSprite(cmdSelect, "system/", "info_cmd_select.png", 16, 17);
        cmdEnter = createSprite(cmdEnter, "system/", "info_cmd_enter.png", 16, 17);

        // Digit sheets with 7x7 frames. drawNumber uses frame n for digit n, so each sheet must
        // hold the digits 0 to 9 in order.
        redNumbers=createSprite(redNumbers, "system/", "number_s_red.png",7,7);
        blueNumbers= createSprite(blueNumbers,"system/","number_s_blue.png",7,7);
        whiteNumbers= createSprite(whiteNumbers,"system/","number_s_white.png",7,7);

        cursorSprite = createSprite(cursorSprite, "system/", "title_cursor.png", 0, 0);
        moneyBg = createSprite(moneyBg, "system/", "info_money_bg.png", 0, 0);
        upDownArrow = createSprite(upDownArrow, "system/", "info_updown.png", 15, 12);
        leftRightArrow = createSprite(leftRightArrow, "system/", "info_leftright.png", 0, 0);
        barRed = createSprite(barRed, "system/", "info_bar_red.png", 1, 3);
        barBlue = createSprite(barBlue, "system/", "info_bar_blue.png", 1, 3);
        stateBar = createSprite(stateBar, "system/", "info_statebar.png", 0, 0);
        itemIcon = createSprite(itemIcon, "system/", "item_icon.png", 13, 13);
        skillIcon = createSprite(skillIcon, "system/", "skill_icon.png", 13, 13);
        messageBox = createSprite(messageBox, "system/", "info_sub.png", 0, 0);
        plusSprite = createSprite(plusSprite, "system/", "info_plus.png", 0, 0);
        minusSprite = createSprite(minusSprite, "system/", "info_nagative.png", 0, 0);

        skillItems = new Vector();
        itemDescriptions = new Vector();
        candidateList = new Vector();
        itemEntries = new Vector();
        itemCounts = new Vector();
        // Text arrays are loaded before the first paint. setState(STATE_MAIN) runs last so
        // commandIndex starts at the first command.
        loadTextData();
        setState(STATE_MAIN);
    }

    /**
     * Load the four text label arrays from Strings.
     */
    void loadTextData() {
        // The options page draws these arrays, and their lengths bound the options cursor and
        // scroll range.
        listBItems = Strings.listBItems();
        listAItems = Strings.listAItems();
        infoLines = Strings.infoLines();
        menuItems = Strings.optionLabels();
    }

    /**
     * Load the party members and their two sprites each.
     */
    void loadItemSprites() {
        // Snapshot of the party at construction time: members added to stage.party later are not
        // seen here, and memberCount bounds every member cursor in this class.
        Vector party = RPGMIDlet.instance.stage.party;
        memberCount = party.size();
        members = new Character[memberCount];
        nameSprites = new Sprite[memberCount];
        subSprites = new Sprite[memberCount];

        for (int i = 0; i < memberCount; ++i) {
            members[i] = (Character) party.elementAt(i);
            // A failed load leaves a null sprite. drawItemRow checks only the description sprite
            // for null before painting it.
            nameSprites[i] = createSprite(nameSprites[i], "", members[i].nameImage, 0, 0);
            subSprites[i] = createSprite(subSprites[i], "", members[i].descImage, 0, 0);
        }
    }

    // =========================================================
    //  State transitions
    // =========================================================

    /**
     * Transition to a new screen state, loading the needed sprites.
     * Releases sprites of the previous state afterwards.
     */
    void setState(byte state) {
        // The previous state is remembered so its sprites can be released after the new ones are
        // built. A sprite shared by two states (headerSprite in skill and bag) would be cleared by
        // that release, so entry only happens from STATE_MAIN, whose release step frees nothing.
        byte previousState = this.screenState;

        switch (state) {
        case STATE_MAIN:
            commandIndex = 0;
            break;

        case STATE_DETAIL:
            // Detail panels are cut from bgImage2 at the same coordinates they are later drawn at,
            // plus the title screen offset.
            panelTop =new Sprite(Image.createImage(bgImage2,4,21,168,49,Sprite.TRANS_NONE));
            panelTop.setPosition(4 + TitleScreen.offsetX, 21 + TitleScreen.offsetY);

            panelLeft = new Sprite(Image.createImage(bgImage2,5,72,60,109,Sprite.TRANS_NONE));
            panelLeft.setPosition(5 + TitleScreen.offsetX, 72 + TitleScreen.offsetY);

            panelRight=new Sprite(Image.createImage(bgImage2,67,72,104,109,Sprite.TRANS_NONE));
            panelRight.setPosition(67 + TitleScreen.offsetX, 72 + TitleScreen.offsetY);

            panelDivider = new Sprite(Image.createImage(bgImage2,65,72,2,109,Sprite.TRANS_NONE));
            panelDivider.setPosition(65 + TitleScreen.offsetX, 72 + TitleScreen.offsetY);

            paramsSprite = createSprite(paramsSprite, "system/", "info_params.png", 0, 0);
            // Positioned once here from menuLabelPositions; paintItemDetail only calls paint on
            // it.
            paramsSprite.setPosition(menuLabelPositions[0], menuLabelPositions[1]);

            params2Sprite = createSprite(params2Sprite, "system/", "info_params2.png", 28, 12);

            memberCursor = 0;
            blinkTimer = pageCount;     // triggers instant blink on next tick
            detailMode = 1;             // start at char detail
            // The state opens in the card view, which needs the slot names of the first member.
            loadEquipNames(memberCursor);
            break;

        case STATE_SKILL:
            skillTop = new Sprite(Image.createImage(bgImage2,4,21,168,49,Sprite.TRANS_NONE));
            skillTop.setPosition(4 + TitleScreen.offsetX, 21 + TitleScreen.offsetY);

            skillBody = new Sprite(Image.createImage(bgImage2,4,71,168,106,Sprite.TRANS_NONE));
            skillBody.setPosition(4+ TitleScreen.offsetX, 71 + TitleScreen.offsetY);

            mpSprite = createSprite(mpSprite, "system/", "info_mp_bg.png", 0, 0);
            mpSprite.setPosition(131 + offsetX, 160 + offsetY);

            headerSprite = new Sprite(Image.createImage(bgImage2,2,2,172,24,Sprite.TRANS_NONE));
            headerSprite.setPosition(2+ TitleScreen.offsetX, 2 + TitleScreen.offsetY);

            memberCursor = 0;
            targetIndex = 0;
            break;

        case STATE_ITEMS:
            equipBody = new Sprite(Image.createImage(bgImage2,2,21,172,156,Sprite.TRANS_NONE));
            equipBody.setPosition(2+ TitleScreen.offsetX, 21 + TitleScreen.offsetY);

            headerSprite =new Sprite(Image.createImage(bgImage2,2,2,172,24,Sprite.TRANS_NONE));
            headerSprite.setPosition(2+ TitleScreen.offsetX, 2 + TitleScreen.offsetY);
            // Priming blinkTimer to pageCount makes the next ++blinkTimer in paintEquipList pass
            // the limit, so the arrow phase flips on the first frame.
            blinkTimer = pageCount;
            // The bag always opens in items-first order, whatever order the sort menu chose last
            // time.
            loadItemList(0);
            targetIndex = 0;
            messageShown = false;
            break;

        case STATE_EQUIP:
            equipTop=new Sprite(Image.createImage(bgImage2,4,21,168,62,Sprite.TRANS_NONE));
            equipTop.setPosition(4+ TitleScreen.offsetX, 21 + TitleScreen.offsetY);

            equipBottom=new Sprite(Image.createImage(bgImage2,4,84,168,93,Sprite.TRANS_NONE));
            equipBottom.setPosition(4 + TitleScreen.offsetX, 84 + TitleScreen.offsetY);

            atkSprite = createSprite(atkSprite, "system/", "info_atk.png", 0, 0);
            atkSprite.setPosition(11 + offsetX, 70 + offsetY);

            defSprite= createSprite(defSprite, "system/", "info_def.png", 0, 0);
            defSprite.setPosition(75 + offsetX, 70 + offsetY);

            // memberCursor is shared with the other states and reset on each entry. loadEquipNames
            // must follow it so itemDescriptions matches the member shown.
            memberCursor = 0;
            equipCursor = 0;
            candidateCursor = 0;
            loadEquipNames(memberCursor);
            equipMode = 1;                   // default: pick slot view
            break;

        case STATE_OPTIONS:
            menuIndex = 0;
            break;
        }

        // screenState is updated only after the new sprites exist, so no paint sees the new state
        // without its panels.
        releaseSprites(previousState);
        this.screenState = state;
    }

    /**
     * Free sprites that belong to the old state, then invoke the GC.
     */
    void releaseSprites(byte state) {
        // Only states with cut sprites are listed. Leaving STATE_MAIN or STATE_OPTIONS just runs
        // the GC call.
        switch (state) {
        case STATE_DETAIL:
            panelTop = null;
            panelLeft = null;
            panelRight = null;
            panelDivider = null;
            paramsSprite = null;
            params2Sprite = null;
            break;
        case STATE_SKILL:
            skillTop = null;
            skillBody = null;
            mpSprite = null;
            headerSprite = null;
            break;
        case STATE_ITEMS:
            equipBody = null;
            headerSprite = null;
            break;
        case STATE_EQUIP:
            equipTop = null;
            equipBottom = null;
            atkSprite = null;
            defSprite = null;
            break;
        }
        // Called on every state exit, including exits that released nothing.
        System.gc();
    }

    // =========================================================
    //  Input handling
    // =========================================================

    /**
     * Handle keys only after more than three frames since the last handled
     * key; the counter is reset whenever a key was down.
     */
    void handleKeys() {
        // getKeyStates returns a bit mask, and every handler compares it with == against single
        // flags or raw values. Two keys held together therefore match no branch and do nothing.
        int keys = gameCanvas.getKeyStates();

        // The counter is raised before the test. After a handled press it restarts at 0 and must
        // climb past 3 again, so a held key acts on every fourth frame.
        if (++keyRepeatCount > 3) {
            switch (screenState) {
            case STATE_MAIN:   handleMainKeys(keys);    break;
            case STATE_DETAIL: handleDetailKeys(keys);  break;
            case STATE_SKILL:  handleSkillKeys(keys);   break;
            case STATE_ITEMS:  handleItemListKeys(keys); break;
            case STATE_EQUIP:  handleEquipKeys(keys);    break;
            case STATE_OPTIONS: handleMenuKeys(keys);    break;
            }

            // Only a frame with a key down resets the counter. Idle frames keep it climbing, so
            // the next press is taken without delay.
            if (keys != 0) {
                keyRepeatCount = 0;
            }
        }
    }

    // --- Main menu keys ---
    void handleMainKeys(int keys) {
        // firstCommand and lastCommand bound the command bar, and left and right wrap around
        // between them.
        if (keys == GameCanvas.LEFT_PRESSED) {
            if (--commandIndex < firstCommand) {
                commandIndex = lastCommand;
            }
        } else if (keys == GameCanvas.RIGHT_PRESSED) {
            if (++commandIndex > lastCommand) {
                commandIndex = firstCommand;
            }
        } else if (keys == GameCanvas.FIRE_PRESSED || keys == -6) {
            switch (commandIndex) {
            case 0: setState(STATE_DETAIL); break;
            case 1: setState(STATE_SKILL);  break;
            case 2: setState(STATE_ITEMS);   break;
            case 3: setState(STATE_EQUIP);  break;
            case 4: setState(STATE_OPTIONS);   break;
            }
        } else if (keys == -7 || keys == 42) {
            close();
        }
    }

    // --- Detail view keys ---
    void handleDetailKeys(int keys) {
        if (keys == GameCanvas.UP_PRESSED) {
            switch (detailMode) {
            case 0:
                if (--memberCursor < 0) {
                    memberCursor = memberCount - 1;
                }
                break;
            case 2:
                // Up in the skill list moves one page back. Going above the first page returns to
                // the card and leaves skillRow at -1 until the skills are loaded again.
                skillRow--;
                if (skillRow < 0) {
                    detailMode = 1;
                }
                break;
            }
        } else if (keys == GameCanvas.DOWN_PRESSED) {
            switch (detailMode) {
            case 0:
                if (++memberCursor > memberCount - 1) {
                    memberCursor = 0;
                }
                break;
            case 1:
                // Entering the skill list builds it for the current member with the detail page
                // size. It restarts the marquee clock so the first description pauses before it
                // scrolls.
                loadSkillPages(memberCursor, skillPageSize, false);
                blinkTimer = pageCount;
                detailMode = 2;
                scrollTime = System.currentTimeMillis();
                break;
            case 2:
                // Down stops at the last page instead of wrapping.
                if (++skillRow > skillRows - 1) {
                    skillRow = skillRows - 1;
                }
                break;
            }
        } else if (keys == GameCanvas.LEFT_PRESSED) {
            switch (detailMode) {
            case 1:
                if (--memberCursor < 0) {
                    memberCursor = memberCount - 1;
                }
                loadEquipNames(memberCursor);
                break;
            case 2:
                // In the skill list, switching member also rebuilds that member's skills, which
                // puts skillRow back to 0, and primes the arrow blink to flip at once.
                if (--memberCursor < 0) {
                    memberCursor = memberCount - 1;
                }
                loadEquipNames(memberCursor);
                loadSkillPages(memberCursor, skillPageSize, false);
                blinkTimer = pageCount;
                break;
            }
        } else if (keys == GameCanvas.RIGHT_PRESSED) {
            switch (detailMode) {
            case 1:
                if (++memberCursor > memberCount - 1) {
                    memberCursor = 0;
                }
                loadEquipNames(memberCursor);
                break;
            case 2:
                if (++memberCursor > memberCount - 1) {
                    memberCursor = 0;
                }
                loadEquipNames(memberCursor);
                loadSkillPages(memberCursor, skillPageSize, false);
                blinkTimer = pageCount;
                break;
            }
        } else if (keys == GameCanvas.FIRE_PRESSED || keys == -6) {
            switch (detailMode) {
            case 0: // enter detail card from compact list
                loadEquipNames(memberCursor);
                detailMode = 1;
                break;
            case 1: // debug: toggle enabled flag
                if (editable) {
                    members[memberCursor].setEnabled(!members[memberCursor].isEnabled());
                }
                break;
            case 2: // debug: fill inventory with 99 of each item/equip
                if (editable) {
                    // Debug fill: passes 5000 to inventory.add, then scans two fixed id ranges and
                    // adds 99 of every id the inventory has data for. Non-equippable item data
                    // counts in the first range, equipment data in the second.
                    RPGMIDlet.instance.inventory.add(5000);
                    for (int i = 1100000; i < 1107000; ++i) {
                        ItemData data = RPGMIDlet.instance.inventory.getItemData(i);
                        if (data != null && !data.equippable) {
                            RPGMIDlet.instance.inventory.addItem(i, 99);
                        }
                    }
                    for (int i = 1200000; i < 1207000; ++i) {
                        if (RPGMIDlet.instance.inventory.getEquipData(i) != null) {
                            RPGMIDlet.instance.inventory.addEquipment(i, 99);
                        }
                    }
                }
                break;
            }
        } else if (keys == -7 || keys == 42) {
            // Cancel sets screenState directly instead of calling setState, so commandIndex still
            // points at the detail command when the bar returns. Mode 0 has no cancel branch.
            switch (detailMode) {
            case 1:
                screenState = STATE_MAIN;
                releaseSprites(STATE_DETAIL);
                break;
            case 2:
                screenState = STATE_MAIN;
                releaseSprites(STATE_DETAIL);
                break;
            }
        } else if (keys == GameCanvas.GAME_A_PRESSED) {
            // Debug level down, clamped at 1. applyLevel refills HP and MP and rebuilds the
            // member's skill ids, so the skill pages are rebuilt right after.
            if (editable) {
                switch (detailMode) {
                case 1:
                    int level = members[memberCursor].getLevel();
                    if (--level < 1) {
                        level = 1;
                    }
                    applyLevel(level, members[memberCursor]);
                    loadSkillPages(memberCursor, skillPageSize, false);
                    break;
                }
            }
        } else if (keys == GameCanvas.GAME_B_PRESSED) {
            // Debug level up, clamped at the member's getMaxLevel(), followed by the same skill
            // reload.
            if (editable) {
                switch (detailMode) {
                case 1:
                    int level = members[memberCursor].getLevel();
                    if (++level > members[memberCursor].getMaxLevel()) {
                        level = members[memberCursor].getMaxLevel();
                    }
                    applyLevel(level, members[memberCursor]);
                    loadSkillPages(memberCursor, skillPageSize, false);
                    break;
                }
            }
        }
    }

    // --- Magic keys ---
    void handleSkillKeys(int keys) {
        if (keys == GameCanvas.UP_PRESSED) {
            switch (skillMode) {
            case 0:
                if (--memberCursor < 0) {
                    memberCursor = memberCount - 1;
                }
                break;
            case 1:
                // In the skill grid, up and down move by columnCount entries (one grid row) and
                // left and right by one. Each move sets skillRow to skillIndex / skillColumns so
                // the page follows the cursor. Example: two columns, 11 per page, index 12 up →
                // 10, page 0.
                skillIndex -= columnCount;
                if (skillIndex < 0) {
                    skillIndex = 0;
                    skillRow = 0;
                } else {
                    skillRow = skillIndex / skillColumns;
                }
                break;
            case 2:
                if (--targetIndex < 0) {
                    targetIndex = memberCount - 1;
                }
                break;
            }
        } else if (keys == GameCanvas.DOWN_PRESSED) {
            switch (skillMode) {
            case 0:
                if (++memberCursor > memberCount - 1) {
                    memberCursor = 0;
                }
                break;
            case 1:
                skillIndex += columnCount;
                // Past the end the cursor stops on the last skill and the last page.
                // paintMagicList draws the cursor only when skillCount > 0.
                if (skillIndex > skillCount - 1) {
                    skillIndex = skillCount - 1;
                    skillRow = skillRows - 1;
                } else {
                    skillRow = skillIndex / skillColumns;
                }
                break;
            case 2:
                if (++targetIndex > memberCount - 1) {
                    targetIndex = 0;
                }
                break;
            }
        } else if (keys == GameCanvas.LEFT_PRESSED) {
            switch (skillMode) {
            case 1:
                --skillIndex;
                if (skillIndex < 0) {
                    skillIndex = 0;
                    skillRow = 0;
                } else {
                    skillRow = skillIndex / skillColumns;
                }
                break;
            }
        } else if (keys == GameCanvas.RIGHT_PRESSED) {
            switch (skillMode) {
            case 1:
                ++skillIndex;
                if (skillIndex > skillCount - 1) {
                    skillIndex = skillCount - 1;
                    skillRow = skillRows - 1;
                } else {
                    skillRow = skillIndex / skillColumns;
                }
                break;
            }
        } else if (keys == GameCanvas.GAME_A_PRESSED) {
            switch (skillMode) {
            case 1: // previous page
                // A page jump puts the cursor on the first skill of the new page. Example: 11 per
                // page, page 2 → index 22.
                if (--skillRow < 0) {
                    skillRow = 0;
                }
                skillIndex = skillRow * skillColumns;
                break;
            }
        } else if (keys == GameCanvas.GAME_B_PRESSED) {
            switch (skillMode) {
            case 1: // next page
                if (++skillRow > skillRows - 1) {
                    skillRow = skillRows - 1;
                }
                skillIndex = skillRow * skillColumns;
                break;
            }
        } else if (keys == GameCanvas.FIRE_PRESSED || keys == -6) {
            switch (skillMode) {
            case 0:
                skillMode = 1;
                // The cast menu lists only skills with range 0 or 2 and pages them by
                // skillColumns, the same size that paintMagicList and the cursor maths use.
                loadSkillPages(memberCursor, skillColumns, true);
                break;
            case 1:
                selectSkill();
                break;
            case 2: {
                if (selectedSkill == null) break;
                // effectType 2 makes applyEffect read selectedSkill.
                byte effectType = 2;
                // Target types 1 and 3 hit only the chosen target; 2 and 4 hit every party member
                // in order. Any other type changes no one, though MP is still taken below.
                if (selectedSkill.targetType == 1 || selectedSkill.targetType == 3) {
                    applyEffect(members[memberCursor], members[targetIndex], effectType);
                } else if (selectedSkill.targetType == 2 || selectedSkill.targetType == 4) {
                    for (int i = 0; i < memberCount; ++i) {
                        applyEffect(members[memberCursor], members[i], effectType);
                    }
                }
                // MP is taken from the caster once per cast, whatever the number of targets.
                // selectSkill has already refused skills the caster cannot afford, and the result
                // bar then shows for 10 frames.
                members[memberCursor].setMp(members[memberCursor].getMp() - selectedSkill.mpCost);
                messageTimer = 10;
                skillMode = 3;
            } break;
            }
        } else if (keys == -7 || keys == 42) {
            // Cancel steps back one mode. Only caster picking leaves for the command bar, and like
            // the detail view it keeps commandIndex.
            switch (skillMode) {
            case 0:
                screenState = STATE_MAIN;
                releaseSprites(STATE_SKILL);
                break;
            case 1: skillMode = 0; break;
            case 2: skillMode = 1; break;
            }
        }
    }

    // --- Item list keys ---
    void handleItemListKeys(int keys) {
        if (keys == GameCanvas.UP_PRESSED) {
            switch (itemMode) {
            case 0:
                // While the equipment popup is open, any direction, fire or cancel key only closes
                // it.
                if (messageShown) {
                    messageShown = false;
                } else {
                    // The page always follows the cursor as listIndex / itemsPerPage. Example: 7
                    // per page, index 7 is the first row of page 1.
                    listIndex--;
                    if (listIndex < 0) {
                        listIndex = 0;
                        listPage = 0;
                    } else {
                        listPage = listIndex / itemsPerPage;
                    }
                }
                break;
            case 1:
                if (--targetIndex < 0) {
                    targetIndex = memberCount - 1;
                }
                break;
            }
        } else if (keys == GameCanvas.DOWN_PRESSED) {
            switch (itemMode) {
            case 0:
                if (messageShown) {
                    messageShown = false;
                } else {
                    listIndex++;
                    // listMax is the last valid index. Clamping there also pins the page to the
                    // last one.
                    if (listIndex > listMax) {
                        listIndex = listMax;
                        listPage = listPages - 1;
                    } else {
                        listPage = listIndex / itemsPerPage;
                    }
                }
                break;
            case 1:
                if (++targetIndex > memberCount - 1) {
                    targetIndex = 0;
                }
                break;
            }
        } else if (keys == GameCanvas.LEFT_PRESSED) {
            switch (itemMode) {
            case 0:
                if (messageShown) {
                    messageShown = false;
                } else if (--listPage < 0) {
                    listPage = 0;
                    listIndex = listPage * itemsPerPage;
                } else {
                    listIndex = listPage * itemsPerPage;
                }
                break;
            }
        } else if (keys == GameCanvas.RIGHT_PRESSED) {
            switch (itemMode) {
            case 0:
                if (messageShown) {
                    messageShown = false;
                } else if (++listPage > listPages - 1) {
                    listPage = listPages - 1;
                    listIndex = listPage * itemsPerPage;
                } else {
                    listIndex = listPage * itemsPerPage;
                }
                break;
            }
        } else if (keys == GameCanvas.FIRE_PRESSED || keys == -6) {
            switch (itemMode) {
            case 0:
                if (messageShown) {
                    messageShown = false;
                } else {
                    // selectEntry may already consume a triggered item, open target picking or
                    // show the equipment popup.
                    selectEntry();
                }
                break;
            case 1: {
                // Items use effectType 3. One unit is removed after the effect is applied, and
                // after 10 frames paintScreen reloads the list so counts and used-up entries are
                // current.
                byte effectType = 3;
                if (selectedItem.targetType == 1 || selectedItem.targetType == 3) {
                    applyEffect(members[memberCursor], members[targetIndex], effectType);
                } else if (selectedItem.targetType == 2 || selectedItem.targetType == 4) {
                    for (int i = 0; i < memberCount; ++i) {
                        applyEffect(members[memberCursor], members[i], effectType);
                    }
                }
                inventory.removeFromItems(selectedItem.id, 1);
                messageTimer = 10;
                itemMode = 2;
            } break;
            }
        } else if (keys == -7 || keys == 42) {
            switch (itemMode) {
            case 0:
                if (messageShown) {
                    messageShown = false;
                } else {
                    screenState = STATE_MAIN;
                    releaseSprites(STATE_ITEMS);
                }
                break;
            case 1:
                itemMode = 0;
                break;
            }
        } else if (keys == GameCanvas.GAME_D_PRESSED) {
            showSortMenu();
        }
    }

    // --- Equipment keys ---
    void handleEquipKeys(int keys) {
        if (keys == GameCanvas.UP_PRESSED) {
            switch (equipMode) {
            case 0:
                if (--memberCursor < 0) {
                    memberCursor = memberCount - 1;
                }
                break;
            case 1:
                if (--equipCursor < 0) {
                    // The slot cursor wraps over maxItems slots.
                    equipCursor = maxItems - 1;
                }
                break;
            case 2:
                candidateCursor--;
                if (candidateCursor < 0) {
                    candidateCursor = 0;
                    candidatePage = 0;
                } else {
                    // The candidate page is candidateCursor / candidateColumns, matching how
                    // paintStatusList places the cursor with candidateCursor % candidateColumns.
                    candidatePage = candidateCursor / candidateColumns;
                }
                break;
            }
        } else if (keys == GameCanvas.DOWN_PRESSED) {
            switch (equipMode) {
            case 0:
                if (++memberCursor > memberCount - 1) {
                    memberCursor = 0;
                }
                break;
            case 1:
                if (++equipCursor > maxItems - 1) {
                    equipCursor = 0;
                }
                break;
            case 2:
                candidateCursor++;
                if (candidateCursor >= candidateCount) {
                    candidateCursor = candidateCount - 1;
                    candidatePage = candidatePages - 1;
                } else {
                    candidatePage = candidateCursor / candidateColumns;
                }
                break;
            }
        } else if (keys == GameCanvas.LEFT_PRESSED) {
            switch (equipMode) {
            case 1:
                if (--memberCursor < 0) {
                    memberCursor = memberCount - 1;
                }
                loadEquipNames(memberCursor);
                break;
            }
        } else if (keys == GameCanvas.RIGHT_PRESSED) {
            switch (equipMode) {
            case 1:
                if (++memberCursor > memberCount - 1) {
                    memberCursor = 0;
                }
                loadEquipNames(memberCursor);
                break;
            }
        } else if (keys == GameCanvas.FIRE_PRESSED || keys == -6) {
            switch (equipMode) {
            case 1:
                // enter equip slot selection — load candidates for this slot
                loadCandidates(memberCursor, equipCursor);
                candidateCursor = 0;
                candidateCount = candidateList.size();
                candidatePage = 0;
                // Page count is the ceiling of candidateCount / candidateColumns. Example: 9
                // candidates at 4 per page → 2, plus 1 for the remainder, so 3 in all. An empty
                // list gives 0.
                candidatePages = candidateCount / candidateColumns;
                if (candidateCount % candidateColumns != 0) {
                    candidatePages++;
                }
                candidateActive = true;
                equipMode = 2;
                break;
            case 2:
                if (candidateList.size() > 0) {
                    // A candidate whose requiredLevel is above the member's level gets a blocking
                    // message panel and no change. Otherwise the swap is made, HP and MP are
                    // clamped to whatever maxima the new gear leaves, the panel closes and the
                    // slot names are reloaded.
                    if (members[memberCursor].getLevel() < ((ItemInfo) candidateList.elementAt(candidateCursor)).requiredLevel) {
                        showText(Strings.noCandidate(), 4);
                    } else {
                        equipItem(members[memberCursor], inventory, equipCursor, ((ItemInfo) candidateList.elementAt(candidateCursor)).id);
                        clampStats(members[memberCursor]);
                        candidateActive = false;
                        equipMode = 1;
                        loadEquipNames(memberCursor);
                    }
                }
                break;
            }
        } else if (keys == -7 || keys == 42) {
            // Cancel from slot picking leaves for the command bar. From the candidate list it only
            // closes the panel and goes back to slot picking.
            switch (equipMode) {
            case 0:
                screenState = STATE_MAIN;
                releaseSprites(STATE_EQUIP);
                break;
            case 1:
                screenState = STATE_MAIN;
                releaseSprites(STATE_EQUIP);
                break;
            case 2:
                candidateActive = false;
                equipMode = 1;
                break;
            }
        }
    }

    // --- Options keys ---
    void handleMenuKeys(int keys) {
        if (keys == GameCanvas.UP_PRESSED) {
            switch (optionsMode) {
            case 0:
                // The top menu wraps over menuItems. The scrolling lists instead clamp between 0
                // and optionsMax.
                if (--menuIndex < 0) {
                    menuIndex = menuItems.length - 1;
                }
                break;
            case 1:
            case 2:
                if (--optionsScroll < 0) {
                    optionsScroll = 0;
                }
                break;
            }
        } else if (keys == GameCanvas.DOWN_PRESSED) {
            switch (optionsMode) {
            case 0:
                if (++menuIndex > menuItems.length - 1) {
                    menuIndex = 0;
                }
                break;
            case 1:
            case 2:
                if (++optionsScroll > optionsMax) {
                    optionsScroll = optionsMax;
                }
                break;
            }
        } else if (keys == GameCanvas.LEFT_PRESSED) {
            switch (optionsMode) {
            case 0:
                switch (menuIndex) {
                case 1: // adjust volume down
                    // Each left step subtracts the running holdCount, so repeated steps speed up:
                    // from 50 the volume goes 49, 47, 44. A right step resets holdCount. Any
                    // bounds on the result come from OptionsMenu.setVolume.
                    holdStep = 0;
                    holdCount++;
                    OptionsMenu.setVolume(Level.player, OptionsMenu.getVolume() - holdCount);
                    break;
                }
            }
        } else if (keys == GameCanvas.RIGHT_PRESSED) {
            switch (optionsMode) {
            case 0:
                switch (menuIndex) {
                case 1: // adjust volume up
                    // Right steps add a growing holdStep (1, 2, 3 …) and reset the left counter.
                    holdStep++;
                    holdCount = 0;
                    OptionsMenu.setVolume(Level.player, OptionsMenu.getVolume() + holdStep);
                    break;
                }
            }
        } else if (keys == GameCanvas.FIRE_PRESSED || keys == -6) {
            switch (optionsMode) {
            case 0:
                switch (menuIndex) {
                case 0: // toggle sound on/off
                    // The local soundOn copy drives the Open/Close label in paintOptions and is
                    // passed to OptionsMenu at once.
                    soundOn = !soundOn;
                    OptionsMenu.setSoundOn(soundOn);
                    break;
                case 2: // open list A
                    optionsMode = 1;
                    optionsScroll = 0;
                    // optionsMax is the last offset that still fills optionsVisible rows: for 10
                    // entries it is 4.
                    optionsMax = listAItems.length - optionsVisible;
                    break;
                case 3: // open list B
                    optionsScroll = 0;
                    optionsMax = listBItems.length - optionsVisible;
                    optionsMode = 2;
                    break;
                case 4: // show info
                    optionsMode = 3;
                    break;
                case 5:
                    // Both last entries end the screen's loop after this frame. Entry 5 also calls
                    // the engine's runSave, and entry 6 calls stopLoop(false).
                    exitRequested = true;
                    GameEngine.instance.runSave();
                    break;
                case 6:
                    exitRequested = true;
                    GameEngine.instance.stopLoop(false);
                    break;
                }
                break;
            }
        } else if (keys == -7 || keys == 42) {
            // Cancel on any options page returns to the top menu. From the top menu it goes back
            // to the command bar directly.
            switch (optionsMode) {
            case 0:
                screenState = STATE_MAIN;
                releaseSprites(STATE_OPTIONS);
                break;
            case 1:
            case 2:
            case 3:
                optionsMode = 0;
                break;
            }
        }
    }

    // =========================================================
    //  Rendering
    // =========================================================

    /**
     * Paint the current state. Background is drawn, then mode-specific.
     */
    void paintScreen() {
        // Clears a fixed 320x320 area, then draws the background at the title screen offset. Every
        // state paints over it each frame.
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 320, 320);
        graphics.drawImage(bgImage, TitleScreen.offsetX, TitleScreen.offsetY, Graphics.LEFT | Graphics.TOP);

        // STATE_MAIN and the member-picking modes all reuse paintItemList. It highlights a row
        // only when screenState is not STATE_MAIN.
        switch (screenState) {
        case STATE_MAIN:
            paintItemList();
            break;
        case STATE_DETAIL:
            switch (detailMode) {
            case 0: paintItemList();   break;
            case 1: paintItemDetail(); break;
            case 2: paintSkillList();  break;
            }
            break;
        case STATE_SKILL:
            switch (skillMode) {
            case 0: paintItemList(); break;
            case 1: paintMagicList(); break;
            case 2: paintTitleBar(); break;
            case 3:
                paintTitleBar();
                // The result bar is timed in paint frames: messageTimer counts down from 10 here,
                // then the cast flow returns to skill picking.
                if (--messageTimer == 0) {
                    skillMode = 1;
                }
                break;
            }
            break;
        case STATE_ITEMS:
            switch (itemMode) {
            case 0: paintEquipList(); break;
            case 1: paintTitleBar(); break;
            case 2:
                paintTitleBar();
                // The bag is rebuilt after the message so used-up items disappear. When entries
                // remain, this also puts the cursor back on the first row.
                if (--messageTimer == 0) {
                    itemMode = 0;
                    loadItemList(0);
                }
                break;
            }
            break;
        case STATE_EQUIP:
            switch (equipMode) {
            case 0: paintItemList();      break;
            case 1: paintStatusList();     break;
            case 2: paintStatusList();     break;
            }
            break;
        case STATE_OPTIONS:
            paintOptions();
            break;
        }
    }

    /**
     * Paint the command bar at the top.
     */
    void paintHeader() {
        // The highlight is one frame of cmdSelect or cmdEnter chosen by commandIndex and shifted
        // commandWidth per slot. For example, command 2 sits 2 * commandWidth right of offsetX.
        // The enter variant marks the command whose sub-screen is open.
        cmdBg.paint(graphics);
        if (screenState != STATE_MAIN) {
            // on sub-screen: show enter variant at current slot
            cmdEnter.setFrame(commandIndex);
            cmdEnter.setPosition(offsetX + commandIndex * commandWidth, offsetY);
            cmdEnter.paint(graphics);
        } else {
            // on main: show select variant
            cmdSelect.setFrame(commandIndex);
            cmdSelect.setPosition(offsetX + commandIndex * commandWidth, offsetY);
            cmdSelect.paint(graphics);
        }
    }

    /**
     * Paint a single character row: name + subtitle + HP/MP bars.
     * If highlight is true and this row is selected, draw the cell bg
     * and the selection cursor.
     *
     * The offset arguments are always 0 from callers.
     */
    void drawItemRow(int index, int cursor, int rowY, int nameX, int nameYOffset,
                     int subX, int subYOffset, boolean highlight) {
        // Callers pass cursor -1 when no row should stand out. A row gets the cell bar, shifted
        // name and cursor only when highlight is set and its index equals cursor. The literal 168
        // scan length equals cellWidth.
        if (highlight && index == cursor) {
            graphics.drawRGB(cellPixels, 0, 168,
                    labelBaseX, labelBaseY + rowY,
                    cellWidth, cellHeight, true);

            // name with highlight
           nameSprites[index].setPosition(menuItemBounds[0] + selectedNameOffsetX,menuItemBounds[1] + rowY);

            nameSprites[index].paint(graphics);

            cursorSprite.setPosition(valueX,valueY + rowY);

            cursorSprite.paint(graphics);
        } else {
            nameSprites[index].setPosition(menuItemBounds[0] + nameX,menuItemBounds[1] + rowY + nameYOffset);
            nameSprites[index].paint(graphics);
        }
        // status bar background
        stateBar.setPosition(menuItemBounds[4],menuItemBounds[5] + rowY);

        stateBar.paint(graphics);
        // subtitle
        if (subSprites[index] != null) {
            subSprites[index].setPosition(menuItemBounds[2] + subX,menuItemBounds[3] + rowY + subYOffset);
            subSprites[index].paint(graphics);
        }
        // HP/MP numbers + bars
        drawItemStats(index, rowY);
    }

    /**
     * Paint the HP/MP/Lv/EXP/LUCK values and gauge bars for one row.
     * Variable cursor row offset passed as rowY.
     */
    void drawItemStats(int index, int rowY) {
        // HP display
        drawNumber(graphics, whiteNumbers, members[index].getHp(),menuItemBounds[6],
                menuItemBounds[7] + rowY, directions[0], Graphics.RIGHT | Graphics.TOP);

        // Every number is right-aligned at its bound, so values of different length end in the
        // same column. The gauges scale the current value against its maximum over gaugeLength
        // pixels.
        drawNumber(graphics, whiteNumbers, members[index].getMaxHp(0),menuItemBounds[8],
                menuItemBounds[9] + rowY, directions[0], Graphics.RIGHT | Graphics.TOP);

        drawGauge(graphics, barRed, members[index].getHp(),
                members[index].getMaxHp(0), menuItemBounds[10], menuItemBounds[11] + rowY, gaugeLength);

        // MP display + gauge
        drawNumber(graphics, whiteNumbers, members[index].getMp(),menuItemBounds[12],
                menuItemBounds[13] + rowY, directions[0], Graphics.RIGHT | Graphics.TOP);

        drawNumber(graphics, whiteNumbers, members[index].getMaxMp(),menuItemBounds[14],
                menuItemBounds[15] + rowY, directions[0], Graphics.RIGHT | Graphics.TOP);
        drawGauge(graphics, barBlue, members[index].getMp(),
                members[index].getMaxMp(), menuItemBounds[16], menuItemBounds[17] + rowY, gaugeLength);


        // Level + EXP
        drawNumber(graphics, whiteNumbers, members[index].getLevel(), menuItemBounds[18],
                menuItemBounds[19]+ rowY, directions[0], Graphics.RIGHT | Graphics.TOP);
        drawNumber(graphics, whiteNumbers, members[index].getExp(), menuItemBounds[20],
                menuItemBounds[21] + rowY, directions[0], Graphics.RIGHT | Graphics.TOP);
        // Luck uses the red digit sheet, unlike the white values above.
        drawNumber(graphics, redNumbers, members[index].getLuck(), menuItemBounds[22],
                menuItemBounds[23] + rowY, directions[0], Graphics.RIGHT | Graphics.TOP);
    }

    // =========================================================
    //  Paint — each state
    // =========================================================

    /** Paint the full character list (command bar + party rows + money). */
    void paintItemList() {
        paintHeader();

        boxTop.paint(graphics);
        boxMiddle.paint(graphics);
        boxBottom.paint(graphics);
        for (int i = 0; i < members.length; ++i) {
            // Rows stack partyRowSpacing apart. The highlight is on in every state except
            // STATE_MAIN, where the money box is shown instead.
            int rowY = partyRowSpacing * i;
            // highlight the selected row with cell bg in list view
            drawItemRow(i, memberCursor, rowY, 0, 0, 0, 0, screenState != STATE_MAIN);
        }

        // money display only in main list
        if (screenState == STATE_MAIN) {
            // okBounds[0],[1] place the money box and okBounds[2],[3] give the right edge of the
            // amount.
            moneyBg.setPosition(okBounds[0], okBounds[1]);

            moneyBg.paint(graphics);
            drawNumber(graphics, whiteNumbers, RPGMIDlet.instance.inventory.getAmount(), okBounds[2],
                    okBounds[3], directions[0], Graphics.RIGHT | Graphics.TOP);
        }
    }

    /** Paint character detail card (portrait + stats + equipment summary). */
    void paintItemDetail() {
        paintHeader();

        panelTop.paint(graphics);
        panelLeft.paint(graphics);
        panelRight.paint(graphics);

        // top row character portrait
        drawItemRow(memberCursor, -1, 0, 0, 0, 0, 0, false);

        // enabled flag (debug)
        if (editable) {
            // Debug-only Yes/No for the member's enabled flag, which fire toggles in this mode.
            graphics.drawString(members[memberCursor].isEnabled() ? "Yes" : "No",
                    0x0B + offsetX, 0x42 + offsetY,
                    Graphics.LEFT | Graphics.TOP);
        }

        // parameter section header
        paramsSprite.paint(graphics);

        // basic stats as numbers
        drawNumber(graphics, whiteNumbers, members[memberCursor].getStr(), menuLabelPositions[2],
                menuLabelPositions[3], directions[0], Graphics.RIGHT | Graphics.TOP);
        drawNumber(graphics, whiteNumbers, members[memberCursor].getVit(), menuLabelPositions[4],
                menuLabelPositions[5], directions[0], Graphics.RIGHT | Graphics.TOP);
        drawNumber(graphics, whiteNumbers, members[memberCursor].getAgi(), menuLabelPositions[6],
                menuLabelPositions[7], directions[0], Graphics.RIGHT | Graphics.TOP);
        drawNumber(graphics, whiteNumbers, members[memberCursor].getInt(), menuLabelPositions[8],
                menuLabelPositions[9], directions[0], Graphics.RIGHT | Graphics.TOP);
        drawNumber(graphics, whiteNumbers, members[memberCursor].getResistance(), menuLabelPositions[10],
                menuLabelPositions[11], directions[0], Graphics.RIGHT | Graphics.TOP);
        drawNumber(graphics, whiteNumbers, members[memberCursor].getSpirit(), menuLabelPositions[12],
                menuLabelPositions[13], directions[0], Graphics.RIGHT | Graphics.TOP);
        drawNumber(graphics, whiteNumbers, members[memberCursor].getDex(), menuLabelPositions[14],
                menuLabelPositions[15], directions[0], Graphics.RIGHT | Graphics.TOP);
        drawNumber(graphics, whiteNumbers, members[memberCursor].getEvasion(), menuLabelPositions[16],
                menuLabelPositions[17], directions[0], Graphics.RIGHT | Graphics.TOP);

        // second parameter header, both frames
        params2Sprite.setFrame(0);

        // One two-frame sprite draws both headers. The frame must be set before each paint: frame
        // 0 at the first position, frame 1 at the second.
        params2Sprite.setPosition(menuLabelPositions[18], menuLabelPositions[19]);

        params2Sprite.paint(graphics);

        params2Sprite.setFrame(1);

        params2Sprite.setPosition(menuLabelPositions[20], menuLabelPositions[21]);

        params2Sprite.paint(graphics);

        // combat stats
        drawNumber(graphics, whiteNumbers, members[memberCursor].getMagic(), menuLabelPositions[22],
                menuLabelPositions[23], directions[0], Graphics.RIGHT | Graphics.TOP);
        drawNumber(graphics, whiteNumbers, members[memberCursor].getAttack(), menuLabelPositions[24],
                menuLabelPositions[25], directions[0], Graphics.RIGHT | Graphics.TOP);

        // equipment slot icons + names
        for (int i = 0; i < pageSize; ++i) {
            // Slot i uses icon frame i, so the icon sheet's frame order must match the slot order.
            // Names come from itemDescriptions, where an empty slot holds null and draws no text.
            itemIcon.setFrame(i);
            itemIcon.setPosition(buttonBoundsC[0], buttonBoundsC[1] + i * buttonBoundsC[2]);
            itemIcon.paint(graphics);
            if (itemDescriptions.size() > 0) {
                graphics.setColor(TitleScreen.colorBorder);
                if (itemDescriptions.elementAt(i) != null) {
                    graphics.drawString(((ItemInfo) itemDescriptions.elementAt(i)).name,
                            buttonBoundsC[3], buttonBoundsC[4] + i * buttonBoundsC[5], Graphics.LEFT | Graphics.TOP);
                }
            }
        }

        // blinking down arrow
        upDownArrow.setFrame(1);
        // The down arrow bobs 2 px between two heights. It switches each time blinkTimer passes
        // pageCount frames and then counts from 0 again.
        if (!scrollBlink) {
            if (++blinkTimer > pageCount) {
                upDownArrow.setPosition(0x84 + offsetX, 0xB9 + offsetY);
                scrollBlink = true;
                blinkTimer = 0;
            }
        } else if (++blinkTimer > pageCount) {
            upDownArrow.setPosition(0x84 + offsetX, 0xB7 + offsetY);
            scrollBlink = false;
            blinkTimer = 0;
        }
        upDownArrow.paint(graphics);
        // cmdSelect is reused with frame 1 at a fixed spot beside the arrow. paintHeader sets its
        // frame from commandIndex again on the next paint.
        cmdSelect.setFrame(1);
        cmdSelect.setPosition(0x94+ offsetX, 0xB7 + offsetY);
        cmdSelect.paint(graphics);
    }

    /** Paint the paged skill list of the detail view (scrollable up/down). */
    void paintSkillList() {
        paintHeader();

        panelTop.paint(graphics);
        panelLeft.paint(graphics);
        panelRight.paint(graphics);
        panelDivider.paint(graphics);

        drawItemRow(memberCursor, -1, 0, 0, 0, 0, 0, false);

        // Cursor -1 matches no skill, so the detail view highlights none and scrolls no
        // description. footerY and rowHeight serve as the column and row spacing.
        drawSkillCells(graphics, skillItems, -1, skillRow, skillPageSize,
                skillRows, columnCount, scrollBounds[2], scrollBounds[3], footerY, rowHeight);

        drawIconCells(graphics, skillItems, skillIcon, skillRow, skillPageSize,
                skillRows, columnCount, scrollBounds[0], scrollBounds[1], footerY, rowHeight);

        if (skillRow >= 0) {
            upDownArrow.setFrame(0);
            if (!scrollBlink) {
                upDownArrow.setPosition(scrollBounds[4], scrollBounds[5]);
            } else {
                upDownArrow.setPosition(scrollBounds[6], scrollBounds[7]);
            }
            upDownArrow.paint(graphics);
        }
        // The down arrow shows only while later pages exist. Both arrows switch between two
        // positions by the scrollBlink phase.
        if (skillRow < skillRows - 1) {
            upDownArrow.setFrame(1);
            if (!scrollBlink) {
                upDownArrow.setPosition(scrollBounds[8], scrollBounds[9]);
            } else {
                upDownArrow.setPosition(scrollBounds[10], scrollBounds[11]);
            }
            upDownArrow.paint(graphics);
        }

        // Unlike paintItemDetail, the phase is flipped after drawing and blinkTimer rises at the
        // end. A new position therefore shows from the next frame.
        if (!scrollBlink) {
            if (blinkTimer > pageCount) {
                scrollBlink = true;
                blinkTimer = 0;
            }
        } else if (blinkTimer > pageCount) {
            scrollBlink = false;
            blinkTimer = 0;
        }
        ++blinkTimer;
    }

    /** Paint the skill selection grid for the current caster. */
    void paintMagicList() {
        paintHeader();

        skillTop.paint(graphics);
        skillBody.paint(graphics);

        drawItemRow(memberCursor, -1, 0, 0, 0, 0, 0, false);

        // The cursor cell is found from the slot on the page, skillIndex % skillColumns. With two
        // columns the column is slot % 2 and the row is slot / 2. Example: 11 per page, index 14 →
        // slot 3 → column 1, row 1, so the bar sits menuX right and lineSpacing down. With one
        // column the slot is the row.
        if (skillCount > 0) {
            int cellX, cellY;
            if (columnCount == 2) {
                cellX = skillIndex % skillColumns % 2 * menuX;
                cellY = skillIndex % skillColumns / 2 * lineSpacing;
            } else {
                cellX = 0;
                cellY = skillIndex % skillColumns * lineSpacing;
            }
            graphics.drawRGB(skillCellPixels, 0, skillCellWidth, cursorPositions[0] + cellX, cursorPositions[1] + cellY,
                    skillCellWidth, skillCellHeight, true);
            drawSkillCells(graphics, skillItems, skillIndex, skillRow, skillColumns,
                    skillRows, columnCount, cursorPositions[4], cursorPositions[5], menuX, lineSpacing);
            drawIconCells(graphics, skillItems, skillIcon, skillRow, skillColumns,
                    skillRows, columnCount, cursorPositions[2], cursorPositions[3], menuX, lineSpacing);

            // The MP cost shown belongs to the skill under the cursor, so skillIndex must be valid
            // whenever skillCount > 0.
            mpSprite.paint(graphics);
           drawNumber(graphics, redNumbers, ((SkillData) skillItems.elementAt(skillIndex)).mpCost, cursorPositions[10],
                    cursorPositions[11], directions[0], Graphics.LEFT | Graphics.TOP);
        }

        // The up arrow shows on any page after the first and the down arrow while later pages
        // exist. Each arrow gets a small blue digit beside it.
        if (skillRow > 0) {

            drawNumber(graphics, blueNumbers, 7, cursorPositions[12] + 2,
                    cursorPositions[13] + 7, directions[0], Graphics.LEFT | Graphics.TOP);

            upDownArrow.setFrame(0);
            upDownArrow.setPosition(cursorPositions[12], cursorPositions[13]);
            upDownArrow.paint(graphics);
        }
        if (skillRow < skillRows - 1) {

            drawNumber(graphics, blueNumbers, 9, cursorPositions[14] + 2,
                    cursorPositions[15] - 7, directions[0], Graphics.LEFT | Graphics.TOP);

            upDownArrow.setFrame(1);
            upDownArrow.setPosition(cursorPositions[14], cursorPositions[15]);
            upDownArrow.paint(graphics);
        }
    }

    /** Paint the bag list (items and equipment). */
    void paintEquipList() {
        // The body is painted before the header so the command bar draws on top of it.
        equipBody.paint(graphics);
        paintHeader();
        if (itemEntries.size() > 0) {
            // The bar, icons, names, counts and cursor all put the focused row at listIndex %
            // itemsPerPage times iconSpacing below their base, so they stay aligned. Example:
            // listIndex 9 at 7 per page is row 2 of page 1.
            graphics.drawRGB(listPixels, 0, listRowWidth,
                    footerPositions[0], footerPositions[1] + listIndex % itemsPerPage * iconSpacing,
                    listRowWidth, listRowHeight, true);

            drawIconCells(graphics, itemEntries, itemIcon, listPage, itemsPerPage,
                    listPages, 1, footerPositions[2], footerPositions[3], 0, iconSpacing);
            // drawMixedList draws the names and the focused description for both item and
            // equipment entries. The counts are the parallel itemCounts strings, centred by
            // drawTextList format 0.
            drawMixedList(graphics, itemEntries, listIndex, listPage, itemsPerPage,
                    listPages, 1, footerPositions[4], footerPositions[5], 0, iconSpacing);
            drawTextList(graphics, itemCounts, 0, listIndex, listPage, itemsPerPage,
                    listPages, 1, footerPositions[6], footerPositions[7], 0, iconSpacing, false);

            cursorSprite.setPosition(footerPositions[8],
                    footerPositions[9] + listIndex % itemsPerPage * iconSpacing);
            cursorSprite.paint(graphics);

            // While the equipment popup is open it takes the place of the page arrows.
            if (messageShown) {
                messageBox.setPosition(buttonBoundsA[0], buttonBoundsA[1]);
                messageBox.paint(graphics);
                graphics.setColor(TitleScreen.colorBorder);
                graphics.drawString(Strings.messageText(), buttonBoundsA[0] + 3, buttonBoundsA[1] + 17,
                        Graphics.LEFT | Graphics.TOP);
            } else if (listPages > 1) {
                // The first page shows only the down arrow, the last page only the up arrow, and
                // middle pages both. A single page skips this block.
                boolean showDown = false;
                boolean showUp = false;
                if (listPage == 0) {
                    showDown = true;
                } else if (listPage == listPages - 1) {
                    showUp = true;
                } else {
                    showUp = true;
                    showDown = true;
                }
                if (showDown) {
                    upDownArrow.setFrame(1);
                    if (!downBlink) {
                        upDownArrow.setPosition(0x54 + offsetX,0xA2 + offsetY);
                        if (++blinkTimer > pageCount) {
                            downBlink = true;
                            blinkTimer = 0;
                        }
                    } else {
                        upDownArrow.setPosition(0x54 + offsetX,0xA4 + offsetY);
                        if (++blinkTimer > pageCount) {
                            downBlink = false;
                            blinkTimer = 0;
                        }
                    }
                    upDownArrow.paint(graphics);
                }
                if (showUp) {
                    upDownArrow.setFrame(0);
                    if (!upBlink) {
                        upDownArrow.setPosition(0x54 + offsetX,0x16 + offsetY);
                        if (++blinkTimer > pageCount) {
                            upBlink = true;
                            blinkTimer = 0;
                        }
                    } else {
                        upDownArrow.setPosition(0x54 + offsetX,0x18 + offsetY);
                        if (++blinkTimer > pageCount) {
                            upBlink = false;
                            blinkTimer = 0;
                        }
                    }
                    upDownArrow.paint(graphics);
                }
            }
        }
    }

    /** Paint character stats + equip slot labels + description + comparison. */
    void paintStatusList() {
        paintHeader();

        equipTop.paint(graphics);
        equipBottom.paint(graphics);

        drawItemRow(memberCursor, -1, 0, 0, 0, 0, 0, false);

        // attack and defense values
        atkSprite.paint(graphics);
        // backBounds[0],[1] and [2],[3] are the right edges of the attack and defence totals.
        drawNumber(graphics, whiteNumbers, members[memberCursor].getTotalAttack(), backBounds[0],
                backBounds[1], directions[0], Graphics.RIGHT | Graphics.TOP);
        defSprite.paint(graphics);
        drawNumber(graphics, whiteNumbers, members[memberCursor].getTotalDefense(), backBounds[2],
                backBounds[3], directions[0], Graphics.RIGHT | Graphics.TOP);

        // equip slot selection highlighter
        graphics.drawRGB(listPixels, 0, listRowWidth,
                rowPositions[0], rowPositions[1] + equipCursor * iconSpacing,
                listRowWidth, listRowHeight, true);

        // slot icons and names, with the description of the selected slot scrolling
        for (int i = 0; i < maxItems; ++i) {
            itemIcon.setFrame(i);
            itemIcon.setPosition(rowPositions[2], rowPositions[3] + i * iconSpacing);
            itemIcon.paint(graphics);
            if (itemDescriptions.size() > 0) {
                // Only the selected slot scrolls its description, and only while the candidate
                // panel is closed. With the panel open, drawTextList scrolls the candidate's text
                // in the same spot.
                if (i == equipCursor) {
                    if (itemDescriptions.elementAt(i) != null && !candidateActive) {
                        graphics.setColor(TitleScreen.colorAlt);
                        ItemInfo info = (ItemInfo) itemDescriptions.elementAt(equipCursor);

                        // Moving to another slot restarts the marquee from the first character.
                        if (lastFocus != equipCursor) {
                            lastFocus = equipCursor;
                            scrollPos = 0;
                            scrollSub = 0;
                        }
                        int totalChars = info.text.length();
                        graphics.setColor(TitleScreen.colorAlt);
                        // Text that fits is drawn whole. Longer text starts at scrollPos. While
                        // scrollSub > 0 it is drawn scrollSub characters further right and cut
                        // shorter by the same amount, which slides it in from the right after a
                        // wrap.
                        if (totalChars <= visibleChars) {
                            graphics.drawString(info.text, logoX, logoY, Graphics.LEFT | Graphics.TOP);
                        } else if (totalChars - scrollPos >= visibleChars) {
                            graphics.drawSubstring(info.text,
                                    scrollPos, visibleChars - scrollSub,
                                    logoX + scrollSub * charWidth, logoY, Graphics.LEFT | Graphics.TOP);
                        } else if (scrollPos < totalChars) {
                            graphics.drawSubstring(info.text,
                                    scrollPos, totalChars - scrollPos - scrollSub,
                                    logoX + scrollSub * charWidth, logoY, Graphics.LEFT | Graphics.TOP);
                        }
                        nowTime = System.currentTimeMillis();
                        // Steps every 300 ms but waits 2000 ms at the very start (scrollPos and
                        // scrollSub both 0). Example: visibleChars 13, 20 characters: the text
                        // moves left one character per step and is blank at positions 20 to 22. At
                        // 23 it restarts with scrollSub 12, so one character appears at the right
                        // edge and slides in over 12 steps, then it pauses again.
                        if (nowTime - scrollTime > (long) (300 + (scrollPos == 0 ? (scrollSub == 0 ? 1700 : 0) : 0))) {
                            scrollTime = nowTime;
                            --scrollSub;
                            if (scrollSub < 0) {
                                scrollSub = 0;
                                ++scrollPos;
                            }
                            if (scrollPos >= totalChars + 3) {
                                scrollPos = 0;
                                scrollSub = visibleChars - 1;
                            }
                        }
                    }
                    // The selected slot's name is drawn in colorFill and the other slots in
                    // colorBorder.
                    graphics.setColor(TitleScreen.colorFill);
                } else {
                    graphics.setColor(TitleScreen.colorBorder);
                }
                if (itemDescriptions.elementAt(i) != null) {
                    graphics.drawString(((ItemInfo) itemDescriptions.elementAt(i)).name,
                            rowPositions[4], rowPositions[5] + i * iconSpacing, Graphics.LEFT | Graphics.TOP);
                }
            }
        }

        // cursor positioning
        if (candidateActive) {
            // The cursor sits on its row within the candidate page, candidateCursor %
            // candidateColumns.
            if (candidateList.size() > 0) {
                cursorSprite.setPosition(infoX,infoY + candidateCursor % candidateColumns * iconSpacing);

            }
        } else {
            cursorSprite.setPosition(lineX,lineY + equipCursor * iconSpacing);
        }

        // candidate comparison panel (only when selecting replacement)
        if (candidateActive) {
            messageBox.setPosition(buttonBoundsA[2], buttonBoundsA[3]);

            messageBox.paint(graphics);
            if (candidateList.size() > 0) {
                // compareStat gives candidate minus current, first for attack (0) then defence
                // (1). A gain is drawn blue with a plus, no change white, a loss red with a minus,
                // and the digits always show the absolute value. Example: current attack 10,
                // candidate 14 → +4 in blue.
                int diff = compareStat((ItemInfo) itemDescriptions.elementAt(equipCursor),
                        (ItemInfo) candidateList.elementAt(candidateCursor), 0);
                if (diff > 0) {
                    plusSprite.setPosition(arrowBounds[0][0],arrowBounds[0][1]);
                    plusSprite.paint(graphics);
                    drawNumber(graphics, blueNumbers, Math.abs(diff),
                            arrowBounds[0][2], arrowBounds[0][3], directions[0], Graphics.LEFT | Graphics.TOP);
                } else if (diff == 0) {
                    drawNumber(graphics, whiteNumbers, Math.abs(diff),
                            arrowBounds[0][2], arrowBounds[0][3], directions[0], Graphics.LEFT | Graphics.TOP);
                } else {
                    minusSprite.setPosition(arrowBounds[0][0],arrowBounds[0][1]);
                    minusSprite.paint(graphics);
                    drawNumber(graphics, redNumbers, Math.abs(diff),
                           arrowBounds[0][2], arrowBounds[0][3], directions[0], Graphics.LEFT | Graphics.TOP);
                }
                diff = compareStat((ItemInfo) itemDescriptions.elementAt(equipCursor),
                        (ItemInfo) candidateList.elementAt(candidateCursor), 1);
                if (diff > 0) {
                    plusSprite.setPosition(arrowBounds[1][0],arrowBounds[1][1]);
                    plusSprite.paint(graphics);
                    drawNumber(graphics, blueNumbers, Math.abs(diff),
                           arrowBounds[1][2], arrowBounds[1][3], directions[0], Graphics.LEFT | Graphics.TOP);
                } else if (diff == 0) {
                    drawNumber(graphics, whiteNumbers, Math.abs(diff),
                           arrowBounds[1][2], arrowBounds[1][3], directions[0], Graphics.LEFT | Graphics.TOP);
                } else {
                    minusSprite.setPosition(arrowBounds[1][0],arrowBounds[1][1]);
                    minusSprite.paint(graphics);
                    drawNumber(graphics, redNumbers, Math.abs(diff),
                           arrowBounds[1][2], arrowBounds[1][3], directions[0], Graphics.LEFT | Graphics.TOP);
                }

                // candidate list (compared against current)
                drawTextList(graphics, candidateList, 1, candidateCursor, candidatePage, candidateColumns,
                        candidatePages, 1, buttonBoundsA[2] + 8, buttonBoundsA[3] + 4, 0, iconSpacing, true);

                // candidate scroll arrows
                if (candidatePages > 1) {
                    // Same arrow pattern and blink fields as the bag list, placed beside the
                    // candidate panel.
                    boolean showDown = false;
                    boolean showUp = false;
                    if (candidatePage == 0) {
                        showDown = true;
                    } else if (candidatePage == candidatePages - 1) {
                        showUp = true;
                    } else {
                        showUp = true;
                        showDown = true;
                    }
                    if (showDown) {
                        upDownArrow.setFrame(1);
                        if (!downBlink) {
                            upDownArrow.setPosition(0x9a + offsetX,0xae + offsetY);
                            if (++blinkTimer > pageCount) {
                                downBlink = true;
                                blinkTimer = 0;
                            }
                        } else {
                            upDownArrow.setPosition(0x9a + offsetX,0xb0 + offsetY);
                            if (++blinkTimer > pageCount) {
                                downBlink = false;
                                blinkTimer = 0;
                            }
                        }
                        upDownArrow.paint(graphics);
                    }
                    if (showUp) {
                        upDownArrow.setFrame(0);
                        if (!upBlink) {
                            upDownArrow.setPosition(0x9a + offsetX,0x72 + offsetY);
                            if (++blinkTimer > pageCount) {
                                upBlink = true;
                                blinkTimer = 0;
                            }
                        } else {
                            upDownArrow.setPosition(0x9a + offsetX,0x74 + offsetY);
                            if (++blinkTimer > pageCount) {
                                upBlink = false;
                                blinkTimer = 0;
                            }
                        }
                        upDownArrow.paint(graphics);
                    }
                }
            }
        }

        // One paint covers both placements chosen above. With the panel open and no candidates,
        // the cursor keeps its previous position.
        cursorSprite.paint(graphics);
    }

    /** Paint the options menu and its text pages. */
    void paintOptions() {
        if (optionsMode == 0) {
            // top-level menu
           graphics.drawRGB(listPixels, 0, listRowWidth,
                   labelPositions[6], labelPositions[7] + menuIndex * iconSpacing,
                    listRowWidth, listRowHeight, true);
            // The bar and cursor both sit menuIndex rows of iconSpacing below
            // labelPositions[6],[7].
            cursorSprite.setPosition(labelPositions[6],labelPositions[7] + menuIndex * iconSpacing);
            cursorSprite.paint(graphics);
            graphics.setColor(TitleScreen.colorBorder);
            for (int i = 0; i < menuItems.length; ++i) {
                graphics.drawString(menuItems[i],
                        labelPositions[0], labelPositions[1] + i * iconSpacing, Graphics.LEFT | Graphics.TOP);
            }

            // The sound label is drawn once at labelPositions[2],[3] from the local soundOn copy.
            graphics.drawString(soundOn ? "Open" : "Close",
                   labelPositions[2], labelPositions[3],Graphics.LEFT | Graphics.TOP);

            // Volume bar: a 50x7 frame, a dark fill, then a bright fill of width volume * 50 /
            // 100. Volume 60 fills 30 px, and integer division drops fractions, so 45 fills 22.
            graphics.setColor(0x483A0E);
            graphics.drawRect(labelPositions[20], labelPositions[21], 0x32, 0x07);
            graphics.setColor(0x560F0F);
            graphics.fillRect(labelPositions[20], labelPositions[21], 0x32, 0x07);
            graphics.setColor(0xE8CA6E);
            graphics.fillRect(labelPositions[20], labelPositions[21],
                    OptionsMenu.getVolume() * 0x32 / 100, 0x07);
        } else if (optionsMode == 1) {
            // Rows start at optionsScroll, so a list needs at least optionsVisible entries for
            // every offset up to optionsMax to stay in range.
            for (int i = 0; i < optionsVisible; ++i) {
                graphics.setColor(TitleScreen.colorBorder);
                graphics.drawString(listAItems[i + optionsScroll],
                        labelPositions[10], labelPositions[11] + i * iconSpacing, Graphics.LEFT | Graphics.TOP);
            }
            if (optionsScroll > 0) {
                upDownArrow.setFrame(0);
                upDownArrow.setPosition(labelPositions[16],labelPositions[17]);
                upDownArrow.paint(graphics);
            }
            if (optionsScroll < optionsMax) {
                upDownArrow.setFrame(1);
                upDownArrow.setPosition(labelPositions[18],labelPositions[19]);
                upDownArrow.paint(graphics);
            }
        } else if (optionsMode == 2) {
            graphics.setColor(TitleScreen.colorBorder);
            for (int i = 0; i < optionsVisible; ++i) {
                graphics.drawString(listBItems[i + optionsScroll],
                        labelPositions[12], labelPositions[13] + i * iconSpacing, Graphics.HCENTER | Graphics.TOP);
            }
            if (optionsScroll > 0) {
                upDownArrow.setFrame(0);
                upDownArrow.setPosition(labelPositions[16],labelPositions[17]);
                upDownArrow.paint(graphics);
            }
            if (optionsScroll < optionsMax) {
                upDownArrow.setFrame(1);
                upDownArrow.setPosition(labelPositions[18],labelPositions[19]);
                upDownArrow.paint(graphics);
            }
        } else if (optionsMode == 3) {
            graphics.setColor(TitleScreen.colorBorder);
            // Every info line is drawn at once without scrolling, centred on labelPositions[14].
            for (int i = 0; i < infoLines.length; ++i) {
                graphics.drawString(infoLines[i],
                        labelPositions[14], labelPositions[15] + i * iconSpacing, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /** Shared title bar used across skill/item cast modes. */
    void paintTitleBar() {
        // The name's width is estimated as its length times charWidth so the footer text follows
        // right after it. Example: a 6-character name with charWidth 12 puts the footer at 6 +
        // offsetX + 72.
        headerSprite.paint(graphics);

        int textX = 6 + offsetX;
        int textY = 4 + offsetY;
        graphics.setColor(TitleScreen.colorFill);
        if (screenState == STATE_ITEMS) {
            graphics.drawString(selectedItem.name, textX, textY, Graphics.LEFT | Graphics.TOP);
            textX += selectedItem.name.length() * charWidth;
        } else if (screenState == STATE_SKILL) {
            graphics.drawString(selectedSkill.name, textX, textY, Graphics.LEFT | Graphics.TOP);
            textX += selectedSkill.name.length() * charWidth;
        }

        graphics.setColor(0x000000);
        graphics.drawString(Strings.footerText(), textX, textY, Graphics.LEFT | Graphics.TOP);

        for (int i = 0; i < members.length; ++i) {
            int rowY = partyRowSpacing * i;
            boolean highlight;
            // Single-target effects highlight only the row at targetIndex. Whole-party target
            // types 2 and 4 pass each row as its own cursor, so every row is highlighted. All rows
            // sit 8 px lower than in the list layout.
            if ((screenState != STATE_ITEMS || (selectedItem.targetType != 2 && selectedItem.targetType != 4)) &&
                (screenState != STATE_SKILL || (selectedSkill.targetType != 2 && selectedSkill.targetType != 4))) {
                highlight = true;
                drawItemRow(i, targetIndex, rowY + 8, 0, 0, 0, 0, highlight);
                continue;
            }
            // effects on the whole party highlight every row
            highlight = true;
            drawItemRow(i, i, rowY + 8, 0, 0, 0, 0, highlight);
        }
    }

    // =========================================================
    //  Data loading helpers
    // =========================================================

    /**
     * Load the equipped items of the given unit, one entry per slot
     * (null for an empty slot).
     */
    void loadEquipNames(int index) {
        // Builds one entry per slot up to pageSize, null for an empty slot (id 0), so the
        // painters' slot i is element i. The vector is cleared and refilled on each call.
        if (memberCount > 0) {
            Character unit = members[index];
            int[] unusedSlots = new int[5];
            int[] equipIds = unit.getEquipIds();

            itemDescriptions.removeAllElements();
            ItemInfo info = null;

            for (int i = 0; i < pageSize; ++i) {
                info = null;
                if (equipIds[i] != 0) {
                    info = RPGMIDlet.instance.inventory.getEquipData(equipIds[i]);
                }
                itemDescriptions.addElement(info);
            }
        }
    }

    /**
     * Load item list for the bag screen.
     * mode 0: items first, then equipment
     * mode 1: equipment first, then items
     */
    void loadItemList(int mode) {
        // The two vectors are parallel: entry k's count is itemCounts element k, kept as a string
        // for drawTextList. Inventory rows are int pairs of id and count, and ids without data are
        // skipped in both vectors so they stay aligned.
        itemEntries.removeAllElements();
        itemCounts.removeAllElements();
        ItemData itemData = null;
        ItemInfo equipData = null;
        int[] entry = null;

        int i;
        switch (mode) {
        case 0: // items first
            for (i = 0; i < inventory.items.size(); ++i) {
                entry = (int[]) inventory.items.elementAt(i);
                itemData = RPGMIDlet.instance.inventory.getItemData(entry[0]);
                if (itemData != null) {
                    itemEntries.addElement(itemData);
                    itemCounts.addElement(Integer.toString(entry[1]));
                }
            }
            for (i = 0; i < inventory.equipment.size(); ++i) {
                entry = (int[]) inventory.equipment.elementAt(i);
                equipData = RPGMIDlet.instance.inventory.getEquipData(entry[0]);
                if (equipData != null) {
                    itemEntries.addElement(equipData);
                    itemCounts.addElement(Integer.toString(entry[1]));
                }
            }
            break;
        case 1: // equip first
            for (i = 0; i < inventory.equipment.size(); ++i) {
                entry = (int[]) inventory.equipment.elementAt(i);
                equipData = RPGMIDlet.instance.inventory.getEquipData(entry[0]);
                if (equipData != null) {
                    itemEntries.addElement(equipData);
                    itemCounts.addElement(Integer.toString(entry[1]));
                }
            }
            for (i = 0; i < inventory.items.size(); ++i) {
                entry = (int[]) inventory.items.elementAt(i);
                itemData = RPGMIDlet.instance.inventory.getItemData(entry[0]);
                if (itemData != null) {
                    itemEntries.addElement(itemData);
                    itemCounts.addElement(Integer.toString(entry[1]));
                }
            }
            break;
        }
        // Page count is the ceiling of size / itemsPerPage. Example: 15 entries at 7 per page → 2
        // full pages plus one for the single leftover, so listPages 3 and listMax 14.
        if (itemEntries.size() > 0) {
            listIndex = 0;
            listMax = itemEntries.size() - 1;
            listPage = 0;
            listPages = itemEntries.size() / itemsPerPage;
            if (itemEntries.size() % itemsPerPage > 0) {
                listPages++;
            }
        }
    }

    /**
     * Load equipment candidates for equip-slot selection screen.
     * Combines an "uninstall" entry with matching equipment from inventory.
     */
    void loadCandidates(int index, int equipIndex) {
        // Any exception leaves candidateList as far as it was built, and the caller reads its size
        // as it stands.
        try {
            if (memberCount > 0) {
                Character unit = members[index];
                candidateList.removeAllElements();

                // An occupied slot gets a removal entry first, built from the Strings labels, so
                // such a slot always has at least one candidate.
                ItemInfo equipped = unit.findEquipped(equipIndex);
                // offer removal when the slot is occupied
                if (equipped != null) {
                    candidateList.addElement(new ItemInfo(Strings.noLabel(), Strings.unequippedDesc()));
                }

                int[] entry = null;
                int candidateCount = RPGMIDlet.instance.inventory.equipment.size();
                for (int i = 0; i < candidateCount; ++i) {
                    entry = (int[]) RPGMIDlet.instance.inventory.equipment.elementAt(i);
                    ItemInfo equipData = RPGMIDlet.instance.inventory.getEquipData(entry[0]);
                    // A candidate must be of the slot's kind and list the member's id among its
                    // effectIds. It is added once per matching id, so an id listed twice gives two
                    // rows.
                    if (equipData != null && equipData.kind == equipIndex) {
                        int[] effects = equipData.effectIds;
                        if (effects != null) {
                            for (int j = 0; j < effects.length; ++j) {
                                if (effects[j] == unit.id) {
                                    candidateList.addElement(equipData);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Load the skill list of a unit, paged by perRow entries.
     * Used by the detail view and the skill menu; onlyUsable keeps
     * only skills with range 0 or 2.
     */
    void loadSkillPages(int index, int perRow, boolean onlyUsable) {
        // Skill ids are stored as strings on the Character and parsed into fresh SkillData objects
        // on each call.
        if (memberCount > 0) {
            Character unit = members[index];
            skillItems.removeAllElements();
            int skillCount = unit.getSkillIds().size();

            for (int i = 0; i < skillCount; ++i) {
                SkillData skill = new SkillData(Integer.parseInt((String) unit.getSkillIds().elementAt(i)));
                if (!onlyUsable || skill.range == 0 || skill.range == 2) {
                    skillItems.addElement(skill);
                }
            }

            this.skillCount = skillItems.size();
            // Page count is the ceiling of size / perRow, with a floor of one page. Example: 13
            // skills at 12 per page → 2. An empty list gives 1, so page arithmetic never works
            // with 0 pages.
            skillRows = skillItems.size() > 0 ? skillItems.size() / perRow : 1;
            if (skillItems.size() % perRow != 0) {
                skillRows++;
            }
            // Cursor and page always restart at the top, including after a member switch or a
            // level change.
            skillRow = 0;
            skillIndex = 0;
        }
    }

    // =========================================================
    //  loop — main game loop
    // =========================================================

    public int[] createFilledArray(int width, int height, int value) {
        // Builds a width * height ARGB pixel buffer of one value for drawRGB.
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; ++i) {
            pixels[i] = value;
        }
        return pixels;
    }

    /**
     * Main loop: handle keys, paint, flush and sleep until exit is requested.
     */
    public void run() {
        // Blocks the calling thread until exitRequested is set. An exception in input or painting
        // is swallowed for that frame, and the frame is still flushed and followed by a frameDelay
        // sleep.
        while (!exitRequested) {
            try {
                handleKeys();
                paintScreen();
            } catch (Exception ex) {
            }
            gameCanvas.flushGraphics();
            try {
                Thread.sleep(frameDelay);
            } catch (Exception ex) {
            }
        }
    }

    // =========================================================
    //  Selection / confirm helpers
    // =========================================================

    /** User pressed fire on a list entry — route to appropriate handler. */
    void selectEntry() {
        // useItem runs first for every item, and an item with an event trigger is consumed there
        // and closes the screen. Grade 1 items stop after that. Otherwise target types 1 to 4 open
        // target picking on the first member; other types do nothing more.
        if (itemEntries.size() > 0) {
            Object entry = itemEntries.elementAt(listIndex);
            if (entry instanceof ItemData) {
                selectedItem = (ItemData) entry;
                useItem(selectedItem);
                if (selectedItem.grade == 1) {
                    return;
                }
                if (selectedItem.equippable) {
                }
                if (selectedItem.targetType >= 1 && selectedItem.targetType <= 4) {
                    itemMode = 1;
                    targetIndex = 0;
                }
            } else if (entry instanceof ItemInfo) {
                // equipment cannot be used here: show the popup
                messageShown = true;
            }
        }
    }

    /**
     * Start the item's event trigger, if it has one; the item is then
     * consumed and the screen is closed.
     */
    public void useItem(ItemData item) {
        // rarity serves as the key passed to Level.getTrigger, and 0 skips the lookup. The item is
        // consumed only when a trigger is found, and that trigger stays in the public trigger
        // field after the screen closes.
        if (item.rarity == 0) {
            return;
        }
        trigger = Level.getTrigger(item.rarity);
        if (trigger != null) {
            inventory.removeFromItems(item.id, 1);
            close();
        }
    }

    /** User pressed fire on magic candidate — enter target selection. */
    void selectSkill() {
        // A skill the caster cannot pay for, or whose target type is outside 1 to 4, is refused by
        // setting messageShown. Otherwise target picking starts on the first member.
        if (skillItems.size() > 0) {
            Character unit = members[memberCursor];
            selectedSkill = (SkillData) skillItems.elementAt(skillIndex);
            if (unit.getMp() < selectedSkill.mpCost ||
                    selectedSkill.targetType < 1 || selectedSkill.targetType > 4) {
                messageShown = true;
            } else {
                skillMode = 2;
                targetIndex = 0;
            }
        }
    }

    /**
     * Create (or return cached) a Sprite from a file path.
     * On failure logs both the dir and filename.
     */
    public Sprite createSprite(Sprite sprite, String dir, String fileName, int width, int height) {
        // A non-null sprite is returned unchanged, which is how fields that are never released
        // load only once. A width and height of at least 1 cut the image into frames of that size,
        // and anything smaller loads it as one frame. On a load error both parts of the path are
        // printed and null is returned.
        if (sprite != null) {
            return sprite;
        }
        Sprite sprite1 = null;
        try {

            if (width >= 1 && height >= 1) {
                sprite1 = new Sprite(Image.createImage("/images/" + dir + fileName), width, height);
            } else {
                sprite1 = new Sprite(Image.createImage("/images/" + dir + fileName));
            }
        } catch (Exception ex) {
            System.out.println("path = " + dir + " err!!");
            System.err.println("image's name = " + fileName + " err!!");
        }
        return sprite1;
    }

    /**
     * Draw a gauge bar proportional to value/max using 3-frame tiling:
     * frame 0 = left edge, 1 = segments, 2 = right edge.
     */
    public void drawGauge(Graphics graphics, Sprite sprite, int value, int max, int x, int y, int length) {

        // The fill width is length scaled by value / max in floating point, then truncated.
        // Example: length 40, value 30, max 120 → 10 px: frame 0 at x, frame 1 from x+1 to x+8,
        // frame 2 at x+9. A value of 0 draws nothing, and a 1 px fill shows only the left-edge
        // frame.
        int filled = (int) (length * ((double) value / (double) max));
        if (value != 0) {

            for (int px = x; px < filled + x; ++px) {
                if (px == x) {
                    sprite.setFrame(0);
                } else if (px == filled + x - 1) {
                    sprite.setFrame(2);
                } else {
                    sprite.setFrame(1);
                }
                sprite.setPosition(px,y);
                sprite.paint(graphics);
            }
        }
    }

    /**
     * Returns candidate minus current for attack (kindIndex 0) or defence (any other value). A
     * null current counts as 0, and a null candidate gives 0. Example: current defence 8,
     * candidate 5 → -3.
     */
    public int compareStat(ItemInfo current, ItemInfo candidate, int kindIndex) {
        int diff = 0;
        if (kindIndex == 0) {
            // attack bonus difference
            diff = candidate == null ? 0 : candidate.attackBonus - (current == null ? 0 : current.attackBonus);
        } else {
            // defense bonus difference
            diff = candidate == null ? 0 : candidate.defenseBonus - (current == null ? 0 : current.defenseBonus);
        }
        return diff;
    }

    /**
     * Shared by the bag counts, the candidate list and the sort menu. Only the given page is
     * drawn, and the last page shows just the remainder. Example: 15 entries, 7 per page, last
     * page 2 shows 15 % 7 = 1 row; an exact multiple shows a full page.
     */
    public void drawTextList(Graphics graphics, Vector entries, int format, int cursor, int page, int perPage,
                             int totalPages, int columns, int x, int y, int unusedArg, int lineSpacing, boolean showEquipCompare) {
        if (entries.size() > 0) {
            int visibleCount;
            if (page == totalPages - 1) {
                if (entries.size() % perPage != 0) {
                    visibleCount = entries.size() % perPage;
                } else {
                    visibleCount = perPage;
                }
            } else {
                visibleCount = perPage;
            }
            // Format 0 expects String entries, drawn centred on x, with the cursor row in
            // colorFill.
            if (format == 0) {
                for (int r = 0; r < visibleCount; ++r) {
                    int index = page * perPage + r;
                    if (index == cursor) {
                        graphics.setColor(TitleScreen.colorFill);
                    } else {
                        graphics.setColor(TitleScreen.colorBorder);
                    }
                    graphics.drawString((String) entries.elementAt(index),
                            x, y + r * lineSpacing, Graphics.HCENTER | Graphics.TOP);
                }
            } else if (format == 1) {
                // Format 1 expects ItemInfo entries. The cursor row also scrolls its text in the
                // shared marquee spot at logoX, logoY, using the same timing as paintStatusList.
                ItemInfo info = null;
                for (int r = 0; r < visibleCount; ++r) {
                    int index = page * perPage + r;
                    if (index == cursor) {
                        graphics.setColor(TitleScreen.colorAlt);
                        info = (ItemInfo) entries.elementAt(index);
                        if (lastFocus != cursor) {
                            lastFocus = cursor;
                            scrollPos = 0;
                            scrollSub = 0;
                        }
                        int totalChars = info.text.length();
                        graphics.setColor(TitleScreen.colorAlt);
                        if (totalChars <= visibleChars) {
                            graphics.drawString(info.text,
                                    logoX, logoY, Graphics.LEFT | Graphics.TOP);
                        } else if (totalChars - scrollPos >= visibleChars) {
                            graphics.drawSubstring(info.text,
                                    scrollPos, visibleChars - scrollSub,
                                    logoX + scrollSub * charWidth, logoY, Graphics.LEFT | Graphics.TOP);
                        } else if (scrollPos < totalChars) {
                            graphics.drawSubstring(info.text,
                                    scrollPos, totalChars - scrollPos - scrollSub,
                                    logoX + scrollSub * charWidth, logoY, Graphics.LEFT | Graphics.TOP);
                        }
                        nowTime = System.currentTimeMillis();
                        if (nowTime - scrollTime > (long) (300 + (scrollPos == 0 ? (scrollSub == 0 ? 1700 : 0) : 0))) {
                            scrollTime = nowTime;
                            --scrollSub;
                            if (scrollSub < 0) {
                                scrollSub = 0;
                                ++scrollPos;
                            }
                            if (scrollPos >= totalChars + 3) {
                                scrollPos = 0;
                                scrollSub = visibleChars - 1;
                            }
                        }
                        graphics.setColor(TitleScreen.colorFill);
                    } else {
                        graphics.setColor(TitleScreen.colorBorder);
                    }
                    // if this candidate has a higher target level than current unit, tint red
                    if (showEquipCompare &&
                            members[memberCursor].getLevel() < ((ItemInfo) entries.elementAt(index)).requiredLevel) {
                        // This runs after the focus colour is chosen and overrides it, so an entry
                        // the member's level is too low for keeps the tint even under the cursor.
                        graphics.setColor(9830420);
                    }
                    graphics.drawString(((ItemInfo) entries.elementAt(index)).name,
                            x, y + r * lineSpacing, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }

    /**
     * Bag rows may be ItemData or ItemInfo, and each type has its own description field and
     * colours. Off the cursor, equippable items use colorDim, grade 1 items colorHint and
     * equipment colorHint. Under the cursor, grade 1 items and equipment use colorAccent.
     */
    public void drawMixedList(Graphics graphics, Vector entries, int cursor, int page, int perPage,
                              int totalPages, int columns, int x, int y, int unusedArg, int lineSpacing) {
        if (entries.size() > 0) {
            int visibleCount;
            if (page == totalPages - 1) {
                if (entries.size() % perPage != 0) {
                    visibleCount = entries.size() % perPage;
                } else {
                    visibleCount = perPage;
                }
            } else {
                visibleCount = perPage;
            }
            ItemData itemData = null;
            ItemInfo entryInfo = null;
            int length;
            for (int r = 0; r < visibleCount; ++r) {
                int index = page * perPage + r;
                Object entry = entries.elementAt(index);
                if (entry instanceof ItemData) {
                    itemData = (ItemData) entry;
                    if (index == cursor) {
                        if (lastFocus != cursor) {
                            lastFocus = cursor;
                            scrollPos = 0;
                            scrollSub = 0;
                        }
                        // Same marquee as paintStatusList, reading the item's description field.
                        length = itemData.description.length();
                        graphics.setColor(TitleScreen.colorAlt);
                        if (length <= visibleChars) {
                            graphics.drawString(itemData.description,
                                    logoX, logoY, Graphics.LEFT | Graphics.TOP);
                        } else if (length - scrollPos >= visibleChars) {
                            graphics.drawSubstring(itemData.description,
                                    scrollPos, visibleChars - scrollSub,
                                    logoX + scrollSub * charWidth, logoY, Graphics.LEFT | Graphics.TOP);
                        } else if (scrollPos < length) {
                            graphics.drawSubstring(itemData.description,
                                    scrollPos, length - scrollPos - scrollSub,
                                    logoX + scrollSub * charWidth, logoY, Graphics.LEFT | Graphics.TOP);
                        }
                        nowTime = System.currentTimeMillis();
                        if (nowTime - scrollTime > (long) (300 + (scrollPos == 0 ? (scrollSub == 0 ? 1700 : 0) : 0))) {
                            scrollTime = nowTime;
                            --scrollSub;
                            if (scrollSub < 0) {
                                scrollSub = 0;
                                ++scrollPos;
                            }
                            if (scrollPos >= length + 3) {
                                scrollPos = 0;
                                scrollSub = visibleChars - 1;
                            }
                        }
                        graphics.setColor(itemData.grade == 1 ? TitleScreen.colorAccent : TitleScreen.colorFill);
                    } else {
                        graphics.setColor(itemData.equippable ? TitleScreen.colorDim :
                                (itemData.grade == 1 ? TitleScreen.colorHint : TitleScreen.colorBorder));
                    }
                    graphics.drawString(itemData.name, x, y + r * lineSpacing, Graphics.LEFT | Graphics.TOP);
                } else if (entry instanceof ItemInfo) {
                    entryInfo = (ItemInfo) entry;
                    if (index == cursor) {
                        if (lastFocus != cursor) {
                            lastFocus = cursor;
                            scrollPos = 0;
                            scrollSub = 0;
                        }
                        length = entryInfo.text.length();
                        graphics.setColor(TitleScreen.colorAlt);
                        if (length <= visibleChars) {
                            graphics.drawString(entryInfo.text,
                                    logoX, logoY, Graphics.LEFT | Graphics.TOP);
                        } else if (length - scrollPos >= visibleChars) {
                            graphics.drawSubstring(entryInfo.text,
                                    scrollPos, visibleChars - scrollSub,
                                     logoX + scrollSub * charWidth, logoY, Graphics.LEFT | Graphics.TOP);
                        } else if (scrollPos < length) {
                            graphics.drawSubstring(entryInfo.text,
                                    scrollPos, length - scrollPos - scrollSub,
                                    logoX + scrollSub * charWidth, logoY, Graphics.LEFT | Graphics.TOP);
                        }
                        nowTime = System.currentTimeMillis();
                        if (nowTime - scrollTime > (long) (300 + (scrollPos == 0 ? (scrollSub == 0 ? 1700 : 0) : 0))) {
                            scrollTime = nowTime;
                            --scrollSub;
                            if (scrollSub < 0) {
                                scrollSub = 0;
                                ++scrollPos;
                            }
                            if (scrollPos >= length + 3) {
                                scrollPos = 0;
                                scrollSub = visibleChars - 1;
                            }
                        }
                        graphics.setColor(TitleScreen.colorAccent);
                    } else {
                        graphics.setColor(TitleScreen.colorHint);
                    }
                    graphics.drawString(entryInfo.name,
                            x, y + r * lineSpacing, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }

    /**
     * Draw the icons of the visible page as a grid; the frame comes from
     * each entry's type.
     */
    public void drawIconCells(Graphics graphics, Vector entries, Sprite iconSprite, int page, int perPage,
                              int totalPages, int columns, int x, int y, int columnSpacing, int rowSpacing) {
        // The visible count is perPage, except the last page shows only the remainder; a size that
        // is an exact multiple fills the last page.
        if (entries.size() > 0) {
            int visibleCount;
            if (page == totalPages - 1) {
                if (entries.size() % perPage != 0) {
                    visibleCount = entries.size() % perPage;
                } else {
                    visibleCount = perPage;
                }
            } else {
                visibleCount = perPage;
            }
            Object entry = null;
            ItemData itemData = null;
            int r = 0;
            while (r < visibleCount) {
                int index = page * perPage + r;
                // Cells fill row by row: column r % columns, row r / columns. Example: two
                // columns, r 5 → column 1, row 2.
                int col = r % columns;
                int row = r / columns;
                int frame = 0;
                // The frame is chosen by screenState rather than by the list passed in. Bag
                // entries use ItemData.type or ItemInfo.kind, the skill and detail screens use
                // SkillData.iconFrame, and any other state draws frame 0.
                if (screenState == STATE_ITEMS) {
                    entry = entries.elementAt(index);
                    if (entry instanceof ItemData) {
                        itemData = (ItemData) entry;
                        frame = itemData.type;
                    } else if (entry instanceof ItemInfo) {
                        frame = ((ItemInfo) entry).kind;
                    }
                } else if (screenState == STATE_SKILL || screenState == STATE_DETAIL) {
                    frame = ((SkillData) entries.elementAt(index)).iconFrame;
                }
                iconSprite.setFrame(frame);
                iconSprite.setPosition(x + col * columnSpacing, y + row * rowSpacing);

                iconSprite.paint(graphics);
                ++r;
            }
        }
    }

    /**
     * Draw skill cell grid with scrolling description text on focused cell.
     */
    private void drawSkillCells(Graphics graphics, Vector entries, int cursor, int page, int perPage,
                                int totalPages, int columns, int x, int y, int columnSpacing, int rowSpacing) {
        // Names fill the grid row by row like drawIconCells. Only the focused skill scrolls its
        // description, at cursorPositions[8],[9], and a cursor of -1 matches no index, so nothing
        // scrolls.
        if (entries.size() > 0) {
            int visibleCount;
            if (page == totalPages - 1) {
                if (entries.size() % perPage != 0) {
                    visibleCount = entries.size() % perPage;
                } else {
                    visibleCount = perPage;
                }
            } else {
                visibleCount = perPage;
            }
            for (int r = 0; r < visibleCount; ++r) {
                int index = page * perPage + r;
                int col = r % columns;
                int row = r / columns;
                SkillData skill = (SkillData) entries.elementAt(index);
                graphics.setColor(TitleScreen.colorBorder);
                if (cursor == index) {
                    if (lastFocus != cursor) {
                        lastFocus = cursor;
                        scrollPos = 0;
                        scrollSub = 0;
                    }
                    graphics.setColor(TitleScreen.colorAlt);
                    int length = skill.description.length();
                    if (length <= visibleChars) {
                        graphics.drawString(skill.description,
                                cursorPositions[8], cursorPositions[9], Graphics.LEFT | Graphics.TOP);
                    } else if (length - scrollPos >= visibleChars) {
                        graphics.drawSubstring(skill.description,
                                scrollPos, visibleChars - scrollSub,
                                cursorPositions[8] + scrollSub * charWidth, cursorPositions[9], Graphics.LEFT | Graphics.TOP);
                    } else if (scrollPos < length) {
                        graphics.drawSubstring(skill.description,
                                scrollPos, length - scrollPos - scrollSub,
                                cursorPositions[8] + scrollSub * charWidth, cursorPositions[9], Graphics.LEFT | Graphics.TOP);
                    }
                    nowTime = System.currentTimeMillis();
                    if (nowTime - scrollTime > (long) (300 + (scrollPos == 0 ? (scrollSub == 0 ? 1700 : 0) : 0))) {
                        scrollTime = nowTime;
                        --scrollSub;
                        if (scrollSub < 0) {
                            scrollSub = 0;
                            ++scrollPos;
                        }
                        if (scrollPos >= length + 3) {
                            scrollPos = 0;
                            scrollSub = visibleChars - 1;
                        }
                    }
                    graphics.setColor(TitleScreen.colorFill);
                }
                graphics.drawString(skill.name, x + col * columnSpacing, y + row * rowSpacing, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Show a multi-line message panel until a key is pressed.
     * Splits text into charsPerLine chunks.
     */
    public void showText(String text, int charsPerLine) {
        // Spins until every key is released, so the press that opened the panel does not close it
        // at once. The panel then redraws every 33 ms until any key is down.
        while (gameCanvas.getKeyStates() != 0) {
        }
        // Row count is the ceiling of length / charsPerLine, and the last row draws only the
        // remainder. Example: 10 characters at 4 per line → rows of 4, 4 and 2.
        int rows = (text.length() + charsPerLine - 1) / charsPerLine;
        int textX = 40 + offsetX;
        int textY = 95 + offsetY;
        int spacing = iconSpacing;
        int align = Graphics.LEFT | Graphics.TOP;
        while (true) {
            // While the midlet is waiting for a key, the panel is not drawn and
            // showPressKeyScreen(4) runs on each pass instead.
            if (RPGMIDlet.waitingForKey) {
                RPGMIDlet.showPressKeyScreen(4);
                continue;
            }
            messageBox.setPosition(buttonBoundsA[0], buttonBoundsA[1]);
            messageBox.paint(graphics);
            graphics.setColor(TitleScreen.colorBorder);
            for (int i = 0; i < rows; ++i) {
                if (i == rows - 1 && text.length() % charsPerLine != 0) {
                    graphics.drawSubstring(text,
                            i * charsPerLine, text.length() % charsPerLine, textX, textY + spacing * i, align);
                } else {
                    graphics.drawSubstring(text, i * charsPerLine, charsPerLine, textX, textY + spacing * i, align);
                }
            }
            gameCanvas.flushGraphics();
            if (gameCanvas.getKeyStates() != 0) {
                return;
            }
            try {
                Thread.sleep(33L);
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Draw an integer as digit frames, with a minus sign for negative values.
     * align is a Graphics anchor combination that (x, y) refers to;
     * width is the extra spacing between digits.
     */
    public void drawNumber(Graphics canvas, Sprite sprite, int value, int x, int y,
                           int width, int align) {
        // Digits are counted from the absolute value, so 0 still counts as one digit.
        int drawX = x;
        int drawY = y;
        int digitCount = 0;
        int temp = Math.abs(value);
        boolean isNegative = false;
        if (value < 0) {
            isNegative = true;
            value *= -1;
        }
        do {
            ++digitCount;
            temp /= 10;
        } while (temp != 0);

        // The anchor sets the top-left of the digit run. RIGHT subtracts the run width and HCENTER
        // half of it; VCENTER and BOTTOM move up by half or all of the sprite height. Any other
        // anchor draws at x, y. Example: 7 px digits, width 0, value 123 at RIGHT|TOP with x 100 →
        // the run starts at 79.
        switch (align) {
        case Graphics.HCENTER | Graphics.VCENTER:
            drawX = x - digitCount * (sprite.getWidth() + width) / 2;
            drawY = y - sprite.getHeight() / 2;
            break;
        case Graphics.LEFT | Graphics.VCENTER:
            drawX = x;
            drawY = y - sprite.getHeight() / 2;
            break;
        case Graphics.RIGHT | Graphics.VCENTER:
            drawX = x - digitCount * (sprite.getWidth() + width);
            drawY = y - sprite.getHeight() / 2;
            break;
        case Graphics.HCENTER | Graphics.TOP:
            drawX = x - digitCount * (sprite.getWidth() + width) / 2;
            drawY = y;
            break;
        case Graphics.LEFT | Graphics.TOP:
            drawX = x;
            drawY = y;
            break;
        case Graphics.RIGHT | Graphics.TOP:
            drawX = x - digitCount * (sprite.getWidth() + width);
            drawY = y;
            break;
        case Graphics.HCENTER | Graphics.BOTTOM:
            drawX = x - digitCount * (sprite.getWidth() + width) / 2;
            drawY = y - sprite.getHeight();
            break;
        case Graphics.LEFT | Graphics.BOTTOM:
            drawX = x;
            drawY = y - sprite.getHeight();
            break;
        case Graphics.RIGHT | Graphics.BOTTOM:
            drawX = x - digitCount * (sprite.getWidth() + width);
            drawY = y - sprite.getHeight();
            break;
        default:
            break;
        }
        // Digit k from the left is value / 10^(k-1) % 10, with the power built by a loop. Example:
        // 123 gives 1, 2 and 3 at drawX, drawX+7 and drawX+14.
        for (int k = digitCount; k > 0; --k) {
            int digit;
            if (k == 1) {
                digit = value % 10;
            } else {
                int powerOfTen = 1;
                for (int n = k; n > 1; --n) {
                    powerOfTen *= 10;
                }
                digit = value / powerOfTen % 10;
            }
            sprite.setFrame(digit);
            sprite.setPosition(drawX + (digitCount - k) * (sprite.getWidth() + width), drawY);

            sprite.paint(canvas);
        }
        // The minus sign goes just left of the first digit, outside the anchored run, so a
        // right-aligned negative number keeps its digits in the same place.
        if (isNegative) {
            minusSprite.setPosition(drawX - minusSprite.getWidth(), drawY);
            minusSprite.paint(canvas);
        }
    }

    /**
     * Apply an effect to a target.
     * effectType 2 applies the selected skill, 3 the selected item.
     */
    public void applyEffect(Character user, Character target, byte effectType) {
        // HP is written as current HP minus an amount, so a positive amount hurts and a negative
        // one heals. The result is capped at getMaxHp(0).
        int baseAmount = 0;
        int resistance = 0;
        int mp = target.getMp();
        switch (effectType) {
        case 2:
            {
                SkillData skill = selectedSkill;
                // A positive basePower is damage reduced by the target's resistance in percent. A
                // negative basePower heals and ignores resistance, and 0 changes nothing.
                if (skill.basePower > 0) {
                    baseAmount = skill.basePower;
                    resistance = target.getResistance();
                } else if (skill.basePower < 0) {
                    baseAmount = skill.basePower;
                    resistance = 0;
                }
                int hitRate = skill.variance;
                int variance;
                if (hitRate == 0) {
                    variance = 0;
                } else {
                    // variance is a random percentage from -hitRate to hitRate. It takes the upper
                    // 16 bits of nextInt so the value is non-negative before the modulo.
                    variance = (random.nextInt() >>> 16) % (hitRate * 2 + 1) - hitRate;
                }
                // Example: basePower 50, variance 10, roll +4 → 50 + 50*4/100 = 52; resistance 20
                // then takes 52*80/100 = 41 HP. basePower -30 with no variance heals 30.
                int amount = baseAmount + baseAmount * variance / 100;
                int candidateHp = target.getHp() - amount * (100 - resistance) / 100;
                target.setHp(candidateHp > target.getMaxHp(0) ? target.getMaxHp(0) : candidateHp);
                break;
            }
        case 3:
            {
                ItemData selItemNow = selectedItem;

                // The item's hpChange is inverted. A positive value becomes a negative amount
                // (healing); a negative one becomes damage, lowered by the target's attack times
                // weight / 20.
                if (selItemNow.hpChange > 0) {
                    baseAmount = -1 * selItemNow.hpChange;
                } else if (selItemNow.hpChange < 0) {
                    baseAmount = -1 * selItemNow.hpChange
                            - target.getAttack() * selItemNow.weight / 20;
                }

                int hitRate = 20;
                int bonus = 0;
                // MP starts from the target's value read on entry, is raised by mpChange and
                // capped at the maximum. Without an mpChange it is written back unchanged.
                if (selItemNow.mpChange != 0) {
                    int candidateMp = target.getMp() + selItemNow.mpChange;
                    mp = candidateMp > target.getMaxMp() ? target.getMaxMp() : candidateMp;
                }

                // hitRate 20 over 20 keeps the amount, a positive (damage) amount is doubled, and
                // bonus 0 makes the random term % 1 = 0. Example: hpChange 40 heals 40; hpChange
                // -30 with attack 20 and weight 10 gives 30 - 10 = 20, doubled to 40 damage.
                int scaledAmount = baseAmount * hitRate / 20 * (baseAmount > 0 ? 2 : 1);
                int amount = scaledAmount + scaledAmount * ((random.nextInt() >>> 16) % (bonus * 2 + 1) - bonus) / 100;
                int candidateHp = target.getHp() - amount;

                int maxHp = target.getMaxHp(0);
                target.setHp(candidateHp > maxHp ? maxHp : candidateHp);
                target.setMp(mp);
                break;
            }
        default:
            break;
        }
    }

    /**
     * Replace an equipment slot: return the current item to the inventory,
     * install the selected one and take it from the inventory.
     */
    public void equipItem(Character unit, Inventory inv, int slot, int equipId) {
        // The old id must be read before setEquipment overwrites the slot. It goes back to the
        // inventory first, then the new id is installed and one copy is taken from the inventory.
        // The removal entry from loadCandidates goes through this same path with its own id.
        int[] equipIds = unit.getEquipIds();
        if (equipIds[slot] != 0) {
            inv.addEquipment(equipIds[slot], 1);
        }

        unit.setEquipment(slot, equipId);
        inv.removeFromEquipment(equipId, 1);
    }

    /**
     * Pass the equipment in the given slot to the inventory's addById.
     */
    public void unequipItem(Character unit, Inventory inv, int slot) {
        // Only hands the item to the inventory; the slot on the unit is left as it is.
        int[] equipIds = unit.getEquipIds();
        if (equipIds[slot] != 0) {
            inv.addById(equipIds[slot], 1);
        }
    }

    /**
     * Bag order menu. Entry 5 lists items first; any other entry sorts
     * the equipment by that entry and lists equipment first.
     * Cancel returns without reloading.
     */
    public void showSortMenu() {
        // Runs its own blocking loop: it waits for key release, then polls and redraws every 33 ms
        // until fire or cancel. Up and down also wait for release, so one press moves one row.
        while (gameCanvas.getKeyStates() != 0) {
        }
        messageBox.setPosition(buttonBoundsA[0], buttonBoundsA[1]);

        if (menuEntries == null) {
            menuEntries = new Vector();
            String[] labels = Strings.fileNames();
            for (int i = 0; i < labels.length; ++i) {
                menuEntries.addElement(labels[i]);
            }
        }
        // Pages four rows at a time over a fixed two pages, with the page set to cursor / 4.
        int cursor = 0;
        int perPage = 4;
        int maxIndex = menuEntries.size() - 1;
        int page = 0;
        int totalPages = 2;
        while (true) {
            if (RPGMIDlet.waitingForKey) {
                RPGMIDlet.showPressKeyScreen(5);
                continue;
            }
            int keys = gameCanvas.getKeyStates();
            // Only FIRE_PRESSED confirms here; -7 or 42 return without reloading the list.
            if (keys == GameCanvas.FIRE_PRESSED) {
                break;
            }
            if (keys == -7 || keys == 42) {
                return;
            }
            if (keys == GameCanvas.UP_PRESSED) {
                if (--cursor < 0) {
                    cursor = 0;
                    page = 0;
                } else {
                    page = cursor / perPage;
                }
                while (gameCanvas.getKeyStates() != 0) {
                }
            } else if (keys == GameCanvas.DOWN_PRESSED) {
                if (++cursor > maxIndex) {
                    cursor = maxIndex;
                    page = totalPages - 1;
                } else {
                    page = cursor / perPage;
                }
                while (gameCanvas.getKeyStates() != 0) {
                }
            }
            messageBox.paint(graphics);
            drawTextList(graphics, menuEntries, 0,
                    cursor, page, perPage, totalPages, 1, buttonBoundsA[0] + 0x25,
                    buttonBoundsA[1] + 3, 0, iconSpacing, false);
            if (page > 0) {
                upDownArrow.setFrame(0);
                upDownArrow.setPosition(cursorBounds[0],cursorBounds[1]);
                upDownArrow.paint(graphics);
            }
            if (page < totalPages - 1) {
                upDownArrow.setFrame(1);
                upDownArrow.setPosition(cursorBounds[2],cursorBounds[3]);
                upDownArrow.paint(graphics);
            }
            gameCanvas.flushGraphics();
            try {
                Thread.sleep(33L);
            } catch (InterruptedException ex) {
            }
        }
        while (gameCanvas.getKeyStates() != 0) {
        }
        // Entry 5 reloads the items-first list. Any other index is passed to sortEquipment and the
        // equipment-first list is loaded. Both reloads put the cursor back on the first row when
        // entries exist.
        if (cursor == 5) {
            loadItemList(0);
        } else {
            inventory.sortEquipment(cursor);
            loadItemList(1);
        }
    }

    /**
     * Set a party unit to the given level: reloads its stats from the
     * catalog, refills HP and MP and rebuilds its skill list from the
     * unit's learn table.
     */
    public static void applyLevel(int level, Character unit) {
        // stats holds ten values in a fixed order, taken from the catalog for this unit and level.
        DataCatalog catalog = DataCatalog.getInstance();
        int[] stats = catalog.getLevelStats(unit.id, level);
        unit.setLevel(level);
        unit.setStr(stats[0]);
        unit.setVit(stats[1]);
        // The refills read the maxima at the moment they run: HP after str and vit are set but
        // before the later stats, and MP after agi.
        unit.setHp(unit.getMaxHp(0));            // refill hp
        unit.setAgi(stats[2]);
        unit.setMp(unit.getMaxMp());             // refill mp
        unit.setAttack(stats[3]);
        unit.setDefense(stats[4]);
        unit.setMagic(stats[5]);
        unit.setDex(stats[6]);
        unit.setAgility(stats[7]);
        unit.setEvasion(stats[8]);
        unit.setSpeed(stats[9]);

        // rebuild the skill list
        unit.getSkillIds().removeAllElements();

        // Every row whose required level is at or below the new level is added, so lowering the
        // level drops skills learned above it. Ids pass through SkillData and are stored back as
        // strings, which loadSkillPages parses again.
        int[][] learnTable = unit.getLearnTable();
        if (learnTable != null) {
            for (int i = 0; i < learnTable.length; ++i) {
                if (learnTable[i][0] <= unit.getLevel()) {
                    // each row: col0 = required level, col1 and col2 = skill entries (col2 may be 0)
                    if (learnTable[i][2] != 0) {
                        unit.addLearned(String.valueOf(new SkillData(learnTable[i][2]).skillId));
                    }
                    unit.addSkill(String.valueOf(new SkillData(learnTable[i][1]).skillId));
                }
            }
        }
    }

    /**
     * Lowers HP and MP to their current maxima after an equipment change; values already in range
     * are left alone.
     */
    private void clampStats(Character unit) {
        if (unit.getHp() > unit.getMaxHp(0)) unit.setHp(unit.getMaxHp(0));
        if (unit.getMp() > unit.getMaxMp()) unit.setMp(unit.getMaxMp());
    }
}
