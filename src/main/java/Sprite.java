import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image with its size, drawn whole or by region.
 */
public final class Sprite {
    public Image image = null;
    public int width = 0;
    public int height = 0;

    public Sprite(Image image) {
        this.image = image;
        this.width = image.getWidth();
        this.height = image.getHeight();
    }

    public final void draw(Graphics g, int x, int y, int anchor) {
        g.drawImage(this.image, x, y, anchor);
    }

    // transform takes the numbers of javax.microedition.lcdui.game.Sprite, 2 being the mirror
    public final void drawRegion(Graphics g, int x, int y, int srcX, int srcY, int w, int h, int transform) {
        g.drawRegion(this.image, srcX, srcY, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Opens the whole area for drawing again: the clip becomes the given rectangle
    public static void fillArea(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }
}
