import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Overlay controller for a fixed 240x320 screen. The static cursor selects the overlay state; 0 is
 * the idle state, and most states set it back to 0 when they finish.
 */
public class GameScreen implements Runnable {
  public static String upgradePriceText = "升级需花费1000元";

  public static KeyInput renderer;

  public static Graphics graphics;

  public static Menu gameMenu;

  private Profile canvasHost;

  public int itemCount2;

  private Animation[] itemSlots;

  public Group player;

  private BattleScreen playerData;

  private GoodsDef[] effectList;

  private Dialog[] buttonArray;

  public int pageIndex = 0;

  public static MessageTarget dataStore;

  public static short gemCount2 = 0;

  private static int counter = 0;

  public static boolean globalFlag = false;

  public static String currentText = "";

  int level;

  Context dialog;

  public static boolean optionFlag = false;

  public int itemCount;

  private int colWidth;

  public int cursorX;

  public static String[] dataFiles = new String[] { "/us_zddt1.bins", "/us_zddt2.bins", "/us_zddt3.bins" };

  public String dataFileName;

  public static int lastCommand = -1;

  private boolean clearBackground;

  private static int gridCols = 11;

  private static int gridRows = 2;

  private static int bottomRowCount = 3;

  public static int cursor = 0;

  public int cellSize;

  public boolean isPressed;

  public static int delay = 0;

  public boolean fadeInDone;

  public boolean isReady;

  public int gold;

  public String[] lines;

  public int choiceIndex3;

  public int hoverIndex;

  public static int fillColor;

  public static int cellWidth = 0;

  public static int cellHeight = 0;

  public static int colorIndexA = 3;

  public static int colorIndexB = 3;

  public static int cursorCol = 5;

  public boolean endFlag;

  public static short[] pendingArgs;

  public static boolean smsPending = false;

  public int textOffset;

  public Sprite dialogBox;

  public static int cursorRow = 0;

  public static int panLimitY = 0;

  public static int fadeStep = 0;

  public static String pathText = null;

  public static Image bgTile = null;

  public static int lastKey = 0;

  public int cursorIndex;

  public String[] noticeLines;

  public int noticeDuration;

  public int choiceIndex;

  public int resultSlot;

  private int animFrame;

  private String[] menuItems2;

  private boolean advancePending;

  public Image image;

  public static int imageIndex;

  private int delayCounter;

  private String message4;

  private int messageDuration;

  public static boolean endingTriggered = false;

  public static boolean simpleTextMode = false;

  private int menuSel;

  public static boolean smsEnabled = true;

  public int choiceIndex2;

  public boolean showSpawnIcon;

  public static boolean blockInput = false;

  public static Image panelImage;

  public static int appVersion = 1;

  public static int helpMode = 0;

  // Per-frame update and drawing for the current overlay state.
  private void updateState() {
    // Idle and state 27 are handled before the switch, so the switch has no case 0 or 27.
    if (cursor == 0) {
      gameMenu.update(true);

      if (!this.isPressed) {
        render(false);
      }

      GameConfig.refresh();
    }
    if (cursor == 27) {
      drawOptionList(graphics, this.menuItems2, this.menuSel);

      updateSlotMenu();
    }

    switch (cursor) {
      case 29:
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16777215);
        pushClip(graphics, 0, 0, 240, 320);
        for (int i = 0; i < this.lines.length; i++) {
          // Line i's top is colWidth + i * 24. A line is drawn only while its top lies between -48
          // and 320. With colWidth -60, line 0 is skipped because -60 + 48 < 0.
          if (this.colWidth + i * 24 + 24 + 24 >= 0 && this.colWidth + i * 24 <= 320)
            drawText(graphics, this.lines[i], 15, this.colWidth + i * 24, 20);
        }
        popClip(graphics);
        // The text moves up hoverIndex pixels per frame. This credits state never ends on its own;
        // only the right soft key leaves it.
        this.colWidth -= this.hoverIndex;
        if (KeyInput.rightSoftKeyPressed()) {
          gameMenu.needsRefresh = true;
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
          if (this.colWidth + i * 24 + 24 + 24 >= 0 && this.colWidth + i * 24 <= 320)
            drawText(graphics, this.lines[i], 15, this.colWidth + i * 24, 20);
        }
        popClip(graphics);
        // After the loop, i equals lines.length, so this fires once the last line has scrolled
        // past the top. With 10 lines that is colWidth <= -240.
        if (this.colWidth + i * 24 <= 0) {
          gameMenu.needsRefresh = true;
          cursor = 0;
        }
        this.colWidth -= this.hoverIndex;
        break;
      }

