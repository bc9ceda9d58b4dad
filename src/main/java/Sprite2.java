// Battle unit: stat block, battle flags, status timers and animation state.
public final class Sprite2 {
    /**
     * Animation state that animate switches on. Change it through setState so frame restarts at 0.
     * animate forces it to 4 as soon as health is 0 or below.
     */
    public byte animState;
    /**
     * Logical position. applyMotion adds the current frame's step to x and y, and drawX and drawY
     * are derived from them, while shadows are drawn at x and y directly.
     */
    public int x;
    public int y;
    /**
     * Two rows indexed by frame: row 0 holds x steps and row 1 holds y steps, and null means no
     * movement. animate rebuilds it on every call for the current state, so steps computed from
     * targetX and targetY follow any change to the target.
     */
    private short[][] motionOffsets;
    /**
     * Set by animate for mirrored sprite indices 4, 7, 8, 10 and 20 to 24. draw flips the image
     * only when the unit is mirrored and not stationary, so these indices are drawn unflipped even
     * though applyMotion still negates their x steps.
     */
    private boolean stationary;
    /**
     * Step within the current sequence, used to index frameSequence, motionOffsets, the jump table
     * and the effect triggers. animate advances it after applyMotion; looping states wrap it, and
     * one-shot states hold it on a late step.
     */
    public int frame;
    /**
     * Image frame number for each step of the current state; new byte[n] gives n steps that all
     * show image frame 0. animate rebuilds it on each call, so it is null until the first animate.
     */
    public byte[] frameSequence;
    /**
     * When true, animate uses the shared table of generic states instead of the per-sprite ones,
     * applyMotion negates x steps and reads column 1 of adjustTables, and draw takes its mirrored
     * branch.
     */
    boolean mirrored;
    /**
     * Top-left anchor for the sprite image, recomputed by applyMotion from x and y on each animate
     * call. State 9 of sprite 0 adds a vertical lift to drawY after that.
     */
    private int drawX;
    private int drawY;
    /**
     * Home position captured by reset from x and y. States that end by returning to idle copy it
     * back into x and y, and state 6 measures its way back from targetX and targetY to here.
     */
    int startX;
    int startY;
    /**
     * Set only through setTarget. The dash states read it as a destination measured from startX
     * and startY, while mirrored state 4 adds it as a per-frame step.
     */
    private short targetX;
    private short targetY;
    /**
     * Image frame currently shown, copied from frameSequence[frame] by applyMotion. draw and the
     * adjustTables lookup use it.
     */
    private byte frameIndex;
    /**
     * Row index into heroNames, roleBaseStats and roleStatGrowth. initStats reads both stat tables
     * with it and gives skill-based bonuses only to kinds 0 and 1.
     */
    public byte kind;
    String name;
    /**
     * Set by setKind, where kind 2 gets a single 37 and kinds 0 and 1 get null, or copied from
     * fighterSkills by loadItem, which leaves it unchanged when that row is null.
     */
    byte[] extraData;
    /**
     * Index returned by GameMain.findItemIndex. draw returns at once while it is -1.
     */
    private short imageId;
    /**
     * Stored as a byte and used in every stat formula. setKind takes it from roleBaseStats and
     * loadItem from its argument.
     */
    byte level;
    /**
     * Current health. animate treats 0 or below as the trigger for state 4 and clamps it to 0, and
     * initStats clamps it to maxHealth.
     */
    int health;
    int maxHealth;
    short mana;
    short maxMana;
    short qi;
    short maxQi;
    /**
     * Reward value for a loaded unit, at least 2 after loadItem, and 0 after setKind.
     * nextLevelPoints is recalculated by initStats from calcExp(level).
     */
    int points;
    int nextLevelPoints;
    /**
     * Set from roleBaseStats column 7 or fighterStats column 3. After loadItem it is at least 1,
     * and initStats caps it at 100.
     */
    byte agility;
    short attack;
    short defense;
    short magicAttack;
    short magicDefense;
    /**
     * Both start at 5 in initStats and loadItem. loadItem lowers them by twice the level gap with
     * a floor of 0, and initStats adds item effect 6 to critChance only.
     */
    byte dodgeChance;
    byte critChance;
    byte physicalResist;
    byte magicResist;
    byte attackBonus;
    byte magicBonus;
    /**
     * True when fighterStats column 6 is non-zero (loadItem) or when an equipped item has effect 9
     * (initStats).
     */
    boolean statusImmune;
    byte comboChance;
    byte counterChance;
    /**
     * Held as a short. For heroes it is a skill's statusPower plus item effect 12, and for loaded
     * units it is a rollValue of fighterStats column 9.
     */
    short drainPercent;
    short goldReward;
    /**
     * Eight statuses with two values each, allocated fresh by reset. draw reads column 0 of rows 2
     * to 5 for any living unit and spawns an effect while it is non-zero, so it must not be null
     * by then.
     */
    short[][] statusTimers;
    byte escapeChance;
    /**
     * Per-battle flag; reset clears it together with affected, hitAmounts and selected.
     */
    boolean criticalHit;
    boolean affected;
    int[] hitAmounts;
    /**
     * Copied from fighterStats column 10 by loadItem.
     */
    byte aiRank;
    boolean selected;
    /**
     * Shared level cap for all units.
     */
    static byte maxLevel = 60;
    /**
     * One row per equipment slot: column 0 is an index into GameMain.equips, column 1 is its
     * upgrade, and column 2 is an item that sumStat checks for effects. The constructor gives
     * three rows of zeros, and setKind replaces them for kinds 0 to 2.
     */
    byte[][] grid;
    /**
     * Cleared by reset.
     */
    boolean visible;
    /**
     * Selects the image name, frameClips, frameLayouts, the adjustTables row, the shadow offset
     * and the per-sprite animation branch. setKind sets it equal to kind, and loadItem takes it
     * from fighterStats column 1.
     */
    byte spriteIndex;
    private GameMain world;
    /**
     * Scratch buffer for sumStat effect 8, reused between calls. It has three entries and sumStat
     * writes one per grid row, so the grid must not have more than three rows.
     */
    private byte[] rolls;

    // Unused position table.
    static {
        short[][] offsets = {{88, 224}, {20, 235}, {35, 190}, {64, 228}, {84, 176}, {64, 160}, {26, 166}, {90, 138},
                {75, 144}, {40, 207}, {35, 150}};
    }

    /**
     * Starts with level 1 and a 3x3 grid of zeros. statusTimers and frameSequence stay null, and
     * stats stay zero, until reset, setKind or loadItem, and animate fill them.
     */
    public Sprite2(GameMain world) {
        this.grid = new byte[3][3];
        this.level = 1;
        this.rolls = new byte[3];
        this.world = world;
    }

    /**
     * Prepares the unit for a battle. The current position becomes the home spot for return moves,
     * per-battle flags and hits are cleared, the unit enters idle state 0, and it gets fresh
     * zeroed status timers.
     */
    public final void reset() {
        this.startX = this.x;
        this.startY = this.y;
        this.criticalHit = false;
        this.affected = false;
        this.hitAmounts = null;
        this.selected = false;

        setState((byte)0);
        // Must follow setState, which sets frame to 0. The idle loop then starts at a random step
        // from GameMain.randomUpTo(7) instead.
        this.frame = GameMain.randomUpTo(7);

        // A new array on each call, so no status carries over from an earlier battle.
        this.statusTimers = new short[8][2];
        this.visible = false;
    }

    /**
     * Turns the unit into hero kind kind. Name, starting level, sprite and image come from the
     * kind's table rows, and points restart at 0. The equipment grid is set for kinds 0 to 2, and
     * initStats then builds the stats from level, grid and skills before health, mana and qi are
     * refilled.
     */
    public final void setKind(byte kind) {
        this.kind = kind;
        this.name = LookupTables.heroNames[this.kind];
        this.level = (byte)LookupTables.roleBaseStats[this.kind][6];
        this.spriteIndex = this.kind;
        // The image name is "r" followed by the sprite index, so kind 2 looks up "r2".
        this.imageId = GameMain.findItemIndex("r" + this.spriteIndex);
        this.points = 0;

        // Kinds other than 0, 1 and 2 keep whatever grid and extraData the unit already had. For
        // the three kinds, the equip index is kind + 3 × slot, so kind 1 uses 1, 4 and 7, and only
        // kind 2 starts each slot with upgrade 2.
        switch (this.kind) {
            case 2:
                this.grid = new byte[][] { { 2, 2, 0 }, { 5, 2, 0 }, { 8, 2, 0 } };
                this.extraData = new byte[] { 37 };
                break;

            case 1:
                this.grid = new byte[][] { { 1, 0, 0 }, { 4, 0, 0 }, { 7, 0, 0 } };
                this.extraData = null;
                break;

            case 0:
                this.grid = new byte[][] { { 0, 0, 0 }, { 3, 0, 0 }, { 6, 0, 0 } };
                this.extraData = null;
                break;
        }

        // Runs after the grid and level are set, because initStats reads both.
        initStats();

        // initStats only lowers current values, so these lines refill health, mana and
        // qi to full for the new kind.
        this.health = this.maxHealth;
        this.mana = this.maxMana;
        this.qi = this.maxQi;
    }

