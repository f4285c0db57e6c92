/*
 * Plays the draw-poker game (game 1) through an Emulator by pressing keys and reading the active
 * menu layer's fields by name. Each test gets a fresh Emulator from start, then either starts a
 * new game or resumes a saved hand. It waits with until for animations or the next round before
 * checking credits, bet, locks or deck size. The value and flag helpers read fields of whatever
 * layer is current, so they must be called after the game screen is showing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class VideoPokerTest {

    private Emulator e;

    @Before
    public void start() throws Exception {
        e = new Emulator();
    }

    private int value(String name) throws Exception {
        // Casting through Number lets the reflective read accept any numeric field type.
        return ((Number) Emulator.field(e.menu.currentLayer, name)).intValue();
    }

    private boolean flag(String name) {
        return (Boolean) Emulator.field(e.menu.currentLayer, name);
    }

    /** Resumes a saved hand; the fields follow the board and the deck in the order saveState writes them. */
    private DrawPokerGame resume(int[] hand, int dealt, int credits, int max, int bet, boolean handDealt, boolean betting) throws Exception {
        // The eighth argument of e.resume is fixed at false here.
        // aResumedConfirmedBetIsDealtByFireWithNoCardMarked calls e.resume directly so that it can
        // pass true there.
        return (DrawPokerGame) e.resume(1, hand, dealt, credits, max, bet, handDealt, false, betting);
    }

    private void idle(DrawPokerGame game) {
        // Board checks only hold once the move queue is empty and no event is pending; before
        // that, cards may still be travelling.
        e.until("cards landed", 1000, () -> game.moveQueue.isEmpty() && game.pendingEvent == 0);
    }

    @Test
    public void betDealDiscardCashInAndANewRoundWithTheSameBet() throws Exception {
        DrawPokerGame game = (DrawPokerGame) e.newGame(1);
        assertEquals(50, value("credits"));
        assertTrue(flag("betting"));
        // From a bet of 1, three UPs reach 4 and one DOWN brings it back to 3.
        e.press(Emulator.UP, Emulator.UP, Emulator.UP, Emulator.DOWN);
        assertEquals(3, value("bet"));
        assertEquals(750, ((Number) Emulator.field(((Slots[]) Emulator.field(game, "slots"))[0], "value")).intValue());
        e.press(Emulator.FIRE);
        // FIRE deals and takes the bet: 50 - 3 = 47.
        assertEquals(47, value("credits"));
        idle(game);
        for (int slot = 1; slot <= 5; slot++) {
            assertTrue(game.board.getSlot(slot).getRank() != 15);
        }
        // RIGHT moves the cursor to slot 2 and FIRE toggles its lock, so the second FIRE checks
        // the toggle back off.
        e.press(Emulator.RIGHT, Emulator.FIRE);
        assertTrue(game.board.isLocked(2));
        e.press(Emulator.FIRE);
        assertFalse(game.board.isLocked(2));
        // The expected payout comes from the game's own scoreHand, which is given the hand sorted
        // by rank.
        Card[] hand = game.board.getSlots();
        Card.sortByRank(hand);
        int table = game.scoreHand(hand, false);
        // POUND settles the hand, and maxCredits keeps the higher of the old 50 and the new total.
        e.press(Emulator.POUND);
        assertEquals(47 + 3 * table, value("credits"));
        assertEquals(Math.max(50, 47 + 3 * table), value("maxCredits"));
        nextRound();
        // The bet of 3 carries into the next round without being entered again.
        assertEquals(3, value("bet"));
    }

    private void nextRound() {
        e.until("next round", 2000, () -> flag("betting"));
    }

    @Test
    public void aHandPaysItsTableValueTimesTheBet() throws Exception {
        resume(new int[]{2, 4, 9, 11, 13}, 5, 45, 50, 2, true, false);
        // SOFT_RIGHT settles the hand here, and credits reach 55, so this hand's table value is 5:
        // 45 + 2 * 5. maxCredits rises from 50 to 55 with it.
        e.press(Emulator.SOFT_RIGHT);
        nextRound();
        assertEquals(55, value("credits"));
        assertEquals(55, value("maxCredits"));
    }

    @Test
    public void onlyJacksOrBetterPay() throws Exception {
        resume(new int[]{5, 25, 2, 9, 33}, 5, 40, 50, 1, true, false);
        // This first hand pays nothing, so credits stay at 40; the second hand pays 1 at bet 1,
        // giving 41.
        e.press(Emulator.POUND);
        assertEquals(40, value("credits"));
        e = new Emulator();
        resume(new int[]{11, 31, 2, 9, 24}, 5, 40, 50, 1, true, false);
        e.press(Emulator.POUND);
        assertEquals(41, value("credits"));
    }

    @Test
    public void poundPaysAHandOnceAndTheRoundAfterANewDeckDealsAHand() throws Exception {
        DrawPokerGame game = resume(new int[]{2, 22, 5, 25, 49}, 48, 40, 50, 3, true, false);
        Card[] hand = game.board.getSlots();
        Card.sortByRank(hand);
        int paid = 40 + 3 * game.scoreHand(hand, false);
        // After the first POUND pays, the second POUND, STAR and the soft keys must add nothing.
        e.press(Emulator.POUND, Emulator.POUND, Emulator.STAR, Emulator.SOFT_LEFT, Emulator.SOFT_RIGHT);
        nextRound();
        assertEquals(paid, value("credits"));
        // With 48 cards already dealt, this deal has to come from a new deck, and it costs the bet
        // of 3.
        e.press(Emulator.FIRE);
        e.until("dealt from a new deck", 300, () -> game.deck.remaining() == 47);
        assertEquals(paid - 3, value("credits"));
    }

    @Test
    public void theBetStaysBetweenOneAndFiveAndNeverAboveTheCash() throws Exception {
        resume(new int[0], 0, 3, 50, 1, false, true);
        // With only 3 credits, four UPs stop at 3, and four DOWNs then stop at 1.
        e.press(Emulator.UP, Emulator.UP, Emulator.UP, Emulator.UP);
        assertEquals(3, value("bet"));
        e.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN);
        assertEquals(1, value("bet"));
        // a bet of 5 lost with 4 left is kept only as far as the cash goes
        e = new Emulator();
        // This is the non-paying hand from onlyJacksOrBetter; losing it at bet 5 leaves 4 credits,
        // so the bet is cut to 4 and FIRE takes all of them.
        resume(new int[]{5, 25, 2, 9, 33}, 5, 4, 50, 5, true, false);
        e.press(Emulator.POUND);
        nextRound();
        assertEquals(4, value("bet"));
        e.press(Emulator.FIRE);
        assertEquals(0, value("credits"));
    }

    @Test
    public void aResumedConfirmedBetIsDealtByFireWithNoCardMarked() throws Exception {
        DrawPokerGame game = (DrawPokerGame) e.resume(1, new int[0], 0, 40, 50, 2, false, true, false);
        e.press(Emulator.FIRE);
        // Dealing a bet of 2 from 40 credits leaves 38.
        assertEquals(38, value("credits"));
        assertEquals(0, game.board.countLocked());
    }

    @Test
    public void theDrawReplacesOnlyTheMarkedCards() throws Exception {
        DrawPokerGame game = resume(new int[]{2, 24, 6, 48, 50}, 5, 40, 50, 1, true, false);
        // Two RIGHTs reach slot 3, FIRE marks it and STAR draws one replacement, which leaves 46
        // cards in the deck.
        e.press(Emulator.RIGHT, Emulator.RIGHT, Emulator.FIRE, Emulator.STAR);
        assertEquals("2 24 48 50", game.board.getSlot(1).getCode() + " " + game.board.getSlot(2).getCode() + " "
                + game.board.getSlot(4).getCode() + " " + game.board.getSlot(5).getCode());
        assertTrue(game.board.getSlot(3).getCode() != 6);
        assertEquals(46, game.deck.remaining());
    }

    @Test
    public void aNewDeckStartsWhenTooFewCardsAreLeft() throws Exception {
        // With 50 cards dealt and no hand on the board, FIRE must start a fresh deck, seen as 47
        // remaining after the deal.
        DrawPokerGame game = resume(new int[0], 50, 30, 50, 1, false, true);
        e.press(Emulator.FIRE);
        e.until("dealt from a new deck", 300, () -> game.deck.remaining() == 47);
    }

    @Test
    public void theGameIsOverWhenTheCashIsGone() throws Exception {
        resume(new int[]{2, 24, 6, 48, 50}, 5, 0, 60, 1, true, false);
        e.press(Emulator.POUND);
        e.until("back at the menu", 3000, () -> e.menu.state == 11);
        // The best total of 60, not the 0 left, is stored at this game's index 1 in savedProgress.
        assertEquals(60, e.menu.savedProgress[1]);
        assertTrue(e.menu.buttonsSprite.isShown());
        e.option(4);
        e.press(Emulator.LEFT);
        e.until("next game", 100, () -> e.menu.state == 10);
        assertEquals(2, e.menu.currentSlot);
    }
}
