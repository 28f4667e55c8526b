/**
 * Represents one map actor that is configured from text property lines and then driven by repeated
 * calls to tick and draw. Each actor keeps two positions: homeX/homeY is the tile it occupies,
 * stored one pixel above the bottom edge, and x/y is the drawn pixel position that updateMotion
 * slides toward it. Requests for state, direction and speed are only staged, and they take effect
 * when x/y reaches home. updateMotion picks an animation row from SpriteData.spriteMotions for the
 * current state and direction, and handleMotionType then adds wandering or path following.
 * Scripted actions such as walkSteps, setTarget, queueCommand and setCommand end by calling
 * finish, which resumes the script stored by setScript.
 */
public class Actor {

    /**
     * Game instance used for NPC lookups and for drawing the shadow.
     */
    GameMain world;
    /**
     * Ticks between pixel steps and between frames of the moving animation; larger frequency
     * indices give shorter delays.
     */
    int frameDelay;
    /**
     * Counts ticks up to frameDelay; a pixel step happens only on the tick where it is zero.
     */
    int frameCounter;
    /**
     * Number of pixel steps per tile, copied from speed only at a tile boundary, so a speed change
     * never splits a tile crossing.
     */
    int stepLength;
    int speed;
    /**
     * Pixels per step, recomputed in every updateMotion as MapScreen.tileWidth / stepLength.
     */
    int stepPixels;
    /**
     * Direction used to choose the animation row; it takes nextDir at each tile boundary.
     */
    int moveDir;
    int nextDir;
    public static final byte DIR_UP = 0;
    public static final byte DIR_NONE_MARK = -4;
    int x;
    int y;
    /**
     * Direction of travel (0 up, 1 right, 2 down, 3 left) used for dx/dy; it takes facing at each
     * tile boundary.
     */
    int dir;
    /**
     * Staged value for dir, written by setDirection, walkSteps and tick.
     */
    int facing;
    /**
     * Reset to zero and then set to x/y at the end of every updateMotion.
     */
    int totalX;
    int totalY;
    int frameTicks;
    short  spriteWidth = 16;
    short  spriteHeight = 16;
    /**
     * Unit step of travel derived from dir; each is -1, 0 or 1.
     */
    int dx = 0;
    int dy = 0;
    /**
     * Active state; nextState is the staged state, copied in at a tile boundary, which also
     * restarts the animation.
     */
    byte curState;
    byte nextState;
    /**
     * Clip index into SpriteData.spriteClips for this sprite type, loaded from motion field 0.
     */
    byte animFrame;
    /**
     * Row within the current motion state; how it advances and wraps depends on the state.
     */
    int animIndex;
    /**
     * One row per '^'-separated attrib entry: sprite id, x, adjusted y, two more values and
     * direction. The row at defaultPosIndex supplies the starting values.
     */
    int[][] attribTable;
    int[] xTable;
    int[] yTable;
    /**
     * -1 means no automatic motion, 0 random wandering and 1 following pathPoints; read by
     * handleMotionType.
     */
    byte motionType;
    /**
     * Row in EventData.eventValues that can override the starting position in reset, or -1 for
     * none.
     */
    int scriptVarIndex = -1;
    /**
     * Frame count of the moving cycle before animIndex wraps; reset sets it to 4.
     */
    byte animLoopLimit;
    short imageIndex;
    boolean isPass;
    int typeId;
    String name;
    /**
     * Position of this actor's sprite id within SpriteData.spriteIds; it selects the motion, clip
     * and frame tables.
     */
    int spriteType;
    int defaultPosIndex;
    boolean visible = true;
    boolean showShadow;
    byte drawOffsetX;
    byte drawOffsetY;
    /**
     * Remaining hold time of the current animation row, reloaded from motion field 2 only once it
     * has run out.
     */
    byte waitTicks = 0;
    byte flipFlag;
    /**
     * Patrol targets as (x, y) pairs compared directly with x and y.
     */
    short[][] pathPoints;
    /**
     * Negative values keep idle and moving apart from the non-negative states, which updateMotion
     * uses directly as rows of the motion table.
     */
    public static final byte STATE_IDLE = -1;
    public static final byte STATE_MOVE = -2;
    public static final byte DIR_DOWN_BASE = 0;
    public static final byte STATE_WALK = 1;
    public static final byte STATE_RUN = 2;
    public static final byte STATE_JUMP = 3;
    public static final byte STATE_FALL = 4;
    public static final byte STATE_HIT = 5;
    public static final byte STATE_DIE = 6;
    public static final byte STATE_ATTACK = 7;
    public static final byte STATE_SKILL = 8;
    public static final byte STATE_CAST = 9;
    public static final byte STATE_REST = 10;
    public static final byte STATE_STAND = 11;
    public static final byte STATE_SIT = 12;
    public static final byte STATE_DANCE = 13;
    public static final byte STATE_EMOTE = 14;
    public static final byte STATE_END = 15;
    public static final byte ANIM_START = 0;
    public static final byte ANIM_NEXT = 1;
    public static final byte ANIM_MID = 2;
    public static final byte ANIM_LATE = 3;
    public static final byte ANIM_EXTRA = 4;
    public static final byte ANIM_LAST = 5;
    public static final byte ANIM_FINAL = 6;
    public static final byte SIDE_NONE = 0;
    public static final byte SIDE_LEFT = 1;
    public static final byte SIDE_RIGHT = 2;
    public static final byte SIDE_BOTH = 3;
    public static final String[] dirNames = {"up", "right", "down", "left"};

