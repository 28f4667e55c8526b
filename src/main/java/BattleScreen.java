/*
 * Runs a turn-based battle between a player party and an enemy group as a phase state machine:
 * init loads and places the units, tick advances the current phase once per frame, onKey changes
 * phases from key codes, and render draws the scene plus the current phase's menu. Each round
 * nextActor picks the living unit with the highest priority that has not acted. PHASE_STATUS then
 * settles poison, sleep and stun, and either player input or the enemy AI picks a Skill and its
 * targets; applyTargets precomputes every hit, and runCombatPhase plays the action and applies the
 * hits at the skill's hit steps. currentUnit encodes the side: values below ENEMY_INDEX_BASE index
 * playerUnits, and values from 10 up index enemyUnits after subtracting 10. When a side is wiped
 * out, PHASE_OUTCOME runs the result screens from render and leaves through
 * GameCanvas.enterState(15).
 */
import java.util.Vector;

// 核心：回合流程：每个单位能动时，将行动权交给单位，当所有单位行动完毕，新一轮开始。
//战斗系统就是 click on Unit_A target_B give effect_X 三个主要元素的组合。
public final class BattleScreen {
	
	/**
	 * Static, so every BattleScreen shares one engine reference; the constructor overwrites it.
	 */
	static GameMain game;
	GameCanvas view;
	
	/**
	 * Both arrays are filled by init; layoutUnits only places sides of one to three units and
	 * leaves other sizes unpositioned.
	 */
	Combatant[] playerUnits;//我方
	Combatant[] enemyUnits;//敌方
	/**
	 * Set by selectEffect to an entry of game.skills, so it is the shared skill object, not a
	 * private copy.
	 */
	private Skill currentEffect;//当前效果
	private SkillInfo currentItem;
	/**
	 * Reused by several phases: command slot, target index, intro frame counter, and the
	 * result-screen stage. setPhase resets it to 0.
	 */
	static int menuCursor = 0;//menu游标
	/**
	 * Target code copied from the chosen skill or item. In selectTargets, 0 is the actor itself, 1
	 * is one unit on the actor's side, 2 is all living units on that side, 3 is one opposing unit,
	 * 4 is all living opposing units, 5 is one downed unit on the actor's side, and 6 is every
	 * unit.
	 */
	private byte targetMode;//选择对象的模式
	/**
	 * Offset added to an enemy's array index when it is stored in currentUnit, e.g. enemyUnits[1]
	 * is unit 11.
	 */
	static final byte ENEMY_INDEX_BASE = 10;
	/**
	 * Per-phase frame counter shared by the animation and menu phases; callers reset it to 0 when
	 * they change phase.
	 */
	static int phaseTicks = 0;
	/**
	 * setPhase copies phase into previousPhase, so PHASE_CHOOSE_TARGET can tell which menu opened
	 * it, and cancelling returns there.
	 */
	byte phase = 0, previousPhase = 0;
	public static int battleResult;//0:lose  1:victory   2:ended by script
	/**
	 * setPhase sets this true; onKey ignores command-menu keys while it is false.
	 */
	private boolean inputPending = true;//是否可以执行操作
	/**
	 * When false, the command cursor cannot move to slot 3.
	 */
	static boolean canFlee = true;
	static boolean noGameOver= false;
	/**
	 * Key 57 toggles this in any phase; while set, PHASE_COMMAND performs a basic attack on a
	 * random living enemy without waiting for input.
	 */
	static boolean autoMode;//auto=true  自动战斗
	/**
	 * Incremented by allUnitsActed when every living unit has acted; pickSkillSlot's patterns and
	 * the scripted dialogs key off it.
	 */
	static int roundCount;
	/**
	 * Once true, tick only animates units and render skips the phase UI.
	 */
	static boolean battleFinished;
	/**
	 * Set by the flee roll in runCombatPhase case 6; init clears it.
	 */
	static boolean fled=false;
	/**
	 * checkLongState returns immediately while this is -1.
	 */
	static byte longState = -1;
	
	protected final static byte 
	//phase:	control the combat  procedure
		PHASE_NONE 			= -1,
		PHASE_INTRO 			= 0,
		PHASE_NEXT_UNIT 			= 1,
		PHASE_COMMAND 		= 2,
		PHASE_ENEMY_TURN	 	= 3,
		PHASE_CHOOSE_TARGET 			= 4,
		PHASE_STATUS 			= 6,
		PHASE_PERFORM 		= 5,
		PHASE_ITEM_MENU			= 7,
		PHASE_USE_ITEM 	= 9,
		PHASE_SKILL_MENU 	= 10,
		PHASE_OUTCOME 	= 11,
		PHASE_SHOP 	= 12,
		PHASE_SHOP_BUY		= 13;
	
	//战场各部位坐标
	public static final short
		SCREEN_LEFT 		= 40,  
		SCREEN_TOP			= 65,
		SCREEN_MID 			= 140, 
		SCREEN_LOW			= 170,
		SCREEN_BOTTOM 		= 210;
		
	/**
	 * Lines shown by drawMessages. In the level-up and learning stages, null on a later frame
	 * means nothing more was found.
	 */
	String[] messages;//弹出提示文字
	/**
	 * Advanced by drawMessages and clamped to 3; cleared when a key moves the result screens on.
	 */
	int scrollIndex;
	/**
	 * victoryPhase sets each to 3 when the matching GameCanvas flag equals 2, otherwise to 1.
	 */
	byte expMultiplier = 1, goldMultiplier = 1;
	static short totalExp = 0;
	public static final byte DEFAULT_SPEED=40;
	byte targetIndex;//选人模式中的人物index，对于玩家操作时手动选择，对于敌方由系统随机生成
	
	static final byte TURN_ORDER_SIZE = 5, MAX_SLOTS = 3;
	/**
	 * Cleared at the start of every runCombatPhase call and set by endUnitTurn; advanceUnit uses
	 * it to detect that a scripted action finished.
	 */
	boolean actionDone;//单位的一次行动已结束
	/**
	 * Counts calls to applyUnitEffects within one action and is compared with the skill's
	 * triggerStep and hitSteps. endUnitTurn and a combo reset it.
	 */
	private int subStep;
	/**
	 * Row 0 is the x offset and row 1 the y offset for each of the 9 frames a floating number
	 * lives. Row 1 rises 25 px and then holds; the entry is removed after the last frame.
	 */
	byte[][] floatOffsets = {
		{0, 0, 0, 0, 0, 0, 0, 0, 0},  
		{0, -8, -15, -20, -23, -24, -25, -25, -25}
	};

	/**
	 * Each element is an int[5] of {amount, style, x, y, frame}, added by queueFloatText and aged
	 * by drawFloatTexts.
	 */
	Vector floatTexts = new Vector();
	/**
	 * Image ids for the battle background, indexed by game.screen.battleBg.
	 */
	public static final short[] BACKGROUND_IMAGES = {
		 4, 5, 6, 7, 8
	};
	
	/**
	 * Units hit by the current action, built by selectTargets or startTurn; applyTargets writes
	 * each one's results array.
	 */
	Combatant[] targets;
	
	byte currentUnit = 0;
	/**
	 * Script step counter for showDialog, startTurn and advanceUnit; init resets it to 0.
	 */
	static int turnIndex;

	/**
	 * Captures GameCanvas.current when the screen is constructed, so later canvas changes are not
	 * picked up.
	 */
	public BattleScreen(GameMain engine) {
		game = engine;
		view = GameCanvas.current;
	}
	
	/**
	 * Preset fighters (types 0-4) are the persistent objects in game.fighters, so their hp, exp
	 * and level carry over between battles. Every other type, and every enemy, is a fresh
	 * Combatant loaded from its type. At least one player type is required, because playerUnits[0]
	 * is renamed at the end.
	 */
	public void init(byte[] fighterTypes, byte[] mobTypes) {
		playerUnits = new Combatant[fighterTypes.length];
		for(int i=0; i<fighterTypes.length; i++) {
			if(fighterTypes[i] <= 4)//预设角色
				playerUnits[i] = game.fighters[fighterTypes[i]];
			else {//custom
				playerUnits[i] = new Combatant(game);
				playerUnits[i].loadCharacter(fighterTypes[i]);
			}
		}	
		enemyUnits = new Combatant[mobTypes.length];
		for(int i=0; i<mobTypes.length; i++) {
			enemyUnits[i] = new Combatant(game);
			enemyUnits[i].loadCharacter(mobTypes[i]);
		}	
		layoutUnits();//摆放单位位置
		resetUnitFlags();//初始化各种布尔变量	
		autoMode = false;
		fled = false;
		game.inBattle = true;
		roundCount = 0;	
		turnIndex = 0;	
		actionDone = false;
		// The lead unit's display name is chosen from event flag 2 and its kind.
		if(EventData.eventFlags[2]==0
		   && playerUnits[0].kind == 0)
			playerUnits[0].name = "青龙";
		else  playerUnits[0].name = "李修缘";

	}
	
	
	/**
	 * Drops the unit and effect references; tick or render called after this would fail on the
	 * null arrays.
	 */
	public void release() {
		 playerUnits = null;
		 enemyUnits = null;
		 currentEffect = null;
		 currentItem = null;
	}

	/**
	 * Players stand on the right at screenWidth-65 and enemies on the left at x=65. In a group of
	 * three the middle unit is pushed 25 px toward the centre, e.g. players at x = w-65, w-40,
	 * w-65 and y = 140, 170, 210.
	 */
	private void layoutUnits(){
		switch(playerUnits.length) {
			case 1:
				playerUnits[0].posX = MapScreen.screenWidth-65;  playerUnits[0].posY = SCREEN_LOW;
				break;
			case 2:
				playerUnits[0].posX = MapScreen.screenWidth-65;  playerUnits[0].posY = SCREEN_MID;
				playerUnits[1].posX = MapScreen.screenWidth-65;  playerUnits[1].posY = SCREEN_BOTTOM;
				break;
			case 3:
				playerUnits[0].posX = MapScreen.screenWidth-65;  playerUnits[0].posY = SCREEN_MID;
				playerUnits[1].posX = MapScreen.screenWidth-40;  playerUnits[1].posY = SCREEN_LOW;
				playerUnits[2].posX = MapScreen.screenWidth-65;  playerUnits[2].posY = SCREEN_BOTTOM;
				break;
		}
		
		switch(enemyUnits.length) {
			case 1: 
				enemyUnits[0].posX = 65;		enemyUnits[0].posY = SCREEN_LOW;
				break;
			case 2:
				enemyUnits[0].posX = 65;		enemyUnits[0].posY = SCREEN_MID;
				enemyUnits[1].posX = 65;		enemyUnits[1].posY = SCREEN_BOTTOM;
				break;
			case 3: 
				enemyUnits[0].posX = 65;		enemyUnits[0].posY = SCREEN_MID;
				enemyUnits[1].posX = 40;		enemyUnits[1].posY = SCREEN_LOW;
				enemyUnits[2].posX = 65;		enemyUnits[2].posY = SCREEN_BOTTOM;
				break;
		}
		//记录初始坐标
		for(int i=0; i < playerUnits.length; i++) {
			playerUnits[i].homeX = playerUnits[i].posX;
			playerUnits[i].homeY = playerUnits[i].posY;
			playerUnits[i].critical = false;
			playerUnits[i].hit = false;
			playerUnits[i].results = null;
			playerUnits[i].isEnemy = false;
			playerUnits[i].hasActed = false;
			playerUnits[i].setState((byte)0);
			// Players start on a random animation frame from 0 to 7; enemies keep theirs.
			playerUnits[i].frameIndex = game.randomUpTo(7);
			resetStatus(playerUnits[i]);
		}
		
		for(int i=0; i < enemyUnits.length; i++) {
			enemyUnits[i].homeX = enemyUnits[i].posX;
			enemyUnits[i].homeY = enemyUnits[i].posY;
			enemyUnits[i].critical = false;
			enemyUnits[i].hit = false;
			enemyUnits[i].results = null;
			enemyUnits[i].isEnemy = true;
			enemyUnits[i].hasActed = false;
			enemyUnits[i].setState((byte)0);
			resetStatus(enemyUnits[i]);
		}
	}
	
