import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
public class GameScreen implements Runnable {
    public static KeyInput renderer;//显示类
    public static Graphics graphics;//图形类
    public static GameMenu gameMenu;
    private Profile canvasHost;//存档类
    public int bonusValue;
    public Party player;
    public int tick = 0;
    public static boolean flagH = false;
    int level;
    public static int currentSlot = 0;
    public static boolean exitRequested2 = false;
    public boolean flagQ;
    public boolean flagS;
    public int selectedIndex;
    private int bonusValue2;
    public static String upgradeCost = "升级需花费1000元";
    String[] descArray;
    String[] helpLines;

    public static String currentText = "";
    public static SpriteSheet mapData;
    public Sprite dialogBox;
    public static Image background;//背景
    public static Image backButton;//返回按钮

    /**
     * Draws the loading screen with a bar for step index out of total. The image holds two strips
     * stacked vertically: the bottom half is the empty track and the top half is the fill.
     */
    private void drawPercentSlider(int index, int total) {
        graphics.setColor(0x101010); // 深灰色背景
        graphics.fillRect(0, 0, 240, 320);


        prepareBackground();
        // Shift binds looser than plus, so this is the bottom edge of the centred image plus 10;
        // with a 40 px tall image the text sits at y = 190.
        int textY = (320 + imgAd.getHeight() >> 1) + 10;
        if (currentText != null) {
            graphics.setColor(0xFFFFFF);
            drawText(graphics, currentText, 240 >> 1, textY, 18);
        }

        int X = (240 >> 1) - (imgAd.getWidth() >> 1);
        int Y = (320 >> 1) - (imgAd.getHeight() >> 1);
        int imgWidth2 = 0;
        imgWidth2 = imgAd.getWidth();
        imgWidth2 = imgAd.getHeight() / 2;


        imgWidth2 = imgAd.getWidth() * index / total;
        if (index >= total) {
            imgWidth2 = imgAd.getWidth();
        }
        int centerX = (240 - imgAd.getWidth()) >> 1;
        // Only half the image height is centred, because only one strip is drawn at a time.
        int centerY = (320 - imgAd.getHeight() / 2) >> 1;
        drawImageAligned(graphics, imgAd, 0, imgAd.getHeight() / 2, imgAd.getWidth(), imgAd.getHeight() / 2, 0, centerX, centerY, 20);
        // The fill strip is clipped to start 22 px further right for each step past the first;
        // with index 3 it starts 44 px into the bar.
        graphics.setClip(centerX + 22 * (index - 1), centerY, imgAd.getWidth(), imgAd.getHeight() / 2);
        drawImageAligned(graphics, imgAd, 0, 0, imgAd.getWidth(), imgAd.getHeight() / 2, 0, centerX, centerY, 20);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xFFFFFF);
        // The label is (index - 1) * 10, so index 3 shows "20%". Shift binds looser than minus, so
        // x is (240 - text width) / 2, which centres the text.
        graphics.drawString("" + ((index - 1) * 10) + "%", 240
                - graphics.getFont().stringWidth("" + ((index - 1) * 10) + "%")
                >> 1, centerY + imgAd.getHeight() / 2, 0);
    }

    boolean busy;
    boolean isRunning;
    public static int lastCommand = -1;
    public static boolean flagL = false;
    int cursorX2;

    /**
     * Resource "/z" holds a short count followed by that many UTF strings. If reading fails, the
     * trace is printed and labelArray may be null or only partly filled.
     */
    private void loadResourceNames() {
        try {
            DataInputStream str = new DataInputStream("/z".getClass().getResourceAsStream("/z"));
            int alen = str.readShort();
            labelArray = new String[alen];
            for (int i = 0; i < alen; i++) {
                labelArray[i] = str.readUTF();
            }
            str.close();
            str = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One loading step. The bar is drawn before the step runs, so each step appears on screen
     * first. Any exception is printed and swallowed, so later steps still run.
     */
    private void runAction(int index, int list) {
        drawPercentSlider(list, 11);
        try {
            switch (list) {
                case 2:
                    // bonusCount is 0 after resetToMenu (new game) and 1 after enterBattle (load
                    // save).
                    if (bonusCount == 0) {
                        resetGame();
                        for (int i = 0; i < GameData.bossIds.length; i++) {
                            if (level == GameData.bossIds[i]) {
                                eventFlag = true;
                                break;
                            }
                        }
                    } else if (bonusCount == 1) {
                        loadSlot(pendingState);
                        // pendingState 5 is set by the continue path in handleMainInput. It is
                        // consumed once here and then reset to 1.
                        if (pendingState == 5) {
                            pendingState = 1;
                            flagH = false;
                        }
                    }
                    break;
                case 3:
                    canvasHost.clear();
                    canvasHost.save();
                    collectGarbage();
                    break;
                case 1:
                    releaseExtraImages();
                    break;
                case 4:
                    gameMenu.setActive(true);
                    collectGarbage();
                    break;
                case 5:
                    gameMenu.loadMenu("/m", index);
                    collectGarbage();
                    break;
                case 6:
                    gameMenu.setOpen(true);
                    collectGarbage();
                    break;
                case 7:
                    // "/a" is loaded with the current isRunning value before the flag is cleared.
                    // Reversing these two lines would always pass false.
                    canvasHost.load("/a", isRunning);
                    isRunning = false;
                    canvasHost.load("/s", index);
                    collectGarbage();
                    break;
                case 11:
                    changeState(3);
                    loadSceneData();
                    changeState(GameData.stateTable[index]);
                    if (flagF2) {
                        Sprite.player.x = GameData.returnX;
                        Sprite.player.y = GameData.returnY;
                        flagF2 = false;
                    }
                    break;
               case 8:
                    Sprite.player.setFrame(Sprite.player.animState % 8, false);
                    Sprite.player.collisionType = 0;
                    Sprite.mode = 0;
                    break;
               case 9:

                   canvasHost.unload();
                   canvasHost.init();
                   Sprite.player.updateTileType();
                   applySelection();
                   if (bonusCount == 1)//读档
                   {
                       Sprite.player.x = savedFirst;
                       Sprite.player.y = savedSecond;                    
                   }
                   // -1 marks the new-game or load choice as used, so neither branch on bonusCount
                   // runs again until the menu sets it.
                   bonusCount = -1;
                   break ;   
                case 10:
                    // Levels 19 to 29 and level 44 use scene 2. All other levels use scene 0.
                    if ((level >= 19 && level <= 29) || level == 44) {
                        GameData.sceneId = 2;
                    } else {
                        GameData.sceneId = 0;
                    }
                    startLevel();
                    break;

            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }

    }
//按编号排序队伍成员，首位设为当前角色，其余依次跟随
private void applySelection() {
    if (GameData.isSaveValid(canvasHost.data, GameData.saveKey)) {
       return;
    }
    Sprite swap = null;
    short[] arr = new short[player.size];
    GameData.copyArray(((Cursor)(player)).slots, 0, arr, 0, arr.length);
        for (int i = 0; i < player.size - 1; i++) {
            for (int j = i + 1; j < player.size; j++) {
                if (arr[i] > arr[j]) {
                    short tmp = arr[i];
                    arr[i] = arr[j];
                    arr[j] = tmp;
                }
            }
        }
        for (int i = 0; i < arr.length; i++) {
            if (i == 0) {
                Sprite.player = Sprite.playerSpawns[arr[i]];
                swap = Sprite.player;
            }
            else {
                Sprite.playerSpawns[arr[i]].followTarget(swap);
                swap = Sprite.playerSpawns[arr[i]];          
            }          
            swap.active = true;
        }
        Sprite.player.target = null;
     // cardList follows the party's member order, not the sorted slot order.
     cardList = new Hero[player.size];
     for (int i = 0; i < player.size; i++) {
            cardList[i] = (Hero) ((Cursor)(player)).members[i];
     }

}
/**
 * newIndex becomes the controlled sprite. oldIndex is set to follow it and is then deactivated.
 */
private void restoreSelection(int oldIndex, int newIndex) {
    if (GameData.isSaveValid(canvasHost.data, GameData.saveKey)) {
       return;
    }
    Sprite swap = null;
    short[] arr = new short[player.size];
    GameData.copyArray(((Cursor)(player)).slots, 0, arr, 0, arr.length);
            Sprite.player = Sprite.playerSpawns[newIndex];
            swap = Sprite.player; 
            Sprite.playerSpawns[oldIndex].followTarget(swap);
            
            Sprite.playerSpawns[oldIndex].active = false;
            Sprite.player.target = null;
        cardList = new Hero[player.size];
        for (int i = 0; i < player.size; i++) {
            cardList[i] = (Hero) ((Cursor)(player)).members[i];
        }
}
/**
 * Like applySelection, but the sorted entry at currentSlot leads, and the others follow in a chain
 * that skips it. currentSlot must be below player.size. Example: sorted {0,2,3} with currentSlot 1
 * gives leader 2, then 0 follows 2, then 3 follows 0.
 */
private void sortAndApplySelection() {
    if (GameData.isSaveValid(canvasHost.data, GameData.saveKey)) {
       return;
    }
    Sprite swap = null;
    short[] arr = new short[player.size];
    GameData.copyArray(((Cursor)(player)).slots, 0, arr, 0, arr.length);
        for (int i = 0; i < player.size - 1; i++) {
            for (int j = i + 1; j < player.size; j++) {
                if (arr[i] > arr[j]) {
                    short tmp = arr[i];
                    arr[i] = arr[j];
                    arr[j] = tmp;
                }
            }
        }   
        Sprite.player = Sprite.playerSpawns[arr[currentSlot]];
        swap = Sprite.player;
        swap.active = true;
        for (int i = 0; i < arr.length; i++) {
           if (i != currentSlot) {
                Sprite.playerSpawns[arr[i]].followTarget(swap);
                swap = Sprite.playerSpawns[arr[i]];          
            }          
            swap.active = true;
        }
        Sprite.player.target = null;
     cardList = new Hero[player.size];
     for (int i = 0; i < player.size; i++) {
            cardList[i] = (Hero) ((Cursor)(player)).members[i];
     }

}


    /**
     * The 200 ms pause gives the collector time between loading steps. An InterruptedException
     * goes to runAction's catch block.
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

    public int cursorX;
    public int savedFirst;//读档时恢复的角色X坐标
    public int savedSecond;//读档时恢复的角色Y坐标
    public static int idleTimer = 0;
    private int blinkTimer;
    private int scrollTimer;
    private int bonusCount;
    public static boolean eventFlag = false;
    int windowWidth;
    public static final byte SEQUENCE_FALLBACK_ROLE_ORDER_2[] = new byte[]{0,1,2,3,4};
    public static boolean darkened = false;
    public static Image imgAa;
    public static Image imgAd;//载入进度条
    private static Hero[] cardList;

    /**
     * Prepares a new game. bonusCount 0 selects the reset branch of runAction.
     */
    private void resetToMenu() {
        bonusCount = 0;
        changeState(2);
        descArray = null;
        helpLines = null;
        darkened = false;
        jadeCount = 0;
        flagM3 = true;
    }

    /**
     * Prepares loading a save. bonusCount 1 selects the load branch and restores
     * savedFirst/savedSecond.
     */
    private void enterBattle() {
        bonusCount = 1;
        changeState(2);
        dialogBox = null;
        mapData = null;
        descArray = null;
        helpLines = null;
    }

    public int itemCount2;
    public static boolean flagF2 = false;
    public static boolean exitRequested = false;
    private int pendingState;

    private void updateMenu() {
        switch (bonusValue2) {//不同值对应的菜单功能
            case 1:
                openGameScreen();//主菜单，检测是否确定了操作
               break;
            case 2:
                handleMainInput();//按钮输入，来确定更多菜单
                break;
            case 3:
                updateScroll();
                break;
            case 4:
                updateWait();
                break;
            case 5:
                updateStart();
                break;
            default:
                break;
        }
    }

    private void renderMenu(Graphics g) {
        switch (bonusValue2) {//不同值对应的菜单功能
            case 1:
                drawTitleScreen(g);//主菜单的图像显示
                break;
            case 2:
                drawGameScreen(g);//外部游戏界面显示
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

  public static int offsetY = 50;
  public static int cursor = 0;
  public static int listMode = 0;
  public static int dialogMode = 0;
  public static int cellSize = 3;
  String labelArray[];
    public static short jadeCount = 0;
    public static boolean flagM3 = true;

  private int menuCursor;
  public static Image frame;
    private Image background2;
    public static final short SEQUENCE_FALLBACK_CURSOR_FRAMES[] = new short[]{0,1,2,3,4};

    private void setMenuState(int state) {
        bonusValue2 = state;
        loadMenuText(state);
    }

    /**
     * When the text fits in 8 lines or fewer, the limit stays 15 and the text does not scroll.
     * Otherwise the limit is -(lines - 2) * 30; with 12 lines that is -300. Scrolling always
     * restarts at the 15 px top margin.
     */
    private void loadMenuText(int state) {
        String iz;
        
        switch (state) {
            case 3:
               if (descArray == null) {
                    iz = "【操作说明】|方向键上（或2键）：菜单指令向上/角色向上移动|"
                            + "方向键下（或8键）：菜单指令向下/角色向下移动|方向键左（或4键）：菜单指令向左/角色向左移动|"
                            + "方向键右（或6键）：菜单指令向右/角色向右移动|方向键中（或5键）：确定/对话/开启宝箱|"
                            + "1键：角色变身|3键：剧情提示|左软键：确定/游戏中调出角色属性菜单|右软键：返回/打开随身商店";
                    descArray = GameData.wrapText(iz, 210);
                }
                if ((descArray.length - 8) <= 0) {
                    scrollLimit = 15;
                } else {
                    scrollLimit = -(descArray.length - 2) * 30;
                }
                scrollOffset = 15;
                break;
            case 4:
                 iz = "《七剑天下》|　|示例游戏工作室|　|客服电话|　|000-00000000";
                if (helpLines == null) {
                    helpLines = GameData.wrapText(iz, 210);
                }
                if ((helpLines.length - 8) <= 0) {
                    scrollLimit = 15;
                } else {
                    scrollLimit = -(helpLines.length - 2) * 30;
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
    private void openGameScreen() {
        boolean bw = KeyInput.wasTapped();
        if (bw){
            if (mapData == null) {
                try {
                    mapData = new SpriteSheet("/us_28", 0, true);
                } catch (Exception exp) {System.out.println("加载LOAD错误");}
                dialogBox = new Sprite();
                dialogBox.active = false;
                dialogBox.sheet = mapData;
                mapData = dialogBox.sheet;
            }
            dialogBox.setFrame(1, true);
            dialogBox.prevX = (100);
            dialogBox.x = (100);
            dialogBox.prevY = (100);
            dialogBox.y = (100);
            setMenuState(2);
        }
    }

    private void drawTitleScreen(Graphics g) {
        int extraImageCounter = 0;     
        int blinkCounter = 0;
        int topY2 = 200;//图片Y的坐标
        int bottomY2 = 80+40;
        drawImageAligned(g, background, 0, 0, background.getWidth(), background.getHeight(), 0, 0, 0, 20);
        pushClip(g, 0, 0, 240, 320);

        GameData.tickBackdrop();
        g.setColor(0xffffff);
        // The wave lines are drawn only on every fifth frame.
        scrollTimer++;
        if (scrollTimer >= 5) {
    		for(int i=0;i<GameData.waveOffsets.length-1;i++){
    			g.drawLine(GameData.waveOffsets[i], 10+i, GameData.waveOffsets[i+1],10+i);
    		}
            scrollTimer = 0;
        }
        GameData.drawZoomedBackdrop(g, background, false, 0.4f, 0, topY2, 240, bottomY2, 0, topY2);
        
        popClip(g);
        drawImageAligned(g, frame, 0, 0, frame.getWidth(), frame.getHeight(), 0, 80 + 40, 0, 20);
        drawImageAligned(g, imgAa, 0, 0, imgAa.getWidth(), imgAa.getHeight(), 0, blinkCounter, extraImageCounter + 130, 20);
 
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
                dialogBox.setFrame(0, true);
                idleTimer = 0;
                menuCursor--;
                // The cursor stays between 0 and 4, and never wraps around.
                menuCursor = clamp(menuCursor, 0, 4);
                break;
            }
            if (KeyInput.isHeld(4)) {//下
                dialogBox.setFrame(0, true);
                idleTimer = 0;
                menuCursor++;
                menuCursor = clamp(menuCursor, 0, 4);
                break;
            }
            if (KeyInput.confirmPressed()) {
                // The action is looked up from the end of the table. With the {0,...,4} table,
                // cursor 4 gives action 0 (restart) and cursor 0 gives action 4 (state 5).
                switch (SEQUENCE_FALLBACK_ROLE_ORDER_2[4 - menuCursor]) {
                    case 0:
                         resetToMenu();//重新开始游戏
                        loadSlot(6);
                        loadSlot(7);
                         dialogBox = null;
                        mapData = null;
                        break;

                    case 1:
                        exitRequested = false;
                        loadSlot(6);
                        loadSlot(7);
                        loadSlot(8);
                        loadSlot(4);
                        // Without flagH the game goes to state 21. With it, the load path through
                        // enterBattle is taken, and pendingState 5 is marked for runAction.
                        if (!flagH) {
                           changeState(21);
                        }else{pendingState = 5;  flagH = false; enterBattle(); }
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
                                flushAudio();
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

    private void drawGameScreen(Graphics g) {
        int extraImageCounter = 0;
        int blinkCounter = 0;
        int topY2 = 200;
        int bottomY2 = 80+40;
        drawImageAligned(g, background, 0, 0, background.getWidth(), background.getHeight(), 0, 0, 0, 20);
        pushClip(g, 0, 0, 240, 320);

        GameData.tickBackdrop();
        g.setColor(0xffffff);
        scrollTimer++;
        if (scrollTimer >= 5) {
    		for (int i = 0; i < GameData.waveOffsets.length - 1; i++) {
                g.drawLine(GameData.waveOffsets[i], 10 + i, GameData.waveOffsets[i + 1], 10 + i);
    		}
            scrollTimer = 0;
        }
        GameData.drawZoomedBackdrop(g, background, false, 0.4f, 0, topY2, 240, bottomY2, 0, topY2);

        popClip(g);
        drawImageAligned(g, frame, 0, 0, frame.getWidth(), frame.getHeight(), 0, 80 + 40, 0, 20);
        drawImageAligned(g, imgAa, 0, 0, imgAa.getWidth(), imgAa.getHeight(), 0, blinkCounter, extraImageCounter + 130, 20);
 
        int x = 2*16;
        int y = 3*16+8;
        dialogBox.advanceFrame();
        dialogBox.render(renderer, x+35, y+210);
       // After a key press the cursor shows frame 0 for three frames, then switches to the frame
       // for the selected item.
       if (idleTimer < 3) {
            idleTimer++;
        } else {
            dialogBox.setFrame(SEQUENCE_FALLBACK_CURSOR_FRAMES[4 - menuCursor]+1, true);
        }
    }
    
    private void updateStart(){
        flushAudio();
    }

    private void drawBlank(Graphics g) {
    }

   /**
    * Either soft key leaves the info screen and returns to the main menu.
    */
   private void updateWait() {
       if (KeyInput.confirmPressed() || KeyInput.cancelPressed()) {
            setMenuState(2);
        }
    }

    private void drawInfo(Graphics g) {
        g.setColor(0xffffff);
        for (int i = 0; i < helpLines.length; i++) {
            drawText(g, helpLines[i], 240 >> 1, 25 + i * 22, 18);
        }
        if (!KeyInput.flipped) {
            // Anchor 40 is RIGHT|BOTTOM and 36 is LEFT|BOTTOM. When the keys are flipped, the back
            // button moves to the other bottom corner.
            drawImageAligned(g, backButton, 0, 0, backButton.getWidth(), backButton.getHeight(), 0, 235, 315, 40);
        } else {
            drawImageAligned(g, backButton, 0, 0, backButton.getWidth(), backButton.getHeight(), 0, 5, 315, 36);
        }
    }

    private int scrollOffset;
    private int scrollLimit;
    private void updateScroll() {
        if (KeyInput.confirmPressed() || KeyInput.cancelPressed()) {
            setMenuState(2);
        }
        // Held keys scroll 17 px per frame. The result is then kept between scrollLimit and 15.
        if (KeyInput.upPressed() || KeyInput.upHeld()) {
            scrollOffset -= 17;
           }
        if (KeyInput.downPressed()|| KeyInput.downHeld()) {//下
            scrollOffset += 17;
        }
        scrollOffset = GameData.clampInt(scrollOffset, scrollLimit, 15);
   }

    private void drawHelp(Graphics g) {
        if (descArray == null) {
            String iz = "【操作说明】|方向键上（或2键）：菜单指令向上/角色向上移动|"
                    + "方向键下（或8键）：菜单指令向下/角色向下移动|方向键左（或4键）：菜单指令向左/角色向左移动|"
                    + "方向键右（或6键）：菜单指令向右/角色向右移动|方向键中（或5键）：确定/对话/开启宝箱|"
                    + "1键：角色变身|3键：剧情提示|左软键：确定/游戏中调出角色属性菜单|右软键：返回/打开随身商店";
 
            descArray = GameData.wrapText(iz, 210);
        }
        g.setColor(0xffffff);
        // The bottom 25 px are left out of the clip so the text does not cover the back button.
        pushClip(g, 0, 0, 240, 320 - 25);
        // 只绘制处于可见范围内的行
        for (int i = 0; i < descArray.length; i++) {
            // A line is drawn only when its top lies between -64 and 320. Lines are 32 px apart.
            if (scrollOffset + i * 32 + 32 + 32 >= 0 && scrollOffset + i * 32 <= 320) {
                drawText(g, descArray[i], 15, scrollOffset + i * 32, 20);
            }
        }
        popClip(g);
        if (!KeyInput.flipped) {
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
        if (background2 == null) {
            background2 = GameData.loadImage("/us_34.bins");
        }
        renderer.buffer.setColor(0x000000);
        renderer.buffer.fillRect(0, 0, 240, 320);
        renderer.buffer.setColor(0xffffff);
        drawText(renderer.buffer, "是否开启音乐?", 240 >> 1, 320 >> 1, 3);
        if (!KeyInput.flipped) {
            renderer.buffer.setClip(0, 320 - background2.getHeight(), background2.getWidth() / 2, background2.getHeight());
            drawImageAligned(renderer.buffer, background2, 0, 0, background2.getWidth(), background2.getHeight(), 0, 0, 320, 36);
            renderer.buffer.setClip(240 - background2.getWidth() / 2, 320 - background2.getHeight(), background2.getWidth() / 2, background2.getHeight());
            drawImageAligned(renderer.buffer, background2, 0, 0, background2.getWidth(), background2.getHeight(), 0, 240, 320, 40);
        } else {
            renderer.buffer.setClip(0, 320 - background2.getHeight(), background2.getWidth() / 2, background2.getHeight());
            drawImageAligned(renderer.buffer, background2, 0, 0, background2.getWidth(), background2.getHeight(), 0, 0+background2.getWidth()/2, 320, 40);
            renderer.buffer.setClip(240 - background2.getWidth() / 2, 320 - background2.getHeight(), background2.getWidth() / 2, background2.getHeight());
            drawImageAligned(renderer.buffer, background2, 0, 0, background2.getWidth(), background2.getHeight(), 0, 240-background2.getWidth()/2, 320, 36);
            
        }
        boolean pressed = KeyInput.confirmPressed() || KeyInput.cancelPressed();
        if (pressed) {
            // Cancel turns sound off and confirm turns it on. Either choice then moves on to state
            // 6 with scene 3.
            if (KeyInput.cancelPressed()){
               GameData.soundOn = false;
            } else {
               GameData.soundOn = true;
            }
            changeState(6);
            GameData.sceneId = 3;
        }
        // Other screens draw assuming a full-screen clip, so the clip is restored here.
        renderer.buffer.setClip(0, 0, 240, 320);
     }
}
