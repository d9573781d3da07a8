/*
 * Holds game-wide settings as static fields. Each instance also carries a few start-up defaults, a
 * 105-entry flag array, an 11-entry counter array and a family of fixed-size byte buffers.
 * getBufferByIndex maps an integer index to one of those buffers. createEffectSpec builds an
 * EventData describing an animated effect for indices 1 to 13. Both methods return null for any
 * index they do not list, so callers must check the result.
 */
package game;

public class EffectTable {
    /**
     * The static fields below are shared by every instance and live for the whole process, so
     * changing one changes it for all readers at once.
     */
    public static int defaultVariant = 2;
    public static int menuType = 0;
    public static boolean enabled = true;
    public static boolean busy = false;
    public static boolean paused = false;
    static boolean dirty = false;
    static String vendorName = "RPG";
    static String suiteName = "RPG";
    public static boolean verbose = false;
    public static boolean muted = false;
    // start-up switches
    public static boolean skipIntro = false;
    public static boolean showDebugText = false;
    public static boolean checkSaveOnStart = false;
    public static boolean editable = false;
    public static boolean skipEffects = false;
    public static boolean lowSpec = false;
    public static boolean debugKeys = false;
    /**
     * 999999 is the largest value with six decimal digits.
     */
    public static int maxAmount = 999999;
    // read from /text/set
    public static boolean musicEnabled = true;
    public static boolean keyRepeat = false;
    public static boolean debugMode = false;
    public static String gameTitle = "";
    public static String gameVersion = "";
    /**
     * These instance defaults are set afresh for each new EffectTable, e.g. levelId 2 and
     * playerRow 4, independently of the static settings above.
     */
    public String playerImage = "";
    public byte playerCol = 0;
    public int levelId = 2;
    public byte playerRow = 4;
    public byte playerFrame = 6;
    public byte playerSpeed = 4;
    public byte playerIdle = 4;
    /**
     * Valid indices are 0 through 104, and all entries start false.
     */
    public boolean[] flags = new boolean[105];
    /**
     * Starts empty, so it has no entries until the array itself is replaced.
     */
    public int[] changedFlags = new int[0];
    /**
     * 10 + 1 evaluates to 11, giving valid indices 0 through 10, all starting at zero.
     */
    public int[] counters = new int[10 + 1];
    /**
     * Holds 50 ids, and each one has a matching case in getBufferByIndex, so looking up any listed
     * id never yields null.
     */
    public short[] savedMapIds = {0, 35, 38, 42, 47, 1, 39, 40, 43, 48, 52, 2, 53, 54,
        55, 56, 57, 58, 59, 60, 61, 62, 3, 4, 63, 5, 6, 18, 19, 49, 50, 51, 12, 14, 16, 20,
        22, 23, 24, 25, 26, 27, 28, 29, 31, 32, 33, 36, 45, 37};
    /**
     * Each bufferN is a zero-filled byte array whose length is fixed by its constant expression,
     * e.g. 15 + 1 + 1 = 17 here and 0 + 24 + 1 + 1 = 26 for buffer1. The arrays cannot grow, so
     * any write past that length throws.
     */
    byte[] buffer0 = new byte[15 + 1 + 1];
    byte[] buffer35 = new byte[4 + 1 + 1];
    byte[] buffer38 = new byte[10 + 1 + 1];
    byte[] buffer42 = new byte[12 + 1 + 1];
    byte[] buffer47 = new byte[12 + 1 + 1];
    byte[] buffer1 = new byte[0 + 24 + 1 + 1];
    byte[] buffer39 = new byte[0 + 10 + 1 + 1];
    byte[] buffer40 = new byte[0 + 17 + 1 + 1];
    byte[] buffer43 = new byte[15 + 1 + 1];
    byte[] buffer48 = new byte[15 + 1 + 1];
    byte[] buffer52 = new byte[18];
    byte[] buffer2 = new byte[1];
    byte[] buffer53 = new byte[1];
    byte[] buffer54 = new byte[1];
    byte[] buffer55 = new byte[1];
    byte[] buffer56 = new byte[1];
    byte[] buffer57 = new byte[1];
    byte[] buffer58 = new byte[1];
    byte[] buffer59 = new byte[1];
    byte[] buffer60 = new byte[1];
    byte[] buffer61 = new byte[1];
    byte[] buffer62 = new byte[1];
    byte[] buffer3 = new byte[12];
    byte[] buffer4 = new byte[13];
    byte[] buffer63 = new byte[1];
    byte[] buffer5 = new byte[11];
    byte[] buffer6 = new byte[27];
    /**
     * 15 + 6 + 1 - 1 evaluates to 21.
     */
    byte[] buffer18 = new byte[15 + 6 + 1 - 1];
    byte[] buffer19 = new byte[1];
    byte[] buffer49 = new byte[15 + 2 + 1 + 1 - 1 - 1];
    byte[] buffer50 = new byte[15 + 2 + 1 + 1 - 1 - 1];
    byte[] buffer51 = new byte[0 + 0 + 12 + 4 + 1 + 1 - 1];
    byte[] buffer12 = new byte[21];
    byte[] buffer14 = new byte[0 + 16 + 2 + 1 + 1 - 1];
    byte[] buffer16 = new byte[19];
    byte[] buffer20 = new byte[12];
    byte[] buffer22 = new byte[16];
    byte[] buffer23 = new byte[21];
    byte[] buffer24 = new byte[16];
    /**
     * 0 + 11 + 4 - 1 + 1 + 1 - 1 - 1 works out to 14, and the same pattern on the next line gives
     * 15.
     */
    byte[] buffer25 = new byte[0 + 11 + 4 - 1 + 1 + 1 - 1 - 1];
    byte[] buffer26 = new byte[0 + 12 + 4 - 1 + 1 + 1 - 1 - 1];
    byte[] buffer27 = new byte[14];
    /**
     * This expression evaluates to 17.
     */
    byte[] buffer28 = new byte[0 + 0 + 11 + 7 - 1 + 1 + 1 - 1 - 1];
    byte[] buffer29 = new byte[13];
    byte[] buffer31 = new byte[1];
    byte[] buffer32 = new byte[1];
    byte[] buffer33 = new byte[13];
    byte[] buffer36 = new byte[19];
    byte[] buffer45 = new byte[6];
    byte[] buffer37 = new byte[1];
    /**
     * 2 * 26 + 1 = 53.
     */
    public static int resourceCount = 2 * 26 + 1;

