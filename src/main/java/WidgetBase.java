/**
 * The numbered settings of an effect, read and written with get and set; setParam and setProperty are
 * the names some screens use for set.
 */
public abstract class WidgetBase {

    public abstract boolean set(int which, int value);

    public abstract int get(int which);

    public boolean setParam(int which, int value) {
        return set(which, value);
    }

    public boolean setProperty(int which, int value) {
        return set(which, value);
    }
}
