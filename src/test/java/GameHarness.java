import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Starts the game's MIDlet under MicroEmulator's Headless runner once, stops its loop thread, and
 * then drives the game tick by tick with key bits, as the loop and the canvas would.
 */
public abstract class GameHarness {
    private static boolean started;

    @BeforeClass
    public static void boot() throws Exception {
        if (!started) {
            started = true;
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
            for (int i = 0; i < 200 && !GameDisplay.running; i++) {
                Thread.sleep(20);
            }
            GameDisplay.running = false;
            Thread.sleep(200);
        }
    }

    @Before
    public void toTitle() {
        GameDisplay.gameState = GameDisplay.TITLE;
        GameDisplay.resetKeys();
    }

    /** Runs n ticks holding the given key bits, pressing them on the first. */
    static void hold(int bits, int n) {
        GameDisplay.press(bits);
        ticks(n);
        GameDisplay.unpress(bits);
    }

    static void tap(int bits) {
        hold(bits, 1);
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            GameDisplay.step();
        }
    }

    /** A new game on the first mission's first stage, past the title. */
    static void newGame() {
        GameDisplay.gameState = GameDisplay.TITLE;
        tap(1 << 20);
    }

    static Actor lead() {
        return GameDisplay.lead();
    }

    /** The first actor in play of the type: a placed one, or a spawned one. */
    static Actor find(int type, boolean placed) {
        for (int i = GameDisplay.firstActor; i >= 0; i = GameDisplay.nextActor[i]) {
            if (GameDisplay.actors[i].type == type && (GameDisplay.actors[i].params != null) == placed) {
                return GameDisplay.actors[i];
            }
        }
        return null;
    }

    static Actor placed(int type) {
        return find(type, true);
    }

    /** How many of the item the inventory holds. */
    static int count(int id) {
        for (int i = 0; i < GameDisplay.inventory.size(); i++) {
            if (GameDisplay.inventoryItem(i).item.id == id) {
                return GameDisplay.inventoryItem(i).count;
            }
        }
        return 0;
    }
}
