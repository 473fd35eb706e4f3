/**
 * Size of the full-screen canvas the game is laid out for.
 */
final class Screen {
    static int height = 320;
}
