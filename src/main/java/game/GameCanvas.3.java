package game;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas; paints the screen for the current game state.
public final class GameCanvas extends Canvas implements Runnable {
    private static Font font;
    private boolean suspended;
    boolean autoScroll;
    boolean dirty;
    static String message;
    private static int gold;
    private int energy;
    private Vector entries = new Vector<>();
    private int cursorPos;
    private int animStep;
    private static String[] menuLabels;
    private int menuIndex;
    private int animStep2;
    private boolean animDone;
    private int canvasHeight;
    private int[] actorXs;
    private int[] actorYs;
    private static boolean confirmingSave;
    public static boolean effectsDisabled;
    private int itemCursor;
    private int selectedIndex;
    private Actor currentAnim;
    private int buyCount;
    private static short[] attrValues;
    public static int stateCode;
    public static short[] animTable;
    public static boolean busyFlag;
    static boolean debugMode;
    private byte prevMode;
    private String[] helpText;
    boolean dirty2;
    private boolean inDialog;
    boolean animated;
    int frameCounter = 0;
    private int counter;
    private Actor menuActor;
    public static boolean dialogOpen;
    private static boolean advanceRequested;
    private static char[][] dialogChars;
    private static int dialogVisible;
    private static boolean dialogDone;
    private int fadeAlpha;
    private boolean animating;
    private static boolean captionVisible;
    private static String captionText;
    private static int captionX;
    private static int captionBoxHeight;
    private static int captionBoxY;
    private static int captionY;
    private static boolean bonusActive;
    private static boolean bonusDone;
    private static int bonusValue;
    private static int bonusTarget;
    private static boolean inputLocked;
    private static Image hintImage;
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
    public static boolean confirmed;
    int choiceIndex;
    public static Effect[] catalog;
    static int cameraX;
    static int cameraY;
    public static byte[] data;
    static int actorCount;
    static int[] actorStates;
    static int[] actorOffsets;
    static short[] actorAnimX;
    static short[][] npcSteps;
    public static boolean optionOn;

