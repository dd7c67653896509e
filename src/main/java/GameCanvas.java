/*
 * Runs the game loop on its own thread. Each 80 ms tick takes the keys pressed since the previous
 * tick, lets BattleMenu update, repaints synchronously and then sleeps out the rest of the frame.
 * Key events from the UI thread set bit masks under KEY_LOCK, so a press is seen by isKeyPressed
 * for exactly one tick. paint hands its Graphics to BattleMenu.graphics, which the static drawing
 * helpers and setClip use. Texts come from a resource table with one line per id, and wrapped text
 * is kept in two separate line buffers so two texts can be laid out at once.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas: the frame loop, keys, the text table, fonts, drawing helpers and resource
 * readers. The play scene's map is a stand-in: no maps are authored, so `map` draws a flat field
 * with a grid, and the actors on it come from GameState.
 */
public class GameCanvas extends Canvas implements Runnable {

    /** Set by the MIDlet; ended through notifyDestroyed once quitRequested is set. */
    public static MIDlet midlet;

    // screen metrics
    public static int screenWidth, screenHeight;
    /**
     * halfWidth and halfHeight are recomputed by layout whenever the screen size or the font
     * changes.
     */
    public static int halfWidth;
    public static int halfHeight, textY;

    // font
    public static Font font;
    public static int fontHeight;
    public static int textLineCount;   // lines of wrapText(String, Font, int), drawn by drawWrappedLine
    public static int lineCount;       // lines of splitText, drawn by drawTextLine
    /**
     * These buffers are filled by wrapText(String, Font, int) and splitText; the draw methods
     * index into them, so the matching call must come first.
     */
    private static String[] wrapLines;
    private static String[] splitLines;

    // paused is the one "world paused by a message, menu or talk" flag
    public static boolean paused;
    public static boolean quitRequested;
    public static boolean needsRedraw;
    public static boolean transitionDone = true;
    public static boolean showSoftKeys;
    public static boolean loaded;