	/**
	 * Clears the per-action hit, critical and results data on every unit; endUnitTurn calls it so
	 * one action's results cannot leak into the next.
	 */
	private void resetUnitFlags() {
		for(int i=0; i<playerUnits.length; i++) {
			playerUnits[i].critical = false;
			playerUnits[i].hit = false;
			playerUnits[i].results = null;
		}
		for(int i=0; i<enemyUnits.length; i++) {
			enemyUnits[i].critical = false;
			enemyUnits[i].hit = false;
			enemyUnits[i].results = null;
		}
	}
	
	/**
	 * Key codes come in pairs: a negative code and a digit code (50, 52, 53, 54, 56) do the same
	 * thing in every phase. 53 with -5 or -6 confirms, and -7 or -11 cancels.
	 */
	public void onKey(int keys) {
		//按键处理：按当前phase改变状态，然后由tick()推进
		if(keys == 57) {
			autoMode = !autoMode;
		}
		switch (phase) {
			case PHASE_COMMAND:
				if(!inputPending) break;
				switch (keys) {
					case -6:
					case -5:
					case 53:
						// Command slots match the offsets in drawCommandIcons: 0 centre, 1 up, 2
						// down, 3 right, 4 left.
						switch(menuCursor) {
							case 0:// 普通攻击
								// The cursor is set after setPhase because setPhase zeroes it;
								// chooseActor gives the starting target for the skill's target
								// mode.
								selectEffect(basicAttackSkill(playerUnits[currentUnit]));  
								setPhase(PHASE_CHOOSE_TARGET);
								menuCursor = chooseActor();
								break;	
							case 1:
								setPhase(PHASE_SKILL_MENU);
								view.bonusTimer = 0;
								break;	
							case 2:
								view.entryIndex = 0;
								view.loadItemList();
								view.pricePercent = 100;
								setPhase(PHASE_ITEM_MENU);
								break;
							case 3:
								// Skill 19 goes straight to PHASE_PERFORM with no target
								// selection.
								selectEffect(19);  
								setPhase(PHASE_PERFORM);
								phaseTicks = 0;
								fled = false;
								break;
							case 4:
								// The shop offers card ids 0-14 at 250 percent of price; the item
								// menu uses 100 percent.
								view.setCardStock(new byte[]{0,1,2,3, 4,5,6,7,8, 9,10,11,12, 13,14});
								view.entryIndex = 0;
								view.pricePercent = 250;
								setPhase(PHASE_SHOP);
								break;	
							case 5:
								// Skill 47 is aimed with whatever targetMode it sets and is
								// precomputed at once. dealDamage turns any hit of an effect whose
								// id is 47 into 99999.
								selectEffect(47);  
								selectTargets(targetMode);
								applyTargets(playerUnits[currentUnit]);
								GameCanvas.selectMenu(16);
								break;
						}
						break;
					// The menu is a cross around slot 0: right leads to 3, left to 4, down to 2
					// and up to 1. Each outer slot returns to 0 by the opposite direction.
					case -4:
					case 54:
						if(menuCursor==0) {
							// Moving right to slot 3 is only allowed while canFlee is set.
							if(canFlee) menuCursor = 3;							
						}
						else if(menuCursor==4) {
							menuCursor = 0;
						}							
						break;
					case -3:
					case 52:
						if(menuCursor==0) {
							menuCursor = 4;
						}
						else if(menuCursor==3) {
							menuCursor = 0;
						}
						break;
					case -2:
					case 56:
						if(menuCursor==0) {
							menuCursor = 2;
						}
						else if(menuCursor==1) {
							menuCursor = 0;
						}
						else if(menuCursor==5){
							menuCursor = 1;
						}
						break;
					case -1:
					case 50:
						if(menuCursor==0) {
							menuCursor = 1;
						}
						else if(menuCursor==2) {
							menuCursor = 0;
						}
						break;
				}
				break;
			case PHASE_CHOOSE_TARGET:
				switch (keys) {
					case -11:
					case -7:
						// Cancelling returns to whichever menu opened target selection; setPhase
						// then records PHASE_CHOOSE_TARGET as previousPhase.
						setPhase(previousPhase);
						break;
					case -6:
					case -5:
					case 53:
						switch(previousPhase) {
							case PHASE_COMMAND:
							case PHASE_SKILL_MENU:
								// Order matters here: targets are built and results rolled before
								// the skill cost is paid, and the phase change resets phaseTicks
								// for runCombatPhase.
								if(isTargetValidFor(targetMode, menuCursor)) {
									targetIndex = (byte)menuCursor;
									
									selectTargets(targetMode);
									applyTargets(playerUnits[currentUnit]);
									setPhase(PHASE_PERFORM);
									phaseTicks = 0;	
									game.payCost(playerUnits[currentUnit], currentEffect);
								}
								else GameCanvas.showMessage(new String[]{"目标不符合"});
								break;
							case PHASE_ITEM_MENU://使用物品
								if(isTargetValidFor(targetMode, menuCursor)) {
									targetIndex = (byte)menuCursor;
									// Single-target items are refused when every restore they
									// carry has nothing to fill. For example, an HP potion on a
									// unit already at maxHp shows the full-HP message, and no item
									// or turn is spent.
									if(targetMode==1) {
										if((currentItem.hpRestore>0||currentItem.hpPercent>0)&&playerUnits[targetIndex].hp == playerUnits[targetIndex].maxHp) {
											GameCanvas.showMessage(new String[]{"气血已满"});
											return;
										}			
										if((currentItem.mpRestore>0||currentItem.mpPercent>0)&&playerUnits[targetIndex].mp == playerUnits[targetIndex].maxMp) {
											GameCanvas.showMessage(new String[]{"灵力已满"});
											return;
										}
									}
									else if(targetMode == 2){
										// For party-wide items, a resource is refused when the
										// number of members already full equals
										// game.activeSlots.length, e.g. all three at max HP with
										// three active slots.
										byte productCount1 = 0, productCount2 = 0;
										for(int i=0; i < playerUnits.length; i++) {
											if((currentItem.hpRestore>0||currentItem.hpPercent>0)&&playerUnits[i].hp == playerUnits[i].maxHp)
												productCount1++;									
										}
										for(int i=0; i < playerUnits.length; i++) {
											if((currentItem.mpRestore>0||currentItem.mpPercent>0)&&playerUnits[i].mp == playerUnits[i].maxMp)
												productCount2++;									
										}										
										if(productCount1 == game.activeSlots.length){
											GameCanvas.showMessage(new String[]{"气血已满"});
											return;
										}									
										if(productCount2 == game.activeSlots.length){
											GameCanvas.showMessage(new String[]{"灵力已满"});
											return;
										}										
									}
									
									
									selectTargets(targetMode);
									phaseTicks = 0;	
									// The item is consumed here, before its effect plays;
									// runItemPhase applies the recovery later.
									game.useItem(view.buffer[view.entryIndex], 1, (byte)0, false, 
											game.itemBag);
									setPhase(PHASE_USE_ITEM);
								}
								else GameCanvas.showMessage(new String[]{"目标不符合"});
								break;							
						}
						break;
					case -2:
					case 56:
						//移动目标光标，可跳过一个无效目标
						if(isTargetValid(targetMode, menuCursor+1)) menuCursor++;
						else if(isTargetValid(targetMode, menuCursor+2)) menuCursor += 2;
						break;
					case -1:
					case 50:
						if(isTargetValid(targetMode, menuCursor-1)) menuCursor--;
						else if(isTargetValid(targetMode, menuCursor-2)) menuCursor -= 2;
						break;
						
				}
				break;
			case PHASE_ITEM_MENU://物品菜单
				switch (keys) {
					case -11:
					case -7:
						setPhase(PHASE_COMMAND);
						break;
					case -6:
					case -5:
					case 53:
						// view.canUse is recomputed by drawMenu on each render for the highlighted
						// entry. Element 2 of an itemBag entry is the item type.
						if(view.canUse) {
							selectItem(((byte[])game.itemBag.elementAt(view.buffer[view.entryIndex]))[2]);
							setPhase(PHASE_CHOOSE_TARGET);
						}
						break;
					case -2:
					case 56:
						// Both list cursors clamp at the ends instead of wrapping.
						view.entryIndex = (byte)((view.entryIndex==view.entryCount-1) ?  view.entryCount-1 : view.entryIndex+1);
						break;
					case -1:
					case 50:
						view.entryIndex = (byte)((view.entryIndex==0) ? 0 : view.entryIndex-1);
						break;
				}
				break;
			case PHASE_SKILL_MENU://技能菜单
				switch (keys) {
					case -11:
					case -7:
						setPhase(PHASE_COMMAND);
						break;
					case -6:
					case -5:
					case 53:
						if(playerUnits[currentUnit].skillIds!=null && view.canUse) {
							// view.bonusTimer serves as the skill-list cursor here, bounded by
							// view.detailCount.
							selectEffect(playerUnits[currentUnit].skillIds[view.bonusTimer]);
							setPhase(PHASE_CHOOSE_TARGET);
							menuCursor = chooseActor();
						}
						break;				
					case -2:
					case 56:					
						view.bonusTimer = (byte)((view.bonusTimer==view.detailCount-1) ?  view.detailCount-1 : view.bonusTimer+1);
						break;
					case -1:
					case 50:
						view.bonusTimer = (byte)((view.bonusTimer==0) ? 0 : view.bonusTimer-1);
						break;
				}
				break;
			case PHASE_OUTCOME:
				// A key only moves the result screens on after 3 frames of the current stage, so a
				// held or repeated key cannot skip a stage at once.
				if(phaseTicks >= 3) {
					menuCursor++;
					phaseTicks = 0;
					scrollIndex = 0;
				}
				break;
			case PHASE_SHOP:
				switch (keys) {
					case -11:
					case -7:
						setPhase(PHASE_COMMAND);
						break;
					case -6:
					case -5:
					case 53:
						// A shop entry whose element 0 is 0 cannot be bought.
						if(view.cardStock[view.entryIndex][0]!=0 ){
							
							view.cardQuantity = 1;
							view.lastCol = 0;
							
							setPhase(PHASE_SHOP_BUY);
						}
						break;	
					case -4:
					case 54:
						// Left and right move a whole column of 3. Right is refused within the
						// last 3 entries; left clamps to 0, e.g. 5 goes to 2, and both 2 and 3 go
						// to 0.
						view.entryIndex = (byte)((view.entryIndex>=view.entryCount-3) ? (int)view.entryIndex : view.entryIndex+3);
						break;
					case -3:
					case 52:
						view.entryIndex = (byte)((view.entryIndex<=3) ? 0 : view.entryIndex-3);
						break;					
					case -2:
					case 56:					
						view.entryIndex = (byte)((view.entryIndex==view.entryCount-1) ?  view.entryCount-1 : view.entryIndex+1);
						break;
					case -1:
					case 50:
						view.entryIndex = (byte)((view.entryIndex==0) ? 0 : view.entryIndex-1);
						break;	
				}
				break;
			case PHASE_SHOP_BUY:
				switch (keys) {
					case -7:
						setPhase(PHASE_SHOP);
						break;
					case -6:
					case -5:
					case 53:
						// lastCol 0 confirms by raising view.actionPending, and the purchase
						// itself is left to the view; lastCol 1 goes back to the shop.
						switch (view.lastCol) {
							case 0://yes
								view.actionPending = true;
								break;
							case 1://no
								setPhase(PHASE_SHOP);
								break;
						}
						break;	
					case -4:
					case -3:
					case 52:
					case 54:
						view.lastCol = (byte)((view.lastCol==0) ? 1 : 0);
						break;
					case -2:
					case 56:					
						// Quantity wraps within 1-9: down from 1 gives 9, up from 9 gives 1.
						view.cardQuantity = (byte)((view.cardQuantity==1) ? 9 : view.cardQuantity-1);
						break;
					case -1:
					case 50:
						view.cardQuantity = (byte)((view.cardQuantity==9) ? 1 : view.cardQuantity+1);
						break;	
							
				}
				break;
		}
	}
	/**
	 * Maps a fighter kind to its basic-attack skill index; kinds outside 0-3 fall back to skill 0.
	 */
	private byte basicAttackSkill(Combatant u){
		switch(u.kind){
			case 0:		return 0;
			case 1:		return 5;
			case 2:		return 10;
			case 3:		return 42;
			default:	return 0;
		}
	}
	/**
	 * Unit animations advance every frame, even after the battle has finished; phase logic runs
	 * only while battleFinished is false.
	 */
	public void tick() {
		if(phase >= 0) checkLongState();
		game.shakeScreen();
		//每一帧更新单位的动画
		for(int i=0; i<playerUnits.length; i++)
			playerUnits[i].advanceAnimation();
		for(int i=0; i<enemyUnits.length; i++)
			enemyUnits[i].advanceAnimation();
		
		if(battleFinished) return;
		
		switch (phase) {
			case PHASE_INTRO:
				// The intro uses menuCursor as a 10-frame countdown before the first turn.
				menuCursor++;
				if (menuCursor>=10) setPhase(PHASE_NEXT_UNIT);
				break;
				
			case PHASE_NEXT_UNIT:
				// The outcome is checked before choosing an actor, so a battle that ends mid-round
				// stops without waiting for the round to finish.
				if(allPlayersDown() || allEnemiesDown()) {
					setPhase(PHASE_OUTCOME);
					phaseTicks = 0;
				}
				else {
					// allUnitsActed also increments roundCount when it returns true, so a new
					// round is counted exactly when the acted flags are cleared.
					if(allUnitsActed())
						clearActedFlags();
					
					currentUnit = nextActor();
					setPhase(PHASE_STATUS);
					phaseTicks = 0;
				}
				phaseTicks = 0;
				break;
				
			case PHASE_COMMAND:
				if(autoMode)
					doAttackPhase();
				break;
			case PHASE_ENEMY_TURN:
				enemyPhase();
				break;
			case PHASE_PERFORM:
				runCombatPhase(currentUnit<ENEMY_INDEX_BASE ? 
								   playerUnits[currentUnit]:enemyUnits[currentUnit-ENEMY_INDEX_BASE]);
				break;
			case PHASE_STATUS:
				// The literal 10 here is the same offset as ENEMY_INDEX_BASE.
				updateStatus(currentUnit<10 ? playerUnits[currentUnit]: enemyUnits[currentUnit-10]);
				break;	
			case PHASE_USE_ITEM:
				runItemPhase(playerUnits[currentUnit]);
				break;
		}
		
	}
	
