/**
 * Holds one battle fighter's stats, position and animation state, and runs its animation one step
 * per call. loadCharacter fills the stats from the SpriteData tables for a character code and
 * sets hp, mp and morale to full. applyTraits later rebuilds the stats from base values plus level
 * growth, then adds the equipment listed in equipSlots, read through sumSkillEffect. Each
 * advanceAnimation call picks a frame list and per-frame movement for the current kind and state,
 * moves posX/posY through updatePosition and fires timed effects. When a one-shot animation ends,
 * it hands control back through game.nextPhase. draw then renders the sprite at drawX/drawY,
 * its shadow box and any status effects.
 */
public final class Combatant
{
    // 角色状态
    public static final byte STATE_IDLE = 0;
    public static final byte STATE_WALK = 1;
    public static final byte STATE_HURT = 2;
    public static final byte STATE_CROUCH = 3;
    public static final byte STATE_DEAD = 4;
    public static final byte STATE_HIT = 5;
    /**
     * STATE_CAST breaks the numeric order with 12. The branch for kinds 4 and above matches
     * the same value as the literal case 12.
     */
    public static final byte STATE_CAST = 12;
    public static final byte STATE_FALL = 6;
    public static final byte STATE_DODGE = 7;
    public static final byte STATE_ATTACK_LOW = 8;
    public static final byte STATE_ATTACK_HIGH = 9;
    public static final byte STATE_SPECIAL = 11;
    public static final byte STATE_THROW = 10;
    /**
     * STATE_GRAB shares the value 10 with STATE_THROW, so a state set through either name runs the
     * STATE_THROW animation cases.
     */
    public static final byte STATE_GRAB = 10;
    
    /**
     * Holds one of the STATE_ values. Within this class only setState writes it, and that also
     * restarts the animation at frame 0.
     */
    public byte state; //角色状态 
    public int posX; //角色位置x
    public int posY; //角色位置y
    /**
     * Row 0 holds x steps and row 1 holds y steps, one column per animation frame. updatePosition
     * adds the column at frameIndex and flips the x step when isEnemy. Null means the animation
     * stands still.
     */
    public short[][] moveOffsets; //动画偏移
	/**
	 * Cleared at the start of every advanceAnimation call. Only the state 4 animation for kinds 4
	 * and up sets it, on odd frames from 5 on, and draw reads it when choosing the sprite flip.
	 */
	public boolean mirrored;      //镜像
	/**
	 * Index into frames. setState resets it to 0, and advanceAnimation wraps or clamps it once it
	 * passes the end.
	 */
	public int frameIndex;     //动画帧序号
	/**
	 * Sprite index for each animation frame, rebuilt on every advanceAnimation call. Repeating an
	 * index holds that sprite for extra calls: 0,0,0,0,0,1,1,1,1,1 shows sprite 0 for five calls,
	 * then sprite 1 for five.
	 */
	public byte[] frames;         //动画帧
    /**
     * Negates every x step in updatePosition, lowers the draw depth by 5 and takes part in the
     * flip choice in draw.
     */
    boolean isEnemy;
    /**
     * Top-left drawing position, derived from posX/posY in updatePosition. draw and some effect
     * placements use it instead of posX/posY.
     */
    int drawX; //绘制x
    int drawY; //绘制y
    /**
     * Rest position that the jump, stun and return animations snap back to when they finish.
     * Approach distances are also measured from it.
     */
    int homeX; //home x
    int homeY; //home y
    /**
     * Normally the point an approach animation travels to. When a one-shot attack or hit animation
     * ends, it is overwritten with the current position so the return animation can measure the
     * way back. For kinds 4 and up in state 4 it serves as a per-frame step instead.
     */
    short targetX; //目标地址x
    short targetY; //目标地址y
    /**
     * Sprite chosen for the current frame by updatePosition. It indexes the pathMap, charMap and
     * hitboxes rows.
     */
    byte spriteIndex;//子精灵序号
    /**
     * Static, so every Combatant shares it. It holds the state replaced by whichever instance
     * called setState last.
     */
    public static byte previousState; //前个角色状态
    /**
     * Accuracy that applyTraits gives when no active equipment carries effect type 14; with one it
     * becomes 100 instead.
     */
    static final byte BASE_FLEE_CHANCE = 55;
    public byte characterId; //人物id
    String name;         //角色名
    short spriteId;       //精灵图id
    /**
     * Defaults to 1, so the growth term (level - 1) in setBaseStats is zero until loadCharacter
     * reads the real level.
     */
    byte level = 1;        //人物等级
    int hp;             //人物生命
    int maxHp;             //人物最大生命
    int mp;               //人物法力
    int maxMp;             //人物最大法力
    /**
     * Set to MAX_MORALE on load and capped at it again by applyTraits.
     */
    byte morale;          //士气
    /**
     * Blank final, assigned 100 in the constructor.
     */
    final byte MAX_MORALE;
    int exp;
    /**
     * Filled by applyTraits from game.expForLevel at the current level.
     */
    int nextExp;            // 奖励
    byte aiPattern;
    short attack;
    short defense;
    short magic;
    short resist;
	// 攻击力，防御力，命中。。。。。。
    byte dodge;
    byte critRate;
    byte defenseBonus;
    byte resistBonus;
    byte attackBonus;
    byte magicBonus;
    boolean immunePoison;
    boolean immuneSleep;
    boolean immuneStun;
    boolean moraleBoost;
    boolean doubleAttack;
    int gold;
    /**
     * Allocated 8×2 by loadCharacter. drawEffects only reads column 0 of rows 2 to 5 and treats a
     * non-zero value as an active status that spawns a repeating effect.
     */
    short[][] statuses;
    byte fleeChance;
    boolean critical;
    boolean hit;
    short[] results;
    byte priority;
    boolean hasActed;
    static byte maxLevel = 18;
    /**
     * Three rows of {active flag, column not read by this class, index into GameMain.equips}.
     * sumSkillEffect skips rows whose flag is 0, so the constructor's all-zero array contributes
     * nothing until loadEquipment replaces it.
     */
    byte[][] equipSlots;
    /**
     * Copy of SpriteData.fighterSkills's row for this character. It is left untouched when that row
     * is null.
     */
    byte[] skillIds;
    /**
     * Read from cellTable column 0. Kinds 0 to 3 have hand-written animations, sprite anchors from
     * SpriteData.adjusts and a fixed shadow width. Higher kinds use the generic animations and
     * the hitboxes row kind - 4, and loadCharacter halves their hp, attack, defense and magic.
     */
    byte kind;
    public static final byte DIR_UP = 0;
    public static final byte DIR_UP_RIGHT = 1;
    public static final byte DIR_RIGHT = 2;
    public static final byte DIR_DOWN_RIGHT = 3;
    public static final byte DIR_DOWN = 4;
    public static final byte DIR_DOWN_LEFT = 5;
    public static final byte DIR_LEFT = 6;
    public static final byte DIR_UP_LEFT = 7;
    public static final byte RANGE_NONE = 0;
    public static final byte RANGE_CLOSE = 1;
    /**
     * Alias of RANGE_CLOSE with the same value 1.
     */
    public static final byte RANGE_CLOSE_ALT = 1;
    public static final byte RANGE_MEDIUM = 2;
    public static final byte RANGE_FAR = 3;
    public static final byte RANGE_MAX = 4;
    public static final byte PHASE_READY = 0;
    public static final byte PHASE_START = 1;
    public static final byte PHASE_ACTIVE = 2;
    public static final byte PHASE_RECOVER = 3;
    /**
     * Battle controller. It supplies the average level, experience values, the party, banners and
     * shadow boxes, and advanceState tells it when an animation finishes.
     */
    public GameMain game;
    public static final byte SKILL_NONE = 0;
    public static final byte SKILL_LIGHT = 1;
    public static final byte SKILL_HEAVY = 2;
    public static final byte SKILL_KICK = 3;
    public static final byte SKILL_SWEEP = 4;
    public static final byte SKILL_JUMP_KICK = 5;
    public static final byte SKILL_PROJECTILE = 6;
    public static final byte SKILL_COMBO = 7;
    public static final byte SKILL_BURST = 8;
	public static final byte SKILL_CHARGE = 9; //蓄力
    public static final byte SKILL_COUNTER = 10;  //反击
    public static final byte SKILL_GUARD_BREAK = 11;
    public static final byte SKILL_AERIAL = 12; //空中攻击
    public static final byte SKILL_SUPER = 13;
    public static final byte SKILL_FINISH = 14;
    public static final byte SKILL_RUSH = 15;
    public static final byte SKILL_TAUNT = 16;
    public static final byte SKILL_ULTIMATE = 17;
    /**
     * One row per kind from 4 upward (row = kind - 4) and one entry per sprite index. Column 0 is
     * subtracted from posX and column 2 from posY to get the drawing position; column 3 is the
     * shadow box width; column 1 is not read here. The row length also sets the idle cycle length
     * for those kinds.
     */
    byte[][][] hitboxes;
    /**
     * Eleven fixed x,y pairs.
     */
    static short[][] spawnPoints = {{88, 224}, {20, 235}, {35, 190}, {64, 228}, {84, 176}, {64, 160}, {26, 166}, {90, 138}, {75, 144}, {40, 207}, {35, 150}};

