package pl.sybebex.floorplans.ui.animation;

/**
 * Directions of the card flips used by ActivitySwitcher.
 */
public class AnimationFactory {

    /**
     * The first view turns away from 0 to 90 degrees, the second view turns in from -90 to 0;
     * RIGHT_LEFT turns the other way.
     */
    public enum FlipDirection {
        LEFT_RIGHT,
        RIGHT_LEFT;

        public float getStartDegreeForFirstView() {
            return 0;
        }

        public float getEndDegreeForFirstView() {
            return this == LEFT_RIGHT ? 90 : -90;
        }

        public float getStartDegreeForSecondView() {
            return this == LEFT_RIGHT ? -90 : 90;
        }

        public float getEndDegreeForSecondView() {
            return 0;
        }
    }
}
