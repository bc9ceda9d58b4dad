/**
 * Models one map actor whose position, facing and animation advance by one step on each call to
 * updateBehavior or updateFrame, and which draw renders from RecipeTable frame data. Properties
 * come from script text through parseProperty, and reset then puts the actor into the idle state.
 * Requested state, direction and speed changes are staged in nextState, nextDirection, targetDir
 * and moveStep. updateFrame commits them only when the pixel position reaches the claimed tile, so
 * a move finishes its cell before it turns or stops. Scripted walks, delayed stops, one-shot
 * actions and one-shot animations end by running the script entry registered with setCallback.
 */
public class MapSprite {

    GameWorld game;

    /**
     * Maps "up", "right", "down" and "left" to the indexes 0 to 3, which equal the DIR_ constants.
     * Any other text is handed to EventScript.parseValue. str must not be null, because equals is
     * called on it.
     */
    public static int parseDirection(String str) {
        for (int i = 0; i < DIRECTIONS.length; i++) {
            if (str.equals(DIRECTIONS[i]))
                return i;
        }
        return EventScript.parseValue(str);
    }

    /**
     * frequency is the number of ticks between movement steps. moveTick counts up to it, and the
     * position advances only on the tick where moveTick is zero.
     */
    int frequency, moveTick;

    /**
     * stepDelay is the number of steps per tile now in use. moveStep is the requested value,
     * copied into stepDelay only at a tile boundary. stepSize is tileWidth divided by stepDelay.
     */
    int stepDelay, moveStep, stepSize;

    /**
     * direction picks the animation row and nextDirection is its staged value; facing and
     * targetDir play the same roles for the movement vector.
     */
    int direction, nextDirection;

    public static final byte STATE_NONE         = 0,
                             MODE_NONE          = 0;

    /**
     * posX and posY are the pixel position; travelX and travelY end each updateFrame equal to
     * them.
     */
    int posX,
        posY,
        facing,
        targetDir,
        travelX,
        travelY,
        stepCount;

    short width = 16,
          height = 16;

    int dirX = 0,
        dirY = 0;

    byte  state, nextState,
          frameOffset;

    int  frameIndex;

    /**
     * Holds one row of six values for each "^"-separated record. Column 2 is stored as column 2
     * minus column 4 plus 16. attribIndex picks the row used for type, image and position.
     */
    int[][] attribs;

    short[][]   cachedFrames;

    boolean     motion = false;

    byte        frameCount;

    short       imageIndex;

    boolean     passable;

    int         spriteId;

    String      name;

    int         type, attribIndex;

    boolean     visible = true;

    byte        offsetX, offsetY, holdTicks = 0, flip;

    /**
     * These are negative so they never clash with the ACTION_ values, which double as row indexes
     * into RecipeTable.frameData.
     */
    public static final byte    STATE_IDLE        = -1,
                                STATE_MOVE        = -2;

    public static final byte    ACTION_STAND       = 0,
                                ACTION_WALK        = 1,
                                ACTION_ATTACK      = 2,
                                ACTION_HIT         = 3,
                                ACTION_GUARD       = 4,
                                ACTION_JUMP        = 5,
                                ACTION_CAST        = 6,
                                ACTION_DIE         = 7,
                                ACTION_SKILL       = 8,
                                ACTION_BUFF        = 9,
                                ACTION_SPECIAL     = 10,
                                ACTION_RUN         = 11,
                                ACTION_DEFEND      = 12,
                                ACTION_FALL        = 13;

    public static final byte    ANIM_STAND        = 0,
                                ANIM_WALK         = 1,
                                ANIM_ATTACK       = 2,
                                ANIM_HIT          = 3,
                                ANIM_DIE          = 4,
                                ANIM_SKILL        = 5,
                                ANIM_CAST         = 6;

    public static final byte   DIR_UP            = 0,
                               DIR_RIGHT         = 1,
                               DIR_DOWN          = 2,
                               DIR_LEFT          = 3;

    /**
     * The order must match DIR_UP to DIR_LEFT, because parseDirection returns the array index.
     */
    public static final String[] DIRECTIONS      =
    {
        "up", "right", "down", "left",
    };

    int             animId = -1,
                    animFrame;

    static final int STEP_UNIT  = 1;

