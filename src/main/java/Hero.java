/**
 * Holds one battle unit's combat stats, equipment grid and animation state, and steps its sprite
 * through scripted frame sequences each tick. Party units are built by load(), which fills grid
 * for unit ids 0 to 2 and derives stats through recalcStats() from RecipeTable rows plus equipment
 * and skill sums. Enemies are built by init(), which picks a levelCosts row from the level band,
 * randomises hp against defense, then trims stats through tickStatus(). reset() records the home
 * position that finished moves return to and allocates statusTimers, which drawAuras() reads. Each
 * tick, advanceAnimation() rebuilds frameSequence and frameOffsets for the current state,
 * updateFrame() moves posX and posY by those offsets and places the sprite, and draw() renders it;
 * setState() restarts a sequence at frame 0.
 */
public final class Hero {
    public static final byte SIDE_PLAYER = 0;
    public static final byte SIDE_ENEMY = 1;

    /**
     * Effect codes 1 to 14 are the values sumEffect() switches on, and recalcStats() passes each
     * one to fold an item effect into a field. Code 13 has no case there, so it always sums to 0.
     */
    public static final byte EFFECT_SLASH  = 1;
    public static final byte EFFECT_PIERCE = 2;
    public static final byte EFFECT_BLUNT  = 3;
    public static final byte EFFECT_FIRE   = 4;
    public static final byte EFFECT_ICE    = 5;
    public static final byte EFFECT_SHOCK  = 6;
    public static final byte EFFECT_POISON = 7;
    public static final byte EFFECT_HOLY   = 8;
    public static final byte EFFECT_DARK   = 9;
    public static final byte EFFECT_WIND   = 10;
    public static final byte EFFECT_EARTH  = 11;
    public static final byte EFFECT_WATER  = 12;
    public static final byte EFFECT_LIGHT  = 13;
    public static final byte EFFECT_EXTRA  = 14;

    /** Animation states, see setState(). */
    public static final byte ACTION_WAIT    = 0;
    /**
     * State codes passed to setState(); 10 is not assigned and ACTION_DIE sits at 12.
     * advanceAnimation() switches on these, and a state with no case there neither moves nor
     * redraws the unit.
     */
    public static final byte ACTION_MOVE    = 1;
    public static final byte ACTION_ATTACK  = 2;
    public static final byte ACTION_GUARD   = 3;
    public static final byte ACTION_CAST    = 4;
    public static final byte ACTION_ITEM    = 5;
    public static final byte ACTION_DIE     = 12;

    public static final byte ACTION_HIT     = 6;
    public static final byte ACTION_STUN    = 7;
    public static final byte ACTION_FLEE    = 8;
    public static final byte ACTION_DEFEND  = 9;
    public static final byte ACTION_TALK    = 11;

    public static final byte DIR_NORTH = 0;
    public static final byte DIR_EAST = 1;
    public static final byte DIR_SOUTH = 2;
    public static final byte DIR_WEST = 3;
    public static final byte DIR_NORTHEAST = 4;
    public static final byte DIR_NORTHWEST = 5;
    public static final byte DIR_SOUTHEAST = 6;
    public static final byte DIR_SOUTHWEST = 7;
    public static final byte DIR_NONE = 8;

    /**
     * Stat selectors for sumStatEffect(); each picks a min/max pair from a GameWorld.equips entry,
     * and recalcStats() adds the sum to a field with a different name, for example STAT_STR feeds
     * defense and STAT_VIT feeds hp.
     */
    public static final byte STAT_STR = 0;
    public static final byte STAT_AGI = 1;
    public static final byte STAT_INT = 2;
    public static final byte STAT_SPI = 3;
    public static final byte STAT_VIT = 4;
    public static final byte STAT_LUK = 5;

    /**
     * Same value as the 55 that applyBaseStats() gives accuracy and the 0x37 fallback in
     * recalcStats().
     */
    static final byte BASE_HIT_CHANCE = 55;
    static byte DEFAULT_LIMIT = 60;

    static short[][] slotPositions = {{88, 224}, {20, 235}, {35, 190}, {64, 228}, {84, 176}, {64, 160}, {26, 166}, {90, 138},
            {75, 144}, {40, 207}, {35, 150}};

    /**
     * Allocated as 8 rows of 2 by reset(); drawAuras() reads column 0 of rows 2 to 5 as on/off
     * switches for looping aura effects, so it is null until reset() has run.
     */
    short[][] statusTimers;

    /**
     * game must be set before load(), since recalcStats() calls expForLevel and firstHeroHasSkill
     * on it, and the drawing and animation code call into it as well.
     */
    public Hero(GameWorld game) {
        this.game = game;
    }

    /**
     * Per-frame movement deltas: row 0 is x and row 1 is y, indexed by frameIndex and added to the
     * position on every tick; null means the current state does not move the unit.
     */
    public short[][] frameOffsets;
    /**
     * Row index into the RecipeTable party tables, and the key for the grid layout in load() and
     * the buff checks in getBonusA() and getBonusB().
     */
    public byte unitId;

    /**
     * Image index from GameWorld.findEffectIndex; -1 makes draw() skip the unit entirely.
     */
    short spriteId;
    /**
     * Position within frameSequence; advanceAnimation() increments it after each updateFrame()
     * call, and setState() puts it back to 0.
     */
    public int frameIndex;
    public GameWorld game;
    /**
     * Maps frameIndex to the sprite frame drawn on that tick; rebuilt on every advanceAnimation()
     * call for the current state.
     */
    public byte[] frameSequence;

    /* position */
    public int posX, posY;
    /**
     * Captured from posX and posY by reset(); ATTACK, HIT and STUN copy them back when they
     * finish, and the HIT return path is built from the gap between home and target.
     */
    int homeX, homeY;      /* position restored after an attack animation */

    /**
     * Current ACTION_* code; change it through setState() so that frameIndex restarts.
     */
    public byte state;
    /**
     * Static, so all units share one slot: any unit's setState() overwrites the recorded previous
     * state for every unit.
     */
    public static byte previousState;
    int hp;
    /**
     * hp is recomputed by recalcStats() and applyStats(), while minHp only moves down in
     * recalcStats() through Math.min; advanceAnimation(), drawAuras() and the ATTACK endings test
     * minHp <= 0, not hp.
     */
    int minHp;
    /**
     * minAttack follows attack the same way minHp follows hp.
     */
    short attack, minAttack;
    int mana;
    short manaMax;

    /* identity */
    String name;

    /* run-time attributes */
    byte animId, level = 1;

    /**
     * Screen position of the sprite, derived from posX and posY by updateFrame(); the DEFEND
     * sequence of unit 0 raises spriteY further without touching posY.
     */
    int spriteX, spriteY;
    /**
     * Sprite frame for this tick, copied from frameSequence by updateFrame() and used as the row
     * into RecipeTable.newBlocks and mBlocks.
     */
    byte frameStep;
    byte cycleIndex;
    /**
     * facingLeft negates x offsets, selects the shared animation table in advanceAnimation() and
     * the per-animId drawing path in draw().
     */
    boolean facingLeft, busy;
    /**
     * Recomputed at the start of each advanceAnimation() call for a fixed set of animIds; when
     * true, draw() does not flip the sprite even while facingLeft.
     */
    public boolean airborne;
    boolean marked;

    byte accuracy, mood;
    byte power;
    byte fatigue;
    /**
     * Bonus counters filled from sumEffect() in recalcStats() or from voidRows in init();
     * tickStatus() may clear them when GameWorld.resetFlag is set.
     */
    byte rage, focus, calm, guard;
    byte hits;
    byte critChance;
    boolean hasStars;
    short luck, defense, maxDefense, speed, magic, bonusLuck;

    /**
     * Set by recalcStats() to game.expForLevel(level) on every call.
     */
    int rewardValue;
    /**
     * Seeded from luck in load() and lowered along with it in recalcStats().
     */
    short minDefense;

    /**
     * One value per grid row, so the three rows of grid fill it exactly; getLowestRoll() sorts it
     * in place.
     */
    byte[] rollResults = new byte[3];
    /**
     * One row per equipment entry: column 0 is the GameWorld.equips index, column 1 the power
     * given to calcDamage, column 2 the skill code given to itemEffectValue and hasItemEffect.
     * load() replaces it for unit ids 0 to 2; other ids keep the zero-filled default.
     */
    byte[][] grid = new byte[3][3];
    /**
     * Set by load() for unit 2 and by init() when RecipeTable.cachedBytes has a row; otherwise it
     * keeps whatever it held.
     */
    byte[] itemCodes;

    /**
     * Rises by 3 per level around 50 at level 20: level 30 gives 80 and level 25 gives 65.
     * tickStatus() consults it only from level 20 up.
     */
    int resistChance() {
        return (level - 20) * 3 + 50;
    }

