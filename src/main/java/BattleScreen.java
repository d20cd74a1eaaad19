/*
 * Runs one turn-based fight between a hero Group and an enemy Context. It works either as a frame
 * loop with menus and sprite animation or, in autoBattle mode, as a tight loop with no drawing. In
 * the interactive path a numeric phase drives everything: setPhase records previousPhase, restarts
 * frameTime and runs the new phase's entry action, while dispatchPhase runs that phase's per-frame
 * handler after applyPhaseFlags has set the show flags that draw reads. A turn goes from
 * startBattle (-1) to a side's turn (0), then target or menu phases, an action phase (17, 113 and
 * 529, or 114 and 785), the shared tail updateResultList and closeTurn (6), and back to -1. A
 * decided battle passes through the result, experience and offer phases (144 to 153) until
 * sceneRunning is cleared, after which runLoop releases the static sheets and the images. Sprites
 * and images that prepare and loadImages create are read by begin and draw, so in interactive mode
 * those calls come before begin and runLoop.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen {

    /**
     * Renderer taken from GameScreen.renderer; its buffer is the Graphics every draw call writes
     * to, and runLoop calls flush on it after each frame.
     */
    private KeyInput keyInput;
    private GameScreen game;
    /**
     * Hero side; members are cast to Hero throughout, so every member must be a Hero.
     */
    public Group playerSide = null;
    /**
     * Enemy side; loadSheets, releaseAssets and the enemy-turn code cast its members to Animation.
     */
    public Context enemySide = null;
    /**
     * Background painted first in every frame by draw, offset by a pixel during a shake; runLoop
     * drops the reference when the scene ends.
     */
    public Image sceneImage = null;
    private Dialog[] skillPool = null;
    private Goods[] itemPool = null;
    private Animator[] fighters = null;
    private Animator[] reserveFighters = null;
    /**
     * 0 is an ordinary fight in which escape items work. refreshTurnOrder uses the other values
     * with targetIndex: 1 wins once that hero's turnCount reaches targetIndex, 2 loses when that
     * hero falls, 3 wins when the enemy at that index falls.
     */
    private int battleMode = 0;
    private int targetIndex = 0;
    /**
     * Passed to playerSide.setSide; the enemy side gets 2 - startSide, so the two values always
     * add up to 2.
     */
    private int startSide = 0;
    /**
     * -1 while the battle continues, 0 for victory, 1 for defeat, 2 after escaping with an item in
     * handleItemUse.
     */
    public int battleResult = -1;
    /**
     * When set, begin resolves the whole fight synchronously through runAutoLoop and prepare skips
     * loading sprite sheets.
     */
    public boolean autoBattle = false;
    /**
     * Static, so it is shared by every instance. buildTurnQueue fills it in ascending turnTime
     * order, and releaseAssets nulls its entries; only the first queueCount entries are live.
     */
    public static Animator[] turnQueue;
    /**
     * Live length of turnQueue; removeFromQueue shrinks it when a fighter falls, without
     * reallocating the array.
     */
    int queueCount = 0;
    /**
     * 0 while heroes act and 1 while an enemy acts, -1 before the first startBattle. It picks the
     * handler in phases 0, 1 and 33 and swaps which side counts as the own side for skills and
     * items.
     */
    private int turnMode = -1;
    /**
     * Highlighted command, going by the phase each value leads to in handlePlayerTurn: 0 attack
     * (1), 1 skill list (2), 2 item list (3), 3 guard (4), 4 shop (5), 5 rage skill list (2). For
     * an enemy rollEnemyAction sets it to 0 or 1.
     */
    private int menuMode = 0;
    private int selectedItem = -1;
    private int selectedSkill = -1;
    private int selectedTarget = -1;
    private int lastActor = -1;
    private int lastSkillId = -1;
    /**
     * Inactive template whose sheet is battleBgSheet; each of the 20 effect sprites is cloned from
     * it.
     */
    private Sprite mainSprite = null;
    /**
     * Fixed pool of one-shot effects. spawnEffects takes the first inactive slot and drawSprites
     * frees a slot when its animation finishes; with all 20 busy a new effect is simply not shown.
     */
    private Sprite[] effectSprites = new Sprite[20];
    /**
     * Sheet behind mainSprite; skillEffectFrames reads its sequences and the spawnFx calls pass
     * its image and rects.
     */
    private SpriteSheet spriteSheet;
    /**
     * The static sheets outlive a BattleScreen until releaseAssets clears them at scene end;
     * loadSheets creates only the ones that are still null.
     */
    private static SpriteSheet battleBgSheet = null;
    private static SpriteSheet attackSheet = null;
    private static SpriteSheet defenseSheet = null;
    private static SpriteSheet healSheet = null;
    private static SpriteSheet magicSheet = null;
    /**
     * Indexed like Animation.instances; an enemy takes the entry at its own kind.
     */
    private static SpriteSheet[] monsterSheets = null;
    /**
     * While set, runLoop skips dispatch and drawing and only yields, so frameTime stops advancing.
     */
    private static boolean sceneSuspended = false;
    /**
     * Condition of both loops; clearing it ends runLoop after the current frame and runAutoLoop
     * after the current pass.
     */
    private static boolean sceneRunning = true;
    /**
     * Frames since the last phase change. It is reset by setPhase, returnToParentPhase and
     * closeTurn, and the timed handlers compare against it.
     */
    private static long frameTime = 0L;
    /**
     * Restarted by every phase change and by any key press in runLoop; drawShop and drawTopBar
     * scroll their marquee text by it.
     */
    private static int frameCounter = 0;
    /**
     * Current phase id. Shifting a child id right by 4 gives its parent, which is what
     * returnToParentPhase relies on: 17 gives 1, 33 gives 2, 81 gives 5, 529 gives 33 and 785
     * gives 49.
     */
    static int phase = 0;
    /**
     * Phase left by the last setPhase. handleResultMessage returns to it, so code that wants
     * message phase 152 to come back to phase X enters X first and then 152.
     */
    private static int previousPhase = 0;
    /**
     * In a player turn, 0 chooses which ready hero acts and 1 chooses that hero's command;
     * startBattle resets it to 0.
     */
    private static int subPhase = 0;
    /**
     * Member indexes that may act now: ready heroes with status -1 or 1 during a player turn,
     * living enemies during an enemy turn. handlePlayerTurn indexes it with targetCursor.
     */
    private int[] activeIndices = new int[0];
    /**
     * Member indexes that can be targeted, built by resetTargets, aliveExcept or
     * selectEnemyTarget; rotation marks the start of a wrapping window over it.
     */
    private int[] candidateIndices = new int[0];
    private int itemCursor = 0;
    /**
     * Position in activeIndices of the hero being chosen; pickWeightedTarget and autoSelectTargets
     * also reset and reuse it.
     */
    private int targetCursor = 0;
    /**
     * Start of the target window in candidateIndices. With candidates {0, 2, 3}, two targets and
     * rotation 2, members 3 and 0 are marked.
     */
    private int rotation = 0;
    private int pendingCount = 0;
    /**
     * Fighter whose action is being played; nearly every phase from 1 to 785 reads it.
     */
    private Animator activeFighter = null;
    /**
     * Targets of the current action. resetTargets or selectEnemyTarget sizes it to the smaller of
     * the wanted count and the candidate count, and it is filled when the choice is made.
     */
    private Animator[] selectedTargets = new Animator[0];
    /**
     * Skill being chosen or cast; handleSkillMenu updates it every frame to the highlighted entry.
     */
    private Dialog currentSkill;
    private GoodsDef currentGoods;
    /**
     * Set by a successful purchase in handleBuyMagic. The rage list and the target choice then go
     * ahead without confirm, and chooseTargets clears it once targets are taken.
     */
    public boolean skillPending = false;
    /**
     * Static; draw sets it from menuMode 5 and clears it from menuMode 1. It makes phase 2 build
     * the rage list, blanks the screen during the skill animation and hides the cost digits.
     */
    public static boolean rageSkillMode = false;
    private short[] candidateSkillIds = new short[0];
    short[] candidateItemIds = new short[0];
    short[] candidateItemCounts = new short[0];
    /**
     * Index of the enemy acting in ownSideAttack; it is excluded from that enemy's own targets.
     */
    public int actingEnemyIndex = 0;
    /**
     * applyPhaseFlags sets it on entering 529 when GameData.shakeEnabled is on; draw clears it
     * after its two passes.
     */
    public boolean showShake = false;
    /**
     * These show flags are read only by draw. applyPhaseFlags sets most of them for each phase,
     * and handlers adjust them within a phase.
     */
    public boolean showMenu = true;
    public boolean showHeader = true;
    public boolean showHpBar = true;
    public boolean showFighterName = true;
    public boolean showNarration = false;
    public boolean showDescription = false;
    public boolean showList = false;
    public boolean showEffects = false;
    public boolean showTextOverlay = false;
    public boolean showDebug = false;
    public boolean showAttackFx = false;
    public boolean showBattleLog = false;
    public boolean showShop = false;
    public boolean showPurchasePanel = false;
    public boolean showPopup = false;
    public boolean showCommandBar = false;
    /**
     * Fighter named in the top bar and whose rage bar is drawn: the highlighted hero, the acting
     * enemy or the first target of an automatic choice.
     */
    public Animator focusedFighter = null;
    private Graphics graphics;
    public int shakePass = 0;
    /**
     * Makes draw fill the screen black after the background. handleSkillAnim sets it on the first
     * frame of a rage skill, and most phase presets clear it.
     */
    public boolean clearScreen = false;
    public static SpriteSheet decorSheetA;
    public static int decorFrameA = 0;
    public static SpriteSheet decorSheetB;
    public static int decorFrameB = 0;
    public int decorXA;
    public int decorYA;
    public int decorXB;
    public int decorYB = 0;
    public boolean showSubHeader = true;
    /**
     * Shared frame counter for the command wheel highlight animations; it steps once per drawn
     * frame and wraps at the sheet length.
     */
    public static int uiFrame = 0;
    public SpriteSheet uiSheetZh;
    public SpriteSheet uiSheetJn;
    public int menuOffset = 0;
    /**
     * Cycles from 0 to 10 in drawRageBar; a bar at value 100 flashes on the even values.
     */
    public int barBlink = 0;
    public SpriteSheet glowSheet;
    public int glowFrame = 0;
    private int rowGap = 2;
    private int rowHeight = rowGap;
    private int panelWidth = 320;
    private Image[] skillIcons;
    private Image lifeBar;
    private Image moneyIcon;
    private Image buyButtons;
    private Image coinIcon;
    private Image levelIcon;
    private Image goldIcon;
    private Image noGoldIcon;
    private Image rageIcon;
    private Image menuFrame;
    private Image skillFrame;
    private Image statusFrame;
    private Image priceIcon;
    private Image tabImage;
    private Image selectionIcon;
    private Image backgroundPanel;
    private Image frameIcon;
    private Image hpMarker;
    /**
     * Set when the chosen item does not consume the turn; handleFighterAction then marks the actor
     * ready again after closeTurn has cleared it.
     */
    private boolean pendingWait = false;
    /**
     * While set, a defeat leads to the revive offer (153). Otherwise confirming the defeat ends
     * the scene and sets the flag again for the next battle.
     */
    public static boolean retryAllowed = true;
    /**
     * Frames phase 6 waits before it moves on. closeTurn sets it to 0, or to delayStart when a
     * status-1 effect has to be shown.
     */
    public static int waitFrames = 0;
    /**
     * Frame at which phase 113 moves on to 529, set on its first frame from skillEffectFrames.
     */
    public static int skillEndFrame = 0;
    /**
     * Empty, so mapShopId returns every id unchanged.
     */
    private static final int[][] shopIdMap = new int[0][];
    private final int phaseRetry = 153;
    private final int phaseRetryAlt = 154;
    private final int phaseTalkStart = 144;
    private final int phaseTalkMore = 145;
    private final int phaseSkillMenu = 146;
    private final int phaseItemMenu = 147;
    private final int skillPickBottom = 29;
    private final int skillPickMid = 30;
    private final int skillPickTop = 31;
    /**
     * Bottom-bar description of the highlighted entry; draw cuts it to 12 characters in place.
     */
    private String descriptionText;
    /**
     * Narration for the top bar. applyPhaseFlags compares it by reference with noItemText and
     * noSkillText.
     */
    private String infoText;
    /**
     * Message text that phase 152 shows.
     */
    private String resultText = "";
    /**
     * Lines paged by noticeIndex: loot drops in updateResultList, gold and loot in the victory
     * phase 144, level-up lines in 147.
     */
    private String[] messageLines = new String[0];
    /**
     * Frame at which updateResultList shows the next drop line; it advances by delayNext after
     * each one.
     */
    private int nextNoticeFrame = 20;
    private int noticeIndex = 0;
    /**
     * Set for a fighter with status 2 that strikes its own side. startBattle and prepareEnemyTurn
     * clear it.
     */
    private boolean ownSideAttack = false;
    /**
     * Set by applyExperience when a hero stops at the level cap. The end of the level-up lines
     * then opens the level offer (149) instead of ending the scene.
     */
    private boolean shopEmpty = false;
    /**
     * An enemy picked a skill this turn, so handleEnemyTurn routes to the cast (33).
     */
    private boolean enemySkillChosen = false;
    /**
     * Set by every phase change. dispatchPhase then calls applyPhaseFlags once before the handler,
     * and that call clears it.
     */
    private boolean needsRefresh = true;
    /**
     * Single line of the centred message box while showTextOverlay is set.
     */
    private String popupText;
    /**
     * Experience lines shown in the battle log box by phase 146.
     */
    private String[] statusLines;
    /**
     * Offer text that draw wraps to 235 pixels and passes to game.drawScrollingText.
     */
    private String popupBody;
    /**
     * Highlighted row of the skill, item or shop list, as an index into the whole list;
     * skillScroll is the first visible row and visibleEnd is one past the last.
     */
    private int skillCursor;
    private int skillScroll;
    private int visibleEnd;
    /**
     * Purchase count on the shop panel, clamped between 0 and what getMaxBuyCount allows.
     */
    private int magicCursor;
    private GoodsDef pendingGoods;
    private String[] shopNames;
    private String[] shopPrices;
    private String[] shopDescs;
    private String[] menuNames;
    private int[] menuCosts;
    /**
     * Which cost is drawn under a list: 0 a mana cost from costs[2], 1 a rage cost from costs[4],
     * 2 an owned item count; menuPower holds the number.
     */
    private int menuKind;
    private int menuPower;
    /**
     * Set when an empty skill or item list is dismissed and cleared when a list comes out empty.
     * While set, applyPhaseFlags shows the list even if infoText still holds a no-skill or no-item
     * text.
     */
    private boolean noSkillFlag;
    /**
     * How many of pendingGoods the player already owns; shown on the purchase panel and compared
     * with Group.MAX_COUNT there.
     */
    private int ownedCount;

    /**
     * Step 0 to 3 of the shake offset cycle in draw.
     */
    private int shakeFrame;
    private int[][] fxTable1;
    private int[][] fxTable2;
    private short[][] fxTable3;
    private int[] fxTable4;
    private int[] fxTable5;
    private int[] fxTable6;
    private int[] fxTable7;
    private int[] fxTable8;
    private int[] fxTable9;
    private Image[] fxImages;

    private final int maxLevel = 95;
    private final int maxRounds = 20;
    /**
     * Frames between drop lines in updateResultList; delayStart is the frame at which that tail
     * first resolves the targets. Both start at 10, and handleBasicAttack sets both to 13 or 14,
     * values that later skill and item phases keep.
     */
    private int delayNext = 10;
    private int delayStart = 10;
    private final int stateNone = 0;
    private final int stateFirst = 1;
    private final int stateSecond = 2;
    private final int stateThird = 3;
    private final int stateFourth = 4;
    private final int stateFifth = 5;
    private final int actionAttack = 0;
    private final int actionSkill = 1;
    private final int actionItem = 2;
    private final int actionGuard = 3;
    private final int slotWeapon = 0;
    private final int slotArmor = 1;
    private final int slotHelmet = 2;
    private final int slotRing = 4;
    private final int slotBoots = 3;
    private final int slotCharm = 5;
    private final int kindNormal = 0;
    private final int kindSpecial = 1;
    private final int kindMagic = 2;
    private final int kindPassive = 3;
    private final int rangeSelf = 0;
    private final int rangeAlly = 1;
    private final int rangeEnemy = 2;
    private final int rangeAll = 3;
    private final int rangeLine = 4;
    private final int targetFirst = 0;
    private final int targetSecond = 1;
    private final int targetThird = 2;
    private final int costNone = 0;
    private final int costLow = 1;
    private final int costMid = 2;
    private final int costHigh = 3;
    private final int tierOne = 0;
    private final int tierTwo = 1;
    private final int tierThree = 2;
    /**
     * Position slots by party size: row n - 1 lists the entries of Hero.positions or
     * Animation.positions used by n fighters, so one fighter stands in slot 1 and two in slots 0
     * and 2. There are rows for up to five fighters.
     */
    private final int[][] formationTable = new int[][]{
            {1},
            {0, 2},
            {0, 1, 2},
            {0, 1, 2, 3},
            {0, 1, 2, 3, 4},
    };
    /**
     * Texts used, going by their callers, as the victory title (0), the defeat title (1), the two
     * parts around the reward gold (2 and 3), the pickup prefix (4), successful escape (5) and
     * barred escape (6).
     */
    private final String[] actionLabels = new String[]{
            "战斗胜利",
            "队伍全灭",
            "获取",
            "两",
            "拾取",
            "逃跑成功",
            "剧情战斗不可逃跑"
    };
    private final int labelWin = 0;
    private final int labelLose = 1;
    private final int labelGet = 2;
    private final int labelTwo = 3;
    private final int labelPick = 4;
    private final int labelEscape = 5;
    private final int labelFail = 6;
    /**
     * Pieces used by describeStatus and prepareItemUse: 0 a prefix for damage flagged 0x10, 1 and
     * 2 around a damage number, 3 a prefix for life gains flagged 0x10, 4 before a restored
     * amount, 5 after a life amount, 6 the miss text, 7 before an item name, 8 after a mana
     * amount.
     */
    private final String[] statusLabels = new String[]{
            "暴击",
            "造成",
            "伤害",
            "卓越",
            "恢复",
            "生命",
            "攻击丢失",
            "使用",
            "内力",
    };
    private final int statusFury = 0;
    private final int statusCause = 1;
    private final int statusDamage = 2;
    private final int statusExcel = 3;
    private final int statusRecover = 4;
    private final int statusLife = 5;
    private final int statusLoss = 6;
    private final int statusUse = 7;
    private final int statusPower = 8;
    /**
     * Compared by identity in applyPhaseFlags, so infoText has to be assigned from this field, not
     * from an equal string.
     */
    private final String noItemText = "没有任何道具可以使用";
    private final String noSkillText = "没有任何技能可以使用";
    private final int bonusLimit = 1600;
    private final String reviveText = "复活全体队友|生命和内力全满|附赠1600两";
    private final String moneyText = "您的银两不足|购买9999银两";
    private final String angerText = "杀气不足|所有角色杀气上限提为300";
    private final String levelText = "等级已到上限|解除级别限制";
    /**
     * Pieces of the level-up lines: 0 and 1 around the new level, 2 before a learnt skill, 3
     * before an upgraded skill.
     */
    private final String[] skillLabels = new String[]{"升到", "级", "学会", "技能升级到"};
    private final int dirUp = 0;
    private final int dirDown = 1;
    private final int dirLeft = 2;
    private final int dirRight = 3;
    /**
     * Separator between a hero's name and the experience gained, used by showExpGains.
     */
    private static final String[] talkLabels = new String[]{"：经验+"};
    private final int modeZero = 0;
    private final int modeOne = 1;
    private final int modeTwo = 2;
    private final int modeThree = 3;
    private final int modeFour = 4;
    private final int tabZero = 0;
    private final int tabOne = 1;
    private final int tabTwo = 2;
    private final int tabThree = 3;
    private final int tabFour = 4;
    private final int tabFive = 5;
    private final int tabSix = 6;
    private final int tabSeven = 7;
    private final int tabEight = 8;
    private final int tabNine = 9;
    private final int tabTen = 10;
    private final int tabEleven = 11;
    private final int tabTwelve = 12;
    private final int tabThirteen = 13;
    private final int cmdZero = 0;
    private final int cmdOne = 1;
    private final int cmdTwo = 2;
    private final int cmdThree = 3;
    private final int cmdFour = 4;
    private final int cmdFive = 5;
    private final int cmdSix = 6;
    private final int cmdSeven = 7;
    private final int cmdEight = 8;
    private final int cmdNine = 9;
    private final int cmdTen = 10;
    private final int cmdEleven = 11;
    private final int cmdTwelve = 12;
    private final int cmdThirteen = 13;
    private final int cmdFourteen = 14;
    private final int cmdFifteen = 15;
    private final int cmdSixteen = 16;
    private final int cmdSeventeen = 17;
    private final int cmdEighteen = 18;
    private final int cmdNineteen = 19;
    private final int cmdTwenty = 20;
    private final int cmdTwentyOne = 21;
    private final int cmdTwentyTwo = 22;
    private final int cmdTwentyThree = 23;
    private final int cmdTwentyFour = 24;
    private final int cmdTwentyFive = 25;
    private final int cmdTwentySix = 26;
    private final int cmdTwentySeven = 27;
    private final int cmdTwentyEight = 28;
    private final int cmdTwentyNine = 29;
    private final int cmdThirty = 30;
    private final int cmdThirtyOne = 31;
    private final int cmdThirtyTwo = 32;
    private final int cmdThirtyThree = 33;
    private final int listMax = 16;
    /**
     * Visible rows of the skill, item and shop lists once their handlers run; the list builders
     * start with a 4-row window.
     */
    private final int listPageSize = 10;
    private final int listWidth = 28;
    private final int listHeight = 61;

    /**
     * Stores the collaborators only; nothing is loaded or placed until prepare, loadImages and
     * begin.
     */
    public BattleScreen(GameScreen game, Group playerSide, Context enemySide, int battleMode, int targetIdx, int startSide, boolean autoBattle, Animation[] fighters, Dialog[] skillPool, Goods[] itemPool) {
        this.game = game;
        this.keyInput = GameScreen.renderer;
        this.graphics = this.keyInput.buffer;
        this.startSide = startSide;
        this.battleMode = battleMode;
        this.targetIndex = targetIdx;
        this.playerSide = playerSide;
        this.autoBattle = autoBattle;
        this.enemySide = enemySide;
        this.skillPool = skillPool;
        this.itemPool = itemPool;
        this.fighters = fighters;
    }

    /**
     * Starts a fight: battleResult is cleared, both sides get their setSide values, the turn queue
     * is built and each hero's prepareAction runs. An autoBattle fight is resolved before begin
     * returns. Otherwise the fighters go to their formation slots, every queued fighter is marked
     * ready and phase -1 runs startBattle at once.
     */
    public void begin() {
        sceneRunning = true;
        battleResult = -1;
        playerSide.setSide(startSide);
        enemySide.setSide(2 - startSide);
        // buildTurnQueue marks only the fastest fighter ready; the interactive branch below then
        // marks all of them.
        buildTurnQueue();
        for (int i = 0; i < playerSide.members.length; i++) {
            playerSide.members[i].prepareAction();
        }
        if (autoBattle) {
            runAutoLoop();
        } else {
            // placeFighters reads each member's sprite, which loadSheets creates, so prepare must
            // have run first in this mode.
            placeFighters();
            for (int i = 0; i < turnQueue.length; i++) {
                turnQueue[i].ready = true;
            }
            setPhase(-1);
        }
    }

    /**
     * Loads the sprite sheets for an interactive fight; an exception during loading is printed and
     * not rethrown.
     */
    public void prepare() {
        if (!autoBattle) {
            try {
                loadSheets();
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
    }

    private void loadSheets() {
        if (battleBgSheet == null) {
            battleBgSheet = new SpriteSheet("/cz01_b_tx", 0, false);
        }
        // One sheet per hero kind 0 to 3, taken from the first roster hero of that kind; later
        // heroes of the same kind share it.
        for (int i = 0; i < Hero.roster.length; i++) {
            Hero hero = Hero.roster[i];
            switch (hero.kind) {
                case 0:
                    if (attackSheet == null) {
                        attackSheet = new SpriteSheet(hero.sheetPath, hero.sheetIndex, false);
                    }
                    break;
                case 1:
                    if (defenseSheet == null) {
                        defenseSheet = new SpriteSheet(hero.sheetPath, hero.sheetIndex, false);
                    }
                    break;
                case 2:
                    if (healSheet == null) {
                        healSheet = new SpriteSheet(hero.sheetPath, hero.sheetIndex, false);
                    }
                    break;
                case 3:
                    if (magicSheet == null) {
                        magicSheet = new SpriteSheet(hero.sheetPath, hero.sheetIndex, false);
                    }
                    break;
                default:
                    break;
            }
        }
        // Effect sprites are cloned from mainSprite, so all 20 share the sheet that spriteSheet
        // points to. skillEffectFrames reads effect lengths from that same sheet.
        if (mainSprite == null) {
            mainSprite = new Sprite();
            mainSprite.active = false;
            mainSprite.sheet = battleBgSheet;
            spriteSheet = mainSprite.sheet;
        }
        // Pixel data is loaded only when the sheet has none yet.
        if (spriteSheet.image == null) {
            spriteSheet.loadImage(0);
        }
        for (int i = 0; i < effectSprites.length; i++) {
            // Only empty slots are filled, so a repeated call keeps existing effect sprites; each
            // new clone is advanced once.
            if (effectSprites[i] == null) {
                effectSprites[i] = mainSprite.cloneSprite(mainSprite);
                effectSprites[i].active = false;
                effectSprites[i].advanceFrame();
            }
        }
        // Members are cast to Hero here too. A missing sprite gets the shared sheet of its kind,
        // chosen as in the roster loop above.
        for (int i = 0; i < playerSide.memberCount; i++) {
            Animator fighter = (Hero) playerSide.members[i];
            if (fighter.sprite == null) {
                fighter.sprite = new Sprite();
                switch (playerSide.members[i].kind) {
                    case 0:
                        fighter.sprite.sheet = attackSheet;
                        break;
                    case 1:
                        fighter.sprite.sheet = defenseSheet;
                        break;
                    case 2:
                        fighter.sprite.sheet = healSheet;
                        break;
                    case 3:
                        fighter.sprite.sheet = magicSheet;
                        break;
                    default:
                        break;
                }
            }
            if (fighter.sprite.sheet.image == null) {
                fighter.sprite.sheet.loadImage(0);
            }
            // Fighter poses loop until a handler sets another pose.
            fighter.sprite.loop = true;
        }
        // monsterSheets is sized once from Animation.instances, and a sheet is created for every
        // non-null instance, not only for the enemies in this fight.
        if (null == monsterSheets) {
            monsterSheets = new SpriteSheet[Animation.instances.length];
        }
        for (int i = 0; i < monsterSheets.length; i++) {
            Animator fighter = Animation.instances[i];
            if (Animation.instances[i] != null && monsterSheets[i] == null) {
                monsterSheets[i] = new SpriteSheet(fighter.sheetPath, fighter.sheetIndex, false);
            }
        }
        for (int i = 0; i < enemySide.memberCount; i++) {
            Animation anim = (Animation) enemySide.members[i];
            if (anim.sprite == null) {
                anim.sprite = new Sprite();
                // An enemy's kind doubles as its index into monsterSheets.
                anim.sprite.sheet = monsterSheets[anim.kind];
                if (anim.kind == 31) {
                    anim.sprite.flipped = true;
                    anim.sprite.mirrored = true;
                    anim.sprite.advanceFrame();
                }
            }
            if (anim.sprite.sheet.image == null) {
                // Enemies load the image at their own sheetIndex, while heroes load image 0.
                anim.sprite.sheet.loadImage(anim.sheetIndex);
            }
            anim.sprite.loop = true;
        }
    }

    /**
     * Runs the whole fight inside this call, with no frames, input or sprites. It stops once
     * checkEnd records a battleResult, which clears sceneRunning.
     */
    private void runAutoLoop() {
        // Each pass reorders the queue and readies its front fighter, then lets every ready living
        // member act through act(this). act may set battleResult, which stops the remaining
        // members.
        while (sceneRunning) {
            advanceTurnQueue();
            updateSides();
            if (battleResult == -1) {
                // checkEnd runs only when no action set a result, so a result set by a fighter's
                // action takes precedence.
                checkEnd();
            }
            sceneRunning = battleResult == -1;
        }
    }

    /**
     * Orders all fighters by the time each needs to fill a 1000-point gauge, turnTime = (1000 -
     * turnGauge) / speed. A fighter at gauge 200 with speed 20 needs 40 and one at 0 with speed 10
     * needs 100, so the first goes first. The fastest is marked ready and every gauge advances by
     * that time: 200 + 40 × 20 = 1000 and 0 + 40 × 10 = 400, both capped at 1000.
     */
    private void buildTurnQueue() {
        // Heroes take the first memberCount slots and enemies the rest before sorting.
        queueCount = playerSide.memberCount + enemySide.memberCount;
        turnQueue = new Animator[queueCount];
        for (int i = 0; i < queueCount; i++) {
            if (i < playerSide.memberCount) {
                turnQueue[i] = playerSide.members[i];
            } else {
                turnQueue[i] = enemySide.members[i - playerSide.memberCount];
            }
            // The division needs a positive speed for every fighter.
            turnQueue[i].turnTime = (1000 - turnQueue[i].turnGauge) / turnQueue[i].speed;
            turnQueue[i].turnShift = 0;
        }
        // Each pass moves the smallest remaining turnTime into slot i by swapping.
        for (int i = 0; i < queueCount - 1; i++) {
            for (int j = i; j < queueCount; j++) {
                if (turnQueue[i].turnTime > turnQueue[j].turnTime) {
                    Animator swap = turnQueue[i];
                    turnQueue[i] = turnQueue[j];
                    turnQueue[j] = swap;
                }
            }
        }
        turnQueue[0].ready = true;
        int firstTime = turnQueue[0].turnTime;
        for (int i = 0; i < queueCount; i++) {
            turnQueue[i].turnGauge += firstTime * turnQueue[i].speed;
            turnQueue[i].turnGauge = Math.min(1000, turnQueue[i].turnGauge);
        }
    }

    /**
     * Same ordering as buildTurnQueue, but turnTime is scaled by 1000 to keep precision in integer
     * division: gauge 700 at speed 30 gives 300 × 1000 / 30 = 10000. The front fighter is readied
     * with a full gauge, and the others advance by firstTime × speed / 1000 + 1, the extra point
     * keeping a gauge moving when the product rounds down to 0.
     */
    private void advanceTurnQueue() {
        for (int i = 0; i < queueCount; i++) {
            turnQueue[i].turnTime = (1000 - turnQueue[i].turnGauge) * 1000 / turnQueue[i].speed;
            turnQueue[i].turnShift = 0;
        }
        for (int i = 0; i < queueCount - 1; i++) {
            for (int j = i; j < queueCount; j++) {
                if (turnQueue[i].turnTime > turnQueue[j].turnTime) {
                    Animator swap = turnQueue[i];
                    turnQueue[i] = turnQueue[j];
                    turnQueue[j] = swap;
                    // turnShift records how far each entry moved in this pass: +1 for the entry
                    // moved forward, -1 for the one moved back.
                    turnQueue[i].turnShift++;
                    turnQueue[j].turnShift--;
                }
            }
        }
        turnQueue[0].ready = true;
        int firstTime = turnQueue[0].turnTime;
        // The front fighter's gauge is set straight to 1000 rather than advanced.
        turnQueue[0].turnGauge = 1000;
        for (int i = 1; i < queueCount; i++) {
            turnQueue[i].turnGauge += firstTime * turnQueue[i].speed / 1000 + 1;
            turnQueue[i].turnGauge = Math.min(1000, turnQueue[i].turnGauge);
        }
    }

    /**
     * Lets each ready, living member of one side act on this screen, stopping as soon as an action
     * decides the battle.
     */
    private void updateSide(Cursor side) {
        for (int i = 0; i < side.memberCount; i++) {
            if (side.members[i].ready && side.members[i].alive) {
                side.members[i].act(this);
                if (battleResult != -1) {
                    return;
                }
            }
        }
    }

    /**
     * Heroes act before enemies in each automatic pass, and the enemies are skipped once the
     * heroes' actions end the fight.
     */
    private void updateSides() {
        updateSide(playerSide);
        if (battleResult != -1) {
            return;
        }
        updateSide(enemySide);
    }

    /**
     * Frame loop of the interactive battle, at most one frame per 80 ms: dispatch the phase, draw,
     * flush, then yield until the slot has passed. frameTime and frameCounter count frames since
     * the last phase change. When sceneRunning is cleared, the images, sheets and turn queue are
     * released, heroes get status -1 and lastAction 0, game state is reset, and the screen size
     * and clip return to 240 × 320.
     */
    public void runLoop() {
        while (sceneRunning) {
            long frameEnd = System.currentTimeMillis() + 80L;
            // A suspended scene spins on yield without drawing or advancing frameTime; frameEnd is
            // recomputed on each pass.
            if (sceneSuspended) {
                Thread.yield();
                continue;
            }
            graphics.setFont(KeyInput.font);
            KeyInput.beginFrame();
            dispatchPhase();
            // A key press restarts frameCounter after the handler has run, so marquee texts start
            // again from their first position.
            if (KeyInput.anyKeyPressed()) {
                frameCounter = 0;
            }
            draw();
            KeyInput.endFrame();
            keyInput.flush();
            // Yields until 80 ms have passed since the frame began; a slower frame moves on at
            // once.
            while (frameEnd > System.currentTimeMillis()) {
                Thread.yield();
            }
            frameTime += 1L;
            frameCounter++;
        }
        releaseImages();
        sceneImage = null;
        releaseAssets();
        for (int i = 0; i < playerSide.memberCount; i++) {
            playerSide.members[i].status = -1;
            playerSide.members[i].lastAction = 0;
        }
        GameData.resetState();
        KeyInput.screenWidth = 240;
        KeyInput.screenHeight = 320;
        graphics.setClip(0, 0, 240, 320);
        graphics.clipRect(0, 0, 240, 320);
    }

    /**
     * Releases every static sheet so the next battle loads them again, nulls the shared turnQueue
     * entries, drops the effect sprites and each fighter's sprite, then calls
     * GameData.gcAndSleep(200). It dereferences monsterSheets, mainSprite and each effect sprite,
     * so it expects loadSheets to have run.
     */
    private void releaseAssets() {
        if (battleBgSheet != null) {
            battleBgSheet.release();
            battleBgSheet = null;
        }
        if (attackSheet != null) {
            attackSheet.release();
            attackSheet = null;
        }
        if (defenseSheet != null) {
            defenseSheet.release();
            defenseSheet = null;
        }
        if (healSheet != null) {
            healSheet.release();
            healSheet = null;
        }
        if (magicSheet != null) {
            magicSheet.release();
            magicSheet = null;
        }
        for (int i = 0; i < monsterSheets.length; i++) {
            if (monsterSheets[i] != null) {
                monsterSheets[i].release();
            }
            // Each slot is nulled whether or not it held a sheet.
            monsterSheets[i] = null;
        }
        for (int i = 0; i < turnQueue.length; i++) {
            turnQueue[i] = null;
        }
        mainSprite.release();
        mainSprite = null;
        for (int i = 0; i < effectSprites.length; i++) {
            effectSprites[i].release();
            effectSprites[i] = null;
        }
        for (int i = 0; i < playerSide.memberCount; i++) {
            Animator fighter = (Hero) playerSide.members[i];
            if (fighter.sprite != null) {
                fighter.sprite.release();
                fighter.sprite = null;
            }
        }
        for (int i = 0; i < enemySide.memberCount; i++) {
            Animator fighter = (Animation) enemySide.members[i];
            if (fighter.sprite != null) {
                fighter.sprite.release();
                fighter.sprite = null;
            }
        }
        GameData.gcAndSleep(200);
    }

    private void setResult(int result) {
        battleResult = result;
    }

    /**
     * Sets battleResult to 1 when no hero is alive, else to 0 when no enemy is alive, else leaves
     * it unchanged. Defeat is checked first, so when both sides fall together the result is a
     * defeat.
     */
    private void checkEnd() {
        int allPlayersDown = 1;
        for (int i = 0; i < playerSide.memberCount; i++) {
            if (playerSide.members[i].alive) {
                allPlayersDown = 0;
                break;
            }
        }
        if (allPlayersDown != 0) {
            setResult(1);
            return;
        }
        int allEnemiesDown = 1;
        for (int i = 0; i < enemySide.memberCount; i++) {
            if (enemySide.members[i].alive) {
                allEnemiesDown = 0;
                break;
            }
        }
        if (allEnemiesDown != 0) {
            setResult(0);
            return;
        }
    }

    /**
     * Applies the battleMode goal, then prunes fallen fighters from turnQueue. The goal only sets
     * battleResult, which the callers read afterwards. In battleMode 1 with targetIndex 2, the
     * fight is won once hero 2 has taken at least 2 turns.
     */
    public void refreshTurnOrder() {
        switch (battleMode) {
            case 1:
                if (((Hero) playerSide.members[targetIndex]).turnCount >= targetIndex) {
                    setResult(0);
                }
                break;
            case 2:
                if (!playerSide.members[targetIndex].alive) {
                    setResult(1);
                }
                break;
            case 3:
                if (!enemySide.members[targetIndex].alive) {
                    setResult(0);
                }
                break;
            default:
                break;
        }
        // turnShift is reset for every entry before any removal, and removeFromQueue then lowers
        // it for each entry that moves up.
        for (int i = 0; i < queueCount; i++) {
            turnQueue[i].turnShift = 0;
            if (!turnQueue[i].alive) {
                removeFromQueue(i);
                // the next entry has moved into place i
                i--;
            }
        }
    }

    /**
     * Closes the gap at index by shifting later entries left: with queueCount 4 and index 1,
     * entries 2 and 3 move to 1 and 2 and queueCount becomes 3. The old last slot keeps its
     * reference but lies beyond queueCount.
     */
    private void removeFromQueue(int index) {
        for (int i = index; i < queueCount - 1; i++) {
            turnQueue[i] = turnQueue[i + 1];
            turnQueue[i].turnShift--;
        }
        queueCount--;
    }

    /**
     * Revive offer after a defeat; confirm acts only when GameScreen.smsEnabled is set. On version
     * 1, a successful payment revives and refreshes every hero, adds 1600 gold, saves slot 4 and
     * restarts the turn; a failed payment ends the scene. On version 2, smsProgress[4] decides:
     * with 0 only a failed payment has an effect here, with 1 the outcome is handled as on version
     * 1. Cancel ends the scene.
     */
    private void handleRetryDialog() {
        // helpMode and the GameData offer fields describe this offer to the payment layer; they
        // are written again on every frame of the phase.
        GameScreen.helpMode = 4;
        GameData.smsTitle = "复活我方全体";
        GameData.smsText = "复活我方全体人员不满血量与内力值，需发送1条免费1条付费短信，共2条，";
        GameData.smsCount = 2;
        GameScreen game = this.game;
        if (GameScreen.smsEnabled && KeyInput.confirmPressed()) {
            if (GameScreen.appVersion == 1) {
                game = this.game;
                // On success every hero is revived and refreshed before the turn restarts.
                if (GameData.sendSms("05", GameScreen.dataStore, 4)) {
                    for (int i = 0; i < playerSide.memberCount; i++) {
                        Hero hero = (Hero) playerSide.members[i];
                        hero.alive = true;
                        hero.refresh();
                    }
                    battleResult = -1;
                    // setPhase(-1) runs startBattle at once, which enters phase 0; the following
                    // setPhase(152) then records 0 as previousPhase, so the success message
                    // returns to the player's turn.
                    setPhase(-1);
                    playerSide.money += 1600;
                    GameScreen.instance.saveSlot(4);
                    resultText = "全体复活";
                    setPhase(152);
                    showPopup = false;
                } else {
                    sceneRunning = false;
                    showPopup = false;
                }
            } else if (GameScreen.appVersion == 2) {
                if (GameData.smsProgress[4] == 0) {
                    game = this.game;
                    if (!GameData.sendSms("05", GameScreen.dataStore, 4)) {
                        sceneRunning = false;
                        showPopup = false;
                    }
                } else if (GameData.smsProgress[4] == 1) {
                    game = this.game;
                    if (GameData.sendSms("05", GameScreen.dataStore, 4)) {
                        for (int i = 0; i < playerSide.memberCount; i++) {
                            Hero hero = (Hero) playerSide.members[i];
                            hero.alive = true;
                            hero.refresh();
                        }
                        battleResult = -1;
                        setPhase(-1);
                        playerSide.money += 1600;
                        GameScreen.instance.saveSlot(4);
                        resultText = "全体复活";
                        setPhase(152);
                        showPopup = false;
                    } else {
                        sceneRunning = false;
                        showPopup = false;
                    }
                }
            }
            game = this.game;
            // smsPending is cleared after any confirm, whatever the payment outcome.
            GameScreen.smsPending = false;
        }
        if (KeyInput.cancelPressed()) {
            sceneRunning = false;
            showPopup = false;
            game = this.game;
            GameScreen.smsPending = false;
        }
    }

    /**
     * Runs the per-frame handler of the current phase. Entry work happens in setPhase, while these
     * handlers deal with key input and with timing counted in frameTime. A phase without a case
     * does nothing each frame.
     */
    private void dispatchPhase() {
        if (needsRefresh) {
            applyPhaseFlags(phase);
        }
        switch (phase) {
            case -1:
                startBattle();
                break;
            case 0:
                if (turnMode == 0) {// player
                    handlePlayerTurn();
                    break;
                }
                // enemy
                showHpBar = false;
                handleEnemyTurn();
                break;
            case 1:
                if (turnMode == 0) {
                    // With ownSideAttack set the hero's targets come from playerSide instead of
                    // enemySide.
                    if (ownSideAttack) {
                        dispatchTargets(playerSide, 112);
                        break;
                    }
                    dispatchTargets(enemySide, 112);
                    break;
                }
                // An enemy's phase 1 is only the wait while a tip shows; selectEnemyTarget already
                // picked the targets on entry.
                handleWait(1);
                break;
            case 2:
                handleSkillMenu(activeFighter);
                break;
            case 3:
                handleItemMenu(candidateItemIds);
                break;
            case 4:
                handleGuard();
                break;
            case 5:
                handleShopMenu();
                break;
            case 6:
                handleFighterAction();
                break;
            case 17:
                handleBasicAttack();
                break;
            case 33:
                if (turnMode != 0) {
                    showList = false;
                    showHeader = true;
                    showSubHeader = true;
                }
                // Skill targets are chosen in 33, then the cast animation plays in 113.
                dispatchSkillTargets(currentSkill, 113);
                break;
            case 49:
                // Item targets lead to 114, where an escape item is resolved or the item's use is
                // narrated.
                dispatchItemTargets(currentGoods, 114);
                break;
            case 81:
                handleShopBuy();
                break;
            case 112:
                handleWaitFinish();
                break;
            case 113:
                handleSkillAnim();
                break;
            case 114:
                handleItemUse();
                break;
            case 144:
                handleNextMessage();
                break;
            case 145:
                // Phase 145 is the defeat message. With retryAllowed the revive offer follows;
                // otherwise confirm ends the scene and sets retryAllowed again.
                if (KeyInput.confirmPressed()) {
                    if (retryAllowed) {
                        setPhase(153);
                        break;
                    }
                    sceneRunning = false;
                    retryAllowed = true;
                }
                break;
            case 146:
                handleExpGains();
                break;
            case 147:
                handleTalkNext();
                break;
            case 148:
                // Phase 148 is the escape message; confirm ends the scene with battleResult 2.
                if (KeyInput.confirmPressed()) {
                    sceneRunning = false;
                }
                break;
            case 149:
                handleLevelUpgrade();
                break;
            case 150:
                handleRageUpgrade();
                break;
            case 151:
                handleBuyGold();
                break;
            case 152:
                handleResultMessage();
                break;
            case 153:
                handleRetryDialog();
                break;
            case 273:
                handleBuyMagic();
                break;
            case 529:
                handleSkillFinish();
                break;
            case 785:
                handleItemFinish();
                break;
            default:
                break;
        }
    }

    /**
     * Either key closes phase 152 and re-enters previousPhase through setPhase, so that phase's
     * entry action runs again. magicCursor is saved around the call because entering 81 resets the
     * purchase count; a count of 3 is still shown after the message.
     */
    private void handleResultMessage() {
        if (KeyInput.cancelPressed() || KeyInput.confirmPressed()) {
            showTextOverlay = false;
            int savedCount = magicCursor;
            setPhase(previousPhase);
            magicCursor = savedCount;
        }
    }

    /**
     * Purchase offer for the rage skill, entered as phase 273 from the skill list. On success
     * skillPending is set and the message returns to phase 2, where a menuMode 5 list casts the
     * highlighted skill at once. A failure's message returns to this offer, and cancel restarts
     * the turn through phase -1 with magicCursor kept. The version handling follows
     * handleRetryDialog.
     */
    private void handleBuyMagic() {
        GameScreen.helpMode = 15;
        GameData.smsTitle = "灭天神技";
        GameData.smsText = "利用怒气与天神之力相结合秒杀一切敌人，需发送1条免费1条付费短信，共2条，";
        GameData.smsCount = 2;
        GameScreen game = this.game;
        if (GameScreen.smsEnabled && KeyInput.confirmPressed()) {
            if (GameScreen.appVersion == 1) {
                game = this.game;
                if (GameData.sendSms("19", GameScreen.dataStore, 15)) {
                    // Entering 2 before 152 makes the success message return to the skill list,
                    // which is rebuilt on entry.
                    setPhase(2);
                    skillPending = true;
                    resultText = "购买成功";
                    setPhase(152);
                    showPopup = false;
                } else {
                    resultText = "购买失败";
                    setPhase(152);
                    showPopup = false;
                }
            } else if (GameScreen.appVersion == 2) {
                if (GameData.smsProgress[15] == 0) {
                    game = this.game;
                    if (!GameData.sendSms("19", GameScreen.dataStore, 15)) {
                        resultText = "购买失败";
                        setPhase(152);
                        showPopup = false;
                    }
                } else if (GameData.smsProgress[15] == 1) {
                    game = this.game;
                    if (GameData.sendSms("19", GameScreen.dataStore, 15)) {
                        setPhase(2);
                        skillPending = true;
                        resultText = "购买成功";
                        setPhase(152);
                        showPopup = false;
                    } else {
                        resultText = "购买失败";
                        setPhase(152);
                        showPopup = false;
                    }
                }
            }
            game = this.game;
            GameScreen.smsPending = false;
        }
        if (KeyInput.cancelPressed()) {
            int savedCount = magicCursor;
            setPhase(-1);
            game = this.game;
            GameScreen.smsPending = false;
            magicCursor = savedCount;
            showPopup = false;
        }
    }

    /**
     * Offer to buy money, entered as phase 151 when a shop purchase costs more than
     * playerSide.money. Success adds 9999 and the message returns to the purchase panel (81) with
     * the chosen count restored. A failure's message returns to this offer, and cancel goes back
     * to 81 with the count kept.
     */
    private void handleBuyGold() {
        GameData.smsTitle = "购买金钱";
        GameData.smsText = "两元购买9999虚拟货币，需发送1条免费1条付费短信，共2条，";
        GameData.smsCount = 2;
        GameScreen.helpMode = 0;
        GameScreen game = this.game;
        if (GameScreen.smsEnabled && KeyInput.confirmPressed()) {
            if (GameScreen.appVersion == 1) {
                game = this.game;
                if (GameData.sendSms("01", GameScreen.dataStore, 0)) {
                    playerSide.money += 9999;
                    int savedCount = magicCursor;
                    // magicCursor is restored because openPurchase, run by setPhase(81), sets it
                    // to 0.
                    setPhase(81);
                    magicCursor = savedCount;
                    resultText = "购买成功";
                    setPhase(152);
                    showPopup = false;
                } else {
                    resultText = "购买失败";
                    setPhase(152);
                    showPopup = false;
                }
            } else if (GameScreen.appVersion == 2) {
                System.out.println("bbbbbbbbbbb");
                if (GameData.smsProgress[0] == 0) {
                    game = this.game;
                    if (!GameData.sendSms("01", GameScreen.dataStore, 0)) {
                        resultText = "购买失败";
                        setPhase(152);
                        showPopup = false;
                    }
                } else if (GameData.smsProgress[0] == 1) {
                    game = this.game;
                    if (GameData.sendSms("01", GameScreen.dataStore, 0)) {
                        playerSide.money += 9999;
                        int savedCount = magicCursor;
                        setPhase(81);
                        magicCursor = savedCount;
                        resultText = "购买成功";
                        setPhase(152);
                        showPopup = false;
                    } else {
                        resultText = "购买失败";
                        setPhase(152);
                        showPopup = false;
                    }
                }
            }
            game = this.game;
            GameScreen.smsPending = false;
        }
        if (KeyInput.cancelPressed()) {
            int savedCount = magicCursor;
            setPhase(81);
            game = this.game;
            GameScreen.smsPending = false;
            magicCursor = savedCount;
            showPopup = false;
        }
    }

    /**
     * Raises every roster hero's anger limit and base to 300 and fills anger to it. It sets
     * flagG so the over-limit check in handleSkillMenu no longer sends the player here,
     * and saves slot 4. Both keys return to the skill list (2).
     */
    private void handleRageUpgrade() {
        // This offer has neither the smsEnabled check nor a payment call; confirm alone applies
        // it.
        if (KeyInput.confirmPressed()) {
            for (int i = 0; i < Hero.roster.length; i++) {
                Hero hero = Hero.roster[i];
                hero.maxAnger = 300;
                hero.anger = hero.maxAnger;
                hero.baseAnger = 300;
            }
            GameScreen.flagG = true;
            GameScreen.instance.saveSlot(4);
            setPhase(2);
            resultText = "怒气上限开启";
            setPhase(152);
            showPopup = false;
        }
        if (KeyInput.cancelPressed()) {
            setPhase(2);
            showPopup = false;
        }
    }

    /**
     * Offer shown as phase 149 after a hero stopped at the level cap GameScreen.defaultCost. A
     * successful payment raises the cap one step along costTable (entry 0 to 1, 1 to 2, entry 2
     * unchanged), saves slot 4 and re-enters 147 so applyExperience runs under the new cap; the
     * message afterwards returns to 147, which runs it again. A failed payment or cancel ends the
     * scene.
     */
    private void handleLevelUpgrade() {
        GameScreen.helpMode = 5;
        if (GameScreen.smsEnabled && KeyInput.confirmPressed()) {
            if (GameScreen.appVersion == 1) {
                GameScreen game = this.game;
                if (GameData.sendSms("06", GameScreen.dataStore, 5)) {
                    if (GameScreen.defaultCost == GameScreen.costTable[0]) {
                        GameScreen.defaultCost = GameScreen.costTable[1];
                    } else if (GameScreen.defaultCost == GameScreen.costTable[1]) {
                        GameScreen.defaultCost = GameScreen.costTable[2];
                    }
                    GameScreen.instance.saveSlot(4);
                    setPhase(147);
                    resultText = "等级上限开启";
                    setPhase(152);
                    showPopup = false;
                } else {
                    sceneRunning = false;
                    showPopup = false;
                }
            } else if (GameScreen.appVersion == 2) {
                if (GameData.smsProgress[5] == 0) {
                    GameScreen game = this.game;
                    if (!GameData.sendSms("06", GameScreen.dataStore, 5)) {
                        sceneRunning = false;
                        showPopup = false;
                    }
                } else if (GameData.smsProgress[5] == 1) {
                    GameScreen game = this.game;
                    if (GameData.sendSms("06", GameScreen.dataStore, 5)) {
                        if (GameScreen.defaultCost == GameScreen.costTable[0]) {
                            GameScreen.defaultCost = GameScreen.costTable[1];
                        } else if (GameScreen.defaultCost == GameScreen.costTable[1]) {
                            GameScreen.defaultCost = GameScreen.costTable[2];
                        }
                        GameScreen.instance.saveSlot(4);
                        setPhase(147);
                        resultText = "等级上限开启";
                        setPhase(152);
                        showPopup = false;
                    } else {
                        sceneRunning = false;
                        showPopup = false;
                    }
                }
            }
            GameScreen game = this.game;
            GameScreen.smsPending = false;
        }
        if (KeyInput.cancelPressed()) {
            GameScreen game = this.game;
            GameScreen.smsPending = false;
            sceneRunning = false;
            showPopup = false;
        }
    }

    /**
     * Per-frame part of phase 6. It waits until frameTime reaches waitFrames, then settles the
     * actor and routes the battle: -1 continues with the next turn, 0 opens the victory message
     * (144) and 1 the defeat message (145).
     */
    private void handleFighterAction() {
        if (frameTime >= waitFrames) {
            showEffects = false;
            activeFighter.prepareAction();
            if (!activeFighter.alive && activeFighter instanceof Animation) {
                // An enemy that fell to its own periodic effect still pays out: loot through
                // awardFrom, and a pool of share × 5 split over memberCount, so share 12 with 3
                // heroes gives each living hero 20.
                playerSide.awardFrom((Animation) activeFighter);
                int reward = Hero.shareOf(playerSide.rewardWeights, activeFighter) * 5 / playerSide.memberCount;
                for (int i = 0; i < playerSide.memberCount; i++) {
                    if (playerSide.members[i].alive) {
                        ((Hero) playerSide.members[i]).pendingExp += reward;
                    }
                }
                spawnEffects(1, activeFighter, false);
                activeFighter.sprite.moving = false;
            }
            // An item that does not consume the turn leaves the hero ready for another action.
            if (pendingWait) {
                activeFighter.ready = true;
            }
            refreshTurnOrder();
            if (battleResult == -1) {
                checkEnd();
            }
            if (battleResult == -1) {
                setPhase(-1);
            } else if (battleResult == 0) {
                setPhase(144);
            } else if (battleResult == 1) {
                setPhase(145);
            }
        }
    }

    /**
     * Per-frame part of phase 81. Confirm charges price × rate / 100 × count, dividing per unit:
     * price 50 at rate 120 costs 60 each and 180 for 3. A total of 0 or less is ignored, too
     * little money opens the gold offer, and a purchase adds mapShopId(id) in the chosen count.
     * Keys 1 and 16 lower and raise the count.
     */
    private void handleShopBuy() {
        if (KeyInput.confirmPressed()) {
            int total = ((Goods) GoodsDef.list[GameData.shopIds[skillCursor]]).price * GameData.priceRates[GameData.priceIndex] / 100 * magicCursor;
            if (total <= 0) {
                return;
            }
            if (playerSide.money >= total) {
                playerSide.money -= total;
                playerSide.addItems(mapShopId(GameData.shopIds[skillCursor]), magicCursor);
                // returnToParentPhase moves back to the shop list (81 >> 4 = 5) before setPhase(152), so
                // the message returns to the list.
                returnToParentPhase();
                resultText = "购买成功";
                setPhase(152);
            } else {
                setPhase(151);
            }
        }
        if (KeyInput.cancelPressed()) {
            returnToParentPhase();
        }
        // Key codes combine by addition: 17 is 1 + 16 and 68 is 64 + 4, sums that other handlers
        // test before the single codes.
        if (KeyInput.isPressed(1) || KeyInput.isPressed(16)) {
            int maxCount = 0;
            // A free item gets a maximum of 0, so its count cannot be raised.
            if (((Goods) GoodsDef.list[GameData.shopIds[skillCursor]]).price <= 0) {
                maxCount = 0;
            } else {
                maxCount = playerSide.getMaxBuyCount(GameData.shopIds[skillCursor], 1);
            }
            if (KeyInput.isPressed(1)) {
                magicCursor--;
            } else {
                magicCursor++;
            }
            magicCursor = GameData.clamp(magicCursor, 0, maxCount);
            pendingGoods = GoodsDef.list[GameData.shopIds[skillCursor]];
            // Refreshes the owned count for the panel. ownedCount is reset to 0 on each mismatch,
            // and the method returns on the first match. With no slots at all, ownedCount keeps
            // its earlier value.
            for (int i = 0; i < playerSide.itemIds.length; i++) {
                if (pendingGoods.id == playerSide.itemIds[i]) {
                    ownedCount = playerSide.itemCounts[i];
                    return;
                }
                ownedCount = 0;
            }
            return;
        }
    }

    /**
     * Maps a shop id through shopIdMap's [from, to] pairs; ids not listed pass through unchanged.
     */
    private int mapShopId(short id) {
        for (int i = 0; i < shopIdMap.length; i++) {
            if (id == shopIdMap[i][0]) {
                return shopIdMap[i][1];
            }
        }
        return id;
    }

    /**
     * Per-frame part of phase 5. It moves the highlight over GameData.shopIds, keeps it inside a
     * 10-row window and opens the purchase panel (81) on confirm; cancel returns to phase 0 and
     * hides the shop.
     */
    private void handleShopMenu() {
        if (KeyInput.confirmPressed()) {
            setPhase(81);
        }
        if (KeyInput.cancelPressed()) {
            returnToParentPhase();
        }
        if (KeyInput.isPressed(1) || KeyInput.isPressed(16)) {
            int previous = skillCursor;
            if (KeyInput.isPressed(1)) {
                skillCursor--;
            } else {
                skillCursor++;
            }
            skillCursor = GameData.clamp(skillCursor, 0, GameData.shopIds.length - 1);
            if (previous != skillCursor) {
                // A changed row restarts the description marquee, which drawShop positions by
                // frameCounter.
                frameCounter = 0;
            }
        }
        // Scrolls the window just far enough to show the highlight: with skillCursor 12 and
        // skillScroll 0, skillScroll becomes 3 and rows 3 to 12 are visible.
        if (skillCursor < skillScroll) {
            while (skillCursor < skillScroll) {
                skillScroll--;
            }
        } else if (skillCursor >= skillScroll + listPageSize) {
            while (skillCursor >= skillScroll + listPageSize) {
                skillScroll++;
            }
        }
        visibleEnd = 0;
        // visibleEnd is one past the last visible row, limited by the list length: 14 entries with
        // skillScroll 8 give 14.
        visibleEnd = skillScroll + listPageSize > shopNames.length ? shopNames.length : skillScroll + listPageSize;
    }

    /**
     * Entry action for phase 5. The three arrays run parallel to GameData.shopIds, and prices are
     * shown after the current rate, rounded down. Every shop entry must be both a Goods and an
     * EquipItem in GoodsDef.list because of the casts.
     */
    private void buildShopLists() {
        showShop = true;
        shopNames = null;
        shopPrices = null;
        shopDescs = null;
        shopNames = new String[GameData.shopIds.length];
        shopPrices = new String[GameData.shopIds.length];
        shopDescs = new String[GameData.shopIds.length];
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < shopNames.length; i++) {
            shopNames[i] = GoodsDef.list[GameData.shopIds[i]].name;
            buffer.delete(0, buffer.length());
            // Prices are shown after GameData.priceRates[priceIndex] as a percentage: 50 at rate
            // 120 shows 60.
            buffer.append(GoodsDef.list[GameData.shopIds[i]].price * GameData.priceRates[GameData.priceIndex] / 100);
            buffer.append("银");
            shopPrices[i] = buffer.toString();
            shopDescs[i] = GoodsDef.list[GameData.shopIds[i]].description;
        }
        if (skillCursor < skillScroll) {
            while (skillCursor < skillScroll) {
                skillScroll--;
            }
        } else if (skillCursor >= skillScroll + listPageSize) {
            while (skillCursor >= skillScroll + listPageSize) {
                skillScroll++;
            }
        }
        visibleEnd = 0;
        visibleEnd = skillScroll + listPageSize > shopNames.length ? shopNames.length : skillScroll + listPageSize;
    }

    /**
     * Per-frame part of phase 147. Confirm shows the next level-up line; after the last one the
     * scene ends, unless a hero hit the level cap, in which case the level offer (149) follows.
     */
    private void handleTalkNext() {
        if (KeyInput.confirmPressed()) {
            if (noticeIndex >= messageLines.length) {
                showTextOverlay = false;
                if (!shopEmpty) {
                    sceneRunning = false;
                } else {
                    setPhase(149);
                }
            } else {
                popupText = messageLines[noticeIndex++];
                frameCounter = -1;
            }
        }
    }

    /**
     * Per-frame part of phase 146; confirm closes the experience list and enters 147, whose entry
     * action applies the levels.
     */
    private void handleExpGains() {
        if (KeyInput.confirmPressed()) {
            showBattleLog = false;
            setPhase(147);
        }
    }

    /**
     * Per-frame part of the victory message (144). Each confirm shows the next gold or loot line
     * built by showBattleResult, starting at index 0, and after the last one the experience list
     * (146) opens.
     */
    private void handleNextMessage() {
        if (KeyInput.confirmPressed()) {
            if (noticeIndex >= messageLines.length) {
                showTextOverlay = false;
                setPhase(146);
            } else {
                popupText = messageLines[noticeIndex++];
                frameCounter = -1;
            }
        }
    }

    /**
     * Per-frame part of phase 529, after applySkillEffects applied the skill on entry. From frame
     * 6 the caster is held at its home position. For skills aimed at the other side (targetType 3
     * to 5), frame 2 sets reaction poses, 4 for targets flagged 0x10 and 1 otherwise, and after
     * frame 5 each target whose animation ended returns to pose 0 and loops again. Result text and
     * the move to phase 6 are left to updateResultList.
     */
    private void handleSkillFinish() {
        if (frameTime > 5L) {
            Sprite sprite = activeFighter.sprite;
            sprite.x = sprite.homeX;
            sprite.y = sprite.homeY;
        }
        if (currentSkill.targetType > 2) {
            if (frameTime == 2L) {
                Sprite sprite = activeFighter.sprite;
                sprite.x = sprite.homeX;
                sprite.y = sprite.homeY;
                setPose(activeFighter, 0);
                for (int i = 0; i < selectedTargets.length; i++) {
                    Animator fighter = selectedTargets[i];
                    if ((fighter.flags & 0x10) != 0) {
                        setPose(fighter, 4);
                    } else {
                        setPose(fighter, 1);
                    }
                }
            }
            if (frameTime > 5L) {
                for (int i = 0; i < selectedTargets.length; i++) {
                    Animator fighter = selectedTargets[i];
                    Sprite sprite = fighter.sprite;
                    if (sprite.animFinished) {
                        setPose(fighter, 0);
                        sprite.loop = true;
                        sprite.animFinished = false;
                    }
                }
            }
        }
        updateResultList();
    }

    /**
     * Per-frame part of phase 785: the user returns to its home position from frame 6, and
     * updateResultList handles the rest.
     */
    private void handleItemFinish() {
        if (frameTime > 5L) {
            Sprite sprite = activeFighter.sprite;
            sprite.x = sprite.homeX;
            sprite.y = sprite.homeY;
        }
        updateResultList();
    }

    /**
     * Per-frame part of phase 17, whose entry applyTargetEffects already applied the damage and
     * moved the attacker next to the target. Frame 2 shows the attack pose, frame 9 the target's
     * reaction, and the end frame (13 for enemies, 14 for heroes) returns both to pose 0 and, in
     * rageMode, gives a hero attacker 30 anger capped at maxAnger.
     */
    private void handleBasicAttack() {
        Animator fighter = selectedTargets[0];
        int reactionFrame = 9;
        boolean mirror = false;
        if (frameTime == 2L) {
            setPose(activeFighter, 3);
            if (activeFighter instanceof Animation) {
                mirror = true;
                spawnEffects(7, selectedTargets[0], mirror);
            }
        }
        if (frameTime == reactionFrame) {
            // Flag 1 is the damage case and flag 2 the miss case of describeStatus. A damage hit
            // flagged 0x10 uses pose 4 with effect 6, another hit pose 1 with effect 7, a miss
            // pose 2.
            if ((fighter.flags & 1) != 0) {
                if ((fighter.flags & 0x10) != 0) {
                    setPose(fighter, 4);
                    spawnEffects(6, fighter, mirror);
                } else {
                    setPose(fighter, 1);
                    spawnEffects(7, fighter, mirror);
                }
            } else if ((fighter.flags & 2) != 0) {
                setPose(fighter, 2);
            }
        }
        int endFrame;
        if (activeFighter instanceof Animation) {
            endFrame = 13;
        } else {
            endFrame = 14;
        }
        // delayStart and delayNext follow the end frame, so updateResultList resolves the targets
        // on the frame the poses reset; they keep these values for later phases.
        delayNext = endFrame;
        delayStart = endFrame;
        if (frameTime == endFrame) {
            activeFighter.sprite.x = activeFighter.sprite.homeX;
            activeFighter.sprite.y = activeFighter.sprite.homeY;
            setPose(activeFighter, 0);
            setPose(fighter, 0);
            if (activeFighter instanceof Hero && GameScreen.rageMode) {
                ((Hero) activeFighter).anger += 30;
                ((Hero) activeFighter).anger = GameData.clamp(((Hero) activeFighter).anger, 0, ((Hero) activeFighter).maxAnger);
            }
        }
        updateResultList();
    }

    /**
     * Per-frame part of phase 114. An escape item in battleMode 0 waits 10 frames, is spent, sets
     * battleResult 2 and enters the escape message (148). In other modes escape is barred and the
     * message stays until a key returns to the item list (3). Other items move on to 785 after 10
     * frames.
     */
    private void handleItemUse() {
        if (currentGoods.escape && battleMode != 0
                && (KeyInput.confirmPressed() || KeyInput.cancelPressed())) {
            showTextOverlay = false;
            setPhase(3);
        }
        if (frameTime >= 10L) {
            if (currentGoods.escape) {
                if (battleMode == 0) {
                    playerSide.removeItem(currentGoods.id);
                    battleResult = 2;
                    setPhase(148);
                }
            } else {
                setPhase(785);
            }
        }
    }

    /**
     * Phase 113. On the first frame the caster gets casterEffect and each target targetEffect,
     * mirrored when an enemy casts. The phase lasts as long as the longer of the two effect sequences.
     */
    private void handleSkillAnim() {
        // frameTime is 1 on the first handled frame, because setPhase sets it to 0 and runLoop
        // adds 1 after the frame in which the phase was entered.
        if (frameTime == 1L) {
            boolean mirror = false;
            if (activeFighter instanceof Animation) {
                mirror = true;
            }
            if (rageSkillMode) {
                clearScreen = true;
            }
            spawnEffects(currentSkill.casterEffect, activeFighter, mirror);
            for (int i = 0; i < selectedTargets.length; i++) {
                spawnEffects(currentSkill.targetEffect, selectedTargets[i], mirror);
            }
            skillEndFrame = skillEffectFrames(currentSkill);
        }
        if (frameTime >= skillEndFrame) {
            setPhase(529);
        }
    }

    // length in frames of the longer of the two effect sequences of a skill
    private int skillEffectFrames(Dialog skill) {
        int[] seqA = spriteSheet.sequences[skill.targetEffect];
        int total = 0;
        for (int i = 0; i < seqA.length; i++) {
            // Bits 10 to 15 of each entry's low 16 bits give its frame count, so 0x0C05 adds 3.
            // With target entries adding up to 5 and caster entries to 8, the result is 8.
            total += (seqA[i] & 0xffff) >> 10;
        }
        int[] seqB = spriteSheet.sequences[skill.casterEffect];
        int totalB = 0;
        for (int i = 0; i < seqB.length; i++) {
            totalB += (seqB[i] & 0xffff) >> 10;
        }
        return Math.max(total, totalB);
    }

    /**
     * Per-frame part of phase 4: frame 1 sets guarding, adds 40 to bonusStats[1] and shows pose
     * 12, and frame 10 closes the turn. For heroes startBattle removes the 40 when the next round
     * begins.
     */
    private void handleGuard() {
        if (frameTime == 1L) {
            activeFighter.guarding = true;
            activeFighter.bonusStats[1] += 40;
            activeFighter.sprite.x = activeFighter.sprite.homeX;
            setPose(activeFighter, 12);
        }
        if (frameTime == 10L) {
            setPhase(6);
        }
    }

    /**
     * Entry action for phase 6; it closes the actor's turn. Status 1 triggers a periodic effect:
     * amount is a tenth of stats[5] (300 gives 30), flags become 32, and waitFrames holds the
     * phase for delayStart frames so the number is shown. The gauge, ready flag and turnCount are
     * updated even if the battle has just ended.
     */
    private void closeTurn() {
        waitFrames = 0;
        showEffects = false;
        // The end check comes first, so no periodic effect is shown once the battle is decided.
        checkEnd();
        if (battleResult == -1) {
            if (activeFighter.status == 1) {
                spawnEffects(2, activeFighter, false);
                showEffects = true;
                activeFighter.amount = activeFighter.stats[5] / 10;
                activeFighter.flags = 32;
                waitFrames = delayStart;
                frameTime = 0L;
            }
            activeFighter.updateStatus();
            activeFighter.updateAnim();
        }
        activeFighter.turnGauge = 0;
        activeFighter.ready = false;
        activeFighter.turnCount++;
        activeFighter.updateAnim();
    }

    /**
     * Entry action of phase 17. Every selected target takes the attacker's calcDamage, the amounts
     * are summed for the narration, and in rageMode each hero hit gains 30 anger up to maxAnger.
     * The attacker is then moved beside the first target, unless its kind is listed in
     * GameData.heroKinds or GameData.monsterKinds.
     */
    private void applyTargetEffects() {
        Animator fighter = selectedTargets[0];
        int total = 0;
        for (int i = 0; i < selectedTargets.length; i++) {
            selectedTargets[i].takeDamage(activeFighter.calcDamage(selectedTargets[i]));
            total += selectedTargets[i].amount;
            if (selectedTargets[i] instanceof Hero && GameScreen.rageMode) {
                ((Hero) selectedTargets[i]).anger += 30;
                ((Hero) selectedTargets[i]).anger = GameData.clamp(((Hero) selectedTargets[i]).anger, 0, ((Hero) selectedTargets[i]).maxAnger);
            }
        }
        // The narration normally describes the total. A still-standing target of tip mode 1 with the
        // damage bit set may show its own tip instead, with a chance of its chance value in
        // percent.
        if ((fighter.flags & 1) != 0
                && fighter.curStats[5] > 0 && fighter.tipMode == 1
                && GameData.randomInt(0, 99) < fighter.chance) {
            infoText = fighter.tip;
        } else {
            infoText = describeStatus(total, selectedTargets[0].flags);
        }
        if (activeFighter instanceof Hero) {
            for (int i = 0; i < GameData.heroKinds.length; i++) {
                if (activeFighter.kind == GameData.heroKinds[i]) {
                    return;
                }
            }
            // A hero stands to the target's right: target x 100, target width 40 and hero width 20
            // give 100 + 20 + 60 = 180.
            activeFighter.sprite.x = fighter.sprite.x + fighter.width / 2 + activeFighter.width * 3;
            activeFighter.sprite.y = fighter.sprite.y;
        } else {
            for (int i = 0; i < GameData.monsterKinds.length; i++) {
                if (activeFighter.kind == GameData.monsterKinds[i]) {
                    return;
                }
            }
            // An enemy stands to the target's left: the same target with an enemy of width 20
            // gives 100 + 20 - 10 - 60 = 50.
            activeFighter.sprite.x = fighter.sprite.x + fighter.width / 2 - activeFighter.width / 2 - 60;
            activeFighter.sprite.y = fighter.sprite.y;
        }
    }

    /**
     * Only stores the pose; updatePoses hands it to the sprite during the next draw.
     */
    private void setPose(Animator fighter, int heading) {
        fighter.frame = heading;
    }

    /**
     * Starts an effect animation at a fighter's sprite position in the first free slot of
     * effectSprites, with mirrored and flipped set together as requested. Effects 21 to 24, 26, 29
     * and 33 also set showAttackFx and call setFx and spawnFx.
     */
    private void spawnEffects(int effect, Animator fighter, boolean mirror) {
        for (int i = 0; i < effectSprites.length; i++) {
            if (!effectSprites[i].active) {
                effectSprites[i].mirrored = mirror;
                effectSprites[i].flipped = mirror;
                effectSprites[i].active = true;
                effectSprites[i].x = fighter.sprite.x;
                effectSprites[i].y = fighter.sprite.y;
                effectSprites[i].animFinished = false;
                effectSprites[i].setFrame(effect, false);
                // yOffset feeds the depth sort in drawSprites; 1 places an effect just in front of
                // a fighter standing on the same baseline.
                effectSprites[i].yOffset = 1;
                switch (effect) {
                    case 3:
                        // Effect 3 is raised by the fighter's height while yOffset adds the height
                        // back, so it still sorts at the fighter's baseline: y 200 and height 50
                        // draw at 150 but sort at 200.
                        effectSprites[i].yOffset = fighter.height;
                        effectSprites[i].y -= effectSprites[i].yOffset;
                        break;
                    case 21:
                        showAttackFx = true;
                        setFx(2);
                        spawnFx(spriteSheet.image, 0, 153, 15, spriteSheet.getRects(), 0, 5, 1, 1);
                        spawnFx(spriteSheet.image, 1, 154, 65, spriteSheet.getRects(), 0, 4, 1, 1);
                        break;
                    case 22:
                        showAttackFx = true;
                        setFx(2);
                        spawnFx(spriteSheet.image, 0, 153, 15, spriteSheet.getRects(), 0, 5, 1, 1);
                        spawnFx(spriteSheet.image, 1, 154, 65, spriteSheet.getRects(), 0, 4, 1, 1);
                        break;
                    case 23:
                        showAttackFx = true;
                        setFx(2);
                        spawnFx(spriteSheet.image, 0, 153, 15, spriteSheet.getRects(), 0, 5, 1, 1);
                        spawnFx(spriteSheet.image, 1, 154, 65, spriteSheet.getRects(), 0, 4, 1, 1);
                        break;
                    case 24:
                        showAttackFx = true;
                        setFx(2);
                        spawnFx(spriteSheet.image, 0, 153, 15, spriteSheet.getRects(), 0, 5, 1, 1);
                        spawnFx(spriteSheet.image, 1, 154, 65, spriteSheet.getRects(), 0, 4, 1, 1);
                        break;
                    case 26:
                        showAttackFx = true;
                        setFx(3);
                        spawnFx(spriteSheet.image, 0, 29, 30, spriteSheet.getRects(), 0, 5, 1, -1);
                        spawnFx(spriteSheet.image, 1, 30, 10, spriteSheet.getRects(), 0, 4, 1, -1);
                        spawnFx(spriteSheet.image, 2, 31, 30, spriteSheet.getRects(), 0, 3, 1, -1);
                        break;
                    case 29:
                        showAttackFx = true;
                        setFx(4);
                        spawnFx(spriteSheet.image, 0, 144, 20, spriteSheet.getRects(), 0, 5, 1, -1);
                        spawnFx(spriteSheet.image, 1, 145, 20, spriteSheet.getRects(), 0, 4, 1, -1);
                        spawnFx(spriteSheet.image, 2, 146, 20, spriteSheet.getRects(), 0, 3, 1, -1);
                        spawnFx(spriteSheet.image, 3, 147, 20, spriteSheet.getRects(), 0, 2, 1, -1);
                        break;
                    case 33:
                        showAttackFx = true;
                        setFx(3);
                        spawnFx(spriteSheet.image, 0, 29, 30, spriteSheet.getRects(), 0, 5, 1, -1);
                        spawnFx(spriteSheet.image, 1, 30, 10, spriteSheet.getRects(), 0, 4, 1, -1);
                        spawnFx(spriteSheet.image, 2, 31, 30, spriteSheet.getRects(), 0, 3, 1, -1);
                        break;
                    default:
                        break;
                }
                return;
            }
        }
    }

    /**
     * Entry action of phase 785. It applies the item to every target, builds the narration from
     * the summed amount and the first target's flags, calls removeItem once for the item and
     * returns the user to pose 0.
     */
    private void applyItemEffects() {
        int total = 0;
        for (int i = 0; i < selectedTargets.length; i++) {
            selectedTargets[i].applyGoods(currentGoods);
            total += selectedTargets[i].amount;
        }
        infoText = describeStatus(total, selectedTargets[0].flags);
        playerSide.removeItem(currentGoods.id);
        setPose(activeFighter, 0);
    }

    /**
     * Builds the narration from result flags, checked in the order 8, 0x40, 1, 2: a life amount, a
     * mana amount, damage, or the miss text, and an empty string when none is set. Flag 0x10 adds
     * a prefix to the life and damage forms. Restored amounts are shown without sign: flags 8 with
     * value -120 give statusLabels[4] + 120 + statusLabels[5].
     */
    private String describeStatus(int value, int flags) {
        StringBuffer buffer = new StringBuffer();
        if ((flags & 8) != 0) {
            if ((flags & 0x10) != 0) {
                buffer.append(statusLabels[3]);
            }
            buffer.append(statusLabels[4]);
            buffer.append(Math.abs(value));
            buffer.append(statusLabels[5]);
        } else if ((flags & 0x40) != 0) {
            buffer.append(statusLabels[4]);
            buffer.append(Math.abs(value));
            buffer.append(statusLabels[8]);
        } else if ((flags & 1) != 0) {
            if ((flags & 0x10) != 0) {
                buffer.append(statusLabels[0]);
            }
            buffer.append(statusLabels[1]);
            buffer.append(value);
            buffer.append(statusLabels[2]);
        } else if ((flags & 2) != 0) {
            buffer.append(statusLabels[6]);
        }
        return buffer.toString();
    }

    /**
     * Shared tail of phases 17, 529 and 785. At frame delayStart it resolves every target: fallen
     * enemies pay loot and experience, and each drop added since the snapshot becomes a line.
     * Lines show one per delayNext frames, and once none remain both sides settle and phase 6
     * closes the turn. With delayStart 10, delayNext 10 and two drops, lines show at frames 10 and
     * 20 and phase 6 begins at 30; with no drops it begins at frame 10.
     */
    private void updateResultList() {
        // On the first frame of an enemy's action the list is hidden and the headers are shown.
        if (frameTime == 1L && turnMode == 1) {
            showList = false;
            showHeader = true;
            showSubHeader = true;
        }
        if (frameTime == delayStart) {
            showEffects = false;
            // Loot lengths are taken before awardFrom, so only drops from this action are listed.
            int itemCount = playerSide.lootItems.length;
            int equipCount = playerSide.lootEquips.length;
            for (int i = 0; i < selectedTargets.length; i++) {
                selectedTargets[i].prepareAction();
                if (!selectedTargets[i].alive && selectedTargets[i] instanceof Animation) {
                    playerSide.awardFrom((Animation) selectedTargets[i]);
                    int share = Hero.shareOf(playerSide.rewardWeights, selectedTargets[i]);
                    int pool;
                    // A hero who lands the blow gets share for itself and the pool is share × 4;
                    // otherwise the pool is share × 5. With share 30 and 3 heroes, the striking
                    // hero gets 30 + 40 and each other living hero 40.
                    if (activeFighter instanceof Hero) {
                        ((Hero) activeFighter).pendingExp += share;
                        pool = share * 4;
                    } else {
                        pool = share * 5;
                    }
                    // memberCount includes fallen heroes, who receive nothing, so their part of
                    // the pool is not handed out.
                    int each = pool / playerSide.memberCount;
                    for (int j = 0; j < playerSide.memberCount; j++) {
                        if (playerSide.members[j].alive) {
                            ((Hero) playerSide.members[j]).pendingExp += each;
                        }
                    }
                    spawnEffects(1, selectedTargets[i], false);
                    selectedTargets[i].sprite.moving = false;
                }
            }
            int newCount = 0 + (playerSide.lootItems.length - itemCount) + (playerSide.lootEquips.length - equipCount);
            noticeIndex = 0;
            messageLines = new String[newCount];
            int index = 0;
            for (int i = itemCount; i < playerSide.lootItems.length; i++) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("掉落");
                buffer.append(GameScreen.itemNames[playerSide.lootItems[i]]);
                messageLines[index++] = buffer.toString();
            }
            for (int i = equipCount; i < playerSide.lootEquips.length; i++) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("掉落");
                buffer.append(GameScreen.equipNames[playerSide.lootEquips[i]]);
                messageLines[index++] = buffer.toString();
            }
            if (noticeIndex < messageLines.length) {
                infoText = messageLines[noticeIndex++];
                nextNoticeFrame = (int) frameTime + delayNext;
            } else {
                messageLines = null;
                messageLines = new String[0];
                playerSide.settle();
                enemySide.settle();
                setPhase(6);
            }
        }
        if (frameTime > delayStart && frameTime == nextNoticeFrame) {
            if (noticeIndex < messageLines.length) {
                infoText = messageLines[noticeIndex++];
                nextNoticeFrame += delayNext;
            } else {
                playerSide.settle();
                enemySide.settle();
                setPhase(6);
            }
        }
    }

    /**
     * Entry action of phase 529. The caster pays the cost, calcSkill yields a result whose entry 4
     * holds the flags, and each target receives the skill, with applySpecialResult added under
     * menuMode 5 and applySkillResult under menuMode 1. A skill with duration 0 or less is applied
     * as instant on the targets and the caster, otherwise as lasting.
     */
    private void applySkillEffects() {
        showDebug = false;
        showAttackFx = false;
        clearFx();
        setPose(activeFighter, 0);
        activeFighter.sprite.moving = true;
        if (turnMode != 0) {
            showList = false;
            showHeader = true;
            showSubHeader = true;
        }
        activeFighter.spendSkillCost(currentSkill);
        int[] result = activeFighter.calcSkill(currentSkill);
        int total = 0;
        for (int i = 0; i < selectedTargets.length; i++) {
            selectedTargets[i].receiveSkill(currentSkill, result[4]);
            if (menuMode == 5) {
                selectedTargets[i].applySpecialResult(result);
            } else if (menuMode == 1) {
                selectedTargets[i].applySkillResult(result);
            }
            total += selectedTargets[i].amount;
            if (currentSkill.duration <= 0) {
                selectedTargets[i].applyInstant(currentSkill);
            } else {
                selectedTargets[i].applyLasting(currentSkill);
            }
        }
        if (currentSkill.duration <= 0) {
            activeFighter.finishInstant(currentSkill);
        } else {
            activeFighter.finishLasting(currentSkill);
        }
        // A zero total with flag 0x80 names a stat change: defense when bonuses[2] or defenseBoost
        // is positive, else threat, else attack; with none of them infoText keeps the skill name
        // set in 113. All flags are cleared, so drawDamage shows nothing.
        if (total == 0 && (result[4] & 0x80) != 0) {
            if (currentSkill.bonuses[2] <= 0 && currentSkill.defenseBoost <= 0) {
                if (currentSkill.threatBoost > 0) {
                    infoText = "仇恨值提升";
                } else if (currentSkill.attackBoost > 0) {
                    infoText = "攻击提升";
                }
            } else {
                infoText = "防御提升";
            }
            activeFighter.flags = 0;
            for (int i = 0; i < selectedTargets.length; i++) {
                selectedTargets[i].flags = 0;
            }
        } else {
            infoText = describeStatus(total, result[4]);
        }
    }

    /**
     * Routes item targeting: targetType 0 to 2 aims at the acting side and 3 to 5 at the other,
     * with the sides swapped during an enemy turn. Any other type leaves the phase waiting.
     */
    private void dispatchItemTargets(GoodsDef goods, int next) {
        Cursor ownSide = this.playerSide;
        Cursor otherSide = this.enemySide;
        if (turnMode != 0) {
            ownSide = this.enemySide;
            otherSide = this.playerSide;
        }
        switch (goods.targetType) {
            case 0:
                dispatchTargets(ownSide, next);
                break;
            case 1:
                dispatchTargets(ownSide, next);
                break;
            case 2:
                dispatchTargets(ownSide, next);
                break;
            case 3:
                dispatchTargets(otherSide, next);
                break;
            case 4:
                dispatchTargets(otherSide, next);
                break;
            case 5:
                dispatchTargets(otherSide, next);
                break;
            default:
                break;
        }
    }

    /**
     * Sizes the target list for a skill: types 0 and 3 take one target, 1 and 4 take targetCount,
     * 2 and 5 the whole side, on the own side for 0 to 2 and the other side for 3 to 5.
     * includeFallen admits fallen members as candidates.
     */
    private void selectSkillTargets(Dialog skill, Cursor ownSide, Cursor otherSide) {
        switch (skill.targetType) {
            case 0:
                resetTargets(1, ownSide, skill.includeFallen);
                break;
            case 1:
                resetTargets(skill.targetCount, ownSide, skill.includeFallen);
                break;
            case 2:
                resetTargets(ownSide.memberCount, ownSide, skill.includeFallen);
                break;
            case 3:
                resetTargets(1, otherSide, skill.includeFallen);
                break;
            case 4:
                resetTargets(skill.targetCount, otherSide, skill.includeFallen);
                break;
            case 5:
                resetTargets(otherSide.memberCount, otherSide, skill.includeFallen);
                break;
            default:
                break;
        }
    }

    /**
     * Same side rule as dispatchItemTargets, applied to a skill's targetType.
     */
    private void dispatchSkillTargets(Dialog skill, int next) {
        Cursor ownSide = this.playerSide;
        Cursor otherSide = this.enemySide;
        if (turnMode != 0) {
            ownSide = this.enemySide;
            otherSide = this.playerSide;
        }
        switch (skill.targetType) {
            case 0:
                dispatchTargets(ownSide, next);
                break;
            case 1:
                dispatchTargets(ownSide, next);
                break;
            case 2:
                dispatchTargets(ownSide, next);
                break;
            case 3:
                dispatchTargets(otherSide, next);
                break;
            case 4:
                dispatchTargets(otherSide, next);
                break;
            case 5:
                dispatchTargets(otherSide, next);
                break;
            default:
                break;
        }
    }

    /**
     * Enemy phase 1 while a tip shows: frame 1 swaps the name bar for the narration, and frame 10
     * moves to the damage phase 17.
     */
    private void handleWait(int unused) {
        if (frameTime == 1L) {
            showNarration = true;
            showFighterName = false;
        }
        if (frameTime >= 10L) {
            setPhase(17);
        }
    }

    // picks an index into the given list, weighted by each hero's threat
    private int pickWeightedTarget(Group group, int[] indices) {
        int totalWeight = 0;
        for (int i = 0; i < indices.length; i++) {
            totalWeight += ((Hero) group.members[indices[i]]).threat;
        }
        // Threats {10, 30} give a total of 40: a roll below 10 picks position 0 and 10 to 39
        // position 1, while a roll that reaches no bound falls back to 0. The method also resets
        // targetCursor.
        int roll = GameData.randomInt(0, totalWeight);
        int sum = 0;
        targetCursor = 0;
        for (int i = 0; i < indices.length; i++) {
            sum += ((Hero) group.members[indices[i]]).threat;
            if (roll < sum) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Phase 112 for a hero's attack after prepareAttack showed a tip: frame 10 moves on to the
     * damage phase 17.
     */
    private void handleWaitFinish() {
        if (frameTime >= 10L) {
            setPhase(17);
        }
    }

    /**
     * Target choice for an enemy's skill or item. The first target is weighted by hero threat
     * unless an enemy skill aimed at its own side (targetType below 3) was chosen, which picks
     * uniformly. Then selectedTargets.length candidates from that position, wrapping, are marked,
     * collected and the phase moves on; with no candidates the phase stays.
     */
    private void autoSelectTargets(Cursor side, int next) {
        if (candidateIndices.length != 0) {
            if (!enemySkillChosen || currentSkill.targetType >= 3) {
                int totalWeight = 0;
                for (int i = 0; i < candidateIndices.length; i++) {
                    totalWeight += ((Hero) this.playerSide.members[candidateIndices[i]]).threat;
                }
                int roll = GameData.randomInt(0, totalWeight);
                int sum = 0;
                targetCursor = 0;
                for (int i = 0; i < candidateIndices.length; i++) {
                    sum += ((Hero) this.playerSide.members[candidateIndices[i]]).threat;
                    if (roll < sum) {
                        targetCursor = i;
                        break;
                    }
                }
            } else {
                targetCursor = GameData.randomInt(0, candidateIndices.length - 1);
            }
            rotation = targetCursor;
            for (int i = 0; i < Math.min(candidateIndices.length, selectedTargets.length); i++) {
                side.members[candidateIndices[(rotation + i) % candidateIndices.length]].selected = true;
                if (i == 0) {
                    focusedFighter = side.members[candidateIndices[(rotation + i) % candidateIndices.length]];
                }
            }
            // Marks are collected in member order, so selectedTargets[0] is the lowest-numbered
            // marked member, which need not be focusedFighter.
            int count = 0;
            for (int i = 0; i < side.memberCount; i++) {
                if (side.members[i].selected) {
                    selectedTargets[count++] = side.members[i];
                    side.members[i].selected = false;
                }
            }
            setPhase(next);
        }
    }

    /**
     * The player's target choice. Each frame ends by marking selectedTargets.length candidates
     * from rotation, wrapping, and a later confirm collects those marks in member order. Keys 1
     * and 16 step rotation, cancel clears the marks and returns to the parent phase, and with
     * skillPending the window at rotation is taken at once.
     */
    private void chooseTargets(Cursor side, int next) {
        if (candidateIndices.length != 0) {
            if (skillPending) {
                for (int i = 0; i < Math.min(candidateIndices.length, selectedTargets.length); i++) {
                    side.members[candidateIndices[(rotation + i) % candidateIndices.length]].selected = true;
                    if (i == 0) {
                        focusedFighter = side.members[candidateIndices[(rotation + i) % candidateIndices.length]];
                    }
                }
                int count = 0;
                for (int i = 0; i < side.memberCount; i++) {
                    if (side.members[i].selected) {
                        selectedTargets[count++] = side.members[i];
                        side.members[i].selected = false;
                    }
                }
                skillPending = false;
                setPhase(next);
                return;
            }
            if (KeyInput.confirmPressed()) {
                int count = 0;
                for (int i = 0; i < side.memberCount; i++) {
                    if (side.members[i].selected) {
                        selectedTargets[count++] = side.members[i];
                        side.members[i].selected = false;
                    }
                }
                setPhase(next);
                return;
            }
            if (KeyInput.isPressed(17)) {
                if (KeyInput.isPressed(1)) {
                    rotation--;
                    // rotation wraps around the candidates: stepping back from 0 with 3 candidates
                    // gives (-1 + 3) % 3 = 2.
                    rotation = (rotation + candidateIndices.length) % candidateIndices.length;
                }
                if (KeyInput.isPressed(16)) {
                    rotation++;
                    rotation = (rotation + candidateIndices.length) % candidateIndices.length;
                }
                for (int i = 0; i < side.memberCount; i++) {
                    side.members[i].selected = false;
                }
            }
            if (KeyInput.cancelPressed()) {
                for (int i = 0; i < side.memberCount; i++) {
                    side.members[i].selected = false;
                }
                setPose(activeFighter, 0);
                returnToParentPhase();
                return;
            }
            for (int i = 0; i < Math.min(candidateIndices.length, selectedTargets.length); i++) {
                side.members[candidateIndices[(rotation + i) % candidateIndices.length]].selected = true;
                if (i == 0) {
                    focusedFighter = side.members[candidateIndices[(rotation + i) % candidateIndices.length]];
                }
            }
        }
    }

    /**
     * Heroes choose targets by key and enemies choose them automatically.
     */
    private void dispatchTargets(Cursor side, int next) {
        if (turnMode == 0) {
            chooseTargets(side, next);
        } else {
            autoSelectTargets(side, next);
        }
    }

    /**
     * Skill list for phase 2. candidateSkillIds holds indexes into fighter.skills, not skill ids.
     * On confirm a hero's costs are checked: a rage cost above maxAnger without flagG
     * opens the rage offer (150), and too little anger or mana shows a message (152). A confirmed
     * skill is cast (33) in menuMode 1 or when skillPending is set; otherwise it goes to the
     * purchase offer (273).
     */
    private void handleSkillMenu(Animator fighter) {
        // After a purchase, a rage list casts the highlighted skill on its first frame without
        // confirm.
        if (skillPending && menuMode == 5) {
            currentSkill = Dialog.table[fighter.skills[candidateSkillIds[skillCursor]]];
            setPhase(33);
            setPose(fighter, 8);
        }
        if (KeyInput.cancelPressed()) {
            returnToParentPhase();
        }
        // An empty list waits for confirm, then returns to the command wheel and sets noSkillFlag.
        if (candidateSkillIds.length == 0) {
            if (KeyInput.confirmPressed()) {
                returnToParentPhase();
                skillCursor = 0;
                noSkillFlag = true;
            }
            return;
        }
        int cursor = skillCursor;
        if (KeyInput.confirmPressed()) {
            if (fighter instanceof Hero) {
                Dialog skill = Dialog.table[fighter.skills[candidateSkillIds[skillCursor]]];
                int manaCost = Math.abs(skill.costs[2]);
                int rageCost = Math.abs(skill.costs[4]);
                // A cost above maxAnger can never be paid, so the upgrade offer opens while flagG
                // is unset; with flagG set only the anger check below applies.
                if (rageCost > ((Hero) fighter).maxAnger && !GameScreen.flagG) {
                    setPhase(150);
                    return;
                }
                if (rageCost > ((Hero) fighter).anger) {
                    resultText = "怒气不足";
                    setPhase(152);
                    return;
                }
                if (((Hero) fighter).mp < manaCost) {
                    resultText = "内力不足";
                    setPhase(152);
                    return;
                }
            }
            if (skillPending || menuMode == 1) {
                currentSkill = Dialog.table[fighter.skills[candidateSkillIds[skillCursor]]];
                setPhase(33);
                setPose(fighter, 8);
            }
            if (!skillPending && menuMode != 1) {
                setPhase(273);
            }
        } else if (KeyInput.isPressed(17)) {
            if (KeyInput.isPressed(1)) {
                cursor--;
            }
            if (KeyInput.isPressed(16)) {
                cursor++;
            }
            // The cursor is clamped at both ends of the list, not wrapped.
            cursor = GameData.clamp(cursor, 0, menuNames.length - 1);
            skillCursor = cursor;
        } else if (KeyInput.isPressed(68)) {
            if (KeyInput.isPressed(64)) {
                cursor--;
            }
            if (KeyInput.isPressed(4)) {
                cursor++;
            }
            cursor = GameData.clamp(cursor, 0, menuNames.length - 1);
            skillCursor = cursor;
        }
        if (skillCursor < skillScroll) {
            while (skillCursor < skillScroll) {
                skillScroll--;
            }
        } else if (skillCursor >= skillScroll + listPageSize) {
            while (skillCursor >= skillScroll + listPageSize) {
                skillScroll++;
            }
        }
        visibleEnd = 0;
        visibleEnd = skillScroll + listPageSize > menuNames.length ? menuNames.length : skillScroll + listPageSize;
        currentSkill = Dialog.table[fighter.skills[candidateSkillIds[skillCursor]]];
        // costType 0 skills show their mana cost costs[2] and others their rage cost costs[4]; the
        // costs are shown as absolute values.
        if (currentSkill.costType == 0) {
            menuKind = 0;
            menuPower = Math.abs(currentSkill.costs[2]);
        } else {
            menuKind = 1;
            menuPower = Math.abs(currentSkill.costs[4]);
        }
        if (fighter.skills.length > 0) {
            descriptionText = Dialog.table[fighter.skills[candidateSkillIds[cursor]]].description;
        } else {
            descriptionText = null;
        }
    }

    /**
     * Item list for phase 3. Items whose type is not 0 cannot be confirmed. pendingWait is set
     * after setPhase(49) and marks items that do not end the turn.
     */
    private void handleItemMenu(short[] ids) {
        if (KeyInput.cancelPressed()) {
            pendingWait = false;
            returnToParentPhase();
            skillCursor = 0;
            noSkillFlag = true;
        }
        if (ids.length == 0) {
            if (KeyInput.confirmPressed()) {
                pendingWait = false;
                returnToParentPhase();
                skillCursor = 0;
                noSkillFlag = true;
            }
            return;
        }
        if (KeyInput.confirmPressed()) {
            // ids holds item ids in the same order as menuNames, indexed by skillCursor.
            currentGoods = GoodsDef.list[ids[skillCursor]];
            if (currentGoods.type != 0) {
                return;
            }
            setPhase(49);
            pendingWait = !currentGoods.consumesTurn;
        }
        int cursor = skillCursor;
        if (KeyInput.isPressed(17)) {
            if (KeyInput.isPressed(1)) {
                cursor--;
            }
            if (KeyInput.isPressed(16)) {
                cursor++;
            }
            cursor = GameData.clamp(cursor, 0, menuNames.length - 1);
            skillCursor = cursor;
        }
        if (KeyInput.isPressed(68)) {
            if (KeyInput.isPressed(64)) {
                cursor--;
            }
            if (KeyInput.isPressed(4)) {
                cursor++;
            }
            cursor = GameData.clamp(cursor, 0, menuNames.length - 1);
            skillCursor = cursor;
        }
        if (skillCursor < skillScroll) {
            while (skillCursor < skillScroll) {
                skillScroll--;
            }
        } else if (skillCursor >= skillScroll + listPageSize) {
            while (skillCursor >= skillScroll + listPageSize) {
                skillScroll++;
            }
        }
        visibleEnd = 0;
        visibleEnd = skillScroll + listPageSize > menuNames.length ? menuNames.length : skillScroll + listPageSize;
        menuKind = 2;
        // menuPower shows how many of the highlighted item are owned.
        menuPower = candidateItemCounts[skillCursor];
        descriptionText = GoodsDef.list[ids[cursor]].description;
    }

    /**
     * An enemy turn waits until frame 5 so the caster effect spawned on entry can show, then casts
     * (33) or attacks (1).
     */
    private void handleEnemyTurn() {
        if (frameTime == 5L) {
            if (enemySkillChosen) {
                setPhase(33);
            } else {
                setPhase(1);
            }
        }
    }

    /**
     * Gives an enemy's menuMode: 1 (skill) with a chance of skillChance percent, otherwise 0
     * (attack). An actor in ownSideAttack always attacks.
     */
    private int rollEnemyAction() {
        if (ownSideAttack) {
            return 0;
        }
        if (GameData.randomInt(0, 99) < ((Animation) activeFighter).skillChance) {
            return 1;
        }
        return 0;
    }

    /**
     * Per-frame part of phase 0 for heroes. When heroes can choose, subPhase 0 picks which one
     * acts and subPhase 1 picks its command on the wheel. Otherwise ready heroes are handled
     * without input: status 0 loses the turn and status 2 strikes a random other living hero; when
     * neither applies, the end check runs and phase -1 moves on to the next side or round.
     */
    private void handlePlayerTurn() {
        if (activeIndices.length != 0) {
            if (subPhase == 0) {
                // Keys 1 and 16 cycle through the heroes who can act, wrapping: key 1 from
                // position 0 of 3 gives (-1 + 3) % 3 = 2. All marks are cleared so only the new
                // choice gets marked below.
                if (KeyInput.isPressed(17)) {
                    if (KeyInput.isPressed(1)) {
                        targetCursor--;
                        targetCursor = (targetCursor + activeIndices.length) % activeIndices.length;
                    }
                    if (KeyInput.isPressed(16)) {
                        targetCursor++;
                        targetCursor = (targetCursor + activeIndices.length) % activeIndices.length;
                    }
                    for (int i = 0; i < this.playerSide.memberCount; i++) {
                        this.playerSide.members[i].selected = false;
                    }
                }
                // Confirm opens the command wheel for the highlighted hero.
                if (KeyInput.confirmPressed()) {
                    subPhase = 1;
                    showMenu = true;
                    rowHeight = rowGap;
                    panelWidth = 320;
                    showCommandBar = true;
                }
                // The highlighted hero is marked again every frame, and each candidate goes back
                // to its home x in pose 0, or pose 6 when hurt.
                this.playerSide.members[activeIndices[targetCursor]].selected = true;
                focusedFighter = this.playerSide.members[activeIndices[targetCursor]];
                for (int i = 0; i < activeIndices.length; i++) {
                    setPose(this.playerSide.members[activeIndices[i]], 0);
                    Sprite sprite = this.playerSide.members[activeIndices[i]].sprite;
                    sprite.x = sprite.homeX;
                    // Heroes below a third of stats[5] use pose 6; with max 300 the threshold
                    // is 100.
                    if (this.playerSide.members[activeIndices[i]].curStats[5] < this.playerSide.members[activeIndices[i]].stats[5] / 3) {
                        setPose(this.playerSide.members[activeIndices[i]], 6);
                    }
                }
            } else {
                if (KeyInput.cancelPressed()) {
                    subPhase = 0;
                    showMenu = false;
                    showCommandBar = false;
                }
                // Confirm takes the marked hero as activeFighter and enters the command's phase;
                // the list phases start at the top row.
                if (KeyInput.confirmPressed()) {
                    subPhase = 0;
                    showCommandBar = false;
                    for (int i = 0; i < this.playerSide.memberCount; i++) {
                        if (this.playerSide.members[i].selected) {
                            activeFighter = this.playerSide.members[i];
                            this.playerSide.members[i].selected = false;
                        }
                    }
                    switch (menuMode) {
                        case 0:
                            setPhase(1);
                            break;
                        case 1:
                            skillCursor = 0;
                            skillScroll = 0;
                            setPhase(2);
                            break;
                        case 2:
                            skillCursor = 0;
                            skillScroll = 0;
                            setPhase(3);
                            break;
                        case 3:
                            setPhase(4);
                            break;
                        case 4:
                            skillCursor = 0;
                            skillScroll = 0;
                            setPhase(5);
                            break;
                        case 5:
                            skillCursor = 0;
                            skillScroll = 0;
                            setPhase(2);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                // drawCommandWheel puts command 0 above 1, 4 below 1, 2 left and 3 right of 1, and
                // 5 above 0. Keys 64 and 4 step through the row 2, 1, 3 with wrapping, and from 0,
                // 4 or 5 they lead to 2 and 3. Key 16 steps down and key 1 up the column 5, 0, 1,
                // 4 with wrapping, 2 and 3 lead up to 0 and down to 4, and 5 is skipped unless
                // rageMode.
                switch (menuMode) {
                    case 0:
                        if (KeyInput.isPressed(68)) {
                            if (KeyInput.isPressed(64)) {
                                menuMode = 2;
                            }
                            if (KeyInput.isPressed(4)) {
                                menuMode = 3;
                            }
                        }
                        if (KeyInput.isPressed(17)) {
                            if (KeyInput.isPressed(16)) {
                                menuMode = 1;
                            }
                            if (KeyInput.isPressed(1)) {
                                if (GameScreen.rageMode) {
                                    menuMode = 5;
                                    break;
                                }
                                menuMode = 4;
                            }
                        }
                        break;
                    case 1:
                        if (KeyInput.isPressed(68)) {
                            if (KeyInput.isPressed(64)) {
                                menuMode = 2;
                            }
                            if (KeyInput.isPressed(4)) {
                                menuMode = 3;
                            }
                        }
                        if (KeyInput.isPressed(17)) {
                            if (KeyInput.isPressed(16)) {
                                menuMode = 4;
                            }
                            if (KeyInput.isPressed(1)) {
                                menuMode = 0;
                            }
                        }
                        break;
                    case 2:
                        if (KeyInput.isPressed(68)) {
                            if (KeyInput.isPressed(64)) {
                                menuMode = 3;
                            }
                            if (KeyInput.isPressed(4)) {
                                menuMode = 1;
                            }
                        }
                        if (KeyInput.isPressed(17)) {
                            if (KeyInput.isPressed(16)) {
                                menuMode = 4;
                            }
                            if (KeyInput.isPressed(1)) {
                                menuMode = 0;
                            }
                        }
                        break;
                    case 3:
                        if (KeyInput.isPressed(68)) {
                            if (KeyInput.isPressed(64)) {
                                menuMode = 1;
                            }
                            if (KeyInput.isPressed(4)) {
                                menuMode = 2;
                            }
                        }
                        if (KeyInput.isPressed(17)) {
                            if (KeyInput.isPressed(16)) {
                                menuMode = 4;
                            }
                            if (KeyInput.isPressed(1)) {
                                menuMode = 0;
                            }
                        }
                        break;
                    case 4:
                        if (KeyInput.isPressed(68)) {
                            if (KeyInput.isPressed(64)) {
                                menuMode = 2;
                            }
                            if (KeyInput.isPressed(4)) {
                                menuMode = 3;
                            }
                        }
                        if (KeyInput.isPressed(17)) {
                            if (KeyInput.isPressed(16)) {
                                menuMode = 0;
                            }
                            if (KeyInput.isPressed(1)) {
                                menuMode = 1;
                            }
                        }
                        break;
                    case 5:
                        if (KeyInput.isPressed(68)) {
                            if (KeyInput.isPressed(64)) {
                                menuMode = 2;
                            }
                            if (KeyInput.isPressed(4)) {
                                menuMode = 3;
                            }
                        }
                        if (KeyInput.isPressed(17)) {
                            if (KeyInput.isPressed(16)) {
                                menuMode = 0;
                            }
                            if (KeyInput.isPressed(1)) {
                                menuMode = 4;
                            }
                        }
                        break;
                    default:
                        break;
                }
                this.playerSide.members[activeIndices[targetCursor]].selected = true;
                focusedFighter = this.playerSide.members[activeIndices[targetCursor]];
                for (int i = 0; i < activeIndices.length; i++) {
                    setPose(this.playerSide.members[activeIndices[i]], 0);
                    Sprite sprite = this.playerSide.members[activeIndices[i]].sprite;
                    sprite.x = sprite.homeX;
                    if (this.playerSide.members[activeIndices[i]].curStats[5] < this.playerSide.members[activeIndices[i]].stats[5] / 3) {
                        setPose(this.playerSide.members[activeIndices[i]], 6);
                    }
                }
                // The highlighted hero stands 5 pixels left of home, in pose 6 below a third of
                // stats[5] and pose 0 otherwise.
                if (focusedFighter.curStats[5] < focusedFighter.stats[5] / 3) {
                    setPose(focusedFighter, 6);
                } else {
                    setPose(focusedFighter, 0);
                }
                focusedFighter.sprite.x = focusedFighter.sprite.homeX - 5;
            }
        } else {
            for (int i = 0; i < this.playerSide.memberCount; i++) {
                // A ready hero with status 0 loses its turn with effect 4.
                if (this.playerSide.members[i].ready && this.playerSide.members[i].status == 0) {
                    activeFighter = this.playerSide.members[i];
                    this.playerSide.members[i].ready = false;
                    spawnEffects(4, this.playerSide.members[i], false);
                    setPhase(6);
                    return;
                }
            }
            for (int i = 0; i < this.playerSide.memberCount; i++) {
                // A ready hero with status 2 strikes a random other living hero through phase 17,
                // or loses the turn with effect 3 when there is none.
                if (this.playerSide.members[i].ready && this.playerSide.members[i].status == 2) {
                    activeFighter = this.playerSide.members[i];
                    candidateIndices = aliveExcept(this.playerSide, i);
                    if (candidateIndices.length > 0) {
                        selectedTargets = new Animator[1];
                        int pick = candidateIndices[GameData.randomInt(0, candidateIndices.length - 1)];
                        selectedTargets[0] = this.playerSide.members[pick];
                        setPhase(17);
                        // ownSideAttack is set after setPhase(17) has already applied the damage.
                        ownSideAttack = true;
                    } else {
                        activeFighter = this.playerSide.members[i];
                        spawnEffects(3, this.playerSide.members[i], false);
                        this.playerSide.members[i].ready = false;
                        setPhase(6);
                    }
                    return;
                }
            }
            // With no hero left to handle, phase -1 picks the next side to act.
            checkEnd();
            setPhase(-1);
        }
    }

    // returns to the parent phase (phase ids nest in 4-bit steps)
    private void returnToParentPhase() {
        switch (phase) {
            case 5:
                showShop = false;
                break;
            case 81:
                showPurchasePanel = false;
                break;
            default:
                break;
        }
        // Unlike setPhase this runs no entry action and leaves previousPhase alone; from 33 it
        // lands on 2 and from 81 on 5.
        phase >>= 4;
        frameTime = 0L;
        frameCounter = 0;
        needsRefresh = true;
    }

    /**
     * Entry action of phase -1, run between turns. While any living hero is ready the heroes act
     * (turnMode 0); when only enemies are ready they act (turnMode 1); when nobody is ready a new
     * round begins, both sides become ready and heroes run beginTurn and applyTurnEffects and lose
     * the guard bonus. Heroes therefore act before enemies in each round.
     */
    private void startBattle() {
        ownSideAttack = false;
        subPhase = 0;
        showMenu = false;
        if (noneReady(playerSide)) {
            if (noneReady(enemySide)) {
                markReady(playerSide);
                markReady(enemySide);
                turnMode = 0;
                for (int i = 0; i < playerSide.memberCount; i++) {
                    playerSide.members[i].beginTurn();
                    playerSide.members[i].applyTurnEffects();
                    if (playerSide.members[i].guarding) {
                        playerSide.members[i].bonusStats[1] -= 40;
                        playerSide.members[i].guarding = false;
                    }
                }
            } else {
                turnMode = 1;
            }
        } else {
            turnMode = 0;
        }
        // menuMode is reset before setPhase(0), which runs the side's turn preparation at once, so
        // an enemy keeps the action rollEnemyAction gave it (1 = skill, read by applySkillEffects).
        // The assignments below run afterwards and override what that preparation set in them.
        menuMode = 0;
        setPhase(0);
        targetCursor = 0;
        lastSkillId = -1;
        lastActor = -1;
        pendingWait = false;
    }

    /**
     * Indexes of living members other than skip, in member order: with members 0 to 3, member 2
     * fallen and skip 0, the result is {1, 3}.
     */
    private int[] aliveExcept(Cursor side, int skip) {
        int[] indices = new int[side.memberCount];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = -1;
        }
        int count = 0;
        for (int i = 0; i < side.memberCount; i++) {
            if (side.members[i].alive && skip != i) {
                indices[count++] = i;
            }
        }
        int[] result = new int[count];
        GameData.copyArray(indices, 0, result, 0, count);
        return result;
    }

    /**
     * Indexes of living members in member order; empty when the whole side has fallen.
     */
    private int[] aliveIndices(Cursor side) {
        int[] indices = new int[side.memberCount];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = -1;
        }
        int count = 0;
        for (int i = 0; i < side.memberCount; i++) {
            if (side.members[i].alive) {
                indices[count++] = i;
            }
        }
        int[] result = new int[count];
        GameData.copyArray(indices, 0, result, 0, count);
        return result;
    }

    /**
     * Every index from 0 to memberCount - 1, used when fallen members may be targeted.
     */
    private int[] allIndices(Cursor side) {
        int[] indices = new int[side.memberCount];
        for (int i = 0; i < side.memberCount; i++) {
            indices[i] = i;
        }
        return indices;
    }

    /**
     * Ready, living heroes with status -1 or 1, the ones that choose a command. Status 0 and 2 are
     * handled automatically in handlePlayerTurn.
     */
    private int[] readyIndices(Cursor side) {
        int[] indices = new int[side.memberCount];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = -1;
        }
        int count = 0;
        for (int i = 0; i < side.memberCount; i++) {
            if (side.members[i].ready && side.members[i].alive) {
                switch (side.members[i].status) {
                    case -1:
                    case 1:
                        indices[count++] = i;
                        break;
                    default:
                        break;
                }
            }
        }
        int[] result = new int[count];
        GameData.copyArray(indices, 0, result, 0, count);
        return result;
    }

    /**
     * Moves to a phase and runs its entry action at once. Many entry actions call setPhase again,
     * so one call can pass through several phases in the same frame, leaving previousPhase at the
     * last phase left. frameTime and frameCounter restart, and the flag preset is applied at the
     * next dispatch.
     */
    private void setPhase(int next) {
        previousPhase = phase;
        phase = next;
        frameTime = 0L;
        frameCounter = 0;
        needsRefresh = true;
        switch (phase) {
            case -1:
                startBattle();
                break;
            case 0:
                if (turnMode == 0) {
                    preparePlayerTurn();
                    break;
                }
                showHpBar = false;
                prepareEnemyTurn();
                break;
            case 1:
                if (turnMode == 0) {
                    resetTargets(1, enemySide, false);
                    break;
                }
                selectEnemyTarget(1);
                break;
            case 2:
                if (rageSkillMode) {
                    buildRageSkillList(activeFighter);
                    break;
                }
                buildSkillList(activeFighter);
                break;
            case 3:
                buildItemList(playerSide.itemIds);
                break;
            case 5:
                buildShopLists();
                break;
            case 6:
                closeTurn();
                break;
            case 17:
                applyTargetEffects();
                break;
            case 33:
                if (turnMode == 0) {
                    selectSkillTargets(currentSkill, playerSide, enemySide);
                    break;
                }
                showList = false;
                showHeader = true;
                showSubHeader = true;
                selectSkillTargets(currentSkill, enemySide, playerSide);
                break;
            case 49:
                selectItemTargets(currentGoods, 114);
                break;
            case 81:
                openPurchase();
                break;
            case 112:
                prepareAttack();
                break;
            case 113:
                showSkillName();
                break;
            case 114:
                prepareItemUse();
                break;
            case 144:
            case 145:
            case 148:
                showBattleResult(battleResult);
                break;
            case 146:
                showExpGains();
                break;
            case 147:
                applyExperience();
                break;
            case 149:
                showLevelOffer();
                break;
            case 150:
                showRageOffer();
                break;
            case 151:
                showGoldOffer();
                break;
            case 152:
                showResult();
                break;
            case 153:
                showReviveOffer();
                break;
            // The rage skill purchase (273) shows the same popup text as the anger upgrade (150).
            case 273:
                showRageOffer();
                break;
            case 529:
                applySkillEffects();
                break;
            case 785:
                applyItemEffects();
                break;
            default:
                break;
        }
    }

    /**
     * Each offer popup is its own text followed by GameData.smsNotice; draw wraps it to 235
     * pixels.
     */
    private void showReviveOffer() {
        showTextOverlay = false;
        showPopup = true;
        StringBuffer buffer = new StringBuffer();
        buffer.append(reviveText);
        buffer.append(GameData.smsNotice);
        popupBody = buffer.toString();
    }

    /**
     * Shows resultText in the centred box until handleResultMessage closes it.
     */
    private void showResult() {
        popupText = resultText;
        showTextOverlay = true;
    }

    private void showGoldOffer() {
        showPopup = true;
        StringBuffer buffer = new StringBuffer();
        buffer.append(moneyText);
        buffer.append(GameData.smsNotice);
        popupBody = buffer.toString();
    }

    private void showRageOffer() {
        showPopup = true;
        StringBuffer buffer = new StringBuffer();
        buffer.append(angerText);
        buffer.append(GameData.smsNotice);
        popupBody = buffer.toString();
    }

    private void showLevelOffer() {
        showPopup = true;
        StringBuffer buffer = new StringBuffer();
        buffer.append(levelText);
        buffer.append(GameData.smsNotice);
        popupBody = buffer.toString();
    }

    /**
     * Entry action of phase 81: the count starts at 0 and ownedCount is looked up for the
     * highlighted shop item, 0 when the player holds none. With no inventory slots at all
     * ownedCount keeps its previous value.
     */
    private void openPurchase() {
        showPurchasePanel = true;
        magicCursor = 0;
        pendingGoods = GoodsDef.list[GameData.shopIds[skillCursor]];
        for (int i = 0; i < playerSide.itemIds.length; i++) {
            if (pendingGoods.id == playerSide.itemIds[i]) {
                ownedCount = playerSide.itemCounts[i];
                break;
            }
            ownedCount = 0;
        }
    }

    /**
     * Levels are counted on the Hero itself, then level is put back to startLevel so
     * addLevels(gained) applies the whole gain at once. A hero stops at GameScreen.defaultCost,
     * which sets shopEmpty. Level 10 with 500 exp and thresholds 200 and 250: 500 > 200 gives
     * level 11 with 300 left, 300 > 250 gives level 12 with 50, so gained is 2. Exp exactly equal
     * to a threshold does not level.
     */
    private void applyExperience() {
        Vector vector = new Vector();
        StringBuffer buffer = new StringBuffer();
        shopEmpty = false;
        for (int i = 0; i < playerSide.memberCount; i++) {
            Hero hero = (Hero) playerSide.members[i];
            int startLevel = hero.level;
            // Each level has its own threshold, so exp is spent level by level; a hero at the end
            // of expTable stops leveling.
            while (hero.level < GameData.expTable.length && hero.exp > GameData.expTable[hero.level]) {
                if (hero.level >= GameScreen.defaultCost) {
                    shopEmpty = true;
                    break;
                }
                hero.exp -= GameData.expTable[hero.level];
                buffer.delete(0, buffer.length());
                buffer.append(hero.name);
                buffer.append(skillLabels[0]);
                buffer.append(++hero.level);
                buffer.append(skillLabels[1]);
                vector.addElement(buffer.toString());
                // levelSkills[kind][level] is -1 when the new level grants nothing.
                int skillId = GameData.levelSkills[hero.kind][hero.level];
                if (skillId != -1) {
                    String skillName = GameScreen.skillNames[skillId];
                    // Skill ids of 95 and above are learnt as new skills without a slot lookup.
                    if (skillId >= 95) {
                        buffer.delete(0, buffer.length());
                        buffer.append(hero.name);
                        buffer.append(skillLabels[2]);
                        buffer.append(skillName);
                        vector.addElement(buffer.toString());
                        hero.learnSkill(skillId);
                        continue;
                    }
                    int slot = findSkill(skillId, hero.skills);
                    if (slot == -1) {
                        buffer.delete(0, buffer.length());
                        buffer.append(hero.name);
                        buffer.append(skillLabels[2]);
                        buffer.append(skillName);
                        vector.addElement(buffer.toString());
                        hero.learnSkill(skillId);
                        continue;
                    }
                    int span = skillId - hero.skills[slot];
                    System.out.println(new StringBuffer().append("levspan:").append(span).toString());
                    if (span > 0) {
                        buffer.delete(0, buffer.length());
                        buffer.append(skillLabels[3]);
                        buffer.append(skillName);
                        vector.addElement(buffer.toString());
                        hero.upgradeSkill(slot, skillId);
                    }
                }
            }
            // The level is put back before addLevels, so the stat gains are applied for the whole
            // jump; a hero who gained levels is also revived and refreshed.
            int gained = hero.level - startLevel;
            hero.level = startLevel;
            if (gained != 0) {
                hero.alive = true;
                hero.addLevels(gained);
                hero.refresh();
            }
        }
        messageLines = null;
        messageLines = new String[vector.size()];
        for (int i = 0; i < messageLines.length; i++) {
            messageLines[i] = (String) vector.elementAt(i);
        }
        vector.removeAllElements();
        // With no lines the overlay closes at once: the scene ends, or the level offer opens when
        // a hero hit the cap.
        if (messageLines.length == 0) {
            showTextOverlay = false;
            if (!shopEmpty) {
                sceneRunning = false;
            } else {
                setPhase(149);
            }
        } else {
            popupText = messageLines[0];
            frameCounter = -1;
            showTextOverlay = true;
            noticeIndex = 1;
        }
    }

    private int findSkill(int skillId, short[] skills) {
        return -1;
    }

    /**
     * Entry action for phase 146. Living heroes add pendingExp to exp; fallen heroes show 0 and
     * lose their bonus. Only the first memberCount members are listed.
     */
    private void showExpGains() {
        String[] lines = new String[playerSide.memberCount];
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < playerSide.memberCount; i++) {
            Hero hero = (Hero) playerSide.members[i];
            buffer.delete(0, buffer.length());
            buffer.append(playerSide.members[i].name);
            buffer.append(talkLabels[0]);
            if (hero.alive) {
                buffer.append(hero.pendingExp);
                hero.exp += hero.pendingExp;
            } else {
                buffer.append(0);
            }
            hero.pendingExp = 0;
            lines[i] = buffer.toString();
        }
        showBattleLog = true;
        statusLines = lines;
    }

    /**
     * Entry action of phases 144, 145 and 148. On victory it adds the reward gold and every looted
     * item and equipment to the inventory and queues a line for each, the gold line first; a roll
     * of 1 on randomInt(1, 100) while fewer than 99 are held also raises GameScreen.jadeCount and
     * appends a line. Defeat and escape set only the title.
     */
    private void showBattleResult(int result) {
        showTextOverlay = true;
        switch (result) {
            case 0:
                {
                    popupText = actionLabels[0];
                    // One gold line plus one line per looted item and equipment, so 2 items and 1
                    // equipment give 4 lines.
                    messageLines = new String[1 + playerSide.lootItems.length + playerSide.lootEquips.length];
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(actionLabels[2]);
                    buffer.append(playerSide.rewardGold);
                    buffer.append(actionLabels[3]);
                    messageLines[0] = buffer.toString();
                    playerSide.money += playerSide.rewardGold;
                    int index = 1;
                    for (int i = 0; i < playerSide.lootItems.length; i++) {
                        buffer.delete(0, buffer.length());
                        buffer.append(actionLabels[4]);
                        buffer.append(GameScreen.itemNames[playerSide.lootItems[i]]);
                        messageLines[index++] = buffer.toString();
                        playerSide.addItem(playerSide.lootItems[i]);
                    }
                    for (int i = 0; i < playerSide.lootEquips.length; i++) {
                        buffer.delete(0, buffer.length());
                        buffer.append(actionLabels[4]);
                        buffer.append(GameScreen.equipNames[playerSide.lootEquips[i]]);
                        messageLines[index++] = buffer.toString();
                        playerSide.addEquip(playerSide.lootEquips[i]);
                    }
                    if (GameData.randomInt(1, 100) <= 1 && GameScreen.jadeCount < 99) {
                        GameScreen.jadeCount++;
                        String[] extended = new String[messageLines.length + 1];
                        for (int i = 0; i < messageLines.length; i++) {
                            extended[i] = messageLines[i];
                        }
                        extended[extended.length - 1] = "获得“通灵宝玉”";
                        messageLines = null;
                        messageLines = extended;
                    }
                    noticeIndex = 0;
                    break;
                }
            case 1:
                popupText = actionLabels[1];
                break;
            case 2:
                popupText = actionLabels[5];
                break;
            default:
                break;
        }
    }

    /**
     * Entry action for phase 112. An attacker of tip mode 0 shows its tip with a chance of chance
     * percent and waits 10 frames in 112; otherwise damage is applied at once (17).
     */
    private void prepareAttack() {
        if (activeFighter.tipMode == 0 && GameData.randomInt(0, 99) < activeFighter.chance) {
            showFighterName = false;
            showNarration = true;
            infoText = activeFighter.tip;
        } else {
            setPhase(17);
        }
    }

    /**
     * Entry action of phase 114. An escape item shows the success text in battleMode 0 and the
     * barred text otherwise; any other item is narrated as statusLabels[7] plus its name, with the
     * user in pose 5.
     */
    private void prepareItemUse() {
        if (battleMode == 0 && currentGoods.escape) {
            showTextOverlay = true;
            popupText = actionLabels[5];
        } else if (battleMode != 0 && currentGoods.escape) {
            showTextOverlay = true;
            popupText = actionLabels[6];
        } else {
            showFighterName = false;
            showNarration = true;
            StringBuffer buffer = new StringBuffer();
            buffer.append(statusLabels[7]);
            buffer.append(currentGoods.name);
            infoText = buffer.toString();
            setPose(activeFighter, 5);
        }
    }

    /**
     * Same sizing as selectSkillTargets with heroes always as the own side, since phase 49 is
     * reached only from the hero item list.
     */
    private void selectItemTargets(GoodsDef goods, int next) {
        switch (goods.targetType) {
            case 0:
                resetTargets(1, playerSide, goods.includeFallen);
                break;
            case 1:
                resetTargets(goods.targetCount, playerSide, goods.includeFallen);
                break;
            case 2:
                resetTargets(playerSide.memberCount, playerSide, goods.includeFallen);
                break;
            case 3:
                resetTargets(1, enemySide, goods.includeFallen);
                break;
            case 4:
                resetTargets(goods.targetCount, enemySide, goods.includeFallen);
                break;
            case 5:
                resetTargets(enemySide.memberCount, enemySide, goods.includeFallen);
                break;
            default:
                break;
        }
    }

    /**
     * Entry action of 113: the skill's name replaces the fighter name bar.
     */
    private void showSkillName() {
        showFighterName = false;
        showNarration = true;
        infoText = currentSkill.name;
    }

    /**
     * Entry action for phase 1 during an enemy turn. Normally one living hero is picked, weighted
     * by threat. In ownSideAttack the pick comes from the enemy's own side, excluding
     * actingEnemyIndex; with count 1 the random range is 0..0, so the first candidate is taken.
     * With no candidate the turn simply ends.
     */
    private void selectEnemyTarget(int count) {
        rotation = 0;
        if (!ownSideAttack) {
            candidateIndices = aliveIndices(playerSide);
            selectedTargets = new Animator[Math.min(count, candidateIndices.length)];
            rotation = pickWeightedTarget(playerSide, candidateIndices);
            for (int i = 0; i < selectedTargets.length; i++) {
                // Targets follow the candidates from the weighted pick, wrapping: candidates {0,
                // 1, 2}, rotation 2 and count 2 give heroes 2 and 0.
                selectedTargets[i] = playerSide.members[candidateIndices[(rotation + i) % candidateIndices.length]];
            }
        } else {
            candidateIndices = aliveExcept(enemySide, actingEnemyIndex);
            if (candidateIndices.length == 0) {
                activeFighter.ready = false;
                setPhase(6);
                return;
            }
            selectedTargets = new Animator[Math.min(count, candidateIndices.length)];
            rotation = GameData.randomInt(0, selectedTargets.length - 1);
            for (int i = 0; i < selectedTargets.length; i++) {
                selectedTargets[i] = enemySide.members[candidateIndices[(rotation + i) % candidateIndices.length]];
            }
        }
        // As in prepareAttack, a shown tip keeps the enemy in phase 1 for its wait, otherwise the
        // damage applies at once.
        if (activeFighter.tipMode == 0 && GameData.randomInt(0, 99) < activeFighter.chance) {
            showFighterName = false;
            showNarration = true;
            infoText = activeFighter.tip;
        } else {
            setPhase(17);
        }
    }

    /**
     * Starts a target choice at rotation 0. A skill with targetCount 3 against 2 living enemies
     * gets 2 slots; with no candidates the array is empty and the choosing handlers wait.
     */
    private void resetTargets(int count, Cursor side, boolean includeFallen) {
        rotation = 0;
        if (!includeFallen) {
            candidateIndices = aliveIndices(side);
        } else {
            candidateIndices = allIndices(side);
        }
        selectedTargets = new Animator[Math.min(count, candidateIndices.length)];
    }

    /**
     * Lists active skills with costType 0; buildRageSkillList does the same for costType other
     * than 0. An empty list shows the no-skill narration and empties candidateSkillIds, leaving the
     * other menu arrays in place.
     */
    private void buildSkillList(Animator fighter) {
        int count = 0;
        for (int i = 0; i < fighter.skills.length; i++) {
            Dialog skill = Dialog.table[fighter.skills[i]];
            if (skill.passive == 0 && skill.costType == 0) {
                count++;
            }
        }
        if (count == 0) {
            noSkillFlag = false;
            infoText = noSkillText;
            showNarration = true;
            showDescription = false;
            showList = false;
            descriptionText = null;
            candidateSkillIds = new short[0];
            return;
        }
        menuNames = null;
        menuNames = new String[count];
        menuCosts = null;
        menuCosts = new int[count];
        candidateSkillIds = null;
        candidateSkillIds = new short[count];
        int index = 0;
        for (int i = 0; i < fighter.skills.length; i++) {
            Dialog skill = Dialog.table[fighter.skills[i]];
            if (skill.costType == 0 && skill.passive == 0) {
                candidateSkillIds[index] = (short) i;
                // menuCosts is 0 for a skill with no power, bonuses[5], healing, manaRestore,
                // includeFallen or attackBoost (the two attackBoost tests together mean exactly
                // 0), and 1 otherwise.
                if (skill.power <= 0 && skill.bonuses[5] <= 0 && skill.healing <= 0 && skill.manaRestore <= 0 && !skill.includeFallen && skill.attackBoost <= 0 && skill.attackBoost >= 0) {
                    menuCosts[index] = 0;
                } else {
                    menuCosts[index] = 1;
                }
                menuNames[index++] = skill.name;
            }
        }
        if (index > 0) {
            // skillCursor has to index the new list; handlePlayerTurn sets it to 0 before entering
            // phase 2.
            currentSkill = Dialog.table[fighter.skills[candidateSkillIds[skillCursor]]];
            if (currentSkill.costType == 0) {
                menuKind = 0;
                menuPower = Math.abs(currentSkill.costs[2]);
            } else {
                menuKind = 1;
                menuPower = Math.abs(currentSkill.costs[4]);
            }
        }
        descriptionText = currentSkill.description;
        visibleEnd = 0;
        // The window starts at 4 rows here; handleSkillMenu widens it to listPageSize on its first
        // frame.
        visibleEnd = skillScroll + 4 > menuNames.length ? menuNames.length : skillScroll + 4;
    }

    /**
     * Same as buildSkillList for skills whose costType is not 0, used while rageSkillMode is set.
     */
    private void buildRageSkillList(Animator fighter) {
        int count = 0;
        for (int i = 0; i < fighter.skills.length; i++) {
            Dialog skill = Dialog.table[fighter.skills[i]];
            if (skill.passive == 0 && skill.costType != 0) {
                count++;
            }
        }
        if (count == 0) {
            noSkillFlag = false;
            infoText = noSkillText;
            showNarration = true;
            showDescription = false;
            showList = false;
            descriptionText = null;
            candidateSkillIds = new short[0];
            return;
        }
        menuNames = null;
        menuNames = new String[count];
        menuCosts = null;
        menuCosts = new int[count];
        candidateSkillIds = null;
        candidateSkillIds = new short[count];
        int index = 0;
        for (int i = 0; i < fighter.skills.length; i++) {
            Dialog skill = Dialog.table[fighter.skills[i]];
            if (skill.costType != 0 && skill.passive == 0) {
                candidateSkillIds[index] = (short) i;
                if (skill.power <= 0 && skill.bonuses[5] <= 0 && skill.healing <= 0 && skill.manaRestore <= 0 && !skill.includeFallen && skill.attackBoost <= 0 && skill.attackBoost >= 0) {
                    menuCosts[index] = 0;
                } else {
                    menuCosts[index] = 1;
                }
                menuNames[index++] = skill.name;
            }
        }
        if (index > 0) {
            currentSkill = Dialog.table[fighter.skills[candidateSkillIds[skillCursor]]];
            if (currentSkill.costType == 0) {
                menuKind = 0;
                menuPower = Math.abs(currentSkill.costs[2]);
            } else {
                menuKind = 1;
                menuPower = Math.abs(currentSkill.costs[4]);
            }
        }
        descriptionText = currentSkill.description;
        visibleEnd = 0;
        visibleEnd = skillScroll + 4 > menuNames.length ? menuNames.length : skillScroll + 4;
    }

    /**
     * candidateItemIds and candidateItemCounts run in parallel: usable item ids and the owned counts at
     * the same position. ids must be parallel to playerSide.itemCounts.
     */
    private void buildItemList(short[] ids) {
        int count = 0;
        for (int i = 0; i < ids.length; i++) {
            if (GoodsDef.list[ids[i]].type == 0) {
                count++;
            }
        }
        if (count == 0) {
            noSkillFlag = false;
            infoText = noItemText;
            showNarration = true;
            showDescription = false;
            showList = false;
            descriptionText = null;
            candidateItemIds = new short[0];
            return;
        }
        candidateItemIds = new short[count];
        candidateItemCounts = new short[count];
        int index = 0;
        for (int i = 0; i < ids.length; i++) {
            if (GoodsDef.list[ids[i]].type == 0) {
                candidateItemCounts[index] = playerSide.itemCounts[i];
                candidateItemIds[index++] = ids[i];
            }
        }
        menuCosts = null;
        menuCosts = new int[index];
        menuNames = null;
        menuNames = new String[index];
        int row = 0;
        for (int i = 0; i < candidateItemIds.length; i++) {
            menuNames[row] = GoodsDef.list[candidateItemIds[i]].name;
            menuCosts[row++] = 1;
        }
        if (menuNames.length > 0) {
            menuKind = 2;
            menuPower = candidateItemCounts[skillCursor];
        }
        // As with the skill list, skillCursor has to index the new list.
        descriptionText = GoodsDef.list[candidateItemIds[skillCursor]].description;
        visibleEnd = 0;
        visibleEnd = skillScroll + 4 > menuNames.length ? menuNames.length : skillScroll + 4;
    }

    /**
     * Entry action for phase 0 during an enemy turn; the first ready living enemy acts. Status 0
     * loses the turn. Status 2 sets ownSideAttack against its own side, with actingEnemyIndex marking
     * the actor.
     */
    private void prepareEnemyTurn() {
        ownSideAttack = false;
        activeIndices = aliveIndices(enemySide);
        enemySkillChosen = false;
        int i = 0;
        // startBattle chooses turnMode 1 only when a living enemy is ready, so the loop finds an
        // actor; beginTurn and applyTurnEffects run for that enemy here rather than at the round
        // start.
        while (i < activeIndices.length) {
            if (!enemySide.members[activeIndices[i]].ready) {
                i++;
                continue;
            }
            this.activeFighter = enemySide.members[activeIndices[i]];
            this.activeFighter.beginTurn();
            this.activeFighter.applyTurnEffects();
            focusedFighter = this.activeFighter;
            if (focusedFighter.status == 0) {
                spawnEffects(4, focusedFighter, false);
                focusedFighter.ready = false;
                setPhase(6);
                return;
            }
            if (focusedFighter.status == 2) {
                spawnEffects(3, focusedFighter, false);
                ownSideAttack = true;
                actingEnemyIndex = activeIndices[i];
            }
            break;
        }
        // A status-2 enemy still rolls, but rollEnemyAction returns 0 under ownSideAttack, so it
        // attacks.
        menuMode = rollEnemyAction();
        switch (menuMode) {
            case 1:
                {
                    Animation enemy = (Animation) this.activeFighter;
                    // Skill weights are percentages against a 0..99 roll: skillWeights {30, 70} with a
                    // roll of 45 pick the second skill. If the weights sum to no more than the
                    // roll, no skill is picked and enemySkillChosen stays false, so handleEnemyTurn
                    // falls back to an attack.
                    int roll = GameData.randomInt(0, 99);
                    int sum = 0;
                    for (int j = 0; j < enemy.skillWeights.length; j++) {
                        sum += enemy.skillWeights[j];
                        if (roll < sum) {
                            currentSkill = Dialog.table[enemy.skills[j]];
                            lastSkillId = enemy.skills[j];
                            enemySkillChosen = true;
                            setPose(focusedFighter, 0);
                            spawnEffects(currentSkill.casterEffect, this.activeFighter, true);
                            return;
                        }
                    }
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Entry action of phase 0 for heroes: lists the heroes who choose a command and marks the
     * first. With none, handlePlayerTurn deals with the automatic statuses.
     */
    private void preparePlayerTurn() {
        activeIndices = readyIndices(playerSide);
        targetCursor = 0;
        if (activeIndices.length > 0) {
            playerSide.members[activeIndices[targetCursor]].selected = true;
            focusedFighter = playerSide.members[activeIndices[targetCursor]];
        }
    }

    /**
     * Applies the show-flag preset of the phase being entered, once per phase change; phases
     * without a preset keep the current flags. During any enemy turn the command menu is hidden.
     */
    private void applyPhaseFlags(int target) {
        switch (target) {
            case -1:
                showHeader = true;
                showSubHeader = true;
                showHpBar = false;
                showFighterName = true;
                showNarration = false;
                showDescription = false;
                showList = false;
                showEffects = false;
                clearScreen = false;
                break;
            case 0:
                showHeader = true;
                showSubHeader = true;
                showHpBar = true;
                showFighterName = true;
                showNarration = false;
                showDescription = false;
                showList = false;
                showEffects = false;
                clearScreen = false;
                break;
            case 1:
                showMenu = false;
                showHeader = true;
                showSubHeader = true;
                showFighterName = true;
                showHpBar = false;
                showNarration = false;
                showDescription = false;
                showList = false;
                showEffects = false;
                clearScreen = false;
                break;
            case 2:
            case 3:
                // The reference test works because infoText is set from these exact fields for
                // empty lists. The list shows unless one of them is the current narration, or
                // while noSkillFlag is set.
                if (infoText != noItemText
                        && infoText != noSkillText || noSkillFlag) {
                    showDescription = true;
                    showList = true;
                    showNarration = false;
                    showHeader = false;
                } else {
                    showDescription = false;
                    showList = false;
                    showNarration = true;
                    showHeader = true;
                }
                showMenu = false;
                showHpBar = false;
                showFighterName = false;
                showEffects = false;
                clearScreen = false;
                break;
            case 4:
            case 5:
            case 81:
                showMenu = false;
                break;
            case 17:
                showMenu = false;
                showHeader = true;
                showSubHeader = true;
                showNarration = true;
                showEffects = true;
                showHpBar = false;
                showFighterName = false;
                showDescription = false;
                showList = false;
                clearScreen = false;
                break;
            case 49:
                clearScreen = false;
                // continues with the skill-cast flags
            case 33:
                showList = false;
                showFighterName = true;
                showMenu = false;
                showHeader = false;
                showHpBar = false;
                showNarration = false;
                showDescription = false;
                showEffects = false;
                clearScreen = false;
                break;
            case 529:
                showList = false;
                showNarration = true;
                if (GameData.shakeEnabled) {
                    showShake = true;
                }
                showEffects = true;
                showMenu = false;
                showHeader = false;
                showHpBar = false;
                showFighterName = false;
                showDescription = false;
                break;
            case 785:
                showList = false;
                showNarration = true;
                showMenu = false;
                showHeader = false;
                showHpBar = false;
                showFighterName = false;
                showDescription = false;
                showEffects = true;
                clearScreen = false;
                break;
            default:
                break;
        }
        if (turnMode != 0) {
            showMenu = false;
        }
        needsRefresh = false;
    }

    /**
     * Readies living members only; fallen ones stay unready.
     */
    private void markReady(Cursor side) {
        for (int i = 0; i < side.memberCount; i++) {
            if (side.members[i].alive) {
                side.members[i].ready = true;
            }
        }
    }

    /**
     * True when no living member is ready; an empty side counts as none ready.
     */
    private boolean noneReady(Cursor side) {
        for (int i = 0; i < side.memberCount; i++) {
            if (side.members[i].ready && side.members[i].alive) {
                return false;
            }
        }
        return true;
    }

    /**
     * Paints one frame while sceneRunning: the background with optional shake and scene
     * decorations, fighter and effect sprites in depth order, damage numbers, bars and texts
     * chosen by the show flags, the command wheel, lists, shop, purchase panel and message boxes,
     * and last the selection markers. It also sets rageSkillMode from menuMode.
     */
    public void draw() {
        if (sceneRunning) {
            // The shake offsets four frames by (0,0), (1,-1), (0,0), (1,1) and repeats for two
            // passes through shakePass, eight frames in all.
            if (showShake) {
                switch (shakeFrame) {
                    case 0:
                        graphics.drawImage(sceneImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 1:
                        graphics.drawImage(sceneImage, 1, -1, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 2:
                        graphics.drawImage(sceneImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 3:
                        graphics.drawImage(sceneImage, 1, 1, Graphics.TOP | Graphics.LEFT);
                        break;
                    default:
                        break;
                }
                if (shakeFrame < 3) {
                    shakeFrame++;
                } else {
                    shakeFrame = 0;
                    if (shakePass < 1) {
                        shakePass++;
                    } else {
                        shakePass = 0;
                        showShake = false;
                    }
                }
            } else {
                shakeFrame = 0;
                graphics.drawImage(sceneImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                // Scene decorations load lazily by GameScreen.lastCommand into static fields that
                // releaseAssets does not clear. A load failure is printed and the decoration
                // skipped.
                if (decorSheetA == null) {
                    switch (GameScreen.lastCommand) {
                        case 0:
                            try {
                                decorSheetA = new SpriteSheet("/cz01_bj01_qg", 0, true);
                                decorSheetB = new SpriteSheet("/cz01_bj01_dl", 0, true);
                            } catch (Exception error) {
                                System.out.println("加载LOAD错误");
                            }
                            decorXA = 12;
                            decorYA = 119;
                            decorXB = 222;
                            decorYB = 150;
                            break;
                        case 1:
                            try {
                                decorSheetA = new SpriteSheet("/cz01_bj03_pb", 0, true);
                            } catch (Exception error) {
                                System.out.println("加载LOAD错误");
                            }
                            decorXA = 140;
                            decorYA = 62;
                            break;
                        case 2:
                            try {
                                decorSheetA = new SpriteSheet("/cz01_bj02_hp", 0, true);
                            } catch (Exception error) {
                                System.out.println("加载LOAD错误");
                            }
                            decorXA = 17;
                            decorYA = 158;
                            decorXB = 185;
                            decorYB = 168;
                            break;
                        default:
                            break;
                    }
                }
                switch (GameScreen.lastCommand) {
                    case 0:
                        if (decorSheetA != null) {
                            if (decorFrameA < decorSheetA.frames.length - 1) {
                                decorFrameA++;
                            } else {
                                decorFrameA = 0;
                            }
                            decorSheetA.paintFrame(keyInput, decorXA, decorYA, false, false, decorFrameA);
                        }
                        if (decorSheetB != null) {
                            if (decorFrameB < decorSheetB.frames.length - 1) {
                                decorFrameB++;
                            } else {
                                decorFrameB = 0;
                            }
                            decorSheetB.paintFrame(keyInput, decorXB, decorYB, false, false, decorFrameB);
                        }
                        break;
                    case 1:
                        if (decorSheetA != null) {
                            if (decorFrameA < decorSheetA.frames.length - 1) {
                                decorFrameA++;
                            } else {
                                decorFrameA = 0;
                            }
                            decorSheetA.paintFrame(keyInput, decorXA, decorYA, false, false, decorFrameA);
                        }
                        break;
                    case 2:
                        if (decorSheetA != null) {
                            if (decorFrameA < decorSheetA.frames.length - 1) {
                                decorFrameA++;
                            } else {
                                decorFrameA = 0;
                            }
                            decorSheetA.paintFrame(keyInput, decorXA, decorYA, false, false, decorFrameA);
                            decorSheetA.paintFrame(keyInput, decorXB, decorYB, false, false, decorFrameA);
                        }
                        break;
                    default:
                        break;
                }
            }
            // The black fill hides the background and decorations, while sprites and texts are
            // painted after it.
            if (clearScreen) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
            }
            if (showDebug) {}
            updatePoses();
            drawSprites();
            if (showAttackFx) {
                drawFx(graphics);
            }
            if (showEffects) {
                for (int i = 0; i < playerSide.memberCount; i++) {
                    drawDamage(graphics, playerSide.members[i]);
                }
                for (int i = 0; i < enemySide.memberCount; i++) {
                    drawDamage(graphics, enemySide.members[i]);
                }
            }
            if (showCommandBar) {}
            if (showFighterName) {
                drawTopBar(graphics, 1, false, focusedFighter.name, 0, false);
            }
            if (showHeader && showCommandBar) {
                // The panel receives arrays sized for the whole party, with entry 0 holding the
                // current and full stats[5] and the mp and maxMp of the highlighted hero.
                int[][] bars = new int[playerSide.memberCount][];
                Image[] images = new Image[playerSide.memberCount];
                bars[0] = new int[4];
                bars[0][0] = playerSide.members[activeIndices[targetCursor]].curStats[5];
                bars[0][1] = playerSide.members[activeIndices[targetCursor]].stats[5];
                bars[0][2] = ((Hero) playerSide.members[activeIndices[targetCursor]]).mp;
                bars[0][3] = ((Hero) playerSide.members[activeIndices[targetCursor]]).maxMp;
                game.drawStatsPanel(graphics, hpMarker, bars, images, lifeBar);
            }
            if (showHpBar && focusedFighter instanceof Hero) {
                drawRage(graphics, ((Hero) focusedFighter).anger, ((Hero) focusedFighter).maxAnger);
                if (showHeader && showCommandBar) {
                    // skillIcons holds three images, indexed by the highlighted hero's kind.
                    graphics.drawImage(skillIcons[playerSide.members[activeIndices[targetCursor]].kind], 18, 320 - skillIcons[playerSide.members[activeIndices[targetCursor]].kind].getHeight() - 5,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
            if (showNarration) {
                drawTopBar(graphics, 0, false, infoText, 1, true);
            }
            if (showDescription) {
                // The description is cut to its first 12 characters, and the field keeps the
                // shortened text.
                if (descriptionText.length() > 12) {
                    descriptionText = descriptionText.substring(0, 12);
                }
                drawTopBar(graphics, 1, false, descriptionText, 1, true);
            }
            // Sets rageSkillMode from the highlighted command: 5 turns it on, 1 turns it off, and
            // the other commands leave it as it was.
            int mode = 0;
            switch (menuMode) {
                case 0:
                    mode = 0;
                    break;
                case 1:
                    mode = 1;
                    rageSkillMode = false;
                    break;
                case 2:
                    mode = 2;
                    break;
                case 3:
                    mode = 3;
                    break;
                case 4:
                    mode = 4;
                    break;
                case 5:
                    mode = 5;
                    rageSkillMode = true;
                    break;
                default:
                    break;
            }
            drawCommands(graphics, mode);
            if (showList) {
                String[] names = new String[visibleEnd - skillScroll];
                int[] costs = new int[visibleEnd - skillScroll];
                for (int i = 0; i < names.length; i++) {
                    names[i] = menuNames[skillScroll + i];
                    costs[i] = menuCosts[skillScroll + i];
                }
                int arrows;
                if (skillCursor == names.length - 1 && skillCursor == 0) {
                    arrows = 0;
                } else if (skillCursor < names.length - 1) {
                    arrows = 2;
                } else {
                    arrows = 1;
                }
                if (rageSkillMode) {
                    drawCompactList(graphics, names, costs, skillCursor - skillScroll, arrows, mode);
                } else {
                    drawSkillList(graphics, names, costs, skillCursor - skillScroll, arrows, mode);
                }
                drawCost(graphics, menuKind, menuPower);
            }
            if (showShop) {
                String[] names = new String[visibleEnd - skillScroll];
                String[] prices = new String[visibleEnd - skillScroll];
                for (int i = 0; i < names.length; i++) {
                    names[i] = shopNames[skillScroll + i];
                    prices[i] = shopPrices[skillScroll + i];
                }
                int arrows;
                // arrows is 0 when the shop has a single entry, 1 on its last entry and 2 before
                // that.
                if (skillCursor == shopNames.length - 1 && skillCursor == 0) {
                    arrows = 0;
                } else if (skillCursor < shopNames.length - 1) {
                    arrows = 2;
                } else {
                    arrows = 1;
                }
                drawShop(graphics, names, prices, skillCursor - skillScroll, shopDescs[skillCursor], arrows);
            }
            if (showPurchasePanel) {
                int state;
                // state tells drawPurchase which count icons to draw: 0 when ownedCount already
                // equals Group.MAX_COUNT, 1 when the count reaches that cap, 2 at count 0 and 3
                // otherwise.
                if (magicCursor + ownedCount >= Group.MAX_COUNT && ownedCount != Group.MAX_COUNT) {
                    state = 1;
                } else if (ownedCount == Group.MAX_COUNT) {
                    state = 0;
                } else if (magicCursor == 0) {
                    state = 2;
                } else {
                    state = 3;
                }
                // The unit price uses the same rate rule as the shop list.
                int price = pendingGoods.price * GameData.priceRates[GameData.priceIndex] / 100;
                drawPurchase(graphics, pendingGoods.name, magicCursor, price, ownedCount, playerSide.money, state);
            }
            if (showTextOverlay) {
                drawMessageBox(graphics, new String[]{popupText});
            }
            if (showBattleLog) {
                drawMessageBox(graphics, statusLines);
            }
            if (showPopup) {
                game.drawScrollingText(GameData.wrapText(popupBody, 235));
            }
            // Selection markers are drawn last, so they sit above every panel.
            for (int i = 0; i < playerSide.memberCount; i++) {
                if (playerSide.members[i].selected) {
                    drawCursor(graphics, playerSide.members[i]);
                }
            }
            for (int i = 0; i < enemySide.memberCount; i++) {
                if (enemySide.members[i].selected) {
                    drawCursor(graphics, enemySide.members[i]);
                }
            }
        }
    }

    /**
     * Hands each fighter's stored pose to its sprite and adds any pending offsetX and offsetY to
     * its position once, then clears the offsets.
     */
    private void updatePoses() {
        for (int i = 0; i < playerSide.memberCount; i++) {
            playerSide.members[i].sprite.setFrame(playerSide.members[i].frame, false);
            playerSide.members[i].sprite.x += playerSide.members[i].sprite.offsetX;
            playerSide.members[i].sprite.y += playerSide.members[i].sprite.offsetY;
            playerSide.members[i].sprite.offsetX = 0;
            playerSide.members[i].sprite.offsetY = 0;
        }
        for (int i = 0; i < enemySide.memberCount; i++) {
            enemySide.members[i].sprite.setFrame(enemySide.members[i].frame, false);
            enemySide.members[i].sprite.x += enemySide.members[i].sprite.offsetX;
            enemySide.members[i].sprite.y += enemySide.members[i].sprite.offsetY;
            enemySide.members[i].sprite.offsetX = 0;
            enemySide.members[i].sprite.offsetY = 0;
        }
    }

    /**
     * Fallen enemies are not drawn. Fallen heroes are held in pose 7 with curStats[5] forced to 0.
     * The array always has room for every fighter and effect.
     */
    private void drawSprites() {
        Sprite[] sprites = new Sprite[playerSide.memberCount + enemySide.memberCount + effectSprites.length];
        int count = 0;
        for (int i = 0; i < enemySide.memberCount; i++) {
            if (enemySide.members[i].alive) {
                sprites[count++] = enemySide.members[i].sprite;
            }
        }
        for (int i = 0; i < playerSide.memberCount; i++) {
            // A living hero below a third of stats[5] in pose 0 or 7 switches to pose 6, and one
            // at or above a third in pose 0, 6 or 7 switches to 0; action poses are left alone.
            // With stats[5] 300, 90 gives pose 6 and 100 gives pose 0.
            if (!playerSide.members[i].alive) {
                playerSide.members[i].curStats[5] = 0;
                setPose(playerSide.members[i], 7);
            } else if (playerSide.members[i].frame != 0 && playerSide.members[i].frame != 7
                    || playerSide.members[i].curStats[5] >= playerSide.members[i].stats[5] / 3) {
                if ((playerSide.members[i].frame == 0 || playerSide.members[i].frame == 7 || playerSide.members[i].frame == 6)
                        && playerSide.members[i].curStats[5] >= playerSide.members[i].stats[5] / 3) {
                    setPose(playerSide.members[i], 0);
                }
            } else {
                setPose(playerSide.members[i], 6);
            }
            sprites[count++] = playerSide.members[i].sprite;
        }
        for (int i = 0; i < effectSprites.length; i++) {
            Sprite effect = effectSprites[i];
            if (effect.active) {
                if (effect.animFinished) {
                    // A finished effect frees its slot for spawnEffects.
                    effect.active = false;
                    effect.yOffset = 0;
                } else {
                    sprites[count++] = effect;
                }
            }
        }
        // draw back to front by baseline
        for (int i = 0; i < count - 1; i++) {
            for (int j = i + 1; j < count; j++) {
                if (sprites[i].y + sprites[i].yOffset > sprites[j].y + sprites[j].yOffset) {
                    Sprite swap = sprites[i];
                    sprites[i] = sprites[j];
                    sprites[j] = swap;
                }
            }
        }
        for (int i = 0; i < count; i++) {
            // Sprites with moving cleared still advance their frames but are not painted.
            if (sprites[i].moving) {
                sprites[i].drawAt(keyInput, 0, 0);
            }
            sprites[i].advanceFrame();
        }
    }

    /**
     * Draws a number above a fighter: flag 2 gives glyphs 13 to 16, otherwise the digits of the
     * amount's absolute value capped at 9999 behind a leading glyph, 11 with flags 8, 0x40 or 0x80
     * and 12 without. It bobs up 0 to 3 pixels, one step per 3 frames, and nothing shows for an
     * amount of 0 unless flag 2 is set.
     */
    private void drawDamage(Graphics graphics, Animator fighter) {
        int[] digits;
        if ((fighter.flags & 2) != 0) {
            digits = new int[]{13, 14, 15, 16};
        } else {
            int[] amountDigits = GameData.toDigits(String.valueOf(GameData.clamp(Math.abs(fighter.amount), 0, 9999)));
            digits = new int[amountDigits.length + 1];
            GameData.copyArray(amountDigits, 0, digits, 1, digits.length - 1);
            if ((fighter.flags & 8) == 0 && (fighter.flags & 0x40) == 0 && (fighter.flags & 0x80) == 0) {
                digits[0] = 12;
            } else {
                digits[0] = 11;
            }
        }
        int x = fighter.sprite.x - fighter.width / 2;
        int y = (int) (fighter.sprite.y - fighter.height - 3 - frameTime / 3L % 4L);
        if (fighter.amount != 0) {
            game.drawDigits(graphics, lifeBar, digits, x, y, 7);
        } else if ((fighter.flags & 2) != 0) {
            game.drawDigits(graphics, lifeBar, digits, x, y, 7);
        }
    }

    /**
     * Draws the centred command panel and highlights the current command. The highlight is one
     * strip image clipped to a cell and shifted by multiples of 28, so the strip holds commands in
     * the order 0, 3, 1, 4, 2. The two UI sheets load on first use, and a load error is only
     * printed.
     */
    private void drawCommandWheel(Image image, int mode, int width) {
        if (uiSheetZh == null) {
            try {
                uiSheetJn = new SpriteSheet("/cz01_ui_jnnh", 0, true);
                uiSheetZh = new SpriteSheet("/cz01_ui_zh", 0, true);
            } catch (Exception error) {
                System.out.println("加载LOAD错误");
            }
        }
        // The shift applies after the subtraction: a panel 100 wide gives left (240 - 100) >> 1 =
        // 70.
        int left = 240 - backgroundPanel.getWidth() >> 1;
        int top = 320 - backgroundPanel.getHeight() >> 1;
        int lift = 0;
        graphics.drawImage(backgroundPanel, left, top - lift, 0);
        int baseX = left;
        int baseY = top - lift;
        int shiftX = 0;
        int shiftY = 0;
        if (GameScreen.rageMode) {
            graphics.setClip(baseX + 35, baseY - 28, 29, 28);
            graphics.drawImage(frameIcon, baseX + 35, baseY - 28, 0);
        }
        graphics.setClip(0, 0, 240, 320);
        switch (mode) {
            case 0:
                graphics.setClip(baseX + 35, baseY + 1, 29, 28);
                graphics.drawImage(image, baseX + 35, baseY + 1, 0);
                graphics.setClip(0, 0, 240, 320);
                if (uiSheetZh != null) {
                    if (uiFrame < uiSheetZh.frames.length - 1) {
                        uiFrame++;
                    } else {
                        uiFrame = 0;
                    }
                    uiSheetZh.paintFrame(keyInput, baseX + 35 + shiftX, baseY + 1 + shiftY, false, false, uiFrame);
                }
                break;
            case 1:
                graphics.setClip(baseX + 35, baseY + 33, 29, 28);
                graphics.drawImage(image, baseX + 35 - 56, baseY + 33, 0);
                graphics.setClip(0, 0, 240, 320);
                if (uiSheetZh != null) {
                    if (uiFrame < uiSheetZh.frames.length - 1) {
                        uiFrame++;
                    } else {
                        uiFrame = 0;
                    }
                    uiSheetZh.paintFrame(keyInput, baseX + 35 + shiftX, baseY + 33 + shiftY, false, false, uiFrame);
                }
                break;
            case 2:
                graphics.setClip(baseX, baseY + 33, 28, 28);
                graphics.drawImage(image, baseX - 112, baseY + 33, 0);
                graphics.setClip(0, 0, 240, 320);
                if (uiSheetZh != null) {
                    if (uiFrame < uiSheetZh.frames.length - 1) {
                        uiFrame++;
                    } else {
                        uiFrame = 0;
                    }
                    uiSheetZh.paintFrame(keyInput, baseX + shiftX, baseY + 33 + shiftY, false, false, uiFrame);
                }
                break;
            case 3:
                graphics.setClip(baseX + 67, baseY + 33, 28, 28);
                graphics.drawImage(image, baseX + 67 - 28, baseY + 33, 0);
                graphics.setClip(0, 0, 240, 320);
                if (uiSheetZh != null) {
                    if (uiFrame < uiSheetZh.frames.length - 1) {
                        uiFrame++;
                    } else {
                        uiFrame = 0;
                    }
                    uiSheetZh.paintFrame(keyInput, baseX + 67 + shiftX, baseY + 33 + shiftY, false, false, uiFrame);
                }
                break;
            case 4:
                graphics.setClip(baseX + 35, baseY + 73, 28, 28);
                graphics.drawImage(image, baseX + 35 - 84, baseY + 73, 0);
                graphics.setClip(0, 0, 240, 320);
                if (uiSheetZh != null) {
                    if (uiFrame < uiSheetZh.frames.length - 1) {
                        uiFrame++;
                    } else {
                        uiFrame = 0;
                    }
                    uiSheetZh.paintFrame(keyInput, baseX + 35 + shiftX, baseY + 73 + shiftY, false, false, uiFrame);
                }
                break;
            case 5:
                if (uiSheetJn != null) {
                    if (uiFrame < uiSheetJn.frames.length - 1) {
                        uiFrame++;
                    } else {
                        uiFrame = 0;
                    }
                    uiSheetJn.paintFrame(keyInput, baseX + 36, baseY - 36, false, false, uiFrame);
                }
                break;
            default:
                break;
        }
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Draws the rage bar right-aligned at x + 137 with a fill width of width × value / max,
     * computed through × 100 and / 100: width 132, value 150 and max 300 give 66 pixels starting
     * at x + 71. At a value of exactly 100 the fill blinks and the glow animation plays above the
     * icon.
     */
    private void drawRageBar(Image bar, Image icon, Image frame, Image digits, int value, int max, int x, int y) {
        int digitX = x + 5 + (3 - GameData.toDigits(String.valueOf(value)).length) * 7;
        int width = bar.getWidth();
        int barY = y;
        graphics.setColor(0);
        graphics.fillRect(x + 5, barY, bar.getWidth(), 8);
        graphics.setColor(6935030);
        graphics.fillRect(x + 137 - width * value * 100 / max / 100, barY, width * value * 100 / max / 100, 8);
        if (value == 100 && barBlink % 2 == 0) {
            graphics.setColor(14547452);
            graphics.fillRect(x + 137 - width * value * 100 / max / 100, barY, width * value * 100 / max / 100, 8);
        }
        barBlink++;
        if (barBlink > 10) {
            barBlink = 0;
        }
        graphics.drawImage(bar, x + 5, y, Graphics.TOP | Graphics.LEFT);
        if (value == 100) {
            if (GameScreen.rageMode) {
                graphics.drawImage(goldIcon, x - 1, y - 6 - goldIcon.getHeight(), 0);
            } else {
                graphics.drawImage(noGoldIcon, x - 1, y - 6 - goldIcon.getHeight(), 0);
            }
            if (glowSheet == null) {
                try {
                    glowSheet = new SpriteSheet("/cz01_ui_nh", 0, true);
                } catch (Exception error) {
                    System.out.println("加载LOAD错误");
                }
            }
            if (glowSheet != null) {
                if (glowFrame < glowSheet.frames.length - 1) {
                    glowFrame++;
                } else {
                    glowFrame = 0;
                }
                glowSheet.paintFrame(keyInput, x - 1, y - 6 - goldIcon.getHeight() - 12, false, false, glowFrame);
            }
        } else if (GameScreen.rageMode) {
            graphics.drawImage(goldIcon, x - 1, y - 6 - goldIcon.getHeight(), 0);
        } else {
            graphics.drawImage(noGoldIcon, x - 1, y - 6 - goldIcon.getHeight(), 0);
        }
    }

    /**
     * Draws the shop panel with a scrollbar, a centred title, name and price columns and a marquee
     * description. The scrollbar thumb runs from y 57 to 57 + 227 minus its height: with a
     * 20-pixel thumb and 10 rows, row 9 sits at 264.
     */
    private void drawShop(Graphics graphics, String[] names, String[] prices, int selected, String description, int arrows) {
        GameScreen.drawImageFrame(graphics, GameScreen.frameCornerImage, 24, 28, 192, 292);
        GameScreen.drawPanelFrame(24, 16, 192, 309, graphics);
        graphics.setColor(7037714);
        graphics.drawRect(200, 56, 8, 228);
        graphics.setColor(14339955);
        graphics.fillRect(201, 57, 3, 227);
        graphics.fillRect(205, 57, 3, 227);
        if (names.length > 1) {
            graphics.drawImage(GameScreen.cursorImage, 202, 57 + selected * (227 - GameScreen.cursorImage.getHeight()) / (names.length - 1), 0);
        } else {
            graphics.drawImage(GameScreen.cursorImage, 202, 57 + selected * ((227 - GameScreen.cursorImage.getHeight()) / names.length), 0);
        }
        graphics.setColor(0);
        GameScreen.drawText(graphics, "商城", 240 - graphics.getFont().stringWidth("商城") >> 1, 32, 0);
        drawColumn(graphics, names, selected, 34, 56, 8, 20);
        drawColumn(graphics, prices, selected, 196, 56, 8, 24);
        int textY = 320 - graphics.getFont().getHeight() - 8;
        graphics.setColor(0);
        GameScreen.pushClip(graphics, 31, textY, 177, 24);
        // The description enters at x 208 and moves 6 pixels left per frame, wrapping after its
        // width plus 208 pixels, inside a 177-pixel clip.
        graphics.drawString(description, 208 - frameCounter * 6 % (graphics.getFont().stringWidth(description) + 31 + 177), textY, Graphics.TOP | Graphics.LEFT);
        GameScreen.popClip(graphics);
    }

    /**
     * Skill or item list panel; mode 2 switches the title. Names are centred and rows are 23
     * pixels apart.
     */
    private void drawSkillList(Graphics graphics, String[] names, int[] costs, int selected, int arrows, int mode) {
        GameScreen.drawImageFrame(graphics, GameScreen.frameCornerImage, 24, 28, 192, 292);
        GameScreen.drawPanelFrame(24, 16, 192, 309, graphics);
        graphics.setColor(7037714);
        graphics.drawRect(200, 56, 8, 228);
        graphics.setColor(14339955);
        graphics.fillRect(201, 57, 3, 227);
        graphics.fillRect(205, 57, 3, 227);
        if (names.length > 1) {
            graphics.drawImage(GameScreen.cursorImage, 202, 57 + selected * (227 - GameScreen.cursorImage.getHeight()) / (names.length - 1), 0);
        } else {
            graphics.drawImage(GameScreen.cursorImage, 202, 57 + selected * ((227 - GameScreen.cursorImage.getHeight()) / names.length), 0);
        }
        String title = "技能";
        if (mode == 2) {
            title = "物品";
        }
        graphics.setColor(0);
        GameScreen.drawText(graphics, title, 240 - graphics.getFont().stringWidth(title) >> 1, 32, 0);
        drawCenteredColumn(graphics, names, selected, 120, 56, 7, 20);
        int textY = 320 - graphics.getFont().getHeight() - 5;
        graphics.setColor(0);
        GameScreen.pushClip(graphics, 31, textY, 177, 21);
        GameScreen.popClip(graphics);
    }

    /**
     * Smaller centred panel used for the rage list; rows start at mid-screen, (320 - font height)
     * >> 1, and are 24 pixels apart.
     */
    private void drawCompactList(Graphics graphics, String[] names, int[] costs, int selected, int arrows, int mode) {
        int top = 320 - graphics.getFont().getHeight() >> 1;
        GameScreen.drawImageFrame(graphics, GameScreen.frameCornerImage, 32, 134, 176, 52);
        GameScreen.drawPanelFrame(32, 122, 176, 69, graphics);
        graphics.setColor(0);
        drawCenteredColumn(graphics, names, selected, 120, top, 8, 20);
        int textY = 320 - graphics.getFont().getHeight() - 5;
        graphics.setColor(0);
        GameScreen.pushClip(graphics, 39, textY, 161, 21);
        GameScreen.popClip(graphics);
    }

    /**
     * Draws rows 16 + gap pixels apart, the selected row with colour 16777215 set on both graphics
     * and GameData.textColor; textColor returns to its default after every row.
     */
    private void drawColumn(Graphics graphics, String[] lines, int selected, int x, int y, int gap, int anchor) {
        for (int i = 0; i < lines.length; i++) {
            if (i == selected) {
                graphics.setColor(16777215);
                GameData.textColor = 16777215;
            } else {
                graphics.setColor(0);
                GameData.textColor = GameData.defaultTextColor;
            }
            GameScreen.drawText(graphics, lines[i], x, y + i * (16 + gap), anchor);
            GameData.textColor = GameData.defaultTextColor;
        }
    }

    /**
     * Like drawColumn, but each row is centred on the 240-pixel width.
     */
    private void drawCenteredColumn(Graphics graphics, String[] lines, int selected, int x, int y, int gap, int anchor) {
        for (int i = 0; i < lines.length; i++) {
            if (i == selected) {
                graphics.setColor(16777215);
                GameData.textColor = 16777215;
            } else {
                graphics.setColor(0);
                GameData.textColor = GameData.defaultTextColor;
            }
            GameScreen.drawText(graphics, lines[i], 240 - graphics.getFont().stringWidth(lines[i]) >> 1, y + i * (16 + gap), anchor);
            GameData.textColor = GameData.defaultTextColor;
        }
    }

    private void drawCommands(Graphics graphics, int mode) {
        if (showMenu) {
            drawCommandWheel(menuFrame, mode, panelWidth);
        }
    }

    /**
     * Top bar 28 pixels high: align 0 draws the text at x 10, align 1 centres it on x 120, align 2
     * scrolls it in from the right edge 6 pixels per frame inside a 200-pixel clip.
     */
    private void drawTopBar(Graphics graphics, int style, boolean unused, String text, int align, boolean centered) {
        int barHeight = 28;
        GameScreen.drawImageBox(graphics, GameScreen.panelImage, 0, 0, 240, barHeight);
        graphics.setColor(0);
        switch (align) {
            case 0:
                {
                    int x;
                    if (style == 0) {
                        x = 10;
                    } else {
                        x = 10;
                    }
                    GameScreen.drawText(graphics, text, x, (barHeight >> 1) - 3, 5);
                    GameData.textColor = GameData.defaultTextColor;
                    break;
                }
            case 1:
                GameScreen.drawText(graphics, text, 120 - graphics.getFont().stringWidth(text) / 2, (barHeight >> 1) - 3, 5);
                GameData.textColor = GameData.defaultTextColor;
                break;
            case 2:
                GameScreen.pushClip(graphics, 20, 6, 200, 16);
                graphics.drawString(text, 240 - frameCounter * 6 % (graphics.getFont().stringWidth(text) + 240), (barHeight >> 1) - 3, 5);
                GameScreen.popClip(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * The rage bar shows only with the command bar open and rageMode on, 8 pixels plus the bar
     * height above the bottom edge.
     */
    private void drawRage(Graphics graphics, int value, int max) {
        if (showCommandBar) {
            int barX = 92;
            int margin = 8;
            if (GameScreen.rageMode) {
                drawRageBar(levelIcon, rageIcon, goldIcon, lifeBar, value, max, barX, 320 - margin - levelIcon.getHeight());
            }
        }
    }

    /**
     * Centred box sized to its lines, height 10 + 16n + 5(n + 1): one line gives 36 and a top of
     * 142, and lines are 21 pixels apart.
     */
    private void drawMessageBox(Graphics graphics, String[] lines) {
        int height = 10 + 16 * lines.length + (lines.length + 1) * 5;
        int top = 160 - height / 2;
        GameScreen.drawImageBox(graphics, GameScreen.panelImage, 13, top, 214, height);
        graphics.setColor(0);
        for (int i = 0; i < lines.length; i++) {
            GameScreen.drawText(graphics, lines[i], 120 - graphics.getFont().stringWidth(lines[i]) / 2, top + 5 + 5 + i * 21 - 3, 20);
            GameData.textColor = GameData.defaultTextColor;
        }
    }

    /**
     * The two button images trade places when KeyInput.softKeysSwapped is set.
     */
    private void drawPurchase(Graphics graphics, String name, int count, int price, int owned, int gold, int state) {
        int digitWidth = graphics.getFont().stringWidth("1");
        int gap = digitWidth * 3;
        GameScreen.drawImageFrame(graphics, GameScreen.panelImage, 42, 97, 156, 126);
        graphics.setColor(0);
        GameScreen.drawText(graphics, "购买", 65, 106, 20);
        GameData.textColor = GameData.defaultTextColor;
        GameScreen.drawText(graphics, name, 175, 106, 24);
        GameData.textColor = GameData.defaultTextColor;
        // The count is right-aligned over two digit widths, so 5 starts one digit width to the
        // right of where 12 starts.
        GameScreen.drawText(graphics, String.valueOf(count), 68 + coinIcon.getWidth() + 2 + (2 - String.valueOf(count).length()) * digitWidth,
                131, 20);
        GameData.textColor = GameData.defaultTextColor;
        GameScreen.drawText(graphics, "个", 164, 131, 24);
        GameData.textColor = GameData.defaultTextColor;
        // The total shown is count × unit price, for example 3 × 60 = 180.
        GameScreen.drawText(graphics, new StringBuffer().append("总价: ").append(count * price).append("两").toString(), 65, 156,
                20);
        GameData.textColor = GameData.defaultTextColor;
        GameScreen.drawText(graphics, new StringBuffer().append("现有: ").append(owned).append("个").toString(), 65, 181, 20);
        GameData.textColor = GameData.defaultTextColor;
        if (!KeyInput.softKeysSwapped) {
            GameScreen.drawImageAligned(graphics, buyButtons, 0, 0, 15, 13, 0, 47, 205, 20);
            GameScreen.drawImageAligned(graphics, buyButtons, 15, 0, 15, 13, 0, 178, 205, 20);
        } else {
            GameScreen.drawImageAligned(graphics, buyButtons, 15, 0, 15, 13, 0, 47, 205, 20);
            GameScreen.drawImageAligned(graphics, buyButtons, 0, 0, 15, 13, 0, 178, 205, 20);
        }
        switch (state) {
            case 1:
                GameScreen.drawImageAligned(graphics, coinIcon, 0, 0, coinIcon.getWidth(), coinIcon.getHeight(), 1, 68 + coinIcon.getWidth() + gap, 137, 20);
                break;
            case 2:
                GameScreen.drawImageAligned(graphics, coinIcon, 0, 0, coinIcon.getWidth(), coinIcon.getHeight(), 0, 68, 137, 20);
                break;
            case 3:
                GameScreen.drawImageAligned(graphics, coinIcon, 0, 0, coinIcon.getWidth(), coinIcon.getHeight(), 0, 68, 137, 20);
                GameScreen.drawImageAligned(graphics, coinIcon, 0, 0, coinIcon.getWidth(), coinIcon.getHeight(), 1, 68 + coinIcon.getWidth() + gap, 137, 20);
                break;
            default:
                break;
        }
        graphics.drawImage(priceIcon, 100, 205, Graphics.TOP | Graphics.LEFT);
        game.drawDigits(graphics, lifeBar, GameData.toDigits(String.valueOf(gold)), 100 + priceIcon.getWidth() + 1, 205, 7);
    }

    /**
     * Marker 35 pixels above the fighter's head, bobbing by |frameTime / 3 % 5 - 2|, which runs 2,
     * 1, 0, 1, 2.
     */
    private void drawCursor(Graphics graphics, Animator fighter) {
        graphics.setColor(0);
        int x = fighter.sprite.x - fighter.width / 2 + 3;
        int y = (int) (fighter.sprite.y - fighter.height - 35 - Math.abs(frameTime / 3L % 5L - 2L));
        GameScreen.drawImageAligned(graphics, selectionIcon, 0, 0, selectionIcon.getWidth(), selectionIcon.getHeight(), 0, x, y, 20);
    }

    /**
     * Draws the cost tab for mana (image slice at x 0) or items (slice at x 49) and then the
     * number; rage costs get no tab, and the number is hidden while rageSkillMode is set.
     */
    private void drawCost(Graphics graphics, int kind, int value) {
        int top = 310 - tabImage.getHeight();
        switch (kind) {
            case 0:
                {
                    GameScreen.drawImageAligned(graphics, tabImage, 0, 0, 24, tabImage.getHeight(), 0, 101, top, 20);
                    break;
                }
            case 2:
                {
                    GameScreen.drawImageAligned(graphics, tabImage, 49, 0, 25, tabImage.getHeight(), 0, 101, top, 20);
                    break;
                }
            default:
                break;
        }
        if (!rageSkillMode) {
            this.game.drawDigits(graphics, moneyIcon, GameData.toDigits(String.valueOf(value)), 129, top + 2, 7);
        }
    }

    /**
     * Fetches the battle UI images, some shared from GameScreen and the rest loaded from
     * resources. draw and its helpers use them, so this has to run before runLoop starts drawing.
     */
    public void loadImages() {
        coinIcon = GameScreen.quantityArrowImage;
        statusFrame = GameScreen.imgI;
        priceIcon = GameScreen.currencyIcon;
        moneyIcon = GameScreen.fileImageA;
        lifeBar = GameScreen.digitImage;
        hpMarker = GameData.loadImage("/us_hm2.bins");
        frameIcon = GameData.loadImage("/us_63.bins");
        backgroundPanel = GameData.loadImage("/us_60.bins");
        skillIcons = new Image[3];
        skillIcons[0] = GameData.loadImage("/us_36.bins");
        skillIcons[1] = GameData.loadImage("/us_37.bins");
        skillIcons[2] = GameData.loadImage("/us_38.bins");
        levelIcon = GameData.loadImage("/us_33.bins");
        buyButtons = GameData.loadImage("/us_34.bins");
        goldIcon = GameData.loadImage("/us_32.bins");
        noGoldIcon = GameData.loadImage("/us_nq.bins");
        rageIcon = GameData.loadFlippedImage(1, "/us_32.bins");
        menuFrame = GameData.loadImage("/us_10.bins");
        skillFrame = GameData.loadImage("/us_31.bins");
        tabImage = GameData.loadImage("/us_35.bins");
        selectionIcon = GameData.loadImage("/us_25.bins");
    }

    /**
     * Drops this screen's references to the UI images when the scene ends; skillIcons must still
     * be set when it runs.
     */
    private void releaseImages() {
        for (int i = 0; i < skillIcons.length; i++) {
            skillIcons[i] = null;
        }
        frameIcon = null;
        backgroundPanel = null;
        skillIcons = null;
        lifeBar = null;
        moneyIcon = null;
        buyButtons = null;
        coinIcon = null;
        levelIcon = null;
        goldIcon = null;
        noGoldIcon = null;
        rageIcon = null;
        menuFrame = null;
        skillFrame = null;
        statusFrame = null;
        priceIcon = null;
        tabImage = null;
        selectionIcon = null;
    }

    /**
     * Puts every fighter at its formation slot and records it as home: with 3 heroes row 2 is {0,
     * 1, 2}, so hero i goes to Hero.positions[i]. A side with more than five fighters has no row.
     */
    private void placeFighters() {
        int row = playerSide.memberCount - 1;
        for (int i = 0; i < playerSide.memberCount; i++) {
            playerSide.members[i].sprite.x = playerSide.members[i].sprite.homeX = Hero.positions[formationTable[row][i]][0];
            playerSide.members[i].sprite.y = playerSide.members[i].sprite.homeY = Hero.positions[formationTable[row][i]][1];
        }
        int enemyRow = enemySide.memberCount - 1;
        for (int i = 0; i < enemySide.memberCount; i++) {
            enemySide.members[i].sprite.x = enemySide.members[i].sprite.homeX = Animation.positions[formationTable[enemyRow][i]][0];
            enemySide.members[i].sprite.y = enemySide.members[i].sprite.homeY = Animation.positions[formationTable[enemyRow][i]][1];
        }
    }

    private void setFx(int count) {}

    private void spawnFx(Image image, int slot, int x, int y, short[] rects, int start, int frames, int step, int direction) {}

    private void drawFx(Graphics graphics) {}

    /**
     * Drops the effect tables and images; applySkillEffects calls it when a skill's effects are
     * applied in 529.
     */
    private void clearFx() {
        fxTable1 = null;
        fxTable2 = null;
        fxTable4 = null;
        fxTable3 = null;
        fxTable5 = null;
        fxTable6 = null;
        fxTable7 = null;
        fxTable8 = null;
        fxTable9 = null;
        fxImages = null;
    }
}
