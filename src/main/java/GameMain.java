/*
 * Runs the map-side game loop and the shared game state. It loads the static tables (skills,
 * items, fighters, equipment and sprite frames) from binary resources, and advanceState rebuilds a
 * scene one step at a time. Each frame, updateMonsters moves the map monsters and updates the NPCs
 * and camera, while render queues the map, NPCs, banners and monsters to SceneRenderer. A monster
 * reaching the player, or a script calling addEnemy/addEnemyName and then startBattle, fills the
 * enemy arrays and switches GameCanvas to the battle state; enterBattle then passes the party and
 * those enemy ids to BattleController. Nearly all state is static, so these methods cooperate
 * through shared fields such as npcs, spriteIndex, bag, party and the animation counters.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 游戏主控制类，负责初始化游戏、管理地图、角色、战斗系统等核心游戏逻辑
 */
public final class GameMain {
    GameCanvas stage;                    // 游戏画布
    public static GameMain instance;     // 单例实例
    BattleController menu;               // 战斗控制器
    /**
     * Filled by loadEquips from equip.dat, one entry per record in file order.
     */
    public static SpriteData[] equips;   // 装备数据数组
    /**
     * Filled by loadItemTable; bag rows and the item effect helpers index it by the item id.
     */
    public static ActorData[] items;     // 物品数据数组
    /**
     * Filled by loadSkills; hasSkillReady indexes it with the byte ids stored in a role's
     * extraData.
     */
    static SpriteDef[] skills;           // 技能定义数组
    /**
     * Null after advanceState step 1 and after an empty loadNpcs; the entry at spriteIndex is the
     * one the input and camera helpers follow.
     */
    static Sprite[] npcs;                // NPC和玩家精灵数组
    public static MapScene screen;       // 地图场景
    static boolean loaded;
    static Random random = new Random(); // 随机数生成器
    public static byte spriteIndex;      // 当前活动精灵索引
    /**
     * Scene that advanceState loads at step 20 when sceneQueued is set. enterLevel writes it and
     * resetState sets it to defaultScene; when it is 5, step 10 keeps the current spriteIndex
     * instead of resetting it to 0.
     */
    static byte sceneId = 5;          // 要加载的场景编号
    public static boolean finished = false; // 结束标志
    public static int shakeTimer = 0;    // 画面抖动计时器
    public static int gold = 350;        // 玩家金币
    /**
     * Row count of the inventory. addToBag and hasFreeSlot treat findEmptySlot returning this
     * value as a full bag, so it has to equal the number of rows allocated for bag.
     */
    static byte maxBags = 48;            // 最大背包容量
    /**
     * A row with count 0 is empty. Type 0 items take a whole row each; any other type stacks up to
     * 99 units per row.
     */
    public static byte[][] bag = new byte[maxBags][3]; // 玩家背包数据 [数量, 类型, 物品ID]
    public static Sprite2[] roles;       // 玩家角色数组
    public static byte[] knownRecipes = new byte[10];
    /**
     * Holds indexes into roles for the members taking part. Its length decides whether an
     * encounter has 1..2 or 2..3 enemies, and averageLevel divides by it.
     */
    public static byte[] party = { 0 };  // 编队索引数组
    /**
     * Filled either by a monster encounter in updateMonsters or by startBattle, then handed to
     * BattleController.initTeams in enterBattle. enemyNames and enemyLevels are kept at the same
     * length and order.
     */
    private static byte[] enemyIds;     // 战斗敌人ID数组
    public static String[] enemyNames;    // 战斗敌人名称数组
    public static byte[] enemyLevels;     // 战斗敌人等级数组
    /**
     * Written by findTargetIndex with the last party slot that met the chosen test.
     */
    public static byte selectedIndex = 0; // 当前选中的索引
    static boolean dirty;
    static boolean showMap = true;       // 是否绘制地图
    /**
     * A value of -1 in any of the three spawn fields means no spawn was recorded, and applySpawn
     * then leaves the sprite where the scene put it.
     */
    static short spawnX = -1;            // 重生点X坐标
    static short spawnY = -1;            // 重生点Y坐标
    static short spawnDir = -1;          // 重生点方向
    static boolean spawnVisible;         // 重生标志
    /**
     * Each monster has a row of nine shorts: 0 x, 1 y, 2 heading (0 +x, 1 -x, 2 +y, 3 -y), 3 state
     * (0 waiting, 1 patrolling, 2 chasing, 3 caught, 4 resting), 4 patrol step count, 5 animation
     * frame 0..2, 6 chase divisor, 7 kind (1 selects the larger image), 8 rest timer.
     */
    short[][] monsters;          // 怪物数据数组
    static boolean monstersHidden = false; // 怪物是否隐藏
    /**
     * Set when a map monster starts the fight; enterBattle checks it to start the battle track.
     */
    static boolean encounterBattle = false;     // 是否由地图怪物触发了战斗
    static boolean showMask = false;     // 是否绘制遮罩
    static boolean sceneQueued = false;  // 是否需要加载新场景
    static boolean showTransition = false;  // 是否播放过渡效果
    /**
     * Holds twice the requested flash count; updateEffect counts it down and draws on odd values
     * only.
     */
    private static byte effectTimer = 0; // 效果计时器
    private static int effectValue = 0;  // 效果值
    public static int cameraX;           // 摄像机X坐标
    public static int cameraY;           // 摄像机Y坐标
    static boolean cameraLocked = false; // 摄像机是否锁定
    byte textIndex;                      // 文本显示索引
    boolean showText;                    // 是否显示文本
    /**
     * Three 22x33 regions side by side; render cycles through them with frameTick % 3 for the
     * level-up marker.
     */
    private byte[][] emotes = { { 0, 0, 22, 33 }, { 22, 0, 22, 33 }, { 44, 0, 22, 33 } };        // 图像数据数组
    /**
     * Progress counter for advanceState; work happens only when it reaches certain values.
     */
    int stateStep = 0;                   // 当前状态步骤
    private static byte defaultScene = 109; // 默认关卡ID
    /**
     * True when the monster that started the current encounter had kind 1.
     */
    static boolean specialMonster = false;    // 遭遇的怪物是否为特殊类型
    /**
     * addEnemy and addEnemyName fill these two lists and startBattle drains them, so they must
     * grow in step.
     */
    private static Vector enemyEntries = new Vector(); // 敌人条目列表
    private static Vector enemyNameEntries = new Vector(); // 敌人名称列表
    /**
     * Running totals used by healCost; they only grow until resetStatSums clears them.
     */
    private static int hpSum;           // 各角色HP差值之和
    private static int mpSum;           // 各角色MP差值之和
    private static int atkSum;          // 各角色第三项属性差值之和
    private static int lvSum;           // 各角色等级之和
    /**
     * While set, patrolling monsters don't react to the player, a caught player starts no battle,
     * updateMonsters adds a trail effect every third frame and scene loads switch npcs[0] to the
     * flight sprite.
     */
    static boolean flightMode = false;     // 特殊模式标志
    /**
     * Shared timeline of playAnim and drawSceneAnim; animLength is 0 between animations and
     * animFrame counts calls since the animation started.
     */
    private byte animLength;             // 动画长度
    private byte animFrame;              // 动画帧
    private short animX;                 // 动画X坐标
    private short animY;                 // 动画Y坐标
    private short[][] sparks;            // 火花效果数组
    /**
     * Forty drops stored as [x, y, image]; the image value 0..2 selects a row of rainImages.
     */
    private short[][] rainDrops = new short[40][3]; // 雨滴粒子数组 [x, y, 类型]
    private byte[][] rainImages = { { 0, 0, 19, 19 }, { 19, 0, 13, 13 }, { 19, 13, 5, 5 } };    // 雨滴图像数组
    private static Vector effectList = new Vector(); // 效果列表
    /**
     * Created by initFallingLeaves for the scene's type 2 NPC and moved by updateFallingLeaves.
     */
    private short[][] fallingLeaves;     // 粒子数组 [x, y, 图像, 速度]
    private byte[][] leafImages = new byte[][] // 粒子图像数组
    {
        { 0, 0, 5, 7 }, { 0, 16, 7, 11 }, { 7, 18, 5, 9 }, { 0, 8, 5, 7 }
    };
    /**
     * Rebuilt on each lightning frame of drawSceneAnim type 41.
     */
    private int[] waveX;                 // 折线X坐标数组
    /**
     * Null while no flyer is on screen; startFlyer creates it and updateFlyer clears it when the
     * flyer leaves the view.
     */
    private static short[] flyPos;       // 飞行物位置 [x, y]
    private static boolean flyLeft = false; // 飞行物方向
    static boolean flyActive = false;    // 飞行物是否激活
    /**
     * After pickDistinctA, holds 0, 1 and 2 in random order; slotSetB is filled the same way by
     * pickDistinctB.
     */
    static int[] distinctA;              // 不同随机数数组A
    static int[] slotXs = {80, 176, 272}; // 槽位X坐标
    static int[] slotSetB;               // 不同随机数数组B
    
    
    /**
     * 构造函数，初始化游戏主类，设置单例实例并创建各子系统
     */
    public GameMain()
    {
        // instance is assigned before any subsystem below is constructed, so it is already set if
        // they read it.
        instance = this;
        stage = GameCanvas.instance;
        // The map scene is created with a size of 240 by 320.
        screen = new MapScene(this, 240, 320);
        menu = new BattleController(this);
        new EffectQueue(this);
    }

    /**
     * 关闭淡入并切换到状态13，设置结束标志
     */
    public static void gameOver()
    {
        // Uses the same fade-off and state 13 as enterLevel; the difference is that finished is
        // set and no scene is queued.
        GameCanvas.setFadeIn(false);
        GameCanvas.changeState((byte)13);
        finished = true;
    }

    /**
     * 激活当前精灵
     */
    public static void updateActiveNpc()
    {
        // Both forwarding helpers index npcs at spriteIndex, so NPCs must have been loaded.
        npcs[spriteIndex].requestInput();
    }

    /**
     * 让当前精灵执行指定动作
     *
     * @param state 动作状态
     */
    public static void actActiveNpc(int state)
    {
        npcs[spriteIndex].onKey(state);
    }

    /**
     * 查找指定坐标范围内的NPC索引
     * 
     * @param targetX 目标X坐标
     * @param targetY 目标Y坐标
     * @return 匹配NPC的索引，未找到返回-1
     */
    public static int findNpcAt(int targetX, int targetY)
    {
        // 存在其他NPC且脚本已就绪时才查找
        if (npcs.length > 1 && SceneLoader.scriptReady)
        {
            for (int k = 0; k < npcs.length; k++)
            {
                // The player's own sprite and types 16, 27 and 47 are never reported as a match.
                // Among the remaining NPCs, the lowest index that matches wins.
                if (k != spriteIndex && npcs[k].type != 16 && npcs[k].type != 27 && npcs[k].type != 47)
                {
                    switch (npcs[k].type)
                    {
                        case 34:
                            // Type 34 covers a two-by-two block of 16-pixel tiles: it matches at
                            // its own tile or one tile left and/or up, and its visibility is not
                            // checked. A tile of (64,48) matches targets (48,32), (64,32), (48,48)
                            // and (64,48).
                            if ((targetX == npcs[k].tileX || targetX == npcs[k].tileX - 16) && (targetY == npcs[k].tileY || targetY == npcs[k].tileY - 16))
                            {
                                return k;
                            }
                            break;
                        default:
                            // All other types must be visible and sit exactly on the target tile.
                            if (npcs[k].visible && targetX == npcs[k].tileX && targetY == npcs[k].tileY)
                            {
                                return k;
                            }
                            break;
                    }
                }
            }
        }
        // Also returned when there is at most one NPC or the scene script is not ready yet.
        return -1;
    }

    /**
     * 应用重生点，将当前NPC设置到指定的重生位置和方向
     */
    public static void applySpawn()
    {
        // After resetState all three values are -1, so no position is forced until setSpawn runs,
        // for example from enterBattle.
        if(spawnX!=-1&&spawnY!=-1&&spawnDir!=-1)
        {
            npcs[spriteIndex].posX=spawnX;
            npcs[spriteIndex].posY=spawnY;
            // The same direction goes into all four direction fields, so a pending or next
            // direction cannot turn the sprite away from the restored facing.
            npcs[spriteIndex].nextDirection=npcs[spriteIndex].direction=npcs[spriteIndex].facing=npcs[spriteIndex].pendingDirection=spawnDir;
            npcs[spriteIndex].visible=spawnVisible;
            npcs[spriteIndex].updateTile();
        }
    }

    /**
     * 设置重生点坐标和状态
     * 
     * @param x X坐标
     * @param y Y坐标
     * @param direction 方向
     * @param visible 重生标志
     */
    public static void setSpawn(int x,int y,int direction,boolean visible)
    {
        // Values are narrowed to short. enterBattle passes the sprite's current pixel position,
        // direction and visibility.
        spawnX=(short)x;
        spawnY=(short)y;
        spawnDir=(short)direction;
        spawnVisible=visible;
    }


    /**
     * 加载NPC数据，解析NPC数据向量并初始化NPC数组
     *
     * @param data NPC数据向量
     */
    public static void loadNpcs(Vector data)
    {
        // npcs is cleared first, so an empty vector leaves it null. updateNpcs checks for null,
        // but most other members index npcs directly and rely on a non-empty load.
        npcs = null;
        if (data.size() == 0)
        {
            System.out.println("Load npc Data Fail");
            return;
        }
        npcs = new Sprite[data.size()];
        // Vector.copyInto needs every element to be storable as a Sprite; otherwise it throws
        // ArrayStoreException.
        data.copyInto(npcs);
    }

    /**
     * 更新所有NPC的状态
     */
    public static void updateNpcs()
    {
        if (npcs != null)
        {
            // Updates every NPC in array order. updateCamera calls this before it reads the active
            // sprite's offsets.
            for (int k = 0; k < npcs.length; k++)
            {
                npcs[k].update();
            }
        }
    }

    /**
    * 加载怪物数据，根据当前地图ID读取对应的怪物数据文件
    */
    private void loadMonsters()
    {
        // Cleared first, so a map without a monster file keeps no monsters from the previous map.
        monsters = null;
        // Each file row supplies at least [kind, x, y, heading]; a heading of -1 marks a monster
        // that waits in place.
        short[][] temp = readShortTable("/data/b" + screen.mapId + ".bin");
        if (temp == null) return;
        // Rows are widened to nine shorts. Fields not set below start at 0, including the chase
        // divisor and the rest timer.
        monsters = new short[temp.length][9];
        for (int k = 0; k < monsters.length; k++)
        {
            monsters[k][0] = temp[k][1];
            monsters[k][1] = temp[k][2];
            monsters[k][7] = temp[k][0];
            // Waiting monsters get heading 0 and state 0, so they never patrol until a chase ends.
            if (temp[k][3] == -1)
            {
                monsters[k][2] = 0;
                monsters[k][3] = 0;
            }
            else
            {
                monsters[k][2] = temp[k][3];
                // File headings are remapped to the movement codes that updateMonsters uses: 0
                // becomes 3, 1 becomes 0, 3 becomes 1, and 2 stays 2.
                switch (monsters[k][2])
                {
                case 0:
                    monsters[k][2] = 3;
                    break;
                case 1:
                    monsters[k][2] = 0;
                    break;
                case 3:
                    monsters[k][2] = 1;
                    break;
                }
                monsters[k][3] = 1;
                // A random starting step of 0..12 spreads the patrols out. For the +x and +y
                // headings the start is shifted 4 px per step. Example: heading 0 with step 5
                // starts 20 px right of the file x, walks 8 more steps to +52 px, turns, and walks
                // back to the file x.
                monsters[k][4] = (short)randomUpTo(12);
                switch (monsters[k][2])
                {
                case 0:
                    monsters[k][0] += monsters[k][4] << 2;
                    break;
                case 2:
                    monsters[k][1] += monsters[k][4] << 2;
                    break;
                }
            }
            // The animation frame starts at a random value of 0..2.
            monsters[k][5] = (short)randomUpTo(2);
        }
    }