    boolean         pathing;
    int             targetX, targetY;

    /**
     * tileX and tileY are the tile being entered, in the same units as posX. At rest tileY is one
     * less than posY, so atTile tests posY == tileY + 1 and getTileY adds the one back.
     */
    int             tileX, tileY;

    boolean         atTile;

    byte            actorIndex, tileFrame;

    static byte[][] markerClips,
                    markerFrames;

    /**
     * These are the lookup tables for setMoveStep and setFrequency. Larger speedSteps entries mean
     * more, smaller steps per tile. Larger frequencySteps entries mean more ticks between steps.
     */
    static byte[]   speedSteps      = new byte[] { 16, 8, 4, 2, 1 },
                    frequencySteps  = new byte[] { 5, 4, 3, 2, 1 };

    /**
     * waitCounter is the number of idle or move cycles left before updateWait changes behavior.
     * waitReset is the count set after a move ends.
     */
    byte            waitCounter,
                    waitReset       = 3;

    /**
     * Set by setPending to stop a move at the next tile boundary; clearPending, and with it key
     * input, cancels it.
     */
    boolean         pendingStop;

    /**
     * Counts the tile boundaries left in a delayed stop; it drops by one each time a tile is
     * reached while moving.
     */
    int             stunTicks;

    boolean         fleeing,
                    pendingAction,
                    moved;

    EventScript     owner;

    String          callbackName;


    public MapSprite(GameWorld game, int id) {
        this.spriteId = (byte) id;
        this.game = game;
    }

    /**
     * Applies one "key value" line, and unlisted keys are ignored. Every call that reaches the end
     * resets moveStep and stepDelay from motion: 3 when motion is set, otherwise 2. The last such
     * call decides them.
     */
    public void parseProperty(String s) {
        String[] tokens = EventScript.splitTrimmed(s, " ");

        if (tokens[0].equals("name")) {
            name = tokens[1];
        } else if (tokens[0].equals("isMotion")) {
            motion = tokens[1].equals("1");
        } else if (tokens[0].equals("attrib")) {
            // Each record needs at least six comma-separated values, or the indexing below throws.
            // For example, the values 5,32,100,0,20,2 store 100 - 20 + 16 = 96 in column 2.
            String[] parts  = EventScript.split(tokens[1], "^");
            int len         = parts.length;
            attribs         = new int[len][6];

            for (int i = 0; i < len; i++) {
                String[] a  = EventScript.split(parts[i], ",");

                attribs[i][0] = EventScript.parseValue(a[0]);
                attribs[i][1] = EventScript.parseValue(a[1]);
                attribs[i][2] = EventScript.parseValue(a[2]);
                attribs[i][3] = EventScript.parseValue(a[3]);
                attribs[i][4] = EventScript.parseValue(a[4]);
                attribs[i][5] = EventScript.parseValue(a[5]);

                attribs[i][2] = attribs[i][2] - attribs[i][4] + 16;
            }

            // attribIndex must be a valid row here. The early return below skips the position
            // setup and the moveStep reset when the id is not in RecipeTable.typeList.
            byte id = (byte) attribs[attribIndex][0];

            type    = GameWorld.indexOfByte(id, RecipeTable.typeList);
            if (type == -1) {
                System.out.println(
                    "not find the Sprtie`s type!!   :: " + id);
                return;
            }

            // An image index of -1 is kept, and it makes draw skip the sprite.
            imageIndex  = GameWorld.findEffectIndex("s" + id);
            if (imageIndex == -1) {
                System.out.println("not find the Sprite`s imageIndex!!");
            }

            posX    = attribs[attribIndex][1];
            posY    = attribs[attribIndex][2];
            facing  = targetDir = attribs[attribIndex][5];
        } else if (tokens[0].equals("visible")) {
            visible = EventScript.evalCondition(tokens[1]);
        } else if (tokens[0].equals("isPass")) {
            passable = EventScript.evalCondition(tokens[1]);
        } else if (tokens[0].equals("frequency")) {
            // The value is an index into frequencySteps, so 0 gives 5 ticks per step and 4 gives
            // 1. An index outside 0 to 4 throws.
            frequency = frequencySteps[EventScript.parseValue(tokens[1])];
        }

        moveStep = stepDelay = motion ? 3 : 2;
    }

