import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile map of the current map: collision cells, tile graphics and the camera over them.
 */
public class Menu {
    /** Sprite the camera follows. */
    public static Sprite player;
    public static boolean shaking = false;
    public static int shakePower = 0;
    /** 1: the shake weakens by one every drawn frame and stops at 0; 0: it lasts until stopped. */
    public static int shakeMode = 0;
    /** Camera bound to the player; cleared during the scripted camera tour. */
    public static boolean locked = true;
    public int columns;
    public int rows;
    public int tileWidth;
    public int tileHeight;
    public int width;
    public int height;
    /** Collision code of every cell, row-major. */
    public byte[] tiles;
    public boolean entryFlag;
    /** View origin in map pixels; negative when the map is smaller than the screen. */
    public int scrollX;
    public int scrollY;
    /** Map point a scripted scroll centres on. */
    public int targetX;
    public int targetY;
    public boolean scrolling;
    public boolean smooth;
    public boolean flipped;
    public boolean busy;
    public boolean visible;
    public boolean needsRefresh;
    private KeyInput renderer;
    private String[] texts;
    private int tileset;
    // graphic tile of every cell, row-major: the n-th tile of the tileset image
    private byte[] cells;
    private Image image;

    public Menu(KeyInput renderer, String[] texts) {
        this.renderer = renderer;
        this.texts = texts;
    }

    /**
     * With follow, centres the camera on the player while locked; otherwise moves a scripted
     * scroll toward its target (8 px per frame when smooth) and clears scrolling on arrival.
     */
    public void update(boolean follow) {
        if (follow) {
            if (locked) {
                centre();
            }
        } else if (scrolling) {
            int x = viewX(targetX);
            int y = viewY(targetY);
            if (smooth) {
                scrollX = (scrollX < x) ? Math.min(scrollX + 8, x) : Math.max(scrollX - 8, x);
                scrollY = (scrollY < y) ? Math.min(scrollY + 8, y) : Math.max(scrollY - 8, y);
            } else {
                scrollX = x;
                scrollY = y;
            }
            if (scrollX == x && scrollY == y) {
                scrolling = false;
            }
        }
    }

    private void centre() {
        if (player != null) {
            scrollX = viewX(player.x);
            scrollY = viewY(player.y);
        }
    }

    private int viewX(int x) {
        if (width < 240) {
            return (width - 240) / 2;
        }
        return Math.max(0, Math.min(x - 120, width - 240));
    }

    private int viewY(int y) {
        if (height < 320) {
            return (height - 320) / 2;
        }
        return Math.max(0, Math.min(y - 160, height - 320));
    }

    /**
     * Draws the visible tiles on the renderer's buffer, shifted while the screen shakes.
     */
    public void drawTiles() {
        Graphics g = renderer.buffer;
        int shakeX = 0;
        int shakeY = 0;
        if (shaking) {
            shakeX = GameData.randomInt(-shakePower, shakePower);
            shakeY = GameData.randomInt(-shakePower, shakePower);
            if (shakeMode == 1 && --shakePower <= 0) {
                shakePower = 0;
                shaking = false;
            }
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (image == null || cells == null) {
            return;
        }
        int left = scrollX - shakeX;
        int top = scrollY - shakeY;
        int perRow = Math.max(1, image.getWidth() / tileWidth);
        int firstColumn = Math.max(0, left / tileWidth - 1);
        int lastColumn = Math.min(columns - 1, (left + 240) / tileWidth + 1);
        int firstRow = Math.max(0, top / tileHeight - 1);
        int lastRow = Math.min(rows - 1, (top + 320) / tileHeight + 1);
        for (int r = firstRow; r <= lastRow; r++) {
            for (int c = firstColumn; c <= lastColumn; c++) {
                int tile = cells[r * columns + c] & 0xFF;
                int x = c * tileWidth - left;
                int y = r * tileHeight - top;
                g.setClip(x, y, tileWidth, tileHeight);
                g.drawImage(image, x - (tile % perRow) * tileWidth, y - (tile / perRow) * tileHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, 0, 240, 320);
    }

    /** Drops the old map. */
    public void clear(boolean all) {
        tiles = null;
        cells = null;
        image = null;
    }

    /**
     * Reads base + id: s2 columns, s2 rows, s2 tile width, s2 tile height, u2 tileset (index of
     * the image name in the /z names), columns*rows collision codes, columns*rows graphic tiles.
     */
    public void load(String base, int id) throws IOException {
        String path = base + id;
        DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
        columns = in.readShort();
        rows = in.readShort();
        tileWidth = in.readShort();
        tileHeight = in.readShort();
        tileset = in.readUnsignedShort();
        width = columns * tileWidth;
        height = rows * tileHeight;
        tiles = new byte[columns * rows];
        in.readFully(tiles);
        cells = new byte[columns * rows];
        in.readFully(cells);
        in.close();
    }

    /** After a load: loads the tileset image and centres the camera on the player. */
    public void setOpen(boolean show) {
        if (cells != null && image == null) {
            image = GameData.loadImage("/" + texts[tileset]);
        }
        centre();
        visible = show;
    }

    /** After a battle: as setOpen. */
    public void showPage(boolean show) {
        setOpen(show);
    }
}
