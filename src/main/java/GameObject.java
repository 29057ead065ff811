/**
 * Runtime game object: positioning, animation, collision, and AI scripts.
 */
public final class GameObject {

    /* ── Index ──────────────────────────────────────────────── */
    int index;

    /* ── Position / Physics ────────────────────────────────── */
    int bank;
    /**
     * Horizontal position in 8.8 fixed point. posX >> 8 is the pixel column, and posX >> 11 is the
     * 8-pixel collision cell that the collisionAt calls use. For example, posX 10240 is pixel 40,
     * which lies in cell 5.
     */
    int posX;
    int posY;
    /**
     * Per-tick displacement in the same 8.8 units. Acceleration is added to velocity after each
     * move, so a change to accelX first shows in the position one tick later. updatePlayer caps
     * velX at ±1536, which is 6 pixels per tick, and caps falling velY at 3584, which is 14 pixels
     * per tick.
     */
    int velX;
    int velY;
    int accelX;
    int accelY;
    /**
     * Counts the type 10 rail or latch objects touched during one resolveCollisions pass. The end
     * of that pass compares it with touching, then resets it to 0 along with hitLeft and hitRight,
     * so none of the three carries over to the next tick.
     */
    int collisionCount;
    /**
     * Set when the player latches onto a type 10 object in sequence 9 or 10. If a later pass
     * counts no such contact and the player is not blocked on both sides, touching is cleared and
     * the player falls with sequence 7 in state 203.
     */
    boolean touching;
    boolean hitRight;
    boolean hitLeft;
    int drawOrder;
    /**
     * Facing flag. applyFrameBoxes mirrors the box x extents by it, loadMotion negates velX and
     * accelX by it, and for bank objects init reads it from bit 0 of the record flags. For the
     * player, a set flag goes with negative horizontal speeds, as in velX = flipped ? -1024 :
     * 1024.
     */
    boolean flipped;
    static boolean playerFlipped;
    /**
     * savedDir is 0 when nothing is stored, 2 when the walk was flipped and 1 when it was not.
     * updateChaser stores its walk here, with savedTimer and savedVelX, before an attack or a hurt
     * pose, and puts it back on returning to sequence 0. resolveCollisions clears the commander's
     * copy when the player loses a life.
     */
    int savedDir;
    int savedTimer;
    int savedVelX;

    /* ── Animation / Visual ────────────────────────────────── */
    int spriteIndex;
    Sprite sprite;
    /**
     * Current animation sequence. A negative value makes advanceFrame and draw return at once. AI
     * and player code branch on this number as their sub-state, so the sequence number doubles as
     * behaviour state.
     */
    int seqIndex;

    /* ── Identity / Flags ──────────────────────────────────── */
    int typeId;
    /**
     * Only bits under 0x40000000 change through setFlags and clearFlags. Bit 0 holds facing and 8
     * is toggled by playScript. Value 2 is set by release(false), 16 keeps despawn from freeing
     * the slot, and 512, 1024 and 2048 on type 7 objects mark how they can be broken. 0x44000000
     * is put back after every sequence start.
     */
    int flags;
    /**
     * Ten per-object 16-bit slots, reached through readValue and writeValue with 0x2000 in the
     * address. applyFrameBoxes fills slots 2..5 with the attack box and 6..9 with the body box,
     * each stored as left, top, right, bottom pixel offsets from the position.
     */
    short[] registers = new short[10];
    /**
     * Counts invulnerable ticks. A hit sets it to 20, and updatePlayer lowers it once per tick.
     * Health damage only lands while it is negative, and draw skips the player on odd positive
     * values, which makes the sprite flash.
     */
    private int cooldown;

    /* ── Sequence ──────────────────────────────────────────── */
    int seqPos;
    /**
     * Ticks spent on the current frame. A frame lasts the low 6 bits of its sequenceFrames entry,
     * so a frame entry with duration 0 or 1 advances on every tick.
     */
    int frameStep;
    /**
     * Set by checkSequenceEnd when the last frame is in its last tick. advanceFrame does not
     * refresh it when a sequence wraps to frame 0, so several AI branches call checkSequenceEnd
     * themselves before reading it.
     */
    boolean atSequenceEnd;

    /* ── Collision map (shared statics) ────────────────────── */
    static int stageWidth;
    static int stageHeight;
    /**
     * One byte per 8x8 cell, row-major with collisionStride cells per row. The cell kind is the
     * byte & 79 (0x4F). A negative byte, meaning bit 7 is set, is read only by findSlope as a
     * leftward slope direction.
     */
    static byte[] collisionData;
    static int collisionStride;
    static int collisionRows;

    /* ── Misc ──────────────────────────────────────────────── */
    int animIndex;
    /**
     * Current row of this actor's animation script. It is kept between ticks, so playScript starts
     * searching from the row it used last time and normally moves at most a step or two.
     */
    int frameIndex = 0;
    static int inputBits;
    static int cameraOffsetX;
    static int cameraOffsetY;


    /**
     * Scratch box for this object's own body or attack box, filled by overlapsCurrentBox and
     * overlapsNextBox. Callers read other.bounds right after other.overlapsCurrentBox, so it
     * always holds the box from the last test made on that object.
     */
    private short[] bounds = new short[4];
    /**
     * Contact bits. Other objects post them with addContact, and resolveCollisions sets them on
     * the player. The owner's own update reads and clears the bits it handles. Values used: 1 and
     * 64 for stomps and triggers, 32 for a damaging hit, 4, 8 and 16 for ceiling, floor and side
     * contact, 128 for a target ahead, and 512 for a bounce.
     */
    private int contactFlags;

    // Move/collision boxes
    static short[] currentBox = new short[4];
    static short[] nextBox = new short[4];
    static short[] candidateBox = new short[4];

    /**
     * State number. Values with 0x4000 set are control states that update handles in place of
     * think. 16386 frees the object via release(false), 16387 via release(true), and any other
     * value, such as the 16385 set by enter's default branch, leaves the object idle but still
     * allocated.
     */
    int nextState;
    /**
     * Ticks since the last setState. update increments it just before think, so a value set to -N
     * delays checks of the form stateTimer > 0 by N + 1 ticks.
     */
    private int stateTimer;
    /**
     * Per-type bits from lookupParam(typeId, -1). resolveCollisions tests them on the other
     * object: 4 hurts and can be targeted, 16 blocks sideways, 32 can be landed on from above, 64
     * blocks from below, 128 carries, 2048 can be broken, 4096 springs and 16384 bounces.
     * updateSpring and breaking can clear bits 16 and 32 on one instance.
     */
    private int attributes;
    private int behavior;
    /**
     * Set in state 207 when a side key moves the player ±512. At the end of updatePlayer, after
     * the move, it zeroes velX, so each held tick moves exactly 2 pixels and no speed carries
     * over.
     */
    private boolean reversePending;
    /**
     * For bank objects, prepare fills this from Game.readActorBox. checkTrigger tests it against
     * the player's body box.
     */
    public short[] hitBox = new short[4];
    /**
     * Hit points, with a meaning set per behaviour: the player starts at maxHealth, followers and
     * seekers at 3 via resetCounters, and the boss at 6. playScript also uses it on the scene
     * trigger to hold the previous textScrollY for one comparison.
     */
    public int health;

    // Player tracking
    public static GameObject player;
    public static int lives;
    public static int maxHealth;
    /**
     * Pickup counter. addScore resets it to 0 when it reaches 100 and grants one life, capped at 9
     * lives.
     */
    public static int collected;
    public static int smallScoreCount;
    public static int bigScoreCount;
    public static int bonusScoreCount;
    public static int displayLives;
    public static int pendingScore;
    public static int countdown;
    public static int levelFlags;
    public static int levelCounter;
    public static GameObject pendingObject;

    // Checkpoint copies, taken by Game.snapshotState and put back by Game.restoreLevel.
    public static int savedLives;
    public static int savedMaxHealth;
    public static int savedCollected;
    public static int savedSmallScoreCount;
    public static int savedBigScoreCount;
    public static int savedBonusScoreCount;
    public static int savedCountdown;
    public static int savedLevelFlags;
    public static int savedLevelCounter;
    static short[] tempBox = new short[4];

    public static int coinCount;
    public static int tokenCount;
    public static int medalCount;
    public static int gemCount;
    public static int keyCount;
    public static int ammoCount;
    public static int shieldCount;

    /**
     * Object the player stands on. resolveCollisions sets it on landing on an attribute 128
     * object, or while standing still on an attribute 32 one. It is cleared by a jump, by state
     * 203 on every tick, when the player no longer overlaps it, and by probeGround when terrain
     * blocks the carrier's direction of travel.
     */
    static GameObject carrier;
    /**
     * The attribute 4 object most recently found in front of the player, within 6 pixels, by
     * resolveCollisions. It is set to null at the start of every pass and read by reactToTarget to
     * pick an attack.
     */
    static GameObject target;

    /**
     * Set when spawnProjectile creates a type 9 object in sequence 3. spawnProjectile refuses
     * another such shot while it is set. It is cleared when a behaviour 11 object ends its
     * sequence, and by resetStatics.
     */
    private static boolean shotFired = false;
    /**
     * Phases of a type 10 mover: 0 is at rest, 1 has been stepped on, 2 is falling, and 3 is
     * breaking before release, after which it returns to 0.
     */
    private int fallPhase = 0;

    /**
     * Set by updateSpawner when a pickup is taken. When the pickup is freed, a value of 0 or more
     * names the sequence of a type 9 effect object spawned at its position. Pickups in sequences 3
     * and 4 leave it at -1, so they spawn no effect.
     */
    static int chosenAction = -1;
    static int chosenTrack = -1;
    /**
     * scratchBoxA and scratchBoxB are moveBy's before and after boxes. resolveTerrain also writes
     * scratchBoxA when it is called with no source box.
     */
    static short[] scratchBoxA = new short[4];
    static short[] scratchBoxB = new short[4];
    /**
     * Terrain correction written by resolveTerrain. It is in pixels while being built and shifted
     * into 8.8 at the end. settle and moveBy add it to the position, then round down to a whole
     * pixel with & -256, which clears the low 8 bits, on each corrected axis only.
     */
    static int offsetX;
    static int offsetY;
    /**
     * Parameters for sweepDistance, set just before each call: the start cell index, the step
     * between rows or columns, the step across the scanned span, the number of steps, the span
     * length, and the cell kind at or above which a cell blocks.
     */
    static int sweepStep;
    static int sweepAcross;
    static int sweepCount;
    static int sweepSpan;
    static int sweepIndex;
    static int sweepStopValue;
    /**
     * Results of the last probeGround call, shared by every object that probes. updatePlayer reads
     * them right after its own settle. groundFound is also rewritten by resolveTerrain, so after
     * moveBy it describes the last terrain push.
     */
    static boolean ceilingHit;
    static boolean floorHazard;
    static boolean wallAhead;
    static boolean ledgeAhead;
    static boolean groundAhead;
    static boolean hazardClose;
    static boolean groundFound;
    /**
     * Written by findSlope. slopeDir is -1 for a negative cell byte and 1 otherwise. slopeKind is
     * 2 for kinds 5..6, 3 for kinds 2..4 and 0 for a kind 7 cell with no slope above. Any other
     * kind leaves slopeKind as it was.
     */
    static int slopeDir;
    static int slopeKind;
    /**
     * Read by updateSeeker: an odd value raises each seeker shot by 1664, which is 6.5 pixels.
     * resetCounters sets it to 0.
     */
    public static int attackToggle;
    public static int shotsLeft;
    /**
     * Set by enter for behaviour 10. While it is non-null, chasers and seekers register as
     * commander, any hit kills a chaser outright, and updatePlayer keeps the player between pixels
     * 46 and 162.
     */
    public static GameObject boss;
    public static int patternIndex;

