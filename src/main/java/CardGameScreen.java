/*
 * Runs a card game on a 5x5 grid that has one empty cell: the player slides cards into the gap,
 * then picks the marker of a full row or column to score that line as a poker hand. Scoring works
 * as a chain of steps. The sorted cards slide into place, the scored cards burst away and the line
 * is refilled from the deck one card at a time. Each step ends when an effect's end event reaches
 * onWidgetEvent or a scheduled action reaches onScheduledEvent, and animating blocks input until
 * the chain finishes. Cards resting in cells and the line markers are painted straight into
 * backgroundImage, so cells are erased with tiles cut from the clean board and markers are
 * repainted after cursor moves. When fewer than five cards remain, the player puts one of two last
 * cards into the gap, and every row and then every column is tallied once.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The CardGrid model and the pixels of backgroundImage are kept in step by hand: board changes are
 * paired with showCardInCell or clearCell, sometimes a few steps later, as with collectCurrentLine
 * whose cells are erased only when the bursts run.
 */
public class CardGameScreen extends PokerGame {

	/**
	 * Sound id played for a card move and for the final placement; it starts at -1.
	 */
	public static int moveSound = -1;

	public static final int[] backdropColor = { 15, 6, 12 };

	/**
	 * Duration given to showMessage for each line of the final tally; FIRE during the tally
	 * schedules action 33 at once instead of waiting for it.
	 */
	private static int tallyMessageDuration = 18;

	/**
	 * Number of columns already scored in the final tally, 0 to 5; columns start only after all
	 * five rows are done.
	 */
	private int verticalPlays;

	/**
	 * Number of rows already scored in the final tally, 0 to 5; this or verticalPlays above zero
	 * is what hasTallyStarted reports.
	 */
	private int horizontalPlays;

	/**
	 * Cards drawn for a refill but not yet shown in the hand area; updateDeckCounter adds them
	 * back so the counter counts down one card at a time.
	 */
	private int cardsInFlight;

	private Sprite selectionSprite;

	private int firstHandY = 0;

	private int secondHandY = 0;

	/**
	 * Empty cell found when the final pick starts; the cursor is parked on it and FIRE places the
	 * chosen card there.
	 */
	private int freeCol;

	private int freeRow;

	private SpriteLayer topCardLayer;

	private SpriteLayer bottomCardLayer;

	/**
	 * True during the final pick: LEFT and RIGHT are ignored, UP and DOWN choose a hand card and
	 * FIRE places it.
	 */
	private boolean placingCard;

	/**
	 * Which of the two final cards FIRE places: the top one when true, the bottom one when false.
	 */
	private boolean cursorOnTopHand;

	private int topHandCardId;

	private int bottomHandCardId;

	/**
	 * Cards dealt to a refilled line that still have to be shown, each {card code, col, row}; the
	 * head entry is the one flashing in the hand area or falling to its cell.
	 */
	private Vector pendingMoves = new Vector();

	private SpriteLayer markerLayer;

	private SpriteLayer selectedMarkerLayer;

	private Sprite markerSprite;

	private Sprite selectedMarkerSprite;

	public Sprite titleBarSprite;

	/**
	 * Set only while a dealt card falls to its cell; onWidgetEvent reads null here as the hand
	 * flash ending and non-null as the drop ending.
	 */
	private SpriteLayer droppingCard;

	private SpriteLayer pendingCard;

	/**
	 * Side panel flags saved by setPaused(true) and put back by startLevel.
	 */
	private int savedFlags;

	/**
	 * Set by loadLevelData so initScreen keeps the save instead of clearing it; initScreen resets
	 * it right after reading it.
	 */
	private boolean restoring;

	private static int suitRowY;

	private static int cardBackRowY;

	private static int layoutHeight;

	private static int handAreaY;

	private static int markerSheetX;

	private static int markerSheetY;

	private static int markerWidth;

	private static int markerHeight;

	private static int burstWidth;

	private static int burstHeight;

	private static int handAreaX;

	private Sprite bottomCardRankSprite;

	private Sprite bottomCardSuitSprite;

	private Sprite bottomCardBackSprite;

	private Sprite bottomCardSprite;

	private Sprite handSprite;

	private Sprite panelSprite;

	private Image bottomCardImage;

	private SpriteLayer selectedCardLayer;

	private SpriteLayer handLayer;

	private SpriteLayer panelLayer;

	/**
	 * Grid column of the cursor, or -1 for the row-marker column left of the grid.
	 */
	private int cursorX;

	/**
	 * Grid row of the cursor, or 5 for the column-marker row below the grid; LEFT and DOWN never
	 * reach both -1 and 5 at once.
	 */
	private int cursorY;

	private Card currentCard;

	private CardGrid board;

	private Slots scoreLabel;

	private Slots deckLabel;

	private Component sidePanel;

	private Image cardSheetImage;

	private Image[] tileImages;

	private Image overlayImage;

	private Sprite burstSprite;

	private Sprite cardBackSprite;

	/**
	 * True while a scoring, refill or tally chain runs; handleKey ignores normal input while it is
	 * set.
	 */
	private boolean animating;

	// frames (x4) a scored line, a line that scores nothing and a new best score stay on show
	private int scoreMessageDuration = 18;

	private int missMessageDuration = 18;

	private int highScoreMessageDuration = 18;

	/**
	 * Card.backgroundColor is static, so this colour applies to every card drawn afterwards.
	 */
	public CardGameScreen(GameMenu2 canvas) {
		super(canvas);
		Card.backgroundColor = new int[] { 60, 21, 45 };

	}

	/**
	 * Fixed pixel layout of the board image and the card sheet; initScreen calls it before any
	 * sprite is cut.
	 */
	public static void initConstants() {
		PokerGame.rankWidth = 11;
		PokerGame.rankHeight = 7;
		PokerGame.sideOffset = 66;
		suitRowY = 48;
		PokerGame.suitWidth = 19;
		PokerGame.suitHeight = 21;
		PokerGame.cardWidth = 33;
		PokerGame.cardHeight = 45;
		cardBackRowY = 31;
		PokerGame.panelWidth = 42;
		PokerGame.digitsX = 66;
		PokerGame.digitsY = 34;
		PokerGame.cellGap = 3;
		PokerGame.gridX = 12;
		layoutHeight = 272;
		PokerGame.gridY = 34;
		handAreaY = 50;
		PokerGame.digitHeight = 14;
		handAreaX = 186;
		PokerGame.titleX = 0;
		PokerGame.titleY = 0;
		PokerGame.titleWidth = 240;
		PokerGame.titleHeight = 18;
		PokerGame.layoutWidth = 176;
		markerSheetX = 153;
		markerSheetY = 53;
		markerWidth = 9;
		markerHeight = 13;
		burstWidth = 33;
		burstHeight = 44;
		PokerGame.cursorSpriteY = 120;
		// 176 - 42 = 134 pixels left for the play area beside the side panel.
		PokerGame.innerWidth = PokerGame.layoutWidth - PokerGame.panelWidth;
	}

