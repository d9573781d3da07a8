/*
 * A sprite frame is read from a stream as a sheet index, a region index and a transform, and is
 * drawn through an animator's image contents. The draw step looks up the region rectangle, mirrors
 * the x offset against the animator width when asked, and folds the mirror into the MIDP
 * transform. The region is drawn only when its top-left lands near enough to the clip.
 */
package app.sprite2;

import app.image.ImageContent;
import app.image.ImageRect;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class SpriteFrame {
	public byte sheetIndex;
	public short regionIndex;
	public byte transform;

	
	public SpriteFrame(DataInputStream in) { this.readFrom(in); }
	/**
	 * Reads a byte, a short and a byte in that order. Any exception is swallowed, so fields keep
	 * their earlier values, which are 0 on a fresh object.
	 */
	public void readFrom(DataInputStream in) {
		try {
			this.sheetIndex = in.readByte();
			this.regionIndex = in.readShort();
			this.transform = in.readByte();
		} catch (Exception e) {}
	}

	
	public void draw(Graphics g, Animator animator, int x, int y, int offsetX, int offsetY, int mirror) {
        int anchor = 0;
        ImageContent content = animator.contents[this.sheetIndex];
        ImageRect rect = content.rects[this.regionIndex];
        int drawX;
        if (mirror == 2) {
            // Transforms 4 to 7 are the MIDP quarter-turn transforms, which swap width and height
            // on screen, so the mirrored x uses the rect height for them.
            if (this.transform != 4 && this.transform != 7 && this.transform != 6 && this.transform != 5) {
                drawX = animator.getWidth() - offsetX - rect.width;
            } else {
                drawX = animator.getWidth() - offsetX - rect.height;
            }
        } else {
            drawX = offsetX;
        }

        int drawTransform;
        if (mirror == 0) {
            drawTransform = this.transform;
        } else if (this.transform != 4 && this.transform != 7 && this.transform != 6 && this.transform != 5) {
            // For transform 3 with mirror 2 this gives 2^2^3^2 = 1.
            drawTransform = mirror ^ 2 ^ this.transform ^ 2;
        } else {
            drawTransform = this.transform ^ 2 ^ mirror;
        }

        if (this.isOnClip(g, drawX + x, offsetY + y, rect.width, rect.height)) {
        	g.drawRegion(content.getImage(), rect.x, rect.y, rect.width, rect.height, drawTransform, drawX + x, offsetY + y, 0);
        }
    }

	boolean isOnClip(Graphics g, int px, int py, int w, int h) {
        // A region counts as visible when its top-left lies inside the clip widened by w to the
        // left and h upward.
        return px >= g.getClipX() - w && px < g.getClipX() + g.getClipWidth() && py >= g.getClipY() - h && py < g.getClipY() + g.getClipHeight();
    }
	
	
}
