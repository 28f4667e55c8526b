/**
 * 精灵/战斗者/特效数据表 (静态数据).
 * 一部分由 GameMain.loadSprites / loadFighters 填充; 其余常量表是占位内容, 只给最简单的可用形式.
 */
public class SpriteData {
	// 地图精灵类型 (图片 s<id>), 读取 /data/s<id>_c/_f/_m.bin
	static byte[] spriteIds = { 0, 1, 2, 3 };
	static byte[][][] spriteClips;
	static byte[][][] spriteFrames;
	static byte[][][][] spriteMotions;

	// 战斗者种类; Combatant 按 kind 下标读取, 所以必须是 0..n
	static byte[] fighterIds = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25 };
	static byte[][][] fighterClips;
	static byte[][][] fighterFrames;
	static byte[][][] adjusts;

	// 特效编号; 不在表中的特效直接丢弃
	static byte[] effectIds = { 1, 17 };
	static byte[][][] effectClips;
	static byte[][][] effectFrames;
	static byte[][][][] effectMotions;
	static byte[][] commonClips;
	static byte[][] commonFrames;
	static byte[][][] commonMotions;

	// fighter.dat (loadFighters)
	static String[] fighterNames;
	static byte[][] fighterSkills;
	static short[][] fighterStats;
	static byte[] fighterCodes;

	// 每级成长: maxHp, maxMp, attack, defense, magic, resist; 行 = characterId (队员 0..3)
	static int[][] levelStats = {
		{ 20, 5, 2, 2, 2, 2 },
		{ 20, 5, 2, 2, 2, 2 },
		{ 20, 5, 2, 2, 2, 2 },
		{ 20, 5, 2, 2, 2, 2 } };

	// 任务计数, 下标 = 任务编号 (存档原样写入, 长度固定)
	static byte[] questCounts = new byte[ 30 ];
	// 任务日志文字, 下标 = 任务编号
	static String[] questTexts = { "暂无任务", "任务1", "任务2", "任务3" };

	// 特效 32, 34-40 (图片 10, 11) 的切块/帧/动作表: 原内容丢失, 各一行
	static short[][] image10Modules = { { 0, 0, 16, 16 } };
	static short[][] image11Modules = { { 0, 0, 16, 16 } };
	static short[][] frames32 = { { 0, 0, 0, 0, 0 } };
	static short[][] frames35 = { { 0, 0, 0, 0, 0 } };
	static short[][] frames36 = { { 0, 0, 0, 0, 0 } };
	static short[][] frames39 = { { 0, 0, 0, 0, 0 } };
	static short[][] frames40 = { { 0, 0, 0, 0, 0 } };
	static short[][] sequence32 = { { 0, 0, 1, 0, 0, 0 } };
	static short[][] sequence34 = { { 0, 0, 1, 0, 0, 0 } };
	static short[][] sequence35 = { { 0, 0, 1, 0, 0, 0 } };
	static short[][] sequence36 = { { 0, 0, 1, 0, 0, 0 } };
	static short[][] sequence37 = { { 0, 0, 1, 0, 0, 0 } };
	static short[][] sequence38 = { { 0, 0, 1, 0, 0, 0 } };
	static short[][] sequence39 = { { 0, 0, 1, 0, 0, 0 } };
	static short[][] sequence40 = { { 0, 0, 1, 0, 0, 0 } };
}