    private void drawDialogScene(Graphics gr) {
        fillScreen(gr, 0);
        gr.setColor(4302319);
        gr.fillRect(0, 20, 240, this.canvasHeight);
        gr.drawImage(loadImage(9), this.actorXs[1], this.actorYs[1], 20);
        // Shift binds looser than subtraction, so this is (canvasHeight - 68) / 2 + 20, centring a
        // 68-pixel block below the 20-pixel top band. A canvasHeight of 280 gives 126.
        int y = (this.canvasHeight - 68 >> 1) + 20;
        gr.drawImage(loadImage(17), 66, y, 20);
        gr.drawImage(loadImage(9), this.actorXs[0], this.actorYs[0], 20);
        // Each actor moves 4 pixels right per frame. Once its x reaches 240 it restarts at -86,
        // off the left edge, at a new random height inside the band.
        for (int i = 0; i < this.actorXs.length; i++) {
            this.actorXs[i] += 4;
            if (this.actorXs[i] >= 240) {
                this.actorXs[i] = -86;
                this.actorYs[i] = randomRange(0, 20, this.canvasHeight - 40);
            }
        }
        // Frames 0-9 show only the scene and frames 10-19 add an extra image. From 20 on, each
        // step waits for the player.
        if (this.animStep2 < 10) {
            this.animStep2++;
            return;
        }
        if (this.animStep2 < 20) {
            gr.drawImage(loadImage(75), 66, y - 20, 20);
            this.animStep2++;
            return;
        }
        switch (this.animStep2) {
            case 20:
                gr.drawImage(loadImage(60), 32, y - 64 + 10, 20);
                // animDone makes showDialog run once per step, and the step then idles until
                // advanceRequested. animDone is cleared before moving on so the next step opens
                // its own dialog. The same pattern repeats through step 25.
                if (!this.animDone) {
                    showDialog("\u8001\u5a18",
                            "\u81ed\u5c0f\u5b50\uff0c\u4f60\u5c45\u7136\u4e3a\u4e86\u9003\u907f\u76f8\u4eb2\u5077\u8dd1\u56de\u56fd\uff01", 0,
                            0);
                    this.animDone = true;
                    break;
                } else if (advanceRequested) {
                    this.animDone = false;
                    this.animStep2++;
                    break;
                }
                break;
            case 21:
                if (!this.animDone) {
                    showDialog("\u79e6\u594b",
                            "\u4f60\u8bf4\u4ec0\u4e48\uff1f\u6211\u8bf4\u8bdd\u60a8\u80fd\u542c\u89c1\u4e48\u2026\u2026\u60a8\u5927\u58f0\u70b9\uff0c\u6211\u8fd9\u513f\u4fe1\u53f7\u4e0d\u597d\u3002",
                            0, 0);
                    this.animDone = true;
                    break;
                } else if (advanceRequested) {
                    this.animDone = false;
                    this.animStep2++;
                    break;
                }
                break;
            case 22:
                if (!this.animDone) {
                    showDialog("\u8001\u5988",
                            "\u54fc\uff0c\u6211\u544a\u8bc9\u4f60\uff0c\u8981\u662f\u4f60\u5728\u8eab\u4e0a\u7684\u94b1\u82b1\u5b8c\u4e4b\u524d\u8fd8\u6ca1\u627e\u5230\u5973\u670b\u53cb\uff0c\u5c31\u8981\u542c\u6211\u5b89\u6392\uff0c\u7acb\u523b\u53bb\u5a36\u9ad8\u9ed1\u80d6\u5c0f\u59d0\uff01",
                            0, 0);
                    this.animDone = true;
                    break;
                } else if (advanceRequested) {
                    this.animDone = false;
                    this.animStep2++;
                    break;
                }
                break;
            case 23:
                gr.drawImage(loadImage(42), 144, y - 56 + 20, 20);
                if (!this.animDone) {
                    showDialog("\u79e6\u594b",
                            "\u77e5\u9053\u4e86\uff0c\u77e5\u9053\u4e86\uff0c\u5c31\u77e5\u9053\u50ac\u6211\uff0c\u4f60\u8fd8\u4e0d\u5982\u7948\u7977\u4ece\u5929\u4e0a\u6389\u4e0b\u6765\u4e2a\u7f8e\u5973\u7ed9\u6211\u5462\u3002",
                            0, 0);
                    this.animDone = true;
                    break;
                } else if (advanceRequested) {
                    this.animDone = false;
                    this.animStep2++;
                    break;
                }
                break;
            case 24:
                if (!this.animDone) {
                    showDialog("\u4e58\u52a1\u5458",
                            "\u60a8\u597d\uff0c\u5148\u751f\uff0c\u98de\u673a\u4e0a\u662f\u4e0d\u80fd\u6253\u7535\u8bdd\u7684\u3002\u8bf7\u60a8\u7ed3\u675f\u901a\u8bdd\uff0c\u8c22\u8c22\u5408\u4f5c\u3002",
                            0, 0);
                    this.animDone = true;
                    break;
                } else if (advanceRequested) {
                    this.animDone = false;
                    this.animStep2++;
                    break;
                }
                break;
            case 25:
                if (!this.animDone) {
                    showDialog("\u79e6\u594b",
                            "\u54c7\uff0c\u597d\u6f02\u4eae\u7684\u4e58\u52a1\u5458\u554a\uff0c\u4e0b\u98de\u673a\u4e00\u8d77\u53bb\u559d\u5496\u5561\u554a\uff1f",
                            0, 0);
                    this.animDone = true;
                    break;
                } else if (advanceRequested) {
                    this.animDone = false;
                    this.animStep2++;
                    break;
                }
                break;
            case 26:
                // After the last line the scene hands over to mode 10.
                enterScene((byte) 10, 7, null);
                break;
        }
    }

