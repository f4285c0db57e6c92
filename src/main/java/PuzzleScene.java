import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Card scene whose slots are laid out in rows of three, or in a single row.
 */
public abstract class PuzzleScene extends PokerGame {

	/** Whether the slots are laid out in rows of three */
	public boolean multiColumn = true;
	/** Marker stored with cards queued by enqueueAt */
	public static int shownCode = -45;
	/** Marker stored with cards queued by enqueue */
	public static int hiddenCode = -46;
	public int margin;
	/** Currently selected slot */
	public int selectedSlot;
	/** Source position of cards queued by enqueueAt in the single-row layout */
	public static int defaultX;
	public static int defaultY;

	public Component banner;
	public SpriteLayer cardBackLayer;
	public SpriteLayer deckLayer;
	public SpriteLayer pendingLayer;
	public Sprite cardBackSprite;
	public Sprite deckSprite;
	public Image bannerImage;
	public SpriteLayer menuPanel;
	public Slots slotState;
	public static int tileSize;

	public static int originX2;
	/** Top of the hand background strip in the chip image */
	public static int rowTop;
	public static int deckHeight;
	/** Left of the deck and card back sprites in the chip image */
	public static int colOffset;
	public static int columnWidth;
	public static int queueLimit;
	public static int firstIndex;
	public static int maxRetries;
	public static int frameHeight;
	public static int fillHeight;
	public static int panelHeight;
	public static int spriteWidth;
	public static int addTextX;
	/** Width of the message bar */
	public static int messageBarWidth;
	/** Left and right inset of the prompts in the message bar */
	public static int promptMargin = 12;
	/** Top of the digit counters in the 19-pixel top bar */
	public static int hudTextY = 3;
	public Deck deck;

	public PuzzleScene(GameMenu2 midlet) {
		super(midlet);
	}

	/**
	 * Sets the shared sprite-sheet coordinates and sizes; must run before buildSprites, which cuts
	 * sprites from chipImage using these values.
	 */
	public static void initDefaults() {
		frameWidth = 15;
		frameHeight = 20;
		fillHeight = 36;
		handY = 31;
		panelY = 90;
		panelHeight = 118;
		originX2 = 0;
		rowTop = 80;
		cardWidth = 60;
		cardHeight = 81;
		spriteWidth = 42;
		handX = 124;
		panelX = 90;
		cellGap = 9;
		gridX = 21;
		gridY = 35;
		fontSize = 14;
		deckHeight = 93;
		colOffset = 309;
		columnWidth = 12;
		queueLimit = 146;
		firstIndex = 1;
		maxRetries = 10;
		titleY = 244;
		titleX = 162;
		panelWidth = 0;
		addTextX = 0;
		messageBarWidth = 240;
		messageBarOffset = 18;
		bonusX = 176;
		tileSize = 10;
		// Derived from the two values above, so it must stay after them: 176 - 42 = 134.
		bonusY = bonusX - spriteWidth;
	}

	/**
	 * The chip-image sprites are cut only once and shared; the highlight, card back and deck layers
	 * are rebuilt on every call.
	 */
	public void buildSprites() {
		if (rankSprite == null) {
			rankSprite = new Sprite(chipImage, 0, 0, frameWidth, frameHeight, 52, 15, 13);
			suitSprite = new Sprite(chipImage, cardWidth*2 + 1, panelHeight, fillHeight, handY, 4, 15, 4);
			handBackground = new Sprite(chipImage, 0, rowTop, cardWidth, cardHeight, 1);
			cardSprite = new Sprite(chipImage, 0, titleY, cardWidth + 2, cardHeight + 3, 4);
			deckSprite =  new Sprite(chipImage, colOffset, 0, cardWidth, deckHeight, 1);
			cardBackSprite = new Sprite(chipImage, colOffset, 0, cardWidth, cardHeight, 1);
			titleSprite = new Sprite(chipImage, 0, titleX, cardWidth, cardHeight, 5);
		}
		highlightSprite = new Sprite(cardFaceImage);

		cardBackLayer = new SpriteLayer(cardBackSprite);
		deckLayer = new SpriteLayer(deckSprite);
	}

	/** Builds the message bar at the bottom of the screen */
	public void buildMessageBar() {
		// The bar sits messageBarOffset pixels above the bottom of the area and is messageBarWidth
		// wide and 19 high.
		messageBar = new Component(0, areaHeight-messageBarOffset, messageBarWidth, 19);
		canvas.addComponent(messageBar);
		bannerImage = GameCanvas.createImage(messageBarWidth, 19, 0);
		bannerImage.getGraphics().drawImage(backgroundImage, 0, 0, 0);
		messageFrame = GameCanvas.createImage(messageBarWidth, 19, 0);
		// buildScene paints messageFrame, so it has to run after bannerImage and messageFrame
		// exist and before the text layer wraps messageFrame.
		this.buildScene();

		textLayer = new SpriteLayer(new Sprite(messageFrame));
		textLayer.setY(areaHeight-messageBarOffset);
		textLayer.setX(0);
		textLayer.listener = this;
		messageBar.add(textLayer);
		messageBar.flags = 804001;
		messageBar.setX(originX);
	}