    /**
     * Restores the idle state facing the parsed direction. It aligns the tile with the pixel
     * position so that the next updateFrame sees atTile. A passable type-38 sprite is staged
     * straight into ACTION_DIE.
     */
    public void reset() {
        state       = STATE_IDLE;
        nextState   = state;
        frameIndex  = 0;
        frameCount  = 4;
        holdTicks   = 0;
        moveTick    = 0;
        cachedFrames = null;
        nextDirection = direction   = facing;
        syncTile();

        if (type == 38 && passable) {
            setNextState(ACTION_DIE);
        }
    }

    public void setAnimation(int index) {
        animId      = index;
        animFrame   = 0;
    }

    /**
     * Draws one frame of the effect-set-33 sequence chosen by setAnimation and advances one frame
     * per call. Columns 3 and 5 give negated offsets, and column 0 gives the frame id. After the
     * last frame it clears animId and runs fireCallback, so a callback must be registered by then.
     */
    public void drawAnimation(int x, int y, int frame) {
        if (animId == -1)
            return;

        int offX = RecipeTable.effectData[33][animId][animFrame][3] * -1,
            offY = RecipeTable.effectData[33][animId][animFrame][5] * -1;

        byte id =  RecipeTable.effectData[33][animId][animFrame][0];
        Painter.drawFrameSet((short) 47, RecipeTable.effectImages[33],
            RecipeTable.effectFrameMap[33], x + width / 2 + offX + 2,
                y + offY, id, false, frame);

        if (++animFrame >= RecipeTable.effectData[33][animId].length) {
            animFrame   = 0;
            animId      = -1;

            fireCallback();
        }
    }

    public void syncTile() {
        tileX = posX;
        tileY = posY - 1;
    }

    /**
     * Reads one column of the current frame for the given row, and returns 0 when the type has no
     * data. Type 38 ignores the requested row: it uses ACTION_DIE only while its own state is
     * ACTION_DIE, otherwise ACTION_STAND. A missing row falls back to frame 0 of ACTION_STAND.
     */
    private byte lookupFrame(byte state, byte field) {
        if (RecipeTable.frameData[type]  == null)
            return 0;

        if (type == 38) {
            if (this.state == ACTION_DIE) {
                return RecipeTable.frameData[type][ACTION_DIE][frameIndex][field];
            }

            return RecipeTable.frameData[type][ACTION_STAND][frameIndex][field];
        }

        return RecipeTable.frameData[type][state] == null
            ? RecipeTable.frameData[type][ACTION_STAND][0][field]
                : RecipeTable.frameData[type][state][frameIndex][field];
    }

    /**
     * Column 0 is the frame offset and column 1 the flip flag, inverted when mirrored. Column 3,
     * or column 4 when mirrored, is the x offset, and column 5 the y offset; both offsets are
     * negated. Column 2 reloads holdTicks only after it has run out, so a frame's hold is not
     * restarted on every tick.
     */
    private void updateFrameData(byte act, boolean mirror) {
        frameOffset = lookupFrame(act, (byte) 0);
        flip        = (byte) ( mirror ? lookupFrame(act, (byte) 1) ^ 1
                                       : lookupFrame(act, (byte) 1) );
        offsetX     = (byte) (
                      lookupFrame(act, mirror ? (byte) 4 : (byte) 3) * -1);
        offsetY     = (byte) (lookupFrame(act, (byte) 5) * -1);

        if (holdTicks <= 0)
            holdTicks = lookupFrame(act, (byte) 2);
    }

    /**
     * Commits the staged state and restarts the frame count and the hold. A state that is already
     * current keeps its progress.
     */
    public void applyPendingState() {
        if (state != nextState) {
            state = nextState;
            holdTicks = 0;
            frameIndex = 0;
        }
    }

