/*
 * Runs a blocking options screen with six rows: a sound switch, a volume bar, three read-only text
 * screens and exit. runLoop repeats handleInput, render and a 100 ms sleep until stopLoop clears
 * running; each text screen runs its own loop the same way and returns to the menu when one of its
 * exit keys is seen. Volume and the sound switch are static, so their values outlive the menu and
 * are shared with setSoundOn, setVolume and getVolume. Drawing goes to the Graphics and
 * TitleScreen canvas passed in, shifted by TitleScreen.offsetX and offsetY, and each frame ends
 * with flushGraphics.
 */
package game;

import current.RPGMIDlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class OptionsMenu {
    /**
     * Level from 0 to 100 shared by every instance; the setters clamp it, and when a VolumeControl
     * is present it is replaced by the level the control reports back.
     */
    private static int volume = 80;
    public static boolean soundOn = true;
    /**
     * Row indexes matching updateCursorY and activateRow; those switches use the same numbers as
     * literals, so renumbering a row means editing them too.
     */
    final int ROW_SOUND = 0;
    final int ROW_VOLUME = 1;
    final int ROW_LIST = 2;
    final int ROW_SUBLIST = 3;
    final int ROW_FOURTH = 4;
    final int ROW_EXIT = 5;
    /**
     * moveDown wraps modulo this count while moveUp wraps to a literal 5, so the two must agree if
     * rows are added.
     */
    int rowCount = 6;
    int selectedRow = 0;
    Sprite pointerSprite;
    Sprite cursorSprite;
    Sprite spareSprite;
    Sprite arrowSprite;
    /**
     * Positions, before the TitleScreen offsets, where the list screens draw the up and down
     * scroll arrows.
     */
    int upArrowX = 163;
    int upArrowY = 35;
    int downArrowX = 163;
    int downArrowY = 193;
    boolean running = true;
    Graphics graphics;
    TitleScreen canvas;
    int cursorY;
    LayerManager layers = new LayerManager();
    VolumeControl volumeControl;
    /**
     * Step sizes that grow by one on each press in the same direction; a press the other way
     * resets the opposite counter to zero, and nothing else resets them.
     */
    int decreaseRepeat = 0;
    int increaseRepeat = 0;
    /**
     * Labels are fetched from Strings once, when the menu is constructed.
     */
    String soundLabel = Strings.soundOptionText();
    String volumeLabel = Strings.volumeOptionText();
    String rowLabel4 = Strings.infoOptionText();
    String rowLabel3 = Strings.listOptionText();
    String rowLabel2 = Strings.itemListOptionText();
    String rowLabel5 = Strings.exitOptionText();


    /**
     * The pointer sprite comes from the caller and is added to the layer stack in loadSprites.
     */
    OptionsMenu(Sprite pointerSprite, TitleScreen canvas, Graphics graphics) {
        this.canvas = canvas;
        this.graphics = graphics;
        this.pointerSprite = pointerSprite;
        this.initControls();
    }

    /**
     * Fetches the volume control only when a Level player already exists; otherwise volumeControl
     * stays null and volume changes only update the stored number. Waiting for all keys to be
     * released means a key still held from opening the menu is not read as the first menu input.
     */
    public void initControls() {
        if (Level.player != null) {
            this.volumeControl = (VolumeControl) ((Controllable) Level.player).getControl("VolumeControl");
        }

        TitleScreen.waitKeysReleased(this.canvas);
        this.loadSprites();
    }

    /**
     * The arrow image is cut into 11 by 7 frames; the list screens use frame 0 for the up arrow
     * and frame 1 for the down arrow. The pointer is appended before the cursor, so LayerManager
     * draws it on top. cursorY is still 0 here; render moves both sprites to the selected row each
     * frame. An IOException is swallowed, so setup stops at whichever image failed to load.
     */
    public void loadSprites() {
        try {
            Image image = Image.createImage("/images/system/title_systemcursor.png");
            this.cursorSprite = new Sprite(image);
            Image image2 = Image.createImage("/images/system/arrow.png");
            this.arrowSprite = new Sprite(image2, 11, 7);
            this.layers.setViewWindow(0, 0, 176, 200);
            this.layers.append(this.pointerSprite);
            this.layers.append(this.cursorSprite);
            this.cursorSprite.setPosition(0, this.cursorY);
            this.pointerSprite.setPosition(7, this.cursorY - 2);
        } catch (IOException e) {
        }

    }

    public void runLoop() {
        // While waitingForKey is set the menu neither reads input nor redraws, and shows the
        // press-key screen with code 17 instead.
        while (this.running) {
            if (RPGMIDlet.waitingForKey) {
                RPGMIDlet.showPressKeyScreen(17);
            } else {
                this.handleInput();
                this.render();
                TitleScreen.sleepMillis(100);
            }
        }

    }

    /**
     * Clears the whole screen to the shadow color, then paints the sprites before the text so the
     * labels appear over the cursor bar.
     */
    public void render() {
        this.updateCursorY();
        this.graphics.setColor(TitleScreen.colorShadow);
        this.graphics.fillRect(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
        this.cursorSprite.setPosition(0, this.cursorY);
        this.pointerSprite.setPosition(7, this.cursorY - 2);
        this.layers.paint(this.graphics, TitleScreen.offsetX, TitleScreen.offsetY);
        this.drawLabels();
        TitleScreen.clearLowerArea(this.graphics);
        this.canvas.flushGraphics();
    }

    /**
     * Rows sit 18 pixels apart from y 69, matching updateCursorY. The volume bar is a 50-pixel
     * outline and background with a filled part of volume * 50 / 100 pixels: volume 80 fills 40,
     * and volume 1 fills 0 by integer division.
     */
    public void drawLabels() {
        this.graphics.setColor(TitleScreen.colorHighlight);
        this.graphics.drawString(this.soundLabel, 41 + TitleScreen.offsetX, 69 + TitleScreen.offsetY, 0);
        if (soundOn) {
            this.graphics.drawString("On", 115 + TitleScreen.offsetX, 69 + TitleScreen.offsetY, 0);
        } else {
            this.graphics.drawString("Off", 115 + TitleScreen.offsetX, 69 + TitleScreen.offsetY, 0);
        }

        this.graphics.drawString(this.volumeLabel, 41 + TitleScreen.offsetX, 87 + TitleScreen.offsetY, 0);
        this.graphics.setColor(4733454);
        this.graphics.drawRect(115 + TitleScreen.offsetX, 92 + TitleScreen.offsetY, 50, 7);
        this.graphics.setColor(5639951);
        this.graphics.fillRect(115 + TitleScreen.offsetX, 92 + TitleScreen.offsetY, 50, 7);
        this.graphics.setColor(15256174);
        this.graphics.fillRect(115 + TitleScreen.offsetX, 92 + TitleScreen.offsetY, volume * 50 / 100, 7);
        this.graphics.setColor(TitleScreen.colorHighlight);
        this.graphics.drawString(this.rowLabel2, 41 + TitleScreen.offsetX, 105 + TitleScreen.offsetY, 0);
        this.graphics.drawString(this.rowLabel3, 41 + TitleScreen.offsetX, 123 + TitleScreen.offsetY, 0);
        this.graphics.drawString(this.rowLabel4, 41 + TitleScreen.offsetX, 141 + TitleScreen.offsetY, 0);
        this.graphics.drawString(this.rowLabel5, 41 + TitleScreen.offsetX, 159 + TitleScreen.offsetY, 0);
    }

    /**
     * Maps row r to 69 + 18 * r, from 69 for sound to 159 for exit; an out-of-range row keeps the
     * previous y.
     */
    public void updateCursorY() {
        switch (this.selectedRow) {
            case 0:
                this.cursorY = 69;
                break;
            case 1:
                this.cursorY = 87;
                break;
            case 2:
                this.cursorY = 105;
                break;
            case 3:
                this.cursorY = 123;
                break;
            case 4:
                this.cursorY = 141;
                break;
            case 5:
                this.cursorY = 159;
        }

    }

    public void handleInput() {
        // Compares the whole key-state bitmask for equality, so a key is acted on only when
        // pressed alone; two keys held together match no branch. 0x0002, 0x0040, 0x0004, 0x0020
        // and 0x0100 are the GameCanvas UP, DOWN, LEFT, RIGHT and FIRE bits.
        int keyState = this.canvas.getKeyStates();
        if (keyState == 0x0002) {
            this.moveUp();
        } else if (keyState == 0x0040) {
            this.moveDown();
        } else if (keyState == 0x0004) {
            this.decreaseVolume();
        } else if (keyState == 0x0020) {
            this.increaseVolume();
        } else if (keyState == 0x0100 || keyState == -6) {
            this.activateRow();

            while (this.canvas.getKeyStates() != 0) {
            }
        } else if (keyState == -7 || keyState == 0x002A) {
            this.stopLoop();
        }

        // Spins without sleeping until no key is held, so holding a key yields one action instead
        // of one per 100 ms frame.
        while (this.canvas.getKeyStates() != 0) {
        }

    }

    /**
     * Wraps from the sound row 0 to the exit row 5.
     */
    public void moveUp() {
        --this.selectedRow;
        if (this.selectedRow < 0) {
            this.selectedRow = 5;
        }

    }

    public void moveDown() {
        // (5 + 1) % 6 wraps the exit row back to sound.
        this.selectedRow = (this.selectedRow + 1) % this.rowCount;
    }

    /**
     * Acts only on the volume row. Successive presses step by 1, 2, 3 and so on: from 80, three
     * presses give 79, 77 and 74. Reading getLevel back keeps volume equal to what the control
     * applied; the final check clamps at 0 when there is no control.
     */
    public void decreaseVolume() {
        if (this.selectedRow == 1) {
            this.increaseRepeat = 0;
            ++this.decreaseRepeat;
            volume -= this.decreaseRepeat;
            if (this.volumeControl != null) {
                this.volumeControl.setLevel(volume);
                volume = this.volumeControl.getLevel();
            }

            if (volume < 0) {
                volume = 0;
            }
        }

    }

    /**
     * Same scheme upward, including the reset of the opposite counter, with the final clamp at
     * 100.
     */
    public void increaseVolume() {
        if (this.selectedRow == 1) {
            this.decreaseRepeat = 0;
            ++this.increaseRepeat;
            volume += this.increaseRepeat;
            if (this.volumeControl != null) {
                this.volumeControl.setLevel(volume);
                volume = this.volumeControl.getLevel();
            }

            if (volume > 100) {
                volume = 100;
            }
        }

    }

    /**
     * Row 0 flips soundOn and passes the new value to setSoundOn, which starts or stops the music;
     * row 1 changes only through left and right, so selecting it does nothing.
     */
    public void activateRow() {
        switch (this.selectedRow) {
            case 0:
                soundOn = !soundOn;
                setSoundOn(soundOn);
                break;
            case 1:
            default:
                break;
            case 2:
                this.showItemList();
                break;
            case 3:
                this.showStringList();
                break;
            case 4:
                this.showInfoList();
                break;
            case 5:
                this.stopLoop();
        }

    }

    /**
     * Each of these three helpers opens a modal screen and returns when the user leaves it, after
     * which runLoop carries on.
     */
    public void showItemList() {
        this.showValuedList(Strings.listAItems(), Strings.itemListValues());
    }

    public void showStringList() {
        this.showListMenu(Strings.listBItems());
    }

    public void showInfoList() {
        this.showInfoPanel(Strings.infoLines());
    }

    /**
     * Only clears the flag; runLoop exits after the current frame has been rendered.
     */
    public void stopLoop() {
        this.running = false;
    }

    /**
     * Scrollable view of a Vector of Strings. maxVisible is how many lines fit in 165 pixels,
     * capped by the list size: with lineHeight 18 that is 9, so a 12-entry list lets index run
     * from 0 to 3. Up (2) and down (64) scroll one line per frame while held, since this loop does
     * not wait for release, and FIRE (256) or the other two codes close it.
     */
    public void showVectorList(Vector vector) {
        TitleScreen.waitKeysReleased(this.canvas);
        int index = 0;
        int lineHeight = TitleScreen.lineHeight;
        int size = vector.size();
        int maxVisible = Math.min(165 / lineHeight, size);
        boolean loop = true;

        while (loop) {
            if (RPGMIDlet.waitingForKey) {
                RPGMIDlet.showPressKeyScreen(18);
            } else {
                int keyState = this.canvas.getKeyStates();
                this.graphics.setColor(TitleScreen.colorShadow);
                this.graphics.fillRect(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
                switch (keyState) {
                    case -7:
                    case 42:
                    case 256:
                        loop = false;
                        break;
                    case 2:
                        --index;
                        if (index < 0) {
                            index = 0;
                        }
                        break;
                    case 64:
                        ++index;
                        // Moving down past the last full page is undone, keeping index +
                        // maxVisible within size.
                        if (index + maxVisible > size) {
                            --index;
                        }
                        break;
                    default:
                        break;
                }

                this.graphics.setColor(TitleScreen.colorHighlight);
                String itemText = null;
                int i = 0;

                // Draws maxVisible lines from index, each centred on x 88 (anchor 17 is HCENTER |
                // TOP) and spaced lineHeight apart from y 35.
                for (int y = index; i < maxVisible; ++y) {
                    itemText = (String) vector.elementAt(y);
                    this.graphics.drawString(itemText, 88 + TitleScreen.offsetX, lineHeight * i + TitleScreen.offsetY + 35, 17);
                    ++i;
                }

                // Arrows appear only when more lines exist that way: down while lines remain below
                // the window, up while index is above 0.
                if (index + maxVisible < size) {
                    this.arrowSprite.setPosition(TitleScreen.offsetX + this.downArrowX, TitleScreen.offsetY + this.downArrowY);
                    this.arrowSprite.setFrame(1);
                    this.arrowSprite.paint(this.graphics);
                }

                if (index > 0) {
                    this.arrowSprite.setPosition(TitleScreen.offsetX + this.upArrowX, TitleScreen.offsetY + this.upArrowY);
                    this.arrowSprite.setFrame(0);
                    this.arrowSprite.paint(this.graphics);
                }

                TitleScreen.clearLowerArea(this.graphics);
                this.canvas.flushGraphics();
                TitleScreen.sleepMillis(100);
            }
        }

    }

    /**
     * Same scrolling logic as showVectorList over a String array, but it starts only once all keys
     * are up and sleeps 200 ms a frame, so a held up or down key scrolls at half the rate.
     */
    public void showListMenu(String[] labels) {
        while (this.canvas.getKeyStates() != 0) {
        }

        boolean loop = true;
        int index = 0;
        int lineHeight = TitleScreen.lineHeight;
        int itemCount = labels.length;
        int maxVisible = Math.min(165 / lineHeight, itemCount);

        while (loop) {
            if (RPGMIDlet.waitingForKey) {
                RPGMIDlet.showPressKeyScreen(19);
            } else {
                int keyState = this.canvas.getKeyStates();
                this.graphics.setColor(TitleScreen.colorShadow);
                this.graphics.fillRect(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
                switch (keyState) {
                    case -7:
                    case 42:
                    case 256:
                        loop = false;
                        break;
                    case 2:
                        --index;
                        if (index < 0) {
                            index = 0;
                        }
                        break;
                    case 64:
                        ++index;
                        if (index + maxVisible > itemCount) {
                            --index;
                        }
                        break;
                    default:
                        break;
                }

                this.graphics.setColor(TitleScreen.colorHighlight);
                int i = 0;

                for (int y = index; i < maxVisible; ++y) {
                    this.graphics.drawString(labels[y], 88 + TitleScreen.offsetX, lineHeight * i + TitleScreen.offsetY + 35, 17);
                    ++i;
                }

                if (index + maxVisible < itemCount) {
                    this.arrowSprite.setPosition(TitleScreen.offsetX + this.downArrowX, TitleScreen.offsetY + this.downArrowY);
                    this.arrowSprite.setFrame(1);
                    this.arrowSprite.paint(this.graphics);
                }

                if (index > 0) {
                    this.arrowSprite.setPosition(TitleScreen.offsetX + this.upArrowX, TitleScreen.offsetY + this.upArrowY);
                    this.arrowSprite.setFrame(0);
                    this.arrowSprite.paint(this.graphics);
                }

                TitleScreen.clearLowerArea(this.graphics);
                this.canvas.flushGraphics();

                try {
                    Thread.sleep(200L);
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * Same scrolling screen as showListMenu, drawing the labels array with a 100 ms frame delay
     * and press-key code 20.
     */
    public void showValuedList(String[] labels, int[] values) {
        while (this.canvas.getKeyStates() != 0) {
        }

        boolean loop = true;
        int index = 0;
        int lineHeight = TitleScreen.lineHeight;
        int itemCount = labels.length;
        int maxVisible = Math.min(165 / lineHeight, itemCount);

        while (loop) {
            if (RPGMIDlet.waitingForKey) {
                RPGMIDlet.showPressKeyScreen(20);
            } else {
                int keyState = this.canvas.getKeyStates();
                this.graphics.setColor(TitleScreen.colorShadow);
                this.graphics.fillRect(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
                switch (keyState) {
                    case -7:
                    case 42:
                    case 256:
                        loop = false;
                        break;
                    case 2:
                        --index;
                        if (index < 0) {
                            index = 0;
                        }
                        break;
                    case 64:
                        ++index;
                        if (index + maxVisible > itemCount) {
                            --index;
                        }
                        break;
                    default:
                        break;
                }

                int i = 0;

                for (int y = index; i < maxVisible; ++y) {
                    this.graphics.setColor(TitleScreen.colorHighlight);
                    this.graphics.drawString(labels[y], 88 + TitleScreen.offsetX, lineHeight * i + TitleScreen.offsetY + 35, 17);
                    ++i;
                }

                if (index + maxVisible < itemCount) {
                    this.arrowSprite.setPosition(TitleScreen.offsetX + this.downArrowX, TitleScreen.offsetY + this.downArrowY);
                    this.arrowSprite.setFrame(1);
                    this.arrowSprite.paint(this.graphics);
                }

                if (index > 0) {
                    this.arrowSprite.setPosition(TitleScreen.offsetX + this.upArrowX, TitleScreen.offsetY + this.upArrowY);
                    this.arrowSprite.setFrame(0);
                    this.arrowSprite.paint(this.graphics);
                }

                this.canvas.flushGraphics();
                TitleScreen.sleepMillis(100);
            }
        }

    }

    /**
     * Static page: up, down, FIRE or either of the other two exit codes closes it, and lines are
     * drawn 18 pixels apart from y 35. The loop count comes from Strings.infoLines(), so lines
     * must hold at least that many entries.
     */
    void showInfoPanel(String[] lines) {
        while (this.canvas.getKeyStates() != 0) {
        }

        boolean loop = true;

        while (loop) {
            int keyState = this.canvas.getKeyStates();
            this.graphics.setColor(TitleScreen.colorShadow);
            this.graphics.fillRect(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
            switch (keyState) {
                case -7:
                case 2:
                case 42:
                case 64:
                case 256:
                    loop = false;
                    break;
                default:
                    break;
            }

            this.graphics.setColor(TitleScreen.colorHighlight);

            for (int i = 0; i < Strings.infoLines().length; ++i) {
                this.graphics.drawString(lines[i], 88 + TitleScreen.offsetX, 18 * i + TitleScreen.offsetY + 35, 17);
            }

            TitleScreen.clearLowerArea(this.graphics);
            this.canvas.flushGraphics();

            try {
                Thread.sleep(200L);
            } catch (Exception e) {
            }
        }

    }

    /**
     * Sets the shared flag, then starts Level.defaultTrack with the /sound/ prefix when on, or
     * stops playback when off.
     */
    public static void setSoundOn(boolean on) {
        soundOn = on;
        if (soundOn) {
            Level.playSound("/sound/", Level.defaultTrack, -1);
        } else {
            Level.stopSound();
        }

    }

    /**
     * With a player, the level goes through its VolumeControl and volume takes the value read
     * back; without one, the value is clamped to 0 to 100 here. Example: setVolume(null, 130)
     * stores 100.
     */
    public static void setVolume(Player player, int value) {
        volume = value;
        VolumeControl control;
        if (player != null) {
            control = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
            control.setLevel(volume);
            volume = control.getLevel();
        } else {
            if (value > 100) {
                volume = 100;
            }

            if (value < 0) {
                volume = 0;
            }
        }

    }

    /**
     * Returns the stored level, which left and right presses in any menu instance also change.
     */
    public static int getVolume() {
        return volume;
    }
}
