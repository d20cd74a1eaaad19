import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 2: the main menu (cursor 4 new game, 3 continue, 2 help, 1 about, 0 exit; left/right move it). */
@RunWith(Phone.class)
public class MenuTest {
    static int menu() { return ((Integer) Play.get(GameScreen.instance, "titleMenuState")).intValue(); }
    static int offset() { return GameScreen.instance.scrollOffset; }

    /** Moves the menu cursor with the left key (a held key moves it once per frame, so tap until it is there). */
    static void cursorTo(int c) {
        for (int i = 0; i < 20 && ((Integer) Play.get(GameScreen.instance, "menuCursor")).intValue() != c; i++) Play.tap(Play.LEFT);
        assertEquals(c, ((Integer) Play.get(GameScreen.instance, "menuCursor")).intValue());
    }

    /** Title to menu, help: up scrolls the text down to its last lines and stops there, down back to the top; back returns. */
    @Test
    public void a_helpScrollsBetweenItsEnds() {
        Play.toTitle();
        Play.tap(Play.FIRE);
        assertEquals(2, menu());
        cursorTo(2);
        Play.tap(Play.FIRE);
        assertEquals(3, menu());
        assertEquals(15, offset());
        Play.hold(Play.UP, 700);
        assertTrue(offset() < 15 && offset() > GameScreen.instance.scrollLimit);
        Play.hold(Play.UP, 3000);
        assertEquals(GameScreen.instance.scrollLimit, offset());
        Play.hold(Play.DOWN, 3000);
        assertEquals(15, offset());
        Play.tap(Play.RIGHT_SOFT);
        assertEquals(2, menu());
    }

    /** About shows its lines; the left soft key leaves it as well. */
    @Test
    public void b_aboutAndBack() {
        cursorTo(1);
        Play.tap(Play.FIRE);
        assertEquals(4, menu());
        assertTrue(((String[]) Play.get(GameScreen.instance, "infoPageLines")).length > 1);
        Play.tap(Play.LEFT_SOFT);
        assertEquals(2, menu());
    }

    /** Continue: with no slot saved a notice shows and the menu comes back; with slots (left by an earlier run) the list opens and back returns. */
    @Test
    public void c_continueComesBackToTheMenu() {
        cursorTo(3);
        Play.tap(Play.FIRE);
        Play.waitFor("the load list or its notice", new Play.Check() { public boolean ok() { return GameScreen.gameState == 17 || GameScreen.gameState == 21; } }, 5000);
        if (GameScreen.gameState == 17) {
            assertEquals("游戏暂时没有回忆", Play.get(GameScreen.instance, "message4"));
        } else {
            Play.tap(Play.RIGHT_SOFT);
        }
        Play.waitState(13);
        assertEquals(2, menu());
    }

    /** Exit ends the game loop and destroys the MIDlet. */
    @Test
    public void z_exitDestroysTheMidlet() throws Exception {
        MainMidlet midlet = MainMidlet.app;
        cursorTo(0);
        Play.tap(Play.FIRE);
        Play.waitFor("the end of the loop", new Play.Check() { public boolean ok() { return MainMidlet.app == null; } }, 5000);
        assertFalse(GameScreen.archiveValid);
        java.lang.reflect.Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertEquals(Boolean.TRUE, destroyed.get(midlet));
    }
}
