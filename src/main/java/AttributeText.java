/**
 * 属性文本工具类
 * 生成属性加成的描述文本
 */
public final class AttributeText {
    
    /** 游戏全局对象引用 */
    GameMain game;
    
    /**
     * Per-instance record fields; the constructor sets only game, so these keep Java defaults (0,
     * null, false) until something assigns them.
     */
    short id;
    String name;
    byte type;
    byte slot;
    short attack;
    short defense;
    short magic;
    short resist;
    byte effectType;
    byte effectValue;
    byte extraEffectType;
    byte extraEffectValue;
    short price;
    byte level;
    String textA;
    String textB;
    byte count;
    boolean tradable;

    /**
     * Codes 0 through 6, separate from the BONUS_ codes that describeAttribute switches on.
     */
    public static final byte TYPE_0 = 0;
    public static final byte TYPE_1 = 1;
    public static final byte TYPE_2 = 2;
    public static final byte TYPE_3 = 3;
    public static final byte TYPE_4 = 4;
    public static final byte TYPE_5 = 5;
    public static final byte TYPE_6 = 6;
    
    /** 精上限加成 */
    public static final byte BONUS_MAX_JING = 1;
    /** 神上限加成 */
    public static final byte BONUS_MAX_SHEN = 2;
    /** 爆击加成 */
    public static final byte BONUS_CRITICAL = 3;
    /** 躲避加成 */
    public static final byte BONUS_DODGE = 4;
    /** 普通伤害吸收 */
    public static final byte BONUS_ABSORB_NORMAL = 5;
    /** 仙术伤害吸收 */
    public static final byte BONUS_ABSORB_MAGIC = 6;
    /** 普通伤害加成 */
    public static final byte BONUS_NORMAL_DAMAGE = 7;
    /** 仙术伤害加成 */
    public static final byte BONUS_MAGIC_DAMAGE = 8;
    /** 加快怒积攒速度 */
    public static final byte BONUS_FAST_RAGE = 9;
    /** 几率连击 */
    public static final byte BONUS_COMBO = 10;
    /** 毒免疫 */
    public static final byte BONUS_POISON_IMMUNE = 11;
    /** 昏迷免疫 */
    public static final byte BONUS_STUN_IMMUNE = 12;
    /** 睡眠免疫 */
    public static final byte BONUS_SLEEP_IMMUNE = 13;
    /** 逃跑必定成功 */
    public static final byte BONUS_SURE_ESCAPE = 14;
    
    /**
     * 构造函数
     * @param g 游戏主对象引用
     */
    public AttributeText(GameMain g) {
        // describeAttribute is static, so this reference is only needed by instance members.
        this.game = g;
    }
    
    /**
     * 根据属性类型和值生成属性描述文本
     * @param type 属性类型
     * @param value 属性值
     * @return 格式化的属性描述文本
     */
    public static String describeAttribute(int type, int value) {
        // Maps a BONUS_ code to display text; codes 1–8 append value as-is, for example
        // describeAttribute(3, 15) gives "爆击+15%", while codes 9–14 return fixed text and ignore
        // value, and any other code returns an empty string.
        switch (type) {
            case BONUS_MAX_JING:
                return "精上限+" + value;
            case BONUS_MAX_SHEN:
                return "神上限+" + value;
            case BONUS_CRITICAL:
                return "爆击+" + value + "%";
            case BONUS_DODGE:
                return "躲避+" + value + "%";
            case BONUS_ABSORB_NORMAL:
                // No plus sign in the two absorb texts, so value 5 gives "普通伤害吸收5%".
                return "普通伤害吸收" + value + "%";
            case BONUS_ABSORB_MAGIC:
                return "仙术伤害吸收" + value + "%";
            case BONUS_NORMAL_DAMAGE:
                return "普通伤害+" + value + "%";
            case BONUS_MAGIC_DAMAGE:
                return "仙术伤害+" + value + "%";
            case BONUS_FAST_RAGE:
                // From here on the value argument is not used.
                return "加快怒积攒速度";
            case BONUS_COMBO:
                return "30%几率连击";
            case BONUS_POISON_IMMUNE:
                return "毒免疫";
            case BONUS_STUN_IMMUNE:
                return "昏迷免疫";
            case BONUS_SLEEP_IMMUNE:
                return "睡眠免疫";
            case BONUS_SURE_ESCAPE:
                return "逃跑100%成功";
            default:
                return "";
        }
    }
}