    /**
     * Example: "down" returns 2; any other text falls back to StringUtil.parseInt, so "3" returns
     * 3.
     */
    public static int directionFromName(String text) {
        for(int i = 0; i < dirNames.length; ++i) {
            if (text.equals(dirNames[i])) {
                return i;
            }
        }

        return StringUtil.parseInt(text);
    }

    public Actor(GameMain world, int typeId) {
        // Narrowed to a byte, so 200 is stored as -56.
        this.typeId = (byte)typeId;
        this.world = world;
    }

    /**
     * Handles one "key value" line, matching keys in order and ignoring unknown keys. attrib reads
     * row defaultPosIndex, so defaultPos must come before attrib.
     */
    public void parseProperty(String line) {
        String[] parts = StringUtil.split(line, " ");
        if (parts[0].equals("name")) {
            this.name = parts[1];
        } else if (parts[0].equals("isMotion")) {
            this.motionType = (byte)StringUtil.parseInt(parts[1]);
        } else if (parts[0].equals("defaultPos")) {
            // The shadow is shown only for default position 0.
            this.showShadow = StringUtil.parseInt(parts[1]) == 0;
            this.defaultPosIndex = StringUtil.parseInt(parts[1]);
        } else {
            if (parts[0].equals("scriptVar")) {
                // "null" turns off the event override; otherwise the second part returned by
                // StringUtil.parseArrayRef is parsed as the row index.
                this.scriptVarIndex = parts[1].equals("null") ? -1 : StringUtil.parseInt(StringUtil.parseArrayRef(parts[1])[1]);
                return;
            }

            int count;
            if (parts[0].equals("attrib")) {
                String[] entries = StringUtil.splitTokens(parts[1], "^");
                count = entries.length;
                this.attribTable = new int[count][6];

                for(int i = 0; i < count; ++i) {
                    // Each entry needs six comma-separated integers.
                    String[] fields = StringUtil.splitTokens(entries[i], ",");
                    this.attribTable[i][0] = StringUtil.parseInt(fields[0]);
                    this.attribTable[i][1] = StringUtil.parseInt(fields[1]);
                    this.attribTable[i][2] = StringUtil.parseInt(fields[2]);
                    this.attribTable[i][3] = StringUtil.parseInt(fields[3]);
                    this.attribTable[i][4] = StringUtil.parseInt(fields[4]);
                    this.attribTable[i][5] = StringUtil.parseInt(fields[5]);
                    // Shifts y by 16 minus field 4; for example, y 100 with field 4 of 20 becomes
                    // 96.
                    this.attribTable[i][2] = this.attribTable[i][2] - this.attribTable[i][4] + 16;
                }

                byte type = (byte)this.attribTable[this.defaultPosIndex][0];
                this.spriteType = GameMain.indexOf(type, SpriteData.spriteIds);
                // An unknown sprite id prints a message and leaves the image and position unset.
                if (this.spriteType == -1) {
                    System.out.println("not find the Sprtie`s type!!   :: " + type);
                    return;
                }

                // Images are named "s" plus the sprite id, except that id 1 reuses the "s0" image.
                this.imageIndex = GameMain.imageIndex("s" + type);
                if (type == 1) {
                    this.imageIndex = GameMain.imageIndex("s0");
                }

                if (this.imageIndex == -1) {
                    System.out.println("not find the Sprite`s imageIndex!!");
                }

                this.x = this.attribTable[this.defaultPosIndex][1];
                this.y = this.attribTable[this.defaultPosIndex][2];
                this.dir = this.facing = this.attribTable[this.defaultPosIndex][5];
                return;
            }

            if (parts[0].equals("defaultPos")) {
                this.defaultPosIndex = StringUtil.parseInt(parts[1]);
            } else if (parts[0].equals("visible")) {
                this.visible = StringUtil.parseBoolean(parts[1]);
            } else if (parts[0].equals("isPass")) {
                this.isPass = StringUtil.parseBoolean(parts[1]);
            } else if (parts[0].equals("speed")) {
                // The index selects from speedTable and sets both speed and stepLength at once.
                this.speed = this.stepLength = speedTable[StringUtil.parseInt(parts[1])];
            } else if (parts[0].equals("frequency")) {
                this.frameDelay = frequencyTable[StringUtil.parseInt(parts[1])];
                System.out.println(this.frameDelay);
            }

        }
    }

