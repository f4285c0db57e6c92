import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Base class for a game level with lives, timed dialogs and a saved record.
 */
public abstract class LivesScreen extends Component implements CardPileListener {

	/** Milliseconds left before the pending dialog closes */
	public int countdown;
	public SpriteLayer pendingDialog;
	public long startTime;
	public static Font dialogFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public int width;
	public int areaHeight;
	public int centerX;
	public int centerY;
	public Slots hud;
	public static final int[] labelColors = {197, 182, 140};
	public static final int[] labelBackground = {8, 39, 45};
	public static int[] labelFont;
	public static int[] labelPadding = {2, 10, 2, 10};
	public GameMenu2 canvas;
	public int score = 0;
	public int lives = 3;
	/** 0 == level 1 */
	public int level = 0;
	public Component owner;
	/** State of the dialog currently shown */
	public int dialogState;

	public void preload() {
		super.preload();
	}

	public abstract void setupLevel();

	/** Closes the pending dialog and reports its code */
	public void advanceCountdown() {
		this.pendingDialog.dispose();
		SpriteLayer dialog = pendingDialog;
		pendingDialog = null;
		onDialogClosed(dialog.getId());
	}

	/**
	 * Called when a timed dialog closes
	 * @param state - the code of the closed dialog
	 */
	public void onDialogClosed(int state) {}

	/**
	 * Adds a text message centered in the level view
	 * @param message - the text to be displayed
	 * @param state - the code of the dialog
	 * @param duration - the duration set on the dialog, if positive
	 * @return the layer showing the text of the dialog
	 */
	public SpriteLayer showDialog(String message, short state, int duration) {
		return createDialog(this, message, state, duration);
	}

	/**
	 * Adds a text message centered in the given component
	 * @param parent - the component the dialog is added to
	 * @param message - the text to be displayed
	 * @param status - the code of the dialog
	 * @param delay - the duration set on the dialog, if positive
	 * @return the layer showing the text of the dialog
	 */
	public static SpriteLayer createDialog(Component parent, String message, short status, int delay) {
		TextLabel label = new TextLabel(message);
		label.setPadding(labelPadding);
		label.setColor(labelColors);
		label.setBackground(labelBackground);
		label.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		SpriteLayer dialog = new SpriteLayer(new Sprite(label));
		// Centers horizontally: the layer is placed at half the component's width.
		dialog.position[0] = parent.getBounds()[2] / 2;
		// Wrap the text when it is wider than the component
		if (dialog.getX() < 0) label.wrap(parent.getBounds()[2]);
		dialog.position[1] = (parent.getBounds()[3]-dialog.getBounds()[3])/2;
		if (delay > 0) dialog.setDuration((short) delay);
		dialog.setId(status);
		if (parent instanceof CardPileListener) dialog.listener = (CardPileListener) parent;
		parent.add(dialog);
		return dialog;
	}

	public LivesScreen(GameMenu2 app) {
		super(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		width = GameCanvas.screenWidth;
		// The whole screen height is used; no strip is reserved.
		areaHeight = GameCanvas.screenHeight - 0;
		centerX = width / 2;
		centerY = areaHeight / 2;
		this.canvas = app;
		this.loadSoundIds();
		if (labelFont == null) labelFont = GameCanvas.createArray(0, 0, 51);
		setY(0);
	}

	public void setLives(int lives) {
		this.lives = lives;
		this.owner.flags = 804003;
		this.hud.setValue(lives);
	}

	/** Overwrites the saved record of the current slot */
	public void clearSave() {
		try {
			RecordStore store = RecordStore.openRecordStore(canvas.getLevelName(canvas.getCurrentSlot()), true);
			// Replaces record 1 with a single zero byte rather than deleting the store; this fails
			// silently if record 1 does not exist, and the store is closed either way.
			try {
			store.setRecord(1, new byte[1], 0, 1);
			} finally {
			store.closeRecordStore();
			}
		}	catch (Exception e) {
		}
	}

	public void saveBytes(byte[] data) throws Exception {saveRecord(canvas.getLevelName(canvas.getCurrentSlot()), data);}

	public void saveRecord(String levelKey, byte[] data) throws Exception {
		RecordStore store = RecordStore.openRecordStore(levelKey, true);
		try {
		store.setRecord(1, data, 0, data.length);
		} catch (InvalidRecordIDException r) {
		store.addRecord(data, 0, data.length);
		} finally {
		store.closeRecordStore();
		}
	}

	/**
	 * Loads the saved record of the current slot
	 */
	public DataInputStream loadBytes() throws Exception {return readRecord(canvas.getLevelName(canvas.getCurrentSlot()));}

	public static DataInputStream readRecord(String levelKey) throws Exception {
		// Throws if the store does not exist, because it is not created here, or has no record 1;
		// an opened store is closed either way.
		RecordStore store = RecordStore.openRecordStore(levelKey, false);
		byte[] restored;
		try {
		restored = store.getRecord(1);
		} finally {
		store.closeRecordStore();
		}
		return new DataInputStream(new ByteArrayInputStream(restored));
	}

	public void onBackKey() {}

	public void onFireKey() {}

	/** Takes a life away, ending the game when none are left */
	public void loseLife() {
		lives--;
		// Lives can reach 0 and still continue; the game ends only on the loss after that.
		if (lives < 0) {
			gameOver();
			return;
		}
		setLives(lives);
		showDialog(canvas.getProperty("M_LOST_LIFE"), (short) -3, 24);
		dialogState = -3;
	}

	public void gameOver() {
		clearSave();
		showDialog("Game Over", (short) -4, 48);
		dialogState = -4;
	}

	public void returnToMenu() {
		preload();
		releaseResources();
		canvas.enterState((byte) 3);
		if (canvas.buttonsSprite != null) {
			canvas.buttonsSprite.show();
			canvas.menuLayer.show();
		}
		canvas.showMainMenu();
	}

	public void onTimeout(SpriteLayer layer) {
		switch (layer.getId()) {
		case -6: loseLife();break;
		case -5: onBackKey();break;
		// When saveProgress returns false the game goes straight back to the menu; otherwise a
		// dialog with code -1 is shown, and selecting it returns to the menu.
		case -4: if (!canvas.saveProgress(score)) returnToMenu();else showDialog("New High Score", (short) -1, 48);break;
		case -3: onFireKey();break;
		case -1: returnToMenu();break;
		default: break;
		}
	}

	public void update() {
		super.update();
	}

	/** Counts the pending dialog down from two seconds and closes it when the time is up */
	public boolean tickTimer() {
		if (countdown > 0) {
			// Time left out of 2000 ms since startTime, clamped at zero; for example, 1500 ms
			// after the start it gives 500.
			countdown = (int) Math.max(0L, 2000L - (System.currentTimeMillis() - startTime));
			// The dialog closes only once, because the countdown stays at zero after that.
			if (countdown == 0) {
				advanceCountdown();
			}
		}
		return true;
	}

	public int getScore() { return score;}

	public boolean onFrame(SpriteLayer s) {return true;}

	public boolean canDrop(SpriteLayer s) {return true;}

	public void onScheduledEvent(SpriteLayer layer, int event) {}

	public boolean onWidgetEvent(SpriteLayer layer, int kind, int event) {return true;}

	public void onDrop(SpriteLayer s,Sprite a) {}

	public abstract void startLevel();

	public abstract void loadLevelData() throws Exception;

	public abstract void releaseResources();

	public abstract void setPaused(boolean pause);

	public boolean isReady() {
		return true;
	}

	public abstract void loadSoundIds();
}