    /**
     * 渲染游戏画面，包括NPC、地图、文本和特效
     * 
     * @param graphics 图形上下文
     */
    public final void render(Graphics graphics)
    {
        // Passed to fillScreen as the colour, so both cover layers use 0.
        int xNow = 0;
        if(npcs!=null)
        {
            for(int i=0; i<npcs.length; i++)
            {
                npcs[i].draw();
            }
        }
        if(showMap)
        {
            // With showMask set, the map is covered by a colour layer at depth 1900; with showMap
            // off, the map is not drawn and only a layer at depth 10 is queued.
            screen.draw(graphics);
            if(showMask)
                fillScreen(xNow, 1900);
        }else
        {
            fillScreen(xNow, 10);
        }

        // The camera origin is read once, so the banner, icons and markers below all use the same
        // position.
        int currentX = MapScene.cameraX;
        int currentY = MapScene.cameraY;
        if(showText)
        {
            // The table has 34 vertical offsets: the banner slides down from -30 over seven
            // entries, holds at 0 for twenty and slides back up over seven. Each render call uses
            // one entry.
            byte textOffsets[] = { -30, -24, -20, -16, -12, -8, -4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -4, -8, -12, -16, -20, -24, -30 };
            byte nameLength = (byte)screen.mapName.length();
            // The panel is 20 px wide per character plus 16; a four-character name gives 96 px,
            // and the text is centred at half that width.
            GameCanvas.drawPanel(currentX+2, currentY+2+textOffsets[textIndex], nameLength*20+16, 24, 4000);
            SceneRenderer.queueText((byte)4, screen.mapName, currentX+2+(nameLength*20+16)/2, currentY+4+10+textOffsets[textIndex], 33, 0, 4000);
            // After the last offset the banner is hidden and the index rewinds, ready for the next
            // map name.
            if(++textIndex>=textOffsets.length)
            {
                textIndex=0;
                showText=false;
            }
        }
        // 绘制底部标志和队伍状态图像
        if(GameCanvas.state==7&&SceneLoader.scriptReady)
        {
            // These are drawn only in state 7 with the script ready. The left icon is drawn there
            // every time, and the right icon only while PayPointSender.smsCounts[0] is 0.
            SceneRenderer.queueImageRegion(275, currentX+2, currentY+MapScene.screenHeight-2, 0, 0, 29, 15, 36, (byte)0, 9999);
            if(PayPointSender.smsCounts[0]==0)
                SceneRenderer.queueImageRegion(275, currentX+MapScene.screenWidth-26-5, currentY+MapScene.screenHeight-2, 29, 0, 29, 15, 36, (byte)0, 9999);
            // For each party member that canLevelUp accepts, a 25-px portrait region chosen by the
            // role's kind and a cycling marker are placed leftwards from the right edge, 26 px
            // apart per party slot.
            for(int j=0; j<party.length; j++)
            if(canLevelUp(roles[party[j]]))
            {
                SceneRenderer.queueImageRegion(99, currentX+MapScene.screenWidth-28-j*26, currentY+5, roles[party[j]].kind*25, 0, 25, 19, 20, (byte)0, 9999);
                SceneRenderer.queueImageFromBytes(98, currentX+MapScene.screenWidth-26-j*26, currentY-5, emotes[GameCanvas.frameTick%3], 20, (byte)0, 9998);
            }

        }
        // Monsters in state 4 are resting and are skipped here.
        if(SceneLoader.scriptReady&&monsters!=null&&!monstersHidden)
        {
            for(int k=0; k<monsters.length; k++)
            if(monsters[k][3]!=4)
            {
                // Kind 1 uses image 5 with 20x41 frames and a 16x8 shadow; other kinds use image 4
                // with 16x27 frames and a 14x6 shadow. The source column is frame [5] times the
                // frame width, and the depth is y + 30.
                if(monsters[k][7]==1)
                {
                    drawShadow(monsters[k][0], monsters[k][1], 16, 8, 0, 0x1e);
                    SceneRenderer.queueImageRegion(5, monsters[k][0]-10, monsters[k][1]-4, 20*monsters[k][5], 0, 20, 41, 36, (byte)0, monsters[k][1]+30);
                } else
                {
                    drawShadow(monsters[k][0], monsters[k][1], 14, 6, 0, 0x1e);
                    SceneRenderer.queueImageRegion(4, monsters[k][0]-8, monsters[k][1]-4, 16*monsters[k][5], 0, 16, 27, 36, (byte)0, monsters[k][1]+30);
                }
            }
        }
        if(showTransition)
        {
            GameCanvas.playTransition();
        }
        // The shake adjusts MapScene.cameraY only after every overlay above has read the camera.
        updateShake();
    }

    /**
     * 检查背包中是否有指定物品
     * 
     * @param bagIndex 物品ID
     * @param qty 数量要求
     * @return 存在返回1，否则返回0
     */
    public static int hasBagItem(int bagIndex, int qty)
    {
        // Checks rows one at a time: the first row with this id holding at least qty returns 1.
        // Quantities are not summed, so rows of 60 and 30 of the same item do not satisfy qty 80.
        for (int i = 0; i < bag.length; i++)
        {
            if (bag[i][0] >= qty && bag[i][2] == bagIndex)
            {
                return 1;
            }
        }
        // 背包中没有该物品
        return 0;
    }

    /**
     * 向背包添加单个物品
     * 
     * @param k 物品索引
     */
    public static void addItem(int k)
    {
        // A type 0 row of count 1 is added, so the item takes a row of its own and never stacks.
        addToBag(new byte[] { 1, 0, (byte)k }, bag);
    }

    /**
     * 向背包添加多个物品
     * 
     * @param bagIndex 物品索引
     * @param qty 数量
     */
    public static void giveItem(int bagIndex, int qty)
    {
        // A type 1 row stacks: each of the qty units is added separately, up to 99 per row. qty is
        // narrowed to byte first, so values above 127 wrap.
        addToBag(new byte[] { (byte)qty, 1, (byte)bagIndex }, bag);
        // The item's text followed by the amount is shown after addToBag returns, whether or not
        // the units fitted.
        GameCanvas.openMessage(new String[] {("" + items[bagIndex].text + "" + qty)});
    }

    /**
     * 为角色添加状态
     * 
     * @param role 角色
     * @param status 状态值
     */
    public static void addStatus(Sprite2 role, int status)
    {
        // Ids already present are skipped. appendByte returns a new array one element longer, so
        // extraData is replaced, not grown in place.
        if (!hasStatus(role, status))
        {
            role.extraData = appendByte(role.extraData, (byte)status);
        }
    }

    /**
     * 移除角色状态
     * 
     * @param role 角色
     * @param status 状态值
     */
    public static void removeStatus(Sprite2 role, int status)
    {
        if (hasStatus(role, status))
        {
            role.extraData = null;
        }
    }

