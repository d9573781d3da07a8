package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveDataTest {

    @Test
    public void headerRecordRoundTrip() {
        SaveData saved = new SaveData("hero.png", 35, (byte) 7, (byte) 9, (byte) 2, (byte) 4, (byte) 1, "chapter 1");
        SaveData loaded = new SaveData();
        loaded.fromBytes(saved.toBytes());
        assertEquals("hero.png", loaded.name);
        assertEquals(35, loaded.level);
        assertEquals(7, loaded.kind);
        assertEquals(9, loaded.strength);
        assertEquals(2, loaded.agility);
        assertEquals(4, loaded.wisdom);
        assertEquals(1, loaded.luck);
        assertEquals("chapter 1", loaded.description);
    }
}