    /**
     * Returns the actor to idle with a fresh animation and no path, before its first tick.
     */
    public void reset() {
        this.curState = STATE_IDLE;
        this.nextState = this.curState;
        this.animIndex = 0;
        this.animLoopLimit = 4;
        this.waitTicks = 0;
        this.frameCounter = 0;
        this.pathIndex = 0;
        this.pathPoints = null;
        // A nonzero x or y in the event row overrides the parsed position and direction; a row
        // with both at zero counts as unset.
        if (scriptVarIndex != -1 && (EventData.eventValues[scriptVarIndex][0] != 0 || EventData.eventValues[scriptVarIndex][1] != 0)) {
            this.x = EventData.eventValues[scriptVarIndex][0];
            this.y = EventData.eventValues[scriptVarIndex][1];
            this.dir = this.facing = (byte)EventData.eventValues[scriptVarIndex][2];
        }

        this.nextDir = this.moveDir = this.dir;
        // Putting home at the current pixel position makes the next updateMotion apply staged
        // changes at once.
        this.updateHome();
        // Sprite type 72 starts in the attack state unless isPass was set, and isPass is cleared
        // for it either way.
        if (this.spriteType == 72) {
            if (!this.isPass) {
                this.setCommandState(STATE_ATTACK);
            }

            this.isPass = false;
        }

    }
	   /**
	    * Id of the overhead effect that is playing, or -1 when none is.
	    */
	   int cmdId = -1;
	    /**
	     * Position in the effect's frame sequence, advanced once per drawCommandFrame call.
	     */
	    int cmdStep;
	    static final int maxCmdSteps=1;

	    /**
	     * Starting a new effect replaces any effect in progress and plays it from its first entry.
	     */
	    public void setCommand(int cmdCode) {
	        cmdId = cmdCode;
	        cmdStep = 0;
	    }