      case 22:
        gameMenu.update(true);
        render(false);
        this.gold--;
        // Leaving before drawing means a bar of height zero or below is never filled.
        if (this.gold <= 0) {
          cursor = 0; break;
        }
        graphics.setColor(0);
        // Letterbox bars are 2 px (gridRows) of top bar and 3 px (bottomRowCount) of bottom bar
        // per unit of gold. At gold 40, the top bar is 80 px and the bottom bar covers y 200 to
        // 320.
        graphics.fillRect(0, 0, 240, this.gold * gridRows);
        graphics.fillRect(0, 320 - this.gold * bottomRowCount, 240, this.gold * bottomRowCount);
        break;

      case 21:
        gameMenu.update(true);
        render(false);
        this.gold++;
        // Closing ends when the bars reach cellSize units. It marks the fade-in as done and clears
        // isReady.
        if (this.gold >= this.cellSize) {
          cursor = 0;
          this.fadeInDone = true;
          this.isReady = false;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, this.gold * gridRows);
        graphics.fillRect(0, 320 - this.gold * bottomRowCount, 240, this.gold * bottomRowCount);
        break;

      case 19:
        graphics.setColor(fillColor);
        if (this.gold > 0) {
          // Flash effect: even counts fill with fillColor and odd counts redraw the scene.
          // Starting at gold 4, the frames are fill, scene, fill, scene, then exit.
          if (this.gold % 2 == 0) {
            graphics.fillRect(0, 0, 240, 320);
          } else {
            render(false);
          }
        } else {
          cursor = 0;
        }
        this.gold--;
        break;

      case 4: {
        if (!this.isPressed) {
          gameMenu.update(true);
          render(true);
        } else {
          graphics.setColor(0);
          graphics.fillRect(0, 0, 240, 320);
        }
        // inRange is captured before updateList(). The icon needs both this and the bounds check
        // made again after the call.
        boolean inRange = this.cursorIndex < Sprite.spawnSlots.length;
        updateList();

        if (this.showSpawnIcon && inRange && !blockInput && this.cursorIndex < Sprite.spawnSlots.length &&
          Sprite.spawnSlots[this.cursorIndex] != null) {
          graphics.setClip(0, 0, 240, 320);
          Sprite.spawnSlots[this.cursorIndex].sheet.drawFrame(renderer, 187, 267, false, false, this.animFrame);
        }
        break;
      }

      case 3:
        if (!this.isPressed) {
          gameMenu.update(true);
          render(true);
        } else {
          graphics.setColor(0);
          graphics.fillRect(0, 0, 240, 320);
        }
        // The soft key only changes cursor. If delayCounter is still positive, the message is
        // drawn once more in this frame.
        if (this.advancePending && KeyInput.leftSoftKeyPressed()) {
          cursor = 0;
        }

