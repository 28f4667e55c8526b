/**
 * 技能信息类
 */
public final class SkillInfo {
    
    /** 游戏主实例引用 */
    GameMain game;
    
    /**
     * Kind codes 0 through 3 and sub-kind codes 0 and 1.
     */
    public static final byte KIND_0 = 0;
    public static final byte KIND_1 = 1;
    public static final byte KIND_2 = 2;
    public static final byte KIND_3 = 3;
    
    public static final byte SUB_KIND_0 = 0;
    public static final byte SUB_KIND_1 = 1;
    
    /**
     * Per-instance fields left at Java defaults (0, null, false) by the constructor, which sets
     * only game, until something assigns them.
     */
    byte type;
    String name;
    String description;
    byte effectKind;
    
    byte targetType;
    byte usage;
    byte effect;
    short hpRestore;
    short mpRestore;
    short moraleRestore;
    
    byte hpPercent;
    byte mpPercent;
    byte moralePercent;
    byte maxHpGain;
    byte maxMpGain;
    byte attackGain;
    byte defenseGain;
    byte critical;
    byte byteN;
    byte cureCode;
    short price;
    
    byte icon;
    boolean enabled;

    /**
     * 技能信息类的构造函数
     * @param g 游戏主实例引用
     */
    public SkillInfo(GameMain g) {
        // Only the game reference is set here.
        this.game = g;
    }
}
