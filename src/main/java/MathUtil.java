import java.util.Random;

/**
 * Shared random numbers and box arithmetic. Boxes are (left, top, right, bottom).
 */
final class MathUtil {
    private static Random rng = new Random();

    /**
     * Both ends are inclusive; a min above max is swapped.
     */
    static int random(int min, int max) {
        if (min > max) {
            int t = min;
            min = max;
            max = t;
        }
        return min + (rng.nextInt() >>> 1) % (max - min + 1);
    }

    static boolean intersects(short[] a, short[] b) {
        return a[0] < b[2] && a[2] > b[0] && a[1] < b[3] && a[3] > b[1];
    }

    static void offset(short[] box, int dx, int dy) {
        box[0] += dx;
        box[2] += dx;
        box[1] += dy;
        box[3] += dy;
    }
}