	    // Plays the frame sequence of the current command above the actor; finishes the script step when done.
	    public void drawCommandFrame(int drawX, int drawY, int drawHeight) {
	        if (cmdId == -1) {
	            return;
	        }

	        int spriteId = -1;

	        byte[][] frames = null;
	        byte[] frameSeq = null;

	        // Each case gives the clip rows of one effect image and frameSeq, the row to show on
	        // each successive call; case 5, for example, lasts ten calls and switches between its
	        // two clips every two calls.
	        switch (cmdId) {
	            case 0:
	                frames = new byte[][]{
	                        {0, 0, 15, 17},
	                        {16, 0, 19, 17},
	                        {36, 0, 15, 17},
	                        {0, 17, 20, 18},
	                        {21, 17, 21, 19}
	                };
	                frameSeq = new byte[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 4, 4};
	                spriteId = 100;
	                break;
	            case 1:
	                frames = new byte[][]{
	                        {0, 0, 15, 17},
	                        {16, 0, 15, 17},
	                        {32, 0, 15, 17},
	                        {48, 0, 15, 17}
	                };
	                frameSeq = new byte[]{0, 0, 1, 1, 2, 2, 3, 3, 3, 3};
	                spriteId = 102;
	                break;
	            case 2:
	                frames = new byte[][]{
	                        {0, 4, 16, 17},
	                        {17, 1, 16, 20},
	                        {35, 0, 17, 21}
	                };
	                frameSeq = new byte[]{0, 0, 1, 1, 2, 2, 1, 1, 2, 2, 2, 2};
	                spriteId = 103;
	                break;
	            case 3:
	                frames = new byte[][]{
	                        {0, 0, 15, 17},
	                        {16, 0, 15, 17},
	                        {32, 0, 15, 17}
	                };
	                frameSeq = new byte[]{0, 0, 1, 1, 1, 2, 2, 2, 2};
	                spriteId = 104;
	                break;
	            case 4:
	                frames = new byte[][]{
	                        {0, 0, 15, 17},
	                        {16, 0, 15, 17},
	                        {32, 0, 15, 17}
	                };
	                frameSeq = new byte[]{0, 0, 1, 1, 2, 2, 2, 2};
	                spriteId = 105;
	                break;
	            case 5:
	                frames = new byte[][]{
	                        {0, 0, 15, 17},
	                        {16, 0, 15, 17}
	                };
	                frameSeq = new byte[]{0, 0, 1, 1, 0, 0, 1, 1, 0, 0};
	                spriteId = 106;
	                break;
	            case 6:
	                frames = new byte[][]{
	                        {0, 0, 15, 17},
	                        {16, 0, 15, 17}
	                };
	                frameSeq = new byte[]{0, 0, 1, 1, 0, 0, 1, 1};
	                spriteId = 107;
	                break;
	            case 7:
	                frames = new byte[][]{
	                        {0, 0, 16, 17},
	                        {17, 0, 16, 17},
	                        {34, 0, 16, 17}
	                };
	                frameSeq = new byte[]{0, 0, 1, 1, 2, 2};
	                spriteId = 108;
	                break;
	            case 8:
	                frames = new byte[][]{
	                        {0, 0, 15, 17},
	                        {16, 0, 15, 17}
	                };
	                frameSeq = new byte[]{0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1,};
	                spriteId = 109;
	                break;
	            case 9:
	                frames = new byte[][]{
	                        {0, 3, 16, 17},
	                        {17, 2, 18, 18},
	                        {36, 0, 20, 20}
	                };
	                frameSeq = new byte[]{0, 0, 1, 1, 2, 2, 1, 1, 2, 2, 2, 2};
	                spriteId = 101;
	                break;
	        }

	        SpriteRenderer.drawRegion(spriteId, drawX, drawY, frames[frameSeq[cmdStep]], 36, (byte) 0, drawHeight);
	        cmdStep++;
	        // After the last entry the effect clears itself and resumes the waiting script through
	        // finish.
	        if (cmdStep >= frameSeq.length) {
	            cmdStep = 0;
	            cmdId = -1;
	            finish();
	        }
	    }
    public void updateHome() {
        this.homeX = this.x;
        // homeY is stored one above y, so every test for being at home compares y with homeY + 1.
        this.homeY = this.y - 1;
    }

    /**
     * Returns 0 when the sprite type has no motions, and falls back to the first row of state 0
     * when the state has none. Fields used are 0 clip, 1 flip, 2 hold ticks, 3 and 4 x offset
     * (normal and mirrored), and 5 y offset.
     */
    private byte getAnimValue(byte state, byte field) {
        if (SpriteData.spriteMotions[this.spriteType] == null) {
            return 0;
        } else {
            return SpriteData.spriteMotions[this.spriteType][state] == null ? SpriteData.spriteMotions[this.spriteType][0][0][field] : SpriteData.spriteMotions[this.spriteType][state][this.animIndex][field];
        }
    }

    private void loadAnimState(byte state, boolean mirrored) {
        this.animFrame = this.getAnimValue(state, (byte)0);
        // Mirroring toggles the stored flip bit with XOR 1 and takes the x offset from field 4
        // instead of 3; both offsets are negated.
        this.flipFlag = (byte) (mirrored ? this.getAnimValue(state, (byte)1) ^ 1 : this.getAnimValue(state, (byte)1));
        this.drawOffsetX = (byte)(this.getAnimValue(state, mirrored ? (byte)4 : (byte)3) * -1);
        this.drawOffsetY = (byte)(this.getAnimValue(state, (byte)5) * -1);
        // Loading the hold only after the previous one expires lets it count down across calls.
        if (this.waitTicks <= 0) {
            this.waitTicks = this.getAnimValue(state, (byte)2);
        }

    }

