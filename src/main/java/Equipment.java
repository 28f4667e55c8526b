// 装备相关
public final class Equipment {
    GameMain game;
    short id;
    String name;
    byte type;
    byte slot;
    short attack;
    short defense;
    short magic;
    short resist;
    /**
     * Effect codes and values are bytes, so each holds -128 to 127.
     */
    byte effectType;
    byte effectValue;
    byte extraEffectType;
    byte extraEffectValue;
    /**
     * A short, so price tops out at 32767.
     */
    short price;
    byte level;
    String textA;
    String textB;
    byte count;
    boolean tradable;
    /**
     * Codes 0 to 6; EFFECT_LEVEL_A and EFFECT_LEVEL_B share values 1 and 2 with BONUS_MAX_JING and
     * BONUS_MAX_SHEN.
     */
    public static final byte EFFECT_NONE = 0,
            EFFECT_LEVEL_A = 1,
            EFFECT_LEVEL_B = 2,
            EFFECT_CRIT = 3,
            EFFECT_TYPE_4 = 4,
            EFFECT_TYPE_5 = 5,
            EFFECT_TYPE_6 = 6;
    /**
     * Bonus codes 1 to 14 line up with the cases of describeEffect, so each constant yields the
     * text its name suggests, e.g. BONUS_STUN_IMMUNE 12 gives the stun immunity text.
     */
    public static final byte BONUS_MAX_JING = 1;
    public static final byte BONUS_MAX_SHEN = 2;
    public static final byte BONUS_CRITICAL = 3;
    public static final byte BONUS_DODGE = 4;
    public static final byte BONUS_ABSORB_NORMAL = 5;
    public static final byte BONUS_ABSORB_MAGIC = 6;
    public static final byte BONUS_NORMAL_DAMAGE = 7;
    public static final byte BONUS_MAGIC_DAMAGE = 8;
    public static final byte BONUS_FAST_RAGE = 9;
    public static final byte BONUS_COMBO = 10;
    public static final byte BONUS_POISON_IMMUNE = 11;
    public static final byte BONUS_STUN_IMMUNE = 12;
    public static final byte BONUS_SLEEP_IMMUNE = 13;
    public static final byte BONUS_SURE_ESCAPE = 14;

    /**
     * Only game is set; every stat field keeps its Java default (0, null or false) until other
     * code fills it.
     */
    public Equipment(GameMain game) {
        this.game = game;
    }

    /**
     * The switch uses raw numbers. Each code's text is what its case shows, whatever the BONUS_
     * constant of the same value is named. Codes 3 to 8 add a percent sign, 9 to 14 ignore value,
     * and unknown codes give "".
     */
    public static String describeEffect(int effect, int value) {
        // Matching is on effect alone; value is only concatenated, with no range check.
        switch (effect) {
            case 1:
                // E.g. (1, 50) gives 精上限+50.
                return new StringBuffer().append("精上限+").append(value).toString();
            case 2:
                return new StringBuffer().append("神上限+").append(value).toString();
            case 3:
                // E.g. (3, 15) gives 爆击+15%.
                return new StringBuffer().append("爆击+").append(value).append("%").toString();
            case 4:
                return new StringBuffer().append("躲避+").append(value).append("%").toString();
            case 5:
                return new StringBuffer().append("普通伤害吸收").append(value).append("%").toString();
            case 6:
                return new StringBuffer().append("仙术伤害吸收").append(value).append("%").toString();
            case 7:
                return new StringBuffer().append("普通伤害+").append(value).append("%").toString();
            case 8:
                return new StringBuffer().append("仙术伤害+").append(value).append("%").toString();
            case 9:
                return "加快怒积攒速度";
            case 10:
                // This text carries its own fixed 30% figure.
                return "30%几率连击";
            case 11:
                return "毒免疫";
            case 12:
                return "昏迷免疫";
            case 13:
                return "睡眠免疫";
            case 14:
                return "逃跑100%成功";
            default:
                return "";
        }
    }
}
