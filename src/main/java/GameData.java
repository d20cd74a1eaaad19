import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Images, text, small helpers, music, the SMS send, save checksums and the game tables.
 * Static members only.
 */
public class GameData {

    // ---- images ----

    // x ends of the short white lines of the title backdrop, moved by tickBackdrop.
    public static int[] waveOffsets = {0, 24};
    private static int wavePhase;

    // ---- text ----

    public static int defaultTextColor = 16766976;
    // Face colour of the next drawText.
    public static int textColor = 16766976;
    // Colour codes: never drawn, they switch the colour; [3] starts a quoted name.
    public static char[] specialChars = {'W', 'G', 'B', 'R'};
    public static int[] charColors = {0xFFFFFF, 0x00FF00, 16766976, 0xFF0000};

    // ---- helpers ----

    private static Random rng = new Random();

    // ---- music ----

    public static boolean musicOn = false;
    // Current track: 0 maps, 1 battle and title menu, 2 maps 19..29 and 44, 3 opening story.
    public static int musicTrack = 0;
    private static Player player;
    private static int playing = -1;

    // ---- SMS ----

    // Per-purchase progress, by purchase index.
    public static byte[] smsProgress = new byte[16];
    public static String smsTitle = "";
    public static String smsText = "";
    // Messages per purchase.
    public static int smsCount = 2;
    public static boolean altLayout = false;
    public static String smsNotice = "|是否发送短信？";
    public static String[] priceTexts = {"两元购买20颗灵玉，可变身使用，需发送1条免费1条付费短信，共2条，"};
    public static boolean smsActive = false;
    public static int jadeBonus = 10;
    public static int[] jadeAmounts = {20};
    public static String[] links = {"http://localhost/"};

    // ---- save support ----

    // Raw bytes of "cz3s" record 1: the persisted smsProgress.
    public static byte[] saveRecord = smsProgress;
    // Settings bytes 6 and 7: tier of the double-exp offer and its multiplier.
    public static int expTier = 0;
    public static int expMultiplier = 1;

    // ---- game tables ----

    // Exp to the next level; length - 1 is the top level.
    public static int[] expTable;
    // [hero kind][level]: skill learned on reaching that level, -1 = none.
    public static int[][] levelSkills;
    public static String[] expTierTexts = {"，当前为普通经验。", "，当前已是双倍经验。", "已经享有双倍经验！"};
    public static short[] shopIds = {0, 3};
    // Row 2k: ids sold by shop k (row 0 equipment, rows 2 and 4 goods).
    public static short[][] shopLists = {{0, 1, 2, 3}, {}, {0, 1, 3}, {}, {0, 1, 3, 4}};
    public static int[] priceRates = {100};
    public static int priceIndex = 0;
    public static int upgradeCost = 1000;
    public static int[] heroKinds = {};
    public static int[] monsterKinds = {};
    public static String[] loadingTips = {"提示：左软键打开角色菜单，右软键打开随身商店。"};
    public static String[] mapNames = {"村口", "山道"};
    public static short[] specialMaps = {};
    public static short[] restrictedMaps = {};
    public static short[] fixedPartyMaps = {};
    public static short[] clearedStages = {};
    public static int[] stateTable = {3, 3};
    public static int startLevel = 0;
    public static int returnX = 64;
    public static int returnY = 96;
    public static int[] levelSheetIds = {1, 1};
    public static short[] readyLevels = {};
    // Random-encounter table: troop ids, row 0 is used.
    public static short[][] encounterTable = {{0}};
    // /md record ids of each troop, by troop id.
    public static short[][] troopTable = {{0}, {0, 0}};
    public static String[] guideTexts = {"四处走走，和村口的老人谈一谈。"};
    public static String transformHint = "是否消耗1颗灵玉变身？";
    public static String revertHint = "是否解除变身？";
    public static short[] transformData = {1};
    public static String[][] noteTitles = {{"操作说明"}};
    public static String[] noteTexts = {"方向键或2、4、6、8键移动，5键确定、对话、开启宝箱，左软键确定或打开角色菜单，右软键返回或打开随身商店。"};
    public static int bookLimit = 2;
    public static int skillLevels = 1;
    public static String choiceSuffix = "|左软键：是  右软键：否";
    public static String upgradeDoneText = "升级成功！";
    public static String noMoneyText = "金钱不足！";
    public static String cannotUpgradeText = "该物品无法升级！";
    public static int nextState;
    public static boolean shakeEnabled = true;