    public void updateFrame() {
        stepCount   = 0;
        travelX     = 0;
        travelY     = 0;
        // This is true only when the pixel position has caught up with the claimed tile. Staged
        // state, directions and speed are committed only then.
        atTile = (posX == tileX && posY == tileY + 1);

        if (atTile) {
            // A requested stop applies only to free movement; scripted paths and delayed stops
            // finish through updateBehavior instead.
            if (state == STATE_MOVE && pendingStop && !pathing && !fleeing) {
                setNextState(STATE_IDLE);
                pendingStop = false;
                frameIndex  = 0;
            }

            applyPendingState();

            facing      = targetDir;
            direction   = nextDirection;
            stepDelay   = moveStep;
        }

        // Gives the pixels per step. For example, a tileWidth of 16 with stepDelay 2 gives 8,
        // which is two steps per tile.
        stepSize = StageMap.tileWidth / stepDelay;

        switch (state) {
         case STATE_IDLE:
            // Idle rows by direction: down uses row 0, up row 1, left row 2, and right row 2
            // mirrored.
            if (direction == DIR_DOWN)          updateFrameData(ACTION_STAND, false);
            else if (direction == DIR_UP)       updateFrameData(ACTION_WALK, false);
            else if (direction == DIR_LEFT)     updateFrameData(ACTION_ATTACK, false);
            else if (direction == DIR_RIGHT)    updateFrameData(ACTION_ATTACK, true);

            pendingStop = false;

            holdTicks--;
            if (holdTicks <= 0)
                frameIndex++;

            // The idle frame wraps at the length of row 0, whatever direction is shown.
            if (frameIndex == (RecipeTable.frameData[type] == null ? 0 : RecipeTable.frameData[type][ACTION_STAND].length)) {
                frameIndex = 0;
                holdTicks = 0;
            }
            break;

             case STATE_MOVE:
            // Move rows by direction: down uses row 3, up row 4, left row 5, and right row 5
            // mirrored.
            if (direction == DIR_DOWN)          updateFrameData(ACTION_HIT, false);
            else if (direction == DIR_UP)       updateFrameData(ACTION_GUARD, false);
            else if (direction == DIR_LEFT)     updateFrameData(ACTION_JUMP, false);
            else if (direction == DIR_RIGHT)    updateFrameData(ACTION_JUMP, true);

            dirX        = (facing == DIR_RIGHT ? 1 : (facing == DIR_LEFT
                ? -1 : 0));
            dirY        = (facing == DIR_DOWN ? +1 : (facing == DIR_UP
                ? -1 : 0));

            // Each time a tile is reached, the next one ahead is claimed. If tryMove refuses it,
            // moved stays false and the sprite animates in place.
            if (atTile) {
                tryMove(dirX * StageMap.tileWidth, dirY * StageMap.tileWidth);

                if (stunTicks > 0)
                    stunTicks--;
            }

            // The position advances once every frequency ticks. With frequency 3, it moves on the
            // calls where moveTick is 0, which is every third call.
            if (moved) {
                if (moveTick == 0) {
                    posX += dirX * stepSize;
                    posY += dirY * stepSize;
                }
            }

            if (++moveTick >= frequency) {
                moveTick = 0;

                holdTicks--;
                if (holdTicks <= 0)
                    frameIndex++;

                // Walk cycles wrap at frameCount, which reset sets to 4.
                if (frameIndex == frameCount) {
                    frameIndex  = 0;
                    holdTicks   = 0;
                }
            }
            break;

           // Action states advance one frame per call and do not wait on holdTicks.
           default:
            updateFrameData(state, false);

            if (++frameIndex >= (RecipeTable.frameData[type] == null ? 0 : RecipeTable.frameData[type][state] == null
                                 ? RecipeTable.frameData[type][ACTION_STAND].length
                                 : RecipeTable.frameData[type][state].length)) {
                // ACTION_SPECIAL stays on its last frame, while other actions loop.
                switch (state) {
                 case ACTION_SPECIAL:
                    frameIndex = (RecipeTable.frameData[type] == null ? 0 : RecipeTable.frameData[type][state] == null
                                  ? RecipeTable.frameData[type][ACTION_STAND].length
                                  : RecipeTable.frameData[type][state].length) - 1;
                    break;

                    default:
                    frameIndex = 0;
                    break;
                }

                // A one-shot action from setPendingAction runs its callback at the end of its
                // first full cycle.
                if (pendingAction) {
                    fireCallback();
                    pendingAction = false;
                }
            }
            break;
        }

        travelX += posX;
        travelY += posY;
        updateWait();
    }

