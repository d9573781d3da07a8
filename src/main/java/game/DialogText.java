/*
 * Reads one dialog definition from a data stream, then types its text onto a speak frame over the
 * rendered world, one character at a time, page by page. The constructor fills the fields, and
 * playText must run after it. playText loads the images, substitutes counter values into the text,
 * and works out the layout fields (topY, contentX, contentY, titleY, the line Ys and the per-line
 * limits). It then calls drawPage repeatedly; drawPage reads those layout fields. When drawPage
 * reports that the lines are full, playText waits for a key and starts the next page at the
 * current index; after the last character it waits for any key.
 */
package game;

import current.RPGMIDlet;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public class DialogText extends ScreenUtil{

    String markup; //original text; values to insert are written as #index#
    String text; //text after the #index# values were substituted
    int colorRanges[][]; //contains indexes of text and colors to apply for these indexes - array of {color,startIdx,endIdx}
    int frameDelay; //milliseconds between adding each char. If 0 - chars are added without delay.
    boolean parseMarkup; //true - if #index# values should be substituted
    boolean showBorder; //true - if the speak frame border should be displayed
    int alignY; //0-top 1-middle 2-bottom
    int boxType; //0 - text only; 1 - image left of the text; 2 - image above the frame; 3 - image inside the frame
    boolean hasTitle; //true - if there should be a title on screen
    String titleText; //title string
    int titleColor; //title color (RGB)
    int titleShadowColor; //title shadow color (RGB)
    int titleAlign; //0,1,2 - title on top, middle or bottom
    String imageName; //image file name under /images/
    Image image; //loaded image for imageName
    /**
     * When true, loadImages mirrors both images horizontally and drawPage mirrors image2's x
     * offset inside the main image.
     */
    boolean mirror;
    boolean hasSecondImage; //true - if a second image is drawn over the first one
    String imageName2; //second image file name under /images/
    Image image2; //loaded image for imageName2
    int image2X, image2Y; //offsets for image2
    final int padding = 4; //pixels from each side of a screen for 1 line of text 
    int alignX; //0-left;1-center;2-right
    /**
     * Read only for box type 3; when set, playText uses the full-width text layout, and with
     * titleAlign 2 it puts the title above the frame.
     */
    boolean flipped;
    /**
     * Layout values set by playText and read by drawPage, so drawPage gives meaningful output only
     * after playText has computed them.
     */
    int topY, contentX, contentY, titleY;
    /**
     * Baselines of the three text lines, one lineHeight apart and starting 5 px below topY.
     */
    int line0Y, line1Y, line2Y;
    int charsPerLine, charsPerLine1, charsPerLine2;
    /**
     * Visible lines per page, used by drawPage to detect a full page and by the fire skip to find
     * the page end.
     */
    int maxLines = 3;
    int magicValue = 3292199;
    int spare;

    //reads the dialog definition from the stream
    DialogText(DataInputStream txtFile) {
        mode = 1;
        // Any IOException ends parsing silently, so every field not yet read keeps its default
        // value.
        try {
            // The range count is one signed byte; each range then follows as three ints in the
            // order color, start index, end index.
            colorRanges = new int[txtFile.readByte()][3];
            for (int q = 0; q < colorRanges.length; q++) {
                colorRanges[q][0] = txtFile.readInt();
                colorRanges[q][1] = txtFile.readInt();
                colorRanges[q][2] = txtFile.readInt();
            }
            markup = txtFile.readUTF();
            frameDelay = txtFile.readInt();
            parseMarkup = txtFile.readBoolean();
            showBorder = txtFile.readBoolean();
            alignY = txtFile.readInt();
            boxType = txtFile.readInt();
            // The bytes after boxType depend on it. Types 1 to 3 share the optional title block
            // and the mirror flag; type 2 adds alignX, and type 3 adds alignX and flipped. Type 0
            // and other values read nothing here.
            switch (boxType) {

                case 1:
                    hasTitle = txtFile.readBoolean();
                    if (hasTitle) {
                        titleText = txtFile.readUTF();
                        titleColor = txtFile.readInt();
                        titleShadowColor = txtFile.readInt();
                        titleAlign = txtFile.readInt();
                    }
                    mirror = txtFile.readBoolean();
                    break;
                case 2:
                    hasTitle = txtFile.readBoolean();
                    if (hasTitle) {
                        titleText = txtFile.readUTF();
                        titleColor = txtFile.readInt();
                        titleShadowColor = txtFile.readInt();
                        titleAlign = txtFile.readInt();
                    }
                    mirror = txtFile.readBoolean();
                    alignX = txtFile.readInt();
                    break;
                case 3:
                    hasTitle = txtFile.readBoolean();
                    if (hasTitle) {
                        titleText = txtFile.readUTF();
                        titleColor = txtFile.readInt();
                        titleShadowColor = txtFile.readInt();
                        titleAlign = txtFile.readInt();
                    }
                    mirror = txtFile.readBoolean();
                    alignX = txtFile.readInt();
                    flipped = txtFile.readBoolean();
                    break;
            }
            // Every nonzero box type, including values outside 1 to 3, goes on to read an image
            // name and the optional second image.
            if (boxType != 0) {
                imageName = txtFile.readUTF();
                hasSecondImage = txtFile.readBoolean();
                if (hasSecondImage) {
                    imageName2 = txtFile.readUTF();
                    image2X = txtFile.readInt();
                    image2Y = txtFile.readInt();
                }
            }
        } catch (IOException e) {
        }
    }

    void loadImages() {
        // sBuffer is shared, so it is cleared before each path "/images/" + name is built.
        sBuffer.delete(0, sBuffer.length());
        sBuffer.append("/images/").append(imageName);
        image = GameHub.GameDisplay.loadImage(sBuffer.toString());
        if (mirror) {
            // createImage with TRANS_MIRROR returns a new horizontally flipped copy, which
            // replaces the loaded image.
            image = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR);
        }
        if (hasSecondImage) {
            sBuffer.delete(0, sBuffer.length());
            sBuffer.append("/images/").append(imageName2);
            image2 = GameHub.GameDisplay.loadImage(sBuffer.toString());
            if (mirror) {
                image2 = Image.createImage(image2, 0, 0, image2.getWidth(), image2.getHeight(), Sprite.TRANS_MIRROR);
            }
        }
    }

    //replaces each #index# in markup by the value at that index and shifts the color ranges to match

    void expandMarkup() {
        // Example: markup "Gold: #3# coins" with counters[3] = 7 and one color range {c, 9, 15}
        // over " coins". The value 7 replaces the 3-char "#3#", so delta = 8 - 5 - 1 = 2 and the
        // range becomes {c, 7, 13}. The text is "Gold: 7 coins".
        StringBuffer fittedString = new StringBuffer("");
        int copyFrom = 0; //first index of markup not copied yet
        int aAfter = markup.length() - 1; //last index of markup
        String val;
        int valpos, aBefore, delta;
        // Starting at -1 makes the first search begin at index 0.
        int oldpos = -1; //closing '#' of the previous value
        // Total length already removed by earlier substitutions; valpos - shift turns a markup
        // index into an index in the output text.
        int shift = 0;
        while (true) {
            // While waitingForKey is set, the loop only shows the press-key screen and retries,
            // making no progress.
            if (RPGMIDlet.waitingForKey) {
                RPGMIDlet.showPressKeyScreen(37);
            } else {
                valpos = markup.indexOf('#', oldpos + 1);
                // With no '#' left, the rest of the markup from copyFrom is appended and the
                // result is final.
                if (valpos == -1) {
                    fittedString.append(markup.substring(copyFrom, aAfter + 1));
                    text = fittedString.toString();
                    return;
                }
                // A value at index 0 has no preceding text, so nothing is copied before it.
                if (valpos == 0) {
                    aBefore = 0;
                } else {
                    aBefore = valpos - 1;
                }
                oldpos = markup.indexOf('#', valpos + 1);
                if (valpos != 0) {
                    fittedString.append(markup.substring(copyFrom, aBefore + 1));
                }
                // The digits between the two '#' are parsed as an index into the config counters,
                // and that counter's value is written in decimal.
                val = String.valueOf(GameHub.GameDisplay.config.counters[Integer.parseInt(markup.substring((valpos + 1), (oldpos)))]);
                fittedString.append(val);
                copyFrom = oldpos + 1;
                aAfter = markup.length() - 1;
                // Markup length of "#index#" minus the length of its value; it is negative when
                // the value is longer.
                delta = oldpos - (valpos - 1) - val.length();
                //offset color ranges indexes. check if index falls after valpos....
                for (int p = 0; p < colorRanges.length; p++) {
                    // A range that contains the value's position only has its end moved; a range
                    // lying wholly after it has both ends moved.
                    if ((valpos - shift >= colorRanges[p][1]) && (valpos - shift < colorRanges[p][2])) {
                        colorRanges[p][2] -= delta;
                    } else if (valpos - shift < colorRanges[p][2]) {
                        colorRanges[p][1] -= delta;
                        colorRanges[p][2] -= delta;
                    }
                }
                shift += delta;
            }
            // text holds the partial result after each substitution.
            text = fittedString.toString();
        }
    }

    //types the text out page by page and waits for a key at the end
    void playText() {
        long aTime = 0;
        long theTime = 0;
        int idx, drawFrom = 0;
        // Starting at 10000 lets the first character appear without waiting whenever frameDelay is
        // at most 10000.
        int frameCycle = 10000;
        int imgWidth = 0, imgHeight = 0;
        if (boxType != 0) {
            loadImages();
            imgWidth = image.getWidth();
            imgHeight = image.getHeight();
        }
        if (parseMarkup) {
            expandMarkup();
        } else {
            text = markup;
        }
        int tlen = 0;
        int cw = TitleScreen.charWidth;
        int fx = 0;
//image, align left
        if (boxType == 1) {
            // Example: screenWidth 176, imgWidth 48, padding 4, charWidth 6 gives tlen = (176 - 48
            // - 8) / 6 = 20 and fx = 48 + (176 - 48 - 120) / 2 = 52, centring the text in the
            // space right of the image.
            tlen = (TitleScreen.screenWidth - imgWidth - (padding << 1)) / cw;
            fx = imgWidth + (TitleScreen.screenWidth - imgWidth - (tlen * cw)) / 2;
        } else if ((boxType == 3) && (!flipped)) {
            switch (alignX) {
                case 0:
                    tlen = (TitleScreen.screenWidth - imgWidth - (padding << 1)) / cw;
                    fx = imgWidth + (TitleScreen.screenWidth - imgWidth - (tlen * cw)) / 2;
                    break;
                case 1:
                    tlen = (TitleScreen.screenWidth - (padding << 1)) / cw;
                    break;
                case 2:
                    tlen = (TitleScreen.screenWidth - imgWidth - (padding << 1)) / cw;
            }
        } else {
            // Box types 0 and 2 and flipped type 3 use the whole width. Example: 176 px and
            // charWidth 6 give tlen 28 and fx (176 - 168) / 2 = 4.
            tlen = (TitleScreen.screenWidth - (padding << 1)) / cw;
            fx = (TitleScreen.screenWidth - (tlen * cw)) / 2;
        }
        // The frame top is set from the frame sprite height; any other alignY value leaves topY
        // unchanged from an earlier call.
        switch (alignY) {
            case 0:
                topY = 0;
                break;
            case 1:
                topY = (TitleScreen.screenHeight - GameHub.GameDisplay.speakFrameSprite.getHeight()) / 2;
                break;
            case 2:
                topY = TitleScreen.screenHeight - GameHub.GameDisplay.speakFrameSprite.getHeight();
                break;
        }
        line0Y = topY + TitleScreen.lineHeight * 0 + 5;
        line1Y = topY + TitleScreen.lineHeight * 1 + 5;
        line2Y = topY + TitleScreen.lineHeight * 2 + 5;
        charsPerLine1
                = charsPerLine = tlen; //characters per line (width)        
        charsPerLine2 = tlen - 1;
        // Type 1 puts the image 3 px below the frame top at the left padding. Type 2 puts it
        // directly above the frame. Type 3 puts its bottom 3 px above the frame's bottom edge.
        // Type 0 leaves these fields unchanged, and drawPage does not use them for it.
        switch (boxType) {
            case 1:
                contentX = padding;//left frame border           
                contentY = topY + 3;
                switch (titleAlign) {
                    case 0:
                        titleY = line0Y;
                        break;
                    case 1:
                        titleY = line1Y;
                        break;
                    case 2:
                        titleY = line2Y;
                        break;
                }
                break;
            case 2:
                switch (alignX) {
                    case 0:
                        contentX = 0;
                        break;
                    case 1:
                        contentX = (TitleScreen.screenWidth - imgWidth) / 2;
                        break;
                    case 2:
                        contentX = (TitleScreen.screenWidth - imgWidth);
                        break;
                }
                contentY = topY - imgHeight;
                switch (titleAlign) {
                    case 0:
                        titleY = contentY;
                        break;
                    case 1:
                        titleY = contentY + (imgHeight - TitleScreen.lineHeight) / 2;
                        break;
                    case 2:
                        titleY = contentY + imgHeight - TitleScreen.lineHeight;
                        break;
                }
                break;
            case 3:
                switch (alignX) {
                    case 0:
                        contentX = 0;
                        break;
                    case 1:
                        contentX = (TitleScreen.screenWidth - imgWidth) / 2;
                        break;
                    case 2:
                        contentX = (TitleScreen.screenWidth - imgWidth);
                        break;
                }
                contentY = topY + GameHub.GameDisplay.speakFrameSprite.getHeight() - 3 - imgHeight;
                switch (titleAlign) {
                    case 0:
                        titleY = contentY;
                        break;
                    case 1:
                        titleY = contentY + (imgHeight - TitleScreen.lineHeight) / 2;
                        break;
                    case 2:
                        if (flipped) {
                            titleY = topY - 3 - TitleScreen.lineHeight;
                        } else {
                            titleY = contentY + imgHeight - TitleScreen.lineHeight;
                        }
                        break;
                }
                break;
        }
        // The wait indicator sits 10 px left of the text's right edge and 13 px above the frame's
        // bottom.
        int drawX = (fx + tlen * cw) - 10;
        int drawY = (topY + GameHub.GameDisplay.speakFrameSprite.getHeight()) - 13;
        // idx is the number of characters revealed; it only grows in the branch that adds a
        // character.
        for (idx = 0; idx < text.length();) {
            if (frameCycle >= frameDelay) { //add chars
                idx++;
                frameCycle = 0;
                aTime = System.currentTimeMillis();
                // Redraws the whole page from drawFrom up to idx; the result is true once all
                // lines are filled.
                boolean aDrawWait = drawPage(text, GameHub.GameDisplay.graphics, image, image2, fx, drawFrom, idx, tlen);
                GameHub.GameDisplay.flushScreen();
                // After the last character the loop ends and control passes to the final wait
                // below.
                if (idx >= text.length()) {
                    break;
                }
                // Page full: the page is redrawn each frame with the wait indicator until a key is
                // down. idx2 moves the indicator 3 px lower after 10 frames and back after 20, so
                // it bobs with a 20-frame cycle.
                if (aDrawWait) { //if screen overflowed with chars
                    int idx2 = 0;
                    GameHub.GameDisplay.beginFrame();
                    int waitY = drawY;
                    // When loaded is true, no key wait happens and the next page starts at once.
                    if (!GameHub.GameDisplay.loaded) {
                        while (GameHub.GameDisplay.getKeyStates() == 0) {
                            if (RPGMIDlet.waitingForKey) {
                                RPGMIDlet.showPressKeyScreen(38);
                                continue;
                            }
                            if (++idx2 > 10) {
                                waitY = drawY + 3;
                            }
                            if (idx2 > 20) {
                                idx2 = 0;
                                waitY = drawY;
                            }
                            aTime = System.currentTimeMillis();
                            drawPage(text, GameHub.GameDisplay.graphics, image, image2, fx, drawFrom, idx, tlen);
                            GameHub.GameDisplay.graphics.drawImage(GameHub.GameDisplay.speakWaitImage, drawX, waitY, 0);
                            GameHub.GameDisplay.flushScreen();
                            throttle(aTime);
                        }
                    }
                    // The next page starts at the first character not yet shown.
                    drawFrom = idx;
                    GameHub.GameDisplay.beginFrame();
                } else {
                    throttle(aTime);
                }
                if (!GameHub.GameDisplay.loaded) {
                    if (GameHub.GameDisplay.getKeyStates() == GameCanvas.FIRE_PRESSED) { //fire skips to the end of the current page
                        // At most one page minus one cell, and no more than the characters
                        // remaining after drawFrom.
                        int lineChars = Math.min((tlen * maxLines - 1), (text.length() - 1 - drawFrom));
                        int skipLines = 0;
                        int facingIdx;
                        for (facingIdx = drawFrom; facingIdx < drawFrom + lineChars; facingIdx++) {
                            skipLines++;
                            if (text.charAt(facingIdx) == '\n') {
                                int atLine;
                                if (skipLines > tlen * (maxLines - 1)) { //if we reached last line
                                    atLine = ((skipLines % tlen) - 1);
                                } else {
                                    atLine = (skipLines % tlen);
                                }
                                skipLines += tlen - atLine;
                            }
                            if (skipLines > (tlen * maxLines - 1)) {
                                break;
                            }
                        }
                        // One less than the stop index, because the next add does idx++ and then
                        // draws through facingIdx. With tlen 20 and no newlines this reveals 59
                        // characters, 20 + 20 + 19, filling the page exactly.
                        idx = facingIdx - 1;
                    }
                }
            } else {
                // Not yet time for a character: sleep out the rest of the frame. Once a whole
                // frame has passed, the elapsed time is added to frameCycle, so characters come
                // about every frameDelay ms. With frameDelay 0, each pass adds one.
                theTime = System.currentTimeMillis() - aTime;
                if (theTime < GameHub.GameDisplay.FRAME_TIME) {
                    try {
                        Thread.sleep((int) (GameHub.GameDisplay.FRAME_TIME - theTime));
                    } catch (Exception e) {
                    }
                } else {
                    frameCycle += theTime;
                    aTime = System.currentTimeMillis();
                }
            }
        }
        // Final page: the full text from drawFrom to the end is redrawn each frame until any key
        // is down.
        int ffirst = 1;
        GameHub.GameDisplay.beginFrame();
        if (!GameHub.GameDisplay.loaded) {
            while (ffirst != 0) {
                if (RPGMIDlet.waitingForKey) {
                    RPGMIDlet.showPressKeyScreen(39);
                    continue;
                }
                aTime = System.currentTimeMillis();
                drawPage(text, GameHub.GameDisplay.graphics, image, image2, fx, drawFrom, text.length(), tlen);
                GameHub.GameDisplay.flushScreen();
                theTime = System.currentTimeMillis() - aTime;
                if (theTime < GameHub.GameDisplay.FRAME_TIME) {
                    try {
                        Thread.sleep((int) (GameHub.GameDisplay.FRAME_TIME - theTime));
                    } catch (Exception e) {
                    }
                }
                if (GameHub.GameDisplay.getKeyStates() != 0) {
                    ffirst = 0;
                }
            }
        }
        // Requests garbage collection once the dialog ends, before a new frame begins.
        System.gc();
        GameHub.GameDisplay.beginFrame();
    }

