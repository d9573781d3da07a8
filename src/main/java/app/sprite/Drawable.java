package app.sprite;

import javax.microedition.lcdui.Graphics;

public interface Drawable {
    void drawFront(Graphics g);
    void drawBack(Graphics g);
}
