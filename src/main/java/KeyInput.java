import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The canvas every screen draws on: a 240x320 back buffer shown by flush(), and the key state.
 * Key bits: 1 up/2, 2 key 3, 4 right/6, 8 key 9, 16 down/8, 32 key 7, 64 left/4, 128 key 1,
 * 256 fire/5, 4096 left soft key, 8192 right soft key.
 */
public class KeyInput extends Canvas {
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    // Soft-key labels drawn on the other side; nothing sets it.
    public static boolean softKeysSwapped = false;
    // Keys held now.
    public static int keyMask;
    // Keys newly pressed in this frame (set by beginFrame, cleared by endFrame).
    public static int pressedKeys;
    // Presses since the last beginFrame.
    private static int latch;
    // The state of the last frame (GameScreen.gameState).
    private static int lastState;
    private Image image;
    public Graphics buffer;

    public KeyInput(MIDlet m) {
        setFullScreenMode(true);
        image = Image.createImage(screenWidth, screenHeight);
        buffer = image.getGraphics();
        buffer.setFont(font);
    }

    public void flush() {
        repaint();
        serviceRepaints();
    }

    protected void paint(Graphics g) {
        g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public void drawImage(Graphics g, Image img, int sx, int sy, int sw, int sh, int transform, int dx, int dy, int anchor) {
        g.drawRegion(img, sx, sy, sw, sh, transform, dx, dy, anchor);
    }

    private int keyBit(int keyCode) {
        switch (keyCode) {
            case KEY_NUM2:
                return 1;
            case KEY_NUM3:
                return 2;
            case KEY_NUM6:
                return 4;
            case KEY_NUM9:
                return 8;
            case KEY_NUM8:
                return 16;
            case KEY_NUM7:
                return 32;
            case KEY_NUM4:
                return 64;
            case KEY_NUM1:
                return 128;
            case KEY_NUM5:
                return 256;
            case KEY_NUM0:
            case KEY_STAR:
            case KEY_POUND:
                return 0;
            case -6:
            case -21:
                return 4096;
            case -7:
            case -22:
                return 8192;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
            case UP:
                return 1;
            case RIGHT:
                return 4;
            case DOWN:
                return 16;
            case LEFT:
                return 64;
            case FIRE:
                return 256;
        }
        return 0;
    }

    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        synchronized (KeyInput.class) {
            keyMask |= bit;
            latch |= bit;
        }
    }

    protected void keyReleased(int keyCode) {
        int bit = keyBit(keyCode);
        synchronized (KeyInput.class) {
            keyMask &= ~bit;
        }
    }

    protected void hideNotify() {
        GameScreen.suspended = true;
        keyMask = 0;
    }

    public static synchronized void beginFrame() {
        dropOnStateChange();
        pressedKeys = latch;
        latch = 0;
    }

    public static synchronized void endFrame() {
        pressedKeys = 0;
        dropOnStateChange();
    }

    // A key other than the four directions, held or pressed in a frame that changed the state,
    // counts again only after a new press, so the key that closed or opened a screen does not
    // act on the next one too; a held direction keeps walking.
    private static void dropOnStateChange() {
        if (GameScreen.gameState != lastState) {
            lastState = GameScreen.gameState;
            keyMask &= 1 | 4 | 16 | 64;
            latch = 0;
        }
    }

    public static boolean isPressed(int mask) {
        return (pressedKeys & mask) != 0;
    }

    public static boolean isHeld(int mask) {
        return (keyMask & mask) != 0;
    }

    public static boolean anyKeyPressed() {
        return pressedKeys != 0;
    }

    public static boolean hasInput() {
        return keyMask != 0;
    }

    public static boolean confirmPressed() {
        return isPressed(4096 | 256);
    }

    public static boolean cancelPressed() {
        return isPressed(8192);
    }

    public static boolean isFire() {
        return isPressed(256);
    }

    public static boolean isUp() {
        return isPressed(1);
    }

    public static boolean isDown() {
        return isPressed(16);
    }

    public static boolean isLeft() {
        return isPressed(64);
    }

    public static boolean isRight() {
        return isPressed(4);
    }

    public static boolean isUpHeld() {
        return isHeld(1);
    }

    public static boolean isDownHeld() {
        return isHeld(16);
    }
}