// draws the world, the frame, the images, the title and a portion of the text; returns true if all lines are filled
// msg - text;p - main image;p2 - second image or null;x - left of the text;from - idx of first char;to - idx after the last char to print;tlen - maximum length of a line
    boolean drawPage(String msg, Graphics g, Image p, Image p2, int x, int from, int to, int tlen) {
        String st = msg;
        int hg = 0; //line of a string
        int si = 0, theport = 0;
        boolean aDrawWait = false;
        // In a two-line layout the limits shift so that the second line is one character shorter.
        if (maxLines == 2) {//two-line layout: the second line is one char shorter
            charsPerLine = tlen;
            charsPerLine1 = tlen - 1;
        }
        int cw = TitleScreen.charWidth;
        // Every call redraws everything from scratch: world, border, images, title and text.
        GameHub.GameDisplay.renderWorld();
        if (showBorder) {
            drawTopBorder(theport, topY);
        }
        if (boxType != 0) {
            g.drawImage(p, contentX, contentY, 0);
            if (p2 != null) {
                if (mirror) {
                    // The main image is mirrored, so image2's x offset is measured from the right
                    // edge of the main image.
                    g.drawImage(p2, contentX + (p.getWidth() - image2X - p2.getWidth()), contentY + image2Y, 0);
                } else {
                    g.drawImage(p2, contentX + image2X, contentY + image2Y, 0);
                }
            }
            if (hasTitle) {
                // The title is drawn four times in the shadow color, 1 px up, down, left and
                // right, then once in the title color, which gives an outline.
                g.setColor(titleShadowColor);
                g.drawString(titleText, contentX + 3, titleY - 1, 0);
                g.drawString(titleText, contentX + 3, titleY + 1, 0);
                g.drawString(titleText, contentX + 3 - 1, titleY, 0);
                g.drawString(titleText, contentX + 3 + 1, titleY, 0);
                g.setColor(titleColor);
                g.drawString(titleText, contentX + 3, titleY, 0);
            }
        }
        for (int z = from; z < to; z++) {
            // The last range that contains z sets the color. A character in no range keeps the
            // current Graphics color, such as the title color.
            for (int p3 = 0; p3 < colorRanges.length; p3++) {
                if ((z >= colorRanges[p3][1]) && (z < colorRanges[p3][2])) {
                    g.setColor(colorRanges[p3][0]);
                }
            }
            // A newline draws nothing and starts the next line, so a newline on the last line also
            // marks the page full.
            if (st.charAt(z) == '\n') { //if current character is line end - change to next line
                hg++;
                si = 0;
            } else if (hg < maxLines) {
                switch (hg) {
                    case 0:
                        g.drawChar(st.charAt(z), x + si * cw, line0Y, 0);
                        si++;
                        if (si >= charsPerLine) {
                            hg++;
                            si = 0;
                        }
                        break;
                    case 1:
                        g.drawChar(st.charAt(z), x + si * cw, line1Y, 0);
                        si++;
                        if (si >= charsPerLine1) {
                            hg++;
                            si = 0;
                        }
                        break;
                    case 2:
                        g.drawChar(st.charAt(z), x + si * cw, line2Y, 0);
                        si++;
                        // si is not reset here, so hg reaches maxLines and the page counts as
                        // full.
                        if (si >= charsPerLine2) {
                            hg++;
                        }
                        break;
                }
            }
        }
        if (hg >= maxLines) {
            aDrawWait = true;
        }
        return aDrawWait;
    }