    public Combatant(GameMain bat)
    {
		// MAX_MORALE is final with no initializer, so every constructor must assign it exactly
		// once.
		MAX_MORALE = 100;
		// Placeholder equipment rows of zeros. sumSkillEffect finds no active entry in them until
		// loadEquipment fills the rows for characters 0 to 3.
		equipSlots = new byte[3][3];
        hitboxes = new byte[][][] {
				{
                    {50, 41, 0, 50},
                    {50, 41, 0, 50},
                    {50, 41, 0, 50},
                    {50, 42, 0, 50},
                    {50, 44, 0, 50},
                    {50, 41, 0, 50}
                },
                {
                    {38, 48, 0, 50},
                    {38, 47, 0, 50}
                },
                {
                    {20, 23, 0, 32},
                    {20, 23, 0, 32}
                },
                {
                    {19, 11, 0, 32},
                    {19, 11, 0, 32}
                },
                {
                    {32, 26, 0, 32},
                    {32, 26, 0, 32}
                },
                {
                    {33, 35, 0, 42},
                    {33, 35, 0, 42},
                    {33, 35, 0, 42},
                    {33, 35, 0, 42},
                    {33, 35, 0, 42}
                },
                {
                    {35, 27, 0, 32},
                    {35, 26, 0, 32}
                },
                {
                    {105, 47, 0, 50},
                    {105, 47, 0, 50}
                },
                {
                    {26, 45, 0, 32},
                    {26, 45, 0, 32}
                },
                {
                    {20, 34, 0, 32},
                    {20, 34, 0, 32}
                },
                {
                    {18, 43, 0, 32},
                    {18, 43, 0, 32}
                },
                {
                    {22, 26, -5, 32},
                    {22, 26, -5, 32}
                },
                {
                    {17, 27, 0, 32},
                    {17, 27, 0, 32}
                },
                {
                    {24, 30, 0, 32},
                    {24, 30, 0, 32}
                },
                {
                    {23, 23, 0, 40},
                    {23, 23, 0, 40}
                },
                {
                    {33, 42, 0, 32},
                    {33, 42, 0, 32}
                },
                {
                    {20, 18, 0, 32},
                    {20, 18, 0, 32}
                },
                {
                    {14, 24, -6, 28},
                    {13, 24, -6, 28},
                    {13, 24, -6, 28}
                },
                {
                    {20, 43, 0, 32},
                    {20, 43, 0, 32}
                },
                {
                    {20, 24, 0, 32},
                    {21, 24, 0, 32}
                },
                {
                    {20, 22, 0, 32},
                    {23, 17, 0, 32}
                },
                {
                    {21, 19, 0, 32},
                    {21, 19, 0, 32}
                }
            };
        game = bat;
    }

    /**
     * Scales aiPattern, critRate and dodge by how far this fighter's level is from the battle average,
     * then clamps them. A difference of +3 adds 18 to aiPattern, 30 to critRate and 15 to dodge. A
     * difference of -2 takes 12 from aiPattern but only 4 each from critRate and dodge, because
     * negative differences use the smaller multiplier 2.
     */
    void adjustForLevel()
    {
        byte diff = levelDifference();
        aiPattern = (byte)Math.min(aiPattern + diff * 6, 100);
        critRate = (byte)Math.min(critRate + diff * (diff > 0 ? 10 : 2), 100);
        dodge = (byte)Math.min(dodge + diff * (diff > 0 ? 5 : 2), 100);
        // aiPattern is kept within 1 to 100, so it never reaches zero. critRate and dodge are kept
        // within 0 to 100.
        aiPattern = (byte)Math.min(aiPattern, 100);
        aiPattern = (byte)Math.max(aiPattern, 1);
        critRate = (byte)Math.min(critRate, 100);
        critRate = (byte)Math.max(critRate, 0);
        dodge = (byte)Math.min(dodge, 100);
        dodge = (byte)Math.max(dodge, 0);
    }

    /**
     * Returns level minus game.averageLevel(), limited to -5..5. Level 12 against an average of
     * 4 gives 5 rather than 8, level 2 against 10 gives -5, and equal levels give 0.
     */
    byte levelDifference()
    {
        // The average is narrowed to a byte before the comparison.
        byte avg = (byte)game.averageLevel();
        if(Math.abs(level - avg) > 0)
        {
            if(level - avg > 0)
                return (byte)Math.min(level - avg, 5);
            else
                return (byte)Math.max(level - avg, -5);
        } else
        {
            return 0;
        }
    }

    /**
     * Looks the code up in SpriteData.fighterCodes to get characterId, then copies that character's
     * cellTable row into the stat fields. Column 0 is kind, 1 level, 2 max hp, 3 max mp, 4 exp,
     * 5–8 attack, defense, magic and resist, 9–11 dodge, critRate and aiPattern, 12–13 buffs, 14–17 flags,
     * 18 gold and 19 priority. It then resets animation and status effects, fills hp, mp and
     * morale, and loads equipment.
     */
    public void loadCharacter(byte characterCode)
    {
        characterId = GameMain.indexOf(characterCode, SpriteData.fighterCodes);
        // An unknown code only prints a message and returns. Every other field keeps its previous
        // value, while characterId is now -1.
        if(characterId == -1)
        {
            System.out.println((new StringBuffer()).append("找不到战斗人物：： ").append(characterCode).toString());
            return;
        }
        name = SpriteData.fighterNames[characterId];
        kind = (byte)SpriteData.fighterStats[characterId][0];
        // The sprite is found by the name "f" followed by the kind number, so kind 2 looks up
        // "f2". draw may override it for some kinds.
        spriteId = GameMain.imageIndex((new StringBuffer()).append("f").append(kind).toString());
        level = (byte)SpriteData.fighterStats[characterId][1];
        maxHp = SpriteData.fighterStats[characterId][2];
        // Kinds above 3 keep half the table value, so a table hp of 300 becomes 150. Attack, defense
        // and magic below are halved the same way, and integer division drops any remainder.
        if(kind > 3)
            maxHp /= 2;
        maxMp = SpriteData.fighterStats[characterId][3];
        exp = SpriteData.fighterStats[characterId][4];
        attack = SpriteData.fighterStats[characterId][5];
        if(kind > 3)
            attack /= 2;
        defense = SpriteData.fighterStats[characterId][6];
        if(kind > 3)
            defense /= 2;
        magic = SpriteData.fighterStats[characterId][7];
        if(kind > 3)
            magic /= 2;
        resist = SpriteData.fighterStats[characterId][8];
        dodge = (byte)SpriteData.fighterStats[characterId][9];
        critRate = (byte)SpriteData.fighterStats[characterId][10];
        aiPattern = (byte)SpriteData.fighterStats[characterId][11];
        defenseBonus = (byte)SpriteData.fighterStats[characterId][12];
        resistBonus = (byte)SpriteData.fighterStats[characterId][13];
        // Columns 14 to 17 are flags; any non-zero value counts as true.
        immunePoison = SpriteData.fighterStats[characterId][14] != 0;
        immuneSleep = SpriteData.fighterStats[characterId][15] != 0;
        immuneStun = SpriteData.fighterStats[characterId][16] != 0;
        doubleAttack = SpriteData.fighterStats[characterId][17] != 0;
        gold = SpriteData.fighterStats[characterId][18];
        priority = (byte)SpriteData.fighterStats[characterId][19];
        if(SpriteData.fighterSkills[characterId] != null)
        {
            // Copied element by element, so later writes to skillIds do not touch the shared
            // table.
            skillIds = new byte[SpriteData.fighterSkills[characterId].length];
            for(int i = 0; i < skillIds.length; i++)
                skillIds[i] = SpriteData.fighterSkills[characterId][i];

        }
        frameIndex = GameMain.randomUpTo(7);
        // setState also resets frameIndex to 0 and records the old state in the shared
        // previousState.
        setState((byte)0);
        hasActed = false;
        // A fresh array clears every status row that drawEffects reads.
        statuses = new short[8][2];
        // hp and mp start full only after maxHp and maxMp have been read, and halved where needed,
        // above.
        hp = maxHp;
        mp = maxMp;
        morale = MAX_MORALE;
        // Runs last. For a characterId outside 0–3 the equipSlots array is left as it was.
        loadEquipment();
    }

    /**
     * Rebuilds stats from a cellTable row and a levelStats row with linear growth, each grown stat
     * being base + growth × (level - 1). Base hp 100, growth 20 and level 5 give 100 + 20 × 4 =
     * 180. aiPattern, dodge and critRate take the base value with no growth. All buffs and flags are
     * cleared, so equipment is added again from zero.
     */
    void setBaseStats(short base[],int growth[])
    {
        // Growth columns 0–5 line up with base columns 2, 3, 5, 6, 7 and 8. Base column 4 (exp)
        // is not touched here.
        maxHp = base[2] + growth[0] * (level - 1);
        maxMp = base[3] + growth[1] * (level - 1);
        attack = (short)(base[5] + growth[2] * (level - 1));
        defense = (short)(base[6] + growth[3] * (level - 1));
        magic = (short)(base[7] + growth[4] * (level - 1));
        resist = (short)(base[8] + growth[5] * (level - 1));
        aiPattern = (byte)base[11];
        dodge = (byte)base[9];
        critRate = (byte)base[10];
        // applyTraits replaces this value with 100 or BASE_FLEE_CHANCE right after calling this
        // method.
        fleeChance = 60;
        defenseBonus = resistBonus = attackBonus = magicBonus = 0;
        moraleBoost = doubleAttack = immuneStun = immuneSleep = immunePoison = false;
    }
    
