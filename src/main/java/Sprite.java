/*
 * Models one map object: a hero, a patrolling enemy, a door, a trigger, an item or the shared
 * marker icon. Each is read from a binary record and then driven once per tick. load decodes
 * position, hit box and type-specific data and registers special kinds in static slots (player,
 * heroSprites, spawnSlots, marker). Each frame, update applies dx/dy or replays a follower's
 * trail. tick then dispatches on type to the matching behaviour, which changes Profile, GameConfig
 * and GameScreen state. setFrame and advanceFrame walk the sheet's frame sequences, and drawAt or
 * render paints the current frame. sheet must be set before any animation or drawing call.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class Sprite
{
    Profile world;
    String[] texts;
    /**
     * Set by updateMovement from the last direction key: 0 when dy went negative, 1 when dy went
     * positive, 2 when dx went negative and 3 when dx went positive; fleeStep reads it.
     */
    public static int facing;
    public static Sprite player;
    public static Sprite[] spawnSlots;
    public static Sprite marker;
    public static Sprite[] heroSprites;
    /**
     * Each sprite starts with empty arrays rather than null, so data.length is 0 for a record with
     * no extra entries; release sets both to null.
     */
    public short[] animFrames;
    public short[] data;
    public boolean flipped;
    public Sprite target;
    // ring buffer of the target's last positions: x, y, collision type, anim state, loop flag
    private int[][] trail;
    /**
     * Selects the followTrail branch for every follower at once: 0 follows only while the target
     * moves, 1 records every tick, 2 snaps onto the target.
     */
    public static int followMode;
    /**
     * writeIndex is the slot holding the newest target sample; readIndex is the slot the follower
     * replays next, which is the oldest once the buffer is full.
     */
    private int writeIndex;
    private int readIndex;
    /**
     * Number of the three trail slots filled so far; it stops growing at 3, after which
     * updateTrail replays instead of filling.
     */
    private int filledCount;
    /**
     * True while a type-0 sprite is chasing the player with the enlarged detection box; load
     * clears it for type 0 so patrol starts in patrol mode.
     */
    public boolean chasing;
    /**
     * Base size for the type-0 detection box; load sets the range offsets to plus or minus this
     * value, so 32 gives a 64 by 64 box centred on x, y.
     */
    public int tileSize;
    /**
     * rangeLeft, rangeTop, rangeRight and rangeBottom are the left, top, right and bottom offsets
     * of the detection box used by overlaps.
     */
    public int rangeLeft;
    public int rangeTop;
    public int rangeRight;
    public int rangeBottom;
    public int depth;
    /**
     * hitLeft, hitTop, hitRight and hitBottom are offsets from x, y, so the collision box moves
     * with the sprite. load converts the absolute box in the record into these offsets.
     */
    public int hitLeft;
    public int hitTop;
    public int hitRight;
    public int hitBottom;
    /**
     * Record type that chooses behaviour in load and tick: 1 to 4 heroes, 0 patrol, 5 door, 6
     * trigger, 7 marker, 8 to 11 spawn slots, 13 save point, 15 and 16 items, 17 to 34 sequences,
     * 39 flee.
     */
    public int type;
    public SpriteSheet sheet;
    protected int animState;
    protected boolean loop;
    protected boolean animFinished;
    protected int frameIndex;
    /**
     * Low 10 bits of the current sequence entry, passed to the sheet's paintFrame as the image to
     * draw.
     */
    public int frameId;
    protected int frameTicks;
    /**
     * The facing actually drawn: flipped, or its inverse when setFrame got a negative state.
     */
    protected boolean mirrored;
    protected boolean flippedVertically;
    protected boolean active;
    /**
     * Collision layer. Tiles 4 to 7 and 8 to 9 map to 0, 2, 4 or 6, and layer 8 skips tile
     * collision and layer changes. collides and overlaps compare layers, except for types 5 and 6.
     */
    protected int layer;
    protected int previousState;
    public boolean idle;
    public boolean moving;
    public int moveSpeed;
    public int flagU;
    public int x;
    public int y;
    public int dx;
    public int dy;
    /**
     * Position before the latest move, written by update and checkTargetReached;
     * resolveTileCollision subtracts it to see how far the sprite already went this tick.
     */
    public int prevX;
    public int prevY;
    public int homeX;
    public int homeY;
    /**
     * Static, shared by all sprites: the first sprite or random roll that raises an encounter
     * blocks every other patrol encounter until something else clears it.
     */
    public static boolean encounterPending;
    public static int encounterSpriteIndex;
    public boolean scriptedWalk;
    public static boolean actionDone;
    public static int requiredCount;
    public static int mapChangeScript;
    public static int walkSound;
    public static int pickupRefusedScript;
    public static int valueTooLowScript;
    public static int valueUnsetScript;
    public static int levelTooLowScript;
    public static boolean chained;
    public int stepCount;
    public boolean fleeing;
    public int jumpX;
    public int jumpY;
    public int fleeDir;
    public int pendingX;
    public int pendingY;
    public int gravityStep;
    public int fallSpeed;
    /**
     * 1 when an item was refused because its flag requirement was not met, 0 when the item was
     * already taken; both start pickupRefusedScript.
     */
    public static short pickupRefusal;
    public static String lastItemName;
    public static boolean triggered;
    public int idleTicks;
    /**
     * Bit set built by resolveTileCollision; the final value holds the blocked sides from its last
     * pass.
     */
    private int collisionFlags;
    private int patrolMinX;
    private int patrolMinY;
    private int patrolMaxX;
    private int patrolMaxY;
    private boolean horizontal;
    public int climbOffset;
    public static int weaponType;
    public int attackRange;
    public int yOffset, offsetX, offsetY;
    
    static {
        // heroSprites has one slot per hero type 1 to 4; spawnSlots has six slots, of which load
        // fills indices 0 to 3 for types 8 to 11.
        Sprite.facing = 0;
        Sprite.spawnSlots = new Sprite[6];
        Sprite.heroSprites = new Sprite[4];
        Sprite.followMode = 0;
        Sprite.encounterPending = false;
        Sprite.encounterSpriteIndex = -1;
        Sprite.actionDone = false;
        Sprite.requiredCount = 0;
        // These ids are passed to GameConfig.startScript.
        Sprite.mapChangeScript = 0;
        Sprite.walkSound = 5;
        Sprite.pickupRefusedScript = 4;
        Sprite.valueTooLowScript = 8;
        Sprite.valueUnsetScript = 7;
        Sprite.levelTooLowScript = 6;
        Sprite.chained = false;
        Sprite.pickupRefusal = 0;
        Sprite.lastItemName = "";
        Sprite.triggered = false;
        Sprite.weaponType = 0;
    }
    
    /**
     * Produces a sprite with no world or text table; cloneSprite uses it, so a clone cannot run
     * code that reads world until one is assigned.
     */
    public Sprite() {
        this.animFrames = new short[0];
        this.data = new short[0];
        this.flipped = false;
        this.target = null;
        this.trail = null;
        this.writeIndex = 0;
        this.readIndex = 0;
        this.filledCount = 0;
        this.chasing = true;
        this.tileSize = 32;
        this.rangeLeft = 0;
        this.rangeTop = 1;
        this.rangeRight = 2;
        this.rangeBottom = 3;
        this.loop = true;
        this.layer = 0;
        this.idle = true;
        this.moving = true;
        this.flagU = 0;
        this.scriptedWalk = false;
        this.stepCount = 0;
        this.fleeing = false;
        this.jumpX = 10;
        this.jumpY = 5;
        this.fleeDir = 0;
        this.pendingX = 0;
        this.pendingY = 0;
        this.gravityStep = 0;
        this.fallSpeed = 2;
        this.idleTicks = 0;
        this.collisionFlags = 0;
        this.patrolMinX = 0;
        this.patrolMinY = 0;
        this.patrolMaxX = 0;
        this.patrolMaxY = 0;
        this.horizontal = true;
        this.climbOffset = 0;
        this.attackRange = 8;
    }
    
    /**
     * Same defaults as the no-argument constructor plus the shared world and text table. world is
     * read by load for types 15 and 16, by update when clamping the player, and by every tile,
     * trigger and door method.
     */
    public Sprite(final Profile world, final String[] texts) {
        this.animFrames = new short[0];
        this.data = new short[0];
        this.flipped = false;
        this.target = null;
        this.trail = null;
        this.writeIndex = 0;
        this.readIndex = 0;
        this.filledCount = 0;
        this.chasing = true;
        this.tileSize = 32;
        this.rangeLeft = 0;
        this.rangeTop = 1;
        this.rangeRight = 2;
        this.rangeBottom = 3;
        this.loop = true;
        this.layer = 0;
        this.idle = true;
        this.moving = true;
        this.flagU = 0;
        this.scriptedWalk = false;
        this.stepCount = 0;
        this.fleeing = false;
        this.jumpX = 10;
        this.jumpY = 5;
        this.fleeDir = 0;
        this.pendingX = 0;
        this.pendingY = 0;
        this.gravityStep = 0;
        this.fallSpeed = 2;
        this.idleTicks = 0;
        this.collisionFlags = 0;
        this.patrolMinX = 0;
        this.patrolMinY = 0;
        this.patrolMaxX = 0;
        this.patrolMaxY = 0;
        this.horizontal = true;
        this.climbOffset = 0;
        this.attackRange = 8;
        this.world = world;
        this.texts = texts;
    }
    
    /**
     * Reads one record from the stream in a fixed order, so the reads below must not be reordered.
     * depth is stored as given. Types 15 and 16 read world.pickupBits, so world must be set.
     */
    public void load(final DataInputStream dataInputStream, final int depth) throws IOException {
        // The leading short counts the bytes after itself: 16 bytes of fixed fields, then 2-byte
        // data entries. A length of 24 gives (24 - 16) / 2 = 4 entries.
        final int dataCount = (dataInputStream.readShort() - 16) / 2;
        final int spriteType = dataInputStream.readUnsignedByte();
        this.depth = depth;
        this.type = spriteType;
        this.animState = dataInputStream.readUnsignedByte();
        // Flag byte: bit 0x1 horizontal flip, 0x2 vertical flip, 0x8 active.
        final int flags = dataInputStream.readUnsignedByte();
        this.flipped = ((flags & 0x1) != 0x0);
        this.flippedVertically = ((flags & 0x2) != 0x0);
        this.active = ((flags & 0x8) != 0x0);
        this.layer = (((flags & 0x10) != 0x0) ? 0 : 2);
        dataInputStream.skipBytes(1);
        this.x = dataInputStream.readShort();
        this.y = dataInputStream.readShort();
        // The record stores the box in map coordinates. With x = 100 and a stored left edge of 92,
        // hitLeft becomes -8.
        this.hitLeft = dataInputStream.readShort() - this.x;
        this.hitTop = dataInputStream.readShort() - this.y;
        this.hitRight = dataInputStream.readShort() - this.x;
        this.hitBottom = dataInputStream.readShort() - this.y;
        // With zero entries, data keeps the empty array from the constructor, so code that tests
        // data.length sees 0.
        if (dataCount != 0) {
            this.data = new short[dataCount];
            for (int i = 0; i < dataCount; ++i) {
                this.data[i] = dataInputStream.readShort();
            }
        }
        this.layer = 0;
        switch (spriteType) {
            case 1:
            case 2:
            case 3:
            // Heroes replace the box from the record with one derived from moveSpeed. With speed 8
            // that is -4..4 across and -8..0 down, an 8 by 8 box whose bottom edge sits at y.
            case 4: {
                if (spriteType == 1) {
                    Sprite.player = this;
                    Menu.player = Sprite.player;
                }
                // Type 1 goes to index 0, type 4 to index 3; a later record of the same type
                // replaces the earlier one.
                Sprite.heroSprites[spriteType - 1] = this;
                this.moveSpeed = 8;
                this.hitLeft = -this.moveSpeed / 2;
                this.hitTop = -this.moveSpeed;
                this.hitRight = this.moveSpeed / 2;
                this.hitBottom = 0;
                this.dx = 0;
                this.dy = 0;
                break;
            }
            // moveSpeed must be set before pickPatrolRange, which multiplies it into dx or dy.
            case 0: {
                this.moveSpeed = 2;
                this.pickPatrolRange();
                this.chasing = false;
                this.rangeLeft = -this.tileSize;
                this.rangeTop = -this.tileSize;
                this.rangeRight = this.tileSize;
                this.rangeBottom = this.tileSize;
                break;
            }
            case 8:
            case 9:
            case 10:
            case 11: {
                // spawnSlots is created with six entries in the static block, so this test always
                // passes and types 8 to 11 go to indices 0 to 3.
                if (Sprite.spawnSlots.length > 0) {
                    Sprite.spawnSlots[spriteType - 8] = this;
                    break;
                }
                break;
            }
            case 7: {
                // The marker stays hidden until showMarker shows it. Layer 8 keeps it clear of
                // tile collision.
                this.layer = 8;
                Sprite.marker = this;
                this.active = false;
                break;
            }
            case 15: {
                // Chooses state 1 when bit data[3] of world.pickupBits is set. This requires at least
                // four data entries.
                if ((this.world.pickupBits >> this.data[3] & 0x1) == 0x1) {
                    this.animState = 1;
                    break;
                }
                this.animState = 0;
                break;
            }
            // Same test as type 15: state 1 when bit data[3] of world.pickupBits is set, else
            // state 0.
            case 16: {
                if ((this.world.pickupBits >> this.data[3] & 0x1) == 0x1) {
                    this.animState = 1;
                    break;
                }
                this.animState = 0;
                break;
            }
        }
    }
    
    /**
     * Shows the marker sprite 25 pixels above this one and restarts it in the given state. It does
     * nothing while the marker is already showing. A type-7 sprite must have been loaded, or marker is
     * null.
     */
    public void showMarker(final int state) {
        if (!Sprite.marker.active) {
            // Restarting with true resets the marker to frame 0 even when it is shown in the same
            // state as last time.
            Sprite.marker.setFrame(state, true);
            Sprite.marker.active = true;
            Sprite.marker.loop = true;
            // The position is copied once when the marker appears; the marker does not track this
            // sprite afterwards.
            Sprite.marker.x = this.x;
            Sprite.marker.y = this.y - 25;
        }
    }
    
    /**
     * Seeds the three-slot trail with the target's current position and snaps this sprite onto it.
     * After this call, updateTrail needs two more samples before the follower starts replaying.
     */
    public void followTarget(final Sprite target) {
        this.target = target;
        (this.trail = new int[3][5])[0][0] = target.x;
        this.trail[0][1] = target.y;
        this.trail[0][2] = target.layer;
        this.trail[0][3] = target.animState % 8;
        this.loop = target.loop;
        // writeIndex and filledCount both go to 0; the increment below then counts the seed sample
        // in slot 0, giving filledCount 1.
        this.filledCount = (this.writeIndex = 0);
        this.x = target.x;
        this.y = target.y;
        ++this.filledCount;
        this.readIndex = 0;
    }
    
    /**
     * Records the target in the ring buffer and, once it holds three samples, moves this sprite to
     * the oldest one. Trace: after followTarget, slot 0 holds the seed. The next two calls fill
     * slots 1 and 2. The third moves the follower to slot 0 and overwrites it, then advances
     * readIndex to 1. From then on the follower sits three samples behind the target.
     */
    private void updateTrail() {
        if (this.filledCount > 1) {
            // States 4 to 7 are folded back to 0 to 3 before any copy; a state of 13 drops only to
            // 9.
            if (this.animState > 3) {
                this.animState -= 4;
            }
            // With input present, the follower takes the animation state stored in the slot it is
            // about to replay, and the newest slot's state is refreshed from the target modulo 8.
            if (KeyInput.hasInput()) {
                this.animState = this.trail[this.readIndex][3];
                this.trail[this.writeIndex][3] = this.target.animState % 8;
            }
            else {
                this.trail[this.writeIndex][3] = this.target.animState % 8;
            }
        }
        // Fill phase: advance writeIndex and store a full sample, including the state and loop
        // flag.
        if (this.filledCount < 3) {
            this.writeIndex = (this.writeIndex + 1) % 3;
            this.trail[this.writeIndex][0] = this.target.x;
            this.trail[this.writeIndex][1] = this.target.y;
            this.trail[this.writeIndex][2] = this.target.layer;
            this.trail[this.writeIndex][3] = this.target.animState % 8;
            this.trail[this.writeIndex][4] = (this.target.loop ? 1 : 0);
            ++this.filledCount;
        }
        else {
            // Full phase: the follower takes position, layer and loop flag from the oldest slot,
            // then that slot is reused for the newest sample, so the buffer never needs more than
            // three entries.
            this.x = this.trail[this.readIndex][0];
            this.y = this.trail[this.readIndex][1];
            this.layer = this.trail[this.readIndex][2];
            this.loop = (this.trail[this.readIndex][4] == 1);
            this.writeIndex = this.readIndex;
            this.trail[this.writeIndex][0] = this.target.x;
            this.trail[this.writeIndex][1] = this.target.y;
            this.trail[this.writeIndex][2] = this.target.layer;
            this.trail[this.writeIndex][4] = (this.target.loop ? 1 : 0);
            this.readIndex = (this.readIndex + 1) % 3;
        }
    }
    
    /**
     * Called from update for sprites with a target and no scripted walk; followMode is static, so
     * every follower uses the same mode.
     */
    private void followTrail() {
        switch (Sprite.followMode) {
            case 0: {
                // Coming back from mode 2, which clears moving, restarts the trail from the
                // target's current position so the follower does not replay stale samples.
                if (!this.moving) {
                    this.moving = true;
                    this.followTarget(this.target);
                    this.setFrame(this.trail[this.writeIndex][3], false);
                }
                // The slot at writeIndex is the newest sample, so a new sample is recorded only
                // when the target moved since then; a standing target leaves the follower standing
                // too.
                if (this.trail[this.writeIndex][0] != this.target.x || this.trail[this.writeIndex][1] != this.target.y) {
                    this.updateTrail();
                    break;
                }
                // Target did not move: only the animation state is synchronised, with the same
                // folding of states 4 to 7 as in updateTrail.
                if (this.animState > 3) {
                    this.animState -= 4;
                }
                if (KeyInput.hasInput()) {
                    this.animState = this.trail[this.readIndex][3];
                    this.trail[this.writeIndex][3] = this.target.animState % 8;
                    break;
                }
                break;
            }
            // Records a sample every tick whether the target moved or not, so the follower keeps
            // closing in on a standing target.
            case 1: {
                this.moving = true;
                this.updateTrail();
                break;
            }
            // Follower sits exactly on the target. The layer is copied once, on the tick that
            // clears moving.
            case 2: {
                this.x = this.target.x;
                this.y = this.target.y;
                if (this.moving) {
                    this.layer = this.target.layer;
                    this.moving = false;
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Builds a new inactive sprite from the given one; this instance's own fields are not read.
     * The sheet reference is shared with the source, while data gets its own new array of the same
     * length, filled through GameData.copyArray. World, text table, speed, trail and animation
     * timing keep constructor defaults.
     */
    public Sprite cloneSprite(final Sprite sprite) {
        final Sprite copy = new Sprite();
        copy.type = sprite.type;
        copy.sheet = sprite.sheet;
        copy.animState = sprite.animState;
        copy.flipped = sprite.flipped;
        copy.flippedVertically = sprite.flippedVertically;
        copy.active = false;
        copy.x = sprite.x;
        copy.y = sprite.y;
        copy.hitLeft = sprite.hitLeft;
        copy.hitTop = sprite.hitTop;
        copy.hitRight = sprite.hitRight;
        copy.hitBottom = sprite.hitBottom;
        copy.data = new short[sprite.data.length];
        GameData.copyArray(sprite.data, 0, copy.data, 0, sprite.data.length);
        return copy;
    }
    
    /**
     * After this, sheet, data and animFrames are null, so the sprite must not be animated, drawn
     * or ticked again. The sheet's own release runs only when a sheet is attached.
     */
    public void release() {
        if (this.sheet != null) {
            this.sheet.release();
            this.sheet = null;
        }
        this.data = null;
        this.animFrames = null;
    }
    
    /**
     * A negative state picks the same animation mirrored relative to flipped. With restart false,
     * asking for the current state does nothing, so the frame keeps playing. Unlike advanceFrame
     * there is no bounds check here: sheet must be set and the state must exist.
     */
    public void setFrame(int animState, final boolean restart) {
        if (!restart && this.animState == animState) {
            return;
        }
        // Example: state -3 with flipped false plays state 3 drawn mirrored; state 3 plays it
        // unmirrored.
        if (animState < 0) {
            animState = -animState;
            this.mirrored = !this.flipped;
        }
        else {
            this.mirrored = this.flipped;
        }
        // The state being replaced is kept in previousState before the switch.
        this.previousState = this.animState;
        this.animState = animState;
        // Resets to the first entry of the new sequence; frameTicks 0 makes that entry play its
        // full duration.
        this.frameId = (this.sheet.sequences[this.animState][this.frameIndex = 0] & 0x3FF);
        this.frameTicks = 0;
        this.animFinished = false;
    }
    
    /**
     * Advances the animation by one tick. An out-of-range state is ignored, and a frameIndex past
     * the end of a shorter sequence is first pulled back to the last entry.
     */
    public void advanceFrame() {
        if (this.animState >= this.sheet.sequences.length) {
            return;
        }
        if (this.frameIndex >= this.sheet.sequences[this.animState].length) {
            this.frameIndex = this.sheet.sequences[this.animState].length - 1;
        }
        ++this.frameTicks;
        // upper bits of a frame entry hold its duration in ticks, lower 10 bits the frame id
        if (this.frameTicks < (this.sheet.sequences[this.animState][this.frameIndex] & 0xFFFF) >> 10) {
            return;
        }
        ++this.frameIndex;
        // Running off the end sets animFinished on every wrap when looping; without looping the
        // last entry is held and animFinished stays set.
        if (this.frameIndex >= this.sheet.sequences[this.animState].length) {
            this.animFinished = true;
            if (this.loop) {
                this.frameIndex = 0;
            }
            else {
                this.frameIndex = this.sheet.sequences[this.animState].length - 1;
            }
        }
        this.frameId = (this.sheet.sequences[this.animState][this.frameIndex] & 0x3FF);
        this.frameTicks = 0;
    }
    
    /**
     * Outside game state 3, only sprites on a scripted walk move. The player is clamped so its
     * hitbox stays on the map: with hitLeft -4 and width 640, x stays within 4..636.
     */
    public void update() {
        if (GameScreen.gameState != 3 && !this.scriptedWalk) {
            return;
        }
        // A follower takes its position from followTrail; a sprite on a scripted walk moves by dx
        // and dy even when it has a target.
        if (this.target != null && !this.scriptedWalk) {
            this.followTrail();
        }
        else {
            // prevX and prevY are saved before the move so resolveTileCollision can measure this
            // tick's travel.
            this.prevX = this.x;
            this.prevY = this.y;
            this.x += this.dx;
            this.y += this.dy;
            if (this == Sprite.player) {
                this.x = GameData.clamp(this.x, 0 - this.hitLeft, this.world.map.width - this.hitRight);
                this.y = GameData.clamp(this.y, 0 - this.hitTop, this.world.map.height - this.hitBottom);
            }
        }
    }
    
    /**
     * viewX and viewY are the view offset, subtracted to get screen coordinates.
     */
    public void drawAt(final KeyInput keyInput, final int viewX, final int viewY) {
        this.sheet.paintFrame(keyInput, this.x - viewX, this.y - viewY, this.mirrored, this.flippedVertically, this.frameId);
    }
    
    /**
     * Paints at the given screen position as-is, with no view offset applied.
     */
    public void render(final KeyInput keyInput, final int screenX, final int screenY) {
        this.sheet.paintFrame(keyInput, screenX, screenY, this.mirrored, this.flippedVertically, this.frameId);
    }
    
    /**
     * The marker's cooldown runs even when the game state isn't 3. Everything else waits for state 3.
     * Sprites on a scripted walk only check whether they have arrived.
     */
    public void tick() {
        if (!this.scriptedWalk) {
            if (this.type == 7) {
                this.hideWhenFinished();
            }
            if (GameScreen.gameState != 3) {
                return;
            }
            // Cleared by every sprite that gets past the state check, before any behaviour runs.
            Sprite.encounterSpriteIndex = -1;
            if (this == Sprite.player) {
                this.updatePlayer();
                return;
            }
            // Types 17 to 34 share one handler, and 39 is checked before the switch; types not
            // named below do nothing here.
            if (this.type > 16 && this.type < 35) {
                this.runSequence();
                return;
            }
            if (this.type == 39) {
                this.fleeStep();
                return;
            }
            switch (this.type) {
                case 0: {
                    this.patrol();
                    break;
                }
                case 13: {
                    this.useSavePoint();
                    break;
                }
                case 15: {
                    this.pickUpItem();
                    break;
                }
                case 16: {
                    this.pickUpItem();
                    break;
                }
                case 5: {
                    this.openDoor();
                    break;
                }
                case 6: {
                    this.runTrigger();
                    break;
                }
            }
        }
        else {
            this.checkTargetReached();
        }
    }
    
    /**
     * Overlap with the player shows marker state 3; pressing input code 256 sets
     * GameScreen.savingMode and moves GameScreen to state 21.
     */
    private void useSavePoint() {
        if (this.collides(this, Sprite.player)) {
            this.showMarker(3);
            if (KeyInput.isPressed(256)) {
                GameScreen.savingMode = true;
                GameScreen.instance.changeState(21);
            }
        }
    }
    
    /**
     * animState chooses the trigger kind. For map changes, data[0] is the map id, data[1] the
     * spawn id, data[2] the entry offset and data[3] the entry flag (1 sets map.entryFlag). For
     * script-only kinds, data[0] is the script and data[1], data[2] are the value index and
     * threshold.
     */
    private void runTrigger() {
        if (!this.collides(this, Sprite.player)) {
            return;
        }
        // Kinds 0 and 4 wait for input code 256 and show the marker; kinds 1, 2, 3, 5 and 6 fire
        // on contact alone once their test passes.
        switch (this.animState) {
            case 0: {
                this.showMarker(3);
                if (KeyInput.isPressed(256)) {
                    // Changes the map when GameConfig.values[data[4]] is at least data[5];
                    // otherwise valueTooLowScript runs.
                    if (GameConfig.values[this.data[4]] >= this.data[5]) {
                        this.world.changePending = true;
                        this.world.map.entryFlag = (this.data[3] == 1);
                        this.world.mapId = this.data[0];
                        this.world.spawnId = this.data[1];
                        // Keeps the player's state block and swaps in the entry offset. With
                        // animState 13 and data[2] = 2, (13 >> 3 << 3) = 8, so entryState is 10.
                        this.world.entryState = (Sprite.player.animState >> 3 << 3) + this.data[2];
                        GameConfig.startScript(Sprite.mapChangeScript);
                        GameScreen.instance.changeState(9);
                        Sprite.actionDone = true;
                        break;
                    }
                    GameConfig.startScript(Sprite.valueTooLowScript);
                    GameScreen.instance.changeState(9);
                    Sprite.actionDone = true;
                    break;
                }
                break;
            }
            case 1: {
                // Runs script data[0] when GameConfig.values[data[1]] is at least data[2]; nothing
                // happens otherwise.
                if (GameConfig.values[this.data[1]] >= this.data[2]) {
                    GameConfig.startScript(this.data[0]);
                    GameScreen.instance.changeState(9);
                    Sprite.actionDone = true;
                    break;
                }
                break;
            }
            case 2: {
                // Same map change as kind 0, but on contact and only when the value equals data[5]
                // exactly.
                if (GameConfig.values[this.data[4]] == this.data[5]) {
                    this.world.changePending = true;
                    this.world.map.entryFlag = (this.data[3] == 1);
                    this.world.mapId = this.data[0];
                    this.world.spawnId = this.data[1];
                    this.world.entryState = (Sprite.player.animState >> 3 << 3) + this.data[2];
                    GameConfig.startScript(Sprite.mapChangeScript);
                    GameScreen.instance.changeState(9);
                    Sprite.actionDone = true;
                    break;
                }
                break;
            }
            case 3: {
                // Runs script data[0] only when GameConfig.values[data[1]] equals data[2].
                if (GameConfig.values[this.data[1]] == this.data[2]) {
                    GameConfig.startScript(this.data[0]);
                    GameScreen.instance.changeState(9);
                    Sprite.actionDone = true;
                    break;
                }
                break;
            }
            case 4: {
                this.showMarker(3);
                if (KeyInput.isPressed(256)) {
                    // Needs both a positive GameConfig.values[data[4]] and a first group member at
                    // level data[5] or more.
                    if (GameConfig.values[this.data[4]] > 0 && Group.current.members[0].level >= this.data[5]) {
                        this.world.changePending = true;
                        this.world.map.entryFlag = (this.data[3] == 1);
                        this.world.mapId = this.data[0];
                        this.world.spawnId = this.data[1];
                        this.world.entryState = (Sprite.player.animState >> 3 << 3) + this.data[2];
                        GameConfig.startScript(Sprite.mapChangeScript);
                        GameScreen.instance.changeState(9);
                        Sprite.actionDone = true;
                        break;
                    }
                    // Only reached when the first test failed. A too-low level takes precedence,
                    // and valueUnsetScript is shown only when the level is enough but the value is 0 or
                    // less.
                    if (Group.current.members[0].level < this.data[5]) {
                        // requiredCount carries the required level in data[5] to the level script.
                        Sprite.requiredCount = this.data[5];
                        GameConfig.startScript(Sprite.levelTooLowScript);
                        GameScreen.instance.changeState(9);
                        Sprite.actionDone = true;
                        break;
                    }
                    GameConfig.startScript(Sprite.valueUnsetScript);
                    GameScreen.instance.changeState(9);
                    Sprite.actionDone = true;
                    break;
                }
                break;
            }
            case 5: {
                // Needs seven entries: data[4] is the script run with the map change, data[5] the
                // value index and data[6] the exact value required.
                if (GameConfig.values[this.data[5]] == this.data[6]) {
                    this.world.changePending = true;
                    this.world.map.entryFlag = (this.data[3] == 1);
                    this.world.mapId = this.data[0];
                    this.world.spawnId = this.data[1];
                    this.world.entryState = (Sprite.player.animState >> 3 << 3) + this.data[2];
                    GameConfig.startScript(this.data[4]);
                    GameScreen.instance.changeState(9);
                    Sprite.actionDone = true;
                    break;
                }
                break;
            }
            case 6: {
                // Runs script data[0] when GameConfig.values[data[1]] is at most data[2].
                if (GameConfig.values[this.data[1]] <= this.data[2]) {
                    GameConfig.startScript(this.data[0]);
                    GameScreen.instance.changeState(9);
                    Sprite.actionDone = true;
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * With loop true, animFinished is set when the first pass wraps, so the marker hides after one
     * cycle. While the player still overlaps, showMarker shows it again on the next tick.
     */
    private void hideWhenFinished() {
        if (this.animFinished) {
            this.active = false;
            this.loop = true;
        }
    }
    
    /**
     * data.length picks the action. With four entries, data[3] is queued and shown once endState
     * reaches 3. chained is static, and that follow-up only fires on a tick when the player still
     * overlaps.
     */
    private void runSequence() {
        if (this.collides(this, Sprite.player)) {
            // The branches are exclusive by length, but the chained check after them runs for any
            // length while the player overlaps.
            if (this.data.length == 1) {
                this.showMarker(3);
                if (KeyInput.isPressed(256)) {
                    GameConfig.startScript(this.data[0]);
                    GameScreen.instance.changeState(9);
                }
            }
            if (this.data.length == 2) {
                this.showMarker(3);
                if (KeyInput.isPressed(256)) {
                    GameScreen.shopId = this.data[0];
                    GameScreen.shopType = this.data[1];
                    GameScreen.instance.changeState(8);
                    GameScreen.instance.switchScreen(3, true);
                }
            }
            // Opens the same screen as length 2, then sets GameConfig.endState to 8 and starts
            // script data[2].
            if (this.data.length == 3) {
                this.showMarker(3);
                if (KeyInput.isPressed(256)) {
                    GameScreen.shopId = this.data[0];
                    GameScreen.shopType = this.data[1];
                    GameScreen.instance.changeState(8);
                    GameScreen.instance.switchScreen(3, true);
                    GameConfig.endState = 8;
                    GameConfig.startScript(this.data[2]);
                    GameScreen.instance.changeState(9);
                }
            }
            if (this.data.length == 4) {
                this.showMarker(3);
                if (KeyInput.isPressed(256)) {
                    GameScreen.shopId = this.data[0];
                    GameScreen.shopType = this.data[1];
                    GameScreen.instance.changeState(8);
                    GameScreen.instance.switchScreen(3, true);
                    GameConfig.endState = 8;
                    GameConfig.startScript(this.data[2]);
                    GameScreen.instance.changeState(9);
                    Sprite.chained = true;
                }
            }
            // Only a four-entry sprite has data[3]; chained is static, so a different sequence
            // sprite that the player overlaps can run this check on its own data.
            if (Sprite.chained && GameConfig.endState == 3) {
                GameConfig.startScript(this.data[3]);
                GameScreen.instance.changeState(9);
                Sprite.chained = false;
            }
        }
    }
    
    /**
     * The first three ticks of overlap change the pose from the player's facing: states 1 for
     * facing 0 or 2, 2 for facing 1 or 3. The fourth overlapping tick starts the escape in that
     * facing.
     */
    private void fleeStep() {
        if (this.collides(this, Sprite.player)) {
            // stepCount counts overlapping ticks, not separate touches, so three ticks standing
            // against the sprite use up the poses.
            if (this.stepCount < 3) {
                ++this.stepCount;
                if (Sprite.facing == 3 || Sprite.facing == 1) {
                    this.animState = 2;
                }
                else if (Sprite.facing == 0 || Sprite.facing == 2) {
                    this.animState = 1;
                }
            }
            else if (!this.fleeing) {
                // fleeDir is captured once, so turning the player afterwards does not change the
                // escape direction.
                this.fleeing = true;
                this.fleeDir = Sprite.facing;
            }
        }
        // Runs every tick once fleeing, overlap or not. With jumpX 10 and jumpY 5 the sprite moves
        // 10 pixels sideways and 5 pixels toward smaller y per tick: smaller x for directions 0
        // and 2 with state 3, larger x for 1 and 3 with state 4.
        if (this.fleeing) {
            switch (this.fleeDir) {
                case 0: {
                    this.animState = 3;
                    this.x -= this.jumpX;
                    this.y -= this.jumpY;
                    break;
                }
                case 1: {
                    this.animState = 4;
                    this.x += this.jumpX;
                    this.y -= this.jumpY;
                    break;
                }
                case 2: {
                    this.animState = 3;
                    this.x -= this.jumpX;
                    this.y -= this.jumpY;
                    break;
                }
                case 3: {
                    this.animState = 4;
                    this.x += this.jumpX;
                    this.y -= this.jumpY;
                    break;
                }
            }
        }
    }
    
    /**
     * State 0 means not taken yet. data[1] non-zero requires GameScreen.flagD. data[0] selects
     * item (0) or gear, data[2] is the index, and data[3] is the bit set in Profile.pickupFlags for
     * this map.
     */
    private void pickUpItem() {
        if (this.collides(this, Sprite.player)) {
            if (this.animState == 0) {
                // The marker goes above the player, not above the item, in state 1.
                Sprite.player.showMarker(1);
                if (KeyInput.isPressed(256)) {
                    // The refusal path sets pickupRefusal 1 and leaves the item in state 0, so it
                    // can be tried again.
                    if (this.data[1] != 0 && !GameScreen.flagD) {
                        Sprite.pickupRefusal = 1;
                        GameConfig.startScript(Sprite.pickupRefusedScript);
                        GameScreen.instance.changeState(9);
                    }
                    else {
                        if (this.data[0] == 0) {
                            // data[0] = 0 adds to the item list and takes the name from itemNames;
                            // any other value adds to the equipment list and uses equipNames, both
                            // indexed by data[2].
                            Group.current.addItem(this.data[2]);
                            Sprite.lastItemName = GameScreen.itemNames[this.data[2]];
                        }
                        else {
                            Group.current.addEquip(this.data[2]);
                            Sprite.lastItemName = GameScreen.equipNames[this.data[2]];
                        }
                        // The title is a fixed prefix followed by the item name, shown through
                        // setTitle before GameScreen moves to state 17.
                        final StringBuffer sb = new StringBuffer();
                        sb.append("获取");
                        sb.append(Sprite.lastItemName);
                        GameScreen.instance.setTitle(sb.toString(), 2, 10);
                        GameScreen.instance.changeState(17);
                        // Moving to state 1 marks the item as taken, so later presses go to the
                        // already-taken branch.
                        this.setFrame(this.animState + 1, false);
                        // Example: data[3] = 5 sets bit 32 in this map's entry; data[3] must be 0
                        // to 31 to fit an int.
                        Profile.pickupFlags[this.world.mapId] |= 1 << this.data[3];
                    }
                }
            }
            else if (KeyInput.isPressed(256)) {
                Sprite.pickupRefusal = 0;
                GameConfig.startScript(Sprite.pickupRefusedScript);
                GameScreen.instance.changeState(9);
            }
        }
    }
    
    /**
     * Fires on contact with no key press. data holds map id, spawn id, entry offset and entry flag
     * as in runTrigger. With six entries, data[4] is a minimum level and data[5] the script run
     * when the first group member is below it.
     */
    private void openDoor() {
        if (this.collides(this, Sprite.player)) {
            if (this.data.length == 6 && Group.current.members[0].level < this.data[4]) {
                GameConfig.startScript(this.data[5]);
                GameScreen.instance.changeState(9);
                return;
            }
            // Unlike runTrigger, no script or state change is started here; changePending and
            // triggered are set for other code to act on.
            this.world.changePending = true;
            this.world.map.entryFlag = (this.data[3] == 1);
            this.world.mapId = this.data[0];
            this.world.spawnId = this.data[1];
            this.world.entryState = (Sprite.player.animState >> 3 << 3) + this.data[2];
            Sprite.triggered = true;
            // Destination maps 19 to 29 and map 44 set music track 2; any other map sets track 0.
            if ((this.world.mapId >= 19 && this.world.mapId <= 29) || this.world.mapId == 44) {
                GameData.musicTrack = 2;
            }
            else {
                GameData.musicTrack = 0;
            }
            // blackout is set only when the destination id appears in GameData.specialMaps;
            // otherwise it is left as it was.
            for (int i = 0; i < GameData.specialMaps.length; ++i) {
                if (this.data[0] == GameData.specialMaps[i]) {
                    GameScreen.blackout = true;
                    break;
                }
            }
        }
    }
    
    /**
     * Stops a scripted walk when the sprite is within one step of the target on an axis it is
     * moving along. Example: moveSpeed 8, dx non-zero, x = 95, targetX = 100 gives a gap of 5,
     * which is at most 8, so it stops. Either axis alone is enough.
     */
    private void checkTargetReached() {
        this.prevX = this.x;
        this.prevY = this.y;
        if ((this.dx != 0 && Math.abs(this.x - GameScreen.targetX) <= this.moveSpeed) || (this.dy != 0 && Math.abs(this.y - GameScreen.targetY) <= this.moveSpeed)) {
            this.scriptedWalk = false;
            this.dx = 0;
            this.dy = 0;
            // GameScreen.cursor is reset only once the last scripted walker has stopped.
            if (this.allScriptedWalksDone()) {
                GameScreen.cursor = 0;
            }
        }
    }
    
    /**
     * True when no sprite in the world has scriptedWalk set.
     */
    public boolean allScriptedWalksDone() {
        for (int i = 0; i < this.world.spriteCount; ++i) {
            if (this.world.sprites[i].scriptedWalk) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Patrol AI for type 0. While the player is inside the detection box, the sprite chases at
     * speed 6 with the enlarged box. Once the player leaves, it shrinks the box back, returns to
     * speed 2 and picks a new range around where it stands.
     */
    private void patrol() {
        // A sprite with moving cleared stands still and counts idle ticks; at 400 it moves again.
        // idleTicks is only reset to 0 when an encounter starts.
        if (!this.moving) {
            this.dx = 0;
            this.dy = 0;
            ++this.idleTicks;
            if (this.idleTicks >= 400) {
                this.moving = true;
            }
            return;
        }
        // Clamping to the patrol box lands x or y exactly on a bound, which the equality tests
        // below rely on to reverse. Example: box 96..104, speed 2 and x = 105 clamps to 104, which
        // then reverses dx.
        if (!this.chasing) {
            this.x = GameData.clamp(this.x, this.patrolMinX, this.patrolMaxX);
            this.y = GameData.clamp(this.y, this.patrolMinY, this.patrolMaxY);
        }
        this.resolveTileCollision();
        // encounterPending is static, so only one sprite can raise an encounter until something clears
        // it. The event is a random entry of data.
        if (!Sprite.encounterPending && this.moving && this.collides(this, Sprite.player) && this.data.length >= 1) {
            Sprite.encounterPending = true;
            this.idleTicks = 0;
            final int index = GameData.randomInt(0, this.data.length - 1);
            GameScreen.instance.encounterTroopId = this.data[index];
            return;
        }
        // Detection uses this sprite's range box against the player's hit box, and only on the
        // same layer.
        if (this.overlaps(Sprite.player)) {
            if (!this.chasing) {
                this.chasing = true;
                this.scaleUp();
                this.moveSpeed = 6;
            }
            // Passes this sprite's offset from the player, so dx and dy point at the player.
            this.setVelocityToward(this.x - Sprite.player.x, this.y - Sprite.player.y);
        }
        else {
            // Leaving the box shrinks it back from the 1.5 times size. moveSpeed is reset before
            // pickPatrolRange, which uses it for the new velocity.
            if (this.chasing) {
                this.chasing = false;
                this.scaleDown();
                this.moveSpeed = 2;
                this.pickPatrolRange();
            }
            // Only the axis chosen by pickPatrolRange is checked, since the other axis has zero
            // width and no velocity.
            if (this.horizontal) {
                if (this.x == this.patrolMinX || this.x == this.patrolMaxX) {
                    this.dx *= -1;
                }
            }
            else if (this.y == this.patrolMinY || this.y == this.patrolMaxY) {
                this.dy *= -1;
            }
        }
    }
    
    /**
     * Chooses the axis and a half-width from GameData.randomInt(2, 8) around the current position,
     * then starts moving at moveSpeed in a random direction. moveSpeed has to be set before this
     * call.
     */
    private void pickPatrolRange() {
        this.horizontal = (GameData.randomInt(0, 1) == 0);
        // Example: range 5 at x = 100 on the horizontal axis gives patrolMinX 95 and patrolMaxX
        // 105, with the y bounds both at the current y.
        final int range = GameData.randomInt(2, 8);
        if (this.horizontal) {
            this.patrolMinX = this.x - range;
            this.patrolMaxX = this.x + range;
            this.patrolMinY = (this.patrolMaxY = this.y);
            this.dx = ((GameData.randomInt(0, 1) == 0) ? 1 : -1) * this.moveSpeed;
            this.dy = 0;
        }
        else {
            this.patrolMinY = this.y - range;
            this.patrolMaxY = this.y + range;
            this.patrolMinX = (this.patrolMaxX = this.x);
            this.dy = ((GameData.randomInt(0, 1) == 0) ? 1 : -1) * this.moveSpeed;
            this.dx = 0;
        }
    }
    
    /**
     * fromPlayerX and fromPlayerY are this sprite's offset from the player. Speed is split between
     * the axes in proportion to the distance and points toward the player. Example: moveSpeed 6,
     * fromPlayerX = 30, fromPlayerY = 10 gives dx = -4 and dy = -2. When both offsets are 0, each
     * axis gets the full speed in the + direction.
     */
    private void setVelocityToward(final int fromPlayerX, final int fromPlayerY) {
        final int distX = Math.abs(fromPlayerX);
        final int distY = Math.abs(fromPlayerY);
        int speedX = this.moveSpeed;
        int speedY = this.moveSpeed;
        if (distX != 0 || distY != 0) {
            // Integer division truncates speedX, and speedY takes the remainder, so the two speeds
            // always add up to moveSpeed.
            speedX = this.moveSpeed * distX / (distX + distY);
            speedY = this.moveSpeed - speedX;
        }
        this.dx = ((fromPlayerX > 0) ? -1 : 1) * speedX;
        this.dy = ((fromPlayerY > 0) ? -1 : 1) * speedY;
    }
    
    /**
     * Tests the two hit boxes; types 5 and 6 (doors and triggers) ignore layers, so they react on
     * any layer.
     */
    private boolean collides(final Sprite sprite, final Sprite other) {
        return (sprite.layer == other.layer || sprite.type == 5 || sprite.type == 6) && GameData.intersects(other.x + other.hitLeft, other.y + other.hitTop, other.x + other.hitRight, other.y + other.hitBottom, sprite.x + sprite.hitLeft, sprite.y + sprite.hitTop, sprite.x + sprite.hitRight, sprite.y + sprite.hitBottom);
    }
    
    /**
     * Grows the detection box by 3/2. With tileSize 32, -32 becomes -48 and 32 becomes 48;
     * scaleDown returns 48 to 32. Truncation can lose a unit on odd values, for example 1 grows to
     * 1 and shrinks to 0.
     */
    private void scaleUp() {
        this.rangeLeft *= 3;
        this.rangeTop *= 3;
        this.rangeRight *= 3;
        this.rangeBottom *= 3;
        this.rangeLeft /= 2;
        this.rangeTop /= 2;
        this.rangeRight /= 2;
        this.rangeBottom /= 2;
    }
    
    /**
     * Inverse of scaleUp: multiplies by 2 then divides by 3, using the same truncation.
     */
    private void scaleDown() {
        this.rangeLeft *= 2;
        this.rangeTop *= 2;
        this.rangeRight *= 2;
        this.rangeBottom *= 2;
        this.rangeLeft /= 3;
        this.rangeTop /= 3;
        this.rangeRight /= 3;
        this.rangeBottom /= 3;
    }

    /**
     * Unlike collides, no type is exempt from the layer test, and this sprite's range box is used
     * instead of its hit box.
     */
    private boolean overlaps(final Sprite sprite) {
        return this.layer == sprite.layer && GameData.intersects(this.x + this.rangeLeft, this.y + this.rangeTop, this.x + this.rangeRight, this.y + this.rangeBottom, sprite.x + sprite.hitLeft, sprite.y + sprite.hitTop, sprite.x + sprite.hitRight, sprite.y + sprite.hitBottom);
    }
    
    /**
     * Tile collision runs first, on the position update just produced, and then input sets the
     * next dx and dy.
     */
    private void updatePlayer() {
        this.snapToTiles();
        this.updateMovement();
    }
    
    /**
     * Called once per tick while a direction key is active on layers other than 8, and once when
     * bossActive is handled.
     */
    private void rollRandomEncounter() {
        // Fires when the draw from GameData.randomInt(0, 99) is below 2. A table result of -1 means
        // no event, and encounterTroopId is reset to 0.
        if (GameScreen.randomEncountersOn && GameData.randomInt(0, 99) < 2) {
            GameScreen.instance.encounterTroopId = this.randomTroopId();
            if (GameScreen.instance.encounterTroopId != -1) {
                Sprite.encounterPending = true;
            }
            else {
                GameScreen.instance.encounterTroopId = 0;
            }
        }
    }
    
    /**
     * Always draws from row 0 of GameData.encounterTable, each entry by its index in the row.
     */
    private int randomTroopId() {
        final int row = 0;
        final int length = GameData.encounterTable[row].length;
        return GameData.encounterTable[row][GameData.randomInt(0, length - 1)];
    }
    
    /**
     * dx and dy are cleared first, so the player moves only on ticks when a direction key is
     * pressed or held.
     */
    private void updateMovement() {
        this.dx = 0;
        this.dy = 0;
        // A pending bossActive flag sets the player's frame by weaponType and rolls once for an
        // encounter, then is cleared, so it acts for a single tick.
        if (GameScreen.bossActive) {
            switch (Sprite.weaponType) {
                case 0: {
                    this.setFrame(1, false);
                    this.rollRandomEncounter();
                    break;
                }
                case 1: {
                    this.setFrame(8, false);
                    this.rollRandomEncounter();
                    break;
                }
                case 2: {
                    this.setFrame(10, false);
                    this.rollRandomEncounter();
                    break;
                }
            }
            GameScreen.bossActive = false;
        }
        if (GameScreen.gameState == 3) {
            // Keys are tested in the order code 1, 16, 64, 4, so only one axis moves per tick and
            // an earlier key wins when several are held.
            if (KeyInput.isPressed(1) || KeyInput.isHeld(1)) {
                this.dx = 0;
                this.dy = -this.moveSpeed;
                this.loop = true;
                // On layer 8 the player moves but keeps its animation and never rolls an
                // encounter.
                if (this.layer != 8) {
                    // weaponType 0 gives states 4 to 7 by direction; weaponType 1 always gives 8
                    // and 2 always 10, whatever the direction.
                    switch (Sprite.weaponType) {
                        case 0: {
                            this.setFrame(4, false);
                            this.rollRandomEncounter();
                            break;
                        }
                        case 1: {
                            this.setFrame(8, false);
                            this.rollRandomEncounter();
                            break;
                        }
                        case 2: {
                            this.setFrame(10, false);
                            this.rollRandomEncounter();
                            break;
                        }
                    }
                }
                Sprite.facing = 0;
            }
            else if (KeyInput.isPressed(16) || KeyInput.isHeld(16)) {
                this.dx = 0;
                this.dy = this.moveSpeed;
                this.loop = true;
                if (this.layer != 8) {
                    switch (Sprite.weaponType) {
                        case 0: {
                            this.setFrame(5, false);
                            this.rollRandomEncounter();
                            break;
                        }
                        case 1: {
                            this.setFrame(8, false);
                            this.rollRandomEncounter();
                            break;
                        }
                        case 2: {
                            this.setFrame(10, false);
                            this.rollRandomEncounter();
                            break;
                        }
                    }
                }
                Sprite.facing = 1;
            }
            else if (KeyInput.isPressed(64) || KeyInput.isHeld(64)) {
                this.dx = -this.moveSpeed;
                this.dy = 0;
                this.loop = true;
                if (this.layer != 8) {
                    switch (Sprite.weaponType) {
                        case 0: {
                            this.setFrame(6, false);
                            this.rollRandomEncounter();
                            break;
                        }
                        case 1: {
                            this.setFrame(8, false);
                            this.rollRandomEncounter();
                            break;
                        }
                        case 2: {
                            this.setFrame(10, false);
                            this.rollRandomEncounter();
                            break;
                        }
                    }
                }
                Sprite.facing = 2;
            }
            else if (KeyInput.isPressed(4) || KeyInput.isHeld(4)) {
                this.dx = this.moveSpeed;
                this.dy = 0;
                this.loop = true;
                if (this.layer != 8) {
                    switch (Sprite.weaponType) {
                        case 0: {
                            this.setFrame(7, false);
                            this.rollRandomEncounter();
                            break;
                        }
                        case 1: {
                            this.setFrame(8, false);
                            this.rollRandomEncounter();
                            break;
                        }
                        case 2: {
                            this.setFrame(10, false);
                            this.rollRandomEncounter();
                            break;
                        }
                    }
                }
                Sprite.facing = 3;
            }
            else {
                // No direction key: keep the state's block of eight and take the direction from
                // its low two bits. animState 6 gives 0 + 2 = 2, and 13 gives 8 + 1 = 9.
                final int blockStart = this.animState >> 3 << 3;
                final int direction = this.animState % 4;
                this.setFrame(blockStart + direction, false);
                // Input code 8 starts walkSound only when GameScreen.soundOn is off and the
                // current map is not in GameData.restrictedMaps.
                if (KeyInput.isPressed(8) && !GameScreen.soundOn && !GameData.contains(this.world.mapId, GameData.restrictedMaps)) {
                    GameConfig.startScript(Sprite.walkSound);
                    GameScreen.instance.changeState(9);
                }
            }
        }
    }
    
    /**
     * Layer 8 is fixed. Tiles 8 and 9 give layers 0 and 2, tiles 4 to 7 give 0, 2, 4 and 6, and
     * any other tile leaves the layer unchanged. A tile of 0 under the hit box therefore keeps the
     * current layer.
     */
    public void updateLayer() {
        if (this.layer == 8) {
            return;
        }
        final int tile = this.tileUnderHitbox();
        if (tile >= 8) {
            this.layer = (tile - 8) * 2;
        }
        else if (tile >= 4) {
            this.layer = (tile - 4) * 2;
        }
    }
    
    /**
     * This scans every tile under the hitbox. It returns 0 as soon as any
     * covered tile is 0, otherwise the last tile scanned (the bottom-right one). Indices are
     * clamped, so a box off the map reads edge tiles.
     */
    private int tileUnderHitbox() {
        final int left = this.x + this.hitLeft;
        final int right = this.x + this.hitRight;
        final int top = this.y + this.hitTop;
        final int bottom = this.y + this.hitBottom;
        final int leftCol = left / this.world.map.tileWidth;
        final int topRow = top / this.world.map.tileHeight;
        final int rightCol = right / this.world.map.tileWidth;
        final int bottomRow = bottom / this.world.map.tileHeight;
        byte tile = -1;
        final int firstCol = GameData.clamp(leftCol, 0, this.world.map.columns - 1);
        final int lastCol = GameData.clamp(rightCol, 0, this.world.map.columns - 1);
        final int firstRow = GameData.clamp(topRow, 0, this.world.map.rows - 1);
        final int lastRow = GameData.clamp(bottomRow, 0, this.world.map.rows - 1);
        for (int i = firstCol; i <= lastCol; ++i) {
            for (int j = firstRow; j <= lastRow; ++j) {
                // Tiles are stored row by row, so the entry for column i, row j is at j * columns
                // + i.
                tile = this.world.map.tiles[j * this.world.map.columns + i];
                if (tile == 0) {
                    return tile;
                }
            }
        }
        return tile;
    }
    
    /**
     * Does nothing on layer 8. Otherwise it first takes the layer from a covered tile 4 to 7,
     * pushes the sprite out of blocking tiles, and then may slide it around one blocked corner. At
     * most one slide runs per call, checked in the order left, right, top, bottom.
     */
    private void resolveTileCollision() {
        this.collisionFlags = 0;
        if (this.layer == 8) {
            return;
        }
        final int left = this.x + this.hitLeft;
        final int right = this.x + this.hitRight;
        final int top = this.y + this.hitTop;
        final int bottom = this.y + this.hitBottom;
        final int leftCol = left / this.world.map.tileWidth;
        final int topRow = top / this.world.map.tileHeight;
        final int rightCol = right / this.world.map.tileWidth;
        final int bottomRow = bottom / this.world.map.tileHeight;
        final int firstCol = GameData.clamp(leftCol, 0, this.world.map.columns - 1);
        final int lastCol = GameData.clamp(rightCol, 0, this.world.map.columns - 1);
        final int firstRow = GameData.clamp(topRow, 0, this.world.map.rows - 1);
        final int lastRow = GameData.clamp(bottomRow, 0, this.world.map.rows - 1);
        this.collisionFlags = 0;
        // First pass, column by column: the first tile 4 to 7 found sets the layer, and
        // collisionFlags serves only as a stop marker here.
        for (int i = firstCol; i <= lastCol; ++i) {
            for (int j = firstRow; j <= lastRow; ++j) {
                final byte tile = this.world.map.tiles[j * this.world.map.columns + i];
                if (tile >= 4 && tile < 8) {
                    this.layer = (tile - 4) * 2;
                    this.collisionFlags = 1;
                    break;
                }
            }
            if (this.collisionFlags == 1) {
                break;
            }
        }
        // bits: 1 = blocked above, 2 = below, 4 = left, 8 = right
        this.collisionFlags = 0;
        for (int k = firstCol; k <= lastCol; ++k) {
            for (int l = firstRow; l <= lastRow; ++l) {
                final byte tile = this.world.map.tiles[l * this.world.map.columns + k];
                // Tile 0 blocks on every layer, tile 9 blocks layer 0 and tile 8 blocks layer 2;
                // the layer found in the first pass decides which applies.
                if (tile == 0 || (this.layer == 0 && tile == 9) || (this.layer == 2 && tile == 8)) {
                    if (k == firstCol && this.dx < 0) {
                        // Pushes the left edge to the start of the next column. tileWidth 16,
                        // column 3 and hitLeft -4 give x = 64 + 4 = 68, with the left edge at 64.
                        this.x = (k + 1) * this.world.map.tileWidth - this.hitLeft;
                        this.collisionFlags |= 4;
                    }
                    if (k == lastCol && this.dx > 0) {
                        // Pushes the right edge one pixel before the blocking column. tileWidth
                        // 16, column 5 and hitRight 4 give x = 80 - 4 - 1 = 75, with the right
                        // edge at 79.
                        this.x = k * this.world.map.tileWidth - this.hitRight - 1;
                        this.collisionFlags |= 8;
                    }
                    if (l == firstRow && this.dy < 0) {
                        this.y = (l + 1) * this.world.map.tileHeight - this.hitTop;
                        this.collisionFlags |= 1;
                    }
                    if (l == lastRow && this.dy > 0) {
                        this.y = l * this.world.map.tileHeight - this.hitBottom - 1;
                        this.collisionFlags |= 2;
                    }
                }
            }
        }
        // slide around a blocked corner when the neighbouring tile is free
        if ((this.collisionFlags & 0x4) != 0x0) {
            final byte topLeft = this.world.map.tiles[firstRow * this.world.map.columns + firstCol];
            if (topLeft == -1 || (this.layer == 0 && topLeft == 8) || (this.layer == 2 && topLeft == 9)) {
                // Slides by whatever the push-back left of this tick's speed. moveSpeed 8 with x
                // back at prevX moves y by 8; the max keeps y at or below the bound computed from
                // the first row.
                this.y -= this.moveSpeed - Math.abs(this.x - this.prevX);
                this.y = Math.max((firstRow + 1) * this.world.map.tileHeight - this.hitBottom - 1, this.y);
                return;
            }
            final byte bottomLeft = this.world.map.tiles[lastRow * this.world.map.columns + firstCol];
            if (bottomLeft == -1 || (this.layer == 0 && bottomLeft == 8) || (this.layer == 2 && bottomLeft == 9)) {
                this.y += this.moveSpeed - Math.abs(this.x - this.prevX);
                // Same slide toward larger y, limited by min to at most lastRow * tileHeight -
                // hitTop + 1.
                this.y = Math.min(lastRow * this.world.map.tileHeight - this.hitTop + 1, this.y);
                return;
            }
        }
        if ((this.collisionFlags & 0x8) != 0x0) {
            final byte topRight = this.world.map.tiles[firstRow * this.world.map.columns + lastCol];
            if (topRight == -1 || (this.layer == 0 && topRight == 8) || (this.layer == 2 && topRight == 9)) {
                this.y -= this.moveSpeed - Math.abs(this.x - this.prevX);
                this.y = Math.max((firstRow + 1) * this.world.map.tileHeight - this.hitBottom - 1, this.y);
                return;
            }
            final byte bottomRight = this.world.map.tiles[lastRow * this.world.map.columns + lastCol];
            if (bottomRight == -1 || (this.layer == 0 && bottomRight == 8) || (this.layer == 2 && bottomRight == 9)) {
                this.y += this.moveSpeed - Math.abs(this.x - this.prevX);
                this.y = Math.min(lastRow * this.world.map.tileHeight - this.hitTop + 1, this.y);
                return;
            }
        }
        // Vertical blocks slide along x instead, using the y travel this tick; the corner tiles
        // checked are in the first row.
        if ((this.collisionFlags & 0x1) != 0x0) {
            final byte topLeft = this.world.map.tiles[firstRow * this.world.map.columns + firstCol];
            if (topLeft == -1 || (this.layer == 0 && topLeft == 8) || (this.layer == 2 && topLeft == 9)) {
                this.x -= this.moveSpeed - Math.abs(this.y - this.prevY);
                this.x = Math.max(this.x, (firstCol + 1) * this.world.map.tileWidth - this.hitRight - 1);
                return;
            }
            final byte topRight = this.world.map.tiles[firstRow * this.world.map.columns + lastCol];
            if (topRight == -1 || (this.layer == 0 && topRight == 8) || (this.layer == 2 && topRight == 9)) {
                this.x += this.moveSpeed - Math.abs(this.y - this.prevY);
                this.x = Math.min(this.x, lastCol * this.world.map.tileWidth - this.hitLeft + 1);
                return;
            }
        }
        if ((this.collisionFlags & 0x2) != 0x0) {
            final byte bottomLeft = this.world.map.tiles[lastRow * this.world.map.columns + firstCol];
            if (bottomLeft == -1 || (this.layer == 0 && bottomLeft == 8) || (this.layer == 2 && bottomLeft == 9)) {
                this.x -= this.moveSpeed - Math.abs(this.y - this.prevY);
                this.x = Math.max(this.x, (firstCol + 1) * this.world.map.tileWidth - this.hitRight - 1);
                return;
            }
            final byte bottomRight = this.world.map.tiles[lastRow * this.world.map.columns + lastCol];
            if (bottomRight == -1 || (this.layer == 0 && bottomRight == 8) || (this.layer == 2 && bottomRight == 9)) {
                this.x += this.moveSpeed - Math.abs(this.y - this.prevY);
                this.x = Math.min(this.x, lastCol * this.world.map.tileWidth - this.hitLeft + 1);
            }
        }
    }
    
    /**
     * For the player, only resolveTileCollision is run here; attackRange is read into a local that
     * is not used further.
     */
    private void snapToTiles() {
        final int i = this.attackRange;
        this.resolveTileCollision();
    }
}
