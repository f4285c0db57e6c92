import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A layer that holds other layers, positioned relative to it and painted in depth order. A sized
 * component has a fixed box, which is filled with its background colour and clips its children; a
 * sizeless one measures the union of its children.
 */
public class Component extends SpriteLayer {

    private Vector children = new Vector();
    /** {x, y, w, h} relative to the position, or null for the union of the children */
    private int[] box;
    private int[] background;

    public Component() {
        super(null);
    }

    public Component(int x, int y, int w, int h) {
        this();
        box = new int[]{x, y, w, h};
    }

    /** Adds the layer after the children of the same or lower depth. */
    public void add(SpriteLayer layer) {
        // A layer has only one parent at a time. Taking it out of the old parent first keeps it
        // from being ticked and painted twice.
        if (layer.parent != null) {
            layer.parent.removeChild(layer);
        }
        layer.parent = this;
        int i = children.size();
        // The scan runs from the end with a strict >, so equal depths keep insertion order and the
        // later one is drawn on top. Example: adding depth 1 to depths [0, 1, 1, 2] inserts it at
        // index 3.
        while (i > 0 && ((SpriteLayer) children.elementAt(i - 1)).depth > layer.depth) {
            i--;
        }
        children.insertElementAt(layer, i);
    }

    public void addChild(SpriteLayer layer, int depth) {
        layer.depth = depth;
        add(layer);
    }

    public void removeChild(SpriteLayer layer) {
        if (children.removeElement(layer)) {
            layer.parent = null;
        }
    }

    public void removeAll() {
        for (int i = 0; i < children.size(); i++) {
            ((SpriteLayer) children.elementAt(i)).parent = null;
        }
        children.removeAllElements();
    }

    /** The children's union is measured whenever the bounds are read, so nothing is cached here. */
    public void layout() {
    }

    public void setBackgroundColor(int[] rgb) {
        background = rgb;
    }

    protected int[] frameBounds() {
        if (box != null) {
            return box;
        }
        // With no children the union is {0, 0, 0, 0}. The first child seeds all four edges, so the
        // union need not contain the origin.
        int left = 0, top = 0, right = 0, bottom = 0;
        for (int i = 0; i < children.size(); i++) {
            int[] b = ((SpriteLayer) children.elementAt(i)).getBounds();
            if (i == 0 || b[0] < left) left = b[0];
            if (i == 0 || b[1] < top) top = b[1];
            if (i == 0 || b[0] + b[2] > right) right = b[0] + b[2];
            if (i == 0 || b[1] + b[3] > bottom) bottom = b[1] + b[3];
        }
        return new int[]{left, top, right - left, bottom - top};
    }

    public void paint(int x, int y, Graphics g) {
        int ox = x + position[0];
        int oy = y + position[1];
        // clipRect only narrows the clip, so the caller's clip is saved here and put back after
        // the children are painted.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        int[] b = frameBounds();
        if (box != null) {
            g.clipRect(ox + b[0], oy + b[1], b[2], b[3]);
        }
        if (background != null) {
            g.setColor(background[0], background[1], background[2]);
            g.fillRect(ox + b[0], oy + b[1], b[2], b[3]);
        }
        for (int i = 0; i < children.size(); i++) {
            ((SpriteLayer) children.elementAt(i)).render(ox, oy, g);
        }
        g.setClip(cx, cy, cw, ch);
    }

    public void update() {
        if (!isEnabled()) {
            return;
        }
        super.update();
        // super.update runs effects and listeners that may dispose this layer.
        if (isDisposed()) {
            return;
        }
        // A snapshot lets a child add or remove siblings during its update. The parent check skips
        // a child that was removed earlier in this frame.
        Vector snapshot = GameCanvas.copy(children);
        for (int i = 0; i < snapshot.size(); i++) {
            SpriteLayer child = (SpriteLayer) snapshot.elementAt(i);
            if (child.parent == this) {
                child.update();
            }
        }
    }

    /** A key pressed while this layer is the current screen. */
    public void handleKey(int keyCode) {
    }

    public void onKeyRepeat(int keyCode) {
    }

    public void preload() {
    }

    public void refresh() {
        // 804003 asks for everything to be repainted, as the flags field describes.
        flags = 804003;
    }
}
