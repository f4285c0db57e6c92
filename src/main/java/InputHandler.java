/**
 * The handler GameMenu2.createListener returns; nothing calls it, as GameCanvas's frame loop delivers the keys.
 */
public class InputHandler {

    /**
     * Does nothing; the mode is ignored.
     */
    public void enable(int mode) {
    }
}
