/*
 * Checks that each save record ends with a big-endian CRC-32 of its payload and that loading a
 * slot with one flipped bit ends the game without touching the player. It first takes continue
 * with no save and expects the notice in state 17, then starts a new game and saves into slot 1
 * through the system menu. It then reads the records straight from the record store, corrupts slot
 * 1, reloads it and waits for the MIDlet to go away.
 */
import static org.junit.Assert.*;
import java.util.zip.CRC32;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 17: each save record ends with the CRC-32 of its payload; a slot whose checksum fails is refused and the game ends. */
@RunWith(Phone.class)
public class CorruptSaveTest {
    static GameScreen g() { return GameScreen.instance; }

    /**
     * The first n-4 bytes are the payload and the last four hold its CRC-32, high byte first; for
     * example, trailing bytes 12 34 56 78 (hex) must equal 0x12345678.
     */
    static void crcMatches(byte[] r) {
        CRC32 crc = new CRC32();
        crc.update(r, 0, r.length - 4);
        int n = r.length;
        // The top byte is masked as a long so that a value of 0x80 or more stays positive instead
        // of sign-extending, which lets it compare with CRC32.getValue(); the lower bytes fit
        // safely in int shifts.
        long stored = ((r[n - 4] & 0xFFL) << 24) | ((r[n - 3] & 0xFF) << 16) | ((r[n - 2] & 0xFF) << 8) | (r[n - 1] & 0xFF);
        assertEquals(crc.getValue(), stored);
    }

    static int menuCursor() { return ((Integer) Play.get(g(), "menuCursor")).intValue(); }

    @Test
    public void corruptSlotIsRefused() throws Exception {
        // continue with no save at all: the "no save" message, back to the title
        Play.toTitle();
        Play.frames(3);
        Play.tap(Play.FIRE);
        Play.frames(3);
        // Cursor 3 is continue on the main menu.
        Play.holdUntil(Play.LEFT, new Play.Check() { public boolean ok() { return menuCursor() == 3; } });
        Play.tap(Play.FIRE);
        Play.waitState(17);
        assertEquals("游戏暂时没有回忆", Play.get(g(), "message4"));
        Play.tap(Play.FIRE);
        Play.waitState(13);
        // Cursor 4 is new game.
        Play.holdUntil(Play.RIGHT, new Play.Check() { public boolean ok() { return menuCursor() == 4; } });
        Play.tap(Play.FIRE);
        Play.waitState(3);
        Play.frames(3);
        SaveTest.systemMenu(3);
        Play.waitState(21);
        SaveTest.slot(1);
        Play.tap(Play.FIRE);
        SaveTest.toMap();
        RecordStore store = RecordStore.openRecordStore("cz2s", false);
        byte[] slot = store.getRecord(1);
        crcMatches(slot);
        // Record 4 is checked too, so the checksum rule covers more than the slot record.
        crcMatches(store.getRecord(4));
        // Flipping one payload bit leaves the stored CRC stale.
        slot[1] ^= 1;
        store.setRecord(1, slot, 0, slot.length);
        store.closeRecordStore();
        // Money is changed after the save, so an unchanged 7 at the end shows the refused slot
        // loaded nothing.
        g().player.money = 7;
        SaveTest.continueFromTitle();
        Play.waitState(21);
        SaveTest.slot(1);
        Play.tap(Play.FIRE);
        Play.waitFor("the game to end", new Play.Check() { public boolean ok() { return MainMidlet.app == null; } }, 15000);
        assertEquals(17, GameScreen.gameState);
        assertEquals("存档数据异常", Play.get(g(), "message4"));
        assertFalse(((Boolean) Play.get(g(), "dataOk")).booleanValue());
        assertEquals(7, g().player.money);
    }
}
