/*
 * Loads an effect from a resource as a list of layers and plays it over the battle units in a
 * timed draw loop. Each layer is read as a SpriteEntry, a SpriteMove timeline fetched by id and a
 * SpriteFlags record, kept at the same index in three parallel arrays. setTargets has to be called
 * before play, because play and drawLayers walk the targets array on every frame. Each frame draws
 * the behind-scene, the depth 0 layers, the targets with their attached hit animations, the depth
 * 1 layers and the front-scene, in that order.
 */
package app.sprite;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import app.animation.SpriteMove;
import app.sprite2.Animator;
import game.TitleScreen;

public class EffectPlayer {
    // One layer: its sprite and anchor (SpriteEntry), its timeline (SpriteMove) and its flags
    SpriteEntry[] entries;
    SpriteMove[] moves;
    SpriteFlags[] flags;
    /**
     * Units the layers are drawn on. Layers with slot 0 follow targets flagged actor, and other
     * slots follow targets flagged highlighted. Null entries are skipped.
     */
    Animator[] targets;

    public EffectPlayer(DataInputStream input) {
        read(input);
    }

    public void read(DataInputStream input) {
        try {
            // The layer count is one signed byte, so a file holds at most 127 layers. All three
            // arrays are sized from it, and index i describes one layer.
            int count = input.readByte();
            entries = new SpriteEntry[count];
            moves = new SpriteMove[count];
            flags = new SpriteFlags[count];
            for (int i = 0; i < count; i++) {
                entries[i] = new SpriteEntry(input);
                // The timeline is stored as an int id and resolved through SpriteMove.load rather
                // than read inline.
                moves[i] = SpriteMove.load(input.readInt());
                flags[i] = new SpriteFlags(input);
            }
        } catch (Exception ignore) {
        }
    }

    public static EffectPlayer create(int animId) {
        // The path is /file/effect/ followed by the decimal id; for example, id 12 gives
        // /file/effect/12.
        InputStream stream = Runtime.getRuntime().getClass().getResourceAsStream(new StringBuffer().append("/file/effect/").append(animId).toString());
        DataInputStream data = null;
        EffectPlayer player = null;

        if (stream != null) {
            data = new DataInputStream(stream);
            player = new EffectPlayer(data);
        } else {
            System.out.println(new StringBuffer().append("effect error ").append(animId).toString());
        }

        try {
            data.close();
            data = null;
        } catch (Exception ignore) {
        }

        // Null is returned when the resource was not found; the caller gets only the printed
        // message.
        return player;
    }

    public void setTargets(Animator[] targets) {
        this.targets = targets;
    }

    // Plays the layers until every non-looping layer has ended; the screen behind and in front of the
    // units comes from the Drawable
    public void play(TitleScreen canvas, Graphics g, Drawable drawable) {
        // total is the longest duration among enabled, non-looping layers. Looping layers never
        // extend playback, so an effect made only of looping or disabled layers gets total 0, and
        // the loop below draws nothing.
        int total = 0;
        for (int i = 0; i < moves.length; i++) {
            if (flags[i].enabled && !flags[i].looping && moves[i].getTotalDuration() > total) {
                total = moves[i].getTotalDuration();
            }
        }

        // now is wall-clock time in milliseconds since start, taken after each frame, so layer
        // timing follows the clock and not the number of frames drawn.
        long start = System.currentTimeMillis();
        long now = 0;
        while (now < total) {
            drawable.drawBehind(g);
            drawLayers(g, 0, now);
            for (int i = 0; i < targets.length; i++) {
                if (targets[i] != null) {
                    targets[i].draw(g);
                    // The hit animation attached to a struck target, centred on it
                    Animator hit = targets[i].getAttached();
                    if (targets[i].selected && hit != null) {
                        hit.setPosition(targets[i].getCenterX() - hit.getWidth() / 2,
                                targets[i].getCenterY() - hit.getHeight() / 2);
                        hit.draw(g);
                        // The hit animation advances by its own frame timing, once for each frame
                        // drawn here.
                        hit.update();
                    }
                }
            }
            drawLayers(g, 1, now);
            drawable.drawInFront(g);
            canvas.flushGraphics();
            // About 33 ms between frames, roughly 30 frames a second.
            TitleScreen.sleepMillis(33);
            now = System.currentTimeMillis() - start;
        }

        // The hit animations are detached after playback so they are no longer found on the
        // targets.
        for (int i = 0; i < targets.length; i++) {
            if (targets[i] != null) {
                targets[i].attach(null);
            }
        }
    }

    // Draws the layers of one depth (0 behind the units, 1 in front) on the actor (slot 0)
    // or on each highlighted target (slot 1)
    void drawLayers(Graphics g, int layer, long now) {
        for (int i = 0; i < entries.length; i++) {
            if (!flags[i].enabled || flags[i].layer != layer || entries[i].sprite == null) {
                continue;
            }

            // Looping layers wrap the elapsed time; for example, a 500 ms loop at now = 1200 shows
            // time 200. Non-looping layers use now directly.
            long time = flags[i].looping ? now % moves[i].getTotalDuration() : now;
            int index = moves[i].getFrameIndex(0, time);
            // A negative index means the timeline has no frame at this time, so the layer is
            // skipped for this tick.
            if (index < 0) {
                continue;
            }

            // The sprite is mirrored when exactly one of the layer flag and the frame flag is set;
            // when both are set they cancel out.
            entries[i].sprite.setMirrored(flags[i].flipped != moves[i].getFrame(index).flipped);
            for (int j = 0; j < targets.length; j++) {
                // The frame is drawn once per matching target, at that target's centre point.
                if (targets[j] != null && (entries[i].slot == 0 ? targets[j].actor : targets[j].highlighted)) {
                    moves[i].drawFrame(g, entries[i].sprite, index, targets[j].getCenterX(), targets[j].getCenterY());
                }
            }
        }
    }
}
