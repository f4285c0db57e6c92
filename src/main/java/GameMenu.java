/*
 * Menu screen built on GameMenu2. It turns a game index into the matching poker screen and reports
 * level names and unlock state. When loaded, it adds a background sprite to currentLayer, centered
 * across the screen. onLoaded() creates that sprite and onLeaveMenu() releases it, so the two run
 * as a pair.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMenu extends GameMenu2 {
    private Sprite background;

    public GameMenu() {
        super(GameCanvas.getMidlet(), -1, -1);
    }

    public GameMenu(MIDlet midlet, int width, int height) {
        super(midlet, width, height);
    }

    /**
     * Indexes 0 to 2 each give a new screen bound to this menu; any other index returns null, so
     * callers must check the result before using it.
     */
    public LivesScreen createGameScreen(int screenType) {
        switch (screenType) {
            case 0:
                return new CardGameScreen(this);
            case 1:
                return new DrawPokerGame(this);
            case 2:
                return new VideoPokerScreen(this);
            default:
                return null;
        }
    }

    @Override
    public void onLoaded() {
        // A failed image load is ignored, leaving background null, which onLeaveMenu() then
        // skips.
        try {
            Image menuImage = GameCanvas.loadImage("menu_bg.png");
            this.background = new Sprite(menuImage);
            SpriteLayer spriteLayer = new SpriteLayer(this.background);
            // Only the x position is set, to half the screen width; y keeps its default.
            spriteLayer.position[0] = GameCanvas.screenWidth / 2;
            spriteLayer.setAnchor(GameCanvas.defaultAnchor);
            currentLayer.add(spriteLayer);
        } catch (Exception e) {
        }
    }

    @Override
    public void onLeaveMenu() {
        if (this.background != null) {
            this.background.release();
        }
    }

    public String getLevelName(int gameIndex) {
        switch (gameIndex) {
            case 0:
                return "PokerSlide";
            case 1:
                return "VideoPoker";
            case 2:
                return "SoloHoldEm";
            default:
                return "Unknown";
        }
    }

    /**
     * Every index, including out-of-range ones, falls through to the default branch and is
     * reported unlocked.
     */
    public boolean isLevelUnlocked(int gameIndex) {
        switch (gameIndex) {
            case 0:
            case 1:
            default:
                return true;
        }
    }
}