//draws the speak frame border across the screen width at height yx
    public static void drawTopBorder(int place, int yx) {
        // Frame 0 is drawn at the left, then frame 1 tiles every 14 px across the screen, and
        // frame 2 is drawn at screenWidth - 14.
        GameHub.GameDisplay.speakFrameSprite.setFrame(0);
        GameHub.GameDisplay.speakFrameSprite.setPosition(place, yx);
        GameHub.GameDisplay.speakFrameSprite.paint(GameHub.GameDisplay.graphics);
        GameHub.GameDisplay.speakFrameSprite.setFrame(1);
        while (place < TitleScreen.screenWidth) {
            // While waitingForKey is set, the loop only shows the press-key screen and does not
            // advance place.
            if (RPGMIDlet.waitingForKey) {
                RPGMIDlet.showPressKeyScreen(40);
                continue;
            }
            place += 14;
            GameHub.GameDisplay.speakFrameSprite.setPosition(place, yx);
            GameHub.GameDisplay.speakFrameSprite.paint(GameHub.GameDisplay.graphics);
        }
        GameHub.GameDisplay.speakFrameSprite.setFrame(2);
        GameHub.GameDisplay.speakFrameSprite.setPosition(TitleScreen.screenWidth - 14, yx);
        GameHub.GameDisplay.speakFrameSprite.paint(GameHub.GameDisplay.graphics);
    }

    /**
     * Sleeps out whatever remains of FRAME_TIME since aTime, so each frame lasts at least
     * FRAME_TIME; a frame that already took longer gets no sleep.
     */
    void throttle(long aTime) {
        long theTime = System.currentTimeMillis() - aTime;
        if (theTime < GameHub.GameDisplay.FRAME_TIME) {
            TitleScreen.sleepMillis((int) (GameHub.GameDisplay.FRAME_TIME - theTime));
        }
    }
}
