import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 13: the goods store, opened by NPC1's "yes" and by the portable shop of the right soft key. */
@RunWith(Phone.class)
public class StoreTest {
    static GameScreen g() { return GameScreen.instance; }
    static int i(String n) { return ((Integer) Play.get(g(), n)).intValue(); }
    static int count(short[] ids, short[] counts, int id) {
        for (int k = 0; k < ids.length; k++) if (ids[k] == id) return counts[k];
        return 0;
    }
    static int goods(int id) { return count(g().player.itemIds, g().player.itemCounts, id); }
    static Object message() { return Play.get(g(), "message"); }

    /** From the list: the second item, its details, quantity 1, bought. */
    static void buyOneOfTheSecondItem() {
        Play.tap(Play.FIRE);
        Play.tap(Play.DOWN);
        Play.tap(Play.FIRE);
        Play.tap(Play.FIRE);
    }

    /** NPC1: welcome panel, list of shop 2 (goods), details, quantity 3, bought with money. */
    @Test
    public void a_npcStoreBuysWithMoney() {
        Play.newGame();
        Profile w = (Profile) Play.get(g(), "canvasHost");
        Sprite.player.x = w.sprites[4].x;
        Sprite.player.y = w.sprites[4].y + 20;
        for (int k = 0; k < 20 && !(GameScreen.gameState == 8 && GameScreen.cursor == 0); k++) Play.tap(Play.FIRE);
        assertEquals(Boolean.TRUE, Play.get(g(), "welcomeMode"));
        assertEquals(2, GameScreen.shopId);
        assertEquals(1, GameScreen.shopType);
        Play.tap(Play.FIRE);
        assertEquals(1, i("storeState"));
        Play.tap(Play.FIRE);
        Play.tap(Play.FIRE);
        assertEquals(3, i("storeState"));
        Play.tap(Play.FIRE);
        Play.tap(Play.DOWN);
        Play.tap(Play.FIRE);
        Play.tap(Play.RIGHT);
        Play.tap(Play.RIGHT);
        assertEquals(3, i("buyCount"));
        Play.tap(Play.FIRE);
        assertEquals("购买成功", message());
        assertEquals(470, g().player.money);
        assertEquals(6, goods(0));
        Play.tap(Play.FIRE);
        assertEquals(1, i("storeState"));
    }

    /** Too little money: nothing bought, money kept, then the buy-gold offer (left by back). */
    @Test
    public void b_tooLittleMoneyIsRefused() {
        g().player.money = 5;
        buyOneOfTheSecondItem();
        assertEquals("您的银两不足", message());
        assertEquals(5, g().player.money);
        assertEquals(6, goods(0));
        Play.tap(Play.FIRE);
        assertEquals(7, i("storeState"));
        Play.tap(Play.RIGHT_SOFT);
        Play.tap(Play.RIGHT_SOFT);
        Play.tap(Play.RIGHT_SOFT);
        assertEquals(1, i("storeState"));
    }

    /** The quantity stops at what the bag still takes; a full bag refuses the buy. */
    @Test
    public void c_fullBagIsRefused() {
        g().player.money = 500;
        g().player.addItems(0, 90);
        Play.tap(Play.FIRE);
        Play.tap(Play.DOWN);
        Play.tap(Play.FIRE);
        for (int k = 0; k < 5; k++) Play.tap(Play.RIGHT);
        assertEquals(3, i("buyCount"));
        Play.tap(Play.RIGHT_SOFT);
        g().player.addItems(0, 9);
        Play.tap(Play.FIRE);
        assertEquals("该物品数量已满", message());
        assertEquals(500, g().player.money);
        assertEquals(99, goods(0));
        Play.tap(Play.FIRE);
        Play.tap(Play.RIGHT_SOFT);
        Play.click(Play.RIGHT_SOFT);
        assertEquals(3, GameScreen.gameState);
    }

    /** Right soft key, shop menu entry 5: category menu, equipment bought. */
    @Test
    public void d_portableShopSellsEquipment() {
        Play.mapKey(Play.RIGHT_SOFT);
        Play.tap(Play.DOWN);
        Play.tap(Play.DOWN);
        Play.tap(Play.DOWN);
        Play.tap(Play.FIRE);
        assertEquals(Boolean.FALSE, Play.get(g(), "welcomeMode"));
        Play.tap(Play.FIRE);
        assertEquals(0, GameScreen.shopType);
        buyOneOfTheSecondItem();
        assertEquals("购买成功", message());
        assertEquals(450, g().player.money);
        assertEquals(2, count(g().player.equipIds, g().player.equipCounts, 0));
        // discount mode 1: the 70% price the list shows is charged
        ((Hero[]) Play.get(g(), "heroes"))[GameScreen.heroIndex].discountMode = 1;
        Play.tap(Play.FIRE);
        buyOneOfTheSecondItem();
        assertEquals("购买成功", message());
        assertEquals(415, g().player.money);
    }
}
