import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A set of frames with one of them selected; each frame is drawn centred on the point it is given.
 */
public class Sprite {

    private Renderable[] frames;
    private int index;

    public Sprite(Image image) {
        this(new SpriteFrame(0, 0, image, null, null));
    }

    public Sprite(Renderable frame) {
        frames = new Renderable[]{frame};
    }

    /** An empty set, filled with addFrame. */
    public Sprite(boolean empty) {
        frames = new Renderable[0];
    }

    /** count frames of w x h, cut left to right from (x, y). */
    public Sprite(Image image, int x, int y, int w, int h, int count) {
        // Passing count as perRow cuts all the frames from a single row.
        this(image, x, y, w, h, count, 15, count);
    }

    /** count frames of w x h, cut from (x, y) in rows of perRow. */
    public Sprite(Image image, int x, int y, int w, int h, int count, int unused, int perRow) {
        frames = new Renderable[count];
        for (int i = 0; i < count; i++) {
            // Frame i sits at column i % perRow and row i / perRow. Example: perRow 4 and i 5 give
            // (x + w, y + h). Pivot 0, 0 centres each frame.
            frames[i] = new SpriteFrame(0, 0, image, new int[]{x + (i % perRow) * w, y + (i / perRow) * h, w, h}, null);
        }
    }

    public void addFrame(Renderable frame) {
        addFrames(new Renderable[]{frame});
    }

    /** Adds all the frames, or none of them if one is null. */
    public void addFrames(Renderable[] added) {
        // All frames are checked before any is added, so a null part way through leaves the set
        // unchanged.
        for (int i = 0; i < added.length; i++) {
            if (added[i] == null) {
                throw new IllegalArgumentException("null frame " + i);
            }
        }
        Renderable[] all = new Renderable[frames.length + added.length];
        System.arraycopy(frames, 0, all, 0, frames.length);
        System.arraycopy(added, 0, all, frames.length, added.length);
        frames = all;
    }

    /** Frames are centred on their pivot already. */
    public void center() {
    }

    public void setFrame(int frame) {
        // There is no range check. An index outside the set draws nothing and has an empty box.
        index = frame;
    }

    public int getFrame() {
        return index;
    }

    public void nextFrame() {
        // Wraps to frame 0 after the last frame; an empty set stays at 0.
        index = frames.length == 0 ? 0 : (index + 1) % frames.length;
    }

    public Renderable getSelectedFrame() {
        return index >= 0 && index < frames.length ? frames[index] : null;
    }

    public Renderable[] getFrames() {
        return frames;
    }

    /** The selected frame's box {x, y, w, h} around the drawing point. */
    public int[] getBounds() {
        Renderable frame = getSelectedFrame();
        // Callers must not change the returned array. A SpriteFrame or ViewPort returns its own
        // box, and the empty box is a fresh array.
        return frame == null ? new int[4] : frame.getBounds();
    }

    public void draw(Graphics g, int x, int y) {
        Renderable frame = getSelectedFrame();
        if (frame != null) {
            frame.paintAt(g, x, y);
        }
    }

    /** Drops every frame. */
    public void release() {
        // The index is reset so that frames added later start at frame 0.
        frames = new Renderable[0];
        index = 0;
    }
}
