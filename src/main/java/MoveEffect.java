/**
 * Moves its layer in a straight line to a target point (keys 10220212 and 10220213, fixed point) at a
 * speed (key 10220220, fixed pixels per frame), then reports the event in key 4.
 */
public class MoveEffect extends Widget {

    /**
     * Pixel target in fixed point with 16 fractional bits; arrival shifts it right by 16, so a
     * target of 80 << 16 lands the layer at 80.
     */
    private int targetX;
    private int targetY;
    private int speed;
    /**
     * Running position in fixed point, kept between frames so that fractional steps add up instead
     * of being lost to the pixel position.
     */
    private int x;
    private int y;
    private boolean moving;

    public MoveEffect(SpriteLayer target) {
        super(target, 17);
    }

    public boolean set(int which, int value) {
        switch (which) {
            case 10220212:
                targetX = value;
                return true;
            case 10220213:
                targetY = value;
                return true;
            case 10220220:
                speed = value;
                return true;
        }
        return super.set(which, value);
    }

    public int get(int which) {
        switch (which) {
            case 10220212:
                return targetX;
            case 10220213:
                return targetY;
            case 10220220:
                return speed;
        }
        return super.get(which);
    }

    public void update() {
        // A speed of zero or less means idle; arrival sets speed to 0, which halts the effect
        // until a new speed is set.
        if (speed <= 0) {
            return;
        }
        int[] position = target.position;
        if (!moving) {
            moving = true;
            x = position[0] << 16;
            y = position[1] << 16;
        }
        double dx = targetX - x;
        double dy = targetY - y;
        double distance = Math.sqrt(dx * dx + dy * dy);
        // When the target is within one step, the layer snaps onto it, so it never overshoots and
        // the end event fires exactly once.
        if (distance <= speed) {
            position[0] = targetX >> 16;
            position[1] = targetY >> 16;
            speed = 0;
            notifyListener(endEvent);
            return;
        }
        // The step follows the unit direction scaled by speed: dx 3 << 16, dy 4 << 16 and speed 1
        // << 16 give 39321 added to x and 52428 to y.
        x += (int) (dx * speed / distance);
        y += (int) (dy * speed / distance);
        position[0] = x >> 16;
        position[1] = y >> 16;
    }
}