    /**
     * Builds the unit from an item row: name and level come from the arguments, flags come from
     * fighterStats[index], and base numbers come from enemyTierStats by tier and level.
     */
    public final void loadItem(int index, int itemLevel, String itemName) {
        this.name = itemName;
        this.level = (byte)itemLevel;
        // fighterStats columns used here: 1 sprite index, 2 tier override, 3 agility, 4 and 5
        // resists, 6 immunity flag, 7 combo, 8 counter, 9 drain roll input, 10 aiRank.
        this.spriteIndex = LookupTables.fighterStats[index][1];

        byte tierOverride = LookupTables.fighterStats[index][2];
        this.agility = LookupTables.fighterStats[index][3];
        this.physicalResist = LookupTables.fighterStats[index][4];
        this.magicResist = LookupTables.fighterStats[index][5];
        this.statusImmune = (LookupTables.fighterStats[index][6] != 0);
        this.comboChance = LookupTables.fighterStats[index][7];
        this.counterChance = LookupTables.fighterStats[index][8];
        this.drainPercent = (short)SceneRenderer.rollValue(LookupTables.fighterStats[index][9]);
        this.aiRank = LookupTables.fighterStats[index][10];

        // Fighter images are looked up as "f" followed by the sprite index.
        this.imageId = GameMain.findItemIndex("f" + this.spriteIndex);

        if (LookupTables.fighterSkills[index] != null) {
            this.extraData = new byte[LookupTables.fighterSkills[index].length];
            // A new array filled element by element, so later writes to extraData do not change
            // fighterSkills.
            for (int i = 0; i < this.extraData.length; i++) this.extraData[i] = LookupTables.fighterSkills[index][i];
        }
        // Level bands for the tier: 1 to 5 give 0, 6 to 12 give 1, 13 to 15 give 2, 16 to 20 give
        // 3, 21 to 25 give 4, 26 to 30 give 5, 31 to 35 give 6, and 36 and up give 7. A non-zero
        // tierOverride replaces the band tier.
        byte tier = 0;
        if (tierOverride != 0) {
            tier = tierOverride;
        } else if (this.level >= 36) {
            tier = 7;
        } else if (this.level >= 31) {
            tier = 6;
        } else if (this.level >= 26) {
            tier = 5;
        } else if (this.level >= 21) {
            tier = 4;
        } else if (this.level >= 16) {
            tier = 3;
        } else if (this.level >= 13) {
            tier = 2;
        } else if (this.level >= 6) {
            tier = 1;
        } else {
            tier = 0;
        }
        // The offset always counts from the start of the level band, even when tierOverride chose
        // the tier. Example: override 7 at level 14 uses enemyTierStats[7] with offset 1.
        int levelOffset = 0;
        if (this.level >= 36) {
            levelOffset = this.level - 36;
        } else if (this.level >= 31) {
            levelOffset = this.level - 31;
        } else if (this.level >= 26) {
            levelOffset = this.level - 26;
        } else if (this.level >= 21) {
            levelOffset = this.level - 21;
        } else if (this.level >= 16) {
            levelOffset = this.level - 16;
        } else if (this.level >= 13) {
            levelOffset = this.level - 13;
        } else if (this.level >= 6) {
            levelOffset = this.level - 6;
        } else {
            levelOffset = this.level;
        }

        // Example: level 23 gives tier 4 and levelOffset 2, so maxHealth = enemyTierStats[4][0] + 2 *
        // enemyTierStats[4][1]. Columns 2/3, 4/5 and 6/7 work the same way for attack, points and
        // goldReward.
        this.maxHealth = LookupTables.enemyTierStats[tier][0] + levelOffset * LookupTables.enemyTierStats[tier][1];
        this.attack = (short)(LookupTables.enemyTierStats[tier][2] + levelOffset * LookupTables.enemyTierStats[tier][3]);
        this.points = LookupTables.enemyTierStats[tier][4] + levelOffset * LookupTables.enemyTierStats[tier][5];
        this.goldReward = (short)(LookupTables.enemyTierStats[tier][6] + levelOffset * LookupTables.enemyTierStats[tier][7]);

        // A coin flip trades maxHealth against attack. At level 10, maxHealth moves by randomUpTo(100) and
        // attack moves the other way by randomUpTo(10).
        if (SceneRenderer.rollPercent(50)) {
            this.maxHealth = this.maxHealth - GameMain.randomUpTo(this.level * 10);
            this.attack = (short)(this.attack + GameMain.randomUpTo(this.level));
        } else {
            this.maxHealth = this.maxHealth + GameMain.randomUpTo(this.level * 10);
            this.attack = (short)(this.attack - GameMain.randomUpTo(this.level));
        }

        // magicAttack copies attack after the random shift, so both hold the same value.
        this.magicAttack = this.attack;
        this.dodgeChance = critChance = 5;

        // specialMonster multiplies maxHealth by 4 (the shift), attack by 1.5 (40 becomes 60), and points
        // and goldReward by 3. Otherwise a level below 20 always reaches the strip check. From
        // level 20 up, the keep chance passed to rollPercent is (level - 20) * 3 + 50, for example
        // 80 at level 30.
        if (GameMain.specialMonster) {
            this.maxHealth = this.maxHealth << 2;
            this.attack = (short)(this.attack * 150 / 100);
            this.magicAttack = this.attack;
            this.points = this.points * 3;
            this.goldReward = (short)(this.goldReward * 3);
        } else if (this.level < 20 || !SceneRenderer.rollPercent((this.level - 20) * 3 + 50)) {
            // High-level units may keep their extras; otherwise encounterBattle mode strips them.
            if (GameMain.encounterBattle) {
                this.physicalResist = 0;
                this.magicResist = 0;
                this.statusImmune = false;
                this.comboChance = 0;
                this.counterChance = 0;
                this.drainPercent = 0;
            }
        }

        // A gap counts only when the average level exceeds this level by 3 or more. Example:
        // average 15 and level 10 give a gap of 5. Agility then drops by 50 (floor 1), dodgeChance and
        // critChance drop by 10 (floor 0), and points and goldReward are cut by 50 percent. A gap of
        // 3 cuts 30 percent; the cut stops growing at 50 percent from a gap of 5.
        byte levelGap = 0;
        levelGap = (byte)GameMain.averageLevel();

        // A gap of 1 or 2, or a unit above the average, counts as 0 and leaves agility, chances
        // and rewards untouched.
        if (levelGap - this.level > 2) {
            levelGap = (byte)(levelGap - this.level);
        } else {
            levelGap = 0;
        }

        // Example with agility 30 and gap 4: 30 - 40 = -10, which is raised to the floor of 1.
        this.agility = (byte)Math.max(this.agility - levelGap * 10, 1);
        this.agility = (byte)Math.max(this.agility, 1);
        this.dodgeChance -= levelGap << 1;
        this.dodgeChance = (byte)Math.max(this.dodgeChance, 0);

        this.critChance -= levelGap << 1;
        this.agility = (byte)Math.max(this.agility, 1);
        this.critChance = (byte)Math.max(this.critChance, 0);
        // Integer arithmetic rounds the cut down. Example: points 37 and gap 3 give 37 - 37 × 30 /
        // 100 = 37 - 11 = 26.
        this.points = this.points - this.points * Math.min(levelGap * 10, 50) / 100;
        this.goldReward = (short)(this.goldReward - this.goldReward * Math.min(levelGap * 10, 50) / 100);
        // The floors apply after the cut, so points stays at least 2 and goldReward at least 1.
        this.points = Math.max(2, this.points);
        this.goldReward = (short)Math.max(1, this.goldReward);

        // loadItem does not compute these stats, so they are zeroed to stop values from an earlier
        // setKind carrying over. mana follows maxMana down to 0 and health starts full.
        this.defense = 0;
        this.magicDefense = 0;
        this.maxMana = 0;

        // health starts at the final maxHealth, after the random shift and any specialMonster
        // multiplier.
        this.health = this.maxHealth;
        this.mana = this.maxMana;
    }

