/**
 * Runs the player character as a state machine over action: 0 stands still, 1 and 2 walk left and
 * right, 3 rises along stepPattern, 5 falls, 6 floats on a countdown, 7 sinks until it lands, 8
 * plays a death animation and then respawns, and 10 lowers the hitbox. Each update first reads the
 * static keys bitmask to change state, then moves for the current action, and then advances the
 * animation and checks for death. Tile probes read Level.levelMap codes and Level.tileTypes, where
 * types 0 and 2 block, 2 kills and 3 gives no footing. The fields lives, score, keys and collected
 * are static, so they are shared across Player instances and survive reset. canShoot gates firing,
 * and shoot fills the fixed shots array.
 */
public final class Player extends Sprite {
    /** Vertical step sizes used while jumping and falling. */
    public static byte[] stepPattern = {1, 2, 2, 2, 3};
    /**
     * Each spawned shot takes one. respawn raises the count back to a floor that depends on the
     * level (40, 60 or 80) and never lowers it.
     */
    public short ammo = 40;
    public boolean shooting = false;
    /**
     * Set to 3 on entering actions 3, 5, 6 and 7. Steering in the air is allowed only while it is
     * still 3. Each tick spent landed during a fall lowers it, and at 0 the player goes idle.
     */
    byte burstLeft = 0;
    public static byte collected = 0;
    /**
     * Ticks left in action 6. setState(6) loads it from maxCountdown, and when it runs out update
     * switches to action 7.
     */
    public short countdown = 0;
    /**
     * canShoot compares it against a cap chosen by weaponLevel.
     */
    public byte activeShots = 0;
    /**
     * Input bitmask read by update in the priority order 8, 0x20, 0x40, 4, 2, 1, so only the first
     * set bit acts in a tick. respawn clears it.
     */
    public static byte keys = 0;
    /**
     * Keeps the last horizontal direction while facing is 0. It picks the left or right frames and
     * gives new shots their direction.
     */
    public byte lastFacing = 1;
    public static byte lives = 4;
    public static short maxCountdown = 100;
    /**
     * Read only when the constructor sizes shots, so changing it later affects only Players
     * created afterwards.
     */
    public static byte maxShots = 4;
    public static short score = 0;
    public Sprite[] shots = null;
    /**
     * Index into stepPattern. While rising it counts down from stepPattern.length + 2, which is 7.
     * While falling it counts up and stops growing at 11.
     */
    public byte stepIndex = 0;
    public byte weaponLevel = 0;

    /**
     * Uses animSet - 1 as the image index, with a 28x28 frame and energy 100. The shots array is
     * sized here, once, from maxShots.
     */
    public Player(byte animSet) {
        super(animSet, (byte) (animSet - 1), 0, 0, (byte) 28, (byte) 28, (byte) -1, (byte) -1, (short) 100, (short) 0, (short) 0);
        this.shots = new Sprite[maxShots];
    }

    /**
     * Stores (x, y) as the respawn point even when moveTo ignores an out-of-range coordinate. The
     * hitbox is set to start 3 pixels in from the left, 6 narrower and 3 shorter than the frame.
     * setState(0) comes last, so it copies the lastFacing of 1 set just above back into facing.
     */
    public final void reset(int x, int y) {
        moveTo(x, y);
        this.startX = x;
        this.startY = y;
        this.alive = true;
        this.stepIndex = 0;
        Sprite.setFrame(this, (byte) 4, true);
        this.facing = 1;
        this.lastFacing = this.facing;
        setOffset(3, 0, (byte) (this.frameWidth - 6), (byte) (this.frameHeight - 3));
        setState((byte) 0);
    }

    /**
     * Restores the values that carry across a run, for a new game. Position and action are left to
     * reset.
     */
    public final void resetDefaults() {
        lives = 4;
        this.energy = 50;
        score = 0;
        this.blinkTimer = 0;
        collected = 0;
        this.weaponLevel = 0;
        this.ammo = 40;
    }

