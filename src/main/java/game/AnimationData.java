/*
 * Loads a compact binary sprite description, then steps its animations and draws its frames. load
 * must run before any other method, since every array stays null until it fills them. It reads
 * header counts and width codes, then module source rectangles, then each frame's two boxes and
 * parts, then each animation's steps and attributes. advanceFrame moves a caller-owned int[4]
 * state through timed steps and leaves the frame to show in state[0], which drawFrame renders part
 * by part through GameCanvas.drawTransformed.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimationData {
    /**
     * Five shorts per module: the index into drawFrame's images array, then source x, y, width and
     * height.
     */
    private short[] modules;
    /**
     * Per frame, four shorts per part: a flag byte (1 flips horizontally, 2 vertically, 4
     * rotates), the module number, the x offset and the y offset.
     */
    private short[][] frameParts;
    /**
     * Per animation, two shorts per step: the frame number, then the step's duration in
     * advanceFrame calls.
     */
    private short[][] animationSteps;
    private short[][] boxesA;
    private short[][] boxesB;
    private byte[] animationLengths;
    /**
     * Five bytes per animation; slots 1 to 4 stay 0 unless the low nibble of that animation's flag
     * byte is nonzero.
     */
    private byte[] animationAttributes;
    public int typeFlags;
    public int[] imageIds;

    /**
     * Each width code selects byte, short or int for a later group via readValue. Module, frame
     * and animation counts are unsigned shorts. A moduleCount of 3 reads 15 module values.
     */
    public final void load(DataInputStream in) throws IOException {
        this.typeFlags = in.readInt();
        int dataType = readValue(in, 0, true);
        int moduleCount = readValue(in, 1, true);
        int boundsType = readValue(in, 0, true);
        int frameCount = readValue(in, 1, true);
        int offsetType = readValue(in, 0, true);
        int timingType = readValue(in, 0, true);
        int animationCount = readValue(in, 1, true);
        int attributeType = readValue(in, 0, true);
        int sequenceLength = readValue(in, 0, true);
        this.imageIds = new int[sequenceLength];

        int i;
        for(i = 0; i < sequenceLength; ++i) {
            this.imageIds[i] = in.readUnsignedShort();
        }

        this.modules = new short[moduleCount * 5];

        for(i = 0; i < moduleCount * 5; ++i) {
            this.modules[i] = (short)readValue(in, dataType, true);
        }

        this.frameParts = new short[frameCount][];
        this.boxesA = new short[frameCount][];
        this.boxesB = new short[frameCount][];

        int j;
        for(i = 0; i < frameCount; ++i) {
            int boundsFlags = readValue(in, 0, false);
            this.boxesA[i] = new short[4];
            this.boxesB[i] = new short[4];
            // The high nibble of the flags enables four A values and the low nibble four B values.
            // Skipped values stay 0.
            if ((boundsFlags >> 4 & 255) > 0) {
                for(j = 0; j < 4; ++j) {
                    this.boxesA[i][j] = (short)readValue(in, boundsType, false);
                }
            }

            if ((boundsFlags & 15) > 0) {
                for(j = 0; j < 4; ++j) {
                    this.boxesB[i][j] = (short)readValue(in, boundsType, false);
                }
            }

            int partCount = readValue(in, 1, true);
            this.frameParts[i] = new short[partCount << 2];

            for(j = 0; j < partCount << 2; ++j) {
                // The flag slot is always an unsigned byte; the module number and both offsets use
                // the signed offsetType width.
                if (j % 4 == 0) {
                    this.frameParts[i][j] = (short)readValue(in, 0, true);
                } else {
                    this.frameParts[i][j] = (short)readValue(in, offsetType, false);
                }
            }
        }

        this.animationSteps = new short[animationCount][];
        this.animationLengths = new byte[animationCount];
        this.animationAttributes = new byte[animationCount * 5];

        for(i = 0; i < animationCount; ++i) {
            int length = readValue(in, 1, false);
            this.animationLengths[i] = (byte)length;
            this.animationSteps[i] = new short[length << 1];

            for(j = 0; j < length; ++j) {
                this.animationSteps[i][j << 1] = (short)readValue(in, timingType, false);
                this.animationSteps[i][(j << 1) + 1] = (short)readValue(in, 0, false);
            }

            int attributeFlags = readValue(in, 0, false);
            // A flag byte of 0x35 stores 3 in slot 0 and, since its low nibble 5 is nonzero, reads
            // four more values.
            this.animationAttributes[i * 5] = (byte)((attributeFlags & 240) >> 4);

            if ((attributeFlags & 15) != 0) {
                for(j = 1; j < 5; ++j) {
                    this.animationAttributes[i * 5 + j] = (byte)readValue(in, attributeType, false);
                }
            }
        }

    }

    // type 0 reads a byte, type 1 a short, anything else an int
    private static int readValue(DataInputStream in, int type, boolean unsigned) throws IOException {
        if (type == 0) {
            return unsigned ? in.readUnsignedByte() : in.readByte();
        } else if (type == 1) {
            return unsigned ? in.readUnsignedShort() : in.readShort();
        } else {
            return in.readInt();
        }
    }

    public final int getFrameIndex(int animation, int step) {
        // Only the low eight bits are kept, so frame numbers run from 0 to 255.
        return this.animationSteps[animation][step << 1] & 255;
    }

    // state: [0] frame index, [1] animation, [2] step, [3] tick counter
    public final boolean advanceFrame(int[] state, boolean loop) {
        ++state[3];
        // A duration of 3 keeps the step for three calls; a duration of 0 or 1 advances on every
        // call.
        if (state[3] < this.animationSteps[state[1]][(state[2] << 1) + 1]) {
            return false;
        } else {
            ++state[2];
            boolean ended = false;
            // Past the last step, a looping animation wraps to 0 and a non-looping one stays on
            // its last step. Both cases return true, and a held animation returns true again each
            // time that step's duration elapses.
            if (state[2] > this.animationLengths[state[1]] - 1) {
                if (loop) {
                    state[2] = 0;
                } else {
                    --state[2];
                }

                ended = true;
            }

            state[0] = this.getFrameIndex(state[1], state[2]);
            state[3] = 0;
            return ended;
        }
    }

    public final void drawFrame(Graphics g, Image[] images, int x, int y, int frame, boolean flipX, boolean flipY) {
        short[] parts = this.frameParts[frame];
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        for(int p = 0; p < parts.length; p += 4) {
            int moduleBase = parts[p + 1] * 5;
            int partFlags = parts[p] & 255;
            short imageIndex = this.modules[moduleBase];
            short srcX = this.modules[moduleBase + 1];
            short srcY = this.modules[moduleBase + 2];
            short width = this.modules[moduleBase + 3];
            short height = this.modules[moduleBase + 4];
            boolean partFlipX = flipX ^ (partFlags & 1) != 0;
            boolean partFlipY = flipY ^ (partFlags & 2) != 0;
            boolean rotated = (partFlags & 4) != 0;
            int anchorX = flipX ? x - parts[p + 2] : x + parts[p + 2];
            int anchorY = flipY ? y - parts[p + 3] : y + parts[p + 3];
            short drawnWidth = rotated ? height : width;
            short drawnHeight = rotated ? width : height;
            // The anchor marks the right edge when the horizontal flip and rotation differ, and
            // the bottom edge when flipped vertically. A rotated, unflipped 10x20 part is drawn 20
            // wide, starting 20 left of its anchor.
            int drawX = anchorX - (partFlipX ^ rotated ? drawnWidth : 0);
            int drawY = anchorY - (partFlipY ? drawnHeight : 0);
            // Culling uses the box from 0,0 to the clip width and height, so only the clip's size
            // counts, not its position.
            boolean visible = clipHeight >= drawY && 0 <= drawY + drawnHeight && clipWidth >= drawX && 0 <= drawX + drawnWidth;
            if (visible) {
                int transform;
                int rotation;
                if (rotated) {
                    // Unrotated parts give codes 0 to 3 and rotated ones 4 to 7; width and height
                    // stay unswapped because they describe the source region.
                    transform = (partFlipX ? 0 : 1) + (partFlipY ? 2 : 0);
                    rotation = 4;
                } else {
                    transform = partFlipX ? 2 : 0;
                    rotation = partFlipY ? 1 : 0;
                }

                GameCanvas.drawTransformed(g, images[imageIndex], srcX, srcY, width, height, transform + rotation, drawX, drawY, 0);
            }
        }

    }

    public final byte[] getAnimationAttributes() {
        return this.animationAttributes;
    }

    /**
     * In mirrored mode slots 0 and 2 swap and change sign, while 1 and 3 stay, so A values {-5, a,
     * 12, b} read back as {-12, a, 5, b}. getBoxB does the same.
     */
    public final short getBoxA(int frame, int index, boolean mirrored) {
        if (mirrored) {
            if (index == 0) {
                return (short)(-this.boxesA[frame][2]);
            } else {
                return index == 2 ? (short)(-this.boxesA[frame][0]) : this.boxesA[frame][index];
            }
        } else {
            return this.boxesA[frame][index];
        }
    }

    public final short getBoxB(int frame, int index, boolean mirrored) {
        if (mirrored) {
            if (index == 0) {
                return (short)(-this.boxesB[frame][2]);
            } else {
                return index == 2 ? (short)(-this.boxesB[frame][0]) : this.boxesB[frame][index];
            }
        } else {
            return this.boxesB[frame][index];
        }
    }
}
