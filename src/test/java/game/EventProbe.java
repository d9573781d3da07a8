package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Map;
import java.util.Vector;

import current.Character;
import current.RPGMIDlet;

/** Runs inside the emulated game: reads the map events' state and what the game thread is doing. */
public class EventProbe {

    /** The game thread's frames (class.method), top first: the thread that runs TitleScreen.run. */
    public static String stack() {
        // Thread.getAllStackTraces covers every live thread, so the game thread is picked out by a
        // TitleScreen.run frame and not by name or identity.
        Map all = Thread.getAllStackTraces();
        Object[] traces = all.values().toArray();
        for (int t = 0; t < traces.length; t++) {
            StackTraceElement[] frames = (StackTraceElement[]) traces[t];
            StringBuffer sb = new StringBuffer();
            boolean game = false;
            for (int i = 0; i < frames.length; i++) {
                String name = frames[i].getClassName() + "." + frames[i].getMethodName();
                // Any frame may match, not only the bottom one; the first matching thread in the
                // map's order is returned.
                if (name.equals("game.TitleScreen.run")) {
                    game = true;
                }
                // Each name is followed by a space, so callers search for "class.method " and a
                // longer method name that starts the same way does not match.
                sb.append(name).append(' ');
            }
            if (game) {
                return sb.toString();
            }
        }
        // With no game thread, every indexOf on "" gives -1, so inDialog, inChoice and idle all
        // report false.
        return "";
    }

    /** A message window waits (or types) on the game thread. */
    public static boolean inDialog() {
        return stack().indexOf("game.DialogText.playText ") >= 0;
    }

    /** A choice (command 19) waits for the keys (and does not run the chosen list yet). */
    public static boolean inChoice() {
        String s = stack();
        int menu = s.indexOf("game.OptionMenu.showMenu ");
        // Frames run top first, so a smaller index is deeper in the call. If processEvents is
        // absent, indexOf gives -1, menu < -1 fails and this reports false.
        return menu >= 0 && menu < s.indexOf("game.EventTrigger.processEvents ");
    }

    /** The map session runs with no event command in progress and no field menu open. */
    public static boolean idle() {
        String s = stack();
        // Idle needs the map loop on the stack and none of the other three frames on it.
        return s.indexOf("game.GameEngine.gameLoop ") >= 0 && s.indexOf("game.EventTrigger.processEvents ") < 0
                && s.indexOf("game.Player2.updateLoop ") < 0 && s.indexOf("game.GameEngine.changeScene ") < 0;
    }

    /** map id, column and row of the player; -1s while a transfer loads the next map */
    public static int[] where() {
        GameEngine engine = GameEngine.instance;
        Level level = engine == null ? null : engine.level;
        // Both level and player are checked because either may be null during a transfer; callers
        // get -1s rather than a NullPointerException.
        if (level == null || engine.player == null) {
            return new int[] {-1, -1, -1};
        }
        return new int[] {level.number, engine.player.col, engine.player.row};
    }

    /**
     * Matches the eventIndex field, not the position in triggers. Returns null when the current
     * map has no such event, and the public callers below then throw NullPointerException.
     */
    static Trigger trigger(int eventIndex) {
        Vector triggers = GameEngine.instance.level.triggers;
        for (int i = 0; i < triggers.size(); i++) {
            Trigger t = (Trigger) triggers.elementAt(i);
            if (t.eventIndex == eventIndex) {
                return t;
            }
        }
        return null;
    }

    /** The active page of an event of the current map (the last one whose conditions held). */
    public static int page(int eventIndex) {
        return trigger(eventIndex).lastIndex;
    }

    public static String image(int eventIndex) {
        return trigger(eventIndex).actor.imagePath;
    }

    /** The self-switch bits (A = 1, B = 2, C = 4, D = 8) of an event of the current map. */
    public static int selfSwitches(int eventIndex) {
        // Indexed directly by eventIndex, unlike trigger(), which searches.
        return GameEngine.instance.level.flags[eventIndex];
    }

    /** The text a message of a page showed (with its #n# values), or null when it has not been shown. */
    public static String shown(int eventIndex, int page, int command) {
        // listeners holds one EventTrigger per page, and actions holds that page's commands. A
        // command that is not a message throws ClassCastException.
        EventTrigger p = (EventTrigger) trigger(eventIndex).listeners.elementAt(page);
        return ((DialogText) p.actions.elementAt(command)).text;
    }