    /** Checks the two probe points in the current facing direction for blocking tiles. */
    private final boolean isPathClear() {
        int firstX = 0;
        int firstY = 0;
        int secondX = 0;
        int secondY = 0;
        // Probes follow facing and action. Facing -1 probes at the left edge and facing 1 at three
        // quarters of the width. Rising and floating probe at two heights, walking at mid-height,
        // and falling at the feet.
        switch (this.facing) {
            case -1:
                if (this.action == 3) {
                    firstX = this.posX;
                    firstY = this.posY - (this.frameHeight >> 1) - (this.frameHeight >> 2);
                    secondX = firstX;
                    secondY = this.posY - (this.frameHeight >> 1);
                } else if (this.action == 6 || this.action == 7) {
                    firstX = this.posX + 4;
                    firstY = this.posY - (this.frameHeight >> 1) - (this.frameHeight >> 2);
                    secondX = firstX;
                    secondY = this.posY - 6;
                } else if (this.action == 5) {
                    firstX = this.posX;
                    firstY = this.posY;
                    secondX = firstX;
                    secondY = firstY;
                } else {
                    firstX = this.posX;
                    firstY = this.posY - (this.frameHeight >> 1);
                    secondX = firstX;
                    secondY = firstY;
                }
                break;
            // Facing 0 probes the head, 6 pixels below the top of the frame, while rising or
            // floating. A straight fall is always clear, and other actions keep both probes at (0,
            // 0).
            case 0:
                if (this.action == 3 || this.action == 6) {
                    firstX = this.posX + 4;
                    firstY = this.posY - this.frameHeight + 6;
                    secondX = this.posX + (this.frameWidth >> 1) + (this.frameWidth >> 2);
                    secondY = firstY;
                } else if (this.action == 5) {
                    return true;
                }
                break;
            case 1:
                if (this.action == 3) {
                    firstX = this.posX + (this.frameWidth >> 1) + (this.frameWidth >> 2);
                    firstY = this.posY - (this.frameHeight >> 1) - (this.frameHeight >> 2);
                    secondX = firstX;
                    secondY = this.posY - (this.frameHeight >> 1);
                } else if (this.action == 6 || this.action == 7) {
                    firstX = this.posX + (this.frameWidth >> 1) + (this.frameWidth >> 2);
                    firstY = this.posY - (this.frameHeight >> 1) - (this.frameWidth >> 2);
                    secondX = firstX;
                    secondY = this.posY - 6;
                } else if (this.action == 5) {
                    firstX = this.posX + (this.frameWidth >> 1) + (this.frameWidth >> 2) + 4;
                    firstY = this.posY;
                    secondX = firstX;
                    secondY = this.posY - (this.frameHeight >> 1);
                } else {
                    // With a 28x28 frame walking right, both probes land at (posX + 14 + 7 + 4,
                    // posY - 14), which is (posX + 25, posY - 14).
                    firstX = this.posX + (this.frameWidth >> 1) + (this.frameWidth >> 2) + 4;
                    firstY = this.posY - (this.frameHeight >> 1);
                    secondX = firstX;
                    secondY = firstY;
                }
                break;
            default:
                break;
        }
        // A tile code of 0 is empty, and a positive code n looks up its type at tileTypes[n - 1].
        byte firstTile = Level.levelMap[Level.positionToIndex(firstX, firstY)];
        byte secondTile = Level.levelMap[Level.positionToIndex(secondX, secondY)];
        if (firstTile == 0 && secondTile == 0) {
            return true;
        }
        // The path is blocked only by tile types 0 and 2. Any other type, 3 included, lets the
        // player pass.
        if (firstTile > 0 && (Level.tileTypes[firstTile - 1] == 0 || Level.tileTypes[firstTile - 1] == 2)) {
            return false;
        }
        if (secondTile > 0 && (Level.tileTypes[secondTile - 1] == 0 || Level.tileTypes[secondTile - 1] == 2)) {
            return false;
        }
        return true;
    }

