import javax.microedition.lcdui.Graphics;

/**
 * A positioned node that draws one Sprite. The position is the pivot of the current frame (its centre
 * unless the frame says otherwise), relative to the parent Component. Once per frame the layer runs its
 * two effects, counts down its duration and its scheduled event, and reports to its listener.
 */
public class SpriteLayer {

    /**
     * Shared by every layer without a sprite, so it must not be changed through frameBounds.
     */
    private static final int[] NO_BOUNDS = new int[4];

    public int[] position = new int[2];
    public CardPileListener listener;
    /** Paint order among siblings; higher is drawn later */
    public int depth;
    /** Repaint request (804001, or 804003 for everything); only stored, as every frame is repainted */
    public int flags;
    /**
     * Set and cleared only by Component. A top-level layer of GameCanvas has none.
     */
    Component parent;
    private Sprite sprite;
    /** Bit 1024 enables the layer: when clear it is neither ticked nor painted */
    private int mask = 1024;
    private boolean visible = true;
    private boolean disposed;
    private byte blink;
    private int blinkCount;
    private short paintMode;
    private short id;
    private int duration;
    private int eventDelay;
    private int eventCode;
    private Widget preEffect;
    private Widget postEffect;

    public SpriteLayer(Sprite sprite) {
        this.sprite = sprite;
    }

    public SpriteLayer(int x, int y, Sprite sprite) {
        this(sprite);
        position[0] = x;
        position[1] = y;
    }

    public void setSprite(Sprite sprite) {
        this.sprite = sprite;
    }

    public Sprite getSprite() {
        return sprite;
    }

    public void show() {
        visible = true;
    }

    public void hide() {
        visible = false;
    }

    public void setId(short id) {
        this.id = id;
    }

    public short getId() {
        return id;
    }

    /** After this many frames the listener's onTimeout is called. */
    public void setDuration(short frames) {
        duration = frames;
    }

    /**
     * After delay frames the listener's onScheduledEvent gets the code. A layer holds one pending
     * event: a new one replaces it, and a delay of 0 cancels it.
     */
    public void schedule(int delay, int code) {
        // A negative delay counts as 0 and cancels the pending event. The code is still replaced.
        eventDelay = delay > 0 ? delay : 0;
        eventCode = code;
    }

    public void setPreEffect(Widget effect) {
        preEffect = effect;
    }

    public void setPostEffect(Widget effect) {
        postEffect = effect;
    }

    /** Blinking: 0 is steady; n shows the layer for n frames, then hides it for n frames. */
    public void setMode(byte frames) {
        blink = frames;
        // The count restarts, so a new blink begins in its shown half.
        blinkCount = 0;
    }

    /** Paint mode; 1 marks an opaque backdrop. */
    public void setMode(short mode) {
        paintMode = mode;
    }

    public void setFlag(int bit, boolean on) {
        mask = on ? mask | bit : mask & ~bit;
    }

    public void notifyChange() {
        flags = 804001;
    }

    /** Drawn this frame: visible, enabled, not disposed and in the shown half of a blink. */
    public boolean isShown() {
        // Example: with blink 3, counts 0 to 2 are shown and 3 to 5 hidden. The count advances
        // only on frames the layer is ticked.
        return isEnabled() && (blink <= 0 || (blinkCount / blink) % 2 == 0);
    }

    /** Draws the layer at its position offset by (x, y), shown or not. */
    public void paint(int x, int y, Graphics g) {
        if (sprite != null) {
            sprite.draw(g, x + position[0], y + position[1]);
        }
    }

    /** Draws the layer when it is shown. */
    public void render(int x, int y, Graphics g) {
        if (isShown()) {
            paint(x, y, g);
        }
    }

    /** The frame's box relative to the position. */
    protected int[] frameBounds() {
        return sprite == null ? NO_BOUNDS : sprite.getBounds();
    }

    /** {left, top, width, height} in the parent's coordinates. */
    public int[] getBounds() {
        int[] b = frameBounds();
        // Returns a fresh array, so callers may change it without moving the layer.
        return new int[]{position[0] + b[0], position[1] + b[1], b[2], b[3]};
    }

    public int getX() {
        return getBounds()[0];
    }

    public int getY() {
        return getBounds()[1];
    }

    public int getRight() {
        int[] b = getBounds();
        return b[0] + b[2];
    }

    public int getBaseY() {
        int[] b = getBounds();
        return b[1] + b[3];
    }

    public int getWidth() {
        return frameBounds()[2];
    }

    public void setX(int left) {
        // The position is the pivot, not the left edge, so the layer moves by the difference.
        // Example: a centred 20-pixel frame at x 30 has left 20; setX(0) moves the position to 10.
        position[0] += left - getX();
    }

    public void setY(int top) {
        position[1] += top - getY();
    }

    public void setRightX(int right) {
        position[0] += right - getRight();
    }

    public void setBaseY(int bottom) {
        position[1] += bottom - getBaseY();
    }

    /** Moves the layer so that the given Graphics anchor edges sit on its current position. */
    public void setAnchor(int anchor) {
        // Example: a centred 20-pixel-high frame at y 50 moves to 60, so its top edge lies at 50.
        // VCENTER and HCENTER leave the layer in place.
        if ((anchor & Graphics.TOP) != 0) {
            setY(position[1]);
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            setBaseY(position[1]);
        }
        if ((anchor & Graphics.LEFT) != 0) {
            setX(position[0]);
        } else if ((anchor & Graphics.RIGHT) != 0) {
            setRightX(position[0]);
        }
    }

    /** Takes the layer out of its parent and drops its sprite, effects, listener and pending event. */
    public void dispose() {
        // dispose does not remove a top-level layer from GameCanvas's list. Being disposed keeps
        // it from being ticked or painted.
        if (parent != null) {
            parent.removeChild(this);
        }
        disposed = true;
        visible = false;
        sprite = null;
        preEffect = null;
        postEffect = null;
        listener = null;
        duration = 0;
        eventDelay = 0;
    }

    public boolean isDisposed() {
        return disposed;
    }

    /** Ticked each frame: visible, not disposed, with the 1024 flag set. */
    public boolean isEnabled() {
        return visible && !disposed && (mask & 1024) != 0;
    }

    /** The per-frame tick of a visible, enabled layer: effects, then the duration, the scheduled event and onFrame. */
    public void update() {
        if (!isEnabled()) {
            return;
        }
        // The blink count advances before the effects, so a layer is shown for exactly n ticks
        // after setMode.
        blinkCount++;
        // An effect or listener may dispose this layer, so every later step checks disposed again.
        if (preEffect != null && preEffect.isAttached()) {
            preEffect.update();
        }
        if (!disposed && postEffect != null && postEffect.isAttached()) {
            postEffect.update();
        }
        // The countdown runs even without a listener and fires once, on the frame it reaches 0.
        // The timeout comes before the scheduled event, and both come before onFrame.
        if (!disposed && duration > 0 && --duration == 0 && listener != null) {
            listener.onTimeout(this);
        }
        if (!disposed && eventDelay > 0 && --eventDelay == 0 && listener != null) {
            listener.onScheduledEvent(this, eventCode);
        }
        if (!disposed && listener != null) {
            listener.onFrame(this);
        }
    }
}
