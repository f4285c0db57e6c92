/*
 * Declares what a display layer offers the game: repainting, sound registration, release,
 * full-screen switching and resizing.
 */
import javax.microedition.lcdui.Canvas;

public interface GameView {
    public void refresh();

    public int addSound(byte[] soundData, int id);

    public void release();

    public void setFullScreen(Canvas canvas, boolean enable);

    public void resize(int width, int height);
}