        if (this.delayCounter > 0) {
          drawMessage(graphics, this.message4, this.messageDuration);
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
        gameMenu.update(true);
        render(true);
        break;
      case 6:
        gameMenu.update(true);
        render(false);
        delay--;

        if (delay <= 0) {
          this.canvasHost.map.busy = false;
          cursor = 0;
        }
        break;

      case 7:
        gameMenu.update(true);
        render(false);
        drawScrollingText(this.menuItems2);
        if (KeyInput.leftSoftKeyPressed()) {
          GameConfig.flags[this.choiceIndex] = 0;
          cursor = 0;
        }
        if (KeyInput.rightSoftKeyPressed()) {
          GameConfig.flags[this.choiceIndex] = 1;
          cursor = 0;
        }
        break;

      case 14:
        gameMenu.update(true);
        render(false);
        drawScrollingText(this.menuItems2);
        if (KeyInput.leftSoftKeyPressed()) {
          GameConfig.flags[this.choiceIndex] = 0;
          cursor = 0;
        }
        if (KeyInput.rightSoftKeyPressed()) {
          GameConfig.flags[this.choiceIndex] = 1;
          cursor = 0;
        }
        break;

      case 25:
        gameMenu.update(true);
        render(false);
        drawMessageBox(this.menuItems2);
        if (KeyInput.leftSoftKeyPressed()) {
          GameConfig.flags[this.choiceIndex] = 0;
          cursor = 0;
        }
        if (KeyInput.rightSoftKeyPressed()) {
          GameConfig.flags[this.choiceIndex] = 1;
          cursor = 0;
        }
        break;

      case 13:
        if (counter >= this.noticeDuration) {
          gameMenu.needsRefresh = true;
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
        gameMenu.update(true);
        render(true);
        this.dialogBox.advanceFrame();
        this.dialogBox.drawAt(renderer, gameMenu.cameraX, gameMenu.cameraY);
        delay--;

        if (delay <= 0) {
          runCommand(50, new short[] { (short)this.itemCount2 });
        }
        break;

      case 15:
        gameMenu.update(true);
        render(true);
        delay--;

        if (delay <= 0) {
          cursor = 0;
          Sprite.goal.active = false;
          break;
        }
        if (!Sprite.goal.active) {
          enterScene();
        }
        break;

      case 30:
        gameMenu.update(true);
        render(true);
        delay--;

        if (delay <= 0) {
          cursor = 0;
          Sprite.goal.active = false;
        }
        break;
      case 23:
        gameMenu.update(true);
        render(true);
        delay--;

        if (delay <= 0) {
          runCommand(50, new short[] { (short)this.itemCount2 });
        }
        break;

      case 11:
        gameMenu.update(true);
        render(false);
        graphics.setColor(0);
        // 41 x 54 cells at a 6 px pitch cover 246 x 324, slightly more than the screen, so the
        // edges are filled too.
        for (int row = 0; row <= 53; row++) {
          for (int col = 0; col <= 40; col++) {
            graphics.fillRect(col * 6 + colorIndexA, row * 6 + colorIndexB, cellWidth, cellHeight);
          }
        }
        if (cellWidth < 6) {
          // Each square grows by 2 while its origin moves back 1, so it stays centred on its cell.
          // From width 0 and offset 3, it reaches width 6 and offset 0 in three frames.
          cellWidth += 2; cellHeight += 2;
          colorIndexA--; colorIndexB--;
        } else {
          cursor = 0;
          // isPressed makes states 3 and 4 paint black instead of the scene until state 12 clears
          // it.
          this.isPressed = true;
          this.clearBackground = true;
        }
        this.cellSize = 0;
        break;
      case 12:
        gameMenu.update(true);
        // The first frame of the reveal only clears isPressed. The squares start shrinking on the
        // next frame.
        if (this.isPressed) {
          this.isPressed = false; break;
        }
        render(false);
        for (int row = 0; row <= 53; row++) {
          for (int col = 0; col <= 40; col++) {
            graphics.fillRect(col * 6 + colorIndexA, row * 6 + colorIndexB, cellWidth, cellHeight);
          }
        }
        if (cellWidth > 0) {
          cellWidth -= 2; cellHeight -= 2;
          colorIndexA++; colorIndexB++;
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
            currentText = GameData.tips[GameData.randomInt(0, GameData.tips.length - 1)];
          }
          // The slider runs over steps 1 to 7 only. Steps 8 and 9 draw nothing here.
          drawPercentSlider(this.delayCounter, 7);
        }
        switch (this.delayCounter) {
          case 1:
            GameData.setMode(1);
            GameData.mode = 1;
            break;

          case 2:
            this.dialog = new Context(this.pageIndex);

            Animation.instances = loadRecords(GameData.collectIds(((Cursor)this.dialog).recordIds, true));
            break;

          case 3:
            for (int i = 0; i < ((Cursor)this.dialog).recordIds.length; i++) {
              ((Cursor)this.dialog).records[i] = (Animation)Animation.instances[((Cursor)this.dialog).recordIds[i]].copy();
            }
            break;

          case 5:
            this.playerData = new BattleScreen(this, this.player, this.dialog, 4, 0, 0, false, this.itemSlots, this.buttonArray, this.effectList);

            // stageMaps values are 1-based and must be 1 to 3 to index dataFiles.
            this.dataFileName = dataFiles[GameData.stageMaps[this.level] - 1];

            lastCommand = GameData.stageMaps[this.level] - 1;
            this.playerData.sceneImage = GameData.loadScene(0, this.dataFileName);

            // Retry is off for an already cleared page during setup, and step 8 turns it back on
            // after the battle.
            if (GameData.isCleared(this.pageIndex, GameData.clearedStages)) {
              BattleScreen.canRetry = false;
            } else {
              BattleScreen.canRetry = true;
            }
            break;

          case 6:
            this.playerData.prepare();
            this.playerData.loadImages();
            break;
          case 7:
            this.playerData.release();
            break;

          case 8:
            prepareBattle();
            this.playerData.runLoop();
            BattleScreen.canRetry = true;
            break;

          case 9:
            // The cast keeps only the low 8 bits of battleResult.
            GameConfig.flags[this.resultSlot] = (byte)this.playerData.battleResult;

            this.playerData = null;
            this.dialog = null;

            GameData.setMode(0);
            GameData.mode = 0;

            BattleScreen.cutsceneSheetA = null;
            BattleScreen.cutsceneSheetB = null;

            BattleScreen.cutsceneFrameA = 0;
            BattleScreen.cutsceneFrameB = 0;

            cursor = 0;
            break;
        }

        break;

      case 31:
        gameMenu.update(true);
        render(false);

        // Three phases: 0 opens the bars, 1 scrolls the text, 2 closes the bars. bgTile is loaded
        // once in phase 0, when the bars are fully open, so phase 1 can draw it.
        switch (lastKey) {
          case 0:
            this.gold += fadeStep;
            if (this.gold >= this.cellSize)
            {
              lastKey = 1;
              if (bgTile == null) {
                bgTile = GameData.loadImage(new StringBuffer().append("/").append(pathText).append(".bins").toString());
              }
            }
            graphics.setColor(0);

            graphics.fillRect(0, 0, 240, this.gold * gridRows);

            graphics.fillRect(0, 320 - this.gold * bottomRowCount, 240, this.gold * bottomRowCount);
            break;

          case 1: {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, this.gold * gridRows);

            graphics.fillRect(0, 320 - this.gold * bottomRowCount, 240, this.gold * bottomRowCount);
            graphics.setColor(16777215);

            // Text is clipped to the top band: 320 / 11 = 29 in integer division, times 2 = 58,
            // minus 5 = 53 px.
            graphics.setClip(0, 0, 240, 320 / gridCols * gridRows - 5);
            int i;
            for (i = 0; i < this.lines.length; i++) {
              if (this.colWidth + i * 24 + 24 + 24 >= 0 && this.colWidth + i * 24 <= 320)
                drawText(graphics, this.lines[i], 15, this.colWidth + i * 24, 20);
            }
            graphics.setClip(0, 0, 240, 320);

            // Anchor 36 is BOTTOM | LEFT. The image sits flush right with its bottom on the top
            // edge of the bottom bar.
            graphics.drawImage(bgTile, 240 - bgTile.getWidth(), 320 - this.gold * bottomRowCount, 36);

            this.colWidth -= this.hoverIndex;
            if (this.colWidth + i * 24 <= 0) {
              lastKey = 2;
            }
            // Any key skips the rest of the text and starts closing.
            if (KeyInput.pressedKeys != 0) {
              lastKey = 2;
            }

            // Shift binds looser than minus, so this is (240 - width) / 2, which centres the
            // label.
            graphics.drawString("按任意键跳过", (240 - graphics.getFont().stringWidth("按任意键跳过") >> 1), 320 - graphics.getFont().getHeight() - 10, 0);
            break;
          }

          case 2:
            this.gold -= fadeStep;
            if (this.gold <= 0)
            {
              if (bgTile != null) {
                bgTile = null;
              }
              cursor = 0;
              break;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, this.gold * gridRows);
            graphics.fillRect(0, 320 - this.gold * bottomRowCount, 240, this.gold * bottomRowCount);
            break;
        }

