/*
 * Stores a grid of int card codes, with 15 marking an empty cell, and answers lookups, fill checks
 * and adjacency for it. Accessors turn cells into Card objects through Card.decode. getColumn,
 * getSortedColumn and isColumnFull walk along one row index, while getRow, getSortedRow and
 * isRowFull walk along one column index. write and read move the whole grid as ints in row-major
 * order between a -4 header and a -8 trailer.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class CardGrid {

	// cells hold card codes; 15 marks an empty cell
	private int cells[][];

	/**
	 * Every cell starts at 15, so a new grid reports isEmpty for every position.
	 */
	public CardGrid( int rows, int columns ) {

		cells = new int[rows][columns];
		for ( int i = 0; i < rows; i++ ) {
			for ( int j = 0; j < columns; j++ ) {
				cells[i][j] = 15;
			}
		}
	}

	public int rowCount() {

		return cells.length;
	}

	public int columnCount() {

		// Reads the first row's length, so a grid built with zero rows throws here.
		return cells[0].length;
	}

	/**
	 * Scans row-major and returns the first {row, column} whose code equals the card's, or null
	 * when none does.
	 */
	public int[] findCard( Card card ) {

		for ( int r = 0; r < cells.length; r++ ) {
			for ( int c = 0; c < cells[0].length; c++ ) {
				if ( card.getCode() == cells[r][c] ) {
					return new int[] {r, c};
				}
			}
		}
		return null;
	}

	public void setCard( Card card, int r, int c ) {

		if ( card != null ) {
			cells[r][c] = card.getCode();
		} else {
			cells[r][c] = 15;
		}
	}

	public void setCardId( int value, int r, int c ) {

		cells[r][c] = value;
	}

	public Card getCard( int row, int col ) {

		return Card.decode( cells[row][col] );
	}

	public boolean isEmpty( int row, int col ) {

		return cells[row][col] == 15;
	}

	public Card[] getColumn( int row ) {

		Card[] cards = new Card[columnCount()];
		for ( int c = 0; c < columnCount(); c++ ) {
			cards[c] = Card.decode( cells[row][c] );
		}
		return cards;
	}

	public Card[] getRow( int col ) {

		Card[] cards = new Card[rowCount()];
		for ( int r = 0; r < rowCount(); r++ ) {
			cards[r] = Card.decode( cells[r][col] );
		}
		return cards;
	}

	public Card[] getSortedRow( int col ) {

		Card[] cards = new Card[rowCount()];
		for ( int r = 0; r < rowCount(); r++ ) {
			cards[r] = Card.decode( cells[r][col] );
		}
		Card.sortByRank( cards );
		return cards;
	}

	public boolean isRowFull( int col ) {

		for ( int r = 0; r < rowCount(); r++ ) {
			if ( isEmpty( r, col ) ) {
				return false;
			}
		}
		return true;
	}

	public boolean isColumnFull( int row ) {

		for ( int c = 0; c < columnCount(); c++ ) {
			if ( isEmpty( row, c ) ) {
				return false;
			}
		}
		return true;
	}

	public Card[] getSortedColumn( int row ) {

		Card[] cards = new Card[columnCount()];
		for ( int c = 0; c < columnCount(); c++ ) {
			cards[c] = Card.decode( cells[row][c] );
		}

		Card.sortByRank( cards );
		return cards;
	}

	/**
	 * True only for the same cell or two cells side by side in one row or column. For example
	 * (2,3)-(2,4) passes, (2,3)-(3,4) fails as a diagonal, and (2,3)-(2,5) fails because the
	 * column step is 2.
	 */
	public static boolean canMove( int row1, int col1, int row2, int col2 ) {

		int dr = row1 - row2;
		int dc = col1 - col2;
		if ( ( row1 != row2 ) && ( col1 != col2 ) ) {
			return false;
		}
		if ( ( dr < -1 || dr > 1 ) ) {
			return false;
		}
		if ( ( dc < -1 || dc > 1 ) ) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the row index of the first empty cell in row-major order, or -1 when the grid is
	 * full; getEmptyRow returns that same cell's column.
	 */
	public int getEmptyCol() {

		for ( int r = 0; r < rowCount(); r++ ) {
			for ( int c = 0; c < columnCount(); c++ ) {
				if ( cells[r][c] == 15 ) {
					return r;
				}
			}
		}
		return -1;
	}

	public int getEmptyRow() {

		for ( int r = 0; r < rowCount(); r++ ) {
			for ( int c = 0; c < columnCount(); c++ ) {
				if ( cells[r][c] == 15 ) {
					return c;
				}
			}
		}
		return -1;
	}

	public void write( DataOutputStream out ) throws Exception {

		out.writeInt( -4 );
		for ( int i = 0; i < cells.length; i++ ) {
			for ( int j = 0; j < cells[0].length; j++ ) {
				out.writeInt( cells[i][j] );
			}
		}
		out.writeInt( -8 );
	}

	/**
	 * If the first int is not -4, nothing else is read and the grid keeps its contents; a wrong
	 * trailer throws only after every cell has been overwritten.
	 */
	public void read( DataInputStream in ) throws Exception {

		if ( in.readInt() == -4 ) {
			for ( int i = 0; i < cells.length; i++ ) {
				for ( int j = 0; j < cells[0].length; j++ ) {
					cells[i][j] = in.readInt();
				}
			}
			if ( in.readInt() != -8 ) {
				throw new Exception( "Saved data format incorrect!" );
			}
		}

	}
}
