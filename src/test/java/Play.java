/** Drives the running game through KeyInput, the way a player's key presses reach it. */
public class Play {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Waits until the game's loop has built the screen. */
    public static GameScreen game() {
        waitFor("the game screen", new Check() { public boolean ok() { return GameScreen.instance != null && GameScreen.renderer != null; } }, 10000);
        return GameScreen.instance;
    }

    public interface Check { boolean ok(); }

    public static void waitFor(String what, Check check, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            sleep(20);
        }
    }

    public static void waitState(final int state) {
        waitFor("state " + state + " (now " + GameScreen.gameState + ")", new Check() { public boolean ok() { return GameScreen.gameState == state; } }, 15000);
    }

    /** One key press: down for two frames, then up. */
    public static void press(int keyCode) {
        hold(keyCode, 160);
        sleep(160);
    }

    /** Holds a key for exactly one frame of the game's loop. */
    public static void tap(int keyCode) {
        nextFrame();
        GameScreen.renderer.keyPressed(keyCode);
        nextFrame();
        GameScreen.renderer.keyReleased(keyCode);
        nextFrame();
    }

    /**
     * A key the map reads as held (soft keys open the menus): pressed well after the frame's update
     * began, so the screen it opens does not also take it as pressed (right soft = back) next frame.
     */
    public static void mapKey(int keyCode) {
        nextFrame();
        sleep(30);
        GameScreen.renderer.keyPressed(keyCode);
        nextFrame();
        GameScreen.renderer.keyReleased(keyCode);
        nextFrame();
    }

    /**
     * A press and release between two frames: the next frame sees it pressed but not held, so a
     * back key that returns to the map does not also open the shop there (the map reads held keys).
     */
    public static void click(int keyCode) {
        nextFrame();
        GameScreen.renderer.keyPressed(keyCode);
        GameScreen.renderer.keyReleased(keyCode);
        nextFrame();
        nextFrame();
    }

    /** Holds a key the game polls as held (isHeld) until done, then releases it before the next frame. */
    public static void holdUntil(int keyCode, Check done) {
        GameScreen.renderer.keyPressed(keyCode);
        waitFor("key " + keyCode + " to act", done, 5000);
        GameScreen.renderer.keyReleased(keyCode);
        nextFrame();
    }

    /** Waits for the next frame, then past its update (a state change is seen in mid-update). */
    public static void nextFrame() {
        final int c = counter(), s = GameScreen.gameState;
        waitFor("a frame", new Check() { public boolean ok() { return counter() != c || GameScreen.gameState != s; } }, 5000);
        sleep(25);
    }

    static int counter() {
        return ((Integer) get(GameScreen.class, "counter")).intValue();
    }

    /** Reads a field the game keeps private: owner is the object, or the class for a static field. */
    public static Object get(Object owner, String name) {
        try {
            Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner instanceof Class ? null : owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Sets a field the game keeps private (owner as in get). */
    public static void set(Object owner, String name, Object value) {
        try {
            Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner instanceof Class ? null : owner, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** From the start of the MIDlet to the title: music off, opening story skipped. */
    public static void toTitle() {
        game();
        if (GameScreen.gameState == 13) return;
        waitState(14);
        tap(RIGHT_SOFT);
        waitFor("the opening story", new Check() { public boolean ok() { return GameScreen.gameState == 6; } }, 5000);
        tap(FIRE);
        waitState(13);
    }

    /** From the start of the MIDlet to the first map of a new game, random encounters off. */
    public static void newGame() {
        toTitle();
        frames(3);
        tap(FIRE);
        frames(3);
        tap(FIRE);
        waitState(3);
        GameScreen.randomEncountersOn = false; // no random encounter but where a test walks into one
        frames(3);
    }

    public static void hold(int keyCode, long ms) {
        GameScreen.renderer.keyPressed(keyCode);
        sleep(ms);
        GameScreen.renderer.keyReleased(keyCode);
    }

    public static void frames(int n) {
        sleep(n * 75L);
    }

    public static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
}
