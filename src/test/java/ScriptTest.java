import static org.junit.Assert.*;
import java.io.*;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 6 (talk and event scripts) and the GameConfig script rules. */
@RunWith(Phone.class)
public class ScriptTest {
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        ((Image) Play.get(GameScreen.renderer, "image")).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** How often, in 20 looks over about two frames, the screen shows the colour at (x, y). */
    static int share(int x, int y, int rgb) {
        int n = 0;
        for (int i = 0; i < 20; i++, Play.sleep(7)) {
            if (pixel(x, y) == rgb) n++;
        }
        return n;
    }

    static void waitCursor(final int state, final int cursor) {
        Play.waitFor("state " + state + " overlay " + cursor, new Play.Check() {
            public boolean ok() { return GameScreen.gameState == state && GameScreen.cursor == cursor; } }, 15000);
        Play.nextFrame(); // the command that set the overlay has filled it in
    }

    /** Stands the player just below the NPC at (x, y) and talks; answers the dialogue page. */
    static void talk(int x, int y) {
        Sprite.player.x = x;
        Sprite.player.y = y + 20;
        Play.frames(2);
        Play.tap(Play.FIRE);
        waitCursor(9, 4);
        Play.frames(6);
        Play.tap(Play.FIRE);
    }

    /**
     * NPC1's script shows its dialogue line with the portrait, asks yes/no into v0; command 17
     * tests v0: "no" shows its message and hands the map back, "yes" ends into the store.
     */
    @Test
    public void a_talkAsksAndHandsBackTheMap() {
        Play.newGame();
        Image red = Image.createImage(16, 16);
        javax.microedition.lcdui.Graphics g = red.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, 16, 16);
        Sprite.player.x = 192;
        Sprite.player.y = 116;
        Play.frames(2);
        Play.tap(Play.FIRE);
        waitCursor(9, 4);
        assertEquals("老人", GameScreen.instance.dialogTitle);
        Sprite.spawnSlots[0].sheet.image = red;
        assertTrue("portrait drawn beside the dialogue", share(185, 260, 0xff0000) >= 10);
        Sprite.spawnSlots[0].sheet.image = null;
        Play.tap(Play.FIRE);
        waitCursor(9, 7);
        Play.tap(Play.RIGHT_SOFT);
        waitCursor(9, 3);
        assertEquals(1, GameConfig.values[0]);
        assertEquals("那就下次再来吧。", Play.get(GameScreen.instance, "message4"));
        Play.waitState(3);
        assertEquals(192, Sprite.player.x);
        assertEquals(116, Sprite.player.y);

