/**
 * Holds one skill record (read by GameMain.loadSkills) together with the GameMain it belongs to. Fields are only declared here and
 * start at their defaults.
 */
public class Skill {
	
	/**
	 * Back-reference set only by the constructor; this class never creates or replaces the
	 * GameMain it points to.
	 */
	GameMain game;
	/**
	 * Static, so one counter is shared by every Skill instance rather than kept per record; no
	 * code in this class changes it.
	 */
	static int frameCount = 0;
	short id;
	String name;
	String description;
	byte effectType;
	byte useMode;
	byte targetType;
	byte effectKind;
	byte effectId;
	byte statusIndex;
	byte statusChance;
	short statusStrength;
	byte statusTurns;
	/**
	 * hitSteps and powers stay null until assigned from outside, so code that reads them must
	 * allow for null.
	 */
	byte[] hitSteps;
	short[] powers;
	byte cureCode;
	short hpCost;
	short mpCost;
	short rageCost;
	byte triggerStep;
	byte icon;
	
	public static final byte STATE_IDLE = 0;
	public static final byte STATE_START = 1;
	public static final byte STATE_READY = 2;
	public static final byte STATE_RUNNING = 3;
	public static final byte STATE_PAUSED = 4;
	public static final byte STATE_DONE = 5;
	public static final byte STATE_ERROR = 6;
	
	public static final byte FLAG_NONE = 0;
	public static final byte FLAG_FIRST = 1;
	public static final byte FLAG_SECOND = 2;
	public static final byte FLAG_THIRD = 3;
	public static final byte FLAG_FOURTH = 4;
	public static final byte FLAG_FIFTH = 5;
	public static final byte FLAG_SIXTH = 6;
	public static final byte FLAG_SEVENTH = 7;
	
	public static final byte TYPE_ZERO = 0;
	public static final byte TYPE_ONE = 1;
	public static final byte TYPE_TWO = 2;
	public static final byte TYPE_THREE = 3;
	public static final byte TYPE_FOUR = 4;

	public static final byte LEVEL_ZERO = 0;
	public static final byte LEVEL_ONE = 1;
	public static final byte LEVEL_TWO = 2;
	public static final byte LEVEL_THREE = 3;
	
	
	/**
	 * Stores the given GameMain as-is; a null argument leaves game null, because nothing here
	 * checks it.
	 */
	public Skill(GameMain source){
		this.game = source;
	}
}
