/*
 * Runs the title flow on a full-screen GameCanvas: a logo splash, a title picture with a blinking
 * push-any-key sprite and falling gold particles, then a four-row menu that can start the game
 * engine, load saved records, open options or quit. run drives that sequence, and each loop paints
 * the LayerManager layers, the particles and the canvas strip below the logical screen, flushes,
 * and then polls keys. Key input arrives through keyPressed into pendingKey and is read by the
 * overridden getKeyStates, which consumes it, so waitKeysReleased and waitForKey depend on that
 * method. Screen size, design-area offsets, font metrics and colors are public statics set here
 * from a bundled settings file. Before a game session releaseResources drops the title sprites,
 * and reset rebuilds them after GameEngine.gameLoop returns.
 */
package game;

import current.Inventory;
import current.RPGMIDlet;
import current.StageData;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Key events are not suppressed (super(false)), so keyPressed is still called and the overridden
 * getKeyStates can combine that key code with the polled key-state bits.
 */
public class TitleScreen extends GameCanvas implements Runnable{
    public static final byte MODE_START = 0;
    public static final byte MODE_CONTINUE = 1;
    /**
     * Current menu row, kept in 0..3 by the wrapping in handleMenuInput; it selects both the
     * textSprite frame and the row's vertical offset.
     */
    int selectedIndex;
    Sprite backgroundSprite;
    Sprite selectSprite;
    Sprite textSprite;
    /**
     * Vertical distance in pixels between menu rows; row n sits at selectSprite's y plus n times
     * this value.
     */
    int itemSpacing;
    Sprite cursorSprite;
    Sprite pushAnyKeySprite;
    Sprite goldSprite;
    /**
     * Toggled on each updateCursor call so the cursor alternates one pixel left and right of its
     * base x.
     */
    boolean cursorFlip;
    /**
     * menuLoop repeats while this is true.
     */
    boolean menuRunning;
    int particleCount;
    public static final int DEFAULT_WIDTH = 176;
    public static final int DEFAULT_HEIGHT = 200;
    /**
     * Logical screen size; stays 176 by 200 unless loadScreenConfig finds its settings file, which
     * sets 240 by 320.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 200;
    /**
     * Real canvas size taken in initFont; it may be larger than the logical screen, and
     * clearLowerArea blanks the extra strip.
     */
    public static int canvasWidth;
    public static int canvasHeight;
    boolean useSmallFont;
    LayerManager layerManager;
    /**
     * Top-left corner of the 176 by 200 design area centered inside the logical screen, set by
     * computeOffsets.
     */
    public static int offsetX;
    public static int offsetY;
    public Graphics graphics;
    /**
     * Parallel per-particle arrays, each of length particleCount, built by initParticles and
     * dropped by releaseResources.
     */
    int[] particleFrame;
    /**
     * A float so it can be added to particleY before truncation; the values assigned in this class
     * are whole numbers.
     */
    float[] particleSpeedY;
    int[] particleSpeedX;
    int[] particleX;
    int[] particleY;
    int[] particleRotation;
    /**
     * Width of Strings.sampleText in the current font; showMessage multiplies it by a text's
     * length to center the line.
     */
    static int charWidth;
    /**
     * Fixed row height in pixels for message text, not taken from the font.
     */
    static int lineHeight;
    public static final int COLOR_WHITE = 16777215;
    public static final int COLOR_BLACK = 0;
    public static int colorText = 0;
    public static int colorHighlight = 16777215;
    public static int colorShadow = 0;
    public static int colorBorder = 16777215;
    public static int colorFill = 16777215;
    public static int colorAccent = 16777215;
    public static int colorHint = 16777215;
    public static int colorDim = 16777215;
    public static int colorAlt = 16777215;
    /**
     * One int per logical screen row (length screenHeight), zeroed by animateBackground and handed
     * to GameEngine.
     */
    int[] pixelBuffer;
    public EffectTable gameData;
    SaveManager saveManager;
    public static final int KEY_LEFT_SOFT = -6;
    public static final int KEY_RIGHT_SOFT = -7;
    public static final int KEY_STAR = 42;
    public static final int KEY_POUND = 35;
    /**
     * Read from the settings file; getKeyStates sets it back to 0 on every call.
     */
    public byte Language;
    /**
     * Last raw key code from keyPressed or keyRepeated; getKeyStates consumes it and clearKeys
     * drops it.
     */
    public int pendingKey;
    public int stateCode;

    /**
     * Called by the platform when the canvas leaves the screen: stops music and raises
     * RPGMIDlet.waitingForKey, so the title and menu loops draw the press-key screen instead of
     * their own frames while that flag stays set.
     */
    public void hideNotify() {
        Level.setMusic(false, 0);
        RPGMIDlet.waitingForKey = true;
        this.stateCode = 0;
        // Busy-waits until getKeyStates reports nothing, which also drains pendingKey.
        waitKeysReleased(this);
    }

    /**
     * graphics is fetched after full-screen mode is set, and loadScreenConfig runs before reset so
     * that computeOffsets, sprite positions and pixelBuffer all use the configured size.
     */
    public TitleScreen() {
        super(false);
        this.itemSpacing = 13;
        this.menuRunning = true;
        // the off-screen buffer takes the full-screen size once full-screen mode is on
        setFullScreenMode(true);
        this.graphics = getGraphics();
        loadScreenConfig();
        Display.getDisplay(RPGMIDlet.instance).setCurrent(this);
        reset();
    }

