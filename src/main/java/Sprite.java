/**
 * Represents one map character: script setting lines give it a type, image, position and
 * direction, and `update()` then `draw()` run it once per tick. Scripts and keys only record
 * requests (`requestedState`, `nextDirection`, `pendingDirection`, a pixel target or a wait).
 * `update()` applies those requests only when the pixel position lines up with the reserved tile,
 * that is when `posX == tileX` and `posY == tileY + 1`. It moves in `stepSize` pixel steps and
 * advances frames from `LookupTables.spriteMotions`. A scripted move or wait, a state animation
 * flagged by `setPendingState`, and an overhead effect each report their end through
 * `runCallback`, which resumes the script stored by `setCallback`.
 */
public final class Sprite {
    private GameMain game;
    int frameDelay;
    private int frameTick;
    int moveSpeed;      // 移动速度
    int baseSpeed;
    private int stepSize;
    int facing;         // 面朝方向
    int pendingDirection;
    int posX;           // 像素X坐标
    int posY;           // 像素Y坐标
    int direction;      // 移动方向
    int nextDirection;  // 下一步方向
    int offsetX;
    int offsetY;
    /**
     * Half of this width (8) centres the overhead effect over the sprite in `draw()`.
     */
    private short size = 16;
    private int deltaX = 0;
    private int deltaY = 0;

    byte animState;     // 动画状态
    byte requestedState;// 请求状态
    int animFrame;      // 当前帧
    private int[][] attribs;
    short[][] imageCache;
    boolean isMotion = false;    // 是否可以自由移动
    /**
     * Set to 4 by `reset()`; only the free-walking animation wraps at it.
     */
    private byte loopLength;     // 循环帧数，帧序号增至此值时归零
    short spriteIndex;  // 精灵图索引
    private boolean isPass;
    int type;        // 精灵类型
    boolean visible = true;
    private byte drawOffsetX;
    private byte drawOffsetY;
    byte stepCounter = 0;    // 帧停留计数
    private byte frameId;
    private byte flipped;

    /**
     * The array index is the direction code used everywhere else: 0 up, 1 right, 2 down, 3 left.
     */
    private static String[] DIRECTION_NAMES = { "up", "right", "down", "left" };

    /** 特效序号 */
    private int effectIndex = -1;
    /** 特效帧序号 */
    private int effectFrame;
    
    private boolean isMoving;
    private int targetX;
    private int targetY;
    int tileX;
    int tileY;
    boolean atTile;
    private byte watchIndex;
    private byte watchState;
    static byte[][] markerFrames;
    static byte[][] markerClips;
    /**
     * `setSpeed` picks an entry as `baseSpeed`, and `update()` divides the tile width by it to get
     * pixels per step; for example, with a tile width of 16, index 1 gives 8 and steps of 2
     * pixels.
     */
    private static byte[] SPEED_TABLE = { 16, 8, 4, 2, 1 };
    /**
     * Indexed by the script's frequency value to get `frameDelay`, the number of ticks per walking
     * step and per walking frame countdown.
     */
    static byte[] FREQUENCY_TABLE = { 5, 4, 3, 2, 1 };

    private byte idleTimer;
    private byte idleDefault = 3;

    boolean hasInput;
    private int blockedTimer;

    private boolean isWaiting;
    private boolean hasCallback;
    private boolean canMove;
    private ScriptInterpreter callbackTarget;
    private String callbackName;

    /**
     * Known names map to their index; any other text is handed to `ScriptInterpreter.parseValue`,
     * so "2" and "down" both give 2.
     */
    public static int parseDirection(String dirName) {
        for (int i = 0; i < DIRECTION_NAMES.length; i++)
            if (dirName.equals(DIRECTION_NAMES[i]))
                return i;
        return ScriptInterpreter.parseValue(dirName);
    }

    public Sprite(GameMain root, int index) {
        this.game = root;
    }

