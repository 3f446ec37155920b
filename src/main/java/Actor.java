/*
 * Holds one scene object and runs its per-tick behaviour. loadState fills an actor from a byte
 * record in the scene data, registers it by type, and starts its sequence. Each tick, update
 * either removes the actor or runs updateMovement then advanceFrame. updateMovement integrates
 * velocity, pushes the actor out of overlapping actors in GameView.actors, then calls act, whose
 * branch for the actor's type reads and writes shared GameState flags and cursors. Static fields
 * (player, goal, game, lastTriggerTick) are shared by all actors. The hit boxes in bounds and
 * cachedBounds must be refreshed from the current frame before any overlap test, so getByteFrame
 * and getShortFrame run before collisions and drawing.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Each instance sits in a slot of GameView.actors; selfIndex must equal that slot, because the
 * collision scans skip only the slot whose index matches selfIndex.
 */
public class Actor {
    /**
     * Kind code read from the record; it picks the SpriteSet in GameView.animations and the branch
     * taken in registerByType, act and paint. It stays -1 until loadState runs.
     */
    public int type;
    public SpriteSet animation;
    /**
     * Frame id from animation.getEntry for the current sequence and step; a negative value makes
     * both box getters return a fresh all-zero array and leave the cached boxes as they were.
     */
    private int frame;
    public int sequence;
    /**
     * Sequence to switch to when the current one runs past its last step, taken from the
     * per-sequence values in animation.flags. When it equals the number of sequences, advanceFrame
     * marks the actor dead instead.
     */
    private int queuedSequence;
    private int sequenceStep;
    /**
     * Ticks spent on the current step, compared against the step's duration in advanceFrame. It is
     * a byte, so the comparison only works for durations up to 127.
     */
    private byte frameTimer;

    /**
     * Set to 1 when the actor loads flipped, and kept in step with the X flip by setFlipX only for
     * the player.
     */
    public byte facing;
    /**
     * Passed to game.isSceneObjectVisible in update; when that returns false the actor is removed
     * unless flags[3] is set.
     */
    public int group;
    public short selfIndex;
    /**
     * Set by advanceFrame when the queued sequence is the end marker; the next update then removes
     * the actor through setActive(true).
     */
    public boolean dead;

    /**
     * World position in pixels; bounds and cachedBounds hold offsets from this point.
     */
    public int x, y;
    /**
     * Velocity added to the position each tick. y is decreased by vy, so a positive vy moves the
     * actor toward smaller y.
     */
    public int vx, vy;
    /**
     * Acceleration added to vx and subtracted from vy after each move.
     */
    public int ax, ay;

    /**
     * Five bits kept by the actor: [0] X flip, [1] Y flip, [2] to [4] from modifier bits 0x4, 0x8
     * and 0x10. flags[3] keeps the actor running while its group is hidden, and flags[4] holds the
     * inverse of the last setActive argument. save packs all five back into the modifiers byte.
     */
    private boolean[] flags;
    /**
     * Sixteen per-actor bytes copied from the record; slots beyond the record's count are zeroed
     * so leftovers from a reused actor never leak through.
     */
    private byte[] params;
    /**
     * Hit box as left, top, right, bottom offsets from x and y for the current frame, mirrored
     * when flipped. It is refreshed by getByteFrame and read by every overlap test and clamp.
     */
    private byte[] bounds;
    /**
     * Same box built from the short table animation.partValues by getShortFrame; overlapsActorBox
     * reads it from the other actor, so that actor must have refreshed it this tick.
     */
    private short[] cachedBounds;
    /**
     * One short per animation.size(), read from the record and passed to drawWith. The array holds
     * two entries, so a sprite set whose size is above 2 makes loadState throw.
     */
    private short[] values;
    private String text;

    public static Actor player;
    public static Actor goal;
    public static GameView game;
    /**
     * Pixels the player moves per tick in steerPlayer before GameState.pushSpeed is added.
     */
    public static int step = 10;
    public final int size;
    public final byte speed;
    /**
     * Set by the type 47 actor from GameState.magnetOn and read by chase when the magnet is off.
     */
    public boolean chasing;
    public boolean triggered;
    /**
     * GameView.frameCounter at the last moment the player touched a type 23 actor; isTimeUp
     * measures from it to end that pickup's effect.
     */
    public static int lastTriggerTick;
    /**
     * Counts updates spent with life at or below zero outside level 3; past 20 the game is flagged
     * over.
     */
    public int idleTicks;
    /**
     * Extra offset added to both x and y each tick in updateMovement, because x += vx + lean and y
     * -= vy - lean. It is set to -5 by pickup command 3 and cleared in updateTrigger.
     */
    public byte lean;
    /**
     * Twelve sequence choices indexed by slotCursor + pageCursor * 4, so the index stays inside
     * the array only for slotCursor 0 to 3 and pageCursor 0 to 2. Values 1 to 5 map to sequences 0
     * to 4.
     */
    public int[] pattern = {1, 2, 3, 4, 2, 3, 4, 5, 2, 3, 4, 5};
    /**
     * Hit cooldown read on the player: chase deals damage only when it is 0 and sets it to 10, and
     * the type 8 branch of act counts it down by one per tick.
     */
    public int cooldown;
    public byte range;

    /**
     * Allocates the fixed-size flag, param and value arrays; loadState must run before update or
     * paint, since animation is null until then.
     */
    public Actor(GameView game) {
        this.type = -1;
        this.animation = null;
        this.facing = 0;
        this.group = 0;
        this.selfIndex = 0;
        this.dead = false;
        this.x = 0;
        this.y = 0;
        this.vx = 0;
        this.vy = 0;
        this.ax = 0;
        this.ay = 0;
        this.flags = null;
        this.params = null;
        this.bounds = new byte[]{0, 0, 0, 0};
        this.cachedBounds = new short[]{0, 0, 0, 0};
        this.values = null;
        this.range = 120;
        this.size = 20;
        this.speed = 6;
        this.pattern = new int[]{1, 2, 3, 4, 2, 3, 4, 5, 2, 3, 4, 5};
        this.chasing = false;
        this.triggered = false;
        this.idleTicks = 0;
        // Only the first actor built stores its view; later constructor arguments are ignored
        // while game is non-null.
        if (Actor.game == null) {
            Actor.game = game;
        }
        this.flags = new boolean[5];
        this.params = new byte[16];
        this.values = new short[2];
    }

    /**
     * The record layout from position is: two skipped bytes, type, sequence, modifiers, param
     * count, x and y as two-byte values, eight skipped bytes, the params, one short per animation
     * value, then a UTF string. For a record at 100, type is at 102, x at 106, y at 108 and the
     * params start at 118.
     */
    public void loadState(byte[] data, int position) {
        position += 2;
        this.type = data[position++];
        this.animation = GameView.animations[this.type];
        this.sequence = data[position++];
        final byte modifiers = data[position++];
        // setFlipX sets facing only for the player, so the next lines set facing for any actor
        // that loads flipped.
        this.setFlipX((modifiers & 0x1) != 0x0);
        if (this.isFlipX()) {
            this.facing = 1;
        }
        this.setFlipY((modifiers & 0x2) != 0x0);
        this.flags[2] = ((modifiers & 0x4) != 0x0);
        this.flags[3] = ((modifiers & 0x8) != 0x0);
        this.flags[4] = ((modifiers & 0x10) != 0x0);
        final byte paramCount = data[position++];
        this.x = GameView.readShort(data, position);
        position += 2;
        this.y = GameView.readShort(data, position);
        position += 2;
        position += 8;
        if (paramCount > 0) {
            // paramCount must be between 0 and 16; a larger count overruns params, and a negative
            // one makes the zeroing loop index below zero.
            System.arraycopy(data, position, this.params, 0, paramCount);
        }
        for (int p = paramCount; p < this.params.length; ++p) {
            this.params[p] = 0;
        }
        position += paramCount;
        // Each value is two bytes, so the string starts right after the last value.
        for (int v = 0; v < this.animation.size(); ++v) {
            this.values[v] = (short)GameView.readShort(data, position);
            position += 2;
        }
        this.text = GameView.readUTFAt(data, position);
        // Runs before playSequence so the player and camera focus exist before the first frame is
        // chosen.
        this.registerByType();
        // restart is true because this.sequence already holds the loaded index; without it
        // changeSequence would return early and leave frame, bounds, velocities and queued
        // sequence unset.
        this.playSequence(this.sequence, true);
    }