	/** Draws the card of the given code (or the card back for -5) over the given slot */
	public void drawChoice(int code, int index) {
		SpriteLayer backdrop;
		Graphics g = this.backgroundImage.getGraphics();
		// Code -5 means a locked slot: the card back is drawn instead of a card face, and no
		// card is decoded.
		if (code == -5) {
			backdrop = cardBackLayer;
			backdrop.hide();
		}
		else {
			Card c = Card.decode(code);
			drawCard(c);
			backdrop = pendingLayer;
			backdrop.hide();
		}
		int x, y;
		// Slot to grid: in rows of three, slot 4 is column 1, row 1; in the single row, slot 4 is
		// column 4, row 1.
		if (multiColumn) {
			x = index%3;
			y = index/3;
		}	else {
			x = index;
			y = 1;
		}
		x = this.columnOffset(x);
		y = this.rowOffset(y);
		backdrop.setX(x);backdrop.setY(y);
		backdrop.paint(0, 0, g);
		backdrop.show();
	}

	public void drawCard(Card c) {
		c.render(2, cardFaceImage, handBackground, super.rankSprite, super.suitSprite, 13);
	}

	/** Redraws the tiles of all captured slots and empties the capture list */
	public void clearQueue() {
		// Each entry is a one-element array holding the slot index that captureAll recorded.
		Enumeration effects = capturedSlots.elements();
		while (effects.hasMoreElements()) {
			int slot = ((int[])effects.nextElement())[0];
			drawTile(slot);
		}
		titleSprite.setFrame(0);
		capturedSlots.removeAllElements();
	}

	public void activate() {
		roundFinished = true;
		super.cursorLayer.show();
	}

	public void deactivate() {
		roundFinished = false;
		super.cursorLayer.hide();
	}

	/** Redraws each captured slot with the title sprite over its center */
	public void flushEffects() {
		Enumeration effects = capturedSlots.elements();
		while (effects.hasMoreElements()) {
			int slot = ((int[])effects.nextElement())[0];
			int left, top;
			if (this.multiColumn) {
				left = slot%3;
				top = slot/3;
			}	else {
				left = slot;
				top = 1;
			}
			this.drawTile(slot);
			left = this.columnOffset(left);
			top = this.rowOffset(top);
			int x_center = left + cardWidth/2;
			int y_center = top + cardHeight/2;
			Graphics g = backgroundImage.getGraphics();
			this.titleSprite.draw(g, x_center, y_center);
		}
		// Runs even when nothing is captured.
		this.scrollLayer.schedule(super.burstDelay, 8);
	}

	/** Fills the message bar with the strip of background behind it */
	public void buildScene() {
		this.messageBar.flags = 804001;
		Graphics g = this.messageFrame.getGraphics();
		if (backgroundImage != null) {
			if (bannerImage != null) g.drawImage(bannerImage, 0, 0, 0);
			else g.drawImage(backgroundImage, 0, 0 - (backgroundImage.getHeight() - messageBarOffset), 0);
		}
	}

	/** Caches the uncovered tiles for clean tile redraws */
	public void cacheTiles() {
		this.images = new Image[5];
		for (int i = 1; i < 6; i++) {
			int left, top;
			if (multiColumn) {
				left = i%3;
				top = i/3;
			}	else {
				left = i;
				top = 1;
			}
			left = columnX(left);
			top = rowY(top);
			images[i-1] = GameCanvas.createImage(cardWidth, cardHeight, 0);
			images[i-1].getGraphics().drawImage(backgroundImage, -left, -top, 0);
		}
	}

	/** Selects a slot and moves the cursor layer onto it */
	public void selectSlot(int index) {
		this.selectedSlot = index;
		int left, top;
		if (this.multiColumn) {
			left = index%3;
			top = index/3;
		}	else {
			left = index;
			top = 1;
		}
		left = this.columnX(left);
		top = this.rowY(top);
		// The one-pixel offset places the cursor layer just above and to the left of the cell.
		super.cursorLayer.setX(left-1);
		super.cursorLayer.setY(top-1);
	}

	/**
	 * Marks the entries whose card has the given rank (all entries for -33) with -66
	 * @param indices - the array modified, same size as cards
	 * @param cards - the cards to check
	 * @param rank - the rank to match
	 */
	public void markCards(int[] indices, Card[] cards, int rank) {
		for (int i = 0; i < cards.length; i++) {
			// Rank -33 acts as a wildcard that marks every entry; indices must be at least as long
			// as cards.
			if (cards[i].getRank() == rank || rank == -33) indices[i] = -66;
		}
	}

