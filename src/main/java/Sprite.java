import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A strip of equal frames. The resource holds the frame count, frame width and frame height,
 * one byte each, then a PNG of the frames side by side. A palette file holds a PNG PLTE chunk
 * that takes the place of the image's own.
 */
public final class Sprite {
    private static Hashtable loaded = new Hashtable();
    public int width;
    public int height;
    public int frameCount;
    private Image image;

    /**
     * Reads the named sprite, or takes it from data when that is given. kind is the art's kind
     * and does not change how it is read.
     */
    public static Sprite create(String name, int kind, byte[] data, byte[] palette, boolean usePalette) {
        // The cache is keyed by name only. On a hit, data and palette are ignored and the first
        // load's look wins.
        Sprite sprite = (Sprite) loaded.get(name);
        if (sprite != null) {
            return sprite;
        }
        if (data == null) {
            data = readBytes(name, false);
        }
        if (usePalette && palette != null) {
            data = replacePalette(data, palette);
        }
        sprite = new Sprite();
        // & 255 reads the header bytes as 0 to 255.
        sprite.frameCount = data[0] & 255;
        sprite.width = data[1] & 255;
        sprite.height = data[2] & 255;
        sprite.image = Image.createImage(data, 3, data.length - 3);
        loaded.put(name, sprite);
        return sprite;
    }

    /** The whole resource; a missing one gives null when optional, an error otherwise. */
    public static byte[] readBytes(String name, boolean optional) {
        try {
            // A missing resource gives null here. The read then throws, and the catch below
            // handles it.
            InputStream in = Sprite.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // read gives -1 at the end. Stopping on 0 as well ends the loop then too.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            if (optional) {
                return null;
            }
            throw new RuntimeException("missing resource " + name);
        }
    }

    /** Forgets the loaded sprites, so that they can be freed. */
    public static void releaseAll() {
        // Sprites made before this stay usable; a later create reads them afresh.
        loaded.clear();
    }

    public final void draw(Graphics g, int frame, int x, int y) {
        // Frame n starts n * width px into the strip, so frame must be below frameCount.
        g.drawRegion(this.image, frame * this.width, 0, this.width, this.height, javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private static byte[] replacePalette(byte[] data, byte[] palette) {
        // chunks start after the 3 header bytes and the 8 byte PNG signature
        int at = 11;
        while (at + 8 <= data.length) {
            // Big-endian data length. A chunk takes length + 12 bytes: length, type and CRC of 4
            // bytes each.
            int length = (data[at] & 255) << 24 | (data[at + 1] & 255) << 16 | (data[at + 2] & 255) << 8 | data[at + 3] & 255;
            if (data[at + 4] == 'P' && data[at + 5] == 'L' && data[at + 6] == 'T' && data[at + 7] == 'E') {
                // The palette file replaces the whole chunk, so it must hold its own length, type
                // and CRC. E.g. 48 bytes of PLTE data occupy 60 bytes here.
                byte[] out = new byte[data.length - (length + 12) + palette.length];
                System.arraycopy(data, 0, out, 0, at);
                System.arraycopy(palette, 0, out, at, palette.length);
                System.arraycopy(data, at + length + 12, out, at + palette.length, data.length - at - length - 12);
                return out;
            }
            at += length + 12;
        }
        // Without a PLTE chunk the image keeps its own colours.
        return data;
    }
}
