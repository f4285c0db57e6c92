/**
 * The input handler of a menu.
 */
public class MenuInputHandler extends InputHandler {

    /**
     * Keeps no reference to the menu; this handler holds no state.
     */
    public MenuInputHandler(GameMenu2 menu) {
    }
}
