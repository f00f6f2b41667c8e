/*
 * Starts the game. The first startApp records the MIDlet and its display and makes the canvas, and
 * every later call, resumes included, shows that same canvas. closeGame ends the MIDlet from
 * anywhere.
 */
package unnamed;

import com.cv.sms.SmsFeeApi;

import javax.microedition.lcdui.Display;

/**
 * The MIDlet that the host starts: it shows one GameCanvas.
 */
public final class GameMidlet extends SmsFeeApi {
    /** The display of this MIDlet, set before the canvas is created. */
    public static Display display;
    /** Score uploader, set by GameCanvas.initScoreUpload. */
    public static ScoreUploader scoreUploader;
    /** The running MIDlet, for closeGame. */
    private static GameMidlet instance;
    /** The game screen. */
    private GameCanvas canvas;

    protected void startApp() {
        // Only the first start builds the canvas, so a resumed MIDlet keeps its game.
        if (this.canvas == null) {
            instance = this;
            display = Display.getDisplay(this);
            this.canvas = new GameCanvas(this);
        }

        display.setCurrent(this.canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Destroys the MIDlet and tells the host.
     */
    public static void closeGame() {
        // This needs startApp to have set instance.
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