    /**
     * 检查角色是否有指定状态
     * 
     * @param role 角色
     * @param status 状态值
     * @return 是否存在
     */
    public static boolean hasStatus(Sprite2 role, int status)
    {
        // A null extraData means the role holds no ids at all.
        if (role.extraData == null)
        {
            return false;
        }
        for (int i = 0; i < role.extraData.length; i++)
        {
            if (role.extraData[i] == status)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * 增加金币
     * 
     * @param amount 金币数量
     */
    
    public static void addGold(int amount) {
        // The amount is stored as given with no lower bound; callers that spend must check gold
        // themselves. For example, 100 plus -150 leaves -50.
        gold += amount;
        
        // 显示金币变化量
        if (amount >= 0) {
            GameCanvas.openMessage(new String[] {(amount + "")});
        }
        
        // 金币减少时再显示减少量
        if (amount < 0) {
            GameCanvas.openMessage(new String[] {(-amount + "")});
        }
        
    }

    /**
     * 进入指定关卡
     * 
     * @param level 关卡ID
     */
    public static void enterLevel(int level)
    {
        GameCanvas.setFadeIn(false);
        GameCanvas.changeState((byte)13);
        // advanceState step 20 loads the level from sceneQueued and sceneId, and step 35 clears
        // sceneQueued.
        sceneQueued = true;
        sceneId = (byte)level;
        // Clearing hasSavedPos lets updateMonsters run the monsters again; it skips them while the
        // flag is set.
        ScriptInterpreter.hasSavedPos = false;
    }

    /**
     * 更新画面效果，隔帧绘制全屏颜色实现闪烁
     */
    public static void updateEffect()
    {
        // The timer is decremented before the test and the flash is drawn only on odd values, so
        // every other frame flashes. Example: setEffect(3, c) stores 6; the following frames see
        // 5, 4, 3, 2, 1, 0 and flash on 5, 3 and 1.
        if(effectTimer!=0&&--effectTimer%2!=0)
            SceneRenderer.queueRect((byte)1, MapScene.cameraX, MapScene.cameraY, MapScene.screenWidth, MapScene.screenHeight, true, 20, effectValue, 9999);
    }

    /**
     * 设置画面效果
     * 
     * @param duration 效果持续时间
     * @param color 效果颜色
     */
    static void setEffect(int duration, int color)
    {
        // The duration is doubled so updateEffect can alternate on and off frames. The result is
        // stored in a byte, so durations up to 63 keep their meaning.
        effectTimer = (byte)(duration<<1);
        effectValue = color;
    }

    /**
     * 更新怪物状态和行为，处理追击、移动和遭遇战斗等逻辑
     */
    public final void updateMonsters()
    {
        // Scene events are updated on every call, even when the monster block below is skipped.
        SceneLoader.updateEvents();
        // Monster logic pauses when there is no monster table, the script is not ready, monsters
        // are hidden, or ScriptInterpreter.hasSavedPos is set.
        if(monsters!=null&&SceneLoader.scriptReady&&!monstersHidden&&!ScriptInterpreter.hasSavedPos)
        {
            // The player reference point is 8 px right of and 8 px above the sprite position;
            // every distance test below is measured from it.
            int spriteX = npcs[spriteIndex].posX + 8, spriteY = npcs[spriteIndex].posY - 8;
            for(int k=0; k<monsters.length; k++) {
                // A resting monster stays undrawn and inert for 300 updates. Effect 37 is spawned
                // at counts 288 and 293, just before the monster returns to patrolling from its
                // current position.
                if(monsters[k][3]==4)
                {
                    if(monsters[k][8]==288)
                        EffectQueue.addEffect(monsters[k][0], monsters[k][1], 37, 0, monsters[k][1]+30);
                    if(monsters[k][8]==293)
                        EffectQueue.addEffect(monsters[k][0], monsters[k][1], 37, 0, monsters[k][1]+30);
                    if(++monsters[k][8]>=300)
                    {
                        monsters[k][3] = 1;
                        monsters[k][8] = 0;
                    }
                } else
                {
                switch(monsters[k][3])
                {
                case 0:
                    if(Math.abs(monsters[k][0]-spriteX)<31&&Math.abs(monsters[k][1]-spriteY)<31)
                    {
                        monsters[k][3] = 2;
                        // The chase divisor starts at 10 whenever a chase begins.
                        monsters[k][6] = 10;
                    }
                    break;
                case 1:
                    // Heading codes become unit steps: 0 is +x, 1 is -x, 2 is +y, 3 is -y. Each
                    // update moves the monster 4 px.
                    int offsetX = monsters[k][2]==0?1:monsters[k][2]==1?-1:0;
                    int offsetY = monsters[k][2]==2?1:monsters[k][2]==3?-1:0;
                    monsters[k][0] += offsetX*4;
                    monsters[k][1] += offsetY*4;
                    // After 13 steps, XOR 1 flips the heading (0 and 1 swap, 2 and 3 swap), so a
                    // patrol runs back and forth over 52 px on one axis.
                    if(++monsters[k][4]>12)
                    {
                        monsters[k][4] = 0;
                        monsters[k][2] = (byte)(monsters[k][2]^1);
                    }
                    // The detection box extends 31 px on each axis around the player point. A
                    // patrolling monster ignores the player in flight mode; a waiting monster
                    // (state 0) does not check flightMode.
                    if(Math.abs(monsters[k][0]-spriteX)<31&&Math.abs(monsters[k][1]-spriteY)<31&&!flightMode)
                    {
                        monsters[k][3] = 2;
                        monsters[k][6] = 10;
                    }
                    break;
                case 2:
                    // While chasing, each update covers 1/divisor of the remaining gap, and the
                    // divisor drops toward 1. Example: a 30 px gap on x moves 3 px, then 27/9 = 3,
                    // then 24/8 = 3.
                    if(Math.abs(monsters[k][0]-spriteX)<31&&Math.abs(monsters[k][1]-spriteY)<31)
                    {
                        // 朝玩家方向移动的步长
                        short[] d = new short[2];
                        d[0] = (short)((spriteX - monsters[k][0]) / monsters[k][6]);
                        d[1] = (short)((spriteY - monsters[k][1]) / monsters[k][6]);
                        // For small gaps, integer division can give zero on both axes; a step of
                        // (1,1) is then used so the monster still moves.
                        if(d[0]==0&&d[1]==0)
                        {
                            d[0] = 1;
                            d[1] = 1;
                        }
                        if(monsters[k][6]>1)
                            monsters[k][6]--;
                        monsters[k][0] += d[0];
                        monsters[k][1] += d[1];
                        // A catch needs the monster within 5 px on both axes, the canvas in state
                        // 7, and the player with posX equal to tileX and posY equal to tileY + 1.
                        if(Math.abs(monsters[k][0]-spriteX)<5&&Math.abs(monsters[k][1]-spriteY)<5&&GameCanvas.state==7&&npcs[spriteIndex].posX==npcs[spriteIndex].tileX&&npcs[spriteIndex].posY==npcs[spriteIndex].tileY+1)
                        {
                            // The monster enters state 3 even in flight mode, and state 3 becomes
                            // resting on the next update, so it rests whether or not a battle
                            // starts.
                            monsters[k][3] = 3;
                            if(!flightMode)
                            {
                                boolean spec = monsters[k][7]==1;
                                enemyIds = null;
                                enemyNames = null;
                                enemyLevels = null;
                                int count;
                                // A party of one meets 1 or 2 enemies; a larger party meets 2 or
                                // 3.
                                switch(party.length)
                                {
                                case 1:
                                    count = randomRange(1, 2);
                                    break;
                                default:
                                    count = randomRange(2, 3);
                                    break;
                                }
                                enemyIds = new byte[count];
                                enemyNames = new String[enemyIds.length];
                                enemyLevels = new byte[enemyIds.length];
                                for(int l = 0; l<enemyIds.length; l++)
                                {
                                	// Each enemy is drawn independently from the map's list, so
                                	// repeats are possible, and every enemy gets the map's single
                                	// enemy level.
                                	int id = randomUpTo(screen.enemyIds.length - 1);
                                    enemyIds[l] = screen.enemyIds[id];
                                    enemyNames[l] = screen.enemyNames[id];
                                    enemyLevels[l] = (byte)screen.enemyLevel;
                                }
                                npcs[spriteIndex].setRequestedState(-1);
                                // Random encounters allow retreat and clear auto-lock and pause;
                                // startBattle sets the first two from its arguments instead.
                                BattleController.canRetreat = true;
                                BattleController.autoLocked = false;
                                BattleController.paused = false;
                                GameCanvas.changeState((byte)19);
                                SoundPlayer.playTrack(SoundPlayer.battleTrack, -1);
                                encounterBattle = true;
                                specialMonster = spec;
                            }
                        }
                    } else
                    {
                        // A monster that loses the player drops to state 0, waiting in place,
                        // rather than returning to its patrol.
                        monsters[k][3] = 0;
                    }
                    break;
                // State 3 lasts exactly one update before resting begins.
                case 3:
                    monsters[k][3] = 4;
                    break;
                }
                // The animation frame cycles 0, 1, 2 for every monster that is not resting.
                if(++monsters[k][5]>=3)
                    monsters[k][5] = 0;
                }
            }
            
        }
        // The camera update runs after the monsters have moved, and it also updates every NPC.
        updateCamera();
        if(flightMode) {
        	 // In flight mode, effect 32 is added behind npcs[0] every third frame.
        	 if (GameCanvas.frameTick % 3 == 0) {
        		 EffectQueue.addEffect(npcs[0].posX + 8, npcs[0].posY - 10, 32, 0, npcs[0].posY + 29);
        	 }
        }
    }

    /**
     * 更新NPC，并根据当前精灵更新摄像机位置
     */
    public final void updateCamera()
    {
        updateNpcs();
        // This fires once: the first time role 0 has points while the canvas is in state 7 with
        // saveState 0, event flag 150 is set and the canvas switches to state 100. The flag keeps
        // it from firing again.
        if(roles[0].points>0&&GameCanvas.state==7&&GameCanvas.saveState==0&&SceneLoader.eventFlags[150]==0)
        {
            SceneLoader.eventFlags[150] = 1;
            GameCanvas.changeState((byte)100);
        }
        if(!cameraLocked)
        {
            // The camera centres on the active sprite's offset shifted by half a tile. When
            // cameraLocked is set, the stored cameraX/cameraY are kept and still passed to
            // followCamera.
            cameraX = npcs[spriteIndex].offsetX + MapScene.tileWidth/2;
            cameraY = npcs[spriteIndex].offsetY - MapScene.tileWidth/2;
        }
        screen.followCamera(cameraX, cameraY);
    }

    /**
     * 显示对话框，设置对话内容并启动选择状态
     * 
     * @param titles 标题
     * @param options 选项
     * @param extra 对话框标志
     */
    static void showDialog(String titles, String options[], boolean extra)
    {
        GameCanvas.dialogTitle = titles;
        GameCanvas.dialogOptions = options;
        // The cursor starts on the first option every time a dialog opens.
        GameCanvas.dialogCursor = 0;
        GameCanvas.changeState((byte)24);
        GameCanvas.dialogHighlighted = extra;
    }

    /**
     * 显示消息框，切换到状态39并显示单个消息
     * 
     * @param msg 消息内容
     */
    public static void showMessage(String msg)
    {
        // State 39 is assigned directly instead of through GameCanvas.changeState, with subState
        // reset to 0.
        GameCanvas.subState = 0;
        GameCanvas.state = 39;
        GameCanvas.messageText = msg;
    }

    /**
     * 更新画面抖动效果
     */
    public static void updateShake()
    {
        // A timer of 0 means no shake. A negative timer never counts down, and shakeOffset returns
        // 0 for it, so it adds nothing.
        if(shakeTimer==0)
            return;
        if(shakeTimer>0)
            shakeTimer--;
        // The offset alternates between +2 and -2 by timer parity after the decrement: a timer
        // going from 4 to 3 gives -2, and the next call at 2 gives +2.
        MapScene.cameraY += shakeOffset();
        // The camera is clamped to -2 at the top and to the last full screen of the map at the
        // bottom. The upper limit is applied last, so it wins on maps shorter than the screen.
        MapScene.cameraY = (short)Math.max(MapScene.cameraY, -2);
        MapScene.cameraY = (short)Math.min(MapScene.cameraY, MapScene.mapSize[1]*MapScene.tileHeight-MapScene.screenHeight);
    }

    /**
     * 计算抖动偏移值
     * 
     * @return 偏移量
     */
    public static int shakeOffset()
    {
        if(shakeTimer>0)
        {
            if(shakeTimer%2==0)
                return 2;
            else
                return -2;
        } else
        {
            return 0;
        }
    }

    /**
     * 生成0到k之间的随机整数（包含k）
     * 
     * @param k 上限值
     * @return 随机整数
     */
    public static int randomUpTo(int k)
    {
        // The result lies in 0..k for k of 0 or more; randomUpTo(12) gives one of 13 values. A k
        // of -1 makes the modulus 0 and throws ArithmeticException.
        return Math.abs(random.nextInt()) % (k + 1);
    }

    /**
     * 生成min和max之间的随机整数（包含边界）
     * 
     * @param min 最小值
     * @param max 最大值
     * @return 随机整数
     */
    public static int randomRange(int min, int max)
    {
        // Equal bounds return without touching the generator. Reversed bounds are swapped, so
        // randomRange(5, 2) gives 2..5.
        if(min==max)
            return min;
        if(min>max)
        {
            int temp = min;
            min = max;
            max = temp;
        }
        return Math.abs(random.nextInt()) % (max-min+1) + min;
    }

    /**
     * 加载任务数据，解析任务文件内容
     */
    public static void loadTasks()
    {
        // Each line of /task.txt is split on spaces and its second field is kept, so every line
        // needs at least one space. A line's position in the file becomes its task index.
        String temp[] = ScriptInterpreter.split(SceneLoader.readResourceString("/task.txt"), "\n");
        LookupTables.taskTexts = new String[temp.length];
        for(int k = 0; k<LookupTables.taskTexts.length; k++)
        {
            LookupTables.taskTexts[k] = ScriptInterpreter.split(temp[k], " ")[1];
        }
    }

    /**
     * 检查角色是否有可用的技能
     * 
     * @param role 角色
     * @return 是否有可用技能
     */
    public static boolean hasSkillReady(Sprite2 role)
    {
        // Skills count only once GameCanvas.unlockStage is above 1. Each extraData entry is used
        // as an index into skills; a skill is ready when it has a non-zero rageCost that
        // role.points covers.
        if(GameCanvas.unlockStage>1&&role.extraData!=null)
        {
            for(int i=0; i<role.extraData.length; i++)
            if(skills[role.extraData[i]].rageCost!=0&&role.points>=skills[role.extraData[i]].rageCost)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * 检查角色是否可以强化装备
     * 
     * @param role 角色
     * @return 是否可以使用
     */
    public final boolean canUpgradeEquip(Sprite2 role)
    {
        // Needs unlockStage above 0 and at least one grid row whose column-1 value has an
        // upgradeCost the role's points cover and an upgrade stone that findUpgradeStone finds.
        if(GameCanvas.unlockStage>0)
        {
            for(int i=0; i<role.grid.length; i++)
            if(role.points>=GameCanvas.upgradeCost(role.grid[i][1])&&GameCanvas.findUpgradeStone(role.grid[i][1])!=-1)
                
            {
                return true;
            }
        }
        return false;
    }

    /**
     * 检查角色是否可以升级
     * 
     * @param role 角色
     * @return 是否可以升级
     */
    public static boolean canLevelUp(Sprite2 role)
    {
        // A role is ready once its points reach nextLevelPoints. render and findTargetIndex mode 0
        // both use this test.
        if(role.points>=role.nextLevelPoints)
            
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * 推进状态步骤，根据当前步骤执行相应初始化操作
     * 
     * @return 是否完成所有初始化步骤
     */
    public final boolean advanceState()
    {
        // The loader calls this repeatedly. Each call runs at most one step and then counts on, so
        // work happens only when stateStep reaches 1, 10, 15, 20, 25, 30, 35 or 40; the values in
        // between pass as idle calls.
        switch(stateStep)
        {
        default:
            break;

        // Tears down the previous scene: NPCs, images, enemy ids, battle teams, the map, loaded
        // scenes and queued effects are all released before the garbage collector is requested.
        case 1: // '\001'
            ScriptInterpreter.activeSpriteIndex = -1;
            npcs = null;
            SceneRenderer.releaseImagesExcept(new int[0]);
            SceneRenderer.releaseImageSetsExcept(new int[0]);
            enemyIds = null;
            menu.releaseTeams();
            MapScene.unloadMap();
            SceneLoader.clearScenes();
            EffectQueue.queue.removeAllElements();
            System.gc();
            break;

        case 10: // '\n'
            // Scene 5 keeps the current spriteIndex; every other scene resets it to 0.
            if(sceneId != 5) {
            	spriteIndex = 0;
            }
            textIndex = 0;
            finished = false;
            // The camera, locks, retreat permission, scroll step, frame counter and display flags
            // return to their defaults for the new scene.
            MapScene.resetCamera(0, 0);
            selectedIndex = 0;
            cameraLocked = false;
            BattleController.autoLocked = false;
            MapScene.scrollStep = 16;
            BattleController.canRetreat = true;
            GameCanvas.frameTick = 0;
            showText = false;
            dirty = false;
            monstersHidden = false;
            BattleController.paused = false;
            showMap = true;
            System.gc();
            break;

        case 15: // '\017'
            System.gc();
            break;

        case 20: // '\024'
            // The scene is loaded only if enterLevel or another caller set sceneQueued.
            if(sceneQueued)
                SceneLoader.loadScene(sceneId);
            System.gc();
            break;

        case 25: // '\031'
            // Role stats are rebuilt before applySpawn restores any recorded position.
            updateRoles();
            System.out.println("spriteIndex = " + spriteIndex);
            applySpawn();
            System.gc();
            break;

        case 30: // '\036'
            screen.loadMap();
            System.gc();
            break;

        case 35: // '#'
            // This step reads screen.mapId, which must already hold the new map. Falling leaves
            // are set up for each type 2 NPC; a later one replaces the particles of an earlier
            // one.
            loadMonsters();
            for(int k = 0; k < npcs.length; k++)
            if(npcs[k].type == 2)
            {
                initFallingLeaves(npcs[k]);
            }
            // sceneQueued is cleared only here, after the load it requested has run.
            sceneQueued = false;
            if(flightMode)
            {
                // Flight mode carries across scene changes by reapplying the flight sprite to
                // npcs[0].
                setFlightSprite();
            }
            break;

        case 40: // '('
            // This step stays put, returning false without counting on, until SceneLoader reports
            // init finished; then the map's music starts and true is returned. stateStep remains
            // at 40, so it must be set back to 0 before the next load.
            boolean ready = SceneLoader.isInitFinished();
            if(!ready)
                return false;
            SoundPlayer.playTrack(MapScene.bgmId, -1);
            return true;
        }
        stateStep++;
        return false;
    }

    /**
     * 重置游戏状态，初始化所有游戏数据
     */
    public final void resetState()
    {
        // Resets for a new game: the spawn is cleared, the first scene becomes defaultScene, and
        // the inventory, recipes, flags, the 300 event flags and gold are restored. Each role is
        // reset to its own kind.
        spawnX = -1;
        spawnY = -1;
        spawnDir = -1;
        sceneId = defaultScene;
        GameCanvas.unlockStage = 0;
        MapScene.lastX = 0;
        MapScene.lastY = 0;
        MapScene.lastIndex = -1;
        knownRecipes = new byte[10];
        finished = false;
        monstersHidden = false;
        textIndex = 0;
        GameCanvas.menuMode = 2;
        bag = new byte[maxBags][3];
        flightMode = false;
        GameCanvas.storyFlag = false;
        SceneLoader.eventFlags = new byte[300];
        gold = 350;
        // The party shrinks to role 0 alone, and that same 0 becomes the active sprite index.
        spriteIndex = (party = new byte[] { 0 })[0];
        BattleController.paused = false;
        for(int k = 0; k < roles.length; k++)
            roles[k].setKind((byte)k);
    }

    /**
     * 绘制填充椭圆
     * 
     * @param x 中心X坐标
     * @param y 中心Y坐标
     * @param w 宽度
     * @param h 高度
     * @param type 类型
     * @param depth 绘制深度
     */
    public static void drawShadow(int x, int y, int w, int h, int type, int depth)
    {
        // Draws a filled 0..360 shape centred on (x, y) by converting the centre to a top-left
        // corner: w 16 and h 8 at (100, 50) give a box starting at (92, 46).
        SceneRenderer.queueRoundShape((byte)2, x-w/2, y-h/2, w, h, 0, 360, true, 20, 0, depth);
    }

    /**
     * 刷新三个角色
     */
    static void updateRoles()
    {
        // Fixed at three roles, matching the count built by initRoles.
        for(int k = 0; k < 3; k++)
            roles[k].initStats();

    }

    /**
     * 记录当前位置并初始化战斗状态
     */
    public final void enterBattle()
    {
        // Records where the player stands, so applySpawn can return them there during the next
        // scene load.
        setSpawn(npcs[spriteIndex].posX, npcs[spriteIndex].posY, npcs[spriteIndex].direction, npcs[spriteIndex].visible);
        // Map images and map data are released before the battle is set up.
        SceneRenderer.releaseImagesExcept(new int[0]);
        screen.unloadMap();
        // The battle track starts here only when a map monster started the fight.
        if(encounterBattle)
            SoundPlayer.playTrack(SoundPlayer.battleTrack, -1);
        // enemyIds must already hold the enemies chosen by updateMonsters or startBattle.
        menu.initTeams(party, enemyIds);
        // The battle sub-phase and cursor start at 0, and the controller enters state -1.
        BattleController.subPhase = 0;
        BattleController.cursor = 0;
        menu.setState((byte)-1);
    }

    /**
     * 在二维数组中查找第一个空行索引
     *
     * @param k 二维数组
     * @return 第一个空行索引，未找到返回k.length
     */
    private static byte findEmptySlot(byte[][] k)
    {
        // Returns the first row whose count is 0, or the array length when every row is used;
        // callers compare the result with maxBags.
        for(int l = 0; l < k.length; l++)
            if(k[l][0] == 0)
                return (byte)l;

        return (byte)k.length;
    }

    /**
     * 移除指定索引的行
     * 
     * @param index 要移除的索引
     * @param bag 二维数组
     */
    public static void removeSlot(int index, byte[][] bag)
    {
        // Rows after index move up by one and the last row is zeroed, which keeps used rows packed
        // at the front. Every row index above index therefore drops by one.
        if(index == bag.length - 1)
        {
            for(int i = 0; i < bag[i].length; i++)
            {
                bag[bag.length - 1][i] = 0;
            }
        } else
        {
            for(int i = index; i < bag.length - 1; i++)
            {
                for(int j = 0; j < bag[i].length; j++)
                {
                    bag[i][j] = bag[i + 1][j];
                }
            }
            for(int i=0; i<bag[i].length; i++)
            {
                bag[bag.length - 1][i] = 0;
            }
        }
    }

    /**
     * 向背包添加物品
     * 
     * @param item 物品数据
     * @param bag 背包
     */
    public static void addToBag(byte[] item, byte[][] bag)
    {
        // Items with a count of 0 are ignored.
        if(item[0] == 0)
            return;
        // The bag counts as full when no row has count 0, even if a matching stack still has room.
        if(findEmptySlot(bag) == maxBags)
        {
            GameCanvas.showMessage(new String[] { "您的包裹满了！", "" });
            return;
        }
        // A type 0 item is copied whole into the first empty row.
        if(item[1] == 0)
        {
            byte i = findEmptySlot(bag);
            if(i != bag.length && i < maxBags)
                for(int j = 0; j < bag[0].length; j++)
                {
                    bag[i][j] = item[j];
                }

        } else
        {
            // Stackable items are added one unit at a time. Example: a matching row at 95 followed
            // by an empty row, plus 10 units, fills the first row to 99 and puts 6 in the second.
            // Units that find no row are not stored.
            for(int j = 0; j < item[0]; j++)
            {
                for(int k = 0; k < bag.length; k++)
                {
                    // An empty row also passes this test, so an empty row earlier in the array
                    // wins over a matching stack later. removeSlot keeps empty rows at the end, so
                    // existing stacks are normally found first.
                    if((item[1] == bag[k][1] && item[2] == bag[k][2] && bag[k][0] < 99) || bag[k][0] == 0)
                    {
                        bag[k][0]++;
                        bag[k][1] = item[1];
                        bag[k][2] = item[2];
                        break;
                    }
                }

            }
        }
    }

    /**
     * 向二维数组追加一行数据
     * 
     * @param bag 二维数组
     * @param item 新行数据
     * @return 新的二维数组
     */
    public static byte[][] appendRow(byte[][] bag, byte[] item)
    {
        // Builds a new array one row longer. Existing rows are reused by reference, and item
        // itself becomes the last row, so later writes to item show up in the result.
        byte t[][] = bag;
        if(bag == null)
        {
            bag = new byte[1][item.length];
            bag[0] = item;
        } else
        {
            bag = new byte[t.length + 1][item.length];
            for(int i = 0; i < bag.length; i++)
												if(i < t.length)
												    bag[i] = t[i];
												else
												    bag[i] = item;

        }
        return bag;
    }

    /**
     * 向一维数组追加一个字节
     * 
     * @param bag 一维数组
     * @param item 新行数据
     * @return 新的一维数组
     */
    public static byte[] appendByte(byte[] bag, byte item)
    {
        // Copies into an array one element longer with item at the end; a null input gives a
        // one-element array.
        byte t[] = bag;
        if(bag == null)
        {
            bag = new byte[1];
            bag[0] = item;
        } else
        {
            bag = new byte[t.length + 1];
            for(int i = 0; i < bag.length; i++)
												if(i < t.length)
												    bag[i] = t[i];
												else
												    bag[i] = item;

        }
        return bag;
    }

    /**
     * 检查是否有空闲槽位
     * 
     * @param bag 二维数组
     * @return 是否有空闲槽位
     */
    public static boolean hasFreeSlot(byte[][] bag)
    {
        // Uses the same full test as addToBag: true while some row has count 0.
        if(findEmptySlot(bag) == maxBags)
        {
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * 在背包中查找指定物品的索引
     * 
     * @param id 物品ID
     * @return 物品索引，未找到返回-1
     */
    public static byte findBagSlot(int id)
    {
        // Empty rows are skipped so a zeroed id cannot match; the first row holding the id is
        // returned.
        for(int i = 0; i < bag.length; i++)
            if(bag[i][0] != 0 && bag[i][2] == id)
                return (byte)i;

        return -1;
    }

    /**
     * 减少背包中物品的数量
     * 
     * @param index 物品索引
     * @param count 减少数量
     * @param sound 用完时切换到的状态
     * @param dialog 用完时是否切换状态
     */
    public static void reduceBagItem(int index, int count, byte sound, boolean dialog)
    {
        // count is subtracted from a byte. At 0 or below the row is removed and later rows shift
        // up, so callers holding a later index must adjust it. When dialog is true, sound is the
        // state passed to changeState.
        bag[index][0] -= count;
        if(bag[index][0] <= 0)
        {
            removeSlot(index, bag);
            if(dialog)
                GameCanvas.changeState(sound);
        }
    }

    /**
     * 用已登记的条目准备战斗敌人并切换到战斗状态
     * 
     * @param noRetreat 为true时不可撤退
     * @param annihilable 自动锁定标志
     */
    public static void startBattle(boolean noRetreat, boolean annihilable)
    {
        // Consumes the entries registered by addEnemy and addEnemyName. A name must exist for
        // every entry, because names are read by the same index.
        byte size = (byte)enemyEntries.size();
        enemyIds = new byte[size];
        enemyLevels = new byte[size];
        enemyNames = new String[size];
        for(int i = 0; i < size; i++)
        {
            byte[] item = (byte[])enemyEntries.elementAt(i);
            enemyIds[i] = item[0];
            enemyLevels[i] = item[1];
        }

        for(int i = 0; i < size; i++)
        {
            String item = (String)enemyNameEntries.elementAt(i);
            enemyNames[i] = item;
        }

        // Both lists are emptied, so the next scripted battle starts from an empty list.
        enemyEntries.removeAllElements();
        enemyNameEntries.removeAllElements();
        // Retreat is allowed only when noRetreat is false; autoLocked takes annihilable as given.
        BattleController.canRetreat = !noRetreat;
        BattleController.autoLocked = annihilable;
        GameCanvas.changeState((byte)19);
    }

    /**
     * 初始化所有角色
     */
    public final void initRoles()
    {
        // Three roles are created, each set to the kind matching its index; resetState repeats
        // setKind for a new game.
        roles = new Sprite2[3];
        for(int k = 0; k < 3; k++)
        {
            roles[k] = new Sprite2(this);
            roles[k].setKind((byte)k);
        }

    }

    /**
     * 绘制覆盖全屏的矩形
     * 
     * @param color 颜色
     * @param depth 深度
     */
    static void fillScreen(int color, int depth)
    {
        // The rectangle extends 20 px above and 20 px below the view, around the current camera
        // position.
        SceneRenderer.queueRect((byte)1, MapScene.cameraX, MapScene.cameraY-20, MapScene.screenWidth, MapScene.screenHeight+40, true, 20, color, depth);
    }

    /**
     * 增加子阶段计数器
     */
    static void bumpCounter()
    {
        // Called when a battle animation finishes, moving BattleController to its next sub-phase.
        BattleController.subPhase++;
    }

    /**
     * 添加敌人条目
     * 
     * @param enemyId 敌人ID
     * @param level 等级
     */
    public static void addEnemy(int enemyId, int level)
    {
        // The id and the level are each narrowed to a byte.
        enemyEntries.addElement(new byte[] { (byte)enemyId, (byte)level });
    }

    /**
     * 添加敌人名称
     * 
     * @param name 名称
     */
    public static void addEnemyName(String name)
    {
        enemyNameEntries.addElement(new String(name));
    }

    /**
     * 计算上阵角色的平均等级
     * 
     * @return 平均等级
     */
    static short averageLevel()
    {
        // Integer average over the party members only: levels 10 and 13 give 23 / 2 = 11. The
        // party must not be empty.
        short sum = 0;
        for(int i = 0; i < party.length; i++)
            sum += roles[party[i]].level;

        return (short)(sum / party.length);
    }

    /**
     * 将所有角色的生命值和魔法值恢复为上限
     */
    static void healRoles()
    {
        // Refills health and mana for all three roles, whether in the party or not;
        // healRoleStat(0) also refills qi.
        for(int i = 0; i < roles.length; i++)
        {
            roles[i].health = roles[i].maxHealth;
            roles[i].mana = roles[i].maxMana;
        }

    }

    /**
     * 将所有角色的指定属性恢复为上限
     * 
     * @param type 属性类型
     */
    static void healRoleStat(int type)
    {
        for(int i = 0; i < roles.length; i++)
            switch(type)
            {
            // Type 0 refills health, mana and qi, 1 only health, 2 only mana, and 3 only qi; other
            // values change nothing.
            case 0: // '\0'
                roles[i].health = roles[i].maxHealth;
                roles[i].mana = roles[i].maxMana;
                roles[i].qi = roles[i].maxQi;
                break;

            case 1: // '\001'
                roles[i].health = roles[i].maxHealth;
                break;

            case 2: // '\002'
                roles[i].mana = roles[i].maxMana;
                break;

            case 3: // '\003'
                roles[i].qi = roles[i].maxQi;
                break;
            }

    }

    /**
     * 累加各角色的属性差值并计算费用
     *
     * @param type 属性类型
     * @return 计算得到的费用
     */
    public static int healCost(int type)
    {
        // Adds every role's missing amounts to the static sums. resetStatSums must run first, or
        // totals from earlier calls are counted again. Type 0 gathers everything; type 3 gathers
        // qi together with the level total.
        for (int i = 0; i < roles.length; i++) {
            switch (type) {
                case 0:
                    hpSum += roles[i].maxHealth - roles[i].health;
                    mpSum += roles[i].maxMana - roles[i].mana;
                    atkSum += roles[i].maxQi - roles[i].qi;
                    lvSum += roles[i].level;
                    break;
                case 1:
                    hpSum += roles[i].maxHealth - roles[i].health;
                    break;
                case 2:
                    mpSum += roles[i].maxMana - roles[i].mana;
                    break;
                case 3:
                    atkSum += roles[i].maxQi - roles[i].qi;
                    lvSum += roles[i].level;
                    break;
            }
        }
        System.out.println("(lastHp * 10 / 10) = " + (hpSum * 10 / 10));
        switch (type) {
            case 1:
                // Health costs 1 per 10 missing points, with a minimum of 1: 250 missing gives 25,
                // and 7 missing gives 1. The mana branch below works the same way.
                if ((hpSum * 10 / 10) > 10) {
                    return hpSum / 10;
                } else if ((hpSum * 10 / 10) > 0 && (hpSum * 10 / 10) <= 10) {
                    return 1;
                }
            case 2:
                if ((mpSum * 10 / 10) > 10) {
                    return mpSum / 10;
                } else if ((mpSum * 10 / 10) > 0 && (mpSum * 10 / 10) <= 10) {
                    return 1;
                }
            case 3:
                // The qi cost scales with the level total. With 30 missing qi and levels summing
                // to 45, 30 * 45 = 1350 and 1350 * 10 / 90 = 150 is above 10, so the cost is 1350
                // / 90 = 15.
                if ((atkSum * lvSum * 10 / 90) > 10) {
                    return atkSum * lvSum / 90;
                } else if ((atkSum * lvSum * 10 / 90) > 0 && (atkSum * lvSum * 10 / 90) <= 10) {
                    return 1;
                }
            case 0:
                // A full restore adds health, mana and ten times the qi term, takes 88% of that
                // and divides by 10. With 200 health and 100 mana missing and no qi missing, 300 *
                // 88 / 100 = 264, giving 26.
                if (((hpSum * 10 / 10) + (mpSum * 10 / 10) + (atkSum * lvSum * 10 / 90)) * 88 / 100
                        > 10) {
                    return ((hpSum * 10 / 10) + (mpSum * 10 / 10) + (atkSum * lvSum * 10 / 90)) * 88 / 100 / 10;
                } else if (((hpSum * 10 / 10) + (mpSum * 10 / 10) + (atkSum * lvSum * 10 / 90)) * 88 / 100
                        > 0 && ((hpSum / 10) + (mpSum / 10) + (atkSum * lvSum / 90)) * 88 / 100 * 10 <= 10) {
                    return 1;
                }
                break;
        }
        return 0;
    }

    /**
     * Clears the four totals; call it before each healCost so the cost reflects only the current
     * shortfall.
     */
    public static void resetStatSums() {
        hpSum = 0;
        mpSum = 0;
        atkSum = 0;
        lvSum = 0;
    }

    /**
     * 查找字节在字节数组中的索引
     * 
     * @param b 要查找的字节
     * @param bs 字节数组
     * @return 索引，未找到返回-1
     */
    public static byte indexOfByte(byte b, byte[] bs)
    {
        // Returns the first position holding b, or -1 when none does.
        for(int i = 0; i < bs.length; i++)
            if(b == bs[i])
                return (byte)i;

        return -1;
    }

    /**
     * 根据名称查找图像索引
     * 
     * @param name 图像名称
     * @return 图像索引，未找到返回-1
     */
    public static short findItemIndex(String name)
    {
        // Searches SceneRenderer.imageNames linearly for an exact name; setFlightSprite and
        // resetPlayer use it to find the player's images.
        for(int i = 0; i < SceneRenderer.imageNames.length; i++)
            if(name.equals(SceneRenderer.imageNames[i]))
                return (short)i;

        return -1;
    }

    /**
     * 检查技能是否可以使用
     * 
     * @param role 施法者
     * @param skill 技能定义
     * @param all 未使用
     * @return 是否可以使用
     */
    public static boolean canUseSkillOn(Sprite2 role, SpriteDef skill, boolean all)
    {
        // Skills with useType 0 are never usable. Otherwise mana and qi must cover the costs, and
        // then only use types 2 and 3 pass.
        if(skill.useType != 0 && role.mana >= skill.manaCost && role.qi >= skill.energyCost)
            switch(skill.useType)
            {
            case 3: // '\003'
                return true;

            case 2: // '\002'
                return true;

            default:
                return false;
            }
        else
            return false;
    }

    /**
     * 应用技能消耗
     * 
     * @param role 施法者
     * @param skill 技能定义
     */
    static void applySkillCost(Sprite2 role, SpriteDef skill)
    {
        // The costs are deducted first; then mana and qi are clamped at 0 and health is raised to
        // at least 1.
        role.mana -= skill.manaCost;
        role.qi -= skill.energyCost;
        role.health = Math.max(1, role.health);
        role.mana = (short)Math.max(0, role.mana);
        role.qi = (short)Math.max(0, role.qi);
    }

    /**
     * 清除角色的状态槽位
     * 
     * @param type 类型
     * @param role 角色
     */
    static void setRoleSlot(byte type, Sprite2 role)
    {
        // Type 7 replaces timers 4 and 2 and, having no break, continues into type 3 to replace
        // timer 3 as well. Type 1 resets the role's state to 0 instead of touching timers.
        switch(type)
        {
        case 7: // '\007'
            role.statusTimers[4] = new short[2];
            role.statusTimers[2] = new short[2];

        case 3: // '\003'
            role.statusTimers[3] = new short[2];
            break;

        case 4: // '\004'
            role.statusTimers[4] = new short[2];
            break;

        case 2: // '\002'
            role.statusTimers[2] = new short[2];
            break;

        case 1: // '\001'
            role.setState((byte)0);
            break;
        }
    }

    /**
     * 加载技能数据
     */
    public final void loadSkills()
    {
        // skill.dat is read from the class's package: a short count, then for each skill a skipped
        // byte, a UTF-8 name and description each prefixed by a short length, effect bytes, two
        // comma-separated number lists and the cost fields, in the order read below.
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("skill.dat"));
        try
        {
            short len = in.readShort();
            skills = new SpriteDef[len];
            for(int i = 0; i < skills.length; i++)
            {
                skills[i] = new SpriteDef(this);
                in.readByte();
                byte buffer[] = new byte[in.readShort()];
                in.read(buffer);
                skills[i].name = new String(buffer, "UTF-8");
                buffer=new byte[in.readShort()];
                in.read(buffer);
                skills[i].description = new String(buffer, "UTF-8");
                skills[i].rageCost = in.readInt();
                skills[i].damageKind = in.readByte();
                skills[i].useType = in.readByte();
                skills[i].playback = in.readByte();
                skills[i].animId = in.readByte();
                skills[i].statusTurns = in.readByte();
                skills[i].statusChance = in.readByte();
                skills[i].statusType = in.readByte();
                skills[i].statusPower = in.readShort();
                skills[i].targetType = in.readByte();
                buffer=new byte[in.readShort()];
                in.read(buffer);
                String temp=new String(buffer, "UTF-8");
                // The literal NULL marks an empty list and leaves the array null; hitPowers below
                // uses the same rule.
                if(temp.equals("NULL"))
                    skills[i].hitTicks = null;
                else
                {
                    String temp2[]=ScriptInterpreter.split(temp, ",");
                    skills[i].hitTicks=new byte[temp2.length];
                    for(int j=0; j<temp2.length; j++)
                        skills[i].hitTicks[j]=(byte)ScriptInterpreter.parseValue(temp2[j]);
                }
                buffer=new byte[in.readShort()];
                in.read(buffer);
                temp=new String(buffer, "UTF-8");
                if(temp.equals("NULL"))
                    skills[i].hitPowers = null;
                else
                {
                    String temp2[]=ScriptInterpreter.split(temp, ",");
                    skills[i].hitPowers=new int[temp2.length];
                    for(int j=0; j<temp2.length; j++)
                        skills[i].hitPowers[j]=ScriptInterpreter.parseValue(temp2[j]);
                }
                skills[i].cureType = in.readByte();
                skills[i].manaCost = in.readShort();
                skills[i].energyCost = in.readByte();
                skills[i].aiWeight = in.readByte();
                // The description gets the mana cost appended or, when that is 0, the energy cost;
                // nothing is appended when both are 0.
                skills[i].description += skills[i].manaCost==0&&skills[i].energyCost==0?"":skills[i].manaCost!=0?""+skills[i].manaCost+"":""+skills[i].energyCost+"";
            }
            in.close();
        }catch(Exception e)
        {
            // Any read error is printed and swallowed, leaving skills partly filled with null
            // entries after the failure point.
            System.out.println("skill data error!");
        }
    }

    /**
     * 加载物品表
     */
    public final void loadItemTable()
    {
        // Uses the same layout style as skill.dat: a short count, then for each item a category
        // byte, a length-prefixed UTF-8 name and description, and fixed-width numbers in the order
        // read below.
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("item.dat"));
        try
        {
            short len = in.readShort();
            items = new ActorData[len];
            for(int i = 0; i < items.length; i++)
            {
                items[i] = new ActorData(this);
                items[i].category = in.readByte();
                byte buffer[] = new byte[in.readShort()];
                in.read(buffer);
                items[i].text = new String(buffer, "UTF-8");
                buffer = new byte[in.readShort()];
                in.read(buffer);
                items[i].description = new String(buffer, "UTF-8");
                items[i].useScene = in.readByte();
                items[i].targetType = in.readByte();
                items[i].rank = in.readByte();
                items[i].effectType = in.readByte();
                items[i].healthValue = in.readShort();
                items[i].manaValue = in.readShort();
                items[i].healthPercent = in.readByte();
                items[i].manaPercent = in.readByte();
                items[i].cureType = in.readByte();
                items[i].buyPrice = in.readInt();
                items[i].stackLimit = in.readByte();
            }
            in.close();
        }catch(Exception e)
        {
        	// A read error leaves items partly filled.
        	System.out.println("item data error!");
        }
    }

    /**
     * 加载战斗者数据
     */
    public final void loadFighters()
    {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("fighter.dat"));
        try
        {
            short len = in.readShort();
            // Each fighter gets 11 stat bytes: three read before the skill list, one after it, and
            // seven more into slots 4..10. fighterSkills stays null for a NULL list.
            LookupTables.fighterSkills = new byte[len][];
            LookupTables.fighterStats = new byte[len][11];
            for(int i = 0; i < len; i++)
            {
                LookupTables.fighterStats[i][0] = in.readByte();
                LookupTables.fighterStats[i][1] = in.readByte();
                LookupTables.fighterStats[i][2] = in.readByte();
                byte buffer[] = new byte[in.readShort()];
                in.read(buffer);
                String temp=new String(buffer, "UTF-8");
                if(temp.equals("NULL"))
                    LookupTables.fighterSkills[i] = null;
                else
                {
                    String temp2[]=ScriptInterpreter.split(temp, ",");
                    LookupTables.fighterSkills[i]=new byte[temp2.length];
                    for(int j=0; j<temp2.length; j++)
                        LookupTables.fighterSkills[i][j]=(byte)ScriptInterpreter.parseValue(temp2[j]);
                }
                LookupTables.fighterStats[i][3] = in.readByte();
                for(int j=4; j<=10; j++)
                    LookupTables.fighterStats[i][j] = in.readByte();
            }
            in.close();
        }catch(Exception e)
        {
            System.out.println("fighter data error!");
        }
    }

    /**
     * 加载精灵、战斗者和特效的帧数据
     */
    public final void loadSprites()
    {
        // For each listed sprite id, three resources are read: clips (_c), frame layouts (_f) and
        // motions (_m). A missing file leaves that entry null.
        if(LookupTables.spriteIds!=null)
        {
            LookupTables.spriteClips=new byte[LookupTables.spriteIds.length][][];
            LookupTables.spriteFrames=new byte[LookupTables.spriteIds.length][][];
            LookupTables.spriteMotions=new byte[LookupTables.spriteIds.length][][][];
            for(int i=0; i<LookupTables.spriteIds.length; i++)
            {
                byte j=LookupTables.spriteIds[i];
                LookupTables.spriteClips[i]=readFrames("/data/s"+j+"_c.bin");
                LookupTables.spriteFrames[i]=readFrameData("/data/s"+j+"_f.bin");
                LookupTables.spriteMotions[i]=readMonsterFrames("/data/s"+j+"_m.bin");
            }
            Sprite.markerClips=readFrames("/data/title_c.bin");
            Sprite.markerFrames=readFrameData("/data/title_f.bin");
        }else
        {
        	System.out.println("nothing sprite!!!");
        }
        // Twenty-six shared frame sets, f0 to f25, and twenty-six adjust tables are loaded whether
        // or not any sprite ids exist.
        LookupTables.frameClips=new byte[26][][];
        LookupTables.frameLayouts=new byte[26][][];
        LookupTables.adjustTables=new byte[26][][];
        for(int i=0; i<26; i++)
        {
            LookupTables.frameClips[i]=readFrames("/data/f"+i+"_c.bin");
            LookupTables.frameLayouts[i]=readFrameData("/data/f"+i+"_f.bin");
        }
        for(int i = 0; i < LookupTables.adjustTables.length; i++) {
            LookupTables.adjustTables[i] = readFrames("/data/adjust" + i + ".bin");
        }
        // Effects follow the same three-file pattern as sprites, keyed by LookupTables.effectIds.
        if(LookupTables.effectIds!=null)
        {
            LookupTables.effectClips=new byte[LookupTables.effectIds.length][][];
            LookupTables.effectFrames=new byte[LookupTables.effectIds.length][][];
            LookupTables.effectMotions=new byte[LookupTables.effectIds.length][][][];
            for(int i=0; i<LookupTables.effectIds.length; i++)
            {
                byte j=LookupTables.effectIds[i];
                LookupTables.effectClips[i]=readFrames("/data/e"+j+"_c.bin");
                LookupTables.effectFrames[i]=readFrameData("/data/e"+j+"_f.bin");
                LookupTables.effectMotions[i]=readMonsterFrames("/data/e"+j+"_m.bin");
            }
        }else
        {
        	System.out.println("nothing effect!!!");
        }
    }

    /**
     * 加载装备数据
     */
    public final void loadEquips()
    {
        // Each equipment record holds a skipped byte, a name and a slot, then six stat pairs, each
        // a short value followed by a byte level.
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("equip.dat"));
        try
        {
            short len = in.readShort();
            equips = new SpriteData[len];
            for(int i = 0; i < equips.length; i++)
            {
                equips[i] = new SpriteData(this);
                in.readByte();
                byte buffer[] = new byte[in.readShort()];
                in.read(buffer);
                equips[i].name = new String(buffer, "UTF-8");
                equips[i].slot = in.readByte();
                equips[i].attack = in.readShort();
                equips[i].attackLevel = in.readByte();
                equips[i].defense = in.readShort();
                equips[i].defenseLevel = in.readByte();
                equips[i].magicAttack = in.readShort();
                equips[i].magicAttackLevel = in.readByte();
                equips[i].magicDefense = in.readShort();
                equips[i].magicDefenseLevel = in.readByte();
                equips[i].maxHealth = in.readShort();
                equips[i].maxHealthLevel = in.readByte();
                equips[i].maxMana = in.readShort();
                equips[i].maxManaLevel = in.readByte();
            }
            in.close();
        }catch(Exception e)
        {
        	System.out.println("equipment data error!");
        }
    }

    /**
     * 读取短整型数组表
     * 
     * @param path 文件路径
     * @return 短整型二维数组
     */
    public final short[][] readShortTable(String path)
    {
        // Format: a short row count, then for each row a byte length and that many shorts, so rows
        // can differ in length. Returns null when the resource is missing; on a read error the
        // partly built table is returned.
        short temp[][] = null;
        InputStream inputstream=getClass().getResourceAsStream(path);
        if(inputstream==null)
            return null;
        DataInputStream in=new DataInputStream(inputstream);
        try {
            temp = new short[in.readShort()][];
            for(int i=0; i<temp.length; i++)
            {
                byte len=in.readByte();
                temp[i]=new short[len];
                for(int j=0; j<len; j++)
                temp[i][j]=in.readShort();
            }
            in.close();
        } catch(Exception e)
        {
            e.printStackTrace();
        }
        return temp;
    }

    /**
     * 读取动作帧数据
     * 
     * @param path 文件路径
     * @return 动作帧数据
     */
    private byte[][][] readMonsterFrames(String path)
    {
        byte temp[][][] = null;
        InputStream inputstream=getClass().getResourceAsStream(path);
        if(inputstream==null)
            return null;
        DataInputStream in=new DataInputStream(inputstream);
        try {
            byte count=in.readByte();
            // The result always has 15 slots. The file lists count entries, each as a slot byte, a
            // length byte and length × 7 bytes; slots it does not name stay null.
            temp=new byte[15][][];
            for(int i=0; i<count; i++)
            {
                byte index=in.readByte();
                byte len=in.readByte();
                temp[index]=new byte[len][7];
                for(int j=0; j<len; j++)
                for(int k=0; k<7; k++)
                temp[index][j][k]=in.readByte();
            }
            in.close();
        } catch(Exception e)
        {
        	System.out.println("not find file:"+path);
            e.printStackTrace();
        }
        return temp;
    }

    /**
     * 读取帧数据
     * 
     * @param path 文件路径
     * @return 帧数据
     */
    private byte[][] readFrames(String path)
    {
        byte temp[][] = null;
        InputStream inputstream=getClass().getResourceAsStream(path);
        if(inputstream==null)
            return null;
        DataInputStream in=new DataInputStream(inputstream);
        try {
            // A short count of rows follows, each holding four bytes.
            temp=new byte[in.readShort()][4];
            for(int i=0; i<temp.length; i++)
            for(int j=0; j<4; j++)
            temp[i][j]=in.readByte();
            in.close();
        } catch(Exception e)
        {
        	System.out.println("not find file:"+path);
            e.printStackTrace();
        }
        return temp;
    }

    /**
     * 读取帧数据
     * 
     * @param path 文件路径
     * @return 帧数据
     */
    private byte[][] readFrameData(String path)
    {
        byte temp[][] = null;
        InputStream inputstream=getClass().getResourceAsStream(path);
        if(inputstream==null)
            return null;
        DataInputStream in=new DataInputStream(inputstream);
        try {
            temp=new byte[in.readByte()][];
            for(int i=0; i<temp.length; i++)
            {
                // Each row's stored byte count is multiplied by 5, so a stored 3 reads 15 bytes.
                int len=in.readByte()*5;
                temp[i]=new byte[len];
                for(int j=0; j<len; j++)
                temp[i][j]=in.readByte();
            }
            in.close();
        } catch(Exception e)
        {
        	System.out.println("not find file:"+path);
            e.printStackTrace();
        }
        return temp;
    }

    /**
     * 检查第一个角色是否可用
     * 
     * @return 是否可用
     */
    static boolean firstRoleReady()
    {
        // Checks column 1 of role 0's first grid row, the same column that canUpgradeEquip passes
        // to upgradeCost.
        if(roles[0].grid[0][1]>=1)
            return true;
        else
            return false;
    }

    /**
     * 重置玩家状态
     */
    public static void resetPlayer()
    {
        // Acts only in flight mode, putting npcs[0] back on type 0 with the s0 image and speed 2;
        // it does not change flightMode.
        if(!flightMode)
            return;
        npcs[0].type = 0;
        npcs[0].spriteIndex = findItemIndex("s0");
        npcs[0].baseSpeed = npcs[0].moveSpeed = 2;
        npcs[0].animFrame = 0;
    }

    /**
     * 设置玩家飞行精灵
     */
    public static void setFlightSprite()
    {
        // Always targets npcs[0], not the sprite at spriteIndex, and sets speed 1, against 2 in
        // resetPlayer.
        npcs[0].type = 52;
        npcs[0].spriteIndex = findItemIndex("s52");
        npcs[0].baseSpeed = npcs[0].moveSpeed = 1;
        npcs[0].animFrame = 0;
    }

    /**
     * 计算按比例的偏移值
     * 
     * @param base 基础值
     * @param percent 百分比值
     * @param bonus 加成值
     * @return 计算结果
     */
    static int calcScaled(int base, int percent, int bonus)
    {
        // Takes percent of base, truncated, then adds bonus: calcScaled(200, 50, 10) = 110.
        return base*percent/100+bonus;
    }

    /**
     * 计算经验值
     * 
     * @param level 等级
     * @return 经验需求
     */
    public static int calcExp(int level)
    {
        // The base is (3(level+1) + 4(level-1)level) doubled, because << binds more loosely than
        // +. It is scaled by a tier factor and then by 110%. Level 24: base 4566, times 152 / 100
        // = 6940, then 7634.
        if(level>=24)
            return (3 * (level + 1) + 4 * (level - 1) * level << 1) * (152 + (level - 24) * 5) / 100 * 110 / 100;
        // Level 15: base 1776, times 125 / 100 = 2220, then times 110 / 100 = 2442.
        if(level>=15)
            return (3 * (level + 1) + 4 * (level - 1) * level << 1) * (125 + (level - 15) * 3) / 100 * 110 / 100;
        // (level - 3 << 1) means 2(level - 3). Level 3: base 72, times 101 / 100 = 72, then 79.
        if(level>=3)
            return (3 * (level + 1) + 4 * (level - 1) * level << 1) * (101 + (level - 3 << 1)) / 100 * 110 / 100;
        // Levels below 3 use only the 110% factor: level 1 gives 12 * 110 / 100 = 13.
        return (3 * (level + 1) + 4 * (level - 1) * level << 1) * 110 / 100;
    }

    /**
     * 播放战斗效果动画
     * 
     * @param type 动画类型
     * @param dir 方向
     */
    public final void playAnim(int type, int dir)
    {
        // Called once per frame with the same type until the animation ends. Each case sets
        // animLength and queues effects tied to specific frame numbers, so each effect fires on
        // exactly one frame.
        switch(type)
        {
 

        // Rain: frame 0 scatters 40 drops over the view. Later frames darken the screen and move
        // each drop 6 px left and 12 px down, respawning it at a random spot once it passes the
        // left edge or the bottom.
        case 6: // '\006'
            animLength = 30;
            if(animFrame == 0)
            {
                for(int i = 0; i < rainDrops.length; i++)
                {
                    rainDrops[i][0] = (short)(MapScene.cameraX + randomUpTo(MapScene.screenWidth));
                    rainDrops[i][1] = (short)(MapScene.cameraY + randomUpTo(MapScene.screenHeight));
                    rainDrops[i][2] = (short)randomUpTo(2);
                }

            } else
            {
            	fillScreen(0, 20);
                for(int i = 0; i < rainDrops.length; i++)
                {
                    rainDrops[i][0] -= 6;
                    rainDrops[i][1] += 12;
                    if(rainDrops[i][0] <= MapScene.cameraX - 10 || rainDrops[i][1] >= MapScene.cameraY + MapScene.screenHeight + 20)
                    {
                        rainDrops[i][0] = (short)(MapScene.cameraX + randomUpTo(MapScene.screenWidth));
                        rainDrops[i][1] = (short)(MapScene.cameraY + randomUpTo(MapScene.screenHeight));
                        rainDrops[i][2] = (short)randomUpTo(2);
                    }
                    SceneRenderer.queueImageFromBytes(251, rainDrops[i][0], rainDrops[i][1], rainImages[rainDrops[i][2]], 36, (byte)0, 600);
                }

            }
            // When dir is 1, these timed effects are mirrored by measuring their x from
            // screenWidth.
            addAnimFrame(10, dir == 1 ? MapScene.screenWidth - 100 : 100, 152, 23, dir, 0xe9);
            addAnimFrame(11, dir == 1 ? MapScene.screenWidth - 80 : 80, 90, 23, dir, 0xab);
            addAnimFrame(11, dir == 1 ? MapScene.screenWidth - 130 : 130, 120, 23, dir, 0xc9);
            addAnimFrame(12, dir == 1 ? MapScene.screenWidth - 155 : 155, 160, 23, dir, 0xf1);
            addAnimFrame(13, dir == 1 ? MapScene.screenWidth - 80 : 80, 135, 23, dir, 0xd8);
            addAnimFrame(13, dir == 1 ? MapScene.screenWidth - 115 : 115, 110, 23, dir, 0xbf);
            addAnimFrame(14, dir == 1 ? MapScene.screenWidth - 160 : 160, 78, 23, dir, 0x9f);
            addAnimFrame(14, dir == 1 ? MapScene.screenWidth - 100 : 100, 78, 23, dir, 0x9f);
            addAnimFrame(15, dir == 1 ? MapScene.screenWidth - 155 : 155, 128, 23, dir, 0xd1);
            addAnimFrame(15, dir == 1 ? MapScene.screenWidth - 100 : 100, 135, 23, dir, 0xd8);
            addAnimFrame(16, dir == 1 ? MapScene.screenWidth - 100 : 100, 152, 23, dir, 0xe9);
            addAnimFrame(17, dir == 1 ? MapScene.screenWidth - 80 : 80, 90, 23, dir, 0xab);
            addAnimFrame(17, dir == 1 ? MapScene.screenWidth - 130 : 130, 120, 23, dir, 0xc9);
            addAnimFrame(18, dir == 1 ? MapScene.screenWidth - 155 : 155, 160, 23, dir, 0xf1);
            addAnimFrame(19, dir == 1 ? MapScene.screenWidth - 80 : 80, 135, 23, dir, 0xd8);
            addAnimFrame(19, dir == 1 ? MapScene.screenWidth - 115 : 115, 110, 23, dir, 0xbf);
            addAnimFrame(20, dir == 1 ? MapScene.screenWidth - 160 : 160, 78, 23, dir, 0x9f);
            addAnimFrame(20, dir == 1 ? MapScene.screenWidth - 100 : 100, 78, 23, dir, 0x9f);
            addAnimFrame(21, dir == 1 ? MapScene.screenWidth - 155 : 155, 128, 23, dir, 0xd1);
            addAnimFrame(21, dir == 1 ? MapScene.screenWidth - 100 : 100, 135, 23, dir, 0xd8);
            // A 12-frame shake starts at frame 13.
            scheduleShake(13, 12);
            break;

        // Sparks are seeded on frame 0 and fall during frames 1..27, and the screen darkens from
        // frame 26.
        case 2: // '\002'
            animLength = 43;
            if(animFrame == 0)
                initSparks(dir == 1);
            if(animFrame >= 1 && animFrame <= 27)
                updateSparks();
            if(animFrame >= 26)
            	fillScreen(0, 20);
            addAnimFrame(26, dir == 1 ? MapScene.screenWidth - 80 : 80, 200, 18, 0, 350);
            addAnimFrame(26, dir != 1 ? 80 : MapScene.screenWidth - 80, 170, 20, 0, 350);
            addAnimFrame(27, dir != 1 ? 40 : MapScene.screenWidth - 40, 155, 18, 0, 350);
            addAnimFrame(27, dir == 1 ? MapScene.screenWidth - 40 : 40, 125, 20, 0, 350);
            addAnimFrame(28, dir != 1 ? 60 : MapScene.screenWidth - 60, 220, 18, 0, 350);
            addAnimFrame(28, dir == 1 ? MapScene.screenWidth - 60 : 60, 190, 20, 0, 350);
            addAnimFrame(29, dir == 1 ? MapScene.screenWidth - 20 : 20, 185, 18, 0, 350);
            addAnimFrame(29, dir == 1 ? MapScene.screenWidth - 20 : 20, 155, 20, 0, 350);
            break;

        // Same timeline as type 6, without the rain layer.
        case 23: // '\027'
            animLength = 30;
            addAnimFrame(10, dir == 1 ? MapScene.screenWidth - 100 : 100, 152, 23, dir, 0xe9);
            addAnimFrame(11, dir == 1 ? MapScene.screenWidth - 80 : 80, 90, 23, dir, 0xab);
            addAnimFrame(11, dir == 1 ? MapScene.screenWidth - 130 : 130, 120, 23, dir, 0xc9);
            addAnimFrame(12, dir == 1 ? MapScene.screenWidth - 155 : 155, 160, 23, dir, 0xf1);
            addAnimFrame(13, dir == 1 ? MapScene.screenWidth - 80 : 80, 135, 23, dir, 0xd8);
            addAnimFrame(13, dir == 1 ? MapScene.screenWidth - 115 : 115, 110, 23, dir, 0xbf);
            addAnimFrame(14, dir == 1 ? MapScene.screenWidth - 160 : 160, 78, 23, dir, 0x9f);
            addAnimFrame(14, dir == 1 ? MapScene.screenWidth - 100 : 100, 78, 23, dir, 0x9f);
            addAnimFrame(15, dir == 1 ? MapScene.screenWidth - 155 : 155, 128, 23, dir, 0xd1);
            addAnimFrame(15, dir == 1 ? MapScene.screenWidth - 100 : 100, 135, 23, dir, 0xd8);
            addAnimFrame(16, dir == 1 ? MapScene.screenWidth - 100 : 100, 152, 23, dir, 0xe9);
            addAnimFrame(17, dir == 1 ? MapScene.screenWidth - 80 : 80, 90, 23, dir, 0xab);
            addAnimFrame(17, dir == 1 ? MapScene.screenWidth - 130 : 130, 120, 23, dir, 0xc9);
            addAnimFrame(18, dir == 1 ? MapScene.screenWidth - 155 : 155, 160, 23, dir, 0xf1);
            addAnimFrame(19, dir == 1 ? MapScene.screenWidth - 80 : 80, 135, 23, dir, 0xd8);
            addAnimFrame(19, dir == 1 ? MapScene.screenWidth - 115 : 115, 110, 23, dir, 0xbf);
            addAnimFrame(20, dir == 1 ? MapScene.screenWidth - 160 : 160, 78, 23, dir, 0x9f);
            addAnimFrame(20, dir == 1 ? MapScene.screenWidth - 100 : 100, 78, 23, dir, 0x9f);
            addAnimFrame(21, dir == 1 ? MapScene.screenWidth - 155 : 155, 128, 23, dir, 0xd1);
            addAnimFrame(21, dir == 1 ? MapScene.screenWidth - 100 : 100, 135, 23, dir, 0xd8);
            scheduleShake(13, 12);
            break;

        case 18: // '\022'
            animLength = 23;
            fillScreen(0, 20);
            addAnimFrame(1, dir == 1 ? MapScene.screenWidth - 80 : 80, 150, 27, dir, 350);
            addAnimFrame(6, dir == 1 ? MapScene.screenWidth - 16 : 16, 200, 27, dir, 350);
            addAnimFrame(11, dir == 1 ? MapScene.screenWidth - 90 : 90, 220, 27, dir, 350);
            addAnimFrame(16, dir == 1 ? MapScene.screenWidth - 25 : 25, 150, 29, 0, 180);
            addAnimFrame(16, dir == 1 ? MapScene.screenWidth - 90 : 90, 150, 29, 0, 180);
            addAnimFrame(16, dir == 1 ? MapScene.screenWidth - 25 : 25, 220, 29, 0, 250);
            addAnimFrame(16, dir == 1 ? MapScene.screenWidth - 90 : 90, 220, 29, 0, 250);
            addAnimFrame(16, dir == 1 ? MapScene.screenWidth - 58 : 58, 180, 29, 0, 210);
            break;

        // Type 35 only waits 38 frames here and queues no effects.
        case 35: // '#'
            animLength = 38;
            break;
        }
        // Starting a type with no case leaves animLength at 0, so the first call ends it. On the
        // last frame both counters reset and bumpCounter advances the battle.
        if(++animFrame >= animLength)
        {
            animFrame = 0;
            animLength = 0;
            bumpCounter();
        }
    }

    /**
     * 对一组角色播放技能动画
     * 
     * @param type 动画类型
     * @param roles 角色数组
     * @param dir 方向
     */
    public final void drawSceneAnim(int type, Sprite2 roles[], int dir)
    {
        // Effects are queued for every target on the same frames, but animFrame advances once per
        // call, so all targets share one timeline.
        for(int i = 0; i < roles.length; i++)
        {
            switch(type)
            {
            case 17: // '\021'
                animLength = 9;
                addAnimFrame(1, roles[i].x, roles[i].y - 15, 11, 0, roles[i].y + 30 + 1);
                break;

            case 12: // '\f'
                animLength = 40;
                fillScreen(0, 20);
                addAnimFrame(1, roles[i].x - 70, roles[i].y, 28, 1, roles[i].y + 30 + 1);
                addAnimFrame(21, roles[i].x, roles[i].y, 6, 0, roles[i].y + 30 + 1);
                addAnimFrame(27, roles[i].x - 65 - 15, roles[i].y - 40 + 8, 23, 1, roles[i].y + 30 + 1);
                addAnimFrame(28, roles[i].x - 65, roles[i].y - 40, 23, 1, roles[i].y + 30 + 1);
                addAnimFrame(29, roles[i].x - 65 + 10, roles[i].y - 40 - 5, 23, 1, roles[i].y + 30 + 1);
                addAnimFrame(33, roles[i].x - 8, roles[i].y - 30, 4, 0, roles[i].y + 30 + 1);
                addAnimFrame(34, roles[i].x + 10, roles[i].y - 20, 4, 0, roles[i].y + 30 + 1);
                addAnimFrame(35, roles[i].x - 15, roles[i].y - 10, 4, 0, roles[i].y + 30 + 1);
                break;

            case 39: // '\''
                animLength = 18;
                addAnimFrame(1, roles[i].x + (dir != 0 ? -30 : 30), roles[i].y, 48, dir != 0 ? 0 : 1, roles[i].y + 30 + 1);
                addAnimFrame(16, roles[i].x, roles[i].y, 37, 0, roles[i].y + 30 + 1);
                break;

            case 7: // '\007'
                animLength = 15;
                addAnimFrame(1, roles[i].x, roles[i].y, 16, 0, roles[i].y + 30 + 1);
                break;

            case 10: // '\n'
                animLength = 19;
                addAnimFrame(1, roles[i].x - 5, roles[i].y - 12, 30, 0, roles[i].y + 31);
                addAnimFrame(2, roles[i].x, roles[i].y, 30, 0, roles[i].y + 31);
                addAnimFrame(3, roles[i].x + 5, roles[i].y + 12, 30, 0, roles[i].y + 31);
                addAnimFrame(3, roles[i].x, roles[i].y - 10, 17, 1, roles[i].y + 30 + 1);
                addAnimFrame(7, roles[i].x + 5, roles[i].y - 12, 30, 1, roles[i].y + 31);
                addAnimFrame(8, roles[i].x, roles[i].y, 30, 1, roles[i].y + 31);
                addAnimFrame(9, roles[i].x - 5, roles[i].y + 12, 30, 1, roles[i].y + 31);
                addAnimFrame(9, roles[i].x, roles[i].y - 10, 17, 1, roles[i].y + 30 + 1);
                addAnimFrame(14, roles[i].x, roles[i].y - 12, 30, 0, roles[i].y + 31);
                addAnimFrame(14, roles[i].x, roles[i].y, 30, 0, roles[i].y + 31);
                addAnimFrame(14, roles[i].x, roles[i].y + 12, 30, 0, roles[i].y + 31);
                addAnimFrame(14, roles[i].x, roles[i].y - 12, 30, 1, roles[i].y + 31);
                addAnimFrame(14, roles[i].x, roles[i].y, 30, 1, roles[i].y + 31);
                addAnimFrame(14, roles[i].x, roles[i].y + 12, 30, 1, roles[i].y + 31);
                addAnimFrame(14, roles[i].x, roles[i].y - 10, 17, 1, roles[i].y + 30 + 1);
                break;

            case 13: // '\r'
                animLength = 10;
                addAnimFrame(1, roles[i].x, roles[i].y, 6, 0, roles[i].y + 30 + 1);
                addAnimFrame(6, roles[i].x, roles[i].y - 25, 4, 0, roles[i].y + 30 + 1);
                break;

            case 14: // '\016'
                animLength = 10;
                addAnimFrame(1, roles[i].x - 24, roles[i].y, 12, 1, roles[i].y + 30 + 1);
                addAnimFrame(3, roles[i].x, roles[i].y, 12, 1, roles[i].y + 30 + 1);
                addAnimFrame(5, roles[i].x + 24, roles[i].y, 12, 1, roles[i].y + 30 + 1);
                scheduleShake(1, 8);
                break;

            case 15: // '\017'
                animLength = 11;
                addAnimFrame(1, roles[i].x - 15, roles[i].y - 10, 14, 0, roles[i].y + 30 + 1);
                addAnimFrame(4, roles[i].x + 5, roles[i].y - 5, 14, 0, roles[i].y + 30 + 1);
                addAnimFrame(6, roles[i].x - 3, roles[i].y + 2, 14, 0, roles[i].y + 30 + 1);
                break;

            case 16: // '\020'
                animLength = 6;
                addAnimFrame(1, roles[i].x, roles[i].y, 31, 0, roles[i].y + 30 + 1);
                break;

            case 11: // '\013'
                animLength = 13;
                addAnimFrame(1, roles[i].x, roles[i].y, 27, dir, 30);
                addAnimFrame(5, roles[i].x, roles[i].y, 27, dir, 30);
                addAnimFrame(4, roles[i].x, roles[i].y, 29, dir, roles[i].y + 30 + 1);
                addAnimFrame(9, roles[i].x, roles[i].y, 27, dir, 30);
                scheduleShake(4, 5);
                break;

            case 26: // '\032'
                animLength = 17;
                addAnimFrame(3, roles[i].x, roles[i].y, 26, dir, roles[i].y + 30 + 1);
                addAnimFrame(7, roles[i].x, roles[i].y, 26, dir, roles[i].y + 30 + 1);
                addAnimFrame(8, roles[i].x, roles[i].y, 22, dir, roles[i].y + 30 + 1);
                addAnimFrame(11, roles[i].x, roles[i].y, 22, dir, roles[i].y + 30 + 1);
                break;

            case 8: // '\b'
                animLength = 10;
                addAnimFrame(1, roles[i].x - 10, roles[i].y - 25, 22, 0, roles[i].y + 30 + 1);
                addAnimFrame(1, roles[i].x - 10, roles[i].y - 25, 17, 1, roles[i].y + 30 + 1);
                addAnimFrame(4, roles[i].x + 5, roles[i].y - 15, 22, 0, roles[i].y + 30 + 1);
                addAnimFrame(4, roles[i].x + 5, roles[i].y - 15, 17, 1, roles[i].y + 30 + 1);
                addAnimFrame(6, roles[i].x - 3, roles[i].y - 5, 22, 0, roles[i].y + 30 + 1);
                addAnimFrame(6, roles[i].x - 3, roles[i].y - 5, 17, 1, roles[i].y + 30 + 1);
                break;

            case 9: // '\t'
                animLength = 26;
                fillScreen(0, 20);
                addAnimFrame(1, 0, roles[i].y - 17, 8, 0, roles[i].y + 31);
                addAnimFrame(1, 120, roles[i].y - 17, 8, 0, roles[i].y + 31);
                addAnimFrame(1, roles[i].x, roles[i].y, 30, 0, roles[i].y + 31);
                addAnimFrame(4, roles[i].x, roles[i].y - 10, 17, 1, roles[i].y + 30 + 1);
                addAnimFrame(7, roles[i].x, roles[i].y - 10, 17, 1, roles[i].y + 30 + 1);
                addAnimFrame(10, roles[i].x, roles[i].y - 10, 17, 1, roles[i].y + 30 + 1);
                addAnimFrame(13, roles[i].x, roles[i].y - 10, 17, 1, roles[i].y + 30 + 1);
                addAnimFrame(16, roles[i].x, roles[i].y - 10, 17, 1, roles[i].y + 30 + 1);
                addAnimFrame(19, roles[i].x, roles[i].y - 10, 17, 1, roles[i].y + 30 + 1);
                addAnimFrame(22, roles[i].x, roles[i].y - 20, 22, 0, roles[i].y + 30 + 1);
                break;

            case 4: // '\004'
                animLength = 65;
                if(animFrame >= 1)
                	fillScreen(0, 20);
                // The position at frame 1 is stored in animX/animY and reused at frame 54, so the
                // late effect lands where the target stood at the start.
                if(animFrame == 1)
                {
                    animX = (short)(roles[i].x + (dir == 1 ? -55 : 55));
                    animY = (short)(roles[i].y - 22);
                }
                scheduleShake(28, 10);
                addAnimFrame(1, roles[i].x + (dir == 1 ? -55 : 55), roles[i].y, 24, dir, roles[i].y + 30 + 1);
                addAnimFrame(28, roles[i].x - 5, roles[i].y - 40, 22, 0, roles[i].y + 30 + 1);
                addAnimFrame(30, roles[i].x + 10, roles[i].y - 30, 22, 0, roles[i].y + 30 + 1);
                addAnimFrame(32, roles[i].x - 15, roles[i].y - 20, 22, 0, roles[i].y + 30 + 1);
                addAnimFrame(34, roles[i].x + 5, roles[i].y - 10, 22, 0, roles[i].y + 30 + 1);
                addAnimFrame(34, roles[i].x, roles[i].y, 22, 0, roles[i].y + 30 + 1);
                addAnimFrame(54, animX, animY, 22, 0, 350);
                break;

            case 5: // '\005'
                animLength = 24;
                scheduleShake(4, 6);
                // As in type 4, the position captured at frame 1 places the effect at frame 18.
                if(animFrame == 1)
                {
                    animX = (short)roles[i].x;
                    animY = (short)(roles[i].y + 2);
                }
                addAnimFrame(1, roles[i].x, roles[i].y - 118, 25, 0, roles[i].y + 30 + 1);
                addAnimFrame(3, roles[i].x, roles[i].y, 15, 0, roles[i].y + 30);
                addAnimFrame(4, roles[i].x, roles[i].y, 27, 0, 20);
                addAnimFrame(18, animX, animY, 26, 0, 350);
                break;

            case 3: // '\003'
                animLength = 21;
                addAnimFrame(1, roles[i].x + (dir == 1 ? -70 : 70), roles[i].y, 28, dir, roles[i].y + 30 + 1);
                addAnimFrame(7, roles[i].x, roles[i].y, 17, dir, roles[i].y + 30 + 1);
                addAnimFrame(11, roles[i].x, roles[i].y, 17, dir, roles[i].y + 30 + 1);
                addAnimFrame(15, roles[i].x, roles[i].y, 17, dir, roles[i].y + 30 + 1);
                break;

            case 1: // '\001'
                animLength = 42;
                fillScreen(0, 20);
                addAnimFrame(4, roles[i].x, roles[i].y, 44, 0, 350);
                addAnimFrame(7, roles[i].x, roles[i].y, 43, 0, 350);
                addAnimFrame(17, roles[i].x, roles[i].y, 44, 0, 350);
                addAnimFrame(20, roles[i].x, roles[i].y, 43, 0, 350);
                addAnimFrame(22, roles[i].x, roles[i].y, 44, 0, 350);
                addAnimFrame(25, roles[i].x, roles[i].y, 43, 0, 350);
                scheduleShake(10, 23);
                break;

            case 2: // '\002'
                animLength = 43;
                if(animFrame == 0)
                    initSparks(dir == 1);
                if(animFrame >= 1 && animFrame <= 27)
                    updateSparks();
                if(animFrame >= 26)
                    fillScreen(0, 20);
                addAnimFrame(26, dir == 1 ? MapScene.screenWidth - 80 : 80, 200, 18, 0, 350);
                addAnimFrame(26, dir != 1 ? 80 : MapScene.screenWidth - 80, 170, 20, 0, 350);
                addAnimFrame(27, dir != 1 ? 40 : MapScene.screenWidth - 40, 155, 18, 0, 350);
                addAnimFrame(27, dir == 1 ? MapScene.screenWidth - 40 : 40, 125, 20, 0, 350);
                addAnimFrame(28, dir != 1 ? 60 : MapScene.screenWidth - 60, 220, 18, 0, 350);
                addAnimFrame(28, dir == 1 ? MapScene.screenWidth - 60 : 60, 190, 20, 0, 350);
                addAnimFrame(29, dir == 1 ? MapScene.screenWidth - 20 : 20, 185, 18, 0, 350);
                addAnimFrame(29, dir == 1 ? MapScene.screenWidth - 20 : 20, 155, 20, 0, 350);
                break;

            case 35: // '#'
                animLength = 38;
                addAnimFrame(9, roles[i].x, roles[i].y, 11, 0, 350);
                addAnimFrame(9, roles[i].x, roles[i].y - 15, 11, 0, 350);
                addAnimFrame(15, roles[i].x, roles[i].y, 36, 0, 350);
                addAnimFrame(20, roles[i].x, roles[i].y, 36, 0, 350);
                break;

            case 38: // '&'
                animLength = 15;
                addAnimFrame(1, MapScene.cameraX + 120, MapScene.cameraY + 170 - 30, 47, 0, 170);
                addAnimFrame(3, roles[i].x, roles[i].y, 16, 0, roles[i].y + 31);
                break;

            case 40: // '('
                animLength = 30;
                addAnimFrame(1, dir == 1 ? MapScene.screenWidth - 80 : 80, 150, 39, dir, 350);
                addAnimFrame(19, roles[i].x, roles[i].y, 17, 0, 350);
                addAnimFrame(21, roles[i].x, roles[i].y, 17, 0, 350);
                addAnimFrame(23, roles[i].x, roles[i].y, 17, 0, 350);
                addAnimFrame(25, roles[i].x, roles[i].y, 17, 0, 350);
                addAnimFrame(27, roles[i].x, roles[i].y, 17, 0, 350);
                break;

            case 41: // ')'
                animLength = 29;
                fillScreen(0, 20);
                // Lightning is drawn on frames 5, 9, 13 and 17 only, next to an effect keyed to
                // that same frame.
                if(animFrame % 4 == 1 && animFrame < 20 && animFrame > 1)
                {
                    addAnimFrame(animFrame, dir == 1 ? MapScene.screenWidth - 55 : 55, 170, 10, 0, 21);
                    // 随机生成折线的X坐标
                    int waveCount = Math.abs(randomRange(-1, 1)) % 20 + 119;
                    // waveCount is 119 or 120, because |randomRange(-1, 1)| is 0 or 1. The first x
                    // is cameraX + 70 plus 0 or 1, and each later point moves 2 px left or right
                    // at random.
                    waveX = new int[waveCount];
                    waveX[0] = MapScene.cameraX + 70 + Math.abs(randomRange(-10, 10))%2;
                    for (int j = 1; j < waveCount; j++) {
                        waveX[j] = waveX[j - 1] + (randomRange(-10, 10) > 0 ? 2 : -2);
                    }
                    // 绘制连续的折线
                    for (int j = 0; j < waveX.length-1; j++) {
                        // Segment j runs from y 41 + j to 42 + j, so consecutive segments join
                        // into one downward zigzag line.
                        SceneRenderer.queueLine((byte) 3, waveX[j], 20 + 20 + 1 + j, waveX[j + 1], 20 + 22 + j, 20, 16711606, 350);
                    }
                }
                addAnimFrame(1, roles[i].x, roles[i].y, 6, 0, 350);
                addAnimFrame(5, roles[i].x, roles[i].y, 6, 0, 350);
                addAnimFrame(10, roles[i].x, roles[i].y, 6, 0, 350);
                addAnimFrame(15, roles[i].x, roles[i].y, 6, 0, 350);
                addAnimFrame(20, roles[i].x, roles[i].y, 6, 0, 350);
                addAnimFrame(21, dir == 1 ? MapScene.screenWidth - 80 : 80, MapScene.cameraY + 150, 42, dir, 350);
                addAnimFrame(24, dir == 1 ? MapScene.screenWidth - 160 : 160, MapScene.cameraY + 210, 42, dir, 350);
                addAnimFrame(27, dir == 1 ? MapScene.screenWidth - 30 : 30, MapScene.cameraY + 200, 42, dir, 350);
                scheduleShake(1, 20);
                break;

            }
        }

        // Ends the same way as playAnim: both counters reset to 0 and bumpCounter advances the
        // battle sub-phase.
        if(++animFrame >= animLength)
        {
            animFrame = 0;
            animLength = 0;
            bumpCounter();
        }
    }

    /**
     * 在指定帧添加特效
     * 
     * @param frame 目标帧
     * @param x X坐标
     * @param y Y坐标
     * @param type 特效类型
     * @param dir 方向
     * @param priority 绘制深度
     */
    private void addAnimFrame(int frame, int x, int y, int type, int dir, int priority)
    {
        // Fires only when animFrame equals frame, so calling it every frame queues the effect
        // once.
        if(animFrame == frame)
            EffectQueue.addEffect(x, y, type, dir, priority);
    }

    /**
     * 安排震动效果
     * 
     * @param frame 震动帧
     * @param duration 震动持续时间
     */
    private void scheduleShake(int frame, int duration)
    {
        // The duration is narrowed to a byte before it becomes shakeTimer, and only on the
        // matching frame.
        if(animFrame == frame)
            shakeTimer = (byte)duration;
    }

    /**
     * 初始化火花效果
     * 
     * @param right 是否向右
     */
    private void initSparks(boolean right)
    {
        // Ten sparks start at x 8, or at half the screen width plus 8 when right, each placed
        // index × 10..14 px further along. y starts between -40 and 10, and the image frame is
        // 0..7.
        sparks = new short[10][3];
        for(int i = 0; i < sparks.length; i++)
        {
            sparks[i][0] = (short)((right ? MapScene.screenWidth / 2 + 8 : 8) + i * randomRange(10, 14));
            sparks[i][1] = (short)(10 - randomUpTo(50));
            sparks[i][2] = (short)randomUpTo(7);
        }

    }

    /**
     * 更新火花效果
     */
    private void updateSparks()
    {
        for(int i = 0; i < sparks.length; i++)
        {
            // Each frame, a spark drifts up to 2 px sideways, falls 4..7 px and advances its
            // 13-px-wide frame, wrapping after frame 7.
            sparks[i][0] += randomUpTo(2) * (randomUpTo(1) != 0 ? 1 : -1);
            sparks[i][1] += randomRange(4, 7);
            SceneRenderer.queueImageRegion(31, sparks[i][0] - 6, sparks[i][1] + 6, sparks[i][2] * 13, 0, 13, 12, 36, (byte)0, 350);
            if(++sparks[i][2] >= 8)
                sparks[i][2] = 0;
        }

    }

    /**
     * 添加移动精灵
     * 
     * @param x 起始X坐标
     * @param y 起始Y坐标
     * @param targetX 目标X坐标
     * @param targetY 目标Y坐标
     * @param level 翻转标志
     */
    static void addMovingSprite(int x, int y, int targetX, int targetY, int level)
    {
        // An entry is [startX, startY, targetX, targetY, flip, step]; step indexes the eight
        // positions that updateMovingSprites walks through.
        effectList.addElement(new int[] { x, y, targetX, targetY, level, 0 });
    }

    /**
     * 更新移动精灵
     */
    static void updateMovingSprites()
    {
        for(int i = 0; i < effectList.size(); i++)
        {
            int data[] = (int[])effectList.elementAt(i);
            // x moves at ±4 px, and at -4 also when the target x equals the start; y moves at ±3,
            // or 0 when already level.
            int speedX = data[2] - data[0] <= 0 ? -4 : 4;
            int speedY = data[3] - data[1] > 0 ? 3 : (data[3] - data[1] == 0 ? 0 : -3);
            // Eight offsets: the first four leave the start, the last four close in on the target.
            // A start x of 0 and a target of 100 give 0, 4, 8, 12, 88, 92, 96, 100.
            int off[][] = {
                { 0, speedX, speedX << 1, speedX * 3, (data[2] - data[0]) - speedX * 3, (data[2] - data[0]) - (speedX << 1), (data[2] - data[0]) - speedX, data[2] - data[0] }, 
                { 0, speedY, speedY << 1, speedY * 3, (data[3] - data[1]) - speedY * 3, (data[3] - data[1]) - (speedY << 1), (data[3] - data[1]) - speedY, data[3] - data[1] } 
            };
            // A flip of 0 draws the image unmirrored and shifted 49 px left; any other value draws
            // it mirrored and shifted 20 px left.
            SceneRenderer.queueImage(32, data[0] + off[0][data[5]] + (data[4]==0?-49:-20), data[1] + off[1][data[5]], 36, data[4] == 0 ? (byte)0 : (byte)1, data[1] + off[1][data[5]] + 30 + 1);
            if(++data[5] >= off[0].length)
            {
                // Removing at i and stepping i back keeps the following entry from being skipped.
                effectList.removeElementAt(i);
                i--;
            }
        }

    }

    /**
     * 初始化粒子效果
     * 
     * @param sprite 精灵
     */
    private void initFallingLeaves(Sprite sprite)
    {
        // Twenty-five particles fill a box from 80 px left to 80 px right of the sprite and from
        // 100 px above to 20 px below it, each with one of four images and a speed of 2..6.
        fallingLeaves = new short[25][4];
        for(int k = 0; k < fallingLeaves.length; k++)
        {
            fallingLeaves[k][0] = (short)randomRange(sprite.posX - 80, sprite.posX + 80);
            fallingLeaves[k][1] = (short)randomRange(sprite.posY - 100, sprite.posY + 20);
            fallingLeaves[k][2] = (short)randomUpTo(3);
            fallingLeaves[k][3] = (short)randomRange(2, 6);
        }

    }

    /**
     * 更新并绘制粒子效果
     * 
     * @param lg 目标精灵
     */
    public final void updateFallingLeaves(Sprite lg)
    {
        // Only type 2 sprites have particles, and initFallingLeaves must already have run for the
        // scene; advanceState step 35 does this.
        if(lg.type == 2)
        {
            for(int k = 0; k < fallingLeaves.length; k++)
            {
                // y decreases by the particle's speed. Once a particle reaches 100 px above the
                // sprite, it respawns inside the box with a speed of 4..6.
                fallingLeaves[k][1] = (short)(fallingLeaves[k][1] - fallingLeaves[k][3]);
                if(fallingLeaves[k][1] <= lg.posY - 100)
                {
                    fallingLeaves[k][0] = (short)randomRange(lg.posX - 80, lg.posX + 80);
                    fallingLeaves[k][1] = (short)randomRange(lg.posY - 100, lg.posY + 20);
                    fallingLeaves[k][2] = (short)randomUpTo(3);
                    fallingLeaves[k][3] = (short)randomRange(4, 6);
                }
                SceneRenderer.queueImageFromBytes(3, fallingLeaves[k][0], fallingLeaves[k][1], leafImages[fallingLeaves[k][2]], 36, (byte)0, lg.posY + 31);
            }

        }
    }

    /**
     * 开始飞行物效果
     * 
     * @param y Y坐标
     * @param left 是否向左
     */
    public static void startFlyer(short y, boolean left)
    {
        flyActive = true;
        flyLeft = left;
        // The flyer starts 40 px outside a 240-px-wide view on the side it enters from; y is
        // measured from the camera top.
        if(flyLeft)
            flyPos = new short[] { (short)((MapScene.cameraX + 240) + 40), (short)(MapScene.cameraY + y) };
        else
            flyPos = new short[] { (short)(MapScene.cameraX - 40), (short)(MapScene.cameraY + y) };
    }

    /**
     * 更新飞行物效果
     */
    public static void updateFlyer()
    {
        // A null position means no flyer is active, so nothing is drawn.
        if(flyPos == null)
            return;
        byte[][] temp = { { 0, 0, 1, 22, 25, -3, -25 }, { 1, 0, 1, 21, 22, -18, -16 } };
        // Switches between the two frame rows every four ticks.
        byte[] frame = temp[GameCanvas.frameTick % 8 / 4];
        // The flip bit comes from the row and is inverted for a rightward flight; unflipped and
        // flipped poses use different x offsets from the row.
        byte flip = (byte)(flyLeft ? frame[1] : frame[1] ^ 1), offsetX1 = (byte)-frame[3], offsetX2 = (byte)-frame[4], offsetY = (byte)-frame[5];
        // Moves 6 px per call toward its exit side.
        flyPos[0] += flyLeft ? -6 : 6;
        SceneRenderer.queueFrameBytes((short)68, new byte[][] { { 0, 17, 0, 5, 0, 1, 0, 0, 30, 0, 2, 8, -16, 30, 0, 3, 42, -18, 0, 0 }, { 4, 15, -10, 0, 0, 1, 0, -17, 26, 0, 5, 3, -14, 28, 0, 6, 20, 0, 9, 0 } }, new byte[][] { { 0, 0, 25, 27 }, { 25, 13, 17, 14 }, { 33, 0, 9, 12 }, { 27, 0, 5, 8 }, { 14, 28, 28, 24 }, { 1, 32, 12, 5 }, { 0, 41, 14, 10 } }, flyPos[0] + (flip == 0 ? offsetX1 : offsetX2), flyPos[1] + offsetY, frame[0], flip != 0, 5000);
        // Three dots trail at 30, 50 and 70 px behind the flyer.
        SceneRenderer.queueRoundShape((byte)2, flyPos[0] + (flyLeft ? 30 : -30), flyPos[1] - 10, 8, 8, 0, 360, true, 20, 0, 5000);
        SceneRenderer.queueRoundShape((byte)2, flyPos[0] + (flyLeft ? 50 : -50), flyPos[1] - 10, 8, 8, 0, 360, true, 20, 0, 5000);
        SceneRenderer.queueRoundShape((byte)2, flyPos[0] + (flyLeft ? 70 : -70), flyPos[1] - 10, 8, 8, 0, 360, true, 20, 0, 5000);
        // Once the flyer is more than 60 px outside the view, it is cleared, image 68 is released
        // and npcs[0] runs its callback.
        if(flyPos[0] < MapScene.cameraX - 60 || flyPos[0] > MapScene.cameraX + 240 + 60)
        {
            flyPos = null;
            flyActive = false;
            SceneRenderer.releaseImage(68);
            npcs[0].runCallback();
        }
    }

    /**
     * 计算伤害值
     * 
     * @param type 基础值
     * @param param 参数
     * @param k 等级
     * @return 伤害值
     */
    static short calcDamage(int type, int param, int k)
    {
        // Computes (base + param × 5 × k) scaled by (30 + 5k)%: base 100, param 2 and k 3 give 130
        // × 45 / 100 = 58.
        return (short)((type + param * 5 * k) * (30 + k * 5) / 100);
    }

    /**
     * 获取物品效果值
     * 
     * @param id 物品ID
     * @param index 效果类型
     * @return 效果值
     */
    static byte getItemEffectValue(int id, int index)
    {
        // Item 0 and items without an effect give 0. A matching effect type returns healthValue
        // narrowed to a byte, so values above 127 wrap.
        if(id == 0)
            return 0;
        int type;
        if((type = items[id].effectType)==0)
            return 0;
        else
            if(index == type)
                return (byte)items[id].healthValue;
            else
                return 0;
    }

    /**
     * 检查物品是否有指定效果
     * 
     * @param id 物品ID
     * @param index 效果类型
     * @return 是否有效果
     */
    static boolean hasItemEffect(int id, int index)
    {
        // Applies the same test as getItemEffectValue but returns only whether the type matches.
        if(id == 0)
            return false;
        int type;
        if((type=items[id].effectType)==0)
            return false;
        else
            if(index == type)
                return true;
            else
                return false;
    }

    /**
     * 描述物品效果
     * 
     * @param itemIndex 物品索引
     * @return 效果描述
     */
    
    public static String describeItemEffect(int itemIndex) {
        // Item 0 or an effect type of 0 gives an empty string.
        if (itemIndex == 0) {
            return "";
        }
        
        byte type;
        if ((type = items[itemIndex].effectType) == 0) {
            return "";
        }
        
        short value = items[itemIndex].healthValue;
        
        // Types 1, 3, 5, 6 and 11 show healthValue with a percent sign; 2, 4, 8 and 12 show the
        // bare value. Type 14 shows the value after a fixed rage-cap text, 9 and 10 show fixed
        // texts, and any other type is empty.
        switch (type) {
            case 1:
                return "" + value + "%";
            case 3:
                return "" + value + "%";
            case 5:
                return "" + value + "%";
            case 6:
                return "" + value + "%";
            case 11:
                return "" + value + "%";
                
            case 2:
                return "" + value + "";
            case 4:
                return "" + value + "";
            case 8:
                return "" + value;
            case 12:
                return "" + value + "";
                
            case 14:
                return "怒气上限增加" + value + "";
                
            case 7:
                return "";
                
            case 9:
                return "免疫一切不良状态";
                
            case 10:
                return "战斗逃跑成功率100%";
                
            default:
                return "";
        }
        
    }

    /**
     * 选择角色可学习的技能
     * 
     * @param role 角色
     * @return 可学习技能ID，-1表示无可学习技能
     */
    static byte pickLearnableSkill(Sprite2 role)
    {
        // Tiers are checked in order, and the first tier whose level is reached and none of whose
        // listed ids is in extraData is returned. Example: kind 0 at level 20 holding 9 but none
        // of 11..13 gets 11.
        switch(role.kind)
        {
        case 0:
            if(role.level>=13&&!hasStatus(role, 8)&&!hasStatus(role, 9)&&!hasStatus(role, 10))
                return 8;
            if(role.level>=16&&!hasStatus(role, 11)&&!hasStatus(role, 12)&&!hasStatus(role, 13))
                return 11;
            if(role.level>=30&&!hasStatus(role, 17)&&!hasStatus(role, 18)&&!hasStatus(role, 19))
                return 17;
            break;
        case 1:
            if(role.level>=13&&!hasStatus(role, 25)&&!hasStatus(role, 26)&&!hasStatus(role, 27))
                return 25;
            if(role.level>=16&&!hasStatus(role, 28)&&!hasStatus(role, 29)&&!hasStatus(role, 30))
                return 28;
            if(role.level>=30&&!hasStatus(role, 34)&&!hasStatus(role, 35)&&!hasStatus(role, 36))
                return 34;
            break;
        case 2:
            if(role.level>=7&&!hasStatus(role, 40)&&!hasStatus(role, 41)&&!hasStatus(role, 42)&&!hasStatus(role, 43)&&!hasStatus(role, 44))
                return 40;
            if(role.level>=16&&!hasStatus(role, 45)&&!hasStatus(role, 46)&&!hasStatus(role, 47))
                return 45;
            if(role.level>=30&&!hasStatus(role, 51)&&!hasStatus(role, 52)&&!hasStatus(role, 53))
                return 51;
            break;
        }
        return -1;
    }

    /**
     * 查找满足条件的最后一个编队位置并记为选中索引
     * 
     * @param mode 模式
     */
    public final void findTargetIndex(int mode)
    {
        // Later matches overwrite earlier ones, so the last qualifying party slot is chosen; with
        // no match, selectedIndex keeps its old value. Mode 0 tests level-up, 1 equipment upgrade
        // and 2 a ready skill.
        for(int i = 0; i < party.length; i++)
        {
            switch(mode)
            {
            default:
                break;

            case 2: // '\002'
                if(hasSkillReady(roles[party[i]]))
                {
                    selectedIndex = (byte)i;
                }
                break;

            case 0: // '\0'
                if(canLevelUp(roles[party[i]]))
                {
                    selectedIndex = (byte)i;
                }
                break;

            case 1: // '\001'
                if(canUpgradeEquip(roles[party[i]]))
                {
                    selectedIndex = (byte)i;
                }
                break;
            }
        }
    }

    /**
     * 生成不同随机数A
     */
    public static void pickDistinctA()
    {
        // Fills three entries with 0, 1 and 2 in random order; a draw equal to an earlier entry is
        // retried by stepping i back. Draws of 1, 1, 0, 0, 2 give [1, 0, 2].
        distinctA = new int[3];
        for(int i = 0; i < 3; i++)
        {
            distinctA[i] = randomUpTo(2);
            for(int j = 0; j < i; j++)
            {
                if(distinctA[j] == distinctA[i])
                {
                    i--;
                    break;
                }
            }
        }
    }

    /**
     * 生成不同随机数B
     */
    public static void pickDistinctB()
    {
        // Uses the same retry scheme as pickDistinctA, filling slotSetB instead.
        slotSetB = new int[3];
        for(int i = 0; i < 3; i++)
        {
            slotSetB[i] = randomUpTo(2);
            for(int j = 0; j < i; j++)
            {
                if(slotSetB[j] == slotSetB[i])
                {
                    i--;
                    break;
                }
            }
        }
    }

}
