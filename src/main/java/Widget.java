/**
 * Base class for effects on a SpriteLayer, tuned through numbered keys: 0 high bound, 1 low bound, 2
 * size, 3 velocity, 4 end event, and 5 kind, which can only be read.
 */
public abstract class Widget {

    public SpriteLayer target;
    public int velocity;
    public int lowBound;
    public int highBound;
    public int size = 18;
    public int endEvent;
    public int kind = 17;

    public Widget(SpriteLayer target, int kind) {
        this.target = target;
        this.kind = kind;
        // Kinds 15 and 16 start their range pinned to the layer's x or y position; other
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
     * Returns false for keys it does not handle. Only changing a bound notifies the target
     * layer.
     */
    public boolean set(int which, int value) {
        switch (which) {
            case 0:
                highBound = value;
                target.notifyChange();
                return true;
            case 1:
                lowBound = value;
                target.notifyChange();
                return true;
            case 2:
                size = value;
                return true;
            case 3:
                velocity = value;
                return true;
            case 4:
                endEvent = value;
                return true;
        }
        return false;
    }

    public int get(int which) {
        switch (which) {
            case 0:
                return highBound;
            case 1:
                return lowBound;
            case 2:
                return size;
            case 3:
                return velocity;
            case 4:
                return endEvent;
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
