import java.io.DataInputStream;
import java.io.DataOutputStream;

public class BoardState {

	private int[][] grid;
	/** Card code held in each slot; slot 0 is not part of the hand */
	private int[] slots = new int[1 + 5];
	/** Lock state of each slot */
	private int[] states = new int[slots.length];

	public BoardState(int rCt, int cCt) {
		this.grid = new int[rCt][cCt];
		for (int y = 0; y < rCt; y++) {
			for (int x = 0; x < cCt; x++) {
				grid[y][x] = 15;
			}
		}
		this.resetStates();
	}

	public Card[] getSlots() {
		return new Card[]{Card.decode(slots[1]),Card.decode(slots[2]),Card.decode(slots[3]),Card.decode(slots[4]),Card.decode(slots[5]) };
	}

	public void lock(int index) {
		// -13 means locked and -5 means unlocked.
		states[index] = -13;
	}

	public void unlock(int index) {
		states[index] = -5;
	}

	public void resetStates() {
		for (int p = 0; p < states.length; p++) {
			states[p] = -5;
		}
	}

	/** Counts the locked slots, skipping slot 0 */
	public int countLocked() {
		int locked = 0;
		for (int i = 1; i < states.length; i++) {
			if (states[i] == -13) locked++;
		}
		return locked;
	}

	/** Returns the first index of the given card */
	public int indexOf(Card c) {
		for (int i = 0; i < slots.length; i++) {
			// The card must not be null. Two matching slots give the lower index, and slot 0 is
			// checked first.
			if (c.getCode() == slots[i]) return i;
		}
		return -1;
	}

	public boolean isLocked(int i) {
		return states[i] == -13;
	}

	public void setSlot(Card c, int i) {
		if (c!=null) {
			slots[i] = c.getCode();
			// Placing a card unlocks the slot; clearing a slot leaves its lock state as it was.
			states[i] = -5;
		}
		else {
			slots[i] = 15;
		}
	}

	public Card getSlot(int i) {
		return Card.decode(slots[i]);
	}

	/**
	 * Writes the slots and their states between two marker values
	 */
	public void save(DataOutputStream dos) throws Exception {
		// The layout is -4, six slot codes, six states, then -8, which is 14 ints, or 56 bytes.
		dos.writeInt(-4);
		for (int i = 0; i < slots.length; i++) {
			dos.writeInt(slots[i]);
		}
		for (int i = 0; i < states.length; i++) {
			dos.writeInt(states[i]);
		}
		dos.writeInt(-8);
	}

	/**
	 * Reads the slots and their states written by save
	 */
	public void load(DataInputStream dis) throws Exception {
		// Data without the leading -4 is left unread and leaves the state unchanged, for example
		// the one-byte record that clearSave writes.
		if (dis.available() >= 4 && dis.readInt() == -4) {
			for (int i = 0; i < slots.length; i++) {
				slots[i] = dis.readInt();
			}
			// Both arrays have the same length, so reading states with the slots' length matches
			// what save writes.
			for (int i = 0; i < slots.length; i++) {
				states[i] = dis.readInt();
			}
			if (dis.readInt() != -8) {
				throw new Exception("Saved data format incorrect!");
			}
		}
	}

}
