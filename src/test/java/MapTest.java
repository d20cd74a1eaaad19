import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Jobs 4, 5 and 7 on the first map: walking, doors, chests. Methods run in order on one game. */
@RunWith(Phone.class)
public class MapTest {
    static Profile world() {
        return (Profile) Play.get(GameScreen.instance, "canvasHost");
    }

    static int anim(Sprite s) {
        return ((Integer) Play.get(s, "animState")).intValue();
    }

    /** Holds key until the player's x (axis 0) or y reaches to, or the game leaves the map. */
    static void walk(int key, final int axis, final int to) {
        final int from = axis == 0 ? Sprite.player.x : Sprite.player.y;
        GameScreen.renderer.keyPressed(key);
        try {
            Play.waitFor("the player at " + to, new Play.Check() { public boolean ok() {
                int v = axis == 0 ? Sprite.player.x : Sprite.player.y;
                return GameScreen.gameState != 3 || (to >= from ? v >= to : v <= to);
            } }, 8000);
        } finally {
            GameScreen.renderer.keyReleased(key);
        }
        Play.frames(3);
    }

    static void assertCamera() {
        Menu map = world().map;
        assertEquals(Math.max(0, Math.min(Sprite.player.x - 120, map.width - 240)), map.scrollX);
        assertEquals(Math.max(0, Math.min(Sprite.player.y - 160, map.height - 320)), map.scrollY);
    }

    /** Job 4: each direction moves only along its axis and faces it; the follower trails three steps behind; the camera follows. */
    @Test
    public void a_walkFourDirections() {
        Play.newGame();
        Sprite p = Sprite.player, follower = world().sprites[1];
        assertSame(p, follower.target);
        int[][] moves = { { Play.DOWN, 1, 200, 1, 0, -24 }, { Play.RIGHT, 0, 200, 3, -24, 0 }, { Play.UP, 1, 120, 0, 0, 24 }, { Play.LEFT, 0, 120, 2, 24, 0 } };
        for (int i = 0; i < moves.length; i++) {
            int[] m = moves[i];
            int other = m[1] == 0 ? p.y : p.x;
            walk(m[0], m[1], m[2]);
            assertEquals(3, GameScreen.gameState);
            assertEquals(other, m[1] == 0 ? p.y : p.x);
            assertEquals(m[3], Sprite.facing);
            assertEquals(m[3], anim(p)); // standing frame of that direction
            assertEquals(p.x + m[4], follower.x);
            assertEquals(p.y + m[5], follower.y);
            assertCamera();
        }
    }

    /** Tile collision: the border and an inner wall cell refuse the step. */
    @Test
    public void b_wallCellRefusesTheStep() {
        walk(Play.DOWN, 1, 264); // the row of the inner wall (cells 7 and 8 of row 8)
        int y = Sprite.player.y;
        walk(Play.RIGHT, 0, 7 * 32 - 4 - 1); // hitbox ends one pixel before the wall cell
        Play.hold(Play.RIGHT, 600);
        Play.frames(3);
        assertEquals(7 * 32 - 4 - 1, Sprite.player.x);
        assertEquals(y, Sprite.player.y);
        walk(Play.UP, 1, 32 + 8); // top border row
        Play.hold(Play.UP, 600);
        Play.frames(3);
        assertEquals(32 + 8, Sprite.player.y);
    }

    /** Job 7: a goods chest (type 15) and an equipment chest (type 16) give once; a taken chest and a locked one give nothing. */
    @Test
    public void c_chests() {
        Group party = Group.current;
        walk(Play.DOWN, 1, 104);
        walk(Play.RIGHT, 0, 288);
        int goods = party.itemCounts[0];
        Play.tap(Play.FIRE);
        assertEquals(17, GameScreen.gameState);
        assertEquals("获取" + GameScreen.itemNames[0], Play.get(GameScreen.instance, "message4"));
        assertEquals(goods + 1, party.itemCounts[0]);
        assertEquals(1, Profile.pickupFlags[0]);
        assertEquals(1, anim(world().sprites[5]));
        Play.waitState(3);
        Play.tap(Play.FIRE); // taken: "empty"
        assertEquals(9, GameScreen.gameState);
        assertEquals(4, ((Integer) Play.get(GameConfig.class, "script")).intValue());
        Play.waitState(3);
        assertEquals(0, GameConfig.values[9]);
        assertEquals(goods + 1, party.itemCounts[0]);

        int equips = party.equipIds.length;
        walk(Play.RIGHT, 0, 352);
        Play.tap(Play.FIRE);
        assertEquals("获取" + GameScreen.equipNames[1], Play.get(GameScreen.instance, "message4"));
        assertEquals(equips + 1, party.equipIds.length);
        assertEquals(1, party.equipIds[equips]);
        assertEquals(3, Profile.pickupFlags[0]);
        Play.waitState(3);

        // locked chest [0,1,3,2] without the lockpicking skill: "locked", the offer declined
        walk(Play.LEFT, 0, 64);
        walk(Play.DOWN, 1, 216);
        int items = party.itemIds.length;
        Play.tap(Play.FIRE);
        assertEquals(9, GameScreen.gameState);
        Play.waitFor("the lockpicking question", new Play.Check() { public boolean ok() { return GameScreen.cursor == 7; } }, 5000);
        assertEquals(1, GameConfig.values[9]);
        Play.tap(Play.RIGHT_SOFT);
        Play.waitState(3);
        assertEquals(items, party.itemIds.length);
        assertEquals(3, Profile.pickupFlags[0]);
        assertEquals(0, anim(world().sprites[8]));
    }

