/*
 * Static helpers for full-screen effects shared by screen subclasses. Two scrollers move text
 * lines or an image up from y 200 until they are off screen. Three loops stack a solid-colour
 * pixel buffer over the display several times per frame. A PNG routine rewrites a palette and its
 * CRC-32. All drawing goes through GameHub.GameDisplay's graphics, positioned by TitleScreen
 * offsets and paced with TitleScreen.sleepMillis, and subclasses inherit the byte mode field and
 * the constant codes.
 */
package game;

import current.RPGMIDlet;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ScreenUtil {

    /**
     * Per-instance mode code; LoadTask sets it to 2.
     */
    byte mode;
    static final byte TYPE_P = 0;
    static final byte TYPE_BYTE = 1;
    static final byte TYPE_PIPE = 2;
    static final byte TYPE_H = 3;
    static final byte TYPE_K = 4;
    static final byte TYPE_I = 5;
    static final byte TYPE_DO = 6;
    static final byte TYPE_HH = 7;
    static final byte TYPE_X = 8;
    static final byte TYPE_Y = 9;
    static final byte TYPE_D = 10;
    static final byte TYPE_Z = 11;
    static final byte TYPE_CHAR = 12;
    static final byte TYPE_C = 13;
    static final byte TYPE_T = 14;
    static final byte TYPE_O = 15;
    static final byte TYPE_M = 16;
    static final byte TYPE_G = 17;
    static final byte TYPE_V = 18;
    static final byte TYPE_A = 19;
    static final byte TYPE_S = 20;
    static final byte TYPE_F = 21;
    static final byte TYPE_N = 22;
    static final byte TYPE_B = 23;
    static final byte TYPE_I2 = 24;
    static final byte TYPE_CASE = 25;
    static final byte TYPE_VOID = 26;
    static final byte TYPE_D3 = 27;
    static final byte TYPE_Q = 28;
    static final byte TYPE_W = 29;
    static final byte TYPE_G2 = 30;
    static final byte TYPE_L = 31;
    static final byte TYPE_E = 32;
    static final byte TYPE_J = 33;
    static final byte TYPE_F2 = 34;
    static final byte TYPE_C3 = 35;
    static final byte TYPE_TRY = 36;
    static final byte TYPE_NULL = 37;
    static final byte TYPE_S2 = 38;
    static final byte TYPE_LONG = 39;
    static final byte TYPE_R = 40;
    static final byte TYPE_M2 = 41;
    static final byte TYPE_NEW = 42;
    static final byte TYPE_B2 = 43;
    static final byte TYPE_O2 = 44;
    static final byte TYPE_A3 = 45;
    static final byte TYPE_GOTO = 46;
    static final byte TYPE_E2 = 47;
    static final byte TYPE_INT = 48;
    static final byte TYPE_FOR = 49;
    static final byte LEVEL_Q = 0;
    static final byte LEVEL_U = 1;
    static final byte LEVEL_L = 2;
    static final byte LEVEL_R = 3;
    static final byte LEVEL_K = 4;
    static final byte LEVEL_ELSE = 5;
    static final byte KIND_T = 0;
    static final byte KIND_J = 1;
    static final byte KIND_IF = 2;
    static StringBuffer sBuffer = new StringBuffer();

    /**
     * Scrolls the lines up one pixel per 20 ms frame from y 200 until the whole block is above the
     * top: for example, 5 lines of height 12 give endY -60, so 260 frames. A key press returns at
     * once, skipping the sound update and the 2 s pause at the end.
     */
    public static void drawTextLines(String[] lines) {
        GameHub.GameDisplay.beginFrame();
        int charWidth = TitleScreen.charWidth;
        int lineHeight = TitleScreen.lineHeight;
        int lineCount = lines.length;
        int endY = -lineHeight * lineCount;

        // the scroll position only advances while no key prompt is shown
        for(int scrollY = 200; scrollY > endY; ) {
            // While the key prompt is up, each pass only redraws the prompt with argument 99, so
            // scrollY and the frame timing resume where they stopped.
            if (RPGMIDlet.waitingForKey) {
                RPGMIDlet.showPressKeyScreen(99);
            } else {
                TitleScreen.fillScreen(GameHub.GameDisplay.graphics, 0);
                GameHub.GameDisplay.graphics.setColor(16777215);

                for(int line = 0; line < lineCount; ++line) {
                    if (line == lineCount - 1) {
                        GameHub.GameDisplay.graphics.drawString(lines[line], TitleScreen.offsetX + charWidth, TitleScreen.offsetY + lineHeight * line + scrollY, 0);
                    } else {
                        GameHub.GameDisplay.graphics.drawString(lines[line], TitleScreen.offsetX + charWidth, TitleScreen.offsetY + lineHeight * line + scrollY, 0);
                    }
                }

                GameHub.GameDisplay.graphics.setColor(0);
                // Black bands over the top 15 pixels and from offsetY + 185 downward mask lines
                // entering and leaving the 200-pixel scroll window.
                GameHub.GameDisplay.graphics.fillRect(TitleScreen.offsetX, 0, 176, TitleScreen.offsetY + 15);
                GameHub.GameDisplay.graphics.fillRect(TitleScreen.offsetX, TitleScreen.offsetY + 200 - 15, 176, TitleScreen.offsetY + 15 + TitleScreen.canvasHeight - TitleScreen.screenHeight);
                TitleScreen.clearLowerArea(GameHub.GameDisplay.graphics);
                --scrollY;
                GameHub.GameDisplay.canvas.flushGraphics();
                // Any held key ends the scroll immediately.
                if (GameHub.GameDisplay.getKeyStates() != 0) {
                    return;
                }

                TitleScreen.sleepMillis(20);
            }

        }
        Level.updateSound(false, 0);
        TitleScreen.sleepMillis(2000);

    }

    /**
     * Same scroll as drawTextLines, but for an image loaded from path at 33 ms per frame, with no
     * sound update at the end. It runs 200 plus the image height frames unless a key is pressed.
     */
    public static void drawImageFrame(String path) {
        GameHub.GameDisplay.beginFrame();
        Image image = null;

        try {
            image = Image.createImage(path);
        } catch (IOException e) {
            ;
        }

        int endY = -image.getHeight();

        // the scroll position only advances while no key prompt is shown
        for(int scrollY = 200; scrollY > endY; ) {
            if (RPGMIDlet.waitingForKey) {
                RPGMIDlet.showPressKeyScreen(1);
            } else {
                TitleScreen.fillScreen(GameHub.GameDisplay.graphics, 0);
                GameHub.GameDisplay.graphics.drawImage(image, TitleScreen.offsetX, TitleScreen.offsetY + scrollY, 0);
                GameHub.GameDisplay.graphics.setColor(0);
                GameHub.GameDisplay.graphics.fillRect(TitleScreen.offsetX, 0, 176, TitleScreen.offsetY + 15);
                GameHub.GameDisplay.graphics.fillRect(TitleScreen.offsetX, TitleScreen.offsetY + 200 - 15, 176, TitleScreen.offsetY + 15 + TitleScreen.canvasHeight - TitleScreen.screenHeight);
                TitleScreen.clearLowerArea(GameHub.GameDisplay.graphics);
                --scrollY;
                GameHub.GameDisplay.canvas.flushGraphics();
                if (GameHub.GameDisplay.getKeyStates() != 0) {
                    return;
                }

                TitleScreen.sleepMillis(33);
            }

        }
        TitleScreen.sleepMillis(2000);

    }

    /**
     * Redraws the world each frame and stacks the buffer over it steps - step times, so the
     * overlay thins from steps layers down to one. For example, steps 3 gives 3, 2, then 1 layers,
     * followed by a final frame with no overlay.
     */
    public static void renderRows(int steps) {
        // The buffer is filled with the display's clear colour before any frame is drawn.
        fillArray(GameHub.GameDisplay.blendBuffer, GameHub.GameDisplay.clearColor);

        for(int step = 0; step < steps; ++step) {
            GameHub.GameDisplay.renderWorld();

            for(int layer = step; layer < steps; ++layer) {
                drawPixels(TitleScreen.offsetX, TitleScreen.offsetY, GameHub.GameDisplay.graphics, GameHub.GameDisplay.blendBuffer);
            }

            GameHub.GameDisplay.flushScreen();
            TitleScreen.sleepMillis(33);
        }

        GameHub.GameDisplay.renderWorld();
        GameHub.GameDisplay.flushScreen();
    }

    /**
     * Same sequence as renderRows, but the overlay uses the given colour instead of the display's
     * clear colour.
     */
    public static void renderRowsWithGap(int steps, int color) {
        fillArray(GameHub.GameDisplay.blendBuffer, color);

        for(int step = 0; step < steps; ++step) {
            GameHub.GameDisplay.renderWorld();

            for(int layer = step; layer < steps; ++layer) {
                drawPixels(TitleScreen.offsetX, TitleScreen.offsetY, GameHub.GameDisplay.graphics, GameHub.GameDisplay.blendBuffer);
            }

            GameHub.GameDisplay.flushScreen();
            TitleScreen.sleepMillis(33);
        }

        GameHub.GameDisplay.renderWorld();
        GameHub.GameDisplay.flushScreen();
    }

    /**
     * The world is never redrawn here, so layers pile onto the previous frame: step k adds k more,
     * for example 0, 1, 2, 3 for steps 4. The screen then ends filled with colour 0.
     */
    public static void renderTriangle(int steps) {
        fillArray(GameHub.GameDisplay.blendBuffer, GameHub.GameDisplay.clearColor);

        for(int step = 0; step < steps; ++step) {
            for(int layer = 0; layer < step; ++layer) {
                drawPixels(TitleScreen.offsetX, TitleScreen.offsetY, GameHub.GameDisplay.graphics, GameHub.GameDisplay.blendBuffer);
            }

            GameHub.GameDisplay.flushScreen();
            TitleScreen.sleepMillis(33);
        }

        TitleScreen.fillScreen(GameHub.GameDisplay.graphics, 0);
        GameHub.GameDisplay.flushScreen();
    }

    /**
     * Only values[0] is compared, so the array is assumed to be filled uniformly already. If its
     * first entry matches, later entries are left as they are; otherwise the loop fills from the
     * end down to index 0.
     */
    public static void fillArray(int[] values, int value) {
        if (values[0] != value) {
            for(int index = values.length - 1; index >= 0; --index) {
                values[index] = value;
            }
        }

    }

    // Sets every entry of the PNG's PLTE chunk to one colour and rewrites the chunk's CRC.
    public static void patchPaletteChecksum(byte[] png, int color) {
        try {
            // The scan keeps the last match of the chunk type bytes. The offset points at the
            // type, with the four-byte length just before it and the data just after.
            int plteOffset = 0;
            // The CRC register starts at all ones and first takes the four type bytes, since a PNG
            // chunk CRC covers type and data but not the length.
            int crc = -1;

            for(int pos = 0; pos < png.length; ++pos) {
                if (png[pos] == 80 && png[pos + 1] == 76 && png[pos + 2] == 84 && png[pos + 3] == 69) {
                    plteOffset = pos;
                }
            }

            for(int n = 0; n < 4; ++n) {
                crc = crcUpdate(png[plteOffset + n], crc);
            }

            // The length is assembled big-endian, and each & 255 stops the signed byte from
            // sign-extending into the upper bits.
            int length = (png[plteOffset - 4] & 255) << 24 | (png[plteOffset - 3] & 255) << 16 | (png[plteOffset - 2] & 255) << 8 | png[plteOffset - 1] & 255;

            // Each of the length / 3 palette entries gets the colour's red, green and blue, and
            // the CRC takes each new byte in order. For example, length 48 gives 16 entries.
            for(int entry = 0; entry < length / 3; ++entry) {
                int red = color >> 16 & 255;
                int green = color >> 8 & 255;
                int blue = color & 255;
                png[plteOffset + 4 + entry * 3] = (byte)red;
                png[plteOffset + 4 + entry * 3 + 1] = (byte)green;
                png[plteOffset + 4 + entry * 3 + 2] = (byte)blue;
                int crcRed = crcUpdate(png[plteOffset + 4 + entry * 3], crc);
                int crcGreen = crcUpdate(png[plteOffset + 4 + entry * 3 + 1], crcRed);
                crc = crcUpdate(png[plteOffset + 4 + entry * 3 + 2], crcGreen);
            }

            // Final inversion of the register; the four CRC bytes are written big-endian directly
            // after the data, at plteOffset + 4 + length.
            crc = ~crc;
            png[plteOffset + 4 + length] = (byte)(crc >> 24);
            png[plteOffset + 4 + length + 1] = (byte)(crc >> 16);
            png[plteOffset + 4 + length + 2] = (byte)(crc >> 8);
            png[plteOffset + 4 + length + 3] = (byte)crc;
        } catch (Exception e) {
            ;
        }

    }

    // One byte step of the reflected CRC-32.
    public static int crcUpdate(byte value, int crc) {
        // Only the low 8 bits of the byte are mixed in; & 255 keeps a negative byte from setting
        // the upper bits.
        crc ^= value & 255;

        for(int bit = 0; bit < 8; ++bit) {
            if ((crc & 1) != 0) {
                // The constant is the reflected CRC-32 polynomial written as a signed int, and >>>
                // shifts in zeros regardless of sign.
                crc = crc >>> 1 ^ -306674912;
            } else {
                crc >>>= 1;
            }
        }

        return crc;
    }

    /**
     * Draws a screenWidth by screenHeight block from the buffer with alpha processing on, so a
     * translucent colour blends with what is already drawn, and repeated calls strengthen the
     * overlay.
     */
    public static void drawPixels(int x, int y, Graphics graphics, int[] pixels) {
        graphics.drawRGB(pixels, 0, 0, 0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight, true);
    }
}
