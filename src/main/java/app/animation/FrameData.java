/*
 * Holds one animation frame's fields, read from a binary stream in a fixed order: image index,
 * duration, flip flag, then x and y offsets.
 */
package app.animation;

import java.io.DataInputStream;
import java.io.IOException;

public class FrameData {
    public short imageIndex;
    public short duration;
    public boolean flipped;
    public short offsetX;
    public short offsetY;

    public FrameData(DataInputStream input) {
        read(input);
    }

    /**
     * A read error is swallowed, so fields after the failing read keep their previous values.
     */
    public void read(DataInputStream input) {
        try {
            imageIndex = input.readShort();
            duration = input.readShort();
            flipped = input.readBoolean();
            offsetX = input.readShort();
            offsetY = input.readShort();
        } catch (IOException ignore) {
        }
    }
}