	//应用天赋
    public void applyTraits()
    {
        // Starts from level-based stats, then adds every active equipment bonus through
        // sumSkillEffect type codes 0 to 17. Because the base is rebuilt first, calling it again
        // does not stack bonuses.
        setBaseStats(SpriteData.fighterStats[characterId], SpriteData.levelStats[characterId]);
        attack += sumSkillEffect((byte)0);
        defense += sumSkillEffect((byte)1);
        magic += sumSkillEffect((byte)2);
        resist += sumSkillEffect((byte)3);
        maxHp += sumSkillEffect((byte)4);
        maxMp += sumSkillEffect((byte)5);
        critRate += sumSkillEffect((byte)6);
        dodge += sumSkillEffect((byte)7);
        defenseBonus += sumSkillEffect((byte)8);
        resistBonus += sumSkillEffect((byte)9);
        attackBonus += sumSkillEffect((byte)10);
        magicBonus += sumSkillEffect((byte)11);
        // Types 12 to 17 come back as 1 when any active item carries that effect. These flags are
        // therefore set or cleared rather than added.
        moraleBoost = sumSkillEffect((byte)12) == 1;
        doubleAttack = sumSkillEffect((byte)13) == 1;
        immunePoison = sumSkillEffect((byte)14) == 1;
        immuneSleep = sumSkillEffect((byte)15) == 1;
        immuneStun = sumSkillEffect((byte)16) == 1;
        fleeChance = sumSkillEffect((byte)17) == 1 ? 100 : BASE_FLEE_CHANCE;
        // Current hp, mp and morale are only lowered to the new caps, never raised. A fighter at
        // 80 hp whose max falls to 70 ends at 70.
        hp = Math.min(hp, maxHp);
        mp = Math.min(mp, maxMp);
        morale = (byte)Math.min(morale, MAX_MORALE);
        nextExp = game.expForLevel(level);
    }

    /**
     * Sums one kind of equipment effect over the active equipSlots rows. Types 0 to 3 add the item's
     * attack, defense, magic or resist bonus directly. Types 4 to 11 add effectValue and
     * extraEffectValue for items whose effectType or extraEffectType equals type - 3, so an item
     * with both slots matching counts twice. Types 12 to 17 are presence tests that give 1, and an
     * unknown type gives 0. Two active items with attack bonuses 5 and 3 give 8 for type 0.
     */
    short sumSkillEffect(byte type)
    {
        short total = 0;
        for(int i = 0; i < equipSlots.length; i++)
        {
            byte active = equipSlots[i][0];
            byte infoIndex = equipSlots[i][2];
            // Inactive rows are skipped before the equips lookup, so their index column is never
            // read.
            if(active == 0)
                continue;
            switch(type)
            {
            case 0: // '\0'
                total += GameMain.equips[infoIndex].attack;
                break;

            case 1: // '\001'
                total += GameMain.equips[infoIndex].defense;
                break;

            case 2: // '\002'
                total += GameMain.equips[infoIndex].magic;
                break;

            case 3: // '\003'
                total += GameMain.equips[infoIndex].resist;
                break;

            case 4: // '\004'
                // Type 4 (max hp) matches effect code 1 in either slot. Each following case up to
                // 11 uses the next code.
                if(GameMain.equips[infoIndex].effectType == 1)
                    total += GameMain.equips[infoIndex].effectValue;
                if(GameMain.equips[infoIndex].extraEffectType == 1)
                    total += GameMain.equips[infoIndex].extraEffectValue;
                break;

            case 5: // '\005'
                if(GameMain.equips[infoIndex].effectType == 2)
                    total += GameMain.equips[infoIndex].effectValue;
                if(GameMain.equips[infoIndex].extraEffectType == 2)
                    total += GameMain.equips[infoIndex].extraEffectValue;
                break;

            case 6: // '\006'
                if(GameMain.equips[infoIndex].effectType == 3)
                    total += GameMain.equips[infoIndex].effectValue;
                if(GameMain.equips[infoIndex].extraEffectType == 3)
                    total += GameMain.equips[infoIndex].extraEffectValue;
                break;

            case 7: // '\007'
                if(GameMain.equips[infoIndex].effectType == 4)
                    total += GameMain.equips[infoIndex].effectValue;
                if(GameMain.equips[infoIndex].extraEffectType == 4)
                    total += GameMain.equips[infoIndex].extraEffectValue;
                break;

            case 8: // '\b'
                if(GameMain.equips[infoIndex].effectType == 5)
                    total += GameMain.equips[infoIndex].effectValue;
                if(GameMain.equips[infoIndex].extraEffectType == 5)
                    total += GameMain.equips[infoIndex].extraEffectValue;
                break;

            case 9: // '\t'
                if(GameMain.equips[infoIndex].effectType == 6)
                    total += GameMain.equips[infoIndex].effectValue;
                if(GameMain.equips[infoIndex].extraEffectType == 6)
                    total += GameMain.equips[infoIndex].extraEffectValue;
                break;

            case 10: // '\n'
                if(GameMain.equips[infoIndex].effectType == 7)
                    total += GameMain.equips[infoIndex].effectValue;
                if(GameMain.equips[infoIndex].extraEffectType == 7)
                    total += GameMain.equips[infoIndex].extraEffectValue;
                break;

            case 11: // '\013'
                if(GameMain.equips[infoIndex].effectType == 8)
                    total += GameMain.equips[infoIndex].effectValue;
                if(GameMain.equips[infoIndex].extraEffectType == 8)
                    total += GameMain.equips[infoIndex].extraEffectValue;
                break;

            case 12: // '\f'
                // From here on a match sets total to 1 instead of adding, and the value stays 1
                // even if later rows do not match.
                if(GameMain.equips[infoIndex].effectType == 9 || GameMain.equips[infoIndex].extraEffectType == 9)
                    total = 1;
                break;

            case 13: // '\r'
                if(GameMain.equips[infoIndex].effectType == 10 || GameMain.equips[infoIndex].extraEffectType == 10)
                    total = 1;
                break;

            case 14: // '\016'
                if(GameMain.equips[infoIndex].effectType == 11 || GameMain.equips[infoIndex].extraEffectType == 11)
                    total = 1;
                break;

            case 15: // '\017'
                // Type 15 checks effect code 13 and type 16 checks 12, so these two codes are
                // crossed relative to the order of the other cases.
                if(GameMain.equips[infoIndex].effectType == 13 || GameMain.equips[infoIndex].extraEffectType == 13)
                    total = 1;
                break;

            case 16: // '\020'
                if(GameMain.equips[infoIndex].effectType == 12 || GameMain.equips[infoIndex].extraEffectType == 12)
                    total = 1;
                break;

            case 17: // '\021'
                if(GameMain.equips[infoIndex].effectType == 14 || GameMain.equips[infoIndex].extraEffectType == 14)
                    total = 1;
                break;
            }
        }

        // total is a short, and each += narrows the sum back to short.
        return total;
    }

    /**
     * Picks the sprite, then draws the fighter, its shadow box and its status effects.
     * updatePosition must have run first, so that frames, spriteIndex, drawX and drawY are set.
     */
    public void draw()
    {
        // Kinds 4, 5, 6, 8 and 9 always draw a fixed sprite id, overwriting whatever loadCharacter
        // found.
        if(kind == 4)
            spriteId = 248;
        else
        if(kind == 5)
            spriteId = 244;
        else
        if(kind == 6)
            spriteId = 249;
        else
        if(kind == 8)
            spriteId = 245;
        else
        if(kind == 9)
            spriteId = 230;
        // A sprite name that was not found leaves -1 here, and then nothing is drawn, not even the
        // shadow.
        if(spriteId == -1)
            return;
        // For a combatant with characterId 4 or more, the state 4 animation holds its last frame
        // once done. This test then keeps it hidden until its state changes.
        if(characterId < 4 || state != 4 || frameIndex < frames.length - 1)
        {
			//绘制特效
            drawEffects();
            //绘制层次，朝左时减5
            int y = posY + 30;
            // Depth is posY + 30, or 5 less when facing left.
            if(isEnemy)
                y -= 5;
            // Three paths: with no charMap entry the whole sprite is drawn; with a charMap but no
            // flagMap, the frame named by charMap for spriteIndex is drawn; with both, the sprite
            // is drawn by modules. The flip flag in the first two paths is 0 only when facing left
            // and mirrored, so mirrored has no effect while facing right. The module path passes
            // mirrored when facing left and its inverse otherwise.
            if(SpriteData.fighterClips[kind] == null)
                SpriteRenderer.drawImage(spriteId, drawX, drawY, 36, isEnemy && !mirrored || !isEnemy ? (byte)1 : (byte)0 , y);
            else
            if(SpriteData.fighterFrames[kind] == null)
                SpriteRenderer.drawRegion(spriteId, drawX, drawY, SpriteData.fighterClips[kind][spriteIndex], 36, isEnemy && !mirrored || !isEnemy ? (byte)1 : (byte)0,  y);
            else
                SpriteRenderer.queueRow(spriteId, SpriteData.fighterFrames[kind], SpriteData.fighterClips[kind], drawX, drawY, spriteIndex, isEnemy ? mirrored : !mirrored, y);
            // Kinds 0–3 get a fixed 28-wide box at posX/posY. Higher kinds use column 3 of their
            // hitboxes entry, and kinds 15 and 20 get no box.
            if(kind < 4)
                game.fillOval(posX, posY, 28, 8, 0x1f1f1f, 30);
            else if(kind != 15 && kind != 20)
                game.fillOval(posX, posY, hitboxes[kind - 4][spriteIndex][3], 8, 0x1f1f1f, 30);
        }
        return;
	}
    