    /** The text a message inside a branch of a page showed: pass (true) or fail list of the command. */
    public static String shownInBranch(int eventIndex, int page, int command, boolean pass, int inner) {
        EventTrigger p = (EventTrigger) trigger(eventIndex).listeners.elementAt(page);
        Condition c = (Condition) p.actions.elementAt(command);
        return ((DialogText) (pass ? c.passList : c.failList).elementAt(inner)).text;
    }

    /**
     * Runs command 8 (self-switch) of an event's first page, the record ScriptAction(in, 8) reads: int switch
     * (0-3 = A-D), boolean on.
     */
    public static void selfSwitch(int eventIndex, int bit, boolean on) throws Exception {
        // DataInputStream reads a big-endian int and then a one-byte boolean. For example, bit 1
        // with on gives {0, 0, 0, 1, 1}, which sets B; selfSwitches then reads 2 if nothing else
        // was on.
        byte[] record = {0, 0, 0, (byte) bit, (byte) (on ? 1 : 0)};
        Vector list = new Vector();
        // processEvents runs this list on the caller's thread, not on the game thread.
        list.addElement(new ScriptAction(new DataInputStream(new ByteArrayInputStream(record)), (byte) 8));
        ((EventTrigger) trigger(eventIndex).listeners.elementAt(0)).processEvents(list);
    }

    public static int variable(int id) {
        // counters is indexed directly by id, with no range check.
        return GameEngine.instance.config.counters[id];
    }

    public static boolean switchOn(int id) {
        return GameEngine.instance.config.flags[id];
    }

    public static int gold() {
        return RPGMIDlet.instance.inventory.getAmount();
    }

    public static int items(int id) {
        int[] entry = RPGMIDlet.instance.inventory.findItem(id);
        // Null means the item is not held and counts as 0; element 1 of an entry is the count.
        return entry == null ? 0 : entry[1];
    }

    public static void giveItems(int id, int count) {
        RPGMIDlet.instance.inventory.addItem(id, count);
    }

    static Character member(int id) {
        return RPGMIDlet.instance.stage.findCharacter(0, id);
    }

    public static int[] hp(int id) {
        Character c = member(id);
        return new int[] {c.getHp(), c.getMaxHp(0)};
    }

    public static void wound(int id, int hp) {
        member(id).setHp(hp);
    }

    /** Gives an event a move route of one command (PacketHeader type), walking through others when through. */
    public static void route(int eventIndex, int type, boolean through) throws Exception {
        Actor actor = trigger(eventIndex).actor;
        Vector route = new Vector();
        // PacketHeader gets only the type byte, so only types whose record is one byte work here;
        // a longer record runs out of input.
        route.addElement(new PacketHeader(new DataInputStream(new ByteArrayInputStream(new byte[] {(byte) type}))));
        actor.passThrough = through;
        actor.commandIndex = 0;
        actor.commands = route;
        // mode is set last, so the new list and its start index are already in place when the
        // actor enters script mode.
        actor.mode = Actor.MODE_SCRIPT;
    }

    /** column, row and pixel position of an event's actor */
    public static int[] actor(int eventIndex) {
        Actor actor = trigger(eventIndex).actor;
        return new int[] {actor.col, actor.row, actor.getX(), actor.getY()};
    }

    /**
     * Types a message (the record DialogText reads: no colours, the markup with its #n# values, the delay a
     * character, no box, at the bottom) with the key waits off: the text shown and the milliseconds it took.
     */
    public static Object[] type(String markup, int delay) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // This field order must match what DialogText's constructor reads. writeUTF puts a
        // two-byte length before the markup.
        out.writeByte(0);
        out.writeUTF(markup);
        out.writeInt(delay);
        out.writeBoolean(true);
        out.writeBoolean(true);
        out.writeInt(2);
        out.writeInt(0);
        DialogText message = new DialogText(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // loaded is held true only around this one message, so the time covers typing without key
        // waits; it is reset right after.
        GameEngine.instance.loaded = true;
        long start = System.currentTimeMillis();
        message.playText();
        GameEngine.instance.loaded = false;
        return new Object[] {message.text, new Long(System.currentTimeMillis() - start)};
    }
}
