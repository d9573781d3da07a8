/*
 * Shows up to three text choices over the game world. The player moves a cursor with up and down
 * and confirms with fire, and the chosen option's event Vector is then handed to an EventTrigger.
 * showMenu first drops trailing blank labels and any option whose flag is off, remapping the
 * cancel index to match. It then loops drawing and polling keys, pausing with sleepMillis(100)
 * between frames, until fire is pressed.
 */
package game;

import current.RPGMIDlet;

import java.util.Vector;


public class OptionMenu extends ScreenUtil {

    /**
     * This constant fixes the sizes of optionLists, visibleList and textY. labels must hold at
     * least this many entries, because showMenu reads labels[2] first.
     */
    public static final int LIST_COUNT = 3;
    int defaultIndex;
    int cancelIndex;
    int alignment; // 0:top, 1:middle, 2:bottom
    String labels[];
    /**
     * For each option, 0 means always shown. Any other value is a 1-based flag number whose flag
     * must be true, e.g. 5 tests flags[4].
     */
    int disabledFlags[];
    Vector optionLists[] = new Vector[LIST_COUNT];

    /**
     * The arrays and Vectors are stored by reference, so later changes made by the caller show up
     * in the menu.
     */
    OptionMenu(
            int i, // align
            Vector fnList0,
            Vector fnList1,
            Vector fnList2,
            String numberLabels[],
            int disabledFlags[],
            int defaultIndex,
            int cancelIndex) {
        alignment = i;
        optionLists[0] = fnList0;
        optionLists[1] = fnList1;
        optionLists[2] = fnList2;
        this.labels = numberLabels;
        this.disabledFlags = disabledFlags;
        this.defaultIndex = defaultIndex;
        this.cancelIndex = cancelIndex;

        mode = 19;
    }

    void showMenu(Trigger trigger0, EventTrigger trigger1) {
        int j = LIST_COUNT;
        int cancelIdx = cancelIndex;
        // Packs the original indices of the shown options into the first numVisible slots.
        int visibleList[] = new int[LIST_COUNT];
        // drop trailing empty labels
        while (true) {
            // While waitingForKey is set, this keeps showing the press-key screen and retries
            // before reading any labels.
            if (RPGMIDlet.waitingForKey) {
                RPGMIDlet.showPressKeyScreen(12);
                continue;
            }
            if (!labels[j - 1].equals("")) {
                break;
            }
            j--;
        }
        int numVisible = 0;
        for (int ii = 0; ii < j; ii++) {
            if (disabledFlags[ii] == 0
                    || GameEngine.instance.config.flags[disabledFlags[ii] - 1]) {
                visibleList[numVisible] = ii;
                numVisible++;
            } else {
                // a hidden option shifts the cancel index
                if (cancelIdx == numVisible) {
                    // For example, cancelIndex 2 with option 0 hidden leaves numVisible at 0, so
                    // cancelIdx drops to 1, the slot original option 2 now occupies. Had
                    // cancelIndex been 0, it would become -1 and no slot would cancel.
                    cancelIdx = -1;
                } else if (cancelIdx > numVisible) {
                    cancelIdx--;
                }
                // numVisible is not advanced here, so the next shown option overwrites this slot.
                visibleList[numVisible] = ii;
            }
        }
        int selIdx = 0;
        int topY = 0;
        // With screenHeight 320 and a frame height of 100, alignment 2 gives topY 220 and
        // alignment 1 gives 110; any other value keeps 0.
        switch (alignment) {
            case 0:
                topY = 0;
                break;
            case 2:
                topY = TitleScreen.screenHeight - GameEngine.instance.speakFrameSprite.getHeight();
                break;
            case 1:
                topY = (TitleScreen.screenHeight - GameEngine.instance.speakFrameSprite.getHeight()) / 2;
                break;
        }
        int textY[] = new int[LIST_COUNT];
        int padding = 5;
        for (int ii = 0; ii < textY.length; ii++) {
            // Rows follow visible positions, so with lineHeight 16 and topY 0 they sit at 5, 21
            // and 37.
            textY[ii] = ii * TitleScreen.lineHeight + padding + topY;
        }

        // Leaves room for the cursor sprite, which is painted at x 0.
        int textX = (padding - 1) + GameEngine.instance.cursorSprite.getWidth();
        while (true) {
            if (RPGMIDlet.waitingForKey) {
                RPGMIDlet.showPressKeyScreen(13);
                continue;
            }
            GameEngine.instance.renderWorld();
            DialogText.drawTopBorder(0, topY);
            GameEngine.instance.graphics.setColor(TitleScreen.colorText);

            // The key state is read before drawing but acted on afterwards, so a cursor move
            // appears on the next frame.
            int key = GameEngine.instance.getKeyStates();
            for (int ii = 0; ii < numVisible; ii++) {
                if (!labels[visibleList[ii]].equals("")) {
                    if (selIdx == ii) {
                        GameEngine.instance.cursorSprite.setPosition(0, textY[ii]);
                        GameEngine.instance.cursorSprite.paint(GameEngine.instance.graphics);
                    }
                    GameEngine.instance.graphics.drawString(labels[visibleList[ii]], textX, textY[ii], 0);
                }
            }

            switch (key) {
                case 2: // up
                    selIdx--;
                    if (selIdx < 0) {
                        // Up from the first row wraps to the last, and down wraps via modulo, e.g.
                        // from position 2 of 3 to position 0.
                        selIdx = numVisible - 1;
                    }
                    break;
                case 64: // down
                    selIdx = (selIdx + 1) % numVisible;
                    break;
            }
            // fire
            if (key == 256) {
                GameEngine.instance.beginFrame();
                // Choosing the cancel slot, or an option whose list is null, leaves without
                // running any events; either way the menu exits after fire.
                if (selIdx == cancelIdx || optionLists[visibleList[selIdx]] == null) {
                    break; // \u0063\u0061\u006e\u0063\u0065\u006c\u0020\u0062\u0075\u0074\u0074\u006f\u006e
                }
                notifySelection(optionLists[visibleList[selIdx]], trigger1);
                break;
            }
            // No flush happens on the fire frame, because the loop has already exited before
            // reaching this point.
            TitleScreen.sleepMillis(100);
            GameEngine.instance.flushScreen();
        }
    }

    /**
     * Passes the chosen Vector on unchanged, leaving the EventTrigger to handle its entries.
     */
    void notifySelection(Vector vector, EventTrigger trigger) {
        trigger.processEvents(vector);
    }
}