	// 绘制特效
    void drawEffects()
    {
        // A fighter with hp at or below zero shows no status effects.
        if(hp <= 0)
            return;
        // Each active status row spawns its effect only when gcmain.tick is a multiple of its
        // interval: 15 for row 2, 4 for row 3, 6 for row 4 and 8 for row 5. Rows 4 and 5 are never
        // flipped, and row 5's effect is placed 15 pixels higher.
        if(statuses[2][0] != 0 && GameCanvas.tickCount % 15 == 0)
            EffectQueue.add(posX, posY, 41, isEnemy ? 1 : 0, posY + 31);
        if(statuses[3][0] != 0 && GameCanvas.tickCount % 4 == 0)
            EffectQueue.add(posX, posY, 42, isEnemy ? 1 : 0, posY + 31);
        if(statuses[4][0] != 0 && GameCanvas.tickCount % 6 == 0)
            EffectQueue.add(posX, posY, 43, 0, posY + 31);
        if(statuses[5][0] != 0 && GameCanvas.tickCount % 8 == 0)
            EffectQueue.add(posX, posY - 15, 44, 0, posY + 31);
    }

    /**
     * Applies the current frame: it picks spriteIndex from frames, moves posX/posY by that frame's
     * step and recomputes drawX/drawY. It must be called after frames and moveOffsets are set and
     * before frameIndex advances, and each moveOffsets row must be at least as long as frames.
     */
    void updatePosition()
    {     
        spriteIndex = frames[frameIndex];
        // The x step is negated when facing left, so a step of 5 moves right when facing right and
        // left when facing left.
        posX += moveOffsets == null ? 0 : moveOffsets[0][frameIndex] * (isEnemy ? -1 : 1);
        posY += moveOffsets == null ? 0 : moveOffsets[1][frameIndex];
		//计算绘制坐标
        if(kind < 4)
        {
            // Kinds 0–3 take the sprite's anchor from SpriteData.adjusts. The y anchor comes from
            // column 3 and is added rather than subtracted.
            drawX = posX - SpriteData.adjusts[kind][spriteIndex][!isEnemy && isEnemy ? 0 : 1];
            drawY = posY + SpriteData.adjusts[kind][spriteIndex][3];
        } else
        {
			// Other kinds subtract hitboxes columns 0 and 2, so an entry {50, 41, 0, 50} at posX
			// 100, posY 200 draws at 50, 200.
			drawX = (posX - hitboxes[kind - 4][spriteIndex][0]);
            drawY = (posY - hitboxes[kind - 4][spriteIndex][2]);
        }
    }