    /**
     * Checks only walkability and NPC occupancy; tryMove also refuses blocked and interactable
     * cells.
     */
    public boolean canMoveTo(int dx, int dy) {
        return  game.viewport.canWalk(tileX + dx, tileY + dy) &&
                game.findNpcAt(tileX + dx, tileY + dy) == -1;
    }

    public void updateBehavior() {
        if (fleeing) {
            // A delayed stop ends once its count is used up and the sprite rests on a tile. Facing
            // is reset to the animation direction before the callback runs.
            if (stunTicks == 0 &&
                    posX == tileX && posY == tileY + 1) {
                setNextState(STATE_IDLE);
                fleeing     = false;
                targetDir   = direction;

                fireCallback();
            }
        } else if (pathing) {
            // Steers along x first and then y, comparing pixel positions with the target. Reaching
            // the target makes the sprite idle and runs the callback.
            if (posX < targetX) {
                setDirection(DIR_RIGHT);
            } else if (posX > targetX) {
                setDirection(DIR_LEFT);
            } else if (posY < targetY) {
                setDirection(DIR_DOWN);
            } else if (posY > targetY) {
                setDirection(DIR_UP);
            } else  {
                setNextState(STATE_IDLE);
                pathing = false;

                fireCallback();
            }
        }

        updateFrame();
    }

    /**
     * Gives no shadow for type 2 while in ACTION_SKILL, or for the listed types.
     */
    boolean hasShadow() {
        if (type == 2 && state == ACTION_SKILL)
            return false;

        switch (type) {
         case 37: case 38: case 39: case 42: case 43: case 44:
         case 46: case 47: case 51:
            return false;
        }

        return true;
    }

    public void draw() {
        if (!visible || imageIndex == -1)
            return;

        if (hasShadow()) {
            game.drawBox(posX + 0 + 8, posY + 0 - 4,
                         16, 8, 0, posY + 30);
        }

        // When the type has no frame indexes, it is drawn as a whole image. Most such types are
        // centred on the 16-pixel cell, but types 20, 8, 21, 13 and 61 use the frame offsets
        // instead.
        if (RecipeTable.frameIndexes[type]  == null) {
            if (type == 40) {
                Painter.drawImage(imageIndex, posX + (16 -
                    Painter.getImage(imageIndex).getWidth()) / 2 + 0,
                        posY + 0, 36, (byte) 0, 31);
            } else if (type == 20 || type == 8 ||
                    type == 21 || type == 13) {
                Painter.drawImage(imageIndex, posX + 0 + offsetX,
                    posY + 0 + offsetY - 4, 36, flip == 0
                        ? (byte) 0 : (byte) 1, posY + 30);
            } else if (type == 61) {
                Painter.drawImage(imageIndex, posX + 0 + offsetX - 33,
                    posY + 0 + offsetY - 4 + 12, 36, flip == 0
                        ? (byte) 0 : (byte) 1, posY + 30);
            } else if (type == 46) {
                Painter.drawImage(imageIndex, posX + (16 -
                    Painter.getImage(imageIndex).getWidth()) / 2 + 0,
                        posY + 0, 36, (byte) 0, 32);
            } else {
                Painter.drawImage(imageIndex, posX + (16 -
                    Painter.getImage(imageIndex).getWidth()) / 2 + 0,
                        posY + 0, 36, (byte) 0, posY + 30);
            }
        } else if (RecipeTable.frameImages[type]    == null) {
            if (type == 66) {
                Painter.drawFrame(imageIndex, posX + 0 + offsetX,
                                 posY + 0 + offsetY - 4,
                        RecipeTable.frameIndexes[type][frameOffset], 36,
                            flip == 0 ? (byte) 0 : (byte) 1, 31);
            } else {
                Painter.drawFrame(imageIndex, posX + 0 + offsetX + 8,
                                 posY + 0 + offsetY - 4,
                        RecipeTable.frameIndexes[type][frameOffset], 36,
                            flip == 0 ? (byte) 0 : (byte) 1, posY + 30);
            }
        } else {
            if (state == ACTION_SKILL) {
                game.updateSparks(this);
            } else if (state == ACTION_BUFF) {
            } else if (state == ACTION_SKILL) {
                game.updateSparks(this);
            } else if (state == ACTION_DIE) {

            }

            if (type == 38) {
                Painter.drawFrameSet(imageIndex,
                    RecipeTable.frameImages[type],
                        RecipeTable.frameIndexes[type],
                            posX + 0 + offsetX + 8,
                                posY + 0 + offsetY,
                                    frameOffset, flip != 0, posY + 30);
            } else {
                Painter.drawFrameSet(imageIndex,
                    RecipeTable.frameImages[type],
                        RecipeTable.frameIndexes[type],
                            posX + 0 + offsetX + 8,
                                posY + 0 + offsetY - 4,
                                    frameOffset, flip != 0, posY + 30);

            }
        }

        // The effect animation is drawn 40 pixels above the sprite and advances here, so it runs
        // at the draw rate.
        drawAnimation(posX, posY - 40, posY + 30);

        // This runs for every NPC of type 46, passing it to drawMarker through actorIndex; every
        // npcs entry must be non-null.
        for (int i = 0; i < game.npcs.length; i++) {
            if (game.npcs[i].type == 46) {
                actorIndex = (byte) i;
                drawMarker();
            }
        }
    }

