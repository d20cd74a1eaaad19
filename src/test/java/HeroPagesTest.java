import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 11: the hero pages behind the left soft key (tab 0 status, tab 1 equipment, tab 2 skills). Methods run in order on one game. */
@RunWith(Phone.class)
public class HeroPagesTest {
    static GameScreen g() { return GameScreen.instance; }
    static Hero front() { return ((Hero[]) Play.get(GameScreen.class, "cardList"))[0]; }
    static Group party() { return (Group) g().player; }
    static String[] rows() { return (String[]) Play.get(g(), "candidateNames"); }

    static int bagCount(int id) {
        for (int k = 0; k < party().equipIds.length; k++) if (party().equipIds[k] == id) return party().equipCounts[k];
        return 0;
    }

    /** From the map: left soft key, then tab number tab. */
    static void openTab(int tab) {
        Play.mapKey(Play.LEFT_SOFT);
        for (int k = 0; k < tab; k++) Play.tap(Play.RIGHT);
        Play.tap(Play.FIRE);
    }

    static void toMap() {
        for (int k = 0; k < 4 && GameScreen.gameState != 3; k++) Play.click(Play.RIGHT_SOFT);
        Play.waitState(3);
        Play.frames(2);
    }

    @Test
    public void a_statusCardRotatesTheParty() {
        Play.newGame();
        openTab(0);
        assertEquals(0, g().heroPage);
        assertEquals("少侠", front().name);
        Play.tap(Play.RIGHT);
        assertEquals("小蝶", front().name);
        Play.tap(Play.LEFT);
        assertEquals("少侠", front().name);
        toMap();
    }

    /** Switching shows the stat diff first; view and unequip of a worn piece; the piece leaves and returns to the bag. */
    @Test
    public void b_switchShowsDiffAndUnequipReturnsToBag() {
        Hero h = front();
        int atk = h.stats[0];
        openTab(1);
        assertEquals(2, g().heroPage);
        int full = 0;
        for (int i = 0; i < 20; i++, Play.sleep(7)) if (GameScreen.graphics.getClipX() == 0 && GameScreen.graphics.getClipY() == 0) full++;
        assertTrue("the equipment rows leave the clip full screen", full >= 10);
        Play.tap(Play.FIRE);
        assertEquals(3, g().heroPage);
        assertEquals("[卸下装备, 铁剑]", java.util.Arrays.asList(rows()).toString());
        Play.tap(Play.DOWN);
        Play.tap(Play.FIRE);
        assertEquals("[+3, +5, +0, +0, +0, +0]", java.util.Arrays.asList((String[]) Play.get(g(), "statDiffs")).toString());
        assertEquals(-1, h.equipSlots[0]);
        Play.tap(Play.FIRE);
        assertEquals(0, h.equipSlots[0]);
        assertEquals(atk + 3, h.stats[0]);
        assertEquals(0, bagCount(0));

        Play.tap(Play.RIGHT_SOFT);
        Play.tap(Play.FIRE);
        assertEquals(7, g().heroPage);
        Play.tap(Play.FIRE);
        assertEquals(8, g().heroPage);
        Play.tap(Play.FIRE);
        Play.tap(Play.DOWN);
        Play.tap(Play.FIRE);
        assertEquals(3, g().heroPage);
        Play.tap(Play.FIRE);
        assertEquals(-1, h.equipSlots[0]);
        assertEquals(atk, h.stats[0]);
        assertEquals(1, bagCount(0));
        toMap();
    }

    /** Candidates match the slot, the hero (the sword is 少侠's only) and the level (the jade pendant needs level 2). */
    @Test
    public void c_equipRequirements() {
        openTab(1);
        Play.tap(Play.RIGHT);
        assertEquals("小蝶", front().name);
        Play.tap(Play.FIRE);
        assertEquals(1, rows().length);
        Play.tap(Play.RIGHT_SOFT);
        Play.tap(Play.LEFT);
        for (int k = 0; k < 3; k++) Play.tap(Play.DOWN);
        Play.tap(Play.FIRE);
        assertEquals(1, rows().length);
        Play.tap(Play.RIGHT_SOFT);
        front().level = 2;
        Play.tap(Play.FIRE);
        assertEquals("[卸下装备, 玉佩]", java.util.Arrays.asList(rows()).toString());
        front().level = 1;
        toMap();
    }

    /** Skill list of the front hero, its info page, and the list follows the rotation. */
    @Test
    public void d_skillListAndInfo() {
        openTab(2);
        assertEquals(4, g().heroPage);
        assertEquals(0, front().skills[0]);
        Play.tap(Play.FIRE);
        assertEquals(6, g().heroPage);
        assertEquals(Dialog.table[0].description, Play.get(g(), "infoText"));
        Play.tap(Play.FIRE);
        assertEquals(4, g().heroPage);
        Play.tap(Play.RIGHT);
        assertEquals(1, front().skills[0]);
        Play.tap(Play.FIRE);
        assertEquals(Dialog.table[1].description, Play.get(g(), "infoText"));
        toMap();
    }
}
