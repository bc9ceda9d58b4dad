/*
 * Runs one turn-based battle: initBattle loads both sides, tick advances a phase machine each
 * frame, handleKey applies keys by phase, and render draws the scene and, in victoryState, also
 * drives rewards and the exit. selectState picks the next actor by priority or a pending extra
 * turn, and poisonState settles poison, stun, sleep and buff counts. The command menu or
 * enemySkillState then leads to attackState, where hits precomputed by prepareTargets land on
 * scripted frames before finishTurn loops back. setPhase zeroes the shared menuCursor and records
 * previousPhase, so values meant for the next phase must be set after it.
 */
import java.util.Vector;

/**
 * Most battle state is static, so enemyUnits, currentAction, menuCursor, autoMode, turnCounter and
 * the flags are shared by every instance and carry over between battles unless initBattle,
 * setPhase or a phase step resets them. Actor indexes follow one convention everywhere: 0 to 9
 * address playerUnits, and 10 or more address enemyUnits[index - 10].
 */
public final class BattleScreen 
{
	// 主程序类的引用
	static GameWorld painter;
	// 画布的引用
	GameCanvas context;
	// 玩家方单位引用
	Hero[] playerUnits;
	// 敌方单位引用
	static Hero[] enemyUnits;
	// 记录当前行动
	static Requirement currentAction;
	// 使用物品时的当前物品
	private Item currentEffect;
	// 菜单光标
	static int menuCursor = 0;
	// 次要目标索引
	static int altTargetIndex = 0;
	// 行为类型，用于映射目标范围
	public byte actionType;
	static final byte inputAcceptCode = 10;
	// 当前执行步骤
	static int stepCounter = 0;
	// 当前状态
	byte phase = 0;
	// 前一状态
	byte previousPhase = 0;
	// 战斗结果
	public static int battleResult;
	// 是否可用按键
	private boolean inputReady = true;
	// 是否能逃跑
	static boolean canEscape = true;
	// 是否隐藏敌人信息
	static boolean hideEnemyInfo = false;
	// 自动行动
	static boolean autoMode;
	// 轮次计数
	static int turnCounter;
	// 暂停标记
	static boolean paused;
	// 逃跑是否成功
	static boolean reviveReady = false;
	static byte lastCommand = -1;
	// 状态常量定义
	protected static final byte
		// 无状态
		noneState = -1,
		// 战斗开场
		menuState = 0,
		// 决定行动单位
		selectState = 1,
		// 玩家指令菜单
		autoState = 2,
		// 敌方出招
		enemySkillState = 3,
		// 选择目标
		commandState = 4,
		// 回合开始的状态结算
		poisonState = 6,
		// 执行行动
		attackState = 5,
		// 道具菜单
		itemState = 7,
		// 使用道具
		moveState = 9,
		// 技能菜单
		spellState = 10,
		// 战斗结算
		victoryState = 11,
		// 商店列表
		escapeState = 12,
		// 购买确认
		settingsState = 13;
	// 战斗画面定位常量
	public static final short 
		// 中间列
		midColumn = 40,
		// 前排列
		frontColumn = 65,
		// 上面的排
		upperRow = 140,
		// 中间排
		middleRow = 170,
		// 下面排
		lowerRow = 210;
	// 暂时的消息内容
	String[] messageLines;
	// 信息显示计数
	int messageTick;
	// 经验倍数
	static byte bonusMultiplier = 2;
	// 经验因子
	static byte expFactor = 2;
	// 金币因子
	static byte goldFactor = 2;
	// 掉落物品几率
	byte rewardChance = 8;
	// 主要目标索引
	byte targetIndex;
	// 次要目标索引
	byte secondTargetIndex;
	static final byte rowCapacity = 5;
	static final byte columnCount = 3;
	/**
	 * Counts applyFrameHits calls during the current action; a hit lands when it equals an entry
	 * of currentAction.frames. finishTurn and tryFollowUp reset it to 0, so each action or
	 * replayed follow-up counts its frames from the start.
	 */
	private int effectFrame;
	// 数字弹出的偏移
	byte[][] animOffsets = 
	{
	{0, 0, 0, 0, 0, 0, 0, 0, 0},
	{0, -8, -15, -20, -23, -24, -25, -25, -25}
	};
		/**
		 * Live popups, each an int[5] of {value, type, x, y, frame}: addEffect appends one,
		 * updateEffects draws it and advances frame, removing it after 9 frames, the length of
		 * each animOffsets row. Types 0 and 1 draw value as a number, types 2 and 3 draw a fixed
		 * badge.
		 */
		Vector effects = new Vector();
	// 战斗背景图片
	public static final short [] musicTable = 
	{
		0,
		1,
		1,
		1,
		1,
		1
	};
	// 战斗目标
	private Hero[] targets;
	// 当前行动单位索引（敌方加10）
	byte actorIndex = 0;
	// 血量
	int totalHp;
	// 气
	int totalMp;
	// 最大血量
	int totalMaxHp;
	// 最大气
	int totalMaxMp;
	

    /**
     * Assigns the static painter field, so constructing another BattleScreen replaces the world
     * reference seen by every instance; the canvas comes from the shared GameCanvas.cw.
     */
    public BattleScreen(GameWorld painter) 
    {
    	this.painter = painter;
    	context = GameCanvas.cw;
    }
    
    /**
     * 初始化战斗
     */
	public void initBattle(byte[] playerIds, byte[] enemyIds) 
	{	
		// 加载玩家方单位
		playerUnits = new Hero[playerIds.length];
		// Player units are the world's own Hero objects, referenced rather than copied, so HP, MP,
		// experience and level changes made here persist on those heroes after the battle.
		for (int i = 0; i < playerIds.length; i++) 
		{
			playerUnits[i] = painter.heroes[playerIds[i]];
		}

		// 加载敌方单位
		enemyUnits = new Hero[enemyIds.length];
		for (int i = 0; i < enemyIds.length; i++) 
		{			
			enemyUnits[i] = new Hero(painter);		
			// Enemies are new Hero objects each battle; their level and max HP come from
			// painter.enemyLevels and painter.enemyMaxHp by slot position i, not by enemy id, so
			// both arrays need at least enemyIds.length entries.
			enemyUnits[i].setup(enemyIds[i],painter.enemyLevels[i], painter.enemyMaxHp[i]);
		}

		// 准备就绪
		painter.inputBlocked = false;	
		
		// 布局双方单位
		layoutUnits();
		
		// 重置标记
		resetUnitFlags();
		
		// 初始关闭自动
		autoMode = false;
		
		// Holds the result of the flee roll; cleared at the start so no earlier result is read
		// before this battle rolls its own.
		reviveReady = false;

		painter.redrawNeeded = true;
		
		// 从第一轮开始
		turnCounter = 0;		
	}

	/**
	 * 销毁战斗
	 */
	public void releaseBattle() 
	{
		// Drops the unit arrays and the current action and item; tick and render index playerUnits
		// and enemyUnits, so neither may run again until initBattle. targets, effects and the
		// static counters are left as they are.
		playerUnits = null;
		enemyUnits = null;
		currentAction = null;
		currentEffect = null;
	}
	
	/**
	 * 布局单位
	 */
    private void layoutUnits() 
    {
		// 布局玩家单位
		switch (playerUnits.length) 
		{
			// Player units are placed on the right, measured back from StageMap.screenWidth; on a
			// 240-pixel-wide screen frontColumn 65 gives x 175 and midColumn 40 gives x 200, so
			// the middle unit of three stands nearer the edge. A lone unit sits on middleRow, two
			// units split between upperRow and lowerRow.
			case 1:
				playerUnits[0].posX = StageMap.screenWidth - frontColumn;
				playerUnits[0].posY = middleRow;
				break;
			case 2:
				playerUnits[0].posX = StageMap.screenWidth - frontColumn;
				playerUnits[0].posY = upperRow;
				playerUnits[1].posX = StageMap.screenWidth - frontColumn;
				playerUnits[1].posY = lowerRow;
				break;
			case 3:
				playerUnits[0].posX = StageMap.screenWidth - frontColumn;
				playerUnits[0].posY = upperRow;
				playerUnits[1].posX = StageMap.screenWidth - midColumn;
				playerUnits[1].posY = middleRow;
				playerUnits[2].posX = StageMap.screenWidth - frontColumn;
				playerUnits[2].posY = lowerRow;
				break;
			default:
				break;
		}
	
		// 布局敌方单位
		switch (enemyUnits.length) 
		{
			// Enemies use the same column constants measured from the left edge, mirroring the
			// player formation. Group sizes other than 1 to 3 match no case on either side and
			// keep whatever posX and posY their objects already had.
			case 1:
				enemyUnits[0].posX = frontColumn;
				enemyUnits[0].posY = middleRow;
				break;
			case 2:
				enemyUnits[0].posX = frontColumn;
				enemyUnits[0].posY = upperRow;
				enemyUnits[1].posX = frontColumn;
				enemyUnits[1].posY = lowerRow;
				break;
			case 3:
				enemyUnits[0].posX = frontColumn;
				enemyUnits[0].posY = upperRow;
				enemyUnits[1].posX = midColumn;
				enemyUnits[1].posY = middleRow;
				enemyUnits[2].posX = frontColumn;
				enemyUnits[2].posY = lowerRow;
				break;
			default:
				break;
		}
		// 设置玩家方单位属性
		for (int i = 0; i < playerUnits.length; i++) 
		{
			// 标记为玩家方
			playerUnits[i].isEnemy = false;								
			// isEnemy is assigned before refresh(), so the side flag is already set when refresh
			// runs.
			playerUnits[i].refresh();									
		}

		// 设置敌方单位属性
		for (int i = 0; i < enemyUnits.length; i++) 
		{
			// 标记为敌方
			enemyUnits[i].isEnemy = true;								
			enemyUnits[i].refresh();									
		}
    }
    
    /**
     * 重置命中标记
     */
	private void resetUnitFlags() 
	{
		// 清除玩家方标记
		for (int i = 0; i < playerUnits.length; i++) 
		{
			// These three fields describe only the action in progress: canAct marks whether a
			// target is affected, hitResults holds its per-frame amounts, and acted on the acting
			// unit selects the boosted multiplier. Clearing them after every turn keeps applyHit
			// and healUnit from reusing a finished action's values.
			playerUnits[i].acted = false;
			playerUnits[i].canAct = false;
			playerUnits[i].hitResults = null;
		}

		// 清除敌方标记
		for (int i = 0; i < enemyUnits.length; i++) 
		{
			enemyUnits[i].acted = false;
			enemyUnits[i].canAct = false;
			enemyUnits[i].hitResults = null;
		}
	}

