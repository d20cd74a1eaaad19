import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class drives the menu, notes, shop and bag screens, each as a small step machine that has
 * an update and a draw.
 */
public class GameScreen implements Runnable
{
	public static String upgradePriceText = "\u5347\u7ea7\u9700\u82b1\u8d391000\u5143";
	public static int modeIndex = 0;
	public static int tabMarker = 0;
	public int currentCost = 0;
	public static Graphics screenGraphics;
	public int frameCount;
	public boolean active = false;
	public Team team;
	public static GameMidlet midlet;
	boolean shown;
	private static boolean initialized = false;
	public boolean running;
	public int viewIndex;
	private int noteOffset;
	private int noteMinOffset;
	public int cursor;
	private static Hero[] heroes;
	int posX;
	int posY;
	public static int pendingState = -1;
	private boolean waiting;
	public static int stepTimer = 0;
	public static int stepCount = 0;
	public static int flashTimer = 0;
	public int target;
	public static int delay = 0;
	public static boolean smsPending = false;
	public static int scrollX = 0;
	public static int scrollY = 0;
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
	public static short jadeCount = 0;
	public int scrollTop;
	public int scrollBottom;
	private int subState;
	private int pageId;
	public String[] menuItems;
	public int menuIndex;
	public static boolean exitConfirm = false;
	public final int capacity;
	private Item[] bagItems;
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
	private int targetIndex;
	private boolean showEffect;
	private String[] compareLines;
	private int sellAmount;
	private String bagMessage;
	private boolean shopShortcut;
	public static boolean smsEnabled = true;
	private int listFirst;
	private int listLast;
	private int effectTimer;
	public static int transformLevel = 0;
	public static Image portraitImage;
	public static Image scrollThumb;
	public static int chargeMode = 1;
	public static int smsType = 0;

	//主菜单更新
	public void updateMenu()
	{
		if (!exitConfirm)
		{
			if (KeyInput.isPressed(16))
			{
				menuIndex++;
				// Index 1 is skipped while transform is locked or restricted, and index 3 while
				// restricted. Both are interior entries, so the clamp below never lands on them.
				if ((transformLevel == 0 || restricted) && menuIndex == 1)
				{
					menuIndex++;
				}
				if (restricted && menuIndex == 3)
				{
					menuIndex++;
				}
			}
			if (KeyInput.isPressed(1))
			{
				menuIndex--;
				if ((transformLevel == 0 || restricted) && menuIndex == 1)
				{
					menuIndex--;
				}
				if (restricted && menuIndex == 3)
				{
					menuIndex--;
				}
			}
			menuIndex = limit(menuIndex, 0, menuItems.length - 1);
			if (KeyInput.isConfirm())
			{
				switch (menuIndex)
				{
					case 0:
						subState = 0;
						// This snapshot assumes team is a PlayerTeam whose members are Heroes.
						heroes = new Hero[team.memberCount];
						for (int i = 0; i < team.memberCount; i++)
						{
							heroes[i] = (Hero) ((PlayerTeam) team).members[i];
						}
						portraitImage = null;
						setState(3);
						break;
					case 1:
						subState = 0;
						setState(3);
						openTransformPage();
						break;
					case 2:
						subState = 0;
						setState(3);
						openItemPage();
						break;
					case 3:
						subState = 0;
						saveRequested = true;
						setState(21);
						break;
					case 4:
						subState = 0;
						Tools.musicOn = !Tools.musicOn;
						if (Tools.musicOn)
						{
							Tools.playMusic(0);
							break;
						}
						Tools.stopMusic();
						break;
					case 5:
						Tools.textColor = Tools.normalColor;
						// The next frame handles the confirmation branch instead of menu
						// navigation.
						exitConfirm = true;
						break;
					default:
						break;
				}
			}
			if (KeyInput.isBack())
			{
				switchPage(0, false);
				menuIndex = 0;
			}
		}
		else
		{
			//确认返回标题
			menuIndex = 0;
			// menuIndex stays 0 during confirmation, so leaving it starts on the first entry.
			if (KeyInput.isConfirm())
			{
				subState = 0;
				exitConfirm = false;
				Tools.textColor = Tools.normalColor;
				setState(1);
			}
			if (KeyInput.isBack())
			{
				exitConfirm = false;
			}
		}
	}

