/*
 * Checks that every paid SMS offer in the game goes through its confirm step, sends exactly one
 * code and grants nothing when the send fails. Billing replaces GameScreen.dataStore, counts each
 * send, appends its code and answers with paid, and sentOnce checks and resets those counters
 * after each offer. The tests drive the game with Play's key helpers and read its private fields
 * by reflection. Only a_ starts a new game; each later test begins where the one before it left
 * the game, so they need that order.
 */
import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 16: every SMS offer shows its confirm page, sends once through GameScreen.dataStore, fails, grants nothing. */
@RunWith(Phone.class)
public class PurchaseTest {
    static final String FAILED = "短信发送失败";
    /**
     * Shared by all tests and reset only by sentOnce; paid stays false, so every send fails, until
     * f_ sets it.
     */
    static int sends;
    static String codes = "";
    static boolean paid;

    /** Counts the sends; answers as paid says. */
    static class Billing extends MessageTarget {
        public boolean send(String code, int index) {
            sends++;
            // Codes are appended, so a second send of "01" leaves "0101" and fails the check in
            // sentOnce.
            codes += code;
            return paid;
        }
    }

    static GameScreen g() { return GameScreen.instance; }
    static Object f(String name) { return Play.get(g(), name); }
    static int i(String name) { return ((Integer) f(name)).intValue(); }

    /** Exactly one send since the last call, with this code. */
    static void sentOnce(String code) {
        assertEquals("sends", 1, sends);
        assertEquals(code, codes);
        sends = 0;
        codes = "";
    }

    static void shopTo(int entry) {
        // At most 12 taps, so an entry the cursor cannot reach ends the loop and fails the
        // assertion instead of hanging.
        for (int n = 0; n < 12 && i("shopCursor") != entry; n++) Play.tap(i("shopCursor") < entry ? Play.DOWN : Play.UP);
        assertEquals(entry, i("shopCursor"));
    }

    static void toMap() {
        // Back closes the shop screen (state 8); fire pages through anything else until the map
        // (state 3) shows with no overlay (cursor 0).
        for (int n = 0; n < 30 && (GameScreen.gameState != 3 || GameScreen.cursor != 0); n++) Play.tap(GameScreen.gameState == 8 ? Play.RIGHT_SOFT : Play.FIRE);
        Play.waitState(3);
        Play.frames(3);
    }

    static Sprite stand(int sprite) {
        // Puts the player on the sprite and waits three frames so the map's update registers the
        // contact.
        Sprite s = ((Profile) f("canvasHost")).sprites[sprite];
        Sprite.player.x = s.x;
        Sprite.player.y = s.y;
        Play.frames(3);
        return s;
    }

    @Test
    public void a_shopMenuOffers() {
        Play.newGame();
        GameScreen.dataStore = new Billing();
        Hero hero = (Hero) ((Cursor) g().player).members[0];
        int level = hero.level;
        // The map reads held keys, so the key stays down until the shop menu (state 8) opens.
        Play.holdUntil(Play.RIGHT_SOFT, new Play.Check() { public boolean ok() { return GameScreen.gameState == 8; } });
        // locked entries 2 and 3 are skipped while the transform is not open
        Play.tap(Play.DOWN);
        Play.tap(Play.DOWN);
        // From entry 0, the two taps reach 4: 0 to 1, then 1 to 4, passing over the locked 2 and
        // 3.
        assertEquals(4, i("shopCursor"));
        String[] code = {"01", "02", "18", "03"};
        // Entry 2 comes last because it unlocks only once bonusF is set, at k = 3.
        int[] entry = {0, 1, 4, 2};
        for (int k = 0; k < code.length; k++) {
            // entries 2 and 3 open with the transform (bonusF, from the story or a save)
            if (k == 3) GameScreen.bonusF = 1;
            shopTo(entry[k]);
            Play.tap(Play.FIRE);
            // Page 1 is the confirm page; nothing may be sent before the second fire.
            assertEquals(1, GameScreen.shopPage);
            assertEquals(0, sends);
            Play.tap(Play.FIRE);
            assertEquals(2, GameScreen.shopPage);
            sentOnce(code[k]);
            assertEquals(FAILED, GameScreen.resultMessage);
            Play.tap(Play.FIRE);
            assertEquals(0, GameScreen.shopPage);
        }
        // the jade store (entry 3): description, confirm page, failure
        shopTo(3);
        Play.tap(Play.FIRE);
        assertEquals(0, i("shopStep"));
        Play.tap(Play.FIRE);
        assertEquals(1, i("shopStep"));
        assertEquals(0, sends);
        Play.tap(Play.FIRE);
        sentOnce("04");
        assertEquals(2, i("shopStep"));
        assertEquals(FAILED, f("shopMessage"));
        Play.tap(Play.RIGHT_SOFT);
        assertEquals(0, i("shopStep"));
        Play.tap(Play.RIGHT_SOFT);
        assertFalse(((Boolean) f("inStore")).booleanValue());
        // Money is still the 500 a new game gives, and the other values are unchanged, so the
        // failed sends granted nothing.
        assertEquals(500, g().player.money);
        assertEquals(0, GameScreen.jadeCount);
        assertEquals(0, GameData.expTier);
        assertEquals(1, GameData.expMultiplier);
        assertEquals(1, GameScreen.bonusF);
        assertTrue(GameScreen.canMorph);
        assertEquals(level, hero.level);
        // Locks entries 2 and 3 again for the tests that follow.
        GameScreen.bonusF = 0;
    }