    /**
     * Called from tick. At a tile boundary it applies staged stop, state, direction and speed; it
     * then animates the current state, moves x/y toward home, and finally runs handleMotionType.
     */
    public void updateMotion() {
        this.frameTicks = 0;
        this.totalX = 0;
        this.totalY = 0;
        this.atHome = this.x == this.homeX && this.y == this.homeY + 1;
        if (this.atHome) {
            // A pending stop ends movement only at a tile boundary, and not during scripted
            // turning or stepping.
            if (this.curState == STATE_MOVE && this.stopRequested && !this.isTurning && !this.isStepping) {
                this.setCommandState(STATE_IDLE);
                this.stopRequested = false;
                this.animIndex = 0;
            }

            if (this.curState != this.nextState) {
                this.waitTicks = 0;
                this.animIndex = 0;
                this.curState = this.nextState;
            }

            this.dir = this.facing;
            this.moveDir = this.nextDir;
            this.stepLength = this.speed;
        }

        // Example: with stepLength 4, a tile is crossed in four steps of tileWidth / 4 pixels, one
        // every frameDelay ticks, so one tile takes 4 * frameDelay ticks.
        this.stepPixels = MapScreen.tileWidth / this.stepLength;
        switch(this.curState) {
            case STATE_MOVE:
                // Moving rows: up uses motion 4, down uses 3, and left and right share 5, with
                // right mirrored.
                switch(this.moveDir) {
                    case 0:
                        this.loadAnimState((byte)4, false);
                        break;
                    case 1:
                        this.loadAnimState((byte)5, true);
                        break;
                    case 2:
                        this.loadAnimState((byte)3, false);
                        break;
                    case 3:
                        this.loadAnimState((byte)5, false);
                }

                this.dx = this.dir == 1 ? 1 : (this.dir == 3 ? -1 : 0);
                this.dy = this.dir == 2 ? 1 : (this.dir == 0 ? -1 : 0);
                // At each tile boundary the next tile is claimed through tryMove; stepsLeft counts
                // these attempts whether or not the move succeeds.
                if (this.atHome) {
                    this.tryMove(this.dx * MapScreen.tileWidth, this.dy * MapScreen.tileWidth);
                    if (this.stepsLeft > 0) {
                        --this.stepsLeft;
                    }
                }

                // When the claim failed, movedThisTick is false and the actor stays where it is.
                if (this.movedThisTick && this.frameCounter == 0) {
                    this.x += this.dx * this.stepPixels;
                    this.y += this.dy * this.stepPixels;
                }

                ++this.frameCounter;
                // The walking animation advances at most once per frameDelay ticks and wraps at
                // animLoopLimit.
                if (this.frameCounter >= this.frameDelay) {
                    this.frameCounter = 0;
                    --this.waitTicks;
                    if (this.waitTicks <= 0) {
                        ++this.animIndex;
                    }

                    if (this.animIndex == this.animLoopLimit) {
                        this.animIndex = 0;
                        this.waitTicks = 0;
                    }
                }
                break;
            case STATE_IDLE:
                // Idle rows: up uses motion 1, down uses 0, and left and right share 2, with right
                // mirrored.
                switch(this.moveDir) {
                    case 0:
                        this.loadAnimState((byte)1, false);
                        break;
                    case 1:
                        this.loadAnimState((byte)2, true);
                        break;
                    case 2:
                        this.loadAnimState((byte)0, false);
                        break;
                    case 3:
                        this.loadAnimState((byte)2, false);
                }

                this.stopRequested = false;
                // The idle animation counts down every tick rather than every frameDelay ticks,
                // and wraps at the row count of motion state 0.
                --this.waitTicks;
                if (this.waitTicks <= 0) {
                    ++this.animIndex;
                }

                if (this.animIndex == (SpriteData.spriteMotions[this.spriteType] == null ? 0 : SpriteData.spriteMotions[this.spriteType][0].length)) {
                    this.animIndex = 0;
                    this.waitTicks = 0;
                }
                break;
            default:
                // Other states use their own value as the motion row and are mirrored when moveDir
                // is right.
                this.loadAnimState(this.curState, this.moveDir == 1);
                int[] bobOffsets;
                // Sprite type 6 in the skill state bobs by shifting y and homeY by the entry for
                // each frame; the eight entries sum to zero, so a full eight-frame pass ends at
                // the starting height.
                if (this.spriteType == 6 && this.curState == 8) {
                    bobOffsets = new int[]{-6, -5, -3, -2, 2, 3, 5, 6};
                    this.homeY += bobOffsets[this.animIndex];
                    this.y += bobOffsets[this.animIndex];
                }

                ++this.animIndex;
                // End of the animation, measured by the state's row count, or by state 0's row
                // count when the state has none.
                if (this.animIndex >= (SpriteData.spriteMotions[this.spriteType] == null ? 0 : (SpriteData.spriteMotions[this.spriteType][this.curState] == null ? SpriteData.spriteMotions[this.spriteType][0].length : SpriteData.spriteMotions[this.spriteType][this.curState].length))) {
                    switch(this.curState) {
                        case STATE_SKILL:
                            // Sprite type 6 snaps back to its home tile and requests idle when its
                            // skill animation ends.
                            if (this.spriteType == 6) {
                                this.x = this.homeX;
                                this.y = this.homeY + 1;
                                this.setCommandState(STATE_IDLE);
                            }

                            this.animIndex = 0;
                            break;
                        case STATE_REST:
                            // hold on the last frame
                            this.animIndex = (SpriteData.spriteMotions[this.spriteType] == null ? 0 : (SpriteData.spriteMotions[this.spriteType][this.curState] == null ? SpriteData.spriteMotions[this.spriteType][0].length : SpriteData.spriteMotions[this.spriteType][this.curState].length)) - 1;
                            break;
                        default:
                            this.animIndex = 0;
                    }

                    // A command started by queueCommand resumes its script once this animation
                    // ends; clearing the flag makes finish run only once.
                    if (this.hasQueuedCmd) {
                        this.finish();
                        this.hasQueuedCmd = false;
                    }
                }
        }

        this.totalX += this.x;
        this.totalY += this.y;
        this.handleMotionType();
    }