	/** Draws the cached tile of the given slot */
	public void drawTile(int i){
		int left, top;
		if (multiColumn) {
			left = i%3;
			top = i/3;
		}	else {
			left = i;
			top = 1;
		}
		left = columnOffset(left);
		top = rowOffset(top);
		backgroundImage.getGraphics().drawImage(images[i-1], left, top, 0);
	}

	/** Queues a move of the card from its current slot to slot i */
	public void enqueue(Card c, int i) {
		int index;
		// Slot 0 is not part of the hand, so it is redirected to slot 1.
		if (i==0) i++;
		index = board.indexOf(c);
		// A card not found on the board starts its move from slot 0.
		if (index < 0) index = 0;
		int top = 0, left = 0;
		if (multiColumn) {
			top = index/3;
			left = index%3;
		}	else {
			top = 1;
			left = index;
		}
		left = columnX(left);
		top = rowY(top);
		int x = 0, y = 0;
		if (multiColumn) {
			x = i%3;
			y = i/3;
		}	else {
			x = i;
			y = 1;
		}
		// The target is the center of the cell: with cardWidth 60 and cardHeight 81, the center
		// lies 30 and 40 pixels in.
		x = columnX(x)+cardWidth/2;
		y = rowY(y)+cardHeight/2;
		// {card code, source x, source y, target center x, target center y, slot, marker}
		int[] item = {c.getCode(), left, top, x, y, i, hiddenCode};
		moveQueue.addElement(item);
	}

	public void drawCardBack(int i) {
		this.drawChoice(-5, i);
	}

	/** Draws every slot from the current board state */
	public void refreshAll() {
		for (int i = 1; i < 6; i++) {
			if (board.isLocked(i)) drawCardBack(i);
			else {
				// Code 15 marks an empty slot, which is left undrawn.
				if (board.getSlot(i).getCode() == 15) continue;
				drawChoice(board.getSlot(i).getCode(), i);
			}
		}
	}

	/** Draws the highlight at the target of the first queued move */
	public void drawFirstStep() {
		Graphics g = backgroundImage.getGraphics();
		int[] coords = ((int[])moveQueue.firstElement());
		int endX = coords[3];
		int endY = coords[4];
		highlightSprite.draw(g, endX - originX, endY - originY);
	}

	/** Applies the first queued move to the board and removes it from the queue */
	public void applyFirst() {
			int[] item = (int[])moveQueue.firstElement();
			// Empties the card's old slot before placing it, so the card is never held in two
			// slots at once.
			int oldSlot = board.indexOf(Card.decode(item[0]));
			if (oldSlot >= 0) board.setSlot(null, oldSlot);
			board.setSlot(Card.decode(item[0]), item[5]);
			drawFirstStep();
			pendingLayer.show();
			removeLandedLayer(pendingLayer);
			titleSprite.setFrame(0);
			if (!moveQueue.isEmpty()) moveQueue.removeElementAt(0);
	}

	public void enqueueAll(Card[] topCards, Card[] cards) {
		// Cards are placed in their array order, so card k goes to slot k+1.
		sortCards(topCards, cards);
		for (int i = 0; i < cards.length; i++) {
			if (cards[i] == null) continue;
			if (cards[i].getRank() == 15) continue;
			this.enqueue(cards[i], i+1);
		}
	}

	/** Takes all cards out of their slots and records the slots they came from */
	public void captureAll() {
		// captureAll drops the previous capture list, so it must not run before clearQueue has
		// redrawn those tiles.
		capturedSlots.removeAllElements();
		Card[] cards = board.getSlots();
		for (int i = 0; i < cards.length; i++) {
			// Every slot must decode to a non-null card; rank 15 marks an empty slot.
			if (cards[i].getRank() == 15) continue;
			int index = board.indexOf(cards[i]);
			int[] head = new int[] {index};
			capturedSlots.addElement(head);
			board.setSlot(null, index);
		}
	}

	/** Queues a move of the card from the first slot (or the default position) to slot i */
	public void enqueueAt(Card c, int i) {
		int ref_x=0,ref_y=0;
		if (multiColumn) {
			ref_x = columnX(0);
			ref_y = rowY(0);
		}	else {
			ref_x = defaultX;
			ref_y = defaultY;
		}
		int x, y;
		if (multiColumn) {
			x = i%3;
			y = i/3;
		}	else {
			x = i;
			y = 1;
		}
		x = columnX(x)+cardWidth/2;
		y = rowY(y)+cardHeight/2;
		// {card code, source x, source y, target center x, target center y, slot, marker}
		int[] item = {c.getCode(), ref_x, ref_y, x, y, i, shownCode};
		moveQueue.addElement(item);
	}

	/** A dealt hand takes input: the cursor shows on the selected slot */
	public void showCursor() {
		super.cursorLayer.show();
	}

	/** The landed card is painted into the board, so its moving layer leaves the screen */
	public void removeLandedLayer(SpriteLayer layer) {
		removeChild(layer);
	}
}
