import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The frame loop of the game: a canvas, full screen unless the player turns that off, that queues
 * the keys, ticks its top-level layers once per frame and paints them in depth order. All game
 * logic runs on the loop's thread.
 */
public abstract class GameCanvas extends Canvas implements Runnable {

    public static int screenWidth;
    public static int screenHeight;
    public static GameCanvas instance;
    public static SoundEffectPlayer sound;
    public static boolean fullScreen;
    public static boolean soundEnabled = true;
    public static boolean debugEnabled = false;
    /** {x, y, w, h} the frame is clipped to; null is the whole screen */
    public static int[] clipRect;
    public static final int fixedOne = 1 << 16;
    public static final int fixedBias = 1;
    public static final int defaultAnchor = Graphics.TOP | Graphics.HCENTER;
    private static MIDlet midlet;

    public String debugText = "";
    public boolean clearBackground = true;
    public int[] viewport;
    public boolean gamePaused;

    private final Object lock = new Object();
    /** Top-level layers, kept in depth order */
    private Vector layers = new Vector();
    /** Pending key events as {type, code}: 0 pressed, 1 repeated, 2 released */
    private Vector keyQueue = new Vector();
    private int heldKey;
    private boolean keyHeld;
    private int[] background;
    /**
     * 1000 / 24 gives 41 ms per frame.
     */
    private int framePeriod = 1000 / 24;
    private Thread thread;
    private boolean started;

    public GameCanvas(MIDlet midlet, int width, int height) {
        GameCanvas.midlet = midlet;
        instance = this;
        // Full-screen mode is set before the size is read, so a negative width or height takes the
        // full-screen canvas size.
        setFullScreenMode(true);
        screenWidth = width < 0 ? getWidth() : width;
        screenHeight = height < 0 ? getHeight() : height;
        sound = new SoundEffectPlayer(this);
    }

    public static MIDlet getMidlet() {
        return midlet;
    }

    public static void setMidlet(MIDlet m) {
        midlet = m;
    }

    /** Starts the thread that runs the frame loop; startGame() runs on its first frame. */
    public void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /** Ends the frame loop after the frame that is running. */
    public void stop() {
        // run() compares this field with its own thread on each pass, so clearing it ends the loop
        // once the current frame is done. A later start() makes a new thread.
        thread = null;
    }