    /**
     * Rebuilds a hero's stats from the kind's base and growth rows at the current level. It then
     * adds skill bonuses for kinds 0 and 1, equipment bonuses from sumStatTable and item effects
     * from sumStat, clamps current health, mana and qi to the new maxima, and refreshes
     * nextLevelPoints. Each stat is first assigned from its tables and then added to, so a repeat
     * call does not stack bonuses.
     */
    public final void initStats() {
        short[] baseStats = LookupTables.roleBaseStats[this.kind];
        byte[] statWeights = LookupTables.roleStatGrowth[this.kind];

        // Each base stat grows linearly as base + growth × level. Example: base 100, growth 12 and
        // level 5 give maxHealth 160.
        this.maxHealth = baseStats[0] + statWeights[0] * this.level;
        this.maxMana = (short)(baseStats[1] + statWeights[1] * this.level);
        this.attack = (short)(baseStats[2] + statWeights[2] * this.level);
        this.defense = (short)(baseStats[3] + statWeights[3] * this.level);
        this.magicAttack = (short)(baseStats[4] + statWeights[4] * this.level);
        this.magicDefense = (short)(baseStats[5] + statWeights[5] * this.level);
        // Column 7 is the agility. setKind reads column 6 as the starting level.
        this.agility = (byte)baseStats[7];

        this.maxQi = baseStats[8];
        this.dodgeChance = critChance = 5;
        // Default escapeChance; item effect 10 raises it to 100 further down.
        this.escapeChance = 55;

        this.physicalResist = 0;
        this.magicResist = 0;
        this.attackBonus = 0;
        this.magicBonus = 0;

        // Reset before the skill checks, so a lost skill does not leave an old counterChance
        // behind.
        this.counterChance = 0;
        // Only kind 0 gets a counterChance from skills, taken from the first of skills 17, 18 and
        // 19 the unit has. Kind 1 gets drainPercent from skills 34 to 36 in the same way. Item
        // effects are added on top further down.
        if (this.kind == 0) {
            if (GameMain.hasStatus(this, 17)) {
                this.counterChance = (byte)GameMain.skills[17].statusPower;
            } else if (GameMain.hasStatus(this, 18)) {
                this.counterChance = (byte)GameMain.skills[18].statusPower;
            } else if (GameMain.hasStatus(this, 19)) {
                this.counterChance = (byte)GameMain.skills[19].statusPower;
            }
        }

        this.drainPercent = 0;
        if (this.kind == 1) {
            if (GameMain.hasStatus(this, 34)) {
                this.drainPercent = GameMain.skills[34].statusPower;
            } else if (GameMain.hasStatus(this, 35)) {
                this.drainPercent = GameMain.skills[35].statusPower;
            } else if (GameMain.hasStatus(this, 36)) {
                this.drainPercent = GameMain.skills[36].statusPower;
            }
        }

        this.comboChance = 0;
        this.statusImmune = false;

        // Stat codes 0 to 5 of sumStatTable, added on top of the level values.
        this.attack = (short)(this.attack + sumStatTable((byte)0));
        this.defense = (short)(this.defense + sumStatTable((byte)1));
        this.magicAttack = (short)(this.magicAttack + sumStatTable((byte)2));
        this.magicDefense = (short)(this.magicDefense + sumStatTable((byte)3));
        this.maxHealth = this.maxHealth + sumStatTable((byte)4);
        this.maxMana = (short)(this.maxMana + sumStatTable((byte)5));

        // Item effect codes used below: 6 is added to critChance, 5 is the agility flag, 2 and 4
        // are resists, 1 and 3 are bonuses, 8 takes the highest combo value, 9 and 10 are flags,
        // 11 is counter, 12 is drain and 14 is maxQi.
        this.critChance = (byte)(this.critChance + sumStat((byte)6));

        // Agility is multiplied by 3/2 if any equipped item has effect 5, capped at 100. For example
        // 40 becomes 60, and 80 becomes 100.
        this.agility = (byte)Math.min(100, (sumStat((byte)5) == 1) ? (this.agility * 3 / 2) : this.agility);

        this.physicalResist = (byte)(this.physicalResist + sumStat((byte)2));
        this.magicResist = (byte)(this.magicResist + sumStat((byte)4));
        this.attackBonus = (byte)(this.attackBonus + sumStat((byte)1));
        this.magicBonus = (byte)(this.magicBonus + sumStat((byte)3));

        this.comboChance = (byte)(this.comboChance + sumStat((byte)8));
        // Effect 9 is a flag: one item with it is enough, and more items do not change the result.
        this.statusImmune = (sumStat((byte)9) == 1);
        // Any item with effect 10 sets escapeChance to 100; otherwise it stays at 55.
        this.escapeChance = (sumStat((byte)10) == 1) ? (byte)100 : (byte)55;

        // Skill value plus item effect 11, capped at 100. drainPercent below has no cap.
        this.counterChance = (byte)Math.min(100, this.counterChance + sumStat((byte)11));
        this.drainPercent = (short)(this.drainPercent + sumStat((byte)12));
        this.maxQi += sumStat((byte)14);

        // Current values are clamped to the new maxima, so losing gear cannot leave health above
        // maxHealth. Values already below the maxima are left alone.
        this.health = Math.min(this.health, this.maxHealth);
        this.mana = (short)Math.min(this.mana, this.maxMana);
        this.qi = (short)Math.min(this.qi, this.maxQi);
        // nextLevelPoints depends only on level, so it follows any level change made before this
        // call.
        this.nextLevelPoints = GameMain.calcExp(this.level);

        // Recomputed on every call, for any unit.
        GameMain.loaded = GameMain.firstRoleReady();
    }

    /**
     * Reads one item effect from the column 2 item of each grid row. Codes 1, 2, 3, 4, 6, 11, 12
     * and 14 add up getItemEffectValue. Codes 5, 7, 9 and 10 give 1 if any item has the effect and
     * 0 otherwise. Code 8 gives the highest value, and any other code gives 0.
     */
    private short sumStat(byte effect) {
        short total = 0;

        for (int slot = 0; slot < this.grid.length; slot++) {
            byte item = this.grid[slot][2];

            // Each case passes its own effect code, so the switch only chooses between sum, flag
            // and maximum handling.
            switch (effect) {
                case 6:
                    total = (short)(total + GameMain.getItemEffectValue(item, 6));
                    break;
                case 1:
                    total = (short)(total + GameMain.getItemEffectValue(item, 1));
                    break;
                case 2:
                    total = (short)(total + GameMain.getItemEffectValue(item, 2));
                    break;
                case 3:
                    total = (short)(total + GameMain.getItemEffectValue(item, 3));
                    break;
                case 4:
                    total = (short)(total + GameMain.getItemEffectValue(item, 4));
                    break;
                case 14:
                    total = (short)(total + GameMain.getItemEffectValue(item, 14));
                    break;
                case 12:
                    total = (short)(total + GameMain.getItemEffectValue(item, 12));
                    break;
                case 11:
                    total = (short)(total + GameMain.getItemEffectValue(item, 11));
                    break;
                case 5:
                    if (GameMain.hasItemEffect(item, 5)) {
                        total = 1;
                    }
                    break;
                case 7:
                    if (GameMain.hasItemEffect(item, 7)) {
                        total = 1;
                    }
                    break;
                case 9:
                    if (GameMain.hasItemEffect(item, 9)) {
                        total = 1;
                    }
                    break;
                case 10:
                    if (GameMain.hasItemEffect(item, 10)) {
                        total = 1;
                    }
                    break;

                // Runs on the first slot and returns from inside the slot loop, after filling
                // rolls for every row at once.
                case 8:
                    // Highest value of effect 8 among the equipped items.
                    for (int i = 0; i < this.grid.length; i++) {
                        byte slotItem = this.grid[i][2];
                        this.rolls[i] = (byte)GameMain.getItemEffectValue(slotItem, 8);
                    }

                    // Each pass i moves the largest remaining value into rolls[i], giving
                    // descending order. Example: 3, 9, 5 becomes 5, 9, 3 at j = 2, then 9, 5, 3 at
                    // j = 1, so 9 is returned.
                    for (int i = 0; i < this.rolls.length; i++) {
                        for (int j = this.rolls.length - 1; j >= i; j--) {
                            if (this.rolls[i] < this.rolls[j]) {
                                byte swap = this.rolls[i];
                                this.rolls[i] = this.rolls[j];
                                this.rolls[j] = swap;
                            }
                        }
                    }

                    return (short)this.rolls[0];
            }

        }
        // For summing codes the running total is cast to short at each step.
        return total;
    }

    /**
     * Adds the equipment bonus for one stat over all slots: 0 attack, 1 defense, 2 magicAttack, 3
     * magicDefense, 4 maxHealth, 5 maxMana. Any other stat gives 0. Column 0 of a grid row indexes equips
     * and column 1 is the upgrade passed to calcDamage.
     */
    final short sumStatTable(byte stat) {
        short total = 0;

        // While SceneLoader.eventFlags[1] is 0, no equipment bonus counts for any stat.
        if (SceneLoader.eventFlags[1] == 0) {
            return 0;
        }
        for (int slot = 0; slot < this.grid.length; slot++) {
            byte equip = this.grid[slot][0];
            byte upgrade = this.grid[slot][1];
            switch (stat) {
                case 0:
                    // Each case adds calcDamage(base value, per-level value, slot upgrade) for the
                    // matching pair of equips fields. Only the equip and upgrade columns of the
                    // grid are read here.
                    total = (short)(total + GameMain.calcDamage(GameMain.equips[equip].attack, GameMain.equips[equip].attackLevel, upgrade));
                    break;

                case 1:
                    total = (short)(total + GameMain.calcDamage(GameMain.equips[equip].defense, GameMain.equips[equip].defenseLevel, upgrade));
                    break;
                case 2:
                    total = (short)(total + GameMain.calcDamage(GameMain.equips[equip].magicAttack, GameMain.equips[equip].magicAttackLevel, upgrade));
                    break;

                case 3:
                    total = (short)(total + GameMain.calcDamage(GameMain.equips[equip].magicDefense, GameMain.equips[equip].magicDefenseLevel, upgrade));
                    break;

                case 4:
                    total = (short)(total + GameMain.calcDamage(GameMain.equips[equip].maxHealth, GameMain.equips[equip].maxHealthLevel, upgrade));
                    break;

                case 5:
                    total = (short)(total + GameMain.calcDamage(GameMain.equips[equip].maxMana, GameMain.equips[equip].maxManaLevel, upgrade));
                    break;
            }
        }
        return total;
    }