	//绘制主菜单
	public void drawMenu(Graphics graphics)
	{
		int left = 32;
		int top = 56;
		if (!exitConfirm)
		{
			drawMenuBackground(graphics);
			for (int i = 0; i < menuItems.length; i++)
			{
				// This centres the text in a 24-pixel row, with rows 26 pixels apart. For example,
				// a 16-pixel font at row 2 gives 56 + 32 + 4 + 52 = 144.
				int textY = top + 32 + (24 - graphics.getFont().getHeight() >> 1) + 26 * i;
				// Labels 1 and 3 are rewritten every frame, so they always follow the current
				// flags.
				if (transformLevel != 0 && !restricted)
				{
					menuItems[1] = "\u89d2\u8272\u53d8\u8eab";
				}
				else
				{
					Tools.textColor = 5592405;
					menuItems[1] = "\u5c1a\u672a\u5f00\u542f";
				}
				if (restricted)
				{
					Tools.textColor = 5592405;
					menuItems[3] = "\u4e0d\u5f97\u4f7f\u7528";
				}
				else
				{
					menuItems[3] = "\u4fdd\u5b58\u8bb0\u5f55";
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
					Tools.textColor = Tools.normalColor;
				}
				else
				{
					graphics.setColor(16768512);
					Tools.textColor = 16777215;
				}
				//不可用的菜单项显示为灰色
				if (i == 1 && (transformLevel == 0 || restricted))
				{
					Tools.textColor = 5592405;
				}
				if (i == 3 && restricted)
				{
					Tools.textColor = 5592405;
				}
				// The text is centred across a 240-pixel width. Anchor 20 is TOP | LEFT.
				drawText(graphics, menuItems[i], (240 - graphics.getFont().stringWidth(menuItems[i]) >> 1) - 1, textY + 1, 20);
				Tools.textColor = Tools.normalColor;
			}
		}
		else
		{
			drawExitConfirm(graphics);
		}
	}