    /**
     * Uses the same probe layout as isPathClear, but takes the direction as a parameter instead of
     * reading facing. In case 0 the second point sits at half the width. The rising branch of
     * update calls it with 1, -1 and 0 after a collision to decide whether the jump should end.
     */
    private final boolean checkGround(byte direction) {
        int firstX = 0;
        int firstY = 0;
        int secondX = 0;
        int secondY = 0;
        switch (direction) {
            case -1:
                if (this.action == 3) {
                    firstX = this.posX;
                    firstY = this.posY - (this.frameHeight >> 1) - (this.frameHeight >> 2);
                    secondX = firstX;
                    secondY = this.posY - (this.frameHeight >> 1);
                } else if (this.action == 6 || this.action == 7) {
                    firstX = this.posX + 4;
                    firstY = this.posY - (this.frameHeight >> 1) - (this.frameHeight >> 2);
                    secondX = firstX;
                    secondY = this.posY - 6;
                } else if (this.action == 5) {
                    firstX = this.posX;
                    firstY = this.posY;
                    secondX = firstX;
                    secondY = firstY;
                } else {
                    firstX = this.posX;
                    firstY = this.posY - (this.frameHeight >> 1);
                    secondX = firstX;
                    secondY = firstY;
                }
                break;
            case 0:
                if (this.action == 3 || this.action == 6) {
                    firstX = this.posX + 4;
                    firstY = this.posY - this.frameHeight + 6;
                    secondX = this.posX + (this.frameWidth >> 1);
                    secondY = firstY;
                } else if (this.action == 5) {
                    return true;
                }
                break;
            case 1:
                if (this.action == 3) {
                    firstX = this.posX + (this.frameWidth >> 1) + (this.frameWidth >> 2);
                    firstY = this.posY - (this.frameHeight >> 1) - (this.frameHeight >> 2);
                    secondX = firstX;
                    secondY = this.posY - (this.frameHeight >> 1);
                } else if (this.action == 6 || this.action == 7) {
                    firstX = this.posX + (this.frameWidth >> 1) + (this.frameWidth >> 2);
                    firstY = this.posY - (this.frameHeight >> 1) - (this.frameWidth >> 2);
                    secondX = firstX;
                    secondY = this.posY - 6;
                } else if (this.action == 5) {
                    firstX = this.posX + (this.frameWidth >> 1) + (this.frameWidth >> 2) + 4;
                    firstY = this.posY;
                    secondX = firstX;
                    secondY = this.posY - (this.frameHeight >> 1);
                } else {
                    firstX = this.posX + (this.frameWidth >> 1) + (this.frameWidth >> 2) + 4;
                    firstY = this.posY - (this.frameHeight >> 1);
                    secondX = firstX;
                    secondY = firstY;
                }
                break;
            default:
                break;
        }
        byte firstTile = Level.levelMap[Level.positionToIndex(firstX, firstY)];
        byte secondTile = Level.levelMap[Level.positionToIndex(secondX, secondY)];
        if (firstTile == 0 && secondTile == 0) {
            return true;
        }
        if (firstTile > 0 && (Level.tileTypes[firstTile - 1] == 0 || Level.tileTypes[firstTile - 1] == 2)) {
            return false;
        }
        if (secondTile > 0 && (Level.tileTypes[secondTile - 1] == 0 || Level.tileTypes[secondTile - 1] == 2)) {
            return false;
        }
        return true;
    }

    /**
     * Samples the tiles at posY under two points, a quarter and three quarters across the frame (x
     * + 7 and x + 21 for a 28-wide frame). Any non-empty tile whose type is not 3 counts as
     * ground, so deadly type 2 tiles also hold the player up.
     */
    public final boolean isOnGround() {
        byte rightTile = Level.levelMap[Level.positionToIndex(this.posX + (this.frameWidth >> 1) + (this.frameWidth >> 2), this.posY)];
        byte leftTile = Level.levelMap[Level.positionToIndex(this.posX + (this.frameWidth >> 2), this.posY)];
        if (rightTile == 0 && leftTile == 0) {
            return false;
        }
        if (rightTile > 0 && Level.tileTypes[rightTile - 1] != 3) {
            return true;
        }
        if (leftTile > 0 && Level.tileTypes[leftTile - 1] != 3) {
            return true;
        }
        return false;
    }

    /**
     * Only the tile under the horizontal centre at posY is checked, and only type 2 is deadly.
     */
    public final boolean isOnDeadlyTile() {
        byte tile = Level.levelMap[Level.positionToIndex(this.posX + (this.frameWidth >> 1), this.posY)];
        if (tile == 0) {
            return false;
        }
        if (tile > 0 && Level.tileTypes[tile - 1] == 2) {
            return true;
        }
        return false;
    }

