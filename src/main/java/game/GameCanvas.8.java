package game;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
* 游戏画布类
* 负责游戏画面的绘制和交互处理
*/
public final class GameCanvas extends Canvas implements Runnable
{
	// 场景数据
	private static short[] mapHeights; // 地图高度
	private static short[] mapWidths; // 地图宽度
	private static byte[] srcW; // 源图像宽度
	private static byte[] srcH; // 源图像高度
	private static byte[] flags; // 地图标志
	private static int levelCount; // 地图层数
	public static boolean effectsDisabled;
	private static short[][][] mapLayers;
	private static byte[] mapData2; // 图片每行绘制数量
	private static boolean isWarp; // 是否闪现
	private static boolean isCentered; // 是否居中
	static int cameraX; // 摄像机X坐标
	static int cameraY; // 摄像机Y坐标
	private static int targetX2; // 目标X坐标
	private static int targetY2; // 目标Y坐标
	private static int shakeCount; // 震动计数
	private static Actor currentActor; // 当前角色

	// 屏幕与镜头参数
	private static final int MAP_SCREEN_WIDTH = 240; // 屏幕宽度
	private static final int MAP_SCREEN_HEIGHT = 320; // 屏幕高度
	private static final int MAP_MOVE_SPEED = 30; // 移动速度
	private static final int MAP_SHAKE_OFFSET = 4; // 震动偏移量
	private static int levelIndex; // 地图索引

	// 地图尺寸相关
	private static int mapPixelWidth; // 地图像素宽度
	private static int mapPixelHeight; // 地图像素高度
	private static Image[] tileImages;

	private FrameInfo[] actorFrames;

	private static int animIndex; // 当前车辆类型
	static short[] actorAnimX;
	static short[] actorAnimY;
	static byte[][][] mapData;
	static int mapSize;

	static short[] npcIds;
	static int[] actorOffsets;
	static short[] npcFrames;
	static short[][] npcSteps;
	int frameCounter = 0;
	boolean running;
	boolean paused;
	boolean ready;

	// 对话相关
	public static boolean dialogOpen2; // 对话是否打开
	private static String dialogName; // 对话标题
	private static int dialogDepth; // 当前对话深度
	private static boolean advanceRequested; // 对话是否推进
	private static String[] dialogLines; // 对话文本及高亮字符
	private static char[][] dialogChars; // 当前页字符
	private static int dialogCols; // 每行字符数
	private static int dialogLine; // 当前页起始位置
	private static int dialogPos; // 当前字符位置
	private static int dialogVisible; // 已显示字符数
	private static int dialogTick; // 打字延迟
	private static boolean dialogDone; // 当前段落完成
	private static int dialogHeight; // 对话框高度
	private static int dialogY;
	private static int hintY;
	private static int hintHeight;
	private static int hintTitleY;
	private static int dialogTextY;
	private static int dialogWidth;
	private static int dialogTitleX;
	private static Actor dialogPanel;
	private static int[] dialogStack;

