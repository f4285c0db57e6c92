/*
 * Builds the menu canvas on the first start, shows it and starts its frame loop; later starts only
 * clear the pause flag that pauseApp sets.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the game menu and runs its frame loop.
 */
public class PokerMIDlet extends MIDlet {

    private GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            GameCanvas.setMidlet(this);
            canvas = new GameMenu();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        } else {
            canvas.gamePaused = false;
        }
    }

    protected void pauseApp() {
        canvas.gamePaused = true;
    }

    protected void destroyApp(boolean unconditional) {
        // The loop ends after its current frame, and every sound is stopped.
        canvas.stop();
        GameCanvas.sound.stopAll();
    }
}