    /**
     * Runs one animation step for the current kind and state. Every branch rebuilds frames and
     * moveOffsets, calls updatePosition, may fire effects keyed to the current frame, then
     * advances frameIndex. Looping states wrap to 0. One-shot states either return to STATE_IDLE
     * at home, or hold their last frame and call game.nextPhase, which then repeats on later
     * calls while the state stays unchanged. A state with no case for the kind only clears
     * mirrored.
     */
    public void advanceAnimation()
    {
        // mirrored is cleared on every call, so a flicker set below lasts for one call only.
        mirrored = false;
        switch(kind)
        {
            case 0:
                switch(state)
                {
                // Loops forever, showing sprite 0 for five calls and then sprite 1 for five.
                case STATE_IDLE:
                    frames = new byte[] {
                        0, 0, 0, 0, 0, 1, 1, 1, 1, 1
                    };
                    moveOffsets = null;
                    updatePosition();
                    if(++frameIndex >= frames.length)
                        frameIndex = 0;
                    break;

                case STATE_WALK:
                    frames = new byte[] {
                        28, 28, 29, 29, 29
                    };
                    moveOffsets = null;
                    updatePosition();
                    if(++frameIndex >= frames.length)
                        frameIndex = 0;
                    break;

                // The x steps 0, 5, -2, 4, 0, -5, -2 sum to zero, and the position is snapped home
                // at the end anyway. A fighter whose hp has run out moves to STATE_DEAD, which
                // holds a single frame, instead of to idle.
                case STATE_HURT:
                    frames = new byte[] {
                        15, 15, 15, 15, 0, 0, 0
                    };
                    moveOffsets = new short[][] {
                        {
                            0, 5, -2, 4, 0, -5, -2
                        }, {
                            0, 0, 0, 0, 0, 0, 0
                        }
                    };
                    updatePosition();
                    if(++frameIndex >= frames.length)
                    {
                        if(hp <= 0)
                            setState(STATE_DEAD);
                        else
                            setState(STATE_IDLE);
                        // The snap comes after setState, so the next call starts the new state
                        // exactly at home.
                        posX = homeX;
                        posY = homeY;
                    }
                    break;

                // The steps 2, 0, -2, 0 cancel out each cycle, so the loop wobbles in place
                // without drifting.
                case STATE_CROUCH:
                    frames = new byte[] {
                        4, 4, 4, 4
                    };
                    moveOffsets = new short[][] {
                        {
                            2, 0, -2, 0
                        }, {
                            0, 0, 0, 0
                        }
                    };
                    updatePosition();
                    if(++frameIndex >= frames.length)
                        frameIndex = 0;
                    break;

                // One frame and no frameIndex increment, so this state holds until something else
                // calls setState.
                case STATE_DEAD:
                    frames = new byte[] {
                        5
                    };
                    moveOffsets = null;
                    updatePosition();
                    break;

                case STATE_HIT:
                    if(frameIndex == 0)
                    {
                    }
                    frames = new byte[] {
                        2, 2, 2, 2, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 
                        12, 12, 13, 13, 14
                    };
                    // The first three x steps cover exactly dist: with home x 200 and target x 60,
                    // dist is 140 and the steps are -132, -5, -3, totalling -140 before the facing
                    // sign is applied. The y steps do the same for dy: dy 30 gives 22, 5, 3; dy
                    // -30 gives -22, -5, -3; dy 0 gives no vertical move.
                    short dist = (short)Math.abs(targetX - homeX);
                    short dy = (short)(targetY - homeY);
                    moveOffsets = new short[][] {
                        {
                            (short)-(dist - 8), -5, -3, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, -8, -4, 
                            -2, 0, 0, 0, 0
                        }, {
                            (short)(dy != 0 ? (Math.abs(dy) - 8) * (dy > 0 ? 1 : -1) : 0), (short)(dy != 0 ? 5 * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 3 * (dy <= 0 ? -1 : 1) : 0),
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0
                        }
                    };
                    updatePosition();
                    // At the end the last frame is held, the battle is told, and the current
                    // position is stored in targetX/targetY for the return trip.
                    if(++frameIndex >= frames.length)
                    {
                        frameIndex = frames.length - 1;
                        game.nextPhase();
                        setTarget(posX, posY);
                    }
                    break;

                // Retraces the way home. With dist 140 the x steps are 3, 5, 124, 5, 3, summing to
                // 140, and the y steps likewise sum to homeY - targetY. The final snap to
                // homeX/homeY sets the rest position whatever the steps added up to; then the
                // fighter idles and the battle advances.
                case STATE_FALL:
                    frames = new byte[] {
                        3, 3, 3, 3, 0
                    };
                    dist = (short)Math.abs(homeX - targetX);
                    dy = (short)(homeY - targetY);
                    moveOffsets = new short[][] {
                        {
                            3, 5, (short)(dist - 16), 5, 3
                        }, {
                            (short)(dy != 0 ? 3 * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 5 * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? (Math.abs(dy) - 16) * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 5 * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 3 * (dy <= 0 ? -1 : 1) : 0)
                        }
                    };
                    updatePosition();
                    if(++frameIndex >= frames.length)
                    {
                        posX = homeX;
                        posY = homeY;
                        setState(STATE_IDLE);
                        game.nextPhase();
                    }
                    break;

                // The steps out (23, 2, 1) and back (-23, -2, -1) cancel, and the state then
                // returns to idle at home.
                case STATE_DODGE:
                    frames = new byte[] {
                        0, 0, 0, 0, 3, 3, 3, 3, 3, 3, 0, 0, 0, 0
                    };
                    moveOffsets = new short[][] {
                        {
                            0, 0, 0, 0, 23, 2, 1, 0, 0, 0, -23, -2, 
                            -1, 0
                        }, {
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                        }
                    };
                    updatePosition();
                    if(++frameIndex >= frames.length)
                    {
                        setState(STATE_IDLE);
                        posX = homeX;
                        posY = homeY;
                    }
                    break;

                case STATE_ATTACK_LOW:
                    frames = new byte[] {
                        2, 2, 2, 2, 1, 1, 6, 6, 6, 6, 6, 6, 9, 9, 9, 9, 
                        9, 9, 9, 9, 9, 9
                    };
                    // Unlike the hit animation, the steps after the first are -1 and -1, so the
                    // approach totals dist - 6 rather than dist.
                    dist = (short)Math.abs(targetX - homeX);
                    dy = (short)(targetY - homeY);
                    moveOffsets = new short[][] {
                        {
                            (short)-(dist - 8), -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, -5,
                            -3, -2, -1, 0, 0, 0, 0, 0, 0, 0
                        }, {
                            (short)(dy != 0 ? (Math.abs(dy) - 8) * (dy > 0 ? 1 : -1) : 0), (short)(dy != 0 ? 5 * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 3 * (dy <= 0 ? -1 : 1) : 0),
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0
                        }
                    };
                    updatePosition();
                    // Effects fire on exact frames after this frame's move: effect 5 above the
                    // fighter on frame 6, and effect 18 to the left on frame 12. Frame 12 is also
                    // the frame that sets GameMain.shakeTimer to 5.
                    addEffectAtFrame(6, posX + 5, posY - 30, 5, 1, posY + 30 + 1);
                    addEffectAtFrame(12, posX - 35, posY + 9, 18, 1, posY + 30 + 1);
                    if(frameIndex == 12)
                        GameMain.shakeTimer = 5;
                    if(++frameIndex >= frames.length)
                    {
                        frameIndex = frames.length - 1;
                        game.nextPhase();
                        setTarget(posX, posY);
                    }
                    break;

                case STATE_ATTACK_HIGH:
                    frames = new byte[] {
                        2, 2, 2, 1, 1, 16, 16, 17, 17, 18, 18, 19, 19, 20, 20, 21, 21, 22, 22, 21,
                        21, 22, 22, 23, 23, 24, 24, 24, 24, 24, 24, 24, 24, 25, 25, 25, 25, 25, 25, 25, 25,
                        25, 25, 23, 21, 21, 20, 20, 19, 19, 18, 18, 17, 17, 16, 16, 1, 1
                    };
                    // Unlike addEffectAtFrame, this direct call adds no Viewport offset.
                    if(frameIndex == 24)
                        EffectQueue.add(posX, posY - 35, 5, 0, posY + 30 + 1);
                    if(frameIndex == 34)
                        GameMain.shakeTimer = 5;
                    // 对每个队员播放受击特效
                    for(int i = 0; i < game.battle.playerUnits.length; i++)
                    {
                        // Every party member gets effect 14 on frame 24. Members not in
                        // STATE_DEAD also get effect 15 on frame 34, the frame that sets
                        // shakeTimer. Member positions pass through addEffectAtFrame, so the
                        // viewport offset is added.
                        addEffectAtFrame(24, game.battle.playerUnits[i].posX, game.battle.playerUnits[i].posY, 14, 1, game.battle.playerUnits[i].posY + 30 + 1);
                        if(game.battle.playerUnits[i].state != STATE_DEAD)
                            addEffectAtFrame(34, game.battle.playerUnits[i].posX + 11, game.battle.playerUnits[i].posY, 15, 1, game.battle.playerUnits[i].posY + 30 + 1);
                    }
                    dist = (short)Math.abs(targetX - homeX);
                    dy = (short)(targetY - homeY);
                    moveOffsets = new short[][] {
                        {
                            (short)-(dist - 8), -1, -1,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0
                        }, {
                            (short)(dy != 0 ? (Math.abs(dy) - 8) * (dy > 0 ? 1 : -1) : 0), (short)(dy != 0 ? 5 * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 3 * (dy <= 0 ? -1 : 1) : 0),
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0
                        }
                    };
                    updatePosition();
                	if(++frameIndex >= frames.length)
                    {
                        frameIndex = frames.length - 1;
                        game.nextPhase();
                        setTarget(posX, posY);
                    }
                	break;

                case STATE_THROW:
                    frames = new byte[] {
                        2, 2, 2, 2, 1, 1, 6, 6, 6, 6, 6, 6, 9, 9, 9, 9, 
                        9, 9, 9, 9, 9, 9, 9
                    };
                    // shakeTimer is set to 10 here, twice the low attack's value. The later steps
                    // -5, -10, -8, -5, -2 push the fighter back 30 before the animation ends.
                    if(frameIndex == 12)
                        GameMain.shakeTimer = 10;
                    dist = (short)Math.abs(targetX - homeX);
                    dy = (short)(targetY - homeY);
                    moveOffsets = new short[][] {
                        {
                            (short)-(dist - 8), -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, -5,
                            -10, -8, -5, -2, 0, 0, 0, 0, 0, 0, 0
                        }, {
                            (short)(dy != 0 ? (Math.abs(dy) - 8) * (dy > 0 ? 1 : -1) : 0), (short)(dy != 0 ? 5 * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 3 * (dy <= 0 ? -1 : 1) : 0),
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                        }
                    };
                    updatePosition();
                    addEffectAtFrame(6, posX + 5, posY - 30, 5, 1, posY + 30 + 1);
                    addEffectAtFrame(12, posX - 25, posY + 9, 13, 1, posY + 30 + 1);
                    if(++frameIndex >= frames.length)
                    {
                        frameIndex = frames.length - 1;
                        game.nextPhase();
                        setTarget(posX, posY);
                    }
                    break;

                case STATE_CAST:
                	frames = new byte[] {
                        26, 26, 27, 27, 27, 27, 27, 27
                    };
                    moveOffsets = null;
                    updatePosition();
                    if(frameIndex == 0)
                        EffectQueue.add(posX, posY - 25, 1, 0, posY + 30);
                    if(++frameIndex >= frames.length)
                    {
                    	// Resetting to length - 2 rather than length - 1 replays the last two
                    	// frames, so advanceState is called on every second call while this state
                    	// lasts.
                    	frameIndex = frames.length - 2;
                        game.nextPhase();
                    }
                    break;
                }
                break;

            case 1:
                switch(state)
                {
                case STATE_IDLE:
                    frames = new byte[] {
                        0, 0, 0, 0, 0, 1, 1, 1, 1, 1
                    };
                    moveOffsets = null;
                    updatePosition();
                    if(++frameIndex >= frames.length)
                        frameIndex = 0;
                    break;

                // Unlike kind 0, this walk holds its last frame instead of looping.
                case STATE_WALK:
                    frames = new byte[] {
                        16, 16, 17, 17, 17, 17, 17, 17
                    };
                    moveOffsets = null;
                    updatePosition();
                    if(++frameIndex >= frames.length)
                        frameIndex = frames.length - 1;
                    break;

                case STATE_HURT:
                    frames = new byte[] {
                        14, 14, 14, 14, 14, 0, 0
                    };
                    moveOffsets = new short[][] {
                        {
                            0, 5, -2, 4, 0, -5, -2
                        }, {
                            0, 0, 0, 0, 0, 0, 0
                        }
                    };
                    updatePosition();
                    if(++frameIndex >= frames.length)
                    {
                        if(hp <= 0)
                            setState(STATE_DEAD);
                        else
                            setState(STATE_IDLE);
                        posX = homeX;
                        posY = homeY;
                    }
                    break;

                case STATE_CROUCH:
                    frames = new byte[] {
                        14, 14, 14, 14
                    };
                    moveOffsets = new short[][] {
                        {
                            2, 0, -2, 0
                        }, {
                            0, 0, 0, 0
                        }
                    };
                    updatePosition();
                    if(++frameIndex >= frames.length)
                        frameIndex = 0;
                    break;

                case STATE_DEAD:
                    frames = new byte[] {
                        5
                    };
                    moveOffsets = null;
                    updatePosition();
                    break;

                case STATE_HIT:
                    frames = new byte[] {
                        1, 1, 1, 2, 2, 6, 6, 7, 7, 8, 9, 9, 9, 9
                    };
                    // Kind 1's hit uses the same three-step approach as kind 0's, over a shorter
                    // 14-frame list.
                    short dist = (short)Math.abs(targetX - homeX);
                    short dy = (short)(targetY - homeY);
                    moveOffsets = new short[][] {
                        {
                            (short)-(dist - 8), -5, -3, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0
                        }, {
                            (short)(dy != 0 ? (Math.abs(dy) - 8) * (dy > 0 ? 1 : -1) : 0), (short)(dy != 0 ? 5 * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 3 * (dy <= 0 ? -1 : 1) : 0),
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                        }
                    };
                    updatePosition();
                    if(++frameIndex >= frames.length)
                    {
                        frameIndex = frames.length - 1;
                        game.nextPhase();
                        setTarget(posX, posY);
                    }
                    break;

                case STATE_FALL:
                    frames = new byte[] {
                        2, 2, 2, 2, 0
                    };
                    dist = (short)Math.abs(homeX - targetX);
                    dy = (short)(homeY - targetY);
                    moveOffsets = new short[][] {
                        {
                            3, 5, (short)(dist - 16), 5, 3
                        }, {
                            (short)(dy != 0 ? 3 * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 5 * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? (Math.abs(dy) - 16) * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 5 * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 3 * (dy <= 0 ? -1 : 1) : 0)
                        }
                    };
                    updatePosition();
                    if(++frameIndex >= frames.length)
                    {
                        posX = homeX;
                        posY = homeY;
                        setState(STATE_IDLE);
                        game.nextPhase();
                    }
                    break;

                case STATE_DODGE:
                    frames = new byte[] {
                        0, 0, 0, 0, 3, 3, 3, 3, 3, 3, 0, 0, 0, 0
                    };
                    moveOffsets = new short[][] {
                        {
                            0, 0, 0, 0, 23, 2, 1, 0, 0, 0, -23, -2, 
                            -1, 0
                        }, {
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                        }
                    };
                    updatePosition();
                    if(++frameIndex >= frames.length)
                    {
                        setState(STATE_IDLE);
                        posX = homeX;
                        posY = homeY;
                    }
                    break;

                case STATE_ATTACK_LOW:
                    frames = new byte[] {
                        2, 2, 2, 2, 1, 1, 1, 1, 2, 2, 10, 10, 10, 10, 10, 10, 
                        10, 11, 12, 12, 13, 13, 13, 13, 13, 13
                    };
                    // The steps -15 and -13 after the first make the approach overshoot dist by
                    // 20, and frame 17 later steps -90 at once.
                    dist = (short)Math.abs(targetX - homeX);
                    dy = (short)(targetY - homeY);
                    moveOffsets = new short[][] {
                        {
                            (short)-(dist - 8), -15, -13, 0, 0, 0, 0, 0, 0, 3, 2, 3,
                            3, 5, 0, 0, 0, -90, -3, -2, -1, 0, 0, 0,
                            0, 0
                        }, {
                            (short)(dy != 0 ? (Math.abs(dy) - 8) * (dy > 0 ? 1 : -1) : 0), (short)(dy != 0 ? 5 * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 3 * (dy <= 0 ? -1 : 1) : 0),
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0
                        }
                    };
                    updatePosition();
                    addEffectAtFrame(17, posX, posY, 10, 1, posY + 30);
                    // The banner is requested on each call from frame 13 to frame 16 only.
                    if(frameIndex >= 13 && frameIndex <= 16)
                        game.drawBanner(0, 20);
                    if(++frameIndex >= frames.length)
                    {
                        frameIndex = frames.length - 1;
                        game.nextPhase();
                        setTarget(posX, posY);
                    }
                    break;

                case STATE_ATTACK_HIGH:
                    frames = new byte[] {
                        2, 2, 2, 2, 1, 1, 1, 15, 15, 15, 15, 16, 16, 16, 16, 17,
                        17, 17, 17, 16, 16, 16, 16, 17, 17, 17, 17, 16, 16, 16, 16, 17,
                        17, 17, 17, 16, 16, 16, 16, 17, 17, 17, 17, 16, 16, 16, 16, 16
                    };
                    dist = (short)Math.abs(targetX - homeX);
                    dy = (short)(targetY - homeY);
                    moveOffsets = new short[][] {
                        {
                            (short)-(dist - 8), -5, -3,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0
                        }, {
                            (short)(dy != 0 ? (Math.abs(dy) - 8) * (dy > 0 ? 1 : -1) : 0), (short)(dy != 0 ? 5 * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 3 * (dy <= 0 ? -1 : 1) : 0),
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0
                        }
                    };
                    updatePosition();
                    // Here the banner is requested on every call from frame 4 to the end,
                    // including while the final frame is held.
                    if(frameIndex >= 4)
                        game.drawBanner(0, 20);
                    addEffectAtFrame(4, posX, posY - 25, 1, 0, posY + 30);
                    addEffectAtFrame(11, posX, posY, 8, 1, posY + 30);
                    addEffectAtFrame(21, posX - 80, posY, 9, 1, posY + 30);
                    if(++frameIndex >= frames.length)
                    {
                        frameIndex = frames.length - 1;
                        game.nextPhase();
                        setTarget(posX, posY);
                    }
                    break;

                case STATE_THROW:
                    frames = new byte[] {
                        2, 2, 2, 2, 1, 10, 10, 10, 6, 6, 6, 6, 6, 6, 6, 6,
                        6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
                        6, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9
                    };
                    dist = (short)Math.abs(targetX - homeX);
                    dy = (short)(targetY - homeY);
                    moveOffsets = new short[][] {
                        {
                            (short)-(dist - 8), -18, -13, -10, 0, 0, 0, 0, -10,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0,
                            -5, -10, -35, -20,
                            0, 0, 0, 0, 0, 0, 0, 0
                        }, {
                            (short)(dy != 0 ? (Math.abs(dy) - 8) * (dy > 0 ? 1 : -1) : 0), (short)(dy != 0 ? 5 * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 3 * (dy <= 0 ? -1 : 1) : 0),
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0
                        }
                    };
                    // This effect is queued before updatePosition, so it uses the position from
                    // before this frame's step.
                    addEffectAtFrame(8, posX - 20, posY + 6, 11, 1, posY + 30 + 1);
                    updatePosition();
                    if(++frameIndex >= frames.length)
                    {
                        frameIndex = frames.length - 1;
                        game.nextPhase();
                        setTarget(posX, posY);
                    }
                    break;

                case STATE_CAST:
                    frames = new byte[] {
                        15, 15, 15, 15, 15, 15, 15, 15
                    };
                    moveOffsets = null;
                    updatePosition();
                    if(frameIndex == 0)
                        EffectQueue.add(posX, posY - 25, 1, 0, posY + 30);
                    // Kind 1 holds the final frame, so advanceState is called on every call after
                    // the end, unlike kind 0's two-frame replay.
                    if(++frameIndex >= frames.length)
                    {
                        game.nextPhase();
                        frameIndex = frames.length - 1;
                    }
                    break;
                }
                break;

            case 2:
                switch(state)
                {
                case STATE_IDLE:
                    frames = new byte[] {
                        0, 0, 0, 0, 0, 1, 1, 1, 1, 1
                    };
                    moveOffsets = null;
                    updatePosition();
                    if(++frameIndex >= frames.length)
                        frameIndex = 0;
                    break;

                case STATE_WALK:
                    frames = new byte[] {
                        6, 9, 9, 9, 6
                    };
                    moveOffsets = null;
                    updatePosition();
                    if(++frameIndex >= frames.length)
                        frameIndex = 0;
                    break;

                case STATE_HURT:
                    frames = new byte[] {
                        4, 4, 4, 4, 0, 0, 0
                    };
                    moveOffsets = new short[][] {
                        {
                            0, 5, -2, 4, 0, -5, -2
                        }, {
                            0, 0, 0, 0, 0, 0, 0
                        }
                    };
                    updatePosition();
                    if(++frameIndex >= frames.length)
                    {
                        if(hp <= 0)
                            setState(STATE_DEAD);
                        else
                            setState(STATE_IDLE);
                        posX = homeX;
                        posY = homeY;
                    }
                    break;

                case STATE_CROUCH:
                    frames = new byte[] {
                        4, 4, 4, 4
                    };
                    moveOffsets = new short[][] {
                        {
                            2, 0, -2, 0
                        }, {
                            0, 0, 0, 0
                        }
                    };
                    updatePosition();
                    if(++frameIndex >= frames.length)
                        frameIndex = 0;
                    break;

                case STATE_DEAD:
                    frames = new byte[] {
                        5
                    };
                    moveOffsets = null;
                    updatePosition();
                    break;

                case STATE_HIT:
                    frames = new byte[] {
                        2, 2, 2, 2, 2, 1, 1, 6, 6, 7, 7, 8, 8, 9, 9, 10,
                        10, 11, 11, 12, 12, 13, 13
                    };
                    short dist = (short)Math.abs(targetX - homeX);
                    short dy = (short)(targetY - homeY);
                    moveOffsets = new short[][] {
                        {
                            (short)-(dist - 8), -5, -3, 0, 0, 0, 0, 0, 0, 0, 0, -5,
                            -3, -2, -1, 0, 0, 0, 0, 0, 0, 0, 0
                        }, {
                            (short)(dy != 0 ? (Math.abs(dy) - 8) * (dy > 0 ? 1 : -1) : 0), (short)(dy != 0 ? 5 * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 3 * (dy <= 0 ? -1 : 1) : 0),
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                        }
                    };
                    updatePosition();
                    if(++frameIndex >= frames.length)
                    {
                        frameIndex = frames.length - 1;
                        game.nextPhase();
                        setTarget(posX, posY);
                    }
                    break;

                case STATE_FALL:
                    frames = new byte[] {
                        3, 3, 3, 3, 0
                    };
                    dist = (short)Math.abs(homeX - targetX);
                    dy = (short)(homeY - targetY);
                    moveOffsets = new short[][] {
                        {
                            3, 5, (short)(dist - 16), 5, 3
                        }, {
                            (short)(dy != 0 ? 3 * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 5 * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? (Math.abs(dy) - 16) * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 5 * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 3 * (dy <= 0 ? -1 : 1) : 0)
                        }
                    };
                    updatePosition();
                    if(++frameIndex >= frames.length)
                    {
                        posX = homeX;
                        posY = homeY;
                        setState(STATE_IDLE);
                        game.nextPhase();
                    }
                    break;

                case STATE_DODGE:
                    frames = new byte[] {
                        0, 0, 0, 0, 3, 3, 3, 3, 3, 0, 0, 0,
                        0, 0
                    };
                    moveOffsets = new short[][] {
                        {
                            0, 0, 0, 0, 23, 2, 1, 0, 0, 0, -23, -2,
                            -1, 0
                        }, {
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0
                        }
                    };
                    updatePosition();
                    if(++frameIndex >= frames.length)
                    {
                        setState(STATE_IDLE);
                        posX = homeX;
                        posY = homeY;
                    }
                    break;

                case STATE_ATTACK_LOW:
                    frames = new byte[] {
                        2, 2, 2, 2, 1, 1, 1, 0, 0, 1, 1, 0,
                        0, 20, 21, 22, 23, 20, 20, 21, 22, 23, 23, 23, 23, 20,
                        20, 20, 20, 20, 20, 21, 22, 23, 23, 23, 23, 23, 23, 0,
                        0
                    };
                    dist = (short)Math.abs(targetX - homeX);
                    dy = (short)(targetY - homeY);
                    moveOffsets = new short[][] {
                        {
                            (short)-(dist - 8), -15, 0, -3,
                            0, 0, 0, 0, 0, 0, 0, 0, 0,
                            -3, -3,
                            0, 0, 0, 0,
                            -3, -3, -3,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            -5,
                            0, 0, 0, 0, 0, 0, 0, 0
                        }, {
                            (short)(dy != 0 ? (Math.abs(dy) - 8) * (dy > 0 ? 1 : -1) : 0), (short)(dy != 0 ? 5 * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 3 * (dy <= 0 ? -1 : 1) : 0),
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0
                        }
                    };
                    updatePosition();
                    // These effects are placed from drawX/drawY, the sprite corner, rather than
                    // from posX/posY. Four sparks fire on frames 15 and 20, then effects 5 and 4
                    // on frames 26 and 32.
                    addEffectAtFrame(15, drawX - 2 + 10, drawY, 3, 1, posY + 30 + 1);
                    addEffectAtFrame(15, drawX + 4 + 6 + 10, drawY, 3, 1, posY + 30 + 1);
                    addEffectAtFrame(20, drawX - 2 + 6, drawY, 3, 1, posY + 30 + 1);
                    addEffectAtFrame(20, drawX + 4 + 6 + 6, drawY, 3, 1, posY + 30 + 1);
                    addEffectAtFrame(26, posX + 5, posY - 30, 5, 1, posY + 30 + 1);
                    addEffectAtFrame(32, posX - 25, posY, 4, 1, posY + 30 + 1);
                    if(++frameIndex >= frames.length)
                    {
                        frameIndex = frames.length - 1;
                        game.nextPhase();
                        setTarget(posX, posY);
                    }
                    break;

                case STATE_THROW:
                    frames = new byte[] {
                        2, 2, 2, 2, 1, 1, 1, 0, 0, 0, 14, 14,
                        15, 15, 16, 16, 17, 17, 18, 18, 19, 19, 16, 16,
                        17, 17, 18, 18, 19, 19, 16, 16, 17, 17, 18, 18,
                        19, 19, 15, 15, 15, 15, 15, 15, 14, 14
                    };
                    dist = (short)Math.abs(targetX - homeX);
                    dy = (short)(targetY - homeY);
                    moveOffsets = new short[][] {
                        {
                            (short)-(dist - 8), -15, -3,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0
                        }, {
                            (short)(dy != 0 ? (Math.abs(dy) - 8) * (dy > 0 ? 1 : -1) : 0), (short)(dy != 0 ? 5 * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 3 * (dy <= 0 ? -1 : 1) : 0),
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0
                        }
                    };
                    updatePosition();
                    // Effect 7 alternates every three frames between two heights. The upper ones
                    // use a fixed depth of 31 instead of one based on posY.
                    addEffectAtFrame(16, drawX - 80, drawY - 10, 7, 1, posY + 30 + 1);
                    addEffectAtFrame(19, drawX - 80, drawY - 30, 7, 1, 31);
                    addEffectAtFrame(22, drawX - 80, drawY - 10, 7, 1, posY + 30 + 1);
                    addEffectAtFrame(25, drawX - 80, drawY - 30, 7, 1, 31);
                    addEffectAtFrame(28, drawX - 80, drawY - 10, 7, 1, posY + 30 + 1);
                    addEffectAtFrame(31, drawX - 80, drawY - 30, 7, 1, 31);
                    addEffectAtFrame(34, drawX - 80, drawY - 10, 7, 1, posY + 30 + 1);
                    addEffectAtFrame(37, drawX - 80, drawY - 30, 7, 1, 31);
                    addEffectAtFrame(39, drawX - 80, drawY - 10, 7, 1, posY + 30 + 1);
                    if(++frameIndex >= frames.length)
                    {
                        frameIndex = frames.length - 1;
                        game.nextPhase();
                        setTarget(posX, posY);
                    }
                    break;

                case STATE_CAST:
                	frames = new byte[] {
                        6, 6, 6, 6, 6, 6, 6, 6
                    };
                    moveOffsets = null;
                    updatePosition();
                    if(frameIndex == 0)
                        EffectQueue.add(posX, posY - 25, 1, 0, posY + 30);
                    if(++frameIndex >= frames.length)
                    {
                    	frameIndex = frames.length - 2;
                        game.nextPhase();
                    }
                    break;
                }
                break;

            case 3:
                switch(state)
                {
                case STATE_IDLE:
                    frames = new byte[] {
                        0, 0, 0, 0, 0, 1, 1, 1, 1, 1
                    };
                    moveOffsets = null;
                    updatePosition();
                    if(++frameIndex >= frames.length)
                        frameIndex = 0;
                    break;

                case STATE_WALK:
                // Walk and knockdown share one frame list. At the end, walk jumps back to frame 1,
                // so the frame-0 effect fires only when the state is entered; knockdown instead
                // holds and calls advanceState.
                case STATE_CAST:
                    frames = new byte[] {
                        19, 19, 19, 19, 19, 19, 19, 19
                    };
                    moveOffsets = null;
                    updatePosition();
                    if(frameIndex == 0)
                        EffectQueue.add(posX, posY - 25, 1, 0, posY + 30);
                    if(++frameIndex >= frames.length)
                    {
                        if(state == STATE_CAST)
                        {
                            frameIndex = frames.length - 1;
                            game.nextPhase();
                        } else
                        {
                            frameIndex = 1;
                        }
                    }
                    break;

                case STATE_HURT:
                    frames = new byte[] {
                        16, 16, 16, 16, 16, 16, 16
                    };
                    moveOffsets = new short[][] {
                        {
                            0, 5, -2, 4, 0, -5, -2
                        }, {
                            0, 0, 0, 0, 0, 0, 0
                        }
                    };
                    updatePosition();
                    if(++frameIndex >= frames.length)
                    {
                        if(hp <= 0)
                            setState(STATE_DEAD);
                        else
                            setState(STATE_IDLE);
                        posX = homeX;
                        posY = homeY;
                    }
                    break;

                case STATE_CROUCH:
                    frames = new byte[] {
                        4, 4, 5, 5
                    };
                    moveOffsets = new short[][] {
                        {
                            2, 0, -2, 0
                        }, {
                            0, 0, 0, 0
                        }
                    };
                    updatePosition();
                    if(++frameIndex >= frames.length)
                        frameIndex = 0;
                    break;

                case STATE_DEAD:
                    frames = new byte[] {
                        6
                    };
                    moveOffsets = null;
                    updatePosition();
                    break;

                case STATE_HIT:
                    if(frameIndex == 0)
                    {
                    }
                    frames = new byte[] {
                        0, 0, 0, 17, 18, 18, 19, 19
                    };
                    short dist = (short)Math.abs(targetX - homeX);
                    short dy = (short)(targetY - homeY);
                    moveOffsets = new short[][] {
                        {
                            (short)-(dist - 8), -5, -3, 0, 1, 0, 0, 0
                        }, {
                            (short)(dy != 0 ? (Math.abs(dy) - 8) * (dy > 0 ? 1 : -1) : 0), (short)(dy != 0 ? 5 * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 3 * (dy <= 0 ? -1 : 1) : 0), 0, 0, 0, 0, 0
                        }
                    };
                    updatePosition();
                    if(++frameIndex >= frames.length)
                    {
                        frameIndex = frames.length - 1;
                        game.nextPhase();
                        setTarget(posX, posY);
                    }
                    break;

                case STATE_FALL:
                    frames = new byte[] {
                        0, 0, 3, 3, 3
                    };
                    dist = (short)Math.abs(homeX - targetX);
                    dy = (short)(homeY - targetY);
                    moveOffsets = new short[][] {
                        {
                            3, 5, (short)(dist - 16), 5, 3
                        }, {
                            (short)(dy != 0 ? 3 * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 5 * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? (Math.abs(dy) - 16) * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 5 * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 3 * (dy <= 0 ? -1 : 1) : 0)
                        }
                    };
                    updatePosition();
                    if(++frameIndex >= frames.length)
                    {
                        posX = homeX;
                        posY = homeY;
                        setState(STATE_IDLE);
                        game.nextPhase();
                    }
                    break;

                case STATE_DODGE:
                    // Kind 3 keeps sprite 3 for the whole stun while the body steps out and back.
                    frames = new byte[] {
                        3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3
                    };
                    moveOffsets = new short[][] {
                        {
                            0, 0, 0, 0, 23, 2, 1, 0, 0, 0, -23, -2, 
                            -1, 0
                        }, {
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                        }
                    };
                    updatePosition();
                    if(++frameIndex >= frames.length)
                    {
                        setState(STATE_IDLE);
                        posX = homeX;
                        posY = homeY;
                    }
                    break;

                case STATE_ATTACK_LOW:
                    frames = new byte[] {
                        1, 1, 1, 1, 7, 7, 8, 8, 9, 9, 10, 10, 
                        11, 11, 12, 12, 13, 13, 14, 14, 15, 15, 7, 7, 
                        7, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 
                        10, 10, 10, 10
                    };
                    dist = (short)Math.abs(targetX - homeX);
                    dy = (short)(targetY - homeY);
                    moveOffsets = new short[][] {
                        {
                            (short)-(dist - 8), -5, -3,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0,
                            -5, -10, -10, -13, -12, -12,
                            0, 0, 0, 0, 0, 0, 0
                        }, {
                            (short)(dy != 0 ? (Math.abs(dy) - 8) * (dy > 0 ? 1 : -1) : 0), (short)(dy != 0 ? 5 * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 3 * (dy <= 0 ? -1 : 1) : 0),
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0
                        }
                    };
                    updatePosition();
                    System.out.println((new StringBuffer()).append("小青动作").append(frameIndex).toString());
                    // The shake starts on frame 23, just after the sprite sequence returns to
                    // sprite 7.
                    if(frameIndex == 23)
                        GameMain.shakeTimer = 4;
                    addEffectAtFrame(26, posX - 25, posY + 2, 20, 1, posY + 30 + 1);
                    if(++frameIndex >= frames.length)
                    {
                        frameIndex = frames.length - 1;
                        game.nextPhase();
                        setTarget(posX, posY);
                    }
                    break;
                }
                break;

            default:
                switch(state)
                {
                case 0:
                	// Idle shows each sprite of this kind's hitboxes row for four calls, so six
                	// entries give a 24-frame loop 0,0,0,0,1,...,5,5,5,5.
                	int length = hitboxes[kind - 4].length;
                	frames = new byte[length * 4];
                	for(int i = 0; i < 4 * length; i++)
                		frames[i] = (byte)(i / 4);
                    moveOffsets = null;
                    updatePosition();
                    if(++frameIndex >= frames.length)
                        frameIndex = 0;
                    break;

                case 1:
                    // Eight frames of sprite 0, with effect 1 on entry, looping like a walk.
                    frames = new byte[8];
                    moveOffsets = null;
                    updatePosition();
                    if(frameIndex == 0)
                        EffectQueue.add(posX, posY - 25, 1, 0, posY + 30);
                    if(++frameIndex >= frames.length)
                        frameIndex = 0;
                    break;

                case 2:
                    // Unlike the hand-written jumps, there is no leading zero step and no hp check
                    // before returning to idle.
                    frames = new byte[6];
                    moveOffsets = new short[][] {
                        {
                            5, -2, 4, 0, -5, -2
                        }, {
                            0, 0, 0, 0, 0, 0
                        }
                    };
                    updatePosition();
                    if(++frameIndex >= frames.length)
                    {
                        setState(STATE_IDLE);
                        posX = homeX;
                        posY = homeY;
                    }
                    break;

                case 3:
                    frames = new byte[4];
                    moveOffsets = new short[][] {
                        {
                            2, 0, -2, 0
                        }, {
                            0, 0, 0, 0
                        }
                    };
                    updatePosition();
                    if(++frameIndex >= frames.length)
                        frameIndex = 0;
                    break;

                case 4:
                    // Frames 0 to 4 step 10, 3, 2, 1, 0; frames 5 to 16 each step by
                    // targetX/targetY, so a targetX of 3 moves 36 pixels over those twelve frames.
                    // Each row has one column more than frames, and the last column is never read.
                    // At the end the last frame is held and advanceState is not called.
                    frames = new byte[17];
                    moveOffsets = new short[][] {
                        {
                            10, 3, 2, 1, 0, targetX, targetX, targetX, targetX, targetX, targetX, targetX, targetX, targetX, targetX, targetX, targetX, 0
                        }, {
                            0, 0, 0, 0, 0, targetY, targetY, targetY, targetY, targetY, targetY, targetY, targetY, targetY, targetY, targetY, targetY, 0
                        }
                    };
                    // 闪烁
                    if(frameIndex >= 5 && frameIndex % 2 == 1)
                        mirrored = true;
                    // Only for characterId 15 while GameCanvas.questIndex is 2: SpriteData.questCounts[2]
                    // is incremented once each time the animation passes frame 5.
                    if(frameIndex == 5 && characterId == 15 && GameCanvas.questIndex == 2)
                    	SpriteData.questCounts[GameCanvas.questIndex]++;
                    updatePosition();
                    if(++frameIndex >= frames.length)
                        frameIndex = frames.length - 1;
                    break;

                case 5:
                    // Steps back 25 in total (-15, -4, -3, -2, -1), then holds and calls
                    // advanceState on every call after the end.
                    frames = new byte[10];
                    moveOffsets = new short[][] {
                        {
                            -15, -4, -3, -2, -1, 0, 0, 0, 0, 0
                        }, {
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                        }
                    };
                    updatePosition();
                    if(++frameIndex >= frames.length)
                    {
                        frameIndex = frames.length - 1;
                        game.nextPhase();
                    }
                    break;

                case 6:
                    // Steps forward 25 (20, 3, 2, 0), undoing state 5's move, then snaps home,
                    // idles and advances the battle.
                    frames = new byte[4];
                    moveOffsets = new short[][] {
                        {
                            20, 3, 2, 0
                        }, {
                            0, 0, 0, 0
                        }
                    };
                    updatePosition();
                    if(++frameIndex >= frames.length)
                    {
                        setState(STATE_IDLE);
                        posX = homeX;
                        posY = homeY;
                        game.nextPhase();
                    }
                    break;

                case 7:
                    // Like the hand-written stun, but with a reach of 18 instead of 23.
                    frames = new byte[14];
                    moveOffsets = new short[][] {
                        {
                            0, 0, 0, 0, 18, 2, 1, 0, 0, 0, -18, -2, 
                            -1, 0
                        }, {
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                        }
                    };
                    updatePosition();
                    if(++frameIndex >= frames.length)
                    {
                        setState(STATE_IDLE);
                        posX = homeX;
                        posY = homeY;
                    }
                    break;

                case 12:
                    // The same backward 25-pixel move as state 5, spread over 13 frames, with
                    // effect 1 on frame 5.
                    frames = new byte[13];
                    moveOffsets = new short[][] {
                        {
                            -15, -4, -3, -2, -1, 0, 0, 0, 0, 0, 0, 0, 0
                        }, {
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                        }
                    };
                    updatePosition();
                    if(frameIndex == 5)
                        EffectQueue.add(posX, posY - 25, 1, 0, posY + 30);
                    if(++frameIndex >= frames.length)
                    {
                        frameIndex = frames.length - 1;
                        game.nextPhase();
                    }
                    break;
                }
                break;
            }
    }