    /**
     * Checks only walkability and NPCs, unlike tryMove, which also checks sprites and monsters.
     */
    public boolean canMoveTo(int offsetX, int offsetY) {
        if (!GameMain.screen.isWalkable(this.homeX + offsetX, this.homeY + offsetY)) {
            return false;
        } else {
            return this.world.findNpcAt(this.homeX + offsetX, this.homeY + offsetY) == -1;
        }
    }

    /**
     * Scripted stepping ends when stepsLeft is zero and the actor stands on its home tile.
     * Scripted turning steers toward targetX/targetY. Both resume the script through finish, and
     * updateMotion then runs.
     */
    public void tick() {
        if (this.isStepping) {
            if (this.stepsLeft == 0 && this.x == this.homeX && this.y == this.homeY + 1) {
                this.setCommandState(STATE_IDLE);
                this.isStepping = false;
                this.facing = this.moveDir;
                this.finish();
            }
        } else if (this.isTurning) {
            // The x gap is closed before the y gap; from (32, 48) to (64, 16) the actor heads
            // right until x is 64 and then up.
            if (this.x < this.targetX) {
                this.setDirection(1);
            } else if (this.x > this.targetX) {
                this.setDirection(3);
            } else if (this.y < this.targetY) {
                this.setDirection(2);
            } else if (this.y > this.targetY) {
                this.setDirection(0);
            } else {
                this.setCommandState(STATE_IDLE);
                this.isTurning = false;
                this.finish();
            }
        }

        this.updateMotion();
    }

    /**
     * Skipped when the actor is hidden or has no image. The path taken depends on whether the
     * sprite type has clip and frame tables.
     */
    public void draw() {
        if (this.visible && this.imageIndex != -1) {
            if (this.showShadow) {
                this.world.fillOval(this.x + 0 + 8, this.y - 4 - 4, 16, 8, 0, this.y + 30);
            }

            if (SpriteData.spriteClips[this.spriteType] == null) {
                // Without clips the whole image is drawn, centered in a 16-pixel cell; an image 12
                // pixels wide is shifted right by 2.
                SpriteRenderer.drawImage(this.imageIndex, this.x + (16 - SpriteRenderer.getImage(this.imageIndex).getWidth()) / 2 + 0, this.y - 4, 36, (byte) 0, this.y + 30);
            } else if (SpriteData.spriteFrames[this.spriteType] == null) {
                SpriteRenderer.drawRegion(this.imageIndex, this.x + 0 + this.drawOffsetX + 8, this.y - 4 + this.drawOffsetY - 4, SpriteData.spriteClips[this.spriteType][this.animFrame], 36,this.flipFlag == 0 ? 0 : (byte) 1, this.y + 30);
            } else {
                SpriteRenderer.queueRow(this.imageIndex, SpriteData.spriteFrames[this.spriteType], SpriteData.spriteClips[this.spriteType], this.x + 0 + this.drawOffsetX + 8, this.y - 4 + this.drawOffsetY - 4, this.animFrame, this.flipFlag != 0, this.y + 30);
                // The arrow is drawn only for sprite type 0 while collision is off, events are
                // active and the arrow is not hidden. Its depth value is one above the sprite's.
                if (this.spriteType == 0 && GameMain.collisionOff && EventData.active && !StringUtil.hideDirArrow) {
                    this.drawDirArrow(this.x + 0 + this.drawOffsetX + 6, this.y - 4 + this.drawOffsetY - 4, this.y + 31);
                }
            }
            // Any overhead effect is drawn 40 pixels above the actor.
            this.drawCommandFrame(x, y - 40, y + 30);
        }
    }