	/**
	 * Same path as a manual attack, except that the target is a random living enemy and the cost
	 * step is not run.
	 */
	private void doAttackPhase() {
		selectEffect(basicAttackSkill(playerUnits[currentUnit]));
		targetIndex = pickRandomEnemy();
		selectTargets(targetMode);
		applyTargets(playerUnits[currentUnit]);
		setPhase(PHASE_PERFORM);
		phaseTicks = 0;	
	}
	/**
	 * True when no player unit has hp above 0, and also for an empty party.
	 */
	boolean playersDefeated() {
		for(int i=0; i<playerUnits.length; i++) {
			if(playerUnits[i].hp > 0) return false;
		}
		return true;
	}
	
	void resetStatus(Combatant unit) {
		// There are eight status slots, each a pair of {countdown, percentage}. Slot 2 is shown as
		// poison, 3 as sleep and 4 as stun in updateStatus. Slot 5 adds to attack and slot 6 to
		// defense.
		unit.statuses = new short[8][2];
	}
	
	
	/**
	 * Called from render, so this advances once per drawn frame. Statuses are wiped on every call
	 * while the outcome shows.
	 */
	private void resultPhase() {
		for(int i=0; i<enemyUnits.length; i++) {
			resetStatus(enemyUnits[i]);
		}
		for(int i=0; i<playerUnits.length; i++) {
			resetStatus(playerUnits[i]);
		}	
				
		if(allPlayersDown()) {
			view.showStatus("战斗失败！");
			// On defeat menuCursor counts 10 frames before battleResult is set and the screen is
			// left.
			menuCursor++;
			if(menuCursor>=10) {
				menuCursor = 0;
				if(playersDefeated()) battleResult = 0;
				else battleResult = 2;
				GameCanvas.enterState((byte)15);
			}
		}
		else {
			view.showStatus("战斗胜利！");
			// menuCursor drives the result screens. 0 shows rewards, 1-49 level-ups, 50-99 skill
			// learning, and 100 closes with a victory. onKey in PHASE_OUTCOME moves it on by one
			// after 3 ticks, so each press rescans for the next level-up or new skill.
			if(menuCursor == 0) victoryPhase();
			else if(menuCursor >= 1 && menuCursor < 50) levelUpPhase();
			else if(menuCursor >= 50) learnPhase();
			
		}
		// 100 is reached when learnPhase finds no more skills to grant, and it closes the battle
		// as a victory.
		if(menuCursor >= 100){
			phaseTicks = 0;
			battleResult = 1;
			GameCanvas.enterState((byte)15);
		}	
		
	}

	/**
	 * Draws a 168-px box centred on screen that slides in from the right over phaseTicks 0-3. With
	 * screenWidth 240 the margin is 36, so the slide offsets are 102, 51, 25 and then 0. The
	 * height is 4 + 20 per line, e.g. 64 for three lines.
	 */
	private void drawMessages() {
		if(messages==null) return;
		int height = 4 + messages.length*20;
		short boxWidth = (short)((MapScreen.screenWidth-168)/2);
		short boxHeight = (short)((MapScreen.screenHeight-height)/2);
		int[] scrollX = {
			(MapScreen.screenWidth-boxWidth)/2, 
			(MapScreen.screenWidth-boxWidth)/4, 
			(MapScreen.screenWidth-boxWidth)/8,
			0
		};
		view.drawFrame((short)276, view.frameRects, 
				MapScreen.viewX+boxWidth+scrollX[Math.min(phaseTicks, 3)], 
				MapScreen.viewY+boxHeight, 168, 
				height, 0xE5D56F, 9999, false);
		for(int i=0; i < messages.length; i++) {
			SpriteRenderer.drawText((byte)4, messages[i], 
					MapScreen.viewX+boxWidth+84+scrollX[Math.min(phaseTicks, 3)], 
					MapScreen.viewY+boxHeight+12+i*20, 
					33, 0xCAFF, 9999);
		}
		scrollIndex++;
		if(scrollIndex>=scrollX.length) scrollIndex = scrollX.length-1;
	}
	
	
	//升级
	private void levelUpPhase() {
		// On a stage's first frame, the first unit that can level is found and raised by exactly
		// one level; the following frames only show the message. Example: exp 120, nextExp 100,
		// level 5 becomes exp 20, level 6. Each key press re-enters this, so a unit with enough
		// exp for two levels needs two presses.
		if(phaseTicks==0) {
			messages = null;
			for(int i=0; i < playerUnits.length; i++ ) {				
				if(playerUnits[i].exp >= playerUnits[i].nextExp && playerUnits[i].level < Combatant.maxLevel) {
					playerUnits[i].exp -= playerUnits[i].nextExp;
					playerUnits[i].level++;
					playerUnits[i].level = (byte)Math.min(playerUnits[i].level, Combatant.maxLevel);
					// At the level cap the leftover exp is dropped.
					if(playerUnits[i].level >= Combatant.maxLevel) 
						playerUnits[i].exp = 0;
					playerUnits[i].applyTraits();
					// The refill follows applyTraits, so it uses whatever maxHp and maxMp
					// applyTraits leaves.
					playerUnits[i].hp = playerUnits[i].maxHp;
					playerUnits[i].mp = playerUnits[i].maxMp;
					messages = new String[]{playerUnits[i].name+"升到"+playerUnits[i].level+"级"};
					break;
				}
			}
		}
		else {
			// No unit levelled on the first frame, so control jumps to skill learning.
			if(messages==null) {
				menuCursor = 50;
				phaseTicks = 0;
				return;				
			}
			drawMessages();
		}
		phaseTicks++;
	}
	private void learnPhase() {
		// Grants at most one skill per stage, to the first unit that has one pending.
		if(phaseTicks==0) {
			messages = null;
			for(int i=0; i < playerUnits.length; i++ ) {				
				if(findLearnableSkill(playerUnits[i]) != -1) {
					byte skillType = findLearnableSkill(playerUnits[i]);				
					game.learnSkill(playerUnits[i], skillType);
					messages = new String[]{playerUnits[i].name+"学会"+game.skills[skillType].name};
					break;
				}
			}
		}
		else {
			if(messages==null) {
				menuCursor = 100;
				phaseTicks = 0;
				return;				
			}
			drawMessages();
		}
		phaseTicks++;
	}	
	private void victoryPhase() {
		// The flags are re-read every frame, but gold and exp are granted only on the first frame
		// (phaseTicks 0).
		expMultiplier = (byte)(GameCanvas.flags[2] == 2 ? 3 : 1);
		goldMultiplier = (byte)(GameCanvas.flags[3] == 2 ? 3 : 1);
		if(phaseTicks==0) {
			game.gold += sumEnemyGold() * goldMultiplier;
			byte alivePartyCount = 0;
			for(int i=0; i < playerUnits.length; i++) {
				// Each living unit below the level cap gets the full total; it is not split.
				// Example: enemies worth 30 and 20 exp with a tripled multiplier give 150 to each
				// qualifying unit.
				if(playerUnits[i].hp > 0 && playerUnits[i].level < Combatant.maxLevel) {
					alivePartyCount++;
					playerUnits[i].exp += sumEnemyExp() * expMultiplier;
				}
			}
			messages = new String[] {
				"战斗胜利",
				"获得经验" + (alivePartyCount==0 ? 0 : sumEnemyExp() * expMultiplier) + "点",
				"获得金钱" + (sumEnemyGold() * goldMultiplier) + "两",
			};
			if(GameCanvas.flags[1]==0 && game.fighters[0].level>Combatant.maxLevel)
				totalExp += sumEnemyExp() * expMultiplier;
		}
		else {
			drawMessages();
		}
		phaseTicks++;	
	}
		
