package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * animState holds the current frame index at 0 and the animation id at 1. Entries 2 and 3 are
 * counters that restart with each animation.
 */
public class Sprite {
    private int animFrame = -1;
    private int[] animState;
    private boolean finished;
    public Image[] frames;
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

    public final void setLocked(boolean z) {
        this.locked = z;
    }

    public final boolean isFinished() {
        return this.finished;
    }

    /**
     * Restarts when forced or when the id changes. skipUpdate makes the next updateFrame a no-op,
     * so the first frame shows for a full tick.
     */
    public final void setAnimation(int i, boolean z, boolean z2) {
        if (z | (i != this.animState[1])) {
            this.animState[1] = i;
            int[] iArr = this.animState;
            int[] iArr2 = this.animState;
            this.animState[3] = 0;
            iArr2[2] = 0;
            iArr[0] = this.spriteData.getFrameIndex(this.animState[1], this.animState[2]);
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
        this.finished = this.spriteData.advanceFrame(this.animState, this.needsUpdate);
    }

    public final void draw(Graphics graphics, int i, int i2, boolean z, boolean z2) {
        // An animFrame of -1 means the frame comes from animState.
        int i3 = this.animFrame != -1 ? this.animFrame : this.animState[0];
        this.spriteData.drawFrame(graphics, this.frames, i, i2, i3, z, z2);
    }

    public final int getAnimId() {
        return this.animState[1];
    }

    public final int getFrameIndex() {
        return this.animState[0];
    }

    /**
     * Both hit box getters return shared arrays that the next call overwrites.
     */
    public final short[] getHitBoxA(boolean z) {
        int i = this.animState[0];
        this.hitBoxA[0] = (short) (this.posX + this.spriteData.getFrameX(i, 0, false));
        this.hitBoxA[1] = (short) (this.posY + this.spriteData.getFrameX(i, 1, false));
        this.hitBoxA[2] = (short) (this.posX + this.spriteData.getFrameX(i, 2, false));
        this.hitBoxA[3] = (short) (this.posY + this.spriteData.getFrameX(i, 3, false));
        return this.hitBoxA;
    }

    public final short[] getHitBoxB(boolean z) {
        int i = this.animState[0];
        this.hitBoxB[0] = (short) (this.posX + this.spriteData.getFrameY(i, 0, false));
        this.hitBoxB[1] = (short) (this.posY + this.spriteData.getFrameY(i, 1, false));
        this.hitBoxB[2] = (short) (this.posX + this.spriteData.getFrameY(i, 2, false));
        this.hitBoxB[3] = (short) (this.posY + this.spriteData.getFrameY(i, 3, false));
        return this.hitBoxB;
    }

    /**
     * Boxes are {left, top, right, bottom}. A box with left 0 and zero width and height counts as
     * empty. Edges that only touch do not overlap: 0..10 and 10..20 do not.
     */
    public final boolean overlapsRect(int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        if (this.locked) {
            return false;
        }
        if (i == 0 && i == i3 && i2 == i4) {
            return false;
        }
        if (i5 == 0 && i5 == i7 && i6 == i8) {
            return false;
        }
        if (i5 >= i3 || i6 >= i4 || i7 <= i || i8 <= i2) {
            return false;
        }
        return true;
    }

    public final void markNeedsUpdate(boolean z) {
        this.needsUpdate = true;
    }

    public final void clearFinished(boolean z) {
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
