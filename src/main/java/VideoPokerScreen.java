/*
 * Runs a five-card draw poker round: the player marks cards for discard, deals replacements and
 * cashes in a scoring hand. Each deal or discard draws from the deck, puts the card on the board
 * at once and queues a move. resolveQueue animates one queued move at a time, and each move's end
 * event 9 returns through onWidgetEvent to start the next. When the queue drains, the stored
 * pendingEvent is scheduled once and onScheduledEvent carries the round on. saveState and
 * loadState write and read board, deck, score and dealt in the same order.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Five-card draw poker screen. Slots are numbered 1 to 5, and a locked slot marks a card picked
 * for discard.
 */
public class VideoPokerScreen extends PuzzleScene {
    /**
     * Sound played when a slot is marked or unmarked for discard; stays -1 until set.
     */
    public static int soundHandle = -1;
    /**
     * Colors given to the backdrop viewport and used as the canvas background while paused.
     */
    public static final int[] highlightColors = new int[]{48, 12, 11};
    /**
     * True once a hand is on the board; handleKey needs it for vertical moves and discard marking,
     * and it is saved with the game.
     */
    private boolean dealt = false;
    /**
     * Cards already drawn from the deck whose move has not started yet; updateDeckCounter adds
     * them back, so the counter falls one card per move. Example: a deal from 52 leaves the deck
     * at 47 with 5 in flight, so the counter still shows 52, then 51 as the first move begins.
     */
    private int cardsInFlight;
    /**
     * Set by refreshPrompt when the sorted hand scores above zero, and cleared by scoreHand so one
     * hand is not cashed twice.
     */
    private boolean canScore;
    private Slots remainingLabel;
    /**
     * Set by loadLevelData so buildScreen skips clearSave once; buildScreen clears it again.
     */
    private boolean restoring;
    private boolean needsRepaint;
    /** The top bar: cards remaining and the score */
    private Component titleBar;
    private Slots scoreLabel;
    private SpriteLayer statusLayer;

    public VideoPokerScreen(GameMenu2 menu) {
        super(menu);
        // Card.backgroundColor is static, so this setting reaches every card drawn afterwards.
        Card.backgroundColor = new int[]{156, 40, 37};
    }