    /**
     * Built when the class is initialised, one string per line of the file, so a text's id is its
     * line index counted from 0.
     */
    private static final String[] TEXTS = loadTexts("/text.txt");
    private static final Random RANDOM = new Random();
    /**
     * This is the target tick length; a tick that takes longer just runs on without sleeping.
     */
    private static final int FRAME_MS = 80;
    /**
     * An effect lives this many ticks, and drawSprites widens its ring by 3 px for each tick that
     * passes.
     */
    private static final int EFFECT_TICKS = 8;
    // drawRegionTransformed's codes: 0 none, 1 mirror left-right, 2 flip top-bottom, 4 rotate 180
    private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR,
            Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_NONE, Sprite.TRANS_ROT180};

    // keys: bit masks 1 left, 2 right, 4 up, 8 down, 16 fire, 32 left soft key, 64 right soft key,
    // 256 key 1, 512 key 3
    private static final Object KEY_LOCK = new Object();
    /**
     * keysHeld follows presses and releases. keysLatched collects presses until the loop takes
     * them. keysThisTick is the loop's copy for the current tick and is read without the lock.
     */
    private static int keysHeld, keysLatched, keysThisTick;

    // running effects: {spriteId, x, y, srcSlot, dstSlot, chainAnim, targetOnPlayerSide, ticks left}
    private static final Vector effects = new Vector();

    /** The play scene's map (a stand-in). */
    public TileMap map;
    private final BattleMenu battleMenu;

    /**
     * The order matters here: the screen size is read first, loadFont then calls layout, which
     * needs both size and font, and changeScene runs only once battleMenu exists.
     */
    public GameCanvas() {
        // Full-screen mode is set before getWidth and getHeight, so they report the whole display.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        BattleMenu.canvas = this;
        BattleMenu.initRecordStore();
        loadFont("/font.bin");
        battleMenu = new BattleMenu();
        battleMenu.changeScene(0);
    }

    public void start() {
        new Thread(this).start();
    }

    public void run() {
        while (!quitRequested) {
            long start = System.currentTimeMillis();
            // The presses latched since the previous tick are taken and cleared in one locked
            // step, so a tap released before the tick began is still seen once.
            synchronized (KEY_LOCK) {
                keysThisTick = keysLatched;
                keysLatched = 0;
            }
            // A failing tick is logged and the loop carries on with the next frame instead of
            // ending the game thread.
            try {
                battleMenu.updateFrame();
                battleMenu.update();
            } catch (RuntimeException e) {
                logError("tick: " + e);
                e.printStackTrace();
            }
            repaint();
            // serviceRepaints blocks until paint has run, so each frame is drawn before the next
            // update changes the state.
            serviceRepaints();
            // The loop sleeps whatever remains of 80 ms: a tick that took 30 ms sleeps 50, and one
            // that took 100 ms gives a negative rest and does not sleep.
            long rest = FRAME_MS - (System.currentTimeMillis() - start);
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException e) {
                }
            }
        }
        // quitRequested is checked only at the top of the loop, so the current frame finishes
        // before the MIDlet is ended.
        midlet.notifyDestroyed();
    }

    protected void paint(Graphics g) {
        // From here on the field holds the Graphics of the paint in progress, which setClip and
        // the battle drawing use.
        BattleMenu.graphics = g;
        try {
            battleMenu.render();
        } catch (RuntimeException e) {
            logError("render: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Keeps the stored size and the derived metrics in step when the display is resized.
     */
    protected void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
        layout();
    }

    private static void layout() {
        // Example: a 240 x 320 screen gives 120 and 160, and a 16 px font gives textY (320 - 16) /
        // 2 = 152, the top of a vertically centred line.
        halfWidth = screenWidth >> 1;
        halfHeight = screenHeight >> 1;
        textY = (screenHeight - fontHeight) >> 1;
        BattleMenu.layoutMetrics();
        BattleMenu.layoutSize();
    }

    // ---------------- keys ----------------

    protected void keyPressed(int keyCode) {
        int m = keyMask(keyCode);
        synchronized (KEY_LOCK) {
            // A press sets both the held bit and the latched bit, while a release clears only the
            // held bit, so a quick tap between ticks still counts as pressed.
            keysHeld |= m;
            keysLatched |= m;
        }
    }

    protected void keyReleased(int keyCode) {
        int m = keyMask(keyCode);
        synchronized (KEY_LOCK) {
            keysHeld &= ~m;
        }
    }

    /**
     * Codes -6 and -7 give the soft-key bits 32 and 64, and keypad digits 2, 4, 6, 8 and 5 give
     * the arrow and fire bits directly; this is checked before the device's own mapping.
     */
    private int keyMask(int keyCode) {
        switch (keyCode) {
            case -6:
                return 32;
            case -7:
                return 64;
            case KEY_NUM1:
                return 256;
            case KEY_NUM3:
                return 512;
            case KEY_NUM2:
                return 4;
            case KEY_NUM4:
                return 1;
            case KEY_NUM6:
                return 2;
            case KEY_NUM8:
                return 8;
            case KEY_NUM5:
                return 16;
            default:
                break;
        }
        // Any other key goes through getGameAction, so the real arrow keys produce the same bits
        // as the digits; a key mapped by neither gives 0 and is ignored.
        switch (getGameAction(keyCode)) {
            case LEFT:
                return 1;
            case RIGHT:
                return 2;
            case UP:
                return 4;
            case DOWN:
                return 8;
            case FIRE:
                return 16;
            default:
                return 0;
        }
    }

    /** A key of the mask went down since the previous tick. */
    public static boolean isKeyPressed(int mask) {
        // This reads the tick's snapshot, so every call made during one tick sees the same
        // presses.
        return (keysThisTick & mask) != 0;
    }

    /** A key of the mask is held down. */
    public static boolean isKeyHeld(int mask) {
        // Unlike isKeyPressed, this reads the live held mask, which can change in the middle of a
        // tick.
        return (keysHeld & mask) != 0;
    }

    /**
     * After this call no key counts as pressed or held until a new keyPressed arrives.
     */
    public static void clearKeys() {
        synchronized (KEY_LOCK) {
            keysHeld = 0;
            keysLatched = 0;
            keysThisTick = 0;
        }
    }

    // ---------------- text table ----------------

    private static String[] loadTexts(String path) {
        // If the read fails, this stays empty and the table ends up holding a single empty text.
        String all = "";
        try {
            InputStream in = GameCanvas.class.getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            // The bytes are decoded as UTF-8 only once the whole resource has been read.
            all = new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            logError("loadTexts(" + path + "): " + e);
        }
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        // Lines are split at real newlines, the two characters backslash and n become a newline
        // inside a text, and carriage returns are dropped, so CRLF files still give one text per
        // line.
        for (int i = 0; i < all.length(); i++) {
            char c = all.charAt(i);
            if (c == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
            } else if (c == '\\' && i + 1 < all.length() && all.charAt(i + 1) == 'n') {
                line.append('\n');
                i++;
            } else if (c != '\r') {
                line.append(c);
            }
        }
        // The last line is added even without a final newline, so a file that ends in a newline
        // yields a trailing empty text.
        lines.addElement(line.toString());
        String[] texts = new String[lines.size()];
        lines.copyInto(texts);
        return texts;
    }

    public static String getText(int id) {
        // An id outside the table is logged and drawn as an empty string rather than throwing.
        if (id < 0 || id >= TEXTS.length) {
            log("getText: no text " + id);
            return "";
        }
        return TEXTS[id];
    }

    // ---------------- font and wrapping ----------------

    /** /font.bin holds three bytes: face, style and size for Font.getFont. */
    public static void loadFont(String path) {
        // If the read fails these stay 0, which Font.getFont takes as the system face, plain style
        // and medium size.
        int face = 0, style = 0, size = 0;
        try {
            InputStream in = GameCanvas.class.getResourceAsStream(path);
            face = in.read();
            style = in.read();
            size = in.read();
            in.close();
        } catch (IOException e) {
            logError("loadFont(" + path + "): " + e);
        }
        font = Font.getFont(face, style, size);
        fontHeight = font.getHeight();
        // layout runs again here because textY depends on the new fontHeight.
        layout();
    }

    /** Lines of text no wider than maxWidth, broken at any character and at '\n'. */
    public static String[] wrapText(Font f, String text, int maxWidth) {
        // The text is measured one character at a time and a line ends just before the character
        // that would pass maxWidth, so words are split anywhere.
        Vector lines = new Vector();
        int start = 0, width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A newline ends the line and is not kept. Two newlines in a row give an empty line,
            // but a final newline adds no empty line after it.
            if (c == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
                width = 0;
                continue;
            }
            int cw = f.charWidth(c);
            // Requiring i > start means a character wider than maxWidth still gets a line of its
            // own. Example: 6 px glyphs and maxWidth 20 turn "abcdefg" into "abc", "def" and "g".
            if (width + cw > maxWidth && i > start) {
                lines.addElement(text.substring(start, i));
                start = i;
                width = 0;
            }
            width += cw;
        }
        // The tail is added only when characters remain after the last break.
        if (start < text.length()) {
            lines.addElement(text.substring(start));
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    /**
     * The result is kept for drawWrappedLine, and textLineCount tells the caller how many lines
     * there are to draw.
     */
    public static void wrapText(String text, Font f, int maxWidth) {
        wrapLines = wrapText(f, text, maxWidth);
        textLineCount = wrapLines.length;
    }

    /**
     * This breaks lines exactly as wrapText does, but into its own buffer, so a second text can be
     * laid out without losing the first.
     */
    public static void splitText(String text, Font f, int maxWidth) {
        splitLines = wrapText(f, text, maxWidth);
        lineCount = splitLines.length;
    }

    public static void drawWrappedLine(int line, Graphics g, int x, int y, int color, int anchor) {
        drawString(wrapLines[line], g, x, y, color, anchor);
    }

    public static void drawTextLine(int line, Graphics g, int x, int y, int color, int anchor) {
        drawString(splitLines[line], g, x, y, color, anchor);
    }

    // ---------------- text drawing (keeps the caller's clip) ----------------

    public static void drawString(String s, Graphics g, int x, int y, int color, int anchor) {
        // A null string draws nothing and leaves g's font and colour as they were.
        if (s == null) {
            return;
        }
        // The font and colour are set on every call and stay set on g afterwards.
        g.setFont(font);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /** Text in color over its outline, drawn one pixel to each side in outline. */
    public static void drawOutlinedString(String s, Graphics g, int x, int y, int color, int outline, int anchor) {
        // The four outline copies are drawn first, so the text in color, drawn last, covers their
        // middle.
        drawString(s, g, x - 1, y, outline, anchor);
        drawString(s, g, x + 1, y, outline, anchor);
        drawString(s, g, x, y - 1, outline, anchor);
        drawString(s, g, x, y + 1, outline, anchor);
        drawString(s, g, x, y, color, anchor);
    }

    /** Outlined text with a shadow one pixel down and right. */
    public static void drawOutlinedText(String s, Graphics g, int x, int y, int color, int outline, int shadow, int anchor) {
        // The shadow is drawn before the outline, so the outline covers all of it except its
        // offset edge.
        drawString(s, g, x + 1, y + 1, shadow, anchor);
        drawOutlinedString(s, g, x, y, color, outline, anchor);
    }

    // ---------------- image drawing ----------------

    /** Copies the w x h rectangle at (srcX, srcY) of img to (x, y); parts outside img are skipped. */
    public static void drawRegion(int x, int y, int w, int h, int srcX, int srcY, Image img, Graphics g) {
        drawRegionTransformed(x, y, w, h, srcX, srcY, img, g, 0);
    }

    public static void drawRegionTransformed(int x, int y, int w, int h, int srcX, int srcY, Image img, Graphics g, int transform) {
        // A null image or a negative source origin draws nothing.
        if (img == null || srcX < 0 || srcY < 0) {
            return;
        }
        // The rectangle is trimmed to the image. Example: a 64 px wide image with srcX 48 and w 32
        // gives w 16.
        if (srcX + w > img.getWidth()) {
            w = img.getWidth() - srcX;
        }
        if (srcY + h > img.getHeight()) {
            h = img.getHeight() - srcY;
        }
        // A region that lies wholly outside the image ends up with zero or negative size and is
        // skipped. Graphics.drawRegion throws when a region exceeds the image, which the trimming
        // above prevents.
        if (w > 0 && h > 0) {
            // transform indexes TRANSFORMS, so only codes 0 to 4 are valid, and the region is
            // always anchored at its top-left corner.
            g.drawRegion(img, srcX, srcY, w, h, TRANSFORMS[transform], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void drawImage(Image img, int x, int y, int anchor, Graphics g) {
        if (img != null) {
            g.drawImage(img, x, y, anchor);
        }
    }

    /**
     * The decimal digits of value from a strip whose glyph d starts at d * digitW, spacing px
     * apart; align 0 starts the digits at x, align 1 ends them at x.
     */
    public static void drawNumber(int value, int x, int y, int digitW, int spacing, int srcY, Image digits, Graphics g, int align) {
        // A minus sign maps to a negative source x, which drawRegion skips, so that place is left
        // blank.
        String s = String.valueOf(value);
        int step = digitW + spacing;
        if (align == 1) {
            // Example: value 120 with digitW 6 and spacing 1 gives step 7 and a width of 3 * 7 - 1
            // = 20, so with x 100 the digits start at 80 and the last one ends at 100.
            x -= s.length() * step - spacing;
        }
        for (int i = 0; i < s.length(); i++) {
            // Each glyph's height runs from srcY to the bottom of the strip.
            drawRegion(x + i * step, y, digitW, digits.getHeight() - srcY, (s.charAt(i) - '0') * digitW, srcY, digits, g);
        }
    }

    // ---------------- screen widgets ----------------

    public static void fillScreen(Graphics g, int color) {
        // The clip is reset to the whole screen, replacing any clip left by earlier drawing.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /** A bar filled value / max of its width, framed when framed is set. */
    public static void drawGauge(Graphics g, int value, int max, int x, int y, int w, int h, boolean framed) {
        g.setColor(0xFFFFFF);
        // The fill width is value * w / max in integer maths: value 30, max 120 and w 40 give 10
        // px. The fill and the frame are both white, and the frame sits one pixel outside the bar.
        g.fillRect(x, y, value * w / max, h);
        if (framed) {
            g.drawRect(x - 1, y - 1, w + 1, h + 1);
        }
    }

    /** Black shutters closing from top and bottom: nothing below step 0, all black at 15. */
    public static void drawShutters(int step, Graphics g) {
        if (step < 0) {
            return;
        }
        // Each bar's height rises by a sixteenth of half the screen per step. On a 320 px screen,
        // step 0 gives 10 px and step 15 gives 16 * 161 / 16 = 161 px, so the two bars together
        // cover all 320 rows.
        int bar = (step + 1) * ((screenHeight >> 1) + 1) / 16;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, bar);
        g.fillRect(0, screenHeight - bar, screenWidth, bar);
    }

    /** Called once per play frame; it draws nothing. */
    public static void drawStatus(Graphics g, boolean flag) {
    }

    /** Sets the clip of the Graphics being painted. */
    public static void setClip(int x, int y, int w, int h) {
        // This works only while a paint is in progress, since it goes through the Graphics that
        // paint stored.
        BattleMenu.graphics.setClip(x, y, w, h);
    }

    // ---------------- resources ----------------

    /** The image at path, or null (logged) when it cannot be read. */
    public static Image loadImage(String path) {
        try {
            // Callers receive null on a read failure, and drawImage and drawRegion skip null
            // images.
            return Image.createImage(path);
        } catch (IOException e) {
            logError("loadImage(" + path + "): " + e);
            return null;
        }
    }

    /** Integers in resources are 4 bytes, big-endian. */
    public static int readInt(InputStream in) {
        // If the stream runs short, the missing bytes stay 0.
        byte[] b = new byte[4];
        readFully(in, b, 0, 4);
        return readIntAt(b, 0);
    }

    public static void readFully(InputStream in, byte[] buf, int off, int len) {
        try {
            while (len > 0) {
                int n = in.read(buf, off, len);
                // At end of stream the method logs and returns, leaving the rest of buf as it was.
                if (n < 0) {
                    logError("readFully: end of stream");
                    return;
                }
                off += n;
                len -= n;
            }
        } catch (IOException e) {
            logError("readFully: " + e);
        }
    }

    public static int readIntAt(byte[] data, int off) {
        // Example: the bytes 00 00 01 2C give 300, and masking each byte stops sign extension.
        return (data[off] & 0xFF) << 24 | (data[off + 1] & 0xFF) << 16 | (data[off + 2] & 0xFF) << 8 | (data[off + 3] & 0xFF);
    }

    public static int readByteAt(byte[] data, int off) {
        // Masking makes the byte unsigned, so -1 reads as 255.
        return data[off] & 0xFF;
    }

    // ---------------- random numbers, time, logging ----------------

    /** 0 to n - 1 (0 when n is not positive). */
    public static int randomInt(int n) {
        return n > 0 ? RANDOM.nextInt(n) : 0;
    }

    /** min to max, both included. */
    public static int randomInt(int min, int max) {
        // Example: min 3 and max 5 give 3 + randomInt(3), which is 3 to 5. When max < min,
        // randomInt receives a non-positive bound and min is returned.
        return min + randomInt(max - min + 1);
    }

    /** A Calendar field of the time millis; the month counts from 1. */
    public static int getTimeField(long millis, int field) {
        // The time is read in the default time zone. Calendar counts months from 0, hence the + 1.
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(millis));
        return field == Calendar.MONTH ? c.get(field) + 1 : c.get(field);
    }

    public static void log(String msg) {
        System.out.println(msg);
    }

    public static void logError(String msg) {
        System.err.println("ERROR " + msg);
    }

    // ---------------- battle and world hooks ----------------

    /**
     * Starts effect sprite spriteId at world position (x, y). When it ends, a chained hit
     * (chainAnim >= 0) is played from srcSlot on dstSlot, which applies the magic's damage.
     */
    public static void spawnEffect(int spriteId, int anim, int x, int y, int srcSlot, int dstSlot, int chainAnim, boolean targetOnPlayerSide) {
        // anim is not stored, so every effect lasts EFFECT_TICKS ticks whatever its sprite. Index
        // 7 is the tick countdown and index 6 is the side flag stored as 0 or 1.
        effects.addElement(new int[] {spriteId, x, y, srcSlot, dstSlot, chainAnim, targetOnPlayerSide ? 1 : 0, EFFECT_TICKS});
    }

    /** A talk box or message box is showing. */
    public static boolean isDialogActive() {
        return BattleMenu.animating || BattleMenu.inDialog;
    }

    /** Logo start: nothing for the canvas to set up. */
    public void startGame() {
    }

    /** Entering the play scene: its graphics are ready. */
    public void markLoaded() {
        // loaded stays true until freeMap clears it.
        loaded = true;
    }

    /** Entering the play scene anew: running effects are dropped. */
    public void clearEffects() {
        effects.removeAllElements();
    }

    /** The stand-in map has no battle frames. */
    public void loadBattleFrame(int id) {
    }

    public void loadMapFrame(int id) {
        // A new TileMap is made on every call, and its colour comes from id.
        map = new TileMap(id);
    }

    /** The stand-in map has no item frames. */
    public void loadItemFrame(int id) {
    }

    /** The stand-in map has no unit frames. */
    public void loadUnitFrame(int id) {
    }

    public void freeMap() {
        map = null;
        loaded = false;
    }

    /** The stand-in map has no tiles. */
    public void freeTiles() {
    }

    /** Advances the actors and ages the effects; an effect that ends plays its chained hit. */
    public void updateWorld() {
        // Actors are animated first, then the effects are aged.
        GameState.updateActors();
        // The list is walked backwards so that removing an element does not skip the one after it.
        for (int i = effects.size() - 1; i >= 0; i--) {
            int[] e = (int[]) effects.elementAt(i);
            // The countdown reaches 0 on the eighth tick, about 640 ms at 80 ms per tick.
            if (--e[7] > 0) {
                continue;
            }
            effects.removeElementAt(i);
            if (e[5] >= 0) {
                // This passes chainAnim, then srcSlot and dstSlot, then the side flag as a
                // boolean, and a count of 1.
                BattleMenu.playHitAnim(e[5], e[3], e[4], e[6] != 0, 1);
            }
        }
    }

    /** Draws the actors, then the effects as growing rings. */
    public void drawSprites() {
        Graphics g = BattleMenu.graphics;
        GameState.drawActors(g);
        for (int i = 0; i < effects.size(); i++) {
            int[] e = (int[]) effects.elementAt(i);
            // A fresh effect still has 8 ticks left and gives r = 3; on its last drawn frame it
            // has 1 left and gives r = 24.
            int r = (EFFECT_TICKS - e[7] + 1) * 3;
            // Sprite 104 is drawn yellow and every other sprite cyan.
            g.setColor(e[0] == 104 ? 0xFFFF00 : 0x00FFFF);
            // The camera offset turns world positions into screen positions, and the 2r box placed
            // at minus r centres the ring on the effect.
            g.drawArc(e[1] - Camera.offsetX - r, e[2] - Camera.offsetY - r, r << 1, r << 1, 0, 360);
        }
    }

    /** The stand-in map: a flat field, its colour set by the map id, with a 16 px grid that scrolls with the camera. */
    public static class TileMap {
        private final int color;

        TileMap(int id) {
            // The mask keeps each added channel at 0x3F or less, so no channel carries into the
            // next, even after the grid adds 0x101010. Example: id 1 gives 0x2B3527.
            color = 0x203020 + (id * 0x0B0507 & 0x3F3F3F);
        }

        public void draw(Graphics g) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(color);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(color + 0x101010);
            // The first line is placed at -(offset & 15) so the lines stay on world multiples of
            // 16. Example: offsetX 37 gives lines at -5, 11, 27 and so on, where screen -5 is
            // world 32; the mask also works for negative offsets.
            for (int x = -(Camera.offsetX & 15); x < screenWidth; x += 16) {
                g.drawLine(x, 0, x, screenHeight);
            }
            for (int y = -(Camera.offsetY & 15); y < screenHeight; y += 16) {
                g.drawLine(0, y, screenWidth, y);
            }
        }
    }
}
