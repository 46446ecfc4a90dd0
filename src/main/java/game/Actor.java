package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scene actor built on Sprite. It is either loaded from a level record by slot or spawned at
 * runtime, and its per-tick behaviour in update() depends on type. The static hero is the first
 * type 5 actor whose init() runs.
 */
public final class Actor extends Sprite {
    static Actor hero;
    Actor attachment;
    /**
     * inputDir holds one of these values, and update() adds it to an animation base (0, 4, 14 or
     * 18). The values must therefore stay within 0..3, or the result lands outside its group of
     * four.
     */
    public static int MODE_IDLE = 0;
    public static int MODE_WALK = 1;
    public static int MODE_RUN = 2;
    public static int MODE_JUMP = 3;
    int type;
    int flags = 0;
    private short[] linkIds;
    private int originX;
    private int originY;
    int slot;
    int inputDir;
    int speedScale = 1;
    private int targetSlot = -1;
    short[] edgeFlags = new short[4];
    private short[] hitBounds = new short[4];
    private short[] zoneStart = new short[4];
    private short[] zoneEnd = new short[4];
    private short[] zoneBounds = new short[4];
    private int velX;
    private int velY;
    int fallSpeed;
    private int aiTimer;
    private int accel;
    private int pauseTimer;
    public int actorId;
    boolean overlayActive;
    private int frameCursor = 0;

    /**
     * Reads one level record for slot i. Every field is read at a fixed offset, so the loaded
     * fields must keep this order.
     */
    public final void loadFromData(int i) {
        this.slot = i;
        byte[] bArr = GameCanvas.dataBuffer;
        int i2 = GameCanvas.actorOffsets[i];
        i2 += 2;
        this.type = bArr[i2++];
        this.spriteData = GameCanvas.animations[this.type];
        this.frames = new Image[this.spriteData.frameSequence.length];
        for (int i4 = 0; i4 < this.spriteData.frameSequence.length; i4++) {
            this.frames[i4] = GameCanvas.animImages[this.spriteData.frameSequence[i4]];
        }
        // This is the initial animation id. It is applied only after spriteData and frames are
        // set, because setAnimation reads spriteData.
        byte b = bArr[i2++];
        this.flags = GameCanvas.readUnsigned(bArr, i2, 4);
        i2 += 4;
        i2++;
        // The count is stored doubled, so a stored 6 gives 3 link ids. A negative stored byte
        // gives a negative count, and the array allocation below then throws.
        int linkCount = bArr[i2++] >> 1;
        this.posX = GameCanvas.readUnsigned(bArr, i2, 2);
        this.originX = this.posX;
        i2 += 2;
        // baseY is the ground line. posY starts on it and only leaves it while a vertical fall or
        // jump is in progress.
        this.baseY = GameCanvas.readUnsigned(bArr, i2, 2);
        i2 += 2;
        this.posY = this.baseY;
        this.originY = this.posY;
        this.actorId = GameCanvas.readUnsigned(bArr, i2, 2);
        i2 += 2;
        i2 += 16;
        this.linkIds = new short[linkCount];
        for (int i3 = 0; i3 < linkCount; i3++) {
            this.linkIds[i3] = (short) GameCanvas.readUnsigned(bArr, i2, 2);
            i2 += 2;
        }
        // The zone tables hold four entries per slot, so slot 3 starts at index 12. zoneStart
        // offsets the trigger box and zoneEnd limits movement around the origin.
        System.arraycopy(GameCanvas.actorZoneStarts, i << 2, this.zoneStart, 0, 4);
        System.arraycopy(GameCanvas.actorZoneEnds, i << 2, this.zoneEnd, 0, 4);
        this.targetSlot = -1;
        super.setAnimation(b, true, true);
        // Actors whose frameTotal has bit 2 set take part in actor-to-actor blocking in move().
        if ((this.spriteData.frameTotal & 2) != 0) {
            this.edgeFlags[0] = 0;
            this.edgeFlags[1] = 0;
            this.edgeFlags[2] = 1;
            this.edgeFlags[3] = 1;
        }
    }

