package game;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas: paints the scene, the status bar and the menu and info pages,
// and handles the upgrade and talent screens.
public final class GameCanvas extends Canvas implements Runnable 
{
    private static int fontHeight;
    boolean autoScroll;
    boolean dirty;
    static String message;
    private static int gold;
    private static boolean panelVisible;
    private int frameCount;
    private Vector entries2 = new Vector();
    private static int animIndex;
    private FrameInfo[] bubbles;
    private static String[] menuLabels;
    public static boolean effectsDisabled;
    private int mainCursor;
    private int itemCursor;
    private int listCursor;
    private int scrollTop;
    private int visibleRows = 5;
    private int selectedRow;
    private Slot[] entries;
    private String[] lines;
    private int lineScroll;
    private int linesPerPage = 7;
    private static int currentSlot;
    private int optionCount = upgradeOptions.length;
    private static short[] attrValues;
    public static int stateCode;
    public static short[] animTable;
    public static boolean busyFlag;
    static boolean debugMode;
    boolean dirty2;
    boolean animated;
    int frameCounter = 0;
    private static boolean effectB;
    private static boolean effectBDone;
    private static int effectBStep;
    private static int effectBTarget;
    private static int[] shakeX;
    private static int[] shakeY;
    public static boolean confirmed;
    private static String[] carInfoLines;
    private int animTimer;
    private int scrollOffset;
    private int infoIndex;
    private static ItemList activeList;
    private static Slot[] allQuests;
    static int cameraX;
    static int cameraY;
    private static int tileShiftX;
    private static int tileShiftY;
    private static boolean tiledMode;
    private static short[][][] mapLayers;
    private static Image[] tileImages;
    private static byte[] mapData2;
    private static boolean isWarp;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static int bufWidth;
    private static int bufHeight;
    private static int mapRows;
    private static int mapCols;
    private static int tileCellW;
    private static int tileCellH;
    private static int drawLeft;
    private static int drawRight;
    private static int drawTop;
    private static int drawBottom;
    static int actorCount;
    static Image[] animImages;
    private static Object[] cachedImages;
    public static Actor[] sprites;
    public static Actor[] activePool;
    public static int effectCount;
    private static int activeCount;
    private static int freeStart;
    private static int freeEnd;