    /**
     * Handles one "key value" line; "name" lines and unknown keys change nothing here. The speed
     * line at the end runs after every line that does not return early, so the final `isMotion`
     * value decides between a speed of 3 and a speed of 2.
     */
    public final void parseSetting(String line) {
        String parts[];
        if (!(parts = ScriptInterpreter.split(line, " "))[0].equals("name")) {
            if (parts[0].equals("isMotion"))
                isMotion = parts[1].equals("1");
            else if (parts[0].equals("attrib")) {
                // Entries are separated by "^" and each one needs six comma-separated numbers, but
                // only the first entry sets type, image, position and direction.
                String[] args = ScriptInterpreter.splitAll(parts[1], "^");
                int attribArrayLength = args.length;
                attribs = new int[attribArrayLength][6];
                for (int i = 0; i < attribArrayLength; i++) {
                    String[] rowBuffer = ScriptInterpreter.splitAll(args[i], ",");
                    attribs[i][0] = ScriptInterpreter.parseValue(rowBuffer[0]);
                    attribs[i][1] = ScriptInterpreter.parseValue(rowBuffer[1]);
                    attribs[i][2] = ScriptInterpreter.parseValue(rowBuffer[2]);
                    attribs[i][3] = ScriptInterpreter.parseValue(rowBuffer[3]);
                    attribs[i][4] = ScriptInterpreter.parseValue(rowBuffer[4]);
                    attribs[i][5] = ScriptInterpreter.parseValue(rowBuffer[5]);
                    // Column 2 is shifted by column 4 plus 16; for example, 100 with column 4 at
                    // 16 stays 100, and with column 4 at 0 it becomes 116.
                    attribs[i][2] = attribs[i][2] - attribs[i][4] + 16;
                }
                type = GameMain.indexOfByte((byte) attribs[0][0], LookupTables.spriteIds);
                // On an unknown id the method returns before position, direction and speed are set
                // from this line.
                if (type == -1) {
                    System.out.println("not find the Sprtie`s type!!   :: " + (byte) attribs[0][0]);
                    return;
                }
                spriteIndex = GameMain.findItemIndex("s" + (byte) attribs[0][0]);
                if (spriteIndex == -1) System.out.println("not find the Sprite`s imageIndex!!");
                posX = attribs[0][1];
                posY = attribs[0][2];
                direction = nextDirection = attribs[0][5];
            }
            else if (parts[0].equals("visible")) visible = ScriptInterpreter.evalBoolExpr(parts[1]);
            else if (parts[0].equals("isPass")) isPass = ScriptInterpreter.evalBoolExpr(parts[1]);
            else if (parts[0].equals("frequency")) frameDelay = FREQUENCY_TABLE[ScriptInterpreter.parseValue(parts[1])];
        }
        baseSpeed = moveSpeed = isMotion ? 3 : 2;
    }

    /**
     * Puts the sprite into the standing state with no pending change and zeroed counters, and
     * re-derives the tile from the current pixels so the next `update()` sees it aligned.
     */
    public final void reset() {
        animState = -1;
        requestedState = animState;
        animFrame = 0;
        loopLength = 4;
        stepCounter = 0;
        frameTick = 0;
        imageCache = null;
        pendingDirection = facing = direction;
        updateTile();

        // Type 38 with `isPass` switches to state 7 at the next aligned `update()`;
        // `lookupFrameData` also checks state 7 for this type.
        if (type == 38 && isPass)
            requestedState = (byte) 7;
    }

    public final void startEffect(int effectNum) {
        effectIndex = effectNum;
        effectFrame = 0;
    }

    public final void updateTile() {
        // `tileY` is stored one less than `posY`, so alignment tests and `getTileY()` add 1 back.
        tileX = posX;
        tileY = posY - 1;
    }
    
    /**
     * Row columns feed loadFrame as frameId, flip bit, hold count, X offset, mirrored X offset
     * and Y offset. Returns 0 when the type has no table, and a missing state table falls back to
     * state 0 frame 0.
     */
    private byte lookupFrameData(byte animState, byte dataIndex) {
        byte[] frameData;
        
        // With no motion table, every column reads as 0, which gives frame 0, no flip, no offsets
        // and a hold of 0.
        if (LookupTables.spriteMotions[type] == null)
            return 0;

        // Type 38 ignores the parameter and reads the field `animState`: it uses table 7 only in
        // state 7, otherwise table 0, in both cases at `animFrame`.
        if (type == 38)
            if (this.animState == 7)
                frameData = LookupTables.spriteMotions[type][7][animFrame];
            else
                frameData = LookupTables.spriteMotions[type][0][animFrame];
        else if (LookupTables.spriteMotions[type][animState] == null)
            frameData = LookupTables.spriteMotions[type][0][0];
        else
            frameData = LookupTables.spriteMotions[type][animState][animFrame];
        
        return frameData[dataIndex];
    }

