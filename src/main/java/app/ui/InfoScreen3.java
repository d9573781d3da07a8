/*
 * Runs an in-game information screen with two tabs: an inventory list of items and equipment, and
 * an options page covering sound, volume, two scrolling text pages, an info page, save and quit.
 * runLoop drives it frame by frame, calling handleKeys to update the cursor and mode fields and
 * then paintFrame to draw from those same fields, until a handler sets finished. The constructor
 * loads images and builds the first list through loadResources, then measures the font so the
 * marquee knows how many characters fit on a line. rebuildList fills the parallel entries and
 * labels vectors that the list painters page through. The marquee fields are shared by both list
 * painters, so only the highlighted row's text scrolls at any time.
 */
package app.ui;

import game.EffectTable;
import game.GameEngine;
import game.Level;
import game.OptionsMenu;
import game.Strings;
import game.TitleScreen;

import current.Character;
import current.Inventory;
import current.ItemData;
import current.ItemInfo;
import current.RPGMIDlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * Screen positions such as titlePositions, valuePositions, colX, colY, cellW, iconSpacing and
 * pageCount are inherited static fields, so moving an element means changing those tables, not
 * this class.
 */
public class InfoScreen3 extends LayoutBase
{
    /**
     * The frame loop in runLoop keeps going while this is false; the save and quit options set it
     * before handing control elsewhere.
     */
    boolean finished;
    boolean enabled;
    /**
     * Counts calls to handleKeys since the last accepted key; input is only processed once it
     * passes 3, which throttles held keys.
     */
    int keyDelay;
    static final byte MODE_MAIN = 0;
    static final byte MODE_LIST = 1;
    static final byte MODE_DETAIL = 2;
    /**
     * Top-level state: 0 is the tab bar, 1 is the item list with focus, 2 is the options page with
     * focus; handleMenuKey derives it as menuIndex + 1.
     */
    byte mode;
    /**
     * Only sub-mode 0 is handled by the list key handler and painter, so any other value leaves
     * the list inert.
     */
    byte subMode;
    /**
     * Options sub-page: 0 is the option list, 1 and 2 are the two scrolling text lists, 3 is the
     * static info text.
     */
    byte page;
    /**
     * Index into members whose level is compared with an entry's requiredLevel when paintTextList
     * is asked to check levels.
     */
    int currentMember;
    int memberCount;
    boolean redraw;
    boolean arrowUpBlink;
    boolean arrowDownBlink;
    /**
     * One counter drives the blink of both list arrows; when both arrows show, each increments it
     * within the same frame.
     */
    int blinkTimer;
    boolean active;
    /**
     * members, nameSprites and descSprites are parallel arrays sized by loadItems, one slot per
     * stage character.
     */
    Character[] members;
    Sprite[] nameSprites;
    Sprite[] descSprites;
    Inventory inventory;
    Image background;
    Image backgroundAlt;
    Sprite headerSprite;
    Sprite panelSprite;
    Sprite commandBgSprite;
    Sprite selectSprite;
    Sprite enterSprite;
    Sprite cursorSprite;
    Sprite arrowSprite;
    Sprite spareSprite;
    Sprite iconSprite;
    Sprite subSprite;
    /**
     * A solid block of cursorWidth by cursorHeight pixels in highlightColor, drawn with drawRGB as
     * the highlight bar behind the selected row.
     */
    private int[] pixelBuffer;
    private int cursorWidth;
    private int cursorHeight;
    /**
     * Tab cursor, 0 for the item list and 1 for the options page; it wraps between those two
     * values.
     */
    int menuIndex;
    /**
     * List cursor as an absolute index into entries; the visible row is selectedIndex %
     * itemsPerPage.
     */
    int selectedIndex;
    int maxIndex;
    /**
     * Rows per list page; pageCount2 and every row position computed from selectedIndex depend on
     * it.
     */
    int itemsPerPage;
    int pageIndex;
    int pageCount2;
    /**
     * Cursor on the option list, wrapping across menuItems.
     */
    int optionIndex;
    /**
     * First visible line of a scrolling options page, clamped to 0..maxScroll, where maxScroll is
     * the text length minus visibleLines.
     */
    int scrollOffset;
    int maxScroll;
    int visibleLines;
    boolean loading;
    boolean soundOn;
    boolean visible;
    boolean skipNext;
    /**
     * entries holds ItemData or ItemInfo objects and labels the matching count strings;
     * rebuildList always adds to both together, so index i in one matches index i in the other.
     */
    Vector entries;
    Vector labels;
    /**
     * skipNext is true while a detail picture is shown; the next list key only clears it.
     */
    boolean ready;
    int pendingKey;
    GameCanvas canvas;
    Graphics graphics;
    int tick;
    int holdCount;
    int holdStep;
    /**
     * Number of characters that fit on the marquee line, computed once by measureColumns from
     * textWidth.
     */
    int charsPerLine;
    public final int columns2;
    /**
     * textWidth is the width of the measured sample string, used as the width of one character
     * cell for the marquee.
     */
    public final int textWidth;
    public final int textHeight;
    public Sprite detailSprite;
    public boolean hasDetail;
    /**
     * scrollPos is the first character shown, scrollSub the number of blank character cells before
     * it, lastIndex the entry the marquee belongs to, and lastScrollTime the time of the last
     * step.
     */
    int scrollPos;
    long lastScrollTime;
    long currentTime;
    int scrollSub;
    int lastIndex;
    public static final int KEY_FLAG_1 = 1;
    public static final int KEY_FLAG_2 = 2;
    public static final int KEY_FLAG_4 = 4;
    public static final int KEY_FLAG_8 = 8;
    public static final int KEY_FLAG_16 = 16;
    public static final int KEY_FLAG_32 = 32;
    /**
     * Built lazily on the first runListMenu call and kept for later calls.
     */
    Vector fileList;
    
    /**
     * Resource loading happens before the font metrics are read; any exception from loadResources
     * is swallowed, so the screen can start with some sprites or vectors left null.
     */
    public InfoScreen3(final GameCanvas canvas, final Graphics graphics) {
        this.enabled = false;
        this.keyDelay = 0;
        this.cursorWidth = 168;
        this.cursorHeight = 18;
        this.itemsPerPage = 7;
        this.visibleLines = 6;
        this.canvas = canvas;
        this.graphics = graphics;
        try {
            this.loadResources();
        }
        catch (Exception ex) {}
        this.finished = false;
        // Keeps a local copy of the sound flag so the options page can show and toggle it without
        // reading OptionsMenu each frame.
        this.soundOn = OptionsMenu.soundOn;
        this.visible = true;
        // textWidth must be set before measureColumns runs, since the loop multiplies by it to
        // fill charsPerLine.
        this.textWidth = graphics.getFont().stringWidth(Strings.measureText());
        this.textHeight = graphics.getFont().getHeight();
        this.columns2 = this.measureColumns();
        this.enabled = EffectTable.enabled;
    }
    