        talk(192, 96);
        waitCursor(9, 7);
        Play.tap(Play.LEFT_SOFT);
        Play.waitState(8);
        assertEquals(0, GameConfig.values[0]);
        assertEquals("欢迎光临！", Play.get(GameScreen.instance, "message4"));
        for (int i = 0; i < 5 && GameScreen.gameState != 3; i++) Play.click(Play.RIGHT_SOFT);
        Play.waitState(3);
    }

    /** GameConfig's own commands: set, add, nop, each test's true and false branch, jump, continue in another script; and the variables' save round trip. */
    @Test
    public void b_flowControlAndVariableRecord() throws IOException {
        int[] tests = {17, 21, 22, 25, 68, 81};
        int[][] branch = {{5, 6}, {6, 5}, {6, 5}, {5, 6}, {4, 5}, {5, 4}}; // v20 = 5: {taken, not taken}
        int[] ops = new int[31];
        short[][] args = new short[31][];
        ops[0] = 9;  args[0] = new short[] {20, 5};
        ops[1] = 0;  args[1] = new short[0];
        ops[2] = 11; args[2] = new short[] {20, -1};
        ops[3] = 11; args[3] = new short[] {20, 1};
        for (int k = 0; k < tests.length; k++) {
            int at = 4 + 4 * k;
            ops[at] = tests[k];     args[at] = new short[] {20, (short) branch[k][0], (short) (at + 2)};
            ops[at + 1] = 11;       args[at + 1] = new short[] {(short) (21 + k), 1};
            ops[at + 2] = tests[k]; args[at + 2] = new short[] {20, (short) branch[k][1], (short) (at + 4)};
            ops[at + 3] = 11;       args[at + 3] = new short[] {(short) (21 + k), 10};
        }
        ops[28] = 12; args[28] = new short[] {30};
        ops[29] = 9;  args[29] = new short[] {27, 99};
        ops[30] = 27; args[30] = new short[] {1};
        Object keepOps = Play.get(GameConfig.class, "ops"), keepArgs = Play.get(GameConfig.class, "args");
        for (int v = 20; v <= 28; v++) GameConfig.values[v] = 0;
        Play.set(GameConfig.class, "ops", new int[][] {ops, {9}});
        Play.set(GameConfig.class, "args", new short[][][] {args, {{28, 7}}});
        GameConfig.startScript(0);
        for (int i = 0; i < 100 && ((Integer) Play.get(GameConfig.class, "script")).intValue() != -1; i++) {
            GameConfig.runScript(); // on the map (state 3) each call runs one command
        }
        Play.set(GameConfig.class, "ops", keepOps);
        Play.set(GameConfig.class, "args", keepArgs);
        assertEquals(5, GameConfig.values[20]);
        for (int k = 0; k < tests.length; k++) {
            assertEquals("command " + tests[k], 10, GameConfig.values[21 + k]);
        }
        assertEquals("jump 12", 0, GameConfig.values[27]);
        assertEquals("continue 27", 7, GameConfig.values[28]);
        assertEquals(3, GameConfig.endState);

        byte[] kept = (byte[]) GameConfig.values.clone();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GameConfig.writeConfig(new DataOutputStream(out));
        GameConfig.values = new byte[4];
        GameConfig.readConfig(new DataInputStream(new ByteArrayInputStream(out.toByteArray())));
        assertArrayEquals(kept, GameConfig.values);
    }

    /**
     * Job 6: NPC2 on map 1 (through the door of map 0), option "effects": message, speech bubble,
     * wait, camera scroll, pan tour, flash, typewriter, letterbox, wipes, CG, credits, ending.
     */
    @Test
    public void c_effectsEndInTheEnding() {
        Sprite.player.x = 256;
        Sprite.player.y = 440;
        Play.hold(Play.DOWN, 600);
        Play.waitFor("map 1", new Play.Check() { public boolean ok() {
            return GameScreen.gameState == 3 && ((Profile) Play.get(GameScreen.instance, "canvasHost")).mapId == 1; } }, 15000);
        Play.frames(3);
        talk(96, 224);
        waitCursor(9, 27);
        Play.tap(Play.FIRE);
        StringBuffer seen = new StringBuffer();
        int last = -1;
        boolean bubble = false;
        long end = System.currentTimeMillis() + 60000;
        while (GameScreen.gameState != 13 && System.currentTimeMillis() < end) {
            int now = GameScreen.gameState * 100 + GameScreen.cursor;
            if (now != last && now != 900) {
                seen.append(now).append(' ');
                if (now == 906 && !bubble) {
                    bubble = true;
                    assertEquals("看那边！", GameScreen.instance.bannerText);
                    assertTrue("bubble shown", share(120, 150, 0) <= 10);
                }
                if (last == 902) {
                    assertEquals(360, GameScreen.tileMap.scrollX);
                    assertEquals(160, GameScreen.tileMap.scrollY);
                }
            }
            last = now;
            if (now == 929 || now == 2100) Play.click(Play.RIGHT_SOFT); else Play.sleep(5);
        }
        assertEquals("906 902 932 919 921 906 922 911 912 935 929 2100 100 ", seen.substring(seen.indexOf("906")));
        assertEquals("the title", 13, GameScreen.gameState);
        assertTrue("typewriter typed in the closed letterbox", ((Integer) Play.get(GameScreen.instance, "charIndex")).intValue() > 1);
        assertFalse("command 63 released the typewriter's bars", GameScreen.instance.typewriterOn);
    }

    /** Waits for overlay cursor to show its text (phase field name from lo to hi), then skips it with a key. */
    static void skipText(final String name, final int cursor, final int lo, final int hi) {
        Play.waitFor(name + " " + lo + ".." + hi + " in overlay " + cursor, new Play.Check() { public boolean ok() {
            int phase = ((Integer) Play.get(GameScreen.class, name)).intValue();
            return GameScreen.cursor == cursor && phase >= lo && phase <= hi; } }, 15000);
        Play.tap(Play.FIRE);
    }

    /** A second title caption (84) and, after c_'s, a second camera pan (87) start from their first phase. */
    @Test
    public void d_secondCaptionAndPanRunAgain() {
        Play.newGame();
        java.util.Vector s = GameConfig.strings;
        s.addElement("us_cg0");
        short path = (short) (s.size() - 1), text = 0;
        short[] caption = {11, 2, 3, 2, text, 1, path};
        Play.set(GameConfig.class, "ops", new int[][] {{84, 84, 87}});
        Play.set(GameConfig.class, "args", new short[][][] {{caption, caption, {11, 2, 3, 2, text, 0, 160, 4}}});
        GameConfig.startScript(0);
        GameScreen.instance.changeState(9);
        skipText("captionPhase", 31, 1, 1);
        Play.waitFor("the first caption closing", new Play.Check() { public boolean ok() { return GameScreen.captionPhase == 2; } }, 5000);
        skipText("captionPhase", 31, 1, 1);
        skipText("panPhase", 32, 0, 3);
        Play.waitState(3);

        // A typewriter (64) in the closed letterbox, a mosaic close (6) and reveal (7), a wait (1).
        s.addElement("一二|三四");
        Play.set(GameConfig.class, "ops", new int[][] {{64, 6, 7, 1}});
        Play.set(GameConfig.class, "args", new short[][][] {{{(short) (s.size() - 1), 30}, {}, {}, {60}}});
        GameScreen.instance.typewriterOn = true;
        GameConfig.startScript(0);
        GameScreen.instance.changeState(9);
        Play.waitFor("the reveal's squares", new Play.Check() { public boolean ok() { return GameScreen.cursor == 12 && GameScreen.cellWidth == 4; } }, 5000);
        assertTrue("the reveal's squares are black", share(123, 159, 0) >= 10);
        Play.waitFor("the typewriter's second line", new Play.Check() { public boolean ok() { return GameScreen.instance.typewriterLine == 1; } }, 5000);
        assertTrue("the second line types from its first character", ((Integer) Play.get(GameScreen.instance, "charIndex")).intValue() <= 2);
        GameScreen.instance.typewriterOn = false;
    }
}
