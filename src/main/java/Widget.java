/**
 * Base class for effects on a SpriteLayer, tuned through numbered keys: 0 min, 1 max, 2 size, 3
 * offset, 4 current, and 5 kind, which can only be read.
 */
public abstract class Widget {

    public SpriteLayer target;
    public int offset;
    public int maxValue;
    public int minValue;
    public int size = 18;
    public int current;
    public int kind = 17;

    public Widget(SpriteLayer target, int kind) {
        this.target = target;
        this.kind = kind;
        // Kinds 15 and 16 start their range pinned to the layer's first or second colour; other
        // kinds get a wide open range.
        switch (kind) {
            case 15:
                set(1, this.target.position[0]);
                set(0, this.target.position[0]);
                break;
            case 16:
                set(1, this.target.position[1]);
                set(0, this.target.position[1]);
                break;
            default:
                set(1, -1073741824);
                set(0, Integer.MAX_VALUE);
                break;
        }
    }

    /**
     * Returns false for keys it does not handle. Only changing the min or max notifies the target
     * layer.
     */
    public boolean set(int which, int value) {
        switch (which) {
            case 0:
                minValue = value;
                target.notifyChange();
                return true;
            case 1:
                maxValue = value;
                target.notifyChange();
                return true;
            case 2:
                size = value;
                return true;
            case 3:
                offset = value;
                return true;
            case 4:
                current = value;
                return true;
        }
        return false;
    }

    public int get(int which) {
        switch (which) {
            case 0:
                return minValue;
            case 1:
                return maxValue;
            case 2:
                return size;
            case 3:
                return offset;
            case 4:
                return current;
            case 5:
                return kind;
            default:
                return -1;
        }
    }

    public abstract void update();

    /**
     * With no listener attached the event counts as handled.
     */
    public final boolean notifyListener(int event) {
        if (target.listener != null) {
            return target.listener.onWidgetEvent(target, kind, event);
        }
        return true;
    }

    public final void detach() {
        target = null;
    }

    public final boolean isAttached() {
        return target != null;
    }

    public void attach(SpriteLayer target, int kind) {
        this.target = target;
        this.kind = kind;
        size = 18;
    }
}
