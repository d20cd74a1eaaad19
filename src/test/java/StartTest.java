import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Phone.class)
public class StartTest {
    /** Job 1: logo splash, music prompt, opening story (skipped), loading bar, title. */
    @Test
    public void startReachesTheTitle() {
        Play.toTitle();
        assertNotNull(Hero.roster);
        assertTrue(GameScreen.instance.player.memberCount > 0);
    }

    /** Job 3: a new game loads the first map. */
    @Test
    public void zNewGameShowsTheFirstMap() {
        Play.newGame();
        Profile world = (Profile) Play.get(GameScreen.instance, "canvasHost");
        assertEquals(0, world.mapId);
        assertTrue(world.spriteCount > 0);
    }
}
