/*
 * A Renderable that fills its box, offset from the drawing point, with one RGB colour given as a
 * three-value array.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A rectangle filled with one colour; with no colour it draws nothing.
 */
public class ViewPort implements Renderable {

    private int[] bounds;
    private int[] color;

    public ViewPort(int x, int y, int w, int h) {
        bounds = new int[]{x, y, w, h};
    }

    public void setColors(int[] rgb) {
        color = rgb;
    }

    public boolean paintAt(Graphics g, int x, int y) {
        // With no colour, nothing is drawn and false is returned, though getBounds still reports
        // the box.
        if (color == null) {
            return false;
        }
        g.setColor(color[0], color[1], color[2]);
        g.fillRect(x + bounds[0], y + bounds[1], bounds[2], bounds[3]);
        return true;
    }

    public int[] getBounds() {
        return bounds;
    }
}