    private void loadFrame(byte animState, boolean flip) {
        frameId = lookupFrameData(animState, (byte) 0);
        // Flipping XORs the table's flip bit, so a frame already stored mirrored is drawn
        // unmirrored when flipped.
        flipped = (byte) (flip ? lookupFrameData(animState, (byte) 1) ^ 1 : lookupFrameData(animState, (byte) 1));
        
        // Mirrored frames take their X offset from column 4 instead of column 3.
        int offsetXIndex = flip ? 4 : 3;
        
        drawOffsetX = (byte) -lookupFrameData(animState, (byte)offsetXIndex);
        drawOffsetY = (byte) -lookupFrameData(animState, (byte)5);
        
        // The hold count is reloaded only once the previous one has run out, so each frame's hold
        // is read once rather than every tick.
        if (stepCounter <= 0)
            stepCounter = lookupFrameData(animState, (byte)2);
    }

    public final void update() {
        // 等待行为
        if (isWaiting) {
            // The wait ends only when the timeout has reached 0 and the sprite sits on its tile;
            // restoring `nextDirection` to `facing` undoes the reversed walking direction set by
            // `setWaiting`.
            if (blockedTimer == 0 && posX == tileX && posY == tileY + 1) {
                requestedState = -1;
                isWaiting = false;
                nextDirection = facing;
                runCallback();
            }
        }
        // 移动行为
        else if (isMoving) {
            // 往东
            if (posX < targetX) turn(1);
            // 往西
            else if (posX > targetX) turn(3);
            // 往南
            else if (posY < targetY) turn(2);
            // 往北
            else if (posY > targetY) turn(0);
            // 到达终点
            else {
                // At the target the sprite stands and the script resumes through the stored
                // callback.
                requestedState = -1;
                isMoving = false;
                runCallback();
            }
        }

        // Both offsets are zeroed here and `posX`/`posY` are added at the end, so they always
        // finish equal to the pixel position.
        offsetY = offsetX = 0;
        atTile = posX == tileX && posY == tileY + 1;
        if (atTile) {
            // A stop requested through `requestInput` ends free walking at this tile boundary,
            // unless a scripted move or wait is driving the walk.
            if (animState == -2 && hasInput && !isMoving && !isWaiting) {
                requestedState = -1;
                hasInput = false;
                animFrame = 0;
            }
            // State, direction, facing and speed change only on tile boundaries, so a sprite never
            // stops or turns between tiles.
            if (animState != requestedState) {
                animState = requestedState;
                stepCounter = 0;
                animFrame = 0;
            }
            direction = nextDirection;
            facing = pendingDirection;
            moveSpeed = baseSpeed;
        }

        stepSize = MapScene.tileWidth / moveSpeed;
        switch (animState) {
        // Walking frames follow `facing`, while the step follows `direction`; they differ during a
        // reversed wait, where the sprite backs up while still facing forward.
        case -2: // 自由移动
            switch (facing) {
            // 上
            case 0:
                loadFrame((byte) 4, false);
                break;
            // 右
            case 1:
                loadFrame((byte) 5, true);
                break;
            // 下
            case 2:
                loadFrame((byte) 3, false);
                break;
            // 左
            case 3:
                loadFrame((byte) 5, false);
            }
            deltaX = direction == 1 ? 1 : (direction == 3 ? -1 : 0);
            deltaY = direction == 2 ? 1 : (direction == 0 ? -1 : 0);
            // On a boundary the next tile is reserved at once by moving `tileX`/`tileY` one tile
            // width ahead, so other sprites' checks see it as occupied and `atTile` stays false
            // until the pixels catch up.
            if (atTile) {
                int ttx = deltaX * MapScene.tileWidth;
                int tty = deltaY * MapScene.tileWidth;

                MapScene map = GameMain.screen;
                int x2 = tileX + ttx;
                int y2 = tileY + tty;

                // 地形 -> NPC -> 物件 -> 触发区域
                if (type == 51 || (map.isPassable(x2, y2) && GameMain.findNpcAt(x2, y2) == -1 && map.findObjectAt(x2, y2) == -1 && MapScene.triggerAt(x2, y2) < 0)) {
                    tileX += ttx;
                    tileY += tty;
                    canMove = true;
                } else {
                    canMove = false;
                }
                // The wait timeout counts tiles walked, not ticks.
                if (blockedTimer > 0)
                    blockedTimer--;
            }

            // Pixels move only when `frameTick` is 0, so one step happens every `frameDelay`
            // ticks. With `frameDelay` 0 or 1 the counter resets every tick and the sprite steps
            // each tick.
            if (canMove && frameTick == 0) {
                posX += deltaX * stepSize;
                posY += deltaY * stepSize;
            }
            if (++frameTick >= frameDelay) {
                frameTick = 0;
                stepCounter--;
                // The frame advances after its hold count has been counted down, and the next
                // `loadFrame` reloads the hold for the new frame.
                if (stepCounter <= 0)
                    animFrame++;
                if (animFrame == loopLength) {
                    animFrame = 0;
                    stepCounter = 0;
                }
            }
            break;
        // Standing frames use tables 1 (up), 0 (down) and 2 (sides, flipped for right), and they
        // wrap at the length of table 0.
        case -1: // 站立
            switch (facing) {
            case 0:
                loadFrame((byte) 1, false);
                break;
            case 1:
                loadFrame((byte) 2, true);
                break;
            case 2:
                loadFrame((byte) 0, false);
                break;
            case 3:
                loadFrame((byte) 2, false);
            }
            // Standing clears any pending stop request, so one raised while already standing has
            // no effect.
            hasInput = false;
            stepCounter--;
            if (stepCounter <= 0)
                animFrame++;
            if (animFrame == (LookupTables.spriteMotions[type] == null ? 0 : LookupTables.spriteMotions[type][0].length)) {
                animFrame = 0;
                stepCounter = 0;
            }
            break;
        // Other states play their own table, or table 0 if it is missing, advancing one frame per
        // tick and ignoring hold counts.
        default:
            loadFrame(animState, false);
            if (++animFrame >= (LookupTables.spriteMotions[type] == null ? 0 : LookupTables.spriteMotions[type][animState] == null ? LookupTables.spriteMotions[type][0].length
                    : LookupTables.spriteMotions[type][animState].length)) {
                int frameLength = LookupTables.spriteMotions[type] == null ? 0 : LookupTables.spriteMotions[type][animState] == null ? LookupTables.spriteMotions[type][0].length
                        : LookupTables.spriteMotions[type][animState].length;
                switch (animState) {
                // State 10 holds its last frame; every other state loops from frame 0.
                case 10: // 停留在最后一帧
                    animFrame = frameLength - 1;
                    break;
                default:
                    animFrame = 0;
                    break;
                }
                // A `setPendingState` callback fires once, after the first full pass through the
                // animation.
                if (hasCallback) {
                    runCallback();
                    hasCallback = false;
                }
            }
        }

        offsetX += posX;
        offsetY += posY;
        // Wandering sprites are forced to speed index 1 every tick and make a new choice only at
        // frame 0 of their loop.
        if (isMotion) {
            setSpeed(1);
            // 自由行为的Random
            if (animFrame == 0) {
                switch (animState) {
                case -1:
                    if (idleTimer > 0)
                        idleTimer--;
                    else {
                        // The standing case picks a random direction; two of the five action
                        // entries start a walk, and a walk gets a timer of 1 while standing gets
                        // `idleDefault`.
                        final byte[] idleDirs = { 0, 2, 3, 1 };
                        final byte[] idleActions = { -1, -1, -1, -2, -2 };
                        turn(idleDirs[GameMain.randomUpTo(idleDirs.length - 1)]);
                        requestedState = idleActions[GameMain.randomUpTo(idleActions.length - 1)];
                        idleTimer = requestedState == -2 ? 1 : idleDefault;
                    }
                    break;
                case -2:
                    // A walk keeps going while its timer lasts and then returns to standing with a
                    // fresh idle timer.
                    if (idleTimer > 0) {
                        idleTimer--;
                        requestedState = -2;
                    } else {
                        requestedState = -1;
                        idleTimer = idleDefault;
                    }
                    break;
                }
            }
        }
    }

