/*
 * Runs a five-card draw poker game with a betting phase on top of a puzzle scene. The player picks
 * a bet of one to five, and the pay table is scaled to match. Confirming the bet charges it and
 * deals five cards; the player then marks cards to swap and draws replacements, and the final
 * hand's payout times the bet is added to the cash. Steps are chained through the shared
 * pendingEvent phase: each step queues card moves, showPendingEffects plays them one at a time,
 * and when the queue is empty the saved phase goes to onScheduledEvent, which starts the next
 * step. saveState writes cash, best cash, bet and mode flags after each confirmed bet, deal and
 * draw and at the start of each new betting phase, and loadState reads them back in the same
 * order.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public class DrawPokerGame extends PuzzleScene {
   private SpriteLayer downArrowLayer;
   private SpriteLayer upArrowLayer;
   /**
    * Current bet, kept between 1 and 5 by handleKey and lowered to the cash left by setBetMode.
    */
   private int bet;
   /**
    * True while up and down change the bet; it is saved and restored, so a restore resumes in the
    * same mode.
    */
   private boolean betting;
   private Slots betSlot;
   private Slots[] slots;
   /**
    * Multipliers for the nine pay-table rows, filled by configureLayout; entry n pairs with
    * slots[n], and applyBet multiplies each one by the bet.
    */
   private static int[] payTable;
   public static int holdSoundId = -1;
   public static int newDeckSoundId = -1;
   public static int spareSoundId = -1;
   /**
    * Set when a bet is confirmed and cleared by chargeBetAndDeal; while it is set, showPrompt
    * deals instead of prompting.
    */
   private boolean pendingDeal = false;
   private static int slotSheetX;
   private static int slotSheetY;
   private static int slotSheetW;
   private static int slotSheetH;
   private static int betSheetX;
   private static int betSheetY;
   private static int betSheetW;
   private static int betSheetH;
   private static int slot0X;
   private static int slot0Y;
   private static int slot1X;
   private static int slot1Y;
   private static int slot2X;
   private static int slot2Y;
   private static int slot3X;
   private static int slot3Y;
   private static int slot4X;
   private static int slot4Y;
   private static int slot5X;
   private static int slot5Y;
   private static int slot6X;
   private static int slot6Y;
   private static int slot7X;
   private static int slot7Y;
   private static int slot8X;
   private static int slot8Y;
   private static int betX;
   private static int betY;
   private static int arrowX;
   private static int upArrowY;
   private static int downArrowY;
   /**
    * Set while a reshuffle is announced; handleKey then only schedules event 3, and event 3 clears
    * the flag and resumes the deal or the draw.
    */
   private boolean newDeckPending;
   /**
    * True from a deal until the draw or a cash-in; marking cards and drawing need it, and event 3
    * uses it to choose between drawing and dealing.
    */
   private boolean handDealt = false;
   /**
    * Set by loadLevelData so setUpScreen keeps the saved game instead of clearing it; setUpScreen
    * resets it at once.
    */
   private boolean restoring;
   /**
    * All-zero colour, used for the background view and as the paused background.
    */
   public static final int[] highlightColors = new int[]{0, 0, 0};
   private Card currentCard;
   private boolean dealReady = false;
   private Slots maxLabel;
   private Sprite chipSprite;
   /**
    * Cash left: lowered by the bet at each deal and raised by payout times bet on a win.
    */
   private int credits;
   /**
    * Highest cash reached, which getScore reports; charging a bet never lowers it.
    */
   private int maxCredits;
   /** The top bar: best and current cash */
   private Component statusBar;
   private Slots cashLabel;
   private SpriteLayer boardImageLayer;
   /** Frames (x4) the message of a hand that pays nothing stays on show */
   private int noWinMessageDuration = 18;


   public DrawPokerGame(GameMenu2 menu) {
      super(menu);
      // Card.backgroundColor is static, so this colour applies to every card drawn afterwards.
      Card.backgroundColor = new int[]{33, 30, 255};
   }

   /**
    * The steps run in dependency order: chipImage must be loaded before buildSprites and buildHud
    * cut sprites from it, and the pay-table slots, bet slot and cash labels must exist before
    * loadState or resetGame write to them.
    */
   private void setUpScreen() {
      ViewPort background = new ViewPort(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      background.setColors(highlightColors);
      SpriteLayer backgroundLayer = new SpriteLayer(new Sprite(background));
      backgroundLayer.depth = 0;
      this.canvas.addComponent(backgroundLayer);
      backgroundLayer.setMode((short)1);
      multiColumn = false;
      this.jacksOrBetter = true;
      this.finished = false;
      // Fills the static pay table and the positions that buildSprites reads below.
      configureLayout();
      maxCredits = 0;
      this.setBackgroundColor(null);
      deck = new Deck();
      // Only a restore started through loadLevelData keeps the saved bytes; a fresh setupLevel
      // clears them before loadState runs further down.
      if(!this.restoring) {
         this.clearSave();
      } else {
         this.restoring = false;
      }

      Image boardSource = PokerGame.loadImage("boardvp.png");
      backgroundImage = GameCanvas.createImage(boardSource.getWidth(), boardSource.getHeight(), 0);
      backgroundImage.getGraphics().drawImage(boardSource, 0, 0, 0);
      chipImage = PokerGame.loadImage("rdeck.png");
      if(cardFaceImage == null) {
         cardFaceImage = GameCanvas.createImage(PokerGame.cardWidth, PokerGame.cardHeight, 0);
      }

      this.buildSprites();
      // The top 19 rows of the board image are skipped here; that strip holds the status-bar
      // captions that buildHud draws into the same image.
      boardSprite = new Sprite(backgroundImage, 0, 19, backgroundImage.getWidth(), backgroundImage.getHeight() - 19, 1);
      this.cacheTiles();
      scrollLayer = new SpriteLayer(boardSprite);
      this.layoutPanel();
      // The board is placed 19 pixels below originY so that it sits under the status bar.
      scrollLayer.setY(originY + 19);
      this.addChild(scrollLayer, 10);
      if(PokerGame.assetCache == null) {
         PokerGame.assetCache = new Hashtable();
      }

      // The board state is 5 by 5, but the deal and the draw only use slots 1 to 5.
      super.board = new BoardState(5, 5);
      this.buildMessageBar();
      // The play area excludes the 19-pixel status bar; on a 320-pixel screen this gives 301, and
      // centerY is 150.
      areaHeight = GameCanvas.screenHeight - 19;
      centerX = this.width / 2;
      centerY = areaHeight / 2;
      scrollLayer.listener = this;
      this.cursorLayer = new SpriteLayer(cardSprite);
      this.cursorLayer.listener = this;
      this.cursorLayer.hide();
      this.addChild(this.cursorLayer, 350);
      super.deckLayer.setX(PuzzleScene.defaultX);
      super.deckLayer.setY(PuzzleScene.defaultY);
      this.addChild(super.deckLayer, 333);
      pendingLayer = new SpriteLayer(highlightSprite);
      this.buildScene();
      this.buildHud();
      this.currentCard = deck.draw();
      pendingLayer.listener = this;

      // Any exception while reading the saved game falls back to a fresh game with 50 cash.
      try {
         this.loadState();
      } catch (Exception e) {
         this.resetGame();
      }

      // Puts the cursor on the leftmost card.
      this.selectSlot(1);
   }

   /**
    * Writes static layout fields of PokerGame and PuzzleScene as well as this class, so the values
    * are shared by every scene that reads them.
    */
   public static void configureLayout() {
      PuzzleScene.initDefaults();
      PokerGame.frameWidth = 11;
      PuzzleScene.frameHeight = 7;
      PokerGame.handY = 66;
      PuzzleScene.panelHeight = 48;
      PuzzleScene.fillHeight = 19;
      PokerGame.handY = 21;
      PokerGame.cardWidth = 33;
      PokerGame.cardHeight = 45;
      PuzzleScene.rowTop = 31;
      PokerGame.slotHeight = 42;
      PokerGame.nudgeX = 66;
      PokerGame.nudgeY = 34;
      PokerGame.cellGap = 3;
      PokerGame.gridX = 31;
      PokerGame.gridY = 94;
      PuzzleScene.deckHeight = 50;
      PokerGame.fontSize = 14;
      PuzzleScene.colOffset = 186;
      PokerGame.titleY = 120;
      PuzzleScene.defaultX = 103;
      PuzzleScene.defaultY = 38;
      PokerGame.panelX = 0;
      PokerGame.panelY = 0;
      PuzzleScene.messageBarWidth = 240;
      PokerGame.panelWidth = 18;
      PokerGame.bonusX = 176;
      slotSheetX = 141;
      slotSheetY = 142;
      slotSheetW = 6;
      slotSheetH = 6;
      betSheetX = 141;
      betSheetY = 149;
      betSheetW = 8;
      betSheetH = 10;
      PokerGame.titleX = 76;
      // Pay-table slots 0 to 4 are right-aligned at x 116 and slots 5 to 8 at x 215, each column
      // stepping down 11 pixels from y 177.
      slot0X = 116;
      slot0Y = 177;
      slot1X = 116;
      slot1Y = 188;
      slot2X = 116;
      slot2Y = 199;
      slot3X = 116;
      slot3Y = 210;
      slot4X = 116;
      slot4Y = 221;
      slot5X = 215;
      slot5Y = 177;
      slot6X = 215;
      slot6Y = 188;
      slot7X = 215;
      slot7Y = 199;
      slot8X = 215;
      slot8Y = 210;
      betX = 166;
      betY = 238;
      arrowX = 164;
      upArrowY = 225;
      downArrowY = 254;
      // Multipliers run from 250 in row 0 down to 1 in row 8; a bet of 5 shows 1250 in row 0.
      payTable = new int[9];
      payTable[0] = 250;
      payTable[1] = 50;
      payTable[2] = 20;
      payTable[3] = 7;
      payTable[4] = 5;
      payTable[5] = 4;
      payTable[6] = 3;
      payTable[7] = 2;
      payTable[8] = 1;
   }

   /**
    * Refreshes all nine pay-table cells for the given bet; payTable and slots must both have
    * nine entries.
    */
   private void applyBet(int amount) {
      for(int index = 0; index < this.slots.length; ++index) {
         // For example, a bet of 3 turns row 3's multiplier of 7 into 21.
         this.slots[index].setValue(payTable[index] * amount);
      }

   }

   /**
    * Columns start at 1: column 1 maps to gridX (31), and each later column adds cardWidth 33 plus
    * cellGap 3, so column 5 lands at 4 × 36 + 31 = 175.
    */
   public int columnOffset(int column) {
      return (column - 1) * (PokerGame.cardWidth + PokerGame.cellGap) + PokerGame.gridX;
   }

   /**
    * All cards sit on one row, so row is ignored and gridY (94) is returned.
    */
   public int rowOffset(int row) {
      return PokerGame.gridY;
   }

   /**
    * The same single row in screen coordinates: gridY plus originY, whatever the column.
    */
   public int columnScreenY(int column) {
      return PokerGame.gridY + originY;
   }

   /**
    * Starts a fresh game with 50 cash, which is also the best so far, in betting mode with the bet
    * reset to 1.
    */
   private void resetGame() {
      credits = 50;
      maxCredits = credits;
      this.updateScoreDisplay(credits);
      this.bet = 1;
      this.setBetMode(false);
      this.showPrompt();
   }

   /** The best cash of the game is its score. */
   public int getScore() {
      return maxCredits;
   }

   /**
    * The bet is taken before the cards arrive, so a losing hand leaves the cash down by the bet.
    * pendingDeal is cleared first so that later showPrompt calls prompt instead of dealing again.
    * If dealHand postpones for a reshuffle, event 3 calls dealHand directly, so the bet is not
    * charged twice.
    */
   private void chargeBetAndDeal() {
      credits -= this.bet;
      this.updateScoreDisplay(credits);
      this.pendingDeal = false;
      this.dealHand();
   }

   /**
    * Needs five cards. When fewer remain, the deck is reshuffled and the deal is postponed:
    * newDeckPending blocks input until the message's event 3 arrives, and onScheduledEvent then
    * calls dealHand again.
    */
   private void dealHand() {
      // The old tiles are cleared even when the deal is postponed.
      this.clearTiles();
      if(5 > deck.remaining()) {
         this.newDeckPending = true;
         GameMenu2.playSound(newDeckSoundId, 1);
         showMessage("new deck started", messageDuration, (byte)3);
         deck.shuffle();
      } else {
         // Columns 1 to 5 map directly to board slots; enqueueAt queues the card's move and setSlot
         // records it for scoring and saving.
         for(int column = 1; column < 6; ++column) {
            Card card = deck.draw();
            this.enqueueAt(card, column);
            super.board.setSlot(card, column);
         }

         // The hand is saved at once, so a restore resumes with these five cards and marking
         // enabled.
         this.handDealt = true;
         this.saveState();
         // Phase 17 reaches onScheduledEvent once all five card moves have played, and it shows
         // the prompt and the cursor.
         pendingEvent = 17;
         this.showPendingEffects();
      }

   }

   /**
    * Redraws each of the five board tiles through drawTile, the same call showPendingEffects makes
    * for a single card's tile.
    */
   private void clearTiles() {
      for(int column = 1; column < 6; ++column) {
         this.drawTile(column);
      }

   }

   /**
    * When isScorable accepts the board, enqueueAll queues moves built from the board-order hand
    * and the sorted final hand. A win appends the amount to the hand name, e.g. payout 4 at bet 2
    * gives " = $8", and uses message event 39. A loss shows the bare hand name for
    * noWinMessageDuration with event 36, whose handler flushes the effects.
    */
   private void settleRound(int payout, Card[] dealtHand, Card[] finalHand) {
      if(this.isScorable(super.board.getSlots())) {
         Card.sortByRank(finalHand);
         this.enqueueAll(dealtHand, finalHand);
      }

      // This replaces the phase 14 that scoreRound leaves after a win; after a loss, scoreRound
      // has already scheduled 14 itself.
      pendingEvent = 9;
      if(payout > 0) {
         handName = new StringBuffer().append(handName).append(" = $").append(payout * this.bet).toString();
         showMessage(handName, longMessageDuration, (byte)39);
         if(!this.capturedSlots.isEmpty()) {
            this.flushEffects();
         } else {
            this.showPendingEffects();
         }
      } else {
         showMessage(handName, noWinMessageDuration, (byte)36);
      }

   }

   /**
    * getSlots is called twice because Card.sortByRank works in place: one copy is sorted for
    * evaluation and the other keeps the board order for highlighting.
    */
   private void scoreRound() {
      this.clearMessage();
      this.dealReady = false;
      Card[] hand = super.board.getSlots();
      Card[] unsortedHand = super.board.getSlots();
      Card.sortByRank(hand);
      // scoreHand returns a multiplier. A win adds it times the bet, so 5 at a bet of 3 adds 15,
      // and a new best also updates maxLabel.
      int payout = this.scoreHand(hand, true);
      pendingEvent = 14;
      if(payout > 0) {
         credits += payout * this.bet;
         if(credits > maxCredits) {
            maxCredits = credits;
            this.maxLabel.setValue(maxCredits);
         }

         this.cashLabel.setValue(credits);
      } else {
         // On a loss, phase 14 is sent after a delay so the credit check in onScheduledEvent still
         // runs.
         // phase is cleared so showPendingEffects does not fire it a second time.
         scrollLayer.schedule(100, pendingEvent);
         pendingEvent = 0;
      }

      this.settleRound(payout, unsortedHand, super.board.getSlots());
   }

   /**
    * While a new deck is announced, any key just schedules event 3 after 5 ticks. In betting mode,
    * actions 1 and 6 change the bet and 8 or 53 confirm it. Otherwise keys move the cursor, mark
    * cards, draw or cash in, and nothing responds once the scene is finished.
    */
   public void handleKey(int keyCode) {
      if(!this.finished) {
         int action = this.canvas.getGameAction(keyCode);
         if(this.newDeckPending) {
            textLayer.schedule(5, 3);
         } else if(this.betting) {
            if(action == 1) {
               // The bet can only rise while credits cover the raised amount, so the later
               // deduction in chargeBetAndDeal cannot exceed the balance at bet time.
               if(this.bet < 5 && credits >= this.bet + 1) {
                  ++this.bet;
               }
            } else if(action == 6) {
               // The bet never drops below 1.
               if(this.bet > 1) {
                  --this.bet;
               }
            } else if(action == 8 || action == 53) {
               // The fire key confirms the bet. The hand is not dealt yet; showPrompt sees
               // pendingDeal and deals immediately through chargeBetAndDeal.
               this.setDealMode();
               this.pendingDeal = true;
               this.showPrompt();
               this.saveState();
            }

            // Both displays refresh after any betting key, even one that changed nothing.
            this.betSlot.setValue(this.bet);
            this.applyBet(this.bet);
         } else {
            if(action == 42 && this.handDealt && !roundFinished) {
               this.drawReplacements();
            }

            // Action 35 cashes in a hand with no cards marked, scoring it as dealt, and otherwise
            // draws replacements for the marked cards.
            if(action == 35) {
               if(this.dealReady) {
                  this.scoreRound();
               } else if(this.handDealt && !roundFinished) {
                  if(super.board.countLocked() == 0) {
                     this.scoreRound();
                     // Cashing in ends the hand as the draw does, so later keys cannot pay it again.
                     this.handDealt = false;
                  } else {
                     this.drawReplacements();
                  }
               }
            }

            // A confirmed bet is dealt here and the press ends, so it neither marks a card of the new
            // hand nor reaches the fire case in the switch below.
            if(this.pendingDeal && (action == 8 || action == 53)) {
               this.chargeBetAndDeal();
               return;
            }

            // Cursor moves are clamped to columns 1 to 5 and return at once; marking needs a dealt
            // hand.
            if(!roundFinished) {
               switch(action) {
               case 2:
                  if(selectedSlot > 1) {
                     --selectedSlot;
                  }

                  this.selectSlot(selectedSlot);
                  return;
               case 5:
                  if(selectedSlot < 5) {
                     ++selectedSlot;
                  }

                  this.selectSlot(selectedSlot);
                  return;
               case 8:
               case 53:
                  if(!this.handDealt) {
                     return;
                  }

                  // toggle the selected card between kept and discarded
                  GameMenu2.playSound(holdSoundId, 1);
                  // A marked card is shown face down; unmarking redraws its face from the card
                  // code stored on the board.
                  if(super.board.isLocked(selectedSlot)) {
                     super.board.unlock(selectedSlot);
                     this.drawChoice(super.board.getSlot(selectedSlot).getCode(), selectedSlot);
                  } else {
                     super.board.lock(selectedSlot);
                     this.drawCardBack(selectedSlot);
                  }

                  // showPrompt then offers "deal again" once any card is marked.
                  this.showPrompt();
                  return;
               default:
                  return;
               // Actions 15 and 17 draw in the same way as action 42.
               case 15:
                  if(this.handDealt && !roundFinished) {
                     this.drawReplacements();
                  }
                  break;
               case 17:
                  if(this.handDealt && !roundFinished) {
                     this.drawReplacements();
                     return;
                  }
               }

            }
         }
      }
   }

   /**
    * Each marked column gets a fresh card. If fewer cards remain than are marked, say three marked
    * with two left, the deck is reshuffled and event 3 calls this method again, because handDealt
    * is still true. After a draw, phase 11 makes onScheduledEvent score the hand once the moves
    * have played, and clearing handDealt stops a second draw.
    */
   private void drawReplacements() {
      this.clearMessage();
      if(super.board.countLocked() > deck.remaining()) {
         deck.shuffle();
         this.newDeckPending = true;
         GameMenu2.playSound(newDeckSoundId, 1);
         showMessage("new deck started", messageDuration, (byte)3);
      } else {
         // capturedSlots is refilled with one single-element entry per replaced column; later code
         // checks whether it is empty to decide on effects.
         this.capturedSlots.removeAllElements();

         for(int column = 1; column < 6; ++column) {
            if(super.board.isLocked(column)) {
               Card card = deck.draw();
               super.board.setSlot(card, column);
               this.enqueueAt(card, column);
               this.capturedSlots.addElement(new int[]{column});
            }
         }

         pendingEvent = 11;
         GameMenu2.playSound(PokerGame.smartSoundId, 1);
         this.flushEffects();
         this.handDealt = false;
         this.saveState();
      }

   }

   /**
    * Writes the board, the deck, then cash, best cash, bet and three flags; loadState reads them
    * in exactly this order, so the two methods must change together. Any exception is printed and
    * the save is skipped.
    */
   public void saveState() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         super.board.save(out);
         deck.save(out);
         out.writeInt(credits);
         out.writeInt(maxCredits);
         out.writeInt(this.bet);
         out.writeBoolean(this.handDealt);
         out.writeBoolean(this.pendingDeal);
         out.writeBoolean(this.betting);
         super.saveBytes(bytes.toByteArray());
         out.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * amount goes to the cash label; the best label always shows maxCredits.
    */
   private void updateScoreDisplay(int amount) {
      this.cashLabel.setValue(amount);
      this.maxLabel.setValue(maxCredits);
      this.statusBar.flags = 804003;
   }

   /**
    * Builds the 19-pixel top bar. The "max $" and "cash $" captions are drawn into
    * backgroundImage, which boardImageLayer shows inside the bar, and the two value labels are
    * placed just right of their captions. The cash caption's x is found by measuring "cash $012",
    * which keeps room for the value after it at the right edge.
    */
   private void buildHud() {
      this.statusBar = new Component(0, 0, PuzzleScene.messageBarWidth + padding * 2, 19);
      this.addChild(this.statusBar, 500);
      PokerGame.drawText("max $", backgroundImage, PuzzleScene.columnWidth, PokerGame.fontSheet.getBounds()[3] / 2 + 1);
      int cashX = this.width - (PuzzleScene.columnWidth + PokerGame.measureText("cash $012")) - padding;
      PokerGame.drawText("cash $", backgroundImage, cashX, PokerGame.fontSheet.getBounds()[3] / 2 + 1);
      this.chipSprite = new Sprite(chipImage, PokerGame.nudgeX, PokerGame.nudgeY, 12, PokerGame.fontSize, 10);
      this.cashLabel = new Slots(0, 0, 3, this.chipSprite);
      this.cashLabel.setColor(-1);
      this.cashLabel.setX(cashX + PokerGame.measureText("cash $") + padding);
      this.cashLabel.setY(PuzzleScene.hudTextY);
      this.statusBar.addChild(this.cashLabel, 66444);
      this.statusBar.flags = 804001;
      this.maxLabel = new Slots(0, 0, 3, this.chipSprite);
      this.maxLabel.setColor(-1);
      this.maxLabel.setX(PuzzleScene.columnWidth + PokerGame.measureText("max $") + padding);
      this.maxLabel.setY(PuzzleScene.hudTextY);
      this.statusBar.addChild(this.maxLabel, 444);
      this.statusBar.flags = 804001;
      this.boardImageLayer = new SpriteLayer(new Sprite(backgroundImage));
      this.boardImageLayer.setY(0);
      this.boardImageLayer.setX(padding);
      this.boardImageLayer.listener = this;
      this.statusBar.addChild(this.boardImageLayer, 2);
      this.statusBar.flags = 804001;
   }

   public void setupLevel() {
      // Fresh start: restoring stays false, so setUpScreen clears the save.
      this.setUpScreen();
   }

   public void loadLevelData() throws Exception {
      // Lets setUpScreen keep the saved bytes so that loadState can read them.
      this.restoring = true;
      this.setUpScreen();
   }

   /**
    * Reads the fields in the order saveState writes them, then restores either betting or deal
    * mode to match the saved flag.
    */
   public void loadState() throws Exception {
      DataInputStream in = super.loadBytes();
      super.board.load(in);
      deck.load(in);
      this.refreshAll();
      credits = in.readInt();
      maxCredits = in.readInt();
      this.bet = in.readInt();
      this.handDealt = in.readBoolean();
      this.pendingDeal = in.readBoolean();
      this.betting = in.readBoolean();
      this.updateScoreDisplay(credits);
      if(this.betting) {
         // Keeps the restored bet, lowered to the cash left if needed.
         this.setBetMode(true);
      } else {
         this.setDealMode();
      }

      // A bet already confirmed but not yet dealt resumes with the deal prompt rather than
      // re-running showPrompt, which would deal at once through chargeBetAndDeal.
      if(this.pendingDeal) {
         showMessage("press fire to deal", messageDuration, (byte)0);
      } else {
         this.showPrompt();
         if(!this.betting) {
            // The card cursor is shown only outside betting mode.
            this.cursorLayer.show();
         }
      }

      in.close();
   }

   /**
    * Releases sprites, disposes layers and labels, then drops the references. Afterwards any
    * method that touches board, deck or the layers would meet null. assetCache and fontSheet are
    * static fields of PokerGame, so they are cleared for all code that reads them.
    */
   public void releaseResources() {
      PokerGame.assetCache = null;
      images = null;
      rankSprite.release();
      suitSprite.release();
      handBackground.release();
      highlightSprite.release();
      boardSprite.release();
      cardSprite.release();
      this.titleSprite.release();
      this.deckSprite.release();
      super.cardBackSprite.release();
      this.chipSprite.release();
      highlightSprite = null;
      boardSprite = null;
      rankSprite = null;
      suitSprite = null;
      handBackground = null;
      this.deckSprite = null;
      super.cardBackSprite = null;
      this.titleSprite = null;
      boardSprite = null;
      this.chipSprite = null;
      cardSprite = null;
      scrollLayer.dispose();
      this.cashLabel.dispose();
      pendingLayer.dispose();
      this.cursorLayer.dispose();
      this.cardBackLayer.dispose();
      this.boardImageLayer.dispose();
      this.maxLabel.dispose();
      this.downArrowLayer.dispose();
      this.upArrowLayer.dispose();
      this.betSlot.dispose();

      // Each of the nine pay-table labels is disposed and its entry nulled; the array itself is
      // kept.
      for(int index = 0; index < this.slots.length; ++index) {
         this.slots[index].dispose();
         this.slots[index] = null;
      }

      this.betSlot = null;
      this.boardImageLayer = null;
      this.cardBackLayer = null;
      this.cursorLayer = null;
      pendingLayer = null;
      scrollLayer = null;
      this.cashLabel = null;
      this.maxLabel = null;
      this.downArrowLayer = null;
      this.upArrowLayer = null;
      backgroundImage = null;
      chipImage = null;
      messageFrame = null;
      cardFaceImage = null;
      bannerImage = null;
      this.statusBar.removeAll();
      this.statusBar.dispose();
      this.statusBar = null;
      this.messageBar.removeAll();
      this.messageBar.dispose();
      this.messageBar = null;
      handName = null;
      this.currentCard = null;
      deck = null;
      super.board = null;
      if(backSprite != null) {
         backSprite.release();
         backSprite = null;
      }

      PokerGame.fontSheet.release();
      PokerGame.fontSheet = null;
      this.removeAll();
      this.dispose();
      System.gc();
   }

   /**
    * keepBet true keeps the current bet, as after a round or a restore, lowered to the cash left;
    * false resets it to 1.
    */
   private void setBetMode(boolean keepBet) {
      if(!keepBet) {
         this.bet = 1;
      }

      // For example, a bet of 5 with 3 cash left becomes 3.
      if(this.bet > credits) {
         this.bet = credits;
      }

      this.betSlot.setValue(this.bet);
      this.applyBet(this.bet);
      this.upArrowLayer.show();
      this.downArrowLayer.show();
      this.betting = true;
      this.upArrowLayer.setMode((byte)5);
      this.downArrowLayer.setMode((byte)5);
   }

   /**
    * Leaves betting mode: the arrows are hidden and the displays are fixed at the chosen bet;
    * callers set pendingDeal themselves.
    */
   private void setDealMode() {
      this.betSlot.setValue(this.bet);
      this.applyBet(this.bet);
      this.upArrowLayer.hide();
      this.downArrowLayer.hide();
      this.betting = false;
   }

   /**
    * Clips drawing to the full screen, clears the background, refreshes the cash display and shows
    * the prompt for the current mode.
    */
   public void startLevel() {
      GameCanvas.clipRect = new int[]{0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight};
      this.canvas.setBackground(null);
      this.messageBar.flags = 804003;
      this.updateScoreDisplay(credits);
      this.messageBar.setFlag(1024, true);
      this.statusBar.setFlag(1024, true);
      this.showPrompt();
   }

   /**
    * Event 9 ends one card move: the first queued move is applied, and showPendingEffects starts
    * the next one or dispatches the saved phase when none remain. Every event returns true.
    */
   public boolean onWidgetEvent(SpriteLayer layer, int kind, int eventId) {
      if(eventId == 9) {
         this.applyFirst();
         this.showPendingEffects();
      }

      return true;
   }

   /**
    * Betting mode asks for a bet, and a confirmed bet deals at once. Otherwise the text depends on
    * the hand: "deal again" on the left once any card is marked, "cash in" right-aligned when the
    * sorted hand already pays, both together, or a request to pick discards.
    */
   private void showPrompt() {
      if(this.betting) {
         showMessage("select bet", 26, (byte)0);
      } else if(this.pendingDeal) {
         this.chargeBetAndDeal();
      } else {
         boolean canDealAgain = false;
         this.buildScene();
         Card[] hand = super.board.getSlots();
         Card.sortByRank(hand);
         boolean canCashIn;
         // scoreHand with false is used here only to test whether the current hand pays.
         if(this.scoreHand(hand, false) > 0) {
            canCashIn = true;
         } else {
            canCashIn = false;
         }

         if(super.board.countLocked() > 0) {
            canDealAgain = true;
         }

         // Places the text so its right edge sits promptMargin plus padding from the scene's right
         // edge.
         int cashInX = this.width - (PokerGame.measureText("cash in") + PuzzleScene.promptMargin + padding);
         if(canDealAgain && canCashIn) {
            PokerGame.drawText("deal again", messageFrame, PuzzleScene.promptMargin, PokerGame.fontSheet.getBounds()[3] / 2);
            PokerGame.drawText("cash in", messageFrame, cashInX, PokerGame.fontSheet.getBounds()[3] / 2);
         } else if(canDealAgain) {
            PokerGame.drawText("deal again", messageFrame, PuzzleScene.promptMargin, PokerGame.fontSheet.getBounds()[3] / 2);
         } else if(canCashIn) {
            PokerGame.drawText("cash in", messageFrame, cashInX, PokerGame.fontSheet.getBounds()[3] / 2);
         } else {
            showMessage("select cards to discard", 26, (byte)0);
         }

      }
   }

   /**
    * Adds nine pay-table counters showing the base multipliers, the bet counter starting at 1, and
    * the up and down arrows. These must exist before applyBet, setBetMode or setDealMode run.
    */
   public void buildSprites() {
      super.buildSprites();
      Sprite slotSprite = new Sprite(chipImage, slotSheetX, slotSheetY, slotSheetW, slotSheetH, 10);
      this.slots = new Slots[9];

      for(int index = 0; index < this.slots.length; ++index) {
         this.slots[index] = new Slots(0, 0, 4, slotSprite);
         this.slots[index].setSpacing(1);
         this.slots[index].setMinDigits(1);
      }

      for(int index = 0; index < this.slots.length; ++index) {
         this.slots[index].setColor(-1);
         this.addChild(this.slots[index], 111);
         this.slots[index].setValue(payTable[index]);
      }

      this.slots[0].setRightX(slot0X);
      this.slots[0].setY(slot0Y);
      this.slots[1].setRightX(slot1X);
      this.slots[1].setY(slot1Y);
      this.slots[2].setRightX(slot2X);
      this.slots[2].setY(slot2Y);
      this.slots[3].setRightX(slot3X);
      this.slots[3].setY(slot3Y);
      this.slots[4].setRightX(slot4X);
      this.slots[4].setY(slot4Y);
      this.slots[5].setRightX(slot5X);
      this.slots[5].setY(slot5Y);
      this.slots[6].setRightX(slot6X);
      this.slots[6].setY(slot6Y);
      this.slots[7].setRightX(slot7X);
      this.slots[7].setY(slot7Y);
      this.slots[8].setRightX(slot8X);
      this.slots[8].setY(slot8Y);
      Sprite betSprite = new Sprite(chipImage, betSheetX, betSheetY, betSheetW, betSheetH, 10);
      this.betSlot = new Slots(0, 0, 1, betSprite);
      this.betSlot.setValue(1);
      this.addChild(this.betSlot, 111);
      this.betSlot.setX(betX);
      this.betSlot.setY(betY);
      this.upArrowLayer = new SpriteLayer(this.canvas.arrowSprites[0]);
      this.downArrowLayer = new SpriteLayer(this.canvas.arrowSprites[2]);
      this.upArrowLayer.setX(arrowX);
      this.upArrowLayer.setY(upArrowY);
      this.downArrowLayer.setX(arrowX);
      this.downArrowLayer.setY(downArrowY);
      this.addChild(this.upArrowLayer, 111);
      this.addChild(this.downArrowLayer, 111);
   }

   /**
    * Runs the phase named by eventId once its message or animation ends. After a deal, 17 shows
    * the prompt; after a draw, 11 scores the hand; 9 and 36 start the result effects; 8 finishes
    * the round; 14 checks the cash; 3 resumes after a reshuffle; 5 and 6 end the game.
    */
   public void onScheduledEvent(SpriteLayer layer, int eventId) {
      switch(eventId) {
      case 1:
         this.buildScene();
         break;
      case 3:
         this.buildScene();
         this.newDeckPending = false;
         if(this.handDealt) {
            this.drawReplacements();
         } else {
            this.dealHand();
            return;
         }
         break;
      case 5:
         // With the best cash recorded as a new high score, a message with event 6 runs before the
         // return to the menu; otherwise the return is immediate.
         if(this.canvas.saveProgress(maxCredits)) {
            GameMenu2.playSound(PokerGame.scoreHighSoundId, 1);
            showMessage("new high score", 30, (byte)6);
            return;
         }

         this.returnToMenu();
         return;
      case 6:
         this.returnToMenu();
         return;
      case 8:
         // Each pass advances titleSprite by one frame and flushes again until frame 4. Then the
         // queue is cleared, and once no cards are left a new round starts in betting mode with
         // the bet kept, or the game ends when no cash remains.
         if(this.titleSprite.getFrame() != 4) {
            this.titleSprite.nextFrame();
            this.flushEffects();
            return;
         }

         this.clearQueue();
         if(!this.hasNoCards()) {
            this.showPendingEffects();
            return;
         }

         if(credits > 0) {
            this.titleSprite.setFrame(0);
            this.updateScoreDisplay(credits);
            this.setBetMode(true);
            this.showPrompt();
            this.saveState();
            return;
         }

         this.gameOver();
         return;
      case 9:
         this.captureAll();
         if(!this.capturedSlots.isEmpty()) {
            GameMenu2.playSound(PokerGame.smartSoundId, 1);
         }

         this.flushEffects();
         return;
      case 11:
         this.buildScene();
         this.scoreRound();
         return;
      case 14:
         this.updateScoreDisplay(credits);
         // Cash below zero ends the game at once.
         if(credits < 0) {
            GameMenu2.playSound(PokerGame.gameOverSoundId, 1);
            this.gameOver();
            return;
         }
         break;
      case 17:
         this.showPrompt();
         this.showCursor();
         break;
      case 36:
         GameMenu2.playSound(PokerGame.smartSoundId, 1);
         this.flushEffects();
         return;
      case 39:
         if(!this.capturedSlots.isEmpty()) {
            ;
         }
         break;
      }

   }

   /**
    * A paused scene uses the all-zero highlightColors background, and resuming clears it.
    */
   public void setPaused(boolean paused) {
      if(paused) {
         this.canvas.setBackground(highlightColors);
      } else {
         this.canvas.setBackground(null);
      }
   }

   /**
    * Plays the first queued move as an animated result card from (move[1], move[2]) to the target
    * centre (move[3], move[4]). With nothing queued, the saved phase is dispatched once and cleared.
    */
   private void showPendingEffects() {
      if(!moveQueue.isEmpty()) {
         this.clearMessage();
         int[] move = (int[])moveQueue.firstElement();
         int cardCode = move[0];
         // When the moving card is on the board, its tile is redrawn through drawTile before the
         // moving copy appears.
         int boardIndex = super.board.indexOf(Card.decode(cardCode));
         if(boardIndex != -1) {
            this.drawTile(boardIndex);
         }

         int startX = move[1];
         int startY = move[2];
         pendingLayer = new SpriteLayer(highlightSprite);
         this.drawCard(Card.decode(move[0]));
         this.addChild(pendingLayer, 11);
         int targetX = move[3];
         int targetY = move[4];
         // A move whose entry 6 equals shownCode also plays a sound.
         if(move[6] == PuzzleScene.shownCode) {
            GameMenu2.playSound(PokerGame.thwumpSoundId, 1);
         }

         pendingLayer.setX(startX);
         pendingLayer.setY(startY);
         pendingLayer.listener = this;
         pendingLayer.show();
         // The effect carries the layer to the target centre at a fixed-point speed of 6; the 9
         // set last is the event id that onWidgetEvent answers by applying this move and calling
         // this method again.
         Widget effect = new MoveEffect(pendingLayer);
         effect.set(10220212, GameCanvas.toFixed(targetX));
         effect.set(10220213, GameCanvas.toFixed(targetY));
         effect.set(10220220, GameCanvas.toFixed(6));
         effect.set(4, 9);
         pendingLayer.setPreEffect(effect);
         pendingLayer.setPostEffect(null);
      } else if(pendingEvent != 0) {
         scrollLayer.schedule(super.pendingEventDelay, pendingEvent);
         pendingEvent = 0;
      }

   }
}