    // Counts how many characters fit into the 166 pixel text line.
    private int measureColumns() {
        // Grows charsPerLine while it fits, then steps back one: with textWidth 10 the loop passes
        // 16 (160 px), fails at 17 (170 px) and settles on 16; the return value is 2 in that case
        // because 4 × 10 = 40 is not over 73, while a width of 19 gives 76 and returns 1.
        while (true) {
            if (this.charsPerLine * this.textWidth <= 166) {
                ++this.charsPerLine;
            }
            else {
                --this.charsPerLine;
                if (this.textWidth * 4 > 73) {
                    return 1;
                }
                return 2;
            }
        }
    }
    
    /**
     * Clears the finish flag so runLoop can be entered again after an earlier exit.
     */
    void resume() {
        this.finished = false;
    }
    
    void exit() {
        this.finished = true;
    }
    
    /**
     * The order matters: members come first, the inventory reference must be set before
     * rebuildList reads it, and entries and labels must exist before rebuildList clears them.
     */
    void loadResources() {
        this.loadItems();
        this.inventory = RPGMIDlet.instance.inventory;
        try {
            this.background = Image.createImage("/images/system/info_bg.png");
            this.backgroundAlt = Image.createImage("/images/system/info_bg2.png");
        }
        catch (IOException ex) {}
        // Built once here; the highlight color cannot change later without rebuilding this buffer.
        this.pixelBuffer = this.createFilledArray(this.cursorWidth, this.cursorHeight, highlightColor);
        // loadSprite returns its first argument unchanged when it is not null, so these calls only
        // load sprites that are still unset.
        this.commandBgSprite = this.loadSprite(this.commandBgSprite, "system/", "info_cmd_bg3.png", 0, 0);
        this.commandBgSprite.setPosition(colX, colY);
        this.selectSprite = this.loadSprite(this.selectSprite, "system/", "info_cmd_select3.png", cellW, cellH);
        this.enterSprite = this.loadSprite(this.enterSprite, "system/", "info_cmd_enter3.png", cellW, cellH);
        this.cursorSprite = this.loadSprite(this.cursorSprite, "system/", "info_cursor.png", 0, 0);
        this.arrowSprite = this.loadSprite(this.arrowSprite, "system/", "info_updown.png", 15, 12);
        this.iconSprite = this.loadSprite(this.iconSprite, "system/", "item_icon.png", 13, 13);
        this.subSprite = this.loadSprite(this.subSprite, "system/", "info_sub.png", 0, 0);
        this.entries = new Vector();
        this.labels = new Vector();
        this.loadTextTables();
        // Cuts the list panel and header out of the alternate background at the same coordinates
        // they are drawn at, so they overlay the main background exactly; this throws if
        // backgroundAlt failed to load above.
        this.panelSprite = new Sprite(Image.createImage(this.backgroundAlt, 2, 21, 172, 156, 0));
        this.panelSprite.setPosition(TitleScreen.offsetX + 2, TitleScreen.offsetY + 21);
        this.headerSprite = new Sprite(Image.createImage(this.backgroundAlt, 2, 2, 172, 24, 0));
        this.headerSprite.setPosition(TitleScreen.offsetX + 2, TitleScreen.offsetY + 2);
        // Order 0 puts ordinary items before equipment; resetState(1) then puts the list cursor
        // back on the first row.
        this.rebuildList(0);
        this.resetState((byte)1);
    }
    
    /**
     * Fills the inherited static text tables that the options page draws; menuItems also sets how
     * far the option cursor can wrap.
     */
    void loadTextTables() {
        listBItems = Strings.listBItems();
        listAItems = Strings.listAItems();
        infoLines = Strings.infoLines();
        menuItems = Strings.optionLabels();
    }
    
    void loadItems() {
        // The three arrays are sized from the current character list, so members added to the
        // stage later are not shown until this runs again.
        final Vector characters = RPGMIDlet.instance.stage.characters;
        this.memberCount = characters.size();
        this.members = new Character[this.memberCount];
        this.nameSprites = new Sprite[this.memberCount];
        this.descSprites = new Sprite[this.memberCount];
        for (int i = 0; i < this.memberCount; ++i) {
            this.members[i] = (Character)characters.elementAt(i);
            this.nameSprites[i] = this.loadSprite(this.nameSprites[i], "", this.members[i].nameImage, 0, 0);
            this.descSprites[i] = this.loadSprite(this.descSprites[i], "", this.members[i].descImage, 0, 0);
        }
    }
    
    /**
     * Part 0 resets the tab cursor, part 1 the item list cursor, page and detail popup, and part 2
     * the option cursor; other values do nothing.
     */
    void resetState(final byte part) {
        switch (part) {
            case 0: {
                this.menuIndex = 0;
                break;
            }
            case 1: {
                this.selectedIndex = 0;
                this.pageIndex = 0;
                // Starting the timer at pageCount makes the first painted frame pass its limit and
                // toggle the arrow straight away.
                this.blinkTimer = pageCount;
                this.skipNext = false;
                break;
            }
            case 2: {
                this.optionIndex = 0;
                break;
            }
        }
    }
    
    /**
     * Only part 1 drops references, to the panel and header cut from the alternate background;
     * every part still requests a garbage collection.
     */
    void releaseSprites(final byte part) {
        switch (part) {
            case 1: {
                this.panelSprite = null;
                this.headerSprite = null;
                break;
            }
        }
        System.gc();
    }
    
    /**
     * Throttling example: with no key down keyDelay keeps growing, so a fresh press is handled at
     * once; while a key is held, each accepted frame resets the counter, so the action repeats on
     * every fourth call.
     */
    void handleKeys() {
        final int keyStates = this.canvas.getKeyStates();
        if (++this.keyDelay > 3) {
            switch (this.mode) {
                case 0: {
                    this.handleMenuKey(keyStates);
                    break;
                }
                case 1: {
                    this.handleDetailKey(keyStates);
                    break;
                }
                case 2: {
                    this.handleOptionsKey(keyStates);
                    break;
                }
            }
            if (keyStates != 0) {
                this.keyDelay = 0;
            }
        }
    }
    
