/*
 * Checks that key 3 on the map, and then option 2 of the system menu, open a guide whose text is
 * the entry picked by config value 7. Each time the guide is paged shut and the map state 3 must
 * return.
 */
import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 14: key 3 (and the system menu's quest hint) opens the story guide of variable 7; confirm pages through and closes it. */
@RunWith(Phone.class)
public class GuideTest {
    static boolean visible() { return ((Boolean) Play.get(GameScreen.instance, "guideVisible")).booleanValue(); }

    /**
     * The joined dialog lines must spell out the whole guide text; each confirm advances two
     * lines, so 5 lines take 3 taps, and only then may the guide close.
     */
    static void pageThrough() {
        String shown = "";
        String[] lines = (String[]) Play.get(GameScreen.instance, "dialogTextLines");
        for (int n = 0; n < lines.length; n++) shown += lines[n];
        assertEquals(GameData.guideTexts[GameConfig.values[7]], shown);
        for (int n = 0; n < lines.length; n += 2) {
            assertTrue(visible());
            Play.tap(Play.FIRE);
        }
        assertFalse(visible());
        assertEquals(3, GameScreen.gameState);
    }

    @Test
    public void guideOpensAndCloses() {
        Play.newGame();
        Play.holdUntil('3', new Play.Check() { public boolean ok() { return visible(); } });
        pageThrough();
        SaveTest.systemMenu(2);
        Play.waitState(3);
        pageThrough();
    }
}
