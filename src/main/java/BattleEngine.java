/*
 * Runs a turn-based battle as a byte-coded state machine. updateBattle is called each frame and
 * render draws; they move through intro (0), choosing the next actor (1), start-of-turn status
 * checks (6), either the player command menus (2, 7, 10, 12, 13, fed by inputKey) or the enemy AI
 * (3), target choice (4), then the action animation (5) or item use (9), and endTurn sends them
 * back to 1. The player side lives in actors and the enemy side in targets, and actionIndex
 * addresses both: values below 10 mean actors, and 10 or more mean targets[actionIndex - 10]. The
 * static phaseTimer does several jobs: it is the frame counter in states 0 and 11, the command or
 * target cursor in states 2 and 4, and the reward step on the result screen. Because setState
 * zeroes phaseTimer, callers must set it after changing state. The chosen skill or item, the
 * target list curMoveBuffer and the tick counter mtick carry one action from target choice through
 * damage, statuses and energy until endTurn clears them.
 */
import java.util.Vector;

public final class BattleEngine {
    // 核心数据模型
    static GameMain gameApp;
    /**
     * Taken from BattleUi.instance when the engine is built; the menu cursors (cursor,
     * skillCursor, targetCursor, confirmChoice) and the canUse gate are kept on this object and
     * read by inputKey.
     */
    BattleUi uiController;
    /**
     * Player-side units. An actionIndex below 10 indexes this array, and placeCombatant lays out
     * only sizes 1 to 3.
     */
    Combatant[] actors;
    /**
     * Enemy-side units. An actionIndex of 10 or more refers to targets[actionIndex - 10].
     */
    Combatant[] targets;
    /**
     * Set by selectionInput to an entry of GameMain.skills. Its flagInt becomes actionType, and
     * chooseTargets, applyEffects, applyDamage and runActionAnimation all read it while the action
     * plays out.
     */
    private PacketDecoder selectedSkill;
    /**
     * Set by selectItemBehavior from GameMain.items. runItemPhase reads its HP/MP restore values
     * and effectId, and the full-HP/MP checks in inputKey read it too.
     */
    private Item selectedItem;
    // 菜单光标 / 阶段计数
    static int phaseTimer = 0;
    /**
     * Target kind as used by gatherTargets and pickTargetIndex, relative to the acting side: 0
     * self, 1 one ally, 2 all living allies, 3 one foe, 4 all living foes, 5 one fallen ally, 6
     * every unit.
     */
    private byte actionType; // 当前行动类型
    /**
     * Because enemy indices start here, the player side can hold at most ten units before the two
     * index ranges overlap.
     */
    static final byte ENEMY_OFFSET = 10; // 敌方单位起始索引
    // 动画计时器
    static int mtick = 0;
    // 状态机字段
    byte state = 0;       // 当前状态
    /**
     * setState copies the outgoing state here. Target choice (4) reads it to know whether it was
     * entered from the command menu (2), the skill list (10) or the item list (7), and the right
     * soft key returns to it.
     */
    byte stateReturnTo = 0;    // 上一个状态
    /**
     * Read after BattleUi.switchScene(15). showBattleResult writes 1 after a win and 0 or 2 after
     * a loss, and setDefeatResult writes 2 for a scripted loss.
     */
    public static int outcome;
    /**
     * inputKey answers command-menu keys in state 2 only while this is true. setState sets it back
     * to true on every transition.
     */
    private boolean actionLock = true;
    /**
     * When false, the right key cannot move the command cursor from attack (0) to flee (3).
     */
    static boolean canFlee = true; // 是否允许逃跑
    static boolean reservedFlag = false;
    /**
     * Toggled by key 57 in any state. While it is set, state 2 is resolved by performAttack from
     * both updateBattle and drawActionPhase, so the command menu is never shown.
     */
    static boolean autoAdvance; // 自动战斗模式
    /**
     * Raised only by startNewRound, so the first round of a battle runs with 0. The enemy AI
     * patterns in chooseSkillLevel and the scripted hooks near the end of the class key off it.
     */
    static int roundNo;
    /**
     * When set, updateBattle still animates every unit but skips the state switch, and drawing
     * skips the command row and the intro banner.
     */
    static boolean battlePaused;
    /**
     * Holds the result of one flee roll, made when escapeTimer reaches 1. The flee branch of
     * runActionAnimation checks it once escapeTimer reaches 9.
     */
    static boolean fleeFlag = false;      // 逃跑标志
    /**
     * clearPendingCommand treats -1 as nothing pending and returns at once.
     */
    static byte pendingReturnMode = -1;
    protected static final byte STATE_NONE = -1;
    protected static final byte STATE_INIT = 0;
    // 状态机 - 状态常量
    protected static final byte STATE_PREPARE = 1;
    protected static final byte STATE_SELECT = 2;
    protected static final byte STATE_ACT = 3;
    protected static final byte STATE_TARGET = 4;
    protected static final byte STATE_MOVE = 6;
    protected static final byte STATE_ANIMATE = 5;
    protected static final byte STATE_FLEE = 7;
    protected static final byte STATE_RESULT = 9;
    protected static final byte STATE_SKILL = 10;
    protected static final byte STATE_ITEM_USE = 11;
    protected static final byte STATE_ENEMY_TURN = 12;
    protected static final byte STATE_VICTORY = 13;
    // 标准间距值 (用于确定站位)
    public static final short ITEM_COL_X = 40;      // 中间
    /**
     * placeCombatant writes the same layout values as bare numbers (65, 140, 170, 210) rather than
     * through these names, so changing a constant does not move any unit.
     */
    public static final short LANE_OFFSET_X = 65;   // 标准间距
    public static final short LANE_Y_TOP = 140;     // 第一队列高度
    public static final short LANE_Y_MID = 170;     // 第二队列高度
    public static final short LANE_Y_BOTTOM = 210;  // 第三队列高度
    /**
     * Null means there is no box to draw. levelUpStep and learnSkillStep also use a null left
     * after their scan as the sign that nobody qualifies, and move on to the next result stage.
     */
    String[] messages; // 需要提示框显示的文字数组
    /**
     * Raised by drawMessageBox and held at 3. It is reset when a key advances the result screen.
     */
    int panelTimer;
    /**
     * Experience multiplier, 3 when BattleUi.rules[2] is 2 and otherwise 1. rewardStep recomputes
     * it every frame.
     */
    byte computedExp = 1;
    /**
     * Gold multiplier, 3 when BattleUi.rules[3] is 2 and otherwise 1.
     */
    byte computedGold = 1;
    /**
     * rewardStep adds the scaled experience here only when rules[1] is 0 and the leader's level is
     * above Combatant.MAX_LEVEL.
     */
    static short encounterLevel = 0; // 遭遇关卡等级
    public static final byte DEFAULT_SPEED = 40;
    /**
     * Index of the chosen single target within the side that gatherTargets picks. It is copied
     * from phaseTimer before setState clears phaseTimer.
     */
    byte panelIndex;
    static final byte
            MAX_WAVE = 5,
            MIN_WAVE = 3;
    /**
     * endTurn sets this and runActionAnimation clears it at the start of every frame, so it is
     * true only just after an action finished. runSequence relies on this to advance stepCursor.
     */
    boolean sequenceDone;
    /**
     * Counts applyEffects calls within one action. Skill hit timings (payloadBytes) and the flinch
     * step (flagH) are compared against it. endTurn and tryCounterStrike reset it.
     */
    private int stepCounter;

    /**
     * gameApp is static, so building a second engine replaces the GameMain that every instance
     * uses.
     */
    public BattleEngine(GameMain gameMain) {
        gameApp = gameMain;
        uiController = BattleUi.instance;
    }

    /**
     * Builds both sides, then lays them out and resets the per-battle flags. The arrays must be
     * filled before placeCombatant runs, because it dereferences every element for sizes 1 to 3
     * and for its reset loops.
     */
    public void enterWorld(byte[] partyIds, byte[] enemyIds) {
        this.actors = new Combatant[partyIds.length];
        for (int j = 0; j < partyIds.length; j++) {
            // 编号不超过4的直接使用已有队员
            if (partyIds[j] <= 4) {
                // Stores the party member object itself, so HP, experience and level changes made
                // during battle stay on GameMain.party after the battle.
                this.actors[j] = GameMain.party[partyIds[j]];
            } else {
                this.actors[j] = new Combatant(gameApp);
                // Ids above 4 get a new Combatant set up by setKind, which does not change the
                // saved party.
                this.actors[j].setKind(partyIds[j]);
            }
        }
        // Enemies are always new objects, so their HP starts from what setKind gives them.
        this.targets = new Combatant[enemyIds.length];
        for (int j = 0; j < enemyIds.length; j++) {
            this.targets[j] = new Combatant(gameApp);
            this.targets[j].setKind(enemyIds[j]);
        }
        placeCombatant();
        // placeCombatant has already cleared these per-action flags, so this repeats the reset of
        // hit, critical and damage data.
        detectQueue();
        autoAdvance = false;
        fleeFlag = false;
        GameMain.inBattle = true;
        roundNo = 0;
        // Scripted battle hooks compare stepCursor with their step numbers, so every battle starts
        // them at step 0.
        stepCursor = 0;
        sequenceDone = false;
    }

    /**
     * Only drops references. Static flags such as autoAdvance and roundNo stay as they are until
     * the next enterWorld resets them.
     */
    public void exitWorld() {
        this.actors = null;
        this.targets = null;
        this.selectedSkill = null;
        this.selectedItem = null;
    }

    /**
     * Player units stand near the right edge and enemies near the left. One unit stands on the
     * middle row (y 170). Two units take the top and bottom rows (140 and 210). Three units add a
     * middle unit set 25 pixels closer to its own edge: for players at width-40 instead of
     * width-65, and for enemies at x 40 instead of 65. Sizes outside 1 to 3 keep whatever
     * positions the units already had.
     */
    private void placeCombatant() {
        switch (this.actors.length) {
            case 1:
                this.actors[0].posX = (Camera.screenWidth - 65);
                this.actors[0].posY = 170;
                break;
            case 2:
                this.actors[0].posX = (Camera.screenWidth - 65);
                this.actors[0].posY = 140;
                this.actors[1].posX = (Camera.screenWidth - 65);
                this.actors[1].posY = 210;
                break;
            case 3:
                this.actors[0].posX = (Camera.screenWidth - 65);
                this.actors[0].posY = 140;
                this.actors[1].posX = (Camera.screenWidth - 40);
                this.actors[1].posY = 170;
                this.actors[2].posX = (Camera.screenWidth - 65);
                this.actors[2].posY = 210;
                break;
            default:
                break;
        }
        switch (this.targets.length) {
            case 1:
                this.targets[0].posX = (ITEM_COL_X + 25);
                this.targets[0].posY = 170;
                break;
            case 2:
                this.targets[0].posX = (ITEM_COL_X + 25);
                this.targets[0].posY = 140;
                this.targets[1].posX = (ITEM_COL_X + 25);
                this.targets[1].posY = 210;
                break;
            case 3:
                this.targets[0].posX = (ITEM_COL_X + 25);
                this.targets[0].posY = 140;
                this.targets[1].posX = (ITEM_COL_X);
                this.targets[1].posY = 170;
                this.targets[2].posX = (ITEM_COL_X + 25);
                this.targets[2].posY = 210;
                break;
            default:
                break;
        }
        // The home coordinates are kept so a unit can be snapped back, as the failed-flee branch
        // does. Each unit is also set to not-yet-acted and animation state 0, and its status table
        // is cleared.
        for (int i = 0; i < this.actors.length; i++) {
            this.actors[i].homeX = this.actors[i].posX;
            this.actors[i].homeY = this.actors[i].posY;
            this.actors[i].colliding = false;
            this.actors[i].power = false;
            this.actors[i].damage = null;
            this.actors[i].isEnemy = false;
            this.actors[i].actionEnabled = false;
            this.actors[i].setState((byte) 0);
            // Each player unit starts with a random escapeTimer. The flee branch of
            // runActionAnimation compares it with 1 and 9.
            this.actors[i].escapeTimer = GameMain.nextRandom(7);
            resetCombatState(this.actors[i]);
        }
        for (int i = 0; i < this.targets.length; i++) {
            this.targets[i].homeX = this.targets[i].posX;
            this.targets[i].homeY = this.targets[i].posY;
            this.targets[i].colliding = false;
            this.targets[i].power = false;
            this.targets[i].damage = null;
            // isEnemy drives the direction of melee offsets, the side of effects, and which unit
            // type (3 or 2) updateStatus hands control to.
            this.targets[i].isEnemy = true;
            this.targets[i].actionEnabled = false;
            this.targets[i].setState((byte) 0);
            resetCombatState(this.targets[i]);
        }
    }

