/*
 * Holds a rectangle of four shorts read from a stream as x, y, width and height; a read error
 * leaves the rest unchanged.
 */
package app.image;

import java.io.DataInputStream;
import java.io.IOException;

public class ImageRect {
    public short x;
    public short y;
    public short width;
    public short height;

    public ImageRect(DataInputStream input) {
        readFrom(input);
    }

    public void readFrom(DataInputStream input) {
        try {
            x = input.readShort();
            y = input.readShort();
            width = input.readShort();
            height = input.readShort();
        } catch (IOException ignore) {
        }
    }
}