    void drawMarker() {
        // map the actor's state to a frame of the overlay set
        switch (game.npcs[actorIndex].state) {
         case ACTION_STAND:
            tileFrame   = 0;
            break;
         case ACTION_WALK:
            tileFrame   = 1;
            break;
         case ACTION_ATTACK:
            tileFrame   = 2;
            break;
         case ACTION_CAST:
            tileFrame   = 3;
            break;
         case ACTION_DIE:
            tileFrame   = 4;
            break;
         case ACTION_SKILL:
            tileFrame   = 5;
            break;
         case ACTION_BUFF:
            tileFrame   = 6;
            break;
         case ACTION_SPECIAL:
            tileFrame   = 7;
            break;
         case ACTION_RUN:
            tileFrame   = 8;
            break;
         case ACTION_DEFEND:
            tileFrame   = 9;
            break;
         case ACTION_FALL:
            tileFrame   = 10;
            break;
        }

        // The overlay is drawn 15 pixels left of and 32 pixels above the actor. States without a
        // case, such as STATE_IDLE, STATE_MOVE or ACTION_HIT, keep the previous tileFrame.
        Painter.drawFrameSet((short) 179, markerFrames, markerClips,
            game.npcs[actorIndex].posX - 15, game.npcs[actorIndex].posY - 32, tileFrame, false, 32);
    }

    /**
     * Indexes past the table are ignored, and a negative index throws. For example, index 2
     * requests 4 steps per tile, which takes effect from the next tile boundary.
     */
    public void setMoveStep(int index) {
        if (index >= speedSteps.length)
            return;

        moveStep = speedSteps[index];
    }

    public void setFrequency(int index) {
        if (index >= frequencySteps.length)
            return;

        frequency = frequencySteps[index];
    }

    /**
     * Stages a random direction and state; idle fills three of the five state entries.
     */
    void randomWander() {
        byte[] dirs     = new byte[] { DIR_UP, DIR_DOWN, DIR_LEFT, DIR_RIGHT };
        byte[] states   = new byte[] { STATE_IDLE, STATE_IDLE, STATE_IDLE,
                                       STATE_MOVE, STATE_MOVE, };

        setDirection(dirs[game.randomInt(dirs.length - 1)]);
        setNextState(states[game.randomInt(states.length - 1)]);
    }

    /**
     * Applies to motion sprites only. It forces speed index 1 on every tick and, at the start of
     * each animation cycle, alternates between wandering and resting.
     */
    void updateWait() {
        if (!motion) return;

        setMoveStep(1);

        if (frameIndex == 0) {
            switch (state) {
             case STATE_IDLE:
                if (waitCounter > 0) {
                    waitCounter--;
                    break;
                }

                randomWander();
                // After choosing to move, one extra move cycle is granted. After choosing idle,
                // waitReset cycles (3 by default) pass before the next roll.
                waitCounter = nextState == STATE_MOVE ? 1 : waitReset;
                break;
             case STATE_MOVE:
                if (waitCounter > 0) {
                    waitCounter--;
                    setNextState(STATE_MOVE);
                    break;
                }

                setNextState(STATE_IDLE);
                waitCounter = waitReset;
                break;
            }
        }
    }

