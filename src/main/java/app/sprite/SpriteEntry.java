/*
 * Reads an Animator resource id and a slot byte from a stream.
 */
package app.sprite;

import java.io.DataInputStream;
import java.io.IOException;

import app.sprite2.Animator;

public class SpriteEntry {
    public Animator sprite;
    public byte slot;

    public SpriteEntry(DataInputStream input) {
        read(input);
    }

    public void read(DataInputStream input) {
        try {
            int id = input.readInt();
            // A negative id means no sprite, so sprite stays null, but the slot byte is still
            // read.
            if (id >= 0) {
                sprite = Animator.load(id, "/file/newsprite/");
            }

            slot = input.readByte();
        } catch (IOException ignore) {
        }
    }
}