    /**
     * Builds or rebuilds all title-screen state; it is called by the constructor and again after
     * each GameEngine run, because releaseResources nulls the sprites and particle arrays. The
     * SaveManager is created once and kept across resets.
     */
    public void reset() {
        initFont();
        computeOffsets();
        this.pixelBuffer = new int[screenHeight];
        this.particleCount = 15;
        if (this.saveManager == null) {
            this.saveManager = new SaveManager(this, this.graphics);
        }
        this.backgroundSprite = createSprite("/images/system/title_background.png", 1, 1);
        this.backgroundSprite.setPosition((screenWidth - this.backgroundSprite.getWidth()) / 2, (screenHeight - this.backgroundSprite.getHeight()) / 2);
        this.selectSprite = createSprite("/images/system/title_select.png", 1, 1);
        // The menu anchor is (20, 131) inside the design area; on a 240 by 320 screen the offsets
        // 32 and 60 place it at (52, 191).
        this.selectSprite.setPosition(20 + offsetX, 131 + offsetY);
        // Five frames side by side; frame n is the label shown for menu row n.
        this.textSprite = createSprite("/images/system/title_text.png", 5, 1);
        this.cursorSprite = createSprite("/images/system/title_cursor.png", 1, 1);
        this.pushAnyKeySprite = createSprite("/images/system/title_pushanykey.png", 1, 1);
        this.pushAnyKeySprite.setPosition((screenWidth - this.pushAnyKeySprite.getWidth()) / 2, screenHeight - this.pushAnyKeySprite.getHeight());
        this.pushAnyKeySprite.setVisible(false);
        // Gold particle sheet with five frames across; the single sprite is repositioned and
        // painted once per particle per frame.
        this.goldSprite = createSprite("/images/system/title_gold.png", 5, 1);
        initParticles(this.particleCount);
        this.layerManager = new LayerManager();
        this.layerManager.setViewWindow(0, 0, screenWidth, screenHeight);
        // LayerManager paints the first appended layer on top, so push-any-key and the cursor
        // cover the menu text, and the background is drawn beneath everything.
        this.layerManager.append(this.pushAnyKeySprite);
        this.layerManager.append(this.cursorSprite);
        this.layerManager.append(this.textSprite);
        this.layerManager.append(this.selectSprite);
        this.layerManager.append(this.backgroundSprite);
    }

    /**
     * Thread entry. With EffectTable.skipIntro set, it goes straight into a game and quits when
     * the engine returns; otherwise it runs the splash, then the title, then the menu loop, which
     * keeps going while menuRunning stays true.
     */
    public void run() {
        if (EffectTable.skipIntro) {
            continueGame();
            exitGame();
        } else {
            showLogo();
            titleLoop();
            menuLoop();
        }
    }

    /**
     * Reads the real canvas size and sets the font on the shared Graphics; face and style are 0 in
     * both branches, and only the size argument differs.
     */
    public void initFont() {
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        this.graphics.setClip(0, 0, canvasWidth, canvasHeight);
        Font font = null;
        if (this.useSmallFont) {
            font = Font.getFont(0, 0, 0);
        } else {
            font = Font.getFont(0, 0, 8);
        }
        this.graphics.setFont(font);
        // Fixed at 17 rather than taken from font.getHeight(); message layouts step down by this
        // amount.
        lineHeight = 17;
        charWidth = font.charWidth(Strings.sampleText);
    }

    /**
     * Centers the 176 by 200 design area; a 240 by 320 screen gives offsets 32 and 60, and the
     * default size gives 0 for both.
     */
    void computeOffsets() {
        offsetX = (screenWidth - 176) / 2;
        offsetY = (screenHeight - 200) / 2;
    }

    /**
     * The frame counter advances every 100 ms: frames 1–9 show logo on white, 10–19 logo_001 on
     * white, 20–29 logo_002 on black, and frame 30 draws nothing and ends the loop, giving about 3
     * seconds plus a 500 ms pause.
     */
    void showLogo() {
        Sprite logo1 = createSprite("/images/system/logo.png", 1, 1);
        Sprite logo2 = createSprite("/images/system/logo_001.png", 1, 1);
        Sprite logo3 = createSprite("/images/system/logo_002.png", 1, 1);
        logo1.setPosition((screenWidth - logo1.getWidth()) / 2, (screenHeight - logo1.getHeight()) / 2);
        logo2.setPosition((screenWidth - logo2.getWidth()) / 2, (screenHeight - logo2.getHeight()) / 2);
        logo3.setPosition((screenWidth - logo3.getWidth()) / 2, (screenHeight - logo3.getHeight()) / 2);
        boolean running = true;
        int frame = 0;
        while (running) {
            if (++frame < 10) {
                this.graphics.setColor(255, 255, 255);
                this.graphics.fillRect(0, 0, getWidth(), getHeight());
                logo1.paint(this.graphics);
                flushGraphics();
            } else if (frame < 20) {
                this.graphics.setColor(255, 255, 255);
                this.graphics.fillRect(0, 0, getWidth(), getHeight());
                logo2.paint(this.graphics);
                flushGraphics();
            } else if (frame < 30) {
                // This phase fills only the logical screen, while the two white phases fill the
                // whole canvas.
                this.graphics.setColor(0);
                this.graphics.fillRect(0, 0, screenWidth, screenHeight);
                logo3.paint(this.graphics);
                flushGraphics();
            }
            sleepMillis(100);
            if (frame == 30) {
                running = false;
            }
        }
        sleepMillis(500);
    }

