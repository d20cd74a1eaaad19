/*
 * Drives the bag screen of the hero menu with simulated key taps and checks the result through
 * private fields read by name with Play.get. Only a_medicineOnOneMember starts a new game, so each
 * later test begins from the screen, cursor and inventory the test before it left. The helpers
 * read bag state (bagStep, bagTab, bagMessageText, sellCount) and count party goods by id, and
 * closeEffect ends each heal so the next step starts from the list.
 */
import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 12: the bag (hero screen tab 3): three tabs, use, equip, sell, details, quest items. */
@RunWith(Phone.class)
public class BagTest {
    static GameScreen g() { return GameScreen.instance; }
    /**
     * Unboxes an Integer field of the running GameScreen by name; a field of another type throws
     * ClassCastException.
     */
    static int i(String n) { return ((Integer) Play.get(g(), n)).intValue(); }
    static Hero hero(int k) { return (Hero) g().player.members[k]; }
    /**
     * ids and counts are parallel arrays; the first matching id wins, and an id not held counts as
     * 0.
     */
    static int count(short[] ids, short[] counts, int id) {
        for (int k = 0; k < ids.length; k++) if (ids[k] == id) return counts[k];
        return 0;
    }
    static int goods(int id) { return count(g().player.itemIds, g().player.itemCounts, id); }
    static Object text() { return Play.get(g(), "bagMessageText"); }
    static void keys(int key, int n) { for (int k = 0; k < n; k++) Play.tap(key); }

    /** Closes the heal effect once its count-up has run. */
    static void closeEffect() {
        // The tap only closes the effect once animStep has counted down to 0 or below; the wait
        // gives up after 5000 ms.
        Play.waitFor("the effect count-up", new Play.Check() { public boolean ok() { return i("animStep") <= 0; } }, 5000);
        Play.tap(Play.FIRE);
        assertEquals(Boolean.FALSE, Play.get(g(), "showEffect"));
    }

    /** Tab 2: medicine on one member heals and is consumed; on a fallen member it is refused. */
    @Test
    public void a_medicineOnOneMember() {
        // A fresh game, so the bag holds the new-game goods every later count is measured from.
        Play.newGame();
        Play.mapKey(Play.LEFT_SOFT);
        keys(Play.RIGHT, 3);
        Play.tap(Play.FIRE);
        assertEquals(0, i("bagTab"));
        keys(Play.RIGHT, 2);
        // HP (curStats[5]) at 1 makes the heal visible: 1 + 50 = 51 unless the maximum is lower.
        hero(0).curStats[5] = 1;
        Play.tap(Play.FIRE);
        Play.tap(Play.FIRE);
        assertEquals(3, i("bagStep"));
        Play.tap(Play.FIRE);
        assertEquals(Math.min(51, hero(0).stats[5]), hero(0).curStats[5]);
        // One medicine used leaves 2, so the new game held 3.
        assertEquals(2, goods(0));
        closeEffect();
        // Hero 1 is set fallen to reach the refusal and set alive again at 493, because later
        // tests use both heroes.
        hero(1).alive = false;
        Play.tap(Play.FIRE);
        Play.tap(Play.FIRE);
        Play.tap(Play.DOWN);
        Play.tap(Play.FIRE);
        assertEquals("角色死亡无法使用", text());
        assertEquals(2, goods(0));
        hero(1).alive = true;
        Play.tap(Play.FIRE);
        Play.tap(Play.RIGHT_SOFT);
        // Two soft-key backs leave the item and then the target window, returning to bagStep 0.
        Play.tap(Play.RIGHT_SOFT);
        assertEquals(0, i("bagStep"));
    }

    /** A whole-party item heals every member and is consumed once. */
    @Test
    public void b_wholePartyItem() {
        g().player.addItems(3, 1);
        keys(Play.LEFT, 1);
        keys(Play.RIGHT, 1);
        hero(0).curStats[5] = 1;
        hero(1).curStats[5] = 1;
        keys(Play.DOWN, 2);
        Play.tap(Play.FIRE);
        Play.tap(Play.FIRE);
        // Each member goes from 1 to 31, while the single item is consumed once for the whole
        // party.
        assertEquals(31, hero(0).curStats[5]);
        assertEquals(31, hero(1).curStats[5]);
        assertEquals(0, goods(3));
        closeEffect();
    }