    /**
     * Queues the unit for drawing: status effects while it is alive, then the sprite image at
     * drawX and drawY with depth y + 30, then a shadow at x and y. Nothing is drawn while the
     * image is missing, or once a mirrored unit's state 4 sequence has reached its last step.
     */
    public final void draw() {
        // frameSequence is read only when the unit is mirrored and in state 4, so animate must
        // have set it by then.
        if (this.imageId == -1 || (
                this.mirrored && this.animState == 4 && this.frame >= this.frameSequence.length - 1)) {
            return;
        }
        if (this.health > 0) {
            // Each active status in rows 2 to 5 adds its effect on frame ticks divisible by 15, 4,
            // 6 and 4; for example, status 2 fires once every 15 ticks. Only statuses 2 and 3 pass
            // the mirrored flag on.
            if (this.statusTimers[2][0] != 0 && GameCanvas.frameTick % 15 == 0) {
                EffectQueue.addEffect(this.x, this.y, 34, this.mirrored ? 1 : 0, this.y + 31);
            }
            if (this.statusTimers[3][0] != 0 && GameCanvas.frameTick % 4 == 0) {
                EffectQueue.addEffect(this.x, this.y, 35, this.mirrored ? 1 : 0, this.y + 31);
            }
            if (this.statusTimers[4][0] != 0 && GameCanvas.frameTick % 6 == 0) {
                EffectQueue.addEffect(this.x, this.y, 36, 0, this.y + 31);
            }
            if (this.statusTimers[5][0] != 0 && GameCanvas.frameTick % 4 == 0) {
                EffectQueue.addEffect(this.x, this.y, 31, 0, this.y + 29);
            }
        }

        // Mirrored units choose by which tables exist for their sprite. Without frameClips the
        // whole image is drawn, frameClips without frameLayouts draws the clip for frameIndex, and
        // with both tables queueFrameBytes is used.
        if (this.mirrored) {
            if (LookupTables.frameClips[this.spriteIndex] == null) {
                SceneRenderer.queueImage(this.imageId, this.drawX, this.drawY, 36, (byte)((this.mirrored && !this.stationary) ? 1 : 0), this.y + 30);
            } else if (LookupTables.frameLayouts[this.spriteIndex] == null) {
                SceneRenderer.queueImageFromBytes(this.imageId, this.drawX, this.drawY, LookupTables.frameClips[this.spriteIndex][this.frameIndex], 36, (byte)((this.mirrored && !this.stationary) ? 1 : 0), this.y + 30);
            } else {
                SceneRenderer.queueFrameBytes(this.imageId, LookupTables.frameLayouts[this.spriteIndex], LookupTables.frameClips[this.spriteIndex], this.drawX, this.drawY, this.frameIndex, (this.mirrored && !this.stationary), this.y + 30);
            }
            // Per-sprite x offset and size argument for drawShadow. Each case returns, so the
            // default call below runs only for indices not listed.
            switch (this.spriteIndex) {
                case 16:
                case 6:
                    GameMain.drawShadow(this.x + 2, this.y, 24, 6, 0, 30);
                    return;
                case 10:
                case 7:
                case 22:
                    GameMain.drawShadow(this.x - 5, this.y, 24, 6, 0, 30);
                    return;
                case 9:
                    GameMain.drawShadow(this.x + 7, this.y, 24, 6, 0, 30);
                    return;
                case 18:
                case 15:
                case 24:
                case 12:
                case 11:
                    GameMain.drawShadow(this.x, this.y, 40, 6, 0, 30);
                    return;
                case 23:
                    GameMain.drawShadow(this.x, this.y, 30, 6, 0, 30);
                    return;
                case 19:
                    GameMain.drawShadow(this.x - 2, this.y, 24, 6, 0, 30);
                    return;
                case 3:
                    GameMain.drawShadow(this.x + 5, this.y, 24, 6, 0, 30);
                    return;
                case 5:
                    GameMain.drawShadow(this.x - 10, this.y, 35, 6, 0, 30);
                    return;
                case 8:
                    GameMain.drawShadow(this.x - 5, this.y, 35, 6, 0, 30);
                    return;
            }
            GameMain.drawShadow(this.x, this.y, 24, 6, 0, 30);

            return;
        }
        // Non-mirrored units always use both frame tables, so their sprite index needs entries in
        // frameLayouts and frameClips. The flip argument is false here because mirrored is false.
        SceneRenderer.queueFrameBytes(this.imageId, LookupTables.frameLayouts[this.spriteIndex], LookupTables.frameClips[this.spriteIndex], this.drawX, this.drawY, this.frameIndex, (this.mirrored && !this.stationary), this.y + 30);
        GameMain.drawShadow(this.x, this.y, 24, 6, 0, 30);
    }

    /**
     * Applies the current step: sets frameIndex from frameSequence[frame], moves x and y by that
     * step's offsets, then derives the draw anchor. It does not advance frame; each animate branch
     * does that afterwards.
     */
    private void applyMotion() {
        this.frameIndex = this.frameSequence[this.frame];
        // A mirrored unit moves the other way, so a step of 5 moves it 5 pixels left.
        this.x += (this.motionOffsets == null) ? 0 : (this.motionOffsets[0][this.frame] * (this.mirrored ? -1 : 1));
        this.y += (this.motionOffsets == null) ? (short)0 : this.motionOffsets[1][this.frame];

        if (this.spriteIndex < 3) {
            // For sprite indices 0 to 2, the anchor comes per frame from adjustTables: column 0
            // (unmirrored) or 1 (mirrored) for x, and column 3 for y.
            this.drawX = this.x - LookupTables.adjustTables[this.spriteIndex][this.frameIndex][this.mirrored ? 1 : 0];
            this.drawY = this.y + LookupTables.adjustTables[this.spriteIndex][this.frameIndex][3];
        } else {
            // Other sprites are centred on x, so a 48-pixel-wide image at x 100 gets drawX 76.
            // Sprites 24 and 11 use fixed half-widths of 28 and 25.
            if (this.spriteIndex == 24) {
                this.drawX = this.x - 28;
            } else if (this.spriteIndex == 11) {
                this.drawX = this.x - 25;
            } else {
                this.drawX = this.x - SceneRenderer.getImage(this.imageId).getWidth() / 2;
            }
            this.drawY = this.y;
        }
    }