	private int fadeAlpha; // 蒙版透明度
	private boolean animating; // true=淡入, false=淡出
	private void drawFadingImage(Graphics g, Image img, int x, int y)
	{
		// The mask keeps RGB and ANDs each pixel's alpha bits with fadeAlpha. This masks bits
		// rather than scaling them: 0 makes the image fully transparent, 255 leaves it unchanged,
		// and values in between do not fade linearly.
		int gMask = fadeAlpha << 24 | 0x00FFFFFF;
		int w = img.getWidth();
		int h = img.getHeight();
		int[] pixels = new int[w * h];
		img.getRGB(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = pixels[i] & gMask;
		g.drawRGB(pixels, 0, w, x, y, w, h, true);

		if (animating) // 正在淡入（变不透明）
		{
			// Each call moves alpha by 20 and reverses direction at 0 or 255, so one full fade-in
			// takes about 13 draws. The draw rate sets the fade speed.
			fadeAlpha += 20;
			if (fadeAlpha > 255)
			{
				fadeAlpha = 255;
				animating = false; // 下次开始淡出
			}
		}
		else // 正在淡出（变透明）
		{
			fadeAlpha -= 20;
			if (fadeAlpha < 0)
			{
				fadeAlpha = 0;
				animating = true; // 下次开始淡入
			}
		}
	}

	private static boolean captionVisible; // 字幕是否可见
	private static String captionText; // 字幕文字
	private static int idleCount; // 静止计数
	private static boolean scrollDone; // 滚动是否完成
	private static int captionX; // 字幕X坐标
	private static void showScrollText(String text) {
		captionVisible = true;
		captionText = text;
		if(!playerName.equals("秦奋"))
			captionText = replaceText(captionText,"秦奋",playerName);
		if(!message.equals("小奋奋"))
			captionText = replaceText(captionText,"小奋奋",message);
		scrollDone = false;
		idleCount = 0;
		// Centring assumes every character is charWidth wide. Text wider than the screen gives a
		// negative X.
		captionX = (MAP_SCREEN_WIDTH - captionText.length() * charWidth) >> 1;
		clearInputFlags();
	}
	private static void hideScrollText() {
		captionVisible = false;
		captionText = null;
		scrollDone = true;
		idleCount = 0;
	}

	private static int bonusValue;
	private static String[] listItems;
	private static int lineCount;
	private static int lineX;
	private static boolean inputLocked;
	private static String[] hintLines;
	private static int hintScroll;
	private static boolean hintHasText;
	private static Image hintImage;
	private static boolean canRest;
	private static int hintTextY;
	private static int hintImageX;
	private static int hintImageY;
	private static boolean drawBusy;
	private static int fadeTick;
	private static int fadeLevel;
	public static boolean confirmed;
	/**
		 * 地图过渡效果
		 * @param g 图形上下文
		 */
	private static void drawTransition(Graphics g)
	{
		if (fadeTick == -1) return; // 无过渡

		g.setColor(0x000000);
		// Progress is 16.16 fixed point: fadeLevel 0..10 maps to 0..65536, so fadeLevel 5 gives
		// 32768, half-size cells.
		int progress = Math.min((fadeLevel << 16) / (10), 65536);
		final int w = MAP_SCREEN_WIDTH, h = MAP_SCREEN_HEIGHT;
		final int ROW = 15, COL = 20;
		if (!drawBusy)
			for (int j = 0; j < ROW; j++)
			{
				for (int i = 0; i < COL; i++)
				{
					// 原始格子坐标和尺寸（基于整数的等分）
					int x0 = (i * w) / COL;
					int y0 = (j * h) / ROW;
					int x1 = ((i + 1) * w) / COL;
					int y1 = ((j + 1) * h) / ROW;
					int cellW = x1 - x0;
					int cellH = y1 - y0;
					// Cells further right and lower (larger i*j) grow faster, so the black sweeps
					// in from the bottom-right. Cell (0,0) grows at the base rate, and at j*i = 32
					// prog is double the base. The worst case, 65536*2*266/64, still fits in an
					// int.
					int prog = Math.min(progress + ((progress*2) * (j * i)) / 64, 65536);
					int nW = (prog * cellW) / 65536;
					int nH = (prog * cellH) / 65536;
					g.fillRect(x0, y0, nW, nH);
				}
			}
		else
		if (fadeTick % 2 == 1)
			g.fillRect(0, 0, w, h);
	}
	// 对话系统
	private static void drawDialog(Graphics g)
	{
		if (dialogOpen2) {
			if(dialogDepth != 0)
				dialogPanel.draw(g, MAP_SCREEN_WIDTH,dialogY, false, false);
			paintRoundBox(g, 0, dialogY, MAP_SCREEN_WIDTH, dialogHeight, 0xFFFFFF);
			g.setColor(0xD7E2F8);
			g.fillRoundRect(5, dialogY+5, MAP_SCREEN_WIDTH-10, dialogHeight-10, 5, 5);
			paintRoundBox(g, 0, hintY, dialogWidth, hintHeight, 0xFFFFFF);
			g.setColor(0xD7E2F8);
			g.fillRoundRect(5, hintY + 5, dialogWidth - 10, hintHeight-10, 5, 5);
			g.setColor(0);
			g.drawString(dialogName, dialogTitleX, hintTitleY+2, Graphics.TOP | Graphics.LEFT);

			// Row 0 holds the page text and row 1 the highlight text at the same indices. A '&' in
			// row 0 shows row 1's character in red. Character i is drawn at column i % dialogCols
			// and line i / dialogCols.
			for (int i = 0; i < dialogVisible; i++){
				char ch;
				if((ch = dialogChars[0][i]) == '&')
				{
					// '&' 处显示高亮字符
					drawColoredChar(g, dialogChars[1][i], 10 + (i % dialogCols) * charWidth, dialogTextY + (i / dialogCols) * charHeight + 2, 0xFC2745);
				}
				else
				{
					drawColoredChar(g, dialogChars[0][i], 10 + (i % dialogCols) * charWidth, dialogTextY + (i / dialogCols) * charHeight + 2, 0);
				}
			}
			// dialogTick starts a reveal only on the call after it was reset, so one character
			// appears every second draw.
			if (dialogTick++ > 0) {
				if (dialogVisible < dialogChars[0].length) {
					dialogVisible++;
					dialogTick = 0;
				}
			}
		}
	}
	private static void nextDialogPage()
	{
		dialogVisible = 0;
		// A page holds two lines, dialogCols*2 characters. This array is only used for its length.
		dialogChars[0] = new char[dialogCols << 1];
		dialogLine = dialogPos;
		// The last page is cut at the text end and marks the paragraph done. dialogLines[1] must
		// be at least as long as dialogLines[0] for the second substring.
		if (((dialogPos += dialogChars[0].length)) >= dialogLines[0].length()) {
			dialogPos = dialogLines[0].length();
			dialogDone = true;
		}
		dialogChars[0] = dialogLines[0].substring(dialogLine, dialogPos).toCharArray();
		dialogChars[1] = dialogLines[1].substring(dialogLine, dialogPos).toCharArray();
	}
	private static void closeDialog()
	{
		dialogOpen2 = false;
		advanceRequested = true;
		dialogName = null;
		dialogPanel = null;
		// This must run before dialogDepth is reset, because it uses the top stack entry.
		if(dialogDepth != 0)	unloadAnimationImages(dialogStack[dialogDepth-1]);
		dialogDepth = 0;
		dialogLines = null;
		dialogChars = null;
	}
	private static String replaceText(String str, String find, String replace) {
		int idx = str.indexOf(find, 0);
		while (idx != -1) {
			StringBuffer sb = new StringBuffer(str);
			sb.delete(idx, idx + find.length());
			sb.insert(idx, replace);
			str = sb.toString();
			// The search resumes after the inserted text, so a replacement that contains find is
			// not rescanned.
			idx = str.indexOf(find, idx + replace.length());
		}
		return str;
	}

	// 绘制单个彩色字符
	private static void drawColoredChar(Graphics g, char ch, int x, int y, int color)
	{
		g.setColor(color);
		g.drawChar(ch, x, y, Graphics.LEFT | Graphics.TOP);
	}
	// 绘制带描边的文字
	private static void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int textColor)
	{
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y, Graphics.LEFT | Graphics.TOP);
		g.drawString(text, x + 1, y, Graphics.LEFT | Graphics.TOP);
		g.drawString(text, x, y - 1, Graphics.LEFT | Graphics.TOP);
		g.drawString(text, x, y + 1, Graphics.LEFT | Graphics.TOP);
		g.setColor(textColor);
		g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
	}

	private static void drawListPage(Graphics g)
	{
		// 全屏黑底
		g.setColor(0x000000);
		g.fillRect(0, 0, MAP_SCREEN_WIDTH, MAP_SCREEN_HEIGHT);

		g.setColor(0xFFFFFF);

		// 裁剪区域
		g.setClip(0, lineX, MAP_SCREEN_WIDTH, bonusValue);

		for (int i = 0; i < lineCount; i++) {
			g.drawString(listItems[i], 12, lineX + (charHeight + 2) * i, 0);
		}

		// 恢复裁剪
		g.setClip(0, 0, MAP_SCREEN_WIDTH, MAP_SCREEN_HEIGHT);
	}

	private static void showHint(int imgId, boolean hasText, String text)
	{
		inputLocked = true;
		canRest = false;

		// An id of -1 skips loading, so hintImage keeps its earlier value, which drawHint clears
		// when a hint ends.
		if (imgId != -1)
		{
			hintImage = null;
			try {
				// If the image fails to load, hintImage stays null and the text is centred
				// vertically instead.
				hintImage = Image.createImage("/hint" + imgId + ".png"); // 预读背景图
			} catch (IOException e) {}
			if(hintImage!=null) {
				hintImageX = (MAP_SCREEN_WIDTH - hintImage.getWidth()) >> 1;
				hintImageY = 50;
			}
		}
		hintHasText = hasText;

		if (hasText) {
			hintLines = wrapText(text, font, MAP_SCREEN_WIDTH - 26, '^');
			if (hintImage != null) {
				hintTextY = hintImageY + hintImage.getHeight() + 5; // 图片下方留边距
			} else
			{
				hintTextY = (MAP_SCREEN_HEIGHT - hintLines.length * (charHeight + 2)) >> 1;
			}
		}
	}

	private static void drawHint(Graphics g)
	{
		fillScreen(g, 0);
		if (hintImage != null) {
			g.drawImage(hintImage, hintImageX, hintImageY, Graphics.LEFT | Graphics.TOP);
		}
		if (hintHasText) {
			g.setColor(0xFFFFFF);
			g.setClip(0, hintTextY, MAP_SCREEN_WIDTH, MAP_SCREEN_HEIGHT);
			for (int i = 0; i < hintLines.length; i++)
			{
				// Text starts just below the screen bottom and rises one pixel per draw. The clip
				// hides it above hintTextY.
				g.drawString(hintLines[i], 10, (charHeight + 2) * i + MAP_SCREEN_HEIGHT - hintScroll, Graphics.LEFT | Graphics.TOP);
			}
			g.setClip(0, 0, MAP_SCREEN_WIDTH, MAP_SCREEN_HEIGHT);
		}

		hintScroll += 1;

		// 文字滚出后结束提示
		if (MAP_SCREEN_HEIGHT + (charHeight + 2) * hintLines.length - hintScroll < hintTextY)
		{
			if (fadeLevel >= 10) fadeLevel = 0;
			hintImage = null;
			hintTextY = hintImageX = hintImageY = 0;
			hintLines = null;
			canRest = true;
			inputLocked = false;
		}
	}

	/**
	* 进入场景
	* @param levelIndex2 关卡索引
	* @param sceneType 场景类型
	* @param param2 参数2
	*/
	private static void enterScene(int levelIndex2, int sceneType, int param2)
	{
		lastSelected = sceneType;
		levelIndex = levelIndex2;
		lastTarget = param2;
		Main.canvas.changeState((byte) 10, 7, null);
	}

	private static String[] carInfoLines;
	private int animTimer;
	private int scrollOffset;
	private int infoIndex;
	private int choiceCount;
	private String choiceTitle;
	private String[] choiceItems;
	int choiceIndex;
	private static ItemList inventory;
	private static ItemList activeList;
	public static Item[] catalog;
	private static GameState[] allQuests;
	private static int lastSelected;
	private static int lastTarget;

	private static long[] priceTableA;

	/**
	 * 显示选择界面
	 * @param count 选项数量
	 * @param title 标题
	 * @param option1 选项1
	 * @param option2 选项2
	 * @param option3 选项3
	 * @param option4 选项4
	 */
	public final void showChoices(int count, String title, String option1, String option2, String option3, String option4)
	{
		choiceTitle = title;
		choiceCount = count;
		choiceItems = new String[choiceCount];
		if ((!option1.equals("") || option1 != null) && count > 0) {
			choiceItems[0] = option1;
		}
		if ((!option2.equals("") || option2 != null) && count >= 2) {
			choiceItems[1] = option2;
		}
		if ((!option3.equals("") || option3 != null) && count >= 3) {
			choiceItems[2] = option3;
		}
		if ((!option4.equals("") || option4 != null) && count >= 4) {
			choiceItems[3] = option4;
		}
		choiceIndex = 0;
		confirmed = true;
		changeState((byte)23, 4, null);
	}
	private void drawChoices(Graphics g)
	{
		paintScene(g);
		paintRoundBox(g, 32, 56, 176, 208, 0xFFFFFF);

		g.setColor(0);
		g.drawString(choiceTitle, 32+((176 - font.stringWidth(choiceTitle)) >> 1), 66, Graphics.TOP | Graphics.LEFT);

		g.setColor(0xD7E2F8);
		g.fillRoundRect(42, 136, 156, 100, 10, 10);

		for (int i = 0; i < choiceCount; i++)
		{
			if (i == choiceIndex) {
				g.setColor(0x3789EF);
				g.fillRect(47, 140 + i * (charHeight + 2), 146, charHeight + 4);
				g.setColor(0xFFFFFF);
				g.drawString(choiceItems[i], 32+((176 - font.stringWidth(choiceItems[i])) >> 1), 142 + i * (charHeight + 2), Graphics.TOP | Graphics.LEFT);
			} else {
				g.setColor(0);
				g.drawString(choiceItems[i], 32+((176 - font.stringWidth(choiceItems[i])) >> 1), 142 + i * (charHeight + 2), Graphics.TOP | Graphics.LEFT);
			}
		}
		drawFrame(g, 0, loadImage(67), 35, 249, 0, 20, 27, 13);
	}




	private void selectStock(ItemList list, int pageSize, int offset)
	{
		activeList = list;
		// With an empty list, activeList still changes but the cursor and info text are left
		// untouched.
		if (!list.isEmpty()) {
			list.cursor = 0;
			list.scrollOffset = 0;
			list.pageSize = pageSize;
			activeList.cursor = 0;

			loadCarInfo();
		}
	}
	private void loadCarInfo()
	{
		Item[] items = activeList.getItems();
		animTimer = 0;
		infoIndex = 0;
		scrollOffset = 0;
		carInfoLines = wrapText(items[activeList.cursor].desc, font, 150, '^');
	}
	// 购物系统
	private static boolean purchaseGoods(int itemId, boolean confirmedFlag) {
		Item wubeiData = new Item(itemId);
		showScrollText("获得" + wubeiData.name);
		if (wubeiData.kind == 1) {
			if (wubeiData.name.equals("微型轿车")) {
				animIndex = 0;
			} else if (wubeiData.name.equals("顶级跑车")) {
				animIndex = 2;
			} else if (wubeiData.name.equals("越野车")) {
				animIndex = 3;
			} else if (wubeiData.name.equals("宝马轿车")) {
				animIndex = 1;
			}
		}
		return inventory.addById(itemId);
	}
	private static long[] priceTableB;

	static boolean debugMode;
	static String message;
	static String playerName; // 玩家名字
	private static void loadGoods()
	{
		DataInputStream inputStream = openResource("/goods.bin");
		try
		{
			int descCount = inputStream.readUnsignedByte();
			for (int i = 0; i < descCount; i++){
				inputStream.readByte();
			}int goodsCount = inputStream.readUnsignedShort();
			catalog = new Item[goodsCount];
			for (int i = 0; i < goodsCount; i++)
			{
				Item data = new Item();
				data.id = (short)i;
				data.name = inputStream.readUTF();
				data.desc = inputStream.readUTF();
				data.price = inputStream.readInt();
				data.kind = inputStream.readByte();
				data.consumable = inputStream.readBoolean();
				data.rare = inputStream.readBoolean();
				data.rarity = inputStream.readByte();
				data.tier = inputStream.readByte();
				// Prices of items 15..18 and 19..22 come from priceTableA and priceTableB. Both
				// tables must be filled, with at least four entries, before this runs.
				if (i >= 15 && i <= 18) {
					data.price = priceTableA[i-15];
				} else if (i >= 19 && i <= 22) {
					data.price = priceTableB[i-19];
				}catalog[i] = data;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try { inputStream.close(); } catch (IOException ignore) {}
			}
		}
	}
	private static Font font;
	private static int charWidth;
	private static int charHeight;
	private static void loadTasks()
	{
		DataInputStream wxs = openResource("/task.bin");
		try
		{
			int listStringCount = wxs.readUnsignedByte();
			for (int i = 0; i < listStringCount; i++){
				wxs.readByte();
			}int taskCount = wxs.readUnsignedShort();
			allQuests = new GameState[taskCount];
			for (int i = 0; i < taskCount; i++)
			{
				GameState task = new GameState();
				task.title = wxs.readUTF();
				task.nickname = wxs.readUTF();
				task.lives = wxs.readByte();
				task.difficulty = wxs.readByte();
				task.level = wxs.readByte();
				allQuests[i] = task;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (wxs != null) {
				try { wxs.close(); } catch (IOException ignore) {}
			}
		}
	}

	private static short[] attrValues;

	private static void updateTaskFlags()
	{
		// attrValues must have at least allQuests.length + 13 entries.
		if (allQuests[0] == null) return;

		int length = allQuests.length;
		for (int i = 0; i < length; i++) {
			GameState task = allQuests[i];
			if (task.soundOn && !task.musicOn && attrValues[i+13] != attrValues[1]) {
				if(task.difficulty != GameState.STATE_PLAYING && task.mode>0)
					attrValues[i+13] = attrValues[1];
			}
		}
	}
	private static void updateTaskStatus() {
		if (inventory.size <= 0) return;

		int length = allQuests.length;
		for (int i = 0; i < length; i++) {
			GameState task = allQuests[i];
			// 背包中已有所需物品时标记任务
			if (task.difficulty == 0 && inventory.findById(task.level) != null) {
				task.mode = 1;
			}
		}
	}
	static void setFollowTarget(Actor actor, boolean flag)
	{
		currentActor = actor;
		// One flag sets both modes. updateCamera then recomputes isCentered.
		isWarp = isCentered = flag;

		updateCamera(flag);
	}

	private static void updateCamera(boolean flag)
	{
		if (currentActor != null) {
			targetX2 = currentActor.posX;
			targetY2 = currentActor.posY;
		}

		// 计算目标相机位置（偏移中心）
		int tx = targetX2 - (MAP_SCREEN_WIDTH / 2);  // 屏幕中心偏移
		int ty = targetY2 - (MAP_SCREEN_HEIGHT / 2);

		// 限制相机不出地图边界
		int maxX = mapPixelWidth - MAP_SCREEN_WIDTH;
		int maxY = mapPixelHeight - MAP_SCREEN_HEIGHT;
		if (tx < 0) {
			tx = 0;
		} else if (tx >= maxX) {
			tx = maxX -1;
			if(tx<0) tx = 0;
		}
		if (ty < 0) {
			ty = 0;
		} else if (ty >= maxY) {
			ty = maxY -1;
			if(ty<0) ty = 0;
		}

		// 震屏特效
		if (shakeCount > 0) {
			cameraY += (shakeCount % 2 == 1) ? MAP_SHAKE_OFFSET : -MAP_SHAKE_OFFSET;
			shakeCount -= 1;
		}

		if (flag) {
			// 瞬移：直接定位
			cameraX = tx;
			cameraY = ty;
			// 120 and 160 are half the screen size, so the stored target becomes the screen
			// centre.
			targetX2 = cameraX + 120;
			targetY2 = cameraY + 160;
		} else {
			// 平滑移动
			int dx = tx - cameraX;
			int dy = ty - cameraY;

			// The larger axis is capped at 30 px and the other is scaled by an 8.8 ratio to keep
			// the direction. For example, dx=90, dy=45 gives scale 128, so dx=30, dy=15. When |dx|
			// equals |dy|, neither axis is capped.
			if (Math.abs(dx) > Math.abs(dy)) {
				int absDx = Math.abs(dx);
				if (absDx > MAP_MOVE_SPEED) {
					int scale = (dy << 8) / dx;
					dx = (dx > 0 ? MAP_MOVE_SPEED : -MAP_MOVE_SPEED);
					dy = (dx * scale) >> 8;
				}
			} else if (Math.abs(dx) < Math.abs(dy)) {
				int absDy = Math.abs(dy);
				if (absDy > MAP_MOVE_SPEED) {
					int scale = (dx << 8) / dy;
					dy = (dy > 0 ? MAP_MOVE_SPEED : -MAP_MOVE_SPEED);
					dx = (dy * scale) >> 8;
				}
			}

			// Only half the remaining step is applied each update, so the camera eases toward the
			// target. For dx=30 it moves 15 px.
			cameraX += (dx / 2);
			cameraY += (dy / 2);
		}

		// The camera counts as centred when it is in the same 4-px bucket as the target. tx=100
		// and cameraX=103 both give 25.
		isCentered = (tx >> 2) == (cameraX >> 2);
	}

	private static void loadMapLayers(int mapId, int i)
	{
		DataInputStream inputStream = null;
		try
		{
			inputStream = openResourceEntry("/p" + 0 + ".bin",i);
			levelCount = inputStream.readUnsignedByte();

			flags = new byte[levelCount];
			mapHeights = new short[levelCount];
			mapWidths = new short[levelCount];
			srcW = new byte[levelCount];
			srcH = new byte[levelCount];
			mapLayers = new short[levelCount][][];

			for (int k = 0; k < levelCount; k++)
			{
				flags[k] = inputStream.readByte();
				mapWidths[k] = inputStream.readShort();
				mapHeights[k] = inputStream.readShort();
				srcW[k] = inputStream.readByte();
				srcH[k] = inputStream.readByte();

				// Layers are stored row by row as [height][width].
				mapLayers[k] = new short[mapHeights[k]][mapWidths[k]];

				// 最后一层按字节存储，其余层按短整型存储
				if (k + 1 == levelCount) {
					for (int y = 0; y < mapHeights[k]; y++) {
						for (int x = 0; x < mapWidths[k]; x++) {
							mapLayers[k][y][x] = inputStream.readByte();
						}
					}
				} else {
					for (int y = 0; y < mapHeights[k]; y++) {
						for (int x = 0; x < mapWidths[k]; x++) {
							mapLayers[k][y][x] = inputStream.readShort();
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			System.out.println("plfd");
		}
		finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException ignore) {}
			}
		}

	}
	private static void loadTileImages(boolean reload)
	{
		// Images load only while tileImages is null, so it must be nulled to force a reload.
		if(tileImages == null) {
			int cnt = AssetTables.characterFlags[levelIndex].length;
			tileImages = new Image[cnt];
			mapData2 = new byte[tileImages.length];
			for (int i = 0; i < tileImages.length; i++)
			{
				try
				{
					int imageId = AssetTables.characterFlags[levelIndex][i];

					// 与上一张相同则复用
					if (i > 0 && (AssetTables.characterFlags[levelIndex][i - 1] == imageId))
					{
						tileImages[i] = tileImages[i - 1];
					}
					else
					{
						tileImages[i] = Image.createImage("/" + AssetTables.mapImages[imageId]);
					}
				}
				catch (IOException e)
				{
					String str = "!!! /" + AssetTables.mapImages[AssetTables.characterFlags[levelIndex][i]];
					System.out.println(str);
				}
				// This is the number of source frames per image row. A 256-px image with srcW 16
				// gives 16. srcW is indexed by tile position, so it must be at least as long as
				// the tile list.
				mapData2[i] = (byte) (tileImages[i].getWidth() / srcW[i]);
			}
		}
	}
}
