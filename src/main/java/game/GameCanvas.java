/*
 * Runs the whole game on one full-screen canvas. A worker thread started by the constructor
 * executes run, which samples key bits, hands input to the current mode unless an overlay owns it,
 * advances scene transitions and otherwise repaints with a 50 ms delay; paint draws the current
 * mode and then the shared overlays (fades, dialogs, pages, hints, flashes, captions). Modes
 * change only through enterScene, whose flag bits tell run whether to release the leaving mode,
 * call setUpMode for the new one and restart the sound, and currentMode takes the new value only
 * when the transition ends. The map mode builds a level from a packed scene blob, tile layers and
 * a pooled set of sprites, and runScript, execute and nextCommand step through the blob's script
 * commands. Nearly all state is static and shared between threads, and images, animations and
 * sounds sit in index-addressed caches that each mode frees when it is left.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Font.getFont(0, 0, 8) asks for the system face, plain style and small size; the static block
     * copies it into font, so every string the canvas draws uses this one font.
     */
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static Font font;
    /**
     * Width of one full-width glyph; dialog columns, the name box width and caption centring all
     * assume every character takes exactly this many pixels.
     */
    private static int charWidth;
    /**
     * Line height for all multi-line text; the static block derives it from the font and
     * charWidth.
     */
    private static int fontHeight;
    private Main main;
    /**
     * While set, paint draws only the pause screen and run ignores every key except 64, which
     * resumes play and restarts the current sound.
     */
    private boolean pauseShown;
    /**
     * Ends run's loop at its next check; the code after the loop then stops the sound, clears
     * Main.canvas and destroys the MIDlet.
     */
    private boolean stopped;
    /**
     * Makes setUpMode 10 read the save record before building the level; it is cleared at the end
     * of that setup so a later level change does not load again.
     */
    private boolean loadPending;
    /**
     * When set at the start of setUpMode 10, position, attributes, partners, gold and the level
     * index are reset for a fresh game; the flag is cleared once the level is built.
     */
    boolean startingNewGame;
    /**
     * Set by the main-menu start and continue entries so that setUpMode 10 reloads the goods and
     * task tables from their resources before anything reads them.
     */
    private boolean startedFromMenu;
    /**
     * Also selects the entry read from /c.bin and /p0.bin and the row of
     * AssetTables.levelTileImages used for tiles.
     */
    private static int levelIndex; // 地图索引
    /**
     * While set, hideNotify leaves the game running instead of pausing it.
     */
    boolean formShown;
    static String playerName; // 玩家名字
    /**
     * Paired with playerName: showDialog, showCaption and script pages swap the default nickname
     * for this one whenever the two differ.
     */
    static String nickname;
    /**
     * Looked up with an item's attrIndex (1 to 4) and with a script attribute slot minus 4, so
     * attribute slots 5 to 8 name entries 1 to 4.
     */
    private static String[] attrNames;
    /**
     * Looked up with an attribute slot minus 9, so slots 9 to 12 of attrValues name these four
     * entries in order.
     */
    private static String[] affinityNames;
    /**
     * Prices that loadGoods puts over the file's prices for goods 15 to 18, in order.
     */
    private static long[] priceTableA;
    /**
     * Prices that loadGoods puts over the file's prices for goods 19 to 22, in order.
     */
    private static long[] priceTableB;
    /**
     * Kept within 0 to maxGold by addGold; shop purchases and script gold changes go through it.
     */
    private static int gold;
    private static int maxGold;
    /**
     * Target state of the status bar; paintScene slides barOffset toward 0 when set and toward 44
     * when clear.
     */
    private static boolean barShown;
    /**
     * Vertical slide of the status bar in pixels, drawn at y 276 + barOffset; paintMenuFrame waits
     * for it to reach 0 before drawing the menu column.
     */
    private int barOffset;
    /**
     * A value of -1 in either coordinate leaves the hero where the scene data put it; otherwise
     * setUpMode 10 moves the hero to (heroStartX, heroStartY).
     */
    private static int heroStartX;
    private static int heroStartY;
    /**
     * Frame counter for mode 14: reset by its setup, key input is accepted after 100 frames and
     * the scene leaves on its own after 140.
     */
    private int modeTimer;
    private static String[] partnerNames;
    /**
     * Exactly four slots, matched by index to partnerNames; only the unlocked flags are saved, and
     * both loadGame and a new game rebuild the objects.
     */
    private SaveSlot[] partners = new SaveSlot[4];
    /**
     * Rebuilt from the unlocked partners each time mode 24 is set up; the attribute, quest and
     * gift pages index it with their cursors, so it must not be empty while they are open.
     */
    private Vector unlockedPartners = new Vector();
    private static int carType; // 当前车辆类型
    /**
     * Read when a level is built: if set, setUpMode 10 calls toggleCar so the hero starts in the
     * car.
     */
    public static boolean driving;
    /**
     * Per-step frame counter of the intro (mode 3).
     */
    private int introFrame;
    /**
     * Three coloured circles shared by the intro and the main menu; they are created by setUpMode
     * 3, so the main menu needs the intro to have been set up first.
     */
    private FrameInfo[] bubbles;
    /**
     * Current step of the intro sequence, 0 to 16; input in mode 3 is ignored until it reaches 16.
     */
    private int introStep;
    private static String[] mainMenuLabels;
    /**
     * Index of the single main-menu entry on screen; left and right wrap it over mainMenuCount
     * entries.
     */
    private int mainMenuCursor;
    /**
     * This reads mainMenuLabels during construction, so the static block must have filled it first.
     * That array must never be null.
     */
    private int mainMenuCount = mainMenuLabels.length;
    /**
     * Frame and dialog step of the plane scene: 0 to 9 plain, 10 to 19 with an extra picture, 20
     * to 25 one dialog each, and 26 leaves for the map.
     */
    private int planeStep;
    /**
     * Makes each dialog step of the plane scene open its dialog only once.
     */
    private boolean planeDialogShown;
    /**
     * Height of the sky band, which also bounds the random cloud heights.
     */
    private int skyHeight;
    /**
     * Cloud x positions, paired by index with cloudYs, one cloud per entry.
     */
    private int[] cloudXs;
    private int[] cloudYs;
    /**
     * Raised by script command 31; paint then shows only the save prompt and run waits for 176
     * (save) or 64 (cancel), after which the command continues.
     */
    private static boolean confirmingSave;
    private static String[] gameMenuLabels;
    /**
     * Set while the game menu and its pages are open; paint then skips the fade, dialog, page,
     * hint and flash overlays, and paintScene keeps the status bar's last visibility.
     */
    public static boolean menuShown;
    private int gameMenuCursor;
    /**
     * Index into unlockedPartners for the attribute page and the gift target popup.
     */
    private int partnerCursor;
    /**
     * Index into unlockedPartners for the quest page; changing it reloads entries.
     */
    private int questPartnerCursor;
    /**
     * First quest row shown; with visibleRows 5 the page shows rows scrollTop to scrollTop + 4.
     */
    private int scrollTop;
    private int visibleRows = 5;
    /**
     * Highlighted quest row, an index into entries.
     */
    private int selectedRow;
    /**
     * Quests belonging to the chosen partner, from filterQuests; null when that partner has none.
     */
    private GameState[] entries;
    /**
     * Wrapped text of the open quest; lineScroll is its first visible line and linesPerPage lines
     * fit at once.
     */
    private String[] lines;
    private int lineScroll;
    private int linesPerPage = 7;
    private static String[] systemLabels;
    /**
     * Highlighted option of the system page, 0 to systemOptionCount - 1.
     */
    private static int systemCursor;
    /**
     * Like mainMenuCount, this depends on systemLabels being set by the static block before any
     * instance exists.
     */
    private int systemOptionCount = systemLabels.length;
    /**
     * Volume in steps of one star, 0 to 5; every place that sets a player level uses volumeStars *
     * 20.
     */
    private static int volumeStars;
    /**
     * Step of the rest sequence (mode 38), 0 to 4.
     */
    private int restStep;
    /**
     * Animation played first in the rest sequence; the steps start once it has finished.
     */
    private Actor restAnim;
    /**
     * Set while any shop is open; script command 27 waits for it to clear.
     */
    private static boolean shopOpen;
    /**
     * Items on sale in the open shop, chosen from itemTable by category and unlocked flag.
     */
    private ItemList stock;
    /**
     * Four icons for the car or house shop, indexed by the list cursor, so those shops can show at
     * most four items.
     */
    private Image[] itemIcons;
    /**
     * Quantity chosen in the buy popup, 1 to 100.
     */
    private int buyCount;
    /**
     * Script-addressable values. Uses visible here: 4 is the number on the status bar that rest
     * restores to 100, 5 to 8 are the four named attributes, 9 to 12 partner affinities, 13 onward
     * task marks and 120 a random roll.
     */
    private static short[] attrValues;
    private static int scriptGroupCount;
    /**
     * Group of scripts being run, or -1 when idle.
     */
    public static int scriptId;
    /**
     * Index of the current command inside scripts[scriptId], or -1 when idle.
     */
    public static int scriptStep;
    /**
     * Indexed [group][command][slot], with slot 0 the command type and the rest its arguments, as
     * read from the scene blob.
     */
    private static short[][][] scripts;
    /**
     * One actor id per script group, read before that group's commands.
     */
    public static short[] scriptActorIds;
    public static boolean scriptRunning;
    /**
     * True on the first execution of a command and set again by nextCommand; commands that wait
     * use it to do their setup once and afterwards only poll.
     */
    private static boolean firstStep;
    private static Actor curActor;
    /**
     * Actor id given to startScript; command 4 activates the actor with this id.
     */
    private static int scriptActorId;
    /**
     * Actor moved by command 21 toward (targetX, targetY).
     */
    private static Actor walker;
    private static int targetX;
    private static int  targetY;
    /**
     * True while command 21 is moving an actor.
     */
    static boolean scriptedWalk;
    /**
     * Makes command 21 choose the walker's facing only on its first movement step.
     */
    private static boolean turnPending;
    /**
     * While set, playSound records the request but starts nothing.
     */
    private static boolean hidden;
    /**
     * Drives both paint and input; it takes nextMode only when a transition finishes, except where
     * code assigns it directly before starting a transition.
     */
    private byte currentMode;
    /**
     * Mode being left, copied from currentMode by enterScene; the release step in run switches on
     * it.
     */
    private byte leavingMode;
    /**
     * Mode requested by enterScene; passed to setUpMode and copied into currentMode at the end of
     * the transition.
     */
    private byte nextMode;
    /**
     * Bit flags of the pending transition: 1 animated, 2 release the leaving mode, 4 set up the
     * new mode, 8 stop the sound first, 16 restart the sound afterwards.
     */
    private int sceneFlags;
    /**
     * One of these is chosen at random for each animated transition.
     */
    private static String[] loadingTips;
    /**
     * The chosen tip wrapped to 220 pixels, drawn on the loading screen.
     */
    private String[] loadingTip;
    // transitionStarted and frameCounter are polled by run() and RenderThread while the other
    // thread writes them, so each read must see the other thread's write.
    volatile boolean transitionStarted;
    /**
     * True from enterScene until run finishes the transition; input handling and run's own repaint
     * are suspended meanwhile.
     */
    private boolean inTransition;
    /**
     * Bit 1 of the flags: whether the transition shows the loading screen and waits for
     * frameCounter.
     */
    boolean animated;
    volatile int frameCounter = 0;
    int speed = 1;
    /**
     * Frames drawn on the loading screen.
     */
    private int loadingFrames;
    /**
     * Animation shown on the loading screen, spawned from animation 44.
     */
    private Actor loadingActor;
    /**
     * Lines of the scrolling text page used by modes 5, 6 and 14.
     */
    private static String[] textLines;
    /**
     * Total height of textLines in pixels.
     */
    private static int textHeight;
    /**
     * Top of the text block; updateText moves it by 2 pixels per frame.
     */
    private static int textY;
    private static int textTimer;
    private static boolean clearBg;
    private static Image textImage;
    /**
     * When set, the text clears itself about 41 frames after it stops scrolling.
     */
    private static boolean textTimeout;
    /**
     * When set, the up and down keys choose the scroll direction.
     */
    private static boolean textScroll;
    /**
     * True moves the text upward until its bottom reaches y 224; false moves it down until its top
     * reaches y 224.
     */
    private static boolean textDown;
    public static boolean dialogOpen; // 对话是否打开
    private static String dialogName; // 对话标题
    private static int dialogDepth; // 当前对话深度
    private static boolean advanceRequested; // 对话是否推进
    private static String[] dialogLines; // 对话文本及高亮字符
    private static char[][] dialogChars; // 当前页字符
    private static int dialogCols; // 每行字符数
    private static int dialogStep;
    private static int dialogLine; // 当前页起始位置
    private static int dialogPos; // 当前字符位置
    private static int dialogVisible; // 已显示字符数
    private static int dialogTick; // 打字延迟
    private static boolean dialogDone; // 当前段落完成
    private static int dialogHeight; // 对话框高度
    /**
     * Top of the dialog box, so the box ends at the bottom of the 320-pixel screen.
     */
    private static int dialogY;
    /**
     * Width of the speaker-name box, room for four glyphs plus padding.
     */
    private static int nameBoxWidth;
    private static int nameBoxHeight;
    private static int nameBoxY;
    private static int nameY;
    private static int dialogTextY;
    private static int nameX;
    /**
     * Portrait animation spawned when a dialog opens with a non-zero depth, drawn beside the box.
     */
    private static Actor dialogPanel;
    /**
     * Animation ids for dialog depths 1 to 6, indexed by depth - 1.
     */
    private static int[] dialogPanelIds;
    private int fadeAlpha; // 蒙版透明度
    private boolean fadingIn; // true=淡入, false=淡出
    private static boolean captionVisible; // 字幕是否可见
    private static String captionText; // 字幕文字
    private static int idleCount; // 静止计数
    private static boolean captionDone; // 滚动是否完成
    private static int captionX; // 字幕X坐标
    /**
     * Caption box geometry, fixed in the static block and centred on y 160.
     */
    private static int captionBoxHeight;
    private static int captionBoxY;
    private static int captionY;
    /**
     * Full-screen text page opened by script command 5 in form 2.
     */
    private static boolean pageShown;
    private static boolean pageDone;
    /**
     * Height in pixels of the page revealed so far; drawTextPage clips to it.
     */
    private static int pageReveal;
    private static String[] pageLines;
    /**
     * Number of lines drawn on the page.
     */
    private static int pageLineCount;
    private static int pageHeight;
    private static int pageY;
    /**
     * While set, paint draws the hint screen and run ignores input.
     */
    private static boolean hintActive;
    private static String[] hintLines;
    /**
     * Pixels the hint text has risen from the bottom of the screen.
     */
    private static int hintScroll;
    /**
     * Set when the hint text has scrolled past its top edge; command 17 and mode 13 wait on it.
     */
    private static boolean hintDone;
    private static boolean hintHasText;
    /**
     * Optional picture shown above the hint text, loaded from /hint<n>.png.
     */
    private static Image hintImage;
    private static int hintTextY;
    private static int hintImageX;
    private static int hintImageY;
    /**
     * Tall image scrolled by mode 37, loaded by script command 30.
     */
    private static Image scrollingHint;
    private static int scrollingHintY;
    /**
     * Cleared when mode 37 finishes; command 30 waits on it.
     */
    private static boolean scrollingHintShown;
    private static int scrollingHintTimer;
    /**
     * While set, paint moves fadeLevel one step per frame and draws the transition grid.
     */
    private static boolean fadingOut;
    /**
     * Set when a fade reaches its end; command 7 waits on it.
     */
    private static boolean fadeDone;
    /**
     * Direction and presence of the screen fade: -1 means none, odd fades to black and even fades
     * back.
     */
    private static int fadeTick;
    /**
     * Fade progress from 0 (clear) to 10 (black).
     */
    private static int fadeLevel;
    /**
     * Holds the screen black until a script fade clears it; set when a level is built.
     */
    private static boolean blackout;
    /**
     * Whole-screen black and white flashing, started and stopped by script command 9.
     */
    private static boolean flashing;
    private static boolean flashDone;
    private static int flashStep;
    private static int flashLength;
    /**
     * Screen shake in paintScene, started and stopped by script command 9.
     */
    private static boolean shaking;
    private static boolean shakeDone;
    private static int shakeStep;
    private static int shakeLength;
    /**
     * Offsets for the four shake steps, cycled by shakeStep % 4 around a 4-pixel square.
     */
    private static int[] shakeX;
    private static int[] shakeY;
    /**
     * True while the choice screen (mode 23) is open.
     */
    public static boolean choosing;
    private int choiceCount;
    private String choiceTitle;
    private String[] choiceItems;
    int choiceIndex;
    /**
     * Wrapped description of the selected item, shared by the item page and the three shop views.
     */
    private static String[] infoLines;
    /**
     * Frames waited before the description starts its next scroll.
     */
    private int infoWait;
    /**
     * Pixels the description has scrolled in whole two-line pages.
     */
    private int scrollOffset;
    /**
     * Pixels scrolled within the current two-line page, 5 per frame.
     */
    private int infoStep;
    /**
     * Items the player owns; saved as one count per id.
     */
    private static ItemList inventory;
    /**
     * The list the current page shows and navigates; selectStock replaces it.
     */
    private static ItemList activeList;
    /**
     * Goods catalog read from /goods.bin, indexed by item id.
     */
    public static Item[] itemTable;
    /**
     * Task table read from /task.bin; quest states are saved and loaded by position, so its order
     * must stay the same between saves.
     */
    private static GameState[] allQuests;
    private static boolean skipFrame;
    private static short[] attrDeltas;
    static int cameraX; // 摄像机X坐标
    static int cameraY; // 摄像机Y坐标
    private static int cameraTargetX; // 目标X坐标
    private static int cameraTargetY; // 目标Y坐标
    private static int cameraShake; // 震动计数
    private static Actor cameraFocus; // 当前角色
    private static boolean cameraLocked; // 是否居中
    /**
     * Pixel shift of a tile column: 4 means 16 pixels.
     */
    private static int tileShiftX;
    /**
     * Pixel shift of a tile row: 4 (16 pixels) on square maps and 3 (8 pixels) on diamond maps.
     */
    private static int tileShiftY;
    /**
     * True draws tiles through the wrapping back buffer; false draws them straight to the screen
     * every frame.
     */
    private static boolean tiledMode;
    /**
     * Indexed [layer][row][col]; layers 0 and 1 are drawn under the sprites, layer 2 over them and
     * layer 3 is read for collisions. Cells of layers 0 to 2 hold a tile number plus one in their
     * low 12 bits and a transform in their top 4.
     */
    private static short[][][] mapLayers;
    private static Image[] tileImages;
    private static byte[] tilesPerRow; // 图片每行绘制数量
    private static boolean isWarp; // 是否闪现
    /**
     * Set from the last layer's flag; selects diamond row spacing and the diamond collision
     * lookup.
     */
    static boolean diamondMap;
    private static int layerCount; // 地图层数
    private static short[] mapHeights; // 地图高度
    private static short[] mapWidths; // 地图宽度
    private static byte[] tileWidths; // 源图像宽度
    private static byte[] tileHeights; // 源图像高度
    private static byte[] layerFlags; // 地图标志
    /**
     * Off-screen image holding the tiles around the camera, used as a wrap-around buffer so
     * scrolling redraws only newly exposed tiles.
     */
    private static Image backBuffer;
    private static Graphics backGraphics;
    /**
     * Back-buffer size: the screen size rounded to whole tiles plus one extra tile.
     */
    private static int bufWidth;
    private static int bufHeight;
    private static int  mapRows;
    private static int  mapCols;
    /**
     * Size of one tile of layer 0 in pixels.
     */
    private static int tileCellW;
    private static int  tileCellH;
    private static int  mapPixelWidth; // 地图像素宽度
    private static int  mapPixelHeight; // 地图像素高度
    /**
     * Tile rows and columns the back buffer holds; map positions wrap modulo these.
     */
    private static int  rowStride;
    private static int colStride;
    /**
     * Tile range currently painted in the back buffer.
     */
    private static  int  drawLeft;
    private static  int  drawRight;
    private static  int  drawTop;
    private static  int  drawBottom;
    /**
     * Size of the collision layer (layer 3) in cells, and its cell size in pixels below.
     */
    private static int collisionRows;
    private static int collisionCols;
    private static int collisionCellW;
    private static int collisionCellH;
    private static int collisionArea;

    /**
     * Seeded from the clock in the static block; randomRange draws from it.
     */
    private static Random random;
    /**
     * Raw scene blob of the current level from /c.bin.
     */
    public static byte[] dataBuffer;
    private static int headerLen;
    private static byte[] headerBytes;
    /**
     * Number of scene actors; they occupy pool slots 0 to actorCount - 1.
     */
    static int actorCount;
    private static int preloadCount;
    private static short[] preloadIds;
    /**
     * Saved flags per scene actor, -1 meaning none.
     */
    static int[] actorStates;
    private static int[] actorTimers;
    /**
     * Offset of each actor's record inside dataBuffer.
     */
    static int[] actorOffsets;
    /**
     * Four zone starts and four zone ends per actor, at index actor * 4 + k.
     */
    static short[] actorZoneStarts;
    static short[] actorZoneEnds;
    /**
     * Tracks of the scene blob; each has a length, member actor ids and raw 10-byte keys per
     * member.
     */
    static int trackCount;
    static short[] trackLengths;
    static short[] trackActorCounts;
    static short[][] trackActorIds;
    static byte[][][] trackKeys;
    static int trackIndex;
    static int trackTick;
    /**
     * Set while a track plays; map-mode input is ignored meanwhile.
     */
    static boolean trackPlaying;
    static boolean sceneLoaded;
    static boolean trackSkipped;
    /**
     * Images indexed like AssetTables.characterImages, shared by every animation that names them.
     */
    static Image[] animImages;
    /**
     * Animation data indexed by id, loaded on demand; null entries have not been loaded.
     */
    static AnimationData[] animations;
    private static int animationCount;
    /**
     * Copy of each loaded animation's typeFlags; bit 1 marks animations that get no images and are
     * never drawn.
     */
    private static int[] animationTypeFlags;
    /**
     * One slot per ImagePaths entry; loadImage fills a slot on first use and modes null their
     * slots when left.
     */
    private static Object[] cachedImages;
    /**
     * Fixed pool of poolSize actors; the first activeCount are updated each frame, and paintScene
     * moves waiting entries into that range.
     */
    public static Actor[] sprites;
    /**
     * Active sprites that can be drawn, sorted by baseY each frame; only the first
     * visibleSpriteCount count.
     */
    public static Actor[] visibleSprites;
    public static int visibleSpriteCount;
    private static int activeCount;
    private static int poolSize;
    /**
     * freeEnd entries starting at freeStart wait to join the active range; freeStart == poolSize
     * with freeEnd == 0 means none wait.
     */
    private static int freeStart;
    private static int freeEnd;
    /**
     * Entry table of the last resource opened by openResourceEntry; getEntryLength reads it, so it
     * must be called before the buffer is cleared.
     */
    private static byte[] resourceBuffer;
    /**
     * Entry count of the last resource opened through openResourceEntry; playSound opens /sd.bin
     * first so it holds the number of sounds.
     */
    private static int soundCount;
    /**
     * One player per /sd.bin entry, created on first play and realised once.
     */
    private static Player[] musicPlayers;
    public static boolean musicOn;
    /**
     * Sound last requested, restarted by unpausing and by transitions with bit 16; -1 after a
     * freeing stop.
     */
    private static int currentSound;
    /**
     * Loop count of the current sound; -1 loops without end.
     */
    private static int currentLoopCount;
    /**
     * Time of the last player creation or stop; playSound waits 100 ms when a start comes sooner
     * than that.
     */
    private static long lastSoundTime;
    /**
     * Key bits held on the previous pass of run.
     */
    private static int heldKeys;
    /**
     * Bits that went down on this pass of run; isKeyPressed tests these.
     */
    private static int pressedKeys;
    /**
     * Bits that went up on this pass, plus any moved here by clearKeys.
     */
    private static int releasedKeys;

    /**
     * Set for one pass when the same key bits are pressed twice within 4 passes.
     */
    private static int doubleTapKey;
    /**
     * Last pressed bits, waiting for a second press.
     */
    private static int lastPressKey;
    /**
     * Passes since the last press.
     */
    private static int pressTimer;
    /**
     * Key bits currently down, written by keyPressed and keyReleased and sampled once per pass by
     * run.
     */
    private static int inputState;
    private static int[] keyStates;
    /**
     * Minigame chosen by script command 23: 0 cards, 1 catching, 2 flowers.
     */
    private static byte minigame;
    /**
     * Set when a minigame mode is released; command 23 waits on it.
     */
    private static boolean minigameDone;
    /**
     * Minigame length in frames; paintMinigameBar shows (timeLimit - elapsed) / 20 seconds.
     */
    private static int timeLimit;
    /**
     * Frames played in the current minigame.
     */
    private static int elapsed;

    /**
     * Countdown in frames: the card pause before comparing, or the delay until the next spawn in
     * the other games.
     */
    private int timer;
    /**
     * Frames the ready or result banner has been shown.
     */
    private int bannerTimer;
    /**
     * Minigame phase: -1 start banner, 0 play, 1 result.
     */
    private byte phase;
    /**
     * Minigame score; the card game counts pairs.
     */
    private int score;
    /**
     * What is left to win: cards still unmatched, or catches still needed.
     */
    private int remaining;
    /**
     * Card grid of 3 rows by 4 columns of 48-pixel cards.
     */
    private int gridRows;
    private int columns;
    private int cardSize;
    /**
     * Left edge of the card grid, set so the grid is centred.
     */
    private int boardX;
    /**
     * Horizontal distance between card columns: card size plus a 10-pixel gap.
     */
    private int cellStep;
    private int rowStep;
    /**
     * Top of the card grid.
     */
    private int boardY;
    /**
     * Highlighted card, row-major: column cursor % columns, row cursor / columns.
     */
    private int cursor;
    /**
     * Cards flipped this turn, 0 to 2.
     */
    private int flippedCount;
    /**
     * Indexes of the cards flipped this turn, -1 when unused.
     */
    private int[] flippedIndexes;
    /**
     * Accepts grid input only while no flip is still animating.
     */
    private boolean gridActive;
    /**
     * Tutorial flags per minigame; each turns off after its rules have been confirmed once and is
     * saved with the game.
     */
    private boolean showTutorialCards;
    /**
     * Moves made in the current minigame.
     */
    private int moveCount;
    private Actor[] cards;
    /**
     * Player's catcher in the catching game, moved by left and right.
     */
    private Actor catcher;
    /**
     * Falling items of the catching game; effects holds the catch effects still playing.
     */
    private Vector fallingItems;
    private Vector effects;
    /**
     * Most items that may fall at once.
     */
    private int maxFallingItems;
    private boolean showTutorialCatch;
    /**
     * Nine cells laid out 3 by 3, cell i in column i % 3 and row i / 3, one per number key.
     */
    private ListNode[] flowerCells;
    private boolean showTutorialFlowers;
    /**
     * Texts of modes 45 to 48, indexed by mode - 45; '^' forces a line break.
     */
    private  String[] exitTexts;
    /**
     * The current mode's exit text wrapped to 180 pixels.
     */
    private  String[] exitLines;
	static String messageText;
	public static boolean gamePaused;
	static boolean sceneReady;
	int tickCount = 0;
	public static boolean menuOpen;
	public static boolean exitRequested;
	int selection;
    boolean ready;
    static String statusText;
    public static boolean running;
    static int stepCount;
	boolean active;
	public static int tick;
	public static short[] stateValues;
	static boolean pending;
	public static boolean needsRedraw;
	private String dialogTitle;
	static int[] intValues;
	static short[] shortValues;
	static int activeIndex;
	static byte[][][] layerData;

	// 屏幕与镜头参数
	private static final int MAP_SCREEN_WIDTH = 240; // 屏幕宽度
	private static final int MAP_SCREEN_HEIGHT = 320; // 屏幕高度
	private static final int MAP_MOVE_SPEED = 30; // 移动速度
	private static final int MAP_SHAKE_OFFSET = 4; // 震动偏移量
	private FrameInfo[] actorFrames;
	boolean paused;
	public static short[] values;
	static boolean enabled;
	boolean initialized;
	boolean started;
	int state = 0;

    static {
        Font.getDefaultFont();
        font = smallFont;
        charWidth = font.charWidth('\u4e2d');
        font.charWidth('A');
        // If glyphs are as wide as the font is tall, two pixels are added for line spacing: a
        // 12-pixel font with 12-pixel glyphs gives 14-pixel lines, other fonts use their height as
        // is.
        fontHeight = charWidth == font.getHeight() ? charWidth + 2 : font.getHeight();
        new Vector();
        // These default names are also the search keys: showDialog, showCaption and script pages
        // replace them with playerName and nickname when the player chose others.
        playerName = "\u79e6\u594b";
        nickname = "\u5c0f\u594b\u594b";
        attrNames = new String[]{"\u4f53\u529b", "\u4f53\u8d28", "\u667a\u6167", "\u9b45\u529b", "\u58f0\u8a89"};
        affinityNames = new String[]{"\u6881\u7b11\u7b11", "\u5f90\u62c9\u62c9", "\u6ce2\u5c0f\u4e1d", "\u5b9d\u9a6c\u8bfa"};
        priceTableA = new long[]{60000L, 200000L, 150000L, 100000L};
        priceTableB = new long[]{60000L, 100000L, 150000L, 200000L};
        // Upper bound for gold, enforced by addGold; it equals the starting gold of a new game.
        maxGold = 500000;
        // -1 means no stored start position.
        heroStartX = -1;
        heroStartY = -1;
        partnerNames = new String[]{"\u6881\u7b11\u7b11", "\u5f90\u62c9\u62c9", "\u6ce2\u5c0f\u4e1d", "\u5b9d\u9a6c\u8bfa"};
        driving = false;
        // Seven entries, shown one at a time in mode 40; index 3 is drawn with the sound state
        // appended.
        mainMenuLabels = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u66f4\u591a\u6e38\u620f",
                "\u58f0\u97f3", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"};
        // Four entries, matched by index to the attributes, quest, item and system pages that mode
        // 24's confirm opens.
        gameMenuLabels = new String[]{"\u5c5e\u6027", "\u4efb\u52a1", "\u9053\u5177", "\u7cfb\u7edf"};
        menuShown = false;
        // Four entries, matched by index to loading, the volume page, help and the return-to-menu
        // prompt in mode 28's confirm switch.
        systemLabels = new String[]{"\u8bfb\u53d6\u6e38\u620f", "\u8bbe\u7f6e\u58f0\u97f3", "\u6e38\u620f\u5e2e\u52a9",
                "\u56de\u4e3b\u83dc\u5355"};
        // Three stars, so the first sound plays at level 60.
        volumeStars = 3;
        // 400 slots; loadGame and the scripts must stay within them.
        attrValues = new short[400];
        scriptId = -1;
        scriptStep = -1;
        scriptRunning = false;
        // Fourteen tips; enterScene picks one at random and wraps it.
        loadingTips = new String[]{"\u548c\u5468\u56f4\u7684\u8def\u4eba\u5bf9\u8bdd\u4f1a\u5f97\u5230\u610f\u60f3\u4e0d\u5230\u7684\u6536\u83b7\u3002",
                "\u5f53\u4f53\u529b\u4e3a0\u65f6\uff0c\u4f1a\u81ea\u52a8\u8fd4\u56de\u623f\u95f4\u4f11\u606f",
                "\u6c7d\u8f66\u53ea\u80fd\u5728\u9a6c\u8def\u4e0a\u884c\u9a76\u3002",
                "\u4e0d\u540c\u6027\u683c\u7684\u4eba\u4f1a\u51fa\u73b0\u5728\u4e0d\u540c\u7684\u533a\u57df\u3002",
                "\u8fdb\u5165\u6e38\u620f\u548c\u89e6\u53d1\u4e8b\u4ef6\u90fd\u80fd\u51cf\u5c11\u4f53\u529b\u3002",
                "\u6709\u4e9b\u4e8b\u4ef6\u8981\u8fbe\u5230\u4e00\u5b9a\u5c5e\u6027\u624d\u80fd\u89e6\u53d1\u3002",
                "\u4e0e\u76f8\u5173\u4eba\u7269\u597d\u611f\u5ea6\u7684\u9ad8\u4f4e\u51b3\u5b9a\u4f60\u7684\u7ed3\u5c40\u3002",
                "\u6c7d\u8f66\u548c\u623f\u4ea7\u90fd\u80fd\u589e\u52a0\u4e00\u4e9b\u4e2a\u4eba\u5c5e\u6027",
                "\u4f7f\u7528\u4ece\u82b1\u623f\u5f97\u5230\u7684\u9c9c\u82b1\u53ef\u4ee5\u589e\u52a0\u4ed6\u4eba\u5bf9\u4f60\u7684\u597d\u611f\u5ea6",
                "\u7f8e\u5bb9\u5385\u53ef\u4ee5\u589e\u52a0\u4e2a\u4eba\u9b45\u529b\u3002",
                "\u8fdb\u5165\u6e38\u620f\u540e\uff0c\u80dc\u5229\u548c\u5931\u8d25\u5f97\u5230\u7684\u4e1c\u897f\u662f\u4e0d\u4e00\u6837\u7684\u3002",
                "\u6148\u5584\u603b\u4f1a\u53ef\u4ee5\u589e\u52a0\u81ea\u5df1\u7684\u58f0\u8a89\u3002",
                "\u8d2d\u4e70\u5f69\u7968\u6709\u673a\u4f1a\u83b7\u5f97\u6295\u5165\u7684\u5341\u500d\u56de\u62a5\u3002",
                "\u68cb\u724c\u5ba4\u53ef\u4ee5\u589e\u52a0\u4e2a\u4eba\u7684\u667a\u529b\u3002"};
        // True means no dialog is waiting, which is what the plane scene and script command 5 poll
        // for.
        advanceRequested = true;
        dialogLines = new String[2];
        dialogChars = new char[2][];
        // Columns of dialog text per line; 225 pixels leaves margins inside 240. With a 12-pixel
        // glyph that is 18 columns, so a page of two lines holds 36 characters.
        dialogCols = 225 / charWidth;
        dialogVisible = 0;
        // Two text lines plus 12 pixels of padding; with fontHeight 14 the box is 40 high and
        // starts at y 280.
        dialogHeight = (fontHeight << 1) + 12;
        dialogY = 320 - dialogHeight;
        // Four glyphs plus 20 pixels: 68 wide with 12-pixel glyphs.
        nameBoxWidth = (charWidth << 2) + 20;
        nameBoxHeight = fontHeight + 10;
        // The name box sits 3 px above the dialog box. With fontHeight 14 it is 24 px high, and
        // 320 - 40 - 3 - 24 puts it at y 253.
        nameBoxY = 320 - dialogHeight - 3 - nameBoxHeight;
        // This centres one text line vertically inside the name box.
        nameY = nameBoxY + (nameBoxHeight - fontHeight) / 2;
        dialogTextY = dialogY + 5;
        // Portrait animations for dialog depths 1 to 6.
        dialogPanelIds = new int[]{32, 42, 33, 34, 35, 43};
        captionBoxHeight = fontHeight + 10;
        // Centred vertically on the screen middle, y 160.
        captionBoxY = 160 - captionBoxHeight / 2;
        captionY = captionBoxY + 5;
        // No fade is pending at start: fadeDone is set and fadeTick -1 makes drawTransition draw
        // nothing.
        fadeDone = true;
        fadeTick = -1;
        // Offsets visited in order (-2,-2), (2,-2), (2,2), (-2,2), moving the scene around a small
        // square.
        shakeX = new int[]{-2, 2, 2, -2};
        shakeY = new int[]{-2, -2, 2, 2};
        choosing = false;
        inventory = new ItemList();
        activeList = new ItemList();
        skipFrame = false;
        attrDeltas = new short[4];
        tiledMode = true;
        // Clock-seeded, so card deals, cloud heights and flower spawns differ between runs.
        random = new Random(System.currentTimeMillis());
        // There is one cache slot per ImagePaths entry, so this index range must match the indices
        // used into ImagePaths.imagePaths.
        cachedImages = new Object[ImagePaths.imagePaths.length];
        // Pool size for sprites and visibleSprites.
        poolSize = 240;
        currentSound = 0;
        // -1 is passed to Player.setLoopCount, which loops the sound until it is stopped.
        currentLoopCount = -1;
        keyStates = new int[32];
        // sine of 0..90 degrees, scaled by 4096
        int[] sinTable = new int[]{
                0, 71, 142, 214, 285, 357, 428, 499, 570, 641,
                711, 781, 851, 921, 990, 1060, 1128, 1197, 1265, 1333,
                1400, 1468, 1534, 1600, 1665, 1730, 1795, 1859, 1922, 1985,
                2048, 2109, 2170, 2230, 2290, 2349, 2407, 2464, 2521, 2577,
                2632, 2686, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091,
                3137, 3183, 3227, 3271, 3313, 3355, 3395, 3434, 3473, 3510,
                3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823,
                3849, 3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020,
                4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093, 4095,
                4096};
    }

    /**
     * Returns the canvas Main holds; run clears Main.canvas when the game ends, after which this
     * returns null.
     */
    public static GameCanvas getInstance() {
        return Main.canvas;
    }

    /**
     * Lays out the card grid, enters full-screen mode, resets the attributes and starts the worker
     * thread that executes run; the thread is started last so its first pass sees these fields
     * set.
     */
    public GameCanvas(Main midlet) {
        this.gridRows = 3;
        this.columns = 4;
        this.cardSize = 48;
        // Shift binds looser than subtraction, so the whole leftover width is halved: (240 - 4 *
        // 48 - 10 * 3) >> 1 = 18 >> 1 = 9.
        this.boardX = 240 - this.columns * this.cardSize - 10 * (this.columns - 1) >> 1;
        this.cellStep = this.cardSize + 10;
        // One pixel more than cellStep (58), so rows sit slightly further apart than columns.
        this.rowStep = 59;
        this.boardY = 50;
        // Every minigame shows its rules the first time; loadGame then restores the saved flags.
        this.showTutorialCards = true;
        this.maxFallingItems = 5;
        this.showTutorialCatch = true;
        this.showTutorialFlowers = true;
        this.exitTexts = new String[]{"你确定访问游戏频道并退出游戏吗？", "确认退出", "更多精彩游戏^尽在游戏频道^wap.gamechannel.example", "是否返回主菜单？"};
        this.main = midlet;
        // Full-screen mode gives the 240 by 320 area that all drawing coordinates are laid out
        // for.
        this.setFullScreenMode(true);
        resetAttributes();
        (new Thread(this)).start();
    }

    /**
     * Opens the store without the create flag, so a missing store throws and reads as no save; an
     * existing store with no records also gives false.
     */
    private static boolean hasSaveRecord() {
        try {
            RecordStore rs = RecordStore.openRecordStore("FCWR", false);
            int records = rs.getNumRecords();
            rs.closeRecordStore();
            return records > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The layout is names, level, position, gold, carType, partner flags, inventory, quest states,
     * attributes and tutorial flags. loadGame reads the same sequence, so any change here must be
     * made there too. Any exception is swallowed without a save.
     */
    private void saveGame() {
        try {
            // Created if missing; the save always goes to record 1, which is overwritten when
            // present.
            RecordStore rs = RecordStore.openRecordStore("FCWR", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(playerName);
            dos.writeUTF(nickname);
            dos.writeInt(levelIndex);
            // Reads Actor.hero, so a save is only possible while a level with a hero is loaded.
            dos.writeInt(Actor.hero.posX);
            dos.writeInt(Actor.hero.posY);
            dos.writeInt(gold);
            dos.writeInt(carType);

            int i;
            // Every partners slot must exist; a new game or a load creates them.
            for(i = 0; i < this.partners.length; ++i) {
                dos.writeBoolean(this.partners[i].unlocked);
            }

            // Item count first, then one (id, count) pair per entry; loadGame replays each pair as
            // count single additions.
            dos.writeShort(inventory.size);

            int j;
            Item item;
            for(i = 0; i < inventory.size; ++i) {
                item = inventory.getItems()[i];
                dos.writeShort(item.id);
                // A short keeps quantities up to 32767; a byte would lose every unit past 255.
                dos.writeShort(item.count);
            }

            // loadGame writes the saved quests back into allQuests by position, so the task table
            // must hold at least this many entries when loading.
            dos.writeShort(allQuests.length);

            for(i = 0; i < allQuests.length; ++i) {
                GameState state = allQuests[i];
                dos.writeBoolean(state.started);
                dos.writeBoolean(state.done);
                dos.writeByte(state.goalType);
                dos.writeByte(state.goalMet);
            }

            // All 400 values are saved, length first.
            dos.writeShort(attrValues.length);

            for(j = 0; j < attrValues.length; ++j) {
                dos.writeShort(attrValues[j]);
            }

            dos.writeBoolean(this.showTutorialCards);
            dos.writeBoolean(this.showTutorialCatch);
            dos.writeBoolean(this.showTutorialFlowers);
            byte[] data = baos.toByteArray();
            // RecordStore numbers records from 1, so the first addRecord creates record 1, the one
            // setRecord and loadGame use.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }

            rs.closeRecordStore();
            dos.close();
        } catch (Exception e) {
            ;
        }

    }

    /**
     * This rebuilds the partners, inventory and quest states from record 1. Any failure stops the
     * load at that field and leaves a mix of loaded and previous values.
     */
    private void loadGame() {
        DataInputStream dis = null;

        try {
            RecordStore rs = RecordStore.openRecordStore("FCWR", false);
            // Record 1 is the one saveGame writes.
            byte[] data = rs.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);
            playerName = dis.readUTF();
            nickname = dis.readUTF();
            levelIndex = dis.readInt();
            // The read order must mirror saveGame's write order field for field. The two ints
            // written after levelIndex (the hero's posX and posY) are read back here into
            // heroStartX and heroStartY.
            heroStartX = dis.readInt();
            heroStartY = dis.readInt();
            gold = dis.readInt();
            carType = dis.readInt();

            int i;
            for(i = 0; i < this.partners.length; ++i) {
                // The partners are built fresh on every load, with labels taken from partnerNames.
                // partnerNames needs at least as many entries as partners has, which is four.
                this.partners[i] = new SaveSlot(this);
                this.partners[i].partnerId = i;
                this.partners[i].partnerName = partnerNames[i];
                this.partners[i].unlocked = dis.readBoolean();
            }

            // The old list is cleared and replaced, so items from the running game do not survive
            // a load.
            inventory.clear();
            inventory = new ItemList();
            short itemCount = dis.readShort();

            int j;
            int k;
            short questCount;
            // An amount of 0 adds nothing; larger amounts call addById once per unit.
            for(i = 0; i < itemCount; ++i) {
                short itemId = dis.readShort();
                short amount = dis.readShort();

                for(k = 0; k < amount; ++k) {
                    inventory.addById(itemId);
                }
            }

            questCount = dis.readShort();

            // allQuests must already hold at least questCount entries; loadTasks provides them
            // when setUpMode 10 runs with startedFromMenu.
            for(i = 0; i < questCount; ++i) {
                GameState state = allQuests[i];
                state.started = dis.readBoolean();
                state.done = dis.readBoolean();
                state.goalType = dis.readByte();
                state.goalMet = dis.readByte();
            }

            short attrCount = dis.readShort();

            // attrCount must not exceed the 400 entries of attrValues.
            for(j = 0; j < attrCount; ++j) {
                attrValues[j] = dis.readShort();
            }

            // Tutorial flags come last, matching the end of saveGame.
            this.showTutorialCards = dis.readBoolean();
            this.showTutorialCatch = dis.readBoolean();
            this.showTutorialFlowers = dis.readBoolean();
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (IOException closeError) {
                ;
            }

        }

    }

    /**
     * Slots 0 and 1 start at 1 and every later slot at 0, affinities and task marks included; a
     * new game then sets slot 4 to 100 separately.
     */
    private static void resetAttributes() {
        attrValues[0] = 1;
        attrValues[1] = 1;
        attrValues[2] = 0;

        for(int i = 3; i < attrValues.length; ++i) {
            attrValues[i] = 0;
        }

    }

	/**
	 * Per-mode setup, run once from the worker thread when a transition carries bit 4 and before
	 * currentMode changes; each case loads what the release case for the same mode in run frees
	 * again.
	 */
	private void setUpMode(byte command) {
		switch (command) {
				case 1:
						break;
				case 5:
						// Modes 5 and 6 share the scrolling text page; they differ only in which
						// line of /help.txt they show.
						showText(readLines("/help.txt")[1], false, false, null, true);
						break;
				case 6:
						showText(readLines("/help.txt")[0], false, false, null, true);
						break;
				case 24: {
						// Opening the game menu forces the status bar in and sets menuShown, which
						// keeps the map overlays off until clearImageCache.
						barShown = true;
						menuShown = true;
						this.gameMenuCursor = 0;
						// These 17 images are exactly the ones clearImageCache releases when the
						// menu is left.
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
						// Rebuilt on every opening, so partners unlocked since the last visit
						// appear.
						this.unlockedPartners.removeAllElements();
						for (int i = 0; i < this.partners.length; i++) {
								// This reads every partners entry, so the entries must already
								// exist. Case 10 creates them on its new-game path.
								if (this.partners[i].unlocked) {
										this.unlockedPartners.addElement(this.partners[i]);
								}
						}
				}
						break;
				case 3: {
						loadImage(89);
						loadImage(90);
						loadImage(91);
						loadImage(8);
						loadImage(57);
						loadImage(28);
						this.introStep = 0;
						this.introFrame = 0;
						// Each bubble starts off one edge or on it, and drawBubbles bounces it
						// into the screen.
						int[] bubbleXs = {-60, 240, 30};
						int[] bubbleYs = {220, 30, -60};
						// Colours are 24-bit RGB values for setColor.
						int[] bubbleColors = {16220158, 5990358, 13040378};
						this.bubbles = new FrameInfo[3];
						for (int i = 0; i < this.bubbles.length; i++) {
								this.bubbles[i] = new FrameInfo(this);
								this.bubbles[i].x = bubbleXs[i];
								this.bubbles[i].y = bubbleYs[i];
								this.bubbles[i].color = bubbleColors[i];
								this.bubbles[i].movingRight = false;
								this.bubbles[i].movingDown = false;
						}
						// Index 0 of /sd.bin, looped until stopped.
						playSound(0, -1);
				}
						break;
				case 18: {
						loadImage(9);
						loadImage(42);
						loadImage(60);
						loadImage(17);
						loadImage(75);
						// A 200-pixel sky puts both clouds at random heights from 20 to 159.
						this.skyHeight = 200;
						this.cloudXs = new int[2];
						this.cloudYs = new int[2];
						this.cloudXs[0] = -86;
						// randomRange(0, 20, 160) returns 20 to 159.
						this.cloudYs[0] = randomRange(0, 20, this.skyHeight - 40);
						this.cloudXs[1] = 120;
						this.cloudYs[1] = randomRange(0, 20, this.skyHeight - 40);
						this.planeStep = 0;
						this.planeDialogShown = false;
				}
						break;
				case 13:
						// Mode 13 shows hint picture 5 with scrolling text; its input case waits
						// for hintDone and then returns to the intro.
						showHint(5, true, "\u79cb\u98ce\u8427\u745f\uff0c\u8e3d\u8e3d\u72ec\u884c\uff0c\u4f60\u88ab\u8001\u5988\u5e26\u56de\u4e86\u56fd\u5916\uff0c\u542c\u8bf4\u5979\u5df2\u7ecf\u4e3a\u4f60\u5b89\u6392\u4e86\u4e00\u4f4d\u4eba\u89c1\u4eba\u7231\u82b1\u89c1\u82b1\u5f00\u7ef0\u53f7\u7ef5\u7f8a\u54e5\u7684\u9ad8\u9ed1\u80d6\u5c0f\u59d0\u4e0e\u4f60\u6210\u4eb2\u2026\u2026");
						break;
				case 50: {
						loadImage(25);
						loadImage(18);
						loadImage(19);
						loadImage(20);
						loadImage(21);
						loadImage(22);
						loadImage(23);
						loadImage(24);
						// Every card starts on animation 0 and is dealt its face below; animations
						// 0 to 5 are unflipped faces and 6 to 11 the same faces flipped.
						this.cards = new Actor[12];
						for (int index = 0; index < this.cards.length; index++) {
								this.cards[index] = spawnSprite(4, 0, false);
						}
						boolean found = false;
						int placed = 0;
						int[] order = new int[12];
						// Shuffle the cards: draw distinct values, then pair them by value % 6
						while (true) {
								// randomRange(0, 0, 12) gives 0 to 11. Because order starts
								// zero-filled, 0 always counts as taken, so the loop collects the
								// eleven values 1 to 11 in random order and order[11] keeps 0. All
								// twelve values 0 to 11 end up used once, and value % 6 gives each
								// of six faces to exactly two cards.
								int candidate = randomRange(0, 0, this.cards.length);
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
										// Stops after eleven placements, leaving the last slot at
										// its 0.
										if (placed >= order.length - 1) {
												for (int cardIndex = 0; cardIndex < this.cards.length; cardIndex++) {
														this.cards[cardIndex].switchAnimation(order[cardIndex] % 6, true);
												}
												this.cursor = 0;
												this.flippedCount = 0;
												this.flippedIndexes = new int[2];
												this.flippedIndexes[0] = -1;
												this.flippedIndexes[1] = -1;
												this.gridActive = true;
												elapsed = 0;
												// 720 frames, shown as 36 seconds by
												// paintMinigameBar's division by 20.
												timeLimit = 720;
												this.bannerTimer = 0;
												this.timer = 0;
												this.score = 0;
												// All 12 cards start unmatched; each pair found
												// takes 2 off.
												this.remaining = 12;
												this.moveCount = 0;
												// Phase -1 shows the rules or the ready banner
												// before play.
												this.phase = -1;
												break;
										}
								}
						}
				}
						break;
				case 4:
						break;
				case 10: {
						// Start and continue from the main menu reload the catalog and task
						// tables; loading from the in-game menu keeps the tables already in
						// memory.
						if (this.startedFromMenu) {
								loadGoods();
								loadTasks();
						}
						// New-game setup rebuilds the four partners from partnerNames, so partnerNames
						// needs at least four entries.
						if (this.startingNewGame) {
								driving = false;
								// A new game starts on the first map, not on the one the last game ended on.
								levelIndex = 0;
								heroStartX = -1;
								heroStartY = -1;
								resetAttributes();
								for (int itemIndex = 0; itemIndex < this.partners.length; itemIndex++) {
										this.partners[itemIndex] = new SaveSlot(this);
										this.partners[itemIndex].partnerId = itemIndex;
										this.partners[itemIndex].partnerName = partnerNames[itemIndex];
								}
								// A new game starts with 100 in slot 4 and the maximum gold.
								attrValues[4] = 100;
								gold = 500000;
						}
						if (this.loadPending) {
								driving = false;
								Actor.hero = null;
								this.loadGame();
						}
						// Short pauses between loading stages; delay busy-waits with yields.
						delay(100);
						visibleSpriteCount = 0;
						activeCount = 0;
						// A fresh pool of poolSize actors for every level, each marked free with
						// slot -1.
						sprites = new Actor[poolSize];
						visibleSprites = new Actor[poolSize];
						for (int slotIndex = 0; slotIndex < sprites.length; slotIndex++) {
								sprites[slotIndex] = new Actor();
								sprites[slotIndex].slot = -1;
						}
						// freeStart at poolSize and freeEnd 0 mean no sprite waits to join the
						// active range.
						freeStart = poolSize;
						freeEnd = 0;
						// Fills dataBuffer with this level's entry of /c.bin.
						loadScene(levelIndex);
						int offset = 0;
						// The scene blob is read strictly in order: header, preload ids, actor
						// records, tracks, script groups. Every read advances offset or pos, so
						// reordering any block shifts all later fields.
						headerLen = dataBuffer[offset++];
						headerBytes = new byte[headerLen];
						for (int byteIndex = 0; byteIndex < headerLen; byteIndex++) {
								headerBytes[byteIndex] = dataBuffer[offset++];
						}
						// Two-byte big-endian count of animation ids to load up front.
						preloadCount = readUnsigned(dataBuffer, offset, 2);
						offset += 2;
						preloadIds = new short[preloadCount];
						for (int preloadIndex = 0; preloadIndex < preloadCount; preloadIndex++) {
								preloadIds[preloadIndex] = (short) readUnsigned(dataBuffer, offset, 2);
								offset += 2;
						}
						// The actor table follows: one variable-length record per actor.
						actorCount = readUnsigned(dataBuffer, offset, 2);
						offset += 2;
						actorOffsets = new int[actorCount];
						actorZoneStarts = new short[actorCount << 2];
						actorZoneEnds = new short[actorCount << 2];
						for (int actorIndex = 0; actorIndex < actorCount; actorIndex++) {
								actorOffsets[actorIndex] = offset;
								// Each actor owns four zone start and four zone end values, stored at
								// index actorIndex * 4 + k. The start values sit 16, 18, 20 and 22
								// bytes into the record, and the end values at 24 to 30.
								actorZoneStarts[actorIndex << 2] = (short) readUnsigned(dataBuffer, (offset + 12 + 3 + 1), 2);
								actorZoneStarts[(actorIndex << 2) + 1] = (short) readUnsigned(dataBuffer, (offset + 14 + 3 + 1), 2);
								actorZoneStarts[(actorIndex << 2) + 2] = (short) readUnsigned(dataBuffer, (offset + 16 + 3 + 1), 2);
								actorZoneStarts[(actorIndex << 2) + 3] = (short) readUnsigned(dataBuffer, (offset + 18 + 3 + 1), 2);
								actorZoneEnds[actorIndex << 2] = (short) readUnsigned(dataBuffer, (offset + 20 + 3 + 1), 2);
								actorZoneEnds[(actorIndex << 2) + 1] = (short) readUnsigned(dataBuffer, (offset + 22 + 3 + 1), 2);
								actorZoneEnds[(actorIndex << 2) + 2] = (short) readUnsigned(dataBuffer, (offset + 24 + 3 + 1), 2);
								actorZoneEnds[(actorIndex << 2) + 3] = (short) readUnsigned(dataBuffer, (offset + 26 + 3 + 1), 2);
								// The first two bytes of a record give its length beyond a 16-byte
								// base, so a value of 20 makes the record 36 bytes.
								offset += 0x10 + readUnsigned(dataBuffer, offset, 2);
						}
						activeCount = actorCount;
						int pos = offset;
						// A zero track count means the section is only the count byte, which the
						// else branch skips. The count is a signed byte, so the section can hold
						// at most 127 entries.
						if ((trackCount = dataBuffer[pos]) != 0) {
								pos++;
								trackLengths = new short[trackCount];
								trackActorCounts = new short[trackCount];
								trackActorIds = new short[trackCount][];
								trackKeys = new byte[trackCount][][];
								for (int track = 0; track < trackCount; track++) {
										// Per track: a 2-byte length, a 1-byte member count, then
										// per member a 2-byte actor id, a 1-byte key count and the
										// keys.
										trackLengths[track] = readShort(dataBuffer, pos);
										pos += 2;
										byte memberCount = dataBuffer[pos];
										pos++;
										trackActorCounts[track] = memberCount;
										trackActorIds[track] = new short[memberCount];
										trackKeys[track] = new byte[memberCount][];
										for (int member = 0; member < memberCount; member++) {
												trackActorIds[track][member] = readShort(dataBuffer, pos);
												pos += 2;
												byte keyCount = dataBuffer[pos];
												pos++;
												// Each member carries keyCount keys of 10 bytes
												// each, copied raw. For example, 3 keys take 30
												// bytes.
												trackKeys[track][member] = new byte[keyCount * 10];
												System.arraycopy(dataBuffer, pos, trackKeys[track][member], 0, trackKeys[track][member].length);
												pos += trackKeys[track][member].length;
										}
								}
						} else {
								pos++;
						}
						if (pos != 0) {
								// Script section: a group count byte, then per group an actor id,
								// a command count and the commands.
								scriptGroupCount = dataBuffer[pos];
								pos++;
								scripts = new short[scriptGroupCount][][];
								scriptActorIds = new short[scriptGroupCount];
								for (int groupIndex = 0; groupIndex < scripts.length; groupIndex++) {
										scriptActorIds[groupIndex] = readShort(dataBuffer, pos);
										pos += 2;
										short scriptCount = readShort(dataBuffer, pos);
										pos += 2;
										scripts[groupIndex] = new short[scriptCount][];
										for (int scriptIndex = 0; scriptIndex < scriptCount; scriptIndex++) {
												// Per command: a type byte, an argument count byte,
												// then that many 2-byte arguments.
												byte scriptType = dataBuffer[pos];
												pos++;
												// GameState 0 of each script holds its type byte, and the
												// remaining slots hold 2-byte arguments. A length
												// byte of 2 gives a 3-slot array.
												int scriptLength = dataBuffer[pos] + 1;
												pos++;
												scripts[groupIndex][scriptIndex] = new short[scriptLength];
												scripts[groupIndex][scriptIndex][0] = scriptType;
												for (int argIndex = 1; argIndex < scriptLength; argIndex++) {
														scripts[groupIndex][scriptIndex][argIndex] = readShort(dataBuffer, pos);
														pos += 2;
												}
										}
								}
						}
						// All animation data for the preload ids is loaded first, then their images
						// in a second pass.
						for (int preloadIndex = 0; preloadIndex < preloadIds.length; preloadIndex++) {
								short preloadId = preloadIds[preloadIndex];
								loadAnimation(preloadId);
						}
						delay(50);
						for (int preloadIndex = 0; preloadIndex < preloadIds.length; preloadIndex++) {
								short preloadId = preloadIds[preloadIndex];
								loadAnimationImages(preloadId, false);
						}
						delay(50);
						// The map layers must be loaded before mapHeights, mapWidths, tileWidths and
						// tileHeights are read below. Index 0 is the main layer and index 3 the collision
						// one.
						loadMapLayers(0, levelIndex);
						// The last layer's flag decides whether the map uses diamond rows.
						diamondMap = layerFlags[layerCount - 1] == 1;
						// Layer 0 sets the map size in tiles and the tile size; layers 1 and 2 are
						// read with the same rows and columns.
						mapRows = mapHeights[0];
						mapCols = mapWidths[0];
						tileCellW = tileWidths[0];
						tileCellH = tileHeights[0];
						mapPixelWidth = mapCols * tileCellW;
						mapPixelHeight = mapRows * tileCellH;
						// Layer 3 is the collision grid, with its own size and cell size.
						collisionRows = mapHeights[3];
						collisionCols = mapWidths[3];
						collisionCellW = tileWidths[3];
						collisionCellH = tileHeights[3];
						collisionArea = collisionRows * collisionCellW;
						// With 16-pixel tiles, 240 % 16 is 0, so the width stays 240, is already
						// whole tiles, and one tile is added for 256. The height works the same
						// way: 320 becomes 336.
						bufWidth = 240 + 240 % tileCellW;
						bufWidth = (bufWidth / tileCellW) * tileCellW;
						bufWidth += tileCellW;
						bufHeight = 320 + 320 % tileCellH;
						bufHeight = (bufHeight / tileCellH) * tileCellH;
						bufHeight += tileCellH;
						// With 16-pixel tiles the buffer holds 21 rows and 16 columns;
						// drawTileLayers wraps map positions modulo these.
						rowStride = bufHeight / tileCellH;
						colStride = bufWidth / tileCellW;
						if (tiledMode) {
								// The buffer is filled with a dark colour so cells with no tile do
								// not show white.
								backBuffer = Image.createImage(bufWidth, bufHeight);
								backGraphics = backBuffer.getGraphics();
								backGraphics.setColor(2170910);
								backGraphics.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
						}
						// Does nothing if tileImages is still set, so unloadLevel must have
						// cleared it before a new level loads.
						loadTileImages(false);
						// The vertical tile shift depends on diamondMap, which was taken from the
						// last entry of layerFlags.
						if (diamondMap) {
								tileShiftX = 4;
								tileShiftY = 3;
						} else {
								tileShiftX = 4;
								tileShiftY = 4;
						}
						// isWarp makes the next paintScene redraw every visible tile into the
						// buffer instead of only the newly exposed edges.
						isWarp = true;
						visibleSpriteCount = 0;
						activeCount = 0;
						// -1 means no saved state for that actor.
						actorStates = new int[actorCount];
						actorTimers = new int[actorCount];
						for (int actorIndex = 0; actorIndex < actorCount; actorIndex++) {
								actorStates[actorIndex] = -1;
								actorTimers[actorIndex] = 0;
						}
						// Scene actor i fills pool slot i and is registered for drawing in that
						// order.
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
						// A stored start position moves the hero there; baseY and posY are kept
						// equal.
						if (heroStartX != -1 && heroStartY != -1) {
								Actor.hero.posX = heroStartX;
								Actor.hero.baseY = heroStartY;
								Actor.hero.posY = Actor.hero.baseY;
						}
						// Snaps the camera to the hero so the first frame needs no scrolling.
						setFollowTarget(Actor.hero, true);
						// The screen stays black until a script fade clears blackout.
						blackout = true;
						this.startingNewGame = false;
						this.loadPending = false;
						this.startedFromMenu = false;
						barShown = true;
						// The status bar starts fully shown.
						this.barOffset = 0;
						// These four images are the ones unloadLevel drops from cachedImages, so
						// the two lists must stay in step.
						loadImage(19);
						loadImage(88);
						loadImage(87);
						loadImage(0);
						if (driving) {
								this.toggleCar();
						}
				}
						break;
				case 14:
						modeTimer = 0;
						break;
				case 45:
				case 46:
				// Modes 45 to 47 also load picture 46 and then fall through to mode 48, which
				// wraps its text without a picture.
				case 47: {
						loadImage(46);
				}
				case 48:
						// For mode 46 this wraps exitTexts[1] at 180 pixels.
						exitLines = wrapText(exitTexts[command - 45], font, 180, '^');
						break;
				case 51: {
						loadImage(27);
						loadImage(19);
						loadImage(20);
						loadImage(21);
						loadImage(22);
						loadImage(23);
						loadImage(24);
						// Catcher sprite on animation 13, centred at x 120 near the bottom.
						this.catcher = spawnSprite(5, 13, false);
						this.catcher.posX = 120;
						this.catcher.posY = 272;
						// These spawns load the falling-item and catch-effect animations up front,
						// so spawns during play find them loaded.
						spawnSprite(21, 0, false);
						spawnSprite(8, 0, false);
						this.fallingItems = new Vector();
						this.effects = new Vector();
						elapsed = 0;
						timeLimit = 720;
						this.bannerTimer = 0;
						this.timer = 0;
						this.score = 0;
						// Twenty catches are needed to win.
						this.remaining = 20;
						this.moveCount = 0;
						this.phase = -1;
				}
						break;
				case 52:
						initFlowerGame();
						break;
				case 28:
						// The system page opens on its first option.
						systemCursor = 0;
						break;
				case 40:
						break;
		}
	}

	/**
	 * Draws each bubble as a 60-pixel circle and then moves it 2 pixels on each axis, reversing at
	 * the edges of the 240 by 320 screen; motion happens during drawing, so bubbles advance once
	 * per paint.
	 */
	private void drawBubbles(Graphics g) {
		for (int index = 0; index < bubbles.length; index++) {
			g.setColor(bubbles[index].color);
			g.fillArc(bubbles[index].x, bubbles[index].y, 60, 60, 0, 360);
			// Edge tests run before the move, so a bubble starting at x -60 is turned toward the
			// screen at once and drifts right into view.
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
	 * Frees everything setUpMode 10 built for a level: scene tables, animations, sprites, map
	 * layers and the back buffer, plus the status-bar images. It runs when mode 10 is released and
	 * when the player returns to the main menu, and it needs the sprite pool to exist because
	 * every entry is reset.
	 */
	private static void unloadLevel() {
		trackPlaying = false;
		Actor.hero = null;
		closeDialog();
		cameraX = 0;
		cameraY = 0;
		cameraFocus = null;
		headerLen = 0;
		headerBytes = null;
		actorCount = 0;
		preloadCount = 0;
		preloadIds = null;
		actorOffsets = null;
		actorZoneStarts = null;
		trackCount = 0;
		trackLengths = null;
		trackActorCounts = null;
		trackActorIds = null;
		trackKeys = null;
		animImages = null;
		animations = null;
		animationCount = 0;
		animationTypeFlags = null;
		visibleSpriteCount = 0;
		activeCount = 0;
		// Every pool entry is reset, stripped of its images and marked free with slot -1.
		for (int index = 0; index < poolSize; index++) {
			sprites[index].reset();
			sprites[index].frames = null;
			sprites[index].slot = -1;
		}
		tilesPerRow = null;
		mapHeights = null;
		mapWidths = null;
		tileWidths = null;
		tileHeights = null;
		mapLayers = null;
		mapLayers = null;
		tileImages = null;
		mapHeights = null;
		mapWidths = null;
		tileWidths = null;
		tileHeights = null;
		backBuffer = null;
		backGraphics = null;
		System.gc();
		// Stops any running script so it cannot run against the next level's data.
		stopScript();
		cachedImages[19] = null;
		cachedImages[88] = null;
		cachedImages[87] = null;
		cachedImages[0] = null;
		System.gc();
	}

    /**
     * Plane cut-scene (mode 18): sky, clouds and plane every frame, then a fixed sequence of steps
     * counted by planeStep, ending with a transition into the map.
     */
    private void drawPlaneScene(Graphics gr) {
        fillScreen(gr, 0);
        gr.setColor(4302319);
        gr.fillRect(0, 20, 240, this.skyHeight);
        // Cloud 1 is drawn behind the plane and cloud 0 in front of it.
        gr.drawImage(loadImage(9), this.cloudXs[1], this.cloudYs[1], 20);
        // Shift binds looser than subtraction, so this is (skyHeight - 68) / 2 + 20, centring a
        // 68-pixel block below the 20-pixel top band. A skyHeight of 280 gives 126.
        int y = (this.skyHeight - 68 >> 1) + 20;
        gr.drawImage(loadImage(17), 66, y, 20);
        gr.drawImage(loadImage(9), this.cloudXs[0], this.cloudYs[0], 20);
        // Clouds drift right 4 pixels per frame and re-enter from x -86 at a new random height.
        for (int i = 0; i < this.cloudXs.length; i++) {
            this.cloudXs[i] += 4;
            if (this.cloudXs[i] >= 240) {
                this.cloudXs[i] = -86;
                this.cloudYs[i] = randomRange(0, 20, this.skyHeight - 40);
            }
        }
        // Steps 0 to 9 show only the plane, steps 10 to 19 add picture 75 above it, and from 20 on
        // the switch runs the dialogs.
        if (this.planeStep < 10) {
            this.planeStep++;
            return;
        }
        if (this.planeStep < 20) {
            gr.drawImage(loadImage(75), 66, y - 20, 20);
            this.planeStep++;
            return;
        }
        switch (this.planeStep) {
            case 20:
                gr.drawImage(loadImage(60), 32, y - 64 + 10, 20);
                // planeDialogShown makes showDialog run once per step, and the step then idles
                // until advanceRequested. planeDialogShown is cleared before moving on so the next
                // step opens its own dialog. The same pattern repeats through step 25.
                if (!this.planeDialogShown) {
                    showDialog("\u8001\u5a18",
                            "\u81ed\u5c0f\u5b50\uff0c\u4f60\u5c45\u7136\u4e3a\u4e86\u9003\u907f\u76f8\u4eb2\u5077\u8dd1\u56de\u56fd\uff01", 0,
                            0);
                    this.planeDialogShown = true;
                    break;
                } else if (advanceRequested) {
                    this.planeDialogShown = false;
                    this.planeStep++;
                    break;
                }
                break;
            case 21:
                if (!this.planeDialogShown) {
                    showDialog("\u79e6\u594b",
                            "\u4f60\u8bf4\u4ec0\u4e48\uff1f\u6211\u8bf4\u8bdd\u60a8\u80fd\u542c\u89c1\u4e48\u2026\u2026\u60a8\u5927\u58f0\u70b9\uff0c\u6211\u8fd9\u513f\u4fe1\u53f7\u4e0d\u597d\u3002",
                            0, 0);
                    this.planeDialogShown = true;
                    break;
                } else if (advanceRequested) {
                    this.planeDialogShown = false;
                    this.planeStep++;
                    break;
                }
                break;
            case 22:
                if (!this.planeDialogShown) {
                    showDialog("\u8001\u5988",
                            "\u54fc\uff0c\u6211\u544a\u8bc9\u4f60\uff0c\u8981\u662f\u4f60\u5728\u8eab\u4e0a\u7684\u94b1\u82b1\u5b8c\u4e4b\u524d\u8fd8\u6ca1\u627e\u5230\u5973\u670b\u53cb\uff0c\u5c31\u8981\u542c\u6211\u5b89\u6392\uff0c\u7acb\u523b\u53bb\u5a36\u9ad8\u9ed1\u80d6\u5c0f\u59d0\uff01",
                            0, 0);
                    this.planeDialogShown = true;
                    break;
                } else if (advanceRequested) {
                    this.planeDialogShown = false;
                    this.planeStep++;
                    break;
                }
                break;
            case 23:
                gr.drawImage(loadImage(42), 144, y - 56 + 20, 20);
                if (!this.planeDialogShown) {
                    showDialog("\u79e6\u594b",
                            "\u77e5\u9053\u4e86\uff0c\u77e5\u9053\u4e86\uff0c\u5c31\u77e5\u9053\u50ac\u6211\uff0c\u4f60\u8fd8\u4e0d\u5982\u7948\u7977\u4ece\u5929\u4e0a\u6389\u4e0b\u6765\u4e2a\u7f8e\u5973\u7ed9\u6211\u5462\u3002",
                            0, 0);
                    this.planeDialogShown = true;
                    break;
                } else if (advanceRequested) {
                    this.planeDialogShown = false;
                    this.planeStep++;
                    break;
                }
                break;
            case 24:
                if (!this.planeDialogShown) {
                    showDialog("\u4e58\u52a1\u5458",
                            "\u60a8\u597d\uff0c\u5148\u751f\uff0c\u98de\u673a\u4e0a\u662f\u4e0d\u80fd\u6253\u7535\u8bdd\u7684\u3002\u8bf7\u60a8\u7ed3\u675f\u901a\u8bdd\uff0c\u8c22\u8c22\u5408\u4f5c\u3002",
                            0, 0);
                    this.planeDialogShown = true;
                    break;
                } else if (advanceRequested) {
                    this.planeDialogShown = false;
                    this.planeStep++;
                    break;
                }
                break;
            case 25:
                if (!this.planeDialogShown) {
                    showDialog("\u79e6\u594b",
                            "\u54c7\uff0c\u597d\u6f02\u4eae\u7684\u4e58\u52a1\u5458\u554a\uff0c\u4e0b\u98de\u673a\u4e00\u8d77\u53bb\u559d\u5496\u5561\u554a\uff1f",
                            0, 0);
                    this.planeDialogShown = true;
                    break;
                } else if (advanceRequested) {
                    this.planeDialogShown = false;
                    this.planeStep++;
                    break;
                }
                break;
            case 26:
                // Flags 7: animated, releases mode 18 and sets up mode 10.
                enterScene((byte) 10, 7, null);
                break;
        }
    }

    protected final void paint(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 360, 360);
        graphics.setFont(font);
        if (this.inTransition) {
            Graphics gfx = graphics;
            if (this.animated) {
                fillScreen(gfx, 0);
                gfx.setColor(16777215);
                if (this.loadingTip != null) {
                    for (int line = 0; line < this.loadingTip.length; line++) {
                        gfx.drawString(this.loadingTip[line], 10, 30 + line * 25, 20);
                    }
                }
                if (this.loadingActor != null) {
                    this.loadingActor.draw(gfx, 120, 240, false, false);
                    this.loadingActor.update();
                }
                for (int tile = 0; tile < 12; tile++) {
                    gfx.drawImage(loadImage(94), tile * 20, 280, 20);
                }
                gfx.setColor(0);
                gfx.fillRect(this.frameCounter * 240 / 260, 280, 240 - this.frameCounter * 240 / 260, 40);
                this.loadingFrames++;
                return;
            }
            return;
        }
        if (pauseShown) {
            fillScreen(graphics, 0);
            graphics.setColor(16777215);
            graphics.drawString("\u6682\u505c", 240 - graphics.getFont().stringWidth("\u6682\u505c") >> 1, 160, 20);
            drawRightSoftKey(graphics, 240, 320);
            return;
        }
        if (confirmingSave) {
            Graphics gfx = graphics;
            drawOutlinedText(gfx, "\u662f\u5426\u4fdd\u5b58?",
                    240 - font.stringWidth("\u662f\u5426\u4fdd\u5b58?") >> 1, captionY, 2108462, 16777215);
            drawLeftSoftKey(gfx, 0, 320);
            drawRightSoftKey(gfx, 240, 320);
            return;
        }
        switch (currentMode) {
            case 2:
                fillScreen(graphics, 16777215);
                drawOutlinedText(graphics, "\u662f\u5426\u5f00\u542f\u58f0\u97f3?",
                        240 - font.stringWidth("\u662f\u5426\u5f00\u542f\u58f0\u97f3?") >> 1, 160, 0, 16525125);
                drawLeftSoftKey(graphics, 0, 320);
                drawRightSoftKey(graphics, 240, 320);
                break;
            case 3: {
                Graphics gfx = graphics;
                GameCanvas self = this;
                fillScreen(gfx, 16777215);
                // In the intro, introFrame serves as a per-step frame counter, and every step
                // resets it to 0 when it advances.
                switch (self.introStep) {
                    case 0:
                        self.drawFadingImage(gfx, loadImage(90), 0, 5);
                        if (!self.fadingIn) {
                            self.introStep++;
                            break;
                        }
                        break;
                    case 1: {
                        int slide = -self.introFrame * 20;
                        gfx.drawImage(loadImage(90), slide, 5, 20);
                        // At 20 pixels per frame this ends at introFrame 9, with slide at -180.
                        if (slide <= -178) {
                            self.introStep++;
                            // Re-arms fadingIn and fadeAlpha before the next drawFadingImage
                            // step, which waits on them.
                            self.fadingIn = true;
                            self.introFrame = 0;
                            self.fadeAlpha = 0;
                            break;
                        } else {
                            self.introFrame++;
                            break;
                        }
                    }
                    case 2:
                        self.drawFadingImage(gfx, loadImage(91), 18, 37);
                        if (self.fadeAlpha == 0) {
                            self.introStep++;
                            break;
                        }
                        break;
                    case 3:
                        self.drawFadingImage(gfx, loadImage(89), 49, 67);
                        if (!self.fadingIn) {
                            self.introStep++;
                            break;
                        }
                        break;
                    case 4: {
                        int slide = self.introFrame * 20;
                        gfx.drawImage(loadImage(89), slide + 49, 67, 20);
                        // Ends at introFrame 10, slide 200, with the image drawn at x 249.
                        if (slide >= 191) {
                            self.introStep++;
                            self.fadingIn = true;
                            self.introFrame = 0;
                            self.fadeAlpha = 0;
                            break;
                        } else {
                            self.introFrame++;
                            break;
                        }
                    }
                    case 5:
                        gfx.drawImage(loadImage(90), 0, 5, 20);
                        if (++self.introFrame > 5) {
                            self.introFrame = 0;
                            self.introStep++;
                            break;
                        }
                        break;
                    case 6:
                        if (++self.introFrame > 3) {
                            self.introFrame = 0;
                            self.introStep++;
                            break;
                        }
                        break;
                    case 7:
                        gfx.drawImage(loadImage(90), 0, 5, 20);
                        gfx.drawImage(loadImage(91), 18, 37, 20);
                        if (++self.introFrame > 5) {
                            self.introFrame = 0;
                            self.introStep++;
                            break;
                        }
                        break;
                    case 8:
                        if (++self.introFrame > 3) {
                            self.introFrame = 0;
                            self.introStep++;
                            break;
                        }
                        break;
                    case 9:
                        gfx.drawImage(loadImage(90), 0, 5, 20);
                        gfx.drawImage(loadImage(91), 18, 37, 20);
                        gfx.drawImage(loadImage(89), 49, 67, 20);
                        if (++self.introFrame > 5) {
                            self.introFrame = 0;
                            self.introStep++;
                            break;
                        }
                        break;
                    case 10:
                        if (++self.introFrame > 3) {
                            self.introFrame = 0;
                            self.introStep++;
                            break;
                        }
                        break;
                    case 11:
                        self.drawFadingImage(gfx, loadImage(8), 0, 0);
                        if (!self.fadingIn) {
                            self.introStep++;
                            break;
                        }
                        break;
                    case 12: {
                        int slide = self.introFrame * 20;
                        gfx.drawImage(loadImage(8), 0, 0, 20);
                        gfx.drawImage(loadImage(57), 30, slide - 170, 20);
                        // Ends at introFrame 10, where y is 30, matching the resting position used
                        // by steps 14 and 16.
                        if (slide >= 200) {
                            self.introStep++;
                            self.introFrame = 0;
                            break;
                        } else {
                            self.introFrame++;
                            break;
                        }
                    }
                    case 13:
                        gfx.drawImage(loadImage(57), 31, 29, 20);
                        if (++self.introFrame > 3) {
                            self.introFrame = 0;
                            self.introStep++;
                            break;
                        }
                        break;
                    case 14:
                        gfx.drawImage(loadImage(8), 0, 0, 20);
                        gfx.drawImage(loadImage(57), 30, 30, 20);
                        if (++self.introFrame > 3) {
                            self.introFrame = 0;
                            self.introStep++;
                            break;
                        }
                        break;
                    case 15:
                        gfx.drawImage(loadImage(57), 31, 29, 20);
                        if (++self.introFrame > 3) {
                            self.introFrame = 0;
                            self.introStep++;
                            break;
                        }
                        break;
                    case 16:
                        gfx.drawImage(loadImage(8), 0, 0, 20);
                        self.drawBubbles(gfx);
                        gfx.drawImage(loadImage(57), 30, 30, 20);
                        drawOutlinedText(gfx, "\u6309OK\u952e\u7ee7\u7eed",
                                240 - font.stringWidth("\u6309OK\u952e\u7ee7\u7eed") >> 1, 270, 2440364, 16777215);
                        break;
                }
                break;
            }
            case 5:
            case 6:
                fillScreen(graphics, 0);
                updateText();
                drawText(graphics, 0, 16777215);
                drawRightSoftKey(graphics, 240, 320);
                break;
            case 10:
                updateTaskFlags();
                paintScene(graphics);
                // Checked every frame after painting. Running out of gold leaves for mode 13
                // unless scriptRunning holds it off.
                if (gold <= 0 && !scriptRunning) {
                    enterScene((byte) 13, 7, null);
                }
                if (attrValues[4] <= 0) {
                    goToRest();
                    break;
                }
                break;
            case 14:
                fillScreen(graphics, 0);
                updateText();
                drawText(graphics, -30, 16777215);
                // modeTimer counts frames here, and on the 141st frame the scene moves to mode 4.
                if (++modeTimer > 140) {
                    enterScene((byte) 4, 7, null);
                    break;
                }
                break;
            case 18:
                drawPlaneScene(graphics);
                break;
            case 23:
                drawChoices(graphics);
                break;
            case 24:
                paintMenuFrame(graphics);
                break;
            case 25:
                paintAttributesPage(graphics);
                break;
            case 26:
                paintQuestPage(graphics);
                break;
            case 27:
                paintItemsPage(graphics);
                break;
            case 28:
                paintSystemPage(graphics);
                break;
            case 29:
                paintVolumePage(graphics);
                break;
            case 30:
                paintQuestTextPage(graphics);
                break;
            case 31:
                drawCarShop(graphics);
                break;
            case 32: {
                Graphics gfx = graphics;
                paintItemsPage(gfx);
                paintRoundBox(gfx, 60, 140, 140, 80, 16777215);
                gfx.setColor(0);
                gfx.drawString("\u4f7f\u7528\u7269\u54c1\u5bf9\u8c61",
                        60 + (140 - font.stringWidth("\u4f7f\u7528\u7269\u54c1\u5bf9\u8c61") >> 1), 150, 20);
                gfx.drawImage(loadImage(40), 96, 180, 20);
                drawFrame(gfx, 0, loadImage(40), 160, 180, 2, 20, 4, 8);
                gfx.setColor(16234567);
                gfx.fillRoundRect(105, 175, 50, 20, 5, 5);
                // Reads the entry at partnerCursor as a partner. While this mode is shown,
                // unlockedPartners must hold partners and partnerCursor must be in range.
                drawFrame(gfx, ((SaveSlot) this.unlockedPartners.elementAt(this.partnerCursor)).partnerId,
                        loadImage(62), 111, 179, 0, 20, 37, 13);
                break;
            }
            case 33:
                drawHouseShop(graphics);
                break;
            case 34:
                drawGoodsShop(graphics);
                break;
            case 36: {
                Graphics gfx = graphics;
                drawGoodsShop(gfx);
                paintRoundBox(gfx, 60, 140, 120, 80, 16777215);
                gfx.setColor(0);
                gfx.drawString("\u9009\u62e9\u8d2d\u4e70\u6570\u91cf",
                        60 + (120 - font.stringWidth("\u9009\u62e9\u8d2d\u4e70\u6570\u91cf") >> 1), 150, 20);
                drawFrame(gfx, 0, loadImage(41), 116, 168, 1, 20, 8, 4);
                gfx.drawImage(loadImage(41), 116, 200, 20);
                gfx.setColor(16234567);
                gfx.fillRoundRect(95, 175, 50, 20, 5, 5);
                drawDigits(gfx, loadImage(81), String.valueOf(this.buyCount), 114, 179, 6, 1);
                break;
            }
            case 37: {
                Graphics gfx = graphics;
                int height = scrollingHint.getHeight();
                // At scrollingHintY 0 the image is bottom-aligned, and it moves down a pixel per frame
                // until its top reaches y 0. With a 400-pixel image that happens when scrollingHintY
                // reaches 80. It then holds for 31 more frames before returning to mode 10.
                gfx.drawImage(scrollingHint, 0, 320 - height + scrollingHintY, 20);
                if (scrollingHintY + 320 >= height) {
                    if (++scrollingHintTimer > 30) {
                        scrollingHintShown = false;
                        scrollingHint = null;
                        Main.canvas.enterScene((byte) 10, 2, null);
                    }
                } else {
                    scrollingHintY++;
                    break;
                }
                break;
            }
            case 38: {
                Graphics gfx = graphics;
                fillScreen(gfx, 0);
                if (this.restAnim.isFinished()) {
                    switch (this.restStep) {
                        case 0:
                            showCaption("\u4e00\u591c\u8fc7\u540e");
                            this.restStep++;
                            break;
                        case 1:
                            if (!captionVisible) {
                                this.restStep++;
                                break;
                            }
                            break;
                        case 2:
                            showDialog("\u79e6\u594b", "\u65b0\u7684\u4e00\u5929\u53c8\u5f00\u59cb\u4e86!", 1, 0);
                            this.restStep++;
                            break;
                        case 3:
                            if (!dialogOpen) {
                                this.restStep++;
                                break;
                            }
                            break;
                        case 4:
                            this.restAnim = null;
                            attrValues[4] = 100;
                            this.currentMode = 10;
                            enterLevel(16, 230, 310);
                            break;
                    }
                    break;
                } else {
                    this.restAnim.draw(gfx, 120, 160, false, false);
                    this.restAnim.update();
                    break;
                }
            }
            case 40: {
                Graphics gfx = graphics;
                GameCanvas self = this;
                fillScreen(gfx, 0);
                gfx.drawImage(loadImage(8), 0, 0, 20);
                self.drawBubbles(gfx);
                gfx.drawImage(loadImage(57), 30, 30, 20);
                int labelX;
                // Entry 3 shows its label with a ":" and a suffix chosen by musicOn. The width
                // must be measured on that full string so the centring and the right arrow match
                // the drawn text.
                if (self.mainMenuCursor == 3) {
                    labelX = 240 - font.stringWidth(!musicOn
                            ? new StringBuffer(String.valueOf(mainMenuLabels[self.mainMenuCursor])).append(":")
                                    .append("\u5173").toString()
                            : new StringBuffer(String.valueOf(mainMenuLabels[self.mainMenuCursor])).append(":")
                                    .append("\u5f00").toString()) >> 1;
                } else {
                    labelX = 240 - font.stringWidth(mainMenuLabels[self.mainMenuCursor]) >> 1;
                }
                gfx.drawImage(loadImage(28), labelX - 19 - 5, 270, 20);
                if (self.mainMenuCursor == 3) {
                    drawFrame(gfx, 0, loadImage(28),
                            labelX + font.stringWidth(!musicOn
                                    ? new StringBuffer(String.valueOf(mainMenuLabels[self.mainMenuCursor])).append(":")
                                            .append("\u5173").toString()
                                    : new StringBuffer(String.valueOf(mainMenuLabels[self.mainMenuCursor])).append(":")
                                            .append("\u5f00").toString()) + 5,
                            270, 2, 20, 19, 18);
                    drawOutlinedText(gfx, !musicOn
                            ? new StringBuffer(String.valueOf(mainMenuLabels[self.mainMenuCursor])).append(":").append("\u5173")
                                    .toString()
                            : new StringBuffer(String.valueOf(mainMenuLabels[self.mainMenuCursor])).append(":").append("\u5f00")
                                    .toString(),
                            labelX, 270, 2440364, 16777215);
                } else {
                    drawFrame(gfx, 0, loadImage(28),
                            labelX + font.stringWidth(mainMenuLabels[self.mainMenuCursor]) + 5, 270, 2, 20, 19, 18);
                    if (mainMenuLabels[self.mainMenuCursor].equals("\u66f4\u591a\u6e38\u620f")) {
                        drawOutlinedText(gfx, mainMenuLabels[self.mainMenuCursor], labelX, 270, 16711680, 16777215);
                    } else {
                        drawOutlinedText(gfx, mainMenuLabels[self.mainMenuCursor], labelX, 270, 2440364, 16777215);
                    }
                }
                break;
            }
            case 45:
                paintMoreGamesPage(graphics);
                break;
            case 46:
                paintExitConfirmPage(graphics);
                break;
            case 47:
                paintExitPage(graphics);
                break;
            case 48:
                paintMainMenuConfirmPage(graphics);
                break;
            case 50:
                paintCardGame(graphics);
                break;
            case 51:
                paintCatchGame(graphics);
                break;
            case 52:
                paintFlowerGame(graphics);
                break;
        }
        if (!menuShown) {
            if (fadingOut) {
                if (fadingOut) {
                    // Odd fadeTick values fade toward black by one level per frame and even values
                    // fade back. Either direction stops at its bound (10 or 0), clears fadingOut
                    // and sets fadeDone.
                    if (fadeTick % 2 == 1) {
                        if (++fadeLevel >= 10) {
                            fadeDone = true;
                            fadingOut = false;
                            fadeLevel = 10;
                        }
                    } else {
                        if (--fadeLevel < 0) {
                            fadeDone = true;
                            fadingOut = false;
                            fadeLevel = 0;
                        }
                    }
                }
                drawTransition(graphics);
            }
            if (blackout || fadeLevel >= 10) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
            }
            if (dialogOpen) {
                if (isKeyPressed(144)) {
                    clearKeys();
                    if (dialogVisible < dialogChars[0].length) {
                        dialogVisible = dialogChars[0].length;
                    } else {
                        if (dialogDone) {
                            closeDialog();
                        } else {
                            nextDialogPage();
                        }
                    }
                }
                drawDialog(graphics);
            }
            if (pageShown) {
                // Same two-press rule for the bonus counter. It climbs by one per frame, a first
                // press jumps it to pageHeight, and a press at the target marks it done.
                if (isKeyPressed(144)) {
                    if (pageReveal < pageHeight) {
                        pageReveal = pageHeight;
                    } else {
                        pageDone = true;
                    }
                    clearKeys();
                } else if (pageReveal < pageHeight) {
                    pageReveal++;
                }
                drawTextPage(graphics);
            }
            if (hintActive) {
                drawHint(graphics);
            }
            if (flashing) {
                Graphics gfx = graphics;
                if (flashStep % 2 == 0) {
                    gfx.setColor(0);
                } else {
                    gfx.setColor(16777215);
                }
                gfx.fillRect(0, 0, 240, 320);
                // The comparison uses the value before the increment, so with flashStep starting
                // at 0 and flashLength 3, flashDone is set on the fifth frame. The black and
                // white flashing goes on for as long as flashing stays set.
                if (flashStep++ > flashLength) {
                    flashDone = true;
                }
            }
        }
        // Drawn after the menuShown block and after every mode, so the caption box appears
        // on top even when effects are off.
        if (captionVisible) {
            Graphics gfx = graphics;
            paintRoundBox(graphics, 0, captionBoxY, 240, captionBoxHeight, 16777215);
            gfx.setColor(14148344);
            gfx.fillRoundRect(5, captionBoxY + 5, 230, captionBoxHeight - 10, 5, 5);
            gfx.setColor(0);
            gfx.drawString(captionText, captionX, captionY, 20);
        }
    }

    // Left-pads a number with zeros to the given width.
    private static String padNumber(long value, int width) {
        String str;
        if ((width -= (str = String.valueOf(value)).length()) > 0) {
            for (long l = 0L; l < width; l++) {
                str = new StringBuffer("0").append(str).toString();
            }
            return str;
        }
        return str;
    }

    private void paintScene(Graphics graphics) {
        if (shaking) {
            Graphics shakeGfx = graphics;
            graphics.translate(shakeX[shakeStep % 4], shakeY[shakeStep % 4]);
            // The test uses the step value from before the increment. With a start of 0 and a
            // target of 3, shakeDone is set on the fifth frame, when 4 is compared.
            if (shakeStep++ > shakeLength) {
                shakeDone = true;
                shakeGfx.translate(0, 0);
            }
        }
        // move pending sprites into the active range
        if (freeEnd > 0) {
            for (int i = 0; i < freeEnd; i++) {
                int index = i + activeCount;
                Actor[] actors = sprites;
                int from = freeStart;
                int to = index;
                Actor[] swapArray = actors;
                Actor swapped = actors[from];
                swapArray[from] = swapArray[to];
                swapArray[to] = swapped;
                sprites[index].slot = index;
                sprites[freeStart].reset();
                addVisibleSprite(index);
                freeStart++;
            }
            activeCount += freeEnd;
            freeEnd = 0;
        }
        for (int i = 0; i < activeCount; i++) {
            if (sprites[i].type == 2 && sprites[i].getAnimId() == 2) {
                sprites[i].update();
            }
        }
        for (int i = 0; i < activeCount; i++) {
            sprites[i].update();
        }
        for (int i = 0; i < activeCount; i++) {
            Actor sprite;
            if ((sprite = sprites[i]).hasFlag(64)) {
                int slot;
                if ((slot = sprite.slot) < actorCount) {
                    sprites[slot].reset();
                    sprites[slot].slot = slot;
                    sprites[slot].setFlag(28, true);
                } else {
                    for (int j = slot; j < activeCount && slot < activeCount; j++) {
                        if (sprites[j].slot >= 0) {
                            sprites[j + 1].slot--;
                            sprites[j].slot = -1;
                            sprites[j].reset();
                            Actor next = sprites[j + 1];
                            sprites[j + 1] = sprites[j];
                            sprites[j] = next;
                        }
                    }
                    activeCount--;
                }
                collectVisibleSprites();
            }
        }
        // Only the first visibleSpriteCount entries are sorted. They are drawn in that order, so later
        // entries paint over earlier ones.
        mergeSort(visibleSprites, visibleSpriteCount);
        updateCamera(false);
        Graphics canvasGfx = graphics;
        if (tileImages != null) {
            int clipWidth = canvasGfx.getClipWidth();
            int clipHeight = canvasGfx.getClipHeight();
            int camX = cameraX;
            int camY = cameraY;
            int left = camX >> tileShiftX;
            int right = camX + 240 >> tileShiftX;
            int top = camY / tileCellH;
            int bottom = camY + 320 >> tileShiftY;
            if (top < 0) {
                top = 0;
            }
            if (bottom >= mapRows) {
                bottom = mapRows - 1;
            }
            if (left < 0) {
                left = 0;
            }
            if (right >= mapCols) {
                right = mapCols - 1;
            }
            if (tiledMode) {
                if (isWarp) {
                    drawLeft = left;
                    drawRight = right;
                    drawTop = top;
                    drawBottom = bottom;
                    drawTileLayers(backGraphics, drawLeft, drawTop, drawRight, drawBottom, true, 0, 0);
                    isWarp = false;
                } else {
                    // redraw only the newly exposed columns and rows into the back buffer
                    if (left != drawLeft || right != drawRight) {
                        if (right > drawRight) {
                            drawTileLayers(backGraphics, drawRight + 1, top, right, bottom, true, 0, 0);
                        } else {
                            drawTileLayers(backGraphics, left, top, drawLeft - 1, bottom, true, 0, 0);
                        }
                        drawLeft = left;
                        drawRight = right;
                    }
                    if (top != drawTop || bottom != drawBottom) {
                        if (bottom > drawBottom) {
                            drawTileLayers(backGraphics, left, drawBottom + 1, right, bottom, true, 0, 0);
                        } else {
                            drawTileLayers(backGraphics, left, top, right, drawTop - 1, true, 0, 0);
                        }
                        drawTop = top;
                        drawBottom = bottom;
                    }
                }
                // the back buffer wraps around, so it is copied in up to four pieces
                int startX = camX % bufWidth;
                int startY = camY % bufHeight;
                int endX = (camX + 240) % bufWidth;
                int endY = (camY + 320) % bufHeight;
                if (endX > startX) {
                    if (endY > startY) {
                        drawTransformed(canvasGfx, backBuffer, startX, startY, 240, 320, 0, 0, 0, 0);
                    } else {
                        drawTransformed(canvasGfx, backBuffer, startX, startY, 240, 320 - endY, 0, 0, 0, 0);
                        drawTransformed(canvasGfx, backBuffer, startX, 0, 240, endY, 0, 0, 320 - endY, 0);
                    }
                } else if (endY > startY) {
                    drawTransformed(canvasGfx, backBuffer, startX, startY, 240 - endX, 320, 0, 0, 0, 0);
                    drawTransformed(canvasGfx, backBuffer, 0, startY, endX, 320, 0, 240 - endX, 0, 0);
                } else {
                    drawTransformed(canvasGfx, backBuffer, startX, startY, 240 - endX, 320 - endY, 0, 0, 0, 0);
                    drawTransformed(canvasGfx, backBuffer, startX, 0, 240 - endX, endY, 0, 0, 320 - endY, 0);
                    drawTransformed(canvasGfx, backBuffer, 0, startY, endX, 320 - endY, 0, 240 - endX, 0, 0);
                    drawTransformed(canvasGfx, backBuffer, 0, 0, endX, endY, 0, 240 - endX, 320 - endY, 0);
                }
            } else {
                drawTileLayers(canvasGfx, left, top, right, bottom, false, camX, camY);
            }
            canvasGfx.setClip(0, 0, clipWidth, clipHeight);
        }
        for (int i = 0; i < visibleSpriteCount; i++) {
            visibleSprites[i].draw(graphics);
        }
        Graphics spriteGfx = graphics;
        // foreground tile layer drawn over the sprites
        if (tileImages != null) {
            int clipWidth = spriteGfx.getClipWidth();
            int clipHeight = spriteGfx.getClipHeight();
            int camX = cameraX;
            int camY = cameraY;
            int left = camX >> tileShiftX;
            int right = camX + 240 >> tileShiftX;
            int top = camY / tileCellH;
            int bottom = camY + 320 >> tileShiftY;
            if (top < 0) {
                top = 0;
            }
            if (bottom >= mapRows) {
                bottom = mapRows - 1;
            }
            if (left < 0) {
                left = 0;
            }
            if (right >= mapCols) {
                right = mapCols - 1;
            }
            for (int row = top; row <= bottom; row++) {
                for (int col = left; col <= right; col++) {
                    short cell;
                    int tile = ((cell = mapLayers[2][row][col]) & 0xfff) - 1;
                    int transform = (cell & 0xf000) >> 12;
                    int screenX = (col << tileShiftX) - camX;
                    int screenY = (row << tileShiftY) - camY;
                    // tilesPerRow[2] is the number of tiles per row in the layer-2 tileset. With 8
                    // per row, tile 10 is read from column 2, row 1. For empty cells these values
                    // are computed but not used.
                    int srcX = tile % tilesPerRow[2] << tileShiftX;
                    int srcY = tile / tilesPerRow[2] << tileShiftY;
                    if (tile >= 0) {
                        drawTransformed(spriteGfx, tileImages[2], srcX, srcY, tileCellW, tileCellH, transform,
                                screenX, screenY, 0);
                    }
                }
            }
            spriteGfx.setClip(0, 0, clipWidth, clipHeight);
        }
        if (!menuShown) {
            // The bar stays shown unless the player is within 25 pixels of the screen bottom.
            // While menuShown is set, the last choice is kept.
            if (320 - (Actor.hero.posY - cameraY) >= 25) {
                barShown = true;
            } else {
                barShown = false;
            }
        }
        // barOffset slides the bar 3 pixels per frame between 0 (at y 276) and 44 (at y 320,
        // off-screen). Because of the step size it can read 45 or -1 for one frame before it is
        // clamped.
        if (barShown) {
            if (barOffset > 0) {
                barOffset -= 3;
            } else {
                barOffset = 0;
            }
        } else if (barOffset < 44) {
            barOffset += 3;
        } else {
            barOffset = 44;
        }
        paintStatusBar(graphics, 0, 276 + barOffset);
    }

    private void paintStatusBar(Graphics graphics, int x, int y) {
        graphics.drawImage(loadImage(19), 0, y, 20);
        graphics.drawImage(loadImage(88), 6, y + 8, 20);
        graphics.drawImage(loadImage(87), 120, y + 22, 20);
        drawDigitsRight(graphics, loadImage(81), String.valueOf(attrValues[4]), 160, y + 22 + 3, 6, 1);
        graphics.drawImage(loadImage(0), 165, y + 22, 20);
        drawDigitsRight(graphics, loadImage(81), String.valueOf(gold), 230, y + 22 + 3, 6, 1);
    }

    private void toggleCar() {
        int stage;
        // Stage 14 and above only restores the base animation. Otherwise the image for carType
        // is loaded before switching to base + 18.
        if ((stage = Actor.hero.getAnimId()) >= 14) {
            Actor.hero.switchAnimation(Actor.hero.inputDir, true);
            return;
        }
        loadCarImage(carType);
        Actor.hero.switchAnimation(Actor.hero.inputDir + 18, true);
    }

    private static void loadCarImage(int car) {
        // The image index counts down from 34 as the car rises. For example, car 2 uses image
        // 32.
        int imageIndex = 34 - car;
        animImages[Actor.hero.spriteData.imageIds[1]] = null;
        Actor.hero.spriteData.imageIds[1] = imageIndex;
        try {
            animImages[imageIndex] = Image.createImage(new StringBuffer("/").append(AssetTables.characterImages[imageIndex])
                    .toString());
        } catch (Exception exception) {
            System.out.println("   error animation image");
        }
        Actor.hero.frames[1] = animImages[imageIndex];
    }

    private static void paintRoundBox(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setColor(0);
        graphics.fillRoundRect(x - 1, y - 1, width + 2, height + 2, 14, 14);
        graphics.setColor(16777215);
        graphics.fillRoundRect(x, y, width, height, 14, 14);
    }

    private static void clearImageCache() {
        menuShown = false;
        cachedImages[1] = null;
        cachedImages[2] = null;
        cachedImages[39] = null;
        cachedImages[6] = null;
        cachedImages[80] = null;
        cachedImages[40] = null;
        cachedImages[67] = null;
        cachedImages[85] = null;
        cachedImages[86] = null;
        cachedImages[7] = null;
        cachedImages[62] = null;
        cachedImages[29] = null;
        cachedImages[61] = null;
        cachedImages[59] = null;
        cachedImages[77] = null;
        cachedImages[78] = null;
        cachedImages[92] = null;
    }

    private void paintMenuFrame(Graphics graphics) {
        paintScene(graphics);
        if (barOffset > 0) {
            return;
        }
        int menuHeight = 52 + 5 * gameMenuLabels.length;
        int menuY = 320 - menuHeight - 44;
        paintRoundBox(graphics, 0, menuY, 43, menuHeight + 20, 16777215);
        graphics.setColor(3639791);
        graphics.fillRect(0, menuY + 4 + gameMenuCursor * 17, 43, 15);
        for (int i = 0; i < gameMenuLabels.length; i++) {
            drawFrame(graphics, i, loadImage(1), 7, menuY + 5 + i * 17, 0, 20, 27, 52 / gameMenuLabels.length);
        }
        paintStatusBar(graphics, 0, 276 + barOffset);
    }

    private void paintAttributesPage(Graphics graphics) {
        paintMenuFrame(graphics);
        paintRoundBox(graphics, 44, 41, 176, 208, 16777215);
        drawFrame(graphics, gameMenuCursor, loadImage(39), 101, 46, 0, 20, 61, 60 / gameMenuLabels.length);
        graphics.drawImage(loadImage(7), 56, 66, 20);
        graphics.drawImage(loadImage(59), 57, 68, 20);
        for (int i = 0; i < 4; i++) {
            drawFrame(graphics, i, loadImage(80), 139, 69 + (i << 4), 0, 20, 34, 13);
            drawDigitsRight(graphics, loadImage(81), String.valueOf(attrValues[i + 5]), 204, 71 + (i << 4), 6, 1);
        }
        graphics.setColor(3639791);
        graphics.drawLine(54, 145, 210, 145);
        graphics.drawImage(loadImage(40), 98, 155, 20);
        drawFrame(graphics, 0, loadImage(40), 162, 155, 2, 20, 4, 8);
        graphics.setColor(16234567);
        graphics.fillRoundRect(107, 150, 50, 20, 5, 5);
        drawFrame(graphics, ((SaveSlot) unlockedPartners.elementAt(partnerCursor)).partnerId, loadImage(62), 113, 154, 0, 20, 37, 13);
        graphics.setColor(14148344);
        graphics.fillRoundRect(54, 175, 156, 56, 10, 10);
        graphics.setClip(86, 211 - 24 * attrValues[9 + ((SaveSlot) unlockedPartners.elementAt(partnerCursor)).partnerId] / 100, 240, 320);
        graphics.drawImage(loadImage(86), 86, 187, 20);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(loadImage(85), 84, 185, 20);
        graphics.drawImage(loadImage(29), 82, 216, 20);
        drawFrame(graphics, ((SaveSlot) unlockedPartners.elementAt(partnerCursor)).partnerId, loadImage(61), 154, 175, 0, 20, 49, 56);
        drawFrame(graphics, 1, loadImage(67), 190, 234, 0, 20, 27, 13);
    }

    private void paintQuestPage(Graphics graphics) {
        paintMenuFrame(graphics);
        paintRoundBox(graphics, 44, 41, 176, 208, 16777215);
        drawFrame(graphics, gameMenuCursor, loadImage(39), 101, 46, 0, 20, 61, 60 / gameMenuLabels.length);
        graphics.drawImage(loadImage(40), 98, 75, 20);
        drawFrame(graphics, 0, loadImage(40), 162, 75, 2, 20, 4, 8);
        graphics.setColor(16234567);
        graphics.fillRoundRect(107, 70, 50, 20, 5, 5);
        drawFrame(graphics, ((SaveSlot) unlockedPartners.elementAt(questPartnerCursor)).partnerId, loadImage(62), 113, 74, 0, 20, 37, 13);
        graphics.setColor(3639791);
        graphics.drawLine(54, 94, 210, 94);
        int rowHeight = fontHeight + 4;
        for (int row = scrollTop; row < scrollTop + visibleRows; row++) {
            graphics.setColor(14148344);
            graphics.fillRoundRect(56, 96 + (row - scrollTop) * (rowHeight + 5), 100, rowHeight, 5, 5);
            if (entries != null && row <= entries.length - 1) {
                if (row == selectedRow) {
                    graphics.setColor(16234567);
                    graphics.fillRoundRect(56, 96 + (row - scrollTop) * (rowHeight + 5), 100, rowHeight, 5, 5);
                    graphics.setColor(3639791);
                    graphics.drawRoundRect(56, 96 + (row - scrollTop) * (rowHeight + 5), 100, rowHeight, 5, 5);
                }
                if (entries[row].started) {
                    graphics.setColor(0);
                    graphics.drawString(entries[row].title, 59, 98 + (row - scrollTop) * (rowHeight + 5), 20);
                } else {
                    graphics.setColor(0);
                    graphics.drawString("???", 59, 98 + (row - scrollTop) * (rowHeight + 5), 20);
                }
                if (entries[row].started && entries[row].done) {
                    graphics.setColor(2928950);
                    graphics.drawString("已完成", 159, 98 + (row - scrollTop) * (rowHeight + 5), 20);
                } else if (entries[row].started && !entries[row].done) {
                    graphics.setColor(15675715);
                    graphics.drawString("未完成", 159, 98 + (row - scrollTop) * (rowHeight + 5), 20);
                }
            }
        }
        graphics.setColor(3639791);
        graphics.drawLine(54, 96 + 5 * (rowHeight + 5), 210, 96 + 5 * (rowHeight + 5));
        drawFrame(graphics, 0, loadImage(67), 47, 234, 0, 20, 27, 13);
        drawFrame(graphics, 1, loadImage(67), 190, 234, 0, 20, 27, 13);
    }

    private static GameState[] filterQuests(int category) {
        Vector vector = new Vector();
        for (int i = 0; i < allQuests.length; i++) {
            if (allQuests[i].partner == category) {
                vector.addElement(allQuests[i]);
            }
        }
        int size;
        if ((size = vector.size()) <= 0) {
            return null;
        }
        GameState[] slot = new GameState[size];
        for (int i = 0; i < size; i++) {
            slot[i] = (GameState) vector.elementAt(i);
        }
        return slot;
    }

    private void paintQuestTextPage(Graphics graphics) {
        paintMenuFrame(graphics);
        paintRoundBox(graphics, 44, 41, 176, 208, 16777215);
        drawFrame(graphics, 4, loadImage(2), 101, 46, 0, 20, 49, 13);
        graphics.setColor(3639791);
        graphics.drawLine(54, 76, 210, 76);
        graphics.drawLine(54, 243, 210, 243);
        graphics.setColor(0);
        for (int line = lineScroll; line < linesPerPage + lineScroll; line++) {
            if (line <= lines.length - 1) {
                graphics.drawString(lines[line], 56, 81 + (line - lineScroll) * (fontHeight + 2), 20);
            }
        }
        if (lineScroll > 0) {
            drawFrame(graphics, 0, loadImage(41), 128, 70, 1, 20, 8, 4);
        }
        if (lineScroll + linesPerPage < lines.length) {
            graphics.drawImage(loadImage(41), 128, 223, 20);
        }
        drawFrame(graphics, 1, loadImage(67), 190, 234, 0, 20, 27, 13);
    }

    private void paintItemsPage(Graphics graphics) {
        paintMenuFrame(graphics);
        paintRoundBox(graphics, 44, 41, 176, 208, 16777215);
        drawFrame(graphics, gameMenuCursor, loadImage(39), 101, 46, 0, 20, 61, 60 / gameMenuLabels.length);
        graphics.setColor(14148344);
        graphics.fillRoundRect(54, 71, 156, 110, 5, 5);
        drawFrame(graphics, 0, loadImage(92), 79, 76, 0, 20, 25, 13);
        drawFrame(graphics, 1, loadImage(92), 179, 76, 0, 20, 25, 13);
        Item[] items = activeList.getItems();
        int first = activeList.scrollOffset;
        ItemList list;
        int total = (list = activeList).size;
        int pageSize = activeList.pageSize;
        int cursor = activeList.cursor;
        if (total > 0) {
            int index;
            for (int row = 0; row < pageSize && (index = first + row) < total; row++) {
                int rowY;
                int textY = (rowY = 91 + row * 22) + (22 - fontHeight + 3) / 4;
                if (cursor == index) {
                    graphics.setColor(3639791);
                    graphics.drawRoundRect(60, rowY - 2, 144, fontHeight + 2, 8, 8);
                    graphics.setColor(0);
                    graphics.setClip(44, 191, 240, 2 * fontHeight);
                    // the description of the selected entry scrolls upwards in a two-line window
                    int lineCount = infoLines.length;
                    for (int pass = 0; pass < 2; pass++) {
                        if (pass < lineCount) {
                            for (int line = 0; line < lineCount; line++) {
                                graphics.drawString(infoLines[line], 56,
                                        (41 - scrollOffset) - infoStep + 150 + (line + pass * (lineCount % 2 == 0 ? lineCount : lineCount + 1)) * fontHeight,
                                        20);
                            }
                        }
                    }
                    if (lineCount > 2) {
                        if (infoWait > 20) {
                            infoStep += 5;
                            if (infoStep >= (fontHeight + 2) << 1) {
                                infoStep = (fontHeight + 2) << 1;
                                scrollOffset += infoStep;
                                infoStep = 0;
                                infoWait = 0;
                                if (scrollOffset >= lineCount * (fontHeight + 2)) {
                                    scrollOffset = 0;
                                }
                            }
                        } else {
                            infoWait++;
                        }
                    }
                }
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.drawString(items[index].name, 64, textY, 20);
                graphics.drawString(padNumber((long) items[index].count, 2), 184, textY, 20);
            }
            if (total > pageSize) {
                if (activeList.scrollOffset > 0) {
                    drawFrame(graphics, 0, loadImage(41), 128, 66, 1, 20, 8, 4);
                }
                if (activeList.scrollOffset + activeList.pageSize < activeList.size) {
                    graphics.drawImage(loadImage(41), 128, 183, 20);
                }
            }
        }
        graphics.setColor(3639791);
        graphics.drawLine(54, 191, 210, 191);
        drawFrame(graphics, 0, loadImage(67), 47, 234, 0, 20, 27, 13);
        drawFrame(graphics, 1, loadImage(67), 190, 234, 0, 20, 27, 13);
    }

    private static boolean isOnRoad() {
        int[] values;
        (values = new int[5])[0] = Actor.checkCollision(Actor.hero.posX, Actor.hero.baseY);
        values[1] = Actor.checkCollision(Actor.hero.posX, Actor.hero.baseY);
        values[2] = Actor.checkCollision(Actor.hero.posX, Actor.hero.baseY);
        values[3] = Actor.checkCollision(Actor.hero.posX, Actor.hero.baseY);
        values[4] = Actor.checkCollision(Actor.hero.posX, Actor.hero.baseY);
        if (values[0] == 2 && values[1] == 2 && values[2] == 2 && values[3] == 2 && values[4] == 2) {
            return true;
        }
        return false;
    }

    private void backToItemsPage() {
        enterScene((byte) 27, 2, null);
    }

    private void paintSystemPage(Graphics graphics) {
        paintMenuFrame(graphics);
        paintRoundBox(graphics, 44, 41, 176, 208, 16777215);
        drawFrame(graphics, gameMenuCursor, loadImage(39), 101, 46, 0, 20, 61, 60 / gameMenuLabels.length);
        // Option rows are 30 pixels apart, and the one at systemCursor is filled in the highlight
        // colour.
        for (int i = 0; i < systemOptionCount; i++) {
            graphics.setColor(14148344);
            graphics.fillRoundRect(97, 91 + i * 30, 70, 24, 5, 5);
            if (i == systemCursor) {
                graphics.setColor(16234567);
                graphics.fillRoundRect(97, 91 + i * 30, 70, 24, 5, 5);
            }
            drawFrame(graphics, i, loadImage(2), 107, 96 + i * 30, 0, 20, 49, 13);
        }
        drawFrame(graphics, 0, loadImage(67), 47, 234, 0, 20, 27, 13);
        drawFrame(graphics, 1, loadImage(67), 190, 234, 0, 20, 27, 13);
    }

    /**
     * Five bars share a bottom edge: bar i has y = 131 - 12i and height 20 + 12i, so each ends at
     * 151. The first volumeStars bars are repainted in the highlight colour, and counts above 5 fill
     * all of them.
     */
    private void paintVolumePage(Graphics g) {
        paintMenuFrame(g);
        paintRoundBox(g, 44, 41, 176, 208, 16777215);

        drawFrame(g, 1, loadImage(2), 107, 46, 0, 20, 49, 13);
        for (int i = 0; i < 5; i++) {
            int x = 79 + i * 24;
            int barHeight = 20 + i * 12;
            int y = 131 - i * 12;
            g.setColor(14148344);
            g.fillRoundRect(x, y, 10, barHeight, 8, 8);

            if (i < volumeStars) {
                g.setColor(3639791);
                g.fillRoundRect(x, y, 10, barHeight, 8, 8);
            }
        }

        g.setColor(3639791);
        g.drawLine(54, 170, 210, 170);

        g.drawImage(loadImage(77), 117, 191, 20);
        // With no stars an extra overlay is drawn on top
        if (volumeStars == 0) {
            g.drawImage(loadImage(78), 113, 190, 20);
        }
        drawFrame(g, 1, loadImage(67), 190, 234, 0, 20, 27, 13);
    }

    private static void addGold(long amount) {
        gold = (int) (gold + amount);
        if (gold > maxGold) {
            gold = maxGold;
        }

        if (gold < 0) {
            gold = 0;
        }
    }

    private void goToRest() {
        byte targetMode = (byte) 38;
        int duration = 4;
        int animType = 7;

        restStep = 0;

        restAnim = spawnSprite(animType, 0, false);

        enterScene(targetMode, duration, null);
    }

    /**
     * Opens the category-1 detail view with unlocked items only. The images loaded here are freed
     * by closeCarShop, so the two lists must stay in step.
     */
    private void openCarShop() {
        byte targetMode = (byte) 31;
        int duration = 4;

        // 进入状态
        shopOpen = true;

        // 加载资源
        loadImage(79);
        loadImage(92);
        loadImage(5);
        loadImage(76);

        itemIcons = new Image[4];
        for (int i = 0; i < itemIcons.length; i++) {
            // Icons 63 to 66 fill the four slots; closeCarShop clears the same range.
            itemIcons[i] = loadImage(i + 63);
        }

        stock = new ItemList();
        for (int i = 0; i < itemTable.length; i++) {
            // Every itemTable entry must be non-null here.
            if (itemTable[i].unlocked && itemTable[i].category == 1) {
                stock.add(itemTable[i]);
            }
        }
        selectStock(stock, 1, 20);

        // Only the detail views turn horizontal on; the list view leaves it as it is.
        activeList.horizontal = true;

        enterScene(targetMode, duration, null);
    }

    private void closeCarShop() {
        shopOpen = false;
        cachedImages[79] = null;
        cachedImages[92] = null;
        cachedImages[5] = null;
        cachedImages[76] = null;

        itemIcons = null;

        for (int i = 0; i < 4; i++) {
            cachedImages[i + 63] = null;
        }

        updateTaskStatus();

        enterScene((byte) 10, 2, null);
    }

    private void drawCarShop(Graphics g) {
        paintScene(g);
        paintRoundBox(g, 32, 56, 176, 208, 16777215);
        int currentIndex = activeList.cursor;

        drawDigits(g, loadImage(81),
                new StringBuffer(String.valueOf(currentIndex + 1)).append("/").append(activeList.size).toString(),
                172, 76, 6, 1);

        drawFrame(g, 0, loadImage(79), 96, 66, 0, 20, 47, 15);

        g.setColor(14148344);
        g.fillRoundRect(42, 86, 156, 100, 5, 5);

        drawFrame(g, currentIndex, loadImage(5), 95, 91, 0, 20, 49, 13);

        drawFrame(g, 0, loadImage(92), 47, 91, 0, 20, 25, 13);

        g.drawImage(itemIcons[currentIndex],
                32 + (176 - itemIcons[currentIndex].getWidth() >> 1),
                86 + (100 - itemIcons[currentIndex].getHeight() >> 1), 20);

        g.drawImage(loadImage(40), 52, 136, 20);
        drawFrame(g, 0, loadImage(40), 184, 136, 2, 20, 4, 8);
        drawFrame(g, 2, loadImage(92), 62, 171, 0, 20, 25, 13);

        drawDigits(g, loadImage(81), String.valueOf(activeList.getCurrent().price),
                92, 173, 6, 1);

        g.setColor(0);
        g.setClip(32, 201, 240, 2 * (fontHeight + 2));

        // infoLines and the scroll state fields are shared by drawCarShop, drawHouseShop
        // and drawGoodsShop, so scroll progress carries across these views.
        int lineCount = infoLines.length;

        for (int k = 0; k < 2; k++) {
            if (k < lineCount) {
                for (int j = 0; j < lineCount; j++) {
                    g.drawString(infoLines[j],
                            44,
                            56 - scrollOffset - infoStep + 145 + (j + k * (lineCount % 2 == 0 ? lineCount : lineCount + 1)) * (fontHeight + 2),
                            20);
                }
            }
        }

        // Scrolling starts only past two lines, the height of the clip. After 21 waiting frames,
        // infoStep grows 5 px a frame until it reaches two lines (28 px at fontHeight 12). It is
        // then folded into scrollOffset and the wait restarts.
        if (lineCount > 2) {
            if (infoWait > 20) {
                infoStep += 5;

                if (infoStep >= fontHeight + 2 << 1) {
                    infoStep = fontHeight + 2 << 1;
                    scrollOffset += infoStep;
                    infoStep = 0;
                    infoWait = 0;

                    if (scrollOffset >= lineCount * (fontHeight + 2)) {
                        scrollOffset = 0;
                    }
                }
            } else {
                infoWait++;
            }
        }

        g.setClip(0, 0, 240, 320);

        g.setColor(3639791);
        g.drawLine(42, 196, 198, 196);

        drawFrame(g, 0, loadImage(76), 35, 249, 0, 20, 27, 13);
        drawFrame(g, 1, loadImage(76), 178, 249, 0, 20, 27, 13);
    }

    /**
     * Same as openCarShop for category 2, with strip image 10 and icons 11 to 14;
     * closeHouseShop frees the same set.
     */
    private void openHouseShop() {
        // ID 常量
        byte targetMode = (byte) 33;
        int duration = 4;

        // 进入状态
        shopOpen = true;

        // 加载UI图片资源
        loadImage(79);
        loadImage(92);
        loadImage(10);
        loadImage(76);

        // 加载品类特有资源
        itemIcons= new Image[4];
        for (int i = 0; i < itemIcons.length; i++) {
            itemIcons[i] = loadImage(i + 11);
        }

        stock = new ItemList();
        for (int i = 0; i < itemTable.length; i++) {
            if (itemTable[i].unlocked && itemTable[i].category == 2) {
                stock.add(itemTable[i]);
            }
        }
        selectStock(stock, 1, 20);
        activeList.horizontal = true;
        enterScene(targetMode, duration, null);
    }

    private void closeHouseShop() {
        shopOpen = false;
        cachedImages[79] = null;
        cachedImages[92] = null;
        cachedImages[10] = null;
        cachedImages[76] = null;
        itemIcons = null;
        for (int i = 0; i < 4; i++) {
            cachedImages[i + 11] = null;
        }
        updateTaskStatus();
        enterScene((byte) 10, 2, null);
    }

    /**
     * Same layout and scroll rules as drawCarShop, with title frame 1, name strip image 10 and
     * the category-two icons.
     */
    private void drawHouseShop(Graphics graphics) {
        paintScene(graphics);
        paintRoundBox(graphics, 32, 56, 176, 208, 16777215);
        int index = activeList.cursor;
        drawDigits(graphics, loadImage(81), new StringBuffer(String.valueOf(index + 1)).append("/").append(activeList.size).toString(), 172, 76, 6, 1);
        drawFrame(graphics, 1, loadImage(79), 96, 66, 0, 20, 47, 15);
        graphics.setColor(14148344);
        graphics.fillRoundRect(42, 86, 156, 100, 5, 5);
        drawFrame(graphics, index, loadImage(10), 95, 91, 0, 20, 49, 13);
        drawFrame(graphics, 0, loadImage(92), 47, 91, 0, 20, 25, 13);
        graphics.drawImage(itemIcons[index], 32 + (176 - itemIcons[index].getWidth() >> 1), 86 + (100 - itemIcons[index].getHeight() >> 1), 20);
        graphics.drawImage(loadImage(40), 52, 136, 20);
        drawFrame(graphics, 0, loadImage(40), 184, 136, 2, 20, 4, 8);
        drawFrame(graphics, 2, loadImage(92), 62, 171, 0, 20, 25, 13);
        drawDigits(graphics, loadImage(81), String.valueOf(activeList.getCurrent().price), 92, 173, 6, 1);
        graphics.setColor(0);
        graphics.setClip(32, 201, 240, 2 * (fontHeight + 2));
        int length = infoLines.length;
        for (int pass = 0; pass < 2; pass++) {
            if (pass < length) {
                for (int line = 0; line < length; line++) {
                    graphics.drawString(infoLines[line], 44, 56 - scrollOffset - infoStep + 145 + (line + pass * (length % 2 == 0 ? length : length + 1)) * (fontHeight + 2), 20);
                }
            }
        }
        if (length > 2) {
            if (infoWait > 20) {
                infoStep += 5;
                if (infoStep >= fontHeight + 2 << 1) {
                    infoStep = fontHeight + 2 << 1;
                    scrollOffset += infoStep;
                    infoStep = 0;
                    infoWait = 0;
                    if (scrollOffset >= length * (fontHeight + 2)) {
                        scrollOffset = 0;
                    }
                }
            } else {
                infoWait++;
            }
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(3639791);
        graphics.drawLine(42, 196, 198, 196);
        drawFrame(graphics, 0, loadImage(76), 35, 249, 0, 20, 27, 13);
        drawFrame(graphics, 1, loadImage(76), 178, 249, 0, 20, 27, 13);
    }

    private void openGoodsShop() {
        byte targetMode = 34;
        int duration = 4;

        shopOpen = true;
        loadImage(79);
        loadImage(92);
        loadImage(76);
        loadImage(41);

        stock = new ItemList();
        for (int i = 0; i < itemTable.length; i++) {
            if (itemTable[i].unlocked && itemTable[i].category == 0) {
                stock.add(itemTable[i]);
            }
        }
        selectStock(stock, 4, 20);
        enterScene(targetMode, duration, null);
    }

    private void drawGoodsShop(Graphics graphics) {
        paintScene(graphics);
        paintRoundBox(graphics, 32, 56, 176, 208, 16777215);
        drawFrame(graphics, 2, loadImage(79), 96, 66, 0, 20, 47, 15);
        graphics.setColor(14148344);
        graphics.fillRoundRect(42, 86, 156, 110, 5, 5);
        drawFrame(graphics, 0, loadImage(92), 67, 91, 0, 20, 25, 13);
        drawFrame(graphics, 2, loadImage(92), 132, 91, 0, 20, 25, 13);
        Item[] items = activeList.getItems();
        int offset = activeList.scrollOffset;
        int listSize = activeList.size;
        int visibleCount = activeList.pageSize;
        int cursor = activeList.cursor;
        if (listSize > 0) {
            for (int i = 0; i < visibleCount && offset + i < listSize; i++) {
                int listIndex = offset + i;
                int text_Y = 106 + i * 22 + (22 - fontHeight + 3) / 4;
                if (cursor == listIndex) {
                    int y = 106 + i * 22;

                    graphics.setColor(3639791);
                    graphics.drawRoundRect(48, y, 144, fontHeight + 2, 8, 8);

                    graphics.setColor(0);
                    graphics.setClip(32, 206, 240, 2 * fontHeight);

                    int length = infoLines.length;

                    for (int k = 0; k < 2; k++) {
                        if (k < length) {
                            for (int j = 0; j < length; j++) {
                                graphics.drawString(infoLines[j], 44,
                                        56 - scrollOffset - infoStep + 150 + (j + k * (length % 2 == 0 ? length : length + 1)) * fontHeight,
                                        20);
                            }
                        }
                    }

                    if (length > 2) {
                        if (infoWait > 20) {
                            infoStep += 5;
                            if (infoStep >= fontHeight << 1) {
                                infoStep = fontHeight << 1;
                                scrollOffset += infoStep;
                                infoStep = 0;
                                infoWait = 0;
                                if (scrollOffset >= length * fontHeight) {
                                    scrollOffset = 0;
                                }
                            }
                        } else {
                            infoWait++;
                        }
                    }
                }
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.drawString(items[listIndex].name, 52, text_Y, 20);
                graphics.drawString(padNumber(items[listIndex].price, 1), 132, text_Y, 20);
            }
            if (listSize > visibleCount) {
                if (activeList.scrollOffset > 0) {
                    drawFrame(graphics, 0, loadImage(41), 116, 81, 1, 20, 8, 4);
                }
                if (activeList.scrollOffset + activeList.pageSize < activeList.size) {
                    graphics.drawImage(loadImage(41), 116, 198, 20);
                }
            }
        }

        graphics.setColor(3639791);
        graphics.drawLine(42, 206, 198, 206);
        drawFrame(graphics, 0, loadImage(76), 35, 249, 0, 20, 27, 13);
        drawFrame(graphics, 1, loadImage(76), 178, 249, 0, 20, 27, 13);
    }

    /**
     * Returns to scene 34, the one openGoodsShop opens, but with duration 2.
     */
    private void backToGoodsShop() {
        enterScene((byte) 34, 2, null);
    }

    private void handleBuyCount() {
        if (isKeyPressed(64)) {
            backToGoodsShop();
            return;
        }
        if (isKeyHeld(256)) {
            if (buyCount < 100) buyCount++;
        } else if (isKeyHeld(2048)) {
            if (buyCount > 1) buyCount--;
        } else if (isKeyPressed(160)) {
            Item current = activeList.getCurrent();
            long totalCost = buyCount * current.price;
            if (gold >= totalCost) {
                addGold(-totalCost);
                // One unit per pass, each a copy of the catalog entry, so the catalog's own count
                // never changes.
                for (int i = 0; i < buyCount; i++) {
                    inventory.addById(current.id);
                }
                showCaption("获得 " + current.name + "×" + buyCount);
                backToGoodsShop();
            } else {
                showCaption("金钱不足");
            }
        }
    }

	public final void run() {
		while (!this.stopped) {
			try {
				// 獲取並檢查按鍵狀態
				int keys = inputState;
				// pressedKeys holds the bits that went down since the last pass, and releasedKeys
				// the bits that went up. For example, if heldKeys is 0b0110 and keys is 0b0011,
				// then pressed is 0b0001 and released is 0b0100.
				pressedKeys = keys & ~heldKeys;
				releasedKeys = heldKeys & ~keys;
				heldKeys = keys;
				++pressTimer;
				if (pressedKeys != 0) {
					if (lastPressKey != 0 && pressTimer < 4 && lastPressKey == pressedKeys) {
						doubleTapKey = pressedKeys;
						lastPressKey = 0;
					} else {
						pressTimer = 0;
						doubleTapKey = 0;
						lastPressKey = pressedKeys;
					}
				} else if (doubleTapKey != 0) {
					doubleTapKey = 0;
				}

				// 各個狀態的按鍵處理
				if (this.pauseShown) {
					if (isKeyPressed(64)) {
						this.pauseShown = false;
						playSound(currentSound, -1);
						clearKeys();
					}
				} else if (captionVisible) {
					if (isKeyPressed(144)) {
						clearKeys();
						hideCaption();
					} else if (idleCount++ > 30) {
						hideCaption();
					}
				} else if (confirmingSave) {
					if (isKeyPressed(176)) {
						saveGame();
						confirmingSave = false;
						showCaption("\u4fdd\u5b58\u6210\u529f");
					} else if (isKeyPressed(64)) {
						confirmingSave = false;
					}
				} else if (!hintActive && !inTransition) {
					// Input dispatches on currentMode, not nextMode. currentMode only takes the new scene
					// type when a transition finishes, so a scene gets no input while it is still
					// fading in.
					switch (currentMode) {
					case 2:
						if (isKeyPressed(32)) {
							enterScene((byte) 3, 7, null);
							musicOn = true;
						} else if (isKeyPressed(64)) {
							enterScene((byte) 3, 7, null);
							musicOn = false;
						}
						break;
					case 3: {
						// Mode 3 ignores the advance key until introStep reaches 16.
						if (introStep >= 16) {
							if (isKeyPressed(160)) {
								enterScene((byte) 40, 6, null);
							}
						}
					}
					break;
					case 5:
					case 6:
						if (isKeyPressed(64)) {
							if (menuShown) {
								enterScene((byte) 28, 2, null);
							} else {
								enterScene((byte) 40, 2, null);
							}
						}
						break;
					case 10: {
						if (!trackPlaying && !scriptRunning) {
							if (isKeyPressed(64)) {
								pauseShown = true;
								stopSound(currentSound, false);
								clearKeys();
							} else if (!scriptRunning) {
								if (isKeyPressed(32)) {
									enterScene((byte) 24, 4, null);
									clearKeys();
								} else {
									if (isKeyPressed(65536)) {
										// Look for a car among the owned items
										boolean hasCar = false;
										int count = inventory.size;
										for (int idx = 0; idx < count; idx++) {
											if (inventory.getItems()[idx].category == 1) {
												hasCar = true;
												break;
											}
										}
										if (hasCar) {
											if (isOnRoad()) {
												toggleCar();
											} else {
												showCaption("\u6b64\u5904\u65e0\u6cd5\u4f7f\u7528");
											}
										} else {
											showCaption("\u6ca1\u6709\u6c7d\u8f66");
										}
									}
								}
							}
						}
					}
					break;
					case 13:
						if (hintDone) {
							enterScene((byte) 3, 7, null);
						}
						break;
					case 14:
						if (isKeyPressed(176) && modeTimer > 100) {
							enterScene((byte) 4, 7, null);
						}
						break;
					case 23: {
						if (isKeyPressed(176)) {
							choiceItems = null;
							choiceTitle = null;
							choosing = false;
							enterScene((byte) 10, 2, null);
						} else if (isKeyPressed(260)) {
							choiceIndex--;
							if (choiceIndex < 0) {
								choiceIndex = choiceCount - 1;
							}
						} else if (isKeyPressed(2056)) {
							choiceIndex++;
							if (choiceIndex > choiceCount - 1) {
								choiceIndex = 0;
							}
						}
						break;
					}
					case 24: {
						if (isKeyPressed(256)) {
							gameMenuCursor--;
							if (gameMenuCursor < 0) {
								gameMenuCursor = gameMenuLabels.length - 1;
							}
						} else if (isKeyPressed(2048)) {
							gameMenuCursor++;
							if (gameMenuCursor > gameMenuLabels.length - 1) {
								gameMenuCursor = 0;
							}
						} else if (isKeyPressed(160)) {
							switch (gameMenuCursor) {
							case 0:
								partnerCursor = 0;
								enterScene((byte) 25, 4, null);
								break;
							case 1:
								questPartnerCursor = 0;
								entries = filterQuests(((SaveSlot) unlockedPartners.elementAt(questPartnerCursor)).partnerId);
								selectedRow = scrollTop = 0;
								enterScene((byte) 26, 4, null);
								break;
							case 2:
								selectStock(inventory.filterByCategories(new int[] { 0, 1, 2 }), 4, 25);
								enterScene((byte) 27, 4, null);
								break;
							case 3:
								systemCursor = 0;
								enterScene((byte) 28, 4, null);
								break;
							}
						} else if (isKeyPressed(64)) {
							enterScene((byte) 10, 2, null);
						}
					}
					break;
					case 25: {
						if (isKeyPressed(64)) {
							enterScene((byte) 24, 2, null);
						} else if (isKeyPressed(512)) {
							if (--partnerCursor < 0) {
								partnerCursor = unlockedPartners.size() - 1;
							}
						} else if (isKeyPressed(1024)) {
							if (++partnerCursor > unlockedPartners.size() - 1) {
								partnerCursor = 0;
							}
						}
					}
					break;
					case 26: {
						if (isKeyPressed(64)) {
							enterScene((byte) 24, 2, null);
						} else if (isKeyPressed(160)) {
							// Only entries that have started open the detail view. The text is
							// wrapped to 166 pixels with '^' passed as the separator, and reading
							// starts at the top.
							if (entries[selectedRow].started) {
								lines = wrapText(entries[selectedRow].text, font, 166, '^');
								lineScroll = 0;
								enterScene((byte) 30, 4, null);
							}
						} else if (isKeyPressed(512)) {
							if (--questPartnerCursor < 0) {
								questPartnerCursor = unlockedPartners.size() - 1;
							}
							// Changing the partner reloads entries filtered by that partner's partnerId, from
							// its first row.
							entries = filterQuests(((SaveSlot) unlockedPartners.elementAt(questPartnerCursor)).partnerId);
							selectedRow = scrollTop = 0;
						} else if (isKeyPressed(1024)) {
							if (++questPartnerCursor > unlockedPartners.size() - 1) {
								questPartnerCursor = 0;
							}
							entries = filterQuests(((SaveSlot) unlockedPartners.elementAt(questPartnerCursor)).partnerId);
							selectedRow = scrollTop = 0;
						} else if (isKeyPressed(256)) {
							if (entries != null) {
								if (selectedRow > 0) {
									--selectedRow;
									if (selectedRow < scrollTop) {
										--scrollTop;
									}
								} else {
									selectedRow = entries.length - 1;
									if (entries.length > visibleRows) {
										scrollTop = entries.length - visibleRows;
									}
								}
							}
						} else if (isKeyPressed(2048)) {
							if (entries != null) {
								if (selectedRow < entries.length - 1) {
									++selectedRow;
									if (selectedRow > scrollTop + visibleRows - 1) {
										++scrollTop;
									}
								} else {
									selectedRow = 0;
									scrollTop = 0;
								}
							}
						}
					}
					break;
					case 27:
						if (isKeyPressed(64)) {
							enterScene((byte) 24, 2, null);
						} else {
							if (activeList.isEmpty()) {
								break;
							}
							if (!activeList.handleNavigation()) {
								if (isKeyPressed(160)) {
									Item item = activeList.getCurrent();
									if (item.isGift) {
										partnerCursor = 0;
										enterScene((byte) 32, 4, null);
									} else {
										switch (item.category) {
										case 2:
											showCaption("\u65e0\u6cd5\u4f7f\u7528");
											break;
										case 1:
											if (isOnRoad()) {
												if (item.name.equals("\u5fae\u578b\u8f7f\u8f66")) {
													carType = 0;
												} else if (item.name.equals("\u9876\u7ea7\u8dd1\u8f66")) {
													carType = 2;
												} else if (item.name.equals("\u8d8a\u91ce\u8f66")) {
													carType = 3;
												} else if (item.name.equals("\u5b9d\u9a6c\u8f7f\u8f66")) {
													carType = 1;
												}

												loadCarImage(carType);
												if (!driving) {
													toggleCar();
												}
											} else {
												showCaption("\u6b64\u5904\u65e0\u6cd5\u4f7f\u7528");
											}
											break;
										case 0:
											switch (item.attrIndex) {
											case 1:
											case 2:
											case 3:
											case 4:
												attrValues[item.attrIndex + 4] += item.amount;
												showCaption(attrNames[item.attrIndex] + "\u503c"
														+ (item.amount > 0 ? "\u589e\u52a0" : "\u51cf\u5c11") + Math.abs(item.amount));
												inventory.remove(item);
												selectStock(inventory.filterByCategories(new int[] { 0, 1, 2 }), 4, 25);
											}
										}
									}
								}
							} else {
								loadItemInfo();
							}
						}
						break;
					case 28:
						if (isKeyPressed(64)) {
							enterScene((byte) 24, 2, null);
						} else if (isKeyPressed(256)) {
							if (--systemCursor < 0) {
								systemCursor = systemOptionCount - 1;
							}
						} else if (isKeyPressed(2048)) {
							if (++systemCursor > systemOptionCount - 1) {
								systemCursor = 0;
							}
						} else if (isKeyPressed(160)) {
							switch (systemCursor) {
							case 0:
								// Loading requires a save record. currentMode is forced to 10 before
								// the transition so input is dispatched as mode 10 straight away.
								if (!hasSaveRecord()) {
									showCaption("\u6ca1\u6709\u5b58\u6863");
								} else {
									loadPending = true;
									clearImageCache();
									currentMode = 10;
									enterScene((byte) 10, 7, null);
								}
								break;
							case 1:
								if (!musicOn) {
									volumeStars = 0;
								}
								enterScene((byte) 29, 4, null);
								break;
							case 2:
								enterScene((byte) 6, 4, null);
								break;
							case 3:
								enterScene((byte) 48, 4, null);
								break;
							}
						}
						break;
					case 29:
						if (isKeyPressed(64)) {
							enterScene((byte) 28, 2, null);
						} else if (isKeyPressed(512)) {
							// volumeStars stays in 0 to 5. Reaching 0 turns music off and stops the
							// sound without touching the volume.
							if (--volumeStars <= 0) {
								volumeStars = 0;
								musicOn = false;
								stopSound(currentSound, false);
							} else {
								if (musicPlayers == null) {
									playSound(currentSound, currentLoopCount);
								}

								if (musicPlayers[currentSound] != null) {
									VolumeControl volumeControl = (VolumeControl) ((Controllable) musicPlayers[currentSound])
											.getControl("VolumeControl");
									// Volume is volumeStars * 20, which covers VolumeControl's 0 to
									// 100 scale. For example, 3 stars gives level 60.
									volumeControl.setLevel(volumeStars * 20);
								}
							}
						} else if (isKeyPressed(1024)) {
							if (++volumeStars >= 5) {
								volumeStars = 5;
							}

							if (volumeStars > 0) {
								musicOn = true;
								if (musicPlayers == null) {
									playSound(currentSound, currentLoopCount);
								}

								if (musicPlayers[currentSound] != null) {
									VolumeControl volumeControl = (VolumeControl) ((Controllable) musicPlayers[currentSound])
											.getControl("VolumeControl");
									volumeControl.setLevel(volumeStars * 20);
								}

								playSound(currentSound, currentLoopCount);
							}
						}
						break;
					case 30:
						if (isKeyPressed(64)) {
							enterScene((byte) 26, 2, null);
						} else if (isKeyPressed(256) || isKeyHeld(256)) {
							if (lines.length >= linesPerPage && lineScroll > 0) {
								--lineScroll;
							}
						} else if ((isKeyPressed(2048) || isKeyHeld(2048)) && lines.length >= linesPerPage
								&& lineScroll + linesPerPage < lines.length) {
							++lineScroll;
						}
						break;
					case 31:
						if (isKeyPressed(64)) {
							closeCarShop();
						} else {
							if (activeList.isEmpty()) {
								break;
							}
							if (!activeList.handleNavigation()) {

								if (isKeyPressed(160)) {
									Item item = activeList.getCurrent();
									if (inventory.findById(item.id) == null) {
										if (gold >= item.price) {
											addGold(-item.price);
											purchaseGoods(item.id, true);
										} else {
											showCaption("\u91d1\u94b1\u4e0d\u8db3");
										}
									} else {
										showCaption("\u5df2\u7ecf\u62e5\u6709\u8be5\u7269\u54c1");
									}
								}
							} else {
								loadItemInfo();
							}
						}
						break;
					case 32:
						if (isKeyPressed(64)) {
							backToItemsPage();
						} else if (isKeyPressed(512)) {
							if (--partnerCursor < 0) {
								partnerCursor = unlockedPartners.size() - 1;
							}
						} else if (isKeyPressed(1024)) {
							if (++partnerCursor > unlockedPartners.size() - 1) {
								partnerCursor = 0;
							}
						} else if (isKeyPressed(160)) {
							SaveSlot slot = (SaveSlot) unlockedPartners.elementAt(partnerCursor);
							byte amount = activeList.getCurrent().amount;
							// Confirming adds the current item's amount to attrValues[9 + partnerId]
							// and uses up the item. The window is reset before the caption is
							// shown.
							attrValues[9 + slot.partnerId] += amount;
							inventory.remove(activeList.getCurrent());
							selectStock(inventory.filterByCategories(new int[] { 0, 1, 2 }), 4, 25);
							backToItemsPage();
							showCaption(slot.partnerName + "\u597d\u611f\u5ea6\u589e\u52a0" + amount);
						}
						break;
					case 33:
						if (isKeyPressed(64)) {
							closeHouseShop();
						} else {
							if (activeList.isEmpty()) {
								break;
							}
							if (!activeList.handleNavigation()) {
								if (isKeyPressed(160)) {
									Item item = activeList.getCurrent();
									if (inventory.findById(item.id) == null) {
										if (gold >= item.price) {
											addGold(-item.price);
											purchaseGoods(item.id, true);
										} else {
											showCaption("\u91d1\u94b1\u4e0d\u8db3");
										}
									} else {
										showCaption("\u5df2\u7ecf\u62e5\u6709\u8be5\u7269\u54c1");
									}
								}
							} else {
								loadItemInfo();
							}
						}
						break;
					case 34:
						if (isKeyPressed(64)) {
							shopOpen = false;
							cachedImages[0x4f] = null;
							cachedImages[0x5c] = null;
							cachedImages[0x4c] = null;
							cachedImages[0x29] = null;
							updateTaskStatus();
							enterScene((byte) 10, 2, null);
						} else if (!activeList.isEmpty()) {
							if (!activeList.handleNavigation()) {
								if (isKeyPressed(160)) {
									buyCount = 1;
									enterScene((byte) 36, 4, null);
								}
							} else {
								loadItemInfo();
							}
						}
						break;
					case 36:
						handleBuyCount();
						break;
					case 40: {
						if (isKeyPressed(512)) {
							if (mainMenuCursor > 0) {
								--mainMenuCursor;
							} else {
								mainMenuCursor = mainMenuCount - 1;
							}
						} else if (isKeyPressed(1024)) {
							if (mainMenuCursor < mainMenuCount - 1) {
								++mainMenuCursor;
							} else {
								mainMenuCursor = 0;
							}
						} else if (isKeyPressed(160)) {
							switch (mainMenuCursor) {
							case 1:
								startedFromMenu = true;
								if (hasSaveRecord()) {
									loadPending = true;
									enterScene((byte) 10, 7, null);
								} else {
									new NameInputForm(this, "");
								}
								break;
							case 0:
								startedFromMenu = true;
								new NameInputForm(this, "");
								break;
							case 2:
								// Setting stopped ends the loop at its next check. The exit
								// code after the loop then runs.
								stopped = true;
								exitRequested = true;
								break;
							case 3:
								musicOn = !musicOn;
								if (musicOn) {
									if (currentSound == -1) {
										currentSound = 0;
									}

									stopSound(currentSound, false);
									playSound(0, currentLoopCount);
									if (musicPlayers[currentSound] != null) {
										VolumeControl volume = (VolumeControl) ((Controllable) musicPlayers[currentSound])
												.getControl("VolumeControl");
										volumeStars = 3;
										volume.setLevel(volumeStars * 20);
									}
								} else {
									stopSound(currentSound, false);
								}
								break;
							case 4:
								enterScene((byte) 6, 4, null);
								break;
							case 5:
								enterScene((byte) 5, 4, null);
								break;
							case 6:
								enterScene((byte) 46, 4, null);
								break;
							}
						}
					}
					break;
					case 45: {
						if (isKeyPressed(160)) {
							stopped = true;
							exitRequested = true;
						} else if (isKeyPressed(64)) {
							enterScene((byte) 40, 7, null);
						}
					}
					break;
					case 46: {
						if (isKeyPressed(160)) {
							enterScene((byte) 47, 6, null);
						} else if (isKeyPressed(64)) {
							enterScene((byte) 40, 2, null);
						}
					}
					break;
					case 47:
						if (isKeyPressed(160)) {
							exitRequested = true;
							stopped = true;
						} else if (isKeyPressed(64)) {
							exitRequested = false;
							stopped = true;
						}
						break;
					case 48: {
						if (isKeyPressed(160)) {
							menuShown = false;
							clearImageCache();
							unloadLevel();
							stopSound(currentSound, false);
							playSound(0, -1);
							enterScene((byte) 3, 7, null);
						} else if (isKeyPressed(64)) {
							enterScene((byte) 28, 6, null);
						}
					}
					break;
					case 50:
						if (phase == 0 && gridActive) {
							if (isKeyPressed(256)) {
								if (cursor >= columns) {
									cursor -= columns;
								}
							} else if (isKeyPressed(512)) {
								if (cursor % columns > 0) {
									--cursor;
								}
							} else if (isKeyPressed(1024)) {
								if (cursor % columns < columns - 1) {
									++cursor;
								}
							} else if (isKeyPressed(2048)) {
								if (cursor / columns < gridRows - 1) {
									cursor += columns;
								}
							} else if (isKeyPressed(128) && cards[cursor].getAnimId() <= 5) {
								gridActive = false;
								flippedIndexes[flippedCount] = cursor;
								cards[cursor].switchAnimation(cards[cursor].getAnimId() + 6, true);
							}
						}
						break;
					case 51:
						if (phase == 0) {
							if (isKeyHeld(512)) {
								if (catcher.getAnimId() != 12) {
									catcher.switchAnimation(12, true);
								}

								// posX moves 4 pixels per pass and is clamped to the range 10 to
								// 230.
								catcher.posX -= 4;
								if (catcher.posX < 10) {
									catcher.posX = 10;
								}
							} else if (isKeyHeld(1024)) {
								if (catcher.getAnimId() != 13) {
									catcher.switchAnimation(13, true);
								}

								catcher.posX += 4;
								if (catcher.posX > 230) {
									catcher.posX = 230;
								}
							}
						}
						break;
					case 52:
						if (phase == 0) {
							int flowerType;
							// Each of the nine flower slots has its own key mask. A slot scores
							// only while framesLeft > 0 and flower is set. State 3 adds 2, any other odd
							// state takes 1 without going below 0, and other even states leave the
							// score unchanged.
							if (isKeyPressed(4096)) {
								if (flowerCells[0].framesLeft > 0 && flowerCells[0].flower != null) {
									flowerType = (flowerCells[0].flower).getAnimId();
									if (flowerType == 3) {
										flowerCells[0].effect = spawnSprite(8, 0, false);
										score += 2;
									} else if (flowerType % 2 == 1) {
										flowerCells[0].effect = spawnSprite(9, 0, false);
										--score;
										if (score < 0) {
											score = 0;
										}
									}

									// Clearing framesLeft and flower after a hit means the same flower
									// cannot score twice.
									flowerCells[0].framesLeft = -1;
									flowerCells[0].flower = null;
								}
							} else if (isKeyPressed(256)) {
								if (flowerCells[1].framesLeft > 0 && flowerCells[1].flower != null) {
									flowerType = (flowerCells[1].flower).getAnimId();
									if (flowerType == 3) {
										flowerCells[1].effect = spawnSprite(8, 0, false);
										score += 2;
									} else if (flowerType % 2 == 1) {
										flowerCells[1].effect = spawnSprite(9, 0, false);
										--score;
										if (score < 0) {
											score = 0;
										}
									}

									flowerCells[1].framesLeft = -1;
									flowerCells[1].flower = null;
								}
							} else if (isKeyPressed(8192)) {
								if (flowerCells[2].framesLeft > 0 && flowerCells[2].flower != null) {
									flowerType = (flowerCells[2].flower).getAnimId();
									if (flowerType == 3) {
										flowerCells[2].effect = spawnSprite(8, 0, false);
										score += 2;
									} else if (flowerType % 2 == 1) {
										flowerCells[2].effect = spawnSprite(9, 0, false);
										--score;
										if (score < 0) {
											score = 0;
										}
									}

									flowerCells[2].framesLeft = -1;
									flowerCells[2].flower = null;
								}
							} else if (isKeyPressed(512)) {
								if (flowerCells[3].framesLeft > 0 && flowerCells[3].flower != null) {
									flowerType = (flowerCells[3].flower).getAnimId();
									if (flowerType == 3) {
										flowerCells[3].effect = spawnSprite(8, 0, false);
										score += 2;
									} else if (flowerType % 2 == 1) {
										flowerCells[3].effect = spawnSprite(9, 0, false);
										--score;
										if (score < 0) {
											score = 0;
										}
									}

									flowerCells[3].framesLeft = -1;
									flowerCells[3].flower = null;
								}
							} else if (isKeyPressed(128)) {
								if (flowerCells[4].framesLeft > 0 && flowerCells[4].flower != null) {
									flowerType = (flowerCells[4].flower).getAnimId();
									if (flowerType == 3) {
										flowerCells[4].effect = spawnSprite(8, 0, false);
										score += 2;
									} else if (flowerType % 2 == 1) {
										flowerCells[4].effect = spawnSprite(9, 0, false);
										--score;
										if (score < 0) {
											score = 0;
										}
									}

									flowerCells[4].framesLeft = -1;
									flowerCells[4].flower = null;
								}
							} else if (isKeyPressed(1024)) {
								if (flowerCells[5].framesLeft > 0 && flowerCells[5].flower != null) {
									flowerType = (flowerCells[5].flower).getAnimId();
									if (flowerType == 3) {
										flowerCells[5].effect = spawnSprite(8, 0, false);
										score += 2;
									} else if (flowerType % 2 == 1) {
										flowerCells[5].effect = spawnSprite(9, 0, false);
										--score;
										if (score < 0) {
											score = 0;
										}
									}

									flowerCells[5].framesLeft = -1;
									flowerCells[5].flower = null;
								}
							} else if (isKeyPressed(16384)) {
								if (flowerCells[6].framesLeft > 0 && flowerCells[6].flower != null) {
									flowerType = (flowerCells[6].flower).getAnimId();
									if (flowerType == 3) {
										flowerCells[6].effect = spawnSprite(8, 0, false);
										score += 2;
									} else if (flowerType % 2 == 1) {
										flowerCells[6].effect = spawnSprite(9, 0, false);
										--score;
										if (score < 0) {
											score = 0;
										}
									}

									flowerCells[6].framesLeft = -1;
									flowerCells[6].flower = null;
								}
							} else if (isKeyPressed(2048)) {
								if (flowerCells[7].framesLeft > 0 && flowerCells[7].flower != null) {
									flowerType = (flowerCells[7].flower).getAnimId();
									if (flowerType == 3) {
										flowerCells[7].effect = spawnSprite(8, 0, false);
										score += 2;
									} else if (flowerType % 2 == 1) {
										flowerCells[7].effect = spawnSprite(9, 0, false);
										--score;
										if (score < 0) {
											score = 0;
										}
									}

									flowerCells[7].framesLeft = -1;
									flowerCells[7].flower = null;
								}
							} else if (isKeyPressed(32768)) {
								if (flowerCells[8].framesLeft > 0 && flowerCells[8].flower != null) {
									flowerType = (flowerCells[8].flower).getAnimId();
									if (flowerType == 3) {
										flowerCells[8].effect = spawnSprite(8, 0, false);
										score += 2;
									} else if (flowerType % 2 == 1) {
										flowerCells[8].effect = spawnSprite(9, 0, false);
										--score;
										if (score < 0) {
											score = 0;
										}
									}

									flowerCells[8].framesLeft = -1;
									flowerCells[8].flower = null;
								}
							}
						}
						break;
					}
				}
				System.currentTimeMillis();
				// Scene transition: release the old scene's resources once, then switch when the fade is done
				if (inTransition) {
					// transitionStarted makes this block run once per transition. Sending the outgoing mode's
					// resources to the release block, calling setUpMode and forcing the frame
					// counter each happen only once, not on every pass.
					if (!transitionStarted) {
						// Bit 2 of sceneFlags releases what the outgoing mode held. The choice is
						// keyed on leavingMode, not on the incoming nextMode.
						if ((sceneFlags & 2) != 0) {
							switch (leavingMode) {
							case 3:
								cachedImages[89] = null;
								cachedImages[90] = null;
								cachedImages[91] = null;
								break;
							case 5:
							case 6:
								clearText();
								break;
							case 10:
								unloadLevel();
								break;
							case 14:
								clearText();
								break;
							case 18:
								cachedImages[0x09] = null;
								cachedImages[0x2a] = null;
								cachedImages[0x3c] = null;
								cachedImages[0x11] = null;
								cachedImages[0x4b] = null;
								break;
							case 24:
								clearImageCache();
								break;
							case 40:
								cachedImages[57] = null;
								cachedImages[28] = null;
								break;
							case 45:
							case 46:
							case 47:
							case 48:
								cachedImages[46] = null;
								exitLines = null;
								break;
							case 50:
								minigameDone = true;
								cachedImages[25] = null;
								for (int I = 18; I <= 24; ++I) {
									cachedImages[I] = null;
								}

								cards = null;
								unloadAnimation(4);
								break;
							case 51:
								minigameDone = true;
								cachedImages[0x1b] = null;
								for (int I = 0x13; I <= 0x18; ++I) {
									cachedImages[I] = null;
								}

								fallingItems.removeAllElements();
								effects.removeAllElements();
								catcher = null;
								unloadAnimation(21);
								unloadAnimation(8);
								catcher = null;
								break;
							case 52:
								minigameDone = true;
								cachedImages[0x1a] = null;
								for (int I = 0x13; I <= 0x17; ++I) {
									cachedImages[I] = null;
								}

								flowerCells = null;
								unloadAnimation(20);
								unloadAnimation(8);
								unloadAnimation(9);
							}

							System.gc();
						}

						// Bit 4 of sceneFlags runs setUpMode for the incoming scene type.
						if ((sceneFlags & 4) != 0) {
							setUpMode(nextMode);
						}

						if (!this.animated) {
							this.frameCounter = 258;
						}

						transitionStarted = true;
					}

					// The condition groups as (transitionStarted && frameCounter >= 260) || !animated. A
					// non-animated transition therefore completes on the same pass, while an
					// animated one waits for frameCounter to reach 260.
					if ((transitionStarted) && this.frameCounter >= 260 || !this.animated) {
						inTransition = false;
						clearKeys();
						// Handing currentMode the new scene type here is what switches input over to
						// the new scene.
						currentMode = nextMode;
						fadeTick = -1;
						fadeLevel = 0;
						fadingOut = true;
						fadeDone = false;
						loadingTip = null;
						cachedImages[94] = null;
						loadingActor = null;
						if ((sceneFlags & 0x10) != 0) {
							playSound(currentSound, currentLoopCount);
						}
					}
				} else {
					repaint();
					serviceRepaints();
					delay(50);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		stopSound(currentSound, true);
		Main.canvas = null;
		if (exitRequested) {
			try {
				Main.midlet.platformRequest("http://portal.example/go/more");
			} catch (Exception e) {
				;
			}
		}

		main.notifyDestroyed();
	}

    private static void delay(int ms)
    {
        long start = System.currentTimeMillis();
        while (true)
        {
            Thread.yield();
            if (System.currentTimeMillis() - start < ms)
            {
                continue;
            }
            break;
        }
    }

    public static void startScript(int script, int index)
    {
        scriptRunning = true;
        scriptId = script;
        scriptStep = 0;
        firstStep = true;
        scriptActorId = index;
    }

    private static void stopScript()
    {
        scriptRunning = false;
        scriptStep = -1;
        scriptId = -1;
        firstStep = false;
        scriptActorId = -1;
    }

    /**
     * Runs the current command once per call; an idle script is skipped, so scripts[scriptId] is
     * only read while scriptRunning is set.
     */
    public static void runScript()
    {
        if (!scriptRunning)
        {
            return;
        }
        execute(scripts[scriptId][scriptStep]);
    }

    private static void execute(short[] cmd)
    {
        // Commands above 4 are held back while the caption is on screen
        if (cmd[0] > 4 && captionVisible)
        {
            return;
        }
        short v;
        switch (cmd[0])
        {
            case -1:
                nextCommand();
                break;

            case 0:
                short idx = cmd[1];
                short lhs = cmd[2];
                switch (cmd[3])
                {
                    case 0:
                        attrValues[idx] = calc(attrValues[idx], lhs, cmd[4]);
                        break;

                    case 1:
                        attrValues[idx] = calc(attrValues[idx], lhs, attrValues[cmd[5]]);
                        break;
                }

                nextCommand();
                break;

            case 1:
                boolean res = false;
                v = cmd[1];
                int cmp = cmd[2];
                switch (cmd[3])
                {
                    case 0:
                        res = compare(attrValues[v], cmp, cmd[4]);
                        break;

                    case 1:
                        res = compare(attrValues[v], cmp, attrValues[cmd[5]]);
                        break;
                }

                if (res)
                {
                    nextCommand();
                }
                else
                {
                    scriptStep = cmd[cmd.length - 1];
                    nextCommand();
                }
                break;

            case 2:
                scriptStep = cmd[1];
                nextCommand();
                break;

            case 3:
                nextCommand();
                break;

            case 4:
                Actor sp = findSpriteById(scriptActorId);
                // There is no nextCommand here, so the script stays on this command and
                // re-activates the same actor on every runScript call until another path moves
                // scriptStep.
                sp.activate(cmd[1]);
                break;

            case 5:
                short mode = cmd[5];
                if (firstStep)
                {
                    switch (mode)
                    {
                        case 0:
                            showDialog(readStringResource(cmd[1]), readStringResource(cmd[2]), cmd[3], cmd[4]);
                            break;

                        case 1:
                            showCaption(readStringResource(cmd[2]));
                            break;

                        case 2:
                            String text = readStringResource(cmd[2]);
                            if (!playerName.equals("秦奋"))
                            {
                                text = replaceText(text, "秦奋", playerName);
                            }
                            if (!nickname.equals("小奋奋"))
                            {
                                text = replaceText(text, "小奋奋", nickname);
                            }
                            pageLines = wrapText(text, font, 214, '^');
                            // Centres the text block vertically on the 320-pixel screen. With
                            // fontHeight 16 and 3 lines, each line takes 18 pixels, the block is
                            // 54, and pageY is (320 - 54) >> 1 = 133.
                            pageY = (320 - pageLines.length * (fontHeight + 2)) >> 1;
                            pageHeight = pageLines.length * (fontHeight + 2);
                            pageLineCount = pageLines.length;
                            pageReveal = 0;
                            pageShown = true;
                            pageDone = false;
                            clearKeys();
                            break;

                        default:
                            break;
                    }
                    firstStep = false;
                    break;
                }
                switch (mode)
                {
                    case 0:
                        if (advanceRequested)
                        {
                            closeDialog();
                            nextCommand();
                        }
                        break;

                    case 1:
                        if (captionDone)
                        {
                            nextCommand();
                        }
                        break;

                    case 2:
                        if (pageDone)
                        {
                            pageShown = false;
                            pageDone = true;
                            pageReveal = 0;
                            pageLines = null;
                            pageY = 0;
                            nextCommand();
                        }
                        break;

                    default:
                        break;
                }

                break;

            case 6:
                if (isKeyPressed(1 << cmd[1]))
                {
                    nextCommand();
                }
                break;

            case 7:
                if (firstStep)
                {
                    v = cmd[1];
                    blackout = false;
                    fadeTick = v;
                    fadeLevel = 10;
                    if (v % 2 == 1)
                    {
                        fadeLevel = 0;
                    }
                    fadingOut = true;
                    fadeDone = false;
                    firstStep = false;
                }
                else if (fadeDone)
                {
                    nextCommand();
                }
                break;

            case 8:
                if (firstStep)
                {
                    setFollowTarget(findSpriteById(cmd[1]), cmd[2] == 1);
                    firstStep = false;
                }
                else if (cameraLocked)
                {
                    nextCommand();
                }
                break;

            case 9:
                short kind = cmd[1];
                if (firstStep)
                {
                    switch (kind)
                    {
                        case 0:
                            short flashFrames = cmd[2];
                            flashing = true;
                            flashDone = false;
                            flashStep = 0;
                            flashLength = flashFrames;
                            break;

                        case 1:
                            short shakeFrames = cmd[2];
                            shaking = true;
                            shakeDone = false;
                            shakeStep = 0;
                            shakeLength = shakeFrames;
                            break;

                        default:
                            break;
                    }
                    firstStep = false;
                    break;
                }
                switch (kind)
                {
                    case 0:
                        if (flashDone)
                        {
                            flashing = false;
                            flashDone = true;
                            flashStep = -1;
                            flashLength = -1;
                            nextCommand();
                        }
                        break;

                    case 1:
                        if (shakeDone)
                        {
                            shaking = false;
                            shakeDone = true;
                            shakeStep = -1;
                            shakeLength = -1;
                            nextCommand();
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 10:
                short id = cmd[1];
                short goalType = cmd[2];
                short goal = cmd[3];

                if (!allQuests[id].started && !allQuests[id].done)
                {
                    allQuests[id].started = true;
                    allQuests[id].done = false;
                    allQuests[id].goalType = (byte)goalType;
                    allQuests[id].goal = (byte)goal;
                    if (goalType == 0)
                    {
                        updateTaskStatus();
                    }
                }
                nextCommand();
                break;

            case 11:
                id = cmd[1];
                if (allQuests[id].started && !allQuests[id].done)
                {
                    allQuests[id].done = true;
                }
                nextCommand();
                break;

            case 12:
                if (purchaseGoods(cmd[1], true))
                {
                    updateTaskStatus();
                    nextCommand();
                }
                break;

            case 13:
                if (inventory.remove(inventory.findById(cmd[1])))
                {
                    nextCommand();
                }
                break;

            case 14:
                nextCommand();
                enterLevel(cmd[1], cmd[2], cmd[3]);
                break;

            case 15:
                id = cmd[1];
                if (cmd[2] == 0)
                {
                    stopSound(currentSound, false);
                    playSound(id, -1);
                }
                else
                {
                    stopSound(currentSound, false);
                }
                nextCommand();
                break;

            case 16:
                curActor = findSpriteById(cmd[1]);
                curActor.setFlag(8, cmd[2] != 0);
                curActor.setFlag(16, cmd[3] == 0);
                nextCommand();
                break;

            case 17:
                if (firstStep)
                {
                    showHint(cmd[1], cmd[2] == 0, readStringResource(cmd[3]));
                    firstStep = false;
                }
                else if (hintDone)
                {
                    nextCommand();
                }
                break;

            case 18:
                if (firstStep)
                {
                    curActor = findSpriteById(cmd[1]);
                    curActor.switchAnimation(cmd[2], true);
                    firstStep = false;
                    break;
                }
                if (curActor != null)
                {
                    if (curActor.isFinished())
                    {
                        nextCommand();
                    }
                }
                else
                {
                    nextCommand();
                }
                break;

            case 19:
                if (firstStep)
                {
                    int gold = cmd[2];
                    if (gold < 0)
                    {
                        gold = 50000;
                    }
                    if (cmd[1] == 0)
                    {
                        addGold(gold);
                    }
                    else
                    {
                        addGold(-gold);
                    }
                    showCaption((cmd[1] == 0 ? "增加" : "减少") + "金钱" + gold);
                    firstStep = false;
                }
                else if (captionDone)
                {
                    nextCommand();
                }
                break;

            case 21:
                if (firstStep)
                {
                    walker = findSpriteById(cmd[1]);
                    targetX = cmd[2];
                    targetY = cmd[3];
                    scriptedWalk = true;
                    turnPending = true;
                    firstStep = false;
                }
                else
                {
                    int deltaX = Math.abs(walker.posX - targetX);
                    int deltaY = Math.abs(walker.posY - targetY);
                    if (turnPending)
                    {
                        if (deltaX > deltaY)
                        {
                            if (walker.posX > targetX)
                            {
                                if (walker.getAnimId() != 6)
                                {
                                    walker.inputDir = Actor.DIR_LEFT;
                                }
                            }
                            else
                            {
                                if (walker.posX < targetX)
                                {
                                    if (walker.getAnimId() != 7)
                                    {
                                        walker.inputDir = Actor.DIR_RIGHT;
                                    }
                                }
                            }
                        }
                        else
                        {
                            if (walker.posY > targetY)
                            {
                                if (walker.getAnimId() != 4)
                                {
                                    walker.inputDir = Actor.DIR_UP;
                                }
                            }
                            else
                            {
                                if (walker.posY < targetY)
                                {
                                    if (walker.getAnimId() != 5)
                                    {
                                        walker.inputDir = Actor.DIR_DOWN;
                                    }
                                }
                            }
                        }
                        turnPending = false;
                    }
                    if (walker.getAnimId() != 4 + walker.inputDir)
                    {
                        walker.switchAnimation(walker.inputDir + 4, true);
                    }
                    int stepX = deltaX > 4 ? 4 : deltaX;
                    if (walker.posX > targetX)
                    {
                        walker.posX -= stepX;
                    }
                    else
                    {
                        if (walker.posX < targetX)
                        {
                            walker.posX += stepX;
                        }
                    }
                    int stepY = deltaY > 4 ? 4 : deltaY;
                    if (walker.posY > targetY)
                    {
                        walker.posY -= stepY;
                    }
                    else
                    {
                        if (walker.posY < targetY)
                        {
                            walker.posY += stepY;
                        }
                    }
                    walker.baseY = walker.posY;
                    boolean done = walker.posX == targetX && walker.posY == targetY;
                    if (done)
                    {
                        scriptedWalk = false;
                        nextCommand();
                    }
                }
                break;

            case 22:
                if (firstStep)
                {
                    curActor = findSpriteById(cmd[1]);
                    curActor.overlayActive = true;
                    curActor.attachment.switchAnimation(cmd[2], true);
                    firstStep = false;
                    break;
                }
                if (!curActor.attachment.overlayActive)
                {
                    nextCommand();
                }
                break;

            case 23:
                if (firstStep)
                {
                    minigame = (byte)cmd[1];
                    // The minigame sets minigameDone when it is left. One left over from an earlier
                    // minigame would end this wait at once.
                    minigameDone = false;
                    switch (minigame)
                    {
                        case 0:
                            Main.canvas.enterScene((byte)50, 5, null);
                            break;

                        case 1:
                            Main.canvas.enterScene((byte)51, 5, null);
                            break;

                        case 2:
                            Main.canvas.enterScene((byte)52, 5, null);
                            break;

                        default:
                            break;
                    }
                    attrValues[4] -= 25;
                    firstStep = false;
                }
                else if (minigameDone)
                {
                    nextCommand();
                }
                break;

            case 24:
                if (firstStep)
                {
                    if (cmd[1] < 9)
                    {
                        attrValues[cmd[1]] += cmd[2];
                        showCaption(attrNames[cmd[1] - 4] + "值" + (cmd[2] > 0 ? "增加" : "减少") + Math.abs(cmd[2]));
                    }
                    else
                    {
                        attrValues[cmd[1]] += cmd[2];
                        showCaption(affinityNames[cmd[1] - 9] + "好感度" + (cmd[2] > 0 ? "增加" : "减少") + Math.abs(cmd[2]));
                    }
                    firstStep = false;
                }
                else if (captionDone)
                {
                    nextCommand();
                }
                break;

            case 25:
                Main.canvas.partners[cmd[1]].unlocked = true;
                nextCommand();
                break;

            case 26:
                attrValues[120] = (short)randomRange(0, 0, 100);
                nextCommand();
                break;

            case 27:
                if (firstStep)
                {
                    short opt = cmd[1];
                    switch (opt)
                    {
                        case 0:
                            Main.canvas.openCarShop();
                            break;

                        case 1:
                            Main.canvas.openHouseShop();
                            break;

                        case 2:
                            Main.canvas.openGoodsShop();
                            break;

                        default:
                            break;
                    }
                    firstStep = false;
                }
                else if (!shopOpen)
                {
                    nextCommand();
                }
                break;

            case 28:
                nextCommand();
                Main.canvas.goToRest();
                break;

            case 29:
                nextCommand();
                Main.canvas.enterScene((byte)3, 7, null);
                break;

            case 30:
                if (firstStep)
                {
                    short imgIdx = cmd[1];
                    scrollingHintY = 0;
                    scrollingHintShown = true;
                    scrollingHintTimer = 0;
                    // A failed load is ignored and scrollingHint keeps its previous image.
                    try
                    {
                        scrollingHint = Image.createImage("/hint" + imgIdx + ".png");
                    }
                    catch (IOException e)
                    {
                    }
                    Main.canvas.enterScene((byte)37, 4, null);
                    firstStep = false;
                }
                else if (!scrollingHintShown)
                {
                    nextCommand();
                }
                break;

            case 31:
                if (firstStep)
                {
                    confirmingSave = true;
                    firstStep = false;
                }
                else if (!confirmingSave)
                {
                    nextCommand();
                }
                break;
        }
    }

    private static void nextCommand()
    {
        firstStep = true;
        scriptStep++;
        if (scriptStep < scripts[scriptId].length - 1)
        {
            execute(scripts[scriptId][scriptStep]);
        }
        else stopScript();
    }

    private static boolean compare(int lhs, int op, int rhs)
    {
        switch (op)
        {
            case 0:
                if (lhs < rhs)
                {
                    return true;
                }
                return false;

            case 1:
                if (lhs <= rhs)
                {
                    return true;
                }
                return false;

            case 2:
                if (lhs > rhs)
                {
                    return true;
                }
                return false;

            case 3:
                if (lhs >= rhs)
                {
                    return true;
                }
                return false;

            case 4:
                if (lhs == rhs)
                {
                    return true;
                }
                return false;

            case 5:
                if (lhs != rhs)
                {
                    return true;
                }
                return false;

            default:
                break;
        }
        return false;
    }

    private static short calc(int lhs, int op, int rhs)
    {
        int ret = lhs;
        switch (op)
        {
            case 0:
                ret = rhs;
                break;

            case 1:
                ret = lhs + rhs;
                break;

            case 2:
                ret = lhs - rhs;
                break;

            case 3:
                ret = lhs * rhs;
                break;

            case 4:
                ret = lhs / rhs;
                break;

            case 5:
                ret = lhs % rhs;
                break;

            case 6:
                ret = lhs + rhs;
                break;

            case 7:
                ret = Math.abs(rhs);
                break;

            case 8:
                ret = lhs & rhs;
                break;

            case 9:
                ret = lhs | rhs;
                break;

            case 10:
                ret = lhs ^ rhs;
                break;

            case 11:
                ret = ~rhs;
                break;

            case 12:
                ret = lhs << rhs;
                break;

            case 13:
                ret = lhs >> rhs;
                break;

            default:
                break;
        }
        if (ret > 32767)
        {
            throw new NumberFormatException("数据溢出");
        }
        return (short) ret;
    }

    public final void hideNotify()
    {
        // Pauses and stops the sound only while the loop runs and the name form is not shown.
        if (!stopped && !formShown)
        {
            hidden = true;
            pauseShown = true;
            stopSound(currentSound, false);
        }
    }

    public final void showNotify()
    {
        hidden = false;
    }

    public final void enterScene(byte nextMode, int sceneFlags, Object[] param)
    {
        clearKeys();
        this.sceneFlags = sceneFlags;
        if ((sceneFlags & 8) != 0)
        {
            stopSound(currentSound, false);
        }
        this.nextMode = nextMode;
        // leavingMode takes currentMode on each scene change.
        leavingMode = currentMode;
        animated = (sceneFlags & 1) != 0;
        this.transitionStarted = false;
        this.inTransition = true;
        this.frameCounter = 0;
        this.speed = 1;
        if (this.animated)
        {
            this.loadingFrames = 0;
            loadImage(94);
            this.loadingActor = spawnSprite(44, 0, false);
            this.loadingTip = wrapText(loadingTips[randomRange(0, 0, loadingTips.length)], font, 220, '^');
            RenderThread thread = new RenderThread(this);
            thread.start();
            Thread.yield();
        }
    }

    private static void showText
    (
        String text,
        boolean useImage,
        boolean bottomAlign,
        Image img,
        boolean instant
    )
    {
        textLines = wrapText(text, font, 240, '^');
        textHeight = textLines.length * fontHeight;
        int baseY = 320;
        textY = baseY;
        textTimer = 0;
        clearBg = false;
        textImage = null;
        textTimeout = false;
        textScroll = true;
        textDown = true;
    }

    private static void updateText()
    {
        if (textScroll)
        {
            if (isKeyPressed(256))
            {
                textDown = true;
            }
            else if (isKeyPressed(2048))
            {
                textDown = false;
            }
        }
        if (textDown)
        {
            textY -= 2;
            int bottom = textY + textHeight;

            if (bottom < 224)
            {
                textY += 2;
                if (textTimeout)
                {
                    if (textTimer++ > 40)
                    {
                        clearText();
                    }
                }
            }
        }
        else
        {
            textY += 2;
            if (textY >= 224)
            {
                textY -= 2;

                if (textTimeout)
                {
                    if (textTimer++ > 40)
                    {
                        clearText();
                    }
                }
            }
        }
    }

    private static void clearText()
    {
        textLines = null;
        Image image = textImage;
        if (image != null)
        {
            for (int idx = 0; idx < cachedImages.length; idx++)
            {
                if (image.equals(cachedImages[idx]))
                {
                    cachedImages[idx] = null;
                    break;
                }
            }
        }
        textImage = null;
    }

    private static void drawText(Graphics g, int y, int delta)
    {
        if (clearBg)
        {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        }
        if (textImage != null)
        {
            g.drawImage(textImage, 120, 160, 3);
        }
        g.setColor(16777215);
        int curY = y;
        for (int idx = 0; idx < textLines.length; idx++)
        {
            g.drawString(textLines[idx], 120, curY + idx * fontHeight + textY, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private static void showDialog(String speaker, String text, int depth, int actorId)
    {
        // Depth 0 keeps the current panel; any other depth selects dialogPanelIds[depth - 1], so
        // depth must not exceed its length.
        if (depth != 0)
        {
            dialogPanel = spawnSprite(dialogPanelIds[depth - 1], actorId, false);
        }
        dialogOpen = true;
        advanceRequested = false;
        if (speaker.compareTo("秦奋") == 0)
        {
            speaker = playerName;
        }
        dialogName = speaker;
        dialogDepth = depth;
        // Centres the speaker name inside nameBoxWidth.
        int pad = (nameBoxWidth - font.stringWidth(speaker)) / 2;
        nameX = 0 + pad;
        dialogLines = new String[2];
        dialogChars = new char[2][];
        dialogLine = 0;
        dialogPos = 0;
        dialogDone = false;
        if (!playerName.equals("秦奋"))
        {
            text = replaceText(text, "秦奋", playerName);
        }
        if (!nickname.equals("小奋奋"))
        {
            text = replaceText(text, "小奋奋", nickname);
        }
        // '\u2227' switches to the second line and '\u2228' back; the other line gets a filler in that spot
        StringBuffer src = new StringBuffer(text);
        StringBuffer firstLine = new StringBuffer();
        StringBuffer secondLine = new StringBuffer();
        int flag = 1;
        for (int i = 0; i < src.length(); i++)
        {
            char ch = src.charAt(i);
            if (ch == '\u2227')
            {
                flag = 0;
            }
            else if (ch == '\u2228')
            {
                flag = 1;
            }
            else if (flag != 0)
            {
                firstLine.append(ch);
                secondLine.append(' ');
            }
            else
            {
                firstLine.append('&');
                secondLine.append(ch);
            }
        }
        dialogLines[0] = firstLine.toString();
        dialogLines[1] = secondLine.toString();
        nextDialogPage();
        clearKeys();
    }

	private void drawFadingImage(Graphics g, Image img, int x, int y)
	{
		int gMask = fadeAlpha << 24 | 0x00FFFFFF;
		int w = img.getWidth();
		int h = img.getHeight();
		int[] pixels = new int[w * h];
		img.getRGB(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = pixels[i] & gMask;
		g.drawRGB(pixels, 0, w, x, y, w, h, true);

		if (fadingIn) // 正在淡入（变不透明）
		{
			fadeAlpha += 20;
			if (fadeAlpha > 255)
			{
				fadeAlpha = 255;
				fadingIn = false; // 下次开始淡出
			}
		}
		else // 正在淡出（变透明）
		{
			fadeAlpha -= 20;
			if (fadeAlpha < 0)
			{
				fadeAlpha = 0;
				fadingIn = true; // 下次开始淡入
			}
		}
	}

	private static void showCaption(String text) {
		captionVisible = true;
		captionText = text;
		if(!playerName.equals("秦奋"))
			captionText = replaceText(captionText,"秦奋",playerName);
		if(!nickname.equals("小奋奋"))
			captionText = replaceText(captionText,"小奋奋",nickname);
		captionDone = false;
		idleCount = 0;
		captionX = (MAP_SCREEN_WIDTH - captionText.length() * charWidth) >> 1;
		clearKeys();
	}

	private static void hideCaption() {
		captionVisible = false;
		captionText = null;
		captionDone = true;
		idleCount = 0;
	}

	/**
		 * 地图过渡效果
		 * @param g 图形上下文
		 */
	private static void drawTransition(Graphics g)
	{
		if (fadeTick == -1) return; // 无过渡

		g.setColor(0x000000);
		int progress = Math.min((fadeLevel << 16) / (10), 65536);
		final int w = MAP_SCREEN_WIDTH, h = MAP_SCREEN_HEIGHT;
		final int ROW = 15, COL = 20;
		if (!fadeDone)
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
		if (dialogOpen) {
			if(dialogDepth != 0)
				dialogPanel.draw(g, MAP_SCREEN_WIDTH,dialogY, false, false);
			paintRoundBox(g, 0, dialogY, MAP_SCREEN_WIDTH, dialogHeight, 0xFFFFFF);
			g.setColor(0xD7E2F8);
			g.fillRoundRect(5, dialogY+5, MAP_SCREEN_WIDTH-10, dialogHeight-10, 5, 5);
			paintRoundBox(g, 0, nameBoxY, nameBoxWidth, nameBoxHeight, 0xFFFFFF);
			g.setColor(0xD7E2F8);
			g.fillRoundRect(5, nameBoxY + 5, nameBoxWidth - 10, nameBoxHeight-10, 5, 5);
			g.setColor(0);
			g.drawString(dialogName, nameX, nameY+2, Graphics.TOP | Graphics.LEFT);

			for (int i = 0; i < dialogVisible; i++){
				char ch;
				if((ch = dialogChars[0][i]) == '&')
				{
					// '&' 处显示高亮字符
					drawColoredChar(g, dialogChars[1][i], 10 + (i % dialogCols) * charWidth, dialogTextY + (i / dialogCols) * fontHeight + 2, 0xFC2745);
				}
				else
				{
					drawColoredChar(g, dialogChars[0][i], 10 + (i % dialogCols) * charWidth, dialogTextY + (i / dialogCols) * fontHeight + 2, 0);
				}
			}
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
		dialogChars[0] = new char[dialogCols << 1];
		dialogLine = dialogPos;
		if (((dialogPos += dialogChars[0].length)) >= dialogLines[0].length()) {
			dialogPos = dialogLines[0].length();
			dialogDone = true;
		}
		dialogChars[0] = dialogLines[0].substring(dialogLine, dialogPos).toCharArray();
		dialogChars[1] = dialogLines[1].substring(dialogLine, dialogPos).toCharArray();
	}

	private static void closeDialog()
	{
		dialogOpen = false;
		advanceRequested = true;
		dialogName = null;
		dialogPanel = null;
		if(dialogDepth != 0)	unloadAnimationImages(dialogPanelIds[dialogDepth-1]);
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

	private static void drawTextPage(Graphics g)
	{
		// 全屏黑底
		g.setColor(0x000000);
		g.fillRect(0, 0, MAP_SCREEN_WIDTH, MAP_SCREEN_HEIGHT);

		g.setColor(0xFFFFFF);

		// 裁剪区域
		g.setClip(0, pageY, MAP_SCREEN_WIDTH, pageReveal);

		for (int i = 0; i < pageLineCount; i++) {
			g.drawString(pageLines[i], 12, pageY + (fontHeight + 2) * i, 0);
		}

		// 恢复裁剪
		g.setClip(0, 0, MAP_SCREEN_WIDTH, MAP_SCREEN_HEIGHT);
	}

	private static void showHint(int imgId, boolean hasText, String text)
	{
		hintActive = true;
		hintDone = false;
		// Each hint's text rises from the bottom again; one left over from an earlier hint would
		// end this one at once.
		hintScroll = 0;

		if (imgId != -1)
		{
			hintImage = null;
			try {
				hintImage = Image.createImage("/hint" + imgId + ".png"); // 预读背景图
			} catch (IOException e) {}
			if(hintImage!=null) {
				hintImageX = (MAP_SCREEN_WIDTH - hintImage.getWidth()) >> 1;
				hintImageY = 50;
			}
		}
		hintHasText = hasText;
		// A hint without text has no lines, which drawHint counts to end it.
		hintLines = new String[0];

		if (hasText) {
			hintLines = wrapText(text, font, MAP_SCREEN_WIDTH - 26, '^');
			if (hintImage != null) {
				hintTextY = hintImageY + hintImage.getHeight() + 5; // 图片下方留边距
			} else
			{
				hintTextY = (MAP_SCREEN_HEIGHT - hintLines.length * (fontHeight + 2)) >> 1;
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
				g.drawString(hintLines[i], 10, (fontHeight + 2) * i + MAP_SCREEN_HEIGHT - hintScroll, Graphics.LEFT | Graphics.TOP);
			}
			g.setClip(0, 0, MAP_SCREEN_WIDTH, MAP_SCREEN_HEIGHT);
		}

		hintScroll += 1;

		// 文字滚出后结束提示
		if (MAP_SCREEN_HEIGHT + (fontHeight + 2) * hintLines.length - hintScroll < hintTextY)
		{
			if (fadeLevel >= 10) fadeLevel = 0;
			hintImage = null;
			hintTextY = hintImageX = hintImageY = 0;
			hintLines = null;
			hintDone = true;
			hintActive = false;
		}
	}

	/**
	* 进入关卡
	* @param level 关卡索引
	* @param x 主角X坐标
	* @param y 主角Y坐标
	*/
	private static void enterLevel(int level, int x, int y)
	{
		heroStartX = x;
		levelIndex = level;
		heroStartY = y;
		Main.canvas.enterScene((byte) 10, 7, null);
	}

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
		choosing = true;
		enterScene((byte)23, 4, null);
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
				g.fillRect(47, 140 + i * (fontHeight + 2), 146, fontHeight + 4);
				g.setColor(0xFFFFFF);
				g.drawString(choiceItems[i], 32+((176 - font.stringWidth(choiceItems[i])) >> 1), 142 + i * (fontHeight + 2), Graphics.TOP | Graphics.LEFT);
			} else {
				g.setColor(0);
				g.drawString(choiceItems[i], 32+((176 - font.stringWidth(choiceItems[i])) >> 1), 142 + i * (fontHeight + 2), Graphics.TOP | Graphics.LEFT);
			}
		}
		drawFrame(g, 0, loadImage(67), 35, 249, 0, 20, 27, 13);
	}

	private void selectStock(ItemList list, int pageSize, int offset)
	{
		activeList = list;
		if (!list.isEmpty()) {
			list.cursor = 0;
			list.scrollOffset = 0;
			list.pageSize = pageSize;
			activeList.cursor = 0;

			loadItemInfo();
		}
	}

	private void loadItemInfo()
	{
		Item[] items = activeList.getItems();
		infoWait = 0;
		infoStep = 0;
		scrollOffset = 0;
		infoLines = wrapText(items[activeList.cursor].desc, font, 150, '^');
	}

	// 购物系统
	private static boolean purchaseGoods(int itemId, boolean confirmedFlag) {
		Item item = new Item(itemId);
		showCaption("获得" + item.name);
		if (item.category == 1) {
			if (item.name.equals("微型轿车")) {
				carType = 0;
			} else if (item.name.equals("顶级跑车")) {
				carType = 2;
			} else if (item.name.equals("越野车")) {
				carType = 3;
			} else if (item.name.equals("宝马轿车")) {
				carType = 1;
			}
		}
		return inventory.addById(itemId);
	}

	private static void loadGoods()
	{
		DataInputStream inputStream = openResource("/goods.bin");
		try
		{
			int descCount = inputStream.readUnsignedByte();
			for (int i = 0; i < descCount; i++){
				inputStream.readByte();
			}int goodsCount = inputStream.readUnsignedShort();
			itemTable = new Item[goodsCount];
			for (int i = 0; i < goodsCount; i++)
			{
				Item data = new Item();
				data.id = (short)i;
				data.name = inputStream.readUTF();
				data.desc = inputStream.readUTF();
				data.price = inputStream.readInt();
				data.category = inputStream.readByte();
				data.unlocked = inputStream.readBoolean();
				data.isGift = inputStream.readBoolean();
				data.attrIndex = inputStream.readByte();
				data.amount = inputStream.readByte();
				if (i >= 15 && i <= 18) {
					data.price = priceTableA[i-15];
				} else if (i >= 19 && i <= 22) {
					data.price = priceTableB[i-19];
				}itemTable[i] = data;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try { inputStream.close(); } catch (IOException ignore) {}
			}
		}
	}

	private static void loadTasks()
	{
		DataInputStream in = openResource("/task.bin");
		try
		{
			int listStringCount = in.readUnsignedByte();
			for (int i = 0; i < listStringCount; i++){
				in.readByte();
			}int taskCount = in.readUnsignedShort();
			allQuests = new GameState[taskCount];
			for (int i = 0; i < taskCount; i++)
			{
				GameState task = new GameState();
				task.title = in.readUTF();
				task.text = in.readUTF();
				task.partner = in.readByte();
				task.goalType = in.readByte();
				task.goal = in.readByte();
				allQuests[i] = task;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try { in.close(); } catch (IOException ignore) {}
			}
		}
	}

	private static void updateTaskFlags()
	{
		if (allQuests[0] == null) return;

		int length = allQuests.length;
		for (int i = 0; i < length; i++) {
			GameState task = allQuests[i];
			if (task.started && !task.done && attrValues[i+13] != attrValues[1]) {
				if(task.goalType != GameState.STATE_PLAYING && task.goalMet>0)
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
			if (task.goalType == 0 && inventory.findById(task.goal) != null) {
				task.goalMet = 1;
			}
		}
	}

	static void setFollowTarget(Actor actor, boolean snap)
	{
		cameraFocus = actor;
		// One flag sets both modes. updateCamera then recomputes cameraLocked.
		isWarp = cameraLocked = snap;

		updateCamera(snap);
	}

	private static void updateCamera(boolean snap)
	{
		if (cameraFocus != null) {
			cameraTargetX = cameraFocus.posX;
			cameraTargetY = cameraFocus.posY;
		}

		// 计算目标相机位置（偏移中心）
		int tx = cameraTargetX - (MAP_SCREEN_WIDTH / 2);  // 屏幕中心偏移
		int ty = cameraTargetY - (MAP_SCREEN_HEIGHT / 2);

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
		if (cameraShake > 0) {
			cameraY += (cameraShake % 2 == 1) ? MAP_SHAKE_OFFSET : -MAP_SHAKE_OFFSET;
			cameraShake -= 1;
		}

		if (snap) {
			// 瞬移：直接定位
			cameraX = tx;
			cameraY = ty;
			cameraTargetX = cameraX + 120;
			cameraTargetY = cameraY + 160;
		} else {
			// 平滑移动
			int dx = tx - cameraX;
			int dy = ty - cameraY;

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

			cameraX += (dx / 2);
			cameraY += (dy / 2);
		}

		cameraLocked = (tx >> 2) == (cameraX >> 2);
	}

	private static void loadMapLayers(int mapId, int level)
	{
		DataInputStream inputStream = null;
		try
		{
			inputStream = openResourceEntry("/p" + 0 + ".bin",level);
			layerCount = inputStream.readUnsignedByte();

			layerFlags = new byte[layerCount];
			mapHeights = new short[layerCount];
			mapWidths = new short[layerCount];
			tileWidths = new byte[layerCount];
			tileHeights = new byte[layerCount];
			mapLayers = new short[layerCount][][];

			for (int k = 0; k < layerCount; k++)
			{
				layerFlags[k] = inputStream.readByte();
				mapWidths[k] = inputStream.readShort();
				mapHeights[k] = inputStream.readShort();
				tileWidths[k] = inputStream.readByte();
				tileHeights[k] = inputStream.readByte();

				mapLayers[k] = new short[mapHeights[k]][mapWidths[k]];

				// 最后一层按字节存储，其余层按短整型存储
				if (k + 1 == layerCount) {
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
		if(tileImages == null) {
			int cnt = AssetTables.levelTileImages[levelIndex].length;
			tileImages = new Image[cnt];
			tilesPerRow = new byte[tileImages.length];
			for (int i = 0; i < tileImages.length; i++)
			{
				try
				{
					int imageId = AssetTables.levelTileImages[levelIndex][i];

					// 与上一张相同则复用
					if (i > 0 && (AssetTables.levelTileImages[levelIndex][i - 1] == imageId))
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
					String str = "!!! /" + AssetTables.mapImages[AssetTables.levelTileImages[levelIndex][i]];
					System.out.println(str);
				}
				// This is the number of source frames per image row. A 256-px image with tileWidths 16
				// gives 16. tileWidths is indexed by tile position, so it must be at least as long as
				// the tile list.
				tilesPerRow[i] = (byte) (tileImages[i].getWidth() / tileWidths[i]);
			}
		}
	}

	private static void drawTileLayers(
	    Graphics g,
	    int startCol,
	    int startRow,
	    int endCol,
	    int endRow,
	    boolean intoBuffer,
	    int offX,
	    int offY)
	{
	    g.setColor(0x000000);

	    if (intoBuffer)
	    {
	        for (int row = startRow; row <= endRow; row++)
	        {
	            for (int col = startCol; col <= endCol; col++)
	            {
	                int cell  = mapLayers[0][row][col];

	                int tile  = (cell & 0xFFF) - 1;
	                int transform  = (cell & 0xF000) >> 12;
	                // Into the buffer, positions wrap by colStride and rowStride, and the offsets
	                // are ignored.
	                int x = (col % colStride) << tileShiftX;
	                int y = (row % rowStride) << tileShiftY;
	                // tilesPerRow[layer] is the number of tiles per row in that layer's tileset. For
	                // example, with 8 per row, tile=19 gives column 3, row 2.
	                int srcX = (tile % tilesPerRow[0]) << tileShiftX;
	                int srcY = (tile / tilesPerRow[0]) << tileShiftY;

	                if (tile >= 0)
	                {
	                    drawTransformed(g, tileImages[0],
	                            srcX, srcY,
	                            tileCellW, tileCellH,
	                            transform, x, y,
	                            0);
	                }

	                cell = mapLayers[1][row][col];

	                tile  = (cell & 0xFFF) - 1;
	                transform  = (cell & 0xF000) >> 12;
	                x = (col % colStride) << tileShiftX;
	                y = (row % rowStride) << tileShiftY;
	                srcX = (tile % tilesPerRow[1]) << tileShiftX;
	                srcY = (tile / tilesPerRow[1]) << tileShiftY;

	                if (tile >= 0)
	                {
	                    drawTransformed(g, tileImages[1],
	                            srcX, srcY,
	                            tileCellW, tileCellH,
	                            transform, x, y,
	                            0);
	                }
	            }
	        }
	    }
	    else
	    {
	        for (int row = startRow; row <= endRow; row++)
	        {
	            for (int col = startCol; col <= endCol; col++)
	            {
	                int cell  = mapLayers[0][row][col];

	                int tile  = (cell & 0xFFF) - 1;
	                int transform  = (cell & 0xF000) >> 12;
	                int x = col * tileCellW - offX;
	                int y = row * tileCellH - offY;
	                int srcX = (tile % tilesPerRow[0]) << tileShiftX;
	                int srcY = (tile / tilesPerRow[0]) << tileShiftY;

	                if (tile >= 0)
	                {
	                    drawTransformed(g, tileImages[0],
	                            srcX, srcY,
	                            tileCellW, tileCellH,
	                            transform, x, y,
	                            0);
	                }

	                cell = mapLayers[1][row][col];

	                tile  = (cell & 0xFFF) - 1;
	                transform  = (cell & 0xF000) >> 12;
	                x = (col << tileShiftX) - offX;
	                y = (row << tileShiftY) - offY;
	                srcX = (tile % tilesPerRow[1]) << tileShiftX;
	                srcY = (tile / tilesPerRow[1]) << tileShiftY;

	                if (tile >= 0)
	                {
	                    drawTransformed(g, tileImages[1],
	                            srcX, srcY,
	                            tileCellW, tileCellH,
	                            transform, x, y,
	                            0);
	                }
	            }
	        }
	    }
	}

	// Converts a pixel position to an isometric cell, packed as (column << 16) + row.
	private static int cellIndexAt(int x, int y)
	{
		int newX = x + mapPixelWidth;
		int newY = y + (mapPixelHeight + (collisionCellH >> 1));

		int col = newY + (newX >> 1);
		int row = newY - (newX >> 1);

		int colIndex = col / (collisionCellW >> 1);
		int rowIndex = row / (collisionCellW >> 1);

		return (colIndex << 16) + rowIndex;
	}

	public static int getTileIndex(int kx, int ky, int layer, boolean diamond,
			boolean isometric)
	{
		int cell = (kx / tileCellW << 16) | (ky / tileCellH);

		if (diamond)
		{
			int col = kx / collisionCellW * collisionCellW + collisionCellW / 2;
			int row = ky / collisionCellH * collisionCellH + collisionCellH / 2;
			int a = (kx - col) * collisionCellH / 2;
			int b = (ky - row) * collisionCellW / 2;

			// This tests whether the point lies inside the diamond centred in its collisionCellW by
			// collisionCellH block. Inside gives an even row, otherwise the half-offset odd row. With
			// spans 64x32, point (32,16) is the centre and maps to column 0, row 0.
			if (Math.abs(a) + Math.abs(b) <= collisionCellW * collisionCellH / 4)
			{
				col = kx / collisionCellW;
				row = ky / collisionCellH << 1;
			}
			else
			{
				col = (kx - collisionCellW / 2) / collisionCellW;
				row = ((ky - collisionCellH / 2) / collisionCellH << 1) + 1;
			}

			cell = (col << 16) | row;
		}

		int x = cell >> 16;
		int y = cell & 0xFFFF;

		if (x >= 0 && y >= 0 && x < collisionCols && y < collisionRows)
		{
			return mapLayers[3][y][x] - 1;
		}

		return -1;
	}

	private static void drawDigits(Graphics g, Image img, String s, int x0,
			int y0, int digitW, int gap)
	{
		for (int i = 0; i < s.length(); i++)
		{
			String glyph = s.substring(i, i + 1);
			int digit = glyph.hashCode();
			int x = x0 + i * (digitW + gap);

			if (digit == "/".hashCode())
			{
				digit = ":".hashCode();
			}
			else if (digit == ":".hashCode())
			{
				digit = ";".hashCode();
			}
			else if (digit == "-".hashCode())
			{
				digit = "<".hashCode();
			}
			else if (digit == "%".hashCode())
			{
				digit = "=".hashCode();
			}

			digit -= "0".hashCode();

			g.setClip(x, y0, digitW, img.getHeight());
			g.drawImage(img, x - digit * digitW, y0, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 0, 240, 320);
	}

	private void drawDigitsRight(Graphics g, Image img, String s, int x0,
			int y0, int digitW, int gap)
	{
		drawDigits(g, img, s, x0 - s.length() * 7, y0, 6, 1);
	}

	public static int randomRange(int dummy, int min, int max)
	{
		int value;

		if (min <= 0 & max <= 0)
		{
			return 0;
		}

		value = (random.nextInt() >>> 1) % (max - min) + min;
		return value;
	}

	public static String readStringResource(int idx)
	{
		String Data = "";
		DataInputStream dis = new DataInputStream(String.class.getResourceAsStream("/s.bin"));

		try
		{
			dis.readUnsignedShort();
			for (int i = 0; i < idx; i++)
			{
				dis.readUTF();
			}
			Data = dis.readUTF();
		}
		catch (Exception ex)
		{
			System.out.println("s");
		}
		finally
		{
			try
			{
				dis.close();
				resourceBuffer = null;
				System.gc();
			}
			catch (IOException ioe)
			{
			}
		}
		return Data;
	}

	private static void loadScene(int id)
	{
		DataInputStream dis = null;

		try
		{
			dis = openResourceEntry("/c.bin", id);
			dataBuffer = new byte[getEntryLength(id)];
			dis.readFully(dataBuffer, 0, dataBuffer.length);
		}
		catch (Exception ex)
		{
			System.out.println("scene");
		}
		finally
		{
			if (dis != null)
			{
				try
				{
					dis.close();
					resourceBuffer = null;
					System.gc();
				}
				catch (IOException ioe)
				{
				}
			}
		}
	}

	private static AnimationData loadAnimation(int id)
	{
		DataInputStream dis = null;

		if (animations == null)
		{

			try
			{
				dis = openResource("/a.bin");
				animationCount = dis.readShort();
				animations = new AnimationData[animationCount];
				animationTypeFlags = new int[animationCount];
			}
			catch (Exception ex)
			{

			}
			finally
			{
				if (dis != null)
				{
					try
					{
						dis.close();
						dis = null;
						resourceBuffer = null;
						System.gc();
					}
					catch (IOException ioe)
					{
					}
				}
			}
		}

		try
		{
			if (animations[id] == null)
			{
				dis = openResourceEntry("/a.bin", id);
				dis.readUnsignedShort();
				AnimationData data = new AnimationData();
				data.load(dis);
				animations[id] = data;
				animationTypeFlags[id] = data.typeFlags;
			}
		}
		catch (Exception ex)
		{
			System.out.println("anim");
		}
		finally
		{
			if (dis != null)
			{
				try
				{
					dis.close();
					resourceBuffer = null;
					System.gc();
				}
				catch (IOException ioe)
				{
				}
			}
		}

		return animations[id];
	}

	private static void loadAnimationImages(int animationId, boolean autoLoad)
	{
		int imageId;

		if (animImages == null)
		{
			animImages = new Image[AssetTables.characterImages.length];
		}

		AnimationData data = animations[animationId];

		// Animations with an odd typeFlags get no images. addVisibleSprite skips the same ones,
		// so they are never drawn.
		if ((data.typeFlags & 1) != 0)
		{
			return;
		}

		for (int i = 0; i < data.imageIds.length; i++)
		{
			imageId = data.imageIds[i];

			if (animImages[imageId] == null)
			{
				try
				{
					animImages[imageId] = Image.createImage(new StringBuffer("/")
							.append(AssetTables.characterImages[imageId]).toString());
				}
				catch (Exception e)
				{
					System.out.println("   error animation image");
				}
			}
		}

		for (int i = 0; i < activeCount; i++)
		{
			if (sprites[i] != null && sprites[i].spriteData != null)
			{
				if (sprites[i].type == animationId)
				{
					sprites[i].frames = new Image[data.imageIds.length];
					for (int j = 0; j < data.imageIds.length; j++)
					{
						sprites[i].frames[j] = animImages[data.imageIds[j]];
					}
				}
			}
		}
	}

	private static void unloadAnimationImages(int animId)
	{
		if (animations == null)
		{
			return;
		}

		AnimationData data = animations[animId];

		for (int i = 0; i < data.imageIds.length; i++)
		{
			int j = data.imageIds[i];

			animImages[j] = null;
			for (int k = 0; k < activeCount; k++)
			{
				if (sprites[k].type == animId)
				{
					Sprite sprite = sprites[k];
					sprite.frames = null;
				}
			}
		}

		System.gc();
	}

	private static Image loadImage(int id)
	{
		if (cachedImages[id] == null)
		{
			try
			{
				cachedImages[id] = Image.createImage(ImagePaths.imagePaths[id]);
			}
			catch (IOException ioe)
			{
				String txt = new StringBuffer("!!! ").append(ImagePaths.imagePaths[id]).toString();
				System.out.println(txt);
			}
		}

		return (Image) cachedImages[id];
	}

	private static void unloadAnimation(int id)
	{
		unloadAnimationImages(id);
		animations[id] = null;
	}

	public static Actor spawnSprite(int animationId, int animation, boolean visible)
	{
		// The data must load first, because loadAnimationImages reads animations[animationId].
		loadAnimation(animationId);
		loadAnimationImages(animationId, false);
		Actor actor = new Actor();
		actor.spawn(freeStart, animationId, animation);

		return actor;
	}

	public static Actor findSpriteById(int searchId)
	{
		for (int i = 0; i < sprites.length; i++)
		{
			if (searchId == sprites[i].actorId)
			{
				return sprites[i];
			}
		}

		return null;
	}

	private static void addVisibleSprite(int idx)
	{
		Actor spr = sprites[idx];

		if (spr.slot < 0 || spr.hasFlag(80))
		{
			return;
		}

		if (spr.spriteData == null || (spr.spriteData.typeFlags & 1) != 0)
		{
			return;
		}

		visibleSprites[visibleSpriteCount] = spr;
		visibleSpriteCount++;
	}

	public static void collectVisibleSprites()
	{
		// visibleSprites is rebuilt from scratch. It holds only sprites with slot >= 0, no flag 80,
		// and even-typeFlags data.
		visibleSpriteCount = 0;

		for (int i = 0; i < activeCount; i++)
		{
			addVisibleSprite(i);
		}
	}

	private static DataInputStream openResource(String name)
	{
		return new DataInputStream(name.getClass().getResourceAsStream(name));
	}

	// The header holds one 6-byte record per entry: a 4-byte end offset and a
	// 2-byte index of another entry whose data is read instead, or -1.
	private static DataInputStream openResourceEntry(String resourceName,
	    int entryIndex) throws IOException
	{
	    DataInputStream dis = new DataInputStream(
	            resourceName.getClass().getResourceAsStream(resourceName));

	    int entryCount = dis.readUnsignedShort();
	    soundCount = entryCount;

	    int headerSize = entryCount * 6;
	    resourceBuffer = new byte[headerSize];

	    dis.readFully(resourceBuffer, 0, resourceBuffer.length);

	    int offset;
	    int currentIndex = entryIndex;
	    short aliasIndex = (short) readUnsigned(
	            resourceBuffer, entryIndex * 6 + 4, 2);

	    if (aliasIndex == -1)
	    {
	        offset = (entryIndex > 0)
	                ? readUnsigned(resourceBuffer, entryIndex * 6 - 6, 4)
	                : 0;

	        currentIndex = entryIndex - 1;
	        while (offset == -1)
	        {
	            offset = readUnsigned(resourceBuffer, currentIndex * 6, 4);
	            currentIndex--;
	        }
	    }
	    else
	    {
	        offset = (aliasIndex > 0)
	                ? readUnsigned(resourceBuffer, aliasIndex * 6 - 6, 4)
	                : 0;

	        currentIndex = aliasIndex - 1;
	        while (offset == -1)
	        {
	            offset = readUnsigned(resourceBuffer, currentIndex * 6, 4);
	            currentIndex--;
	        }
	    }

	    dis.skip(offset);
	    return dis;
	}

	private static int getEntryLength(int entryIndex)
	{
	    int start = 0;
	    // An aliased entry is read from the other entry's data, so it has that entry's length.
	    short aliasIndex = (short) readUnsigned(resourceBuffer, entryIndex * 6 + 4, 2);
	    if (aliasIndex >= 0)
	    {
	        entryIndex = aliasIndex;
	    }

	    if (entryIndex > 0)
	    {
	        start = readUnsigned(
	                resourceBuffer,
	                entryIndex * 6 - 6,
	                4);
	    }
	    // As in openResourceEntry, an end offset of -1 walks back to an earlier record.
	    for (int i = entryIndex - 2; start == -1; i--)
	    {
	        start = readUnsigned(resourceBuffer, i * 6, 4);
	    }

	    int end = readUnsigned(
	            resourceBuffer,
	            entryIndex * 6,
	            4);

	    // For example, end offsets 120 and 300 give entry 1 a length of 180.
	    return end - start;
	}

	public static final int readUnsigned(byte[] data, int offset, int bytes)
	{
		int result = 0;

		for (int i = 0; i < bytes; i++)
		{
			result = result << 8 | data[offset + i] & 0xFF;
		}

		return result;
	}

	static short readShort(byte[] data, int offset)
	{
		return (short) ((data[offset] << 8) + (data[offset + 1] & 0xFF));
	}

	static byte readByte(byte[] data, int offset)
	{
		return data[offset];
	}

	private static void playSound(final int index, final int loops)
	{
		if (index < 0)
		{
			return;
		}
		currentLoopCount = loops;
		currentSound = index;
		if ((musicOn) && (!hidden))
		{
			if (musicPlayers == null)
			{
				try
				{
					DataInputStream entry = openResourceEntry("/sd.bin", 0);
					entry.close();
					musicPlayers = new Player[soundCount];
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			if (musicPlayers[index] == null)
			{
				DataInputStream dataInputStream = null;
				try
				{
					dataInputStream = openResourceEntry("/sd.bin", index);
					int songLen = getEntryLength(index);
					byte[] midiData = new byte[songLen];
					dataInputStream.readFully(midiData);

					final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(midiData);
					musicPlayers[index] = Manager.createPlayer(
							byteArrayInputStream, "audio/midi");
					musicPlayers[index].realize();
					byteArrayInputStream.close();;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					if (dataInputStream != null)
					{
						try
						{
							dataInputStream.close();
							resourceBuffer = null;
							System.gc();
						}
						catch (IOException ioe)
						{
						}
					}
				}
				lastSoundTime = System.currentTimeMillis();
			}
			if (musicPlayers[index] == null)
			{
				stopSound(currentSound, false);
				return;
			}

			if (musicPlayers[index].getState() == Player.STARTED)
			{
				return;
			}

			try
			{
				if (System.currentTimeMillis() - lastSoundTime < 100L)
				{
					Thread.sleep(100L);
				}
				currentLoopCount = loops;
				currentSound = index;
				VolumeControl volume = (VolumeControl) ((Controllable) musicPlayers[index])
						.getControl("VolumeControl");
				volume.setLevel(volumeStars * 20);
				musicPlayers[index].setLoopCount(loops);
				musicPlayers[index].start();
			}
			catch (Exception e)
			{
				System.out.println("pSd");
			}
		}
	}

	private static void stopSound(int index, boolean freePlayer)
	{
		if (index < 0 || musicPlayers == null || musicPlayers[index] == null)
		{
			return;
		}
		try
		{
			musicPlayers[index].stop();
			if (freePlayer)
			{
				musicPlayers[index].close();
				currentSound = -1;
				currentLoopCount = -1;
				System.gc();
			}
			lastSoundTime = System.currentTimeMillis();
		}
		catch (Exception e)
		{
			System.out.println("sSd");
		}
	}

	public static void clearKeys()
	{
		releasedKeys |= pressedKeys;
		lastPressKey = 0;
		doubleTapKey = 0;
		pressedKeys = 0;
		heldKeys = 0;
		pressTimer = 0;
		inputState = 0;

		for (int i = 0; i < 32; i++)
		{
			keyStates[i] = 0;
		}
	}

	public static boolean isKeyHeld(int mask)
	{
		if ((heldKeys & mask) != 0)
		{
			return true;
		}

		return false;
	}

	public static boolean isKeyPressed(int mask)
	{
		if ((pressedKeys & mask) != 0)
		{
			return true;
		}

		return false;
	}

	public static boolean isDirectionReleased(int dummy)
	{
		if ((releasedKeys & 0xf0f) != 0)
		{
			return true;
		}

		return false;
	}

	public final void keyPressed(int keyCode)
	{
		int flag = keyToFlag(keyCode);

		inputState |= flag;
	}

	public final void keyReleased(int keyCode)
	{
		int flag = keyToFlag(keyCode);

		inputState &= ~flag;
	}

	private int keyToFlag(int keyCode)
	{
		switch (keyCode)
		{
		case 42:
			return 1 << 19;
		case 48:
			return 1 << 16;
		case 49:
			return 1 << 12;
		case 50:
			return 1 << 11 - 3;
		case 51:
			return 1 << 16 - 3;
		case 52:
			return 1 << 12 - 3;
		case 53:
			return 1 << 10 - 3;
		case 54:
			return 1 << 13 - 3;
		case 55:
			return 1 << 17 - 3;
		case 56:
			return 1 << 14 - 3;
		case 57:
			return 1 << 18 - 3;
		case 35:
			return 1 << 20;
		}
		try
		{
			switch (((Canvas) this).getGameAction(keyCode))
			{
			case 1:
				return 1 << 11 - 3;
			case 6:
				return 1 << 14 - 3;
			case 2:
				return 1 << 12 - 3;
			case 5:
				return 1 << 13 - 3;
			}
		}
		catch (Exception e)
		{
		}

		keyCode = java.lang.Math.abs(keyCode);

		switch (keyCode)
		{
		case 5:
		case 20:
			return 1 << 9 - 2;
		case 6:
		case 22:
			return 1 << 9 - 4;
		case 7:
		case 21:
			return 1 << 9 - 3;
		}

		return 0;
	}

	// Draws an image region honouring the anchor; transforms with bit 4 set swap width and height.
	public static void drawTransformed(Graphics g, Image img, int sx, int sy,
			int sw, int sh, int transform, int x, int y, int anchor)
	{
		int offsetX = 0;
		int offsetY = 0;

		int width = sw;
		int height = sh;

		if ((transform & 4) != 0)
		{
			width = sh;
			height = sw;
		}

		if ((anchor & Graphics.BASELINE) != 0)
		{
			throw new IllegalArgumentException();
		}

		if ((anchor & Graphics.HCENTER) != 0)
		{
			offsetX = width >> 1;
		}
		else if ((anchor & Graphics.RIGHT) != 0)
		{
			offsetX = width;
		}

		if ((anchor & Graphics.VCENTER) != 0)
		{
			offsetY = height >> 1;
		}
		else if ((anchor & Graphics.BOTTOM) != 0)
		{
			offsetY = height;
		}

		int ma = offsetX << 16 | offsetY;

		g.drawRegion(img, sx, sy, sw, sh, transform, x - (int) (ma >> 16 & 0xFFFF), y - (int) (short) ma, 20);
	}

	private static void drawFrame(Graphics g, int frame, Image img, int x, int y,
			int tx, int anchor, int frameW, int frameH)
	{
		if (frame == -1)
		{
			return;
		}

		int cols = img.getWidth() / frameW;
		drawTransformed(g, img, (int) frame % cols * frameW, (int) frame / cols
				* frameH, frameW, frameH, tx, x, y, anchor);
	}

	private static void fillScreen(Graphics g, int color)
	{
		g.setColor(color);
		g.fillRect(0, 0, 240, 320);
	}

	private static String[] wrapText(String text, Font font, int maxWidth,
			char dummy)
	{
		String[] lines = null;

		Vector lineList = new Vector();

		try
		{

			String padded = new StringBuffer(String.valueOf(text)).append('^')
					.toString();
			int breakPos = 0;
			int startPos = 0;

			for (int j = 0; j < padded.length(); j++)
			{
				char ch = padded.charAt(j);
				boolean shouldBreak = ch == '^';

				if (ch == ' ' || ch == ',')
				{
					if (isLatin1(ch))
					{
						breakPos = j;
					}
				}
				else if (shouldBreak)
				{
					breakPos = j;
				}
				else if (!isLatin1(ch))
				{
					breakPos = j;
				}

				boolean overflow;
				if (font.stringWidth(padded.substring(startPos, j + 1)) > maxWidth)
				{
					overflow = true;
				}
				else
				{
					overflow = false;
				}

				if ((overflow) || (shouldBreak))
				{
					if (overflow)
					{
						breakPos = j;
					}

					lineList.addElement(padded.substring(startPos, breakPos));
					if (shouldBreak)
					{
						startPos = breakPos + 1;
					}
					else
					{
						startPos = breakPos;
					}
				}
			}
		}
		catch (Exception ex)
		{
			System.out.println("subS");
		}

		lines = new String[lineList.size()];
		lineList.copyInto(lines);

		return lines;
	}

	private static boolean isLatin1(char ch)
	{
		if ((short) ch < 255)
			return true;
		else
			return false;
	}

    /**
     * Reads a UTF-8 text resource and splits it at line breaks. /help.txt holds the help text on
     * line 0 and the about text on line 1.
     */
    private static String[] readLines(String name) {
        Vector lines = new Vector();
        try {
            InputStream in = String.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            in.close();
            String text = new String(out.toByteArray(), "UTF-8");
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                // A file saved with CRLF line ends keeps no '\r' in its lines.
                String line = text.substring(start, end);
                if (line.endsWith("\r")) {
                    line = line.substring(0, line.length() - 1);
                }
                lines.addElement(line);
                start = end + 1;
            }
        } catch (IOException e) {
            System.out.println(name);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Sorts the first count actors by their ground line (baseY), so that an actor standing lower
     * on the screen is painted over the ones behind it. Equal ground lines keep their order.
     */
    private static void mergeSort(Actor[] pool, int count) {
        Actor[] buffer = new Actor[count];
        for (int width = 1; width < count; width <<= 1) {
            for (int left = 0; left < count - width; left += width << 1) {
                int mid = left + width;
                int right = Math.min(mid + width, count);
                int i = left;
                int j = mid;
                int k = 0;
                while (i < mid && j < right) {
                    buffer[k++] = pool[j].baseY < pool[i].baseY ? pool[j++] : pool[i++];
                }
                while (i < mid) {
                    buffer[k++] = pool[i++];
                }
                while (j < right) {
                    buffer[k++] = pool[j++];
                }
                System.arraycopy(buffer, 0, pool, left, k);
            }
        }
    }

    /**
     * Frame 0 of queding.png, the confirm label for the left soft key, drawn with its bottom-left
     * corner at (x, y).
     */
    private static void drawLeftSoftKey(Graphics g, int x, int y) {
        drawFrame(g, 0, loadImage(67), x, y, 0, 36, 27, 13);
    }

    /**
     * Frame 1 of queding.png, the back label for the right soft key, drawn with its bottom-right
     * corner at (x, y).
     */
    private static void drawRightSoftKey(Graphics g, int x, int y) {
        drawFrame(g, 1, loadImage(67), x, y, 0, 40, 27, 13);
    }

    // Modes 45 to 48 are one page each for exitTexts[mode - 45], wrapped into exitLines on entry.
    private void paintMoreGamesPage(Graphics g) {
        paintExitText(g, loadImage(46));
    }

    private void paintExitConfirmPage(Graphics g) {
        paintExitText(g, loadImage(46));
    }

    private void paintExitPage(Graphics g) {
        paintExitText(g, loadImage(46));
    }

    private void paintMainMenuConfirmPage(Graphics g) {
        paintExitText(g, null);
    }

    /**
     * White page with the picture (if any) at the top and exitLines centred below it, one line per
     * fontHeight, and both soft-key labels.
     */
    private void paintExitText(Graphics g, Image picture) {
        fillScreen(g, 16777215);
        int y = 160 - exitLines.length * fontHeight / 2;
        if (picture != null) {
            g.drawImage(picture, 120, 20, 17);
        }
        for (int i = 0; i < exitLines.length; i++) {
            drawOutlinedText(g, exitLines[i], 240 - font.stringWidth(exitLines[i]) >> 1, y + i * fontHeight, 0, 16525125);
        }
        drawLeftSoftKey(g, 0, 320);
        drawRightSoftKey(g, 240, 320);
    }

    /**
     * Setup of the flower minigame (mode 52), the sibling of setUpMode 50 and 51: it loads what
     * the release of mode 52 frees and builds the nine cells for keys 1 to 9.
     */
    private void initFlowerGame() {
        loadImage(26);
        loadImage(19);
        loadImage(20);
        loadImage(21);
        loadImage(22);
        loadImage(23);
        this.flowerCells = new ListNode[9];
        for (int i = 0; i < this.flowerCells.length; i++) {
            this.flowerCells[i] = new ListNode(this);
        }
        // The flowers and the hit and miss effects are loaded now, not in the middle of play.
        spawnSprite(20, 0, false);
        spawnSprite(8, 0, false);
        spawnSprite(9, 0, false);
        elapsed = 0;
        timeLimit = 720;
        this.bannerTimer = 0;
        this.timer = 0;
        this.score = 0;
        this.moveCount = 0;
        this.phase = -1;
    }

    /**
     * Card pairs (mode 50). remaining counts the cards still face down, so 0 wins. A flip started by
     * the input counts once its animation has finished; with two up, a pair stays and scores, and
     * other faces turn back down after timer frames.
     */
    private void paintCardGame(Graphics g) {
        g.drawImage(loadImage(25), 0, 0, 20);
        // The cursor frame lies under the card at cursor and shows around its edges.
        g.drawImage(loadImage(18), this.boardX + this.cursor % this.columns * this.cellStep + (this.cardSize >> 1),
                this.boardY + this.cursor / this.columns * this.rowStep + (this.cardSize >> 1), 3);
        for (int i = 0; i < this.cards.length; i++) {
            this.cards[i].draw(g, this.boardX + i % this.columns * this.cellStep, this.boardY + i / this.columns * this.rowStep, false, false);
            this.cards[i].updateFrame();
        }
        paintMinigameBar(g);
        if (this.phase == -1) {
            if (startMinigame(g, this.showTutorialCards, "\u7ffb\u5f00\u4e24\u5f20\u76f8\u540c\u7684\u724c\u5c31\u80fd\u914d\u5bf9\u3002^\u65b9\u5411\u952e\u79fb\u52a8\uff0cOK\u952e\u7ffb\u724c\u3002", loadImage(24))) {
                this.showTutorialCards = false;
            }
            return;
        }
        if (this.phase == 1) {
            endMinigame(g, this.remaining == 0);
            return;
        }
        if (!this.gridActive && this.flippedCount < 2 && this.cards[this.flippedIndexes[this.flippedCount]].isFinished()) {
            this.flippedCount++;
            this.moveCount++;
            if (this.flippedCount < 2) {
                this.gridActive = true;
            } else {
                // Both faces stay up for a moment before they are compared.
                this.timer = 10;
            }
        }
        if (this.flippedCount == 2 && --this.timer <= 0) {
            Actor first = this.cards[this.flippedIndexes[0]];
            Actor second = this.cards[this.flippedIndexes[1]];
            if (first.getAnimId() % 6 == second.getAnimId() % 6) {
                this.score++;
                this.remaining -= 2;
            } else {
                first.switchAnimation(first.getAnimId() - 6, true);
                second.switchAnimation(second.getAnimId() - 6, true);
            }
            this.flippedIndexes[0] = -1;
            this.flippedIndexes[1] = -1;
            this.flippedCount = 0;
            this.gridActive = true;
        }
        if (this.remaining == 0 || ++elapsed >= timeLimit) {
            this.phase = 1;
        }
    }

    /**
     * Catching (mode 51). Up to maxFallingItems items fall at once, one more every timer
     * frames. One that meets the catcher scores and leaves a catch effect; one that passes the
     * bottom is lost. remaining counts the catches still needed, so 0 wins.
     */
    private void paintCatchGame(Graphics g) {
        g.drawImage(loadImage(27), 0, 0, 20);
        this.catcher.draw(g, this.catcher.posX, this.catcher.posY, false, false);
        this.catcher.updateFrame();
        for (int i = this.fallingItems.size() - 1; i >= 0; i--) {
            Actor item = (Actor) this.fallingItems.elementAt(i);
            item.draw(g, item.posX, item.posY, false, false);
            item.updateFrame();
            if (this.phase != 0) {
                continue;
            }
            item.posY += 4;
            if (item.overlaps(item.getHitBoxA(false), this.catcher.getHitBoxA(false))) {
                this.score++;
                this.remaining--;
                Actor effect = spawnSprite(8, 0, false);
                effect.posX = item.posX;
                effect.posY = item.posY;
                this.effects.addElement(effect);
                this.fallingItems.removeElementAt(i);
            } else if (item.posY > 320) {
                this.fallingItems.removeElementAt(i);
            }
        }
        for (int i = this.effects.size() - 1; i >= 0; i--) {
            Actor effect = (Actor) this.effects.elementAt(i);
            effect.draw(g, effect.posX, effect.posY, false, false);
            effect.updateFrame();
            if (effect.isFinished()) {
                this.effects.removeElementAt(i);
            }
        }
        paintMinigameBar(g);
        if (this.phase == -1) {
            if (startMinigame(g, this.showTutorialCatch, "\u5de6\u53f3\u952e\u79fb\u52a8\uff0c^\u63a5\u4f4f\u4ece\u5929\u4e0a\u6389\u4e0b\u7684\u4e1c\u897f\u3002", loadImage(24))) {
                this.showTutorialCatch = false;
            }
            return;
        }
        if (this.phase == 1) {
            endMinigame(g, this.remaining <= 0);
            return;
        }
        if (--this.timer <= 0 && this.fallingItems.size() < this.maxFallingItems) {
            Actor item = spawnSprite(21, 0, false);
            item.posX = randomRange(0, 10, 230);
            item.posY = 40;
            this.fallingItems.addElement(item);
            this.moveCount++;
            this.timer = randomRange(0, 8, 24);
        }
        if (this.remaining <= 0 || ++elapsed >= timeLimit) {
            this.phase = 1;
        }
    }

    /**
     * Flowers (mode 52) on a 3 by 3 field laid out like keys 1 to 9. A flower grows in an empty
     * cell every timer frames and withers when its framesLeft run out; the input scores
     * the hits.
     */
    private void paintFlowerGame(Graphics g) {
        g.drawImage(loadImage(26), 0, 0, 20);
        for (int i = 0; i < this.flowerCells.length; i++) {
            ListNode node = this.flowerCells[i];
            int x = 50 + i % 3 * 70;
            int y = 110 + i / 3 * 70;
            g.setColor(0);
            g.drawRect(x - 34, y - 34, 68, 68);
            if (node.flower != null) {
                node.flower.draw(g, x, y, false, false);
                node.flower.updateFrame();
                if (this.phase == 0 && --node.framesLeft <= 0) {
                    node.framesLeft = -1;
                    node.flower = null;
                }
            }
            if (node.effect != null) {
                node.effect.draw(g, x, y, false, false);
                node.effect.updateFrame();
                if (node.effect.isFinished()) {
                    node.effect = null;
                }
            }
        }
        paintMinigameBar(g);
        if (this.phase == -1) {
            if (startMinigame(g, this.showTutorialFlowers, "\u6309\u6570\u5b57\u952e1-9\u6458\u4e0b\u5bf9\u5e94\u683c\u5b50\u7684\u82b1\u3002^\u597d\u82b1\u52a02\u5206\uff0c\u574f\u82b1\u51cf1\u5206\u3002", null)) {
                this.showTutorialFlowers = false;
            }
            return;
        }
        if (this.phase == 1) {
            endMinigame(g, false);
            return;
        }
        if (--this.timer <= 0) {
            int cell = randomRange(0, 0, 9);
            if (this.flowerCells[cell].flower == null) {
                // States 1, 3 and 5: one good flower (3) for every two bad ones.
                this.flowerCells[cell].flower = spawnSprite(20, (randomRange(0, 0, 3) << 1) + 1, false);
                this.flowerCells[cell].framesLeft = randomRange(0, 20, 40);
                this.moveCount++;
            }
            this.timer = randomRange(0, 5, 15);
        }
        if (++elapsed >= timeLimit) {
            this.phase = 1;
        }
    }

    /**
     * The minigames' top bar: the score on the left and the seconds left on the right, at 20
     * frames a second.
     */
    private void paintMinigameBar(Graphics g) {
        g.drawImage(loadImage(19), 0, 0, 20);
        drawOutlinedText(g, "\u5f97\u5206", 6, 6, 0, 16777215);
        drawDigits(g, loadImage(81), String.valueOf(this.score), 40, 9, 6, 1);
        drawOutlinedText(g, "\u65f6\u95f4", 150, 6, 0, 16777215);
        drawDigits(g, loadImage(81), String.valueOf((timeLimit - elapsed) / 20), 184, 9, 6, 1);
    }

    /**
     * Start phase of a minigame (phase -1). With tutorial set the rules stay up until FIRE,
     * otherwise the ready banner shows for 20 frames. Returns true when play begins.
     */
    private boolean startMinigame(Graphics g, boolean tutorial, String rules, Image picture) {
        if (tutorial) {
            String[] ruleLines = wrapText(rules + "^\u6309OK\u952e\u5f00\u59cb", font, 190, '^');
            paintRoundBox(g, 20, 150, 200, ruleLines.length * fontHeight + 10, 0);
            if (picture != null) {
                g.drawImage(picture, 120, 146, 33);
            }
            g.setColor(0);
            for (int i = 0; i < ruleLines.length; i++) {
                g.drawString(ruleLines[i], 25, 155 + i * fontHeight, 20);
            }
            if (!isKeyPressed(144)) {
                return false;
            }
        } else {
            g.drawImage(loadImage(20), 120, 160, 3);
            if (++this.bannerTimer < 20) {
                return false;
            }
        }
        this.phase = 0;
        this.bannerTimer = 0;
        return true;
    }

    /**
     * End phase of a minigame (phase 1): the win or time-up banner over the score. After 20
     * frames FIRE or the left soft key returns to the map, and the release of the mode sets
     * minigameDone for the script that waits.
     */
    private void endMinigame(Graphics g, boolean won) {
        g.drawImage(loadImage(won ? 22 : 21), 120, 140, 3);
        g.drawImage(loadImage(23), 120, 190, 3);
        String result = String.valueOf(this.score);
        drawDigits(g, loadImage(81), result, 120 - result.length() * 7 / 2, 186, 6, 1);
        if (++this.bannerTimer >= 20 && isKeyPressed(160)) {
            enterScene((byte) 10, 2, null);
        }
    }
}
