/**
 * A handler of menu input; GameMenu2.createListener builds one, and the frame loop delivers the keys.
 */
public class InputHandler {

    public void enable(int mode) {
    }
}
