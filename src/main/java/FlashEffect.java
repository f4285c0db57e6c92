/**
 * The slide of the card screens, with the same keys and events as SlideAnimator.
 */
public class FlashEffect extends SlideAnimator {

    /**
     * Behaves exactly as SlideAnimator; only the type differs.
     */
    public FlashEffect(SpriteLayer target, int kind) {
        super(target, kind);
    }
}