	/**
	 * Builds the whole screen in a set order: background, images and sprites, board layer, title
	 * bar and HUD, cursor, tiles, and only then the saved or newly dealt cards.
	 */
	private void initScreen() {

		ViewPort playfield = new ViewPort(0, 0, GameCanvas.screenWidth,
				GameCanvas.screenHeight);
		playfield.setColors(backdropColor);
		SpriteLayer background = new SpriteLayer(new Sprite(playfield));
		background.depth = 0;
		this.canvas.addComponent(background);
		// Full-screen backdrop drawn with backdropColor behind everything else.
		background.setMode((short) 1);

		initConstants();
		super.finished = false;
		this.started = false;

		setBackgroundColor(null);
		this.cardDeck = new Deck();

		// setupLevel clears the save so a new game is dealt; loadLevelData keeps it so
		// resumeFromSave can use it.
		if (!restoring) {

			clearSave();
		} else {
			restoring = false;
		}

		// board.png is copied into a new image made with GameCanvas.createImage, because cards,
		// tiles and markers are later drawn into backgroundImage.
		Image source = loadImage("board.png");
		backgroundImage = GameCanvas
				.createImage(source.getWidth(), source.getHeight(), 0);
		Graphics graphics = backgroundImage.getGraphics();
		graphics.drawImage(source, 0, 0, 0);
		cardSheetImage = loadImage("rdeck.png");
		// The card face images are kept across calls and only made when missing.
		if (cardFaceImage == null) {
			cardFaceImage = GameCanvas.createImage(PokerGame.cardWidth,
					PokerGame.cardHeight, 0);
		}
		if (bottomCardImage == null) {
			bottomCardImage = GameCanvas.createImage(PokerGame.cardWidth,
					PokerGame.cardHeight, 0);
		}

		// The selected marker is cut from the sheet just right of the plain one, one pixel apart.
		markerSprite = new Sprite(cardSheetImage, markerSheetX, markerSheetY,
				markerWidth, markerHeight, 1);
		selectedMarkerSprite = new Sprite(cardSheetImage, markerSheetX
				+ markerWidth + 1, markerSheetY, markerWidth, markerHeight, 1);
		markerLayer = new SpriteLayer(markerSprite);
		selectedMarkerLayer = new SpriteLayer(selectedMarkerSprite);

		loadSprites();
		// The board layer shows the background below the 19-pixel title strip and stops one pixel
		// short of the side panel.
		boardSprite = new Sprite(backgroundImage, 0, 19, backgroundImage
				.getWidth()
				- (PokerGame.panelWidth + 1), backgroundImage.getHeight() - 19,
				1);

		scrollLayer = new SpriteLayer(boardSprite);
		layoutPanel();
		addChild(scrollLayer, 10);
		if (PokerGame.assetCache == null) {
			PokerGame.assetCache = new Hashtable();
		}

		board = new CardGrid(5, 5);
		buildTitleBar();
		buildHud();
		// From here on width is the play area only; centerX and centerY below are measured inside
		// it.
		this.width -= PokerGame.panelWidth;

		areaHeight = GameCanvas.screenHeight - 19;
		centerX = this.width / 2;
		centerY = areaHeight / 2;
		panelSprite = new Sprite(backgroundImage, backgroundImage.getWidth()
				- PokerGame.panelWidth, 19, PokerGame.panelWidth,
				backgroundImage.getHeight() - 19, 1);
		panelLayer = new SpriteLayer(panelSprite);
		sidePanel.addChild(panelLayer, 0);
		panelLayer.setX(0);
		panelLayer.setY(0);

		scrollLayer.listener = this;
		// The cursor frame is two pixels wider and taller than a card, which is why moveCursorTo
		// and the hand-card code place it one pixel up and left.
		cursorSprite = new Sprite(cardSheetImage, 0, PokerGame.cursorSpriteY,
				PokerGame.cardWidth + 2, PokerGame.cardHeight + 2, 4);
		super.cursorLayer = new SpriteLayer(cursorSprite);
		super.cursorLayer.listener = this;
		super.cursorLayer.hide();
		centerCursor();
		addChild(super.cursorLayer, 350);
		super.cursorLayer.show();
		// showCardInCell paints through this layer, so it has to exist before any card is drawn
		// into a cell.
		selectedCardLayer = new SpriteLayer(cardSprite);
		buildScene();
		// Tiles are cut here, before resumeFromSave or startNewDeal paints any card, so each tile
		// holds clean board pixels.
		buildTileImages();
		// With cardHeight 45 the first hand card sits at handLayer base Y + 26 and the second at
		// base Y + 80, 54 pixels lower.
		firstHandY = handLayer.getBaseY() + PokerGame.cardHeight / 2 + 4;
		secondHandY = handLayer.getBaseY() + PokerGame.cardHeight / 2 + 4 + 9
				+ PokerGame.cardHeight;
		// If reading the save throws, for example because setupLevel has just cleared it, a fresh
		// board is dealt instead.
		try {
			resumeFromSave();
		} catch (Exception ex) {
			startNewDeal();
		}
		drawColumnMarkers();
		drawRowMarkers();
		updateDeckCounter();
	}

	private void buildTileImages() {
		tileImages = new Image[14];

		// Pairs of (column, row) cells: tile i is copied from the cell at pair i, for example tile
		// 4 from (2,2) and tile 13 from (4,4); clearCell picks the tile with the same index.
		int[] offsets = { 2, 1, 1, 1, 3, 1, 1, 2, 2, 2, 3, 2, 1, 3, 3, 3,
				0, 0, 0, 1, 0, 4, 4, 0, 4, 1, 4, 4 };

		// build all images of the background - one time operation for extra
		// speed
		for (int i = 0; i < offsets.length / 2; i++) {
			tileImages[i] = GameCanvas.createImage(PokerGame.cardWidth,
					PokerGame.cardHeight, 0);
			Graphics g = tileImages[i].getGraphics();
			int offX = columnOffset(offsets[i * 2]);
			int offY = rowOffset(offsets[i * 2 + 1]);
			// Drawing the board at minus the cell offset copies just that cell's 33x45 area into
			// the tile.
			g.drawImage(backgroundImage, -offX, -offY, 0);
		}
	}

	// cursor section
	private boolean canScoreRow() {
		// A row can be scored only from its marker (cursorX -1) and only once all five of its
		// cells hold cards.
		if (cursorX == -1 && board.isRowFull(cursorY)) {
			return true;
		}
		return false;
	}

	private boolean isRowMarkerBlocked() {
		// The row marker is selected but the row still has a gap; FIRE then flashes instead of
		// scoring.
		return cursorX == -1 && !board.isRowFull(cursorY);
	}

	private boolean isColumnMarkerBlocked() {
		// Same test for a column marker (cursorY 5) whose column is not yet full.
		return cursorY == 5 && !board.isColumnFull(cursorX);
	}

	private boolean canScoreColumn() {
		return cursorY == 5 && board.isColumnFull(cursorX);
	}

