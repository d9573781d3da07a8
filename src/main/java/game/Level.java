package game;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * A map: its tiles, passability, the actors on its tiles in three draw layers, its events and encounters,
 * read from /text/<mapId>. The static part plays the music.
 *
 * Map file (read through GameEngine.instance.dataStream):
 * UTF tile set (/images/<name>, 24x24 tiles), UTF music (/sound/<name>, "" = none), byte cols, byte rows,
 * byte[rows*cols] tiles (1-based, 0 = none), byte[rows*cols] blocked (0 = passable), byte playerLayer (the
 * player's draw layer), short baseEncounterSteps, short encounterStepJitter, byte encounter count and per encounter
 * int troop, int weight, int switch id (-1 = always), short event count and per event the Trigger record,
 * byte page count and per page the EventTrigger record, byte route length and the PacketHeader records,
 * then the page's command list (see readCommands).
 */
public class Level {
    /**
     * Tile edge in pixels, used both for the TiledLayer cells and for the map size: 20 columns
     * give a width of 480.
     */
    static final int TILE = 24;

    // the music
    public static Player player;
    public static String defaultTrack = "";
    public static String description = "";
    public static int stageId;
    public static int startX;
    public static int startY;

    /**
     * Cast to byte, so map ids above 127 wrap (200 is stored as -56); number keeps the full id.
     */
    byte id;
    int number;
    byte[] flags;
    int cols;
    int rows;
    int width;
    int height;
    byte[][] blocked;
    byte[][] occupancy;
    TiledLayer tiles;
    String music;
    /**
     * Replaced by the file's byte; it stays 2 only if loading fails before that byte is read.
     */
    byte playerLayer = 2;
    int baseEncounterSteps;
    int encounterStepJitter;
    int[] troopIds;
    int[] encounterWeights;
    int[] encounterSwitchIds;
    Vector triggers = new Vector();
    Vector typeOneActors = new Vector();
    Vector typeTwoActors = new Vector();
    Vector typeThreeActors = new Vector();

    Level(int mapId) {
        this.id = (byte) mapId;
        this.number = mapId;
        // Reads in order from the engine's shared stream. mapId opens nothing here, so the stream
        // must already sit at this map's record.
        DataInputStream in = GameEngine.instance.dataStream;
        try {
            Image image = GameEngine.instance.loadImage("/images/" + in.readUTF());
            this.music = in.readUTF();
            // Signed bytes: a size above 127 reads as negative and the constructor fails, so a map
            // holds at most 127 columns and 127 rows.
            this.cols = in.readByte();
            this.rows = in.readByte();
            this.width = this.cols * TILE;
            this.height = this.rows * TILE;
            this.tiles = new TiledLayer(this.cols, this.rows, image, TILE, TILE);
            this.blocked = new byte[this.rows][this.cols];
            this.occupancy = new byte[this.rows][this.cols];
            for (int r = 0; r < this.rows; r++) {
                for (int c = 0; c < this.cols; c++) {
                    this.tiles.setCell(c, r, in.readByte());
                }
            }
            for (int r = 0; r < this.rows; r++) {
                // One row of cols bytes at a time, so blocked is indexed [row][column].
                in.readFully(this.blocked[r]);
            }
            this.playerLayer = in.readByte();
            this.baseEncounterSteps = in.readShort();
            this.encounterStepJitter = in.readShort();
            // The three encounter arrays are parallel: index i holds one troop, its weight and its
            // switch.
            int count = in.readByte();
            this.troopIds = new int[count];
            this.encounterWeights = new int[count];
            this.encounterSwitchIds = new int[count];
            for (int i = 0; i < count; i++) {
                this.troopIds[i] = in.readInt();
                this.encounterWeights[i] = in.readInt();
                this.encounterSwitchIds[i] = in.readInt();
            }
            count = in.readShort();
            for (int i = 0; i < count; i++) {
                Trigger trigger = new Trigger(this);
                int pages = in.readByte();
                for (int p = 0; p < pages; p++) {
                    Vector route = new Vector();
                    EventTrigger page = new EventTrigger(trigger, route);
                    // The route comes before the command list in the file, so these two reads must
                    // stay in this order.
                    readRoute(in, route);
                    page.actions = readCommands(in);
                    trigger.listeners.addElement(page);
                }
                this.triggers.addElement(trigger);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void readRoute(DataInputStream in, Vector route) throws java.io.IOException {
        int count = in.readByte();
        for (int i = 0; i < count; i++) {
            route.addElement(new PacketHeader(in));
        }
    }

    /**
     * A command list: short count (-1 = no list), then per command byte code and its record. Codes whose classes
     * read their own record: 0 LevelLoader, 1 DialogText, 9 EventAction (after its route), 13 AnimationEffect,
     * 48 ToggleFlags, the rest ScriptAction. Decoded here:
     * 2 battle: byte n, int[n] troops, then the win, lose and escape lists;
     * 3 shop: byte n, per goods boolean equipment and int id, UTF portrait, title, count, no-item, fail and
     * not-enough texts, int mode (1 buy, 2 sell), int price rate;
     * 11 skill label and 47 level: int member id, int value;
     * 19 choice: int alignment, three times UTF label, int switch id (0 = always shown) and the list, then int
     * default index, int cancel index;
     * 37 branch: byte type, then 0-4 int id and int count, 5 and 7 int value, 6 two UTFs; then the pass and
     * fail lists.
     */
    static Vector readCommands(DataInputStream in) throws java.io.IOException {
        // Any negative count returns null rather than an empty Vector, so callers must check for
        // null; a count of 0 gives an empty list.
        int count = in.readShort();
        if (count < 0) {
            return null;
        }
        Vector list = new Vector();
        for (int i = 0; i < count; i++) {
            byte code = in.readByte();
            switch (code) {
                case 0:
                    list.addElement(new LevelLoader(in));
                    break;
                case 1:
                    list.addElement(new DialogText(in));
                    break;
                case 2: {
                    int[] troops = new int[in.readByte()];
                    for (int t = 0; t < troops.length; t++) {
                        troops[t] = in.readInt();
                    }
                    // Java evaluates arguments left to right, so the nested lists are read as win,
                    // then lose, then escape.
                    list.addElement(new LoadTask(troops, readCommands(in), readCommands(in), readCommands(in)));
                    break;
                }
                case 3: {
                    Vector goods = new Vector();
                    int n = in.readByte();
                    for (int g = 0; g < n; g++) {
                        boolean equipment = in.readBoolean();
                        int itemId = in.readInt();
                        // The (Object) cast gives the conditional a single type; the goods Vector
                        // may mix equipment and item records.
                        goods.addElement(equipment ? (Object) current.RPGMIDlet.instance.inventory.getEquipData(itemId)
                                : current.RPGMIDlet.instance.inventory.getItemData(itemId));
                    }
                    // Six texts, then mode and price rate, taken left to right in file order.
                    list.addElement(new QuitEvent(goods, in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(),
                            in.readUTF(), in.readUTF(), in.readInt(), in.readInt()));
                    break;
                }
                case 9: {
                    Vector route = new Vector();
                    readRoute(in, route);
                    list.addElement(new EventAction(route, in));
                    break;
                }
                case 11:
                    list.addElement(new ItemNameSetter(in.readInt(), in.readInt()));
                    break;
                case 13:
                    list.addElement(new AnimationEffect(in));
                    break;
                case 19: {
                    int align = in.readInt();
                    // Every option list is read from the stream, but only the first three reach
                    // OptionMenu.
                    String[] labels = new String[OptionMenu.LIST_COUNT];
                    int[] switches = new int[OptionMenu.LIST_COUNT];
                    Vector[] lists = new Vector[OptionMenu.LIST_COUNT];
                    for (int o = 0; o < OptionMenu.LIST_COUNT; o++) {
                        labels[o] = in.readUTF();
                        switches[o] = in.readInt();
                        lists[o] = readCommands(in);
                    }
                    list.addElement(new OptionMenu(align, lists[0], lists[1], lists[2], labels, switches,
                            in.readInt(), in.readInt()));
                    break;
                }
                case 37: {
                    byte type = in.readByte();
                    // These two types carry one int, TYPE_UNUSED_6 carries two strings, and every
                    // other type an id and a count. The values come before the pass and fail
                    // lists, and the pass list is read first.
                    if (type == Condition.TYPE_GOLD_AT_LEAST || type == Condition.TYPE_FLAG_SET) {
                        int value = in.readInt();
                        list.addElement(new Condition(readCommands(in), readCommands(in), value, type));
                    } else if (type == Condition.TYPE_UNUSED_6) {
                        String key = in.readUTF();
                        String value = in.readUTF();
                        list.addElement(new Condition(readCommands(in), readCommands(in), key, value, type));
                    } else {
                        int targetId = in.readInt();
                        int value = in.readInt();
                        list.addElement(new Condition(readCommands(in), readCommands(in), targetId, value, type));
                    }
                    break;
                }
                case 47:
                    list.addElement(new ItemUseTask(in.readInt(), in.readInt()));
                    break;
                case 48:
                    list.addElement(new ToggleFlags(in));
                    break;
                default:
                    // ScriptAction reads the record itself. A code whose record it cannot parse
                    // needs its own case here, or every later command in the stream is misread.
                    list.addElement(new ScriptAction(in, code));
                    break;
            }
        }
        return list;
    }

    /** A common event, /text/Event/<id>: byte trigger type, short switch id, the command list. */
    public static EventTrigger getTrigger(int eventId) {
        // A missing resource gives a stream over null, so readByte throws, the error is printed
        // and null is returned.
        DataInputStream in = new DataInputStream(
                Runtime.getRuntime().getClass().getResourceAsStream("/text/Event/" + eventId));
        EventTrigger event = null;
        try {
            event = new EventTrigger(in.readByte(), in.readShort());
            event.actions = readCommands(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return event;
    }

    void addActor(Actor actor) {
        // Layers 1 and 3 have their own lists; any other value, 0 included, is drawn in the middle
        // list.
        switch (actor.layer) {
            case 1:
                this.typeOneActors.addElement(actor);
                break;
            case 3:
                this.typeThreeActors.addElement(actor);
                break;
            default:
                this.typeTwoActors.addElement(actor);
                break;
        }
    }

    /** Draws the tiles and the three actor layers; the camera scrolls the map over the whole screen. */
    void paint(Graphics g, int offX, int offY, int camX, int camY) {
        this.tiles.setPosition(camX, camY);
        this.tiles.paint(g);
        // Actors paint in map pixels. The translation must be undone at the end so later drawing
        // keeps its origin.
        g.translate(camX, camY);
        // Draw order sets stacking: layer 3 over 2, and 2 over 1. Within a list, later actors draw
        // over earlier ones.
        paintActors(g, this.typeOneActors);
        paintActors(g, this.typeTwoActors);
        paintActors(g, this.typeThreeActors);
        g.translate(-camX, -camY);
    }

    static void paintActors(Graphics g, Vector actors) {
        for (int i = 0; i < actors.size(); i++) {
            ((Actor) actors.elementAt(i)).paint(g);
        }
    }

    /** Starts the map's music. */
    void prepare() {
        // A map without music leaves the current track playing.
        if (!this.music.equals("")) {
            // A loop count of -1 repeats the track without end.
            playMusic("/sound/", this.music, -1);
        }
    }

    void initEncounters() {
        prepare();
    }

    /** Plays a MIDI track once sound is on; the track becomes the current one. */
    public static void playMusic(String dir, String file, int loops) {
        // Recorded before the sound check, so a later setMusic(true) starts the track that was
        // asked for while sound was off.
        defaultTrack = file;
        if (!OptionsMenu.soundOn) {
            return;
        }
        // Only one Player exists at a time; the old one is closed before the new one loads.
        stopMusic();
        Player track = null;
        try {
            // If the resource is missing, nothing plays and player stays null, because the old
            // track was already stopped.
            InputStream is = Runtime.getRuntime().getClass().getResourceAsStream(dir + file);
            if (is != null) {
                track = Manager.createPlayer(is, "audio/midi");
                track.prefetch();
                // Loop count and volume are set before start(); setLoopCount throws once the
                // player has started.
                track.setLoopCount(loops);
                ((VolumeControl) track.getControl("VolumeControl")).setLevel(OptionsMenu.getVolume());
                track.start();
                // Assigned only after start() succeeds; on failure the half-built track is closed
                // and player stays null.
                player = track;
                is.close();
            }
        } catch (Exception e) {
            System.err.println("load music err " + file);
            if (track != null) {
                track.close();
            }
        }
    }

    /**
     * This goes through the single music player, so it stops the music and becomes the track
     * setMusic(true) replays. The same holds for play.
     */
    public static void playSound(String dir, String file, int loops) {
        playMusic(dir, file, loops);
    }

    public static void play(String dir, String file, int loops) {
        playMusic(dir, file, loops);
    }

    /**
     * Only records the name; nothing plays until setMusic(true).
     */
    public static void playTrack(String name, int loops) {
        defaultTrack = name;
    }

    /** Stops the music. */
    public static void stopMusic() {
        // Returns at once if nothing is playing or the player is closed, so this may be called
        // repeatedly.
        if (player == null || player.getState() == Player.CLOSED) {
            return;
        }
        try {
            player.stop();
        } catch (Exception e) {
        }
        player.close();
        player = null;
    }

    public static void stopSound() {
        stopMusic();
    }

    public static void stopAll() {
        stopMusic();
    }

    public static void reset() {
        stopMusic();
    }

    public static void prepareBattle() {
        stopMusic();
    }

    /** Switches the music: on replays the current track, off stops it. */
    public static void setMusic(boolean on, int loops) {
        // loops is not used: the track always repeats without end. With sound off, only
        // defaultTrack is set again.
        if (on) {
            playMusic("/sound/", defaultTrack, -1);
        } else {
            stopMusic();
        }
    }

    /**
     * Despite the name, true replays the current track; only false stops it.
     */
    public static void stopMusic(boolean on, int loops) {
        setMusic(on, loops);
    }

    public static void updateSound(boolean on, int loops) {
        setMusic(on, loops);
    }

    /**
     * Only switches the music; no dialog is shown here.
     */
    public static void showDialog(boolean on, int loops) {
        setMusic(on, loops);
    }

    public static void playClip(boolean on, int loops) {
        setMusic(on, loops);
    }

    /** Resumes after the MIDlet was hidden: the music that was playing starts again. */
    public static void load(int stage, int x, int y) {
        setMusic(true, 0);
    }
}
