import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen
implements Runnable {
    private Profile canvasHost;
    public static int cursorCol = 0;
    public int itemCount2;
    public int coinCount2;
    public int cursorX;
    public int cursorIndex;
    public String guideTitle;
    public boolean ready;
    public String[] buttonLabels;
    public String dataFileName;
    public int animFrame2;
    public Group player;
    private String[] labels;
    public int extraLevel;
    public int tick = 0;
    public static boolean soundOn = true;
    private String message4;
    public int entryIndex;
    int offsetY;
    public static String upgradeCost = "\u5347\u7ea7\u9700\u82b1\u8d391000\u5143";
    private int guideColor;
    public boolean guideVisible;
    public static Image backgroundImage2;
    public static Image frameImage;
    public static Image centerEmblem;
    public static Image cursorImage;
    public static Image panelImage;
    public static Image iconImage;
    public static Image markerImage;
    public static Image badgeImage;
    public static Image tabImage;
    public static Image tabBackground;
    public static Image hmImage;
    public static Image panelIcon;
    public static Image arrowIcon;
    public static Image slotImage;
    public static Image textImage;
    public static Image overlayImage;
    public static Image bgImageA;
    public static Image bgImageB;
    public static Image bgImageC;
    public static Image toggleImage;
    public static Image backButton;
    public static Image barImage;
    public static Image effectImage;
    public static Image background;
    public static Image effectOverlay;
    public static Image frame;
    public static Image listImage;
    public static Image aliasTabImage;
    public static Image[] imgArray;
    public static int colorCount = 3;
    private static Image cachedImage;
    private int animStep;

    public static void drawHalfPanel(Graphics graphics, boolean flag) {
        int n = 56;
        int n2 = toggleImage.getWidth() >> 1;
        int n3 = toggleImage.getHeight();
        int n4 = n + 9;
        // The panel is 37x21 at (101, 65). The toggle is centred at (119, 75), near the panel's
        // middle.
        GameScreen.drawImageBox(graphics, panelImage, 101, n4, 37, 21);
        // the image holds two states side by side; pick the left or right half
        int n5 = flag ? 0 : 0 + n2;
        GameScreen.drawImageAligned(graphics, toggleImage, n5, 0, n2, n3, 0, 101 + 18, n4 + 10, 3);
    }

    public static void drawFramedImage(Graphics graphics, int n, int n2, int n3, int n4, int n5, int n6, int n7, int n8, Image image) {
        // The += shifts n2 down 10 px before the call, so the centre computed in the next line
        // uses the shifted top as well.
        GameScreen.drawImageBox(graphics, panelImage, n, n2 += 10, n3, n4);
        GameScreen.drawImageAligned(graphics, image, n5, n6, n7, n8, 0, n + (n3 >> 1), n2 + (n4 >> 1), 3);
    }

    public static void drawOptionList(Graphics graphics, String[] stringArray, String[] stringArray2, int n, boolean bl, boolean bl2) {
        int n2 = 32;
        int n3 = 56;
        int n4 = 48 + n3;
        int n5 = 10 + n2 + 1;
        // Columns: labels start at x 48 and values end at x 175 (n6 = 180, less 5). Rows begin at
        // y 130 and are 25 px apart.
        int n6 = 240 - n5 - 17;
        int n7 = n4 + 13 + 13;
        for (int i = 0; i < stringArray.length; ++i) {
            if (n != i) {
                graphics.setColor(0);
                GameData.textColor = GameData.defaultTextColor;
            } else {
                graphics.setColor(0xFFFFFF);
                GameData.textColor = 0xFFFFFF;
            }
            GameScreen.drawText(graphics, stringArray[i], n5 + 5, n7 + i * 25, 5);
            // stringArray2 must have at least as many entries as stringArray.
            GameScreen.drawText(graphics, stringArray2[i], n6 - 5, n7 + i * 25, 9);
            GameData.textColor = GameData.defaultTextColor;
        }
        // The scroll frame is drawn last, so it sits on top of the rows.
        GameScreen.drawScrollFrame(graphics, frameImage, n2, n3);
    }

    public void drawGuide(Graphics graphics) {
        this.drawScene(graphics);
        if (this.guideVisible) {
            boolean bl = this.cursorIndex < Sprite.spawnSlots.length;
            if (bl && this.cursorIndex < Sprite.spawnSlots.length && null != Sprite.spawnSlots[this.cursorIndex]) {
            }
            // show the guide text two lines at a time
            String[] stringArray = new String[2];
            for (int i = 0; i < 2; ++i) {
                if (i + this.entryIndex >= this.buttonLabels.length) {
                    stringArray[i] = "";
                    continue;
                }
                stringArray[i] = this.buttonLabels[i + this.entryIndex];
            }
            this.drawSlideDialog(graphics, this.guideTitle, stringArray, this.guideColor);
            if (KeyInput.isConfirmPressed()) {
                // Passing the end rewinds entryIndex to 0 and hides the guide, so the next
                // initGuide starts from the first page.
                this.entryIndex += 2;
                if (this.entryIndex >= this.buttonLabels.length) {
                    this.entryIndex = 0;
                    this.guideVisible = false;
                }
            }
        }
    }

    public static void drawBackdrop(Graphics graphics) {
        int n = 32;
        int n2 = 56;
        GameScreen.drawImageFrame(graphics, backgroundImage2, n, n2, 176, 208);
        // The inner box is inset 5 px on each side and starts 40 px below the frame top. The frame
        // itself ends at (208, 264).
        GameScreen.drawBox(n + 5, n2 + 40, 166, 148, graphics);
    }

    public static void drawBackground(Graphics graphics) {
        int n = 32;
        int n2 = 56;
        GameScreen.drawImageFrame(graphics, backgroundImage2, n, n2, 176, 208);
    }

    public static void drawMessage(Graphics graphics, String string, int n) {
        // A 206 px box at x 17 is centred on the 240 px screen. The text at (120, 148) sits at the
        // box centre, since 130 + 36/2 = 148.
        GameScreen.drawImageBox(graphics, panelImage, 17, 130, 206, 36);
        graphics.setColor(n);
        graphics.setColor(0xFFFFFF);
        GameScreen.drawText(graphics, string, 120, 148, 3);
    }

    public static void drawImageFrame(Graphics graphics, Image image, int n, int n2, int n3, int n4) {
        int n5 = image.getWidth();
        GameScreen.fillPanel(graphics, n, n2, n3, n4, n5);
        GameScreen.drawImageCorners(graphics, image, n, n2, n3, n4);
        // The border starts width - 8 px in from each corner, so its lines stop short of the
        // corner images.
        GameScreen.drawRoundedBorder(graphics, n, n2, n3, n4, n5 - 8);
        // Helpers may leave a clip set. Resetting to the full 240x320 screen keeps later drawing
        // from being cut.
        graphics.setClip(0, 0, 240, 320);
    }

    public static void drawImageBox(Graphics graphics, Image image, int n, int n2, int n3, int n4) {
        int n5 = image.getWidth();
        GameScreen.fillPanel(graphics, n, n2, n3, n4, n5);
        GameScreen.drawImageCorners(graphics, image, n, n2, n3, n4);
        GameScreen.drawRoundedBorderDark(graphics, n, n2, n3, n4, n5 - 8);
        graphics.setClip(0, 0, 240, 320);
    }

    public static void drawImageCorners(Graphics graphics, Image image, int n, int n2, int n3, int n4) {
        int n5 = image.getWidth();
        int n6 = image.getHeight();
        int n7 = 7;
        GameScreen.fillPanel(graphics, n, n2, n3, n4, image.getWidth());
        // All four corners use the same image with a different transform value. They sit 7 px
        // outside the box, anchored with 20, 24, 36 and 40, which are TOP|LEFT, TOP|RIGHT,
        // BOTTOM|LEFT and BOTTOM|RIGHT in Graphics.
        GameScreen.drawImageAligned(graphics, image, 0, 0, n5, n6, 0, n - n7, n2 - n7, 20);
        GameScreen.drawImageAligned(graphics, image, 0, 0, n5, n6, 2, n + n3 + n7, n2 - n7, 24);
        GameScreen.drawImageAligned(graphics, image, 0, 0, n5, n6, 1, n - n7, n2 + n4 + n7, 36);
        GameScreen.drawImageAligned(graphics, image, 0, 0, n5, n6, 3, n + n3 + n7, n2 + n4 + n7, 40);
    }

    public static void drawScrollFrame(Graphics graphics, Image image, int n, int n2) {
        int n3 = image.getWidth();
        int n4 = image.getHeight();
        // One image spans the frame's bottom edge in two halves. The first clip shows its left
        // half at n + 5. The second shows its right half ending 5 px inside the 176 px wide frame:
        // with n = 32 the image is placed at 203 - width, and the clip starts half a width further
        // right.
        graphics.setClip(n + 5, n2 + 193, image.getWidth() / 2, image.getHeight());
        GameScreen.drawImageAligned(graphics, image, 0, 0, n3, n4, 0, n + 5, n2 + 193, 20);
        graphics.setClip(176 + n - image.getWidth() - 5 + image.getWidth() / 2, n2 + 193, image.getWidth() / 2, image.getHeight());
        GameScreen.drawImageAligned(graphics, image, 0, 0, n3, n4, 0, 176 + n - image.getWidth() - 5, n2 + 193, 20);
        // The clip returns to the full 240x320 screen so later drawing is not cut to the last
        // half.
        graphics.setClip(0, 0, 240, 320);
    }

    public static void fillPanel(Graphics graphics, int n, int n2, int n3, int n4, int n5) {
        graphics.setColor(11724018);
        // The fill is inset 1 px so it stays inside the outer border line.
        graphics.fillRect(n + 1, n2 + 1, n3 - 2, n4 - 2);
    }

    public static void drawDivider(Graphics graphics, int n, int n2, int n3, int n4) {
        graphics.setColor(0);
        // The dividers sit 22 px and 192 px below the top, inset 3 px from each side.
        graphics.drawLine(n + 3, n2 + 22, n3 + n - 3, n2 + 22);
        graphics.drawLine(n + 3, n2 + 192, n3 + n - 3, n2 + 192);
    }

    public static void drawRoundedBorder(Graphics graphics, int n, int n2, int n3, int n4, int n5) {
        // Three rings are drawn at 0, 1 and 2 px inside the edge. The 1 px ring is drawn twice,
        // and the later colour is the one that stays.
        graphics.setColor(8635091);
        graphics.drawLine(n + n5, n2, n + n3 - n5, n2);
        graphics.drawLine(n + n5, n2 + n4 - 1, n + n3 - n5, n2 + n4 - 1);
        graphics.drawLine(n, n2 + n5, n, n2 + n4 - n5);
        graphics.drawLine(n + n3 - 1, n2 + n5, n + n3 - 1, n2 + n4 - n5);
        graphics.drawLine(n + n5, n2 + 1, n + n3 - n5, n2 + 1);
        graphics.drawLine(n + n5, n2 + n4 - 1 - 1, n + n3 - n5, n2 + n4 - 1 - 1);
        graphics.drawLine(n + 1, n2 + n5, n + 1, n2 + n4 - n5);
        graphics.drawLine(n + n3 - 1 - 1, n2 + n5, n + n3 - 1 - 1, n2 + n4 - n5);
        graphics.setColor(11986934);
        graphics.drawLine(n + n5, n2 + 1, n + n3 - n5, n2 + 1);
        graphics.drawLine(n + n5, n2 + n4 - 1 - 1, n + n3 - n5, n2 + n4 - 1 - 1);
        graphics.drawLine(n + 1, n2 + n5, n + 1, n2 + n4 - n5);
        graphics.drawLine(n + n3 - 1 - 1, n2 + n5, n + n3 - 1 - 1, n2 + n4 - n5);
        graphics.setColor(539722);
        graphics.drawLine(n + n5, n2 + 2, n + n3 - n5, n2 + 2);
        graphics.drawLine(n + n5, n2 + n4 - 1 - 2, n + n3 - n5, n2 + n4 - 1 - 2);
        graphics.drawLine(n + 2, n2 + n5, n + 2, n2 + n4 - n5);
        graphics.drawLine(n + n3 - 1 - 2, n2 + n5, n + n3 - 1 - 2, n2 + n4 - n5);
    }

    public static void drawRoundedBorderDark(Graphics graphics, int n, int n2, int n3, int n4, int n5) {
        graphics.setColor(539722);
        graphics.drawLine(n + n5, n2, n + n3 - n5, n2);
        graphics.drawLine(n + n5, n2 + n4 - 1, n + n3 - n5, n2 + n4 - 1);
        graphics.drawLine(n, n2 + n5, n, n2 + n4 - n5);
        graphics.drawLine(n + n3 - 1, n2 + n5, n + n3 - 1, n2 + n4 - n5);
        graphics.drawLine(n + n5, n2 + 1, n + n3 - n5, n2 + 1);
        graphics.drawLine(n + n5, n2 + n4 - 1 - 1, n + n3 - n5, n2 + n4 - 1 - 1);
        graphics.drawLine(n + 1, n2 + n5, n + 1, n2 + n4 - n5);
        graphics.drawLine(n + n3 - 1 - 1, n2 + n5, n + n3 - 1 - 1, n2 + n4 - n5);
        graphics.setColor(11986934);
        graphics.drawLine(n + n5, n2 + 1, n + n3 - n5, n2 + 1);
        graphics.drawLine(n + n5, n2 + n4 - 1 - 1, n + n3 - n5, n2 + n4 - 1 - 1);
        graphics.drawLine(n + 1, n2 + n5, n + 1, n2 + n4 - n5);
        graphics.drawLine(n + n3 - 1 - 1, n2 + n5, n + n3 - 1 - 1, n2 + n4 - n5);
        graphics.setColor(539722);
        graphics.drawLine(n + n5, n2 + 2, n + n3 - n5, n2 + 2);
        graphics.drawLine(n + n5, n2 + n4 - 1 - 2, n + n3 - n5, n2 + n4 - 1 - 2);
        graphics.drawLine(n + 2, n2 + n5, n + 2, n2 + n4 - n5);
        graphics.drawLine(n + n3 - 1 - 2, n2 + n5, n + n3 - 1 - 2, n2 + n4 - n5);
    }

    public static void drawRectOutline(Graphics graphics, int n, int n2, int n3, int n4, int n5, int n6) {
        graphics.setColor(n5);
        // Width and height minus one keep the right and bottom edges inside the box. n6 cuts each
        // corner diagonally short by that many pixels.
        int n7 = n3 - 1;
        int n8 = n4 - 1;
        graphics.drawLine(n + n6, n2, n + n7 - n6, n2);
        graphics.drawLine(n + n7, n2 + n6, n + n7, n2 + n8 - n6);
        graphics.drawLine(n + n7 - n6, n2 + n8, n + n6, n2 + n8);
        graphics.drawLine(n, n2 + n8 - n6, n, n2 + n6);
    }

    public static void drawConfirmButtons(Graphics graphics, int n, int n2, int n3, int n4, int n5) {
        // soft key labels follow the device's key layout
        if (!KeyInput.softKeysSwapped) {
            GameScreen.drawText(graphics, "\u786e\u5b9a", n + n5, n2 + n4 - n5, 36);
            GameScreen.drawText(graphics, "\u53d6\u6d88", n + n3 - n5, n2 + n4 - n5, 40);
        } else {
            GameScreen.drawText(graphics, "\u53d6\u6d88", n + n5, n2 + n4 - n5, 36);
            GameScreen.drawText(graphics, "\u786e\u5b9a", n + n3 - n5, n2 + n4 - n5, 40);
        }
    }

    public static void drawChoiceList(Graphics graphics, String[] stringArray, int n) {
        int n2 = 146;
        // Shift binds looser than minus, so this is (320 - 146) >> 1 = 87: the frame is centred
        // vertically on a 320 px screen.
        int n4 = 320 - n2 >> 1;
        int n5 = 24;
        // Rows are centred as a block 24 px per item. With three items n6 = 124, and the texts sit
        // at 135, 159 and 183.
        int n6 = 320 - n5 * stringArray.length >> 1;
        String[] stringArray2 = stringArray;
        int n7 = 60;
        int n8 = 120;
        GameScreen.drawImageFrame(graphics, backgroundImage2, n7, n4, n8, n2);
        GameScreen.drawDialogBorder(n7, n4 - 5, n8, n2 + 10, graphics);
        for (int i = 0; i < stringArray2.length; ++i) {
            if (n != i) {
                graphics.setColor(0);
                GameData.textColor = GameData.defaultTextColor;
            } else {
                graphics.setColor(0xFFFFFF);
                GameData.textColor = 0xFFFFFF;
            }
            GameScreen.drawText(graphics, stringArray2[i], 120, n6 + i * n5 + 11, 3);
        }
        GameData.textColor = GameData.defaultTextColor;
    }

    public static void drawSelectList(Graphics graphics, String[] stringArray, int n) {
        int n2 = 32;
        GameScreen.drawImageBox(graphics, panelImage, n2 + 22, 116, 132, 100);
        n2 += 22;
        int n3 = 116;
        GameScreen.drawDialogBorder(n2, n3 - 20, 132, 140, graphics);
        int n4 = graphics.getFont().getHeight();
        // Rows are centred in the 100 px box. With four items of 16 px: 116 + 18 + 5 = 139. When
        // the items are taller than 100 px the offset turns negative, and the rows start above the
        // box.
        int n5 = n3 + (100 - stringArray.length * n4 >> 1) + 5;
        for (int i = 0; i < stringArray.length; ++i) {
            if (n != i) {
                graphics.setColor(0);
                GameData.textColor = GameData.defaultTextColor;
            } else {
                graphics.setColor(0xFFFFFF);
                GameData.textColor = 0xFFFFFF;
            }
            GameScreen.drawText(graphics, stringArray[i], 120, n5 + i * n4, 3);
            GameData.textColor = GameData.defaultTextColor;
        }
    }

    public static void drawTextPanel(Graphics graphics, String string, String string2) {
        int n = 50;
        int n2 = 85;
        GameScreen.drawImageBox(graphics, panelImage, n, n2, 140, 150);
        graphics.setColor(0);
        GameData.textColor = GameData.defaultTextColor;
        GameScreen.drawText(graphics, string, 120, n2 + 16, 3);
        graphics.setColor(0);
        // Lines wrap at 122 px inside the 140 px panel. Rows start at y 128 and are 24 px apart,
        // so only the first four start inside the panel, which ends at y 235.
        String[] stringArray = GameData.wrapText(string2, 122);
        for (int i = 0; i < stringArray.length; ++i) {
            graphics.setColor(0);
            GameData.textColor = GameData.defaultTextColor;
            GameScreen.drawText(graphics, stringArray[i], n + 9, n2 + 43 + i * 24, 5);
        }
        GameScreen.drawImageAligned(graphics, backButton, 0, 0, backButton.getWidth(), backButton.getHeight(), 0, 183, 228, 40);
    }

    private void drawTwoColumnList(Graphics graphics, String string, String[] stringArray) {
        int n = 32;
        int n2 = 56;
        int n3 = n + 30;
        int n4 = n2 + 24;
        int n5 = n2 + 33 - 3;
        int n6 = n + 132;
        int n7 = n2 + 59 - 3;
        int n8 = n + 69;
        int n9 = n2 + 59 - 3;
        graphics.setColor(0);
        GameScreen.drawImageBox(graphics, panelImage, n3, n4, 116, 144);
        graphics.setColor(0);
        GameScreen.drawText(graphics, string, 120, n5, 18);
        for (int i = 0; i < stringArray.length; ++i) {
            GameScreen.drawText(graphics, stringArray[i], n6, n7 + i * 16, 24);
            // labels must have at least as many entries as stringArray. Rows start at y 112 and
            // are 16 px apart.
            GameScreen.drawText(graphics, this.labels[i], n8, n9 + i * 16, 18);
        }
    }

    /**
     * Each call steps animStep down by one, so the level-up count-up advances one step per frame.
     * At animStep 10 the shown values equal the start values. animatorArray must hold at least
     * memberCount entries, each a Hero.
     */
    private void drawCharacterList(Graphics graphics, Animator[] animatorArray) {
        GameScreen.drawImageBox(graphics, panelImage, 60, 83, 119, 124);
        graphics.setColor(0);
        --this.animStep;
        for (int i = 0; i < ((Cursor)this.player).memberCount; ++i) {
            graphics.setColor(0);
            Hero hero = (Hero)animatorArray[i];
            GameScreen.drawText(graphics, hero.name, 90, 109 + i * 36, 3);
            int n3 = 0;
            int n4 = 0;
            if (!hero.leveledUp) {
                n3 = 0;
                n4 = hero.targetExp;
            } else if (this.animStep <= 0) {
                n3 = hero.targetStats[5];
                n4 = hero.targetExp;
            } else {
                // count the values up over the remaining animation steps
                int n5 = hero.startStat + ((Animator)hero).gains[5] / 10 * (10 - this.animStep);
                int n6 = hero.startExp + hero.expGain / 10 * (10 - this.animStep);
                n3 = GameData.clamp(n5, 0, hero.targetStats[5]);
                n4 = GameData.clamp(n6, 0, hero.targetExp);
            }
            GameScreen.drawFractionPair(graphics, new int[]{n3, ((Animator)hero).gains[5], n4, hero.expGain}, 95, 96 + i * 36);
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
            this.drawScene(graphics);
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
            // The jade check comes before the weapon check. With jadeCount below 1, confirm
            // reverts nothing and transforms nothing, yet changeState(17) still runs and the menu
            // still closes.
            if (KeyInput.isConfirmPressed()) {
                if (jadeCount < 1) {
                    this.message4 = "\u60a8\u5f53\u524d\u6ca1\u6709\u901a\u7075\u7389";
                    this.setTitle(this.message4, 2, 10);
                } else {
                    if (Sprite.weaponType == transformWeapon) {
                        // already transformed: switch back
                        Sprite.weaponType = 0;
                        bossPending = false;
                        for (int i = 0; i < this.canvasHost.units.length; ++i) {
                            if (this.canvasHost.units[i].type == 2) {
                                this.canvasHost.units[i].active = true;
                            }
                            if (this.canvasHost.units[i].type != 3) continue;
                            this.canvasHost.units[i].active = true;
                        }
                        this.applySelection();
                    } else {
                        // Transforming deactivates every unit of type 2 or 3. Reverting above
                        // reactivates the same two types, so both loops must keep the same type
                        // set.
                        for (int i = 0; i < this.canvasHost.units.length; ++i) {
                            if (this.canvasHost.units[i].type == 2) {
                                this.canvasHost.units[i].active = false;
                            }
                            if (this.canvasHost.units[i].type != 3) continue;
                            this.canvasHost.units[i].active = false;
                        }
                        GameScreen.bossPending = true;
                        // a jade is only spent when no transform time is left
                        if (this.coinCount2 <= 0) {
                            --jadeCount;
                            this.coinCount2 = 60;
                        }
                        Sprite.weaponType = transformWeapon;
                    }
                    bossActive = true;
                    this.setTitle("\u53d8\u8eab\u6210\u529f", 2, 10);
                }
                this.changeState(17);
                this.transformMenuOpen = false;
            }
            // Confirm and cancel are both read in the same frame. A confirm has already closed the
            // menu before cancel is seen.
            if (KeyInput.isCancelPressed()) {
                this.transformMenuOpen = false;
            }
        }
    }

    public void initGuide() {
        if (!this.guideVisible) {
            // progress[7] indexes guideTexts directly, so values 0 to 57 need an entry there. At
            // 58 or above no guide opens.
            if (GameConfig.progress[7] >= 58) {
                return;
            }
            this.cursorIndex = 3;
            this.entryIndex = 0;
            this.guideColor = borderColors[0];
            // Text wraps at 196 px. Each wrapped line becomes one entry of buttonLabels.
            this.buttonLabels = GameData.wrapText(GameData.guideTexts[GameConfig.progress[7]], 196);
            this.guideTitle = "\u6307\u5f15";
            this.guideVisible = true;
        }
    }

    private void loadPanelImages() {
        backButton = GameData.loadImage("/us_22.bins");
        cachedImage = GameData.loadImage("/us_21.bins");
        backgroundImage2 = GameData.loadImage("/us_01.bins");
        panelImage = GameData.loadImage("/us_02.bins");
        centerEmblem = GameData.loadImage("/us_bj.bins");
    }

    private void loadImagesForState(int n, int n2) {
        // (-1, -1) loads the full set and returns early, so imagesLoaded is not set on this path.
        if (n == -1 && n2 == -1) {
            GameScreen.overlayImage = GameData.loadImage("/us_24.bins");
            GameScreen.markerImage = GameData.loadImage("/us_06.bins");
            // imgArray is sized by colorCount but filled at indices 0 to 2. colorCount must stay
            // at least 3.
            imgArray = new Image[colorCount];
            GameScreen.imgArray[0] = GameData.loadImage("/us_11.bins");
            GameScreen.imgArray[1] = GameData.loadImage("/us_12.bins");
            GameScreen.imgArray[2] = GameData.loadImage("/us_13.bins");
            GameScreen.panelIcon = GameData.loadImage("/us_05.bins");
            GameScreen.arrowIcon = GameData.loadImage("/us_58.bins");
            GameScreen.frameImage = GameData.loadImage("/us_34.bins");
            GameScreen.hmImage = GameData.loadImage("/us_hm.bins");
            GameScreen.badgeImage = GameData.loadImage("/us_57.bins");
            GameScreen.slotImage = GameData.loadImage("/us_16.bins");
            GameScreen.textImage = GameData.loadImage("/us_wz.bins");
            GameScreen.barImage = GameData.loadImage("/us_17.bins");
            GameScreen.listImage = GameData.loadImage("/us_19.bins");
            GameScreen.tabImage = GameData.loadImage("/us_14.bins");
            GameScreen.tabBackground = GameData.loadImage("/us_15.bins");
            // aliasTabImage holds the same Image object as tabBackground. The later reloads of
            // tabBackground below do not update it.
            GameScreen.aliasTabImage = GameScreen.tabBackground;
            GameScreen.iconImage = GameData.loadImage("/us_04.bins");
            GameScreen.effectImage = GameData.loadImage("/us_23.bins");
            GameScreen.cursorImage = GameData.loadImage("/us_hl.bins");
            GameScreen.bgImageA = GameData.loadImage("/us_20.bins");
            GameScreen.bgImageB = GameData.loadImage("/us_07.bins");
            GameScreen.bgImageC = GameData.loadImage("/us_08.bins");
            GameScreen.toggleImage = GameData.loadImage("/us_09.bins");
            return;
        }
        if (n == 1) {
        } else if (n == 2) {
            GameScreen.tabImage = GameData.loadImage("/us_14.bins");
            GameScreen.tabBackground = GameData.loadImage("/us_15.bins");
            if (n2 == 0) {
                GameScreen.markerImage = GameData.loadImage("/us_06.bins");
                imgArray = new Image[colorCount];
                GameScreen.imgArray[0] = GameData.loadImage("/us_11.bins");
                GameScreen.imgArray[1] = GameData.loadImage("/us_12.bins");
                GameScreen.imgArray[2] = GameData.loadImage("/us_13.bins");
                GameScreen.panelIcon = GameData.loadImage("/us_05.bins");
                GameScreen.arrowIcon = GameData.loadImage("/us_58.bins");
                GameScreen.badgeImage = GameData.loadImage("/us_57.bins");
                GameScreen.slotImage = GameData.loadImage("/us_16.bins");
                GameScreen.textImage = GameData.loadImage("/us_wz.bins");
                GameScreen.barImage = GameData.loadImage("/us_17.bins");
                GameScreen.listImage = GameData.loadImage("/us_19.bins");
            } else if (n2 == 3) {
                GameScreen.overlayImage = GameData.loadImage("/us_24.bins");
                GameScreen.iconImage = GameData.loadImage("/us_04.bins");
                GameScreen.effectImage = GameData.loadImage("/us_23.bins");
                GameScreen.cursorImage = GameData.loadImage("/us_hl.bins");
            } else if (n2 == 22) {
                GameScreen.overlayImage = GameData.loadImage("/us_24.bins");
            } else if (n2 == 211) {
                GameScreen.bgImageA = GameData.loadImage("/us_20.bins");
                GameScreen.bgImageB = GameData.loadImage("/us_07.bins");
                GameScreen.bgImageC = GameData.loadImage("/us_08.bins");
            } else if (n2 == 20) {
                GameScreen.overlayImage = GameData.loadImage("/us_24.bins");
                GameScreen.tabBackground = GameData.loadImage("/us_15.bins");
            }
        } else if (n == 3) {
            GameScreen.tabBackground = GameData.loadImage("/us_15.bins");
            GameScreen.overlayImage = GameData.loadImage("/us_24.bins");
            GameScreen.effectImage = GameData.loadImage("/us_23.bins");
            GameScreen.toggleImage = GameData.loadImage("/us_09.bins");
        }
        this.imagesLoaded = true;
    }

    private void loadExtraImages() {
        GameScreen.listImage = GameData.loadImage("/us_19.bins");
        GameScreen.effectOverlay = GameData.loadImage("/us_qjtx.bins");
        GameScreen.frame = GameData.loadImage("/us_qj1.bins");
        GameScreen.background = GameData.loadImage("/us_30.bins");
    }

    private void releaseExtraImages() {
        // These are the four references loadExtraImages sets. Once nothing else holds them their
        // memory can be reclaimed, and drawing with them before reloading throws
        // NullPointerException.
        GameScreen.listImage = null;
        GameScreen.background = null;
        GameScreen.effectOverlay = null;
        GameScreen.frame = null;
    }

    public static short jadeCount = 0;
    public static int extraCounter = 0;
    public static int fadeLevel = 50;
    public static int transformWeapon = 0;
    public static boolean bossActive = false;
    public static boolean bossPending = false;
    private static final int[] borderColors = new int[]{0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF};
    private boolean imagesLoaded;
    private boolean transformMenuOpen;
}
