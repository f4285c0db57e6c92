import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A region of an image. Its box is centred on the drawing point, moved by the pivot.
 */
public class SpriteFrame implements Renderable {

    private Image image;
    /** {x, y, w, h} of the region in the image */
    private int[] region;
    private int[] bounds;

    /** A null region is the whole image. */
    public SpriteFrame(int px, int py, Image image, int[] region, int[] unused) {
        this.image = image;
        if (region == null) {
            // A null image with no region gives an empty box, and paintAt then draws nothing.
            region = image == null ? new int[4] : new int[]{0, 0, image.getWidth(), image.getHeight()};
        }
        this.region = region;
        setPivot(px, py);
    }

    public void setPivot(int px, int py) {
        // Halving uses integer division. Example: width 5 with pivot 0 gives left -2, so the extra
        // pixel lies right of the point.
        bounds = new int[]{px - region[2] / 2, py - region[3] / 2, region[2], region[3]};
    }

    public boolean paintAt(Graphics g, int x, int y) {
        if (image == null) {
            return false;
        }
        g.drawRegion(image, region[0], region[1], region[2], region[3], 0, x + bounds[0], y + bounds[1], Graphics.TOP | Graphics.LEFT);
        return true;
    }

    public int[] getBounds() {
        return bounds;
    }
}