    /**
     * Two boss patterns, picked by patternSet and stepped by patternIndex. attackSequences gives
     * the boss sequence for each entry. attackDelays gives the waitTicks loaded on stepping to an
     * entry; negative values act as no wait, since updateBoss waits only while waitTicks > 0.
     * attackActions qualifies sequences 5 and 6. The three rows of a set share patternIndex, so
     * they must keep equal lengths: 13 entries for set 0 and 18 for set 1.
     */
    public static final int[][] attackSequences = { { 6, 0, 2, 0, 2, 0, 2, 0, 6, 5, 0, 5, 0 }, { 6, 0, 7, 0, 6, 0, 2, 0, 3, 4, 0, 2, 0, 3, 4, 0, 2, 0 } };
    public static final int[][] attackDelays = { { -2, 1, -2, 30, -2, 30, -2, 30, -2, -2, -1, -2, -1 }, { -2, 30, -2, -2, 15, 1, -2, 30, -2, -2, 1, -2, 30, -2, -2, 1, -2, 30 } };
    public static final int[][] attackActions = { { 2, 0, 0, 0, 0, 0, 0, 0, 1, 3, 0, 3, 0 }, { 1, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };
    public static int waitTicks;
    public static int patternSet;
    /**
     * A chaser or seeker that runs while a boss exists stores itself here. While it is set, the
     * boss stays idle in sequence 0. It is cleared when that enemy reaches its final corpse
     * sequence.
     */
    public static GameObject commander;
    /**
     * Counts the 20 ticks of a sequence 6 charge. Speed is computed on the tick when it equals 20,
     * and the charge ends when it reaches 0.
     */
    public static int chargeTimer;
    /**
     * Set when sequence 3 ends. It is true when the boss stands at or right of 28672 (pixel 112),
     * the midpoint between pixels 66 and 158. Sequence 4 then slides the boss left toward 16896;
     * otherwise it slides right toward 40448.
     */
    public static boolean bossFacingRight = true;

    public GameObject() {
        // An index of -1 marks a free slot. spawn refuses any object whose index is already 0 or
        // more, and despawn and release refuse one that is already -1.
        index = -1;
    }

    /**
     * Clears the links to other objects and the one-shot lock that a restored level must not
     * inherit: the pool is rebuilt, so the old carrier, target and commander are gone, and a
     * trail that was live keeps shotFired set forever.
     */
    static void resetStatics() {
        shotFired = false;
        carrier = null;
        target = null;
        commander = null;
    }

    /**
     * Claims this slot for pool index `index` and level record bankIndex, and returns false if the
     * slot is already live. reset must come before init: init can load motion from the sequence
     * table, and reset would otherwise zero that motion. The index is assigned last, so the object
     * reads as free until it is fully set up.
     */
    final boolean spawn(int index, int bankIndex) {
        if (this.index >= 0) {
            return false;
        }
        bank = bankIndex;
        reset();
        init();
        this.index = index;
        return true;
    }

    final boolean despawn() {
        if (index < 0) {
            return false;
        }
        // Flag 16 marks a corpse set by updateFollower or updateChaser. checkIdleTimeout clears it
        // before freeing the corpse itself.
        if ((flags & 0x3fffffff & 0x10) == 16) {
            return false;
        }
        // While an animation script is running for this actor (activeSequence and animIndex both
        // set), it stays alive.
        if (Game.activeSequence >= 0 && animIndex >= 0) {
            return false;
        }
        if (bank >= 0) {
            // Saves the flags into word 2 of the record, which init reads back on the next spawn.
            // The mask leaves bits 8..15 at zero, so only the low byte survives in this two-byte
            // field.
            writeValue(2, flags & 0x300000ff);
        }
        index = -1;

        return true;
    }

    /**
     * Builds a bank-less actor at x,y (8.8 fixed point). A seq of -1 keeps the sequence index from
     * the reused slot. A negative type gives spriteIndex -1, and Game.sprites is still indexed with
     * that value.
     */
    private static GameObject create(int type, int seq, int x, int y, boolean flip) {
        GameObject other;
        (other = Game.allocObject(-1, true)).posX = x;
        other.posY = y;
        other.typeId = type;
        if (seq != -1) {
            other.seqIndex = seq;
        }

        // Uses parameter 1 of the type table, the same lookup init uses for bank objects. Setting
        // sprite and flipped before startSequence lets the frame boxes and motion come out
        // mirrored for the chosen facing.
        other.spriteIndex = type < 0 ? -1 : Game.lookupParam(other.typeId, 1);
        other.sprite = Game.sprites[other.spriteIndex];
        other.flipped = flip;

        if (seq != -1) {
            other.startSequence(seq);
        }
        // Flag 8 is the same value init gives bank-less objects. activate then loads the type's
        // attributes and runs enter, so the new object starts thinking on its next update.
        other.setFlags(8);
        other.activate();

        return other;
    }

    /**
     * z clears flag 2 and false sets it before the slot is freed. The next link is read before
     * freeObject, so tempNext can still advance when this actor was the list head.
     */
    final void release(boolean z) {
        if (this.index < 0) {
            return;
        }
        if (z) {
            this.clearFlags(2);
        } else {
            this.setFlags(2);
        }
        int idx = this.index;
        short next = Game.nextSlot[idx];
        // Only when freeObject returns non-null and the shared iteration cursor Game.tempNext
        // points at this slot is the cursor moved on to the successor saved above.
        if (Game.freeObject(this.index) != null && Game.tempNext == idx) {
            Game.tempNext = next;
        }

    }

    /**
     * Clears motion, draw order, sprite, state and all ten registers, and always returns true.
     * Position, type and flags are left for init or create to set.
     */
    final boolean reset() {
        velX = 0;
        velY = 0;
        accelX = 0;
        accelY = 0;
        drawOrder = -1;
        sprite = null;
        nextState = 0;
        for (int i = 0; i < 10; i++)
            registers[i] = 0;

        return true;
    }

    private void init() {
        if (bank >= 0) {
            // The record layout used here: word 2 holds flags, word 0 the type, words 6 and 8 the
            // pixel position, and word 4 the sequence. Shifting the pixel position by 8 gives 8.8,
            // so a stored x of 40 becomes posX 10240.
            flags = readValue(2) & 0x300000ff;
            flipped = (flags & 0x3fffffff & 1) == 1;
            typeId = readValue(0);
            posX = readValue(6) << 8;
            posY = readValue(8) << 8;
            spriteIndex = Game.lookupParam(typeId, 1);
            if (spriteIndex >= 0) {
                sprite = Game.sprites[spriteIndex];
            } else {
                sprite = null;
            }
            seqIndex = readValue(4);
        } else {
            flags = 8;
        }
        drawOrder = Game.lookupParam(typeId, 2);
        animIndex = -1;
        // 1140850688 is 0x44000000, the same pair that beginSequence restores after every start.
        // Bank-less objects skip the sequence start below, because create starts theirs.
        setFlags(1140850688);
        if (bank >= 0) {
            startSequence(seqIndex);
        }
    }

    public final void activate() {
        // prepare must run first. enter switches on behavior, and loadAttributes sets behavior
        // inside prepare.
        prepare();
        enter();
    }

    // which == 1 reads the body box (registers 6..9), otherwise the attack box (registers 2..5)
    private short[] readBoxAt(int which, short[] out) {
        // 8198 & 0xff is 6 and 8194 & 0xff is 2. Four offsets are copied from that slot and then
        // shifted by the pixel position, so the box comes out in stage pixels. Any value of which
        // other than 1, such as the 2 passed by overlapsNextBox, selects the attack box.
        System.arraycopy(registers, (which == 1 ? 8198 : 8194) & 0xff, out, 0, 4);
        Game.moveRect(out, posX >> 8, posY >> 8);
        return out;
    }

    private void setFlags(int bits) {
        // Bits 30 and 31 are masked off, so setFlags and clearFlags can never change them.
        flags |= bits & 0x3fffffff;
    }

    final void clearFlags(int bits) {
        flags &= ~(bits & 0x3fffffff);
    }

    /**
     * In an address, 0x2000 selects register addr & 0xff. Otherwise the low byte is an offset into
     * this object's record at Game.levelOffsets[bank], read as one signed byte when 0x4000 is set,
     * or else as a big-endian word. Bank-less objects read 0 from any record address. For example,
     * record bytes 0x01 and 0x20 give 288.
     */
    final short readValue(int addr) {
        if ((addr & 8192) != 0) {
            return registers[addr & 0xff];
        }
        if (bank < 0) {
            return 0;
        }
        int pos = (addr & 0xff) + Game.levelOffsets[bank];
        if ((addr & 16384) != 0) {
            return (short) Game.levelData[pos];
        }
        return (short) (Game.levelData[pos] << 8 | Game.levelData[pos + 1] & 0xff);
    }

    final void writeValue(int addr, int value) {
        // Mirrors readValue. Register writes truncate to a short. Record writes store one byte, or
        // the high byte and then the low byte. A record write on a bank-less object is dropped.
        if ((addr & 8192) != 0) {
            registers[addr & 0xff] = (short) value;
            return;
        }
        if (bank >= 0) {
            int pos = (addr & 0xff) + Game.levelOffsets[bank];
            if ((addr & 16384) != 0) {
                Game.levelData[pos] = (byte) (255 & value);
                return;
            }
            Game.levelData[pos] = (byte) (255 & value >> 8);
            byte[] data = Game.levelData;
            pos++;
            data[pos] = (byte) (255 & value);
        }
    }


    private void startSequence(int seq) {
        beginSequence(seq, 0);
    }

    /**
     * Starts sequence seq at frame pos. With no sprite or a negative seq, all motion is zeroed and
     * nothing else changes. Flags 0x48000000 are cleared before the frame is applied, so the
     * motion table is read only when 0x04000000 was set and 0x40000000 was clear. The flags are
     * then restored.
     */
    private void beginSequence(int seq, int pos) {
        seqIndex = seq;
        if (spriteIndex < 0 || seq < 0) {
            accelY = 0;
            accelX = 0;
            velY = 0;
            velX = 0;
            return;
        }
        // seqIndex is set before the guard above, so a negative seq leaves the object parked, with
        // draw and advanceFrame doing nothing.
        seqPos = pos;
        frameStep = 0;

        // 1207959552 is 0x48000000. Because 0x40000000 has just been cleared, the test below
        // passes whenever 0x04000000 is set, and the restore afterwards sets that bit again. Later
        // starts therefore keep loading motion unless that bit is cleared in between.
        clearFlags(1207959552);

        applyFrameBoxes();
        if ((flags & 0x3fffffff & 0x44000000) == 67108864) {
            loadMotion();
        }
        setFlags(1140850688);
        // Run after every start, so atSequenceEnd is already true for a one-frame, one-tick
        // sequence before its first advance.
        checkSequenceEnd();
    }

    /**
     * Called once per tick for each object. Each sequenceFrames entry packs the frame duration in
     * bits 0..5 and the frame number in bits 6..15. For example, entry 323 shows frame 5 (323 >>
     * 6) for 3 ticks (323 & 63).
     */
    final void advanceFrame() {
        if (spriteIndex < 0 || seqIndex < 0) {
            return;
        }
        frameStep++;
        if (frameStep < (sprite.sequenceFrames[seqIndex][seqPos] & 63)) {
            checkSequenceEnd();
            return;
        }
        frameStep = 0;
        seqPos++;
        if (seqPos < sprite.sequenceLengths[seqIndex]) {
            applyFrameBoxes();
            checkSequenceEnd();
            return;
        }
        // 134217728 is 0x08000000. With that bit set and 0x40000000 clear, the position steps
        // back, so the sequence holds its last frame instead of wrapping to frame 0.
        if ((flags & 0x3fffffff & 0x48000000) == 134217728) {
            seqPos--;
            return;
        }
        seqPos = 0;
        applyFrameBoxes();



    }

    private void applyFrameBoxes() {
        int frame;
        // The frame number indexes frameBoxIndex, which holds two bytes per frame: the body-box
        // row, then the attack-box row. Each row is 4 signed bytes, left, top, right and bottom,
        // hence the << 2.
        frame = (sprite.sequenceFrames[seqIndex][seqPos] >> 6) & 1023;

        byte[] bodyTable = sprite.bodyBoxes;
        byte[] attackTable = sprite.attackBoxes;
        int bodyOffset = (sprite.frameBoxIndex[frame * 2] & 255) << 2;
        int attackOffset = (sprite.frameBoxIndex[frame * 2 + 1] & 255) << 2;

        writeValue(8199, bodyTable[bodyOffset + 1]);
        writeValue(8201, bodyTable[bodyOffset + 3]);
        writeValue(8195, attackTable[attackOffset + 1]);
        writeValue(8197, attackTable[attackOffset + 3]);

        // Mirroring around x 0 swaps the edges and negates them, so left stays at or below right.
        // For example, a body box from -4 to 6 becomes -6 to 4. Top and bottom are written first
        // because flipping does not change them.
        if (flipped) {
            writeValue(8198, -bodyTable[bodyOffset + 2]);
            writeValue(8200, -bodyTable[bodyOffset + 0]);
            writeValue(8194, -attackTable[attackOffset + 2]);
            writeValue(8196, -attackTable[attackOffset + 0]);
        } else {
            writeValue(8198, bodyTable[bodyOffset + 0]);
            writeValue(8200, bodyTable[bodyOffset + 2]);
            writeValue(8194, attackTable[attackOffset + 0]);
            writeValue(8196, attackTable[attackOffset + 2]);
        }
    }

    private void loadMotion() {
        short[] offsets = sprite.motionTable;
        // Each sequence has a 4-entry motion row: velX, velY, accelX and accelY in 8.8. Only the x
        // pair depends on facing.
        int idx = sprite.motionIndex[seqIndex] << 2;
        velX = offsets[idx + 0];
        velY = offsets[idx + 1];
        accelX = offsets[idx + 2];
        accelY = offsets[idx + 3];
        if (flipped) {
            velX = -velX;
            accelX = -accelX;
        }
    }

    private void checkSequenceEnd() {
        // For example, in a 3-frame sequence whose last frame lasts 4 ticks, the end is reported
        // when seqPos is 2 and frameStep is 3, one tick before advanceFrame would wrap or hold.
        if (seqPos + 1 >= sprite.sequenceLengths[seqIndex] && frameStep + 1 >= (sprite.sequenceFrames[seqIndex][seqPos] & 63)) {
            atSequenceEnd = true;
        } else {
            atSequenceEnd = false;
        }
    }

    final void draw() {
        int index = 0;
        if (spriteIndex < 0 || seqIndex < 0) {
            return;
        }
        // Attribute 1024 turns on vertical clipping, with the top and bottom taken from record
        // words 12 and 16 and converted to screen space by the camera y.
        if ((attributes & 1024) != 0) {
            Sprite.clipEnabled = true;
            Sprite.clipTop = readValue(12) - Game.cameraY;
            Sprite.clipBottom = readValue(16) - Game.cameraY;
        }
        int frame;
        frame = (sprite.sequenceFrames[seqIndex][seqPos] >> 6) & 1023;

        Sprite.drawFlag = false;
        // blink while invulnerable
        if (player == this && cooldown > 0 && (cooldown & 1) == 1) {
            return;
        }
        // The player is drawn one pixel (256) lower than its position. Behaviour 7 objects are
        // always drawn unflipped, even though their flipped flag still controls pickup in
        // updateSpawner.
        int drawY = player == this ? posY + 256 : posY;
        if (behavior == 7) {
            sprite.drawFrame(index, frame, (posX >> 8) - Game.cameraX, (drawY >> 8) - Game.cameraY, false);
        } else {
            sprite.drawFrame(index, frame, (posX >> 8) - Game.cameraX, (drawY >> 8) - Game.cameraY, this.flipped);
        }

    }

    public static void loadCollisionMap() {
        // Stage size comes from tile set 0, and collision from tile set 2 when at least three sets
        // exist. Cells holding -1 are rewritten as 0 in the tile array itself. With fewer sets the
        // map is null, and stride and rows are 0.
        stageWidth = Game.tilePixelWidths[0];
        stageHeight = Game.tilePixelHeights[0];
        if (Game.tileSetCount > 2) {
            collisionStride = Game.tileCountsX[2];
            collisionRows = Game.tileCountsY[2];
            collisionData = Game.tileData[2];

            for (int i = 0; i < collisionData.length; i++) {
                byte cell;
                if ((cell = collisionData[i]) == -1) {
                    cell = 0;
                }

                collisionData[i] = (byte) cell;
            }
        } else {
            collisionStride = 0;
            collisionRows = 0;
            collisionData = null;
        }
    }

    private static int collisionAt(int x, int y) {
        // Off-map cells count as 15, which passes the >= 7, >= 9 and >= 10 solid tests but never
        // the == 10 wall tests. With no map, stride and rows are 0, so every cell is off-map and
        // returns 0. Masking with 79 drops bit 7, which findSlope reads separately.
        if (x < 0 || x >= collisionStride || y < 0 || y >= collisionRows) {
            return collisionData == null ? 0 : 15;
        }
        byte cell;
        int value;
        value = (cell = collisionData[collisionStride * y + x]) & 79;
        return value;
    }

    /**
     * Scripted animation playback. Each script row is 8 bytes: key, action, text index, x (2
     * bytes), y (2 bytes), and flags. The loop moves frameIndex forward or back until the row
     * covering Game.sequenceTick is found, then either applies the row (on an exact key hit) or handles
     * text advance.
     */
    final void playScript() {
        byte[] frames;
        // Both Game.activeSequence and animIndex are used as indexes here, so the script table has
        // one byte array per actor in each scene, with 8 bytes per row.
        int frameTotal = (frames = Game.sequenceData[Game.activeSequence][this.animIndex]).length / 8;

        int rowOffset;
        while (true) {
            rowOffset = this.frameIndex * 8;
            byte flagsByte = frames[rowOffset + 7];
            // On an exact key hit, the row is applied only when sequenceTime is a multiple of 3.
            // The search stops either way, so a row is never passed over while its key is current.
            if (Game.sequenceTick == (frames[rowOffset + 0] & 255)) {
                // A row is applied only on every third sequenceTime, which matches the factor of 3
                // used in the interpolation below.
                if (Game.sequenceTime % 3 == 0) {
                    if ((flagsByte & 2) == 2) {
                        this.clearFlags(8);
                    } else {
                        this.setFlags(8);
                    }

                    // Flag 8 ends the script for this actor but keeps it alive. Flag 4 frees the
                    // actor unless it is the bank that started the scene.
                    if ((flagsByte & 8) == 8) {
                        this.animIndex = -1;
                        return;
                    }
                    if ((flagsByte & 4) == 4 && this.bank != Game.sequenceTriggerSlot) {
                        this.animIndex = -1;
                        this.release(false);
                        return;
                    }
                    // Row coordinates are pixels. The shift turns them into the 8.8 position.
                    this.posX = Game.makeShort(frames[rowOffset + 3], frames[rowOffset + 3 + 1]) << 8;
                    this.posY = Game.makeShort(frames[rowOffset + 5], frames[rowOffset + 5 + 1]) << 8;
                    byte textIdx;
                    // A text index of 0 or more shows Game.levelNames at that index and restarts
                    // this row's text timer. A negative index leaves the message as it was.
                    if ((textIdx = frames[rowOffset + 2]) >= 0) {
                        this.stateTimer = 0;
                        Game.textScrollY = 1;
                        Game.messageText = Game.levelNames[textIdx];
                    }

                    int action = frames[rowOffset + 1] & 255;
                    if (this.typeId == 4) {
                        if (action == 20) {
                            Game.considerX(posX >> 8, -5);
                            Game.considerY(posY >> 8, -5);
                            Game.updateCamera(false);
                            Game.fullRedraw = true;
                        } else if (action == 1) {
                            // Action 1 on a trigger writes a 128 by 144 pixel box, centred on the
                            // actor, into the shared candidateBox.
                            candidateBox[0] = (short) ((this.posX >> 8) - 64);
                            candidateBox[2] = (short) ((this.posX >> 8) + 64);
                            candidateBox[1] = (short) ((this.posY >> 8) - 72);
                            candidateBox[3] = (short) ((this.posY >> 8) + 72);
                        } else if (action == 18) {
                            player.triggerSpecial();
                        } else if (action != 9) {
                            if (action == 10) {
                                Game.messageText = null;
                                Game.pauseHandled = true;
                            } else if (action == 12) {
                                Game.scrollDir = 1;
                                Game.scrollPos = 8;
                            } else if (action == 13) {
                                Game.scrollDir = -1;
                            } else if (action == 14) {
                                Game.scrollDir = -1;
                                Game.scrollFlag = true;
                            }
                        }
                    }

                    this.flipped = (flagsByte & 1) == 1;
                    // The action byte is also the sequence started, so each action code is an
                    // animation index for this actor as well.
                    this.startSequence(action);
                }
                break;
            }

            // Past the last key there is nothing further to search, and the actor just keeps its
            // motion below.
            if (Game.sequenceTick > (frames[frames.length - 8 + 0] & 255)) {
                break;
            }

            // The search moves back when the tick is before this row's key and forward when it
            // reaches the next row's key. Falling below row 0 clears flag 8 and stops this tick's
            // update.
            if (Game.sequenceTick <= (frames[rowOffset + 0] & 255) || Game.sequenceTick >= (frames[rowOffset + 0 + 8] & 255)) {
                if (Game.sequenceTick < (frames[rowOffset + 0] & 255)) {
                    --this.frameIndex;
                    if (this.frameIndex < 0) {
                        this.clearFlags(8);
                        this.frameIndex = 0;
                        return;
                    }
                    continue;
                }
                if (Game.sequenceTick >= (frames[rowOffset + 0 + 8] & 255)) {
                    ++this.frameIndex;
                }
                continue;
            }

            // Between two keys, a row with text handles the text page. Once stateTimer passes 20,
            // or when fire is pressed, textScrollY takes textScrollX; if that is 0, the old page
            // is put back. health holds the old page so the skip test below can tell whether the
            // page changed.
            if (frames[rowOffset + 2] >= 0) {
                if (++this.stateTimer > 20 || Game.firePressed) {
                    this.stateTimer = 0;
                    this.health = Game.textScrollY;
                    Game.textScrollY = Game.textScrollX;
                    if (Game.textScrollY == 0) {
                        Game.textScrollY = this.health;
                    }
                }

                // Holding fire skips to the next row when it is within 20 keys or the text page
                // did not change. sequenceTick is set just before that row so it triggers next tick.
                if (Game.firePressed && (Game.sequenceTick + 20 > (frames[rowOffset + 0 + 8] & 255) - 1 || Game.textScrollY == this.health)) {
                    ++this.frameIndex;
                    Game.sequenceTick = (frames[rowOffset + 0 + 8] & 255) - 1;
                }
            }
            break;
        }

        // Only actors with no motion are interpolated, because script motion and table motion are
        // exclusive. For example, rows at keys 10 and 20 span 30 ticks; at sequenceTime 45, mid is 15,
        // so the actor is halfway between the two rows.
        if (this.velX == 0 && this.velY == 0 && this.accelX == 0 && this.accelY == 0) {
            // interpolate between this key frame and the next one
            if (this.frameIndex < frameTotal - 1) {
                short startX = Game.makeShort(frames[rowOffset + 3], frames[rowOffset + 3 + 1]);
                short startY = Game.makeShort(frames[rowOffset + 5], frames[rowOffset + 5 + 1]);
                short endX = Game.makeShort(frames[rowOffset + 3 + 8], frames[rowOffset + 3 + 8 + 1]);
                short endY = Game.makeShort(frames[rowOffset + 5 + 8], frames[rowOffset + 5 + 8 + 1]);
                // span is the gap between the two keys in sequenceTime units, three per key, and
                // mid runs from 0 to span across it. The << 8 binds after the addition, so the
                // whole interpolated pixel value is turned into 8.8.
                int span = ((frames[rowOffset + 0 + 8] & 255) - (frames[rowOffset + 0] & 255)) * 3;
                int mid = Game.sequenceTime - (frames[rowOffset + 0] & 255) * 3;
                this.posX = startX + (endX - startX) * mid / span << 8;
                this.posY = startY + (endY - startY) * mid / span << 8;
            }
            return;
        }
        // An actor with table motion integrates instead: velocity first, then position.
        this.velX += this.accelX;
        this.velY += this.accelY;
        this.posX += this.velX;
        this.posY += this.velY;
    }

    /**
     * Type 4 starts a scripted scene when the player touches its hitbox. Bank 3 waits until the
     * boss is gone or defeated. Only one scene (Game.sequenceTrigger) can run at a time;
     * otherwise the trigger is removed.
     */
    private void checkTrigger() {
        if (this.typeId == 4) {
            if (Game.rectsOverlap(this.hitBox, player.readBoxAt(1, currentBox))) {
                // bossReady is 1 only when a boss exists and its health is 0. With no boss at all
                // it is 0, so a bank 3 trigger keeps waiting.
                int bossReady = boss != null && boss.health == 0 ? 1 : 0;
                if (this.bank == 3 && bossReady == 0) {
                    return;
                }
                int sequence;
                // Setting flag 2 and sequenceTick -1 starts the scene from before its first key.
                // Storing the trigger in Game.sequenceTrigger blocks other triggers until it is
                // cleared.
                if ((sequence = Game.findSequenceForActor(this.bank)) >= 0 && Game.sequenceTrigger == null) {
                    this.setFlags(2);
                    Game.activeSequence = sequence;
                    Game.sequenceTriggerSlot = this.bank;
                    Game.sequenceTrigger = this;
                    Game.sequenceTick = -1;
                    return;
                }

                this.release(false);
                return;
            }
        } else if (this.typeId == 1 && this.seqIndex == 0 && player.overlapsCurrentBox(this.hitBox)) {
            playerFlipped = player.flipped;
            this.startSequence(1);
            this.storePosition();
            player.setFlags(4);
            player.writeValue(6, this.posX >> 8);
            player.writeValue(8, this.posY >> 8);
            if (GameObject.lives > 0) {
                Game.snapshotState();
            }
        }
    }

    /**
     * Low byte of inputBits sets the camera's x offset, and the high byte its y offset, each as
     * (8 - n) * 9. For example, n = 3 gives 45. Without a y value, the default is -18 on a
     * carrier and -36 otherwise. Downward speed adds its pixel part. inputBits is consumed
     * (cleared) here.
     */
    private void resetCameraOffsets(boolean z) {
        if (z) {
            inputBits = 0;
            cameraOffsetX = 0;
        }
        if ((inputBits & 255) != 0) {
            cameraOffsetX = (8 - (inputBits & 255)) * 9;
        }
        if ((inputBits & '\uff00') != 0) {
            cameraOffsetY = (8 - ((inputBits & '\uff00') >> 8)) * 9;
        } else if (GameObject.carrier != null) {
            cameraOffsetY = -18;
        } else {
            cameraOffsetY = -36;
        }
        // For example, a downward velY of 1024 (4 pixels per tick) adds 4 to the y offset. Rising
        // speeds do not change it.
        if (this.velY > 0) {
            cameraOffsetY += this.velY >> 8;
        }
        inputBits = 0;
    }

    private void clearContacts() {
        this.contactFlags = 0;
    }

    private boolean overlapsCurrentBox(short[] box) {
        // The overlap is inclusive on every edge. A zero-width box, where left equals right, never
        // overlaps, so a frame with an empty body box cannot be touched. The tested box stays in
        // bounds for callers to read.
        this.readBoxAt(1, this.bounds);
        if (this.bounds[0] != this.bounds[2] && box[0] != box[2] && this.bounds[0] <= box[2] && this.bounds[1] <= box[3] && this.bounds[2] >= box[0] && this.bounds[3] >= box[1]) {
            return true;
        }

        return false;
    }

    private boolean overlapsNextBox(short[] box) {
        this.readBoxAt(2, this.bounds);
        if (this.bounds[0] != this.bounds[2] && box[0] != box[2] && this.bounds[0] <= box[2] && this.bounds[1] <= box[3] && this.bounds[2] >= box[0] && this.bounds[3] >= box[1]) {
            return true;
        }

        return false;
    }

    /**
     * Turns a level record index into its live object, or null when that record has no object in
     * the pool.
     */
    private static GameObject findActor(int bankIndex) {
        int slot;
        if ((slot = Game.findObjectSlot(bankIndex)) >= 0) {
            return Game.objects[slot];
        }

        return null;
    }

    final void update() {
        // think runs only in normal states. If think requests a control state, the recursive call
        // acts on it in the same tick, so a 16386 or 16387 request frees the object immediately.
        if ((this.nextState & 16384) == 0) {
            ++this.stateTimer;
            this.think();
            if ((this.nextState & 16384) != 0) {
                this.update();
                return;
            }
        } else {
            if (this.nextState == 16386) {
                this.release(false);
                return;
            }

            if (this.nextState == 16387) {
                this.release(true);
            }

        }
    }

    private void setState(int state) {
        this.nextState = state;
        this.stateTimer = 0;
    }

    /**
     * The bit is set on the other object and handled by that object's own think, usually on its
     * next update.
     */
    private static void addContact(int flag, GameObject other) {
        other.contactFlags |= flag;
    }

    private void prepare() {
        // Contacts from the previous life are dropped, and bank objects reload their trigger box
        // from the record before the type's attributes, draw order and behaviour are read.
        this.clearContacts();
        if (this.bank >= 0) {
            Game.readActorBox(this.bank, this.hitBox);
        }
        this.loadAttributes();
    }

    private void enter() {
        // Per-behaviour start-up. Any behaviour not listed is parked in control state 16385, which
        // update neither thinks for nor frees.
        switch(this.behavior) {
            case 1:
                this.becomePlayer();
                return;
            case 2:
                this.resetCounters();
                return;
            case 3:
            case 8:
                this.updateSpring();
                return;
            case 4:
                return;
            case 6:
            case 7:
            case 11:
                this.stateTimer = 0;
                return;
            case 10:
                this.health = 6;
                boss = this;
                patternIndex = -1;
                this.stateTimer = 0;
                return;
            default:
                this.setState(16385);
                return;
        }
    }

    private void think() {
        switch(this.behavior) {
            case 1:
                this.updatePlayer();
                return;
            case 2:
                this.updateAi();
                return;
            case 3:
            case 8:
                this.updateMover();
                return;
            case 4:
                this.checkTrigger();
                return;
            case 6:
                return;
            case 7:
                this.updateSpawner();
                return;
            case 10:
                this.updateBoss();
                return;
            case 11:
                // At sequence end, a behaviour 11 object frees itself and clears shotFired, so
                // spawnProjectile can create another sequence 3 shot. In sequence 3 it follows the
                // player's x.
                if (this.atSequenceEnd) {
                    this.release(false);
                    shotFired = false;
                    return;
                }

                if (this.seqIndex == 3) {
                    this.posX = player.posX;
                }
                break;
            default:
                break;
        }

    }

    private void loadAttributes() {
        // Parameter -1 gives the attribute bits, 2 the draw order and 3 the behaviour that enter
        // and think dispatch on.
        this.attributes = Game.lookupParam(this.typeId, -1);
        this.drawOrder = Game.lookupParam(this.typeId, 2);
        this.behavior = Game.lookupParam(this.typeId, 3);
    }

    private void storePosition() {
        // Writes words 6, 8 and 4, the same words init reads, so the object respawns from this
        // position and sequence.
        this.writeValue(6, this.posX >> 8);
        this.writeValue(8, this.posY >> 8);
        this.writeValue(4, this.seqIndex);
    }

    /**
     * Player-versus-object pass, called only from updatePlayer. candidate is the body box now,
     * current is where this tick's velocity puts it, and next is current stretched 6 pixels
     * forward. Every other live object in a normal state is tested. Push, ceiling and floor
     * corrections are collected and then applied, followed by the damage handling. candidateBox,
     * currentBox and nextBox are overwritten.
     */
    private void resolveCollisions() {
        int pushX = 0;
        int snapY = 0;
        int snapVelY = 0;

        int startCenterX = this.posX >> 8;
        int endX = this.posX + this.velX >> 8;
        short[] current = currentBox;
        short[] next = nextBox;
        short[] candidate = candidateBox;
        this.readBoxAt(1, candidate);
        System.arraycopy(candidate, 0, current, 0, 4);
        Game.moveRect(current, this.velX >> 8, this.velY >> 8);
        System.arraycopy(current, 0, next, 0, 4);
        if (this.flipped) {
            next[0] -= 6;
        } else {
            next[2] += 6;
        }

        int centerY = current[1] + current[3] >> 1;

        // 668 is 4 + 8 + 16 + 128 + 512, the contact bits this pass works out again. Bits posted
        // by other objects, such as 32, survive.
        this.contactFlags &= ~668;
        target = null;
        int slot = Game.usedHead;

        while (slot >= 0) {
            GameObject other = Game.objects[slot];
            slot = Game.nextSlot[slot];
            if (other != this && (other.nextState & 16384) == 0) {
                if (other.overlapsCurrentBox(current)) {
                    boolean landed = false;
                    // A type 7 object in sequence 0 is only affected if the player presses 512
                    // while in sequence 2. That breaks it with contact 1 and returns the player to
                    // sequence 0. Otherwise overlapping it does nothing.
                    if (other.typeId == 7 && other.seqIndex == 0) {
                        if (Game.isKeyPressed(512) && this.seqIndex == 2) {
                            this.startSequence(0);
                            Game.resetKeys();
                            addContact(1, other);
                        }
                        continue;
                    }

                    if (other.typeId == 7 && other.seqIndex == 10 && this.seqIndex == 2) {
                        addContact(1, other);
                        continue;
                    }

                    // Entering a type 6 object while not rising bounces the player. The player
                    // sits on its top edge, whose value overlapsCurrentBox just put in
                    // other.bounds, minus one tick of fall. Keys 128 and 32 copy the vertical
                    // motion into x, but velX is zeroed after setState, so only the copied accelX
                    // keeps the chosen direction.
                    if (other.typeId == 6 && this.velY >= 0) {
                        addContact(64, other);
                        this.startSequence(10);
                        Game.playSound(2);
                        this.posY = (other.bounds[1] << 8) - this.velY;
                        this.posX = other.posX;
                        if (Game.isKeyPressed(128)) {
                            this.velX = this.velY;
                            this.accelX = this.accelY;
                        } else if (Game.isKeyPressed(32)) {
                            this.velX = -this.velY;
                            this.accelX = -this.accelY;
                        }

                        this.setState(203);
                        this.velX = 0;
                        if (Game.rewardMode == 2) {
                            Game.resetKeys();
                        }
                        continue;
                    }

                    // Reaching a type 10 object in sequence 8 from level or below, fully inside
                    // its span, latches the player 7000 (about 27 pixels) below it in state 207.
                    // While latched, the player stops sideways when leaving the span on the left
                    // without holding 8 or 8192, or on the right without holding 4 or 2048.
                    if (other.typeId == 10 && other.seqIndex == 8) {
                        if (this.nextState != 207) {
                            if (other.bounds[1] >= candidate[1] && candidate[0] >= other.bounds[0] && candidate[2] <= other.bounds[2]) {
                                this.velX = 0;
                                this.posY = other.posY + 7000;
                                this.startSequence(21);
                                this.setState(207);
                                Game.resetKeys();
                                continue;
                            }
                        } else if ((current[0] < other.bounds[0] || current[2] > other.bounds[2])
                                && (current[0] >= other.bounds[0] || !Game.isKeyDown(8) && !Game.isKeyDown(8192))
                                && (current[2] <= other.bounds[2] || !Game.isKeyDown(4) && !Game.isKeyDown(2048))) {
                            this.velX = 0;
                        }
                    }

                    // A type 10 object in sequence 10 is a rail along its box diagonal:
                    // bottom-left to top-right when flag 1 is clear, top-left to bottom-right when
                    // set. slope is the rail's pixel height under the box centre. For example,
                    // bounds 0,0 to 100,50 with centre x 40 and the flag clear give 50 - 50*40/100
                    // = 30.
                    if (other.typeId == 10 && other.seqIndex == 10) {
                        boolean inside;
                        int slope;
                        if ((other.flags & 1) != 1) {
                            inside = clipLine(other.bounds[0], other.bounds[3], other.bounds[2], other.bounds[1], current[0], current[1], current[2], current[3]);
                            slope = other.bounds[3] - (other.bounds[3] - other.bounds[1]) * ((current[0] + current[2]) / 2 - other.bounds[0]) / (other.bounds[2] - other.bounds[0]);
                        } else {
                            inside = clipLine(other.bounds[0], other.bounds[1], other.bounds[2], other.bounds[3], current[0], current[1], current[2], current[3]);
                            slope = other.bounds[3] - (other.bounds[3] - other.bounds[1]) * (other.bounds[2] - (current[0] + current[2]) / 2) / (other.bounds[2] - other.bounds[0]);
                        }

                        if (inside) {
                            ++this.collisionCount;
                            if (this.nextState != 208) {
                                this.touching = true;
                                if ((other.flags & 1) != 1) {
                                    // Per-level pixel trims to the rail height. On level 2, larger
                                    // heights lose 2 to 4 pixels; on level 1, every height loses
                                    // 2.
                                    if (Game.levelIndex == 2) {
                                        if (slope >= 25) {
                                            slope -= 4;
                                        } else if (slope >= 23 && slope < 25) {
                                            slope -= 3;
                                        } else if (slope >= 21 && slope < 23) {
                                            slope -= 2;
                                        }
                                    } else if (Game.levelIndex == 1) {
                                        slope -= 2;
                                    }

                                    this.flipped = true;
                                    // Outside state 208 the player latches: posY scales slope by
                                    // other.posY / other.bounds[1] and adds a fixed 8.8 offset per
                                    // direction. Facing then points down the rail, and state 208
                                    // slides that way.
                                    this.posY = slope * other.posY / other.bounds[1] + 5500;
                                } else {
                                    this.flipped = false;
                                    this.posY = slope * other.posY / other.bounds[1] + 4500;
                                }

                                this.startSequence(22);
                                this.setState(208);
                                Game.resetKeys();
                                continue;
                            }

                            // While riding, staying within 10 pixels of the rail's span keeps the
                            // contact counted. Leaving it takes back the count and records the
                            // side that was crossed.
                            if (current[0] >= other.bounds[0] - 10 && current[2] <= other.bounds[2] + 10) {
                                continue;
                            }

                            --this.collisionCount;
                            if (current[0] < other.bounds[0]) {
                                this.hitLeft = true;
                            }

                            if (current[2] > other.bounds[2]) {
                                this.hitRight = true;
                            }
                        }
                        continue;
                    }

                    // A type 10 object in sequence 9 latches the player in state 209 once its top
                    // is at or below the box top. While latched, the box loses it when the box's
                    // one-third point passes the left edge or its two-thirds point passes the
                    // right edge, unless the key toward that side is held.
                    if (other.typeId == 10 && other.seqIndex == 9) {
                        ++this.collisionCount;
                        if (this.nextState != 209) {
                            if (other.bounds[1] >= current[1]) {
                                this.velX = 0;
                                this.posY = other.posY + 7000;
                                this.startSequence(26);
                                this.setState(209);
                                Game.resetKeys();
                                this.touching = true;
                                continue;
                            }
                        } else if (((current[2] - current[0]) / 3 + current[0] < other.bounds[0] || (current[2] - current[0]) / 3 * 2 + current[0] > other.bounds[2])
                                && (current[0] >= other.bounds[0] || !Game.isKeyDown(8) && !Game.isKeyDown(8192))
                                && (current[2] <= other.bounds[2] || !Game.isKeyDown(4) && !Game.isKeyDown(2048))) {
                            --this.collisionCount;
                            if (current[0] < other.bounds[0]) {
                                this.hitLeft = true;
                            }

                            if (current[2] > other.bounds[2]) {
                                this.hitRight = true;
                            }
                        }
                    }

                    // Type 10 objects in sequences 8, 9 and 10 take no part in the general
                    // solid-object checks below.
                    if ((other.seqIndex == 10 || other.seqIndex == 9 || other.seqIndex == 8) && other.typeId == 10) {
                        continue;
                    }

                    if ((other.attributes & 112) != 0) {
                        // A breakable object (attribute 2048) breaks with contact 1 in three
                        // cases: sequence 2 when its flag 512 is set, a rise into its underside
                        // when flag 1024 is set, or sequence 12 dropping onto its top when flag
                        // 1024 is set. Breaking drops its side-blocking bit for good and stops the
                        // player's sideways speed if it had blocked.
                        if ((other.attributes & 2048) != 0 && (this.seqIndex == 2 && (other.flags & 512) != 0 || this.velY < 0 && (other.flags & 1024) != 0 && centerY >= other.bounds[3] || this.seqIndex == 12 && this.velY > 0 && centerY < other.bounds[1] && (other.flags & 1024) != 0)) {
                            addContact(1, other);
                            if ((other.attributes & 16) != 0) {
                                this.velX = 0;
                            }

                            other.attributes &= ~16;
                            landed = true;
                        }

                        if (this.velY < 0) {
                            // Rising into a broken block, or into the underside of an attribute 64
                            // object whose span holds the end x, marks ceiling contact 4. snapY is
                            // the 8.8 gap from the moved top edge to the object's bottom edge.
                            if (landed || (other.attributes & 64) != 0 && centerY >= other.bounds[3] && endX > other.bounds[0] && endX < other.bounds[2]) {
                                this.contactFlags |= 4;
                                snapY = other.bounds[3] - current[1] << 8;
                            }
                        } else if (this.velY >= 0) {
                            if ((other.attributes & 32) == 0 && this.velY > 0) {
                                continue;
                            }
                            // Landing needs the pre-move bottom at or above the object's top, and
                            // the horizontal path from the start centre to the end x must reach
                            // into its span from either side. Objects without attribute 32 are
                            // skipped while falling.
                            if (candidate[3] <= other.bounds[1] && (startCenterX <= other.posX >> 8 && endX >= other.bounds[0] || startCenterX >= other.posX >> 8 && endX <= other.bounds[2])) {
                                if ((other.attributes & 8192) != 0 && (other.typeId == 5 || other.typeId == 12 || other.typeId == 14 || other.typeId == 6)) {
                                    addContact(64, other);
                                }

                                // Attribute 4096 acts as a spring: sequence 11 for types 5, 12 and
                                // 14, sequence 10 otherwise, with sound 4, the player placed on
                                // its top and state 203.
                                if ((other.attributes & 4096) != 0) {
                                    if (other.typeId != 5 && other.typeId != 12 && other.typeId != 14) {
                                        this.startSequence(10);
                                    } else {
                                        this.startSequence(11);
                                    }

                                    Game.playSound(4);
                                    this.posY = (other.bounds[1] << 8) - this.velY;
                                    this.posX = other.posX;
                                    this.setState(203);
                                } else if ((other.attributes & 4) != 0) {
                                    this.contactFlags |= 32;
                                } else if (!landed && (other.attributes & 128) != 0) {
                                    // Attribute 128 makes the object the carrier. snapY holds the
                                    // absolute 8.8 y of its top, which the floor branch below
                                    // assigns straight to posY. The carrier's vertical speed is
                                    // taken only if the player was moving vertically.
                                    carrier = other;
                                    this.contactFlags |= 8;
                                    snapY = other.bounds[1] << 8;
                                    if (this.velY != 0) {
                                        snapVelY = other.velY;
                                    }

                                    this.accelY = 0;
                                } else if (landed) {
                                    // For example, with accelY 1024 this sets velY to -1024 and
                                    // posY to the top plus 1024. The move then brings the player
                                    // back to the top, and adding the acceleration leaves velY at
                                    // 0.
                                    this.velY = -this.accelY;
                                    this.posY = (other.bounds[1] << 8) - this.velY;
                                }
                            }
                        }

                        // Standing still with the bottom on or one pixel into an object's top,
                        // with the centre inside its span, keeps floor contact. An attribute 32
                        // object also becomes the carrier.
                        if (this.velY == 0 && (other.bounds[1] == current[3] || other.bounds[1] == current[3] - 1) && (this.posX >> 8 > other.bounds[0] && this.posX >> 8 < other.bounds[2])) {
                            this.contactFlags |= 8;
                            snapY = other.bounds[1] << 8;
                            if ((other.attributes & 32) != 0) {
                                carrier = other;
                            }
                        }

                        // A side-blocking object stops the player unless the player is in spring
                        // sequence 10 or 11, the object is the carrier, or its top is at or below
                        // the player's bottom. pushX is the 8.8 distance that leaves the moved box
                        // flush with the object's near edge. On a carrier, the player simply
                        // stops.
                        if ((other.attributes & 16) != 0 && this.seqIndex != 10 && this.seqIndex != 11 && other != carrier && other.bounds[1] < current[3]) {
                            if (this.seqIndex == 18 && (other.typeId == 5 || other.typeId == 7 && (other.flags & 2048) != 0)) {
                                addContact(1, other);
                            } else if (this.flipped && other.posX < this.posX || !this.flipped && other.posX > this.posX || carrier != null) {
                                this.contactFlags |= 16;
                                if (carrier == null) {
                                    if (this.flipped) {
                                        pushX = other.bounds[2] - current[0] << 8;
                                    } else {
                                        pushX = other.bounds[0] - current[2] << 8;
                                    }
                                } else {
                                    this.velX = 0;
                                }
                            }

                            if ((other.attributes & 16384) != 0 && this.velX != 0 && (other.attributes & 4) != 0) {
                                this.bounceBack();
                                this.contactFlags |= 512;
                            }
                        }
                    }
                }

                // Regardless of body overlap, an attribute 4 object inside the forward box becomes
                // target. One that the player's attack box reaches gets contact 32 and sound 4.
                // The attack test uses other.bounds, the other object's body box filled just
                // before.
                if ((other.attributes & 4) != 0) {
                    if (other.overlapsCurrentBox(next)) {
                        this.contactFlags |= 128;
                        target = other;
                    }

                    if (this.overlapsNextBox(other.bounds)) {
                        addContact(32, other);
                        Game.playSound(4);
                    }
                }
            }
        }

        // No rail counted this pass while still latched, and not blocked on both sides, ends the
        // ride, and the player falls with sequence 7.
        if (this.collisionCount == 0 && this.touching && (!this.hitLeft || !this.hitRight)) {
            this.touching = false;
            this.startSequence(7);
            this.setState(203);
            Game.resetKeys();
        }

        this.collisionCount = 0;
        this.hitLeft = false;
        this.hitRight = false;
        // Side contact moves the player by its own speed plus pushX now and stops horizontal
        // acceleration. velX survives only after a bounce or when spriteIndex is 1.
        if ((this.contactFlags & 16) != 0) {
            this.posX += this.velX + pushX;
            this.accelX = 0;
            if ((this.contactFlags & 512) == 0 && this.spriteIndex != 1) {
                this.velX = 0;
            }
        }

        if ((this.contactFlags & 4) != 0) {
            // Adding velY and snapY cancels this tick's vertical step, so the top edge lands on
            // the object's bottom edge and vertical speed stops.
            this.posY += this.velY + snapY;
            this.velY = 0;
        }

        if ((this.contactFlags & 8) != 0) {
            // The floor snap is absolute. Vertical speed becomes the carrier's, or 0. A landing
            // from state 203 returns to standing: sequence 0 and state 201.
            this.posY = snapY;
            this.velY = snapVelY;
            if (this.nextState == 203) {
                this.startSequence(0);
                this.setState(201);
            }
        } else if (carrier != null && !carrier.overlapsCurrentBox(candidate)) {
            carrier = null;
            if (!groundAhead) {
                this.startSequence(7);
                this.setState(203);
            }
        }

        // Damage path. ceilingHit (cell 14) kills outright. Other damage is ignored while cooldown
        // is positive. It costs a point of health if there is health to lose, otherwise a life.
        // State 205 guards against losing more than one life.
        if ((this.contactFlags & 32) != 0 || floorHazard || ceilingHit) {
            this.contactFlags &= ~32;
            // resolveCollisions runs only for the player, so player.health here is this object's
            // health. Test mode keeps the health but still applies the 20-tick cooldown, hurt
            // sequence 6, wall check and knockback state 204.
            if (!ceilingHit && (this.cooldown >= 0 || this.health > 1)) {
                if (this.cooldown < 0 && this.nextState != 205) {
                    if (!Game.testMode) {
                        --player.health;
                    }

                    this.cooldown = 20;
                    Game.playSound(5);
                    this.startSequence(6);
                    this.resolveDrop();
                    this.setState(204);
                    Game.markDirty(256);
                }
            } else {
                // A life is lost once. lives and displayLives drop, the death sequence 4 plays in
                // state 205, and updatePlayer switches to screen 24 when it ends.
                this.health = 0;
                if (this.nextState != 205) {
                    --lives;
                    --displayLives;
                    Game.markDirty(4369);
                    this.startSequence(4);
                    this.setState(205);
                    if (commander != null) {
                        commander.savedDir = 0;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Region bits for the rectangle, with y growing downward: 1 below, 2 above, 4 right and 8
     * left. A code of 0 means the point is inside.
     */
    private static int outcode(int x, int y, int left, int top, int right, int bottom) {
        int code = 0;
        if (y > bottom) {
            code = 1;
        }
        if (y < top) {
            code |= 2;
        }
        if (x > right) {
            code |= 4;
        }
        if (x < left) {
            code |= 8;
        }
        return code;
    }

    // Cohen-Sutherland test: does the segment cross the rectangle?
    private static boolean clipLine(int x0, int y0, int x1, int y1, int left, int top, int right, int bottom) {
        int nx = 0;
        int ny = 0;
        int code0 = outcode(x0, y0, left, top, right, bottom);
        int code1 = outcode(x1, y1, left, top, right, bottom);
        while ((code0 | code1) != 0) {
            // Both ends outside on the same side means the segment cannot reach the rectangle.
            if ((code0 & code1) != 0) {
                return false;
            }
            int code;
            // The outside end moves to the crossed edge by similar triangles, and the loop repeats
            // until both ends are inside. A divisor is never 0, because ends with equal y (or x)
            // outside that edge share the bit and have already returned false.
            if (((code = code0 != 0 ? code0 : code1) & 1) != 0) {
                nx = x0 + (x1 - x0) * (bottom - y0) / (y1 - y0);
                ny = bottom;
            } else if ((code & 2) != 0) {
                nx = x0 + (x1 - x0) * (top - y0) / (y1 - y0);
                ny = top;
            } else if ((code & 4) != 0) {
                ny = y0 + (y1 - y0) * (right - x0) / (x1 - x0);
                nx = right;
            } else if ((code & 8) != 0) {
                ny = y0 + (y1 - y0) * (left - x0) / (x1 - x0);
                nx = left;
            }
            if (code == code0) {
                x0 = nx;
                y0 = ny;
                code0 = outcode(x0, y0, left, top, right, bottom);
            } else {
                x1 = nx;
                y1 = ny;
                code1 = outcode(x1, y1, left, top, right, bottom);
            }
        }
        return true;
    }

    /**
     * Stops horizontal motion against a wall. The body box is stretched by this tick's step, and
     * only a kind 10 cell at the leading edge, on the row of the position, zeroes velX.
     */
    private void resolveDrop() {
        if (this.velX == 0) {
            return;
        }
        this.readBoxAt(1, candidateBox);
        if (this.velX < 0) {
            candidateBox[0] += this.velX >> 8;
        } else {
            candidateBox[2] += this.velX >> 8;
        }

        int tileX;
        int hit;
        if ((hit = collisionAt(tileX = candidateBox[this.velX < 0 ? 0 : 2] >> 3, this.posY >> 11)) == 10) {
            this.velX = 0;
        }
    }

    private void becomePlayer() {
        // Health refills to maxHealth every time enter runs. Only the first behaviour 1 object
        // becomes the player: it starts standing, settle(0) pushes it out of any solid cells, and
        // the camera snaps to it.
        this.health = maxHealth;
        this.cooldown = 0;
        if (GameObject.player == null) {
            GameObject.player = this;
            this.setState(201);
            settle(0);
            this.resetCameraOffsets(true);
            Game.updateCamera(false);
        }
    }

    /**
     * Each tick, settle(1) only probes terrain, without pushing. The state machine runs, then the
     * player rides a type 10 carrier, resolves object contacts, moves through terrain and
     * integrates and clamps speed. States: 201 on ground, 203 airborne, 204 hurt, 205 dying, 206
     * finishing the level, and 207, 208 and 209 latched to type 10 objects.
     */
    private void updatePlayer() {
        settle(1);
        switch(this.nextState) {
            case 201:
                // On a slope with a kind 5 or 6 cell within 2 pixels, and with none of keys
                // 262144, 8 or 4 held, the player slides. Facing follows slopeDir, and sequence 9
                // restarts whenever it ends.
                if (groundFound && hazardClose && !Game.isKeyDown(262156)) {
                    if (slopeDir == -1) {
                        this.flipped = true;
                    }
                    if (slopeDir == 1) {
                        this.flipped = false;
                    }

                    this.stateTimer = 0;
                    if (this.seqIndex != 9) {
                        this.startSequence(9);
                    }
                    if (this.seqIndex == 9 && this.atSequenceEnd) {
                        this.startSequence(9);
                    }
                }

                // No ground and no carrier starts a fall. Leaving sequence 18 this way sets
                // stateTimer to -20, which holds off the airborne key checks that need stateTimer
                // > 0 for 21 ticks.
                if (!groundAhead && carrier == null) {
                    int previousSeq = this.seqIndex;
                    this.startSequence(7);
                    this.setState(203);
                    if (previousSeq == 18) {
                        this.stateTimer = -20;
                    }
                    break;
                }

                if (this.seqIndex != 0 && this.seqIndex != 9) {
                    // In sequence 8, entered by pressing key 2 on the ground, key 1 returns to
                    // sequence 0. Holding 2048 or 8192 with no wall ahead starts sequence 18
                    // facing that way, or a fall when on a type 10 carrier.
                    if (this.seqIndex == 8) {
                        if (Game.isKeyPressed(1)) {
                            this.startSequence(0);
                            break;
                        }

                        if (!wallAhead && Game.isKeyDown(10240)) {
                            if (Game.isKeyDown(2048)) {
                                this.flipped = true;
                            }
                            if (Game.isKeyDown(8192)) {
                                this.flipped = false;
                            }

                            if (carrier != null && carrier.typeId == 10) {
                                this.setState(203);
                                this.startSequence(7);
                            } else {
                                this.startSequence(18);
                            }

                            this.stateTimer = 0;
                        }
                        break;
                    }

                    if (this.seqIndex == 1) {
                        if (wallAhead) {
                            this.startSequence(0);
                            break;
                        }

                        // The first test means the player is moving in the facing direction, since
                        // negative speed goes with flipped. With no direction key held, an
                        // acceleration of 512 against the motion brakes. Pressing the rear key
                        // turns around and reloads the motion table for the new facing.
                        if (this.velX != 0 && (this.velX <= 0 || !this.flipped) && (this.velX >= 0 || this.flipped)) {
                            if (!Game.isKeyDown(12)) {
                                this.accelX = this.flipped ? 512 : -512;
                                break;
                            }
                            if (this.flipped && Game.isKeyDown(8) || !this.flipped && Game.isKeyDown(4)) {
                                this.flipped = !this.flipped;
                                this.loadMotion();
                            }
                            break;
                        }

                        this.startSequence(0);
                        break;
                    }

                    if (this.seqIndex == 18) {
                        if (!ledgeAhead && Game.isKeyDown(1)) {
                            this.startSequence(0);
                        }

                        // After 5 ticks, sequence 18 brakes at 256. Stopped under a ledge, velX
                        // gains eight times the braking value in the facing direction. For
                        // example, a flipped player braking at 256 gets -2048, moves 8 pixels, and
                        // is then clamped to -1536.
                        if (!wallAhead && this.velX != 0) {
                            if (this.stateTimer > 5) {
                                this.accelX = this.flipped ? 256 : -256;
                            }
                            break;
                        }

                        if (this.velX == 0 && ledgeAhead) {
                            this.velX += -(this.accelX << 3);
                            break;
                        }

                        this.startSequence(0);
                        break;
                    }

                    // Sequence 2, started by key 262144, goes back to 0 when stopped and bounces
                    // off walls. At sequence end without the key, it turns into a walk with
                    // braking. With the key held it attacks a target, and otherwise it requests a
                    // shot.
                    if (this.seqIndex == 2) {
                        if (this.velX == 0) {
                            this.startSequence(0);
                        } else if (wallAhead) {
                            this.bounceBack();
                        } else if (this.atSequenceEnd && !Game.isKeyDown(262144)) {
                            this.startSequence(1);
                            this.accelX = this.flipped ? 512 : -512;
                        } else if (target != null && Game.isKeyDown(262144)) {
                            // Any exception from reactToTarget is swallowed, and the tick goes on.
                            try {
                                this.reactToTarget();
                            } catch (Exception ignored) {
                            }
                        } else {
                            this.spawnProjectile(this.posX, this.posY, 3);
                        }

                        // Keys 1, 32 or 128 start airborne sequence 3 with a type 4 effect. Key 32
                        // faces left and 128 faces right. Unless key 1 is held, a horizontal speed
                        // of 1024 (4 pixels per tick) is added.
                        if (Game.isKeyDown(161)) {
                            carrier = null;
                            this.startSequence(3);
                            this.spawnProjectile(this.posX, this.posY, 4);

                            if (Game.isKeyPressed(32)) {
                                this.flipped = true;
                            } else if (Game.isKeyPressed(128)) {
                                this.flipped = false;
                            }

                            if (!Game.isKeyDown(1)) {
                                this.velX = this.flipped ? -1024 : 1024;
                            }

                            this.setState(203);
                        }
                        break;
                    }

                    // Sequence 17 is followed by 5, which goes back to 0 after 3 ticks. Sequences
                    // 15 and 16 chain attacks while key 262144 and a target remain, and go back to
                    // 0 at their end.
                    if (this.seqIndex != 15 && this.seqIndex != 16) {
                        if (this.seqIndex == 17) {
                            if (this.atSequenceEnd) {
                                this.startSequence(5);
                                this.stateTimer = 0;
                            }
                            break;
                        }
                        if (this.seqIndex == 5 && this.stateTimer > 3) {
                            this.startSequence(0);
                        }
                        break;
                    }

                    if (Game.isKeyDown(262144) && target != null) {
                        try {
                            this.reactToTarget();
                            break;
                        } catch (Exception ignored) {
                            break;
                        }
                    }

                    if (this.atSequenceEnd) {
                        this.startSequence(0);
                    }
                    break;
                }

                // The slide loses its horizontal speed after 2 ticks and ends at a wall or once
                // stopped.
                if (this.seqIndex == 9) {
                    if (this.stateTimer > 2) {
                        this.velX = 0;
                    }

                    if (wallAhead || this.velX == 0) {
                        this.startSequence(0);
                    }
                }

                // With a direction key held, a rear key only turns the player around this tick. A
                // forward key starts the walk unless a wall is ahead.
                if (Game.isKeyDown(12)) {
                    if (Game.isKeyDown(8) && this.flipped || Game.isKeyDown(4) && !this.flipped) {
                        this.flipped = !this.flipped;
                        break;
                    }
                    if (!wallAhead) {
                        this.startSequence(1);
                    }
                    break;
                }

                if (Game.isKeyDown(161)) {
                    carrier = null;
                    this.startSequence(3);
                    this.spawnProjectile(this.posX, this.posY, 4);

                    if (Game.isKeyPressed(32)) {
                        this.flipped = true;
                    } else if (Game.isKeyPressed(128)) {
                        this.flipped = false;
                    }

                    if (!Game.isKeyDown(1)) {
                        this.velX = this.flipped ? -1024 : 1024;
                    }

                    this.setState(203);
                    break;
                }

                if (Game.isKeyDown(10240)) {
                    this.flipped = Game.isKeyDown(2048);
                    this.startSequence(18);
                    break;
                }

                // Key 2 on a type 10 carrier in sequence 6 or 7 drops the player 8 pixels (2048)
                // through it, unless that lands in a kind 10 cell. These returns skip the rest of
                // the tick, including collisions, movement and the cooldown count.
                if (Game.isKeyPressed(2)) {
                    if (carrier != null) {
                        if (carrier.typeId == 10) {
                            // A drop-through platform (sequence 6 or 7) lets the player fall
                            // through; any other type 10 carrier only crouches the player.
                            if (carrier.seqIndex == 6 || carrier.seqIndex == 7) {
                                this.posY += 2048;
                                if (collisionAt(this.posX >> 11, this.posY >> 11) == 10) {
                                    this.posY -= 2048;
                                }

                                this.startSequence(7);
                                this.setState(203);
                                return;
                            }
                            this.startSequence(8);
                            return;
                        }
                        break;
                    }

                    this.startSequence(8);
                    break;
                }

                if (Game.isKeyDown(262144)) {
                    if (target != null) {
                        try {
                            this.reactToTarget();
                            break;
                        } catch (Exception ignored) {
                            break;
                        }
                    }

                    this.startSequence(2);
                }
                break;
            case 203:
                if (wallAhead) {
                    this.velX = 0;
                }

                carrier = null;
                // After the first airborne tick, holding key 2 switches to sequence 12.
                // resolveCollisions lets that sequence break flagged blocks from above.
                if (this.stateTimer > 0 && Game.isKeyDown(2)) {
                    if (12 != this.seqIndex) {
                        this.startSequence(12);
                    }
                } else if (this.seqIndex == 3 || this.seqIndex == 7 || this.seqIndex == 10 || this.seqIndex == 11 || this.seqIndex == 20) {
                    // Air control: any of keys 4, 8, 32, 128, 2048 or 8192 sets a speed of 4
                    // pixels per tick, leftward for 4, 32 or 2048. Resetting stateTimer to -1
                    // means the keys are read again only two ticks later.
                    if (this.stateTimer > 0 && Game.isKeyDown(10412)) {
                        this.flipped = Game.isKeyDown(2084);
                        this.velX = this.flipped ? -1024 : 1024;
                        if (wallAhead) {
                            this.velX = 0;
                        }
                        this.stateTimer = -1;
                    }

                    // Holding a jump key during sequence 3 halves the downward acceleration to
                    // 512. Every other listed airborne sequence uses 1024.
                    if (this.seqIndex == 3 && Game.isKeyDown(161)) {
                        this.accelY = 512;
                    } else {
                        this.accelY = 1024;
                    }

                }

                // Solid terrain overhead stops upward speed, and nothing else happens this tick.
                if (ledgeAhead && this.velY < 0) {
                    this.velY = 0;
                    break;
                }

                // Landing spawns a type 9 effect: sequence 6 after a finished drop (sequence 12),
                // otherwise sequence 5. The player then returns to standing.
                if (groundAhead) {
                    if (this.seqIndex == 12 && this.atSequenceEnd) {
                        this.spawnProjectile(this.posX, this.posY, 6);
                    } else {
                        this.spawnProjectile(this.posX, this.posY, 5);
                    }

                    this.startSequence(0);
                    this.setState(201);
                }
                break;
            case 204:
                // Knockback keeps its horizontal speed for the first two ticks, is stopped by
                // walls, and turns into a fall that keeps any remaining speed.
                if (this.stateTimer > 1) {
                    this.velX = 0;
                }

                this.resolveDrop();
                if (this.atSequenceEnd) {
                    int keptVelX = this.velX;
                    this.startSequence(7);
                    this.velX = keptVelX;
                    this.setState(203);
                }
                break;
            case 205:
                // Until the death sequence ends, returning here skips collisions and movement, so
                // the body stays where it fell.
                if (this.atSequenceEnd) {
                    Game.setScreen(24);
                    break;
                }

                return;
            case 206:
                // A fall that has reached ground plays sequence 19 first, and levelDone is set at
                // the end of whatever sequence follows.
                if (this.atSequenceEnd) {
                    if (groundAhead && this.seqIndex == 7) {
                        this.startSequence(19);
                        break;
                    }
                    Game.levelDone = true;
                }
                break;
            case 207:
                // While latched in sequence 21, key 2 drops off, and side keys shift the player 2
                // pixels per tick. Keys 1, 32 or 128 start sequence 20 with the player 1000 units
                // above its body top. As with the spring, velX is zeroed, so only the copied
                // accelX carries a direction.
                if (this.seqIndex == 21) {
                    if (Game.isKeyPressed(2)) {
                        this.startSequence(7);
                        this.setState(203);
                        break;
                    }
                    if (!Game.isKeyDown(4) && !Game.isKeyDown(2048)) {
                        if (!Game.isKeyDown(8) && !Game.isKeyDown(8192)) {
                            if (!Game.isKeyPressed(1) && !Game.isKeyPressed(32) && !Game.isKeyPressed(128)) {
                                break;
                            }

                            this.startSequence(20);
                            Game.playSound(2);
                            this.readBoxAt(1, this.bounds);
                            this.posY = (this.bounds[1] << 8) - 1000;
                            if (Game.isKeyPressed(128)) {
                                this.velX = this.velY;
                                this.accelX = this.accelY;
                            } else if (Game.isKeyPressed(32)) {
                                this.velX = -this.velY;
                                this.accelX = -this.accelY;
                            }

                            this.setState(203);
                            this.velX = 0;
                            Game.resetKeys();
                            break;
                        }

                        this.velX = 512;
                        this.reversePending = true;
                        break;
                    }

                    this.velX = -512;
                    this.reversePending = true;
                }
                break;
            case 208:
                // The rail slide runs at a fixed 6 pixels per tick in the facing direction and 1.5
                // pixels per tick downward until the rail contact ends.
                if (this.seqIndex == 22) {
                    this.velX = this.flipped ? -1536 : 1536;
                    this.velY = 384;
                }
                break;
            case 209:
                // In state 209, sequence 26 is the rest pose. Key 2 drops off, key 1 starts 24, a
                // rear key turns around, and a forward key starts 23. Sequence 23 brakes and turns
                // like the ground walk, 24 leads to 27, 27 holds while key 1 is down, and 25
                // returns to 26.
                if (this.seqIndex == 26) {
                    if (Game.isKeyPressed(2)) {
                        this.startSequence(7);
                        this.setState(203);
                        break;
                    }
                    if (!Game.isKeyDown(4) && !Game.isKeyDown(8)) {
                        if (Game.isKeyPressed(1)) {
                            this.startSequence(24);
                        }
                        break;
                    }
                    if (Game.isKeyDown(8) && this.flipped || Game.isKeyDown(4) && !this.flipped) {
                        this.flipped = !this.flipped;
                        break;
                    }

                    this.startSequence(23);
                    break;
                }

                if (this.seqIndex == 23) {
                    if (wallAhead) {
                        this.startSequence(26);
                        break;
                    }

                    if (this.velX != 0 && (this.velX <= 0 || !this.flipped) && (this.velX >= 0 || this.flipped)) {
                        if (!Game.isKeyDown(12)) {
                            this.accelX = this.flipped ? 512 : -512;
                            break;
                        }
                        if (this.flipped && Game.isKeyDown(8) || !this.flipped && Game.isKeyDown(4)) {
                            this.flipped = !this.flipped;
                            this.loadMotion();
                        }
                        break;
                    }

                    this.startSequence(26);
                    break;
                }

                if (this.seqIndex == 27) {
                    if (Game.isKeyDown(1)) {
                        return;
                    }
                    this.startSequence(25);
                    break;
                }

                if (this.seqIndex == 24) {
                    // Recomputed here because advanceFrame does not refresh atSequenceEnd when a
                    // sequence wraps.
                    this.checkSequenceEnd();
                    if (this.atSequenceEnd) {
                        this.startSequence(27);
                    }
                    break;
                }

                if (this.seqIndex == 25) {
                    this.checkSequenceEnd();
                    if (this.atSequenceEnd) {
                        this.startSequence(26);
                    }
                }
                break;
            default:
                break;
        }

        if (this.velY > 3584) {
            this.velY = 3584;
        }
        // On a type 10 carrier, the player takes the carrier's horizontal speed unless it is in
        // sequence 1, 2 or 18. The player stops before a kind 10 cell and rides the carrier
        // vertically, capped at 6 pixels per tick.
        if (carrier != null && carrier.typeId == 10) {
            if (this.seqIndex != 1 && this.seqIndex != 2 && this.seqIndex != 18) {
                this.velX = carrier.velX;
            }

            if (collisionAt(this.posX + this.velX >> 11, this.posY >> 11) == 10) {
                this.velX = 0;
            }

            this.velY = carrier.velY;
            if (this.velX > 1536) {
                this.velX = 1536;
            }

            if (this.velX < -1536) {
                this.velX = -1536;
            }
        }

        this.resolveCollisions();
        int onDown = this.velY;
        // On slope ground with no vertical speed, the move follows the slope: dy is velX *
        // slopeDir / 2, so 2 pixels across gives 1 pixel of height. If an upward step leaves the
        // slope, a second move of 1 pixel back against slopeDir and 8 pixels down settles the
        // player again.
        if (groundFound && onDown == 0) {
            int slopeNudge = this.velX * slopeDir / 2;
            this.moveBy(this.velX, slopeNudge);
            if (!groundFound && slopeNudge < 0) {
                this.moveBy(-slopeDir << 8, 2048);
            }
        } else {
            this.moveBy(this.velX, onDown);
        }

        this.velX += this.accelX;
        this.velY += this.accelY;
        // With a boss present, the player is kept between pixels 46 (11776) and 162 (41472).
        if (boss != null) {
            if (this.posX >> 8 > 162) {
                this.posX = 41472;
            }

            if (this.posX >> 8 < 46) {
                this.posX = 11776;
            }
        }

        if (this.velY > 3584) {
            this.velY = 3584;
        }
        if (this.velX > 1536) {
            this.velX = 1536;
        }
        if (this.velX < -1536) {
            this.velX = -1536;
        }
        if (Game.messageText != null) {
            this.velX = 0;
        }
        if (this.reversePending) {
            this.velX = 0;
            this.reversePending = false;
        }

        // The cooldown keeps running below zero. Damage only needs it negative, so nothing resets
        // it until the next hit.
        --this.cooldown;
    }

    /**
     * The attack is chosen by the target's health: 17 for the finishing blow at 1, 16 at 2, and 15
     * otherwise. During an attack, the next one waits for the current sequence to end, then
     * alternates 15 and 16 unless the target is at 1.
     */
    private void reactToTarget() {
        this.stateTimer = 0;
        if (this.seqIndex != 0 && this.seqIndex != 2) {
            if (this.atSequenceEnd) {
                if (GameObject.target.health == 1) {
                    this.startSequence(17);
                } else {
                    if (this.seqIndex == 15) {
                        this.startSequence(16);
                        return;
                    }

                    this.startSequence(15);
                }
            }

        } else if (GameObject.target.health == 1) {
            this.startSequence(17);
        } else if (GameObject.target.health == 2) {
            this.startSequence(16);
        } else {
            this.startSequence(15);
        }
    }

    /**
     * Throws the player back against its facing at 2 pixels per tick and halves vertical speed and
     * acceleration. A stateTimer of -5 holds off air control for six ticks.
     */
    private void bounceBack() {
        this.startSequence(3);
        this.setState(203);
        this.velX = this.flipped ? 512 : -512;
        this.velY >>= 1;
        this.accelY >>= 1;
        this.stateTimer = -5;
    }

    private static void addScore() {
        // Sound 3 and dirty bit 4096 refresh the display. The counter still resets at 100 when
        // lives are already 9.
        Game.playSound(3);
        Game.markDirty(4096);
        ++smallScoreCount;
        ++collected;
        // every 100 pickups grant an extra life
        if (collected == 100) {
            collected = 0;
            if (lives < 9) {
                ++lives;
                displayLives = lives;
            }

            Game.markDirty(16);
        }

    }

    /**
     * Called on the player by updateSpawner. The cap is applied before heal, so health rises by at
     * most one.
     */
    private void powerUp() {
        // Maximum health is capped at 5, and heal keeps current health ≤ maxHealth.
        if (++maxHealth > 5) {
            maxHealth = 5;
        }
        heal();
        ++bigScoreCount;
        Game.markDirty(256);
    }
    /**
     * Always heals the player, whichever object calls it.
     */
    private static void heal() {
        if (++player.health > maxHealth) {
            player.health = maxHealth;
        }
        Game.markDirty(256);
    }
    /**
     * A type 0 caller plays sequence 7 into state 206, so levelDone waits for that state's checks.
     * Any other type ends the level at once.
     */
    private void triggerSpecial() {
        if (this.typeId == 0) {
            this.startSequence(7);
            this.setState(206);
            return;
        }
        Game.levelDone = true;
    }

    private void resetCounters() {
        // Behaviour 2 enemies start with 3 health. The seeker counters are shared statics, so
        // every behaviour 2 enter resets them.
        this.health = 3;
        shotsLeft = 0;
        attackToggle = 0;
        this.stateTimer = 0;
    }


    private void updateAi() {
        if (this.typeId == 5) {
            this.updateFollower();
        }

        if (this.typeId == 14) {
            this.updateChaser();
        }

        if (this.typeId == 12) {
            this.updateSeeker();
        }
    }

    /**
     * current is the attack box, next the body box, and candidate the body box stretched 20 pixels
     * to the right when flipped, or to the left otherwise, as the range in which the enemy sees
     * the player.
     */
    private void updateFollower() {
        short[] current = currentBox;
        short[] next = nextBox;
        short[] candidate = candidateBox;
        this.readBoxAt(2, current);
        this.readBoxAt(1, next);
        System.arraycopy(next, 0, candidate, 0, 4);
        if (this.flipped) {
            candidate[2] += 20;
        } else {
            candidate[0] -= 20;
        }

        // Bits 1 and 64 mean a stomp/instant kill. Bit 32 is a normal hit that costs one health
        // point; sequence 4 is the hurt pose and 3 the death pose.
        if ((this.contactFlags & 65) != 0) {
            this.contactFlags &= ~65;
            if (this.health > 0) {
                this.health = 0;
                this.startSequence(3);
            }
        } else if ((this.contactFlags & 32) != 0 && this.health > 0) {
            this.contactFlags &= ~32;
            --this.health;
            // A hit during an unfinished hurt pose still costs health but does not restart the
            // pose.
            if (this.seqIndex != 4 || this.atSequenceEnd) {
                this.startSequence(this.health > 0 ? 4 : 3);
                return;
            }
        }

        // Idle, the follower turns toward the player and attacks once the player is in range and
        // more than 10 ticks have passed since its last attack.
        if (this.seqIndex == 0) {
            this.flipped = player.posX > this.posX;
            if (player.overlapsCurrentBox(candidate) && this.stateTimer > 10) {
                this.startSequence(1);
                return;
            }
        } else if (this.seqIndex == 1) {
            if (player.overlapsCurrentBox(current)) {
                addContact(32, player);
                player.flipped = this.posX < player.posX;
            }

            if (this.atSequenceEnd) {
                this.startSequence(0);
                this.stateTimer = 0;
                return;
            }
        } else if (this.seqIndex == 3) {
            // At the end of its death pose, the follower becomes corpse sequence 2 with flags 2
            // and 16, and frees the object whose record index is stored in its record word 20.
            if (this.atSequenceEnd) {
                this.startSequence(2);
                this.setFlags(2 | 16);
                this.stateTimer = 0;
                int linked = this.readValue(20);
                GameObject lb;
                if ((lb = findActor(linked)) != null) {
                    lb.release(false);
                    return;
                }
            }
        } else if (this.seqIndex == 4) {
            if (this.atSequenceEnd) {
                this.startSequence(0);
                return;
            }
        } else if (this.seqIndex == 2) {
            this.checkIdleTimeout();
        }

    }

    private void updateChaser() {
        short[] current = currentBox;
        short[] next = nextBox;
        short[] candidate = candidateBox;
        this.readBoxAt(2, current);
        this.readBoxAt(1, next);
        System.arraycopy(next, 0, candidate, 0, 4);
        if (this.flipped) {
            candidate[2] += 20;
        } else {
            candidate[0] -= 20;
        }

        // While a boss exists, each chaser run claims commander, which keeps the boss idle in
        // sequence 0.
        if (boss != null) {
            commander = this;
        }
        if ((this.contactFlags & 65) != 0) {
            this.contactFlags &= ~65;
            if (this.health > 0) {
                this.health = 0;
                this.savedDir = 0;
                this.startSequence(4);
            }
        } else if ((this.contactFlags & 32) != 0 && this.health > 0) {
            this.contactFlags &= ~32;
            --this.health;
            if (this.seqIndex != 3 || this.atSequenceEnd) {
                if (boss != null) {
                    this.health = 0;
                    this.savedDir = 0;
                    this.startSequence(4);
                    return;
                }

                // remember walking state so it can resume after the hit
                if (this.savedDir == 0) {
                    if (this.flipped) {
                        this.savedDir = 2;
                    } else {
                        this.savedDir = 1;
                    }

                    this.savedVelX = this.velX;
                    this.savedTimer = this.stateTimer;
                }

                this.startSequence(this.health > 0 ? 3 : 4);
                return;
            }
        }
        int startDelay;
        switch(this.seqIndex) {
            case 0:
                // Returning to sequence 0 puts back the walk saved before the attack or hit, with
                // its timer one tick on.
                if (this.savedDir == 2) {
                    this.flipped = true;
                    this.stateTimer = this.savedTimer + 1;
                    this.velX = this.savedVelX;
                    this.savedDir = 0;
                } else if (this.savedDir == 1) {
                    this.flipped = false;
                    this.stateTimer = this.savedTimer + 1;
                    this.velX = this.savedVelX;
                    this.savedDir = 0;
                }
                this.savedDir = 0;
                // The chaser patrols for startDelay ticks, which is 40 near a boss and record word
                // 18 otherwise, then turns. Its position moves by velX, subtracted when flipped,
                // so velX acts as a speed without direction.
                startDelay = 40;
                if (boss == null) {
                    startDelay = this.readValue(18);
                }

                if (startDelay > this.stateTimer) {
                    if (this.flipped) {
                        this.posX -= this.velX;
                    } else {
                        this.posX += this.velX;
                    }
                } else {
                    this.flipped = !this.flipped;
                    this.stateTimer = 0;
                }

                // The player entering the chaser's body box saves the walk and starts attack
                // sequence 1, facing the player by comparing the player's body edges with its own.
                if (player.overlapsCurrentBox(next)) {
                    if (this.flipped) {
                        this.savedDir = 2;
                    } else {
                        this.savedDir = 1;
                    }

                    this.savedVelX = this.velX;
                    this.savedTimer = this.stateTimer;
                    if (player.bounds[0] <= next[0]) {
                        this.flipped = false;
                    } else if (player.bounds[2] >= next[2]) {
                        this.flipped = true;
                    }

                    this.startSequence(1);
                    return;
                }
                break;
            case 1:
                if (player.bounds[0] <= next[0]) {
                    this.flipped = false;
                } else if (player.bounds[2] >= next[2]) {
                    this.flipped = true;
                }
                if (player.overlapsCurrentBox(current)) {
                    addContact(32, player);
                    player.flipped = this.posX < player.posX;
                }

                if (this.atSequenceEnd) {
                    this.startSequence(0);
                    return;
                }
                break;
            case 3:
                if (this.atSequenceEnd) {
                    if (this.health == 0) {
                        this.startSequence(5);
                        return;
                    }
                    // After a hurt pose, a chaser with health left resumes the attack from frame
                    // 1.
                    this.beginSequence(1, 1);
                    return;
                }
                break;
            case 4:
                if (this.atSequenceEnd) {
                    this.startSequence(5);
                    this.setFlags(2 | 16);
                    this.stateTimer = 0;
                    return;
                }
                break;
            case 5:
                commander = null;
                this.checkIdleTimeout();
                break;
            default:
                break;
        }

    }

    private void checkIdleTimeout() {
        // Flag 16 is cleared first so the corpse can despawn. Freeing happens on the 21st tick
        // after stateTimer was last reset.
        if (this.stateTimer > 20) {
            this.flags &= ~16;
            this.release(false);
        }

    }

    private void spawnProjectile(int x, int y, int type) {
        // only one shot of type 3 may exist at a time
        if (type == 3 && shotFired) {
            return;
        }
        // type is the sequence of a new type 9 object, not an object type.
        create(9, type, x, y, this.flipped);
        if (type == 3) {
            shotFired = true;
        }

    }

    /**
     * Runs at enter for behaviours 3 and 8. Type 7 sequences below 6 get flags 2048 and 512, 6 to
     * 8 get 1024, and 9 and up get 2048 and 1024, the flags resolveCollisions tests for breaking.
     * A low block with kind 10 cells above and below loses attribute 32. A high block with kind 10
     * cells on both sides loses attribute 16.
     */
    private void updateSpring() {
        if (this.typeId == 7) {
            if (this.seqIndex < 6) {
                this.readBoxAt(1, candidateBox);
                if (collisionAt(candidateBox[0] + 2 >> 3, candidateBox[1] - 3 >> 3) == 10 && collisionAt(candidateBox[0] + 2 >> 3, candidateBox[3] + 3 >> 3) == 10) {
                    this.attributes &= ~32;
                }

                this.setFlags(2560);
            } else if (this.seqIndex < 9) {
                this.setFlags(1024);
            } else {
                this.setFlags(3072);
                this.readBoxAt(1, candidateBox);
                if (collisionAt(candidateBox[0] - 4 >> 3, candidateBox[1] + 3 >> 3) == 10 && collisionAt(candidateBox[2] + 4 >> 3, candidateBox[1] + 3 >> 3) == 10) {
                    this.attributes &= ~16;
                }
            }
        }

        this.stateTimer = 0;
    }

    private void updateMover() {
        if (this.typeId == 7) {
            // Broken with contact 1, a type 7 object plays sequence 1 from sequence 0, otherwise
            // 3. At the end it spawns a type 2 object whose sequence is record word 18, unflipped
            // when positive and flipped when 0, then frees itself. Negative values spawn nothing.
            if ((this.contactFlags & 1) != 0) {
                this.contactFlags = 0;
                if (this.seqIndex == 0) {
                    this.startSequence(1);
                    return;
                }
                this.startSequence(3);
                return;
            }

            if (this.atSequenceEnd && (this.seqIndex == 1 || this.seqIndex == 3)) {
                this.velX = this.readValue(18);
                if (this.velX > 0) {
                    create(2, this.velX, this.posX, this.posY, false);
                }

                if (this.velX == 0) {
                    create(2, this.velX, this.posX, this.posY, true);
                }

                this.release(false);
                return;
            }
        } else if (this.typeId == 6) {
            // A type 6 spring pressed with contact 64 plays sequence 1, then returns to 0.
            if (this.seqIndex == 0 && (this.contactFlags & 64) != 0) {
                this.contactFlags = 0;
                this.startSequence(this.seqIndex + 1);
                return;
            }

            if (this.seqIndex == 1 && this.atSequenceEnd) {
                this.startSequence(this.seqIndex - 1);
                return;
            }
        } else if (this.typeId == 10) {
            // A type 10 object in sequence 0 or 4 that the player stands on advances a sequence.
            // Five ticks later it advances again and falls, with velY set back to 1792 once it
            // reaches 2048. A non-zero cell, or the end of a sequence with no acceleration, starts
            // breaking sequence 3, and the object is freed at its end.
            if (carrier == this && (this.seqIndex == 0 || this.seqIndex == 4)) {
                this.fallPhase = 1;
                this.startSequence(this.seqIndex + 1);
                this.stateTimer = 0;
                return;
            }

            if (this.fallPhase == 1 && this.stateTimer > 5) {
                this.fallPhase = 2;
                this.startSequence(this.seqIndex + 1);
                return;
            }

            if (this.fallPhase == 2) {
                this.posY += this.velY;
                this.velY += this.accelY;
                if (this.velY >= 2048) {
                    this.velY = 1792;
                }

                if (collisionAt(this.posX >> 11, this.posY >> 11) > 0 || this.accelY == 0 && this.atSequenceEnd) {
                    this.startSequence(3);
                    this.fallPhase = 3;
                    return;
                }
            } else if (this.fallPhase == 3 && this.atSequenceEnd) {
                this.fallPhase = 0;
                this.release(true);
                return;
            }
        } else if (this.typeId != 11 && this.typeId != 17) {
            if (this.typeId == 16) {
                // A type 16 object in sequence 8 falls 4 pixels per tick plus its own x speed
                // until a kind 10 cell, then in sequence 9 damages a player whose body box it
                // overlaps and frees itself at the end.
                if (this.seqIndex == 8) {
                    this.posX += this.velX;
                    this.posY += 1024;
                    if (collisionAt(this.posX >> 11, this.posY >> 11) == 10) {
                        this.startSequence(9);
                        return;
                    }
                } else if (this.seqIndex == 9) {
                    player.readBoxAt(1, currentBox);
                    if (this.overlapsCurrentBox(currentBox)) {
                        addContact(32, player);
                    }

                    this.checkSequenceEnd();
                    if (this.atSequenceEnd) {
                        this.release(false);
                        return;
                    }
                }
            } else if (this.typeId == 13) {
                // Type 13 is inert in sequence 0. In 1 it waits for the player in range, 2 is a
                // wind-up, and 3 hits with its attack box, then repeats 2 while the player stays
                // in range or returns to 1.
                if (this.seqIndex == 0) {
                    return;
                }

                short[] current = currentBox;
                short[] next = nextBox;
                short[] candidate = candidateBox;
                this.readBoxAt(2, current);
                this.readBoxAt(1, next);
                System.arraycopy(next, 0, candidate, 0, 4);
                if (this.flipped) {
                    candidate[2] += 20;
                } else {
                    candidate[0] -= 20;
                }

                switch(this.seqIndex) {
                    case 1:
                        if (player.overlapsCurrentBox(candidate)) {
                            this.startSequence(2);
                            return;
                        }
                        break;
                    case 2:
                        if (this.atSequenceEnd) {
                            this.startSequence(3);
                            this.stateTimer = 0;
                            return;
                        }
                        break;
                    case 3:
                        if (player.overlapsCurrentBox(current)) {
                            addContact(32, player);
                        }

                        if (this.atSequenceEnd) {
                            if (!player.overlapsCurrentBox(candidate)) {
                                this.startSequence(1);
                                return;
                            }
                            this.startSequence(2);
                        }
                        break;
                    default:
                        break;
                }
            }
        } else {
            // Types 11 and 17 move in a straight line and are freed after 50 ticks, on a kind 10
            // cell, or on touching the player's body, which takes contact 32.
            if (this.stateTimer > 50) {
                this.release(false);
            }

            this.posX += this.velX;
            this.posY += this.velY;
            player.readBoxAt(1, currentBox);
            if (collisionAt(this.posX >> 11, this.posY >> 11) == 10) {
                this.release(false);
            }

            if (this.overlapsCurrentBox(currentBox)) {
                addContact(32, player);
                this.release(false);
                return;
            }
        }

    }

    private void updateSpawner() {
        player.readBoxAt(1, candidateBox);
        // A pickup is collected when its body box overlaps the player's, or when its record bit 0
        // (read into flipped) is set. Jumping stateTimer past 90000 makes the pickup happen only
        // once.
        if ((this.overlapsCurrentBox(candidateBox) || this.flipped) && this.stateTimer <= 90000) {
            chosenAction = -1;
            chosenTrack = -1;
            this.stateTimer = 90000;
            GameObject lb;
            if (this.seqIndex == 0) {
                chosenAction = 0;
                addScore();
                this.stateTimer = 90006;
                // Sequence 0 adds score and frees the object in the record named by word 18.
                // Sequence 2 gives a life, capped at 9, sequence 1 heals, sequence 3 powers up,
                // and sequence 4 asks Game for the object in word 18.
                if (this.bank >= 0 && (lb = findActor(this.readValue(18))) != null) {
                    lb.release(false);
                }
            } else if (this.seqIndex == 2) {
                chosenAction = 2;
                if (GameObject.lives < 9) {
                    ++GameObject.lives;
                    GameObject.displayLives = GameObject.lives;
                }
                ++bonusScoreCount;
                Game.playSound(3);
                Game.markDirty(16);
            } else if (this.seqIndex == 1) {
                chosenAction = 1;
                Game.playSound(3);
                heal();
            } else if (this.seqIndex == 3) {
                player.powerUp();
                Game.playSound(3);
            } else if (this.seqIndex == 4) {
                Game.getOrCreateObject(this.readValue(18));
            }
        }

        // The pickup lingers until stateTimer exceeds 90002. That is three ticks for most pickups,
        // and the same tick for sequence 0, which jumped to 90006. Then the effect is spawned and
        // the pickup freed.
        if (this.stateTimer > 90002) {
            if (chosenAction >= 0) {
                this.spawnProjectile(this.posX, this.posY, chosenAction);
            }

            if (chosenTrack >= 0) {
                Game.playSound(chosenTrack);
            }

            this.release(false);
        }

    }

    /**
     * With bit 0 of flagsIn clear, the body box is first pushed out of terrain, rounded to whole
     * pixels on each corrected axis and read again. The probe always follows, with facing and
     * vertical speed. Returns 0.
     */
    final int settle(int flagsIn) {
        this.readBoxAt(1, candidateBox);
        if ((flagsIn & 1) == 0) {
            this.resolveTerrain(null, candidateBox, true);
            if (offsetX != 0) {
                this.posX += offsetX;
                this.posX &= -256;
            }

            if (offsetY != 0) {
                this.posY += offsetY;
                this.posY &= -256;
            }

            this.readBoxAt(1, candidateBox);
        }

        this.probeGround(candidateBox, this.flipped, this.velY);
        return 0;
    }

    /**
     * A swept terrain move. The pre-move box is collapsed to its centre column, and resolveTerrain
     * sweeps from it to the moved box, so walls between the two stop the move instead of being
     * skipped over.
     */
    private void moveBy(int dx, int dy) {
        this.readBoxAt(1, scratchBoxA);
        this.posX += dx;
        this.posY += dy;
        this.readBoxAt(1, scratchBoxB);
        scratchBoxA[0] = scratchBoxA[2] = (short)((scratchBoxA[0] + scratchBoxA[2]) / 2);
        this.resolveTerrain(scratchBoxA, scratchBoxB, true);
        if (offsetX != 0) {
            this.posX += offsetX;
            this.posX &= -256;
        }

        if (offsetY != 0) {
            this.posY += offsetY;
            this.posY &= -256;
        }

    }

    // Pushes the target box out of solid tiles; the correction ends up in offsetX/offsetY.
    private void resolveTerrain(short[] bx, short[] target, boolean flag) {
        if (target == null) {
            return;
        }
        offsetX = 0;
        offsetY = 0;
        // Horizontal clamp to the stage, in pixels. For example, a right edge at stageWidth + 2
        // gives offsetX -4 and places the right edge at stageWidth - 2.
        if (target[0] < 1) {
            offsetX += 1 - target[0];
            target[0] = 0;
            target[2] += offsetX;
        } else if (target[2] >= stageWidth - 1) {
            offsetX += stageWidth - 2 - target[2];
            target[2] = (short) (stageWidth - 2);
            target[0] += offsetX;
        }

        int checkUp = 1;
        int checkDown = 1;
        int checkLeft = 1;
        int checkRight = 1;
        // Tests the two top corners of the target box, then, on slope ground or in player sequence
        // 18, the cell just past the leading edge at mid height. A corner in a solid cell with
        // nothing blocking ahead skips the sideways sweeps, so only vertical correction applies.
        int leftBlocked = collisionAt(target[0] / 8, target[1] / 8) >= 10 ? 1 : 0;
        int rightBlocked = collisionAt(target[2] / 8, target[1] / 8) >= 10 ? 1 : 0;
        boolean blockedAhead = wallAhead;
        if (groundFound || this == player && this.seqIndex == 18) {
            blockedAhead = collisionAt((target[this.flipped ? 0 : 2] + (this.flipped ? -1 : 1)) / 8, (target[1] + target[3]) / 16) >= 10;
        }

        groundFound = false;
        if ((leftBlocked != 0 || rightBlocked != 0) && !blockedAhead) {
            checkLeft = 0;
            checkRight = 0;
        }

        // With no source box, the sweep starts from the target's centre point, or from its full
        // width at mid height when a top corner is already solid.
        if (bx == null) {
            bx = scratchBoxA;
            if (leftBlocked == 0 && rightBlocked == 0) {
                bx[0] = bx[2] = (short)((target[0] + target[2]) / 2);
                bx[1] = bx[3] = (short)((target[1] + target[3]) / 2);
            } else {
                bx[0] = target[0];
                bx[2] = target[2];
                bx[1] = bx[3] = (short)((target[1] + target[3]) / 2);
            }
        }

        int fromLeft = bx[0] / 8;
        int fromRight = bx[2] / 8;
        int fromTop = bx[1] / 8;
        int fromBottom = bx[3] / 8;
        // A source above the map turns off the upward sweep. A target whose bottom row index is
        // negative turns off both vertical sweeps and is pushed down by its own bottom.
        if (fromTop < 0) {
            checkUp = 0;
            fromTop = 0;
        } else if (fromTop >= collisionRows) {
            fromTop = collisionRows;
        }

        if (fromBottom >= collisionRows) {
            checkDown = 0;
            fromBottom = collisionRows - 1;
        } else if (fromBottom < 0) {
            fromBottom = 0;
        }

        int toLeft = target[0] / 8;
        int toRight = target[2] / 8;
        int toTop = target[1] / 8;
        int toBottom = target[3] / 8;
        if (toTop < 0) {
            toTop = 0;
        }

        if (toBottom >= collisionRows) {
            toBottom = collisionRows - 1;
        } else if (toBottom < 0) {
            checkDown = 0;
            checkUp = 0;
            offsetY = -target[3];
        }

        // Slope cells are handled before any sweep. The bottom is placed on the slope surface
        // under the box centre, and only an upward push ends resolution early. For example, slopeY
        // 3 in row 10 with the bottom at 84 gives 3 + 80 - 1 - 84 = -2, so offsetY is -512.
        if (toBottom > 0) {
            int centerX;
            int centerCol = (centerX = (target[0] + target[2]) / 2) / 8;
            int cell;
            int slopeY;
            if ((slopeY = findSlope(cell = toBottom * collisionStride + centerCol, centerX)) != 10000) {
                offsetY = slopeY + toBottom * 8 - 1 - target[3] << 8;
                if (offsetY <= 0) {
                    groundFound = slopeKind != 0;
                    offsetX <<= 8;
                    return;
                }

                offsetY = 0;
            }
        }

        // Moving left, columns are scanned from the source leftward, each across the source rows.
        // If blocked after `free` columns, the left edge is set to the left edge of the last free
        // column. With flag set, the target's column span shifts to match, so the vertical sweeps
        // scan the corrected columns.
        if (toLeft < fromLeft && checkLeft != 0) {
            sweepStep = -1;
            sweepAcross = collisionStride;
            sweepCount = fromLeft - toLeft;
            sweepSpan = fromBottom - fromTop + 1;
            sweepIndex = fromTop * collisionStride + fromLeft;
            sweepStopValue = 9;
            int free;
            if ((free = sweepDistance()) < sweepCount) {
                offsetX += (fromLeft - free) * 8 - target[0];
                if (flag) {
                    toRight += sweepCount - free;
                    toLeft = fromLeft - free;
                }
            }
        }

        if (toRight > fromRight && checkRight != 0) {
            sweepStep = 1;
            sweepAcross = collisionStride;
            sweepCount = toRight - fromRight;
            sweepSpan = fromBottom - fromTop + 1;
            sweepIndex = fromTop * collisionStride + fromRight;
            sweepStopValue = 9;
            int free;
            if ((free = sweepDistance()) < sweepCount) {
                offsetX += (fromLeft + free) * 8 + 8 - 1 - target[2];
                if (flag) {
                    toLeft -= sweepCount - free;
                    toRight = fromRight + free;
                }
            }
        }

        if (toTop < fromTop && checkUp != 0) {
            sweepStep = -collisionStride;
            sweepAcross = 1;
            sweepCount = fromTop - toTop;
            sweepSpan = toRight - toLeft + 1;
            sweepIndex = fromTop * collisionStride + toLeft;
            sweepStopValue = 9;
            int free;
            if ((free = sweepDistance()) < sweepCount) {
                offsetY += (fromTop - free) * 8 - target[1];
            }
        }

        // Downward moves stop at kind 7 or more, while the other sweeps stop only at kind 9 or
        // more. Kinds 7 and 8 therefore stop falls but not sideways or upward moves.
        if (toBottom > fromBottom && checkDown != 0) {
            sweepStep = collisionStride;
            sweepAcross = 1;
            sweepCount = toBottom - fromBottom;
            sweepSpan = toRight - toLeft + 1;
            sweepIndex = fromBottom * collisionStride + toLeft;
            sweepStopValue = 7;
            int free;
            if ((free = sweepDistance()) < sweepCount) {
                offsetY += (fromBottom + free) * 8 + 8 - 1 - target[3];
            }
        }

        offsetX <<= 8;
        offsetY <<= 8;
    }

    // Returns the surface height inside a slope cell, or 10000 when the cell is no slope.
    private static int findSlope(int cell, int x) {
        // Kinds 5..6 and 2..4 rise 1 pixel every 2 pixels across the cell, and the kind's offset
        // from 5 or 2 adds 4 pixels per step. For example, kind 3 with slopeDir 1 at x 21 gives 5
        // / 2 + 4 = 6. Kind 7 uses the slope in the cell above, 8 pixels higher, or counts as flat
        // at height 0 with slopeKind 0.
        int kind = collisionData[cell] & 79;
        slopeDir = collisionData[cell] < 0 ? -1 : 1;

        int height;
        if (kind >= 5 && kind <= 6) {
            slopeKind = 2;
            height = (slopeDir > 0 ? x % 8 / 2 : (8 - x % 8) / 2) + (kind - 5) * 8 / 2;
        } else if (kind >= 2 && kind <= 4) {
            slopeKind = 3;
            height = (slopeDir > 0 ? x % 8 / 2 : (8 - x % 8) / 2) + (kind - 2) * 8 / 2;
        } else if (kind == 7) {
            if ((height = findSlope(cell - collisionStride, x)) != 10000) {
                height -= 8;
            } else {
                height = 0;
                slopeKind = 0;
            }
        } else {
            height = 10000;
        }

        return height;
    }

    // Number of rows/columns that can be stepped over before a blocking cell is met.
    private static int sweepDistance() {
        // Each step moves one row or column by sweepStep and scans sweepSpan cells by sweepAcross.
        // The number of clear steps before the first blocked one is returned, or sweepCount when
        // all are clear. For example, with count 3 and a block in the second column, the result is
        // 1.
        int pos = sweepIndex;
        int step;
        for (step = 0; step < sweepCount; step++) {
            int cell = pos += sweepStep;
            int scanned = 0;
            while (true) {
                scanned++;
                if (scanned > sweepSpan || (collisionData[cell] & 79) >= sweepStopValue) {
                    break;
                }
                cell += sweepAcross;
            }
            if (scanned <= sweepSpan) {
                return step;
            }
        }
        return step;
    }

    private void probeGround(short[] box, boolean leftSide, int dir) {
        ceilingHit = false;
        floorHazard = false;
        wallAhead = false;
        ledgeAhead = false;
        groundAhead = false;
        groundFound = false;
        hazardClose = false;
        // A bottom above pixel 8 leaves every flag false. A bottom at stageHeight - 1 or lower
        // sets only ceilingHit, which resolveCollisions treats as losing a life.
        if (box[3] < 8) {
            return;
        }
        if (box[3] >= stageHeight - 1) {
            ceilingHit = true;
            return;
        }
        if (box[1] < 1) {
            box[1] = 1;
        }

        if (box[0] <= 1 && leftSide) {
            wallAhead = true;
        }
        if (box[2] >= stageWidth - 2 && !leftSide) {
            wallAhead = true;
        }
        if (collisionData == null) {
            return;
        }
        int leftCol = box[0] / 8;
        int rightCol = box[2] / 8;
        int topRow = box[1] / 8;
        int bottomRow = box[3] / 8;
        int outerLeftCol = (box[0] - 1) / 8;
        int outerRightCol = (box[2] + 1) / 8;
        int aboveRow = (box[1] - 1) / 8;
        int belowRow = (box[3] + 1) / 8;
        int centerX;
        int centerCol = (centerX = (box[0] + box[2]) / 2) / 8;
        int cellIndex;
        int slopeY;
        int surfaceY;
        // A slope under the bottom centre, at or above the box bottom, counts as ground, and as
        // groundAhead only when not rising. hazardClose is set when the position's cell, or a cell
        // 2 pixels to either side, is kind 5 or 6.
        if ((slopeY = findSlope(cellIndex = belowRow * collisionStride + centerCol, centerX)) != 10000 && slopeKind != 0 && (surfaceY = slopeY + belowRow * 8 - 1) <= box[3]) {
            if (dir >= 0) {
                groundAhead = true;
            }
            groundFound = true;
            int aheadRight = collisionAt(this.posX + 512 >> 11, this.posY >> 11);
            int aheadLeft = collisionAt(this.posX - 512 >> 11, this.posY >> 11);
            if (collisionAt(this.posX >> 11, this.posY >> 11) == 6 || collisionAt(this.posX >> 11, this.posY >> 11) == 5 || aheadRight == 6 || aheadRight == 5 || aheadLeft == 6 || aheadLeft == 5) {
                hazardClose = true;
            }

            return;
        }

        int leadCol;
        int trailCol;
        int sideCol;
        int colStep;
        // leftSide is the facing, and it picks which column leads. The scans below cover every
        // column from the leading one to the trailing one.
        if (leftSide) {
            leadCol = leftCol;
            trailCol = rightCol;
            sideCol = outerLeftCol;
            colStep = -1;
        } else {
            leadCol = rightCol;
            trailCol = leftCol;
            sideCol = outerRightCol;
            colStep = 1;
        }

        int topOffset = topRow * collisionStride;
        int bottomOffset = bottomRow * collisionStride;
        int sideCell = topOffset + sideCol;
        int row = topRow - 1;
        // Any cell of kind 9 or more in the column just past the leading edge, on any row the box
        // covers, sets wallAhead.
        while (row != bottomRow) {
            row++;
            byte cell;
            if (((cell = collisionData[sideCell]) & 79) >= 9) {
                wallAhead = true;
            }
            sideCell += collisionStride;
        }

        // Solid cells (kind 9 or more) in the row above the box set ledgeAhead. A rising carrier
        // is dropped so the player does not ride into them.
        int aboveCell = topOffset + leadCol;
        if (aboveRow < topRow) {
            aboveCell -= collisionStride;
        }
        int col = leadCol + colStep;
        while (col != trailCol) {
            col -= colStep;
            byte cell;
            if (((cell = collisionData[aboveCell]) & 79) >= 9) {
                ledgeAhead = true;
                if (carrier != null && carrier.velY < 0) {
                    carrier = null;
                }
            }
            aboveCell -= colStep;
        }

        // Cells of kind 7 or more below the box set groundAhead and drop a sinking carrier. A low
        // nibble of 14 sets ceilingHit, and 11 sets floorHazard.
        int belowCell = bottomOffset + leadCol;
        if (belowRow > bottomRow) {
            belowCell += collisionStride;
        }
        int col2 = leadCol + colStep;
        int floorKind = 0;
        while (col2 != trailCol) {
            col2 -= colStep;
            byte cell;
            if (((cell = collisionData[belowCell]) & 79) >= 7) {
                floorKind = cell & 79;
                groundAhead = true;
                if (carrier != null && carrier.velY > 0) {
                    carrier = null;
                }
                if ((cell & 15) == 14) {
                    ceilingHit = true;
                } else if ((cell & 15) == 11) {
                    floorHazard = true;
                }
            }
            belowCell -= colStep;
        }

        // Rising clears groundAhead. So does a kind 8 floor cell found in the box's own bottom row
        // rather than below it.
        if (dir < 0 || groundAhead && floorKind == 8 && belowRow == bottomRow) {
            groundAhead = false;
            groundAhead = false;
        }
    }

    private void updateSeeker() {
        this.settle(0);
        player.readBoxAt(1, currentBox);
        if (boss != null) {
            commander = this;
        }
        if ((this.contactFlags & 65) != 0) {
            this.contactFlags &= ~65;
            if (this.health > 0) {
                // A hit sets stateTimer to 18. Once the seeker is in death sequence 3,
                // checkIdleTimeout frees it on the third tick after.
                this.stateTimer = 18;
                this.health = 0;
                this.startSequence(3);
            }
        } else if ((this.contactFlags & 32) != 0 && this.health > 0) {
            this.stateTimer = 18;
            this.contactFlags &= ~32;
            --this.health;
            if (this.seqIndex != 2 || this.atSequenceEnd) {
                if (boss != null) {
                    this.startSequence(3);
                    return;
                }
                this.startSequence(this.health > 0 ? 2 : 3);
                return;
            }
        }

        // The seeker faces right (flipped) whenever the player is at or right of its x.
        if (player.posX >= this.posX) {
            this.flipped = true;
        } else {
            this.flipped = false;
        }

        switch(this.seqIndex) {
            case 0:
                this.startSequence(1);
                return;
            case 1:
                // Each time sequence 1 ends, the seeker fires a type 11 object in sequence 4,
                // raised when attackToggle is odd, and the sequence runs again.
                this.checkSequenceEnd();
                if (this.atSequenceEnd) {
                    int yOffset = 0;
                    if (attackToggle % 2 == 1) {
                        yOffset = -1664;
                    }
                    create(11, 4, this.posX, this.posY + yOffset, this.flipped);
                    --shotsLeft;
                    return;
                }
                break;
            case 2:
                this.stateTimer = 0;
                this.startSequence(1);
                return;
            case 3:
                commander = null;
                this.checkIdleTimeout();
                break;
            default:
                break;
        }

    }

    private void updateBoss() {
        // The boss does nothing for its first 25 ticks after enter.
        if (this.stateTimer < 25) {
            return;
        }
        this.settle(0);
        player.readBoxAt(1, currentBox);
        boss.readBoxAt(1, nextBox);
        // The boss's attack box touching the player's body hurts the player, except in sequences 0
        // and 2.
        if (this.overlapsNextBox(currentBox) && this.seqIndex != 0 && this.seqIndex != 2) {
            player.contactFlags |= 32;
        }

        if ((this.contactFlags & 32) != 0 && this.health > 0) {
            Game.markDirty(256);
            this.contactFlags &= ~32;
            // A hit counts only while the boss is in sequence 0: it plays hurt sequence 10, or 11
            // when health runs out. Contact 32 is consumed either way.
            if ((this.seqIndex != 10 || this.atSequenceEnd) && this.seqIndex == 0) {
                --this.health;
                this.startSequence(this.health > 0 ? 10 : 11);
                return;
            }
        }

        // Above 3 health the boss uses the first pattern table, otherwise the second, harder one.
        if (this.health > 3) {
            patternSet = 0;
        } else {
            patternSet = 1;
        }

        // patternIndex -1 marks a fresh cycle, which starts at entry 0 of the current set.
        if (patternIndex == -1) {
            patternIndex = 0;
            this.startSequence(attackSequences[patternSet][patternIndex]);
        }

        if (player.posX >= this.posX && this.seqIndex != 4) {
            this.flipped = true;
        } else {
            this.flipped = false;
        }

        switch(this.seqIndex) {
            case 0:
                if (commander != null) {
                    return;
                }

                if (waitTicks > 0) {
                    --waitTicks;
                    return;
                }

                this.checkSequenceEnd();
                if (this.atSequenceEnd) {
                    this.nextPattern();
                    return;
                }
                break;
            case 2:
                this.checkSequenceEnd();
                if (this.atSequenceEnd) {
                    // At the end of sequence 2, the boss fires a type 17 object in sequence 12
                    // from 1664 units (6.5 pixels) above its position.
                    create(17, 12, this.posX, this.posY - 1664, this.flipped);
                    this.nextPattern();
                    return;
                }
                break;
            case 3:
                this.checkSequenceEnd();
                if (this.atSequenceEnd) {
                    if (GameObject.boss.posX >= 28672) {
                        bossFacingRight = true;
                    } else {
                        bossFacingRight = false;
                    }

                    this.nextPattern();
                }
                break;
            case 4:
                // Slides 4 pixels per tick to pixel 66 (16896) or 158 (40448), and the next
                // pattern entry starts on arrival.
                if (bossFacingRight) {
                    GameObject.boss.posX -= 1024;
                    if (GameObject.boss.posX <= 16896) {
                        GameObject.boss.posX = 16896;
                    }
                } else {
                    GameObject.boss.posX += 1024;
                    if (GameObject.boss.posX >= 40448) {
                        GameObject.boss.posX = 40448;
                    }

                    this.flipped = true;
                }

                if (GameObject.boss.posX != 40448 && GameObject.boss.posX != 16896) {
                    break;
                }
                this.nextPattern();
                return;
            case 5:
                this.checkSequenceEnd();
                if (this.atSequenceEnd) {
                    int spawnX;
                    boolean flag;
                    // Summons spawn on the side away from the player, at pixel y 207 (52992).
                    // Action 3 spawns type 12 and action 4 type 14, with type 14's speed reversed
                    // on the left side.
                    if (player.posX <= 28672) {
                        spawnX = 40448;
                        flag = false;
                    } else {
                        spawnX = 16896;
                        flag = true;
                    }

                    if (attackActions[patternSet][patternIndex] == 3) {
                        create(12, 0, spawnX, 52992, flag);
                    } else if (attackActions[patternSet][patternIndex] == 4) {
                        GameObject lb = create(14, 0, spawnX, 52992, flag);
                        if (flag) {
                            lb.velX = -lb.velX;
                        }
                    }

                    this.nextPattern();
                    return;
                }
                break;
            case 6:
                // On the first charge tick, speed is set so the boss covers the distance in 20
                // ticks. Action 2 targets the side away from the player, and other actions target
                // the centre, pixel 112. For example, from 16896 to 40448 gives 23552 / 20 = 1177
                // per tick.
                if (chargeTimer == 20) {
                    int distance;
                    if (attackActions[patternSet][patternIndex] == 2) {
                        if (player.posX <= 28672) {
                            distance = 40448 - GameObject.boss.posX;
                        } else {
                            distance = 16896 - GameObject.boss.posX;
                        }
                    } else {
                        distance = 28672 - GameObject.boss.posX;
                    }

                    GameObject.boss.velX = distance / 20;
                }

                // During the charge the boss also sinks 4 pixels per tick for action 2, or rises
                // 880 units otherwise. The charge ends at a kind 10 cell or after 20 ticks.
                if (attackActions[patternSet][patternIndex] == 2) {
                    this.posY += 1024;
                } else {
                    this.posY -= 880;
                }

                this.posX += this.velX;
                this.posY += this.velY;
                if (collisionAt(this.posX >> 11, this.posY >> 11) == 10) {
                    this.nextPattern();
                }

                --chargeTimer;
                if (chargeTimer == 0) {
                    this.nextPattern();
                    return;
                }
                break;
            case 7:
                this.checkSequenceEnd();
                if (this.atSequenceEnd) {
                    // At the end of sequence 7, a type 16 object in sequence 8 is dropped from
                    // boss height above the player's x, and updateMover makes it fall.
                    create(16, 8, player.posX, GameObject.boss.posY, false);
                    this.nextPattern();
                    return;
                }
                break;
            case 10:
                if (this.posX < 39680) {
                    this.flipped = true;
                }

                if (this.posX > 16896) {
                    this.flipped = false;
                }

                this.checkSequenceEnd();
                if (this.atSequenceEnd) {
                    // A hit at high health jumps forward to entry 8; a hit in entries 4..17 at low
                    // health restarts at 0. Reaching exactly health 3 resets the cycle.
                    if (this.health > 3) {
                        if (GameObject.patternIndex < 8) {
                            this.advancePattern(8);
                        }
                    } else if (GameObject.patternIndex >= 4 && GameObject.patternIndex <= 17) {
                        this.advancePattern(0);
                    }

                    if (this.health == 3) {
                        GameObject.patternIndex = -1;
                        this.advancePattern(0);
                        return;
                    }
                }
                break;
            case 11:
                this.checkSequenceEnd();
                if (this.atSequenceEnd) {
                    // At the end of defeat sequence 11, the boss plays sound 1, hands the level
                    // end to player.triggerSpecial, and frees itself.
                    Game.playSound(1);
                    player.triggerSpecial();
                    this.release(false);
                    return;
                }
                break;
            default:
                break;
        }

    }

    private void nextPattern() {
        this.advancePattern(-2);
    }

    // -2 steps to the next pattern entry, any other value jumps straight to it
    private void advancePattern(int newIndex) {
        // For example, stepping past the last entry of set 0 wraps to entry 0 and loads its delay
        // -2, which means no wait.
        if (newIndex == -2) {
            ++GameObject.patternIndex;
            if (GameObject.patternIndex >= attackSequences[GameObject.patternSet].length) {
                GameObject.patternIndex = 0;
            }

            waitTicks = attackDelays[patternSet][GameObject.patternIndex];
        } else {
            GameObject.patternIndex = newIndex;
            waitTicks = 0;
        }

        // An entry whose sequence is 6 arms the 20-tick charge, so updateBoss computes the charge
        // speed on the next tick.
        if (attackSequences[patternSet][GameObject.patternIndex] == 6) {
            chargeTimer = 20;
        }

        this.startSequence(attackSequences[patternSet][GameObject.patternIndex]);
    }
}