    /**
     * Clears per-action results on every unit. In this class power marks that the current action
     * affects the unit, colliding marks a critical that doubles damage, and damage holds the
     * per-hit amounts. endTurn calls this so the next action starts clean.
     */
    private void detectQueue() {
        for (int i = 0; i < this.actors.length; i++) {
            this.actors[i].colliding = false;
            this.actors[i].power = false;
            this.actors[i].damage = null;
        }
        for (int i = 0; i < this.targets.length; i++) {
            this.targets[i].colliding = false;
            this.targets[i].power = false;
            this.targets[i].damage = null;
        }
    }

    /**
     * Dispatches one key code according to the current state. Negative codes are soft and arrow
     * keys and positive codes are digit characters (for example 53 is '5' and 57 is '9'). Keys
     * that no branch names are ignored.
     */
    public void inputKey(int code) {
        if (code == 57) { // "9" 自动战斗开关
            autoAdvance = !autoAdvance;
        }
        switch (this.state) {
            // phaseTimer is the command cursor here, arranged as a cross around commandOffsets: 0
            // attack in the centre, 1 above, 2 below, 3 right, 4 left.
            case 2: // 选择操作
                if (this.actionLock) {
                    switch (code) {
                        case -6: // 确定
                        case -5: // 确定
                        case 53: // "5" 确定选中
                            switch (phaseTimer) {
                                case 0: // 攻击
                                    // setState zeroes phaseTimer, so the default target index is
                                    // set after the state change. Setting it first would always
                                    // leave the cursor on index 0.
                                    selectionInput(attackAnimFor(actors[actionIndex]));
                                    setState((byte) 4);
                                    phaseTimer = selectNextPartyMember();
                                    break;
                                case 1: // 技能
                                    setState((byte) 10);
                                    this.uiController.skillCursor = 0;
                                    break;
                                case 2: // 物品
                                    // powerPercent 100 means drawSkillList scales item power by
                                    // 100 percent. The shop branch sets 250.
                                    this.uiController.cursor = 0;
                                    this.uiController.resetPanel();
                                    BattleUi.powerPercent = 100;
                                    setState((byte) 7);
                                    break;
                                case 3: // 逃跑
                                    // Flee uses skill 19 and goes straight to the animation, with
                                    // no target choice. fleeFlag is cleared so the roll in
                                    // runActionAnimation starts fresh.
                                    selectionInput(19);
                                    setState((byte) 5);
                                    mtick = 0;
                                    fleeFlag = false;
                                    break;
                                case 4: // 商店
                                    // Lists the 15 shop entries in their own order, 0 to 14.
                                    this.uiController.setSkillOrder(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14});
                                    this.uiController.cursor = 0;
                                    BattleUi.powerPercent = 250;
                                    setState((byte) 12);
                                    break;
                                case 5:
                                    // Gathers targets and rolls hits for skill 47 but does not
                                    // change state, so the menu stays in state 2.
                                    selectionInput(47);
                                    gatherTargets(actionType);
                                    chooseTargets(actors[actionIndex]);
                                    BattleUi.playSfx(16);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -4: // "6"
                        case 54: // "6"
                            // Right: 0 goes to flee (3) only when canFlee is set, and 4 goes back
                            // to 0.
                            if (phaseTimer == 0) {
                                if (canFlee) {
                                    phaseTimer = 3;
                                }
                                break;
                            }
                            if (phaseTimer == 4) {
                                phaseTimer = 0;
                            }
                            break;
                        case -3: // "4"
                        case 52: // "4"
                            if (phaseTimer == 0) {
                                phaseTimer = 4;
                                break;
                            }
                            if (phaseTimer == 3) {
                                phaseTimer = 0;
                            }
                            break;
                        case -2: // "下"
                        case 56: // "8"
                            // Down: 0 goes to 2, 1 back to 0, and 5 to 1. Up below is the reverse
                            // for 0 and 2.
                            if (phaseTimer == 0) {
                                phaseTimer = 2;
                                break;
                            }
                            if (phaseTimer == 1) {
                                phaseTimer = 0;
                                break;
                            }
                            if (phaseTimer == 5) {
                                phaseTimer = 1;
                            }
                            break;
                        case -1: // "上"
                        case 50: // "2"
                            if (phaseTimer == 0) {
                                phaseTimer = 1;
                                break;
                            }
                            if (phaseTimer == 2) {
                                phaseTimer = 0;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            // phaseTimer is now the target index within the side that actionType names.
            case 4: // 选择目标
                switch (code) {
                    case -11: // "右软键"
                    case -7: // "右软键"
                        setState(stateReturnTo);
                        break;
                    case -6: // 确定
                    case -5: // 确定
                    case 53: // "5"
                        switch (stateReturnTo) {
                            case 2: // 攻击
                            case 10: // 使用技能
                                // A target is confirmed only after validateTarget passes. Skill
                                // cost is charged through setSkillCost only after the target has
                                // been fixed and the hits rolled.
                                if (validateTarget(actionType, phaseTimer)) {
                                    // phaseTimer is copied to panelIndex because setState(5)
                                    // clears phaseTimer right after.
                                    panelIndex = (byte) phaseTimer;
                                    gatherTargets(actionType);
                                    chooseTargets(actors[actionIndex]);
                                    setState((byte) 5);
                                    mtick = 0;
                                    gameApp.setSkillCost(actors[actionIndex], selectedSkill);
                                    break;
                                }
                                // 无效目标
                                BattleUi.updateRefreshClock(new String[]{"目标不符合"});
                                break;
                            case 7: // 使用物品
                                if (validateTarget(actionType, phaseTimer)) {
                                    panelIndex = (byte) phaseTimer;
                                    // Refuses an HP item on a target whose HP is full, and an MP
                                    // item on a target whose MP is full, showing a message and
                                    // staying on target choice.
                                    if (actionType == 1) // 单体己方
                                    {
                                        if ((selectedItem.hpRestore > 0 || selectedItem.hpPercent > 0)
                                                && actors[panelIndex].hp == actors[panelIndex].maxHp) {
                                            BattleUi.updateRefreshClock(new String[]{"气血已满"});
                                            return;
                                        }
                                        if ((selectedItem.mpRestore > 0 || selectedItem.mpPercent > 0)
                                                && actors[panelIndex].mp == actors[panelIndex].maxMp) {
                                            BattleUi.updateRefreshClock(new String[]{"灵力已满"});
                                            return;
                                        }
                                    } else if (actionType == 2) // 全体己方
                                    {
                                        // For whole-party items, the refusal happens when the
                                        // number of full members equals
                                        // GameMain.countPoint.length.
                                        byte HP_FULL_COUNT = 0;
                                        byte MP_FULL_COUNT = 0;
                                        for (int m = 0; m < this.actors.length; m++) {
                                            if ((selectedItem.hpRestore > 0 || selectedItem.hpPercent > 0)
                                                    && actors[m].hp == actors[m].maxHp) {
                                                HP_FULL_COUNT++;
                                            }
                                        }
                                        for (int m = 0; m < this.actors.length; m++) {
                                            if ((selectedItem.mpRestore > 0 || selectedItem.mpPercent > 0)
                                                    && actors[m].mp == actors[m].maxMp) {
                                                MP_FULL_COUNT++;
                                            }
                                        }
                                        if (HP_FULL_COUNT == GameMain.countPoint.length) {
                                            BattleUi.updateRefreshClock(new String[]{"气血已满"});
                                            return;
                                        }
                                        if (MP_FULL_COUNT == GameMain.countPoint.length) {
                                            BattleUi.updateRefreshClock(new String[]{"灵力已满"});
                                            return;
                                        }
                                    }

                                    gatherTargets(actionType);
                                    mtick = 0;
                                    // The item is removed by its inventory slot (itemIndexes at
                                    // the list cursor) before the item phase plays. runItemPhase
                                    // reads curMoveBuffer, which gatherTargets just built.
                                    byte itemPos = this.uiController.itemIndexes[this.uiController.cursor];
                                    gameApp.consumeItem(itemPos, 1, (byte) 0, false, GameMain.points);
                                    setState((byte) 9);
                                    break;
                                }
                                // 无效目标
                                BattleUi.updateRefreshClock(new String[]{"目标不符合"});
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2: // "下"
                    case 56: // "8"
                        // Tries the next index, then the one after, so the cursor jumps over one
                        // invalid unit. Example: three enemies with index 1 dead and the cursor on
                        // 0: canMoveCursor(1) fails, canMoveCursor(2) passes, and the cursor lands
                        // on 2. For whole-side kinds canMoveCursor is always false, so the cursor
                        // never moves.
                        if (canMoveCursor(actionType, phaseTimer + 1)) {
                            phaseTimer = phaseTimer + 1;
                            break;
                        }
                        if (canMoveCursor(actionType, phaseTimer + 2)) {
                            phaseTimer = phaseTimer + 2;
                        }
                        break;
                    case -1: // "上"
                    case 50: // "2"
                        if (canMoveCursor(actionType, phaseTimer - 1)) {
                            phaseTimer = phaseTimer - 1;
                            break;
                        }
                        if (canMoveCursor(actionType, phaseTimer - 2)) {
                            phaseTimer = phaseTimer - 2;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 7: // 物品列表
                switch (code) {
                    case -11: // "右软键"
                    case -7: // "右软键"
                        this.setState((byte) 2);
                        break;
                    case -6: // 确定
                    case -5: // 确定
                    case 53: // "5"
                        if (this.uiController.canUse) {
                            // Byte 2 of the GameMain.points entry is the index into
                            // GameMain.items, and selectItemBehavior takes the target kind from
                            // it. canUse was set by drawSkillList for the highlighted row.
                            selectItemBehavior(((byte[]) GameMain.points.elementAt(this.uiController.itemIndexes[this.uiController.cursor]))[2]);
                            setState((byte) 4);
                        }
                        break;
                    case -2: // "下"
                    case 56: // "8"
                        // Lists stop at both ends rather than wrapping.
                        this.uiController.cursor = ((byte) (this.uiController.cursor == this.uiController.itemCount - 1 ?
                                this.uiController.itemCount - 1 : this.uiController.cursor + 1));
                        break;
                    case -1: // "上"
                    case 50: // "2"
                        this.uiController.cursor = ((byte) (this.uiController.cursor == 0 ?
                                0 : this.uiController.cursor - 1));
                        break;
                    default:
                        break;
                }
                break;
            case 10: // 技能列表
                switch (code) {
                    case -11: // "右软键"
                    case -7: // "右软键"
                        this.setState((byte) 2);
                        break;
                    case -6: // 确定
                    case -5: // 确定
                    case 53: // "5"
                        // skillIds is checked for null because a unit with no skills could
                        // otherwise confirm on an empty list.
                        if (actors[actionIndex].skillIds != null && this.uiController.canUse) {
                            selectionInput(actors[actionIndex].skillIds[this.uiController.skillCursor]);
                            setState((byte) 4);
                            phaseTimer = selectNextPartyMember();
                        }
                        break;
                    case -2: // "下"
                    case 56: // "8"
                        this.uiController.skillCursor = ((byte) (this.uiController.skillCursor == this.uiController.skillCount - 1 ?
                                this.uiController.skillCount - 1 : this.uiController.skillCursor + 1));
                        break;
                    case -1: // "上"
                    case 50: // "2"
                        this.uiController.skillCursor = ((byte) (this.uiController.skillCursor == 0 ?
                                0 : this.uiController.skillCursor - 1));
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                // In the result screen a key press counts only after mtick reaches 3, so the
                // message box has finished sliding in. Raising phaseTimer then moves rewardStep to
                // levelUpStep, or shows the next level-up or skill message.
                if (mtick >= 3) {
                    phaseTimer++;
                    mtick = 0;
                    panelTimer = 0;
                }
                break;
            case 12: // 商店列表
                switch (code) {
                    case -11: // "右软键"
                    case -7: // "右软键"
                        this.setState((byte) 2);
                        break;
                    case -6: // 确定
                    case -5: // 确定
                    case 53: // "5"
                        // Only rows whose first value is not 0 open the confirmation. It starts
                        // with quantity 1 and choice 0.
                        if (this.uiController.menuRows[this.uiController.cursor][0] != 0) {
                            this.uiController.targetCursor = 1;
                            this.uiController.confirmChoice = 0;
                            this.setState((byte) 13);
                        }
                        break;
                    case -4: // "6"
                    case 54: // "6"
                        // Left and right move a column of three. Example with 15 items: from 13,
                        // right stays because 13 >= 12, and left goes to 10. From 3 or less, left
                        // goes to 0.
                        this.uiController.cursor = ((byte) (this.uiController.cursor >= this.uiController.itemCount - 3 ?
                                this.uiController.cursor : this.uiController.cursor + 3));
                        break;
                    case -3: // "4"
                    case 52: // "4"
                        this.uiController.cursor = ((byte) (this.uiController.cursor <= 3 ?
                                0 : this.uiController.cursor - 3));
                        break;
                    case -2: // "下"
                    case 56: // "8"
                        this.uiController.cursor = ((byte) (this.uiController.cursor == this.uiController.itemCount - 1 ?
                                this.uiController.itemCount - 1 : this.uiController.cursor + 1));
                        break;
                    case -1: // "上"
                    case 50: // "2"
                        this.uiController.cursor = ((byte) (this.uiController.cursor == 0 ?
                                0 : this.uiController.cursor - 1));
                        break;
                    default:
                        break;
                }
                break;
            case 13: // 购买确认
                switch (code) {
                    case -7: // "右软键"
                        this.setState((byte) 12);
                        break;
                    case -6: // 确定
                    case -5: // 确定
                    case 53: // "5"
                        // Choice 0 only raises uiController.confirmed and leaves the state to the
                        // UI. Choice 1 goes back to the shop list.
                        switch (this.uiController.confirmChoice) {
                            case 0:
                                this.uiController.confirmed = true;
                                break;
                            case 1:
                                this.setState((byte) 12);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -4: // "6"
                    case -3: // "4"
                    case 52: // "4"
                    case 54: // "6"
                        this.uiController.confirmChoice = ((byte) (this.uiController.confirmChoice == 0 ?
                                1 : 0));
                        break;
                    case -2: // "下"
                    case 56: // "8"
                        // Quantity wraps within 1 to 9: down from 1 gives 9, and up from 9 gives
                        // 1.
                        this.uiController.targetCursor = ((byte) (this.uiController.targetCursor == 1 ?
                                9 : this.uiController.targetCursor - 1));
                        break;
                    case -1: // "上"
                    case 50: // "2"
                        this.uiController.targetCursor = ((byte) (this.uiController.targetCursor == 9 ?
                                1 : this.uiController.targetCursor + 1));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    // 普通攻击对应的技能编号
    private byte attackAnimFor(Combatant actor) {
        switch (actor.kind) {
            case 0:
                return 0;
            case 1:
                return 5;
            case 2:
                return 10;
            case 3:
                return 42;
            // Any kind above 3, including enemy kinds, falls back to skill 0.
            default:
                return 0;
        }
    }

    /**
     * Units update before the pause check, so their animations keep running while the battle logic
     * is halted. The result state (11) has no case here: render runs it through showBattleResult.
     */
    public void updateBattle() {
        if (state >= 0) {
            clearPendingCommand();
        }
        GameMain.shakeScreen();
        for (int i = 0; i < this.actors.length; i++) {
            this.actors[i].update();
        }
        for (int i = 0; i < this.targets.length; i++) {
            this.targets[i].update();
        }
        if (battlePaused) {
            return;
        }
        switch (state) { // 按不同阶段更新
            case 0: // 战斗入场缓冲阶段(10帧)
                // phaseTimer counts intro frames, and state 1 starts on the tenth.
                if (++phaseTimer >= 10) {
                    setState((byte) 1);
                }
                break;
            case 1: // 行动决策与排序
                // The battle ends as soon as either side has no living unit, checked before each
                // new actor is picked.
                if (!isDefeated() && !allEnemiesDefeated()) {
                    // A round rolls over only when every living unit has acted. Clearing the flags
                    // then lets pickNextActor find a unit again.
                    if (startNewRound()) // 开启新回合
                    {
                        resetTurnFlags();
                    }
                    // 选择下一行动者
                    actionIndex = pickNextActor();
                    setState((byte) 6);
                    mtick = 0;
                } else {
                    // 战斗结束
                    setState((byte) 11);
                    mtick = 0;
                }
                mtick = 0;
                break;
            case 2: // 玩家操作选择阶段
                if (autoAdvance) {
                    performAttack();
                }
                break;
            case 3: // 敌方AI行动阶段
                enemyTurn();
                break;
            case 5: // 动画播放阶段
                // Enemy indices carry the +10 offset, so this picks the side and subtracts the
                // offset.
                runActionAnimation(actionIndex < 10 ? this.actors[actionIndex] : this.targets[actionIndex - ENEMY_OFFSET]);
                break;
            case 6: // 回合开始的状态结算
                updateStatus(actionIndex < 10 ? this.actors[actionIndex] : this.targets[actionIndex - ENEMY_OFFSET]);
                break;
            case 9: // 道具使用阶段
                // Only player units reach the item phase, so actors is indexed directly.
                runItemPhase(this.actors[actionIndex]);
                break;
            default:
                break;
        }
    }

    /**
     * The auto-battle turn: a basic attack for the unit's kind on a random living enemy, with no
     * target screen.
     */
    private void performAttack() {
        selectionInput(attackAnimFor(actors[actionIndex]));
        panelIndex = pickRandomEnemy();
        gatherTargets(actionType);
        chooseTargets(actors[actionIndex]);
        setState((byte) 5);
        mtick = 0;
    }

    /**
     * True when no actor has HP above 0, including when the side is empty.
     */
    boolean isPartyWiped() {
        for (int i = 0; i < this.actors.length; i++) {
            if (this.actors[i].hp > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Eight status rows of [turns left, magnitude]. Rows used in this class: 2 poison (magnitude
     * is percent of max HP), 3 sleep, 4 stun, 5 attack percent (read by getAttack), 6 added to
     * defence percent in applySkillEffects.
     */
    void resetCombatState(Combatant combatant) {
        combatant.statusEffects = new short[8][2];
    }

    /**
     * Runs each frame from render while in state 11, so statuses are cleared every frame. On a
     * loss it shows a banner for 10 frames and then leaves the battle. On a win phaseTimer picks
     * the stage: 0 rewards, 1 to 49 level-ups, 50 to 99 new skills, and 100 leaves with outcome 1.
     */
    private void showBattleResult() {
        for (int i = 0; i < this.targets.length; i++) {
            resetCombatState(this.targets[i]);
        }
        for (int i = 0; i < this.actors.length; i++) {
            resetCombatState(this.actors[i]);
        }
        if (isDefeated()) {
            this.uiController.showBanner("战斗失败！");
            // On a loss phaseTimer is a frame counter. It reaches 10 and is then cleared before
            // the scene switch, so the check for 100 below cannot fire on the same frame.
            if (++phaseTimer >= 10) {
                phaseTimer = 0;
                if (isPartyWiped()) {
                    outcome = 0;
                } else {
                    outcome = 2;
                }
                BattleUi.switchScene((byte) 15);
            }
        } else {
            this.uiController.showBanner("战斗胜利！");
            if (phaseTimer == 0) {
                rewardStep();
            } else if (phaseTimer >= 1 && phaseTimer < 50) {
                levelUpStep();
            } else if (phaseTimer >= 50) {
                learnSkillStep();
            }
        }
        if (phaseTimer >= 100) {
            mtick = 0;
            outcome = 1;
            BattleUi.switchScene((byte) 15);
        }
    }

    /**
     * Draws a centred box 168 pixels wide and 20 pixels per line plus 4. Example with three lines
     * on a screen 240 wide: height 64 and x 36. The slide offsets are then 102, 51, 25 and 0,
     * chosen by min(mtick, 3), so the box slides in from the right over four frames and then
     * stays.
     */
    private void drawMessageBox() {
        if (this.messages == null) return;
        int BRANCH_COUNT = this.messages.length;
        int BOX_HEIGHT = 4 + 20 * BRANCH_COUNT;
        short BOX_X = (short) ((Camera.screenWidth - 168) / 2);
        short BOX_Y = (short) ((Camera.screenHeight - BOX_HEIGHT) / 2);

        // 提示框从右侧滑入的偏移
        int[] TEXT_OFFSET_X = new int[]{(Camera.screenWidth - BOX_X) / 2,
                (Camera.screenWidth - BOX_X) / 4,
                (Camera.screenWidth - BOX_X) / 8, 0};

        DrawQueue.addRect((byte) 1, Camera.offsetX + BOX_X + TEXT_OFFSET_X[Math.min(mtick, 3)], Camera.offsetY + BOX_Y, 168, BOX_HEIGHT, true, 20, 0x11D3A, 9998);
        for (int i = 0; i < BRANCH_COUNT; i++) {
            DrawQueue.addLabel((byte) 4, this.messages[i], Camera.offsetX + BOX_X + 84 + TEXT_OFFSET_X[Math.min(mtick, 3)], Camera.offsetY + BOX_Y + 12 + i * 20, 33, 0xCAFF, 9999);
        }
        if (++panelTimer >= TEXT_OFFSET_X.length) {
            panelTimer = TEXT_OFFSET_X.length - 1;
        }
    }

    /**
     * At mtick 0 it finds the first actor with enough experience below the level cap, raises one
     * level, fully restores HP and MP and prepares one message. The break limits this to one level
     * per pass. Later frames draw the box until a key raises phaseTimer and zeroes mtick, which
     * scans again. A unit with experience left over can then level again. When a scan finds
     * nobody, the next frame jumps to the skill stage (50).
     */
    private void levelUpStep() {
        if (mtick == 0) {
            this.messages = null;
            for (int i = 0; i < this.actors.length; i++) {
                if (this.actors[i].exp >= this.actors[i].expToNext && this.actors[i].level < Combatant.MAX_LEVEL) {
                    // 扣除经验、升级
                    this.actors[i].exp -= this.actors[i].expToNext;
                    this.actors[i].level++;
                    this.actors[i].level = (byte) Math.min(this.actors[i].level, Combatant.MAX_LEVEL);
                    // At the cap, leftover experience is dropped so it cannot trigger another
                    // level-up.
                    if (this.actors[i].level >= Combatant.MAX_LEVEL) {
                        this.actors[i].exp = 0;
                    }
                    // 提高四围
                    this.actors[i].levelUp();
                    this.actors[i].hp = this.actors[i].maxHp;
                    this.actors[i].mp = this.actors[i].maxMp;
                    this.messages = new String[]{this.actors[i].name
                            + "升到" + this.actors[i].level + "级"};
                    break;
                }
            }
        } else {
            if (this.messages == null) {
                phaseTimer = 50;
                mtick = 0;
                return;
            }
            drawMessageBox();
        }
        mtick++;
    }

    /**
     * Works like levelUpStep, but each pass adds one newly due skill for the first actor that has
     * one. When nobody has one, it jumps phaseTimer to 100, which ends the result screen.
     */
    private void learnSkillStep() {
        if (mtick == 0) {
            this.messages = null;
            for (int i = 0; i < this.actors.length; i++) {
                if (skillToLearn(this.actors[i]) != -1) {
                    byte skillIndex = skillToLearn(this.actors[i]);
                    GameMain.addUniqueEntry(this.actors[i], skillIndex);
                    this.messages = new String[]{this.actors[i].name + "学会"
                            + GameMain.skills[skillIndex].label};
                    break;
                }
            }
        } else {
            if (this.messages == null) {
                phaseTimer = 100;
                mtick = 0;
                return;
            }
            drawMessageBox();
        }
        mtick++;
    }

    /**
     * At mtick 0 it pays gold once and gives the scaled total enemy experience to each actor that
     * is alive and below the cap. Example: enemies worth 12 and 8 with the experience rule on give
     * each such actor 20*3 = 60. Later frames only draw the message.
     */
    private void rewardStep() {
        computedExp = (byte) (BattleUi.rules[2] == 2 ? 3 : 1);
        computedGold = (byte) (BattleUi.rules[3] == 2 ? 3 : 1);
        if (mtick == 0) {
            GameMain.gold += totalGold() * computedGold;
            byte partyValidSize = 0;
            for (int i = 0; i < this.actors.length; i++) {
                if (this.actors[i].hp > 0
                        && this.actors[i].level < Combatant.MAX_LEVEL) {
                    partyValidSize++;
                    this.actors[i].exp += totalExp() * computedExp;
                }
            }

            // The shown experience is 0 when no actor could receive it, even if the enemies were
            // worth some.
            this.messages = new String[]{"战斗胜利", "获得经验"
                    + ((partyValidSize == 0) ? 0 : totalExp() * computedExp) + "点",
                    "获得金钱" + totalGold() * computedGold + "两"};
            if (BattleUi.rules[1] == 0 && GameMain.party[0].level > Combatant.MAX_LEVEL) {
                encounterLevel += totalExp() * computedExp;
            }
        } else {
            drawMessageBox();
        }
        mtick++;
    }

    /**
     * Each of the four player kinds learns three skills, at levels 8, 17 and 25. The lowest
     * missing one is returned first, so a level-25 unit that lacks all three gets them over three
     * passes. Returns -1 when nothing is due or the kind is not 0 to 3.
     */
    byte skillToLearn(Combatant player) {
        switch (player.kind) {
            case 0:
                if (player.level >= 8 && GameMain.notContains(player, 2)) {
                    return 2;
                }
                if (player.level >= 17 && GameMain.notContains(player, 3)) {
                    return 3;
                }
                if (player.level >= 25 && GameMain.notContains(player, 4)) {
                    return 4;
                }
                break;
            case 1:
                if (player.level >= 8 && GameMain.notContains(player, 7)) {
                    return 7;
                }
                if (player.level >= 17 && GameMain.notContains(player, 8)) {
                    return 8;
                }
                if (player.level >= 25 && GameMain.notContains(player, 9)) {
                    return 9;
                }
                break;
            case 2:
                if (player.level >= 8 && GameMain.notContains(player, 12)) {
                    return 12;
                }
                if (player.level >= 17 && GameMain.notContains(player, 13)) {
                    return 13;
                }
                if (player.level >= 25 && GameMain.notContains(player, 14)) {
                    return 14;
                }
                break;
            case 3:
                if (player.level >= 8 && GameMain.notContains(player, 44)) {
                    return 44;
                }
                if (player.level >= 17 && GameMain.notContains(player, 45)) {
                    return 45;
                }
                if (player.level >= 25 && GameMain.notContains(player, 46)) {
                    return 46;
                }
                break;
            default:
                break;
        }
        return -1;
    }

    /**
     * Draws the skill-list screen (state 10) on layers i+1 to i+5, based at offset (32, 58). The
     * list content comes from drawCombatantInfo for the acting unit.
     */
    private void drawUnitInfo(Combatant player, int offsetX, int offsetY, int i) {
        int x = 40 - 8;
        int y = 166 - 108;
        this.uiController.drawAttackIcon(offsetX + x, offsetY + y, i + 1);
        this.uiController.drawSkillIcon(offsetX + x, offsetY + y, i + 3);
        this.uiController.drawCommandIcon(3, offsetX + x, offsetY + y, i + 4);
        this.uiController.drawCombatantInfo(player, offsetX + x, offsetY + y, i + 5, true);
        this.uiController.setFocus(-1, 1, true);
    }

    /**
     * Draws the item list (state 7) three rows per page. Example: cursor 4 gives page start 3,
     * rows 3 to 5, and the highlight on row 4 % 3 = 1. It refreshes itemCount from GameMain.points
     * and sets canUse, which the confirm key in inputKey checks.
     */
    void drawSkillList(int offsetX, int offsetY, int i) {
        int x = 40 - 8;
        int y = 166 - 108;
        this.uiController.drawAttackIcon(offsetX + x, offsetY + y, i + 1);
        this.uiController.drawCommandIcon(2, offsetX + x, offsetY + y, i + 4);
        this.uiController.drawSkillIcon(offsetX + x, offsetY + y, i + 3);
        this.uiController.setFocus(-1, 1, true);
        this.uiController.itemCount = 0;
        this.uiController.itemCount = ((byte) GameMain.points.size());
        int pageStart = 3;
        if (this.uiController.itemCount != 0) {
            // The page start is cursor/3*3, and the end is clipped to the inventory size so a
            // short last page draws only the entries that exist.
            for (int j = this.uiController.cursor / pageStart * pageStart; j < Math.min(GameMain.points.size(), this.uiController.cursor / pageStart * pageStart + pageStart); j++) {
                byte[] pointTypes = (byte[]) GameMain.points.elementAt(j);
                byte power = pointTypes[0];
                byte limit = pointTypes[1];
                byte typeIdx = pointTypes[2];
                short cost = (short) (GameMain.items[typeIdx].power * BattleUi.powerPercent / 100);
                String MSG_COST = GameMain.items[typeIdx].name + "X" + power;
                int Y_INCREASE = offsetY + y + 37 + BattleUi.boxHeight / 2 + (j - this.uiController.cursor / pageStart * pageStart) * 23;
                // Items whose rare value is 1 are drawn in red. The canUse rule below also blocks
                // choosing them.
                DrawQueue.addLabel((byte) 4, MSG_COST, offsetX + 50 + x, Y_INCREASE, 36, GameMain.items[typeIdx].rare != 1 ? 0xFFEB7B : 0xFF0000, i + 5);
            }
            this.uiController.drawItemList(offsetX + x + 15, offsetY + y + 110, GameMain.points, this.uiController.cursor, i + 5);
            DrawQueue.addRect((byte) 1, offsetX + x + 28, offsetY + y + 24 + 22 * (this.uiController.cursor % pageStart), 110, 24, true, 20, 0x7A9CFE, i + 4);
            this.uiController.drawScrollBar(offsetX + x + 145, offsetY + y + 28, 20, 60,
                    this.uiController.cursor, GameMain.points.size() - 1, 0x274E, 0x799CFF, i + 5);
            // An entry can be used only if its menuInfo count is not 0 and its item is not rare 1.
            this.uiController.canUse = ((this.uiController.menuInfo[this.uiController.cursor][0] != 0) && (GameMain.items[this.uiController.menuInfo[this.uiController.cursor][2]].rare != 1));
        }
        this.uiController.drawHint(offsetX + x + 80, offsetY + y + 200, i + 6);
    }

    // 回合开始时结算中毒、昏迷与睡眠
    private void updateStatus(Combatant hostPlayer) {
        // Works on a tick timeline. Ticks 0 to 14 handle poison, with damage on tick 4, and skip
        // to 15 when the unit is not poisoned. Ticks 15 to 21 show a stun or sleep banner, or skip
        // to 22. At 22 stun or sleep uses up the turn, and otherwise the buff rows 5 and 6 count
        // down and control passes to state 3 for an enemy or 2 for a player.
        if (mtick < 15) {
            if (hostPlayer.statusEffects[2][0] == 0) {
                mtick = 15;
            } else {
                this.uiController.showBanner(hostPlayer.name + "毒发");
                if (mtick == 1) {
                }
                if (mtick == 4) {
                    applyPoisonDamage(hostPlayer);
                }
            }
        }
        if (mtick >= 15) {
            if (hostPlayer.statusEffects[4][0] > 0) {
                this.uiController.showBanner(hostPlayer.name + "昏迷中");
            } else if (hostPlayer.statusEffects[3][0] > 0) {
                this.uiController.showBanner(hostPlayer.name + "睡眠中");
            } else {
                mtick = 22;
            }
        }
        if (mtick >= 22) {
            if (hostPlayer.statusEffects[4][0] > 0) {
                // Stun is checked before sleep, so a unit with both loses one stun turn and keeps
                // its sleep turns for later.
                hostPlayer.statusEffects[4][0]--;
                ensureStatusArrays(hostPlayer);
                endTurn(hostPlayer);
                return;
            }
            if (hostPlayer.statusEffects[3][0] > 0) {
                hostPlayer.statusEffects[3][0]--;
                ensureStatusArrays(hostPlayer);
                endTurn(hostPlayer);
                return;
            }
            if (hostPlayer.statusEffects[6][0] > 0) {
                hostPlayer.statusEffects[6][0]--;
            }
            if (hostPlayer.statusEffects[5][0] > 0) {
                hostPlayer.statusEffects[5][0]--;
            }
            // Rows that reached 0 turns are cleared so their magnitude stops counting.
            ensureStatusArrays(hostPlayer);

            setState(hostPlayer.isEnemy ? (byte) 3 : (byte) 2);
            mtick = 0;
        }
        mtick++;
    }

    /**
     * A row whose turn count is 0 is replaced with zeros, so its magnitude goes too. Example: an
     * attack row [0, 20] becomes [0, 0], and getAttack stops adding 20 percent.
     */
    void ensureStatusArrays(Combatant hostPlayer) {
        for (int i = 0; i < hostPlayer.statusEffects.length; i++) {
            if (hostPlayer.statusEffects[i][0] == 0) {
                hostPlayer.statusEffects[i] = new short[2];
            }
        }
    }

    /**
     * Runs in a single frame: pick a skill and target, build the target list, roll hits, and start
     * the animation.
     */
    private void enemyTurn() {
        byte enemyIndex = (byte) (actionIndex - 10);
        useSkill(this.targets[enemyIndex]);
        gatherTargets(actionType);
        chooseTargets(this.targets[enemyIndex]);
        mtick = 0;
        setState((byte) 5);
    }

    /**
     * If the AI picks an index past the enemy's skill list, the error is printed and the first
     * skill is used. Example: a pattern returning 2 for an enemy with two skills falls back to
     * skill 0.
     */
    private void useSkill(Combatant enemy) {
        byte skillType = chooseSkillLevel(enemy.aiMode, enemy);
        if (skillType > enemy.skillIds.length - 1) {
            System.out.println(enemy.name + " skillType: " + skillType + "   出错！！！");
            skillType = 0;
        }
        selectionInput(enemy.skillIds[skillType]);
        // actionType was just set from the skill, so the target index matches that skill's target
        // kind.
        panelIndex = pickTargetIndex(actionType);
    }

    /**
     * Returns an index into the enemy's skillIds: 0 basic, 1 normal, 2 heavy, and 3 in modes 6 and
     * 10. Most modes mix roundNo cycles with chance rolls. Example for mode 3: rounds where
     * roundNo % 3 == 2 (2, 5, 8) give 2, and other rounds give 0 with 70 percent chance, otherwise
     * 1. Unknown modes give 0.
     */
    byte chooseSkillLevel(int aiMode, Combatant enemy) {
        byte ENEMY_SKILL_HEAVY = 2;
        byte ENEMY_SKILL_NORMAL = 1;
        byte ENEMY_SKILL_DEFAULT = 0;
        int VALUE_LIMIT = 1;
        switch (aiMode) {
            case 0:
                return (byte) (DrawQueue.rollChance(40)
                        ? ENEMY_SKILL_DEFAULT
                        : GameMain.nextRandom(enemy.skillIds.length - 1));
            case 1:
                return (byte) (DrawQueue.rollChance(70) ? ENEMY_SKILL_DEFAULT : ENEMY_SKILL_NORMAL);
            case 2:
                return (byte) (((roundNo % 2) == 1)
                        ? (DrawQueue.rollChance(30) ? ENEMY_SKILL_DEFAULT : ENEMY_SKILL_NORMAL)
                        : ENEMY_SKILL_DEFAULT);
            case 3:
                return (byte) (((roundNo % 3) == 2)
                        ? ENEMY_SKILL_HEAVY
                        : (DrawQueue.rollChance(70) ? ENEMY_SKILL_DEFAULT : ENEMY_SKILL_NORMAL));
            case 4:
                // Modulo 99 makes the heavy skill come up on rounds 1 and 100.
                return (byte) (((roundNo % 99) == 1)
                        ? ENEMY_SKILL_HEAVY
                        : (DrawQueue.rollChance(40) ? ENEMY_SKILL_DEFAULT : ENEMY_SKILL_NORMAL));
            case 5:
                return (byte) (((roundNo % 5) == 2)
                        ? ENEMY_SKILL_HEAVY
                        : (DrawQueue.rollChance(40) ? ENEMY_SKILL_DEFAULT : ENEMY_SKILL_NORMAL));
            case 6: {
                int level;
                if ((roundNo % 5) == 2) {
                    level = 3;
                } else if (DrawQueue.rollChance(40)) {
                    level = ENEMY_SKILL_DEFAULT;
                } else {
                    level = GameMain.nextRandomInRange(1, 2);
                }
                return (byte) level;
            }
            case 7: {
                int EVERY_10_HEAVY_MODULUS = 10;
                if ((roundNo % EVERY_10_HEAVY_MODULUS) == 2) {
                    return ENEMY_SKILL_NORMAL;
                }
                if ((roundNo % EVERY_10_HEAVY_MODULUS) == 9) {
                    return ENEMY_SKILL_HEAVY;
                }
                return ENEMY_SKILL_DEFAULT;
            }
            case 8: {
                int EVERY_5_HEAVY_MODULUS = 5;
                if ((roundNo % EVERY_5_HEAVY_MODULUS) == 3) {
                    return ENEMY_SKILL_NORMAL;
                }
                if ((roundNo % EVERY_5_HEAVY_MODULUS) == 2) {
                    return ENEMY_SKILL_HEAVY;
                }
                return ENEMY_SKILL_DEFAULT;
            }
            case 9: {
                int EVERY_5_ANOTHER_HEAVY_MODULUS = 5;
                if ((roundNo % EVERY_5_ANOTHER_HEAVY_MODULUS) == 1) {
                    return ENEMY_SKILL_NORMAL;
                }
                if ((roundNo % EVERY_5_ANOTHER_HEAVY_MODULUS) == 3) {
                    return ENEMY_SKILL_HEAVY;
                }
                return ENEMY_SKILL_DEFAULT;
            }
            case 10: {
                int EVERY_14_MIXED_HEAVY_MODULUS = 14;
                if ((roundNo % EVERY_14_MIXED_HEAVY_MODULUS) == 0) {
                    return ENEMY_SKILL_NORMAL;
                }
                if ((roundNo % EVERY_14_MIXED_HEAVY_MODULUS) == 3) {
                    return ENEMY_SKILL_HEAVY;
                }
                if ((roundNo % EVERY_14_MIXED_HEAVY_MODULUS) == 6) {
                    return ENEMY_SKILL_NORMAL;
                }
                if ((roundNo % EVERY_14_MIXED_HEAVY_MODULUS) == 9) {
                    return ENEMY_SKILL_HEAVY;
                }
                // Reached only when none of the 14-round checks matched. Example: round 25 gives
                // 25 % 14 = 11 and returns 3, while round 0 returns 1 from the first check.
                if ((roundNo % 25) == 0) {
                    return 3;
                }
                return ENEMY_SKILL_DEFAULT;
            }
            case 11:
                return (byte) (((roundNo % 5) == 1)
                        ? ENEMY_SKILL_HEAVY
                        : (DrawQueue.rollChance(40) ? ENEMY_SKILL_DEFAULT : ENEMY_SKILL_NORMAL));
            default:
                return ENEMY_SKILL_DEFAULT;
        }
    }

    /**
     * Integer maths, with each division truncating in order. Example: attack 100, defence 40,
     * defPercent 10, power 150 give (100 - 20) = 80, then 80*150/100 = 120, then 120*90/100 = 108,
     * or 216 on a critical. The result is negative when defence is more than twice attack, and the
     * callers floor it.
     */
    private int calcDamage(int attack, int defense, int defPercent, int skillPower, boolean isCrit) {
        return (attack - defense / 2) * skillPower / 100 * (100 - defPercent) / 100 * (isCrit ? 2 : 1);
    }

    /**
     * Example: maxHp 300 and power 20 heal 60, or 120 on a critical.
     */
    private int calcHeal(int statCurrent, int skillPower, boolean isCrit) {
        return statCurrent * skillPower / 100 * (isCrit ? 2 : 1);
    }

    /**
     * Adds the status-5 magnitude and the bAttack percent. Example: attack 80 with +25 gives
     * 80*125/100 = 100.
     */
    short getAttack(Combatant target) {
        return (short) (target.attack * (
                100 + target.statusEffects[5][1] + target.bAttack) / 100);
    }

    short getDefense(Combatant target) {
        return (short) (target.defense * (
                100 + target.bDefense) / 100);
    }

    /**
     * Fills one damage value per hit of the skill, chosen by flagE. 0 uses the fixed payload,
     * doubled on a critical. 1 and 2 use attack against target.defense_m. 3 uses the actor's
     * defence against target.defense_p. 4 heals a payload percent of the target's max HP. Any
     * other value gives 0. Unaffected targets get 0, or 1 when the payload is not 0, but
     * applyDamage ignores them.
     */
    private void applySkillEffects(Combatant actor, Combatant target, PacketDecoder skill) {
        for (int i = 0; i < skill.payloadShorts.length; i++) {
            if (skill.flagE == 0) {
                target.damage[i] = ((short) (target.power ? skill.payloadShorts[i] * (actor.colliding ? 2 : 1) : 0));
            } else {
                switch (skill.flagE) {
                    case 1:
                    case 2:
                        // Floors the result at 1 for any hit with a non-zero payload, so a weak
                        // attacker still does 1.
                        target.damage[i] = ((short) Math.max((skill.payloadShorts[i] == 0 ? 0 : 1), target.power ? calcDamage(getAttack(actor), target.defense_m, target.bDefense_m + target.statusEffects[6][1],
                                skill.payloadShorts[i], actor.colliding) : 0));
                        break;
                    case 3:
                        target.damage[i] = ((short) Math.max((skill.payloadShorts[i] == 0 ? 0 : 1), target.power ? calcDamage(getDefense(actor), target.defense_p, target.bDefense_p, skill.payloadShorts[i], actor.colliding) : 0));
                        break;
                    case 4:
                        target.damage[i] = ((short) (target.power ? calcHeal(target.maxHp, skill.payloadShorts[i], actor.colliding) : 0));
                        break;
                    default:
                        target.damage[i] = 0;
                        break;
                }
            }
        }
    }

    /**
     * Needs curMoveBuffer from gatherTargets and selectedSkill already set. For each target it
     * sizes the damage array, decides power (affected) and colliding (critical), and then computes
     * damage.
     */
    private void chooseTargets(Combatant actor) {
        for (int i = 0; i < this.curMoveBuffer.length; i++) {
            this.curMoveBuffer[i].damage = new short[this.selectedSkill.payloadShorts.length];
            // 具体消耗值在攻击时计算
            if (this.selectedSkill.flagE != 1) {
                // Non-physical skills affect every living target, or fallen ones for kind 5
                // (revive-type targeting), and never score a critical.
                this.curMoveBuffer[i].power = (this.curMoveBuffer[i].hp > 0 || this.actionType == 5);
                actor.colliding = false;
            } else {
                // A physical hit lands unless the evade roll succeeds, and a sleeping or stunned
                // target cannot evade. A dead target is never hit. A critical is rolled only on a
                // landed hit, and the value left on the actor afterwards is the last target's
                // roll.
                this.curMoveBuffer[i].power = ((!DrawQueue.rollChance((int) this.curMoveBuffer[i].evadePct)) || (this.curMoveBuffer[i].statusEffects[4][0] != 0) || (this.curMoveBuffer[i].statusEffects[3][0] != 0)) && this.curMoveBuffer[i].hp > 0;
                actor.colliding = (DrawQueue.rollChance((int) actor.critPct) && this.curMoveBuffer[i].power);
            }
            applySkillEffects(actor, this.curMoveBuffer[i], this.selectedSkill);
        }
    }

    /**
     * Does nothing for unaffected targets. Death is handled only when flag is true, on the skill's
     * last hit. On earlier hits HP may drop below 0 and the unit just plays the hit animation. The
     * last hit clamps HP to 0 and starts animation state 4 with a random knockback, once only.
     */
    private void applyDamage(Combatant target, int quantity, boolean xBool, boolean flag) {
        if (!target.power) {
            return;
        }
        // 该技能直接秒杀
        if (this.selectedSkill.headerLength == 47) {
            quantity = 99999;
        }
        if (quantity < 0) {
            quantity = 99999;
        }
        target.hp -= quantity;

        // Any non-zero damage wakes a sleeping target.
        resetSleepStatus(target, quantity);
        if ((xBool) && (this.selectedSkill.flagE == 1)) {
            System.out.println("eft1");
            gameApp.drawBanner(0xFF0000, 350);
        }
        // Skills with flagD 4 or 5 play their own animation in runActionAnimation, so no
        // per-target effect is queued for them.
        if ((this.selectedSkill.flagV != 0) && (this.selectedSkill.flagD != 4) && (this.selectedSkill.flagD != 5)) {
            System.out.println(this.selectedSkill.flagV);
            EffectQueue.addEffect(target.posX, target.posY, this.selectedSkill.flagV, target.isEnemy ? 0 : 1, target.posY + 31);
        }
        if ((target.hp <= 0) && (flag)) {
            target.hp = 0;
            if (target.animState != 4) {
                addFloatingText(Math.abs(quantity), 0, target.posX, target.posY);
                target.moveTo(GameMain.nextRandomInRange(10, 12),
                        GameMain.nextRandom(20) * (GameMain.nextRandom(1) == 0 ? -1 : 1));
                target.setState((byte) 4);
            }
        } else {
            target.setState((byte) 2);
            addFloatingText(Math.abs(quantity), 0, target.posX, target.posY);
        }
    }

    /**
     * Gives the attacker 5 energy per target struck by a physical skill (8 when guarding).
     * applyEffects calls it once per target on the first hit, so striking three targets gives up
     * to 15. Capped at 100.
     */
    void gainEnergy(Combatant player, boolean success) {
        if ((this.selectedSkill.flagE == 1) && (success)) {
            player.energy += (5 + (player.guarding ? 3 : 0));
            player.energy = ((byte) Math.min(100, player.energy));
        }
    }

    /**
     * Gives an affected target 3 energy (5 when guarding) unless the skill's flagD is 4. Example:
     * 98 + 3 becomes 100 after the cap.
     */
    void addBonusEnergy(Combatant player) {
        if ((player.power) && (this.selectedSkill.flagD != 4)) {
            player.energy += (3 + (player.guarding ? 2 : 0));
            player.energy = ((byte) Math.min(100, player.energy));
        }
    }

    /**
     * The floating number shows the full amount even when the cap at maxHp keeps the real gain
     * smaller. The skill's flagBigB buff is applied to each healed target.
     */
    private void applyHeal(Combatant target, int quantity) {
        if (!target.power) {
            return;
        }
        target.hp += quantity;
        target.hp = Math.min(target.hp, target.maxHp);

        addFloatingText(Math.abs(quantity), 1, target.posX, target.posY);
        gameApp.applyBuff(this.selectedSkill.flagBigB, target);
    }

    /**
     * Marks the actor as having acted and returns to state 1 to pick the next actor. It also
     * clears the hit counter, the per-unit action flags and mtick.
     */
    private void endTurn(Combatant actor) {
        this.sequenceDone = true;
        actor.actionEnabled = true;
        setState((byte) 1);
        stepCounter = 0;
        detectQueue();
        mtick = 0;
    }

    private void applyPoisonDamage(Combatant target) {
        // Poison takes a percent of max HP, at least 1. Example: maxHp 250 at 8 percent loses 20,
        // and maxHp 10 at 5 percent gives 0, raised to 1.
        short damage = (short) Math.max(1, target.maxHp * target.statusEffects[2][1] / 100);
        target.hp -= damage;
        addFloatingText(damage, 0, target.posX, target.posY);
        setAnimState(target, (byte) 2);
        resetSleepStatus(target, damage);
        // Each tick of poison damage uses up one turn of it.
        target.statusEffects[2][0]--;
        if (target.hp <= 0) {
            target.moveTo(GameMain.nextRandomInRange(10, 12),
                    GameMain.nextRandom(20) * (GameMain.nextRandom(1) == 0 ? -1 : 1));
            setAnimState(target, (byte) 4);
            target.hp = 0;
            // A unit killed by poison ends its turn here. updateStatus then still reaches its later
            // checks with mtick reset by endTurn.
            endTurn(target);
        } else {
            setAnimState(target, (byte) 2);
        }
    }

    // 受到伤害时从睡眠中醒来
    private void resetSleepStatus(Combatant target, int damage) {
        // The whole sleep row is cleared, turns and magnitude both.
        if (damage != 0 && target.statusEffects[3][0] != 0) {
            target.statusEffects[3] = new short[2];
        }
    }

    /**
     * Runs every frame in state 5, or from runSequence. flagD picks the movement: 0, 1 and 7 dash
     * to the first target at different offsets, 2 moves to the centre of the screen, 3 to 5 cast
     * in place with an animation, and 6 is fleeing. Offsets are added when the target is an enemy:
     * enemies stand at the left, so the attacker stops on the target's right, for example x 95 for
     * an enemy at 65 with offset 30. This method increments mtick only once it is 2 or more, and
     * at 8 the turn ends unless a counter strike restarts it.
     */
    private void runActionAnimation(Combatant source) {
        this.sequenceDone = false;
        switch (this.selectedSkill.flagD) {
            case 0:
                if (mtick == 0) {
                    source.moveTo(this.curMoveBuffer[0].posX + (this.curMoveBuffer[0].isEnemy ? 30 : -30),
                            this.curMoveBuffer[0].posY);
                    // Kinds 0 and 2 keep the second moveTo, so they stop 45 away instead of 30.
                    if (source.kind == 0 || source.kind == 2) {
                        source.moveTo(this.curMoveBuffer[0].posX + (this.curMoveBuffer[0].isEnemy ? 45 : -45),
                                this.curMoveBuffer[0].posY);
                    }
                    setAnimState(source, (byte) 5);
                    // A missed physical attack plays animation state 7 on the target.
                    if ((this.selectedSkill.flagE == 1) && (!this.curMoveBuffer[0].power)) {
                        setAnimState(this.curMoveBuffer[0], (byte) 7);
                    }
                    applyEffects(source);
                    this.uiController.showBanner(this.selectedSkill.label);
                } else if (mtick == 1) {
                    setAnimState(source, (byte) 6);
                }
                break;
            case 1:
                if (mtick == 0) {
                    source.moveTo(this.curMoveBuffer[0].posX + (this.curMoveBuffer[0].isEnemy ? 70 : -70),
                            this.curMoveBuffer[0].posY);
                    if (source.kind == 0) {
                        source.moveTo(this.curMoveBuffer[0].posX + (this.curMoveBuffer[0].isEnemy ? 50 : -50),
                                this.curMoveBuffer[0].posY);
                    }
                    if (source.kind == 3) {
                        source.moveTo(this.curMoveBuffer[0].posX + (this.curMoveBuffer[0].isEnemy ? 24 : -24),
                                this.curMoveBuffer[0].posY);
                    }
                    setAnimState(source, (byte) 8);
                    applyEffects(source);
                    this.uiController.showBanner(this.selectedSkill.label);
                } else if (mtick == 1) {
                    setAnimState(source, (byte) 6);
                }
                break;
            case 2:
                if (mtick == 0) {
                    source.moveTo(Camera.screenWidth / 2, 170);
                    setAnimState(source, (byte) 9);
                    applyEffects(source);
                    this.uiController.showBanner(this.selectedSkill.label);
                } else if (mtick == 1) {
                    setAnimState(source, (byte) 6);
                }
                break;
            case 3:
                if (mtick == 0) {
                    setAnimState(source, (byte) 12);
                    this.uiController.showBanner(this.selectedSkill.label);
                } else if (mtick == 1) {
                    setAnimState(source, (byte) 0);
                    if (this.selectedSkill.flagV != 0) {
                        gameApp.playAnimation(this.selectedSkill.flagV, this.curMoveBuffer, source.isEnemy ? 1 : 0);
                    }
                    applyEffects(source);
                    this.uiController.showBanner(this.selectedSkill.label);
                } else if (mtick == 3 && source.isEnemy) {
                    setAnimState(source, (byte) 6);
                }
                break;
            case 4:
            case 5:
                if (mtick == 0) {
                    setAnimState(source, (byte) 12);
                    this.uiController.showBanner(this.selectedSkill.label);
                } else if (mtick == 1) {
                    setAnimState(source, (byte) 1);
                    if (this.selectedSkill.flagV != 0) {
                        if (this.selectedSkill.flagD == 4) {
                            gameApp.playAnimation(this.selectedSkill.flagV, this.curMoveBuffer, source.isEnemy ? 1 : 0);
                        } else {
                            gameApp.playAnimation(this.selectedSkill.flagV, source.isEnemy ? 1 : 0);
                        }
                    }
                    applyEffects(source);
                    this.uiController.showBanner(this.selectedSkill.label);
                } else if (mtick >= 2) {
                    if (source.isEnemy) {
                        if (mtick == 3) {
                            setAnimState(source, (byte) 6);
                        }
                    } else {
                        setAnimState(source, (byte) 0);
                    }
                }
                break;
            case 6: // 逃跑
                if (mtick == 0) {
                    setAnimState(source, (byte) 7);
                    this.uiController.showBanner(this.selectedSkill.label);
                    // Fleeing is decided by one roll against fleeChance, made when escapeTimer is
                    // 1.
                    if (source.escapeTimer == 1) {
                        fleeFlag = DrawQueue.rollChance((int) source.fleeChance);
                    }
                    // From escapeTimer 9 onwards the roll is used. Success leaves the battle at
                    // once, and failure shows a message once at exactly 9. At the last flee step
                    // the unit goes back home and mtick jumps to 3, so the tail below runs to the
                    // end of the turn.
                    if (source.escapeTimer >= 9) {
                        if (fleeFlag) {
                            source.setState((byte) 0);
                            BattleUi.switchScene((byte) 15);
                            break;
                        }
                        if (source.escapeTimer == 9) {
                            BattleUi.updateRefreshClock(new String[]{"逃跑失败！"});
                        }
                        if (source.escapeTimer >= source.fleeSteps.length - 1) {
                            source.setState((byte) 0);
                            source.posX = source.homeX;
                            source.posY = source.homeY;
                            mtick = 3;
                        }
                    }
                }
                break;
            case 7:
                if (mtick == 0) {
                    source.moveTo(this.curMoveBuffer[0].posX + (this.curMoveBuffer[0].isEnemy ? 70 : -70),
                            this.curMoveBuffer[0].posY);
                    if (source.kind == 2) {
                        source.moveTo(this.curMoveBuffer[0].posX + (this.curMoveBuffer[0].isEnemy ? 85 : -85),
                                this.curMoveBuffer[0].posY);
                    }
                    setAnimState(source, (byte) 10);
                    applyEffects(source);
                    this.uiController.showBanner(this.selectedSkill.label);
                } else if (mtick == 1) {
                    setAnimState(source, (byte) 6);
                }
                break;
            default:
                break;
        }
        // Statuses and the skill buff are applied once, on tick 2, after the hits. The counter
        // then runs every frame up to 8.
        if (mtick >= 2) {
            if (mtick == 2) {
                applyStatusEffects(this.curMoveBuffer);
                gameApp.applyBuff(this.selectedSkill.flagBigB, this.curMoveBuffer[0]);
            }
            mtick++;
        }
        // The counter strike check comes first, so a successful one restarts the animation instead
        // of ending the turn.
        if (mtick >= 8 && !tryCounterStrike(source)) {
            endTurn(source);
        }
    }

    /**
     * Gives a 10 percent chance, only for physical skills used by a unit with canCounter whose
     * first target is still alive and was hit. On success it rerolls hits and damage on the same
     * targets, restarts the animation at tick 0 and step 0, and shows floating icon type 2.
     */
    boolean tryCounterStrike(Combatant actor) {
        if (this.selectedSkill.flagE == 1 && actor.canCounter && this.curMoveBuffer[0].hp > 0
                && this.curMoveBuffer[0].power && DrawQueue.rollChance(10)) {
            chooseTargets(actor);
            mtick = 0;
            stepCounter = 0;
            addFloatingText(1, 2, actor.posX, actor.posY);
            return true;
        }
        return false;
    }

    /**
     * Each call is one step of the action. payloadBytes[i] names the step on which hit i lands.
     * Example: {2, 5} lands the first hit on the third call and the second on the sixth, and only
     * that last hit can kill. On the step equal to flagH, when it is not 0, every target plays
     * animation state 3.
     */
    private void applyEffects(Combatant actor) {
        if (this.selectedSkill.flagH != 0 && this.selectedSkill.flagH == stepCounter) {
            for (int i = 0; i < this.curMoveBuffer.length; i++) {
                setAnimState(this.curMoveBuffer[i], (byte) 3);
            }
        }
        for (int i = 0; i < this.selectedSkill.payloadBytes.length; i++) {
            if (stepCounter == this.selectedSkill.payloadBytes[i]) {
                for (int j = 0; j < this.curMoveBuffer.length; j++) {
                    if (this.selectedSkill.flagE == 4) {
                        applyHeal(this.curMoveBuffer[j], this.curMoveBuffer[j].damage[i]);
                    } else {
                        applyDamage(this.curMoveBuffer[j], this.curMoveBuffer[j].damage[i],
                                actor.colliding, i == this.selectedSkill.payloadBytes.length - 1);
                    }
                    // Energy is given on the first hit only.
                    if (i == 0) {
                        // Energy is given on the first hit, for each target.
                        gainEnergy(actor, this.curMoveBuffer[j].power);
                        addBonusEnergy(this.curMoveBuffer[j]);
                    }
                }
            }
        }
        stepCounter++;
    }

    /**
     * Writes [flagB turns, lengthField magnitude] into row flagF of each target that passes
     * canApplyEffect.
     */
    private void applyStatusEffects(Combatant[] actors) {
        for (int i = 0; i < actors.length; i++) {
            // A target that resists is skipped; later targets still get the status.
            if (!canApplyEffect(actors[i], this.selectedSkill)) {
                continue;
            }
            actors[i].statusEffects[this.selectedSkill.flagF][0] = ((short) this.selectedSkill.flagB);
            actors[i].statusEffects[this.selectedSkill.flagF][1] = this.selectedSkill.lengthField;
        }
    }

    /**
     * Needs a non-zero status row, an affected and living target, a successful flagS percent roll,
     * and either no active status or an active one no stronger than the new one. Example: an
     * active poison of 10 blocks a new poison of 8. Rows 2, 3 and 4 also respect the target's
     * poisoned, asleep and blinded flags.
     */
    private boolean canApplyEffect(Combatant player, PacketDecoder skillData) {
        if (skillData.flagF != 0 && player.power && DrawQueue.rollChance((int) this.selectedSkill.flagS)
                && (player.statusEffects[this.selectedSkill.flagF][0] == 0 || player.statusEffects[this.selectedSkill.flagF][1] <= this.selectedSkill.lengthField)
                && player.hp > 0) {
            switch (skillData.flagF) {
                case 2:
                    return !player.poisoned;
                case 3:
                    return !player.asleep;
                case 4:
                    return !player.blinded;
                default:
                    return true;
            }
        }
        return false;
    }

    /**
     * Item timeline driven by mtick. Tick 0 plays the use animation, tick 9 returns to idle, tick
     * 14 applies HP, tick 18 applies MP, and from 23 the item's effect is applied to the first
     * target and the turn ends. When there is nothing to restore, mtick jumps to 17 or 21, so the
     * later ++mtick skips the wait. Example: an MP-only item reaches tick 18 on the frame after
     * 14.
     */
    private void runItemPhase(Combatant player) {
        if (mtick == 0) {
            setAnimState(player, (byte) 12);
        }
        if (mtick == 9) {
            setAnimState(player, (byte) 0);
            for (int i = 0; i < this.curMoveBuffer.length; i++) {
            }
        }
        if (mtick >= 14) {
            for (int i = 0; i < this.curMoveBuffer.length; i++) {
                if (mtick == 14) {
                    // The gain comes from percentPlus with the item's percent, the target's
                    // maximum and the flat amount. The result is then clamped at the maximum.
                    short hpGain = (short) gameApp.percentPlus(this.selectedItem.hpPercent, this.curMoveBuffer[i].maxHp, this.selectedItem.hpRestore);
                    if (hpGain != 0) {
                        addFloatingText(hpGain, 1, this.curMoveBuffer[i].posX, this.curMoveBuffer[i].posY);
                        this.curMoveBuffer[i].hp += hpGain;
                        this.curMoveBuffer[i].hp = Math.min(this.curMoveBuffer[i].hp, this.curMoveBuffer[i].maxHp);
                    } else {
                        mtick = 17;
                    }
                }
                if (mtick == 18) {
                    short mpGain = (short) gameApp.percentPlus(this.selectedItem.mpPercent, this.curMoveBuffer[i].maxMp, this.selectedItem.mpRestore);
                    if (mpGain != 0) {
                        addFloatingText(mpGain, 1, this.curMoveBuffer[i].posX, this.curMoveBuffer[i].posY);
                        this.curMoveBuffer[i].mp += mpGain;
                        this.curMoveBuffer[i].mp = Math.min(this.curMoveBuffer[i].mp, this.curMoveBuffer[i].maxMp);
                    } else {
                        mtick = 21;
                    }
                }
            }
        }
        if (++mtick >= 23) {
            gameApp.applyBuff(this.selectedItem.effectId, this.curMoveBuffer[0]);
            endTurn(player);
        }
    }

    /**
     * Skips setState when the state is already playing, so the animation is not restarted each
     * frame.
     */
    private void setAnimState(Combatant target, byte newState) {
        if (target.animState != newState) {
            target.setState(newState);
        }
    }

    /**
     * Each entry is [value, type, x, y, frame]. Every draw advances the frame, and the entry is
     * removed after as many frames as floatOffsets has columns (9), rising up to 25 pixels. Digits
     * are centred: 250 has 3 digits, so it is 3*13 + 2 = 41 wide and starts 20 left of x. Type 2
     * draws one 36-wide icon instead of digits.
     */
    private void drawFloatingTexts() {
        for (int i = 0; i < this.floatingTexts.size(); i++) {
            int[] item = (int[]) this.floatingTexts.elementAt(i);
            int digitWidth = 13;
            int digitHeight = 17;
            int imgId = 0;
            switch (item[1]) {
                case 0:
                    imgId = 17;
                    digitWidth = 13;
                    digitHeight = 17;
                    break;
                case 1:
                    imgId = 18;
                    digitWidth = 13;
                    digitHeight = 17;
                    break;
                case 2:
                    imgId = 156;
                    digitWidth = 36;
                    digitHeight = 18;
                    break;
                default:
                    break;
            }
            if (item[1] != 2) {
                byte digitCount = (byte) DrawQueue.digitCount(item[0]);
                int baseX = item[2] - (digitWidth * digitCount + (digitCount - 1)) / 2;
                int offsetX = this.floatOffsets[0][item[4]];
                int offsetY = this.floatOffsets[1][item[4]];
                int anchorY = item[3];

                DrawQueue.addGauge(item[0], imgId, 0, baseX + offsetX, anchorY + offsetY,
                        digitWidth, digitHeight, 1, 3, anchorY + 31);
            } else {
                int baseX = item[2] - digitWidth / 2;
                int anchorY = item[3];
                int offsetY = this.floatOffsets[1][item[4]];

                DrawQueue.addIcon(imgId, baseX, anchorY + offsetY, 36, (byte) 0, item[3] + 31);
            }
            if (++item[4] >= this.floatOffsets[0].length) {
                // i is stepped back after removal so the entry that moved into this slot is not
                // skipped.
                this.floatingTexts.removeElementAt(i);
                i--;
            }
        }
    }

    /**
     * Zero values are not queued, so blocked or empty results show no number.
     */
    private void addFloatingText(int value, int type, int centerX, int centerY) {
        if (value == 0) {
            return;
        }
        this.floatingTexts
                .addElement(new int[]{
                        value, type, centerX, centerY, 0
                });
    }

    /**
     * Every transition zeroes phaseTimer and remembers the old state. Returning with
     * setState(stateReturnTo) therefore records state 4 as the new previous state.
     */
    public void setState(byte nextState) {
        phaseTimer = 0;
        stateReturnTo = this.state;
        this.state = nextState;
        actionLock = true;
    }

    /**
     * The background icon is chosen by the map's backgroundIndex from MENU_ICONS, with a 67-pixel
     * panel at the bottom. The auto label blinks 3 frames on and 3 off. The party row is hidden
     * while an action is being chosen automatically or played (states 1, 3, 5, 6).
     */
    private void drawBattleBackground() {
        short[] backgroundIds = MENU_ICONS;
        drawMenuIcons(backgroundIds[GameMain.mapView.backgroundIndex]);
        DrawQueue.addRect((byte) 1, Camera.offsetX, Camera.offsetY + Camera.screenHeight - 67, Camera.screenWidth, 67, true, 20, 0x274E, 620);
        if (battlePaused) {
            return;
        }
        if (autoAdvance && (BattleUi.frame % 6 < 3)) {
            DrawQueue.addStyledLabel((byte) 4, "自动", Camera.offsetX + 120, Camera.offsetY + 50, 33, 0, 0xFF0000, 9999);
        }
        if ((this.state != 5) && (this.state != 6) && (this.state != 3) && (this.state != 1)) {
            drawUnitRow(Camera.offsetX, Camera.offsetY + Camera.screenHeight);
        }
    }

    /**
     * Tiles the icon four times, 60 pixels apart, alternating the fourth argument between 0 and 1.
     */
    private void drawMenuIcons(short iconId) {
        gameApp.drawBanner(0, 10);
        DrawQueue.addIcon(iconId, Camera.offsetX, Camera.offsetY, 20, (byte) 0, 10);
        DrawQueue.addIcon(iconId, Camera.offsetX + 60, Camera.offsetY, 20, (byte) 1, 10);
        DrawQueue.addIcon(iconId, Camera.offsetX + 120, Camera.offsetY, 20, (byte) 0, 10);
        DrawQueue.addIcon(iconId, Camera.offsetX + 180, Camera.offsetY, 20, (byte) 1, 10);
    }

    /**
     * The full-screen lists (7, 10, 12) draw a flat fill instead of the battlefield. The result
     * state (11) is advanced from here, not from updateBattle. Target choice returns early after
     * drawing its bars.
     */
    public void render() {
        if (state != 7 && state != 12 && state != 10) {
            drawBattleBackground();
            drawFloatingTexts();
            for (int i = 0; i < this.targets.length; i++) {
                this.targets[i].draw();
            }
            for (int i = 0; i < this.actors.length; i++) {
                this.actors[i].draw();
            }
            if (battlePaused) {
                gameApp.drawBanner(0, 1);
            }
        } else {
            gameApp.drawBanner(0x294765, 1);
        }
        switch (this.state) {
            case 0:
                showBattleStart();
                break;
            case 2:
                drawActionPhase();
                break;
            case 4:
                switch (stateReturnTo) {
                    case 2:
                    case 7:
                    case 10:
                        drawStatusBars(actionType);
                        return;
                    default:
                        return;
                }
            case 7:
                drawSkillList(Camera.offsetX, Camera.offsetY, 800);
                break;
            case 10:
                drawUnitInfo(this.actors[actionIndex], Camera.offsetX, Camera.offsetY, 800);
                break;
            case 11:
                showBattleResult();
                break;
            case 12:
                this.uiController.drawMenuRows(Camera.offsetX, Camera.offsetY, this.uiController.menuRows, 800);
                break;
            case 13: // 确认
                this.uiController.drawMenuRows(Camera.offsetX, Camera.offsetY, this.uiController.menuRows, 800);
                DrawQueue.addRect((byte) 1, Camera.offsetX, Camera.offsetY, 240, 320, true, 20, 0x294765, 799);
                this.uiController.drawOverlay(Camera.offsetX, Camera.offsetY, 810);
                break;
            default:
                break;
        }
    }

    /**
     * Sets the first cursor position on the target screen. Kinds aimed at the own side start on
     * the acting unit, and single or whole-foe kinds start on the first living enemy.
     */
    private int selectNextPartyMember() {
        switch (actionType) {
            case 0:
            case 1:
            case 2:
            case 5:
            case 6:
                return actionIndex;
            case 3:
            case 4:
                return findAliveIndex(true);
            default:
                return 0;
        }
    }

    /**
     * Returns 0 when no unit on the asked side is alive.
     */
    private byte findAliveIndex(boolean isEnemy) {
        if (isEnemy) {
            for (int i = 0; i < this.targets.length; i++) {
                if (this.targets[i].hp > 0) {
                    return (byte) i;
                }
            }
            return 0;
        }
        for (int i = 0; i < this.actors.length; i++) {
            if (this.actors[i].hp > 0) {
                return (byte) i;
            }
        }
        return 0;
    }

    /**
     * Ends up holding the shared GameMain.skills entry. actionType comes from its flagInt.
     */
    private void selectionInput(int skillId) {
        this.selectedSkill = null;
        this.selectedSkill = new PacketDecoder(gameApp);
        this.selectedSkill = GameMain.skills[skillId];
        actionType = this.selectedSkill.flagInt;
    }

    /**
     * Ends up holding the shared GameMain.items entry. actionType comes from its targetType.
     */
    private void selectItemBehavior(byte behaviorType) {
        this.selectedItem = null;
        this.selectedItem = new Item(gameApp);
        this.selectedItem = GameMain.items[behaviorType];
        actionType = this.selectedItem.targetType;
    }

    /**
     * Decides whether the target cursor may rest on an index. Self and whole-group kinds never
     * move it. Single ally or foe kinds need a living unit in range, and kind 5 needs a fallen
     * ally.
     */
    private boolean canMoveCursor(byte state, int selectedIndex) {
        switch (state) {
            case 0:
            case 2:
            case 4:
            case 6:
                return false;
            case 1:
                if ((selectedIndex >= 0) && (selectedIndex <= this.actors.length - 1)) {
                    return this.actors[selectedIndex].hp > 0;
                }
                return false;
            case 3:
                if ((selectedIndex >= 0) && (selectedIndex <= this.targets.length - 1)) {
                    return this.targets[selectedIndex].hp > 0;
                }
                return false;
            case 5:
                if ((selectedIndex >= 0) && (selectedIndex <= this.actors.length - 1)) {
                    return this.actors[selectedIndex].hp <= 0;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Same checks as canMoveCursor, but self and whole-group kinds are always accepted.
     */
    private boolean validateTarget(byte state, int selectedIndex) {
        switch (state) {
            case 0:
            case 2:
            case 4:
            case 6:
                return true;
            case 1:
                if ((selectedIndex >= 0) && (selectedIndex <= this.actors.length - 1)) {
                    return this.actors[selectedIndex].hp > 0;
                }
                return false;
            case 3:
                if ((selectedIndex >= 0) && (selectedIndex <= this.targets.length - 1)) {
                    return this.targets[selectedIndex].hp > 0;
                }
                return false;
            case 5:
                if ((selectedIndex >= 0) && (selectedIndex <= this.actors.length - 1)) {
                    return this.actors[selectedIndex].hp <= 0;
                }
                return false;
            default:
                return false;
        }
    }

    private void drawStatusBars(int targetType) {
        for (int i = 0; i < this.targets.length; i++) {
            if (this.targets[i].hp > 0) {
                // Each living enemy gets a 40-pixel bar: red underneath, yellow 40*hp/maxHp wide.
                // Example: 30/120 gives 10 pixels.
                DrawQueue.addRect((byte) 1, this.targets[i].posX - 20, this.targets[i].posY + 2, 40, 2, true, 20, 0xE60E28, 1000);
                DrawQueue.addRect((byte) 1, this.targets[i].posX - 20, this.targets[i].posY + 2, 40 * this.targets[i].hp /
                        this.targets[i].maxHp, 2, true, 20, 0xF7E908, 1001);
            }
        }
        drawCursor(this.actors[actionIndex].posX, this.actors[actionIndex].posY);
        switch (targetType) {
            case 0:
                this.uiController.showBanner(this.actors[actionIndex].name);
                // Tags sit 30 pixels left of player units and 30 right of enemies, toward the
                // middle of the field.
                drawNameTag(this.actors[actionIndex].posX - 30, this.actors[actionIndex].posY - 15, true);
                break;
            case 1:
            case 5:
                this.uiController.showBanner(this.actors[phaseTimer].name);
                drawNameTag(this.actors[phaseTimer].posX - 30, this.actors[phaseTimer].posY - 15, true);
                break;
            case 2:
                this.uiController.showBanner("我方全体");
                for (int i = 0; i < this.actors.length; i++) {
                    if (this.actors[i].hp > 0) {
                        drawNameTag(this.actors[i].posX - 30, this.actors[i].posY - 15, true);
                    }
                }
                break;
            case 3:
                this.uiController.showBanner(this.targets[phaseTimer].name + " " + this.targets[phaseTimer].level + "级");
                drawNameTag(this.targets[phaseTimer].posX + 30, this.targets[phaseTimer].posY - 15, false);
                break;
            case 4:
                this.uiController.showBanner("敌方全体");
                for (int i = 0; i < this.targets.length; i++) {
                    if (this.targets[i].hp > 0) {
                        drawNameTag(this.targets[i].posX + 30, this.targets[i].posY - 15, false);
                    }
                }
                break;
            case 6:
                this.uiController.showBanner("全部");
                for (int i = 0; i < this.targets.length; i++) {
                    if (this.targets[i].hp > 0) {
                        drawNameTag(this.targets[i].posX + 30, this.targets[i].posY - 15, false);
                    }
                }
                for (int i = 0; i < this.actors.length; i++) {
                    if (this.actors[i].hp > 0) {
                        drawNameTag(this.actors[i].posX - 30, this.actors[i].posY - 15, true);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fills curMoveBuffer for the acting side, as actionIndex selects. Kinds 0, 1 and 5 take
     * panelIndex on the actor's own side, and 3 takes it on the other side. Kinds 2 and 4 take
     * every living unit of the own or the other side, and 6 takes every unit, alive or not,
     * players first. Unknown kinds leave it null.
     */
    private void gatherTargets(int type) {
        this.curMoveBuffer = null;
        switch (type) {
            case 0:
            case 1:
            case 5:
                this.curMoveBuffer = new Combatant[1];
                this.curMoveBuffer[0] = ((actionIndex < 10) ? this.actors[this.panelIndex] : this.targets[this.panelIndex]);
                break;
            case 2: {
                this.curMoveBuffer = new Combatant[countAlive(actionIndex < 10 ? this.actors : this.targets)];
                if (actionIndex < 10) {
                    byte removedUnitCount = 0;
                    for (int i = 0; i < this.curMoveBuffer.length; i++) {
                        // The start index skips the dead units already passed. Example: HP [0, 50,
                        // 30] gives a length of 2. Slot 0 skips index 0 and takes 1, and slot 1
                        // starts at 1+1 and takes 2.
                        for (int j = i + removedUnitCount; j < this.actors.length; j++) {
                            if (this.actors[j].hp > 0) {
                                this.curMoveBuffer[i] = this.actors[j];
                                break;
                            }
                            removedUnitCount++;
                        }
                    }
                    break;
                }
                byte removedUnitCount = 0;
                for (int i = 0; i < this.curMoveBuffer.length; i++) {
                    for (int j = i + removedUnitCount; j < this.targets.length; j++) {
                        if (this.targets[j].hp > 0) {
                            this.curMoveBuffer[i] = this.targets[j];
                            break;
                        }
                        removedUnitCount++;
                    }
                }
                break;
            }
            case 3:
                this.curMoveBuffer = new Combatant[1];
                this.curMoveBuffer[0] = ((actionIndex < 10) ? this.targets[this.panelIndex] : this.actors[this.panelIndex]);
                break;
            case 4: {
                this.curMoveBuffer = new Combatant[countAlive(actionIndex < 10 ? this.targets : this.actors)];
                if (actionIndex < 10) {
                    byte removedUnitCount = 0;
                    for (int i = 0; i < this.curMoveBuffer.length; i++) {
                        for (int j = i + removedUnitCount; j < this.targets.length; j++) {
                            if (this.targets[j].hp > 0) {
                                this.curMoveBuffer[i] = this.targets[j];
                                break;
                            }
                            removedUnitCount++;
                        }
                    }
                    break;
                }
                byte removedUnitCount = 0;
                for (int i = 0; i < this.curMoveBuffer.length; i++) {
                    for (int j = i + removedUnitCount; j < this.actors.length; j++) {
                        if (this.actors[j].hp > 0) {
                            this.curMoveBuffer[i] = this.actors[j];
                            break;
                        }
                        removedUnitCount++;
                    }
                }
                break;
            }
            case 6:
                this.curMoveBuffer = new Combatant[this.actors.length + this.targets.length];
                for (int i = 0; i < this.actors.length; i++) {
                    this.curMoveBuffer[i] = this.actors[i];
                }
                for (int i = this.actors.length; i < this.curMoveBuffer.length; i++) {
                    this.curMoveBuffer[i] = this.targets[i - this.actors.length];
                }
                break;
            default:
                break;
        }
    }

    /**
     * Counts units with HP above 0, and so sizes the whole-side target lists.
     */
    byte countAlive(Combatant[] source) {
        byte count = 0;
        for (int i = 0; i < source.length; i++) {
            if (source[i].hp > 0) {
                count++;
            }
        }
        return count;
    }

    private void showBattleStart() {
        if (battlePaused) {
            return;
        }
        this.uiController.showBanner("战斗即将开始！");
    }

    /**
     * Called from render, so in auto mode the attack can start from drawing as well as from
     * updateBattle. Whichever runs first leaves state 2.
     */
    private void drawActionPhase() {
        if (autoAdvance) {
            performAttack();
        } else {
            // 显示箭头
            drawCursor(this.actors[actionIndex].posX, this.actors[actionIndex].posY);
            drawCommandMenu(Camera.offsetX, Camera.offsetY);

            this.uiController.showBanner(this.actors[actionIndex].name + "行动中");
        }
    }

    /**
     * Party panels are spaced 75 pixels apart along the bottom.
     */
    private void drawUnitRow(int x, int y) {
        for (int i = 0; i < this.actors.length; i++) {
            this.uiController.drawCombatant(this.actors[i], x + i * 75, y, i, 620);
        }
    }

    /**
     * False during the intro or when actionIndex is above 10, otherwise true only for the current
     * actor's index.
     */
    boolean isActorIndex(int id) {
        if (this.state == 0 || actionIndex > 10) {
            return false;
        }
        if (actionIndex == id) {
            return true;
        }
        return false;
    }

    private void drawCommandMenu(int offsetX, int offsetY) {
        int centerX = 120;
        int centerY = 160;
        int[][] COMMAND_MENU_DATA = {{0, 0, 37, 35}, {0, 36, 37, 35}, {0, 72, 37, 35}, {0, 108, 37, 35}, {0, 144, 37, 35}, {0, 180, 37, 35}, {38, 0, 37, 35}, {38, 36, 37, 35}, {38, 72, 37, 35}, {38, 108, 37, 35}, {38, 144, 37, 35}, {38, 180, 37, 35}};

        for (int i = 0; i < 5; i++) {
            // Draws command icons 0 to 4 around (120, 160). The icon at the cursor index uses
            // source column 28, and each icon's row is i*29 in sprite sheet 12.
            DrawQueue.addSprite(12, offsetX + centerX + this.commandOffsets[i][0], offsetY + centerY + this.commandOffsets[i][1], i == phaseTimer ? 28 : 0, i * 29, 27, 29, 20, (byte) 0, 1620);
        }
        if (!canFlee) {
        }
    }

    public void drawCursor(int x, int y) {
        byte[] CYCLE_FRAMES = new byte[]{0, 1, 2, 1};

        // Bounces the marker through sprite rows 0, 1, 2, 1 (8 pixels each), driven by
        // BattleUi.frame.
        DrawQueue.addSprite(14, x - 11, y + 4, 0, CYCLE_FRAMES[BattleUi.frame % CYCLE_FRAMES.length] * 8,
                22, 8, 36, (byte) 0, 31);
    }

    public void drawNameTag(int x, int y, boolean playerSide) {
        byte[] animFrames = new byte[]{0, 0, 1, 1, 2, 2, 1, 1};

        // The fourth argument picks the facing: 1 for player units and 0 for enemies.
        DrawQueue.addIcon(13, x - 8, y + 9, 36, playerSide ? (byte) 1 : (byte) 0, 999);
    }

    private short totalExp() {
        short exp = 0;
        for (int i = 0; i < this.targets.length; i++) {
            // Sums into a short, so totals above 32767 wrap.
            exp += this.targets[i].exp;
        }
        return exp;
    }

    private short totalGold() {
        short gold = 0;
        for (int i = 0; i < this.targets.length; i++) {
            // Same short sum as totalExp, for gold.
            gold += this.targets[i].goldDrop;
        }
        return gold;
    }

    private boolean isDefeated() {
        for (int i = 0; i < this.actors.length; i++) {
            if (this.actors[i].hp > 0) {
                return false;
            }
        }
        return true;
    }

    private boolean allEnemiesDefeated() {
        for (int i = 0; i < this.targets.length; i++) {
            if (this.targets[i].hp > 0) {
                return false;
            }
        }
        return true;
    }

    // 所有存活单位都已行动时进入新回合
    private boolean startNewRound() {
        // roundNo rises only when this returns true. At the start of a battle no unit has acted,
        // so the first round runs with roundNo 0.
        for (int i = 0; i < this.actors.length; i++) {
            if ((!this.actors[i].actionEnabled) && (this.actors[i].hp > 0)) {
                return false;
            }
        }
        for (int i = 0; i < this.targets.length; i++) {
            if ((!this.targets[i].actionEnabled) && (this.targets[i].hp > 0)) {
                return false;
            }
        }
        roundNo++;
        return true;
    }

    /**
     * Lets every unit act again. Dead units are reset too, but pickNextActor skips them by HP.
     */
    private void resetTurnFlags() {
        for (int i = 0; i < this.actors.length; i++) {
            this.actors[i].actionEnabled = false;
        }
        for (int i = 0; i < this.targets.length; i++) {
            this.targets[i].actionEnabled = false;
        }
    }

    /**
     * Picks at random until it finds a living enemy. It only returns once one is found, so callers
     * need at least one living enemy.
     */
    private byte pickRandomEnemy() {
        int startIndex = 0;
        byte enemyIndex = (byte) GameMain.nextRandom(this.targets.length - 1);
        while (this.targets[enemyIndex].hp <= 0) {
            enemyIndex = (byte) GameMain.nextRandom(this.targets.length - 1);
        }
        return enemyIndex;
    }

    /**
     * Target choice for an enemy actor. 0 targets itself, 1 a random living enemy, 3 a random
     * living player unit, and whole-group kinds use 0. Kind 5 and unknown kinds return 0.
     */
    private byte pickTargetIndex(byte targetType) {
        byte i = 0;
        switch (targetType) {
            case 0:
                i = (byte) (actionIndex - 10);
                break;
            case 1:
                for (i = (byte) GameMain.nextRandom(this.targets.length - 1); this.targets[i].hp <= 0; i = (byte) GameMain.nextRandom(this.targets.length - 1)) ;
                break;
            case 2:
            case 4:
            case 6:
                i = 0;
                break;
            case 3:
                for (i = (byte) GameMain.nextRandom(this.actors.length - 1); this.actors[i].hp <= 0; i = (byte) GameMain.nextRandom(this.actors.length - 1)) ;
                break;
            default:
                break;
        }
        return i;
    }

    // 在未行动的存活单位中选出速度最高者，敌方索引加10
    public byte pickNextActor() {
        // Uses strict greater-than, so on equal speed the earlier unit wins and player units win
        // over enemies. Example: players at 30 and 45 and an enemy at 45 gives player 1. With no
        // eligible unit it returns 0.
        byte index = 0;
        int highestSpeed = -1;
        for (int i = 0; i < this.actors.length; i++) {
            if ((!this.actors[i].actionEnabled) && (this.actors[i].hp > 0) && getSpeed(this.actors[i]) > highestSpeed) {
                highestSpeed = getSpeed(this.actors[i]);
                index = (byte) i;
            }
        }
        for (int i = 0; i < this.targets.length; i++) {
            if ((!this.targets[i].actionEnabled) && (this.targets[i].hp > 0) && getSpeed(this.targets[i]) > highestSpeed) {
                highestSpeed = getSpeed(this.targets[i]);
                index = (byte) (i + 10);
            }
        }
        Camera.focus(0, 0);

        return index;
    }

    /**
     * Speed for turn order is the unit's initiative, unchanged by statuses.
     */
    private int getSpeed(Combatant user) {
        return user.initiative;
    }

    void showDialog(int state, int phrase, int outline, int panelIndex, String speakerType, String dialogText) {
        // Scripted hook that shows a dialog only during the intro and only at the matching step.
        // mtick is reset so the intro timing restarts.
        if (this.state == 0 && stepCursor == state) {
            mtick = 0;
            BattleUi.showDialog(phrase, panelIndex, speakerType, dialogText, true);
        }
    }

    void showDialogIfTurn(int round, int state, int phrase, int outline, int panelIndex, String speakerType, String dialogText) {
        // Like showDialog, but tied to a round number instead of the intro state.
        if (roundNo == round && stepCursor == state) {
            BattleUi.showDialog(phrase, panelIndex, speakerType, dialogText, true);
        }
    }

    void setDefeatResult(int round, int state) {
        // Scripted loss: at the given round and step it leaves the battle with outcome 2.
        if (roundNo == round && stepCursor == state) {
            outcome = 2;
            BattleUi.switchScene((byte) 15);
        }
    }

    void startAttackSequence(int round, int skill, Combatant actor, Combatant actor2) {
        // At its step it sets the skill, aims it at one given unit, rolls the hit and advances
        // stepCursor, so a later runSequence step can play it out.
        if (stepCursor == round) {
            selectionInput(skill);
            this.curMoveBuffer = new Combatant[1];
            this.curMoveBuffer[0] = actor2;
            chooseTargets(actor);
            mtick = 0;
            stepCursor++;
        }
    }

    void runSequence(int stateIndex, Combatant actor) {
        // Calls runActionAnimation every frame at its step. The step advances only on the frame
        // endTurn marks the sequence done.
        if (stepCursor == stateIndex) {
            runActionAnimation(actor);
            if (this.sequenceDone) {
                stepCursor++;
            }
        }
    }

    public void clearPendingCommand() {
        // updateBattle calls this every frame once the state is 0 or more, and -1 returns at once.
        if (pendingReturnMode == -1) {
            return;
        }
        byte nextMode = pendingReturnMode;
    }

    // 飘字数据结构
    /**
     * 飘字偏移表 [水平偏移数组, 垂直偏移数组]
     */
    byte[][] floatOffsets = new byte[][]{
            {0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, -8, -15, -20, -23, -24, -25, -25, -25}
    };

    /**
     * 浮动文本队列
     */
    Vector floatingTexts = new Vector();

    // 战斗背景图ID表
    public static final short[] MENU_ICONS = new short[]{
            4, 5, 6, 7,
            8,
    };

    // 当前行动的目标
    Combatant[] curMoveBuffer;
    /**
     * One label per command slot, in command cursor order, with slot 5 last.
     */
    String[] menuLabels = new String[]{
            "攻", "技", "药", "逃",
            "店", "杀"
    };
    /**
     * Pixel offsets from (120, 160) for each command slot, matching phaseTimer in state 2.
     * Example: slot 1 at (-16, -46) sits 30 pixels above the centre slot.
     */
    int[][] commandOffsets = new int[][]{
            {-16, -16}, {-16, -46}, {-16, 14},
            {14, -16}, {-46, -16}, {-16, -76}
    };
    /**
     * Holds both sides' indices, with enemies at 10 and above.
     */
    byte actionIndex = 0;    // 当前行动者索引
    /**
     * Step counter for the scripted hooks above. enterWorld resets it, and each hook acts only
     * when it matches that hook's step number.
     */
    static int stepCursor;
}
