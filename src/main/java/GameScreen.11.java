import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen drawing helpers for a 240 x 320 display. Most methods read the shared static images
 * without checking them, so those images must be loaded before the first draw. Methods that narrow
 * the clip reset it to the full 240 x 320 screen afterwards.
 */
public class GameScreen implements Runnable {



   public static KeyInput renderer;
   public boolean active;
   public static Image backgroundImage2;
   public static Image coverImage;
   public static Image frameImage;
   public static Image centerEmblem;
   public static Image panelImage;
   public static Image imgH;
   public static Image imgI;
   public static Image badgeImage;
   public static Image fileImageA;
   public static Image background3;
   public static Image hmImage;
   public static Image fileImageC;
   public static Image arrowIcon;
   public static Image fileImageE;
   public static Image imgQ;
   public static Image currencyIcon;
   public static Image bgImageA;
   public static Image bgImageB;
   public static Image bgImageC;
   private static Hero[] cardList;
   public int animFrame2;
   public int itemCount2;
   public static int fruitCount = 0;
   public static boolean bossMode = false;
   public static int progress = 0;
   public static int progressMax = 0;
   public static String costText = "升级需花费1000元";
   public static SpriteSheet bossSkill;
   public static int bonusC = 0;
   public static int bonusF = 0;

   public static final int[] barColors = new int[] {
      16711680, 16747008, 16770049, 41449, 52471, 63448
   };

   public static void drawTabs(Graphics g, int activeTab) {
      // Both images load together on the first call. frameImage is never loaded on its own.
      if (coverImage == null) {
         coverImage = GameData.loadImage("/us_50.bins");
         frameImage = GameData.loadImage("/us_34.bins");
      }

      int x = 64 / 2;
      int y = 56;
      int w = 240 - (x << 1);
      int h = 208;
      drawImageFrame(g, backgroundImage2, x, y, w, h);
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

      drawScrollFrame(g, frameImage, x, y);
      g.setClip(0, 0, 240, 320);
      g.drawImage(centerEmblem, (240 - centerEmblem.getWidth()) / 2, (320 - centerEmblem.getHeight()) / 2, 0);
   }

   /**
    * These are three nested fills, each inset by one more pixel. The vertical span leaves out one
    * backgroundImage2 height at the top and the bottom, so that image must be loaded.
    */
   public static void drawPanelFrame(int x, int y, int w, int h, Graphics g) {
      g.setColor(6070192);
      g.fillRect(x + 5, y + backgroundImage2.getHeight(), w - 10, h - (backgroundImage2.getHeight() << 1));
      g.setColor(11113827);
      g.fillRect(x + 5 + 1, y + backgroundImage2.getHeight() + 1, w - 10 - 2, h - (backgroundImage2.getHeight() << 1) - 2);
      g.setColor(1134176);
      g.fillRect(x + 5 + 2, y + backgroundImage2.getHeight() + 2, w - 10 - 4, h - (backgroundImage2.getHeight() << 1) - 4);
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
      drawImageFrame(g, backgroundImage2, tabX, y, listW, listH);
      drawScrollFrame(g, frameImage, tabX, tabY);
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
      int x2 = x + 21;
      int y2 = y + 10;
      int boxX = x + 74;
      int boxY = y + 5;
      int y3 = boxY + 29;
      int x3 = boxX + 16;
      int x5 = boxX + 55;
      int y4 = y3 + 4 + 3;
      drawImageAligned(g, bgImageA, 0, 0, bgImageA.getWidth(), bgImageA.getHeight(), 0, x2, y2, 20);
      g.setColor(7759179);
      g.drawRoundRect(x2 - 1, y2 - 1, bgImageA.getWidth() + 2, bgImageA.getHeight() + 2, 8, 8);
      g.setColor(7512973);
      g.drawRoundRect(x2, y2, bgImageA.getWidth(), bgImageA.getHeight(), 8, 8);
      g.setColor(604737);
      g.drawRoundRect(x2 + 1, y2 + 1, bgImageA.getWidth() - 2, bgImageA.getHeight() - 2, 8, 8);
      int x4 = boxX;
      int iconWidth = 78;
      g.setColor(4405823);
      g.fillRoundRect(x4, y2, iconWidth, bgImageA.getHeight(), 8, 8);
      g.setColor(7759179);
      g.drawRoundRect(x4 - 1, y2 - 1, iconWidth + 2, bgImageA.getHeight() + 2, 8, 8);
      g.setColor(7512973);
      g.drawRoundRect(x4, y2, iconWidth, bgImageA.getHeight(), 8, 8);
      g.setColor(604737);
      g.drawRoundRect(x4 + 1, y2 + 1, iconWidth - 2, bgImageA.getHeight() - 2, 8, 8);
      drawImageAligned(g, bgImageB, 0, 0, bgImageB.getWidth(), bgImageB.getHeight(), 0, x3 + 23, boxY + 8 + 12, 3);
      drawImageAligned(g, bgImageC, 0, 0, bgImageC.getWidth(), bgImageC.getHeight(), 0, x3, y3 - 3 + 12, 5);
      drawCenteredDigits(g, info, x5, y4 - 3);
      int x6 = x + 29 - 8;
      int y5 = y + 63;
      int x7 = x6 + 13;
      int y6 = y5 + 15 + 10;
      int textH = g.getFont().getHeight();
      drawImageBox(g, panelImage, x6, y5, 134, 140);
      // The frame extends 15 pixels above and below the image box and is drawn after it, so the
      // frame's fills cover the box.
      drawPanelFrame(x6, y5 - 15, 134, 140 + 30, g);

      for (int i = 0; i < details.length; ++i) {
         g.setColor(0);
         drawText(g, details[i], 240 / 2, y6 + g.getFont().getHeight() - 11 + i * textH, 3);
      }

      drawScrollFrame(g, frameImage, x, y);
   }

