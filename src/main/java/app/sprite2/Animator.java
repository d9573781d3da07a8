/*
 * Loads a frame animation built from image pieces out of a resource, and draws its current frame
 * at a position with optional mirroring, blinking and colour tinting. read fills the image list,
 * then reads each frame's duration and its pieces with their offsets into arrays indexed by frame.
 * update advances the frame in one of two ways: through an explicit sequence, one entry per call,
 * or by elapsed time against each frame's duration. Many public methods are aliases that set or
 * return the same few fields.
 */
package app.sprite2;

import app.image.ImageContent;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Animator {
    /**
     * The image sources used by the frame pieces. While tinting, draw temporarily replaces each
     * entry's image.
     */
    public ImageContent[] contents;

    // Pieces of each frame: the piece, and its x/y inside the frame
    SpriteFrame[][] pieces;
    /**
     * pieceX and pieceY have the same [frame][piece] shape as pieces and give each piece's offset
     * from the frame origin.
     */
    short[][] pieceX;
    short[][] pieceY;
    /**
     * durations[frame] is how many milliseconds a frame stays up when no sequence is set. Its
     * length is the frame count.
     */
    short[] durations;

    short width;
    short height;

    /**
     * x and y are the top-left of the frame box, where draw places the pieces.
     */
    int x;
    int y;
    /**
     * The centre is stored on its own and draw never reads it. setPosition leaves it unchanged, so
     * callers that move the unit also set it.
     */
    int centerX;
    int centerY;

    /**
     * frame indexes durations and pieces. When a sequence is set, frame is taken from
     * sequence[sequenceIndex].
     */
    int frame;
    int[] sequence;
    int sequenceIndex;
    /**
     * The time the current frame was shown. It is reset at construction and by setCurrentFrame,
     * and timed advancing counts from it.
     */
    long frameStart;

    boolean playing = true;
    boolean shown = true;
    boolean flashing;
    int flashCount;
    boolean tinted;
    /**
     * Opaque white multiplies every channel by 255/255, so the default tint leaves pixels
     * unchanged.
     */
    public int tint = 0xFFFFFFFF;
    boolean mirrored;
    Animator attached;

    public boolean smoothing = true;
    public boolean visible = true;
    public boolean actor;
    public boolean highlighted;
    public boolean selected;
    public byte extraArg;

    public Animator(DataInputStream input) {
        read(input);
        // The timestamp is taken after reading, so the first frame's duration counts from load
        // time.
        frameStart = System.currentTimeMillis();
    }

    public void read(DataInputStream input) {
        try {
            // This frame box size is what getWidth and getHeight report and what callers centre
            // on.
            width = input.readShort();
            height = input.readShort();
            // The image count is a signed byte; the frame count below is a signed short, and each
            // frame's piece count is a signed byte.
            contents = new ImageContent[input.readByte()];
            for (int i = 0; i < contents.length; i++) {
                contents[i] = new ImageContent(input);
            }

            int count = input.readShort();
            pieces = new SpriteFrame[count][];
            pieceX = new short[count][];
            pieceY = new short[count][];
            durations = new short[count];
            for (int i = 0; i < count; i++) {
                durations[i] = input.readShort();
                int n = input.readByte();
                pieces[i] = new SpriteFrame[n];
                pieceX[i] = new short[n];
                pieceY[i] = new short[n];
                for (int j = 0; j < n; j++) {
                    pieces[i][j] = new SpriteFrame(input);
                    pieceX[i][j] = input.readShort();
                    pieceY[i][j] = input.readShort();
                }
            }
        } catch (Exception ignore) {
        }
    }

    public static Animator create(int id) {
        // Standard sprites are read from /file/newsprite/ followed by the id.
        return load(id, "/file/newsprite/");
    }

    public static Animator load(int id, String prefix) {
        InputStream stream = Runtime.getRuntime().getClass().getResourceAsStream(new StringBuffer().append(prefix).append(id).toString());
        DataInputStream data = null;
        Animator animator = null;

        if (stream != null) {
            data = new DataInputStream(stream);
            // When the resource is missing, a message is printed and null is returned.
            animator = new Animator(data);
        } else {
            System.out.println(new StringBuffer().append("animator error ").append(id).toString());
        }

        try {
            data.close();
            data = null;
        } catch (Exception ignore) {
        }

        return animator;
    }

    // Position (top-left corner of the frame box)
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * placeAt and update(int, int) only move the box; unlike update(), they do not advance frames.
     */
    public void placeAt(int x, int y) {
        setPosition(x, y);
    }

    public void update(int x, int y) {
        setPosition(x, y);
    }

    public void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }

    public int getCenterX() {
        return centerX;
    }

    public int getCenterY() {
        return centerY;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * The frame getters return the same position and box size as getX/getY/getWidth/getHeight.
     */
    public int getFrameX() {
        return x;
    }

    public int getFrameY() {
        return y;
    }

    public int getFrameWidth() {
        return width;
    }

    public int getFrameHeight() {
        return height;
    }

    // Frames
    public int getFrameCount() {
        return durations.length;
    }

    /**
     * Jumping to a frame restarts its timer, so the frame stays up for its full duration.
     */
    public void setCurrentFrame(int frame) {
        this.frame = frame;
        frameStart = System.currentTimeMillis();
    }

    public void setFrame(int frame) {
        setCurrentFrame(frame);
    }

    public int getFrameDuration() {
        return durations[frame];
    }

    // One sequence entry is shown per update()
    public void setFrameSequence(int[] sequence) {
        // The sequence has to hold at least one entry, because entry 0 is read at once. While a
        // sequence is set, update ignores durations; for example, {2,3} alternates between frames
        // 2 and 3 on each call.
        this.sequence = sequence;
        sequenceIndex = 0;
        frame = sequence[0];
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    // Steps to the next sequence entry, or to the next frame once the frame's duration has passed
    public void update() {
        if (!playing) {
            return;
        }

        if (sequence != null) {
            // Wraps back to entry 0 after the last entry.
            sequenceIndex = (sequenceIndex + 1) % sequence.length;
            frame = sequence[sequenceIndex];
        } else {
            long now = System.currentTimeMillis();
            // Moves at most one frame per call, even if several durations have passed, and wraps
            // after the last frame. For example, with 100 ms frames, a call 250 ms after
            // frameStart steps only once.
            if (now - frameStart >= durations[frame]) {
                frame = (frame + 1) % durations.length;
                frameStart = now;
            }
        }
    }

    // Shown: the unit takes part in the battle
    public void setShown(boolean shown) {
        this.shown = shown;
    }

    public boolean isShown() {
        return shown;
    }

    /**
     * Same value as isShown.
     */
    public boolean isActive() {
        return shown;
    }

    // Blinks while flashing; when the flashing ends the unit is gone and its look is reset
    public void setFlashing(boolean flashing) {
        // Turning flashing off also hides the unit and restores visible and an untinted white.
        // Turning it on changes nothing else.
        this.flashing = flashing;
        if (!flashing) {
            shown = false;
            visible = true;
            tinted = false;
            tint = 0xFFFFFFFF;
        }
    }

    // Tint: ARGB, multiplied into each pixel while tinted (white = no change)
    public void setTinted(boolean tinted) {
        this.tinted = tinted;
    }

    public void setFlag(boolean tinted) {
        setTinted(tinted);
    }

    public void setTint(int tint) {
        this.tint = tint;
    }

    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    public void attach(Animator animator) {
        attached = animator;
    }

    public Animator getAttached() {
        return attached;
    }

    public void draw(Graphics g) {
        if (!visible || !shown) {
            return;
        }

        // flashCount goes up on every draw while flashing, and draw skips the even counts, so the
        // unit appears on every other call.
        if (flashing && (++flashCount & 1) == 0) {
            return;
        }

        Image[] plain = null;
        // Tinting applies only when smoothing is on. The originals are kept in plain, and tinted
        // copies are rebuilt on every draw call.
        if (tinted && smoothing) {
            plain = new Image[contents.length];
            for (int i = 0; i < contents.length; i++) {
                plain[i] = contents[i].getImage();
                contents[i].image = tintImage(plain[i]);
            }
        }

        int mirror = mirrored ? 2 : 0;
        for (int i = 0; i < pieces[frame].length; i++) {
            // Each piece is drawn at the box origin plus its own offset, using the mirror value
            // chosen from mirrored.
            pieces[frame][i].draw(g, this, x, y, pieceX[frame][i], pieceY[frame][i], mirror);
        }

        // Puts back the original images, so the shared contents are unchanged once draw returns.
        if (plain != null) {
            for (int i = 0; i < contents.length; i++) {
                contents[i].image = plain[i];
            }
        }
    }

    public void paint(Graphics g) {
        draw(g);
    }

    public void paintFrame(Graphics g) {
        draw(g);
    }

    Image tintImage(Image image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] argb = new int[w * h];
        image.getRGB(argb, 0, w, 0, 0, w, h);

        // The unsigned shift keeps alpha in 0..255 even when the tint's top bit is set.
        int a = tint >>> 24;
        int r = (tint >> 16) & 0xFF;
        int gr = (tint >> 8) & 0xFF;
        int b = tint & 0xFF;
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            // Each channel is multiplied by the tint channel over 255. For example, tint
            // 0x80FF0000 on an opaque white pixel gives alpha 128, red 255, green 0 and blue 0.
            argb[i] = (((p >>> 24) * a / 255) << 24) | ((((p >> 16) & 0xFF) * r / 255) << 16)
                    | ((((p >> 8) & 0xFF) * gr / 255) << 8) | ((p & 0xFF) * b / 255);
        }

        // Passing true keeps the computed alpha in the new image.
        return Image.createRGBImage(argb, w, h, true);
    }
}