    public void setState(byte state)
    {
        // Always restarts at frame 0, even when the state is unchanged, so setting the current
        // state again replays it.
        frameIndex = 0;
        // Copies the old value into the shared static field before it is overwritten.
        Combatant.previousState = this.state;
        this.state = state;
    }

    // 在指定帧添加特效
    void addEffectAtFrame(int frame, int x, int y, int effectId, int flip, int depth)
    {
        // Matches only when frameIndex equals frame exactly. Callers run it after updatePosition
        // and before the increment, so frame means the frame just shown. The viewport origin is
        // added to x and y.
        if(frameIndex == frame)
            EffectQueue.add(MapScreen.viewX + x, MapScreen.viewY + y, effectId, flip, depth);
    }

    void setTarget(int x, int y)
    {
		// Coordinates are cast to short, so values outside -32768..32767 would wrap.
		this.targetX = (short) x;
		this.targetY = (short) y;
    }

    void loadEquipment()
    {
        // Gives characters 0 to 3 their built-in equipment rows; a row {1, 0, 24} is an active
        // entry that reads GameMain.equips[24]. Rows of zeros are inactive, and other ids keep
        // their current array.
        switch(characterId)
        {
        case 0: // '\0'
            equipSlots = (new byte[][]{
                {
                    1, 0, 0
                }, {
                    1, 0, 24
                }, {
                    1, 0, 37
                }
            });
            break;

        case 1: // '\001'
            equipSlots = (new byte[][]{
                {
                    1, 0, 8
                }, {
                    1, 0, 32
                }, {
                    0, 0, 0
                }
            });
            break;

        case 2: // '\002'
            equipSlots = (new byte[][]{
                {
                    1, 0, 12
                }, {
                    1, 0, 25
                }, {
                    0, 0, 0
                }
            });
            break;

        case 3: // '\003'
            equipSlots = (new byte[][]{
                {
                    1, 0, 20
                }, {
                    1, 0, 32
                }, {
                    0, 0, 0
                }
            });
            break;
        }
    }
}
