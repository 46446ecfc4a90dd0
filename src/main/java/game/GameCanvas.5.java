package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int fontHeight;
    boolean dirty;
    boolean ready;
    static String statusText;
    private static int gold;
    private static int maxGold;
    private FrameInfo[] bubbles;
    public static boolean running;
    private static int starCount;
    private int selectedIndex;
    private Actor currentAnim;
    private static boolean isActive;
    private ItemList itemList;
    private Image[] itemIcons;
    private int buyCount;
    public static boolean busyFlag;
    static boolean debugMode;
    boolean inputLocked;
    boolean menuOpen;
    int frameCounter = 0;
    public static boolean soundOn;
    public static boolean musicOn;
    int choiceIndex;
    private static String[] carInfoLines;
    private int animTimer;
    private int scrollOffset;
    private int infoIndex;
    private static ItemList inventory;
    private static ItemList activeList;
    public static Item[] catalog;
    static int tickCount;
    static int stepCount;
    static byte[][][] mapData;
    private static Object[] cachedImages;

    /**
     * Five bars share a bottom edge: bar i has y = 131 - 12i and height 20 + 12i, so each ends at
     * 151. The first starCount bars are repainted in the highlight colour, and counts above 5 fill
     * all of them.
     */
    private void drawStarRating(Graphics g) {
        paintMenuFrame(g);
        paintRoundBox(g, 44, 41, 176, 208, 16777215);

        drawFrame(g, 1, loadImage(2), 107, 46, 0, 20, 49, 13);
        for (int i = 0; i < 5; i++) {
            int x = 79 + i * 24;
            int barHeight = 20 + i * 12;
            int y = 131 - i * 12;
            g.setColor(14148344);
            g.fillRoundRect(x, y, 10, barHeight, 8, 8);

            if (i < starCount) {
                g.setColor(3639791);
                g.fillRoundRect(x, y, 10, barHeight, 8, 8);
            }
        }

        g.setColor(3639791);
        g.drawLine(54, 170, 210, 170);

        g.drawImage(loadImage(77), 117, 191, 20);
        // With no stars an extra overlay is drawn on top
        if (starCount == 0) {
            g.drawImage(loadImage(78), 113, 190, 20);
        }
        drawFrame(g, 1, loadImage(67), 190, 234, 0, 20, 27, 13);
    }




    /**
     * Adds a signed amount, so negative values spend, and clamps the result to 0..maxGold.
     */
    private static void addGold(long amount) {
        gold = (int) (gold + amount);
        if (gold > maxGold) {
            gold = maxGold;
        }

        if (gold < 0) {
            gold = 0;
        }
    }


    private void resetSelection() {
        byte targetMode = (byte) 38;
        int duration = 4;
        int animType = 7;

        selectedIndex = 0;

        currentAnim = spawnSprite(animType, 0, false);

        enterScene(targetMode, duration, null);
    }


    /**
     * Opens the category-1 detail view with unlocked items only. The images loaded here are freed
     * by leaveCategoryOne, so the two lists must stay in step.
     */
    private void enterCategoryOne() {
        byte targetMode = (byte) 31;
        int duration = 4;

        // 进入状态
        isActive = true;

        // 加载资源
        loadImage(79);
        loadImage(92);
        loadImage(5);
        loadImage(76);

        itemIcons = new Image[4];
        for (int i = 0; i < itemIcons.length; i++) {
            // Icons 63 to 66 fill the four slots; leaveCategoryOne clears the same range.
            itemIcons[i] = loadImage(i + 63);
        }

        itemList = new ItemList();
        for (int i = 0; i < catalog.length; i++) {
            // Every catalog entry must be non-null here.
            if (catalog[i].unlocked && catalog[i].category == 1) {
                itemList.add(catalog[i]);
            }
        }
        selectStock(itemList, 1, 20);

        // Only the detail views turn on wrapping; the list view leaves it as it is.
        activeList.wrapping = true;

        enterScene(targetMode, duration, null);
    }

    private void leaveCategoryOne() {
        isActive = false;
        cachedImages[79] = null;
        cachedImages[92] = null;
        cachedImages[5] = null;
        cachedImages[76] = null;

        itemIcons = null;

        for (int i = 0; i < 4; i++) {
            cachedImages[i + 63] = null;
        }

        // Task status is updated before the return to scene 10.
        updateTaskStatus();

        enterScene((byte) 10, 2, null);
    }




    private void drawItemDetail(Graphics g) {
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

        // Subtraction binds before >>, so this centres the icon in the 176x100 box: a 60 px wide
        // icon lands at x = 32 + 58 = 90. The cursor indexes the four-entry icon array, so the
        // list must hold at most four items.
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

        // carInfoLines and the scroll state fields are shared by drawItemDetail, drawDetailPage
        // and drawItemList, so scroll progress carries across these views.
        int lineCount = carInfoLines.length;

        // Each line is drawn twice. The second copy starts lineCount lines lower, rounded up to an
        // even count, because scrolling moves in two-line steps. With fontHeight 12 and three
        // lines, a line is 14 px and the copy begins 56 px down, so the wrap back to 0 at offset
        // 56 shows the same text. With one line, k < lineCount keeps a single copy.
        for (int k = 0; k < 2; k++) {
            if (k < lineCount) {
                for (int j = 0; j < lineCount; j++) {
                    g.drawString(carInfoLines[j],
                            44,
                            56 - scrollOffset - infoIndex + 145 + (j + k * (lineCount % 2 == 0 ? lineCount : lineCount + 1)) * (fontHeight + 2),
                            20);
                }
            }
        }

        // Scrolling starts only past two lines, the height of the clip. After 21 waiting frames,
        // infoIndex grows 5 px a frame until it reaches two lines (28 px at fontHeight 12). It is
        // then folded into scrollOffset and the wait restarts.
        if (lineCount > 2) {
            if (animTimer > 20) {
                infoIndex += 5;

                if (infoIndex >= fontHeight + 2 << 1) {
                    infoIndex = fontHeight + 2 << 1;
                    scrollOffset += infoIndex;
                    infoIndex = 0;
                    animTimer = 0;

                    // With three 14 px lines the offset goes 28, then 56, which is past 42 and
                    // resets to 0.
                    if (scrollOffset >= lineCount * (fontHeight + 2)) {
                        scrollOffset = 0;
                    }
                }
            } else {
                animTimer++;
            }
        }

        // Restores the full-screen clip; without it everything drawn below would be cut to the
        // text band.
        g.setClip(0, 0, 240, 320);

        g.setColor(3639791);
        g.drawLine(42, 196, 198, 196);

        drawFrame(g, 0, loadImage(76), 35, 249, 0, 20, 27, 13);
        drawFrame(g, 1, loadImage(76), 178, 249, 0, 20, 27, 13);
    }


    /**
     * Same as enterCategoryOne for category 2, with strip image 10 and icons 11 to 14;
     * leaveCategoryTwo frees the same set.
     */
    private void enterCategoryTwo() {
        // ID 常量
        byte targetMode = (byte) 33;
        int duration = 4;

        // 进入状态
        isActive = true;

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

        itemList = new ItemList();
        for (int i = 0; i < catalog.length; i++) {
            if (catalog[i].unlocked && catalog[i].category == 2) {
                itemList.add(catalog[i]);
            }
        }
        selectStock(itemList, 1, 20);
        activeList.wrapping = true;
        enterScene(targetMode, duration, null);
    }

    private void leaveCategoryTwo() {
        isActive = false;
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
     * Same layout and scroll rules as drawItemDetail, with title frame 1, name strip image 10 and
     * the category-two icons.
     */
    private void drawDetailPage(Graphics graphics) {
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
        int length = carInfoLines.length;
        for (int i = 0; i < 2; i++) {
            if (i < length) {
                for (int i2 = 0; i2 < length; i2++) {
                    graphics.drawString(carInfoLines[i2], 44, 56 - scrollOffset - infoIndex + 145 + (i2 + i * (length % 2 == 0 ? length : length + 1)) * (fontHeight + 2), 20);
                }
            }
        }
        if (length > 2) {
            if (animTimer > 20) {
                infoIndex += 5;
                if (infoIndex >= fontHeight + 2 << 1) {
                    infoIndex = fontHeight + 2 << 1;
                    scrollOffset += infoIndex;
                    infoIndex = 0;
                    animTimer = 0;
                    if (scrollOffset >= length * (fontHeight + 2)) {
                        scrollOffset = 0;
                    }
                }
            } else {
                animTimer++;
            }
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(3639791);
        graphics.drawLine(42, 196, 198, 196);
        drawFrame(graphics, 0, loadImage(76), 35, 249, 0, 20, 27, 13);
        drawFrame(graphics, 1, loadImage(76), 178, 249, 0, 20, 27, 13);
    }

    /**
     * Shows unlocked category-0 items in pages of 4 rows. Image 41 holds the arrows used when the
     * list outgrows a page.
     */
    private void enterListView() {
        byte b = 34;
        int frameDelay = 4;

        isActive = true;
        loadImage(79);
        loadImage(92);
        loadImage(76);
        loadImage(41);

        itemList = new ItemList();
        for (int i = 0; i < catalog.length; i++) {
            if (catalog[i].unlocked && catalog[i].category == 0) {
                itemList.add(catalog[i]);
            }
        }
        selectStock(itemList, 4, 20);
        enterScene(b, frameDelay, null);
    }

    private void drawItemList(Graphics graphics) {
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
        // An empty list draws only the frame, with no rows or arrows.
        if (listSize > 0) {
            for (int i = 0; i < visibleCount && offset + i < listSize; i++) {
                int listIndex = offset + i;
                // Text offset inside a 22 px row: at fontHeight 12 it is (22 - 12 + 3) / 4 = 3, so
                // the first row's text sits at y 109.
                int text_Y = 106 + i * 22 + (22 - fontHeight + 3) / 4;
                // The info text scrolls only while the cursor row is on this page, since this
                // block runs for that row alone.
                if (cursor == listIndex) {
                    int y = 106 + i * 22;

                    graphics.setColor(3639791);
                    graphics.drawRoundRect(48, y, 144, fontHeight + 2, 8, 8);

                    graphics.setColor(0);
                    graphics.setClip(32, 206, 240, 2 * fontHeight);

                    int length = carInfoLines.length;

                    for (int k = 0; k < 2; k++) {
                        if (k < length) {
                            for (int j = 0; j < length; j++) {
                                graphics.drawString(carInfoLines[j], 44,
                                        56 - scrollOffset - infoIndex + 150 + (j + k * (length % 2 == 0 ? length : length + 1)) * fontHeight,
                                        20);
                            }
                        }
                    }

                    if (length > 2) {
                        if (animTimer > 20) {
                            infoIndex += 5;
                            if (infoIndex >= fontHeight + 2 << 1) {
                                infoIndex = fontHeight + 2 << 1;
                                scrollOffset += infoIndex;
                                infoIndex = 0;
                                animTimer = 0;
                                if (scrollOffset >= length * (fontHeight + 2)) {
                                    scrollOffset = 0;
                                }
                            }
                        } else {
                            animTimer++;
                        }
                    }
                }
                // Resets the clip set for the cursor row, so names and prices in this and later
                // rows are not cut off.
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.drawString(items[listIndex].name, 52, text_Y, 20);
                graphics.drawString(padNumber(items[listIndex].price, 1), 132, text_Y, 20);
            }
            // Arrows appear only when the list exceeds one page: up while rows are hidden above,
            // down while rows remain below.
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
     * Returns to scene 34, the one enterListView opens, but with duration 2.
     */
    private void goBack() {
        enterScene((byte) 34, 2, null);
    }

    private void handleInput() {
        // Back is checked first, so it wins over any other key in the same call.
        if (isSecondFlagSet(64)) {
            goBack();
            return;
        }
        // Only one of up, down or confirm is handled per call. Stepping keeps buyCount within 1 to
        // 100 once it starts in that range.
        if (isFlagSet(256)) {
            if (buyCount < 100) buyCount++;
        } else if (isFlagSet(2048)) {
            if (buyCount > 1) buyCount--;
        } else if (isSecondFlagSet(160)) {
            Item current = activeList.getCurrent();
            long totalCost = buyCount * current.price;
            // Buying happens only when gold covers the whole amount, so addGold's clamp at zero is
            // not reached here. For example, 3 units at price 40 need 120 gold.
            if (gold >= totalCost) {
                addGold(-totalCost);
                // The same Item reference is added once per unit bought.
                for (int i = 0; i < buyCount; i++) {
                    inventory.add(current);
                }
                showScrollText("获得 " + current.name + "×" + buyCount);
                goBack();
            } else {
                showScrollText("金钱不足");
            }
        }
    }



}
