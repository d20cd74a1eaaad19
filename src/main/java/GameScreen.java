import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// This file is part 2 of 14 of the GameScreen class. It holds the fields, the constructor,
// the main loop and the state-change handler. Members used here but declared in other parts:
//   static Graphics graphics
//   Profile canvasHost
//   static boolean suspended
//   static boolean archiveValid
//   static int counter
//   static int score
//   static int difficulty
//   static String currentText
//   String[] levelNames
//   boolean flagW2
//   boolean flagAh2
//   static int appVersion
//   void updateFrame()
//   void loadSlotLabels()
public class GameScreen implements Runnable {
    public static String upgradeCost = "升级需花费1000元";
    public static KeyInput renderer;
    public static MIDlet midlet;
    public static boolean[] flags;
    public static GameScreen instance;
    public boolean[] pressed;
    public static int[] levelXs;
    public static int[] levelYs;
    public static int[] levelIds;
    public int pageIndex = 0;
    public static   MessageTarget  dataStore;
    private final int invalidIndex;
    private final int defaultMode;
    boolean busy;
    boolean isRunning;
    public Image backgroundImage;
    int level;
    Context dialog;
    public static int frameCounter = 0;
    public boolean   flipped;
    public int coinCount2;
    public int gemCount3;
    public boolean   ready;
    public boolean   isHidden;
    public boolean   active;
    public int cursor3;
    public String    message3;
    boolean  dataOk;
    private int      bonusCount;
    private final int	   stateSelect;
    private final int      stateBattle;
    private final int      stateShop;
    private final int      stateInventory;
    private final int      stateQuest;
	
    private int	       blinkTimer;
    private final int	   maxLevel2;
	
    private int	       scrollTimer;
    private		int	   menuCursor;
	
    private final int      keyLeft;
    private final int      keyRight;
    private final int      keyUp;
    private final int      keyDown;
    private final int      keyFire;
    private final int      keySoft1;
    private final int      keySoft2;
    private final int      keyBack;
    final  int exitCode;
    public		   int cursorX;
			String[]   helpLines;
    private final int      maxItems;
	