    /**
     * Runs one tick of the current animation state: it rebuilds frameSequence and motionOffsets,
     * calls applyMotion, fires any frame-triggered effects, then advances frame. Sequences either
     * loop, hold a late step, or end by returning to state 0 at startX and startY. Held endings
     * that call GameMain.bumpCounter call it again on each later tick while the state is
     * unchanged.
     */
    public final void animate() {
        // Checked before the state switch, so state 4 starts on the same tick. setState restarts
        // it at frame 0, and the animState test keeps it from restarting on every later tick.
        if (this.health <= 0 && this.animState != 4) {
            setState((byte)4);
            this.health = 0;
        }

        this.stationary = false;
        // All mirrored sprites share one set of states, and all of them except 0 and 8 show image
        // frame 0 throughout.
        if (this.mirrored) {
            switch (this.spriteIndex) {
                case 4:
                case 7:
                case 8:
                case 10:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                    this.stationary = true;
                    break;
                default:
                    this.stationary = false;
                    break;
            }
            switch (this.animState) {
                case 0:
                    // Idle: image 0 for five ticks, then image 1 for five, then repeat.
                    this.frameSequence = new byte[] { 0, 0, 0, 0, 0, 1, 1, 1, 1, 1 };
                    this.motionOffsets = null;
                    applyMotion();
                    if (++this.frame >= this.frameSequence.length) this.frame = 0;
                    return;
                case 1:
                    this.frameSequence = new byte[8];
                    this.motionOffsets = null;
                    applyMotion();
                    if (++this.frame >= this.frameSequence.length) this.frame = 0;
                    return;
                case 2:
                    this.frameSequence = new byte[6];
                    // The x steps sum to 5 - 2 + 4 + 0 - 5 - 2 = 0, and the end snaps back to the
                    // start anyway before returning to idle.
                    this.motionOffsets = new short[][] { { 5, -2, 4, 0, -5, -2 }, { 0, 0, 0, 0, 0, 0 } };
                    applyMotion();
                    if (++this.frame >= this.frameSequence.length) {
                        setState((byte)0);
                        this.x = this.startX;
                        this.y = this.startY;
                    }
                    return;
                case 3:
                    this.frameSequence = new byte[4];
                    // Loops a small shake whose steps cancel out over four ticks.
                    this.motionOffsets = new short[][] { { 2, 0, -2, 0 }, { 0, 0, 0, 0 } };
                    applyMotion();
                    if (++this.frame >= this.frameSequence.length) this.frame = 0;
                    return;
                case 4:
                    this.frameSequence = new byte[18];
                    // In this state targetX and targetY are added as per-frame steps on frames 5
                    // to 16, not used as positions; the held frame 17 adds 0. applyMotion negates
                    // the x step because the unit is mirrored.
                    this.motionOffsets = new short[][] { { 10, 3, 2, 1, 0, this.targetX, this.targetX, this.targetX, this.targetX, this.targetX, this.targetX, this.targetX, this.targetX, this.targetX, this.targetX, this.targetX, this.targetX, 0 },
                            { 0, 0, 0, 0, 0, this.targetY, this.targetY, this.targetY, this.targetY, this.targetY, this.targetY, this.targetY, this.targetY, this.targetY, this.targetY, this.targetY, this.targetY, 0 } };
                    applyMotion();
                    // Holds the last step, whose offsets are 0, so the unit stops there and draw
                    // hides it from then on. Frames 0 to 4 move it 16 pixels left (10 + 3 + 2 + 1,
                    // negated) before the target steps begin.
                    if (++this.frame >= this.frameSequence.length) this.frame = this.frameSequence.length - 1;
                    return;
                case 5:
                    this.frameSequence = new byte[12];
                    // The steps total -25, which a mirrored unit turns into 25 pixels right. It
                    // then holds frame 11 and calls bumpCounter on each tick until the state
                    // changes.
                    this.motionOffsets = new short[][] { { -15, -4, -3, -2, -1, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };
                    applyMotion();
                    if (++this.frame >= this.frameSequence.length) {
                        this.frame = this.frameSequence.length - 1;
                        GameMain.bumpCounter();
                    }
                    return;
                case 6:
                    this.frameSequence = new byte[4];
                    // The steps total 25, which is 25 pixels left when mirrored. bumpCounter runs
                    // once, as the state returns to idle at the start position.
                    this.motionOffsets = new short[][] { { 20, 3, 2, 0 }, { 0, 0, 0, 0 } };
                    applyMotion();
                    if (++this.frame >= this.frameSequence.length) {
                        setState((byte)0);
                        this.x = this.startX;
                        this.y = this.startY;
                        GameMain.bumpCounter();
                    }
                    return;
                case 7:
                    this.frameSequence = new byte[19];
                    // Moves out by 18 + 2 + 1 on frames 4 to 6 and back by the same amount on
                    // frames 15 to 17.
                    this.motionOffsets = new short[][] { { 0, 0, 0, 0, 18, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, -18, -2, -1, 0 },
                            { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };
                    if (BattleController.currentSkill.playback != 6) {
                        // Image 280 is drawn over the start position, not the moving one. From
                        // frame 11 on it rises one pixel per frame; at frame 13 it is drawn at
                        // startY - 48. It is not drawn while currentSkill.playback is 6. It uses the
                        // frame value before this call's increment.
                        SceneRenderer.queueImage(280, this.startX, this.startY - 45 + ((this.frame > 10) ? (10 - this.frame) : 0), 36, (byte)0, 9999);
                    }
                    applyMotion();
                    if (++this.frame >= this.frameSequence.length) {
                        setState((byte)0);
                        this.x = this.startX;
                        this.y = this.startY;
                    }
                    return;
                case 8: {
                    this.frameSequence = new byte[] { 0, 0, 0, 0, 0, 2, 3, 4, 5, 6, 0, 0 };
                    Math.abs(this.targetX - this.startX);
                    // The three y steps always add up to dy: with sign s, (|dy| - 8)s + 5s + 3s =
                    // |dy|s. Example: dy 20 gives 12, 5, 3, and dy -4 gives 4, -5, -3. So the unit
                    // ends level with targetY.
                    short dy = (short)(this.targetY - this.startY);
                    // The x steps total -55, which is 55 pixels right for a mirrored unit,
                    // whatever targetX is.
                    this.motionOffsets = new short[][] { { -45, -4, -3, -2, -1, 0, 0, 0, 0, 0, 0, 0, 0 },
                            { (short)((dy == 0) ? 0 : ((Math.abs(dy) - 8) * ((dy > 0) ? 1 : -1))),
                              (short)((dy == 0) ? 0 : (5 * ((dy > 0) ? 1 : -1))),
                              (short)((dy == 0) ? 0 : (3 * ((dy > 0) ? 1 : -1))), 0, 0, 0, 0, 0, 0, 0, 0, 0 } };
                    applyMotion();
                    if (++this.frame >= this.frameSequence.length) {
                        this.frame = this.frameSequence.length - 1;
                        GameMain.bumpCounter();
                    }
                    return;
                }
                case 12:
                    this.frameSequence = new byte[13];
                    this.motionOffsets = new short[][] { { -15, -4, -3, -2, -1, 0, 0, 0, 0, 0, 0, 0, 0 },
                            { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };
                    applyMotion();
                    // Effect 1 is added once, on frame 5, 25 pixels above the unit.
                    if (this.frame == 5) {
                        EffectQueue.addEffect(this.x, this.y - 25, 1, 0, this.y + 30);
                    }
                    if (++this.frame >= this.frameSequence.length) {
                        this.frame = this.frameSequence.length - 1;
                        GameMain.bumpCounter();
                    }
                    return;
            }
            // Any other state leaves the unit unchanged for this tick, without moving frame.
            return;
        }
        // Only sprite indices 0, 1 and 2 have unmirrored sequences. Any other index returns
        // without touching frame or position.
        switch (this.spriteIndex) {
            case 0:
                switch (this.animState) {
                    case 0:
                        this.frameSequence = new byte[] { 0, 0, 0, 0, 0, 1, 1, 1, 1, 1 };
                        this.motionOffsets = null;
                        applyMotion();
                        if (++this.frame >= this.frameSequence.length) { this.frame = 0;
                            return; }
                        return;

                    case 3:
                        // Sprite 0's shake loop shows images 13 and 14.
                        this.frameSequence = new byte[] { 13, 13, 14, 14 };
                        this.motionOffsets = new short[][] { { 2, 0, -2, 0 }, { 0, 0, 0, 0 } };
                        applyMotion();
                        if (++this.frame >= this.frameSequence.length) this.frame = 0;
                        return;
                    // States 1 and 12 share image 10 and the effect on frame 0. State 1 then loops
                    // back to frame 1, so the effect fires only on the first pass; state 12 holds
                    // its last step and calls bumpCounter on each tick.
                    case 1:
                    case 12:
                        this.frameSequence = new byte[] { 10, 10, 10, 10, 10, 10, 10, 10 };
                        this.motionOffsets = null;
                        applyMotion();

                        if (this.frame == 0) {
                            EffectQueue.addEffect(this.x, this.y - 25, 1, 0, this.y + 30);
                        }

                        if (++this.frame >= this.frameSequence.length) {
                            if (this.animState == 12) {
                                this.frame = this.frameSequence.length - 1;

                                GameMain.bumpCounter();

                                return;
                            }
                            this.frame = 1;
                        }
                        return;

                    case 2:
                        this.frameSequence = new byte[] { 13, 13, 14, 14, 0, 0, 0 };
                        // The x steps cancel out (5 - 2 + 4 - 5 - 2 = 0). At the end the unit
                        // enters state 4 if health is 0 or below and idle otherwise, and it is put
                        // back at its start.
                        this.motionOffsets = new short[][] { { 0, 5, -2, 4, 0, -5, -2 }, { 0, 0, 0, 0, 0, 0, 0 } };

                        applyMotion();

                        if (++this.frame >= this.frameSequence.length) {
                            if (this.health <= 0) {
                                setState((byte)4);
                            } else {
                                setState((byte)0);
                            }

                            this.x = this.startX;
                            this.y = this.startY; return;
                        }
                        return;

                    case 4:
                        // A single step; frame stays 0 because this branch never advances it.
                        this.frameSequence = new byte[] { 15 };
                        this.motionOffsets = null;
                        applyMotion();
                        return;

                    // The first three x steps always move the unit left by dist = |targetX -
                    // startX|: with start 100 and target 40 they are -52, -5, -3 and end at 40.
                    // Frames 8 to 11 then add -10, 1, 1, 1, ending 7 pixels further left. y
                    // reaches targetY exactly through the three-step pattern.
                    case 5: {
                        this.frameSequence = new byte[] { 0, 0, 0, 2, 2, 2, 2, 2, 3, 4, 5, 5, 5, 5 };
                        short dist = (short)Math.abs((this.targetX - this.startX));
                        short dy = (short)(this.targetY - this.startY);
                        this.motionOffsets = new short[][] { { (short)-(dist - 8), -5, -3, 0, 0, 0, 0, 0, -10, 1, 1, 1, 0, 0, 0 }, { (short)((dy == 0) ? 0 : ((Math.abs(dy) - 8) * ((dy > 0) ? 1 : -1))), (short)((dy == 0) ? 0 : (5 * ((dy > 0) ? 1 : -1))), (short)((dy == 0) ? 0 : (3 * ((dy > 0) ? 1 : -1))), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };

                        applyMotion();

                        if (++this.frame >= this.frameSequence.length) {
                            this.frame = this.frameSequence.length - 1;

                            GameMain.bumpCounter();

                            // Records the final position as the target, so a following state 6
                            // measures its way back from here to startX and startY.
                            setTarget(this.x, this.y);
                        }
                        return;
                    }

                    case 6: {
                        this.frameSequence = new byte[] { 0, 0, 0, 0, 1 };
                        short dist = (short)Math.abs((this.startX - this.targetX));
                        short dy = (short)(this.startY - this.targetY);
                        // Return path: the x steps 3 + 5 + (dist - 16) + 5 + 3 add up to dist, and
                        // the y steps add up to startY - targetY by the same sign rule. Example:
                        // after a dash from 100 that ended at x 33, dist is 67 and the steps are
                        // 3, 5, 51, 5, 3. The end snaps to the start regardless.
                        this.motionOffsets = new short[][] { { 3, 5, (short)(dist - 16), 5, 3 }, { (short)((dy == 0) ? 0 : (3 * ((dy > 0) ? 1 : -1))), (short)((dy == 0) ? 0 : (5 * ((dy > 0) ? 1 : -1))), (short)((dy == 0) ? 0 : ((Math.abs(dy) - 16) * ((dy > 0) ? 1 : -1))), (short)((dy == 0) ? 0 : (5 * ((dy > 0) ? 1 : -1))), (short)((dy == 0) ? 0 : (3 * ((dy > 0) ? 1 : -1))) } };

                        applyMotion();
                        if (++this.frame >= this.frameSequence.length) {
                            this.x = this.startX;
                            this.y = this.startY;
                            setState((byte)0);

                            GameMain.bumpCounter();
                        }
                        return;
                    }

                    case 7:
                        this.frameSequence = new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
                        // x goes out by 23 + 2 + 1 on frames 4 to 6 and back by the same amount on
                        // frames 10 to 12.
                        this.motionOffsets = new short[][] { { 0, 0, 0, 0, 23, 2, 1, 0, 0, 0, -23, -2, -1, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };

                        if (BattleController.currentSkill.playback != 6)
                        {
                            SceneRenderer.queueImage(280, this.startX, this.startY - 45 + ((this.frame > 10) ? (10 - this.frame) : 0), 36, (byte)0, 9999);
                        }
                        applyMotion();

                        if (++this.frame >= this.frameSequence.length) {
                            setState((byte)0);
                            this.x = this.startX;
                            this.y = this.startY;
                        }
                        return;

                    // The same dash as state 5 over the first three steps, followed by 25 more
                    // steps of image 10 with frame-triggered effects.
                    case 8: {
                        this.frameSequence = new byte[] { 1, 1, 1, 1, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10,
                                10, 10, 10, 10, 10, 10, 10, 10 };
                        short dist = (short)Math.abs((this.targetX - this.startX));
                        short dy = (short)(this.targetY - this.startY);
                        this.motionOffsets = new short[][] { { (short)-(dist - 8), -5, -3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                0, 0, 0, 0, 0, 0, 0, 0, 0 },
                                { (short)((dy == 0) ? 0 : ((Math.abs(dy) - 8) * ((dy > 0) ? 1 : -1))),
                                  (short)((dy == 0) ? 0 : (5 * ((dy > 0) ? 1 : -1))),
                                  (short)((dy == 0) ? 0 : (3 * ((dy > 0) ? 1 : -1))), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                  0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };

                        applyMotion();

                        // The screen fill and a shake of 4 start only on frame 23.
                        if (this.frame == 23) {
                            GameMain.fillScreen(16711680, 20);
                            GameMain.shakeTimer = 4;
                        }
                        // Each queueEffect fires only when frame equals its first argument (4, 21,
                        // 22, 23, 24 or 25 here). The effect lands at the camera position plus the
                        // offsets passed, which here are built from the unit's x and y.
                        queueEffect(4, this.x - 24, this.y, 5, 0, this.y + 30 - 1);
                        queueEffect(4, this.x - 13, this.y - 28, 7, 0, this.y + 30 + 1);
                        queueEffect(21, this.x - 24, this.y - 44, 4, 0, this.y + 30 + 1);
                        queueEffect(22, this.x - 40, this.y - 30, 4, 0, this.y + 30 + 1);
                        queueEffect(23, this.x - 32, this.y - 14, 4, 0, this.y + 30 + 1);
                        queueEffect(24, this.x - 16, this.y - 14, 4, 0, this.y + 30 + 1);
                        queueEffect(25, this.x - 8, this.y - 30, 4, 0, this.y + 30 + 1);

                        if (++this.frame >= this.frameSequence.length) {
                            this.frame = this.frameSequence.length - 1;

                            GameMain.bumpCounter();

                            setTarget(this.x, this.y);
                        }
                        return;
                    }

                    case 9: {
                        // 56 steps: image 6 on frames 4 to 11 and again on 32 to 39, each run
                        // followed by images 7 and 8, six of image 9 and image 1 until the next
                        // run.
                        this.frameSequence = new byte[] { 1, 1, 1, 1, 6, 6, 6, 6, 6, 6, 6, 6, 7, 8, 9, 9, 9, 9, 9, 9, 1, 1, 1, 1, 1,
                                1, 1, 1, 1, 1, 1, 1, 6, 6, 6, 6, 6, 6, 6, 6, 7, 8, 9, 9, 9, 9, 9, 9, 1, 1, 1, 1, 1,
                                1, 1, 1 };

                        Math.abs(this.targetX - this.startX);
                        short dy = (short)(this.targetY - this.startY);
                        // The x steps of each run total -12 - 6 - 3 - 2 - 3 - 4 - 3 - 6 = -39, so
                        // the whole sequence moves the unit 78 pixels left. targetX is not used.
                        this.motionOffsets = new short[][] { { 0, 0, 0, 0, -12, -6, -3, -2, 0, -3, -4, -3, -6, 0, 0, 0, 0, 0, 0, 0, 0,
                                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -12, -6, -3, -2, 0, -3, -4, -3, -6, 0, 0, 0, 0, 0,
                                0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                                { (short)((dy == 0) ? 0 : ((Math.abs(dy) - 8) * ((dy > 0) ? 1 : -1))),
                                  (short)((dy == 0) ? 0 : (5 * ((dy > 0) ? 1 : -1))),
                                  (short)((dy == 0) ? 0 : (3 * ((dy > 0) ? 1 : -1))), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                  0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                  0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };

                        // Vertical lift of the sprite per frame.
                        byte[] jumpOffsets = { 0, 0, 0, 0, -38, -48, -51, -53, -53, -51, -48, -38, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -38, -48, -51, -53, -53, -51, -48, -38, 0, 0, 0, 0,
                                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

                        applyMotion();

                        // The lift goes only into drawY, after applyMotion, so y and the shadow
                        // stay on the ground. The peak is 53 pixels up on frames 7, 8, 35 and 36.
                        this.drawY += jumpOffsets[this.frame];

                        // frame is never negative, so the fill runs on every tick of this state.
                        if (this.frame >= 0) GameMain.fillScreen(0, 20);

                        // Shakes of 8 start on frames 14 and 38.
                        if (this.frame == 14) GameMain.shakeTimer = 8;
                        if (this.frame == 38) GameMain.shakeTimer = 8;

                        // The second block below repeats this block's effects 26 frames later:
                        // triggers 4, 13, 16, 18, 20 and 22 become 30, 39, 42, 44, 46 and 48.
                        // Fixed arguments such as 64, 170 are offsets from the camera, not from
                        // the unit.
                        queueEffect(4, this.x, this.y - 38, 3, 0, this.y + 20);
                        queueEffect(13, this.x, this.y, 15, 0, 21);

                        queueEffect(16, 64, 170, 12, 0, 350);
                        queueEffect(18, 40, 170, 12, 0, 350);
                        queueEffect(20, 16, 170, 12, 0, 350);
                        queueEffect(18, 89, 140, 12, 0, 350);
                        queueEffect(20, 65, 140, 12, 0, 350);
                        queueEffect(22, 41, 140, 12, 0, 350);
                        queueEffect(18, 89, 210, 12, 0, 350);
                        queueEffect(20, 65, 210, 12, 0, 350);
                        queueEffect(22, 41, 210, 12, 0, 350);

                        queueEffect(18, 40, 170, 15, 0, 350);
                        queueEffect(20, 16, 170, 15, 0, 350);
                        queueEffect(18, 89, 140, 15, 0, 350);
                        queueEffect(20, 65, 140, 15, 0, 350);
                        queueEffect(22, 41, 140, 15, 0, 350);
                        queueEffect(18, 89, 210, 15, 0, 350);
                        queueEffect(20, 65, 210, 15, 0, 350);
                        queueEffect(22, 41, 210, 15, 0, 350);

                        queueEffect(30, this.x, this.y - 38, 3, 0, this.y + 20);
                        queueEffect(39, this.x, this.y, 15, 0, 21);

                        queueEffect(42, 64, 170, 12, 0, 350);
                        queueEffect(44, 40, 170, 12, 0, 350);
                        queueEffect(46, 16, 170, 12, 0, 350);
                        queueEffect(44, 89, 140, 12, 0, 350);
                        queueEffect(46, 65, 140, 12, 0, 350);
                        queueEffect(48, 41, 140, 12, 0, 350);
                        queueEffect(44, 89, 210, 12, 0, 350);
                        queueEffect(46, 65, 210, 12, 0, 350);
                        queueEffect(48, 41, 210, 12, 0, 350);

                        queueEffect(44, 40, 170, 15, 0, 350);
                        queueEffect(46, 16, 170, 15, 0, 350);
                        queueEffect(44, 89, 140, 15, 0, 350);
                        queueEffect(46, 65, 140, 15, 0, 350);
                        queueEffect(48, 41, 140, 15, 0, 350);
                        queueEffect(44, 89, 210, 15, 0, 350);
                        queueEffect(46, 65, 210, 15, 0, 350);
                        queueEffect(48, 41, 210, 15, 0, 350);

                        // Holds frame 55 and calls bumpCounter on each tick, with the target set
                        // to the current position.
                        if (++this.frame >= this.frameSequence.length) {
                            this.frame = this.frameSequence.length - 1;

                            GameMain.bumpCounter();

                            setTarget(this.x, this.y); return;
                        }
                        return;
                    }
                }
                return;
            case 1:
                switch (this.animState) {
                    case 0:
                        this.frameSequence = new byte[] { 0, 0, 0, 0, 0, 1, 1, 1, 1, 1 };
                        this.motionOffsets = null;
                        applyMotion();
                        if (++this.frame >= this.frameSequence.length) { this.frame = 0;
                            return; }
                        return;

                    case 3:
                        this.frameSequence = new byte[] { 14, 15, 14, 15 };
                        this.motionOffsets = new short[][] { { 2, 0, -2, 0 }, { 0, 0, 0, 0 } };
                        applyMotion();
                        if (++this.frame >= this.frameSequence.length) this.frame = 0;
                        return;

                    case 1:
                        // Unlike sprite 0, state 1 here holds on image 12 at its last step and
                        // never calls bumpCounter.
                        this.frameSequence = new byte[] { 11, 11, 12, 12, 12, 12, 12, 12 };
                        this.motionOffsets = null;
                        applyMotion();
                        if (++this.frame >= this.frameSequence.length) this.frame = this.frameSequence.length - 1;
                        return;
                    case 2:
                        this.frameSequence = new byte[] { 13, 13, 14, 15, 13, 0, 0 };
                        this.motionOffsets = new short[][] { { 0, 5, -2, 4, 0, -5, -2 }, { 0, 0, 0, 0, 0, 0, 0 } };
                        applyMotion();
                        if (++this.frame >= this.frameSequence.length) {
                            if (this.health <= 0) {
                                setState((byte)4);
                            } else {
                                setState((byte)0);
                            }
                            this.x = this.startX;
                            this.y = this.startY; return;
                        }
                        return;

                    case 5: {
                        // The first three x steps move left by dist as in sprite 0. Frames 9 to 12
                        // then add -20, -3, -2, -1, ending 26 pixels past the target column.
                        this.frameSequence = new byte[] { 1, 1, 1, 1, 2, 2, 2, 6, 6, 7, 7, 8, 9, 9, 9, 9 };
                        short dist = (short)Math.abs((this.targetX - this.startX));
                        short dy = (short)(this.targetY - this.startY);
                        this.motionOffsets = new short[][] { { (short)-(dist - 8), -5, -3, 0, 0, 0, 0, 0, 0, -20, -3, -2, -1, 0, 0, 0 }, { (short)((dy == 0) ? 0 : ((Math.abs(dy) - 8) * ((dy > 0) ? 1 : -1))), (short)((dy == 0) ? 0 : (5 * ((dy > 0) ? 1 : -1))), (short)((dy == 0) ? 0 : (3 * ((dy > 0) ? 1 : -1))), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };

                        applyMotion();
                        if (++this.frame >= this.frameSequence.length) {
                            this.frame = this.frameSequence.length - 1;

                            GameMain.bumpCounter();

                            setTarget(this.x, this.y);
                        }
                        return;
                    }

                    case 6: {
                        this.frameSequence = new byte[] { 2, 2, 2, 2, 0 };
                        short dist = (short)Math.abs((this.startX - this.targetX));
                        short dy = (short)(this.startY - this.targetY);
                        this.motionOffsets = new short[][] { { 3, 5, (short)(dist - 16), 5, 3 }, { (short)((dy == 0) ? 0 : (3 * ((dy > 0) ? 1 : -1))), (short)((dy == 0) ? 0 : (5 * ((dy > 0) ? 1 : -1))), (short)((dy == 0) ? 0 : ((Math.abs(dy) - 16) * ((dy > 0) ? 1 : -1))), (short)((dy == 0) ? 0 : (5 * ((dy > 0) ? 1 : -1))), (short)((dy == 0) ? 0 : (3 * ((dy > 0) ? 1 : -1))) } };

                        applyMotion();
                        if (++this.frame >= this.frameSequence.length) {
                            this.x = this.startX;
                            this.y = this.startY;
                            setState((byte)0);

                            GameMain.bumpCounter();
                        }
                        return;
                    }

                    case 7:
                        this.frameSequence = new byte[] { 0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 0, 0, 0 };
                        this.motionOffsets = new short[][] { { 0, 0, 0, 0, 23, 2, 1, 0, 0, 0, -23, -2, -1, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };

                        if (BattleController.currentSkill.playback != 6)
                        {
                            SceneRenderer.queueImage(280, this.startX, this.startY - 45 + ((this.frame > 10) ? (10 - this.frame) : 0), 36, (byte)0, 9999);
                        }
                        applyMotion();

                        if (++this.frame >= this.frameSequence.length) {
                            setState((byte)0);
                            this.x = this.startX;
                            this.y = this.startY;
                        }
                        return;

                    case 8: {
                        // 48 steps with no movement after the dash's first three steps.
                        this.frameSequence = new byte[] { 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 6, 6, 6, 6, 9,
                                9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9 };

                        short dist = (short)Math.abs((this.targetX - this.startX));
                        short dy = (short)(this.targetY - this.startY);
                        this.motionOffsets = new short[][] { { (short)-(dist - 8), -5, -3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                0 },
                                { (short)((dy == 0) ? 0 : ((Math.abs(dy) - 8) * ((dy > 0) ? 1 : -1))),
                                  (short)((dy == 0) ? 0 : (5 * ((dy > 0) ? 1 : -1))),
                                  (short)((dy == 0) ? 0 : (3 * ((dy > 0) ? 1 : -1))), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                  0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                  0, 0, 0, 0, 0 } };

                        applyMotion();

                        // From frame 4 on, every tick fills the screen and updates the moving
                        // sprites added below.
                        if (this.frame >= 4)
                        {
                            GameMain.fillScreen(0, 20);

                            GameMain.updateMovingSprites();
                        }

                        // Moving sprites are added on frames 25, 26, 29 (two), 30, 31 and 38
                        // (three), each only on that one frame.
                        if (this.frame == 25) {
                            GameMain.addMovingSprite(150, 220, 20, 190, 0);
                        }
                        if (this.frame == 26) {
                            GameMain.addMovingSprite(21, 135, 140, 135, 1);
                        }
                        if (this.frame == 29) {
                            GameMain.addMovingSprite(30, 190, 120, 130, 1);
                        }
                        if (this.frame == 29) {
                            GameMain.addMovingSprite(145, 130, 0, 180, 0);
                        }
                        if (this.frame == 30) {
                            GameMain.addMovingSprite(120, 170, 16, 200, 0);
                        }
                        if (this.frame == 31) {
                            GameMain.addMovingSprite(16, 150, 145, 210, 1);
                        }
                        if (this.frame == 38) {
                            GameMain.addMovingSprite(144, 130, 10, 170, 0);
                        }
                        if (this.frame == 38) {
                            GameMain.addMovingSprite(110, 170, 10, 170, 0);
                        }
                        if (this.frame == 38) {
                            GameMain.addMovingSprite(144, 210, 10, 170, 0);
                        }

                        // Effects fire on frames 4, 12 and 20. The two frame-20 effects sit at
                        // camera x + 0 and camera x + 120.
                        queueEffect(4, this.x, this.y - 25, 1, 0, this.y + 30);
                        queueEffect(12, this.x, this.y - 100, 9, 0, this.y + 31);
                        queueEffect(20, 0, this.y - 21, 8, 0, 21);
                        queueEffect(20, 120, this.y - 21, 8, 0, 21);

                        if (++this.frame >= this.frameSequence.length) {

                            this.frame = this.frameSequence.length - 1;

                            GameMain.bumpCounter();

                            setTarget(this.x, this.y);
                        }
                        return;
                    }

                    case 9: {
                        this.frameSequence = new byte[] { 1, 1, 1, 1, 2, 2, 2, 2, 6, 7, 8, 9, 6, 7, 8, 9, 2, 6, 7, 7, 8, 9, 9, 9, 9,
                                9, 2, 2, 2, 2, 2, 2, 2, 2, 3, 4, 4, 5, 5, 5, 5, 5, 5, 5 };

                        Math.abs(this.targetX - this.startX);
                        short dy = (short)(this.targetY - this.startY);
                        // These x steps do not use targetX. Over the 44 steps they total -28 - 17
                        // - 19 - 24 + 43 - 86 = -131, a net 131 pixels left. y still follows the
                        // dy pattern in the first three steps.
                        this.motionOffsets = new short[][] { { -20, -5, -3, 0, 0, 0, 0, 0, 0, -14, -2, -1, 0, -16, -2, -1, 0, 0, -18,
                                -3, -2, -1, 0, 0, 0, 0, 37, 3, 2, 1, 0, 0, 0, 0, 0, -80, -3, -2, -1, 0, 0, 0, 0, 0 },
                                { (short)((dy == 0) ? 0 : ((Math.abs(dy) - 8) * ((dy > 0) ? 1 : -1))),
                                  (short)((dy == 0) ? 0 : (5 * ((dy > 0) ? 1 : -1))),
                                  (short)((dy == 0) ? 0 : (3 * ((dy > 0) ? 1 : -1))), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                  0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };

                        applyMotion();

                        // The screen fill runs only on frames 30 to 34.
                        if (this.frame >= 30 && this.frame <= 34) {
                            GameMain.fillScreen(0, 20);
                        }

                        // Both camera-relative effects fire on frame 30; the one at the unit fires
                        // on frame 35.
                        queueEffect(30, 0, this.y - 25, 8, 0, 21);
                        queueEffect(30, 120, this.y - 25, 8, 0, 21);
                        queueEffect(35, this.x, this.y, 2, 0, this.y + 20);

                        if (++this.frame >= this.frameSequence.length) {
                            this.frame = this.frameSequence.length - 1;

                            GameMain.bumpCounter();

                            setTarget(this.x, this.y);
                        }
                        return;
                    }

                    case 4:
                        this.frameSequence = new byte[] { 16 };
                        this.motionOffsets = null;
                        applyMotion();
                        return;

                    // Holds its last step and calls bumpCounter on every tick, after effect 1 on
                    // frame 0.
                    case 12:
                        this.frameSequence = new byte[] { 10, 10, 10, 10, 10, 10, 10, 10 };
                        this.motionOffsets = null;
                        applyMotion();
                        if (this.frame == 0) {
                            EffectQueue.addEffect(this.x, this.y - 25, 1, 0, this.y + 30);
                        }
                        if (++this.frame >= this.frameSequence.length) {
                            GameMain.bumpCounter();
                            this.frame = this.frameSequence.length - 1;
                        }
                        return;
                }
                return;
            case 2:
                switch (this.animState) {
                    case 0:
                        this.frameSequence = new byte[] { 0, 0, 0, 0, 0, 1, 1, 1, 1, 1 };
                        this.motionOffsets = null;
                        applyMotion();
                        if (++this.frame >= this.frameSequence.length) { this.frame = 0;
                            return; }
                        return;

                    case 3:
                        this.frameSequence = new byte[] { 9, 9, 10, 10 };
                        this.motionOffsets = new short[][] { { 2, 0, -2, 0 }, { 0, 0, 0, 0 } };
                        applyMotion();
                        if (++this.frame >= this.frameSequence.length) this.frame = 0;
                        return;
                    case 1:
                        // After one pass the loop restarts at frame 4. Images 4, 5, 5, 6 therefore
                        // show once, and then 6, 5, 5, 6 repeat.
                        this.frameSequence = new byte[] { 4, 5, 5, 6, 6, 5, 5, 6 };
                        this.motionOffsets = null;
                        applyMotion();
                        if (++this.frame >= this.frameSequence.length) this.frame = 4;
                        return;
                    case 2:
                        this.frameSequence = new byte[] { 9, 9, 10, 10, 0, 0, 0 };
                        this.motionOffsets = new short[][] { { 0, 5, -2, 4, 0, -5, -2 }, { 0, 0, 0, 0, 0, 0, 0 } };
                        applyMotion();
                        if (++this.frame >= this.frameSequence.length) {
                            if (this.health <= 0) {
                                setState((byte)4);
                            } else {
                                setState((byte)0);
                            }
                            this.x = this.startX;
                            this.y = this.startY; return;
                        }
                        return;

                    case 4:
                        this.frameSequence = new byte[] { 11 };
                        this.motionOffsets = null;
                        applyMotion();
                        return;

                    case 5:
                        // No movement; the unit holds image 7 on the last step and calls
                        // bumpCounter on each tick.
                        this.frameSequence = new byte[] { 2, 2, 3, 3, 7, 7, 8, 8, 7, 7 };
                        this.motionOffsets = null;
                        applyMotion();
                        if (++this.frame >= this.frameSequence.length) {
                            this.frame = this.frameSequence.length - 1;

                            GameMain.bumpCounter(); return;
                        }
                        return;

                    case 6:
                        // Returns to idle after four steps without restoring x and y; no step in
                        // this state moves the unit.
                        this.frameSequence = new byte[] { 0, 0, 1, 1 };
                        this.motionOffsets = null;
                        applyMotion();
                        if (++this.frame >= this.frameSequence.length) {
                            setState((byte)0);

                            GameMain.bumpCounter(); return;
                        }
                        return;

                    case 7:
                        this.frameSequence = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
                        this.motionOffsets = new short[][] { { 0, 0, 0, 0, 23, 2, 1, 0, 0, 0, -23, -2, -1, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };

                        if (BattleController.currentSkill.playback != 6)
                        {
                            SceneRenderer.queueImage(280, this.startX, this.startY - 45 + ((this.frame > 10) ? (10 - this.frame) : 0), 36, (byte)0, 9999);
                        }
                        applyMotion();

                        if (++this.frame >= this.frameSequence.length) {
                            setState((byte)0);
                            this.x = this.startX;
                            this.y = this.startY;
                        }
                        return;

                    case 8:
                        // 48 steps with no movement: image 2 for 24 steps, then alternating pairs
                        // of 5 and 6, ending on images 4 and 1.
                        this.frameSequence = new byte[] { 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 4, 4,
                                5, 5, 6, 6, 5, 5, 6, 6, 5, 5, 6, 6, 5, 5, 6, 6, 5, 5, 6, 6, 4, 1 };

                        // Effect 1 at the unit fires on frame 0. The four queueEffect calls fire
                        // at camera + (40, 170): three on frame 11 and one on frame 36.
                        if (this.frame == 0) EffectQueue.addEffect(this.x, this.y - 25, 1, 0, this.y + 30);
                        queueEffect(7, 40, 170, 11, 0, 350);
                        queueEffect(10, 40, 170, 11, 0, 350);
                        queueEffect(14, 40, 170, 11, 0, 350);
                        queueEffect(10, 40, 170, 36, 0, 350);

                        this.motionOffsets = null;
                        applyMotion();
                        if (++this.frame >= this.frameSequence.length) {
                            this.frame = this.frameSequence.length - 1;

                            GameMain.bumpCounter(); return;
                        }
                        return;

                    case 12:
                        this.frameSequence = new byte[] { 2, 2, 2, 2, 2, 2, 2, 2 };
                        this.motionOffsets = null;
                        applyMotion();
                        if (this.frame == 0) {
                            EffectQueue.addEffect(this.x, this.y - 25, 1, 0, this.y + 30);
                        }
                        if (++this.frame >= this.frameSequence.length) {

                            // Holds at length - 2 = 6 rather than the last step. The next tick
                            // advances to 7, and the one after wraps back to 6, so bumpCounter
                            // runs every other tick.
                            this.frame = this.frameSequence.length - 2;

                            GameMain.bumpCounter(); return;
                        }
                        return;
                }
                return;
        }
    }

    /**
     * Starts the new state at its first step. Callers that want another start frame, such as
     * reset, set frame afterwards.
     */
    public final void setState(byte state) {
        this.frame = 0;

        this.animState = state;
    }

    // Adds an effect at a camera-relative position when the animation reaches the given frame.
    private void queueEffect(int triggerFrame, int offsetX, int offsetY, int effect, int unused, int depth) {
        // The fifth argument is not read, and the effect is always added with 0 in the flip
        // position.
        if (this.frame == triggerFrame) {
            EffectQueue.addEffect(MapScene.cameraX + offsetX, MapScene.cameraY + offsetY, effect, 0, depth);
        }
    }

    /**
     * Values are cast to short. The dash states call this with the position they ended at, and
     * mirrored state 4 reads the values as per-frame steps.
     */
    final void setTarget(int targetX, int targetY) {
        this.targetX = (short)targetX;
        this.targetY = (short)targetY;
    }
}
