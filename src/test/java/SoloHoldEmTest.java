/*
 * Plays SoloHoldEm, the VideoPokerScreen in game slot 2, through the emulator: the deal, locking
 * and discarding cards, scoring a hand with POUND, the end of the deck and moving the cursor
 * between the two rows of slots. idle waits until the move queue, the pending event and the
 * captured slots are all clear, so keys are pressed only between moves. resume starts from a saved
 * hand, a count of cards dealt and a score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class SoloHoldEmTest {

    private Emulator e;

    @Before
    public void start() throws Exception {
        e = new Emulator();
    }

    private int counter(VideoPokerScreen game) throws Exception {
        // The deck counter is the value held by the remainingLabel member, read by reflection.
        return ((Number) Emulator.field(Emulator.field(game, "remainingLabel"), "value")).intValue();
    }

    private void idle(VideoPokerScreen game) {
        e.until("cards landed", 2000, () -> game.moveQueue.isEmpty() && game.pendingEvent == 0 && game.capturedSlots.isEmpty());
    }

    /** Resumes a saved hand with the score, as saveState writes them. */
    private VideoPokerScreen resume(int[] hand, int dealt, int score) throws Exception {
        return (VideoPokerScreen) e.resume(2, hand, dealt, score, true);
    }

    @Test
    public void dealsDiscardsRedrawsCashesInAndPlaysTheDeckToTheEnd() throws Exception {
        VideoPokerScreen game = (VideoPokerScreen) e.newGame(2);
        assertEquals(47, game.deck.remaining());
        // the counter drops by one as each dealt card sets off
        StringBuffer counted = new StringBuffer().append(counter(game));
        // Steps one frame at a time for up to 300 frames and records each change of the counter
        // until it reaches 47.
        for (int i = 0; i < 300 && counter(game) > 47; i++) {
            int shown = counter(game);
            e.frames(1);
            if (counter(game) != shown) {
                counted.append(' ').append(counter(game));
            }
        }
        assertEquals("51 50 49 48 47", counted.toString());
        idle(game);
        Card first = game.board.getSlot(1);
        // FIRE locks slot 1, which the cursor starts on.
        e.press(Emulator.FIRE);
        assertTrue(game.board.isLocked(1));
        e.press(Emulator.SOFT_LEFT);
        // SOFT_LEFT gives slot 1 a new card drawn from the deck, leaving 46.
        assertFalse(first.matches(game.board.getSlot(1)));
        assertEquals(46, game.deck.remaining());
        int score = 0;
        // At most 60 hands, and only while the game runs at state 7.
        for (int hands = 0; e.menu.state == 7 && hands < 60; hands++) {
            idle(game);
            if ((Boolean) Emulator.field(game, "canScore")) {
                Card[] hand = game.board.getSlots();
                Card.sortByRank(hand);
                // The expected score adds scoreHand on a rank-sorted copy of the slots before
                // POUND scores the real hand.
                score += game.scoreHand(hand, false);
                e.press(Emulator.POUND);
                assertEquals(score, game.score);
            } else if (game.canDiscard()) {
                // Four LEFTs bring the cursor to the first slot, FIRE locks it and STAR discards.
                e.press(Emulator.LEFT, Emulator.LEFT, Emulator.LEFT, Emulator.LEFT, Emulator.FIRE, Emulator.STAR);
            }
            e.frames(300);
        }
        e.until("back at the menu", 3000, () -> e.menu.state == 11);
        assertTrue(game.finished);
        assertEquals(game.score, e.menu.savedProgress[2]);
    }

    @Test
    public void aCardCanBeDiscardedOnlyWhileTheDeckCanReplaceIt() throws Exception {
        // With 51 dealt, locking slot 1 does not allow a discard, slot 2 cannot be locked, and
        // unlocking slot 1 allows one.
        VideoPokerScreen game = resume(new int[]{2, 24, 6, 48, 50}, 51, 0);
        e.press(Emulator.FIRE);
        assertTrue(game.board.isLocked(1));
        assertFalse(game.canDiscard());
        e.press(Emulator.RIGHT, Emulator.FIRE);
        assertFalse(game.board.isLocked(2));
        e.press(Emulator.LEFT, Emulator.FIRE);
        assertFalse(game.board.isLocked(1));
        assertTrue(game.canDiscard());
    }

    @Test
    public void theLastHandOfTheDeckIsScoredAndEndsTheGame() throws Exception {
        VideoPokerScreen game = resume(new int[]{2, 22, 5, 27, 49}, 50, 10);
        // The pair scores 1 on top of the saved 10, and the game ends with 11 as slot 2's best.
        e.press(Emulator.SOFT_RIGHT);
        assertEquals(11, game.score);
        e.until("back at the menu", 3000, () -> e.menu.state == 11);
        assertEquals(11, e.menu.savedProgress[2]);
    }

    @Test
    public void upAndDownMoveByThreeBetweenTheTwoRows() throws Exception {
        VideoPokerScreen game = resume(new int[]{2, 24, 6, 48, 50}, 5, 0);
        StringBuffer path = new StringBuffer();
        int[] keys = {Emulator.DOWN, Emulator.UP, Emulator.RIGHT, Emulator.DOWN, Emulator.UP, Emulator.RIGHT, Emulator.UP, Emulator.DOWN, Emulator.LEFT, Emulator.LEFT, Emulator.LEFT};
        for (int key : keys) {
            e.press(key);
            path.append(game.selectedSlot);
        }
        // Trace from slot 1: DOWN gives 4 and UP 1; RIGHT gives 2, DOWN 5 and UP 2; RIGHT gives 3,
        // which neither UP nor DOWN changes; LEFT gives 2 and 1, then stays at 1.
        assertEquals("41252333211", path.toString());
    }
}
