import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Jobs 10 and 15: the system menu (left soft key, last tab) and the transform. Methods run in order on one game. */
@RunWith(Phone.class)
public class SystemMenuTest {
    static GameScreen g() { return GameScreen.instance; }

    /** From the map: left soft key, tab 4 (the tabs wrap left), then the cursor down to entry. */
    static void open(int entry) {
        Play.mapKey(Play.LEFT_SOFT);
        Play.tap(Play.LEFT);
        Play.tap(Play.FIRE);
        assertEquals(4, ((Integer) Play.get(g(), "menuTab")).intValue());
        assertEquals(1, ((Integer) Play.get(g(), "tabStep")).intValue());
        for (int k = 0; k < 6 && g().menuIndex != entry; k++) Play.tap(Play.DOWN);
        assertEquals(entry, g().menuIndex);
    }

    static void backToMap() {
        Play.waitState(3);
        Play.frames(3);
    }

    /** The locked transform entry is skipped; quest hints open the guide on the map. */
    @Test
    public void a_hintsAndLockedTransform() {
        Play.newGame();
        Play.mapKey(Play.LEFT_SOFT);
        Play.tap(Play.LEFT);
        Play.tap(Play.FIRE);
        Play.tap(Play.DOWN);
        assertEquals(2, g().menuIndex);
        Play.tap(Play.FIRE);
        assertEquals(3, GameScreen.gameState);
        assertTrue(g().guideVisible);
        for (int k = 0; k < 20 && g().guideVisible; k++) Play.tap(Play.FIRE);
        assertFalse(g().guideVisible);
    }

    /** Music on/off flips the setting and its label; save opens the slots; continue returns to the map. */
    @Test
    public void b_musicSaveContinue() {
        boolean music = GameData.musicOn;
        open(4);
        Play.tap(Play.FIRE);
        assertEquals(!music, GameData.musicOn);
        Play.frames(2);
        assertEquals(music ? "开启音乐" : "关闭音乐", g().menuLabels[4]);
        Play.tap(Play.FIRE);
        assertEquals(music, GameData.musicOn);
        Play.tap(Play.UP);
        Play.tap(Play.FIRE);
        assertEquals(21, GameScreen.gameState);
        assertTrue(GameScreen.savingMode);
        Play.click(Play.RIGHT_SOFT);
        backToMap();
        open(0);
        Play.tap(Play.FIRE);
        assertEquals(3, GameScreen.gameState);
    }

    /** Job 15: refused without a jade; key 1 spends a jade to transform; the system menu reverts without spending. */
    @Test
    public void c_transformUsesAJadeAndReverts() {
        GameScreen.bonusF = 2; // unlocked, as the paid transform offer leaves it
        GameScreen.jadeCount = 0;
        Play.frames(2);
        Play.tap('1');
        Play.tap(Play.FIRE);
        assertEquals(17, GameScreen.gameState);
        assertEquals("您当前没有通灵玉", Play.get(g(), "message4"));
        assertEquals(0, Sprite.weaponType);
        assertFalse(GameScreen.bossPending);
        backToMap();

        GameScreen.jadeCount = 2;
        Play.tap('1');
        Play.tap(Play.FIRE);
        assertEquals(2, Sprite.weaponType);
        assertTrue(GameScreen.bossPending);
        assertEquals(1, GameScreen.jadeCount);
        assertEquals(60, g().coinCount2);
        backToMap();

        // 小蝶 in front on the status card, the map reached through save and back; an encounter
        // while transformed gives 少侠, at the threshold, his level
        Hero lead = (Hero) g().player.members[0], second = (Hero) g().player.members[1];
        int lv = lead.level, lv2 = second.level;
        lead.exp = GameData.expTable[lv] - 1;
        second.exp = 0;
        Play.mapKey(Play.LEFT_SOFT);
        Play.tap(Play.FIRE);
        Play.tap(Play.RIGHT);
        Play.click(Play.RIGHT_SOFT);
        Play.tap(Play.LEFT);
        Play.tap(Play.FIRE);
        for (int k = 0; k < 6 && g().menuIndex != 3; k++) Play.tap(Play.DOWN);
        Play.tap(Play.FIRE);
        Play.click(Play.RIGHT_SOFT);
        backToMap();
        Sprite.encounterPending = true;
        Play.frames(20);
        Play.waitFor("the experience message", new Play.Check() { public boolean ok() { return !GameScreen.expMessageShown; } }, 5000);
        backToMap();
        assertEquals(lv + 1, lead.level);
        assertEquals(lv2, second.level);

        open(1);
        Play.tap(Play.FIRE);
        Play.frames(1);
        Play.tap(Play.FIRE);
        assertEquals(0, Sprite.weaponType);
        assertFalse(GameScreen.bossPending);
        assertEquals(1, GameScreen.jadeCount);
        backToMap();
    }

    /** Back to title asks first: back keeps the game, confirm goes to the title. */
    @Test
    public void d_backToTitleAsksFirst() {
        open(5);
        Play.tap(Play.FIRE);
        assertTrue(GameScreen.exitConfirm);
        Play.tap(Play.RIGHT_SOFT);
        assertFalse(GameScreen.exitConfirm);
        assertEquals(8, GameScreen.gameState);
        for (int k = 0; k < 6 && g().menuIndex != 5; k++) Play.tap(Play.DOWN);
        Play.tap(Play.FIRE);
        Play.tap(Play.FIRE);
        assertFalse(GameScreen.exitConfirm);
        Play.waitState(13);
    }
}