	/**
	 * Each kind has three skills unlocked at levels 8, 17 and 25. They are checked in order, so
	 * the lowest one that game.canGrantSkill still allows is returned; -1 means nothing to learn.
	 */
	byte findLearnableSkill(Combatant combatant) {
		switch(combatant.kind) {
			case 0:
				if(combatant.level>=8 && game.canGrantSkill(combatant, 2))
					return 2;
				if(combatant.level>=17 && game.canGrantSkill(combatant, 3))
					return 3;
				if(combatant.level>=25 && game.canGrantSkill(combatant, 4))
					return 4;
				break;
			case 1:
				if(combatant.level>=8 && game.canGrantSkill(combatant, 7))
					return 7;
				if(combatant.level>=17 && game.canGrantSkill(combatant, 8))
					return 8;
				if(combatant.level>=25 && game.canGrantSkill(combatant, 9))
					return 9;
				break;
			case 2:
				if(combatant.level>=8 && game.canGrantSkill(combatant, 12))
					return 12;
				if(combatant.level>=17 && game.canGrantSkill(combatant, 13))
					return 13;
				if(combatant.level>=25 && game.canGrantSkill(combatant, 14))
					return 14;
				break;
			case 3:
				if(combatant.level>=8 && game.canGrantSkill(combatant, 44))
					return 44;
				if(combatant.level>=17 && game.canGrantSkill(combatant, 45))
					return 45;
				if(combatant.level>=25 && game.canGrantSkill(combatant, 46))
					return 46;
				break;
		}
		return -1;
	}
	
	/**
	 * Draws the skill menu for unit c; the priority offsets +1 to +5 stack the panel, icon,
	 * selector and list in that order.
	 */
	private void drawUnitHud(Combatant c, int x, int y, int priority) {
	int COMMAND_X = 32;
	int COMMAND_Y = 58;
		view.drawPanel(x+COMMAND_X, y+COMMAND_Y, priority+1);
		SpriteRenderer.drawImage(157, x+COMMAND_X+6, y+COMMAND_Y+19, 20, (byte)0, priority+3);
		view.drawSelector(3, x+COMMAND_X, y+COMMAND_Y, priority+4);
		view.drawSkillList(c, x+COMMAND_X, y+COMMAND_Y, priority+5, true);
		view.drawArrows(-1, 1, true);
		
	}	
	
	void drawMenu(int x, int y, int priority) {
		int menuX = 32;
		int menuY = 58;
		view.drawPanel(x + menuX, y + menuY, priority + 1);
		view.drawSelector(2, x + menuX, y + menuY, priority + 4);
		SpriteRenderer.drawImage(157, x + menuX + 6, y + menuY + 19, 20, (byte)0, priority + 3);
		view.drawArrows(-1, 1, true);
		view.entryCount = 0;
		view.entryCount = (byte) game.itemBag.size();
		final int MAX_ROWS = 3;
		int nameY;
		int scrollY;
		if (view.entryCount != 0) {
			// Rows are paged 3 at a time from (entryIndex/3)*3. Example: entryIndex 4 shows items
			// 3-5 with the highlight on row 4%3 = 1.
			for (int i = (view.entryIndex / MAX_ROWS)*MAX_ROWS; i < Math.min(game.itemBag.size(), 
					(view.entryIndex / MAX_ROWS) * MAX_ROWS + MAX_ROWS); i++) {			
				byte[] item = (byte[])game.itemBag.elementAt(i);
				byte itemCount = item[0];
				byte itemPos = item[1];
				byte itemType = item[2];			
				short healAmount = (short)(game.items[itemType].price * view.pricePercent / 100);
				String itemLevel = (game.items[itemType].name + "X" + itemCount); 
				nameY = y + menuY + 37 + view.fontHeight / 2 + ( i - (view.entryIndex / MAX_ROWS)*MAX_ROWS) * 22;
				SpriteRenderer.drawText((byte)4, itemLevel, x + 50 + menuX, nameY, 
						36, game.items[itemType].usage != 1 ? 0xFFEB7B : 0xFF0000, priority + 5);
			}
			view.drawItemList(x + menuX + 15, y + menuY + 110, game.itemBag, view.entryIndex, priority + 5);
			SpriteRenderer.drawImage(23, x + menuX + 28, y + menuY + 24 + 22 * (view.entryIndex % MAX_ROWS), 20, (byte)0, priority + 4);
			SpriteRenderer.drawImage(23, x + menuX + 75, y + menuY + 24 + 22 * (view.entryIndex % MAX_ROWS), 20, (byte)1, priority + 4);
			scrollY = y + menuY + 28;
			view.drawScrollBar(x + menuX + 145, scrollY, 20, 60, view.entryIndex, game.itemBag.size() - 1, 10062, 0x799CFF, priority + 5);
			// This result is what onKey checks before letting the highlighted item be chosen.
			view.canUse = view.listItems2[view.entryIndex][0] != 0 && game.items[view.listItems2[view.entryIndex][2]].usage != 1;
		
		}
		view.drawGold(x + menuX + 80, y + menuY + 200, priority + 6);
	}
		
	/**
	 * Runs a fixed frame timeline before the unit acts. Frames 0-14 show poison, and damage lands
	 * on frame 4; without poison it jumps to 15. Frames 15-21 show stun or sleep; with neither it
	 * jumps to 22. On frame 22 the turn is spent or handed over.
	 */
	private void updateStatus(Combatant unit) {
		//行动前结算状态：中毒、昏迷、睡眠
		if(phaseTicks<15) {
			if(unit.statuses[2][0]==0) phaseTicks = 15;//没有中毒
			else {//被下毒了
				view.showStatus(unit.name+"毒发");
				if(phaseTicks==1) {
				}
				if(phaseTicks==4) applyPoison(unit);
				
			}	
		}
		if(phaseTicks >= 15) {
			if(unit.statuses[4][0]>0) view.showStatus(unit.name+"昏迷中");
			else if(unit.statuses[3][0]>0) view.showStatus(unit.name+"睡眠中");
			else phaseTicks = 22;
		} 
		if(phaseTicks >= 22) {
			// Stun is checked before sleep; either one costs the whole turn and counts down by
			// one. Example: a poisoned, sleeping unit takes poison damage, shows the sleep
			// message, then its sleep counter drops from 2 to 1 and its turn ends.
			if(unit.statuses[4][0]>0) {
				unit.statuses[4][0] --; 
				clearExpiredStatuses(unit);
				endUnitTurn(unit);
				return;
			}
			else if(unit.statuses[3][0]>0 ) {
				unit.statuses[3][0] --;
				clearExpiredStatuses(unit);
				endUnitTurn(unit);
				return;
			}
			
			// Counters for the attack buff (slot 5) and defense buff (slot 6) only tick down on
			// turns the unit actually gets to act.
			if(unit.statuses[6][0] > 0)
				unit.statuses[6][0] --;	
			if(unit.statuses[5][0] > 0)
				unit.statuses[5][0] --;						
			clearExpiredStatuses(unit);
			setPhase(unit.isEnemy ? PHASE_ENEMY_TURN : PHASE_COMMAND);
			phaseTicks = 0;
		}
		phaseTicks++;
	}
	
	/**
	 * Zeroing the strength along with an expired counter matters, because calcAttack,
	 * applySkillEffects and applyPoison read entry 1 regardless of the counter.
	 */
	void clearExpiredStatuses(Combatant combatant) {
		for(int statusType=0; statusType < combatant.statuses.length; statusType++) {
			if(combatant.statuses[statusType][0] == 0 ) {
				combatant.statuses[statusType] = new short[2];
			}
		}
	}
	
	/**
	 * Chooses a skill and target, precomputes the hits and starts the animation, all within one
	 * frame.
	 */
	private void enemyPhase() {
		byte index = (byte)(currentUnit-10);
		useSkill(enemyUnits[index]);
		selectTargets(targetMode);
		applyTargets(enemyUnits[index]);
		phaseTicks = 0;
		setPhase(PHASE_PERFORM);	
	}
	
	private void useSkill(Combatant unit) {
		byte skillType = pickSkillSlot(unit.aiPattern, unit);
		// A pattern that asks for a slot the unit lacks falls back to slot 0 and logs to the
		// console; skillIds must hold at least one id.
		if(skillType > unit.skillIds.length-1) {
			System.out.println(unit.name+" skillType: " + skillType + "   出错！！！");
			skillType = 0;
		}			
		selectEffect(unit.skillIds[skillType]);
		targetIndex = pickTargetIndex(targetMode);
	}
	
	//按出招模式和回合数选择敌方技能
	byte pickSkillSlot(int searchPattern, Combatant unit) {
		switch(searchPattern) {
			case 0:	return (byte)(SpriteRenderer.chance(40) ? 0 : 
						game.randomUpTo(unit.skillIds.length-1));
						
			case 1:	return (byte)(SpriteRenderer.chance(70) ? 
					0 : 1);
					
			case 2:	return (byte)(roundCount % 2 == 1 ? 
					(SpriteRenderer.chance(30) ? 0 : 1) : 0);	
					
			case 3:	return (byte)(roundCount % 3 == 2 ? 2 : 
					(SpriteRenderer.chance(70) ? 0 : 1));	
			case 4: return (byte)(roundCount % 99 == 1 ? 2 : 
					(SpriteRenderer.chance(40) ? 0 : 1));
					
			case 5:	return (byte)(roundCount % 5 == 2? 
					2: (SpriteRenderer.chance(40) ? 0 : 1));		
					
			case 6:	return (byte)(roundCount % 5 == 2 ? 
					3 : (SpriteRenderer.chance(40) ? 
						0 : game.randomBetween(1, 2)));
			case 7:{
					int modBase = 10;
					if(roundCount % modBase == 2) return 1;
					if(roundCount % modBase == 9) return 2;
					return 0;
			}
			case 8:{
					final int modBase = 5;
					if(roundCount % modBase == 3) return 1;
					if(roundCount % modBase == 2) return 2;
					return 0;
			}
			case 9:{
					final int modBase = 5;
					if(roundCount % modBase == 1) return 1;
					if(roundCount % modBase == 3) return 2;
					return 0;
			}
			case 10:{
					final int modBase = 14;
					if(roundCount % modBase == 0) return 1;
					if(roundCount % modBase == 3) return 2;
					if(roundCount % modBase == 6) return 1;				
					if(roundCount % modBase == 9) return 2;
					// Only reached when the round is not 0, 3, 6 or 9 mod 14, e.g. round 25 (11
					// mod 14) gives slot 3, while round 0 gives slot 1 first.
					if(roundCount % 25 == 0) return 3;
					return 0;
			}
			case 11: return (byte)(roundCount % 5 == 1 ? 2 : 
				(SpriteRenderer.chance(40) ? 0 : 1));
		}
		return 0;
	}
	
	
	
