package game;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    private static Font font;

    private static int fontHeight;

    private boolean dialogOpen;

    private boolean inBackground;

    boolean autoScroll;

    boolean dirty;

    static String playerName;

    static String message;

    private static String[] attrNames;

    private static String[] affinityNames;

    private SaveSlot[] menuItems = new SaveSlot[4];

    private static boolean confirmingSave;

    public static boolean effectsDisabled;

    private static boolean isActive;

    private static short[] attrValues;

    public static int scriptId;

    public static int stateCode;

    private static short[][][] scripts;

    public static boolean busyFlag;

    private static boolean firstStep;

    private static Actor curActor;

    private static int curIndex;

    private static Actor chaser;

    private static int targetX;

    private static int targetY;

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

    private static int dialogLine;

    private static int dialogPos;

    private static boolean dialogDone;

    private static int dialogWidth;

    private static int dialogTitleX;

    private static Actor dialogPanel;

    private static int[] dialogStack;

    private static boolean captionVisible;

    private static boolean scrollDone;

    private static boolean bonusActive;

    private static boolean bonusDone;

    private static int bonusValue;

    private static String[] listItems;

    private static int lineCount;

    private static int bonusTarget;

    private static int lineX;

    private static boolean canRest;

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

    public static boolean confirmed;

    int choiceIndex;

    private static ItemList inventory;

    public static Item[] catalog;

    private static GameState[] allQuests;

    private static boolean isCentered;

    static boolean loadingDone;

    public static byte[] data;

    static int actorCount;

    static int[] actorStates;

    static int[] actorOffsets;

    static short[] actorAnimX;

    static byte[][][] mapData;

    private static Object[] cachedImages;

    private static int currentSound;

    private static byte choice;

    private static boolean eventDone;

    /**
     * Busy-waits for at least ms milliseconds, yielding on each pass so other threads can run.
     */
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

    /**
     * Starts a script from its first command. The index is the actor id that command 4 later looks
     * up.
     */
    public static void startScript(int script, int index)
    {
        busyFlag = true;
        scriptId = script;
        stateCode = 0;
        firstStep = true;
        curIndex = index;
    }

    /**
     * Resets every script field to its idle value; runScript does nothing until startScript is
     * called again.
     */
    private static void stopScript()
    {
        busyFlag = false;
        stateCode = -1;
        scriptId = -1;
        firstStep = false;
        curIndex = -1;
    }

    /**
     * Runs the current command once per call; an idle script is skipped, so scripts[scriptId] is
     * only read while busyFlag is set.
     */
    public static void runScript()
    {
        if (!busyFlag)
        {
            return;
        }
        execute(scripts[scriptId][stateCode]);
    }

    /**
     * Each command array starts with its opcode. Commands that wait use firstStep: the first call
     * sets the action up and later calls only poll for completion before advancing.
     */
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
                    // On a false test the jump target is read from the last element, and
                    // nextCommand then adds one, so execution resumes at target + 1. A stored
                    // value of 7 resumes at command 8.
                    stateCode = cmd[cmd.length - 1];
                    nextCommand();
                }
                break;

            case 2:
                // As with the conditional jump, nextCommand increments afterwards, so execution
                // continues at cmd[1] + 1.
                stateCode = cmd[1];
                nextCommand();
                break;

            case 3:
                nextCommand();
                break;

            case 4:
                Actor sp = findSpriteById(curIndex);
                // There is no nextCommand here, so the script stays on this command and
                // re-activates the same actor on every runScript call until another path moves
                // stateCode.
                sp.activate(cmd[1]);
                break;

            case 5:
                short mode = cmd[5];
                if (firstStep)
                {
                    switch (mode)
                    {
                        case 0:
                            showDialog(getText(cmd[1]), getText(cmd[2]), cmd[3], cmd[4]);
                            break;

                        case 1:
                            showScrollText(getText(cmd[2]));
                            break;

                        case 2:
                            String t = getText(cmd[2]);
                            // The default name literals are only substituted when the stored names
                            // differ from them.
                            if (!playerName.equals("秦奋"))
                            {
                                t = replaceText(t, "秦奋", playerName);
                            }
                            if (!message.equals("小奋奋"))
                            {
                                t = replaceText(t, "小奋奋", message);
                            }
                            listItems = wrapText(t, font, 214, '^');
                            // Centres the text block vertically on the 320-pixel screen. With
                            // fontHeight 16 and 3 lines, each line takes 18 pixels, the block is
                            // 54, and lineX is (320 - 54) >> 1 = 133.
                            lineX = (320 - listItems.length * (fontHeight + 2)) >> 1;
                            bonusTarget = listItems.length * (fontHeight + 2);
                            lineCount = listItems.length;
                            bonusValue = 0;
                            bonusActive = true;
                            bonusDone = false;
                            clearInputFlags();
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
                        if (scrollDone)
                        {
                            nextCommand();
                        }
                        break;

                    case 2:
                        if (bonusDone)
                        {
                            bonusActive = false;
                            bonusDone = true;
                            bonusValue = 0;
                            listItems = null;
                            lineX = 0;
                            nextCommand();
                        }
                        break;

                    default:
                        break;
                }

                break;

            case 6:
                if (isSecondFlagSet(1 << cmd[1]))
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
                    // Odd tick values start the fade at level 0 and even ones at 10; a value of 3
                    // starts at 0.
                    if (v % 2 == 1)
                    {
                        fadeLevel = 0;
                    }
                    fadingOut = true;
                    drawBusy = false;
                    firstStep = false;
                }
                else if (drawBusy)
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
                else if (isCentered)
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
                            short t2 = cmd[2];
                            effectA = true;
                            effectADone = false;
                            effectAStep = 0;
                            effectATarget = t2;
                            break;

                        case 1:
                            short t3 = cmd[2];
                            effectB = true;
                            effectBDone = false;
                            effectBStep = 0;
                            effectBTarget = t3;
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
                        if (effectADone)
                        {
                            effectA = false;
                            effectADone = true;
                            effectAStep = -1;
                            effectATarget = -1;
                            nextCommand();
                        }
                        break;

                    case 1:
                        if (effectBDone)
                        {
                            effectB = false;
                            effectBDone = true;
                            effectBStep = -1;
                            effectBTarget = -1;
                            nextCommand();
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 10:
                short asid = cmd[1];
                short v2 = cmd[2];
                short lvl = cmd[3];

                // Applies only while both flags are clear, so repeating this command on a started
                // entry changes nothing.
                if (!allQuests[asid].soundOn && !allQuests[asid].musicOn)
                {
                    allQuests[asid].soundOn = true;
                    allQuests[asid].musicOn = false;
                    allQuests[asid].difficulty = (byte)v2;
                    allQuests[asid].level = (byte)lvl;
                    if (v2 == 0)
                    {
                        updateTaskStatus();
                    }
                }
                nextCommand();
                break;

            case 11:
                asid = cmd[1];
                if (allQuests[asid].soundOn && !allQuests[asid].musicOn)
                {
                    allQuests[asid].musicOn = true;
                }
                nextCommand();
                break;

            case 12:
                // Retried on every call until the purchase succeeds, so the script waits here
                // while it fails.
                if (purchaseGoods(cmd[1], true))
                {
                    updateTaskStatus();
                    nextCommand();
                }
                break;

            case 13:
                // Retried on every call until removal succeeds, so the script waits here while the
                // item is missing.
                if (inventory.remove(inventory.findById(cmd[1])))
                {
                    nextCommand();
                }
                break;

            case 14:
                // The script pointer advances first, so any instant commands that follow run
                // before the map is entered.
                nextCommand();
                enterMap(cmd[1], cmd[2], cmd[3]);
                break;

            case 15:
                asid = cmd[1];
                // A value of 0 switches to the given sound; any other value only stops the current
                // one.
                if (cmd[2] == 0)
                {
                    stopSound(currentSound, false);
                    playSound(asid, -1);
                }
                else
                {
                    stopSound(currentSound, false);
                }
                nextCommand();
                break;

            case 16:
                curActor = findSpriteById(cmd[1]);
                // Flag 16 is set when cmd[3] is zero, the opposite sense to flag 8.
                curActor.setFlag(8, cmd[2] != 0);
                curActor.setFlag(16, cmd[3] == 0);
                nextCommand();
                break;

            case 17:
                if (firstStep)
                {
                    showHint(cmd[1], cmd[2] == 0, getText(cmd[3]));
                    firstStep = false;
                }
                else if (canRest)
                {
                    nextCommand();
                }
                break;

            case 18:
                if (firstStep)
                {
                    curActor = findSpriteById(cmd[1]);
                    curActor.applyStateFlags(cmd[2], true);
                    firstStep = false;
                    break;
                }
                // A null actor skips the wait and advances at once.
                if (curActor != null)
                {
                    if (curActor.isDone())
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
                    showScrollText((cmd[1] == 0 ? "增加" : "减少") + "金钱" + gold);
                    firstStep = false;
                }
                else if (scrollDone)
                {
                    nextCommand();
                }
                break;

            case 21:
                if (firstStep)
                {
                    chaser = findSpriteById(cmd[1]);
                    targetX = cmd[2];
                    targetY = cmd[3];
                    debugMode = true;
                    turnPending = true;
                    firstStep = false;
                }
                else
                {
                    int deltaX = Math.abs(chaser.posX - targetX);
                    int deltaY = Math.abs(chaser.posY - targetY);
                    if (turnPending)
                    {
                        // The facing is chosen once, on the first polling step, along the axis
                        // with the larger distance; a tie picks the vertical axis.
                        if (deltaX > deltaY)
                        {
                            if (chaser.posX > targetX)
                            {
                                if (chaser.getMode() != 6)
                                {
                                    chaser.inputDir = Actor.MODE_RUN;
                                }
                            }
                            else
                            {
                                if (chaser.posX < targetX)
                                {
                                    if (chaser.getMode() != 7)
                                    {
                                        chaser.inputDir = Actor.MODE_JUMP;
                                    }
                                }
                            }
                        }
                        else
                        {
                            if (chaser.posY > targetY)
                            {
                                if (chaser.getMode() != 4)
                                {
                                    chaser.inputDir = 0;
                                }
                            }
                            else
                            {
                                if (chaser.posY < targetY)
                                {
                                    if (chaser.getMode() != 5)
                                    {
                                        chaser.inputDir = Actor.MODE_WALK;
                                    }
                                }
                            }
                        }
                        turnPending = false;
                    }
                    // The actor's mode is kept at inputDir + 4, so direction 0 corresponds to mode
                    // 4.
                    if (chaser.getMode() != 4 + chaser.inputDir)
                    {
                        chaser.applyStateFlags(chaser.inputDir + 4, true);
                    }
                    // Each axis moves at most 4 pixels per call. A distance of 10 is covered as 4,
                    // 4, 2.
                    int stepX = deltaX > 4 ? 4 : deltaX;
                    if (chaser.posX > targetX)
                    {
                        chaser.posX -= stepX;
                    }
                    else
                    {
                        if (chaser.posX < targetX)
                        {
                            chaser.posX += stepX;
                        }
                    }
                    int stepY = deltaY > 4 ? 4 : deltaY;
                    if (chaser.posY > targetY)
                    {
                        chaser.posY -= stepY;
                    }
                    else
                    {
                        if (chaser.posY < targetY)
                        {
                            chaser.posY += stepY;
                        }
                    }
                    // baseY follows posY so the actor keeps the position it was moved to.
                    chaser.baseY = chaser.posY;
                    boolean done = chaser.posX == targetX && chaser.posY == targetY;
                    if (done)
                    {
                        debugMode = false;
                        nextCommand();
                    }
                }
                break;

            case 22:
                if (firstStep)
                {
                    curActor = findSpriteById(cmd[1]);
                    curActor.overlayActive = true;
                    curActor.attachment.applyStateFlags(cmd[2], true);
                    firstStep = false;
                    break;
                }
                // Waits until the attachment clears its own overlay flag.
                if (!curActor.attachment.overlayActive)
                {
                    nextCommand();
                }
                break;

            case 23:
                if (firstStep)
                {
                    choice = (byte)cmd[1];
                    switch (choice)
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
                    // 25 is taken from attribute 4 whatever the choice, including an unknown one.
                    attrValues[4] -= 25;
                    firstStep = false;
                }
                else if (eventDone)
                {
                    nextCommand();
                }
                break;

            case 24:
                if (firstStep)
                {
                    // Indices below 9 must be 4 to 8 to index attrNames; 9 and above index
                    // affinityNames from 0.
                    if (cmd[1] < 9)
                    {
                        attrValues[cmd[1]] += cmd[2];
                        showScrollText(attrNames[cmd[1] - 4] + "值" + (cmd[2] > 0 ? "增加" : "减少") + Math.abs(cmd[2]));
                    }
                    else
                    {
                        attrValues[cmd[1]] += cmd[2];
                        showScrollText(affinityNames[cmd[1] - 9] + "好感度" + (cmd[2] > 0 ? "增加" : "减少") + Math.abs(cmd[2]));
                    }
                    firstStep = false;
                }
                else if (scrollDone)
                {
                    nextCommand();
                }
                break;

            case 25:
                Main.canvas.menuItems[cmd[1]].slotSelected = true;
                nextCommand();
                break;

            case 26:
                // The random result is stored in attribute slot 120 for later script tests.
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
                            Main.canvas.enterCategoryOne();
                            break;

                        case 1:
                            Main.canvas.enterCategoryTwo();
                            break;

                        case 2:
                            Main.canvas.enterListView();
                            break;

                        default:
                            break;
                    }
                    firstStep = false;
                }
                else if (!isActive)
                {
                    nextCommand();
                }
                break;

            case 28:
                // The script pointer advances before the reset, so instant commands that follow
                // run first.
                nextCommand();
                Main.canvas.resetSelection();
                break;

            case 29:
                // The script pointer advances before the scene change, so instant commands that
                // follow run first.
                nextCommand();
                Main.canvas.enterScene((byte)3, 7, null);
                break;

            case 30:
                if (firstStep)
                {
                    short imgIdx = cmd[1];
                    hintX = 0;
                    hintShown = true;
                    hintTimer = 0;
                    // A failed load is ignored and hintImage2 keeps its previous image.
                    try
                    {
                        hintImage2 = Image.createImage("/hint" + imgIdx + ".png");
                    }
                    catch (IOException e)
                    {
                    }
                    Main.canvas.enterScene((byte)37, 4, null);
                    firstStep = false;
                }
                else if (!hintShown)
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
        stateCode++;
        // Only indices below length - 1 are run, so the last entry of every script is never
        // executed; reaching it ends the script. A command that advances at once makes the next
        // one run in the same call, so a chain of instant commands finishes within one runScript
        // call.
        if (stateCode < scripts[scriptId].length - 1)
        {
            execute(scripts[scriptId][stateCode]);
        }
        else stopScript();
    }

    /**
     * Operators 0 to 5 are <, <=, >, >=, == and !=. An unknown operator yields false, which makes
     * the conditional command take its jump.
     */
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

    /**
     * Op 0 assigns and ops 7 and 11 use only rhs; the rest combine lhs with rhs. Ops 1 and 6 both
     * add.
     */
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
                // An rhs of 0 throws ArithmeticException, here and in the remainder below.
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
        // Only results above the short range are rejected; any result from 32767 down is narrowed
        // by the cast.
        if (ret > 32767)
        {
            throw new NumberFormatException("数据溢出");
        }
        return (short) ret;
    }

    public final void hideNotify()
    {
        // Pauses and stops the sound only when not already in the background and not marked dirty.
        if (!inBackground && !dirty)
        {
            pausedFlag = true;
            dialogOpen = true;
            stopSound(currentSound, false);
        }
    }

    public final void showNotify()
    {
        pausedFlag = false;
    }

    /**
     * Bit 1 of sceneFlags makes the scene animated and starts a RenderThread for it; bit 8 stops
     * the current sound first.
     */
    public final void enterScene(byte sceneType, int sceneFlags, Object[] param)
    {
        clearInputFlags();
        this.sceneFlags = sceneFlags;
        if ((sceneFlags & 8) != 0)
        {
            stopSound(currentSound, false);
        }
        this.sceneType = sceneType;
        // The mode is restored from prevMode on each scene change.
        mode = prevMode;
        animated = (sceneFlags & 1) != 0;
        GameCanvas p = this;
        p.dirty2 = false;
        p.inDialog = true;
        p.frameCounter = 0;
        p.speed = 1;
        if (p.animated)
        {
            p.counter = 0;
            loadImage(94);
            p.menuActor = createActor(44, 0, false);
            p.helpText = wrapText(sceneNames[randomRange(0, 0, sceneNames.length)], font, 220, '^');
            RenderThread thread = new RenderThread(p);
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
        // Text starts just below the 320-pixel screen and scrolls into view.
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
            // Input flag 256 makes the text scroll upward and 2048 downward.
            if (isSecondFlagSet(256))
            {
                textDown = true;
            }
            else if (isSecondFlagSet(2048))
            {
                textDown = false;
            }
        }
        if (textDown)
        {
            textY -= 2;
            // Upward scrolling stops once the text bottom would pass 224. With textHeight 60 and
            // an even start, textY settles at 164.
            int bottom = textY + textHeight;

            if (bottom < 224)
            {
                textY += 2;
                if (textTimeout)
                {
                    // While held, the text clears on the 42nd call, when the post-increment
                    // compares 41 > 40.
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
            // Downward scrolling settles with textY at 222.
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
        Image v = textImage;
        if (v != null)
        {
            // Drops the cache entry that holds the same image, so the image is no longer
            // referenced from the cache.
            for (int idx = 0; idx < cachedImages.length; idx++)
            {
                if (v.equals(cachedImages[idx]))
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
            // Anchor 3 is HCENTER | VCENTER, centring the image on the 240 x 320 screen.
            g.drawImage(textImage, 120, 160, 3);
        }
        // 16777215 is 0xFFFFFF, white.
        g.setColor(16777215);
        int curY = y;
        for (int idx = 0; idx < textLines.length; idx++)
        {
            g.drawString(textLines[idx], 120, curY + idx * fontHeight + textY, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private static void showDialog(String speaker, String text, int depth, int actorId)
    {
        // Depth 0 keeps the current panel; any other depth selects dialogStack[depth - 1], so
        // depth must not exceed its length.
        if (depth != 0)
        {
            dialogPanel = createActor(dialogStack[depth - 1], actorId, false);
        }
        dialogOpen2 = true;
        advanceRequested = false;
        if (speaker.compareTo("秦奋") == 0)
        {
            speaker = playerName;
        }
        dialogName = speaker;
        dialogDepth = depth;
        // Centres the speaker name inside dialogWidth.
        int pad = (dialogWidth - font.stringWidth(speaker)) / 2;
        dialogTitleX = 0 + pad;
        dialogLines = new String[2];
        dialogChars = new char[2][];
        dialogLine = 0;
        dialogPos = 0;
        dialogDone = false;
        if (!playerName.equals("秦奋"))
        {
            text = replaceText(text, "秦奋", playerName);
        }
        if (!message.equals("小奋奋"))
        {
            text = replaceText(text, "小奋奋", message);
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
        clearInputFlags();
    }
}
