/*
 * Plays the PokerSlide game on a five-by-five card grid through the emulator and checks the saved
 * record, how lines score, and how cards move. Helpers read the grid back from the first record of
 * the "PokerSlide" store, count its cards, and write a record set at the final pick, in the order
 * grid, deck, credit. Tests press keys, step frames or wait out the refill animation, then compare
 * the saved grid, the score and the cards left in the deck.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class PokerSlideTest {

    private Emulator e;

    @Before
    public void start() throws Exception {
        e = new Emulator();
    }

    /** The grid of the game as its last save holds it. */
    static CardGrid saved() throws Exception {
        // Opened with false, so a game must already have saved; the grid is the start of record 1
        // and the deck after it is left unread.
        RecordStore store = RecordStore.openRecordStore("PokerSlide", false);
        CardGrid grid = new CardGrid(5, 5);
        grid.read(new DataInputStream(new ByteArrayInputStream(store.getRecord(1))));
        store.closeRecordStore();
        return grid;
    }

    /**
     * Counts the filled cells among all 25.
     */
    static int cards(CardGrid grid) {
        int n = 0;
        for (int col = 0; col < 5; col++) {
            for (int row = 0; row < 5; row++) {
                n += grid.isEmpty(col, row) ? 0 : 1;
            }
        }
        return n;
    }

    /** Saves a game at the final pick: 24 cards on the grid around an empty centre, two left in the deck. */
    static void savedAtTheFinalPick(int credit) throws Exception {
        CardGrid grid = new CardGrid(5, 5);
        Deck deck = new Deck();
        // Card codes are taken in order, keeping those whose rank, code % 20, lies from 1 to 13,
        // until 50 have been found.
        for (int code = 1; deck.count < 50; code++) {
            if (code % 20 >= 1 && code % 20 <= 13) {
                // The first 12 cards fill cells 0 to 11 and the rest start at 13, so cell 12,
                // column 2 and row 2, the centre, stays empty.
                int cell = deck.count < 12 ? deck.count : deck.count + 1;
                // Only the first 24 cards go onto the grid, while all 50 go into the deck's array.
                if (deck.count < 24) {
                    grid.setCardId(code, cell / 5, cell % 5);
                }
                deck.cards[deck.count++] = code;
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        grid.write(out);
        deck.save(out);
        out.writeInt(credit);
        Emulator.write("PokerSlide", bytes.toByteArray());
    }

    private void waitForTheRefill(CardGameScreen game) {
        // Waits up to 3000 for the screen's animating flag to clear after a line is scored and
        // refilled.
        e.until("refill", 3000, () -> !(Boolean) Emulator.field(game, "animating"));
    }

    @Test
    public void dealsSlidesScoresLinesAndEndsWithTheBestScore() throws Exception {
        CardGameScreen game = (CardGameScreen) e.newGame(0);
        CardGrid grid = saved();
        // A new game deals 24 cards around the empty centre and leaves 27 in the deck.
        assertEquals(24, cards(grid));
        assertTrue(grid.isEmpty(2, 2));
        assertEquals(27, game.cardDeck.remaining());

        Card above = grid.getCard(2, 1);
        // UP puts the cursor on the card above the centre, and FIRE slides it down into the gap,
        // leaving its own cell empty.
        e.press(Emulator.UP, Emulator.FIRE);
        grid = saved();
        assertTrue(grid.isEmpty(2, 1));
        assertEquals(above.getCode(), grid.getCard(2, 2).getCode());

        // the marker left of row 2 scores that row
        int points = game.scoreHand(grid.getSortedRow(2), false);
        // DOWN brings the cursor back to the centre row and three LEFTs walk it from column 2 past
        // columns 1 and 0 onto the marker.
        e.press(Emulator.DOWN, Emulator.LEFT, Emulator.LEFT, Emulator.LEFT, Emulator.FIRE);
        waitForTheRefill(game);
        assertEquals(points, game.score);
        // The full row takes five cards to refill, so 27 drops to 22.
        assertEquals(22, game.cardDeck.remaining());
        assertTrue(saved().isRowFull(2));

        // the marker below column 0, until the deck runs short and two cards are offered
        e.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN);
        // Each scored column refills from the deck, until only two cards remain.
        while (game.cardDeck.remaining() > 2) {
            e.press(Emulator.DOWN, Emulator.FIRE);
            waitForTheRefill(game);
        }
        // With two cards left the game offers them for the final pick.
        assertTrue((Boolean) Emulator.field(game, "placingCard"));
        e.press(Emulator.DOWN, Emulator.FIRE);
        // The last pick fills the 25th cell and the game ends, storing its score as slot 0's best.
        assertEquals(25, cards((CardGrid) Emulator.field(game, "board")));
        e.until("back at the menu", 3000, () -> e.menu.state == 11);
        assertTrue(game.finished);
        assertEquals(game.score, e.menu.savedProgress[0]);
    }

    @Test
    public void aGameResumedAtTheFinalPickOffersItsTwoCardsWherePlayDoes() throws Exception {
        savedAtTheFinalPick(100);
        e.mainMenu();
        e.option(1);
        // Option 1 resumes the saved game, so the screen starts at the final pick.
        CardGameScreen game = (CardGameScreen) e.menu.currentLayer;
        assertTrue((Boolean) Emulator.field(game, "placingCard"));
        e.frames(100);
        // After 100 frames the two offered cards rest at y 99 and y 153.
        assertEquals(99, ((SpriteLayer) Emulator.field(game, "topCardLayer")).getY());
        assertEquals(153, ((SpriteLayer) Emulator.field(game, "bottomCardLayer")).getY());
    }

    /**
     * Builds cards from their codes and sorts them by rank, as scoreHand is given sorted lines.
     */
    private static Card[] hand(int... codes) {
        Card[] cards = new Card[codes.length];
        for (int i = 0; i < codes.length; i++) {
            cards[i] = Card.decode(codes[i]);
        }
        Card.sortByRank(cards);
        return cards;
    }

    @Test
    public void aLineScoresAsAPokerHand() throws Exception {
        PokerGame game = (PokerGame) e.menu.createGameScreen(0);
        // codes are suit * 20 + rank, the ace being rank 1
        assertEquals(1, game.scoreHand(hand(2, 22, 5, 27, 49), false));
        assertEquals("pair", game.handName);
        assertEquals(2, game.scoreHand(hand(2, 22, 5, 25, 49), false));
        // Ranks 1 to 5 run in a straight worth 4, and so do 10, 11, 12, 13 with the ace from code
        // 41.
        assertEquals(4, game.scoreHand(hand(1, 22, 3, 24, 45), false));
        assertEquals("straight", game.handName);
        assertEquals(4, game.scoreHand(hand(10, 31, 12, 33, 41), false));
        // Five codes below 20 all share one suit: a flush worth 5.
        assertEquals(5, game.scoreHand(hand(2, 4, 9, 11, 13), false));
        assertEquals("flush", game.handName);
        // Three cards of rank 2 with two of rank 5 make the full house, worth 7.
        assertEquals(7, game.scoreHand(hand(2, 22, 42, 5, 25), false));
        assertEquals("full house", game.handName);
        // Ten to ace all in one suit scores 250.
        assertEquals(250, game.scoreHand(hand(10, 11, 12, 13, 1), false));
        // Ranks 2, 4, 6, 8, 10 in mixed suits make no hand and score 0.
        assertEquals(0, game.scoreHand(hand(2, 24, 6, 28, 50), false));
    }

    @Test
    public void aHandWithGapsIsScorableAndAClosedRunIsNot() throws Exception {
        PokerGame game = (PokerGame) e.menu.createGameScreen(0);
        // The two arrays hold the same codes in different orders, so only order separates them.
        Card[] pairApart = {Card.decode(2), Card.decode(15), Card.decode(22), Card.decode(15), Card.decode(15)};
        Card[] pairTogether = {Card.decode(15), Card.decode(2), Card.decode(22), Card.decode(15), Card.decode(15)};
        assertFalse(game.hasNoGaps(pairApart));
        assertTrue(game.hasNoGaps(pairTogether));
        // isScorable depends on the last hand scored: after the pair only pairApart passes, after
        // the flush it fails, and after the straight pairTogether passes.
        game.scoreHand(hand(2, 22, 5, 27, 49), false);
        assertTrue(game.isScorable(pairApart));
        assertFalse(game.isScorable(pairTogether));
        game.scoreHand(hand(2, 4, 9, 11, 13), false);
        assertFalse(game.isScorable(pairApart));
        game.scoreHand(hand(1, 22, 3, 24, 45), false);
        assertTrue(game.isScorable(pairTogether));
    }

    @Test
    public void theMarkerOfALineThatIsNotFullScoresNothing() throws Exception {
        CardGameScreen game = (CardGameScreen) e.newGame(0);
        CardGrid before = saved();
        // Three LEFTs take the cursor from the centre to the marker of row 2, which is not full
        // while the centre is empty.
        e.press(Emulator.LEFT, Emulator.LEFT, Emulator.LEFT, Emulator.FIRE);
        e.frames(20);
        assertEquals(24, cards(saved()));
        assertEquals(0, game.score);
        assertEquals(27, game.cardDeck.remaining());
        // Nothing was scored or moved, so the card at column 0 of row 2 is the one that was there
        // before.
        assertEquals(before.getCard(0, 2).getCode(), saved().getCard(0, 2).getCode());
    }

    @Test
    public void aCardSlidesOnlyIntoTheEmptyCellNextToIt() throws Exception {
        e.newGame(0);
        // From the centre, UP and LEFT reach a cell diagonal to the gap, and DOWN and LEFT reach
        // one two cells away, so neither FIRE moves a card.
        e.press(Emulator.UP, Emulator.LEFT, Emulator.FIRE, Emulator.DOWN, Emulator.LEFT, Emulator.FIRE);
        assertTrue(saved().isEmpty(2, 2));
        // RIGHT lands on the cell beside the gap, and FIRE moves its card in, so that cell becomes
        // the empty one.
        e.press(Emulator.RIGHT, Emulator.FIRE);
        assertTrue(saved().isEmpty(1, 2));
        assertFalse(saved().isEmpty(2, 2));
    }
}
