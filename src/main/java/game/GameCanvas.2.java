package game;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	private static Font font;
	private static int gold;
	private Bubble[] bubbles;
	private int canvasHeight;
	private int[] actorXs;
	private int[] actorYs;
	private int mainCursor;
	private boolean nameInputOpen;
	boolean autoScroll;
	private boolean loadPending;
	private int frameCount;
	private static int levelIndex;
	private static int lastSelected;
	private static int lastTarget;
	private static int tileGroupCount;
	private static boolean blackout;
	private static int[] effectIds;
	private static int effectCount2;
	public static boolean effectsDisabled;
	public static byte[] data;
	private static byte[] mapData2;
	private static byte[] headerBytes;
	private static int headerLen;
	static byte[][][] mapData;
	private static int pathCount;
	private static short[] pathIds;
	static int actorCount;
	static int mapSize;
	static int battleCount;
	private static int activeCount;
	private static int poolSize;
	private static int freeStart;
	private static int freeEnd;
	public static Actor[] sprites;
	public static Actor[] activePool;
	public static int effectCount;
	static short[] npcIds;
	static short[] npcFrames;
	static short[][] npcSteps;
	private static Object[] cachedImages;
	static AnimationData[] animations;
	static Image[] animImages;
	private static boolean tiledMode;
	private static boolean isWarp;
	private static int altArea;
	private static int altSpanX;
	private static int altSrcX;
	private static int altSpanY;
	private static int altSrcY;
	private static short[][][] mapLayers;
	static int[] actorStates;
	private static int[] actorTimers;
	private byte cursorDir;
	private int cursorX;
	private int cursorY;
	private int score;
	private int scrollY;
	private int moveCount;
	private Actor[] cards;
	private int[] flippedIndexes;
	private boolean gridActive;
	private static int timeLeft;
	private int flippedCount;
	private int cursor;
	private static int elapsed;
	private static Image backBuffer;
	private static Graphics backGraphics;
	private static int bufWidth;
	private static int bufHeight;
	private static Image[] tileImages;
	private static int mapRows;
	private static int mapCols;
	private static int tileCellW;
	private static int tileCellH;
	private static short[] mapHeights;
	private static short[] mapWidths;
	private static byte[] srcW;
	private static byte[] srcH;
	private static int rowStride;
	private static int colStride;
	private static int tileShiftX;
	private static int tileShiftY;
	private Actor focusActor;
	private static int currentSlot;
	private Vector eventQueue;
	private Vector effects;
	private static String[] itemNames;
	private int animStep;
	private int animStep2;
	private boolean animDone;
	private static int levelCount;
	public static int stateCode;
	boolean dirty;
	boolean dirty2;
	private String[] lines2;
	public static short[] animTable;
	private static short[][][] scripts;
	private MenuItem[] menuItems = new MenuItem[4];
	private Vector entries2 = new Vector();
	static String messageText;
	private static boolean panelVisible;
	private int energy;
	public static boolean keepOpen;
	private int cursorPos;
	private static short[] attrValues;
	public static boolean gamePaused;
	static boolean sceneReady;
	int tickCount = 0;
	public static boolean menuOpen;
	public static boolean exitRequested;
	int selection;
	static int cameraX;
	static int cameraY;
	private static Actor currentActor;
	private static byte[] flags;
	static boolean loadingDone;
	private static int mapPixelWidth;
	private static int mapPixelHeight;
	static int[] actorOffsets;
	static short[] actorAnimX;
	static short[] actorAnimY;
	static boolean battleActive;

	private void handleCommand(byte command) {
		GameCanvas cmdHandler;
		switch (command) {
				case 1:
						break;
				case 5:
						showText(readLines("/help.txt")[1], false, false, null, true);
						break;
				case 6:
						showText(readLines("/help.txt")[0], false, false, null, true);
						break;
				case 24: {
						GameCanvas cmdHandler2 = this;
						panelVisible = true;
						effectsDisabled = true;
						cmdHandler2.mainCursor = 0;
						loadImage(1);
						loadImage(2);
						loadImage(39);
						loadImage(6);
						loadImage(80);
						loadImage(40);
						loadImage(67);
						loadImage(85);
						loadImage(86);
						loadImage(7);
						loadImage(62);
						loadImage(29);
						loadImage(61);
						loadImage(59);
						loadImage(77);
						loadImage(78);
						loadImage(92);
						cmdHandler2.entries2.removeAllElements();
						for (int i = 0; i < cmdHandler2.menuItems.length; i++) {
								// This reads every menuItems entry, so the entries must already
								// exist. Case 10 creates them on its new-game path.
								if (cmdHandler2.menuItems[i].slotSelected) {
										cmdHandler2.entries2.addElement(cmdHandler2.menuItems[i]);
								}
						}
				}
						break;
				case 3: {
						cmdHandler = this;
						loadImage(89);
						loadImage(90);
						loadImage(91);
						loadImage(8);
						loadImage(57);
						loadImage(28);
						cmdHandler.animStep = 0;
						cmdHandler.cursorPos = 0;
						// The bubbles start partly or fully off screen and drift in on their own.
						int[] bubbleXs = {-60, 240, 30};
						int[] bubbleYs = {220, 30, -60};
						int[] bubbleColors = {16220158, 5990358, 13040378};
						cmdHandler.bubbles = new Bubble[3];
						for (int i = 0; i < cmdHandler.bubbles.length; i++) {
								cmdHandler.bubbles[i] = new Bubble(cmdHandler);
								cmdHandler.bubbles[i].x = bubbleXs[i];
								cmdHandler.bubbles[i].y = bubbleYs[i];
								cmdHandler.bubbles[i].color = bubbleColors[i];
								cmdHandler.bubbles[i].movingRight = false;
								cmdHandler.bubbles[i].movingDown = false;
						}
						playSound(0, -1);
				}
						break;
				case 18: {
						GameCanvas cmdHandler3 = this;
						loadImage(9);
						loadImage(42);
						loadImage(60);
						loadImage(17);
						loadImage(75);
						cmdHandler3.canvasHeight = 200;
						cmdHandler3.actorXs = new int[2];
						cmdHandler3.actorYs = new int[2];
						cmdHandler3.actorXs[0] = -86;
						cmdHandler3.actorYs[0] = randomRange(0, 20, cmdHandler3.canvasHeight - 40);
						cmdHandler3.actorXs[1] = 120;
						cmdHandler3.actorYs[1] = randomRange(0, 20, cmdHandler3.canvasHeight - 40);
						cmdHandler3.animStep2 = 0;
						cmdHandler3.animDone = false;
				}
						break;
				case 13:
						showHint(5, true, "\u79cb\u98ce\u8427\u745f\uff0c\u8e3d\u8e3d\u72ec\u884c\uff0c\u4f60\u88ab\u8001\u5988\u5e26\u56de\u4e86\u56fd\u5916\uff0c\u542c\u8bf4\u5979\u5df2\u7ecf\u4e3a\u4f60\u5b89\u6392\u4e86\u4e00\u4f4d\u4eba\u89c1\u4eba\u7231\u82b1\u89c1\u82b1\u5f00\u7ef0\u53f7\u7ef5\u7f8a\u54e5\u7684\u9ad8\u9ed1\u80d6\u5c0f\u59d0\u4e0e\u4f60\u6210\u4eb2\u2026\u2026");
						break;
				case 50: {
						GameCanvas cmdHandler4 = this;
						loadImage(25);
						loadImage(18);
						loadImage(19);
						loadImage(20);
						loadImage(21);
						loadImage(22);
						loadImage(23);
						loadImage(24);
						cmdHandler4.cards = new Actor[12];
						for (int index = 0; index < cmdHandler4.cards.length; index++) {
								cmdHandler4.cards[index] = spawnSprite(4, 0, false);
						}
						boolean found = false;
						int placed = 0;
						int[] order = new int[12];
						// Shuffle the cards: draw distinct values, then pair them by value % 6
						while (true) {
								int candidate = randomRange(0, 0, cmdHandler4.cards.length);
								found = false;
								int[] taken = order;
								int value = candidate;
								int takenCount = taken.length;
								for (int pos = 0; pos < takenCount; pos++) {
										if (value == taken[pos]) {
												found = true;
										}
								}
								if (!found) {
										order[placed] = candidate;
										placed++;
										if (placed >= order.length - 1) {
												for (int cardIndex = 0; cardIndex < cmdHandler4.cards.length; cardIndex++) {
														// There are 12 cards and value % 6 gives each face
														// twice, so the result is six pairs.
														cmdHandler4.cards[cardIndex].applyStateFlags(order[cardIndex] % 6, true);
												}
												cmdHandler4.cursor = 0;
												cmdHandler4.flippedCount = 0;
												cmdHandler4.flippedIndexes = new int[2];
												cmdHandler4.flippedIndexes[0] = -1;
												cmdHandler4.flippedIndexes[1] = -1;
												cmdHandler4.gridActive = true;
												elapsed = 0;
												timeLeft = 720;
												cmdHandler4.cursorY = 0;
												cmdHandler4.cursorX = 0;
												cmdHandler4.score = 0;
												cmdHandler4.scrollY = 12;
												cmdHandler4.moveCount = 0;
												cmdHandler4.cursorDir = -1;
												break;
										}
								}
						}
				}
						break;
				case 4:
						break;
				case 10: {
						cmdHandler = this;
						if (cmdHandler.nameInputOpen) {
								loadGoods();
								loadTasks();
						}
						// New-game setup rebuilds the four menu items from itemNames, so itemNames
						// needs at least four entries.
						if (cmdHandler.autoScroll) {
								keepOpen = false;
								lastSelected = -1;
								lastTarget = -1;
								initFlags();
								for (int itemIndex = 0; itemIndex < cmdHandler.menuItems.length; itemIndex++) {
										cmdHandler.menuItems[itemIndex] = new MenuItem(cmdHandler);
										cmdHandler.menuItems[itemIndex].slotId = itemIndex;
										cmdHandler.menuItems[itemIndex].slotLabel = itemNames[itemIndex];
								}
								attrValues[4] = 100;
								gold = 500000;
						}
						// When a save is loaded, Actor.hero is cleared first, before loadGame
						// runs.
						if (cmdHandler.loadPending) {
								keepOpen = false;
								Actor.hero = null;
								cmdHandler.loadGame();
						}
						delay(100);
						effectCount = 0;
						activeCount = 0;
						// The pool is rebuilt with every slot marked free (slot -1) before the
						// scene loads. Actors are later read into slots 0 to actorCount - 1, so
						// poolSize must be at least actorCount.
						sprites = new Actor[poolSize];
						activePool = new Actor[poolSize];
						for (int slotIndex = 0; slotIndex < sprites.length; slotIndex++) {
								sprites[slotIndex] = new Actor();
								sprites[slotIndex].slot = -1;
						}
						// freeStart begins at poolSize and freeEnd at 0.
						freeStart = poolSize;
						freeEnd = 0;
						loadScene(levelIndex);
						int offset = 0;
						// The scene blob is read strictly in order: header, path ids, actor
						// records, NPC steps, script groups. Every read advances offset or pos, so
						// reordering any block shifts all later fields.
						headerLen = data[offset++];
						headerBytes = new byte[headerLen];
						for (int byteIndex = 0; byteIndex < headerLen; byteIndex++) {
								headerBytes[byteIndex] = data[offset++];
						}
						pathCount = readUnsigned(data, offset, 2);
						offset += 2;
						pathIds = new short[pathCount];
						for (int pathIndex = 0; pathIndex < pathCount; pathIndex++) {
								pathIds[pathIndex] = (short) readUnsigned(data, offset, 2);
								offset += 2;
						}
						actorCount = readUnsigned(data, offset, 2);
						offset += 2;
						actorOffsets = new int[actorCount];
						actorAnimX = new short[actorCount << 2];
						actorAnimY = new short[actorCount << 2];
						for (int actorIndex = 0; actorIndex < actorCount; actorIndex++) {
								actorOffsets[actorIndex] = offset;
								// Each actor owns four X and four Y animation values, stored at
								// index actorIndex * 4 + k. The X values sit 16, 18, 20 and 22
								// bytes into the record, and the Y values at 24 to 30.
								actorAnimX[actorIndex << 2] = (short) readUnsigned(data, (offset + 12 + 3 + 1), 2);
								actorAnimX[(actorIndex << 2) + 1] = (short) readUnsigned(data, (offset + 14 + 3 + 1), 2);
								actorAnimX[(actorIndex << 2) + 2] = (short) readUnsigned(data, (offset + 16 + 3 + 1), 2);
								actorAnimX[(actorIndex << 2) + 3] = (short) readUnsigned(data, (offset + 18 + 3 + 1), 2);
								actorAnimY[actorIndex << 2] = (short) readUnsigned(data, (offset + 20 + 3 + 1), 2);
								actorAnimY[(actorIndex << 2) + 1] = (short) readUnsigned(data, (offset + 22 + 3 + 1), 2);
								actorAnimY[(actorIndex << 2) + 2] = (short) readUnsigned(data, (offset + 24 + 3 + 1), 2);
								actorAnimY[(actorIndex << 2) + 3] = (short) readUnsigned(data, (offset + 26 + 3 + 1), 2);
								// Each actor record is 16 bytes plus the length stored in its own
								// first two bytes. Records are walked by that length, not by a
								// fixed size.
								offset += 0x10 + readUnsigned(data, offset, 2);
						}
						activeCount = actorCount;
						int pos = offset;
						// A zero NPC count means the section is only the count byte, which the
						// else branch skips. The count is a signed byte, so the section can hold
						// at most 127 entries.
						if ((mapSize = data[pos]) != 0) {
								pos++;
								npcIds = new short[mapSize];
								npcFrames = new short[mapSize];
								npcSteps = new short[mapSize][];
								mapData = new byte[mapSize][][];
								for (int npcIndex = 0; npcIndex < mapSize; npcIndex++) {
										npcIds[npcIndex] = readShort2(data, pos);
										pos += 2;
										byte stepCount = data[pos];
										pos++;
										npcFrames[npcIndex] = stepCount;
										npcSteps[npcIndex] = new short[stepCount];
										mapData[npcIndex] = new byte[stepCount][];
										for (int stepIndex = 0; stepIndex < stepCount; stepIndex++) {
												npcSteps[npcIndex][stepIndex] = readShort2(data, pos);
												pos += 2;
												byte recordCount = data[pos];
												pos++;
												// Each step carries recordCount records of 10 bytes
												// each, copied raw. For example, 3 records take 30
												// bytes.
												mapData[npcIndex][stepIndex] = new byte[recordCount * 10];
												System.arraycopy(data, pos, mapData[npcIndex][stepIndex], 0, mapData[npcIndex][stepIndex].length);
												pos += mapData[npcIndex][stepIndex].length;
										}
								}
						} else {
								pos++;
						}
						if (pos != 0) {
								tileGroupCount = data[pos];
								pos++;
								scripts = new short[tileGroupCount][][];
								animTable = new short[tileGroupCount];
								for (int groupIndex = 0; groupIndex < scripts.length; groupIndex++) {
										animTable[groupIndex] = readShort2(data, pos);
										pos += 2;
										short scriptCount = readShort2(data, pos);
										pos += 2;
										scripts[groupIndex] = new short[scriptCount][];
										for (int scriptIndex = 0; scriptIndex < scriptCount; scriptIndex++) {
												byte scriptType = data[pos];
												pos++;
												// Slot 0 of each script holds its type byte, and the
												// remaining slots hold 2-byte arguments. A length
												// byte of 2 gives a 3-slot array.
												int scriptLength = data[pos] + 1;
												pos++;
												scripts[groupIndex][scriptIndex] = new short[scriptLength];
												scripts[groupIndex][scriptIndex][0] = scriptType;
												for (int argIndex = 1; argIndex < scriptLength; argIndex++) {
														scripts[groupIndex][scriptIndex][argIndex] = readShort2(data, pos);
														pos += 2;
												}
										}
								}
						}
						// All animation data for the path ids is loaded first, then their images
						// in a second pass.
						for (int pathIndex = 0; pathIndex < pathIds.length; pathIndex++) {
								short pathId = pathIds[pathIndex];
								loadAnimation2(pathId);
						}
						delay(50);
						for (int pathIndex = 0; pathIndex < pathIds.length; pathIndex++) {
								short pathId = pathIds[pathIndex];
								loadAnimationImages(pathId, false);
						}
						delay(50);
						// The map layers must be loaded before mapHeights, mapWidths, srcW and
						// srcH are read below. Index 0 is the main layer and index 3 the alternate
						// one.
						loadMapLayers(0, levelIndex);
						loadingDone = flags[levelCount - 1] == 1;
						mapRows = mapHeights[0];
						mapCols = mapWidths[0];
						tileCellW = srcW[0];
						tileCellH = srcH[0];
						mapPixelWidth = mapCols * tileCellW;
						mapPixelHeight = mapRows * tileCellH;
						altSrcX = mapHeights[3];
						altSrcY = mapWidths[3];
						altSpanX = srcW[3];
						altSpanY = srcH[3];
						altArea = altSrcX * altSpanX;
						// The buffer width is rounded to whole tiles and then given one spare tile
						// column so a partly scrolled column still fits. With tileCellW = 16: 240
						// % 16 = 0, so 240 stays 240, and adding 16 gives 256.
						bufWidth = 240 + 240 % tileCellW;
						bufWidth = (bufWidth / tileCellW) * tileCellW;
						bufWidth += tileCellW;
						// The height is sized the same way as the width. With tileCellH = 24: 320
						// % 24 = 8, giving 328. That rounds down to 13 * 24 = 312, and the spare
						// row makes 336. rowStride is then 14.
						bufHeight = 320 + 320 % tileCellH;
						bufHeight = (bufHeight / tileCellH) * tileCellH;
						bufHeight += tileCellH;
						rowStride = bufHeight / tileCellH;
						colStride = bufWidth / tileCellW;
						if (tiledMode) {
								backBuffer = Image.createImage(bufWidth, bufHeight);
								backGraphics = backBuffer.getGraphics();
								backGraphics.setColor(2170910);
								backGraphics.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
						}
						loadTileImages(false);
						// The vertical tile shift depends on loadingDone, which was taken from the
						// last entry of flags.
						if (loadingDone) {
								tileShiftX = 4;
								tileShiftY = 3;
						} else {
								tileShiftX = 4;
								tileShiftY = 4;
						}
						isWarp = true;
						effectCount = 0;
						activeCount = 0;
						// Per-actor state starts at -1 and the timers at 0. Both arrays are sized
						// by the actorCount just read.
						actorStates = new int[actorCount];
						actorTimers = new int[actorCount];
						for (int actorIndex = 0; actorIndex < actorCount; actorIndex++) {
								actorStates[actorIndex] = -1;
								actorTimers[actorIndex] = 0;
						}
						for (int actorIndex = 0; actorIndex < actorCount; actorIndex++) {
								sprites[actorIndex].loadFromData(actorIndex);
								sprites[actorIndex].init();
								if (actorStates[actorIndex] != -1 && sprites[actorIndex].type != 2) {
										sprites[actorIndex].flags = actorStates[actorIndex];
										sprites[actorIndex].posX = ((int[]) null)[actorIndex];
										sprites[actorIndex].baseY = ((int[]) null)[actorIndex];
										sprites[actorIndex].posY = sprites[actorIndex].baseY;
								}
								addVisibleSprite(actorIndex);
								activeCount++;
						}
						// A saved hero position is used only when both values are set. A new game
						// resets them to -1, which keeps the position from the scene data.
						if (lastSelected != -1 && lastTarget != -1) {
								Actor.hero.posX = lastSelected;
								Actor.hero.baseY = lastTarget;
								Actor.hero.posY = Actor.hero.baseY;
						}
						setFollowTarget(Actor.hero, true);
						blackout = true;
						cmdHandler.autoScroll = false;
						cmdHandler.loadPending = false;
						cmdHandler.nameInputOpen = false;
						panelVisible = true;
						cmdHandler.frameCount = 0;
						// These four images are the ones resetState drops from cachedImages, so
						// the two lists must stay in step.
						loadImage(19);
						loadImage(88);
						loadImage(87);
						loadImage(0);
						if (keepOpen) {
								cmdHandler.tryUpgrade();
						}
				}
						break;
				case 14:
						energy = 0;
						break;
				case 45:
				case 46:
				case 47: {
						loadImage(46);
				}
				case 48:
						// Commands 45 to 48 map to exitTexts 0 to 3. Cases 45 to 47 load image 46
						// first and then fall through here, while 48 comes straight here.
						lines2 = wrapText(exitTexts[command - 45], font, 180, '^');
						break;
				case 51: {
						GameCanvas cmdHandler5 = this;
						loadImage(27);
						loadImage(19);
						loadImage(20);
						loadImage(21);
						loadImage(22);
						loadImage(23);
						loadImage(24);
						cmdHandler5.focusActor = spawnSprite(5, 13, false);
						cmdHandler5.focusActor.posX = 120;
						cmdHandler5.focusActor.posY = 272;
						spawnSprite(21, 0, false);
						spawnSprite(8, 0, false);
						cmdHandler5.eventQueue = new Vector();
						cmdHandler5.effects = new Vector();
						elapsed = 0;
						timeLeft = 720;
						cmdHandler5.cursorY = 0;
						cmdHandler5.cursorX = 0;
						cmdHandler5.score = 0;
						cmdHandler5.scrollY = 20;
						cmdHandler5.moveCount = 0;
						cmdHandler5.cursorDir = -1;
				}
						break;
				case 52:
						initGame();
						break;
				case 28:
						currentSlot = 0;
						break;
				case 40:
						break;
		}
	}

	/**
	 * Each bubble is a circle of diameter 60 that bounces inside a 240 by 320 area. The edge
	 * checks flip its direction before it moves 2 pixels.
	 */
	private void drawBubbles(Graphics g) {
		for (int index = 0; index < bubbles.length; index++) {
			g.setColor(bubbles[index].color);
			g.fillArc(bubbles[index].x, bubbles[index].y, 60, 60, 0, 360);
			// Starting directions are all left and up, so a bubble placed at x = -60 turns right
			// on its first frame.
			if (bubbles[index].x <= 0) {
				bubbles[index].movingRight = true;
			}
			if (bubbles[index].x + 60 >= 240) {
				bubbles[index].movingRight = false;
			}
			if (bubbles[index].y <= 0) {
				bubbles[index].movingDown = true;
			}
			if (bubbles[index].y + 60 >= 320) {
				bubbles[index].movingDown = false;
			}
			if (bubbles[index].movingRight) {
				bubbles[index].x += 2;
			} else {
				bubbles[index].x -= 2;
			}
			if (bubbles[index].movingDown) {
				bubbles[index].y += 2;
			} else {
				bubbles[index].y -= 2;
			}
		}
	}

	/**
	 * This releases the scene data, the pool contents and the buffers, collecting garbage before
	 * and after the script stops. The sprites array is not reallocated, only its entries are
	 * reset.
	 */
	private static void resetState() {
		battleActive = false;
		Actor.hero = null;
		closeDialog();
		cameraX = 0;
		cameraY = 0;
		currentActor = null;
		headerLen = 0;
		headerBytes = null;
		actorCount = 0;
		pathCount = 0;
		pathIds = null;
		actorOffsets = null;
		actorAnimX = null;
		mapSize = 0;
		npcIds = null;
		npcFrames = null;
		npcSteps = null;
		mapData = null;
		animImages = null;
		animations = null;
		effectCount2 = 0;
		effectIds = null;
		effectCount = 0;
		activeCount = 0;
		// This only touches the first poolSize slots, so sprites must still hold at least poolSize
		// entries when it runs.
		for (int index = 0; index < poolSize; index++) {
			sprites[index].reset();
			sprites[index].frames = null;
			sprites[index].slot = -1;
		}
		mapData2 = null;
		mapHeights = null;
		mapWidths = null;
		srcW = null;
		srcH = null;
		mapLayers = null;
		mapLayers = null;
		tileImages = null;
		mapHeights = null;
		mapWidths = null;
		srcW = null;
		srcH = null;
		backBuffer = null;
		backGraphics = null;
		System.gc();
		stopScript();
		// These entries match the images loaded at the end of scene setup.
		cachedImages[19] = null;
		cachedImages[88] = null;
		cachedImages[87] = null;
		cachedImages[0] = null;
		System.gc();
	}
}
