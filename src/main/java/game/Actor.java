/*
 * Defines the game's level actors: each is an animated sprite loaded from a level record or
 * spawned at run time, and update() runs it once per frame by its type. Type 0 plays a keyframe
 * track, type 1 runs a script, type 2 checks trigger zones, type 3 shows a choice menu, type 5 is
 * the hero steered by keys, and types 14, 15 and 26 wander and trigger links near the hero. Actors
 * are chained through linkIds: interact() clears an actor's dormant and hidden bits and starts its
 * type's behaviour, and that actor later wakes its own links. All coordination goes through static
 * GameCanvas state such as trackIndex, scriptRunning, driving and the sprite lists, so init() must
 * have set hero before any path that reads it.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor extends Sprite {
    /**
     * First actor of type 5 passed to init(); later type 5 actors leave it unchanged. updateAi,
     * interact and update read it without a null check.
     */
    static Actor hero;
    /**
     * Sprite made by init() through GameCanvas.spawnSprite(6, 0, false); draw() shows it 40 pixels
     * above this actor while overlayActive is set.
     */
    Actor attachment;
    /**
     * The four direction values are stored in inputDir and added to animation bases, so each walk
     * or idle group holds four animations in this order.
     */
    public static int DIR_UP = 0;
    public static int DIR_DOWN = 1;
    public static int DIR_LEFT = 2;
    public static int DIR_RIGHT = 3;
    int type;
    /**
     * Bit set read through hasFlag: bit 1 mirrors drawing, hit box and loaded velX; bit 2 flips
     * drawing vertically; 4 and 16 lift actor blocking; 8 keeps the actor dormant; 16 or 64 hides
     * it; 32 lets a trigger re-arm; 128 freezes the animation.
     */
    int flags = 0;
    /**
     * actorIds of other actors, read by getLinked; a negative entry means no link. Type 3 actors
     * use index 0 and the text ids at 1, 2, 4, 6, 8 for the menu, and 3, 5, 7, 9 as targets for
     * choices 0 to 3.
     */
    private short[] linkIds;
    /**
     * Load position; the zoneEnd limits in move() are measured from originX and originY.
     */
    private int originX;
    private int originY;
    /**
     * Index of the level record; setFlag mirrors flags into GameCanvas.actorStates only while it
     * is below actorCount.
     */
    int slot;
    int inputDir;
    int speedScale = 1;
    /**
     * -1 means the trigger is armed. Otherwise updateAi stores the slot of the actor it woke, or
     * in modes 2 and 3 the animation id, so the same trigger does not fire every frame.
     */
    private int targetSlot = -1;
    short[] edgeFlags = new short[4];
    /**
     * Buffer reused by getHitBox; each call overwrites the array returned by the call before.
     */
    private short[] hitBounds = new short[4];
    /**
     * Trigger box as left, top, right, bottom offsets from posX and baseY, turned into world
     * coordinates by getZoneBox.
     */
    private short[] zoneStart = new short[4];
    /**
     * Movement limits as left, top, right, bottom offsets from the origin; all four zero means
     * move() applies no limit.
     */
    private short[] zoneEnd = new short[4];
    private short[] zoneBounds = new short[4];
    /**
     * Per-tick step in x and y, set by loadMotion or by track interpolation for the track owner.
     */
    private int velX;
    private int velY;
    /**
     * Extra vertical speed applied to posY only, so posY drifts from baseY; accel is added to it
     * on every move().
     */
    int fallSpeed;
    private int aiTimer;
    private int accel;
    private int pauseTimer;
    public int actorId;
    boolean overlayActive;
    /**
     * Index of the current 10-byte key in this actor's track data; interact() sets it back to 0
     * when a track starts.
     */
    private int frameCursor = 0;

    /**
     * Reads one level record for a slot. Every field is read at a fixed offset, so the loaded
     * fields must keep this order.
     */
    public final void loadFromData(int slot) {
        this.slot = slot;
        byte[] data = GameCanvas.dataBuffer;
        int offset = GameCanvas.actorOffsets[slot];
        // The record's first two bytes are not read here.
        offset += 2;
        this.type = data[offset++];
        this.spriteData = GameCanvas.animations[this.type];
        this.frames = new Image[this.spriteData.imageIds.length];
        for (int k = 0; k < this.spriteData.imageIds.length; k++) {
            this.frames[k] = GameCanvas.animImages[this.spriteData.imageIds[k]];
        }
        byte animation = data[offset++];
        this.flags = GameCanvas.readUnsigned(data, offset, 4);
        offset += 4;
        // One byte between the flags and the link count is skipped.
        offset++;
        // The stored count is halved: a byte of 6 gives 3 link ids.
        int linkCount = data[offset++] >> 1;
        this.posX = GameCanvas.readUnsigned(data, offset, 2);
        this.originX = this.posX;
        offset += 2;
        this.baseY = GameCanvas.readUnsigned(data, offset, 2);
        offset += 2;
        // posY starts equal to baseY, so the actor begins with no vertical offset.
        this.posY = this.baseY;
        this.originY = this.posY;
        this.actorId = GameCanvas.readUnsigned(data, offset, 2);
        offset += 2;
        // Sixteen bytes before the link list are skipped.
        offset += 16;
        this.linkIds = new short[linkCount];
        for (int k = 0; k < linkCount; k++) {
            this.linkIds[k] = (short) GameCanvas.readUnsigned(data, offset, 2);
            offset += 2;
        }
        // Zone tables hold four shorts per slot, so slot << 2 is the first entry: slot 3 copies
        // entries 12 to 15.
        System.arraycopy(GameCanvas.actorZoneStarts, slot << 2, this.zoneStart, 0, 4);
        System.arraycopy(GameCanvas.actorZoneEnds, slot << 2, this.zoneEnd, 0, 4);
        this.targetSlot = -1;
        // Forcing the animation restarts it from frame 0 even if the id matches the previous one.
        super.setAnimation(animation, true, true);
        // Actors whose typeFlags has bit 2 set take part in actor-to-actor blocking in move().
        if ((this.spriteData.typeFlags & 2) != 0) {
            this.edgeFlags[0] = 0;
            this.edgeFlags[1] = 0;
            this.edgeFlags[2] = 1;
            this.edgeFlags[3] = 1;
        }
    }

    /**
     * Sets up an actor created at run time rather than from a level record, and returns this so
     * calls can be chained. The four link entries are -1, so getLinked returns null for indexes 0
     * to 3, and any index above 3 is out of range.
     */
    public final Actor spawn(int slot, int type, int animation) {
        this.slot = slot;
        this.type = type;
        this.spriteData = GameCanvas.animations[this.type];
        this.frames = new Image[this.spriteData.imageIds.length];
        for (int k = 0; k < this.spriteData.imageIds.length; k++) {
            this.frames[k] = GameCanvas.animImages[this.spriteData.imageIds[k]];
        }
        this.linkIds = new short[]{-1, -1, -1, -1};
        this.zoneStart = new short[]{-1, -1, -1, -1};
        this.zoneEnd = new short[]{-1, -1, -1, -1};
        this.targetSlot = -1;
        super.setAnimation(animation, true, true);
        if ((this.spriteData.typeFlags & 2) != 0) {
            this.edgeFlags[0] = 0;
            this.edgeFlags[1] = 0;
            this.edgeFlags[2] = 1;
            this.edgeFlags[3] = 1;
        }
        return this;
    }

    /**
     * Returns the actor to a blank state for reuse. spriteData and frames become null, so
     * loadFromData or spawn must run before update or draw. targetSlot becomes 0 here; both
     * loaders set it back to -1.
     */
    public final void reset() {
        for (int i = 0; i < this.zoneStart.length; i++) {
            this.zoneStart[i] = 0;
            this.zoneEnd[i] = 0;
            this.zoneBounds[i] = 0;
            this.edgeFlags[i] = 0;
            this.hitBounds[i] = 0;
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

    /**
     * True when any bit of the mask is set: hasFlag(80) holds if bit 16 or bit 64 is set.
     */
    public final boolean hasFlag(int flag) {
        return (this.flags & flag) != 0;
    }

    /**
     * Level-loaded slots (slot below actorCount) mirror their flags into GameCanvas.actorStates. Spawned
     * actors with higher slots do not.
     */
    public final void setFlag(int flag, boolean on) {
        if (on) {
            this.flags |= flag;
        } else {
            // flag ^ -1 is the bitwise complement of flag, so only the bits in flag are cleared.
            this.flags &= flag ^ -1;
        }
        if (this.slot < GameCanvas.actorCount) {
            GameCanvas.actorStates[this.slot] = this.flags;
        }
        // Bits 16 and 64 hide an actor, so changing either rebuilds the visible list that update,
        // draw and move() rely on.
        if ((flag & 16) != 0 || (flag & 64) != 0) {
            GameCanvas.collectVisibleSprites();
        }
    }

    /**
     * Runs trigger logic chosen by the current animation id, which acts as the mode. Modes 0 and 1
     * fire when this actor's zone box meets the watched actor's, mode 2 fires as soon as it runs,
     * and mode 3 fires when the watched actor has the bit given by linkIds[3]. Each fired trigger
     * wakes link 1 through interact().
     */
    private void updateAi() {
        Actor watched;
        Actor target;
        switch (getAnimId()) {
            // Mode 0: link 0, or the hero when no link is set, is watched. On overlap a dormant
            // link 1 is woken once. With flag 32 the trigger re-arms after the watched actor
            // leaves the zone.
            case 0:
                watched = getLinked(0);
                if (watched == null) {
                    watched = hero;
                }
                if (this.targetSlot == -1) {
                    if (overlaps(getZoneBox(), watched.getZoneBox())) {
                        target = getLinked(1);
                        if (target.hasFlag(8) && this.targetSlot == -1) {
                            // A target whose posY differs from its baseY is placed at this actor's
                            // baseY and its velX cleared before it is woken.
                            if (target.posY != target.baseY) {
                                target.posY = this.baseY;
                                target.velX = 0;
                            }
                            target.interact();
                            this.targetSlot = target.slot;
                            return;
                        }
                        return;
                    }
                    return;
                } else if (!hasFlag(32) || overlaps(getZoneBox(), watched.getZoneBox())) {
                    return;
                } else {
                    this.targetSlot = -1;
                    return;
                }
            // Mode 1: overlap shows the hero's attachment with animation 4, and a press matching
            // 144 with no script running wakes link 1. Leaving the zone hides the overlay again.
            case 1:
                watched = getLinked(0);
                if (watched == null) {
                    watched = hero;
                }
                if (overlaps(getZoneBox(), watched.getZoneBox())) {
                    // The overlay is switched on only on entry, so animation 4 is not restarted
                    // every frame while the overlap lasts.
                    if (!this.overlayActive) {
                        this.overlayActive = true;
                        hero.overlayActive = true;
                        hero.attachment.switchAnimation(4, true);
                    }
                    if (GameCanvas.isKeyPressed(144) && !GameCanvas.scriptRunning) {
                        target = getLinked(1);
                        if (target.hasFlag(8) && this.targetSlot == -1) {
                            target.interact();
                            if (target.posY != target.baseY) {
                                target.posY = this.baseY;
                                target.velX = 0;
                            }
                            this.targetSlot = target.slot;
                            // With flag 32 the trigger re-arms at once, so each new press can wake
                            // the target again.
                            if (hasFlag(32)) {
                                this.targetSlot = -1;
                            }
                            // Clearing the keys keeps the same press from triggering another actor
                            // in this frame.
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
            // Mode 2: targetSlot is compared with the animation id 2; after firing, this actor is
            // put to sleep and re-armed, so it fires again each time it is woken.
            case 2:
                if (this.targetSlot != getAnimId()) {
                    setFlag(8, true);
                    target = getLinked(1);
                    target.interact();
                    this.targetSlot = -1;
                    return;
                }
                return;
            // Mode 3: polls link 0's flags. With linkIds[3] = 5 the test reads bit 1 << 5 = 32 of
            // the watched actor.
            case 3:
                watched = getLinked(0);
                if (watched == null) {
                    return;
                }
                if (this.targetSlot != getAnimId()) {
                    if ((watched.flags & (1 << this.linkIds[3])) == 0 || (target = getLinked(1)) == null) {
                        return;
                    }
                    if (target.posY != target.baseY) {
                        target.posY = this.baseY;
                        target.velX = 0;
                    }
                    target.interact();
                    // Storing the animation id marks the trigger as fired until flag 32 re-arms
                    // it.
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
     * Positions every actor in the current track (GameCanvas.trackIndex) at a tick. Each actor keeps
     * its own frameCursor into its list of 10-byte keys: time at offset 0, animation at 2, x at 5,
     * y at 7 and flag bits at 9.
     */
    private void playKeyframes(int tick) {
        for (int member = 0; member < GameCanvas.trackActorCounts[GameCanvas.trackIndex]; member++) {
            int actorId = GameCanvas.trackActorIds[GameCanvas.trackIndex][member];
            Actor actor = GameCanvas.findSpriteById(actorId);
            if (actor != null) {
                actor.updateFrame();
                byte[] keys = GameCanvas.trackKeys[GameCanvas.trackIndex][member];
                // each keyframe record is 10 bytes long
                int keyCount = keys.length / 10;
                while (true) {
                    // Byte offset of the current key: cursor 2 reads bytes 20 to 29.
                    int key = actor.frameCursor * 10;
                    // On an exact key time the key's flags, animation and position are applied.
                    // The code then falls through to the interpolation, so the actor also takes
                    // one step toward the next key in that same tick.
                    if (tick == GameCanvas.readShort(keys, key)) {
                        byte bits = GameCanvas.readByte(keys, key + 9);
                        // Key bit 0 sets actor flag 1 and key bit 1 sets flag 16, which hides the
                        // actor.
                        actor.setFlag(1, (bits & 1) != 0);
                        actor.setFlag(16, (bits & 2) != 0);
                        actor.setAnimation(GameCanvas.readShort(keys, key + 2), true, true);
                        actor.posX = GameCanvas.readShort(keys, key + 5);
                        actor.posY = GameCanvas.readShort(keys, key + 7);
                        actor.baseY = actor.posY;
                        // At tick 0 the actor that owns the track is passed to
                        // GameCanvas.setFollowTarget.
                        if (actor == this && tick == 0) {
                            GameCanvas.setFollowTarget(actor, true);
                        }
                    } else if (tick <= GameCanvas.readShort(keys, keys.length - 10)
                            && (tick <= GameCanvas.readShort(keys, key) || tick >= GameCanvas.readShort(keys, key + 10))) {
                        // Before the actor's first key it stays as it is. Once tick has reached the
                        // next key's time the cursor steps forward, and the test repeats against
                        // the new pair.
                        if (tick < GameCanvas.readShort(keys, key)) {
                            break;
                        }
                        actor.frameCursor++;
                        continue;
                    }
                    // interpolate towards the next keyframe
                    if (actor.frameCursor < keyCount - 1) {
                        short nextX = GameCanvas.readShort(keys, (key + 5) + 10);
                        short nextY = GameCanvas.readShort(keys, (key + 7) + 10);
                        int duration = GameCanvas.readShort(keys, key + 10) - GameCanvas.readShort(keys, key);
                        short curX = GameCanvas.readShort(keys, key + 5);
                        short curY = GameCanvas.readShort(keys, key + 7);
                        int stepX = (nextX - curX) / duration;
                        int stepY = (nextY - curY) / duration;
                        actor.posX += stepX;
                        actor.posY += stepY;
                        // baseY stays at the current key's y while posY moves, so the zone and hit
                        // boxes keep the key's row until the next key is reached.
                        actor.baseY = curY;
                        if (actor == this) {
                            // Only the track owner keeps the step as velocity; the other members
                            // are moved without it.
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
     * Puts this actor to sleep, wakes the actor with actorId, marks a script as running and starts
     * the script whose scriptActorIds entry equals actorId. If no entry matches,
     * GameCanvas.scriptId keeps the value it already had.
     */
    public final void activate(int actorId) {
        setFlag(8, true);
        for (int script = 0; script < GameCanvas.scriptActorIds.length; script++) {
            if (GameCanvas.scriptActorIds[script] == actorId) {
                GameCanvas.scriptId = script;
                break;
            }
        }
        // The result is used without a null check, so an actor with this actorId must be loaded.
        Actor actor = GameCanvas.findSpriteById(actorId);
        actor.interact();
        GameCanvas.scriptRunning = true;
        GameCanvas.scriptStep = 0;
        // Records the woken actor so the caller's trigger stays fired.
        this.targetSlot = actor.slot;
        if (GameCanvas.scriptId >= 0) {
            GameCanvas.startScript(GameCanvas.scriptId, this.actorId);
        }
    }

    /**
     * Builds the trigger box in world coordinates into the shared zoneBounds buffer. It uses
     * baseY, not posY, so a vertical offset built by fallSpeed does not move the box.
     */
    private short[] getZoneBox() {
        this.zoneBounds[0] = (short) (this.zoneStart[0] + this.posX);
        this.zoneBounds[1] = (short) (this.zoneStart[1] + this.baseY);
        this.zoneBounds[2] = (short) (this.zoneStart[2] + this.posX);
        this.zoneBounds[3] = (short) (this.zoneStart[3] + this.baseY);
        return this.zoneBounds;
    }

    /**
     * Builds this frame's box-B rectangle at posX and baseY into hitBounds. With flag 1 set, the
     * right and bottom edges take box values 3 and 2 instead of 2 and 3.
     */
    private short[] getHitBox() {
        int frameIndex = getFrameIndex();
        this.hitBounds[0] = (short) (this.posX + this.spriteData.getBoxB(frameIndex, 0, false));
        this.hitBounds[1] = (short) (this.baseY + this.spriteData.getBoxB(frameIndex, 1, false));
        if (hasFlag(1)) {
            this.hitBounds[2] = (short) (this.posX + this.spriteData.getBoxB(frameIndex, 3, false));
            this.hitBounds[3] = (short) (this.baseY + this.spriteData.getBoxB(frameIndex, 2, false));
        } else {
            this.hitBounds[2] = (short) (this.posX + this.spriteData.getBoxB(frameIndex, 2, false));
            this.hitBounds[3] = (short) (this.baseY + this.spriteData.getBoxB(frameIndex, 3, false));
        }
        return this.hitBounds;
    }

    /**
     * Arrays are left, top, right, bottom. The test goes through this sprite's overlapsRect, so it
     * always fails while this sprite is locked.
     */
    public final boolean overlaps(short[] a, short[] b) {
        return overlapsRect(a[0], a[1], a[2], a[3], b[0], b[1], b[2], b[3]);
    }

    /**
     * Queries tile layer 3. The fourth argument follows GameCanvas.diamondMap.
     */
    public static int checkCollision(int x, int y) {
        return !GameCanvas.diamondMap ? GameCanvas.getTileIndex(x, y, 3, false, false) : GameCanvas.getTileIndex(x, y, 3, true, false);
    }

    /**
     * Switches animation and, where allowed, reloads movement from the animation's parameters. For
     * the hero, ids of 14 and above set driving, which changes the tile rule used in move().
     */
    public final void switchAnimation(int animation, boolean unused) {
        if (GameCanvas.diamondMap) {
            // DIR_DOWN is 1, so this tests bit 0 of inputDir: for DIR_RIGHT, 3 & 1 = 1 and the
            // animation id also gets bit 0 set.
            if ((this.inputDir & DIR_DOWN) != 0) {
                animation |= 1;
            }
            super.setAnimation(animation, true, true);
            // DIR_UP is 0, so while facing up on a diamond map the motion values are not reloaded
            // and the previous velocities stay.
            if (this.inputDir != 0) {
                loadMotion();
            }
        } else {
            super.setAnimation(animation, true, true);
            loadMotion();
        }
        if (this == hero) {
            if (animation >= 14) {
                GameCanvas.driving = true;
            } else {
                GameCanvas.driving = false;
            }
        }
    }

    /**
     * Each animation owns five attribute bytes: a mask, then velX, velY, fallSpeed and accel. Only
     * fields whose mask bit is set are overwritten; the rest keep their old values. Animation 3
     * reads bytes 15 to 19.
     */
    private void loadMotion() {
        byte[] attributes = this.spriteData.getAnimationAttributes();
        int base = getAnimId() * 5;
        byte mask = attributes[base + 0];
        if ((mask & 1) != 0) {
            this.velX = attributes[base + 1];
            // A mirrored actor walks the other way, so the loaded x speed is negated.
            if (hasFlag(1)) {
                this.velX = -this.velX;
            }
        }
        if ((mask & 2) != 0) {
            this.velY = attributes[base + 2];
        }
        if ((mask & 4) != 0) {
            this.fallSpeed = attributes[base + 3];
        }
        if ((mask & 8) != 0) {
            this.accel = attributes[base + 4];
        }
    }

    /**
     * A negative id means no link. Otherwise the first sprite with a matching actorId is returned,
     * or null if none matches. index must be below linkIds.length.
     */
    private Actor getLinked(int index) {
        short id = this.linkIds[index];
        if (id < 0) {
            return null;
        }
        // Linear scan of GameCanvas.sprites; every entry must be non-null.
        for (int k = 0; k < GameCanvas.sprites.length; k++) {
            if (id == GameCanvas.sprites[k].actorId) {
                return GameCanvas.sprites[k];
            }
        }
        return null;
    }

    /**
     * Computes and applies one step: the zoneEnd limits cancel steps that leave the box around the
     * origin, blocking types stop on other actors' hit boxes, the tile class of the target point
     * can cancel the step, and then positions and fallSpeed are updated.
     */
    private void move() {
        int oldX = this.posX;
        int oldBaseY = this.baseY;
        int stepX = this.velX;
        int fallAtStart = this.fallSpeed;
        int stepY = this.velY;
        int fallAccel = this.accel;
        int nextX = this.posX + stepX;
        int nextY = this.baseY + stepY;
        // With zoneEnd[0] = -16, zoneEnd[2] = 16 and originX 100, a step to x 83 or 117 is
        // cancelled. The test uses the position before the step, so it stops movement at the edge
        // rather than placing the actor on it.
        if (this.zoneEnd[0] != this.zoneEnd[1] || this.zoneEnd[2] != this.zoneEnd[3] || this.zoneEnd[1] != this.zoneEnd[2] || this.zoneEnd[0] != 0) {
            if (nextX < this.zoneEnd[0] + this.originX) {
                stepX = 0;
            } else if (nextX > this.zoneEnd[2] + this.originX) {
                stepX = 0;
            }
            if (nextY < this.zoneEnd[1] + this.originY) {
                // Hitting a vertical limit also drops accel for this step, so fallSpeed does not
                // grow against the limit.
                fallAccel = 0;
                stepY = 0;
            } else if (nextY > this.zoneEnd[3] + this.originY) {
                fallAccel = 0;
                stepY = 0;
            }
        }
        if ((this.spriteData.typeFlags & 2) != 0) {
            // The actor is moved to the target point so getHitBox reflects it, then put back
            // below; without the restore the step would be applied twice.
            this.posX = nextX;
            this.baseY = nextY;
            for (int k = 0; k < GameCanvas.visibleSpriteCount; k++) {
                Actor actor = GameCanvas.visibleSprites[k];
                // No blocking when this actor has flag 8, 16 or 4, or when both actors have
                // typeFlags bit 4.
                if (actor != this && actor.slot >= 0 && !hasFlag(8)
                        && ((this.spriteData.typeFlags & 4) == 0 || (actor.spriteData.typeFlags & 4) == 0)
                        && overlaps(getHitBox(), actor.getHitBox()) && !hasFlag(16) && !hasFlag(4)) {
                    stepY = 0;
                    stepX = 0;
                }
            }
            this.posX = oldX;
            this.baseY = oldBaseY;
        }
        int[] tiles = new int[5];
        tiles[0] = checkCollision(nextX, nextY);
        tiles[1] = checkCollision(nextX, nextY);
        tiles[2] = checkCollision(nextX, nextY);
        tiles[3] = checkCollision(nextX, nextY);
        tiles[4] = checkCollision(nextX, nextY);
        // A driving hero may only enter tiles of class 2. All other movers are stopped by
        // class 0.
        if (GameCanvas.driving && this == hero) {
            if (tiles[0] != 2 || tiles[1] != 2 || tiles[2] != 2 || tiles[3] != 2 || tiles[4] != 2) {
                if (stepX != 0) {
                    stepX = 0;
                }
                if (stepY != 0) {
                    stepY = 0;
                }
            }
        } else if (tiles[0] == 0 || tiles[1] == 0 || tiles[2] == 0 || tiles[3] == 0 || tiles[4] == 0) {
            if (stepX != 0) {
                stepX = 0;
            }
            if (stepY != 0) {
                stepY = 0;
            }
        }
        // posY moves by fallSpeed plus stepY while baseY moves by stepY only, so the gap between
        // them is what fallSpeed builds up.
        this.posX += stepX;
        this.fallSpeed += fallAccel;
        this.posY += this.fallSpeed + stepY;
        this.baseY += stepY;
        // Landing: with baseY 100, posY 96 and a positive fallSpeed of 6, posY reaches 102 and is
        // set back to 100. fallSpeed itself keeps its value.
        if (this.posY >= this.baseY && fallAtStart > 0) {
            this.posY = this.baseY;
        }
    }

    public final void init() {
        // Every actor gets its own attachment sprite, hidden until overlayActive is set.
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
        // 92 is 4 + 8 + 16 + 64, so waking clears the dormant and hidden bits together, and
        // setFlag rebuilds the visible list because bits 16 and 64 are in the mask.
        setFlag(92, false);
        Actor actor;
        switch (this.type) {
            // Type 0 starts a track. trackIndex becomes the last track listing this actorId, and
            // members of every track, not only that one, have their cursor and motion reset.
            case 0:
                setFlag(8, false);
                GameCanvas.trackPlaying = true;
                GameCanvas.sceneLoaded = false;
                GameCanvas.trackSkipped = false;
                GameCanvas.trackTick = 0;
                for (int track = 0; track < GameCanvas.trackCount; track++) {
                    for (int member = 0; member < GameCanvas.trackActorCounts[track]; member++) {
                        if (GameCanvas.trackActorIds[track][member] == this.actorId && GameCanvas.trackIndex != track) {
                            GameCanvas.trackIndex = track;
                        }
                        this.accel = 0;
                        this.fallSpeed = 0;
                        this.velY = 0;
                        this.velX = 0;
                        Actor memberActor = GameCanvas.findSpriteById(GameCanvas.trackActorIds[track][member]);
                        // An id with no actor loaded has nothing to reset, as in playKeyframes.
                        if (memberActor == null) {
                            continue;
                        }
                        memberActor.frameCursor = 0;
                        memberActor.accel = 0;
                        memberActor.fallSpeed = 0;
                        memberActor.velY = 0;
                        memberActor.velX = 0;
                    }
                }
                actor = getLinked(0);
                if (actor != null) {
                    GameCanvas.setFollowTarget(actor, true);
                    return;
                }
                return;
            // Type 1 starts its script only when none is running; otherwise it stays awake and
            // update() runs GameCanvas.runScript anyway.
            case 1:
                if (!GameCanvas.scriptRunning) {
                    setFlag(8, false);
                    GameCanvas.scriptRunning = true;
                    GameCanvas.scriptStep = 0;
                    for (int script = 0; script < GameCanvas.scriptActorIds.length; script++) {
                        if (GameCanvas.scriptActorIds[script] == this.actorId) {
                            GameCanvas.scriptId = script;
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
                // A type 2 actor runs one trigger check on wake unless the hero has flag 4.
                if (!hero.hasFlag(4)) {
                    updateAi();
                    return;
                }
                return;
            case 3:
                // Needs at least nine link entries; update() later turns choiceIndex 0 to 3 into
                // links 3, 5, 7 and 9.
                GameCanvas.getInstance().showChoices(this.linkIds[0],
                        GameCanvas.readStringResource(this.linkIds[1]),
                        GameCanvas.readStringResource(this.linkIds[2]),
                        GameCanvas.readStringResource(this.linkIds[4]),
                        GameCanvas.readStringResource(this.linkIds[6]),
                        GameCanvas.readStringResource(this.linkIds[8]));
                return;
            default:
                return;
        }
    }

    /**
     * Nothing runs while the menu is shown. During a track only type 0 actors run, and hidden
     * actors (16|64) are skipped. Flag 128 freezes the animation, and flag 8 keeps the actor
     * dormant.
     */
    public final void update() {
        if (!GameCanvas.menuShown) {
            if (!GameCanvas.trackPlaying || this.type == 0) {
                if (!hasFlag(80)) {
                    if (!hasFlag(128)) {
                        updateFrame();
                    }
                    Actor actor;
                    Actor actor2;
                    // A dormant actor only hides an overlay that is still showing.
                    if (hasFlag(8)) {
                        if (this.attachment != null && this.overlayActive) {
                            this.overlayActive = false;
                            hero.overlayActive = false;
                        }
                    } else {
                        switch (this.type) {
                            case 0:
                                // A skip runs every remaining tick in one frame, so all members
                                // end at their final keys.
                                if (GameCanvas.trackSkipped) {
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
                                    GameCanvas.trackSkipped = false;
                                    this.velY = 0;
                                    this.velX = 0;
                                    actor2 = getLinked(1);
                                    if (actor2 != null) {
                                        actor2.interact();
                                        setFlag(8, true);
                                    }
                                }
                                // The skip request is read after this tick is played, so it takes
                                // effect on the next update.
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
                                // While the menu is open nothing happens; afterwards the actor
                                // sleeps and fires the link for the chosen entry.
                                if (GameCanvas.choosing) {
                                    return;
                                }
                                setFlag(8, true);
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
                                if (GameCanvas.scriptedWalk) {
                                    return;
                                }
                                // The first matching key wins; with no key pressed inputDir keeps
                                // the last direction, so the animation groups still face that way.
                                if (GameCanvas.isKeyPressed(260)) {
                                    this.inputDir = DIR_UP;
                                } else if (GameCanvas.isKeyPressed(2056)) {
                                    this.inputDir = DIR_DOWN;
                                } else if (GameCanvas.isKeyPressed(513)) {
                                    this.inputDir = DIR_LEFT;
                                } else if (GameCanvas.isKeyPressed(1026)) {
                                    this.inputDir = DIR_RIGHT;
                                }
                                switch (getAnimId()) {
                                    case 0:
                                    case 1:
                                    case 2:
                                    case 3:
                                        // Animations come in groups of four, indexed by inputDir.
                                        // Holding any of the 3855 bits moves 0-3 to 4-7 and 18-21
                                        // to 14-17. Release of a direction moves them back.
                                        if (GameCanvas.isKeyHeld(3855)) {
                                            switchAnimation(this.inputDir + 4, true);
                                            break;
                                        }
                                        break;
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                        // Releasing or not holding any direction returns a walk
                                        // animation 4 to 7 to its idle animation 0 to 3.
                                        if (GameCanvas.isDirectionReleased(3855) || !GameCanvas.isKeyHeld(3855)) {
                                            switchAnimation(this.inputDir, true);
                                            break;
                                        }
                                        break;
                                    case 14:
                                    case 15:
                                    case 16:
                                    case 17:
                                        // Driving animations 14 to 17 drop to 18 to 21, which stay
                                        // at 14 or above, so switchAnimation keeps driving set.
                                        if (GameCanvas.isDirectionReleased(3855) || !GameCanvas.isKeyHeld(3855)) {
                                            switchAnimation(this.inputDir + 18, true);
                                            break;
                                        }
                                        break;
                                    case 18:
                                    case 19:
                                    case 20:
                                    case 21:
                                        if (GameCanvas.isKeyHeld(3855)) {
                                            switchAnimation(this.inputDir + 14, true);
                                            break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // move() runs every frame, also when idle, using the velocities
                                // last set by loadMotion.
                                move();
                                return;
                            case 6:
                                // The overlay is switched off once its animation has finished.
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
                                switch (getAnimId()) {
                                    case 0:
                                    case 1:
                                    case 2:
                                    case 3:
                                        // Near the hero the attachment is shown, and linkIds[1]
                                        // picks how link 0 fires: 0 fires on contact, 1 on a press
                                        // matching 144, any other value never.
                                        if (overlaps(getZoneBox(), hero.getZoneBox())) {
                                            this.attachment.setFlag(16, false);
                                            this.attachment.switchAnimation(4, true);
                                            Actor linked = getLinked(0);
                                            switch (this.linkIds[1]) {
                                                case 0:
                                                    if (overlaps(getZoneBox(), hero.getZoneBox()) && linked.hasFlag(8)) {
                                                        linked.interact();
                                                        this.targetSlot = linked.slot;
                                                        GameCanvas.clearKeys();
                                                    }
                                                    move();
                                                    return;
                                                case 1:
                                                    if (GameCanvas.isKeyPressed(144)) {
                                                        if (linked.hasFlag(8) && this.targetSlot == -1) {
                                                            linked.interact();
                                                            this.targetSlot = linked.slot;
                                                            GameCanvas.clearKeys();
                                                        } else if (hasFlag(32)) {
                                                            this.targetSlot = -1;
                                                        }
                                                    }
                                                    move();
                                                    return;
                                                default:
                                                    move();
                                                    return;
                                            }
                                        }
                                        // Away from the hero the attachment is hidden again.
                                        if (this.attachment != null && !this.attachment.hasFlag(16)) {
                                            this.attachment.setFlag(16, true);
                                        }
                                        // occasionally pick a new idle or walk animation
                                        if (GameCanvas.randomRange(0, 0, 100) < 20) {
                                            if (GameCanvas.randomRange(0, 0, 100) > 50) {
                                                // Dividing by 100 picks idle animation 0 to 3 when
                                                // randomRange returns a value from 0 to 399.
                                                switchAnimation(0 + GameCanvas.randomRange(0, 0, 399) / 100, true);
                                                break;
                                            }
                                            // Otherwise the matching walk animation of the same
                                            // group is started.
                                            switchAnimation(getAnimId() + 4, true);
                                        }
                                        break;
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                        if (isFinished()) {
                                            // A finished walk animation 4 to 7 returns to its idle
                                            // animation 0 to 3.
                                            switchAnimation(getAnimId() - 4, true);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                move();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Hidden actors (flag 16 or 64) are not drawn. The position is shifted by the camera and uses
     * posY, so the vertical offset shows on screen.
     */
    public final void draw(Graphics graphics) {
        if (!hasFlag(80)) {
            int x = this.posX - GameCanvas.cameraX;
            int y = this.posY - GameCanvas.cameraY;
            draw(graphics, x, y, hasFlag(1), hasFlag(2));
            if (this.attachment != null && this.overlayActive) {
                // The attachment advances once per draw of its owner and is drawn 40 pixels above
                // it.
                this.attachment.update();
                this.attachment.draw(graphics, x, y - 40, false, false);
            }
        }
    }
}