    /**
     * Each frame runs in a fixed order: shake offset, move pending sprites in, update, remove
     * flagged sprites, sort, camera, background tiles, sprites, foreground tile layer, status bar.
     * Sorting and the camera must follow the updates so drawing uses this frame's positions.
     */
    private void paintScene(Graphics graphics) {
        if (effectB) {
            Graphics shakeGfx = graphics;
            // The shake offset cycles through the first four entries of shakeX and shakeY.
            graphics.translate(shakeX[effectBStep % 4], shakeY[effectBStep % 4]);
            // The test uses the step value from before the increment. With a start of 0 and a
            // target of 3, effectBDone is set on the fifth frame, when 4 is compared.
            if (effectBStep++ > effectBTarget) {
                effectBDone = true;
                shakeGfx.translate(0, 0);
            }
        }
        // move pending sprites into the active range
        if (freeEnd > 0) {
            // Pending sprites sit in one run starting at freeStart. Each is swapped into the slot
            // just past the active range, so the array stays a permutation and no actor is lost.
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
                // This resets the actor that the swap moved out to freeStart.
                sprites[freeStart].reset();
                addVisibleSprite(index);
                freeStart++;
            }
            // freeEnd is cleared so the pending batch moves in only once.
            activeCount += freeEnd;
            freeEnd = 0;
        }
        // Type-2 actors at stage 2 are updated here and again in the next loop, so they get two
        // updates per frame.
        for (int i = 0; i < activeCount; i++) {
            if (sprites[i].type == 2 && sprites[i].getStage() == 2) {
                sprites[i].update();
            }
        }
        for (int i = 0; i < activeCount; i++) {
            sprites[i].update();
        }
        // Actors flagged 64 leave the scene. Slots below actorCount are reset in place, get flag
        // 28 and keep their place in the active range. Higher slots are swapped towards the end
        // and the active count shrinks. The visible list is rebuilt after each removal.
        for (int i = 0; i < activeCount; i++) {
            Actor sprite;
            if ((sprite = sprites[i]).hasFlag(64)) {
                int slot;
                if ((slot = sprite.slot) < actorCount) {
                    sprites[slot].reset();
                    sprites[slot].slot = slot;
                    sprites[slot].setFlag(28, true);
                } else {
                    // This reads sprites[j + 1], so sprites must have at least one slot past the
                    // last active actor.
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
        // Only the first effectCount entries are sorted. They are drawn in that order, so later
        // entries paint over earlier ones.
        mergeSort(activePool, effectCount);
        updateCamera(false);
        Graphics canvasGfx = graphics;
        GameCanvas scene = this;
        if (tileImages != null) {
            int clipWidth = canvasGfx.getClipWidth();
            int clipHeight = canvasGfx.getClipHeight();
            int camX = cameraX;
            int camY = cameraY;
            // This is the visible tile range for the 240x320 screen, clamped to the map below.
            // With 16-pixel tiles and camX 100, columns 6 through 21 are covered.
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
            // In tiled mode the background lives in a back buffer. After a warp the whole visible
            // range is redrawn. After that, only the strips the camera newly exposes are drawn.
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
                        // This draws one strip on one side only. For example, if right moves from
                        // 21 to 22, only column 22 is drawn.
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
                // Here endX > startX means the view does not cross the buffer's right edge.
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
            // This restores the clip size read on entry, with its origin at 0,0.
            canvasGfx.setClip(0, 0, clipWidth, clipHeight);
        }
        for (int i = 0; i < effectCount; i++) {
            activePool[i].draw(graphics);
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
                    // Each cell keeps the tile number plus one in its low 12 bits, so 0 means
                    // empty and gives tile -1, which is skipped. The top 4 bits hold the
                    // transform. For example, 0x3005 gives tile 4 with transform 3.
                    int tile = ((cell = mapLayers[2][row][col]) & 0xfff) - 1;
                    int transform = (cell & 0xf000) >> 12;
                    int screenX = (col << tileShiftX) - camX;
                    int screenY = (row << tileShiftY) - camY;
                    // mapData2[2] is the number of tiles per row in the layer-2 tileset. With 8
                    // per row, tile 10 is read from column 2, row 1. For empty cells these values
                    // are computed but not used.
                    int srcX = tile % mapData2[2] << tileShiftX;
                    int srcY = tile / mapData2[2] << tileShiftY;
                    if (tile >= 0) {
                        drawTransformed(spriteGfx, tileImages[2], srcX, srcY, tileCellW, tileCellH, transform,
                                screenX, screenY, 0);
                    }
                }
            }
            spriteGfx.setClip(0, 0, clipWidth, clipHeight);
        }
        if (!effectsDisabled) {
            // The bar stays shown unless the player is within 25 pixels of the screen bottom.
            // While effectsDisabled is set, the last choice is kept.
            if (320 - (Actor.player.y - cameraY) >= 25) {
                panelVisible = true;
            } else {
                panelVisible = false;
            }
        }
        // frameCount slides the bar 3 pixels per frame between 0 (at y 276) and 44 (at y 320,
        // off-screen). Because of the step size it can read 45 or -1 for one frame before it is
        // clamped.
        if (panelVisible) {
            if (frameCount > 0) {
                frameCount -= 3;
            } else {
                frameCount = 0;
            }
        } else if (frameCount < 44) {
            frameCount += 3;
        } else {
            frameCount = 44;
        }
        paintStatusBar(graphics, 0, 276 + frameCount);
    }