	/**
	 * Integer maths, truncating at each step: ((attack - defense/2) * power/100) * (100 -
	 * bonus)/100, doubled on a critical. Example: attack 100, defense 40, bonus 10, power 150
	 * gives 80*150/100 = 120, then 108, or 216 on a critical. A defense above twice the attack
	 * gives a negative value.
	 */
	private int calcDamage(int attack, int defense, int defenseBonus, int power, boolean critical) {
		return ((attack-defense/2)*power/100)*(100-defenseBonus)/100*(critical ? 2 : 1);
	}
	/**
	 * Percentage of base, doubled on a critical; e.g. maxHp 500 and power 20 give 100.
	 */
	private int scaleHit(int base, int power, boolean critical) {
		return base*power/100*(critical ? 2 : 1);
	}

	/**
	 * Raises attack by the slot-5 strength plus attackBonus, as percentages; e.g. attack 80, buff
	 * 20 and bonus 10 give 104.
	 */
	short calcAttack(Combatant unit) {
		return (short)(unit.attack*(100+unit.statuses[5][1]+unit.attackBonus)/100);
	}
	/**
	 * Scales magic by magicBonus percent; applySkillEffects uses it as the attacking stat for
	 * effect type 3.
	 */
	short calcDefense(Combatant unit) {
		return (short)(unit.magic*(100+unit.magicBonus)/100);
	}	
	
	/**
	 * Fills one result per power entry. Type 0 is the flat power, types 1-2 use attack against
	 * defense, type 3 uses magic against resist, and type 4 is a share of the target's maxHp. For
	 * types 1-3 a non-zero power stores at least 1, even on a miss; dealDamage skips missed
	 * targets, so that 1 is never applied.
	 */
	private void applySkillEffects(Combatant attacker, Combatant target, Skill skill) {
		for(int i=0; i < skill.powers.length; i++) {
			if(skill.effectType == 0) {
				target.results[i] = (short)(target.hit ? skill.powers[i] * (attacker.critical ? 2 : 1) : 0);
				continue;
			}
			
			switch (skill.effectType) {
				case 1:
				case 2:
					target.results[i] = (short)Math.max(skill.powers[i]==0 ? 0 : 1, 
										 target.hit ? calcDamage(calcAttack(attacker), target.defense, target.defenseBonus+target.statuses[6][1], 
																skill.powers[i], attacker.critical) : 0);
					break;
					
				case 3:
					target.results[i] = (short)Math.max(skill.powers[i]==0 ? 0 : 1,
										 target.hit ? calcDamage(calcDefense(attacker), target.resist, target.resistBonus, 
																skill.powers[i], attacker.critical) : 0);
					break;
				case 4:
					target.results[i] = (short)(target.hit ? scaleHit(target.maxHp, skill.powers[i], attacker.critical) : 0);
					break;
				default:
					target.results[i] = 0;
					break;
			}
		}
	}
	
	
	/**
	 * Non-physical effects hit any living target, or a downed one in mode 5, and never crit. Type
	 * 1 misses when the dodge roll succeeds, but sleeping or stunned targets are always hit and
	 * downed ones never are. The critical roll is made per target into the shared
	 * attacker.critical, so after the loop it holds the last target's roll, which is what
	 * dealDamage later reads.
	 */
	private void applyTargets(Combatant attacker) {
		for(int i=0; i<targets.length; i++) {
			targets[i].results = new short[currentEffect.powers.length];
			
			if(currentEffect.effectType != 1) {
				targets[i].hit = targets[i].hp > 0 || targetMode == 5;
				attacker.critical = false;
			}
			else {
				targets[i].hit = (!SpriteRenderer.chance((int)targets[i].dodge) 
									|| targets[i].statuses[4][0]!=0 
									|| targets[i].statuses[3][0]!=0)
									&& targets[i].hp > 0;
				attacker.critical = SpriteRenderer.chance((int)attacker.critRate) && targets[i].hit;
			}
			applySkillEffects(attacker, targets[i], currentEffect);
		}
	}
	
	/**
	 * Applies one hit step to one target. Only the final hit step (lastHit) can knock a target
	 * out; earlier steps may push hp below 0 while the target just plays its hurt state. Any
	 * non-zero damage also wakes a sleeping target.
	 */
	private void dealDamage(Combatant target, int damage, boolean critical, boolean lastHit) {
		if(!target.hit) return;
		// id 47 and any negative amount both become 99999.
		if(currentEffect.id == 47)
			damage = 99999;
		if(damage < 0) damage = 99999;
		target.hp -= damage;
		clearSleep(target, damage);

		if(critical && currentEffect.effectType == 1) {
			System.out.println("eft1");
			EffectQueue.add(target.posX, target.posY, 17, (target.isEnemy ? 0 : 1), 
					target.posY+30);
			game.drawBanner(0xFF0000, 350);
		}
		// Effect kinds 4 and 5 play their graphics once in runCombatPhase instead of once per
		// target here.
		if(currentEffect.effectId != 0 && ( currentEffect.effectKind!=4 
				&& currentEffect.effectKind!=5)){
			System.out.println(currentEffect.effectId);
			EffectQueue.add(target.posX, target.posY, currentEffect.effectId, 
					(target.isEnemy ? 0 : 1), target.posY+31);
		}

		if(target.hp <= 0 && lastHit) {
			target.hp = 0;
			// A target already in state 4 is not knocked back again or given a second number.
			if(target.state != 4) {
				queueFloatText(Math.abs(damage), 0, target.posX, target.posY);
				target.setTarget(game.randomBetween(10, 12), 
						game.randomUpTo(20)*(game.randomUpTo(1)==0 ? -1 : 1));
				target.setState((byte)4);
			}
		}					
		else {
			target.setState((byte)2);
			queueFloatText(Math.abs(damage), 0, target.posX, target.posY);
		}
	}	
	/**
	 * A hitting physical attack gives the attacker 5 morale, or 8 with moraleBoost, capped at 100.
	 */
	void gainAttackRage(Combatant attacker, boolean canAct) {
		if(currentEffect.effectType == 1  && canAct) {
			attacker.morale += 5 + ((attacker.moraleBoost ? 3 : 0));
			attacker.morale = (byte)Math.min(100, attacker.morale);
		}
	}
	/**
	 * A hit target gains 3 morale, or 5 with moraleBoost, capped at 100, except from effect kind
	 * 4.
	 */
	void chargeGauge(Combatant target) {
		if(target.hit && currentEffect.effectKind != 4) {
			target.morale +=  3 + (target.moraleBoost ? 2 : 0);
			target.morale = (byte)Math.min(100, target.morale);
		}
	}
	
	/**
	 * Healing is capped at maxHp; the effect's cureCode is applied only to targets that were hit.
	 */
	private void healUnit(Combatant target, int healAmount) {
		if(!target.hit) return;
		target.hp += healAmount;
		target.hp = Math.min(target.hp, target.maxHp);
		queueFloatText(Math.abs(healAmount), 1, target.posX, target.posY);
		game.cureStatus(currentEffect.cureCode, target);
	}
	
	private void endUnitTurn(Combatant unit) {
		// The unit is marked done and play returns to PHASE_NEXT_UNIT, which picks the next actor or
		// starts a new round. Results and critical flags are cleared for everyone.
		actionDone = true;
		unit.hasActed =true;
		setPhase(PHASE_NEXT_UNIT);
		subStep = 0;
		resetUnitFlags();
		phaseTicks = 0;
	}
	
	/**
	 * Loss is maxHp times the poison strength percent, with at least 1; e.g. maxHp 300 and
	 * strength 5 lose 15, while maxHp 10 still loses 1. A unit killed by poison ends its turn at
	 * once.
	 */
	private void applyPoison(Combatant unit) {
		short healthLoss = (short)Math.max(1, unit.maxHp* unit.statuses[2][1]/100);
		unit.hp -= healthLoss;
		queueFloatText(healthLoss, 0, unit.posX, unit.posY); 
		setUnitState(unit, (byte)2);
		clearSleep(unit, healthLoss);
		unit.statuses[2][0] --; 
		if(unit.hp <= 0) {	
			unit.setTarget(game.randomBetween(10, 12), 
					game.randomUpTo(20) * (game.randomUpTo(1)==0 ? -1 : 1));
			setUnitState(unit, (byte)4);
			unit.hp = 0;
			endUnitTurn(unit);
		}						
		else 
			setUnitState(unit, (byte)2);
	}
	
