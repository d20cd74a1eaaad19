import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Phone.class)
public class StartTest {
    /** Job 1: logo splash, music prompt, opening story (skipped), loading bar, title. */
    @Test
    public void startReachesTheTitle() {
        Play.toTitle();
        assertFalse(GameData.musicOn);
        assertNotNull(Hero.roster);
        assertTrue(GameScreen.instance.player.memberCount > 0);
    }

    /** Job 3: a new game resets what a game before it changed and loads the first map at entry 0. */
    @Test
    public void zNewGameShowsTheFirstMap() {
        GameConfig.values[0] = 7;
        Profile.pickupFlags[0] = 3;
        Hero.roster[0].addLevels(1);
        Hero.roster[0].skills = new short[] {0, 2};
        GameScreen.instance.player.money = 7;
        Play.newGame();
        Profile world = (Profile) Play.get(GameScreen.instance, "canvasHost");
        assertEquals(0, world.mapId);
        assertTrue(world.spriteCount > 0);
        assertEquals(96, Sprite.player.x);
        assertEquals(128, Sprite.player.y);
        assertEquals(0, GameConfig.values[0]);
        assertEquals(0, Profile.pickupFlags[0]);
        assertEquals(1, Hero.roster[0].level);
        assertEquals(1, Hero.roster[0].skills.length);
        assertEquals(500, GameScreen.instance.player.money);
        assertEquals(2, GameScreen.instance.player.memberCount);
    }
}