        break;

      case 32:
        this.canvasHost.map.update(false);
        render(true);

        // Camera pan: 0 up, 1 right, 2 down, 3 left, looping by cursorRow px per frame until the
        // text ends or a key is pressed. 5 opens the bars, 6 closes them, 7 finishes. The sequence
        // starts at 5, and case 7 leaves cursorCol at 7.
        switch (cursorCol) {
          case 0:
            if (gameMenu.cameraY > 0) {
              gameMenu.cameraY -= cursorRow; break;
            }
            cursorCol = 1;
            break;

          case 1:
            // Panning right stops once the view's right edge reaches the map width, mapColumns *
            // tileWidth.
            if (gameMenu.cameraX + 240 < gameMenu.mapColumns * gameMenu.tileWidth) {
              gameMenu.cameraX += cursorRow; break;
            }
            cursorCol = 2;
            break;

          case 2:
            if (gameMenu.cameraY < panLimitY) {
              gameMenu.cameraY += cursorRow; break;
            }
            cursorCol = 3;
            break;
          case 3:
            if (gameMenu.cameraX > 0) {
              gameMenu.cameraX -= cursorRow; break;
            }
            cursorCol = 0;
            break;

          case 5:
            this.gold += fadeStep;
            if (this.gold >= this.cellSize) {
              cursorCol = 0;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, this.gold * gridRows);
            graphics.fillRect(0, 320 - this.gold * bottomRowCount, 240, this.gold * bottomRowCount);
            break;
          case 6:
            this.gold -= fadeStep;
            if (this.gold <= 0) {
              cursorCol = 7;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, this.gold * gridRows);
            graphics.fillRect(0, 320 - this.gold * bottomRowCount, 240, this.gold * bottomRowCount);
            break;
          case 7:
            cursor = 0;
            Menu.panDone = true;
            break;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, this.gold * gridRows);
        graphics.fillRect(0, 320 - this.gold * bottomRowCount, 240, this.gold * bottomRowCount);