    /**
     * Adjusts freshly rolled enemy stats; init() calls it right after applyStats(). In fast mode
     * the scaling runs unconditionally; otherwise the bonus counters are wiped when resetFlag is
     * set and the unit is either below level 20 or Painter.rollPercent(resistChance()) returns
     * false. The level surplus penalty after that applies in every case.
     */
    void tickStatus() {
        if (GameWorld.fastMode) {
            hp *= 4;
            // Integer 150 percent: defense 37 becomes 5550 / 100 = 55, and maxDefense is then
            // resynced to the new value.
            defense = (short) ((defense * 150) / 100);
            maxDefense = defense;
            mana *= 3;
            manaMax *= 3;
        } else if (level < 20 || !Painter.rollPercent(resistChance())) {
            if (GameWorld.resetFlag) {
                focus = 0;
                rage = 0;
                hasStars = false;
                hits = 0;
                critChance = 0;
                bonusLuck = 0;
            }
        }

        /* reduce stats by the level surplus, then clamp */
        byte s = getSurplus();
        // Worked example with a surplus of 3: power 40 drops to 10, mood 5 and fatigue 5 drop to
        // -1 and are clamped to 0, and factor is 30, so mana 100 becomes 70. A surplus of 0 leaves
        // these values alone apart from the clamps and the final floors.
        power -= (s * 10);
        power = (byte) Math.max(power, 1);
        mood -= s * 2;
        mood = (byte) Math.max(mood, 0);
        fatigue -= s * 2;
        power = (byte) Math.max(power, 1);
        fatigue = (byte) Math.max(fatigue, 0);
        // The percentage cut is capped at 50, which is reached from a surplus of 5.
        int factor = Math.min(s * 10, 50);
        mana -= mana * factor / 100;
        manaMax -= manaMax * factor / 100;

        // Floors after the cut: mana leaves this method at 2 or more and manaMax at 1 or more,
        // even when both were 0 on entry.
        mana = Math.max(2, mana);
        manaMax = (short) Math.max(1, manaMax);
    }

    /**
     * Returns how far GameWorld.averageHp(), cast to byte, exceeds level, but only when the gap is
     * at least 3: 25 against level 20 gives 5, 22 against 20 gives 0, and a negative gap gives 0.
     */
    byte getSurplus() {
        byte avg = (byte) GameWorld.averageHp();
        if ((avg - level) > 2) {
            return (byte) (avg - level);
        }
        return 0;
    }

    /**
     * Prepares the unit for a battle: records the current position as home, clears the move and
     * path fields, enters WAIT at a random frameIndex from GameWorld.random(7), and allocates
     * fresh zeroed statusTimers so no aura carries over into the new battle.
     */
    public void reset() {
        homeX = posX;
        homeY = posY;
        marked = false;
        dirty = false;
        pathCells = null;
        moved = false;
        setState(ACTION_WAIT);
        frameIndex = GameWorld.random(7);
        statusTimers = new short[8][2];
        busy = false;
    }

    /**
     * Builds a party unit from RecipeTable rows indexed by id. Column 6 of shortCodes holds the
     * level, the sprite is looked up under "r" plus the id, and mana starts at 0 before
     * recalcStats() runs.
     */
    public void load(byte id) {
        unitId = id;
        name = RecipeTable.displayNames[unitId];
        level = (byte) RecipeTable.shortCodes[unitId][6];
        animId = unitId;
        spriteId = GameWorld.findEffectIndex("r" + animId);
        mana = 0;

        /* columns: equipment slot, power, skill code */
        switch (unitId) {
            // Each unit gets its own column-0 equips pattern (0, 3, 6 / 1, 4, 7 / 2, 5, 8); only
            // unit 2 sets a nonzero power and an item code list. Any other id keeps the current
            // grid and itemCodes.
            case 0:
                grid = new byte[][]{
                        {0, 0, 0},
                        {3, 0, 0},
                        {6, 0, 0}
                };
                itemCodes = null;
                break;
            case 1:
                grid = new byte[][]{
                        {1, 0, 0},
                        {4, 0, 0},
                        {7, 0, 0}
                };
                itemCodes = null;
                break;
            case 2:
                grid = new byte[][]{
                        {2, 2, 0},
                        {5, 2, 0},
                        {8, 2, 0}
                };
                itemCodes = new byte[]{37};
                break;
            default:
                break;
        }

        // recalcStats() must run first: it takes Math.min against the old minimums, which on a
        // fresh unit are 0, so the three assignments below then reset the tracked minimums to the
        // freshly computed values.
        recalcStats();
        minHp = hp;
        minAttack = attack;
        minDefense = luck;
    }

    /**
     * Builds an enemy from RecipeTable.voidRows[enemyIdx]: column 1 is the animId, column 2 the
     * scale tier, column 3 power, columns 4 to 10 the bonus counters and cycleIndex, with column 9
     * passed through Painter.scaleValue. Stats then come from applyStats() and tickStatus(), after
     * which speed, magic and attack are forced to 0.
     */
    public void init(int enemyIdx, int level, String name) {
        this.name = name;
        this.level = (byte) level;

        animId = RecipeTable.voidRows[enemyIdx][1];
        byte scaleTier = RecipeTable.voidRows[enemyIdx][2];
        power = RecipeTable.voidRows[enemyIdx][3];

        int rawBonus = RecipeTable.voidRows[enemyIdx][4];
        focus = (byte) rawBonus;
        rawBonus = RecipeTable.voidRows[enemyIdx][5];
        rage = (byte) rawBonus;
        rawBonus = RecipeTable.voidRows[enemyIdx][6];
        hasStars = (rawBonus != 0);
        rawBonus = RecipeTable.voidRows[enemyIdx][7];
        hits = (byte) rawBonus;
        rawBonus = RecipeTable.voidRows[enemyIdx][8];
        critChance = (byte) rawBonus;
        bonusLuck = (short) Painter.scaleValue(RecipeTable.voidRows[enemyIdx][9]);
        rawBonus = RecipeTable.voidRows[enemyIdx][10];
        cycleIndex = (byte) rawBonus;
        // Enemies use the "f" prefix where party units use "r"; a missing image yields -1 and
        // draw() then skips the unit.
        spriteId = GameWorld.findEffectIndex("f" + animId);

        // Copies the cached row element by element; when the row is null, itemCodes keeps whatever
        // it held before.
        if (RecipeTable.cachedBytes[enemyIdx] != null) {
            itemCodes = new byte[RecipeTable.cachedBytes[enemyIdx].length];
            for (int j = 0; j < itemCodes.length; j++) {
                itemCodes[j] = RecipeTable.cachedBytes[enemyIdx][j];
            }
        }

        // Both bands come from the same level thresholds: level 28 with tier 0 gives band 5 and
        // frameBand 2. With a nonzero tier the row is the tier itself, but frameBand is still the
        // offset within the level's bracket.
        int band = resolveBand(scaleTier);
        int frameBand = getFrameBand();

        applyStats(band, frameBand);

        // mood and fatigue are set before tickStatus() so that its surplus penalty reduces these
        // values rather than leftovers.
        mood = 5;
        fatigue = 5;

        tickStatus();

        // Zeroed after applyStats() and tickStatus(), so enemies carry no speed, magic or attack,
        // and minAttack below is recorded as 0.
        speed = 0;
        magic = 0;
        attack = 0;

        minHp = hp;
        minAttack = attack;
    }

    /**
     * Returns the level's distance from the lower edge of its bracket, the brackets starting at
     * 36, 31, 26, 21, 16, 13, 6 and 0: level 33 gives 2, level 13 gives 0, level 4 gives 4.
     * applyStats() multiplies the per-step columns by this value.
     */
    private int getFrameBand() {
        int frameBand;
        if (level >= 36) {
            frameBand = level - 36;
        } else if (level >= 31) {
            frameBand = level - 31;
        } else if (level >= 26) {
            frameBand = level - 26;
        } else if (level >= 21) {
            frameBand = level - 21;
        } else if (level >= 16) {
            frameBand = level - 16;
        } else if (level >= 13) {
            frameBand = level - 13;
        } else if (level >= 6) {
            frameBand = level - 6;
        }else {
            frameBand = level ;
        }
        return frameBand;
    }

    /**
     * Tier 0 maps the level into one of eight bands, from 0 for levels below 6 up to 7 for 36 and
     * above, matching the brackets of getFrameBand(); any other tier is used directly as the
     * levelCosts row, so it must be a valid row index.
     */
    private int resolveBand(int scaleTier) {
        int band;
        switch (scaleTier) {
            case 0:
                if (level >= 36) {
                    band = 7;
                } else if (level >= 31) {
                    band = 6;
                } else if (level >= 26) {
                    band = 5;
                } else if (level >= 21) {
                    band = 4;
                } else if (level >= 16) {
                    band = 3;
                } else if (level >= 13) {
                    band = 2;
                } else if (level >= 6) {
                    band = 1;
                } else {
                    band = 0;
                }
                break;
            default:
                band = scaleTier;
                break;
        }
        return band;
    }

    /**
     * Each stat is a base plus frameBand times a step from one levelCosts row, the columns paired
     * as hp 0/1, defense 2/3, mana 4/5, manaMax 6/7. Example: hp base 100 with step 20 and
     * frameBand 2 gives hp 140 before the random shift.
     */
    private void applyStats(int band, int frameBand) {
        hp = RecipeTable.levelCosts[band][0] + frameBand * RecipeTable.levelCosts[band][1];
        defense = (short) (RecipeTable.levelCosts[band][2] + frameBand * RecipeTable.levelCosts[band][3]);
        mana = RecipeTable.levelCosts[band][4] + frameBand * RecipeTable.levelCosts[band][5];
        manaMax = (short) (RecipeTable.levelCosts[band][6] + frameBand * RecipeTable.levelCosts[band][7]);

        // A coin flip trades hp against defense: either hp loses up to level*10 while defense
        // gains up to level, or the reverse, so the two shifts go in opposite directions.
        // maxDefense is copied only after the shift.
        if (Painter.rollPercent(50)) {
            hp -= GameWorld.random(level * 10);
            defense += GameWorld.random(level);

        } else {
            hp += GameWorld.random(level * 10);
            defense -= GameWorld.random(level);
        }


        maxDefense = defense;
    }

