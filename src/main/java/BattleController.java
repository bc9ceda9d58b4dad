/*
 * Runs a turn-based battle between a party of allies and a group of enemies as a state machine
 * that the game calls each frame through update, draw and handleKey. initTeams places both sides,
 * and state 1 then picks the next actor by agility. State 6 ticks poison, stun and sleep, then
 * hands control to the player menu (state 2) or to the enemy AI (state 3). The player's target,
 * bag, skill and shop screens feed into state 5, which plays the skill and lands hits through
 * calcDamage and applySkillEffects, or into state 9, which plays an item's recovery. endTurn
 * returns to state 1 until one side is down, and state 11, driven from draw through onBattleEnd,
 * gives out rewards, level-ups and new skills before leaving. Static fields such as cursor,
 * subPhase, currentSkill and the two unit arrays carry progress between these calls, and setState
 * zeroes cursor on every state change.
 */
import java.util.Vector;

public final class BattleController {
    /**
     * Static, yet assigned from the constructor argument. It is passed to every new enemy Sprite2
     * and used to start scene animations during skill playback.
     */
    private static GameMain engine;
    private GameCanvas canvas;

    /**
     * Holds the same objects as the GameMain.roles entries chosen in initTeams, so health, mana,
     * points and stat changes made in battle land directly on those role objects.
     */
    Sprite2[] allies;
    /**
     * Built fresh in each initTeams call. Index i here is the battle index i + 10 in selectedIndex
     * and findFlaggedUnit.
     */
    static Sprite2[] enemies;

    /**
     * The skill being performed, taken from GameMain.skills by loadSkill. calcDamage,
     * applySkillEffects, applyBuffs and the state 5 playback all read it, so loadSkill must run
     * before any of them.
     */
    static SpriteDef currentSkill;
    /**
     * The bag item chosen in state 7. Its health and mana values decide whether state 4 refuses
     * the target, and runRecoveryEffect reads its amounts and cureType.
     */
    private ActorData selectedItem;
    /**
     * Shared counter whose meaning depends on the state: the menu entry in state 2, the target
     * slot in state 4, a frame count in state 0 and on defeat, and the result stage in state 11 (0
     * rewards, 1 to 49 levelUpStep, 50 and up learnSkillStep, 100 or more leaves the battle).
     * setState resets it to 0.
     */
    static int cursor = 0;
    /**
     * Second target slot worked out by drawSelection for two-target skills, or -1 when there is
     * none. Confirming a target copies it into secondTarget.
     */
    private static int targetIndex = 0;
    /**
     * Targeting type of the current skill or item, with the values listed at loadSkill. It decides
     * navigation in state 4 and how prepareTargets fills targets.
     */
    public byte actionType;
    /**
     * Step counter within the current state. update advances it, and each state gives the values
     * their own meaning: playback phases in state 5, status phases in state 6, reward frames in
     * state 11.
     */
    static int subPhase = 0;
    /**
     * Current battle state. handleKey, update and draw each switch on it.
     */
    private byte state = 0;
    /**
     * The state that was active before the last setState. State 4 uses it to return on cancel and
     * to tell whether the target is for a skill or an item.
     */
    private byte prevState = 0;
    /**
     * Set when the battle is left: 1 after victory, and 0 or 2 on the defeat path in onBattleEnd.
     */
    public static int result;
    /**
     * setState sets this to true, and the state 2 menu only handles keys while it is true.
     */
    private boolean firstFrame = true;
    /**
     * When false, the retreat entry shows a refusal message, a blocking icon is drawn over that
     * menu entry, and capture skills (damageKind 5) are refused.
     */
    static boolean canRetreat = true;
    /**
     * When set, the sixth menu entry is hidden, enemy levels show as "??", and a wiped party goes
     * straight to the result state instead of the GameCanvas.showItem(2) branch.
     */
    static boolean autoLocked = false;
    /**
     * While true, state 2 skips the menu and attacks a random living enemy each time an ally's
     * turn comes. draw also shows a blinking label.
     */
    private static boolean autoMode;
    /**
     * Number of completed rounds. The fixed enemy AI patterns in state 3 take it modulo 3 to 6 to
     * pick a skill slot.
     */
    private static int turnCount;
    /**
     * While true, update still animates units but runs no battle logic, and draw darkens the
     * screen and hides the menu and HUD.
     */
    static boolean paused;
    /**
     * Outcome of the escape roll made during the retreat playback. It is cleared when the retreat
     * starts and at initTeams.
     */
    private static boolean escapeReady = false;
    /**
     * Lines for the centred result panel that showMessages draws. onBattleEnd, levelUpStep and
     * learnSkillStep fill it, and null means there is nothing to show.
     */
    private String[] messages;
    /**
     * Frame count for the result panel, held at 3 once it reaches the end of the slide-in offsets.
     */
    private int messageIndex;
    /**
     * Reward multipliers that onBattleEnd recomputes at each victory: 2 or 1 each, and they
     * multiply together. Example: points 2, ice 2 and an enemy worth 10 points gives each living
     * ally 40.
     */
    private static byte iceBonus = 2;
    static byte pointMultiplier = 2;
    static byte goldMultiplier = 2;
    /**
     * Percent chance of an equipment drop after a victory, rolled only when the bag has a free
     * slot.
     */
    private byte dropChance = 8;
    /**
     * Index of the first target on the side being targeted. prepareTargets reads it together with
     * selectedIndex to pick allies or enemies.
     */
    private byte targetSlot;
    /**
     * Index of the second target for two-target skills, or -1 when only one target is used.
     */
    private byte secondTarget;
    /**
     * Counts applySkillEffects calls during one action, so hits land on the right tick. endTurn
     * and a bonus hit reset it to 0.
     */
    private int stepCount;

    /**
     * Per-frame offsets for floating numbers: row 0 gives the x offset (always 0) and row 1 the y
     * offset, rising 25 px in total. The row length of 9 also sets how many draw frames a floating
     * text lasts.
     */
    private byte[][] frameOffsets = {
            {0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, -8, -15, -20, -23, -24, -25, -25, -25}
    };
    /**
     * Holds int[5] entries {value, type, x, y, age}, added by addFloatText and drawn, aged and
     * removed in draw.
     */
    private Vector floatingTexts = new Vector();
    /**
     * This is indexed by GameMain.screen.battleBg to pick the battle background image.
     */
    public static final short[] bgImageIds = {0, 1, 1, 1, 1, 1};

    /**
     * Units the current action applies to, filled by prepareTargets. calcDamage,
     * applySkillEffects, applyBuffs and runRecoveryEffect all loop over it, so it must be built
     * first.
     */
    private Sprite2[] targets;
    // Indices below 10 refer to allies, 10 and above to enemies (index - 10)
    byte selectedIndex = 0;
    /**
     * Party totals filled just before an item is confirmed. A group item is refused only when
     * these totals show nothing left to restore.
     */
    private int teamHp;
    private int teamMp;
    private int teamMaxHp;
    private int teamMaxMp;

    public BattleController(GameMain e) {
        this.engine = e;
        // GameCanvas.instance must already exist, because menus, titles and grids are all drawn
        // through canvas.
        this.canvas = GameCanvas.instance;
    }

    /**
     * allyIds index GameMain.roles. enemyIds are paired by position with GameMain.enemyLevels and
     * GameMain.enemyNames, so those arrays need at least enemyIds.length entries.
     */
    public final void initTeams(byte[] allyIds, byte[] enemyIds) {
        allies = new Sprite2[allyIds.length];
        for (int i = 0; i < allyIds.length; i++) {
            allies[i] = GameMain.roles[allyIds[i]];
        }

        enemies = new Sprite2[enemyIds.length];
        for (int i = 0; i < enemyIds.length; i++) {
            enemies[i] = new Sprite2(this.engine);
            // loadItem takes the enemy's id, level and name, all at index i.
            enemies[i].loadItem(enemyIds[i], GameMain.enemyLevels[i], GameMain.enemyNames[i]);
        }

        GameMain.specialMonster = false;

        // Allies stand 65 px from the right edge and enemies at x 65, at heights 170, or 140 and
        // 210, or 140, 170 and 210. With three units the middle one sits 25 px nearer its own
        // edge. Other side sizes keep whatever positions the units already had.
        switch (allies.length) {
            case 1:
                allies[0].x = MapScene.screenWidth - 65;
                allies[0].y = 170;
                break;
            case 2:
                allies[0].x = MapScene.screenWidth - 65;
                allies[0].y = 140;
                allies[1].x = MapScene.screenWidth - 65;
                allies[1].y = 210;
                break;
            case 3:
                allies[0].x = MapScene.screenWidth - 65;
                allies[0].y = 140;
                allies[1].x = MapScene.screenWidth - 40;
                allies[1].y = 170;
                allies[2].x = MapScene.screenWidth - 65;
                allies[2].y = 210;
                break;
        }

        switch (enemies.length) {
            case 1:
                enemies[0].x = 65;
                enemies[0].y = 170;
                break;
            case 2:
                enemies[0].x = 65;
                enemies[0].y = 140;
                enemies[1].x = 65;
                enemies[1].y = 210;
                break;
            case 3:
                enemies[0].x = 65;
                enemies[0].y = 140;
                enemies[1].x = 40;
                enemies[1].y = 170;
                enemies[2].x = 65;
                enemies[2].y = 210;
                break;
        }

        // Units are reset only after they are placed. mirrored marks which side a unit is on:
        // state 6 sends mirrored units to the AI state 3 and the rest to the menu, and playback
        // uses it to pick facing and animation.
        for (int i = 0; i < allies.length; i++) {
            allies[i].mirrored = false;
            allies[i].reset();
        }

        for (int i = 0; i < enemies.length; i++) {
            enemies[i].mirrored = true;
            enemies[i].reset();
        }

        // resetFlags walks both arrays, so it has to come after they are built.
        resetFlags();
        autoMode = false;
        escapeReady = false;
        GameMain.dirty = true;
        turnCount = 0;
    }

    /**
     * update and draw index allies and enemies without null checks, so neither should run again
     * after this until initTeams is called.
     */
    public final void releaseTeams() {
        allies = null;
        enemies = null;
        currentSkill = null;
        selectedItem = null;
    }

