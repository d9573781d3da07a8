package app.sprite2;

import app.sprite.Drawable;
import app.sprite.EffectPlayer;
import battle.BattleScreen;
import battle.PartyView;
import current.RPGMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Runs inside the emulated game: battle animations (Animator) and skill effects (EffectPlayer). */
public class AnimationProbe implements Drawable {
    /**
     * Static so play() can reach them through the probe instance; playEffect resets them before
     * each run.
     */
    static int behind;
    static int inFront;

    public void drawBehind(Graphics g) {
        behind++;
    }

    public void drawInFront(Graphics g) {
        inFront++;
    }

    /**
     * A slime's body, made as the battle makes a monster's (PartyView.update: Animator.create of its animation,
     * a frame sequence from the frame durations). Returns width, height, frame count, first frame's duration,
     * sheet width and height, x, y, sequence length, then the frame after each of 12 steps.
     */
    public static int[] slime() {
        PartyView slime = new PartyView();
        slime.setSide(1);
        slime.engine = BattleScreen.loadCharacter(501, slime);
        slime.setX(30);
        slime.setY(40);
        slime.update();
        Animator a = slime.animation;
        Image sheet = a.contents[0].getImage();
        // Nine header values, then the frame after each of the 12 steps (r[9] to r[20]).
        int[] r = new int[21];
        int[] head = {a.getWidth(), a.getHeight(), a.getFrameCount(), a.getFrameDuration(), sheet.getWidth(),
                sheet.getHeight(), a.getX(), a.getY(), slime.hitFrames.length};
        System.arraycopy(head, 0, r, 0, head.length);
        for (int i = 0; i < 12; i++) {
            // Each update is one step; the frame is read after the step, so r[9] is the frame
            // after the first step.
            a.update();
            r[9 + i] = a.frame;
        }
        return r;
    }

    /**
     * The weak pose (/file/newsprite/2, frames of 300 ms) stepped by time: the frame after a step at once, after
     * a step when the duration has passed, and after another step at once.
     */
    public static int[] byDuration() throws InterruptedException {
        Animator a = Animator.create(2);
        int[] r = new int[3];
        a.update();
        r[0] = a.frame;
        // The 40 ms margin makes sure the next update sees the whole duration as passed.
        Thread.sleep(a.getFrameDuration() + 40);
        a.update();
        r[1] = a.frame;
        // An update right after a change must leave the frame as it is.
        a.update();
        r[2] = a.frame;
        return r;
    }

    /**
     * Plays skill effect 1 over two units, the first struck (highlighted, selected, with a hit animation
     * attached), off screen. Returns the time it took, the calls of drawBehind and drawInFront, the hit animation's
     * x and y, and whether it is detached afterwards.
     */
    public static int[] playEffect() {
        Animator struck = Animator.create(1);
        struck.setPosition(100, 50);
        struck.setCenter(116, 66);
        struck.highlighted = true;
        struck.selected = true;
        Animator hit = Animator.create(4);
        struck.attach(hit);
        Animator other = Animator.create(1);
        other.setCenter(40, 66);
        EffectPlayer player = EffectPlayer.create(1);
        player.setTargets(new Animator[] {struck, other});
        // The counters keep their values between calls, so a stale count would skew this run.
        behind = 0;
        inFront = 0;
        long start = System.currentTimeMillis();
        // Drawing goes to a 240 x 320 off-screen image, so nothing reaches the display.
        player.play(RPGMIDlet.canvas, Image.createImage(240, 320).getGraphics(), new AnimationProbe());
        // Elapsed milliseconds fit in an int here. The last entry is 1 only when nothing is
        // attached any more.
        return new int[] {(int) (System.currentTimeMillis() - start), behind, inFront, hit.getX(), hit.getY(),
                struck.getAttached() == null ? 1 : 0};
    }

    /**
     * A monster's hit tint and death flash: draws it tinted (are its sheets the plain ones afterwards?), then
     * ends its flash. Returns sheet kept, shown while flashing, shown after, tinted after, tint after.
     */
    public static int[] tintAndFlash() {
        Animator a = Animator.create(1);
        // Kept so that, after the tinted draw, the sheet can be compared by reference.
        Image plain = a.contents[0].getImage();
        a.setFlag(true);
        a.setTint(0x80FF4040);
        a.draw(Image.createImage(240, 320).getGraphics());
        // Identity, not pixels: 1 only if the tinted draw left the same Image object in place.
        int kept = a.contents[0].image == plain ? 1 : 0;
        a.setFlashing(true);
        int during = a.isActive() ? 1 : 0;
        a.setFlashing(false);
        return new int[] {kept, during, a.isActive() ? 1 : 0, a.tinted ? 1 : 0, a.tint};
    }
}