    void drawDirArrow(int drawX, int drawY, int depth) {
        int[][] frames = new int[][]{{0, 20, 25, 19}, {25, 8, 25, 31}, {50, 1, 25, 38}, {75, 0, 21, 25}};
        // Cycles through four clips of image 55 by GameCanvas.tickCount modulo 4, using the
        // actor's flip.
        SpriteRenderer.drawRegion(55, drawX, drawY, frames[GameCanvas.tickCount % 4], 36, flipFlag, depth);
    }

    /**
     * Index 0 gives 16 steps per tile and index 4 gives one, so larger indices move faster;
     * frequencyTable likewise maps larger indices to fewer ticks per step.
     */
    static byte[] speedTable = new byte[]{16, 8, 4, 2, 1};
    static byte[] frequencyTable = new byte[]{5, 4, 3, 2, 1};

    /**
     * High out-of-range indices are ignored; stepLength takes the new speed at the next tile
     * boundary.
     */
    public void setSpeedIndex(int index) {
        if (index >= speedTable.length) {
            return;
        }

        this.speed = speedTable[index];
    }

    public void setFrequencyIndex(int index) {
        if (index >= frequencyTable.length) {
            return;
        }

        this.frameDelay = frequencyTable[index];
    }

    /**
     * Marks the state as a script command, so its end in updateMotion calls finish.
     */
    public void queueCommand(int state) {
        this.hasQueuedCmd = true;
        this.setCommandState(state);
    }

    /**
     * Teleports the actor and sets every direction field, so it is at home at once and no move is
     * pending.
     */
    public void placeAt(int posX, int posY, int direction) {
        this.visible = true;
        this.x = posX;
        this.y = posY;
        this.dir = direction;
        this.nextDir = direction;
        this.facing = direction;
        this.moveDir = direction;
        this.updateHome();
    }

    void pickRandomTurn() {
        byte[] directions = new byte[]{0, 2, 3, 1};
        // Three of the five entries request idle and two request moving.
        byte[] states = new byte[]{-1, -1, -1, -2, -2};
        this.setDirection(directions[GameMain.randomUpTo(directions.length - 1)]);
        this.setCommandState(states[GameMain.randomUpTo(states.length - 1)]);
    }

    boolean isStepping;
    boolean hasQueuedCmd;
    boolean movedThisTick;
    StringUtil owner;
    String ownerCmd;

    void handleMotionType() {
        if (this.motionType != -1) {
            switch(this.motionType) {
                case 0:
                    // Wandering reacts only at the start of an animation cycle.
                    if (this.animIndex == 0) {
                        switch(this.curState) {
                            case STATE_MOVE:
                                // Keeps moving while idleCount lasts, then idles for idleLimit
                                // cycles.
                                if (this.idleCount > 0) {
                                    --this.idleCount;
                                    this.setCommandState(STATE_MOVE);
                                    return;
                                }

                                this.setCommandState(STATE_IDLE);
                                this.idleCount = idleLimit;
                                return;
                            case STATE_IDLE:
                                if (this.idleCount > 0) {
                                    --this.idleCount;
                                    return;
                                }

                                this.pickRandomTurn();
                                // After a random choice, a move lasts one more cycle and an idle
                                // waits idleLimit cycles.
                                this.idleCount = this.nextState == -2 ? 1 : idleLimit;
                            default:
                                return;
                        }
                    }
                    break;
                case 1:
                    // Patrol steers toward the current path point along one axis at a time.
                    this.targetX = this.pathPoints[this.pathIndex][0];
                    this.targetY = this.pathPoints[this.pathIndex][1];
                    if (this.x < this.targetX) {
                        this.setDirection(1);
                    } else if (this.x > this.targetX) {
                        this.setDirection(3);
                    } else if (this.y < this.targetY) {
                        this.setDirection(2);
                    } else if (this.y > this.targetY) {
                        this.setDirection(0);
                    } else {
                        this.setCommandState(STATE_IDLE);
                        // Wraps around; with three points the index runs 0, 1, 2, 0.
                        this.pathIndex = (byte)((this.pathIndex + 1) % this.pathPoints.length);
                    }

                    // Moving is requested whenever the actor is not already moving, which replaces
                    // the idle request above in that case.
                    if (this.curState != -2) {
                        this.setCommandState(STATE_MOVE);
                    }
            }

        }
    }
    public void onKeyPress(int keyCode) {
        // Player input is ignored during scripted turning, stepping or queued commands, and when
        // events are inactive.
        if (!this.isTurning && !this.hasQueuedCmd && !this.isStepping) {
            if (!EventData.active) {
                return;
            }

            // Each pair of codes maps to a direction: -4 and 54 right, -3 and 52 left, -2 and 56
            // down, -1 and 50 up.
            switch(keyCode) {
                case -4:
                case 54:
                    this.setCommandState(STATE_MOVE);
                    this.setDirection(1);
                    this.cancelStop();
                    break;
                case -3:
                case 52:
                    this.setCommandState(STATE_MOVE);
                    this.setDirection(3);
                    this.cancelStop();
                    break;
                case -2:
                case 56:
                    this.setCommandState(STATE_MOVE);
                    this.setDirection(2);
                    this.cancelStop();
                    break;
                case -1:
                case 50:
                    this.setCommandState(STATE_MOVE);
                    this.setDirection(0);
                    this.cancelStop();
            }
        }

    }

