import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen handler for the item list, the shop menu with its SMS purchases, and the store. The
 * static fields are shared by every instance.
 */
public class GameScreen implements Runnable {
    public static String costText = "\u5347\u7ea7\u9700\u82b1\u8d391000\u5143";
    public static int optionCount = 0;
    public int posX;
    public int posY;
    public Group player;
    public static MessageTarget dataStore;
    private static boolean initialized = false;
    public int pageIndex;
    private static Hero[] cardList;
    int offsetY;
    private boolean busy;
    public static int tickCount = 0;
    public static int stepCount = 3;
    public static int stepLimit = 3;
    public static int rowCount = 5;
    public static boolean smsPending = false;
    public int rank;
    public static int stageIndex = 0;
    public static int waveIndex = 0;
    public static int enemyCount = 0;
    public static int killCount = 0;
    public int selectedSlot;
    public int optionIndex;
    public static int bonusF = 0;
    public static int bonusG = 0;
    public static int bonusH = 0;
    public static int bonusI = 0;
    public static int bonusJ = 0;
    public static int bonusK = 0;
    public static boolean menuRestricted = false;
    public static short jadeCount = 0;
    private int backgroundIndex;
    private int itemCursor;
    private int infoTab;
    private String infoText;
    private static final String[] shopOptions = {"\u5151\u6362\u91d1\u94b1", "\u52b2\u7206\u4f18\u60e0",
            "\u53d8\u8eab\u5347\u7ea7", "\u8d2d\u4e70\u7075\u7389", "\u8fde\u5347\u4e09\u7ea7",
            "\u968f\u8eab\u5546\u57ce"};
    // Qualified names allow the texts to be declared later in the class
    public static String[] helpTexts = {GameScreen.exchangeText, GameScreen.expText, GameScreen.morphText, "",
            GameScreen.comboText, "", "", "\u662f\u5426\u56de\u5230\u4e3b\u83dc\u5355"};
    private int shopCursor;
    public static int shopPage;
    private boolean inStore;
    public boolean welcomeMode;
    public static boolean smsEnabled = true;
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
    private int firstVisible;
    private int lastVisible;
    public static int storeCategory = 0;
    public static int storeTab = 0;
    private int welcomeCursor;
    public boolean storeOpen;
    private static int storeScroll;
    private int visibleRows;
    private int detailCursor;
    int quantity;
    public int panelX;
    public int panelY;
    public int panelWidth;
    public int panelHeight;
    public int panelPadding;
    public static int maxLevel = 3;
    public static int idleFrames = 0;
    public static int defaultLevel = 1;
    public static int iconSize = 38;
    public static int bonusA = 0;
    public static int bonusB = 0;
    public static int bonusC = 0;
    public static int bonusD = 0;
    public static int morphState = 0;
    public static Image cursorImage;
    public static Image panelImage;
    public static Image fileImageA;
    public static Image[] imgArray;
    public static Image bgImageA;
    public static Image bgImageB;
    public static Image bgImageC;
    public static Image barImage;
    public static int appVersion = 1;
    public static int helpMode = 0;