    /** Job 5: a door leads to the other map's entry with the party and camera; its door leads back, where taken chests stay taken. */
    @Test
    public void d_doorToTheOtherMapAndBack() {
        walk(Play.DOWN, 1, 440);
        walk(Play.RIGHT, 0, 256);
        walk(Play.DOWN, 1, 480);
        Play.waitState(3);
        Play.frames(3);
        Profile w = world();
        assertEquals(1, w.mapId);
        assertEquals(160, Sprite.player.x);
        assertEquals(112, Sprite.player.y);
        assertSame(Sprite.player, w.sprites[1].target);
        assertEquals(160, w.sprites[1].x);
        assertEquals(112, w.sprites[1].y);
        assertCamera();

        walk(Play.UP, 1, 40);
        Play.waitState(3);
        Play.frames(3);
        w = world();
        assertEquals(0, w.mapId);
        assertEquals(256, Sprite.player.x);
        assertEquals(416, Sprite.player.y);
        assertEquals(3, Profile.pickupFlags[0]);
        assertEquals(1, anim(w.sprites[5]));
        assertEquals(1, anim(w.sprites[6]));
        assertEquals(0, anim(w.sprites[8]));
        assertCamera();
    }

    /** Job 5: the level-gated door shows its dialog and refuses below level 2, and lets a level-2 leader through. */
    @Test
    public void e_gatedDoor() {
        walk(Play.RIGHT, 0, 448);
        walk(Play.DOWN, 1, 480);
        assertEquals(9, GameScreen.gameState);
        assertEquals(3, ((Integer) Play.get(GameConfig.class, "script")).intValue());
        Play.waitState(3);
        assertEquals(0, world().mapId);
        assertEquals(408, Sprite.player.y); // put back by the dialog

        Group.current.members[0].level = 2;
        walk(Play.DOWN, 1, 480);
        Play.waitState(3);
        Play.frames(3);
        assertEquals(1, world().mapId);
        assertEquals(544, Sprite.player.x);
        assertEquals(384, Sprite.player.y);
    }

    /**
     * Job 4, sprite drawing: a piece with its own mirror flag stands at its offset, and a
     * whole-frame flip mirrors that offset and moves the piece back by its width.
     */
    @Test
    public void f_mirroredPiecePlacement() {
        SpriteSheet sheet = new SpriteSheet(new String[0]);
        sheet.image = javax.microedition.lcdui.Image.createImage(20, 10);
        Play.set(sheet, "width", Short.valueOf((short) 20));
        Play.set(sheet, "height", Short.valueOf((short) 10));
        Play.set(sheet, "rects", new short[] { 0, 0, 20, 10 });
        sheet.frames = new short[][] { { 0, 1, 30, 40 } }; // rect 0, mirrored, at (30, 40)
        KeyInput k = new KeyInput(null);
        javax.microedition.lcdui.Image screen = (javax.microedition.lcdui.Image) Play.get(k, "image");
        int[] row = new int[240];
        k.buffer.setColor(0);
        k.buffer.fillRect(0, 0, 240, 320);
        sheet.paintFrameSimple(k, 100, 100, false, false, 0);
        screen.getRGB(row, 0, 240, 0, 145, 240, 1);
        assertEquals(0xffffff, row[130] & 0xffffff);
        assertEquals(0, row[129] & 0xffffff);
        k.buffer.fillRect(0, 0, 240, 320);
        sheet.paintFrame(k, 100, 100, true, false, 0);
        screen.getRGB(row, 0, 240, 0, 145, 240, 1);
        assertEquals(0xffffff, row[50] & 0xffffff);
        assertEquals(0, row[70] & 0xffffff);
    }
}