    public final void draw() {
        // Without an image index nothing is drawn, including the effect and the watch markers
        // below.
        if (!visible || spriteIndex == -1)
            return;

        boolean hasShadow;
        // All draw calls use a depth key of `30 + posY` unless a fixed layer (31 or 32) is given.
        if (type == 2 && animState == 8)
            hasShadow = false;
        else {
            switch (type) {
            case 37:
            case 42:
            case 43:
            case 38:
            case 39:
            case 51:
            case 47:
            case 46:
            case 44:
                hasShadow = false;
                break;
            default:
                hasShadow = true;
                break;
            }
        }

        // 绘制阴影
        if (hasShadow)
            GameMain.drawShadow(posX + 8, posY - 4, 16, 8, 0, 30 + posY);
        
        byte slot;
        short imageId;
        // 绘制像素图
        if (LookupTables.spriteClips[type] == null) {
            // Whole images are centred in a 16-pixel cell; for example, a 24-wide image is drawn
            // at `posX - 4`.
            if (type == 40)
                SceneRenderer.queueImage(spriteIndex, posX + (16 - SceneRenderer.getImage(spriteIndex).getWidth()) / 2, posY, 36, (byte) 0, 31);
            else if (type != 20 && type != 8 && type != 21 && type != 13) {
                if (type == 61)
                    SceneRenderer.queueImage(spriteIndex, posX + drawOffsetX - 33, posY + drawOffsetY - 4 + 12, 36, flipped == 0 ? (byte) 0 : 1, 30 + posY);
                else if (type == 46)
                    SceneRenderer.queueImage(spriteIndex, posX + (16 - SceneRenderer.getImage(spriteIndex).getWidth()) / 2, posY, 36, (byte) 0, 32);
                else
                    SceneRenderer.queueImage(spriteIndex, posX + (16 - SceneRenderer.getImage(spriteIndex).getWidth()) / 2, posY, 36, (byte) 0, 30 + posY);
            } else
                SceneRenderer.queueImage(spriteIndex, posX + drawOffsetX, posY + drawOffsetY - 4, 36, flipped == 0 ? (byte) 0 : 1, 30 + posY);
        }
        // 按帧绘制
        else if (LookupTables.spriteFrames[type] == null) {
            // Types with clips but no frame data draw the clip chosen by `frameId`; type 66 uses
            // fixed layer 31.
            if (type == 66)
                SceneRenderer.queueImageFromBytes(spriteIndex, posX + drawOffsetX, posY + drawOffsetY - 4, LookupTables.spriteClips[type][frameId], 36, flipped == 0 ? (byte) 0 : 1, 31);
            else
                SceneRenderer.queueImageFromBytes(spriteIndex, posX + drawOffsetX + 8, posY + drawOffsetY - 4, LookupTables.spriteClips[type][frameId], 36, flipped == 0 ? (byte) 0 : 1, 30 + posY);
        }
        // 绘制精灵图
        else {
            // State 8 also advances the game's falling-leaf effect for this sprite.
            if (animState == 8)
                game.updateFallingLeaves(this);
            else if (animState != 9) {
                if (animState == 8)
                    game.updateFallingLeaves(this);
            }
            if (type == 38) SceneRenderer.queueFrameBytes(spriteIndex, LookupTables.spriteFrames[type], LookupTables.spriteClips[type], posX + drawOffsetX + 8, posY + drawOffsetY, frameId, flipped != 0, 30 + posY);
            else SceneRenderer.queueFrameBytes(spriteIndex, LookupTables.spriteFrames[type], LookupTables.spriteClips[type], posX + drawOffsetX + 8, posY + drawOffsetY - 4, frameId, flipped != 0, 30 + posY);
        }
        
        int drawX = posX;
        int drawY = posY - 40;
        
        byte effectFrameId;
        int frameOffsetX;
        int frameOffsetY;
        // 绘制特效
        int layerPriority = 30 + posY;
        Sprite sprite = this;
        // The effect comes from motion table 33 and is drawn 40 pixels above the sprite. It
        // advances one frame per `draw()` call and fires the callback when its last frame has been
        // shown.
        if (sprite.effectIndex != -1) {
            frameOffsetX = -LookupTables.effectMotions[33][sprite.effectIndex][sprite.effectFrame][3];
            frameOffsetY = -LookupTables.effectMotions[33][sprite.effectIndex][sprite.effectFrame][5];
            effectFrameId = LookupTables.effectMotions[33][sprite.effectIndex][sprite.effectFrame][0];
            imageId = 47;
            slot = 33;
            SceneRenderer.queueFrameBytes(imageId, LookupTables.effectFrames[slot], LookupTables.effectClips[slot], drawX + sprite.size / 2 + frameOffsetX + 2, drawY + frameOffsetY, effectFrameId, false, layerPriority);
            if (++sprite.effectFrame >= LookupTables.effectMotions[33][sprite.effectIndex].length) {
                sprite.effectFrame = 0;
                sprite.effectIndex = -1;
                sprite.runCallback();
            }
        }

        // 绘制注视
        for (int i = 0; i < GameMain.npcs.length; i++) {
            // Each type-46 NPC gets a marker chosen from its state: 0–2 map to themselves and 6–13
            // map to 3–10; any other state keeps the previous marker.
            if (GameMain.npcs[i].type == 46) {
                sprite = this;
                sprite.watchIndex = (byte) i;
                switch (GameMain.npcs[sprite.watchIndex].animState) {
                case 0:
                    sprite.watchState = 0;
                    break;
                case 1:
                    sprite.watchState = 1;
                    break;
                case 2:
                    sprite.watchState = 2;
                    break;
                case 6:
                    sprite.watchState = 3;
                    break;
                case 7:
                    sprite.watchState = 4;
                    break;
                case 8:
                    sprite.watchState = 5;
                    break;
                case 9:
                    sprite.watchState = 6;
                    break;
                case 10:
                    sprite.watchState = 7;
                    break;
                case 11:
                    sprite.watchState = 8;
                    break;
                case 12:
                    sprite.watchState = 9;
                    break;
                case 13:
                    sprite.watchState = 10;
                    break;
                }

                slot = sprite.watchState;
                imageId = 179;
                int x = GameMain.npcs[sprite.watchIndex].posX - 15;
                int y = GameMain.npcs[sprite.watchIndex].posY - 32;
                SceneRenderer.queueFrameBytes(imageId, markerFrames, markerClips, x, y, slot, false, 32);
            }
        }
    }

