package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the host starts: it creates the Game once, shows it and starts its loop.
 */
public final class Main extends MIDlet {

    /**
     * The running Game; its loop ends once this names another.
     */
    public static Game game;

    protected void startApp() {
        if (game == null) {
            game = new Game();
            // Effect instances read game's clock, so init runs once game is set.
            game.init();
            new Thread(game).start();
        }
        Display.getDisplay(this).setCurrent(game);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        game = null;
    }
}