	/**
	 * Any non-zero damage clears the whole sleep slot.
	 */
	private void clearSleep(Combatant target, int damage) {
		if(damage != 0 && target.statuses[3][0] != 0)
			target.statuses[3] = new short[2];		
	}
	//手写的动画:  多个sub-step 进行动画
	private void runCombatPhase(Combatant unit) {
		// Plays one frame of the action. Each effectKind positions the actor and starts its
		// animation when phaseTicks is 0 and resets its stance at 1; this method increments
		// phaseTicks itself only from 2 upward. On frame 2 statuses and cures are applied, and on
		// frame 8 the turn ends unless a combo restarts it.
		actionDone = false;			
		switch (currentEffect.effectKind) {
			case 0://近身
				if(phaseTicks==0) {
					// Melee stands 30 px beside the target, or 45 px for kinds 0 and 2, on the
					// side facing the centre: to the right of an enemy and to the left of a
					// player.
					unit.setTarget(targets[0].posX+(targets[0].isEnemy ? 30 : -30), targets[0].posY);
					if(unit.kind == 0 || unit.kind == 2)
						unit.setTarget(targets[0].posX+(targets[0].isEnemy ? 45 : -45), targets[0].posY);
					setUnitState(unit, (byte)5);
					if(currentEffect.effectType == 1 && !targets[0].hit )
						setUnitState(targets[0], (byte)7);
					applyUnitEffects(unit);
					view.showStatus(currentEffect.name);
				}
				else if(phaseTicks == 1) {
					setUnitState(unit, (byte)6);
				}
				break;
				
			case 1:
				if(phaseTicks==0) {
					unit.setTarget(targets[0].posX+(targets[0].isEnemy ? 70 : -70), targets[0].posY);
					if(unit.kind == 0 )
						unit.setTarget(targets[0].posX+(targets[0].isEnemy ? 50 : -50), targets[0].posY);
					if(unit.kind == 3)
						unit.setTarget(targets[0].posX+(targets[0].isEnemy ? 24 : -24), targets[0].posY);
					setUnitState(unit, (byte)8);
					applyUnitEffects(unit);				
					view.showStatus(currentEffect.name);
				}
				else if(phaseTicks == 1) {
					setUnitState(unit, (byte)6);
				}
				break;
				
			case 2://战场中央
				if(phaseTicks==0) {
					unit.setTarget(MapScreen.screenWidth/2, SCREEN_LOW);
					setUnitState(unit, (byte)9);
					applyUnitEffects(unit);					
					view.showStatus(currentEffect.name);
				}
				else if(phaseTicks == 1) {
					setUnitState(unit, (byte)6);
				}
				break;
				
			case 3://原地施放
				if(phaseTicks==0) {
					setUnitState(unit, (byte)12);
					view.showStatus(currentEffect.name);
				}
				else if(phaseTicks == 1) {
					setUnitState(unit, (byte)0);
					if(currentEffect.effectId != 0) 
						game.playTargetEffect(currentEffect.effectId, targets, unit.isEnemy ? 1 : 0);
					applyUnitEffects(unit);
					view.showStatus(currentEffect.name);
				}	
				else if(phaseTicks == 3 && unit.isEnemy) {
					setUnitState(unit, (byte)6);
				}				
				break;
				
			case 4:
			case 5:
				if(phaseTicks==0) {
					setUnitState(unit, (byte)12);
					view.showStatus(currentEffect.name);
				}
				else if(phaseTicks==1) {					
					setUnitState(unit, (byte)1);
					if(currentEffect.effectId != 0) {
						if(currentEffect.effectKind==4) {
							game.playTargetEffect(currentEffect.effectId, targets, unit.isEnemy ? 1 : 0);
						}
						else
							game.playEffect(currentEffect.effectId, unit.isEnemy ? 1 : 0);
					}		
					applyUnitEffects(unit);					
					view.showStatus(currentEffect.name);
				}
				else if(phaseTicks >= 2) {
					if(unit.isEnemy) {
						if(phaseTicks == 3)
						setUnitState(unit, (byte)6);	
					}
					else
						setUnitState(unit, (byte)0);
				}
				break;
			case 6://逃跑
				if(phaseTicks==0) {
					setUnitState(unit, (byte)7);
					view.showStatus(currentEffect.name);
					// The flee roll happens once, on animation frame 1. From frame 9 a success
					// leaves the battle, while a failure shows its message and, on the last frame,
					// returns the unit home and sets phaseTicks to 3 so the normal countdown ends
					// the turn.
					if(unit.frameIndex == 1) 
						fled = SpriteRenderer.chance((int)unit.fleeChance);
					if(unit.frameIndex>=9) {
						if(fled) {
							unit.setState((byte)0);
							GameCanvas.enterState((byte)15);
						}
						else {
							if(unit.frameIndex == 9) 
								GameCanvas.showMessage(new String[]{"逃跑失败！"});
							if(unit.frameIndex >= unit.frames.length-1) {
								unit.setState((byte)0);
								unit.posX = unit.homeX;
								unit.posY = unit.homeY;
								phaseTicks = 3;
							}
						}
					}
				}
				break;
				
			case 7:
				if(phaseTicks==0) {
					unit.setTarget(targets[0].posX+(targets[0].isEnemy ? 70 : -70), targets[0].posY);
					if(unit.kind == 2)
						unit.setTarget(targets[0].posX+(targets[0].isEnemy ? 85 : -85), targets[0].posY);
					setUnitState(unit, (byte)10);
					applyUnitEffects(unit);				
					view.showStatus(currentEffect.name);
				}
				else if(phaseTicks == 1) {
					setUnitState(unit, (byte)6);
				}
				break;
		}
		
		if(phaseTicks >= 2) {
			if(phaseTicks == 2) {
				// Runs only on frame 2, so each status and cure is applied once per action.
				applyStatusToAll(targets);
				game.cureStatus(currentEffect.cureCode, targets[0]);
			}
			phaseTicks++;
		}
		if(phaseTicks>=8 && !tryComboAttack(unit))
			endUnitTurn(unit);
	}
	
	/**
	 * A hitting physical attack by a unit with doubleAttack, on a first target still alive, gets a
	 * chance(10) follow-up. Results, hits and criticals are re-rolled, and the animation restarts
	 * from frame 0.
	 */
	boolean tryComboAttack(Combatant attacker) {
		if(currentEffect.effectType == 1 && attacker.doubleAttack
				&& targets[0].hp > 0 && targets[0].hit && SpriteRenderer.chance(10)) {	
			applyTargets(attacker);	
			phaseTicks = 0;		
			subStep = 0;
			queueFloatText(1, 2, attacker.posX, attacker.posY);
			return true;
		}
		return false;
	}
	
	/**
	 * Each call is one step of the action. When subStep equals triggerStep, targets play their hit
	 * reaction; when it equals hitSteps[i], results[i] is applied to every target. Morale changes
	 * only on the first hit step, and only the last hit step may knock out.
	 */
	private void applyUnitEffects(Combatant attacker) {
		//单位动作，作用，对方动作，显示
		if(currentEffect.triggerStep!=0) {
			if(currentEffect.triggerStep == subStep) {
				for(int i=0; i < targets.length; i++)
					setUnitState(targets[i], (byte)3);
			}
		}
		
		for(int i=0; i < currentEffect.hitSteps.length; i++) {
			if(subStep == currentEffect.hitSteps[i]) {
				for(int j=0; j<targets.length; j++) {
					if(currentEffect.effectType == 4)
						healUnit(targets[j], targets[j].results[i]); 
					else dealDamage(targets[j], targets[j].results[i], attacker.critical, (i == currentEffect.hitSteps.length-1));
					if(i==0) {
						gainAttackRage(attacker, targets[j].hit);
						chargeGauge(targets[j]);
					}
				}
			}
		}
		subStep++;
	}
	
	private void applyStatusToAll(Combatant[] targets) {
		for(int i=0; i<targets.length; i++) {
			// A target that fails the check is skipped; the targets after it still get the status.
			if(!canApplyStatus(targets[i], currentEffect)) continue;			
			// Entry 0 of a slot counts down once per turn. Entry 1 is read as a percentage by
			// poison and by the attack and defense formulas.
			targets[i].statuses[currentEffect.statusIndex][0] = (short)currentEffect.statusTurns ;
			targets[i].statuses[currentEffect.statusIndex][1] = currentEffect.statusStrength;
		}
		
	}
	/**
	 * The immunity flags guard slots 4, 2 and 3; other slots are never blocked by immunity.
	 * Example: an active status of strength 30 resists a new one of strength 20, but one of
	 * strength 30 refreshes it.
	 */
	private boolean canApplyStatus(Combatant unit, Skill skill) {
		// statusIndex 0 means the skill applies no status. An active status is only replaced when
		// its entry 1 is not above the new statusStrength.
		if(skill.statusIndex==0) return false;
		return unit.hit 
			&& SpriteRenderer.chance((int)currentEffect.statusChance) 
			&&(unit.statuses[currentEffect.statusIndex][0]==0 || unit.statuses[currentEffect.statusIndex][1] <= currentEffect.statusStrength)
			&& unit.hp > 0
			&& (skill.statusIndex == 4 ? !unit.immuneStun: 
				(skill.statusIndex == 2 ? !unit.immunePoison : 
				 (skill.statusIndex == 3 ? !unit.immuneSleep: true)));
	}
	/**
	 * Frame timeline: cast pose from 0, idle at 9, HP restore at 14 and MP restore at 18, ending
	 * on 23. A zero restore jumps ahead (14 to 17, 18 to 21), so the next frame reaches the next
	 * step; e.g. an HP-only item heals on 14, skips MP on 18 and ends on 23.
	 */
	private void runItemPhase(Combatant attacker) {
		if(phaseTicks==0) {
			setUnitState(attacker, (byte)12);
		}
		if(phaseTicks==9) {
			setUnitState(attacker, (byte)0);
			for(int i=0; i<targets.length; i++) {
			}
		}
		if(phaseTicks>=14) {
			for(int i=0; i<targets.length; i++) {
				if(phaseTicks==14) {
					// game.percentOf combines the item's percent and flat amount against the
					// target's max value.
					short hpRecovered = (short)game.percentOf(currentItem.hpPercent, targets[i].maxHp, currentItem.hpRestore);
					if(hpRecovered != 0) {
						queueFloatText(hpRecovered, 1, targets[i].posX, targets[i].posY);
						targets[i].hp += hpRecovered;
						targets[i].hp = Math.min(targets[i].hp, targets[i].maxHp);
					}
					else phaseTicks = 17;
				}
				if(phaseTicks==18) {
					short mpRecovered = (short)game.percentOf(currentItem.mpPercent, targets[i].maxMp, currentItem.mpRestore);
					if(mpRecovered != 0) {
						queueFloatText(mpRecovered, 1, targets[i].posX, targets[i].posY);
						targets[i].mp += mpRecovered;
						targets[i].mp = Math.min(targets[i].mp, targets[i].maxMp);
					}
					else phaseTicks = 21;
				}				
			}	
		}
		phaseTicks++;	
		if(phaseTicks >= 23) {
			game.cureStatus(currentItem.cureCode, targets[0]);
			endUnitTurn(attacker);
		}
	}
	
	/**
	 * Avoids restarting an animation that is already playing.
	 */
	private void setUnitState(Combatant unit, byte newState) {
		if(unit.state != newState) // 动画没变化则不重设
			unit.setState(newState);
	}
	/**
	 * Ages every floating number by one frame per render and removes it after 9 frames; i is
	 * stepped back after a removal so the next entry is not skipped.
	 */
	private void drawFloatTexts() {
		for(int i=0; i<floatTexts.size(); i++) {
			int[] ft = (int[])floatTexts.elementAt(i);
			int imageIndex, imageHeight=13, imageWidth=17;
			switch(ft[1]) {
				case 0: imageIndex = 17;  imageHeight=13; imageWidth=17; break;
				case 1: imageIndex = 18;  imageHeight=13; imageWidth=17; break;
				case 2: imageIndex = 156; imageHeight=36; imageWidth=18; break;
				default: imageIndex = 0;
			}	
			if(ft[1] != 2) {
				byte frameCount = (byte)SpriteRenderer.digitCount(ft[0]);
				// Digits are centred using 13 px each plus 1 px between them; e.g. a three-digit
				// number starts (39+2)/2 = 20 px left of x.
				SpriteRenderer.drawNumber(ft[0], imageIndex, 0, ft[2]-(
						imageHeight*frameCount+(frameCount-1))/2+floatOffsets[0][ft[4]], 
						ft[3]+floatOffsets[1][ft[4]], imageHeight, imageWidth, 1, 3, ft[3]+31);
			}
			else {
				SpriteRenderer.drawImage(imageIndex, ft[2]-imageHeight/2, ft[3]+floatOffsets[1][ft[4]], 
						36, (byte)0, ft[3]+31);
			}
			ft[4]++;
			if(ft[4] >= floatOffsets[0].length) {
				floatTexts.removeElementAt(i);
				i--;
			}	
		}//for
		
	}
	