    /**
     * Left and right move between the two tabs, wrapping, and reset the cursor of the tab just
     * reached; fire switches focus into that tab, and -7 or 42 leaves the screen.
     */
    void handleMenuKey(final int key) {
        if (key == GameCanvas.LEFT_PRESSED) {
            if (--this.menuIndex < 0) {
                this.menuIndex = 1;
            }
            switch (this.menuIndex) {
                case 0: {
                    this.resetState((byte)1);
                    break;
                }
                case 1: {
                    this.resetState((byte)2);
                    break;
                }
            }
            return;
        }
        if (key == GameCanvas.RIGHT_PRESSED) {
            if (++this.menuIndex > 1) {
                this.menuIndex = 0;
            }
            switch (this.menuIndex) {
                case 0: {
                    this.resetState((byte)1);
                    break;
                }
                case 1: {
                    this.resetState((byte)2);
                    break;
                }
            }
            return;
        }
        if (key == GameCanvas.FIRE_PRESSED || key == -6) {
            // menuIndex 0 becomes mode 1, the item list, and menuIndex 1 becomes mode 2, the
            // options page.
            this.mode = (byte)(this.menuIndex + 1);
            return;
        }
        if (key == -7 || key == 42) {
            this.exit();
        }
    }
    
    /**
     * While the detail picture is shown, every handled key only clears skipNext and otherwise does
     * nothing, so the picture is dismissed before the list moves.
     */
    void handleDetailKey(final int key) {
        if (key == GameCanvas.UP_PRESSED) {
            switch (this.subMode) {
                case 0: {
                    if (this.skipNext) {
                        this.skipNext = false;
                        break;
                    }
                    // Up clamps at the first entry; otherwise the page follows the row, e.g. with
                    // 7 per page moving from 7 to 6 changes the page from 1 to 0.
                    --this.selectedIndex;
                    if (this.selectedIndex < 0) {
                        this.pageIndex = (this.selectedIndex = 0);
                        break;
                    }
                    this.pageIndex = this.selectedIndex / this.itemsPerPage;
                    break;
                }
            }
            return;
        }
        if (key == GameCanvas.DOWN_PRESSED) {
            switch (this.subMode) {
                case 0: {
                    if (this.skipNext) {
                        this.skipNext = false;
                        break;
                    }
                    // Down clamps at maxIndex and then shows the last page, since pageCount2 is
                    // the rounded-up page count.
                    ++this.selectedIndex;
                    if (this.selectedIndex > this.maxIndex) {
                        this.selectedIndex = this.maxIndex;
                        this.pageIndex = this.pageCount2 - 1;
                        break;
                    }
                    this.pageIndex = this.selectedIndex / this.itemsPerPage;
                    break;
                }
            }
            return;
        }
        if (key == GameCanvas.LEFT_PRESSED) {
            switch (this.subMode) {
                case 0: {
                    if (this.skipNext) {
                        this.skipNext = false;
                        break;
                    }
                    // Left and right jump a whole page and put the cursor on that page's first
                    // row, e.g. page 2 with 7 per page selects entry 14.
                    --this.pageIndex;
                    if (this.pageIndex < 0) {
                        this.pageIndex = 0;
                    }
                    this.selectedIndex = this.pageIndex * this.itemsPerPage;
                    break;
                }
            }
            return;
        }
        if (key == GameCanvas.RIGHT_PRESSED) {
            switch (this.subMode) {
                case 0: {
                    if (this.skipNext) {
                        this.skipNext = false;
                        break;
                    }
                    ++this.pageIndex;
                    if (this.pageIndex > this.pageCount2 - 1) {
                        this.pageIndex = this.pageCount2 - 1;
                    }
                    this.selectedIndex = this.pageIndex * this.itemsPerPage;
                    break;
                }
            }
            return;
        }
        if (key == GameCanvas.FIRE_PRESSED || key == -6) {
            switch (this.subMode) {
                case 0: {
                    if (this.skipNext) {
                        this.skipNext = false;
                        break;
                    }
                    // Opens the selected entry's detail picture when it has one; loadDetailSprite
                    // sets skipNext so the next key closes it.
                    this.loadDetailSprite();
                    break;
                }
            }
            return;
        }
        if (key == -7 || key == 42) {
            switch (this.subMode) {
                case 0: {
                    if (this.skipNext) {
                        this.skipNext = false;
                        break;
                    }
                    // Returns focus to the tab bar while keeping menuIndex, so paintFrame shows
                    // this tab as an unfocused preview.
                    this.mode = 0;
                    break;
                }
            }
        }
    }
    
    /**
     * Keys act on the current options sub-page: the option list wraps its cursor, the two text
     * pages scroll, and back steps from a sub-page to the list or from the list to the tab bar.
     */
    void handleOptionsKey(final int key) {
        if (key == GameCanvas.UP_PRESSED) {
            switch (this.page) {
                case 0: {
                    // Wraps to the last option, so the cursor cycles through menuItems in both
                    // directions.
                    --this.optionIndex;
                    if (this.optionIndex < 0) {
                        this.optionIndex = menuItems.length - 1;
                        break;
                    }
                    break;
                }
                case 1:
                case 2: {
                    // Scrolling is clamped rather than wrapped; the arrows drawn in paintPage
                    // follow these limits.
                    --this.scrollOffset;
                    if (this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                        break;
                    }
                    break;
                }
            }
            return;
        }
        if (key == GameCanvas.DOWN_PRESSED) {
            switch (this.page) {
                case 0: {
                    ++this.optionIndex;
                    if (this.optionIndex > menuItems.length - 1) {
                        this.optionIndex = 0;
                        break;
                    }
                    break;
                }
                case 1:
                case 2: {
                    ++this.scrollOffset;
                    if (this.scrollOffset > this.maxScroll) {
                        this.scrollOffset = this.maxScroll;
                        break;
                    }
                    break;
                }
            }
            return;
        }
        if (key == GameCanvas.LEFT_PRESSED) {
            switch (this.page) {
                case 0: {
                    switch (this.optionIndex) {
                        default: {
                            break;
                        }
                        case 1: {
                            // Repeated left presses remove a growing amount: from volume 50, three
                            // presses subtract 1, 2 and 3, giving 49, 47 and 44; a right press
                            // resets this count.
                            this.holdStep = 0;
                            ++this.holdCount;
                            OptionsMenu.setVolume(Level.player, OptionsMenu.getVolume() - this.holdCount);
                            break;
                        }
                    }
                    break;
                }
            }
            return;
        }
        if (key == GameCanvas.RIGHT_PRESSED) {
            switch (this.page) {
                case 0: {
                    switch (this.optionIndex) {
                        default: {
                            break;
                        }
                        case 1: {
                            // The right-hand mirror of the left step: each press adds one more
                            // than the last and resets the left-hand count.
                            ++this.holdStep;
                            this.holdCount = 0;
                            OptionsMenu.setVolume(Level.player, OptionsMenu.getVolume() + this.holdStep);
                            break;
                        }
                    }
                    break;
                }
            }
            return;
        }
        if (key == GameCanvas.FIRE_PRESSED || key == -6) {
            switch (this.page) {
                case 0: {
                    switch (this.optionIndex) {
                        case 0: {
                            // The local flag and OptionsMenu are updated together so the
                            // Open/Close label matches the real setting.
                            this.soundOn = !this.soundOn;
                            OptionsMenu.setSoundOn(this.soundOn);
                            break;
                        }
                        case 2: {
                            this.page = 1;
                            this.scrollOffset = 0;
                            // maxScroll lets the last visibleLines lines reach the bottom, e.g. 10
                            // lines with 6 visible gives offsets 0 to 4.
                            this.maxScroll = listAItems.length - this.visibleLines;
                            break;
                        }
                        case 3: {
                            this.scrollOffset = 0;
                            this.maxScroll = listBItems.length - this.visibleLines;
                            this.page = 2;
                            break;
                        }
                        case 4: {
                            this.page = 3;
                            break;
                        }
                        case 5: {
                            // finished is set before saving so runLoop ends as soon as control
                            // comes back here; returning skips the shared return below.
                            this.finished = true;
                            GameEngine.instance.runSave();
                            return;
                        }
                        case 6: {
                            this.finished = true;
                            // Also ends the frame loop before the engine loop is stopped.
                            GameEngine.instance.stopLoop(false);
                            return;
                        }
                    }
                    break;
                }
            }
            return;
        }
        if (key == -7 || key == 42) {
            switch (this.page) {
                case 0: {
                    this.mode = 0;
                    break;
                }
                case 1:
                case 2:
                case 3: {
                    this.page = 0;
                    break;
                }
            }
        }
    }
    
