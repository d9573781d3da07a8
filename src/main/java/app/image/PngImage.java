/*
 * Keeps a PNG file's bytes in memory so the colours in its PLTE palette chunk can be read or
 * changed before decoding. setData, loadResource or patchResource fill data, and parseChunks then
 * locates the palette. The pixel methods treat each 3-byte palette entry as one 0xRRGGBB value.
 * toImage rewrites the palette chunk's CRC, decodes the image and releases data, so the object
 * must be filled again before further use.
 */
package app.image;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class PngImage {
    public static byte[] EMPTY_BYTES = new byte[0];

    private byte[] data;
    /**
     * Offset of the first palette byte, just past the PLTE chunk's length and type fields.
     */
    private int pixelStart;
    /**
     * Offset of the PLTE chunk's 4-byte CRC, directly after its data.
     */
    private int crcOffset;
    /**
     * Number of palette entries, which is the PLTE data length divided by 3.
     */
    private int pixelCount;

    public void setData(byte[] data) {
        this.data = data;
        parseChunks();
    }

    public void loadResource(String path) {
        InputStream input = null;
        ByteArrayOutputStream buffer = null;

        try {
            input = Runtime.getRuntime().getClass().getResourceAsStream(path);
            if (input == null) {
                System.out.println(new StringBuffer().append(path).append("no find").toString());
            }

            buffer = new ByteArrayOutputStream();

            int value;
            while ((value = input.read()) != -1) {
                buffer.write(value);
            }

            setData(buffer.toByteArray());
            input.close();
            buffer.close();
        } catch (IOException ignore) {
        }
    }

    /**
     * Reads the whole resource, then overwrites patch.length bytes starting at offset before
     * parsing, so a patch can change the palette or any other bytes; it must fit inside the file.
     */
    public void patchResource(String path, int offset, byte[] patch) {
        InputStream input = null;
        ByteArrayOutputStream buffer = null;

        try {
            input = Runtime.getRuntime().getClass().getResourceAsStream(path);
            if (input == null) {
                System.out.println(new StringBuffer().append(path).append("no find").toString());
            }

            buffer = new ByteArrayOutputStream();

            int value;
            while ((value = input.read()) != -1) {
                buffer.write(value);
            }

            byte[] bytes = buffer.toByteArray();
            for (int i = 0; i < patch.length; i++) {
                bytes[offset + i] = patch[i];
            }

            setData(bytes);
            buffer.close();
            input.close();
        } catch (IOException ignore) {
        }
    }

    /**
     * Overwrites the palette entries in order, one int per entry; the array length must equal
     * pixelCount.
     */
    public void writePixels(int[] values) {
        if (values == null) {
            throw new NullPointerException();
        }

        if (values.length != pixelCount) {
            throw new IllegalArgumentException();
        }

        for (int i = 0, offset = pixelStart; i < values.length; i++, offset += 3) {
            data[offset] = (byte) ((values[i] >> 16) & 0xFF);
            data[offset + 1] = (byte) ((values[i] >> 8) & 0xFF);
            data[offset + 2] = (byte) (values[i] & 0xFF);
        }
    }

    public int getPixelCount() {
        return pixelCount;
    }

    /**
     * Copies raw bytes at an absolute file offset with no range or chunk checks.
     */
    public void writeBytes(int offset, byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            data[offset + i] = bytes[i];
        }
    }

    public void setPixel(int index, int value) {
        if (index < 0 || index >= pixelCount) {
            throw new IllegalArgumentException();
        }

        int offset = pixelStart + index * 3;
        data[offset] = (byte) ((value >> 16) & 0xFF);
        data[offset + 1] = (byte) ((value >> 8) & 0xFF);
        data[offset + 2] = (byte) (value & 0xFF);
    }

    /**
     * Only the first matching entry changes because of the break; with two magenta entries, search
     * 0xFF00FF changes only the lower-index one.
     */
    public void replacePixel(int search, int replace) {
        byte r = (byte) ((search >> 16) & 0xFF);
        byte g = (byte) ((search >> 8) & 0xFF);
        byte b = (byte) (search & 0xFF);

        for (int i = 0, offset = pixelStart; i < pixelCount; i++, offset += 3) {
            if (r == data[offset] && g == data[offset + 1] && b == data[offset + 2]) {
                data[offset] = (byte) ((replace >> 16) & 0xFF);
                data[offset + 1] = (byte) ((replace >> 8) & 0xFF);
                data[offset + 2] = (byte) (replace & 0xFF);
                break;
            }
        }
    }

    /**
     * Bytes 0x12, 0x34 and 0x56 give 0x123456; the 0xFF masks stop sign extension.
     */
    public int getPixel(int index) {
        if (index < 0 || index >= pixelCount) {
            throw new IllegalArgumentException();
        }

        int offset = pixelStart + index * 3;
        int value = (data[offset] & 0xFF) << 16;
        value |= (data[offset + 1] & 0xFF) << 8;
        return value | (data[offset + 2] & 0xFF);
    }

    public Image toImage() {
        writeCrc();

        // Image.createImage decodes the whole buffer, which must already carry the updated CRC.
        Image image = Image.createImage(data, 0, data.length);
        data = null;
        return image;
    }

    private void parseChunks() {
        // Chunks begin right after the 8-byte PNG signature.
        int offset = 8;
        // Skip chunks (length + type + data + crc) until the "PLTE" chunk
        while (data[offset + 4] != 0x50 || data[offset + 5] != 0x4C || data[offset + 6] != 0x54
                || data[offset + 7] != 0x45) {
            // A 13-byte IHDR at offset 8 moves the offset to 8 + 13 + 12 = 33.
            offset += readChunkLength(offset) + 12;
        }

        int length = readChunkLength(offset);
        // A 768-byte palette gives 256 entries.
        pixelCount = length / 3;
        pixelStart = offset + 8;
        crcOffset = offset + 8 + length;
    }

    private int readChunkLength(int offset) {
        int value = (data[offset] & 0xFF) << 24;
        value |= (data[offset + 1] & 0xFF) << 16;
        value |= (data[offset + 2] & 0xFF) << 8;
        return value | (data[offset + 3] & 0xFF);
    }

    private void writeCrc() {
        int length = pixelCount * 3;
        // CRC covers the chunk type and the chunk data
        int crc = Crc32.compute(data, pixelStart - 4, length + 4);
        // The CRC is stored big-endian, most significant byte first, as PNG requires.
        data[crcOffset] = (byte) ((crc >> 24) & 0xFF);
        data[crcOffset + 1] = (byte) ((crc >> 16) & 0xFF);
        data[crcOffset + 2] = (byte) ((crc >> 8) & 0xFF);
        data[crcOffset + 3] = (byte) (crc & 0xFF);
    }
}
