/*
 * Describes one image resource: a name, a list of rectangles and an optional byte patch, all read
 * from a binary stream. getImage loads the image from /images/man/ plus the name on first call and
 * caches it in image. With no patch the image is decoded directly; otherwise PngImage overwrites
 * bytes of the file at patchOffset before decoding. load opens the resource at prefix plus id and
 * returns null if it is absent.
 */
package app.image;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ImageContent {
    String name;
    public ImageRect[] rects;
    public int patchOffset;
    public byte[] patchData;
    public Image image;

    public ImageContent(DataInputStream input) {
        read(input);
    }

    public void read(DataInputStream input) {
        try {
            name = input.readUTF();
            rects = new ImageRect[(input.readShort())];
            for (int i = 0; i < rects.length; i++) {
                rects[i] = new ImageRect(input);
            }

            // A boolean says whether a patch follows, stored as an int offset, an int length and
            // then that many bytes.
            if (input.readBoolean()) {
                patchOffset = input.readInt();
                patchData = new byte[(input.readInt())];
                for (int i = 0; i < patchData.length; i++) {
                    patchData[i] = input.readByte();
                }
            }
        } catch (IOException ignore) {
        }
    }

    /**
     * On an IOException it prints the name and returns the still-null image, so a later call tries
     * again.
     */
    public Image getImage() {
        try {
            if (image == null) {
                if (patchData == null) {
                    image = Image.createImage(new StringBuffer().append("/images/man/").append(name).toString());
                } else {
                    PngImage png = new PngImage();
                    png.patchResource(new StringBuffer().append("/images/man/").append(name).toString(),
                            patchOffset, patchData);
                    image = png.toImage();
                }
            }
        } catch (IOException ex) {
            System.out.println(new StringBuffer().append(name).append("").toString());
        }

        return image;
    }

    public static ImageContent load(int id, String prefix) {
        InputStream stream = Runtime.getRuntime().getClass().getResourceAsStream(new StringBuffer().append(prefix).append(id).toString());
        DataInputStream data = null;
        ImageContent content = null;

        if (stream != null) {
            data = new DataInputStream(stream);
            content = new ImageContent(data);
        } else {
            System.out.println(new StringBuffer().append("imagecontent error ").append(id).toString());
        }

        // If the stream was missing, close on the null reference throws and the catch absorbs it.
        try {
            data.close();
            data = null;
        } catch (Exception ignore) {
        }

        return content;
    }
}
