/*
 * Models the game's actors in one class keyed by a type number: level objects read from packed
 * actor records, three heroes, enemies, shots, effects, pickups, doors and stage triggers. update
 * runs the per-tick logic for each type. The controlled hero reads real keys, while allies and
 * enemies fill virtual key bits that the same kind of mode switch reads; checkHits,
 * handleCollisions and clampToMap then apply damage and movement. draw renders the actor and
 * advances its animation frames, which sets the animDone flag many mode changes wait on. Static
 * fields share the lead heroes, the enemy attack budget, freeze, combo and cutscene state, and
 * scratch boxes. Positions and motion use 8 fractional bits.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * An instance is free while slot is -1. init refuses an instance whose slot is already set, and
 * release puts slot back to -1, so the same object can serve one actor after another.
 */
public final class Actor {
    /**
     * Lead hero references by hero index, as becomeLeader and becomeAlly assign them: leadA holds
     * type 16 (index 0), leadB type 13 (index 1) and leadC type 14 (index 2). controlledHero picks
     * which one reads the keys; the others run ally AI. A lead is set to null when it is removed
     * after its death sequence or when GameDisplay reports it down.
     */
    static Actor leadA;
    static Actor leadB;
    static Actor leadC;
    /**
     * Combat numbers. Allies reload theirs from the shared GameDisplay.heroStats entry on each
     * ally update. Spawned shots and effects copy their owner's reference, so their damage uses
     * the owner's attack values.
     */
    PlayerStats stats;
    private int stepCounter = 50;
    /**
     * Index of this actor in GameDisplay.actors, or -1 while free. hitMask bits, ownerSlot,
     * targetSlot, linkedSlot and bossBarSlot all name actors by this index.
     */
    int slot;
    /**
     * Record index in the packed level actor data, or -1 for a record-less actor. remove(true),
     * type 17 setup and script removal set bit 0x400 in actorStates for this record, and getBox
     * kind 2 reads the record's stored box at dataIndex * 4.
     */
    int dataIndex;
    private int spareCounter;
    Sprite sprite;
    /**
     * Current animation number within sprite. setAnim ignores a repeat of the same number unless
     * forced, so walking code passes animDone as the force argument to restart a walk cycle only
     * after the previous one finished.
     */
    int anim;
    /**
     * Last melee anim that finished. meleeAttack and basicAttack use lastAnim + 1 as the next hit
     * while chainActive is true.
     */
    private int lastAnim;
    /**
     * True for 5 updates after a melee anim other than 38 finishes; chainTimer counts those
     * updates. A melee press inside that window continues the chain from lastAnim instead of
     * restarting at anim 34.
     */
    private boolean chainActive;
    private int chainTimer;
    /**
     * Two-byte values read from the level record. Doors (type 20) read params[5] as a door index;
     * stage triggers (type 43) read params[0] as the kill quota and params[1] to params[4] as
     * record indices to mark.
     */
    short[] params;
    /**
     * flipX mirrors the sprite draw, the kind 1 and other non-body boxes, and the X motion that
     * loadMotion loads; flipY mirrors the same boxes vertically.
     */
    boolean flipY;
    boolean flipX;
    /**
     * State machine index. setMode also replaces flags from modeFlags. Modes 0–4 are idle and
     * walking (1 faces flipped, 2 unflipped, 3 uses the loaded vertical motion, 4 the negated
     * one), 5 melee, 8 and 9 hit reactions, 10–15, 16–20 and 22–27 the three skills, 28 the death
     * sequence, 32 a short pause, 36 and 37 knockdown and freeze, 39 revival, 40 waiting for the
     * enemy attack budget, and 33–45 enemy attacks.
     */
    int mode;
    /**
     * Position in fixed point with 8 fractional bits: xPos >> 8 is the pixel, and code adds n << 8
     * to move n pixels, so 2560 is 10 px and 7680 is 30 px. The tile scans treat the band from
     * yPos - 20 px down to yPos as the actor's footprint.
     */
    int xPos;
    int yPos;
    /**
     * Motion values filled by loadMotion from the sprite's motion table. Shots and effects add
     * speed to position and accel to speed on each update. Walking actors instead move by accelX
     * and accelY once per tick through applyMotion in resolveTileCollision.
     */
    private int accelX;
    private int accelY;
    private int speedX;
    private int speedY;
    /**
     * Copy of accelX and accelY taken by saveMotion. The snap routines shrink accelX or accelY as
     * a step counter, and restoreMotion puts the original values back.
     */
    private int savedAccelX;
    private int savedAccelY;
    /**
     * Draw order key. Level records store negative depths as 340 + |depth|. spawn starts at 11,
     * and initType or the caller then overrides it; burst shots, for example, take the owner's
     * depth plus their pixel y offset.
     */
    int depth;
    /**
     * Selects behaviour in update, initType and draw; -1 for an instance set up without a record.
     */
    int type;
    int auxCounter;
    private int auxValue;
    /**
     * Byte staging for one four-value box copied out of sprite.boxes, shared by all instances.
     */
    private static byte[] tempBox = new byte[4];
    /**
     * frameIndex is the position in the current anim's frame list, frame the sprite frame it
     * names, frameDuration how many ticks it lasts and frameTick how many it has shown. loadFrame
     * fills frame and frameDuration.
     */
    private int frameTick;
    private int frameDuration;
    private int frame;
    private int frameIndex;
    /**
     * Set by advanceFrame when the frame list runs out and cleared by setAnim. The animation keeps
     * looping afterwards, so a test of animDone stays true until a new anim is set. A few skill
     * branches set it by hand to move on at the next update.
     */
    boolean animDone;
    private int auxState;
    private byte drawCounter = 0;
    /**
     * Slot of an actor that draw moves to this actor's position when this actor is a boss; -1 from
     * initType.
     */
    private int linkedSlot;
    /**
     * Pixel y for a dying hero's shadow, captured the first time mode 28 is drawn while it is 0
     * and reused for the falling anims. onHit sets it back to 0 before starting the game over
     * cutscene.
     */
    private static int shadowY = 0;
    /**
     * Row of GameDisplay.scripts[scriptId] this actor plays, and scriptStep is the current 9-byte
     * step within it.
     */
    int scriptIndex;
    int scriptStep = 0;
    int spareValue;
    /**
     * Set when a script step fires an event. While it is set, updateScript returns at once for
     * every scripted actor, and allies are not removed for being down.
     */
    static boolean scriptTriggered = false;
    /**
     * Scratch boxes shared by all actors. getBox writes into the array passed and returns it, so a
     * value read from one of these lasts only until the next call that fills the same array,
     * including nested calls such as getBodyBox or the recursive collideWithActors.
     */
    static short[] box = new short[4];
    static short[] box2 = new short[4];
    private static short[] bodyBox = new short[4];
    private static short[] boxA = new short[4];
    private static short[] boxB = new short[4];
    private int animTicks;
    /**
     * Side used by the hit rules: 0 for heroes and their shots, 1 for enemies, -1 for neutral
     * actors. isOpponent pairs team 0 with team 1, and onHit ignores team 1 attacks on enemies and
     * team 0 attacks on heroes.
     */
    byte team = -1;
    /**
     * True for shots created by spawnProjectile or marked by their spawner. It routes hero-typed
     * shots to updateProjectileHero, skips their shadow and boss bar, makes applyDamage use ranged
     * stats, and makes onHit hit each victim once.
     */
    private boolean projectile = false;
    /**
     * While true, applyDamage leaves hp unchanged; hit effects and reactions still run.
     */
    private boolean invincible = false;
    /**
     * Index of the hero the player steers: 0 is type 16 (leadA), 1 is type 13 (leadB), 2 is type
     * 14 (leadC).
     */
    static byte controlledHero = 0;
    // Flags applied when entering each mode
    private static int[] modeFlags = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            2, 2, 2, 2, 2, 2, 34, 34, 34, 34,
            34, 34, 34, 34, 34, 34, 34, 34, 2, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0};
    /**
     * Bit set that setMode replaces from modeFlags: modes 10–15 and 28 get 2, and modes 16–27 get
     * 2 | 32. Bit 2 makes checkHits skip the actor as a victim. Bit 32 stops its own attack box
     * from hitting until clearAttackFlag removes it. Bit 1 blocks hits on it and its collision
     * movement. Bit 8 marks enemy shots, removed after hitting a hero. Bit 16 marks hero-side
     * shots, which use ranged stats.
     */
    private int flags;
    /**
     * Set on each update of a type 7 enemy in its freeze attack (mode 45) and cleared when an ice
     * actor (type 31) ends. While it is set, a hero whose frozenHeroes entry is 1 skips input or
     * ally logic.
     */
    private static boolean freezeActive = false;
    /**
     * Horizontal spacing for type 16's skill one shots: it grows by 15 px per shot within one anim
     * and goes back to 0 when the anim advances.
     */
    private static int shotOffset = 0;
    private static int shotCount = 0;
    /**
     * Pixel (x, y) offsets for burst shots. The code reads only row 1: fireBurst steps through its
     * eight entries by burstIndex, and the melee burst after anim 37 uses entries 0 to 4.
     */
    private static byte[][][] burstOffsets = {
            {{-20, -60}, {-42, -50}, {42, -50}, {0, -42}, {20, -60}, {-42, -50}, {42, -50}, {0, -42}},
            {{-40, -70}, {-62, -50}, {62, -50}, {20, -42}, {40, -60}, {-62, -50}, {62, -50}, {20, -42}},
            {{-60, -80}, {-82, -50}, {82, -50}, {40, -42}, {60, -60}, {-82, -50}, {82, -50}, {40, -42}}};
    /**
     * Entry of burstOffsets[1] for the next fireBurst. Callers increment it before firing,
     * fireBurst wraps it to 0 past 7, and the skill resets it when it ends.
     */
    private static int burstIndex = 0;
    /**
     * Four (x, y) pixel offsets for the type 8 ring attack; the x offset changes sign when the
     * enemy faces flipped.
     */
    private static byte[][][] ringOffsets = {{{0, 52}, {-72, 0}, {72, 0}, {0, -72}}};
    /**
     * Set by clampToMap when the box was pushed back inside the map. Update paths clear it just
     * before their movement steps, so AI code early in the next update reads the result of the
     * previous update's clamp.
     */
    private boolean hitWall;
    /**
     * Scratch value for onHit: true when the struck enemy is a boss and fewer than 5 enemy attacks
     * have started, read later in the same call.
     */
    private boolean counterReady = false;
    /**
     * Attack budget shared by all enemies. Each started attack adds one. At aiAttackLimit enemies
     * wait in mode 40 while aiTimer counts up, and once aiTimer passes aiCooldown - 300 the count
     * and the timer reset. With aiCooldown 360, the reset comes when aiTimer reaches 61.
     */
    private static byte aiAttackCount = 0;
    static byte aiAttackLimit;
    static int aiCooldown;
    /**
     * One entry per hero index (0 type 16, 1 type 13, 2 type 14): 1 while that hero is frozen, -1
     * otherwise.
     */
    private static int[] frozenHeroes = new int[3];
    /**
     * Attack variants chosen in startEnemyAttack and read while the attack anim plays.
     * burstVariant 0 lets type 8 fire its ring, jumpVariant picks type 4's near or far shot, and
     * shootVariant 1 lets type 3 fire.
     */
    private static int burstVariant = 0;
    private static int jumpVariant = 0;
    private static int shootVariant = 0;
    /**
     * Extra horizontal reach in pixels. The enemy AI adds it to the target's foot width, allies
     * attack once the target is within it, and basicAttack for type 14 treats 90 as a request for
     * skill one.
     */
    private short attackRange;
    /**
     * AI state flags. retreating makes the actor back away after an attack choice. evading makes
     * it step aside, for one update, after hitting a wall. stuckCounter counts updates spent
     * backing off, and 10 of them force an attack; after a hit reaction, 5 or more turn the
     * reaction into a counterattack.
     */
    private boolean retreating = false;
    private boolean evading = false;
    private boolean hasTarget = false;
    private short stuckCounter = 0;
    /**
     * -1 while idle. Once the budget is used it counts up on every enemy update, so with several
     * enemies on screen it climbs several steps per tick.
     */
    private static int aiTimer = -1;
    /**
     * Actor index this AI is chasing, or -1. It is cleared when the target dies, leaves range, or
     * is removed through clearTargetsOn or clearTargeting.
     */
    private int targetSlot = -1;
    /**
     * Virtual keys for AI actors. The chase code writes them through pressAction and pressMove
     * after releaseKeys empties them, and the mode switch reads them back with actionPressed and
     * movePressed.
     */
    private int actionKeys;
    private int moveKeys;
    /**
     * Tile column (horizontal scan) or row (vertical scan) at the leading edge found by the last
     * scan. The snap routines index tileGrid by distance from it.
     */
    private static int edgeCell;
    /**
     * Result of the last tile scan: one line per tile row or column the footprint crosses and five
     * cells outward from edgeCell. A cell holds -1 when free, 15 when off the map, and the tile's
     * attribute from tileAttributes[2] otherwise.
     */
    private static byte[][] tileGrid;
    /**
     * Slot of the actor that spawned this one. checkHits skips pairs where either actor owns the
     * other, so shots do not hit their owner.
     */
    private int ownerSlot = -1;
    /**
     * Set by checkFlash when a hero reaches a listed frame; drawFlash draws one flash and clears
     * it.
     */
    static boolean flashScreen = false;
    /**
     * comboCount counts checkHits calls that landed for the controlled hero. comboTimeout counts
     * hero updates since the last landed call and clears the count once it reaches 20.
     */
    static short comboCount = 0;
    private static short comboTimeout = 0;
    /**
     * Victims this shot has already struck, one bit per slot.
     */
    private int hitMask = 0;
    /**
     * Slot of the boss whose hp bar draw shows. It is set when a boss survives a hit and is -1
     * after resetAi.
     */
    private static int bossBarSlot;
    /**
     * Updates a hero stays unhittable after a hit: onHit sets 10, hero updates count it down to 0,
     * and checkHits skips victims while it is above 0.
     */
    private byte hitCooldown = 0;
    /**
     * Set on a door or pickup the controlled lead overlaps. When leadA stops overlapping a door,
     * the door's spawned actor is freed and the flag cleared.
     */
    private boolean touching = false;
    /**
     * Result of the latest applyDamage critical roll, read right after by onHit to pick the hit
     * effect.
     */
    private static boolean criticalHit;
    /**
     * Step durations in ticks for the game over cutscene. cutsceneStep and cutsceneTick track
     * progress and cutsceneActive runs it; while a step is within its duration, cutscenePaused
     * halts updates and frame advances.
     */
    private static byte[] cutsceneDurations = new byte[30];
    private static byte cutsceneStep = 0;
    private static byte cutsceneTick = 0;
    static boolean cutsceneActive = false;
    /**
     * Set when hp reaches 0 through checkDead or a killing hit on a hero; a hero revival clears
     * it.
     */
    boolean dead = false;
    /**
     * Set when an ally type 16 finishes its death anims. Allies of hero index 1 then stop
     * following leadA.
     */
    static boolean leadADefeated = false;
    /**
     * Set after the last cutscene step. Dying heroes then wait for confirm and switch to game
     * over, and outside chapter 0 update stops for every actor except leadA.
     */
    static boolean cutsceneFinished = false;
    /**
     * Item definition carried by a pickup (type 35) actor; collideWithActors hands it to
     * GameDisplay.pickUp.
     */
    private ItemDef item;
    /**
     * Stage trigger counters. enemyQuota comes from a type 43 trigger's params[0]. enemiesKilled
     * counts enemies killed by team 0 and type 4 enemies removed after a clear; a trigger advances
     * the stage once the count reaches the quota.
     */
    private static short enemyQuota = 0;
    private static short enemiesKilled = 0;
    static int sharedValue = 0;
    private static boolean critMarkerShown = false;
    private static int freezeCount = 0;

    /**
     * New instances start free.
     */
    public Actor() {
        slot = -1;
    }

    /**
     * Claims this instance for level record dataIndex and returns false if slot is already set.
     * The record at actorDataOffsets[dataIndex] is read as 2 skipped bytes, type, anim, 4
     * attribute bytes (bit 1 flipX, bit 2 flipY), depth, a param byte count, x and y (2 bytes
     * each, pixels), 8 skipped bytes, then the params as 2-byte values.
     */
    final boolean init(int slot, int dataIndex) {
        if (this.slot >= 0) {
            return false;
        }
        this.dataIndex = dataIndex;
        reset();
        if (dataIndex >= 0) {
            byte[] data = GameDisplay.actorData;
            int offset = GameDisplay.actorDataOffsets[dataIndex];
            offset += 2;
            type = data[offset++];
            anim = data[offset++];
            int attributes = GameDisplay.readInt(data, offset, 4);
            offset += 4;
            flipX = (attributes & 1) != 0;
            flipY = (attributes & 2) != 0;
            depth = data[offset++];
            // Negative depths map above 340, so -5 becomes 345; these share the range that hit
            // effects (340) and type 19 (341) use.
            if (depth < 0) {
                depth = Math.abs(depth) + 340;
            }
            // The stored count is in bytes, and halving gives the number of two-byte params, so 6
            // means three params.
            int paramCount = data[offset++] >> 1;
            params = new short[paramCount];
            // Pixel coordinates become fixed point here, so x 120 becomes 30720.
            xPos = GameDisplay.readInt(data, offset, 2) << 8;
            offset += 2;
            yPos = GameDisplay.readInt(data, offset, 2) << 8;
            offset += 2;
            offset += 8;
            if (paramCount > 0) {
                for (int i = 0; i < paramCount; i++) {
                    params[i] = (short) GameDisplay.readInt(data, offset, 2);
                    offset += 2;
                }
            }
            sprite = GameDisplay.sprites[type];
            // Forced, so the first frame and the motion load even when anim already holds this
            // number.
            setAnim(anim, true);
        } else {
            type = -1;
        }
        // Setting slot marks the instance in use; a record-less instance gets type -1 and no
        // sprite.
        this.slot = slot;
        return true;
    }

    /**
     * Frees the instance for reuse by clearing facing and sprite and setting slot to -1. Returns
     * false if it was already free. Type, mode and flags are left for the next init or spawn to
     * overwrite.
     */
    final boolean release() {
        flipX = false;
        flipY = false;
        if (sprite != null) {
            sprite = null;
        }
        if (slot < 0) {
            return false;
        }
        slot = -1;
        return true;
    }

    /**
     * Creates a runtime actor at fixed-point x, y with depth 11. projectile is false here, so hero
     * and enemy types get their full setup in initType.
     */
    static Actor spawn(int type, int anim, int x, int y, boolean flipX) {
        Actor actor = GameDisplay.obtainActor(-1, true);
        actor.xPos = x;
        actor.yPos = y;
        actor.type = type;
        actor.sprite = GameDisplay.sprites[type];
        actor.projectile = false;
        actor.flipX = flipX;
        actor.depth = 11;
        actor.targetSlot = -1;
        if (anim != -1) {
            actor.setAnim(anim, true);
        }
        // initType runs last and, outside preview mode, resets team, ownerSlot, targetSlot and
        // flags, so callers set those on the returned actor.
        actor.initType();
        return actor;
    }

    /**
     * Like spawn, but marks the actor a projectile before initType, so hero and enemy types take
     * their projectile setup and update paths. The last parameter is not read.
     */
    private static Actor spawnProjectile(int type, int anim, int x, int y, boolean flipX, boolean unused) {
        Actor actor = GameDisplay.obtainActor(-1, true);
        actor.xPos = x;
        actor.yPos = y;
        actor.projectile = true;
        actor.type = type;
        actor.sprite = GameDisplay.sprites[type];
        actor.flipX = flipX;
        actor.depth = 11;
        actor.targetSlot = -1;
        if (anim != -1) {
            actor.setAnim(anim, true);
        }
        actor.initType();
        return actor;
    }

    /**
     * Frees this actor's slot. With markDone, bit 0x400 is also set in the actor's record state;
     * record-less actors (dataIndex -1) skip that step.
     */
    private void remove(boolean markDone) {
        GameDisplay.freeActor(slot);
        if (markDone && dataIndex >= 0) {
            GameDisplay.actorStates[dataIndex] |= 0x400;
        }
    }

    /**
     * Clears motion, counters, params, sprite and the projectile mark before init reads a record;
     * depth stays -1 until the record supplies one.
     */
    final boolean reset() {
        accelX = 0;
        accelY = 0;
        speedX = 0;
        speedY = 0;
        depth = -1;
        auxState = 0;
        spareCounter = 0;
        auxCounter = 0;
        auxValue = 0;
        stepCounter = 50;
        params = null;
        sprite = null;
        projectile = false;
        return true;
    }

    /**
     * Returns a box as left, top, right, bottom in world pixels. sprite.boxes holds 12 bytes per
     * sprite frame: kind 0 at +0, the box checkHits hits and clampToMap keeps inside the map; kind
     * 1 at +4, the attacking box, which callers treat as absent when left equals right; any other
     * kind except 2 at +8. Kind 2 copies the level record's stored box from
     * GameDisplay.actorBoxes.
     */
    final short[] getBox(int kind, short[] out) {
        int frameOffset = frame * 12;
        try {
            if (kind != 2) {
                if (kind == 0) {
                    if (sprite != null) {
                        System.arraycopy(sprite.boxes, frameOffset, tempBox, 0, 4);
                    }
                } else if (kind == 1) {
                    if (sprite != null) {
                        System.arraycopy(sprite.boxes, frameOffset + 4, tempBox, 0, 4);
                    }
                } else if (sprite != null) {
                    System.arraycopy(sprite.boxes, frameOffset + 8, tempBox, 0, 4);
                }
                out[0] = tempBox[0];
                out[1] = tempBox[1];
                out[2] = tempBox[2];
                out[3] = tempBox[3];
                // Only non-body kinds are mirrored, so turning around does not move the kind 0
                // box. An attack box of left 5 and right 30 becomes left -30 and right -5 when
                // facing is flipped.
                if (flipX && kind != 0) {
                    short s = out[0];
                    out[0] = (short) -out[2];
                    out[2] = (short) -s;
                }
                if (flipY && kind != 0) {
                    short s = out[1];
                    out[1] = (short) -out[3];
                    out[3] = (short) -s;
                }
                // Box values are relative to the actor's pixel position, which is added here.
                MathUtil.offset(out, xPos >> 8, yPos >> 8);
            } else {
                System.arraycopy(GameDisplay.actorBoxes, dataIndex << 2, out, 0, 4);
            }
        } catch (Exception e) {}
        return out;
    }

    /**
     * Foot box: the kind 0 box cut down to its bottom 20 pixels, so top 100 and bottom 140 become
     * top 120 and bottom 140. AI distance checks and actor collisions use it, which makes every
     * reach height derived from it 20 px. The kind argument is not read.
     */
    private short[] getBodyBox(int kind, short[] out) {
        getBox(0, bodyBox);
        bodyBox[1] = (short) (bodyBox[3] - 20);
        System.arraycopy(bodyBox, 0, out, 0, out.length);
        return out;
    }

    static short defaultValue() {
        return 0;
    }

    /**
     * Restarts the anim at frame 0 and reloads motion from its motion entry, so calling it
     * overwrites speed and accel. Setting facing first gives mirrored motion; when the anim is
     * unchanged and not forced, nothing reloads, which is why callers add loadMotion after a
     * facing change.
     */
    private void setAnim(int anim, boolean force) {
        if (anim == -1) {
            System.out.println("Unnnnnnnnnnnnnndefinedddddddddddddd");
        }
        if (anim == this.anim && !force) {
            return;
        }
        animDone = false;
        this.anim = anim;
        frameIndex = 0;
        frameTick = 0;
        loadFrame();
        loadMotion();
        animTicks = 0;
    }

    /**
     * Each motion entry has four values: accelX, accelY, speedX and speedY. X values change sign
     * when facing is flipped, Y values are taken as stored, and invertVertical negates them for
     * mode 4.
     */
    private void loadMotion() {
        byte motion = sprite.motionIndex[anim];
        speedY = 0;
        accelY = 0;
        accelY = sprite.motions[(motion << 2) + 1];
        speedY = sprite.motions[(motion << 2) + 3];
        accelX = 0;
        speedX = 0;
        accelX = sprite.motions[motion << 2];
        if (flipX) {
            accelX = -accelX;
        }
        speedX = sprite.motions[(motion << 2) + 2];
        if (flipX) {
            speedX = -speedX;
        }
    }

    /**
     * Changes only the flag; motion keeps its old sign until loadMotion or setAnim runs, so
     * callers follow it with one of those.
     */
    private void setFlipX(boolean flipX) {
        if (this.flipX == flipX) {
            return;
        }
        this.flipX = flipX;
    }

    /**
     * Turns the loaded vertical motion around; mode 4 and downward steering use it after
     * loadMotion.
     */
    private void invertVertical() {
        accelY = -accelY;
        speedY = -speedY;
    }

    /**
     * Called from draw. frameTick counts up to frameDuration, then the next frame loads. Past the
     * last frame, frameIndex becomes -1 and animDone is set without resetting frameTick, so the
     * next call wraps to frame 0 and the anim loops while animDone stays true. Example: two frames
     * lasting 2 and 3 ticks set animDone on the fifth call.
     */
    private int advanceFrame() {
        if (frameTick >= 0) {
            frameTick++;
        }
        if (frameTick < frameDuration) {
            return frame;
        }
        frameIndex++;
        try {
            if (frameIndex >= sprite.frameCounts[anim]) {
                frameIndex = -1;
                animDone = true;
                return 0;
            }
        } catch (Exception e) {}
        frameTick = 0;
        loadFrame();
        return frame;
    }

    /**
     * Each frame entry is two bytes: the upper 11 bits name the sprite frame and the lower 5 bits
     * give its duration, 0 to 31 ticks. Bytes 0x01 and 0x43 give 0x143, which is 323: frame 10,
     * duration 3.
     */
    private void loadFrame() {
        int packed = (sprite.frames[anim][frameIndex << 1] << 8) + (sprite.frames[anim][(frameIndex << 1) + 1] & 0xff);
        frame = packed >> 5;
        frameDuration = packed & 0x1f;
    }

    /**
     * Draws shadow, sprite and boss bar, then advances the animation frame. Because the frame
     * advance is here, animDone and every anim-driven mode change in update depend on draw. The
     * advance is skipped in game states 9 and 10, with a menu open, during a cutscene pause, while
     * paused, after the cutscene ends, and for non-scripted actors while a script runs.
     */
    final void draw(Graphics graphics) {
        try {
            // Stage triggers (type 43) are not drawn and do not advance frames.
            if (type == 43) {
                return;
            }
            if ((GameDisplay.isHeroType(type) || GameDisplay.isMonster(this)) && !projectile) {
                getBox(0, box);
                // The shadow is centred under the kind 0 box and lowered by half its own height
                // below the box bottom, in screen x.
                int shadowX = box[0] + (box[2] - box[0] >> 1) - GameDisplay.cameraX;
                int shadowTop;
                if (type != 16 && type != 13 && type != 14) {
                    shadowTop = box[3] - (GameDisplay.shadowHeight >> 1);
                } else {
                    // For the three hero types in death anims 12, 14, 15 and 16, the shadow stays
                    // at shadowY, captured the first time mode 28 draws, so it keeps its ground
                    // height while those anims play.
                    if (mode == 28 && shadowY == 0) {
                        shadowY = box[3] - (GameDisplay.shadowHeight >> 1);
                    }
                    if (anim == 14) {
                        shadowTop = shadowY;
                    } else if (anim == 15) {
                        shadowTop = shadowY;
                    } else if (anim == 16) {
                        shadowTop = shadowY;
                    } else if (anim == 12) {
                        shadowTop = shadowY;
                    } else {
                        shadowTop = box[3] - (GameDisplay.shadowHeight >> 1);
                    }
                }
                if (type != 16 || GameDisplay.chapter != 1 || GameDisplay.stage != 2) {
                    // Two draws meet at shadowX: the image placed by its top-right corner (anchor
                    // 24 is Graphics.TOP | Graphics.RIGHT) and a region of the image with
                    // transform 2 placed by its top-left corner (anchor 20 is TOP | LEFT).
                    graphics.drawImage(GameDisplay.shadowImage, shadowX, shadowTop, 24);
                    GameDisplay.drawRegion(GameDisplay.shadowImage, 0, 0, GameDisplay.shadowWidth, GameDisplay.shadowHeight, 2,
                            shadowX, shadowTop, 20);
                }
            }
            // A boss carries its linked actor along to its own position before drawing.
            if (GameDisplay.isMonster(this) && !projectile && stats.isBoss && linkedSlot != -1) {
                GameDisplay.actors[linkedSlot].xPos = xPos;
                GameDisplay.actors[linkedSlot].yPos = yPos;
            }
            // Overlay types and type 27, the critical marker, are drawn without subtracting the
            // camera. Type 17, and type 16 in chapter 1 stage 2, are not drawn.
            if (GameDisplay.isOverlayType(type)) {
                sprite.draw(0, frame, xPos >> 8, yPos >> 8, flipX, flipY);
            } else if (type == 27) {
                sprite.draw(0, frame, xPos >> 8, yPos >> 8, flipX, flipY);
            } else if ((type != 16 || GameDisplay.chapter != 1 || GameDisplay.stage != 2) && type != 17) {
                sprite.draw(0, frame, (xPos >> 8) - GameDisplay.cameraX, (yPos >> 8) - GameDisplay.cameraY, flipX, flipY);
            }
            drawCounter--;
            // Restores a full 240-pixel-wide clip before the boss bar.
            graphics.setClip(0, 0, 240, Screen.height);
            getBox(0, box);
            if (GameDisplay.isMonster(this) && !projectile && stats.isBoss && bossBarSlot == slot) {
                int barX = 120 - (stats.barWidth >> 1);
                // Fill is scaled by a million to keep integer precision. Width 220, maxHp 3000 and
                // hp 1500 give 220000000 / 3000 = 73333, times 1500 = 109999500, divided by
                // 1000000 = 109 pixels.
                int fill = stats.barWidth * 1000000 / stats.maxHp * stats.hp;
                GameDisplay.drawBar(graphics, barX, 20, stats.barWidth, (byte) 2);
                GameDisplay.drawBar(graphics, barX, 20, fill / 1000000, (byte) 3);
            }
            if (GameDisplay.gameState == 9 || GameDisplay.gameState == 10) {
                return;
            }
            drawCounter = 0;
            if (Mission.isMenuOpen() || cutscenePaused() || GameDisplay.paused || cutsceneFinished) {
                return;
            }
            // While a script runs, only the scripted actor animates; the others hold their current
            // frame.
            if (GameDisplay.isScripted()) {
                if (GameDisplay.isScriptedActor(this)) {
                    advanceFrame();
                    return;
                }
                return;
            }
            advanceFrame();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Plays back a keyframe track. Each step is 9 bytes: frame, anim, event (short), x and y (shorts,
     * in pixels) and flags (1 flips the actor, 4 removes it).
     */
    final void updateScript() {
        if (scriptTriggered) {
            return;
        }
        byte[] script = GameDisplay.scripts[GameDisplay.scriptId][scriptIndex];
        int stepCount = script.length / 9;
        int offset;
        while (true) {
            offset = scriptStep * 9;
            byte stepFlags = script[offset + 8];
            // A step fires when the script frame equals the step's frame and scriptTick is a
            // multiple of 3. Three ticks make one script frame, the same scale the interpolation
            // below uses.
            if (GameDisplay.scriptFrame == (script[offset] & 0xff)) {
                if (GameDisplay.scriptTick % 3 == 0) {
                    // Flag 4 removes the actor and marks its record with bit 0x400.
                    if ((stepFlags & 4) != 0) {
                        GameDisplay.freeActor(slot);
                        GameDisplay.actorStates[dataIndex] |= 0x400;
                        return;
                    }
                    int nextAnim = script[offset + 1] & 0xff;
                    flipX = (stepFlags & 1) == 1;
                    setFlipX(flipX);
                    setAnim(nextAnim, true);
                    short event = GameDisplay.toShort(script[offset + 2], script[offset + 2 + 1]);
                    // Event 31 in chapter 1 stage 2 sets bossFlag and other steps there clear it;
                    // any step in chapter 1 stage 4 starts the stage event once.
                    if (event == 31 && GameDisplay.chapter == 1 && GameDisplay.stage == 2) {
                        GameDisplay.bossFlag = true;
                    } else if (GameDisplay.chapter == 1 && GameDisplay.stage == 4) {
                        if (!GameDisplay.stageEventDone) {
                            GameDisplay.startStageEvent();
                            GameDisplay.stageEventDone = true;
                        }
                    } else if (GameDisplay.chapter == 1 && GameDisplay.stage == 2) {
                        GameDisplay.bossFlag = false;
                    }
                    // A non-negative event goes to runScriptEvent and stops script playback while
                    // scriptTriggered stays set.
                    if (event >= 0) {
                        scriptTriggered = true;
                        GameDisplay.runScriptEvent(event);
                        return;
                    }
                }
                break;
            }
            // Searching stops when the frame is past the last step or lies strictly between this
            // step and the next. Otherwise scriptStep moves back or forward one step at a time
            // until it brackets scriptFrame, and it is held at 0 if the frame is before the first
            // step.
            if (GameDisplay.scriptFrame > (script[script.length - 9] & 0xff)
                    || GameDisplay.scriptFrame > (script[offset] & 0xff) && GameDisplay.scriptFrame < (script[offset + 9] & 0xff)) {
                break;
            }
            if (GameDisplay.scriptFrame < (script[offset] & 0xff)) {
                scriptStep--;
                if (scriptStep < 0) {
                    scriptStep = 0;
                    return;
                }
                continue;
            }
            if (GameDisplay.scriptFrame >= (script[offset + 9] & 0xff)) {
                scriptStep++;
            }
        }
        // Linear interpolation toward the next step over span ticks. A step at frame 2 with x 100,
        // followed by frame 6 with x 180, gives span 12; at scriptTick 9, elapsed is 3 and x is
        // 100 + 80 * 3 / 12 = 120.
        if (scriptStep < stepCount - 1) {
            short startX = GameDisplay.toShort(script[offset + 4], script[offset + 4 + 1]);
            short startY = GameDisplay.toShort(script[offset + 6], script[offset + 6 + 1]);
            short endX = GameDisplay.toShort(script[offset + 4 + 9], script[offset + 4 + 9 + 1]);
            short endY = GameDisplay.toShort(script[offset + 6 + 9], script[offset + 6 + 9 + 1]);
            int span = ((script[offset + 9] & 0xff) - (script[offset] & 0xff)) * 3;
            int elapsed = GameDisplay.scriptTick - (script[offset] & 0xff) * 3;
            // Script coordinates are pixels; the shift applies to the whole sum and turns it into
            // fixed point.
            xPos = startX + (endX - startX) * elapsed / span << 8;
            yPos = startY + (endY - startY) * elapsed / span << 8;
        }
    }

    /**
     * Per-tick logic, dispatched by type. Hero and enemy paths end with checkHits,
     * handleCollisions and clampToMap; shots and effects move themselves.
     */
    final void update() {
        if (slot == -1) {
            return;
        }
        animTicks++;
        stepCounter++;
        // Normal play needs the cutscene not finished (leadA is exempt), no preview mode, no open
        // menu and no cutscene pause. Otherwise update stops, except in chapter 0, where it goes
        // on.
        checkInput: {
            if ((!cutsceneFinished || this == leadA) && !GameDisplay.previewMode) {
                drawCounter = 0;
                if (!Mission.isMenuOpen() && !cutscenePaused()) {
                    break checkInput;
                }
            }
            if (GameDisplay.chapter != 0) {
                return;
            }
        }
        typeSwitch: switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                {
                    // Enemy types 0–9 run updateEnemy. Types 0 and 1 marked as projectiles, such
                    // as type 0's shot from mode 44, instead hit, leave once outside viewBounds,
                    // and fly by speed and accel.
                    if (!projectile) {
                        updateEnemy();
                        break;
                    }
                    switch (type) {
                        case 0:
                        case 1:
                            {
                                checkHits();
                                if (!MathUtil.intersects(GameDisplay.viewBounds, getBox(0, box))) {
                                    remove(false);
                                }
                                xPos += speedX;
                                yPos += speedY;
                                speedX += accelX;
                                speedY += accelY;
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                }
            case 13:
                // Type 13 while it is the controlled hero reads real keys; shots of this type take
                // updateProjectileHero.
                if (controlledHero == 1) {
                    if (!projectile) {
                        if (controlledHero == 1) {
                            switch (mode) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                    // A hero frozen by a type 7 attack takes no input until its
                                    // ice (type 31) ends and clears frozenHeroes.
                                    if (freezeActive && frozenHeroes[1] == 1) {
                                        break typeSwitch;
                                    }
                                    if (GameDisplay.keyPressed(1049088)) {
                                        meleeAttack();
                                        break;
                                    }
                                    if (!(GameDisplay.keyPressed(32) | GameDisplay.softKeyPressed(0, GameDisplay.touchState))) {
                                        GameDisplay.pollKeys();
                                        if (!(GameDisplay.keyPressed(128) | GameDisplay.softKeyPressed(1, GameDisplay.touchState))) {
                                            GameDisplay.pollKeys();
                                            if (GameDisplay.keyPressed(2048)) {
                                                skillOne();
                                                break;
                                            }
                                            if (GameDisplay.keyPressed(8192)) {
                                                skillTwo();
                                                break;
                                            }
                                            if (GameDisplay.keyPressed(16)) {
                                                skillThree();
                                                break;
                                            }
                                            // Direction masks are tested in the order 260, 1032,
                                            // 65, 4098, so the first one pressed or held wins. 260
                                            // faces flipped and walks in mode 1, 1032 faces
                                            // unflipped in mode 2, 65 uses the loaded vertical
                                            // motion in mode 3 and 4098 the negated one in mode 4.
                                            // With none of them, and 65536 not pressed, the hero
                                            // returns to idle.
                                            if (!GameDisplay.keyPressed(260) && !GameDisplay.keyHeld(260)) {
                                                GameDisplay.releaseLeft();
                                                GameDisplay.releaseLeft();
                                                if (!GameDisplay.keyPressed(1032) && !GameDisplay.keyHeld(1032)) {
                                                    GameDisplay.releaseRight();
                                                    GameDisplay.releaseRight();
                                                    if (!GameDisplay.keyPressed(65) && !GameDisplay.keyHeld(65)) {
                                                        GameDisplay.releaseUp();
                                                        GameDisplay.releaseUp();
                                                        GameDisplay.releaseUp();
                                                        if (!GameDisplay.keyPressed(4098) && !GameDisplay.keyHeld(4098)) {
                                                            GameDisplay.releaseDown();
                                                            GameDisplay.releaseDown();
                                                            GameDisplay.releaseDown();
                                                            if (!GameDisplay.keyPressed(65536)) {
                                                                GameDisplay.clearKeys(0);
                                                                setAnim(0, false);
                                                                setMode(0);
                                                            }
                                                            break;
                                                        }
                                                        // While the same walk mode's anim is still playing
                                                        // nothing reloads. Once it is done, setAnim with
                                                        // force true restarts it and motion is reloaded for
                                                        // the current facing.
                                                        if (mode == 4 && !animDone) {
                                                            break;
                                                        }
                                                        setAnim(2, animDone);
                                                        loadMotion();
                                                        invertVertical();
                                                        setMode(4);
                                                        break;
                                                    }
                                                    if (mode == 3 && !animDone) {
                                                        break;
                                                    }
                                                    setAnim(2, animDone);
                                                    loadMotion();
                                                    setMode(3);
                                                    break;
                                                }
                                                if (mode == 2 && !animDone) {
                                                    break;
                                                }
                                                if (flipX) {
                                                    setFlipX(false);
                                                }
                                                setAnim(1, animDone);
                                                loadMotion();
                                                setMode(2);
                                                break;
                                            }
                                            if (mode == 1 && !animDone) {
                                                break;
                                            }
                                            if (!flipX) {
                                                setFlipX(true);
                                            }
                                            setAnim(1, animDone);
                                            loadMotion();
                                            setMode(1);
                                            break;
                                        }
                                        GameDisplay.heroCommand(this, 3);
                                        break;
                                    }
                                    GameDisplay.heroCommand(this, 1);
                                    break;
                                // Melee chain. When a hit ends, the 5-update window opens unless
                                // the hit was 38. Anim 35 continues straight into 36, so pressing
                                // attack right away or inside the window plays 34, 35, 36, 37, 38;
                                // otherwise the hero returns to idle.
                                case 5:
                                    if (animDone) {
                                        chainTimer = 0;
                                        if (anim == 38) {
                                            chainActive = false;
                                        } else {
                                            chainActive = true;
                                        }
                                        if (anim == 35) {
                                            setAnim(36, false);
                                            lastAnim = anim;
                                            break;
                                        }
                                        lastAnim = anim;
                                        if (GameDisplay.keyPressed(1049088)) {
                                            meleeAttack();
                                            break;
                                        }
                                        setAnim(0, false);
                                        setMode(0);
                                    }
                                    break;
                                case 8:
                                    if (animDone) {
                                        setAnim(0, false);
                                        setMode(0);
                                    }
                                    break;
                                case 9:
                                    if (animDone) {
                                        setAnim(0, false);
                                        setMode(0);
                                    }
                                    break;
                                case 10:
                                case 11:
                                case 12:
                                case 13:
                                case 14:
                                    // Skill one for type 13: anims advance one at a time up to 39
                                    // + 2 * rankOneLevel(), then the hero idles and shotCount
                                    // resets. On frames with an attack box the hero fires type 28
                                    // shots, anim 1, facing the opposite way.
                                    if (type == 13) {
                                        if (animDone) {
                                            if (anim < 39 + (GameDisplay.heroStats[1].rankOneLevel() << 1)) {
                                                setAnim(anim + 1, true);
                                            } else {
                                                setAnim(0, false);
                                                setMode(0);
                                                shotCount = 0;
                                            }
                                        }
                                        if (anim <= 39 + (GameDisplay.heroStats[1].rankOneLevel() << 1)) {
                                            addFlags(2);
                                            getBox(1, box);
                                            if (box[0] != box[2]) {
                                                shotCount++;
                                                box[1] = (short) (yPos >> 8);
                                                int offsetX;
                                                if (leadB.flipX) {
                                                    offsetX = -30;
                                                } else {
                                                    offsetX = 10;
                                                }
                                                // The shot starts 30 px behind or 10 px ahead
                                                // depending on leadB's facing, 35 px up (8960 is 35
                                                // << 8), at depth 20.
                                                Actor shot = spawnProjectile(28, 1, (box[0] << 8) + (offsetX << 8), (box[1] << 8) - 8960,
                                                        !flipX, true);
                                                shot.ownerSlot = slot;
                                                shot.stats = stats;
                                                shot.team = team;
                                                shot.projectile = true;
                                                shot.depth = 20;
                                            }
                                        }
                                    }
                                    break;
                                case 16:
                                case 17:
                                case 18:
                                case 19:
                                case 20:
                                    // Skill two for type 13 fires from the final anim 49 +
                                    // rankTwoLevel() only, 80 px to the side (20480) and 30 px up
                                    // (7680), one depth above leadB.
                                    if (type == 13) {
                                        if (animDone) {
                                            if (anim < 49 + GameDisplay.heroStats[1].rankTwoLevel()) {
                                                setAnim(anim + 1, true);
                                            } else {
                                                setAnim(0, false);
                                                setMode(0);
                                                shotCount = 0;
                                            }
                                        }
                                        if (anim == 49 + GameDisplay.heroStats[1].rankTwoLevel()) {
                                            addFlags(2);
                                            getBox(1, box);
                                            if (box[0] != box[2]) {
                                                box[1] = (short) (yPos >> 8);
                                                int offsetX;
                                                if (leadB.flipX) {
                                                    offsetX = -20480;
                                                } else {
                                                    offsetX = 20480;
                                                }
                                                Actor shot = spawnProjectile(28, 0, (box[0] << 8) + offsetX, (box[1] << 8) - 7680, flipX,
                                                        true);
                                                shot.ownerSlot = slot;
                                                shot.stats = stats;
                                                shot.team = team;
                                                shot.projectile = true;
                                                shot.depth = leadB.depth + 1;
                                            }
                                        }
                                    }
                                    break;
                                case 22:
                                case 23:
                                case 24:
                                case 25:
                                case 26:
                                    // Skill three for type 13: modes 22–27 carry bit 32, so the
                                    // body does not hit until clearAttackFlag runs as the anims
                                    // advance.
                                    if (type == 13) {
                                        if (animDone) {
                                            // Skill three runs in this order: the anims up to 56,
                                            // then the steerable 57 + rank, then 62 + rank, then idle.
                                            if (anim < 56) {
                                                clearAttackFlag(32);
                                                setAnim(anim + 1, true);
                                            } else {
                                                speedX = 0;
                                                accelX = 0;
                                                speedY = 0;
                                                accelY = 0;
                                                if (anim < 57) {
                                                    setAnim(57 + GameDisplay.heroStats[1].rankThreeLevel(), true);
                                                } else if (anim < 62) {
                                                    setAnim(62 + GameDisplay.heroStats[1].rankThreeLevel(), true);
                                                } else {
                                                    setAnim(0, false);
                                                    setMode(0);
                                                }
                                            }
                                        }
                                        // At anim 54 the first frame with an attack box spawns the
                                        // slash effect and sets animDone, so the next update moves
                                        // on to anim 55.
                                        if (anim == 54) {
                                            getBox(1, box);
                                            if (box[0] != box[2]) {
                                                spawnSlash(this);
                                                animDone = true;
                                            }
                                            break;
                                        }
                                        // During the steerable anim, direction keys reload motion
                                        // in that direction; with no key held the hero stops.
                                        if (anim == 57 + GameDisplay.heroStats[1].rankThreeLevel()) {
                                            if (!GameDisplay.keyPressed(260) && !GameDisplay.keyHeld(260)) {
                                                if (!GameDisplay.keyPressed(1032) && !GameDisplay.keyHeld(1032)) {
                                                    if (!GameDisplay.keyPressed(65) && !GameDisplay.keyHeld(65)) {
                                                        if (!GameDisplay.keyPressed(4098) && !GameDisplay.keyHeld(4098)) {
                                                            speedX = 0;
                                                            accelX = 0;
                                                            speedY = 0;
                                                            accelY = 0;
                                                            break;
                                                        }
                                                        loadMotion();
                                                        // Vertical steering takes its speed from the X
                                                        // motion: an accelX of 512 gives accelY -512, and
                                                        // mask 4098 then flips it to +512 through
                                                        // invertVertical.
                                                        accelY = -Math.abs(accelX);
                                                        invertVertical();
                                                        break;
                                                    }
                                                    loadMotion();
                                                    accelY = -Math.abs(accelX);
                                                    break;
                                                }
                                                setFlipX(false);
                                                loadMotion();
                                                break;
                                            }
                                            setFlipX(true);
                                            loadMotion();
                                        }
                                    }
                                    break;
                                // Death anims follow the cutscene step: 14 at step 3, 15 at steps
                                // 4–6, 16 at steps 8–9 and 12 after step 13.
                                case 28:
                                    if (animDone) {
                                        if (animDone) {
                                            if (cutsceneStep == 3) {
                                                setAnim(14, false);
                                            } else if (cutsceneStep > 3 && cutsceneStep < 7) {
                                                setAnim(15, false);
                                            } else if (cutsceneStep > 7 && cutsceneStep < 10) {
                                                setAnim(16, false);
                                            } else if (cutsceneStep > 13) {
                                                setAnim(12, false);
                                            }
                                        } else {
                                            remove(false);
                                            if (this == leadB) {
                                                GameDisplay.leadBDown = true;
                                                leadB = null;
                                            } else if (this == leadC) {
                                                leadC = null;
                                                GameDisplay.leadCDown = true;
                                            }
                                        }
                                    }
                                    // After the cutscene ends, the final anim 12 waits for the
                                    // confirm key, then switches to the game over state.
                                    if (cutsceneFinished && anim == 12) {
                                        if (!GameDisplay.keyPressed(GameDisplay.CONFIRM)) {
                                            GameDisplay.clearKeys(0);
                                            break;
                                        }
                                        GameDisplay.resetKeys();
                                        GameDisplay.setGameState(GameDisplay.GAME_OVER);
                                    }
                                    break;
                                case 32:
                                    if (animDone) {
                                        setAnim(0, false);
                                        setMode(0);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // The chain window closes 5 updates after it opened.
                            if (chainActive) {
                                chainTimer++;
                                if (chainTimer >= 5) {
                                    chainActive = false;
                                }
                            }
                            // 20 hero updates without a landed hit clear the combo.
                            if (++comboTimeout >= 20) {
                                comboCount = 0;
                            }
                            // table(12) holds (anim, sound) pairs; the sound is requested on each
                            // update while the matching anim is current.
                            for (short s = 0; s < GameDisplay.table(12).length; s += 2) {
                                if (anim == GameDisplay.table(12)[s]) {
                                    GameDisplay.playSound((byte) GameDisplay.table(12)[s + 1]);
                                }
                            }
                            // hitWall is cleared before clampToMap can set it again, so AI logic
                            // sees this update's clamp result on the next update.
                            hitWall = false;
                            checkHits();
                            handleCollisions();
                            clampToMap();
                            // Counts down the hit immunity set by onHit, stopping at 0.
                            hitCooldown--;
                            if (hitCooldown < 0) {
                                hitCooldown = 0;
                            }
                        }
                        break;
                    }
                    updateProjectileHero();
                    break;
                }
                // Type 13 while another hero is controlled runs the ally AI.
                if (!projectile) {
                    updateAlly();
                    break;
                }
                updateProjectileHero();
                break;
            case 14:
                if (controlledHero == 2) {
                    if (!projectile) {
                        updateHeroThree();
                        break;
                    }
                    updateProjectileHero();
                    break;
                }
                if (!projectile) {
                    updateAlly();
                    break;
                }
                updateProjectileHero();
                break;
            case 15:
                {
                    // Type 15 is removed when its breaking anim 1 ends. leadB and leadC drop it as
                    // a target first, and remove(true) marks its record.
                    switch (anim) {
                        case 1:
                            if (animDone) {
                                if (leadB != null && leadB.targetSlot != -1 && GameDisplay.actors[leadB.targetSlot].slot == slot) {
                                    leadB.targetSlot = -1;
                                }
                                if (leadC != null && leadC.targetSlot != -1 && GameDisplay.actors[leadC.targetSlot].slot == slot) {
                                    leadC.targetSlot = -1;
                                }
                                remove(true);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 16:
                // In chapter 1 stage 2, type 16 does nothing here and is not drawn.
                if (GameDisplay.chapter == 1 && GameDisplay.stage == 2) {
                    break;
                }
                if (controlledHero == 0) {
                    if (!projectile) {
                        switch (mode) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                if (!dead) {
                                    if (freezeActive && frozenHeroes[0] == 1) {
                                        break typeSwitch;
                                    }
                                    // Controlled type 16 checks the attack mask first and sends it
                                    // to meleeAttack at the end of this block. Its other buttons
                                    // map to heroCommand 1, 3, 7, 9 and 0 instead of its own skill
                                    // methods.
                                    if (!GameDisplay.keyPressed(1049088)) {
                                        GameDisplay.pollKeys();
                                        if (GameDisplay.keyPressed(32)) {
                                            GameDisplay.heroCommand(this, 1);
                                            break;
                                        }
                                        if (GameDisplay.keyPressed(128)) {
                                            GameDisplay.heroCommand(this, 3);
                                            break;
                                        }
                                        if (GameDisplay.keyPressed(2048)) {
                                            GameDisplay.heroCommand(this, 7);
                                            break;
                                        }
                                        if (GameDisplay.keyPressed(8192)) {
                                            GameDisplay.heroCommand(this, 9);
                                            break;
                                        }
                                        if (GameDisplay.keyPressed(16)) {
                                            GameDisplay.heroCommand(this, 0);
                                            break;
                                        }
                                        if (!GameDisplay.keyPressed(260) && !GameDisplay.keyHeld(260)) {
                                            GameDisplay.releaseLeft();
                                            GameDisplay.releaseLeft();
                                            if (!GameDisplay.keyPressed(1032) && !GameDisplay.keyHeld(1032)) {
                                                GameDisplay.releaseRight();
                                                GameDisplay.releaseRight();
                                                if (!GameDisplay.keyPressed(65) && !GameDisplay.keyHeld(65)) {
                                                    GameDisplay.releaseUp();
                                                    GameDisplay.releaseUp();
                                                    GameDisplay.releaseUp();
                                                    if (!GameDisplay.keyPressed(4098) && !GameDisplay.keyHeld(4098)) {
                                                        GameDisplay.releaseDown();
                                                        GameDisplay.releaseDown();
                                                        GameDisplay.releaseDown();
                                                        if (!GameDisplay.keyPressed(65536)) {
                                                            setAnim(0, false);
                                                            setMode(0);
                                                        }
                                                        break;
                                                    }
                                                    if (mode == 4 && !animDone) {
                                                        break;
                                                    }
                                                    setAnim(2, animDone);
                                                    loadMotion();
                                                    invertVertical();
                                                    setMode(4);
                                                    break;
                                                }
                                                if (mode == 3 && !animDone) {
                                                    break;
                                                }
                                                setAnim(2, animDone);
                                                loadMotion();
                                                setMode(3);
                                                break;
                                            }
                                            if (mode == 2 && !animDone) {
                                                break;
                                            }
                                            if (flipX) {
                                                setFlipX(false);
                                            }
                                            setAnim(1, animDone);
                                            loadMotion();
                                            setMode(2);
                                            break;
                                        }
                                        if (mode == 1 && !animDone) {
                                            break;
                                        }
                                        if (!flipX) {
                                            setFlipX(true);
                                        }
                                        setAnim(1, animDone);
                                        loadMotion();
                                        setMode(1);
                                        break;
                                    }
                                    meleeAttack();
                                }
                                break;
                            case 5:
                                if (animDone) {
                                    chainTimer = 0;
                                    if (anim == 38) {
                                        chainActive = false;
                                    } else if (anim == 37) {
                                        // Finishing melee anim 37 fires five type 29 shots from
                                        // burstOffsets[1] entries 0–4, each 10 px (2560) further
                                        // along x and 32 px (8192) higher than its offset, with
                                        // flag 16 and team 0.
                                        if (box[0] != box[2]) {
                                            for (int i = 0; i < 5; i++) {
                                                if (burstIndex > burstOffsets[1].length - 1) {
                                                    burstIndex = 0;
                                                }
                                                Actor shot = spawn(29, 0, xPos + (burstOffsets[1][i][0] << 8) + 2560,
                                                        yPos + (burstOffsets[1][i][1] << 8) - 8192, flipX);
                                                shot.stats = stats;
                                                shot.ownerSlot = slot;
                                                shot.depth = depth + burstOffsets[1][i][1];
                                                shot.setFlags(16);
                                                shot.team = 0;
                                            }
                                        }
                                    } else {
                                        chainActive = true;
                                    }
                                    if (anim == 35) {
                                        setAnim(36, false);
                                        lastAnim = anim;
                                        break;
                                    }
                                    lastAnim = anim;
                                    if (!GameDisplay.keyPressed(1049088)) {
                                        GameDisplay.clearKeys(0);
                                        setAnim(0, false);
                                        setMode(0);
                                        break;
                                    }
                                    meleeAttack();
                                }
                                break;
                            case 8:
                                if (animDone) {
                                    setAnim(0, false);
                                    setMode(0);
                                }
                                break;
                            case 9:
                                if (animDone) {
                                    setAnim(0, false);
                                    setMode(0);
                                }
                                break;
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                                // Skill one for type 16 advances anims up to 40 + 2 *
                                // rankOneLevel() and resets shotOffset at each step.
                                if (animDone) {
                                    if (anim < 40 + (stats.rankOneLevel() << 1)) {
                                        setAnim(anim + 1, true);
                                        shotOffset = 0;
                                    } else {
                                        setAnim(0, false);
                                        setMode(0);
                                    }
                                }
                                // Shots fire on anims with the same parity as the final anim. With
                                // level 1 the final anim is 42, so 40 and 42 fire and 39 and 41 do
                                // not.
                                if (anim <= 40 + (stats.rankOneLevel() << 1) && (40 + (stats.rankOneLevel() << 1) + 4 - anim) % 2 == 0) {
                                    addFlags(2);
                                    getBox(1, box);
                                    if (box[0] != box[2]) {
                                        shotOffset += 15;
                                        box[1] = (short) (yPos >> 8);
                                        // The sum comes before the shift, (left + shotOffset) <<
                                        // 8, so shots within one anim land 15 px apart.
                                        Actor shot = spawnProjectile(29, 2, box[0] + shotOffset << 8, box[1] << 8, flipX, true);
                                        shot.ownerSlot = slot;
                                        shot.stats = stats;
                                        shot.team = team;
                                        shot.projectile = true;
                                    }
                                }
                                break;
                            case 16:
                            case 17:
                            case 18:
                            case 19:
                            case 20:
                                {
                                    // Skill two for type 16 fires a burst shot on every update
                                    // where the attack box is present, stepping through
                                    // burstOffsets[1].
                                    if (animDone) {
                                        if (anim < 49 + stats.rankTwoLevel()) {
                                            setAnim(anim + 1, true);
                                        } else {
                                            setAnim(0, false);
                                            setMode(0);
                                            burstIndex = 0;
                                        }
                                    }
                                    getBox(1, box);
                                    if (box[0] != box[2]) {
                                        burstIndex++;
                                        fireBurst(this);
                                    }
                                    break;
                                }
                            case 22:
                            case 23:
                            case 24:
                            case 25:
                            case 26:
                                if (animDone) {
                                    // This hero steps through anims up to 60 before jumping to 62
                                    // + rankThreeLevel() and then idle; the direction keys steer
                                    // only while anim equals 60 + rankThreeLevel().
                                    if (anim < 60) {
                                        clearAttackFlag(32);
                                        setAnim(anim + 1, true);
                                    } else {
                                        speedX = 0;
                                        accelX = 0;
                                        speedY = 0;
                                        accelY = 0;
                                        if (anim < 57) {
                                            setAnim(57 + stats.rankThreeLevel(), true);
                                        } else if (anim < 62) {
                                            setAnim(62 + stats.rankThreeLevel(), true);
                                        } else {
                                            setAnim(0, false);
                                            setMode(0);
                                        }
                                    }
                                }
                                if (anim == 54) {
                                    getBox(1, box);
                                    if (box[0] != box[2]) {
                                        spawnSlash(this);
                                        animDone = true;
                                    }
                                    break;
                                }
                                if (anim == 57 + stats.rankThreeLevel() + 3) {
                                    if (!GameDisplay.keyPressed(260) && !GameDisplay.keyHeld(260)) {
                                        GameDisplay.releaseLeft();
                                        GameDisplay.releaseLeft();
                                        if (!GameDisplay.keyPressed(1032) && !GameDisplay.keyHeld(1032)) {
                                            GameDisplay.releaseRight();
                                            GameDisplay.releaseRight();
                                            if (!GameDisplay.keyPressed(65) && !GameDisplay.keyHeld(65)) {
                                                GameDisplay.releaseUp();
                                                GameDisplay.releaseUp();
                                                GameDisplay.releaseUp();
                                                if (!GameDisplay.keyPressed(4098) && !GameDisplay.keyHeld(4098)) {
                                                    GameDisplay.releaseDown();
                                                    GameDisplay.releaseDown();
                                                    GameDisplay.releaseDown();
                                                    speedX = 0;
                                                    accelX = 0;
                                                    speedY = 0;
                                                    accelY = 0;
                                                    break;
                                                }
                                                loadMotion();
                                                accelY = -Math.abs(accelX);
                                                invertVertical();
                                                break;
                                            }
                                            loadMotion();
                                            accelY = -Math.abs(accelX);
                                            break;
                                        }
                                        setFlipX(false);
                                        loadMotion();
                                        break;
                                    }
                                    setFlipX(true);
                                    loadMotion();
                                }
                                break;
                            case 28:
                                if (animDone) {
                                    if (cutsceneStep == 3) {
                                        setAnim(14, false);
                                    } else if (cutsceneStep > 3 && cutsceneStep < 7) {
                                        setAnim(15, false);
                                    } else if (cutsceneStep > 7 && cutsceneStep < 10) {
                                        setAnim(16, false);
                                    } else if (cutsceneStep > 13) {
                                        setAnim(12, false);
                                    }
                                }
                                if (cutsceneFinished && anim == 12) {
                                    if (!GameDisplay.keyPressed(GameDisplay.CONFIRM)) {
                                        GameDisplay.clearKeys(0);
                                        break;
                                    }
                                    GameDisplay.resetKeys();
                                    GameDisplay.setGameState(GameDisplay.GAME_OVER);
                                }
                                break;
                            // Knockdown and freeze end with the anim; the hero idles and drops its
                            // target and evasion state.
                            case 36:
                            case 37:
                                if (animDone) {
                                    setMode(0);
                                    setAnim(0, false);
                                    targetSlot = -1;
                                    evading = false;
                                    retreating = false;
                                }
                                break;
                            case 39:
                                if (animDone) {
                                    setAnim(0, false);
                                    setMode(0);
                                }
                                break;
                            default:
                                break;
                        }
                        if (chainActive) {
                            chainTimer++;
                            if (chainTimer >= 5) {
                                chainActive = false;
                            }
                        }
                        if (++comboTimeout >= 20) {
                            comboCount = 0;
                        }
                        for (short s = 0; s < GameDisplay.table(12).length; s += 2) {
                            if (anim == GameDisplay.table(12)[s]) {
                                GameDisplay.playSound((byte) GameDisplay.table(12)[s + 1]);
                            }
                        }
                        hitWall = false;
                        checkHits();
                        clampToMap();
                        handleCollisions();
                        hitCooldown--;
                        if (hitCooldown < 0) {
                            hitCooldown = 0;
                        }
                        break;
                    }
                    updateProjectileHero();
                    break;
                }
                // Type 16 while another hero is controlled runs allyChase and then reads the
                // virtual keys it wrote.
                if (!projectile) {
                    if (!GameDisplay.checkFlag(1)) {
                        allyChase();
                    } else {
                        targetSlot = -1;
                        hasTarget = false;
                        evading = false;
                        retreating = false;
                        setAnim(0, false);
                        setMode(0);
                        releaseKeys();
                    }
                    if (GameDisplay.heroStats[0] != null) {
                        stats = GameDisplay.heroStats[0];
                    }
                    switch (mode) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            // The AI attack bit is acted on only once the previous anim is done. A
                            // roll of 1–50 picks skill three for 41–50, skill one for 26–40 and
                            // basicAttack for 1–25.
                            if (actionPressed(1049088)) {
                                if (animDone) {
                                    int roll;
                                    if ((roll = MathUtil.random(1, 50)) > 40) {
                                        skillThree();
                                        break;
                                    }
                                    if (roll > 30) {
                                        skillOne();
                                        break;
                                    }
                                    if (roll > 25) {
                                        skillOne();
                                        break;
                                    }
                                    if (roll > 10) {
                                        basicAttack();
                                        break;
                                    }
                                    basicAttack();
                                }
                                break;
                            }
                            if (actionPressed(32)) {
                                GameDisplay.heroCommand(this, 1);
                                break;
                            }
                            if (actionPressed(128)) {
                                GameDisplay.heroCommand(this, 3);
                                break;
                            }
                            if (actionPressed(2048)) {
                                skillOne();
                                break;
                            }
                            if (actionPressed(8192)) {
                                skillThree();
                                break;
                            }
                            if (actionPressed(16)) {
                                skillTwo();
                                break;
                            }
                            if (!actionPressed(260) && !movePressed(260)) {
                                if (!actionPressed(1032) && !movePressed(1032)) {
                                    if (!actionPressed(65) && !movePressed(65)) {
                                        if (!actionPressed(4098) && !movePressed(4098)) {
                                            if (!actionPressed(65536)) {
                                                setAnim(0, false);
                                                setMode(0);
                                            }
                                            break;
                                        }
                                        if (mode == 4 && !animDone) {
                                            break;
                                        }
                                        setAnim(2, animDone);
                                        loadMotion();
                                        invertVertical();
                                        setMode(4);
                                        break;
                                    }
                                    if (mode == 3 && !animDone) {
                                        break;
                                    }
                                    setAnim(2, animDone);
                                    loadMotion();
                                    setMode(3);
                                    break;
                                }
                                if (mode == 2 && !animDone) {
                                    break;
                                }
                                if (flipX) {
                                    setFlipX(false);
                                }
                                setAnim(1, animDone);
                                loadMotion();
                                setMode(2);
                                break;
                            }
                            if (mode == 1 && !animDone) {
                                break;
                            }
                            if (!flipX) {
                                setFlipX(true);
                            }
                            setAnim(1, animDone);
                            loadMotion();
                            setMode(1);
                            break;
                        // After a melee hit, attackRange becomes 90 only if a 0–5 roll gives 0,
                        // energy is at least skillCosts[0] percent of maxEnergy, and a 1–100 roll
                        // is under 20; otherwise it is 40. decideAllyAction then picks the next
                        // move.
                        case 5:
                            if (animDone) {
                                if (type == 16) {
                                    attackRange = 40;
                                    if (MathUtil.random(0, 5) == 0) {
                                        if (stats.energy >= stats.maxEnergy * stats.skillCosts[0] / 100) {
                                            if (MathUtil.random(1, 100) < 20) {
                                                attackRange = 90;
                                            } else {
                                                attackRange = 40;
                                            }
                                        } else {
                                            attackRange = 40;
                                        }
                                    } else {
                                        attackRange = 40;
                                    }
                                }
                                decideAllyAction();
                            }
                            break;
                        case 8:
                            if (animDone) {
                                setAnim(0, false);
                                setMode(0);
                            }
                            break;
                        case 9:
                            if (animDone) {
                                setAnim(0, false);
                                setMode(0);
                            }
                            break;
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                            {
                                // Skill one as an ally fires a burst shot on frames with an attack
                                // box.
                                getBox(1, box);
                                if (box[0] != box[2] && type == 16) {
                                    fireBurst(this);
                                }
                                if (animDone) {
                                    decideAllyAction();
                                }
                                break;
                            }
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                            {
                                // As an ally, skill two runs to 49 + rankTwoLevel() + 3, three
                                // anims further than the controlled path.
                                if (animDone) {
                                    if (anim < 49 + stats.rankTwoLevel() + 3) {
                                        setAnim(anim + 1, true);
                                    } else {
                                        setAnim(0, false);
                                        setMode(0);
                                        burstIndex = 0;
                                    }
                                }
                                getBox(1, box);
                                if (box[0] != box[2]) {
                                    burstIndex++;
                                    fireBurst(this);
                                }
                                break;
                            }
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                            if (animDone) {
                                if (anim < 56) {
                                    clearAttackFlag(32);
                                    setAnim(anim + 1, true);
                                } else {
                                    speedX = 0;
                                    accelX = 0;
                                    speedY = 0;
                                    accelY = 0;
                                    if (anim < 57) {
                                        setAnim(57 + stats.rankThreeLevel(), true);
                                    } else if (anim < 62) {
                                        setAnim(62 + stats.rankThreeLevel(), true);
                                    } else {
                                        setAnim(0, false);
                                        setMode(0);
                                    }
                                }
                            }
                            if (anim == 54) {
                                getBox(1, box);
                                if (box[0] != box[2]) {
                                    spawnSlash(this);
                                    animDone = true;
                                }
                                break;
                            }
                            // Steering reads the virtual action bits: 260 and 1032 turn and reload
                            // motion, 65 moves with -|accelX| vertically and 4098 with the
                            // inverted value; with none set the hero stops.
                            if (anim == 57 + stats.rankThreeLevel()) {
                                if (actionPressed(260)) {
                                    setFlipX(true);
                                    loadMotion();
                                    break;
                                }
                                if (actionPressed(1032)) {
                                    setFlipX(false);
                                    loadMotion();
                                    break;
                                }
                                if (actionPressed(65)) {
                                    loadMotion();
                                    accelY = -Math.abs(accelX);
                                    break;
                                }
                                if (actionPressed(4098)) {
                                    loadMotion();
                                    accelY = -Math.abs(accelX);
                                    invertVertical();
                                    break;
                                }
                                speedX = 0;
                                accelX = 0;
                                speedY = 0;
                                accelY = 0;
                            }
                            break;
                        case 28:
                            // Death anims run 14, 15, 16 then 12; after that leadA is reported
                            // down and defeated, cleared and removed.
                            if (animDone) {
                                if (anim == 14) {
                                    setAnim(15, false);
                                    break;
                                }
                                if (anim == 15) {
                                    setAnim(16, false);
                                    break;
                                }
                                if (anim == 16) {
                                    setAnim(12, false);
                                    break;
                                }
                                GameDisplay.leadADown = true;
                                leadADefeated = true;
                                leadA = null;
                                remove(true);
                            }
                            break;
                        case 32:
                            if (animDone) {
                                setAnim(0, false);
                                setMode(0);
                            }
                            break;
                        case 39:
                            if (animDone) {
                                setAnim(0, false);
                                setMode(0);
                            }
                            break;
                        default:
                            break;
                    }
                    // When GameDisplay reports this lead down and no script event is pending, the
                    // lead reference is cleared and the actor removed.
                    if (!scriptTriggered) {
                        if (this == leadB && GameDisplay.leadBDown) {
                            GameDisplay.leadBDown = true;
                            leadB = null;
                            remove(true);
                        } else if (this == leadC && GameDisplay.leadCDown) {
                            leadC = null;
                            GameDisplay.leadCDown = true;
                            remove(true);
                        } else if (this == leadA && GameDisplay.leadADown) {
                            GameDisplay.leadADown = true;
                            leadA = null;
                            remove(true);
                        }
                    }
                    hitWall = false;
                    checkHits();
                    clampToMap();
                    handleCollisions();
                    hitCooldown--;
                    if (hitCooldown < 0) {
                        hitCooldown = 0;
                    }
                    break;
                }
                updateProjectileHero();
                break;
            case 20:
                {
                    // Door (type 20). Once its door actor exists (spawned when the controlled lead
                    // touches it), the attack mask uses the door.
                    GameDisplay.refreshPortals();
                    short door;
                    if ((door = params[5]) >= 0 && GameDisplay.doorActors[door] >= 0) {
                        if (!GameDisplay.keyPressed(1049088)) {
                            GameDisplay.clearKeys(0);
                            GameDisplay.pollKeys();
                            break;
                        }
                        // On the first mission level with checkpointMode 0, using the door sets
                        // the checkpoint and clears the two join flags.
                        if (Progress.checkpointMode == 0 && GameDisplay.level == Mission.levels[0]) {
                            GameDisplay.setCheckpoint(Progress.checkpointPos[0], Progress.checkpointPos[1] - 1);
                            Progress.heroCJoined = false;
                            Progress.heroBJoined = false;
                        }
                        if (GameDisplay.level != null) {
                            // halfWidth is half the map width in pixels (mapCols * 16 / 2), so 40
                            // columns give 320. A door right of it exits right and sets the next
                            // spawn to (44, 182); one left of it exits left to (600, 182) facing
                            // flipped. A cleared mission finishes instead.
                            int halfWidth = GameDisplay.mapCols[0] << 4 >> 1;
                            if (xPos > halfWidth << 8) {
                                if (Mission.isCleared()) {
                                    GameDisplay.level.finish();
                                    GameDisplay.setGameState(GameDisplay.RESULT);
                                    break;
                                }
                                GameDisplay.level.exitRight();
                                GameDisplay.spawnX = 44;
                                GameDisplay.spawnY = 182;
                                GameDisplay.spawnFlip = false;
                                break;
                            }
                            if (Mission.isCleared()) {
                                GameDisplay.level.finish();
                                GameDisplay.setGameState(GameDisplay.RESULT);
                                break;
                            }
                            GameDisplay.level.exitLeft();
                            GameDisplay.spawnX = 600;
                            GameDisplay.spawnY = 182;
                            GameDisplay.spawnFlip = true;
                        }
                    }
                    break;
                }
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 34:
                {
                    // Effects remove themselves when their anim ends. Type 23 also notifies the
                    // display, type 25 and types 32–34 can hit while alive, and type 27 lets a new
                    // critical marker appear.
                    switch (type) {
                        case 21:
                        case 22:
                        case 24:
                        case 26:
                            if (animDone) {
                                remove(false);
                            }
                            break;
                        case 23:
                            if (animDone) {
                                GameDisplay.notifyEffectEnd();
                                remove(false);
                            }
                            break;
                        case 25:
                            if (animDone) {
                                remove(false);
                            }
                            checkHits();
                            break;
                        case 27:
                            if (animDone) {
                                critMarkerShown = false;
                                remove(false);
                            }
                            break;
                        case 28:
                        case 29:
                            // Types 28 and 29 are hero missiles and type 30 a beam; both move by
                            // speed and accel and hit while alive.
                            updateMissile();
                            break;
                        case 30:
                            updateBeam();
                            break;
                        case 31:
                            // Ice moves with its own motion and, when done, thaws the heroes.
                            getBox(0, box);
                            if (animDone) {
                                remove(false);
                                freezeActive = false;
                                // When the ice (type 31) ends, every hero thaws at once:
                                // freezeActive is cleared and every frozenHeroes entry becomes -1.
                                for (int i = 0; i < frozenHeroes.length; i++) {
                                    frozenHeroes[i] = -1;
                                }
                            }
                            xPos += speedX;
                            yPos += speedY;
                            speedX += accelX;
                            speedY += accelY;
                            break;
                        case 32:
                        case 33:
                        case 34:
                            if (animDone) {
                                remove(false);
                            }
                            checkHits();
                            xPos += speedX;
                            yPos += speedY;
                            speedX += accelX;
                            speedY += accelY;
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 32:
            case 33:
                updateBullet();
                break;
            case 36:
                updateComboMarker();
                break;
            case 43:
                {
                    switch (anim) {
                        case 0:
                            // A stage trigger fires when the mission is cleared, kills reach the
                            // quota or the area is clear. It advances the stage, drops the allies'
                            // targets and marks up to four listed records with bit 8.
                            if (!Mission.isCleared() && enemiesKilled < enemyQuota && !GameDisplay.isAreaClear()) {
                                break;
                            }
                            if (GameDisplay.level != null) {
                                GameDisplay.level.setStage(GameDisplay.stage + 1);
                            }
                            if (leadC != null) {
                                leadC.targetSlot = -1;
                            }
                            if (leadB != null) {
                                leadB.targetSlot = -1;
                            }
                            for (byte i = 0; i < 4; i++) {
                                short target = params[i + 1];
                                byte side = 0;
                                if (GameDisplay.level != null) {
                                    side = GameDisplay.level.exitSide();
                                }
                                if (target >= 0 && (GameDisplay.actorStates[target] & 8) == 0) {
                                    GameDisplay.getActorBox(target, box);
                                    // With exit side 1 only records whose box starts right of the
                                    // map's middle are marked, with side 2 those left of it, and
                                    // with side 0 every listed record.
                                    int halfWidth = GameDisplay.mapCols[0] << 4 >> 1;
                                    if (side == 1) {
                                        if (box[0] > halfWidth) {
                                            GameDisplay.actorStates[target] |= 8;
                                        }
                                    } else if (side == 2) {
                                        if (box[0] < halfWidth) {
                                            GameDisplay.actorStates[target] |= 8;
                                        }
                                    } else if (side == 0) {
                                        GameDisplay.actorStates[target] |= 8;
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
            default:
                break;
        }
        // Heroes can request a screen flash on listed frames after each update.
        checkFlash(this);
    }

    /**
     * Type setup for a new or spawned actor. Sprite types get their palette. In preview mode
     * nothing else changes; otherwise per-spawn state is cleared, enemies get team 1 and fresh
     * stats, heroes become leader or ally, and several types get fixed depths.
     */
    public final void initType() {
        if (type != -1) {
            if (type < GameDisplay.spriteCount) {
                sprite.palette = GameDisplay.spritePalettes[type];
            }
            if (!GameDisplay.previewMode) {
                flags = 0;
                releaseKeys();
                team = -1;
                hitMask = 0;
                targetSlot = -1;
                ownerSlot = -1;
                retreating = false;
                hitCooldown = 0;
                invincible = false;
                dead = false;
                hasTarget = false;
                item = null;
                linkedSlot = -1;
                // Enemies are one level above the level's base plus bonus. The second PlayerStats
                // argument is the hp bar width, which a boss replaces with 220.
                int enemyLevel = 0;
                if (GameDisplay.level != null) {
                    enemyLevel = GameDisplay.level.baseLevel() + GameDisplay.level.levelBonus;
                }
                switch (type) {
                    case 0:
                    case 3:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        team = 1;
                        stats = new PlayerStats((short) (enemyLevel + 1), (short) 20, this);
                        setMode(0);
                        attackRange = 20;
                        return;
                    case 1:
                        // A type 1 projectile keeps the cleared state and gets no stats here.
                        if (!projectile) {
                            attackRange = 80;
                            team = 1;
                            stats = new PlayerStats((short) (enemyLevel + 1), attackRange, this);
                            setMode(0);
                            return;
                        }
                        break;
                    case 2:
                        // Type 2 picks a reach of 80 or 20 at random and passes it as the
                        // PlayerStats second argument.
                        if (MathUtil.random(0, 1) == 0) {
                            attackRange = 80;
                        } else {
                            attackRange = 20;
                        }
                        team = 1;
                        stats = new PlayerStats((short) (enemyLevel + 1), attackRange, this);
                        setMode(0);
                        return;
                    case 4:
                        team = 1;
                        stats = new PlayerStats((short) (enemyLevel + 1), (short) 20, this);
                        setMode(0);
                        attackRange = 1;
                        return;
                    case 5:
                        team = 1;
                        stats = new PlayerStats((short) (enemyLevel + 1), (short) 20, this);
                        setMode(0);
                        attackRange = 1;
                        return;
                    case 13:
                        if (!projectile) {
                            if (controlledHero == 1) {
                                becomeLeader();
                            } else {
                                becomeAlly();
                                team = 0;
                            }
                            // With checkpointMode 0, a hero is invincible when the chapter matches
                            // checkpointStage[0] and the stage equals checkpointStage[1] - 1.
                            if (Progress.checkpointMode == 0 && GameDisplay.chapter == Progress.checkpointStage[0]
                                    && GameDisplay.stage == Progress.checkpointStage[1] - 1) {
                                invincible = true;
                                return;
                            }
                        }
                        break;
                    case 14:
                        if (!projectile) {
                            if (controlledHero == 2) {
                                becomeLeader();
                            } else {
                                becomeAlly();
                                team = 0;
                            }
                            team = 0;
                            if (Progress.checkpointMode == 0 && GameDisplay.chapter == Progress.checkpointStage[0]
                                    && GameDisplay.stage == Progress.checkpointStage[1] - 1) {
                                invincible = true;
                                return;
                            }
                        }
                        break;
                    case 15:
                        // Type 15 gets flag 4, empty stats and team 1 so heroes can hit it.
                        setFlags(4);
                        stats = new PlayerStats((short) 0, (short) 0);
                        team = 1;
                        return;
                    case 16:
                        if (!projectile) {
                            if (controlledHero == 0) {
                                becomeLeader();
                            } else {
                                becomeAlly();
                                team = 0;
                            }
                            // Type 16 is also invincible while Progress.isHeroActive(0) is true.
                            if (Progress.isHeroActive((byte) 0)) {
                                invincible = true;
                            } else {
                                invincible = false;
                            }
                            if (Progress.checkpointMode == 0 && GameDisplay.chapter == Progress.checkpointStage[0]
                                    && GameDisplay.stage == Progress.checkpointStage[1] - 1) {
                                invincible = true;
                                return;
                            }
                        }
                        break;
                    case 17:
                        // A type 17 record makes this actor the script driver. The previous driver
                        // gets scriptIndex -1, the script id comes from lookupIndex(dataIndex),
                        // scriptFrame restarts at -1 and the record is marked with bit 0x400 at
                        // once.
                        GameDisplay.scriptActive = true;
                        if (GameDisplay.scriptActor != null && GameDisplay.scriptActor != this) {
                            GameDisplay.scriptActor.scriptIndex = -1;
                        }
                        GameDisplay.scriptId = GameDisplay.lookupIndex(dataIndex);
                        GameDisplay.scriptDataIndex = dataIndex;
                        GameDisplay.scriptActor = this;
                        GameDisplay.scriptFrame = -1;
                        GameDisplay.actorStates[dataIndex] |= 0x400;
                        return;
                    case 18:
                        return;
                    case 19:
                        // Fixed depths: type 19 at 341, 23 and 26 at 340, 36 at 680, 38 at 3 and
                        // stage triggers at 15.
                        depth = 341;
                        break;
                    case 23:
                    case 26:
                        depth = 340;
                        return;
                    case 36:
                        depth = 680;
                        return;
                    case 38:
                        depth = 3;
                        return;
                    case 43:
                        {
                            depth = 15;
                            switch (anim) {
                                case 0:
                                    // A stage trigger with anim 0 starts a new kill count with
                                    // quota params[0].
                                    enemiesKilled = 0;
                                    enemyQuota = params[0];
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                    default:
                        break;
                }
            }
        }
    }

    public static void initStatics() {}

    /**
     * Entering a mode replaces all flags with modeFlags[mode], so immunity bit 2 from a hit lasts
     * until the next mode change. modeFlags has 52 entries, so mode must be below 52.
     */
    final void setMode(int mode) {
        this.mode = mode;
        setFlags(modeFlags[this.mode]);
    }

    private void setFlags(int value) {
        flags = 0;
        addFlags(value);
    }

    private void addFlags(int value) {
        flags |= value;
    }

    private boolean hasFlag(int value) {
        if ((flags & value) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Clears bit 32 whatever the argument.
     */
    private void clearAttackFlag(int value) {
        flags &= ~0x20;
    }

    /**
     * Binds the lead reference for controlledHero and uses up a pending spawn point: spawnX and
     * spawnY of -1 mean none, and they are set back to -1 after use so later heroes keep their own
     * positions.
     */
    private void becomeLeader() {
        if (controlledHero == 0) {
            leadA = this;
        } else if (controlledHero == 1) {
            leadB = this;
        } else if (controlledHero == 2) {
            leadC = this;
        }
        if (GameDisplay.spawnX != -1) {
            xPos = GameDisplay.spawnX << 8;
            GameDisplay.spawnX = -1;
        }
        if (GameDisplay.spawnY != -1) {
            yPos = GameDisplay.spawnY << 8;
            GameDisplay.spawnY = -1;
        }
        flipX = GameDisplay.spawnFlip;
        team = 0;
        setMode(0);
        chainActive = false;
        chainTimer = 0;
    }

    static void clearStatics() {}

    /**
     * Drops the chase and returns to idle with empty virtual keys.
     */
    final void stopChasing() {
        targetSlot = -1;
        hasTarget = false;
        evading = false;
        retreating = false;
        setAnim(0, false);
        setMode(0);
        releaseKeys();
    }

    /**
     * Type 13 has a 50% chance of a special when it has skillCosts[0] percent of maxMp; maxMp
     * 200 with cost 15 needs 30 MP, and skillOne() pays the skill. Type 14 tries skill one when
     * attackRange is 90. Otherwise the attack starts or continues the melee chain.
     */
    private void basicAttack() {
        // Energy is read from the shared heroStats entry for the hero type, not from this actor's
        // stats.
        boolean special = false;
        short mp = 0;
        short maxMp = 0;
        switch (type) {
            case 13:
                mp = GameDisplay.heroStats[1].energy;
                maxMp = GameDisplay.heroStats[1].maxEnergy;
                break;
            case 14:
                mp = GameDisplay.heroStats[2].energy;
                maxMp = GameDisplay.heroStats[2].maxEnergy;
                break;
            case 16:
                mp = GameDisplay.heroStats[0].energy;
                maxMp = GameDisplay.heroStats[0].maxEnergy;
                break;
            default:
                break;
        }
        switch (type) {
            case 13:
                if (mp >= maxMp * GameDisplay.heroStats[1].skillCosts[0] / 100 && MathUtil.random(1, 100) < 50) {
                    special = true;
                }
                if (special) {
                    if (GameDisplay.heroStats[1].energy > 0) {
                        skillOne();
                        return;
                    }
                    break;
                }
                // Outside the chain window the hit starts at 34; inside it, the next hit is
                // lastAnim + 1, and after 38 the anim is left as it is while mode 5 is set.
                if (!chainActive) {
                    setAnim(34, false);
                } else if (lastAnim != 38) {
                    setAnim(lastAnim + 1, false);
                }
                setMode(5);
                return;
            case 14:
                // Type 14 at reach 90 spends on skill one if it can, otherwise plays hit 34;
                // either way the next reach is re-rolled, 90 for rolls 1–19 of 1–100 and 40
                // otherwise.
                if (attackRange == 90) {
                    if (mp >= maxMp * GameDisplay.heroStats[2].skillCosts[0] / 100) {
                        skillOne();
                    } else {
                        setAnim(34, false);
                        setMode(5);
                    }
                    if (MathUtil.random(1, 100) < 20) {
                        attackRange = 90;
                        return;
                    }
                    attackRange = 40;
                    return;
                }
                if (!chainActive) {
                    setAnim(34, false);
                } else if (lastAnim != 38) {
                    setAnim(lastAnim + 1, false);
                }
                setMode(5);
                break;
            case 16:
                if (stats != null) {
                    if (!chainActive) {
                        setAnim(34, false);
                    } else if (lastAnim != 38) {
                        setAnim(lastAnim + 1, false);
                    }
                    setMode(5);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts or continues the melee chain 34, 35, 36, 37, 38 for the three hero types; without
     * stats it does nothing.
     */
    private void meleeAttack() {
        if (stats == null) {
            return;
        }
        switch (type) {
            case 13:
                if (!chainActive) {
                    setAnim(34, false);
                } else if (lastAnim != 38) {
                    setAnim(lastAnim + 1, false);
                }
                setMode(5);
                return;
            case 14:
                if (!chainActive) {
                    setAnim(34, false);
                } else if (lastAnim != 38) {
                    setAnim(lastAnim + 1, false);
                }
                setMode(5);
                break;
            case 16:
                if (!chainActive) {
                    setAnim(34, false);
                } else if (lastAnim != 38) {
                    setAnim(lastAnim + 1, false);
                }
                setMode(5);
                return;
            default:
                break;
        }
    }

    /**
     * Spends skillCosts[0] + (rankOne + 1) * 10 energy from the shared hero stats when enough is
     * left and enters mode 10 + rankOne; cost 15 with rankOne 2 takes 45. With too little energy
     * nothing changes. The start anim is 39 + rankOne for type 13, 39 for type 14 and 39 + 2 *
     * rankOne for type 16, which also resets shotOffset.
     */
    final void skillOne() {
        // stats must be non-null even for heroes, since its energy is read before the hero switch
        // replaces it.
        int mp = stats.energy;
        switch (type) {
            case 13:
                {
                    mp = GameDisplay.heroStats[1].energy;
                    break;
                }
            case 14:
                {
                    mp = GameDisplay.heroStats[2].energy;
                    break;
                }
            case 16:
                {
                    mp = GameDisplay.heroStats[0].energy;
                    break;
                }
            default:
                break;
        }
        switch (type) {
            case 13:
                {
                    if (GameDisplay.heroStats[1] != null
                            && mp >= GameDisplay.heroStats[1].skillCosts[0] + (GameDisplay.heroStats[1].rankOne + 1) * 10) {
                        setAnim(39 + GameDisplay.heroStats[1].rankOne, false);
                        setMode(10 + GameDisplay.heroStats[1].rankOne);
                        GameDisplay.heroStats[1].energy -= GameDisplay.heroStats[1].skillCosts[0] + (GameDisplay.heroStats[1].rankOne + 1) * 10;
                        return;
                    }
                    break;
                }
            case 14:
                {
                    if (GameDisplay.heroStats[2] != null
                            && mp >= GameDisplay.heroStats[2].skillCosts[0] + (GameDisplay.heroStats[2].rankOne + 1) * 10) {
                        setAnim(39, false);
                        setMode(10 + GameDisplay.heroStats[2].rankOne);
                        GameDisplay.heroStats[2].energy -= GameDisplay.heroStats[2].skillCosts[0] + (GameDisplay.heroStats[2].rankOne + 1) * 10;
                    }
                    break;
                }
            case 16:
                {
                    if (mp >= GameDisplay.heroStats[0].skillCosts[0] + (GameDisplay.heroStats[0].rankOne + 1) * 10) {
                        setAnim(39 + (GameDisplay.heroStats[0].rankOne << 1), false);
                        setMode(10 + GameDisplay.heroStats[0].rankOne);
                        shotOffset = 0;
                        GameDisplay.heroStats[0].energy -= GameDisplay.heroStats[0].skillCosts[0] + (GameDisplay.heroStats[0].rankOne + 1) * 10;
                        return;
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Same pattern as skillOne with skillCosts[1] and rankTwo: anim 49 + rankTwo, mode 16 +
     * rankTwo. It works only for the hero type that matches controlledHero.
     */
    final void skillTwo() {
        short mp = stats.energy;
        switch (type) {
            case 13:
                {
                    mp = GameDisplay.heroStats[1].energy;
                    break;
                }
            case 14:
                {
                    mp = GameDisplay.heroStats[2].energy;
                    break;
                }
            case 16:
                {
                    mp = GameDisplay.heroStats[0].energy;
                    break;
                }
            default:
                break;
        }
        switch (type) {
            case 13:
                {
                    if (controlledHero == 1 && GameDisplay.heroStats[1] != null
                            && mp >= GameDisplay.heroStats[1].skillCosts[1] + (GameDisplay.heroStats[1].rankTwo + 1) * 10) {
                        setAnim(49 + GameDisplay.heroStats[1].rankTwo, false);
                        setMode(16 + GameDisplay.heroStats[1].rankTwo);
                        GameDisplay.heroStats[1].energy -= GameDisplay.heroStats[1].skillCosts[1] + (GameDisplay.heroStats[1].rankTwo + 1) * 10;
                        return;
                    }
                    break;
                }
            case 14:
                {
                    if (controlledHero == 2 && GameDisplay.heroStats[2] != null
                            && mp >= GameDisplay.heroStats[2].skillCosts[1] + (GameDisplay.heroStats[2].rankTwo + 1) * 10) {
                        setAnim(49 + GameDisplay.heroStats[2].rankTwo, false);
                        setMode(16 + GameDisplay.heroStats[2].rankTwo);
                        GameDisplay.heroStats[2].energy -= GameDisplay.heroStats[2].skillCosts[1] + (GameDisplay.heroStats[2].rankTwo + 1) * 10;
                    }
                    break;
                }
            case 16:
                {
                    if (controlledHero == 0
                            && mp >= GameDisplay.heroStats[0].skillCosts[1] + (GameDisplay.heroStats[0].rankTwo + 1) * 10) {
                        setAnim(49 + GameDisplay.heroStats[0].rankTwo, false);
                        setMode(16 + GameDisplay.heroStats[0].rankTwo);
                        GameDisplay.heroStats[0].energy -= GameDisplay.heroStats[0].skillCosts[1] + (GameDisplay.heroStats[0].rankTwo + 1) * 10;
                        return;
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Same pattern with skillCosts[2] and rankThree: anim 54 and mode 22 + rankThree for all three
     * heroes. Cost 20 with rankThree 0 takes 30 energy.
     */
    final void skillThree() {
        short mp = stats.energy;
        switch (type) {
            case 13:
                {
                    mp = GameDisplay.heroStats[1].energy;
                    break;
                }
            case 14:
                {
                    mp = GameDisplay.heroStats[2].energy;
                    break;
                }
            case 16:
                {
                    mp = GameDisplay.heroStats[0].energy;
                    break;
                }
            default:
                break;
        }
        switch (type) {
            case 13:
                {
                    if (mp >= GameDisplay.heroStats[1].skillCosts[2] + (GameDisplay.heroStats[1].rankThree + 1) * 10) {
                        setAnim(54, false);
                        setMode(22 + GameDisplay.heroStats[1].rankThree);
                        GameDisplay.heroStats[1].energy -= GameDisplay.heroStats[1].skillCosts[2] + (GameDisplay.heroStats[1].rankThree + 1) * 10;
                        return;
                    }
                    break;
                }
            case 14:
                {
                    if (mp >= GameDisplay.heroStats[2].skillCosts[2] + (GameDisplay.heroStats[2].rankThree + 1) * 10) {
                        setAnim(54, false);
                        setMode(22 + GameDisplay.heroStats[2].rankThree);
                        GameDisplay.heroStats[2].energy -= GameDisplay.heroStats[2].skillCosts[2] + (GameDisplay.heroStats[2].rankThree + 1) * 10;
                    }
                    break;
                }
            case 16:
                {
                    if (mp >= GameDisplay.heroStats[0].skillCosts[2] + (GameDisplay.heroStats[0].rankThree + 1) * 10) {
                        setAnim(54, false);
                        setMode(22 + GameDisplay.heroStats[0].rankThree);
                        GameDisplay.heroStats[0].energy -= GameDisplay.heroStats[0].skillCosts[2] + (GameDisplay.heroStats[0].rankThree + 1) * 10;
                        return;
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Fires one type 29 shot from burstOffsets[1][burstIndex], first wrapping an index past 7 to
     * 0. Entry 1, (-62, -50), puts the shot 62 px back in x and 82 px up (50 plus the 32 px from
     * 8192), at the owner's depth minus 50.
     */
    private static void fireBurst(Actor owner) {
        if (burstIndex > burstOffsets[1].length - 1) {
            burstIndex = 0;
        }
        Actor shot = spawn(29, 0, owner.xPos + (burstOffsets[1][burstIndex][0] << 8),
                owner.yPos + (burstOffsets[1][burstIndex][1] << 8) - 8192, owner.flipX);
        shot.stats = owner.stats;
        shot.ownerSlot = owner.slot;
        shot.depth = owner.depth + burstOffsets[1][burstIndex][1];
        shot.setFlags(16);
        shot.team = 0;
    }

    /**
     * Spawns a helper at offsetX pixels in the owner's facing direction, so 40 becomes -40 when
     * flipped, with offsetY pixels vertically. It copies stats, owner and team and marks the
     * helper with flag 8 for enemies or 16 otherwise.
     */
    private static Actor spawnAttached(Actor owner, int type, int anim, int offsetX, int offsetY, boolean projectile) {
        int direction = 1;
        if (owner.flipX) {
            direction = -1;
        }
        Actor attached = spawn(type, anim, owner.xPos + (direction * offsetX << 8), owner.yPos + (offsetY << 8), owner.flipX);
        attached.stats = owner.stats;
        attached.ownerSlot = owner.slot;
        attached.team = owner.team;
        attached.projectile = projectile;
        attached.depth = owner.depth + 1;
        if (attached.team == 1) {
            attached.setFlags(8);
        } else {
            attached.setFlags(16);
        }
        return attached;
    }

    /**
     * Pushes the kind 0 box back inside the map, which is mapCols * 16 by mapRows * 16 pixels, and
     * sets hitWall. With 40 columns and a box right edge at 650, xPos drops by 10 px.
     */
    private void clampToMap() {
        getBox(0, box);
        if (box[0] < 0) {
            xPos += 0 - box[0] << 8;
            hitWall = true;
        } else if (box[2] > GameDisplay.mapCols[0] << 4) {
            xPos -= box[2] - (GameDisplay.mapCols[0] << 4) << 8;
            hitWall = true;
        }
        if (box[1] < 0) {
            yPos += 0 - box[1] << 8;
            hitWall = true;
            // Returning after the top clamp skips the bottom check on that update.
            return;
        }
        if (box[3] > GameDisplay.mapRows[0] << 4) {
            yPos -= box[3] - (GameDisplay.mapRows[0] << 4) << 8;
            hitWall = true;
        }
    }

    /**
     * Clears the shared enemy budget, boss bar, critical marker and freeze state.
     */
    static void resetAi() {
        aiAttackCount = 0;
        aiTimer = -1;
        bossBarSlot = -1;
        critMarkerShown = false;
        freezeActive = false;
        for (int i = 0; i < frozenHeroes.length; i++) {
            frozenHeroes[i] = -1;
        }
    }

    /**
     * Enemy AI: picks a lead to chase, sets virtual keys, turns them into walk or attack modes,
     * runs attack and reaction modes, then hits and movement.
     */
    private void updateEnemy() {
        // Once the shared budget is used up, aiTimer advances on this enemy's update until it
        // passes aiCooldown - 300, then the budget refills.
        if (aiAttackCount == aiAttackLimit && ++aiTimer > aiCooldown - 300) {
            aiTimer = -1;
            aiAttackCount = 0;
        }
        // Decisions run only when Progress.enemyAiEnabled is set; GameDisplay flag 1 stops the
        // enemy and clears its chase.
        if (Progress.enemyAiEnabled) {
            if (!GameDisplay.checkFlag(1)) {
                switch (mode) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        {
                            // Without a target, the enemy walks the actor list (firstActor, then
                            // nextActor links). Only living leads not owned by this enemy and
                            // within 240 px horizontally and 360 px vertically are considered.
                            int index = GameDisplay.firstActor;
                            getBodyBox(0, boxA);
                            int best = 76800;
                            if (targetSlot == -1) {
                                while (index >= 0) {
                                    short next = GameDisplay.nextActor[index];
                                    Actor other = GameDisplay.actors[index];
                                    if ((leadA != null && other.slot == leadA.slot || leadC != null && other.slot == leadC.slot
                                            || leadB != null && other.slot == leadB.slot) && !other.dead && other.ownerSlot != slot && other != this) {
                                        int dx = other.xPos - xPos >> 8;
                                        int dy = other.yPos - yPos >> 8;
                                        if (Math.abs(dx) >= 240 || Math.abs(dy) > 360) {
                                            index = next;
                                            continue;
                                        }
                                        other.getBodyBox(0, boxB);
                                        int area;
                                        // The score is the product of the gaps between the near
                                        // edges of the two foot boxes on the side where the other
                                        // actor lies. Gaps of 30 px and 10 px give 300, and the
                                        // smallest absolute score below 76800 wins.
                                        if (dx > 0) {
                                            if (dy > 0) {
                                                area = (boxB[0] - boxA[2]) * (boxB[1] - boxA[3]);
                                            } else {
                                                area = (boxB[0] - boxA[2]) * (boxA[3] - boxB[1]);
                                            }
                                        } else if (dy > 0) {
                                            area = (boxA[0] - boxB[2]) * (boxA[3] - boxB[1]);
                                        } else {
                                            area = (boxA[0] - boxB[2]) * (boxA[1] - boxB[3]);
                                        }
                                        if (Math.abs(area) < best) {
                                            best = Math.abs(area);
                                            targetSlot = index;
                                        }
                                    }
                                    index = next;
                                }
                            }
                            // Virtual keys are rebuilt from scratch on every AI update.
                            releaseKeys();
                            Actor target = null;
                            if (targetSlot != -1) {
                                target = GameDisplay.actors[targetSlot];
                                if (!hasTarget) {
                                    hasTarget = true;
                                }
                            }
                            if (target != null && target.dead) {
                                targetSlot = -1;
                                hasTarget = false;
                                evading = false;
                                retreating = false;
                                break;
                            }
                            if (target == null) {
                                targetSlot = -1;
                                hasTarget = false;
                                evading = false;
                                retreating = false;
                                break;
                            }
                            int dx = target.xPos - xPos >> 8;
                            int dy = target.yPos - yPos >> 8;
                            if (Math.abs(dx) >= 240) {
                                targetSlot = -1;
                                hasTarget = false;
                                evading = false;
                                retreating = false;
                                break;
                            }
                            target.getBodyBox(0, boxA);
                            // reachX is the target's foot width plus attackRange, so width 30 with
                            // range 20 gives 50. reachY is the foot height minus 1, which is 19
                            // because foot boxes are 20 px tall.
                            int reachX = Math.abs(boxA[2] - boxA[0]) + attackRange;
                            int reachY = Math.abs(boxA[3] - boxA[1]) - 1;
                            if (!retreating && !evading) {
                                if (Math.abs(dx) <= reachX && Math.abs(dy) <= reachY) {
                                    // Closer than reachX - 10 the enemy backs off, using the
                                    // opposite facing and key to the approach branch below. After
                                    // 10 updates of backing off it turns toward the target and
                                    // attacks.
                                    if (Math.abs(dx) < reachX - 10) {
                                        if (dx < 0) {
                                            setFlipX(false);
                                            pressMove(8);
                                        } else {
                                            setFlipX(true);
                                            pressMove(4);
                                        }
                                        stuckCounter++;
                                        if (stuckCounter >= 10) {
                                            if (dx < 0) {
                                                setFlipX(true);
                                            } else {
                                                setFlipX(false);
                                            }
                                            releaseKeys();
                                            pressAction(512);
                                        }
                                    } else {
                                        // Between reachX - 10 and reachX the enemy faces the
                                        // target and presses attack.
                                        stuckCounter = 0;
                                        if (targetSlot != -1) {
                                            if (dx > 0) {
                                                setFlipX(false);
                                            } else {
                                                setFlipX(true);
                                            }
                                            releaseKeys();
                                            pressAction(512);
                                        }
                                    }
                                    // After hitting a wall, a 1–10 roll of 9 or 10 starts an
                                    // evade; otherwise the enemy turns around.
                                    if (hitWall) {
                                        if (MathUtil.random(1, 10) > 8) {
                                            evading = true;
                                            break;
                                        }
                                        setFlipX(!flipX);
                                    }
                                    break;
                                }
                                stuckCounter = 0;
                                // Out of reach the enemy closes the horizontal gap first, then the
                                // vertical one.
                                if (Math.abs(dx) >= reachX) {
                                    if (dx < 0) {
                                        setFlipX(true);
                                        pressMove(4);
                                        break;
                                    }
                                    setFlipX(false);
                                    pressMove(8);
                                    break;
                                }
                                if (Math.abs(dy) > reachY) {
                                    if (dy < 0) {
                                        pressMove(1);
                                        break;
                                    }
                                    pressMove(2);
                                }
                                break;
                            }
                            // An evade lasts one update: the enemy turns to its other facing and
                            // walks, drops the target if it is beyond reachX, and attacks
                            // otherwise.
                            if (evading) {
                                stuckCounter = 0;
                                if (Math.abs(dx) > 0) {
                                    if (!flipX) {
                                        setFlipX(true);
                                        pressMove(4);
                                    } else {
                                        setFlipX(false);
                                        pressMove(8);
                                    }
                                    if (Math.abs(dx) > reachX) {
                                        evading = false;
                                        retreating = false;
                                        targetSlot = -1;
                                    } else {
                                        releaseKeys();
                                        pressAction(512);
                                    }
                                }
                                evading = false;
                                break;
                            }
                            // Retreating backs away while within reachX + 100 - attackRange / 2,
                            // which is 50 + 90 = 140 px for reachX 50 and range 20. A wall hit
                            // ends the retreat.
                            if (Math.abs(dx) <= reachX + (100 - (attackRange >> 1))) {
                                if (dx < 0) {
                                    setFlipX(false);
                                    pressMove(8);
                                } else {
                                    setFlipX(true);
                                    pressMove(4);
                                }
                                if (hitWall) {
                                    retreating = false;
                                    targetSlot = -1;
                                }
                                if (Math.abs(dx) < reachX - 10) {
                                    stuckCounter++;
                                    if (stuckCounter >= 10) {
                                        if (dx < 0) {
                                            setFlipX(true);
                                        } else {
                                            setFlipX(false);
                                        }
                                        releaseKeys();
                                        pressAction(512);
                                    }
                                }
                                break;
                            }
                            // Past the retreat distance the enemy drops the target and pauses in
                            // mode 32; types 6 and 7 use anim 28.
                            switch (type) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 8:
                                    retreating = false;
                                    targetSlot = -1;
                                    setAnim(0, false);
                                    setMode(32);
                                    break;
                                case 6:
                                case 7:
                                    retreating = false;
                                    targetSlot = -1;
                                    setAnim(28, false);
                                    setMode(32);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    default:
                        break;
                }
                hasTarget = true;
            } else {
                targetSlot = -1;
                hasTarget = false;
                evading = false;
                retreating = false;
                setAnim(0, false);
                setMode(0);
                releaseKeys();
            }
        }
        // Virtual keys become modes the same way player keys do, tested in the order 4, 8, 1, 2.
        // The AI attack bit 0x200 is one of the bits of 1049088.
        switch (mode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                {
                    if (!actionPressed(4) && !movePressed(4)) {
                        if (!actionPressed(8) && !movePressed(8)) {
                            if (!actionPressed(1) && !movePressed(1)) {
                                if (!actionPressed(2) && !movePressed(2)) {
                                    if (actionPressed(1049088)) {
                                        switch (type) {
                                            case 0:
                                            case 1:
                                            case 2:
                                            case 3:
                                            case 4:
                                            case 5:
                                            case 6:
                                            case 7:
                                            case 8:
                                                // An attack starts only while the shared budget has
                                                // room and aiTimer is idle; otherwise the enemy
                                                // waits in mode 40.
                                                if (aiAttackCount < aiAttackLimit && aiTimer == -1) {
                                                    startEnemyAttack();
                                                    aiTimer = -1;
                                                    aiAttackCount++;
                                                    break;
                                                }
                                                retreating = false;
                                                targetSlot = -1;
                                                setAnim(0, false);
                                                setMode(40);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    setAnim(0, false);
                                    setMode(0);
                                    break;
                                }
                                if (mode != 4) {
                                    setAnim(2, false);
                                    loadMotion();
                                    invertVertical();
                                    setMode(4);
                                }
                                break;
                            }
                            if (mode != 3) {
                                setAnim(2, false);
                                loadMotion();
                                setMode(3);
                            }
                            break;
                        }
                        setFlipX(false);
                        setAnim(1, false);
                        loadMotion();
                        setMode(2);
                        break;
                    }
                    setFlipX(true);
                    setAnim(1, false);
                    loadMotion();
                    setMode(1);
                    break;
                }
            // Attack modes end by choosing the next action when their anim is done.
            case 5:
                if (animDone) {
                    chooseAiAction();
                }
                break;
            case 6:
                if (type == 6) {
                    if (animDone) {
                        chooseAiAction();
                        break;
                    }
                    getBox(1, box);
                    int roll;
                    if (box[0] != box[2] && (roll = MathUtil.random(0, 2)) != 0 && roll != 1) {}
                    break;
                }
                if (animDone) {
                    chooseAiAction();
                }
                break;
            // Hit reactions: mode 8 leads to the recovery anim in mode 9 and then idle. If the
            // enemy had backed off 5 or more updates, it counterattacks with anim 13 in mode 5
            // instead.
            case 8:
                if (animDone) {
                    if (stuckCounter < 5) {
                        setAnim(4, false);
                        setMode(9);
                        break;
                    }
                    setAnim(13, false);
                    setMode(5);
                }
                break;
            case 9:
                if (animDone) {
                    if (stuckCounter < 5) {
                        setAnim(0, false);
                        setMode(0);
                        break;
                    }
                    setAnim(13, false);
                    setMode(5);
                }
                break;
            // Death anim 9 runs into anim 5; after that, leads targeting this enemy drop it and
            // the enemy is removed with its record marked.
            case 28:
                if (animDone) {
                    if (anim == 9) {
                        setAnim(5, false);
                        break;
                    }
                    clearTargeting(controlledHero);
                    remove(true);
                }
                break;
            case 32:
                if (animDone) {
                    setAnim(0, false);
                    setMode(0);
                }
                break;
            // Mode 33 re-rolls the reach when done. While playing, type 3 with shootVariant 1
            // fires a type 32 shot 40 px ahead and 30 px up on frames with an attack box.
            case 33:
                {
                    if (animDone) {
                        if (MathUtil.random(0, 1) == 0) {
                            attackRange = 80;
                        } else {
                            attackRange = 20;
                        }
                        chooseAiAction();
                        break;
                    }
                    getBox(1, box);
                    if (box[0] != box[2] && shootVariant == 1) {
                        spawnAttached(this, 32, 0, 40, -30, false);
                    }
                    break;
                }
            case 35:
                {
                    if (animDone) {
                        chooseAiAction();
                        break;
                    }
                    getBox(1, box);
                    if (box[0] != box[2]) {}
                    break;
                }
            case 36:
            case 37:
                if (animDone) {
                    setMode(0);
                    setAnim(0, false);
                    targetSlot = -1;
                    evading = false;
                    retreating = false;
                }
                break;
            case 38:
                {
                    if (animDone) {
                        chooseAiAction();
                        break;
                    }
                    getBox(1, box);
                    int roll;
                    if (box[0] != box[2] && (roll = MathUtil.random(0, 3)) != 0 && roll != 1 && roll != 2) {}
                    break;
                }
            case 40:
                switch (type) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 8:
                        if (animDone) {
                            setAnim(0, false);
                            setMode(0);
                        }
                        break;
                    case 6:
                    case 7:
                        if (animDone) {
                            setAnim(0, false);
                            setMode(0);
                        }
                        // Types 6 and 7 leave the wait for an attack once aiTimer reaches
                        // aiCooldown.
                        if (aiTimer >= aiCooldown) {
                            setAnim(13, false);
                            setMode(5);
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Type 4 attack: jumpVariant 0 fires a type 33 shot 30 px ahead; variant 1 fires anim
            // 1 of it 50 px ahead and 40 px up.
            case 42:
                {
                    if (animDone) {
                        chooseAiAction();
                        break;
                    }
                    getBox(1, box);
                    if (box[0] != box[2]) {
                        if (jumpVariant == 0) {
                            spawnAttached(this, 33, 0, 30, 0, false);
                            break;
                        }
                        spawnAttached(this, 33, 1, 50, -40, false);
                    }
                    break;
                }
            // Type 8 ring: with burstVariant 0, each frame with an attack box spawns four type 32
            // shots at ringOffsets around the enemy, with depth shifted by each y offset.
            case 43:
                {
                    if (animDone) {
                        MathUtil.random(0, 1);
                        attackRange = 20;
                        chooseAiAction();
                        break;
                    }
                    getBox(1, box);
                    if (box[0] != box[2] && burstVariant == 0) {
                        for (byte pattern = 0; pattern < ringOffsets.length; pattern++) {
                            for (byte i = 0; i < ringOffsets[pattern].length; i++) {
                                int direction = 1;
                                if (flipX) {
                                    direction = -1;
                                }
                                Actor ring = spawn(32, 0, xPos + direction * (ringOffsets[pattern][i][0] << 8),
                                        yPos + (ringOffsets[pattern][i][1] << 8), flipX);
                                ring.stats = stats;
                                ring.ownerSlot = slot;
                                ring.team = team;
                                ring.depth = depth + ringOffsets[pattern][i][1];
                                if (ring.team == 1) {
                                    ring.setFlags(8);
                                } else {
                                    ring.setFlags(16);
                                }
                            }
                        }
                    }
                    break;
                }
            // Type 0 fires a type 0 projectile, anim 35, from 30 px above itself; update then
            // flies it through the enemy projectile branch.
            case 44:
                {
                    if (animDone) {
                        if (MathUtil.random(0, 1) == 0) {
                            attackRange = 80;
                        } else {
                            attackRange = 20;
                        }
                        chooseAiAction();
                        break;
                    }
                    getBox(1, box);
                    if (box[0] != box[2]) {
                        spawnAttached(this, 0, 35, 0, -30, true);
                    }
                    break;
                }
            // Mode 45 is type 7's freeze attack; freezeActive stays set while it plays, and onHit
            // freezes a hero struck during it.
            case 45:
                if (animDone) {
                    chooseAiAction();
                }
                freezeActive = true;
                if (freezeCount == 0) {
                    freezeCount = 0;
                    break;
                }
                freezeCount = 1;
                break;
            default:
                break;
        }
        // hitWall is cleared before clampToMap, so the next update's AI sees this update's clamp
        // result.
        hitWall = false;
        checkHits();
        handleCollisions();
        clampToMap();
    }

    /**
     * Makes leads that target this actor drop it. With a lead down, only the surviving leads other
     * than hero are checked; otherwise the two leads other than hero are checked. The occupant of
     * the targeted slot is compared with this actor's slot before clearing.
     */
    final void clearTargeting(byte hero) {
        if (GameDisplay.leadADown) {
            if (hero == 1) {
                if (leadC != null && leadC.targetSlot != -1 && GameDisplay.actors[leadC.targetSlot].slot == slot) {
                    leadC.targetSlot = -1;
                    return;
                }
            } else if (hero == 2 && leadB != null && leadB.targetSlot != -1 && GameDisplay.actors[leadB.targetSlot].slot == slot) {
                leadB.targetSlot = -1;
                return;
            }
        } else if (GameDisplay.leadCDown) {
            if (hero == 0) {
                if (leadA != null && leadA.targetSlot != -1 && GameDisplay.actors[leadA.targetSlot].slot == slot) {
                    leadA.targetSlot = -1;
                    return;
                }
            } else if (hero == 2 && leadB != null && leadB.targetSlot != -1 && GameDisplay.actors[leadB.targetSlot].slot == slot) {
                leadB.targetSlot = -1;
                return;
            }
        } else if (GameDisplay.leadBDown) {
            if (hero == 0) {
                if (leadA != null && leadA.targetSlot != -1 && GameDisplay.actors[leadA.targetSlot].slot == slot) {
                    leadA.targetSlot = -1;
                    return;
                }
            } else if (hero == 1 && leadC != null && leadC.targetSlot != -1 && GameDisplay.actors[leadC.targetSlot].slot == slot) {
                leadC.targetSlot = -1;
                return;
            }
        } else {
            switch (hero) {
                case 0:
                    if (leadB != null && leadB.targetSlot != -1 && GameDisplay.actors[leadB.targetSlot].slot == slot) {
                        leadB.targetSlot = -1;
                    }
                    if (leadC != null && leadC.targetSlot != -1 && GameDisplay.actors[leadC.targetSlot].slot == slot) {
                        leadC.targetSlot = -1;
                        return;
                    }
                    break;
                case 1:
                    if (leadC != null && leadC.targetSlot != -1 && GameDisplay.actors[leadC.targetSlot].slot == slot) {
                        leadC.targetSlot = -1;
                    }
                    if (leadA != null && leadA.targetSlot != -1 && GameDisplay.actors[leadA.targetSlot].slot == slot) {
                        leadA.targetSlot = -1;
                        return;
                    }
                    break;
                case 2:
                    if (leadB != null && leadB.targetSlot != -1 && GameDisplay.actors[leadB.targetSlot].slot == slot) {
                        leadB.targetSlot = -1;
                    }
                    if (leadA != null && leadA.targetSlot != -1 && GameDisplay.actors[leadA.targetSlot].slot == slot) {
                        leadA.targetSlot = -1;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A 0–100 roll of 0–19 sends the enemy back to idle in retreat; every other roll starts its
     * attack.
     */
    private void chooseAiAction() {
        retreating = false;
        int roll;
        if ((roll = MathUtil.random(0, 100)) < 20) {
            setMode(0);
            setAnim(0, false);
            retreating = true;
            return;
        }
        if (roll < 70) {
            startEnemyAttack();
            return;
        }
        if (roll < 101) {
            startEnemyAttack();
        }
    }

    /**
     * Picks the enemy's attack by type. Type 3 sets shootVariant 1 for rolls 61–100 of 1–100, type
     * 4 uses the far jump for rolls 1–4 of 1–10, type 6 plays anim 14 in mode 6 for rolls above
     * 10, type 7 uses mode 38 for rolls above 30 and freezes otherwise, and type 8 sets
     * burstVariant 0 for rolls 5–10. Type 9 does nothing.
     */
    private void startEnemyAttack() {
        switch (type) {
            case 0:
                setAnim(13, false);
                setMode(44);
                return;
            case 1:
                setAnim(13, false);
                setMode(33);
                return;
            case 2:
                setAnim(13, false);
                setMode(35);
                return;
            case 3:
                setAnim(13, false);
                setMode(33);
                if (MathUtil.random(1, 100) > 60) {
                    shootVariant = 1;
                    return;
                }
                shootVariant = 0;
                return;
            case 4:
                if (MathUtil.random(1, 10) < 5) {
                    setAnim(14, false);
                    setMode(42);
                    jumpVariant = 1;
                    return;
                }
                setAnim(13, false);
                setMode(42);
                jumpVariant = 0;
                return;
            case 5:
                setAnim(13, false);
                setMode(5);
                return;
            case 6:
                {
                    boolean alternate = false;
                    if (MathUtil.random(1, 100) > 10) {
                        alternate = true;
                    }
                    if (alternate) {
                        setAnim(14, false);
                        setMode(6);
                        return;
                    }
                    setAnim(13, false);
                    setMode(5);
                    return;
                }
            case 7:
                if (MathUtil.random(0, 100) > 30) {
                    setAnim(13, false);
                    setMode(38);
                    return;
                }
                setAnim(14, false);
                setMode(45);
                break;
            case 8:
                if (MathUtil.random(1, 10) >= 5) {
                    setAnim(14, false);
                    setMode(43);
                    burstVariant = 0;
                    return;
                }
                setAnim(13, false);
                setMode(43);
                burstVariant = 1;
                return;
            case 9:
                return;
            default:
                break;
        }
    }

    /**
     * Marks the actor dead once its hp is 0 or less; stats must be non-null.
     */
    final void checkDead() {
        if (stats.hp <= 0) {
            dead = true;
        }
    }

    /**
     * Binds a non-controlled hero to its lead reference by type and controlledHero, with reach 40,
     * team 0 and an idle, chain-free start.
     */
    private void becomeAlly() {
        if (controlledHero == 0) {
            if (type == 13) {
                leadB = this;
                attackRange = 40;
            } else if (type == 14) {
                leadC = this;
                attackRange = 40;
            }
            team = 0;
            setMode(0);
            chainActive = false;
            chainTimer = 0;
            return;
        }
        if (controlledHero == 1) {
            if (type == 16) {
                leadA = this;
                attackRange = 40;
            } else if (type == 14) {
                leadC = this;
                attackRange = 40;
            }
            team = 0;
            setMode(0);
            chainActive = false;
            chainTimer = 0;
            return;
        }
        if (controlledHero == 2) {
            if (type == 13) {
                leadB = this;
                attackRange = 40;
            } else if (type == 16) {
                leadA = this;
                attackRange = 40;
            }
            team = 0;
            setMode(0);
            chainActive = false;
            chainTimer = 0;
        }
    }

    /**
     * Ally AI for types 13 and 14: allyChase writes virtual keys, then the mode switch acts on
     * them and runs the skills.
     */
    private void updateAlly() {
        // A frozen ally in an idle or walk mode skips the whole update.
        if (freezeActive && frozenHeroes[type == 13 ? 1 : 2] == 1 && mode <= 4) {
            return;
        }
        if (!GameDisplay.checkFlag(1)) {
            allyChase();
        } else {
            targetSlot = -1;
            hasTarget = false;
            evading = false;
            retreating = false;
            setAnim(0, false);
            setMode(0);
            releaseKeys();
        }
        // Allies reload the shared hero stats on each update, so levels and energy stay in step
        // with the hero screen.
        if (type == 13 && GameDisplay.heroStats[1] != null) {
            stats = GameDisplay.heroStats[1];
        }
        if (type == 14 && GameDisplay.heroStats[2] != null) {
            stats = GameDisplay.heroStats[2];
        }
        switch (mode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                if (!actionPressed(4) && !movePressed(4)) {
                    if (!actionPressed(8) && !movePressed(8)) {
                        if (!actionPressed(1) && !movePressed(1)) {
                            if (!actionPressed(2) && !movePressed(2)) {
                                if (actionPressed(1049088)) {
                                    basicAttack();
                                    break;
                                }
                                setAnim(0, false);
                                setMode(0);
                                break;
                            }
                            // Vertical walking uses setAnim with force true, which restarts the
                            // anim and reloads motion, then the mode.
                            if (mode != 4) {
                                setAnim(2, true);
                                invertVertical();
                                setMode(4);
                            }
                            break;
                        }
                        if (mode != 3) {
                            setAnim(2, true);
                            setMode(3);
                        }
                        break;
                    }
                    if (mode == 2 && !animDone) {
                        break;
                    }
                    setFlipX(false);
                    setAnim(1, true);
                    loadMotion();
                    setMode(2);
                    break;
                }
                if (mode == 1 && !animDone) {
                    break;
                }
                // Walking with flipped facing is refused while hitWall is set, and the early
                // return also skips this update's hit, collision and cooldown steps.
                if (hitWall) {
                    return;
                }
                setFlipX(true);
                setAnim(1, true);
                loadMotion();
                setMode(1);
                break;
            case 5:
                {
                    // After a melee hit, reach goes to 90 only if a 0–5 roll gives 0, energy
                    // covers the skillCosts[0] percentage, and a 1–100 roll is under 20; then
                    // decideAllyAction picks the next move. Heroes are then set to anim 34 if they
                    // are not already playing it.
                    if (animDone) {
                        if (type == 14 || type == 13 || type == 16) {
                            attackRange = 40;
                            if (MathUtil.random(0, 5) == 0) {
                                if (stats.energy >= stats.maxEnergy * stats.skillCosts[0] / 100 && stats != null) {
                                    if (MathUtil.random(1, 100) < 20) {
                                        attackRange = 90;
                                    } else {
                                        attackRange = 40;
                                    }
                                } else {
                                    attackRange = 40;
                                }
                            } else {
                                attackRange = 40;
                            }
                        }
                        decideAllyAction();
                    }
                    if (type != 13 && type != 14 && type != 16) {
                        break;
                    }
                    getBox(1, box);
                    setAnim(34, false);
                    break;
                }
            case 8:
                if (animDone) {
                    setAnim(0, false);
                    setMode(0);
                }
                break;
            case 9:
                if (animDone) {
                    setAnim(0, false);
                    setMode(0);
                }
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                // Ally type 13 fires the same type 28 shots as the controlled hero but does not
                // step the anims; decideAllyAction takes over when the anim ends.
                if (type == 13) {
                    if (anim <= 39 + (stats.rankOne << 1)) {
                        addFlags(2);
                        getBox(1, box);
                        if (box[0] != box[2]) {
                            shotCount++;
                            box[1] = (short) (yPos >> 8);
                            int offsetX;
                            if (leadB.flipX) {
                                offsetX = -30;
                            } else {
                                offsetX = 10;
                            }
                            Actor shot = spawnProjectile(28, 1, (box[0] << 8) + (offsetX << 8), (box[1] << 8) - 8960, !flipX, true);
                            shot.ownerSlot = slot;
                            shot.stats = stats;
                            shot.team = team;
                            shot.projectile = true;
                            shot.depth = 20;
                        }
                    }
                } else if (type == 14) {
                    // Ally type 14 steps anims up to 39 + 2 * rankOne + 1. Frames with an attack
                    // box fire two type 30 beams: anim 1 at 40 px (10240), one depth below leadC,
                    // and anim 2 at 160 px (40960), owned by leadC, ten depths above it; both
                    // start 30 px up.
                    if (animDone) {
                        if (anim < 39 + (stats.rankOne << 1) + 1) {
                            setAnim(anim + 1, true);
                        } else {
                            setAnim(0, false);
                            setMode(0);
                        }
                    }
                    if (anim <= 39 + (stats.rankOne << 1) + 1) {
                        addFlags(16);
                        getBox(1, box);
                        if (box[0] != box[2]) {
                            box[1] = (short) (yPos >> 8);
                            if (leadC.flipX) {
                                Actor shot = spawnProjectile(30, 1, (box[0] << 8) - 10240, (box[1] << 8) - 7680, flipX, true);
                                shot.ownerSlot = slot;
                                shot.stats = stats;
                                shot.team = team;
                                shot.projectile = true;
                                shot.setFlags(16);
                                shot.team = 0;
                                shot.depth = leadC.depth - 1;
                            } else {
                                Actor shot = spawnProjectile(30, 1, (box[0] << 8) + 10240, (box[1] << 8) - 7680, flipX, true);
                                shot.ownerSlot = slot;
                                shot.stats = stats;
                                shot.team = team;
                                shot.projectile = true;
                                shot.setFlags(16);
                                shot.team = 0;
                                shot.depth = leadC.depth - 1;
                            }
                        }
                    }
                    if (anim <= 39 + (stats.rankOne << 1) + 1) {
                        addFlags(16);
                        getBox(1, box);
                        if (box[0] != box[2]) {
                            box[1] = (short) (yPos >> 8);
                            if (leadC.flipX) {
                                Actor shot = spawnProjectile(30, 2, (box[0] << 8) - 40960, (box[1] << 8) - 7680, flipX, true);
                                shot.ownerSlot = leadC.slot;
                                shot.stats = leadC.stats;
                                shot.team = leadC.team;
                                shot.projectile = true;
                                shot.setFlags(16);
                                shot.team = 0;
                                shot.depth = leadC.depth + 10;
                            } else {
                                Actor shot = spawnProjectile(30, 2, (box[0] << 8) + 40960, (box[1] << 8) - 7680, flipX, true);
                                shot.ownerSlot = leadC.slot;
                                shot.stats = leadC.stats;
                                shot.team = leadC.team;
                                shot.projectile = true;
                                shot.setFlags(16);
                                shot.team = 0;
                                shot.depth = leadC.depth + 10;
                            }
                        }
                    }
                } else {
                    // Ally type 16 fires a type 29 shot only on anim 40 + 2 * rankOne.
                    if (type == 16 && anim == 40 + (stats.rankOne << 1)) {
                        addFlags(2);
                        getBox(1, box);
                        if (box[0] != box[2]) {
                            box[1] = (short) (yPos >> 8);
                            Actor shot = spawnProjectile(29, 2, box[0] << 8, box[1] << 8, flipX, true);
                            shot.ownerSlot = slot;
                            shot.stats = stats;
                            shot.team = team;
                            shot.projectile = true;
                        }
                    }
                }
                if (animDone) {
                    decideAllyAction();
                }
                break;
            // Death anims run 14, 15, 16 then 12; after that the lead is reported down, cleared
            // and removed with its record marked.
            case 28:
                if (animDone) {
                    if (anim == 14) {
                        setAnim(15, false);
                        break;
                    }
                    if (anim == 15) {
                        setAnim(16, false);
                        break;
                    }
                    if (anim == 16) {
                        setAnim(12, false);
                        break;
                    }
                    if (this == leadB) {
                        GameDisplay.leadBDown = true;
                        leadB = null;
                        remove(true);
                        break;
                    }
                    if (this == leadC) {
                        leadC = null;
                        GameDisplay.leadCDown = true;
                        remove(true);
                    }
                }
                break;
            case 32:
                if (animDone) {
                    setAnim(0, false);
                    setMode(0);
                }
                break;
            case 36:
            case 37:
                if (animDone) {
                    setMode(0);
                    setAnim(0, false);
                    targetSlot = -1;
                    evading = false;
                    retreating = false;
                }
                break;
            default:
                break;
        }
        // If GameDisplay already reports this lead down and no script event is pending, it is
        // removed.
        if (!scriptTriggered) {
            if (this == leadB && GameDisplay.leadBDown) {
                GameDisplay.leadBDown = true;
                leadB = null;
                remove(true);
            } else if (this == leadC && GameDisplay.leadCDown) {
                leadC = null;
                GameDisplay.leadCDown = true;
                remove(true);
            }
        }
        hitWall = false;
        checkHits();
        handleCollisions();
        clampToMap();
        hitCooldown--;
        if (hitCooldown < 0) {
            hitCooldown = 0;
        }
    }

    /**
     * Controlled type 14. Direction masks are tested before any button here, unlike type 13, so
     * holding a direction blocks attacks.
     */
    private void updateHeroThree() {
        switch (mode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                if (!dead) {
                    if (freezeActive && frozenHeroes[2] == 1) {
                        return;
                    }
                    if (!GameDisplay.keyPressed(260) && !GameDisplay.keyHeld(260)) {
                        if (!GameDisplay.keyPressed(1032) && !GameDisplay.keyHeld(1032)) {
                            if (!GameDisplay.keyPressed(65) && !GameDisplay.keyHeld(65)) {
                                if (!GameDisplay.keyPressed(4098) && !GameDisplay.keyHeld(4098)) {
                                    if (GameDisplay.keyPressed(1049088)) {
                                        meleeAttack();
                                        break;
                                    }
                                    if (!(GameDisplay.keyPressed(32) | GameDisplay.softKeyPressed(0, GameDisplay.touchState))) {
                                        GameDisplay.pollKeys();
                                        if (!(GameDisplay.keyPressed(128) | GameDisplay.softKeyPressed(1, GameDisplay.touchState))) {
                                            GameDisplay.pollKeys();
                                            if (GameDisplay.keyPressed(2048)) {
                                                skillOne();
                                                break;
                                            }
                                            if (GameDisplay.keyPressed(8192)) {
                                                skillTwo();
                                                break;
                                            }
                                            if (GameDisplay.keyPressed(16)) {
                                                skillThree();
                                                break;
                                            }
                                            if (!GameDisplay.keyPressed(65536)) {
                                                setAnim(0, false);
                                                setMode(0);
                                            }
                                            break;
                                        }
                                        GameDisplay.heroCommand(this, 3);
                                        break;
                                    }
                                    GameDisplay.heroCommand(this, 1);
                                    break;
                                }
                                if (mode != 4) {
                                    setAnim(2, true);
                                    loadMotion();
                                    invertVertical();
                                    setMode(4);
                                }
                                break;
                            }
                            if (mode != 3) {
                                setAnim(2, true);
                                loadMotion();
                                setMode(3);
                            }
                            break;
                        }
                        if (mode == 2 && !animDone) {
                            break;
                        }
                        if (flipX) {
                            setFlipX(false);
                        }
                        setAnim(1, animDone);
                        loadMotion();
                        setMode(2);
                        break;
                    }
                    if (mode == 1 && !animDone) {
                        break;
                    }
                    if (!flipX) {
                        setFlipX(true);
                    }
                    setAnim(1, animDone);
                    loadMotion();
                    setMode(1);
                }
                break;
            case 5:
                // Finishing melee anim 38 fires a type 14 shot, anim 9, when the attack box is
                // present, then closes the chain window.
                if (animDone) {
                    chainTimer = 0;
                    if (anim == 38) {
                        addFlags(16);
                        getBox(1, box);
                        if (box[0] != box[2]) {
                            box[1] = (short) (yPos >> 8);
                            int offsetX;
                            if (flipX) {
                                offsetX = -12800;
                            } else {
                                offsetX = 12800;
                            }
                            // 12800 is 50 px in the facing direction, 1280 adds 5 px and 512 lifts
                            // the shot 2 px; it draws 100 depths above leadC.
                            Actor shot = spawnProjectile(14, 9, (box[0] << 8) + 1280 + offsetX, (box[1] << 8) - 512, flipX, true);
                            shot.ownerSlot = slot;
                            shot.stats = stats;
                            shot.team = team;
                            shot.setFlags(16);
                            shot.projectile = true;
                            shot.depth = leadC.depth + 100;
                        }
                        chainActive = false;
                    } else {
                        chainActive = true;
                    }
                    if (anim == 35) {
                        setAnim(36, false);
                        lastAnim = anim;
                        break;
                    }
                    lastAnim = anim;
                    if (GameDisplay.keyPressed(1049088)) {
                        meleeAttack();
                        break;
                    }
                    setAnim(0, false);
                    setMode(0);
                }
                break;
            case 8:
                if (animDone) {
                    setAnim(0, false);
                    setMode(0);
                }
                break;
            case 9:
                if (animDone) {
                    setAnim(0, false);
                    setMode(0);
                }
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                // Skill one fires the same two type 30 beams as the ally path, at 40 px and 160
                // px, on frames with an attack box.
                if (type == 14) {
                    if (animDone) {
                        if (anim < 39 + (GameDisplay.heroStats[2].rankOne << 1) + 1) {
                            setAnim(anim + 1, true);
                        } else {
                            setAnim(0, false);
                            setMode(0);
                        }
                    }
                    if (anim <= 39 + (GameDisplay.heroStats[2].rankOne << 1) + 1) {
                        addFlags(16);
                        getBox(1, box);
                        if (box[0] != box[2]) {
                            box[1] = (short) (yPos >> 8);
                            if (leadC.flipX) {
                                Actor shot = spawnProjectile(30, 1, (box[0] << 8) - 10240, (box[1] << 8) - 7680, flipX, true);
                                shot.ownerSlot = slot;
                                shot.stats = stats;
                                shot.team = team;
                                shot.projectile = true;
                                shot.setFlags(16);
                                shot.team = 0;
                                shot.depth = leadC.depth - 1;
                            } else {
                                Actor shot = spawnProjectile(30, 1, (box[0] << 8) + 10240, (box[1] << 8) - 7680, flipX, true);
                                shot.ownerSlot = slot;
                                shot.stats = stats;
                                shot.team = team;
                                shot.projectile = true;
                                shot.setFlags(16);
                                shot.team = 0;
                                shot.depth = leadC.depth - 1;
                            }
                        }
                    }
                    if (anim <= 39 + (GameDisplay.heroStats[2].rankOne << 1) + 1) {
                        addFlags(16);
                        getBox(1, box);
                        if (box[0] != box[2]) {
                            box[1] = (short) (yPos >> 8);
                            if (leadC.flipX) {
                                Actor shot = spawnProjectile(30, 2, (box[0] << 8) - 40960, (box[1] << 8) - 7680, flipX, true);
                                shot.ownerSlot = leadC.slot;
                                shot.stats = leadC.stats;
                                shot.team = leadC.team;
                                shot.projectile = true;
                                shot.setFlags(16);
                                shot.team = 0;
                                shot.depth = leadC.depth + 10;
                                break;
                            }
                            Actor shot = spawnProjectile(30, 2, (box[0] << 8) + 40960, (box[1] << 8) - 7680, flipX, true);
                            shot.ownerSlot = leadC.slot;
                            shot.stats = leadC.stats;
                            shot.team = leadC.team;
                            shot.projectile = true;
                            shot.setFlags(16);
                            shot.team = 0;
                            shot.depth = leadC.depth + 10;
                        }
                    }
                }
                break;
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                // Skill two fires the type 14 shot from the final anim 49 + rankTwo only.
                if (type == 14) {
                    if (animDone) {
                        if (anim < 49 + stats.rankTwo) {
                            setAnim(anim + 1, true);
                        } else {
                            setAnim(0, false);
                            setMode(0);
                        }
                    }
                    if (anim == 49 + stats.rankTwo) {
                        addFlags(16);
                        getBox(1, box);
                        if (box[0] != box[2]) {
                            box[1] = (short) (yPos >> 8);
                            int offsetX;
                            if (flipX) {
                                offsetX = -12800;
                            } else {
                                offsetX = 12800;
                            }
                            Actor shot = spawnProjectile(14, 9, (box[0] << 8) + 1280 + offsetX, (box[1] << 8) - 512, flipX, true);
                            shot.ownerSlot = slot;
                            shot.stats = stats;
                            shot.team = team;
                            shot.setFlags(16);
                            shot.projectile = true;
                            shot.depth = leadC.depth + 100;
                        }
                    }
                }
                break;
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                if (type == 14) {
                    if (animDone) {
                        if (anim < 56) {
                            clearAttackFlag(32);
                            setAnim(anim + 1, true);
                        } else {
                            speedX = 0;
                            accelX = 0;
                            speedY = 0;
                            accelY = 0;
                            // Before each phase jump the hero is moved 10 px (2560) in its facing
                            // direction.
                            if (flipX) {
                                xPos -= 2560;
                            } else {
                                xPos += 2560;
                            }
                            if (anim < 57) {
                                setAnim(57 + stats.rankThree, true);
                            } else if (anim < 62) {
                                setAnim(62 + stats.rankThree, true);
                            } else {
                                setAnim(0, false);
                                setMode(0);
                            }
                        }
                    }
                    if (anim == 54) {
                        getBox(1, box);
                        if (box[0] != box[2]) {
                            spawnSlash(this);
                            animDone = true;
                        }
                        break;
                    }
                    // Steering works as for type 13: direction keys reload motion, vertical speed
                    // comes from |accelX|, and no key stops the hero.
                    if (anim == 57 + stats.rankThree) {
                        if (!GameDisplay.keyPressed(260) && !GameDisplay.keyHeld(260)) {
                            if (!GameDisplay.keyPressed(1032) && !GameDisplay.keyHeld(1032)) {
                                if (!GameDisplay.keyPressed(65) && !GameDisplay.keyHeld(65)) {
                                    if (!GameDisplay.keyPressed(4098) && !GameDisplay.keyHeld(4098)) {
                                        speedX = 0;
                                        accelX = 0;
                                        speedY = 0;
                                        accelY = 0;
                                        break;
                                    }
                                    loadMotion();
                                    accelY = -Math.abs(accelX);
                                    invertVertical();
                                    break;
                                }
                                loadMotion();
                                accelY = -Math.abs(accelX);
                                break;
                            }
                            setFlipX(false);
                            loadMotion();
                            break;
                        }
                        setFlipX(true);
                        loadMotion();
                    }
                }
                break;
            case 28:
                if (animDone) {
                    if (animDone) {
                        if (cutsceneStep == 3) {
                            setAnim(14, false);
                        } else if (cutsceneStep > 3 && cutsceneStep < 7) {
                            setAnim(15, false);
                        } else if (cutsceneStep > 7 && cutsceneStep < 10) {
                            setAnim(16, false);
                        } else if (cutsceneStep > 13) {
                            setAnim(12, false);
                        }
                    } else {
                        remove(false);
                        if (this == leadB) {
                            GameDisplay.leadBDown = true;
                            leadB = null;
                        } else if (this == leadC) {
                            GameDisplay.leadCDown = true;
                            leadC = null;
                        }
                    }
                }
                if (cutsceneFinished && anim == 12) {
                    if (!GameDisplay.keyPressed(GameDisplay.CONFIRM)) {
                        GameDisplay.clearKeys(0);
                        break;
                    }
                    GameDisplay.resetKeys();
                    GameDisplay.setGameState(GameDisplay.GAME_OVER);
                }
                break;
            case 32:
                if (animDone) {
                    setAnim(0, false);
                    setMode(0);
                }
                break;
            default:
                break;
        }
        if (chainActive) {
            chainTimer++;
            if (chainTimer >= 5) {
                chainActive = false;
            }
        }
        if (++comboTimeout >= 20) {
            comboCount = 0;
        }
        for (short s = 0; s < GameDisplay.table(12).length; s += 2) {
            if (anim == GameDisplay.table(12)[s]) {
                GameDisplay.playSound((byte) GameDisplay.table(12)[s + 1]);
            }
        }
        this.hitWall = false;
        checkHits();
        handleCollisions();
        clampToMap();
        hitCooldown--;
        if (hitCooldown < 0) {
            hitCooldown = 0;
        }
    }

    /**
     * Picks the next move for whichever lead this ally is. leadB rolls 0–50: 0–9 pause, 10–39
     * attack, 40–49 retreat, 50 nothing. leadC and leadA roll 0–100: 0–39 pause, 40–89 attack,
     * 90–99 retreat, 100 nothing. Without a target the ally pauses in mode 32.
     */
    private void decideAllyAction() {
        if (this == leadB) {
            retreating = false;
            int roll;
            if (targetSlot != -1 && (roll = MathUtil.random(0, 50)) >= 10) {
                if (roll < 40) {
                    basicAttack();
                } else if (roll < 50) {
                    setMode(0);
                    setAnim(0, false);
                    retreating = true;
                }
            } else {
                setAnim(0, false);
                setMode(32);
            }
        }
        if (this == leadC) {
            retreating = false;
            int roll;
            if (targetSlot != -1 && (roll = MathUtil.random(0, 100)) >= 40) {
                if (roll < 90) {
                    basicAttack();
                } else if (roll < 100) {
                    setMode(0);
                    setAnim(0, false);
                    retreating = true;
                }
            } else {
                setAnim(0, false);
                setMode(32);
            }
        }
        if (this == leadA) {
            retreating = false;
            int roll;
            if (targetSlot != -1 && (roll = MathUtil.random(0, 100)) >= 40) {
                if (roll < 90) {
                    basicAttack();
                    return;
                }
                if (roll < 100) {
                    setMode(0);
                    setAnim(0, false);
                    retreating = true;
                    return;
                }
            } else {
                setAnim(0, false);
                setMode(32);
            }
        }
    }

    /**
     * Ally chase: picks an enemy target or a lead to follow, writes virtual keys toward it and
     * calls decideAllyAction when in attack range.
     */
    private void allyChase() {
        switch (mode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                {
                    int index = GameDisplay.firstActor;
                    getBodyBox(0, boxA);
                    int best = 76800;
                    // A new target is searched only while none is held: for hero 0 when this ally
                    // is alive, for hero 1 while leadB is up, and for hero 2 while leadC is up.
                    if (targetSlot == -1 && !dead && controlledHero == 0 || targetSlot == -1 && !GameDisplay.leadBDown && controlledHero == 1
                            || targetSlot == -1 && !GameDisplay.leadCDown && controlledHero == 2) {
                        while (index >= 0) {
                            short next = GameDisplay.nextActor[index];
                            Actor other = GameDisplay.actors[index];
                            if (isOpponent(other) && other.type != 15 && other.ownerSlot != slot && other != this) {
                                int dx = other.xPos - xPos >> 8;
                                int dy = other.yPos - this.yPos >> 8;
                                // Candidates more than 240 px in positive x or 320 px in positive
                                // y are skipped.
                                if (dx > 240 || dy > 320) {
                                    index = next;
                                    continue;
                                }
                                // Once this pass has picked a target, a candidate the other ally
                                // already targets is skipped and best resets to 76800, so the next
                                // candidate that scores lower replaces the pick.
                                switch (controlledHero) {
                                    case 0:
                                        if (this == leadC) {
                                            if (leadB != null && leadB.targetSlot == index && targetSlot != -1) {
                                                index = next;
                                                best = 76800;
                                                continue;
                                            }
                                            break;
                                        }
                                        if (this == leadB && leadC != null && leadC.targetSlot == index && targetSlot != -1) {
                                            index = next;
                                            best = 76800;
                                            continue;
                                        }
                                        break;
                                    case 1:
                                        if (this == leadC) {
                                            if (leadA != null && leadA.targetSlot == index && targetSlot != -1) {
                                                index = next;
                                                best = 76800;
                                                continue;
                                            }
                                            break;
                                        }
                                        if (this == leadA && leadC != null && leadC.targetSlot == index && targetSlot != -1) {
                                            index = next;
                                            best = 76800;
                                            continue;
                                        }
                                        break;
                                    case 2:
                                        if (this == leadA) {
                                            if (leadB != null && leadB.targetSlot == index && targetSlot != -1) {
                                                index = next;
                                                best = 76800;
                                                continue;
                                            }
                                            break;
                                        }
                                        if (this == leadB && leadA != null && leadA.targetSlot == index && targetSlot != -1) {
                                            index = next;
                                            best = 76800;
                                            continue;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                other.getBodyBox(0, boxB);
                                int area;
                                if (dx > 0) {
                                    if (dy > 0) {
                                        area = (boxB[0] - boxA[2]) * (boxB[1] - boxA[3]);
                                    } else {
                                        area = (boxB[0] - boxA[2]) * (boxA[3] - boxB[1]);
                                    }
                                } else if (dy > 0) {
                                    area = (boxA[0] - boxB[2]) * (boxA[3] - boxB[1]);
                                } else {
                                    area = (boxA[0] - boxB[2]) * (boxA[1] - boxB[3]);
                                }
                                if (Math.abs(area) < best) {
                                    best = Math.abs(area);
                                    targetSlot = index;
                                }
                            }
                            index = next;
                        }
                    }
                    releaseKeys();
                    Actor target = null;
                    // Without an enemy, allies follow a lead. For hero 0, leadC follows leadB once
                    // hero B has joined and leadA otherwise. For hero 1, leadC follows leadA until
                    // it is defeated and leadB otherwise. For hero 2, leadC follows leadB once
                    // joined. Other allies follow the controlled lead.
                    if (controlledHero == 0) {
                        if (targetSlot != -1) {
                            target = GameDisplay.actors[targetSlot];
                        } else if (this == leadC) {
                            if (Progress.heroBJoined && leadB != null) {
                                target = leadB;
                            } else {
                                target = leadA;
                            }
                        } else {
                            target = leadA;
                        }
                        if (target == null) {
                            targetSlot = -1;
                            evading = false;
                            retreating = false;
                        }
                    } else if (controlledHero == 1) {
                        if (targetSlot != -1) {
                            target = GameDisplay.actors[targetSlot];
                        } else if (this == leadC) {
                            if (!leadADefeated && leadA != null) {
                                target = leadA;
                            } else {
                                target = leadB;
                            }
                        } else {
                            target = leadB;
                        }
                        if (target == null) {
                            targetSlot = -1;
                            evading = false;
                            retreating = false;
                        }
                    } else if (controlledHero == 2) {
                        if (targetSlot != -1) {
                            target = GameDisplay.actors[targetSlot];
                        } else if (this == leadC) {
                            if (Progress.heroBJoined && leadB != null) {
                                target = leadB;
                            } else {
                                target = leadC;
                            }
                        } else {
                            target = leadC;
                        }
                        if (target == null) {
                            targetSlot = -1;
                            evading = false;
                            retreating = false;
                        }
                    }
                    if (target != null) {
                        int dx = target.xPos - xPos >> 8;
                        int dy = target.yPos - this.yPos >> 8;
                        target.getBodyBox(0, boxA);
                        int reachX = Math.abs(boxA[2] - boxA[0]);
                        int reachY = Math.abs(boxA[3] - boxA[1]);
                        // A non-hero target 240 px or more away is dropped.
                        if (Math.abs(dx) >= 240 && !GameDisplay.isHeroType(target.type)) {
                            targetSlot = -1;
                            evading = false;
                            retreating = false;
                            return;
                        }
                        // When following, the acceptable gap grows: reach becomes three foot
                        // widths and a height of 100 px, so a 24 px wide lead gives 72 by 100.
                        if (targetSlot == -1) {
                            reachX += reachX << 1;
                            reachY += reachY << 2;
                        }
                        // In range with a target, the ally backs off when closer than reachX - 10
                        // and otherwise faces it and attacks. Out of range it closes the vertical
                        // gap first, then the horizontal one.
                        if (!retreating && !evading) {
                            if (Math.abs(dx) <= reachX && Math.abs(dy) <= reachY) {
                                if (Math.abs(dx) < reachX - 10 && targetSlot != -1) {
                                    if (dx < 0) {
                                        setFlipX(false);
                                        pressMove(8);
                                    } else {
                                        setFlipX(true);
                                        pressMove(4);
                                    }
                                } else if (targetSlot != -1) {
                                    if (dx > 0) {
                                        setFlipX(false);
                                    } else {
                                        setFlipX(true);
                                    }
                                    releaseKeys();
                                    pressAction(512);
                                }
                                // A wall hit turns the ally around, lets it choose a new action
                                // when it has a target, and starts an evade.
                                if (hitWall) {
                                    setFlipX(!flipX);
                                    if (targetSlot != -1) {
                                        releaseKeys();
                                        decideAllyAction();
                                    }
                                    evading = true;
                                }
                            } else if (Math.abs(dy) > reachY) {
                                if (dy < 0) {
                                    pressMove(1);
                                } else {
                                    pressMove(2);
                                }
                            } else if (Math.abs(dx) > reachX) {
                                if (dx < 0) {
                                    setFlipX(true);
                                    pressMove(4);
                                } else {
                                    setFlipX(false);
                                    pressMove(8);
                                }
                            }
                            // Within attackRange horizontally and reach vertically, the ally stops
                            // and chooses its action.
                            if (targetSlot != -1 && Math.abs(dx) <= attackRange && Math.abs(dy) <= reachY) {
                                releaseKeys();
                                decideAllyAction();
                                return;
                            }
                            break;
                        }
                        // Evading walks on in the current facing, drops the target beyond reachX,
                        // and attacks again only if the target is itself evading or retreating and
                        // within range.
                        if (evading) {
                            if (Math.abs(dx) > 0) {
                                if (flipX) {
                                    setFlipX(true);
                                    pressMove(4);
                                } else {
                                    setFlipX(false);
                                    pressMove(8);
                                }
                                if (Math.abs(dx) > reachX) {
                                    evading = false;
                                    retreating = false;
                                    targetSlot = -1;
                                }
                                if (!target.evading && !target.retreating || Math.abs(dx) > attackRange || Math.abs(dy) > reachY) {
                                    break;
                                }
                                releaseKeys();
                                decideAllyAction();
                                return;
                            }
                            break;
                        }
                        // Retreat is like the enemy's: back away within reachX + 100 - attackRange
                        // / 2. With a calm target the retreat ends at attackRange + 20 px; past
                        // the distance the ally pauses in mode 32.
                        if (Math.abs(dx) <= reachX + (100 - (attackRange >> 1))) {
                            if (dx < 0) {
                                setFlipX(false);
                                pressMove(8);
                            } else {
                                setFlipX(true);
                                pressMove(4);
                            }
                            if (hitWall) {
                                retreating = false;
                                evading = true;
                                targetSlot = -1;
                            }
                            if (!target.evading && !target.retreating) {
                                if (Math.abs(dx) >= attackRange + 20) {
                                    retreating = false;
                                    targetSlot = -1;
                                    return;
                                }
                                break;
                            }
                            if (Math.abs(dx) <= attackRange && Math.abs(dy) <= reachY) {
                                releaseKeys();
                                decideAllyAction();
                                return;
                            }
                            break;
                        }
                        retreating = false;
                        targetSlot = -1;
                        setAnim(0, false);
                        setMode(32);
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Decides whether other is a valid hit or chase target for this actor. Untargetable actors
     * without flag 8 or 16 never are. Non-lead actors match other against enemyTypes, except team
     * 0 actors with flag 16; leads and those team 0 shots match monsters. hostileTypes and
     * opposite teams (0 against 1) also count.
     */
    private boolean isOpponent(Actor other) {
        if (!GameDisplay.isTargetable(other) && !other.hasFlag(8) && !other.hasFlag(16)) {
            return false;
        }
        if (this != leadA && this != leadB && this != leadC && (team != 0 || !hasFlag(16))) {
            if (hasFlag(8)) {
                for (byte i = 0; i < GameDisplay.enemyTypes.length; i++) {
                    if (other.type == GameDisplay.enemyTypes[i]) {
                        return true;
                    }
                }
            } else {
                for (byte i = 0; i < GameDisplay.enemyTypes.length; i++) {
                    if (other.type == GameDisplay.enemyTypes[i]) {
                        return true;
                    }
                }
            }
        } else if (GameDisplay.isMonster(other)) {
            return true;
        }
        for (byte i = 0; i < GameDisplay.hostileTypes.length; i++) {
            if (other.type == GameDisplay.hostileTypes[i]) {
                return true;
            }
        }
        if (team == 0) {
            if (other.team == 1) {
                return true;
            }
        } else if (team == 1 && other.team == 0) {
            return true;
        }
        return false;
    }

    /**
     * Empties both virtual key sets; AI code calls it before writing new choices.
     */
    private void releaseKeys() {
        actionKeys = 0;
        moveKeys = 0;
    }

    /**
     * Sets bit 0x200 whatever the argument; that bit lies inside the attack mask 1049088.
     */
    private void pressAction(int key) {
        actionKeys |= 0x200;
    }

    /**
     * The move bits 4, 8, 1 and 2 lie inside the direction masks 260, 1032, 65 and 4098, so
     * movePressed with a player mask sees them.
     */
    private void pressMove(int key) {
        moveKeys |= key;
    }

    private boolean actionPressed(int key) {
        if ((actionKeys & key) != 0) {
            return true;
        }
        return false;
    }

    private boolean movePressed(int key) {
        if ((moveKeys & key) != 0) {
            return true;
        }
        return false;
    }

    /**
     * The snap routines overwrite accelX and accelY as a step counter; these three keep and
     * restore the real motion and apply one tick of it to the position.
     */
    private void saveMotion() {
        savedAccelX = accelX;
        savedAccelY = accelY;
    }

    private void applyMotion() {
        xPos += accelX;
        yPos += accelY;
    }

    private void restoreMotion() {
        accelX = savedAccelX;
        accelY = savedAccelY;
    }

    /**
     * Moves a walking actor along one axis, picked by the sign of accel with the priority flipped
     * x, unflipped x, up, down. With no solid tile within five cells the full motion applies;
     * otherwise the snap routine moves it up to the tile. Flag 1 skips movement.
     */
    private void resolveTileCollision() {
        saveMotion();
        getBox(0, box);
        edgeCell = -1;
        if (!hasFlag(1)) {
            if (movingLeft()) {
                int result;
                if ((result = scanTilesHorizontal(box, 1)) == -1) {
                    applyMotion();
                } else if (result == 10) {
                    snapHorizontal(1);
                }
            } else if (movingRight()) {
                int result;
                if ((result = scanTilesHorizontal(box, 2)) == -1) {
                    applyMotion();
                } else if (result == 10) {
                    snapHorizontal(2);
                }
            } else if (movingUp()) {
                int result;
                if ((result = scanTilesVertical(box, 3)) == -1) {
                    applyMotion();
                } else if (result == 10) {
                    snapVertical(3);
                }
            } else if (movingDown()) {
                int result;
                if ((result = scanTilesVertical(box, 4)) == -1) {
                    applyMotion();
                } else if (result == 10) {
                    snapVertical(4);
                }
            }
        }
        restoreMotion();
    }

    private boolean movingLeft() {
        if (accelX < 0) {
            return true;
        }
        return false;
    }

    private boolean movingRight() {
        if (accelX > 0) {
            return true;
        }
        return false;
    }

    private boolean movingUp() {
        if (accelY < 0) {
            return true;
        }
        return false;
    }

    private boolean movingDown() {
        if (accelY > 0) {
            return true;
        }
        return false;
    }

    /**
     * Allocates a fresh grid with rows lines of five cells, all marked free (-1).
     */
    private static void clearTileGrid(int rows) {
        tileGrid = new byte[rows][5];
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < 5; col++) {
                tileGrid[row][col] = -1;
            }
        }
    }

    /**
     * Scans five tile columns outward from the box's leading edge (80 px) across the tile rows of
     * the 20 px footprint, filling tileGrid. Side 1 scans toward lower x, side 2 toward higher x.
     * Returns 10 if a cell is solid or off the map, else -1.
     */
    private int scanTilesHorizontal(short[] bounds, int side) {
        int column;
        if (side == 1) {
            column = bounds[0] < 0 ? -1 : bounds[0] / 16;
        } else {
            if (side != 2) {
                return -1;
            }
            column = bounds[2] < 0 ? -1 : bounds[2] / 16;
        }
        // The footprint band runs from 20 px (5120) above yPos to yPos. At y 112 the rows are 92 /
        // 16 = 5 up to 112 / 16 = 7, so rows 5 and 6 are scanned.
        int topRow = yPos - 5120 < 0 ? -1 : (yPos - 5120 >> 8) / 16;
        int bottomRow = (yPos >> 8) / 16;
        int rows = bottomRow - topRow;
        clearTileGrid(rows);
        int cell = column;
        edgeCell = column;
        boolean found = false;
        for (int row = 0; row < rows; row++) {
            for (int step = 0; step < 5; step++) {
                if (side == 1) {
                    cell = edgeCell - step;
                } else if (side == 2) {
                    cell = edgeCell + step;
                }
                if (cell < 0) {
                    tileGrid[row][step] = 15;
                    found = true;
                } else {
                    int tile;
                    if ((tile = GameDisplay.tileAt(cell, topRow + row)) >= 0) {
                        tile = GameDisplay.tileAttributes[2][tile];
                    }
                    if (tile >= 0) {
                        tileGrid[row][step] = (byte) tile;
                        found = true;
                    }
                }
            }
        }
        if (found) {
            return 10;
        }
        return -1;
    }

    /**
     * Places the leading edge one pixel short of the first solid column on the way. Large motion
     * (16 px or more) probes 15 px (3840) from the edge; smaller motion probes with the full
     * original motion and, if clear, applies it. Example: left edge 50 with column 2 solid sets
     * the new left to (2 + 1) * 16 + 1 = 49, moving 1 px.
     */
    private void snapHorizontal(int side) {
        boolean lastStep = false;
        for (int attempt = 0; attempt < 5; attempt++) {
            int step;
            if (Math.abs(accelX >> 8) >= 16) {
                if (side == 1) {
                    accelX += 3840;
                    step = -3840;
                } else {
                    accelX -= 3840;
                    step = 3840;
                }
            } else {
                lastStep = true;
                restoreMotion();
                step = accelX;
            }
            int column;
            int gridIndex;
            if (side == 1) {
                column = (box[0] + (step >> 8)) / 16;
                gridIndex = edgeCell - column;
            } else {
                column = (box[2] + (step >> 8)) / 16;
                gridIndex = column - edgeCell;
            }
            for (int row = 0; row < tileGrid.length; row++) {
                if (gridIndex < 0) {
                    return;
                }
                if (tileGrid[row][gridIndex] != -1) {
                    if (side == 1) {
                        xPos -= box[0] - (column + 1 << 4) - 1 << 8;
                        return;
                    }
                    // The right edge goes one pixel before the solid column's start: right 60 with
                    // column 4 solid moves 64 - 60 - 1 = 3 px.
                    xPos += (column << 4) - box[2] - 1 << 8;
                    return;
                }
                if (row == tileGrid.length - 1 && lastStep) {
                    restoreMotion();
                    applyMotion();
                    return;
                }
            }
        }
    }

    /**
     * Vertical counterpart: scans five tile rows outward from the footprint top (up, side 3) or
     * the box bottom (down, side 4) across each column the box spans. Left 20 and right 40 span
     * columns 1 and 2, giving two grid lines.
     */
    private int scanTilesVertical(short[] bounds, int side) {
        int leftColumn = bounds[0] < 0 ? -1 : bounds[0] / 16;
        int rightColumn = bounds[2] < 0 ? -1 : bounds[2] / 16;
        int row;
        if (side == 3) {
            row = yPos - 5120 < 0 ? -1 : (yPos - 5120 >> 8) / 16;
        } else {
            if (side != 4) {
                return -1;
            }
            row = bounds[3] < 0 ? -1 : bounds[3] / 16;
        }
        int columns = rightColumn - leftColumn + 1;
        clearTileGrid(columns);
        int cell = row;
        edgeCell = row;
        boolean found = false;
        for (int column = 0; column < columns; column++) {
            for (int step = 0; step < 5; step++) {
                if (side == 3) {
                    cell = edgeCell - step;
                } else if (side == 4) {
                    cell = edgeCell + step;
                }
                if (cell < 0) {
                    tileGrid[column][step] = 15;
                    found = true;
                } else {
                    int tile;
                    if ((tile = GameDisplay.tileAt(leftColumn + column, cell)) >= 0) {
                        tile = GameDisplay.tileAttributes[2][tile];
                    }
                    if (tile >= 0) {
                        tileGrid[column][step] = (byte) tile;
                        found = true;
                    }
                }
            }
        }
        if (found) {
            return 10;
        }
        return -1;
    }

    /**
     * Vertical snap, as snapHorizontal: moving up, the top of the 20 px footprint lands at (row +
     * 1) * 16 + 1; moving down, the box bottom lands at row * 16 - 1.
     */
    private void snapVertical(int side) {
        int top = yPos - 5120 >> 8;
        boolean lastStep = false;
        for (int attempt = 0; attempt < 5; attempt++) {
            int step;
            if (Math.abs(accelY >> 8) >= 16) {
                if (side == 3) {
                    accelY += 3840;
                    step = -3840;
                } else {
                    accelY -= 3840;
                    step = 3840;
                }
            } else {
                lastStep = true;
                restoreMotion();
                step = accelY;
            }
            int row;
            int gridIndex;
            if (side == 3) {
                row = (top + (step >> 8)) / 16;
                gridIndex = edgeCell - row;
            } else {
                row = (box[3] + (step >> 8)) / 16;
                gridIndex = row - edgeCell;
            }
            for (int column = 0; column < tileGrid.length; column++) {
                if (tileGrid[column][gridIndex] != -1) {
                    if (side == 3) {
                        yPos -= top - (row + 1 << 4) - 1 << 8;
                        return;
                    }
                    yPos += (row << 4) - box[3] - 1 << 8;
                    return;
                }
                if (column == tileGrid.length - 1 && lastStep) {
                    restoreMotion();
                    applyMotion();
                    return;
                }
            }
        }
    }

    /**
     * One axis per update, picked by accel sign: obstacles (type 15) are handled first, and if
     * none blocks that side, resolveTileCollision moves the actor. The motion saved here is
     * restored by resolveTileCollision.
     */
    private void handleCollisions() {
        saveMotion();
        getBodyBox(0, boxA);
        if (!hasFlag(1)) {
            if (movingLeft()) {
                if (collideWithActors(boxA, 1, true) == 0) {
                    resolveTileCollision();
                    return;
                }
            } else if (movingRight()) {
                if (collideWithActors(boxA, 2, true) == 0) {
                    resolveTileCollision();
                    return;
                }
            } else if (movingUp()) {
                if (collideWithActors(boxA, 3, true) == 0) {
                    resolveTileCollision();
                    return;
                }
            } else {
                if (movingDown() && collideWithActors(boxA, 4, true) == 0) {
                    resolveTileCollision();
                }
            }
        }
    }

    /**
     * Tests this actor's foot box, stretched by one tick of motion on the given side, against
     * other actors. A type 15 obstacle pushes the actor flush against it; a walking actor then
     * sidesteps once on the other axis (retry) and moves through tiles if clear. Returns 1 when an
     * obstacle blocked, 0 otherwise. The controlled lead also touches doors and pickups.
     */
    private byte collideWithActors(short[] bounds, int side, boolean retry) {
        // Sidestepping is allowed only in the walk modes 1 to 4, and the recursive call passes
        // false so it goes one level deep.
        if (mode <= 0 || mode > 4) {
            retry = false;
        }
        short[] moved = new short[bounds.length];
        moved[0] = bounds[0];
        moved[1] = bounds[1];
        moved[2] = bounds[2];
        moved[3] = bounds[3];
        if (side == 1) {
            moved[0] += accelX >> 8;
        } else if (side == 2) {
            moved[2] += accelX >> 8;
        } else if (side == 3) {
            moved[1] += accelY >> 8;
        } else if (side == 4) {
            moved[3] += accelY >> 8;
        }
        if (moved[0] > moved[2]) {
            short s = moved[0];
            moved[0] = moved[2];
            moved[2] = s;
        }
        getBox(0, box2);
        int halfWidth = Math.abs(box2[2] - box2[0]) >> 1;
        int index = GameDisplay.firstActor;
        int deepest = 0;
        // -789 is a marker value; it stays unchanged unless an obstacle overlap on the tested side
        // was measured.
        int overlap = -789;
        while (index >= 0) {
            short next = GameDisplay.nextActor[index];
            Actor other = GameDisplay.actors[index];
            index = next;
            // Pickups (type 35) are tested by their full kind 0 box; other actors by their foot
            // box.
            if (other.type == 35) {
                boxA = other.getBox(0, boxA);
            } else {
                boxA = other.getBodyBox(0, boxA);
            }
            if (MathUtil.intersects(moved, boxA)) {
                if (other != this && other.type == 15) {
                    if (side == 1) {
                        if (Math.abs(overlap = moved[0] - boxA[2]) > deepest) {
                            deepest = Math.abs(overlap);
                            // Flush on the obstacle's right: the origin lands halfWidth + 3 px
                            // past its right edge. The sidestep then goes up if this actor is
                            // above the obstacle's vertical middle, down otherwise.
                            xPos = boxA[2] + halfWidth + 1 + 2 << 8;
                            if (retry) {
                                getBodyBox(0, boxB);
                                byte result;
                                if (this.yPos < boxA[1] + (boxA[3] - boxA[1] >> 1) << 8) {
                                    if (mode != 3) {
                                        setAnim(2, false);
                                        setMode(3);
                                    }
                                    result = collideWithActors(boxB, 3, false);
                                } else {
                                    if (mode != 4) {
                                        setAnim(2, false);
                                        invertVertical();
                                        setMode(4);
                                    }
                                    result = collideWithActors(boxB, 4, false);
                                }
                                if (result == 0) {
                                    resolveTileCollision();
                                }
                            }
                        }
                        continue;
                    }
                    if (side == 2) {
                        if (Math.abs(overlap = moved[2] - boxA[0]) > deepest) {
                            deepest = Math.abs(overlap);
                            xPos = boxA[0] - halfWidth << 8;
                            if (retry) {
                                getBodyBox(0, boxB);
                                byte result;
                                if (this.yPos < boxA[1] + (boxA[3] - boxA[1] >> 1) << 8) {
                                    if (mode != 3) {
                                        setAnim(2, false);
                                        setMode(3);
                                    }
                                    result = collideWithActors(boxB, 3, false);
                                } else {
                                    if (mode != 4) {
                                        setAnim(2, false);
                                        invertVertical();
                                        setMode(4);
                                    }
                                    result = collideWithActors(boxB, 4, false);
                                }
                                if (result == 0) {
                                    resolveTileCollision();
                                }
                            }
                        }
                        continue;
                    }
                    if (side == 3) {
                        if (Math.abs(overlap = moved[1] - boxA[3]) > deepest) {
                            deepest = Math.abs(overlap);
                            // Flush below an obstacle: yPos goes 21 px below its foot box bottom;
                            // the sidestep goes toward whichever horizontal half this actor is in.
                            this.yPos = boxA[3] + 20 + 1 << 8;
                            if (retry) {
                                getBodyBox(0, boxB);
                                byte result;
                                if (xPos < boxA[0] + (boxA[2] - boxA[0] >> 1) << 8) {
                                    if (mode != 1) {
                                        setFlipX(true);
                                        setAnim(1, false);
                                        setMode(1);
                                    }
                                    result = collideWithActors(boxB, 1, false);
                                } else {
                                    if (mode != 2) {
                                        setFlipX(false);
                                        setAnim(1, false);
                                        setMode(2);
                                    }
                                    result = collideWithActors(boxB, 2, false);
                                }
                                if (result == 0) {
                                    resolveTileCollision();
                                }
                            }
                        }
                        continue;
                    }
                    if (side == 4 && Math.abs(overlap = moved[3] - boxA[1]) > deepest) {
                        deepest = Math.abs(overlap);
                        this.yPos = boxA[1] - 1 << 8;
                        if (retry) {
                            getBodyBox(0, boxB);
                            byte result;
                            if (xPos < boxA[0] + (boxA[2] - boxA[0] >> 1) << 8) {
                                if (mode != 1) {
                                    setFlipX(true);
                                    setAnim(1, false);
                                    setMode(1);
                                }
                                result = collideWithActors(boxB, 1, false);
                            } else {
                                if (mode != 2) {
                                    setFlipX(false);
                                    setAnim(1, false);
                                    setMode(2);
                                }
                                result = collideWithActors(boxB, 2, false);
                            }
                            if (result == 0) {
                                resolveTileCollision();
                            }
                        }
                    }
                    continue;
                }
                // Only the controlled lead touches things. A door (type 20) spawns its door actor
                // if absent, a pickup goes to the inventory and disappears unless the inventory
                // for its category is full (a floating text shows then), and the level is
                // notified.
                if (this == leadA && controlledHero == 0 || this == leadB && controlledHero == 1 || this == leadC && controlledHero == 2) {
                    other.touching = true;
                    switch (other.type) {
                        case 20:
                            {
                                short door;
                                if ((door = other.params[5]) >= 0 && GameDisplay.doorActors[door] < 0) {
                                    GameDisplay.obtainActor(door, false);
                                }
                                break;
                            }
                        case 35:
                            if (GameDisplay.isInventoryFull(GameDisplay.lookupIndex(other.item.category))) {
                                FloatingText text = new FloatingText((short) 120, (short) 160);
                                GameDisplay.effects.addElement(text);
                                break;
                            }
                            GameDisplay.pickUp(other.item);
                            other.remove(false);
                            break;
                        default:
                            break;
                    }
                    if (GameDisplay.level != null) {
                        GameDisplay.level.touch(other);
                    }
                }
                continue;
            }
            // When leadA no longer overlaps a door it touched, the door's spawned actor is freed.
            if (this == leadA && other.touching) {
                switch (other.type) {
                    case 20:
                        {
                            other.touching = false;
                            short door;
                            if ((door = other.params[5]) >= 0 && GameDisplay.doorActors[door] >= 0) {
                                GameDisplay.freeActor(GameDisplay.doorActors[door]);
                            }
                            continue;
                        }
                    default:
                        continue;
                }
            }
        }
        if (overlap != -789) {
            return 1;
        }
        return 0;
    }

    /**
     * Places hit effect type at the target's position 30 px (7680) up, at depth 340.
     */
    private static Actor spawnHitEffect(Actor target, int type, int unused) {
        target.getBox(0, box);
        Actor effect = spawn(type, 0, target.xPos, target.yPos - 7680, false);
        effect.depth = 340;
        return effect;
    }

    /**
     * Places an aura (type 25) 103 px (26368) above the target. With flag 16 and team 0, its own
     * updates can hit nearby enemies.
     */
    private static void spawnAuraEffect(Actor target) {
        Actor effect = spawn(25, 0, target.xPos, target.yPos - 26368, target.flipX);
        effect.depth = target.depth;
        effect.stats = target.stats;
        effect.ownerSlot = target.slot;
        effect.setFlags(16);
        effect.team = 0;
    }

    /**
     * Flight for hero-typed shots: check hits, leave when the anim is done, and move by speed and
     * accel.
     */
    private void updateProjectileHero() {
        switch (type) {
            case 13:
            case 14:
            case 16:
                {
                    projectile = true;
                    checkHits();
                    if (animDone) {
                        remove(false);
                    }
                    xPos += speedX;
                    yPos += speedY;
                    speedX += accelX;
                    speedY += accelY;
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Tests this actor's attack box against the kind 0 box of each opponent. The other actor must
     * not own it or be its shot, must have no hit cooldown and must not carry flag 2 or 1, and
     * this actor must not carry flag 32. onHit runs for each overlap, while the combo grows by one
     * per call that landed, however many victims it struck.
     */
    private void checkHits() {
        getBox(1, box2);
        int index = GameDisplay.firstActor;
        boolean landed = false;
        short next;
        for (; index >= 0; index = next) {
            next = GameDisplay.nextActor[index];
            Actor other = GameDisplay.actors[index];
            if (isOpponent(other) && other.ownerSlot != slot && ownerSlot != other.slot && other != this && other.hitCooldown == 0) {
                int dy = Math.abs(this.yPos - other.yPos) >> 8;
                // Actors on the ground plane must be within 20 px vertically: attacker y 100 hits
                // a victim at 115 but not at 125. Shot types 28, 29 and 30 ignore this limit.
                if (!other.hasFlag(2) && !hasFlag(32) && !other.hasFlag(1) && (dy < 20 || type == 29 || type == 30 || type == 28)) {
                    other.getBox(0, box);
                    boolean overlap;
                    if (box[0] != box[2] || box[1] != box[3]) {
                        getBox(1, box2);
                        if ((box2[0] != box2[2] || box2[1] != box2[3]) && box2[0] < box[2] && box2[1] < box[3] && box2[2] > box[0]
                                && box2[3] > box[1]) {
                            overlap = true;
                        } else {
                            overlap = false;
                        }
                    } else {
                        overlap = false;
                    }
                    if (overlap) {
                        if (controlledHero == 0) {
                            // A hit counts for the combo only when it comes from the controlled
                            // lead, its shot or any projectile, and lands on something other
                            // than the two allies.
                            if ((this == leadA || ownerSlot == leadA.slot || projectile) && other != leadC && other != leadB) {
                                landed = true;
                            }
                            onHit(this, other);
                        } else if (controlledHero == 1) {
                            if ((this == leadB || ownerSlot == leadB.slot || projectile) && other != leadC && other != leadA) {
                                landed = true;
                            }
                            onHit(this, other);
                        } else if (controlledHero == 2) {
                            if ((this == leadC || ownerSlot == leadC.slot || projectile) && other != leadA && other != leadB) {
                                landed = true;
                            }
                            onHit(this, other);
                        }
                    }
                }
            }
        }
        // A landed call resets the timeout, grows the combo, tells the display and raises
        // Mission.bestCombo if exceeded, provided the controlled lead is up.
        if (controlledHero == 0 && leadA != null && !leadA.dead) {
            if (landed) {
                comboTimeout = 0;
                comboCount++;
                GameDisplay.addCombo();
                if (comboCount > Mission.bestCombo) {
                    Mission.bestCombo = comboCount;
                    return;
                }
            }
        } else if (controlledHero == 1 && leadB != null && !GameDisplay.leadBDown) {
            if (landed) {
                comboTimeout = 0;
                comboCount++;
                GameDisplay.addCombo();
                if (comboCount > Mission.bestCombo) {
                    Mission.bestCombo = comboCount;
                    return;
                }
            }
        } else if (controlledHero == 2 && leadC != null && !GameDisplay.leadCDown && landed) {
            comboTimeout = 0;
            comboCount++;
            GameDisplay.addCombo();
            if (comboCount > Mission.bestCombo) {
                Mission.bestCombo = comboCount;
            }
        }
    }

    /**
     * Clears targetSlot on every opponent chasing targetIndex, so nothing keeps chasing a freed
     * slot.
     */
    private void clearTargetsOn(int targetIndex) {
        short next;
        for (int index = GameDisplay.firstActor; index >= 0; index = next) {
            next = GameDisplay.nextActor[index];
            Actor other = GameDisplay.actors[index];
            if (isOpponent(other) && targetIndex == other.targetSlot) {
                other.targetSlot = -1;
            }
        }
    }

    /**
     * table(43)[0] gives the number of flash entries; entry e is table(44 + e), holding an anim
     * followed by values at odd positions that are compared with frameIndex.
     */
    private static void checkFlash(Actor actor) {
        switch (actor.type) {
            case 13:
            case 14:
            case 16:
                for (byte entry = 0; entry < GameDisplay.table(43)[0]; entry++) {
                    if (actor.anim == GameDisplay.table(entry + 44)[0]) {
                        for (byte i = 1; i < GameDisplay.table(entry + 44).length; i += 2) {
                            if (actor.frameIndex == GameDisplay.table(entry + 44)[i]) {
                                flashScreen = true;
                                break;
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the flash image over the screen once and clears the request.
     */
    static void drawFlash(Graphics graphics) {
        if (flashScreen) {
            GameDisplay.drawImage(graphics, GameDisplay.flashImage, 0, 0, 240, Screen.height);
            flashScreen = false;
        }
    }

    /**
     * Applies one hit from attacker to victim: screen shake for listed anims, damage, reaction or
     * death, and effects. Projectile or dead victims are ignored, and so is everything once the
     * cutscene has ended.
     */
    private void onHit(Actor attacker, Actor victim) {
        // Resets the victim's cooldown before the branches below; a hero that survives gets 10
        // again.
        victim.hitCooldown = 0;
        // The controlled hero's attack anims listed in table(9) shake the screen.
        if (attacker.type == 16 && controlledHero == 0) {
            for (byte i = 0; i < GameDisplay.table(9).length; i++) {
                if (this.anim == GameDisplay.table(9)[i]) {
                    GameDisplay.shakeScreen();
                }
            }
        }
        if (attacker.type == 13 && controlledHero == 1) {
            for (byte i = 0; i < GameDisplay.table(9).length; i++) {
                if (this.anim == GameDisplay.table(9)[i]) {
                    GameDisplay.shakeScreen();
                }
            }
        }
        if (attacker.type == 14 && controlledHero == 2) {
            for (byte i = 0; i < GameDisplay.table(9).length; i++) {
                if (this.anim == GameDisplay.table(9)[i]) {
                    GameDisplay.shakeScreen();
                }
            }
        }
        if (!victim.projectile && !victim.dead && !cutsceneFinished) {
            if (attacker.projectile || attacker.hasFlag(8)) {
                // Projectiles (and flag 8 actors) record each victim as bit 1 << slot in hitMask
                // and hit it only once. Java uses only the low 5 bits of the shift count, so slots
                // 0 and 32 share a bit.
                if ((attacker.hitMask & 1 << victim.slot) != 0) {
                    return;
                }
            }
            // Enemy victims take no damage from team 1. The hit restarts the victim's hit timer
            // and stops its regeneration before damage is applied.
            switch (victim.type) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    {
                        if (attacker.team == 1) {
                            return;
                        }
                        PlayerStats victimStats = victim.stats;
                        victimStats.hitTimer = 24;
                        victimStats.regenerating = false;
                        victimStats.regenTick = 0;
                        HitEffect.play(victim.stats);
                        boolean showEffect = true;
                        switch (victim.type) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                                if (victim.stats.isBoss && aiAttackCount < 5) {
                                    counterReady = true;
                                    break;
                                }
                                counterReady = false;
                                break;
                            default:
                                break;
                        }
                        // A survivor turns toward the attacker and drops its target. Bosses
                        // surviving a hit take over the hp bar.
                        if (!applyDamage(attacker, victim)) {
                            if (victim.stats.isBoss) {
                                bossBarSlot = victim.slot;
                            }
                            if (attacker.xPos - victim.xPos < 0) {
                                victim.setFlipX(true);
                            } else {
                                victim.setFlipX(false);
                            }
                            victim.targetSlot = -1;
                            int attackAnim = attacker.anim;
                            boolean heavy = false;
                            for (byte i = 0; i < GameDisplay.table(10).length; i++) {
                                if (attackAnim == GameDisplay.table(10)[i]) {
                                    heavy = true;
                                    break;
                                }
                            }
                            // Attack anims listed in table(10) knock the victim down (mode 36,
                            // anim 9). Lighter hits stagger it (mode 8, anim 3) unless it is
                            // already staggered or frozen. A boss with counterReady while the
                            // budget has room reacts only if aiTimer is running, and once the
                            // budget is spent it staggers.
                            if (heavy) {
                                if (aiAttackCount < aiAttackLimit && counterReady && victim.stats.isBoss) {
                                    if (aiTimer != -1) {
                                        victim.setMode(36);
                                        victim.setAnim(9, false);
                                    }
                                } else {
                                    victim.setMode(36);
                                    victim.setAnim(9, false);
                                }
                            } else if (victim.mode != 37 && victim.mode != 8) {
                                if (aiAttackCount < aiAttackLimit && counterReady && victim.stats.isBoss) {
                                    if (aiTimer != -1) {
                                        victim.setMode(36);
                                        victim.setAnim(9, false);
                                    }
                                } else if (victim.stats.isBoss && aiAttackCount == aiAttackLimit) {
                                    victim.setMode(8);
                                    victim.setAnim(3, false);
                                } else if (victim.stats.isBoss) {
                                    if (aiAttackCount == aiAttackLimit) {
                                        victim.setMode(8);
                                        victim.setAnim(3, false);
                                    }
                                } else {
                                    victim.setMode(8);
                                    victim.setAnim(3, false);
                                }
                            } else {
                                showEffect = false;
                            }
                        } else if (victim.mode != 28) {
                            victim.setMode(28);
                            victim.setAnim(9, true);
                            Mission.recordKill(GameDisplay.level, victim);
                            victim.clearTargetsOn(victim.slot);
                            if (victim.stats.isBoss) {
                                Mission.bossKills++;
                                victim.remove(true);
                            } else {
                                Mission.enemyKills++;
                                victim.remove(true);
                            }
                            if (victim.stats.isBoss && victim.linkedSlot != 1) {
                                GameDisplay.freeActor(victim.linkedSlot);
                            }
                        }
                        if (showEffect) {
                            // Critical hits use effect 21 plus at most one type 27 marker at a
                            // time; critMarkerShown is cleared when that marker ends.
                            if (criticalHit) {
                                spawnHitEffect(victim, 21, 0);
                                if (!critMarkerShown) {
                                    critMarkerShown = true;
                                    victim.getBox(0, box);
                                    Actor marker = spawn(27, 0, victim.xPos, victim.yPos, false);
                                    marker.depth = 341;
                                }
                            } else {
                                spawnHitEffect(victim, 22, 0);
                            }
                            // table(11) holds (hero attack anim, spark anim) pairs; a match spawns
                            // a type 24 spark at the centre of the victim's box.
                            for (short s = 0; s < GameDisplay.table(11).length; s += 2) {
                                if (GameDisplay.isHeroType(attacker.type) && attacker.anim == GameDisplay.table(11)[s]) {
                                    short effectAnim = GameDisplay.table(11)[s + 1];
                                    victim.getBox(0, box);
                                    Actor spark = spawn(24, effectAnim, box[0] + (box[2] - box[0] >> 1) << 8,
                                            box[1] + (box[3] - box[1] >> 1) << 8, flipX);
                                    spark.depth = 341;
                                }
                            }
                            return;
                        }
                        break;
                    }
                // Hero victims: team 0 attackers are ignored. Once the mission is cleared, a type
                // 4 attacker is removed and counted as a kill instead of dealing damage.
                case 13:
                case 14:
                case 16:
                    if (attacker.team == 0) {
                        return;
                    }
                    if (Mission.isCleared()) {
                        if (attacker.type == 4) {
                            attacker.remove(true);
                            enemiesKilled++;
                            Mission.recordKill(GameDisplay.level, attacker);
                            return;
                        }
                        break;
                    }
                    // A killed hero is marked dead and dropped as a target. The controlled lead
                    // then tries a revival item; without one the game over cutscene starts with
                    // sound 1.
                    if (applyDamage(attacker, victim)) {
                        if (!dead) {
                            victim.setMode(28);
                            victim.setAnim(14, false);
                        }
                        victim.targetSlot = -1;
                        victim.dead = true;
                        victim.clearTargetsOn(victim.slot);
                        if (victim == leadA && controlledHero == 0 || victim == leadB && controlledHero == 1
                                || victim == leadC && controlledHero == 2) {
                            boolean revived = false;
                            byte quickSlot = 0;
                            // Quick slots are read as pairs (kind, item index + 1), where 0 in the
                            // second value means empty. The first kind 1 slot whose inventory item
                            // has category 2 is used, one unit is spent and the item is consumed
                            // at zero. A slot pointing at a missing inventory item is cleared.
                            while (true) {
                                if (quickSlot < GameDisplay.quickSlots.length) {
                                    if (GameDisplay.quickSlotData[(quickSlot << 1) + 1] == 0) {
                                        quickSlot++;
                                        continue;
                                    }
                                    int itemIndex = GameDisplay.quickSlotData[(quickSlot << 1) + 1] - 1;
                                    if (GameDisplay.quickSlotData[quickSlot << 1] != 1) {
                                        quickSlot++;
                                        continue;
                                    }
                                    InventorySlot inventorySlot;
                                    if ((inventorySlot = GameDisplay.inventoryItem(itemIndex)) == null) {
                                        GameDisplay.quickSlotData[quickSlot << 1] = 0;
                                        GameDisplay.quickSlotData[(quickSlot << 1) + 1] = 0;
                                        quickSlot++;
                                        continue;
                                    }
                                    if (inventorySlot.item.category != 2) {
                                        quickSlot++;
                                        continue;
                                    }
                                    revived = true;
                                    inventorySlot.count--;
                                    if (inventorySlot.count <= 0) {
                                        GameDisplay.consumeItem(inventorySlot.item);
                                    }
                                }
                                if (revived) {
                                    // Revival restores full hp and energy, enters mode 39 and
                                    // shows an aura.
                                    victim.stats.hp = victim.stats.maxHp;
                                    victim.stats.energy = victim.stats.maxEnergy;
                                    victim.dead = false;
                                    victim.setMode(39);
                                    victim.setAnim(0, false);
                                    spawnAuraEffect(victim);
                                    break;
                                }
                                GameDisplay.playSound((byte) 1);
                                shadowY = 0;
                                resetCutscene();
                                cutsceneActive = true;
                                break;
                            }
                        }
                    } else {
                        // A type 7 enemy in mode 45 freezes the hero. It sets the hero's
                        // frozenHeroes entry and places ice actors (type 31) one depth in front of
                        // and behind it. The hero stays in mode 37 until the ice ends.
                        if (attacker.type == 7 && attacker.mode == 45 && victim.mode != 37) {
                            if (victim.type == 16) {
                                frozenHeroes[0] = 1;
                            } else if (victim.type == 13) {
                                frozenHeroes[1] = 1;
                            } else if (victim.type == 14) {
                                frozenHeroes[2] = 1;
                            }
                            Actor iceFront = spawn(31, 0, victim.xPos - 400, victim.yPos, flipX);
                            iceFront.ownerSlot = victim.slot;
                            iceFront.depth = victim.depth + 1;
                            Actor iceBack = spawn(31, 1, victim.xPos - 400, victim.yPos, flipX);
                            iceBack.ownerSlot = victim.slot;
                            iceBack.depth = victim.depth - 1;
                            freezeCount++;
                            victim.setMode(37);
                            victim.setAnim(0, false);
                        }
                        // Damage to leadA breaks the combo.
                        if (victim == leadA) {
                            comboCount = 0;
                        }
                        // A second hit during a stagger moves to the recovery reaction (mode 9,
                        // anim 4); otherwise the hero staggers. Either way it gains bit 2 and 10
                        // updates of cooldown against further hits.
                        if (victim.mode == 8) {
                            victim.setMode(9);
                            victim.setAnim(4, false);
                        } else {
                            victim.setMode(8);
                            victim.setAnim(3, false);
                        }
                        victim.addFlags(2);
                        victim.hitCooldown = 10;
                    }
                    // Shots and flag 8 actors remember this victim in hitMask, and flag 8 shots
                    // are removed after striking a hero.
                    if (attacker.projectile || attacker.hasFlag(8)) {
                        attacker.hitMask |= 1 << victim.slot;
                    }
                    if (attacker.hasFlag(8)) {
                        attacker.remove(false);
                    }
                    break;
                // A type 15 obstacle breaks (mode 28, anim 1) on a killing hit while it is still
                // in anim 0.
                case 15:
                    if (applyDamage(attacker, victim) && victim.anim == 0) {
                        victim.setMode(28);
                        victim.setAnim(1, true);
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Stops the game over cutscene and rewinds it to its first step.
     */
    static void resetCutscene() {
        cutsceneActive = false;
        cutsceneFinished = false;
        cutsceneStep = 0;
        cutsceneTick = 0;
    }

    /**
     * True while the active step's tick count is below its duration; update and draw hold still
     * during that time.
     */
    private static boolean cutscenePaused() {
        if (cutsceneActive && cutsceneTick < cutsceneDurations[cutsceneStep]) {
            return true;
        }
        return false;
    }

    /**
     * Advances the cutscene one tick. A step lasts duration + 1 ticks, so a duration of 4 moves on
     * at tick 5. After the last of the 30 steps the sequence resets and cutsceneFinished is set.
     */
    static void tickCutscene() {
        if (cutsceneActive && ++cutsceneTick > cutsceneDurations[cutsceneStep]) {
            cutsceneTick = 0;
            if (++cutsceneStep > cutsceneDurations.length - 1) {
                resetCutscene();
                cutsceneFinished = true;
            }
        }
    }

    /**
     * Rolls damage and returns true only when the hit kills a victim that is not invincible.
     * Missing stats, a dodge, or damage turned off return false without change. A kill by team 0
     * on a monster also grants experience and item drops.
     */
    private static boolean applyDamage(Actor attacker, Actor victim) {
        if (attacker.stats == null) {
            return false;
        }
        if (victim.stats == null) {
            return false;
        }
        boolean critical = false;
        criticalHit = false;
        int power = attacker.stats.attack;
        short critRate = attacker.stats.critRate;
        // Ranged hits (flag 16, or a projectile) use the ranged attack and ranged crit rate.
        if (attacker.hasFlag(16) || attacker.projectile) {
            power = attacker.stats.rangedAttack;
            critRate = attacker.stats.rangedCritRate;
        }
        // The crit chance compares critRate with a 0–1000 roll, so critRate 50 crits on rolls 0 to
        // 49; a crit adds a critMin to critMax bonus to power.
        if (critRate > MathUtil.random(0, 1000)) {
            critical = true;
            criticalHit = true;
            power += MathUtil.random(attacker.stats.critMin, attacker.stats.critMax);
        }
        // Damage varies by 5% either way: power 200 rolls 190 to 210. Defense is then subtracted,
        // with a floor of 1.
        int spread = power * 5 / 100;
        int rolled = MathUtil.random(power - spread, power + spread);
        short defense = victim.stats.defense;
        short damage;
        if ((damage = (short) (rolled - defense)) <= 0) {
            damage = 1;
        }
        int remaining;
        // The two heroes that are not being controlled take half damage: with hero 0 controlled,
        // types 13 and 14 lose 15 / 2 = 7 from a 15-point hit.
        if (controlledHero == 0) {
            if (victim.type != 13 && victim.type != 14) {
                remaining = victim.stats.hp - damage;
            } else {
                remaining = victim.stats.hp - damage / 2;
            }
        } else if (controlledHero == 1) {
            if (victim.type != 16 && victim.type != 14) {
                remaining = victim.stats.hp - damage;
            } else {
                remaining = victim.stats.hp - damage / 2;
            }
        } else if (controlledHero == 2) {
            if (victim.type != 13 && victim.type != 16) {
                remaining = victim.stats.hp - damage;
            } else {
                remaining = victim.stats.hp - damage / 2;
            }
        } else {
            remaining = victim.stats.hp - damage;
        }
        // An evasion roll below evasion, on 0–1000, shows a miss text and deals nothing.
        short evasion = victim.stats.evasion;
        if (evasion > MathUtil.random(0, 1000)) {
            FloatingText.show(victim, false, (byte) 6, -1);
            return false;
        }
        if (attacker.team == 0) {
            if (GameDisplay.isMonster(victim)) {
                FloatingText.show(victim, critical, (byte) 0, damage);
            }
        } else if (GameDisplay.isHeroType(victim.type)) {
            FloatingText.show(victim, critical, (byte) 2, damage);
        }
        // With damage disabled, the number still shows but hp does not change.
        if (!Progress.damageEnabled) {
            return false;
        }
        // A monster killed by team 0 counts toward the quota and gives its expReward to every
        // living, joined lead; a lead that levels up gets an aura.
        if (remaining <= 0) {
            if (attacker.team == 0 && GameDisplay.isMonster(victim) && victim.mode != 28) {
                enemiesKilled++;
                short exp = victim.stats.expReward;
                if (leadA != null && !leadA.dead && GameDisplay.heroStats[0].addExperience(exp)) {
                    spawnAuraEffect(leadA);
                }
                if (leadB != null && !GameDisplay.leadBDown && Progress.heroBJoined && GameDisplay.heroStats[1].addExperience(exp)) {
                    spawnAuraEffect(leadB);
                }
                if (leadC != null && !GameDisplay.leadCDown && Progress.heroCJoined && GameDisplay.heroStats[2].addExperience(exp)) {
                    spawnAuraEffect(leadC);
                }
                if (attacker.team == 0) {
                    Vector drops = new Vector();
                    short victimLevel = victim.stats.level;
                    for (short i = 0; i < ItemDef.all.length; i++) {
                        ItemDef template = ItemDef.all[i];
                        short minLevel = template.minLevel;
                        short maxLevel = template.maxLevel;
                        short chance = template.dropChance;
                        // Drop candidates are templates whose level range contains the victim's
                        // level and whose chance beats a 0 to chanceRange roll. Equipment also
                        // rolls a quality, and a quality above 0 adds a bonus roll. Categories 10
                        // and 5 go straight to level.dropItem when the level allows.
                        if (minLevel != -1 && maxLevel != -1 && victimLevel >= minLevel && victimLevel <= maxLevel
                                && MathUtil.random(0, ItemDef.chanceRange) < chance) {
                            byte quality = 0;
                            byte bonus = 0;
                            if (ItemDef.isEquipment(template.category) && (quality = ItemDef.rollQuality(template)) > 0) {
                                bonus = ItemDef.rollBonus();
                            }
                            if (template.category != 10 && template.category != 5) {
                                drops.addElement(new ItemDef(template, quality, bonus));
                            } else if (template.ownerClass == Mission.classForType(victim.type)) {
                                if (GameDisplay.level != null && GameDisplay.level.canDrop(template)) {
                                    GameDisplay.level.dropItem(victim, template);
                                }
                            } else if (GameDisplay.level != null && GameDisplay.level.canDrop(template)) {
                                GameDisplay.level.dropItem(victim, template);
                            }
                        }
                    }
                    Vector picks = new Vector();
                    // Each dropTable group gathers matching candidates (0: category 0, 1:
                    // equipment, 2: category 5, 4: all but category 10). A 0–100 roll against
                    // cumulative weights picks how many to drop at random without repeats: weights
                    // 60, 30, 10 give one drop for 0–59, two for 60–89 and three for 90–99.
                    for (int group = 0; group < ItemDef.dropTable.length; group++) {
                        for (short i = 0; i < drops.size(); i++) {
                            ItemDef candidate = (ItemDef) drops.elementAt(i);
                            if (group == 0 && candidate.category == 0) {
                                // Picks hold candidate indices as strings and are parsed back when
                                // dropped.
                                picks.addElement(new StringBuffer().append(i).toString());
                            } else if (group == 1 && ItemDef.isEquipment(candidate.category)) {
                                picks.addElement(new StringBuffer().append(i).toString());
                            } else if (group == 2 && candidate.category == 5) {
                                picks.addElement(new StringBuffer().append(i).toString());
                            } else if (group == 4 && candidate.category != 10) {
                                picks.addElement(new StringBuffer().append(i).toString());
                            }
                        }
                        int roll = MathUtil.random(0, 100);
                        int total = 0;
                        for (byte i = 0; i < ItemDef.dropTable[group].length; i++) {
                            if ((total += ItemDef.dropTable[group][i]) > roll) {
                                for (byte n = 0; n < i + 1; n++) {
                                    if (!picks.isEmpty()) {
                                        int pick = MathUtil.random(0, picks.size() - 1);
                                        dropItem(victim, (ItemDef) drops.elementAt(Integer.parseInt((String) picks.elementAt(pick))));
                                        picks.removeElementAt(pick);
                                    }
                                }
                                break;
                            }
                        }
                        // The group's candidates leave the list before the next group, and group 4
                        // empties it.
                        for (short i = (short) (drops.size() - 1); i >= 0; i--) {
                            ItemDef candidate = (ItemDef) drops.elementAt(i);
                            if (group == 0 && candidate.category == 0) {
                                drops.removeElementAt(i);
                            } else if (group == 1 && ItemDef.isEquipment(candidate.category)) {
                                drops.removeElementAt(i);
                            } else if (group == 2 && candidate.category == 5) {
                                drops.removeElementAt(i);
                            } else if (group == 4) {
                                drops.removeElementAt(i);
                            }
                        }
                        picks.removeAllElements();
                    }
                    drops.removeAllElements();
                }
            }
            // An invincible victim survives a killing hit with its hp unchanged.
            if (victim.invincible) {
                return false;
            }
            victim.stats.hp = 0;
            return true;
        }
        if (!victim.invincible) {
            victim.stats.hp = remaining;
        }
        return false;
    }

    /**
     * Spawns a pickup (type 35) at the source's position and depth, carrying its own copy of the
     * template.
     */
    static Actor dropItem(Actor source, ItemDef template) {
        Actor drop = spawn(35, template.iconAnim, source.xPos, source.yPos, false);
        drop.item = new ItemDef(template);
        drop.depth = source.depth;
        return drop;
    }

    /**
     * Places the type 23 slash effect on the source at depth 340; when its anim ends it notifies
     * the display and is removed.
     */
    private Actor spawnSlash(Actor source) {
        Actor slash = spawn(23, 0, source.xPos, source.yPos, flipX);
        slash.ownerSlot = source.slot;
        slash.depth = 340;
        return slash;
    }

    /**
     * Type 28 and 29 missiles: removed when the anim ends, then moved by speed and accel before
     * hit checks.
     */
    private void updateMissile() {
        if (animDone) {
            remove(false);
        }
        xPos += speedX;
        yPos += speedY;
        speedX += accelX;
        speedY += accelY;
        checkHits();
    }

    /**
     * Type 30 beams move and hit in the same way as missiles.
     */
    private void updateBeam() {
        if (animDone) {
            remove(false);
        }
        xPos += speedX;
        yPos += speedY;
        speedX += accelX;
        speedY += accelY;
        checkHits();
    }

    /**
     * Types 32 and 33 check hits before moving, so a hit uses the position from before this
     * update's step.
     */
    private void updateBullet() {
        getBox(0, box);
        if (animDone) {
            remove(false);
        }
        checkHits();
        xPos += speedX;
        yPos += speedY;
        speedX += accelX;
        speedY += accelY;
    }

    /**
     * The combo marker (type 36) disappears once the combo count drops to 0.
     */
    private void updateComboMarker() {
        if (comboCount == 0) {
            remove(false);
        }
    }
}