    /**
     * Shows the title with a blinking push-any-key sprite until any key registers, then returns to
     * run, which enters menuLoop.
     */
    void titleLoop() {
        // Logs the canvas size to the console.
        System.out.println(new StringBuffer().append(getWidth()).append(" ").append(getHeight()).toString());
        animateBackground();
        waitKeysReleased(this);
        Level.playMusic("/sound/", "system_title.mid", -1);
        this.pushAnyKeySprite.setVisible(true);
        this.selectSprite.setVisible(false);
        this.textSprite.setVisible(false);
        this.cursorSprite.setVisible(false);
        int timer = 0;
        boolean running = true;
        while (running) {
            // While waitingForKey is set, each pass only draws the press-key screen and does not
            // read keys or sleep here.
            if (RPGMIDlet.waitingForKey) {
                RPGMIDlet.showPressKeyScreen(41);
            } else {
                this.graphics.setColor(0);
                this.graphics.fillRect(0, 0, getWidth(), getHeight());
                this.layerManager.paint(this.graphics, 0, 0);
                // Each frame adds 200, so the sprite is visible while the timer reads 200 to 800
                // and is hidden on the fifth frame, when the timer reaches 1000 and resets to 0.
                timer += 200;
                if (timer >= 1000) {
                    this.pushAnyKeySprite.setVisible(false);
                    timer = 0;
                } else {
                    this.pushAnyKeySprite.setVisible(true);
                }
                // Particles are painted after the layers, so they fall over the whole title
                // picture; the 176 by 200 bounds are design-area coordinates shifted by the
                // offsets.
                updateParticles(0, 0, 176, 200, this.particleCount, offsetX, offsetY);
                // Blanks the canvas strip below the logical screen after the frame is drawn.
                clearLowerArea(this.graphics);
                if (EffectTable.showDebugText) {
                    this.graphics.setColor(255, 0, 0);
                    this.graphics.drawString("", 0, screenHeight / 2, 0);
                }
                flushGraphics();
                sleepMillis(200);
                // getKeyStates consumes pendingKey, so one press ends the loop; waitKeysReleased
                // then keeps that same press from reaching the menu.
                if (getKeyStates() != 0) {
                    running = false;
                    waitKeysReleased(this);
                }
            }
        }
    }

    /**
     * Each 200 ms frame repaints the title layers and particles, then handleMenuInput reads one
     * key and may run a whole game, a save load, the options screen or a quit before the next
     * frame.
     */
    void menuLoop() {
        waitKeysReleased(this);
        this.pushAnyKeySprite.setVisible(false);
        this.selectSprite.setVisible(true);
        this.textSprite.setVisible(true);
        this.cursorSprite.setVisible(true);
        updateCursor();
        while (this.menuRunning) {
            // Logs the current waitingForKey flag on every frame.
            System.out.println(new StringBuffer().append("RPGMIDlet.BreakPause=menu=").append(RPGMIDlet.waitingForKey).toString());
            if (RPGMIDlet.waitingForKey) {
                RPGMIDlet.showPressKeyScreen(42);
            } else {
                this.graphics.setColor(0);
                this.graphics.fillRect(0, 0, getWidth(), getHeight());
                this.layerManager.paint(this.graphics, 0, 0);
                updateParticles(0, 0, 176, 200, this.particleCount, offsetX, offsetY);
                clearLowerArea(this.graphics);
                if (EffectTable.showDebugText) {
                    this.graphics.setColor(255, 0, 0);
                    this.graphics.drawString("", 0, screenHeight / 2, 0);
                }
                flushGraphics();
                handleMenuInput();
                sleepMillis(200);
            }
        }
    }

    /**
     * The key value is compared with == against the GameCanvas state bits (2 is UP_PRESSED, 64
     * DOWN_PRESSED, 256 FIRE_PRESSED) and the left soft key code -6, so two keys held together
     * match none of these.
     */
    public void handleMenuInput() {
        int keyState = getKeyStates();
        if (keyState == 2) {
            this.selectedIndex--;
            // Wraps around: up from row 0 goes to row 3, and down from row 3 goes to row 0.
            if (this.selectedIndex < 0) {
                this.selectedIndex = 3;
            }
        } else if (keyState == 64) {
            this.selectedIndex++;
            if (this.selectedIndex > 3) {
                this.selectedIndex = 0;
            }
        } else if (keyState == 256 || keyState == -6) {
            selectMenuItem();
        }
        // Runs after every frame, including frames with no key, so a held key moves only one row
        // per press; updateCursor then repositions and jiggles the cursor.
        waitKeysReleased(this);
        updateCursor();
    }

    /**
     * Row 0 runs continueGame, row 1 showSaveSlots, row 2 the options menu and row 3 exitGame; the
     * first three return to menuLoop when their screens finish.
     */
    public void selectMenuItem() {
        switch (this.selectedIndex) {
            case 0:
                continueGame();
                break;
            case 1:
                showSaveSlots();
                break;
            case 2:
                showOptions();
                break;
            case 3:
                exitGame();
                break;
        }
    }

