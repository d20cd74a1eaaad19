import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameMenu implements Runnable {
    public static String costText = "\u5347\u7ea7\u9700\u82b1\u8d391000\u5143";
    public static int listIndex = 0;
    public static KeyInput renderer;
    private Hero[] hero;
    public PlayerData player;
    public int currentState = 0;
    public static SmsHost smsHost;
    boolean running;
    private static int animTick = 0;
    public Image menuImage;
    public static int heroIndex = 0;
    public int viewWidth;
    public static boolean smsPending = false;
    public int scrollX;
    public int scrollY;
    public static int frameX = 0;
    public static int frameY = 0;
    public static int frameWidth = 0;
    public static int frameHeight = 0;
    public static int frameOffsetX = 0;
    public static int frameOffsetY = 0;
    public static String[] confirmPrompts = {GameMenu.BUY_GOLD_PROMPT, GameMenu.secondPrompt, GameMenu.THIRD_PROMPT, "",
            GameMenu.FIFTH_PROMPT, "", "",
            "\u662f\u5426\u56de\u5230\u4e3b\u83dc\u5355"};
    public static boolean payEnabled = true;
    private int backAction; //消息完成后，按OK或Cancel时，需要转到的上层菜单
    private final String[] itemOptions;
    private final String[] messages;
    private int firstVisible;
    private int lastVisible;
    public static int shopId = 0;
    public static int shopType = 0;
    private static int itemCursor;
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
    public static int iconSize = 38;
    public static int iconX = 0;
    public static int iconY = 0;
    public static int iconFrame = 0;
    public static int iconTimer = 0;
    public static Image backgroundImage2;
    public static Image scrollThumbImage;
    public static Image panelImage;
    public static Image arrowIcon;
    public static Image countArrowImage;
    public static Image sideArrowImage;
    public static final int[] barColors = {16711680, 16747008, 16770049, 41449, 52471, 63448};
    public static int payMode = 1;
    public static int payState = 0;

    private void handleShopList() {
        if (KeyInput.isKeyPressed(1)) {
            itemCursor--;
            itemCursor = GameUtil.clamp(itemCursor, 0, GameUtil.shopLists[shopId * 2].length - 1);
            // The visible window moves one row at a time with the cursor, so its size stays fixed.
            // The window must start inside the list, because drawShopList reads
            // ids[firstVisible..lastVisible].
            if (itemCursor < firstVisible) {
                firstVisible--;
                lastVisible--;
            }
        }
        if (KeyInput.isKeyPressed(16)) {
            itemCursor++;
            itemCursor = GameUtil.clamp(itemCursor, 0, GameUtil.shopLists[shopId * 2].length - 1);
            if (itemCursor > lastVisible) {
                firstVisible++;
                lastVisible++;
            }
        }
        if (KeyInput.isConfirm()) {
            setSubState(2, true);
        }
        if (KeyInput.isBack()) {
            setSubState(0, false);
        }
    }

    private void drawShopBase(Graphics graphics) {
        updateLayout(false);
        drawShopList(graphics);
    }

    private void drawShopFrame(Graphics graphics, boolean showTitle) {
        drawBackdrop(graphics);
        drawShopTitle(graphics, showTitle);
        drawMoney(graphics, String.valueOf(player.money));
    }

    private void drawShopList(Graphics graphics) {
        int left = 32;
        int top = 56;
        if (GameUtil.shopLists[shopId * 2].length <= 0) {
            return;
        }
        Item[] items = null;
        short[] ids = GameUtil.shopLists[shopId * 2];
        boolean showTitle = shopId != 18;
        if (shopId == 18) {
            showTitle = false;
        }
        if (shopType == 1) {
            items = EquipTable.items;
        } else if (shopType == 0) {
            items = PotionTable.items;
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
            int price = items[ids[index]].price * GameUtil.priceRates[GameUtil.priceLevel] / 100;
            if (hero[heroIndex].discountMode == 1) {
                price = price * 70 / 100;
            }
            prices[row] = new StringBuffer().append(price).append("\u4e24").toString();
            if (itemCursor == index) {
                selectedRow = row;
            }
            row++;
        }
        boolean canScrollUp = itemCursor != 0;
        drawItemList(graphics, names, prices, selectedRow, itemCursor != ids.length - 1, canScrollUp);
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
            graphics.drawImage(scrollThumbImage, left + 153,
                    top + 43 + itemCursor * (142 - scrollThumbImage.getHeight()) / (ids.length - 1), 0);
        } else {
            graphics.drawImage(scrollThumbImage, left + 153,
                    top + 43 + itemCursor * (142 - scrollThumbImage.getHeight()) / ids.length, 0);
        }
    }

    private void handleItemOptions() {
        if (KeyInput.isKeyPressed(1)) {
            optionCursor--;
        }
        if (KeyInput.isKeyPressed(16)) {
            optionCursor++;
        }
        // Uses the wrapping clamp above, so moving past either end of the option list jumps to the
        // other end.
        optionCursor = clamp(optionCursor, 0, itemOptions.length - 1);
        if (KeyInput.isConfirm()) {
            int maxCount = player.getMaxBuyCount(GameUtil.shopLists[shopId * 2][itemCursor], shopType);
            switch (optionCursor) {
                case 0:
                    setSubState(3, true);
                    break;
                case 1:
                    // Nothing can be bought, so the count dialog is never opened with buyCount
                    // bounds below 1.
                    if (maxCount <= 0) {
                        setSubState(1, false);
                        message = messages[2];
                        setSubState(6, true);
                        return;
                    }
                    setSubState(5, true);
                    break;
                default:
                    break;
            }
        }
        if (KeyInput.isBack()) {
            setSubState(1, false);
        }
    }

    private void drawItemOptions(Graphics graphics) {
        drawShopBase(graphics);
        drawOptionMenu(graphics, itemOptions, optionCursor);
    }

    private void handleItemInfo() {
        if (KeyInput.isConfirm() || KeyInput.isBack()) {
            setSubState(2, false);
        }
    }

    private void drawItemInfo(Graphics graphics) {
        drawShopBase(graphics);
        Item[] items = null;
        short[] ids = GameUtil.shopLists[shopId * 2];
        if (shopType == 1) {
            items = EquipTable.items;
        } else if (shopType == 0) {
            items = PotionTable.items;
        }
        drawInfoBox(graphics, items[ids[itemCursor]].name, ((ItemInfo) items[ids[itemCursor]]).description);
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
            int maxCount = player.getMaxBuyCount(GameUtil.shopLists[shopId * 2][itemCursor], shopType);
            buyCount = buyCount > maxCount ? maxCount : buyCount;
        }
        if (KeyInput.isBack()) {
            setSubState(2, false);
        }
        if (KeyInput.isConfirm()) {
            Item[] items = null;
            short[] ids = GameUtil.shopLists[shopId * 2];
            if (shopType == 1) {
                items = EquipTable.items;
            } else if (shopType == 0) {
                items = PotionTable.items;
            }
            // Division by 100 happens before multiplying by the count. For example, price 15 at
            // rate 110 gives a unit price of 16 and a total of 48 for three.
            int cost = items[ids[itemCursor]].price * GameUtil.priceRates[GameUtil.priceLevel] / 100 * buyCount;
            short itemId = ids[itemCursor];
            // Items are added before money is taken; with too little money, neither the inventory
            // nor the money changes.
            if (player.money >= cost) {
                if (shopType == 1) {
                    // buyCount is narrowed to short here, so it relies on maxCount staying inside
                    // the short range.
                    player.addEquip(itemId, (short) buyCount);
                } else if (shopType == 0) {
                    player.addPotion(itemId, (short) buyCount);
                }
                player.money -= cost;
                setSubState(1, false);
                message = messages[0];
                setSubState(6, true);
            } else {
                setSubState(7, true);
                message = messages[1];
                setSubState(6, true);
            }
        }
    }

    private void drawBuyCount(Graphics graphics) {
        drawShopBase(graphics);
        Item[] items = null;
        short[] ids = GameUtil.shopLists[shopId * 2];
        if (shopType == 1) {
            items = EquipTable.items;
        } else if (shopType == 0) {
            items = PotionTable.items;
        }
        int maxCount = player.getMaxBuyCount(GameUtil.shopLists[shopId * 2][itemCursor], shopType);
        // Each arrow is hidden at its bound, matching the limits in handleBuyCount.
        boolean canDecrease = buyCount != 1;
        boolean canIncrease = buyCount != maxCount;
        int unitPrice = items[ids[itemCursor]].price * GameUtil.priceRates[GameUtil.priceLevel] / 100;
        drawBuyDialog(graphics, countArrowImage, items[ids[itemCursor]].name, String.valueOf(buyCount),
                String.valueOf(buyCount * unitPrice), canDecrease, canIncrease);
    }

    private void handleMessage() {
        if (KeyInput.isBack() || KeyInput.isConfirm()) {
            setSubState(backAction, false);
        }
    }

    private void drawMessage(Graphics graphics) {
        drawShopBase(graphics);
        drawMessageBox(graphics, message, 16777215);
    }

    private void handleBuyGold() {
        // The pay title, text and message count are reset on every frame this state is handled,
        // not only on entry.
        payState = 0;
        GameUtil.payTitle = "\u8d2d\u4e70\u91d1\u94b1";
        GameUtil.payText = "\u91d1\u94b1\u4e0d\u8db3\u4e24\u5143\u8d2d\u4e709999\u865a\u62df\u8d27\u5e01\uff0c\u9700\u53d1\u90011\u6761\u514d\u8d391\u6761\u4ed8\u8d39\u77ed\u4fe1\uff0c\u51712\u6761\uff0c";
        GameUtil.smsCount = 2;
        if (payEnabled && KeyInput.isConfirm()) {
            if (payMode == 1) {
                // In mode 1, 9999 is added only when the send reports success. Either way, a
                // message state follows and smsPending is cleared.
                if (GameUtil.sendSms("01", smsHost, 0)) {
                    player.money += 9999;
                    setSubState(5, false);
                    message = messages[0];
                    setSubState(6, true);
                    smsPending = false;
                } else {
                    setSubState(5, false);
                    message = "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25";
                    setSubState(6, true);
                    smsPending = false;
                }
            } else if (payMode == 2) {
                // When payFlags[0] is 0, a successful send adds no money and opens no message;
                // only a failure shows one.
                if (GameUtil.payFlags[0] == 0) {
                    if (!GameUtil.sendSms("01", smsHost, 0)) {
                        setSubState(5, false);
                        message = "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25";
                        setSubState(6, true);
                    }
                    smsPending = false;
                } else if (GameUtil.payFlags[0] == 1) {
                    if (GameUtil.sendSms("01", smsHost, 0)) {
                        player.money += 9999;
                        setSubState(5, false);
                        message = messages[0];
                        setSubState(6, true);
                    } else {
                        setSubState(5, false);
                        message = "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25";
                        setSubState(6, true);
                    }
                    smsPending = false;
                }
            }
        }
        // Leaving by back also clears smsPending, so no send stays pending after the screen
        // closes.
        if (KeyInput.isBack()) {
            setSubState(5, false);
            smsPending = false;
        }
    }

    private void drawBuyGold(Graphics graphics) {
        drawShopBase(graphics);
        showText(GameUtil.splitText(confirmPrompts[0], 132));
    }

    private void drawSideArrows(Graphics graphics) {
        // The image is loaded on first use and kept in the static field after that.
        if (sideArrowImage == null) {
            sideArrowImage = GameUtil.loadImage("/us_19.bins");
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
        drawPanel(graphics, panelImage, 60, 113, 119, 93);
        graphics.setColor(0);
        GameUtil.drawColor = GameUtil.textColor;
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

    public static void drawSelectList(Graphics graphics, String[] items, int selected) {
        int h = 60;
        int x = (320 - 167) >> 1;
        int y = 240 - (h << 1);
        int y1 = x + 12;
        // 背景高度按上一次绘制的条目数计算
        drawImageFrame(graphics, backgroundImage2, 45, x, 150, y1 + (listIndex - 1) * 24 + 11 - 50);
        // listIndex is static and doubles as the loop counter. When the loop ends it equals
        // items.length, which the next call reads.
        listIndex = 0;
        while (listIndex < items.length) {
            if (selected != listIndex) {
                graphics.setColor(0);
            } else {
                graphics.setColor(16777215);
            }
            drawText(graphics, items[listIndex], 120, y1 + listIndex * 24 + 11, 3);
            listIndex++;
        }
    }

    public void drawStatsPanel(Graphics graphics, Image frame, int[][] stats, Image[] icons, Image iconA) {
        drawImageFrame(graphics, backgroundImage2, 0, 259, 240, 61);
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
        int len1 = sb.length() - 1;
        sb.append("/");
        sb.append(lifeMax);
        drawRightDigits(graphics, sb.toString(), x + 10 + 43, y - 8, len1);
        sb.delete(0, sb.length());
        sb.append(mana);
        int len2 = sb.length() - 1;
        sb.append("/");
        sb.append(manaMax);
        drawRightDigits(graphics, sb.toString(), x + 10 + 43, y + 19, len2);
        offsetX -= 9;
        int arrowX = x + 110 - arrowIcon.getWidth() / 3;
        int[] yy = {y - 7, y + 19 + 1};
        // Each clip window shows a 15 px slice of arrowIcon. Drawing 15 px further left exposes
        // the next slice for the mana row.
        graphics.setClip(arrowX, yy[0], 15, 10);
        graphics.drawImage(arrowIcon, arrowX, yy[0], 0);
        graphics.setClip(arrowX, yy[1], 14, 10);
        graphics.drawImage(arrowIcon, arrowX - 15, yy[1], 0);
        graphics.setClip(0, 0, 240, 320);
    }

    public void drawTiles(Graphics graphics, Image frame, int[] states, int x, int y, int spacingX) {
        for (int i = 0; i < states.length; i++) {
            // Each state picks a 7 px wide column of the frame image, starting at x = state * 7.
            drawImageAligned(graphics, frame, states[i] * 7, 0, 7, frame.getHeight(), 0, x + i * spacingX, y, 20);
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
        GameUtil.drawText(graphics, text, drawX, drawY, 20);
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
        renderer.drawImage(graphics, image, sx, sy, sw, sh, transform, drawX, drawY, 20);
    }

    // 超出范围时循环到另一端
    public static int clamp(int value, int min, int max) {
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
        drawBorderFrame(graphics, titleX, 240, titleWidth + panelImage.getWidth(), titleHeight + panelImage.getHeight(),
                panelImage.getWidth() - 8);
        drawImageCorners(graphics, panelImage, 0, boxY, dialogWidth + panelImage.getWidth(),
                dialogHeight + panelImage.getHeight());
        drawBorderFrame(graphics, 0, boxY, dialogWidth + panelImage.getWidth(), dialogHeight + panelImage.getHeight(),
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
        // dialogOpened latches true once every size reaches its target. Nothing here resets it or
        // the sizes.
        if (titleHeight >= 28 - panelImage.getHeight() && dialogHeight >= 53 - panelImage.getHeight()
                && titleWidth >= targetWidth - panelImage.getWidth() && dialogWidth >= 240 - panelImage.getWidth()) {
            dialogOpened = true;
        }
        // The title and lines are drawn only once the boxes are fully open, so text never appears
        // over a box that is still growing.
        if (titleHeight >= 28 - panelImage.getHeight() && dialogHeight >= 53 - panelImage.getHeight()
                && titleWidth >= targetWidth - panelImage.getWidth() && dialogWidth >= 240 - panelImage.getWidth()) {
            GameUtil.textColor = 16766976;
            drawText(graphics, title,
                    titleX + (titleWidth + panelImage.getWidth() - graphics.getFont().stringWidth(title) >> 1),
                    240 + (titleHeight + panelImage.getHeight() - graphics.getFont().getHeight() >> 1), 0);
            for (int line = 0; line < lines.length; line++) {
                GameUtil.textColor = 16766976;
                drawWrappedText(graphics, lines[line], textX, textY + line * lineHeight, 20, line);
            }
        }
    }

    public static void drawWrappedText(Graphics graphics, String stringCN, int x, int y, int align, int lineNum) {
        int offsetW = 0;
        int offsetH = 0;
        int drawX = x;
        // Alignment uses the width of the whole string, including colour control characters that
        // are never drawn.
        if ((align & 4) != 4) {
            if ((align & 8) == 8) {
                drawX -= graphics.getFont().stringWidth(stringCN);
            } else if ((align & 2) == 2) {
                drawX -= graphics.getFont().stringWidth(stringCN) >> 1;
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
        String nCharstr = "";
        for (int i = 0; i < stringCN.length(); i++) {
            char nChar = stringCN.charAt(i); //当前字符
            // The marker character turns collection on, and any other control character turns it
            // off. markerActive is static, so this state carries over between calls.
            if (nChar == GameUtil.specialChars[3]) {
                markerActive = true;
            } else if (GameUtil.indexOfChar(nChar) != -1 && nChar != GameUtil.specialChars[3]) {
                markerActive = false;
            }
            Object extra = null;
            if (markerActive && nChar != '\u201c' && nChar != '\u201d' && nChar != GameUtil.specialChars[3]) {
                String fStr = String.valueOf(nChar);
                nCharstr = new StringBuffer().append(nCharstr).append(fStr).toString();
            }
            // Control characters only change the colour and take up no width.
            if (GameUtil.indexOfChar(nChar) != -1) {
                // 颜色控制字符：切换颜色，不绘制
                graphics.setColor(GameUtil.charColors[GameUtil.indexOfChar(nChar)]);
                GameUtil.drawColor = GameUtil.charColors[GameUtil.indexOfChar(nChar)];
            } else {
                int stringWidth = graphics.getFont()
                        .stringWidth(new StringBuffer().append("").append(nChar).toString());
                int spare = 0;
                int firstIndex = 1;
                if (firstIndex != 0) {
                    firstIndex = 0;
                }
                if (i > firstIndex) {
                    char preChar = stringCN.charAt(i - 1);
                    int preStringWidth = graphics.getFont()
                            .stringWidth(new StringBuffer().append("").append(preChar).toString());
                    // After a drawn character, x advances by that character's width. After a
                    // control character, it advances by the current character's width, except when
                    // the control character is first in the string.
                    if (GameUtil.indexOfChar(preChar) == -1) {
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
                GameUtil.drawText(graphics, new StringBuffer().append("").append(nChar).toString(), drawX + offsetW,
                        drawY + offsetH * graphics.getFont().getHeight(), 20);
            }
        }
    }
}
