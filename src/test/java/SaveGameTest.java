/*
 * Checks saves for all three games: each screen's record must survive a round trip onto a new
 * screen, and pausing, resuming, ending, starting anew and broken records must each leave the game
 * and its record as expected. record reads record 1 of the store named after a game, and an empty
 * array if the store has no record. restoredAndSavedAgain loads that record into a fresh screen
 * and has it save again, so equal bytes mean nothing was lost on the way.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class SaveGameTest {

    private Emulator e;

    @Before
    public void start() throws Exception {
        e = new Emulator();
    }

    private static byte[] record(String game) throws Exception {
        // Opened with true, so a game that never saved gives an empty store and an empty array,
        // not an exception.
        RecordStore store = RecordStore.openRecordStore(game, true);
        byte[] data = store.getNumRecords() == 0 ? new byte[0] : store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    /** Restores the last save on a new screen of the current game and has that screen save again. */
    private byte[] restoredAndSavedAgain() throws Exception {
        LivesScreen copy = e.menu.createGameScreen(e.menu.currentSlot);
        copy.loadLevelData();
        // saveState is called by reflection, which getMethod finds only if it is public.
        copy.getClass().getMethod("saveState").invoke(copy);
        return record(e.menu.getLevelName(e.menu.currentSlot));
    }

    @Test
    public void eachGameRestoresItsSaveOnANewScreen() throws Exception {
        e.newGame(0);
        e.press(Emulator.UP, Emulator.FIRE);
        byte[] slide = record("PokerSlide");
        assertArrayEquals(slide, restoredAndSavedAgain());

        e = new Emulator();
        e.newGame(1);
        e.press(Emulator.UP, Emulator.FIRE);
        // The 200 frames let the deal and the move finish before the record is read.
        e.frames(200);
        byte[] draw = record("VideoPoker");
        assertArrayEquals(draw, restoredAndSavedAgain());

        e = new Emulator();
        VideoPokerScreen solo = (VideoPokerScreen) e.newGame(2);
        e.frames(200);
        // FIRE locks the selected card and STAR discards, so one card is drawn to replace it.
        e.press(Emulator.FIRE, Emulator.STAR);
        e.frames(300);
        byte[] hold = record("SoloHoldEm");
        assertTrue(hold.length > 1);
        assertArrayEquals(hold, restoredAndSavedAgain());
        // Five dealt and one drawn leave 46 of 52.
        assertEquals(solo.deck.remaining(), 46);
    }

    @Test
    public void keyZeroPausesTheGameUnderTheMenuAndResumeReturnsToIt() throws Exception {
        LivesScreen game = e.newGame(0);
        // KEY_0 pauses into the options, which show five items, and disables the game layer.
        e.press(Emulator.UP, Emulator.FIRE, Emulator.KEY_0);
        assertEquals(11, e.menu.state);
        assertFalse(game.isEnabled());
        assertEquals(5, e.menu.optionCount);
        // The first option resumes, and after 25 frames the game is back at state 7 on the same
        // layer.
        e.press(Emulator.FIRE);
        e.frames(25);
        assertEquals(7, e.menu.state);
        assertSame(game, e.menu.currentLayer);
        assertTrue(game.isEnabled());
        // The slide made before the pause is still in the save.
        assertFalse(PokerSlideTest.saved().isEmpty(2, 2));
    }

    @Test
    public void endingAPausedGameKeepsItsScoreAsTheBest() throws Exception {
        e.newGame(1);
        e.press(Emulator.KEY_0);
        // Option 3 of the paused menu ends the game, and its 50 is kept as slot 1's best, leaving
        // the menu at state 3.
        e.option(3);
        assertEquals(50, e.menu.savedProgress[1]);
        assertEquals(3, e.menu.state);
    }

    /** Plays the resumed game to its end with the key, then resumes the game again from the menu. */
    private LivesScreen endedAndResumed(int key) throws Exception {
        e.press(key);
        e.until("back at the menu", 3000, () -> e.menu.state == 11);
        // An ended game leaves a one-byte record, so resuming has nothing to restore.
        assertEquals(1, record(e.menu.getLevelName(e.menu.currentSlot)).length);
        e.option(1);
        return (LivesScreen) e.menu.currentLayer;
    }

    @Test
    public void aGamePlayedToItsEndLeavesNoSaveAndResumeStartsANewGame() throws Exception {
        PokerSlideTest.savedAtTheFinalPick(100);
        e.mainMenu();
        e.option(1);
        CardGameScreen slide = (CardGameScreen) endedAndResumed(Emulator.FIRE);
        assertEquals(0, slide.score);
        // A fresh deal: score 0 and 27 cards left.
        assertEquals(27, slide.cardDeck.remaining());

        e = new Emulator();
        e.resume(1, new int[]{2, 24, 6, 48, 50}, 5, 0, 60, 1, true, false, false);
        assertEquals(50, Emulator.field(endedAndResumed(Emulator.POUND), "credits"));

        e = new Emulator();
        e.resume(2, new int[]{2, 22, 5, 27, 49}, 50, 10, true);
        VideoPokerScreen solo = (VideoPokerScreen) endedAndResumed(Emulator.SOFT_RIGHT);
        assertEquals(0, solo.score);
        // A fresh deal of five leaves 47.
        assertEquals(47, solo.deck.remaining());
    }

    @Test
    public void aNewGameIgnoresTheOldSave() throws Exception {
        e.newGame(0);
        e.press(Emulator.UP, Emulator.FIRE);
        byte[] old = record("PokerSlide");
        e.menu.currentLayer.listener = null;
        e = new Emulator();
        Emulator.write("PokerSlide", old);
        CardGameScreen game = (CardGameScreen) e.newGame(0);
        // The new game dealt afresh: the centre is empty and the deck holds 27, not the old save's
        // 26.
        assertTrue(PokerSlideTest.saved().isEmpty(2, 2));
        assertEquals(27, game.cardDeck.remaining());
    }

    @Test
    public void aShortOrForeignRecordGivesAFreshGame() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        new BoardState(5, 5).save(out);
        new Deck().save(out);
        out.writeInt(3);
        // One record as short as an ended game's and one holding an empty board, a full deck and a
        // credit of 3; each must give a fresh deal.
        byte[][] records = {new byte[1], bytes.toByteArray()};
        for (byte[] bad : records) {
            e = new Emulator();
            Emulator.write("PokerSlide", bad);
            e.mainMenu();
            e.option(1);
            CardGameScreen game = (CardGameScreen) e.menu.currentLayer;
            assertEquals(24, PokerSlideTest.cards(PokerSlideTest.saved()));
            assertEquals(0, game.score);
        }
        // the cleared record is too short for a board and leaves the board as it was
        BoardState board = new BoardState(5, 5);
        // A card set in slot 3 beforehand shows whether load changed the board.
        board.setSlot(Card.decode(9), 3);
        board.load(new DataInputStream(new ByteArrayInputStream(new byte[1])));
        assertEquals(9, board.getSlot(3).getCode());
    }
}