	private void queueFloatText(int amount, int type, int x, int y) {
		// Zero amounts are never shown, so misses and empty restores produce no number.
		if(amount == 0) return;
		//{ dispValue, showStyle, x, y, frameIndex}
		floatTexts.addElement(new int[]{amount, type, x, y, 0});
	}
	/**
	 * Every phase change resets menuCursor and re-enables input; callers that need a cursor value
	 * must set it after this call.
	 */
	public void setPhase(byte phase) {
		menuCursor = 0;
		previousPhase = this.phase;
		this.phase = phase;
		inputPending = true;
	}
	
	private void drawBanner(short backgroundImage) {
		game.drawBanner(0,10);
		SpriteRenderer.drawImage(backgroundImage, MapScreen.viewX, MapScreen.viewY,
								20, (byte)0, 10);
	}	
	private void drawFrame() {
		drawBanner(BACKGROUND_IMAGES[game.screen.battleBg]);
		// The bottom strip is image 16 drawn twice, the right half mirrored.
		SpriteRenderer.drawImage(16, MapScreen.viewX, MapScreen.viewY+MapScreen.screenHeight, 
				36, (byte)0, 620);
		SpriteRenderer.drawImage(16, MapScreen.viewX+MapScreen.screenWidth/2, 
				MapScreen.viewY+MapScreen.screenHeight, 36, (byte)1, 620);
		if(battleFinished) return;
		// The auto-battle label blinks, showing on 3 of every 6 ticks.
		if(autoMode && GameCanvas.tickCount%6<3) 
			SpriteRenderer.drawOutlinedText((byte)4, "自动", MapScreen.viewX+120, 
				MapScreen.viewY+50, 33, 0x00, 0xFF0000, 9999);
		drawUnitRow(MapScreen.viewX, MapScreen.viewY+MapScreen.screenHeight);
	}
	/**
	 * Draw order sets layering: background, floating numbers, enemies, players, then the phase UI.
	 * PHASE_OUTCOME's game logic (resultPhase) runs from here rather than from tick.
	 */
	public void render() {
		drawFrame();
		drawFloatTexts();
		for(int i=0; i < enemyUnits.length; i++) {
			enemyUnits[i].draw();		
		}
		for(int i=0; i < playerUnits.length; i++) {
			playerUnits[i].draw();
		}
		if(battleFinished)
			game.drawBanner(0, 1);

		///UI
		switch (phase){
			case PHASE_INTRO:
				showStartMessage();				
				break;
			case PHASE_COMMAND:
				drawActionPhase();
				break;
			case PHASE_CHOOSE_TARGET:
				switch(previousPhase) {
					case PHASE_COMMAND:
					case PHASE_SKILL_MENU:
					case PHASE_ITEM_MENU:
						drawTargetNames(targetMode);
						return;
					default: return;
				}	
			case PHASE_ITEM_MENU:
				drawMenu(MapScreen.viewX, MapScreen.viewY, 800);
				break;		
			case PHASE_SKILL_MENU:
				drawUnitHud(playerUnits[currentUnit], MapScreen.viewX, MapScreen.viewY, 800);
				break;	
			case PHASE_OUTCOME:
				resultPhase();
				break;
			case PHASE_SHOP:
				view.drawCardSlot(MapScreen.viewX, MapScreen.viewY, view.cardStock, 800);
				break;
			case PHASE_SHOP_BUY:
				view.drawCardSlot(MapScreen.viewX, MapScreen.viewY, view.cardStock, 800);
				view.drawBuyCard(MapScreen.viewX, MapScreen.viewY, 810);
				break;
		}
	}
	
	/**
	 * Starting cursor for target selection: the actor's own index for modes 0, 1, 2, 5 and 6, or
	 * the first living enemy for modes 3 and 4. In mode 5 that start is the actor itself, which is
	 * alive and so cannot be confirmed until the cursor moves.
	 */
	private int chooseActor() {
		switch(targetMode) {
			case 0:
			case 1:
			case 2:
			case 5:
			case 6:			return currentUnit;
				
			case 3:
			case 4:	return firstAliveIndex(true);
		}
		return 0;
	}
	/**
	 * Falls back to index 0 when no unit on that side is alive.
	 */
	private byte firstAliveIndex(boolean lookAtEnemy) {
		if(lookAtEnemy) {
			for(int i=0; i<enemyUnits.length; i++) {
				if(enemyUnits[i].hp > 0) return (byte)i;
			}
			return 0;
		}
		else {
			for(int i=0; i<playerUnits.length; i++) {
				if(playerUnits[i].hp > 0) return (byte)i;
			}
			return 0;
		}
	}
	/**
	 * currentEffect ends as the shared game.skills entry, so any change made to it would affect
	 * every later use of that skill.
	 */
	private void selectEffect(int effectIndex) {
		currentEffect = null;
		currentEffect = new Skill(game);
		currentEffect = game.skills[effectIndex];
		targetMode = currentEffect.targetType;
	}
	private void selectItem(byte itemIndex) {
		currentItem = null;
		currentItem = new SkillInfo(game);
		currentItem = game.items[itemIndex];
		targetMode = currentItem.targetType;	
	}
	
	/**
	 * Used for cursor moves. Group and self modes return false, so the cursor never moves for
	 * them; single modes require an in-range index and a living unit, or a downed one in mode 5.
	 */
	private boolean isTargetValid(byte targetTeam, int index) {
		switch(targetTeam) {
			case 0:
			case 2:
			case 4:
			case 6:
				return false;
			case 1: 	
				if(index<0 || index > playerUnits.length-1) return false;
				return playerUnits[index].hp > 0;
			case 3: 	
				if(index<0 || index > enemyUnits.length-1) return false;
				return enemyUnits[index].hp > 0;
			case 5:
				if(index<0 || index > playerUnits.length-1) return false;
				return playerUnits[index].hp <= 0;
		}
		return false;
	}
	/**
	 * Used when confirming. Same as isTargetValid, except that group and self modes always pass.
	 */
	private boolean isTargetValidFor(byte targetTeam, int index) {
		switch(targetTeam) {
			case 0:
			case 2:
			case 4:
			case 6:
				return true;
			case 1: 	
				if(index<0 || index > playerUnits.length-1) return false;
				return playerUnits[index].hp > 0;
			case 3: 	
				if(index<0 || index > enemyUnits.length-1) return false;
				return enemyUnits[index].hp > 0;
			case 5:
				if(index<0 || index > playerUnits.length-1) return false;
				return playerUnits[index].hp <= 0;
		}
		return false;
	}

	private void drawTargetNames(int targetType) {
		for(int i=0; i< enemyUnits.length; i++) {
			// Enemy HP bars are 40 px wide and filled in proportion, e.g. 30 of 120 hp fills 10
			// px.
			if(enemyUnits[i].hp > 0) {
				SpriteRenderer.drawRect((byte)1, enemyUnits[i].posX-20, 
						enemyUnits[i].posY+2, 40, 2, true, 20, 0xE60E28, 1000);
				SpriteRenderer.drawRect((byte)1, enemyUnits[i].posX-20, 
					enemyUnits[i].posY+2, 40*enemyUnits[i].hp/enemyUnits[i].maxHp, 2, true, 20, 0xF7E908, 1001);
			}			
		}
		
		drawSelector(playerUnits[currentUnit].posX, playerUnits[currentUnit].posY);
		switch(targetType) {
			case 0: 
				view.showStatus(playerUnits[currentUnit].name);
				drawTargetArrow(playerUnits[currentUnit].posX-30, playerUnits[currentUnit].posY-15, true);
				break;
				
			case 1:
			case 5:
				view.showStatus(playerUnits[menuCursor].name);
				drawTargetArrow(playerUnits[menuCursor].posX-30, playerUnits[menuCursor].posY-15, true);
				break;
				
			case 2:
				view.showStatus("我方全体");
				for(int i=0; i < playerUnits.length; i++) {
					if(playerUnits[i].hp <=0) continue;
					drawTargetArrow(playerUnits[i].posX-30, playerUnits[i].posY-15, true);
				}
				break;
				
			case 3:
				view.showStatus(enemyUnits[menuCursor].name +" "+ enemyUnits[menuCursor].level +"级");
				drawTargetArrow(enemyUnits[menuCursor].posX+30, enemyUnits[menuCursor].posY-15, false);
				break;
				
			case 4:
				view.showStatus("敌方全体");
				for(int i=0; i < enemyUnits.length; i++) {
					if(enemyUnits[i].hp <=0) continue;
					drawTargetArrow(enemyUnits[i].posX+30, enemyUnits[i].posY-15, false);
				}
				break;
				
			case 6:
				view.showStatus("全部");
				for(int i=0; i < enemyUnits.length; i++) {
					if(enemyUnits[i].hp <=0) continue;
					drawTargetArrow(enemyUnits[i].posX+30, enemyUnits[i].posY-15, false);
				}		
				for(int i=0; i < playerUnits.length; i++) {
					if(playerUnits[i].hp <=0) continue;
					drawTargetArrow(playerUnits[i].posX-30, playerUnits[i].posY-15, true);
				}				
				break;	
		}
	}
	/**
	 * Sides are relative to the actor: modes 0, 1 and 5 take targetIndex on the actor's own side,
	 * mode 3 on the opposing side, modes 2 and 4 take every living unit of that side, and mode 6
	 * takes all units including downed ones.
	 */
	private void selectTargets(int targetType) {
		targets = null;
		switch(targetType) {
			case 0:
			case 1: 
			case 5:
				targets = new Combatant[1];
				targets[0] = currentUnit < ENEMY_INDEX_BASE ? playerUnits[targetIndex] : enemyUnits[targetIndex];
				break;
				
			case 2:
				targets = new Combatant[countAlive(currentUnit<ENEMY_INDEX_BASE ? playerUnits : enemyUnits)];
				if(currentUnit < ENEMY_INDEX_BASE) {
					byte aliveCount = 0;
					// Compacts the living units into targets; aliveCount counts the downed units
					// skipped so far. Example: player hp {0, 50, 40} gives a length of 2. For i=0
					// unit 0 is skipped, so aliveCount becomes 1 and unit 1 is taken; for i=1 the
					// scan starts at 2 and takes unit 2.
					for(int i=0; i < targets.length; i++) {
						for(int j=i+aliveCount; j< playerUnits.length; j++) {
							if(playerUnits[j].hp > 0) {
								targets[i] = playerUnits[j];
								break;
							}
							aliveCount ++;
						}
					}
				}
				else {
					byte aliveCount = 0;
					for(int i=0; i < targets.length; i++) {
						for(int j=i+aliveCount; j< enemyUnits.length; j++) {
							if(enemyUnits[j].hp > 0) {
								targets[i] = enemyUnits[j];
								break;
							}
							aliveCount ++;
						}
					}				
				}
				break;
				
			case 3:
				targets = new Combatant[1];
				targets[0] = currentUnit < ENEMY_INDEX_BASE ? enemyUnits[targetIndex] : playerUnits[targetIndex];
				break;
			case 4:
				targets = new Combatant[countAlive(currentUnit<ENEMY_INDEX_BASE ? enemyUnits : playerUnits)];
				if(currentUnit < ENEMY_INDEX_BASE){
					byte aliveCount = 0;
					for(int i=0; i < targets.length; i++) {
						for(int j=i+aliveCount; j< enemyUnits.length; j++) {
							if(enemyUnits[j].hp > 0) {
								targets[i] = enemyUnits[j];
								break;
							}
							aliveCount ++;
						}
					}	
				}
				else {
					byte aliveCount = 0;
					for(int i=0; i < targets.length; i++) {
						for(int j=i+aliveCount; j< playerUnits.length; j++) {
							if(playerUnits[j].hp > 0) {
								targets[i] = playerUnits[j];
								break;
							}
							aliveCount ++;
						}
					}				
				}		
				break;
			case 6:
				targets = new Combatant[playerUnits.length + enemyUnits.length];
				for(int i=0; i < playerUnits.length; i++)
					targets[i]= playerUnits[i];
				for(int i=playerUnits.length; i < targets.length; i++)
					targets[i]= enemyUnits[i-playerUnits.length];
				break;
		}	
		
	}
	
