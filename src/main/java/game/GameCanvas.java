package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * These are the MIDP constants for the system face (0), the plain style (0) and the small size
     * (8).
     */
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static Font font;
    private static int charWidth;
    private static int fontHeight;
    private Main main;
    private boolean dialogOpen;
    private boolean inBackground;
    private boolean loadPending;
    boolean autoScroll;
    private boolean nameInputOpen;
    private static int levelIndex;
    boolean dirty;
    static String playerName;
    static String message;
    private static String[] attrNames;
    private static String[] affinityNames;
    private static long[] priceTableA;
    private static long[] priceTableB;
    private static int gold;
    private static int maxGold;
    private static boolean panelVisible;
    private int frameCount;
    private static int lastSelected;
    private static int lastTarget;
    private int energy;
    private static String[] itemNames;
    private SaveSlot[] menuItems = new SaveSlot[4];
    private Vector entries2 = new Vector();
    private static int animIndex;
    public static boolean keepOpen;
    private int cursorPos;
    private FrameInfo[] bubbles;
    private int animStep;
    private static String[] menuLabels2;
    private int menuIndex;
    /**
     * This reads menuLabels2 during construction, so the static block must have filled it first.
     * That array must never be null.
     */
    private int menuCount = menuLabels2.length;
    private int animStep2;
    private boolean animDone;
    private int canvasHeight;
    private int[] actorXs;
    private int[] actorYs;
    private static boolean confirmingSave;
    private static String[] menuLabels;
    public static boolean menuShown;
    private int mainCursor;
    private int itemCursor;
    private int listCursor;
    private int scrollTop;
    private int visibleRows = 5;
    private int selectedRow;
    private GameState[] entries;
    private String[] lines;
    private int lineScroll;
    private int linesPerPage = 7;
    private static String[] pauseMenuLabels;
    private static int currentSlot;
    /**
     * Like menuCount, this depends on pauseMenuLabels being set by the static block before any
     * instance exists.
     */
    private int optionCount = pauseMenuLabels.length;
    private static int starCount;
    private int selectedIndex;
    private Actor currentAnim;
    private static boolean isActive;
    private ItemList itemList;
    private Image[] itemIcons;
    private int buyCount;
    private static short[] attrValues;
    private static int tileGroupCount;
    public static int scriptId;
    public static int stateCode;
    private static short[][][] scripts;
    public static short[] animTable;
    public static boolean busyFlag;
    private static boolean firstStep;
    private static Actor curActor;
    private static int curIndex;
    private static Actor chaser;
    private static int targetX;
    private static int  targetY;
    static boolean debugMode;
    private static boolean turnPending;
    private static boolean pausedFlag;
    private byte prevMode;
    private byte mode;
    private byte sceneType;
    private int sceneFlags;
    private static String[] sceneNames;
    private String[] helpText;
    boolean dirty2;
    private boolean inDialog;
    boolean animated;
    int frameCounter = 0;
    int speed = 1;
    private int counter;
    private Actor menuActor;
    private static String[] textLines;
    private static int textHeight;
    private static int textY;
    private static int textTimer;
    private static boolean clearBg;
    private static Image textImage;
    private static boolean textTimeout;
    private static boolean textScroll;
    private static boolean textDown;
    public static boolean dialogOpen2;
    private static String dialogName;
    private static int dialogDepth;
    private static boolean advanceRequested;
    private static String[] dialogLines;
    private static char[][] dialogChars;
    private static int dialogCols;
    private static int dialogStep;
    private static int dialogLine;
    private static int dialogPos;
    private static int dialogVisible;
    private static int dialogTick;
    private static boolean dialogDone;
    private static int dialogHeight;
    private static int dialogY;
    private static int dialogWidth;
    private static int hintHeight;
    private static int hintY;
    private static int hintTitleY;
    private static int dialogTextY;
    private static int dialogTitleX;
    private static Actor dialogPanel;
    private static int[] dialogStack;
    private int fadeAlpha;
    private boolean animating;
    private static boolean captionVisible;
    private static String captionText;
    private static int idleCount;
    private static boolean scrollDone;
    private static int captionX;
    private static int captionBoxHeight;
    private static int captionBoxY;
    private static int captionY;
    private static boolean bonusActive;
    private static boolean bonusDone;
    private static int bonusValue;
    private static String[] listItems;
    private static int lineCount;
    private static int bonusTarget;
    private static int lineX;
    private static boolean inputLocked;
    private static String[] hintLines;
    private static int hintScroll;
    private static boolean canRest;
    private static boolean hintHasText;
    private static Image hintImage;
    private static int hintTextY;
    private static int hintImageX;
    private static int hintImageY;
    private static Image hintImage2;
    private static int hintX;
    private static boolean hintShown;
    private static int hintTimer;
    private static boolean fadingOut;
    private static boolean drawBusy;
    private static int fadeTick;
    private static int fadeLevel;
    private static boolean blackout;
    private static boolean effectA;
    private static boolean effectADone;
    private static int effectAStep;
    private static int effectATarget;
    private static boolean effectB;
    private static boolean effectBDone;
    private static int effectBStep;
    private static int effectBTarget;
    private static int[] shakeX;
    private static int[] shakeY;
    public static boolean confirmed;
    private int choiceCount;
    private String choiceTitle;
    private String[] choiceItems;
    int choiceIndex;
    private static String[] carInfoLines;
    private int animTimer;
    private int scrollOffset;
    private int infoIndex;
    private static ItemList inventory;
    private static ItemList activeList;
    public static Item[] itemTable;
    private static GameState[] allQuests;
    private static boolean skipFrame;
    private static short[] attrDeltas;
    static int cameraX;
    static int cameraY;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int cameraSpeed;
    private static Actor cameraFocus;
    private static boolean cameraLocked;
    private static int mapScrollX;
    private static int mapScrollY;
    private static boolean tiledMode;
    private static short[][][] mapLayers;
    private static Image[] tileImages;
    private static byte[] mapData2;
    private static boolean isWarp;
    static boolean loadingDone;
    private static int levelCount;
    private static short[] mapHeights;
    private static short[] mapWidths;
    private static byte[] srcW;
    private static byte[] srcH;
    private static byte[] flags;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static int bufWidth;
    private static int bufHeight;
    private static int  mapRows;
    private static int  mapCols;
    private static int tileCellW;
    private static int  tileCellH;
    private static int  mapPixelWidth;
    private static int  mapPixelHeight;
    private static int  rowStride;
    private static int colStride;
    private static  int  drawLeft;
    private static  int  drawRight;
    private static  int  drawTop;
    private static  int  drawBottom;
    private static int altSrcX;
    private static int altSrcY;
    private static int altSpanX;
    private static int altSpanY;
    private static int altArea;

    private static Random random;
    public static byte[] dataBuffer;
    private static int headerLen;
    private static byte[] headerBytes;
    static int actorCount;
    private static int pathCount;
    private static short[] pathIds;
    static int[] actorStates;
    private static int[] actorTimers;
    static int[] actorOffsets;
    static short[] actorAnimX;
    static short[] actorAnimY;
    static int mapSize;
    static short[] npcIds;
    static short[] npcFrames;
    static short[][] npcSteps;
    static byte[][][] mapData;
    static int battleCount;
    static int pendingScene;
    static boolean battleActive;
    static boolean sceneLoaded;
    static boolean scrollLock;
    static Image[] animImages;
    static AnimationData[] animations;
    private static int effectCount2;
    private static int[] effectIds;
    private static Object[] cachedImages;
    public static Actor[] sprites;
    public static Actor[] activePool;
    public static int effectCount;
    private static int activeCount;
    private static int poolSize;
    private static int freeStart;
    private static int freeEnd;
    private static byte[] resourceBuffer;
    private static int soundCount;
    private static Player[] musicPlayers;
    public static boolean soundLoaded;
    private static int currentSound;
    private static int currentLoopCount;
    private static long lastSoundTime;
    private static int prevKeys;
    private static int pressedKeys;
    private static int releasedKeys;

    private static int doubleTapKey;
    private static int lastPressKey;
    private static int pressTimer;
    private static int inputState;
    private static int[] keyStates;
    private static byte choice;
    private static boolean eventDone;
    private static int timeLeft;
    private static int elapsed;

    private int cursorX;
    private int cursorY;
    private byte cursorDir;
    private int score;
    private int scrollY;
    private int gridRows;
    private int columns;
    private int cardSize;
    private int boardX;
    private int cellStep;
    private int rowStep;
    private int boardY;
    private int cursor;
    private int flippedCount;
    private int[] flippedIndexes;
    private boolean gridActive;
    private boolean showTutorialCards;
    private int moveCount;
    private Actor[] cards;
    private Actor focusActor;
    private Vector eventQueue;
    private Vector effects;
    private int maxFallingItems;
    private boolean showTutorialCatch;
    private ListNode[] listNodes;
    private boolean showTutorialFlowers;
    private  String[] exitTexts;
    private  String[] lines2;

    static {
        Font.getDefaultFont();
        font = smallFont;
        charWidth = font.charWidth('\u4e2d');
        font.charWidth('A');
        // When the CJK glyph is exactly as wide as the font is tall, two pixels of line spacing
        // are added. For example, a 12 px glyph in a 12 px font gives fontHeight 14.
        fontHeight = charWidth == font.getHeight() ? charWidth + 2 : font.getHeight();
        new Vector();
        playerName = "\u79e6\u594b";
        message = "\u5c0f\u594b\u594b";
        attrNames = new String[]{"\u4f53\u529b", "\u4f53\u8d28", "\u667a\u6167", "\u9b45\u529b", "\u58f0\u8a89"};
        affinityNames = new String[]{"\u6881\u7b11\u7b11", "\u5f90\u62c9\u62c9", "\u6ce2\u5c0f\u4e1d", "\u5b9d\u9a6c\u8bfa"};
        priceTableA = new long[]{60000L, 200000L, 150000L, 100000L};
        priceTableB = new long[]{60000L, 100000L, 150000L, 200000L};
        maxGold = 500000;
        lastSelected = -1;
        lastTarget = -1;
        itemNames = new String[]{"\u6881\u7b11\u7b11", "\u5f90\u62c9\u62c9", "\u6ce2\u5c0f\u4e1d", "\u5b9d\u9a6c\u8bfa"};
        keepOpen = false;
        menuLabels2 = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u66f4\u591a\u6e38\u620f",
                "\u58f0\u97f3", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"};
        menuLabels = new String[]{"\u5c5e\u6027", "\u4efb\u52a1", "\u9053\u5177", "\u7cfb\u7edf"};
        menuShown = false;
        pauseMenuLabels = new String[]{"\u8bfb\u53d6\u6e38\u620f", "\u8bbe\u7f6e\u58f0\u97f3", "\u6e38\u620f\u5e2e\u52a9",
                "\u56de\u4e3b\u83dc\u5355"};
        starCount = 3;
        attrValues = new short[400];
        scriptId = -1;
        stateCode = -1;
        busyFlag = false;
        sceneNames = new String[]{"\u548c\u5468\u56f4\u7684\u8def\u4eba\u5bf9\u8bdd\u4f1a\u5f97\u5230\u610f\u60f3\u4e0d\u5230\u7684\u6536\u83b7\u3002",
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
        advanceRequested = true;
        dialogLines = new String[2];
        dialogChars = new char[2][];
        // This is the number of full-width characters that fit in a 225 px text line. With a
        // charWidth of 12 that is 18.
        dialogCols = 225 / charWidth;
        dialogVisible = 0;
        // The box holds two text lines plus 12 px of padding, and it is anchored to the bottom of
        // a 320 px tall screen. With fontHeight 14 it is 40 px high at y 280.
        dialogHeight = (fontHeight << 1) + 12;
        dialogY = 320 - dialogHeight;
        // This is four character widths plus 20 px of padding.
        dialogWidth = (charWidth << 2) + 20;
        hintHeight = fontHeight + 10;
        // The hint bar sits 3 px above the dialog box. With fontHeight 14 it is 24 px high, and
        // 320 - 40 - 3 - 24 puts it at y 253.
        hintY = 320 - dialogHeight - 3 - hintHeight;
        // This centres one text line vertically inside the hint bar.
        hintTitleY = hintY + (hintHeight - fontHeight) / 2;
        dialogTextY = dialogY + 5;
        dialogStack = new int[]{32, 42, 33, 34, 35, 43};
        captionBoxHeight = fontHeight + 10;
        // This centres the caption box on y 160, half of the 320 px height used above.
        captionBoxY = 160 - captionBoxHeight / 2;
        captionY = captionBoxY + 5;
        drawBusy = true;
        fadeTick = -1;
        // Paired by index, these four offsets walk the corners of a 4 px square: (-2,-2), (2,-2),
        // (2,2), (-2,-2 turned to 2) ending at (-2,2).
        shakeX = new int[]{-2, 2, 2, -2};
        shakeY = new int[]{-2, -2, 2, 2};
        confirmed = false;
        inventory = new ItemList();
        activeList = new ItemList();
        skipFrame = false;
        attrDeltas = new short[4];
        tiledMode = true;
        random = new Random(System.currentTimeMillis());
        // There is one cache slot per Resources entry, so this index range must match the indices
        // used into Resources.entries.
        cachedImages = new Object[Resources.entries.length];
        poolSize = 240;
        currentSound = 0;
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

    public static GameCanvas getInstance() {
        return Main.canvas;
    }

    public GameCanvas(Main midlet) {
        this.gridRows = 3;
        this.columns = 4;
        this.cardSize = 48;
        // Subtraction binds tighter than the shift, so the whole leftover width is halved. On a
        // 240 px screen this gives (240 - 4*48 - 10*3) >> 1 = 9, which centres the card grid.
        this.boardX = 240 - this.columns * this.cardSize - 10 * (this.columns - 1) >> 1;
        // A card's step is its width plus the same 10 px gap used in the boardX calculation.
        this.cellStep = this.cardSize + 10;
        this.rowStep = 59;
        this.boardY = 50;
        this.showTutorialCards = true;
        this.maxFallingItems = 5;
        this.showTutorialCatch = true;
        this.showTutorialFlowers = true;
        this.exitTexts = new String[]{"你确定访问游戏频道并退出游戏吗？", "确认退出", "更多精彩游戏^尽在游戏频道^wap.gamechannel.example", "是否返回主菜单？"};
        this.main = midlet;
        this.setFullScreenMode(true);
        // attrValues is static, so every construction resets the attributes shared by all
        // instances. This happens before the worker thread below starts, and start() guarantees
        // the thread sees every field set above.
        initFlags();
        (new Thread(this)).start();
    }

    private static boolean hasSaveRecord() {
        try {
            // Passing false means a store that was never created throws instead of being made. The
            // catch turns that into false, the same answer as an empty store.
            RecordStore rs = RecordStore.openRecordStore("FCWR", false);
            return rs.getNumRecords() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The layout is names, level, position, gold, animIndex, slot flags, inventory, quest states,
     * attributes and tutorial flags. loadGame reads the same sequence, so any change here must be
     * made there too. Any exception is swallowed without a save.
     */
    private void saveGame() {
        try {
            RecordStore rs = RecordStore.openRecordStore("FCWR", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(playerName);
            dos.writeUTF(message);
            dos.writeInt(levelIndex);
            dos.writeInt(Actor.hero.posX);
            dos.writeInt(Actor.hero.posY);
            dos.writeInt(gold);
            dos.writeInt(animIndex);

            int i;
            for(i = 0; i < this.menuItems.length; ++i) {
                dos.writeBoolean(this.menuItems[i].slotSelected);
            }

            // The count is written as a short, so the inventory must stay at or below 32767
            // entries to read back correctly.
            dos.writeShort(inventory.size);

            int j;
            Item item;
            for(i = 0; i < inventory.size; ++i) {
                item = inventory.getItems()[i];
                dos.writeShort(item.itemId);
                // writeByte keeps only the low 8 bits of the quantity, so one entry stores at most
                // 255 units.
                dos.writeByte(item.quantity);
            }

            dos.writeShort(allQuests.length);

            for(i = 0; i < allQuests.length; ++i) {
                GameState state = allQuests[i];
                dos.writeBoolean(state.soundOn);
                dos.writeBoolean(state.musicOn);
                dos.writeByte(state.difficulty);
                dos.writeByte(state.mode);
            }

            dos.writeShort(attrValues.length);

            for(j = 0; j < attrValues.length; ++j) {
                dos.writeShort(attrValues[j]);
            }

            dos.writeBoolean(this.showTutorialCards);
            dos.writeBoolean(this.showTutorialCatch);
            dos.writeBoolean(this.showTutorialFlowers);
            byte[] data = baos.toByteArray();
            // MIDP gives the first added record id 1, so the save always lives in record 1 and
            // each later save overwrites it instead of appending.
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
     * This rebuilds the slots, inventory and quest states from record 1. Any failure stops the
     * load at that field and leaves a mix of loaded and previous values.
     */
    private void loadGame() {
        DataInputStream dis = null;

        try {
            RecordStore rs = RecordStore.openRecordStore("FCWR", false);
            // Only record 1 is read, matching the single record that saveGame keeps.
            byte[] data = rs.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);
            playerName = dis.readUTF();
            message = dis.readUTF();
            levelIndex = dis.readInt();
            // The read order must mirror saveGame's write order field for field. The two ints
            // written after levelIndex (the hero's posX and posY) are read back here into
            // lastSelected and lastTarget.
            lastSelected = dis.readInt();
            lastTarget = dis.readInt();
            gold = dis.readInt();
            animIndex = dis.readInt();

            int i;
            for(i = 0; i < this.menuItems.length; ++i) {
                // The slots are built fresh on every load, with labels taken from itemNames.
                // itemNames needs at least as many entries as menuItems has, which is four.
                this.menuItems[i] = new SaveSlot(this);
                this.menuItems[i].slotId = i;
                this.menuItems[i].slotLabel = itemNames[i];
                this.menuItems[i].slotSelected = dis.readBoolean();
            }

            inventory.clear();
            inventory = new ItemList();
            short itemCount = dis.readShort();

            int j;
            int k;
            short questCount;
            for(i = 0; i < itemCount; ++i) {
                short itemId = dis.readShort();
                // readByte is signed, so a quantity above 127 comes back negative (200 reads as
                // -56), and the loop below then adds nothing for that entry.
                byte amount = dis.readByte();

                for(k = 0; k < amount; ++k) {
                    // The inventory is rebuilt one unit at a time rather than by setting quantity
                    // directly.
                    inventory.addById(itemId);
                }
            }

            questCount = dis.readShort();

            // The stored count is trusted as is. If it is larger than allQuests.length, the index
            // throws, the catch below ends the load, and every field read so far keeps its new
            // value.
            for(i = 0; i < questCount; ++i) {
                GameState state = allQuests[i];
                state.soundOn = dis.readBoolean();
                state.musicOn = dis.readBoolean();
                state.difficulty = dis.readByte();
                state.mode = dis.readByte();
            }

            short attrCount = dis.readShort();

            // attrValues has 400 slots. A stored count above that throws partway through, leaving
            // the earlier attributes overwritten and the tutorial flags untouched.
            for(j = 0; j < attrCount; ++j) {
                attrValues[j] = dis.readShort();
            }

            this.showTutorialCards = dis.readBoolean();
            this.showTutorialCatch = dis.readBoolean();
            this.showTutorialFlowers = dis.readBoolean();
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // This closes the data stream even when reading failed partway through.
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
     * This sets the first two attributes to 1 and clears every other slot of the 400-entry table
     * to 0.
     */
    private static void initFlags() {
        attrValues[0] = 1;
        attrValues[1] = 1;
        attrValues[2] = 0;

        for(int i = 3; i < attrValues.length; ++i) {
            attrValues[i] = 0;
        }

    }

}