	/**
	 * Scores the column whose marker was chosen. The sorted cards are first queued to slide into
	 * order, then the scored cards are burst away and the column is refilled, driven by
	 * pendingEvent 9 and the actions that follow.
	 */
	private void scoreColumn(int col) {

		// Cleared so recordHand and collectCurrentLine gather only this line's positions.
		capturedSlots.removeAllElements();
		Card[] beforeSort = board.getColumn(col);
		animating = true;
		// The last argument is true here and false in the final tally.
		int colScore = scoreHand(board.getSortedColumn(col), true);

		// Slides are queued only when isScorable says so; showPendingEffects later plays them one
		// by one.
		if (isScorable(board.getColumn(col))) {
			resolveMatch(beforeSort, board.getSortedColumn(col));
		}
		if (colScore > 0) {
			handName = handName + " = " + colScore + " pts";
			showMessage(handName, scoreMessageDuration, (byte) 39);
			// Event 9, scheduled after the slides, collects the line's cards and starts the
			// bursts.
			pendingEvent = 9;
			// If positions were already captured the bursts start now; otherwise the queued slides
			// run first.
			if (!capturedSlots.isEmpty()) {
				animateMatches();
			} else {
				showPendingEffects();
			}

			score += colScore;
			updateScore(score);
		} else {
			// A miss uses code 36, the action onScheduledEvent answers by setting pendingEvent to
			// 9 and starting animateMatches.
			showMessage(handName, missMessageDuration, (byte) 36);
		}
	}

	/**
	 * An entry of -66 in marks flags a card that takes no part in the hand and stays on the board.
	 */
	public void recordHand(int[] marks, Card[] hand) {
		// Each card not flagged is looked up, its {col, row} is kept in capturedSlots and its cell
		// is emptied in the model; the pixels stay until animateMatches or clearMatchedCells
		// paints the tile.
		for (int j = 0; j < marks.length; j++) {
			if (marks[j] != -66) {
				int[] matchInfo = board.findCard(hand[j]);
				capturedSlots.addElement(matchInfo);
				board.setCard(null, matchInfo[0], matchInfo[1]);
			}
		}
	}

	/**
	 * Runs as action 9 once the slides are done: it empties the chosen line in the model and lists
	 * the freed cells for the bursts.
	 */
	private void collectCurrentLine() {
		capturedSlots.removeAllElements();
		Card[] line = null;
		// cursorX below zero means a row marker is selected, so cursorY names the row; otherwise
		// cursorX names the column.
		if (cursorX < 0) {
			line = board.getRow(cursorY);
		} else {
			line = board.getColumn(cursorX);
		}
		for (int i = 0; i < line.length; i++) {
			// Cards whose rank reads 15 stay on the board and are not burst.
			if (line[i].getRank() != 15) {
				int[] matchInfo = board.findCard(line[i]);
				capturedSlots.addElement(matchInfo);
				board.setCard(null, matchInfo[0], matchInfo[1]);
			}
		}
	}

	/**
	 * Comparing the first two sorted cards' positions tells whether the line is a row (same column
	 * index differs) or a column; fixedIndex keeps the fixed row or column index for queueCardDrop.
	 */
	private void resolveMatch(Card[] beforeSort, Card[] afterSort) {
		int fixedAxis = 0;
		int[] firstPos = board.findCard(afterSort[0]);
		int[] secondPos = board.findCard(afterSort[1]);
		int fixedIndex = -1;

		if (firstPos[0] == secondPos[0]) {
			fixedAxis = 0;
			fixedIndex = firstPos[0];
		} else {
			fixedAxis = 1;
			fixedIndex = firstPos[1];
		}
		// sortCards is called on both arrays before they are compared slot by slot.
		sortCards(beforeSort, afterSort);
		// Each slot whose sorted card differs from the card at the same slot gets a slide; for row
		// 2, a changed card at k = 3 is queued to column 3, row 2.
		for (int k = 0; k < afterSort.length; k++) {
			if (afterSort[k] != null && afterSort[k].getRank() != 15) {
				if (!afterSort[k].matches(beforeSort[k])) {
					if (fixedAxis != 0) {
						queueCardDrop(afterSort[k], k, fixedIndex);
					} else {
						queueCardDrop(afterSort[k], fixedIndex, k);
					}
				}
			}
		}
	}

	/**
	 * Same flow as scoreColumn for the row chosen by its marker.
	 */
	private void scoreRow(int row) {
		animating = true;
		capturedSlots.removeAllElements();
		Card[] beforeSort = board.getRow(row);
		int rowScore = scoreHand(board.getSortedRow(row), true);

		if (isScorable(board.getRow(row))) {
			resolveMatch(beforeSort, board.getSortedRow(row));
		}

		if (rowScore > 0) {
			handName = handName + " = " + rowScore + " pts";
			showMessage(handName, scoreMessageDuration, (byte) 39);
			pendingEvent = 9;
			if (!capturedSlots.isEmpty()) {
				animateMatches();
			} else {
				showPendingEffects();
			}

			score += rowScore;

			updateScore(score);
		} else {
			showMessage(handName, missMessageDuration, (byte) 36);
		}
	}

	private void startNewDeal() {
		dealBoard();
	}

	/**
	 * Shows the head of pendingMoves in the hand area with a flash effect; its end event (set to
	 * 9) reaches onWidgetEvent, which starts the drop to the cell.
	 */
	private void placePendingCard() {
		if (!pendingMoves.isEmpty()) {
			int[] move = (int[]) pendingMoves.firstElement();
			Card showCard = Card.decode(move[0]);
			pendingCard = new SpriteLayer(cardSprite);
			pendingCard.setX(handLayer.getX());
			pendingCard.setBaseY(handLayer.getBaseY());
			pendingCard.listener = this;
			drawCard(showCard);
			sidePanel.addChild(pendingCard, 21);
			Widget effect = new FlashEffect(pendingCard, 16);
			effect.set(3, GameMenu2.toFixed(-6));
			effect.set(1, 30);
			effect.set(4, 9);
			effect.set(10220222, 0);
			pendingCard.setPostEffect(effect);
			pendingCard.show();
			sidePanel.flags = 804001;
			this.flags = 804001;

			GameMenu2.playSound(PokerGame.thwumpSoundId, 1);
			// Taking one off per shown card makes the counter drop by one each time; the guard
			// keeps it from going below zero.
			if (cardsInFlight > 0) {
				cardsInFlight--;
			}
			updateDeckCounter();
		}
	}

	private void updateDeckCounter() {
		// Example: 20 cards before a refill leave 15 in the deck with cardsInFlight at 5; after
		// the first card is shown the label reads 15 + 4 = 19.
		deckLabel.setValue(cardDeck.remaining() + cardsInFlight);
	}

	/**
	 * The model gets all five cards at once and the save is written before any animation, so a
	 * resumed game sees the refilled column.
	 */
	private void dealToColumn(int col) {
		for (int row = 0; row < 5; row++) {
			Card next = cardDeck.draw();
			board.setCard(next, col, row);
			int[] move = new int[] { next.getCode(), col, row };
			pendingMoves.addElement(move);
		}
		saveState();
		// Five moves are charged here and one is taken off per card shown, so the deck counter,
		// which adds cardsInFlight to the remaining count, does not drop by five at once.
		cardsInFlight = 5;
		placePendingCard();
	}

	/**
	 * Same as dealToColumn, filling row row from column 0 to 4.
	 */
	private void dealToRow(int row) {
		for (int col = 0; col < 5; col++) {
			Card next = cardDeck.draw();
			board.setCard(next, col, row);
			int[] move = new int[] { next.getCode(), col, row };
			pendingMoves.addElement(move);
		}
		saveState();
		cardsInFlight = 5;
		placePendingCard();
	}