	private void initPage(boolean reset)
	{
		switch (pageId)
		{
			case 0:
				if (reset)
				{
					heroes = new Hero[team.memberCount];
					for (int i = 0; i < team.memberCount; i++)
					{
						heroes[i] = (Hero) ((PlayerTeam) team).members[i];
					}
				}
				setHeroStep(0, reset);
				break;
			case 3:
				initBag(reset);
				break;
			case 22:
				if (reset)
				{
					noteIndex = 0;
					listFirst = 0;
					if (Tools.noteTitles.length > 0)
					{
						// Up to five titles are shown. With 3 titles listLast is 2; with 5 or more
						// it is 4.
						listLast = Tools.noteTitles[0].length < 5 ? Tools.noteTitles[0].length - 1 : 4;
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
			if (KeyInput.isConfirm() || KeyInput.isBack())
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
			noteOffset = Tools.clamp(noteOffset, noteMinOffset, 12);
			return;
		}
		if (KeyInput.isConfirm())
		{
			noteLines = Tools.splitText(Tools.noteTexts[noteIndex], 210);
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
		if (KeyInput.isBack())
		{
			switchPage(0, false);
		}
		if (KeyInput.isPressed(1))
		{
			noteIndex--;
			noteIndex = Tools.clamp(noteIndex, 0, Tools.noteTitles[0].length - 1);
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
			noteIndex = Tools.clamp(noteIndex, 0, Tools.noteTitles[0].length - 1);
			if (noteIndex > listLast)
			{
				listFirst++;
				listLast++;
			}
		}
	}

	//商城
	private void updateShop()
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

	private void drawShop(Graphics graphics)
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

	private void setShopStep(int step)
	{
		this.shopStep = step;
		switch (this.shopStep)
		{
			case 0:
				shopScroll = 0;
				// The text is wrapped to width 124 and shown four lines at a time.
				shopLines = Tools.splitText("\u7eb3\u5929\u5730\u4e4b\u7075\u6c14 \u96c6\u65e5\u6708\u4e4b\u7cbe\u534e\uff0c\u4e43\u8305\u5c71\u672f\u58eb\u4e0d\u53ef\u591a\u5f97\u7684\u795e\u7269\u3002\u8fd8\u53ef\u4e0e9\u952e\u642d\u914d\u4f7f\u7528\uff0c\u6682\u65f6\u6e05\u9664\u5f53\u524d\u5730\u56fe\u5185\u5168\u90e8\u654c\u4eba\u3002\u4e5f\u53ef\u5728\u5f53\u524d\u754c\u9762\u6309\u786e\u5b9a\u952e\u77ed\u4fe1\u8d2d\u4e70\u3002",
						124);
				smsLines = null;
				shopMessage = null;
				break;
			case 1:
				smsLines = Tools.splitText(new StringBuffer().append(Tools.priceTexts[0]).append(Tools.smsNotice).toString(), 210);
				break;
			default:
				break;
		}
	}

	private void updateShopInfo()
	{
		if (KeyInput.isConfirm())
		{
			//通灵玉最多99个
			if (jadeCount + Tools.jadeAmounts[0] > 99)
			{
				shopMessage = "\u60a8\u7684\u901a\u7075\u7389\u5df2\u5230\u4e0a\u9650";
				setShopStep(2);
			}
			else
			{
				setShopStep(1);
			}
		}
		if (KeyInput.isBack())
		{
			switchPage(0, false);
			shopShortcut = false;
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
		shopScroll = Tools.clamp(shopScroll, 0, shopLines.length - 4);
	}

	private void drawShopInfo(Graphics graphics)
	{
		drawShopBackground(graphics);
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
		drawShopPanel(graphics, Integer.toString(jadeCount), visibleLines);
	}

	private void updateShopBuy()
	{
		smsType = 3;
		Tools.smsTitle = "\u8d2d\u4e70\u7075\u7389";
		Tools.smsText = "\u4e24\u5143\u8d2d\u4e7020\u9897\u7075\u7389\uff0c\u53ef\u53d8\u8eab\u4f7f\u7528\uff0c\u9700\u53d1\u90011\u6761\u514d\u8d391\u6761\u4ed8\u8d39\u77ed\u4fe1\uff0c\u51712\u6761\uff0c";
		Tools.smsCount = 2;
		if (smsEnabled && KeyInput.isConfirm())
		{
			// Mode 1 credits the jade whenever the send succeeds. In mode 2 it is credited only
			// when chargeFlags[3] is 1; with 0 the message is sent and only the result text
			// changes.
			if (chargeMode == 1)
			{
				if (Tools.sendSms("04", midlet, 3))
				{
					jadeCount += Tools.jadeAmounts[0];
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
			else if (chargeMode == 2)
			{
				if (Tools.chargeFlags[3] == 0)
				{
					if (Tools.sendSms("04", midlet, 3))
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
				else if (Tools.chargeFlags[3] == 1)
				{
					if (Tools.sendSms("04", midlet, 3))
					{
						jadeCount += Tools.jadeAmounts[0];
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
			// chargeMode nothing is sent and the popup shows whatever shopMessage holds.
			setShopStep(2);
		}
		if (KeyInput.isBack())
		{
			smsPending = false;
			setShopStep(0);
		}
	}

	private void drawShopBuy(Graphics graphics)
	{
		showMessageBox(smsLines);
	}

	private void updateShopMessage()
	{
		if (KeyInput.isConfirm() || KeyInput.isBack())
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
		drawPopup(graphics, shopMessage, 16777215);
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
					int length = team.equipmentIds.length;
					bagItems = new Equipment[length];
					bagCounts = new int[length];
					if (length > 0)
					{
						int slot = 0;
						for (int i = 0; i < team.equipmentIds.length; i++)
						{
							bagItems[slot] = Equipment.list[team.equipmentIds[i]];
							bagCounts[slot] = team.equipmentCounts[i];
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
					bagItems = new Goods[count];
					bagCounts = new int[count];
					if (count > 0)
					{
						int slot = 0;
						for (int i = 0; i < team.goodsIds.length; i++)
						{
							if (((Item) Goods.list[team.goodsIds[i]]).type == 1)
							{
								bagItems[slot] = Goods.list[team.goodsIds[i]];
								bagCounts[slot] = team.goodsCounts[i];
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
					bagItems = new Goods[count];
					bagCounts = new int[count];
					if (count > 0)
					{
						int slot = 0;
						for (int i = 0; i < team.goodsIds.length; i++)
						{
							if (((Item) Goods.list[team.goodsIds[i]]).type == 0 || ((Item) Goods.list[team.goodsIds[i]]).type == 2)
							{
								bagItems[slot] = Goods.list[team.goodsIds[i]];
								bagCounts[slot] = team.goodsCounts[i];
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
		if (team.goodsIds.length > 0)
		{
			int count = 0;
			for (int i = 0; i < team.goodsIds.length; i++)
			{
				if (((Item) Goods.list[team.goodsIds[i]]).type == type)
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
				updateSellAmount();
				break;
			case 5:
				updateDiscard();
				break;
			case 6:
				updateEquipCompare();
				break;
			case 7:
				updateBagResult();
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
				drawSellAmount(graphics);
				break;
			case 5:
				drawDiscard(graphics);
				break;
			case 6:
				drawEquipCompare(graphics);
				break;
			case 7:
				drawBagResult(graphics);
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
					// The visible window holds visibleRows + 1 rows. With visibleRows 4, ten items
					// give listLast 4 and three items give listLast 2.
					listLast = bagItems.length < visibleRows + 1 ? bagItems.length - 1 : visibleRows;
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
				sellAmount = 1;
				break;
			case 6:
				{
					// This relies on targetIndex and bagIndex chosen in earlier steps. The slot is
					// picked by item type, and -1 means nothing is equipped, which is passed on as
					// null.
					Hero hero = (Hero) ((PlayerTeam) team).members[targetIndex];
					Equipment newEquipment = Equipment.list[bagItems[bagIndex].id];
					short equippedId = hero.equipSlots[bagItems[bagIndex].type];
					Equipment oldEquipment = null;
					if (equippedId != -1)
					{
						oldEquipment = Equipment.list[equippedId];
					}
					setCompareHero((Hero) ((PlayerTeam) team).members[targetIndex]);
					compareLines = compareEquipment(oldEquipment, newEquipment);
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
			bagTab = limit(bagTab, 0, 2);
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
			bagTab = limit(bagTab, 0, 2);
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
			// effectTimer is 0 or below.
			if (effectTimer <= 0 && (KeyInput.isConfirm() || KeyInput.isBack()))
			{
				showEffect = false;
			}
			return;
		}
		if (KeyInput.isBack())
		{
			switchPage(0, false);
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
			bagIndex = Tools.clamp(bagIndex, 0, bagItems.length - 1);
			if (bagIndex < listFirst)
			{
				listFirst--;
				listLast--;
			}
		}
		if (KeyInput.isPressed(16))
		{
			bagIndex++;
			bagIndex = Tools.clamp(bagIndex, 0, bagItems.length - 1);
			if (bagIndex > listLast)
			{
				listFirst++;
				listLast++;
			}
		}
		if (KeyInput.isConfirm())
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
						bagMessage = "\u65e0\u6cd5\u4f7f\u7528\u548c\u51fa\u552e\u4efb\u52a1\u7269\u54c1";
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
		drawPageTitle(graphics, pageId);
		drawBagTabs(graphics, bagTab);
		drawMoney(graphics, Integer.toString(team.money));
		if (showEffect)
		{
			drawTeamStatus(graphics, ((PlayerTeam) team).members);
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
		drawItemList(graphics, names, counts, selectedRow, bagIndex != bagItems.length - 1, hasPrevious);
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
			graphics.drawImage(scrollThumb, left + 152, top + 62 + bagIndex * (123 - scrollThumb.getHeight()) / (bagItems.length - 1), 0);
		}
		else
		{
			// With a single item bagIndex is 0, so the thumb stays at the top and the length - 1
			// divisor above is never zero.
			graphics.drawImage(scrollThumb, left + 152, top + 62 + bagIndex * ((123 - scrollThumb.getHeight()) / bagItems.length), 0);
		}
		if (showEffect)
		{
			drawTeamStatus(graphics, ((PlayerTeam) team).members);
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
		actionIndex = limit(actionIndex, 0, actionOptions.length - 1);
		if (KeyInput.isConfirm())
		{
			screenGraphics.setColor(16777215);
			switch (actionIndex)
			{
				case 0:
					// useKind 0 asks for a target; useKind 2 applies to every member, but only for
					// type 0 goods.
					switch (bagItems[bagIndex].useKind)
					{
						case 0:
							setBagStep(3, true);
							break;
						case 2:
							//对全体队员使用
							if (bagItems[bagIndex].type == 0)
							{
								int goodsId = bagItems[bagIndex].id;
								Goods goods = Goods.list[goodsId];
								for (int i = 0; i <= team.memberCount - 1; i++)
								{
									Hero hero = (Hero) ((PlayerTeam) team).members[i];
									// The displayed values are captured before applyGoods so the
									// effect can show the before state. The goods are then
									// consumed once for the whole team.
									hero.shownValue = hero.attributes[5];
									hero.shownPoints = hero.points;
									((PlayerTeam) team).members[i].applyGoods(goods);
								}
								team.useGoods(goodsId);
								initPage(true);
								showEffect = true;
								effectTimer = 10;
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
					bagMessage = "\u4efb\u52a1\u7269\u54c1\u4e0d\u5141\u8bb8\u51fa\u552e";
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
						int index = 0;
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
							bagMessage = cannotUpgradeText;
							setBagStep(2, true);
							break;
						}
						currentCost = Tools.upgradeCost;
						// Money is checked before the deduction, so this path never drives
						// team.money below zero. The old item is removed before the new one is
						// added.
						if (currentCost <= team.money)
						{
							team.money -= currentCost;
							team.removeItem(bagItems[bagIndex].id);
							team.addItem(bagItems[bagIndex].id + 1);
							// The list is rebuilt because counts change and the item may vanish.
							// The message step is set afterwards so it wins over the list step
							// that initPage may set.
							initPage(true);
							bagMessage = upgradeDoneText;
							setBagStep(2, true);
							break;
						}
						bagMessage = noMoneyText;
						setBagStep(2, true);
						break;
					}
				default:
					break;
			}
		}
		if (KeyInput.isBack())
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
			drawOptionList(graphics, actionOptions, actionIndex);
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
		targetIndex = limit(targetIndex, 0, team.memberCount - 1);
		if (KeyInput.isBack())
		{
			// Going back keeps the previous actionIndex.
			setBagStep(1, false);
		}
		if (KeyInput.isConfirm())
		{
			if (isGoodsTab())
			{
				useGoodsOnTarget();
			}
			else
			{
				equipOnTarget();
			}
		}
	}

	private void drawTargetSelect(Graphics graphics)
	{
		drawBagAction(graphics);
		String[] names = new String[team.memberCount];
		for (int i = 0; i < names.length; i++)
		{
			names[i] = ((PlayerTeam) team).members[i].name;
		}
		drawOptionList(graphics, names, targetIndex);
	}
}
