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
                velocity = value;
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
                return velocity;
            case 10220222:
                return bounces;
        }
        return super.get(which);
    }

    public void update() {
        if (velocity == 0) {
            return;
        }
        int axis = kind == 16 ? 1 : 0;
        int[] position = target.position;
        // fraction collects the sub-pixel part of the velocity. Example: 0x18000 (1.5 px) moves 1,
        // 2, 1, 2 pixels per frame.
        fraction += velocity;
        // The shift rounds down, so fraction stays within 0 to 65535 even for negative velocity.
        // Example: -0x8000 moves -1, 0, -1, 0.
        int step = fraction >> 16;
        fraction -= step << 16;
        int next = position[axis] + step;
        // Landing exactly on a bound counts as hitting it.
        if (velocity > 0 ? next >= highBound : next <= lowBound) {
            int edge = velocity > 0 ? highBound : lowBound;
            // A bounce puts the layer on the edge and reverses direction. The fraction carries
            // over.
            if (bounces > 0) {
                bounces--;
                position[axis] = edge;
                velocity = -velocity;
                return;
            }
            fraction = 0;
            if (endEvent == 7) {
                // A wrap keeps the velocity, so the slide continues in the same direction from the
                // opposite bound.
                position[axis] = velocity > 0 ? lowBound : highBound;
                notifyListener(7);
                return;
            }
            position[axis] = edge;
            velocity = 0;
            notifyListener(endEvent);
            return;
        }
        position[axis] = next;
    }
}