	/**
	 * i is the column and j the row; a card is drawn for every cell, but the center (2,2) is left
	 * empty as the one free cell.
	 */
	private void dealBoard() {
		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 5; j++) {
				currentCard = cardDeck.draw();
				if (i == 2 && j == 2) {
					clearCell(2, 2);
					board.setCard(null, 2, 2);
				} else {
					showCardInCell(currentCard.getCode(), i, j);
					board.setCard(currentCard, i, j);
				}
			}
		}
		saveState();
	}

	private void moveCursorTo(int col, int row) {
		// One pixel up and left so the larger cursor frame surrounds the card.
		super.cursorLayer.setX(columnX(col) - 1);
		super.cursorLayer.setY(rowY(row) - 1);
	}

	/**
	 * Row markers sit left of each row, painted into the background; the selected one is shown
	 * only while the cursor is on it (cursorX -1).
	 */
	private void drawRowMarkers() {
		Graphics g = backgroundImage.getGraphics();
		for (int i = 0; i < board.columnCount(); i++) {
			int imgW = markerSprite.getBounds()[2];
			int imgH = markerSprite.getBounds()[3];
			// With gridX 12 and marker width 9: 12 - 9 + 4 - 1 = 6, and the y term is rowOffset +
			// 6 + 16, near the middle of the 45-pixel row.
			int destX = PokerGame.gridX - imgW + imgW / 2 - 1;
			int destY = rowOffset(i) + imgH / 2
					+ (PokerGame.cardHeight - imgH) / 2;
			if (i == cursorY && cursorX == -1) {
				selectedMarkerSprite.draw(g, destX, destY);
			} else {
				markerSprite.draw(g, destX, destY);
			}
		}
	}

	/**
	 * Column markers sit under row 4; the selected one is shown when the cursor is on that
	 * column's marker (cursorY 5).
	 */
	private void drawColumnMarkers() {
		Graphics g = backgroundImage.getGraphics();
		for (int i = 0; i < board.columnCount(); i++) {
			int imgW = markerSprite.getBounds()[2];
			// (33 - 9) / 2 + 4 = 16, about the middle of a 33-pixel column.
			int offset = (PokerGame.cardWidth - imgW) / 2 + imgW / 2;
			int destX = columnOffset(i) + offset;
			int destY = rowOffset(4) + PokerGame.cardHeight
					+ markerSprite.getBounds()[3] / 2;
			if (cursorX == i && cursorY == 5) {
				selectedMarkerSprite.draw(g, destX, destY);
			} else {
				markerSprite.draw(g, destX, destY);
			}
		}
	}

	/**
	 * Paints selectionSprite over the middle of a cell; the final tally uses it on every cell
	 * outside the line being scored.
	 */
	private void drawMarker(int col, int row) {
		int centerX = PokerGame.cardWidth / 2;
		int centerY = PokerGame.cardHeight / 2;
		int destX = columnOffset(col) + centerX;
		int destY = rowOffset(row) + centerY;
		Graphics g = backgroundImage.getGraphics();
		selectionSprite.draw(g, destX, destY);
	}

	/**
	 * Erases a cell by painting the tile copied from a matching spot of the clean board, chosen by
	 * where the cell lies.
	 */
	private void clearCell(int col, int row) {
		int idx = 0;
		int offX = columnOffset(col);
		int offY = rowOffset(row);
		Graphics g = backgroundImage.getGraphics();
		// cells not listed below use the plain tile
		if (col == 1 && row == 1) { // TOP LEFT
			idx = 1;
		} else if (col == 3 && row == 1) { // TOP RIGHT
			idx = 2;
		} else if (col == 1 && row == 2) { // LEFT MID
			idx = 3;
		} else if (col == 2 && row == 2) { // CENTER
			idx = 4;
		} else if (col == 3 && row == 2) { // RIGHT MID
			idx = 5;
		} else if (col == 1 && row == 3) { // BOTTOM LEFT
			idx = 6;
		} else if (col == 3 && row == 3) { // BOTTOM RIGHT
			idx = 7;
		} else if (col == 0 && row == 0) { // TOP LEFT CORNER
			idx = 8;
		} else if (col == 0 && row == 4) { // BOTTOM LEFT CORNER
			idx = 10;
		} else if (col == 0) { // LEFT EDGE
			idx = 9;
		} else if (col == 4 && row == 0) { // TOP RIGHT CORNER
			idx = 11;
		} else if (col == 4 && row == 4) { // BOTTOM RIGHT CORNER
			idx = 13;
		} else if (col == 4) { // RIGHT EDGE
			idx = 12;
		}
		g.drawImage(tileImages[idx], offX, offY, 0);
	}

	// Paint the card's image into the given board cell
	private void showCardInCell(int cardId, int col, int row) {
		// selectedCardLayer wraps cardSprite, so it paints what drawCard last rendered; placing
		// the layer at the cell offset and painting at (0, 0) puts the card in backgroundImage
		// coordinates.
		Card show = Card.decode(cardId);
		drawCard(show);
		Graphics g = backgroundImage.getGraphics();
		selectedCardLayer.setX(columnOffset(col));
		selectedCardLayer.setY(rowOffset(row));
		selectedCardLayer.paint(0, 0, g);
	}

	/**
	 * Erases every burst cell for the last time and rewinds the burst for the next line.
	 */
	private void clearMatchedCells() {
		Enumeration it = capturedSlots.elements();
		while (it.hasMoreElements()) {
			int[] pos = (int[]) it.nextElement();

			clearCell(pos[0], pos[1]);
		}

		burstSprite.setFrame(0);
	}

	private void centerCursor() {
		cursorX = 2;
		cursorY = 2;
		moveCursorTo(cursorX, cursorY);
	}

	/**
	 * Each call paints the tile and then the current burst frame over every captured cell, then
	 * schedules action 8, which advances the frame and calls this again until frame 4.
	 */
	private void animateMatches() {
		Enumeration it = capturedSlots.elements();
		while (it.hasMoreElements()) {
			int[] pos = (int[]) it.nextElement();
			// animate
			int boardCol = pos[0];
			int boardRow = pos[1];
			int cellX = columnOffset(boardCol);
			int cellY = rowOffset(boardRow);
			int x = cellX + PokerGame.cardWidth / 2;
			int y = cellY + PokerGame.cardHeight / 2;
			clearCell(boardCol, boardRow);
			burstSprite.draw(backgroundImage.getGraphics(), x, y);
		}
		scrollLayer.schedule(super.burstDelay, 8);
	}

	/**
	 * Runs when a dealt card's drop ends: paints it into its cell, drops the moving layer and
	 * moves to the next queued card or ends the refill.
	 */
	private void finishDrop() {
		int[] pos = (int[]) pendingMoves.firstElement();
		showCardInCell(pos[0], pos[1], pos[2]);
		removeChild(droppingCard);
		droppingCard = null;
		// The head entry is removed only after it is painted, because showCardInCell reads its
		// code and cell.
		pendingMoves.removeElementAt(0);
		if (!pendingMoves.isEmpty()) {
			placePendingCard();
		} else {
			animating = false;
			// A refill needs five cards, so with fewer left the game moves to the final pick.
			if (cardDeck.remaining() < 5) {
				beginFinalPick();
			} else {
				buildScene();
				// handleKey runs again with animating now false, so its marker repainting and
				// cursor placement run after the refill.
				if (cursorX < 0) {
					handleKey(5);
				} else {
					handleKey(1);
				}
			}
		}
		drawColumnMarkers();
		drawRowMarkers();
	}

	/**
	 * Replaces the flashing hand card with a layer on this component at the same screen spot
	 * (panel x added) and slides it to the middle of its target cell.
	 */
	private void startDropAnimation() {
		if (!pendingMoves.isEmpty()) {
			int[] move = (int[]) pendingMoves.firstElement();
			Card dropCard = Card.decode(move[0]);
			droppingCard = new SpriteLayer(cardSprite);
			drawCard(dropCard);
			droppingCard.setX(sidePanel.getX() + pendingCard.getX());
			droppingCard.setY(pendingCard.getY());
			droppingCard.listener = this;
			add(droppingCard);
			sidePanel.removeChild(pendingCard);

			int cellX = columnX(move[1]);
			int cellY = rowY(move[2]);
			int destX = cellX + PokerGame.cardWidth / 2;
			int destY = cellY + PokerGame.cardHeight / 2;
			Widget effect = new MoveEffect(droppingCard);
			effect.set(10220212, GameCanvas.toFixed(destX));
			effect.set(10220213, GameCanvas.toFixed(destY));
			effect.set(10220220, GameCanvas.toFixed(6));
			effect.set(4, 9);
			// The drop uses only the post effect; its end event 9 then reaches finishDrop through
			// onWidgetEvent.
			droppingCard.setPreEffect(null);
			droppingCard.setPostEffect(effect);
		}
	}

	/**
	 * Two cards are drawn: the top one is drawn into cardSprite, the bottom into bottomCardSprite,
	 * so both can stay on screen together. The player puts one of them into the single empty cell.
	 */
	private void beginFinalPick() {
		// Both cards are drawn from the deck here, and the cursor is parked on the empty cell so
		// FIRE places the chosen card there.
		cursorOnTopHand = true;

		deckLabel.hide();
		placingCard = true;
		freeCol = board.getEmptyCol();
		freeRow = board.getEmptyRow();
		moveCursorTo(freeCol, freeRow);
		super.cursorLayer.show();
		cursorX = freeCol;
		cursorY = freeRow;
		currentCard = cardDeck.draw();
		topHandCardId = currentCard.getCode();
		topCardLayer = new SpriteLayer(cardSprite);
		drawCard(currentCard);
		showHandCard(topCardLayer, currentCard, firstHandY);
		Card next = cardDeck.draw();
		bottomHandCardId = next.getCode();
		bottomCardLayer = new SpriteLayer(bottomCardSprite);
		drawBottomCard(next);
		showHandCard(bottomCardLayer, next, secondHandY);
		showMessage("please select final card", 0, (byte) 1);
	}

	/**
	 * True once the final tally has scored at least one line.
	 */
	private boolean hasTallyStarted() {
		return horizontalPlays > 0 || verticalPlays > 0;
	}

	/**
	 * Scores one line per call, rows 0 to 4 first and then columns 0 to 4; the eleventh call ends
	 * the game.
	 */
	private void scoreNextLine() {
		super.cursorLayer.hide();
		animating = true;
		if (horizontalPlays < 5) {
			// Marks every cell outside the row being scored, so the scored line stands out.
			drawCellsExcept(horizontalPlays, -1);
			int handScore = scoreHand(board.getSortedRow(horizontalPlays),
					false);
			score += handScore;
			if (handScore > 0) {
				handName = handName + " = " + handScore + " pts";
			}
			// 33 is the action onScheduledEvent answers by repainting the cards, which removes the
			// marks, and calling this method again.
			showMessage(handName, tallyMessageDuration, (byte) 33);
			updateScore(score);

			horizontalPlays++;
		} else if (verticalPlays < 5) {
			drawCellsExcept(-1, verticalPlays);
			int handScore = scoreHand(board.getSortedColumn(verticalPlays),
					false);
			score += handScore;
			if (handScore > 0) {
				handName = handName + " = " + handScore + " pts";
			}
			showMessage(handName, tallyMessageDuration, (byte) 33);
			updateScore(score);

			verticalPlays++;
		} else {
			gameOver();
		}
	}

	/**
	 * A -1 argument never matches, so drawCellsExcept(2, -1) marks the 20 cells outside row 2.
	 */
	private void drawCellsExcept(int exceptRow, int exceptCol) {
		for (int col = 0; col < 5; col++) {
			for (int row = 0; row < 5; row++) {
				if (row != exceptRow && col != exceptCol) {
					drawMarker(col, row);
				}
			}
		}
	}

	public void handleKey(int keyCode) {
		if (super.finished) {
			return;
		}
		// While an animation runs, FIRE or 5 only speeds up the final tally by scheduling action
		// 33 after one tick; all other keys are dropped.
		if (animating) {
			if (hasTallyStarted()) {
				if (this.canvas.getGameAction(keyCode) == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
					scrollLayer.schedule(1, 33);

				}
			}

			return;
		}
		switch (this.canvas.getGameAction(keyCode)) {
		case Canvas.UP:
			if (placingCard) {
				cursorOnTopHand = true;
				// During the final pick the cursor jumps to the top hand card; 19 is the title
				// strip height above the side panel.
				super.cursorLayer.setY(topCardLayer.getY() + 19 - 1);
			} else if (cursorY > 0) {
				cursorY--;
			}
			break;
		case Canvas.LEFT:
			if (!placingCard) {
				// Inside the grid LEFT can step from column 0 onto the row marker (-1); on the
				// column-marker row it stops at column 0.
				if (cursorX >= 0 && cursorY < 5) {
					cursorX--;
				} else if (cursorX > 0) {
					cursorX--;
				}
			}
			break;
		case Canvas.RIGHT:
			if (!placingCard) {
				// RIGHT stops at the last column; the grid has five rows and five columns.
				if (cursorX < board.rowCount() - 1) {
					cursorX++;
				}
			}
			break;
		case Canvas.DOWN:
			if (placingCard) {
				cursorOnTopHand = false;
				super.cursorLayer.setY(bottomCardLayer.getY() + 19 - 1);
			} else {
				// In a grid column DOWN can step from row 4 onto the column marker (5); on the row
				// marker it stops at row 4.
				if (cursorY < 5 && cursorX >= 0) {
					cursorY++;
				} else if (cursorY < 4) {
					cursorY++;
				}
			}
			break;
		case Canvas.FIRE:
		case Canvas.KEY_NUM5:
			// Places the chosen final card into the empty cell and starts the final tally.
			if (placingCard) {
				// Repaints the title bar, which clears the final-pick message.
				buildScene();
				int pickId;
				if (cursorOnTopHand) {
					pickId = topHandCardId;
				} else {
					pickId = bottomHandCardId;
				}
				Card picked = Card.decode(pickId);
				board.setCard(picked, cursorX, cursorY);
				showCardInCell(pickId, cursorX, cursorY);
				placingCard = false;

				topCardLayer.hide();
				bottomCardLayer.hide();
				GameMenu2.playSound(moveSound, 1);
				scoreNextLine();
			} else if (canScoreRow()) {
				scoreRow(cursorY);
			} else if (canScoreColumn()) {
				scoreColumn(cursorX);
			} else if (isColumnMarkerBlocked() || isRowMarkerBlocked()) {
				flashCursors();
			} else if (CardGrid.canMove(cursorX, cursorY, board.getEmptyCol(),
					board.getEmptyRow())) {
				// The move happens only when CardGrid.canMove allows a card to go from the cursor
				// cell to the empty cell.
				GameMenu2.playSound(moveSound, 1);
				moveCard(cursorX, cursorY, board.getEmptyCol(), board
						.getEmptyRow());
			}
			break;
		default:
			break;
		}

		// Markers live in backgroundImage, so both sets are repainted whenever the cursor is on or
		// next to them, which covers stepping on and off a marker.
		if (cursorX <= 0) {
			drawRowMarkers();
		}
		if (cursorY >= 4) {
			drawColumnMarkers();
		}
		// The cursor frame is shown only on a grid cell, outside the final pick and before the
		// tally starts.
		if (cursorX >= 0 && cursorY <= 4 && !hasTallyStarted()) {
			if (!placingCard) {
				moveCursorTo(cursorX, cursorY);
				super.cursorLayer.show();
			}
		} else {
			super.cursorLayer.hide();
		}
	}

	/**
	 * Paints the card into the empty cell, updates both cells in the model, erases the old cell
	 * with its tile and saves.
	 */
	private void moveCard(int fromCol, int fromRow, int toCol, int toRow) {
		Card moving = board.getCard(fromCol, fromRow);
		int cardId = moving.getCode();
		drawCard(moving);

		showCardInCell(cardId, toCol, toRow);
		board.setCard(moving, toCol, toRow);
		board.setCard(null, fromCol, fromRow);
		clearCell(fromCol, fromRow);
		saveState();
	}

	/**
	 * Feedback for choosing a line that is not full: both the board and the cursor get a flash
	 * effect and the foul sound plays.
	 */
	private void flashCursors() {
		Widget fx = new FlashEffect(scrollLayer, 15);
		fx.set(3, 2);
		fx.set(1, scrollLayer.position[0] - 1);
		fx.set(0, scrollLayer.position[0] + 1);
		fx.set(10220222, 127);
		scrollLayer.setPreEffect(fx);
		// Action 2 removes both effects and lays out the panel again.
		scrollLayer.schedule(12, 2);

		Widget fx2 = new FlashEffect(super.cursorLayer, 15);
		fx2.set(3, 2);
		fx2.set(1, super.cursorLayer.position[0] - 1);
		fx2.set(0, super.cursorLayer.position[0] + 1);
		fx2.set(10220222, 127);
		super.cursorLayer.setPreEffect(fx2);
		GameMenu2.playSound(PokerGame.foulSoundId, 1);
	}

	/**
	 * Builds the side panel with the hand area, the score counter near its bottom and the deck
	 * counter over the hand area.
	 */
	private void buildHud() {
		sidePanel = new Component(0, 0, PokerGame.panelWidth, areaHeight - 19);
		sidePanel.depth = 2;
		sidePanel.setX(scrollLayer.getWidth());
		sidePanel.setY(19);
		addChild(sidePanel, 33);

		Sprite scoreImages = new Sprite(cardSheetImage, PokerGame.digitsX,
				PokerGame.digitsY, 12, PokerGame.digitHeight, 10);
		Sprite deckImages = new Sprite(cardSheetImage, PokerGame.digitsX,
				PokerGame.digitsY, 12, PokerGame.digitHeight, 10);
		// The hand area is built first because the deck counter below takes its y from handLayer.
		buildHandArea();
		scoreLabel = new Slots(0, 0, 3, scoreImages);
		scoreLabel.setColor(-1);
		scoreLabel.setX((PokerGame.panelWidth - scoreLabel.getBounds()[2]) / 2);
		// Base y of the score counter: the board height less 19 for the title strip and 18 + 19
		// more.
		scoreLabel.setBaseY(backgroundImage.getHeight() - 19 - 18 - 19);
		sidePanel.addChild(scoreLabel, 444);
		sidePanel.flags = 804001;

		deckLabel = new Slots(0, 0, 3, deckImages);
		deckLabel.setColor(-1);
		deckLabel.setX((PokerGame.panelWidth - scoreLabel.getBounds()[2]) / 2);
		deckLabel.setY(handLayer.getBaseY());
		sidePanel.addChild(deckLabel, 444);
		sidePanel.flags = 804001;
	}

	/**
	 * Queues a slide of card from its current cell to (col, row) as {code, startX, startY, destX,
	 * destY, col, row}; the start is the cell's corner, the end its middle.
	 */
	private void queueCardDrop(Card card, int col, int row) {
		int[] fromPos = board.findCard(card);

		int fromCol = fromPos[0];
		int fromRow = fromPos[1];

		int startX = columnX(fromCol);
		int startY = rowY(fromRow);
		int destCenterX = columnX(col) + PokerGame.cardWidth / 2;
		int destCenterY = rowY(row) + PokerGame.cardHeight / 2;
		int[] move = new int[] { card.getCode(), startX, startY, destCenterX, destCenterY,
				col, row };
		moveQueue.addElement(move);
	}

	/**
	 * Runs when a slide ends: moves the card in the model to its target cell by id, paints it
	 * there and drops the sliding layer and queue entry.
	 */
	private void finishDropQueue() {
		int[] move = (int[]) moveQueue.firstElement();
		int cardId = move[0];
		int col = move[5];
		int row = move[6];
		// The old cell is emptied first; if another card already moved there, findCard returns the
		// slid card's new spot only after setCardId below.
		int[] oldPos = board.findCard(Card.decode(cardId));
		if (oldPos != null) {
			board.setCard(null, oldPos[0], oldPos[1]);
		}
		board.setCardId(cardId, col, row);
		showCardInCell(cardId, col, row);

		removeChild(selectedCardLayer);
		moveQueue.removeElementAt(0);
		burstSprite.setFrame(0);
	}

	/**
	 * The hand area shows a card-sized slot cut from the sheet at handAreaX, centred in the side
	 * panel.
	 */
	private void buildHandArea() {
		handSprite = new Sprite(cardSheetImage, handAreaX, 0,
				PokerGame.cardWidth, handAreaY, 1);
		handLayer = new SpriteLayer(handSprite);
		handLayer.setY(PokerGame.cardHeight);
		handLayer.setX((PokerGame.panelWidth - PokerGame.cardWidth) / 2);
		sidePanel.addChild(handLayer, 22);
	}

	/**
	 * Writes board, deck and score in the order resumeFromSave reads them; an exception is printed
	 * and play continues.
	 */
	public void saveState() {
		try {
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			DataOutputStream dataoutputstream = new DataOutputStream(
					bytearrayoutputstream);
			board.write(dataoutputstream);
			cardDeck.save(dataoutputstream);
			dataoutputstream.writeInt(score);
			super.saveBytes(bytearrayoutputstream
					.toByteArray());
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Shows one final card in the hand area and flashes it toward y; its end event moves the
	 * cursor onto the top card through onWidgetEvent.
	 */
	private void showHandCard(SpriteLayer target, Card showCard, int y) {
		super.cursorLayer.hide();
		target.setBaseY(handLayer.getBaseY());
		target.show();
		target.listener = this;
		target.setX((PokerGame.panelWidth - PokerGame.cardWidth) / 2);
		Widget fx = new FlashEffect(target, 16);
		fx.set(3, GameMenu2.toFixed(2));
		fx.set(1, 0);
		fx.set(0, y);
		fx.set(4, 9);
		fx.set(10220222, 0);
		target.setPostEffect(fx);
		sidePanel.flags = 804001;
		this.flags = 804001;
		sidePanel.addChild(target, 1);
	}

	/**
	 * Also marks the side panel with the flags used after visual changes so the new value is
	 * drawn.
	 */
	private void updateScore(int score) {
		this.scoreLabel.setValue(score);
		sidePanel.flags = 804001;
	}

	/**
	 * Needs titleBarSprite, which loadSprites makes earlier in initScreen, because buildScene
	 * draws it into the new frame.
	 */
	private void buildTitleBar() {
		messageBar = new Component(0, 0, PokerGame.titleWidth, 19);
		this.canvas.addComponent(messageBar);
		messageFrame = GameCanvas.createImage(PokerGame.titleWidth, 19, 0);
		buildScene();
		textLayer = new SpriteLayer(new Sprite(messageFrame));
		textLayer.setY(0);
		textLayer.setX(0);
		textLayer.listener = this;
		messageBar.add(textLayer);
		messageBar.flags = 804001;
		messageBar.setX(originX);

	}

	/**
	 * Clears the title bar by filling it black and drawing the title strip in its middle; this is
	 * how messages are removed.
	 */
	public void buildScene() {
		messageBar.flags = 804001;
		Graphics g = messageFrame.getGraphics();
		g.setColor(PokerGame.blackColor[0], PokerGame.blackColor[1],
				PokerGame.blackColor[2]);
		// 32767 is just large enough to cover the whole frame whatever its size.
		g.fillRect(0, 0, 32767, 32767);
		titleBarSprite.draw(g, messageFrame.getWidth() / 2,
				PokerGame.titleHeight / 2);
	}

	/**
	 * Sheet sprites are made once, guarded by rankSprite; the sprites over cardFaceImage,
	 * bottomCardImage and backgroundImage are rebuilt each time because those images can be new.
	 */
	private void loadSprites() {
		if (rankSprite == null) {
			rankSprite = new Sprite(cardSheetImage, 0, 0,
					PokerGame.rankWidth, PokerGame.rankHeight, 52, 15, 13);
			suitSprite = new Sprite(cardSheetImage, PokerGame.cardWidth * 2,
					suitRowY, PokerGame.suitWidth, PokerGame.suitHeight, 4,
					15, 4);
			handBackground = new Sprite(cardSheetImage, 0, cardBackRowY,
					PokerGame.cardWidth, PokerGame.cardHeight, 2);
			bottomCardRankSprite = new Sprite(cardSheetImage, 0, 0,
					PokerGame.rankWidth, PokerGame.rankHeight, 52, 15, 13);
			bottomCardSuitSprite = new Sprite(cardSheetImage,
					PokerGame.cardWidth * 2, suitRowY, PokerGame.suitWidth,
					PokerGame.suitHeight, 4, 15, 4);
			bottomCardBackSprite = new Sprite(cardSheetImage, 0, cardBackRowY,
					PokerGame.cardWidth, PokerGame.cardHeight, 2);

			selectionSprite = new Sprite(cardSheetImage, handAreaX, handAreaY
					+ 1 + PokerGame.cardHeight + 1, PokerGame.cardWidth,
					PokerGame.cardHeight, 1);
		}
		cardSprite = new Sprite(cardFaceImage);
		bottomCardSprite = new Sprite(bottomCardImage);
		titleBarSprite = new Sprite(backgroundImage, PokerGame.titleX,
				PokerGame.titleY, PokerGame.titleWidth, PokerGame.titleHeight,
				1);
		// The burst has five frames, which is why action 8 stops at frame 4.
		burstSprite = new Sprite(cardSheetImage, 0, cardBackRowY
				+ PokerGame.cardHeight, burstWidth, burstHeight, 5);
	}

	public void setupLevel() {
		initScreen();
	}

	/**
	 * The same set-up as setupLevel, but the save is kept so the game resumes.
	 */
	public void loadLevelData() throws Exception {
		this.restoring = true;
		initScreen();
	}

	/**
	 * Rebuilds model, deck and score from the save and repaints the board; with exactly two cards
	 * left it resumes in the final pick.
	 */
	public void resumeFromSave() throws Exception {
		DataInputStream dis = super.loadBytes();
		board.read(dis);
		cardDeck.load(dis);
		score = dis.readInt();
		redrawBoard();
		drawColumnMarkers();
		drawRowMarkers();
		updateScore(score);
		if (cardDeck.remaining() == 2) {
			beginFinalPick();
		}
	}

	/**
	 * Repaints every occupied cell from the model through a short-lived layer so selectedCardLayer
	 * keeps its own position.
	 */
	private void redrawBoard() {
		SpriteLayer displayLayer = new SpriteLayer(cardSprite);
		for (int i = 0; i < board.rowCount(); i++) {
			for (int j = 0; j < board.columnCount(); j++) {
				if (!board.isEmpty(i, j)) {
					Card current = board.getCard(i, j);
					drawCard(current);
					Graphics g = backgroundImage.getGraphics();
					displayLayer.setX(columnOffset(i));
					displayLayer.setY(rowY(j) - originY);
					displayLayer.paint(0, 0, g);
				}
			}
		}
		displayLayer.hide();
		displayLayer.dispose();
	}

	/**
	 * Drops all sprites, layers and images of the screen, including the static assetCache and
	 * fontSheet, then asks for a garbage collection.
	 */
	public void releaseResources() {
		PokerGame.assetCache = null;
		if (tileImages != null) {
			for (int i = 0; i < tileImages.length; i++) {
				tileImages[i] = null;
			}
			tileImages = null;
		}
		rankSprite.release();
		bottomCardRankSprite.release();
		suitSprite.release();
		bottomCardSuitSprite.release();
		handBackground.release();
		bottomCardBackSprite.release();
		cardSprite.release();
		bottomCardSprite.release();
		selectionSprite.release();
		burstSprite.release();
		handSprite.release();
		boardSprite.release();
		cursorSprite.release();
		if (panelSprite != null) {
			panelSprite.release();
			panelSprite = null;
			panelLayer.dispose();
		}
		cardSprite = null;
		bottomCardSprite = null;
		burstSprite = null;
		selectionSprite = null;
		handSprite = null;
		boardSprite = null;
		rankSprite = null;
		suitSprite = null;
		handBackground = null;
		bottomCardRankSprite = null;
		bottomCardSuitSprite = null;
		bottomCardBackSprite = null;
		boardSprite = null;
		panelSprite = null;
		cursorSprite = null;
		markerSprite.release();
		markerSprite = null;
		selectedMarkerSprite.release();
		selectedMarkerSprite = null;
		titleBarSprite.release();
		titleBarSprite = null;
		if (topCardLayer != null) {
			topCardLayer.dispose();
			topCardLayer = null;
		}
		if (bottomCardLayer != null) {
			bottomCardLayer.dispose();
			bottomCardLayer = null;
		}
		if (droppingCard != null) {
			droppingCard.dispose();
			droppingCard = null;
		}
		if (pendingCard != null) {
			pendingCard.dispose();
			pendingCard = null;
		}
		scrollLayer.dispose();
		scoreLabel.dispose();
		deckLabel.dispose();
		if (panelLayer != null) {
			panelLayer.dispose();
			panelLayer = null;
		}
		selectedCardLayer.dispose();
		handLayer.dispose();
		super.cursorLayer.dispose();
		markerLayer.dispose();
		selectedMarkerLayer.dispose();
		textLayer.dispose();
		markerLayer = null;
		selectedMarkerLayer = null;
		deckLabel = null;
		super.cursorLayer = null;
		selectedCardLayer = null;
		handLayer = null;
		scrollLayer = null;
		scoreLabel = null;
		textLayer = null;
		handLayer = null;
		backgroundImage = null;
		cardSheetImage = null;
		overlayImage = null;
		messageFrame = null;
		cardFaceImage = null;
		bottomCardImage = null;
		sidePanel.removeAll();
		sidePanel.dispose();
		messageBar.removeAll();
		messageBar.dispose();
		this.canvas.removeLayer(messageBar);
		sidePanel = null;
		messageBar = null;
		handName = null;
		currentCard = null;
		cardDeck = null;
		board = null;
		if (cardBackSprite != null) {
			cardBackSprite.release();
			cardBackSprite = null;
		}
		PokerGame.fontSheet.release();
		PokerGame.fontSheet = null;
		removeAll();
		dispose();
		System.gc();
	}

	/**
	 * Sets the clip to the full screen and puts back the side panel flags saved by setPaused.
	 */
	public void startLevel() {
		GameCanvas.clipRect = new int[] { 0, 0,
				GameCanvas.screenWidth, GameCanvas.screenHeight };
		this.canvas.setBackground(null);
		sidePanel.setFlag(1024, true);
		messageBar.flags = 804001;
		sidePanel.flags = savedFlags;
	}

	public boolean onWidgetEvent(SpriteLayer owner, int kind, int event) {

		// Event 9 is the end event every effect in this class is given through set(4, 9), so this
		// callback acts on the end of a move or slide, not on each frame.
		if (event == 9) {
			// The end of a hand flash starts the drop, the end of a drop runs finishDrop, and with
			// no dealt cards left the end event belongs to a slide.
			if (!this.placingCard) {
				if (this.pendingMoves.isEmpty()) {
					finishDropQueue();
					showPendingEffects();
					sidePanel.flags = 804001;
					this.flags = 804001;

				} else {
					if (this.droppingCard == null) {
						startDropAnimation();
					} else {
						finishDrop();
					}
				}
			} else {
				// During the final pick the end of a hand-card flash moves the cursor onto the top
				// card, the default choice.
				super.cursorLayer.setY(topCardLayer.getY() + 19 - 1);

				super.cursorLayer.setX(topCardLayer.getX() + sidePanel.getX()
						- 1);

				super.cursorLayer.show();
			}
		}
		return true;
	}

	/**
	 * Actions scheduled on scrollLayer and message codes land here and move the game's chains
	 * along.
	 */
	public void onScheduledEvent(SpriteLayer source, int action) {
		switch (action) {
		case 1:
			buildScene();
			break;

		case 2:
			scrollLayer.setPreEffect(null);
			super.cursorLayer.setPreEffect(null);
			layoutPanel();
			break;

		// With saveProgress true the high-score message is shown with code 6, the action that
		// returns to the menu; otherwise it returns at once.
		case 5:

			if (this.canvas
					.saveProgress(this.score)) {

				GameMenu2.playSound(PokerGame.scoreHighSoundId, 1);
				showMessage("new high score", highScoreMessageDuration,
						(byte) 6);
			} else {
				returnToMenu();
			}
			break;

		case 6:
			returnToMenu();
			break;

		// Burst frames 0 to 3 advance and repaint; at frame 4 the cells are cleared and the game
		// continues, refills the chosen line if at least two cards remain, or ends.
		case 8:
			if (burstSprite.getFrame() != 4) {
				burstSprite.nextFrame();
				animateMatches();
			} else {
				clearMatchedCells();
				if (!hasNoCards()) {
					showPendingEffects();
				} else {
					if (cardDeck.remaining() >= 2) {
						if (cursorX < 0) {
							dealToRow(cursorY);
						} else {
							dealToColumn(cursorX);
						}
					} else {
						gameOver();
					}
				}
			}
			break;

		// One step of the final tally: repaint the cards to remove the marks, then score the next
		// line.
		case 33:
			redrawBoard();
			super.cursorLayer.hide();
			scoreNextLine();
			break;

		// Reached after a miss message: sets pendingEvent to 9 and runs the bursts.
		case 36:
			pendingEvent = 9;
			GameMenu2.playSound(PokerGame.smartSoundId, 1);
			animateMatches();
			break;

		// Reached after the slides: collects the chosen line's cards and bursts them away.
		case 9:
			collectCurrentLine();
			if (!capturedSlots.isEmpty()) {
				GameMenu2.playSound(PokerGame.smartSoundId, 1);
			}
			animateMatches();
			break;

		default:
			break;
		}
	}

	/**
	 * Uses its own sprites and image so the bottom final card can be drawn without overwriting the
	 * top one.
	 */
	public void drawBottomCard(Card card) {
		card.render(2, bottomCardImage, bottomCardBackSprite,
				bottomCardRankSprite, bottomCardSuitSprite, 13);
	}

	/**
	 * Queued slides are shown one at a time; once they run out, the saved pendingEvent event (9)
	 * is scheduled once and then cleared.
	 */
	private void showPendingEffects() {
		// The card's old cell is erased first so it does not show twice while it slides; the
		// slide's end event reaches onWidgetEvent and finishDropQueue.
		if (!moveQueue.isEmpty()) {
			int[] move = (int[]) moveQueue.firstElement();
			int matchCardId = move[0];
			int[] oldPos = board.findCard(Card.decode(matchCardId));
			if (oldPos != null) {
				clearCell(oldPos[0], oldPos[1]);
			}
			int oldX = move[1];
			int oldY = move[2];
			selectedCardLayer = new SpriteLayer(cardSprite);
			drawCard(Card.decode(move[0]));
			addChild(selectedCardLayer, 11);
			int animDestX = move[3];
			int animDestY = move[4];
			selectedCardLayer.setX(oldX);
			selectedCardLayer.setY(oldY);
			selectedCardLayer.listener = this;
			selectedCardLayer.show();
			Widget fx = new MoveEffect(selectedCardLayer);
			fx.set(10220212, GameCanvas.toFixed(animDestX));
			fx.set(10220213, GameCanvas.toFixed(animDestY));
			fx.set(10220220, GameCanvas.toFixed(6));
			fx.set(4, 9);
			selectedCardLayer.setPreEffect(fx);
			selectedCardLayer.setPostEffect(null);

		} else if (pendingEvent != 0) {
			// Clearing pendingEvent right away keeps event 9 from being scheduled a second time.
			scrollLayer.schedule(super.pendingEventDelay, pendingEvent);
			pendingEvent = 0;
		}
	}

	/**
	 * The side panel's flags are saved when the overlay is shown; startLevel is where savedFlags
	 * is put back.
	 */
	public void setPaused(boolean paused) {
		// Pausing saves the side panel flags and sets the backdrop colour; resuming only restores
		// the background and flag 1024, and startLevel puts the saved flags back.
		if (paused) {
			this.canvas.setBackground(backdropColor);
			if (sidePanel != null) {
				savedFlags = sidePanel.flags;
				sidePanel.flags = 804001;
				sidePanel.setFlag(1024, false);
			}
		} else {
			this.canvas.setBackground(null);
			sidePanel.setFlag(1024, true);
		}
	}
}
