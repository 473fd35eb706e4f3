/*
 * Builds and starts GameDisplay once, then drives its shared static paused and running flags from
 * the MIDlet lifecycle.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The application: shows GameDisplay's full-screen canvas and runs its game loop.
 */
public final class GameMIDlet extends MIDlet {
    private GameDisplay display;

    protected void startApp() {
        // startApp runs again on resume after pauseApp, so this null check stops a second display
        // from being created and started.
        if (display == null) {
            display = new GameDisplay();
            Display.getDisplay(this).setCurrent(display.canvas);
            display.start();
        }
        GameDisplay.paused = false;
    }

    protected void pauseApp() {
        GameDisplay.paused = true;
    }

    protected void destroyApp(boolean unconditional) {
        GameDisplay.running = false;
        Actor.clearStatics();
    }
}
