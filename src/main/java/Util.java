import java.util.Random;

/**
 * Small helpers shared by the game classes.
 */
public class Util {

    /** The text colour of a TextLabel that is given none */
    public static int[] defaultColors = {255, 255, 255};

    private static Random random = new Random();

    /** A number from 0 to n - 1. */
    public static int randomInt(int n) {
        // The mask clears the sign bit, so the remainder is never negative. An n of 0 throws
        // ArithmeticException.
        return (random.nextInt() & 0x7fffffff) % n;
    }
}
