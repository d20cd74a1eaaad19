import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 18: music on, pause and resume (only the right soft key held alone resumes), the web link of command 69. */
@RunWith(Phone.class)
public class PauseTest {
    static int playing() { return ((Integer) Play.get(GameData.class, "playing")).intValue(); }
    static int counter() { return ((Integer) Play.get(GameScreen.class, "counter")).intValue(); }

    static void stillSuspended() {
        Play.frames(2);
        int c = counter();
        Play.sleep(300);
        assertTrue(GameScreen.suspended);
        assertEquals(c, counter());
    }

    static void resume() {
        Play.waitFor("the resume", new Play.Check() { public boolean ok() { return !GameScreen.suspended; } }, 3000);
    }

    /** The left soft key on the music prompt turns music on (the flag the loop reads); the opening story also ends by itself. */
    @Test
    public void a_musicOnAndTheOpeningEndsByItself() {
        Play.game();
        Play.waitState(14);
        Play.tap(Play.LEFT_SOFT);
        Play.waitState(6);
        assertTrue(GameData.musicOn);
        Play.frames(2);
        assertEquals(3, playing());
        GameScreen.instance.storyScroll = -1200;
        Play.waitState(1);
        Play.waitState(13);
    }

    /** A platform pause stops music and frames; left soft alone or with right soft does not resume, right soft alone does. */
    @Test
    public void b_pauseAndResume() {
        Play.frames(3);
        assertEquals(1, playing());
        MainMidlet.app.pauseApp();
        Play.waitFor("the pause", new Play.Check() { public boolean ok() { return playing() == -1; } }, 3000);
        GameScreen.renderer.keyPressed(Play.LEFT_SOFT);
        stillSuspended();
        GameScreen.renderer.keyPressed(Play.RIGHT_SOFT);
        stillSuspended();
        GameScreen.renderer.keyReleased(Play.LEFT_SOFT);
        resume();
        GameScreen.renderer.keyReleased(Play.RIGHT_SOFT);
        Play.frames(3);
        assertEquals(1, playing());
    }

    /** Command 69 (story teller on map 1, option 3) pauses the game and asks the platform to open links[0]. */
    @Test
    public void c_webLinkPausesAndRequestsTheUrl() throws Exception {
        final StringBuffer shown = new StringBuffer();
        ClassLoader sys = ClassLoader.getSystemClassLoader();
        Class listener = sys.loadClass("org.microemu.app.ui.MessageListener");
        Object h = java.lang.reflect.Proxy.newProxyInstance(sys, new Class[] {listener}, new java.lang.reflect.InvocationHandler() {
            public Object invoke(Object o, java.lang.reflect.Method m, Object[] a) { shown.append(a[2]); return null; }
        });
        sys.loadClass("org.microemu.app.ui.Message").getMethod("addListener", new Class[] {listener}).invoke(null, new Object[] {h});

        Play.newGame();
        final Profile world = (Profile) Play.get(GameScreen.instance, "canvasHost");
        Sprite door = world.sprites[10];
        Sprite.player.x = door.x;
        Sprite.player.y = door.y;
        Play.frames(2);
        Play.tap(Play.FIRE);
        Play.waitFor("map 1", new Play.Check() { public boolean ok() { return world.mapId == 1 && GameScreen.gameState == 3; } }, 8000);
        Play.frames(3);
        Sprite teller = world.sprites[5];
        Sprite.player.x = teller.x;
        Sprite.player.y = teller.y + 20;
        Play.frames(2);
        for (int i = 0; i < 30 && GameScreen.cursor != 27; i++) Play.tap(Play.FIRE);
        for (int i = 0; i < 20 && ((Integer) Play.get(GameScreen.instance, "menuSel")).intValue() != 3; i++) Play.tap(Play.DOWN);
        Play.tap(Play.FIRE);
        Play.waitFor("the pause", new Play.Check() { public boolean ok() { return GameScreen.suspended; } }, 3000);
        stillSuspended();
        assertTrue(GameData.links[0].length() > 0);
        assertTrue(shown.toString(), shown.toString().endsWith("URL: " + GameData.links[0]));
        GameScreen.renderer.keyPressed(Play.RIGHT_SOFT);
        resume();
        GameScreen.renderer.keyReleased(Play.RIGHT_SOFT);
        int c = counter();
        Play.frames(3);
        assertTrue(counter() > c);
    }
}