    /**
     * Sets up a runtime actor with no level record. Every link id is -1, so getLinked returns null
     * for indices 0..3, and any index of 4 or above throws. Returns this so the call can be
     * chained.
     */
    public final Actor spawn(int i, int i2, int i3) {
        this.slot = i;
        this.type = i2;
        this.spriteData = GameCanvas.animations[this.type];
        this.frames = new Image[this.spriteData.frameSequence.length];
        for (int i4 = 0; i4 < this.spriteData.frameSequence.length; i4++) {
            this.frames[i4] = GameCanvas.animImages[this.spriteData.frameSequence[i4]];
        }
        this.linkIds = new short[]{-1, -1, -1, -1};
        this.zoneStart = new short[]{-1, -1, -1, -1};
        this.zoneEnd = new short[]{-1, -1, -1, -1};
        this.targetSlot = -1;
        super.setAnimation(i3, true, true);
        if ((this.spriteData.frameTotal & 2) != 0) {
            this.edgeFlags[0] = 0;
            this.edgeFlags[1] = 0;
            this.edgeFlags[2] = 1;
            this.edgeFlags[3] = 1;
        }
        return this;
    }

    /**
     * Blanks every field so the object can be reused. spriteData and frames become null, so
     * loadFromData or spawn must run before the next update or draw.
     */
    public final void reset() {
        int i = 0;
        while (true) {
            int i2 = i;
            if (i2 >= this.zoneStart.length) {
                break;
            }
            this.zoneStart[i2] = (short) 0;
            this.zoneEnd[i2] = (short) 0;
            this.zoneBounds[i2] = (short) 0;
            this.edgeFlags[i2] = 0;
            this.hitBounds[i2] = (short) 0;
            i = i2 + 1;
        }
        this.slot = 0;
        this.type = 0;
        this.aiTimer = 0;
        this.accel = 0;
        this.pauseTimer = 0;
        this.frameCursor = 0;
        this.inputDir = 0;
        this.flags = 0;
        this.speedScale = 1;
        this.originX = 0;
        this.originY = 0;
        this.linkIds = null;
        this.targetSlot = 0;
        clearFinished(false);
        resetState();
        this.spriteData = null;
        this.frames = null;
        markNeedsUpdate(true);
        setLocked(false);
        this.posX = 0;
        this.baseY = 0;
        this.posY = 0;
        this.velX = 0;
        this.velY = 0;
        this.fallSpeed = 0;
    }

    public final boolean hasFlag(int i) {
        return (this.flags & i) != 0;
    }

    /**
     * Level-loaded slots (slot below actorCount) mirror their flags into GameCanvas.actorStates. Spawned
     * actors with higher slots do not.
     */
    public final void setFlag(int i, boolean z) {
        if (z) {
            this.flags |= i;
        } else {
            // i ^ -1 is the bitwise complement of i, so only the bits in i are cleared.
            this.flags &= i ^ -1;
        }
        if (this.slot < GameCanvas.actorCount) {
            GameCanvas.actorStates[this.slot] = this.flags;
        }
        // Bits 16 and 64 hide the actor in draw(), so the visible sprite list is rebuilt whenever
        // either bit changes.
        if ((i & 16) != 0 || (i & 64) != 0) {
            GameCanvas.collectVisibleSprites();
        }
    }