    /** Base stats plus per-level growth. */
    void applyBaseStats(short[] base, byte[] growth) {
        // Growth is per level: base 50 with growth 4 at level 10 gives hp 90. Index 6 of base is
        // skipped here because load() reads it as the level. The bonus counters are cleared so
        // recalcStats() can add the equipment sums on top without carrying old totals.
        hp          = base[0] + growth[0] * level;
        attack      = (short) (base[1] + growth[1] * level);
        defense     = (short) (base[2] + growth[2] * level);
        speed       = (short) (base[3] + growth[3] * level);
        maxDefense  = (short) (base[4] + growth[4] * level);
        magic       = (short) (base[5] + growth[5] * level);
        power       = (byte) base[7];
        luck        = base[8];
        mood        = 5;
        fatigue     = 5;
        accuracy    = (byte) 55;
        focus = 0;
        rage = 0;
        calm = 0;
        guard = 0;
        // Skill buffs seed these two before recalcStats() adds the equipment bonuses.
        critChance = (byte) getBonusB();
        bonusLuck = getBonusA();
        hits = 0;
        hasStars = false;
    }

    /**
     * Rebuilds a party unit's stats from scratch on each call: base plus growth first, then
     * equipment stat sums and item effect sums layered on, then the minimums, the reward value and
     * the shared firstHeroSkilled flag. unitId must already be set, as load() does.
     */
    public void recalcStats() {
        // base stats from shortCodes[unitId], growth from charRows[unitId]
        applyBaseStats(RecipeTable.shortCodes[unitId], RecipeTable.charRows[unitId]);
        // apply equipment and skill bonuses

        defense += sumStatEffect(STAT_STR);
        // Stat sums land in differently named fields: STAT_STR in defense, STAT_AGI in speed,
        // STAT_INT in maxDefense, STAT_SPI in magic, STAT_VIT in hp and STAT_LUK in attack. All
        // six are 0 while SceneLoader.flags[1] is 0.
        speed += sumStatEffect(STAT_AGI);
        maxDefense += sumStatEffect(STAT_INT);
        magic += sumStatEffect(STAT_SPI);
        hp += sumStatEffect(STAT_VIT);
        attack += sumStatEffect(STAT_LUK);
        fatigue += sumEffect(EFFECT_SHOCK);
        // The ice flag multiplies power by 3/2 with integer division and caps it at 100: 50
        // becomes 75, while 80 becomes 120 and is capped to 100.
        power = (byte) Math.min(100, sumEffect(EFFECT_ICE) == 0x01 ? (power * 3) / 2 : (int) (power));
        focus += sumEffect(EFFECT_PIERCE);
        rage += sumEffect(EFFECT_FIRE);
        calm += sumEffect(EFFECT_SLASH);
        guard += sumEffect(EFFECT_BLUNT);
        // EFFECT_HOLY does not sum: sumEffect() returns the largest of the three skill rolls for
        // code 8.
        hits += sumEffect(EFFECT_HOLY);
        hasStars = sumEffect(EFFECT_DARK) == 0x01;
        // Wind acts as a flag: any row carrying it sets accuracy to 100, otherwise accuracy goes
        // back to 0x37, which is 55.
        accuracy = (byte) (sumEffect(EFFECT_WIND) == 0x01 ? 100 : 0x37);
        critChance = (byte) Math.min(100, critChance + sumEffect(EFFECT_EARTH));
        bonusLuck = (short) (bonusLuck + (sumEffect(EFFECT_WATER)));
        luck += sumEffect(EFFECT_EXTRA);

        /* keep the lower of the stored and the recalculated values */
        minHp = Math.min(minHp, hp);
        // Math.min keeps these from rising: a recalculation that raises hp leaves minHp where it
        // was, while one that lowers hp pulls minHp down with it.
        minAttack = (short) Math.min(minAttack, attack);
        minDefense = (short) Math.min(minDefense, luck);

        rewardValue = game.expForLevel(level);

        // Static and shared, so the last unit to recalculate decides the value that draw() reads.
        GameWorld.firstHeroSkilled = game.firstHeroHasSkill();
    }

    /**
     * For unit 1 only, returns the value of the first of skills 34, 35 and 36 that the unit has as
     * a buff, checked in that order, and 0 otherwise; applyBaseStats() stores it in bonusLuck.
     */
    private short getBonusA() {
        if (unitId == 1) {
            if (GameWorld.hasBuff(this, 34)) return (GameWorld.skills[34].value);
            if (GameWorld.hasBuff(this, 35)) return (GameWorld.skills[35].value);
            if (GameWorld.hasBuff(this, 36)) return (GameWorld.skills[36].value);
        }
        return 0;
    }

    /**
     * Same pattern for unit 0 with skills 17 to 19; the result seeds critChance, which
     * recalcStats() later caps at 100.
     */
    private short getBonusB() {
        if (unitId == 0) {
            if (GameWorld.hasBuff(this, 17)) return (GameWorld.skills[17].value);
            if (GameWorld.hasBuff(this, 18)) return (GameWorld.skills[18].value);
            if (GameWorld.hasBuff(this, 19)) return (GameWorld.skills[19].value);
        }
        return 0;
    }

    /**
     * Writes itemEffectValue(code, 8) for each grid row's skill code into the matching rollResults
     * slot, so grid must have at most three rows.
     */
    void rollEach() {
        for (int i=0; i<grid.length; i++) {
            byte skillCode = grid[i][2];
            rollResults[i]=GameWorld.itemEffectValue(skillCode, 8);
        }
    }
    /**
     * Returns the largest roll: the nested exchange sort puts the values in descending order, so
     * {2, 7, 4} becomes {7, 4, 2} and 7 is returned. The sorted order stays in rollResults
     * afterwards.
     */
    short getLowestRoll() {
        /* sort descending */
        rollEach();
        byte t;
        for (int i = 0; i < rollResults.length; i++) {
            for (int j = rollResults.length - 1; j >= i; j--) {
                if (rollResults[i] < rollResults[j]) {
                    t = rollResults[i];
                    rollResults[i] = rollResults[j];
                    rollResults[j] = t;
                }
            }
        }
        return (short) rollResults[0];
    }

    /** Accumulate a named effect value from equipment slots (no skill gate). */
    short sumEffect(byte effectType) {
        // Adds one effect code across all grid rows. Additive codes sum itemEffectValue results;
        // flag codes 5, 7, 9 and 10 set the total to 1 when any row has the effect, so they return
        // 0 or 1, which recalcStats() tests with == 1. Codes with no case, 13 included, give 0.
        short total = 0;
        for (int i=0; i<grid.length; i++) {
            byte skillCode = grid[i][2];
            switch (effectType) {
                case 0x01:
                    total += GameWorld.itemEffectValue(skillCode, 1);
                    break;
                case 0x02:
                    total += GameWorld.itemEffectValue(skillCode, 2);
                    break;
                case 0x03:
                    total += GameWorld.itemEffectValue(skillCode, 3);
                    break;
                case 0x04:
                    total += GameWorld.itemEffectValue(skillCode, 4);
                    break;
                case 0x05:
                    if (GameWorld.hasItemEffect(skillCode, 5)) total = 1;
                    break;
                case 0x06:
                    total += (GameWorld.itemEffectValue(skillCode, 6));
                    break;
                case 0x07:
                    if (GameWorld.hasItemEffect(skillCode, 7)) total = 1;
                    break;
                case 0x08:
                    // Returns on the first row, so the loop never reaches the other rows for this
                    // code; getLowestRoll() walks every row itself.
                    return getLowestRoll();
                case 0x09:
                    if (GameWorld.hasItemEffect(skillCode, 9)) total = 1;
                    break;
                case 0x0A:
                    if (GameWorld.hasItemEffect(skillCode, 10)) total = 1;
                    break;
                case 0x0B:
                    total += GameWorld.itemEffectValue(skillCode, 11);
                    break;
                case 0x0C:
                    total += (GameWorld.itemEffectValue(skillCode, 12));
                    break;
                case 0x0E:
                    total += (GameWorld.itemEffectValue(skillCode, 14));
                    break;
                default:
                    break;
            }
        }
        return total;
    }