    /**
     * Only state 0 resets stepIndex. Entering 5 keeps the current stepIndex, so callers set it to
     * 0 first when a fall should start slowly. Unknown values, 1 and 2 included, change nothing;
     * update assigns actions 1 and 2 directly.
     */
    public final void setState(byte newState) {
        switch (newState) {
            case 0:
                this.action = 0;
                this.facing = this.lastFacing;
                this.stepIndex = 0;
                this.burstLeft = 0;
                if (this.facing == 1) {
                    Sprite.setFrame(this, (byte) 4, true);
                    return;
                }
                Sprite.setFrame(this, (byte) 5, true);
                return;
            case 3:
                // A stepIndex of 7 makes the first three rising ticks (7, 6, 5) hold in place
                // before the climb.
                this.stepIndex = (byte) (stepPattern.length + 2);
                this.burstLeft = 3;
                this.action = 3;
                return;
            case 5:
                this.action = 5;
                if (this.lastFacing == 1) {
                    Sprite.setFrame(this, (byte) 2, true);
                } else {
                    Sprite.setFrame(this, (byte) 3, true);
                }
                this.burstLeft = 3;
                return;
            case 6:
                // Floating lasts maxCountdown ticks, 100 unless changed.
                this.countdown = maxCountdown;
                this.action = 6;
                this.burstLeft = 3;
                if (this.lastFacing == 1) {
                    Sprite.setFrame(this, (byte) 2, true);
                    return;
                }
                Sprite.setFrame(this, (byte) 3, true);
                return;
            case 7:
                this.countdown = 0;
                this.action = 7;
                this.burstLeft = 3;
                if (this.lastFacing == 1) {
                    Sprite.setFrame(this, (byte) 2, true);
                    return;
                }
                Sprite.setFrame(this, (byte) 3, true);
                return;
            case 8:
                this.action = 8;
                Sprite.setFrame(this, (byte) 16, true);
                return;
            case 10:
                if (this.facing == 1) {
                    Sprite.setFrame(this, (byte) 10, true);
                } else {
                    Sprite.setFrame(this, (byte) 11, true);
                }
                // Action 10 cuts the hitbox height to 20 pixels, and reset restores the taller
                // box.
                setOffset(3, 0, (byte) (this.frameWidth - 6), (byte) 20);
                this.action = 10;
                return;
            default:
                return;
        }
    }