    public final void setSpeed(int speed) {
        // Indexes of 5 or more are ignored; a negative index throws
        // `ArrayIndexOutOfBoundsException`.
        if (speed < SPEED_TABLE.length)
            baseSpeed = SPEED_TABLE[speed];
    }

    // 处理按键事件
    public final void onKey(int keyCode) {
        // Keys are ignored while a scripted move, pending animation or wait runs, or before the
        // scene script is ready.
        if (isMoving || hasCallback || isWaiting || !SceneLoader.scriptReady)
            return;

        // Each direction accepts either a negative game-key code or the keypad digit character
        // ('2', '8', '4', '6').
        switch (keyCode) {
        case -1:
        case 50:
            requestedState = -2;
            turn(0);
            resetIdle();
            break;
        case -2:
        case 56:
            requestedState = -2;
            turn(2);
            resetIdle();
            break;
        case -3:
        case 52:
            requestedState = -2;
            turn(3);
            resetIdle();
            break;
        case -4:
        case 54:
            requestedState = -2;
            turn(1);
            resetIdle();
            break;
        }
    }

    private void resetIdle() {
        // Cancels a pending stop so that holding a key keeps walking, and restarts the standing
        // frame if the sprite is idle.
        hasInput = false;
        if (animState == -1)
            animFrame = 0;
    }

