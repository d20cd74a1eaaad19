import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameScreen implements Runnable {

    public static String upgradeTitle = "装备升级";
    public static String costText = "升级需花费1000元";
    public static KeyInput renderer;
    public static Graphics graphics;
    public static MIDlet midlet = null;
    public static Menu gameMenu;
    private Profile canvasHost;
    public int itemCount2;
    private Animation[] itemSlots;
    private Hero[] heroes;
    public Group player;
    private BattleScreen playerData;
    private EntryDef[] skillList;
    private GoodsDef[] effectList;
    private Dialog[] buttonArray;
    public int tick = 0;
    boolean busy;
    public static boolean archiveValid = true;
    private static int counter = 0;
    public static int score = 0;
    public static int difficulty = 1;
    public static boolean flagL = false;
    public static String currentText = "";
    int level;
    public static String errorText = null;
    Context dialog;
    public static boolean dirty2 = false;
    public static int attackCount = 0;
    public static boolean dirty3 = false;
    public boolean flipped;
    public int coinCount2;
    public int gemCount3;
    public boolean ready;
    public boolean isHidden;
    public boolean active;
    public int cursor3;
    private DataInputStream dataReader;
    String[] labelArray;
    public static boolean darkened = false;
    private int bonusValue2;
    public int cursorX;
    private Image background2;
    public Image[] iconImages;
    public String[] creditNames;
    public int animFrame2;
    private String message3;
    private static Hero[] cardList;
    int offsetY;

    /**
     * Indexed by a level's sheet number minus one (see battle loading step 5).
     */
    public static String[] dataFiles = new String[]{
            "/us_zddt1.bins",
            "/us_zddt2.bins",
            "/us_zddt3.bins"
    };

    public String dataFileName;


    public static int lastCommand = -1;

    public static int[] tableA = null;
    public static int[] tableB = null;
    public static int[] tableC = null;
    public static int[] offsets = null;


    public static String[] itemNames = null;
    public static String[] itemDescs = null;
    public static String[] itemTips = null;


    private boolean clearBackground;

    public static int cursor;
    public int cellSize;
    public boolean isPressed;
    public static int delay = 0;
    public int gold;

    public int lineCount;
    public static int colorIndexB = 3;
    public static int colorIndexC = 5;

    public static boolean eventFlag;
    public static int buyMode;
    public static boolean bossMode;

    private int delayCounter;
    private String message4;
    private int messageDuration;
    public static short jadeCount = 0;

    public boolean flagN2;

    public static SpriteSheet specialSkill;



    public static int bonusD = 0;

    public static int bonusE = 0;
    private boolean flagAg2;
    public int extraLevel;

    /**
     * Added as experience to each eligible party member when a battle ends with weapon type 2.
     */
    public static int fadeLevel = 50;

    public boolean flagS2;
    public static int bonusF = 0;
    public static boolean bossActive = false;
    public static boolean bossPending = false;
    public boolean flagW2;

    public static Image coverImage;
    public static Image frameImage;
    public static Image centerEmblem;

    public static Image panelImage;

    public static Image imgG;

    public static Image imgH;
    public static Image imgI;

    public static Image badgeImage;
    public static Image background3;
    public static Image[] imgArray;

    public static Image hmImage;
    public static Image fileImageE;
    public static Image imgQ;
    public static Image bgImageA;
    public static Image bgImageB;
    public static Image bgImageC;
    public static Image barImage;
    public static Image imgAd;
    public static Image imgAe;

    public static Image imgAf;
    public static Image imgAg;
    public static Image imgAh;
    public static int colorCount = 3;

    private void updateScene() {
        if (score != 12) {
            // State 12 skips both beginFrame and endFrame.
            renderer.beginFrame();
        }
        switch (score) {

            case 0:
                showTitleSplash();
                break;
            case 1:
                iconImages = null;
                creditNames = null;
                onStateEnter(counter);
                break;
            case 2:
                Sprite.weaponType = 0;
                bossPending = false;
                runAction(level, counter);
                break;
            case 3:
                flagN2 = true;
                if (coverImage != null) {
                    coverImage = null;
                }
                gameMenu.setLocked(true);
                gameMenu.refresh();
                if (darkened) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                }
                if (flagW2 || flagAg2) {


                    canvasHost.setActive(false);


                    drawSpecialScene(graphics);


                    drawSpecialSceneOverlay(graphics);

                    drawMessageBanner();
                    if (background3 == null) {
                        background3 = GameData.loadImage("/us_15.bins");
                    }

                    // If loading fails, specialSkill stays null and the load is retried on every
                    // frame. Painting is guarded by the null check below.
                    if (specialSkill == null) {
                        try {
                            specialSkill = new SpriteSheet("/us_64", 0, true);
                        } catch (Exception ex) {
                            System.out.println("加载LOAD错误");
                        }
                    }
                    if (specialSkill != null) {
                        // bonusD cycles 0..frames.length-1 and wraps back to 0, one frame per
                        // tick.
                        if (bonusD < specialSkill.frames.length - 1) {
                            bonusD++;
                        } else {
                            bonusD = 0;
                        }
                        specialSkill.paintFrame(renderer, 205, 3, false, false, bonusD);
                    }
                    drawRightDigits(graphics, "" + jadeCount, 233, 4, 0);
                } else {


                    // Map sprites are active only when the view is neither hidden nor flipped.
                    // Leftover sprites are cleared first unless a message is pending.
                    if (!isHidden) {
                        if (flipped) {
                            canvasHost.setActive(false);
                        } else {
                            if (!dirty2) {
                                canvasHost.clearSprites();
                            }
                            canvasHost.setActive(true);
                        }
                    } else {
                        canvasHost.setActive(false);
                    }
                    drawBackdropFollow(graphics);
                    drawMessageBanner();
                    // While dirty2 is set, errorText is shown and key handling is skipped. The
                    // message ends after 20 frames or at the first key press.
                    if (!dirty2) {
                        if (!isHidden) {
                            if (Sprite.soundPending) {
                                // A pending sound switches to state 15 and leaves this state at
                                // once, skipping the HUD drawing below. endFrame still runs.
                                changeState(15);
                                Sprite.soundPending = false;
                                break;
                            }
                            if (clearBackground) {
                                graphics.setColor(0xffffff);
                                graphics.fillRect(0, 0, 240, 320);
                            }

                            if (imgAf == null) {
                                imgAf = GameData.loadImage("/us_w.bins");
                                imgAg = GameData.loadImage("/us_m.bins");
                            }
                            graphics.drawImage(imgAf, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
                            graphics.drawImage(imgAg, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);

                            if (bonusF > 0 && !bossMode) {
                                if (imgAh == null) {
                                    imgAh = GameData.loadImage("/us_66.bins");
                                }
                                graphics.drawImage(imgAh, 0, 0, Graphics.TOP | Graphics.LEFT);
                                graphics.setColor(15241514);
                                graphics.fillRect(38, 21, coinCount2, 3);
                                // Once the bar reaches zero, the boss phase ends: the weapon
                                // resets, bossActive is set, and every type 2 and type 3 sprite is
                                // reactivated.
                                if (bossPending) {
                                    // drain the bar one step every nine frames
                                    if (coinCount2 > 0) {
                                        if (gemCount3 > 0) {
                                            gemCount3--;
                                        } else {
                                            gemCount3 = 8;
                                            coinCount2 -= 1;
                                        }
                                    } else {
                                        Sprite.weaponType = 0;
                                        bossPending = false;
                                        bossActive = true;

                                        for (int i = 0; i < canvasHost.sprites.length; i++) {
                                            if (canvasHost.sprites[i].type == 2) {
                                                canvasHost.sprites[i].active = true;
                                            }
                                            if (canvasHost.sprites[i].type == 3) {
                                                canvasHost.sprites[i].active = true;
                                            }
                                        }
                                        applySelection();
                                    }
                                }
                            }
                            if (!flipped) {
                                if (renderer.isHeld(8192)) {
                                    switchScreen(1, true);
                                }
                                if (renderer.isHeld(4096)) {
                                    switchScreen(2, true);
                                }
                                // The transform key uses the same condition that shows the bar
                                // above.
                                if (renderer.isHeld(128) && bonusF > 0 && !bossMode) {
                                    requestTransform();
                                }
                                if (renderer.isHeld(2)) {
                                    initGuide();
                                }
                            }


                        }
                    } else {
                        if (attackCount < 20) {
                            attackCount++;
                            drawMessage(graphics, errorText, 16777215);
                            if (renderer.anyKeyPressed()) {
                                attackCount = 0;
                                dirty2 = false;
                            }
                        } else {
                            attackCount = 0;
                            dirty2 = false;
                        }
                    }

                    if (eventFlag) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                    }
                    if (background3 == null) {
                        background3 = GameData.loadImage("/us_15.bins");
                    }

                    if (specialSkill == null) {
                        try {
                            specialSkill = new SpriteSheet("/us_64", 0, true);
                        } catch (Exception ex) {
                            System.out.println("加载LOAD错误");
                        }
                    }
                    if (specialSkill != null) {
                        if (bonusD < specialSkill.frames.length - 1) {
                            bonusD++;
                        } else {
                            bonusD = 0;
                        }
                        specialSkill.paintFrame(renderer, 205, 3, false, false, bonusD);
                    }
                    drawRightDigits(graphics, "" + jadeCount, 233, 4, 0);

                }
                break;
            case 5:
                if (bossPending) {
                    if (Sprite.weaponType == 1) {
                        changeState(3);
                        // This return, and those in the Weapon 2 branch and the empty-message
                        // check of state 17, leave updateScene before renderer.endFrame() and the
                        // red-flash block at the end, so those frames skip both.
                        return;
                    } else if (Sprite.weaponType == 2) {
                        // award experience; on level-up learn the skill tied to the new level
                        for (int i3 = 0; i3 < this.player.memberCount; ++i3) {
                            // Members already at level expTable.length - 1 are skipped, which
                            // keeps expTable[level] in range. Experience is added only when
                            // levelReady is set, but the threshold check runs either way.
                            if (((Party) this.player).members[i3].level < GameData.expTable.length - 1) {
                                if (((Party) this.player).members[i3].levelReady) {
                                    ((Party) this.player).members[i3].exp += fadeLevel;
                                }



                                // At most one level per member per pass. The surplus carries over:
                                // with a threshold of 100, 90 exp plus a fadeLevel of 50 leaves 40
                                // and one new level.
                                if (((Party) this.player).members[i3].exp >= GameData.expTable[((Party) this.player).members[i3].level]) {
                                    Fighter hero = (Hero) ((Party) this.player).members[i3];
                                    ((Party) this.player).members[i3].exp = ((Party) this.player).members[i3].exp
                                            - GameData.expTable[((Party) this.player).members[i3].level];
                                    cardList[i3].addLevel(1);
                                    cardList[i3].refreshStats();

                                    // The skill table is read with the level after addLevel. An
                                    // entry of -1 means that level teaches no skill.
                                    if (GameData.skillIdTable[i3][((Party) this.player).members[i3].level] != -1) {
                                        short skillId = (short) GameData.skillIdTable[i3][((Party) this.player).members[i3].level];
                                        // The skill list is an exact-size array, so each new skill
                                        // copies it into one a slot longer and appends the id.
                                        short[] ids = new short[hero.skillIds.length + 1];


                                        GameData.copyShorts(hero.skillIds, 0, ids, 0, hero.skillIds.length);
                                        ids[hero.skillIds.length] = skillId;
                                        hero.skillIds = ids;
                                    }
                                    // A member who levelled up skips the experience message. Only
                                    // members below the threshold set errorText and dirty2, which
                                    // state 3 then shows.
                                    continue;
                                }
                                errorText = "已获得" + fadeLevel + "经验";
                                attackCount = 0;
                                dirty2 = true;
                            }
                        }
                        changeState(3);
                        return;
                    }
                }
                if (counter < 8) {

                    if (counter == 1) {

                        currentText = GameData.talkLines[GameData.randomIndex(0, GameData.talkLines.length - 1)];
                    }



                    drawPercentSlider(counter, 7);
                }

                // Battle loading runs one step per frame, keyed by counter. Step 1 drops the
                // map-screen images before the battle data is loaded. Step 9 reloads them.
                switch (counter) {
                    case 1:
                        frameImage = null;
                        hmImage = null;
                        barImage = null;
                        imgAf = null;
                        imgAg = null;
                        coverImage = null;
                        fileImageE = null;
                        imgI = null;
                        imgArray = null;
                        imgH = null;
                        badgeImage = null;
                        imgQ = null;
                        fileImageE = null;
                        bgImageA = null;
                        centerEmblem = null;
                        bgImageB = null;
                        bgImageC = null;
                        specialSkill = null;
                        imgI = null;
                        gameMenu.reset();
                        canvasHost.clearAll();
                        GameData.mode = 1;
                        GameData.enterMode(1);
                        break;
                    case 2:
                        dialog = new Context(tick);

                        Animation.instances = loadRecords(GameData.loadBytes(((Party) dialog).spriteIds, true));
                        break;
                    case 3:
                        for (int j = 0; j < ((Party) dialog).spriteIds.length; ++j) {
                            ((Party) dialog).members[j] = (Animation) ((Animation) Animation.instances[((Party) dialog).spriteIds[j]]).copy();
                        }
                        break;
                    case 5:
                        this.playerData = new BattleScreen(this, this.player, dialog, 0, 0, 0, false, itemSlots, buttonArray, effectList);
                        // levelSheetIds holds 1-based sheet numbers, so 1..3 map to
                        // dataFiles[0..2]. Any other value overflows the array. lastCommand keeps
                        // the same 0-based index.
                        dataFileName = dataFiles[GameData.levelSheetIds[this.level] - 1];


                        lastCommand = GameData.levelSheetIds[this.level] - 1;

                        this.playerData.sceneImage = GameData.loadSheet(0, dataFileName);
                        break;
                    case 6:
                        this.playerData.prepare();
                        break;
                    case 7:
                        this.playerData.loadImages();
                        this.playerData.begin();
                        break;

                    case 8:

                        this.releaseExtraBackdrop();
                        this.playerData.runLoop();
                        break;

                    case 9:

                        int result = this.playerData.battleResult;

                        this.playerData = null;

                        this.dialog = null;



                        // barImage stands in for the whole image set dropped in step 1. If it is
                        // already loaded, none of the others are reloaded either.
                        if (barImage == null) {


                            hmImage = GameData.loadImage("/us_hm.bins");
                            frameImage = GameData.loadImage("/us_34.bins");
                            barImage = GameData.loadImage("/us_17.bins");

                            imgAf = GameData.loadImage("/us_w.bins");
                            imgAg = GameData.loadImage("/us_m.bins");
                            coverImage = GameData.loadImage("/us_50.bins");
                            fileImageE = GameData.loadImage("/us_16.bins");
                            imgQ = GameData.loadImage("/us_wz.bins");
                            imgI = GameData.loadImage("/us_06.bins");
                            // Three slots are filled below, so colorCount must be at least 3.
                            imgArray = new Image[colorCount];
                            imgArray[0] = GameData.loadImage("/us_11.bins");
                            imgArray[1] = GameData.loadImage("/us_12.bins");
                            imgArray[2] = GameData.loadImage("/us_13.bins");
                            imgH = GameData.loadImage("/us_04.bins");
                            badgeImage = GameData.loadImage("/us_57.bins");

                            bgImageA = GameData.loadImage("/us_20.bins");
                            centerEmblem = GameData.loadImage("/us_bj.bins");
                            bgImageB = GameData.loadImage("/us_07.bins");
                            bgImageC = GameData.loadImage("/us_08.bins");
                            try {
                                specialSkill = new SpriteSheet("/us_64", 0, true);
                            } catch (Exception Exception) {
                                System.out.println("加载LOAD错误");
                            }
                        }
                        gameMenu.showPage(true);
                        this.canvasHost.resetView();
                        BattleScreen.cutsceneSheetA = null;
                        BattleScreen.cutsceneSheetB = null;
                        BattleScreen.cutsceneFrameA = 0;
                        BattleScreen.cutsceneFrameB = 0;
                        // A result of 1 sends play to state 1. Any other result returns to the map
                        // in state 3, with the mode picked from the level.
                        if (result == 1) {


                            GameData.mode = 1;


                            changeState(1);
                            break;
                        }
                        // && binds tighter than ||, so this reads as (19..29 inclusive) or exactly
                        // 44.
                        if (this.level >= 19 && this.level <= 29 || this.level == 44) {
                            GameData.mode = 2;
                        } else {
                            GameData.mode = 0;
                        }
                        changeState(3);
                        break;
                }
                break;
            case 9:
                if (bossPending && bonusF > 0 && !bossMode) {
                    Sprite.weaponType = 0;
                    bossPending = false;

                    for (int i = 0; i < canvasHost.sprites.length; i++) {
                        if (canvasHost.sprites[i].type == 2) {
                            canvasHost.sprites[i].active = true;
                        }
                        if (canvasHost.sprites[i].type == 3) {
                            canvasHost.sprites[i].active = true;
                        }
                    }
                    applySelection();
                }

                if (!eventFlag && !isPressed) {


                    drawMessageBanner();
                }


                updateState();
                // If updateState leaves the state at 3 while cursor is 27, state 9 is forced
                // instead.
                if (cursor == 27 && score == 3) {
                    score = 9;
                }
                if (eventFlag) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                }
                if (background3 == null) {
                    background3 = GameData.loadImage("/us_15.bins");
                }

                if (specialSkill == null) {
                    try {
                        specialSkill = new SpriteSheet("/us_64", 0, true);
                    } catch (Exception ex) {
                        System.out.println("加载LOAD错误");
                    }
                }
                if (specialSkill != null) {
                    if (bonusD < specialSkill.frames.length - 1) {
                        bonusD++;
                    } else {
                        bonusD = 0;
                    }
                    specialSkill.paintFrame(renderer, 205, 3, false, false, bonusD);
                }
                drawRightDigits(graphics, "" + jadeCount, 233, 4, 0);
                break;

            case 13:
                GameData.mode = 1;
                renderFrame();
                break;
            case 14:
                drawMusicPrompt();
                graphics.setColor(0xffffff);

                break;
            case 15:
                // Counter-driven flash: white on ticks 1 and 3, the scene on 2 and 4, then state
                // 5.
                switch (counter) {
                    case 1:
                    case 3:
                        graphics.setColor(0xffffff);
                        graphics.fillRect(0, 0, 240, 320);
                        break;
                    case 2:
                        render(false);
                        break;
                    case 4:
                        render(false);
                        // -1 means no pending action; any other value is used as an index into
                        // canvasHost.sprites.
                        if (Sprite.pendingAction != -1) {
                            canvasHost.sprites[Sprite.pendingAction].moving = false;
                        }

                        changeState(5);
                        break;
                }
                break;

            case 17:
                // difficulty holds the state to return to. It also picks what is drawn under the
                // message: the map for 3, the menu for 13.
                if (difficulty == 3) {
                    gameMenu.setLocked(true);
                    render(true);
                } else if (difficulty == 13) {
                    renderMenu(graphics);
                }

                // An empty message skips the display and goes straight back to state 3. message4
                // must not be null here.
                if (message4.equals("")) {
                    changeState(3);
                    return;
                }
                // show the message until it times out or a key is pressed, then return to the previous state
                if (delayCounter <= 0 || renderer.anyKeyPressed() || renderer
                        .anyKeyHeld()) {
                    changeState(difficulty);
                    break;
                }
                drawMessage(graphics, message4, messageDuration);
                delayCounter--;
                break;
            case 21:
                drawSlots(graphics);
                updateSlots();
                break;
            case 6:
                drawOpening();
                buyMode = 33;


                break;
            case 8:

                drawScreen();
                updateScreen();
                break;
        }
        if (score != 12) {
            renderer.endFrame();
        }

        // Red flash driven by gold as a frame countdown: even values fill the screen red, odd
        // values redraw the scene. For gold = 4 the frames go red, scene, red, scene, and at 0 the
        // flag clears. gold is still decremented on that frame, so it ends at -1.
        if (flagS2) {
            graphics.setColor(0xFF0000);
            if (gold > 0) {
                if (gold % 2 == 0) {
                    graphics.fillRect(0, 0, 240, 320);
                } else {
                    render(false);
                }
            } else {
                flagS2 = false;
            }
            gold--;
        }
    }

    /**
     * Spotlight effect: the scene is blacked out everywhere except an imgG-sized window centred on
     * the player. The offsets cancel to x = player.x - scrollX - w/2 and y = player.y - scrollY -
     * 16 - h/2. With a 100x80 image that is 50 left and 56 above. On the frame that loads imgG,
     * nothing is drawn.
     */
    public void drawBackdropFollow(Graphics graphics) {

        if (ready) {
            if (imgG == null) {
                imgG = GameData.loadImage("/us_u_back.bins");
            } else {
                int x = Sprite.player.x - gameMenu.scrollX - 7 + (7 - imgG.getWidth() / 2);
                int y = Sprite.player.y - gameMenu.scrollY - 31 + (15 - imgG.getHeight() / 2);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, y);
                graphics.fillRect(0, y, x, 320);
                graphics.fillRect(x + imgG.getWidth(), y, 240, 320);
                graphics.fillRect(x, y + imgG.getHeight(), imgG.getWidth(), 320);
                graphics.fillRect(0, y + imgG.getHeight(), 240, 320);
                graphics.drawImage(imgG, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * ready is true only when the current level appears in readyLevels. It turns on the spotlight
     * in drawBackdropFollow.
     */
    public void checkReady() {

        ready = false;
        for (int i = 0; i < GameData.readyLevels.length; i++) {
            if (level == GameData.readyLevels[i]) {
                ready = true;
                break;
            }
        }
    }

    private static void invalidateArchive() {
        archiveValid = false;
    }

    private void drawMessageBanner() {
        if (this.active) {
            // cursor3 counts down the frames the banner stays up. It hides once the count reaches
            // 0.
            this.cursor3--;
            drawImageBox(graphics, panelImage, 15, 146, 210, 28);
            graphics.setColor(0);
            // Subtraction binds before >>, so this centres the text: (240 - 100) >> 1 = 70 for a
            // 100-pixel string. The same applies vertically on 320.
            drawText(graphics, this.message3, 240 - graphics.getFont().stringWidth(this.message3) >> 1, 320 - graphics.getFont().getHeight() >> 1, 20);
            if (this.cursor3 <= 0) {
                this.active = false;
            }

        }
    }

    /**
     * Startup runs one step per call, keyed by state, with the slider out of 11. Any exception is
     * swallowed, so a failed step leaves its fields as they were and loading goes on.
     */
    private void onStateEnter(int state) {
        this.drawPercentSlider(state, 11);
        try {
            switch (state) {

                case 1:
                    if (this.busy) {
                        this.loadResourceNames();
                    }
                    break;
                case 2:
                    this.saveProfile();
                    this.openMenu();
                    break;
                case 3:
                    this.flushProfile();
                    this.background2 = null;
                    GameData.setDelay(200);
                    break;
                case 4:
                    if (this.busy) {
                        // The Menu must be built before the Profile, which takes it in its
                        // constructor.
                        gameMenu = new Menu(renderer, this.labelArray);
                        canvasHost = new Profile(gameMenu, this.labelArray);
                    }
                    break;
                case 5:
                    if (this.busy) {
                        this.heroes = null;

                        this.heroes = this.loadHeroes();
                        this.effectList = null;
                        this.effectList = this.loadItems();
                        GameData.setDelay(50);
                    }
                    break;
                case 6:
                    if (this.busy) {
                        this.skillList = null;

                        this.skillList = this.loadSkills();
                        this.buttonArray = null;
                        this.buttonArray = this.loadEffects();
                        GameData.setDelay(50);
                    }
                    break;
                case 7:
                    if (this.busy) {
                        offsets = readIntTable("/md2");
                    }
                    break;
                case 8:
                    if (this.busy) {
                        // "/ot".getClass() is String.class. The absolute path reads the resource
                        // from the root of the application jar. The loaders below open their
                        // resources the same way.
                        this.dataReader = new DataInputStream("/ot".getClass().getResourceAsStream("/ot"));
                        this.player = this.readParty(this.dataReader);
                        this.dataReader.close();
                        this.dataReader = null;
                        GameData.setDelay(100);
                    }
                    break;
                case 9:
                    this.loadExtraImages();
                    this.loadPanelImages();
                    break;
                case 10:
                    this.loadImagesForState(-1, -1);
                    break;

                case 11:
                    // Clearing busy makes later passes through steps 1 and 4-8 skip reloading.
                    this.busy = false;
                    changeState(13);

                    this.bonusValue2 = 1;
                    this.releaseExtraBackdrop();
                    break;
            }
        } catch (Exception Exception) {
        }
    }

    private void openMenu() {
        if (gameMenu != null) {
            gameMenu.visible = true;
            gameMenu.setOpen(true);
        }
    }

    private Group readParty(DataInputStream stream) {
        this.player = new Group();
        this.player.load(stream);
        return this.player;
    }

    /**
     * The resource begins with a short record count, followed by that many hero records read in
     * order.
     */
    private Hero[] loadHeroes() {
        DataInputStream dataInputStream = new DataInputStream("/md1".getClass().getResourceAsStream("/md1"));
        Hero.allHeroes = null;
        try {
            Hero.allHeroes = new Hero[dataInputStream.readShort()];
        } catch (IOException e) {
        }
        for (int i = 0; i < Hero.allHeroes.length; i++) {
            Hero.allHeroes[i] = new Hero();
            Hero.allHeroes[i].load(dataInputStream);
        }
        try {
            dataInputStream.close();
        } catch (IOException e) {
        }
        dataInputStream = null;
        return Hero.allHeroes;
    }

    private GoodsDef[] loadItems() {
        DataInputStream stream = new DataInputStream("/it".getClass().getResourceAsStream("/it"));
        short num = 0;
        try {
            // If the count cannot be read, num stays 0 and both arrays are empty. itemDescs[i]
            // holds the name of goodsList[i].
            num = stream.readShort();
        } catch (IOException e) {
        }
        itemDescs = null;
        itemDescs = new String[num];
        GoodsDef.goodsList = new GoodsDef[num];
        for (int i = 0; i < GoodsDef.goodsList.length; i++) {
            GoodsDef.goodsList[i] = new GoodsDef();
            GoodsDef.goodsList[i].load(stream);
            itemDescs[i] = GoodsDef.goodsList[i].name;
        }
        try {
            stream.close();
        } catch (IOException e) {
        }
        stream = null;
        tableA = readIntTable("/id");
        return GoodsDef.goodsList;
    }

    private EntryDef[] loadSkills() {
        DataInputStream stream = new DataInputStream("/ad".getClass().getResourceAsStream("/ad"));
        short num = 0;
        try {
            num = stream.readShort();
        } catch (IOException e) {
        }
        // itemNames stays parallel to EntryDef.entries by index.
        itemNames = new String[num];
        EntryDef.entries = new EntryDef[num];
        for (int i = 0; i < EntryDef.entries.length; i++) {
            EntryDef.entries[i] = new EntryDef();
            EntryDef.entries[i].load(stream);
            itemNames[i] = EntryDef.entries[i].name;
        }
        try {
            stream.close();
        } catch (IOException e) {
        }
        stream = null;
        tableB = readIntTable("/ad1");
        return EntryDef.entries;
    }

    private Dialog[] loadEffects() {
        DataInputStream stream = new DataInputStream("/sd".getClass().getResourceAsStream("/sd"));
        short num = 0;
        try {
            num = stream.readShort();
        } catch (IOException e) {
        }
        // itemTips stays parallel to Dialog.dialogs by index.
        itemTips = new String[num];
        Dialog.dialogs = new Dialog[num];
        for (int i = 0; i < Dialog.dialogs.length; i++) {
            Dialog.dialogs[i] = new Dialog();
            Dialog.dialogs[i].load(stream);
            itemTips[i] = Dialog.dialogs[i].name;
        }
        try {
            stream.close();
        } catch (IOException e) {
        }
        stream = null;
        tableC = readIntTable("/sd1");
        return Dialog.dialogs;
    }

    private void flushProfile() {
        if (this.canvasHost != null) {
            this.canvasHost.flush();
        }
    }

    private void saveProfile() {
        if (this.canvasHost != null) {
            this.canvasHost.commit();
        }
    }

    private void loadExtraBackdrop() {
        if (imgAd == null || imgAe == null) {
            imgAd = GameData.loadImage("/us_26.bins");
        }
    }

    /**
     * Dropping both references lets the images be collected. This is called before the battle loop
     * and at the end of startup.
     */
    private void releaseExtraBackdrop() {
        imgAd = null;
        imgAe = null;
    }
}