        // The caption shows only during panning. When it ends, the bars close.
        if (cursorCol < 5) {
          graphics.setColor(16777215);
          graphics.setClip(0, 0, 240, 320 / gridCols * gridRows - 5);
          int i;
          for (i = 0; i < this.lines.length; i++) {
            if (this.colWidth + i * 24 + 24 + 24 >= 0 && this.colWidth + i * 24 <= 320)
              drawText(graphics, this.lines[i], 15, this.colWidth + i * 24, 20);
          }
          this.colWidth -= this.hoverIndex;
          if (this.colWidth + i * 24 <= 0) {
            cursorCol = 6;
          }
          if (KeyInput.pressedKeys != 0) {
            cursorCol = 6;
          }
          graphics.setClip(0, 0, 240, 320);
          graphics.drawString("按任意键跳过", (240 - graphics.getFont().stringWidth("按任意键跳过") >> 1), 320 - graphics.getFont().getHeight() - 10, 0);
        }
        break;

      case 33:
        this.endFlag = true;
        endingTriggered = true;
        changeState(21);
        cursor = 0;
        break;
      case 35:
        drawImageAligned(graphics, this.image, 0, 0, this.image.getWidth(), this.image.getHeight(), 0, 0, 0, 20);
        delay--;
        // The skip label appears once delay falls below three quarters of imageIndex. With
        // imageIndex 40, that is delay < 30.
        if (delay < imageIndex - imageIndex / 4) {
          drawText(graphics, "跳过", 240 - graphics.getFont().stringWidth("跳过") - 2, 320 - graphics.getFont().getHeight() - 2, 0);
          if (KeyInput.rightSoftKeyPressed()) {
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
            if (GameData.smsProgress[6] == 0 && KeyInput.leftSoftKeyPressed()) {
              if (GameData.sendSms("07", dataStore, 6)) {
                smsPending = false;
                boolean sent = true;
                if (sent) {
                  gemCount2 = pendingArgs[1];
                  GameConfig.flags[pendingArgs[0]] = (byte)pendingArgs[1];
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
            if (GameData.smsProgress[6] == 1 && KeyInput.leftSoftKeyPressed()) {
              if (GameData.sendSms("07", dataStore, 6)) {
                boolean sent = true;
                smsPending = false;
                if (sent) {
                  gemCount2 = pendingArgs[1];
                  GameConfig.flags[pendingArgs[0]] = (byte)pendingArgs[1];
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
            if (GameData.smsProgress[6] == 0 && KeyInput.leftSoftKeyPressed()) {
              if (GameData.sendSms("07", dataStore, 6)) {
                smsPending = false;
              } else {
                smsPending = false;
              }
            }
            if (GameData.smsProgress[6] == 1 && KeyInput.leftSoftKeyPressed()) {
              if (GameData.sendSms("07", dataStore, 6)) {
                smsPending = false;
              } else {
                smsPending = false;
              }
            }
            if (GameData.smsProgress[6] == 2 && KeyInput.leftSoftKeyPressed()) {
              if (GameData.sendSms("07", dataStore, 6)) {
                smsPending = false;
              } else {
                smsPending = false;
              }
            }
            if (GameData.smsProgress[6] == 3 && KeyInput.leftSoftKeyPressed()) {
              if (GameData.sendSms("07", dataStore, 6)) {
                boolean sent = true;
                smsPending = false;
                if (sent) {
                  gemCount2 = pendingArgs[1];
                  GameConfig.flags[pendingArgs[0]] = (byte)pendingArgs[1];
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
        if (KeyInput.rightSoftKeyPressed()) {
          smsPending = false;
          cursor = 0;
        }
        break;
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

        if (KeyInput.isKeyPressed(16)) {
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
        } else if (KeyInput.isKeyPressed(1)) {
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
}