    protected final void paint(Graphics graphics) {
        // Clears an area larger than the 240x320 layout before any state draws.
        graphics.setColor(0);
        graphics.fillRect(0, 0, 360, 360);
        graphics.setFont(font);
        // These states are checked in priority order and each returns early. The loading view,
        // pause screen and save prompt therefore hide the mode switch and every overlay, including
        // the caption.
        if (this.inDialog) {
            Graphics gfx = graphics;
            GameCanvas self = this;
            if (self.animated) {
                fillScreen(gfx, 0);
                gfx.setColor(16777215);
                if (self.helpText != null) {
                    for (int line = 0; line < self.helpText.length; line++) {
                        // Help lines are drawn 25 pixels apart, starting at y 30.
                        gfx.drawString(self.helpText[line], 10, 30 + line * 25, 20);
                    }
                }
                if (self.menuActor != null) {
                    self.menuActor.drawAt(gfx, 120, 240, false, false);
                    // Advances the animation only after drawing, so its current frame is shown
                    // first.
                    self.menuActor.update();
                }
                for (int tile = 0; tile < 12; tile++) {
                    gfx.drawImage(loadImage(94), tile * 20, 280, 20);
                }
                gfx.setColor(0);
                // Black mask over the unfilled part of the loading bar. With frameCounter 130 it
                // starts at x 120 and covers 120 pixels, and at 260 the bar is full. Multiplying
                // before dividing keeps integer precision.
                gfx.fillRect(self.frameCounter * 240 / 260, 280, 240 - self.frameCounter * 240 / 260, 40);
                self.counter++;
                return;
            }
            return;
        }
        if (suspended) {
            fillScreen(graphics, 0);
            graphics.setColor(16777215);
            // (240 - width) >> 1 centres text on the 240-pixel width; a 48-pixel string starts at
            // x 96.
            graphics.drawString("\u6682\u505c", 240 - graphics.getFont().stringWidth("\u6682\u505c") >> 1, 160, 20);
            drawRightSoftKey(graphics, 240, 320);
            return;
        }
        if (confirmingSave) {
            Graphics gfx = graphics;
            GameCanvas self = this;
            drawOutlinedText(gfx, "\u662f\u5426\u4fdd\u5b58?",
                    240 - font.stringWidth("\u662f\u5426\u4fdd\u5b58?") >> 1, captionY, 2108462, 16777215);
            drawLeftSoftKey(gfx, 0, 320);
            drawRightSoftKey(gfx, 240, 320);
            return;
        }
        switch (prevMode) {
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
                // In the intro, cursorPos serves as a per-step frame counter, and every step
                // resets it to 0 when it advances.
                switch (self.animStep) {
                    case 0:
                        self.drawFadingImage(gfx, loadImage(90), 0, 5);
                        if (!self.animating) {
                            self.animStep++;
                            break;
                        }
                        break;
                    case 1: {
                        int slide = -self.cursorPos * 20;
                        gfx.drawImage(loadImage(90), slide, 5, 20);
                        // At 20 pixels per frame this ends at cursorPos 9, with slide at -180.
                        if (slide <= -178) {
                            self.animStep++;
                            // Re-arms animating and fadeAlpha before the next drawFadingImage
                            // step, which waits on them.
                            self.animating = true;
                            self.cursorPos = 0;
                            self.fadeAlpha = 0;
                            break;
                        } else {
                            self.cursorPos++;
                            break;
                        }
                    }
                    case 2:
                        self.drawFadingImage(gfx, loadImage(91), 18, 37);
                        if (self.fadeAlpha == 0) {
                            self.animStep++;
                            break;
                        }
                        break;
                    case 3:
                        self.drawFadingImage(gfx, loadImage(89), 49, 67);
                        if (!self.animating) {
                            self.animStep++;
                            break;
                        }
                        break;
                    case 4: {
                        int slide = self.cursorPos * 20;
                        gfx.drawImage(loadImage(89), slide + 49, 67, 20);
                        // Ends at cursorPos 10, slide 200, with the image drawn at x 249.
                        if (slide >= 191) {
                            self.animStep++;
                            self.animating = true;
                            self.cursorPos = 0;
                            self.fadeAlpha = 0;
                            break;
                        } else {
                            self.cursorPos++;
                            break;
                        }
                    }
                    // Steps 5-10 blink the pieces in. Each visible step holds for 6 frames and
                    // each blank step for 4, adding one image per cycle.
                    case 5:
                        gfx.drawImage(loadImage(90), 0, 5, 20);
                        if (++self.cursorPos > 5) {
                            self.cursorPos = 0;
                            self.animStep++;
                            break;
                        }
                        break;
                    case 6:
                        if (++self.cursorPos > 3) {
                            self.cursorPos = 0;
                            self.animStep++;
                            break;
                        }
                        break;
                    case 7:
                        gfx.drawImage(loadImage(90), 0, 5, 20);
                        gfx.drawImage(loadImage(91), 18, 37, 20);
                        if (++self.cursorPos > 5) {
                            self.cursorPos = 0;
                            self.animStep++;
                            break;
                        }
                        break;
                    case 8:
                        if (++self.cursorPos > 3) {
                            self.cursorPos = 0;
                            self.animStep++;
                            break;
                        }
                        break;
                    case 9:
                        gfx.drawImage(loadImage(90), 0, 5, 20);
                        gfx.drawImage(loadImage(91), 18, 37, 20);
                        gfx.drawImage(loadImage(89), 49, 67, 20);
                        if (++self.cursorPos > 5) {
                            self.cursorPos = 0;
                            self.animStep++;
                            break;
                        }
                        break;
                    case 10:
                        if (++self.cursorPos > 3) {
                            self.cursorPos = 0;
                            self.animStep++;
                            break;
                        }
                        break;
                    case 11:
                        self.drawFadingImage(gfx, loadImage(8), 0, 0);
                        if (!self.animating) {
                            self.animStep++;
                            break;
                        }
                        break;
                    case 12: {
                        int slide = self.cursorPos * 20;
                        gfx.drawImage(loadImage(8), 0, 0, 20);
                        gfx.drawImage(loadImage(57), 30, slide - 170, 20);
                        // Ends at cursorPos 10, where y is 30, matching the resting position used
                        // by steps 14 and 16.
                        if (slide >= 200) {
                            self.animStep++;
                            self.cursorPos = 0;
                            break;
                        } else {
                            self.cursorPos++;
                            break;
                        }
                    }
                    case 13:
                        // One pixel off the resting 30,30 position. Alternating with step 14 makes
                        // the image jitter.
                        gfx.drawImage(loadImage(57), 31, 29, 20);
                        if (++self.cursorPos > 3) {
                            self.cursorPos = 0;
                            self.animStep++;
                            break;
                        }
                        break;
                    case 14:
                        gfx.drawImage(loadImage(8), 0, 0, 20);
                        gfx.drawImage(loadImage(57), 30, 30, 20);
                        if (++self.cursorPos > 3) {
                            self.cursorPos = 0;
                            self.animStep++;
                            break;
                        }
                        break;
                    case 15:
                        gfx.drawImage(loadImage(57), 31, 29, 20);
                        if (++self.cursorPos > 3) {
                            self.cursorPos = 0;
                            self.animStep++;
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
                // unless busyFlag holds it off.
                if (gold <= 0 && !busyFlag) {
                    enterScene((byte) 13, 7, null);
                }
                if (attrValues[4] <= 0) {
                    resetSelection();
                    break;
                }
                break;
            case 14:
                fillScreen(graphics, 0);
                updateText();
                drawText(graphics, -30, 16777215);
                // energy counts frames here, and on the 141st frame the scene moves to mode 4.
                if (++energy > 140) {
                    enterScene((byte) 4, 7, null);
                    break;
                }
                break;
            case 18:
                drawDialogScene(graphics);
                break;
            case 23:
                drawTransition(graphics);
                break;
            case 24:
                drawDialog(graphics);
                break;
            case 25:
                paintSkillsPage(graphics);
                break;
            case 26:
                paintQuestPage(graphics);
                break;
            case 27:
                paintTalentPage(graphics);
                break;
            case 28:
                paintUpgradePage(graphics);
                break;
            case 29:
                drawStarRating(graphics);
                break;
            case 30:
                paintListPage(graphics);
                break;
            case 31:
                drawItemDetail(graphics);
                break;
            case 32: {
                Graphics gfx = graphics;
                GameCanvas self = this;
                paintTalentPage(gfx);
                paintRoundBox(gfx, 60, 140, 140, 80, 16777215);
                gfx.setColor(0);
                gfx.drawString("\u4f7f\u7528\u7269\u54c1\u5bf9\u8c61",
                        60 + (140 - font.stringWidth("\u4f7f\u7528\u7269\u54c1\u5bf9\u8c61") >> 1), 150, 20);
                gfx.drawImage(loadImage(40), 96, 180, 20);
                drawFrame(gfx, 0, loadImage(40), 160, 180, 2, 20, 4, 8);
                gfx.setColor(16234567);
                gfx.fillRoundRect(105, 175, 50, 20, 5, 5);
                // Reads the entry at itemCursor as a Partner. While this mode is shown, entries
                // must hold Partner objects and itemCursor must be in range.
                drawFrame(gfx, ((Partner) self.entries.elementAt(self.itemCursor)).nameIndex,
                        loadImage(62), 111, 179, 0, 20, 37, 13);
                break;
            }
            case 33:
                drawDetailPage(graphics);
                break;
            case 34:
                drawItemList(graphics);
                break;
            case 36: {
                Graphics gfx = graphics;
                GameCanvas self = this;
                drawItemList(gfx);
                paintRoundBox(gfx, 60, 140, 120, 80, 16777215);
                gfx.setColor(0);
                gfx.drawString("\u9009\u62e9\u8d2d\u4e70\u6570\u91cf",
                        60 + (120 - font.stringWidth("\u9009\u62e9\u8d2d\u4e70\u6570\u91cf") >> 1), 150, 20);
                drawFrame(gfx, 0, loadImage(41), 116, 168, 1, 20, 8, 4);
                gfx.drawImage(loadImage(41), 116, 200, 20);
                gfx.setColor(16234567);
                gfx.fillRoundRect(95, 175, 50, 20, 5, 5);
                drawDigits(gfx, loadImage(81), String.valueOf(self.buyCount), 114, 179, 6, 1);
                break;
            }
            case 37: {
                Graphics gfx = graphics;
                int height = hintImage.getHeight();
                // At hintX 0 the image is bottom-aligned, and it moves down a pixel per frame
                // until its top reaches y 0. With a 400-pixel image that happens when hintX
                // reaches 80. It then holds for 31 more frames before returning to mode 10.
                gfx.drawImage(hintImage, 0, 320 - height + hintX, 20);
                if (hintX + 320 >= height) {
                    if (++hintTimer > 30) {
                        hintShown = false;
                        hintImage = null;
                        Main.canvas.enterScene((byte) 10, 2, null);
                    }
                } else {
                    hintX++;
                    break;
                }
                break;
            }
            case 38: {
                Graphics gfx = graphics;
                GameCanvas self = this;
                fillScreen(gfx, 0);
                // Each case either starts something (scroll text, dialog) and advances, or waits
                // for that caption or dialog to close before advancing. The last case restores
                // attrValues[4] to 100 and loads map 16.
                if (self.currentAnim.isFinished()) {
                    switch (self.selectedIndex) {
                        case 0:
                            showScrollText("\u4e00\u591c\u8fc7\u540e");
                            self.selectedIndex++;
                            break;
                        case 1:
                            if (!captionVisible) {
                                self.selectedIndex++;
                                break;
                            }
                            break;
                        case 2:
                            showDialog("\u79e6\u594b", "\u65b0\u7684\u4e00\u5929\u53c8\u5f00\u59cb\u4e86!", 1, 0);
                            self.selectedIndex++;
                            break;
                        case 3:
                            if (!dialogOpen) {
                                self.selectedIndex++;
                                break;
                            }
                            break;
                        case 4:
                            self.currentAnim = null;
                            attrValues[4] = 100;
                            self.prevMode = 10;
                            loadMap(16, 230, 310);
                            break;
                    }
                    break;
                } else {
                    self.currentAnim.drawAt(gfx, 120, 160, false, false);
                    // Same order as the loading view: draw the frame, then advance.
                    self.currentAnim.update();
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
                // Entry 3 shows its label with a ":" and a suffix chosen by optionOn. The width
                // must be measured on that full string so the centring and the right arrow match
                // the drawn text.
                if (self.menuIndex == 3) {
                    labelX = 240 - font.stringWidth(!optionOn
                            ? new StringBuffer(String.valueOf(menuLabels[self.menuIndex])).append(":")
                                    .append("\u5173").toString()
                            : new StringBuffer(String.valueOf(menuLabels[self.menuIndex])).append(":")
                                    .append("\u5f00").toString()) >> 1;
                } else {
                    labelX = 240 - font.stringWidth(menuLabels[self.menuIndex]) >> 1;
                }
                // The arrows sit 5 pixels to either side of the label, and the left one is also
                // offset by its 19-pixel width.
                gfx.drawImage(loadImage(28), labelX - 19 - 5, 270, 20);
                if (self.menuIndex == 3) {
                    drawFrame(gfx, 0, loadImage(28),
                            labelX + font.stringWidth(!optionOn
                                    ? new StringBuffer(String.valueOf(menuLabels[self.menuIndex])).append(":")
                                            .append("\u5173").toString()
                                    : new StringBuffer(String.valueOf(menuLabels[self.menuIndex])).append(":")
                                            .append("\u5f00").toString()) + 5,
                            270, 2, 20, 19, 18);
                    drawOutlinedText(gfx, !optionOn
                            ? new StringBuffer(String.valueOf(menuLabels[self.menuIndex])).append(":").append("\u5173")
                                    .toString()
                            : new StringBuffer(String.valueOf(menuLabels[self.menuIndex])).append(":").append("\u5f00")
                                    .toString(),
                            labelX, 270, 2440364, 16777215);
                } else {
                    drawFrame(gfx, 0, loadImage(28),
                            labelX + font.stringWidth(menuLabels[self.menuIndex]) + 5, 270, 2, 20, 19, 18);
                    // One label is drawn in pure red (0xFF0000) instead of the usual colour.
                    if (menuLabels[self.menuIndex].equals("\u66f4\u591a\u6e38\u620f")) {
                        drawOutlinedText(gfx, menuLabels[self.menuIndex], labelX, 270, 16711680, 16777215);
                    } else {
                        drawOutlinedText(gfx, menuLabels[self.menuIndex], labelX, 270, 2440364, 16777215);
                    }
                }
                break;
            }
            case 45:
                paintConfirmMenu(graphics);
                break;
            case 46:
                paintOptionsMenu(graphics);
                break;
            case 47:
                paintExitMenu(graphics);
                break;
            case 48:
                paintSettingsMenu(graphics);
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
        if (!effectsDisabled) {
            if (fadingOut) {
                if (fadingOut) {
                    // Odd fadeTick values fade toward black by one level per frame and even values
                    // fade back. Either direction stops at its bound (10 or 0), clears fadingOut
                    // and sets drawBusy.
                    if (fadeTick % 2 == 1) {
                        if (++fadeLevel >= 10) {
                            drawBusy = true;
                            fadingOut = false;
                            fadeLevel = 10;
                        }
                    } else {
                        if (--fadeLevel < 0) {
                            drawBusy = true;
                            fadingOut = false;
                            fadeLevel = 0;
                        }
                    }
                }
                drawFade(graphics);
            }
            // Once a fade reaches level 10 the screen stays fully black every frame until
            // fadeLevel drops, even after fadingOut is cleared.
            if (blackout || fadeLevel >= 10) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
            }
            if (dialogOpen) {
                // The first key press reveals the rest of the current page. Only a press once
                // every character is visible closes the dialog or turns the page. The flags are
                // cleared so the same press is not read again this frame.
                if (isKeyPressed(144)) {
                    clearInputFlags();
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
                drawHint(graphics);
            }
            if (bonusActive) {
                // Same two-press rule for the bonus counter. It climbs by one per frame, a first
                // press jumps it to bonusTarget, and a press at the target marks it done.
                if (isKeyPressed(144)) {
                    if (bonusValue < bonusTarget) {
                        bonusValue = bonusTarget;
                    } else {
                        bonusDone = true;
                    }
                    clearInputFlags();
                } else if (bonusValue < bonusTarget) {
                    bonusValue++;
                }
                drawListPage(graphics);
            }
            if (inputLocked) {
                drawChoices(graphics);
            }
            if (effectA) {
                Graphics gfx = graphics;
                if (effectAStep % 2 == 0) {
                    gfx.setColor(0);
                } else {
                    gfx.setColor(16777215);
                }
                gfx.fillRect(0, 0, 240, 320);
                // The comparison uses the value before the increment, so with effectAStep starting
                // at 0 and effectATarget 3, effectADone is set on the fifth frame. The black and
                // white flashing goes on for as long as effectA stays set.
                if (effectAStep++ > effectATarget) {
                    effectADone = true;
                }
            }
        }
        // Drawn after the effectsDisabled block and after every mode, so the caption box appears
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
        // Subtracts the digit count from width, so width becomes the number of zeros still needed;
        // for 42 with width 5 that is 3, giving "00042". A width at or below the length returns
        // the digits unchanged, and a negative value is padded in front of its sign, so -5 with
        // width 4 gives "00-5".
        if ((width -= (str = String.valueOf(value)).length()) > 0) {
            for (long l = 0L; l < width; l++) {
                str = new StringBuffer("0").append(str).toString();
            }
            return str;
        }
        return str;
    }
}