    /**
     * Type 8 becomes the shared player and the camera focus, type 28 takes the focus only, and
     * type 47 becomes the shared goal. A later actor of the same type replaces the earlier one.
     */
    public void registerByType() {
        switch (this.type) {
            case 8: {
                Actor.player = this;
                TileMap.setFocus(this, false);
                break;
            }
            case 28: {
                TileMap.setFocus(this, false);
                break;
            }
            case 47: {
                Actor.goal = this;
                break;
            }
        }
    }

    public boolean isPlayer() {
        return this.type == 8;
    }

    /**
     * Reads a value at sceneOffsets[sceneIndex] + offset in the shared scene data; width 1 gives
     * the signed byte, 2 and 4 use GameView's readers, and any other width yields 0. A scene
     * starting at 300 with offset 4 reads from 304.
     */
    public static int readSceneValue(final int sceneIndex, final int offset, final int width) {
        final int position = GameView.sceneOffsets[sceneIndex] + offset;
        switch (width) {
            case 1: {
                return GameView.sceneData[position];
            }
            case 2: {
                return GameView.readShort(GameView.sceneData, position);
            }
            case 4: {
                return GameView.readInt(GameView.sceneData, position);
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Dead actors and hidden ones without flags[3] are removed at once; both paths return before
     * any movement or animation.
     */
    public void update() {
        if (this.dead) {
            // setActive(true) clears flags[4] while removing the actor; the hidden path below
            // passes false and sets it.
            this.setActive(true);
            return;
        }
        if (!this.flags[3] && !Actor.game.isSceneObjectVisible(this.group)) {
            this.setActive(false);
            return;
        }
        // Movement runs before the frame advances, so act sees the frame chosen on the previous
        // tick.
        this.updateMovement();
        this.advanceFrame();
    }

    /**
     * Moves the actor for one tick, pushes it out of other actors, then runs act. Any early return
     * also skips act.
     */
    private void updateMovement() {
        // With life used up outside level 3, the count runs until it passes 20 and then sets
        // gameOver. Until then pendingStart is set, which makes the check below return, so nothing
        // moves.
        if (GameState.life <= 0 && GameState.level != 3) {
            ++this.idleTicks;
            if (this.idleTicks > 20) {
                GameState.gameOver = true;
                return;
            }
            GameState.pendingStart = true;
            if (this.type == 25) {
                this.playSequence(5, false);
            }
        }
        // While paused, a frozen state is moved into frozenBeforePause and cleared, so
        // pause-screen actors can still run. Frozen and paused gives frozenBeforePause true and
        // movementFrozen false; the first unpaused tick copies it back and clears the stash.
        if (GameState.movementFrozen && GameView.paused) {
            GameState.frozenBeforePause = GameState.movementFrozen;
        }
        if (GameState.movementFrozen && GameView.paused) {
            GameState.movementFrozen = false;
        }
        if (!GameView.paused && GameState.frozenBeforePause) {
            GameState.movementFrozen = GameState.frozenBeforePause;
            GameState.frozenBeforePause = false;
        }
        // Level 3 is never frozen, whatever the pause handling above left.
        if (GameState.level == 3) {
            GameState.movementFrozen = false;
        }
        // Each of these stops movement, collisions and act for this tick; advanceFrame still runs
        // from update.
        if (GameState.flashFrames != 0 || GameState.movementFrozen || GameState.pendingStart) {
            return;
        }
        // While paused only types 49 and 40, and type 9 with param 0 equal to 4, go on to move and
        // act.
        if (GameView.paused && this.type != 49 && this.type != 9 && this.type != 40) {
            return;
        }
        if (GameView.paused && this.type == 9 && this.getParam(0) != 4) {
            return;
        }
        // Only these types integrate velocity; the others stay where act places them. The position
        // moves with the old velocity before acceleration is applied.
        if (this.type == 9 || this.type == 10 || this.type == 11 || this.type == 8 || this.type == 24) {
            // A param 0 of 0 parks these three types entirely, skipping collisions and act as
            // well.
            if ((this.type == 9 || this.type == 10 || this.type == 11) && this.getParam(0) == 0) {
                return;
            }
            this.x += this.vx + this.lean;
            this.y -= this.vy - this.lean;
            this.vx += this.ax;
            this.vy -= this.ay;
        }
        // Refreshes both hit boxes from this tick's frame and flip before the collision tests
        // below use them.
        this.getByteFrame();
        this.getShortFrame();
        // The sign of vy picks which edge clampY and separateY treat as leading; types 9 to 11
        // skip the map clamp and are only pushed out of other actors.
        if (this.vy != 0) {
            if (this.type != 9 && this.type != 10 && this.type != 11) {
                this.clampY(this.vy > 0);
            }
            this.separateY(this.vy > 0, null);
        }
        if (this.vx != 0) {
            this.separateX(this.vx > 0, null);
        }
        // Runs last so type logic sees the position after collisions.
        this.act();
    }

    /**
     * Runs the branch for this actor's type. Calls with restart true reset the step, timer and
     * velocities on every call, while restart false leaves an already-playing sequence alone.
     */
    public void act() {
        if (GameState.flashFrames != 0) {
            return;
        }
        switch (this.type) {
            case 8:
                // With no keys held the player shows sequence 2.
                if (GameView.keysHeld == 0 && !GameState.catchFlag) {
                    this.playSequence(2, false);
                }
                if (GameState.level != 2 && GameView.keysHeld == 0) {
                    this.playSequence(2, false);
                }
                if (this.cooldown > 0) {
                    --this.cooldown;
                }
                // Keeps life from going below zero after several hits in one tick.
                if (GameState.life < 0) {
                    GameState.life = 0;
                }
                break;
            case 24: {
                // Follows the player at 2 pixels a tick with a dead zone. With player.x at 50,
                // this.x of 49 or less moves right, 52 or more moves left, and 50 or 51 stops and
                // plays sequence 1.
                if (Actor.player.x - 1 >= this.x) {
                    this.vx = 2;
                    this.playSequence(0, false);
                    GameState.catchFlag = false;
                } else if (Actor.player.x + 1 < this.x) {
                    this.vx = -2;
                    this.playSequence(0, false);
                    GameState.catchFlag = false;
                } else {
                    this.vx = 0;
                    // When stopped, the flip comes from the direction the player last stepped in
                    // steerPlayer.
                    if (GameState.facingLeft) {
                        this.setFlipX(false);
                        this.playSequence(1, false);
                    } else if (!GameState.facingLeft) {
                        this.setFlipX(true);
                        this.playSequence(1, false);
                    }
                }
                // overlapsActor reads the player's cachedBounds; each tick of contact costs one
                // life with no cooldown.
                if (this.overlapsActor(Actor.player)) {
                    --GameState.life;
                    GameView.vibrate(100);
                    break;
                }
                break;
            }
            case 25: {
                // Pinned to the view, 15 pixels right of the scroll position; paint draws type 25
                // at a fixed screen point.
                this.x = TileMap.scrollX + 15;
                this.y = 35;
                // Life 0 shows sequence 5 and life n from 1 to 5 shows sequence n - 1; other
                // values keep the current sequence.
                switch (GameState.life) {
                    case 0: {
                        this.playSequence(5, true);
                        break;
                    }
                    case 1: {
                        this.playSequence(0, true);
                        break;
                    }
                    case 2: {
                        this.playSequence(1, true);
                        break;
                    }
                    case 3: {
                        this.playSequence(2, true);
                        break;
                    }
                    case 4: {
                        this.playSequence(3, true);
                        break;
                    }
                    case 5: {
                        this.playSequence(4, true);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 28: {
                // Follows the last type 38 actor, or, when findAlignedActor matches pageCursor,
                // that actor instead; findAlignedActor finds nothing outside screen mode 2.
                final Actor source = findSetupActor();
                if (source == null) {
                    break;
                }
                this.x = source.x;
                this.y = source.y;
                final Actor screenManager = findAlignedActor(GameState.pageCursor);
                if (screenManager != null) {
                    this.y = screenManager.y;
                    this.x = screenManager.x;
                    break;
                }
                break;
            }
            case 47: {
                // Rides on the last type 23 actor. With the magnet off and that actor's event
                // inactive, eventSlot[2] is set to -20, which is the y that type 23 reads in
                // restorePosition.
                final Actor source = findByType(23);
                if (source == null) {
                    break;
                }
                this.x = source.x;
                this.y = source.y;
                if (GameState.magnetOn) {
                    this.playSequence(0, false);
                    this.chasing = true;
                    break;
                }
                this.playSequence(1, false);
                this.chasing = false;
                if (GameState.eventSlot[3] == 0) {
                    GameState.eventSlot[2] = -20;
                    break;
                }
                break;
            }
            case 48: {
                if (GameState.armourOn) {
                    this.playSequence(0, false);
                } else if (!GameState.armourOn) {
                    this.playSequence(1, false);
                }
                // Drawn 19 pixels above the player's position and switched by armourOn.
                this.x = Actor.player.x;
                this.y = Actor.player.y - 19;
                break;
            }
            // eventSlot holds this actor's shared event: [0] the command, [1] and [2] the
            // position, [3] the active flag and [4] the y step per tick.
            case 23: {
                GameState.eventSlot[2] += GameState.eventSlot[4];
                // Stops once the y reaches 234 while still below screenHeight. Starting at 230
                // with a step of 6 gives 236, which is set back to 234 with the step zeroed;
                // outside that band the actor jumps to the stored position.
                if (GameState.eventSlot[2] >= 234 && GameState.eventSlot[2] < GameView.screenHeight) {
                    GameState.eventSlot[4] = 0;
                    GameState.eventSlot[2] = 234;
                }
                else {
                    this.restorePosition();
                }
                // While inactive, eventFrame follows the frame counter, so it holds the tick at
                // which the event became active.
                if (GameState.eventSlot[3] == 0) {
                    GameState.eventFrame = GameView.frameCounter;
                }
                if (GameState.eventSlot[3] == 1) {
                    // Commands 0 to 4 show sequences 0 to 4; more than 6 frames after the event
                    // started it is cleared and sequence 5 is shown.
                    switch (this.getInputCommand()) {
                        case 1: {
                            this.playSequence(1, true);
                            break;
                        }
                        case 2: {
                            this.playSequence(2, true);
                            break;
                        }
                        case 3: {
                            this.playSequence(3, true);
                            break;
                        }
                        case 4: {
                            this.playSequence(4, true);
                            break;
                        }
                        case 0: {
                            this.playSequence(0, true);
                            break;
                        }
                    }
                    if (GameView.frameCounter - GameState.eventFrame > 6) {
                        GameState.eventSlot[3] = 0;
                        this.playSequence(5, true);
                    }
                }
                // Touching the player, within 5 pixels, applies the effect for the command: 1
                // armour, 2 pushSpeed 10, 3 lean and pushSpeed -5, 4 magnet, 0 three lives capped
                // at 5. It also stores the contact tick and the hint point in screen coordinates,
                // 10 pixels up and left.
                if (player.overlaps(this, 5)) {
                    this.triggered = false;
                    Actor.lastTriggerTick = GameView.frameCounter;
                    switch (this.getInputCommand()) {
                        case 1: {
                            GameState.armourOn = true;
                            break;
                        }
                        case 2: {
                            GameState.pushSpeed = 10;
                            break;
                        }
                        case 3: {
                            this.lean = -5;
                            GameState.pushSpeed = -5;
                            break;
                        }
                        case 4: {
                            GameState.magnetOn = true;
                            break;
                        }
                        case 0: {
                            GameState.life += 3;
                            if (GameState.life >= 5) {
                                GameState.life = 5;
                                break;
                            }
                            break;
                        }
                    }
                    GameState.hintX = this.x - TileMap.scrollX - 10;
                    GameState.hintY = this.y - TileMap.scrollY - 10;
                    GameState.eventSlot[3] = 0;
                    this.playSequence(5, true);
                }
                // Runs every tick, so a timed effect ends about five frames after the last
                // contact; command 0 has no undo, so gained lives stay.
                this.updateTrigger();
                break;
            }
            case 51: {
                // canAdvance overrides the cursor with sequence 9; otherwise slotCursor 0 to 3
                // picks the sequence.
                if (GameState.canAdvance) {
                    this.playSequence(9, true);
                    break;
                }
                switch (GameState.slotCursor) {
                    case 0: {
                        this.playSequence(0, true);
                        break;
                    }
                    case 1: {
                        this.playSequence(1, true);
                        break;
                    }
                    case 2: {
                        this.playSequence(2, true);
                        break;
                    }
                    case 3: {
                        this.playSequence(3, true);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 9: {
                // With param 0 of 4 and a matching pickup present, the actor hangs 12 pixels below
                // that pickup; otherwise it chases.
                if (this.getParam(0) != 4 || findPickup(GameState.pickupId) == null) {
                    this.chase();
                    break;
                }
                this.y = findPickup(GameState.pickupId).y + 12;
                break;
            }
            case 10:
            case 11: {
                this.chase();
                break;
            }
            case 29: {
                this.playSequence(0, false);
                // saveData[0] / 4 is at least 1 from 4 upward; with saveData[0] at 5 the type 29
                // actor shows sequence 1 while type 30, needing 2, shows sequence 0.
                if (this.getParam(0) == 2 && GameState.saveData[0] / 4 >= 1) {
                    this.playSequence(1, false);
                }
                break;
            }
            case 30: {
                this.playSequence(0, false);
                if (this.getParam(0) == 2 && GameState.saveData[0] / 4 >= 2) {
                    this.playSequence(1, false);
                }
                break;
            }
            case 32: {
                // param 1 picks the left (0) or right (1) indicator. A cleared side flag shows
                // sequence 1, and a set flag shows sequence 0 unless the cursor sits at that
                // side's end, slot 0 or 3.
                if (!GameState.flagLeft) {
                    if (this.getParam(1) == 0) {
                        this.playSequence(1, true);
                    }
                } else if (this.getParam(1) == 0 && GameState.slotCursor != 0) {
                    this.playSequence(0, false);
                }
                if (!GameState.flagRight) {
                    if (this.getParam(1) == 1) {
                        this.playSequence(1, true);
                    }
                    break;
                }
                if (this.getParam(1) == 1 && GameState.slotCursor != 3) {
                    this.playSequence(0, true);
                }
                break;
            }
            case 49: {
                if (!GameView.paused) {
                    this.playSequence(1, false);
                }
                // Cursor values 0 to 4 pick sequences 0 to 4; the actor is then placed 20 pixels
                // below the last type 50 actor when one exists.
                switch (GameView.menuCursor) {
                    case 1: {
                        this.playSequence(1, true);
                        break;
                    }
                    case 2: {
                        this.playSequence(2, true);
                        break;
                    }
                    case 3: {
                        this.playSequence(3, true);
                        break;
                    }
                    case 4: {
                        this.playSequence(4, true);
                        break;
                    }
                    case 0: {
                        this.playSequence(0, true);
                        break;
                    }
                    default:
                        break;
                }
                final Actor pauseFramePlacer = findByType(50);
                if (pauseFramePlacer == null) {
                    break;
                }
                this.x = pauseFramePlacer.x;
                this.y = pauseFramePlacer.y + 20;
                break;
            }
            case 35: {
                // At cursor slot 0 an actor left of the screen's middle shows sequence 1; at slot
                // 3 an actor right of the middle does; elsewhere both show sequence 0.
                if (GameState.slotCursor == 0) {
                    if (this.x < GameView.screenWidth / 2) {
                        this.playSequence(1, true);
                        break;
                    }
                    break;
                }
                else if (GameState.slotCursor == 3) {
                    if (this.x > GameView.screenWidth / 2) {
                        this.playSequence(1, true);
                        break;
                    }
                    break;
                }
                else {
                    this.playSequence(0, true);
                    break;
                }
            }
            case 36: {
                this.x = 40;
                break;
            }
            case 38: {
                // Only in screen mode 3, pageCursor 0 to 2 picks sequences 0 to 2.
                if (GameState.screenMode == 3) {
                    switch (GameState.pageCursor) {
                        case 0: {
                            this.playSequence(0, true);
                            break;
                        }
                        case 1: {
                            this.playSequence(1, true);
                            break;
                        }
                        case 2: {
                            this.playSequence(2, true);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                break;
            }
            case 39: {
                // Tracks the player; chase flips this marker when a hit lands.
                this.x = Actor.player.x;
                this.y = Actor.player.y;
                break;
            }
            case 42: {
                if (this.getParam(0) == 7) {
                    // Addition binds before the shift, so this is half of the screen size plus the
                    // scroll: a width of 240 with scrollX 100 gives 170.
                    this.x = GameView.screenWidth + TileMap.scrollX >> 1;
                    this.y = GameView.screenHeight + TileMap.scrollY >> 1;
                }
                break;
            }
            case 44: {
                this.x = 80;
                this.y = 87;
                // pattern maps the slot and page cursors to sequences. slotCursor 1 and pageCursor
                // 2 read index 9, value 3, giving sequence 2.
                switch (this.pattern[GameState.slotCursor + GameState.pageCursor * 4]) {
                    case 1: {
                        this.playSequence(0, true);
                        break;
                    }
                    case 2: {
                        this.playSequence(1, true);
                        break;
                    }
                    case 3: {
                        this.playSequence(2, true);
                        break;
                    }
                    case 4: {
                        this.playSequence(3, true);
                        break;
                    }
                    case 5: {
                        this.playSequence(4, true);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 52: {
                // Placed 5 pixels below the last type 50 actor, with toggleIndex 0 or 1 picking
                // the sequence; without that actor the branch does nothing.
                final Actor pauseFramePlacer = findByType(50);
                if (pauseFramePlacer == null) {
                    break;
                }
                this.x = pauseFramePlacer.x;
                this.y = pauseFramePlacer.y + 5;
                if (GameState.toggleIndex == 0) {
                    this.playSequence(0, true);
                    break;
                }
                if (GameState.toggleIndex == 1) {
                    this.playSequence(1, true);
                    break;
                }
                break;
            }
            case 46: {
                // mainCursor 0 to 6 picks sequences 0 to 6.
                switch (GameState.mainCursor) {
                    case 0: {
                        this.playSequence(0, false);
                        break;
                    }
                    case 1: {
                        this.playSequence(1, false);
                        break;
                    }
                    case 2: {
                        this.playSequence(2, false);
                        break;
                    }
                    case 3: {
                        this.playSequence(3, false);
                        break;
                    }
                    case 4: {
                        this.playSequence(4, false);
                        break;
                    }
                    case 5: {
                        this.playSequence(5, false);
                        break;
                    }
                    case 6: {
                        this.playSequence(6, false);
                        break;
                    }
                    default:
                        break;
                }
            }
            // falls through: both types also show the on/off setting below
            case 40: {
                // param 1 of 3 shows the vibration setting and 2 the sound setting: sequence 2
                // when on, 3 when off.
                switch (this.getParam(1)) {
                    case 3: {
                        if (GameView.vibrationEnabled) {
                            this.playSequence(2, false);
                            break;
                        }
                        this.playSequence(3, false);
                        break;
                    }
                    case 2: {
                        if (GameView.soundEnabled) {
                            this.playSequence(2, false);
                            break;
                        }
                        this.playSequence(3, false);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 33: {
                // The reverse of type 51: the cursor picks the sequence only when canAdvance is
                // set, otherwise sequence 9.
                if (GameState.canAdvance) {
                    switch (GameState.slotCursor) {
                        case 0: {
                            this.playSequence(0, true);
                            break;
                        }
                        case 1: {
                            this.playSequence(1, true);
                            break;
                        }
                        case 2: {
                            this.playSequence(2, true);
                            break;
                        }
                        case 3: {
                            this.playSequence(3, true);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                this.playSequence(9, true);
                break;
            }
            case 27: {
                // Each param 1 of 0, 1 or 2 shows sequence 0 once saveData[0] reaches its range.
                // With saveData[0] at 5, buttons 0 and 1 show sequence 0, only button 1 sets
                // variant 1, and button 2 keeps sequence 1.
                this.playSequence(1, false);
                if (this.getParam(0) == 2 && this.getParam(1) == 0 && (GameState.saveData[0] == 0 || GameState.saveData[0] == 1 || GameState.saveData[0] == 2 || GameState.saveData[0] >= 3)) {
                    this.playSequence(0, false);
                    if (GameState.saveData[0] > 3) {
                        break;
                    }
                    GameState.variant = 0;
                }
                if (this.getParam(0) == 2 && this.getParam(1) == 1 && (GameState.saveData[0] == 4 || GameState.saveData[0] == 5 || GameState.saveData[0] == 6 || GameState.saveData[0] >= 7)) {
                    this.playSequence(0, false);
                    if (GameState.saveData[0] > 7) {
                        break;
                    }
                    GameState.variant = 1;
                }
                if (this.getParam(0) == 2 && this.getParam(1) == 2
                        && (GameState.saveData[0] == 8 || GameState.saveData[0] == 9 || GameState.saveData[0] == 10 || GameState.saveData[0] == 11)) {
                    this.playSequence(0, false);
                    GameState.variant = 2;
                }
                break;
            }
            case 53: {
                this.playSequence(0, false);
                if (GameState.screenMode == 2) {
                    if (this.getParam(0) == 2 && this.getParam(1) == 0) {}
                    if (this.getParam(0) == 2 && this.getParam(1) == 1) {}
                    if (this.getParam(0) == 2 && this.getParam(1) == 2) {}
                    // In screen mode 2, param 0 of 2 actors whose param 1 is at most the variant
                    // show sequence 1; variant 1 lights param 1 values 0 and 1.
                    if (GameState.variant == 0) {
                        if (this.getParam(0) == 2 && this.getParam(1) == 0) {
                            this.playSequence(1, false);
                            break;
                        }
                    }
                    else if (GameState.variant == 1) {
                        if (this.getParam(0) == 2 && (this.getParam(1) == 0 || this.getParam(1) == 1)) {
                            this.playSequence(1, false);
                            break;
                        }
                    }
                    else if (GameState.variant == 2 && this.getParam(0) == 2 && (this.getParam(1) == 0 || this.getParam(1) == 1 || this.getParam(1) == 2)) {
                        this.playSequence(1, false);
                        break;
                    }
                }
                else if (GameState.screenMode == 3) {
                    // In screen mode 3, param 0 of 3 actors show sequence 1 when canAdvance is set
                    // and 0 otherwise.
                    if (GameState.canAdvance) {
                        if (this.getParam(0) == 3) {
                            this.playSequence(1, false);
                            break;
                        }
                        break;
                    }
                    else if (this.getParam(0) == 3) {
                        this.playSequence(0, false);
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Scans from the last slot down, so the highest-index match wins; outside screen mode 2 it
     * returns null whatever the screen id.
     */
    public static Actor findAlignedActor(final int screenId) {
        for (int i = GameView.actorCount - 1; i >= 0; --i) {
            final Actor actor = GameView.actors[i];
            if ((actor.type == 26 || actor.type == 29 || actor.type == 30) && GameState.screenMode == 2 && actor.getParam(1) == screenId) {
                return actor;
            }
        }
        return null;
    }

    /**
     * Matches type 40 actors whose param 0 is 4 and param 1 equals pickupId; null when none.
     */
    public static Actor findPickup(final int pickupId) {
        for (int i = GameView.actorCount - 1; i >= 0; --i) {
            final Actor actor = GameView.actors[i];
            if (actor.type == 40 && actor.getParam(0) == 4 && actor.getParam(1) == pickupId) {
                return actor;
            }
        }
        return null;
    }

    /**
     * Returns the last type 38 actor, the same result as findByType(38).
     */
    public static Actor findSetupActor() {
        for (int i = GameView.actorCount - 1; i >= 0; --i) {
            final Actor actor = GameView.actors[i];
            if (actor.type == 38) {
                return actor;
            }
        }
        return null;
    }

    /**
     * Returns the highest-index actor of the type, or null; the callers in this class check for
     * null before use.
     */
    public static Actor findByType(final int type) {
        for (int i = GameView.actorCount - 1; i >= 0; --i) {
            final Actor actor = GameView.actors[i];
            if (actor.type == type) {
                return actor;
            }
        }
        return null;
    }

    /**
     * Returns the last type 9, 10 or 11 actor whose param 0 is 0, which is the state where
     * updateMovement leaves it parked.
     */
    public static Actor findChaser() {
        for (int i = GameView.actorCount - 1; i >= 0; --i) {
            final Actor actor = GameView.actors[i];
            if ((actor.type == 9 || actor.type == 10 || actor.type == 11) && actor.getParam(0) == 0) {
                return actor;
            }
        }
        return null;
    }

    /**
     * Keeps the box edge on the moving side inside the map with a 2-pixel margin. With bounds[2]
     * of 10 and a map width of 500, the inset is 12 and any x past 486 is set to 486. With
     * bounds[0] of -8, the inset is -10 and x below 12 becomes 12.
     */
    private void clampX(final boolean rightEdge) {
        final int inset = rightEdge ? (this.bounds[2] + 2) : (this.bounds[0] - 2);
        final int pos = this.x + inset;
        if (rightEdge && pos > TileMap.pixelMapWidth - 2) {
            this.x = TileMap.pixelMapWidth - 2 - inset;
        }
        else if (!rightEdge && pos < 2) {
            this.x = 2 - inset;
        }
    }

    /**
     * The bottom check uses inset 0, so it limits y itself; the top check limits the box's top
     * edge. With bounds[1] of -20 and y at 10, pos is -10 and y becomes 22, leaving the top edge
     * at 2.
     */
    private void clampY(final boolean bottomEdge) {
        final int inset = bottomEdge ? 0 : this.bounds[1];
        final int pos = this.y + inset;
        if (bottomEdge && pos > TileMap.pixelMapHeight - 2) {
            this.y = TileMap.pixelMapHeight - 2 - inset;
        }
        else if (!bottomEdge && pos < 2) {
            this.y = 2 - inset;
        }
    }

    /**
     * Pushes this actor out of every overlapping actor along x, placing the leading box edge 2
     * pixels clear of the other's near edge, then nudges it on y. With the other's left edge at
     * 100 and bounds[2] of 10, moving right gives x = 88. A null ignore excludes no actor.
     */
    private void separateX(final boolean rightDirection, final Actor ignore) {
        for (int i = GameView.actorCount - 1; i >= 0; --i) {
            if (i != this.selfIndex) {
                final Actor other = GameView.actors[i];
                if (other != ignore && this.overlaps(other, 0)) {
                    final int mLeft = this.x + this.bounds[0];
                    final int mRight = this.x + this.bounds[2];
                    final int oLeft = other.x + other.bounds[0];
                    final int oRight = other.x + other.bounds[2];
                    // Only pushes when this box starts on the approach side; a box already past
                    // the other's near edge is left alone.
                    if (rightDirection && mLeft < oLeft) {
                        this.x = oLeft - this.bounds[2] - 2;
                        this.resolveOverlapY(other);
                    }
                    else if (!rightDirection && mRight > oRight) {
                        this.x = oRight - this.bounds[0] + 2;
                        this.resolveOverlapY(other);
                    }
                }
            }
        }
    }

    /**
     * Vertical form of separateX: places this box's top or bottom edge 2 pixels clear of the
     * other's near edge, then nudges it sideways with resolveOverlapX.
     */
    private void separateY(final boolean downDirection, final Actor ignore) {
        for (int i = GameView.actorCount - 1; i >= 0; --i) {
            if (i != this.selfIndex) {
                final Actor other = GameView.actors[i];
                if (ignore != other && this.overlaps(other, 0)) {
                    final int mTop = this.y + this.bounds[1];
                    final int mBottom = this.y + this.bounds[3];
                    final int oTop = other.y + other.bounds[1];
                    final int oBottom = other.y + other.bounds[3];
                    if (downDirection && mTop < oTop) {
                        this.y = oTop - this.bounds[3] - 2;
                        this.resolveOverlapX(other);
                    }
                    else if (!downDirection && mBottom > oBottom) {
                        this.y = oBottom - this.bounds[1] + 2;
                        this.resolveOverlapX(other);
                    }
                }
            }
        }
    }

    /**
     * Steps 2 pixels away on x toward the side where this box sticks out past the other, then
     * clamps to the map; a box inside the other on both sides is not moved.
     */
    private void resolveOverlapX(final Actor other) {
        if (this.x + this.bounds[0] < other.x + other.bounds[0]) {
            this.x -= 2;
            this.clampX(false);
        }
        else if (this.x + this.bounds[2] > other.x + other.bounds[2]) {
            this.x += 2;
            this.clampX(true);
        }
    }

    /**
     * Vertical form of resolveOverlapX, stepping 2 pixels on y and clamping with clampY.
     */
    private void resolveOverlapY(final Actor other) {
        if (this.y + this.bounds[1] < other.y + other.bounds[1]) {
            this.y -= 2;
            this.clampY(false);
        }
        else if (this.y + this.bounds[3] > other.y + other.bounds[3]) {
            this.y += 2;
            this.clampY(true);
        }
    }

    /**
     * Counts ticks on the current step and advances once the step's duration, stored at
     * entries[sequence][step * 2 + 1], is reached. Past the last step the actor dies or moves to
     * its queued sequence.
     */
    private void advanceFrame() {
        ++this.frameTimer;
        if (this.frameTimer < this.animation.entries[this.sequence][this.sequenceStep * 2 + 1]) {
            return;
        }
        ++this.sequenceStep;
        // Step 6 of this type's sequence 1 raises catchFlag and switches the player to sequence 1;
        // finishing that sequence clears it and returns the player to sequence 2.
        if (this.type == 24 && this.sequence == 1 && this.sequenceStep == 6) {
            GameState.catchFlag = true;
            if (GameState.catchFlag) {
                Actor.player.playSequence(1, false);
            }
        }
        // With entryCounts of 3, the step reaching 3 is past the last index 2 and triggers the
        // wrap.
        if (this.sequenceStep > this.animation.entryCounts[this.sequence] - 1) {
            if (this.queuedSequence == this.animation.entries.length) {
                this.dead = true;
                return;
            }
            if (this.type == 24 && this.sequence == 1) {
                GameState.catchFlag = false;
                Actor.player.playSequence(2, false);
            }
            // When the queued sequence is the current one, playSequence returns without resetting,
            // so the step is zeroed here; that path also skips applySequenceParams, so looping
            // keeps the current velocities.
            this.playSequence(this.queuedSequence, false);
            this.sequenceStep = 0;
        }
        // Reads the new frame and restarts the timer; the hit boxes are refreshed on the next
        // movement tick.
        this.frame = this.animation.getEntry(this.sequence, this.sequenceStep);
        this.frameTimer = 0;
    }

    /**
     * Both values remove the actor from the view; the argument survives only as flags[4], which
     * save writes as bit 0x10.
     */
    public void setActive(final boolean active) {
        this.flags[4] = !active;
        Actor.game.removeActor(this);
    }

    /**
     * Writes the actor back into its record using the loadState layout: sequence at offset 3,
     * modifier bits at 4, x and y high byte first, then the params. The type and param count bytes
     * are left as stored, and the count is read back from the record.
     */
    public void save(final byte[] data, int position) {
        position += 3;
        data[position++] = (byte)this.sequence;
        byte modifiers = 0;
        if (this.isFlipX()) {
            ++modifiers;
        }
        if (this.isFlipY()) {
            modifiers += 2;
        }
        if (this.flags[2]) {
            modifiers += 4;
        }
        if (this.flags[3]) {
            modifiers += 8;
        }
        if (this.flags[4]) {
            modifiers += 16;
        }
        data[position++] = modifiers;
        final byte paramCount = data[position++];
        // Only the low 16 bits of each coordinate are stored, matching the two-byte read in
        // loadState.
        data[position++] = (byte)(this.x >> 8);
        data[position++] = (byte)this.x;
        data[position++] = (byte)(this.y >> 8);
        data[position++] = (byte)this.y;
        position += 8;
        if (paramCount > 0) {
            for (int i = 0; i < paramCount; ++i) {
                data[position++] = this.params[i];
            }
        }
    }

    /**
     * Clears the flags, params, motion and sequence state for reuse without touching type,
     * animation or position. selfIndex is -1 until the actor is given a slot again.
     */
    public void reset() {
        for (int i = 0; i < 5; ++i) {
            this.flags[i] = false;
        }
        for (int i = 0; i < 16; ++i) {
            this.params[i] = 0;
        }
        this.vx = 0;
        this.vy = 0;
        this.ax = 0;
        this.ay = 0;
        // With sequence at -1, the next playSequence call for any real index switches even with
        // restart false.
        this.sequence = -1;
        this.queuedSequence = -1;
        this.facing = 0;
        this.selfIndex = -1;
        this.dead = false;
        this.idleTicks = 0;
    }

    /**
     * Returns the shared cachedBounds array; callers that keep it see later frames' values.
     */
    public short[] getShortFrame() {
        if (this.frame < 0) {
            return new short[] { 0, 0, 0, 0 };
        }
        System.arraycopy(this.animation.partValues, this.frame * 4, this.cachedBounds, 0, 4);
        // Mirrors the box across x: with left -8 and right 10, flipping gives left -10 and right
        // 8. The mirrored values pass through a byte cast, so only offsets within a byte's range
        // keep their values.
        if (this.isFlipX()) {
            final short tmp = this.cachedBounds[0];
            this.cachedBounds[0] = (byte)-this.cachedBounds[2];
            this.cachedBounds[2] = (byte)-tmp;
        }
        if (this.isFlipY()) {
            final short tmp = this.cachedBounds[1];
            this.cachedBounds[1] = (byte)-this.cachedBounds[3];
            this.cachedBounds[3] = (byte)-tmp;
        }
        return this.cachedBounds;
    }

    /**
     * Same as getShortFrame but fills bounds from the byte table animation.partBytes; callers rely
     * on the side effect, not the returned array.
     */
    public byte[] getByteFrame() {
        if (this.frame < 0) {
            return new byte[] { 0, 0, 0, 0 };
        }
        System.arraycopy(this.animation.partBytes, this.frame * 4, this.bounds, 0, 4);
        if (this.isFlipX()) {
            final byte tmp = this.bounds[0];
            this.bounds[0] = (byte)-this.bounds[2];
            this.bounds[2] = (byte)-tmp;
        }
        if (this.isFlipY()) {
            final byte tmp = this.bounds[1];
            this.bounds[1] = (byte)-this.bounds[3];
            this.bounds[3] = (byte)-tmp;
        }
        return this.bounds;
    }

    /**
     * Compares this actor's bounds with the other actor's cachedBounds, so the other's
     * getShortFrame must have run this tick.
     */
    public boolean overlapsActor(final Actor other) {
        return overlapsActorBox(this.x, this.y, this.bounds, other, 0);
    }

    /**
     * Compares the other's bounds with this actor's bounds grown by tolerance on each side. With
     * this at x 0 and the other at 12, both spanning -5 to 5, tolerance 2 gives 7 <= 7 and they
     * overlap.
     */
    public boolean overlaps(final Actor other, final int tolerance) {
        return this.overlapsBox(other.x, other.y, other.bounds, tolerance);
    }

    public boolean overlapsBox(final int x2, final int y2, final byte[] bounds2, final int tolerance) {
        // An empty other box, with left not below right or top not below bottom, never overlaps;
        // edges are inclusive, so boxes that only touch count.
        return bounds2[0] < bounds2[2] && bounds2[1] < bounds2[3] && x2 + bounds2[0] <= this.x + this.bounds[2] + tolerance && y2 + bounds2[1] <= this.y + this.bounds[3] + tolerance && x2 + bounds2[2] >= this.x + this.bounds[0] - tolerance && y2 + bounds2[3] >= this.y + this.bounds[1] - tolerance;
    }

    public static boolean overlapsActorBox(final int x1, final int y1, final byte[] bounds1, final Actor other, final int tolerance) {
        // The empty check here only rejects boxes whose left equals right or top equals bottom.
        return other.cachedBounds[0] != other.cachedBounds[2] && other.cachedBounds[1] != other.cachedBounds[3] && x1 + bounds1[0] <= other.x + other.cachedBounds[2] + tolerance && y1 + bounds1[1] <= other.y + other.cachedBounds[3] + tolerance && x1 + bounds1[2] >= other.x + other.cachedBounds[0] - tolerance && y1 + bounds1[3] >= other.y + other.cachedBounds[1] - tolerance;
    }

    /**
     * Switches sequence and also loads that sequence's velocities and queued sequence.
     */
    public boolean playSequence(final int sequenceIndex, final boolean restart) {
        return this.changeSequence(sequenceIndex, restart, true);
    }

    /**
     * Returns true only when nothing changed, a same-sequence call without restart; otherwise the
     * step and timer reset and the hit box is refreshed at once, so this tick's collisions use the
     * new frame. loadParams false keeps the current motion.
     */
    public boolean changeSequence(final int sequenceIndex, final boolean restart, final boolean loadParams) {
        if (sequenceIndex == this.sequence && !restart) {
            return true;
        }
        this.sequence = sequenceIndex;
        this.sequenceStep = 0;
        this.frameTimer = 0;
        this.frame = this.animation.getEntry(this.sequence, this.sequenceStep);
        this.getByteFrame();
        if (loadParams) {
            this.applySequenceParams();
        }
        return false;
    }

    public void applySequenceParams() {
        // Each sequence has seven values in animation.flags and the first five are read here;
        // sequence 2 starts at offset 14.
        final int offset = this.sequence * 7;
        this.vx = this.animation.flags[offset];
        this.vy = this.animation.flags[offset + 1];
        this.ax = this.animation.flags[offset + 2];
        this.ay = this.animation.flags[offset + 3];
        this.queuedSequence = this.animation.flags[offset + 4];
        // Flipping mirrors motion as well as the sprite, so a sequence authored to move right
        // moves left when flipped.
        if (this.isFlipX()) {
            this.vx = -this.vx;
            this.ax = -this.ax;
        }
        if (this.isFlipY()) {
            this.vy = -this.vy;
            this.ay = -this.ay;
        }
    }

    /**
     * Only the player keeps facing in step with the flip.
     */
    public void setFlipX(final boolean flip) {
        if (this.isPlayer()) {
            this.facing = (byte)(flip ? 1 : 0);
        }
        this.flags[0] = flip;
    }

    public void setFlipY(final boolean flip) {
        this.flags[1] = flip;
    }

    public boolean isFlipX() {
        return this.flags[0];
    }

    public boolean isFlipY() {
        return this.flags[1];
    }

    /**
     * Converts world position to screen space and decides by type and screen mode whether and
     * where to draw. cachedBounds is refreshed first for overlap tests that read it. In level 3
     * every actor's paint call also redraws the full-screen overlay images.
     */
    public void paint(final Graphics g, final int camX, final int camY) {
        this.getShortFrame();
        int screenX = this.x - camX;
        int screenY = this.y - camY;
        boolean hidden = false;
        // Type 42 is hidden for certain param 0 values and modes. Otherwise sequences 0 and 1 draw
        // on the bottom row at screenHeight - 2, and sequence 2 draws at its world position only
        // in screen mode 7.
        if (this.type == 42) {
            if (GameState.screenMode == 100) {
                return;
            }
            if (GameState.screenMode == 1 || GameState.screenMode == 8 || GameState.screenMode == 13) {
                if (this.getParam(0) == 21) {
                    return;
                }
                if (this.getParam(0) == -1) {
                    return;
                }
            }
            if (GameState.screenMode == 6 || GameState.screenMode == 5 || GameState.screenMode == 13 || GameState.screenMode == 1) {
                if (this.getParam(0) == 20) {
                    return;
                }
                if (this.getParam(0) == -1) {
                    return;
                }
            }
            if (GameState.level != 3) {
                if (GameView.paused) {
                    if (this.sequence == 1 && GameState.screenMode == 11) {
                        return;
                    }
                    if (GameState.screenMode == 5 && this.sequence == 0) {
                        return;
                    }
                }
                else if (this.sequence == 1) {
                    return;
                }
            }
            if (this.sequence != 2) {
                int x = 0;
                final int y = GameView.screenHeight - 2;
                if (this.sequence == 0) {
                    x = GameView.screenWidth - 20;
                    x = 20;
                }
                else if (this.sequence == 1) {
                    x = 20;
                    x = GameView.screenWidth - 20;
                }
                this.animation.drawWith(g, x, y, this.isFlipX(), this.isFlipY(), this.frame, this.values);
            }
            else if (GameState.screenMode == 7) {
                this.animation.drawWith(g, screenX, screenY, this.isFlipX(), this.isFlipY(), this.frame, this.values);
            }
        }
        // Drawn only while the screen mode equals its param 0.
        if (this.type == 52) {
            if (this.getParam(0) == GameState.screenMode) {
                this.animation.drawWith(g, screenX, screenY, this.isFlipX(), this.isFlipY(), this.frame, this.values);
            }
        }
        // Param 0 of -9 in these modes draws like an actor whose stage matches the current mode.
        if (this.getParam(0) == -9 && (GameState.screenMode == 1 || GameState.screenMode == 2 || GameState.screenMode == 5 || GameState.screenMode == 6 || GameState.screenMode == 4 || GameState.screenMode == -3)) {
            hidden = true;
        }
        // Type 49 draws only while paused, centred 50 pixels below the screen's middle.
        if (this.type == 49) {
            if (GameView.paused) {
                this.animation.drawWith(g, GameView.centerX, GameView.centerY + 50, this.isFlipX(), this.isFlipY(), this.frame, this.values);
            }
        }
        else if (hidden || this.isStage(this.getParam(0))) {
            if (this.type != 42) {
                if (this.type != 28) {
                    this.animation.drawWith(g, screenX, screenY, this.isFlipX(), this.isFlipY(), this.frame, this.values);
                }
            }
        }
        else if (GameState.level != 3) {
            if (this.type != 42) {
                if (this.type != 28) {
                    if (this.type != 25) {
                        this.animation.drawWith(g, screenX, screenY, this.isFlipX(), this.isFlipY(), this.frame, this.values);
                    }
                }
            }
        }
        else if (this.getParam(0) == 3 && GameState.screenMode == 12) {
            this.animation.drawWith(g, screenX, screenY, this.isFlipX(), this.isFlipY(), this.frame, this.values);
        }
        if (this.type == 28 && (GameState.screenMode == 2 || GameState.screenMode == 3)) {
            this.animation.drawWith(g, screenX, screenY, this.isFlipX(), this.isFlipY(), this.frame, this.values);
        }
        // Type 25 always draws at a fixed screen point, ignoring the camera.
        if (this.type == 25) {
            this.animation.drawWith(g, 10, 40, this.isFlipX(), this.isFlipY(), this.frame, this.values);
        }
        if (GameState.level == 3) {
            // Resets the clip to the whole screen before drawing the overlay.
            g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
            if (GameState.screenMode == 8) {
                // Images are loaded on first use and kept in GameView's static fields for later
                // frames.
                if (GameView.gameOverImage == null) {
                    GameView.gameOverImage = GameView.loadNamedImage("over");
                }
                if (GameView.gameOverFigureImage == null) {
                    GameView.gameOverFigureImage = GameView.loadNamedImage("over_ren");
                }
                // Anchor 20 is Graphics.TOP | Graphics.LEFT. Division binds before the shift, so a
                // screen height of 320 and an image height of 80 give 240 / 3 = 80, shifted right
                // to 40.
                g.drawImage(GameView.gameOverImage, (GameView.screenWidth - GameView.gameOverImage.getWidth()) / 2, (GameView.screenHeight - GameView.gameOverImage.getHeight()) / 3 >> 1, 20);
                g.drawImage(GameView.gameOverFigureImage, (GameView.screenWidth - GameView.gameOverFigureImage.getWidth()) / 2, GameView.screenHeight - GameView.gameOverFigureImage.getHeight() >> 1, 20);
            }
            else if (GameState.screenMode == 10) {
                if (GameView.passLevelImage == null) {
                    GameView.passLevelImage = GameView.loadNamedImage("passlevelimg");
                }
                if (GameView.passLevelFigureImage == null) {
                    GameView.passLevelFigureImage = GameView.loadNamedImage("passlevelren");
                }
                if (GameView.passLevelTitleImage == null) {
                    GameView.passLevelTitleImage = GameView.loadNamedImage("passlevelstl");
                }
                // Here the shift is left, so the same numbers place the image at 160.
                g.drawImage(GameView.passLevelImage, (GameView.screenWidth - GameView.passLevelImage.getWidth()) / 2, (GameView.screenHeight - GameView.passLevelImage.getHeight()) / 3 << 1, 20);
                g.drawImage(GameView.passLevelFigureImage, (GameView.screenWidth - GameView.passLevelFigureImage.getWidth()) / 2, GameView.screenHeight - GameView.passLevelFigureImage.getHeight() >> 1, 20);
                g.drawImage(GameView.passLevelTitleImage, (GameView.screenWidth - GameView.passLevelTitleImage.getWidth()) / 2, (GameView.screenHeight - GameView.passLevelTitleImage.getHeight()) / 3 >> 1, 20);
            }
        }
    }

    /**
     * Moves the player from key input once per call, with key 1 taking precedence when both are
     * held. The step is step + pushSpeed: 20 pixels with pushSpeed 10, 5 with -5. Only x is
     * clamped, to the range 0 to pixelMapWidth, ignoring the box.
     */
    public static void steerPlayer() {
        if (GameView.paused || GameState.movementFrozen || Actor.player == null || GameState.level == 3) {
            return;
        }
        if (GameView.isHeld(1)) {
            Actor.player.playSequence(0, false);
            Actor.player.x -= Actor.step + GameState.pushSpeed;
            Actor.player.setFlipX(true);
            // facingLeft is false after key 1 and true after key 2; the type 24 actor reads it to
            // choose its flip.
            GameState.facingLeft = false;
            if (Actor.player.x < 0) {
                Actor.player.x = 0;
            }
        }
        else if (GameView.isHeld(2)) {
            Actor.player.playSequence(0, false);
            Actor.player.x += Actor.step + GameState.pushSpeed;
            Actor.player.setFlipX(false);
            GameState.facingLeft = true;
            if (Actor.player.x > TileMap.pixelMapWidth) {
                Actor.player.x = TileMap.pixelMapWidth;
            }
        }
    }

    /**
     * Returns the same flag as isFlipX.
     */
    public boolean isFlipped() {
        return this.flags[0];
    }

    /**
     * Returns a signed byte value, so stored values range from -128 to 127; the index must be 0 to
     * 15.
     */
    public int getParam(final int param) {
        return this.params[param];
    }

    /**
     * Writes only param 0, keeping the low byte of value.
     */
    public void setParam(final int value) {
        this.params[0] = (byte)value;
    }

    /**
     * Reads the command from the shared event slot, so every actor sees the same value.
     */
    public int getInputCommand() {
        return GameState.eventSlot[0];
    }

    public void restorePosition() {
        // Moves the actor to the stored event position in eventSlot[1] and eventSlot[2].
        this.x = GameState.eventSlot[1];
        this.y = GameState.eventSlot[2];
    }

    /**
     * With the magnet on, steers toward the goal actor at 5 pixels per axis, stopping within 2
     * pixels. Then it applies player hits and the marker flip, and respawns actors with param 0 of
     * 1 that fall below the map.
     */
    public void chase() {
        if (GameState.magnetOn) {
            if (findByType(47) == null) {
                return;
            }
            final Actor target = findByType(47);
            if (this.x > target.x) {
                this.vx = -5;
            }
            else if (this.x < target.x) {
                this.vx = 5;
            }
            // A positive vy lowers y in updateMovement, so an actor below the target gets vy 5 and
            // moves toward it.
            if (this.y > target.y) {
                this.vy = 5;
            }
            else if (this.y < target.y) {
                this.vy = -5;
            }
            if (this.overlaps(target, 2)) {
                this.vx = 0;
                this.vy = 0;
            }
        }
        else if (!GameState.magnetOn && this.chasing) {
            // With the magnet off and this actor chasing, every type 9 to 11 actor gets vy 3 and
            // ay 1; since updateMovement subtracts ay, vy runs 3, 2, 1, 0, -1 and the motion
            // reverses after a few ticks.
            for (int i = GameView.actorCount - 1; i >= 0; --i) {
                final Actor actor = GameView.actors[i];
                if (actor.type == 9 || actor.type == 10 || actor.type == 11) {
                    actor.ay = 1;
                    actor.vy = 3;
                }
            }
        }
        if (Actor.player.overlapsActor(this)) {
            // Damage needs a zero cooldown and no armour. A hit costs one life, sets a 10-tick
            // cooldown, and sets flashFrames to 5, which stops movement and act for every actor.
            if (Actor.player.cooldown == 0 && !GameState.armourOn) {
                --GameState.life;
                GameView.vibrate(100);
                ++GameState.hitCount;
                if (!GameState.catchFlag) {
                    Actor.player.playSequence(3, true);
                }
                Actor.player.cooldown = 10;
                GameState.flashFrames = 5;
            }
            // The marker flips by motion: direction 1, moving with both vx and vy positive, leaves
            // it unflipped and direction 3 flips it; other directions keep its flip.
            final Actor marker = findByType(39);
            if (marker == null || GameState.armourOn) {
                return;
            }
            marker.playSequence(0, false);
            switch (this.direction(this.vx, this.vy)) {
                case 1:
                    marker.setFlipX(false);
                    break;
                case 3:
                    marker.setFlipX(true);
                    break;
                default:
                    break;
            }
        }
        if (this.getParam(0) == 1) {
            final int offsetX = this.x - TileMap.scrollX;
            // fallen below the map: respawn at the top at a random column
            if (this.y > TileMap.cellHeight * 9 + 10) {
                if (this.getParam(0) == 4) {
                    return;
                }
                // Respawning sets param 0 to 0 and moves the actor to the top of the view at a
                // random column near the scroll position.
                this.setParam(0);
                this.ay = 0;
                this.y = -TileMap.scrollY;
                this.x = GameView.randomInRange(60, 180) + TileMap.scrollX;
                // Reaching the level's target score flags advancement; at level index 11 the
                // screen mode switches to 10, for which paint draws the pass-level images in level
                // 3.
                if (GameState.drawScore >= GameState.targetScores[GameState.levelIndex]) {
                    GameState.advanceLevel = true;
                }
                if (GameState.levelIndex == 11 && GameState.drawScore >= GameState.targetScores[GameState.levelIndex]) {
                    GameState.screenMode = 10;
                }
            }
            // Faces left while vx is negative and right otherwise.
            if (this.vx < 0) {
                this.setFlipX(true);
            }
            else if (this.vx >= 0) {
                this.setFlipX(false);
            }
        }
    }

    /**
     * Once more than four frames have passed since the last pickup contact, reverses the current
     * command's effect and clears the trigger at once, so each call either undoes everything or
     * nothing.
     */
    public void updateTrigger() {
        if (this.isTimeUp()) {
            this.triggered = true;
        }
        if (this.triggered) {
            switch (this.getInputCommand()) {
                case 1: {
                    GameState.armourOn = false;
                    break;
                }
                case 2: {
                    GameState.pushSpeed = 0;
                    break;
                }
                case 3: {
                    this.lean = 0;
                    GameState.pushSpeed = 0;
                    break;
                }
                case 4: {
                    GameState.magnetOn = false;
                    break;
                }
            }
            this.triggered = false;
        }
    }

    /**
     * Strictly more than four frames: after a contact at frame 100 this turns true at 105.
     */
    public boolean isTimeUp() {
        if (GameView.frameCounter > Actor.lastTriggerTick + 4) {
            return true;
        }
        return false;
    }

    /**
     * Maps the signs of dx and dy to quadrants 1 to 4; zero on either axis gives 0.
     */
    public int direction(final int dx, final int dy) {
        if (dx > 0 && dy > 0) {
            return 1;
        }
        if (dx < 0 && dy < 0) {
            return 2;
        }
        if (dx < 0 && dy > 0) {
            return 3;
        }
        if (dx > 0 && dy < 0) {
            return 4;
        }
        return 0;
    }

    /**
     * Compares a param value with the current screen mode, so an actor can be tied to one screen.
     */
    public boolean isStage(final int stage) {
        return GameState.screenMode == stage;
    }
}