    /**
     * Places the label frame for the selected row over that row and the cursor to its left, 5
     * pixels higher; on row 0 the cursor sits 2 pixels further left than on the other rows. For
     * example, row 2 puts the label at selectSprite's y plus 26.
     */
    public void updateCursor() {
        this.textSprite.setVisible(true);
        switch (this.selectedIndex) {
            case 0:
                this.textSprite.setFrame(this.selectedIndex);
                this.textSprite.setPosition(this.selectSprite.getX(), this.selectSprite.getY());
                this.cursorSprite.setPosition(this.selectSprite.getX() - this.cursorSprite.getWidth() - 2, this.selectSprite.getY() - 5);
                break;
            case 1:
                this.textSprite.setFrame(this.selectedIndex);
                this.textSprite.setPosition(this.selectSprite.getX(), this.selectSprite.getY() + this.itemSpacing);
                this.cursorSprite.setPosition(this.selectSprite.getX() - this.cursorSprite.getWidth(), (this.selectSprite.getY() + this.itemSpacing) - 5);
                break;
            case 2:
                this.textSprite.setFrame(this.selectedIndex);
                this.textSprite.setPosition(this.selectSprite.getX(), this.selectSprite.getY() + (this.itemSpacing * this.selectedIndex));
                this.cursorSprite.setPosition(this.selectSprite.getX() - this.cursorSprite.getWidth(), (this.selectSprite.getY() + (this.itemSpacing * this.selectedIndex)) - 5);
                break;
            case 3:
                this.textSprite.setFrame(this.selectedIndex);
                this.textSprite.setPosition(this.selectSprite.getX(), this.selectSprite.getY() + (this.itemSpacing * this.selectedIndex));
                this.cursorSprite.setPosition(this.selectSprite.getX() - this.cursorSprite.getWidth(), (this.selectSprite.getY() + (this.itemSpacing * this.selectedIndex)) - 5);
                break;
        }
        // The positions above are set absolutely, so alternating +1 and -1 swings the cursor
        // between two x values instead of letting it drift.
        if (this.cursorFlip) {
            this.cursorFlip = false;
            this.cursorSprite.move(1, 0);
        } else {
            this.cursorFlip = true;
            this.cursorSprite.move(-1, 0);
        }
    }

    /**
     * Starts play from a fresh EffectTable, passing the default header from buildSaveBytes to
     * loadAll; when EffectTable.checkSaveOnStart is set, the save stores are checked or repaired
     * before the engine may start.
     */
    public void continueGame() {
        initGameData();
        boolean canStartGame = true;
        SaveManager saveManager2 = new SaveManager(this, this.graphics);
        if (!saveManager2.loadAll(this.gameData, buildSaveBytes())) {
            drawMessage(null, Strings.loadFailedText());
            exitGame();
        }
        if (EffectTable.checkSaveOnStart) {
            // There are three outcomes: a store that needs repair is copied to the update store,
            // with stage data read on success; an existing main store is read directly; otherwise
            // the no-save messages are shown and the game does not start.
            if (saveManager2.needsRepair()) {
                RecordStore updateStore = saveManager2.openOrCreateUpdateStore();
                if (saveManager2.copyToBackup(updateStore, false)) {
                    drawMessage(null, Strings.loadOkText());
                    saveManager2.readStages(saveManager2.openInitStore());
                } else {
                    drawMessage(null, Strings.deleteText());
                    canStartGame = false;
                }
            } else if (saveManager2.hasMainStore(true)) {
                saveManager2.readStages(saveManager2.openInitStore());
            } else {
                drawMessage(null, Strings.noSaveText());
                drawMessage(null, Strings.retryText());
                canStartGame = false;
            }
        }
        if (canStartGame) {
            // Frees the title sprites and particles before building the engine; cursorSprite and
            // pixelBuffer are kept because the engine receives them.
            releaseResources();
            Level.setMusic(false, 0);
            GameEngine gameEngine = new GameEngine(this, this.graphics, this.cursorSprite, this.pixelBuffer, this.gameData);
            System.gc();
            // Blocks for the whole play session; afterward the engine singleton is cleared, title
            // state is rebuilt by reset, and the title music and background intro run again before
            // control returns to menuLoop.
            gameEngine.gameLoop();
            GameEngine.instance = null;
            reset();
            Level.setMusic(false, 0);
            Level.playMusic("/sound/", "system_title.mid", -1);
            animateBackground();
        }
    }

    /**
     * When save records exist, reads stage data and the saved records into a fresh EffectTable and
     * runs the engine from them, as continueGame does; otherwise it shows a prompt and waits for a
     * key.
     */
    public void showSaveSlots() {
        initGameData();
        SaveManager saveManager2 = new SaveManager(this, this.graphics);
        if (saveManager2.hasSaveRecords(true)) {
            releaseResources();
            Level.setMusic(false, 0);
            // Stage data is read from the main store here, before loadSaveData opens the store
            // again for records 8 onward.
            saveManager2.readStages(saveManager2.openMainStore());
            loadSaveData(saveManager2);
            GameEngine gameEngine2 = new GameEngine(this, this.graphics, this.cursorSprite, this.pixelBuffer, this.gameData);
            ScreenUtil.renderRows(5);
            System.gc();
            gameEngine2.gameLoop();
            GameEngine.instance = null;
            reset();
            Level.setMusic(false, 0);
            Level.playMusic("/sound/", "system_title.mid", -1);
            animateBackground();
            return;
        }
        waitKeysReleased(this);
        boolean running = true;
        // A polling loop with no sleep; getKeyStates clears pendingKey, so the first press ends
        // it, and the press-key screen replaces the prompt while waitingForKey is set.
        while (getKeyStates() == 0) {
            if (RPGMIDlet.waitingForKey) {
                RPGMIDlet.showPressKeyScreen(43);
            } else {
                this.graphics.setColor(255, 0, 0);
                this.graphics.drawString(Strings.pressKeyText(), 0, screenHeight / 2, 0);
                flushGraphics();
            }
        }
    }

    /**
     * Static so callers can quit without holding an instance; music is stopped first.
     */
    public static void exitGame() {
        Level.setMusic(false, 0);
        RPGMIDlet.instance.quit();
    }

    public void showOptions() {
        new OptionsMenu(this.cursorSprite, this, this.graphics).runLoop();
    }