    private void buildScreen() {
        ViewPort viewPort = new ViewPort(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        viewPort.setColors(highlightColors);
        SpriteLayer backdrop = new SpriteLayer(new Sprite(viewPort));
        backdrop.depth = 0;
        this.canvas.addComponent(backdrop);
        backdrop.setMode((short) 1);
        needsRepaint = true;
        this.started = false;
        this.finished = false;
        PuzzleScene.initDefaults();
        deck = new Deck();
        // A fresh level clears the save before loadState reads it; a restore keeps the save and
        // resets the flag so later builds clear again.
        if (!restoring) {
            clearSave();
        } else {
            restoring = false;
        }

        // The loaded board is copied into backgroundImage, which buildHud later draws the
        // remaining and score captions onto.
        Image boardSource = PokerGame.loadImage("boardsl.png");
        backgroundImage = GameCanvas.createImage(boardSource.getWidth(), boardSource.getHeight(), 0);
        backgroundImage.getGraphics().drawImage(boardSource, 0, 0, 0);
        boardSource = null;
        chipImage = PokerGame.loadImage("rdeckn.png");
        if (cardFaceImage == null) {
            cardFaceImage = GameCanvas.createImage(PokerGame.cardWidth, PokerGame.cardHeight, 0);
        }

        buildSprites();
        // Leaves out the top 19 rows of the board image, matching the 19-pixel title bar built in
        // buildHud and the 19 subtracted from areaHeight.
        boardSprite = new Sprite(backgroundImage, 0, 19, backgroundImage.getWidth(), backgroundImage.getHeight() - 19, 1);
        cacheTiles();
        scrollLayer = new SpriteLayer(boardSprite);
        layoutPanel();
        addChild(scrollLayer, 10);
        scrollLayer.listener = this;
        if (PokerGame.assetCache == null) {
            PokerGame.assetCache = new Hashtable();
        }

        this.board = new BoardState(5, 5);
        buildMessageBar();
        areaHeight = GameCanvas.screenHeight - 19;
        centerX = this.width / 2;
        centerY = areaHeight / 2;
        this.cursorLayer = new SpriteLayer(cardSprite);
        this.cursorLayer.listener = this;
        this.cursorLayer.hide();
        addChild(this.cursorLayer, 350);
        // The deck sits in column 0, just below the first row's cards.
        deckLayer.setX(columnX(0));
        deckLayer.setBaseY(rowY(0) + PokerGame.cardHeight);
        addChild(deckLayer, 333);
        pendingLayer = new SpriteLayer(highlightSprite);
        buildScene();
        buildHud();
        pendingLayer.listener = this;

        // Must come after board is created and after buildHud, because loadState loads into board
        // and writes scoreLabel, remainingLabel and titleBar. recoverFromError resets the score to
        // 0, deals and starts the first move.
        try {
            this.loadState();
        } catch (Exception e) {
            this.recoverFromError();
        }

        selectSlot(1);
    }

    private void updateDeckCounter() {
        this.remainingLabel.setValue(this.deck.remaining() + this.cardsInFlight);
        this.titleBar.flags = 804001;
    }

    /**
     * Moves one queued card at a time. When the queue is empty it sends the pending event once,
     * and when there is none it shows the cursor while the deck lasts.
     */
    private void resolveQueue() {
        // A queued move is an int array: [0] card code, [1] and [2] start x and y, [3] and [4]
        // target x and y, and [6] checked against shownCode to choose the landing sound.
        int[] move = null;
        // The head move is read but not removed here; onWidgetEvent calls applyFirst when the move
        // ends, before calling this method again.
        if (!moveQueue.isEmpty()) {
            if (this.cardsInFlight > 0) {
                --this.cardsInFlight;
            }

            this.updateDeckCounter();
            move = (int[]) moveQueue.firstElement();
            int cardCode = move[0];
            int slot = this.board.indexOf(Card.decode(cardCode));
            if (slot != -1) {
                drawTile(slot);
            }

            int startX = move[1];
            int startY = move[2];
            // Each move gets a fresh layer that draws the moving card, added above the scroll
            // layer.
            pendingLayer = new SpriteLayer(highlightSprite);
            drawCard(Card.decode(move[0]));
            this.addChild(pendingLayer, 11);
            int targetX = move[3];
            int targetY = move[4];
            if (move[6] == PuzzleScene.shownCode) {
                GameMenu2.playSound(PokerGame.thwumpSoundId, 1);
            }

            pendingLayer.setX(startX);
            pendingLayer.setY(startY);
            pendingLayer.listener = this;
            pendingLayer.show();
            Widget effect = new MoveEffect(pendingLayer);
            effect.set(10220212, GameCanvas.toFixed(targetX));
            effect.set(10220213, GameCanvas.toFixed(targetY));
            effect.set(10220220, GameCanvas.toFixed(6));
            // Key 4 sets the end event to 9, which onWidgetEvent answers with applyFirst and the
            // next resolveQueue call, chaining the queue one move at a time.
            effect.set(4, 9);
            pendingLayer.setPreEffect(effect);
            pendingLayer.setPostEffect(null);
        } else if (this.pendingEvent != 0) {
            scrollLayer.schedule(super.pendingEventDelay, this.pendingEvent);
            this.pendingEvent = 0;
        } else if (this.deck.remaining() > 0) {
            this.showCursor();
        }

    }

    /**
     * Used when loadState throws: the game starts over at score 0 with a new hand.
     */
    private void recoverFromError() {
        this.score = 0;
        this.updateScoreDisplay(this.score);
        this.dealInitialHand();
        this.resolveQueue();
    }

    private void dealInitialHand() {
        this.clearMessage();
        // Fewer than five cards ends the game rather than dealing a partial hand; with 4 left,
        // gameOver runs and nothing is drawn.
        if (5 > this.deck.remaining()) {
            this.gameOver();
        } else {
            this.cardsInFlight = 5;

            for (int slot = 1; slot < 6; ++slot) {
                Card card = this.deck.draw();
                this.enqueueAt(card, slot);
                // The board holds each card before its move is animated, so scoring and the save
                // that follows a deal see the final hand.
                this.board.setSlot(card, slot);
            }

            this.dealt = true;
            this.refreshPrompt();
            this.updateDeckCounter();
            this.titleBar.flags = 804003;
        }

    }

    /**
     * Adds the hand's points to the score and, when isScorable allows, queues the cards to slide
     * into rank order. pendingEvent 9 leads to captureAll once the queue drains. If nothing is
     * captured and the points are zero, no move starts here, and the event waits for a later
     * resolveQueue call.
     */
    private void scoreHand() {
        this.canScore = false;
        this.clearMessage();
        Card[] original = this.board.getSlots();
        Card[] sorted = this.board.getSlots();
        Card.sortByRank(sorted);
        int points = scoreHand(sorted, true);
        score += points;
        Card[] arranged = this.board.getSlots();
        if (isScorable(arranged)) {
            Card.sortByRank(arranged);
            this.enqueueAll(original, arranged);
        }

        if (points > 0) {
            // handName is used as the scoring call above left it, with the points appended for the
            // message.
            handName = handName + " = " + points + " pts";
            this.showMessage(handName, longMessageDuration, (byte) 39);
        }

        this.pendingEvent = 9;
        if (!capturedSlots.isEmpty()) {
            flushEffects();
        } else if (points > 0) {
            this.resolveQueue();
        }

        this.updateScoreDisplay(score);
    }

    /**
     * Locking one more card needs the deck to hold more cards than are already locked, so a
     * discard can draw a replacement for each locked slot. Example: 3 left and 2 locked allows a
     * third lock, but 3 locked refuses a fourth.
     */
    public boolean canDiscard() {
        return this.deck.remaining() > this.board.countLocked();
    }

    /**
     * Redraws the scene and picks the prompt from three facts: cards left in the deck, cards
     * marked for discard, and whether the sorted hand scores. Example: cards left, one card marked
     * and a scoring hand shows both deal again and cash in, while no marks and no score asks the
     * player to select cards.
     */
    private void refreshPrompt() {
        buildScene();
        this.clearMessage();
        // An empty board with an empty deck ends the game instead of prompting.
        if (hasNoCards() && this.deck.remaining() == 0) {
            this.endGame();
        } else if (!this.finished) {
            Card[] hand = this.board.getSlots();
            Card.sortByRank(hand);
            int points = scoreHand(hand, false);
            boolean moreCards = false;
            boolean hasDiscards = false;
            if (points > 0) {
                this.canScore = true;
            } else {
                this.canScore = false;
            }

            moreCards = this.deck.remaining() > 0;
            hasDiscards = this.board.countLocked() > 0;
            // Right-aligns cash in by taking its text width, the margin and originX from the
            // screen width.
            int cashInX = this.width - (PokerGame.measureText("cash in") + PuzzleScene.promptMargin + originX);
            if (moreCards && hasDiscards && this.canScore) {
                PokerGame.drawText("deal again", messageFrame, PuzzleScene.promptMargin, PokerGame.fontSheet.getBounds()[3] / 2);
                PokerGame.drawText("cash in", messageFrame, cashInX, PokerGame.fontSheet.getBounds()[3] / 2);
            } else if (moreCards && hasDiscards) {
                PokerGame.drawText("deal again", messageFrame, PuzzleScene.promptMargin, PokerGame.fontSheet.getBounds()[3] / 2);
            } else if (this.canScore) {
                PokerGame.drawText("cash in", messageFrame, cashInX, PokerGame.fontSheet.getBounds()[3] / 2);
            } else {
                this.showMessage("select cards to discard", messageDuration, (byte) 0);
            }
        }

    }

    /**
     * Marks the round finished first, so refreshPrompt and handleKey stop acting, then cashes in a
     * scoring hand or shows no score.
     */
    private void endGame() {
        this.finished = true;
        this.clearMessage();
        Card[] hand = this.board.getSlots();
        Card.sortByRank(hand);
        if (scoreHand(hand, false) > 0) {
            this.scoreHand();
        } else {
            this.showMessage("no score", messageDuration * 2, (byte) 13);
        }

    }

    /**
     * Keys 42 and 15 discard the marked cards, and 35 and 17 cash in a scoring hand. Keys 8 and 53
     * toggle the selected card's discard mark, and the remaining switch cases step through slots 1
     * to 5. The shortcuts before the switch work even while roundFinished is set; nothing works
     * once finished is set.
     */
    public void handleKey(int keyCode) {
        int action = this.canvas.getGameAction(keyCode);
        if (!this.finished) {
            if (action == 42 && this.board.countLocked() > 0) {
                this.discardMarkedCards();
                this.refreshPrompt();
                this.saveState();
            }

            if (action == 35 && this.canScore) {
                this.scoreHand();
            }

            // scoreHand clears canScore, so case 17 below does not score the same hand again.
            if (this.deck.remaining() == 0 && action == 17 && this.canScore) {
                this.scoreHand();
            }

            if (!roundFinished) {
                switch (action) {
                    case 1:
                        if (this.dealt) {
                            // Up moves slot 4 or 5 to slot 1 or 2 by subtracting 3; slots 1 to 3
                            // stay put.
                            if (selectedSlot > 2 && selectedSlot != 3) {
                                --selectedSlot;
                                --selectedSlot;
                                --selectedSlot;
                            }

                            selectSlot(selectedSlot);
                        }
                        break;
                    case 2:
                        if (selectedSlot > 1) {
                            --selectedSlot;
                        }

                        selectSlot(selectedSlot);
                        break;
                    case 5:
                        if (selectedSlot < 5) {
                            ++selectedSlot;
                        }

                        selectSlot(selectedSlot);
                        break;
                    case 6:
                        if (this.dealt) {
                            // Down moves slot 1 or 2 to slot 4 or 5 by adding 3; the guard keeps
                            // slot 3 from reaching 6.
                            if (selectedSlot <= 2) {
                                ++selectedSlot;
                                ++selectedSlot;
                                ++selectedSlot;
                            }

                            selectSlot(selectedSlot);
                        }
                    case 7:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 16:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 40:
                    case 41:
                    case 43:
                    case 44:
                    case 45:
                    case 46:
                    case 47:
                    case 48:
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    default:
                        break;
                    case 8:
                    case 53:
                        if (this.dealt) {
                            // A marked card is unmarked and shown face up again. An unmarked one
                            // is marked and turned face down only if canDiscard still leaves a
                            // replacement for it.
                            if (this.board.isLocked(selectedSlot)) {
                                GameMenu2.playSound(soundHandle, 1);
                                this.board.unlock(selectedSlot);
                                this.drawChoice(this.board.getSlot(selectedSlot).getCode(), selectedSlot);
                                this.refreshPrompt();
                            } else if (this.canDiscard()) {
                                GameMenu2.playSound(soundHandle, 1);
                                this.board.lock(selectedSlot);
                                this.drawCardBack(selectedSlot);
                                this.refreshPrompt();
                            } else {
                                this.showMessage("not enough cards", messageDuration, (byte) 1);
                                GameMenu2.playSound(PokerGame.foulSoundId, 1);
                            }
                        }
                        break;
                    case 15:
                        if (this.board.countLocked() > 0) {
                            this.discardMarkedCards();
                            this.refreshPrompt();
                            this.saveState();
                        }
                        break;
                    case 17:
                        if (this.canScore) {
                            this.scoreHand();
                        }
                }
            }

        }
    }

    /**
     * For each marked slot, this records the slot in capturedSlots, draws a replacement, puts it
     * on the board and queues its move. canDiscard kept the marked count within the deck, so each
     * draw has a card. pendingEvent 11 brings back the cursor and prompt once the last move ends.
     */
    private void discardMarkedCards() {
        this.clearMessage();
        this.pendingEvent = 11;

        for (int slot = 1; slot < 6; ++slot) {
            if (this.board.isLocked(slot)) {
                capturedSlots.addElement(new int[]{slot});
                Card card = this.deck.draw();
                this.board.setSlot(card, slot);
                this.enqueueAt(card, slot);
                ++this.cardsInFlight;
            }
        }

        this.updateDeckCounter();
        this.titleBar.flags = 804001;
        GameMenu2.playSound(PokerGame.smartSoundId, 1);
        flushEffects();
    }

    /**
     * Writes board, deck, score and dealt in the order loadState reads them; any exception skips
     * the save without being reported.
     */
    public void saveState() {
        DataOutputStream out = null;
        ByteArrayOutputStream bytes = null;

        try {
            bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            this.board.save(out);
            this.deck.save(out);
            out.writeInt(score);
            out.writeBoolean(this.dealt);
            super.saveBytes(bytes.toByteArray());
            out.close();
        } catch (Exception e) {
        }

    }

    private void updateScoreDisplay(int score) {
        this.scoreLabel.setValue(score);
        this.titleBar.flags = 804001;
    }

    private void buildHud() {
        // The bar is 19 pixels high, the same strip cut from boardSprite and subtracted from
        // areaHeight.
        this.titleBar = new Component(0, 0, PuzzleScene.messageBarWidth + originX * 2, 19);
        this.canvas.addComponent(this.titleBar);
        // Places the score caption so that score: and three digits end one column width from the
        // board image's right edge.
        int scoreX = backgroundImage.getWidth() - (PuzzleScene.columnWidth + PokerGame.measureText("score: 009")) + originX;
        // Captions are drawn into backgroundImage itself; statusLayer shows that image inside the
        // title bar, with the digit labels laid over it.
        PokerGame.drawText("remaining: ", backgroundImage, PuzzleScene.columnWidth, PokerGame.fontSheet.getBounds()[3] / 2 + 1);
        PokerGame.drawText("score: ", backgroundImage, scoreX, PokerGame.fontSheet.getBounds()[3] / 2 + 1);
        Sprite digits = new Sprite(chipImage, PokerGame.handX, PokerGame.panelX, 12, PokerGame.fontSize, 10);
        this.scoreLabel = new Slots(0, 0, 3, digits);
        this.scoreLabel.setColor(-1);
        this.scoreLabel.setX(scoreX + PokerGame.measureText("score:") + originX);
        this.scoreLabel.setY(PuzzleScene.hudTextY);
        this.titleBar.addChild(this.scoreLabel, 444);
        this.remainingLabel = new Slots(0, 0, 3, digits);
        this.remainingLabel.setColor(-1);
        this.remainingLabel.setX(PuzzleScene.columnWidth + PokerGame.measureText("remaining:") + originX);
        this.remainingLabel.setY(PuzzleScene.hudTextY);
        this.titleBar.addChild(this.remainingLabel, 444);
        this.titleBar.flags = 804001;
        this.statusLayer = new SpriteLayer(new Sprite(backgroundImage));
        this.statusLayer.setY(0);
        this.statusLayer.setX(originX);
        this.statusLayer.listener = this;
        this.titleBar.addChild(this.statusLayer, 2);
        this.titleBar.flags = 804001;
    }

    public void setupLevel() {
        this.buildScreen();
    }

    public void loadLevelData() throws Exception {
        // Setting restoring skips clearSave during buildScreen, which calls loadState.
        this.restoring = true;
        this.buildScreen();
    }

    /**
     * Reads in the same order saveState writes; any error reaches buildScreen's catch, which
     * starts a new game.
     */
    public void loadState() throws Exception {
        DataInputStream in = super.loadBytes();
        this.board.load(in);
        this.deck.load(in);
        this.refreshAll();
        score = in.readInt();
        this.dealt = in.readBoolean();
        this.refreshPrompt();
        this.scoreLabel.setValue(score);
        this.updateDeckCounter();
        selectSlot(1);
        this.cursorLayer.show();
        in.close();
    }

    /**
     * Releases sprites, disposes layers and nulls fields. statusLayer is taken out of titleBar
     * before either is disposed, and scrollLayer's sprite is released before the layer itself is
     * disposed. assetCache is rebuilt by buildScreen when it finds it null.
     */
    public void releaseResources() {
        PokerGame.assetCache = null;
        this.board = null;
        this.deck = null;
        removeChild(pendingLayer);
        removeChild(this.cursorLayer);
        removeChild(scrollLayer);
        removeChild(deckLayer);
        this.titleBar.removeChild(this.statusLayer);
        if (images != null) {
            for (int i = 0; i < images.length; ++i) {
                images[i] = null;
            }

            images = null;
        }

        rankSprite.release();
        suitSprite.release();
        handBackground.release();
        highlightSprite.release();
        titleSprite.release();
        cardBackSprite.release();
        deckSprite.release();
        boardSprite.release();
        cardSprite.release();
        highlightSprite = null;
        boardSprite = null;
        rankSprite = null;
        suitSprite = null;
        handBackground = null;
        boardSprite = null;
        cardSprite = null;
        deckSprite = null;
        titleSprite = null;
        cardBackSprite = null;
        if (backSprite != null) {
            backSprite.release();
            backSprite = null;
        }

        scrollLayer.getSprite().release();
        this.scoreLabel.getSprite().release();
        this.statusLayer.getSprite().release();
        scrollLayer.dispose();
        this.scoreLabel.dispose();
        this.remainingLabel.dispose();
        pendingLayer.dispose();
        this.cursorLayer.dispose();
        this.cardBackLayer.dispose();
        this.statusLayer.dispose();
        deckLayer.dispose();
        this.statusLayer = null;
        this.cardBackLayer = null;
        this.cursorLayer = null;
        pendingLayer = null;
        scrollLayer = null;
        this.scoreLabel = null;
        this.remainingLabel = null;
        deckLayer = null;
        backgroundImage = null;
        chipImage = null;
        messageFrame = null;
        cardFaceImage = null;
        bannerImage = null;
        this.canvas.removeLayer(messageBar);
        this.canvas.removeLayer(this.titleBar);
        messageBar.removeAll();
        messageBar.dispose();
        messageBar = null;
        this.titleBar.removeAll();
        this.titleBar.dispose();
        this.titleBar = null;
        PokerGame.fontSheet.release();
        PokerGame.fontSheet = null;
        this.removeAll();
        this.dispose();
        System.gc();
    }

    public void startLevel() {
        GameCanvas.clipRect = new int[]{0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight};
        this.canvas.setBackground(null);
        messageBar.flags = 804003;
        this.refreshPrompt();
    }

    /**
     * Event 9 is the end event resolveQueue gives every move; it applies the finished move and
     * starts the next. Always returns true.
     */
    public boolean onWidgetEvent(SpriteLayer layer, int kind, int event) {
        if (event == 9) {
            applyFirst();
            this.resolveQueue();
        }

        return true;
    }

    public void onScheduledEvent(SpriteLayer layer, int event) {
        switch (event) {
            case 1:
                this.buildScene();
                break;
            case 5:
                // saveProgress decides between a high score message and a straight return to the
                // menu.
                if (this.canvas.saveProgress(score)) {
                    GameMenu2.playSound(PokerGame.scoreHighSoundId, 1);
                    this.showMessage("new high score", messageDuration, (byte) 6);
                } else {
                    this.returnToMenu();
                }
                break;
            case 6:
                this.returnToMenu();
                break;
            case 8:
                // Advances titleSprite one frame per event, flushing effects each time, until
                // frame 4. It then clears the queue and either resolves leftover cards or, with an
                // empty board, deals and saves a new hand.
                if (titleSprite.getFrame() != 4) {
                    titleSprite.nextFrame();
                    this.flushEffects();
                } else {
                    this.clearQueue();
                    if (!this.hasNoCards()) {
                        this.resolveQueue();
                    } else {
                        titleSprite.setFrame(0);
                        this.dealInitialHand();
                        // A deal that ends the game writes nothing over the save that gameOver cleared.
                        if (!this.finished) {
                            this.saveState();
                        }
                        this.resolveQueue();
                        // With the deck exhausted after that deal, an unfinished round is scored
                        // through endGame and a finished one goes to gameOver.
                        if (this.deck.remaining() == 0) {
                            if (!this.finished) {
                                this.endGame();
                            } else {
                                this.gameOver();
                            }
                        }
                    }
                }
                break;
            case 9:
                // Reached after scoreHand's moves drain; the smart sound plays only when
                // captureAll found something.
                this.captureAll();
                if (!capturedSlots.isEmpty()) {
                    GameMenu2.playSound(PokerGame.smartSoundId, 1);
                }

                this.flushEffects();
                break;
            case 11:
                this.showCursor();
                this.refreshPrompt();
                break;
            case 13:
                this.gameOver();
                break;
            case 39:
                this.flushEffects();
                break;
            // These events do nothing on this screen.
            case 2:
            case 3:
            case 4:
            case 7:
            case 10:
            case 12:
        }

    }

    public void setPaused(boolean paused) {
        // Paused shows highlightColors as the canvas background; resuming clears it.
        if (paused) {
            this.canvas.setBackground(highlightColors);
        } else {
            this.canvas.setBackground(null);
        }

    }
}
