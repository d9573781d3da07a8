package game;

import current.Character;
import current.RPGMIDlet;

public class ItemNameSetter extends ScreenUtil {

    int itemId;
    int itemValue;

    public ItemNameSetter(int i, int j) {
        this.itemId = i;
        this.itemValue = j;

        this.mode = 11;
    }

    void updateItemNames() {
        int i = RPGMIDlet.instance.stage.characters.size();
        Character character = null;
        for (int j = 0; j < i; j++) {
            character = (Character) RPGMIDlet.instance.stage.characters.elementAt(j);
            if (character.id == itemId) {
                character.setLabel(String.valueOf(itemValue));
            }
        }

    }
}
