/*
 * Round-trips a save header record: a SaveData built from known values is written with toBytes and
 * read back with fromBytes into an empty instance. Each field, including the distinct byte values,
 * must come back unchanged.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveDataTest {

    @Test
    public void headerRecordRoundTrip() {
        SaveData saved = new SaveData("hero.png", 35, (byte) 7, (byte) 9, (byte) 2, (byte) 4, (byte) 1, "chapter 1");
        SaveData loaded = new SaveData();
        loaded.fromBytes(saved.toBytes());
        assertEquals("hero.png", loaded.playerImage);
        assertEquals(35, loaded.mapId);
        assertEquals(7, loaded.playerCol);
        assertEquals(9, loaded.playerRow);
        assertEquals(2, loaded.playerFrame);
        assertEquals(4, loaded.playerSpeed);
        assertEquals(1, loaded.playerIdle);
        assertEquals("chapter 1", loaded.description);
    }
}