    /**
     * platformRequest returns true when the MIDlet must exit before the platform can handle the
     * request, so the game quits in that case; any exception is only printed.
     */
    public static void openUrl(String url) {
        try {
            if (url == null || url.equals("")) {
                url = "";
            }
            if (RPGMIDlet.instance.platformRequest(url)) {
                exitGame();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each new session gets a cleared EventTrigger.blocked flag, a new Inventory, a new
     * EffectTable and a new stage list, replacing anything left by an earlier session.
     */
    public void initGameData() {
        EventTrigger.blocked = false;
        RPGMIDlet.instance.inventory = new Inventory();
        this.gameData = new EffectTable();
        initItems();
    }

    /**
     * Registers stages 1 through 5 on a new StageData attached to the MIDlet.
     */
    public void initItems() {
        RPGMIDlet.instance.stage = new StageData();
        RPGMIDlet.instance.stage.addStage(1);
        RPGMIDlet.instance.stage.addStage(2);
        RPGMIDlet.instance.stage.addStage(3);
        RPGMIDlet.instance.stage.addStage(4);
        RPGMIDlet.instance.stage.addStage(5);
    }

    /**
     * Drops references so System.gc can reclaim the title images and particle arrays while the
     * engine runs; reset must be called before the title is drawn again.
     */
    public void releaseResources() {
        this.layerManager = null;
        this.backgroundSprite = null;
        this.selectSprite = null;
        this.textSprite = null;
        this.pushAnyKeySprite = null;
        this.goldSprite = null;
        this.particleFrame = null;
        this.particleSpeedY = null;
        this.particleSpeedX = null;
        this.particleX = null;
        this.particleY = null;
        this.particleRotation = null;
        System.gc();
    }

    /**
     * A five-frame intro of about one second: each frame repaints the background and then calls
     * ScreenUtil.drawPixels with the zeroed pixelBuffer, five times on the first frame down to
     * once on the last.
     */
    public void animateBackground() {
        ScreenUtil.fillArray(this.pixelBuffer, 0);
        this.backgroundSprite.setPosition((screenWidth - this.backgroundSprite.getWidth()) / 2, (screenHeight - this.backgroundSprite.getHeight()) / 2);
        for (int i = 0; i < 5; i++) {
            clearLowerArea(this.graphics);
            this.backgroundSprite.paint(this.graphics);
            for (int j = i; j < 5; j++) {
                ScreenUtil.drawPixels(offsetX, offsetY, this.graphics, this.pixelBuffer);
            }
            flushGraphics();
            sleepMillis(200);
        }
        // Re-centers the background once the intro ends.
        this.backgroundSprite.setPosition((screenWidth - this.backgroundSprite.getWidth()) / 2, (screenHeight - this.backgroundSprite.getHeight()) / 2);
    }

    /**
     * Centers the message horizontally using charWidth and its length, draws the continue text one
     * line above it, then busy-waits for a key. Example: 10 characters of width 8 on a 240-wide
     * screen give x 80, and a height of 320 gives y 151 - 17 = 134, with the continue text at 117.
     */
    public void showMessage(String message) {
        waitKeysReleased(this);
        int textX = (screenWidth - (charWidth * message.length())) / 2;
        int textY = ((screenHeight - lineHeight) / 2) - lineHeight;
        this.graphics.drawString(message, textX, textY, 0);
        this.graphics.drawString(Strings.continueText(), textX, textY - lineHeight, 0);
        flushGraphics();
        while (getKeyStates() == 0) {
        }
    }

    /**
     * Values come from Actor.random; Math.abs of each remainder gives speeds 1–3, y 0–199, frame
     * 0–4 and transform 0–7, while x keeps the sign of its remainder and so spans -175 to 175
     * around offsetX.
     */
    public void initParticles(int count) {
        this.particleSpeedY = new float[count];
        this.particleSpeedX = new int[count];
        this.particleX = new int[count];
        this.particleY = new int[count];
        this.particleFrame = new int[count];
        this.particleRotation = new int[count];
        for (int i = 0; i < count; i++) {
            this.particleSpeedX[i] = Math.abs(Actor.random.nextInt() % 3) + 1;
            this.particleSpeedY[i] = Math.abs(Actor.random.nextInt() % 3) + 1;
            this.particleX[i] = (Actor.random.nextInt() % 176) + offsetX;
            this.particleY[i] = Math.abs(Actor.random.nextInt() % 200);
            this.particleFrame[i] = Math.abs(Actor.random.nextInt() % 5);
            this.particleRotation[i] = Math.abs(Actor.random.nextInt() % 8);
        }
    }

    /**
     * Advances and paints every particle with the one shared goldSprite, setting its transform,
     * position and frame before each paint.
     */
    public void updateParticles(int startX, int startY, int spawnWidth, int spawnHeight, int count, int offsetXRef, int offsetYRef) {
        for (int i = 0; i < count; i++) {
            int[] iArr = this.particleY;
            // particleY gains the float speed and is truncated back to int.
            iArr[i] = (int) (iArr[i] + this.particleSpeedY[i]);
            int[] iArr2 = this.particleX;
            iArr2[i] = iArr2[i] + this.particleSpeedX[i];
            // Only a particle whose x passes spawnWidth is respawned with a new position, speeds
            // and frame; y alone never triggers this. The new x and y keep the sign of the
            // remainder, so they can start left of or above startX and startY.
            if (this.particleX[i] > spawnWidth) {
                this.particleX[i] = (Actor.random.nextInt() % spawnWidth) + startX;
                this.particleY[i] = (Actor.random.nextInt() % spawnHeight) + startY;
                this.particleSpeedX[i] = Math.abs(Actor.random.nextInt() % 3) + 1;
                this.particleSpeedY[i] = Math.abs(Actor.random.nextInt() % 3) + 1;
                this.particleFrame[i] = Math.abs(Actor.random.nextInt() % 5);
            }
            // Math.abs of the remainder gives 0–199, so each particle has an 8 in 200 chance per
            // frame of taking transform 0–7; values 1–3 also add that amount to both speeds, and
            // the added speed lasts until the particle is next respawned.
            switch (Math.abs(Actor.random.nextInt() % 200)) {
                case 0:
                    this.particleRotation[i] = 0;
                    break;
                case 1:
                    this.particleRotation[i] = 1;
                    int[] iArr3 = this.particleSpeedX;
                    iArr3[i] = iArr3[i] + 1;
                    float f = this.particleSpeedY[i];
                    this.particleSpeedY[i] = f + 1.0f;
                    break;
                case 2:
                    this.particleRotation[i] = 2;
                    int[] iArr4 = this.particleSpeedX;
                    iArr4[i] = iArr4[i] + 2;
                    float f2 = this.particleSpeedY[i];
                    this.particleSpeedY[i] = f2 + 2.0f;
                    break;
                case 3:
                    this.particleRotation[i] = 3;
                    int[] iArr5 = this.particleSpeedX;
                    iArr5[i] = iArr5[i] + 3;
                    float f3 = this.particleSpeedY[i];
                    this.particleSpeedY[i] = f3 + 3.0f;
                    break;
                case 4:
                    this.particleRotation[i] = 4;
                    break;
                case 5:
                    this.particleRotation[i] = 5;
                    break;
                case 6:
                    this.particleRotation[i] = 6;
                    break;
                case 7:
                    this.particleRotation[i] = 7;
                    break;
            }
            this.goldSprite.setTransform(this.particleRotation[i]);
            this.goldSprite.setPosition(this.particleX[i] + offsetXRef, this.particleY[i] + offsetYRef);
            this.goldSprite.setFrame(this.particleFrame[i]);
            this.goldSprite.paint(this.graphics);
        }
    }

    /**
     * Records sit at fixed ids in the main store: 8 holds the header, 9 the flags, 10 the
     * counters, and 11 onward one record per map buffer. The store is closed after the four reads,
     * each of which swallows its own errors.
     */
    public void loadSaveData(SaveManager saveManager2) {
        RecordStore mainStore = saveManager2.openMainStore();
        int recordId = 8;
        readHeader(mainStore, 8);
        int recordId2 = recordId + 1;
        readFlags(mainStore, recordId2);
        int recordId3 = recordId2 + 1;
        readValues(mainStore, recordId3);
        readMapFlags(mainStore, recordId3 + 1);
        saveManager2.closeStore(mainStore);
    }

    /**
     * Decodes the record with SaveData and copies the player image, frame, map id, position, speed
     * and idle fields into gameData, along with the level description; a record store exception
     * leaves gameData unchanged.
     */
    public void readHeader(RecordStore mainStore, int recordId) {
        SaveData saveData = new SaveData();
        try {
            saveData.fromBytes(mainStore.getRecord(recordId));
            this.gameData.playerImage = saveData.playerImage;
            this.gameData.playerFrame = saveData.playerFrame;
            this.gameData.levelId = saveData.mapId;
            this.gameData.playerCol = saveData.playerCol;
            this.gameData.playerRow = saveData.playerRow;
            this.gameData.playerSpeed = saveData.playerSpeed;
            this.gameData.playerIdle = saveData.playerIdle;
            Level.description = saveData.description;
        } catch (RecordStoreNotOpenException e) {
        } catch (InvalidRecordIDException e2) {
        } catch (RecordStoreException e3) {
        }
    }

    /**
     * One byte per flag, in array order; a 0 byte sets the flag true, and any other byte leaves
     * the flag as it was. A short record ends the loop through the caught exception, leaving the
     * later flags untouched.
     */
    public void readFlags(RecordStore mainStore, int recordId) {
        try {
            byte[] bData = mainStore.getRecord(recordId);
            ByteArrayInputStream bias = new ByteArrayInputStream(bData);
            DataInputStream dis = new DataInputStream(bias);
            for (int data = 0; data < this.gameData.flags.length; data++) {
                if (dis.readByte() == 0) {
                    this.gameData.flags[data] = true;
                }
            }
            dis.close();
            bias.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Reads one big-endian int per counter, in array order; a short record ends the reads early
     * and leaves the remaining counters unchanged.
     */
    public void readValues(RecordStore mainStore, int recordId) {
        try {
            byte[] bData = mainStore.getRecord(recordId);
            ByteArrayInputStream bias = new ByteArrayInputStream(bData);
            DataInputStream dis = new DataInputStream(bias);
            for (int data = 0; data < this.gameData.counters.length; data++) {
                int datatemp = dis.readInt();
                this.gameData.counters[data] = datatemp;
            }
            dis.close();
            bias.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Walks savedMapIds in order and fills each map's existing buffer in place from consecutive
     * records starting at recordId; idx advances only for maps that have a buffer, so maps without
     * one use no record. Example: with three ids where the second has no buffer, records 11 and 12
     * go to the first and third. Each buffer takes as many bytes as its own length, and any error
     * ends the whole walk.
     */
    public void readMapFlags(RecordStore mainStore, int recordId) {
        int idx = 0;
        try {
            for (int i = 0; i < this.gameData.savedMapIds.length; i++) {
                byte[] tempArray = this.gameData.getBufferByIndex(this.gameData.savedMapIds[i]);
                if (tempArray != null) {
                    byte[] bData = mainStore.getRecord(recordId + idx);
                    for (int t = 0; t < tempArray.length; t++) {
                        tempArray[t] = bData[t];
                    }
                    idx++;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Draws the image at the design-area corner, or clears the logical screen to black, then
     * writes each line in white at y offsetY + 30, 47, 64 and so on. It then waits until
     * getKeyStates equals exactly 256 (FIRE_PRESSED), and after that for release.
     */
    void drawMessage(Image m_img, String[] lines) {
        waitKeysReleased(this);
        if (m_img != null) {
            this.graphics.drawImage(m_img, offsetX, offsetY, 0);
        } else {
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        this.graphics.setColor(COLOR_WHITE);
        for (int i = 0; i < lines.length; i++) {
            this.graphics.drawString(lines[i], offsetX, offsetY + 30 + (lineHeight * i), 0);
        }
        flushGraphics();
        waitForKey(this, 256);
        waitKeysReleased(this);
    }

    /**
     * Serializes the current player fields with an empty description; a null playerImage is
     * replaced with an empty string in gameData itself before the SaveData is built.
     */
    byte[] buildSaveBytes() {
        if (this.gameData.playerImage == null) {
            this.gameData.playerImage = "";
        }
        return new SaveData(this.gameData.playerImage, this.gameData.levelId, this.gameData.playerCol, this.gameData.playerRow, this.gameData.playerFrame, this.gameData.playerSpeed, this.gameData.playerIdle, "").toBytes();
    }

    /**
     * Fills the full-width strip between the logical screen height and the real canvas height;
     * when the canvas is not taller, the height is zero or negative and nothing is drawn.
     */
    public static void clearLowerArea(Graphics graphics2) {
        graphics2.setColor(0);
        graphics2.fillRect(0, screenHeight, canvasWidth, canvasHeight - screenHeight);
    }

    /**
     * Prints the path and returns null when the image cannot be read.
     */
    public static Image loadImage(String resourcePath) {
        try {
            return Image.createImage(resourcePath);
        } catch (IOException e) {
            System.out.println(new StringBuffer().append("").append(resourcePath).append("").toString());
            return null;
        }
    }

    /**
     * Frame size is the image split into colRange columns and rowRange rows; a 100-pixel-wide
     * sheet with 5 columns gives 20-pixel frames.
     */
    public static Sprite createSprite(String resourcePath, int colRange, int rowRange) {
        Image img = loadImage(resourcePath);
        return new Sprite(img, img.getWidth() / colRange, img.getHeight() / rowRange);
    }

    /**
     * Spins without sleeping until no key is reported; on a TitleScreen this also drains
     * pendingKey.
     */
    public static void waitKeysReleased(GameCanvas gameCanvas) {
        while (gameCanvas.getKeyStates() != 0) {
        }
    }

    /**
     * Waits for release first so a key that is already held cannot satisfy the wait, then polls
     * every 100 ms until the state equals keyCode exactly.
     */
    public static void waitForKey(GameCanvas gameCanvas, int keyCode) {
        waitKeysReleased(gameCanvas);
        while (gameCanvas.getKeyStates() != keyCode) {
            sleepMillis(100);
        }
    }

    /**
     * An interrupted sleep is ignored and simply returns early.
     */
    public static void sleepMillis(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ex) {
        }
    }

    /**
     * Covers only the logical screen, not any extra canvas area below it.
     */
    public static void fillScreen(Graphics graphics2, int color) {
        graphics2.setColor(color);
        graphics2.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Reads the whole resource into a byte array sized by available(), recolors its palette with
     * patchPngColors, and decodes the result; any failure returns null.
     */
    public Image loadPatchedImage(String path, int color32) {
        try {
            InputStream is = Runtime.getRuntime().getClass().getResourceAsStream(path);
            byte[] is_temp = new byte[is.available()];
            new DataInputStream(is).readFully(is_temp);
            is.close();
            patchPngColors(is_temp, color32);
            return Image.createImage(is_temp, 0, is_temp.length);
        } catch (Exception ex) {
            return null;
        }
    }

    // Replaces bright palette entries of the PNG's PLTE chunk with the given color and rewrites the chunk CRC.
    public void patchPngColors(byte[] pngData, int rgbColor) {
        // plteOffset ends at the last match of the chunk type, and crc starts at all ones, as PNG
        // chunk CRCs require, so the four type bytes are covered first.
        try {
            int plteOffset = 0;
            int crc = -1;
            for (int i = 0; i < pngData.length; i++) {
                if (pngData[i] == 80 && pngData[i + 1] == 76 && pngData[i + 2] == 84 && pngData[i + 3] == 69) {
                    plteOffset = i;
                }
            }
            for (int i2 = 0; i2 < 4; i2++) {
                crc = crc32Update(pngData[plteOffset + i2], crc);
            }
            // The chunk data length is the big-endian int in the four bytes just before the type.
            int plteDataLength = (((pngData[plteOffset - 4] & 255) << 24) & -16777216) | ((pngData[plteOffset - 3] & 255) << 16) | ((pngData[plteOffset - 2] & 255) << 8) | (pngData[plteOffset - 1] & 255);
            // Each palette entry is 3 bytes, so a 48-byte chunk holds 16 entries. Only the blue
            // component decides whether an entry is replaced, and the replacement takes red, green
            // and blue from bits 16–23, 8–15 and 0–7 of rgbColor.
            for (int i3 = 0; i3 < plteDataLength / 3; i3++) {
                int r = pngData[plteOffset + 4 + (i3 * 3)] & 255;
                int g = pngData[plteOffset + 4 + (i3 * 3) + 1] & 255;
                int b = pngData[plteOffset + 4 + (i3 * 3) + 2] & 255;
                if (b > 100) {
                    int red = (rgbColor >> 16) & 255;
                    int green = (rgbColor >> 8) & 255;
                    int blue = rgbColor & 255;
                    pngData[plteOffset + 4 + (i3 * 3)] = (byte) red;
                    pngData[plteOffset + 4 + (i3 * 3) + 1] = (byte) green;
                    pngData[plteOffset + 4 + (i3 * 3) + 2] = (byte) blue;
                }
                // The CRC is fed each entry's bytes after any replacement, so it matches the
                // rewritten data.
                crc = crc32Update(pngData[plteOffset + 4 + (i3 * 3) + 2], crc32Update(pngData[plteOffset + 4 + (i3 * 3) + 1], crc32Update(pngData[plteOffset + 4 + (i3 * 3)], crc)));
            }
            // The final CRC is inverted and written big-endian into the four bytes right after the
            // chunk data; an error leaves the data as patched so far.
            int crc2 = ~crc;
            pngData[plteOffset + 4 + plteDataLength] = (byte) (crc2 >> 24);
            pngData[plteOffset + 4 + plteDataLength + 1] = (byte) (crc2 >> 16);
            pngData[plteOffset + 4 + plteDataLength + 2] = (byte) (crc2 >> 8);
            pngData[plteOffset + 4 + plteDataLength + 3] = (byte) crc2;
        } catch (Exception ex) {
        }
    }

    /**
     * Processes one byte of the bitwise, least-significant-bit-first CRC-32 that PNG chunks use;
     * the caller seeds it with -1 and inverts the final value.
     */
    public int crc32Update(byte value, int crc) {
        int crc2 = crc ^ (value & 255);
        for (int i = 0; i < 8; i++) {
            if ((crc2 & 1) != 0) {
                crc2 = (crc2 >>> 1) ^ -306674912;
            } else {
                crc2 >>>= 1;
            }
        }
        return crc2;
    }

    // Reads screen size, key layout, flags, titles and colors from the bundled settings file.
    private void loadScreenConfig() {
        // Without the resource, the defaults remain: 176 by 200 and the initial colors.
        InputStream is = Runtime.getRuntime().getClass().getResourceAsStream("/text/set");
        if (is == null) {
            return;
        }
        DataInputStream dis = new DataInputStream(is);
        try {
            // The two leading ints are read and their values discarded; the size is set to 240 by
            // 320.
            screenWidth = 240;
            dis.readInt();
            screenHeight = 320;
            dis.readInt();
            // Read order must match the file: two ints, a language byte, four booleans (music, key
            // repeat, debug, font), two UTF strings for title and version, then nine color ints.
            this.Language = dis.readByte();
            EffectTable.musicEnabled = dis.readBoolean();
            EffectTable.keyRepeat = dis.readBoolean();
            EffectTable.debugMode = dis.readBoolean();
            this.useSmallFont = dis.readBoolean();
            EffectTable.gameTitle = dis.readUTF();
            EffectTable.gameVersion = dis.readUTF();
            colorText = dis.readInt();
            colorHighlight = dis.readInt();
            colorShadow = dis.readInt();
            colorBorder = dis.readInt();
            colorFill = dis.readInt();
            colorAccent = dis.readInt();
            colorHint = dis.readInt();
            colorDim = dis.readInt();
            colorAlt = dis.readInt();
            is.close();
            dis.close();
        } catch (IOException e) {
            System.err.println("read screen size error!!");
        }
    }

    /**
     * Drops a stored press without reporting it.
     */
    public void clearKeys() {
        this.pendingKey = 0;
    }

    // Maps the last pressed key code of the current handset layout to the generic soft and special keys.
    public int getKeyStates() {
        // Consumes the stored press so that each keyPressed is reported once.
        int pressedKey = this.pendingKey;
        this.pendingKey = 0;
        // Language is reset to 0 before the test, so the first table below is the one used.
        this.Language = 0;
        if (this.Language != 0) {
            if (this.Language != 1) {
                if (this.Language != 2) {
                    if (this.Language == 3) {
                        // Layout 3 swaps the two soft keys; layout 4 maps -11 and -10, and layouts
                        // 1 and 2 map -22 and -21, onto -7 and -6.
                        switch (pressedKey) {
                            case -7:
                                return -6;
                            case -6:
                                return -7;
                            case 35:
                                return 35;
                            case 42:
                                return 42;
                        }
                    } else if (this.Language == 4) {
                        switch (pressedKey) {
                            case -11:
                                return -7;
                            case -10:
                                return -6;
                            case 35:
                                return 35;
                            case 42:
                                return 42;
                        }
                    }
                } else {
                    switch (pressedKey) {
                        case -22:
                            return -7;
                        case -21:
                            return -6;
                        case 35:
                            return 35;
                        case 42:
                            return 42;
                    }
                }
            } else {
                switch (pressedKey) {
                    case -22:
                        return -7;
                    case -21:
                        return -6;
                    case 35:
                        return 35;
                    case 42:
                        return 42;
                }
            }
        } else {
            // Soft keys, digits 0, 1 and 3, and the star and pound codes come back as raw key
            // codes; any other press, or none, falls through to the polled GameCanvas state bits.
            switch (pressedKey) {
                case -7:
                    return -7;
                case -6:
                    return -6;
                case 48:
                    return 48;
                case 49:
                    return 49;
                case 51:
                    return 51;
                case 35:
                    return 35;
                case 42:
                    return 42;
            }
        }
        // Fallback: the polled key-state bitmask, such as 2 for up or 256 for fire.
        return super.getKeyStates();
    }

    /**
     * Stores only the latest key code; a press between polls replaces any earlier one that was not
     * yet read.
     */
    protected void keyPressed(int keyCode) {
        this.pendingKey = keyCode;
    }

    /**
     * A held key keeps refilling pendingKey, so polling loops keep seeing it on later frames.
     */
    protected void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }
}
