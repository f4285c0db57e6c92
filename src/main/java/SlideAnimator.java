/**
 * Slides its layer along one axis (kind 15 is x, 16 is y) at the velocity in key 3 (fixed point, pixels
 * per frame; the sign is the direction) between the low bound (key 1) and the high bound (key 0). At a
 * bound it turns back while bounces (key 10220222) are left; otherwise, with event 7 in key 4 it wraps
 * to the opposite bound, and with any other event it stops there. Either way it reports the event.
 */
public class SlideAnimator extends Widget {

    private int fraction;
    private int bounces;

    public SlideAnimator(SpriteLayer target, int kind) {
        super(target, kind);
    }

    public boolean set(int which, int value) {
        switch (which) {
            case 10220220:
                offset = value;
                return true;
            case 10220222:
                bounces = value;
                return true;
        }
        return super.set(which, value);
    }

    public int get(int which) {
        switch (which) {
            case 10220220:
                return offset;
            case 10220222:
                return bounces;
        }
        return super.get(which);
    }

    public void update() {
        if (offset == 0) {
            return;
        }
        int axis = kind == 16 ? 1 : 0;
        int[] position = target.position;
        fraction += offset;
        int step = fraction >> 16;
        fraction -= step << 16;
        int next = position[axis] + step;
        if (offset > 0 ? next >= minValue : next <= maxValue) {
            int edge = offset > 0 ? minValue : maxValue;
            if (bounces > 0) {
                bounces--;
                position[axis] = edge;
                offset = -offset;
                return;
            }
            fraction = 0;
            if (current == 7) {
                position[axis] = offset > 0 ? maxValue : minValue;
                notifyListener(7);
                return;
            }
            position[axis] = edge;
            offset = 0;
            notifyListener(current);
            return;
        }
        position[axis] = next;
    }
}