    private void drawItemList(Graphics graphics) {
        int left = 32;
        int top = 56;
        drawBackground(graphics, backgroundIndex);
        // The order is maximum and current values of stat 5, then exp and next exp, all taken from
        // the first hero only.
        int[] stats = {cardList[0].maxStats[5], ((Actor) cardList[0]).stats[5], cardList[0].exp, cardList[0].nextExp};
        drawHeroStatus(graphics, cardList[0].portrait, imgArray[cardList[0].portrait], cardList[0].level, stats);
        short[] items = cardList[0].items;
        int textX = left + 20;
        int listTop = top + 111;
        drawPanel(left, top + 66, 176, 160, graphics);
        int iconX = left + 23;
        int nameX = iconX + 42;
        int counter = 0;
        // Three row frames are always drawn, however many items there are.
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
        // Items firstVisible to lastVisible are drawn inclusive. The row count starts at 0, so the
        // first visible item sits at listTop whatever its index is.
        for (int index = this.firstVisible; index <= lastVisible; index++) {
            Item item = Item.all[items[index]];
            // Subtraction binds tighter than the shift, so the text is centred in a 22-pixel row.
            // For example, a font height of 16 gives an offset of 3. Rows are 25 pixels apart.
            int rowY = listTop + (22 - graphics.getFont().getHeight() >> 1) + row * 25;
            int iconHeight = barImage.getHeight() / 3;
            // Multiplication binds tighter than the shift, so this is iconIndex * iconHeight * 2.
            // For example, index 1 with an icon height of 10 gives 20.
            int iconY = item.iconIndex * iconHeight << 1;
            drawRegion(graphics, barImage, 0, iconY, barImage.getWidth(), iconHeight, 0, iconX, rowY + 1, 20);
            if (index != itemCursor) {
                graphics.setColor(0);
                Engine.textColor = Engine.defaultTextColor;
            } else {
                graphics.setColor(16777215);
                Engine.textColor = 16777215;
            }
            drawText(graphics, item.name, nameX, rowY, 20);
            // The colour is reset after each item so the highlight does not carry over to the next
            // row or other text.
            Engine.textColor = Engine.defaultTextColor;
            row++;
        }
        // scroll bar
        graphics.setColor(7037714);
        graphics.drawRect(left + 157, top + 106, 8, 79);
        graphics.setColor(14339955);
        graphics.fillRect(left + 158, top + 107, 3, 78);
        graphics.fillRect(left + 162, top + 107, 3, 78);
        // The cursor travels over a track of 78 minus the cursor height. For example, with 5 items
        // and a cursor height of 8, cursor 4 sits 70 pixels down, at the bottom. Multiplying
        // before dividing keeps the integer result exact.
        if (items.length > 1) {
            graphics.drawImage(cursorImage, left + 159, top + 107 + itemCursor * (78 - cursorImage.getHeight()) / (items.length - 1), 0);
        } else {
            graphics.drawImage(cursorImage, left + 159, top + 107 + itemCursor * (78 - cursorImage.getHeight()) / items.length, 0);
        }
        // Page arrows appear only when there is more than one hero to switch between.
        if (cardList.length > 1) {
            drawPageArrows(graphics);
        }
    }

    private void updateItemInfo() {
        if (Input.isKeyPressed(16)) {
            infoTab++;
        }
        if (Input.isKeyPressed(1)) {
            infoTab--;
        }
        // Tabs stop at 0 and 2 rather than wrapping.
        infoTab = clamp(infoTab, 0, 2);
        if (Input.isConfirmPressed()) {
            short[] items = cardList[0].items;
            switch (infoTab) {
                case 0:
                    // Tab 0 needs the item to be a DescribedItem. Any other item type throws
                    // ClassCastException here.
                    infoText = ((DescribedItem) Item.all[items[itemCursor]]).description;
                    break;
                case 1:
                    infoText = Item.all[items[itemCursor]].effectText;
                    break;
                case 2:
                    infoText = Item.all[items[itemCursor]].sourceText;
                    break;
                default:
                    break;
            }
            // State 6 shows the chosen text in a box. Back or confirm there returns to state 4.
            setMenuState(6, true);
        }
        if (Input.isBackPressed()) {
            setMenuState(4, false);
        }
    }

    private void drawItemInfo(Graphics graphics) {
        drawItemList(graphics);
    }

    private void updateItemDetail() {
        if (Input.isBackPressed() || Input.isConfirmPressed()) {
            setMenuState(4, false);
        }
    }