    /**
     * Cancels a pending stop and, if the actor is idle, restarts its animation.
     */
    public void cancelStop() {
        this.stopRequested = false;
        if (this.curState == -1) {
            this.animIndex = 0;
        }

    }

    /**
     * Takes effect at the next tile boundary, and only while events are active.
     */
    public void requestStop() {
        if (!EventData.active) {
            return;
        }

        this.stopRequested = true;
    }

    /**
     * Only stages the state; updateMotion applies it when the actor is at home.
     */
    public void setCommandState(int state) {
        this.nextState = (byte)state;
    }

    /**
     * Stages both the travel and animation directions for the next tile boundary.
     */
    public void setDirection(int direction) {
        this.facing = direction;
        this.nextDir = direction;
    }

    /**
     * Puts tick into turning mode, which walks toward the target and calls finish on arrival.
     */
    public void setTarget(int targetX, int targetY) {
        this.targetX = targetX;
        this.targetY = targetY;
        this.setCommandState(STATE_MOVE);
        this.isTurning = true;
    }

    /**
     * turnAround faces the opposite of dir, so 1 (right) becomes 3 (left). ticks is the number of
     * tile-boundary move attempts that updateMotion counts down.
     */
    public void walkSteps(boolean turnAround, int ticks) {
        if (turnAround) {
            this.facing = (this.dir + 2) % 4;
        }

        this.stepsLeft = ticks;
        this.setCommandState(STATE_MOVE);
        this.isStepping = true;
    }

    public void disable() {
        this.visible = false;
    }

    // Moves the home tile only if the target is walkable and free of NPCs, sprites and monsters.
    public void tryMove(int offsetX, int offsetY) {
        MapScreen map = GameMain.screen;
        if (map.isWalkable(this.homeX + offsetX, this.homeY + offsetY) && this.world.findNpcAt(this.homeX + offsetX, this.homeY + offsetY) == -1 && map.findSpriteAt(this.homeX + offsetX, this.homeY + offsetY) == -1 && map.monsterAt(this.homeX + offsetX, this.homeY + offsetY) == -1) {
            this.homeX += offsetX;
            this.homeY += offsetY;
            // Lets updateMotion step the pixel position toward the new tile; the value stays until
            // the next attempt.
            this.movedThisTick = true;
        } else {
            this.movedThisTick = false;
        }

    }

    /**
     * Returns the home tile position rather than the moving pixel position.
     */
    public int getX() {
        return this.homeX;
    }

    public int getBottomY() {
        return this.homeY + 1;
    }

	/**
	 * Number of cycles a wandering actor idles or keeps moving.
	 */
	static byte idleLimit = 3;
    byte idleCount;
    byte pathIndex;
    int targetX;
    int targetY;
	/**
	 * Tile the actor occupies or is moving into; x/y catch up with it one step at a time.
	 */
	int homeX;
    int homeY;
    /**
     * True when x/y match home, that is, at a tile boundary.
     */
    boolean atHome;
    boolean stopRequested;
    /**
     * Remaining tile move attempts for walkSteps.
     */
    int stepsLeft;
    boolean isTurning;

    /**
     * Stores the script and command that finish resumes.
     */
    public void setScript(StringUtil owner, String command) {
        this.owner = owner;
        this.ownerCmd = command;
    }

    /**
     * Needs setScript to have stored an owner; clearing it afterwards means each command resumes
     * the script once.
     */
    public void finish() {
        this.owner.jumpTo(this.ownerCmd);
        this.owner = null;
        this.ownerCmd = null;
    }

}