    /**
     * One tick: input first, then movement for the current action, then animation and death
     * checks. Any exception ends the tick at that point, and whatever steps remain are skipped.
     */
    public final void update() {
        try {
            // Input is ignored while action 8 plays. Because of the else-if chain, only the
            // highest-priority set bit is handled.
            if (keys != 0 && this.action != 8) {
                // Bit 8, while floating, moves down 4 pixels or, once on ground, returns to idle.
                // On foot, from level index 5 upward, it enters action 10 with sound 14.
                if ((keys & 8) > 0) {
                    if (this.action == 6) {
                        if (!isOnGround()) {
                            moveTo(this.posX, this.posY + 4);
                            this.facing = 0;
                        } else {
                            setState((byte) 0);
                        }
                    } else if ((this.action == 0 || this.action == 1 || this.action == 2) && GameCanvas.levelIndex > 4) {
                        Resources.playSound(14);
                        setState((byte) 10);
                    }
                } else if ((keys & 0x20) > 0) {
                    if (this.action == 6) {
                        moveTo(this.posX - 4, this.posY - 8);
                        this.facing = -1;
                        this.lastFacing = this.facing;
                        Sprite.setFrame(this, (byte) 3, false);
                    } else if (this.action != 3 && this.action != 5 && this.action != 7) {
                        this.facing = -1;
                        this.lastFacing = this.facing;
                        Sprite.setFrame(this, (byte) 3, false);
                        setState((byte) 3);
                    } else if (this.burstLeft == 3 && (this.stepIndex < stepPattern.length - 1 || this.action == 5 && this.stepIndex >= stepPattern.length)) {
                        moveTo(this.posX - 4, this.posY);
                        this.facing = -1;
                        this.lastFacing = this.facing;
                        // When the probe hits, the horizontal step is undone through prevX, which
                        // the moveTo just above recorded.
                        if (!isPathClear()) {
                            moveTo(this.prevX, this.posY);
                        }
                        Sprite.setFrame(this, (byte) 3, false);
                    }
                } else if ((keys & 0x40) > 0) {
                    // Bit 0x40 mirrors bit 0x20 toward the right, using the right-facing frame 2.
                    if (this.action == 6) {
                        moveTo(this.posX + 4, this.posY - 8);
                        this.facing = 1;
                        this.lastFacing = this.facing;
                        Sprite.setFrame(this, (byte) 2, false);
                    } else if (this.action != 3 && this.action != 5 && this.action != 7) {
                        this.facing = 1;
                        this.lastFacing = this.facing;
                        Sprite.setFrame(this, (byte) 2, false);
                        setState((byte) 3);
                    } else if (this.burstLeft == 3 && (this.stepIndex < stepPattern.length - 1 || this.action == 5 && this.stepIndex >= stepPattern.length)) {
                        moveTo(this.posX + 4, this.posY);
                        this.facing = 1;
                        this.lastFacing = this.facing;
                        if (!isPathClear()) {
                            moveTo(this.prevX, this.posY);
                        }
                        Sprite.setFrame(this, (byte) 2, false);
                    }
                } else if ((keys & 4) > 0) {
                    if (this.action == 6) {
                        moveTo(this.posX, this.posY - 8);
                        if (this.posY < 0) {
                            moveTo(this.posX, 0);
                        }
                        this.facing = 0;
                    } else if (this.action == 1) {
                        this.lastFacing = this.facing;
                        Sprite.setFrame(this, (byte) 3, false);
                        setState((byte) 3);
                    } else if (this.action == 2) {
                        this.lastFacing = this.facing;
                        Sprite.setFrame(this, (byte) 2, false);
                        setState((byte) 3);
                    } else if (this.action != 3 && this.action != 5 && this.action != 7) {
                        this.lastFacing = this.facing;
                        if (this.facing == 1) {
                            Sprite.setFrame(this, (byte) 2, false);
                        } else {
                            Sprite.setFrame(this, (byte) 3, false);
                        }
                        this.facing = 0;
                        setState((byte) 3);
                    }
                } else if ((keys & 2) > 0) {
                    if (this.action != 6 && this.action != 7) {
                        if (this.action != 3 && this.action != 5) {
                            if (this.action != 1) {
                                Sprite.setFrame(this, (byte) 1, true);
                            } else {
                                Sprite.setFrame(this, (byte) 1, false);
                            }
                            this.facing = -1;
                            this.lastFacing = this.facing;
                            this.action = 1;
                        } else if (this.burstLeft == 3 && (this.stepIndex < stepPattern.length - 1 || this.action == 5 && this.stepIndex >= stepPattern.length)) {
                            moveTo(this.posX - 4, this.posY);
                            this.facing = -1;
                            this.lastFacing = this.facing;
                            if (!isPathClear()) {
                                moveTo(this.prevX, this.posY);
                            }
                            Sprite.setFrame(this, (byte) 3, false);
                        }
                    } else {
                        moveTo(this.posX - 4, this.posY);
                        this.facing = -1;
                        this.lastFacing = this.facing;
                        Sprite.setFrame(this, (byte) 3, false);
                    }
                } else if ((keys & 1) > 0) {
                    if (this.action != 6 && this.action != 7) {
                        if (this.action != 3 && this.action != 5 && this.action != 7) {
                            if (this.action != 2) {
                                Sprite.setFrame(this, (byte) 0, true);
                            } else {
                                Sprite.setFrame(this, (byte) 0, false);
                            }
                            this.facing = 1;
                            this.lastFacing = this.facing;
                            this.action = 2;
                        } else if (this.burstLeft == 3 && (this.stepIndex < stepPattern.length - 1 || this.action == 5 && this.stepIndex >= stepPattern.length)) {
                            moveTo(this.posX + 4, this.posY);
                            this.facing = 1;
                            this.lastFacing = this.facing;
                            if (!isPathClear()) {
                                moveTo(this.prevX, this.posY);
                            }
                            Sprite.setFrame(this, (byte) 2, false);
                        }
                    } else {
                        moveTo(this.posX + 4, this.posY);
                        Sprite.setFrame(this, (byte) 2, false);
                        this.facing = 1;
                        this.lastFacing = this.facing;
                    }
                }
            }
            // Movement for the current action. Actions 8 and 10 fall to the default case and do
            // not move.
            switch (this.action) {
                case 0:
                    // Moving to the current position refreshes prevX and prevY, so a later undo
                    // does not jump back to an old spot.
                    moveTo(this.posX, this.posY);
                    break;
                case 1:
                    // Walking probes the wall ahead before each 4-pixel step, and a wall returns
                    // the player to idle. Stepping off an edge starts a fall from stepIndex 0 with
                    // facing 0, so the drop is straight down.
                    if (isPathClear()) {
                        moveTo(this.posX - 4, this.posY);
                        if (!isOnGround()) {
                            this.lastFacing = this.facing;
                            this.stepIndex = 0;
                            setState((byte) 5);
                            if (this.facing == 1) {
                                Sprite.setFrame(this, (byte) 2, false);
                            } else {
                                Sprite.setFrame(this, (byte) 3, false);
                            }
                            this.facing = 0;
                        }
                        break;
                    }
                    setState((byte) 0);
                    break;
                case 2:
                    if (isPathClear()) {
                        moveTo(this.posX + 4, this.posY);
                        if (!isOnGround()) {
                            this.lastFacing = this.facing;
                            this.stepIndex = 0;
                            setState((byte) 5);
                            if (this.lastFacing == 1) {
                                Sprite.setFrame(this, (byte) 2, true);
                            } else {
                                Sprite.setFrame(this, (byte) 3, true);
                            }
                            this.facing = 0;
                        }
                        break;
                    }
                    setState((byte) 0);
                    break;
                case 3:
                    // stepIndex values 7, 6 and 5 hold on the crouch frames 6/7. Values 4 down to
                    // 0 then rise by stepPattern[i] * 4 pixels, which is 12 + 8 + 8 + 8 + 4 = 40
                    // in all, moving 4 pixels sideways per tick unless facing is 0.
                    if (this.stepIndex >= stepPattern.length) {
                        if (this.lastFacing == 1) {
                            Sprite.setFrame(this, (byte) 6, true);
                        } else {
                            Sprite.setFrame(this, (byte) 7, true);
                        }
                        moveTo(this.posX, this.posY);
                    } else {
                        if (this.lastFacing == 1) {
                            Sprite.setFrame(this, (byte) 2, false);
                        } else {
                            Sprite.setFrame(this, (byte) 3, false);
                        }
                        if (this.facing == 0) {
                            moveTo(this.posX, this.posY - stepPattern[this.stepIndex] * 4);
                        } else if (this.facing == 1) {
                            moveTo(this.posX + 4, this.posY - stepPattern[this.stepIndex] * 4);
                        } else if (this.facing == -1) {
                            moveTo(this.posX - 4, this.posY - stepPattern[this.stepIndex] * 4);
                        }
                    }
                    if (!isPathClear()) {
                        // checkGround returns true for open space. When a probe hits, the jump
                        // becomes a fall if both sides are open or the head is blocked, and it
                        // returns before the animation step. Otherwise only the sideways move is
                        // undone, and the climb goes on straight up.
                        if (checkGround((byte) 1) && checkGround((byte) -1) || !checkGround((byte) 0)) {
                            setState((byte) 5);
                            moveTo(this.prevX, this.posY);
                            this.facing = 0;
                            return;
                        }
                        moveTo(this.prevX, this.posY);
                        this.facing = 0;
                    }
                    this.stepIndex--;
                    // After index 0 the rise ends, and the fall starts from stepIndex 0, so it
                    // begins with the smallest step.
                    if (this.stepIndex < 0) {
                        this.stepIndex = 0;
                        setState((byte) 5);
                    }
                    break;
                case 5: {
                    byte fallStep;
                    // Each tick drops 4 * fallStep pixels: 4, 8, 8, 8, 12, then 20 from stepIndex
                    // 5 onward.
                    if (this.stepIndex < stepPattern.length) {
                        fallStep = stepPattern[this.stepIndex];
                    } else {
                        fallStep = 5;
                    }
                    // A blocked side during the fall pushes the player 4 pixels back and turns the
                    // rest of the fall straight down.
                    if (!isPathClear()) {
                        if (this.facing == -1) {
                            moveTo(this.posX + 4, this.posY);
                            this.lastFacing = this.facing;
                            this.facing = 0;
                        } else if (this.facing == 1) {
                            moveTo(this.posX - 4, this.posY);
                            this.lastFacing = this.facing;
                            this.facing = 0;
                        }
                    }
                    short tileIndex = Level.positionToIndex(this.posX + (this.frameWidth >> 1), this.posY);
                    // A landing needs ground under the feet and posY exactly on the tile's y from
                    // indexToY, otherwise the fall goes on. Starting from a burstLeft of 3, the
                    // landing frames 8/9 last three ticks, and the third tick returns to idle.
                    if (isOnGround() && Math.abs(Level.indexToY(tileIndex) - this.posY) == 0) {
                        if (this.lastFacing == 1) {
                            Sprite.setFrame(this, (byte) 8, true);
                        } else {
                            Sprite.setFrame(this, (byte) 9, true);
                        }
                        moveTo(this.posX, this.posY);
                        this.burstLeft--;
                        if (this.burstLeft <= 0) {
                            setState((byte) 0);
                            return;
                        }
                        break;
                    }
                    if (this.facing == 0) {
                        moveTo(this.posX, this.posY + 4 * fallStep);
                    } else if (this.facing == 1) {
                        moveTo(this.posX + 4, this.posY + 4 * fallStep);
                    } else if (this.facing == -1) {
                        moveTo(this.posX - 4, this.posY + 4 * fallStep);
                    }
                    // stepIndex grows only while it is at most 10, so it stops at 11.
                    if (this.stepIndex <= stepPattern.length + 5) {
                        this.stepIndex++;
                    }
                    break;
                }
                case 6:
                    // Each floating tick spends one countdown unit and undoes a blocked move.
                    // Unless the player stands exactly on a tile top, it sinks 4 pixels; if that
                    // sink hits a tile, it lifts 8 instead, a net rise of 4.
                    if (this.countdown > 0) {
                        this.countdown--;
                        if (!isPathClear()) {
                            moveTo(this.prevX, this.prevY);
                        }
                        short tileIndex = Level.positionToIndex(this.posX + (this.frameWidth >> 1), this.posY);
                        if (isOnGround() && Math.abs(Level.indexToY(tileIndex) - this.posY) == 0) {
                            break;
                        }
                        moveTo(this.posX, this.posY + 4);
                        if (!isPathClear()) {
                            moveTo(this.posX, this.posY - 8);
                        }
                        break;
                    }
                    setState((byte) 7);
                    break;
                case 7: {
                    // Sinking works like floating but without the timer, and it returns to idle
                    // once the player stands exactly on a tile top.
                    if (!isPathClear()) {
                        moveTo(this.prevX, this.prevY);
                    }
                    short tileIndex = Level.positionToIndex(this.posX + (this.frameWidth >> 1), this.posY);
                    if (isOnGround() && Math.abs(Level.indexToY(tileIndex) - this.posY) == 0) {
                        setState((byte) 0);
                        return;
                    }
                    moveTo(this.posX, this.posY + 4);
                    if (!isPathClear()) {
                        moveTo(this.posX, this.posY - 8);
                    }
                    break;
                }
                default:
                    break;
            }
            // Animation runs after movement. The wrap reported by advanceFrame ends the death
            // animation with a respawn and ends one-off shooting frames.
            boolean animationDone = Sprite.advanceFrame(this);
            if (this.action == 8 && animationDone) {
                respawn();
            }
            // shooting returns a one-off animation to the action's base frame once it has
            // wrapped, then clears itself.
            if (this.shooting && animationDone) {
                switch (this.action) {
                    case 0:
                        if (this.lastFacing == -1) {
                            Sprite.setFrame(this, (byte) 5, true);
                            break;
                        }
                        Sprite.setFrame(this, (byte) 4, true);
                        break;
                    case 1:
                        Sprite.setFrame(this, (byte) 1, true);
                        break;
                    case 2:
                        Sprite.setFrame(this, (byte) 0, true);
                        break;
                    case 3:
                    case 5:
                    case 6:
                    case 7:
                        if (this.lastFacing == -1) {
                            Sprite.setFrame(this, (byte) 3, true);
                            break;
                        }
                        Sprite.setFrame(this, (byte) 2, true);
                        break;
                    default:
                        break;
                }
                this.shooting = false;
            }
            // Dying starts on a deadly tile under the centre, or when the player comes within half
            // a tile of the level bottom. While action 8 plays, both input and this check are
            // skipped.
            if (this.action != 8 && (isOnDeadlyTile() || this.posY >= Level.levelHeight - (Level.tileWidth >> 1))) {
                setState((byte) 8);
                Resources.playSound(11);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Costs one life, then restores energy 50 and the idle pose at the stored start point, clears
     * held keys and centres the camera there. Ammo is raised to 60 for level indexes 5 to 8, to 80
     * above 8, and to 40 otherwise, and a larger count is kept. For example, level 6 with 25 shots
     * left gives 60.
     */
    private final void respawn() {
        lives--;
        this.energy = 50;
        setState((byte) 0);
        this.blinkTimer = 0;
        reset(this.startX, this.startY);
        keys = 0;
        GameCanvas.centerCamera(this.startX, this.startY);
        if (GameCanvas.levelIndex > 4 && GameCanvas.levelIndex <= 8 && this.ammo < 60) {
            this.ammo = 60;
            return;
        }
        if (GameCanvas.levelIndex > 8 && this.ammo < 80) {
            this.ammo = 80;
            return;
        }
        if (this.ammo < 40) {
            this.ammo = 40;
        }
    }

    /**
     * Ammo is spent only when spawnShot finds a free slot. The sprite then switches to a shooting
     * frame: 12 or 13 when standing or walking, 14 or 15 in the air, chosen by direction.
     */
    public final void shoot() {
        if (!spawnShot()) {
            return;
        }
        this.ammo--;
        switch (this.action) {
            case 0:
                if (this.lastFacing == -1) {
                    Sprite.setFrame(this, (byte) 13, true);
                    return;
                }
                Sprite.setFrame(this, (byte) 12, true);
                return;
            case 1:
                Sprite.setFrame(this, (byte) 13, true);
                return;
            case 2:
                Sprite.setFrame(this, (byte) 12, true);
                return;
            case 3:
            case 5:
            case 6:
            case 7:
                if (this.lastFacing == -1) {
                    Sprite.setFrame(this, (byte) 15, true);
                    return;
                }
                Sprite.setFrame(this, (byte) 14, true);
                return;
            default:
                return;
        }
    }

    /**
     * Reuses the first slot that is empty or holds a dead shot, and returns false when all slots
     * hold live shots. With posX 100 and a 28-wide frame, the shot starts at x 100 + 7 + 5 = 112,
     * or 102 when facing left. Its frame is weaponLevel, so each weapon level draws a different
     * cell.
     */
    private final boolean spawnShot() {
        int i;
        for (i = 0; i < this.shots.length && this.shots[i] != null && this.shots[i].alive; i++) {
        }
        if (i == this.shots.length) {
            return false;
        }
        this.shots[i] = new Sprite((byte) 11, (byte) 8, 0, 0, (byte) 10, (byte) 10, (byte) 8, (byte) 0, (short) 0, (short) 0, (short) 0);
        this.shots[i].speed = 10;
        // damage grows with weapon level: 10 at level 0 and 30 at level 2.
        this.shots[i].damage = (byte) ((this.weaponLevel + 1) * 10);
        this.shots[i].facing = this.lastFacing;
        this.shots[i].startX = this.shots[i].posX = this.posX + (this.frameWidth >> 2) + 5;
        if (this.shots[i].facing == -1) {
            this.shots[i].startX = this.shots[i].posX -= 10;
        }
        this.shots[i].startY = this.shots[i].posY = (this.posY - (this.frameHeight >> 2)) - 3;
        Sprite.setFrame(this.shots[i], this.weaponLevel, true);
        // lifetime is taken from the screen width minus 10.
        this.shots[i].lifetime = (short) (GameCanvas.screenWidth - 10);
        this.shots[i].alive = true;
        return true;
    }

    /**
     * With no ammo, sound 13 plays and the action is refused, even during action 8. activeShots must stay
     * under 2 at weapon levels 0 and 1 and under 3 at level 2; any other level is refused.
     */
    public final boolean canShoot() {
        if (this.ammo < 1) {
            Resources.playSound(13);
            return false;
        }
        if (this.action == 8) {
            return false;
        }
        if (this.weaponLevel == 0 && this.activeShots < 2) {
            return true;
        }
        if (this.weaponLevel == 1 && this.activeShots < 2) {
            return true;
        }
        if (this.weaponLevel == 2 && this.activeShots < 3) {
            return true;
        }
        return false;
    }
}