    /**
     * Clears a fixed 320 × 320 area and draws the main background each frame; anchor 20 is TOP |
     * LEFT in the lcdui Graphics constants.
     */
    void paintFrame() {
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, 320, 320);
        this.graphics.drawImage(this.background, TitleScreen.offsetX, TitleScreen.offsetY, 20);
        switch (this.mode) {
            case 0: {
                // With the tab bar active, the chosen tab is drawn as an unfocused preview,
                // without cursor, highlight bar or down arrow.
                switch (this.menuIndex) {
                    case 0: {
                        this.paintItemList(false);
                        break;
                    }
                    case 1: {
                        this.paintPage(false);
                        break;
                    }
                }
                break;
            }
            case 1: {
                switch (this.subMode) {
                    case 0: {
                        this.paintItemList(true);
                        break;
                    }
                }
                break;
            }
            case 2: {
                this.paintPage(true);
                break;
            }
        }
    }
    
    /**
     * The tab bar shows the select art while the tab bar has focus and the enter art once a tab is
     * open, with the frame and position both taken from menuIndex.
     */
    void paintCommandBar() {
        this.commandBgSprite.paint(this.graphics);
        if (this.mode != 0) {
            this.enterSprite.setFrame(this.menuIndex);
            this.enterSprite.setPosition(InfoScreen3.colX + this.menuIndex * InfoScreen3.cellW, InfoScreen3.colY);
            this.enterSprite.paint(this.graphics);
        }
        else {
            this.selectSprite.setFrame(this.menuIndex);
            this.selectSprite.setPosition(InfoScreen3.colX + this.menuIndex * InfoScreen3.cellW, InfoScreen3.colY);
            this.selectSprite.paint(this.graphics);
        }
    }
    
    /**
     * focused controls the highlight bar, cursor, selected name colors and down arrow; the three
     * list painters share page arguments so icons, names and counts stay on the same rows.
     */
    void paintItemList(final boolean focused) {
        this.panelSprite.paint(this.graphics);
        this.paintCommandBar();
        if (this.entries.size() > 0) {
            if (focused) {
                // The bar follows the visible row, e.g. selectedIndex 9 with 7 per page puts it on
                // row 2, two iconSpacing steps below the first row.
                this.graphics.drawRGB(this.pixelBuffer, 0, this.cursorWidth, InfoScreen3.titlePositions[0], InfoScreen3.titlePositions[1] + this.selectedIndex % this.itemsPerPage * InfoScreen3.iconSpacing, this.cursorWidth, this.cursorHeight, true);
            }
            this.paintIconGrid(this.graphics, this.entries, this.iconSprite, this.pageIndex, this.itemsPerPage, this.pageCount2, 1, InfoScreen3.titlePositions[2], InfoScreen3.titlePositions[3], 0, InfoScreen3.iconSpacing);
            this.paintMixedList(this.graphics, this.entries, this.selectedIndex, this.pageIndex, this.itemsPerPage, this.pageCount2, 1, InfoScreen3.titlePositions[4], InfoScreen3.titlePositions[5], 0, InfoScreen3.iconSpacing, focused);
            // Style 0 draws the count strings from labels centered at their column, highlighting
            // the one whose index equals selectedIndex.
            this.paintTextList(this.graphics, this.labels, 0, this.selectedIndex, this.pageIndex, this.itemsPerPage, this.pageCount2, 1, InfoScreen3.titlePositions[6], InfoScreen3.titlePositions[7], 0, InfoScreen3.iconSpacing, false, focused);
            if (focused) {
                this.cursorSprite.setPosition(InfoScreen3.titlePositions[8], InfoScreen3.titlePositions[9] + this.selectedIndex % this.itemsPerPage * InfoScreen3.iconSpacing);
                this.cursorSprite.paint(this.graphics);
            }
            // While the detail picture is open it is drawn on its sub panel in place of the page
            // arrows.
            if (this.skipNext) {
                this.subSprite.setPosition(InfoScreen3.buttonBoundsB[0], InfoScreen3.buttonBoundsB[1]);
                this.subSprite.paint(this.graphics);
                this.detailSprite.setPosition(InfoScreen3.buttonBoundsB[2], InfoScreen3.buttonBoundsB[3]);
                this.detailSprite.paint(this.graphics);
            }
            else if (this.pageCount2 > 1) {
                int showLower = 0;
                int showUpper = 0;
                // First page shows only the lower arrow, last page only the upper one, middle
                // pages both; a single page shows none.
                if (this.pageIndex == 0) {
                    showLower = 1;
                }
                else if (this.pageIndex == this.pageCount2 - 1) {
                    showUpper = 1;
                }
                else {
                    showLower = (showUpper = 1);
                }
                if (focused && showLower != 0) {
                    this.arrowSprite.setFrame(1);
                    if (!this.arrowDownBlink) {
                        // The arrow blinks by moving down two pixels and back, toggling each time
                        // blinkTimer passes pageCount.
                        this.arrowSprite.setPosition(84 + offsetX, 162 + offsetY);
                        if (++this.blinkTimer > pageCount) {
                            this.arrowDownBlink = true;
                            this.blinkTimer = 0;
                        }
                    }
                    else {
                        this.arrowSprite.setPosition(84 + offsetX, 164 + offsetY);
                        if (++this.blinkTimer > pageCount) {
                            this.arrowDownBlink = false;
                            this.blinkTimer = 0;
                        }
                    }
                    this.arrowSprite.paint(this.graphics);
                }
                if (showUpper != 0) {
                    this.arrowSprite.setFrame(0);
                    if (!this.arrowUpBlink) {
                        this.arrowSprite.setPosition(84 + offsetX, 22 + offsetY);
                        if (++this.blinkTimer > pageCount) {
                            this.arrowUpBlink = true;
                            this.blinkTimer = 0;
                        }
                    }
                    else {
                        this.arrowSprite.setPosition(84 + offsetX, 24 + offsetY);
                        if (++this.blinkTimer > pageCount) {
                            this.arrowUpBlink = false;
                            this.blinkTimer = 0;
                        }
                    }
                    this.arrowSprite.paint(this.graphics);
                }
            }
        }
    }
    
    /**
     * Page 0 draws the option list with the sound state and a volume bar; pages 1 and 2 draw
     * visibleLines lines starting at scrollOffset with arrows at the scroll limits; page 3 draws
     * all info lines.
     */
    void paintPage(final boolean focused) {
        this.paintCommandBar();
        if (this.page == 0) {
            if (focused) {
                this.graphics.drawRGB(this.pixelBuffer, 0, this.cursorWidth, InfoScreen3.valuePositions[6], InfoScreen3.valuePositions[7] + this.optionIndex * InfoScreen3.iconSpacing, this.cursorWidth, this.cursorHeight, true);
                this.cursorSprite.setPosition(InfoScreen3.valuePositions[4], InfoScreen3.valuePositions[5] + this.optionIndex * InfoScreen3.iconSpacing);
                this.cursorSprite.paint(this.graphics);
            }
            for (int i = 0; i < menuItems.length; ++i) {
                if (focused && i == this.optionIndex) {
                    this.graphics.setColor(TitleScreen.colorFill);
                }
                else {
                    this.graphics.setColor(TitleScreen.colorBorder);
                }
                this.graphics.drawString(menuItems[i], InfoScreen3.valuePositions[0], InfoScreen3.valuePositions[1] + i * InfoScreen3.iconSpacing, 20);
            }
            if (focused && this.optionIndex == 0) {
                this.graphics.setColor(TitleScreen.colorFill);
            }
            else {
                this.graphics.setColor(TitleScreen.colorBorder);
            }
            // The sound value sits beside option 0 and shares its highlight color.
            this.graphics.drawString(this.soundOn ? "Open" : "Close", InfoScreen3.valuePositions[2], InfoScreen3.valuePositions[3], 20);
            this.graphics.setColor(4733454);
            this.graphics.drawRect(InfoScreen3.valuePositions[20], InfoScreen3.valuePositions[21], 50, 7);
            this.graphics.setColor(5639951);
            // The volume bar is 50 pixels wide and filled in proportion: a volume of 70 fills 70 ×
            // 50 / 100 = 35 pixels, and 100 fills it fully.
            this.graphics.fillRect(InfoScreen3.valuePositions[20], InfoScreen3.valuePositions[21], 50, 7);
            this.graphics.setColor(15256174);
            this.graphics.fillRect(InfoScreen3.valuePositions[20], InfoScreen3.valuePositions[21], OptionsMenu.getVolume() * 50 / 100, 7);
        }
        else if (this.page == 1) {
            // Reads indexes up to scrollOffset + visibleLines - 1; maxScroll keeps this inside
            // listAItems when the list has at least visibleLines entries.
            for (int j = 0; j < this.visibleLines; ++j) {
                this.graphics.setColor(TitleScreen.colorBorder);
                this.graphics.drawString(listAItems[j + this.scrollOffset], InfoScreen3.valuePositions[10], InfoScreen3.valuePositions[11] + j * InfoScreen3.iconSpacing, 20);
            }
            if (this.scrollOffset > 0) {
                this.arrowSprite.setFrame(0);
                this.arrowSprite.setPosition(InfoScreen3.valuePositions[16], InfoScreen3.valuePositions[17]);
                this.arrowSprite.paint(this.graphics);
            }
            if (this.scrollOffset < this.maxScroll) {
                this.arrowSprite.setFrame(1);
                this.arrowSprite.setPosition(InfoScreen3.valuePositions[18], InfoScreen3.valuePositions[19]);
                this.arrowSprite.paint(this.graphics);
            }
        }
        else if (this.page == 2) {
            this.graphics.setColor(TitleScreen.colorBorder);
            for (int k = 0; k < this.visibleLines; ++k) {
                // Anchor 17 is TOP | HCENTER, so these lines are centered on the x value rather
                // than starting at it.
                this.graphics.drawString(listBItems[k + this.scrollOffset], InfoScreen3.valuePositions[12], InfoScreen3.valuePositions[13] + k * InfoScreen3.iconSpacing, 17);
            }
            if (this.scrollOffset > 0) {
                this.arrowSprite.setFrame(0);
                this.arrowSprite.setPosition(InfoScreen3.valuePositions[16], InfoScreen3.valuePositions[17]);
                this.arrowSprite.paint(this.graphics);
            }
            if (this.scrollOffset < this.maxScroll) {
                this.arrowSprite.setFrame(1);
                this.arrowSprite.setPosition(InfoScreen3.valuePositions[18], InfoScreen3.valuePositions[19]);
                this.arrowSprite.paint(this.graphics);
            }
        }
        else if (this.page == 3) {
            this.graphics.setColor(TitleScreen.colorBorder);
            // All info lines are drawn with no scrolling, so they must fit on the page.
            for (int l = 0; l < infoLines.length; ++l) {
                this.graphics.drawString(infoLines[l], InfoScreen3.valuePositions[14], InfoScreen3.valuePositions[15] + l * InfoScreen3.iconSpacing, 17);
            }
        }
    }
    
    /**
     * Order 0 lists ordinary items first and equipment after, order 1 the reverse; each inventory
     * record is an int pair whose first value is the lookup id and whose second is shown as the
     * label.
     */
    void rebuildList(final int order) {
        this.entries.removeAllElements();
        this.labels.removeAllElements();
        switch (order) {
            case 0: {
                for (int size = this.inventory.items.size(), i = 0; i < size; ++i) {
                    final int[] array = (int[])this.inventory.items.elementAt(i);
                    final ItemData itemData = RPGMIDlet.instance.inventory.getItemData(array[0]);
                    // Records whose lookup returns null are skipped for both vectors, keeping
                    // entries and labels aligned.
                    if (itemData != null) {
                        this.entries.addElement(itemData);
                        this.labels.addElement(Integer.toString(array[1]));
                    }
                }
                for (int size2 = this.inventory.equipment.size(), j = 0; j < size2; ++j) {
                    final int[] array2 = (int[])this.inventory.equipment.elementAt(j);
                    final ItemInfo equipData = RPGMIDlet.instance.inventory.getEquipData(array2[0]);
                    if (equipData != null) {
                        this.entries.addElement(equipData);
                        this.labels.addElement(Integer.toString(array2[1]));
                    }
                }
                break;
            }
            case 1: {
                for (int size3 = this.inventory.equipment.size(), k = 0; k < size3; ++k) {
                    final int[] array3 = (int[])this.inventory.equipment.elementAt(k);
                    final ItemInfo equipData2 = RPGMIDlet.instance.inventory.getEquipData(array3[0]);
                    if (equipData2 != null) {
                        this.entries.addElement(equipData2);
                        this.labels.addElement(Integer.toString(array3[1]));
                    }
                }
                for (int size4 = this.inventory.items.size(), l = 0; l < size4; ++l) {
                    final int[] array4 = (int[])this.inventory.items.elementAt(l);
                    final ItemData itemData2 = RPGMIDlet.instance.inventory.getItemData(array4[0]);
                    if (itemData2 != null) {
                        this.entries.addElement(itemData2);
                        this.labels.addElement(Integer.toString(array4[1]));
                    }
                }
                break;
            }
        }
        // When the list is empty, cursor and page fields keep their old values; the painters and
        // loadDetailSprite check the size first.
        if (this.entries.size() > 0) {
            this.selectedIndex = 0;
            this.maxIndex = this.entries.size() - 1;
            this.pageIndex = 0;
            // Rounded-up page count: 15 entries with 7 per page give 15 / 7 = 2 plus one for the
            // remainder, so 3 pages.
            this.pageCount2 = this.entries.size() / this.itemsPerPage;
            if (this.entries.size() % this.itemsPerPage > 0) {
                ++this.pageCount2;
            }
        }
    }
    
    public int[] createFilledArray(final int width, final int height, final int color) {
        final int[] array = new int[width * height];
        for (int i = 0; i < array.length; ++i) {
            array[i] = color;
        }
        return array;
    }
    
    /**
     * Each frame either shows the press-key screen or runs input and painting, then flushes and
     * sleeps frameDelay; exceptions from input or painting are swallowed so the frame is still
     * flushed.
     */
    public void runLoop() {
        while (!this.finished) {
            if (RPGMIDlet.waitingForKey) {
                RPGMIDlet.showPressKeyScreen(122);
            }
            else {
                try {
                    this.handleKeys();
                    this.paintFrame();
                }
                catch (Exception ex) {}
                this.canvas.flushGraphics();
                try {
                    Thread.sleep(frameDelay);
                }
                catch (Exception ex2) {}
            }
        }
    }
    
    /**
     * Picks the selected entry, copies its detail flag and image name, and only when the flag is
     * set loads a fresh sprite and marks the popup as open.
     */
    void loadDetailSprite() {
        if (this.entries.size() > 0) {
            final Object element = this.entries.elementAt(this.selectedIndex);
            String imageName = null;
            if (element instanceof ItemData) {
                this.hasDetail = ((ItemData)element).hasTail;
                imageName = ((ItemData)element).tail;
            }
            else if (element instanceof ItemInfo) {
                this.hasDetail = ((ItemInfo)element).hasTail;
                imageName = ((ItemInfo)element).tail;
            }
            if (this.hasDetail) {
                // Passing null forces a new load, so each opening reads the image again instead of
                // reusing the last entry's picture.
                this.detailSprite = this.loadSprite(null, "", imageName, 0, 0);
                this.skipNext = true;
            }
        }
    }
    
    /**
     * Frame sizes below 1 load the whole image as one frame; on a load error the names are printed
     * and null is returned, so callers must cope with a null sprite.
     */
    public Sprite loadSprite(final Sprite sprite, final String folder, final String name, final int frameWidth, final int frameHeight) {
        if (sprite != null) {
            return sprite;
        }
        Sprite result = null;
        try {
            if (frameWidth >= 1 && frameHeight >= 1) {
                result = new Sprite(Image.createImage("/images/" + folder + name), frameWidth, frameHeight);
            }
            else {
                result = new Sprite(Image.createImage("/images/" + folder + name));
            }
        }
        catch (Exception ex) {
            System.out.println("path = " + folder + " err!!");
            System.err.println("image's name = " + name + " err!!");
        }
        return result;
    }
    
    /**
     * Draws one page of a vector: style 0 treats entries as strings, style 1 as ItemInfo with a
     * scrolling text line for the selected one and optional level tinting.
     */
    public void paintTextList(final Graphics graphics, final Vector vector, final int style, final int selected, final int page, final int perPage, final int pages, final int columns, final int x, final int y, final int columnGap, final int lineHeight, final boolean checkLevel, final boolean focused) {
        if (vector.size() <= 0) {
            return;
        }
        int count;
        // Row count on the last page is the remainder, e.g. 15 entries at 7 per page leave 1 row
        // on page 2, while 14 entries fill it with 7.
        if (page == pages - 1) {
            if (vector.size() % perPage != 0) {
                count = vector.size() % perPage;
            }
            else {
                count = perPage;
            }
        }
        else {
            count = perPage;
        }
        if (style == 0) {
            for (int i = 0; i < count; ++i) {
                final int index = page * perPage + i;
                if (index == selected) {
                    graphics.setColor(TitleScreen.colorFill);
                }
                else {
                    graphics.setColor(TitleScreen.colorBorder);
                }
                graphics.drawString((String)vector.elementAt(index), x, y + i * lineHeight, 17);
            }
        }
        else if (style == 1) {
            ItemInfo itemInfo = null;
            for (int j = 0; j < count; ++j) {
                final int index = page * perPage + j;
                if (index == selected) {
                    graphics.setColor(TitleScreen.colorAlt);
                    itemInfo = (ItemInfo)vector.elementAt(index);
                    final int length = itemInfo.text.length();
                    // Selecting a different entry restarts the marquee from its first character.
                    if (this.lastIndex != selected) {
                        this.lastIndex = selected;
                        this.scrollPos = 0;
                        this.scrollSub = 0;
                    }
                    final int length2 = itemInfo.text.length();
                    graphics.setColor(TitleScreen.colorAlt);
                    // Text that fits is drawn whole; longer text is drawn from scrollPos, shifted
                    // right by scrollSub blank cells and shortened by the same amount so it stays
                    // within charsPerLine.
                    if (length2 <= this.charsPerLine) {
                        graphics.drawString(itemInfo.text, logoX, logoY, 20);
                    }
                    else if (length2 - this.scrollPos >= this.charsPerLine) {
                        graphics.drawSubstring(itemInfo.text, this.scrollPos, this.charsPerLine - this.scrollSub, logoX + this.scrollSub * this.textWidth, logoY, 20);
                    }
                    else if (this.scrollPos < length2) {
                        graphics.drawSubstring(itemInfo.text, this.scrollPos, length2 - this.scrollPos - this.scrollSub, logoX + this.scrollSub * this.textWidth, logoY, 20);
                    }
                    // Marquee step every 300 ms, with a longer pause at the start of the text.
                    this.currentTime = System.currentTimeMillis();
                    // Trace with charsPerLine 16 and 20 characters: after the first pause
                    // scrollPos rises by one per step; from 5 to 19 only the tail is drawn, 20 to
                    // 22 draw nothing, and at 23 it resets to position 0 with 15 blank cells,
                    // which then shrink step by step until the text sits at the left again.
                    if (this.currentTime - this.lastScrollTime > 300 + ((this.scrollPos == 0) ? ((this.scrollSub == 0) ? 1700 : 0) : 0)) {
                        this.lastScrollTime = this.currentTime;
                        --this.scrollSub;
                        if (this.scrollSub < 0) {
                            this.scrollSub = 0;
                            ++this.scrollPos;
                        }
                        if (this.scrollPos >= length2 + 3) {
                            this.scrollPos = 0;
                            this.scrollSub = this.charsPerLine - 1;
                        }
                    }
                    if (focused) {
                        graphics.setColor(TitleScreen.colorFill);
                    }
                    else {
                        graphics.setColor(TitleScreen.colorBorder);
                    }
                }
                else {
                    graphics.setColor(TitleScreen.colorBorder);
                }
                if (checkLevel) {
                    // Names the current member cannot use yet are recolored after the normal color
                    // is chosen, so this tint overrides the selection color.
                    if (this.members[this.currentMember].getLevel() < ((ItemInfo)vector.elementAt(index)).requiredLevel) {
                        graphics.setColor(9830420);
                    }
                }
                graphics.drawString(((ItemInfo)vector.elementAt(index)).name, x, y + j * lineHeight, 20);
            }
        }
    }
    
    /**
     * Draws the names of one page of mixed ItemData and ItemInfo entries at x, and for the
     * selected one runs the shared marquee on its description or text at logoX, logoY.
     */
    public void paintMixedList(final Graphics graphics, final Vector vector, final int selected, final int page, final int perPage, final int pages, final int columns, final int x, final int y, final int columnGap, final int lineHeight, final boolean focused) {
        if (vector.size() <= 0) {
            return;
        }
        int count;
        if (page == pages - 1) {
            if (vector.size() % perPage != 0) {
                count = vector.size() % perPage;
            }
            else {
                count = perPage;
            }
        }
        else {
            count = perPage;
        }
        ItemData itemData = null;
        ItemInfo itemInfo = null;
        for (int i = 0; i < count; ++i) {
            final int index = page * perPage + i;
            final Object element = vector.elementAt(index);
            if (element instanceof ItemData) {
                itemData = (ItemData)element;
                if (index == selected) {
                    // Shares lastIndex with paintTextList, so whichever painter sees a new
                    // selection first resets the marquee for both.
                    if (this.lastIndex != selected) {
                        this.lastIndex = selected;
                        this.scrollPos = 0;
                        this.scrollSub = 0;
                    }
                    final int length = itemData.description.length();
                    graphics.setColor(TitleScreen.colorAlt);
                    if (length <= this.charsPerLine) {
                        graphics.drawString(itemData.description, logoX, logoY, 20);
                    }
                    else if (length - this.scrollPos >= this.charsPerLine) {
                        graphics.drawSubstring(itemData.description, this.scrollPos, this.charsPerLine - this.scrollSub, logoX + this.scrollSub * this.textWidth, logoY, 20);
                    }
                    else if (this.scrollPos < length) {
                        graphics.drawSubstring(itemData.description, this.scrollPos, length - this.scrollPos - this.scrollSub, logoX + this.scrollSub * this.textWidth, logoY, 20);
                    }
                    this.currentTime = System.currentTimeMillis();
                    // Steps every 300 ms, and waits 2000 ms while scrollPos and scrollSub are both
                    // 0, so the text rests at its start before scrolling.
                    if (this.currentTime - this.lastScrollTime > 300 + ((this.scrollPos == 0) ? ((this.scrollSub == 0) ? 1700 : 0) : 0)) {
                        this.lastScrollTime = this.currentTime;
                        --this.scrollSub;
                        if (this.scrollSub < 0) {
                            this.scrollSub = 0;
                            ++this.scrollPos;
                        }
                        if (this.scrollPos >= length + 3) {
                            this.scrollPos = 0;
                            this.scrollSub = this.charsPerLine - 1;
                        }
                    }
                    if (focused) {
                        // A focused, selected ItemData uses the accent color when its grade is 1
                        // and the fill color otherwise.
                        if (itemData.grade == 1) {
                            graphics.setColor(TitleScreen.colorAccent);
                        }
                        else {
                            graphics.setColor(TitleScreen.colorFill);
                        }
                    }
                    else {
                        graphics.setColor(TitleScreen.colorBorder);
                    }
                }
                else if (focused) {
                    // On a focused list, unselected entries are colored by the equippable flag
                    // first and grade second.
                    if (itemData.equippable) {
                        graphics.setColor(TitleScreen.colorDim);
                    }
                    else if (itemData.grade == 1) {
                        graphics.setColor(TitleScreen.colorHint);
                    }
                    else {
                        graphics.setColor(TitleScreen.colorBorder);
                    }
                }
                else {
                    graphics.setColor(TitleScreen.colorBorder);
                }
                graphics.drawString(itemData.name, x, y + i * lineHeight, 20);
            }
            else if (element instanceof ItemInfo) {
                itemInfo = (ItemInfo)element;
                if (index == selected) {
                    if (this.lastIndex != selected) {
                        this.lastIndex = selected;
                        this.scrollPos = 0;
                        this.scrollSub = 0;
                    }
                    final int length2 = itemInfo.text.length();
                    graphics.setColor(TitleScreen.colorAlt);
                    if (length2 <= this.charsPerLine) {
                        graphics.drawString(itemInfo.text, logoX, logoY, 20);
                    }
                    else if (length2 - this.scrollPos >= this.charsPerLine) {
                        graphics.drawSubstring(itemInfo.text, this.scrollPos, this.charsPerLine - this.scrollSub, logoX + this.scrollSub * this.textWidth, logoY, 20);
                    }
                    else if (this.scrollPos < length2) {
                        graphics.drawSubstring(itemInfo.text, this.scrollPos, length2 - this.scrollPos - this.scrollSub, logoX + this.scrollSub * this.textWidth, logoY, 20);
                    }
                    this.currentTime = System.currentTimeMillis();
                    if (this.currentTime - this.lastScrollTime > 300 + ((this.scrollPos == 0) ? ((this.scrollSub == 0) ? 1700 : 0) : 0)) {
                        this.lastScrollTime = this.currentTime;
                        --this.scrollSub;
                        if (this.scrollSub < 0) {
                            this.scrollSub = 0;
                            ++this.scrollPos;
                        }
                        if (this.scrollPos >= length2 + 3) {
                            this.scrollPos = 0;
                            this.scrollSub = this.charsPerLine - 1;
                        }
                    }
                    // ItemInfo entries always use the hint color except when selected in a focused
                    // list, so they stand apart from ordinary items.
                    if (focused) {
                        graphics.setColor(TitleScreen.colorAccent);
                    }
                    else {
                        graphics.setColor(TitleScreen.colorHint);
                    }
                }
                else {
                    graphics.setColor(TitleScreen.colorHint);
                }
                graphics.drawString(itemInfo.name, x, y + i * lineHeight, 20);
            }
        }
    }
    
    /**
     * Places entry i at column i % columns and row i / columns; with one column, as in
     * paintItemList, each icon sits on its own row.
     */
    public void paintIconGrid(final Graphics graphics, final Vector vector, final Sprite sprite, final int page, final int perPage, final int pages, final int columns, final int x, final int y, final int columnGap, final int rowHeight) {
        if (vector.size() <= 0) {
            return;
        }
        int count;
        if (page == pages - 1) {
            if (vector.size() % perPage != 0) {
                count = vector.size() % perPage;
            }
            else {
                count = perPage;
            }
        }
        else {
            count = perPage;
        }
        Object element = null;
        for (int i = 0; i < count; ++i) {
            final int index = page * perPage + i;
            final int column = i % columns;
            final int row = i / columns;
            byte frame = 0;
            // The icon frame comes from the entry's type or kind only in list mode or on the item
            // tab; otherwise frame 0 is drawn.
            if (this.mode == 1 || this.menuIndex == 0) {
                element = vector.elementAt(index);
                if (element instanceof ItemData) {
                    frame = ((ItemData)element).type;
                }
                else if (element instanceof ItemInfo) {
                    frame = ((ItemInfo)element).kind;
                }
            }
            sprite.setFrame(frame);
            sprite.setPosition(x + column * columnGap, y + row * rowHeight);
            sprite.paint(graphics);
        }
    }
    
    /**
     * Runs its own blocking loop over fileList until fire or back; it waits for all keys to be
     * released on entry and after each move so one press moves one row.
     */
    public void runListMenu() {
        while (this.canvas.getKeyStates() != 0) {}
        this.subSprite.setPosition(InfoScreen3.buttonBoundsB[0], InfoScreen3.buttonBoundsB[1]);
        if (this.fileList == null) {
            this.fileList = new Vector();
            final String[] fileNames = Strings.fileNames();
            for (int i = 0; i < fileNames.length; ++i) {
                this.fileList.addElement(fileNames[i]);
            }
        }
        // Local cursor and paging, separate from the list fields; pages is fixed at 2, so with 4
        // per page the popup pages through up to eight names.
        int selectedIndex = 0;
        int perPage = 4;
        int lastEntry = this.fileList.size() - 1;
        int pageIndex = 0;
        int pages = 2;
        while (true) {
            final int keyStates = this.canvas.getKeyStates();
            if (keyStates == GameCanvas.FIRE_PRESSED) {
                while (this.canvas.getKeyStates() != 0) {}
                // Choice 5 restores the default order without sorting; any other choice sorts the
                // equipment by that index and rebuilds with equipment first.
                if (selectedIndex == 5) {
                    this.rebuildList(0);
                }
                else {
                    this.inventory.sortEquipment(selectedIndex);
                    this.rebuildList(1);
                }
                return;
            }
            // Back returns without sorting or rebuilding.
            if (keyStates == -7 || keyStates == 42) {
                return;
            }
            if (keyStates == GameCanvas.UP_PRESSED) {
                --selectedIndex;
                if (selectedIndex < 0) {
                    selectedIndex = 0;
                    pageIndex = 0;
                }
                else {
                    pageIndex = selectedIndex / perPage;
                }
                while (this.canvas.getKeyStates() != 0) {}
            }
            else if (keyStates == GameCanvas.DOWN_PRESSED) {
                ++selectedIndex;
                if (selectedIndex > lastEntry) {
                    selectedIndex = lastEntry;
                    pageIndex = pages - 1;
                }
                else {
                    pageIndex = selectedIndex / perPage;
                }
                while (this.canvas.getKeyStates() != 0) {}
            }
            // Only the sub panel and its contents are repainted over the last frame, so the list
            // drawn before this loop stays visible around the popup.
            this.subSprite.paint(this.graphics);
            this.paintTextList(this.graphics, this.fileList, 0, selectedIndex, pageIndex, perPage, pages, 1, InfoScreen3.buttonBoundsB[0] + 37, InfoScreen3.buttonBoundsB[1] + 3, 0, InfoScreen3.iconSpacing, false, true);
            if (pageIndex > 0) {
                this.arrowSprite.setFrame(0);
                this.arrowSprite.setPosition(InfoScreen3.cursorBounds[0], InfoScreen3.cursorBounds[1]);
                this.arrowSprite.paint(this.graphics);
            }
            if (pageIndex < pages - 1) {
                this.arrowSprite.setFrame(1);
                this.arrowSprite.setPosition(InfoScreen3.cursorBounds[2], InfoScreen3.cursorBounds[3]);
                this.arrowSprite.paint(this.graphics);
            }
            this.canvas.flushGraphics();
            try {
                // Polls at about 30 frames per second.
                Thread.sleep(33L);
            }
            catch (InterruptedException ex) {}
        }
    }
}