	byte countAlive(Combatant[] combatants) {
		byte count = 0;
		for (int i =0; i < combatants.length; i ++ ){
			if (combatants[i].hp > 0)
				count++;
		}
		return count;
	}
	
	private void showStartMessage() {
		if(battleFinished) return;
		view.showStatus("战斗即将开始！");
	}

	/**
	 * In auto mode the draw pass itself launches the basic attack.
	 */
	private void drawActionPhase() {
		if(autoMode) doAttackPhase();
		else {
			drawSelector(playerUnits[currentUnit].posX, playerUnits[currentUnit].posY);
			drawCommandIcons(MapScreen.viewX, MapScreen.viewY);	
			view.showStatus(playerUnits[currentUnit].name + "行动中");
		}
	}
	private void drawUnitRow(int screenX, int screenY) {
		for(int i=0; i < playerUnits.length; i++) {
			// Player panels are laid out 61 px apart along the bottom, starting 32 px in.
			view.drawPlayer(playerUnits[i], screenX+32+i*61, screenY, i, 620);
		
		}
	}	
	boolean isCurrentUnit(int unitType) {// 有单位 在行动点
		if(phase == PHASE_INTRO) return false;
		if(currentUnit <= ENEMY_INDEX_BASE) {
			if(currentUnit == unitType) return true;
		}
		return false;
	}
	private void drawCommandIcons(int x, int y) {
		int CURSOR_X = 120, CURSOR_Y = 160;
		int[][] offsets = {
			{-16, -16}, {-16, -56}, {-16, 24},
			{24, -16},  {-56, -16}, {-16, -96}
		};
		final int[][] cursorFrames = {
			{0,   0, 37, 35},{0,  36, 37, 35},
			{0,  72, 37, 35},{0, 108, 37, 35},
			{0, 144, 37, 35},{0, 180, 37, 35},
			{38,  0, 37, 35},{38, 36, 37, 35},
			{38,72, 37, 35},{38, 108, 37, 35},
			{38, 144, 37, 35},{38, 180, 37, 35}
		};
		// Five command icons sit around (120, 160) at the offsets above; the selected one uses
		// frame i+6, from the second column of the sheet.
		for(int i = 0; i < 5; i++) {
			SpriteRenderer.drawRegion(12, x+CURSOR_X+offsets[i][0], y+CURSOR_Y+offsets[i][1],
				cursorFrames[i == menuCursor  ? i+6 : i], 20, (byte)0, 1620);
		}
		
		if(!canFlee){
		}
	}
	public void drawSelector(int x, int y) {
		byte[] frames = {0, 1, 2, 1};
		// Bounces through rows 0, 1, 2, 1 of an 8-px-tall strip, one row per tick.
		SpriteRenderer.drawRegion(14, x-11, y+4, 0, frames[GameCanvas.tickCount%frames.length]*8, 
			22, 8, 36, (byte)0, 31);
	}
	public void drawTargetArrow(int x, int y, boolean reverse) {
		byte[] frames = {0, 0, 1, 1, 2, 2, 1, 1};
		// Eight-tick cycle, each frame held for two ticks; reverse mirrors the arrow for
		// player-side targets.
		SpriteRenderer.drawRegion(13, x-8, y+9, frames[GameCanvas.tickCount%frames.length]*16, 
				0, 16, 13, 36, reverse ? (byte)1 : (byte)0, 999);
	}

	private short sumEnemyExp() {
		// Accumulated in a short, so totals above 32767 wrap.
		short total = 0;
		for(int i=0; i< enemyUnits.length; i++) {
			total += enemyUnits[i].exp;
		}
		return total;
	}		
	private short sumEnemyGold() {
		short total = 0;
		for(int i=0; i< enemyUnits.length; i++) {
			total += enemyUnits[i].gold;
		}
		return total;
	}

	private boolean allPlayersDown() {
		for(int i=0; i < playerUnits.length; i++) {
			if(playerUnits[i].hp > 0) return false;
		}
		return true;
	}
	private boolean allEnemiesDown() {
		for(int i=0; i < enemyUnits.length; i++) {
			if(enemyUnits[i].hp > 0) return false;
		}
		return true;
	}	
	
	/**
	 * Units that are down are ignored; returning true also counts a new round.
	 */
	private boolean allUnitsActed() {
		for(int i=0; i < playerUnits.length; i++) {
			if(!playerUnits[i].hasActed && playerUnits[i].hp>0) return false;
		}	
		for(int i=0; i < enemyUnits.length; i++) {
			if(!enemyUnits[i].hasActed && enemyUnits[i].hp>0) return false;
		}	
		roundCount++;
		return true;
	}
	
	private void clearActedFlags() {
		for(int i=0; i < playerUnits.length; i++) {
			playerUnits[i].hasActed = false;
		}
		for(int i=0; i < enemyUnits.length; i++) {
			enemyUnits[i].hasActed = false;
		}		
	}	
	
	/**
	 * Draws random indices until it hits a living enemy.
	 */
	private byte pickRandomEnemy() {
		int count =0 ;
		byte choice = (byte)game.randomUpTo(enemyUnits.length-1);
		// This loops until it draws a living enemy, so at least one enemy must have hp above 0.
		// PHASE_NEXT_UNIT ends the battle before a turn starts when none are left.
		while(enemyUnits[choice].hp <= 0) {
			choice = (byte)game.randomUpTo(enemyUnits.length-1);
		}
		return choice;		
	}
	/**
	 * Enemy AI target index. Mode 0 is the enemy's own index; modes 1 and 3 are random living
	 * units of the enemy's own side and of the players respectively, and loop forever if none are
	 * alive. Group modes, and any other mode such as 5, use 0.
	 */
	private byte pickTargetIndex(byte targetKind) {
		byte target = 0;
		switch(targetKind) {
			case 0:
				target = (byte)(currentUnit-10);
				break;
			case 1://简单的随机算法
				target = (byte)game.randomUpTo(enemyUnits.length-1);
				while(enemyUnits[target].hp <= 0) {
					target = (byte)game.randomUpTo(enemyUnits.length-1);
				}
				break;
			case 2:
			case 4:
			case 6:
				target = 0;
				break;
			case 3:
				target = (byte)game.randomUpTo(playerUnits.length-1);
				while(playerUnits[target].hp <= 0) {
					target = (byte)game.randomUpTo(playerUnits.length-1);
				}
				break;
		}
		return target;
	}
	
	//每一轮在playerUnits和enemyUnits中取优先级最高且未行动的单位
	public byte nextActor() {
		// Strict > keeps the first unit found on ties, and players are scanned first, so a player
		// wins a tie with an enemy. Returns 0 if nobody qualifies.
		byte nextActor = 0; int nextUnitPriority = -1;
		
		for(int i=0; i < playerUnits.length; i++) {
			if(!playerUnits[i].hasActed && playerUnits[i].hp > 0)
				if(actionPriority(playerUnits[i]) > nextUnitPriority) {
					nextUnitPriority = actionPriority(playerUnits[i]);
					nextActor = (byte)i;
				}			
		}
		
		for(int i=0; i < enemyUnits.length; i++) {
			if(!enemyUnits[i].hasActed && enemyUnits[i].hp > 0)
				if(actionPriority(enemyUnits[i]) > nextUnitPriority) {
					nextUnitPriority = actionPriority(enemyUnits[i]);
					nextActor = (byte)(ENEMY_INDEX_BASE+i);			
				}		
		}
		MapScreen.setViewOrigin(0, 0);
		return nextActor;
	}
	
	private int actionPriority(Combatant unit) {
		return unit.priority;
	}
	
	//剧情脚本：在指定的turnIndex弹出对话
	void showDialog(int turn, int speaker, int boxX, int boxY, String message, String expression) {
		if(phase != PHASE_INTRO) return;
		if(turnIndex != turn)   return;
			phaseTicks = 0;
			GameCanvas.showDialog(speaker, boxY, message, expression, true);	
			
	}
	/**
	 * Fires when roundCount equals turn and turnIndex equals memberCount.
	 */
	void showDialogIf(int turn, int memberCount, int boxX, int boxY, int boxHeight, String message, String expression) {
		if(roundCount != turn) return;
		if(turnIndex == memberCount)
			GameCanvas.showDialog(boxX, boxHeight, message, expression, true);
	}
	
	/**
	 * Ends the battle as script-ended (battleResult 2) at the given round and script step.
	 */
	void forceDefeat(int turn, int memberCount) {
		if(roundCount != turn) return;
		if(turnIndex != memberCount) return;
		battleResult = 2;
		GameCanvas.enterState((byte)15);
	}
	
	// 在 turnIndex 点，准备一次指定的攻击
	void startTurn(int turn, int attackType, Combatant attacker, Combatant defender) {
		if(turnIndex == turn) {
			selectEffect(attackType);
			targets = new Combatant[1];
			targets[0] = defender;
			applyTargets(attacker);
			phaseTicks = 0;
			turnIndex++;
		}
	}
	
	/**
	 * Plays one frame of actor's scripted action. runCombatPhase clears actionDone first, so
	 * turnIndex advances only on the frame where endUnitTurn runs.
	 */
	void advanceUnit(int turn, Combatant actor) {
		if(turnIndex == turn) {
			runCombatPhase(actor);
			//行动结束后推进一次
			if(actionDone) turnIndex++;
		}
	}

	public void checkLongState() {
		if(longState == -1) return;
			byte menuIndex = longState;
	}
	
}
