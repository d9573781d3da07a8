package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.util.ExtendedRecordListener;

import current.RPGMIDlet;

/** Runs inside the emulated game: the record stores, the title's Continue and the end of a map session. */
public class SaveProbe implements ExtendedRecordListener {

    /** Title entry 1 (continue) found no save: TitleScreen.showSaveSlots shows its message until a key. */
    public static boolean noSaveMessage() {
        // GameEngine.instance is null on the title. The message is recognised by showSaveSlots
        // being on the game thread.
        return GameEngine.instance == null && EventProbe.stack().indexOf("game.TitleScreen.showSaveSlots ") >= 0;
    }

    /** The title menu takes the keys again (no game, no Continue in progress). */
    public static boolean titleMenu() {
        String s = EventProbe.stack();
        // menuLoop must be running with neither continueGame nor showSaveSlots above it.
        return GameEngine.instance == null && s.indexOf("game.TitleScreen.menuLoop ") >= 0
                && s.indexOf("game.TitleScreen.continueGame ") < 0 && s.indexOf("game.TitleScreen.showSaveSlots ") < 0;
    }

    /** Ends the map session the way the game's end text and lost battles do: back to the title. */
    public static void endSession() {
        GameEngine.instance.stopLoop(true);
    }

    /** The player's facing (0 up, 3 down, 6 left, 9 right). */
    public static int facing() {
        return GameEngine.instance.player.facing;
    }

    /** Command 35 (chapter end) shows its pages: the innermost of its steps the game thread is in, or "". */
    public static String chapterEnd() {
        String s = EventProbe.stack();
        // Every step of command 35 runs under showDialog, so without it nothing of the chapter end
        // is shown.
        if (s.indexOf("game.ScriptAction.showDialog ") < 0) {
            return "";
        }
        // In the top-first frame string, the step found at the smallest index is the innermost.
        // "showDialog" is returned when none of these steps is found.
        String[] steps = {"drawImageFrame", "showPage", "showChoice", "migrateRecords"};
        int best = -1;
        String found = "showDialog";
        for (int i = 0; i < steps.length; i++) {
            int at = s.indexOf("." + steps[i] + " ");
            if (at >= 0 && (best < 0 || at < best)) {
                best = at;
                found = steps[i];
            }
        }
        return found;
    }

    /** Number of records of a store, -1 when the store does not exist. */
    public static int records(String store) throws Exception {
        // Under MIDP, listRecordStores returns null when no stores exist, hence the null check.
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(store)) {
                // The store is opened with createIfNecessary false and only after its name is
                // listed, so counting never creates a store.
                RecordStore rs = RecordStore.openRecordStore(store, false);
                int n = rs.getNumRecords();
                rs.closeRecordStore();
                return n;
            }
        }
        return -1;
    }

    /** The money of the money-and-bags record (7) of a store. */
    public static int storedGold(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        // RMS record ids start at 1. Record 7 begins with the money as an int.
        byte[] record = rs.getRecord(7);
        rs.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(record)).readInt();
    }

    /** The boolean of a record (the placeholder flags: true = not a save / not a carry-over record yet). */
    public static boolean storedFlag(String store, int record) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] bytes = rs.getRecord(record);
        rs.closeRecordStore();
        // Only the first byte is read: a DataOutputStream boolean takes one byte, and nonzero
        // means true.
        return bytes[0] != 0;
    }

    public static void addGold(int amount) {
        RPGMIDlet.instance.inventory.add(amount);
    }

    /** The next save finds the game store closed once it has written the switches (record 9). Called from the tests' side. */
    public static void closeStoreWhileSaving() {
        // Installed on the host's record store manager. The listener removes itself at the first
        // match, so only one save is disturbed.
        MIDletBridge.getRecordStoreManager().setRecordListener(new SaveProbe());
    }

    public void recordEvent(int type, long time, RecordStore store, int record) {
        try {
            // A change to record 9 of "myRPG" means the switches have been written; closing the
            // store makes that save's later writes fail.
            if (type == RECORD_CHANGE && record == 9 && store.getName().equals("myRPG")) {
                // The listener is removed before closing, so the close and later record events do
                // not call back into this one.
                MIDletBridge.getRecordStoreManager().setRecordListener(null);
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // getName and closeRecordStore throw checked exceptions, which this interface method
            // cannot pass on.
            throw new AssertionError(e);
        }
    }

    public void recordStoreEvent(int type, long time, String name) {
    }

    public void recordAdded(RecordStore store, int record) {
    }

    public void recordChanged(RecordStore store, int record) {
    }

    public void recordDeleted(RecordStore store, int record) {
    }
}