    /**
     * Returns the array held in the field itself, so a caller writing into it changes this
     * instance's state. The cases cover exactly the 50 values in savedMapIds. Gaps such as 7 to
     * 11, 13, 15, 17, 21, 30, 34, 41, 44 and 46, as well as negatives and anything above 63, fall
     * through to null.
     */
    public byte[] getBufferByIndex(int i) {
        switch (i) {
            case 0:
                return buffer0;
            case 1:
                return buffer1;
            case 2:
                return buffer2;
            case 3:
                return buffer3;
            case 4:
                return buffer4;
            case 5:
                return buffer5;
            case 6:
                return buffer6;
            case 12:
                return buffer12;
            case 14:
                return buffer14;
            case 16:
                return buffer16;
            case 18:
                return buffer18;
            case 19:
                return buffer19;
            case 20:
                return buffer20;
            case 22:
                return buffer22;
            case 23:
                return buffer23;
            case 24:
                return buffer24;
            case 25:
                return buffer25;
            case 26:
                return buffer26;
            case 27:
                return buffer27;
            case 28:
                return buffer28;
            case 29:
                return buffer29;
            case 31:
                return buffer31;
            case 32:
                return buffer32;
            case 33:
                return buffer33;
            case 35:
                return buffer35;
            case 36:
                return buffer36;
            case 37:
                return buffer37;
            case 38:
                return buffer38;
            case 39:
                return buffer39;
            case 40:
                return buffer40;
            case 42:
                return buffer42;
            case 43:
                return buffer43;
            case 45:
                return buffer45;
            case 47:
                return buffer47;
            case 48:
                return buffer48;
            case 49:
                return buffer49;
            case 50:
                return buffer50;
            case 51:
                return buffer51;
            case 52:
                return buffer52;
            case 53:
                return buffer53;
            case 54:
                return buffer54;
            case 55:
                return buffer55;
            case 56:
                return buffer56;
            case 57:
                return buffer57;
            case 58:
                return buffer58;
            case 59:
                return buffer59;
            case 60:
                return buffer60;
            case 61:
                return buffer61;
            case 62:
                return buffer62;
            case 63:
                return buffer63;
        }
        return null;
    }

    // image name, two mode values, frame count and per-frame durations
    public EventData createEffectSpec(int i) {
        switch (i) {
            case 1:
                // Cases 1 and 2 differ only in the image name, as do cases 9 and 11.
                return new EventData("effect02003.png", 0, 2, 6, new int[]{50, 50, 50, 500, 500, 50});
            case 2:
                return new EventData("effect02002.png", 0, 2, 6, new int[]{50, 50, 50, 500, 500, 50});
            case 3:
                // This is the only entry whose first mode value is 2; its durations sum to 80 +
                // 150 + 100 + 100 + 100 = 530.
                return new EventData("effect01003.png", 2, 1, 5, new int[]{80, 150, 100, 100, 100});
            case 4:
                return new EventData("effect01002.png", 1, 1, 5, new int[]{200, 200, 200, 200, 200});
            case 5:
                return new EventData("effect01001.png", 1, 1, 7, new int[]{200, 200, 80, 80, 80, 50, 50});
            case 6:
                return new EventData("effect02004.png", 0, 2, 6, new int[]{50, 50, 50, 200, 500, 500});
            case 7:
                return new EventData("effect01004.png", 1, 2, 23,
                        new int[]{250, 250, 250, 250, 250, 50, 50, 250, 50, 50, 50, 50, 50, 50, 50, 50, 120, 120, 120,
                        120, 120, 120, 120});
            case 8:
                return new EventData("effect01005.png", 1, 2, 5, new int[]{120, 120, 120, 120, 120});
            case 9:
                return new EventData("effect02001.png", 0, 2, 6, new int[]{50, 50, 50, 500, 500, 500});
            case 10:
                return new EventData("effect02005.png", 0, 2, 6, new int[]{50, 50, 200, 500, 500, 50});
            case 11:
                return new EventData("effect02006.png", 0, 2, 6, new int[]{50, 50, 50, 500, 500, 500});
            case 12:
                // This is the shortest sequence: four frames totalling 400 + 500 + 500 + 500 =
                // 1900.
                return new EventData("effect02007.png", 0, 2, 4, new int[]{400, 500, 500, 500});
            case 13:
                return new EventData("effect02008.png", 0, 2, 6, new int[]{50, 50, 300, 300, 50, 300});
        }
        return null;
    }
}
