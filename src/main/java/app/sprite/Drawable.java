/*
 * Lets an object paint itself in two passes, behind and in front.
 */
package app.sprite;

import javax.microedition.lcdui.Graphics;

public interface Drawable {
    void drawBehind(Graphics g);
    void drawInFront(Graphics g);
}
