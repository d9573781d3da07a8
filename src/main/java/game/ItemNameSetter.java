/*
 * Sets the label of every stage character whose id equals memberId to labelValue as a decimal
 * string; the constructor stores both values and sets the inherited mode to 11.
 */
package game;

import current.Character;
import current.RPGMIDlet;

public class ItemNameSetter extends ScreenUtil {

    int memberId;
    int labelValue;

    public ItemNameSetter(int i, int j) {
        this.memberId = i;
        this.labelValue = j;

        this.mode = 11;
    }

    void updateMemberLabels() {
        int i = RPGMIDlet.instance.stage.characters.size();
        Character character = null;
        // There is no break after a match, so characters sharing the id all receive the label.
        for (int j = 0; j < i; j++) {
            character = (Character) RPGMIDlet.instance.stage.characters.elementAt(j);
            if (character.id == memberId) {
                character.setLabel(String.valueOf(labelValue));
            }
        }

    }
}
