/*
 * Drives the game menu through an emulator, pressing keys and stepping frames, then checks the
 * splash, the ring of game buttons, the ring of options, the instructions pages, pausing by the
 * host and the save-game record. Each test starts from a fresh Emulator made in start and reaches
 * the menu through it. Progress is judged by the menu's numeric state, which the tests wait on: 2
 * after the splash, 10 while the game buttons rest, 11 while the options rest, and 4 and 22 on the
 * instructions. Private members are read by name through the field helper.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class MenuTest {

    private Emulator e;
    private GameMenu menu;

    @Before
    public void start() throws Exception {
        e = new Emulator();
        menu = e.menu;
    }

    @Test
    public void startsOnTheSplashThenShowsTheGameButtonsAndSlidesTheOptionsIn() throws Exception {
        // The label names the wait if it fails, and the number bounds how long until may keep
        // stepping before it gives up.
        e.until("splash", 5, () -> menu.state == 2);
        e.mainMenu();
        // Three frames, one for each game in the ring.
        assertEquals(3, menu.buttonMenu.getFrames().length);
        assertTrue(menu.buttonsSprite.isShown());
        assertFalse(menu.optionsSprite.isShown());
        // Fire on a game button slides the options in, six of them here against five when a game
        // is paused under the menu.
        e.press(Emulator.FIRE);
        e.until("options", 100, () -> menu.state == 11);
        assertTrue(menu.optionsSprite.isShown());
        assertEquals(6, menu.optionCount);
    }

    @Test
    public void leftAndRightSlideTheGamesRoundARing() throws Exception {
        e.mainMenu();
        int[] slots = new int[4];
        // Each press has to finish its slide, back at state 10, before the next one, so each
        // recorded slot is a resting one.
        for (int i = 0; i < 3; i++) {
            e.press(Emulator.LEFT);
            e.until("slide", 100, () -> menu.state == 10);
            slots[i] = menu.currentSlot;
            assertEquals(menu.centerX, menu.buttonsSprite.position[0]);
            assertEquals(menu.currentSlot, menu.buttonMenu.getFrame());
        }
        e.press(Emulator.RIGHT);
        e.until("slide", 100, () -> menu.state == 10);
        slots[3] = menu.currentSlot;
        // Trace from slot 0 in a ring of three: LEFT gives 1, 2, then wraps to 0, and RIGHT steps
        // back from 0 to 2.
        assertEquals("1 2 0 2", slots[0] + " " + slots[1] + " " + slots[2] + " " + slots[3]);
        assertEquals("SoloHoldEm", menu.getLevelName(menu.currentSlot));
    }

    @Test
    public void theOptionsSlideRoundARingAndBackReturnsToTheGames() throws Exception {
        e.mainMenu();
        e.press(Emulator.FIRE);
        e.until("options", 100, () -> menu.state == 11);
        e.press(Emulator.RIGHT);
        e.until("slide", 100, () -> menu.state == 11);
        // RIGHT from option 0 wraps to the last of six options, 5, and LEFT brings it back.
        assertEquals(5, menu.optionIndex);
        e.press(Emulator.LEFT);
        e.until("slide", 100, () -> menu.state == 11);
        assertEquals(0, menu.optionIndex);
        // Option 4 is the way back; it returns to state 10 at once, with no wait, and shows the
        // menu layer again.
        e.option(4);
        assertEquals(10, menu.state);
        assertTrue(menu.menuLayer.isShown());
    }

    @Test
    public void theFullScreenItemTurnsIntoItsOppositeAndIsReadAtTheNextStart() throws Exception {
        e.mainMenu();
        assertTrue(GameCanvas.fullScreen);
        // In full-screen mode the canvas is 320 pixels tall.
        assertEquals(320, menu.getHeight());
        e.option(3);
        assertFalse(GameCanvas.fullScreen);
        // out of full-screen mode the host keeps a strip of the screen for itself
        assertTrue(menu.getHeight() < 320);
        // The full-screen item is replaced by its opposite, option item 6, which stays selected.
        assertSame(menu.optionItems[6], menu.optionsMenu.getSelectedFrame());
        RecordStore store = RecordStore.openRecordStore("save_game", false);
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(store.enumerateRecords(null, null, false).nextRecordId())));
        // The flag is the boolean read after the record's first 12 bytes.
        in.skip(12);
        assertFalse(in.readBoolean());
        // Fire on the opposite item switches back, and item 3 takes its place again.
        e.press(Emulator.FIRE);
        e.until("switched back", 100, () -> menu.state == 11);
        assertTrue(GameCanvas.fullScreen);
        assertEquals(320, menu.getHeight());
        assertSame(menu.optionItems[3], menu.optionsMenu.getSelectedFrame());
        // Switching once more leaves the saved setting at not full screen for the start below.
        e.press(Emulator.FIRE);
        e.until("switched", 100, () -> menu.state == 11);
        // a start: the canvas is made in full-screen mode, then reads the saved setting
        menu.setFullScreenMode(true);
        menu.startGame();
        // The saved setting wins over the full-screen mode the canvas was made in.
        assertFalse(GameCanvas.fullScreen);
        assertTrue(menu.getHeight() < 320);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        e.mainMenu();
        javax.microedition.midlet.MIDlet game = MIDletBridge.getCurrentMIDlet();
        e.option(5);
        // After the exit option the bridge no longer reports the game's MIDlet as the current one.
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void instructionsTurnScrollAndLeaveOnAnyOtherKey() throws Exception {
        e.mainMenu();
        e.option(2);
        e.until("instructions", 10, () -> menu.state == 4);
        // Five help pages; on the first one the down arrow is hidden.
        assertEquals(5, field("helpLineCount"));
        assertFalse(((SpriteLayer) field("downArrow")).isShown());
        for (int page = 1; page <= 2; page++) {
            e.press(Emulator.RIGHT);
            // Each RIGHT turns the page, and the wait is for state 22, where the page rests.
            e.until("page", 100, () -> menu.state == 22);
            assertEquals(page, field("helpIndex"));
        }
        // page 2 is taller than the screen: its arrows show, and down scrolls it
        assertTrue(((SpriteLayer) field("helpLayer")).isEnabled());
        assertTrue(((SpriteLayer) field("rightArrow")).isShown());
        assertTrue(((SpriteLayer) field("downArrow")).isShown());
        SpriteLayer page = (SpriteLayer) field("helpSprite");
        int top = page.getY();
        // Holding DOWN for three frames moves the page up, so its y drops below where it began.
        e.hold(Emulator.DOWN);
        e.frames(3);
        e.release(Emulator.DOWN);
        assertTrue(page.getY() < top);
        e.press(Emulator.LEFT);
        e.until("page", 100, () -> menu.state == 22);
        assertEquals(1, field("helpIndex"));
        // Any key other than the page keys leaves straight to the options at state 11, with no
        // frames stepped.
        e.press(Emulator.KEY_0);
        assertEquals(11, menu.state);
    }

    @Test
    public void nothingMovesWhileTheHostPausesTheMidletOrHidesItsCanvas() throws Exception {
        e.mainMenu();
        MIDletAccess host = MIDletBridge.getMIDletAccess();
        Display display = Display.getDisplay(GameCanvas.getMidlet());
        e.press(Emulator.LEFT);
        // The slide has begun, so x is a position partway along it.
        int x = menu.buttonsSprite.position[0];
        host.pauseApp();
        e.frames(5);
        // While the MIDlet is paused, five frames leave the buttons where they were.
        assertEquals(x, menu.buttonsSprite.position[0]);
        host.startApp();
        e.frames(1);
        // One frame after startApp the slide carries on.
        assertNotEquals(x, menu.buttonsSprite.position[0]);
        x = menu.buttonsSprite.position[0];
        display.setCurrent(new Form("other"));
        e.settle();
        // Hiding the canvas sets gamePaused from another thread, so the test polls for it for up
        // to 500 sleeps of 10 ms.
        for (int i = 0; i < 500 && !menu.gamePaused; i++) {
            Thread.sleep(10);
        }
        e.frames(5);
        assertEquals(x, menu.buttonsSprite.position[0]);
        display.setCurrent(menu);
        e.settle();
        for (int i = 0; i < 500 && menu.gamePaused; i++) {
            Thread.sleep(10);
        }
        // Once the canvas is shown again and gamePaused clears, the interrupted slide completes.
        e.until("slid in", 100, () -> menu.state == 10);
    }

    @Test
    public void pagingBeforeTheFirstPageReturnsToTheMenu() throws Exception {
        e.mainMenu();
        e.option(2);
        // LEFT on page 0 has no page before it, so the menu returns to the options.
        e.press(Emulator.LEFT);
        e.until("menu", 100, () -> menu.state == 11);
    }

    @Test
    public void helpPagesStopAtTheFirstMissingNumber() throws Exception {
        e.mainMenu();
        Hashtable pages = new Hashtable();
        pages.put("PokerSlide0", "zero");
        pages.put("PokerSlide1", "one");
        pages.put("PokerSlide3", "three");
        // The cache is swapped in before the instructions open, so the pages are counted from
        // these three keys.
        menu.propertiesCache = pages;
        e.option(2);
        // Keys 0 and 1 count, and the missing 2 ends the count, so the page stored under 3 is
        // never reached.
        assertEquals(2, field("helpLineCount"));
    }

    @Test
    public void bestScoresAndTheFullScreenFlagRoundTripThroughTheSaveGameRecord() throws Exception {
        e.mainMenu();
        menu.currentSlot = 2;
        // saveProgress returns true only for a new best: 40 beats the empty slot, and 30 does not
        // beat 40.
        assertTrue(menu.saveProgress(40));
        assertFalse(menu.saveProgress(30));
        menu.currentSlot = 0;
        // Slot 1 is never set, so it keeps 0.
        menu.saveProgress(7);
        GameCanvas.fullScreen = false;
        menu.saveGame();
        GameCanvas.fullScreen = true;
        // Clearing the array and flipping the flag back make loadSave restore both from the
        // record.
        menu.savedProgress = null;
        menu.loadSave();
        // Slot order is kept: 7 for slot 0, 0 for slot 1, 40 for slot 2.
        assertEquals("7 0 40", menu.savedProgress[0] + " " + menu.savedProgress[1] + " " + menu.savedProgress[2]);
        assertFalse(GameCanvas.fullScreen);
    }

    /**
     * Reads a private member of the menu by name.
     */
    private Object field(String name) throws Exception {
        return Emulator.field(menu, name);
    }
}
