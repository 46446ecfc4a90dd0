/*
 * Base animated sprite: it holds position and an animation state and passes frame stepping,
 * drawing and box lookups to AnimationData. setAnimation restarts the state, and skipUpdate makes
 * the next updateFrame do nothing, so the new first frame is shown for one tick before it
 * advances.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    private int animFrame = -1;
    /**
     * Index 0 is the current frame, index 1 the animation id, and indexes 2 and 3 are counters
     * zeroed on restart and handed to advanceFrame.
     */
    private int[] animState;
    private boolean finished;
    public Image[] frames;
    /**
     * While set, overlapsRect returns false, so this sprite takes part in no overlap tests.
     */
    private boolean locked;
    private boolean needsUpdate;
    public int posX;
    public int posY;
    public int baseY;
    public AnimationData spriteData;
    private short[] hitBoxA;
    private short[] hitBoxB;
    private boolean skipUpdate;

    public Sprite() {
        this.animState = new int[4];
        this.needsUpdate = true;
        this.hitBoxA = new short[4];
        this.hitBoxB = new short[4];
    }

    public final void setLocked(boolean locked) {
        this.locked = locked;
    }

    public final boolean isFinished() {
        return this.finished;
    }

    public final void setAnimation(int animation, boolean force, boolean unused) {
        // The non-short-circuit OR restarts when force is set or the id changes; with force false,
        // the same id keeps running.
        if (force | (animation != this.animState[1])) {
            this.animState[1] = animation;
            this.animState[3] = 0;
            this.animState[2] = 0;
            this.animState[0] = this.spriteData.getFrameIndex(this.animState[1], this.animState[2]);
            this.finished = false;
            this.animFrame = -1;
            this.needsUpdate = true;
            this.skipUpdate = true;
        }
    }

    public final void updateFrame() {
        if (this.skipUpdate) {
            this.skipUpdate = false;
            return;
        }
        // finished is whatever advanceFrame reports for this step.
        this.finished = this.spriteData.advanceFrame(this.animState, this.needsUpdate);
    }

    public final void draw(Graphics graphics, int x, int y, boolean flipX, boolean flipY) {
        int frame = this.animFrame != -1 ? this.animFrame : this.animState[0];
        this.spriteData.drawFrame(graphics, this.frames, x, y, frame, flipX, flipY);
    }

    public final int getAnimId() {
        return this.animState[1];
    }

    public final int getFrameIndex() {
        return this.animState[0];
    }

    /**
     * Box A in world coordinates; unlike Actor's own boxes it is placed at posY, not baseY.
     */
    public final short[] getHitBoxA(boolean unused) {
        int frame = this.animState[0];
        this.hitBoxA[0] = (short) (this.posX + this.spriteData.getBoxA(frame, 0, false));
        this.hitBoxA[1] = (short) (this.posY + this.spriteData.getBoxA(frame, 1, false));
        this.hitBoxA[2] = (short) (this.posX + this.spriteData.getBoxA(frame, 2, false));
        this.hitBoxA[3] = (short) (this.posY + this.spriteData.getBoxA(frame, 3, false));
        return this.hitBoxA;
    }

    public final short[] getHitBoxB(boolean unused) {
        int frame = this.animState[0];
        this.hitBoxB[0] = (short) (this.posX + this.spriteData.getBoxB(frame, 0, false));
        this.hitBoxB[1] = (short) (this.posY + this.spriteData.getBoxB(frame, 1, false));
        this.hitBoxB[2] = (short) (this.posX + this.spriteData.getBoxB(frame, 2, false));
        this.hitBoxB[3] = (short) (this.posY + this.spriteData.getBoxB(frame, 3, false));
        return this.hitBoxB;
    }

    /**
     * Edges touching do not count: boxes spanning 0 to 10 and 10 to 20 do not overlap. A box with
     * left and right both 0 and equal top and bottom counts as empty and never overlaps.
     */
    public final boolean overlapsRect(int left, int top, int right, int bottom, int left2, int top2, int right2, int bottom2) {
        if (this.locked) {
            return false;
        }
        if (left == 0 && left == right && top == bottom) {
            return false;
        }
        if (left2 == 0 && left2 == right2 && top2 == bottom2) {
            return false;
        }
        if (left2 >= right || top2 >= bottom || right2 <= left || bottom2 <= top) {
            return false;
        }
        return true;
    }

    public final void markNeedsUpdate(boolean unused) {
        this.needsUpdate = true;
    }

    public final void clearFinished(boolean unused) {
        this.finished = false;
    }

    public final void resetState() {
        this.animState[0] = 0;
        this.animState[1] = 0;
        this.animState[2] = 0;
        this.animState[3] = 0;
        this.skipUpdate = false;
    }
}