    @Test
    public void b_storeBuyGold() {
        shopTo(5);
        Play.tap(Play.FIRE);
        // With no money the buy fails, which leads the store on to the buy-gold offer in state 7.
        g().player.money = 0;
        Play.tap(Play.FIRE); // category 0
        Play.tap(Play.FIRE); // first item
        Play.tap(Play.DOWN);
        Play.tap(Play.FIRE); // buy
        assertEquals(5, i("storeState"));
        Play.tap(Play.FIRE);
        assertEquals(6, i("storeState"));
        assertEquals(((String[]) f("messages"))[1], f("message"));
        Play.tap(Play.FIRE);
        assertEquals(7, i("storeState"));
        assertEquals(0, sends);
        Play.tap(Play.FIRE);
        sentOnce("01");
        assertEquals(6, i("storeState"));
        assertEquals(FAILED, f("message"));
        assertEquals(0, g().player.money);
        // Restored so that f_ can expect exactly 500 + 9999.
        g().player.money = 500;
        toMap();
    }

    @Test
    public void c_lockpicking() {
        Sprite chest = stand(8);
        Play.tap(Play.FIRE);
        assertEquals(3, GameScreen.cursor);
        Play.tap(Play.FIRE);
        assertEquals(7, GameScreen.cursor); // yes / no
        assertEquals(0, sends);
        Play.tap(Play.LEFT_SOFT);
        sentOnce("08");
        assertEquals("机会失去了就", f("message4"));
        assertFalse(GameScreen.flagD);
        toMap();
        // An animState of 0 shows the chest stayed closed after the failed send.
        assertEquals(0, chest.animState);
    }

    @Test
    public void d_monsterClearing() {
        // the shipped settings start with the function open (soundOn true), which hides the offer
        GameScreen.soundOn = false;
        // The digit key '9' on the map opens this offer directly.
        Play.tap('9');
        assertEquals(7, GameScreen.cursor);
        assertEquals(0, sends);
        Play.tap(Play.LEFT_SOFT);
        sentOnce("17");
        assertEquals("机会失去了就", f("message4"));
        assertFalse(GameScreen.soundOn);
        toMap();
        GameScreen.soundOn = true;
    }

    @Test
    public void e_stoneBreaking() {
        stand(10);
        // Sprite 10 is the door to map 1; the map change can take up to 15 seconds.
        Play.waitFor("map 1", new Play.Check() { public boolean ok() { return ((Profile) f("canvasHost")).mapId == 1 && GameScreen.gameState == 3; } }, 15000);
        Play.frames(5);
        stand(5);
        // Fire pages through the talk until cursor 27, then four taps down select the
        // stone-breaking option.
        for (int n = 0; n < 20 && GameScreen.cursor != 27; n++) Play.tap(Play.FIRE);
        for (int n = 0; n < 4; n++) Play.tap(Play.DOWN);
        Play.tap(Play.FIRE);
        assertEquals(7, GameScreen.cursor);
        Play.tap(Play.LEFT_SOFT);
        assertEquals(36, GameScreen.cursor);
        assertEquals(0, sends);
        Play.tap(Play.FIRE);
        sentOnce("07");
        assertEquals(36, GameScreen.cursor);
        assertEquals(0, GameConfig.values[3]);
        assertEquals(0, GameScreen.gemCount2);
        Play.tap(Play.RIGHT_SOFT);
        assertEquals(0, GameScreen.cursor);
        toMap();
    }

    @Test
    public void f_paidOfferGrantsOnce() {
        paid = true;
        int jade = GameScreen.jadeCount;
        Play.holdUntil(Play.RIGHT_SOFT, new Play.Check() { public boolean ok() { return GameScreen.gameState == 8; } });
        shopTo(0);
        Play.tap(Play.FIRE);
        Play.tap(Play.FIRE);
        sentOnce("01");
        // A successful send adds 9999 money and jadeBonus jade.
        assertEquals(500 + 9999, g().player.money);
        assertEquals(jade + GameData.jadeBonus, GameScreen.jadeCount);
        assertEquals(GameScreen.purchaseResults[0], GameScreen.resultMessage);
        Play.tap(Play.FIRE);
        Play.frames(3);
        // Closing the result and three more frames must neither send again nor pay out a second
        // time.
        assertEquals(0, sends);
        assertEquals(500 + 9999, g().player.money);
    }
}