   public static void drawPrice(Graphics g, String cost) {
      int[] digits = GameData.parseIndices(cost);
      // This is the total width of digits, gap and icon, used to center the group. For example, 4
      // digits and a 12 pixel icon give 3 + 28 + 12 = 43, so it starts at 120 - 21.
      int totalW = 3 + digits.length * 7 + currencyIcon.getWidth();
      int startX = 240 / 2 - (totalW >> 1);
      int digitX = startX + currencyIcon.getWidth() + 3;
      int y = 229 + 20;

      // each digit glyph is 7 pixels wide
      for (int i = 0; i < digits.length; ++i) {
         drawImageAligned(g, background3, digits[i] * 7, 0, 7, background3.getHeight(), 0, digitX + i * 7, y, 20);
      }

      drawImageAligned(g, currencyIcon, 0, 0, currencyIcon.getWidth(), currencyIcon.getHeight(), 0, startX, y, 20);
   }

   public static void drawChoiceMenu(Graphics g, String[] options, int selected) {
      int tabX = 64 / 2;
      int tabY = 56;
      drawImageFrame(g, backgroundImage2, 51, 71, 138, 178);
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
         int y2 = y + (22 - g.getFont().getHeight() >> 1) + i * 21;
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
         g.setClip(tabX, tabY, 240, 320);
         if (selected != i) {
            g.setColor(0);
            GameData.textColor = GameData.defaultTextColor;
         } else {
            g.setColor(16777215);
            GameData.textColor = 16777215;
         }

         if (labels != null && labels[i] != null) {
            drawText(g, labels[i], nameX, y2, 20);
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
      int a=0;
      this.drawProgressBar(x, y, values[a], g);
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
      a++;

      // each attribute icon is an 11 pixel high row of the sheet
      drawImageAligned(g, fileImageC, 0, i, fileImageC.getWidth(), 11, 0, startX + 0, startY + 0, 23);
      drawCenteredDigits(g, values[a], valueX + 0, startY + 0);
      ++a;
      i += 11;

      // Cells are filled in the order left-top, left-middle, right-top, right-middle, left-bottom,
      // right-bottom. Each icon is the next 11 pixel row of fileImageC, so the sheet rows must
      // follow this order.
      drawImageAligned(g, fileImageC, 0, i, fileImageC.getWidth(), 11, 0, startX + 0, startY + 18, 23);
      drawCenteredDigits(g, values[a], valueX + 0, startY + 18);
      ++a;
      i += 11;

      drawImageAligned(g, fileImageC, 0, i, fileImageC.getWidth(), 11, 0, startX + 80, startY + 0, 23);
      drawCenteredDigits(g, values[a], valueX + 80, startY + 0);
      ++a;
      i += 11;

      drawImageAligned(g, fileImageC, 0, i, fileImageC.getWidth(), 11, 0, startX + 80, startY + 18, 23);
      drawCenteredDigits(g, values[a], valueX + 80, startY + 18);
      ++a;
      i += 11;

      drawImageAligned(g, fileImageC, 0, i, fileImageC.getWidth(), 11, 0, startX + 0, startY + 18 * 2, 23);
      drawCenteredDigits(g, values[a], valueX + 0, startY + 18 * 2);
      ++a;
      i += 11;

      drawImageAligned(g, fileImageC, 0, i, fileImageC.getWidth(), 11, 0, startX + 80, startY + 18 * 2, 23);
      drawCenteredDigits(g, values[a], valueX + 80, startY + 18 * 2);
      ++a;
      i += 11;

      for(i = 0; i < values.length; ++i) {
      }

   }

   public void drawProgressBar(int tab1, int tab2, String n, Graphics g) {
      int y = tab2 + 102;
      int g1 = 0;
      // progressMax must be nonzero, or the integer division throws. For example, progress 50 of
      // 100 gives a = 72, so the lines run from tab1 + 18 to tab1 + 89.
      int a = 144 * progress / progressMax;
      g.setColor(10287265);
      g.drawLine(tab1 + 2 + 16, y + 6, tab1 + 2 + 15 + a, y + 6);
      g.setColor(3914562);
      g.drawLine(tab1 + 2 + 16, y + 7, tab1 + 2 + 15 + a, y + 7);
      g.drawLine(tab1 + 2 + 16, y + 8, tab1 + 2 + 15 + a, y + 8);
      g.setColor(29518);
      this.drawRectOutline(g, tab1 + 2 + 15 + g1, y + 5, 146, 5, 9176332, 1);
      drawRightDigits(g, n, tab1 + 87 , tab2 + 92, 0);
      int arrowX = tab1 + 150;
      int[] arrowYs = new int[]{tab2 + 32 + 20, tab2 + 59 + 20, tab2 + 73 + 20};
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
      Actor hero = cardList[0];
      int tab1 = 64 / 2;
      int tab2 = 56;
      int valueX = tab1 + 10;
      int iconY = tab2 + 25;

      if (bossSkill == null) {
         // If loading fails, bossSkill stays null. The animation is skipped and loading is retried
         // on the next call.
         try {
            bossSkill = new SpriteSheet("/cz01_ui_zp", 0, true);
         } catch (Exception e) {
            System.out.println("加载LOAD错误");
         }
      }
      if(bossSkill != null) {
         // advance the animation frame, wrapping at the end
         if(bonusC < bossSkill.frames.length - 1) {
            ++bonusC;
         } else {
            bonusC = 0;
         }

         bossSkill.paintFrame(renderer, tab1 + 10, tab2 + 90 - imgI.getHeight() - 12, false, false, bonusC);
      }

          if (avatar != null) {
          if(hero.kind==1){
              valueX = tab1 + 25;
              iconY = tab2 + 30;
          }else if(hero.kind==2){
              valueX = tab1 + 15;
          }
         drawImageAligned(g, avatar, 0, 0, avatar.getWidth(), avatar.getHeight(), 0, valueX, iconY, 20);
      }

      g.setColor(9429243);
      // imgI holds three frames side by side, and level picks one, so it must be 0 to 2.
      g.fillRect(tab1 + 70, tab2 + 31, imgI.getWidth() / 3, imgI.getHeight());
      int frameW = imgI.getWidth() / 3;
      drawImageAligned(g, imgI, level * frameW, 0, frameW, imgI.getHeight(), 0, tab1 + 70, tab2 + 31, 20);
      int numX = tab1 + 70;
      int numY = tab2 + 31;
      g.setColor(2402584);
      g.drawRoundRect(tab1 + 120, tab2 + 32, badgeImage.getWidth() + 17, badgeImage.getHeight() + 1, 5, 5);
      g.drawRoundRect(tab1 + 121, tab2 + 31, badgeImage.getWidth() + 15, badgeImage.getHeight() + 3, 5, 5);
      g.setColor(12774247);
      g.fillRoundRect(tab1 + 122, tab2 + 33, badgeImage.getWidth() + 14, badgeImage.getHeight() + 0, 5, 5);
      drawCenteredDigits(g, Integer.toString(itemCount), tab1 + 160, tab2 + 33);
      int arrowX = tab1 + 150;
      int[] arrowYs = new int[]{tab2 + 52, tab2 + 79, tab2 + 93};
      g.setClip(arrowX, arrowYs[0], 15, 10);
      g.drawImage(arrowIcon, arrowX, arrowYs[0], 0);
      g.setClip(arrowX, arrowYs[1], 14, 10);
      g.drawImage(arrowIcon, arrowX - 15, arrowYs[1], 0);

      g.setClip(0, 0, 240, 320);
      drawImageAligned(g, badgeImage, 0, 0, badgeImage.getWidth(), badgeImage.getHeight(), 0, tab1 + 122, tab2 + 33, 20);
      drawImageAligned(g, hmImage, 0, 0, hmImage.getWidth(), hmImage.getHeight(), 0, tab1 + 70, tab2 + 58, 20);
      // The stat bars are placed relative to the level badge position.
      drawStatBars(g, attrs, numX, numY);
   }

   /**
    * This needs four values, shown as two "a/b" lines 14 pixels apart, with the slashes aligned by
    * drawRightDigits.
    */
   public static void drawFractionPair(Graphics g, int[] values, int posX, int posY) {
      int y = posY + 8 + 14;
      StringBuffer b = new StringBuffer();
      int startY = 0;
      int cent = 0;
      int val1 = values[0];
      int val2 = values[1];
      int val3 = values[2];
      int val4 = values[3];
      b.delete(0, b.length());
      b.append(val1);
      int lastIdx = b.length() - 1;
      b.append("/");
      b.append(val2);
      drawRightDigits(g, b.toString(), posX + 44 + startY, posY - 4, lastIdx);
      b.delete(0, b.length());
      b.append(val3);
      lastIdx = b.length() - 1;
      b.append("/");
      b.append(val4);
      drawRightDigits(g, b.toString(), posX + 44 + startY, posY - 4 + 14, lastIdx);
      startY -= 7;
   }

   public static void drawStatBars(Graphics g, int[] values, int posX, int posY) {
      int barY1 = posY + 36;
      int barY2 = posY + 36 + 4;
      StringBuffer b = new StringBuffer();
      int startY = 0;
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

      b.delete(0, b.length());
      b.append(val1);
      int lastIdx = b.length() - 1;
      b.append("/");
      b.append(max1);
      drawRightDigits(g, b.toString(), posX + 30 + startY + 15, posY + 20, lastIdx);
      b.delete(0, b.length());
      b.append(val2);
      lastIdx = b.length() - 1;
      b.append("/");
      b.append(max2);
      drawRightDigits(g, b.toString(), posX + 30 + startY + 8, posY + 20 + 20 + 3 + 4, lastIdx);
      startY += 13;
   }

   public static void drawCenteredDigits(Graphics g, String n, int posX, int posY) {
      int[] digits = GameData.parseIndices(n);
      // Each glyph is 7 pixels wide, so three digits span 21 pixels and start at posX - 10 (21 >>
      // 1).
      int startX = posX - (digits.length * 7 >> 1);

      for (int i = 0; i < digits.length; ++i) {
         drawImageAligned(g, fileImageA, digits[i] * 7, 0, 7, fileImageA.getHeight(), 0, startX + i * 7, posY, 20);
      }

   }

   public static void drawRightDigits(Graphics g, String n, int posX, int posY, int anchor) {
      int[] digits = GameData.parseIndices(n);
      // anchor is the index of the last glyph before the slash. The string is shifted so that
      // glyph always ends at posX - 2, which keeps the slash column fixed whatever the digit
      // count. For example, "12/30" with anchor 1 starts at posX - 16.
      int startX = posX - 2 - (anchor + 1) * 7;

      for (int i = 0; i < digits.length; ++i) {
         drawImageAligned(g, background3, digits[i] * 7, 0, 7, 12, 0, startX + i * 7, posY, 20);
      }

   }

   public static void drawTabStrip(Graphics g, int selected) {
      int tabW = imgH.getWidth() / 3;
      int tabH = imgH.getHeight() >> 1;
      int startX = 45;
      int startY = 56 + 21;

      for (int i = 0; i < 3; ++i) {
         int srcY = 0;
         if (i == selected) {
            // The selected tab takes its image from the lower half of the sheet.
            srcY = tabH;
         }

         drawFramedImage(g, startX + i * 50, startY, 50, 21, i * tabW, srcY, tabW, tabH, imgH);
      }

      drawPanelFrame(startX - 5, startY, 160, 205, g);
   }
}
