import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Card {
	/**
	 * The rank of the card.
	 * 2, 3, 4, ..., Q, K, A = 2, ..., 12, 13, 1
	 */
	private int rank; 
	/**
	 * The suit of the card.
	 * 0 = hearts; 1 = clubs;
	 * 2 = diamonds;	3 = spades
	 */
	private int suit; 
	
	public static int[] backgroundColor = {0x33, 0x66, 0x33};
	public static int maxRank = 15;
	
	/**
	 * This method is used to determine whether two or more cards of the same rank exist.
	 * It is used in two ways:
	 * if n is greater than 2 then this method returns the tier rank, useful for Three and Four of a Kind
	 * if n is equal to 2 then this method returns the first instance of the second run.  This is useful
	 * for finding two pairs, like in two pair or a full house.
	 * @param hand The hand to check.  Note that this hand must be sorted using Card.sortByRank().
	 * @param n The size of the run to find.
	 * @param exclude Exclude any run with this rank from the search. Use maxRank for no exclusion
	 * @return The rank of the first card of the run.  If no run exists then -1 is returned.
	 */
	public static int findNthInRun(Card[] hand, int n, int exclude) {
		int count = 1;
		int lastRank = hand[0].getRank();
		for (int i = 1; i < hand.length; i++) {
			// A rank equal to exclude or 15 resets the count, so such cards never start or extend
			// a run; passing maxRank (15) therefore excludes nothing extra.
			if (hand[i].getRank() == exclude || hand[i].getRank() == 15 || hand[i].getRank() != lastRank) {
				count = 1; 
			} else {
				count++;
				// Returns as soon as the count reaches n, so with n of 2 a pair inside a larger
				// set is reported at its second card; e.g. 3,3,3,8,8 with exclude 3 returns 8.
				if (count == n) {
					return hand[i].getRank();
				}
			}
			lastRank = hand[i].getRank();
		}
		return -1;
	}
	/**
	 * Determines whether all the cards of a hand have the same suit.
	 * A check for the flush condition in poker.
	 * @param hand The hand to check.
	 * @return True or false
	 */
	public static boolean isFlush(Card[] hand) {
		int suit = hand[0].getSuit();
		for (int i = 1; i < hand.length; i++) {
			if (hand[i].getSuit() != suit) return false;
		}
		return true;
	}
	/**
	 * Determines whether the cards in the hand follow each other continuously in order of rank.
	 * This is a check for the straight condition in poker.  An Ace as the fifth card counts
	 * as high after a King.
	 * @param hand The hand to check.  It must be sorted in order low to high.
	 * @return True or false.
	 */
	public static boolean isStraight(Card[] hand) {
		int rank = hand[0].getRank();
		for (int i = 1; i < hand.length; i++) {
			if (hand[i].getRank() != rank + 1) {
				// The only allowed gap is an Ace (rank 1) in the fifth slot right after a King, so
				// this check assumes a five-card hand.
				if (i != 4 || hand[i].getRank() != 1 || rank != 13) return false;
			} 
			// rank advances even past the Ace gap, keeping the expected next value as the previous
			// position plus one.
			rank++;
		}
		return true;
	}
	/**
	 * Sort the hand array into order from low to high.  Aces must have a rank of 1.
	 * @param hand The array of 5 cards to sort.
	 */
	public static void sortByRank(Card[] hand) {
		Card[] sorted = new Card[hand.length];
		for (int i = 0; i < hand.length; i++) {
			// Find the lowest ranking card
			int lowest = Card.maxRank; int index = -1;
			for (int j = 0; j < hand.length; j++) {
				if (hand[j] != null) {
					// Using <= keeps the last of equal ranks, so among ties the later array entry
					// is taken first; index stays -1 only if every rank is at or above maxRank,
					// which then throws.
					if (hand[j].getRank() <= lowest) {
						lowest = hand[j].getRank();
						index = j;
					}
				}
			}
			sorted[i] = hand[index];
			// Nulling the picked slot removes it from later passes; the caller's array is rebuilt
			// from sorted at the end.
			hand[index] = null;
		}
		// Only the exact ranks 1,10,11,12,13 trigger this, so a sorted 10-J-Q-K-A reads as a run
		// that isStraight accepts; A-2-3-4-5 keeps the Ace first and is already consecutive.
		if (sorted[0].getRank() == 1 && 
				sorted[1].getRank() == 10 && sorted[2].getRank() == 11 && sorted[3].getRank() == 12 && sorted[4].getRank() == 13) {
			// If there is an ACE and a straight then put the Ace at back - high.
			Card temp = sorted[0];
			for (int i = 1; i < hand.length; i++) {
				sorted[i-1] = sorted[i];
			}
			sorted[4] = temp;
		}
		// Copies back in place, so callers see the order through the array they passed in.
		System.arraycopy(sorted, 0, hand, 0, hand.length);
	}
	
	public int getRank() {
		return rank;
	}
	
	public int getSuit() {
		return suit;
	}

	public Card(int rank, int suit) {
		this.rank = rank;
		this.suit = suit; 
	}
	

	

	/**
	 * Option method to render card to image
	 * @param method Rendering method to use: 0 stack, 1 fan, 2 spread
	 * @param target target image to render to
	 * @param backsprite sprite to draw as back of card
	 * @param rankSprite sprite containing the rank frames
	 * @param suitSprite sprite containing the suit frames
	 * @param cScheme frame offset of the ranks for suits 1 and 3
	 * @return the rendered image, or null for an unknown method
	 */
	public Image render(int method, Image target, Sprite backsprite, Sprite rankSprite, Sprite suitSprite, int cScheme) {
		// When no target is given, one is made from elements 2 and 3 of the back sprite's frame
		// size.
		if(target == null)target = GameCanvas.createImage(backsprite.getBounds()[2], backsprite.getBounds()[3], 0);
		switch(method){
		case 0 :
			return renderStack(target, backsprite, rankSprite, suitSprite, cScheme);
		case 1 :
			return renderFan(target, backsprite, rankSprite, suitSprite, cScheme);
		case 2 :
			return renderSpread(target, backsprite, rankSprite, suitSprite, cScheme);
		}
		return null;
		
	}
	public final Image renderStack(Image target, Sprite backsprite, Sprite rankSprite, Sprite suitSprite, int cScheme) {
		
		int width = target.getWidth();
		int height = target.getHeight();
		
		Graphics g = target.getGraphics();
		
		g.setColor(backgroundColor[0],backgroundColor[1],backgroundColor[2]);
		
		g.fillRect(0,0,width, height);
		 
		SpriteLayer layer = new SpriteLayer(backsprite);
		
		layer.setX(0);layer.setY(0);
		
		layer.paint(0,0, g);
		
		switch(suit) {
			case 0: case 2:
				rankSprite.setFrame(rank-1);
				break;
			case 1: case 3:
				// For suits 1 and 3 the rank frames start cScheme frames later; e.g. rank 5 with
				// cScheme 13 uses frame 17.
				rankSprite.setFrame(rank-1 + cScheme);
				break;
		}
		layer.setSprite(rankSprite);
		layer.setX(1);
		layer.setY(2);
		layer.paint(0,0,g);
		
		int c = layer.getX();
		
		suitSprite.setFrame(suit);
		layer.setSprite(suitSprite);		
		layer.setX(c);
		layer.setY(3);
		layer.paint(0,0,g);
		
		return target;
		
	}
	public final Image renderFan(Image target, Sprite backsprite, Sprite rankSprite, Sprite suitSprite, int cScheme) {
		
		int width = target.getWidth();
		int height = target.getHeight();
		int centerX = width/2;
		
		Graphics g = target.getGraphics();
		
		g.setColor(backgroundColor[0],backgroundColor[1],backgroundColor[2]);		
		g.fillRect(0,0,width, height);
		
		switch(suit) {
		case 0: case 2:
			rankSprite.setFrame(rank-1);
			backsprite.setFrame(0);
			break;
		case 1: case 3:
			rankSprite.setFrame(rank-1 + cScheme);
			backsprite.setFrame(0);
			break;
		}
		 
		SpriteLayer layer = new SpriteLayer(backsprite);
		
		layer.setX(0);layer.setY(0);
		
		layer.paint(0,0, g);
		
		layer.setSprite(rankSprite);
		
		layer.setX(2);layer.setY(1);
		
		layer.paint(0,0, g);
		
		int r = layer.getY();
		
		suitSprite.setFrame(suit);
		layer.setSprite(suitSprite);
		layer.position[0] = centerX;
		layer.setY(r);
		layer.paint(0,0, g);
		
		return target;
		
	}
	public final Image renderSpread(Image target, Sprite backsprite, Sprite rankSprite, Sprite suitSprite, int cScheme) {
		
		int width = target.getWidth();
		int height = target.getHeight();
		int centerX = width/2; int centerY = height/2;
		int rankRepeatX = 1; int rankRepeatY = 1;
		// Repeat counts grow with size: width 45+ gives 3 columns, 33 to 44 gives 2, smaller gives
		// 1; height uses 63 and 45.
		if(width >= 45) {
			rankRepeatX = 3;
		} else if(width >= 33)rankRepeatX = 2;
		if(height >= 63) {
			rankRepeatY = 3;
		} else if(height >= 45)rankRepeatY = 2;
		
		Graphics g = target.getGraphics();
		
		g.setColor(backgroundColor[0],backgroundColor[1],backgroundColor[2]);		
		g.fillRect(0,0,width, height);
		  
		int rankS = 0;
		switch(suit) {
		case 0:case 2:
			rankSprite.setFrame(rank-1);
			rankS = (rank-1)+ cScheme;
			backsprite.setFrame(0);
			break;
		case 1: case 3:
			// This layout skips two cScheme blocks for suits 1 and 3, and rankS sits a further
			// cScheme frames on, so the second rank painting uses a separate frame block.
			rankSprite.setFrame(rank-1 + cScheme*2);
			rankS = (rank-1 + cScheme*2) + cScheme;
			backsprite.setFrame(0);
			break;
		}
		SpriteLayer layer = new SpriteLayer(backsprite);
		
		layer.setX(0);layer.setY(0);
		
		layer.paint(0,0, g);
		
		layer.setSprite(rankSprite);
		
		layer.setX(rankRepeatX);layer.setY(rankRepeatY);
		
		layer.paint(0,0, g);
				
		rankSprite.setFrame(rankS);
		layer.setRightX(width - rankRepeatX);
		layer.setBaseY(height - rankRepeatY);
		
		layer.paint(0,0, g);
		suitSprite.setFrame(suit);
		layer.setSprite(suitSprite);
		
		layer.position[0] = centerX;
		layer.position[1] = centerY;
		
		layer.paint(0,0, g);
		
		return target;
		
	}

	public int getCode() {
		return Card.encode(suit, rank);
	}
	public static final int encode(int suit, int rank) {
		// Suit times 20 plus rank; rank must stay below 20 for decode to split it back, e.g. suit
		// 2 rank 12 encodes as 52.
		return suit*20 + rank;
	}
	public static final Card decode(int code) {
		int suit = code / 20;
		int rank = code % 20;
		return new Card(rank, suit);
	}
	
	
	public boolean matches(Card other) {
		// Compares rank and suit only; a null other returns false.
		if(other != null && rank == other.getRank() && suit == other.getSuit())return true;
		return false;
	}
	public static final int randomCard() {
		// Rank is drawn from 1 to 13 and suit from 0 to 3.
		return Card.encode(Util.randomInt(4), Util.randomInt(13)+1);
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		if(rank == 11)buf.append("Jack");
		else if(rank == 12)buf.append("Queen");
		else if(rank == 13)buf.append("King");
		else if(rank == 1)buf.append("Ace");
		else buf.append(rank);
		
		StringBuffer buf2 = new StringBuffer();
		// Any suit other than 0, 2 or 3 prints as Clubs.
		if(suit == 0)buf2.append(" of Hearts");
		else if(suit == 2)buf2.append(" of Diamonds");
		else if(suit == 3)buf2.append(" of Spades");
		else buf2.append(" of Clubs");
		buf.append((Object) buf2);
		return buf.toString();
	}
}
