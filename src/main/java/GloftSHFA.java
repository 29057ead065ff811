import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game canvas and starts its loop. The host calls startApp again after a
 * pause, so the canvas is made and started only once, and then only shown again.
 */
public final class GloftSHFA extends MIDlet {
    static Display display;
    private Game game;

    protected void startApp() {
        if (game != null) {
            // Back from a pause: showing the canvas again hides and shows it, as a phone does.
            display.setCurrent(game);
            return;
        }
        // Set before the canvas is built, so the game can read its MIDlet from the start.
        Game.midlet = this;
        display = Display.getDisplay(this);
        game = new Game();
        display.setCurrent(game);
        game.start();
    }

    /**
     * Pausing keeps the loop and its state as they are; startApp then only shows the canvas again.
     */
    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
