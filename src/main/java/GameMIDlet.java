/*
 * Builds the single canvas the first time startApp runs and shows it; pause and destroy do
 * nothing, so the game thread manages its own end.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Starts the game: creates the canvas, shows it and sets its loop going. The canvas ends the
// application through notifyDestroyed when GameCanvas.quitRequested is set.
public class GameMIDlet extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        // startApp can run again after a pause, and this check stops a second canvas and loop
        // thread from being made.
        if (canvas == null) {
            GameCanvas.midlet = this;
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