    /** A quest item is refused for use and sale; nothing is taken. */
    @Test
    public void c_questItemRefused() {
        keys(Play.DOWN, 1);
        Play.tap(Play.FIRE);
        assertEquals(2, i("bagStep"));
        assertEquals("无法使用和出售任务物品", text());
        // The quest item count stays at 1 after the refusal.
        assertEquals(1, goods(2));
        Play.tap(Play.FIRE);
        assertEquals(0, i("bagStep"));
    }

    /**
     * Five RIGHT taps raise sellCount only to the 2 medicines still held after a_, so both are
     * sold and none remain.
     */
    @Test
    public void d_sellN() {
        keys(Play.UP, 1);
        Play.tap(Play.FIRE);
        keys(Play.DOWN, 1);
        Play.tap(Play.FIRE);
        keys(Play.RIGHT, 5);
        assertEquals(2, i("sellCount"));
        Play.tap(Play.FIRE);
        assertEquals("出售成功", text());
        assertEquals(520, g().player.money);
        assertEquals(0, goods(0));
        Play.tap(Play.FIRE);
    }

    /** A book teaches, is refused, or raises a skill without an exception. */
    @Test
    public void e_skillBook() {
        keys(Play.LEFT, 1);
        Play.tap(Play.FIRE);
        Play.tap(Play.FIRE);
        Play.tap(Play.FIRE);
        assertEquals("已学习该技能", text());
        assertEquals(1, goods(1));
        Play.tap(Play.FIRE);
        keys(Play.DOWN, 1);
        Play.tap(Play.FIRE);
        assertEquals(hero(1).name + "领悟拳击", text());
        assertEquals(0, hero(1).skills[hero(1).skills.length - 1]);
        assertEquals(0, goods(1));
        Play.tap(Play.FIRE);
        // a second tier of the skill: the book now raises skill 0 to id 1
        String name1 = Dialog.table[1].name;
        Dialog.table[1].name = Dialog.table[0].name;
        GoodsDef.list[1].effectId = 1;
        try {
            g().player.addItems(1, 1);
            keys(Play.RIGHT, 1);
            keys(Play.LEFT, 1);
            Play.tap(Play.FIRE);
            Play.tap(Play.FIRE);
            Play.tap(Play.FIRE);
            assertEquals("拳击升到1级", text());
            assertEquals(1, hero(0).skills[0]);
            assertEquals(0, goods(1));
        } finally {
            // The tables are static and shared by later tests, so they are put back even when an
            // assertion fails.
            Dialog.table[1].name = name1;
            GoodsDef.list[1].effectId = 0;
        }
        Play.tap(Play.FIRE);
    }

    /** Equipment tab: details, another hero's piece and a level-gated piece refused, then worn. */
    @Test
    public void f_equipFromBag() {
        keys(Play.LEFT, 1);
        Play.tap(Play.FIRE);
        keys(Play.DOWN, 2);
        Play.tap(Play.FIRE);
        assertEquals(5, i("bagStep"));
        Play.tap(Play.FIRE);
        keys(Play.UP, 2);
        Play.tap(Play.FIRE);
        keys(Play.DOWN, 1);
        Play.tap(Play.FIRE);
        assertEquals("专属物品，不能使用", text());
        Play.tap(Play.FIRE);
        keys(Play.UP, 1);
        Play.tap(Play.FIRE);
        assertEquals(6, i("bagStep"));
        Play.tap(Play.FIRE);
        assertEquals("装备成功", text());
        assertEquals(0, hero(0).equipSlots[0]);
        assertEquals(0, count(g().player.equipIds, g().player.equipCounts, 0));
        Play.tap(Play.FIRE);
        Play.tap(Play.FIRE);
        Play.tap(Play.FIRE);
        Play.tap(Play.FIRE);
        assertEquals("角色级别不够", text());
        // Slot 3 stays -1, empty, after the level check refuses the piece.
        assertEquals(-1, hero(0).equipSlots[3]);
    }
}