    /**
     * Sums calcDamage(min, max, power) over the grid rows, using column 0 as the GameWorld.equips
     * index and column 1 as the power. Returns 0 at once while SceneLoader.flags[1] is 0, so
     * equipment then adds nothing to the stats.
     */
    short sumStatEffect(byte statType) {
        short total = 0;
        if (SceneLoader.flags[1] == 0) {
            return 0;
        }
        for (int i=0; i<grid.length; i++) {
            /* equipment slot is stored in column 0 */
            byte slot = grid[i][0];
            // This local shadows the power field; the field itself is not touched here.
            byte power = grid[i][1];
            byte type = grid[i][2];
            switch (statType) {
                case STAT_STR:
                    total += GameWorld.calcDamage(GameWorld.equips[slot].minStrength, GameWorld.equips[slot].maxStrength, power);
                    break;
                case STAT_AGI:
                    total += GameWorld.calcDamage(GameWorld.equips[slot].minAgility, GameWorld.equips[slot].maxAgility, power);
                    break;
                case STAT_INT:
                    total += GameWorld.calcDamage(GameWorld.equips[slot].minIntellect, GameWorld.equips[slot].maxIntellect, power);
                    break;
                case STAT_SPI:
                    total += GameWorld.calcDamage(GameWorld.equips[slot].minStamina, GameWorld.equips[slot].maxStamina, power);
                    break;
                case STAT_VIT:
                    // STAT_VIT reads the luck pair, STAT_LUK the spirit pair and STAT_SPI the
                    // stamina pair.
                    total += GameWorld.calcDamage(GameWorld.equips[slot].minLuck, GameWorld.equips[slot].maxLuck, power);
                    break;
                case STAT_LUK:
                    total += GameWorld.calcDamage(GameWorld.equips[slot].minSpirit, GameWorld.equips[slot].maxSpirit, power);
                    break;
                default:
                    break;
            }
        }
        return total;
    }

    /* ════════════════════════════════════════════════════
       rendering
       ════════════════════════════════════════════════════ */
    public void draw() {
        // Nothing is drawn when the sprite was not found, or when a facingLeft unit in CAST has
        // reached its held final frame, so such a unit vanishes once its 18-frame CAST sequence
        // ends.
        if (spriteId == -1 || (facingLeft && state == ACTION_CAST && frameIndex >= frameSequence.length - 1)) {
            return;
        }
        drawAuras();

        if (facingLeft) {
            // The draw call depends on which frame tables exist for animId: neither, mBlocks only,
            // or both. The flip flag is set only when facingLeft and not airborne, and the depth
            // key is posY + 30.
            if (RecipeTable.mBlocks[animId] == null) {
                Painter.drawSprite(spriteId, spriteX, spriteY, 36, facingLeft && !airborne ? (byte) 1 : (byte) 0, posY + 30);
            } else if (RecipeTable.intBlocks[animId] == null) {
                Painter.drawSprite(spriteId, spriteX, spriteY, RecipeTable.mBlocks[animId][frameStep], 36, facingLeft && !airborne ? (byte) 1 : (byte) 0, posY + 30);
            } else {
                Painter.drawSpriteFrame(spriteId, RecipeTable.intBlocks[animId], RecipeTable.mBlocks[animId], spriteX, spriteY, frameStep, facingLeft && !airborne, posY + 30);
            }

            // Then a 6-pixel-high box at the unit's position, its x offset and width chosen per
            // animId; animIds not listed use width 24 at posX.
            switch (animId) {
                case 3:
                    game.drawBox(posX + 5, posY, 24, 6, 0, 30);
                    break;
                case 5:
                    game.drawBox(posX - 10, posY, 35, 6, 0, 30);
                    break;
                case 6:
                case 16:
                    game.drawBox(posX + 2, posY, 24, 6, 0, 30);
                    break;
                case 7:
                case 10:
                case 22:
                    game.drawBox(posX - 5, posY, 24, 6, 0, 30);
                    break;
                case 8:
                    game.drawBox(posX - 5, posY, 35, 6, 0, 30);
                    break;
                case 9:
                    game.drawBox(posX + 7, posY, 24, 6, 0, 30);
                    break;
                case 11:
                case 12:
                case 15:
                case 18:
                case 24:
                    game.drawBox(posX, posY, 40, 6, 0, 30);
                    break;
                case 19:
                    game.drawBox(posX - 2, posY, 24, 6, 0, 30);
                    break;
                case 23:
                    game.drawBox(posX, posY, 30, 6, 0, 30);
                    break;
                default:
                    game.drawBox(posX, posY, 24, 6, 0, 30);
                    break;

            }
        } else {
            if (GameWorld.firstHeroSkilled && unitId == 0) {
            }

            // This path always passes both frame tables and never flips, since facingLeft is false
            // in this branch.
            Painter.drawSpriteFrame(spriteId, RecipeTable.intBlocks[animId], RecipeTable.mBlocks[animId], spriteX, spriteY, frameStep, facingLeft && !airborne, posY + 30);

            game.drawBox(posX, posY, 24, 6, 0, 30);
        }

    }

    /**
     * No auras once minHp is 0 or below. Each active status row queues its effect on ticks where
     * GameCanvas.animTick2 is divisible by its period: row 2 every 15 ticks, rows 3 and 5 every 4,
     * row 4 every 6. Rows 2 and 3 face with the unit, while rows 4 and 5 always use facing 0.
     */
    void drawAuras() {
        if (minHp <= 0) {
            return;
        }
        if ((statusTimers[2][0] != 0) && (GameCanvas.animTick2 % 15) == 0) {
            EffectRenderer.addEffect(posX, posY, 34, facingLeft ? 1 : 0, posY + 31);
        }
        if ((statusTimers[3][0] != 0) && (GameCanvas.animTick2 % 4) == 0) {
            EffectRenderer.addEffect(posX, posY, 35, facingLeft ? 1 : 0, posY + 31);
        }
        if ((statusTimers[4][0] != 0) && (GameCanvas.animTick2 % 6) == 0) {
            EffectRenderer.addEffect(posX, posY, 36, 0, posY + 31);
        }
        if ((statusTimers[5][0] != 0) && (GameCanvas.animTick2 % 4) == 0) {
            EffectRenderer.addEffect(posX, posY, 31, 0, posY + 29);
        }
    }

    void updateFrame() {
        /* load frame data */
        frameStep = frameSequence[frameIndex];

        // Offsets are deltas added on every tick, not absolute positions, so a sequence whose x
        // entries sum to 0 returns to its start. The x delta is negated while facingLeft: an
        // offset of 20 changes posX by -20.
        posX += (frameOffsets == null) ? 0 : (frameOffsets[0][frameIndex] * (facingLeft?-1:1));
        posY += (frameOffsets == null) ? 0 : frameOffsets[1][frameIndex];

        // For animIds 0 to 2 the anchor comes from RecipeTable.newBlocks for the current
        // frameStep: column 1 when facingLeft, column 0 otherwise, and column 3 added to y. Other
        // animIds use fixed x offsets of 28 and 25 for 24 and 11, and half the loaded image width
        // otherwise, with spriteY equal to posY.
        if (animId < 3) {
            spriteX = posX - RecipeTable.newBlocks[animId][frameStep][facingLeft ? 0x01 : 0x00];
            spriteY = posY + RecipeTable.newBlocks[animId][frameStep][0x03];
        } else {
            if (animId == 24) {
                spriteX = posX - 0x1C;
            } else if (animId == 11) {
                spriteX = posX - 0x19;
            } else {
                spriteX = posX - ((Painter.loadImage(spriteId)).getWidth() / 2);
            }
            spriteY = posY;
        }
    }