    private void drawItemDetail(Graphics graphics) {
        drawItemInfo(graphics);
        short[] items = cardList[0].items;
        drawInfoBox(graphics, Item.all[items[itemCursor]].name, infoText);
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
                bgImageA = Engine.loadImage("/us_20.bins");
                bgImageB = Engine.loadImage("/us_07.bins");
                bgImageC = Engine.loadImage("/us_08.bins");
                fileImageA = Engine.loadImage("/us_14.bins");
            }
            drawStoreScreen(graphics);
        }
    }

    private void updateOptions() {
        if (Input.isBackPressed()) {
            setScreen(3);
        }
        // Only values 0 to 3 can be stored. A confirmed choice is written to the current option
        // and restarts tickCount.
        if (shopCursor > 3) {
            shopCursor = 0;
        }
        if (Input.isConfirmPressed()) {
            switch (shopCursor) {
                case 0:
                    Options.values[optionIndex] = 0;
                    tickCount = 0;
                    break;
                case 1:
                    Options.values[optionIndex] = 1;
                    tickCount = 0;
                    break;
                case 2:
                    Options.values[optionIndex] = 2;
                    tickCount = 0;
                    break;
                case 3:
                    Options.values[optionIndex] = 3;
                    tickCount = 0;
                    break;
                default:
                    break;
            }
        }
        // Downward movement stops at optionCount - 1, so an optionCount of 0 keeps the cursor at
        // 0.
        if ((Input.isKeyPressed(16) || Input.isKeyPressed(4)) && shopCursor < optionCount - 1) {
            shopCursor++;
        }
        if ((Input.isKeyPressed(1) || Input.isKeyPressed(64)) && shopCursor > 0) {
            shopCursor--;
        }
    }

    private void updateShopMenu() {
        if (Input.isBackPressed()) {
            setScreen(3);
        }
        if (Input.isConfirmPressed()) {
            switch (shopCursor) {
                case 0:
                case 7:
                    shopPage = 1;
                    break;
                case 1:
                    // Any tier other than 0 or 1 skips the purchase page and goes straight to the
                    // result page with the third tier text.
                    if (Engine.expTier != 0 && Engine.expTier != 1) {
                        resultMessage = purchaseResults[shopCursor];
                        resultMessage = Engine.expTierTexts[2];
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
                        if (cardList[heroIndex].level >= Engine.levelTable.length - 1) {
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
                    Engine.soundOn = !Engine.soundOn;
                    if (Engine.soundOn) {
                        Engine.playSound(0);
                        break;
                    }
                    Engine.stopSound();
                    break;
                case 8:
                    setScreen(3);
                    break;
                default:
                    break;
            }
        }
        // Entries 2 and 3 are skipped while morphState is 0 or the menu is restricted. Moving
        // down, 2 is checked before 3, so from 1 the cursor lands on 4. Moving up checks 3 before
        // 2, so from 4 it lands on 1.
        if (Input.isKeyPressed(16) || Input.isKeyPressed(4)) {
            shopCursor++;
            if ((morphState == 0 || menuRestricted) && shopCursor == 2) {
                shopCursor++;
            }
            if ((morphState == 0 || menuRestricted) && shopCursor == 3) {
                shopCursor++;
            }
        }
        if (Input.isKeyPressed(1) || Input.isKeyPressed(64)) {
            shopCursor--;
            if ((morphState == 0 || menuRestricted) && shopCursor == 3) {
                shopCursor--;
            }
            if ((morphState == 0 || menuRestricted) && shopCursor == 2) {
                shopCursor--;
            }
        }
        // The clamp runs after the skips, so stepping past either end leaves the cursor on the
        // first or last option.
        shopCursor = clamp(shopCursor, 0, shopOptions.length - 1);
    }

    private void drawShopMenu(Graphics graphics) {
        drawMenu(graphics, shopOptions, shopCursor);
    }

    private void updatePurchase() {
        if (Input.isBackPressed()) {
            smsPending = false;
            shopPage = 0;
        }
        // While SMS is disabled, confirm is ignored, but back still returns to the shop menu.
        if (smsEnabled && Input.isConfirmPressed()) {
            switch (shopCursor) {
                case 0:
                    helpMode = 0;
                    // For version 1, a successful send grants the reward at once. For version 2,
                    // smsModes decides the outcome. Mode 0 only reports whether the send worked
                    // and grants nothing, while mode 1 grants the reward the same way version 1
                    // does. With any other version or mode, resultMessage is left as it was, but
                    // the result page is still shown.
                    if (appVersion == 1) {
                        if (Engine.sendSms("01", dataStore, 0)) {
                            player.money += 9999;
                            // The sum is computed as an int, so the short is not overflowed before
                            // the check. The count never goes above 99.
                            if (jadeCount + Engine.jadeBonus >= 99) {
                                jadeCount = 99;
                            } else {
                                jadeCount += Engine.jadeBonus;
                            }
                            resultMessage = purchaseResults[shopCursor];
                        } else {
                            resultMessage = "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25";
                        }
                    } else if (appVersion == 2) {
                        if (Engine.smsModes[0] == 0) {
                            if (Engine.sendSms("01", dataStore, 0)) {
                                resultMessage = "\u77ed\u4fe1\u53d1\u9001\u6210\u529f";
                            } else {
                                resultMessage = "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25";
                            }
                        } else if (Engine.smsModes[0] == 1) {
                            if (Engine.sendSms("01", dataStore, 0)) {
                                player.money += 9999;
                                if (jadeCount + Engine.jadeBonus >= 99) {
                                    jadeCount = 99;
                                } else {
                                    jadeCount += Engine.jadeBonus;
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
                        if (Engine.sendSms("02", dataStore, 1)) {
                            if (jadeCount + Engine.jadeBonus >= 99) {
                                jadeCount = 99;
                            } else {
                                jadeCount += Engine.jadeBonus;
                            }
                            Engine.expTier++;
                            Engine.expMultiplier = 2;
                            // The raised exp tier and multiplier are saved straight away.
                            saveData(4);
                            resultMessage = purchaseResults[shopCursor];
                        } else {
                            resultMessage = "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25";
                        }
                    } else if (appVersion == 2) {
                        if (Engine.smsModes[1] == 0) {
                            if (Engine.sendSms("02", dataStore, 1)) {
                                resultMessage = "\u77ed\u4fe1\u53d1\u9001\u6210\u529f";
                            } else {
                                resultMessage = "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25";
                            }
                        } else if (Engine.smsModes[1] == 1) {
                            if (Engine.sendSms("02", dataStore, 1)) {
                                if (jadeCount + Engine.jadeBonus >= 99) {
                                    jadeCount = 99;
                                } else {
                                    jadeCount += Engine.jadeBonus;
                                }
                                Engine.expTier++;
                                Engine.expMultiplier = 2;
                                saveData(4);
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
                            if (Engine.sendSms("03", dataStore, 2)) {
                                morphState = 2;
                                saveData(4);
                                resultMessage = purchaseResults[shopCursor];
                                canMorph = false;
                            } else {
                                resultMessage = "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25";
                            }
                        } else if (appVersion == 2) {
                            if (Engine.smsModes[2] == 0) {
                                if (Engine.sendSms("03", dataStore, 2)) {
                                    resultMessage = "\u77ed\u4fe1\u53d1\u9001\u6210\u529f";
                                } else {
                                    resultMessage = "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25";
                                }
                            } else if (Engine.smsModes[2] == 1) {
                                if (Engine.sendSms("03", dataStore, 2)) {
                                    morphState = 2;
                                    saveData(4);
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
                        if (Engine.sendSms("18", dataStore, 14)) {
                            for (int heroIndex = 0; heroIndex < cardList.length; heroIndex++) {
                                // Every hero is unlocked by this purchase, including heroes
                                // already at the top level.
                                if (!cardList[heroIndex].unlocked) {
                                    cardList[heroIndex].unlocked = true;
                                }
                                if (cardList[heroIndex].level < Engine.levelTable.length - 1) {
                                    // hero is the same object as cardList[heroIndex], seen as an
                                    // Actor so its items field can be replaced.
                                    Actor hero = cardList[heroIndex];
                                    // The gain is capped so the level ends at levelTable.length -
                                    // 1. For example, with a table length of 10 and level 8, one
                                    // level is added instead of three. This capped branch appends
                                    // no skills.
                                    if (cardList[heroIndex].level + 3 >= Engine.levelTable.length) {
                                        int level = cardList[heroIndex].level;
                                        cardList[heroIndex].addLevels(Engine.levelTable.length - level - 1);
                                        cardList[heroIndex].updateStats();
                                    } else {
                                        cardList[heroIndex].addLevels(3);
                                        cardList[heroIndex].updateStats();
                                        // add the skills learned at the three new levels
                                        for (int level = cardList[heroIndex].level; level > cardList[heroIndex].level - 3; level--) {
                                            if (Engine.levelSkills[heroIndex][level] != -1) {
                                                short skill = (short) Engine.levelSkills[heroIndex][level];
                                                // Each skill grows the items array by one and
                                                // appends the skill at the end. The field is
                                                // replaced, so anything still holding the old array
                                                // will not see the new entry.
                                                short[] grown = new short[hero.items.length + 1];
                                                Engine.arrayCopy(hero.items, 0, grown, 0, hero.items.length);
                                                grown[hero.items.length] = skill;
                                                hero.items = grown;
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
                        if (Engine.smsModes[14] == 0) {
                            if (Engine.sendSms("18", dataStore, 14)) {
                                resultMessage = "\u77ed\u4fe1\u53d1\u9001\u6210\u529f";
                            } else {
                                resultMessage = "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25";
                            }
                        } else if (Engine.smsModes[14] == 1) {
                            if (Engine.sendSms("18", dataStore, 14)) {
                                for (int heroIndex = 0; heroIndex < cardList.length; heroIndex++) {
                                    if (!cardList[heroIndex].unlocked) {
                                        cardList[heroIndex].unlocked = true;
                                    }
                                    if (cardList[heroIndex].level < Engine.levelTable.length - 1) {
                                        Actor hero = cardList[heroIndex];
                                        if (cardList[heroIndex].level + 3 >= Engine.levelTable.length) {
                                            int level = cardList[heroIndex].level;
                                            cardList[heroIndex].addLevels(Engine.levelTable.length - level - 1);
                                            cardList[heroIndex].updateStats();
                                        } else {
                                            cardList[heroIndex].addLevels(3);
                                            cardList[heroIndex].updateStats();
                                            for (int level = cardList[heroIndex].level; level > cardList[heroIndex].level - 3; level--) {
                                                if (Engine.levelSkills[heroIndex][level] != -1) {
                                                    short skill = (short) Engine.levelSkills[heroIndex][level];
                                                    short[] grown = new short[hero.items.length + 1];
                                                    Engine.arrayCopy(hero.items, 0, grown, 0, hero.items.length);
                                                    grown[hero.items.length] = skill;
                                                    hero.items = grown;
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
                    setScreen(1);
                    break;
                default:
                    break;
            }
        }
    }

    private void drawPurchase(Graphics graphics) {
        Object empty = null;
        // The texts are rebuilt on every draw so they carry the current priceText and the current
        // morph state.
        helpTexts[0] = new StringBuffer()
                .append("\u4e24\u5143\u8d2d\u4e709999\u94f6\u4e24|\u5e76\u8d60\u900110\u9897\u7075\u7389")
                .append(Engine.priceText).toString();
        helpTexts[1] = new StringBuffer().append("\u6253\u602a\u53cc\u500d\u7ecf\u9a8c").append(Engine.priceText).toString();
        if (canMorph) {
            helpTexts[2] = new StringBuffer().append("\u53d8\u8eab\u6e05\u602a\u5347\u7ea7").append(Engine.priceText).toString();
        } else {
            helpTexts[2] = "\u5df2\u7ecf\u662f\u53d8\u8eab\u72b6\u6001\uff01\n\u4e0d\u80fd\u518d\u53d1\u9001\u77ed\u606f\uff01\n\u8bf7\u6309\u53d6\u6d88\u952e\uff01";
        }
        helpTexts[5] = new StringBuffer().append("\u8fde\u5347\u4e09\u7ea7").append(Engine.priceText).toString();
        String[] lines;
        // Entry 1 is built from the tier text for the current expTier instead of from helpTexts.
        // It is wrapped to a width of 152 like the others.
        if (shopCursor == 1) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(expText);
            buffer.append(Engine.expTierTexts[Engine.expTier]);
            buffer.append(Engine.priceText);
            lines = Engine.wrapText(buffer.toString(), 152);
        } else {
            lines = Engine.wrapText(helpTexts[shopCursor], 152);
        }
        // Each draw also sets smsTitle and smsBody from the entry under the cursor, so they follow
        // whatever is on screen.
        Engine.smsTitle = shopOptions[shopCursor];
        Engine.smsBody = helpTexts[shopCursor];
        if (Engine.altLayout) {
            Engine.softKeyLayout = 4;
        } else {
            Engine.softKeyLayout = 2;
        }
        showDialog(lines);
    }

    private void drawReturnConfirm(Graphics graphics) {
        Object empty = null;
        // The last helpTexts entry is kept for the return prompt.
        showDialog(Engine.wrapText(helpTexts[helpTexts.length - 1], 152));
    }

    private void updateResult() {
        if (Input.isBackPressed() || Input.isConfirmPressed()) {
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
                if (storeOpen) {
                    if (welcomeMode && welcomeCursor != 2) {
                        updateWelcome();
                    }
                    if (!welcomeMode) {
                        updateStoreMenu();
                    }
                }
                break;
            case 1:
                updateStoreList();
                break;
            case 2:
                updateStoreDetail();
                break;
            case 3:
                updateStoreConfirm();
                break;
            case 4:
                updateStoreList();
                break;
            case 5:
                updateStoreQuantity();
                break;
            case 6:
                updateStoreBuy();
                break;
            case 7:
                updateStoreResult();
                break;
            default:
                break;
        }
    }

    private void drawStore(Graphics graphics) {
        switch (storeState) {
            case 0:
                if (storeOpen) {
                    if (welcomeMode && welcomeCursor != 2) {
                        drawWelcome(graphics);
                    }
                    if (!welcomeMode) {
                        drawStoreMenu(graphics);
                    }
                }
                break;
            case 1:
                drawStoreList(graphics);
                break;
            case 2:
                drawStoreDetail(graphics);
                break;
            case 3:
                drawStoreConfirm(graphics);
                break;
            case 4:
                drawStoreList(graphics);
                break;
            case 5:
                drawStoreQuantity(graphics);
                break;
            case 6:
                drawStoreBuy(graphics);
                break;
            case 7:
                drawStoreResult(graphics);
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
                storeScroll = 0;
                firstVisible = 0;
                // The last visible row is min(length - 1, visibleRows), inclusive. For example, 10
                // items with visibleRows 3 give rows 0 to 3, and 2 items give rows 0 to 1. The
                // list for category c is read from storeItems[c * 2].
                lastVisible = Engine.storeItems[storeCategory * 2].length < visibleRows + 1 ? Engine.storeItems[storeCategory * 2].length - 1 : visibleRows;
                break;
            case 2:
                detailCursor = 0;
                break;
            case 5:
                quantity = 1;
                break;
            default:
                break;
        }
    }

    private void updateWelcome() {
        if (Input.isBackPressed()) {
            setScreen(3);
        }
        if (Input.isConfirmPressed()) {
            switch (welcomeCursor) {
                case 0:
                    setStoreState(1, true);
                    break;
                case 1:
                    setScreen(3);
                    break;
                default:
                    break;
            }
        }
        if (Input.isKeyPressed(1)) {
            welcomeCursor--;
        }
        if (Input.isKeyPressed(16)) {
            welcomeCursor++;
        }
        // The welcome panel and the store menu share welcomeCursor. Each clamps it to its own
        // option count.
        welcomeCursor = clamp(welcomeCursor, 0, welcomeOptions.length - 1);
    }

    private void updateStoreMenu() {
        // Leaving resets welcomeMode and the text colour, so the welcome panel shows first the
        // next time the store is entered.
        if (Input.isBackPressed()) {
            setScreen(3);
            storeOpen = false;
            welcomeMode = true;
            Engine.textColor = Engine.defaultTextColor;
        }
        if (Input.isConfirmPressed()) {
            switch (welcomeCursor) {
                case 0:
                case 1:
                    storeTab = welcomeCursor;
                    // The category is the cursor plus one, so 1 or 2. The list then reads
                    // storeItems[2] or storeItems[4].
                    storeCategory = welcomeCursor + 1;
                    setStoreState(1, true);
                    break;
                case 2:
                    welcomeMode = true;
                    Engine.textColor = Engine.defaultTextColor;
                    setScreen(3);
                    break;
                default:
                    break;
            }
        }
        if (Input.isKeyPressed(1)) {
            welcomeCursor--;
        }
        if (Input.isKeyPressed(16)) {
            welcomeCursor++;
        }
        welcomeCursor = clamp(welcomeCursor, 0, storeOptions.length - 1);
    }

    private void drawWelcome(Graphics graphics) {
        showSoftKeys(true);
        drawFrame(graphics, panelImage, 73, 118, 94, 83);
        Engine.textColor = Engine.defaultTextColor;
        drawText(graphics, "\u6b22\u8fce\u5149\u4e34", 120, 127, 18);
        for (int option = 0; option < welcomeOptions.length; option++) {
            // Only the row under the cursor is drawn white. The others go back to the default text
            // colour.
            if (option != welcomeCursor) {
                graphics.setColor(0);
                Engine.textColor = Engine.defaultTextColor;
            } else {
                graphics.setColor(16777215);
                Engine.textColor = 16777215;
            }
            drawText(graphics, welcomeOptions[option], 120, 150 + option * 18, 18);
        }
    }

    private void drawStoreMenu(Graphics graphics) {
        showSoftKeys(false);
        drawFrame(graphics, panelImage, 73, 108, 94, 103);
        Engine.textColor = Engine.defaultTextColor;
        drawText(graphics, "\u6b22\u8fce\u5149\u4e34", 120, 117, 18);
        for (int option = 0; option < storeOptions.length; option++) {
            if (option != welcomeCursor) {
                graphics.setColor(0);
                Engine.textColor = Engine.defaultTextColor;
            } else {
                graphics.setColor(16777215);
                Engine.textColor = 16777215;
            }
            drawText(graphics, storeOptions[option], 120, 140 + option * 18, 18);
        }
    }
}
