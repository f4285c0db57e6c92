import javax.microedition.lcdui.Graphics;

/**
 * Something that can be drawn at a given position.
 */
public interface Renderable {

	/**
	 * Draws at the given position on g; returns a boolean.
	 */
	public boolean paintAt(Graphics g, int x, int y);

	public int[] getBounds();

}