    /**
     * This clears per-action data: critical flag, affected flag and the per-hit amounts in hitAmounts.
     * endTurn calls it after every action.
     */
    private void resetFlags() {
        for (int i = 0; i < allies.length; i++) {
            allies[i].criticalHit = false;
            allies[i].affected = false;
            allies[i].hitAmounts = null;
        }
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].criticalHit = false;
            enemies[i].affected = false;
            enemies[i].hitAmounts = null;
        }
    }

    /**
     * Reacts to one key press in the current state. Confirm, cancel and the direction keys are
     * matched as groups of raw key codes, such as -6, -5 and 53 for confirm.
     */
    public final void handleKey(int keyCode) {
        // Key 48 first turns auto mode off everywhere. In state 2 the case below then flips it
        // back on, so in the menu this key always enables auto mode, and in any other state it
        // disables it.
        if (keyCode == 48) {
            autoMode = false;
        }

        switch (state) {
            case 2:
                if (firstFrame) {
                    switch (keyCode) {
                        case -6:
                        case -5:
                        case 53:
                            // cursor picks the menu entry: 0 attack, 1 skill list, 2 bag, 3 shop,
                            // 4 retreat, 5 the extra entry. Each branch calls setState before
                            // setting any cursor, because setState zeroes it.
                            switch (cursor) {
                                case 0:
                                    // Attack loads the unit's basic skill from chooseSkillType and
                                    // opens target selection on a default slot from
                                    // nextTargetIndex.
                                    loadSkill((int) chooseSkillType(allies[selectedIndex]));
                                    setState((byte) 4);
                                    cursor = nextTargetIndex();
                                    break;
                                case 1:
                                    setState((byte) 10);
                                    canvas.selectedSlot = 0;
                                    break;
                                case 2:
                                    canvas.cursor2 = 0;
                                    canvas.buildItemGrid();
                                    setState((byte) 7);
                                    break;
                                case 3:
                                    // The in-battle shop lists item ids 0 to 14 at a priceRate of
                                    // 200. Cancelling out of state 12 sets it back to 100.
                                    canvas.setShopItems(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14});
                                    canvas.cursor2 = 0;
                                    GameCanvas.priceRate = 200;
                                    setState((byte) 12);
                                    break;
                                case 4:
                                    // Retreat skips target selection: it loads skill 93 and goes
                                    // straight to playback. escapeReady is cleared so a roll from
                                    // an earlier attempt cannot decide this one.
                                    if (canRetreat) {
                                        loadSkill(93);
                                        setState((byte) 5);
                                        subPhase = 0;
                                        escapeReady = false;
                                    } else {
                                        GameCanvas.showMessage(new String[]{"不能逃跑！"});
                                    }
                                    break;
                                case 5:
                                    GameCanvas.showItem(11);
                                    break;
                            }
                            break;
                        case -4:
                        case 54:
                            // The menu wraps over entries 0 to 4, or 0 to 5 when event flag 17 is
                            // 1 and autoLocked is false, which is the same condition draw uses to
                            // show the sixth entry. Example: from 4, moving forward gives 0
                            // without the sixth entry and 5 with it.
                            cursor++;
                            if (SceneLoader.eventFlags[17] != 1 || autoLocked) {
                                if (cursor > 4) {
                                    cursor = 0;
                                }
                            } else if (cursor > 5) {
                                cursor = 0;
                            }
                            break;
                        case -3:
                        case 52:
                            cursor--;
                            if (SceneLoader.eventFlags[17] != 1 || autoLocked) {
                                if (cursor < 0) {
                                    cursor = 4;
                                }
                            } else if (cursor < 0) {
                                cursor = 5;
                            }
                            break;
                        case 48:
                            autoMode = !autoMode;
                            break;
                    }
                }
                break;
            case 3:
            case 6:
            case 8:
            default:
                break;
            // Target selection, for a skill opened from the menu or skill list, or for an item
            // opened from the bag. Cancel goes back to the screen it came from.
            case 4:
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState(prevState);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        switch (prevState) {
                            case 2:
                            case 10:
                                // isSelectable checks the slot under the cursor against the
                                // targeting type. targets must be built before calcDamage, which
                                // loops over them, and the damage is rolled now, before playback
                                // starts.
                                if (isSelectable(actionType, cursor)) {
                                    targetSlot = (byte) cursor;
                                    secondTarget = (byte) targetIndex;
                                    prepareTargets(actionType);
                                    calcDamage(allies[selectedIndex]);
                                    setState((byte) 5);
                                    subPhase = 0;
                                    // The skill's cost is paid only once a valid target has been
                                    // confirmed, so backing out of selection costs nothing.
                                    GameMain.applySkillCost(allies[selectedIndex], currentSkill);
                                } else {
                                    GameCanvas.showMessage(new String[]{"目标不符合"});
                                }
                                break;
                            case 7:
                                // Item use: the party totals are summed first so the group check
                                // below can read them.
                                if (isSelectable(actionType, cursor)) {
                                    targetSlot = (byte) cursor;
                                    secondTarget = (byte) targetIndex;
                                    teamHp = 0;
                                    teamMp = 0;
                                    teamMaxHp = 0;
                                    teamMaxMp = 0;
                                    for (int j = 0; j < allies.length; j++) {
                                        teamHp += allies[j].health;
                                        teamMp += allies[j].mana;
                                        teamMaxHp += allies[j].maxHealth;
                                        teamMaxMp += allies[j].maxMana;
                                    }

                                    // Refused only when the item restores something and nothing it
                                    // restores is missing. Example: an item with healthValue 50
                                    // and manaValue 0 on a single ally at full HP passes every
                                    // clause and is refused. The same item on an ally with missing
                                    // HP fails the first clause and is used.
                                    if ((allies[targetSlot].health == allies[targetSlot].maxHealth || selectedItem.healthValue == 0)
                                            && (allies[targetSlot].mana == allies[targetSlot].maxMana || selectedItem.manaValue == 0)
                                            && (actionType != 2 || teamHp == teamMaxHp || selectedItem.healthValue == 0)
                                            && (actionType != 2 || teamMp == teamMaxMp || selectedItem.manaValue == 0)
                                            && (selectedItem.healthValue != 0 || selectedItem.manaValue != 0)) {
                                        GameCanvas.showMessage(new String[]{"目标状态已满"});
                                    } else {
                                        prepareTargets(actionType);
                                        subPhase = 0;
                                        // One of the item is taken from the bag row under the bag
                                        // cursor before the recovery plays in state 9.
                                        GameMain.reduceBagItem(canvas.gridRows[canvas.cursor2], 1, (byte) 0, false);
                                        setState((byte) 9);
                                    }
                                } else {
                                    GameCanvas.showMessage(new String[]{"目标不符合"});
                                }
                                break;
                        }
                        break;
                    case -2:
                    case 56:
                        // These keys look for the next targetable slot in the order +1, +2, -2,
                        // -1, so a fallen unit can be skipped. Example: with slot 1 dead and slot
                        // 2 alive, moving from 0 lands on 2. Group types are never targetable, so
                        // the cursor stays where it is.
                        if (isTargetable(actionType, cursor + 1)) {
                            cursor++;
                        } else if (isTargetable(actionType, cursor + 2)) {
                            cursor += 2;
                        } else if (isTargetable(actionType, cursor - 2)) {
                            cursor -= 2;
                        } else if (isTargetable(actionType, cursor - 1)) {
                            cursor--;
                        }
                        break;
                    case -1:
                    case 50:
                        // Same search in the reverse order: -1, -2, +2, +1.
                        if (isTargetable(actionType, cursor - 1)) {
                            cursor--;
                        } else if (isTargetable(actionType, cursor - 2)) {
                            cursor -= 2;
                        } else if (isTargetable(actionType, cursor + 2)) {
                            cursor += 2;
                        } else if (isTargetable(actionType, cursor + 1)) {
                            cursor++;
                        }
                        break;
                }
                break;
            // Bag grid. The cursor moves one slot sideways or one row of canvas.columns up and
            // down, and any move that would leave 0 to maxBags - 1 is ignored.
            case 7:
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState((byte) 2);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // slotFilled is set by draw in state 7 to whether the highlighted bag slot
                        // holds an item.
                        if (canvas.slotFilled) {
                            // Column 2 of a bag row holds the item id, the same layout that
                            // addToBag receives as {1, 1, id}.
                            byte itemId = GameMain.bag[canvas.gridRows[canvas.cursor2]][2];
                            selectedItem = null;
                            selectedItem = new ActorData(engine);
                            selectedItem = GameMain.items[itemId];
                            // The item's targetType sets the targeting type for state 4.
                            actionType = selectedItem.targetType;
                            setState((byte) 4);
                        }
                        break;
                    case -4:
                    case 54:
                        // Moving the cursor resets the page of the item description. Key 48 pages
                        // through it and wraps to 0 after pageCount - 1.
                        canvas.cursor2 = (byte) (canvas.cursor2 + 1 < GameMain.maxBags ? canvas.cursor2 + 1 : canvas.cursor2);
                        GameCanvas.pageIndex = 0;
                        break;
                    case -3:
                    case 52:
                        canvas.cursor2 = (byte) (canvas.cursor2 - 1 >= 0 ? canvas.cursor2 - 1 : canvas.cursor2);
                        break;
                    case -2:
                    case 56:
                        canvas.cursor2 = (byte) (canvas.cursor2 + canvas.columns < GameMain.maxBags ? canvas.cursor2 + canvas.columns : canvas.cursor2);
                        GameCanvas.pageIndex = 0;
                        break;
                    case -1:
                    case 50:
                        canvas.cursor2 = (byte) (canvas.cursor2 - canvas.columns >= 0 ? canvas.cursor2 - canvas.columns : canvas.cursor2);
                        GameCanvas.pageIndex = 0;
                        break;
                    case 48:
                        GameCanvas.pageIndex = (byte) (GameCanvas.pageIndex == GameCanvas.pageCount - 1 ? 0 : GameCanvas.pageIndex + 1);
                        break;
                }
                break;
            // Skill list: extraData holds the ally's skill ids and selectedSlot indexes it.
            case 10:
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState((byte) 2);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // An ally with no skill list ignores confirm.
                        if (allies[selectedIndex].extraData != null) {
                            if (GameMain.canUseSkillOn(allies[selectedIndex], GameMain.skills[allies[selectedIndex].extraData[canvas.selectedSlot]], true)) {
                                loadSkill((int) allies[selectedIndex].extraData[canvas.selectedSlot]);
                                setState((byte) 4);
                                cursor = nextTargetIndex();
                            } else if (GameMain.skills[allies[selectedIndex].extraData[canvas.selectedSlot]].useType != 0) {
                                if (GameMain.skills[allies[selectedIndex].extraData[canvas.selectedSlot]].manaCost != 0) {
                                    GameCanvas.showMessage(new String[]{"神不足！"});
                                } else {
                                    GameCanvas.showMessage(new String[]{"气不足！"});
                                }
                            }
                        }
                        break;
                    case -2:
                    case 56:
                        // The selection stops at itemCursor - 1 going down and at 0 going up,
                        // without wrapping.
                        canvas.selectedSlot = (byte) (canvas.selectedSlot == canvas.itemCursor - 1 ? canvas.itemCursor - 1 : canvas.selectedSlot + 1);
                        GameCanvas.pageIndex = 0;
                        break;
                    case -1:
                    case 50:
                        canvas.selectedSlot = (byte) (canvas.selectedSlot == 0 ? 0 : canvas.selectedSlot - 1);
                        GameCanvas.pageIndex = 0;
                        break;
                    case 48:
                        GameCanvas.pageIndex = (byte) (GameCanvas.pageIndex == GameCanvas.pageCount - 1 ? 0 : GameCanvas.pageIndex + 1);
                        break;
                }
                break;
            case 11:
                // Any key skips the remaining result screens
                if (subPhase >= 3) {
                    // cursor 100 makes onBattleEnd leave the battle on its next call.
                    cursor = 100;
                    subPhase = 0;
                    messageIndex = 0;
                }
                break;
            // Shop grid with the same navigation as the bag. Confirm opens the quantity dialog
            // only on a slot that holds an item, starting at quantity 1.
            case 12:
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState((byte) 2);
                        GameCanvas.priceRate = 100;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        if (canvas.shopSlots[canvas.cursor2][0] != 0) {
                            canvas.buyQuantity = 1;
                            setState((byte) 13);
                        }
                        break;
                    case -4:
                    case 54:
                        canvas.cursor2 = (byte) (canvas.cursor2 + 1 < GameMain.maxBags ? canvas.cursor2 + 1 : canvas.cursor2);
                        break;
                    case -3:
                    case 52:
                        canvas.cursor2 = (byte) (canvas.cursor2 - 1 >= 0 ? canvas.cursor2 - 1 : canvas.cursor2);
                        break;
                    case -2:
                    case 56:
                        canvas.cursor2 = (byte) (canvas.cursor2 + canvas.columns < GameMain.maxBags ? canvas.cursor2 + canvas.columns : canvas.cursor2);
                        break;
                    case -1:
                    case 50:
                        canvas.cursor2 = (byte) (canvas.cursor2 - canvas.columns >= 0 ? canvas.cursor2 - canvas.columns : canvas.cursor2);
                        break;
                    case 48:
                        GameCanvas.pageIndex = (byte) (GameCanvas.pageIndex == GameCanvas.pageCount - 1 ? 0 : GameCanvas.pageIndex + 1);
                        break;
                }
                break;
            // Quantity dialog. The sideways keys toggle gridMode between 0 and 1, and confirm in
            // mode 0 sets canvas.confirmed for the canvas to handle, while mode 1 closes the
            // dialog.
            case 13:
                switch (keyCode) {
                    case -7:
                        setState((byte) 12);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        switch (canvas.gridMode) {
                            case 0:
                                canvas.confirmed = true;
                                break;
                            case 1:
                                setState((byte) 12);
                                canvas.gridMode = 0;
                                break;
                        }
                        break;
                    case -4:
                    case -3:
                    case 52:
                    case 54:
                        canvas.gridMode = (byte) (canvas.gridMode == 0 ? 1 : 0);
                        break;
                    case -2:
                    case 56:
                        // Quantity wraps within 1 to 9: one key counts up from 9 to 1, the other
                        // counts down from 1 to 9.
                        canvas.buyQuantity = (byte) (canvas.buyQuantity == 1 ? 9 : canvas.buyQuantity - 1);
                        break;
                    case -1:
                    case 50:
                        canvas.buyQuantity = (byte) (canvas.buyQuantity == 9 ? 1 : canvas.buyQuantity + 1);
                        break;
                }
                break;
        }
    }

    /**
     * Returns the skill id of a unit's basic attack by its kind. Kind 1 uses the highest of 36, 35
     * and 34 that GameMain.hasStatus reports for the unit, otherwise 1. Kind 2 does the same with
     * 53, 52 and 51, otherwise 2. Any other kind uses 0.
     */
    private static byte chooseSkillType(Sprite2 unit) {
        switch (unit.kind) {
            case 0:
                return 0;
            case 1:
                if (GameMain.hasStatus(unit, 36)) {
                    return (byte) 36;
                }
                if (GameMain.hasStatus(unit, 35)) {
                    return (byte) 35;
                }
                if (GameMain.hasStatus(unit, 34)) {
                    return (byte) 34;
                }
                return (byte) 1;
            case 2:
                if (GameMain.hasStatus(unit, 53)) {
                    return (byte) 53;
                }
                if (GameMain.hasStatus(unit, 52)) {
                    return (byte) 52;
                }
                if (GameMain.hasStatus(unit, 51)) {
                    return (byte) 51;
                }
                return (byte) 2;
            default:
                return 0;
        }
    }

    /**
     * Runs once per frame. The screen shake and unit animations keep running while paused, and
     * only the battle logic below stops.
     */
    public final void update() {
        GameMain.updateShake();

        for (int i = 0; i < allies.length; i++) {
            allies[i].animate();
        }

        for (int i = 0; i < enemies.length; i++) {
            enemies[i].animate();
        }

        if (paused) {
            return;
        }

        switch (state) {
            case 0:
                // The intro waits 10 frames, counted in cursor, before the first actor is chosen.
                if (++cursor >= 10) {
                    setState((byte) 1);
                }
                break;
            // Battle continues only while both sides have a living unit. Otherwise control falls
            // through to the end-of-battle handling below.
            case 1:
                if (!hasNoLivingAllies()) {
                    boolean allDead = true;
                    for (int i = 0; i < enemies.length; i++) {
                        if (enemies[i].health > 0) {
                            allDead = false;
                            break;
                        }
                    }

                    if (!allDead) {
                        if (findFlaggedUnit() != -1) {
                            // A flagged unit acts at once with its basic skill, outside the agility
                            // order. targets still holds the previous attacker (see the end of
                            // state 5), so calcDamage aims the counter at it.
                            selectedIndex = findFlaggedUnit();
                            // A flagged ally counters with its basic skill, while a flagged enemy
                            // uses the skill in its first slot.
                            if (selectedIndex < 10) {
                                loadSkill((int) chooseSkillType(allies[selectedIndex]));
                                calcDamage(allies[selectedIndex]);
                                addFloatText(1, 3, allies[selectedIndex].x, allies[selectedIndex].y);
                            } else {
                                loadSkill((int) enemies[selectedIndex - 10].extraData[0]);
                                calcDamage(enemies[selectedIndex - 10]);
                                addFloatText(1, 3, enemies[selectedIndex - 10].x, enemies[selectedIndex - 10].y);
                            }

                            setState((byte) 5);
                            subPhase = 0;
                            subPhase = 0;
                            return;
                        }

                        // A new round starts once every living unit on both sides has acted
                        boolean allSelected = true;
                        for (int i = 0; i < allies.length; i++) {
                            if (!allies[i].selected && allies[i].health > 0) {
                                allSelected = false;
                                break;
                            }
                        }

                        if (allSelected) {
                            for (int i = 0; i < enemies.length; i++) {
                                if (!enemies[i].selected && enemies[i].health > 0) {
                                    allSelected = false;
                                    break;
                                }
                            }
                            if (allSelected) {
                                // turnCount grows only when every living unit on both sides has
                                // acted, so it counts finished rounds. The first round runs with
                                // 0.
                                turnCount++;
                            }
                        }

                        if (allSelected) {
                            for (int i = 0; i < allies.length; i++) {
                                allies[i].selected = false;
                            }
                            for (int i = 0; i < enemies.length; i++) {
                                enemies[i].selected = false;
                            }
                        }

                        // The unit with the highest agility acts next. The comparison is strict and
                        // allies are scanned first, so ties go to the lower ally slot. Starting at
                        // -1 lets agility 0 units be chosen.
                        byte slot = 0;
                        // Example: ally agilities 5 and 7 and an enemy with 7 give ally slot 1,
                        // because the enemy's 7 is not greater.
                        byte maxRange = -1;

                        for (int i = 0; i < allies.length; i++) {
                            if (!allies[i].selected && allies[i].health > 0 && allies[i].agility > maxRange) {
                                maxRange = allies[i].agility;
                                slot = (byte) i;
                            }
                        }

                        for (int i = 0; i < enemies.length; i++) {
                            if (!enemies[i].selected && enemies[i].health > 0 && enemies[i].agility > maxRange) {
                                maxRange = enemies[i].agility;
                                slot = (byte) (i + 10);
                            }
                        }

                        // The chosen actor goes through the status checks in state 6 before
                        // acting.
                        MapScene.resetCamera(0, 0);
                        selectedIndex = slot;
                        setState((byte) 6);
                        subPhase = 0;
                        System.gc();
                        subPhase = 0;
                        return;
                    }
                }

                // Reached when one side is wiped out. A lost party with autoLocked false and
                // smsCounts[0] equal to 0 calls GameCanvas.showItem(2) and stays in this state.
                // Every other case moves to the result state.
                if (hasNoLivingAllies() && !autoLocked) {
                    if (PayPointSender.smsCounts[0] == 0) {
                        GameCanvas.showItem(2);
                    } else {
                        setState((byte) 11);
                        subPhase = 0;
                    }
                } else {
                    setState((byte) 11);
                    subPhase = 0;
                }
                subPhase = 0;
                break;
            case 2:
                if (autoMode) {
                    autoSelectAttack();
                    return;
                }
                break;
            case 3:
                // Enemy AI: picks a slot in the enemy's skill list from aiRank, then targets it
                // and rolls damage just as a confirmed player action does.
                byte enemyIndex = (byte) (selectedIndex - 10);
                byte skillType = 0;
                Sprite2 enemy = enemies[enemyIndex];

                // Ranks 1 to 9 follow fixed cycles over turnCount. Example for rank 1: rounds with
                // turnCount 0, 5, 10 use slot 1, turnCount 3 and 8 use slot 2, and the rest use
                // slot 0.
                switch (enemy.aiRank) {
                    case 0:
                        // Enemies below level 6 only use slot 0 once GameMain.encounterBattle is set.
                        if (enemy.level < 6 && GameMain.encounterBattle) {
                            skillType = 0;
                            break;
                        }

                        // The chance is 35 + 4 * ((level - 6) / 6) percent in integer math. Level
                        // 18 gives 43, and every level from 1 to 11 gives 35, because Java
                        // division truncates toward zero. A passing roll picks any slot at random,
                        // including 0.
                        if (SceneRenderer.rollPercent(35 + 4 * ((enemy.level - 6) / 6))) {
                            skillType = (byte) GameMain.randomUpTo((int) (enemy.extraData.length - 1));
                        } else {
                            skillType = 0;
                        }
                        break;
                    case 1:
                        if (turnCount % 5 == 0) {
                            skillType = 1;
                        } else if (turnCount % 5 == 3) {
                            skillType = 2;
                        } else {
                            skillType = 0;
                        }
                        break;
                    case 2:
                        if (turnCount % 3 == 1) {
                            skillType = 1;
                        } else {
                            skillType = 0;
                        }
                        break;
                    case 3:
                        if (turnCount % 5 == 2) {
                            skillType = 1;
                        } else if (turnCount % 5 == 3) {
                            skillType = 2;
                        } else {
                            skillType = 0;
                        }
                        break;
                    case 4:
                        if (turnCount % 6 == 1) {
                            skillType = 1;
                        } else if (turnCount % 6 == 3) {
                            skillType = 2;
                        } else if (turnCount % 6 == 5) {
                            skillType = 1;
                        } else {
                            skillType = 0;
                        }
                        break;
                    case 5:
                        if (turnCount % 4 == 2) {
                            skillType = 1;
                        } else if (turnCount % 4 == 3) {
                            skillType = 2;
                        } else {
                            skillType = 0;
                        }
                        break;
                    case 6:
                        if (turnCount % 6 == 2) {
                            skillType = 1;
                        } else if (turnCount % 6 == 3) {
                            skillType = 2;
                        } else if (turnCount % 6 == 5) {
                            skillType = 3;
                        } else {
                            skillType = 0;
                        }
                        break;
                    case 7:
                        if (turnCount % 4 == 1) {
                            skillType = 1;
                        } else {
                            skillType = 0;
                        }
                        break;
                    case 8:
                        if (turnCount % 6 == 1) {
                            skillType = 1;
                        } else if (turnCount % 6 == 4) {
                            skillType = 2;
                        } else {
                            skillType = 0;
                        }
                        break;
                    case 9:
                        if (turnCount % 3 == 2) {
                            skillType = 1;
                        } else {
                            skillType = 0;
                        }
                        break;
                    default:
                        skillType = 0;
                        break;
                }

                // A slot past the end of the skill list falls back to slot 0 and prints a console
                // note.
                int skillIndex = skillType;
                if (skillType > enemy.extraData.length - 1) {
                    System.out.println(enemy.name + " skillType: " + skillIndex + "   出错！！！");
                    skillIndex = 0;
                }

                loadSkill((int) enemy.extraData[skillIndex]);
                // The first target comes from pickTargetIndex, seen from the enemy's side.
                targetSlot = pickTargetIndex(actionType);
                // A two-target skill also takes the next living unit after the first on that
                // side, as drawSelection does for the party; -1 when there is none.
                secondTarget = -1;
                Sprite2[] side = actionType == 7 ? allies : enemies;
                for (int i = 1; i < side.length && (actionType == 7 || actionType == 8); i++) {
                    if (side[(targetSlot + i) % side.length].health > 0) {
                        secondTarget = (byte) ((targetSlot + i) % side.length);
                        break;
                    }
                }
                // prepareTargets needs targetSlot and secondTarget, and calcDamage needs the
                // targets it builds, so the order matters.
                prepareTargets(actionType);
                calcDamage(enemies[enemyIndex]);
                subPhase = 0;
                setState((byte) 5);
                break;
            case 5:
                // This block itself only advances subPhase once it has reached 2. Phases 0 and 1
                // hold until subPhase changes elsewhere.
                Sprite2 unit = selectedIndex < 10 ? allies[selectedIndex] : enemies[selectedIndex - 10];
                // playback picks the pattern. 0 and 1 move next to the target, 40 px
                // off on the side it faces. 2 moves to the screen centre. 3–5 cast in place. 6 is
                // the escape attempt.
                switch (currentSkill.playback) {
                    case 0:
                        if (subPhase == 0) {
                            // A mirrored unit with spriteIndex 24 uses action 8 for this approach,
                            // where other units use action 5.
                            if (unit.spriteIndex == 24 && unit.mirrored) {
                                unit.setTarget(targets[0].x + (targets[0].mirrored ? 40 : -40), targets[0].y);
                                setUnitAction(unit, (byte) 8);

                                // When a single-target hit was dodged, the target plays action 7
                                // instead of being struck.
                                if (currentSkill.damageKind == 1 && !targets[0].affected) {
                                    setUnitAction(targets[0], (byte) 7);
                                }

                                // This is called every tick in the early phases. The hits land
                                // when its step counter matches the skill's hitTicks.
                                applySkillEffects(unit);
                                canvas.drawTitle(currentSkill.name);
                            } else {
                                unit.setTarget(targets[0].x + (targets[0].mirrored ? 40 : -40), targets[0].y);
                                setUnitAction(unit, (byte) 5);

                                if (currentSkill.damageKind == 1 && !targets[0].affected) {
                                    setUnitAction(targets[0], (byte) 7);
                                }

                                applySkillEffects(unit);
                                canvas.drawTitle(currentSkill.name);
                            }
                        } else if (subPhase == 1) {
                            setUnitAction(unit, (byte) 6);
                        }
                        break;
                    case 1:
                        if (subPhase == 0) {
                            // A non-mirrored unit with spriteIndex 1 moves to the screen centre
                            // instead of next to its target.
                            if (unit.spriteIndex == 1 && !unit.mirrored) {
                                unit.setTarget(MapScene.screenWidth / 2, 170);
                            } else {
                                unit.setTarget(targets[0].x + (targets[0].mirrored ? 40 : -40), targets[0].y);
                            }

                            setUnitAction(unit, (byte) 8);
                            applySkillEffects(unit);
                            canvas.drawTitle(currentSkill.name);
                        } else if (subPhase == 1) {
                            setUnitAction(unit, (byte) 6);
                        }
                        break;
                    case 2:
                        if (subPhase == 0) {
                            unit.setTarget(MapScene.screenWidth / 2, 170);
                            setUnitAction(unit, (byte) 9);
                            applySkillEffects(unit);
                            canvas.drawTitle(currentSkill.name);
                        } else if (subPhase == 1) {
                            setUnitAction(unit, (byte) 6);
                        }
                        break;
                    case 3:
                        if (subPhase == 0) {
                            setUnitAction(unit, (byte) 12);
                            canvas.drawTitle(currentSkill.name);
                        } else if (subPhase == 1) {
                            setUnitAction(unit, (byte) 0);
                            // animId 0 means the skill has no scene animation.
                            if (currentSkill.animId != 0) {
                                engine.drawSceneAnim(currentSkill.animId, targets, unit.mirrored ? 1 : 0);
                            }
                            applySkillEffects(unit);
                            canvas.drawTitle(currentSkill.name);
                        } else if (subPhase == 3 && unit.mirrored) {
                            setUnitAction(unit, (byte) 6);
                        }
                        break;
                    case 4:
                    case 5:
                        if (subPhase == 0) {
                            setUnitAction(unit, (byte) 12);
                            canvas.drawTitle(currentSkill.name);
                        } else if (subPhase == 1) {
                            setUnitAction(unit, (byte) 1);
                            if (currentSkill.animId != 0) {
                                // Playback 4 draws the animation over the targets, and playback 5
                                // plays it with playAnim. Neither adds per-target effects in
                                // applySkillEffects.
                                if (currentSkill.playback == 4) {
                                    engine.drawSceneAnim(currentSkill.animId, targets, unit.mirrored ? 1 : 0);
                                } else {
                                    engine.playAnim(currentSkill.animId, unit.mirrored ? 1 : 0);
                                }
                            }
                            applySkillEffects(unit);
                            canvas.drawTitle(currentSkill.name);
                        } else if (subPhase >= 2) {
                            if (unit.mirrored) {
                                if (subPhase == 3) {
                                    setUnitAction(unit, (byte) 6);
                                }
                            } else {
                                setUnitAction(unit, (byte) 0);
                            }
                        }
                        break;
                    case 6:
                        if (subPhase == 0) {
                            setUnitAction(unit, (byte) 7);
                            canvas.drawTitle(currentSkill.name);

                            // The escape roll uses escapeChance as the percent chance. It is made on
                            // frame 1 and acted on from frame 9.
                            if (unit.frame == 1) {
                                escapeReady = SceneRenderer.rollPercent(unit.escapeChance);
                            }

                            if (unit.frame >= 9) {
                                if (escapeReady) {
                                    // A successful escape fades out and switches the canvas to
                                    // state 13, so the battle ends without going through
                                    // onBattleEnd.
                                    unit.setState((byte) 0);
                                    GameCanvas.setFadeIn(false);
                                    GameCanvas.changeState((byte) 13);
                                } else {
                                    if (unit.frame == 9) {
                                        GameCanvas.showMessage(new String[]{"逃跑失败！"});
                                    }

                                    // After a failed escape the unit goes back to its start once
                                    // its frames end, and subPhase 3 lets the common tail below
                                    // count up to 8 and end the turn.
                                    if (unit.frame >= unit.frameSequence.length - 1) {
                                        unit.setState((byte) 0);
                                        unit.x = unit.startX;
                                        unit.y = unit.startY;
                                        subPhase = 3;
                                    }
                                }
                            }
                        }
                        break;
                }

                // At phase 2 status effects and the role slot are applied once. From then on
                // subPhase gains one per frame, so the action resolves 6 frames after phase 2
                // begins.
                if (subPhase >= 2) {
                    if (subPhase == 2) {
                        applyBuffs(targets);
                        GameMain.setRoleSlot(currentSkill.cureType, targets[0]);
                    }
                    subPhase++;
                }

                if (subPhase >= 8) {
                    boolean extraTurn = false;

                    // A bonus hit needs a single-target skill, a caster with comboChance, and a
                    // target still alive. The target must also have been hit or be unable to
                    // counter, and the comboChance percent roll must pass. It replays the action with
                    // freshly rolled damage.
                    if (currentSkill.damageKind == 1 && unit.comboChance != 0
                            && targets[0].health > 0 && (targets[0].affected || targets[0].counterChance == 0)
                            && SceneRenderer.rollPercent(unit.comboChance)) {
                        calcDamage(unit);
                        subPhase = 0;
                        stepCount = 0;
                        addFloatText(1, 2, unit.x, unit.y);
                        extraTurn = true;
                    }

                    // Without a bonus hit the turn ends. endTurn clears resetFlags but leaves
                    // targets in place.
                    if (!extraTurn) {
                        endTurn(unit);
                        // The replacement happens only when the target earned a counter (visible
                        // set), so its counter in state 1 aims back at this actor.
                        if (targets != null && targets[0].visible) {
                            targets[0] = unit;
                        }
                    }
                }
                break;
            case 6:
                // Start-of-turn status handling. Phases 0 to 14 are poison, 15 to 21 show a stun
                // or sleep title, and 22 settles timers and moves on.
                unit = selectedIndex < 10 ? allies[selectedIndex] : enemies[selectedIndex - 10];

                // Row 2 of statusTimers is poison: column 0 holds the turns left and column 1 the
                // percent of max HP lost each turn.
                if (subPhase < 15) {
                    if (unit.statusTimers[2][0] == 0) {
                        subPhase = 15;
                    } else {
                        canvas.drawTitle(unit.name + "毒发");

                        if (subPhase == 1) {
                            EffectQueue.addEffect(unit.x, unit.y, 14, 0, unit.y + 31);
                        }

                        if (subPhase == 4) {
                            // Poison takes at least 1. Example: maxHealth 300 at strength 5 loses
                            // 15, while maxHealth 10 at strength 5 loses 1.
                            short damage = (short) Math.max(1, unit.maxHealth * unit.statusTimers[2][1] / 100);
                            unit.health -= damage;
                            addFloatText(damage, 0, unit.x, unit.y);
                            setUnitAction(unit, (byte) 2);
                            // Poison damage wakes a sleeping unit, and one poison turn is used.
                            clearSleep(unit, damage);
                            unit.statusTimers[2][0]--;

                            // A unit killed by poison gets the same random target offset and
                            // action 4 that a killing hit uses, and its turn ends here.
                            if (unit.health <= 0) {
                                unit.setTarget(GameMain.randomRange(10, 12), GameMain.randomUpTo(20) * (GameMain.randomUpTo(1) == 0 ? -1 : 1));
                                setUnitAction(unit, (byte) 4);
                                unit.health = 0;
                                endTurn(unit);
                            } else {
                                setUnitAction(unit, (byte) 2);
                            }
                        }
                    }
                }

                // Stun is checked before sleep, so a unit with both shows the stun title.
                if (subPhase >= 15) {
                    if (unit.statusTimers[4][0] > 0) {
                        canvas.drawTitle(unit.name + "昏迷中");
                    } else if (unit.statusTimers[3][0] > 0) {
                        canvas.drawTitle(unit.name + "睡眠中");
                    } else {
                        subPhase = 22;
                    }
                }

                // A stunned or sleeping unit spends one turn of that status and loses its action.
                // Example: 2 turns of stun skip the unit's next two actions.
                if (subPhase >= 22) {
                    if (unit.statusTimers[4][0] > 0) {
                        unit.statusTimers[4][0]--;
                        clearExpiredStatus(unit);
                        endTurn(unit);
                        return;
                    }

                    if (unit.statusTimers[3][0] > 0) {
                        unit.statusTimers[3][0]--;
                        clearExpiredStatus(unit);
                        endTurn(unit);
                        return;
                    }

                    // Rows 6 and 5, the resist and attack buffs, tick down only on turns the unit
                    // actually acts.
                    if (unit.statusTimers[6][0] > 0) {
                        unit.statusTimers[6][0]--;
                    }
                    if (unit.statusTimers[5][0] > 0) {
                        unit.statusTimers[5][0]--;
                    }
                    clearExpiredStatus(unit);

                    // Mirrored units are enemies and go to the AI state, while allies open the
                    // command menu.
                    setState(unit.mirrored ? (byte) 3 : (byte) 2);
                    subPhase = 0;
                }

                subPhase++;
                break;
            // Item recovery timeline. selectedIndex is an ally here, because only the party uses
            // items.
            case 9:
                runRecoveryEffect(allies[selectedIndex]);
                break;
        }
    }

    /**
     * Picks the basic attack and a random living enemy. The retry loop relies on state 1 having
     * found at least one enemy alive.
     */
    private void autoSelectAttack() {
        loadSkill((int) chooseSkillType(allies[selectedIndex]));

        byte target = (byte) GameMain.randomUpTo((int) (enemies.length - 1));
        while (enemies[target].health <= 0) {
            target = (byte) GameMain.randomUpTo((int) (enemies.length - 1));
        }

        targetSlot = target;
        prepareTargets(actionType);
        calcDamage(allies[selectedIndex]);
        setState((byte) 5);
        subPhase = 0;
    }

    /**
     * True when no ally has health above 0, which includes an empty party.
     */
    final boolean areAlliesDown() {
        for (int i = 0; i < allies.length; i++) {
            if (allies[i].health > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces all eight status rows with zeros, removing turns and strengths alike.
     */
    private static void clearStatus(Sprite2 unit) {
        unit.statusTimers = new short[8][2];
    }

    /**
     * draw calls this every frame in state 11, so statuses are cleared on each call and the stages
     * below advance one frame at a time.
     */
    private void onBattleEnd() {
        for (int i = 0; i < enemies.length; i++) {
            clearStatus(enemies[i]);
        }

        for (int i = 0; i < allies.length; i++) {
            clearStatus(allies[i]);
        }

        // On defeat the title shows for 10 frames, counted in cursor, before the battle closes.
        if (hasNoLivingAllies()) {
            canvas.drawTitle("战斗失败！");
            if (++cursor >= 10) {
                cursor = 0;
                if (areAlliesDown()) {
                    result = 0;
                } else {
                    result = 2;
                }

                GameCanvas.setFadeIn(false);
                GameCanvas.changeState((byte) 13);
            }
        } else {
            canvas.drawTitle("战斗胜利！");

            // At cursor 0, subPhase 0 hands out the rewards exactly once, and the later frames
            // draw the summary panel.
            if (cursor == 0) {
                if (subPhase == 0) {
                    // Each multiplier is 2 when its smsCounts entry is 0 and 1 otherwise.
                    pointMultiplier = (byte) (PayPointSender.smsCounts[2] == 0 ? 2 : 1);
                    goldMultiplier = (byte) (PayPointSender.smsCounts[3] == 0 ? 2 : 1);
                    // The bonus uses iceCharges before it is decremented below, so the battle that
                    // uses the last charge still doubles. 1 charge gives bonus 2, shows 0 left, and
                    // iceCharges becomes 0.
                    iceBonus = (byte) (GameCanvas.iceCharges > 0 ? 2 : 1);
                    // Example: enemies worth 50 gold in total with goldMultiplier 2 add 100 gold.
                    GameMain.gold += sumEnemyGold() * goldMultiplier;

                    for (int i = 0; i < allies.length; i++) {
                        if (allies[i].health > 0) {
                            // Only living allies gain points. Example: enemies worth 30 with both
                            // multipliers at 2 give 30 * 2 * 2 = 120 each. The points field holds
                            // the experience that levelUpStep spends.
                            allies[i].points += sumEnemyPoints() * pointMultiplier * iceBonus;
                        }
                    }

                    String msg = "";
                    // With no charges left the message is shown only if the effect was active, and
                    // the effect is switched off.
                    switch (GameCanvas.iceCharges) {
                        case 0:
                            if (GameCanvas.iceActive) {
                                msg = "冰晶石效果消失！";
                            }
                            GameCanvas.iceActive = false;
                            break;
                        default:
                            // This shows the count left after this battle: 3 charges show 2.
                            msg = "冰晶石剩余" + (GameCanvas.iceCharges - 1) + "次！";
                            break;
                    }

                    if (GameCanvas.iceCharges > 0) {
                        GameCanvas.iceCharges--;
                    }

                    // With a full bag there is no drop roll: the notice is shown, and the summary
                    // has no drop line.
                    if (!GameMain.hasFreeSlot(GameMain.bag)) {
                        GameCanvas.showMessage(new String[]{"包裹已经满了"});
                    }
                    // The drop is one of eight item ids, chosen by an index from randomRange(0,
                    // 7), and it is added as one item.
                    if (GameMain.hasFreeSlot(GameMain.bag) && SceneRenderer.rollPercent(dropChance)) {
                        int[] equipmentPool = {40, 52, 53, 54, 55, 56, 57, 58};
                        int randomIndex = GameMain.randomRange(0, 7);
                        GameMain.addToBag(new byte[]{1, 1, (byte) equipmentPool[randomIndex]}, GameMain.bag);
                        // The summary recomputes the same sums and multipliers that were just
                        // awarded, so the panel matches the gains.
                        messages = new String[]{
                            "战斗胜利",
                            "获得修为" + (sumEnemyPoints() * pointMultiplier * iceBonus) + "点",
                            "获得金钱" + (sumEnemyGold() * goldMultiplier) + "两",
                            "得到" + GameMain.items[equipmentPool[randomIndex]].text + "X1",
                            msg
                        };
                    } else {
                        messages = new String[]{
                            "战斗胜利",
                            "获得修为" + (sumEnemyPoints() * pointMultiplier * iceBonus) + "点",
                            "获得金钱" + (sumEnemyGold() * goldMultiplier) + "两",
                            msg
                        };
                    }
                } else {
                    showMessages();
                }
                subPhase++;
            } else if (cursor >= 1 && cursor < 50) {
                levelUpStep();
            } else if (cursor >= 50) {
                learnSkillStep();
            }
        }

        // Reaching 100, after skill learning or when a key skips the result screens, ends the
        // battle as a victory.
        if (cursor >= 100) {
            subPhase = 0;
            result = 1;
            GameCanvas.setFadeIn(false);
            GameCanvas.changeState((byte) 13);
        }
    }

    /**
     * Draws the centred result panel each frame and slides it in from the right during its first
     * three frames.
     */
    private void showMessages() {
        if (messages == null) {
            return;
        }

        int lineCount = messages.length;
        // Example: four lines make a panel 84 px high. On a 240 px wide screen boxX is 36, so the
        // offsets are 102, 51, 25 and then 0.
        int boxHeight = 4 + lineCount * 20;
        int boxWidth = 168;
        short boxX = (short) ((MapScene.screenWidth - boxWidth) / 2);
        short boxY = (short) ((MapScene.screenHeight - boxHeight) / 2);
        // Slide-in offsets for the first frames of the panel
        int[] offsets = {(MapScene.screenWidth - boxX) / 2, (MapScene.screenWidth - boxX) / 4, (MapScene.screenWidth - boxX) / 8, 0};
        // Text x is boxX + 84, the middle of the 168 px panel, and lines are 20 px apart.
        GameCanvas.drawPanel((int) (MapScene.cameraX + boxX + offsets[Math.min(subPhase, 3)]), MapScene.cameraY + boxY, boxWidth, boxHeight, 9999);

        for (int j = 0; j < lineCount; j++) {
            SceneRenderer.queueText((byte) 4, messages[j],
                    MapScene.cameraX + boxX + 84 + offsets[Math.min(subPhase, 3)],
                    MapScene.cameraY + boxY + 12 + j * 20,
                    33, 0, 9999);
        }

        // messageIndex stops at 3, the last slide-in offset.
        if (++messageIndex >= offsets.length) {
            messageIndex = offsets.length - 1;
        }
    }

    /**
     * Advances the level-up stage by one frame, either scanning for a level-up or drawing its
     * message.
     */
    private void levelUpStep() {
        // At most one ally gains one level per pass, capped at Sprite2.maxLevel. Example: 130
        // experience against a maxQi of 100 leaves 30. HP and MP refill to the new maximums
        // from initStats.
        if (subPhase == 0) {
            messages = null;
            for (int i = 0; i < allies.length; i++) {
                if (allies[i].points >= allies[i].maxQi && allies[i].level < Sprite2.maxLevel) {
                    allies[i].points -= allies[i].maxQi;
                    allies[i].level++;
                    allies[i].level = (byte) Math.min(allies[i].level, Sprite2.maxLevel);
                    allies[i].initStats();
                    allies[i].health = allies[i].maxHealth;
                    allies[i].mana = allies[i].maxMana;
                    messages = new String[]{allies[i].name + "升到" + allies[i].level + "级"};
                    break;
                }
            }
        } else {
            // A scan that found no ally to level moves on to skill learning at cursor 50.
            if (messages == null) {
                cursor = 50;
                subPhase = 0;
                return;
            }
            showMessages();
        }

        subPhase++;
    }

    /**
     * Like levelUpStep: subPhase 0 teaches at most one skill to the first ally that can learn one,
     * and later frames show the message.
     */
    private void learnSkillStep() {
        if (subPhase == 0) {
            messages = null;

            for (int i = 0; i < allies.length; i++) {
                // pickLearnableSkill returns -1 when the ally has nothing to learn, and the
                // returned id is passed to GameMain.addStatus.
                if (GameMain.pickLearnableSkill(allies[i]) != -1) {
                    byte skillIndex = GameMain.pickLearnableSkill(allies[i]);
                    GameMain.addStatus(allies[i], skillIndex);
                    messages = new String[]{allies[i].name + "学会" + GameMain.skills[skillIndex].name};
                    break;
                }
            }
        } else {
            // No skill learned means the stage ends at cursor 100 and the battle closes.
            if (messages == null) {
                cursor = 100;
                subPhase = 0;
                return;
            }
            showMessages();
        }

        subPhase++;
    }

    /**
     * A row whose turns have run out loses its strength too, so applyBuffs then treats it as empty
     * and accepts a weaker status again.
     */
    private static void clearExpiredStatus(Sprite2 unit) {
        for (int i = 0; i < unit.statusTimers.length; i++) {
            if (unit.statusTimers[i][0] == 0) {
                unit.statusTimers[i] = new short[2];
            }
        }
    }

    /**
     * Integer steps from left to right, each truncating. Example: attack 130, defense 40, resist
     * 10, power 150 and a critical give 110, then 165, then 148, then 251. The result is negative
     * when half the defense is above attack, and callers raise it to 1.
     */
    private static int computeDamage(int attackPower, int targetDefense, int resistance, int skillPower, boolean critical) {
        return (attackPower - targetDefense / 2) * skillPower / 100 * (100 - resistance) / 100 * (critical ? 170 : 100) / 100;
    }

    /**
     * Rolls hit, critical and per-hit amounts for every target before playback, storing them in
     * each target's hitAmounts. applySkillEffects later spends them one hit at a time.
     */
    public final void calcDamage(Sprite2 unit) {
        for (int i = 0; i < targets.length; i++) {
            targets[i].hitAmounts = new int[currentSkill.hitPowers.length];

            // In calcDamage and in the effect code, a target's affected field means "this target is
            // affected by the action", not that it has fallen.
            boolean critical;
            // For damageKind values other than 1 only living targets are affected, except that
            // targeting type 5, a fallen ally, always applies.
            if (currentSkill.damageKind != 1) {
                targets[i].affected = targets[i].health > 0 || actionType == 5;
                critical = false;
            } else {
                // A single-target hit misses when the target passes a dodgeChance roll, unless it is
                // stunned (row 4) or asleep (row 3). Targets at 0 HP are never hit.
                targets[i].affected = (!SceneRenderer.rollPercent(targets[i].dodgeChance) || targets[i].statusTimers[4][0] != 0 || targets[i].statusTimers[3][0] != 0) && targets[i].health > 0;
                // A critical hit is rolled from the caster's critChance and only on a target that was
                // hit.
                critical = SceneRenderer.rollPercent(unit.critChance) && targets[i].affected;
            }

            // The caster's criticalHit field carries the critical result. applySkillEffects reads it as
            // isCritical. Skills other than damageKind 1 always leave it false.
            unit.criticalHit = critical;
            Sprite2 target = targets[i];
            SpriteDef skill = currentSkill;

            // One amount per entry in hitPowers, in the same order as the skill's hitTicks.
            for (int j = 0; j < skill.hitPowers.length; j++) {
                // damageKind 0 and 6 use the table values directly.
                if (skill.damageKind == 0 || skill.damageKind == 6) {
                    target.hitAmounts[j] = target.affected ? skill.hitPowers[j] : 0;
                } else {
                    int damage;
                    switch (skill.damageKind) {
                        case 1:
                        case 2:
                            // The caster's attack is raised by the row 5 buff and attackBonus as
                            // percents. Example: attack 100, buff 20, attackBonus 10 gives 130.
                            // Resistance adds the row 6 buff to physicalResist.
                            damage = target.affected
                                    ? computeDamage((short) (unit.attack * (100 + unit.statusTimers[5][1] + unit.attackBonus) / 100), target.defense, target.physicalResist + target.statusTimers[6][1], skill.hitPowers[j], unit.criticalHit)
                                    : 0;
                            // The amount is at least 1 whenever the power is nonzero, even for a
                            // target that was not affected. applySkillEffects only applies amounts
                            // to affected targets.
                            target.hitAmounts[j] = Math.max(skill.hitPowers[j] == 0 ? 0 : 1, damage);
                            break;
                        case 3:
                            // damageKind 3 uses magicAttack scaled by magicBonus, against the
                            // target's magicDefense and magicResist values.
                            damage = target.affected
                                    ? computeDamage((short) (unit.magicAttack * (100 + unit.magicBonus) / 100), target.magicDefense, target.magicResist, skill.hitPowers[j], unit.criticalHit)
                                    : 0;
                            target.hitAmounts[j] = Math.max(skill.hitPowers[j] == 0 ? 0 : 1, damage);
                            break;
                        case 4:
                            // A percent of the target's max HP. Example: maxHealth 400 at power 25
                            // gives 100. criticalHit is false for every kind except 1, so the
                            // factor here stays 1.
                            target.hitAmounts[j] = target.affected ? target.maxHealth * skill.hitPowers[j] / 100 * (unit.criticalHit ? 2 : 1) : 0;
                            break;
                        default:
                            target.hitAmounts[j] = 0;
                            break;
                    }
                }
            }
        }
    }

    /**
     * A unit whose visible flag is set has just countered: it is not marked selected, so its
     * regular turn in this round is kept, and the flag is cleared for the next action.
     */
    private void endTurn(Sprite2 unit) {
        if (!unit.visible) {
            unit.selected = true;
        }

        unit.visible = false;
        setState((byte) 1);
        stepCount = 0;
        resetFlags();
        subPhase = 0;
    }

    /**
     * Playback calls this every frame, so Sprite2.setState runs only when the action actually
     * changes.
     */
    private static void setUnitAction(Sprite2 unit, byte animState) {
        if (unit.animState != animState) {
            unit.setState(animState);
        }
    }

    /**
     * Called once per tick of playback. stepCount counts the calls, and hit i lands when it equals
     * hitTicks[i], using hitAmounts[i]. Example: hitTicks {3, 6} lands hits on the 4th and 7th calls.
     * hitAmounts must be at least as long as hitTicks.
     */
    private void applySkillEffects(Sprite2 caster) {
        for (int i = 0; i < currentSkill.hitTicks.length; i++) {
            if (stepCount == currentSkill.hitTicks[i]) {
                for (int t = 0; t < targets.length; t++) {
                    // damageKind 4 and 6 restore HP up to the maximum.
                    if (currentSkill.damageKind == 4 || currentSkill.damageKind == 6) {
                        Sprite2 target = targets[t];
                        // Healing is capped at maxHealth and only applied to affected targets.
                        int restoreAmount = targets[t].hitAmounts[i];
                        if (target.affected) {
                            target.health += restoreAmount;
                            target.health = Math.min(target.health, target.maxHealth);
                            addFloatText(Math.abs(restoreAmount), 1, target.x, target.y);
                            GameMain.setRoleSlot(currentSkill.cureType, target);
                        }
                    } else if (currentSkill.damageKind == 5) {
                        // A capture needs canRetreat, and the target must be below half its max
                        // HP.
                        if (!canRetreat) {
                            GameCanvas.showMessage(new String[]{"这个敌人太强大", "免疫摄魂！"});
                        } else if (targets[0].health >= targets[0].maxHealth / 2) {
                            GameCanvas.showMessage(new String[]{"这个敌人生命太多", "摄魂失败！"});
                        } else if (SceneRenderer.rollPercent(Math.min(100, Math.max(0, 100 - targets[0].health * 100 / targets[0].maxHealth)))) {
                            byte[] spiritStones = {19, 20, 21, 22, 23};
                            byte stoneType = spiritStones[GameMain.randomUpTo(spiritStones.length - 1)];
                            GameMain.addToBag(new byte[]{1, 1, stoneType}, GameMain.bag);
                            GameCanvas.showMessage(new String[]{"得到" + GameMain.items[stoneType].text + "×1"});
                            targets[0].health = 0;
                            Sprite2 targetToCapture = targets[0];
                            targets[0].y = -100;
                            targetToCapture.x = -100;
                            targets[0].setState((byte) 4);
                            targets[0].frame = 16;
                        } else {
                            GameCanvas.showMessage(new String[]{"摄魂失败！"});
                        }
                    } else {
                        // Ordinary damage: subtract the pre-rolled amount for this hit, wake the
                        // target if it was asleep, then play effects.
                        Sprite2 unitToAttack = targets[t];
                        int damage = targets[t].hitAmounts[i];
                        boolean isCritical = caster.criticalHit;
                        boolean isLastHit = (i == currentSkill.hitTicks.length - 1);
                        // The caster's visible flag is true only while it is itself countering.
                        boolean wasAlreadyVisible = caster.visible;
                        if (unitToAttack.affected) {
                            unitToAttack.health -= damage;
                            clearSleep(unitToAttack, damage);

                            if (currentSkill.damageKind == 1) {
                                if (isCritical) {
                                    EffectQueue.addEffect(unitToAttack.x, unitToAttack.y, 17, unitToAttack.mirrored ? 0 : 1, unitToAttack.y + 31);
                                    // A critical adds an effect on the target and a red screen
                                    // flash.
                                    GameMain.fillScreen(0x00FF0000, 250);
                                }

                                // Only the last hit of a single-target skill with targetType 3 can
                                // trigger a counter. The target must survive it, and a caster that
                                // is itself countering cannot provoke one, so counters never
                                // chain.
                                if (isLastHit && unitToAttack.health > 0 && !wasAlreadyVisible && currentSkill.targetType == 3) {
                                    if (unitToAttack.counterChance != 0 && SceneRenderer.rollPercent((int) unitToAttack.counterChance)) {
                                        unitToAttack.visible = true;
                                    }
                                }
                            }

                            if (currentSkill.animId != 0 && currentSkill.playback != 4 && currentSkill.playback != 5) {
                                EffectQueue.addEffect(unitToAttack.x, unitToAttack.y, currentSkill.animId, unitToAttack.mirrored ? 0 : 1, unitToAttack.y + 31);
                            }

                            // Death is settled only on the last hit. An earlier hit can drop
                            // health to 0 or below without a death animation, and the final hit
                            // then clamps it, wipes statuses and plays action 4 unless it is
                            // already playing.
                            if (unitToAttack.health <= 0 && isLastHit) {
                                unitToAttack.health = 0;
                                unitToAttack.statusTimers = new short[8][2];

                                if (unitToAttack.animState != 4) {
                                    addFloatText(Math.abs(damage), 0, unitToAttack.x, unitToAttack.y);
                                    unitToAttack.setTarget(GameMain.randomRange(10, 12), GameMain.randomUpTo(20) * (GameMain.randomUpTo(1) == 0 ? -1 : 1));
                                    unitToAttack.setState((byte) 4);
                                }
                            } else {
                                unitToAttack.setState((byte) 2);
                                addFloatText(Math.abs(damage), 0, unitToAttack.x, unitToAttack.y);
                            }
                        }

                        // The caster heals drainPercent of the planned hit, capped at its
                        // maximum. Example: 80 * 25 / 100 = 20.
                        if (targets[t].affected && currentSkill.damageKind == 1 && caster.drainPercent != 0) {
                            int absorbedHealth = targets[t].hitAmounts[i] * caster.drainPercent / 100;
                            caster.health += absorbedHealth;
                            caster.health = Math.min(caster.health, caster.maxHealth);
                            addFloatText(Math.abs(absorbedHealth), 1, caster.x + 10, caster.y);
                        }
                    }

                    // On the first hit only, each affected target gives the caster's defense
                    // 5, or 10 with stat table 7, and gains 3, or 9. Both are capped at attack.
                    if (i == 0) {
                        if (targets[t].affected && currentSkill.damageKind == 1) {
                            boolean statBonus = caster.sumStatTable((byte) 7) == 1;
                            caster.defense += 5 + (statBonus ? 5 : 0);
                            caster.defense = (short) Math.min(caster.attack, caster.defense);
                        }

                        if (targets[t].affected && currentSkill.playback != 4) {
                            boolean statBonus = targets[t].sumStatTable((byte) 7) == 1;
                            targets[t].defense += 3 + (statBonus ? 6 : 0);
                            targets[t].defense = (short) Math.min(targets[t].attack, targets[t].defense);
                        }
                    }
                }
            }
        }

        // Counts every call, including calls on which no hit lands.
        stepCount++;
    }

    /**
     * Status row statusType gets statusTurns turns at strength statusPower. The row must be empty
     * or hold an equal or weaker strength, the statusChance percent roll must pass, and the target must
     * be alive and affected. Only status 5 ignores the statusImmune flag. A target that fails is
     * skipped, and the targets after it are still tried.
     */
    private void applyBuffs(Sprite2[] targets) {
        for (int t = 0; t < targets.length; t++) {
            Sprite2 target = targets[t];
            SpriteDef skill = currentSkill;
            boolean shouldApply;

            // Example: a row already at strength 5 with turns left takes a new status of power 5
            // or more, which refreshes it, but refuses one of power 3.
            if (skill.statusType != 0 && target.affected && SceneRenderer.rollPercent((int) currentSkill.statusChance)
                    && (target.statusTimers[currentSkill.statusType][0] == 0 || target.statusTimers[currentSkill.statusType][1] <= currentSkill.statusPower)
                    && target.health > 0) {
                switch (skill.statusType) {
                    case 5:
                        shouldApply = true;
                        break;
                    default:
                        shouldApply = !target.statusImmune;
                        break;
                }
            } else {
                shouldApply = false;
            }

            if (!shouldApply) {
                continue;
            }

            targets[t].statusTimers[currentSkill.statusType][0] = (short) currentSkill.statusTurns;
            targets[t].statusTimers[currentSkill.statusType][1] = currentSkill.statusPower;
        }
    }

    /**
     * Item recovery timeline by subPhase: 0 starts the casting action, 9 adds effect 16 on each
     * target, 14 restores HP, 18 restores MP, and 26 ends the turn.
     */
    private void runRecoveryEffect(Sprite2 caster) {
        if (subPhase == 0) {
            setUnitAction(caster, (byte) 12);
        }

        if (subPhase == 9) {
            setUnitAction(caster, (byte) 0);
            for (int t = 0; t < targets.length; t++) {
                EffectQueue.addEffect(targets[t].x, targets[t].y, 16, 0, targets[t].y + 31);
            }
        }

        if (subPhase >= 14) {
            for (int t = 0; t < targets.length; t++) {
                if (subPhase == 14) {
                    // GameMain.calcScaled works out the HP amount from the item's percent, the
                    // target's maxHealth and its flat value.
                    short healHp = (short) GameMain.calcScaled(selectedItem.healthPercent, targets[t].maxHealth, selectedItem.healthValue);
                    if (healHp != 0) {
                        addFloatText(healHp, 1, targets[t].x, targets[t].y);
                        targets[t].health += healHp;
                        targets[t].health = Math.min(targets[t].health, targets[t].maxHealth);
                    } else {
                        // When no HP is restored, setting 17 lets the increment below reach 18 in
                        // the same frame, so the MP step follows on the next frame.
                        subPhase = 17;
                    }
                }

                if (subPhase == 18) {
                    short healMana = (short) GameMain.calcScaled(selectedItem.manaPercent, targets[t].maxMana, selectedItem.manaValue);
                    if (healMana != 0) {
                        addFloatText(healMana, 1, targets[t].x, targets[t].y);
                        targets[t].mana += healMana;
                        targets[t].mana = (short) Math.min(targets[t].mana, targets[t].maxMana);
                    } else {
                        // Likewise, 25 becomes 26 at once, and the turn ends in this frame.
                        subPhase = 25;
                    }
                }
            }
        }

        // The role slot is set from the item's cureType on the first target before the turn ends.
        if (++subPhase >= 26) {
            GameMain.setRoleSlot(selectedItem.cureType, targets[0]);
            endTurn(caster);
        }
    }

    /**
     * Any nonzero damage clears row 3, waking a sleeping unit, turns and strength alike.
     */
    private static void clearSleep(Sprite2 unit, int damage) {
        if (damage != 0 && unit.statusTimers[3][0] != 0) {
            unit.statusTimers[3] = new short[2];
        }
    }

    /**
     * Zero values are dropped. Type 0 draws damage digits and type 1 healing digits, while types 2
     * and 3 draw the two halves of image 174 as labels.
     */
    private void addFloatText(int value, int type, int x, int y) {
        if (value == 0) {
            return;
        }

        floatingTexts.addElement(new int[]{value, type, x, y, 0});
    }

    /**
     * Each state change zeroes cursor, records the old state in prevState, sets firstFrame and
     * resets the description page. Callers that need a cursor value set it afterwards.
     */
    public final void setState(byte newState) {
        cursor = 0;
        prevState = this.state;
        this.state = newState;
        firstFrame = true;
        GameCanvas.pageIndex = 0;
    }

    /**
     * Queues the frame: background, HUD, floating texts, units and the overlay of the current
     * state. The last queue argument is the depth, with backgrounds at 2, the HUD at 620, full
     * panels at 800 and result panels at 9999.
     */
    public final void draw() {
        // bgImageIds is indexed by the screen's battleBg, so battleBg must stay below its length
        // of 6.
        short bgIndex = bgImageIds[GameMain.screen.battleBg];
        SceneRenderer.queueImage(bgIndex, MapScene.cameraX, MapScene.cameraY, 20, (byte) 0, 2);
        GameMain.fillScreen(0, 1);

        SceneRenderer.queueImage(13, MapScene.cameraX, MapScene.cameraY + MapScene.screenHeight, 36, (byte) 0, 620);
        SceneRenderer.queueImage(13, MapScene.cameraX + MapScene.screenWidth / 2, MapScene.cameraY + MapScene.screenHeight, 36, (byte) 1, 620);

        if (!paused) {
            // The auto label shows for 3 of every 6 frames, so it blinks.
            if (autoMode && GameCanvas.frameTick % 6 < 3) {
                SceneRenderer.queueTextOutlined((byte) 4, "自动", MapScene.cameraX + 120, MapScene.cameraY + 50, 33, 0, 0xFF0000, 9999);
            }

            int frameX = MapScene.cameraX;
            int frameY = MapScene.cameraY + MapScene.screenHeight - 66;
            for (int j = 0; j < allies.length; j++) {
                // Ally status icons sit 67 px apart, starting 28 px from the left.
                canvas.drawUnitIcons(allies[j], frameX + 28 + j * 67, frameY, j, 620);
            }
        }

        // Floating texts age here, in draw, so each one lasts 9 drawn frames and rises with row 1
        // of frameOffsets.
        for (int i = 0; i < floatingTexts.size(); i++) {
            int[] textData = (int[]) floatingTexts.elementAt(i);
            int imgIdx = 0;
            int charW = 13;
            int charH = 17;

            switch (textData[1]) {
                case 0:
                    imgIdx = 15;
                    charW = 13;
                    charH = 17;
                    break;
                case 1:
                    imgIdx = 16;
                    charW = 13;
                    charH = 17;
                    break;
                case 2:
                    imgIdx = 174;
                    charW = 42;
                    charH = 22;
                    break;
                case 3:
                    imgIdx = 174;
                    charW = 42;
                    charH = 22;
                    break;
            }

            if (textData[1] == 2) {
                SceneRenderer.queueImageRegion(imgIdx, textData[2] - charW / 2, textData[3] + frameOffsets[1][textData[4]], 0, 0, 42, 22, 36, (byte) 0, textData[3] + 31);
            } else if (textData[1] == 3) {
                SceneRenderer.queueImageRegion(imgIdx, textData[2] - charW / 2, textData[3] + frameOffsets[1][textData[4]], 42, 0, 42, 22, 36, (byte) 0, textData[3] + 31);
            } else {
                // Digits are centred with 1 px gaps. Example: 125 has 3 digits, width 13 * 3 + 2 =
                // 41, so it starts 20 px left of x.
                byte digitCount = (byte) SceneRenderer.digitCount(textData[0]);
                int centeredX = textData[2] - (charW * digitCount + (digitCount - 1)) / 2;
                SceneRenderer.queueNumber(textData[0], imgIdx, centeredX + frameOffsets[0][textData[4]], textData[3] + frameOffsets[1][textData[4]], charW, charH, 1, 3, textData[3] + 31);
            }

            // i is stepped back after a removal so the entry that shifts into slot i is not
            // skipped.
            if (++textData[4] >= frameOffsets[0].length) {
                floatingTexts.removeElementAt(i);
                i--;
            }
        }

        // Enemies are queued before allies.
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].draw();
        }

        for (int i = 0; i < allies.length; i++) {
            allies[i].draw();
        }

        if (paused) {
            GameMain.fillScreen(0, 1);
        }

        switch (state) {
            case 0:
                if (!paused) {
                    canvas.drawTitle("战斗即将开始！");
                }
                break;
            case 1:
                break;
            case 2:
                // Auto mode can also act from draw, because both update and draw run the state 2
                // branch. Once it sets state 5, the other call no longer matches.
                if (autoMode) {
                    autoSelectAttack();
                } else {
                    drawTurnMarker(allies[selectedIndex].x, allies[selectedIndex].y);

                    int menuX = MapScene.cameraX;
                    int menuY = MapScene.cameraY + MapScene.screenHeight - 66;
                    SceneRenderer.queueImage(6, menuX, menuY, 36, (byte) 0, 620);
                    SceneRenderer.queueImage(6, menuX + 120, menuY, 36, (byte) 1, 620);

                    // Five entries of 26 by 13 px from image 14, spaced 29 px apart. The
                    // highlighted entry takes the lower row of the image.
                    for (int i = 0; i < 5; i++) {
                        SceneRenderer.queueImageRegion(14, menuX + 35 + i * 29, menuY - 5,
                                i * 26, i == cursor ? 13 : 0, 26, 13,
                                36, (byte) 0, 620);
                    }

                    // The sixth entry appears under the same condition that handleKey uses to let
                    // the cursor reach 5.
                    if (SceneLoader.eventFlags[17] == 1 && !autoLocked) {
                        SceneRenderer.queueImageRegion(20, menuX + 5 + 175, menuY - 5,
                                cursor == 5 ? 31 : 0, 25, 31, 18,
                                36, (byte) 0, 620);
                        if (5 == cursor) {
                            SceneRenderer.queueImageRegion(20, menuX + 5 + 175 + 8, menuY - 5 - 18,
                                    8, 0, 15, 25,
                                    36,
                                    GameCanvas.frameTick % 2 == 0 ? (byte) 0 : (byte) 1, 620);
                        } else {
                            SceneRenderer.queueImageRegion(20, menuX + 5 + 175 + 7, menuY - 5 - 18,
                                    38, 0, 17, 25,
                                    36,
                                    GameCanvas.frameTick % 2 == 0 ? (byte) 0 : (byte) 1, 620);
                        }
                    }

                    // The no-retreat overlay sits at x 35 + 116, over the fifth entry (35 + 4 * 29
                    // = 151).
                    if (!canRetreat) {
                        SceneRenderer.queueImage(193, menuX + 35 + 116, menuY - 5, 36, (byte) 0, 620);
                    }

                    canvas.drawTitle(allies[selectedIndex].name + "行动中");
                }
                break;
            case 3:
                break;
            case 4:
                switch (prevState) {
                    case 2:
                    case 7:
                    case 10:
                        drawSelection(actionType);
                        break;
                }
                break;
            case 5:
                break;
            case 6:
                break;
            case 7:
                int bagX = MapScene.cameraX;
                int baseY = MapScene.cameraY;
                int bagDepth = 800;
                canvas.drawBagGrid(bagX + 32, baseY + 58, canvas.gridItems, bagDepth);
                GameCanvas.drawSelector(baseY + 58 + 3, 1, bagDepth);
                // handleKey reads slotFilled in state 7.
                canvas.slotFilled = canvas.gridItems[canvas.cursor2][0] != 0;
                break;
            case 8:
                break;
            case 9:
                break;
            case 10:
                Sprite2 selectedAlly = allies[selectedIndex];
                int panelX = MapScene.cameraX;
                int panelY = MapScene.cameraY;
                int panelDepth = 800;
                canvas.drawFramePanel(selectedAlly, panelX + 32, panelY + 58, panelDepth);
                canvas.drawSlotPanel(selectedAlly, panelX + 32, panelY + 58, panelDepth);
                break;
            case 11:
                // The result sequence runs from draw, once per frame.
                onBattleEnd();
                break;
            case 12:
                canvas.drawItemGrid(MapScene.cameraX, MapScene.cameraY, canvas.shopSlots, 800);
                break;
            case 13:
                canvas.drawItemGrid(MapScene.cameraX, MapScene.cameraY, canvas.shopSlots, 800);
                canvas.drawBuyDialog(MapScene.cameraX, MapScene.cameraY, 810);
                break;
        }
    }

    /**
     * Default cursor when state 4 opens. Self and ally types start on the acting ally's slot, and
     * foe types start on the first living enemy, or 0 if none.
     */
    private int nextTargetIndex() {
        switch (actionType) {
            case 0:
            case 1:
            case 2:
            case 5:
            case 6:
                return selectedIndex;
            case 3:
            case 4:
            case 7:
                int firstTarget = 1;
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i].health > 0) {
                        return i;
                    }
                }
                return 0;
            default:
                return 0;
        }
    }

    public final void loadSkill(int skillId) {
        currentSkill = null;
        currentSkill = new SpriteDef(engine);
        currentSkill = GameMain.skills[skillId];
        // targetType is the targeting type, seen from the actor's side: 0 self, 1 one ally, 2 all
        // allies, 3 one foe, 4 all foes, 5 one fallen ally, 6 everyone, 7 two foes, 8 two allies.
        actionType = currentSkill.targetType;
    }

    /**
     * Whether the cursor may move onto a slot. Out-of-range slots return false, so callers can
     * probe cursor ± 1 and ± 2 freely. Group types return false, which keeps the cursor still.
     */
    private boolean isTargetable(byte actionType, int target) {
        switch (actionType) {
            case 0:
            case 2:
            case 4:
            case 6:
                return false;
            case 1:
            case 8:
                if (target >= 0 && target <= allies.length - 1) {
                    return allies[target].health > 0;
                }
                return false;
            case 3:
            case 7:
                if (target >= 0 && target <= enemies.length - 1) {
                    return enemies[target].health > 0;
                }
                return false;
            case 5:
                if (target >= 0 && target <= allies.length - 1) {
                    return allies[target].health <= 0;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Same checks as isTargetable, except that self and group types are always confirmable,
     * whatever the cursor holds.
     */
    private boolean isSelectable(byte actionType, int target) {
        switch (actionType) {
            case 0:
            case 2:
            case 4:
            case 6:
                return true;
            case 1:
            case 8:
                if (target >= 0 && target <= allies.length - 1) {
                    return allies[target].health > 0;
                }
                return false;
            case 3:
            case 7:
                if (target >= 0 && target <= enemies.length - 1) {
                    return enemies[target].health > 0;
                }
                return false;
            case 5:
                if (target >= 0 && target <= allies.length - 1) {
                    return allies[target].health <= 0;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Enemy HP bars are 40 px wide under each living enemy. Example: 150 of 300 HP fills 20 px.
     * Each bar is queued as background, fill and outline.
     */
    private void drawHpBars() {
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].health > 0) {
                Sprite2 enemy = enemies[i];
                int barCenterX = enemies[i].x;
                int barBaseY = enemies[i].y + 6;
                int barDepth = enemies[i].y + 31;
                SceneRenderer.queueRect((byte) 1, barCenterX - 20, barBaseY, 40, 4, true, 36, 3355443, barDepth);
                SceneRenderer.queueRect((byte) 1, barCenterX - 20, barBaseY, enemy.health * 40 / enemy.maxHealth, 4, true, 36, 16711680, barDepth);
                SceneRenderer.queueRect((byte) 1, barCenterX - 20, barBaseY, 40, 4, false, 36, 6684672, barDepth);
            }
        }
    }

    /**
     * Draws the selection overlay for state 4 and works out targetIndex, which confirm then uses
     * as the second target.
     */
    private void drawSelection(int actionType) {
        drawTurnMarker(allies[selectedIndex].x, allies[selectedIndex].y);

        // Two-target skills also mark the next living unit after the cursor
        byte navType = (byte) actionType;
        if (navType == 8 || navType == 7) {
            // The second mark goes to the next targetable slot after the cursor, wrapping around:
            // from 0 try 1 then 2, from 1 try 2 then 0, from 2 try 0 then 1. Slots past 2 get
            // none.
            switch (cursor) {
                case 0:
                    if (isTargetable(navType, 1)) {
                        targetIndex = 1;
                    } else if (isTargetable(navType, 2)) {
                        targetIndex = 2;
                    } else {
                        targetIndex = -1;
                    }
                    break;
                case 1:
                    if (isTargetable(navType, 2)) {
                        targetIndex = 2;
                    } else if (isTargetable(navType, 0)) {
                        targetIndex = 0;
                    } else {
                        targetIndex = -1;
                    }
                    break;
                case 2:
                    if (isTargetable(navType, 0)) {
                        targetIndex = 0;
                    } else if (isTargetable(navType, 1)) {
                        targetIndex = 1;
                    } else {
                        targetIndex = -1;
                    }
                    break;
                default:
                    targetIndex = -1;
                    break;
            }
        } else {
            targetIndex = -1;
        }

        switch (actionType) {
            case 0:
                canvas.drawTitle(allies[selectedIndex].name);

                drawTargetMarker(allies[selectedIndex].x - 30, allies[selectedIndex].y - 15, true);
                break;
            case 1:
            case 5:
            case 8:
                canvas.drawTitle(allies[cursor].name);
                drawTargetMarker(allies[cursor].x - 30, allies[cursor].y - 15, true);
                if (targetIndex != -1) {
                    drawTargetMarker(allies[targetIndex].x - 30, allies[targetIndex].y - 15, true);
                }
                break;
            case 2:
                canvas.drawTitle("我方全体");
                for (int i = 0; i < allies.length; i++) {
                    if (allies[i].health > 0) {
                        drawTargetMarker(allies[i].x - 30, allies[i].y - 15, true);
                    }
                }
                break;
            case 3:
            case 7:
                drawHpBars();
                // autoLocked hides the enemy's level as "??".
                canvas.drawTitle(enemies[cursor].name + " " + (autoLocked ? "??" : enemies[cursor].level + "") + "级");
                drawTargetMarker(enemies[cursor].x + 30, enemies[cursor].y - 15, false);
                if (targetIndex != -1) {
                    drawTargetMarker(enemies[targetIndex].x + 30, enemies[targetIndex].y - 15, false);
                }
                break;
            case 4:
                drawHpBars();
                canvas.drawTitle("敌方全体");
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i].health > 0) {
                        drawTargetMarker(enemies[i].x + 30, enemies[i].y - 15, false);
                    }
                }
                break;
            case 6:
                canvas.drawTitle("全部");
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i].health > 0) {
                        drawTargetMarker(enemies[i].x + 30, enemies[i].y - 15, false);
                    }
                }
                for (int i = 0; i < allies.length; i++) {
                    if (allies[i].health > 0) {
                        drawTargetMarker(allies[i].x - 30, allies[i].y - 15, true);
                    }
                }
                break;
        }
    }

    /**
     * Fills targets for the targeting type, seen from the acting unit: selectedIndex below 10
     * means an ally acts, so "own side" is allies and "other side" enemies, and the reverse for an
     * enemy.
     */
    public final void prepareTargets(int actionType) {
        targets = null;

        switch (actionType) {
            case 0:
            case 1:
            case 5:
                targets = new Sprite2[1];
                // Types 0, 1 and 5 take targetSlot on the actor's own side. For self targeting
                // targetSlot already holds the actor's slot, from nextTargetIndex or
                // pickTargetIndex.
                targets[0] = selectedIndex < 10 ? allies[targetSlot] : enemies[targetSlot];
                return;
            case 2:
                // Collects living units in slot order. Example: allies [fallen, alive, alive] give
                // a count of 2; at i = 0, j skips slot 0 (skipped becomes 1) and takes slot 1; at
                // i = 1, j starts at 2 and takes slot 2.
                byte aliveAllies = countAlive(selectedIndex < 10 ? allies : enemies);
                targets = new Sprite2[aliveAllies];
                byte skipped = 0;
                if (selectedIndex < 10) {
                    for (int i = 0; i < targets.length; i++) {
                        for (int j = i + skipped; j < allies.length; j++) {
                            if (allies[j].health > 0) {
                                targets[i] = allies[j];
                                break;
                            }
                            skipped++;
                        }
                    }
                } else {
                    for (int i = 0; i < targets.length; i++) {
                        for (int j = i + skipped; j < enemies.length; j++) {
                            if (enemies[j].health > 0) {
                                targets[i] = enemies[j];
                                break;
                            }
                            skipped++;
                        }
                    }
                }
                return;
            case 3:
                targets = new Sprite2[1];
                targets[0] = selectedIndex < 10 ? enemies[targetSlot] : allies[targetSlot];
                return;
            case 4:
                byte aliveEnemies = countAlive(selectedIndex < 10 ? enemies : allies);
                targets = new Sprite2[aliveEnemies];
                byte skipped2 = 0;
                if (selectedIndex < 10) {
                    for (int i = 0; i < targets.length; i++) {
                        for (int j = i + skipped2; j < enemies.length; j++) {
                            if (enemies[j].health > 0) {
                                targets[i] = enemies[j];
                                break;
                            }
                            skipped2++;
                        }
                    }
                } else {
                    for (int i = 0; i < targets.length; i++) {
                        for (int j = i + skipped2; j < allies.length; j++) {
                            if (allies[j].health > 0) {
                                targets[i] = allies[j];
                                break;
                            }
                            skipped2++;
                        }
                    }
                }
                return;
            case 6:
                // Type 6 lists every unit, fallen ones included, allies first. calcDamage then
                // marks only the living ones as affected, except for damageKind 1, which rolls
                // hits instead.
                targets = new Sprite2[allies.length + enemies.length];
                for (int i = 0; i < allies.length; i++) {
                    targets[i] = allies[i];
                }
                for (int i = allies.length; i < targets.length; i++) {
                    targets[i] = enemies[i - allies.length];
                }
                break;
            case 7:
                // A two-target skill falls back to one target when no second living unit was
                // found.
                if (secondTarget != -1) {
                    targets = new Sprite2[2];
                    targets[0] = selectedIndex < 10 ? enemies[targetSlot] : allies[targetSlot];
                    targets[1] = selectedIndex < 10 ? enemies[secondTarget] : allies[secondTarget];
                } else {
                    targets = new Sprite2[1];
                    targets[0] = selectedIndex < 10 ? enemies[targetSlot] : allies[targetSlot];
                }
                return;
            case 8:
                if (secondTarget != -1) {
                    targets = new Sprite2[2];
                    targets[0] = selectedIndex < 10 ? allies[targetSlot] : enemies[targetSlot];
                    targets[1] = selectedIndex < 10 ? allies[secondTarget] : enemies[secondTarget];
                } else {
                    targets = new Sprite2[1];
                    targets[0] = selectedIndex < 10 ? allies[targetSlot] : enemies[targetSlot];
                }
                return;
        }
    }

    /**
     * Counts units with health above 0. Types 2 and 4 size targets with it.
     */
    private static byte countAlive(Sprite2[] units) {
        byte count = 0;
        for (int i = 0; i < units.length; i++) {
            if (units[i].health > 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * True when index is the acting unit's slot. It returns false during the intro and whenever
     * selectedIndex is above 10.
     */
    final boolean isSelected(int index) {
        if (state == 0 || selectedIndex > 10) {
            return false;
        }
        return selectedIndex == index;
    }

    /**
     * Turn marker under the unit. It cycles rows 0, 1, 2, 1 of image 8, each 8 px high, one per
     * frame tick.
     */
    private void drawTurnMarker(int x, int y) {
        byte[] sequence = {0, 1, 2, 1};
        SceneRenderer.queueImageRegion(8, x - 11, y + 4, 0, sequence[GameCanvas.frameTick % sequence.length] << 3, 22, 8, 36, (byte) 0, 31);
    }

    /**
     * Bouncing target arrow: 16 px frames 0, 0, 1, 1, 2, 2, 1, 1 by frame tick, flipped when
     * facing is true. It sits just above the unit's own depth.
     */
    private void drawTargetMarker(int x, int y, boolean facing) {
        byte[] bounceSequence = {0, 0, 1, 1, 2, 2, 1, 1};
        SceneRenderer.queueImageRegion(7, x - 8, y + 9, bounceSequence[GameCanvas.frameTick % bounceSequence.length] << 4, 0, 16, 13, 36, facing ? (byte) 1 : (byte) 0, y + 40);
    }

    /**
     * Summed over all enemies, fallen or not. onBattleEnd multiplies it for the points award and
     * the summary line.
     */
    private static int sumEnemyPoints() {
        int total = 0;
        for (int i = 0; i < enemies.length; i++) {
            // An enemy's points field is the experience it is worth.
            total += (int) enemies[i].points;
        }
        return total;
    }

    /**
     * Also summed over all enemies. It is multiplied by goldMultiplier when awarded.
     */
    private static int sumEnemyGold() {
        int total = 0;
        for (int i = 0; i < enemies.length; i++) {
            // An enemy's goldReward is the gold it is worth.
            total += enemies[i].goldReward;
        }
        return total;
    }

    /**
     * Same check as areAlliesDown. state 1 and onBattleEnd use it to detect a lost battle.
     */
    private boolean hasNoLivingAllies() {
        for (int i = 0; i < allies.length; i++) {
            if (allies[i].health > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * This is seen from the acting enemy. Types 1 and 8 pick among enemies, 3 and 7 among allies,
     * and type 0 is the enemy itself. The retry loops rely on state 1 having found a living unit on
     * each side.
     */
    private byte pickTargetIndex(byte actionType) {
        byte target = 0;
        switch (actionType) {
            case 0:
                target = (byte) (selectedIndex - 10);
                break;
            case 1:
            case 8:
                target = (byte) GameMain.randomUpTo((int) (enemies.length - 1));
                while (enemies[target].health <= 0) {
                    target = (byte) GameMain.randomUpTo((int) (enemies.length - 1));
                }
                break;
            case 2:
            case 4:
            case 6:
                // Group types ignore targetSlot in prepareTargets, so 0 is a placeholder.
                target = 0;
                break;
            case 3:
            case 7:
                target = (byte) GameMain.randomUpTo((int) (allies.length - 1));
                while (allies[target].health <= 0) {
                    target = (byte) GameMain.randomUpTo((int) (allies.length - 1));
                }
                break;
        }
        return target;
    }

    /**
     * Returns the battle index of a unit flagged to counter, or -1 when none is flagged. Enemies
     * are scanned after allies and later matches overwrite earlier ones, so a flagged enemy is
     * returned ahead of any flagged ally.
     */
    private byte findFlaggedUnit() {
        byte index = -1;
        for (int i = 0; i < allies.length; i++) {
            if (allies[i].visible) {
                index = (byte) i;
            }
        }
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].visible) {
                index = (byte) (i + 10);
            }
        }
        return index;
    }
}
