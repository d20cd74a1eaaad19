import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen implements Runnable {

    public static int selectedIndex = 0;
    public static String upgradeTitle = "装备升级";
    public static String costText = "升级需花费1000元";
    public static int category = 0;
    public static Graphics graphics;
    public int menuIndex;
    public int levelValue;
    public Group player;
    public int hoverIndex = 0;
    boolean visible;
    public int cellSize;
    private Image background;
    public int panelWidth;
    private static Hero[] cardList;
    int cursorX;
    int cursorY;
    public static int lastCommand = -1;
    public static int delay = 0;
    public static int cursor = 0;
    public static int cellHeight = 0;
    public int savedFirst;
    public static int focusIndex = 0;
    public int savedSecond;
    public int offsetY;
    public int lineCount;
    public int bonusValue;
    public static int curLevel;
    public static int imageIndex;
    public static int fillColor = 0;
    public static int fruitCount = 0;
    public static int colorIndexA = 3;
    public static int colorIndexB = 3;
    public static int colorIndexC = 5;
    public static int listMode = 0, dialogMode = 0, buyMode = 0;
    public static int frameCount;
    public int gold;
    public int animFrame;
    private int frameWidth;
    public int itemCount;
    public final int fixedA;
    public final int fixedB;
    public final int fixedC;
    public final int fixedD;
    public final int fixedE;
    public final int fixedF;
    private Goods[] entries;
    private int[] entryCounts;
    public int currentPage;
    private int prevSubPage;
    private int entryCursor;
    private int stateR;
    private boolean itemUsed;
    private static final String[] errorMessages = new String[]{"角色级别不够", "该角色无法使用", "专属物品，不能使用"};
    private String[] resultText;
    private int sellCount;
    private String detailText;
    private int optionIndex;
    private int stateU;
    public static int progress = 0, progressMax = 0;
    private int stateV;
    private final String[] argNames;
    private int stateW;
    private int stateX;
    private final String[] argDescs;
    private int stateY;
    private String[] rewardNames;
    private short[] rewardValues;
    private boolean showCompare;
    private int selectedItem;
    private int subCursor;
    private String detailText2;
    public static int menuState;
    private int firstVisible;
    private int lastVisible;
    public static int tickCount = 0;
    public static int lastGroup = 0;
    public static int groupIndex = 0;
    private int animStep;
    public static Image[] imgArray;
    public static Image effectImage;

    private void useItem() {
        int goodsIndex = ((Goods) entries[entryCursor]).id;
        GoodsDef goodsDef = GoodsDef.list[goodsIndex];
        // Every member's HP and MP are recorded before the item takes effect, so the earlier
        // values survive whatever useGoods changes.
        for (int i = 0; i < ((Cursor) player).members.length; i++) {
            Hero role = (Hero) ((Cursor) player).members[i];
            role.lastHp = role.curStats[5];
            role.lastMp = role.mp;
        }
        Hero heroRole = (Hero) ((Cursor) player).members[stateR];
        // useGoods runs before the kind checks below, for every kind of entry. Its result code is
        // then read differently for kind 0 and kind 1.
        int useResult = ((Cursor) player).members[stateR].useGoods(goodsDef);
        // 16777215 is 0xFFFFFF, which is white in the RGB form Graphics.setColor takes.
        graphics.setColor(16777215);
        if (((Goods) entries[entryCursor]).kind == 0) {
            // For kind 0 only result 0 consumes the item. Codes 1 to 3 leave without showing a
            // message page.
            switch (useResult) {
                case 0:
                    player.removeGoods(goodsIndex);
                    setPanelData(true);
                    itemUsed = true;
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
                    detailText = "角色死亡无法使用";
                    setSubPage(2, true);
                    return;
            }
        } else if (((Goods) entries[entryCursor]).kind != 1 || ((Goods) entries[entryCursor]).id >= GameData.bookLimit) {
            detailText = "无法使用该道具";
            setSubPage(2, true);
            return;
        } else {
            switch (useResult) {
                case 0:
                    StringBuffer message = new StringBuffer();
                    message.append(Dialog.skillList[goodsDef.effectId + 0].name);
                    message.append("升到");
                    message.append(((goodsDef.effectId + 0) % 0) + 1);
                    message.append("级");
                    detailText = message.toString();
                    player.removeGoods(goodsIndex);
                    setPanelData(true);
                    break;
                case 1:
                    detailText = "技能等级过低";
                    break;
                case 2:
                    detailText = "已学习该技能";
                    break;
                case 3:
                    detailText = "无法使用该道具";
                    break;
                case 4:
                    detailText = "死亡无法使用";
                    break;
                // Result 5 also consumes the book. Its message names the member instead of a new
                // level.
                case 5:
                    StringBuffer message2 = new StringBuffer();
                    message2.append(((Cursor) player).members[stateR].name);
                    message2.append("领悟");
                    message2.append(Dialog.skillList[goodsDef.effectId + 0].name); //技能编号
                    detailText = message2.toString();
                    player.removeGoods(goodsIndex);
                    setPanelData(true);
                    break;
            }
            // Every kind 1 result, whether the book was used up or not, ends on the message page
            // showing detailText.
            setSubPage(2, true);
        }
    }

    private void checkEquip() {
        int weId = ((Goods) entries[entryCursor]).id;
        EntryDef equip = EntryDef.list[weId];
        Hero heroRole = (Hero) ((Cursor) player).members[stateR];
        // heroLimit 4 and typeLimit 2 accept any hero and any type. This is the same test
        // filterEquip uses to build the candidate list.
        if (equip.minLevel <= heroRole.level && (equip.typeLimit == 2 || equip.typeLimit == heroRole.type) && (equip.heroLimit == 4 || equip.heroLimit == heroRole.id)) {
            setSubPage(6, true);
            return;
        }
        // When several limits fail, the hero limit is reported first, then the type limit, then
        // the level.
        if (equip.heroLimit != 4 && equip.heroLimit != heroRole.id) {
            detailText = errorMessages[2];
        } else if (equip.typeLimit != 2 && equip.typeLimit != heroRole.type) {
            detailText = errorMessages[1];
        } else if (equip.minLevel > heroRole.level) {
            detailText = errorMessages[0];
        }
        setSubPage(2, true);
    }

    private void equipItem() {
        if (KeyInput.confirmPressed()) {
            Hero heroRole = (Hero) ((Cursor) player).members[stateR];
            heroRole.equip(((Goods) entries[entryCursor]).kind, ((Goods) entries[entryCursor]).id);
            detailText = "装备成功";
            setPanelData(true);
            setSubPage(2, true);
            updateHeroPanel(heroRole);
        }
        if (KeyInput.backPressed()) {
            setSubPage(3, false);
        }
    }

    private void drawDetail(Graphics g) {
        renderList(g);
        drawTwoColumnList(g, ((Cursor) player).members[stateR].name, resultText);
    }


    private String[] buildStatDiff(EntryDef newItem, EntryDef oldItem) {
        int[] oldAttrs = new int[6];
        // A null first argument, such as an empty slot, is compared as all-zero attributes, so
        // every entry shows the full value of the second item.
        if (newItem == null) {
            for (int i = 0; i < 6; i++) {
                oldAttrs[i] = 0;//装备前属性值
            }
        } else {
            for (int k = 0; k < 6; k++) {
                if (k < 6) {
                    oldAttrs[k] = ((EquipItem) newItem).attrs[k];
                } else {
                    oldAttrs[k] = newItem.bonus;
                }
            }
        }
        int[] newAttrs = new int[6];
        for (int l = 0; l < 6; l++) {
            if (l < 6) {
                newAttrs[l] = ((EquipItem) oldItem).attrs[l];
            } else {
                newAttrs[l] = oldItem.bonus;
            }
        }
        String[] result = new String[6];
        StringBuffer sb = new StringBuffer();
        for (int index = 0; index < 6; index++) {
            int extra = 0;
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
        if (KeyInput.leftPressed()) {
            this.sellCount--;
        }
        if (KeyInput.rightPressed()) {
            this.sellCount++;
        }
        // The count is kept between 1 and the number owned on every frame, so holding left or
        // right cannot go past either end.
        this.sellCount = GameData.clamp(this.sellCount, 1, this.entryCounts[this.entryCursor]);
        if (KeyInput.backPressed()) {
            setSubPage(this.prevSubPage, false);
        }
        if (KeyInput.confirmPressed()) {
            // The whole sale is paid before the items are removed one per loop pass. isTradeTab
            // decides whether goods or equipment are removed.
            this.player.money += this.sellCount * ((Goods) this.entries[this.entryCursor]).price;
            for (int d2 = 0; d2 < this.sellCount; d2++) {
                if (isTradeTab()) {
                    this.player.removeGoods(this.entries[this.entryCursor].id);
                } else {
                    this.player.removeEquip(this.entries[this.entryCursor].id);
                }
            }
            setPanelData(true);
            setSubPage(2, true);
            this.detailText = "出售成功";
        }
    }

    private void drawSellPrompt(Graphics g) {
        renderActions(g);
        // The last two flags are true only while the count can still go down or up, one flag per
        // arrow.
        drawPurchaseDialog(g, effectImage, this.entries[this.entryCursor].name, String.valueOf(this.sellCount), String.valueOf(this.sellCount * ((Goods) this.entries[this.entryCursor]).price), this.sellCount != 1, this.sellCount != this.entryCounts[this.entryCursor]);
    }

    /**
     * Confirm and back both return to the page saved in prevSubPage.
     */
    private void handleBack() {
        if (KeyInput.confirmPressed() || KeyInput.backPressed()) {
            setSubPage(this.prevSubPage, false);
        }
    }

    private void drawMessage(Graphics g) {
        renderTargetSelect(g);
        drawMessageBox(g, this.detailText, 0);
    }

    private void handleBackKey() {
        if (KeyInput.backPressed() || KeyInput.confirmPressed()) {
            setSubPage(this.prevSubPage, false);
        }
    }

    private void handleCancelKey() {
        if (KeyInput.backPressed() || KeyInput.confirmPressed()) {
            setSubPage(this.prevSubPage, false);
        }
    }

    private void drawItemDetail(Graphics g) {
        renderActions(g);
        drawTextPanel(g, this.entries[this.entryCursor].name, ((EquipItem) this.entries[this.entryCursor]).desc);
    }

    private void drawUpgradeDialog(Graphics g) {
        renderActions(g);
        drawTextPanel(g, upgradeTitle, costText);
    }



    /**
     * optionIndex selects the sub-page, 0 to 8. The A and B variants handle only subsets of these
     * pages, and unknown values do nothing.
     */
    private void updateSubState() {
        //子页面
        switch (this.optionIndex) {
            case 0:
                handleMainMenu();
                return;
            case 1:
                handleItemMenu();
                return;
            case 2:
                handleEquipMenu();
                return;
            case 3:
                handleSkillMenu();
                return;
            case 4:
                handleSkillList();
                return;
            case 5:
                updateItemSelect();
                return;
            case 6:
                handleBackInput();
                return;
            case 7:
                handleItemSub();
                return;
            case 8:
                handleItemSubBack();
                return;
            default:
                return;
        }
    }

    private void updateSubStateA() {
        switch (this.optionIndex) {
            case 2:
                handleEquipMenu();
                return;
            case 3:
                handleSkillMenu();
                return;
            case 7:
                handleItemSub();
                return;
            case 8:
                handleItemSubBack();
                return;
            default:
                return;
        }
    }

    private void updateSubStateB() {
        switch (this.optionIndex) {
            case 4:
                handleSkillList();
                return;
            case 5:
                updateItemSelect();
                return;
            case 6:
                handleBackInput();
                return;
            default:
                return;
        }
    }

    private void drawCurrentCategory(Graphics g) {
        switch (this.optionIndex) {
            case 0:
                drawMainMenu(g);
                return;
            case 1:
                drawMenuList(g);
                return;
            case 2:
                drawEquipSlots(g);
                return;
            case 3:
                drawItemScreen(g);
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
                drawItemList(g);
                return;
            case 8:
                drawItemInfo(g);
                return;
            default:
                return;
        }
    }

    private void drawSecondaryCategory(Graphics g) {
        switch (this.optionIndex) {
            case 2:
                drawEquipSlots(g);
                return;
            case 3:
                drawItemScreen(g);
                return;
            case 7:
                drawItemList(g);
                return;
            case 8:
                drawItemInfo(g);
                return;
            default:
                return;
        }
    }

    private void drawSubMenuC(Graphics g) {
        switch (this.optionIndex) {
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
     * The page being left is kept in stateU. With flag false only the page changes and its cursor
     * keeps its old value, which lets back keys return to the same row.
     */
    private void setSubMenuState(int subState, boolean flag) {
        this.stateU = this.optionIndex;
        this.optionIndex = subState;
        if (!flag) {
            return;
        }
        switch (this.optionIndex) {
            case 1:
                this.stateV = 0;
                return;
            case 2:
                this.stateW = 0;
                return;
            case 3:
                this.stateY = 0;
                filterEquip(this.stateW, this.player.equipIds, cardList[0]);
                this.firstVisible = 0;
                // The candidate window shows at most four rows. rewardNames always starts with the
                // unequip row, so lastVisible is at least 0. With 6 names it is 3, and with 2
                // names it is 1.
                this.lastVisible = this.rewardNames.length < 4 ? this.rewardNames.length - 1 : 3;
                return;
            case 4:
                this.selectedItem = 0;
                this.firstVisible = 0;
                // The skill window shows at most three rows.
                this.lastVisible = cardList[0].skills.length < 3 ? cardList[0].skills.length - 1 : 2;
                return;
            case 5:
                this.subCursor = 0;
                return;
            // Case 7 falls through to default, which only returns.
            case 7:
                this.stateX = 0;
            default:
                return;
        }
    }

    private void handleMainMenu() {
        if (KeyInput.isPressed(64)) {
            rotateParty(0);
        }
        if (KeyInput.isPressed(4)) {
            rotateParty(1);
        }
        if (KeyInput.confirmPressed()) {
            setSubScreen(0, false);
        }
        if (KeyInput.backPressed()) {
            setSubScreen(0, false);
        }
    }

    private void drawMainMenu(Graphics g) {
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
        expBuffer.append(((Actor) role).stats[0]);
        expBuffer.append("/");
        expBuffer.append(((Actor) role).stats[1]);
        String hpMp = expBuffer.toString();
        // Stats 3 and 4 are shown divided by 100 and rate 0 divided by 10, so a stored 2500 shows
        // as 25.
        String[] attrs = new String[]{exp, hpMp, String.valueOf(((Actor) role).stats[2]), String.valueOf(((Actor) role).stats[3] / 100), String.valueOf(((Actor) role).stats[4] / 100), String.valueOf(role.rates[0] / 10), String.valueOf(role.rates[2])};
        int resId = role.id;
        int level = role.level;
        int[] bars = new int[]{role.curStats[5], ((Actor) role).stats[5], role.mp, role.maxMp};
        this.levelValue = role.level;
        drawTabs(g, this.frameWidth);
        drawDetailCard(g, resId, imgArray[resId], level, bars);
        drawAttributes(g, attrs, level);
        // The check-equipment panel is drawn only when there is more than one hero to switch to.
        if (cardList.length > 1) {
            drawCheckEquipPanel(g);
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
                selectedIndex = cardList[0].id;
                return;
            }
            case 1: {
                Hero temp = cardList[0];
                //上移
                for (int i = 0; i < cardList.length - 1; i++) {
                    cardList[i] = cardList[i + 1];
                }
                cardList[cardList.length - 1] = temp;
                selectedIndex = cardList[0].id;
            }
            default:
                return;
        }
    }

    private void handleItemMenu() {
        if (KeyInput.isPressed(1)) {
            this.stateV--;
        }
        if (KeyInput.isPressed(16)) {
            this.stateV++;
        }
        this.stateV = clamp(this.stateV, 0, this.argNames.length - 1);
        if (KeyInput.confirmPressed()) {
            // Row 0 opens the equipment slots and row 1 the skill list. Other rows do nothing.
            switch (this.stateV) {
                case 0:
                    setSubMenuState(2, true);
                    break;
                case 1:
                    setSubMenuState(4, true);
                    break;
                default:
                    break;
            }
        }
        if (KeyInput.backPressed()) {
            setSubMenuState(0, false);
        }
    }

    private void drawMenuList(Graphics g) {
        drawMainMenu(g);
        drawSelectList(g, this.argNames, this.stateV);
    }

    private void handleEquipMenu() {
        if (KeyInput.isPressed(1)) {
            this.stateW--;
        }
        if (KeyInput.isPressed(16)) {
            this.stateW++;
        }
        // There are four equipment slots, numbered 0 to 3.
        this.stateW = clamp(this.stateW, 0, 3);
        if (KeyInput.confirmPressed()) {
            // An empty slot (-1) goes straight to the candidate list. A filled slot first shows
            // the option menu on page 7.
            if (cardList[0].equipSlots[this.stateW] == -1) {
                setSubMenuState(3, true);
            } else {
                setSubMenuState(7, true);
            }
        }
        if (KeyInput.backPressed()) {
            setSubScreen(0, false);
        }
        if (KeyInput.isPressed(64)) {
            rotateParty(0);
        }
        if (KeyInput.isPressed(4)) {
            rotateParty(1);
        }
    }

    private void drawEquipSlots(Graphics g) {
        int x = 32;
        int y = 66;
        drawTabs(g, this.frameWidth);
        int[] bars = new int[]{cardList[0].curStats[5], ((Actor) cardList[0]).stats[5], cardList[0].mp, cardList[0].maxMp};
        drawDetailCard(g, cardList[0].id, imgArray[cardList[0].id], cardList[0].level, bars);
        String[] names = new String[4];
        for (int i = 0; i < 4; i++) {
            if (cardList[0].equipSlots[i] != -1) {
                names[i] = EntryDef.list[cardList[0].equipSlots[i]].name;
            } else {
                names[i] = "没有装备";
            }
        }
        drawRowButtons(g, names, this.stateW);
        if (cardList.length > 1) {
            drawCheckEquipPanel(g);
        }
    }




    private void handleItemSub() {
        if (KeyInput.isPressed(16)) {
            this.stateX++;
        }
        if (KeyInput.isPressed(1)) {
            this.stateX--;
        }
        this.stateX = clamp(this.stateX, 0, this.argDescs.length - 1);
        if (KeyInput.confirmPressed()) {
            switch (this.stateX) {
                case 0:
                    setSubMenuState(8, true);
                    break;
                case 1:
                    setSubMenuState(3, true);
                    break;
                default:
                    break;
            }
        }
        if (KeyInput.backPressed()) {
            // Going back with flag false keeps stateW, so the same slot stays selected.
            setSubMenuState(2, false);
        }
    }

    private void drawItemList(Graphics g) {
        drawEquipSlots(g);
        drawSelectList(g, this.argDescs, this.stateX);
    }

    private void handleItemSubBack() {
        if (KeyInput.confirmPressed() || KeyInput.backPressed()) {
            setSubMenuState(7, false);
        }
    }

    private void drawItemInfo(Graphics g) {
        drawItemList(g);
        // Page 8 is reached only from page 7, and page 7 only for a filled slot, so
        // equipSlots[stateW] is not -1 here.
        drawTextPanel(g, EntryDef.list[cardList[0].equipSlots[this.stateW]].name, ((EquipItem) EntryDef.list[cardList[0].equipSlots[this.stateW]]).desc);
    }

    private void handleSkillMenu() {
        // While the comparison panel is open only confirm and back are handled, so the list cursor
        // cannot move behind it.
        if (this.showCompare) {
            if (KeyInput.confirmPressed()) {
                //更换装备
                cardList[0].changeEquip(this.stateW, this.stateY, this.rewardValues);
                this.showCompare = false;
                // Reopening page 3 with flag true rebuilds the candidate list and puts the cursor
                // and window back at the top after the change.
                setSubMenuState(3, true);
                updateHeroPanel(cardList[0]);
            }
            if (KeyInput.backPressed()) {
                this.showCompare = false;
                return;
            }
            return;
        }
        if (KeyInput.isPressed(1)) {
            this.stateY--;
            this.stateY = this.stateY < 0 ? 0 : this.stateY;
            // The window moves one row at a time to keep the cursor in view. firstVisible and
            // lastVisible always move together, so its height stays fixed.
            if (this.stateY < this.firstVisible) {
                this.firstVisible--;
                this.lastVisible--;
            }
        }
        if (KeyInput.isPressed(16)) {
            this.stateY++;
            this.stateY = this.stateY > this.rewardNames.length - 1 ? this.rewardNames.length - 1 : this.stateY;
            if (this.stateY > this.lastVisible) {
                this.firstVisible++;
                this.lastVisible++;
            }
        }
        if (KeyInput.confirmPressed()) {
            // Row 0 is the unequip row and is applied at once without a comparison. Row n maps to
            // rewardValues[n - 1] because of that extra first row.
            if (this.stateY == 0) {
                cardList[0].changeEquip(this.stateW, this.stateY, this.rewardValues);
                setSubMenuState(3, true);
                updateHeroPanel(cardList[0]);
            } else {
                EntryDef afterEquip = EntryDef.list[this.rewardValues[this.stateY - 1]];
                EntryDef beforeEquip = null;
                if (cardList[0].equipSlots[this.stateW] != -1) {
                    beforeEquip = EntryDef.list[cardList[0].equipSlots[this.stateW]];
                }
                this.resultText = buildStatDiff(beforeEquip, afterEquip);
                this.showCompare = true;
            }
        }
        if (KeyInput.backPressed()) {
            setSubMenuState(2, false);
        }
    }

    private void drawItemScreen(Graphics g) {
        int startX = 32;
        int startY = 56;
        drawTabs(g, this.frameWidth);
        int[] bars = new int[]{cardList[0].curStats[5], ((Actor) cardList[0]).stats[5], cardList[0].mp, cardList[0].maxMp};
        drawDetailCard(g, cardList[0].id, imgArray[cardList[0].id], cardList[0].level, bars);
        String[] values = new String[4];
        for (int p = 0; p < 4; p++) {
            if (cardList[0].equipSlots[p] != -1) {
                values[p] = EntryDef.list[cardList[0].equipSlots[p]].name;
            } else {
                values[p] = "没有装备";
            }
        }
        drawRowButtons(g, values, this.stateW);
        int item = 0;
        int itemIndex = 0;
        String[] choices = new String[4];
        // itemIndex is the cursor's row inside the window: with firstVisible 2 and stateY 4 it is
        // 2.
        for (int i = this.firstVisible; i <= this.lastVisible; i++) {
            if (i == this.stateY) {
                itemIndex = item;
            }
            choices[item] = this.rewardNames[i];
            item++;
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
        drawChoiceMenu(g, choices, itemIndex);
        if (this.showCompare) {
            drawTwoColumnList(g, cardList[0].name, this.resultText);
        }
    }



    private void filterEquip(int slot, short[] filter, Hero role) {
        EntryDef equip;
        int c2 = 0;
        Object result = null;
        // The same test runs in two passes. The first counts matches so both arrays can be sized
        // exactly, and the second fills them.
        for (int i = 0; i < filter.length; i++) {
            equip = EntryDef.list[filter[i]];
            if (slot == equip.slot && (equip.typeLimit == 2 || equip.typeLimit == role.type) && ((equip.heroLimit == 4 || equip.heroLimit == role.id) && equip.minLevel <= role.level)) {
                c2++;
            }
        }
        short[] filter2 = new short[c2];
        // name has one more entry than filter2 because name[0] is the unequip row, so name[k + 1]
        // belongs to filter2[k]. An id that appears twice in filter is listed twice.
        String[] name = new String[c2 + 1];
        name[0] = "卸下装备";
        int d2 = 0;
        for (int i = 0; i < filter.length; i++) {
            equip = EntryDef.list[filter[i]];
            if (slot == equip.slot && (equip.typeLimit == 2 || equip.typeLimit == role.type) && ((equip.heroLimit == 4 || equip.heroLimit == role.id) && equip.minLevel <= role.level)) {
                filter2[d2++] = filter[i];
                name[d2] = EntryDef.list[filter[i]].name;
            }
        }
        this.rewardValues = filter2;
        this.rewardNames = name;
    }

    private void handleSkillList() {
        short[] skills = cardList[0].skills;
        if (KeyInput.isPressed(1)) {
            this.selectedItem--;
            this.selectedItem = this.selectedItem < 0 ? 0 : this.selectedItem;
            if (this.selectedItem < this.firstVisible) {
                this.firstVisible--;
                this.lastVisible--;
            }
        }
        if (KeyInput.isPressed(16)) {
            this.selectedItem++;
            this.selectedItem = this.selectedItem > skills.length - 1 ? skills.length - 1 : this.selectedItem;
            if (this.selectedItem > this.lastVisible) {
                this.firstVisible++;
                this.lastVisible++;
            }
        }
        if (KeyInput.confirmPressed()) {
            // The skill description is stored before switching to page 6, which shows it.
            this.detailText2 = ((EquipItem) Dialog.skillList[skills[this.selectedItem]]).desc;
            setSubMenuState(6, true);
        }
        if (KeyInput.backPressed()) {
            setSubScreen(0, false);
        }
        // A new front hero has different skills, so the list and its window are reset after
        // rotating.
        if (KeyInput.isPressed(64)) {
            rotateParty(0);
            setSubMenuState(4, true);
        }
        if (KeyInput.isPressed(4)) {
            rotateParty(1);
            setSubMenuState(4, true);
        }
    }

}
