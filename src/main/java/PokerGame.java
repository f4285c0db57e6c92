/*
 * Shared base for the poker screens: it builds a bitmap font from alpha.png, word-wraps and draws
 * strings into images, converts grid rows and columns to pixels, and scores five-card hands. After
 * scoring it clears the cards that did not score from the board. Subclasses supply buildScene(),
 * which showMessage() calls before drawing text into messageFrame. Font, glyph widths, layout
 * sizes and sound ids are static and shared by every instance, and assetsLoaded makes the sound
 * lookup run once. scoreHand() sets handCategory for isScorable() to read, and when recording it
 * calls markCards() and then recordHand().
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class PokerGame extends LivesScreen {
    public boolean jacksOrBetter;
    /**
     * Static, so once any instance runs loadSoundIds() the ids stay cached for every later game
     * screen.
     */
    public static boolean assetsLoaded = false;
    public boolean finished;
    public int padding = 15;
    /**
     * Durations are multiplied by 4 when showMessage() schedules textLayer, so messageDuration 18
     * schedules 72.
     */
    public int longMessageDuration = 25;
    public short pendingEventDelay = 36;
    public int messageDuration = 18;
    public short burstDelay = 5;
    public BoardState board;
    public static final int[] redColor = {255, 0, 0};
    // Sound handles
    public static int pendingSoundId = -1;
    public static int scoreLowSoundId = -1;
    public static int scoreMediumSoundId = -1;
    public static int scoreHighSoundId = -1;
    public static int scoreNullSoundId = -1;
    public static int foulSoundId = -1;
    public static int gameOverSoundId = -1;
    public static int thwumpSoundId = -1;
    public static int smartSoundId = -1;
    /**
     * Set by scoreHand(): 0 none, 1 pair, 2 two pair, 3 three of a kind, 4 four of a kind, 13
     * flush, 22 full house, 25 straight, 75 straight flush, 100 royal flush; isScorable() splits
     * these at 10 and 20.
     */
    public int handCategory;
    /**
     * Zero means nothing is pending; hasNoCards() requires that together with an empty moveQueue.
     */
    public byte pendingEvent;
    /**
     * Left edge of the horizontally centered background, set by layoutPanel() and added by
     * columnX().
     */
    public int originX;
    public int originY;
    public static int frameWidth;
    public static int buttonWidth;
    public static int buttonHeight;
    public static int handX;
    public static int handY;
    public static int slotWidth;
    public static int cardWidth;
    public static int cardHeight;
    public static int gridX;
    public static int gridY;
    public static int cellGap;
    public static int slotHeight;
    public static int fontSize;
    public static int bonusX;
    public static int bonusY;
    public static int nudgeX;
    public static int nudgeY;
    public static int titleY;
    public static int titleX;
    public Image[] images;
    public SpriteLayer scrollLayer;
    public SpriteLayer cursorLayer;
    public Sprite cardSprite;
    public Sprite chipSprite;
    public Sprite backSprite;
    public Sprite titleSprite;
    public static Sprite fontSheet;
    public SpriteLayer textLayer;
    public Image messageFrame;
    public Image backgroundImage;
    public Image cardBackImage;
    public Image cardFaceImage;
    public Image chipImage;
    public boolean roundFinished;
    public Component messageBar;
    /**
     * Pixel width of each glyph, indexed by toGlyphIndex(). loadGlyphs() cuts frames with these
     * widths, and drawText() and measureText() both advance by width minus one, so measured and
     * drawn widths agree.
     */
    public static byte[] glyphWidths = {10, 10, 9, 10, 10, 9, 10, 10, 5, 6, 10, 5, 15, 10, 10, 10, 10, 9, 9, 8, 10, 10, 15,
            10, 10, 10, 11, 5, 5, 13, 11, 15, 10, 10, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 10};
     public Sprite rankSprite;
     public Sprite suitSprite;
     public Sprite handBackground;
     public Sprite highlightSprite;
     public static int glyphOffsetX;
     public static int glyphOffsetY;
     public static int panelX;
     public static int panelY;
     public static int messageBarOffset;
     public static int panelWidth;
     public static final int[] blackColor = {0, 0, 0};
     public static final int[] darkGreenColor = {0, 60, 13};
     public Vector moveQueue = new Vector(5);
     /**
      * Filled by recordHand() with one-element int arrays, each holding a board slot that was just
      * emptied.
      */
     public Vector capturedSlots = new Vector(10);
     public String handName;
     public Deck cardDeck;
     public static Hashtable assetCache;
     /** The board image without the 19 rows the top bar covers */
     public Sprite boardSprite;
     public Sprite cursorSprite;
     public boolean started;
     public static int titleWidth;
     public static int titleHeight;
     public static int cursorSpriteY;
     public static int rankWidth;
     public static int rankHeight;
     public static int suitWidth;
     public static int suitHeight;
     public static int sideOffset;
     public static int digitsX;
     public static int digitsY;
     public static int digitHeight;
     public static int layoutWidth;
     public static int innerWidth;

    /**
     * Frames are cut left to right using glyphWidths, so frame number i matches glyph index i as
     * drawText() uses it; each pivot sits at the frame's horizontal middle and top edge.
     */
    public void loadGlyphs() {
        int yPos = 0;
        int xPos = 0;
        Image img = null;
        try {
            img = loadImage("alpha.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        fontSheet = new Sprite(false);
        SpriteFrame tmpFrame = null;
        // The font sheet holds two rows of 18px high glyphs, wrapping after glyph 22
        for (int i = 0; i < 44; i++) {
            tmpFrame = new SpriteFrame(0, 0, img, new int[]{xPos, yPos, glyphWidths[i], 18}, null);
            tmpFrame.setPivot(glyphWidths[i] / 2, 0);
            fontSheet.addFrame(tmpFrame);
            xPos += glyphWidths[i];
            if (i == 22) {
                yPos += 18;
                xPos = 0;
            }
        }
    }

    /**
     * Every construction reloads the font and replaces the shared static fontSheet.
     */
    public PokerGame(GameMenu2 game) {
        super(game);
        loadGlyphs();
    }

    public abstract void buildScene();

    /**
     * buildScene() runs first; then the text is drawn centered into messageFrame at its own width,
     * and textLayer is scheduled for duration times 4 with event passed along, e.g. duration 18
     * gives 72.
     */
    public void showMessage(String text, int duration, byte event) {
        messageBar.flags = 804003;
        buildScene();
        renderText(null, messageFrame.getWidth(), text, messageFrame);
        textLayer.schedule((short) (duration * 4), event);
    }

    public void clearMessage() {
        textLayer.schedule(0, 0);
    }

    public static SpriteLayer renderText(int[] bgColor, int width, String text, Image dstImage) {
        // Alignment 2 has no case in renderTextAligned()'s switch, so the text is centered.
        return renderTextAligned(bgColor, width, text, dstImage, 2);
    }

    /**
     * Text is split on single spaces, so a leading or doubled space yields an empty word. Words
     * are packed greedily into lines no wider than width, and each line is drawn 22 pixels below
     * the last, starting at y 9. align 0 is left, 1 is right, and any other value centers. When
     * dstImage is null, a new image of width by line count times 22 is created.
     */
    public static SpriteLayer renderTextAligned(int[] bgColor, int width, String text, Image dstImage, int align) {
        Vector words = new Vector();
        Vector lines = new Vector();
        StringBuffer sb = new StringBuffer();
        int offset = 0;
        StringBuffer word = null;
        Enumeration e;
        String strWord = null;
        while (offset < text.length()) {
            word = new StringBuffer();
            while (offset < text.length() && text.charAt(offset) != ' ') {
                word.append(text.charAt(offset));
                offset++;
            }
            words.addElement(word.toString());
            offset++;
        }
        e = words.elements();
        // The first word is read before the loop, so text needs at least one character for there
        // to be a word to read.
        strWord = e.nextElement().toString();
        // Greedy word wrap; a lone "\n" word forces a line break
        do {
            // A line is flushed only when a space plus the next word would reach width and the
            // line already has content, so a word wider than width still gets a line of its own,
            // unsplit.
            if (measureText(new StringBuffer().append(sb).append(" ").append(strWord).toString()) >= width && sb.length() != 0) {
                lines.addElement(sb.toString());
                sb = new StringBuffer();
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(strWord);
            if (e.hasMoreElements()) {
                // Each consecutive "\n" word flushes the current line, so "a \n \n b" yields the
                // lines "a", "" and "b".
                for (strWord = e.nextElement().toString(); strWord.equals("\n"); strWord = e.nextElement().toString()) {
                    lines.addElement(sb.toString());
                    sb = new StringBuffer();
                    if (!e.hasMoreElements()) {
                        strWord = null;
                        break;
                    }
                }
            } else {
                strWord = null;
            }
        } while (strWord != null);
        lines.addElement(sb.toString());
        int maxHeight = lines.size() * 22;
        Image image = dstImage;
        if (image == null)
            image = GameCanvas.createImage(width, maxHeight, 0);
        Graphics g = image.getGraphics();
        if (bgColor != null) {
            g.setColor(bgColor[0], bgColor[1], bgColor[2]);
            // The fill covers the whole image height, which for a supplied dstImage may be taller
            // than the lines drawn.
            g.fillRect(0, 0, width, image.getHeight());
        }
        e = lines.elements();
        int y = 9;
        while (e.hasMoreElements()) {
            String strLine = e.nextElement().toString();
            // Centering example: width 100 and a line measuring 40 give x 30.
            int x = (width - measureText(strLine)) / 2;
            switch (align) {
                case 0:
                    x = 0;
                    break;
                case 1:
                    x = width - measureText(strLine);
                    break;
            }
            drawText(strLine, image, x, y);
            y += 22;
        }
        // showMessage() ignores this return value and relies on the drawing in messageFrame.
        return new SpriteLayer(new Sprite(image));
    }

    public static void drawText(String str, Image img, int x, int y) {
        Graphics graphics = img.getGraphics();
        int slen = str.length();
        for (int i = 0; i < slen; i++) {
            // Indexes 44 and up (',' is 44), such as 64 for a space, are not drawn and only
            // advance x by 7.
            char idx = toGlyphIndex(str.charAt(i));
            if (idx < ',') {
                fontSheet.setFrame(idx);
                fontSheet.draw(graphics, x + glyphOffsetX, y + glyphOffsetY);
                x += glyphWidths[idx] - 1;
            } else
                x += 7;
        }
    }

    /**
     * Lowercase letters map to 0 to 25 and digits to 34 to 43, e.g. '7' gives 41. Anything not
     * listed below, including uppercase letters, maps to 26. Char literals are returned as
     * numbers: ' ' is 32, '!' is 33 and '@' is 64.
     */
    public static char toGlyphIndex(char ch) {
        if (ch >= 'a' && ch <= 'z')
            return (char) (ch - 97);
        if (ch >= '0' && ch <= '9')
            return (char) ((ch - 48) + 34);
        switch (ch) {
            case ' ':
                return '@';
            case '!':
            case '/':
            case ':':
                return ' ';
            case '\'':
                return 28;
            case '*':
            case '?':
                return 29;
            case '.':
                return 27;
            case ',':
            case '#':
            case '$':
                return 30;
            case '=':
                return '!';
            case '@':
                return 31;
            default:
                return 26;
        }
    }

    public static Image loadImage(String name) {
        try {
            return GameCanvas.loadImage(name);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Mirrors drawText()'s advance without drawing, so the result equals how far drawText() moves
     * x; e.g. "ab" measures (10 - 1) + (10 - 1) = 18.
     */
    public static int measureText(String s) {
        int width = 0;
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char idx = toGlyphIndex(s.charAt(i));
            if (idx < ',')
                width += glyphWidths[idx] - 1;
            else
                width += 7;
        }
        return width;
    }

    public void drawCard(Card card) {
        card.render(2, cardFaceImage, handBackground, rankSprite, suitSprite, 13);
    }

    public int columnX(int col) {
        return columnOffset(col) + originX;
    }

    public int rowY(int row) {
        return rowOffset(row) + originY;
    }

    public int columnOffset(int col) {
        // Example: with cardWidth 40, cellGap 5 and gridX 10, column 2 starts at 2 * 45 + 10 = 100
        // pixels from the origin.
        return (col * (cardWidth + cellGap)) + gridX;
    }

    public int rowOffset(int row) {
        return (row * (cardHeight + cellGap)) + gridY;
    }

    /**
     * True when the real cards form one contiguous run, with null entries and rank-15 cards
     * counting as empty. [empty, A, B, empty] is true, [A, empty, B] is false, and an all-empty
     * hand is true.
     */
    public boolean hasNoGaps(Card[] hand) {
        boolean hasCards = false;
        boolean hasNull = false;
        for (int i = 0; i < hand.length; i++) {
            if (hasNull) {
                if (hand[i] != null && hand[i].getRank() != 15)
                    return false;
            } else if (hasCards) {
                if (hand[i] == null || hand[i].getRank() == 15)
                    hasNull = true;
            } else if (hand[i] != null && hand[i].getRank() != 15)
                hasCards = true;
        }
        return true;
    }

    /**
     * At each position where right holds a real card of the same rank as left[i] but the two do
     * not match, every j where left[i] matches right[j] receives right[i], and left[i] goes into
     * right[i]. left must have no null entries, and right must be at least as long as left.
     */
    public void sortCards(Card[] left, Card[] right) {
        for (int i = 0; i < left.length; i++) {
            if (right[i] != null && right[i].getRank() != 15 && left[i].getRank() == right[i].getRank() && !left[i].matches(right[i])) {
                for (int j = 0; j < left.length; j++) {
                    if (left[i].matches(right[j])) {
                        right[j] = right[i];
                        right[i] = left[i];
                    }
                }
            }
        }
    }

    public boolean hasNoCards() {
        return moveQueue.isEmpty() && pendingEvent == 0;
    }

    /**
     * The cursor layer is hidden and removed before refresh(), so the final frame omits it.
     */
    public void gameOver() {
        // A finished game leaves no save behind, so resume starts a new one.
        clearSave();
        finished = true;
        roundFinished = true;
        cursorLayer.hide();
        removeChild(cursorLayer);
        refresh();
        showMessage("game over", messageDuration, (byte) 5);
    }

    public void layoutPanel() {
        int viewportWidth = GameCanvas.screenWidth;
        int backgroundWidth = backgroundImage.getWidth();
        // Centers the background: a 240-pixel screen and a 176-pixel background give originX 32.
        this.originX = (viewportWidth - backgroundWidth) / 2;
        this.originY = 0;
        scrollLayer.setX(originX);
        // scrollLayer starts 19 pixels lower, the rows the top bar covers as noted on boardSprite.
        scrollLayer.setY(originY + 19);
    }

    public void loadSoundIds() {
        // Uses the inherited canvas, and also fills the static ids of CardGameScreen,
        // DrawPokerGame and VideoPokerScreen, with "settle" shared by two of them.
        if (!PokerGame.assetsLoaded) {
            PokerGame.thwumpSoundId = canvas.getSoundId("thwump");
            PokerGame.scoreLowSoundId = canvas.getSoundId("score_low");
            PokerGame.scoreMediumSoundId = canvas.getSoundId("score_medium");
            PokerGame.scoreHighSoundId = canvas.getSoundId("score_high");
            PokerGame.scoreNullSoundId = canvas.getSoundId("score_null");
            PokerGame.foulSoundId = canvas.getSoundId("foul");
            PokerGame.smartSoundId = canvas.getSoundId("smart");
            PokerGame.gameOverSoundId = canvas.getSoundId("game_over");
            // CardGameScreen handles
            CardGameScreen.moveSound = canvas.getSoundId("click");
            // DrawPokerGame handles
            DrawPokerGame.holdSoundId = canvas.getSoundId("settle");
            DrawPokerGame.newDeckSoundId = canvas.getSoundId("j_ju");
            DrawPokerGame.gameOverSoundId = canvas.getSoundId("game_over");
            // VideoPokerScreen handles
            VideoPokerScreen.soundHandle = canvas.getSoundId("settle");
            PokerGame.assetsLoaded = true;
        }
    }

    /**
     * Reads handCategory from the last scoreHand() call. Below 10 (none up to four of a kind), a
     * hand is scorable only when hasNoGaps() finds a gap. From 10 to 19 (flush) it never is, and
     * from 20 up (full house and straights) it always is.
     */
    public boolean isScorable(Card[] hand) {
        if (handCategory < 10) {
            if (hasNoGaps(hand)) {
                return false;
            }
        } else if (handCategory < 20) {
            return false;
        }
        return true;
    }

    /**
     * Pair-type results are checked first, then straight and flush, which replace handCategory and
     * handName but add to score. hand must hold five non-null cards, because marks has five
     * entries and markCards() reads every rank. With record set, unmarked cards are cleared from
     * the board and a sound is picked by score: 50 and up high, 15 to 49 medium, 1 to 14 low, 0
     * null; e.g. four of a kind, 20, plays the medium sound.
     */
    public int scoreHand(Card[] hand, boolean record) {
        handCategory = 0;
        int score = 0;
        int[] marks = new int[5];
        handName = null;
        // findNthInRun()'s result is used as a rank, with -1 meaning none was found.
        if (Card.findNthInRun(hand, 4, 0) != -1) {
            markCards(marks, hand, Card.findNthInRun(hand, 4, 0));
            score += 20;
            handCategory = 4;
            if (handName == null) {
                handName = "4 of a kind";
            }
        } else if (Card.findNthInRun(hand, 3, 0) != -1) {
            int triple = Card.findNthInRun(hand, 3, 0);
            if (Card.findNthInRun(hand, 2, triple) != -1) {
                handCategory = 22;
                score += 7;
                if (handName == null) {
                    handName = "full house";
                }
                markCards(marks, hand, -33);
            } else {
                score += 3;
                handCategory = 3;
                markCards(marks, hand, triple);
                if (handName == null) {
                    handName = "3 of a kind";
                }
            }
        } else if (Card.findNthInRun(hand, 2, 0) != -1) {
            int first = Card.findNthInRun(hand, 2, 0);
            if (Card.findNthInRun(hand, 2, first) != -1) {
                markCards(marks, hand, Card.findNthInRun(hand, 2, first));
                markCards(marks, hand, first);
                handCategory = 2;
                score += 2;
                if (handName == null) {
                    handName = "two pair";
                }
            } else if (!jacksOrBetter || first == 1 || first > 10) {
                markCards(marks, hand, first);
                handCategory = 1;
                score++;
                if (handName == null) {
                    handName = "pair";
                }
            }
        }
        if (Card.isStraight(hand)) {
            if (Card.isFlush(hand)) {
                // A royal flush is told apart from other straight flushes by rank 10 in the first
                // position and rank 1 in the last.
                if (hand[0].getRank() == 10 && hand[4].getRank() == 1) {
                    handCategory = 100;
                    score += 250;
                    handName = "royal flush";
                } else {
                    handCategory = 75;
                    score += 50;
                    handName = "straight flush";
                }
            } else {
                handCategory = 25;
                score += 4;
                handName = "straight";
            }
            markCards(marks, hand, -33);
        } else if (Card.isFlush(hand)) {
            handCategory = 13;
            score += 5;
            handName = "flush";
            markCards(marks, hand, -33);
        }

        // With score 0 no card is marked, so recording clears all five from the board.
        if (score == 0) {
            handName = "no score";
        }
        if (record) {
            recordHand(marks, hand);
            if (score > 49) {
                GameMenu2.playSound(scoreHighSoundId, 1);
            } else if (score > 14) {
                GameMenu2.playSound(scoreMediumSoundId, 1);
            } else if (score > 0) {
                GameMenu2.playSound(scoreLowSoundId, 1);
            } else {
                GameMenu2.playSound(scoreNullSoundId, 1);
            }
        }
        return score;
    }

    // A rank of -33 marks every card in the hand
    public void markCards(int[] marks, Card[] hand, int rank) {
        for (int i = 0; i < hand.length; i++) {
            // Each matching entry becomes -66, the value recordHand() keeps on the board.
            if (hand[i].getRank() == rank || rank == -33) {
                marks[i] = -66;
            }
        }
    }

    /**
     * Cards that markCards did not mark are cleared from the board, and their slots are kept in
     * capturedSlots.
     */
    public void recordHand(int[] marks, Card[] hand) {
        // Emptied first, so capturedSlots lists only this hand's removals.
        capturedSlots.removeAllElements();
        for (int i = 0; i < marks.length; i++) {
            if (marks[i] != -66) {
                // The slot is looked up before setSlot() empties it.
                int slot = board.indexOf(hand[i]);
                capturedSlots.addElement(new int[]{slot});
                board.setSlot(null, slot);
            }
        }
    }
}
