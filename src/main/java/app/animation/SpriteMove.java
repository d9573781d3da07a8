/*
 * Loads an animation move, which is a list of frames, from a resource and maps elapsed time to the
 * frame to draw. load opens the resource by id, and the constructor reads a count followed by that
 * many frames. getFrameIndex builds running totals of frame durations into cumulativeTimes on its
 * first call and rebuilds them whenever the frame count changes. drawFrame then passes the chosen
 * frame's image index and offset position to an Animator to paint.
 */
package app.animation;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import app.sprite2.Animator;

public class SpriteMove {
    public int resourceId;
    public FrameData[] frames;
    /**
     * Time at which each frame ends, measured from the move's start; null until getFrameIndex
     * first runs.
     */
    public int[] cumulativeTimes;

    public SpriteMove(int resourceId, DataInputStream input) {
        this.resourceId = resourceId;
        read(input);
    }

    public void read(DataInputStream input) {
        try {
            frames = new FrameData[input.readShort()];
            for (int i = 0; i < frames.length; i++) {
                frames[i] = new FrameData(input);
            }
        } catch (IOException ignore) {
        }
    }

    public FrameData getFrame(int index) {
        return frames[index];
    }

    /**
     * Durations 100, 50 and 200 give 100, 150 and 350, so entry i is the time at which frame i
     * ends.
     */
    public int[] buildTimes() {
        int[] times = new int[frames.length];
        int total = 0;
        for (int i = 0; i < times.length; i++) {
            total += getDuration(i);
            times[i] = total;
        }
        return times;
    }

    public int getDuration(int index) {
        return getFrame(index).duration;
    }

    public int getTotalDuration() {
        int total = 0;
        for (int i = 0; i < frames.length; i++) {
            total += getDuration(i);
        }
        return total;
    }

    /**
     * Returns the frame whose half-open interval from the previous end to its own end, offset by
     * startTime, contains now. Returns -1 when now is before startTime or at or after the total
     * duration, so the move never wraps.
     */
    public int getFrameIndex(int startTime, long now) {
        if (cumulativeTimes == null || cumulativeTimes.length != frames.length) {
            cumulativeTimes = buildTimes();
        }

        if (now >= startTime && now < startTime + cumulativeTimes[0]) {
            return 0;
        }

        for (int i = 1; i < cumulativeTimes.length; i++) {
            if (now >= startTime + cumulativeTimes[i - 1] && now < startTime + cumulativeTimes[i]) {
                return i;
            }
        }

        return -1;
    }

    public void drawFrame(Graphics g, Animator sprite, int frameIndex, int x, int y) {
        // A negative index, such as the -1 from getFrameIndex, draws nothing.
        if (frameIndex >= 0) {
            FrameData frame = getFrame(frameIndex);

            if (sprite != null) {
                sprite.setFrame(frame.imageIndex);
                sprite.setPosition(x + frame.offsetX, y + frame.offsetY);
                sprite.paint(g);
            }
        }
    }

    /**
     * When the resource is absent, data stays null, the catch absorbs the exception from close,
     * and null is returned.
     */
    public static SpriteMove load(int id) {
        InputStream stream = Runtime.getRuntime().getClass().getResourceAsStream(new StringBuffer().append("/file/spritemove/").append(id).toString());
        DataInputStream data = null;
        SpriteMove move = null;

        if (stream != null) {
            data = new DataInputStream(stream);
            move = new SpriteMove(id, data);
        } else {
            System.out.println(new StringBuffer().append("spritemove error ").append(id).toString());
        }

        try {
            data.close();
            data = null;
        } catch (Exception ignore) {
        }

        return move;
    }
}