    public void run() {
        Thread me = Thread.currentThread();
        while (thread == me) {
            long begin = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            // The time left in the frame period. Example: a 41 ms period after a 30 ms frame
            // sleeps 11 ms. An overrun still sleeps 1 ms, so the host's event thread can run.
            long rest = framePeriod - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * One frame: queued keys, the per-frame hook, then every enabled top-level layer. Nothing moves
     * while the host has paused the MIDlet or hidden the canvas.
     */
    public void tick() {
        synchronized (lock) {
            // While paused, nothing runs, not even startGame. Keys stay queued until play resumes.
            if (gamePaused) {
                return;
            }
            // startGame runs once, on the loop thread and under the lock, before the first keys
            // are handled.
            if (!started) {
                started = true;
                startGame();
            }
            while (!keyQueue.isEmpty()) {
                int[] key = (int[]) keyQueue.elementAt(0);
                keyQueue.removeElementAt(0);
                if (key[0] == 0) {
                    heldKey = key[1];
                    keyHeld = true;
                    handleKey(key[1]);
                } else if (key[0] == 1) {
                    onKeyHeld(key[1]);
                } else if (heldKey == key[1]) {
                    keyHeld = false;
                }
            }
            updateScroll();
            // The copy lets update() add or remove top-level layers without skipping or repeating
            // any.
            Vector snapshot = copy(layers);
            for (int i = 0; i < snapshot.size(); i++) {
                ((SpriteLayer) snapshot.elementAt(i)).update();
            }
        }
    }

    static Vector copy(Vector v) {
        Vector c = new Vector(v.size());
        for (int i = 0; i < v.size(); i++) {
            c.addElement(v.elementAt(i));
        }
        return c;
    }

    public void paint(Graphics g) {
        // paint holds the same lock as tick, so a frame is never drawn halfway through an update.
        synchronized (lock) {
            int[] clip = clipRect != null ? clipRect : new int[]{0, 0, getWidth(), getHeight()};
            g.setClip(clip[0], clip[1], clip[2], clip[3]);
            if (background != null) {
                g.setColor(background[0], background[1], background[2]);
                g.fillRect(clip[0], clip[1], clip[2], clip[3]);
            } else if (clearBackground) {
                g.setColor(0, 0, 0);
                g.fillRect(clip[0], clip[1], clip[2], clip[3]);
            }
            if (viewport != null) {
                g.translate(viewport[0], viewport[1]);
                g.clipRect(0, 0, viewport[2], viewport[3]);
            }
            for (int i = 0; i < layers.size(); i++) {
                ((SpriteLayer) layers.elementAt(i)).render(0, 0, g);
            }
            if (viewport != null) {
                g.translate(-viewport[0], -viewport[1]);
            }
        }
    }

    protected void keyPressed(int keyCode) {
        queueKey(0, keyCode);
    }

    protected void keyRepeated(int keyCode) {
        queueKey(1, keyCode);
    }

    protected void keyReleased(int keyCode) {
        queueKey(2, keyCode);
    }

    /**
     * Key callbacks come on the host's event thread. The lock keeps the queue consistent with tick
     * on the loop thread.
     */
    private void queueKey(int type, int keyCode) {
        synchronized (lock) {
            keyQueue.addElement(new int[]{type, keyCode});
        }
    }

    protected void hideNotify() {
        gamePaused = true;
    }

    protected void showNotify() {
        gamePaused = false;
    }

    /** True while the key, or a key with that game action, is held down. */
    public boolean isKeyDown(int key) {
        // The second test lets callers pass a game action, such as FIRE, as well as a raw key
        // code.
        return keyHeld && (heldKey == key || getGameAction(heldKey) == key);
    }

    /**
     * The soft keys give 15 (left) and 17 (right); a key with no game action gives its own code.
     */
    public int getGameAction(int keyCode) {
        // The soft keys -6 and -7 map to 15 and 17 before the platform is asked.
        if (keyCode == -6) {
            return 15;
        }
        if (keyCode == -7) {
            return 17;
        }
        int action = 0;
        try {
            // Canvas.getGameAction throws IllegalArgumentException for a code that is not a valid
            // key. That code, like one with no action, falls back to itself.
            action = super.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        return action != 0 ? action : keyCode;
    }

    public void setFrameRate(int fps) {
        // fps of 0 throws ArithmeticException. Above 1000 the period becomes 0 and each frame
        // sleeps 1 ms.
        framePeriod = 1000 / fps;
    }

    /** Adds a top-level layer after those of the same or lower depth. */
    public void addComponent(SpriteLayer layer) {
        synchronized (lock) {
            int i = layers.size();
            // Same ordering as Component.add: a layer goes after the layers of equal or lower
            // depth.
            while (i > 0 && ((SpriteLayer) layers.elementAt(i - 1)).depth > layer.depth) {
                i--;
            }
            layers.insertElementAt(layer, i);
        }
    }

    public void removeLayer(SpriteLayer layer) {
        synchronized (lock) {
            layers.removeElement(layer);
        }
    }

    /** The colour behind every layer; null leaves the screen uncleared unless clearBackground is set. */
    public void setBackground(int[] rgb) {
        background = rgb;
    }

    public void startGame() {
    }

    public void handleKey(int keyCode) {
    }

    public void onKeyHeld(int keyCode) {
    }

    public void updateScroll() {
    }

    /** Called by the sound player: 2 at the end of a clip, 1 when stopped, 6 when started. */
    public void onSoundEvent(int soundId, int event) {
    }

    public int getGameId() {
        return 0;
    }

    public static Image loadImage(String name) throws Exception {
        // The leading slash makes the name a path from the root of the jar.
        return Image.createImage("/" + name);
    }

    /** A mutable image of at least 1x1, filled with the given RGB value. */
    public static Image createImage(int w, int h, int rgb) {
        // Image.createImage rejects a width or height of zero or less, so each is clamped to 1.
        Image image = Image.createImage(w > 0 ? w : 1, h > 0 ? h : 1);
        Graphics g = image.getGraphics();
        g.setColor(rgb);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        return image;
    }

    public static int[] createArray(int a, int b, int c) {
        return new int[]{a, b, c};
    }

    public static int toFixed(int value) {
        // 16.16 fixed point: toFixed(3) is 196608. Values outside -32768 to 32767 overflow.
        return value << 16;
    }

    public static int fromFixed(int value) {
        // The arithmetic shift rounds toward negative infinity, so fromFixed(-1) is -1, not 0.
        return value >> 16;
    }

    public static int fixedMul(int a, int b) {
        // The long product keeps the high bits before the shift. Example: 1.5 × 2 is 98304 ×
        // 131072 >> 16 = 196608, which is 3.0.
        return (int) (((long) a * b) >> 16);
    }

    public static int fixedDiv(int a, int b) {
        // A b of zero throws ArithmeticException.
        return (int) (((long) a << 16) / b);
    }
}