    /**
     * Trigger behaviour selected by the current animation id. targetSlot == -1 means the trigger
     * is armed. Any other value means it has already fired and waits for flag 32 to re-arm.
     */
    private void updateAi() {
        Actor actor;
        Actor actor2;
        switch (getAnimId()) {
            case 0:
                actor = getLinked(0);
                if (actor == null) {
                    actor = hero;
                }
                if (this.targetSlot == -1) {
                    // Fires link 1 once when this zone overlaps link 0's zone, or the hero's zone
                    // if link 0 is absent. Link 1 fires only if it is dormant (flag 8).
                    if (overlaps(getZoneBox(), actor.getZoneBox())) {
                        actor2 = getLinked(1);
                        if (actor2.hasFlag(8) && this.targetSlot == -1) {
                            // A target caught mid-jump is put back on this actor's ground line and
                            // loses its horizontal speed before it is triggered.
                            if (actor2.posY != actor2.baseY) {
                                actor2.posY = this.baseY;
                                actor2.velX = 0;
                            }
                            actor2.interact();
                            this.targetSlot = actor2.slot;
                            return;
                        }
                        return;
                    }
                    return;
                } else if (!hasFlag(32) || overlaps(getZoneBox(), actor.getZoneBox())) {
                    return;
                } else {
                    this.targetSlot = -1;
                    return;
                }
            case 1:
                actor = getLinked(0);
                if (actor == null) {
                    actor = hero;
                }
                // While overlapping, the hero's attachment overlay is shown. Firing also needs
                // input bits 144 and no script running.
                if (overlaps(getZoneBox(), actor.getZoneBox())) {
                    if (!this.overlayActive) {
                        this.overlayActive = true;
                        hero.overlayActive = true;
                        // Relies on init() having given the hero an attachment.
                        hero.attachment.applyStateFlags(4, true);
                    }
                    if (GameCanvas.isKeyPressed(144) && !GameCanvas.scriptRunning) {
                        actor2 = getLinked(1);
                        if (actor2.hasFlag(8) && this.targetSlot == -1) {
                            actor2.interact();
                            if (actor2.posY != actor2.baseY) {
                                actor2.posY = this.baseY;
                                actor2.velX = 0;
                            }
                            this.targetSlot = actor2.slot;
                            if (hasFlag(32)) {
                                this.targetSlot = -1;
                            }
                            GameCanvas.clearKeys();
                            return;
                        } else if (hasFlag(32)) {
                            this.targetSlot = -1;
                            return;
                        } else {
                            return;
                        }
                    }
                    return;
                } else if (this.attachment == null || !this.overlayActive) {
                    return;
                } else {
                    this.overlayActive = false;
                    hero.overlayActive = false;
                    return;
                }
            case 2:
                if (this.targetSlot != getAnimId()) {
                    setFlag(8, true);
                    actor2 = getLinked(1);
                    actor2.interact();
                    this.targetSlot = -1;
                    return;
                }
                return;
            case 3:
                actor2 = getLinked(0);
                if (actor2 == null) {
                    return;
                }
                if (this.targetSlot != getAnimId()) {
                    Actor actor3;
                    // Waits until link 0 has the flag bit numbered by linkIds[3]. A value of 5,
                    // for example, tests mask 32.
                    if ((actor2.flags & (1 << this.linkIds[3])) == 0 || (actor3 = getLinked(1)) == null) {
                        return;
                    }
                    if (actor3.posY != actor3.baseY) {
                        actor3.posY = this.baseY;
                        actor3.velX = 0;
                    }
                    actor3.interact();
                    // Latches on the animation id rather than a slot, and stays latched until flag
                    // 32 is set.
                    this.targetSlot = getAnimId();
                    return;
                } else if (!hasFlag(32)) {
                    return;
                } else {
                    this.targetSlot = -1;
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Positions every actor in the current track (GameCanvas.trackIndex) at tick i. Each actor keeps
     * its own frameCursor into its list of 10-byte keys: time at offset 0, animation at 2, x at 5,
     * y at 7 and flag bits at 9.
     */
    private void playKeyframes(int i) {
        for (int i2 = 0; i2 < GameCanvas.trackActorCounts[GameCanvas.trackIndex]; i2++) {
            int i3 = GameCanvas.trackActorIds[GameCanvas.trackIndex][i2];
            Actor findSpriteById = GameCanvas.findSpriteById(i3);
            if (findSpriteById != null) {
                findSpriteById.updateFrame();
                byte[] bArr = GameCanvas.trackKeys[GameCanvas.trackIndex][i2];
                // each keyframe record is 10 bytes long
                int length = bArr.length / 10;
                while (true) {
                    int i4 = findSpriteById.frameCursor * 10;
                    if (i == GameCanvas.readShort2(bArr, i4)) {
                        byte b = GameCanvas.readByte(bArr, i4 + 9);
                        // Key bit 1 sets flag 1, which draw() uses as the mirror flag. Key bit 2
                        // sets flag 16, which hides the actor.
                        findSpriteById.setFlag(1, (b & 1) != 0);
                        findSpriteById.setFlag(16, (b & 2) != 0);
                        findSpriteById.setAnimation(GameCanvas.readShort2(bArr, i4 + 2), true, true);
                        findSpriteById.posX = GameCanvas.readShort2(bArr, i4 + 5);
                        findSpriteById.posY = GameCanvas.readShort2(bArr, i4 + 7);
                        findSpriteById.baseY = findSpriteById.posY;
                        // At tick 0 the actor that owns the track becomes the follow target.
                        if (findSpriteById == this && i == 0) {
                            GameCanvas.setFollowTarget(findSpriteById, true);
                        }
                    } else if (i <= GameCanvas.readShort2(bArr, bArr.length - 10)
                            && (i <= GameCanvas.readShort2(bArr, i4) || i >= GameCanvas.readShort2(bArr, i4 + 10))) {
                        // Before the actor's first key it stays as it is. Once i has reached the
                        // next key's time the cursor steps forward, and the test repeats against
                        // the new pair.
                        if (i < GameCanvas.readShort2(bArr, i4)) {
                            break;
                        }
                        findSpriteById.frameCursor++;
                        continue;
                    }
                    // interpolate towards the next keyframe
                    if (findSpriteById.frameCursor < length - 1) {
                        short nextX = GameCanvas.readShort2(bArr, (i4 + 5) + 10);
                        short nextY = GameCanvas.readShort2(bArr, (i4 + 7) + 10);
                        int duration = GameCanvas.readShort2(bArr, i4 + 10) - GameCanvas.readShort2(bArr, i4);
                        short curX = GameCanvas.readShort2(bArr, i4 + 5);
                        short curY = GameCanvas.readShort2(bArr, i4 + 7);
                        // Integer steps truncate toward zero: moving from x=100 to x=130 over 4
                        // ticks gives 7 per tick. The next key's exact value then corrects the
                        // 2-pixel shortfall. Key times must strictly increase, or duration is zero
                        // and the division throws.
                        int stepX = (nextX - curX) / duration;
                        int stepY = (nextY - curY) / duration;
                        findSpriteById.posX += stepX;
                        findSpriteById.posY += stepY;
                        // baseY stays on the current key's y rather than accumulating the step.
                        findSpriteById.baseY = curY;
                        if (findSpriteById == this) {
                            this.velX = stepX;
                            this.velY = stepY;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Puts this actor to sleep, wakes actor i, marks a script as running and starts the script
     * whose scriptActorIds entry equals i. If no entry matches, GameCanvas.scriptId keeps the value it
     * already had.
     */
    public final void activate(int i) {
        setFlag(8, true);
        for (int i2 = 0; i2 < GameCanvas.scriptActorIds.length; i2++) {
            if (GameCanvas.scriptActorIds[i2] == i) {
                GameCanvas.scriptId = i2;
                break;
            }
        }
        Actor findSpriteById = GameCanvas.findSpriteById(i);
        findSpriteById.interact();
        GameCanvas.scriptRunning = true;
        GameCanvas.scriptStep = 0;
        this.targetSlot = findSpriteById.slot;
        if (GameCanvas.scriptId >= 0) {
            GameCanvas.startScript(GameCanvas.scriptId, this.actorId);
        }
    }

    /**
     * Returns a shared array that is overwritten on every call, so hold it only until the next
     * call. The box is anchored to baseY, so it does not move during a jump. For example, offsets
     * {-8,-16,8,0} at x=100, baseY=200 give {92,184,108,200}.
     */
    private short[] getZoneBox() {
        this.zoneBounds[0] = (short) (this.zoneStart[0] + this.posX);
        this.zoneBounds[1] = (short) (this.zoneStart[1] + this.baseY);
        this.zoneBounds[2] = (short) (this.zoneStart[2] + this.posX);
        this.zoneBounds[3] = (short) (this.zoneStart[3] + this.baseY);
        return this.zoneBounds;
    }

    /**
     * Also returns a shared array. With flag 1 set, frame values 2 and 3 are swapped for the far
     * corner.
     */
    private short[] getHitBox() {
        int frameIndex = getFrameIndex();
        this.hitBounds[0] = (short) (this.posX + this.spriteData.getFrameY(frameIndex, 0, false));
        this.hitBounds[1] = (short) (this.baseY + this.spriteData.getFrameY(frameIndex, 1, false));
        if (hasFlag(1)) {
            this.hitBounds[2] = (short) (this.posX + this.spriteData.getFrameY(frameIndex, 3, false));
            this.hitBounds[3] = (short) (this.baseY + this.spriteData.getFrameY(frameIndex, 2, false));
        } else {
            this.hitBounds[2] = (short) (this.posX + this.spriteData.getFrameY(frameIndex, 2, false));
            this.hitBounds[3] = (short) (this.baseY + this.spriteData.getFrameY(frameIndex, 3, false));
        }
        return this.hitBounds;
    }

    public final boolean overlaps(short[] sArr, short[] sArr2) {
        return overlapsRect(sArr[0], sArr[1], sArr[2], sArr[3], sArr2[0], sArr2[1], sArr2[2], sArr2[3]);
    }

    /**
     * Queries tile layer 3. The fourth argument follows GameCanvas.loadingDone.
     */
    public static int checkCollision(int i, int i2) {
        return !GameCanvas.loadingDone ? GameCanvas.getTileIndex(i, i2, 3, false, false) : GameCanvas.getTileIndex(i, i2, 3, true, false);
    }

    /**
     * Switches animation and, where allowed, reloads movement from the animation's parameters. For
     * the hero, ids of 14 and above set driving, which changes the tile rule used in move().
     */
    public final void applyStateFlags(int i, boolean z) {
        if (GameCanvas.loadingDone) {
            // Odd inputDir values force an odd animation id. With inputDir 1 or 3, id 4 becomes 5.
            if ((this.inputDir & MODE_WALK) != 0) {
                i |= 1;
            }
            super.setAnimation(i, true, true);
            // With inputDir 0 the previous velocities are kept.
            if (this.inputDir != 0) {
                loadAnimation();
            }
        } else {
            super.setAnimation(i, true, true);
            loadAnimation();
        }
        if (this == hero) {
            if (i >= 14) {
                GameCanvas.driving = true;
            } else {
                GameCanvas.driving = false;
            }
        }
    }

    /**
     * Each animation id has a 5-byte record: a mask, then velX, velY, fallSpeed and accel. Only
     * fields whose mask bit is set overwrite the current value. Id 3, for example, reads bytes
     * 15..19.
     */
    private void loadAnimation() {
        byte[] frameYData = this.spriteData.getFrameAttributes();
        int animId = getAnimId() * 5;
        byte b = frameYData[animId + 0];
        if ((b & 1) != 0) {
            this.velX = frameYData[animId + 1];
            // A mirrored actor moves the opposite way horizontally.
            if (hasFlag(1)) {
                this.velX = -this.velX;
            }
        }
        if ((b & 2) != 0) {
            this.velY = frameYData[animId + 2];
        }
        if ((b & 4) != 0) {
            this.fallSpeed = frameYData[animId + 3];
        }
        if ((b & 8) != 0) {
            this.accel = frameYData[animId + 4];
        }
        if (!GameCanvas.loadingDone) {
            if (0 != 0) {
                if ((b & 2) != 0) {
                    this.velY = -this.velY;
                }
                if ((b & 8) != 0) {
                    this.accel = -this.accel;
                }
            }
        }
    }

    /**
     * A negative id means no link. Otherwise the first sprite with a matching actorId is returned,
     * or null if none matches. i must be below linkIds.length.
     */
    private Actor getLinked(int i) {
        short s = this.linkIds[i];
        if (s < (short) 0) {
            return null;
        }
        for (int i2 = 0; i2 < GameCanvas.sprites.length; i2++) {
            if (s == GameCanvas.sprites[i2].actorId) {
                return GameCanvas.sprites[i2];
            }
        }
        return null;
    }

    /**
     * Computes the proposed position from the current velocities, then zeroes the blocked
     * components, then applies them. The zeroing uses locals only, so velX and velY survive and
     * the move is retried on the next tick.
     */
    private void move() {
        int i = this.posX;
        int i2 = this.baseY;
        int i3 = this.velX;
        int i4 = this.fallSpeed;
        int i5 = this.velY;
        int i6 = this.accel;
        int i7 = this.posX + i3;
        int i8 = this.baseY + i5;
        // An all-zero zoneEnd means no limit. Otherwise the limits are relative to the origin:
        // {-50,0,50,0} with originX 300 keeps x within 250..350.
        if (this.zoneEnd[0] != this.zoneEnd[1] || this.zoneEnd[2] != this.zoneEnd[3] || this.zoneEnd[1] != this.zoneEnd[2] || this.zoneEnd[0] != 0) {
            if (i7 < this.zoneEnd[0] + this.originX) {
                i3 = 0;
            } else if (i7 > this.zoneEnd[2] + this.originX) {
                i3 = 0;
            }
            if (i8 < this.zoneEnd[1] + this.originY) {
                // Leaving the vertical range also cancels the fall acceleration for this tick.
                i6 = 0;
                i5 = 0;
            } else if (i8 > this.zoneEnd[3] + this.originY) {
                i6 = 0;
                i5 = 0;
            }
        }
        if ((this.spriteData.frameTotal & 2) != 0) {
            // The actor is moved to the proposed point so getHitBox reflects it. The old position
            // must be restored before the final update, which adds the step to posX again.
            this.posX = i7;
            this.baseY = i8;
            for (int i9 = 0; i9 < GameCanvas.visibleSpriteCount; i9++) {
                Actor actor = GameCanvas.visibleSprites[i9];
                // No blocking when this actor has flag 8, 16 or 4, or when both actors have
                // frameTotal bit 4.
                if (actor != this && actor.slot >= 0 && !hasFlag(8)
                        && ((this.spriteData.frameTotal & 4) == 0 || (actor.spriteData.frameTotal & 4) == 0)
                        && overlaps(getHitBox(), actor.getHitBox()) && !hasFlag(16) && !hasFlag(4)) {
                    i5 = 0;
                    i3 = 0;
                }
            }
            this.posX = i;
            this.baseY = i2;
        }
        int[] iArr = new int[5];
        iArr[0] = checkCollision(i7, i8);
        iArr[1] = checkCollision(i7, i8);
        iArr[2] = checkCollision(i7, i8);
        iArr[3] = checkCollision(i7, i8);
        iArr[4] = checkCollision(i7, i8);
        // A driving hero may only enter tiles of class 2. All other movers are stopped by
        // class 0.
        if (GameCanvas.driving && this == hero) {
            if (iArr[0] != 2 || iArr[1] != 2 || iArr[2] != 2 || iArr[3] != 2 || iArr[4] != 2) {
                if (i3 != 0) {
                    i3 = 0;
                }
                if (i5 != 0) {
                    i5 = 0;
                }
            }
        } else if (iArr[0] == 0 || iArr[1] == 0 || iArr[2] == 0 || iArr[3] == 0 || iArr[4] == 0) {
            if (i3 != 0) {
                i3 = 0;
            }
            if (i5 != 0) {
                i5 = 0;
            }
        }
        this.velX = this.velX;
        this.posX += i3;
        // fallSpeed accumulates accel every tick. posY takes both the fall and the step, while
        // baseY takes only the step, so posY minus baseY is the height above ground.
        this.fallSpeed += i6;
        this.posY += this.fallSpeed + i5;
        this.baseY += i5;
        // Lands only if the actor was already falling at the start of the tick.
        if (this.posY >= this.baseY && i4 > 0) {
            this.posY = this.baseY;
        }
    }

    /**
     * Every actor gets a type 6 overlay sprite. The hero must exist before any actor whose
     * behaviour reads it is updated.
     */
    public final void init() {
        this.attachment = GameCanvas.spawnSprite(6, 0, false);
        this.overlayActive = false;
        switch (this.type) {
            case 5:
                if (hero == null) {
                    hero = this;
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void interact() {
        // 92 is 4|8|16|64, so the actor becomes awake, visible and unblocked before its type
        // reacts.
        setFlag(92, false);
        Actor actor;
        Actor actor2;
        switch (this.type) {
            case 0:
                setFlag(8, false);
                GameCanvas.trackPlaying = true;
                GameCanvas.sceneLoaded = false;
                GameCanvas.trackSkipped = false;
                GameCanvas.trackTick = 0;
                // Selects the track that lists this actor and resets every actor in every track to
                // key 0 at rest.
                for (int i = 0; i < GameCanvas.trackCount; i++) {
                    for (int i2 = 0; i2 < GameCanvas.trackActorCounts[i]; i2++) {
                        if (GameCanvas.trackActorIds[i][i2] == this.actorId && GameCanvas.trackIndex != i) {
                            GameCanvas.trackIndex = i;
                        }
                        this.accel = 0;
                        this.fallSpeed = 0;
                        this.velY = 0;
                        this.velX = 0;
                        Actor findSpriteById = GameCanvas.findSpriteById(GameCanvas.trackActorIds[i][i2]);
                        // An id with no actor loaded has nothing to reset, as in playKeyframes.
                        if (findSpriteById == null) {
                            continue;
                        }
                        findSpriteById.frameCursor = 0;
                        findSpriteById.accel = 0;
                        findSpriteById.fallSpeed = 0;
                        findSpriteById.velY = 0;
                        findSpriteById.velX = 0;
                    }
                }
                actor = getLinked(0);
                if (actor != null) {
                    GameCanvas.setFollowTarget(actor, true);
                    return;
                }
                return;
            case 1:
                if (!GameCanvas.scriptRunning) {
                    setFlag(8, false);
                    GameCanvas.scriptRunning = true;
                    GameCanvas.scriptStep = 0;
                    for (int i3 = 0; i3 < GameCanvas.scriptActorIds.length; i3++) {
                        if (GameCanvas.scriptActorIds[i3] == this.actorId) {
                            GameCanvas.scriptId = i3;
                            break;
                        }
                    }
                    if (GameCanvas.scriptId >= 0) {
                        GameCanvas.startScript(GameCanvas.scriptId, this.actorId);
                        return;
                    }
                    return;
                }
                return;
            case 2:
                if (!hero.hasFlag(4)) {
                    updateAi();
                    return;
                }
                return;
            case 3:
                actor2 = this;
                // The strings come from link ids 1, 2, 4, 6 and 8. The odd ids 3, 5, 7 and 9 name
                // the actor run for each choice in update(), so this type needs at least 10 link
                // ids.
                GameCanvas.getInstance().showChoices(actor2.linkIds[0],
                        GameCanvas.readStringResource(actor2.linkIds[1]),
                        GameCanvas.readStringResource(actor2.linkIds[2]),
                        GameCanvas.readStringResource(actor2.linkIds[4]),
                        GameCanvas.readStringResource(actor2.linkIds[6]),
                        GameCanvas.readStringResource(actor2.linkIds[8]));
                return;
            default:
                return;
        }
    }

    /**
     * Nothing runs while effectsDisabled is set. During a track only type 0 actors run, and hidden
     * actors (16|64) are skipped. Flag 128 freezes the animation, and flag 8 keeps the actor
     * dormant.
     */
    public final void update() {
        if (!GameCanvas.menuShown) {
            if (!GameCanvas.trackPlaying || this.type == (byte) 0) {
                if (!hasFlag(80)) {
                    if (!hasFlag(128)) {
                        updateFrame();
                    }
                    Actor actor;
                    Actor actor2;
                    if (hasFlag(8)) {
                        if (this.attachment != null && this.overlayActive) {
                            this.overlayActive = false;
                            hero.overlayActive = false;
                        }
                    } else {
                        switch (this.type) {
                            case 0:
                                if (GameCanvas.trackSkipped) {
                                    // The repeat request plays every remaining tick at once
                                    // instead of one per update.
                                    while (GameCanvas.trackTick < GameCanvas.trackLengths[GameCanvas.trackIndex]) {
                                        playKeyframes(GameCanvas.trackTick);
                                        GameCanvas.trackTick++;
                                    }
                                    GameCanvas.setFollowTarget(this, true);
                                } else {
                                    playKeyframes(GameCanvas.trackTick);
                                    GameCanvas.trackTick++;
                                }
                                // trackLengths[trackIndex] is the track length in ticks. At the end the
                                // track actor sleeps and hands over to link 1.
                                if (GameCanvas.trackTick >= GameCanvas.trackLengths[GameCanvas.trackIndex]) {
                                    setFlag(8, true);
                                    GameCanvas.trackPlaying = false;
                                    actor2 = this;
                                    GameCanvas.trackSkipped = false;
                                    actor2.velY = 0;
                                    actor2.velX = 0;
                                    actor2 = getLinked(1);
                                    if (actor2 != null) {
                                        actor2.interact();
                                        setFlag(8, true);
                                    }
                                }
                                if (GameCanvas.isKeyPressed(64)) {
                                    GameCanvas.trackSkipped = true;
                                    return;
                                }
                                return;
                            case 1:
                                GameCanvas.runScript();
                                // When the script clears scriptRunning, link 0 is triggered unless it
                                // is the hero, and this actor sleeps.
                                if (!GameCanvas.scriptRunning) {
                                    actor2 = getLinked(0);
                                    if (actor2 == null) {
                                        actor2 = hero;
                                    }
                                    if (actor2 != hero) {
                                        actor2.interact();
                                    }
                                    this.targetSlot = -1;
                                    setFlag(8, true);
                                    return;
                                }
                                return;
                            case 2:
                                updateAi();
                                return;
                            case 3:
                                actor = this;
                                // Waits until the choice has been made, then triggers the link for
                                // choiceIndex 0..3.
                                if (GameCanvas.confirmed) {
                                    return;
                                }
                                actor.setFlag(8, true);
                                switch (GameCanvas.getInstance().choiceIndex) {
                                    case 0:
                                        actor = getLinked(3);
                                        if (actor != null) {
                                            actor.interact();
                                            return;
                                        }
                                        return;
                                    case 1:
                                        actor = getLinked(5);
                                        if (actor != null) {
                                            actor.interact();
                                            return;
                                        }
                                        return;
                                    case 2:
                                        actor = getLinked(7);
                                        if (actor != null) {
                                            actor.interact();
                                            return;
                                        }
                                        return;
                                    case 3:
                                        actor = getLinked(9);
                                        if (actor != null) {
                                            actor.interact();
                                            return;
                                        }
                                        return;
                                    default:
                                        return;
                                }
                            case 5:
                                if (GameCanvas.debugMode) {
                                    return;
                                }
                                actor = this;
                                if (GameCanvas.isKeyPressed(260)) {
                                    actor.inputDir = 0;
                                } else if (GameCanvas.isKeyPressed(2056)) {
                                    actor.inputDir = MODE_WALK;
                                } else if (GameCanvas.isKeyPressed(513)) {
                                    actor.inputDir = MODE_RUN;
                                } else if (GameCanvas.isKeyPressed(1026)) {
                                    actor.inputDir = MODE_JUMP;
                                }
                                switch (actor.getAnimId()) {
                                    case 0:
                                    case 1:
                                    case 2:
                                    case 3:
                                        // Animations come in groups of four, indexed by inputDir.
                                        // Holding any of the 3855 bits moves 0-3 to 4-7 and 18-21
                                        // to 14-17. Release or a menu moves them back.
                                        if (GameCanvas.isKeyHeld(3855)) {
                                            actor.applyStateFlags(actor.inputDir + 4, true);
                                            break;
                                        }
                                        break;
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                        if (GameCanvas.isDirectionReleased(3855) || !GameCanvas.isKeyHeld(3855)) {
                                            actor.applyStateFlags(actor.inputDir, true);
                                            break;
                                        }
                                        break;
                                    case 14:
                                    case 15:
                                    case 16:
                                    case 17:
                                        if (GameCanvas.isDirectionReleased(3855) || !GameCanvas.isKeyHeld(3855)) {
                                            actor.applyStateFlags(actor.inputDir + 18, true);
                                            break;
                                        }
                                        break;
                                    case 18:
                                    case 19:
                                    case 20:
                                    case 21:
                                        if (GameCanvas.isKeyHeld(3855)) {
                                            actor.applyStateFlags(actor.inputDir + 14, true);
                                            break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                actor.move();
                                return;
                            case 6:
                                if (isFinished()) {
                                    this.overlayActive = false;
                                }
                                return;
                            case 14:
                            case 15:
                            case 26:
                                if (GameCanvas.dialogOpen) {
                                    return;
                                }
                                actor = this;
                                switch (actor.getAnimId()) {
                                    case 0:
                                    case 1:
                                    case 2:
                                    case 3:
                                        if (actor.overlaps(actor.getZoneBox(), hero.getZoneBox())) {
                                            actor.attachment.setFlag(16, false);
                                            actor.attachment.applyStateFlags(4, true);
                                            Actor actor3 = this;
                                            Actor actor4 = actor3.getLinked(0);
                                            switch (actor3.linkIds[1]) {
                                                case 0:
                                                    if (actor3.overlaps(actor3.getZoneBox(), hero.getZoneBox()) && actor4.hasFlag(8)) {
                                                        actor4.interact();
                                                        actor3.targetSlot = actor4.slot;
                                                        GameCanvas.clearKeys();
                                                    }
                                                    actor.move();
                                                    return;
                                                case 1:
                                                    if (GameCanvas.isKeyPressed(144)) {
                                                        if (actor4.hasFlag(8) && actor3.targetSlot == -1) {
                                                            actor4.interact();
                                                            actor3.targetSlot = actor4.slot;
                                                            GameCanvas.clearKeys();
                                                        } else if (actor3.hasFlag(32)) {
                                                            actor3.targetSlot = -1;
                                                        }
                                                    }
                                                    actor.move();
                                                    return;
                                                default:
                                                    actor.move();
                                                    return;
                                            }
                                        }
                                        if (actor.attachment != null && !actor.attachment.hasFlag(16)) {
                                            actor.attachment.setFlag(16, true);
                                        }
                                        actor2 = this;
                                        // occasionally pick a new idle or walk animation
                                        if (GameCanvas.randomRange(0, 0, 100) < 20) {
                                            if (GameCanvas.randomRange(0, 0, 100) > 50) {
                                                actor2.applyStateFlags(0 + GameCanvas.randomRange(0, 0, 399) / 100, true);
                                                break;
                                            }
                                            actor2.applyStateFlags(actor2.getAnimId() + 4, true);
                                        }
                                        break;
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                        // A finished moving animation falls back to the matching
                                        // idle id.
                                        if (actor.isFinished()) {
                                            actor.applyStateFlags(actor.getAnimId() - 4, true);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                actor.move();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    public final void draw(Graphics graphics) {
        if (!hasFlag(80)) {
            int i = this.posX - GameCanvas.cameraX;
            int i2 = this.posY - GameCanvas.cameraY;
            draw(graphics, i, i2, hasFlag(1), hasFlag(2));
            // The overlay advances only while it is drawn, and it sits 40 pixels above the actor.
            if (this.attachment != null && this.overlayActive) {
                this.attachment.update();
                this.attachment.draw(graphics, i, i2 - 40, false, false);
            }
        }
    }
}
