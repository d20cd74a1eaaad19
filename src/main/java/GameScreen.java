import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.TimeZone;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameScreen implements Runnable {
    public static String upgradeCost = "升级需花费1000元";
    public static KeyInput renderer;
    public static MIDlet midlet = null;
    public static boolean[] flags;
    public static GameScreen instance;
    public static boolean suspended;
    public boolean[] pressed;
    public static int[] levelXs;
    public static int[] levelYs;
    public static int[] levelIds;
    public int scriptTroopId = 0;
    public static MessageTarget dataStore;
    private final int invalidIndex;
    private final int defaultMode;
    boolean firstStartup;
    boolean firstActorLoad;
    public Image backgroundImage;
    int level;
    Context enemySide;
    public static int frameCounter = 0;
    public boolean flipped;
    public int coinCount2;
    public int transformDrainDelay;
    public boolean spotlightOn;
    public boolean isHidden;
    public boolean bannerVisible = false;
    public int bannerTimer;
    public String bannerText;
    boolean dataOk;
    private int startChoice;
    private final int	   stateSelect;
    private final int      stateBattle;
    private final int      stateShop;
    private final int      stateInventory;
    private final int      stateQuest;
	
    private int blinkTimer;
    private final int	   maxLevel2;
	
    private int waveTimer;
    private int menuCursor;
	
    private final int      keyLeft;
    private final int      keyRight;
    private final int      keyUp;
    private final int      keyDown;
    private final int      keyFire;
    private final int      keySoft1;
    private final int      keySoft2;
    private final int      keyBack;
    final  int exitCode;
    public int cursorX;
			String[] infoPageLines;
    private final int      maxItems;
	
			String[] helpPageLines;
    private Image promptSoftKeyImage;
    public String[] storyLines;
    public String[] storyCaptions;
    public int storyScroll;
	 short[]    indexTable;
			short[]    nameTable;
			int cursorX2;
			Hero	   currentCard;
			EntryDef   currentSkill;
			Dialog currentButton;
			public int offsetY;
    private boolean[] selectedFlags;
    public String dataFileName;
    public static int markedIndex = -1;
    private boolean clearBackground;
    private int charIndex;
    public int cellSize;
    public boolean screenCovered;
    public boolean typewriterOn;
    public boolean typing;
    public int effectCounter = 0;
    public int lineTimer;
    public String[] lines;
    public int typewriterLine = 0;
    public int textPace;
    public boolean titleAfterSave;
    public   int selectIndex;
    public Sprite overlaySprite;
    public int spawnIconSlot;
    public int dialogFirstLine;
    public String[] dialogTextLines;
    public String dialogTitle;
    public int itemCount;
    public int choiceVar;
    public int textScrollY;
   private int guideColor;
   public int animFrame;
   private int delayCounter;
   private  final int   cfgA;
   private  final int      cfgB;
   private  final int cfgC;
   private  final int    cfgD;
   private  final int     cfgE;
   private  final int cfgF;
   private  final int cfgG;
   private int phase;
   private int phaseTimer;
   private  final int cfgH;
   private  final int  cfgI;
   private  final int  cfgJ;
   private boolean listScrolling;
   private  final int cfgK;
   private final int cfgL;
   private final int    cfgM;
   private final int     cfgN;
   private final int  cfgO;
      
   private final int       cfgP;
   
   private final int     cfgQ;
   private final int     cfgR;
   private final int     cfgS;
   private final int       cfgT;
   private int saveSlotCursor;
     private String[] slotLabels;
    private String saveTitle;
    private String loadTitle;
    private String noSaveMessage;
    private byte[] slotMonths;
    private byte[] slotDays;
    private byte[] slotLevels;
   private final int   cfgU;
   private final int       cfgV;
   private   final int    cfgW;
   private    final int     cfgX;
   private final int cfgY;
   private final int cfgZ;
   private final int   cfgAa;
   private final  int  cfgAb;
   private final int  cfgAc;
   private final int  cfgAd;
   private final int cfgAe;
   private final int   cfgAf;
   private final int  cfgAg;
   public String[] menuLabels;
   public int menuIndex;
   public final int fixedA;
   public final int fixedB;
   public final int fixedC;
    public final int fixedD;
    public final int fixedE;
    public final int fixedF;
   private int itemCursor;
   private            boolean flagAb2;
   private final int barSegments;
   private   final int barWidth;
   private  final  int  barHeight;
   public int currentPage;
   private   final int cfgAk;
   private final   int    cfgAl;
   private final int cfgAm;
   private final int cfgAn;
   private     boolean      flagAc2;
   private     final  int      cfgAo;
   private final int cfgAp;
    private  final int cfgAq;
   private  int      rarityFilter;
   private  final int    cfgAr;
   private    final int  cfgAs;
   private   final int   cfgAt;
   private final int cfgAu;
   private  final int cfgAv;
   private  final int       cfgAw;
   private final int         cfgAx;
   private int          entryVisible;
   private String[]     actionLabels;
   private final int     cfgAy;
   private final int   cfgAz;
   private  final int    cfgBa;
   private   final int cfgBb;
   private final String[][]       actionTexts;
   private final       String taskItemError;
   private  final   String  textB;
   private  final    String     sellBlockedMessage;
   private  final     String      upgradeDoneLabel;
   private final   String        failText;
   private  final      String   cannotUpgradeLabel;
   private   boolean flagAd2;
   private String[] labels;
   private final int           cfgBc;
   private final int    cfgBd;
   private final int   cfgBe;
   private final int      cfgBf;
   private final  int    cfgBg;
   private final int    cfgBh;
   private final    int    cfgBi;
   private final int  cfgBj;
    private final   int   cfgBk;
    private final   int    cfgBl;
   private final String[] listOptions;
   private final       int         cfgBm;
   private final  int     cfgBn;
   private final  int     cfgBo;
   private final String[] slotOptions;
   private final  int      actionView;
   private final  int     actionSwap;
   private final  int       actionThree;
   private    boolean   flagAe2;
   private final int    actionTwo;
   private final     int    cfgBt;
   private final  int      cfgBu;
   private final int     cfgBv;
   private final    String[]      detailTabs;
   private String musicOnLabel;
   private String musicOffLabel;
   private   boolean  confirming;
    public  boolean flagJ3;                            
                           
    private    final  int     buyNone;
    private final int       buyOne;
    private final  int        buyTwo;
    private final  int         buyThree;
    private  final        int  buyFour;
    private final  int        buyFive;
    private  final   int          buySix;
    private    final   int            buySeven;
    private final  String[]       buyLabels;
    private  final      String[]     shopCategories;
    private   final   String        shopTitle;
    private  final     String    pairLabel;
    private  final   String[]       buyDetailTabs;
    private   final       String[]     buyResultMessages;
    public boolean storeActive;
   private    int  shopRowLimit;
    private   final int cfgCe;
   private   final int  cfgCf;   
   private     final     int[][]       gridTable;
    public boolean advancePending;
    public      int   hintWidth;
    public      String   logoKey;
    public      String  playerTitle;                 
    private int animStep;
    private boolean flagAg2;
    public int extraLevel;
    public boolean redFlash;
    String[] levelNames;
    boolean flagAh2;
    private     final    int cfgCg;	
    /**
     * Static fields such as midlet, renderer, instance, levelXs and dataStore are assigned here
     * through this, so every construction replaces them for the whole class and the last instance
     * built wins.
     */
    public GameScreen(MIDlet midlet) {
        this.invalidIndex = -3;
        this.defaultMode = 2;
        frameDelay = defaultMode;
        this.firstStartup = true;
        this.firstActorLoad = true;
        this.backgroundImage = null;
        this.level = 3;
        this.enemySide = null;
        this.flipped = false;
        this.coinCount2 = 0;
        this.transformDrainDelay = 5;
        this.spotlightOn = false;
        this.isHidden = false;
        this.bannerVisible = false;
        this.bannerTimer = 0;
        this.bannerText = "";
        this.dataOk = true;
        this.startChoice = -1;
        this.stateSelect = 1;
        this.stateBattle = 2;
        this.stateShop = 3;
        this.stateInventory = 4;
        this.stateQuest = 5;
		this.	   blinkTimer = 1;
        
      this.   maxLevel2 = 5;
        
     	this.    waveTimer = 0;
		this.menuCursor= 4;
        this.keyLeft = 0;
        this.keyRight = 1;
        this.keyUp = 2;
        this.keyDown = 3;
        this.keyFire = 4;
        this.keySoft1 = 5;
        this.keySoft2 = 6;
        this.keyBack = 7;
        this.exitCode = 5;
        this.cursorX = 0;
        this.infoPageLines = null;
        this.maxItems = 15;
        this.helpPageLines = null;
        this.    promptSoftKeyImage = null;
	this.storyLines = new String[]{"明朝末年，恶党横行、", "天下混乱，民间到处烧", "杀抢掠，整个江湖血雨", "腥风......", "其中由【九刀门】【少",
				"林门】【龙虎门】【逍", "遥门】组成的【联合四", "门】不断吞并其他弱小", "门派......", "并且将目标直指【七剑",
				"门】。【七剑门】拥有:", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"是当时武林第一大帮派", "。虽然七剑威力无比，", "但由于【七剑门】掌门", "年老体衰，所以不敌四", "大派连手并遭人暗害。", "【七剑门】同时亦遭四",
				"大派围攻其总舵所在【", "七剑山】。【七剑门】", "的七把神兵利剑和【七", "绝剑谱】于是消失于战", "火之中。从此江湖中盛", "传得七剑者得天下，而", "四大门派则开始四处寻",
    	"找七剑的下落......"};
        this.storyCaptions = new String[]{"【暴食】", "【贪婪】", "【色欲】", "【懒惰】", "【愤怒】", "【妒忌】",
                "【傲慢】", "【七绝剑谱】"};
        this.storyScroll = 0;
         indexTable = new short[0];
        this.    nameTable = new short[0];
        this.	   cursorX2 = -1;
			this. currentCard= null;
			this.currentSkill = null;
			this.  currentButton= null;
			this.	   offsetY = 0;
            this.   selectedFlags = new boolean[]{false, false, false, false, false, false};
            this.dataFileName = "/us_zddt1.bins";
			  clearBackground = false;

			charIndex = 1;
			this.cellSize = 0;
            this.screenCovered = false;
            this.  typewriterOn = false;
        this.    typing = true;
        this.    effectCounter = 0;
				this.lineTimer = 0;
					this.lines = null;
			typewriterLine = 0;
			 textPace = 0;
			this.	   titleAfterSave = false;
            this.selectIndex = 0;
            this.overlaySprite = null;
					this.spawnIconSlot = -1;
     this.dialogFirstLine = 0;
    			this.dialogTextLines = null;
					this.		dialogTitle = null;
					itemCount = 0;
		this.	 choiceVar = 0;
				  textScrollY = 0;
			this.guideColor = 0;
				this.animFrame = 0;
     this.delayCounter = 0;
   cfgA = 0;
      cfgB = 1;
    cfgC = -1;
       cfgD= 1;
       cfgE = 2;
      cfgF= 3;
    cfgG = 4;
          phase=1;
    phaseTimer = 0;
    cfgH = 5;
    cfgI = 70;
    this.cfgJ = 25;
    this.      listScrolling    = true;
   cfgK = 16777215;
    cfgL = 320;
  cfgM = 44;
    cfgN = 236;
    cfgO = 18;
      
     cfgP = 5;
    cfgQ = 240;
     cfgR = 0;
         cfgS = 1;
         cfgT = 2;
     saveSlotCursor = 1;
    // Entry 0 is the label for no saved memory and entries 1 to 3 name the three slots.
    slotLabels = new String[]{"无回忆", "第壹回忆", "第贰回忆", "第叁回忆"};
    saveTitle = "储存";
    loadTitle = "读取";
    noSaveMessage = "游戏暂时没有回忆";
    // Three four-byte buffers, one per save slot, all starting at zero.
    slotMonths = new byte[]{0, 0, 0, 0};
   slotDays = new byte[]{0, 0, 0, 0};
    slotLevels = new byte[]{0, 0, 0, 0};
      
       
   cfgU = 0;
     cfgV = 1;
     cfgW = 4;
     cfgX = 0;
   cfgY = 1;
  cfgZ = 2;
   cfgAa = 3;
    cfgAb = 22;
   cfgAc = 20;
   cfgAd = 21;
   cfgAe = 25;
   cfgAf = 210;
   cfgAg = 211;
   menuLabels = new String[]{"继续游戏", "角色变身", "任务提示", "保存记录", "音乐开关", "回主菜单"};
   menuIndex = 0;
   capacity = 0;
   fixedA = 0;
    fixedB = 1;
   fixedC = 2;
    fixedD = 3;
     fixedE = 4;
    fixedF = 5;
      
    itemCursor = 0;
     flagAb2 = false;
   barSegments = 4;
   areaLeft = barSegments;
   barWidth = 12;
   areaTop = barWidth;
     barHeight = 30;
   areaHeight = barHeight;
    currentPage = 0;
    cfgAk = 0;
     cfgAl = 1;
     cfgAm = 2;
     cfgAn = 4;
      flagAc2 = false;
     cfgAo = 0;
     cfgAp = 1;
    cfgAq = 2;
    rarityFilter = 0;
     cfgAr = 0;
     cfgAs = 1;
    cfgAt = 2;
   cfgAu = 4;
   cfgAv = 5;
   cfgAw = 6;
    cfgAx = 7;
     entryVisible = 4;
      actionLabels = new String[]{"使用**", "出售**", "详细信息"};
   actionOptions = actionLabels;
          
    cfgAy = 2;
   cfgAz = 0;
      
     cfgBa = 1;
   cfgBb = 3;
    actionTexts = new String[][]{{"使用秘籍", "出售秘籍"}, {"使用药品", "出售药品"}, {"立即装备", "出售装备"}};
   actionOptionSets = actionTexts;
   taskItemError = "无法使用和出售任务物品";
      
     textB = "物品全体使用成功";
      sellBlockedMessage = "任务物品不允许出售";
   upgradeDoneLabel = GameData.upgradeDoneText;
   upgradeDoneText = upgradeDoneLabel;
       failText = GameData.noMoneyText;
   noMoneyText = failText;
 cannotUpgradeLabel = GameData.cannotUpgradeText;
   cannotUpgradeText = cannotUpgradeLabel;
   flagAd2 = false;
   labels = new String[]{"最小攻击", "最大攻击", "防御", "闪避", "爆击", "生命"};
    cfgBc = 6;
    cfgBd = 0;
     cfgBe = 1;
    cfgBf = 2;
   cfgBg = 3;
   cfgBh = 7;
      cfgBi = 8;
   cfgBj = 4;
       cfgBk = 5;
    cfgBl = 6;
     listOptions = new String[]{"装备列表", "技能列表"};
     cfgBm = 0;
      cfgBn = 1;
    cfgBo = 4;
      slotOptions = new String[]{"查看装备", "切换装备"};
        actionView = 0;
    actionSwap = 1;
     actionThree = 3;
    flagAe2 = false;
   actionTwo = 2;
    cfgBt = 0;
   cfgBu = 1;
    cfgBv = 2;
     detailTabs = new String[]{"详细信息", "晋级条件", "下级介绍"};
    musicOnLabel = "开启音乐";
      
     musicOffLabel = "关闭音乐";
        confirming    = false;
   welcomeMode = true;
                       
   buyNone = 0;
   buyOne = 1;
    buyTwo = 2;
   buyThree = 3;
   buyFour = 4;
    buyFive = 5;
    buySix = 6;
   buySeven = 7;
   buyLabels = new String[]{"购买", "取消"};
   welcomeOptions = buyLabels;
    shopCategories = new String[]{"装备", "药品", "取消"};
   storeOptions = shopCategories;
     shopTitle = "欢迎光临";
      
   pairLabel = "两";
   buyDetailTabs = new String[]{"详细信息", "购买物品"};
   itemOptions = buyDetailTabs;
    buyResultMessages = new String[]{"购买成功", "您的银两不足", "该物品数量已满"};
   messages = buyResultMessages;
     storeActive = true;
   shopRowLimit = 3;
    cfgCe = 0;
   cfgCf = 1;
    gridTable = new int[][]{{610917, 3211233, 628153, 680055}, { 1583968, 262921}, {16713993, 15073280, 54015, 43263}};
      
    advancePending = false;
     hintWidth = 0;
     logoKey = "LOGO";
      
    playerTitle = "B请您到R“商店”B购买R“通灵玉”B然后交给我。";
         
     animStep = 10;
   flagAg2 = false;
    extraLevel = 0;
      redFlash = false;
       
    flagW2 = false;
        
   flagAh2 = false;
 cfgCg = 61;
        
        this.midlet = midlet;
        // The renderer must exist before loadGraphics() runs further down, because loadGraphics()
        // reads its graphics object into the static graphics field.
        this.renderer = new KeyInput(midlet);
		// Other code can reach the running screen through this static reference, which points at
		// the most recently constructed GameScreen.
		this.instance = this;
		// levelXs, levelYs and levelIds share the same length of 8, so one index addresses a
		// matching entry in all three.
		this.levelXs = new int[8];
        this.levelYs = new int[8];
        this.levelIds = new int[8];
        this.flags = new boolean[3];
       int i=0;
		this.pressed = new boolean[4];
        while( i< 4 )
        {
            this.pressed[ i++ ] = false;
        }
        // This has to come after renderer is assigned; run() draws through the static graphics
        // field set here.
        loadGraphics();
      this.  dataStore =  new   MessageTarget();
        appVersion = 1;
		GameData.init();
		GameConfig.load("/r.bin");
    }

    /**
     * Shares the renderer's Graphics through a static field so drawing code can use it without
     * going through renderer.
     */
    private void loadGraphics() {
        GameScreen.graphics = GameScreen.renderer.buffer;
    }
	

    /**
     * Main loop. It runs until archiveValid turns false, then destroys the MIDlet and clears
     * MainMidlet.app, so clearing archiveValid is the way to end the application.
     */
    public void run() {
        while (archiveValid) {
            // While suspended, no frame is updated or drawn and counter does not advance; the loop
            // only refreshes, polls keys and yields.
            if (suspended) {
                GameData.stopMusic();
                renderer.flush();
                // Only a key mask of exactly 8192 resumes play. Music is restarted first if it is
                // enabled, and the normal frame branch runs on the next pass.
                if (KeyInput.keyMask == 8192) {
                    if (GameData.musicOn) {
                        GameData.playTrack(GameData.musicTrack);
                    } else {
                        GameData.stopMusic();
                    }
                    suspended = false;
                }
                // Yields instead of sleeping so the suspended loop stays cheap but still answers
                // the resume key quickly.
                Thread.yield();
            } else {
                if (GameData.musicOn) {
                    GameData.playTrack(GameData.musicTrack);
                } else {
                    GameData.stopMusic();
                }
                // Each frame gets a 70 ms deadline, which gives at most about 14 frames per
                // second. For example, if updating and flushing take 30 ms, the wait loop below
                // yields for the remaining 40 ms. A frame that runs past 70 ms starts the next one
                // immediately without catching up.
                long timeLeft = System.currentTimeMillis() + 70;
                graphics.setFont(KeyInput.font);
                updateScene();
                // In state 12 the frame is updated but renderer.flush() is skipped.
                if (gameState != 12) {
                    renderer.flush();
                }
                // Busy-waits with Thread.yield() until the deadline passes, so the frame rate
                // depends on the system clock.
                while (timeLeft > System.currentTimeMillis()) {
                    Thread.yield();
                }
                // counter counts frames spent in the current state, and changeState() resets it to
                // 0.
                ++counter;
            }
        }
        // Reached only after archiveValid becomes false, so the application shuts down from this
        // thread.
        MainMidlet.app.destroyApp(true);
        MainMidlet.app = null;
    }

    /**
     * Switches to a new state. As this method uses them, gameState holds the current state and
     * previousState holds the previous one.
     */
    public void changeState(int state) {
        // Asking for state 17 while already in 17 first restores the saved previous state. That
        // state then becomes previousState below, so leaving 17 and re-entering it does not overwrite
        // the state to return to with 17 itself.
        if (state == 17 && gameState == 17) {
            gameState = previousState;
        }
        // The current state is saved before being replaced. Entering a state twice in a row sets
        // the previous state equal to the current one, except for 17, which is handled above.
        previousState = gameState;
        gameState = state;
        // Every transition restarts the frame counter, including a transition into the same state.
        counter = 0;
        switch (state) {
            case 1:
            case 2:
            case 20:
                // States 1, 2 and 20 show one entry picked at random from GameData.loadingTips, and
                // that list must not be empty for the index to be valid.
                loadingText = GameData.loadingTips[GameData.randomInt(0, GameData.loadingTips.length - 1)];
                break;
            case 3:
                // Entering state 3 updates the tile type of every sprite in canvasHost, switches
                // to track 0 and drops levelNames.
                for (int i = 0; i < canvasHost.sprites.length; i++) {
                    canvasHost.sprites[i].updateLayer();
                }
                GameData.playTrack(0);
                levelNames = null;
                break;
            case 9:
                Sprite player = Sprite.player;
                player.dx = 0;
                player.dy = 0;
                // The player is stopped and given the standing frame animState % 4, which is 0
                // to 3 for a non-negative animState. The false argument is passed through
                // unchanged.
                player.setFrame(player.animState % 4, false);
                break;
            case 18:
                // State 18 starts with a 10-step delay counter.
                delayCounter = 10;
                break;
            case 21:
                // Slot labels are rebuilt each time state 21 is entered, so they reflect the
                // current save data.
                loadSlotLabels();
                break;
        }
    }


    public static String upgradeTitle = "装备升级";
    public static String costText = "升级需花费1000元";
    public static Graphics graphics;
    public static Menu tileMap;
    private Profile canvasHost;
    public int shownActor;
    private Animation[] itemSlots;
    private Hero[] heroes;
    public Group player;
    private BattleScreen battleScreen;
    private EntryDef[] skillList;
    private GoodsDef[] itemPool;
    private Dialog[] skillPool;
    public int encounterTroopId = 0;
    public static boolean archiveValid = true;
    private static int counter = 0;
    public static int gameState = 0;
    public static int previousState = 1;
    public static boolean flagL = false;
    public static String loadingText = "";
    public static String expMessage = null;
    public static boolean expMessageShown = false;
    public static int expMessageTimer = 0;
    public static boolean dirty3 = false;
    private DataInputStream dataReader;
    String[] resourceNames;
    public static boolean darkened = false;
    private int titleMenuState;
    public Image[] storyImages;
    private static Hero[] cardList;

    /**
     * Indexed by a level's sheet number minus one (see battle loading step 5).
     */
    public static String[] dataFiles = new String[]{
            "/us_zddt1.bins",
            "/us_zddt2.bins",
            "/us_zddt3.bins"
    };



    public static int lastCommand = -1;

    public static int[] tableA = null;
    public static int[] tableB = null;
    public static int[] tableC = null;
    public static int[] offsets = null;


    public static String[] itemNames = null;
    public static String[] equipNames = null;
    public static String[] skillNames = null;



    public static int cursor = 0;
    public static int delay = 0;

    public static int squareOffsetY = 3;
    public static int colorIndexC = 5;

    public static boolean blackout = false;
    public static int buyMode = 0;
    public static boolean bossMode = false;

    private String message4;
    private int messageColor;
    public static short jadeCount = 0;


    public static SpriteSheet jadeIconSheet;



    public static int jadeIconFrame = 0;

    public static int bonusE = 0;

    /**
     * Added as experience to each eligible party member when a battle ends with weapon type 2.
     */
    public static int expReward = 50;

    public static int bonusF = 0;
    public static boolean bossActive = false;
    public static boolean bossPending = false;
    public boolean flagW2;

    public static Image coverImage;
    public static Image softKeyImage;
    public static Image centerEmblem;

    public static Image panelImage;

    public static Image spotlightImage;

    public static Image tabStripImage;
    public static Image imgI;

    public static Image badgeImage;
    public static Image digitImage;
    public static Image[] avatarImages;

    public static Image hmImage;
    public static Image fileImageE;
    public static Image imgQ;
    public static Image bgImageA;
    public static Image bgImageB;
    public static Image bgImageC;
    public static Image barImage;
    public static Image loadingBarImage;
    public static Image imgAe;

    public static Image hudLeftImage;
    public static Image hudRightImage;
    public static Image transformBarImage;
    public static int avatarCount = 3;

    private void updateScene() {
        if (gameState != 12) {
            // State 12 skips both beginFrame and endFrame.
            renderer.beginFrame();
        }
        switch (gameState) {

            case 0:
                showTitleSplash();
                break;
            case 1:
                storyImages = null;
                storyCaptions = null;
                runStartupStep(counter);
                break;
            case 2:
                Sprite.weaponType = 0;
                bossPending = false;
                runLevelLoadStep(level, counter);
                break;
            case 3:
                storeActive = true;
                if (coverImage != null) {
                    coverImage = null;
                }
                tileMap.update(true);
                tileMap.drawTiles();
                if (darkened) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                }
                if (guideVisible || transformMenuOpen) {


                    canvasHost.drawActiveSprites(false);


                    drawGuide(graphics);


                    drawTransform(graphics);

                    drawMessageBanner();
                    if (digitImage == null) {
                        digitImage = GameData.loadImage("/us_15.bins");
                    }

                    // If loading fails, jadeIconSheet stays null and the load is retried on every
                    // frame. Painting is guarded by the null check below.
                    if (jadeIconSheet == null) {
                        try {
                            jadeIconSheet = new SpriteSheet("/us_64", 0, true);
                        } catch (Exception ex) {
                            System.out.println("加载LOAD错误");
                        }
                    }
                    if (jadeIconSheet != null) {
                        // jadeIconFrame cycles 0..frames.length-1 and wraps back to 0, one frame per
                        // tick.
                        if (jadeIconFrame < jadeIconSheet.frames.length - 1) {
                            jadeIconFrame++;
                        } else {
                            jadeIconFrame = 0;
                        }
                        jadeIconSheet.paintFrame(renderer, 205, 3, false, false, jadeIconFrame);
                    }
                    drawRightDigits(graphics, "" + jadeCount, 233, 4, 0);
                } else {


                    // Map sprites are active only when the view is neither hidden nor flipped.
                    // Leftover sprites are cleared first unless a message is pending.
                    if (!isHidden) {
                        if (flipped) {
                            canvasHost.drawActiveSprites(false);
                        } else {
                            if (!expMessageShown) {
                                canvasHost.updateSprites();
                            }
                            canvasHost.drawActiveSprites(true);
                        }
                    } else {
                        canvasHost.drawActiveSprites(false);
                    }
                    drawBackdropFollow(graphics);
                    drawMessageBanner();
                    // While expMessageShown is set, expMessage is shown and key handling is skipped. The
                    // message ends after 20 frames or at the first key press.
                    if (!expMessageShown) {
                        if (!isHidden) {
                            if (Sprite.encounterPending) {
                                // A pending sound switches to state 15 and leaves this state at
                                // once, skipping the HUD drawing below. endFrame still runs.
                                changeState(15);
                                Sprite.encounterPending = false;
                                break;
                            }
                            if (clearBackground) {
                                graphics.setColor(0xffffff);
                                graphics.fillRect(0, 0, 240, 320);
                            }

                            if (hudLeftImage == null) {
                                hudLeftImage = GameData.loadImage("/us_w.bins");
                                hudRightImage = GameData.loadImage("/us_m.bins");
                            }
                            graphics.drawImage(hudLeftImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
                            graphics.drawImage(hudRightImage, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);

                            if (bonusF > 0 && !bossMode) {
                                if (transformBarImage == null) {
                                    transformBarImage = GameData.loadImage("/us_66.bins");
                                }
                                graphics.drawImage(transformBarImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                                graphics.setColor(15241514);
                                graphics.fillRect(38, 21, coinCount2, 3);
                                // Once the bar reaches zero, the boss phase ends: the weapon
                                // resets, bossActive is set, and every type 2 and type 3 sprite is
                                // reactivated.
                                if (bossPending) {
                                    // drain the bar one step every nine frames
                                    if (coinCount2 > 0) {
                                        if (transformDrainDelay > 0) {
                                            transformDrainDelay--;
                                        } else {
                                            transformDrainDelay = 8;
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
                        if (expMessageTimer < 20) {
                            expMessageTimer++;
                            drawMessage(graphics, expMessage, 16777215);
                            if (renderer.anyKeyPressed()) {
                                expMessageTimer = 0;
                                expMessageShown = false;
                            }
                        } else {
                            expMessageTimer = 0;
                            expMessageShown = false;
                        }
                    }

                    if (blackout) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                    }
                    if (digitImage == null) {
                        digitImage = GameData.loadImage("/us_15.bins");
                    }

                    if (jadeIconSheet == null) {
                        try {
                            jadeIconSheet = new SpriteSheet("/us_64", 0, true);
                        } catch (Exception ex) {
                            System.out.println("加载LOAD错误");
                        }
                    }
                    if (jadeIconSheet != null) {
                        if (jadeIconFrame < jadeIconSheet.frames.length - 1) {
                            jadeIconFrame++;
                        } else {
                            jadeIconFrame = 0;
                        }
                        jadeIconSheet.paintFrame(renderer, 205, 3, false, false, jadeIconFrame);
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
                            // alive is set, but the threshold check runs either way.
                            if (this.player.members[i3].level < GameData.expTable.length - 1) {
                                if (this.player.members[i3].alive) {
                                    this.player.members[i3].exp += expReward;
                                }



                                // At most one level per member per pass. The surplus carries over:
                                // with a threshold of 100, 90 exp plus an expReward of 50 leaves 40
                                // and one new level.
                                if (this.player.members[i3].exp >= GameData.expTable[this.player.members[i3].level]) {
                                    Hero hero = (Hero) this.player.members[i3];
                                    this.player.members[i3].exp = this.player.members[i3].exp
                                            - GameData.expTable[this.player.members[i3].level];
                                    hero.addLevels(1);
                                    hero.refresh();

                                    // The skill table is read with the level after addLevels. An
                                    // entry of -1 means that level teaches no skill.
                                    if (GameData.levelSkills[i3][this.player.members[i3].level] != -1) {
                                        short skillId = (short) GameData.levelSkills[i3][this.player.members[i3].level];
                                        // The skill list is an exact-size array, so each new skill
                                        // copies it into one a slot longer and appends the id.
                                        short[] ids = new short[hero.skills.length + 1];


                                        GameData.copyArray(hero.skills, 0, ids, 0, hero.skills.length);
                                        ids[hero.skills.length] = skillId;
                                        hero.skills = ids;
                                    }
                                    // A member who levelled up skips the experience message. Only
                                    // members below the threshold set expMessage and expMessageShown, which
                                    // state 3 then shows.
                                    continue;
                                }
                                expMessage = "已获得" + expReward + "经验";
                                expMessageTimer = 0;
                                expMessageShown = true;
                            }
                        }
                        changeState(3);
                        return;
                    }
                }
                if (counter < 8) {

                    if (counter == 1) {

                        loadingText = GameData.loadingTips[GameData.randomInt(0, GameData.loadingTips.length - 1)];
                    }



                    drawPercentSlider(counter, 7);
                }

                // Battle loading runs one step per frame, keyed by counter. Step 1 drops the
                // map-screen images before the battle data is loaded. Step 9 reloads them.
                switch (counter) {
                    case 1:
                        softKeyImage = null;
                        hmImage = null;
                        barImage = null;
                        hudLeftImage = null;
                        hudRightImage = null;
                        coverImage = null;
                        fileImageE = null;
                        imgI = null;
                        avatarImages = null;
                        tabStripImage = null;
                        badgeImage = null;
                        imgQ = null;
                        fileImageE = null;
                        bgImageA = null;
                        centerEmblem = null;
                        bgImageB = null;
                        bgImageC = null;
                        jadeIconSheet = null;
                        imgI = null;
                        tileMap.drawTiles();
                        canvasHost.stopSprites();
                        GameData.musicTrack = 1;
                        GameData.setMusicTrack(1);
                        break;
                    case 2:
                        enemySide = new Context(encounterTroopId);

                        Animation.instances = loadRecords(GameData.collectIds(enemySide.recordIds, true));
                        break;
                    case 3:
                        for (int j = 0; j < enemySide.recordIds.length; ++j) {
                            enemySide.members[j] = (Animation) Animation.instances[enemySide.recordIds[j]].copy();
                        }
                        break;
                    case 5:
                        this.battleScreen = new BattleScreen(this, this.player, enemySide, 0, 0, 0, false, itemSlots, skillPool, itemPool);
                        // levelSheetIds holds 1-based sheet numbers, so 1..3 map to
                        // dataFiles[0..2]. Any other value overflows the array. lastCommand keeps
                        // the same 0-based index.
                        dataFileName = dataFiles[GameData.levelSheetIds[this.level] - 1];


                        lastCommand = GameData.levelSheetIds[this.level] - 1;

                        this.battleScreen.sceneImage = GameData.loadBinImage(0, dataFileName);
                        break;
                    case 6:
                        this.battleScreen.prepare();
                        break;
                    case 7:
                        this.battleScreen.loadImages();
                        this.battleScreen.begin();
                        break;

                    case 8:

                        this.releaseLoadingBar();
                        this.battleScreen.runLoop();
                        break;

                    case 9:

                        int result = this.battleScreen.battleResult;

                        this.battleScreen = null;

                        this.enemySide = null;



                        // barImage stands in for the whole image set dropped in step 1. If it is
                        // already loaded, none of the others are reloaded either.
                        if (barImage == null) {


                            hmImage = GameData.loadImage("/us_hm.bins");
                            softKeyImage = GameData.loadImage("/us_34.bins");
                            barImage = GameData.loadImage("/us_17.bins");

                            hudLeftImage = GameData.loadImage("/us_w.bins");
                            hudRightImage = GameData.loadImage("/us_m.bins");
                            coverImage = GameData.loadImage("/us_50.bins");
                            fileImageE = GameData.loadImage("/us_16.bins");
                            imgQ = GameData.loadImage("/us_wz.bins");
                            imgI = GameData.loadImage("/us_06.bins");
                            // Three slots are filled below, so avatarCount must be at least 3.
                            avatarImages = new Image[avatarCount];
                            avatarImages[0] = GameData.loadImage("/us_11.bins");
                            avatarImages[1] = GameData.loadImage("/us_12.bins");
                            avatarImages[2] = GameData.loadImage("/us_13.bins");
                            tabStripImage = GameData.loadImage("/us_04.bins");
                            badgeImage = GameData.loadImage("/us_57.bins");

                            bgImageA = GameData.loadImage("/us_20.bins");
                            centerEmblem = GameData.loadImage("/us_bj.bins");
                            bgImageB = GameData.loadImage("/us_07.bins");
                            bgImageC = GameData.loadImage("/us_08.bins");
                            try {
                                jadeIconSheet = new SpriteSheet("/us_64", 0, true);
                            } catch (Exception ex) {
                                System.out.println("加载LOAD错误");
                            }
                        }
                        tileMap.showPage(true);
                        this.canvasHost.resetView();
                        BattleScreen.decorSheetA = null;
                        BattleScreen.decorSheetB = null;
                        BattleScreen.decorFrameA = 0;
                        BattleScreen.decorFrameB = 0;
                        // A result of 1 sends play to state 1. Any other result returns to the map
                        // in state 3, with the mode picked from the level.
                        if (result == 1) {


                            GameData.musicTrack = 1;


                            changeState(1);
                            break;
                        }
                        // && binds tighter than ||, so this reads as (19..29 inclusive) or exactly
                        // 44.
                        if (this.level >= 19 && this.level <= 29 || this.level == 44) {
                            GameData.musicTrack = 2;
                        } else {
                            GameData.musicTrack = 0;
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

                updateState();
                if (!blackout && !screenCovered) {


                    drawMessageBanner();
                }


                // If updateState leaves the state at 3 while cursor is 27, state 9 is forced
                // instead.
                if (cursor == 27 && gameState == 3) {
                    gameState = 9;
                }
                if (blackout) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                }
                if (digitImage == null) {
                    digitImage = GameData.loadImage("/us_15.bins");
                }

                if (jadeIconSheet == null) {
                    try {
                        jadeIconSheet = new SpriteSheet("/us_64", 0, true);
                    } catch (Exception ex) {
                        System.out.println("加载LOAD错误");
                    }
                }
                if (jadeIconSheet != null) {
                    if (jadeIconFrame < jadeIconSheet.frames.length - 1) {
                        jadeIconFrame++;
                    } else {
                        jadeIconFrame = 0;
                    }
                    jadeIconSheet.paintFrame(renderer, 205, 3, false, false, jadeIconFrame);
                }
                drawRightDigits(graphics, "" + jadeCount, 233, 4, 0);
                break;

            case 13:
                GameData.musicTrack = 1;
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
                        if (Sprite.encounterSpriteIndex != -1) {
                            canvasHost.sprites[Sprite.encounterSpriteIndex].moving = false;
                        }

                        changeState(5);
                        break;
                }
                break;

            case 17:
                // previousState holds the state to return to. It also picks what is drawn under the
                // message: the map for 3, the menu for 13.
                if (previousState == 3) {
                    tileMap.update(true);
                    render(true);
                } else if (previousState == 13) {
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
                        .hasInput()) {
                    changeState(previousState);
                    break;
                }
                drawMessage(graphics, message4, messageColor);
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
        if (gameState != 12) {
            renderer.endFrame();
        }

        // Red flash driven by effectCounter as a frame countdown: even values fill the screen red,
        // odd values redraw the scene. For effectCounter = 4 the frames go red, scene, red, scene,
        // and at 0 the flag clears. effectCounter is still decremented on that frame, so it ends
        // at -1.
        if (redFlash) {
            graphics.setColor(0xFF0000);
            if (effectCounter > 0) {
                if (effectCounter % 2 == 0) {
                    graphics.fillRect(0, 0, 240, 320);
                } else {
                    render(false);
                }
            } else {
                redFlash = false;
            }
            effectCounter--;
        }
    }

    /**
     * Spotlight effect: the scene is blacked out everywhere except a spotlightImage-sized window
     * centred on the player. The offsets cancel to x = player.x - scrollX - w/2 and y = player.y -
     * scrollY - 16 - h/2. With a 100x80 image that is 50 left and 56 above. On the frame that loads
     * spotlightImage, nothing is drawn.
     */
    public void drawBackdropFollow(Graphics graphics) {

        if (spotlightOn) {
            if (spotlightImage == null) {
                spotlightImage = GameData.loadImage("/us_u_back.bins");
            } else {
                int x = Sprite.player.x - tileMap.scrollX - 7 + (7 - spotlightImage.getWidth() / 2);
                int y = Sprite.player.y - tileMap.scrollY - 31 + (15 - spotlightImage.getHeight() / 2);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, y);
                graphics.fillRect(0, y, x, 320);
                graphics.fillRect(x + spotlightImage.getWidth(), y, 240, 320);
                graphics.fillRect(x, y + spotlightImage.getHeight(), spotlightImage.getWidth(), 320);
                graphics.fillRect(0, y + spotlightImage.getHeight(), 240, 320);
                graphics.drawImage(spotlightImage, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * spotlightOn is true only when the current level appears in readyLevels. It turns on the spotlight
     * in drawBackdropFollow.
     */
    public void checkSpotlight() {

        spotlightOn = false;
        for (int i = 0; i < GameData.readyLevels.length; i++) {
            if (level == GameData.readyLevels[i]) {
                spotlightOn = true;
                break;
            }
        }
    }

    private static void invalidateArchive() {
        archiveValid = false;
    }

    private void drawMessageBanner() {
        if (this.bannerVisible) {
            // bannerTimer counts down the frames the banner stays up. It hides once the count reaches
            // 0.
            this.bannerTimer--;
            drawImageBox(graphics, panelImage, 15, 146, 210, 28);
            graphics.setColor(0);
            // Subtraction binds before >>, so this centres the text: (240 - 100) >> 1 = 70 for a
            // 100-pixel string. The same applies vertically on 320.
            drawText(graphics, this.bannerText, 240 - graphics.getFont().stringWidth(this.bannerText) >> 1, 320 - graphics.getFont().getHeight() >> 1, 20);
            if (this.bannerTimer <= 0) {
                this.bannerVisible = false;
            }

        }
    }

    /**
     * Startup runs one step per call, keyed by state, with the slider out of 11. Any exception is
     * swallowed, so a failed step leaves its fields as they were and loading goes on.
     */
    private void runStartupStep(int state) {
        this.drawPercentSlider(state, 11);
        try {
            switch (state) {

                case 1:
                    if (this.firstStartup) {
                        this.loadResourceNames();
                    }
                    break;
                case 2:
                    this.saveProfile();
                    this.openMenu();
                    break;
                case 3:
                    this.flushProfile();
                    this.promptSoftKeyImage = null;
                    GameData.gcAndSleep(200);
                    break;
                case 4:
                    if (this.firstStartup) {
                        // The Menu must be built before the Profile, which takes it in its
                        // constructor.
                        tileMap = new Menu(renderer, this.resourceNames);
                        canvasHost = new Profile(tileMap, this.resourceNames);
                    }
                    break;
                case 5:
                    if (this.firstStartup) {
                        this.heroes = null;

                        this.heroes = this.loadHeroes();
                        this.itemPool = null;
                        this.itemPool = this.loadItems();
                        GameData.gcAndSleep(50);
                    }
                    break;
                case 6:
                    if (this.firstStartup) {
                        this.skillList = null;

                        this.skillList = this.loadEquipment();
                        this.skillPool = null;
                        this.skillPool = this.loadSkillDefs();
                        GameData.gcAndSleep(50);
                    }
                    break;
                case 7:
                    if (this.firstStartup) {
                        offsets = readIntTable("/md2");
                    }
                    break;
                case 8:
                    if (this.firstStartup) {
                        // "/ot".getClass() is String.class. The absolute path reads the resource
                        // from the root of the application jar. The loaders below open their
                        // resources the same way.
                        this.dataReader = new DataInputStream("/ot".getClass().getResourceAsStream("/ot"));
                        this.player = this.readParty(this.dataReader);
                        this.dataReader.close();
                        this.dataReader = null;
                        GameData.gcAndSleep(100);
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
                    // Clearing firstStartup makes later passes through steps 1 and 4-8 skip reloading.
                    this.firstStartup = false;
                    changeState(13);

                    this.titleMenuState = 1;
                    this.releaseLoadingBar();
                    break;
            }
        } catch (Exception ex) {
        }
    }

    private void openMenu() {
        if (tileMap != null) {
            tileMap.visible = true;
            tileMap.setOpen(true);
        }
    }

    private Group readParty(DataInputStream stream) {
        this.player = new Group();
        this.player.read(stream);
        return this.player;
    }

    /**
     * The resource begins with a short record count, followed by that many hero records read in
     * order.
     */
    private Hero[] loadHeroes() {
        DataInputStream dataInputStream = new DataInputStream("/md1".getClass().getResourceAsStream("/md1"));
        Hero.roster = null;
        try {
            Hero.roster = new Hero[dataInputStream.readShort()];
        } catch (IOException e) {
        }
        for (int i = 0; i < Hero.roster.length; i++) {
            Hero.roster[i] = new Hero();
            Hero.roster[i].read(dataInputStream);
        }
        try {
            dataInputStream.close();
        } catch (IOException e) {
        }
        dataInputStream = null;
        return Hero.roster;
    }

    private GoodsDef[] loadItems() {
        DataInputStream stream = new DataInputStream("/it".getClass().getResourceAsStream("/it"));
        short num = 0;
        try {
            // If the count cannot be read, num stays 0 and both arrays are empty. itemNames[i]
            // holds the name of GoodsDef.list[i].
            num = stream.readShort();
        } catch (IOException e) {
        }
        itemNames = null;
        itemNames = new String[num];
        GoodsDef.list = new GoodsDef[num];
        for (int i = 0; i < GoodsDef.list.length; i++) {
            GoodsDef.list[i] = new GoodsDef();
            GoodsDef.list[i].read(stream);
            itemNames[i] = GoodsDef.list[i].name;
        }
        try {
            stream.close();
        } catch (IOException e) {
        }
        stream = null;
        tableA = readIntTable("/id");
        return GoodsDef.list;
    }

    private EntryDef[] loadEquipment() {
        DataInputStream stream = new DataInputStream("/ad".getClass().getResourceAsStream("/ad"));
        short num = 0;
        try {
            num = stream.readShort();
        } catch (IOException e) {
        }
        // equipNames stays parallel to EntryDef.list by index.
        equipNames = new String[num];
        EntryDef.list = new EntryDef[num];
        for (int i = 0; i < EntryDef.list.length; i++) {
            EntryDef.list[i] = new EntryDef();
            EntryDef.list[i].read(stream);
            equipNames[i] = EntryDef.list[i].name;
        }
        try {
            stream.close();
        } catch (IOException e) {
        }
        stream = null;
        tableB = readIntTable("/ad1");
        return EntryDef.list;
    }

    private Dialog[] loadSkillDefs() {
        DataInputStream stream = new DataInputStream("/sd".getClass().getResourceAsStream("/sd"));
        short num = 0;
        try {
            num = stream.readShort();
        } catch (IOException e) {
        }
        // skillNames stays parallel to Dialog.table by index.
        skillNames = new String[num];
        Dialog.table = new Dialog[num];
        for (int i = 0; i < Dialog.table.length; i++) {
            Dialog.table[i] = new Dialog();
            Dialog.table[i].read(stream);
            skillNames[i] = Dialog.table[i].name;
        }
        try {
            stream.close();
        } catch (IOException e) {
        }
        stream = null;
        tableC = readIntTable("/sd1");
        return Dialog.table;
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

    private void loadLoadingBar() {
        if (loadingBarImage == null || imgAe == null) {
            loadingBarImage = GameData.loadImage("/us_26.bins");
        }
    }

    /**
     * Dropping both references lets the images be collected. This is called before the battle loop
     * and at the end of startup.
     */
    private void releaseLoadingBar() {
        loadingBarImage = null;
        imgAe = null;
    }

    /**
     * 游戏主画面类 - 管理菜单系统、场景显示、音乐开关等
     * 实现Runnable接口
     *
     * 【菜单状态说明】
     * 1 - 标题画面（任意键继续）
     * 2 - 主菜单（光标选择菜单项）
     * 3 - 帮助画面（scrollOffset用于滚动）
     * 4 - 关于画面
     */
    public static boolean checkpointSaved = false;
    public static int currentSlot = 0;
    public static boolean exitRequested2 = false;
    public boolean flagQ;
    public boolean flagS;
    public static int selectedIndex = 0;

    public static SpriteSheet cursorSheet;
    public static Image background; //背景
    public static Image backButton; //返回按钮

    /**
     * Draws the loading screen with a bar for step index out of total. The image holds two strips
     * stacked vertically: the bottom half is the empty track and the top half is the fill.
     */
    private void drawPercentSlider(int index, int total) {
        graphics.setColor(0x101010); // 深灰色背景
        graphics.fillRect(0, 0, 240, 320);


        loadLoadingBar();
        // Shift binds looser than plus, so this is the bottom edge of the centred image plus 10;
        // with a 40 px tall image the text sits at y = 190.
        int textY = (320 + loadingBarImage.getHeight() >> 1) + 10;
        if (loadingText != null) {
            graphics.setColor(0xFFFFFF);
            drawText(graphics, loadingText, 240 >> 1, textY, 18);
        }

        int X = (240 >> 1) - (loadingBarImage.getWidth() >> 1);
        int Y = (320 >> 1) - (loadingBarImage.getHeight() >> 1);
        int fillWidth = 0;
        fillWidth = loadingBarImage.getWidth();
        fillWidth = loadingBarImage.getHeight() / 2;


        fillWidth = loadingBarImage.getWidth() * index / total;
        if (index >= total) {
            fillWidth = loadingBarImage.getWidth();
        }
        int centerX = (240 - loadingBarImage.getWidth()) >> 1;
        // Only half the image height is centred, because only one strip is drawn at a time.
        int centerY = (320 - loadingBarImage.getHeight() / 2) >> 1;
        drawImageAligned(graphics, loadingBarImage, 0, loadingBarImage.getHeight() / 2, loadingBarImage.getWidth(), loadingBarImage.getHeight() / 2, 0, centerX, centerY, 20);
        // The fill strip is clipped to fillWidth, index / total of the bar.
        graphics.setClip(centerX, centerY, fillWidth, loadingBarImage.getHeight() / 2);
        drawImageAligned(graphics, loadingBarImage, 0, 0, loadingBarImage.getWidth(), loadingBarImage.getHeight() / 2, 0, centerX, centerY, 20);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xFFFFFF);
        // The label is (index - 1) * 10, so index 3 shows "20%". Shift binds looser than minus, so
        // x is (240 - text width) / 2, which centres the text.
        graphics.drawString("" + ((index - 1) * 10) + "%", 240
                - graphics.getFont().stringWidth("" + ((index - 1) * 10) + "%")
                >> 1, centerY + loadingBarImage.getHeight() / 2, 0);
    }


    /**
     * Resource "/z" holds a short count followed by that many UTF strings. If reading fails, the
     * trace is printed and resourceNames may be null or only partly filled.
     */
    private void loadResourceNames() {
        try {
            DataInputStream stream = new DataInputStream("/z".getClass().getResourceAsStream("/z"));
            int count = stream.readShort();
            resourceNames = new String[count];
            for (int i = 0; i < count; i++) {
                resourceNames[i] = stream.readUTF();
            }
            stream.close();
            stream = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One loading step. The bar is drawn before the step runs, so each step appears on screen
     * first. Any exception is printed and swallowed, so later steps still run.
     */
    private void runLevelLoadStep(int mapId, int step) {
        drawPercentSlider(step, 11);
        try {
            switch (step) {
                case 2:
                    // startChoice is 0 after startNewGame (new game) and 1 after startLoadedGame (load
                    // save).
                    if (startChoice == 0) {
                        resetGame();
                        for (int i = 0; i < GameData.specialMaps.length; i++) {
                            if (level == GameData.specialMaps[i]) {
                                blackout = true;
                                break;
                            }
                        }
                    } else if (startChoice == 1) {
                        loadSlot(saveSlotCursor);
                        // saveSlotCursor 5 is set by the continue path in handleMainInput. It is
                        // consumed once here and then reset to 1.
                        if (saveSlotCursor == 5) {
                            saveSlotCursor = 1;
                            checkpointSaved = false;
                        }
                    }
                    break;
                case 3:
                    canvasHost.release();
                    canvasHost.save();
                    collectGarbage();
                    break;
                case 1:
                    releaseExtraImages();
                    break;
                case 4:
                    tileMap.clear(true);
                    collectGarbage();
                    break;
                case 5:
                    tileMap.load("/m", mapId);
                    collectGarbage();
                    break;
                case 6:
                    tileMap.setOpen(true);
                    collectGarbage();
                    break;
                case 7:
                    // "/a" is loaded with the current firstActorLoad value before the flag is cleared.
                    // Reversing these two lines would always pass false.
                    canvasHost.loadSheetTable("/a", firstActorLoad);
                    firstActorLoad = false;
                    canvasHost.loadEvents("/s", mapId);
                    collectGarbage();
                    break;
                case 11:
                    changeState(3);
                    loadSceneData();
                    changeState(GameData.stateTable[mapId]);
                    if (flagF2) {
                        Sprite.player.x = GameData.returnX;
                        Sprite.player.y = GameData.returnY;
                        flagF2 = false;
                    }
                    break;
               case 8:
                    Sprite.player.setFrame(Sprite.player.animState % 8, false);
                    Sprite.player.layer = 0;
                    Sprite.followMode = 0;
                    break;
               case 9:

                   canvasHost.initActors();
                   canvasHost.initEvents();
                   Sprite.player.updateLayer();
                   applySelection();
                   if (startChoice == 1)//读档
                   {
                       Sprite.player.x = savedPlayerX;
                       Sprite.player.y = savedPlayerY;                    
                   }
                   // -1 marks the new-game or load choice as used, so neither branch on startChoice
                   // runs again until the menu sets it.
                   startChoice = -1;
                   break ;   
                case 10:
                    // Levels 19 to 29 and level 44 use scene 2. All other levels use scene 0.
                    if ((level >= 19 && level <= 29) || level == 44) {
                        GameData.musicTrack = 2;
                    } else {
                        GameData.musicTrack = 0;
                    }
                    playLevelMusic();
                    break;

            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }

    }

    /**
     * Per-level setup once the map is in place: the spotlight flag and the view.
     */
    private void loadSceneData() {
        checkSpotlight();
        canvasHost.resetView();
    }

    /**
     * Starts the music track chosen in GameData.musicTrack for the level.
     */
    private void playLevelMusic() {
        GameData.playTrack(GameData.musicTrack);
    }
//按编号排序队伍成员，首位设为当前角色，其余依次跟随
private void applySelection() {
    if (GameData.contains(canvasHost.mapId, GameData.fixedPartyMaps)) {
       return;
    }
    Sprite previous = null;
    short[] ids = new short[player.memberCount];
    GameData.copyArray(player.recordIds, 0, ids, 0, ids.length);
        for (int i = 0; i < player.memberCount - 1; i++) {
            for (int j = i + 1; j < player.memberCount; j++) {
                if (ids[i] > ids[j]) {
                    short tmp = ids[i];
                    ids[i] = ids[j];
                    ids[j] = tmp;
                }
            }
        }
        for (int i = 0; i < ids.length; i++) {
            if (i == 0) {
                Sprite.player = Sprite.heroSprites[ids[i]];
                previous = Sprite.player;
            }
            else {
                Sprite.heroSprites[ids[i]].followTarget(previous);
                previous = Sprite.heroSprites[ids[i]];
            }          
            previous.active = true;
        }
        Sprite.player.target = null;
     // cardList follows the party's member order, not the sorted slot order.
     cardList = new Hero[player.memberCount];
     for (int i = 0; i < player.memberCount; i++) {
            cardList[i] = (Hero) player.members[i];
     }

}
/**
 * newIndex becomes the controlled sprite. oldIndex is set to follow it and is then deactivated.
 */
private void restoreSelection(int oldIndex, int newIndex) {
    if (GameData.contains(canvasHost.mapId, GameData.fixedPartyMaps)) {
       return;
    }
    Sprite leader = null;
    short[] ids = new short[player.memberCount];
    GameData.copyArray(player.recordIds, 0, ids, 0, ids.length);
            Sprite.player = Sprite.heroSprites[newIndex];
            leader = Sprite.player;
            Sprite.heroSprites[oldIndex].followTarget(leader);
            
            Sprite.heroSprites[oldIndex].active = false;
            Sprite.player.target = null;
        cardList = new Hero[player.memberCount];
        for (int i = 0; i < player.memberCount; i++) {
            cardList[i] = (Hero) player.members[i];
        }
}
/**
 * Like applySelection, but the sorted entry at currentSlot leads, and the others follow in a chain
 * that skips it. currentSlot must be below player.memberCount. Example: sorted {0,2,3} with currentSlot 1
 * gives leader 2, then 0 follows 2, then 3 follows 0.
 */
private void sortAndApplySelection() {
    if (GameData.contains(canvasHost.mapId, GameData.fixedPartyMaps)) {
       return;
    }
    Sprite previous = null;
    short[] ids = new short[player.memberCount];
    GameData.copyArray(player.recordIds, 0, ids, 0, ids.length);
        for (int i = 0; i < player.memberCount - 1; i++) {
            for (int j = i + 1; j < player.memberCount; j++) {
                if (ids[i] > ids[j]) {
                    short tmp = ids[i];
                    ids[i] = ids[j];
                    ids[j] = tmp;
                }
            }
        }   
        Sprite.player = Sprite.heroSprites[ids[currentSlot]];
        previous = Sprite.player;
        previous.active = true;
        for (int i = 0; i < ids.length; i++) {
           if (i != currentSlot) {
                Sprite.heroSprites[ids[i]].followTarget(previous);
                previous = Sprite.heroSprites[ids[i]];
            }          
            previous.active = true;
        }
        Sprite.player.target = null;
     cardList = new Hero[player.memberCount];
     for (int i = 0; i < player.memberCount; i++) {
            cardList[i] = (Hero) player.members[i];
     }

}


    /**
     * The 200 ms pause gives the collector time between loading steps. An InterruptedException
     * goes to runLevelLoadStep's catch block.
     */
    private void collectGarbage() throws InterruptedException {
        System.gc();
        Thread.sleep(200);
    }

    
    private void reset() {
    }

    // 菜单画面：清屏后绘制并更新当前菜单状态
    private void renderFrame() {
            Graphics g = renderer.buffer;
            g.setColor(0x000000);

        g.fillRect(0, 0, 240, 320);
        renderMenu(g);
        updateMenu();
    }

    public int savedPlayerX; //读档时恢复的角色X坐标
    public int savedPlayerY; //读档时恢复的角色Y坐标
    public static int idleTimer = 0;
    int windowWidth;
    public static final byte SEQUENCE_FALLBACK_ROLE_ORDER_2[] = new byte[]{0,1,2,3,4};
    public static Image titleImage;

    /**
     * Prepares a new game. startChoice 0 selects the reset branch of runLevelLoadStep.
     */
    private void startNewGame() {
        startChoice = 0;
        changeState(2);
        helpPageLines = null;
        infoPageLines = null;
        darkened = false;
        jadeCount = 0;
        randomEncountersOn = true;
    }

    /**
     * Prepares loading a save. startChoice 1 selects the load branch and restores
     * savedPlayerX/savedPlayerY.
     */
    private void startLoadedGame() {
        startChoice = 1;
        changeState(2);
        overlaySprite = null;
        cursorSheet = null;
        helpPageLines = null;
        infoPageLines = null;
    }

    public static boolean flagF2 = false;
    public static boolean exitRequested = false;

    private void updateMenu() {
        switch (titleMenuState) {//不同值对应的菜单功能
            case 1:
                updateTitleScreen();//主菜单，检测是否确定了操作
               break;
            case 2:
                handleMainInput();//按钮输入，来确定更多菜单
                break;
            case 3:
                updateScroll();
                break;
            case 4:
                updateInfo();
                break;
            case 5:
                updateQuit();
                break;
            default:
                break;
        }
    }

    private void renderMenu(Graphics g) {
        switch (titleMenuState) {//不同值对应的菜单功能
            case 1:
                drawTitleScreen(g);//主菜单的图像显示
                break;
            case 2:
                drawTitleMenu(g);//外部游戏界面显示
                break;
            case 3:
                drawHelp(g);//帮助界面
                break;
            case 4:
               drawInfo(g);//游戏信息界面
                break;
            case 5:
                drawBlank(g);
                break;
        default:
            break;
        }
    }

  public static int listMode = 0;
  public static int dialogMode = 0;
    public static boolean randomEncountersOn = true;

  public static Image frame;
    public static final short MENU_CURSOR_FRAMES[] = new short[]{0,1,2,3,4};

    private void setMenuState(int state) {
        titleMenuState = state;
        loadMenuText(state);
    }

    /**
     * When the text fits in 8 lines or fewer, the limit stays 15 and the text does not scroll.
     * Otherwise the limit is -(lines - 2) * 30; with 12 lines that is -300. Scrolling always
     * restarts at the 15 px top margin.
     */
    private void loadMenuText(int state) {
        String text;
        
        switch (state) {
            case 3:
               if (helpPageLines == null) {
                    text = "【操作说明】|方向键上（或2键）：菜单指令向上/角色向上移动|"
                            + "方向键下（或8键）：菜单指令向下/角色向下移动|方向键左（或4键）：菜单指令向左/角色向左移动|"
                            + "方向键右（或6键）：菜单指令向右/角色向右移动|方向键中（或5键）：确定/对话/开启宝箱|"
                            + "1键：角色变身|3键：剧情提示|左软键：确定/游戏中调出角色属性菜单|右软键：返回/打开随身商店";
                    helpPageLines = GameData.wrapText(text, 210);
                }
                if ((helpPageLines.length - 8) <= 0) {
                    scrollLimit = 15;
                } else {
                    scrollLimit = -(helpPageLines.length - 2) * 30;
                }
                scrollOffset = 15;
                break;
            case 4:
                 text = "《七剑天下》|　|示例游戏工作室|　|客服电话|　|000-00000000";
                if (infoPageLines == null) {
                    infoPageLines = GameData.wrapText(text, 210);
                }
                if ((infoPageLines.length - 8) <= 0) {
                    scrollLimit = 15;
                } else {
                    scrollLimit = -(infoPageLines.length - 2) * 30;
                }
                scrollOffset = 15;
                break;
            default:
                break;
        }
    }

    /**
     * On the first tap, the cursor sprite is built from "/us_28". If loading fails, only a message
     * is printed and the sprite keeps a null sheet.
     */
    private void updateTitleScreen() {
        if (KeyInput.anyKeyPressed()){
            if (cursorSheet == null) {
                try {
                    cursorSheet = new SpriteSheet("/us_28", 0, true);
                } catch (Exception exp) {System.out.println("加载LOAD错误");}
                overlaySprite = new Sprite();
                overlaySprite.active = false;
                overlaySprite.sheet = cursorSheet;
                cursorSheet = overlaySprite.sheet;
            }
            overlaySprite.setFrame(1, true);
            overlaySprite.prevX = (100);
            overlaySprite.x = (100);
            overlaySprite.prevY = (100);
            overlaySprite.y = (100);
            setMenuState(2);
        }
    }

    private void drawTitleScreen(Graphics g) {
        int overlayYShift = 0;
        int overlayX = 0;
        int bandY = 200;//图片Y的坐标
        int bandHeight = 80+40;
        drawImageAligned(g, background, 0, 0, background.getWidth(), background.getHeight(), 0, 0, 0, 20);
        pushClip(g, 0, 0, 240, 320);

        GameData.tickBackdrop();
        g.setColor(0xffffff);
        // The wave lines are drawn only on every fifth frame.
        waveTimer++;
        if (waveTimer >= 5) {
    		for(int i=0;i<GameData.waveOffsets.length-1;i++){
    			g.drawLine(GameData.waveOffsets[i], 10+i, GameData.waveOffsets[i+1],10+i);
    		}
            waveTimer = 0;
        }
        GameData.drawWavyBackdrop(g, background, false, 0.4f, 0, bandY, 240, bandHeight, 0, bandY);
        
        popClip(g);
        drawImageAligned(g, frame, 0, 0, frame.getWidth(), frame.getHeight(), 0, 80 + 40, 0, 20);
        drawImageAligned(g, titleImage, 0, 0, titleImage.getWidth(), titleImage.getHeight(), 0, overlayX, overlayYShift + 130, 20);
 
        // blinkTimer is compared before it is incremented. The prompt shows while the old value is
        // 0 to 5 and hides from 6 to 10, after which the timer goes back to 1. This gives a steady
        // cycle of 5 frames shown and 5 hidden.
        if (blinkTimer++ > 5) {
            if (blinkTimer > 10) {
                blinkTimer = 1;
            }
        } else {
            g.setColor(0xffffff);
            drawText(g, "任意键继续", 120, 64*3+2, 66 - 48);
        }
    }

    private void handleMainInput() {
        // This loop runs at most once; the breaks let only one key act per frame.
        while (true) {
            if (KeyInput.isHeld(64)) {//上
                overlaySprite.setFrame(0, true);
                idleTimer = 0;
                menuCursor--;
                // The cursor stays between 0 and 4, and never wraps around.
                menuCursor = wrapAround(menuCursor, 0, 4);
                break;
            }
            if (KeyInput.isHeld(4)) {//下
                overlaySprite.setFrame(0, true);
                idleTimer = 0;
                menuCursor++;
                menuCursor = wrapAround(menuCursor, 0, 4);
                break;
            }
            if (KeyInput.confirmPressed()) {
                // The action is looked up from the end of the table. With the {0,...,4} table,
                // cursor 4 gives action 0 (restart) and cursor 0 gives action 4 (state 5).
                switch (SEQUENCE_FALLBACK_ROLE_ORDER_2[4 - menuCursor]) {
                    case 0:
                         startNewGame();//重新开始游戏
                        loadSlot(6);
                        loadSlot(7);
                        loadSlot(8);
                         overlaySprite = null;
                        cursorSheet = null;
                        break;

                    case 1:
                        savingMode = false;
                        loadSlot(6);
                        loadSlot(7);
                        loadSlot(8);
                        loadSlot(4);
                        // Without checkpointSaved the game goes to state 21. With it, the load path through
                        // startLoadedGame is taken, and saveSlotCursor 5 is marked for runLevelLoadStep.
                        if (!checkpointSaved) {
                           changeState(21);
                        }else{saveSlotCursor = 5;  checkpointSaved = false; startLoadedGame(); }
                        break;
                    case 2:
                        setMenuState(3);
                        break;
                    case 3:
                        setMenuState(4);
                        break;
                    case 7:
                    case 4:
                        setMenuState(5);
                        break;
                    case 6:
                    case 5:
                        try {
                            boolean isQuit = false;
                            if(isQuit){
                                invalidateArchive();
                            }
                        } catch (Exception exception) {              
                        }
                        break;
                }
                break;
            }
            break;
        }
    }

    private void drawTitleMenu(Graphics g) {
        int overlayYShift = 0;
        int overlayX = 0;
        int bandY = 200;
        int bandHeight = 80+40;
        drawImageAligned(g, background, 0, 0, background.getWidth(), background.getHeight(), 0, 0, 0, 20);
        pushClip(g, 0, 0, 240, 320);

        GameData.tickBackdrop();
        g.setColor(0xffffff);
        waveTimer++;
        if (waveTimer >= 5) {
    		for (int i = 0; i < GameData.waveOffsets.length - 1; i++) {
                g.drawLine(GameData.waveOffsets[i], 10 + i, GameData.waveOffsets[i + 1], 10 + i);
    		}
            waveTimer = 0;
        }
        GameData.drawWavyBackdrop(g, background, false, 0.4f, 0, bandY, 240, bandHeight, 0, bandY);

        popClip(g);
        drawImageAligned(g, frame, 0, 0, frame.getWidth(), frame.getHeight(), 0, 80 + 40, 0, 20);
        drawImageAligned(g, titleImage, 0, 0, titleImage.getWidth(), titleImage.getHeight(), 0, overlayX, overlayYShift + 130, 20);
 
        int x = 2*16;
        int y = 3*16+8;
        overlaySprite.advanceFrame();
        overlaySprite.render(renderer, x+35, y+210);
       // After a key press the cursor shows frame 0 for three frames, then switches to the frame
       // for the selected item.
       if (idleTimer < 3) {
            idleTimer++;
        } else {
            overlaySprite.setFrame(MENU_CURSOR_FRAMES[4 - menuCursor]+1, true);
        }
    }
    
    private void updateQuit(){
        invalidateArchive();
    }

    private void drawBlank(Graphics g) {
    }

   /**
    * Either soft key leaves the info screen and returns to the main menu.
    */
   private void updateInfo() {
       if (KeyInput.confirmPressed() || KeyInput.cancelPressed()) {
            setMenuState(2);
        }
    }

    private void drawInfo(Graphics g) {
        g.setColor(0xffffff);
        for (int i = 0; i < infoPageLines.length; i++) {
            drawText(g, infoPageLines[i], 240 >> 1, 25 + i * 22, 18);
        }
        if (!KeyInput.softKeysSwapped) {
            // Anchor 40 is RIGHT|BOTTOM and 36 is LEFT|BOTTOM. When the keys are flipped, the back
            // button moves to the other bottom corner.
            drawImageAligned(g, backButton, 0, 0, backButton.getWidth(), backButton.getHeight(), 0, 235, 315, 40);
        } else {
            drawImageAligned(g, backButton, 0, 0, backButton.getWidth(), backButton.getHeight(), 0, 5, 315, 36);
        }
    }

    public int scrollOffset;
    public int scrollLimit;
    private void updateScroll() {
        if (KeyInput.confirmPressed() || KeyInput.cancelPressed()) {
            setMenuState(2);
        }
        // Held keys scroll 17 px per frame. The result is then kept between scrollLimit and 15.
        if (KeyInput.isUp() || KeyInput.isUpHeld()) {
            scrollOffset -= 17;
           }
        if (KeyInput.isDown()|| KeyInput.isDownHeld()) {//下
            scrollOffset += 17;
        }
        scrollOffset = GameData.clamp(scrollOffset, scrollLimit, 15);
   }

    private void drawHelp(Graphics g) {
        if (helpPageLines == null) {
            String text = "【操作说明】|方向键上（或2键）：菜单指令向上/角色向上移动|"
                    + "方向键下（或8键）：菜单指令向下/角色向下移动|方向键左（或4键）：菜单指令向左/角色向左移动|"
                    + "方向键右（或6键）：菜单指令向右/角色向右移动|方向键中（或5键）：确定/对话/开启宝箱|"
                    + "1键：角色变身|3键：剧情提示|左软键：确定/游戏中调出角色属性菜单|右软键：返回/打开随身商店";
 
            helpPageLines = GameData.wrapText(text, 210);
        }
        g.setColor(0xffffff);
        // The bottom 25 px are left out of the clip so the text does not cover the back button.
        pushClip(g, 0, 0, 240, 320 - 25);
        // 只绘制处于可见范围内的行
        for (int i = 0; i < helpPageLines.length; i++) {
            // A line is drawn only when its top lies between -64 and 320. Lines are 32 px apart.
            if (scrollOffset + i * 32 + 32 + 32 >= 0 && scrollOffset + i * 32 <= 320) {
                drawText(g, helpPageLines[i], 15, scrollOffset + i * 32, 20);
            }
        }
        popClip(g);
        if (!KeyInput.softKeysSwapped) {
            drawImageAligned(g, backButton, 0, 0, backButton.getWidth(), backButton.getHeight(), 0, 235, 315, 40);
        } else {
            drawImageAligned(g, backButton, 0, 0, backButton.getWidth(), backButton.getHeight(), 0, 5, 315, 36);
        }

    }
    
 
    /**
     * The soft-key image is split in half. Each clip shows only one half at one bottom corner, and
     * flipping swaps which corner gets which half.
     */
    private void drawMusicPrompt() {
        if (promptSoftKeyImage == null) {
            promptSoftKeyImage = GameData.loadImage("/us_34.bins");
        }
        renderer.buffer.setColor(0x000000);
        renderer.buffer.fillRect(0, 0, 240, 320);
        renderer.buffer.setColor(0xffffff);
        drawText(renderer.buffer, "是否开启音乐?", 240 >> 1, 320 >> 1, 3);
        if (!KeyInput.softKeysSwapped) {
            renderer.buffer.setClip(0, 320 - promptSoftKeyImage.getHeight(), promptSoftKeyImage.getWidth() / 2, promptSoftKeyImage.getHeight());
            drawImageAligned(renderer.buffer, promptSoftKeyImage, 0, 0, promptSoftKeyImage.getWidth(), promptSoftKeyImage.getHeight(), 0, 0, 320, 36);
            renderer.buffer.setClip(240 - promptSoftKeyImage.getWidth() / 2, 320 - promptSoftKeyImage.getHeight(), promptSoftKeyImage.getWidth() / 2, promptSoftKeyImage.getHeight());
            drawImageAligned(renderer.buffer, promptSoftKeyImage, 0, 0, promptSoftKeyImage.getWidth(), promptSoftKeyImage.getHeight(), 0, 240, 320, 40);
        } else {
            renderer.buffer.setClip(0, 320 - promptSoftKeyImage.getHeight(), promptSoftKeyImage.getWidth() / 2, promptSoftKeyImage.getHeight());
            drawImageAligned(renderer.buffer, promptSoftKeyImage, 0, 0, promptSoftKeyImage.getWidth(), promptSoftKeyImage.getHeight(), 0, 0+promptSoftKeyImage.getWidth()/2, 320, 40);
            renderer.buffer.setClip(240 - promptSoftKeyImage.getWidth() / 2, 320 - promptSoftKeyImage.getHeight(), promptSoftKeyImage.getWidth() / 2, promptSoftKeyImage.getHeight());
            drawImageAligned(renderer.buffer, promptSoftKeyImage, 0, 0, promptSoftKeyImage.getWidth(), promptSoftKeyImage.getHeight(), 0, 240-promptSoftKeyImage.getWidth()/2, 320, 36);
            
        }
        if (KeyInput.confirmPressed() || KeyInput.cancelPressed()) {
            // Cancel turns sound off and confirm turns it on. Either choice then moves on to state
            // 6 with scene 3.
            if (KeyInput.cancelPressed()){
               GameData.musicOn = false;
            } else {
               GameData.musicOn = true;
            }
            changeState(6);
            GameData.musicTrack = 3;
        }
        // Other screens draw assuming a full-screen clip, so the clip is restored here.
        renderer.buffer.setClip(0, 0, 240, 320);
     }



	public static boolean mapHidden = false; //为真时不刷新菜单，只清黑屏

	public static boolean flagQ2 = false;
	






	
	public static int listScroll = 38; //列表滚动位置

	public static int indicatorFrame = 0;

	public static int indicatorSprite = 0;


	public static boolean listOpen = false;







	


	public static String[] menuItems = null; //列表项



	private static int screenParts = 11; //对话边框比例

	private static int topBarParts = 2; //上边框所占份数

	private static int bottomBarParts = 3; //下边框所占份数




	


	

	/**
	 * Each call redraws the background, the scrolling credits, and the picture chosen by the range
	 * storyScroll is in. Past -1215, or when fire is pressed, the images are released and state 1
	 * is entered.
	 */
	private void drawOpening()
	{
		int screenWidth = 240;
		//渲染器
		Graphics g = renderer.buffer;
		int left = 32;
		int top = 56;
		int linesDrawn = 0;
		//底色
		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 320);
		//载入图片
		if (storyImages == null)
		{
			// Only the first 11 entries are loaded here.
			storyImages = new Image[13];
			for (int i = 0; i < 11; i++)
			{
				switch(i)
				{
				case 0:
					storyImages[i] = GameData.loadImage("/us_bs.bins");
					break;
				case 1:
					storyImages[i] = GameData.loadImage("/us_tl.bins");
					break;
				case 2:
					storyImages[i] = GameData.loadImage("/us_sy.bins");
					break;
				case 3:
					storyImages[i] = GameData.loadImage("/us_ld.bins");
					break;
				case 4:
					storyImages[i] = GameData.loadImage("/us_fn.bins");
					break;
				case 5:
					storyImages[i] = GameData.loadImage("/us_dj.bins");
					break;
				case 6:
					storyImages[i] = GameData.loadImage("/us_am.bins");
					break;
				case 7:
					storyImages[i] = GameData.loadImage("/us_jp.bins");
					break;
				case 8:
					storyImages[i] = GameData.loadImage("/us_hz.bins");
					break;
				case 9:
					storyImages[i] = GameData.loadImage("/us_hy.bins");
					break;
				case 10:
					storyImages[i] = GameData.loadImage("/us_wg.bins");
					break;
				}
			}
		}

		g.setColor(0xffffff);
		for(int i=0;i<storyLines.length;i++)
		{
			// Shift binds looser than minus, so x is (240 - width) / 2 of the reference string,
			// and every line shares that left edge. The scroll offset drops by one each time 21
			// lines have been drawn in one call, and the counter restarts at zero on every call.
			g.drawString(storyLines[i],screenWidth-g.getFont().stringWidth("四大门派则开始四处寻")>>1,top+152+56+i*21+storyScroll,0);
			if (linesDrawn>20)
			{
				storyScroll-=1;
				linesDrawn=0;
			}
			linesDrawn+=1;
		}
		//清除
		g.setColor(0);
		// These fills mask credit text that has scrolled outside the band below the picture.
		g.fillRect(0,0,240,top+storyImages[8].getHeight());
		g.fillRect(0,top+152+56,240,320-56-152-top);
		g.fillRect(left,top,storyImages[8].getWidth()+5,storyImages[8].getHeight());
		//背景
		if(storyScroll>-190)
		{
			g.drawImage(storyImages[8],left,top,0);
			if(storyScroll>-190&&storyScroll<-80)
			{
				
			}

		}else if(storyScroll<-190&&storyScroll>-340){
			g.drawImage(storyImages[9],left,6,0);
		}else if(storyScroll<-340&&storyScroll>-400){
			g.setColor(0xffffff);
			g.drawString(storyCaptions[0],left+(176-g.getFont().stringWidth(storyCaptions[0]))/2+10,top+55+115,0);
			g.drawImage(storyImages[0],left+(176-storyImages[0].getWidth())/2,top,0);
		}else if(storyScroll<-400&&storyScroll>-460){
			g.setColor(0xffffff);
			g.drawString(storyCaptions[1],left+(176-g.getFont().stringWidth(storyCaptions[1]))/2+10,top+55+115,0);
			g.drawImage(storyImages[1],left+(176-storyImages[1].getWidth())/2,top,0);
		}else if(storyScroll<-460&&storyScroll>-520){
			g.setColor(0xffffff);
			g.drawString(storyCaptions[2],left+(176-g.getFont().stringWidth(storyCaptions[2]))/2+10,top+55+115,0);
			g.drawImage(storyImages[2],left+(176-storyImages[2].getWidth())/2,top,0);
		}else if(storyScroll<-520&&storyScroll>-580){
			g.setColor(0xffffff);
			g.drawString(storyCaptions[3],left+(176-g.getFont().stringWidth(storyCaptions[3]))/2+10,top+55+115,0);
			g.drawImage(storyImages[3],left+(176-storyImages[3].getWidth())/2,top,0);
		}else if(storyScroll<-580&&storyScroll>-640){
			g.setColor(0xffffff);
			g.drawString(storyCaptions[4],left+(176-g.getFont().stringWidth(storyCaptions[4]))/2+10,top+55+115,0);
			g.drawImage(storyImages[4],left+(176-storyImages[4].getWidth())/2,top,0);
		}else if(storyScroll<-640&&storyScroll>-700){
			g.setColor(0xffffff);
			g.drawString(storyCaptions[5],left+(176-g.getFont().stringWidth(storyCaptions[5]))/2+10,top+55+115,0);
			g.drawImage(storyImages[5],left+(176-storyImages[5].getWidth())/2,top,0);
		}else if(storyScroll<-700&&storyScroll>-760){
			g.setColor(0xffffff);
			g.drawString(storyCaptions[6],left+(176-g.getFont().stringWidth(storyCaptions[6]))/2+10,top+55+115,0);
			g.drawImage(storyImages[6],left+(176-storyImages[6].getWidth())/2,top,0);
		}else if(storyScroll<-760&&storyScroll>-820){
			g.setColor(0xffffff);
			g.drawString(storyCaptions[7],left+(176-g.getFont().stringWidth(storyCaptions[7]))/2+10,top+55+55+10,0);
			g.drawImage(storyImages[7],left+(176-storyImages[7].getWidth())/2,top,0);
		}else if(storyScroll<-820&&storyScroll>-1215){
			g.drawImage(storyImages[10],left+(176-storyImages[10].getWidth())/2,top,0);
			if(storyScroll<-1100&&storyScroll>-1215)
			{
				
			}
		}else if(storyScroll<-1215&&storyScroll>-1220){
			storyImages=null;
			GameData.nextState=1;
			changeState(1);
		}
		if (KeyInput.isFire())
		{
			storyImages=null;
			GameData.nextState=1;
			changeState(1);
		}
		//提示信息

		g.setColor(0xffffff);

		g.drawString("跳过",240-g.getFont().stringWidth("跳过"),320-g.getFont().getHeight(),0);

		g.setClip(0, 0, 240, 320);

	}
	/**
	 * Each splash image blocks this thread for 1.4 seconds, then state 14 is entered.
	 */
	private void showTitleSplash()
	{
		//背景图片
		String[] paths = new String[2];
		paths[0]="/us_tb1.png";
		paths[1]="/us_tb.bins";
		//背景图片颜色
		int[] colors = new int[2];
		colors[0]=0xffffff;
		colors[1]=0xffffff;

		//渲染器
		Graphics g = renderer.buffer;

		for(int i=0;i<paths.length;i++)
		{
			Image img=null;
			try
			{
				img = Image.createImage(paths[i]);
			}
			catch (IOException e)
			{}

			g.setColor(colors[i]);
			g.fillRect(0,0,240,320);
			if (img != null)
				drawImageAligned(g,img,0,0, img.getWidth(),img.getHeight(), 0,240/2,320/2, Graphics.HCENTER | Graphics.VCENTER);
			renderer.flush();
			try
			{
				// The splash is shown for a fixed time with no key check.
				Thread.sleep(1400);
			}
			catch (InterruptedException e)
			{}
		}
		this.changeState(14);
	}

	/**
	 * Shows the message and restarts the counter at 15.
	 */
	public void setMessage(String text)
	{
		bannerText=text;
		bannerTimer=15;
		bannerVisible=true;
	}

	/**
	 * The file holds an int count followed by that many unsigned shorts, so each value is 0 to
	 * 65535. On any exception this returns null, or an array filled only up to the failing read.
	 */
	public static int[] readIntTable(String file)
	{
		int i = 0;
		int[] table = null;
		DataInputStream stream = null;
		try
		{
			stream = new DataInputStream(file.getClass().getResourceAsStream(file));
			table = new int[stream.readInt()];
			i = 0;
			while (i < table.length)
			{
				table[i] = stream.readUnsignedShort();
				i++;
			}
			stream.close();
			stream = null;
		}
		catch (Exception e)
		{}
		return table;
	}

	/**
	 * Records are read in file order. Unselected ones are skipped by the gap between their
	 * offsets, so offsets must be set and must match the record starts in "/md".
	 */
	public Animation[] loadRecords(short[] records)
	{
		Animation[] animations = null;
		DataInputStream stream = null;
		short size = 0;
		try
		{
			stream = new DataInputStream("/md".getClass().getResourceAsStream("/md"));
			size = stream.readShort();
			animations = new Animation[size];
			for (int i = 0; i < size; i++)
			{
				if (GameData.contains((short) i, records))
				{
					if (animations[i] == null)
					{
						animations[i] = new Animation();
						animations[i].read(stream);
					}
				}
				else
				{
					animations[i] = null;
					// The last record has no next offset, so it is not skipped. Nothing is read
					// after it.
					if (i < offsets.length - 1)
					{
						stream.skip(offsets[i + 1] - offsets[i]);
					}
				}
			}
			stream.close();
			stream = null;
		}
		catch (IOException e)
		{}
		return animations;
	}
	/**
	 * 绘制场景，stepSprites 为真时先清空缓存
	 */
	private void render(boolean stepSprites)
	{
		
		if(!mapHidden)
		{
			tileMap.drawTiles();
		}
		else
		{
			graphics.setColor(0);
			graphics.fillRect(0,0,240,320);
		}
		if(darkened)
		{
			graphics.setColor(0);
			graphics.fillRect(0,0,240,320);
		}

		//需要时先清空缓存
		if (stepSprites)
		{
			canvasHost.updateSprites();
		}
		canvasHost.drawActiveSprites(stepSprites);
		//对话框
		if(typewriterOn)
		{
			drawTypewriter();
		}
		//需要清除屏幕
		if (clearBackground)
		{
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, 240, 320);
		}
		drawBackdropFollow(graphics);
		//背景图片
		if(digitImage==null)digitImage=GameData.loadImage("/us_15.bins");
		drawRightDigits(graphics, ""+jadeCount, 233,4,0);
	}


	private void drawTypewriter()
	{
		//上面的边框
		int topHeight = (320 / screenParts) * topBarParts;
		//下面的边框
		int bottomHeight = (320 / screenParts) * bottomBarParts;

		//渲染器
		Graphics g = graphics;


		g.setColor(0x000000);



		g.fillRect(0, 0, 240, topHeight);
		g.fillRect(0, 320 - bottomHeight, 240, bottomHeight);

		//逐字显示对话
		if (typing)
		{
			// lineTimer counts frames for the current line. One more character shows every 5
			// frames, and the line changes after textPace frames.
			lineTimer++;
			// Same precedence as in the opening: (240 - width) >> 1, so a 100-pixel line starts at
			// x 70.
			int textX = 240 - g.getFont().stringWidth(lines[typewriterLine]) >> 1;

			if (lineTimer < textPace)
			{
				//白色
				g.setColor(0xffffff);
				if (charIndex >= lines[typewriterLine].length())
				{
					drawText(g, lines[typewriterLine], textX, topHeight / 2 - KeyInput.font.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					drawText(g, lines[typewriterLine].substring(0, charIndex), textX, topHeight / 2 - KeyInput.font.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
				}
				if (lineTimer % 5 == 0)
				{
					charIndex++;
				}
			}
			else
			{
				typewriterLine++;
				if (typewriterLine >= lines.length)
				{
					typing = false;
				}
				else
				{
					lineTimer = 0;
					charIndex = 1;
				}
			}
		}
	}






	private void updateList()
	{
		String[] pageLabels = new String[2];

		for (int i = 0; i < 2; i++)
		{
			// Slots past the end of the labels are drawn blank.
			if (i + dialogFirstLine >= dialogTextLines.length)
			{
				pageLabels[i] = "";
			}
			else
			{
				pageLabels[i] = dialogTextLines[i + dialogFirstLine];
			}
		}
		drawAnimatedDialog(graphics, dialogTitle, pageLabels,guideColor);

		if (!listOpen)
		{
			if (advancePending && KeyInput.confirmPressed())
			{
				// Pages hold two labels. Passing the end wraps back to the first page and resets
				// the cursor.
				dialogFirstLine += 2;
				if (dialogFirstLine >= dialogTextLines.length)
				{
					dialogFirstLine = 0;
					cursor = 0;
				}
				flagQ2 = false;
				advancePending = false;

			}
		}
		else
		{

			if (KeyInput.confirmPressed() || KeyInput.isFire())
			{
				// Closing the list resets the scroll to its top position.
				listOpen = false;
				listScroll = 38;
			}

			//底框高
			int listHeight = 45 + (menuItems.length) * (graphics.getFont().getHeight());
			if (listHeight > 255)
			{
				if (KeyInput.isUp() || KeyInput.isDown())
				{
					listScroll -= 17;
				}
				if (KeyInput.isRight() || KeyInput.isLeft())
				{
					listScroll += 17;
				}
			}

			// This keeps the scroll between 38 and 255 - 30 per item. With 10 items the lower
			// bound is -45.
			listScroll = GameData.clamp(listScroll, 38, 0 - menuItems.length * 30 + 255);

		}
	}



	public void showIndicator()
	{
		// indicatorSprite picks the level entry that selects the slot, and indicatorFrame is passed to it.
		canvasHost.sprites[GameConfig.values[indicatorSprite]].showMarker(indicatorFrame);
	}



    /**
     * Overlay controller for a fixed 240x320 screen. The static cursor selects the overlay state; 0 is
     * the idle state, and most states set it back to 0 when they finish.
     */
  public static String upgradePriceText = "升级需花费1000元";













  public static short gemCount2 = 0;


  public static boolean globalFlag = false;




  public static boolean optionFlag = false;















  public boolean fadeInDone;




  public int choiceIndex3;


  public static int fillColor = 0;

  public static int cellWidth = 0;

  public static int cellHeight = 0;

  public static int mosaicOffsetX = 3;


  public static int panPhase = 5;


  public static short[] pendingArgs;

  public static boolean smsPending = false;

  public int textOffset;


  public static int panStep = 0;

  public static int panLimitY = 0;

  public static int barStep = 0;

  public static String captionImageName = null;

  public static Image captionImage = null;

  public static int captionPhase = 0;


  public String[] noticeLines;

  public int noticeDuration;


  public int resultSlot;


  private String[] menuItems2;


  public Image image;

  public static int imageDuration;




  public static boolean endingTriggered = false;

  public static boolean simpleTextMode = false;

  private int menuSel;

  public static boolean smsEnabled = true;

  public int choiceIndex2;

  public boolean showSpawnIcon;



  public static int appVersion = 1;

  public static int helpMode = 0;

  // Per-frame update and drawing for the current overlay state.
  private void updateState() {
    // Idle and state 27 are handled before the switch, so the switch has no case 0 or 27.
    if (cursor == 0) {
      tileMap.update(true);

      if (!this.screenCovered) {
        render(false);
      }

      GameConfig.runScript();
    }
    if (cursor == 27) {
      drawChoiceList(graphics, this.menuItems2, this.menuSel);

      updateChoiceList();
    }

    switch (cursor) {
      case 29:
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16777215);
        pushClip(graphics, 0, 0, 240, 320);
        for (int i = 0; i < this.lines.length; i++) {
          // Line i's top is textScrollY + i * 24. A line is drawn only while its top lies between -48
          // and 320. With textScrollY -60, line 0 is skipped because -60 + 48 < 0.
          if (this.textScrollY + i * 24 + 24 + 24 >= 0 && this.textScrollY + i * 24 <= 320)
            drawText(graphics, this.lines[i], 15, this.textScrollY + i * 24, 20);
        }
        popClip(graphics);
        // The text moves up textPace pixels per frame. This credits state never ends on its own;
        // only the right soft key leaves it.
        this.textScrollY -= this.textPace;
        if (KeyInput.cancelPressed()) {
          tileMap.needsRefresh = true;
          cursor = 0;
        }
        break;

      case 26: {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16777215);
        pushClip(graphics, 0, 0, 240, 320);
        int i;
        for (i = 0; i < this.lines.length; i++) {
          if (this.textScrollY + i * 24 + 24 + 24 >= 0 && this.textScrollY + i * 24 <= 320)
            drawText(graphics, this.lines[i], 15, this.textScrollY + i * 24, 20);
        }
        popClip(graphics);
        // After the loop, i equals lines.length, so this fires once the last line has scrolled
        // past the top. With 10 lines that is textScrollY <= -240.
        if (this.textScrollY + i * 24 <= 0) {
          tileMap.needsRefresh = true;
          cursor = 0;
        }
        this.textScrollY -= this.textPace;
        break;
      }

      case 22:
        tileMap.update(true);
        render(false);
        this.effectCounter--;
        // Leaving before drawing means a bar of height zero or below is never filled.
        if (this.effectCounter <= 0) {
          cursor = 0; break;
        }
        graphics.setColor(0);
        // Letterbox bars are 2 px (topBarParts) of top bar and 3 px (bottomBarParts) of bottom bar
        // per unit of effectCounter. At effectCounter 40, the top bar is 80 px and the bottom bar
        // covers y 200 to 320.
        graphics.fillRect(0, 0, 240, this.effectCounter * topBarParts);
        graphics.fillRect(0, 320 - this.effectCounter * bottomBarParts, 240, this.effectCounter * bottomBarParts);
        break;

      case 21:
        tileMap.update(true);
        render(false);
        this.effectCounter++;
        // Closing ends when the bars reach cellSize units. The typewriter then holds the bars
        // (typewriterOn) until command 63, and typing is cleared until command 64 types.
        if (this.effectCounter >= this.cellSize) {
          cursor = 0;
          this.typewriterOn = true;
          this.typing = false;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, this.effectCounter * topBarParts);
        graphics.fillRect(0, 320 - this.effectCounter * bottomBarParts, 240, this.effectCounter * bottomBarParts);
        break;

      case 19:
        graphics.setColor(fillColor);
        if (this.effectCounter > 0) {
          // Flash effect: even counts fill with fillColor and odd counts redraw the scene.
          // Starting at effectCounter 4, the frames are fill, scene, fill, scene, then exit.
          if (this.effectCounter % 2 == 0) {
            graphics.fillRect(0, 0, 240, 320);
          } else {
            render(false);
          }
        } else {
          cursor = 0;
        }
        this.effectCounter--;
        break;

      case 4: {
        if (!this.screenCovered) {
          tileMap.update(true);
          render(true);
        } else {
          graphics.setColor(0);
          graphics.fillRect(0, 0, 240, 320);
        }
        // inRange is captured before updateList(). The icon needs both this and the bounds check
        // made again after the call.
        boolean inRange = this.spawnIconSlot < Sprite.spawnSlots.length;
        updateList();

        if (this.showSpawnIcon && inRange && !listOpen && this.spawnIconSlot < Sprite.spawnSlots.length &&
          Sprite.spawnSlots[this.spawnIconSlot] != null) {
          graphics.setClip(0, 0, 240, 320);
          Sprite.spawnSlots[this.spawnIconSlot].sheet.paintFrameSimple(renderer, 187, 267, false, false, this.animFrame);
        }
        break;
      }

      case 3:
        if (!this.screenCovered) {
          tileMap.update(true);
          render(true);
        } else {
          graphics.setColor(0);
          graphics.fillRect(0, 0, 240, 320);
        }
        // The soft key only changes cursor. If delayCounter is still positive, the message is
        // drawn once more in this frame.
        if (this.advancePending && KeyInput.confirmPressed()) {
          cursor = 0;
        }

        if (this.delayCounter > 0) {
          drawMessage(graphics, this.message4, this.messageColor);
          this.delayCounter--; break;
        }
        cursor = 0;
        break;

      case 2:
        this.canvasHost.map.update(false);
        render(true);
        if (!this.canvasHost.map.scrolling) cursor = 0;
        break;
      case 1:
        tileMap.update(true);
        render(true);
        break;
      case 6:
        tileMap.update(true);
        render(false);
        delay--;

        if (delay <= 0) {
          this.canvasHost.map.busy = false;
          cursor = 0;
        }
        break;

      case 7:
        tileMap.update(true);
        render(false);
        drawScrollingText(this.menuItems2);
        if (KeyInput.confirmPressed()) {
          GameConfig.values[this.choiceVar] = 0;
          cursor = 0;
        }
        if (KeyInput.cancelPressed()) {
          GameConfig.values[this.choiceVar] = 1;
          cursor = 0;
        }
        break;

      case 14:
        tileMap.update(true);
        render(false);
        drawScrollingText(this.menuItems2);
        if (KeyInput.confirmPressed()) {
          GameConfig.values[this.choiceVar] = 0;
          cursor = 0;
        }
        if (KeyInput.cancelPressed()) {
          GameConfig.values[this.choiceVar] = 1;
          cursor = 0;
        }
        break;

      case 25:
        tileMap.update(true);
        render(false);
        drawMessageBox(this.menuItems2);
        if (KeyInput.confirmPressed()) {
          GameConfig.values[this.choiceVar] = 0;
          cursor = 0;
        }
        if (KeyInput.cancelPressed()) {
          GameConfig.values[this.choiceVar] = 1;
          cursor = 0;
        }
        break;

      case 13:
        if (counter >= this.noticeDuration) {
          tileMap.needsRefresh = true;
          changeState(1);
          cursor = 0;
          break;
        }
        for (int i = 0; i < this.noticeLines.length; i++) {
          graphics.setColor(16777215);
          drawText(graphics, this.noticeLines[i], 10, 10 + i * 13, 20);
        }
        break;

      case 34:
        tileMap.update(true);
        render(true);
        this.overlaySprite.advanceFrame();
        this.overlaySprite.drawAt(renderer, tileMap.scrollX, tileMap.scrollY);
        delay--;

        if (delay <= 0) {
          runCommand(50, new short[] { (short)this.shownActor });
        }
        break;

      case 15:
        tileMap.update(true);
        render(true);
        delay--;

        if (delay <= 0) {
          cursor = 0;
          Sprite.marker.active = false;
          break;
        }
        if (!Sprite.marker.active) {
          showIndicator();
        }
        break;

      case 30:
        tileMap.update(true);
        render(true);
        delay--;

        if (delay <= 0) {
          cursor = 0;
          Sprite.marker.active = false;
        }
        break;
      case 23:
        tileMap.update(true);
        render(true);
        delay--;

        if (delay <= 0) {
          runCommand(50, new short[] { (short)this.shownActor });
        }
        break;

      case 11:
        tileMap.update(true);
        render(false);
        graphics.setColor(0);
        // 41 x 54 cells at a 6 px pitch cover 246 x 324, slightly more than the screen, so the
        // edges are filled too.
        for (int row = 0; row <= 53; row++) {
          for (int col = 0; col <= 40; col++) {
            graphics.fillRect(col * 6 + mosaicOffsetX, row * 6 + squareOffsetY, cellWidth, cellHeight);
          }
        }
        if (cellWidth < 6) {
          // Each square grows by 2 while its origin moves back 1, so it stays centred on its cell.
          // From width 0 and offset 3, it reaches width 6 and offset 0 in three frames.
          cellWidth += 2; cellHeight += 2;
          mosaicOffsetX--; squareOffsetY--;
        } else {
          cursor = 0;
          // screenCovered makes states 3 and 4 paint black instead of the scene until state 12 clears
          // it.
          this.screenCovered = true;
          this.clearBackground = true;
        }
        this.cellSize = 0;
        break;
      case 12:
        tileMap.update(true);
        // The first frame of the reveal only clears screenCovered. The squares start shrinking on the
        // next frame.
        if (this.screenCovered) {
          this.screenCovered = false; break;
        }
        render(false);
        graphics.setColor(0);
        for (int row = 0; row <= 53; row++) {
          for (int col = 0; col <= 40; col++) {
            graphics.fillRect(col * 6 + mosaicOffsetX, row * 6 + squareOffsetY, cellWidth, cellHeight);
          }
        }
        if (cellWidth > 0) {
          cellWidth -= 2; cellHeight -= 2;
          mosaicOffsetX++; squareOffsetY++;
        } else {
          cursor = 0;
          this.cellSize = 0;
        }
        break;
      case 18:
        // Battle loading runs one step per frame.
        this.delayCounter++;

        if (this.delayCounter < 8) {
          if (this.delayCounter == 1) {
            loadingText = GameData.loadingTips[GameData.randomInt(0, GameData.loadingTips.length - 1)];
          }
          // The slider runs over steps 1 to 7 only. Steps 8 and 9 draw nothing here.
          drawPercentSlider(this.delayCounter, 7);
        }
        switch (this.delayCounter) {
          case 1:
            GameData.setMusicTrack(1);
            GameData.musicTrack = 1;
            break;

          case 2:
            this.enemySide = new Context(this.scriptTroopId);

            Animation.instances = loadRecords(GameData.collectIds(this.enemySide.recordIds, true));
            break;

          case 3:
            for (int i = 0; i < this.enemySide.recordIds.length; i++) {
              this.enemySide.members[i] = (Animation)Animation.instances[this.enemySide.recordIds[i]].copy();
            }
            break;

          case 5:
            this.battleScreen = new BattleScreen(this, this.player, this.enemySide, 4, 0, 0, false, this.itemSlots, this.skillPool, this.itemPool);

            // levelSheetIds values are 1-based and must be 1 to 3 to index dataFiles.
            this.dataFileName = dataFiles[GameData.levelSheetIds[this.level] - 1];

            lastCommand = GameData.levelSheetIds[this.level] - 1;
            this.battleScreen.sceneImage = GameData.loadBinImage(0, this.dataFileName);

            // Retry is off for an already cleared page during setup, and step 8 turns it back on
            // after the battle.
            if (GameData.contains(this.scriptTroopId, GameData.clearedStages)) {
              BattleScreen.retryAllowed = false;
            } else {
              BattleScreen.retryAllowed = true;
            }
            break;

          case 6:
            this.battleScreen.prepare();
            this.battleScreen.loadImages();
            break;
          case 7:
            this.battleScreen.begin();
            break;

          case 8:
            releaseLoadingBar();
            this.battleScreen.runLoop();
            BattleScreen.retryAllowed = true;
            break;

          case 9:
            // The cast keeps only the low 8 bits of battleResult.
            GameConfig.values[this.resultSlot] = (byte)this.battleScreen.battleResult;

            this.battleScreen = null;
            this.enemySide = null;

            GameData.setMusicTrack(0);
            GameData.musicTrack = 0;

            BattleScreen.decorSheetA = null;
            BattleScreen.decorSheetB = null;

            BattleScreen.decorFrameA = 0;
            BattleScreen.decorFrameB = 0;

            cursor = 0;
            break;
        }

        break;

      case 31:
        tileMap.update(true);
        render(false);

        // Three phases: 0 opens the bars, 1 scrolls the text, 2 closes the bars. captionImage is loaded
        // once in phase 0, when the bars are fully open, so phase 1 can draw it.
        switch (captionPhase) {
          case 0:
            this.effectCounter += barStep;
            if (this.effectCounter >= this.cellSize)
            {
              captionPhase = 1;
              if (captionImage == null) {
                captionImage = GameData.loadImage(new StringBuffer().append("/").append(captionImageName).append(".bins").toString());
              }
            }
            graphics.setColor(0);

            graphics.fillRect(0, 0, 240, this.effectCounter * topBarParts);

            graphics.fillRect(0, 320 - this.effectCounter * bottomBarParts, 240, this.effectCounter * bottomBarParts);
            break;

          case 1: {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, this.effectCounter * topBarParts);

            graphics.fillRect(0, 320 - this.effectCounter * bottomBarParts, 240, this.effectCounter * bottomBarParts);
            graphics.setColor(16777215);

            // Text is clipped to the top band: 320 / 11 = 29 in integer division, times 2 = 58,
            // minus 5 = 53 px.
            graphics.setClip(0, 0, 240, 320 / screenParts * topBarParts - 5);
            int i;
            for (i = 0; i < this.lines.length; i++) {
              if (this.textScrollY + i * 24 + 24 + 24 >= 0 && this.textScrollY + i * 24 <= 320)
                drawText(graphics, this.lines[i], 15, this.textScrollY + i * 24, 20);
            }
            graphics.setClip(0, 0, 240, 320);

            // Anchor 36 is BOTTOM | LEFT. The image sits flush right with its bottom on the top
            // edge of the bottom bar.
            graphics.drawImage(captionImage, 240 - captionImage.getWidth(), 320 - this.effectCounter * bottomBarParts, Graphics.BOTTOM | Graphics.LEFT);

            this.textScrollY -= this.textPace;
            if (this.textScrollY + i * 24 <= 0) {
              captionPhase = 2;
            }
            // Any key skips the rest of the text and starts closing.
            if (KeyInput.pressedKeys != 0) {
              captionPhase = 2;
            }

            // Shift binds looser than minus, so this is (240 - width) / 2, which centres the
            // label.
            graphics.drawString("按任意键跳过", (240 - graphics.getFont().stringWidth("按任意键跳过") >> 1), 320 - graphics.getFont().getHeight() - 10, 0);
            break;
          }

          case 2:
            this.effectCounter -= barStep;
            if (this.effectCounter <= 0)
            {
              if (captionImage != null) {
                captionImage = null;
              }
              cursor = 0;
              break;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, this.effectCounter * topBarParts);
            graphics.fillRect(0, 320 - this.effectCounter * bottomBarParts, 240, this.effectCounter * bottomBarParts);
            break;
        }

        break;

      case 32:
        this.canvasHost.map.update(false);
        render(true);

        // Camera pan: 0 up, 1 right, 2 down, 3 left, looping by panStep px per frame until the
        // text ends or a key is pressed. 5 opens the bars, 6 closes them, 7 finishes. The sequence
        // starts at 5, and case 7 leaves panPhase at 7.
        switch (panPhase) {
          case 0:
            if (tileMap.scrollY > 0) {
              tileMap.scrollY -= panStep; break;
            }
            panPhase = 1;
            break;

          case 1:
            // Panning right stops once the view's right edge reaches the map width, mapColumns *
            // tileWidth.
            if (tileMap.scrollX + 240 < tileMap.columns * tileMap.tileWidth) {
              tileMap.scrollX += panStep; break;
            }
            panPhase = 2;
            break;

          case 2:
            if (tileMap.scrollY < panLimitY) {
              tileMap.scrollY += panStep; break;
            }
            panPhase = 3;
            break;
          case 3:
            if (tileMap.scrollX > 0) {
              tileMap.scrollX -= panStep; break;
            }
            panPhase = 0;
            break;

          case 5:
            this.effectCounter += barStep;
            if (this.effectCounter >= this.cellSize) {
              panPhase = 0;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, this.effectCounter * topBarParts);
            graphics.fillRect(0, 320 - this.effectCounter * bottomBarParts, 240, this.effectCounter * bottomBarParts);
            break;
          case 6:
            this.effectCounter -= barStep;
            if (this.effectCounter <= 0) {
              panPhase = 7;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, this.effectCounter * topBarParts);
            graphics.fillRect(0, 320 - this.effectCounter * bottomBarParts, 240, this.effectCounter * bottomBarParts);
            break;
          case 7:
            cursor = 0;
            Menu.locked = true;
            break;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, this.effectCounter * topBarParts);
        graphics.fillRect(0, 320 - this.effectCounter * bottomBarParts, 240, this.effectCounter * bottomBarParts);

        // The caption shows only during panning. When it ends, the bars close.
        if (panPhase < 5) {
          graphics.setColor(16777215);
          graphics.setClip(0, 0, 240, 320 / screenParts * topBarParts - 5);
          int i;
          for (i = 0; i < this.lines.length; i++) {
            if (this.textScrollY + i * 24 + 24 + 24 >= 0 && this.textScrollY + i * 24 <= 320)
              drawText(graphics, this.lines[i], 15, this.textScrollY + i * 24, 20);
          }
          this.textScrollY -= this.textPace;
          if (this.textScrollY + i * 24 <= 0) {
            panPhase = 6;
          }
          if (KeyInput.pressedKeys != 0) {
            panPhase = 6;
          }
          graphics.setClip(0, 0, 240, 320);
          graphics.drawString("按任意键跳过", (240 - graphics.getFont().stringWidth("按任意键跳过") >> 1), 320 - graphics.getFont().getHeight() - 10, 0);
        }
        break;

      case 33:
        this.titleAfterSave = true;
        savingMode = true;
        changeState(21);
        cursor = 0;
        break;
      case 35:
        drawImageAligned(graphics, this.image, 0, 0, this.image.getWidth(), this.image.getHeight(), 0, 0, 0, 20);
        delay--;
        // The skip label appears once delay falls below three quarters of imageDuration. With
        // imageDuration 40, that is delay < 30.
        if (delay < imageDuration - imageDuration / 4) {
          drawText(graphics, "跳过", 240 - graphics.getFont().stringWidth("跳过") - 2, 320 - graphics.getFont().getHeight() - 2, 0);
          if (KeyInput.cancelPressed()) {
            delay = 0;
          }
        }
        if (delay <= 0) {
          this.canvasHost.map.busy = false;
          cursor = 0;
        }
        break;

      case 36:
        GameData.smsActive = true;
        helpMode = 6;
        GameData.smsTitle = "学习碎石术";
        GameData.smsText = "学习碎石术病开启更多精彩后续剧情，需发送1条免费1条付费短信，共2条，";
        GameData.smsCount = 4;
        drawScrollingText(this.menuItems2);
        // The purchase runs only when pendingArgs[1] is 1. A completed send stores pendingArgs[1]
        // into flags[pendingArgs[0]] and saves slot 4.
        if (smsEnabled && pendingArgs[1] == 1) {
          if (appVersion == 1) {
            if (GameData.smsProgress[6] == 0 && KeyInput.confirmPressed()) {
              if (GameData.sendSms("07", dataStore, 6)) {
                smsPending = false;
                boolean sent = true;
                if (sent) {
                  gemCount2 = pendingArgs[1];
                  GameConfig.values[pendingArgs[0]] = (byte)pendingArgs[1];
                  saveSlot(4);
                  smsPending = false;
                } else {
                  smsPending = false;
                }
                GameData.smsActive = false;
                cursor = 0;
                smsPending = false;
              } else {
                smsPending = false;
              }
            }
            if (GameData.smsProgress[6] == 1 && KeyInput.confirmPressed()) {
              if (GameData.sendSms("07", dataStore, 6)) {
                boolean sent = true;
                smsPending = false;
                if (sent) {
                  gemCount2 = pendingArgs[1];
                  GameConfig.values[pendingArgs[0]] = (byte)pendingArgs[1];
                  saveSlot(4);
                  smsPending = false;
                } else {
                  smsPending = false;
                }
                GameData.smsActive = false;
                cursor = 0;
              } else {
                smsPending = false;
              }
            }
          } else if (appVersion == 2) {
            // In version 2, sends at progress 0 to 2 only clear smsPending. The purchase completes
            // at progress 3.
            if (GameData.smsProgress[6] == 0 && KeyInput.confirmPressed()) {
              if (GameData.sendSms("07", dataStore, 6)) {
                smsPending = false;
              } else {
                smsPending = false;
              }
            }
            if (GameData.smsProgress[6] == 1 && KeyInput.confirmPressed()) {
              if (GameData.sendSms("07", dataStore, 6)) {
                smsPending = false;
              } else {
                smsPending = false;
              }
            }
            if (GameData.smsProgress[6] == 2 && KeyInput.confirmPressed()) {
              if (GameData.sendSms("07", dataStore, 6)) {
                smsPending = false;
              } else {
                smsPending = false;
              }
            }
            if (GameData.smsProgress[6] == 3 && KeyInput.confirmPressed()) {
              if (GameData.sendSms("07", dataStore, 6)) {
                boolean sent = true;
                smsPending = false;
                if (sent) {
                  gemCount2 = pendingArgs[1];
                  GameConfig.values[pendingArgs[0]] = (byte)pendingArgs[1];
                  saveSlot(4);
                  smsPending = false;
                } else {
                  smsPending = false;
                }
                GameData.smsActive = false;
                System.out.println("进入");
                cursor = 0;
              } else {
                smsPending = false;
              }
            }
          }
        }
        drawScrollingText(this.menuItems2);
        // The right soft key cancels. Clearing smsPending makes the next drawScrollingText restart
        // at the top.
        if (KeyInput.cancelPressed()) {
          smsPending = false;
          cursor = 0;
        }
        break;
    }
  }

  // Input of the option list of overlay 27 (command 74): up and down move menuSel, confirm stores
  // it in the script variable choiceVar and ends the overlay.
  private void updateChoiceList() {
    if (KeyInput.isPressed(1)) {
      this.menuSel = wrapAround(this.menuSel - 1, 0, this.menuItems2.length - 1);
    }
    if (KeyInput.isPressed(16)) {
      this.menuSel = wrapAround(this.menuSel + 1, 0, this.menuItems2.length - 1);
    }
    if (KeyInput.confirmPressed()) {
      GameConfig.values[this.choiceVar] = (byte)this.menuSel;
      cursor = 0;
    }
  }

  /**
   * Box text starts at y 110, 23 px per line, centred on x 120.
   */
  public void drawMessageBox(String[] texts) {
    int top = 100 + 10;
    drawImageBox(graphics, panelImage, 0, 100, 240, 100);

    for (int i = 0; i < texts.length; i++) {
      graphics.setColor(16777215);
      drawText(graphics, texts[i], 120, top + i * 23, 18);
    }

    drawConfirmButtons(graphics, 0, 100, 240, 100, 7);
  }

  /**
   * Full-screen text panel with confirm buttons. The up and down keys scroll the text in 23 px
   * steps.
   */
  public void drawScrollingText(String[] texts) {
    int top = (320 - texts.length * 23 >> 1) - 17;

    drawImageBox(graphics, panelImage, 0, 0, 240, 320);

    // smsPending also serves as the scroll-initialised flag. The first call after it is cleared
    // resets textOffset.
    if (!smsPending) {
      this.textOffset = 0;
      smsPending = true;
    }

    if (!simpleTextMode) {
      if (smsEnabled) {
        graphics.setClip(0, 10, 240, 270);
        for (int i = 0; i < texts.length; i++) {
          graphics.setColor(0);
          graphics.drawString(texts[i], (240 - graphics.getFont().stringWidth(texts[i]) >> 1), 10 + i * 23 + this.textOffset, 20);
        }

        graphics.setClip(0, 0, 240, 320);
        drawConfirmButtons(graphics, 0, 0, 240, 320, 10);

        if (KeyInput.isPressed(16)) {
          // Scrolling down stops at -(n - 1) * 23, then wraps to 0. With 5 lines: 0, -23, -46,
          // -69, -92, 0.
          if (this.textOffset <= 0 - (texts.length - 1) * 23)
          {
            this.textOffset = 0;
          }
          else
          {
            this.textOffset -= 23;
          }
        } else if (KeyInput.isPressed(1)) {
          if (this.textOffset < 0) {
            this.textOffset += 23;
          } else {
            this.textOffset = 0;
          }
        }
      } else {

        // The notice is wrapped to 210 px, leaving a 15 px margin on each side of the 240 px
        // screen.
        String[] notice = GameData.wrapText("为了您能更好的体验到游戏的精彩，欢迎您发送免费短信，体验游戏极品道具和服务，本条免费！", 210);

        for (int i = 0; i < notice.length; i++) {
          graphics.setColor(0);
          graphics.drawString(notice[i], (240 - graphics.getFont().stringWidth(notice[i]) >> 1), 10 + i * 23, 20);
        }

        drawConfirmButtons(graphics, 0, 0, 240, 320, 10);
      }
    } else {
      for (int i = 0; i < texts.length; i++) {
        graphics.setColor(0);
        drawText(graphics, texts[i], (240 - graphics.getFont().stringWidth(texts[i]) >> 1), 10 + i * 23 + this.textOffset, 20);
      }
      graphics.setClip(0, 0, 240, 320);
      drawConfirmButtons(graphics, 0, 0, 240, 320, 10);
    }
  }

    /**
     * Carries the script interpreter's side of the game screen; most fields are static, so values set
     * by one command stay visible to every other command and across map reloads.
     */
    public static String upgradeCostText = "\u5347\u7ea7\u9700\u82b1\u8d391000\u5143";
    public static Menu map;
    private Profile scene;
    public int spawnedActor;
    public Group party;
    public int promptTarget = 0;
    public static MessageTarget smsHost;
    public static boolean lockpickLearned = false;
    public static boolean autoClearEnabled = true;
    public static short recordValue = 0;
    public static boolean gameSaved = false;
    boolean reloadActors;
    private static int textScroll = 0;
    int currentMap;
    public static boolean statsChanged = false;
    public boolean specialWalk;
    public boolean waiting;
    public static int selectedMember = 0;
    public static boolean autoMode = false;
    public int viewX;
    private int textY;
    public int viewY;
    int scrollLine;
    private boolean textDone;
    private int textMode;
    /**
     * Grid defaults for the screen-wipe effects; commands 62, 63, 84 and 87 overwrite all three
     * before using them.
     */
    private static int gridStep = 3;
    /**
     * Screen mode code; each command that starts a blocking effect or dialog sets it, and later
     * frames decide what to run from it.
     */
    public static int state = 0;
    public static boolean facingReversed = true;
    public static int targetX = 0;
    public static int targetY = 0;
    public static int nextScript = 0;
    public boolean reverse;
    public boolean textVisible;
    public int textLine;
    public String[] textLines;
    public int textTimer;
    public int textNextScript;
    public static int flashColor;
    public static boolean battleLocked = false;
    public static int loadCounter;
    public Sprite effectActor;
    public static SpriteSheet effectSheet;
    public static int panScript = 0;
    public static int panTarget = 0;
    public static int panSpeed = 0;
    public static String titleText = null;
    public static boolean specialMap = false;
    public int dialogPortrait;
    public int dialogPage;
    public String[] dialogLines;
    public String speakerName;
    public int questionScript;
    public int promptVar;
    private int dialogNextScript;
    private String[] questionLines;
    private boolean messageActive;
    public static int emoteType = 0;
    public static int emoteActor = 0;
    public static int movingActor = 0;
    public static boolean hideRequested = false;
    public Image cgImage;
    public static int cgScript;
    private int choiceCursor;
    /**
     * Kept within 0..99 by command 24, so the byte cast in command 23 keeps the value unchanged.
     */
    public int boxLeft;
    public int boxTop;
    public int boxRight;
    public int boxBottom;
    public static int hideSteps = 0;
    public static boolean optionEnabled = false;
    public static boolean hideShown = false;
    public static boolean hideActive = false;
    public static int smsMode = 1;
    public static int smsItem = 0;

    // Executes one script command with its arguments.
    public void runCommand(int command, short[] args) {
        // Recorded before the dispatch, so even an unknown command (which falls to the default and
        // does nothing) is remembered as the last one run.
        lastCommand = command;
        switch (command) {
            case 1:
                cursor = 6;
                delay = args[0];
                break;
            case 2:
                cursor = 4;
                spawnIconSlot = args[2];
                showSpawnIcon = true;
                dialogFirstLine = 0;
                dialogNextScript = args[3];
                dialogWidth = 0;
                titleWidth = 0;
                dialogHeight = 0;
                titleHeight = 0;
                // Wrap widths differ by command (200, 205, 210, 220), so the same string can break
                // into different line counts depending on which command shows it.
                dialogTextLines = GameData.wrapText((String) GameConfig.strings.elementAt(args[1]), 200);
                dialogTitle = (String) GameConfig.strings.elementAt(args[0]);
                break;
            case 3:
                cursor = 3;
                advancePending = true;
                setTitle((String) GameConfig.strings.elementAt(args[0]), args[1], args[2]);
                break;
            case 4:
                {
                    // Arguments: actor index, target tile x and y, x and y speeds, then two flags
                    // that negate the x and y speeds.
                    Sprite actor = canvasHost.sprites[args[0]];
                    actor.active = true;
                    actor.scriptedWalk = true;
                    targetX = args[1];
                    targetY = args[2];
                    actor.moving = true;
                    if (targetX != actor.x) {
                        // The x speed is assigned only when the target column differs; otherwise
                        // the actor keeps whatever speedX it already had.
                        actor.dx = args[3];
                    }
                    if (args[5] == 1) {
                        // This negation applies to the current speedX whether or not it was just
                        // assigned.
                        actor.dx = -actor.dx;
                    }
                    if (targetY != actor.y) {
                        actor.dy = args[4];
                        if (args[6] == 1) {
                            actor.dy = -actor.dy;
                        }
                    }
                    if (actor.dx > 0) {
                        if (specialWalk) {
                            actor.setFrame(8, false);
                            actor.flipped = false;
                        } else {
                            actor.setFrame(7, false);
                            actor.flipped = false;
                        }
                    } else if (actor.dx < 0) {
                        if (specialWalk) {
                            actor.setFrame(8, false);
                            actor.flipped = true;
                        } else {
                            actor.setFrame(6, false);
                            actor.flipped = true;
                        }
                    }
                    // The vertical check runs after the horizontal one, so diagonal movement ends
                    // up with the vertical action while keeping the flip chosen above.
                    if (actor.dy > 0) {
                        if (specialWalk) {
                            actor.setFrame(8, false);
                        } else {
                            actor.setFrame(5, false);
                        }
                    } else if (actor.dy < 0) {
                        if (specialWalk) {
                            actor.setFrame(8, false);
                        } else {
                            actor.setFrame(4, false);
                        }
                    }
                    // Mirrors the x-negation flag for code that reads facing after the move.
                    facingReversed = args[5] == 1;
                    break;
                }
            case 5:
                cursor = 2;
                canvasHost.map.scrolling = true;
                canvasHost.map.targetX = args[0];
                canvasHost.map.targetY = args[1];
                canvasHost.map.smooth = args[2] == 1;
                break;
            case 6:
                cursor = 11;
                cellSize = 0;
                break;
            case 7:
                clearBackground = false;
                cursor = 12;
                break;
            case 8:
                {
                    // Arguments: map id, entry point, and facing direction; the load below reads
                    // these fields back from the scene.
                    canvasHost.mapId = args[0];
                    canvasHost.spawnId = args[1];
                    canvasHost.entryState = args[2];
                    loadCounter = 0;
                    // Old resources, map and actors are released before loading, so both maps are
                    // never held in memory together.
                    releaseExtraImages();
                    tileMap.clear(true);
                    canvasHost.release();
                    canvasHost.save();
                    level = canvasHost.mapId;
                    // Any load failure is swallowed; initialisation and player placement still run
                    // on whatever did load.
                    try {
                        GameData.gcAndSleep(200);
                        tileMap.load("/m", canvasHost.mapId);
                        tileMap.setOpen(true);
                        canvasHost.loadSheetTable("/a", firstActorLoad);
                        canvasHost.loadEvents("/s", canvasHost.mapId);
                    } catch (Exception ex) {}
                    canvasHost.initActors();
                    canvasHost.initEvents();
                    int[] position = canvasHost.entryPosition(canvasHost.spawnId);
                    Sprite.player.x = position[0];
                    Sprite.player.y = position[1];
                    // The modulo keeps the stored direction within the eight actions 0..7, e.g. 10
                    // becomes 2.
                    Sprite.player.setFrame(canvasHost.entryState % 8, false);
                    Sprite.player.layer = 0;
                    Sprite.followMode = 0;
                    for (int i = 0; i < canvasHost.sprites.length; i++) {
                        Sprite actor = canvasHost.sprites[i];
                        if (actor != null) {
                            actor.updateLayer();
                        }
                    }
                    // The camera focuses only after the player's tile and every actor's reset are
                    // in place, so it centres on the new position.
                    tileMap.update(true);
                    applySelection();
                    setMessage(GameData.mapNames[level]);
                    for (int i = 0; i < GameData.specialMaps.length; i++) {
                        if (level == GameData.specialMaps[i]) {
                            blackout = true;
                        }
                    }
                    // The && pair binds before ||, so maps 19 through 29, plus map 44, get music
                    // index 2 and all others get 0.
                    if (level >= 19 && level <= 29 || level == 44) {
                        GameData.musicTrack = 2;
                    } else {
                        GameData.musicTrack = 0;
                    }
                    for (int i = 0; i < GameData.specialMaps.length; i++) {
                        if (level == GameData.specialMaps[i]) {
                            blackout = true;
                            break;
                        }
                    }
                    canvasHost.resetView();
                    break;
                }
            case 10:
                GameConfig.values[args[0]] = 0;
                break;
            case 13:
                {
                    cursor = 7;
                    choiceVar = args[0];
                    menuSel = 0;
                    String question = (String) GameConfig.strings.elementAt(args[1]);
                    StringBuffer buffer = new StringBuffer();
                    // keep the text up to and including the full-width question mark
                    buffer.append(question.substring(0, question.indexOf("\uff1f") + 1));
                    buffer.append(GameData.choiceSuffix);
                    menuItems2 = GameData.wrapText(buffer.toString(), 210);
                    break;
                }
            case 14:
                player.giveItem(args[0], args[1]);
                break;
            case 15:
                {
                    cursor = 3;
                    StringBuffer buffer = new StringBuffer();
                    switch (args[0]) {
                        // Target 4 means every party member; any other value is an index into
                        // Hero.roster.
                        case 4:
                            {
                                for (int i = 0; i < player.memberCount; i++) {
                                    // experience is capped at 235200
                                    if (player.members[i].exp + args[1] >= 235200) {
                                        player.members[i].exp = 235200;
                                    } else {
                                        player.members[i].exp += args[1];
                                    }
                                }
                                buffer.append("\u5168\u4f53");
                                break;
                            }
                        default:
                            {
                                if (Hero.roster[args[0]].exp + args[1] >= 235200) {
                                    Hero.roster[args[0]].exp = 235200;
                                } else {
                                    Hero.roster[args[0]].exp += args[1];
                                }
                                buffer.append(Hero.roster[args[0]].name);
                                break;
                            }
                    }
                    buffer.append("\u83b7\u53d6");
                    // The message reports the full amount given, even when the cap absorbed part
                    // of it.
                    buffer.append(args[1]);
                    buffer.append("\u7ecf\u9a8c");
                    setTitle(buffer.toString(), 5, 10);
                    break;
                }
            case 16:
                {
                    Animator fighter = (Hero) player.members[args[0]];
                    short skill = args[1];
                    // The skill list grows by one: old entries are copied, and the new id goes
                    // last; duplicates are not checked.
                    short[] skills = new short[fighter.skills.length + 1];
                    GameData.copyArray(fighter.skills, 0, skills, 0, fighter.skills.length);
                    skills[fighter.skills.length] = skill;
                    fighter.skills = skills;
                    break;
                }
            case 18:
                {
                    // Commands 18, 32 and 45 read the actor index from a script variable; 49, 50
                    // and 59 take it directly from the argument.
                    Sprite actor = canvasHost.sprites[GameConfig.values[args[0]]];
                    actor.active = true;
                    actor.setFrame(args[1], false);
                    actor.x = actor.prevX = args[2];
                    actor.y = actor.prevY = args[3];
                    cursor = 0;
                    break;
                }
            case 19:
                noticeLines = GameData.wrapText((String) GameConfig.strings.elementAt(args[0]), 220);
                counter = 0;
                cursor = 13;
                break;
            case 20:
                cursor = 7;
                choiceVar = args[0];
                menuSel = 0;
                menuItems2 = GameData.wrapText((String) GameConfig.strings.elementAt(args[1]), 210);
                // The final mode is 25; the earlier assignment of 7 is overwritten before the
                // method returns.
                cursor = 25;
                break;
            case 23:
                GameConfig.values[args[0]] = (byte) jadeCount;
                break;
            case 24:
                // Mode 0 adds and caps at 99, showing a message only when the cap is hit; any
                // other mode subtracts.
                if (args[0] == 0) {
                    jadeCount += args[1];
                    if (jadeCount > 99) {
                        jadeCount = 99;
                        setTitle("\u901a\u7075\u7389\u6570\u91cf\u5df2\u6ee1", 2, 10);
                        cursor = 3;
                    }
                    break;
                }
                // Subtraction happens only while the count is positive, and the result is clamped
                // at 0; e.g. 3 minus 5 leaves 0.
                if (jadeCount > 0) {
                    jadeCount -= args[1];
                    if (jadeCount < 0) {
                        jadeCount = 0;
                    }
                }
                break;
            case 26:
                {
                    advancePending = true;
                    StringBuffer buffer = new StringBuffer();
                    buffer.append((String) GameConfig.strings.elementAt(args[0]));
                    // The variable is appended as a number between two script strings to build the
                    // message.
                    buffer.append(GameConfig.values[args[1]]);
                    buffer.append((String) GameConfig.strings.elementAt(args[2]));
                    setTitle(buffer.toString(), args[3], 10);
                    cursor = 3;
                    break;
                }
            case 28:
                GameConfig.endState = 3;
                break;
            case 29:
                cursor = 9;
                break;
            case 30:
                cursor = 1;
                break;
            case 31:
                cursor = 18;
                delayCounter = 0;
                // The target and variable are kept for the prompt that mode 18 shows; the cursor
                // restarts on the first choice.
                scriptTroopId = args[0];
                resultSlot = args[1];
                break;
            case 32:
                canvasHost.sprites[GameConfig.values[args[0]]].active = false;
                cursor = 0;
                break;
            case 33:
                {
                    // Arguments: actor index, a value passed through to showBubble, and the string
                    // wrapped to width 205.
                    short actorIndex = args[0];
                    String[] lines = GameData.wrapText((String) GameConfig.strings.elementAt(args[2]), 205);
                    showBubble(actorIndex, args[1], lines);
                    cursor = 0;
                    break;
                }
            case 34:
                player.addMember(args[0]);
                player.removeMember(args[0]);
                applySelection();
                break;
            case 35:
                player.removeMember(args[0]);
                player.addMember(args[0]);
                // The member is placed only after being added back, so it exists when placeMember
                // runs.
                placeMember(args[0], args[1]);
                applySelection();
                break;
            case 36:
                player.removeMember(args[0]);
                break;
            case 37:
                {
                    // Reloads the map already recorded in the scene, reusing its entry point and
                    // direction; unlike command 8 it leaves the music index and blackout
                    // untouched.
                    loadCounter = 0;
                    releaseExtraImages();
                    tileMap.clear(true);
                    canvasHost.release();
                    canvasHost.save();
                    level = canvasHost.mapId;
                    try {
                        GameData.gcAndSleep(200);
                        tileMap.load("/m", canvasHost.mapId);
                        tileMap.setOpen(true);
                        canvasHost.loadSheetTable("/a", firstActorLoad);
                        canvasHost.loadEvents("/s", canvasHost.mapId);
                    } catch (Exception ex) {}
                    canvasHost.initActors();
                    canvasHost.initEvents();
                    int[] position = canvasHost.entryPosition(canvasHost.spawnId);
                    Sprite.player.x = position[0];
                    Sprite.player.y = position[1];
                    Sprite.player.setFrame(canvasHost.entryState % 8, false);
                    Sprite.player.layer = 0;
                    Sprite.followMode = 0;
                    for (int i = 0; i < canvasHost.sprites.length; i++) {
                        Sprite actor = canvasHost.sprites[i];
                        if (actor != null) {
                            actor.updateLayer();
                        }
                    }
                    tileMap.update(true);
                    applySelection();
                    setMessage(GameData.mapNames[level]);
                    canvasHost.resetView();
                    break;
                }
            case 38:
                GameConfig.values[args[0]] = (byte) Sprite.pickupRefusal;
                break;
            case 39:
                {
                    helpMode = 8;
                    int unlockStep = 0;
                    GameData.smsTitle = "\u5b66\u4e60\u5f00\u9501\u672f";
                    GameData.smsText = "\u4e60\u5f97\u5f00\u9501\u672f\u540e\u53ef\u5f00\u542f\u795e\u5947\u5b9d\u7bb1\uff0c\u793c\u54c1\u591a\u591a\u673a\u4f1a\u96be\u5f97\uff01\u9700\u53d1\u90011\u6761\u514d\u8d391\u6761\u4ed8\u8d39\u77ed\u4fe1\uff0c\u51712\u6761\uff0c";
                    GameData.smsCount = 2;
                    // Nothing happens unless the script flag is 0 and SMS is enabled.
                    if (GameConfig.values[args[0]] == 0 && smsEnabled) {
                        // Mode 1 unlocks on a single successful send.
                        if (appVersion == 1) {
                            if (GameData.sendSms("08", dataStore, 8)) {
                                flagD = true;
                                cursor = 3;
                                setTitle("\u606d\u559c\u4e60\u5f97\u5f00\u9501\u672f", 5, 20);
                                // Record 4 is saved right after the unlock, so it persists.
                                saveSlot(4);
                                smsPending = false;
                                break;
                            }
                            cursor = 3;
                            setTitle("\u673a\u4f1a\u5931\u53bb\u4e86\u5c31", 5, 20);
                            smsPending = false;
                            break;
                        }
                        // Mode 2 is a two-step purchase tracked in GameData.smsProgress[8]: step 0
                        // only clears the pending flag, and step 1 grants the unlock and saves.
                        if (appVersion == 2) {
                            if (GameData.smsProgress[8] == 0) {
                                if (GameData.sendSms("08", dataStore, 8)) {
                                    smsPending = false;
                                    int nextStep = 1;
                                } else {
                                    cursor = 3;
                                    setTitle("\u673a\u4f1a\u5931\u53bb\u4e86\u5c31", 5, 20);
                                    smsPending = false;
                                }
                            }
                            if (GameData.smsProgress[8] == 1) {
                                if (GameData.sendSms("08", dataStore, 8)) {
                                    flagD = true;
                                    cursor = 3;
                                    setTitle("\u606d\u559c\u4e60\u5f97\u5f00\u9501\u672f", 5, 20);
                                    saveSlot(4);
                                    smsPending = false;
                                    int nextStep = 0;
                                    break;
                                }
                                cursor = 3;
                                setTitle("\u673a\u4f1a\u5931\u53bb\u4e86\u5c31", 5, 20);
                                smsPending = false;
                                int nextStep = 0;
                            }
                        }
                    }
                    break;
                }
            case 40:
                helpMode = 12;
                // Same flow as command 39, for item 12 and the progress slot 12.
                if (GameConfig.values[args[0]] == 0 && smsEnabled) {
                    if (appVersion == 1) {
                        if (GameData.sendSms("17", dataStore, 12)) {
                            soundOn = true;
                            cursor = 3;
                            setTitle("\u901a\u7075\u6e05\u602a\u529f\u80fd\u5df2\u5f00\u542f", 5, 20);
                            saveSlot(4);
                            smsPending = false;
                            break;
                        }
                        cursor = 3;
                        setTitle("\u673a\u4f1a\u5931\u53bb\u4e86\u5c31", 5, 20);
                        smsPending = false;
                        break;
                    }
                    if (appVersion == 2) {
                        if (GameData.smsProgress[12] == 0) {
                            if (GameData.sendSms("17", dataStore, 12)) {
                                smsPending = false;
                                break;
                            }
                            cursor = 3;
                            setTitle("\u673a\u4f1a\u5931\u53bb\u4e86\u5c31", 5, 20);
                            smsPending = false;
                            break;
                        }
                        if (GameData.smsProgress[12] == 1) {
                            if (GameData.sendSms("17", dataStore, 12)) {
                                soundOn = true;
                                cursor = 3;
                                setTitle("\u901a\u7075\u6e05\u602a\u529f\u80fd\u5df2\u5f00\u542f", 5, 20);
                                saveSlot(4);
                                smsPending = false;
                                break;
                            }
                            cursor = 3;
                            setTitle("\u673a\u4f1a\u5931\u53bb\u4e86\u5c31", 5, 20);
                            smsPending = false;
                        }
                    }
                }
                break;
            case 41:
                canvasHost.sprites[args[1]].showMarker(args[0]);
                indicatorSprite = args[1];
                indicatorFrame = args[0];
                cursor = 15;
                delay = args[2];
                break;
            case 42:
                {
                    int i = 0;
                    while (true) {
                        if (i >= canvasHost.sprites.length) {
                            break;
                        }
                        // Stores the index of the first actor whose kind matches; if none matches,
                        // the variable keeps its old value.
                        if (canvasHost.sprites[i].type == args[1]) {
                            GameConfig.values[args[0]] = (byte) i;
                            break;
                        }
                        i++;
                    }
                    break;
                }
            case 43:
                {
                    // Slot 0 of the first member holds -1 when empty; the script then receives 88
                    // instead of an item id.
                    short equipped = ((Hero) player.members[0]).equipSlots[0];
                    if (equipped != -1) {
                        GameConfig.values[args[0]] = (byte) equipped;
                        break;
                    }
                    GameConfig.values[args[0]] = 88;
                    break;
                }
            case 44:
                {
                    Hero hero = (Hero) player.members[0];
                    // Unequips only when something is in slot 0.
                    if (hero.equipSlots[0] != -1) {
                        hero.equip(0, -1);
                    }
                    break;
                }
            case 45:
                {
                    byte actorIndex = GameConfig.values[args[0]];
                    canvasHost.sprites[actorIndex].setFrame(args[1], false);
                    canvasHost.sprites[actorIndex].dx = 0;
                    canvasHost.sprites[actorIndex].dy = 0;
                    break;
                }
            case 46:
            case 60:
                {
                    // Command 60 takes the actor index directly; command 46 reads it from a script
                    // variable.
                    movingActor = args[0];
                    Sprite actor;
                    if (command == 60) {
                        actor = canvasHost.sprites[args[0]];
                    } else {
                        actor = canvasHost.sprites[GameConfig.values[args[0]]];
                    }
                    actor.active = true;
                    actor.scriptedWalk = true;
                    actor.moving = true;
                    facingReversed = false;
                    actor.moveSpeed = args[2];
                    // Direction 0 moves +x, 1 moves -x, 2 moves +y, 3 moves -y; the target is the
                    // current tile plus or minus args[1] steps.
                    switch (args[3]) {
                        case 0:
                            targetX = actor.x + args[1];
                            targetY = actor.y;
                            actor.dx = args[2];
                            actor.dy = 0;
                            break;
                        case 1:
                            targetX = actor.x - args[1];
                            targetY = actor.y;
                            actor.dx = -args[2];
                            actor.dy = 0;
                            break;
                        case 2:
                            targetY = actor.y + args[1];
                            targetX = actor.x;
                            actor.dy = args[2];
                            actor.dx = 0;
                            break;
                        case 3:
                            targetY = actor.y - args[1];
                            targetX = actor.x;
                            actor.dy = -args[2];
                            actor.dx = 0;
                            break;
                        default:
                            break;
                    }
                    // Maps a facing action 0..3 to walking action 4..7, e.g. 2 becomes 6; an
                    // action already in 4..7 stays the same.
                    actor.setFrame(actor.animState % 4 + 4, false);
                    break;
                }
            case 47:
                if (args[0] == 0) {
                    for (int i = 0; i < canvasHost.sprites.length; i++) {
                        if (canvasHost.sprites[i].type == 0) {
                            canvasHost.sprites[i].active = false;
                        }
                    }
                    break;
                }
                for (int i = 0; i < canvasHost.sprites.length; i++) {
                    // A nonzero argument selects kind-0 actors whose action equals the argument
                    // minus one, e.g. 3 hides those with action 2.
                    if (canvasHost.sprites[i].type == 0 && canvasHost.sprites[i].animState == args[0] - 1) {
                        canvasHost.sprites[i].active = false;
                    }
                }
                break;
            case 48:
                // Only active members are healed; reserve members beyond activeCount are
                // untouched.
                for (int i = 0; i < player.memberCount; i++) {
                    player.members[i].alive = true;
                    ((Hero) player.members[i]).refresh();
                }
                break;
            case 49:
                {
                    Sprite actor = canvasHost.sprites[args[0]];
                    actor.active = true;
                    actor.setFrame(args[1], false);
                    actor.x = actor.prevX = args[2];
                    actor.y = actor.prevY = args[3];
                    cursor = 0;
                    break;
                }
            case 50:
                canvasHost.sprites[args[0]].active = false;
                cursor = 0;
                break;
            case 51:
                if (args[0] == 1) {
                    battleLocked = false;
                    autoMode = false;
                    break;
                }
                battleLocked = true;
                battleLocked = false;
                break;
            case 52:
                {
                    short memberIndex = args[0];
                    player.members[memberIndex].setStats(args[1], args[2], args[3], args[4], args[5], args[6], args[7]);
                    break;
                }
            case 53:
                // Control switches to the given actor, and the camera pans to its tile; args[1]
                // sets both the flip and smooth scrolling.
                canvasHost.map.flipped = args[1] == 1;
                Sprite.player = canvasHost.sprites[args[0]];
                canvasHost.map.scrolling = true;
                canvasHost.map.targetX = Sprite.player.x;
                canvasHost.map.targetY = Sprite.player.y;
                canvasHost.map.smooth = args[1] == 1;
                break;
            case 54:
                // Mode 0 gives money and clears the result flag; any other mode is a payment.
                if (args[0] == 0) {
                    player.money += args[1];
                    GameConfig.values[args[2]] = 0;
                    cursor = 3;
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("\u606d\u559c\u83b7\u53d6");
                    buffer.append(args[1]);
                    buffer.append("\u4e24");
                    setTitle(buffer.toString(), 5, 10);
                    break;
                }
                // Payment succeeds only if the party has enough money: the flag is set to 0 and
                // money deducted, otherwise the flag is 1 and money is left unchanged.
                if (args[1] <= player.money) {
                    GameConfig.values[args[2]] = 0;
                    player.money -= args[1];
                    break;
                }
                GameConfig.values[args[2]] = 1;
                break;
            case 55:
                // The range 0..99 fits the byte variable without wrapping.
                GameConfig.values[args[0]] = (byte) GameData.randomInt(0, 99);
                break;
            case 56:
                {
                    // The stored byte is signed, so widening keeps its sign before the comparison.
                    short value = GameConfig.values[args[0]];
                    // The range is half-open: with bounds 10 and 20, a value of 20 sets the flag
                    // to 1.
                    if (value >= args[1] && value < args[2]) {
                        GameConfig.values[args[3]] = 0;
                        break;
                    }
                    GameConfig.values[args[3]] = 1;
                    break;
                }
            case 57:
                {
                    short itemId = args[1];
                    // List type 0 selects items and 1 selects equipment; only these two assign a
                    // list.
                    short listType = args[0];
                    short[] ids = null;
                    switch (listType) {
                        case 0:
                            ids = player.itemIds;
                            break;
                        case 1:
                            ids = player.equipIds;
                            break;
                        default:
                            break;
                    }
                    // The result is inverted from a boolean: 0 means found, 1 means not found.
                    GameConfig.values[args[2]] = 1;
                    int i = 0;
                    while (true) {
                        if (i >= ids.length) {
                            break;
                        }
                        if (ids[i] == itemId) {
                            GameConfig.values[args[2]] = 0;
                            break;
                        }
                        i++;
                    }
                    break;
                }
            case 58:
                {
                    short listType = args[0];
                    short itemId = args[1];
                    short[] ids = null;
                    switch (listType) {
                        case 0:
                            ids = player.itemIds;
                            break;
                        case 1:
                            ids = player.equipIds;
                            break;
                        default:
                            break;
                    }
                    int i = 0;
                    while (true) {
                        if (i >= ids.length) {
                            break;
                        }
                        // Removal happens only if the id is present, so a missing item is a silent
                        // no-op.
                        if (ids[i] == itemId) {
                            if (listType == 0) {
                                player.removeItem(itemId);
                                break;
                            }
                            player.removeEquip(itemId);
                            break;
                        }
                        i++;
                    }
                    break;
                }
            case 59:
                canvasHost.sprites[args[0]].setFrame(args[1], false);
                canvasHost.sprites[args[0]].dx = 0;
                canvasHost.sprites[args[0]].dy = 0;
                break;
            case 61:
                effectCounter = args[0];
                // The argument is doubled; e.g. 5 becomes a fade step of 10.
                effectCounter <<= 1;
                // args[1] picks 0xFF0000 (red) for 0 or 0xFFFFFF (white) for 1; any other value
                // throws.
                fillColor = (new int[]{16711680, 16777215})[args[1]];
                cursor = 19;
                break;
            case 62:
                screenParts = args[0];
                topBarParts = args[1];
                bottomBarParts = args[2];
                // Integer division; 11 columns give 29-pixel cells with 1 pixel left over, and 0
                // columns would throw.
                cellSize = 320 / screenParts;
                effectCounter = 0;
                cursor = 21;
                break;
            case 63:
                screenParts = args[0];
                topBarParts = args[1];
                bottomBarParts = args[2];
                typewriterOn = false;
                cellSize = 320 / screenParts;
                // Unlike command 62, this effect starts from a full cell, and the typewriter's
                // bars (typewriterOn) are released first.
                effectCounter = cellSize;
                cursor = 22;
                break;
            case 64:
                charIndex = 1;
                lines = GameData.wrapText((String) GameConfig.strings.elementAt(args[0]), 220);
                textPace = args[1];
                typing = true;
                typewriterLine = 0;
                lineTimer = 0;
                break;
            case 65:
                clearBackground = false;
                lines = GameData.wrapText((String) GameConfig.strings.elementAt(args[0]), 210);
                textPace = args[1];
                // Text starts at y 325 and moves from there in mode 26.
                textScrollY = 325;
                cursor = 26;
                break;
            case 66:
                canvasHost.sprites[args[1]].showMarker(args[0]);
                cursor = 30;
                delay = args[2];
                break;
            case 67:
                {
                    Sprite source = canvasHost.sprites[args[2]];
                    this.shownActor = args[0];
                    Sprite spawned = canvasHost.sprites[args[0]];
                    spawned.active = true;
                    spawned.setFrame(args[1], true);
                    // The new actor appears on the source actor's tile, and that tile also becomes
                    // its home.
                    spawned.x = spawned.prevX = source.x;
                    spawned.y = spawned.prevY = source.y;
                    delay = args[3];
                    cursor = 23;
                    break;
                }
            case 69:
                try {
                    short linkIndex = args[0];
                    // The game pauses before handing the link to the platform; a failed request is
                    // ignored, leaving it paused.
                    pauseGame();
                    midlet.platformRequest(GameData.links[linkIndex]);
                    break;
                } catch (Exception ex) {
                    break;
                }
            case 70:
                checkpointSaved = true;
                // Record 5 is the save slot written here; checkpointSaved is set first so it is part of
                // the save.
                saveSlot(5);
                cursor = 3;
                setTitle("\u5f53\u524d\u6e38\u620f\u5b58\u50a8\u5b8c\u6bd5", 4, 20);
                break;
            case 71:
                GameConfig.values[args[0]] = (byte) gemCount2;
                break;
            case 72:
                // The argument array is kept by reference for mode 36 to read later.
                pendingArgs = args;
                cursor = 36;
                break;
            case 73:
                // Level, like the money and class reads, is stored through a byte cast, so only
                // values up to 127 read back unchanged.
                GameConfig.values[args[0]] = (byte) player.members[0].level;
                break;
            case 74:
                cursor = 27;
                choiceVar = args[0];
                menuSel = 0;
                menuItems2 = GameData.wrapText((String) GameConfig.strings.elementAt(args[1]), 210);
                break;
            case 75:
                {
                    Animator fighter = (Hero) player.members[args[0]];
                    short removed = args[1];
                    short[] kept = new short[fighter.skills.length - removed];
                    GameData.copyArray(fighter.skills, 0, kept, 0, kept.length);
                    fighter.skills = kept;
                    break;
                }
            case 76:
                clearBackground = false;
                lines = GameData.wrapText((String) GameConfig.strings.elementAt(args[0]), 210);
                textPace = args[1];
                textScrollY = 325;
                cursor = 29;
                break;
            case 77:
                Menu.shaking = true;
                Menu.shakePower = args[0];
                Menu.shakeMode = 1;
                break;
            case 78:
                player.members[selectedMember].type = args[0];
                recalcStats();
                statsChanged = true;
                break;
            case 79:
                GameConfig.values[args[0]] = (byte) player.members[selectedMember].type;
                break;
            case 80:
                if (args[0] == 0) {
                    for (int i = 0; i < canvasHost.sprites.length; i++) {
                        if (canvasHost.sprites[i].type == 0) {
                            canvasHost.sprites[i].active = true;
                        }
                    }
                    break;
                }
                for (int i = 0; i < canvasHost.sprites.length; i++) {
                    if (canvasHost.sprites[i].type == 0 && canvasHost.sprites[i].animState == args[0] - 1) {
                        canvasHost.sprites[i].active = true;
                    }
                }
                break;
            case 82:
                // Only the low 8 bits survive the cast; e.g. 300 reads back as 44.
                GameConfig.values[args[0]] = (byte) player.money;
                break;
            case 83:
                blackout = false;
                break;
            case 84:
                screenParts = args[0];
                topBarParts = args[1];
                bottomBarParts = args[2];
                cellSize = 320 / screenParts;
                effectCounter = 0;
                barStep = args[3];
                lines = GameData.wrapText((String) GameConfig.strings.elementAt(args[4]), 210);
                textPace = args[5];
                // Evaluated left to right, this is cell size times rows minus 5; e.g. 11 columns
                // and 2 rows give 29 * 2 - 5 = 53.
                textScrollY = 320 / screenParts * topBarParts - 5;
                captionImageName = (String) GameConfig.strings.elementAt(args[6]);
                captionPhase = 0;
                cursor = 31;
                break;
            case 85:
                {
                    Hero hero = heroes[args[0]];
                    // Loyalty above 100 is capped at 100; there is no lower bound.
                    if (args[1] <= 100) {
                        hero.loyalty = args[1];
                        break;
                    }
                    hero.loyalty = 100;
                    break;
                }
            case 86:
                {
                    if (args[0] == 0) {
                        Menu.shaking = true;
                        Menu.shakeMode = 0;
                        Menu.shakePower = 10;
                    } else {
                        Menu.shaking = false;
                        Menu.shakeMode = 1;
                        Menu.shakePower = 0;
                    }
                    // The final shake mode is always the raw argument, whichever branch ran.
                    Menu.shakeMode = args[0];
                    break;
                }
            case 87:
                {
                    Menu.locked = false;
                    cursor = 32;
                    canvasHost.map.scrolling = true;
                    canvasHost.map.targetX = args[5];
                    canvasHost.map.targetY = args[6];
                    // panLimitY copies the vertical pan, and the follow-up script for the text is
                    // fixed at 1.
                    panLimitY = args[6];
                    panStep = args[7];
                    panPhase = 5;
                    canvasHost.map.smooth = false;
                    screenParts = args[0];
                    topBarParts = args[1];
                    bottomBarParts = args[2];
                    cellSize = 320 / screenParts;
                    effectCounter = 0;
                    barStep = args[3];
                    lines = GameData.wrapText((String) GameConfig.strings.elementAt(args[4]), 210);
                    textPace = 1;
                    textScrollY = 320 / screenParts * topBarParts - 5;
                    break;
                }
            case 88:
                hideSteps = args[0];
                hideRequested = args[1] == 1;
                // Hiding applies only when the second argument is 1; otherwise only hideSteps is
                // stored.
                if (hideRequested) {
                    // hide actors of kinds 2 and 3 while steps remain, show them again otherwise
                    if (hideSteps > 0) {
                        for (int i = 0; i < canvasHost.sprites.length; i++) {
                            if (canvasHost.sprites[i].type == 2) {
                                canvasHost.sprites[i].active = false;
                            }
                            if (canvasHost.sprites[i].type == 3) {
                                canvasHost.sprites[i].active = false;
                            }
                        }
                        hideActive = true;
                        hideShown = true;
                        break;
                    }
                    // With no steps left, kinds 2 and 3 are shown again and all hide flags are
                    // cleared.
                    for (int i = 0; i < canvasHost.sprites.length; i++) {
                        if (canvasHost.sprites[i].type == 2) {
                            canvasHost.sprites[i].active = true;
                        }
                        if (canvasHost.sprites[i].type == 3) {
                            canvasHost.sprites[i].active = true;
                        }
                    }
                    applySelection();
                    hideActive = false;
                    hideRequested = false;
                    hideShown = false;
                }
                break;
            case 89:
                optionEnabled = args[0] == 1;
                break;
            case 90:
                cursor = 33;
                break;
            case 91:
                applySelection();
                break;
            case 92:
                // The sheet and effect actor are built once and reused until command 93 drops
                // them; a failed load only prints a message and leaves the sheet null, so the next
                // call tries again.
                if (effectSheet == null) {
                    try {
                        effectSheet = new SpriteSheet("/cz01_b_tx", 0, true);
                    } catch (Exception ex) {
                        System.out.println("\u52a0\u8f7dLOAD\u9519\u8bef");
                    }
                    overlaySprite = new Sprite();
                    overlaySprite.active = false;
                    overlaySprite.sheet = effectSheet;
                    effectSheet = overlaySprite.sheet;
                }
                overlaySprite.setFrame(args[0], true);
                overlaySprite.x = overlaySprite.prevX = args[1];
                overlaySprite.y = overlaySprite.prevY = args[2];
                delay = args[3];
                cursor = 34;
                break;
            case 93:
                // Clearing both references makes the next 92 or 94 rebuild them.
                overlaySprite = null;
                effectSheet = null;
                break;
            case 94:
                if (effectSheet == null) {
                    try {
                        effectSheet = new SpriteSheet("/cz01_b_tx", 0, true);
                    } catch (Exception ex) {
                        System.out.println("\u52a0\u8f7dLOAD\u9519\u8bef");
                    }
                    overlaySprite = new Sprite();
                    overlaySprite.active = false;
                    overlaySprite.sheet = effectSheet;
                    effectSheet = overlaySprite.sheet;
                }
                break;
            case 95:
                switch (args[0]) {
                    case 0:
                        // Only values 0 and 1 load an image; any other value keeps the previous
                        // image.
                        image = GameData.loadImage("/us_cg0.bins");
                        break;
                    case 1:
                        image = GameData.loadImage("/us_cg1.bins");
                        break;
                    default:
                        break;
                }
                imageDuration = args[1];
                delay = args[1];
                cursor = 35;
                break;
            case 96:
                // Indices 0..3 select music; anything higher shows a message instead.
                if (args[0] < 4) {
                    if (args[0] < 4) {
                        GameData.musicTrack = args[0];
                        break;
                    }
                    if (GameData.musicOn) {
                        GameData.stopMusic();
                    }
                    break;
                }
                cursor = 3;
                advancePending = true;
                setTitle("\u767d\u75f4\uff0c\u54b1\u4eec\u597d\u50cf\u6ca1\u90a3\u4e48\u591a\u97f3\u4e50\u5427\uff01", 100, 0);
                break;
            case 97:
                {
                    short itemId = args[1];
                    short listType = args[0];
                    short[] ids = null;
                    switch (listType) {
                        case 0:
                            ids = player.itemIds;
                            break;
                        case 1:
                            ids = player.equipIds;
                            break;
                        default:
                            break;
                    }
                    // The count defaults to 0 when the id is absent; the id and count arrays are
                    // parallel, so index i holds both values.
                    GameConfig.values[args[2]] = 0;
                    int i = 0;
                    while (true) {
                        if (i >= ids.length) {
                            break;
                        }
                        if (ids[i] == itemId) {
                            switch (listType) {
                                case 0:
                                    GameConfig.values[args[2]] = (byte) player.itemCounts[i];
                                    break;
                                case 1:
                                    GameConfig.values[args[2]] = (byte) player.equipCounts[i];
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        i++;
                    }
                    break;
                }
            case 98:
                {
                    Hero hero = (Hero) player.members[args[0]];
                    short equipped = hero.equipSlots[0];
                    int id = args[1];
                    while (true) {
                        // Range is half-open: slot 0 is cleared only when its id is at least
                        // args[1] and below args[2].
                        if (id >= args[2]) {
                            break;
                        }
                        if (equipped == id) {
                            hero.equip(0, -1);
                            break;
                        }
                        id++;
                    }
                    break;
                }
            default:
                break;
        }
    }

    // Command 69: pauses the game before the platform request; run() then idles until the
    // resume key.
    private void pauseGame() {
        suspended = true;
    }

    // Command 78: recomputes the stats of the selected member after its class was changed.
    private void recalcStats() {
        ((Hero) player.members[selectedMember]).refresh();
    }

    // Command 33: no speech bubble is drawn anywhere, so the first line is shown as the map
    // banner.
    private void showBubble(short actor, short kind, String[] lines) {
        setMessage(lines[0]);
    }

    // Command 35: addMember appends, so the re-added member is moved from the last entry of the
    // party order to position pos.
    private void placeMember(short member, short pos) {
        Cursor side = player;
        int i = side.memberCount - 1;
        Animator moved = side.members[i];
        for (; i > pos; i--) {
            side.members[i] = side.members[i - 1];
            side.recordIds[i] = side.recordIds[i - 1];
        }
        side.members[pos] = moved;
        side.recordIds[pos] = member;
    }

    public void setTitle(String text, int colorIndex, int frames) {
        this.message4 = text;
        // colorIndex indexes borderColors, so it must be 0..5.
        messageColor = borderColors[colorIndex];
        this.delayCounter = frames;
    }

    private void runPhases(int imageId, int mode, String[] lines) {
        Image image = GameData.loadImage(new StringBuffer().append("/dh").append(imageId).append(".bins").toString());
        phase = 1;
        phaseTimer = 0;
        while (true) {
            // Each frame lasts at least 70 ms; the loop yields until that deadline.
            long frameEnd = System.currentTimeMillis() + 70;
            switch (phase) {
                case 1:
                    advanceWait();
                    clearScreen();
                    break;
                case 2:
                    advancePhase(mode);
                    drawSplash(image);
                    break;
                case 3:
                    KeyInput.beginFrame();
                    updateExit(lines);
                    KeyInput.endFrame();
                    drawExitList(image, lines);
                    break;
                case 4:
                    KeyInput.beginFrame();
                    updateOutro();
                    KeyInput.endFrame();
                    drawOutro(image, lines);
                    break;
                // The loop only ends once a confirm handler sets phase to -1.
                default:
                    return;
            }
            renderer.flush();
            while (frameEnd > System.currentTimeMillis()) {
                Thread.yield();
            }
        }
    }

    private void advanceWait() {
        // Because of the post-increment, phase 2 starts on the seventh call (phaseTimer 0 to 6).
        if (phaseTimer++ > 5) {
            phaseTimer = 0;
            phase = 2;
        }
    }

    private void clearScreen() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
    }

    private void advancePhase(int mode) {
        // Grows by 2 per frame, so the reveal ends after 36 frames (72 > 70).
        phaseTimer += 2;
        if (phaseTimer > 70) {
            phaseTimer = 0;
            // mode = 0 leads to the scrolling list, and mode = 1 to the slow outro.
            switch (mode) {
                case 0:
                    phase = 3;
                    listScrolling = true;
                    listY = 320;
                    return;
                case 1:
                    phase = 4;
                    outroY = 285;
                    return;
                default:
                    return;
            }
        }
    }

    private void drawSplash(Image image) {
        int height = image.getHeight();
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        if (this.phase != 3) {
            if (this.phase != 4) {
                // The clip is a band centred on y = 25 + height/2 and 2 * phaseTimer tall, so the
                // image is revealed from its middle outward. At phaseTimer 70 the band is 140 px
                // tall.
                pushClip(graphics, 0, (25 + (height >> 1)) - this.phaseTimer, 240, this.phaseTimer << 1);
                drawImageAligned(graphics, image, 0, 0, image.getWidth(), height, 0, 0, 25, 20);
                if (this.phase != 3 && this.phase != 4) {
                    popClip(graphics);
                    return;
                } else {
                    return;
                }
            }
        }
        drawImageAligned(graphics, image, 0, 0, image.getWidth(), height, 0, 0, 25, 20);
        if (this.phase != 3) {
            if (this.phase != 4) {
                popClip(graphics);
            }
        }
    }

    private void updateExit(String[] lines) {
        // The list starts at y 320 and rises 1 px per frame. It counts as finished once listY
        // drops below 276 - 18 * (n + 1), for example 204 for three lines; only then does confirm
        // end the phase.
        if (listY-- < 276 - (18 * (lines.length + 1))) {
            listScrolling = false;
        }
        if (KeyInput.cancelPressed()) {
            if (!listScrolling) {
                phase = -1;
            }
        }
    }

    private void drawExitList(Image image, String[] lines) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        drawImageAligned(graphics, image, 0, 0, image.getWidth(), image.getHeight(), 0, 0, 25, 20);
        if (listScrolling) {
            graphics.setColor(16777215);
            // List text is clipped to the band from y 236 to 280.
            pushClip(graphics, 0, 236, 240, 44);
            for (int i = 0; i < lines.length; i++) {
                drawText(graphics, lines[i], 17, this.listY + (i * 18), 20);
            }
            popClip(graphics);
            return;
        }
        graphics.setColor(16777215);
        drawText(graphics, "退出", 235, 315, 40);
    }

    private void updateOutro() {
        this.phaseTimer++;
        // The text rises 1 px every second frame. Over the 240 frames before confirm is accepted,
        // outroY falls from 285 to 165.
        if (this.phaseTimer % 2 == 0) {
            this.outroY--;
        }
        if (this.phaseTimer > 240) {
            if (KeyInput.cancelPressed()) {
                this.phase = -1;
            }
        }
    }

    private void drawOutro(Image image, String[] lines) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        drawImageAligned(graphics, image, 0, 0, image.getWidth(), image.getHeight(), 0, 0, 25, 20);
        // The text disappears at the same frame count that starts accepting confirm.
        if (this.phaseTimer <= 240) {
            graphics.setColor(16777215);
            for (int i = 0; i < lines.length; i++) {
                pushClip(graphics, 0, 236, 240, 44);
                drawText(graphics, lines[i], 120, this.outroY + (i * 18), 18);
                popClip(graphics);
            }
            return;
        }
        graphics.setColor(16777215);
        drawText(graphics, "退出", 235, 315, 40);
    }

    public void saveSlot(int i2) {
        writeRecord(i2, true);
    }

    private byte[] buildSaveBytes(int kind) {
        byte[] record = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream outputStream = new DataOutputStream(out);
            switch (kind) {
                case 0:
                    outputStream.close();
                    out.close();
                    // A one-byte record marks an empty slot and carries no checksum. hasAnySave
                    // treats length 1 as empty, and readRecord resets the game on it.
                    return new byte[1];
                case 1:
                    writeMainState(outputStream);
                    Group.current.write(outputStream);
                    GameConfig.writeConfig(outputStream);
                    Profile.writeProfile(outputStream);
                    break;
                case 2:
                    writeSettings(outputStream);
                    break;
            }
            // append a checksum of the serialized data
            record = out.toByteArray();
            // The checksum covers only the payload written so far and is then appended as a 4-byte
            // int, so an n-byte payload is stored as n + 4 bytes. readRecord recomputes it over
            // length - 4 bytes and compares it with the last four, so nothing may be written after
            // this int.
            long checksum = GameData.checksum(record, 0, record.length);
            record = null;
            // Only the low 32 bits are stored. readRecord masks the stored value with 0xffffffffL,
            // so a checksum matches on reload only if it fits in 32 unsigned bits.
            outputStream.writeInt((int) checksum);
            outputStream.flush();
            record = out.toByteArray();
            outputStream.close();
            out.close();
        } catch (Exception e2) {
        }
        // Null if any write above throws.
        return record;
    }

    // Records 1-3 hold the save slots, 4 the settings, 6-8 the month, day and level of each slot.
    private void writeRecord(int recordId, boolean z2) {
        try {
            RecordStore store = RecordStore.openRecordStore("cz2s", true);
            // Slot 4 means the settings record alone.
            if (recordId != 4) {
                // With an existing store, every slot save also rewrites the settings record and
                // all three date/level buffers.
                if (store.getNumRecords() > 0) {
                    byte[] game = buildSaveBytes(1);
                    store.setRecord(recordId, game, 0, game.length);
                    byte[] settings = buildSaveBytes(2);
                    store.setRecord(4, settings, 0, settings.length);
                    store.setRecord(6, slotMonths, 0, slotMonths.length);
                    store.setRecord(7, slotDays, 0, slotDays.length);
                    store.setRecord(8, slotLevels, 0, slotLevels.length);
                } else {
                    // The store is empty, so all eight records are created here. In a new store
                    // addRecord hands out IDs 1, 2, 3... in call order, so the order of these
                    // calls fixes the layout. Record 5 gets the one-byte empty marker.
                    byte[] empty = buildSaveBytes(0);
                    byte[] game = buildSaveBytes(1);
                    for (int slot = 1; slot <= 3; slot++) {
                        if (slot == recordId) {
                            store.addRecord(game, 0, game.length);
                        } else {
                            store.addRecord(empty, 0, empty.length);
                        }
                    }
                    byte[] settings = buildSaveBytes(2);
                    store.addRecord(settings, 0, settings.length);
                    store.addRecord(empty, 0, empty.length);
                    // Record 5 exists only after the addRecord above, so this overwrite has to
                    // follow it.
                    if (recordId == 5) {
                        store.setRecord(5, game, 0, game.length);
                    }
                    store.addRecord(slotMonths, 0, slotMonths.length);
                    store.addRecord(slotDays, 0, slotDays.length);
                    store.addRecord(slotLevels, 0, slotLevels.length);
                }
            } else if (store.getNumRecords() > 0) {
                byte[] settings = buildSaveBytes(2);
                store.setRecord(4, settings, 0, settings.length);
            } else {
                byte[] empty = buildSaveBytes(0);
                store.addRecord(empty, 0, empty.length);
                store.addRecord(empty, 0, empty.length);
                store.addRecord(empty, 0, empty.length);
                byte[] settings = buildSaveBytes(2);
                store.addRecord(settings, 0, settings.length);
                store.addRecord(empty, 0, empty.length);
                store.addRecord(slotMonths, 0, slotMonths.length);
                store.addRecord(slotDays, 0, slotDays.length);
                store.addRecord(slotLevels, 0, slotLevels.length);
            }
            store.closeRecordStore();
        } catch (Exception e2) {
        }
    }

    public static void saveGameMeta() {
        try {
            RecordStore openRecordStore2 = RecordStore.openRecordStore("cz3s", true);
            // This store keeps a single record, ID 1.
            if (openRecordStore2.getNumRecords() > 0) {
                openRecordStore2.setRecord(1, GameData.saveRecord, 0, GameData.saveRecord.length);
            } else {
                openRecordStore2.addRecord(GameData.saveRecord, 0, GameData.saveRecord.length);
            }
            openRecordStore2.closeRecordStore();
        } catch (Exception e2) {
        }
    }

    private void loadSlot(int recordId) {
        try {
            RecordStore store = RecordStore.openRecordStore("cz2s", true);
            RecordStore openRecordStore2 = RecordStore.openRecordStore("cz3s", true);
            if (store.getNumRecords() > 0) {
                readRecord(recordId, store);
                // Reading a slot record also loads settings from record 4. Settings and the buffer
                // records are read on their own.
                if (!(recordId == 4 || recordId == 8 || recordId == 7 || recordId == 6 || recordId == 9)) {
                    readRecord(4, store);
                }
            } else {
                // An empty store sets up a fresh game instead.
                resetGame();
            }
            store.closeRecordStore();
            if (openRecordStore2.getNumRecords() > 0) {
                GameData.saveRecord = openRecordStore2.getRecord(1);
            }
            openRecordStore2.closeRecordStore();
        } catch (Exception e2) {
        }
    }

    private void updateSlots() {
        if (KeyInput.isPressed(16)) {
            saveSlotCursor++;
            // Slots are numbered 1-3, and the per-slot arrays are indexed with saveSlotCursor - 1.
            saveSlotCursor = wrapAround(saveSlotCursor, 1, 3);
        }
        if (KeyInput.isPressed(1)) {
            saveSlotCursor--;
            saveSlotCursor = wrapAround(saveSlotCursor, 1, 3);
        }
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence the +1; January gives 1.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // confirmPressed commits the choice on this screen; cancelPressed below leaves it.
        if (KeyInput.confirmPressed()) {
            if (savingMode) {
                // Each buffer write is followed by saveSlot, which rewrites the slot together with
                // records 4 and 6-8. The last call stores month, day and level together.
                slotMonths[saveSlotCursor - 1] = (byte) month;
                saveSlot(saveSlotCursor);
                slotDays[saveSlotCursor - 1] = (byte) day;
                saveSlot(saveSlotCursor);
                // level is kept as a byte and later used as an index into GameData.mapNames. It
                // must therefore be 0..127 and a valid index there.
                slotLevels[saveSlotCursor - 1] = (byte) level;
                saveSlot(saveSlotCursor);
                slotUsed[saveSlotCursor - 1] = true;
                if (titleAfterSave) {
                    titleAfterSave = false;
                    changeState(1);
                } else {
                    changeState(3);
                    changeState(17);
                    setTitle("当前游戏存储完毕", 4, 20);
                }
            } else if (slotUsed[saveSlotCursor - 1]) {
                startLoadedGame();
            }
            GameData.textColor = GameData.defaultTextColor;
        }
        if (KeyInput.cancelPressed()) {
            if (titleAfterSave) {
                titleAfterSave = false;
                changeState(1);
            } else {
                GameData.textColor = GameData.defaultTextColor;
                if (savingMode) {
                    changeState(3);
                } else {
                    changeState(13);
                }
            }
        }
    }

    private void drawSlots(Graphics graphics) {
        GameData.textColor = GameData.defaultTextColor;
        if (savingMode) {
            render(false);
            if (titleAfterSave) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
            }
            drawMessagePanel(graphics, this.saveTitle);
        } else {
            drawTitleMenu(graphics);
            if (titleAfterSave) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
            }
            drawMessagePanel(graphics, this.loadTitle);
        }
        for (int slot = 1; slot <= 3; slot++) {
            if (slot == saveSlotCursor) {
                graphics.setColor(16777215);
                GameData.textColor = 16777215;
            } else {
                graphics.setColor(0);
                GameData.textColor = GameData.defaultTextColor;
            }
            if (slotUsed[slot - 1]) {
                // Rows are 24 px apart starting at y 147, so slots 1, 2 and 3 sit at 147, 171 and
                // 195. slotLabels[0] is the empty-slot label, and [1..3] are the filled ones.
                drawText(graphics, this.slotLabels[slot], 120, 136 + ((slot - 1) * 24) + 11, 3);
            } else {
                drawText(graphics, this.slotLabels[0], 120, 136 + ((slot - 1) * 24) + 11, 3);
            }
        }
    }

    private void loadSlotLabels() {
        boolean hasAnySave = hasAnySave();
        if (hasAnySave) {
            StringBuffer label = new StringBuffer();
            for (int i = 0; i < slotUsed.length; i++) {
                if (slotUsed[i]) {
                    // Example: a slot saved on 3 May at level 2 gives "5月3日：" followed by
                    // GameData.mapNames[2].
                    label.append(slotMonths[i]).append("月").append(slotDays[i]).append("日：").append(GameData.mapNames[slotLevels[i]]);
                    this.slotLabels[i + 1] = label.toString();
                    // The buffer is cleared so each label holds only its own slot.
                    label.delete(0, label.length());
                }
            }
        }
        // Opening the load list with no save shows noSaveMessage instead.
        if (!savingMode && !hasAnySave) {
            changeState(17);
            previousState = 13;
            setTitle(this.noSaveMessage, 4, 20);
        }
    }

    private boolean hasAnySave() {
        boolean found = false;
        // Rebuilt on every call, so all flags stay false when the store is empty or cannot be
        // opened.
        this.slotUsed = new boolean[3];
        try {
            RecordStore store = RecordStore.openRecordStore("cz2s", true);
            if (store.getNumRecords() > 0) {
                for (int slot = 1; slot <= this.slotUsed.length; slot++) {
                    // Length 1 is the empty-slot marker written by buildSaveBytes(0).
                    if (store.getRecord(slot).length != 1) {
                        this.slotUsed[slot - 1] = true;
                        found = true;
                    }
                }
            }
            store.closeRecordStore();
        } catch (RecordStoreException e2) {
        }
        return found;
    }

    private void drawMessagePanel(Graphics graphics, String text) {
        drawImageBox(graphics, panelImage, 30, 102, 180, 115);
        graphics.setColor(16777215);
        drawText(graphics, text, 120, 119, 3);
    }

    private void writeMainState(DataOutputStream stream) throws IOException {
        stream.writeByte(level);
        stream.writeByte(offsetY);
        for (int i = 0; i < selectedFlags.length; i++) {
            stream.writeBoolean(selectedFlags[i]);
        }
        stream.writeShort(jadeCount);
        stream.writeInt(Sprite.player.x);
        stream.writeInt(Sprite.player.y);
        stream.writeInt(bonusF);
        stream.writeBoolean(flagT2);
        stream.writeBoolean(randomEncountersOn);
        stream.writeInt(coinCount2);
    }

    private void writeSettings(DataOutputStream stream) throws IOException {
        stream.writeBoolean(soundOn);
        stream.writeBoolean(flagD);
        stream.writeBoolean(flagF);
        stream.writeBoolean(flagG);
        stream.writeShort(defaultCost);
        stream.writeByte(GameData.expTier);
        stream.writeByte(GameData.expMultiplier);
        // Writes one value per roster entry, and readSettings reads the same count. A roster size
        // that differs between save and load shifts gemCount2 and checkpointSaved. Field order must match
        // readSettings.
        for (int i4 = 0; i4 < Hero.roster.length; i4++) {
            stream.writeBoolean(true);
        }
        stream.writeShort(gemCount2);
        stream.writeBoolean(checkpointSaved);
    }

    private void readRecord(int recordId, RecordStore store) {
        try {
            byte[] record = store.getRecord(recordId);
            if (recordId == 6) {
                GameData.copyArray(record, 0, slotMonths, 0, record.length);
            } else if (recordId == 7) {
                GameData.copyArray(record, 0, slotDays, 0, record.length);
            } else if (recordId == 8) {
                GameData.copyArray(record, 0, slotLevels, 0, record.length);
            } else if (record.length == 1) {
                resetGame();
            } else if (GameData.checksum(record, 0, record.length - 4) == (GameData.readCrc(record[record.length - 4], record[record.length - 3], record[record.length - 2], record[record.length - 1]) & 0xffffffffL)) {
                ByteArrayInputStream input = new ByteArrayInputStream(record);
                DataInputStream stream = new DataInputStream(input);
                // Field order must match buildSaveBytes case 1 exactly: main state, Group,
                // GameConfig, then Profile.
                if (recordId != 4) {
                    readMainState(stream);
                    Group.current.read(stream);
                    GameConfig.readConfig(stream);
                    Profile.readProfile(stream);
                } else {
                    readSettings(stream);
                }
                stream.close();
                input.close();
            } else {
                // On checksum mismatch nothing is loaded. dataOk and archiveValid are cleared, and
                // an error title is shown.
                changeState(17);
                setTitle("存档数据异常", 2, 10);
                this.dataOk = false;
                archiveValid = false;
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // Hands any Throwable on unchecked: RuntimeExceptions as they are, Errors thrown here, others
    // wrapped (CLDC has no cause constructor).
    private static RuntimeException rethrow(Throwable th) {
        if (th instanceof RuntimeException) {
            return (RuntimeException) th;
        }
        if (th instanceof Error) {
            throw (Error) th;
        }
        return new RuntimeException(th.toString());
    }

    private void readMainState(DataInputStream stream) throws IOException {
        level = stream.readByte();
        offsetY = stream.readByte();
        for (int i = 0; i < selectedFlags.length; i++) {
            selectedFlags[i] = stream.readBoolean();
        }
        jadeCount = stream.readShort();
        // The saved player position is restored into savedPlayerX/savedPlayerY rather than into
        // Sprite.player.
        savedPlayerX = stream.readInt();
        savedPlayerY = stream.readInt();
        bonusF = stream.readInt();
        flagT2 = stream.readBoolean();
        randomEncountersOn = stream.readBoolean();
        coinCount2 = stream.readInt();
    }

    private void readSettings(DataInputStream stream) throws IOException {
        soundOn = stream.readBoolean();
        flagD = stream.readBoolean();
        flagF = stream.readBoolean();
        flagG = stream.readBoolean();
        // When flagG is set, every hero's anger and maxAnger are forced to 300 at load time.
        if (flagG) {
            for (int i2 = 0; i2 < Hero.roster.length; i2++) {
                Hero.roster[i2].anger = 300;
                Hero.roster[i2].maxAnger = 300;
            }
        }
        // Values below costTable[0] (30) are raised to 30.
        defaultCost = stream.readShort();
        if (defaultCost < costTable[0]) {
            defaultCost = costTable[0];
        }
        GameData.expTier = stream.readByte();
        GameData.expMultiplier = stream.readByte();
        // Each stored flag is read and discarded, and every hero is marked recruited regardless.
        for (int i4 = 0; i4 < Hero.roster.length; i4++) {
            stream.readBoolean();
            Hero.roster[i4].unlocked = true;
        }
        gemCount2 = stream.readShort();
        checkpointSaved = stream.readBoolean();
    }

    private void resetGame() {
        level = GameData.startLevel;
        offsetY = 0;
        player.reset();
        GameConfig.reset();
        Profile.reset();
        for (int i = 0; i < player.members.length; i++) {
            heroes[i].dirty = true;
            heroes[i].reset();
            heroes[i].state = 0;
        }
        for (int i = 0; i < selectedFlags.length; i++) {
            selectedFlags[i] = false;
        }
        for (int i = 0; i < Hero.roster.length; i++) {
            Hero hero = Hero.roster[i];
            hero.skills = null;
            // New arrays are allocated, so a hero's skills and equipSlots are separate arrays from
            // baseSkills and baseItems.
            hero.skills = new short[hero.baseSkills.length];
            GameData.copyArray(hero.baseSkills, 0, hero.skills, 0, hero.baseSkills.length);
            hero.equipSlots = null;
            hero.equipSlots = new short[hero.baseItems.length];
            GameData.copyArray(hero.baseItems, 0, hero.equipSlots, 0, hero.baseItems.length);
            hero.setOffset(hero.x - hero.originX);
            hero.refresh();
            hero.dirty = true;
        }
        try {
            RecordStore store = RecordStore.openRecordStore("cz2s", true);
            if (store.getNumRecords() > 0) {
                // Settings survive a reset because record 4 is re-read after the game state is
                // cleared.
                readRecord(4, store);
            }
            store.closeRecordStore();
        } catch (Exception e2) {
        }
        Sprite.weaponType = 0;
        flipped = false;
        bonusF = 0;
        coinCount2 = 0;
        flagT2 = false;
    }

    private void updateScreen() {
        switch (screen) {
            case 1:
                updateShop();
                return;
            case 2:
                updateTabScreen();
                return;
            case 3:
                updateStore();
                return;
            default:
                return;
        }
    }

    private void drawScreen() {
        Graphics g = renderer.buffer;
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        switch (screen) {
            case 1:
                drawShop(g);
                return;
            case 2:
                drawTabScreen(g);
                return;
            case 3:
                drawStore(g);
                return;
            default:
                return;
        }
    }

    public void switchScreen(int screenId, boolean reset) {
        setTabStep(0, false);
        changeState(8);
        // previousScreen is recorded before screen is overwritten.
        this.previousScreen = this.screen;
        this.screen = screenId;
        // With reset false, the target screen keeps its previous selection state.
        if (reset) {
            enterScreen(screenId);
        }
    }

    private void enterScreen(int screenId) {
        switch (screenId) {
            case 1:
                shopCursor = 0;
                shopPage = 0;
                return;
            case 2:
                this.menuTab = 0;
                return;
            case 3:
                setStoreState(0, true);
                return;
            default:
                return;
        }
    }

    private void updateTabScreen() {
        switch (tabStep) {
            case 0:
                updateTabRow();
                return;
            case 1:
                updateTabPage();
                return;
            default:
                return;
        }
    }

    private void drawTabScreen(Graphics graphics) {
        switch (tabStep) {
            case 0:
                drawTabRow(graphics);
                return;
            case 1:
                render(false);
                drawTabPage(graphics);
                return;
            default:
                return;
        }
    }

    private void setTabStep(int step, boolean reset) {
        this.tabStep = step;
        switch (step) {
            case 0:
                if (!reset) {
                    return;
                }
                this.menuTab = 0;
                return;
            case 1:
                initPage(reset);
                return;
            default:
                return;
        }
    }

    private void updateTabRow() {
        if (KeyInput.isPressed(64)) {
            this.menuTab--;
        }
        if (KeyInput.isPressed(4)) {
            this.menuTab++;
        }
        // Tab indices run 0..4.
        this.menuTab = wrapAround(this.menuTab, 0, 4);
        if (KeyInput.cancelPressed()) {
            cardList = new Hero[player.memberCount];
            for (int i = 0; i < player.memberCount; i++) {
                cardList[i] = (Hero) player.members[i];
            }
            GameScreen.coverImage = null;
            changeState(3);
        }
        if (KeyInput.confirmPressed()) {
            // Tabs 3 and 4 keep the current heroPage.
            switch (menuTab) {
                case 0:
                    this.heroPage = 0;
                    break;
                case 1:
                    this.heroPage = 2;
                    setHeroPage(2, true);
                    break;
                case 2:
                    this.heroPage = 4;
                    setHeroPage(4, true);
                    break;
            }
            setTabStep(1, true);
        }
    }

    private void drawTabRow(Graphics graphics) {
        render(false);
        drawTabs(graphics, menuTab);
    }

    private void updateTabPage() {
        switch (menuTab) {
            case 0:
                updateHeroPages();
                return;
            case 1:
                updateEquipTab();
                return;
            case 2:
                updateSkillTab();
                return;
            case 3:
                updateBag();
                return;
            case 4:
                updateSystemMenu();
                return;
            case 22:
                updateNotes();
                return;
            default:
                return;
        }
    }

    private void drawTabPage(Graphics graphics) {
        switch (menuTab) {
            case 0:
                drawHeroPages(graphics);
                return;
            case 1:
                drawEquipTab(graphics);
                return;
            case 2:
                drawSkillTab(graphics);
                return;
            case 3:
                drawBag(graphics);
                return;
            case 4:
                if (GameData.musicOn) {
                    menuLabels[4] = this.musicOffLabel;
                } else {
                    menuLabels[4] = this.musicOnLabel;
                }
                drawSystemMenu(graphics);
                return;
            default:
                return;
        }
    }

    private Profile profile;
    public int currentMode;
    public static int tickCount = 0;
    public static final short[] costTable = {30, 50, 80};
    public static boolean flagD = false;
    public static boolean soundOn = true;
    public static boolean flagF = false;
    public static short defaultCost = costTable[0];
    public static boolean rageMode = true;
    public static boolean flagG = false;
    private static boolean initialized = false;
    public boolean paused;
    public int viewIndex;
    private final int frameDelay;
    public int waitCounter;
    private static Hero[] partyMembers;
    public int targetIndex;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static int curLevel = 0;
    public static int maxEntries = 5;
    public int resultCode;
    public static int focusIndex = 0;
    private static final int[] borderColors = {16777215, 16777215, 16777215, 16777215, 16777215, 16777215};
    private int listY;
    private int outroY;
    public static boolean savingMode = false;
    private boolean[] slotUsed;
    public int savedX;
    public int savedY;
    private int screen;
    private int previousScreen;
    private int tabStep;
    private int menuTab = 0;
    public final int areaLeft;
    public final int areaTop;
    public final int areaHeight;
    public int heroPage;
    public static int menuState;
    public int animTimer;
    public static boolean flagT2 = false;

    /**
     * This class drives the menu, notes, shop and bag screens, each as a small step machine that has
     * an update and a draw.
     */
	public static int modeIndex = 0;
	public static int tabMarker = 0;
	public int currentCost = 0;
	public static Graphics screenGraphics;
	public static int frameCount;
	boolean shown;
	public boolean running;
	private int noteOffset;
	private int noteMinOffset;
	public int posX;
	public int posY;
	public static int stepTimer = 0;
	public static int stepCount = 0;
	public static int flashTimer = 0;
	public int target;
	public int menuX;
	public int menuY;
	public int menuWidth;
	public static int cameraX = 0;
	public static int cameraY = 0;
	public static int mapWidth = 0;
	public static int mapHeight = 0;
	public static int tileX = 0;
	public static int tileY = 0;
	public static boolean restricted = false;
	public static int lastState;
	public static boolean saveRequested = false;
	public int scrollTop;
	public int scrollBottom;
	private int subState;
	private int pageId;
	public static boolean exitConfirm = false;
	public final int capacity;
	private Goods[] bagItems;
	private int[] bagCounts;
	private int noteIndex;
	private boolean noteOpen;
	private String[] noteLines;
	private int shopStep;
	private String[] shopLines;
	private int shopScroll;
	private String[] smsLines;
	private String shopMessage;
	private boolean purchased;
	private int bagTab;
	private static int bagStep;
	private int previousBagStep;
	private int bagIndex;
	private int visibleRows;
	private String[] actionOptions;
	private final String[][] actionOptionSets;
	private final String upgradeDoneText;
	private final String noMoneyText;
	private final String cannotUpgradeText;
	private int actionIndex;
	private boolean showEffect;
	private String[] compareLines;
	private int sellAmount;
	private String bagMessage;
	private boolean shopShortcut;
	private int listFirst;
	private int listLast;
	private int effectTimer;
	public static int transformLevel = 0;
	public static Image portraitImage;
	public static Image scrollThumb;
	public static int chargeMode = 1;
	public static int smsType = 0;
	public static boolean softKeysShown;

	//主菜单更新
	public void updateSystemMenu()
	{
		if (!exitConfirm)
		{
			if (KeyInput.isPressed(16))
			{
				menuIndex++;
				// Index 1 is skipped while transform is locked or restricted, and index 3 while
				// restricted. Both are interior entries, so the clamp below never lands on them.
				if ((bonusF == 0 || bossMode) && menuIndex == 1)
				{
					menuIndex++;
				}
				if (bossMode && menuIndex == 3)
				{
					menuIndex++;
				}
			}
			if (KeyInput.isPressed(1))
			{
				menuIndex--;
				if ((bonusF == 0 || bossMode) && menuIndex == 1)
				{
					menuIndex--;
				}
				if (bossMode && menuIndex == 3)
				{
					menuIndex--;
				}
			}
			menuIndex = wrapAround(menuIndex, 0, menuLabels.length - 1);
			if (KeyInput.confirmPressed())
			{
				switch (menuIndex)
				{
					case 0:
						subState = 0;
						// This snapshot assumes player is a Cursor whose members are Heroes.
						cardList = new Hero[player.memberCount];
						for (int i = 0; i < player.memberCount; i++)
						{
							cardList[i] = (Hero) player.members[i];
						}
						coverImage = null;
						changeState(3);
						break;
					case 1:
						subState = 0;
						changeState(3);
						requestTransform();
						break;
					case 2:
						subState = 0;
						changeState(3);
						initGuide();
						break;
					case 3:
						subState = 0;
						savingMode = true;
						changeState(21);
						break;
					case 4:
						subState = 0;
						GameData.musicOn = !GameData.musicOn;
						if (GameData.musicOn)
						{
							GameData.playTrack(0);
							break;
						}
						GameData.stopMusic();
						break;
					case 5:
						GameData.textColor = GameData.defaultTextColor;
						// The next frame handles the confirmation branch instead of menu
						// navigation.
						exitConfirm = true;
						break;
					default:
						break;
				}
			}
			if (KeyInput.cancelPressed())
			{
				setTabStep(0, false);
				menuIndex = 0;
			}
		}
		else
		{
			//确认返回标题
			menuIndex = 0;
			// menuIndex stays 0 during confirmation, so leaving it starts on the first entry.
			if (KeyInput.confirmPressed())
			{
				subState = 0;
				exitConfirm = false;
				GameData.textColor = GameData.defaultTextColor;
				changeState(1);
			}
			if (KeyInput.cancelPressed())
			{
				exitConfirm = false;
			}
		}
	}

	//绘制主菜单
	public void drawSystemMenu(Graphics graphics)
	{
		int left = 32;
		int top = 56;
		if (!exitConfirm)
		{
			drawBackground(graphics);
			for (int i = 0; i < menuLabels.length; i++)
			{
				// This centres the text in a 24-pixel row, with rows 26 pixels apart. For example,
				// a 16-pixel font at row 2 gives 56 + 32 + 4 + 52 = 144.
				int textY = top + 32 + (24 - graphics.getFont().getHeight() >> 1) + 26 * i;
				// Labels 1 and 3 are rewritten every frame, so they always follow the current
				// flags.
				if (bonusF != 0 && !bossMode)
				{
					menuLabels[1] = "\u89d2\u8272\u53d8\u8eab";
				}
				else
				{
					GameData.textColor = 5592405;
					menuLabels[1] = "\u5c1a\u672a\u5f00\u542f";
				}
				if (bossMode)
				{
					GameData.textColor = 5592405;
					menuLabels[3] = "\u4e0d\u5f97\u4f7f\u7528";
				}
				else
				{
					menuLabels[3] = "\u4fdd\u5b58\u8bb0\u5f55";
				}
				graphics.setColor(6070192);
				// The three nested fills, each inset by one pixel, draw a two-tone border around
				// the 81x20 face.
				graphics.fillRect(left + 45, top + 32 + i * 26, 85, 24);
				graphics.setColor(11113827);
				graphics.fillRect(left + 46, top + 32 + i * 26 + 1, 83, 22);
				graphics.setColor(1134176);
				graphics.fillRect(left + 47, top + 32 + i * 26 + 2, 81, 20);
				if (menuIndex != i)
				{
					graphics.setColor(0);
					GameData.textColor = GameData.defaultTextColor;
				}
				else
				{
					graphics.setColor(16768512);
					GameData.textColor = 16777215;
				}
				//不可用的菜单项显示为灰色
				if (i == 1 && (bonusF == 0 || bossMode))
				{
					GameData.textColor = 5592405;
				}
				if (i == 3 && bossMode)
				{
					GameData.textColor = 5592405;
				}
				// The text is centred across a 240-pixel width. Anchor 20 is TOP | LEFT.
				drawText(graphics, menuLabels[i], (240 - graphics.getFont().stringWidth(menuLabels[i]) >> 1) - 1, textY + 1, 20);
				GameData.textColor = GameData.defaultTextColor;
			}
		}
		else
		{
			drawReturnConfirm(graphics);
		}
	}

	private void initPage(boolean reset)
	{
		switch (menuTab)
		{
			case 0:
				if (reset)
				{
					cardList = new Hero[player.memberCount];
					for (int i = 0; i < player.memberCount; i++)
					{
						cardList[i] = (Hero) player.members[i];
					}
				}
				setHeroPage(0, reset);
				break;
			case 3:
				initBag(reset);
				break;
			case 22:
				if (reset)
				{
					noteIndex = 0;
					listFirst = 0;
					if (GameData.noteTitles.length > 0)
					{
						// Up to five titles are shown. With 3 titles listLast is 2; with 5 or more
						// it is 4.
						listLast = GameData.noteTitles[0].length < 5 ? GameData.noteTitles[0].length - 1 : 4;
						break;
					}
					listLast = 0;
				}
				break;
			case 211:
				setShopStep(0);
				break;
			default:
				break;
		}
	}

	private void updateNotes()
	{
		if (noteOpen)
		{
			if (KeyInput.confirmPressed() || KeyInput.cancelPressed())
			{
				noteLines = null;
				noteOpen = false;
			}
			if (KeyInput.isDownHeld())
			{
				noteOffset -= 8;
			}
			if (KeyInput.isUpHeld())
			{
				noteOffset += 8;
			}
			// Held keys scroll 8 pixels per frame, bounded between noteMinOffset and 12.
			noteOffset = GameData.clamp(noteOffset, noteMinOffset, 12);
			return;
		}
		if (KeyInput.confirmPressed())
		{
			noteLines = GameData.wrapText(GameData.noteTexts[noteIndex], 210);
			// Up to 8 lines fit, so no scrolling is needed. Otherwise, for example, 10 lines give
			// a minimum offset of -(10 - 2) * 17 = -136.
			if (noteLines.length - 8 <= 0)
			{
				noteMinOffset = 12;
			}
			else
			{
				noteMinOffset = -(noteLines.length - 2) * 17;
			}
			noteOffset = 12;
			noteOpen = true;
		}
		if (KeyInput.cancelPressed())
		{
			setTabStep(0, false);
		}
		if (KeyInput.isPressed(1))
		{
			noteIndex--;
			noteIndex = GameData.clamp(noteIndex, 0, GameData.noteTitles[0].length - 1);
			// The window moves by one row only when the selection leaves [listFirst, listLast].
			if (noteIndex < listFirst)
			{
				listFirst--;
				listLast--;
			}
		}
		if (KeyInput.isPressed(16))
		{
			noteIndex++;
			noteIndex = GameData.clamp(noteIndex, 0, GameData.noteTitles[0].length - 1);
			if (noteIndex > listLast)
			{
				listFirst++;
				listLast++;
			}
		}
	}

	//商城
	private void updateStoreScreen()
	{
		switch (shopStep)
		{
			case 0:
				updateShopInfo();
				break;
			case 1:
				updateShopBuy();
				break;
			case 2:
				updateShopMessage();
				break;
			default:
				break;
		}
	}

	private void drawStoreScreen(Graphics graphics)
	{
		showSoftKeys(false);
		switch (shopStep)
		{
			case 0:
				drawShopInfo(graphics);
				break;
			case 1:
				drawShopBuy(graphics);
				break;
			case 2:
				drawShopMessage(graphics);
				break;
			default:
				break;
		}
	}

	// Records whether the shop screens show the soft-key labels.
	public void showSoftKeys(boolean shown)
	{
		softKeysShown = shown;
	}

	private void setShopStep(int step)
	{
		this.shopStep = step;
		switch (this.shopStep)
		{
			case 0:
				shopScroll = 0;
				// The text is wrapped to width 124 and shown four lines at a time.
				shopLines = GameData.wrapText("\u7eb3\u5929\u5730\u4e4b\u7075\u6c14 \u96c6\u65e5\u6708\u4e4b\u7cbe\u534e\uff0c\u4e43\u8305\u5c71\u672f\u58eb\u4e0d\u53ef\u591a\u5f97\u7684\u795e\u7269\u3002\u8fd8\u53ef\u4e0e9\u952e\u642d\u914d\u4f7f\u7528\uff0c\u6682\u65f6\u6e05\u9664\u5f53\u524d\u5730\u56fe\u5185\u5168\u90e8\u654c\u4eba\u3002\u4e5f\u53ef\u5728\u5f53\u524d\u754c\u9762\u6309\u786e\u5b9a\u952e\u77ed\u4fe1\u8d2d\u4e70\u3002",
						124);
				smsLines = null;
				shopMessage = null;
				break;
			case 1:
				smsLines = GameData.wrapText(new StringBuffer().append(GameData.priceTexts[0]).append(GameData.smsNotice).toString(), 210);
				break;
			default:
				break;
		}
	}

	private void updateShopInfo()
	{
		if (KeyInput.confirmPressed())
		{
			//通灵玉最多99个
			if (jadeCount + GameData.jadeAmounts[0] > 99)
			{
				shopMessage = "\u60a8\u7684\u901a\u7075\u7389\u5df2\u5230\u4e0a\u9650";
				setShopStep(2);
			}
			else
			{
				setShopStep(1);
			}
		}
		if (KeyInput.cancelPressed())
		{
			setTabStep(0, false);
			inStore = false;
		}
		if (KeyInput.isDownHeld())
		{
			shopScroll++;
		}
		if (KeyInput.isUpHeld())
		{
			shopScroll--;
		}
		// The scroll stops where the last four-line window is full.
		shopScroll = GameData.clamp(shopScroll, 0, shopLines.length - 4);
	}

	private void drawShopInfo(Graphics graphics)
	{
		drawBackground(graphics);
		String[] visibleLines = new String[4];
		// The window is padded with empty strings when fewer than four lines remain.
		for (int i = 0; i < visibleLines.length; i++)
		{
			if (shopScroll + i < shopLines.length)
			{
				visibleLines[i] = shopLines[shopScroll + i];
			}
			else
			{
				visibleLines[i] = "";
			}
		}
		drawInfoDialog(graphics, Integer.toString(jadeCount), visibleLines);
	}

	private void updateShopBuy()
	{
		helpMode = 3;
		GameData.smsTitle = "\u8d2d\u4e70\u7075\u7389";
		GameData.smsText = "\u4e24\u5143\u8d2d\u4e7020\u9897\u7075\u7389\uff0c\u53ef\u53d8\u8eab\u4f7f\u7528\uff0c\u9700\u53d1\u90011\u6761\u514d\u8d391\u6761\u4ed8\u8d39\u77ed\u4fe1\uff0c\u51712\u6761\uff0c";
		GameData.smsCount = 2;
		if (smsEnabled && KeyInput.confirmPressed())
		{
			// Mode 1 credits the jade whenever the send succeeds. In mode 2 it is credited only
			// when smsProgress[3] is 1; with 0 the message is sent and only the result text
			// changes.
			if (appVersion == 1)
			{
				if (GameData.sendSms("04", dataStore, 3))
				{
					jadeCount += GameData.jadeAmounts[0];
					purchased = true;
					shopMessage = "\u77ed\u4fe1\u53d1\u9001\u6210\u529f";
					smsPending = false;
				}
				else
				{
					shopMessage = "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25";
					smsPending = false;
				}
			}
			else if (appVersion == 2)
			{
				if (GameData.smsProgress[3] == 0)
				{
					if (GameData.sendSms("04", dataStore, 3))
					{
						smsPending = false;
						shopMessage = "\u77ed\u4fe1\u53d1\u9001\u6210\u529f";
					}
					else
					{
						shopMessage = "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25";
						smsPending = false;
					}
				}
				else if (GameData.smsProgress[3] == 1)
				{
					if (GameData.sendSms("04", dataStore, 3))
					{
						jadeCount += GameData.jadeAmounts[0];
						purchased = true;
						shopMessage = "\u77ed\u4fe1\u53d1\u9001\u6210\u529f";
						smsPending = false;
					}
					else
					{
						shopMessage = "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25";
						smsPending = false;
					}
				}
			}
			// Every confirm lands on the message step, whatever the result. With any other
			// appVersion nothing is sent and the popup shows whatever shopMessage holds.
			setShopStep(2);
		}
		if (KeyInput.cancelPressed())
		{
			smsPending = false;
			setShopStep(0);
		}
	}

	private void drawShopBuy(Graphics graphics)
	{
		drawScrollingText(smsLines);
	}

	private void updateShopMessage()
	{
		if (KeyInput.confirmPressed() || KeyInput.cancelPressed())
		{
			//购买成功后提醒存档
			if (purchased)
			{
				shopMessage = "\u8bf7\u6ce8\u610f\u5b58\u50a8\u8fdb\u5ea6";
				setShopStep(2);
				purchased = false;
			}
			else
			{
				setShopStep(0);
			}
		}
	}

	private void drawShopMessage(Graphics graphics)
	{
		drawShopInfo(graphics);
		drawMessage(graphics, shopMessage, 16777215);
	}

	//背包
	private void updateBag()
	{
		switch (bagTab)
		{
			case 0:
			case 1:
			case 2:
				updateBagStep();
				break;
			default:
				break;
		}
	}

	private void drawBag(Graphics graphics)
	{
		switch (bagTab)
		{
			case 0:
			case 1:
			case 2:
				drawBagStep(graphics);
				break;
			default:
				break;
		}
	}

	private void initBag(boolean reset)
	{
		switch (bagTab)
		{
			case 0:
				if (reset)
				{
					// The equipment tab lists every entry, so slot always equals i.
					int length = player.equipIds.length;
					bagItems = new EntryDef[length];
					bagCounts = new int[length];
					if (length > 0)
					{
						int slot = 0;
						for (int i = 0; i < player.equipIds.length; i++)
						{
							bagItems[slot] = EntryDef.list[player.equipIds[i]];
							bagCounts[slot] = player.equipCounts[i];
							slot++;
						}
					}
				}
				setBagStep(0, reset);
				break;
			case 1:
				if (reset)
				{
					// The goods tabs filter by type: tab 1 takes type 1, tab 2 takes types 0 and
					// 2. Items are counted first so the arrays have exact size.
					int count = countGoods(1);
					bagItems = new GoodsDef[count];
					bagCounts = new int[count];
					if (count > 0)
					{
						int slot = 0;
						for (int i = 0; i < player.itemIds.length; i++)
						{
							if (GoodsDef.list[player.itemIds[i]].type == 1)
							{
								bagItems[slot] = GoodsDef.list[player.itemIds[i]];
								bagCounts[slot] = player.itemCounts[i];
								slot++;
							}
						}
					}
				}
				setBagStep(0, reset);
				break;
			case 2:
				if (reset)
				{
					int count = countGoods(0) + countGoods(2);
					bagItems = new GoodsDef[count];
					bagCounts = new int[count];
					if (count > 0)
					{
						int slot = 0;
						for (int i = 0; i < player.itemIds.length; i++)
						{
							if (GoodsDef.list[player.itemIds[i]].type == 0 || GoodsDef.list[player.itemIds[i]].type == 2)
							{
								bagItems[slot] = GoodsDef.list[player.itemIds[i]];
								bagCounts[slot] = player.itemCounts[i];
								slot++;
							}
						}
					}
				}
				setBagStep(0, reset);
				break;
			default:
				break;
		}
	}

	private int countGoods(int type)
	{
		if (player.itemIds.length > 0)
		{
			int count = 0;
			for (int i = 0; i < player.itemIds.length; i++)
			{
				if (GoodsDef.list[player.itemIds[i]].type == type)
				{
					count++;
				}
			}
			return count;
		}
		return 0;
	}

	private void updateBagStep()
	{
		switch (bagStep)
		{
			case 0:
				updateBagList();
				break;
			case 1:
				updateBagAction();
				break;
			case 2:
				updateBagMessage();
				break;
			case 3:
				updateTargetSelect();
				break;
			case 4:
				handleSellInput();
				break;
			case 5:
				updateBagItemDetail();
				break;
			case 6:
				equipItem();
				break;
			case 7:
				updateUpgradeDialog();
				break;
			default:
				break;
		}
	}

	private void drawBagStep(Graphics graphics)
	{
		switch (bagStep)
		{
			case 0:
				drawBagList(graphics);
				break;
			case 1:
				drawBagAction(graphics);
				break;
			case 2:
				drawBagMessage(graphics);
				break;
			case 3:
				drawTargetSelect(graphics);
				break;
			case 4:
				drawSellPrompt(graphics);
				break;
			case 5:
				drawBagItemDetail(graphics);
				break;
			case 6:
				drawEquipCompare(graphics);
				break;
			case 7:
				drawUpgradeDialog(graphics);
				break;
			default:
				break;
		}
	}

	private void setBagStep(int step, boolean reset)
	{
		// previousBagStep is recorded even when reset is false. With reset false only the step
		// changes, so Back keeps the cursor, list window and choices.
		previousBagStep = bagStep;
		bagStep = step;
		if (!reset)
		{
			return;
		}
		switch (bagStep)
		{
			case 0:
				bagIndex = 0;
				listFirst = 0;
				if (bagItems.length > 0)
				{
					// The visible window holds entryVisible + 1 rows. With entryVisible 4, ten items
					// give listLast 4 and three items give listLast 2.
					listLast = bagItems.length < entryVisible + 1 ? bagItems.length - 1 : entryVisible;
					break;
				}
				listLast = 0;
				break;
			case 1:
				actionIndex = 0;
				break;
			case 3:
				targetIndex = 0;
				break;
			case 4:
				sellCount = 1;
				break;
			case 6:
				{
					// This relies on targetIndex and bagIndex chosen in earlier steps. The slot is
					// picked by item type, and -1 means nothing is equipped, which is passed on as
					// null.
					Hero hero = (Hero) player.members[targetIndex];
					EntryDef newEquipment = EntryDef.list[bagItems[bagIndex].id];
					short equippedId = hero.equipSlots[bagItems[bagIndex].type];
					EntryDef oldEquipment = null;
					if (equippedId != -1)
					{
						oldEquipment = EntryDef.list[equippedId];
					}
					setPanelData((Hero) player.members[targetIndex]);
					statDiffs = buildStatDiff(oldEquipment, newEquipment);
					break;
				}
			default:
				break;
		}
	}

	private boolean isGoodsTab()
	{
		return bagTab != 0;
	}

	private void switchBagTab()
	{
		if (KeyInput.isPressed(64))
		{
			bagTab--;
			// bagTab stops at 0 and 2, whereas tabMarker wraps around.
			bagTab = wrapAround(bagTab, 0, 2);
			if (tabMarker > 0)
			{
				tabMarker--;
			}
			else
			{
				tabMarker = 2;
			}
			initPage(true);
		}
		if (KeyInput.isPressed(4))
		{
			bagTab++;
			bagTab = wrapAround(bagTab, 0, 2);
			if (tabMarker < 2)
			{
				tabMarker++;
			}
			else
			{
				tabMarker = 0;
			}
			initPage(true);
		}
	}

	private void updateBagList()
	{
		if (showEffect)
		{
			// While the effect is shown, all other input is ignored. It closes only once
			// animStep is 0 or below.
			if (animStep <= 0 && (KeyInput.confirmPressed() || KeyInput.cancelPressed()))
			{
				showEffect = false;
			}
			return;
		}
		if (KeyInput.cancelPressed())
		{
			setTabStep(0, false);
		}
		switchBagTab();
		// With an empty list only Back and tab switching act, so bagItems is never indexed.
		if (bagItems.length <= 0)
		{
			return;
		}
		if (KeyInput.isPressed(1))
		{
			bagIndex--;
			bagIndex = GameData.clamp(bagIndex, 0, bagItems.length - 1);
			if (bagIndex < listFirst)
			{
				listFirst--;
				listLast--;
			}
		}
		if (KeyInput.isPressed(16))
		{
			bagIndex++;
			bagIndex = GameData.clamp(bagIndex, 0, bagItems.length - 1);
			if (bagIndex > listLast)
			{
				listFirst++;
				listLast++;
			}
		}
		if (KeyInput.confirmPressed())
		{
			if (isGoodsTab())
			{
				// The item type picks the option set; type 2 items get a message instead of
				// options.
				switch (bagItems[bagIndex].type)
				{
					case 0:
						actionOptions[0] = actionOptionSets[1][0];
						actionOptions[1] = actionOptionSets[1][1];
						setBagStep(1, true);
						break;
					case 1:
						actionOptions[0] = actionOptionSets[0][0];
						actionOptions[1] = actionOptionSets[0][1];
						setBagStep(1, true);
						break;
					case 2:
						bagMessageText = "\u65e0\u6cd5\u4f7f\u7528\u548c\u51fa\u552e\u4efb\u52a1\u7269\u54c1";
						setBagStep(2, true);
						break;
					default:
						break;
				}
			}
			else
			{
				actionOptions[0] = actionOptionSets[2][0];
				actionOptions[1] = actionOptionSets[2][1];
				setBagStep(1, true);
			}
		}
	}

	private void drawBagList(Graphics graphics)
	{
		int left = 32;
		int top = 56;
		drawTabs(graphics, menuTab);
		drawTabStrip(graphics, bagTab);
		drawPrice(graphics, Integer.toString(player.money));
		if (showEffect)
		{
			drawCharacterList(graphics, player.members);
		}
		if (bagItems.length <= 0)
		{
			return;
		}
		String[] names = new String[listLast - this.listFirst + 1];
		String[] counts = new String[listLast - this.listFirst + 1];
		int row = 0;
		int selectedRow = 0;
		for (int index = this.listFirst; index <= listLast; index++)
		{
			names[row] = bagItems[index].name;
			counts[row] = new StringBuffer().append(bagCounts[index]).append("\u4e2a").toString();
			if (bagIndex == index)
			{
				selectedRow = row;
			}
			row++;
		}
		boolean hasPrevious = bagIndex != 0;
		drawOptionList(graphics, names, counts, selectedRow, bagIndex != bagItems.length - 1, hasPrevious);
		//滚动条
		graphics.setColor(7037714);
		graphics.drawRect(left + 150, top + 61, 8, 124);
		graphics.setColor(14339955);
		graphics.fillRect(left + 151, top + 62, 3, 123);
		graphics.fillRect(left + 155, top + 62, 3, 123);
		if (bagItems.length > 1)
		{
			// The thumb moves over the track height minus its own height. For example, with a
			// 20-pixel thumb, 11 items and index 5, it sits at top + 62 + 5 * 103 / 10 = top +
			// 113.
			graphics.drawImage(cursorImage, left + 152, top + 62 + bagIndex * (123 - cursorImage.getHeight()) / (bagItems.length - 1), 0);
		}
		else
		{
			// With a single item bagIndex is 0, so the thumb stays at the top and the length - 1
			// divisor above is never zero.
			graphics.drawImage(cursorImage, left + 152, top + 62 + bagIndex * ((123 - cursorImage.getHeight()) / bagItems.length), 0);
		}
		if (showEffect)
		{
			drawCharacterList(graphics, player.members);
		}
	}

	private void updateBagAction()
	{
		if (KeyInput.isPressed(1))
		{
			actionIndex--;
		}
		if (KeyInput.isPressed(16))
		{
			actionIndex++;
		}
		actionIndex = wrapAround(actionIndex, 0, actionOptions.length - 1);
		if (KeyInput.confirmPressed())
		{
			graphics.setColor(16777215);
			switch (actionIndex)
			{
				case 0:
					// targetType 0 asks for a target; targetType 2 applies to every member, but only for
					// type 0 goods.
					switch (bagItems[bagIndex].targetType)
					{
						case 0:
							setBagStep(3, true);
							break;
						case 2:
							//对全体队员使用
							if (bagItems[bagIndex].type == 0)
							{
								int goodsId = bagItems[bagIndex].id;
								GoodsDef goods = GoodsDef.list[goodsId];
								for (int i = 0; i <= player.memberCount - 1; i++)
								{
									Hero hero = (Hero) player.members[i];
									// The displayed values are captured before applyGoods so the
									// effect can show the before state. The goods are then
									// consumed once for the whole team.
									hero.lastHp = hero.curStats[5];
									hero.lastMp = hero.mp;
									player.members[i].applyGoods(goods);
								}
								player.removeItem(goodsId);
								initPage(true);
								showEffect = true;
								animStep = 10;
							}
							break;
						default:
							break;
					}
					break;
				case 1:
					// A price of 0 marks an item that cannot be sold.
					if (bagItems[bagIndex].price != 0)
					{
						setBagStep(4, true);
						break;
					}
					bagMessageText = "\u4efb\u52a1\u7269\u54c1\u4e0d\u5141\u8bb8\u51fa\u552e";
					setBagStep(2, true);
					break;
				case 2:
					setBagStep(5, true);
					break;
				case 3:
					{
						// Only items whose id ends in an even digit can be upgraded, and the
						// upgrade swaps the item for id + 1; for example, id 24 becomes 25. For
						// ids of 10 and up the last digit is id % 10; below 10 it is the id
						// itself.
						int lastDigit;
						if (bagItems[bagIndex].id > 99)
						{
							lastDigit = bagItems[bagIndex].id % 10;
						}
						else if (bagItems[bagIndex].id > 9)
						{
							lastDigit = bagItems[bagIndex].id % 10;
						}
						else
						{
							lastDigit = bagItems[bagIndex].id;
						}
						//编号末位为偶数的物品才能升级
						if (lastDigit != 0 && lastDigit != 2 && lastDigit != 4 && lastDigit != 6 && lastDigit != 8)
						{
							bagMessageText = cannotUpgradeText;
							setBagStep(2, true);
							break;
						}
						currentCost = GameData.upgradeCost;
						// Money is checked before the deduction, so this path never drives
						// player.money below zero. The old item is removed before the new one is
						// added.
						if (currentCost <= player.money)
						{
							player.money -= currentCost;
							player.removeItem(bagItems[bagIndex].id);
							player.addItem(bagItems[bagIndex].id + 1);
							// The list is rebuilt because counts change and the item may vanish.
							// The message step is set afterwards so it wins over the list step
							// that initPage may set.
							initPage(true);
							bagMessageText = upgradeDoneText;
							setBagStep(2, true);
							break;
						}
						bagMessageText = noMoneyText;
						setBagStep(2, true);
						break;
					}
				default:
					break;
			}
		}
		if (KeyInput.cancelPressed())
		{
			setBagStep(0, false);
		}
	}

	private void drawBagAction(Graphics graphics)
	{
		drawBagList(graphics);
		// In the target step the options menu is hidden and the member list is drawn in its place.
		if (bagStep != 3)
		{
			drawChoiceList(graphics, actionOptions, actionIndex);
		}
	}

	private void updateTargetSelect()
	{
		if (KeyInput.isPressed(1))
		{
			targetIndex--;
		}
		if (KeyInput.isPressed(16))
		{
			targetIndex++;
		}
		targetIndex = wrapAround(targetIndex, 0, player.memberCount - 1);
		if (KeyInput.cancelPressed())
		{
			// Going back keeps the previous actionIndex.
			setBagStep(1, false);
		}
		if (KeyInput.confirmPressed())
		{
			if (isGoodsTab())
			{
				useItem();
			}
			else
			{
				checkEquip();
			}
		}
	}

	private void drawTargetSelect(Graphics graphics)
	{
		drawBagAction(graphics);
		String[] names = new String[player.memberCount];
		for (int i = 0; i < names.length; i++)
		{
			names[i] = player.members[i].name;
		}
		drawChoiceList(graphics, names, targetIndex);
	}


    public static int category = 0;
    public int levelValue;
    boolean visible;
    public int panelWidth;
    int cursorY;
    private Goods[] entries;
    private int[] entryCounts;
    private int prevSubPage;
    private int entryCursor;
    private int stateR;
    private boolean itemUsed;
    private static final String[] errorMessages = new String[]{"角色级别不够", "该角色无法使用", "专属物品，不能使用"};
    private String[] statDiffs;
    private int sellCount;
    private String bagMessageText;
    private int stateU;
    public static int progress = 0, progressMax = 0;
    private int heroMenuCursor;
    private int equipSlotCursor;
    private int slotOptionCursor;
    private int candidateCursor;
    private String[] candidateNames;
    private short[] candidateIds;
    private boolean showCompare;
    private int skillCursor;
    private int subCursor;
    private String detailText2;
    private int firstVisible;
    private int lastVisible;
    public static int lastGroup = 0;
    public static int groupIndex = 0;
    public static Image quantityArrowImage;

    private void useItem() {
        int goodsId = bagItems[bagIndex].id;
        GoodsDef goodsDef = GoodsDef.list[goodsId];
        // Every member's HP and MP are recorded before the item takes effect, so the earlier
        // values survive whatever applyGoods changes.
        for (int i = 0; i < player.members.length; i++) {
            Hero role = (Hero) player.members[i];
            role.lastHp = role.curStats[5];
            role.lastMp = role.mp;
        }
        // applyGoods runs before the kind checks below, for every kind of entry. Its result code is
        // then read differently for kind 0 and kind 1.
        int useResult = player.members[targetIndex].applyGoods(goodsDef);
        // 16777215 is 0xFFFFFF, which is white in the RGB form Graphics.setColor takes.
        graphics.setColor(16777215);
        if (bagItems[bagIndex].type == 0) {
            // For kind 0 only result 0 consumes the item. Codes 1 to 3 leave without showing a
            // message page.
            switch (useResult) {
                case 0:
                    player.removeItem(goodsId);
                    initPage(true);
                    showEffect = true;
                    animStep = 10;
                    return;
                case 1:
                default:
                    return;
                case 2:
                    return;
                case 3:
                    return;
                case 4:
                    bagMessageText = "角色死亡无法使用";
                    setBagStep(2, true);
                    return;
            }
        } else if (bagItems[bagIndex].type != 1 || bagItems[bagIndex].id >= GameData.bookLimit) {
            bagMessageText = "无法使用该道具";
            setBagStep(2, true);
            return;
        } else {
            switch (useResult) {
                case 0:
                    StringBuffer message = new StringBuffer();
                    message.append(Dialog.table[goodsDef.effectId + 0].name);
                    message.append("升到");
                    message.append(((goodsDef.effectId + 0) % GameData.skillLevels) + 1);
                    message.append("级");
                    bagMessageText = message.toString();
                    player.removeItem(goodsId);
                    initPage(true);
                    break;
                case 1:
                    bagMessageText = "技能等级过低";
                    break;
                case 2:
                    bagMessageText = "已学习该技能";
                    break;
                case 3:
                    bagMessageText = "无法使用该道具";
                    break;
                case 4:
                    bagMessageText = "死亡无法使用";
                    break;
                // Result 5 also consumes the book. Its message names the member instead of a new
                // level.
                case 5:
                    StringBuffer learnMessage = new StringBuffer();
                    learnMessage.append(player.members[targetIndex].name);
                    learnMessage.append("领悟");
                    learnMessage.append(Dialog.table[goodsDef.effectId + 0].name); //技能编号
                    bagMessageText = learnMessage.toString();
                    player.removeItem(goodsId);
                    initPage(true);
                    break;
            }
            // Every kind 1 result, whether the book was used up or not, ends on the message page
            // showing bagMessageText.
            setBagStep(2, true);
        }
    }

    private void checkEquip() {
        EntryDef equip = EntryDef.list[bagItems[bagIndex].id];
        Hero heroRole = (Hero) player.members[targetIndex];
        // heroLimit 4 and typeLimit 2 accept any hero and any type. This is the same test
        // filterEquip uses to build the candidate list.
        if (equip.minLevel <= heroRole.level && (equip.typeLimit == 2 || equip.typeLimit == heroRole.type) && (equip.heroLimit == 4 || equip.heroLimit == heroRole.kind)) {
            setBagStep(6, true);
            return;
        }
        // When several limits fail, the hero limit is reported first, then the type limit, then
        // the level.
        if (equip.heroLimit != 4 && equip.heroLimit != heroRole.kind) {
            bagMessageText = errorMessages[2];
        } else if (equip.typeLimit != 2 && equip.typeLimit != heroRole.type) {
            bagMessageText = errorMessages[1];
        } else if (equip.minLevel > heroRole.level) {
            bagMessageText = errorMessages[0];
        }
        setBagStep(2, true);
    }

    private void equipItem() {
        if (KeyInput.confirmPressed()) {
            Hero heroRole = (Hero) player.members[targetIndex];
            heroRole.equip(bagItems[bagIndex].type, bagItems[bagIndex].id);
            bagMessageText = "装备成功";
            initPage(true);
            setBagStep(2, true);
            setPanelData(heroRole);
        }
        if (KeyInput.cancelPressed()) {
            setBagStep(3, false);
        }
    }

    private void drawEquipCompare(Graphics g) {
        drawBagList(g);
        drawTwoColumnList(g, player.members[targetIndex].name, statDiffs);
    }


    private String[] buildStatDiff(EntryDef beforeItem, EntryDef afterItem) {
        int[] oldAttrs = new int[6];
        // A null first argument, such as an empty slot, is compared as all-zero attributes, so
        // every entry shows the full value of the second item.
        if (beforeItem == null) {
            for (int i = 0; i < 6; i++) {
                oldAttrs[i] = 0;//装备前属性值
            }
        } else {
            for (int i = 0; i < 6; i++) {
                if (i < 6) {
                    oldAttrs[i] = beforeItem.bonuses[i];
                } else {
                    oldAttrs[i] = beforeItem.bonus;
                }
            }
        }
        int[] newAttrs = new int[6];
        for (int i = 0; i < 6; i++) {
            if (i < 6) {
                newAttrs[i] = afterItem.bonuses[i];
            } else {
                newAttrs[i] = afterItem.bonus;
            }
        }
        String[] result = new String[6];
        StringBuffer sb = new StringBuffer();
        for (int index = 0; index < 6; index++) {
            // 第3、4项除以100后显示
            int diff = (newAttrs[index] - oldAttrs[index]) / ((index == 4 || index == 3) ? 100 : 1);
            sb.delete(0, sb.length());
            // Zero prints as "+0". The sign is written separately and the magnitude comes from
            // Math.abs.
            if (diff >= 0) {
                sb.append("+");
            } else {
                sb.append("-");
            }
            sb.append(Math.abs(diff));
            result[index] = sb.toString();
        }
        return result;
    }



    private void handleSellInput() {
        if (KeyInput.isLeft()) {
            this.sellCount--;
        }
        if (KeyInput.isRight()) {
            this.sellCount++;
        }
        // The count is kept between 1 and the number owned on every frame, so holding left or
        // right cannot go past either end.
        this.sellCount = GameData.clamp(this.sellCount, 1, this.bagCounts[this.bagIndex]);
        if (KeyInput.cancelPressed()) {
            setBagStep(this.previousBagStep, false);
        }
        if (KeyInput.confirmPressed()) {
            // The whole sale is paid before the items are removed one per loop pass. isGoodsTab
            // decides whether goods or equipment are removed.
            this.player.money += this.sellCount * this.bagItems[this.bagIndex].price;
            for (int i = 0; i < this.sellCount; i++) {
                if (isGoodsTab()) {
                    this.player.removeItem(this.bagItems[this.bagIndex].id);
                } else {
                    this.player.removeEquip(this.bagItems[this.bagIndex].id);
                }
            }
            initPage(true);
            setBagStep(2, true);
            this.bagMessageText = "出售成功";
        }
    }

    private void drawSellPrompt(Graphics g) {
        drawBagAction(g);
        // The last two flags are true only while the count can still go down or up, one flag per
        // arrow.
        drawBuyDialog(g, quantityArrowImage, this.bagItems[this.bagIndex].name, String.valueOf(this.sellCount), String.valueOf(this.sellCount * this.bagItems[this.bagIndex].price), this.sellCount != 1, this.sellCount != this.bagCounts[this.bagIndex]);
    }

    /**
     * Confirm and back both return to the page saved in previousBagStep.
     */
    private void updateBagMessage() {
        if (KeyInput.confirmPressed() || KeyInput.cancelPressed()) {
            setBagStep(this.previousBagStep, false);
        }
    }

    private void drawBagMessage(Graphics g) {
        drawTargetSelect(g);
        drawMessage(g, this.bagMessageText, 0);
    }

    private void updateBagItemDetail() {
        if (KeyInput.cancelPressed() || KeyInput.confirmPressed()) {
            setBagStep(this.previousBagStep, false);
        }
    }

    private void updateUpgradeDialog() {
        if (KeyInput.cancelPressed() || KeyInput.confirmPressed()) {
            setBagStep(this.previousBagStep, false);
        }
    }

    private void drawBagItemDetail(Graphics g) {
        drawBagAction(g);
        drawTextPanel(g, this.bagItems[this.bagIndex].name, this.bagItems[this.bagIndex].description);
    }

    private void drawUpgradeDialog(Graphics g) {
        drawBagAction(g);
        drawTextPanel(g, upgradeTitle, costText);
    }



    /**
     * heroPage selects the sub-page, 0 to 8. The equipment and skill tab handlers take only
     * subsets of these pages, and unknown values do nothing.
     */
    private void updateHeroPages() {
        //子页面
        switch (this.heroPage) {
            case 0:
                updateHeroStatus();
                return;
            case 1:
                updateHeroMenu();
                return;
            case 2:
                handleEquipMenu();
                return;
            case 3:
                updateEquipCandidates();
                return;
            case 4:
                handleSkillList();
                return;
            case 5:
                updateSkillInfoTab();
                return;
            case 6:
                updateSkillDetail();
                return;
            case 7:
                updateSlotOptions();
                return;
            case 8:
                updateEquipInfo();
                return;
            default:
                return;
        }
    }

    private void updateEquipTab() {
        switch (this.heroPage) {
            case 2:
                handleEquipMenu();
                return;
            case 3:
                updateEquipCandidates();
                return;
            case 7:
                updateSlotOptions();
                return;
            case 8:
                updateEquipInfo();
                return;
            default:
                return;
        }
    }

    private void updateSkillTab() {
        switch (this.heroPage) {
            case 4:
                handleSkillList();
                return;
            case 5:
                updateSkillInfoTab();
                return;
            case 6:
                updateSkillDetail();
                return;
            default:
                return;
        }
    }

    private void drawHeroPages(Graphics g) {
        switch (this.heroPage) {
            case 0:
                drawHeroStatus(g);
                return;
            case 1:
                drawHeroMenu(g);
                return;
            case 2:
                drawEquipSlots(g);
                return;
            case 3:
                drawEquipCandidates(g);
                return;
            case 4:
                drawSkillList(g);
                return;
            case 5:
                drawSkillSelect(g);
                return;
            case 6:
                drawSkillDetail(g);
                return;
            case 7:
                drawSlotOptions(g);
                return;
            case 8:
                drawEquipInfo(g);
                return;
            default:
                return;
        }
    }

    private void drawEquipTab(Graphics g) {
        switch (this.heroPage) {
            case 2:
                drawEquipSlots(g);
                return;
            case 3:
                drawEquipCandidates(g);
                return;
            case 7:
                drawSlotOptions(g);
                return;
            case 8:
                drawEquipInfo(g);
                return;
            default:
                return;
        }
    }

    private void drawSkillTab(Graphics g) {
        switch (this.heroPage) {
            case 4:
                drawSkillList(g);
                return;
            case 5:
                drawSkillSelect(g);
                return;
            case 6:
                drawSkillDetail(g);
                return;
            default:
                return;
        }
    }


    /**
     * The page being left is kept in stateU. With reset false only the page changes and its cursor
     * keeps its old value, which lets back keys return to the same row.
     */
    private void setHeroPage(int page, boolean reset) {
        this.stateU = this.heroPage;
        this.heroPage = page;
        if (!reset) {
            return;
        }
        switch (this.heroPage) {
            case 1:
                this.heroMenuCursor = 0;
                return;
            case 2:
                this.equipSlotCursor = 0;
                return;
            case 3:
                this.candidateCursor = 0;
                filterEquip(this.equipSlotCursor, this.player.equipIds, cardList[0]);
                this.firstVisible = 0;
                // The candidate window shows at most four rows. candidateNames always starts with
                // the unequip row, so lastVisible is at least 0. With 6 names it is 3, and with 2
                // names it is 1.
                this.lastVisible = this.candidateNames.length < 4 ? this.candidateNames.length - 1 : 3;
                return;
            case 4:
                this.skillCursor = 0;
                this.firstVisible = 0;
                // The skill window shows at most three rows.
                this.lastVisible = cardList[0].skills.length < 3 ? cardList[0].skills.length - 1 : 2;
                return;
            case 5:
                this.infoTab = 0;
                return;
            // Case 7 falls through to default, which only returns.
            case 7:
                this.slotOptionCursor = 0;
            default:
                return;
        }
    }

    private void updateHeroStatus() {
        if (KeyInput.isPressed(64)) {
            rotateParty(0);
        }
        if (KeyInput.isPressed(4)) {
            rotateParty(1);
        }
        if (KeyInput.confirmPressed()) {
            setTabStep(0, false);
        }
        if (KeyInput.cancelPressed()) {
            setTabStep(0, false);
        }
    }

    private void drawHeroStatus(Graphics g) {
        Hero role = cardList[0];
        StringBuffer expBuffer = new StringBuffer();
        // expTable[level] is the experience target at that level. Past the end of the table the
        // text reads "-/-" and the bar is drawn full.
        if (cardList[0].level < GameData.expTable.length) {
            expBuffer.append(role.exp);
            expBuffer.append("/");
            expBuffer.append(GameData.expTable[role.level]);
            progress = role.exp;
            progressMax = GameData.expTable[role.level];
        } else {
            expBuffer.append("-");
            expBuffer.append("/");
            expBuffer.append("-");
            progress = GameData.expTable[GameData.expTable.length - 1];
            progressMax = GameData.expTable[GameData.expTable.length - 1];
        }
        String exp = expBuffer.toString();
        expBuffer.delete(0, expBuffer.length());
        expBuffer.append(role.stats[0]);
        expBuffer.append("/");
        expBuffer.append(role.stats[1]);
        String attack = expBuffer.toString();
        // Stats 3 and 4 are shown divided by 100 and rate 0 divided by 10, so a stored 2500 shows
        // as 25.
        String[] attrs = new String[]{exp, attack, String.valueOf(role.stats[2]), String.valueOf(role.stats[3] / 100), String.valueOf(role.stats[4] / 100), String.valueOf(role.rates[0] / 10), String.valueOf(role.rates[2])};
        int kind = role.kind;
        int level = role.level;
        int[] bars = new int[]{role.curStats[5], role.stats[5], role.mp, role.maxMp};
        this.levelValue = role.level;
        drawTabs(g, this.menuTab);
        drawDetailCard(g, kind, avatarImages[kind], level, bars);
        drawAttributeGrid(g, attrs, level);
        // The check-equipment panel is drawn only when there is more than one hero to switch to.
        if (cardList.length > 1) {
            drawSideArrows(g);
        }
    }

    /**
     * cardList[0] is the hero every page draws. Direction 0 moves the last hero to the front and
     * direction 1 moves the front hero to the end, so A,B,C becomes C,A,B or B,C,A. selectedIndex
     * follows the id of the new front hero.
     */
    private void rotateParty(int dir) {
        switch (dir) {
            case 0: {
                Hero temp = cardList[cardList.length - 1];
                for (int i = cardList.length - 1; i > 0; i--) {
                    cardList[i] = cardList[i - 1];
                }
                cardList[0] = temp;
                selectedIndex = cardList[0].kind;
                return;
            }
            case 1: {
                Hero temp = cardList[0];
                //上移
                for (int i = 0; i < cardList.length - 1; i++) {
                    cardList[i] = cardList[i + 1];
                }
                cardList[cardList.length - 1] = temp;
                selectedIndex = cardList[0].kind;
            }
            default:
                return;
        }
    }

    private void updateHeroMenu() {
        if (KeyInput.isPressed(1)) {
            this.heroMenuCursor--;
        }
        if (KeyInput.isPressed(16)) {
            this.heroMenuCursor++;
        }
        this.heroMenuCursor = wrapAround(this.heroMenuCursor, 0, this.listOptions.length - 1);
        if (KeyInput.confirmPressed()) {
            // Row 0 opens the equipment slots and row 1 the skill list. Other rows do nothing.
            switch (this.heroMenuCursor) {
                case 0:
                    setHeroPage(2, true);
                    break;
                case 1:
                    setHeroPage(4, true);
                    break;
                default:
                    break;
            }
        }
        if (KeyInput.cancelPressed()) {
            setHeroPage(0, false);
        }
    }

    private void drawHeroMenu(Graphics g) {
        drawHeroStatus(g);
        drawSelectList(g, this.listOptions, this.heroMenuCursor);
    }

    private void handleEquipMenu() {
        if (KeyInput.isPressed(1)) {
            this.equipSlotCursor--;
        }
        if (KeyInput.isPressed(16)) {
            this.equipSlotCursor++;
        }
        // There are four equipment slots, numbered 0 to 3.
        this.equipSlotCursor = wrapAround(this.equipSlotCursor, 0, 3);
        if (KeyInput.confirmPressed()) {
            // An empty slot (-1) goes straight to the candidate list. A filled slot first shows
            // the option menu on page 7.
            if (cardList[0].equipSlots[this.equipSlotCursor] == -1) {
                setHeroPage(3, true);
            } else {
                setHeroPage(7, true);
            }
        }
        if (KeyInput.cancelPressed()) {
            setTabStep(0, false);
        }
        if (KeyInput.isPressed(64)) {
            rotateParty(0);
        }
        if (KeyInput.isPressed(4)) {
            rotateParty(1);
        }
    }

    private void drawEquipSlots(Graphics g) {
        drawTabs(g, this.menuTab);
        int[] bars = new int[]{cardList[0].curStats[5], cardList[0].stats[5], cardList[0].mp, cardList[0].maxMp};
        drawDetailCard(g, cardList[0].kind, avatarImages[cardList[0].kind], cardList[0].level, bars);
        String[] names = new String[4];
        for (int i = 0; i < 4; i++) {
            if (cardList[0].equipSlots[i] != -1) {
                names[i] = EntryDef.list[cardList[0].equipSlots[i]].name;
            } else {
                names[i] = "没有装备";
            }
        }
        drawRowButtons(g, names, this.equipSlotCursor);
        if (cardList.length > 1) {
            drawSideArrows(g);
        }
    }




    private void updateSlotOptions() {
        if (KeyInput.isPressed(16)) {
            this.slotOptionCursor++;
        }
        if (KeyInput.isPressed(1)) {
            this.slotOptionCursor--;
        }
        this.slotOptionCursor = wrapAround(this.slotOptionCursor, 0, this.slotOptions.length - 1);
        if (KeyInput.confirmPressed()) {
            switch (this.slotOptionCursor) {
                case 0:
                    setHeroPage(8, true);
                    break;
                case 1:
                    setHeroPage(3, true);
                    break;
                default:
                    break;
            }
        }
        if (KeyInput.cancelPressed()) {
            // Going back with reset false keeps equipSlotCursor, so the same slot stays selected.
            setHeroPage(2, false);
        }
    }

    private void drawSlotOptions(Graphics g) {
        drawEquipSlots(g);
        drawSelectList(g, this.slotOptions, this.slotOptionCursor);
    }

    private void updateEquipInfo() {
        if (KeyInput.confirmPressed() || KeyInput.cancelPressed()) {
            setHeroPage(7, false);
        }
    }

    private void drawEquipInfo(Graphics g) {
        drawSlotOptions(g);
        // Page 8 is reached only from page 7, and page 7 only for a filled slot, so
        // equipSlots[equipSlotCursor] is not -1 here.
        drawTextPanel(g, EntryDef.list[cardList[0].equipSlots[this.equipSlotCursor]].name, EntryDef.list[cardList[0].equipSlots[this.equipSlotCursor]].description);
    }

    private void updateEquipCandidates() {
        // While the comparison panel is open only confirm and back are handled, so the list cursor
        // cannot move behind it.
        if (this.showCompare) {
            if (KeyInput.confirmPressed()) {
                //更换装备
                cardList[0].changeEquip(this.equipSlotCursor, this.candidateCursor, this.candidateIds);
                this.showCompare = false;
                // Reopening page 3 with reset true rebuilds the candidate list and puts the cursor
                // and window back at the top after the change.
                setHeroPage(3, true);
                setPanelData(cardList[0]);
            }
            if (KeyInput.cancelPressed()) {
                this.showCompare = false;
                return;
            }
            return;
        }
        if (KeyInput.isPressed(1)) {
            this.candidateCursor--;
            this.candidateCursor = this.candidateCursor < 0 ? 0 : this.candidateCursor;
            // The window moves one row at a time to keep the cursor in view. firstVisible and
            // lastVisible always move together, so its height stays fixed.
            if (this.candidateCursor < this.firstVisible) {
                this.firstVisible--;
                this.lastVisible--;
            }
        }
        if (KeyInput.isPressed(16)) {
            this.candidateCursor++;
            this.candidateCursor = this.candidateCursor > this.candidateNames.length - 1 ? this.candidateNames.length - 1 : this.candidateCursor;
            if (this.candidateCursor > this.lastVisible) {
                this.firstVisible++;
                this.lastVisible++;
            }
        }
        if (KeyInput.confirmPressed()) {
            // Row 0 is the unequip row and is applied at once without a comparison. Row n maps to
            // candidateIds[n - 1] because of that extra first row.
            if (this.candidateCursor == 0) {
                cardList[0].changeEquip(this.equipSlotCursor, this.candidateCursor, this.candidateIds);
                setHeroPage(3, true);
                setPanelData(cardList[0]);
            } else {
                EntryDef afterEquip = EntryDef.list[this.candidateIds[this.candidateCursor - 1]];
                EntryDef beforeEquip = null;
                if (cardList[0].equipSlots[this.equipSlotCursor] != -1) {
                    beforeEquip = EntryDef.list[cardList[0].equipSlots[this.equipSlotCursor]];
                }
                this.statDiffs = buildStatDiff(beforeEquip, afterEquip);
                this.showCompare = true;
            }
        }
        if (KeyInput.cancelPressed()) {
            setHeroPage(2, false);
        }
    }

    private void drawEquipCandidates(Graphics g) {
        drawTabs(g, this.menuTab);
        int[] bars = new int[]{cardList[0].curStats[5], cardList[0].stats[5], cardList[0].mp, cardList[0].maxMp};
        drawDetailCard(g, cardList[0].kind, avatarImages[cardList[0].kind], cardList[0].level, bars);
        String[] slotNames = new String[4];
        for (int slot = 0; slot < 4; slot++) {
            if (cardList[0].equipSlots[slot] != -1) {
                slotNames[slot] = EntryDef.list[cardList[0].equipSlots[slot]].name;
            } else {
                slotNames[slot] = "没有装备";
            }
        }
        drawRowButtons(g, slotNames, this.equipSlotCursor);
        int row = 0;
        int selectedRow = 0;
        String[] choices = new String[4];
        // selectedRow is the cursor's row inside the window: with firstVisible 2 and
        // candidateCursor 4 it is 2.
        for (int i = this.firstVisible; i <= this.lastVisible; i++) {
            if (i == this.candidateCursor) {
                selectedRow = row;
            }
            choices[row] = this.candidateNames[i];
            row++;
        }
        int m = 0;
        // Rows past the end of a short list are set to empty text so drawChoiceMenu gets no null
        // entries.
        while (m < choices.length) {
            if (choices[m] == null) {
                choices[m] = "";
            }
            m++;
        }
        drawChoiceMenu(g, choices, selectedRow);
        if (this.showCompare) {
            drawTwoColumnList(g, cardList[0].name, this.statDiffs);
        }
    }



    private void filterEquip(int slot, short[] ids, Hero role) {
        EntryDef equip;
        int count = 0;
        // The same test runs in two passes. The first counts matches so both arrays can be sized
        // exactly, and the second fills them.
        for (int i = 0; i < ids.length; i++) {
            equip = EntryDef.list[ids[i]];
            if (slot == equip.type && (equip.typeLimit == 2 || equip.typeLimit == role.type) && ((equip.heroLimit == 4 || equip.heroLimit == role.kind) && equip.minLevel <= role.level)) {
                count++;
            }
        }
        short[] matches = new short[count];
        // names has one more entry than matches because names[0] is the unequip row, so
        // names[k + 1] belongs to matches[k]. An id that appears twice in ids is listed twice.
        String[] names = new String[count + 1];
        names[0] = "卸下装备";
        int filled = 0;
        for (int i = 0; i < ids.length; i++) {
            equip = EntryDef.list[ids[i]];
            if (slot == equip.type && (equip.typeLimit == 2 || equip.typeLimit == role.type) && ((equip.heroLimit == 4 || equip.heroLimit == role.kind) && equip.minLevel <= role.level)) {
                matches[filled++] = ids[i];
                names[filled] = EntryDef.list[ids[i]].name;
            }
        }
        this.candidateIds = matches;
        this.candidateNames = names;
    }

    private void handleSkillList() {
        short[] skills = cardList[0].skills;
        if (KeyInput.isPressed(1)) {
            this.skillCursor--;
            this.skillCursor = this.skillCursor < 0 ? 0 : this.skillCursor;
            if (this.skillCursor < this.firstVisible) {
                this.firstVisible--;
                this.lastVisible--;
            }
        }
        if (KeyInput.isPressed(16)) {
            this.skillCursor++;
            this.skillCursor = this.skillCursor > skills.length - 1 ? skills.length - 1 : this.skillCursor;
            if (this.skillCursor > this.lastVisible) {
                this.firstVisible++;
                this.lastVisible++;
            }
        }
        if (KeyInput.confirmPressed()) {
            // The skill description is stored before switching to page 6, which shows it.
            this.infoText = Dialog.table[skills[this.skillCursor]].description;
            setHeroPage(6, true);
        }
        if (KeyInput.cancelPressed()) {
            setTabStep(0, false);
        }
        // A new front hero has different skills, so the list and its window are reset after
        // rotating.
        if (KeyInput.isPressed(64)) {
            rotateParty(0);
            setHeroPage(4, true);
        }
        if (KeyInput.isPressed(4)) {
            rotateParty(1);
            setHeroPage(4, true);
        }
    }


    public static int optionCount = 0;
    public static int stepLimit = 3;
    public static int rowCount = 5;
    public int rank;
    public static int stageIndex = 0;
    public static int waveIndex = 0;
    public static int enemyCount = 0;
    public static int killCount = 0;
    public int selectedSlot;
    public static int bonusG = 0;
    public static int bonusH = 0;
    public static int bonusI = 0;
    public static int bonusJ = 0;
    public static int bonusK = 0;
    public static boolean menuRestricted = false;
    private int backgroundIndex;
    private int infoTab;
    private String infoText;
    private static final String[] shopOptions = {"\u5151\u6362\u91d1\u94b1", "\u52b2\u7206\u4f18\u60e0",
            "\u53d8\u8eab\u5347\u7ea7", "\u8d2d\u4e70\u7075\u7389", "\u8fde\u5347\u4e09\u7ea7",
            "\u968f\u8eab\u5546\u57ce"};
    // Qualified names allow the texts to be declared later in the class
    public static String[] helpTexts = {GameScreen.exchangeText, GameScreen.expText, GameScreen.morphText, "",
            GameScreen.comboText, "", "", "\u662f\u5426\u56de\u5230\u4e3b\u83dc\u5355"};
    public static final String exchangeText = "\u4e24\u5143\u8d2d\u4e709999\u94f6\u4e24|\u5e76\u8d60\u900110\u9897\u7075\u7389";
    public static final String expText = "\u6253\u602a\u53cc\u500d\u7ecf\u9a8c";
    public static final String morphText = "\u53d8\u8eab\u6e05\u602a\u5347\u7ea7";
    public static final String comboText = "\u8fde\u5347\u4e09\u7ea7";
    // Success texts of the shop entries, indexed by shopCursor.
    public static String[] purchaseResults = {"\u8d2d\u4e70\u6210\u529f\uff01\u83b7\u5f979999\u94f6\u4e24\u548c\u7075\u7389",
            "\u8d2d\u4e70\u6210\u529f\uff01\u6253\u602a\u83b7\u5f97\u53cc\u500d\u7ecf\u9a8c",
            "\u8d2d\u4e70\u6210\u529f\uff01\u53d8\u8eab\u529f\u80fd\u5df2\u5f00\u542f", "",
            "\u8d2d\u4e70\u6210\u529f\uff01\u5168\u4f53\u89d2\u8272\u8fde\u5347\u4e09\u7ea7", ""};
    private int shopCursor;
    public static int shopPage;
    private boolean inStore;
    public boolean welcomeMode;
    public static boolean canUpgrade = true;
    public static boolean canMorph = true;
    /**
     * A scratch counter that is always zeroed again once the maxed heroes have been counted.
     */
    public static byte maxedCount = 0;
    public static String resultMessage = null;
    private int storeState;
    private int previousStoreState;
    private final String[] welcomeOptions;
    private final String[] storeOptions;
    public static int storeCategory = 0;
    public static int storeTab = 0;
    private int welcomeCursor;
    public boolean storeOpen;
    private static int storeScroll;
    private int detailCursor;
    int quantity;
    public int panelX;
    public int panelY;
    public int panelHeight;
    public int panelPadding;
    public static int maxLevel = 3;
    public static int idleFrames = 0;
    public static int defaultLevel = 1;
    public static int bonusA = 0;
    public static int bonusB = 0;
    public static int bossSkillFrame = 0;
    public static int morphState = 0;
    public static Image cursorImage;
    public static Image fileImageA;

    private void drawSkillList(Graphics graphics) {
        int left = 32;
        int top = 56;
        drawTabs(graphics, menuTab);
        // The order is current and maximum values of stat 5, then mp and max mp, all taken from
        // the first hero only.
        int[] stats = {cardList[0].curStats[5], cardList[0].stats[5], cardList[0].mp, cardList[0].maxMp};
        drawDetailCard(graphics, cardList[0].kind, avatarImages[cardList[0].kind], cardList[0].level, stats);
        short[] skills = cardList[0].skills;
        int listTop = top + 111;
        drawPanelFrame(left, top + 66, 176, 160, graphics);
        int iconX = left + 23;
        int nameX = iconX + 42;
        // Three row frames are always drawn, however many skills there are.
        for (int box = 0; box < 3; box++) {
            graphics.setColor(539722);
            graphics.drawRoundRect(left + 15, top + 112 + box * 25, 30, 18, 4, 4);
            graphics.fillRoundRect(left + 61, top + 110 + box * 25, 90, 22, 4, 4);
            graphics.setColor(6410478);
            graphics.fillRoundRect(left + 16, top + 113 + box * 25, 29, 17, 4, 4);
            graphics.setColor(12512507);
            graphics.drawRoundRect(left + 62, top + 111 + box * 25, 88, 20, 4, 4);
        }
        int row = 0;
        // Skills firstVisible to lastVisible are drawn inclusive. The row count starts at 0, so the
        // first visible skill sits at listTop whatever its index is.
        for (int index = this.firstVisible; index <= lastVisible; index++) {
            Dialog skill = Dialog.table[skills[index]];
            // Subtraction binds tighter than the shift, so the text is centred in a 22-pixel row.
            // For example, a font height of 16 gives an offset of 3. Rows are 25 pixels apart.
            int rowY = listTop + (22 - graphics.getFont().getHeight() >> 1) + row * 25;
            int iconHeight = barImage.getHeight() / 3;
            // Multiplication binds tighter than the shift, so this is iconIndex * iconHeight * 2.
            // For example, index 1 with an icon height of 10 gives 20.
            int iconY = skill.iconIndex * iconHeight << 1;
            drawImageAligned(graphics, barImage, 0, iconY, barImage.getWidth(), iconHeight, 0, iconX, rowY + 1, 20);
            if (index != skillCursor) {
                graphics.setColor(0);
                GameData.textColor = GameData.defaultTextColor;
            } else {
                graphics.setColor(16777215);
                GameData.textColor = 16777215;
            }
            drawText(graphics, skill.name, nameX, rowY, 20);
            // The colour is reset after each skill so the highlight does not carry over to the next
            // row or other text.
            GameData.textColor = GameData.defaultTextColor;
            row++;
        }
        // scroll bar
        graphics.setColor(7037714);
        graphics.drawRect(left + 157, top + 106, 8, 79);
        graphics.setColor(14339955);
        graphics.fillRect(left + 158, top + 107, 3, 78);
        graphics.fillRect(left + 162, top + 107, 3, 78);
        // The cursor travels over a track of 78 minus the cursor height. For example, with 5 skills
        // and a cursor height of 8, cursor 4 sits 70 pixels down, at the bottom. Multiplying
        // before dividing keeps the integer result exact.
        if (skills.length > 1) {
            graphics.drawImage(cursorImage, left + 159, top + 107 + skillCursor * (78 - cursorImage.getHeight()) / (skills.length - 1), 0);
        } else {
            graphics.drawImage(cursorImage, left + 159, top + 107 + skillCursor * (78 - cursorImage.getHeight()) / skills.length, 0);
        }
        // Page arrows appear only when there is more than one hero to switch between.
        if (cardList.length > 1) {
            drawSideArrows(graphics);
        }
    }

    private void updateSkillInfoTab() {
        if (KeyInput.isPressed(16)) {
            infoTab++;
        }
        if (KeyInput.isPressed(1)) {
            infoTab--;
        }
        // Tabs stop at 0 and 2 rather than wrapping.
        infoTab = wrapAround(infoTab, 0, 2);
        if (KeyInput.confirmPressed()) {
            short[] skills = cardList[0].skills;
            switch (infoTab) {
                case 0:
                    infoText = Dialog.table[skills[skillCursor]].description;
                    break;
                case 1:
                    infoText = Dialog.table[skills[skillCursor]].effectText;
                    break;
                case 2:
                    infoText = Dialog.table[skills[skillCursor]].sourceText;
                    break;
                default:
                    break;
            }
            // State 6 shows the chosen text in a box. Back or confirm there returns to state 4.
            setHeroPage(6, true);
        }
        if (KeyInput.cancelPressed()) {
            setHeroPage(4, false);
        }
    }

    private void drawSkillSelect(Graphics graphics) {
        drawSkillList(graphics);
    }

    private void updateSkillDetail() {
        if (KeyInput.cancelPressed() || KeyInput.confirmPressed()) {
            setHeroPage(4, false);
        }
    }

    private void drawSkillDetail(Graphics graphics) {
        drawSkillSelect(graphics);
        short[] skills = cardList[0].skills;
        drawTextPanel(graphics, Dialog.table[skills[skillCursor]].name, infoText);
    }

    /**
     * While inStore is set, the store screen takes all input, and shopPage is ignored.
     */
    private void updateShop() {
        if (!inStore) {
            switch (shopPage) {
                case 0:
                    updateShopMenu();
                    break;
                case 1:
                    updatePurchase();
                    break;
                case 2:
                    updateResult();
                    break;
                case 3:
                    updateStore();
                    break;
                default:
                    break;
            }
        } else {
            updateStoreScreen();
        }
    }

    private void drawShop(Graphics graphics) {
        if (!inStore) {
            showSoftKeys(false);
            switch (shopPage) {
                case 0:
                    drawShopMenu(graphics);
                    break;
                case 1:
                    drawPurchase(graphics);
                    break;
                case 2:
                    drawResult(graphics);
                    break;
                case 3:
                    drawStore(graphics);
                    break;
                default:
                    break;
            }
        } else {
            // The four store images are loaded once, on the first draw, and bgImageA being null
            // stands for all four.
            if (bgImageA == null) {
                bgImageA = GameData.loadImage("/us_20.bins");
                bgImageB = GameData.loadImage("/us_07.bins");
                bgImageC = GameData.loadImage("/us_08.bins");
                fileImageA = GameData.loadImage("/us_14.bins");
            }
            drawStoreScreen(graphics);
        }
    }

    private void updateOptions() {
        if (KeyInput.cancelPressed()) {
            changeState(3);
        }
        // Only values 0 to 3 can be stored. A confirmed choice is written to the current option
        // and restarts tickCount.
        if (shopCursor > 3) {
            shopCursor = 0;
        }
        if (KeyInput.confirmPressed()) {
            switch (shopCursor) {
                case 0:
                    GameConfig.values[heroPage] = 0;
                    tickCount = 0;
                    break;
                case 1:
                    GameConfig.values[heroPage] = 1;
                    tickCount = 0;
                    break;
                case 2:
                    GameConfig.values[heroPage] = 2;
                    tickCount = 0;
                    break;
                case 3:
                    GameConfig.values[heroPage] = 3;
                    tickCount = 0;
                    break;
                default:
                    break;
            }
        }
        // Downward movement stops at optionCount - 1, so an optionCount of 0 keeps the cursor at
        // 0.
        if ((KeyInput.isPressed(16) || KeyInput.isPressed(4)) && shopCursor < optionCount - 1) {
            shopCursor++;
        }
        if ((KeyInput.isPressed(1) || KeyInput.isPressed(64)) && shopCursor > 0) {
            shopCursor--;
        }
    }

    private void updateShopMenu() {
        if (KeyInput.cancelPressed()) {
            changeState(3);
        }
        if (KeyInput.confirmPressed()) {
            switch (shopCursor) {
                case 0:
                case 7:
                    shopPage = 1;
                    break;
                case 1:
                    // Any tier other than 0 or 1 skips the purchase page and goes straight to the
                    // result page with the third tier text.
                    if (GameData.expTier != 0 && GameData.expTier != 1) {
                        resultMessage = purchaseResults[shopCursor];
                        resultMessage = GameData.expTierTexts[2];
                        shopPage = 2;
                        break;
                    }
                    shopPage = 1;
                    break;
                case 2:
                    shopPage = 1;
                    break;
                case 3:
                    inStore = true;
                    setStoreMode(1, true);
                    break;
                case 4:
                    // This counts heroes already at the top level (levelTable.length - 1).
                    // maxedCount is zeroed on both branches, so every press starts counting again
                    // from zero. With an empty hero list, the count equals the length, so
                    // upgrading is refused.
                    for (int heroIndex = 0; heroIndex < cardList.length; heroIndex++) {
                        if (cardList[heroIndex].level >= GameData.expTable.length - 1) {
                            maxedCount++;
                        }
                    }
                    if (maxedCount == cardList.length) {
                        canUpgrade = false;
                        maxedCount = 0;
                    } else {
                        canUpgrade = true;
                        maxedCount = 0;
                    }
                    if (canUpgrade) {
                        shopPage = 1;
                        break;
                    }
                    resultMessage = "\u5df2\u5347\u81f3\u6ee1\u7ea7\uff01";
                    shopPage = 2;
                    break;
                case 5:
                    welcomeMode = false;
                    shopPage = 3;
                    break;
                case 6:
                    GameData.musicOn = !GameData.musicOn;
                    if (GameData.musicOn) {
                        GameData.playTrack(0);
                        break;
                    }
                    GameData.stopMusic();
                    break;
                case 8:
                    changeState(3);
                    break;
                default:
                    break;
            }
        }
        // Entries 2 and 3 are skipped while bonusF is 0 or the menu is restricted. Moving
        // down, 2 is checked before 3, so from 1 the cursor lands on 4. Moving up checks 3 before
        // 2, so from 4 it lands on 1.
        if (KeyInput.isPressed(16) || KeyInput.isPressed(4)) {
            shopCursor++;
            if ((bonusF == 0 || bossMode) && shopCursor == 2) {
                shopCursor++;
            }
            if ((bonusF == 0 || bossMode) && shopCursor == 3) {
                shopCursor++;
            }
        }
        if (KeyInput.isPressed(1) || KeyInput.isPressed(64)) {
            shopCursor--;
            if ((bonusF == 0 || bossMode) && shopCursor == 3) {
                shopCursor--;
            }
            if ((bonusF == 0 || bossMode) && shopCursor == 2) {
                shopCursor--;
            }
        }
        // The clamp runs after the skips, so stepping past either end leaves the cursor on the
        // first or last option.
        shopCursor = wrapAround(shopCursor, 0, shopOptions.length - 1);
    }

    private void drawShopMenu(Graphics graphics) {
        drawButtonList(graphics, shopOptions, shopCursor);
    }

    private void updatePurchase() {
        if (KeyInput.cancelPressed()) {
            smsPending = false;
            shopPage = 0;
        }
        // While SMS is disabled, confirm is ignored, but back still returns to the shop menu.
        if (smsEnabled && KeyInput.confirmPressed()) {
            switch (shopCursor) {
                case 0:
                    helpMode = 0;
                    // For version 1, a successful send grants the reward at once. For version 2,
                    // smsModes decides the outcome. Mode 0 only reports whether the send worked
                    // and grants nothing, while mode 1 grants the reward the same way version 1
                    // does. With any other version or mode, resultMessage is left as it was, but
                    // the result page is still shown.
                    if (appVersion == 1) {
                        if (GameData.sendSms("01", dataStore, 0)) {
                            player.money += 9999;
                            // The sum is computed as an int, so the short is not overflowed before
                            // the check. The count never goes above 99.
                            if (jadeCount + GameData.jadeBonus >= 99) {
                                jadeCount = 99;
                            } else {
                                jadeCount += GameData.jadeBonus;
                            }
                            resultMessage = purchaseResults[shopCursor];
                        } else {
                            resultMessage = "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25";
                        }
                    } else if (appVersion == 2) {
                        if (GameData.smsProgress[0] == 0) {
                            if (GameData.sendSms("01", dataStore, 0)) {
                                resultMessage = "\u77ed\u4fe1\u53d1\u9001\u6210\u529f";
                            } else {
                                resultMessage = "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25";
                            }
                        } else if (GameData.smsProgress[0] == 1) {
                            if (GameData.sendSms("01", dataStore, 0)) {
                                player.money += 9999;
                                if (jadeCount + GameData.jadeBonus >= 99) {
                                    jadeCount = 99;
                                } else {
                                    jadeCount += GameData.jadeBonus;
                                }
                                resultMessage = purchaseResults[shopCursor];
                            } else {
                                resultMessage = "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25";
                            }
                        }
                    }
                    // The result page follows whether the send succeeded or failed, and the
                    // pending flag is cleared in both cases.
                    shopPage = 2;
                    smsPending = false;
                    break;
                case 1:
                    helpMode = 1;
                    if (appVersion == 1) {
                        if (GameData.sendSms("02", dataStore, 1)) {
                            if (jadeCount + GameData.jadeBonus >= 99) {
                                jadeCount = 99;
                            } else {
                                jadeCount += GameData.jadeBonus;
                            }
                            GameData.expTier++;
                            GameData.expMultiplier = 2;
                            // The raised exp tier and multiplier are saved straight away.
                            saveSlot(4);
                            resultMessage = purchaseResults[shopCursor];
                        } else {
                            resultMessage = "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25";
                        }
                    } else if (appVersion == 2) {
                        if (GameData.smsProgress[1] == 0) {
                            if (GameData.sendSms("02", dataStore, 1)) {
                                resultMessage = "\u77ed\u4fe1\u53d1\u9001\u6210\u529f";
                            } else {
                                resultMessage = "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25";
                            }
                        } else if (GameData.smsProgress[1] == 1) {
                            if (GameData.sendSms("02", dataStore, 1)) {
                                if (jadeCount + GameData.jadeBonus >= 99) {
                                    jadeCount = 99;
                                } else {
                                    jadeCount += GameData.jadeBonus;
                                }
                                GameData.expTier++;
                                GameData.expMultiplier = 2;
                                saveSlot(4);
                                resultMessage = purchaseResults[shopCursor];
                            } else {
                                resultMessage = "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25";
                            }
                        }
                    }
                    shopPage = 2;
                    smsPending = false;
                    break;
                case 2:
                    // Once a morph purchase has succeeded, canMorph is false, and confirming this
                    // entry then does nothing and stays on the page.
                    if (canMorph) {
                        helpMode = 2;
                        if (appVersion == 1) {
                            if (GameData.sendSms("03", dataStore, 2)) {
                                bonusF = 2;
                                saveSlot(4);
                                resultMessage = purchaseResults[shopCursor];
                                canMorph = false;
                            } else {
                                resultMessage = "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25";
                            }
                        } else if (appVersion == 2) {
                            if (GameData.smsProgress[2] == 0) {
                                if (GameData.sendSms("03", dataStore, 2)) {
                                    resultMessage = "\u77ed\u4fe1\u53d1\u9001\u6210\u529f";
                                } else {
                                    resultMessage = "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25";
                                }
                            } else if (GameData.smsProgress[2] == 1) {
                                if (GameData.sendSms("03", dataStore, 2)) {
                                    bonusF = 2;
                                    saveSlot(4);
                                    resultMessage = purchaseResults[shopCursor];
                                    canMorph = false;
                                } else {
                                    resultMessage = "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25";
                                }
                            }
                        }
                        shopPage = 2;
                        smsPending = false;
                    }
                    break;
                case 4:
                    helpMode = 14;
                    if (appVersion == 1) {
                        if (GameData.sendSms("18", dataStore, 14)) {
                            for (int heroIndex = 0; heroIndex < cardList.length; heroIndex++) {
                                // Every hero is unlocked by this purchase, including heroes
                                // already at the top level.
                                if (!cardList[heroIndex].unlocked) {
                                    cardList[heroIndex].unlocked = true;
                                }
                                if (cardList[heroIndex].level < GameData.expTable.length - 1) {
                                    // hero is the same object as cardList[heroIndex], seen as an
                                    // Animator so its skills field can be replaced.
                                    Animator hero = cardList[heroIndex];
                                    // The gain is capped so the level ends at levelTable.length -
                                    // 1. For example, with a table length of 10 and level 8, one
                                    // level is added instead of three. This capped branch appends
                                    // no skills.
                                    if (cardList[heroIndex].level + 3 >= GameData.expTable.length) {
                                        int level = cardList[heroIndex].level;
                                        cardList[heroIndex].addLevels(GameData.expTable.length - level - 1);
                                        cardList[heroIndex].refresh();
                                    } else {
                                        cardList[heroIndex].addLevels(3);
                                        cardList[heroIndex].refresh();
                                        // add the skills learned at the three new levels
                                        for (int level = cardList[heroIndex].level; level > cardList[heroIndex].level - 3; level--) {
                                            if (GameData.levelSkills[heroIndex][level] != -1) {
                                                short skill = (short) GameData.levelSkills[heroIndex][level];
                                                // Each skill grows the skills array by one and
                                                // appends the skill at the end. The field is
                                                // replaced, so anything still holding the old array
                                                // will not see the new entry.
                                                short[] grown = new short[hero.skills.length + 1];
                                                GameData.copyArray(hero.skills, 0, grown, 0, hero.skills.length);
                                                grown[hero.skills.length] = skill;
                                                hero.skills = grown;
                                            }
                                        }
                                    }
                                }
                            }
                            resultMessage = purchaseResults[shopCursor];
                        } else {
                            resultMessage = "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25";
                        }
                    } else if (appVersion == 2) {
                        if (GameData.smsProgress[14] == 0) {
                            if (GameData.sendSms("18", dataStore, 14)) {
                                resultMessage = "\u77ed\u4fe1\u53d1\u9001\u6210\u529f";
                            } else {
                                resultMessage = "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25";
                            }
                        } else if (GameData.smsProgress[14] == 1) {
                            if (GameData.sendSms("18", dataStore, 14)) {
                                for (int heroIndex = 0; heroIndex < cardList.length; heroIndex++) {
                                    if (!cardList[heroIndex].unlocked) {
                                        cardList[heroIndex].unlocked = true;
                                    }
                                    if (cardList[heroIndex].level < GameData.expTable.length - 1) {
                                        Animator hero = cardList[heroIndex];
                                        if (cardList[heroIndex].level + 3 >= GameData.expTable.length) {
                                            int level = cardList[heroIndex].level;
                                            cardList[heroIndex].addLevels(GameData.expTable.length - level - 1);
                                            cardList[heroIndex].refresh();
                                        } else {
                                            cardList[heroIndex].addLevels(3);
                                            cardList[heroIndex].refresh();
                                            for (int level = cardList[heroIndex].level; level > cardList[heroIndex].level - 3; level--) {
                                                if (GameData.levelSkills[heroIndex][level] != -1) {
                                                    short skill = (short) GameData.levelSkills[heroIndex][level];
                                                    short[] grown = new short[hero.skills.length + 1];
                                                    GameData.copyArray(hero.skills, 0, grown, 0, hero.skills.length);
                                                    grown[hero.skills.length] = skill;
                                                    hero.skills = grown;
                                                }
                                            }
                                        }
                                    }
                                }
                                resultMessage = purchaseResults[shopCursor];
                            } else {
                                resultMessage = "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25";
                            }
                        }
                    }
                    shopPage = 2;
                    smsPending = false;
                    break;
                case 7:
                    changeState(1);
                    break;
                default:
                    break;
            }
        }
    }

    private void drawPurchase(Graphics graphics) {
        Object empty = null;
        // The texts are rebuilt on every draw so they carry the current smsNotice and the current
        // morph state.
        helpTexts[0] = new StringBuffer()
                .append("\u4e24\u5143\u8d2d\u4e709999\u94f6\u4e24|\u5e76\u8d60\u900110\u9897\u7075\u7389")
                .append(GameData.smsNotice).toString();
        helpTexts[1] = new StringBuffer().append("\u6253\u602a\u53cc\u500d\u7ecf\u9a8c").append(GameData.smsNotice).toString();
        if (canMorph) {
            helpTexts[2] = new StringBuffer().append("\u53d8\u8eab\u6e05\u602a\u5347\u7ea7").append(GameData.smsNotice).toString();
        } else {
            helpTexts[2] = "\u5df2\u7ecf\u662f\u53d8\u8eab\u72b6\u6001\uff01\n\u4e0d\u80fd\u518d\u53d1\u9001\u77ed\u606f\uff01\n\u8bf7\u6309\u53d6\u6d88\u952e\uff01";
        }
        helpTexts[4] = new StringBuffer().append("\u8fde\u5347\u4e09\u7ea7").append(GameData.smsNotice).toString();
        String[] lines;
        // Entry 1 is built from the tier text for the current expTier instead of from helpTexts.
        // It is wrapped to a width of 152 like the others.
        if (shopCursor == 1) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(expText);
            buffer.append(GameData.expTierTexts[GameData.expTier]);
            buffer.append(GameData.smsNotice);
            lines = GameData.wrapText(buffer.toString(), 152);
        } else {
            lines = GameData.wrapText(helpTexts[shopCursor], 152);
        }
        // Each draw also sets smsTitle and smsBody from the entry under the cursor, so they follow
        // whatever is on screen.
        GameData.smsTitle = shopOptions[shopCursor];
        GameData.smsText = helpTexts[shopCursor];
        if (GameData.altLayout) {
            GameData.smsCount = 4;
        } else {
            GameData.smsCount = 2;
        }
        drawScrollingText(lines);
    }

    private void drawReturnConfirm(Graphics graphics) {
        Object empty = null;
        // The last helpTexts entry is kept for the return prompt.
        drawScrollingText(GameData.wrapText(helpTexts[helpTexts.length - 1], 152));
    }

    private void updateResult() {
        if (KeyInput.cancelPressed() || KeyInput.confirmPressed()) {
            shopPage = 0;
        }
    }

    private void drawResult(Graphics graphics) {
        drawMessage(graphics, resultMessage, 16777215);
    }

    /**
     * State 0 acts only while the store is open. The welcome panel is handled only while
     * welcomeMode is set and the cursor is not on 2. States 1 and 4 share the list handler.
     */
    private void updateStore() {
        switch (storeState) {
            case 0:
                if (storeActive) {
                    if (welcomeMode && welcomeCursor != 2) {
                        updateWelcome();
                    }
                    if (!welcomeMode) {
                        updateStoreMenu();
                    }
                }
                break;
            case 1:
                handleShopList();
                break;
            case 2:
                handleItemOptions();
                break;
            case 3:
                handleItemInfo();
                break;
            case 4:
                handleShopList();
                break;
            case 5:
                handleBuyCount();
                break;
            case 6:
                handleMessage();
                break;
            case 7:
                handleBuyGold();
                break;
            default:
                break;
        }
    }

    private void drawStore(Graphics graphics) {
        switch (storeState) {
            case 0:
                if (storeActive) {
                    if (welcomeMode && welcomeCursor != 2) {
                        drawWelcome(graphics);
                    }
                    if (!welcomeMode) {
                        drawStoreMenu(graphics);
                    }
                }
                break;
            case 1:
                drawShopBase(graphics);
                break;
            case 2:
                drawItemOptions(graphics);
                break;
            case 3:
                drawStoreItemInfo(graphics);
                break;
            case 4:
                drawShopBase(graphics);
                break;
            case 5:
                drawBuyCount(graphics);
                break;
            case 6:
                drawStoreMessage(graphics);
                break;
            case 7:
                drawBuyGold(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * The previous state is recorded before it is overwritten, so it is kept even when reset is
     * false. Only a reset re-initialises the cursor or scroll fields of the state being entered.
     */
    private void setStoreState(int storeState, boolean reset) {
        previousStoreState = this.storeState;
        this.storeState = storeState;
        if (!reset) {
            return;
        }
        switch (this.storeState) {
            case 0:
                welcomeCursor = 0;
                break;
            case 1:
                itemCursor = 0;
                firstVisible = 0;
                // The last visible row is min(length - 1, shopRowLimit), inclusive. For example, 10
                // items with shopRowLimit 3 give rows 0 to 3, and 2 items give rows 0 to 1. The
                // list for category c is read from shopLists[c * 2].
                lastVisible = GameData.shopLists[shopId * 2].length < shopRowLimit + 1 ? GameData.shopLists[shopId * 2].length - 1 : shopRowLimit;
                break;
            case 2:
                optionCursor = 0;
                break;
            case 5:
                buyCount = 1;
                break;
            default:
                break;
        }
    }

    private void updateWelcome() {
        if (KeyInput.cancelPressed()) {
            changeState(3);
        }
        if (KeyInput.confirmPressed()) {
            switch (welcomeCursor) {
                case 0:
                    setStoreState(1, true);
                    break;
                case 1:
                    changeState(3);
                    break;
                default:
                    break;
            }
        }
        if (KeyInput.isPressed(1)) {
            welcomeCursor--;
        }
        if (KeyInput.isPressed(16)) {
            welcomeCursor++;
        }
        // The welcome panel and the store menu share welcomeCursor. Each clamps it to its own
        // option count.
        welcomeCursor = wrapAround(welcomeCursor, 0, welcomeOptions.length - 1);
    }

    private void updateStoreMenu() {
        // Leaving resets welcomeMode and the text colour, so the welcome panel shows first the
        // next time the store is entered.
        if (KeyInput.cancelPressed()) {
            changeState(3);
            storeActive = false;
            welcomeMode = true;
            GameData.textColor = GameData.defaultTextColor;
        }
        if (KeyInput.confirmPressed()) {
            switch (welcomeCursor) {
                case 0:
                case 1:
                    shopType = welcomeCursor;
                    // The category is the cursor plus one, so 1 or 2. The list then reads
                    // shopLists[2] or shopLists[4].
                    shopId = welcomeCursor + 1;
                    setStoreState(1, true);
                    break;
                case 2:
                    welcomeMode = true;
                    GameData.textColor = GameData.defaultTextColor;
                    changeState(3);
                    break;
                default:
                    break;
            }
        }
        if (KeyInput.isPressed(1)) {
            welcomeCursor--;
        }
        if (KeyInput.isPressed(16)) {
            welcomeCursor++;
        }
        welcomeCursor = wrapAround(welcomeCursor, 0, storeOptions.length - 1);
    }

    private void drawWelcome(Graphics graphics) {
        showSoftKeys(true);
        drawImageBox(graphics, panelImage, 73, 118, 94, 83);
        GameData.textColor = GameData.defaultTextColor;
        drawText(graphics, "\u6b22\u8fce\u5149\u4e34", 120, 127, 18);
        for (int option = 0; option < welcomeOptions.length; option++) {
            // Only the row under the cursor is drawn white. The others go back to the default text
            // colour.
            if (option != welcomeCursor) {
                graphics.setColor(0);
                GameData.textColor = GameData.defaultTextColor;
            } else {
                graphics.setColor(16777215);
                GameData.textColor = 16777215;
            }
            drawText(graphics, welcomeOptions[option], 120, 150 + option * 18, 18);
        }
    }

    private void drawStoreMenu(Graphics graphics) {
        showSoftKeys(false);
        drawImageBox(graphics, panelImage, 73, 108, 94, 103);
        GameData.textColor = GameData.defaultTextColor;
        drawText(graphics, "\u6b22\u8fce\u5149\u4e34", 120, 117, 18);
        for (int option = 0; option < storeOptions.length; option++) {
            if (option != welcomeCursor) {
                graphics.setColor(0);
                GameData.textColor = GameData.defaultTextColor;
            } else {
                graphics.setColor(16777215);
                GameData.textColor = 16777215;
            }
            drawText(graphics, storeOptions[option], 120, 140 + option * 18, 18);
        }
    }

    /**
     * Opens the jade store at its first step.
     */
    private void setStoreMode(int mode, boolean reset) {
        setShopStep(0);
    }

    /**
     * Screen drawing helpers for a 240 x 320 display. Most methods read the shared static images
     * without checking them, so those images must be loaded before the first draw. Methods that narrow
     * the clip reset it to the full 240 x 320 screen afterwards.
     */



   public static Image frameCornerImage;
   public static Image attributeIcons;
   public static Image arrowIcon;
   public static Image currencyIcon;
   public static SpriteSheet detailCardSheet;

   public static final int[] barColors = new int[] {
      16711680, 16747008, 16770049, 41449, 52471, 63448
   };

   public static void drawTabs(Graphics g, int activeTab) {
      // Both images load together on the first call. softKeyImage is never loaded on its own.
      if (coverImage == null) {
         coverImage = GameData.loadImage("/us_50.bins");
         softKeyImage = GameData.loadImage("/us_34.bins");
      }

      int x = 64 / 2;
      int y = 56;
      int w = 240 - (x << 1);
      int h = 208;
      drawImageFrame(g, frameCornerImage, x, y, w, h);
      drawDivider(g, x, y, w, h);
      g.setColor(474441);
      g.fillRect(x + 3, y + 3, w - 6, 16);

      int i;
      for (i = 0; i < 5; ++i) {
         // The sheet holds five tab columns. Each slot is one column wide plus a 3 pixel gap and
         // is clipped to half the sheet height.
         g.setClip(x + 5 + 2 + i * (3 + coverImage.getWidth() / 5), y + 5, coverImage.getWidth() / 5, coverImage.getHeight() / 2);
         // the sprite holds two rows: the lower one is the active tab
         if (i != activeTab) {
            // Subtracting i columns puts sheet column i into slot i. An inactive tab is drawn half
            // a sheet higher, so its clip shows the lower row, while the active tab shows the
            // upper row.
            g.drawImage(coverImage, x + 5 + 2 + i * (3 + coverImage.getWidth() / 5) - i * (coverImage.getWidth() / 5), y + 5 - coverImage.getHeight() / 2, 0);
         } else {
            g.drawImage(coverImage, x + 5 + 2 + i * (3 + coverImage.getWidth() / 5) - i * (coverImage.getWidth() / 5), y + 5, 0);
         }
      }

      drawScrollFrame(g, softKeyImage, x, y);
      g.setClip(0, 0, 240, 320);
      g.drawImage(centerEmblem, (240 - centerEmblem.getWidth()) / 2, (320 - centerEmblem.getHeight()) / 2, 0);
   }

   /**
    * These are three nested fills, each inset by one more pixel. The vertical span leaves out one
    * frameCornerImage height at the top and the bottom, so that image must be loaded.
    */
   public static void drawPanelFrame(int x, int y, int w, int h, Graphics g) {
      g.setColor(6070192);
      g.fillRect(x + 5, y + frameCornerImage.getHeight(), w - 10, h - (frameCornerImage.getHeight() << 1));
      g.setColor(11113827);
      g.fillRect(x + 5 + 1, y + frameCornerImage.getHeight() + 1, w - 10 - 2, h - (frameCornerImage.getHeight() << 1) - 2);
      g.setColor(1134176);
      g.fillRect(x + 5 + 2, y + frameCornerImage.getHeight() + 2, w - 10 - 4, h - (frameCornerImage.getHeight() << 1) - 4);
   }

   /**
    * This is the same three-layer fill as drawPanelFrame, but it covers the full height given.
    */
   public static void drawBox(int x, int y, int w, int h, Graphics g) {
      g.setColor(6070192);
      g.fillRect(x + 5, y, w - 10, h);
      g.setColor(11113827);
      g.fillRect(x + 5 + 1, y + 1, w - 10 - 2, h - 2);
      g.setColor(1134176);
      g.fillRect(x + 5 + 2, y + 2, w - 10 - 4, h - 4);
   }

   public static void drawButtonList(Graphics g, String[] labels, int selected) {
      int tabX = 64 / 2;
      int tabY = 56;
      int listH = 208;
      int y = (320 - listH) / 2;
      int itemH = 32;
      int listW = 240 - (tabX << 1);
      int x = y + 8;
      int itemY = tabY + 10;
      int textH = g.getFont().getHeight();

      drawPanelFrame(tabX, y, listW, listH, g);
      drawImageFrame(g, frameCornerImage, tabX, y, listW, listH);
      drawScrollFrame(g, softKeyImage, tabX, tabY);
      for (int i = 0; i < 1; ++i) {
         g.setClip(0, 0, 240, 320);
         g.drawImage(centerEmblem, (240 - centerEmblem.getWidth()) / 2, (320 - centerEmblem.getHeight()) / 2, 0);
      }

      for (int i = 0; i < labels.length; ++i) {
         g.setColor(6070192);
         g.fillRect(34 * 2, i * itemH + itemY - 3, 104, itemH - 2);
         g.setColor(11113827);
         g.fillRect(34 * 2 + 1, i * itemH + itemY - 2, 104 - 2, itemH - 2 - 2);
         g.setColor(1134176);
         g.fillRect(34 * 2 + 2, i * itemH + itemY - 1, 104 - 4, itemH - 2 - 4);
         if (selected != i) {
            g.setColor(5515828);
            GameData.textColor = GameData.defaultTextColor;
         } else {
            g.setColor(16777215);
            GameData.textColor = 16777215;
         }
          // This writes into the caller's array on every pass, so labels needs at least four
          // entries. Entries 2 and 3 switch to the locked text whenever bonusF is 0 or bossMode is
          // set.
          if (bonusF!=0 && !bossMode) {
              labels[2] = "变身升级";

          }else{
              labels[2] = "尚未开启";
          }
          if (bonusF!=0 && !bossMode) {
              labels[3] = "购买灵玉";

          }else{
              labels[3] = "尚未开启";
          }
          // locked entries are greyed out
          if((2==i || 3==i)&&(bonusF==0||bossMode)){
              GameData.textColor = 0x555555;
          }
         // The x offset comes from the width of a fixed four-character sample, not from the label
         // itself, so every label starts at the same column.
         drawText(g, labels[i], 34 * 2 + (104 - g.getFont().stringWidth("你好叫你") >> 1), itemY - 2 + (itemH - g.getFont().getHeight() >> 1) + i * itemH, 20);
         // This restores the shared text color so later text drawn elsewhere is not tinted.
         GameData.textColor = GameData.defaultTextColor;
      }

   }

   public static void drawInfoDialog(Graphics g, String info, String[] details) {
      int x = 64 / 2;
      int y = 56;
      int imageX = x + 21;
      int imageY = y + 10;
      int boxX = x + 74;
      int boxY = y + 5;
      int iconY = boxY + 29;
      int iconX = boxX + 16;
      int countX = boxX + 55;
      int countY = iconY + 4 + 3;
      drawImageAligned(g, bgImageA, 0, 0, bgImageA.getWidth(), bgImageA.getHeight(), 0, imageX, imageY, 20);
      g.setColor(7759179);
      g.drawRoundRect(imageX - 1, imageY - 1, bgImageA.getWidth() + 2, bgImageA.getHeight() + 2, 8, 8);
      g.setColor(7512973);
      g.drawRoundRect(imageX, imageY, bgImageA.getWidth(), bgImageA.getHeight(), 8, 8);
      g.setColor(604737);
      g.drawRoundRect(imageX + 1, imageY + 1, bgImageA.getWidth() - 2, bgImageA.getHeight() - 2, 8, 8);
      int boxWidth = 78;
      g.setColor(4405823);
      g.fillRoundRect(boxX, imageY, boxWidth, bgImageA.getHeight(), 8, 8);
      g.setColor(7759179);
      g.drawRoundRect(boxX - 1, imageY - 1, boxWidth + 2, bgImageA.getHeight() + 2, 8, 8);
      g.setColor(7512973);
      g.drawRoundRect(boxX, imageY, boxWidth, bgImageA.getHeight(), 8, 8);
      g.setColor(604737);
      g.drawRoundRect(boxX + 1, imageY + 1, boxWidth - 2, bgImageA.getHeight() - 2, 8, 8);
      drawImageAligned(g, bgImageB, 0, 0, bgImageB.getWidth(), bgImageB.getHeight(), 0, iconX + 23, boxY + 8 + 12, 3);
      drawImageAligned(g, bgImageC, 0, 0, bgImageC.getWidth(), bgImageC.getHeight(), 0, iconX, iconY - 3 + 12, 5);
      drawCenteredDigits(g, info, countX, countY - 3);
      int panelX = x + 29 - 8;
      int panelY = y + 63;
      int textX = panelX + 13;
      int textY = panelY + 15 + 10;
      int textH = g.getFont().getHeight();
      drawImageBox(g, panelImage, panelX, panelY, 134, 140);
      // The frame extends 15 pixels above and below the image box and is drawn after it, so the
      // frame's fills cover the box.
      drawPanelFrame(panelX, panelY - 15, 134, 140 + 30, g);

      for (int i = 0; i < details.length; ++i) {
         g.setColor(0);
         drawText(g, details[i], 240 / 2, textY + g.getFont().getHeight() - 11 + i * textH, 3);
      }

      drawScrollFrame(g, softKeyImage, x, y);
   }

   public static void drawPrice(Graphics g, String cost) {
      int[] digits = GameData.toDigits(cost);
      // This is the total width of digits, gap and icon, used to center the group. For example, 4
      // digits and a 12 pixel icon give 3 + 28 + 12 = 43, so it starts at 120 - 21.
      int totalW = 3 + digits.length * 7 + currencyIcon.getWidth();
      int startX = 240 / 2 - (totalW >> 1);
      int digitX = startX + currencyIcon.getWidth() + 3;
      int y = 229 + 20;

      // each digit glyph is 7 pixels wide
      for (int i = 0; i < digits.length; ++i) {
         drawImageAligned(g, digitImage, digits[i] * 7, 0, 7, digitImage.getHeight(), 0, digitX + i * 7, y, 20);
      }

      drawImageAligned(g, currencyIcon, 0, 0, currencyIcon.getWidth(), currencyIcon.getHeight(), 0, startX, y, 20);
   }

   public static void drawChoiceMenu(Graphics g, String[] options, int selected) {
      int tabX = 64 / 2;
      int tabY = 56;
      drawImageFrame(g, frameCornerImage, 51, 71, 138, 178);
      drawPanelFrame(51, 71, 138, 178, g);

      for (int i = 0; i < options.length; ++i) {
         if (selected != i) {
            g.setColor(0);
            GameData.textColor = GameData.defaultTextColor;
         } else {
            g.setColor(16777215);
            GameData.textColor = 16777215;
         }

         // Subtraction binds tighter than the shift, so this is (240 - width) / 2, which centers
         // the option on the screen. Rows are 23 pixels apart starting at y 113.
         int textX = 240 - g.getFont().stringWidth(options[i]) >> 1;
         drawText(g, options[i], textX, 113 + i * 23, 20);
      }

   }

   /**
    * @param labels 显示文字
    * @param selected 选中
    */
   public static void drawRowButtons(Graphics g, String[] labels, int selected) {
      int tabX = 64 / 2;
      int tabY = 56;
      int y = tabY + 104;
      int nameX = tabX + 87;

      // Exactly four rows are always drawn. labels may be null, and null entries are skipped, but
      // a non-null array needs at least four entries.
      for (int i = 0; i < 4; ++i) {
         // This parses as (22 - fontHeight) >> 1, which vertically centers the text in the 22
         // pixel name box.
         int textY = y + (22 - g.getFont().getHeight() >> 1) + i * 21;
         g.setColor(539722);
         g.drawRoundRect(tabX + 12, tabY + 106 + i * 21, 31, 15, 4, 4);
         g.fillRoundRect(tabX + 83, tabY + 103 + i * 21, 81, 22, 4, 4);
         g.fillRoundRect(tabX + 46, tabY + 105 + i * 21, 35, 18, 4, 4);
         g.setColor(6410478);
         g.fillRoundRect(tabX + 13, tabY + 107 + i * 21, 30, 14, 4, 4);
         g.setColor(12512507);
         g.drawRoundRect(tabX + 84, tabY + 104 + i * 21, 78, 19, 4, 4);
         g.drawRoundRect(tabX + 47, tabY + 106 + i * 21, 32, 15, 4, 4);
         g.setClip(tabX + 22, tabY + 108 + i * (fileImageE.getHeight() / 4 + 10), fileImageE.getWidth(), fileImageE.getHeight() / 4);
         g.drawImage(fileImageE, tabX + 22, tabY + 108 + i * (fileImageE.getHeight() / 4 - 1), 0);
         g.setClip(tabX + 52, tabY + 108 + i * (imgQ.getHeight() + 10), imgQ.getWidth() / 4, imgQ.getHeight());
         // imgQ holds four columns. Shifting left by i quarters shows column i inside the clip.
         g.drawImage(imgQ, tabX + 52 - i * imgQ.getWidth() / 4, tabY + 108 + i * (imgQ.getHeight() + 10), 0);
         g.setClip(0, 0, 240, 320);
         if (selected != i) {
            g.setColor(0);
            GameData.textColor = GameData.defaultTextColor;
         } else {
            g.setColor(16777215);
            GameData.textColor = 16777215;
         }

         if (labels != null && labels[i] != null) {
            drawText(g, labels[i], nameX, textY, 20);
         }
         GameData.textColor = GameData.defaultTextColor;

      }

   }

   public void setPanelData(Hero hero) {
   }

   /**
    * values[0] feeds the progress bar and values[1] to values[6] fill the six cells, so at least
    * seven entries are required.
    */
   public void drawAttributeGrid(Graphics g, String[] values, int cost) {
      int x = 64 / 2;
      int y = 56;
      int startX = x + 10 + 2;
      int startY = y + 100 + 30;
      int valueX = startX + 50;
      int colW = 80;
      int rowH = 18;
      int i = 0;
      int valueIndex=0;
      this.drawProgressBar(x, y, values[valueIndex], g);
      drawPanelFrame(x, y + 75 + 3, 240 - (x << 1), 150, g);
      g.setColor(2852505);

      // There are three passes over the same 2 x 3 grid: the value backgrounds, then the narrower
      // icon pills 30 pixels to the left, then outlines over the value backgrounds. Column 1
      // starts at x + 39 and column 2 at x + 119.
      for(int col = 1; col <= 2; ++col) {
         for(int row = 1; row <= 3; ++row) {
            g.fillRoundRect(x + col * colW - (colW >> 1) - 1, y + 110 + row * rowH, 46, 15, 13, 11);
         }
      }

      g.setColor(1605562);

      for(int col = 1; col <= 2; ++col) {
         for(int row = 1; row <= 3; ++row) {
            g.fillRoundRect(x + col * colW - (colW >> 1) - 1 - 30, y + 110 + row * rowH, 28, 15, 13, 11);
         }
      }

      g.setColor(12773621);

      for(int col = 1; col <= 2; ++col) {
         for(int row = 1; row <= 3; ++row) {
            g.drawRoundRect(x + col * colW - (colW >> 1) - 1, y + 110 + row * rowH, 46, 15, 13, 11);
         }
      }
      valueIndex++;

      // each attribute icon is an 11 pixel high row of the sheet
      drawImageAligned(g, attributeIcons, 0, i, attributeIcons.getWidth(), 11, 0, startX + 0, startY + 0, 23);
      drawCenteredDigits(g, values[valueIndex], valueX + 0, startY + 0);
      ++valueIndex;
      i += 11;

      // Cells are filled in the order left-top, left-middle, right-top, right-middle, left-bottom,
      // right-bottom. Each icon is the next 11 pixel row of attributeIcons, so the sheet rows must
      // follow this order.
      drawImageAligned(g, attributeIcons, 0, i, attributeIcons.getWidth(), 11, 0, startX + 0, startY + 18, 23);
      drawCenteredDigits(g, values[valueIndex], valueX + 0, startY + 18);
      ++valueIndex;
      i += 11;

      drawImageAligned(g, attributeIcons, 0, i, attributeIcons.getWidth(), 11, 0, startX + 80, startY + 0, 23);
      drawCenteredDigits(g, values[valueIndex], valueX + 80, startY + 0);
      ++valueIndex;
      i += 11;

      drawImageAligned(g, attributeIcons, 0, i, attributeIcons.getWidth(), 11, 0, startX + 80, startY + 18, 23);
      drawCenteredDigits(g, values[valueIndex], valueX + 80, startY + 18);
      ++valueIndex;
      i += 11;

      drawImageAligned(g, attributeIcons, 0, i, attributeIcons.getWidth(), 11, 0, startX + 0, startY + 18 * 2, 23);
      drawCenteredDigits(g, values[valueIndex], valueX + 0, startY + 18 * 2);
      ++valueIndex;
      i += 11;

      drawImageAligned(g, attributeIcons, 0, i, attributeIcons.getWidth(), 11, 0, startX + 80, startY + 18 * 2, 23);
      drawCenteredDigits(g, values[valueIndex], valueX + 80, startY + 18 * 2);
      ++valueIndex;
      i += 11;

      for(i = 0; i < values.length; ++i) {
      }

   }

   public void drawProgressBar(int left, int top, String valueText, Graphics g) {
      int y = top + 102;
      int offsetX = 0;
      // progressMax must be nonzero, or the integer division throws. For example, progress 50 of
      // 100 gives fillWidth = 72, so the lines run from left + 18 to left + 89.
      int fillWidth = 144 * progress / progressMax;
      g.setColor(10287265);
      g.drawLine(left + 2 + 16, y + 6, left + 2 + 15 + fillWidth, y + 6);
      g.setColor(3914562);
      g.drawLine(left + 2 + 16, y + 7, left + 2 + 15 + fillWidth, y + 7);
      g.drawLine(left + 2 + 16, y + 8, left + 2 + 15 + fillWidth, y + 8);
      g.setColor(29518);
      this.drawRectOutline(g, left + 2 + 15 + offsetX, y + 5, 146, 5, 9176332, 1);
      drawRightDigits(g, valueText, left + 87 , top + 92, 0);
      int arrowX = left + 150;
      int[] arrowYs = new int[]{top + 32 + 20, top + 59 + 20, top + 73 + 20};
      g.setClip(arrowX, arrowYs[0], 15, 10);

      g.drawImage(arrowIcon, arrowX, arrowYs[0], 0);
      g.setClip(arrowX, arrowYs[1], 14, 10);
      g.drawImage(arrowIcon, arrowX - 15, arrowYs[1], 0);
      g.setClip(arrowX, arrowYs[2], 21, 10);
      g.drawImage(arrowIcon, arrowX - 29, arrowYs[2], 0);

      g.setClip(0, 0, 240, 320);
   }

   public static void drawDetailCard(Graphics g, int level, Image avatar, int itemCount, int[] attrs) {
      // cardList[0] must be set before this is called, because its kind selects the avatar
      // position.
      Animator hero = cardList[0];
      int left = 64 / 2;
      int top = 56;
      int avatarX = left + 10;
      int avatarY = top + 25;

      if (detailCardSheet == null) {
         // If loading fails, detailCardSheet stays null. The animation is skipped and loading is retried
         // on the next call.
         try {
            detailCardSheet = new SpriteSheet("/cz01_ui_zp", 0, true);
         } catch (Exception e) {
            System.out.println("加载LOAD错误");
         }
      }
      if(detailCardSheet != null) {
         // advance the animation frame, wrapping at the end
         if(bossSkillFrame < detailCardSheet.frames.length - 1) {
            ++bossSkillFrame;
         } else {
            bossSkillFrame = 0;
         }

         detailCardSheet.paintFrame(renderer, left + 10, top + 90 - imgI.getHeight() - 12, false, false, bossSkillFrame);
      }

          if (avatar != null) {
          if(hero.kind==1){
              avatarX = left + 25;
              avatarY = top + 30;
          }else if(hero.kind==2){
              avatarX = left + 15;
          }
         drawImageAligned(g, avatar, 0, 0, avatar.getWidth(), avatar.getHeight(), 0, avatarX, avatarY, 20);
      }

      g.setColor(9429243);
      // imgI holds three frames side by side, and level picks one, so it must be 0 to 2.
      g.fillRect(left + 70, top + 31, imgI.getWidth() / 3, imgI.getHeight());
      int frameW = imgI.getWidth() / 3;
      drawImageAligned(g, imgI, level * frameW, 0, frameW, imgI.getHeight(), 0, left + 70, top + 31, 20);
      int numX = left + 70;
      int numY = top + 31;
      g.setColor(2402584);
      g.drawRoundRect(left + 120, top + 32, badgeImage.getWidth() + 17, badgeImage.getHeight() + 1, 5, 5);
      g.drawRoundRect(left + 121, top + 31, badgeImage.getWidth() + 15, badgeImage.getHeight() + 3, 5, 5);
      g.setColor(12774247);
      g.fillRoundRect(left + 122, top + 33, badgeImage.getWidth() + 14, badgeImage.getHeight() + 0, 5, 5);
      drawCenteredDigits(g, Integer.toString(itemCount), left + 160, top + 33);
      int arrowX = left + 150;
      int[] arrowYs = new int[]{top + 52, top + 79, top + 93};
      g.setClip(arrowX, arrowYs[0], 15, 10);
      g.drawImage(arrowIcon, arrowX, arrowYs[0], 0);
      g.setClip(arrowX, arrowYs[1], 14, 10);
      g.drawImage(arrowIcon, arrowX - 15, arrowYs[1], 0);

      g.setClip(0, 0, 240, 320);
      drawImageAligned(g, badgeImage, 0, 0, badgeImage.getWidth(), badgeImage.getHeight(), 0, left + 122, top + 33, 20);
      drawImageAligned(g, hmImage, 0, 0, hmImage.getWidth(), hmImage.getHeight(), 0, left + 70, top + 58, 20);
      // The stat bars are placed relative to the level badge position.
      drawStatBars(g, attrs, numX, numY);
   }

   /**
    * This needs four values, shown as two "a/b" lines 14 pixels apart, with the slashes aligned by
    * drawRightDigits.
    */
   public static void drawFractionPair(Graphics g, int[] values, int posX, int posY) {
      int y = posY + 8 + 14;
      StringBuffer buffer = new StringBuffer();
      int offsetX = 0;
      int cent = 0;
      int val1 = values[0];
      int val2 = values[1];
      int val3 = values[2];
      int val4 = values[3];
      buffer.delete(0, buffer.length());
      buffer.append(val1);
      int lastIdx = buffer.length() - 1;
      buffer.append("/");
      buffer.append(val2);
      drawRightDigits(g, buffer.toString(), posX + 44 + offsetX, posY - 4, lastIdx);
      buffer.delete(0, buffer.length());
      buffer.append(val3);
      lastIdx = buffer.length() - 1;
      buffer.append("/");
      buffer.append(val4);
      drawRightDigits(g, buffer.toString(), posX + 44 + offsetX, posY - 4 + 14, lastIdx);
      offsetX -= 7;
   }

   public static void drawStatBars(Graphics g, int[] values, int posX, int posY) {
      int barY1 = posY + 36;
      int barY2 = posY + 36 + 4;
      StringBuffer buffer = new StringBuffer();
      int offsetX = 0;
      int cent = 0;
      int val1 = values[0];
      int max1 = values[1];
      int val2 = values[2];
      int max2 = values[3];
      if (val1 > 0) {
         g.setColor(0);
         g.fillRect(posX + 17, barY1, 58, 3);
         // clip to the filled share of the bar, then paint the color bands
         g.setClip(posX + 17, barY1, 58 * val1 / max1, 3);
         // The widest band is painted first and each narrower one on top, so the bar reads
         // barColors[0] for the first 20 pixels, [1] up to 40, and [2] beyond that. Reversing the
         // order would leave only the widest color showing.
         g.setColor(barColors[2]);
         g.fillRect(posX + 17, barY1, 60, 3);
         g.setColor(barColors[1]);
         g.fillRect(posX + 17, barY1, 40, 3);
         g.setColor(barColors[0]);
         g.fillRect(posX + 17, barY1, 20, 3);
         g.setClip(0, 0, 240, 320);
      }

      if (val2 > 0) {
         g.setColor(0);
         g.fillRect(posX + 17, barY2, 58, 3);
         g.setClip(posX + 17, barY2, 58 * val2 / max2, 3);
         g.setColor(barColors[5]);
         g.fillRect(posX + 17, barY2, 60, 3);
         g.setColor(barColors[4]);
         g.fillRect(posX + 17, barY2, 40, 3);
         g.setColor(barColors[3]);
         g.fillRect(posX + 17, barY2, 20, 3);
         g.setClip(0, 0, 240, 320);
      }

      buffer.delete(0, buffer.length());
      buffer.append(val1);
      int lastIdx = buffer.length() - 1;
      buffer.append("/");
      buffer.append(max1);
      drawRightDigits(g, buffer.toString(), posX + 30 + offsetX + 15, posY + 20, lastIdx);
      buffer.delete(0, buffer.length());
      buffer.append(val2);
      lastIdx = buffer.length() - 1;
      buffer.append("/");
      buffer.append(max2);
      drawRightDigits(g, buffer.toString(), posX + 30 + offsetX + 8, posY + 20 + 20 + 3 + 4, lastIdx);
      offsetX += 13;
   }

   public static void drawCenteredDigits(Graphics g, String number, int posX, int posY) {
      int[] digits = GameData.toDigits(number);
      // Each glyph is 7 pixels wide, so three digits span 21 pixels and start at posX - 10 (21 >>
      // 1).
      int startX = posX - (digits.length * 7 >> 1);

      for (int i = 0; i < digits.length; ++i) {
         drawImageAligned(g, fileImageA, digits[i] * 7, 0, 7, fileImageA.getHeight(), 0, startX + i * 7, posY, 20);
      }

   }

   public static void drawRightDigits(Graphics g, String number, int posX, int posY, int anchor) {
      int[] digits = GameData.toDigits(number);
      // anchor is the index of the last glyph before the slash. The string is shifted so that
      // glyph always ends at posX - 2, which keeps the slash column fixed whatever the digit
      // count. For example, "12/30" with anchor 1 starts at posX - 16.
      int startX = posX - 2 - (anchor + 1) * 7;

      for (int i = 0; i < digits.length; ++i) {
         drawImageAligned(g, digitImage, digits[i] * 7, 0, 7, 12, 0, startX + i * 7, posY, 20);
      }

   }

   public static void drawTabStrip(Graphics g, int selected) {
      int tabW = tabStripImage.getWidth() / 3;
      int tabH = tabStripImage.getHeight() >> 1;
      int startX = 45;
      int startY = 56 + 21;

      for (int i = 0; i < 3; ++i) {
         int srcY = 0;
         if (i == selected) {
            // The selected tab takes its image from the lower half of the sheet.
            srcY = tabH;
         }

         drawFramedImage(g, startX + i * 50, startY, 50, 21, i * tabW, srcY, tabW, tabH, tabStripImage);
      }

      drawPanelFrame(startX - 5, startY, 160, 205, g);
   }

    public boolean guideVisible;
    public static Image iconImage;
    public static Image markerImage;
    public static Image tabImage;
    public static Image tabBackground;
    public static Image panelIcon;
    public static Image slotImage;
    public static Image textImage;
    public static Image overlayImage;
    public static Image toggleImage;
    public static Image effectOverlay;
    public static Image listImage;
    public static Image aliasTabImage;
    private static Image cachedImage;

    public static void drawHalfPanel(Graphics graphics, boolean leftHalf) {
        int top = 56;
        int halfWidth = toggleImage.getWidth() >> 1;
        int height = toggleImage.getHeight();
        int panelY = top + 9;
        // The panel is 37x21 at (101, 65). The toggle is centred at (119, 75), near the panel's
        // middle.
        GameScreen.drawImageBox(graphics, panelImage, 101, panelY, 37, 21);
        // the image holds two states side by side; pick the left or right half
        int srcX = leftHalf ? 0 : 0 + halfWidth;
        GameScreen.drawImageAligned(graphics, toggleImage, srcX, 0, halfWidth, height, 0, 101 + 18, panelY + 10, 3);
    }

    public static void drawFramedImage(Graphics graphics, int x, int y, int w, int h, int sx, int sy, int sw, int sh, Image image) {
        // The += shifts y down 10 px before the call, so the centre computed in the next line
        // uses the shifted top as well.
        GameScreen.drawImageBox(graphics, panelImage, x, y += 10, w, h);
        GameScreen.drawImageAligned(graphics, image, sx, sy, sw, sh, 0, x + (w >> 1), y + (h >> 1), 3);
    }

    public static void drawOptionList(Graphics graphics, String[] labels, String[] values, int selected, boolean hasNext, boolean hasPrevious) {
        int left = 32;
        int top = 56;
        int listTop = 48 + top;
        int labelX = 10 + left + 1;
        // Columns: labels start at x 48 and values end at x 175 (valueX = 180, less 5). Rows begin
        // at y 130 and are 25 px apart.
        int valueX = 240 - labelX - 17;
        int firstRowY = listTop + 13 + 13;
        for (int i = 0; i < labels.length; ++i) {
            if (selected != i) {
                graphics.setColor(0);
                GameData.textColor = GameData.defaultTextColor;
            } else {
                graphics.setColor(0xFFFFFF);
                GameData.textColor = 0xFFFFFF;
            }
            GameScreen.drawText(graphics, labels[i], labelX + 5, firstRowY + i * 25, 5);
            // values must have at least as many entries as labels.
            GameScreen.drawText(graphics, values[i], valueX - 5, firstRowY + i * 25, 9);
            GameData.textColor = GameData.defaultTextColor;
        }
        // The scroll frame is drawn last, so it sits on top of the rows.
        GameScreen.drawScrollFrame(graphics, softKeyImage, left, top);
    }

    public void drawGuide(Graphics graphics) {
        this.drawBackdropFollow(graphics);
        if (this.guideVisible) {
            boolean cursorInRange = this.spawnIconSlot < Sprite.spawnSlots.length;
            if (cursorInRange && this.spawnIconSlot < Sprite.spawnSlots.length && null != Sprite.spawnSlots[this.spawnIconSlot]) {
            }
            // show the guide text two lines at a time
            String[] pageLines = new String[2];
            for (int i = 0; i < 2; ++i) {
                if (i + this.dialogFirstLine >= this.dialogTextLines.length) {
                    pageLines[i] = "";
                    continue;
                }
                pageLines[i] = this.dialogTextLines[i + this.dialogFirstLine];
            }
            this.drawAnimatedDialog(graphics, this.dialogTitle, pageLines, this.guideColor);
            if (KeyInput.confirmPressed()) {
                // Passing the end rewinds dialogFirstLine to 0 and hides the guide, so the next
                // initGuide starts from the first page.
                this.dialogFirstLine += 2;
                if (this.dialogFirstLine >= this.dialogTextLines.length) {
                    this.dialogFirstLine = 0;
                    this.guideVisible = false;
                }
            }
        }
    }

    public static void drawBackdrop(Graphics graphics) {
        int left = 32;
        int top = 56;
        GameScreen.drawImageFrame(graphics, frameCornerImage, left, top, 176, 208);
        // The inner box is inset 5 px on each side and starts 40 px below the frame top. The frame
        // itself ends at (208, 264).
        GameScreen.drawBox(left + 5, top + 40, 166, 148, graphics);
    }

    public static void drawBackground(Graphics graphics) {
        int left = 32;
        int top = 56;
        GameScreen.drawImageFrame(graphics, frameCornerImage, left, top, 176, 208);
    }

    public static void drawMessage(Graphics graphics, String text, int color) {
        // A 206 px box at x 17 is centred on the 240 px screen. The text at (120, 148) sits at the
        // box centre, since 130 + 36/2 = 148.
        GameScreen.drawImageBox(graphics, panelImage, 17, 130, 206, 36);
        graphics.setColor(0xFFFFFF);
        graphics.setColor(color);
        GameScreen.drawText(graphics, text, 120, 148, 3);
    }

    public static void drawImageFrame(Graphics graphics, Image image, int x, int y, int w, int h) {
        int cornerW = image.getWidth();
        GameScreen.fillPanel(graphics, x, y, w, h, cornerW);
        GameScreen.drawImageCorners(graphics, image, x, y, w, h);
        // The border starts width - 8 px in from each corner, so its lines stop short of the
        // corner images.
        GameScreen.drawRoundedBorder(graphics, x, y, w, h, cornerW - 8);
        // Helpers may leave a clip set. Resetting to the full 240x320 screen keeps later drawing
        // from being cut.
        graphics.setClip(0, 0, 240, 320);
    }

    public static void drawImageBox(Graphics graphics, Image image, int x, int y, int w, int h) {
        int cornerW = image.getWidth();
        GameScreen.fillPanel(graphics, x, y, w, h, cornerW);
        GameScreen.drawImageCorners(graphics, image, x, y, w, h);
        GameScreen.drawRoundedBorderDark(graphics, x, y, w, h, cornerW - 8);
        graphics.setClip(0, 0, 240, 320);
    }

    public static void drawImageCorners(Graphics graphics, Image image, int x, int y, int w, int h) {
        int cornerW = image.getWidth();
        int cornerH = image.getHeight();
        int overhang = 7;
        GameScreen.fillPanel(graphics, x, y, w, h, image.getWidth());
        // All four corners use the same image with a different transform value. They sit 7 px
        // outside the box, anchored with 20, 24, 36 and 40, which are TOP|LEFT, TOP|RIGHT,
        // BOTTOM|LEFT and BOTTOM|RIGHT in Graphics.
        GameScreen.drawImageAligned(graphics, image, 0, 0, cornerW, cornerH, 0, x - overhang, y - overhang, 20);
        GameScreen.drawImageAligned(graphics, image, 0, 0, cornerW, cornerH, 2, x + w + overhang, y - overhang, 24);
        GameScreen.drawImageAligned(graphics, image, 0, 0, cornerW, cornerH, 1, x - overhang, y + h + overhang, 36);
        GameScreen.drawImageAligned(graphics, image, 0, 0, cornerW, cornerH, 3, x + w + overhang, y + h + overhang, 40);
    }

    public static void drawScrollFrame(Graphics graphics, Image image, int x, int y) {
        int imageW = image.getWidth();
        int imageH = image.getHeight();
        // One image spans the frame's bottom edge in two halves. The first clip shows its left
        // half at x + 5. The second shows its right half ending 5 px inside the 176 px wide frame:
        // with x = 32 the image is placed at 203 - width, and the clip starts half a width further
        // right.
        graphics.setClip(x + 5, y + 193, image.getWidth() / 2, image.getHeight());
        GameScreen.drawImageAligned(graphics, image, 0, 0, imageW, imageH, 0, x + 5, y + 193, 20);
        graphics.setClip(176 + x - image.getWidth() - 5 + image.getWidth() / 2, y + 193, image.getWidth() / 2, image.getHeight());
        GameScreen.drawImageAligned(graphics, image, 0, 0, imageW, imageH, 0, 176 + x - image.getWidth() - 5, y + 193, 20);
        // The clip returns to the full 240x320 screen so later drawing is not cut to the last
        // half.
        graphics.setClip(0, 0, 240, 320);
    }

    public static void fillPanel(Graphics graphics, int x, int y, int w, int h, int cornerW) {
        graphics.setColor(11724018);
        // The fill is inset 1 px so it stays inside the outer border line.
        graphics.fillRect(x + 1, y + 1, w - 2, h - 2);
    }

    public static void drawDivider(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(0);
        // The dividers sit 22 px and 192 px below the top, inset 3 px from each side.
        graphics.drawLine(x + 3, y + 22, w + x - 3, y + 22);
        graphics.drawLine(x + 3, y + 192, w + x - 3, y + 192);
    }

    public static void drawRoundedBorder(Graphics graphics, int x, int y, int w, int h, int inset) {
        // Three rings are drawn at 0, 1 and 2 px inside the edge. The 1 px ring is drawn twice,
        // and the later colour is the one that stays.
        graphics.setColor(8635091);
        graphics.drawLine(x + inset, y, x + w - inset, y);
        graphics.drawLine(x + inset, y + h - 1, x + w - inset, y + h - 1);
        graphics.drawLine(x, y + inset, x, y + h - inset);
        graphics.drawLine(x + w - 1, y + inset, x + w - 1, y + h - inset);
        graphics.drawLine(x + inset, y + 1, x + w - inset, y + 1);
        graphics.drawLine(x + inset, y + h - 1 - 1, x + w - inset, y + h - 1 - 1);
        graphics.drawLine(x + 1, y + inset, x + 1, y + h - inset);
        graphics.drawLine(x + w - 1 - 1, y + inset, x + w - 1 - 1, y + h - inset);
        graphics.setColor(11986934);
        graphics.drawLine(x + inset, y + 1, x + w - inset, y + 1);
        graphics.drawLine(x + inset, y + h - 1 - 1, x + w - inset, y + h - 1 - 1);
        graphics.drawLine(x + 1, y + inset, x + 1, y + h - inset);
        graphics.drawLine(x + w - 1 - 1, y + inset, x + w - 1 - 1, y + h - inset);
        graphics.setColor(539722);
        graphics.drawLine(x + inset, y + 2, x + w - inset, y + 2);
        graphics.drawLine(x + inset, y + h - 1 - 2, x + w - inset, y + h - 1 - 2);
        graphics.drawLine(x + 2, y + inset, x + 2, y + h - inset);
        graphics.drawLine(x + w - 1 - 2, y + inset, x + w - 1 - 2, y + h - inset);
    }

    public static void drawRoundedBorderDark(Graphics graphics, int x, int y, int w, int h, int inset) {
        graphics.setColor(539722);
        graphics.drawLine(x + inset, y, x + w - inset, y);
        graphics.drawLine(x + inset, y + h - 1, x + w - inset, y + h - 1);
        graphics.drawLine(x, y + inset, x, y + h - inset);
        graphics.drawLine(x + w - 1, y + inset, x + w - 1, y + h - inset);
        graphics.drawLine(x + inset, y + 1, x + w - inset, y + 1);
        graphics.drawLine(x + inset, y + h - 1 - 1, x + w - inset, y + h - 1 - 1);
        graphics.drawLine(x + 1, y + inset, x + 1, y + h - inset);
        graphics.drawLine(x + w - 1 - 1, y + inset, x + w - 1 - 1, y + h - inset);
        graphics.setColor(11986934);
        graphics.drawLine(x + inset, y + 1, x + w - inset, y + 1);
        graphics.drawLine(x + inset, y + h - 1 - 1, x + w - inset, y + h - 1 - 1);
        graphics.drawLine(x + 1, y + inset, x + 1, y + h - inset);
        graphics.drawLine(x + w - 1 - 1, y + inset, x + w - 1 - 1, y + h - inset);
        graphics.setColor(539722);
        graphics.drawLine(x + inset, y + 2, x + w - inset, y + 2);
        graphics.drawLine(x + inset, y + h - 1 - 2, x + w - inset, y + h - 1 - 2);
        graphics.drawLine(x + 2, y + inset, x + 2, y + h - inset);
        graphics.drawLine(x + w - 1 - 2, y + inset, x + w - 1 - 2, y + h - inset);
    }

    public static void drawRectOutline(Graphics graphics, int x, int y, int w, int h, int color, int chamfer) {
        graphics.setColor(color);
        // Width and height minus one keep the right and bottom edges inside the box. chamfer cuts
        // each corner diagonally short by that many pixels.
        int right = w - 1;
        int bottom = h - 1;
        graphics.drawLine(x + chamfer, y, x + right - chamfer, y);
        graphics.drawLine(x + right, y + chamfer, x + right, y + bottom - chamfer);
        graphics.drawLine(x + right - chamfer, y + bottom, x + chamfer, y + bottom);
        graphics.drawLine(x, y + bottom - chamfer, x, y + chamfer);
    }

    public static void drawConfirmButtons(Graphics graphics, int x, int y, int w, int h, int margin) {
        // soft key labels follow the device's key layout
        if (!KeyInput.softKeysSwapped) {
            GameScreen.drawText(graphics, "\u786e\u5b9a", x + margin, y + h - margin, 36);
            GameScreen.drawText(graphics, "\u53d6\u6d88", x + w - margin, y + h - margin, 40);
        } else {
            GameScreen.drawText(graphics, "\u53d6\u6d88", x + margin, y + h - margin, 36);
            GameScreen.drawText(graphics, "\u786e\u5b9a", x + w - margin, y + h - margin, 40);
        }
    }

    public static void drawChoiceList(Graphics graphics, String[] options, int selected) {
        int frameH = 146;
        // Shift binds looser than minus, so this is (320 - 146) >> 1 = 87: the frame is centred
        // vertically on a 320 px screen.
        int frameY = 320 - frameH >> 1;
        int rowH = 24;
        // Rows are centred as a block 24 px per item. With three items rowsTop = 124, and the texts
        // sit at 135, 159 and 183.
        int rowsTop = 320 - rowH * options.length >> 1;
        int frameX = 60;
        int frameW = 120;
        GameScreen.drawImageFrame(graphics, frameCornerImage, frameX, frameY, frameW, frameH);
        GameScreen.drawPanelFrame(frameX, frameY - 5, frameW, frameH + 10, graphics);
        for (int i = 0; i < options.length; ++i) {
            if (selected != i) {
                graphics.setColor(0);
                GameData.textColor = GameData.defaultTextColor;
            } else {
                graphics.setColor(0xFFFFFF);
                GameData.textColor = 0xFFFFFF;
            }
            GameScreen.drawText(graphics, options[i], 120, rowsTop + i * rowH + 11, 3);
        }
        GameData.textColor = GameData.defaultTextColor;
    }

    public static void drawSelectList(Graphics graphics, String[] options, int selected) {
        int boxX = 32;
        GameScreen.drawImageBox(graphics, panelImage, boxX + 22, 116, 132, 100);
        boxX += 22;
        int boxY = 116;
        GameScreen.drawPanelFrame(boxX, boxY - 20, 132, 140, graphics);
        int rowH = graphics.getFont().getHeight();
        // Rows are centred in the 100 px box. With four items of 16 px: 116 + 18 + 5 = 139. When
        // the items are taller than 100 px the offset turns negative, and the rows start above the
        // box.
        int firstRowY = boxY + (100 - options.length * rowH >> 1) + 5;
        for (int i = 0; i < options.length; ++i) {
            if (selected != i) {
                graphics.setColor(0);
                GameData.textColor = GameData.defaultTextColor;
            } else {
                graphics.setColor(0xFFFFFF);
                GameData.textColor = 0xFFFFFF;
            }
            GameScreen.drawText(graphics, options[i], 120, firstRowY + i * rowH, 3);
            GameData.textColor = GameData.defaultTextColor;
        }
    }

    public static void drawTextPanel(Graphics graphics, String title, String text) {
        int x = 50;
        int y = 85;
        GameScreen.drawImageBox(graphics, panelImage, x, y, 140, 150);
        graphics.setColor(0);
        GameData.textColor = GameData.defaultTextColor;
        GameScreen.drawText(graphics, title, 120, y + 16, 3);
        graphics.setColor(0);
        // Lines wrap at 122 px inside the 140 px panel. Rows start at y 128 and are 24 px apart,
        // so only the first four start inside the panel, which ends at y 235.
        String[] lines = GameData.wrapText(text, 122);
        for (int i = 0; i < lines.length; ++i) {
            graphics.setColor(0);
            GameData.textColor = GameData.defaultTextColor;
            GameScreen.drawText(graphics, lines[i], x + 9, y + 43 + i * 24, 5);
        }
        GameScreen.drawImageAligned(graphics, backButton, 0, 0, backButton.getWidth(), backButton.getHeight(), 0, 183, 228, 40);
    }

    private void drawTwoColumnList(Graphics graphics, String title, String[] values) {
        int left = 32;
        int top = 56;
        int boxX = left + 30;
        int boxY = top + 24;
        int titleY = top + 33 - 3;
        int valueX = left + 132;
        int valueY = top + 59 - 3;
        int labelX = left + 69;
        int labelY = top + 59 - 3;
        graphics.setColor(0);
        GameScreen.drawImageBox(graphics, panelImage, boxX, boxY, 116, 144);
        graphics.setColor(0);
        GameScreen.drawText(graphics, title, 120, titleY, 18);
        for (int i = 0; i < values.length; ++i) {
            GameScreen.drawText(graphics, values[i], valueX, valueY + i * 16, 24);
            // labels must have at least as many entries as values. Rows start at y 112 and
            // are 16 px apart.
            GameScreen.drawText(graphics, this.labels[i], labelX, labelY + i * 16, 18);
        }
    }

    /**
     * Each call steps animStep down by one, so the level-up count-up advances one step per frame.
     * At animStep 10 the shown values equal the start values. members must hold at least
     * memberCount entries, each a Hero.
     */
    private void drawCharacterList(Graphics graphics, Animator[] members) {
        GameScreen.drawImageBox(graphics, panelImage, 60, 83, 119, 124);
        graphics.setColor(0);
        --this.animStep;
        for (int i = 0; i < this.player.memberCount; ++i) {
            graphics.setColor(0);
            Hero hero = (Hero)members[i];
            GameScreen.drawText(graphics, hero.name, 90, 109 + i * 36, 3);
            int hp = 0;
            int mp = 0;
            if (!hero.alive) {
                hp = 0;
                mp = hero.mp;
            } else if (this.animStep <= 0) {
                hp = hero.curStats[5];
                mp = hero.mp;
            } else {
                // count the values up over the remaining animation steps
                int countedHp = hero.lastHp + hero.stats[5] / 10 * (10 - this.animStep);
                int countedMp = hero.lastMp + hero.maxMp / 10 * (10 - this.animStep);
                hp = GameData.clamp(countedHp, 0, hero.curStats[5]);
                mp = GameData.clamp(countedMp, 0, hero.mp);
            }
            GameScreen.drawFractionPair(graphics, new int[]{hp, hero.stats[5], mp, hero.maxMp}, 95, 96 + i * 36);
        }
    }

    public void requestTransform() {
        // The menu opens only while soundOn is true, and drawTransform checks it again before
        // handling keys.
        if (GameScreen.soundOn) {
            this.transformMenuOpen = true;
        }
    }

    public void drawTransform(Graphics graphics) {
        if (this.transformMenuOpen) {
            this.drawBackdropFollow(graphics);
        }
        if (this.transformMenuOpen && GameScreen.soundOn) {
            if (!bossPending) {
                this.setMessage(GameData.transformHint);
            } else {
                this.setMessage(GameData.revertHint);
            }
            // Records reload on every frame the menu is open with time left and no pending
            // transform, not only once.
            if (!bossPending && this.coinCount2 > 0) {
                this.loadRecords(GameData.transformData);
            }
            // A revert needs no jade. With jadeCount below 1, confirm transforms nothing, yet
            // changeState(17) still runs and the menu still closes.
            if (KeyInput.confirmPressed()) {
                if (jadeCount < 1 && !bossPending) {
                    this.message4 = "\u60a8\u5f53\u524d\u6ca1\u6709\u901a\u7075\u7389";
                    this.setTitle(this.message4, 2, 10);
                } else {
                    if (Sprite.weaponType == bonusF) {
                        // already transformed: switch back
                        Sprite.weaponType = 0;
                        bossPending = false;
                        for (int i = 0; i < this.canvasHost.sprites.length; ++i) {
                            if (this.canvasHost.sprites[i].type == 2) {
                                this.canvasHost.sprites[i].active = true;
                            }
                            if (this.canvasHost.sprites[i].type != 3) continue;
                            this.canvasHost.sprites[i].active = true;
                        }
                        this.applySelection();
                    } else {
                        // Transforming deactivates every unit of type 2 or 3. Reverting above
                        // reactivates the same two types, so both loops must keep the same type
                        // set.
                        for (int i = 0; i < this.canvasHost.sprites.length; ++i) {
                            if (this.canvasHost.sprites[i].type == 2) {
                                this.canvasHost.sprites[i].active = false;
                            }
                            if (this.canvasHost.sprites[i].type != 3) continue;
                            this.canvasHost.sprites[i].active = false;
                        }
                        GameScreen.bossPending = true;
                        // a jade is only spent when no transform time is left
                        if (this.coinCount2 <= 0) {
                            --jadeCount;
                            this.coinCount2 = 60;
                        }
                        Sprite.weaponType = bonusF;
                    }
                    bossActive = true;
                    this.setTitle("\u53d8\u8eab\u6210\u529f", 2, 10);
                }
                this.changeState(17);
                this.transformMenuOpen = false;
            }
            // Confirm and cancel are both read in the same frame. A confirm has already closed the
            // menu before cancel is seen.
            if (KeyInput.cancelPressed()) {
                this.transformMenuOpen = false;
            }
        }
    }

    public void initGuide() {
        if (!this.guideVisible) {
            // values[7] indexes guideTexts directly, so values 0 to 57 need an entry there. At
            // 58 or above no guide opens.
            if (GameConfig.values[7] >= 58) {
                return;
            }
            this.spawnIconSlot = 3;
            this.dialogFirstLine = 0;
            this.guideColor = borderColors[0];
            // Text wraps at 196 px. Each wrapped line becomes one entry of dialogTextLines.
            this.dialogTextLines = GameData.wrapText(GameData.guideTexts[GameConfig.values[7]], 196);
            this.dialogTitle = "\u6307\u5f15";
            this.guideVisible = true;
        }
    }

    private void loadPanelImages() {
        backButton = GameData.loadImage("/us_22.bins");
        cachedImage = GameData.loadImage("/us_21.bins");
        frameCornerImage = GameData.loadImage("/us_01.bins");
        panelImage = GameData.loadImage("/us_02.bins");
        centerEmblem = GameData.loadImage("/us_bj.bins");
    }

    private void loadImagesForState(int n, int n2) {
        // (-1, -1) loads the full set and returns early, so imagesLoaded is not set on this path.
        if (n == -1 && n2 == -1) {
            GameScreen.currencyIcon = GameData.loadImage("/us_24.bins");
            GameScreen.imgI = GameData.loadImage("/us_06.bins");
            // avatarImages is sized by avatarCount but filled at indices 0 to 2. avatarCount must stay
            // at least 3.
            avatarImages = new Image[avatarCount];
            GameScreen.avatarImages[0] = GameData.loadImage("/us_11.bins");
            GameScreen.avatarImages[1] = GameData.loadImage("/us_12.bins");
            GameScreen.avatarImages[2] = GameData.loadImage("/us_13.bins");
            GameScreen.attributeIcons = GameData.loadImage("/us_05.bins");
            GameScreen.arrowIcon = GameData.loadImage("/us_58.bins");
            GameScreen.softKeyImage = GameData.loadImage("/us_34.bins");
            GameScreen.hmImage = GameData.loadImage("/us_hm.bins");
            GameScreen.badgeImage = GameData.loadImage("/us_57.bins");
            GameScreen.fileImageE = GameData.loadImage("/us_16.bins");
            GameScreen.imgQ = GameData.loadImage("/us_wz.bins");
            GameScreen.barImage = GameData.loadImage("/us_17.bins");
            GameScreen.sideArrowImage = GameData.loadImage("/us_19.bins");
            GameScreen.fileImageA = GameData.loadImage("/us_14.bins");
            GameScreen.digitImage = GameData.loadImage("/us_15.bins");
            // aliasTabImage holds the same Image object as digitImage. The later reloads of
            // digitImage below do not update it.
            GameScreen.aliasTabImage = GameScreen.digitImage;
            GameScreen.tabStripImage = GameData.loadImage("/us_04.bins");
            GameScreen.quantityArrowImage = GameData.loadImage("/us_23.bins");
            GameScreen.cursorImage = GameData.loadImage("/us_hl.bins");
            GameScreen.bgImageA = GameData.loadImage("/us_20.bins");
            GameScreen.bgImageB = GameData.loadImage("/us_07.bins");
            GameScreen.bgImageC = GameData.loadImage("/us_08.bins");
            GameScreen.toggleImage = GameData.loadImage("/us_09.bins");
            return;
        }
        if (n == 1) {
        } else if (n == 2) {
            GameScreen.fileImageA = GameData.loadImage("/us_14.bins");
            GameScreen.digitImage = GameData.loadImage("/us_15.bins");
            if (n2 == 0) {
                GameScreen.imgI = GameData.loadImage("/us_06.bins");
                avatarImages = new Image[avatarCount];
                GameScreen.avatarImages[0] = GameData.loadImage("/us_11.bins");
                GameScreen.avatarImages[1] = GameData.loadImage("/us_12.bins");
                GameScreen.avatarImages[2] = GameData.loadImage("/us_13.bins");
                GameScreen.attributeIcons = GameData.loadImage("/us_05.bins");
                GameScreen.arrowIcon = GameData.loadImage("/us_58.bins");
                GameScreen.badgeImage = GameData.loadImage("/us_57.bins");
                GameScreen.fileImageE = GameData.loadImage("/us_16.bins");
                GameScreen.imgQ = GameData.loadImage("/us_wz.bins");
                GameScreen.barImage = GameData.loadImage("/us_17.bins");
                GameScreen.sideArrowImage = GameData.loadImage("/us_19.bins");
            } else if (n2 == 3) {
                GameScreen.currencyIcon = GameData.loadImage("/us_24.bins");
                GameScreen.tabStripImage = GameData.loadImage("/us_04.bins");
                GameScreen.quantityArrowImage = GameData.loadImage("/us_23.bins");
                GameScreen.cursorImage = GameData.loadImage("/us_hl.bins");
            } else if (n2 == 22) {
                GameScreen.currencyIcon = GameData.loadImage("/us_24.bins");
            } else if (n2 == 211) {
                GameScreen.bgImageA = GameData.loadImage("/us_20.bins");
                GameScreen.bgImageB = GameData.loadImage("/us_07.bins");
                GameScreen.bgImageC = GameData.loadImage("/us_08.bins");
            } else if (n2 == 20) {
                GameScreen.currencyIcon = GameData.loadImage("/us_24.bins");
                GameScreen.digitImage = GameData.loadImage("/us_15.bins");
            }
        } else if (n == 3) {
            GameScreen.digitImage = GameData.loadImage("/us_15.bins");
            GameScreen.currencyIcon = GameData.loadImage("/us_24.bins");
            GameScreen.quantityArrowImage = GameData.loadImage("/us_23.bins");
            GameScreen.toggleImage = GameData.loadImage("/us_09.bins");
        }
        this.imagesLoaded = true;
    }

    private void loadExtraImages() {
        GameScreen.sideArrowImage = GameData.loadImage("/us_19.bins");
        GameScreen.titleImage = GameData.loadImage("/us_qjtx.bins");
        GameScreen.frame = GameData.loadImage("/us_qj1.bins");
        GameScreen.background = GameData.loadImage("/us_30.bins");
    }

    private void releaseExtraImages() {
        // These are the four references loadExtraImages sets. Once nothing else holds them their
        // memory can be reclaimed, and drawing with them before reloading throws
        // NullPointerException.
        GameScreen.sideArrowImage = null;
        GameScreen.background = null;
        GameScreen.titleImage = null;
        GameScreen.frame = null;
    }

    public static int extraCounter = 0;
    private boolean imagesLoaded;
    private boolean transformMenuOpen;

    public static int listIndex = 0;
    private Hero[] hero;
    public int currentState = 0;
    private static int animTick = 0;
    public Image menuImage;
    public static int heroIndex = 0;
    public int viewWidth;
    public static int frameX = 0;
    public static int frameY = 0;
    public static int frameHeight = 0;
    public static int frameOffsetX = 0;
    public static int frameOffsetY = 0;
    public static String[] confirmPrompts = {GameScreen.exchangeText, GameScreen.expText, GameScreen.morphText, "",
            GameScreen.comboText, "", "",
            "\u662f\u5426\u56de\u5230\u4e3b\u83dc\u5355"};
    public static boolean payEnabled = true;
    private int backAction; //消息完成后，按OK或Cancel时，需要转到的上层菜单
    private final String[] itemOptions;
    private final String[] messages;
    public static int shopId = 0;
    public static int shopType = 0;
    private int optionCursor;
    int buyCount;
    private String message;
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipW;
    private static int savedClipH;
    public int dialogWidth;
    public int dialogHeight;
    public int titleWidth;
    public int titleHeight;
    public boolean dialogOpened;
    public static int displayMode = 1;
    public static boolean markerActive = false;
    public static int iconX = 0;
    public static int iconY = 0;
    public static int iconFrame = 0;
    public static int iconTimer = 0;
    public static Image scrollThumbImage;
    public static Image countArrowImage;
    public static Image sideArrowImage;
    public static int payMode = 1;
    public static int payState = 0;

    private void handleShopList() {
        if (KeyInput.isPressed(1)) {
            itemCursor--;
            itemCursor = GameData.clamp(itemCursor, 0, GameData.shopLists[shopId * 2].length - 1);
            // The visible window moves one row at a time with the cursor, so its size stays fixed.
            // The window must start inside the list, because drawShopList reads
            // ids[firstVisible..lastVisible].
            if (itemCursor < firstVisible) {
                firstVisible--;
                lastVisible--;
            }
        }
        if (KeyInput.isPressed(16)) {
            itemCursor++;
            itemCursor = GameData.clamp(itemCursor, 0, GameData.shopLists[shopId * 2].length - 1);
            if (itemCursor > lastVisible) {
                firstVisible++;
                lastVisible++;
            }
        }
        if (KeyInput.confirmPressed()) {
            setStoreState(2, true);
        }
        if (KeyInput.cancelPressed()) {
            setStoreState(0, false);
        }
    }

    private void drawShopBase(Graphics graphics) {
        showSoftKeys(false);
        drawShopList(graphics);
    }

    private void drawShopFrame(Graphics graphics, boolean showTitle) {
        drawBackdrop(graphics);
        drawHalfPanel(graphics, showTitle);
        drawPrice(graphics, String.valueOf(player.money));
    }

    private void drawShopList(Graphics graphics) {
        int left = 32;
        int top = 56;
        if (GameData.shopLists[shopId * 2].length <= 0) {
            return;
        }
        Goods[] items = null;
        short[] ids = GameData.shopLists[shopId * 2];
        boolean showTitle = shopId != 18;
        if (shopId == 18) {
            showTitle = false;
        }
        if (shopType == 1) {
            items = GoodsDef.list;
        } else if (shopType == 0) {
            items = EntryDef.list;
        }
        drawShopFrame(graphics, showTitle);
        // One entry per visible row. selectedRow below is the cursor's position inside this
        // window, not its index in the whole list.
        String[] names = new String[lastVisible - this.firstVisible + 1];
        String[] prices = new String[lastVisible - this.firstVisible + 1];
        int row = 0;
        int selectedRow = 0;
        for (int index = this.firstVisible; index <= lastVisible; index++) {
            names[row] = items[ids[index]].name;
            // Base price scaled by the current rate percent, then cut to 70% when discountMode is
            // 1. For example, price 200 at rate 150 gives 300, and 210 with the discount. Each
            // step uses integer division.
            int price = items[ids[index]].price * GameData.priceRates[GameData.priceIndex] / 100;
            if (heroes[heroIndex].discountMode == 1) {
                price = price * 70 / 100;
            }
            prices[row] = new StringBuffer().append(price).append("\u4e24").toString();
            if (itemCursor == index) {
                selectedRow = row;
            }
            row++;
        }
        boolean canScrollUp = itemCursor != 0;
        drawOptionList(graphics, names, prices, selectedRow, itemCursor != ids.length - 1, canScrollUp);
        // 滚动条
        graphics.setColor(7037714);
        graphics.drawRect(left + 151, top + 42, 8, 143);
        graphics.setColor(14339955);
        graphics.fillRect(left + 152, top + 43, 3, 142);
        graphics.fillRect(left + 156, top + 43, 3, 142);
        // The thumb's travel is spread over n - 1 steps, so the last item puts the thumb at the
        // bottom of the 142 px track. For example, with a 22 px thumb and 7 items, cursor 6 gives
        // 6 * 120 / 6 = 120.
        if (ids.length > 1) {
            graphics.drawImage(cursorImage, left + 153,
                    top + 43 + itemCursor * (142 - cursorImage.getHeight()) / (ids.length - 1), 0);
        } else {
            graphics.drawImage(cursorImage, left + 153,
                    top + 43 + itemCursor * (142 - cursorImage.getHeight()) / ids.length, 0);
        }
    }

    private void handleItemOptions() {
        if (KeyInput.isPressed(1)) {
            optionCursor--;
        }
        if (KeyInput.isPressed(16)) {
            optionCursor++;
        }
        // Uses the wrapping clamp above, so moving past either end of the option list jumps to the
        // other end.
        optionCursor = wrapAround(optionCursor, 0, itemOptions.length - 1);
        if (KeyInput.confirmPressed()) {
            int maxCount = player.getMaxBuyCount(GameData.shopLists[shopId * 2][itemCursor], shopType);
            switch (optionCursor) {
                case 0:
                    setStoreState(3, true);
                    break;
                case 1:
                    // Nothing can be bought, so the count dialog is never opened with buyCount
                    // bounds below 1.
                    if (maxCount <= 0) {
                        setStoreState(1, false);
                        message = messages[2];
                        setStoreState(6, true);
                        return;
                    }
                    setStoreState(5, true);
                    break;
                default:
                    break;
            }
        }
        if (KeyInput.cancelPressed()) {
            setStoreState(1, false);
        }
    }

    private void drawItemOptions(Graphics graphics) {
        drawShopBase(graphics);
        drawOptionMenu(graphics, itemOptions, optionCursor);
    }

    private void handleItemInfo() {
        if (KeyInput.confirmPressed() || KeyInput.cancelPressed()) {
            setStoreState(2, false);
        }
    }

    private void drawStoreItemInfo(Graphics graphics) {
        drawShopBase(graphics);
        Goods[] items = null;
        short[] ids = GameData.shopLists[shopId * 2];
        if (shopType == 1) {
            items = GoodsDef.list;
        } else if (shopType == 0) {
            items = EntryDef.list;
        }
        drawTextPanel(graphics, items[ids[itemCursor]].name, items[ids[itemCursor]].description);
    }

    private void handleBuyCount() {
        // Left and right keep buyCount within 1..maxCount. The upper bound is checked only when
        // increasing.
        if (KeyInput.isLeft()) {
            buyCount--;
            buyCount = buyCount < 1 ? 1 : buyCount;
        }
        if (KeyInput.isRight()) {
            buyCount++;
            int maxCount = player.getMaxBuyCount(GameData.shopLists[shopId * 2][itemCursor], shopType);
            buyCount = buyCount > maxCount ? maxCount : buyCount;
        }
        if (KeyInput.cancelPressed()) {
            setStoreState(2, false);
        }
        if (KeyInput.confirmPressed()) {
            Goods[] items = null;
            short[] ids = GameData.shopLists[shopId * 2];
            if (shopType == 1) {
                items = GoodsDef.list;
            } else if (shopType == 0) {
                items = EntryDef.list;
            }
            // Division by 100 happens before multiplying by the count. For example, price 15 at
            // rate 110 gives a unit price of 16 and a total of 48 for three. discountMode 1 cuts
            // the unit price to 70%, as the list shows it.
            int cost = items[ids[itemCursor]].price * GameData.priceRates[GameData.priceIndex] / 100 * (heroes[heroIndex].discountMode == 1 ? 70 : 100) / 100 * buyCount;
            short itemId = ids[itemCursor];
            // Items are added before money is taken; with too little money, neither the inventory
            // nor the money changes.
            if (player.money >= cost) {
                if (shopType == 1) {
                    // buyCount is narrowed to short here, so it relies on maxCount staying inside
                    // the short range.
                    player.addItems(itemId, (short) buyCount);
                } else if (shopType == 0) {
                    player.addEquips(itemId, (short) buyCount);
                }
                player.money -= cost;
                setStoreState(1, false);
                message = messages[0];
                setStoreState(6, true);
            } else {
                setStoreState(7, true);
                message = messages[1];
                setStoreState(6, true);
            }
        }
    }

    private void drawBuyCount(Graphics graphics) {
        drawShopBase(graphics);
        Goods[] items = null;
        short[] ids = GameData.shopLists[shopId * 2];
        if (shopType == 1) {
            items = GoodsDef.list;
        } else if (shopType == 0) {
            items = EntryDef.list;
        }
        int maxCount = player.getMaxBuyCount(GameData.shopLists[shopId * 2][itemCursor], shopType);
        // Each arrow is hidden at its bound, matching the limits in handleBuyCount.
        boolean canDecrease = buyCount != 1;
        boolean canIncrease = buyCount != maxCount;
        int unitPrice = items[ids[itemCursor]].price * GameData.priceRates[GameData.priceIndex] / 100 * (heroes[heroIndex].discountMode == 1 ? 70 : 100) / 100;
        drawBuyDialog(graphics, quantityArrowImage, items[ids[itemCursor]].name, String.valueOf(buyCount),
                String.valueOf(buyCount * unitPrice), canDecrease, canIncrease);
    }

    private void handleMessage() {
        if (KeyInput.cancelPressed() || KeyInput.confirmPressed()) {
            setStoreState(previousStoreState, false);
        }
    }

    private void drawStoreMessage(Graphics graphics) {
        drawShopBase(graphics);
        drawMessage(graphics, message, 16777215);
    }

    private void handleBuyGold() {
        // The pay title, text and message count are reset on every frame this state is handled,
        // not only on entry.
        helpMode = 0;
        GameData.smsTitle = "\u8d2d\u4e70\u91d1\u94b1";
        GameData.smsText = "\u91d1\u94b1\u4e0d\u8db3\u4e24\u5143\u8d2d\u4e709999\u865a\u62df\u8d27\u5e01\uff0c\u9700\u53d1\u90011\u6761\u514d\u8d391\u6761\u4ed8\u8d39\u77ed\u4fe1\uff0c\u51712\u6761\uff0c";
        GameData.smsCount = 2;
        if (smsEnabled && KeyInput.confirmPressed()) {
            if (appVersion == 1) {
                // In mode 1, 9999 is added only when the send reports success. Either way, a
                // message state follows and smsPending is cleared.
                if (GameData.sendSms("01", dataStore, 0)) {
                    player.money += 9999;
                    setStoreState(5, false);
                    message = messages[0];
                    setStoreState(6, true);
                    smsPending = false;
                } else {
                    setStoreState(5, false);
                    message = "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25";
                    setStoreState(6, true);
                    smsPending = false;
                }
            } else if (appVersion == 2) {
                // When smsProgress[0] is 0, a successful send adds no money and opens no message;
                // only a failure shows one.
                if (GameData.smsProgress[0] == 0) {
                    if (!GameData.sendSms("01", dataStore, 0)) {
                        setStoreState(5, false);
                        message = "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25";
                        setStoreState(6, true);
                    }
                    smsPending = false;
                } else if (GameData.smsProgress[0] == 1) {
                    if (GameData.sendSms("01", dataStore, 0)) {
                        player.money += 9999;
                        setStoreState(5, false);
                        message = messages[0];
                        setStoreState(6, true);
                    } else {
                        setStoreState(5, false);
                        message = "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25";
                        setStoreState(6, true);
                    }
                    smsPending = false;
                }
            }
        }
        // Leaving by back also clears smsPending, so no send stays pending after the screen
        // closes.
        if (KeyInput.cancelPressed()) {
            setStoreState(5, false);
            smsPending = false;
        }
    }

    private void drawBuyGold(Graphics graphics) {
        drawShopBase(graphics);
        drawScrollingText(GameData.wrapText(confirmPrompts[0], 132));
    }

    private void drawSideArrows(Graphics graphics) {
        // The image is loaded on first use and kept in the static field after that.
        if (sideArrowImage == null) {
            sideArrowImage = GameData.loadImage("/us_19.bins");
        }
        int left = 32;
        int top = 56;
        int leftX = left + 4;
        int rightX = 240 - leftX;
        // 左右箭头随帧数来回摆动
        int phase = animTick % 6;
        if (phase >= 1 && phase <= 2 || phase > 4 && phase <= 6) {
            leftX--;
            rightX++;
        } else if (phase > 2 && phase <= 4) {
            leftX -= 2;
            rightX += 2;
        }
        drawImageAligned(graphics, sideArrowImage, 0, 0, sideArrowImage.getWidth(), sideArrowImage.getHeight(), 0,
                leftX, 160, 5);
        drawImageAligned(graphics, sideArrowImage, 0, 0, sideArrowImage.getWidth(), sideArrowImage.getHeight(), 2,
                rightX, 160, 9);
    }

    private void drawBuyDialog(Graphics graphics, Image image, String name, String count, String total,
                               boolean canDecrease, boolean canIncrease) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("\u603b\u4ef7");
        buffer.append(":  ");
        buffer.append(total);
        buffer.append(" \u4e24");
        drawImageBox(graphics, panelImage, 60, 113, 119, 93);
        graphics.setColor(0);
        GameData.textColor = GameData.defaultTextColor;
        drawText(graphics, name, 119, 118, 18);
        drawText(graphics, count, 100, 139, 18);
        drawText(graphics, "\u4e2a", 130, 139, 20);
        drawText(graphics, buffer.toString(), 119, 161, 18);
        if (image != null) {
            if (canDecrease) {
                drawImageAligned(graphics, image, 0, 0, image.getWidth(), image.getHeight(), 1, 110, 148, 20);
            }
            if (canIncrease) {
                drawImageAligned(graphics, image, 0, 0, image.getWidth(), image.getHeight(), 0, 80, 148, 20);
            }
        }
    }

    public static void drawOptionMenu(Graphics graphics, String[] items, int selected) {
        int h = 60;
        int frameY = (320 - 167) >> 1;
        int y = 240 - (h << 1);
        int rowsTop = frameY + 12;
        // 背景高度按上一次绘制的条目数计算
        drawImageFrame(graphics, frameCornerImage, 45, frameY, 150, rowsTop + (listIndex - 1) * 24 + 11 - 50);
        // listIndex is static and doubles as the loop counter. When the loop ends it equals
        // items.length, which the next call reads.
        listIndex = 0;
        while (listIndex < items.length) {
            if (selected != listIndex) {
                graphics.setColor(0);
            } else {
                graphics.setColor(16777215);
            }
            drawText(graphics, items[listIndex], 120, rowsTop + listIndex * 24 + 11, 3);
            listIndex++;
        }
    }

    public void drawStatsPanel(Graphics graphics, Image frame, int[][] stats, Image[] icons, Image iconA) {
        drawImageFrame(graphics, frameCornerImage, 0, 259, 240, 61);
        int x = 0;
        int barX = 122;
        drawImageAligned(graphics, frame, 0, 0, frame.getWidth(), frame.getHeight(), 0, barX, 273, 20);
        drawStatBars(graphics, stats, barX, 273);
    }

    public static void drawStatBars(Graphics graphics, int[][] stats, int x, int y) {
        int barY1 = y + 9;
        int barY2 = y + 13;
        StringBuffer sb = new StringBuffer();
        int offsetX = 0;
        int offsetY = 0;
        int life = stats[0][0];
        int lifeMax = stats[0][1];
        int mana = stats[0][2];
        int manaMax = stats[0][3];
        if (life > 0) {
            graphics.setColor(0);
            graphics.fillRect(x + 17, barY1, 89, 3);
            // The clip width is the filled fraction of 89 px, for example 89 * 50 / 100 = 44.
            // Three nested fills then show colour 0 for the first 30 px, colour 1 up to 60 and
            // colour 2 beyond. lifeMax must be non-zero whenever life is positive.
            graphics.setClip(x + 17, barY1, 89 * life / lifeMax, 3);
            graphics.setColor(barColors[2]);
            graphics.fillRect(x + 17, barY1, 91, 3);
            graphics.setColor(barColors[1]);
            graphics.fillRect(x + 17, barY1, 60, 3);
            graphics.setColor(barColors[0]);
            graphics.fillRect(x + 17, barY1, 30, 3);
            // The clip is reset to the full 240x320 screen, not to whatever clip was set before.
            graphics.setClip(0, 0, 240, 320);
        }
        if (mana > 0) {
            graphics.setColor(0);
            graphics.fillRect(x + 17, barY2, 89, 3);
            graphics.setClip(x + 17, barY2, 89 * mana / manaMax, 3);
            graphics.setColor(barColors[5]);
            graphics.fillRect(x + 17, barY2, 91, 3);
            graphics.setColor(barColors[4]);
            graphics.fillRect(x + 17, barY2, 60, 3);
            graphics.setColor(barColors[3]);
            graphics.fillRect(x + 17, barY2, 30, 3);
            graphics.setClip(0, 0, 240, 320);
        }
        sb.delete(0, sb.length());
        sb.append(life);
        // Index of the last digit of the current value, for example 2 for 125. This is passed on
        // so the digits before the slash can be told apart.
        int lastLifeDigit = sb.length() - 1;
        sb.append("/");
        sb.append(lifeMax);
        drawRightDigits(graphics, sb.toString(), x + 10 + 43, y - 8, lastLifeDigit);
        sb.delete(0, sb.length());
        sb.append(mana);
        int lastManaDigit = sb.length() - 1;
        sb.append("/");
        sb.append(manaMax);
        drawRightDigits(graphics, sb.toString(), x + 10 + 43, y + 19, lastManaDigit);
        offsetX -= 9;
        int arrowX = x + 110 - arrowIcon.getWidth() / 3;
        int[] arrowYs = {y - 7, y + 19 + 1};
        // Each clip window shows a 15 px slice of arrowIcon. Drawing 15 px further left exposes
        // the next slice for the mana row.
        graphics.setClip(arrowX, arrowYs[0], 15, 10);
        graphics.drawImage(arrowIcon, arrowX, arrowYs[0], 0);
        graphics.setClip(arrowX, arrowYs[1], 14, 10);
        graphics.drawImage(arrowIcon, arrowX - 15, arrowYs[1], 0);
        graphics.setClip(0, 0, 240, 320);
    }

    public void drawDigits(Graphics graphics, Image digitImage, int[] digits, int x, int y, int spacingX) {
        for (int i = 0; i < digits.length; i++) {
            // Each digit picks a 7 px wide column of digitImage, starting at x = digit * 7.
            drawImageAligned(graphics, digitImage, digits[i] * 7, 0, 7, digitImage.getHeight(), 0, x + i * spacingX, y, 20);
        }
    }

    /**
     * Only one clip is saved at a time, so pushes cannot nest: a second push overwrites the first
     * before popClip runs.
     */
    public static void pushClip(Graphics graphics, int x, int y, int w, int h) {
        savedClipX = graphics.getClipX();
        savedClipY = graphics.getClipY();
        savedClipW = graphics.getClipWidth();
        savedClipH = graphics.getClipHeight();
        graphics.setClip(x, y, w, h);
    }

    public static void popClip(Graphics graphics) {
        graphics.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    /**
     * Bit 4 keeps x, bit 8 right-aligns and bit 2 centres on the string width. Bit 16 keeps y, bit
     * 32 lifts by 17 px and bit 1 by 8 px. The text is then always drawn with 20 (TOP | LEFT), so
     * the shift here is the only alignment applied.
     */
    public static void drawText(Graphics graphics, String text, int x, int y, int anchor) {
        int drawX = x;
        if ((anchor & 4) != 4) {
            if ((anchor & 8) == 8) {
                drawX -= graphics.getFont().stringWidth(text);
            } else if ((anchor & 2) == 2) {
                drawX -= graphics.getFont().stringWidth(text) >> 1;
            }
        }
        int drawY = y - 0;
        if ((anchor & 0x10) != 16) {
            if ((anchor & 0x20) == 32) {
                drawY -= 17;
            } else if ((anchor & 1) == 1) {
                drawY -= 8;
            }
        }
        GameData.drawText(graphics, text, drawX, drawY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Same anchor bits as drawText, but the offsets use the source region size sw and sh instead
     * of font metrics.
     */
    public static void drawImageAligned(Graphics graphics, Image image, int sx, int sy, int sw, int sh, int transform,
                                        int dx, int dy, int anchor) {
        int drawX = dx;
        if ((anchor & 4) != 4) {
            if ((anchor & 8) == 8) {
                drawX -= sw;
            } else if ((anchor & 2) == 2) {
                drawX -= sw >> 1;
            }
        }
        int drawY = dy;
        if ((anchor & 0x10) != 16) {
            if ((anchor & 0x20) == 32) {
                drawY -= sh;
            } else if ((anchor & 1) == 1) {
                drawY -= sh >> 1;
            }
        }
        renderer.drawImage(graphics, image, sx, sy, sw, sh, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
    }

    // 超出范围时循环到另一端
    public static int wrapAround(int value, int min, int max) {
        if (min > max) {
            int swap = min;
            min = max;
            max = swap;
        }
        if (value > max) {
            return min;
        }
        if (value < min) {
            return max;
        }
        return value;
    }

    public void drawAnimatedDialog(Graphics graphics, String title, String[] lines, int selected) {
        int left = 32;
        int top = 56;
        int boxY = 267;
        int titleX = 0;
        int textX = 25;
        int innerY = boxY + 6;
        int margin = 23;
        int lineHeight = 24;
        // The title box grows to at least the width of this fixed four-character sample. Longer
        // titles use their own width instead.
        int targetWidth = graphics.getFont().stringWidth("\u963f\u65af\u987f\u53d1");
        if (title.length() > 4) {
            targetWidth = graphics.getFont().stringWidth(title);
        }
        drawImageCorners(graphics, panelImage, titleX, 240, titleWidth + panelImage.getWidth(),
                titleHeight + panelImage.getHeight());
        drawRoundedBorderDark(graphics, titleX, 240, titleWidth + panelImage.getWidth(), titleHeight + panelImage.getHeight(),
                panelImage.getWidth() - 8);
        drawImageCorners(graphics, panelImage, 0, boxY, dialogWidth + panelImage.getWidth(),
                dialogHeight + panelImage.getHeight());
        drawRoundedBorderDark(graphics, 0, boxY, dialogWidth + panelImage.getWidth(), dialogHeight + panelImage.getHeight(),
                panelImage.getWidth() - 8);
        // 对话框逐帧展开
        if (dialogWidth < 240 - panelImage.getWidth()) {
            if (dialogWidth >= 120 && dialogWidth < 240 - panelImage.getWidth()) {
                dialogWidth += 58;
            } else {
                dialogWidth += 55;
            }
        }
        if (dialogHeight < 53 - panelImage.getHeight()) {
            dialogHeight += 9;
        }
        if (titleWidth < targetWidth) {
            titleWidth += targetWidth / 4;
        }
        if (titleHeight < 29 - panelImage.getHeight()) {
            titleHeight += 3;
        }
        // This centres a two-line block inside the box. The block height is 2 * fh + (24 - fh) =
        // fh + 24, so 40 for a 16 px font.
        int textY = boxY + (dialogHeight + panelImage.getHeight()
                - (2 * graphics.getFont().getHeight() + (lineHeight - graphics.getFont().getHeight())) >> 1);
        // advancePending latches true once every size reaches its target. Nothing here resets it or
        // the sizes.
        if (titleHeight >= 28 - panelImage.getHeight() && dialogHeight >= 53 - panelImage.getHeight()
                && titleWidth >= targetWidth - panelImage.getWidth() && dialogWidth >= 240 - panelImage.getWidth()) {
            advancePending = true;
        }
        // The title and lines are drawn only once the boxes are fully open, so text never appears
        // over a box that is still growing.
        if (titleHeight >= 28 - panelImage.getHeight() && dialogHeight >= 53 - panelImage.getHeight()
                && titleWidth >= targetWidth - panelImage.getWidth() && dialogWidth >= 240 - panelImage.getWidth()) {
            GameData.defaultTextColor = 16766976;
            drawText(graphics, title,
                    titleX + (titleWidth + panelImage.getWidth() - graphics.getFont().stringWidth(title) >> 1),
                    240 + (titleHeight + panelImage.getHeight() - graphics.getFont().getHeight() >> 1), 0);
            for (int line = 0; line < lines.length; line++) {
                GameData.defaultTextColor = 16766976;
                drawWrappedText(graphics, lines[line], textX, textY + line * lineHeight, 20, line);
            }
        }
    }

    public static void drawWrappedText(Graphics graphics, String text, int x, int y, int align, int lineNum) {
        int offsetW = 0;
        int offsetH = 0;
        int drawX = x;
        // Alignment uses the width of the whole string, including colour control characters that
        // are never drawn.
        if ((align & 4) != 4) {
            if ((align & 8) == 8) {
                drawX -= graphics.getFont().stringWidth(text);
            } else if ((align & 2) == 2) {
                drawX -= graphics.getFont().stringWidth(text) >> 1;
            }
        }
        int drawY = y - 0;
        if ((align & 0x10) != 16) {
            if ((align & 0x20) == 32) {
                drawY -= 17;
            } else if ((align & 1) == 1) {
                drawY -= 8;
            }
        }
        String markedText = "";
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i); //当前字符
            // The marker character turns collection on, and any other control character turns it
            // off. markerActive is static, so this state carries over between calls.
            if (ch == GameData.specialChars[3]) {
                markerActive = true;
            } else if (GameData.indexOfChar(ch) != -1 && ch != GameData.specialChars[3]) {
                markerActive = false;
            }
            Object extra = null;
            if (markerActive && ch != '\u201c' && ch != '\u201d' && ch != GameData.specialChars[3]) {
                markedText = new StringBuffer().append(markedText).append(String.valueOf(ch)).toString();
            }
            // Control characters only change the colour and take up no width.
            if (GameData.indexOfChar(ch) != -1) {
                // 颜色控制字符：切换颜色，不绘制
                graphics.setColor(GameData.charColors[GameData.indexOfChar(ch)]);
                GameData.textColor = GameData.charColors[GameData.indexOfChar(ch)];
            } else {
                int stringWidth = graphics.getFont()
                        .stringWidth(new StringBuffer().append("").append(ch).toString());
                int spare = 0;
                int firstIndex = 1;
                if (firstIndex != 0) {
                    firstIndex = 0;
                }
                if (i > firstIndex) {
                    char preChar = text.charAt(i - 1);
                    int preStringWidth = graphics.getFont()
                            .stringWidth(new StringBuffer().append("").append(preChar).toString());
                    // After a drawn character, x advances by that character's width. After a
                    // control character, it advances by the current character's width, except when
                    // the control character is first in the string.
                    if (GameData.indexOfChar(preChar) == -1) {
                        if (preStringWidth > stringWidth) {
                            offsetW += preStringWidth;
                        } else if (preStringWidth < stringWidth) {
                            offsetW += preStringWidth;
                        } else {
                            offsetW += stringWidth;
                        }
                    } else if (i - 1 != 0) {
                        offsetW += stringWidth;
                    }
                }
                // offsetH is never changed, so every character is drawn on the same row.
                GameData.drawText(graphics, new StringBuffer().append("").append(ch).toString(), drawX + offsetW,
                        drawY + offsetH * graphics.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
