/*
 * Loads each numbered image on first use and keeps it in a static Hashtable, so later draws reuse
 * it. draw either blits the whole image or cuts one square frame out of the strip.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws the numbered sprites from the images /NUMBER.png. Frames are squares as high as the
 * image, laid out left to right.
 */
public class SpriteDrawer {
    private static final Hashtable images = new Hashtable();

    /**
     * frame -1 draws the whole image, frame n >= 1 the n-th frame of it.
     */
    public static void draw(final Graphics g, final int sprite, final int frame, final int x, final int y, final int anchor) {
        final Image image = load(sprite);
        if (frame == -1) {
            g.drawImage(image, x, y, anchor);
        } else {
            final int size = image.getHeight();
            // Frames count from 1: on an image 16 px high, frame 3 starts at x = 32.
            g.drawRegion(image, (frame - 1) * size, 0, size, size, Sprite.TRANS_NONE, x, y, anchor);
        }
    }

    private static Image load(final int sprite) {
        final Integer key = new Integer(sprite);
        Image image = (Image) images.get(key);
        if (image == null) {
            try {
                image = Image.createImage("/" + sprite + ".png");
            } catch (java.io.IOException ex) {
                // A missing image becomes an unchecked exception at draw time rather than at
                // startup.
                throw new RuntimeException(ex.getMessage());
            }
            images.put(key, image);
        }
        return image;
    }
}
