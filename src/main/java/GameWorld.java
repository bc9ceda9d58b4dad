/*
 * Holds the game's shared world state in static fields and runs the field map between battles.
 * That state covers the map sprites, wandering monster spawns that start encounters, the item bag,
 * the three heroes and the frame-scripted effects used in scenes and battles. runPhase builds a
 * scene over several frames: it resets state, loads the queued scene, restores the saved player
 * position, reloads the map and spawns monsters, then starts the music. Each frame, updateAll runs
 * the logic and paint draws. Skill, item, fighter, equipment and sprite tables are read from
 * binary resources with DataInputStream, field by field in a fixed order.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameWorld
{
    /**
     * Canvas copied from GameCanvas.instance at construction; it is used here for drawing panels
     * and for spirit cost and item lookups.
     */
    GameCanvas state;
    public static GameWorld instance;
    BattleScreen view;
    /**
     * Equipment records read by loadEquipment from equip.dat, indexed by their order in the file.
     */
    public static BuffDescriptions[] equips;
    /**
     * Item records from item.dat. itemEffectValue, hasItemEffect and itemEffectText treat index 0
     * as no item.
     */
    public static Item[] items;
    /**
     * Skill records from skill.dat, indexed by the ids stored in Hero.buffIds, as canUseSkill
     * shows.
     */
    static Requirement[] skills;
    static EffectRenderer effects;
    /**
     * Map sprites of the current scene, replaced by loadNpcs and cleared by resetWorld. Entry
     * activeIndex is the one the camera follows and monsters chase; entry 0 is retyped by
     * setLeaderEvent and resetLeader.
     */
    static MapSprite[] npcs;
    public static StageMap viewport;
    static boolean spareFlag;
    static Random random;
    /**
     * Index into npcs of the controlled sprite. runPhase phase 10 resets it to 0 unless sceneId is
     * 5.
     */
    public static byte activeIndex;
    /**
     * Scene number that runPhase phase 20 loads when sceneQueued is set.
     */
    static byte sceneId;
    public static boolean started;
    /**
     * Remaining ticks of the vertical camera jolt run by updateScroll; setSceneTiming sets it.
     */
    public static int scrollTicks = 0;
    public static int gold;
    static byte bagCapacity;
    static final byte MAX_STACK = 99;
    /**
     * Bag rows of three bytes: [0] count, where 0 marks an empty row; [1] nonzero lets
     * mergeBagEntry stack the entry up to 99; [2] item id. The bag is sized to bagCapacity rows.
     */
    public static byte[][] bag;
    /**
     * The three heroes built by createHeroes; partyMembers holds indexes into this array.
     */
    public static Hero[] heroes;
    public static final byte MAX_HEROES = 3;
    public static byte[] eventFlags;
    /**
     * Indexes into heroes of the active party, in display order; newGame starts it as {0}.
     */
    public static byte[] partyMembers;
    /**
     * Enemy lists for the next battle, filled in parallel with one length by buildRandomLists or
     * loadSavedHeroes. rebuildView hands choiceIds to BattleScreen.initBattle.
     */
    public static byte[] choiceIds;
    public static String[] choiceNames;
    public static byte[] choiceValues;
    /**
     * Position in partyMembers, not a hero index, as chosen by selectHeroByRule.
     */
    public static byte selectedHero;
    static int refreshCountdown;
    static boolean loadFlag;
    static boolean showMap;
    public static final byte STATE_0 = 0;
    public static final byte STATE_1 = 1;
    public static final byte STATE_2 = 2;
    public static final byte SIDE_0 = 0;
    public static final byte SIDE_1 = 1;
    /**
     * Position and facing to put back on the controlled sprite at the next runPhase phase 25. A -1
     * in x, y or direction means nothing is pending.
     */
    static short pendingX;
    static short pendingY;
    static short pendingDir;
    static boolean pendingVisible;
    /**
     * One row of nine shorts per monster spawn: [0] x, [1] y, [2] direction 0..3, [3] state (see
     * updateMonsters), [4] patrol step count, [5] walk frame 0..2, [6] chase divisor, [7] kind
     * from the file, [8] cooldown ticks.
     */
    short[][] triggers;
    public static final int DEFAULT_ROWS = 12;
    public static final int TRIGGER_RANGE = 31;
    public static final int SPRITE_FRAMES = 4;
    public static final byte COOLDOWN = 10;
    public static final byte KIND_0 = 0;
    public static final byte KIND_1 = 1;
    public static final byte KIND_2 = 2;
    public static final byte KIND_3 = 3;
    public static final byte KIND_4 = 4;
    public static final byte KIND_5 = 5;
    public static final byte KIND_6 = 6;
    public static final byte KIND_7 = 7;
    public static final byte KIND_8 = 8;
    public static final byte MODE_0 = 0;
    public static final byte MODE_1 = 1;
    public static final byte MODE_2 = 2;
    public static final byte MODE_3 = 3;
    public static final byte MODE_4 = 4;
    public static final byte PHASE_0 = 0;
    public static final byte PHASE_1 = 1;
    public static final byte PHASE_2 = 2;
    public static final byte PHASE_3 = 3;
    /**
     * While set, updateMonsters and paintMonsters both return at once.
     */
    static boolean monstersFrozen;
    /**
     * Set by startBattle, so rebuildView replays the current track for battles that a monster
     * started.
     */
    static boolean encounterBattle;
    static boolean showBackdrop;
    static boolean sceneQueued;
    static boolean wipeActive;
    /**
     * Twice the number of flashes left in a shake; tickShake draws only on odd values.
     */
    static byte shakeTicks;
    static int shakeAmount;
    public static int cameraX;
    public static int cameraY;
    /**
     * While set, updateCamera no longer copies the player position into cameraX/cameraY, and the
     * last values set there are used.
     */
    static boolean cameraFree;
    /**
     * Index into the slide table of drawSpeech; newGame and runPhase reset it to 0.
     */
    byte speechFrame;
    boolean speaking;
    byte[][] iconSrc;
    /**
     * Step counter for runPhase. It starts at 0 and nothing in this class sets it back.
     */
    int phase;
    static byte DEFAULT_SCENE;
    static boolean battleAuto;
    /**
     * Queued enemy entries for loadSavedHeroes: byte pairs {id, value} and their names. Both
     * vectors are consumed and emptied together.
     */
    private static Vector pendingSaveBytes;
    private static Vector pendingSaveStrings;
    /**
     * Running totals that computeBonus adds to and only resetStatTotals clears, so they grow
     * across calls.
     */
    static int hpDelta;
    static int mpDelta;
    static int powerDelta;
    static int levelDelta;
    static boolean inBattle;
    public static final byte TYPE_1 = 1;
    public static final byte TYPE_2 = 2;
    public static final byte TYPE_3 = 3;
    public static final byte TYPE_4 = 4;
    public static final byte TYPE_5 = 5;
    public static final byte TYPE_6 = 6;
    public static final byte TYPE_7 = 7;
    public static final byte TYPE_8 = 8;
    public static final byte TYPE_9 = 9;
    public static final byte TYPE_10 = 10;
    public static final byte TYPE_11 = 11;
    public static final byte TYPE_12 = 12;
    public static final byte TYPE_13 = 13;
    public static final byte TYPE_14 = 14;
    public static final byte TYPE_15 = 15;
    public static final byte TYPE_16 = 16;
    public static final byte TYPE_17 = 17;
    public static final byte TYPE_18 = 18;
    public static final byte TYPE_22 = 22;
    public static final byte TYPE_23 = 23;
    public static final byte TYPE_25 = 25;
    public static final byte TYPE_26 = 26;
    public static final byte TYPE_35 = 35;
    public static final byte TYPE_38 = 38;
    public static final byte TYPE_39 = 39;
    public static final byte TYPE_40 = 40;
    public static final byte TYPE_41 = 41;
    /**
     * Length in frames of the current scripted scene and the frame it has reached. Both drop to 0
     * when a scene ends.
     */
    byte frameTotal;
    byte frame;
    /**
     * Position captured at frame 1 of some scenes, so a later effect stays where the target stood
     * at that frame.
     */
    short anchorX;
    short anchorY;
    /**
     * Ten falling particles for initSnow and drawSnow, each {x, y, animation frame 0..7}.
     */
    short[][] particles;
    /**
     * Forty streak particles for scatterSprites and moveSprites, each {x, y, clip index into
     * snowFrames}.
     */
    short[][] snowflakes;
    byte[][] snowFrames;
    /**
     * Moves queued by addWaypoint as {x0, y0, x1, y1, side, step}; drawWaypoints removes each one
     * after eight steps.
     */
    public static Vector pendingLines;
    static byte[][] offsetTable;
    byte[][] cropTable;
    /**
     * Twenty-five particles around a type 2 sprite, each {x, y, clip index into sparkFrames, rise
     * speed}. All such sprites share this one array.
     */
    short[][] sparks;
    byte[][] sparkFrames;
    byte[][] starFrames;
    /**
     * Ten drifting points {x, y}; starSpeed holds each point's speed, 1..3.
     */
    public static short[][] stars;
    public static byte[] starSpeed;
    public static final int LEVEL_CAP = 10;
    public static int bonusCounter = 0;
    int screenHeight;
    int scratch;
    /**
     * X coordinate for each row of the jagged line that drawWave draws; it is rebuilt on every
     * call.
     */
    private int[] waveXs;
    /**
     * Position {x, y} of the sprite that updateFlyer moves across the screen; null when none is
     * active.
     */
    public static short[] flyerPos;
    public static boolean flyerRight;
    static boolean flyerActive;
    static final byte PAUSE_TICKS = 30;
    static final byte SCENE_INTRO = 5;
    static final byte SCENE_CHECK = 5;
    /**
     * Random orderings of 0, 1 and 2, built by buildShuffleA and buildShuffleB.
     */
    static int[] shuffleOrderA;
    static int[] slotXs;
    static int[] shuffleOrderB;
    
    /**
     * Builds the world object. instance is set before StageMap, BattleScreen and EffectRenderer
     * are created, and each of them is handed this. GameCanvas.instance is copied into state here,
     * so the canvas must exist first. The map view gets a fixed size of 240 by 320.
     */
    public GameWorld() {
        super();
        this.iconSrc = new byte[][] { { 0, 0, 22, 33 }, { 22, 0, 22, 33 }, { 44, 0, 22, 33 } };
        this.phase = 0;
        this.snowflakes = new short[40][3];
        this.snowFrames = new byte[][] { { 0, 0, 19, 19 }, { 19, 0, 13, 13 }, { 19, 13, 5, 5 } };
        this.cropTable = new byte[][] { { 0, 0, 27, 76 }, { 27, 0, 27, 75 }, { 54, 0, 27, 79 }, { 81, 0, 34, 53 } };
        this.sparkFrames = new byte[][] { { 0, 0, 5, 7 }, { 0, 16, 7, 11 }, { 7, 18, 5, 9 }, { 0, 8, 5, 7 } };
        this.starFrames = new byte[][] { { 0, 2, 1, 1 }, { 1, 1, 2, 2 }, { 3, 0, 3, 3 } };
        this.screenHeight = 320;
        this.scratch = 0;
        GameWorld.instance = this;
        this.state = GameCanvas.instance;
        GameWorld.viewport = new StageMap(this, 240, 320);
        this.view = new BattleScreen(this);
        GameWorld.effects = new EffectRenderer(this);
    }
    
    public static void clearBytes() {
    }
    
    /**
     * Turns the fade off, switches to screen 13 and marks the game started. Unlike startScene it
     * does not set sceneQueued.
     */
    public static void startGame() {
        GameCanvas.setFadeState(false);
        GameCanvas.setScreen((byte)13);
        GameWorld.started = true;
    }
    
    /**
     * Both methods forward to the controlled sprite: actOnNpc marks an action pending and
     * speakToNpc passes on the key code.
     */
    public void actOnNpc(final int key) {
        GameWorld.npcs[GameWorld.activeIndex].setPending();
    }
    
    public void speakToNpc(final int key) {
        GameWorld.npcs[GameWorld.activeIndex].handleKey(key);
    }
    
    /**
     * Returns the index of a sprite on tile (x, y), or -1. The answer is -1 when there is at most
     * one sprite or the scene is not ready. The controlled sprite and sprites of types 16, 27 and
     * 47 are never returned.
     */
    public int findNpcAt(final int x, final int y) {
        if (GameWorld.npcs.length <= 1 || !SceneLoader.ready) {
            return -1;
        }
        for (int i = 0; i < GameWorld.npcs.length; ++i) {
            if (i != GameWorld.activeIndex && GameWorld.npcs[i].type != 16 && GameWorld.npcs[i].type != 27 && GameWorld.npcs[i].type != 47) {
                switch (GameWorld.npcs[i].type) {
                    case 34: {
                        // Type 34 covers a 2x2 block: x must be tileX or tileX - 16 and y must be
                        // tileY or tileY - 16, and hidden sprites still match. Example: with tileX
                        // 64 and tileY 48, (48, 32) matches but (32, 48) does not.
                        if ((x != GameWorld.npcs[i].tileX && x != GameWorld.npcs[i].tileX - 16) || (y != GameWorld.npcs[i].tileY && y != GameWorld.npcs[i].tileY - 16)) {
                            continue;
                        }
                        return i;
                    }
                    default: {
                        // Every other type needs an exact tile match and must be visible.
                        if (!GameWorld.npcs[i].visible || x != GameWorld.npcs[i].tileX || y != GameWorld.npcs[i].tileY) {
                            continue;
                        }
                        return i;
                    }
                }
            }
        }
        return -1;
    }
    
    /**
     * Copies the pending position and facing into the controlled sprite, with all four direction
     * fields given the same value. syncTile runs after posX and posY are written, so it sees the
     * new position.
     */
    public void applyPendingPosition() {
        // A -1 in any of the three values means nothing is pending; newGame and the static block
        // set all three to -1.
        if (GameWorld.pendingX == -1 || GameWorld.pendingY == -1 || GameWorld.pendingDir == -1) {
            return;
        }
        GameWorld.npcs[GameWorld.activeIndex].posX = GameWorld.pendingX;
        GameWorld.npcs[GameWorld.activeIndex].posY = GameWorld.pendingY;
        final MapSprite sprite = GameWorld.npcs[GameWorld.activeIndex];
        final MapSprite sprite2 = GameWorld.npcs[GameWorld.activeIndex];
        final MapSprite sprite3 = GameWorld.npcs[GameWorld.activeIndex];
        final MapSprite sprite4 = GameWorld.npcs[GameWorld.activeIndex];
        final short pendingDir = GameWorld.pendingDir;
        sprite4.nextDirection = pendingDir;
        sprite3.direction = pendingDir;
        sprite2.facing = pendingDir;
        sprite.targetDir = pendingDir;
        GameWorld.npcs[GameWorld.activeIndex].visible = GameWorld.pendingVisible;
        GameWorld.npcs[GameWorld.activeIndex].syncTile();
    }
    
    /**
     * Stores a position for the next scene build. Values are cast to short, and a -1 in x, y or
     * dir cancels the restore.
     */
    public static void setPendingPosition(final int x, final int y, final int dir, final boolean visible) {
        GameWorld.pendingX = (short)x;
        GameWorld.pendingY = (short)y;
        GameWorld.pendingDir = (short)dir;
        GameWorld.pendingVisible = visible;
    }
    
    /**
     * Replaces the sprite list with the vector's contents; every element must be a MapSprite or
     * copyInto throws. An empty vector leaves npcs null, which updateNpcs and paintNpcs check for.
     */
    public static void loadNpcs(final Vector list) {
        GameWorld.npcs = null;
        if (list.size() == 0) {
            System.out.println("Load npc Data Fail");
            return;
        }
        GameWorld.npcs = new MapSprite[list.size()];
        list.copyInto(GameWorld.npcs);
    }
    
    public void updateNpcs() {
        if (GameWorld.npcs == null) {
            return;
        }
        // Every sprite updates each frame, the controlled one included.
        for (int i = 0; i < GameWorld.npcs.length; ++i) {
            GameWorld.npcs[i].updateBehavior();
        }
    }
    
    public void paintNpcs(final Graphics graphics) {
        if (GameWorld.npcs == null) {
            return;
        }
        for (int i = 0; i < GameWorld.npcs.length; ++i) {
            GameWorld.npcs[i].draw();
        }
    }
    
    /**
     * Rebuilds triggers from /data/b<stageId>.bin, whose rows are {kind, x, y, direction code}. A
     * missing file leaves triggers null, and monsters are then neither updated nor drawn on this
     * stage.
     */
    public void loadMonsterSpawns() {
        this.triggers = null;
        final short[][] grid = this.loadShortGrid("/data/b" + GameWorld.viewport.stageId + ".bin");
        if (grid == null) {
            return;
        }
        this.triggers = new short[grid.length][9];
        for (int i = 0; i < this.triggers.length; ++i) {
            this.triggers[i][0] = grid[i][1];
            this.triggers[i][1] = grid[i][2];
            this.triggers[i][7] = grid[i][0];
            // Direction code -1 makes a stationary spawn in state 0, which only reacts when the
            // player comes near.
            if (grid[i][3] == -1) {
                this.triggers[i][2] = 0;
                this.triggers[i][3] = 0;
            }
            else {
                this.triggers[i][2] = grid[i][3];
                // File codes are remapped to the directions used by updateMonsters: 0 becomes 3, 1
                // becomes 0, 3 becomes 1 and 2 stays 2. After the remap, 0 moves +x, 1 moves -x, 2
                // moves +y and 3 moves -y.
                switch (this.triggers[i][2]) {
                    case 0: {
                        this.triggers[i][2] = 3;
                        break;
                    }
                    case 1: {
                        this.triggers[i][2] = 0;
                        break;
                    }
                    case 3: {
                        this.triggers[i][2] = 1;
                        break;
                    }
                }
                this.triggers[i][3] = 1;
                // A random start step of 0..12 staggers the patrols. For the two positive
                // directions the start point also moves forward 4 px per step, the distance one
                // patrol tick covers. Example: step 5 moving +x starts 20 px right of the file
                // position.
                this.triggers[i][4] = (short)randomInt(12);
                switch (this.triggers[i][2]) {
                    case 0: {
                        this.triggers[i][0] += this.triggers[i][4] * 4;
                        break;
                    }
                    case 2: {
                        this.triggers[i][1] += this.triggers[i][4] * 4;
                        break;
                    }
                }
            }
            // Random starting walk frame, 0..2.
            this.triggers[i][5] = (short)randomInt(2);
        }
    }
    
    public static short[] stepTowards(final int curX, final int curY, final int targetX, final int targetY, int stepCount) {
        final short[] array = { (short)((targetX - curX) / stepCount), (short)((targetY - curY) / stepCount) };
        if (array[0] != 0 || array[1] != 0) {
            return array;
        }
        array[0] = 1;
        array[1] = 1;
        return array;
    }
    
    // Spawn row state (column 3): 0 idle, 1 patrolling, 2 chasing, 3 caught, 4 respawn cooldown.
    public void updateMonsters() {
        if (this.triggers == null) {
            return;
        }
        // Monsters pause while the scene is loading, while monstersFrozen is set and while
        // EventScript.posPending is set.
        if (!SceneLoader.ready || GameWorld.monstersFrozen || EventScript.posPending) {
            return;
        }
        // Reference point for all distance checks: the player's pixel position moved 8 px right
        // and 8 px up.
        final int n = GameWorld.npcs[GameWorld.activeIndex].posX + 8;
        final int n2 = GameWorld.npcs[GameWorld.activeIndex].posY - 8;
        for (int i = 0; i < this.triggers.length; ++i) {
            // Cooldown: the monster is hidden, because paintMonsters skips state 4, and counts to
            // 300 ticks. It adds an effect at ticks 288 and 293, then returns in state 1, so a
            // stationary spawn patrols after its first respawn.
            if (this.triggers[i][3] == 4) {
                if (this.triggers[i][8] == 288) {
                    EffectRenderer.addEffect(this.triggers[i][0], this.triggers[i][1], 37, 0, this.triggers[i][1] + 30);
                }
                if (this.triggers[i][8] == 293) {
                    EffectRenderer.addEffect(this.triggers[i][0], this.triggers[i][1], 37, 0, this.triggers[i][1] + 30);
                }
                if (++this.triggers[i][8] >= 300) {
                    this.triggers[i][3] = 1;
                    this.triggers[i][8] = 0;
                }
            }
            else {
                switch (this.triggers[i][3]) {
                    case 0: {
                        // Detection uses a square: the distance on each axis must be under 31 px.
                        // The chase divisor starts at 10.
                        if (Math.abs(this.triggers[i][0] - n) < 31 && Math.abs(this.triggers[i][1] - n2) < 31) {
                            this.triggers[i][3] = 2;
                            this.triggers[i][6] = 10;
                        }
                        break;
                    }
                    case 1: {
                        // Patrol moves 4 px per tick in the current direction.
                        int n4 = 0;
                        int n5 = 0;
                        if (this.triggers[i][2] == 0) {
                            n4 = 1;
                        }
                        else if (this.triggers[i][2] == 1) {
                            n4 = -1;
                        }
                        if (this.triggers[i][2] == 2) {
                            n5 = 1;
                        }
                        else if (this.triggers[i][2] == 3) {
                            n5 = -1;
                        }
                        this.triggers[i][0] += 4 * n4;
                        this.triggers[i][1] += 4 * n5;
                        // After 13 ticks the counter resets and XOR 1 reverses the direction,
                        // swapping 0 with 1 and 2 with 3.
                        if (++this.triggers[i][4] > 12) {
                            this.triggers[i][4] = 0;
                            this.triggers[i][2] ^= 1;
                        }
                        // Patrolling monsters start a chase only outside battle; idle monsters do
                        // not check inBattle.
                        if (Math.abs(this.triggers[i][0] - n) < 31 && Math.abs(this.triggers[i][1] - n2) < 31 && !GameWorld.inBattle) {
                            this.triggers[i][3] = 2;
                            this.triggers[i][6] = 10;
                        }
                        break;
                    }
                    case 2: {
                        if (Math.abs(this.triggers[i][0] - n) < 31 && Math.abs(this.triggers[i][1] - n2) < 31) {
                            // The divisor drops by one per tick down to 1, so the steps grow. With
                            // a 30 px gap the first step is 3 px; at divisor 1 the monster covers
                            // the whole gap in one step.
                            final short[] stepTowards = stepTowards(this.triggers[i][0], this.triggers[i][1], n, n2, this.triggers[i][6]);
                            if (this.triggers[i][6] > 1) {
                                --this.triggers[i][6];
                            }
                            this.triggers[i][0] += stepTowards[0];
                            this.triggers[i][1] += stepTowards[1];
                            // Contact needs a gap under 5 px on both axes, screen 7 active, posX
                            // equal to tileX and posY equal to tileY + 1 on the controlled sprite.
                            if (Math.abs(this.triggers[i][0] - n) < 5 && Math.abs(this.triggers[i][1] - n2) < 5 && GameCanvas.curScreen == 7 && GameWorld.npcs[GameWorld.activeIndex].posX == GameWorld.npcs[GameWorld.activeIndex].tileX && GameWorld.npcs[GameWorld.activeIndex].posY == GameWorld.npcs[GameWorld.activeIndex].tileY + 1) {
                                this.triggers[i][3] = 3;
                                if (!GameWorld.inBattle) {
                                    // Kind 1 spawns start the battle with battleAuto set.
                                    this.startBattle(this.triggers[i][7] == 1);
                                }
                            }
                            break;
                        }
                        // Leaving range during a chase drops the monster to idle (state 0), even
                        // if it was patrolling before. It then stays in place until the player
                        // comes within range again.
                        this.triggers[i][3] = 0;
                        break;
                    }
                    case 3: {
                        // A caught monster stays one more tick in state 3, then enters the
                        // 300-tick cooldown.
                        this.triggers[i][3] = 4;
                        break;
                    }
                }
                // The walk frame cycles 0, 1, 2 for every monster not in cooldown.
                if (++this.triggers[i][5] >= 3) {
                    this.triggers[i][5] = 0;
                }
            }
        }
    }
    
    /**
     * Draws each monster not in cooldown as a filled ellipse plus one walk frame. Kind 1 uses
     * image 5 with 20 px frames and a 16x8 ellipse; other kinds use image 4 with 16 px frames and
     * a 14x6 ellipse. Both pass y + 30 as the last argument.
     */
    public void paintMonsters() {
        if (!SceneLoader.ready || this.triggers == null || GameWorld.monstersFrozen) {
            return;
        }
        for (int i = 0; i < this.triggers.length; ++i) {
            if (this.triggers[i][3] != 4) {
                if (this.triggers[i][7] == 1) {
                    this.drawBox(this.triggers[i][0], this.triggers[i][1], 16, 8, 0, 30);
                    Painter.drawImage(5, this.triggers[i][0] - 10, this.triggers[i][1] - 4, 20 * this.triggers[i][5], 0, 20, 41, 36, (byte)0, this.triggers[i][1] + 30);
                }
                else {
                    this.drawBox(this.triggers[i][0], this.triggers[i][1], 14, 6, 0, 30);
                    Painter.drawImage(4, this.triggers[i][0] - 8, this.triggers[i][1] - 4, 16 * this.triggers[i][5], 0, 16, 27, 36, (byte)0, this.triggers[i][1] + 30);
                }
            }
        }
    }
    
    /**
     * Starts a random encounter. It picks enemies, calls setNextState(-1) on the controlled
     * sprite, resets the battle flags, switches to screen 19 and plays track 4. b is kept in
     * battleAuto, and encounterBattle makes rebuildView replay the music.
     */
    public void startBattle(final boolean b) {
        this.buildRandomLists();
        GameWorld.npcs[GameWorld.activeIndex].setNextState(-1);
        BattleScreen.canEscape = true;
        BattleScreen.hideEnemyInfo = false;
        BattleScreen.lastCommand = -1;
        BattleScreen.paused = false;
        GameCanvas.setScreen((byte)19);
        ImageCache.playTrack(4, -1);
        GameWorld.encounterBattle = true;
        GameWorld.battleAuto = b;
    }
    
    /**
     * Fills the three enemy arrays to the length pickCount returns. Each slot takes an id and a
     * name from the same random stage index, plus the stage's enemy level.
     */
    void buildRandomLists() {
        GameWorld.choiceIds = null;
        GameWorld.choiceNames = null;
        GameWorld.choiceValues = null;
        GameWorld.choiceIds = new byte[this.pickCount()];
        GameWorld.choiceNames = new String[GameWorld.choiceIds.length];
        GameWorld.choiceValues = new byte[GameWorld.choiceIds.length];
        for (int i = 0; i < GameWorld.choiceIds.length; ++i) {
            // randomInt(length - 1) covers every index. enemyIds and enemyNames are indexed
            // together, so they must have the same length. An empty enemyIds causes a division by
            // zero.
            final int randomInt = randomInt(GameWorld.viewport.enemyIds.length - 1);
            GameWorld.choiceIds[i] = GameWorld.viewport.enemyIds[randomInt];
            GameWorld.choiceNames[i] = GameWorld.viewport.enemyNames[randomInt];
            GameWorld.choiceValues[i] = (byte)GameWorld.viewport.enemyLevel;
        }
    }
    
    /**
     * A party of one meets 1 or 2 enemies and any larger party meets 2 or 3, since randomRange
     * includes both bounds.
     */
    int pickCount() {
        switch (GameWorld.partyMembers.length) {
            case 1: {
                return randomRange(1, 2);
            }
            default: {
                return randomRange(2, 3);
            }
        }
    }
    
    /**
     * Draws each frame in this order: sprites; the map with an optional backdrop flash, or a flash
     * alone when the map is hidden; the HUD; monsters; the wipe. updateScroll runs after all of
     * these drawing calls.
     */
    public void paint(final Graphics graphics) {
        this.paintNpcs(graphics);
        if (GameWorld.showMap) {
            GameWorld.viewport.paint(graphics);
            if (GameWorld.showBackdrop) {
                this.drawFlashRect(0, 1900);
            }
        }
        else {
            this.drawFlashRect(0, 10);
        }
        this.paintHud(graphics, StageMap.cameraX, StageMap.cameraY);
        this.paintMonsters();
        if (GameWorld.wipeActive) {
            GameCanvas.drawWipeTransition();
        }
        this.updateScroll();
    }
    
    /**
     * Returns 1 when some single row holds item n with a count of at least n2, else 0. Counts in
     * separate rows are not added up: rows of 60 and 50 for the same id give 0 when n2 is 100.
     */
    public static int hasBagItem(final int n, final int n2) {
        for (int i = 0; i < GameWorld.bag.length; ++i) {
            if (GameWorld.bag[i][0] >= n2 && GameWorld.bag[i][2] == n) {
                return 1;
            }
        }
        return 0;
    }
    
    /**
     * Adds one unit with flag 0, which is not stacked; addBagRow gives it a row of its own.
     */
    public static void addBagItem(final int n) {
        mergeBagEntry(new byte[] { 1, 0, (byte)n }, GameWorld.bag);
    }
    
    /**
     * Adds n2 stackable units of item n and shows a message built from the item's name and the
     * count.
     */
    public static void grantItem(final int n, final int n2) {
        final int n3 = n;
        mergeBagEntry(new byte[] { (byte)n2, 1, (byte)n3 }, GameWorld.bag);
        GameCanvas.showMessagesThenBack(new String[] { "\u5f97\u5230" + GameWorld.items[n3].name + "X" + n2 });
    }
    
    /**
     * Appends buff n only when it is absent, so the ids in buffIds stay unique.
     */
    public static void addBuff(final Hero hero, final int n) {
        if (!hasBuff(hero, n)) {
            hero.buffIds = appendByte(hero.buffIds, (byte)n);
        }
    }
    
    public static void removeBuff(final Hero hero, final int n) {
        if (hasBuff(hero, n)) {
            hero.buffIds = null;
        }
    }
    
    /**
     * Scans buffIds in order; a null array means the hero has no buffs.
     */
    public static boolean hasBuff(final Hero hero, final int n) {
        if (hero.buffIds == null) {
            return false;
        }
        for (int i = 0; i < hero.buffIds.length; ++i) {
            if (hero.buffIds[i] == n) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Adds n to gold, so negative amounts subtract. n of 0 or more shows the gain message; a
     * negative n shows the loss message with the positive amount.
     */
    public static void addMoney(final int n) {
        GameWorld.gold += n;
        if (n >= 0) {
            GameCanvas.showMessagesThenBack(new String[] { "\u5f97\u5230\u91d1\u94b1" + n + "\u4e24" });
        }
        if (n < 0) {
            GameCanvas.showMessagesThenBack(new String[] { "\u5931\u53bb\u91d1\u94b1" + -n + "\u4e24" });
        }
    }
    
    /**
     * Queues scene n for the next runPhase cycle: phase 20 loads it because sceneQueued is set,
     * and phase 35 clears the flag. Clearing EventScript.posPending removes one of the conditions
     * that stop updateMonsters.
     */
    public static void startScene(final int n) {
        GameCanvas.setFadeState(false);
        GameCanvas.setScreen((byte)13);
        GameWorld.sceneQueued = true;
        GameWorld.sceneId = (byte)n;
        EventScript.posPending = false;
    }
    
    /**
     * Counts the shake down by one per call and draws a full-screen flash with shakeAmount on odd
     * counts only. Example: startShake(3, a) sets 6, which gives flashes at 5, 3 and 1.
     */
    public void tickShake() {
        if (GameWorld.shakeTicks != 0) {
            --GameWorld.shakeTicks;
            if (GameWorld.shakeTicks % 2 != 0) {
                Painter.drawFlash((byte)1, StageMap.cameraX, StageMap.cameraY, StageMap.screenWidth, StageMap.screenHeight, true, 20, GameWorld.shakeAmount, 9999);
            }
        }
    }
    
    /**
     * The count is doubled and cast to byte, so n must be 63 or less to avoid wrapping.
     */
    static void startShake(final int n, final int shakeAmount) {
        GameWorld.shakeTicks = (byte)(n * 2);
        GameWorld.shakeAmount = shakeAmount;
    }
    
    /**
     * Runs the frame's logic in this order: scene events, monsters, sprites and camera inside
     * updateCamera, then the battle companion effect.
     */
    public void updateAll() {
        SceneLoader.updateEvents();
        this.updateMonsters();
        this.updateCamera();
        drawCompanion();
    }
    
    /**
     * Opens screen 100 when the first hero has experience, screen 7 is current, no save time is
     * recorded and flag 150 is clear. Flag 150 is set before the switch, so this happens at most
     * once per game.
     */
    public void checkQuest() {
        if (GameWorld.heroes[0].exp > 0 && GameCanvas.curScreen == 7) {
            if (GameCanvas.lastSaveTime == 0 && SceneLoader.flags[150] == 0) {
                SceneLoader.flags[150] = 1;
                GameCanvas.setScreen((byte)100);
            }
        }
    }
    
    /**
     * The camera target is the controlled sprite's travel position moved half a tile right and up.
     * followCamera runs even while cameraFree is set, so a camera position set by other code is
     * still applied.
     */
    public void updateCamera() {
        this.updateNpcs();
        this.checkQuest();
        if (!GameWorld.cameraFree) {
            GameWorld.cameraX = GameWorld.npcs[GameWorld.activeIndex].travelX + StageMap.tileWidth / 2;
            GameWorld.cameraY = GameWorld.npcs[GameWorld.activeIndex].travelY - StageMap.tileWidth / 2;
        }
        GameWorld.viewport.followCamera(GameWorld.cameraX, GameWorld.cameraY);
    }
    
    /**
     * helpOpen is written after setScreen, so the caller's value is the one that remains.
     */
    static void openDialog(final String footerText, final String[] helpTexts, final boolean helpOpen) {
        GameCanvas.footerText = footerText;
        GameCanvas.helpTexts = helpTexts;
        GameCanvas.helpIndex = 0;
        GameCanvas.setScreen((byte)24);
        GameCanvas.helpOpen = helpOpen;
    }
    
    /**
     * Writes curScreen 39 directly instead of calling setScreen, restarts the selection at 0 and
     * stores the message.
     */
    public static void openTextScene(final String message) {
        GameCanvas.selectedIndex = 0;
        GameCanvas.curScreen = 39;
        GameCanvas.message = message;
    }
    
    /**
     * Applies one step of the jolt. The counter drops first and scrollDelta reads the new value,
     * so scrollTicks 4 moves the camera -2, +2, -2 and then 0, a net -2. The result is clamped to
     * at least -2 and at most the map height minus the screen height. The upper clamp runs last,
     * so it wins when the map is shorter than the screen.
     */
    public void updateScroll() {
        if (GameWorld.scrollTicks == 0) {
            return;
        }
        if (GameWorld.scrollTicks > 0) {
            --GameWorld.scrollTicks;
        }
        StageMap.cameraY += scrollDelta();
        StageMap.cameraY = (short)Math.max(StageMap.cameraY, -2);
        final int cameraY = StageMap.cameraY;
        final int n = StageMap.mapSize[1];
        StageMap.cameraY = (short)Math.min(cameraY, n * StageMap.tileHeight - StageMap.screenHeight);
    }
    
    /**
     * Odd counts give -2, even positive counts give +2, and zero or negative counts give 0.
     */
    public static int scrollDelta() {
        if (GameWorld.scrollTicks > 0) {
            if (GameWorld.scrollTicks % 2 == 0) {
                return 2;
            }
            return -2;
        }
        else {
            return 0;
        }
    }
    
    /**
     * Gives a value from 0 to n inclusive; randomInt(2) returns 0, 1 or 2. n + 1 must not be 0.
     */
    public static int randomInt(final int n) {
        return Math.abs(GameWorld.random.nextInt()) % (n + 1);
    }
    
    /**
     * Gives a value in the inclusive range with the bounds in either order: randomRange(2, 3) and
     * randomRange(3, 2) both return 2 or 3. Equal bounds return that value without drawing a
     * random number.
     */
    public static int randomRange(final int n, int n2) {
        if (n == n2) {
            return n;
        }
        int n3;
        if (n > n2) {
            n3 = n;
        }
        else {
            n3 = n2;
            n2 = n;
        }
        return Math.abs(GameWorld.random.nextInt()) % (n3 - n2 + 1) + n2;
    }
    
    /**
     * Draws the stage-name banner at (n, n2), shifted vertically by a table that starts at -30,
     * eases to 0, holds there, then returns to -30. Each call uses one table entry. When the table
     * runs out the index resets and speaking turns false. The panel is 20 px per character plus 16
     * wide.
     */
    void drawSpeech(final int n, final int n2) {
        final byte[] array = { -30, -24, -20, -16, -12, -8, -4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -4, -8, -12, -16, -20, -24, -30 };
        final byte b = (byte)GameWorld.viewport.stageName.length();
        this.state.drawPanel(n + 2, n2 + 2 + array[this.speechFrame], b * 20 + 16, 24, 15062383, 4000, false);
        Painter.drawText((byte)4, GameWorld.viewport.stageName, n + 2 + (b * 20 + 16) / 2, n2 + 4 + 10 + array[this.speechFrame], 33, 0, 4000);
        if (++this.speechFrame >= array.length) {
            this.speechFrame = 0;
            this.speaking = false;
        }
    }
    
    /**
     * Fills RecipeTable.tasks with the second space-separated token of each line of /task.txt.
     * Every line needs at least two tokens, or the index 1 lookup throws.
     */
    public void loadTasks() {
        final String[] splitTrimmed = EventScript.splitTrimmed(SceneLoader.readResourceText("/task.txt"), "\n");
        RecipeTable.tasks = new String[splitTrimmed.length];
        for (int i = 0; i < RecipeTable.tasks.length; ++i) {
            RecipeTable.tasks[i] = EventScript.splitTrimmed(splitTrimmed[i], " ")[1];
        }
    }
    
    /**
     * n and n2 are the camera origin. On screen 7 with a ready scene it draws the bottom-left
     * icon, the bottom-right icon only while PayPointSender.smsCounts[0] is 0, and the party
     * icons.
     */
    final void paintHud(final Graphics graphics, final int n, final int n2) {
        if (this.speaking) {
            this.drawSpeech(n, n2);
        }
        if (GameCanvas.curScreen == 7 && SceneLoader.ready) {
            Painter.drawImage(275, n + 2, n2 + StageMap.screenHeight - 2, 0, 0, 29, 15, 36, (byte)0, 9999);
            if (PayPointSender.smsCounts[0] == 0) {
                Painter.drawImage(275, n + StageMap.screenWidth - 31, n2 + StageMap.screenHeight - 2, 29, 0, 29, 15, 36, (byte)0, 9999);
            }
            this.paintSkillIcons(n, n2);
        }
    }
    
    /**
     * For each party member whose exp has reached expToNext, draws the job icon (25 px per job in
     * the strip) 26 px apart from the right edge leftward. A three-frame animated marker is drawn
     * over each icon.
     */
    private void paintSkillIcons(final int n, final int n2) {
        for (int i = 0; i < GameWorld.partyMembers.length; ++i) {
            if (this.isHeroReady(GameWorld.heroes[GameWorld.partyMembers[i]])) {
                Painter.drawImage(99, n + StageMap.screenWidth - 28 - i * 26, n2 + 5, GameWorld.heroes[GameWorld.partyMembers[i]].job * 25, 0, 25, 19, 20, (byte)0, 9999);
                Painter.drawFrame(98, n + StageMap.screenWidth - 26 - i * 26, n2 - 5, this.iconSrc[GameCanvas.animTick2 % 3], 20, (byte)0, 9998);
            }
        }
    }
    
    /**
     * True when extraTabs is above 1 and the hero's exp covers the expNeeded of any skill in
     * buffIds. Skills whose expNeeded is 0 are ignored.
     */
    public boolean canUseSkill(final Hero hero) {
        if (GameCanvas.extraTabs <= 1 || hero.buffIds == null) {
            return false;
        }
        for (int i = 0; i < hero.buffIds.length; ++i) {
            if (GameWorld.skills[hero.buffIds[i]].expNeeded != 0) {
                if (hero.exp >= GameWorld.skills[hero.buffIds[i]].expNeeded) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * True when extraTabs is above 0 and some learned row has a value at [1] whose spirit cost the
     * hero's exp covers and for which findItemIndex finds an item.
     */
    public boolean canLearnSkill(final Hero hero) {
        if (GameCanvas.extraTabs <= 0) {
            return false;
        }
        for (int i = 0; i < hero.learned.length; ++i) {
            if (hero.exp >= this.state.getSpiritCost(hero.learned[i][1]) && this.state.findItemIndex(hero.learned[i][1]) != -1) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * True once exp has reached expToNext; paintSkillIcons and rule 0 of selectHeroByRule use
     * this.
     */
    public boolean isHeroReady(final Hero hero) {
        return hero.exp >= hero.expToNext;
    }
    
    /**
     * Drops the scene data: sprites, painter layers and sprites, the enemy list, battle data, the
     * stage, scenes and queued effects.
     */
    void resetWorld() {
        GameWorld.npcs = null;
        Painter.resetLayers(new int[0]);
        Painter.resetSprites(new int[0]);
        GameWorld.choiceIds = null;
        this.view.releaseBattle();
        GameWorld.viewport.resetStage();
        SceneLoader.clearScenes();
        EffectRenderer.effects.removeAllElements();
    }
    
    /**
     * Builds a scene one step per call and returns true only when finished. Phases 1, 10, 15, 20,
     * 25, 30, 35 and 40 do work, and every other value only advances, which spreads the work over
     * frames. Phase 40 never advances: it returns false until SceneLoader.isInitDone, then true.
     */
    public boolean runPhase() {
        switch (this.phase) {
            case 1: {
                EventScript.pendingIndex = -1;
                this.resetWorld();
                System.gc();
                break;
            }
            case 10: {
                // Scene 5 keeps the current controlled index; every other scene starts from sprite
                // 0.
                if (GameWorld.sceneId != 5) {
                    GameWorld.activeIndex = 0;
                }
                this.speechFrame = 0;
                GameWorld.started = false;
                StageMap.setCamera(0, 0);
                GameWorld.selectedHero = 0;
                GameWorld.cameraFree = false;
                BattleScreen.hideEnemyInfo = false;
                StageMap.scrollSpeed = 16;
                BattleScreen.canEscape = true;
                GameCanvas.animTick2 = 0;
                this.speaking = false;
                GameWorld.loadFlag = false;
                GameWorld.monstersFrozen = false;
                BattleScreen.paused = false;
                StageMap.locked = false;
                GameWorld.showMap = true;
                System.gc();
                break;
            }
            case 15: {
                System.gc();
                break;
            }
            case 20: {
                // A scene is loaded only when one is queued; startGame does not set sceneQueued.
                if (GameWorld.sceneQueued) {
                    SceneLoader.loadScene(GameWorld.sceneId);
                }
                System.gc();
                break;
            }
            case 25: {
                // Hero stats are recalculated, then any stored position is put back on the
                // controlled sprite.
                this.updateHeroes();
                System.out.println("spriteIndex = " + GameWorld.activeIndex);
                this.applyPendingPosition();
                System.gc();
                break;
            }
            case 30: {
                GameWorld.viewport.reloadMap();
                System.gc();
                break;
            }
            case 35: {
                // Each type 2 sprite reseeds the shared spark array, so the sparks end up placed
                // around the last such sprite.
                this.loadMonsterSpawns();
                for (int i = 0; i < GameWorld.npcs.length; ++i) {
                    if (GameWorld.npcs[i].type == 2) {
                        this.initSparks(GameWorld.npcs[i]);
                    }
                }
                // Clearing sceneQueued here means a later cycle started without startScene loads
                // no scene.
                GameWorld.sceneQueued = false;
                setupLeader();
                break;
            }
            case 40: {
                if (SceneLoader.isInitDone()) {
                    // Stage music starts on the same call that returns true.
                    ImageCache.playTrack(StageMap.bgmId, -1);
                    return true;
                }
                return false;
            }
        }
        ++this.phase;
        return false;
    }
    
    /**
     * Resets everything for a new game: no pending position, scene DEFAULT_SCENE (109), an empty
     * bag and flags, 350 gold, a party of hero 0 controlling sprite 0, the default recipes and
     * every hero re-initialised. heroes must already exist, so createHeroes has to run first.
     */
    public void newGame() {
        GameWorld.pendingX = -1;
        GameWorld.pendingY = -1;
        GameWorld.pendingDir = -1;
        GameWorld.sceneId = GameWorld.DEFAULT_SCENE;
        GameCanvas.extraTabs = 0;
        StageMap.spawnY = 0;
        StageMap.spawnX = 0;
        StageMap.lastWeather = -1;
        GameWorld.eventFlags = new byte[10];
        GameWorld.started = false;
        GameWorld.monstersFrozen = false;
        this.speechFrame = 0;
        GameCanvas.menuCount = 2;
        GameWorld.bag = new byte[GameWorld.bagCapacity][3];
        GameWorld.inBattle = false;
        GameCanvas.loading = false;
        SceneLoader.flags = new byte[300];
        GameWorld.gold = 350;
        GameWorld.partyMembers = new byte[] { 0 };
        GameWorld.activeIndex = GameWorld.partyMembers[0];
        BattleScreen.paused = false;
        RecipeTable.recipes = new short[][] { { 254, 56, 64, 90, 65, 78, 1, 60, 100 }, { 226, 60, 72, 82, 62, 72, 3, 58, 100 }, { 204, 76, 42, 77, 76, 78, 6, 50, 100 } };
        for (int i = 0; i < GameWorld.heroes.length; ++i) {
            GameWorld.heroes[i].init((byte)i);
        }
    }
    
    /**
     * Fills an ellipse n3 wide and n4 tall, centred on (n, n2) by subtracting half of each size.
     * n5 and n6 are passed through to drawEllipse.
     */
    public void drawBox(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        Painter.drawEllipse((byte)2, n - n3 / 2, n2 - n4 / 2, n3, n4, 0, 360, true, 20, n5, n6);
    }
    
    /**
     * The count is fixed at three, the size of the array createHeroes builds.
     */
    void updateHeroes() {
        for (int i = 0; i < 3; ++i) {
            GameWorld.heroes[i].recalcStats();
        }
    }
    
    /**
     * Prepares the battle view. It stores the controlled sprite's position and facing for the next
     * scene build and calls updateStage. It replays the music for encounters begun by startBattle
     * and starts the battle with the party and the enemy ids.
     */
    public void rebuildView() {
        setPendingPosition(GameWorld.npcs[GameWorld.activeIndex].posX, GameWorld.npcs[GameWorld.activeIndex].posY, GameWorld.npcs[GameWorld.activeIndex].facing, GameWorld.npcs[GameWorld.activeIndex].visible);
        Painter.resetLayers(new int[0]);
        GameWorld.viewport.updateStage();
        if (GameWorld.encounterBattle) {
            ImageCache.playTrack(ImageCache.currentTrack, -1);
        }
        this.view.initBattle(GameWorld.partyMembers, GameWorld.choiceIds);
        BattleScreen.stepCounter = 0;
        BattleScreen.menuCursor = 0;
        this.view.setPhase((byte)(-1));
    }
    
    /**
     * Returns the first row whose count is 0, or the number of rows when every row is used.
     */
    public static byte findFreeSlot(final byte[][] array) {
        for (int i = 0; i < array.length; ++i) {
            if (array[i][0] == 0) {
                return (byte)i;
            }
        }
        return (byte)array.length;
    }
    
    /**
     * Deletes row n by shifting later rows up one place and zeroing the last row, which keeps used
     * rows together. Example: removing row 1 of {A, B, C} leaves {A, C, empty}.
     */
    public static void removeBagSlot(final int n, final byte[][] array) {
        if (n == array.length - 1) {
            for (int i = 0; i < array[i].length; ++i) {
                array[array.length - 1][i] = 0;
            }
        }
        else {
            for (int j = n; j < array.length - 1; ++j) {
                for (int k = 0; k < array[j].length; ++k) {
                    array[j][k] = array[j + 1][k];
                }
            }
            for (int l = 0; l < array[l].length; ++l) {
                array[array.length - 1][l] = 0;
            }
        }
    }
    
    /**
     * Zeroes row n in place without moving the other rows, so it can leave a gap in the middle.
     */
    public static void clearBagSlot(final int n, final byte[][] array) {
        for (int i = 0; i < array[n].length; ++i) {
            array[n][i] = 0;
        }
    }
    
    /**
     * Swaps row n of one table with row n2 of another table, or the same one, element by element.
     * The row arrays stay in their places, and the two rows must have equal length.
     */
    public static void swapBagRows(final byte[][] array, final byte[][] array2, final int n, final int n2) {
        final byte[] t = new byte[array[n].length];
        for (int i = 0; i < t.length; ++i) {
            t[i] = array[n][i];
            array[n][i] = array2[n2][i];
            array2[n2][i] = t[i];
        }
    }
    
    /**
     * Copies the entry into the first empty row. Nothing happens when no row is empty or when that
     * row lies at or beyond bagCapacity.
     */
    public static void addBagRow(final byte[] array, final byte[][] array2) {
        final byte freeSlot = findFreeSlot(array2);
        if (freeSlot == array2.length || freeSlot >= GameWorld.bagCapacity) {
            return;
        }
        for (int i = 0; i < array2[0].length; ++i) {
            array2[freeSlot][i] = array[i];
        }
    }
    
    /**
     * Adds an entry whose [0] is the count. A zero count does nothing, and a bag with no empty row
     * shows a full-bag message and adds nothing. Entries with [1] nonzero are added one unit at a
     * time.
     */
    public static void mergeBagEntry(final byte[] array, final byte[][] array2) {
        if (array[0] == 0) {
            return;
        }
        if (findFreeSlot(array2) == GameWorld.bagCapacity) {
            GameCanvas.showMessages(new String[] { "\u60a8\u7684\u5305\u88f9\u6ee1\u4e86\uff01", "\u8bf7\u6e05\u7406\u5305\u88f9" });
            return;
        }
        if (array[1] != 0) {
            // Each unit goes to the first row in scan order that either is empty or holds the same
            // flag and id with fewer than 99, so an empty row ahead of a partial stack is used
            // first. Example: granting 5 to a row holding 97 puts 2 there and 3 in the next empty
            // row. A unit that finds no row is not stored.
            for (int i = 0; i < array[0]; ++i) {
                for (int j = 0; j < array2.length; ++j) {
                    if ((array[1] == array2[j][1] && array[2] == array2[j][2] && array2[j][0] < 99) || array2[j][0] == 0) {
                        ++array2[j][0];
                        array2[j][1] = array[1];
                        array2[j][2] = array[2];
                        break;
                    }
                }
            }
        }
        else {
            // Entries with [1] of 0 take one whole row with the given count.
            addBagRow(array, array2);
        }
    }
    
    /**
     * Returns a new table one row longer: the old row arrays themselves, followed by array2. A
     * null table gives a one-row table.
     */
    public static byte[][] appendRow(final byte[][] array, final byte[] array2) {
        byte[][] array3;
        if (array != null) {
            array3 = new byte[array.length + 1][array2.length];
            for (int i = 0; i < array3.length; ++i) {
                if (i < array.length) {
                    array3[i] = array[i];
                }
                else {
                    array3[i] = array2;
                }
            }
        }
        else {
            array3 = new byte[1][array2.length];
            array3[0] = array2;
        }
        return array3;
    }
    
    /**
     * Returns a new array with b appended; null gives {b}. Callers must keep the returned array.
     */
    public static byte[] appendByte(final byte[] array, final byte b) {
        byte[] array2;
        if (array != null) {
            array2 = new byte[array.length + 1];
            for (int i = 0; i < array2.length; ++i) {
                if (i < array.length) {
                    array2[i] = array[i];
                }
                else {
                    array2[i] = b;
                }
            }
        }
        else {
            array2 = new byte[1];
            array2[0] = b;
        }
        return array2;
    }
    
    /**
     * Compares the result of findFreeSlot with bagCapacity, so the answer matches tables with
     * bagCapacity rows, such as the bag.
     */
    public boolean hasFreeSlot(final byte[][] array) {
        return findFreeSlot(array) != GameWorld.bagCapacity;
    }
    
    /**
     * Index of the first used row holding item n, or -1.
     */
    public static byte findBagIndex(final int n) {
        for (int i = 0; i < GameWorld.bag.length; ++i) {
            if (GameWorld.bag[i][0] != 0 && GameWorld.bag[i][2] == n) {
                return (byte)i;
            }
        }
        return -1;
    }
    
    /**
     * Subtracts n2 from row n. When the count falls to 0 or below, the row is removed and, if b2
     * is set, screen b is shown. Removal shifts later rows up, so indexes callers hold beyond n
     * change.
     */
    public static void consumeItem(final int n, final int n2, final byte b, final boolean b2) {
        GameWorld.bag[n][0] -= n2;
        if (GameWorld.bag[n][0] <= 0) {
            removeBagSlot(n, GameWorld.bag);
            if (b2) {
                GameCanvas.setScreen(b);
            }
        }
    }
    
    /**
     * Sets up a scripted battle from the queued entries. Each byte pair gives an enemy id and
     * value, and each queued string gives the matching name, so the string queue must hold at
     * least as many items as the byte queue. Both queues are emptied, escape is allowed only when
     * noEscape is false, and screen 19 opens.
     */
    public static void loadSavedHeroes(final boolean noEscape, final boolean hideEnemyInfo) {
        final byte b = (byte)GameWorld.pendingSaveBytes.size();
        GameWorld.choiceIds = new byte[b];
        GameWorld.choiceValues = new byte[b];
        GameWorld.choiceNames = new String[b];
        for (int i = 0; i < b; ++i) {
            final byte[] array = (byte[])GameWorld.pendingSaveBytes.elementAt(i);
            GameWorld.choiceIds[i] = array[0];
            GameWorld.choiceValues[i] = array[1];
        }
        for (int j = 0; j < b; ++j) {
            GameWorld.choiceNames[j] = (String)GameWorld.pendingSaveStrings.elementAt(j);
        }
        GameWorld.pendingSaveBytes.removeAllElements();
        GameWorld.pendingSaveStrings.removeAllElements();
        BattleScreen.canEscape = !noEscape;
        BattleScreen.hideEnemyInfo = hideEnemyInfo;
        GameCanvas.setScreen((byte)19);
    }
    
    /**
     * Creates exactly three heroes, each initialised with its own index. It must run before
     * newGame or updateHeroes.
     */
    public void createHeroes() {
        GameWorld.heroes = new Hero[3];
        for (int i = 0; i < 3; ++i) {
            (GameWorld.heroes[i] = new Hero(this)).init((byte)i);
        }
    }
    
    /**
     * Flashes the camera view, extended 20 px above and 20 px below it.
     */
    void drawFlashRect(final int n, final int n2) {
        Painter.drawFlash((byte)1, StageMap.cameraX, StageMap.cameraY - 20, StageMap.screenWidth, StageMap.screenHeight + 40, true, 20, n, n2);
    }
    
    /**
     * Advances the battle step counter; both scripted scene players call this once when a scene
     * finishes.
     */
    void advanceStep() {
        ++BattleScreen.stepCounter;
    }
    
    /**
     * Both values are cast to byte, so they must fit in -128..127.
     */
    public static void queueSaveByte(final int n, final int n2) {
        GameWorld.pendingSaveBytes.addElement(new byte[] { (byte)n, (byte)n2 });
    }
    
    public static void queueSaveString(final String s) {
        GameWorld.pendingSaveStrings.addElement(new String(s));
    }
    
    /**
     * Integer mean of the party members' levels. Example: levels 5, 6 and 8 give 19 / 3 = 6.
     */
    static short averageHp() {
        short n = 0;
        for (int i = 0; i < GameWorld.partyMembers.length; ++i) {
            n += GameWorld.heroes[GameWorld.partyMembers[i]].level;
        }
        return (short)(n / GameWorld.partyMembers.length);
    }
    
    /**
     * Copies current hp and mp into prevHp and prevMp for all three heroes. These saved values are
     * the base for computeBonus and meetsRequirement.
     */
    static void snapshotHp() {
        for (int i = 0; i < GameWorld.heroes.length; ++i) {
            GameWorld.heroes[i].prevHp = GameWorld.heroes[i].hp;
            GameWorld.heroes[i].prevMp = GameWorld.heroes[i].mp;
        }
    }
    
    /**
     * Selects what to save: 0 saves hp, mp and power, 1 saves hp, 2 saves mp, 3 saves power, and
     * any other value saves nothing.
     */
    static void saveHeroStat(final int n) {
        for (int i = 0; i < GameWorld.heroes.length; ++i) {
            switch (n) {
                case 0: {
                    GameWorld.heroes[i].prevHp = GameWorld.heroes[i].hp;
                    GameWorld.heroes[i].prevMp = GameWorld.heroes[i].mp;
                    GameWorld.heroes[i].prevPower = GameWorld.heroes[i].power;
                    break;
                }
                case 1: {
                    GameWorld.heroes[i].prevHp = GameWorld.heroes[i].hp;
                    break;
                }
                case 2: {
                    GameWorld.heroes[i].prevMp = GameWorld.heroes[i].mp;
                    break;
                }
                case 3: {
                    GameWorld.heroes[i].prevPower = GameWorld.heroes[i].power;
                    break;
                }
            }
        }
    }
    
    /**
     * Adds each hero's change since the last save into the static totals and turns them into a
     * bonus. Mode 0 adds all totals, 1 hp, 2 mp, and 3 power plus level. For hp, a total above 10
     * gives total / 10 and a total of 1..10 gives 1: 35 gives 3 and 7 gives 1. The totals persist,
     * so resetStatTotals must run between uses.
     */
    public static int computeBonus(final int n) {
        for (int i = 0; i < GameWorld.heroes.length; ++i) {
            switch (n) {
                case 0: {
                    GameWorld.hpDelta += GameWorld.heroes[i].hp - GameWorld.heroes[i].prevHp;
                    GameWorld.mpDelta += GameWorld.heroes[i].mp - GameWorld.heroes[i].prevMp;
                    GameWorld.powerDelta += GameWorld.heroes[i].power - GameWorld.heroes[i].prevPower;
                    GameWorld.levelDelta += GameWorld.heroes[i].level;
                    break;
                }
                case 1: {
                    GameWorld.hpDelta += GameWorld.heroes[i].hp - GameWorld.heroes[i].prevHp;
                    break;
                }
                case 2: {
                    GameWorld.mpDelta += GameWorld.heroes[i].mp - GameWorld.heroes[i].prevMp;
                    break;
                }
                case 3: {
                    GameWorld.powerDelta += GameWorld.heroes[i].power - GameWorld.heroes[i].prevPower;
                    GameWorld.levelDelta += GameWorld.heroes[i].level;
                    break;
                }
            }
        }
        System.out.println("(lastHp * 10 / 10) = " + GameWorld.hpDelta * 10 / 10);
        switch (n) {
            case 1: {
                if (GameWorld.hpDelta * 10 / 10 > 10) {
                    return GameWorld.hpDelta / 10;
                }
                if (GameWorld.hpDelta * 10 / 10 > 0 && GameWorld.hpDelta * 10 / 10 <= 10) {
                    return 1;
                }
            }
            case 2: {
                if (GameWorld.mpDelta * 10 / 10 > 10) {
                    return GameWorld.mpDelta / 10;
                }
                if (GameWorld.mpDelta * 10 / 10 > 0 && GameWorld.mpDelta * 10 / 10 <= 10) {
                    return 1;
                }
            }
            // Power uses powerDelta times levelDelta over 90. Power 20 with levels summing to 9
            // gives 180, which scales to 20 and returns 2; a product of 50 scales to 5 and returns
            // 1.
            case 3: {
                if (GameWorld.powerDelta * GameWorld.levelDelta * 10 / 90 > 10) {
                    return GameWorld.powerDelta * GameWorld.levelDelta / 90;
                }
                if (GameWorld.powerDelta * GameWorld.levelDelta * 10 / 90 > 0 && GameWorld.powerDelta * GameWorld.levelDelta * 10 / 90 <= 10) {
                    return 1;
                }
            }
            case 0: {
                if ((GameWorld.hpDelta * 10 / 10 + GameWorld.mpDelta * 10 / 10 + GameWorld.powerDelta * GameWorld.levelDelta * 10 / 90) * 88 / 100 > 10) {
                    return (GameWorld.hpDelta * 10 / 10 + GameWorld.mpDelta * 10 / 10 + GameWorld.powerDelta * GameWorld.levelDelta * 10 / 90) * 88 / 100 / 10;
                }
                if ((GameWorld.hpDelta * 10 / 10 + GameWorld.mpDelta * 10 / 10 + GameWorld.powerDelta * GameWorld.levelDelta * 10 / 90) * 88 / 100 > 0 && (GameWorld.hpDelta / 10 + GameWorld.mpDelta / 10 + GameWorld.powerDelta * GameWorld.levelDelta / 90) * 88 / 100 * 10 <= 10) {
                    return 1;
                }
                break;
            }
        }
        return 0;
    }
    
    public static void resetStatTotals() {
        GameWorld.hpDelta = 0;
        GameWorld.mpDelta = 0;
        GameWorld.powerDelta = 0;
        GameWorld.levelDelta = 0;
    }
    
    /**
     * Index of the first b in array, or -1.
     */
    public static byte indexOfByte(final byte b, final byte[] array) {
        for (int i = 0; i < array.length; ++i) {
            if (b == array[i]) {
                return (byte)i;
            }
        }
        return -1;
    }
    
    /**
     * Index of the name in Painter.effectNames, or -1; it turns names such as s0, s52 and head0
     * into image indexes.
     */
    public static short findEffectIndex(final String anObject) {
        for (int i = 0; i < Painter.effectNames.length; ++i) {
            if (anObject.equals(Painter.effectNames[i])) {
                return (short)i;
            }
        }
        return -1;
    }
    
    /**
     * Kind 0 never qualifies, and the saved values prevMp and prevPower must cover costA and
     * costB. Kind 3 qualifies in both cases; otherwise b true needs kind 2 and b false needs kind
     * 1.
     */
    public boolean meetsRequirement(final Hero hero, final Requirement requirement, final boolean b) {
        if (requirement.requireKind == 0 || hero.prevMp < requirement.costA || hero.prevPower < requirement.costB) {
            return false;
        }
        if (requirement.requireKind == 3) {
            return true;
        }
        if (b) {
            return requirement.requireKind == 2;
        }
        return requirement.requireKind == 1;
    }
    
    /**
     * Deducts the costs from the saved values, then clamps hp to at least 1 and mp and power to at
     * least 0. Example: prevMp 5 with costA 8 ends at 0.
     */
    void payRequirement(final Hero hero, final Requirement requirement) {
        hero.prevMp -= requirement.costA;
        hero.prevPower -= requirement.costB;
        hero.prevHp = Math.max(1, hero.prevHp);
        hero.prevMp = (short)Math.max(0, hero.prevMp);
        hero.prevPower = (short)Math.max(0, hero.prevPower);
    }
    
    /**
     * Code 1 resets slot 0 through the hero; codes 2, 3 and 4 replace that status entry with a new
     * zeroed pair; code 7 does all three. Other codes change nothing.
     */
    void applyEffectSlot(final byte b, final Hero hero) {
        switch (b) {
            case 1: {
                hero.resetSlot((byte)0);
                break;
            }
            case 2: {
                hero.statuses[2] = new short[2];
                break;
            }
            case 3: {
                hero.statuses[3] = new short[2];
                break;
            }
            case 4: {
                hero.statuses[4] = new short[2];
                break;
            }
            case 7: {
                hero.statuses[4] = new short[2];
                hero.statuses[2] = new short[2];
                hero.statuses[3] = new short[2];
                break;
            }
        }
    }
    
    /**
     * Counts the rows with count 0 anywhere in the bag.
     */
    byte countEmptySlots() {
        byte b = 0;
        for (int i = 0; i < GameWorld.bag.length; ++i) {
            if (GameWorld.bag[i][0] == 0) {
                ++b;
            }
        }
        return b;
    }
    
    /**
     * Reads skill.dat: a short record count, then each record's fields in exactly the order below.
     * Strings are stored as a short byte length followed by UTF-8 bytes. A failure prints a
     * message and leaves the remaining entries null.
     */
    public void loadSkills() {
        final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("skill.dat"));
        try {
            final short short1 = dataInputStream.readShort();
            GameWorld.skills = new Requirement[short1];
            for (int i = 0; i < GameWorld.skills.length; ++i) {
                GameWorld.skills[i] = new Requirement(this);
                GameWorld.skills[i].type = dataInputStream.readByte();
                final byte[] array2 = new byte[dataInputStream.readShort()];
                dataInputStream.read(array2);
                GameWorld.skills[i].name = new String(array2, "UTF-8");
                final byte[] array3 = new byte[dataInputStream.readShort()];
                dataInputStream.read(array3);
                GameWorld.skills[i].description = new String(array3, "UTF-8");
                GameWorld.skills[i].expNeeded = dataInputStream.readInt();
                GameWorld.skills[i].level = dataInputStream.readByte();
                GameWorld.skills[i].requireKind = dataInputStream.readByte();
                GameWorld.skills[i].rank = dataInputStream.readByte();
                GameWorld.skills[i].slot = dataInputStream.readByte();
                GameWorld.skills[i].weight = dataInputStream.readByte();
                GameWorld.skills[i].group = dataInputStream.readByte();
                GameWorld.skills[i].range = dataInputStream.readByte();
                GameWorld.skills[i].power = dataInputStream.readShort();
                GameWorld.skills[i].target = dataInputStream.readByte();
                final byte[] array4 = new byte[dataInputStream.readShort()];
                dataInputStream.read(array4);
                final String value = new String(array4, "UTF-8");
                // The text NULL stores null; any other text is split on commas and each part is
                // parsed with EventScript.parseValue and cast to byte.
                if (!value.equals("NULL")) {
                    final String[] splitTrimmed = EventScript.splitTrimmed(value, ",");
                    GameWorld.skills[i].typeCodes = new byte[splitTrimmed.length];
                    for (int j = 0; j < splitTrimmed.length; ++j) {
                        GameWorld.skills[i].typeCodes[j] = (byte)EventScript.parseValue(splitTrimmed[j]);
                    }
                }
                else {
                    GameWorld.skills[i].typeCodes = null;
                }
                final byte[] array5 = new byte[dataInputStream.readShort()];
                dataInputStream.read(array5);
                final String value2 = new String(array5, "UTF-8");
                if (!value2.equals("NULL")) {
                    final String[] splitTrimmed2 = EventScript.splitTrimmed(value2, ",");
                    GameWorld.skills[i].featureIds = new int[splitTrimmed2.length];
                    for (int k = 0; k < splitTrimmed2.length; ++k) {
                        GameWorld.skills[i].featureIds[k] = EventScript.parseValue(splitTrimmed2[k]);
                    }
                }
                else {
                    GameWorld.skills[i].featureIds = null;
                }
                GameWorld.skills[i].flag = dataInputStream.readByte();
                GameWorld.skills[i].costA = dataInputStream.readShort();
                GameWorld.skills[i].costB = dataInputStream.readByte();
                GameWorld.skills[i].extra = dataInputStream.readByte();
                // The cost text from formatCost is appended to the description once the whole
                // record has been read.
                GameWorld.skills[i].description += GameWorld.skills[i].formatCost();
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
            System.out.println("skill data error!");
        }
    }
    
    /**
     * Uses the same layout rules as loadSkills, for item.dat. loaded is set only on records read
     * in full; after an error the later entries are null.
     */
    public void loadItems() {
        final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("item.dat"));
        try {
            final short short1 = dataInputStream.readShort();
            GameWorld.items = new Item[short1];
            for (int i = 0; i < GameWorld.items.length; ++i) {
                GameWorld.items[i] = new Item(this);
                GameWorld.items[i].kind = dataInputStream.readByte();
                final byte[] array2 = new byte[dataInputStream.readShort()];
                dataInputStream.read(array2);
                GameWorld.items[i].name = new String(array2, "UTF-8");
                final byte[] array3 = new byte[dataInputStream.readShort()];
                dataInputStream.read(array3);
                GameWorld.items[i].description = new String(array3, "UTF-8");
                GameWorld.items[i].category = dataInputStream.readByte();
                GameWorld.items[i].subType = dataInputStream.readByte();
                GameWorld.items[i].quality = dataInputStream.readByte();
                GameWorld.items[i].effectType = dataInputStream.readByte();
                GameWorld.items[i].effectValue = dataInputStream.readShort();
                GameWorld.items[i].effectMax = dataInputStream.readShort();
                GameWorld.items[i].useLevel = dataInputStream.readByte();
                GameWorld.items[i].useCount = dataInputStream.readByte();
                GameWorld.items[i].slot = dataInputStream.readByte();
                GameWorld.items[i].price = dataInputStream.readInt();
                GameWorld.items[i].rarity = dataInputStream.readByte();
                GameWorld.items[i].loaded = true;
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
            System.out.println("item data error!");
        }
    }
    
    /**
     * Reads fighter.dat. Each record holds three stat bytes, then a comma list stored in
     * fighterGroups (NULL stores null), then eight more stat bytes, filling an 11-byte row.
     */
    public void loadFighters() {
        final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("fighter.dat"));
        try {
            final short short1 = dataInputStream.readShort();
            RecipeTable.fighterGroups = new byte[short1][];
            RecipeTable.fighterStats = new byte[short1][11];
            for (int i = 0; i < short1; ++i) {
                RecipeTable.fighterStats[i][0] = dataInputStream.readByte();
                RecipeTable.fighterStats[i][1] = dataInputStream.readByte();
                RecipeTable.fighterStats[i][2] = dataInputStream.readByte();
                final byte[] array2 = new byte[dataInputStream.readShort()];
                dataInputStream.read(array2);
                final String value = new String(array2, "UTF-8");
                if (!value.equals("NULL")) {
                    final String[] splitTrimmed = EventScript.splitTrimmed(value, ",");
                    RecipeTable.fighterGroups[i] = new byte[splitTrimmed.length];
                    for (int j = 0; j < splitTrimmed.length; ++j) {
                        RecipeTable.fighterGroups[i][j] = (byte)EventScript.parseValue(splitTrimmed[j]);
                    }
                }
                else {
                    RecipeTable.fighterGroups[i] = null;
                }
                RecipeTable.fighterStats[i][3] = dataInputStream.readByte();
                RecipeTable.fighterStats[i][4] = dataInputStream.readByte();
                RecipeTable.fighterStats[i][5] = dataInputStream.readByte();
                RecipeTable.fighterStats[i][6] = dataInputStream.readByte();
                RecipeTable.fighterStats[i][7] = dataInputStream.readByte();
                RecipeTable.fighterStats[i][8] = dataInputStream.readByte();
                RecipeTable.fighterStats[i][9] = dataInputStream.readByte();
                RecipeTable.fighterStats[i][10] = dataInputStream.readByte();
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
            System.out.println("fighter data error!");
        }
    }
    
    /**
     * Loads the animation tables. For each id in RecipeTable.spriteIds it reads s<id>_c, s<id>_f
     * and s<id>_m, then the title marker files. It always reads f0..f25 and adjust0..adjust25, and
     * for each effect id e<id>_c, _f and _m. A missing file gives a null entry.
     */
    public void loadSprites() {
        if (RecipeTable.spriteIds != null) {
            final int length = RecipeTable.spriteIds.length;
            RecipeTable.spriteCells = new byte[length][][];
            RecipeTable.spriteFrames = new byte[length][][];
            RecipeTable.spriteMasks = new byte[length][][][];
            for (int i = 0; i < length; ++i) {
                final byte b = RecipeTable.spriteIds[i];
                RecipeTable.spriteCells[i] = this.loadQuadGrid("/data/s" + b + "_c.bin");
                RecipeTable.spriteFrames[i] = this.loadByteGrid("/data/s" + b + "_f.bin");
                RecipeTable.spriteMasks[i] = this.loadTripleGrid("/data/s" + b + "_m.bin");
            }
            MapSprite.markerClips = this.loadQuadGrid("/data/title_c.bin");
            MapSprite.markerFrames = this.loadByteGrid("/data/title_f.bin");
        }
        else {
            System.out.println("nothing sprite!!!");
        }
        RecipeTable.frameCells = new byte[26][][];
        RecipeTable.frameFrames = new byte[26][][];
        RecipeTable.adjustCells = new byte[26][][];
        for (int j = 0; j < 26; ++j) {
            RecipeTable.frameCells[j] = this.loadQuadGrid("/data/f" + j + "_c.bin");
            RecipeTable.frameFrames[j] = this.loadByteGrid("/data/f" + j + "_f.bin");
        }
        for (int k = 0; k < RecipeTable.adjustCells.length; ++k) {
            RecipeTable.adjustCells[k] = this.loadQuadGrid("/data/adjust" + k + ".bin");
        }
        if (RecipeTable.effectIds != null) {
            final int length2 = RecipeTable.effectIds.length;
            RecipeTable.effectCells = new byte[length2][][];
            RecipeTable.effectFrames = new byte[length2][][];
            RecipeTable.effectMasks = new byte[length2][][][];
            for (int l = 0; l < length2; ++l) {
                final byte b2 = RecipeTable.effectIds[l];
                RecipeTable.effectCells[l] = this.loadQuadGrid("/data/e" + b2 + "_c.bin");
                RecipeTable.effectFrames[l] = this.loadByteGrid("/data/e" + b2 + "_f.bin");
                RecipeTable.effectMasks[l] = this.loadTripleGrid("/data/e" + b2 + "_m.bin");
            }
        }
        else {
            System.out.println("nothing effect!!!");
        }
    }
    
    /**
     * Reads equip.dat with the same count-then-fields layout. The alternating byte and short reads
     * must match the file exactly.
     */
    public void loadEquipment() {
        final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("equip.dat"));
        try {
            final short short1 = dataInputStream.readShort();
            GameWorld.equips = new BuffDescriptions[short1];
            for (int i = 0; i < GameWorld.equips.length; ++i) {
                GameWorld.equips[i] = new BuffDescriptions(this);
                GameWorld.equips[i].kind = dataInputStream.readByte();
                final byte[] array2 = new byte[dataInputStream.readShort()];
                dataInputStream.read(array2);
                GameWorld.equips[i].label = new String(array2, "UTF-8");
                GameWorld.equips[i].weight = dataInputStream.readByte();
                GameWorld.equips[i].minValue = dataInputStream.readShort();
                GameWorld.equips[i].tier = dataInputStream.readByte();
                GameWorld.equips[i].cost = dataInputStream.readShort();
                GameWorld.equips[i].category = dataInputStream.readByte();
                GameWorld.equips[i].maxValue = dataInputStream.readShort();
                GameWorld.equips[i].flags = dataInputStream.readByte();
                GameWorld.equips[i].bonus = dataInputStream.readShort();
                GameWorld.equips[i].rank = dataInputStream.readByte();
                GameWorld.equips[i].range = dataInputStream.readShort();
                GameWorld.equips[i].mode = dataInputStream.readByte();
                GameWorld.equips[i].power = dataInputStream.readShort();
                GameWorld.equips[i].level = dataInputStream.readByte();
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
            System.out.println("equipment data error!");
        }
    }
    
    /**
     * Reads a short row count, then for each row a byte length and that many shorts. Returns null
     * when the resource is missing; after a read error it returns the rows read so far, with the
     * rest null.
     */
    public short[][] loadShortGrid(final String s) {
        final InputStream resourceAsStream = this.getClass().getResourceAsStream(s);
        if (resourceAsStream == null) {
            return null;
        }
        final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        short[][] array = null;
        try {
            final short short1 = dataInputStream.readShort();
            array = new short[short1][];
            for (int i = 0; i < short1; ++i) {
                final byte byte1 = dataInputStream.readByte();
                array[i] = new short[byte1];
                for (int j = 0; j < byte1; ++j) {
                    array[i][j] = dataInputStream.readShort();
                }
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return array;
    }
    
    /**
     * Reads a byte entry count; each entry is a slot index and a row count, followed by rows of 7
     * bytes. The result always has 15 slots, so indexes must be 0..14, and slots that no entry
     * names stay null.
     */
    public byte[][][] loadTripleGrid(final String s) {
        final InputStream resourceAsStream = this.getClass().getResourceAsStream(s);
        if (resourceAsStream == null) {
            return null;
        }
        final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        byte[][][] array = null;
        try {
            final byte byte1 = dataInputStream.readByte();
            array = new byte[15][][];
            for (int i = 0; i < byte1; ++i) {
                final byte byte2 = dataInputStream.readByte();
                final byte byte3 = dataInputStream.readByte();
                array[byte2] = new byte[byte3][7];
                for (int j = 0; j < byte3; ++j) {
                    for (int k = 0; k < 7; ++k) {
                        array[byte2][j][k] = dataInputStream.readByte();
                    }
                }
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
            System.out.println("not find file:" + s);
            ex.printStackTrace();
        }
        return array;
    }
    
    /**
     * Reads a short row count, then 4 bytes per row.
     */
    public byte[][] loadQuadGrid(final String s) {
        final InputStream resourceAsStream = this.getClass().getResourceAsStream(s);
        if (resourceAsStream == null) {
            return null;
        }
        final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        byte[][] array = null;
        try {
            final short short1 = dataInputStream.readShort();
            array = new byte[short1][4];
            for (int i = 0; i < short1; ++i) {
                array[i][0] = dataInputStream.readByte();
                array[i][1] = dataInputStream.readByte();
                array[i][2] = dataInputStream.readByte();
                array[i][3] = dataInputStream.readByte();
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
            System.out.println("not find file:" + s);
            ex.printStackTrace();
        }
        return array;
    }
    
    /**
     * Each row's length byte counts groups of five bytes. Example: a length byte of 3 reads 15
     * bytes.
     */
    public byte[][] loadByteGrid(final String s) {
        final InputStream resourceAsStream = this.getClass().getResourceAsStream(s);
        if (resourceAsStream == null) {
            return null;
        }
        final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        byte[][] array = null;
        try {
            final byte byte1 = dataInputStream.readByte();
            array = new byte[byte1][];
            for (int i = 0; i < byte1; ++i) {
                final int n = dataInputStream.readByte() * 5;
                array[i] = new byte[n];
                for (int j = 0; j < n; ++j) {
                    array[i][j] = dataInputStream.readByte();
                }
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
            System.out.println("not find file:" + s);
            ex.printStackTrace();
        }
        return array;
    }
    
    /**
     * True when any of the three heroes is below Hero.levelCap.
     */
    boolean anyHeroLow() {
        for (int i = 0; i < GameWorld.heroes.length; ++i) {
            if (GameWorld.heroes[i].level < Hero.levelCap) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * giveStartGear's zeroed learned table makes this false.
     */
    boolean firstHeroHasSkill() {
        return GameWorld.heroes[0].learned[0][1] >= 1;
    }
    
    /**
     * While inBattle, adds effect 32 beside sprite 0 on every third animation tick.
     */
    public static void drawCompanion() {
        if (GameWorld.inBattle && GameCanvas.animTick2 % 3 == 0) {
            EffectRenderer.addEffect(GameWorld.npcs[0].posX + 8, GameWorld.npcs[0].posY - 10, 32, 0, GameWorld.npcs[0].posY + 29);
        }
    }
    
    /**
     * Runs at the end of scene setup in phase 35, so sprite 0 takes type 52 whenever inBattle is
     * set.
     */
    static void setupLeader() {
        if (GameWorld.inBattle) {
            setLeaderEvent();
        }
    }
    
    /**
     * Returns sprite 0 to type 0 with image s0 and step and delay 2; outside inBattle it does
     * nothing. setLeaderEvent sets type 52 with image s52 and step and delay 1.
     */
    public static void resetLeader() {
        if (!GameWorld.inBattle) {
            return;
        }
        GameWorld.npcs[0].type = 0;
        GameWorld.npcs[0].imageIndex = findEffectIndex("s0");
        final MapSprite sprite = GameWorld.npcs[0];
        GameWorld.npcs[0].moveStep = 2;
        sprite.stepDelay = 2;
        GameWorld.npcs[0].frameIndex = 0;
    }
    
    public static void setLeaderEvent() {
        GameWorld.npcs[0].type = 52;
        GameWorld.npcs[0].imageIndex = findEffectIndex("s52");
        final MapSprite sprite = GameWorld.npcs[0];
        GameWorld.npcs[0].moveStep = 1;
        sprite.stepDelay = 1;
        GameWorld.npcs[0].frameIndex = 0;
    }
    
    /**
     * Percentage plus an offset, with integer division: scaleValue(250, 40, 5) is 10000 / 100 + 5
     * = 105.
     */
    int scaleValue(final int n, final int n2, final int n3) {
        return n * n2 / 100 + n3;
    }
    
    /**
     * Runs only on stage 5 while flag 0 is 0. The first hero drops to level 1 with a zeroed 3x3
     * learned table, stats are recalculated, and hp and mp are saved as the new base.
     */
    void giveStartGear() {
        if (GameWorld.viewport.stageId == 5 && SceneLoader.flags[0] == 0) {
            GameWorld.heroes[0].level = 1;
            GameWorld.heroes[0].learned = new byte[3][3];
            GameWorld.heroes[0].recalcStats();
            snapshotHp();
        }
    }
    
    /**
     * Exp for level n: base (3(n + 1) + 4n(n - 1)) * 2, times a percentage that rises by band,
     * then times 110%, with each division truncating. Below 3 there is no band; 3..14 starts at
     * 101% plus 2 per level; 15..23 at 125% plus 3; 24 and up at 152% plus 5. Examples: n 2 gives
     * 37, n 3 gives 79, n 15 gives 2442 and n 24 gives 7634.
     */
    public int expForLevel(final int n) {
        if (n >= 24) {
            return (3 * (n + 1) + 4 * (n - 1) * n) * 2 * (152 + (n - 24) * 5) / 100 * 110 / 100;
        }
        if (n >= 15) {
            return (3 * (n + 1) + 4 * (n - 1) * n) * 2 * (125 + (n - 15) * 3) / 100 * 110 / 100;
        }
        if (n >= 3) {
            return (3 * (n + 1) + 4 * (n - 1) * n) * 2 * (101 + (n - 3) * 2) / 100 * 110 / 100;
        }
        return (3 * (n + 1) + 4 * (n - 1) * n) * 2 * 110 / 100;
    }
    
    /**
     * Maps one of six fixed names to the effect index of head0..head5; any other name gives -1.
     */
    static short findHeadIndex(final String s) {
        final String[] array = { "\u4e1c\u65b9\u7fbd", "\u53f6\u5578\u5170", "\u51b7\u6708", "\u7075\u513f", "\u9879\u4e49", "\u4e1c\u65b9\u7fbd1" };
        for (int i = 0; i < array.length; ++i) {
            if (s.equals(array[i])) {
                return findEffectIndex("head" + i);
            }
        }
        return -1;
    }
    
    /**
     * Plays scripted scene n, one frame per call. drawSceneSprite and setSceneTiming act only when
     * frame equals their first argument, so each call schedules something for that frame. n2 of 1
     * mirrors x as screenWidth - x. When frame reaches frameTotal both reset and the battle step
     * advances. An unlisted n keeps the old frameTotal, which is 0 after a finished scene, so it
     * ends on the first call.
     */
    public void updateDialogScene(final int n, final int n2) {
        switch (n) {
            case 2: {
                this.frameTotal = 43;
                if (this.frame == 0) {
                    // Snow is seeded at frame 0, falls on frames 1..27, and gets the flash overlay
                    // from frame 26.
                    this.initSnow(n2 == 1);
                }
                if (this.frame >= 1 && this.frame <= 27) {
                    this.drawSnow(n2 == 1);
                }
                if (this.frame >= 26) {
                    this.drawFlashRect(0, 20);
                }
                this.drawSceneSprite(26, (n2 == 1) ? (StageMap.screenWidth - 80) : 80, 200, 18, 0, 350);
                this.drawSceneSprite(26, (n2 == 1) ? (StageMap.screenWidth - 80) : 80, 170, 20, 0, 350);
                this.drawSceneSprite(27, (n2 == 1) ? (StageMap.screenWidth - 40) : 40, 155, 18, 0, 350);
                this.drawSceneSprite(27, (n2 == 1) ? (StageMap.screenWidth - 40) : 40, 125, 20, 0, 350);
                this.drawSceneSprite(28, (n2 == 1) ? (StageMap.screenWidth - 60) : 60, 220, 18, 0, 350);
                this.drawSceneSprite(28, (n2 == 1) ? (StageMap.screenWidth - 60) : 60, 190, 20, 0, 350);
                this.drawSceneSprite(29, (n2 == 1) ? (StageMap.screenWidth - 20) : 20, 185, 18, 0, 350);
                this.drawSceneSprite(29, (n2 == 1) ? (StageMap.screenWidth - 20) : 20, 155, 20, 0, 350);
                break;
            }
            case 6: {
                this.frameTotal = 30;
                if (this.frame == 0) {
                    // Frame 0 places the 40 streak particles; each later frame flashes and moves
                    // them.
                    this.scatterSprites();
                }
                else {
                    this.drawFlashRect(0, 20);
                    this.moveSprites();
                }
                this.drawSceneSprite(10, (n2 == 1) ? (StageMap.screenWidth - 100) : 100, 152, 23, n2, 233);
                this.drawSceneSprite(11, (n2 == 1) ? (StageMap.screenWidth - 80) : 80, 90, 23, n2, 171);
                this.drawSceneSprite(11, (n2 == 1) ? (StageMap.screenWidth - 130) : 130, 120, 23, n2, 201);
                this.drawSceneSprite(12, (n2 == 1) ? (StageMap.screenWidth - 155) : 155, 160, 23, n2, 241);
                this.drawSceneSprite(13, (n2 == 1) ? (StageMap.screenWidth - 80) : 80, 135, 23, n2, 216);
                this.drawSceneSprite(13, (n2 == 1) ? (StageMap.screenWidth - 115) : 115, 110, 23, n2, 191);
                this.drawSceneSprite(14, (n2 == 1) ? (StageMap.screenWidth - 160) : 160, 78, 23, n2, 159);
                this.drawSceneSprite(14, (n2 == 1) ? (StageMap.screenWidth - 100) : 100, 78, 23, n2, 159);
                this.drawSceneSprite(15, (n2 == 1) ? (StageMap.screenWidth - 155) : 155, 128, 23, n2, 209);
                this.drawSceneSprite(15, (n2 == 1) ? (StageMap.screenWidth - 100) : 100, 135, 23, n2, 216);
                this.drawSceneSprite(16, (n2 == 1) ? (StageMap.screenWidth - 100) : 100, 152, 23, n2, 233);
                this.drawSceneSprite(17, (n2 == 1) ? (StageMap.screenWidth - 80) : 80, 90, 23, n2, 171);
                this.drawSceneSprite(17, (n2 == 1) ? (StageMap.screenWidth - 130) : 130, 120, 23, n2, 201);
                this.drawSceneSprite(18, (n2 == 1) ? (StageMap.screenWidth - 155) : 155, 160, 23, n2, 241);
                this.drawSceneSprite(19, (n2 == 1) ? (StageMap.screenWidth - 80) : 80, 135, 23, n2, 216);
                this.drawSceneSprite(19, (n2 == 1) ? (StageMap.screenWidth - 115) : 115, 110, 23, n2, 191);
                this.drawSceneSprite(20, (n2 == 1) ? (StageMap.screenWidth - 160) : 160, 78, 23, n2, 159);
                this.drawSceneSprite(20, (n2 == 1) ? (StageMap.screenWidth - 100) : 100, 78, 23, n2, 159);
                this.drawSceneSprite(21, (n2 == 1) ? (StageMap.screenWidth - 155) : 155, 128, 23, n2, 209);
                this.drawSceneSprite(21, (n2 == 1) ? (StageMap.screenWidth - 100) : 100, 135, 23, n2, 216);
                // Starts a 12-tick camera jolt at frame 13.
                this.setSceneTiming(13, 12);
                break;
            }
            case 18: {
                this.frameTotal = 23;
                this.drawFlashRect(0, 20);
                this.drawSceneSprite(1, (n2 == 1) ? (StageMap.screenWidth - 80) : 80, 150, 27, n2, 350);
                this.drawSceneSprite(6, (n2 == 1) ? (StageMap.screenWidth - 16) : 16, 200, 27, n2, 350);
                this.drawSceneSprite(11, (n2 == 1) ? (StageMap.screenWidth - 90) : 90, 220, 27, n2, 350);
                this.drawSceneSprite(16, (n2 == 1) ? (StageMap.screenWidth - 25) : 25, 150, 29, 0, 180);
                this.drawSceneSprite(16, (n2 == 1) ? (StageMap.screenWidth - 90) : 90, 150, 29, 0, 180);
                this.drawSceneSprite(16, (n2 == 1) ? (StageMap.screenWidth - 25) : 25, 220, 29, 0, 250);
                this.drawSceneSprite(16, (n2 == 1) ? (StageMap.screenWidth - 90) : 90, 220, 29, 0, 250);
                this.drawSceneSprite(16, (n2 == 1) ? (StageMap.screenWidth - 58) : 58, 180, 29, 0, 210);
                break;
            }
            case 23: {
                this.frameTotal = 30;
                this.drawSceneSprite(10, (n2 == 1) ? (StageMap.screenWidth - 100) : 100, 152, 23, n2, 233);
                this.drawSceneSprite(11, (n2 == 1) ? (StageMap.screenWidth - 80) : 80, 90, 23, n2, 171);
                this.drawSceneSprite(11, (n2 == 1) ? (StageMap.screenWidth - 130) : 130, 120, 23, n2, 201);
                this.drawSceneSprite(12, (n2 == 1) ? (StageMap.screenWidth - 155) : 155, 160, 23, n2, 241);
                this.drawSceneSprite(13, (n2 == 1) ? (StageMap.screenWidth - 80) : 80, 135, 23, n2, 216);
                this.drawSceneSprite(13, (n2 == 1) ? (StageMap.screenWidth - 115) : 115, 110, 23, n2, 191);
                this.drawSceneSprite(14, (n2 == 1) ? (StageMap.screenWidth - 160) : 160, 78, 23, n2, 159);
                this.drawSceneSprite(14, (n2 == 1) ? (StageMap.screenWidth - 100) : 100, 78, 23, n2, 159);
                this.drawSceneSprite(15, (n2 == 1) ? (StageMap.screenWidth - 155) : 155, 128, 23, n2, 209);
                this.drawSceneSprite(15, (n2 == 1) ? (StageMap.screenWidth - 100) : 100, 135, 23, n2, 216);
                this.drawSceneSprite(16, (n2 == 1) ? (StageMap.screenWidth - 100) : 100, 152, 23, n2, 233);
                this.drawSceneSprite(17, (n2 == 1) ? (StageMap.screenWidth - 80) : 80, 90, 23, n2, 171);
                this.drawSceneSprite(17, (n2 == 1) ? (StageMap.screenWidth - 130) : 130, 120, 23, n2, 201);
                this.drawSceneSprite(18, (n2 == 1) ? (StageMap.screenWidth - 155) : 155, 160, 23, n2, 241);
                this.drawSceneSprite(19, (n2 == 1) ? (StageMap.screenWidth - 80) : 80, 135, 23, n2, 216);
                this.drawSceneSprite(19, (n2 == 1) ? (StageMap.screenWidth - 115) : 115, 110, 23, n2, 191);
                this.drawSceneSprite(20, (n2 == 1) ? (StageMap.screenWidth - 160) : 160, 78, 23, n2, 159);
                this.drawSceneSprite(20, (n2 == 1) ? (StageMap.screenWidth - 100) : 100, 78, 23, n2, 159);
                this.drawSceneSprite(21, (n2 == 1) ? (StageMap.screenWidth - 155) : 155, 128, 23, n2, 209);
                this.drawSceneSprite(21, (n2 == 1) ? (StageMap.screenWidth - 100) : 100, 135, 23, n2, 216);
                this.setSceneTiming(13, 12);
                break;
            }
            // Scene 35 adds no effects here; it only sets a 38-frame length.
            case 35: {
                this.frameTotal = 38;
                break;
            }
        }
        if (++this.frame >= this.frameTotal) {
            this.frame = (this.frameTotal = 0);
            this.advanceStep();
        }
    }
    
    /**
     * Uses the same frame scheme as updateDialogScene, applied to each hero in array at its
     * screenX and screenY. The frame advances once per call, after all targets, so every target
     * gets its effects on the same frame. An empty array sets no frameTotal.
     */
    public void updateSceneLayer(final int n, final Hero[] array, final int n2) {
        for (int i = 0; i < array.length; ++i) {
            switch (n) {
                case 1: {
                    this.frameTotal = 42;
                    this.drawFlashRect(0, 20);
                    this.drawSceneSprite(4, array[i].screenX, array[i].screenY, 44, 0, 350);
                    this.drawSceneSprite(7, array[i].screenX, array[i].screenY, 43, 0, 350);
                    this.drawSceneSprite(17, array[i].screenX, array[i].screenY, 44, 0, 350);
                    this.drawSceneSprite(20, array[i].screenX, array[i].screenY, 43, 0, 350);
                    this.drawSceneSprite(22, array[i].screenX, array[i].screenY, 44, 0, 350);
                    this.drawSceneSprite(25, array[i].screenX, array[i].screenY, 43, 0, 350);
                    // Starts a 23-tick jolt at frame 10.
                    this.setSceneTiming(10, 23);
                    break;
                }
                case 2: {
                    this.frameTotal = 43;
                    if (this.frame == 0) {
                        this.initSnow(n2 == 1);
                    }
                    if (this.frame >= 1 && this.frame <= 27) {
                        this.drawSnow(n2 == 1);
                    }
                    if (this.frame >= 26) {
                        this.drawFlashRect(0, 20);
                    }
                    this.drawSceneSprite(26, (n2 == 1) ? (StageMap.screenWidth - 80) : 80, 200, 18, 0, 350);
                    this.drawSceneSprite(26, (n2 == 1) ? (StageMap.screenWidth - 80) : 80, 170, 20, 0, 350);
                    this.drawSceneSprite(27, (n2 == 1) ? (StageMap.screenWidth - 40) : 40, 155, 18, 0, 350);
                    this.drawSceneSprite(27, (n2 == 1) ? (StageMap.screenWidth - 40) : 40, 125, 20, 0, 350);
                    this.drawSceneSprite(28, (n2 == 1) ? (StageMap.screenWidth - 60) : 60, 220, 18, 0, 350);
                    this.drawSceneSprite(28, (n2 == 1) ? (StageMap.screenWidth - 60) : 60, 190, 20, 0, 350);
                    this.drawSceneSprite(29, (n2 == 1) ? (StageMap.screenWidth - 20) : 20, 185, 18, 0, 350);
                    this.drawSceneSprite(29, (n2 == 1) ? (StageMap.screenWidth - 20) : 20, 155, 20, 0, 350);
                    break;
                }
                case 3: {
                    this.frameTotal = 21;
                    this.drawSceneSprite(1, array[i].screenX + ((n2 == 1) ? (-70) : 70), array[i].screenY, 28, n2, array[i].screenY + 30 + 1);
                    this.drawSceneSprite(7, array[i].screenX, array[i].screenY, 17, n2, array[i].screenY + 30 + 1);
                    this.drawSceneSprite(11, array[i].screenX, array[i].screenY, 17, n2, array[i].screenY + 30 + 1);
                    this.drawSceneSprite(15, array[i].screenX, array[i].screenY, 17, n2, array[i].screenY + 30 + 1);
                    break;
                }
                case 4: {
                    this.frameTotal = 65;
                    if (this.frame >= 1) {
                        this.drawFlashRect(0, 20);
                    }
                    // The anchor is taken at frame 1, 55 px to the side given by n2. The effect
                    // added at frame 54 appears there even if the target has moved.
                    if (this.frame == 1) {
                        this.anchorX = (short)(array[i].screenX + ((n2 == 1) ? (-55) : 55));
                        this.anchorY = (short)(array[i].screenY - 22);
                    }
                    this.setSceneTiming(28, 10);
                    this.drawSceneSprite(1, array[i].screenX + ((n2 == 1) ? (-55) : 55), array[i].screenY, 24, n2, array[i].screenY + 30 + 1);
                    this.drawSceneSprite(28, array[i].screenX - 5, array[i].screenY - 40, 22, 0, array[i].screenY + 30 + 1);
                    this.drawSceneSprite(30, array[i].screenX + 10, array[i].screenY - 30, 22, 0, array[i].screenY + 30 + 1);
                    this.drawSceneSprite(32, array[i].screenX - 15, array[i].screenY - 20, 22, 0, array[i].screenY + 30 + 1);
                    this.drawSceneSprite(34, array[i].screenX + 5, array[i].screenY - 10, 22, 0, array[i].screenY + 30 + 1);
                    this.drawSceneSprite(34, array[i].screenX, array[i].screenY, 22, 0, array[i].screenY + 30 + 1);
                    this.drawSceneSprite(54, this.anchorX, this.anchorY, 22, 0, 350);
                    break;
                }
                case 5: {
                    this.frameTotal = 24;
                    this.setSceneTiming(4, 6);
                    // The anchor is saved at frame 1, 2 px below the target, and used at frame 18.
                    if (this.frame == 1) {
                        this.anchorX = (short)array[i].screenX;
                        this.anchorY = (short)(array[i].screenY + 2);
                    }
                    this.drawSceneSprite(1, array[i].screenX, array[i].screenY - 118, 25, 0, array[i].screenY + 30 + 1);
                    this.drawSceneSprite(3, array[i].screenX, array[i].screenY, 15, 0, array[i].screenY + 30);
                    this.drawSceneSprite(4, array[i].screenX, array[i].screenY, 27, 0, 20);
                    this.drawSceneSprite(18, this.anchorX, this.anchorY, 26, 0, 350);
                    break;
                }
                case 7: {
                    this.frameTotal = 15;
                    this.drawSceneSprite(1, array[i].screenX, array[i].screenY, 16, 0, array[i].screenY + 30 + 1);
                    break;
                }
                case 8: {
                    this.frameTotal = 10;
                    this.drawSceneSprite(1, array[i].screenX - 10, array[i].screenY - 25, 22, 0, array[i].screenY + 30 + 1);
                    this.drawSceneSprite(1, array[i].screenX - 10, array[i].screenY - 25, 17, 1, array[i].screenY + 30 + 1);
                    this.drawSceneSprite(4, array[i].screenX + 5, array[i].screenY - 15, 22, 0, array[i].screenY + 30 + 1);
                    this.drawSceneSprite(4, array[i].screenX + 5, array[i].screenY - 15, 17, 1, array[i].screenY + 30 + 1);
                    this.drawSceneSprite(6, array[i].screenX - 3, array[i].screenY - 5, 22, 0, array[i].screenY + 30 + 1);
                    this.drawSceneSprite(6, array[i].screenX - 3, array[i].screenY - 5, 17, 1, array[i].screenY + 30 + 1);
                    break;
                }
                case 9: {
                    this.frameTotal = 26;
                    this.drawFlashRect(0, 20);
                    this.drawSceneSprite(1, 0, array[i].screenY - 17, 8, 0, array[i].screenY + 31);
                    this.drawSceneSprite(1, 120, array[i].screenY - 17, 8, 0, array[i].screenY + 31);
                    this.drawSceneSprite(1, array[i].screenX, array[i].screenY, 30, 0, array[i].screenY + 31);
                    this.drawSceneSprite(4, array[i].screenX, array[i].screenY - 10, 17, 1, array[i].screenY + 30 + 1);
                    this.drawSceneSprite(7, array[i].screenX, array[i].screenY - 10, 17, 1, array[i].screenY + 30 + 1);
                    this.drawSceneSprite(10, array[i].screenX, array[i].screenY - 10, 17, 1, array[i].screenY + 30 + 1);
                    this.drawSceneSprite(13, array[i].screenX, array[i].screenY - 10, 17, 1, array[i].screenY + 30 + 1);
                    this.drawSceneSprite(16, array[i].screenX, array[i].screenY - 10, 17, 1, array[i].screenY + 30 + 1);
                    this.drawSceneSprite(19, array[i].screenX, array[i].screenY - 10, 17, 1, array[i].screenY + 30 + 1);
                    this.drawSceneSprite(22, array[i].screenX, array[i].screenY - 20, 22, 0, array[i].screenY + 30 + 1);
                    break;
                }
                case 10: {
                    this.frameTotal = 19;
                    this.drawSceneSprite(1, array[i].screenX - 5, array[i].screenY - 12, 30, 0, array[i].screenY + 31);
                    this.drawSceneSprite(2, array[i].screenX, array[i].screenY, 30, 0, array[i].screenY + 31);
                    this.drawSceneSprite(3, array[i].screenX + 5, array[i].screenY + 12, 30, 0, array[i].screenY + 31);
                    this.drawSceneSprite(3, array[i].screenX, array[i].screenY - 10, 17, 1, array[i].screenY + 30 + 1);
                    this.drawSceneSprite(7, array[i].screenX + 5, array[i].screenY - 12, 30, 1, array[i].screenY + 31);
                    this.drawSceneSprite(8, array[i].screenX, array[i].screenY, 30, 1, array[i].screenY + 31);
                    this.drawSceneSprite(9, array[i].screenX - 5, array[i].screenY + 12, 30, 1, array[i].screenY + 31);
                    this.drawSceneSprite(9, array[i].screenX, array[i].screenY - 10, 17, 1, array[i].screenY + 30 + 1);
                    this.drawSceneSprite(14, array[i].screenX, array[i].screenY - 12, 30, 0, array[i].screenY + 31);
                    this.drawSceneSprite(14, array[i].screenX, array[i].screenY, 30, 0, array[i].screenY + 31);
                    this.drawSceneSprite(14, array[i].screenX, array[i].screenY + 12, 30, 0, array[i].screenY + 31);
                    this.drawSceneSprite(14, array[i].screenX, array[i].screenY - 12, 30, 1, array[i].screenY + 31);
                    this.drawSceneSprite(14, array[i].screenX, array[i].screenY, 30, 1, array[i].screenY + 31);
                    this.drawSceneSprite(14, array[i].screenX, array[i].screenY + 12, 30, 1, array[i].screenY + 31);
                    this.drawSceneSprite(14, array[i].screenX, array[i].screenY - 10, 17, 1, array[i].screenY + 30 + 1);
                    break;
                }
                case 11: {
                    this.frameTotal = 13;
                    this.drawSceneSprite(1, array[i].screenX, array[i].screenY, 27, n2, 30);
                    this.drawSceneSprite(5, array[i].screenX, array[i].screenY, 27, n2, 30);
                    this.drawSceneSprite(4, array[i].screenX, array[i].screenY, 29, n2, array[i].screenY + 30 + 1);
                    this.drawSceneSprite(9, array[i].screenX, array[i].screenY, 27, n2, 30);
                    this.setSceneTiming(4, 5);
                    break;
                }
                case 12: {
                    this.frameTotal = 40;
                    this.drawFlashRect(0, 20);
                    this.drawSceneSprite(1, array[i].screenX - 70, array[i].screenY, 28, 1, array[i].screenY + 30 + 1);
                    this.drawSceneSprite(21, array[i].screenX, array[i].screenY, 6, 0, array[i].screenY + 30 + 1);
                    this.drawSceneSprite(27, array[i].screenX - 65 - 15, array[i].screenY - 40 + 8, 23, 1, array[i].screenY + 30 + 1);
                    this.drawSceneSprite(28, array[i].screenX - 65, array[i].screenY - 40, 23, 1, array[i].screenY + 30 + 1);
                    this.drawSceneSprite(29, array[i].screenX - 65 + 10, array[i].screenY - 40 - 5, 23, 1, array[i].screenY + 30 + 1);
                    this.drawSceneSprite(33, array[i].screenX - 8, array[i].screenY - 30, 4, 0, array[i].screenY + 30 + 1);
                    this.drawSceneSprite(34, array[i].screenX + 10, array[i].screenY - 20, 4, 0, array[i].screenY + 30 + 1);
                    this.drawSceneSprite(35, array[i].screenX - 15, array[i].screenY - 10, 4, 0, array[i].screenY + 30 + 1);
                    break;
                }
                case 13: {
                    this.frameTotal = 10;
                    this.drawSceneSprite(1, array[i].screenX, array[i].screenY, 6, 0, array[i].screenY + 30 + 1);
                    this.drawSceneSprite(6, array[i].screenX, array[i].screenY - 25, 4, 0, array[i].screenY + 30 + 1);
                    break;
                }
                case 14: {
                    this.frameTotal = 10;
                    this.drawSceneSprite(1, array[i].screenX - 24, array[i].screenY, 12, 1, array[i].screenY + 30 + 1);
                    this.drawSceneSprite(3, array[i].screenX, array[i].screenY, 12, 1, array[i].screenY + 30 + 1);
                    this.drawSceneSprite(5, array[i].screenX + 24, array[i].screenY, 12, 1, array[i].screenY + 30 + 1);
                    this.setSceneTiming(1, 8);
                    break;
                }
                case 15: {
                    this.frameTotal = 11;
                    this.drawSceneSprite(1, array[i].screenX - 15, array[i].screenY - 10, 14, 0, array[i].screenY + 30 + 1);
                    this.drawSceneSprite(4, array[i].screenX + 5, array[i].screenY - 5, 14, 0, array[i].screenY + 30 + 1);
                    this.drawSceneSprite(6, array[i].screenX - 3, array[i].screenY + 2, 14, 0, array[i].screenY + 30 + 1);
                    break;
                }
                case 16: {
                    this.frameTotal = 6;
                    this.drawSceneSprite(1, array[i].screenX, array[i].screenY, 31, 0, array[i].screenY + 30 + 1);
                    break;
                }
                case 17: {
                    this.frameTotal = 9;
                    this.drawSceneSprite(1, array[i].screenX, array[i].screenY - 15, 11, 0, array[i].screenY + 30 + 1);
                    break;
                }
                case 26: {
                    this.frameTotal = 17;
                    this.drawSceneSprite(3, array[i].screenX, array[i].screenY, 26, n2, array[i].screenY + 30 + 1);
                    this.drawSceneSprite(7, array[i].screenX, array[i].screenY, 26, n2, array[i].screenY + 30 + 1);
                    this.drawSceneSprite(8, array[i].screenX, array[i].screenY, 22, n2, array[i].screenY + 30 + 1);
                    this.drawSceneSprite(11, array[i].screenX, array[i].screenY, 22, n2, array[i].screenY + 30 + 1);
                    break;
                }
                case 35: {
                    this.frameTotal = 38;
                    this.drawSceneSprite(9, array[i].screenX, array[i].screenY, 11, 0, 350);
                    this.drawSceneSprite(9, array[i].screenX, array[i].screenY - 15, 11, 0, 350);
                    this.drawSceneSprite(15, array[i].screenX, array[i].screenY, 36, 0, 350);
                    this.drawSceneSprite(20, array[i].screenX, array[i].screenY, 36, 0, 350);
                    break;
                }
                case 38: {
                    this.frameTotal = 15;
                    // This effect is placed relative to the camera, not the target.
                    this.drawSceneSprite(1, StageMap.cameraX + 120, StageMap.cameraY + 170 - 30, 47, 0, 170);
                    this.drawSceneSprite(3, array[i].screenX, array[i].screenY, 16, 0, array[i].screenY + 31);
                    break;
                }
                case 39: {
                    this.frameTotal = 18;
                    this.drawSceneSprite(1, array[i].screenX + ((n2 == 0) ? 30 : (-30)), array[i].screenY, 48, (n2 == 0) ? 1 : 0, array[i].screenY + 31);
                    this.drawSceneSprite(16, array[i].screenX, array[i].screenY, 37, 0, array[i].screenY + 31);
                    break;
                }
                case 40: {
                    this.frameTotal = 30;
                    this.drawSceneSprite(1, (n2 == 1) ? (StageMap.screenWidth - 80) : 80, 150, 39, n2, 350);
                    this.drawSceneSprite(19, array[i].screenX, array[i].screenY, 17, 0, 350);
                    this.drawSceneSprite(21, array[i].screenX, array[i].screenY, 17, 0, 350);
                    this.drawSceneSprite(23, array[i].screenX, array[i].screenY, 17, 0, 350);
                    this.drawSceneSprite(25, array[i].screenX, array[i].screenY, 17, 0, 350);
                    this.drawSceneSprite(27, array[i].screenX, array[i].screenY, 17, 0, 350);
                    break;
                }
                case 41: {
                    this.frameTotal = 29;
                    this.drawFlashRect(0, 20);
                    // Frames 5, 9, 13 and 17 each add the effect whose number is the frame itself
                    // and draw a fresh wave line.
                    if (this.frame % 4 == 1 && this.frame < 20 && this.frame > 1) {
                        this.drawSceneSprite(this.frame, (n2 == 1) ? (StageMap.screenWidth - 55) : 55, 170, 10, 0, 21);
                        this.drawWave();
                    }
                    this.drawSceneSprite(1, array[i].screenX, array[i].screenY, 6, 0, 350);
                    this.drawSceneSprite(5, array[i].screenX, array[i].screenY, 6, 0, 350);
                    this.drawSceneSprite(10, array[i].screenX, array[i].screenY, 6, 0, 350);
                    this.drawSceneSprite(15, array[i].screenX, array[i].screenY, 6, 0, 350);
                    this.drawSceneSprite(20, array[i].screenX, array[i].screenY, 6, 0, 350);
                    this.drawSceneSprite(21, (n2 == 1) ? (StageMap.screenWidth - 80) : 80, StageMap.cameraY + 150, 42, n2, 350);
                    this.drawSceneSprite(24, (n2 == 1) ? (StageMap.screenWidth - 160) : 160, StageMap.cameraY + 210, 42, n2, 350);
                    this.drawSceneSprite(27, (n2 == 1) ? (StageMap.screenWidth - 30) : 30, StageMap.cameraY + 200, 42, n2, 350);
                    this.setSceneTiming(1, 20);
                    break;
                }
            }
        }
        if (++this.frame >= this.frameTotal) {
            this.frame = (this.frameTotal = 0);
            this.advanceStep();
        }
    }
    
    /**
     * Adds the effect only on its chosen frame; on every other frame nothing happens.
     */
    void drawSceneSprite(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        if (this.frame == n) {
            EffectRenderer.addEffect(n2, n3, n4, n5, n6);
        }
    }
    
    /**
     * Starts a camera jolt of n2 ticks at frame n; n2 is cast to byte.
     */
    void setSceneTiming(final int n, final int n2) {
        if (this.frame == n) {
            GameWorld.scrollTicks = (byte)n2;
        }
    }
    
    /**
     * Ten particles start along a row from x 8, or half the screen plus 8 when mirrored, spaced
     * 10..14 px times their index. Each starts at y -40..10 with a random animation frame 0..7.
     */
    void initSnow(final boolean b) {
        this.particles = new short[10][3];
        for (int i = 0; i < this.particles.length; ++i) {
            this.particles[i][0] = (short)((b ? (StageMap.screenWidth / 2 + 8) : 8) + i * randomRange(10, 14));
            this.particles[i][1] = (short)(10 - randomInt(50));
            this.particles[i][2] = (short)randomInt(7);
        }
    }
    
    /**
     * Each call moves every particle -2..2 px sideways and 4..7 px down and steps its 8-frame
     * animation, whose cells are 13 px wide.
     */
    void drawSnow(final boolean b) {
        for (int i = 0; i < this.particles.length; ++i) {
            this.particles[i][0] += randomInt(2) * ((randomInt(1) == 0) ? -1 : 1);
            this.particles[i][1] += randomRange(4, 7);
            Painter.drawImage(31, this.particles[i][0] - 6, this.particles[i][1] + 6, this.particles[i][2] * 13, 0, 13, 12, 36, (byte)0, 350);
            if (++this.particles[i][2] >= 8) {
                this.particles[i][2] = 0;
            }
        }
    }
    
    /**
     * Spreads the 40 particles over the visible area, each with clip 0..2.
     */
    public void scatterSprites() {
        for (int i = 0; i < this.snowflakes.length; ++i) {
            this.snowflakes[i][0] = (short)(StageMap.cameraX + randomInt(StageMap.screenWidth));
            this.snowflakes[i][1] = (short)(StageMap.cameraY + randomInt(StageMap.screenHeight));
            this.snowflakes[i][2] = (short)randomInt(2);
        }
    }
    
    /**
     * Particles move 6 px left and 12 px down per call. One that passes 10 px beyond the left edge
     * or 20 px below the bottom respawns anywhere on screen.
     */
    public void moveSprites() {
        for (int i = 0; i < this.snowflakes.length; ++i) {
            this.snowflakes[i][0] -= 6;
            this.snowflakes[i][1] += 12;
            if (this.snowflakes[i][0] <= StageMap.cameraX - 10 || this.snowflakes[i][1] >= StageMap.cameraY + StageMap.screenHeight + 20) {
                this.snowflakes[i][0] = (short)(StageMap.cameraX + randomInt(StageMap.screenWidth));
                this.snowflakes[i][1] = (short)(StageMap.cameraY + randomInt(StageMap.screenHeight));
                this.snowflakes[i][2] = (short)randomInt(2);
            }
            Painter.drawFrame(251, this.snowflakes[i][0], this.snowflakes[i][1], this.snowFrames[this.snowflakes[i][2]], 36, (byte)0, 600);
        }
    }
    
    /**
     * Queues an animated move from (n, n2) to (n3, n4); n5 selects the side offset and the image
     * flip.
     */
    void addWaypoint(final int n, final int n2, final int n3, final int n4, final int n5) {
        GameWorld.pendingLines.addElement(new int[] { n, n2, n3, n4, n5, 0 });
    }
    
    /**
     * Each entry advances one step per call through eight offsets: three small steps from the
     * start (4 px in x, 3 px in y), three steps short of the end, then the end, skipping the
     * middle. Example: (0, 0) to (100, 30) visits x 0, 4, 8, 12, 88, 92, 96, 100 and y 0, 3, 6, 9,
     * 21, 24, 27, 30. A finished entry is removed and i steps back so the next entry is not
     * skipped.
     */
    void drawWaypoints() {
        for (int i = 0; i < GameWorld.pendingLines.size(); ++i) {
            final int[] array = (int[])GameWorld.pendingLines.elementAt(i);
            final int n = (array[2] - array[0] > 0) ? 4 : -4;
            final int n2 = (array[3] - array[1] > 0) ? 3 : ((array[3] - array[1] == 0) ? 0 : -3);
            final int[][] array2 = { { 0, n, n * 2, n * 3, array[2] - array[0] - n * 3, array[2] - array[0] - n * 2, array[2] - array[0] - n, array[2] - array[0] }, { 0, n2, n2 * 2, n2 * 3, array[3] - array[1] - n2 * 3, array[3] - array[1] - n2 * 2, array[3] - array[1] - n2, array[3] - array[1] } };
            // Side 0 draws 49 px left of the point without flip; any other side draws 20 px left,
            // flipped. The last argument is y + 31.
            Painter.drawMarker(32, array[0] + array2[0][array[5]] + ((array[4] == 0) ? (-49) : (-20)), array[1] + array2[1][array[5]], 36, (array[4] == 0) ? ((byte)0) : ((byte)1), array[1] + array2[1][array[5]] + 31);
            if (++array[5] >= array2[0].length) {
                GameWorld.pendingLines.removeElementAt(i);
                --i;
            }
        }
    }
    
    /**
     * Groups codes 15..29 into classes 0..6; any other code also gives 0.
     */
    byte categoryOf(final byte b) {
        switch (b) {
            case 15:
            case 16:
            case 20: {
                return 0;
            }
            case 17: {
                return 1;
            }
            case 18:
            case 21: {
                return 2;
            }
            case 19: {
                return 3;
            }
            case 22:
            case 23:
            case 24:
            case 25: {
                return 4;
            }
            case 26: {
                return 5;
            }
            case 27:
            case 28:
            case 29: {
                return 6;
            }
            default: {
                return 0;
            }
        }
    }
    
    /**
     * Four-frame loop keyed on animTick2, each frame with its own offset and clip.
     */
    void drawEffectIcon(final int n, final int n2, final int n3) {
        final int n4 = GameCanvas.animTick2 % 4;
        final byte[][] array = { { -7, -7, -6, -8 }, { 5, 8, 7, 7 } };
        final byte[][] array2 = { { 0, 2, 15, 13 }, { 15, 0, 15, 17 }, { 30, 2, 13, 14 }, { 43, 1, 17, 15 } };
        Painter.drawFrame(41, n + array[0][n4], n2 + array[1][n4], array2[n4], 36, (byte)0, n3);
    }
    
    /**
     * Scatters 25 particles from 80 px left to 80 px right of the sprite and from 100 px above to
     * 20 px below it, with clip 0..3 and speed 2..6. The array is shared, so calling this for
     * several sprites keeps only the last set.
     */
    public void initSparks(final MapSprite mapSprite) {
        this.sparks = new short[25][4];
        for (int i = 0; i < this.sparks.length; ++i) {
            this.sparks[i][0] = (short)randomRange(mapSprite.posX - 80, mapSprite.posX + 80);
            this.sparks[i][1] = (short)randomRange(mapSprite.posY - 100, mapSprite.posY + 20);
            this.sparks[i][2] = (short)randomInt(3);
            this.sparks[i][3] = (short)randomRange(2, 6);
        }
    }
    
    /**
     * Runs only for type 2 sprites. Particles rise by their speed and, once 100 px above the
     * sprite, respawn inside the same box with speed 4..6. initSparks must have run first.
     */
    public void updateSparks(final MapSprite mapSprite) {
        if (mapSprite.type == 2) {
            for (int i = 0; i < this.sparks.length; ++i) {
                this.sparks[i][1] -= this.sparks[i][3];
                if (this.sparks[i][1] <= mapSprite.posY - 100) {
                    this.sparks[i][0] = (short)randomRange(mapSprite.posX - 80, mapSprite.posX + 80);
                    this.sparks[i][1] = (short)randomRange(mapSprite.posY - 100, mapSprite.posY + 20);
                    this.sparks[i][2] = (short)randomInt(3);
                    this.sparks[i][3] = (short)randomRange(4, 6);
                }
                Painter.drawFrame(3, this.sparks[i][0], this.sparks[i][1], this.sparkFrames[this.sparks[i][2]], 36, (byte)0, mapSprite.posY + 31);
            }
        }
    }
    
    /**
     * Places ten points at x 90..280 and y from 50 to 199 below the camera top, each with speed
     * 1..3.
     */
    public void initFloaters() {
        GameWorld.stars = new short[10][2];
        GameWorld.starSpeed = new byte[10];
        for (int i = 0; i < 10; ++i) {
            GameWorld.stars[i][0] = (short)randomRange(90, 280);
            GameWorld.stars[i][1] = (short)(randomInt(9999) % 150 + StageMap.cameraY + 50);
            GameWorld.starSpeed[i] = (byte)(randomInt(9999) % 3 + 1);
        }
    }
    
    /**
     * Points move up and left by their speed. When the x before the move was under 20, the point
     * restarts at (116, 140) with a new speed.
     */
    public void updateFloaters() {
        for (int i = 0; i < 10; ++i) {
            GameWorld.stars[i][0] -= GameWorld.starSpeed[i];
            GameWorld.stars[i][1] -= GameWorld.starSpeed[i];
            if (GameWorld.stars[i][0] + GameWorld.starSpeed[i] < 20) {
                GameWorld.stars[i][0] = 116;
                GameWorld.stars[i][1] = 140;
                GameWorld.starSpeed[i] = (byte)(randomInt(9999) % 3 + 1);
            }
        }
    }
    
    /**
     * A random clip 0..2 is picked on every draw, so the points flicker.
     */
    public void drawFloaters() {
        for (int i = 0; i < 10; ++i) {
            Painter.drawFrame(94, GameWorld.stars[i][0], GameWorld.stars[i][1], this.starFrames[randomInt(2)], 36, (byte)0, 4800);
        }
    }
    
    /**
     * The line is 119 or 120 rows long and starts 70 or 71 px right of the camera. Each row shifts
     * 2 px left or right at random, left slightly more often because a draw of 0 counts as left.
     */
    void buildWaveLine() {
        final int n = Math.abs(randomRange(-1, 1)) % 20 + 119;
        this.waveXs = new int[n];
        this.waveXs[0] = StageMap.cameraX + 70 + Math.abs(randomRange(-10, 10)) % 2;
        for (int i = 1; i < n; ++i) {
            this.waveXs[i] = this.waveXs[i - 1] + ((randomRange(-10, 10) > 0) ? 2 : -2);
        }
    }
    
    /**
     * Draws one segment per row starting at row 41; the line is rebuilt on each call, so it
     * changes every time.
     */
    void drawWave() {
        this.buildWaveLine();
        for (int i = 0; i < this.waveXs.length - 1; ++i) {
            Painter.drawLine((byte)3, this.waveXs[i], 41 + i, this.waveXs[i + 1], 42 + i, 20, 16711606, 350);
        }
    }
    
    /**
     * Starts the sprite 40 px outside the view, n px below the camera top. With flyerRight it
     * starts past the right edge, measured with a fixed width of 240, and moves left; otherwise it
     * starts past the left edge.
     */
    public static void startFlyer(final short n, final boolean flyerRight) {
        GameWorld.flyerRight = flyerRight;
        if (GameWorld.flyerRight) {
            GameWorld.flyerPos = new short[] { (short)(StageMap.cameraX + 240 + 40), (short)(StageMap.cameraY + n) };
        }
        else {
            GameWorld.flyerPos = new short[] { (short)(StageMap.cameraX - 40), (short)(StageMap.cameraY + n) };
        }
    }
    
    /**
     * Moves 6 px per call and alternates two poses every four animation ticks, mirroring the pose
     * when moving right. Three dots trail 30, 50 and 70 px behind. Once more than 60 px outside
     * either side of the 240 px view, it is cleared, sound 68 plays and sprite 0's fireCallback
     * runs.
     */
    public static void updateFlyer() {
        if (GameWorld.flyerPos == null) {
            return;
        }
        final byte[][] array = { { 0, 0, 1, 22, 25, -3, -25 }, { 1, 0, 1, 21, 22, -18, -16 } };
        final int n = GameCanvas.animTick2 % 8 / 4;
        final byte n2 = array[n][0];
        final byte n3 = (byte)(GameWorld.flyerRight ? ((int)array[n][1]) : (array[n][1] ^ 0x1));
        final byte b = (byte)(array[n][3] * -1);
        final byte b2 = (byte)(array[n][4] * -1);
        final byte b3 = (byte)(array[n][5] * -1);
        GameWorld.flyerPos[0] += (GameWorld.flyerRight ? -6 : 6);
        final byte[][] array2 = { { 0, 17, 0, 5, 0, 1, 0, 0, 30, 0, 2, 8, -16, 30, 0, 3, 42, -18, 0, 0 }, { 4, 15, -10, 0, 0, 1, 0, -17, 26, 0, 5, 3, -14, 28, 0, 6, 20, 0, 9, 0 } };
        final byte[][] array3 = { { 0, 0, 25, 27 }, { 25, 13, 17, 14 }, { 33, 0, 9, 12 }, { 27, 0, 5, 8 }, { 14, 28, 28, 24 }, { 1, 32, 12, 5 }, { 0, 41, 14, 10 } };
        Painter.drawSpriteSheet((short)68, array2, array3, GameWorld.flyerPos[0] + ((n3 == 0) ? b : b2), GameWorld.flyerPos[1] + b3, n2, n3 != 0, 5000);
        final int n5 = GameWorld.flyerPos[0] + (GameWorld.flyerRight ? 30 : -30);
        final int n6 = GameWorld.flyerPos[1] - 10;
        Painter.drawEllipse((byte)2, n5, n6, 8, 8, 0, 360, true, 20, 0, 5000);
        final int n7 = GameWorld.flyerPos[0] + (GameWorld.flyerRight ? 50 : -50);
        final int n8 = GameWorld.flyerPos[1] - 10;
        Painter.drawEllipse((byte)2, n7, n8, 8, 8, 0, 360, true, 20, 0, 5000);
        final int n9 = GameWorld.flyerPos[0] + (GameWorld.flyerRight ? 70 : -70);
        final int n10 = GameWorld.flyerPos[1] - 10;
        Painter.drawEllipse((byte)2, n9, n10, 8, 8, 0, 360, true, 20, 0, 5000);
        if (GameWorld.flyerPos[0] < StageMap.cameraX - 60 || GameWorld.flyerPos[0] > StageMap.cameraX + 240 + 60) {
            GameWorld.flyerPos = null;
            GameWorld.flyerActive = false;
            Painter.playSound(68);
            GameWorld.npcs[0].fireCallback();
        }
    }
    
    /**
     * Example: calcDamage(100, 4, 2) is (100 + 40) * 40 / 100 = 56; the result is cast to short.
     */
    static short calcDamage(final int n, final int n2, final int n3) {
        return (short)((n + n2 * 5 * n3) * (30 + 5 * n3) / 100);
    }
    
    /**
     * Returns the item's effectValue, cast to byte, when its effect type equals n2. Id 0, type 0
     * or any other type give 0.
     */
    static byte itemEffectValue(final int n, final int n2) {
        if (n == 0) {
            return 0;
        }
        final byte effectType = GameWorld.items[n].effectType;
        if (effectType == 0) {
            return 0;
        }
        if (n2 == effectType) {
            return (byte)GameWorld.items[n].effectValue;
        }
        return 0;
    }
    
    /**
     * Boolean form of the check in itemEffectValue.
     */
    static boolean hasItemEffect(final int n, final int n2) {
        if (n == 0) {
            return false;
        }
        final byte effectType = GameWorld.items[n].effectType;
        if (effectType == 0) {
            return false;
        }
        return n2 == effectType;
    }
    
    /**
     * Builds the text for the item's effect type with effectValue inserted. Id 0 gives a fixed
     * label; type 0, type 13 or any unlisted type gives an empty string.
     */
    public static String itemEffectText(final int n) {
        if (n == 0) {
            return "无附魂";
        }
        final byte effectType = GameWorld.items[n].effectType;
        if (effectType == 0) {
            return "";
        }
        final short effectValue = GameWorld.items[n].effectValue;
        switch (effectType) {
            case 1: {
                return "武术伤害+" + effectValue + "%";
            }
            case 2: {
                return "吸收" + effectValue + "%武术伤害";
            }
            case 3: {
                return "仙术伤害+" + effectValue + "%";
            }
            case 4: {
                return "吸收" + effectValue + "%仙术伤害";
            }
            case 5: {
                return "攻击优先+" + effectValue + "%";
            }
            case 6: {
                return "爆击+" + effectValue + "%";
            }
            case 7: {
                return "怒气积攒+50%";
            }
            case 8: {
                return effectValue + "%几率连击";
            }
            case 9: {
                return "免疫一切不良状态";
            }
            case 10: {
                return "战斗逃跑成功率100%";
            }
            case 11: {
                return "反击率+" + effectValue + "%";
            }
            case 12: {
                return "普通攻击吸取" + effectValue + "%精";
            }
            case 14: {
                return "怒气上限增加" + effectValue + "点";
            }
            default: {
                return "";
            }
        }
    }
    
    /**
     * Returns the first skill of the lowest tier the hero has reached by level but holds none of,
     * or -1. Jobs 0 and 1 have tiers at levels 13, 16 and 30 (skills 8, 11, 17 and 25, 28, 34);
     * job 2 at 7, 16 and 30 (40, 45, 51). Example: job 0 at level 20 holding skill 9 gets 11.
     */
    byte pickNextSkill(final Hero hero) {
        switch (hero.job) {
            case 0: {
                if (hero.level >= 13 && !hasBuff(hero, 8) && !hasBuff(hero, 9) && !hasBuff(hero, 10)) {
                    return 8;
                }
                if (hero.level >= 16 && !hasBuff(hero, 11) && !hasBuff(hero, 12) && !hasBuff(hero, 13)) {
                    return 11;
                }
                if (hero.level >= 30 && !hasBuff(hero, 17) && !hasBuff(hero, 18) && !hasBuff(hero, 19)) {
                    return 17;
                }
                break;
            }
            case 1: {
                if (hero.level >= 13 && !hasBuff(hero, 25) && !hasBuff(hero, 26) && !hasBuff(hero, 27)) {
                    return 25;
                }
                if (hero.level >= 16 && !hasBuff(hero, 28) && !hasBuff(hero, 29) && !hasBuff(hero, 30)) {
                    return 28;
                }
                if (hero.level >= 30 && !hasBuff(hero, 34) && !hasBuff(hero, 35) && !hasBuff(hero, 36)) {
                    return 34;
                }
                break;
            }
            case 2: {
                if (hero.level >= 7 && !hasBuff(hero, 40) && !hasBuff(hero, 41) && !hasBuff(hero, 42) && !hasBuff(hero, 43) && !hasBuff(hero, 44)) {
                    return 40;
                }
                if (hero.level >= 16 && !hasBuff(hero, 45) && !hasBuff(hero, 46) && !hasBuff(hero, 47)) {
                    return 45;
                }
                if (hero.level >= 30 && !hasBuff(hero, 51) && !hasBuff(hero, 52) && !hasBuff(hero, 53)) {
                    return 51;
                }
                break;
            }
        }
        return -1;
    }
    
    /**
     * Rule 0 checks ready, 1 can learn and 2 can use. break only leaves the switch, so the loop
     * continues and selectedHero ends at the last party position that qualifies. With no match it
     * stays unchanged.
     */
    public void selectHeroByRule(final int n) {
        for (int i = 0; i < GameWorld.partyMembers.length; ++i) {
            switch (n) {
                case 0: {
                    if (this.isHeroReady(GameWorld.heroes[GameWorld.partyMembers[i]])) {
                        GameWorld.selectedHero = (byte)i;
                        break;
                    }
                    break;
                }
                case 1: {
                    if (this.canLearnSkill(GameWorld.heroes[GameWorld.partyMembers[i]])) {
                        GameWorld.selectedHero = (byte)i;
                        break;
                    }
                    break;
                }
                case 2: {
                    if (this.canUseSkill(GameWorld.heroes[GameWorld.partyMembers[i]])) {
                        GameWorld.selectedHero = (byte)i;
                        break;
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * For each hero, adds the exp for levels 0 through level - 2, the spirit cost of each rank
     * below each learned row's value at [1], and current exp. Returns true when that total plus
     * 40000 reaches 240000, that is, when the total reaches 200000.
     */
    public boolean anyHeroOverLimit() {
        for (int i = 0; i < GameWorld.heroes.length; ++i) {
            int n = 0;
            for (int j = 0; j < GameWorld.heroes[i].level - 1; ++j) {
                n += this.expForLevel(j);
            }
            for (int k = 0; k < GameWorld.heroes[i].learned.length; ++k) {
                for (int l = 0; l < GameWorld.heroes[i].learned[k][1]; ++l) {
                    n += this.state.getSpiritCost(l);
                }
            }
            if (n + GameWorld.heroes[i].exp + 40000 >= 240000) {
                return true;
            }
        }
        return false;
    }
    
    public static boolean bagIsEmpty() {
        for (int i = 0; i < GameWorld.bag.length; ++i) {}
        return false;
    }
    
    /**
     * Rejection draw: each position takes 0..2 and draws again when the value is already used, so
     * the result is always a permutation of 0, 1 and 2.
     */
    public static void buildShuffleA() {
        GameWorld.shuffleOrderA = new int[3];
        for (int i = 0; i < 3; ++i) {
            GameWorld.shuffleOrderA[i] = randomInt(2);
            for (int j = 0; j < i; ++j) {
                if (GameWorld.shuffleOrderA[j] == GameWorld.shuffleOrderA[i]) {
                    --i;
                    break;
                }
            }
        }
    }
    
    /**
     * Builds shuffleOrderB the same way.
     */
    public static void buildShuffleB() {
        GameWorld.shuffleOrderB = new int[3];
        for (int i = 0; i < 3; ++i) {
            GameWorld.shuffleOrderB[i] = randomInt(2);
            for (int j = 0; j < i; ++j) {
                if (GameWorld.shuffleOrderB[j] == GameWorld.shuffleOrderB[i]) {
                    --i;
                    break;
                }
            }
        }
    }
    
    static {
        // Defaults that apply before any game starts: sceneId 5, 350 gold, a 48-row bag, party
        // {0}, no pending position, DEFAULT_SCENE 109 for newGame, and empty queues.
        GameWorld.random = new Random();
        GameWorld.sceneId = 5;
        GameWorld.started = false;
        GameWorld.gold = 350;
        GameWorld.bagCapacity = 48;
        GameWorld.bag = new byte[GameWorld.bagCapacity][3];
        GameWorld.eventFlags = new byte[10];
        GameWorld.partyMembers = new byte[] { 0 };
        GameWorld.selectedHero = 0;
        GameWorld.showMap = true;
        GameWorld.pendingX = -1;
        GameWorld.pendingY = -1;
        GameWorld.pendingDir = -1;
        GameWorld.shakeTicks = 0;
        GameWorld.shakeAmount = 0;
        GameWorld.cameraFree = false;
        GameWorld.DEFAULT_SCENE = 109;
        GameWorld.pendingSaveBytes = new Vector();
        GameWorld.pendingSaveStrings = new Vector();
        GameWorld.pendingLines = new Vector();
        GameWorld.offsetTable = new byte[][] { { -5, 0, -13, -16, -31, -9, -40 }, { -36, -43, -4, -8, -2, -22, -20 } };
        GameWorld.slotXs = new int[] { 80, 176, 272 };
    }
}