    public final void requestInput() {
        if (!SceneLoader.scriptReady)
            return;
            
        hasInput = true;
    }

    public final void setRequestedState(int state) {
        requestedState = (byte) state;
    }

    public final void turn(int direction) {
        // Both the movement direction and the facing change, but only at the next tile boundary.
        nextDirection = direction;
        pendingDirection = direction;
    }

    /**
     * Coordinates are in pixels; `update()` steers there and calls the callback on arrival.
     */
    public final void moveTo(int pixelX, int pixelY) {
        targetX = pixelX;
        targetY = pixelY;
        requestedState = -2;
        isMoving = true;
    }

    public final void setWaiting(boolean flag, int timeout) {
        // Reversing makes the sprite walk backwards; for example, direction 1 becomes 3 while
        // `facing` stays 1.
        if (flag)
            nextDirection = (direction + 2) % 4;
        
        blockedTimer = timeout;
        requestedState = -2;
        isWaiting = true;
    }

    public final void setPendingState(int state) {
        // The callback runs after this state's animation completes once, and input is blocked
        // until then.
        hasCallback = true;
        requestedState = (byte) state;
    }

    public final void placeAt(int pixelX, int pixelY, int dir) {
        visible = true;
        posY = pixelY;
        posX = pixelX;
        // Setting all four direction fields together leaves no pending turn, and `updateTile`
        // makes the new spot aligned.
        pendingDirection = nextDirection = facing = direction = dir;
        updateTile();
    }

    public final void hide() {
        visible = false;
    }

    public final void setCallback(ScriptInterpreter callback, String callbackName) {
        this.callbackTarget = callback;
        this.callbackName = callbackName;
    }

    public final void runCallback() {
        // The stored target and name are one-shot: they are cleared after the step, so each move,
        // wait, animation or effect needs its own `setCallback`.
        callbackTarget.step(callbackName);
        callbackTarget = null;
        callbackName = null;
    }

    public final int getTileX() {
        return tileX;
    }

    public final int getTileY() {
        // Adds back the offset removed in `updateTile`, so the result equals `posY` when the
        // sprite is aligned.
        return tileY + 1;
    }
}