	/**
	 * 战斗按键处理
	 */
	public void handleKey(int key)
	{		
		// 按下[0]取消自动行动
		if(key == '0')
		{
			// The '0' key clears auto mode in every phase before the switch runs. In autoState the
			// same key then reaches case '0' below and toggles the flag, so pressing 0 in the
			// command menu always leaves autoMode true.
			autoMode = false;
		}
		
		// 根据当前状态处理
		switch(phase)
		{
		
			// 指令菜单
			case autoState:
			{
				if (inputReady) 
				{
					// 按键处理
					switch (key) 
					{
						// -6, -5 and 53 all confirm; 53 is the character code of '5', and likewise
						// 54, 52, 56 and 50 are '6', '4', '8' and '2', so the number pad mirrors
						// the negative key codes paired with them throughout this method.
						case -6:
						case -5:
						case 53: 
						{
							switch (menuCursor) 
							{
								// 攻击
								case 0: 
								{
									// Attack uses the job-dependent basic skill from chooseSkill;
									// setCurrentAction also loads actionType, which
									// selectTargetIndex reads for the first cursor position.
									setCurrentAction(chooseSkill(playerUnits[actorIndex]));												

									// 切换到目标选择
									setPhase(commandState);
									// menuCursor is assigned after setPhase because setPhase
									// zeroes it; in the other order the target cursor would always
									// open on 0.
									menuCursor = selectTargetIndex();
									break;
								}
								// 技能
								case 1: 
								{
									setPhase(spellState);
									// Resets the highlighted skill so the skill menu opens on its
									// first entry.
									context.skillIndex = 0;
									break;
								}
								// 道具
								case 2: 
								{
									// Resets the bag cursor and calls rebuildSlotTable before
									// itemState starts drawing, so the slot table is prepared
									// before drawSkillMenu and the confirm handler read it.
									context.cursor = 0;
									context.rebuildSlotTable();
									setPhase(itemState);
									break;
								} 
								// 购买
								case 3: 
								{
									// Opens escapeState, which this class uses as the shop list,
									// offering item ids 0 to 14 with buyRatePercent at 200;
									// backing out of the shop sets it to 100 again.
									context.setShopItems(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14});
									context.cursor = 0;
									// 价格倍率
									GameCanvas.buyRatePercent = 200;
									setPhase(escapeState);
									break;
								} 
								// 逃跑 
								case 4: 
								{
									// 判断能否逃跑
									if (canEscape) 
									{
										// Skill 93 is loaded as the current action and played
										// through attackState like any other action; reviveReady
										// is cleared so only the roll made during that action
										// decides the outcome.
										setCurrentAction(93);
										setPhase(attackState);
										stepCounter = 0;
										reviveReady = false;
									} 
									else
									{
										GameCanvas.showMessages(new String[]{"不能逃跑！"});
									}
									break;
								}
								// 自动 
								case 5:
								{
									GameCanvas.switchScreen(11);															
									break;
								}
							}
							break;
						}
						// Right moves the cursor forward with wraparound. The sixth entry (index
						// 5) exists only when SceneLoader.flags[17] is 1 and enemy info is not
						// hidden, the same condition drawCommandMenu uses to draw it; otherwise
						// the cursor wraps after index 4.
						case -4:
						case 54: 
						{
							// 数字键6
							menuCursor++;
							// 根据条件调整光标
							if ((SceneLoader.flags[17] == 1) && !hideEnemyInfo) 
							{
								if (menuCursor > 5)
								{
									menuCursor = 0;
								}
							} 
							else 
							{
								if (menuCursor > 4)
								{
									menuCursor = 0;
								} 
							}
							break;
						}
						// Left wraps the other way, to 5 or to 4 under the same condition.
						case -3:
						case 52: 
						{
							// 数字键4
							menuCursor--;
							// 根据条件调整光标
							if ((SceneLoader.flags[17] == 1) && !hideEnemyInfo) 
							{
								if (menuCursor < 0)
								{
									// 设置为最后一项
									menuCursor = 5;
								} 
							} 
							else 
							{
								if (menuCursor < 0)
								{
									menuCursor = 4;
								} 
							}
							break;
						}
						// 数字键0
						case '0':
						{
							// 切换自动模式
							autoMode = !autoMode;
							break;
						}
					}
				}
				break;
			}
			// 选择目标
			case commandState:
			{
				// 按键处理
				switch(key) 
				{
					// 返回
					case -11:
					// Back returns to the menu that opened target selection. setPhase then stores
					// commandState as previousPhase and zeroes menuCursor, so the reopened menu
					// starts at its first entry.
					case -7:
					{
						setPhase(previousPhase);
						break;
					}
					// 确认
					case -6:
					case -5:
					case 53:
					{
						// previousPhase tells which menu opened target selection: the command or
						// skill menu confirms a skill, itemState confirms an item.
						switch(previousPhase)
						{
							// For a skill, a valid cursor becomes targetIndex and the highlighted
							// secondary target becomes secondTargetIndex; altTargetIndex was set
							// by the last drawTargetInfo call, so it matches what was framed on
							// screen. selectTargets must run before prepareTargets, which fills
							// hitResults for the array it builds, and stepCounter restarts so
							// performSkillAction begins at its first step.
							case autoState:
							case spellState:
							{
								// 判断目标是否满足条件
								if(isValidTarget(actionType,menuCursor))
								{
									// 记录主要目标
									targetIndex = (byte)menuCursor;
									// 记录次要目标
									secondTargetIndex = (byte)altTargetIndex;
									// 选择目标
									selectTargets(actionType);																	
									// 执行攻击前的准备
									prepareTargets(playerUnits[actorIndex]);									
									// 行动动画
									setPhase(attackState);
									// 重置计数
									stepCounter = 0;						
									// 触发行动
									painter.startSkill(playerUnits[actorIndex], currentAction);
																	
									break;
								}
								else
								{
									GameCanvas.showMessages(new String[]{"目标不符合"});
								}	
								break;
							}
							// 道具选择
							case itemState:
							{
								// 判断目标是否满足条件
								if(isValidTarget(actionType,menuCursor))
								{
									// 记录主要目标
									targetIndex = (byte)menuCursor;
									// 记录次要目标
									secondTargetIndex = (byte)altTargetIndex;
									// 重新计算血量
									recalcTotals();
									// 目标状态未满或道具无回复效果
									if
									(
										playerUnits[targetIndex].hp != playerUnits[targetIndex].maxHp && currentEffect.hpRate != 0 || playerUnits[targetIndex].mp != playerUnits[targetIndex].maxMp && currentEffect.mpRate != 0 
										|| actionType == 2 &&  totalHp != totalMaxHp && currentEffect.hpRate != 0 
										|| actionType == 2 &&  totalMp != totalMaxMp && currentEffect.mpRate != 0 
										|| currentEffect.hpRate == 0 && currentEffect.mpRate == 0
									)
									{
										// 选择目标
										selectTargets(actionType);
										// 重置计数
										stepCounter = 0;
										// Item use skips prepareTargets: performMove reads
										// currentEffect directly and restores HP and MP over its
										// own step timeline.
										painter.setPendingPosition(context.slotIndex[context.cursor], 1, (byte)0, false);
										// 切换到使用道具状态
										setPhase(moveState);	
																					
										break;
									}
									else
									{
										// Reached when the gate above fails: the chosen unit's HP
										// is full or the item has no hpRate, its MP is full or the
										// item has no mpRate, and for party-wide items (actionType
										// 2) the summed totals from recalcTotals are full as well.
										// An item with both rates 0 always passes the gate.
										GameCanvas.showMessages(new String[]{"目标状态已满"});
									}	
								}
								else
								{
									GameCanvas.showMessages(new String[]{"目标不符合"});
								}			
								break;
							}
						}
						break;
					}
					case -2:
					case 56:
					{
						// Down tries the slot one after the cursor, then two after, two before and
						// one before, taking the first that canTarget accepts. With three enemies
						// and the cursor on 2, +1 and +2 fall out of range, so the cursor wraps to
						// 0 if that enemy lives. Target types that canTarget always rejects leave
						// the cursor where it is.
						if(canTarget(actionType,menuCursor + 1)) menuCursor += 1; else if(canTarget(actionType,menuCursor + 2)) menuCursor += 2; else if(canTarget(actionType,menuCursor - 2)) menuCursor -= 2; else if(canTarget(actionType,menuCursor - 1)) menuCursor -= 1; 
						break;
					}
					case -1:
					case 50:
					{
						// Up tries the same offsets in reverse order: one before, two before, two
						// after, one after.
						if(canTarget(actionType,menuCursor - 1)) menuCursor -= 1; else if(canTarget(actionType,menuCursor - 2)) menuCursor -= 2; else if(canTarget(actionType,menuCursor + 2)) menuCursor += 2; else if(canTarget(actionType,menuCursor + 1)) menuCursor += 1; 
						break;
					}
				}
				break;
			}
			
			// 技能菜单
			case spellState:
			{
				switch(key) 
				{
					// 返回
					case -11:
					// Back from the skill menu always returns to the command menu.
					case -7:
					{
						// 返回到指令菜单
						setPhase(autoState);
						break;
					}
					// 确认
					case -6:
					// Confirm does nothing when the unit has no skill list. Otherwise skillIndex
					// indexes skillIds, and the skill id found there indexes painter.skills.
					case -5:
					case 53:
					{
						// 是否有技能
						if(playerUnits[actorIndex].skillIds != null)
						{
							// 是否可以施放
							if(painter.canCastSkill(playerUnits[actorIndex], painter.skills[playerUnits[actorIndex].skillIds[context.skillIndex]], true))
							{
								// 设置技能为当前选中技能
								setCurrentAction(playerUnits[actorIndex].skillIds[context.skillIndex]);					
								// 切换到选择目标状态
								setPhase(commandState);
								// As in the attack path, the initial target cursor is set after
								// setPhase, which would otherwise zero it.
								menuCursor = selectTargetIndex();
							}
							else
							{
								// When casting is refused and the skill has a cost, useSpirit
								// chooses which resource the message names; a refused zero-cost
								// skill gives no message and the menu stays open.
								if(painter.skills[playerUnits[actorIndex].skillIds[context.skillIndex]].cost != 0)
								{
									if(painter.skills[playerUnits[actorIndex].skillIds[context.skillIndex]].useSpirit != 0)
									{
										GameCanvas.showMessages(new String[]{"神不足！"});
									}										
									else
									{
										GameCanvas.showMessages(new String[]{"气不足！"});
									}																					
								}							
							}
						}
						break;
					}
					case -2:
					case 56:
					{
						// Down moves to the next skill and stops at context.menuCursor - 1 instead
						// of wrapping; pageIndex returns to 0 whenever the highlight moves.
						context.skillIndex = (byte)((context.skillIndex == context.menuCursor - 1) ? context.menuCursor - 1 : context.skillIndex + 1);
						GameCanvas.pageIndex = 0;
						break;
					}
					case -1:
					case 50:
					{
						// Up stops at 0 rather than wrapping.
						context.skillIndex = (byte)((context.skillIndex == 0) ? 0 : context.skillIndex - 1);
						GameCanvas.pageIndex = 0;
						break;
					}
					
					case '0':
					{
						// '0' advances pageIndex and wraps to 0 after the last page; with
						// pageCount 3 it runs 0, 1, 2, 0.
						GameCanvas.pageIndex = (byte)((GameCanvas.pageIndex == GameCanvas.pageCount - 1) ? 0 : GameCanvas.pageIndex + 1);
						break;
					}
				}
				break;
			}
			
			// 选择物品
			case itemState:
			{
				switch(key)
				{
					case -11:
					case -7:
					{
						// 返回指令菜单
						setPhase(autoState);	
						break;
					}
					case -6:
					case -5:
					case 53:
					{
						// canUpgrade is written by drawSkillMenu on every render from the slot
						// under the cursor, so confirm proceeds only when the drawn slot is not
						// empty. The third byte of a bag entry is taken as the item id, the same
						// layout mergeBagEntry receives as {1, 1, id}; the target cursor then
						// starts at 0 because setPhase zeroes it.
						if(context.canUpgrade)
						{
							setCurrentEffect(painter.bag[context.slotIndex[context.cursor]][2]);
							// 选择目标
							setPhase(commandState);
						}
						
						break;
					}
					case -4:
					case 54:
					{
						GameCanvas.pageIndex = 0;
						// Right moves one slot and stays put at painter.bagSize - 1; left likewise
						// stays at 0.
						context.cursor = (byte)((context.cursor + 1 < painter.bagSize) ? context.cursor + 1 : context.cursor);
						break;
					}
					
					case -3:
					case 52:
					{
						context.cursor = (byte)((context.cursor - 1 >= 0) ? context.cursor  - 1 : context.cursor);
						break;
					}
					
					case -2:
					case 56:
					{
						GameCanvas.pageIndex = 0;
						// Down jumps a row of context.columns slots and is refused when that would
						// reach painter.bagSize; with 4 columns and 10 slots, cursor 5 moves to 9
						// but cursor 6 stays.
						context.cursor = (byte)((context.cursor + context.columns < painter.bagSize) ? context.cursor + context.columns : context.cursor);
						
						break;
					}
					
					case -1:
					case 50:
					{
						GameCanvas.pageIndex = 0;
						context.cursor = (byte)((context.cursor - context.columns >= 0) ? context.cursor  - context.columns : context.cursor);
						break;
					}
					
					case '0':
					{
						GameCanvas.pageIndex = (byte)((GameCanvas.pageIndex == GameCanvas.pageCount - 1) ? 0 : GameCanvas.pageIndex + 1);
						break;
					}
				}
				break;
			}
			// Once the ending sequence has run at least 3 steps, any key sets menuCursor to 100,
			// the value at which checkBattleEnd ends the battle, and restarts stepCounter and
			// messageTick.
			case victoryState:
			{	
				// 步骤计数已满足条件
				if(stepCounter >= 3)
				{
					// 进入结束
					menuCursor = 100;
					// 重置状态
					stepCounter = 0;
					messageTick = 0;
				}
				break;
			}
			// 商店列表
			case escapeState:
			{
				// 按键处理
				switch(key) 
				{
					// Backing out also restores buyRatePercent to 100, undoing the 200 set when
					// the shop was opened from the command menu.
					case -11:
					case -7:
					{
						// 返回指令菜单
						setPhase(autoState);
						
						// 恢复价格倍率
						GameCanvas.buyRatePercent = 100;
						break;
					}
					
					// Only a shop row whose first value is nonzero can be bought; the quantity
					// starts at 1 in the confirmation panel.
					case -6:
					case -5:
					case 53:
					{
						// 确保商品项存在
						if(context.shopItems[context.cursor][0] != 0)
						{
							// 初始化购买数量
							context.buyQuantity = 1;
							// 切换到购买确认
							setPhase(settingsState);
						}
						break;
					}
					case -4:
					case 54:
					{
						// Shop navigation is bounded by painter.bagSize and context.columns, the
						// same limits the item grid uses.
						context.cursor = (byte)(((context.cursor + 1) < painter.bagSize) ? context.cursor + 1 : context.cursor);										
						break;
					}
					case -3:
					case 52:
					{																
						context.cursor = (byte)(((context.cursor - 1) >= 0) ? context.cursor  - 1 : context.cursor);
						break;
					}
					case -2:
					case 56:
					{
						context.cursor = (byte)(((context.cursor + context.columns) < painter.bagSize) ? context.cursor + context.columns : context.cursor);										
						break;
					}
					case -1:
					case 50:
					{																
						context.cursor = (byte)(((context.cursor - context.columns) >= 0) ? context.cursor  - context.columns : context.cursor);
						break;
					}
					case '0':
					{
						GameCanvas.pageIndex = (byte)((GameCanvas.pageIndex == GameCanvas.pageCount - 1) ? 0 : GameCanvas.pageIndex + 1);
						break;
					}
				}
				break;
			}
			// 购买确认
			case settingsState:
			{
				// 按键处理
				switch(key) 
				{
					// Only -7 backs out of the confirmation; -11 is not handled in this phase,
					// unlike the others.
					case -7:
					{
						setPhase(escapeState);
						break;
					}
					case -6:
					case -5:
					case 53:
					{
						// itemIndex 0 is the yes option and only sets context.confirmPending; no
						// purchase is made in this method. itemIndex 1 returns to the list and
						// resets the choice to yes.
						switch(context.itemIndex)
						{
							// 是
							case 0:
							{
								context.confirmPending = true;
								break;
							}
							// 取消
							case 1:
							{
								setPhase(escapeState);
								// 重置选项
								context.itemIndex = 0;
								break;
							}
						}
						break;
					}
					case -4:
					case -3:
					case 52:
					case 54:
					{
						// Left or right toggles itemIndex between 0 and 1.
						context.itemIndex = (byte)((context.itemIndex == 0) ? 1 : 0);
						break;
					}
					case -2:
					case 56:
					{
						// Down lowers the quantity and wraps from 1 to 9; up raises it and wraps
						// from 9 to 1, so starting from 1 the quantity always stays within 1 to 9.
						context.buyQuantity = (byte)((context.buyQuantity == 1) ? 9 : context.buyQuantity - 1);
						break;
					}
					case -1:
					case 50:
					{
						context.buyQuantity = (byte)((context.buyQuantity == 9) ? 1 : context.buyQuantity + 1);
						break;
					}
				}
				break;
			}
				
		}		
	}
	
	/**
	 * 选择技能
	 */
	private byte chooseSkill(Hero playerUnit) 
	{
		// 无职业
        if(playerUnit.jobType == 0)
        {
        	// 普通攻击
            return 0;
        }
        
        // Each job checks three skill ids from highest to lowest with painter.hasBuff and returns
        // the first one found, else its base skill 1 or 2; a job-1 unit holding both 34 and 36
        // attacks with 36. Any other job, like job 0, uses skill 0.
        switch(playerUnit.jobType)
        {
            case 1:
            {
                if(painter.hasBuff(playerUnit, 36))
                    return 36;
                if(painter.hasBuff(playerUnit, 35))
                    return 35;
                if(painter.hasBuff(playerUnit, 34))
                    return 34;
                else
                	return 1;
            }
            case 2:
            {
                if(painter.hasBuff(playerUnit, 53))
                    return 53;
                if(painter.hasBuff(playerUnit, 52))
                    return 52;
                if(painter.hasBuff(playerUnit, 51))
                    return 51;
                else
                    return 2;
            }
        }
		return 0;
	}
	
	/**
	 * 更新战斗状态
	 */
	public void tick() 
	{
		// 更新战斗中偏移量
		painter.updateScroll();

		// 更新玩家方动画
		for (int i = 0; i < playerUnits.length; i++) 
		{
			// Unit animations advance even while paused; only the battle logic below is skipped.
			playerUnits[i].tickAnim();
		}
		
		// 更新敌方动画
		for (int i = 0; i < enemyUnits.length; i++) 
		{
			enemyUnits[i].tickAnim();
		}

		// 游戏暂停则跳过逻辑
		if(paused) 
		{			
			return;
		}
		
		// 根据当前阶段分支
		switch (phase) 
		{
			// 战斗开始
			case menuState: 
			{
				// 当 menuCursor 达到阈值时切换阶段
				if (++menuCursor >= 10) 
				{
					// menuCursor counts ticks in the opening phase; starting from 0 it reaches 10
					// and moves to selectState on the tenth tick.
					setPhase(selectState);
				}
				break;
			}
			
			// 决定行动单位
			case selectState: 
			{
				// 玩家全灭 或 敌人全灭？
				if (isPartyDefeated() || isEnemyPartyDefeated()) 
				{
					// 战斗结束
					if (isPartyDefeated()&&!hideEnemyInfo) 
					{
						// A player wipe in a battle without hidden enemy info goes to screen 2
						// when Billing.smsCounts[0] is 0. In every other ending victoryState runs
						// checkBattleEnd, which decides again between defeat and victory.
						if (Billing.smsCounts[0] == 0) 
						{
							GameCanvas.switchScreen(2);
						} 
						else
						{						
							setPhase(victoryState);
							stepCounter = 0;
						}
					} 
					else 
					{
						
						setPhase(victoryState);
						stepCounter = 0;
					}
				} 
				else 
				{
					// 尝试找到获得额外行动的单位					
					if ((actorIndex = findMarkedUnit()) != -1) 
					{						
						// A unit flagged with extraTurn acts at once with a basic action, skipping
						// poisonState and the command menu: players use chooseSkill, enemies their
						// first skill slot. prepareTargets reuses the existing targets array,
						// whose first entry redirectTarget may have pointed at the unit that
						// triggered the strike-back; any further entries are still the previous
						// action's targets.
						if (actorIndex < 10) 
						{							
							// 选择技能
							setCurrentAction(chooseSkill(playerUnits[actorIndex]));
							// 准备目标
							prepareTargets(playerUnits[actorIndex]);
							// 播放特效
							addEffect(1, 3, playerUnits[actorIndex].posX, playerUnits[actorIndex].posY);
						} 
						else 
						{							
							// 选择技能
							setCurrentAction(enemyUnits[actorIndex - 10].skillIds[0]);
							// 准备目标
							prepareTargets(enemyUnits[actorIndex - 10]);
							// 播放特效
							addEffect(1, 3, enemyUnits[actorIndex - 10].posX, enemyUnits[actorIndex - 10].posY);
						}
						// 切换到执行行动
						setPhase(attackState);
						// 重置步骤计数
						stepCounter = 0;
					} 
					else 
					{						
						// 所有单位都已行动则进入下一回合
						if (tryAdvanceTurn()) 
						{
							// When every living unit has acted, tryAdvanceTurn has already
							// advanced turnCounter, and hasActed is cleared so the new round can
							// choose from everyone.
							clearActedFlags();
						}

						// 选择下一个行动单位（最高优先级）
						actorIndex = pickHighestPriority();

						// 切换到回合开始的状态结算
						setPhase(poisonState);
						// Every normal turn passes through poisonState before the actor may act,
						// so poison, stun and sleep are settled first.
						stepCounter = 0;

						System.gc();
					}
				}
				// 重置步骤
				stepCounter = 0;
				break;
			}

			// 指令菜单
			case autoState: 
			{
				// 若开启自动攻击则自动执行
				if (autoMode) 
				{
					// render's showActingMessage also calls autoAttack in auto mode; whichever
					// runs first switches to attackState, so the action is chosen only once.
					autoAttack();
				}
				break;
			}

			// 敌方技能 
			case enemySkillState: 
			{
				// 敌人施放技能
				enemySkill();
				break;
			}

			// 执行行动
			case attackState: 
			{
				// actorIndex below 10 is a player slot, otherwise an enemy slot offset by 10.
				performSkillAction(actorIndex < 10 ? playerUnits[actorIndex] : enemyUnits[actorIndex - 10]);				
				break;
			}

			// 状态结算
			case poisonState: 
			{
				processPoison(actorIndex < 10 ? playerUnits[actorIndex] : enemyUnits[actorIndex - 10]);
				break;
			}

			// 使用道具
			case moveState: 
			{
				// Only players reach moveState, so actorIndex is read as a player slot here.
				performMove(playerUnits[actorIndex]);
				break;
			}
		}		
	}
	
	/**
	 * 自动攻击
	 */
	private void autoAttack() 
	{
		// 获取当前攻击指令
		setCurrentAction(chooseSkill(playerUnits[actorIndex]));
		// 随机敌方目标
		targetIndex = pickRandomEnemy();
		// targetIndex is a random living enemy; selectState has already ruled out an all-fallen
		// enemy side, so pickRandomEnemy's retry loop has a candidate to find.
		selectTargets(actionType);							
		// 执行行动
		prepareTargets(playerUnits[actorIndex]);
		// 一般攻击
		setPhase(attackState);
		stepCounter = 0;				
	}
	/**
	 * True when no player unit has HP above 0, so an empty party counts as wiped out.
	 */
	boolean isPartyWipedOut() 
	{
		// 检查是否存在生命的单位
		for (int i = 0; i < playerUnits.length; i++) 
		{
			// 如果有存活单位
			if (playerUnits[i].hp > 0) 
			{
				// 尚未全灭
				return false;
			}
		}		
		// 全灭
		return true;
	}

	 /**
	  * Gives the unit 8 fresh status slots of {count, strength}. processPoison lowers [0] once per
	  * own turn and fillStatusSlots clears a slot whose [0] is 0; [1] is read as a percentage, for
	  * example poison damage maxHp * [2][1] / 100, attack bonus [5][1] and defense modifier
	  * [6][1].
	  */
	 void resetStatusArray(Hero enemyUnit) 
	 {
		enemyUnit.statuses = new short[8][2];
	}

	/**
	 * 检查战斗是否结束
	 */
	private void checkBattleEnd() 
	{
		// 清空敌方状态
		for (int i = 0; i < enemyUnits.length; i++) 
		{
			// Statuses on both sides are cleared on every call, and render calls this once per
			// frame while in victoryState.
			resetStatusArray(enemyUnits[i]);
		}

		// 清空玩家方状态
		for (int i = 0; i < playerUnits.length; i++) 
		{
			resetStatusArray(playerUnits[i]);
		}

		// On defeat menuCursor counts frames showing the message; on the tenth call battleResult
		// becomes 0 for a full wipe or 2 otherwise, the fade is switched off and screen 13 is set.
		// menuCursor goes back to 0 first, so the end check below does not overwrite battleResult.
		if (isPartyDefeated()) 
		{
			context.showMessage("战斗失败！");

			if (++menuCursor >= 10) 
			{
				menuCursor = 0;
				if(isPartyWipedOut())
				{
					// 失败
					battleResult = 0;
				}
				else
				{
					battleResult = 2;
				}
				GameCanvas.setFadeState(false);
				GameCanvas.setScreen((byte) 13);
			}
		} 
		else 
		{
			// On victory menuCursor selects the stage: 0 runs the reward summary, 1 to 49
			// level-ups, 50 and above skill learning. At 100 or more processSkillLearn still runs
			// in this call before the check below ends the battle; each stage starts with
			// stepCounter at 0.
			context.showMessage("战斗胜利！");

			// 胜利处理
			if (menuCursor == 0) 
			{
				// 发放奖励
				processVictory();
			} 
			else if (menuCursor >= 1 && menuCursor < 50) 
			{
				// 升级相关处理
				processLevelUp();
			} 
			else if (menuCursor >= 50) 
			{
				// 学习技能
				processSkillLearn();
			}
		}

		
		// 结束战斗
		if (menuCursor >= 100) 
		{
			// 重置游戏步骤
			stepCounter = 0;
			// battleResult 1 marks a win; the same fade-off and screen 13 follow as on defeat.
			battleResult = 1;
			GameCanvas.setFadeState(false);
			GameCanvas.setScreen((byte) 13);			
		}
	}
	
	/**
	 * 打印信息
	 */
    private void showMessage() 
    {
		// Draws messageLines centered on the view, sliding in from the right: on a 240-pixel
		// screen panelX is (240 - 168) / 2 = 36 and the offsets are 102, 51, 25 and 0, picked by
		// stepCounter capped at 3, so the panel settles on its fourth step.
		if (messageLines == null) 
		{
			return;
		}
		
		int lineCount = messageLines.length;
		int lineHeight = 20;
		int padding = 4;
		// Four lines give a panel 4 + 20 * 4 = 84 pixels tall; each line is centered at panelX +
		// 84 and drawn 12 + 20 * i pixels below the panel top.
		int panelHeight = padding + lineHeight * lineCount;
		final short panelWidth = 168;
		short panelX = (short)((StageMap.screenWidth - panelWidth) / 2);
		short panelY = (short)((StageMap.screenHeight - panelHeight) / 2);
		
		// 简单的动画
		int[] offsets = new int[]
		{
			( StageMap.screenWidth - panelX) / 2,
			( StageMap.screenWidth - panelX) / 4,
			( StageMap.screenWidth - panelX) / 8,
			0
		};

		// 绘制面板
		context.drawPanel(StageMap.viewX + panelX + offsets[Math.min(stepCounter, 3)], StageMap.viewY + panelY, panelWidth, panelHeight, 0xE5D56F, 9999, false);

		// 绘制文本行
		for (int i = 0; i < lineCount; i++) 
		{
			Painter.drawText((byte) 4, messageLines[i], StageMap.viewX + panelX + panelWidth / 2 + offsets[Math.min(stepCounter, 3)], StageMap.viewY + panelY + 12 + (i * lineHeight), 33, 0, 9999);
		}
		
		// 更新计数并限制在偏移数组范围内
		if (++messageTick >= offsets.length) 
		{
			messageTick = offsets.length - 1;
		}
	}

	/**
	 * 处理升级
	 */
	private void processLevelUp() 
	{
		// Step 0 levels up at most one unit per call, the first with enough exp below
		// Hero.maxLevel: the requirement is subtracted, level rises by one, stats are recalculated
		// and HP and MP refilled. If nobody qualifies, messageLines stays null and the next call
		// moves on to skill learning by setting menuCursor to 50.
		if (stepCounter == 0) 
		{
			messageLines = null;
			
			for (int i = 0; i < playerUnits.length; i++) 
			{
				if (playerUnits[i].exp >= playerUnits[i].expNeeded&&playerUnits[i].level < Hero.maxLevel)
				{	
					Hero playerUnit = playerUnits[i];
					
					// 扣除升级所需经验
					playerUnit.exp -= playerUnit.expNeeded;
					// 等级提升
					playerUnit.level++;
					// 限制最高级别
					playerUnit.level = (byte)Math.min(playerUnit.level, Hero.maxLevel);
					// 重新计算属性
					playerUnit.recalcStats();
					// 状态回复
					playerUnit.hp = playerUnit.maxHp;
					playerUnit.mp = playerUnit.maxMp;
				
					messageLines = new String[]{playerUnit.name + "升到" + playerUnit.level + "级"};
					break;
				}				
			}
		} 
		else 
		{
			if (messageLines == null) 
			{
				menuCursor = 50;
				stepCounter = 0;
				return;
			} 
			else 
			{
				showMessage();
			}
		}
		
		// 步骤计数递进
		stepCounter++;
	}

	/**
	 * 处理技能习得
	 */
    private void processSkillLearn() 
    {
		// Works like processLevelUp: step 0 gives at most one unit the next skill
		// painter.pickNextSkill reports, adding it with addBuff, and later steps draw the message.
		// When every unit gets -1, messageLines stays null and the next call sets menuCursor to
		// 100, which ends the battle.
		if (stepCounter == 0) 
		{
			messageLines = null;
			
			// 学习技能
			for (int i = 0; i < playerUnits.length; i++) 
			{
				// 寻找满足等级的新招式
				if(painter.pickNextSkill(playerUnits[i]) != -1) 
				{
					byte skillId = painter.pickNextSkill(playerUnits[i]);
					
					painter.addBuff(playerUnits[i], skillId);
					
					messageLines = new String[]{playerUnits[i].name + "学会" + painter.skills[skillId].label};
					break;
				}
			}
		} 
		else 
		{
			if (messageLines == null) 
			{
				menuCursor = 100;
				stepCounter = 0;
				return;
			} 
			else 
			{
				// 显示信息
				showMessage();
			}
		}
		
		// 步骤计数递进
		stepCounter++;
	}	
	
	void updateMultipliers()
	{
		// bonusMultiplier is 2 while doubleExpUses charges remain, else 1.
		if(context.doubleExpUses > 0)
		{
			bonusMultiplier = 2;
		}
		else
		{
			bonusMultiplier = 1;
		}
	}
	
	/**
	 * 胜利处理
	 */	
	private void processVictory() 
	{
		// Step 0 grants everything and builds the summary; later calls only draw it. Gold rises by
		// the summed enemy gold times goldFactor, and each unit still alive gains the summed enemy
		// exp times expFactor times bonusMultiplier: enemies worth 10 and 15 exp with both factors
		// at 2 give 100 to each living hero and none to fallen ones. The factors are refreshed
		// first from the current Billing counts and charges.
		if (stepCounter == 0) 
		{
			// 更新增益
			updateRewardFactors();
			// 修改倍数
			updateMultipliers();
			
			// 冰晶石提示
			String dropChance = "";
			
			// 获得金币
			painter.gold += totalGold() * goldFactor;
			
			// 分配经验给玩家方单位
			for(int i = 0; i < playerUnits.length; i++) 
			{
				// 确保单位存活
				if(playerUnits[i].hp > 0)
				{
					// 分配加成后的经验
					playerUnits[i].exp += totalExpGained() * expFactor * bonusMultiplier;
				}				
			}
			
			// dropChance holds the charge notice. With charges left it reports doubleExpUses - 1
			// because the count is lowered just below, so 3 charges read as 2 remaining; at 0 the
			// expiry notice appears only while autoReturn is set, and autoReturn is cleared with
			// it, so it shows once.
			switch(context.doubleExpUses)
			{
				default:
				{
					dropChance = "冰晶石剩余" + (context.doubleExpUses - 1) + "次！";
					break;
				}
					
				case 0:
				{
					if(context.autoReturn)
						dropChance = "冰晶石效果消失！";

					context.autoReturn = false;
					break;
				}
			}
			if (context.doubleExpUses > 0) 
			{
				context.doubleExpUses--;					
			}			
			
			// 检查包裹容量
			if(!GameCanvas.cw.game.hasBagRoom(painter.bag)) 
			{
				// With a full bag no drop is rolled at all, and the summary has no drop line.
				GameCanvas.showMessages(new String[]{"包裹已经满了"});
			}
			// 一定几率获得物品
			if(GameCanvas.cw.game.hasBagRoom(painter.bag) && Painter.rollChance(rewardChance))
			{
				// 物品ID列表
				int[] itemIds = new int[]{40, 52, 53, 54, 55, 56, 57, 58};
				// 随机选择一个物品
				int equipIndex = GameWorld.randomRange(0, 7);
				// 加入包裹
				painter.mergeBagEntry(new byte[]{1, 1, (byte)itemIds[equipIndex]}, painter.bag);
				// 设置信息行
				messageLines = new String[]{"战斗胜利", "获得修为" + (totalExpGained() * expFactor * bonusMultiplier) + "点", "获得金钱" + (totalGold() * goldFactor) + "两", "得到" + painter.items[itemIds[equipIndex]].name + "X1", dropChance};
			}
			else
			{
				// 设置信息
				messageLines = new String[]{"战斗胜利", "获得修为" + (totalExpGained() * expFactor * bonusMultiplier) + "点", "获得金钱" + (totalGold() * goldFactor) + "两", dropChance};
			}	
		} 
		else 
		{
			showMessage();
		}
		
		// 步骤计数递进
		stepCounter++;
	}
	
	/**
	 * 更新奖励因子
	 */
	private void updateRewardFactors()
	{
		// 经验因子
		expFactor = (byte)((Billing.smsCounts[2] == 0) ? 2 : 1);
		// 金币因子
		goldFactor = (byte)((Billing.smsCounts[3] == 0) ? 2 : 1);
	}
	
	/**
	 * 绘制单位卡片
	 * @param unit			目标单位
	 * @param x				基准X坐标
	 * @param y				基准Y坐标
	 */
	private void drawUnit(Hero unit, int x, int y, int anchor) 
	{
		// 卡片偏移量
		int leftOffset = 32, topOffset = 58;
		
		// 绘制单位卡片
		context.drawUnitCard(unit, x + leftOffset, y + topOffset, anchor);
		// 绘制卡片详情
		context.drawUnitDetail(unit, x + leftOffset, y + topOffset, anchor, true);
	}
	
	/**
	 * 绘制道具菜单
	 */
	private void drawSkillMenu(int x, int y, int anchor)
	{
		// 偏移量
		int itemOffsetX = 32, itemOffsetY = 58;
		
		context.drawCraftPanel(x + itemOffsetX, y + itemOffsetY, context.animTable, anchor);
		context.drawVolumeSlider(y + itemOffsetY + 3, 1, anchor);
		// Set on every render of the item menu and read by handleKey on confirm, so confirming is
		// refused when the slot under the cursor has 0 in its first value.
		context.canUpgrade = context.animTable[context.cursor][0] != 0;
	}

    /**
     * 每回合前处理改变实体状态。
     * @param targetUnit 目标单位。
     */
    private void processPoison(Hero targetUnit)
    {
        // 中毒阶段
        if(stepCounter < 15)
        {
            // 单位实体是否存在中毒状态
            if(targetUnit.statuses[2][0] == 0)
            {
                // 跳过中毒阶段
                stepCounter = 15;
            }                
            else
            {
                // 设置信息
                context.showMessage(targetUnit.name + "毒发");
                
                // Poison runs over steps 0 to 14: the message shows on each step, the effect is
                // added at step 1 and damage is dealt at step 4; a unit without poison jumps
                // straight to 15, and so does one whose poison count just reached 0. Steps 15 to
                // 21 show a stun or sleep message, otherwise the step jumps to 22, where counts
                // are settled and the phase moves to enemySkillState or autoState by side.
                if(stepCounter == 1)
                {
                    // 中毒特效
                    EffectRenderer.addEffect(targetUnit.posX, targetUnit.posY, 14, 0, targetUnit.posY + 31);
                }
                
                // If the damage kills, applyPoisonDamage ends the turn through finishTurn, so the
                // phase is already selectState when this call returns.
                if(stepCounter == 4)
                {
                    // 结算中毒伤害
                    applyPoisonDamage(targetUnit);
                }               
            }
        }
        
        // 昏迷与睡眠提示阶段
        if(stepCounter >= 15)
        {
            // 是否昏迷
            if (targetUnit.statuses[4][0] > 0) 
            {
                // 设置信息行
                context.showMessage(targetUnit.name + "昏迷中");                
            }

            // 睡觉了
            else if(targetUnit.statuses[3][0] > 0) 
            {
                // 设置信息行
                context.showMessage(targetUnit.name + "睡眠中");
            }
            
            // 否则
            else 
            {
                // 直接进入结算
                stepCounter = 22;
            }
        }
        
        // 结算阶段
        if (stepCounter >= 22) 
        {
            // 是否昏迷
            if (targetUnit.statuses[4][0] > 0) 
            {
                // 减少昏迷回合
                targetUnit.statuses[4][0]--;
                // 重置
                fillStatusSlots(targetUnit);
                // 回合结束
                finishTurn(targetUnit);
                // Returning here means a stunned unit loses its action, and its attack and defense
                // counts are not lowered on such a turn; sleep below works the same way.
                return;
            }

            // 睡觉
            if(targetUnit.statuses[3][0] > 0) 
            {
                // 减少睡眠回合
                targetUnit.statuses[3][0]--;
                // 重置
                fillStatusSlots(targetUnit);
                // 回合结束
                finishTurn(targetUnit);
                return;
            }   
            
            // 防御状态
            if(targetUnit.statuses[6][0] > 0)
            {
                // 减少回合数量
                targetUnit.statuses[6][0]--;                
            }
            
            // 攻击状态
            if(targetUnit.statuses[5][0] > 0)
            {                
                // 减少回合数量
                targetUnit.statuses[5][0]--;                
            }
            
            // 清理已结束的状态
            fillStatusSlots(targetUnit);

            // 判断敌方或自方
            setPhase(targetUnit.isEnemy ? enemySkillState : autoState);
            // 重置步骤计数
            stepCounter = 0;
        }
            
        // 步骤计数递进
        stepCounter++;
    }
    
    /**
     * 清空已结束的状态槽
     */
    void fillStatusSlots(Hero targetUnit)
    {
        // A slot whose count is 0 is replaced by {0, 0}, discarding its strength, so an expired
        // attack bonus in [5][1] stops feeding calcAttack.
        for(int i = 0; i < targetUnit.statuses.length; i++)
        {
            // 如果状态回合为0
            if(targetUnit.statuses[i][0] == 0)
            {
                // 重置该状态槽
                targetUnit.statuses[i] = new short[2];
            }
        }
    }

	/**
	 * 敌方技能
	 */
	private void enemySkill() 
	{
		// 获取当前敌人单位
		byte actorIndex = (byte) (this.actorIndex - 10);
		// 选择技能
		castSkill(enemyUnits[actorIndex]);
		// 选择目标
		selectTargets(actionType);
		// 角色行动准备
		prepareTargets(enemyUnits[actorIndex]);
		// 重置演出步骤
		stepCounter = 0;
		// 执行行动
		setPhase(attackState);
	}

	/**
	 * 选择技能
	 */
	private void castSkill(Hero unit) 
	{
		// 指令类型
		byte skillType = selectSkillIndex(unit.skillMode, unit);
		// 防止越界
		if (skillType > unit.skillIds.length - 1) 
		{
			// A script index past the unit's skill list is reported on standard output and
			// replaced by slot 0.
			System.out.println(unit.name + " skillType: " + skillType + "   出错！！！");
			skillType = 0;
		}
		// 找到该单位的对应指令
		setCurrentAction(unit.skillIds[skillType]);		
		
		// 选择目标
		targetIndex = pickTargetIndex(actionType);
		// A two-target skill also takes the next living unit after the first on that side; -1
		// when there is none.
		secondTargetIndex = -1;
		Hero[] side = actionType == 7 ? playerUnits : enemyUnits;
		// Example: three players, first target 2, player 0 fallen and player 1 alive; i = 1 checks
		// (2 + 1) % 3 = 0 and skips it, i = 2 checks 1 and takes it. actionType 7 searches the
		// player side and 8 the enemies' own side.
		for (int i = 1; i < side.length && (actionType == 7 || actionType == 8); i++) 
		{
			if (side[(targetIndex + i) % side.length].hp > 0) 
			{
				secondTargetIndex = (byte)((targetIndex + i) % side.length);
				break;
			}
		}
	}
	
	/**
	 * 根据等级计算使用技能的几率
	 */
	public static int calcExpNeeded(int level) 
	{
		// Integer division truncates toward zero: level 12 gives 1 * 4 + 35 = 39, levels 1 to 11
		// all give 35, and level 0 gives -1 * 4 + 35 = 31. selectSkillIndex passes the result to
		// Painter.rollChance.
		return (level - 6) / 6 * 4 + 35;
	}
	
	/**
	 * Returns an index into unit.skillIds, not a skill id; castSkill checks it against the list
	 * length. Mode 0 rolls each turn, modes 1 to 9 follow fixed rotations on turnCounter, and any
	 * other mode uses slot 0.
	 */
	byte selectSkillIndex(int mode, Hero unit) 
	{		
		switch (mode) 
		{
			// Below level 6 with painter.lockLowLevel set the unit always uses slot 0; otherwise a
			// successful roll picks a slot from painter.randomInt(skillIds.length - 1), and a
			// failed one slot 0.
			case 0: 
			{
				// 低等级时只用普通攻击
				if (unit.level < 6 && painter.lockLowLevel)
				{
					return (byte)0;
				}
				
				int skillType = 0;
				
				if (Painter.rollChance(calcExpNeeded(unit.level))) 
				{
					skillType = painter.randomInt(unit.skillIds.length - 1);
				} 
				else 
				{
					skillType = 0;
				}
				
				return (byte) skillType;
			}
			// Rotation of 5 rounds: turnCounter 0, 5, 10 use slot 1, turnCounter 3, 8, 13 use slot
			// 2, all others slot 0. The other modes read the same way with their own step and
			// remainders.
			case 1: 
			{
				int step = 5;
				if (turnCounter % step == 0) 
				{
					return 1;
				} 
				else if (turnCounter % step == 3) 
				{
					return 2;
				} 
				else
				{
					return 0;
				}				
			}
			case 2: 
			{
				if (turnCounter % 3 == 1) 
				{
					return 1;
				} 
				else
				{
					return 0;
				}				
			}
			case 3: 
			{
				int step = 5;
				if (turnCounter % step == 2) 
				{
					return 1;
				} 
				else if (turnCounter % step == 3) 
				{
					return 2;
				} 
				else 
				{
					return 0;
				}				
			}
			// Rotation of 6: remainders 1 and 5 use slot 1, remainder 3 uses slot 2.
			case 4: 
			{
				int step = 6;
				if (turnCounter % step == 1) 
				{
					return 1;
				} 
				else if (turnCounter % step == 3) 
				{
					return 2;
				}
				else if (turnCounter % step == 5)
				{
					return 1;
				}
				else
				{
					return 0;
				} 
			}
			case 5: 
			{
				int step = 4;
				if (turnCounter % step == 2) 
				{
					return 1;
				} 
				else if (turnCounter % step == 3) 
				{
					return 2;
				} 
				else 
				{
					return 0;
				}
			}
			// Mode 6 is the only rotation that reaches slot 3, on remainder 5 of 6, so a unit
			// using it needs at least four skill slots to avoid the fallback to slot 0 in
			// castSkill.
			case 6: 
			{
				int step = 6;
				if (turnCounter % step == 2) 
				{
					return 1;
				} 
				else if (turnCounter % step == 3) 
				{
					return 2;
				}
				else if (turnCounter % step == 5)
				{
					return 3;
				}
				else
				{
					return 0;
				} 
			}
			case 7: 
			{
				if (turnCounter % 4 == 1) 
				{
					return 1;
				} 
				else
				{
					return 0;
				}
			}
			case 8: 
			{
				int step = 6;
				if (turnCounter % step == 1) 
				{
					return 1;
				} 
				else if (turnCounter % step == 4)
				{
					return 2;
				}
				else
				{
					return 0;
				} 
			}
			case 9: 
			{
				if (turnCounter % 3 == 2) 
				{
					return 1;
				} 
				else
				{
					return 0;
				}
			}
		}
		return 0;
	}

	/**
	 * 按比例计算伤害
	 */
	private int scaleByRatio(int atkLike, int defVal, int defModifier, int power, boolean focused) 
	{
		// Each step truncates, left to right. With attack 100, defense 40, modifier 10, power 150
		// and focused: 100 - 20 = 80, 80 * 150 / 100 = 120, 120 * 90 / 100 = 108, 108 * 170 / 100
		// = 183. Half the defense above the attack makes the result negative; applySkillEffects
		// lifts it to at least 1.
		return (atkLike - defVal / 2) * power / 100 * (100 - defModifier) / 100 * (focused ? 170 : 100) / 100;
	}

	/**
	 * 按百分比计算数值
	 */
	private int scaleByFactor(int base, int factor, boolean focused) 
	{
		// A 300 max HP base with factor 20 gives 60, or 120 when focused.
		return (base * factor / 100) * (focused ? 2 : 1);
	}

	/**
	 * 攻击
	 */
	short calcAttack(Hero unit) 
	{		
		// Attack is scaled by the sum of the attack-status strength and attackBonus: base 80 with
		// +25 and +0 gives 80 * 125 / 100 = 100, truncated into a short.
		short attack = (short) (unit.baseAttack * (100 + unit.statuses[5][1] + unit.attackBonus) / 100);
		return attack;
	}

	/**
	 * 防御
	 */
	short calcDefense(Hero unit) 
	{
		// Defense here is scaled by defenseBuff alone; status slot 6 is applied on the receiving
		// side in applySkillEffects instead.
		short defense = (short) (unit.baseDefense * (100 + unit.defenseBuff) / 100);
		return defense;
	}

	/**
	 * 应用技能效果
	 */
	private void applySkillEffects(Hero attacker, Hero defender, Requirement skill) 
	{
		// skill.values holds one amount per hit, and each becomes the hitResults slot with the
		// same index for this defender.
		for (int i = 0; i < skill.values.length; i++) 
		{
			switch (skill.mode) 
			{
				case 0: 
				case 6: 
				{
					// Modes 0 and 6 use the listed value as is; applyFrameHits heals with mode 6
					// and hits with mode 0.
					defender.hitResults[i] = defender.canAct ? skill.values[i] : 0;
					break;
				}
				case 1: 
				case 2: 
				{
					// Physical modes use the actor's calcAttack against the defender's defense,
					// reduced by defenseBonus plus the defense-status strength. A defender with
					// canAct false still records 1 whenever the listed value is nonzero, but
					// applyHit ignores unaffected targets, so that 1 is never dealt.
					defender.hitResults[i] = Math.max((skill.values[i] == 0 ? 0 : 1), defender.canAct ? scaleByRatio(calcAttack(attacker), defender.defense, defender.defenseBonus + defender.statuses[6][1], skill.values[i], attacker.acted) : 0);
					break;
				}
				case 3: 
				{
					// Mode 3 scales from the actor's calcDefense value against magicDefense,
					// reduced by defenseScale.
					defender.hitResults[i] = Math.max((skill.values[i] == 0 ? 0 : 1), defender.canAct ? scaleByRatio(calcDefense(attacker), defender.magicDefense, defender.defenseScale, skill.values[i], attacker.acted) : 0);
					break;
				}
				case 4: 
				{
					// Mode 4 is a percentage of the defender's own max HP, which applyFrameHits
					// applies as healing.
					defender.hitResults[i] = defender.canAct ? scaleByFactor(defender.maxHp, skill.values[i], attacker.acted) : 0;
					break;
				}
				default: 
				{
					defender.hitResults[i] = 0;
					break;
				}
			}
		}
	}

	/**
	 * 准备目标
	 */
	public void prepareTargets(Hero unit) 
	{
		// Builds a fresh hitResults array per target and decides whether each is affected before
		// applySkillEffects fills it, so targets must already be chosen by selectTargets.
		for (int i = 0; i < targets.length; i++) 
		{
			targets[i].hitResults = new int[currentAction.values.length];

			if (currentAction.mode != 1) 
			{
				// Non-physical actions affect any living target, and fallen ones too for
				// actionType 5; the actor's acted flag is cleared, so no boost applies.
				targets[i].canAct = targets[i].hp > 0 || actionType == 5;
				unit.acted = false;
			} 
			else 
			{
				// A physical hit misses when a roll on a value of the target's own succeeds,
				// unless the target is stunned or asleep; fallen targets are never affected.
				targets[i].canAct = (!Painter.rollChance(targets[i].weakness) || targets[i].statuses[4][0] != 0 || targets[i].statuses[3][0] != 0) && targets[i].hp > 0;
				// The boost roll is redone for each target just before its hitResults are
				// computed, and only counts on an affected target; after the loop the flag holds
				// the last target's roll, which applyFrameHits passes on to applyHit.
				unit.acted = Painter.rollChance(unit.ability) &&  targets[i].canAct;
			}

			applySkillEffects(unit, targets[i], currentAction);			
		}
	}
	
	/**
	 * 应用打击
	 */
	private void applyHit(Hero targetUnit, int hitValue, boolean skill, boolean flag, boolean attackerExtraTurn) 
	{
		// Unaffected targets take nothing, show no number and play no reaction.
		if(!targetUnit.canAct) return;
		
		// 扣血
		targetUnit.hp -= hitValue;
		
		// Any nonzero hit wakes a sleeping target.
		clearSleepStatus(targetUnit, hitValue);
		
		if(currentAction.mode == 1) 
		{
			if(skill) 
			{
				// 暴击特效
				EffectRenderer.addEffect(targetUnit.posX, targetUnit.posY, 17, (targetUnit.isEnemy ? 0 : 1), targetUnit.posY + 31);
				// 闪屏
				painter.flashScreen(0xFF0000, 250);																								
			}		
			// flag marks the action's last hit frame. A target that survives it may gain an extra
			// turn to strike back, only against single-enemy actions (actionType 3), rolled on its
			// rebirthSkill chance, and never when the acting unit is itself on an extra turn, so
			// strike-backs do not chain.
			if(flag && targetUnit.hp > 0)
			{
				if(!attackerExtraTurn)
				{
					// 反击判定			
					if(currentAction.actionType == 3 && targetUnit.rebirthSkill != 0 && Painter.rollChance(targetUnit.rebirthSkill)) targetUnit.extraTurn = true;					
				}					
			}
		}
		
		// 播放技能特效
		if(currentAction.effectId != 0 && currentAction.kind != 4 && currentAction.kind != 5) 
		{
			// Kinds 4 and 5 show their effect through the scene layer in performSkillAction
			// instead, so no per-target effect is added for them.
			EffectRenderer.addEffect(targetUnit.posX, targetUnit.posY, currentAction.effectId, (targetUnit.isEnemy ? 0 : 1), targetUnit.posY + 31);
		}
		
		// 最后一击致死
		if(targetUnit.hp <= 0 && flag) 
		{
			// 最小化
			targetUnit.hp = 0;
			// 清空状态
			targetUnit.statuses = new short[8][2];
			
			// 尚未处于死亡状态
			if(targetUnit.animState != 4) 
			{
				// 伤害数字
				addEffect(Math.abs(hitValue), 0, targetUnit.posX, targetUnit.posY);
				// 击飞位移
				int width = painter.randomRange(10, 12);
				// Death is resolved only on the last frame: earlier frames can drive HP to 0 or
				// below and still play the hit state. On the last frame HP is clamped to 0,
				// statuses are wiped, and knock-back and death start once, guarded by animState 4;
				// randomInt(1) == 0 picks the sign of the vertical offset.
				targetUnit.setPosition(width, painter.randomInt(20) * (painter.randomInt(1) == 0 ? -1 : 1));
				// 开始死亡动画
				targetUnit.setState((byte) 4);
			}
		}
    	else
    	{
    		// 受击状态
			targetUnit.setState((byte) 2);
			// 添加伤害数字
			addEffect(Math.abs(hitValue), 0, targetUnit.posX, targetUnit.posY);
    	}
	}

	/**
	 * 应用防御加成
	 */
	void applyDefendBonus(Hero attacker, boolean targetHit) 
	{
		// Only physical actions that affected this target feed the actor's gauge: +5, or +10 when
		// status 7 reads 1, capped at maxActionGauge, so a gauge at 95 of 100 ends at 100.
		if (currentAction.mode != 1 || !targetHit) 
		{
			return;
		}
		// 状态7是否生效
		int speedBoost = attacker.getStatus((byte)7) == 1?1:0;
		// 增加行动槽
		attacker.actionGauge += 5 + (speedBoost != 0 ? 5 : 0);
		// 设置为最大值，防止数值越界
		attacker.actionGauge = (short)Math.min(attacker.maxActionGauge, attacker.actionGauge);
	}

	/**
	 * 应用速度加成
	 */
	void applySpeedBonus(Hero target) 
	{
		// The struck target gains +3, or +9 with status 7 at 1, unless it was unaffected or the
		// action is kind 4; maxActionGauge caps it.
		if (!target.canAct || currentAction.kind == 4) 
		{
			return;
		}
		// 状态7是否生效
		int tauntFlag = target.getStatus((byte)7) == 1?1:0;		
		// 在被击中后增加行动槽
		target.actionGauge += 3 + (tauntFlag != 0 ? 6 : 0);
		// 设置为最大值，防止数值越界
		target.actionGauge = (short)Math.min(target.maxActionGauge, target.actionGauge);
	}
	
	/**
     * 摄魂
     */
	private void tryCaptureSoul()
	{
		// 不可摄魂
		if(!canEscape)
		{
			// canEscape also decides whether capture is allowed. Only targets[0] is ever
			// considered.
			GameCanvas.showMessages(new String[]{"这个敌人太强大", "免疫摄魂！"});
			return;
		}
		
		// 血量须低于一半
		if(targets[0].hp < targets[0].maxHp / 2)
		{			
			// 成功几率 = 100 - 剩余血量百分比
			if(Painter.rollChance(Math.min(100, Math.max(0, 100 - (targets[0].hp * 100) / targets[0].maxHp))))
			{
				// The chance is 100 minus the target's remaining HP percent, so a target at 30 of
				// 100 HP succeeds with chance 70. The gem is one of five ids picked by
				// painter.randomInt(4).
				byte[] randomGems = new byte[]{19, 20, 21, 22, 23};
				// 随机
				byte gemId = randomGems[painter.randomInt(randomGems.length - 1)];
                painter.mergeBagEntry(new byte[]{1, 1, gemId}, painter.bag);
				GameCanvas.showMessages(new String[]{"得到" + painter.items[gemId].name + "×1"});
				// 移除目标
				(targets[0]).hp = 0;
				(targets[0]).posX = (targets[0]).posY = -100;
				targets[0].setState((byte) 4);
				// A captured target is left with HP 0 and moved off-screen to -100, so the side
				// checks count it as fallen.
				targets[0].escapeTimer = 16;
			}
			else
			{
				GameCanvas.showMessages(new String[]{"摄魂失败！"});				
			}
		}
		else
		{
			GameCanvas.showMessages(new String[]{"这个敌人生命太多", "摄魂失败！"});				
		}	
	}

	/**
	 * 恢复实体状态
	 */
	private void healUnit(Hero targetUnit, int amount) 
	{
		// Healing caps at maxHp, but the popup shows the full amount even when part of it was
		// capped away.
		if(!targetUnit.canAct) return;
		
		// 恢复目标血量
		targetUnit.hp += amount;
		// 血量上限
		targetUnit.hp = Math.min(targetUnit.hp, targetUnit.maxHp);
		// 添加回复数字
		addEffect(Math.abs(amount), 1, targetUnit.posX, targetUnit.posY);
		// 播放对应音效
		painter.playEffect(currentAction.soundId, (Hero)targetUnit);
	}

	/**
	 * 结束回合
	 */
	private void finishTurn(Hero unit) 
	{
		// An extra turn does not set hasActed, so it does not use up the unit's regular turn. Only
		// this unit's extraTurn is cleared, so a target flagged to strike back keeps its flag for
		// redirectTarget and findMarkedUnit.
		if(!unit.extraTurn)
		{
			// 标记该角色在本轮已经行动过
			unit.hasActed = true;
		}
		
		unit.extraTurn = false;
		// 回到决定行动单位状态
		setPhase(selectState);
		// 重置帧计数
		effectFrame = 0;
		// 重置当前标志
		resetUnitFlags();
		// 重置计数
		stepCounter = 0;
	}
    /**
     * 应用中毒伤害。
     * @param targetUnit 目标单位。
     */
    private void applyPoisonDamage(Hero targetUnit) 
    {
    	// 伤害至少为1
        short pellet = (short)Math.max(1, (targetUnit.maxHp * targetUnit.statuses[2][1]) / 100);

        // Damage is maxHp times the poison strength percent, at least 1: 200 max HP at 5 gives 10,
        // while 10 max HP at 5 gives 0 and is raised to 1.
        targetUnit.hp -= pellet;
        addEffect(pellet, 0, targetUnit.posX, targetUnit.posY);
        // 受击状态
        setActionState(targetUnit, (byte) 2);                 
        clearSleepStatus(targetUnit, pellet);
        // 减少回合数
        targetUnit.statuses[2][0]--;
        
        // A poison death ends the turn at once; HP is clamped to 0 after the death state starts.
        if (targetUnit.hp <= 0) 
        {
        	// 击飞位移
            int infamy = painter.randomRange(10, 12);
            targetUnit.setPosition(infamy, painter.randomInt(20) * (painter.randomInt(1) == 0 ? -1 : 1));
            setActionState(targetUnit, (byte) 4);
            targetUnit.hp = 0;
            finishTurn(targetUnit);
        }
    	else
    	{
			setActionState(targetUnit, (byte) 2);
		}
    }

	/**
	 * 清除睡眠
	 */
	private void clearSleepStatus(Hero targetUnit, int hitValue) 
	{
		// A zero hit or an awake target leaves the sleep slot unchanged; otherwise the whole slot
		// is replaced with {0, 0}.
		if (hitValue == 0 || targetUnit.statuses[3][0] == 0) 
		{
			return;
		}

		targetUnit.statuses[3] = new short[2];
	}
	
	/**
	 * 技能行动
	 */
	private void performSkillAction(Hero attacker) 
	{
		// This method advances stepCounter itself only from step 2 onward. Each kind does its
		// move, pose and hits at steps 0 and 1; applyFrameHits runs on every call made at step 0
		// (step 1 for kinds 3 to 5) and effectFrame counts those calls, so currentAction.frames
		// lists which of those calls land hits.
		switch(currentAction.kind) 
		{
			/*近身攻击*/
			case 0:
			{	
				// Melee moves the actor 40 pixels in front of targets[0], to its right when that
				// target is an enemy and to its left otherwise; enemies with sprite 24 use pose 8
				// instead of 5. A missed physical target plays pose 7.
				if(stepCounter == 0) 
				{
					// 特定敌方精灵使用专属动画
					if(attacker.spriteId == 24 && attacker.isEnemy)
					{
						
						// 移动到目标身前
						attacker.setPosition(targets[0].posX + (targets[0].isEnemy ? 40 : -40), targets[0].posY);
						setActionState(attacker, (byte) 8);
					}
					else
					{
						// 移动到目标身前
						attacker.setPosition(targets[0].posX + (targets[0].isEnemy ? 40 : -40), targets[0].posY);
						setActionState(attacker, (byte) 5);
					}
					
					// 目标闪避
					if(currentAction.mode == 1 && !targets[0].canAct) setActionState(targets[0], (byte) 7);
					// 进行帧-攻击动作
					applyFrameHits(attacker);	
					
					// 显示指令
					context.showMessage(currentAction.label);	
				}
				
				if(stepCounter == 1)
				{
					setActionState(attacker, (byte) 6);	
				}
				break;
			}
			// 技能
			case 1:
			{
				if(stepCounter == 0) 
				{
					// Kind 1 moves to the target as melee does, except a player with sprite 1, who
					// moves to the screen center at height 170.
					if(attacker.spriteId != 1 || attacker.isEnemy)
					{
						// 移动到目标身前
						attacker.setPosition(targets[0].posX + (targets[0].isEnemy ? 40 : -40), targets[0].posY);
					}	
					else
					{
						// 移动到屏幕中间
						attacker.setPosition(StageMap.screenWidth / 2, 170);
					}
					setActionState(attacker, (byte) 8);
					// 进行帧-攻击动作
					applyFrameHits(attacker);	
					
					// 显示指令
					context.showMessage(currentAction.label);
				}
				if(stepCounter == 1)
				{
					setActionState(attacker, (byte) 6);
				}
				break;
			}
			case 2:
			{
				// Kind 2 always acts from the screen center, in pose 9.
				if(stepCounter == 0) 
				{
					// 移动到屏幕中间
					attacker.setPosition(StageMap.screenWidth / 2, 170);
					setActionState(attacker, (byte) 9);
					// 进行帧-攻击动作
					applyFrameHits(attacker);	
					
					// 显示指令
					context.showMessage(currentAction.label);
				}
				if(stepCounter == 1)
				{
					setActionState(attacker, (byte) 6);
				}
				break;
			}
			// 原地施法
			case 3:
			{
				// Kind 3 casts in place: pose 12 at step 0, then at step 1 the scene layer effect
				// and the hits. After that only enemies change pose, to 6 at step 3.
				if(stepCounter == 0)
				{
					setActionState(attacker, (byte) 12);
					// 显示指令
					context.showMessage(currentAction.label);
				}
				if(stepCounter == 1)
				{
					setActionState(attacker, (byte) 0);
					if(currentAction.effectId != 0)
					{
						painter.updateSceneLayer(currentAction.effectId, targets, attacker.isEnemy ? 1 : 0);
					}
					// 进行帧-攻击动作
					applyFrameHits(attacker);	
					
					// 显示指令
					context.showMessage(currentAction.label);
				}
				if(stepCounter == 3)
				{
					if(attacker.isEnemy)
					{
						setActionState(attacker, (byte) 6);
					}
				}
				break;
			}
			case 4:
			case 5:
			{
				// Kinds 4 and 5 also cast in place; kind 4 draws its effect on the targets' scene
				// layer, kind 5 through updateDialogScene. From step 2 players return to pose 0 on
				// each call, while enemies switch to pose 6 at step 3.
				if(stepCounter == 0) 
				{
					setActionState(attacker, (byte) 12);
					// 显示指令
					context.showMessage(currentAction.label);
				}
				else if(stepCounter == 1)
				{
					setActionState(attacker, (byte) 1);
					if(currentAction.effectId != 0)
					{
						if(currentAction.kind == 4)
						{
							painter.updateSceneLayer(currentAction.effectId, targets, attacker.isEnemy ? 1 : 0);
						}	
						else
						{
							painter.updateDialogScene(currentAction.effectId, attacker.isEnemy ? 1 : 0);
						}
					}
					// 进行帧-攻击动作
					applyFrameHits(attacker);	
					
					// 显示指令
					context.showMessage(currentAction.label);
				}
				else if(stepCounter >= 2)
				{
					if(attacker.isEnemy)
					{	
						if(stepCounter == 3)
						{
							setActionState(attacker, (byte) 6);	
						}
					}	
					else
					{
						setActionState(attacker, (byte) 0);
					}
				}
				break;
			}
			// 逃跑
			case 6:
			{
				// Flee runs entirely at step 0, driven by the unit's escapeTimer, which this
				// method reads but does not advance. The flee roll is made once when the timer is
				// 1 and read from 9 on.
				if(stepCounter == 0)
				{		
					// 逃跑动画
					setActionState(attacker, (byte) 7);
					context.showMessage(currentAction.label);
					
					if(attacker.escapeTimer == 1)
					{
						// 计算逃跑是否成功
						reviveReady = Painter.rollChance(attacker.fleeChance);
					}
									
					if(attacker.escapeTimer >= 9)
					{
						if(reviveReady)
						{
							// 逃跑成功，结束战斗
							attacker.setState((byte) 0);
							GameCanvas.setFadeState(false);
							GameCanvas.setScreen((byte) 13);
							// This break leaves only the switch; the shared code below still runs
							// for this call.
							break;
						}	
						else
						{
							// The failure message shows once, exactly at timer 9; the unit returns
							// home when the timer reaches the last escapeFrames index, and
							// stepCounter 3 hands over to the shared countdown below.
							if(attacker.escapeTimer == 9)
							{
								// 失败
								GameCanvas.showMessages(new String[]{"逃跑失败！"});
							}
						}		
						
						if(attacker.escapeTimer >= attacker.escapeFrames.length - 1)
						{
							// 重置角色到初始状态
							attacker.setState((byte) 0);
							// 复位
							attacker.posX = attacker.homeX;
							attacker.posY = attacker.homeY;
							stepCounter = 3;	
						}
					}					
				}
				break;
			}
		}
		
		// Shared countdown for every kind: step 2 applies statuses and plays the sound once, then
		// each call adds one, and the call that reaches 8 ends the action, the sixth call counting
		// from step 2. A successful follow-up restarts at step 0; otherwise the turn ends and
		// redirectTarget may point targets[0] back at this actor for a strike-back.
		if(stepCounter >= 2)
		{
			if(stepCounter == 2)
			{				
				// 应用状态
				applyStatusEffects(targets);
				// 播放战斗动作音效
				painter.playEffect(currentAction.soundId, targets[0]);
			}
			stepCounter++;
		}
		
		// 行动演出结束
		if (stepCounter >= 8) 
		{
			// 是否存在连击
			if(!tryFollowUp(attacker)) 
			{
				// 结束回合
				finishTurn(attacker);		
				// 切换目标
				redirectTarget(attacker);
			}			
		}		
	}
	
	/**
	 * 反击时把目标换成攻击者
	 */
	void redirectTarget(Hero attacker)
	{
		// 切换目标
		if (targets == null || !targets[0].extraTurn) 
		{
			// Only a targets[0] flagged with extraTurn is replaced, and only that first entry
			// changes.
			return;
		}
		targets[0] = attacker;
	}

	/**
	 * 是否存在连击
	 */
	boolean tryFollowUp(Hero unit) 
	{
		// A follow-up needs a physical action, a nonzero followUpSkill, a living first target, a
		// successful roll, and no first target that both evaded and has a strike-back chance. Each
		// follow-up rolls again, so follow-ups can chain.
		if(currentAction.mode != 1 || unit.followUpSkill == 0 || targets[0].hp <= 0 || !targets[0].canAct && targets[0].rebirthSkill != 0 || !Painter.rollChance(unit.followUpSkill)) return false;
		
		// 选择目标
		prepareTargets(unit);
		// 重置演出以重播
		stepCounter = 0;
		// prepareTargets has already rerolled hits and evasion; stepCounter and effectFrame
		// restart so the same action replays from its first step.
		effectFrame = 0;
		// 连击提示
		addEffect(1, 2, unit.posX, unit.posY);
		return true;
	}

	/**
	 * 应用帧命中
	 */
	private void applyFrameHits(Hero attacker) 
	{
		// For each entry of frames equal to this call's effectFrame, index j selects hitResults[j]
		// for every target, and the last index is passed on as the final-frame flag. Healing modes
		// and capture never reach applyHit.
		for (int j = 0; j < currentAction.frames.length; j++) 
		{
			if (effectFrame == currentAction.frames[j]) 
			{
				for (int i = 0; i < targets.length; i++) 
				{
					// 恢复
					if (currentAction.mode == 4 || currentAction.mode == 6) 
					{
						healUnit (targets[i], targets[i].hitResults[j]);
					} 
					// 摄魂
					else if(currentAction.mode == 5)
					{
						tryCaptureSoul();
					}
					else 
					{
						// 攻击
						applyHit(targets[i], targets[i].hitResults[j], attacker.acted, j == (currentAction.frames.length - 1), attacker.extraTurn);
						
						// 吸血
						if(targets[i].canAct && currentAction.mode == 1 && attacker.drainRate != 0)
						{
							// Drain uses the precomputed hit, not the HP actually removed: a 50
							// hit with drainRate 20 returns 10 HP, capped at maxHp.
							int hpAbsorb = targets[i].hitResults[j] * attacker.drainRate / 100;
							attacker.hp += hpAbsorb;
							// 血量上限
							attacker.hp = Math.min(attacker.hp, attacker.maxHp);					
							// 吸血数字
							addEffect(Math.abs(hpAbsorb), 1, attacker.posX + 10, attacker.posY);	
						}																
					}
					// On the first hit frame, each target's gauge bonuses read that target.
					if(j == 0)
					{
						// 处理防御加成
						applyDefendBonus(attacker, targets[i].canAct);
						// 速度加成
						applySpeedBonus(targets[i]);
					}					
				}
			}
		}
		
		effectFrame++;
	}

	/**
	 * 应用状态效果
	 */
	private void applyStatusEffects(Hero[] targets) 
	{
		// Slot [0] receives statusAmount and [1] receives statusTurns. A target that fails
		// canApplyStatus is skipped, and the targets after it are still tried.
		for(int i = 0; i < targets.length; i++) 
		{	
			// 满足状态效果条件
			if(!canApplyStatus(targets[i], currentAction))
			{
				continue;
			}
			else
			{
				// 添加状态
				targets[i].statuses[currentAction.statusIndex][0] = (short)currentAction.statusAmount;
				// 状态数值
				targets[i].statuses[currentAction.statusIndex][1] = currentAction.statusTurns;
			}
		}
	}
	
	/**
	 * 是否可以附加状态
	 */
	private boolean canApplyStatus(Hero targetUnit, Requirement skill)
	{
		// 技能带有状态
		if(skill.statusIndex != 0 && targetUnit.canAct)
		{
			// 是否成功触发
			if(Painter.rollChance(currentAction.chance))
			{
				// 目标无此状态或新状态不弱于原有状态
				if(targetUnit.statuses[currentAction.statusIndex][0] == 0 || targetUnit.statuses[currentAction.statusIndex][1] <= currentAction.statusTurns)
				{
					// 目标存活
					if(targetUnit.hp > 0)
					{
						// A status lands only if the action carries one, the target is affected
						// and alive, the chance roll succeeds, and the slot is empty or its
						// current [1] is not above the action's statusTurns. Slot 5 ignores
						// immune; every other slot is blocked by it.
						switch(skill.statusIndex)
						{
							case 5:
							{
								return true;
							}
							// 目标不免疫则可施放
							default:
							{
								return !targetUnit.immune;
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * 使用道具
	 */
	private void performMove(Hero unit) 
	{
		// Item timeline, one step per call: pose 12 at 0, idle pose and a target effect at 9, HP
		// restore at 14, MP restore at 18, and at 26 the item's effect plays and the turn ends. A
		// zero HP amount jumps to 17 and a zero MP amount to 25, which the trailing increment
		// turns into 18 and 26.
		if(stepCounter == 0) 
		{
			setActionState(unit, (byte) 12);
		}
		
		if(stepCounter == 9) 
		{
			setActionState(unit, (byte) 0);	
			// 目标特效
			for(int i = 0; i < targets.length; i++) 
			{
				EffectRenderer.addEffect(targets[i].posX, targets[i].posY, 16, 0, targets[i].posY + 31);
			}
		}
		
		if(stepCounter >= 14) 
		{
			for(int i = 0; i < targets.length; i++) 
			{
				if(stepCounter == 14)
				{
					// 恢复血量
					short hpValue = (short)painter.scaleValue(currentEffect.hpPower, targets[i].maxHp, currentEffect.hpRate);
					if(hpValue != 0)
					{
						// 回复数字
						addEffect(hpValue, 1, targets[i].posX, targets[i].posY);
						targets[i].hp += hpValue;
						// 血量上限
						targets[i].hp = Math.min(targets[i].hp, targets[i].maxHp);
					}
					else
					{
						// 跳过
						stepCounter = 17;
					}
				}
				if(stepCounter == 18)
				{
					// 恢复气
					short mpValue = (short)painter.scaleValue(currentEffect.mpPower, targets[i].maxMp, currentEffect.mpRate);
					if(mpValue != 0)
					{
						// 回复数字
						addEffect(mpValue, 1, targets[i].posX, targets[i].posY);
						targets[i].mp += mpValue;
						// 气上限
						targets[i].mp = (short)Math.min(targets[i].mp, targets[i].maxMp);
					}
					else
					{
						// 跳过
						stepCounter = 25;
					}
				}
			}			
		}
		
		// 更新帧计数
		if(++stepCounter >= 26) 
		{
			// 播放效果
			painter.playEffect(currentEffect.effectId, targets[0]);
			// 单位回合结束
			finishTurn(unit);
		}
	}
	
	/**
	 * 设置实体动作状态。
	 * @param targetUnit 目标单位对象。
	 * @param newState 新的状态。
	 */
	private void setActionState(Hero targetUnit, byte newState) 
	{
		// 状态不同时才切换
		if(targetUnit.animState != newState) 
		{
			// Calls setState only when the pose actually changes, so the per-call pose updates in
			// the step methods do not call it again for a pose already current.
			targetUnit.setState(newState);
		}
	}

	/**
	 * 更新特效
	 */
	private void updateEffects() 
	{
		// 遍历特效列表
		for (int i = 0; i < effects.size(); i++) 
		{
			// Each popup rises by animOffsets[1] over 9 frames, from 0 to -25 pixels, with no
			// sideways drift since animOffsets[0] is all zero.
			int[] effect = (int[]) effects.elementAt(i);

			int width = 13;
			int height = 17;
			int anchor = 0;
			
			// Types 2 and 3 use a 42 by 22 badge cut from source 174 at x 0 and x 42; types 0 and
			// 1 draw digits 13 by 17.
			switch(effect[1]) 
			{
				case 0: 
				{
					anchor = 15;	
					width = 13;
					height = 17;
					break;
				}
				case 1: 
				{
					anchor = 16;
					width = 13;
					height = 17;
					break;
				}
				case 2: 
				{
					anchor = 174;
					width = 42;
					height = 22;
					break;
				}
				case 3:
				{
					anchor = 174;
					width = 42;
					height = 22;
					break;
				}
			}
			// 特殊处理类型2和类型3
			if(effect[1] == 2) 
			{
				// 绘制精灵帧
				Painter.drawRegion(anchor, effect[2] - width / 2, effect[3] + animOffsets[1][effect[4]],  0, 0, 42, 22, 36, (byte)0, effect[3] + 31);
			} 
			else if(effect[1] == 3) 
			{
				// 绘制精灵帧
				Painter.drawRegion(anchor, effect[2] - width / 2, effect[3] + animOffsets[1][effect[4]], 42, 0, 42, 22, 36, (byte)0, effect[3] + 31);
			} 
			else 
			{
				// 数字位数
				byte animIndex = (byte)Painter.getFrameCount(effect[0]);
				// Centers n digits of width 13 with 1-pixel gaps, where n comes from
				// Painter.getFrameCount: three digits span 13 * 3 + 2 = 41 pixels, so drawing
				// starts 20 pixels left of x.
				int offsetX = effect[2] - (width * animIndex + (animIndex - 1)) / 2;

				// 居中绘制数字
				Painter.drawNumber(effect[0], anchor, offsetX + animOffsets[0][effect[4]], effect[3] + animOffsets[1][effect[4]], width, height, 1, 3, effect[3] + 31);
			}

			// 移到下一帧，如果超过范围则删除效果
			
			if(++effect[4] >= animOffsets[0].length) 
			{
				// Decrementing i after removal keeps the next popup, which shifts into slot i,
				// from being skipped.
				effects.removeElementAt(i--);
			}
		}
	}
	
	/**
	 * 添加特效
	 */
	private void addEffect(int index, int type, int x, int y) 
	{
		// 跳过空效果
		if(index == 0)
			return;
			
		// A 0 value is dropped, so a zero hit shows no number; the badge types pass 1 so they are
		// kept.
		effects.addElement(new int[] {index, type, x, y, 0});
	}

	/**
	 * 设置相位
	 */
	public void setPhase(byte newPhase) 
	{
		// Every phase change zeroes menuCursor, resets the page and re-enables input;
		// previousPhase is overwritten on each call, so it only ever names the phase just left.
		menuCursor = 0;
		previousPhase = phase;
		phase = newPhase;
		inputReady = true;
		GameCanvas.pageIndex = 0;
	}
    /**
     * 绘制背景并根据战斗状态展示不同的UI界面。
     */
	private void drawBackground() 
	{
        // 绘制战斗背景
        drawBanner(musicTable[painter.viewport.bgmIndex]);

        // 绘制底栏左半
        Painter.drawImage(13, StageMap.viewX, StageMap.viewY + StageMap.screenHeight, 36, (byte)0, 620);
        // 绘制底栏右半（镜像）
        Painter.drawImage(13, StageMap.viewX + StageMap.screenWidth / 2, StageMap.viewY + StageMap.screenHeight, 36, (byte)1, 620);

        // While paused only the background and bottom bar are drawn; the auto label and party
        // cards are skipped.
        if(paused) 
        {
            return;
        }
            
        // 闪烁效果
        if(autoMode)
    	if(GameCanvas.animTick2 % 6 < 3)
		{
			// The auto label blinks, on for 3 of every 6 animTick2 values.
			Painter.drawTextColored((byte)4, "自动", StageMap.viewX + 120, StageMap.viewY + 50, 33, 0, 0xFF0000, 9999);
		}
	    
		// 绘制我方单位
		drawUnitRow(StageMap.viewX, StageMap.viewY + StageMap.screenHeight - 66);
	}

	/**
	 * 绘制战斗背景
	 */
	private void drawBanner(short imageId) 
	{
		Painter.drawImage(imageId, StageMap.viewX, StageMap.viewY, 20, (byte)0, 2);    
		painter.flashScreen(0, 1);
	}

	/**
	 * 主要绘图方法
	 */
	public void render() 
	{
		// 绘制背景
		drawBackground();		
		// 更新所有特效的位置、动画等
		updateEffects();
		
		// 绘制敌方单位
		for(int i = 0; i < enemyUnits.length; i++) 
		{
			// Health bars are refreshed for every unit before the phase overlay is drawn.
			enemyUnits[i].updateBar();
		}
		// 绘制我方单位
		for(int i = 0; i < playerUnits.length; i++) 
		{
			playerUnits[i].updateBar();
		}

		if(paused) 
		{
			painter.flashScreen(0, 1);
		}

		// 根据游戏的各个状态执行不同的绘制逻辑
		switch(phase) 
		{
			case menuState: 
			{
				// 开场提示
				showBattleStart();
				break;
			}
				
			case autoState :
			{
				// 指令菜单
				showActingMessage();
				break;	
			}			
			
			case commandState:
			{
				// 目标选择
				switch(previousPhase) 
				{
					case autoState:
					case itemState:
					case spellState: 
					{
						// 绘制目标信息
						drawTargetInfo(actionType);
						break;
					}
				}
				break;
			}
				
			case itemState: 
			{
				// 绘制道具菜单
				drawSkillMenu(StageMap.viewX, StageMap.viewY, 800);
				break;
			}
				
			case spellState: 
			{
				// 绘制当前行动单位信息
				drawUnit(playerUnits[actorIndex], StageMap.viewX, StageMap.viewY, 800);				
				break;
			}
	
			// The victory and defeat sequence runs from render rather than tick, so it advances
			// once per drawn frame.
			case victoryState: 
			{
				// 战斗结算
				checkBattleEnd();
				break;
			}
			case escapeState: 
			{
				// 绘制购买列表
				context.drawBuyList(StageMap.viewX, StageMap.viewY, context.shopItems, 800);
				break;
			}
			case settingsState:
			{
				// 绘制购买列表
				context.drawBuyList(StageMap.viewX, StageMap.viewY, context.shopItems, 800);
				// 购买参数
				context.drawBuyPanel(StageMap.viewX, StageMap.viewY, 810);
				break;
			}				
		}
	}
	
	/**
	 * 寻找目标索引
	 */
	private int selectTargetIndex() 
	{
		// Chooses where the target cursor opens: the actor's own slot for types 0, 1, 2, 5 and 6,
		// the first living enemy for types 3, 4 and 7, and 0 for anything else, including 8.
		switch(actionType) 
		{
			case 0:
			case 1:
			case 2:
			{
				return actorIndex;
			}			
			case 3:
			case 4:
			case 7:
			{
				return findFirstAlive(true);
			}
			case 5:
			case 6:
			{
				return actorIndex;
			}
		}
		return 0;
	}
	
	/**
	 * 寻找第一个存活单位
	 */
	private byte findFirstAlive(boolean targetEnemy) 
	{
		// 是否是敌人
		if(targetEnemy) 
		{
			// 敌人
			for(int i = 0; i < enemyUnits.length; i++)
			{
				// 检查目标是否存活
				if(enemyUnits[i].hp > 0)
				{
					return (byte)i;
				}
			}
		}
		else 
		{
			// 我方
			for(int i = 0; i < playerUnits.length; i++)
			{
				// 检查目标是否存活
				if(playerUnits[i].hp > 0)
				{
					return (byte)i;
				}
			}			
		}
		// With no living unit on that side the result is 0.
		return 0;
	}

	/**
	 * 设置当前行动
	 */
	public void setCurrentAction(int actionIndex) 
	{
		// 清空
		currentAction = null;
		// 重新实例化
		currentAction = new Requirement(painter);	
		// 取技能表中的对象
		currentAction = painter.skills[actionIndex];
		// 提取目标类型
		actionType = currentAction.actionType;
	}
	/**
	 * Looks up the chosen item in painter.items and copies its targetType into actionType, so
	 * canTarget, isValidTarget and selectTargets now follow the item's targeting instead of the
	 * last skill's.
	 */
	private void setCurrentEffect(byte actionIndex) 
	{
		// 清空
		currentEffect = null;
		// 重新实例化
		currentEffect = new Item(painter);	
		// 取物品表中的对象
		currentEffect = painter.items[actionIndex];
		// 提取目标类型
		actionType = currentEffect.targetType;
	}
	/*光标能否移动到该目标*/

	private boolean canTarget(byte actionType, int index) 
	{
		// 根据操作类型判断目标是否存在
		switch(actionType) 
		{
			// Used for cursor movement, so self and group types 0, 2, 4 and 6 return false and
			// keep the cursor still. Types 1 and 8 accept living players, 3 and 7 living enemies,
			// and 5 only fallen players.
			case 0: 
			case 2: 
			case 4: 
			case 6: 
				return false;
			case 1: 
			case 8: 
			{
				if(index >= 0 && index <= playerUnits.length - 1)
				{
					return playerUnits[index].hp > 0;
				}
				return false;
			}
			case 3: 
			case 7: 
			{
				if(index >= 0 && index <= enemyUnits.length - 1)
				{
					return enemyUnits[index].hp > 0;
				}
				return false;
			}
			case 5: 
			{
				if(index >= 0 && index <= playerUnits.length - 1)
				{
					return playerUnits[index].hp <= 0;
				}
				return false;
			}
		}
		return false;
	}
	/*目标是否有效*/

	private boolean isValidTarget(byte actionType, int index) 
	{
		// 根据操作类型判断目标是否存在
		switch(actionType) 
		{
			// Same rules as canTarget, except that types 0, 2, 4 and 6 accept any cursor, since
			// the cursor cannot move for them.
			case 0: 
			case 2: 
			case 4: 
			case 6: 
				return true;
			case 1: 
			case 8: 
			{
				if(index >= 0 && index <= playerUnits.length - 1)
				{
					return playerUnits[index].hp > 0;
				}
				return false;
			}
			case 3: 
			case 7: 
			{
				if(index >= 0 && index <= enemyUnits.length - 1)
				{
					return enemyUnits[index].hp > 0;
				}
				return false;
			}
			case 5: 
			{
				if(index >= 0 && index <= playerUnits.length - 1)
				{
					return playerUnits[index].hp <= 0;
				}
				return false;
			}
		}
		return false;
	}
	
	private void drawEnemyHpBars() 
	{
		for(int i = 0; i < enemyUnits.length; i++) 
		{
			if(enemyUnits[i].hp > 0) 
			{
				drawHpBar(enemyUnits[i], enemyUnits[i].posX, enemyUnits[i].posY + 6,enemyUnits[i].posY + 31);
			}
		}
	}
	
	/**
	 * 绘制指定单位的血量条。
	 * @param targetUnit 目标单位。
	 * @param x 血量条中心的坐标x。
	 * @param y 血量条的坐标y。
	 * @param layer 绘制层级。
	 */
	private void drawHpBar(Hero targetUnit, int x, int y,int layer) 
	{
		Painter.drawBar((byte)1, x - 20, y, 40, 4, true, 36, 0x333333, layer);
		// Fill width is hp * 40 / maxHp, so 75 of 300 HP fills 10 of the 40 pixels.
		Painter.drawBar((byte)1, x - 20, y, targetUnit.hp * 40 / targetUnit.maxHp, 4, true, 36, 0xFF0000,  layer);
		Painter.drawBar((byte)1, x - 20, y, 40, 4, false, 36, 0x660000,  layer);
	}

	/**
	 * 选择次要目标
	 */
	private int findSecondaryTarget(byte actionType) 
	{
		// Only two-target types get a second frame. Each of the first three slots checks the other
		// two in a fixed order, for example cursor 1 tries 2 then 0; canTarget rules out fallen or
		// out-of-range units, and a cursor at 3 or more gives -1.
		if (actionType != 8 && actionType != 7) 
		{
			return -1;
		}	
		
		switch(menuCursor) 
		{
			case 0: 
			{
				if(canTarget(actionType, 1)) return 1;
				if(canTarget(actionType, 2)) return 2;
				break;
			}
			case 1: 
			{				
				if(canTarget(actionType, 2)) return 2;
				if(canTarget(actionType, 0)) return 0;
				break;
			}
			case 2: 
			{
				if(canTarget(actionType, 0)) return 0;
				if(canTarget(actionType, 1)) return 1;
				break;
			}
		}		
		
		return -1;
	}
	
	/**
	 * 绘制目标信息
	 */
	private void drawTargetInfo(int actionType) 
	{
		// 绘制光标
		drawCursorAt(playerUnits[actorIndex].posX, playerUnits[actorIndex].posY);		
		// 获取次要目标索引
		altTargetIndex = findSecondaryTarget((byte)actionType);
		
		// Recomputes altTargetIndex on every render, so the value copied into secondTargetIndex on
		// confirm is the one last framed. Player frames are drawn mirrored 30 pixels left of a
		// unit, enemy frames unmirrored 30 pixels right.
		switch(actionType) 
		{
			// 自身
			case 0: 
			{
				context.showMessage(playerUnits[actorIndex].name);
				drawSelectionFrame(playerUnits[actorIndex].posX - 30, playerUnits[actorIndex].posY - 15, true);		                            
				break;
			}
			
			// 我方单体
			case 1:
			case 5:
			case 8:
			{
				context.showMessage(playerUnits[menuCursor].name);
				// 主要目标高亮
				drawSelectionFrame(playerUnits[menuCursor].posX - 30, playerUnits[menuCursor].posY - 15, true);																			
				// 绘制次要目标
				if(altTargetIndex != -1)
				drawSelectionFrame(playerUnits[altTargetIndex].posX - 30, playerUnits[altTargetIndex].posY - 15, true);															
				break;
			}
				
			// 我方全体
			case 2: 
			{
				context.showMessage("我方全体");
				for(int i = 0; i < playerUnits.length; i++)
				{
					if(playerUnits[i].hp > 0)
					drawSelectionFrame(playerUnits[i].posX - 30, playerUnits[i].posY - 15, true);
				}					
				break;
			}
				
			case 3: 
			case 7: 
			{	
				// 绘制敌方血条
				drawEnemyHpBars();
				context.showMessage(enemyUnits[menuCursor].name + " " + (hideEnemyInfo?"??":enemyUnits[menuCursor].level + "") + "级");
				// 绘制主要和次要目标
				drawSelectionFrame(enemyUnits[menuCursor].posX + 30, enemyUnits[menuCursor].posY - 15, false);						
				
				if(altTargetIndex != -1) 
				{
					drawSelectionFrame(enemyUnits[altTargetIndex].posX + 30, enemyUnits[altTargetIndex].posY - 15, false);
				}							
				break;
			}
				
			case 4:
			{	
				// 绘制敌方血条
				drawEnemyHpBars();
				context.showMessage("敌方全体");

				for(int i = 0; i < enemyUnits.length; i++)
				{
					if(enemyUnits[i].hp > 0)
					drawSelectionFrame(enemyUnits[i].posX + 30, enemyUnits[i].posY - 15, false);
				}
				break;
			}
			
			case 6:
			{	
				context.showMessage("全部");

				for(int i = 0; i < enemyUnits.length; i++)
				{
					if(enemyUnits[i].hp > 0)
					drawSelectionFrame(enemyUnits[i].posX + 30, enemyUnits[i].posY - 15, false);
				}
				
				for(int i = 0; i < playerUnits.length; i++)
				{
					if(playerUnits[i].hp > 0)
					drawSelectionFrame(playerUnits[i].posX - 30, playerUnits[i].posY - 15, true);
				}
				break;
			}
		}
	}

	/**
	 * 选择目标
	 */
	public void selectTargets(int actionType) 
	{
		// Perspective follows actorIndex: for a player the own side is playerUnits and the other
		// side enemyUnits, and the reverse for an enemy. Single types index a side with
		// targetIndex; type 6 takes every unit on both sides, living or not.
		targets = null;

		switch(actionType) 
		{
			// 单一目标
			case 0: 
			case 1: 
			case 5: 
			{
				targets = new Hero[1];
				targets[0] = actorIndex < 10 ? playerUnits[targetIndex] : enemyUnits[targetIndex];
				break;
			}
			
			// 己方全体
			case 2: 
			{
				targets = new Hero[countAlive(actorIndex < 10 ? playerUnits : enemyUnits)];
			
				if(actorIndex < 10) 
				{
					// universe counts fallen units skipped so far, so j resumes past them. Units
					// [alive, fallen, alive]: countAlive gives 2, i = 0 takes unit 0, i = 1 skips
					// unit 1 (universe becomes 1) and takes unit 2.
					byte universe = 0;

					for(int i = 0; i < targets.length; i++) 
					{
						for(int j = i + universe; j < playerUnits.length; j++) 
						{
							if(playerUnits[j].hp > 0) 
							{
								targets[i] = playerUnits[j];
								break;
							}
							universe++;
						}
					}
				} 
				else
				{
					byte universe = 0;

					for(int i = 0; i < targets.length; i++) 
					{
						for(int j = i + universe; j < enemyUnits.length; j++) 
						{
							if(enemyUnits[j].hp > 0) 
							{
								targets[i] = enemyUnits[j];
								break;
							}
							universe++;
						}
					}
				}
				
				break;
			}
				
			// 对方单体
			case 3: 
			{
				targets = new Hero[1];
				targets[0] = actorIndex < 10 ? enemyUnits[targetIndex] : playerUnits[targetIndex];
				break;
			}
				
			// 对方全体
			case 4: 
			{
				targets = new Hero[countAlive(actorIndex < 10 ? enemyUnits : playerUnits)];
				
				if(actorIndex < 10) 
				{
					byte universe = 0;

					for(int i = 0; i < targets.length; i++) 
					{
						for(int j = i + universe; j < enemyUnits.length; j++) 
						{
							if(enemyUnits[j].hp > 0) 
							{
								targets[i] = enemyUnits[j];
								break;
							}
							universe++;
						}
					}
				}
				else
				{
					byte universe = 0;

					for(int i = 0; i < targets.length; i++) 
					{
						for(int j = i + universe; j < playerUnits.length; j++) 
						{
							if(playerUnits[j].hp > 0) 
							{
								targets[i] = playerUnits[j];
								break;
							}
							universe++;
						}
					}
				}
				
				break;
			}
				
			// 全体
			case 6: 
			{
				targets = new Hero[playerUnits.length + enemyUnits.length];
		
				for(int i = 0; i < playerUnits.length; i++) 
				{
					targets[i] = playerUnits[i];
				}
				
				for(int i = playerUnits.length; i < targets.length; i++) 
				{
					targets[i] = enemyUnits[i - playerUnits.length];
				}
				break;
			}
	
			case 7: 
			{
				// A second target is added only when secondTargetIndex is not -1.
				if (secondTargetIndex != -1) 
				{
					targets = new Hero[2];
					targets[0] = actorIndex < 10 ? enemyUnits[targetIndex] : playerUnits[targetIndex];
					targets[1] = actorIndex < 10 ? enemyUnits[secondTargetIndex] : playerUnits[secondTargetIndex];
				}
				else 
				{
					targets = new Hero[1];
					targets[0] = actorIndex < 10 ? enemyUnits[targetIndex] : playerUnits[targetIndex];
				}
				break;
			}
	
			case 8: 
			{
				if (secondTargetIndex != -1) 
				{
					targets = new Hero[2];
					targets[0] = actorIndex < 10 ? playerUnits[targetIndex] : enemyUnits[targetIndex];
					targets[1] = actorIndex < 10 ? playerUnits[secondTargetIndex] : enemyUnits[secondTargetIndex];
				}
				else 
				{
					targets = new Hero[1];
					targets[0] = actorIndex < 10 ? playerUnits[targetIndex] : enemyUnits[targetIndex];
				}
				break;
			}
		}
	}
	
	/**
	 * 计算存活单位的数量
	 */
	byte countAlive(Hero[] list) 
	{
		byte count = 0;

		for(int i = 0; i < list.length; i++) 
		{
			if(list[i].hp > 0) 
			{
				count++;
			}
		}
		return count;		
	}
	
	/**
	 * 战斗开始
	 */
	private void showBattleStart() 
	{
		// 不要在暂停状态记录文本
		if(paused) 
		{
			return;
		}
		// 显示开场提示
		context.showMessage("战斗即将开始！");		
	}
	
	/**
	 * 指令菜单
	 */
	private void showActingMessage() 
	{
		// 是否存在自动状态
		if(autoMode)
		{
			// 自动攻击
			autoAttack();
		}
		else
		{
			// Without auto mode the cursor over the actor, the command menu and the actor's name
			// are drawn; in auto mode this draw call chooses the attack instead.
			drawCursorAt(playerUnits[actorIndex].posX, playerUnits[actorIndex].posY);

			// 显示指令选项
			drawCommandMenu(StageMap.viewX, StageMap.viewY + StageMap.screenHeight - 66);					
			// 设置信息
			context.showMessage(playerUnits[actorIndex].name + "行动中");
		}			
	}
	
	/**
	 * 绘制角色单位
	 */
	private void drawUnitRow(int x, int y) 
	{
		for(int i = 0; i < playerUnits.length; i++) 
		{
			// Cards are laid out 67 pixels apart from x + 28, one per party slot.
			context.drawItemCard(playerUnits[i], x + 28 + i * 67, y, i, 620);
		}
	}

	/**
	 * 判断是否为当前行动单位
	 */
	boolean isActiveIndex(int unitIndex) 
  	{
		// False in the opening phase and for enemy indexes above 10; otherwise true only when
		// unitIndex equals actorIndex.
		if(phase == menuState || actorIndex > 10) 
		{
			return false;
		}
	  
		return actorIndex == unitIndex;
   	}

	/**
	 * 绘制指令菜单
	 */
	private void drawCommandMenu(int x, int y) 
	{
		Painter.drawImage(6, x, y, 36, (byte)0, 620);
		Painter.drawImage(6, x + 120, y, 36, (byte)1, 620);

		// 指令按钮
		for(int i = 0; i < 5; i++) 
		{
			// Five buttons sit 29 pixels apart, each a 26 by 13 cell whose lower row is drawn for
			// the highlighted entry.
			Painter.drawRegion(14, x + 35 + i * 29, y -5, i * 26, i == menuCursor ? 13 : 0, 26, 13, 36, (byte)0, 620);
		}
		
		// 自动指令是否开启且不隐藏敌人信息
		if (SceneLoader.flags[17] == 1 && !hideEnemyInfo) 
		{
			// 自动指令
			Painter.drawRegion(20, x + 5 + 175, y -5, menuCursor == 5 ? 31 : 0, 25, 31, 18, 36, (byte)0, 620);
			int icon = GameCanvas.animTick2 % 2 == 0 ? 0 : 1;
			
			// 是否选中自动
			if(5 == menuCursor)
			{
				Painter.drawRegion(20, x + 5 + 175 + 8, y -5 -18, 8, 0, 15, 25, 36, (byte)icon, 620);
			}
			else
			{
				// 闪动
				Painter.drawRegion(20, x + 5 + 175 + 7, y -5 -18, 38, 0, 17, 25, 36, (byte)icon, 620);
			}						
		}		
		
		// 不能逃跑时的标记
		if(!canEscape)
		{
			// x + 35 + 116 is the fifth button's position (4 * 29 = 116), so the mark covers the
			// flee entry.
			Painter.drawImage(193, x + 35 + 116, y -5, 36, (byte)0, 620);
		}
	}

	/**
	 * 绘制光标到特定位置
	 */
    public void drawCursorAt(int x, int y)
    {
        // 帧序列
        byte[] tm = {0, 1, 2, 1};
        // 动画帧
        byte index = tm[GameCanvas.animTick2 % tm.length];
        // 绘制光标精灵
        Painter.drawRegion(8, x - 11, y + 4, 0, index * 8, 22, 8, 36, (byte)0, 31);
    }

	/**
	 * 绘制选择框
	 */
    public void drawSelectionFrame(int x, int y, boolean mirrored)
    {
        // 帧序列
        byte[] tm = {0, 0, 1, 1, 2, 2, 1, 1};
        // Each of the frames 0, 1, 2, 1 is held for two animTick2 values, giving an 8-tick loop;
        // frame k is the 16-pixel cell at x = 16 * k.
        byte index = tm[GameCanvas.animTick2 % tm.length];
		// 绘制光标精灵
		Painter.drawRegion(7, x - 8, y + 9, index * 16, 0, 16, 13, 36, (byte)(mirrored ? 1 : 0), y + 40);

    }
	
	/**
	 * 获取总经验
	 */
	private int totalExpGained() 
	{
		// Sums every enemy's exp regardless of HP, so fallen and captured enemies all count.
		int sum = 0;

		for(int i = 0; i < enemyUnits.length; i++) 
		{
			sum += enemyUnits[i].exp;
		}

		return sum;
	}
	
	/**
	 * 获取总金额
	 */
	private int totalGold() 
	{
		int sum = 0;

		for(int i = 0; i < enemyUnits.length; i++) 
		{
			sum += enemyUnits[i].rewardGold;
		}

		return sum;
	}

	/**
	 * 我方是否全灭
	 */
	private boolean isPartyDefeated() 
	{
		for(int i = 0; i < playerUnits.length; i++) 
		{
			if(playerUnits[i].hp > 0) 
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 敌方是否全灭
	 */
	private boolean isEnemyPartyDefeated() 
	{
		for(int i = 0; i < enemyUnits.length; i++) 
		{
			if(enemyUnits[i].hp > 0) 
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 所有存活单位都已行动时进入下一回合
	 */
	private boolean tryAdvanceTurn() 
	{
		// Fallen units never hold up the round; once every living unit has hasActed, turnCounter
		// rises, which moves the enemy scripts on.
		for(int i = 0; i < playerUnits.length; i++) 
		{
			if (!playerUnits[i].hasActed && playerUnits[i].hp > 0) 
			{
				return false;
			}
		}
		
		for(int i = 0; i < enemyUnits.length; i++) 
		{
			if(!enemyUnits[i].hasActed && enemyUnits[i].hp > 0) 
			{
				return false;
			}
		}
		// 进入下一回合
		turnCounter++;
		return true;
	}
	
	/**
	 * 清除已经动作
	 */
	private void clearActedFlags() 
	{
		for(int i = 0; i < playerUnits.length; i++) 
		{
			playerUnits[i].hasActed = false;
		}
		
		for(int i = 0; i < enemyUnits.length; i++) 
		{
			enemyUnits[i].hasActed = false;
		}
	}
	
	/**
	 * 随机单位
	 */
	private byte pickRandomEnemy() 
	{
		// 随机目标
		byte target = (byte)painter.randomInt(enemyUnits.length - 1);
		// 直到选中存活目标
		while(enemyUnits[target].hp <= 0) 
		{
			target = (byte)painter.randomInt(enemyUnits.length - 1);
		}
		
		return target;		
	}
	
	/**
	 * 获取索引
	 */
	private byte pickTargetIndex(byte type) 
	{
		// The retry loops need a living unit on the searched side to finish; enemySkill runs only
		// after selectState has found both sides with a living unit.
		byte target = 0;
		
		// Type 0 is the enemy's own index. Types 1 and 8 pick a random living fellow enemy and
		// types 3 and 7 a random living player; both need a living candidate. Other types give 0.
		switch(type) 
		{
			// 自身
			case 0: 
			{
				target =  (byte)(actorIndex - 10);
				break;
			}
			// 敌方单位之一	
			case 1: 
			case 8: 
			{
				// 随机目标
				target = (byte) painter.randomInt(enemyUnits.length - 1);
				// 直到选中存活目标
				while (enemyUnits[target].hp <= 0) 
				{
					target = (byte) painter.randomInt(enemyUnits.length - 1);
				}	
				break;
			}
				
			case 3: 
			case 7: 
			{
				// 随机目标
				target = (byte) painter.randomInt(playerUnits.length - 1);
				// 验证目标是否存活
				while (playerUnits[target].hp <= 0) 
				{
					target = (byte) painter.randomInt(playerUnits.length - 1);
				}	
				break;
			}
	
			case 2:
			case 4:
			case 6: 
			{
				target =  0;
				break;
			}
		}
		
		return target;
	}
	
	/**
	 * 寻找标记的单位
	 */
	private byte findMarkedUnit() 
	{
		// Scans all units and keeps the last one flagged, so a flagged enemy wins over a flagged
		// player.
		byte index = -1;
		
		for(int i = 0; i < playerUnits.length; i++) 
		{
			if(playerUnits[i].extraTurn) 
			{
				index = (byte)i;
			}
		}
		for(int i = 0; i < enemyUnits.length; i++) 
		{
			if(enemyUnits[i].extraTurn) 
			{
				index = (byte)(i + 10);
			}
		}

		return index;
	}
	
	/**
	 * 最高优先级
	 */
	private byte pickHighestPriority() 
	{
		// The strict comparison keeps the first unit on a tie, and players are scanned before
		// enemies, so a player wins ties. With nobody eligible the result is 0, player slot 0; the
		// camera is reset on every call.
		byte actor = 0;
		int highestPriority = -1;
		
		for(int i = 0; i < playerUnits.length; i++) 
		{
			if(!playerUnits[i].hasActed && playerUnits[i].hp > 0) 
			{
				if(getPriority(playerUnits[i]) > highestPriority) 
				{
					highestPriority = getPriority(playerUnits[i]);
					actor = (byte)i;
				}
			}
		}
		
		for(int i = 0; i < enemyUnits.length; i++) 
		{
			if(!enemyUnits[i].hasActed && enemyUnits[i].hp > 0) 
			{
				if(getPriority(enemyUnits[i]) > highestPriority) 
				{
					highestPriority = getPriority(enemyUnits[i]);
					actor = (byte)(i + 10);
				}
			}
		}
		// 地图无移动
		StageMap.setCamera(0, 0);
		return actor;
	}

	/**
	 * 获取优先级
	 */
	private int getPriority(Hero unit) 
	{
		return unit.priority;
	}
	
	/**
	 * 重新计算统计数据
	 */
	private void recalcTotals() 
	{
		// Totals include fallen units, so a party item also counts their lost HP and MP.
		totalHp = 0;
		totalMp = 0;
		totalMaxHp = 0;
		totalMaxMp = 0;
		
		// 累计参数
		for(int i = 0; i < playerUnits.length; i++) 
		{
			totalHp += playerUnits[i].hp;
			totalMp += playerUnits[i].mp;
			totalMaxHp += playerUnits[i].maxHp;
			totalMaxMp += playerUnits[i].maxMp;
		}		
	}

}
