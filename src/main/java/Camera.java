/*
 * Keeps the offset that every world-to-screen conversion subtracts, and a screen-sized image that
 * panels draw into. GameState.refresh and reset re-centre it on the leader.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The view onto the map (screen = world - offset) and the screen-sized back buffer that the
 * panels draw their static part into once. The buffer is made when the class is first used, which
 * is after GameCanvas has set the screen size.
 */
public class Camera {
    public static int offsetX;
    public static int offsetY;
    public static Image bufferImage = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
    public static Graphics bufferGraphics = bufferImage.getGraphics();

    /** Centres the view on the unit. */
    public static void focusOn(GameState target, boolean smooth) {
        // smooth is not read, so the view always jumps. On a 240-wide screen halfWidth is 120, and
        // a unit at x 300 gives offsetX 180, so the unit is drawn at screen x 120.
        offsetX = target.x - GameCanvas.halfWidth;
        offsetY = target.y - GameCanvas.halfHeight;
    }

    /** Called when a panel that drew over the map closes: the view goes back to the leader. */
    public static void reset() {
        focusOn(GameState.leader, false);
    }
}
