/**
 * Holds packet fields together with the GameMain they belong to. Fields are only declared here and
 * start at their defaults.
 */
public class PacketDecoder {
	
	GameMain source;
	/**
	 * Static, so the count is shared by every decoder instance.
	 */
	static int frameCount = 0;
	short headerLength;
	String label;
	byte flagE;
	byte flagM;
	byte flagInt;
	byte flagD;
	byte flagV;
	byte flagF;
	byte flagS;
	short lengthField;
	byte flagB;
	byte[] payloadBytes;
	short[] payloadShorts;
	byte flagBigB;
	short offsetY;
	short byteCount;
	short offsetX;
	byte flagH;
	byte flagZ;
	
	/**
	 * State, flag, type and level constants reuse the same numbers, so a byte value only has
	 * meaning within its group.
	 */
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
	
	
	public PacketDecoder(GameMain source){
		this.source = source;
	}
}
