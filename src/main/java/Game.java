/*
 * Builds the whole game when the MIDlet is constructed. It loads sprites, a five-entry high-score
 * table and settings through Resources, then creates the full-screen canvas and a thread around it
 * and starts the game. startApp only puts that canvas on screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet {
    public static Game instance;
    public static Display display;
    public static GameCanvas canvas;
    public static Thread gameThread;

    public Game() {
        instance = this;
        // A failure in loadSprites is ignored, so the constructor still goes on to load data and build
        // the canvas.
        try {
            Resources.loadSprites();
        } catch (Exception e) {
        }
        display = Display.getDisplay(this);
        Resources.initHighScores("tsbase", (byte) 5);
        Resources.loadSettings();
        canvas = new GameCanvas(this);
        gameThread = new Thread(canvas);
        canvas.setFullScreenMode(true);
        canvas.startGame();
    }

    public final void startApp() {
        display.setCurrent(canvas);
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        Resources.stopSound();
    }

    public final void quit() {
        // notifyDestroyed does not call destroyApp itself, so quit calls it first to stop the
        // sound before the MIDlet ends.
        destroyApp(false);
        notifyDestroyed();
    }
}