    /**
     * Advances the unit's animation by one tick. A unit whose minHp is at or below 0 is forced
     * into CAST first. facingLeft units share one set of sequences per state, while other units
     * use per-animId sets for 0, 1 and 2. Each case rebuilds frameSequence and frameOffsets, calls
     * updateFrame() for the current frameIndex, then increments it and loops, holds or changes
     * state at the end.
     */
    public void advanceAnimation() {
        if (minHp<=0 && state != ACTION_CAST) {
            setState(ACTION_CAST);
            // Clamped so that a negative minHp reads as exactly 0 from here on.
            minHp = 0;
        }

        // airborne is cleared on every tick and set again only for facingLeft units with one of
        // nine listed animIds.
        airborne = false;
        if (facingLeft) {
            switch (animId) {
                case 0x04:
                case 0x07:
                case 0x08:
                case 0x0A:
                case 0x14:
                case 0x15:
                case 0x16:
                case 0x17:
                case 0x18:
                    airborne = true;
                    break;
                default:
                    airborne = false;
                    break;
            }

            switch (state) {
                case ACTION_WAIT:
                    // Ten-tick idle: five ticks of frame 0, five of frame 1, then it loops.
                    frameSequence = new byte[]{0,0,0,0,0,1,1,1,1,1};
                    frameOffsets = null;
                    updateFrame();
                    if (++frameIndex >= frameSequence.length) {
                        frameIndex = 0;
                    }
                    break;
                case ACTION_MOVE:
                    frameSequence = new byte[] { 0,0,0,0,0,0,0,0 };
                    frameOffsets = null;
                    updateFrame();
                    if (++frameIndex >= frameSequence.length) {
                        frameIndex = 0;
                    }
                    break;
                case ACTION_ATTACK:
                    // The x deltas 5, -2, 4, 0, -5, -2 sum to 0; the unit is snapped back to home
                    // anyway when the sequence ends and WAIT starts.
                    frameSequence = new byte[] { 0,0,0,0,0,0 };
                    frameOffsets = new short[][] {
                            { 5, -2, 4, 0, -5, -2},
                            { 0, 0, 0, 0, 0, 0 }
                    };
                    updateFrame();
                    if (++frameIndex >= frameSequence.length) {
                        setState(ACTION_WAIT);
                        posX = homeX;
                        posY = homeY;
                    }
                    break;
                case ACTION_GUARD:
                    // The deltas 2, 0, -2, 0 sum to 0, so this loop wobbles the unit in place.
                    frameSequence = new byte[] { 0,0,0,0 };
                    frameOffsets = new short[][] {
                            {  2,  0, -2,  0 },
                            {  0,  0,  0,  0 }
                    };
                    updateFrame();
                    if (++frameIndex >= frameSequence.length) {
                        frameIndex = 0;
                    }
                    break;
                case ACTION_CAST:
                    // All 18 entries are frame 0; once frameIndex reaches 17 it is held there, and
                    // draw() stops drawing a facingLeft unit on that frame.
                    frameSequence = new byte[18];
                    // Frames 5 to 16 each add targetX and targetY again, so x drifts by 16 + 12 *
                    // targetX, mirrored to the left while facingLeft. For example targetX = 2
                    // gives a 40 pixel slide. The held frame 17 adds 0.
                    frameOffsets = new short[][] {
                            { 10,3,  2, 1, 0, targetX,targetX,targetX,targetX,targetX,targetX,targetX,targetX,targetX,targetX,targetX,targetX,  0},
                            { 0, 0,  0, 0, 0, targetY,targetY,targetY,targetY,targetY,targetY,targetY,targetY,targetY,targetY,targetY,targetY,  0}
                    };
                    updateFrame();
                    if (++frameIndex >= frameSequence.length) {
                        frameIndex = frameSequence.length - 1;/* hold last frame */
                    }
                    break;
                case ACTION_ITEM:
                    // The x deltas -15, -4, -3, -2, -1 total -25 and are applied as +25 because
                    // this branch is facingLeft. After the last frame, frameIndex is held at 11,
                    // so every later tick re-enters this end branch and calls onAnimationEnd()
                    // again until the state changes.
                    frameSequence = new byte[12];
                    frameOffsets = new short[][] {
                            { -15, -4, -3, -2, -1, 0, 0, 0, 0, 0, 0, 0},
                            { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                    };
                    updateFrame();
                    if (++frameIndex >= frameSequence.length) {
                        frameIndex = frameSequence.length - 1;
                        game.onAnimationEnd();
                    }
                    break;
                case ACTION_HIT:
                    // The x deltas 20, 3, 2, 0 move posX by -25 after mirroring; then the unit is
                    // restored to home, WAIT starts and onAnimationEnd() is called once.
                    frameSequence = new byte[4];
                    frameOffsets = new short[][] {
                            { 20, 3, 2, 0},
                            { 0, 0, 0, 0}
                    };
                    updateFrame();
                    if (++frameIndex >= frameSequence.length) {
                        setState(ACTION_WAIT);
                        posX = homeX;
                        posY = homeY;
                        game.onAnimationEnd();
                    }
                    break;
                case ACTION_STUN:
                    // x goes out 21 pixels over frames 4 to 6 and back over frames 15 to 17, a net
                    // of 0. While the current action's goldFactor is not 6, sprite 280 is drawn
                    // above home at homeY - 45, rising one pixel per frame after frame 10: frame
                    // 14 draws at homeY - 49.
                    frameSequence = new byte[19];
                    frameOffsets = new short[][] {
                            { 0, 0, 0, 0, 18, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, -18, -2, -1, 0},
                            { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                    };
                    if (BattleScreen.currentAction.goldFactor != 6) {
                        Painter.drawSprite(280, homeX, homeY - 45 + (frameIndex > 10 ? 10 - frameIndex : 0), 36, (byte) 0, 9999);
                    }
                    updateFrame();
                    if (++frameIndex >= frameSequence.length) {
                        setState(ACTION_WAIT);
                        posX = homeX;
                        posY = homeY;
                    }
                    break;
                case ACTION_FLEE: {
                    frameSequence = new byte[] { 0,0,0,0,0,2,3,4,5,6,0,0};
                    // The y deltas take the unit exactly to targetY: dy 30 gives 22, 5, 3 and dy
                    // -30 gives -22, -5, -3. x moves by a fixed 55 pixels (45 + 4 + 3 + 2 + 1),
                    // mirrored for facingLeft.
                    short dx = (short) Math.abs(targetX - homeX);
                    short dy = (short) (targetY - homeY);
                    frameOffsets = new short[][] {
                            { -45,-4,-3,-2,-1, 0, 0, 0, 0, 0, 0, 0,  0},
                            {(short) (dy == 0 ? 0 : (Math.abs(dy) - 8) * (dy > 0 ? 1 : -1)),
                                    (short) (dy == 0 ? 0 : 5 * (dy > 0 ? 1 : -1)),
                                    (short) (dy == 0 ? 0 : 3 * (dy > 0 ? 1 : -1)), 0, 0, 0, 0, 0, 0, 0, 0, 0}
                    };
                    updateFrame();
                    if (++frameIndex >= frameSequence.length) {
                        frameIndex = frameSequence.length - 1; /* hold last frame */
                        game.onAnimationEnd();
                    }
                    break;
                }
                case ACTION_DIE:
                    // Same 25-pixel x slide as ITEM; effect 1 is queued 25 pixels above the unit
                    // at frame 5, and the last frame is held with onAnimationEnd() called on each
                    // later tick.
                    frameSequence = new byte[13];
                    frameOffsets = new short[][]{
                            { -15,-4,-3,-2,-1, 0, 0, 0, 0, 0, 0, 0,  0},
                            { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                    };
                    updateFrame();
                    if (frameIndex == 5) {
                        EffectRenderer.addEffect(posX, posY - 25, 1, 0, posY + 30);
                    }
                    if (++frameIndex >= frameSequence.length) {
                        frameIndex = frameSequence.length - 1; /* hold last frame */
                        game.onAnimationEnd();
                    }
                    break;
                default:
                    break;
            }
        }
        else{
            // Units not facing left are keyed by animId; animIds other than 0, 1 and 2 are not
            // animated in this branch.
            switch (animId)
            {
                case 0:
                    switch (state)
                    {
                        case ACTION_WAIT:
                            frameSequence = new byte[]{  0, 0, 0, 0, 0, 1, 1, 1, 1, 1 };
                            frameOffsets = null;
                            updateFrame();
                            if (++frameIndex >= frameSequence.length) {
                                frameIndex = 0;
                            }
                            break;
                        case ACTION_MOVE:
                        case ACTION_DIE:
                            // MOVE and DIE share this eight-tick sequence. Effect 1 is added at
                            // frame 0; MOVE loops back to frame 1 rather than 0, so the effect is
                            // not added again, while DIE holds frame 7 and calls onAnimationEnd()
                            // on each later tick.
                            frameSequence = new byte[] { 10, 10, 10, 10, 10, 10, 10, 10 };
                            frameOffsets = null;
                            updateFrame();
                            if (frameIndex == 0) {
                                EffectRenderer.addEffect(posX, posY - 25, 1, 0, posY + 30);
                            }
                            if (++frameIndex >= frameSequence.length) {
                                if ((state)== ACTION_DIE) {
                                    frameIndex = frameSequence.length - 1; /* hold last frame */
                                    game.onAnimationEnd();
                                } else {
                                    frameIndex = 1;
                                }
                            }
                            break;
                        case ACTION_ATTACK:
                            frameSequence = new byte[] { 13, 13, 14, 14, 0, 0, 0 };
                            frameOffsets = new short[][] {
                                    { 0, 5, -2, 4, 0, -5, -2},
                                    { 0, 0, 0, 0, 0, 0, 0 }
                            };
                            updateFrame();
                            // A unit whose minHp fell to 0 or below during the attack goes into
                            // CAST, its single-frame pose, instead of WAIT.
                            if (++frameIndex >= frameSequence.length) {
                                if (minHp<= 0)
                                    setState(ACTION_CAST);
                                else
                                    setState(ACTION_WAIT);
                                posX = homeX;
                                posY = homeY;
                            }
                            break;
                        case ACTION_GUARD:
                            frameSequence = new byte[] { 13, 13, 14, 14 };
                            frameOffsets = new short[][] {
                                    {  2,  0, -2,  0 },
                                    {  0,  0,  0,  0 }
                            };
                            updateFrame();
                            if (++frameIndex >= frameSequence.length) {
                                frameIndex = 0;
                            }
                            break;
                        case ACTION_CAST:
                            // A single frame that never advances: frameIndex is not incremented,
                            // so it stays at 0 until setState() is called.
                            frameSequence = new byte[] { 15};
                            frameOffsets = null;
                            updateFrame();
                            break;
                        case ACTION_ITEM: {
                            frameSequence = new byte[]{ 0,0,0,2,2,2,2,2,3,4,5,5,5,5};
                            // Dashes by the distance from home to targetX: the x deltas -(dx - 8),
                            // -5, -3 total -dx. With dx 90 these are -82, -5, -3, and frames 8 to
                            // 11 add -10 and 3 more, ending 97 left of home. y reaches targetY
                            // exactly as in the facingLeft FLEE. At the end setTarget() records
                            // where the unit stopped, which HIT then uses for the way back.
                            short dx = (short) Math.abs(targetX - homeX);
                            short dy = (short) (targetY - homeY);
                            frameOffsets = new short[][]{
                                    { (short) -(dx - 8), -5, -3, 0, 0, 0, 0, 0, -10, 1, 1, 1, 0, 0, 0},
                                    { (short) (dy == 0 ? 0 : (Math.abs(dy) - 8) * (dy > 0 ? 1 : -1)),
                                            (short) (dy == 0 ? 0 : 5 * (dy > 0 ? 1 : -1)),
                                            (short) (dy == 0 ? 0 : 3 * (dy > 0 ? 1 : -1)), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                            };
                            updateFrame();
                            if (++frameIndex >= frameSequence.length) {
                                frameIndex = frameSequence.length - 1; /* hold last frame */
                                game.onAnimationEnd();
                                setTarget(posX,posY);
                            }
                            break;
                        }
                        case ACTION_HIT: {
                            frameSequence = new byte[] {0,0,0,0,1};
                            // Walks back from the recorded target: the x deltas 3, 5, dx - 16, 5,
                            // 3 always sum to dx, and the y deltas likewise sum to dy, whatever
                            // their size. After an ITEM that stopped 97 left of home, dx is 97 and
                            // the deltas are 3, 5, 81, 5, 3.
                            short dx = (short) Math.abs(homeX - targetX);
                            short dy = (short) (homeY - targetY);
                            frameOffsets = new short[][] {
                                    { 3, 5, (short) (dx - 16), 5, 3},
                                    {(short) (dy == 0 ? 0 : 3 * (dy > 0 ? 1 : -1)),
                                            (short) (dy == 0 ? 0 : 5 * (dy > 0 ? 1 : -1)),
                                            (short) (dy == 0 ? 0 : (Math.abs(dy) - 16) * (dy > 0 ? 1 : -1)),
                                            (short) (dy == 0 ? 0 : 5 * (dy > 0 ? 1 : -1)),
                                            (short) (dy == 0 ? 0 : 3 * (dy > 0 ? 1 : -1))}
                            };
                            updateFrame();
                            if (++frameIndex >= frameSequence.length) {
                                posX = homeX;
                                posY = homeY;
                                setState(ACTION_WAIT);
                                game.onAnimationEnd();
                            }
                            break;
                        }
                        case ACTION_STUN:
                            // Same out-and-back shake as the facingLeft STUN, but 26 pixels each
                            // way over 14 frames, with the same sprite 280 overlay.
                            frameSequence = new byte[] { 1,1,1,1,1,1,1,1,1,1,1,1,1,1,};
                            frameOffsets = new short[][] {
                                    { 0, 0, 0, 0,23, 2, 1, 0, 0, 0,-23,-2,-1, 0},
                                    { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,  0, 0, 0, 0}
                            };
                            if (BattleScreen.currentAction.goldFactor != 6) {
                                Painter.drawSprite(280, homeX, homeY - 45 + (frameIndex > 10 ? 10 - frameIndex : 0), 36, (byte) 0, 9999);
                            }
                            updateFrame();
                            if (++frameIndex >= frameSequence.length) {
                                setState(ACTION_WAIT);
                                posX = homeX;
                                posY = homeY;
                            }
                            break;
                        case ACTION_FLEE: {
                            // A 28-frame dash built like ITEM. spawnEffect() queues an effect only
                            // on the frame given as its first argument: two at frame 4 and one at
                            // each of frames 21 to 25, placed at the camera position plus the
                            // offsets. Frame 23 also flashes the screen red for 20 and sets
                            // scrollTicks to 4.
                            frameSequence = new byte[]{1, 1, 1, 1, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10,
                                    10, 10, 10, 10, 10, 10, 10, 10, 10};
                            short dx = (short) Math.abs(targetX - homeX);
                            short dy = (short) (targetY - homeY);
                            frameOffsets = new short[][] {
                                    {(short) -(dx - 8), -5, -3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                                    {(short) (dy == 0 ? 0 : (Math.abs(dy) - 8) * (dy > 0 ? 1 : -1)),
                                            (short) (dy == 0 ? 0 : 5 * (dy > 0 ? 1 : -1)),
                                            (short) (dy == 0 ? 0 : 3 * (dy > 0 ? 1 : -1)), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                            };
                            updateFrame();
                            if(frameIndex==23){
                                game.flashScreen(0xFF0000,20);
                                GameWorld.scrollTicks = 0x04;
                            }
                            spawnEffect(0x04, posX-24, posY, 5, 0, posY+30-1);
                            spawnEffect(0x04, posX-13, posY-28, 7, 0, posY+30+1);
                            spawnEffect(0x15, posX-24, posY-44, 0x04, 0,posY + 30+1);
                            spawnEffect(0x16, posX-40, posY-30, 0x04, 0,posY + 30+1);
                            spawnEffect(0x17, posX-32, posY-14, 0x04, 0,posY + 30+1);
                            spawnEffect(0x18, posX-16, posY-14, 0x04, 0,posY + 30+1);
                            spawnEffect(0x19, posX-8, posY-30, 0x04, 0,posY + 30+1);
                            if (++frameIndex >= frameSequence.length) {
                                frameIndex = frameSequence.length - 1; /* hold last frame */
                                game.onAnimationEnd();
                                setTarget(posX,posY);
                            }
                            break;
                        }
                        case ACTION_DEFEND: {
                            // 56 frames containing two identical jumps, at frames 4 to 11 and 32
                            // to 39. liftOffsets raises only spriteY, by up to 53 pixels, after
                            // updateFrame() has placed the sprite, so posY and the depth key stay
                            // on the ground.
                            frameSequence = new byte[]{1, 1, 1, 1, 6, 6, 6, 6, 6, 6, 6, 6, 7, 8, 9, 9, 9, 9, 9, 9, 1, 1, 1, 1,
                                    1, 1, 1, 1, 1, 1, 1, 1, 6, 6, 6, 6, 6, 6, 6, 6, 7, 8, 9, 9, 9, 9, 9, 9, 1, 1, 1,
                                    1, 1, 1, 1, 1};
                            short dx = (short) Math.abs(targetX - homeX);
                            short dy = (short) (targetY - homeY);
                            frameOffsets = new short[][]{
                                    {0, 0, 0, 0, -12, -6, -3, -2, 0, -3, -4, -3, -6, 0, 0, 0, 0, 0, 0, 0,
                                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -12, -6, -3, -2, 0, -3, -4, -3, -6, 0, 0, 0,
                                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                                    {(short) (dy == 0 ? 0 : (Math.abs(dy) - 8) * (dy > 0 ? 1 : -1)),
                                            (short) (dy == 0 ? 0 : 5 * (dy > 0 ? 1 : -1)),
                                            (short) (dy == 0 ? 0 : 3 * (dy > 0 ? 1 : -1)), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                            };
                            /* vertical sprite offset per frame */
                            byte[] liftOffsets = {0, 0, 0, 0, -38, -48, -51, -53, -53, -51, -48, -38, 0, 0, 0, 0, 0, 0, 0, 0,
                                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -38, -48, -51, -53, -53, -51, -48, -38, 0,
                                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                            updateFrame();
                            spriteY +=liftOffsets[frameIndex];
                            // frameIndex is never negative, so the screen flash with colour 0 runs
                            // on every tick of this state; scrollTicks is set to 8 at frames 14
                            // and 38.
                            if(frameIndex>=0x00){
                                game.flashScreen(0,20);
                            }
                            if(frameIndex==0x0E){
                                GameWorld.scrollTicks = 0x08;
                            }
                            if(frameIndex==0x26){
                                GameWorld.scrollTicks = 0x08;
                            }
                            // Effects fire on their trigger frames, 4, 13, 16, 18 and so on up to
                            // 48; most are placed at fixed offsets from the camera with depth 350
                            // rather than relative to the unit.
                            spawnEffect(0x04, posX, posY-38, 3, 0, posY+20);
                            spawnEffect(0x0D, posX, posY, 0x0F, 0,20+1);
                            spawnEffect(0x10, 64, 170, 0x0C, 0,20+330);
                            spawnEffect(0x12, 40, 170, 0x0C, 0,20+330);
                            spawnEffect(0x14, 16, 170, 0x0C, 0,20+330);
                            spawnEffect(0x12, 89, 140, 0x0C, 0,20+330);
                            spawnEffect(0x14, 65, 140, 0x0C, 0,20+330);
                            spawnEffect(0x16, 41, 140, 0x0C, 0,20+330);
                            spawnEffect(0x12, 89, 210, 0x0C, 0,20+330);
                            spawnEffect(0x14, 65, 210, 0x0C, 0,20+330);
                            spawnEffect(0x16, 41, 210, 0x0C, 0,20+330);
                            spawnEffect(0x12, 40, 170, 0x0F, 0,20+330);
                            spawnEffect(0x14, 16, 170, 0x0F, 0,20+330);
                            spawnEffect(0x12, 89, 140, 0x0F, 0,20+330);
                            spawnEffect(0x14, 65, 140, 0x0F, 0,20+330);
                            spawnEffect(0x16, 41, 140, 0x0F, 0,20+330);
                            spawnEffect(0x12, 89, 210, 0x0F, 0,20+330);
                            spawnEffect(0x14, 65, 210, 0x0F, 0,20+330);
                            spawnEffect(0x16, 41, 210, 0x0F, 0,20+330);
                            spawnEffect(0x1E, posX, posY-38, 3, 0, posY+20);
                            spawnEffect(0x27, posX, posY, 0x0F, 0,20+1);
                            spawnEffect(0x2A, 64, 170, 0x0C, 0,20+330);
                            spawnEffect(0x2C, 40, 170, 0x0C, 0,20+330);
                            spawnEffect(0x2E, 16, 170, 0x0C, 0,20+330);
                            spawnEffect(0x2C, 89, 140, 0x0C, 0,20+330);
                            spawnEffect(0x2E, 65, 140, 0x0C, 0,20+330);
                            spawnEffect(0x30, 41, 140, 0x0C, 0,20+330);
                            spawnEffect(0x2C, 89, 210, 0x0C, 0,20+330);
                            spawnEffect(0x2E, 65, 210, 0x0C, 0,20+330);
                            spawnEffect(0x30, 41, 210, 0x0C, 0,20+330);
                            spawnEffect(0x2C, 40, 170, 0x0F, 0,20+330);
                            spawnEffect(0x2E, 16, 170, 0x0F, 0,20+330);
                            spawnEffect(0x2C, 89, 140, 0x0F, 0,20+330);
                            spawnEffect(0x2E, 65, 140, 0x0F, 0,20+330);
                            spawnEffect(0x30, 41, 140, 0x0F, 0,20+330);
                            spawnEffect(0x2C, 89, 210, 0x0F, 0,20+330);
                            spawnEffect(0x2E, 65, 210, 0x0F, 0,20+330);
                            spawnEffect(0x30, 41, 210, 0x0F, 0,20+330);
                            if (++frameIndex >= frameSequence.length) {
                                frameIndex = frameSequence.length - 1; /* hold last frame */
                                game.onAnimationEnd();
                                setTarget(posX,posY);
                            }
                            break;
                        }
                        default:
                            break;
                    }

                    break;
                case 1:
                    switch (state)
                    {
                        case ACTION_WAIT:
                            frameSequence = new byte[]{  0, 0, 0, 0, 0, 1, 1, 1, 1, 1 };
                            frameOffsets = null;
                            updateFrame();
                            if (++frameIndex >= frameSequence.length) {
                                frameIndex = 0;
                            }
                            break;
                        case ACTION_MOVE:
                            // Plays once and holds the final frame instead of looping.
                            frameSequence = new byte[] { 11, 11, 12, 12, 12, 12, 12, 12 };
                            frameOffsets = null;
                            updateFrame();
                            if (++frameIndex >= frameSequence.length) {
                                frameIndex = frameSequence.length - 1;
                            }
                            break;
                        case ACTION_ATTACK:
                            frameSequence = new byte[] { 13, 13, 14, 15, 13, 0, 0 };
                            frameOffsets = new short[][] {
                                    { 0, 5, -2, 4, 0, -5, -2},
                                    { 0, 0, 0, 0, 0, 0, 0 }
                            };
                            updateFrame();
                            if (++frameIndex >= frameSequence.length) {
                                if (minHp<= 0)
                                    setState(ACTION_CAST);
                                else
                                    setState(ACTION_WAIT);
                                posX = homeX;
                                posY = homeY;
                            }
                            break;
                        case ACTION_GUARD:
                            frameSequence = new byte[] { 14, 15,14, 15 };
                            frameOffsets = new short[][] {
                                    {  2,  0, -2,  0 },
                                    {  0,  0,  0,  0 }
                            };
                            updateFrame();
                            if (++frameIndex >= frameSequence.length) {
                                frameIndex = 0;
                            }
                            break;
                        case ACTION_CAST:
                            frameSequence = new byte[] { 16};
                            frameOffsets = null;
                            updateFrame();
                            break;
                        case ACTION_ITEM: {
                            frameSequence = new byte[]{1, 1, 1, 1, 2, 2, 2, 6, 6, 7, 7, 8, 9, 9, 9, 9};
                            short dx = (short) Math.abs(targetX - homeX);
                            short dy = (short) (targetY - homeY);
                            frameOffsets = new short[][]{
                                    {(short) -(dx - 8), -5, -3, 0, 0, 0, 0, 0, 0, -20, -3, -2, -1, 0, 0, 0},
                                    {(short) (dy == 0 ? 0 : (Math.abs(dy) - 8) * (dy > 0 ? 1 : -1)),
                                            (short) (dy == 0 ? 0 : 5 * (dy > 0 ? 1 : -1)),
                                            (short) (dy == 0 ? 0 : 3 * (dy > 0 ? 1 : -1)), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                            0, 0}
                            };
                            updateFrame();
                            if (++frameIndex >= frameSequence.length) {
                                frameIndex = frameSequence.length - 1; /* hold last frame */
                                game.onAnimationEnd();
                                setTarget(posX,posY);
                            }
                            break;
                        }
                        case ACTION_HIT: {
                            frameSequence = new byte[] {2,2,2,2,0};
                            short dx = (short) Math.abs(homeX - targetX);
                            short dy = (short) (homeY - targetY);
                            frameOffsets = new short[][] {
                                    { 3, 5, (short) (dx - 16), 5, 3},
                                    {(short) (dy == 0 ? 0 : 3 * (dy > 0 ? 1 : -1)),
                                            (short) (dy == 0 ? 0 : 5 * (dy > 0 ? 1 : -1)),
                                            (short) (dy == 0 ? 0 : (Math.abs(dy) - 16) * (dy > 0 ? 1 : -1)),
                                            (short) (dy == 0 ? 0 : 5 * (dy > 0 ? 1 : -1)),
                                            (short) (dy == 0 ? 0 : 3 * (dy > 0 ? 1 : -1))}
                            };
                            updateFrame();
                            if (++frameIndex >= frameSequence.length) {
                                posX = homeX;
                                posY = homeY;
                                setState(ACTION_WAIT);
                                game.onAnimationEnd();
                            }
                            break;
                        }
                        case ACTION_STUN:
                            frameSequence = new byte[] { 0,0,0,0,2,2,2,2,2,2,0,0,0,0,};
                            frameOffsets = new short[][] {
                                    { 0, 0, 0, 0,23, 2, 1, 0, 0, 0,-23,-2,-1, 0},
                                    { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,  0, 0, 0, 0}
                            };
                            if (BattleScreen.currentAction.goldFactor != 6) {
                                Painter.drawSprite(280, homeX, homeY - 45 + (frameIndex > 10 ? 10 - frameIndex : 0), 36, (byte) 0, 9999);
                            }
                            updateFrame();
                            if (++frameIndex >= frameSequence.length) {
                                setState(ACTION_WAIT);
                                posX = homeX;
                                posY = homeY;
                            }
                            break;
                        case ACTION_FLEE: {
                            // 48 frames. From frame 4 on, every tick flashes and shakes the
                            // screen, including while the last frame is held. Waypoints are added
                            // at frames 25, 26, 29 (two), 30, 31 and 38 (three), each only once,
                            // since the hold keeps frameIndex at 47 after the first pass.
                            frameSequence = new byte[]{1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 6, 6, 6, 6,
                                    9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9};
                            short dx = (short) Math.abs(targetX - homeX);
                            short dy = (short) (targetY - homeY);
                            frameOffsets = new short[][] {
                                    {(short) -(dx - 8), -5, -3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                            0, 0, 0, 0},
                                    {(short) (dy == 0 ? 0 : (Math.abs(dy) - 8) * (dy > 0 ? 1 : -1)),
                                            (short) (dy == 0 ? 0 : 5 * (dy > 0 ? 1 : -1)),
                                            (short) (dy == 0 ? 0 : 3 * (dy > 0 ? 1 : -1)), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                            0, 0, 0, 0, 0, 0, 0}
                            };
                            updateFrame();
                            if(frameIndex>=0x04){
                                game.flashScreen(0,20);
                                game.shakeScreen();
                            }
                            if(frameIndex==0x19){
                                game.addWaypoint(150,220, 20, 190,0);
                            }
                            if(frameIndex==0x1A){
                                game.addWaypoint(21,135, 140, 135,1);
                            }
                            if(frameIndex==0x1D){
                                game.addWaypoint(30,190, 120, 130,1);
                            }
                            if(frameIndex==0x1D){
                                game.addWaypoint(145,130, 0, 180,0);
                            }
                            if(frameIndex==0x1E){
                                game.addWaypoint(120,170, 16, 200,0);
                            }
                            if(frameIndex==0x1F){
                                game.addWaypoint(16,150, 145,210,1);
                            }
                            if(frameIndex==0x26){
                                game.addWaypoint(144,130, 10,170,0);
                            }
                            if(frameIndex==0x26){
                                game.addWaypoint(110,170, 10,170,0);
                            }
                            if(frameIndex==0x26){
                                game.addWaypoint(144,210, 10,170,0);
                            }
                            spawnEffect(0x04, posX, posY-25, 1, 0, posY + 30);
                            spawnEffect(0x0C, posX, posY-100, 0x09, 0,posY + 30+1);
                            spawnEffect(0x14, 0, posY-21, 0x08, 0,20+1);
                            spawnEffect(0x14, 120, posY-21, 0x08, 0,20+1);
                            if (++frameIndex >= frameSequence.length) {
                                frameIndex = frameSequence.length - 1; /* hold last frame */
                                game.onAnimationEnd();
                                setTarget(posX,posY);
                            }
                            break;
                        }
                        case ACTION_DEFEND: {
                            // 44 frames; the screen flashes only on frames 30 to 34. Unlike the
                            // other dashes, the first x delta here is a fixed -20 rather than one
                            // derived from targetX.
                            frameSequence = new byte[]{1, 1, 1, 1, 2, 2, 2, 2, 6, 7, 8, 9, 6, 7, 8, 9, 2, 6, 7, 7, 8, 9, 9, 9,
                                    9, 9, 2, 2, 2, 2, 2, 2, 2, 2, 3, 4, 4, 5, 5, 5, 5, 5, 5, 5};
                            short dx = (short) Math.abs(targetX - homeX);
                            short dy = (short) (targetY - homeY);
                            frameOffsets = new short[][]{
                                    {-20, -5, -3, 0, 0, 0, 0, 0, 0, -14, -2, -1, 0, -16, -2, -1, 0, 0,
                                            -18, -3, -2, -1, 0, 0, 0, 0, 37, 3, 2, 1, 0, 0, 0, 0, 0, -80, -3, -2, -1, 0, 0,
                                            0, 0, 0},
                                    {(short) (dy == 0 ? 0 : (Math.abs(dy) - 8) * (dy > 0 ? 1 : -1)),
                                            (short) (dy == 0 ? 0 : 5 * (dy > 0 ? 1 : -1)),
                                            (short) (dy == 0 ? 0 : 3 * (dy > 0 ? 1 : -1)), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                            0, 0, 0}
                            };
                            updateFrame();
                            if(frameIndex>=0x1E&&frameIndex<=0x22){
                                game.flashScreen(0,20);
                            }
                            // Effect 8 is spawned at frame 30 at two fixed camera offsets, and
                            // effect 2 is spawned on the unit at frame 35.
                            spawnEffect(0x1E, 0, posY-25, 0x08, 0,0x14+1);
                            spawnEffect(0x1E, 120, posY-25, 0x08, 0,0x14+1);
                            spawnEffect(0x23, posX, posY, 0x02, 0,posY+20);

                            if (++frameIndex >= frameSequence.length) {
                                frameIndex = frameSequence.length - 1; /* hold last frame */
                                game.onAnimationEnd();
                                setTarget(posX,posY);
                            }
                            break;
                        }
                        case ACTION_DIE:
                            frameSequence = new byte[]{10,10,10,10,10,10,10,10};
                            frameOffsets = null;
                            updateFrame();
                            if (frameIndex == 0) {
                                EffectRenderer.addEffect(posX, posY - 25, 1, 0, posY + 30);
                            }
                            if (++frameIndex >= frameSequence.length) {
                                game.onAnimationEnd();
                                frameIndex = frameSequence.length - 1;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    switch (state)
                    {
                        case ACTION_WAIT:
                            frameSequence = new byte[]{  0, 0, 0, 0, 0, 1, 1, 1, 1, 1 };
                            frameOffsets = null;
                            updateFrame();
                            if (++frameIndex >= frameSequence.length) {
                                frameIndex = 0;
                            }
                            break;
                        case ACTION_MOVE:
                            // After the first pass MOVE restarts at frame 4, so entries 4 to 7 (6,
                            // 5, 5, 6) repeat as the walk cycle.
                            frameSequence = new byte[] { 4, 5, 5, 6, 6, 5, 5, 6 };
                            frameOffsets = null;
                            updateFrame();
                            if (++frameIndex >= frameSequence.length) {
                                frameIndex = 4;
                            }
                            break;
                        case ACTION_ATTACK:
                            frameSequence = new byte[] { 9, 9, 10, 10, 0, 0, 0 };
                            frameOffsets = new short[][] {
                                    { 0, 5, -2, 4, 0, -5, -2},
                                    { 0, 0, 0, 0, 0, 0, 0 }
                            };
                            updateFrame();
                            if (++frameIndex >= frameSequence.length) {
                                if (minHp<= 0)
                                    setState(ACTION_CAST);
                                else
                                    setState(ACTION_WAIT);
                                posX = homeX;
                                posY = homeY;
                            }
                            break;
                        case ACTION_GUARD:
                            frameSequence = new byte[] { 9, 9, 10, 10 };
                            frameOffsets = new short[][] {
                                    {  2,  0, -2,  0 },
                                    {  0,  0,  0,  0 }
                            };
                            updateFrame();
                            if (++frameIndex >= frameSequence.length) {
                                frameIndex = 0;
                            }
                            break;
                        case ACTION_CAST:
                            frameSequence = new byte[] { 11};
                            frameOffsets = null;
                            updateFrame();
                            break;
                        // No offsets, so the unit stays in place; the held last frame calls
                        // onAnimationEnd() on each later tick.
                        case ACTION_ITEM:
                            frameSequence = new byte[]{ 2, 2, 3, 3, 7, 7, 8, 8, 7,7};
                            frameOffsets = null;
                            updateFrame();
                            if (++frameIndex >= frameSequence.length) {
                                frameIndex = frameSequence.length - 1; /* hold last frame */
                                game.onAnimationEnd();
                            }
                            break;
                        case ACTION_HIT:
                            // There is no movement here, so unlike the other HIT cases the
                            // position is not restored.
                            frameSequence = new byte[] {0, 0, 1, 1};
                            frameOffsets = null;
                            updateFrame();

                            if (++frameIndex >= frameSequence.length) {
                                setState(ACTION_WAIT);
                                game.onAnimationEnd();
                            }
                            break;
                        case ACTION_STUN:
                            frameSequence = new byte[] { 0,0,0,0,0,0,0,0,0,0,0,0,0,0,};
                            frameOffsets = new short[][] {
                                    { 0, 0, 0, 0,23, 2, 1, 0, 0, 0,-23,-2,-1, 0},
                                    { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,  0, 0, 0, 0}
                            };
                            if (BattleScreen.currentAction.goldFactor != 6) {
                                Painter.drawSprite(280, homeX, homeY - 45 + (frameIndex > 10 ? 10 - frameIndex : 0), 36, (byte) 0, 9999);
                            }
                            updateFrame();
                            if (++frameIndex >= frameSequence.length) {
                                setState(ACTION_WAIT);
                                posX = homeX;
                                posY = homeY;
                            }
                            break;
                        case ACTION_FLEE:
                            // 48 frames with no movement. Effect 1 is added at frame 0, and
                            // spawnEffect() adds camera-relative effects at frames 7, 10 (two) and
                            // 14; frameOffsets is null, so updateFrame() leaves posX and posY
                            // alone.
                            frameSequence = new byte[]{ 2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2, 2, 2, 2,2,2,4,4,5, 5, 6, 6, 5, 5, 6, 6,  5,  5,  6,  6,  5,  5,  6,  6,  5,  5,  6,  6,  4,  1};
                            if (frameIndex == 0) {
                                EffectRenderer.addEffect(posX, posY - 25, 1, 0, posY + 30);
                            }
                            spawnEffect(0x07, 40, 170, 0x0B, 0,20 + 330);
                            spawnEffect(0x0A, 40, 170, 0x0B, 0,20 + 330);
                            spawnEffect(0x0E, 40, 170, 0x0B, 0,20 + 330);
                            spawnEffect(0x0A, 40, 170, 0x24, 0,20 + 330);
                            frameOffsets = null;
                            updateFrame();
                            if (++frameIndex >= frameSequence.length) {
                                frameIndex = frameSequence.length - 1; /* hold last frame */
                                game.onAnimationEnd();
                            }
                            break;
                        case ACTION_DIE:
                            frameSequence = new byte[]{2,2,2,2,  2,  2,  2,  2};
                            frameOffsets = null;
                            updateFrame();
                            if (frameIndex == 0) {
                                EffectRenderer.addEffect(posX, posY - 25, 1, 0, posY + 30);
                            }
                            if (++frameIndex >= frameSequence.length) {
                                // Holds at index 6, not 7: the next tick advances to 7 without
                                // finishing, and the one after reaches 8 and drops back to 6, so
                                // onAnimationEnd() runs on every second tick while the unit is
                                // dead.
                                frameIndex = frameSequence.length - 2;
                                game.onAnimationEnd();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Always restarts the new sequence at frame 0, even when newState equals the current state,
     * and records the old state in the shared static previousState.
     */
    public void setState(byte newState) {
        frameIndex = 0;
        previousState = state;
        state = newState;
    }

    /* spawns an effect relative to the camera when the given frame is reached */
    void spawnEffect(int triggerFrame, int offsetX, int offsetY,
                     int animType, int facing, int depth) {
        // Callers run this after updateFrame() and before frameIndex is incremented, so
        // triggerFrame matches the frame just laid out; the effect fires once per pass unless the
        // sequence loops or holds on that frame.
        if (frameIndex == triggerFrame) {
            EffectRenderer.addEffect(
                    StageMap.cameraX + offsetX, StageMap.cameraY + offsetY, animType, facing, depth);
        }
    }

    /**
     * Stores the point read by the CAST offsets and by the dash and return paths in
     * advanceAnimation(); ITEM, FLEE and DEFEND call it with the position where they stopped, so a
     * following HIT walks back from there.
     */
    void setTarget(int targetX, int targetY) {
        this.targetX = (short) targetX;
        this.targetY = (short) targetY;
    }

    /* ════════════════════════════════════════════════════
       movement state
       ════════════════════════════════════════════════════ */
    short targetX, targetY;

    /**
     * Cleared by reset() together with pathCells and moved.
     */
    boolean dirty;

    int[] pathCells;
    boolean moved;
}
