/*
 * Reads a level-transfer record from a stream and later carries it out. The constructor only reads
 * the record. load tears down the current state, builds the target Level and attaches the engine's
 * player to it. It then places and turns the player, recentres the camera and clears the inventory
 * caches. When playSound is set, the whole switch is wrapped in a screen transition.
 */
package game;

import current.RPGMIDlet;

import java.io.DataInputStream;
import java.io.IOException;

public class LevelLoader extends ScreenUtil {
    int levelId;
    byte startX, startY,
            startAction;
    boolean showDialog, playSound;

    /**
     * Reads an int and then five single-byte values, in this fixed order; if the stream ends or
     * fails partway, every field not yet read keeps its default of 0 or false.
     */
    LevelLoader(DataInputStream input) {
        mode = 0;
        try {
            levelId = input.readInt();
            startX = input.readByte();
            startY = input.readByte();
            startAction = input.readByte();
            showDialog = input.readBoolean();
            playSound = input.readBoolean();
        } catch (IOException ex) {
        }
    }

    void load() {
        int newLevel = levelId;
        byte x = startX;
        byte y = startY;
        byte dir = startAction;
        boolean show = showDialog;
        boolean playAnim = playSound;
        // The transition is split around the level swap: renderTriangle and a screen filled with 0
        // come before teardown, and renderRows comes after setup, both only when playSound is set.
        if (playAnim) {
            renderTriangle(5);
            TitleScreen.fillScreen(GameEngine.instance.graphics, 0);
            GameEngine.instance.flushScreen();
        }
        if (show)
            Level.showDialog(false, 0);

        GameEngine.instance.clearState();
        // The text stream for the target level is opened before the Level is built and is closed
        // only after the player has been placed, so it is open during both steps.
        GameEngine.instance.dataStream = GameEngine.instance.openTextStream(newLevel);
        GameEngine.instance.level = new Level(newLevel);
        GameEngine.instance.player.level = GameEngine.instance.level;
        GameEngine.instance.player.layer = GameEngine.instance.level.playerLayer;
        GameEngine.instance.player.level.addActor(GameEngine.instance.player);
        // reset runs only after the player's level has been assigned.
        GameEngine.instance.player.reset();

        GameEngine.instance.level.flags = GameEngine.instance.config.getBufferByIndex(newLevel);

        GameEngine.instance.player.placeAt(x, y);

        // Values 0 to 3 pick up, down, left and right; a negative value or one above 3 leaves the
        // player's facing untouched by this switch.
        if (dir >= 0)
            switch (dir) {
                case 0:
                    GameEngine.instance.player.faceUp();
                    break;
                case 1:
                    GameEngine.instance.player.faceDown();
                    break;
                case 2:
                    GameEngine.instance.player.faceLeft();
                    break;
                case 3:
                    GameEngine.instance.player.faceRight();
                    break;
            }

        try {
            GameEngine.instance.dataStream.close();
        } catch (IOException e) {
        }
        GameEngine.instance.dataStream = null;

        GameEngine.instance.centerCamera();
        if (show)
            GameEngine.instance.level.initEncounters();
        RPGMIDlet.instance.inventory.itemCache.clear();
        RPGMIDlet.instance.inventory.infoCache.clear();

        GameEngine.instance.releaseTriggers();
        if (playAnim)
            renderRows(5);
        System.gc();
        GameEngine.instance.needsRedraw = true;
    }
}
