/*
 * Draws a non-negative whole number as a row of frames from one Sprite, each cell the frame width
 * plus the spacing; setValue stores the value and flags a repaint.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A number drawn with digit frames 0 to 9, right-aligned in a box as wide as its digit count and
 * padded with zeros to the minimum digit count.
 */
public class Slots extends SpriteLayer {

    private int digits;
    private int minDigits;
    private int spacing;
    private int value;
    private int color;

    public Slots(int x, int y, int digits, Sprite digitSprite) {
        super(x, y, digitSprite);
        this.digits = digits;
        this.minDigits = digits;
    }

    public void setValue(int value) {
        this.value = value;
        notifyChange();
    }

    public void setColor(int color) {
        this.color = color;
    }

    /** Pixels between two digits. */
    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public void setMinDigits(int minDigits) {
        this.minDigits = minDigits;
    }

    private int cellWidth() {
        return getSprite() == null ? 0 : getSprite().getBounds()[2] + spacing;
    }

    protected int[] frameBounds() {
        // The width follows the fixed digit count, not the value, so the box stays the same size
        // whatever number is shown.
        return new int[]{0, 0, digits * cellWidth(), getSprite() == null ? 0 : getSprite().getBounds()[3]};
    }

    public void paint(int x, int y, Graphics g) {
        Sprite sprite = getSprite();
        if (sprite == null) {
            return;
        }
        // Negative values are drawn as 0; a value with more digits than the box runs past its left
        // edge, since digits are placed from the right.
        String text = String.valueOf(value < 0 ? 0 : value);
        while (text.length() < minDigits) {
            text = "0" + text;
        }
        int cell = cellWidth();
        // Digits 3, frame width 10 and spacing 2 give a cell of 12; value 7 is padded to "007",
        // and the digits land at 24, 12 and 0.
        int left = x + position[0] + digits * cell;
        int top = y + position[1];
        for (int i = text.length() - 1; i >= 0; i--) {
            left -= cell;
            sprite.setFrame(text.charAt(i) - '0');
            int[] b = sprite.getBounds();
            // Frames are drawn centred on a point, so subtracting the box offset puts each frame's
            // top-left at its cell's corner.
            sprite.draw(g, left - b[0], top - b[1]);
        }
    }
}
