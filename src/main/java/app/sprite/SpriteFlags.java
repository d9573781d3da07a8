/*
 * Holds six sprite settings read from a stream in a fixed order: enabled, looping, a layer byte,
 * collidable, solid and flipped.
 */
package app.sprite;

import java.io.DataInputStream;

public class SpriteFlags {
    private static final long VERSION = 1L;

    public boolean enabled;
    public boolean looping;
    public byte layer;
    public boolean collidable;
    public boolean solid;
    public boolean flipped;

    public SpriteFlags(DataInputStream input) {
        read(input);
    }

    /**
     * Any exception is caught, not just I/O errors, so fields not yet read keep their previous
     * values.
     */
    public void read(DataInputStream input) {
        try {
            enabled = input.readBoolean();
            looping = input.readBoolean();
            layer = input.readByte();
            collidable = input.readBoolean();
            solid = input.readBoolean();
            flipped = input.readBoolean();
        } catch (Exception ignore) {
        }
    }
}
