import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen implements Runnable
{
	public static String costText = "升级需花费1000元"; //提示信息

	public static short jadeCount = 0; //右上角显示的数字

	public static boolean flagA2 = false; //为真时不刷新菜单，只清黑屏

	public static boolean flagQ2 = false;
	
	public boolean active; //是否显示提示信息

	public Image[] iconImages; //开场动画图片

	public String[] creditLines; //开场滚动的文字

	public String[] creditNames; //开场图片下方的名称

	private String message3; //显示提示信息的内容

	public int cursor3, animFrame2; //动画控制变量

	public boolean advancePending;
	
	public static int iconSize = 38; //列表滚动位置

	public static int fruitCount = 0;

	public static int gemCount = 0;

	public static int[] offsets = null; //文件偏移

	public static boolean blockInput = false;

	public int bonusValue; //当前行已显示的帧数

	public String[] lines; //对话的内容

	public int hoverIndex; //当前显示的行

	public int lineCount; //每行显示的帧数

	public int entryIndex; //当前页起始行

	public String[] buttonLabels; //分页显示的文字

	
	public static int cursor = 0;

	public static int delay = 0;

	public static String[] menuItems = null; //列表项

	public static Image background3;

	public static Graphics graphics;

	private static int gridCols = 11; //对话边框比例

	private static int gridRows = 2; //上边框所占份数

	private static int bottomRowCount = 3; //下边框所占份数

	public int animFrame;


	public static Menu gameMenu;

	public static boolean darkened = false;
	
	private Profile canvasHost;

	private int charIndex;

	public String guideTitle;
	
	public static KeyInput renderer; //渲染器

	private int guideColor;
	private boolean clearBackground; //需要清除屏幕
	public boolean flagY;
	Dialog currentButton;
	/**
	 * Each call redraws the background, the scrolling credits, and the picture chosen by the range
	 * animFrame2 is in. Past -1215, or when fire is pressed, the images are released and state 1
	 * is entered.
	 */
	private void drawOpening()
	{
		int cxt = 240;
		//渲染器
		Graphics g = renderer.display;
		int ofx = 32;
		int ofy = 56;
		int sk = 0;
		//底色
		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 320);
		//载入图片
		if (iconImages == null)
		{
			// Only the first 11 entries are loaded here.
			iconImages = new Image[13];
			for (int i = 0; i < 11; i++)
			{
				switch(i)
				{
				case 0:
					iconImages[i] = GameData.loadImage("/us_bs.bins");
					break;
				case 1:
					iconImages[i] = GameData.loadImage("/us_tl.bins");
					break;
				case 2:
					iconImages[i] = GameData.loadImage("/us_sy.bins");
					break;
				case 3:
					iconImages[i] = GameData.loadImage("/us_ld.bins");
					break;
				case 4:
					iconImages[i] = GameData.loadImage("/us_fn.bins");
					break;
				case 5:
					iconImages[i] = GameData.loadImage("/us_dj.bins");
					break;
				case 6:
					iconImages[i] = GameData.loadImage("/us_am.bins");
					break;
				case 7:
					iconImages[i] = GameData.loadImage("/us_jp.bins");
					break;
				case 8:
					iconImages[i] = GameData.loadImage("/us_hz.bins");
					break;
				case 9:
					iconImages[i] = GameData.loadImage("/us_hy.bins");
					break;
				case 10:
					iconImages[i] = GameData.loadImage("/us_wg.bins");
					break;
				}
			}
		}

		g.setColor(0xffffff);
		for(int i=0;i<creditLines.length;i++)
		{
			// Shift binds looser than minus, so x is (240 - width) / 2 of the reference string,
			// and every line shares that left edge. The scroll offset drops by one each time 21
			// lines have been drawn in one call, and the counter restarts at zero on every call.
			g.drawString(creditLines[i],cxt-g.getFont().stringWidth("四大门派则开始四处寻")>>1,ofy+152+56+i*21+animFrame2,0);
			if (sk>20)
			{
				animFrame2-=1;
				sk=0;
			}
			sk+=1;
		}
		//清除
		g.setColor(0);
		// These fills mask credit text that has scrolled outside the band below the picture.
		g.fillRect(0,0,240,ofy+iconImages[8].getHeight());
		g.fillRect(0,ofy+152+56,240,320-56-152-ofy);
		g.fillRect(ofx,ofy,iconImages[8].getWidth()+5,iconImages[8].getHeight());
		//背景
		if(animFrame2>-190)
		{
			g.drawImage(iconImages[8],ofx,ofy,0);
			if(animFrame2>-190&&animFrame2<-80)
			{
				
			}

		}else if(animFrame2<-190&&animFrame2>-340){
			g.drawImage(iconImages[9],ofx,6,0);
		}else if(animFrame2<-340&&animFrame2>-400){
			g.setColor(0xffffff);
			g.drawString(creditNames[0],ofx+(176-creditNames[0].length())/2+10,ofy+55+115,0);
			g.drawImage(iconImages[0],ofx+(176-iconImages[0].getWidth())/2,ofy,0);
		}else if(animFrame2<-400&&animFrame2>-460){
			g.setColor(0xffffff);
			g.drawString(creditNames[1],ofx+(176-creditNames[1].length())/2+10,ofy+55+115,0);
			g.drawImage(iconImages[1],ofx+(176-iconImages[1].getWidth())/2,ofy,0);
		}else if(animFrame2<-460&&animFrame2>-520){
			g.setColor(0xffffff);
			g.drawString(creditNames[2],ofx+(176-creditNames[2].length())/2+10,ofy+55+115,0);
			g.drawImage(iconImages[2],ofx+(176-iconImages[2].getWidth())/2,ofy,0);
		}else if(animFrame2<-520&&animFrame2>-580){
			g.setColor(0xffffff);
			g.drawString(creditNames[3],ofx+(176-creditNames[3].length())/2+10,ofy+55+115,0);
			g.drawImage(iconImages[3],ofx+(176-iconImages[3].getWidth())/2,ofy,0);
		}else if(animFrame2<-580&&animFrame2>-640){
			g.setColor(0xffffff);
			g.drawString(creditNames[4],ofx+(176-creditNames[4].length())/2+10,ofy+55+115,0);
			g.drawImage(iconImages[4],ofx+(176-iconImages[4].getWidth())/2,ofy,0);
		}else if(animFrame2<-640&&animFrame2>-700){
			g.setColor(0xffffff);
			g.drawString(creditNames[5],ofx+(176-creditNames[5].length())/2+10,ofy+55+115,0);
			g.drawImage(iconImages[5],ofx+(176-iconImages[5].getWidth())/2,ofy,0);
		}else if(animFrame2<-700&&animFrame2>-760){
			g.setColor(0xffffff);
			g.drawString(creditNames[6],ofx+(176-creditNames[6].length())/2+10,ofy+55+115,0);
			g.drawImage(iconImages[6],ofx+(176-iconImages[6].getWidth())/2,ofy,0);
		}else if(animFrame2<-760&&animFrame2>-820){
			g.setColor(0xffffff);
			g.drawString(creditNames[7],ofx+(176-creditNames[7].length())/2+10,ofy+55+55+10,0);
			g.drawImage(iconImages[7],ofx+(176-iconImages[7].getWidth())/2,ofy,0);
		}else if(animFrame2<-820&&animFrame2>-1215){
			g.drawImage(iconImages[10],ofx+(176-iconImages[10].getWidth())/2,ofy,0);
			if(animFrame2<-1100&&animFrame2>-1215)
			{
				
			}
		}else if(animFrame2<-1215&&animFrame2>-1220){
			iconImages=null;
			GameData.nextState=1;
			changeState(1);
		}
		if (KeyInput.isFire())
		{
			iconImages=null;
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
		String[] fa = new String[2];
		fa[0]="/us_tb1.png";
		fa[1]="/us_tb.bins";
		//背景图片颜色
		int[] co = new int[2];
		co[0]=0xffffff;
		co[1]=0xffffff;

		//渲染器
		Graphics g = renderer.display;

		for(int i=0;i<fa.length;i++)
		{
			Image img=null;
			try
			{
				img = Image.createImage(fa[i]);
			}
			catch (IOException e)
			{}

			g.setColor(co[i]);
			g.fillRect(0,0,240,320);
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
		message3=text;
		cursor3=15;
		active=true;
	}

	/**
	 * The file holds an int count followed by that many unsigned shorts, so each value is 0 to
	 * 65535. On any exception this returns null, or an array filled only up to the failing read.
	 */
	public static int[] readIntTable(String file)
	{
		int i = 0;
		int[] is = null;
		DataInputStream stream = null;
		try
		{
			stream = new DataInputStream(file.getClass().getResourceAsStream(file));
			is = new int[stream.readInt()];
			i = 0;
			while (i < is.length)
			{
				is[i] = stream.readUnsignedShort();
				i++;
			}
			stream.close();
			stream = null;
		}
		catch (Exception e)
		{}
		return is;
	}

	/**
	 * Records are read in file order. Unselected ones are skipped by the gap between their
	 * offsets, so offsets must be set and must match the record starts in "/md".
	 */
	public Animation[] loadRecords(short[] records)
	{
		Animation[] index = null;
		DataInputStream stream = null;
		short size = 0;
		try
		{
			stream = new DataInputStream("/md".getClass().getResourceAsStream("/md"));
			size = stream.readShort();
			index = new Animation[size];
			for (int i = 0; i < size; i++)
			{
				if (GameData.contains((short) i, records))
				{
					if (index[i] == null)
					{
						index[i] = new Animation();
						index[i].load(stream);
					}
				}
				else
				{
					index[i] = null;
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
		return index;
	}
	/**
	 * 绘制场景，rt 为真时先清空缓存
	 */
	private void render(boolean rt)
	{
		
		if(!flagA2)
		{
			gameMenu.reset();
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
		if (rt)
		{
			canvasHost.clearCache();
		}
		canvasHost.paint(rt);
		//对话框
		if(flagY)
		{
			drawTypewriter();
		}
		//需要清除屏幕
		if (clearBackground)
		{
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, 240, 320);
		}
		drawScene(graphics);
		//背景图片
		if(background3==null)background3=GameData.loadImage("/us_15.bins");
		drawRightDigits(graphics, ""+jadeCount, 233,4,0);
	}


	private void drawTypewriter()
	{
		//上面的边框
		int height = (320 / gridCols) * gridRows;
		//下面的边框
		int bottomHeight = (320 / gridCols) * bottomRowCount;

		//渲染器
		Graphics g = graphics;


		g.setColor(0x000000);



		g.fillRect(0, 0, 240, height);
		g.fillRect(0, 320 - bottomHeight, 240, bottomHeight);

		//逐字显示对话
		if (isReady)
		{
			// bonusValue counts frames for the current line. One more character shows every 5
			// frames, and the line changes after lineCount frames.
			bonusValue++;
			// Same precedence as in the opening: (240 - width) >> 1, so a 100-pixel line starts at
			// x 70.
			int textX = 240 - g.getFont().stringWidth(lines[hoverIndex]) >> 1;

			if (bonusValue < lineCount)
			{
				//白色
				g.setColor(0xffffff);
				if (charIndex >= lines[hoverIndex].length())
				{
					drawText(g, lines[hoverIndex], textX, height / 2 - KeyInput.font.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					drawText(g, lines[hoverIndex].substring(0, charIndex), textX, height / 2 - KeyInput.font.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
				}
				if (bonusValue % 5 == 0)
				{
					charIndex++;
				}
			}
			else
			{
				hoverIndex++;
				if (hoverIndex >= lines.length)
				{
					isReady = false;
				}
				else
				{
					bonusValue = 0;
				}
			}
		}
	}


	public int gold = 0;

	public boolean isReady;



	private void updateList()
	{
		String[] ssm = new String[2];

		for (int i = 0; i < 2; i++)
		{
			// Slots past the end of the labels are drawn blank.
			if (i + entryIndex >= buttonLabels.length)
			{
				ssm[i] = "";
			}
			else
			{
				ssm[i] = buttonLabels[i + entryIndex];
			}
		}
		drawSlideDialog(graphics, guideTitle, ssm,guideColor);

		if (!blockInput)
		{
			if (advancePending && KeyInput.isSelect())
			{
				// Pages hold two labels. Passing the end wraps back to the first page and resets
				// the cursor.
				entryIndex += 2;
				if (entryIndex >= buttonLabels.length)
				{
					entryIndex = 0;
					cursor = 0;
				}
				flagQ2 = false;
				advancePending = false;

			}
		}
		else
		{

			if (KeyInput.isSelect() || KeyInput.isFire())
			{
				// Closing the list resets the scroll to its top position.
				blockInput = false;
				iconSize = 38;
			}

			//底框高
			int chousangaodu = 45 + (menuItems.length) * (graphics.getFont().getHeight());
			if (chousangaodu > 255)
			{
				if (KeyInput.isUp() || KeyInput.isDown())
				{
					iconSize -= 17;
				}
				if (KeyInput.isRight() || KeyInput.isLeft())
				{
					iconSize += 17;
				}
			}

			// This keeps the scroll between 38 and 255 - 30 per item. With 10 items the lower
			// bound is -45.
			iconSize = GameData.clamp(iconSize, 38, 0 - menuItems.length * 30 + 255);

		}
	}



	public void enterScene()
	{
		// gemCount picks the level entry that selects the slot, and fruitCount is passed to it.
		canvasHost.slots[GameConfig.levels[gemCount]].enter(fruitCount);
	}


}
