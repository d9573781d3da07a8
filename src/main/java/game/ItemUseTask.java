/*
 * Passes level to InfoScreen.applyLevel for each stage character whose id matches targetId; the
 * constructor stores both values and sets the inherited mode to 47.
 */
package game;

import app.ui.InfoScreen;
import current.Character;
import current.RPGMIDlet;

public class ItemUseTask extends ScreenUtil {

    int targetId;
    int level;

    public ItemUseTask(int i, int j) {
        targetId = i;
        level = j;
        mode = 47;
    }

    void applyMemberLevel() {
        int i = RPGMIDlet.instance.stage.characters.size();
        Character character = null;
        // The loop does not stop at the first match, so every character sharing the id is updated.
        for (int j = 0; j < i; j++) {
            character = (Character) RPGMIDlet.instance.stage.characters.elementAt(j);
            if (character.id == targetId) {
                InfoScreen.applyLevel(level, character);
            }
        }

    }
}