    private void paintStatusBar(Graphics graphics, int x, int y) {
        graphics.drawImage(loadImage(19), 0, y, 20);
        graphics.drawImage(loadImage(88), 6, y + 8, 20);
        graphics.drawImage(loadImage(87), 120, y + 22, 20);
        drawDigitsRight(graphics, loadImage(81), String.valueOf(attrValues[4]), 160, y + 22 + 3, 6, 1);
        graphics.drawImage(loadImage(0), 165, y + 22, 20);
        drawDigitsRight(graphics, loadImage(81), String.valueOf(gold), 230, y + 22 + 3, 6, 1);
    }

    private void tryUpgrade() {
        int stage;
        // Stage 14 and above only restores the base animation. Otherwise the image for animIndex
        // is loaded before switching to base + 18.
        if ((stage = Actor.player.getStage()) >= 14) {
            Actor.player.setAnimation(Actor.player.baseAnim, true);
            return;
        }
        loadAnimation(animIndex);
        Actor.player.setAnimation(Actor.player.baseAnim + 18, true);
    }

    private static void loadAnimation(int level) {
        // The image index counts down from 34 as the level rises. For example, level 2 uses image
        // 32.
        int imageIndex = 34 - level;
        // The old image for slot 1 is released first, so only one such image is held at a time.
        animImages[Actor.player.anim.imageIds[1]] = null;
        Actor.player.anim.imageIds[1] = imageIndex;
        try {
            animImages[imageIndex] = Image.createImage(new StringBuffer("/").append(AssetTables.imageNames[imageIndex])
                    .toString());
        } catch (Exception exception) {
            System.out.println("   error animation image");
        }
        // If the load failed, this takes whatever that slot already held.
        Actor.player.images[1] = animImages[imageIndex];
    }

    private static void paintRoundBox(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setColor(0);
        // A black outline drawn one pixel larger on each side frames the white box.
        graphics.fillRoundRect(x - 1, y - 1, width + 2, height + 2, 14, 14);
        graphics.setColor(16777215);
        graphics.fillRoundRect(x, y, width, height, 14, 14);
    }

    /**
     * This drops the cached images the menu pages load, so they are loaded again on next use. It
     * also re-enables the automatic hiding of the status bar.
     */
    private static void clearImageCache() {
        effectsDisabled = false;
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
        // The side menu is drawn only once the status bar has slid fully back to y 276.
        if (frameCount > 0) {
            return;
        }
        // Each label row is 17 pixels apart, and a label strip image is split into equal frames of
        // 52 / length pixels. With 4 labels: height 72, top y 204, frames 13 pixels high.
        int menuHeight = 52 + 5 * menuLabels.length;
        int menuY = 320 - menuHeight - 44;
        paintRoundBox(graphics, 0, menuY, 43, menuHeight + 20, 16777215);
        graphics.setColor(3639791);
        graphics.fillRect(0, menuY + 4 + mainCursor * 17, 43, 15);
        for (int i = 0; i < menuLabels.length; i++) {
            drawFrame(graphics, i, loadImage(1), 7, menuY + 5 + i * 17, 0, 20, 27, 52 / menuLabels.length);
        }
        paintStatusBar(graphics, 0, 276 + frameCount);
    }

    private void paintSkillsPage(Graphics graphics) {
        paintMenuFrame(graphics);
        paintRoundBox(graphics, 44, 41, 176, 208, 16777215);
        drawFrame(graphics, mainCursor, loadImage(39), 101, 46, 0, 20, 61, 60 / menuLabels.length);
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
        drawFrame(graphics, ((Partner) entries2.elementAt(itemCursor)).id, loadImage(62), 113, 154, 0, 20, 37, 13);
        graphics.setColor(14148344);
        graphics.fillRoundRect(54, 175, 156, 56, 10, 10);
        // This clip shows image 86 from the bottom up, 24 pixels for a value of 100. A value of 50
        // clips from y 199, showing its lower part.
        graphics.setClip(86, 211 - 24 * attrValues[9 + ((Partner) entries2.elementAt(itemCursor)).id] / 100, 240, 320);
        graphics.drawImage(loadImage(86), 86, 187, 20);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(loadImage(85), 84, 185, 20);
        graphics.drawImage(loadImage(29), 82, 216, 20);
        drawFrame(graphics, itemCursor, loadImage(61), 154, 175, 0, 20, 49, 56);
        drawFrame(graphics, 1, loadImage(67), 190, 234, 0, 20, 27, 13);
    }

