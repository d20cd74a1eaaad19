import static org.junit.Assert.*;
import java.util.Calendar;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 17: three save slots with date and map labels, load from the title, autosave (command 70) and the settings record. */
@RunWith(Phone.class)
public class SaveTest {
    static GameScreen g() { return GameScreen.instance; }
    static Object f(String name) { return Play.get(g(), name); }
    static Profile world() { return (Profile) f("canvasHost"); }

    /** Left soft key, tab 4: the system menu, cursor on entry. */
    static void systemMenu(int entry) {
        Play.holdUntil(Play.LEFT_SOFT, new Play.Check() { public boolean ok() { return GameScreen.gameState == 8; } });
        for (int n = 0; n < 4; n++) Play.tap(Play.RIGHT);
        Play.tap(Play.FIRE);
        while (((Integer) f("menuIndex")).intValue() < entry) Play.tap(Play.DOWN);
        Play.tap(Play.FIRE);
    }

    /** Moves the slot cursor of state 21 (kept between visits). */
    static void slot(int n) {
        while (((Integer) f("saveSlotCursor")).intValue() != n) Play.tap(((Integer) f("saveSlotCursor")).intValue() < n ? Play.DOWN : Play.UP);
    }

    static void toMap() {
        for (int n = 0; n < 30 && (GameScreen.gameState != 3 || GameScreen.cursor != 0); n++) Play.tap(Play.FIRE);
        Play.waitState(3);
        Play.frames(3);
    }

    /** Back to the title and "continue". */
    static void continueFromTitle() {
        titleEntry(Play.LEFT, 3);
    }

    /** Back to the title, then the title menu's entry at cursor, reached with key. */
    static void titleEntry(int key, final int cursor) {
        systemMenu(5);
        Play.tap(Play.FIRE);
        Play.waitState(13);
        Play.frames(3);
        Play.tap(Play.FIRE);
        Play.frames(3);
        Play.holdUntil(key, new Play.Check() { public boolean ok() { return ((Integer) f("menuCursor")).intValue() == cursor; } });
        Play.tap(Play.FIRE);
    }

    static int length(int record) throws Exception {
        RecordStore store = RecordStore.openRecordStore("cz2s", false);
        int n = store.getRecord(record).length;
        store.closeRecordStore();
        return n;
    }

    @Test
    public void a_saveToSlotTwo() throws Exception {
        Play.newGame();
        g().player.money = 123;
        systemMenu(3);
        Play.waitState(21);
        slot(2);
        Play.tap(Play.FIRE);
        assertEquals(17, GameScreen.gameState);
        assertEquals("当前游戏存储完毕", f("message4"));
        assertEquals(1, length(1));
        assertTrue(length(2) > 1);
        assertEquals(1, length(3));
        toMap();
        // the slot list now labels slot 2 with today's date and the map name
        systemMenu(3);
        Play.waitState(21);
        Calendar now = Calendar.getInstance();
        String label = (now.get(Calendar.MONTH) + 1) + "月" + now.get(Calendar.DAY_OF_MONTH) + "日：" + GameData.mapNames[0];
        assertEquals(label, ((String[]) f("slotLabels"))[2]);
        boolean[] used = (boolean[]) f("slotUsed");
        assertTrue(used[1] && !used[0] && !used[2]);
        Play.tap(Play.RIGHT_SOFT);
        Play.waitState(3);
    }

    @Test
    public void b_loadSlotFromTitle() {
        int x = Sprite.player.x, y = Sprite.player.y;
        g().player.money = 999;
        Play.hold(Play.DOWN, 400);
        continueFromTitle();
        Play.waitState(21);
        slot(2);
        Play.tap(Play.FIRE);
        Play.waitState(3);
        Play.frames(3);
        assertEquals(123, g().player.money);
        assertEquals(0, world().mapId);
        assertEquals(x, Sprite.player.x);
        assertEquals(y, Sprite.player.y);
    }

    @Test
    public void c_autosaveAndContinue() {
        Sprite door = world().sprites[10];
        Sprite.player.x = door.x;
        Sprite.player.y = door.y;
        Play.waitFor("map 1", new Play.Check() { public boolean ok() { return world().mapId == 1 && GameScreen.gameState == 3; } }, 15000);
        Play.frames(5);
        Sprite npc = world().sprites[5];
        Sprite.player.x = npc.x;
        Sprite.player.y = npc.y;
        Play.frames(3);
        g().player.money = 77;
        for (int n = 0; n < 20 && GameScreen.cursor != 27; n++) Play.tap(Play.FIRE);
        Play.tap(Play.DOWN);
        Play.tap(Play.DOWN);
        Play.tap(Play.FIRE); // "save"
        assertTrue(GameScreen.checkpointSaved);
        assertEquals("当前游戏存储完毕", f("message4"));
        toMap();
        g().player.money = 5;
        // continue reads checkpointSaved from the settings record and loads the autosave without the slot list
        GameScreen.checkpointSaved = false;
        continueFromTitle();
        Play.waitState(3);
        Play.frames(3);
        assertEquals(1, world().mapId);
        assertEquals(77, g().player.money);
        assertFalse(GameScreen.checkpointSaved);
    }

    /** A new game keeps the map label of the other slots (it reads their level bytes back first). */
    @Test
    public void d_newGameKeepsOtherSlotLabels() {
        systemMenu(3);
        Play.waitState(21);
        slot(3);
        Play.tap(Play.FIRE);
        toMap();
        // as after a restart: nothing of the save list in memory
        Play.set(g(), "slotLevels", new byte[4]);
        titleEntry(Play.RIGHT, 4);
        Play.waitState(3);
        Play.frames(3);
        systemMenu(3);
        Play.waitState(21);
        slot(1);
        Play.tap(Play.FIRE);
        toMap();
        systemMenu(3);
        Play.waitState(21);
        assertTrue(((String[]) f("slotLabels"))[3].endsWith("：" + GameData.mapNames[1]));
        assertTrue(((String[]) f("slotLabels"))[1].endsWith("：" + GameData.mapNames[0]));
        Play.tap(Play.RIGHT_SOFT);
    }
}
