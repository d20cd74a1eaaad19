import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The sprites of the current map: loading, the per-frame step, drawing and the map change a
 * door asks for.
 */
public class Profile {
    /** Chests taken, one bit per chest, per map id. */
    public static int[] pickupFlags = new int[64];
    public Menu map;
    public Sprite[] sprites = new Sprite[0];
    public int spriteCount;
    public int mapId;
    /** Entry point for the next load. */
    public int spawnId;
    /** Player animation state after the next load. */
    public int entryState;
    /** A door asked for another map. */
    public boolean changePending;
    /** Pickup bits of the current map (pickupFlags[mapId] when it was loaded). */
    public int pickupBits;
    private String[] texts;
    // the shared sheets of "/a" and the sprite type each one serves (0xFF: every other type)
    private int[] sheetTypes = new int[0];
    private SpriteSheet[] sheets = new SpriteSheet[0];
    // x, y of every entry point of the map
    private short[] entries = new short[0];
    // the next load comes from a door: place the player on its entry point
    private boolean fromDoor;
    private int[] order = new int[0];

    public Profile(Menu map, String[] texts) {
        this.map = map;
        this.texts = texts;
    }

    /** Drops the old map's sprites; the sheets stay, every map shares them. */
    public void release() {
        sprites = new Sprite[0];
        spriteCount = 0;
    }

    public void save() {
        changePending = false;
    }

    public void commit() {
        release();
    }

    public void flush() {
        save();
    }

    /**
     * Reads the sheet table base (first load only): u1 count, then per sheet u1 sprite type and
     * a SpriteSheet.readHeader stream.
     */
    public void loadSheetTable(String base, boolean first) throws IOException {
        if (!first && sheets.length > 0) {
            return;
        }
        DataInputStream in = new DataInputStream(base.getClass().getResourceAsStream(base));
        int count = in.readUnsignedByte();
        int[] types = new int[count];
        SpriteSheet[] list = new SpriteSheet[count];
        for (int i = 0; i < count; i++) {
            types[i] = in.readUnsignedByte();
            list[i] = new SpriteSheet(texts);
            list[i].readHeader(in);
        }
        in.close();
        sheetTypes = types;
        sheets = list;
    }

    /**
     * Reads base + id: s2 count, that many sprite records (Sprite.load), then s2 entry count and
     * per entry s2 x, s2 y.
     */
    public void loadEvents(String base, int id) throws IOException {
        mapId = id;
        pickupBits = pickupFlags[id];
        String path = base + id;
        DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
        Sprite[] list = new Sprite[in.readShort()];
        for (int i = 0; i < list.length; i++) {
            list[i] = new Sprite(this, texts);
            list[i].load(in, i);
            list[i].sheet = sheetFor(list[i].type);
        }
        short[] points = new short[in.readShort() * 2];
        for (int i = 0; i < points.length; i++) {
            points[i] = in.readShort();
        }
        in.close();
        sprites = list;
        spriteCount = list.length;
        entries = points;
    }

    private SpriteSheet sheetFor(int type) {
        SpriteSheet sheet = null;
        for (int i = 0; i < sheets.length; i++) {
            if (sheetTypes[i] == type) {
                return sheets[i];
            }
            if (sheetTypes[i] == 0xFF || sheet == null) {
                sheet = sheets[i];
            }
        }
        return sheet;
    }

    /** After a load: first frames; a map reached through a door puts the player on its entry. */
    public void initActors() {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].setFrame(sprites[i].animState, true);
        }
        spriteCount = sprites.length;
        if (fromDoor) {
            fromDoor = false;
            int[] position = entryPosition(spawnId);
            Sprite.player.x = position[0];
            Sprite.player.y = position[1];
            Sprite.player.setFrame(entryState, false);
        }
    }

    public void initEvents() {
        // nothing left to set up: the sprites and entry points are complete after the load
    }

    public int[] entryPosition(int entry) {
        return new int[] { entries[entry * 2], entries[entry * 2 + 1] };
    }

    /**
     * One step of the map. The sprite whose tick raised an encounter goes to
     * Sprite.encounterSpriteIndex, so it idles after the battle. A door's request becomes the map change
     * through the level loader (state 2) once the game is back on the map.
     */
    public void updateSprites() {
        int raised = -1;
        for (int i = 0; i < sprites.length; i++) {
            Sprite sprite = sprites[i];
            if (sprite.active) {
                boolean pending = Sprite.encounterPending;
                sprite.tick();
                if (!pending && Sprite.encounterPending) {
                    raised = i;
                }
                sprite.update();
                sprite.advanceFrame();
            }
        }
        if (raised != -1) {
            Sprite.encounterSpriteIndex = raised;
        }
        if (changePending && GameScreen.gameState == 3) {
            changePending = false;
            fromDoor = true;
            GameScreen.instance.level = mapId;
            GameScreen.instance.changeState(2);
        }
    }

    /** Draws the active sprites, lowest y first. */
    public void drawActiveSprites(boolean b) {
        if (order.length < sprites.length) {
            order = new int[sprites.length];
        }
        int count = 0;
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i].active) {
                int j = count++;
                while (j > 0 && sprites[order[j - 1]].y > sprites[i].y) {
                    order[j] = order[j - 1];
                    j--;
                }
                order[j] = i;
            }
        }
        for (int i = 0; i < count; i++) {
            sprites[order[i]].drawAt(GameScreen.renderer, map.scrollX, map.scrollY);
        }
    }

    /** Before a battle: every sprite stops. */
    public void stopSprites() {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].dx = 0;
            sprites[i].dy = 0;
        }
    }

    /** After a battle or a load: the camera on the player again. */
    public void resetView() {
        map.update(true);
    }

    public static void writeProfile(DataOutputStream out) throws IOException {
        out.writeShort(pickupFlags.length);
        for (int i = 0; i < pickupFlags.length; i++) {
            out.writeInt(pickupFlags[i]);
        }
    }

    public static void readProfile(DataInputStream in) throws IOException {
        pickupFlags = new int[in.readShort()];
        for (int i = 0; i < pickupFlags.length; i++) {
            pickupFlags[i] = in.readInt();
        }
    }

    /** New game: no chest taken. */
    public static void reset() {
        pickupFlags = new int[pickupFlags.length];
    }
}
