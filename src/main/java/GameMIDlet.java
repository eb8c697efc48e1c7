import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
    private static GameMIDlet instance;
    private GameCanvas canvas;

    public GameMIDlet() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after every pause, so the canvas is built only once and kept.
        if (this.canvas == null) {
            this.canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    /** Paused by the host: the canvas stops the music and pauses the level as when hidden. */
    protected void pauseApp() {
        this.canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** Ends the MIDlet; GameCanvas.run calls it once its thread is cleared. */
    public static void Exit() {
        // notifyDestroyed does not call destroyApp itself, so it is called first.
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