    public void handleKey(int keyCode) {
        // Input is ignored while a scripted path, a one-shot action or a delayed stop runs. A
        // direction key also does nothing until SceneLoader.ready; otherwise it stages a move and
        // cancels any pending stop.
        if (pathing || pendingAction || fleeing)
            return;

        // raw arrow key codes and number keys 4/6/2/8
        switch (keyCode) {
         case -3:
         case 52:
            if (!SceneLoader.ready)
                return;
            setNextState(STATE_MOVE);
            setDirection(DIR_LEFT);
            clearPending();
            break;
         case -4:
         case 54:
            if (!SceneLoader.ready)
                return;
            setNextState(STATE_MOVE);
            setDirection(DIR_RIGHT);
            clearPending();
            break;
         case -1:
         case 50:
            if (!SceneLoader.ready)
                return;
            setNextState(STATE_MOVE);
            setDirection(DIR_UP);
            clearPending();
            break;
         case -2:
         case 56:
            if (!SceneLoader.ready)
                return;
            setNextState(STATE_MOVE);
            setDirection(DIR_DOWN);
            clearPending();
            break;
        }
    }

     public void clearPending() {
        pendingStop = false;
        if (state == STATE_IDLE)
            frameIndex = 0;
    }

    /**
     * Requests a stop at the next tile, and is ignored until SceneLoader.ready.
     */
    public void setPending() {
        if (!SceneLoader.ready)
            return;
        pendingStop = true;
    }

    public void setNextState(int s) {
        nextState = (byte) s;
    }

    public void setDirection(int dir) {
        nextDirection = targetDir = dir;
    }

    /**
     * The target is in posX/posY units. updateBehavior steers toward it and fires the callback on
     * arrival.
     */
    public void startPathTo(int tx, int ty) {
        targetX     = tx;
        targetY     = ty;
        setNextState(STATE_MOVE);
        pathing     = true;
    }

    /**
     * turnAround reverses facing; for example, DIR_LEFT 3 gives (3 + 2) % 4 = 1, which is
     * DIR_RIGHT. duration is the number of tile boundaries passed before updateBehavior stops the
     * sprite.
     */
    public void startDelayedStop(boolean turnAround, int duration) {
        if (turnAround)
            targetDir = (facing + 2) % 4;

        stunTicks = duration;
        setNextState(STATE_MOVE);

        fleeing = true;
    }

    /**
     * actionId becomes the state at the next tile boundary, and updateFrame runs the callback when
     * its frames finish.
     */
    public void setPendingAction(int actionId) {
        pendingAction = true;
        setNextState(actionId);
    }

    /**
     * Places the sprite with tile and pixel aligned, so the next updateFrame commits staged
     * changes at once.
     */
    public void placeAt(int x, int y, int dir) {
        visible         = true;
        posX            = x;
        posY            = y;
        facing          = dir;
        nextDirection   = dir;
        targetDir       = dir;
        direction       = dir;

        syncTile();
    }

    public void hide() {
        visible = false;
    }

    /**
     * Claims the cell dx, dy away by moving tileX and tileY ahead of the pixel position, which
     * updateFrame then walks toward. Type 51 skips every check.
     */
    public void tryMove(int dx, int dy) {
        StageMap m = game.viewport;
        int nx = tileX + dx, ny = tileY + dy;

        if (type != 51) {
            if (!m.canWalk(nx, ny) ||
                    game.findNpcAt(nx, ny) != -1 ||
                    m.isBlocked(nx, ny) != -1 ||
                    m.findInteractable(nx, ny) >= 0) {
                moved = false;
                return;
            }
        }

        tileX += dx;
        tileY += dy;
        moved = true;
    }

    public void setCallback(EventScript owner, String entry) {
        this.owner          = owner;
        this.callbackName   = entry;
    }

    /**
     * Runs the registered script entry and then clears it, so it fires once. owner must be set,
     * because it is used without a null check.
     */
    public void fireCallback() {
        owner.executeFrom(callbackName);
        owner = null;
        callbackName = null;
    }

    public int getTileX() {
        return tileX;
    }

    /**
     * Undoes the one-unit offset kept in tileY.
     */
    public int getTileY() {
        return tileY +
            1;
    }
}