    private void paintQuestPage(Graphics graphics) {
        paintMenuFrame(graphics);
        paintRoundBox(graphics, 44, 41, 176, 208, 16777215);
        drawFrame(graphics, mainCursor, loadImage(39), 101, 46, 0, 20, 61, 60 / menuLabels.length);
        graphics.drawImage(loadImage(40), 98, 75, 20);
        drawFrame(graphics, 0, loadImage(40), 162, 75, 2, 20, 4, 8);
        graphics.setColor(16234567);
        graphics.fillRoundRect(107, 70, 50, 20, 5, 5);
        drawFrame(graphics, ((Partner) entries2.elementAt(listCursor)).id, loadImage(62), 113, 74, 0, 20, 37, 13);
        graphics.setColor(3639791);
        graphics.drawLine(54, 94, 210, 94);
        int rowHeight = fontHeight + 4;
        // Empty boxes fill all visibleRows even when entries is null or shorter. Locked entries
        // show "???" and no status.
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
                if (entries[row].unlocked) {
                    graphics.setColor(0);
                    graphics.drawString(entries[row].title, 59, 98 + (row - scrollTop) * (rowHeight + 5), 20);
                } else {
                    graphics.setColor(0);
                    graphics.drawString("???", 59, 98 + (row - scrollTop) * (rowHeight + 5), 20);
                }
                if (entries[row].unlocked && entries[row].finished) {
                    graphics.setColor(2928950);
                    graphics.drawString("已完成", 159, 98 + (row - scrollTop) * (rowHeight + 5), 20);
                } else if (entries[row].unlocked && !entries[row].finished) {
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

    /**
     * Returns null, not an empty array, when no quest has this category, so callers must check for
     * null.
     */
    private static Slot[] filterQuests(int category) {
        Vector vector = new Vector();
        for (int i = 0; i < allQuests.length; i++) {
            if (allQuests[i].category == category) {
                vector.addElement(allQuests[i]);
            }
        }
        int size;
        if ((size = vector.size()) <= 0) {
            return null;
        }
        Slot[] slot = new Slot[size];
        for (int i = 0; i < size; i++) {
            slot[i] = (Slot) vector.elementAt(i);
        }
        return slot;
    }

    private void paintListPage(Graphics graphics) {
        paintMenuFrame(graphics);
        paintRoundBox(graphics, 44, 41, 176, 208, 16777215);
        drawFrame(graphics, 4, loadImage(2), 101, 46, 0, 20, 49, 13);
        graphics.setColor(3639791);
        graphics.drawLine(54, 76, 210, 76);
        graphics.drawLine(54, 243, 210, 243);
        graphics.setColor(0);
        // lines must not be null. Arrows appear only when there are lines above or below the page.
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

    private void paintTalentPage(Graphics graphics) {
        paintMenuFrame(graphics);
        paintRoundBox(graphics, 44, 41, 176, 208, 16777215);
        drawFrame(graphics, mainCursor, loadImage(39), 101, 46, 0, 20, 61, 60 / menuLabels.length);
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
                // With fontHeight 16, the text sits (22 - 16 + 3) / 4 = 2 pixels below the row
                // top.
                int textY = (rowY = 91 + row * 22) + (22 - fontHeight + 3) / 4;
                if (cursor == index) {
                    graphics.setColor(3639791);
                    graphics.drawRoundRect(60, rowY - 2, 144, fontHeight + 2, 8, 8);
                    graphics.setColor(0);
                    // The selected entry's description is clipped to a window two text lines high
                    // at y 191.
                    graphics.setClip(44, 191, 240, 2 * fontHeight);
                    // the description of the selected entry scrolls upwards in a two-line window
                    int lineCount = carInfoLines.length;
                    // The description is drawn twice. The second copy starts lineCount lines
                    // lower, rounded up to even, so the scroll wraps with no gap. With 3 lines,
                    // the copy starts 4 lines down.
                    for (int pass = 0; pass < 2; pass++) {
                        if (pass < lineCount) {
                            for (int line = 0; line < lineCount; line++) {
                                graphics.drawString(carInfoLines[line], 56,
                                        (41 - scrollOffset) - infoIndex + 150 + (line + pass * (lineCount % 2 == 0 ? lineCount : lineCount + 1)) * fontHeight,
                                        20);
                            }
                        }
                    }
                    // The description scrolls only when it is longer than two lines. It waits 21
                    // frames, then moves 5 pixels per frame until two line heights have passed,
                    // then commits that to scrollOffset. It returns to 0 after lineCount line
                    // heights.
                    if (lineCount > 2) {
                        if (animTimer > 20) {
                            infoIndex += 5;
                            if (infoIndex >= (fontHeight + 2) << 1) {
                                infoIndex = (fontHeight + 2) << 1;
                                scrollOffset += infoIndex;
                                infoIndex = 0;
                                animTimer = 0;
                                if (scrollOffset >= lineCount * (fontHeight + 2)) {
                                    scrollOffset = 0;
                                }
                            }
                        } else {
                            animTimer++;
                        }
                    }
                }
                // The clip is reset for every row because the selected row narrowed it.
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.drawString(items[index].name, 64, textY, 20);
                // The count is padded to two digits.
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

    /**
     * Returns true only when all five zoneAt readings at the player's x and z are 2.
     */
    private static boolean checkAllTwos() {
        int[] values;
        (values = new int[5])[0] = Actor.zoneAt(Actor.player.x, Actor.player.z);
        values[1] = Actor.zoneAt(Actor.player.x, Actor.player.z);
        values[2] = Actor.zoneAt(Actor.player.x, Actor.player.z);
        values[3] = Actor.zoneAt(Actor.player.x, Actor.player.z);
        values[4] = Actor.zoneAt(Actor.player.x, Actor.player.z);
        if (values[0] == 2 && values[1] == 2 && values[2] == 2 && values[3] == 2 && values[4] == 2) {
            return true;
        }
        return false;
    }

    private void resetWindow() {
        enterScene((byte) 27, 2, null);
    }

    private void paintUpgradePage(Graphics graphics) {
        paintMenuFrame(graphics);
        paintRoundBox(graphics, 44, 41, 176, 208, 16777215);
        drawFrame(graphics, mainCursor, loadImage(39), 101, 46, 0, 20, 61, 60 / menuLabels.length);
        // Option rows are 30 pixels apart, and the one at currentSlot is filled in the highlight
        // colour.
        for (int i = 0; i < optionCount; i++) {
            graphics.setColor(14148344);
            graphics.fillRoundRect(97, 91 + i * 30, 70, 24, 5, 5);
            if (i == currentSlot) {
                graphics.setColor(16234567);
                graphics.fillRoundRect(97, 91 + i * 30, 70, 24, 5, 5);
            }
            drawFrame(graphics, i, loadImage(2), 107, 96 + i * 30, 0, 20, 49, 13);
        }
        drawFrame(graphics, 0, loadImage(67), 47, 234, 0, 20, 27, 13);
        drawFrame(graphics, 1, loadImage(67), 190, 234, 0, 20, 27, 13);
    }
}
