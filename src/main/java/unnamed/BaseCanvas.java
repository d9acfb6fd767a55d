/*
 * Puts every game canvas into full-screen mode on construction. Its static painting helpers leave
 * the Graphics colour black, so callers can draw text afterwards without setting it again.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A full-screen Canvas with the drawing helpers the game screens share.
 */
public abstract class BaseCanvas extends Canvas {
    public BaseCanvas() {
        this.setFullScreenMode(true);
    }

    /**
     * Clears the screen to white and leaves the colour black for the text drawn on it.
     */
    public static void drawBackground(final Graphics g, final int w, final int h) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, w, h);
        g.setColor(0, 0, 0);
    }

    /**
     * Draws text in a framed box centred on x, y.
     */
    public static void drawMessage(final Graphics g, final String text, final int x, final int y) {
        final Font font = g.getFont();
        // The box is 8 px wider and 4 px higher than the text, which leaves 4 px at the sides and
        // 2 px above and below. drawRect uses w - 1 and h - 1 so the frame lies inside the filled
        // area.
        final int w = font.stringWidth(text) + 8;
        final int h = font.getHeight() + 4;
        g.setColor(255, 255, 255);
        g.fillRect(x - w / 2, y - h / 2, w, h);
        g.setColor(0, 0, 0);
        g.drawRect(x - w / 2, y - h / 2, w - 1, h - 1);
        g.drawString(text, x, y - font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }
}