			String[]   descArray;
    private		Image      background2;
    public		String[]   creditLines;
    public		String[]   creditNames;
    public int animFrame2;
	 short[]    indexTable;
			short[]    nameTable;
			int	   cursorX2;
			Hero	   currentCard;
			EntryDef   currentSkill;
			Dialog     currentButton;
			int	   offsetY;
    private		boolean[]  selectedFlags;
    public		String     dataFileName;
    public static int markedIndex = -1;
    private  boolean     clearBackground;
    private  int      charIndex;
    public   int cellSize;
    public   boolean isPressed;
    public   boolean flagY;
    public   boolean isReady;
    public   int gold;
    public   int	   bonusValue;
    public   String[]   lines;
    public   int     hoverIndex;
    public   int     lineCount;
    public   boolean   endFlag;
    public   int selectIndex;
    public   Sprite    dialogBox;
    public   int	   cursorIndex;
    public   int entryIndex;
    public   String[]   buttonLabels;
    public   String      guideTitle;
    public   int         itemCount;
    public   int         choiceIndex;
    public   int         colWidth;
   private		int	   guideColor;
   private		int	   animFrame;
   private     int      delayCounter;
   private  final int   cfgA;
   private  final int      cfgB;
   private  final int cfgC;
   private  final int    cfgD;
   private  final int     cfgE;
   private  final int cfgF;
   private  final int cfgG;
   private  int      phase;
   private  int      editMode;
   private  final int cfgH;
   private  final int  cfgI;
   private  final int  cfgJ;
   private     boolean      exitShown;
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
   private        int       pendingState;
     private  String[]    extraLabels;
    private   String      continueText;
    private   String      descText;
    private   String      errorText2;
    private   byte[]      dataBufA;
    private   byte[]      dataBufB;
    private   byte[]      dataBufC;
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
   public  String[] menuLabels;
   public  int     menuIndex;
   public final int     fixedA;
   public  final int    fixedB;
   public  final int  fixedC;
    public final int fixedD;
    public final int fixedE;
    public final int fixedF;
   private int   itemCursor;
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
   private  final     String      labelA;
   private final   String        failText;
   private  final      String   labelC;
   private   boolean flagAd2;
   private   String[]      labels;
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
   private    final   String[]      argNames;
   private final       int         cfgBm;
   private final  int     cfgBn;
   private final  int     cfgBo;
   private final  String[]       argDescs;
   private final  int      actionView;
   private final  int     actionSwap;
   private final  int       actionThree;
   private    boolean   flagAe2;
   private final int    actionTwo;
   private final     int    cfgBt;
   private final  int      cfgBu;
   private final int     cfgBv;
   private final    String[]      detailTabs;
   private        String         lastMessage;
   private    String     highlightLabel;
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
    public   boolean       flagN2;
   private    int  maxQuantity;
    private   final int cfgCe;
   private   final int  cfgCf;   
   private     final     int[][]       gridTable;
    public    boolean     advancePending;
    public      int   hintWidth;
    public      String   logoKey;
    public      String  playerTitle;                 
    private      int     animStep;
    private      boolean     flagAg2;
    public   int extraLevel;
    public    boolean flagS2;
    private     final    int cfgCg;	
    /**
     * Static fields such as midlet, renderer, instance, levelXs and dataStore are assigned here
     * through this, so every construction replaces them for the whole class and the last instance
     * built wins.
     */
    public GameScreen(MIDlet midlet) {
        this.invalidIndex = -3;
        this.defaultMode = 2;
        this.busy = true;
        this.isRunning = true;
        this.backgroundImage = null;
        this.level = 3;
        this.dialog = null;
        this.flipped = false;
        this.coinCount2 = 0;
        this.gemCount3 = 5;
        this.ready = false;
        this.isHidden = false;
        this.active = false;
        this.cursor3 = 0;
        this.message3 = "";
        this.dataOk = true;
        this.bonusCount = -1;
        this.stateSelect = 1;
        this.stateBattle = 2;
        this.stateShop = 3;
        this.stateInventory = 4;
        this.stateQuest = 5;
		this.	   blinkTimer = 1;
        
      this.   maxLevel2 = 5;
        
     	this.    scrollTimer = 0;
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
        this.helpLines = null;
        this.maxItems = 15;
        this.descArray = null;
        this.    background2 = null;
	this.creditLines = new String[]{"明朝末年，恶党横行、", "天下混乱，民间到处烧", "杀抢掠，整个江湖血雨", "腥风......", "其中由【九刀门】【少",
				"林门】【龙虎门】【逍", "遥门】组成的【联合四", "门】不断吞并其他弱小", "门派......", "并且将目标直指【七剑",
				"门】。【七剑门】拥有:", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"是当时武林第一大帮派", "。虽然七剑威力无比，", "但由于【七剑门】掌门", "年老体衰，所以不敌四", "大派连手并遭人暗害。", "【七剑门】同时亦遭四",
				"大派围攻其总舵所在【", "七剑山】。【七剑门】", "的七把神兵利剑和【七", "绝剑谱】于是消失于战", "火之中。从此江湖中盛", "传得七剑者得天下，而", "四大门派则开始四处寻",
    	"找七剑的下落......"};
        this.creditNames = new String[]{"【暴食】", "【贪婪】", "【色欲】", "【懒惰】", "【愤怒】", "【妒忌】",
                "【傲慢】", "【七绝剑谱】"};
        this.animFrame2 = 0;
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
            this.isPressed = false;
            this.  flagY = false;
        this.    isReady = true;
        this.    gold = 0;
				this.bonusValue = 0;
					this.lines = null;
			hoverIndex = 0;
			 lineCount = 0;
			this.	   endFlag = false;
            this.selectIndex = 0;
            this.dialogBox = null;
					this.cursorIndex = -1;
     this.entryIndex = 0;
    			this.buttonLabels = null;
					this.		guideTitle = null;
					itemCount = 0;
		this.	 choiceIndex = 0;
				  colWidth = 0;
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
    editMode = 0;
    cfgH = 5;
    cfgI = 70;
    this.cfgJ = 25;
    this.      exitShown    = true;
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
     pendingState = 1;
    // Entry 0 is the label for no saved memory and entries 1 to 3 name the three slots.
    extraLabels = new String[]{"无回忆", "第壹回忆", "第贰回忆", "第叁回忆"};
    continueText = "储存";
    descText = "读取";
    errorText2 = "游戏暂时没有回忆";
    // Three four-byte buffers, one per save slot, all starting at zero.
    dataBufA = new byte[]{0, 0, 0, 0};
   dataBufB = new byte[]{0, 0, 0, 0};
    dataBufC = new byte[]{0, 0, 0, 0};
      
       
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
   fixedA = 0;
    fixedB = 1;
   fixedC = 2;
    fixedD = 3;
     fixedE = 4;
    fixedF = 5;
      
    itemCursor = 0;
     flagAb2 = false;
   barSegments = 4;
   barWidth = 12;
     barHeight = 30;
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
          
    cfgAy = 2;
   cfgAz = 0;
      
     cfgBa = 1;
   cfgBb = 3;
    actionTexts = new String[][]{{"使用秘籍", "出售秘籍"}, {"使用药品", "出售药品"}, {"立即装备", "出售装备"}};
   taskItemError = "无法使用和出售任务物品";
      
     textB = "物品全体使用成功";
      sellBlockedMessage = "任务物品不允许出售";
   labelA = GameData.nameA;
       failText = GameData.nameB;
 labelC = GameData.nameC;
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
     argNames = new String[]{"装备列表", "技能列表"};
     cfgBm = 0;
      cfgBn = 1;
    cfgBo = 4;
      argDescs = new String[]{"查看装备", "切换装备"};
        actionView = 0;
    actionSwap = 1;
     actionThree = 3;
    flagAe2 = false;
   actionTwo = 2;
    cfgBt = 0;
   cfgBu = 1;
    cfgBv = 2;
     detailTabs = new String[]{"详细信息", "晋级条件", "下级介绍"};
    lastMessage = "开启音乐";
      
     highlightLabel = "关闭音乐";
        confirming    = false;
   flagJ3 = true;
                       
   buyNone = 0;
   buyOne = 1;
    buyTwo = 2;
   buyThree = 3;
   buyFour = 4;
    buyFive = 5;
    buySix = 6;
   buySeven = 7;
   buyLabels = new String[]{"购买", "取消"};
    shopCategories = new String[]{"装备", "药品", "取消"};
     shopTitle = "欢迎光临";
      
   pairLabel = "两";
   buyDetailTabs = new String[]{"详细信息", "购买物品"};
    buyResultMessages = new String[]{"购买成功", "您的银两不足", "该物品数量已满"};
     flagN2 = true;
   maxQuantity = 3;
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
      flagS2 = false;
       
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
        GameScreen.graphics = GameScreen.renderer.graphics;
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
                GameData.refresh();
                KeyInput.poll();
                // Only a key mask of exactly 8192 resumes play. Music is restarted first if it is
                // enabled, and the normal frame branch runs on the next pass.
                if (KeyInput.keyMask == 8192) {
                    if (GameData.musicOn) {
                        GameData.playTrack(GameData.currentTrack);
                    } else {
                        GameData.refresh();
                    }
                    suspended = false;
                }
                // Yields instead of sleeping so the suspended loop stays cheap but still answers
                // the resume key quickly.
                Thread.yield();
            } else {
                if (GameData.musicOn) {
                    GameData.playTrack(GameData.currentTrack);
                } else {
                    GameData.refresh();
                }
                // Each frame gets a 70 ms deadline, which gives at most about 14 frames per
                // second. For example, if updating and flushing take 30 ms, the wait loop below
                // yields for the remaining 40 ms. A frame that runs past 70 ms starts the next one
                // immediately without catching up.
                long timeLeft = System.currentTimeMillis() + 70;
                graphics.setFont(KeyInput.font);
                updateFrame();
                // In state 12 the frame is updated but renderer.flush() is skipped.
                if (score != 12) {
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
     * Switches to a new state. As this method uses them, score holds the current state and
     * difficulty holds the previous one.
     */
    public void changeState(int state) {
        // Asking for state 17 while already in 17 first restores the saved previous state. That
        // state then becomes difficulty below, so leaving 17 and re-entering it does not overwrite
        // the state to return to with 17 itself.
        if (state == 17 && score == 17) {
            score = difficulty;
        }
        // The current state is saved before being replaced. Entering a state twice in a row sets
        // the previous state equal to the current one, except for 17, which is handled above.
        difficulty = score;
        score = state;
        // Every transition restarts the frame counter, including a transition into the same state.
        counter = 0;
        switch (state) {
            case 1:
            case 2:
            case 20:
                // States 1, 2 and 20 show one entry picked at random from GameData.levelList, and
                // that list must not be empty for the index to be valid.
                int index = GameData.randomInt(0, GameData.levelList.length - 1);
                currentText = GameData.levelList[index];
                break;
            case 3:
                // Entering state 3 updates the tile type of every sprite in canvasHost, switches
                // to track 0 and drops levelNames.
                for (int i = 0; i < canvasHost.sprites.length; i++) {
                    canvasHost.sprites[i].updateTileType();
                }
                GameData.playTrack(0);
                levelNames = null;
                break;
            case 9:
                Sprite player = Sprite.player;
                player.x = 0;
                player.y = 0;
                // The player is placed at the origin and given the frame animState % 4, which is 0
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
}