    static {
        expTable = new int[81];
        expTable[0] = 100;
        for (int i = 1; i < expTable.length; i++) {
            expTable[i] = 100 * i;
        }
        levelSkills = new int[2][expTable.length + 1];
        for (int i = 0; i < levelSkills.length; i++) {
            for (int j = 0; j < levelSkills[i].length; j++) {
                levelSkills[i][j] = -1;
            }
        }
        levelSkills[0][2] = 2;
        levelSkills[1][2] = 3;
    }

    public static void init() {
        rng = new Random(System.currentTimeMillis());
        textColor = defaultTextColor;
    }

    public static void resetState() {
        textColor = defaultTextColor;
    }

    // ---- images ----

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println(path);
            return null;
        }
    }

    public static Image loadBinImage(int variant, String name) {
        if (!name.startsWith("/")) {
            name = "/" + name;
        }
        return loadImage(name);
    }

    public static Image loadFlippedImage(int transform, String path) {
        Image img = loadImage(path);
        if (img == null) {
            return null;
        }
        return Image.createImage(img, 0, 0, img.getWidth(), img.getHeight(), transform);
    }

    public static void tickBackdrop() {
        wavePhase++;
        for (int i = 0; i < waveOffsets.length; i++) {
            waveOffsets[i] += 2;
        }
        if (waveOffsets[0] >= 240) {
            int span = waveOffsets[waveOffsets.length - 1] - waveOffsets[0];
            for (int i = 0; i < waveOffsets.length; i++) {
                waveOffsets[i] -= 240 + span;
            }
        }
    }

    /**
     * Redraws the region (sx, sy, w, h) of img at (dx, dy) one row at a time, each row shifted
     * sideways by a wave of amplitude amp (amp 1 = 10 px); mirror draws the rows bottom up.
     */
    public static void drawWavyBackdrop(Graphics g, Image img, boolean mirror, float amp, int sx, int sy, int w, int h, int dx, int dy) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        for (int r = 0; r < h; r++) {
            int row = mirror ? sy + h - 1 - r : sy + r;
            int shift = (int) (Math.sin((wavePhase + r) / 4.0) * amp * 10);
            g.setClip(cx, cy, cw, ch);
            g.clipRect(dx, dy + r, w, 1);
            g.drawImage(img, dx - sx + shift, dy + r - row, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(cx, cy, cw, ch);
    }

    // ---- text ----

    /** Draws s with textColor as face and the Graphics' current colour as a 1-px outline. */
    public static void drawText(Graphics g, String s, int x, int y, int anchor) {
        int outlineColor = g.getColor();
        if ((outlineColor & 0xFFFFFF) != (textColor & 0xFFFFFF)) {
            g.drawString(s, x - 1, y, anchor);
            g.drawString(s, x + 1, y, anchor);
            g.drawString(s, x, y - 1, anchor);
            g.drawString(s, x, y + 1, anchor);
        }
        g.setColor(textColor);
        g.drawString(s, x, y, anchor);
        g.setColor(outlineColor);
    }

    /** Greedy break by width; '|' and '\n' force a break; colour codes take no width. */
    public static String[] wrapText(String text, int widthPx) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '|' || c == '\n') {
                lines.addElement(line.toString());
                line = new StringBuffer();
                lineWidth = 0;
                continue;
            }
            if (indexOfChar(c) != -1) {
                line.append(c);
                continue;
            }
            int charWidth = KeyInput.font.stringWidth(String.valueOf(c));
            if (lineWidth + charWidth > widthPx && lineWidth > 0) {
                lines.addElement(line.toString());
                line = new StringBuffer();
                lineWidth = 0;
            }
            line.append(c);
            lineWidth += charWidth;
        }
        if (line.length() > 0 || lines.size() == 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static int indexOfChar(char c) {
        for (int i = 0; i < specialChars.length; i++) {
            if (specialChars[i] == c) {
                return i;
            }
        }
        return -1;
    }

    /** '0'..'9' give 0..9, '/' (and anything else) gives 10. */
    public static int[] toDigits(String s) {
        int[] digits = new int[s.length()];
        for (int i = 0; i < digits.length; i++) {
            char c = s.charAt(i);
            digits[i] = c >= '0' && c <= '9' ? c - '0' : 10;
        }
        return digits;
    }

    // ---- helpers ----

    /** Both ends inclusive; max below min gives min. */
    public static int randomInt(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + rng.nextInt(max - min + 1);
    }

    public static int clamp(int v, int min, int max) {
        if (v < min) {
            return min;
        }
        if (v > max) {
            return max;
        }
        return v;
    }

    public static void copyArray(Object src, int sp, Object dst, int dp, int n) {
        System.arraycopy(src, sp, dst, dp, n);
    }

    public static boolean contains(int v, short[] table) {
        for (int i = 0; i < table.length; i++) {
            if (table[i] == v) {
                return true;
            }
        }
        return false;
    }

    public static boolean intersects(int l1, int t1, int r1, int b1, int l2, int t2, int r2, int b2) {
        return l1 <= r2 && l2 <= r1 && t1 <= b2 && t2 <= b1;
    }

    public static void gcAndSleep(int ms) {
        System.gc();
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** The /md record ids to load for a troop; duplicates dropped when distinct. */
    public static short[] collectIds(short[] ids, boolean distinct) {
        short[] list = new short[ids.length];
        int n = 0;
        for (int i = 0; i < ids.length; i++) {
            boolean seen = false;
            for (int j = 0; distinct && j < n; j++) {
                if (list[j] == ids[i]) {
                    seen = true;
                }
            }
            if (!seen) {
                list[n++] = ids[i];
            }
        }
        short[] result = new short[n];
        System.arraycopy(list, 0, result, 0, n);
        return result;
    }

    // ---- music ----

    /** Starts /music<track>.mid looping; a missing file is silence. */
    public static void playTrack(int track) {
        if (!musicOn || track == playing) {
            return;
        }
        stopMusic();
        playing = track;
        InputStream in = GameData.class.getResourceAsStream("/music" + track + ".mid");
        if (in == null) {
            return;
        }
        try {
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.prefetch();
            player.setLoopCount(-1);
            player.start();
        } catch (Exception e) {
            if (player != null) {
                player.close();
                player = null;
            }
        }
    }

    public static void stopMusic() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
            player.close();
            player = null;
        }
        playing = -1;
    }

    public static void setMusicTrack(int track) {
        musicTrack = track;
        playTrack(track);
    }

    // ---- SMS ----

    /**
     * Hands the purchase to the billing service behind host and returns its answer (true = paid).
     * Nothing is granted here; an unpaid answer changes nothing.
     */
    public static boolean sendSms(String code, MessageTarget host, int index) {
        return host.send(code, index);
    }

    // ---- save support ----

    /** CRC-32 of len bytes from off, as a non-negative long. */
    public static long checksum(byte[] b, int off, int len) {
        int crc = 0xFFFFFFFF;
        for (int i = off; i < off + len; i++) {
            crc ^= b[i] & 0xFF;
            for (int k = 0; k < 8; k++) {
                if ((crc & 1) != 0) {
                    crc = (crc >>> 1) ^ 0xEDB88320;
                } else {
                    crc >>>= 1;
                }
            }
        }
        return (crc ^ 0xFFFFFFFF) & 0xFFFFFFFFL;
    }

    /** The big-endian int writeInt stored. */
    public static int readCrc(byte b0, byte b1, byte b2, byte b3) {
        return (b0 & 0xFF) << 24 | (b1 & 0xFF) << 16 | (b2 & 0xFF) << 8 | (b3 & 0xFF);
    }
}
