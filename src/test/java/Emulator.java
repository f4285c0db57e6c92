import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts PokerMIDlet on MicroEmulator's headless 240x320 device, with record stores in memory, and
 * drives it by key codes. The test runs the frame loop itself, one tick per frame.
 */
public class Emulator {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static final int STAR = 42, POUND = 35, KEY_0 = 48;

    public final GameMenu menu;

    public Emulator() throws Exception {
        // instance is static and outlives earlier tests in the same JVM. The loop waits for a new
        // canvas, for up to 10 seconds.
        GameCanvas before = GameCanvas.instance;
        Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "240", "320", "PokerMIDlet"});
        long end = System.currentTimeMillis() + 10000;
        while (GameCanvas.instance == before && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        menu = (GameMenu) GameCanvas.instance;
        // The canvas's own thread is stopped so that only the test ticks. The pause outlasts the
        // 41 ms frame that may still be running.
        menu.stop();
        Thread.sleep(100);
    }

    /** Presses and releases the keys through the host's display, one frame each. */
    public void press(int... keys) throws Exception {
        for (int key : keys) {
            // Both events are queued before the frame, so that one tick sees the press and then
            // the release. isKeyDown is false afterwards.
            hold(key);
            release(key);
            frames(1);
        }
    }

    public void hold(int key) throws Exception {
        display().keyPressed(key);
        // Each key is queued before the next step reads the game.
        settle();
    }

    public void release(int key) throws Exception {
        display().keyReleased(key);
        settle();
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Waits until the host has handed the pending key and display events to the canvas. */
    public void settle() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events already pending on the host's thread, so the latch
        // shows those keys reached the canvas.
        Display.getDisplay(GameCanvas.getMidlet()).callSerially(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    public void frames(int n) {
        for (int i = 0; i < n; i++) {
            menu.tick();
        }
    }

    /** Runs frames until the condition holds, failing after max frames. */
    public void until(String what, int max, BooleanSupplier condition) {
        // The condition is checked before each tick, so no tick runs if it already holds.
        for (int i = 0; i < max && !condition.getAsBoolean(); i++) {
            menu.tick();
        }
        assertTrue("not reached: " + what + " (menu state " + menu.state + ")", condition.getAsBoolean());
    }

    /** From the splash screen to the main menu with nothing moving. */
    public void mainMenu() {
        // Also waits until the buttons have slid to the centre, so no slide is running when the
        // test presses a key.
        until("main menu", 200, () -> (menu.state == 3 || menu.state == 10) && menu.buttonsSprite.position[0] == menu.centerX);
    }

    /** Opens the options of the current game, unless they are open, and runs the option at that index. */
    public void option(int index) throws Exception {
        if (menu.state != 11) {
            press(FIRE);
            until("options", 100, () -> menu.state == 11);
        }
        // Each LEFT press waits for the slide back to state 11 before the index is read again.
        while (menu.optionIndex != index) {
            press(LEFT);
            until("option slid", 100, () -> menu.state == 11);
        }
        press(FIRE);
        // The chosen option gets 25 frames to take effect before currentLayer is read.
        frames(25);
    }

    /** Chooses the game in the slot and starts a new one. */
    public LivesScreen newGame(int slot) throws Exception {
        mainMenu();
        while (menu.currentSlot != slot) {
            press(LEFT);
            until("game slid", 100, () -> menu.state == 10);
        }
        option(0);
        return (LivesScreen) menu.currentLayer;
    }

    /**
     * Resumes a saved game of the slot through the menu. The record starts as the card screens write it:
     * the hand in slots 1 to 5 and a deck that has dealt that many cards; the fields after it follow.
     */
    public LivesScreen resume(int slot, int[] hand, int dealt, Object... fields) throws Exception {
        BoardState board = new BoardState(5, 5);
        Deck deck = new Deck();
        for (int i = 0; i < hand.length; i++) {
            // Hand cards fill slots 1 to 5, not 0 to 4.
            board.setSlot(Card.decode(hand[i]), i + 1);
        }
        for (int i = 0; i < dealt; i++) {
            // The dealt cards start with the hand; codes 100 + i fill the remainder.
            deck.cards[deck.count++] = i < hand.length ? hand[i] : 100 + i;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        board.save(out);
        deck.save(out);
        for (Object field : fields) {
            // A Boolean is written as one byte and any other field as a 4-byte int. A field of any
            // other type fails the cast.
            if (field instanceof Boolean) {
                out.writeBoolean((Boolean) field);
            } else {
                out.writeInt((Integer) field);
            }
        }
        write(menu.getLevelName(slot), bytes.toByteArray());
        mainMenu();
        while (menu.currentSlot != slot) {
            press(LEFT);
            until("game slid", 100, () -> menu.state == 10);
        }
        option(1);
        return (LivesScreen) menu.currentLayer;
    }

    /** Adds a record to the game's store, as a save of that game. */
    public static void write(String game, byte[] data) throws Exception {
        // The store is created if absent. Each call adds one more record.
        RecordStore store = RecordStore.openRecordStore(game, true);
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
    }

    /** A field the game keeps to itself, read the way the test needs it. */
    public static Object field(Object owner, String name) {
        // getDeclaredField sees only a class's own fields, so the loop walks up the superclasses.
        // setAccessible opens private fields.
        for (Class c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no field " + name);
    }
}
