/*
 * Queues 2D drawing commands for a 240x320 MIDP screen, draws them later, and loads the images and
 * packed data files those commands use. Each queue method usually first culls against the map view
 * (MapScreen.viewX/viewY), then writes its parameters into one slot of a set of parallel static
 * arrays at queueIndex and calls enqueue. enqueue appends the slot number to drawOrder and
 * advances queueIndex around a ring of 400 slots. drawQueued later renders one slot according to
 * its kind, turning world coordinates into screen coordinates with the same view offset. Image ids
 * below 400 go through imageNames into a lazily filled imageCache, and ids from 400 up go into
 * sheets loaded from /imgMapPackage.dat; scene and map bytes come from packed files with the same
 * header layout.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteRenderer
{
	public static final int	MAX_QUEUE			= 400;
	
	/**
	 * Resource names under /images/, each loaded as the name plus ".png". An entry's position is
	 * its image id, and the array's length sets the size of imageCache.
	 */
	public static final String[] imageNames = { "b_head0", "b_head1", "b_head2", "b_head3", "bbg1", "bbg2", "bbg3", "bbg4", "bbg5", "bomb", "bossApp", "bossDis", "bt_actbar", "bt_arrow1", "bt_arrow2", "bt_headbox", "bt_mainbox", "bt_num1", "bt_num2", "cg1", "cg2", "cg3", "cg4", "choose", "cp", "dragon", "eft1", "eft10", "eft11", "eft12", "eft13", "eft14", "eft15", "eft16", "eft17", "eft18", "eft19", "eft2", "eft20", "eft21", "eft22", "eft23", "eft24", "eft25", "eft26", "eft27", "eft28", "eft29", "eft3", "eft30", "eft31", "eft4", "eft41", "eft42", "eft43", "eft44", "eft45", "eft46", "eft47", "eft48", "eft5", "eft52", "eft53", "eft54", "eft55", "eft56", "eft57", "eft58", "eft59", "eft6", "eft60", "eft61", "eft62", "eft7", "eft8", "eft9", "equ", "equicon", "equzi", "f0", "f1", "f10", "f11", "f12", "f13", "f14", "f15", "f16", "f17", "f18", "f19", "f2", "f20", "f21", "f22", "f23", "f24", "f25", "f3", "f7", "face1", "face10", "face2", "face3", "face4", "face5", "face6", "face7", "face8", "face9", "fd", "head1", "head2", "head3", "head4", "head5", "head6", "hp_bar2", "i_caowu", "i_deng", "i_dongkou", "i_gu", "i_hengfu", "i_huoba", "i_huodui", "i_jinshen", "i_jwm", "i_kz", "i_ly", "i_mc", "i_pf", "i_pxl", "i_qiao", "i_shu1", "i_shu2", "i_shu3", "i_shu4", "i_shuijing", "i_sj", "i_wc", "i_wy1", "i_wy2", "i_wy3", "i_xj", "i_y", "i_yh", "i_yj", "i_yq", "i_yw", "i_z", "i_zg", "i_zht1", "i_zht2", "i_zht3", "i_zht4", "i_zz", "iscon", "ite", "itemicon", "jiantou", "k2", "loading", "main_bg", "mainzi", "maparrow1", "maparrow2", "menuarrow", "menuword", "mg1_bao", "mg1_bg1", "mg1_bg2", "mg1_catch", "mg1_guang", "mg1_kuang", "mg1_rockb", "mg1_rocks", "mg1_sheng", "mg1_yugu", "mg1_zi", "mg2_bg", "mg2_fen", "mg2_hand", "mg2_map", "mg2_mouse", "mg2_rab", "mg2_ren", "midzi", "money", "money_bg", "moneyicon", "more_jzgmd", "more_ks", "more_tq", "more_word", "mzi", "noescape", "num2", "openimg", "s0", "s1", "s10", "s11", "s12", "s13", "s14", "s15", "s16", "s17", "s18", "s19", "s2", "s20", "s21", "s22", "s23", "s24", "s25", "s26", "s27", "s28", "s29", "s3", "s30", "s31", "s32", "s33", "s34", "s35", "s36", "s37", "s38", "s39", "s4", "s40", "s41", "s42", "s43", "s44", "s45", "s46", "s47", "s48", "s49", "s5", "s50", "s51", "s52", "s53", "s54", "s55", "s56", "s57", "s58", "s59", "s6", "s60", "s62", "s63", "s64", "s65", "s66", "s67", "s68", "s69", "s7", "s72", "s8", "s9", "s99", "sp", "sta", "sys", "sys_k1", "ui_arrow1", "ui_arrow2", "ui_back", "ui_bar1", "ui_expbar", "ui_head0", "ui_head1", "ui_head2", "ui_head3", "ui_line", "ui_main1", "ui_main2", "ui_main3", "ui_main_bar1", "ui_name", "ui_sel", "ui_use", "ui_vauleicon", "ui_word", "ui_word1", "ui_word3", "ui_wordm1", "ui_wordm2", "ui_wordm3", "ui_wordm4", "loading1", "loading2", "more_0", "more_1", "more_2", "more_3", "more_arrow", "more_line" };
	/**
	 * Image ids: each constant equals the position of the matching name in imageNames (BOMB = 9
	 * selects "bomb"), so the two lists must be edited together.
	 */
	public static final short	B_HEAD0	= 0;
	public static final short	B_HEAD1	= 1;
	public static final short	B_HEAD2	= 2;
	public static final short	B_HEAD3	= 3;
	public static final short	BBG1	= 4;
	public static final short	BBG2	= 5;
	public static final short	BBG3	= 6;
	public static final short	BBG4	= 7;
	public static final short	BBG5	= 8;
	public static final short	BOMB	= 9;
	public static final short	BOSSAPP	= 10;
	public static final short	BOSSDIS	= 11;
	public static final short	BT_ACTBAR	= 12;
	public static final short	BT_ARROW1	= 13;
	public static final short	BT_ARROW2	= 14;
	public static final short	BT_HEADBOX	= 15;
	public static final short	BT_MAINBOX	= 16;
	public static final short	BT_NUM1	= 17;
	public static final short	BT_NUM2	= 18;
	public static final short	CG1	= 19;
	public static final short	CG2	= 20;
	public static final short	CG3	= 21;
	public static final short	CG4	= 22;
	public static final short	CHOOSE	= 23;
	public static final short	CP	= 24;
	public static final short	DRAGON	= 25;
	public static final short	EFT1	= 26;
	public static final short	EFT10	= 27;
	public static final short	EFT11	= 28;
	public static final short	EFT12	= 29;
	public static final short	EFT13	= 30;
	public static final short	EFT14	= 31;
	public static final short	EFT15	= 32;
	public static final short	EFT16	= 33;
	public static final short	EFT17	= 34;
	public static final short	EFT18	= 35;
	public static final short	EFT19	= 36;
	public static final short	EFT2	= 37;
	public static final short	EFT20	= 38;
	public static final short	EFT21	= 39;
	public static final short	EFT22	= 40;
	public static final short	EFT23	= 41;
	public static final short	EFT24	= 42;
	public static final short	EFT25	= 43;
	public static final short	EFT26	= 44;
	public static final short	EFT27	= 45;
	public static final short	EFT28	= 46;
	public static final short	EFT29	= 47;
	public static final short	EFT3	= 48;
	public static final short	EFT30	= 49;
	public static final short	EFT31	= 50;
	public static final short	EFT4	= 51;
	public static final short	EFT41	= 52;
	public static final short	EFT42	= 53;
	public static final short	EFT43	= 54;
	public static final short	EFT44	= 55;
	public static final short	EFT45	= 56;
	public static final short	EFT46	= 57;
	public static final short	EFT47	= 58;
	public static final short	EFT48	= 59;
	public static final short	EFT5	= 60;
	public static final short	EFT52	= 61;
	public static final short	EFT53	= 62;
	public static final short	EFT54	= 63;
	public static final short	EFT55	= 64;
	public static final short	EFT56	= 65;
	public static final short	EFT57	= 66;
	public static final short	EFT58	= 67;
	public static final short	EFT59	= 68;
	public static final short	EFT6	= 69;
	public static final short	EFT60	= 70;
	public static final short	EFT61	= 71;
	public static final short	EFT62	= 72;
	public static final short	EFT7	= 73;
	public static final short	EFT8	= 74;
	public static final short	EFT9	= 75;
	public static final short	EQU	= 76;
	public static final short	EQUICON	= 77;
	public static final short	EQUZI	= 78;
	public static final short	F0	= 79;
	public static final short	F1	= 80;
	public static final short	F10	= 81;
	public static final short	F11	= 82;
	public static final short	F12	= 83;
	public static final short	F13	= 84;
	public static final short	F14	= 85;
	public static final short	F15	= 86;
	public static final short	F16	= 87;
	public static final short	F17	= 88;
	public static final short	F18	= 89;
	public static final short	F19	= 90;
	public static final short	F2	= 91;
	public static final short	F20	= 92;
	public static final short	F21	= 93;
	public static final short	F22	= 94;
	public static final short	F23	= 95;
	public static final short	F24	= 96;
	public static final short	F25	= 97;
	public static final short	F3	= 98;
	public static final short	F7	= 99;
	public static final short	FACE1	= 100;
	public static final short	FACE10	= 101;
	public static final short	FACE2	= 102;
	public static final short	FACE3	= 103;
	public static final short	FACE4	= 104;
	public static final short	FACE5	= 105;
	public static final short	FACE6	= 106;
	public static final short	FACE7	= 107;
	public static final short	FACE8	= 108;
	public static final short	FACE9	= 109;
	public static final short	FD	= 110;
	public static final short	HEAD1	= 111;
	public static final short	HEAD2	= 112;
	public static final short	HEAD3	= 113;
	public static final short	HEAD4	= 114;
	public static final short	HEAD5	= 115;
	public static final short	HEAD6	= 116;
	public static final short	HP_BAR2	= 117;
	public static final short	I_CAOWU	= 118;
	public static final short	I_DENG	= 119;
	public static final short	I_DONGKOU	= 120;
	public static final short	I_GU	= 121;
	public static final short	I_HENGFU	= 122;
	public static final short	I_HUOBA	= 123;
	public static final short	I_HUODUI	= 124;
	public static final short	I_JINSHEN	= 125;
	public static final short	I_JWM	= 126;
	public static final short	I_KZ	= 127;
	public static final short	I_LY	= 128;
	public static final short	I_MC	= 129;
	public static final short	I_PF	= 130;
	public static final short	I_PXL	= 131;
	public static final short	I_QIAO	= 132;
	public static final short	I_SHU1	= 133;
	public static final short	I_SHU2	= 134;
	public static final short	I_SHU3	= 135;
	public static final short	I_SHU4	= 136;
	public static final short	I_SHUIJING	= 137;
	public static final short	I_SJ	= 138;
	public static final short	I_WC	= 139;
	public static final short	I_WY1	= 140;
	public static final short	I_WY2	= 141;
	public static final short	I_WY3	= 142;
	public static final short	I_XJ	= 143;
	public static final short	I_Y	= 144;
	public static final short	I_YH	= 145;
	public static final short	I_YJ	= 146;
	public static final short	I_YQ	= 147;
	public static final short	I_YW	= 148;
	public static final short	I_Z	= 149;
	public static final short	I_ZG	= 150;
	public static final short	I_ZHT1	= 151;
	public static final short	I_ZHT2	= 152;
	public static final short	I_ZHT3	= 153;
	public static final short	I_ZHT4	= 154;
	public static final short	I_ZZ	= 155;
	public static final short	ISCON	= 156;
	public static final short	ITE	= 157;
	public static final short	ITEMICON	= 158;
	public static final short	JIANTOU	= 159;
	public static final short	K2	= 160;
	public static final short	LOADING	= 161;
	public static final short	MAIN_BG	= 162;
	public static final short	MAINZI	= 163;
	public static final short	MAPARROW1	= 164;
	public static final short	MAPARROW2	= 165;
	public static final short	MENUARROW	= 166;
	public static final short	MENUWORD	= 167;
	public static final short	MG1_BAO	= 168;
	public static final short	MG1_BG1	= 169;
	public static final short	MG1_BG2	= 170;
	public static final short	MG1_CATCH	= 171;
	public static final short	MG1_GUANG	= 172;
	public static final short	MG1_KUANG	= 173;
	public static final short	MG1_ROCKB	= 174;
	public static final short	MG1_ROCKS	= 175;
	public static final short	MG1_SHENG	= 176;
	public static final short	MG1_YUGU	= 177;
	public static final short	MG1_ZI	= 178;
	public static final short	MG2_BG	= 179;
	public static final short	MG2_FEN	= 180;
	public static final short	MG2_HAND	= 181;
	public static final short	MG2_MAP	= 182;
	public static final short	MG2_MOUSE	= 183;
	public static final short	MG2_RAB	= 184;
	public static final short	MG2_REN	= 185;
	public static final short	MIDZI	= 186;
	public static final short	MONEY	= 187;
	public static final short	MONEY_BG	= 188;
	public static final short	MONEYICON	= 189;
	public static final short	MORE_JZGMD	= 190;
	public static final short	MORE_KS	= 191;
	public static final short	MORE_TQ	= 192;
	public static final short	MORE_WORD	= 193;
	public static final short	MZI	= 194;
	public static final short	NOESCAPE	= 195;
	public static final short	NUM2	= 196;
	public static final short	OPENIMG	= 197;
	public static final short	S0	= 198;
	public static final short	S1	= 199;
	public static final short	S10	= 200;
	public static final short	S11	= 201;
	public static final short	S12	= 202;
	public static final short	S13	= 203;
	public static final short	S14	= 204;
	public static final short	S15	= 205;
	public static final short	S16	= 206;
	public static final short	S17	= 207;
	public static final short	S18	= 208;
	public static final short	S19	= 209;
	public static final short	S2	= 210;
	public static final short	S20	= 211;
	public static final short	S21	= 212;
	public static final short	S22	= 213;
	public static final short	S23	= 214;
	public static final short	S24	= 215;
	public static final short	S25	= 216;
	public static final short	S26	= 217;
	public static final short	S27	= 218;
	public static final short	S28	= 219;
	public static final short	S29	= 220;
	public static final short	S3	= 221;
	public static final short	S30	= 222;
	public static final short	S31	= 223;
	public static final short	S32	= 224;
	public static final short	S33	= 225;
	public static final short	S34	= 226;
	public static final short	S35	= 227;
	public static final short	S36	= 228;
	public static final short	S37	= 229;
	public static final short	S38	= 230;
	public static final short	S39	= 231;
	public static final short	S4	= 232;
	public static final short	S40	= 233;
	public static final short	S41	= 234;
	public static final short	S42	= 235;
	public static final short	S43	= 236;
	public static final short	S44	= 237;
	public static final short	S45	= 238;
	public static final short	S46	= 239;
	public static final short	S47	= 240;
	public static final short	S48	= 241;
	public static final short	S49	= 242;
	public static final short	S5	= 243;
	public static final short	S50	= 244;
	public static final short	S51	= 245;
	public static final short	S52	= 246;
	public static final short	S53	= 247;
	public static final short	S54	= 248;
	public static final short	S55	= 249;
	public static final short	S56	= 250;
	public static final short	S57	= 251;
	public static final short	S58	= 252;
	public static final short	S59	= 253;
	public static final short	S6	= 254;
	public static final short	S60	= 255;
	public static final short	S62	= 256;
	public static final short	S63	= 257;
	public static final short	S64	= 258;
	public static final short	S65	= 259;
	public static final short	S66	= 260;
	public static final short	S67	= 261;
	public static final short	S68	= 262;
	public static final short	S69	= 263;
	public static final short	S7	= 264;
	public static final short	S72	= 265;
	public static final short	S8	= 266;
	public static final short	S9	= 267;
	public static final short	S99	= 268;
	public static final short	SP	= 269;
	public static final short	STA	= 270;
	public static final short	SYS	= 271;
	public static final short	SYS_K1	= 272;
	public static final short	UI_ARROW1	= 273;
	public static final short	UI_ARROW2	= 274;
	public static final short	UI_BACK	= 275;
	public static final short	UI_BAR1	= 276;
	public static final short	UI_EXPBAR	= 277;
	public static final short	UI_HEAD0	= 278;
	public static final short	UI_HEAD1	= 279;
	public static final short	UI_HEAD2	= 280;
	public static final short	UI_HEAD3	= 281;
	public static final short	UI_LINE	= 282;
	public static final short	UI_MAIN1	= 283;
	public static final short	UI_MAIN2	= 284;
	public static final short	UI_MAIN3	= 285;
	public static final short	UI_MAIN_BAR1	= 286;
	public static final short	UI_NAME	= 287;
	public static final short	UI_SEL	= 288;
	public static final short	UI_USE	= 289;
	public static final short	UI_VAUELICON	= 290;
	public static final short	UI_WORD	= 291;
	public static final short	UI_WORD1	= 292;
	public static final short	UI_WORD3	= 293;
	public static final short	UI_WORDM1	= 294;
	public static final short	UI_WORDM2	= 295;
	public static final short	UI_WORDM3	= 296;
	public static final short	UI_WORDM4	= 297;
	public static final short	LOADING1	= 298;
	public static final short	LOADING2	= 299;
	public static final short	MORE_0	= 300;
	public static final short	MORE_1	= 301;
	public static final short	MORE_2	= 302;
	public static final short	MORE_3	= 303;
	public static final short	MORE_ARROW	= 304;
	public static final short	MORE_LINE	= 305;
	
	/**
	 * MIDP anchor values: 20 is TOP|LEFT, 36 is BOTTOM|LEFT and 33 is BOTTOM|HCENTER. isOnScreen
	 * accepts only the first two, so any other anchor makes the culled queue methods drop the
	 * entry.
	 */
	public static final int ANCHOR_20 = 20;
	public static final int ANCHOR_36 = 36;
	public static final int ANCHOR_33 = 33;
	
	/**
	 * Indexed by image id. Slots fill lazily in getImage and empty again through releaseImage.
	 */
	private static Image[] imageCache	= new Image[imageNames.length];
	/**
	 * Three image sheets, filled by loadImageSheet and cleared by releaseUnusedSheets;
	 * getCachedImage splits an id into a sheet index and an image index to reach them.
	 */
	private static Image[][] imageSheets	= new Image[3][];
	
	public static final byte TYPE_0 = 0;
	public static final byte TYPE_1 = 1;
	public static final byte TYPE_2 = 2;
	public static final byte TYPE_3 = 3;
	public static final byte TYPE_4 = 4;
	
	/**
	 * Slot kinds read by drawQueued: 0 round rectangle, 1 rectangle, 2 arc, 4 text, 5 image
	 * region. Kind 3 has no case there, so such a slot draws nothing.
	 */
	public static final byte DRAW_KIND_0 = 0;
	public static final byte DRAW_KIND_1 = 1;
	public static final byte DRAW_KIND_2 = 2;
	public static final byte DRAW_KIND_3 = 3;
	public static final byte DRAW_KIND_4 = 4;
	public static final byte DRAW_KIND_5 = 5;
	
	public static final int	QUEUE_LIMIT	= 400;
	/**
	 * Next slot to write. Every queue method fills this slot before calling enqueue, which moves
	 * it on and wraps it to 0 at QUEUE_LIMIT.
	 */
	static int				queueIndex	= 0;
	
	/**
	 * Slot numbers in the order they were queued. spriteCount is its fill level and is never
	 * lowered in this class.
	 */
	public static int[]			drawOrder	= new int[QUEUE_LIMIT];
	public static short			spriteCount	= 0;
	
	/**
	 * Per-slot parameters, all indexed by slot number. Queue methods write only the fields they
	 * need, so a field a method does not write keeps the value from the last entry that used that
	 * slot.
	 */
	static short[]	cropXs		= new short[QUEUE_LIMIT];
	static short[]	cropYs		= new short[QUEUE_LIMIT];
	static short[]	cropWs		= new short[QUEUE_LIMIT];
	static short[]	cropHs		= new short[QUEUE_LIMIT];
	static short[]	posXs		= new short[QUEUE_LIMIT];
	static short[]	posYs		= new short[QUEUE_LIMIT];
	static short[]	widths		= new short[QUEUE_LIMIT];
	static short[]	heights		= new short[QUEUE_LIMIT];
	
	/**
	 * For kind 0 these hold the corner arc width and height; for kind 2 drawQueued passes them to
	 * fillArc or drawArc as the start angle and the arc angle in degrees.
	 */
	static short[]	arcWidths	= new short[QUEUE_LIMIT];
	static short[]	arcHeights	= new short[QUEUE_LIMIT];
	static short[]	depthKeys		= new short[QUEUE_LIMIT];
	static short[]	imageIds	= new short[QUEUE_LIMIT];
	static int[]		anchors		= new int[QUEUE_LIMIT];
	static byte[]	transforms	= new byte[QUEUE_LIMIT];
	
	static boolean[] fillFlags	= new boolean[QUEUE_LIMIT];
	static int[]		colors		= new int[QUEUE_LIMIT];
	/**
	 * Text of kind 4 slots. drawQueued sets the entry to null after drawing, so the slot stops
	 * holding the string.
	 */
	static String[] texts		= new String[QUEUE_LIMIT];
	static byte[]		kinds		= new byte[QUEUE_LIMIT];
	
	public static final byte ARG_0 = 0;
	public static final byte ARG_1 = 1;
	public static final byte ARG_2 = 2;
	public static final byte ARG_3 = 3;
	public static final byte ARG_4 = 4;
	public static final byte ARG_5 = 5;
	public static final byte ARG_6 = 6;
	public static final byte ARG_7 = 7;
	public static final byte ARG_8 = 8;
	public static final byte ARG_9 = 9;
	public static final byte ARG_10 = 10;
	public static final byte ARG_11 = 11;
	public static final byte ARG_12 = 12;
	public static final byte ARG_13 = 13;
	public static final byte ARG_14 = 14;
	public static final byte ARG_15 = 15;
	
	// Sine of 0..90 degrees in 10 degree steps, scaled by 1000
	public static final int[] SINE_TABLE = new int[] { 0, 174, 342, 500, 643, 766, 866, 940, 985, 1000 };
	
	public static final int MODE_1 = 1;
	public static final int MODE_3 = 3;
	public static final int MODE_0 = 0;
	public static final int MODE_2 = 2;
	
	/**
	 * Queues every part of row index of srcTable. A part is five values: frame index into
	 * frameTable, x offset, y offset, x offset used when flipped, and transform code. Parts are
	 * anchored BOTTOM|LEFT at base plus offset. Flipping XORs the code with 1, which swaps codes 0
	 * and 1 and codes 2 and 3. Example: part {2, -8, -20, 4, 0} at baseX 100 draws frame 2 at x
	 * 92, or mirrored at x 104.
	 */
	public static void queueRow(short imgId, byte[][] srcTable, byte[][] frameTable, int baseX, int baseY, int index, boolean flip, int z) {
		byte[] data = srcTable[index];
		for (int i = 0; i < data.length; i += 5) {
			int offset = flip ? 3 : 1;
			drawRegion(imgId, baseX + data[i + offset], baseY + data[i + 2], frameTable[data[i]], 36, (byte) (flip ? data[i + 4] ^ 1 : data[i + 4]), z);
		} 
	}
	
	/**
	 * Same as the byte version, but parts and frame rectangles are shorts, so offsets and crop
	 * values can go beyond the byte range; the rectangles are used as stored.
	 */
	public static void queueRow(short imgId, short[][] srcTable, short[][] frameTable, int baseX, int baseY, int index, boolean flip, int z) {
		short[] data = srcTable[index];
		for (int i = 0; i < data.length; i += 5) {
			int offset = flip ? 3 : 1;
			drawRegion(imgId, baseX + data[i + offset], baseY + data[i + 2], frameTable[data[i]], 36, (byte) (flip ? data[i + 4] ^ 1 : data[i + 4]), z);
		} 
	}
	
	/**
	 * Short parts with byte frame rectangles. drawRegion reads the rectangle bytes as unsigned, so
	 * a crop value stored as byte -1 means 255.
	 */
	public static void queueRow(short imgId, short[][] srcTable, byte[][] frameTable, int baseX, int baseY, int index, boolean flip, int z) {
		short[] data = srcTable[index];
		for (int i = 0; i < data.length; i += 5) {
			int offset = flip ? 3 : 1;
			drawRegion(imgId, baseX + data[i + offset], baseY + data[i + 2], frameTable[data[i]], 36, (byte) (flip ? data[i + 4] ^ 1 : data[i + 4]), z);
		} 
	}
	
	/**
	 * Like queueRow, but takes one part list directly and reads both the frame index and the frame
	 * rectangle as unsigned bytes, so frames 0..255 with crop values 0..255 can be addressed; the
	 * x and y offsets stay signed.
	 */
	public static void queueFrame(short imgId, int x, int y, byte[][] frameTable, byte[] data, boolean flip, int z) {
		for (int i = 0; i < data.length; i += 5) {
			int offsetIndex = flip ? 3 : 1;
			int idx = toUnsigned(data[i]);
			drawRegion(imgId, x + data[i + offsetIndex], y + data[i + 2], toUnsigned(frameTable[idx][0]), toUnsigned(frameTable[idx][1]), toUnsigned(frameTable[idx][2]), toUnsigned(frameTable[idx][3]), 36, (flip) ? ((byte) (data[i + 4] ^ 1)) : data[i + 4], z);
		} 
	}
	
	public static boolean chance(int percent) {
		// The test is <=, so a roll equal to percent still counts as a hit.
		if (GameMain.randomUpTo(100) <= percent) {
			return true;
		}
		return false;
	}
	
	// Ids from QUEUE_LIMIT upward address images of the loaded sheets
	public static Image getCachedImage(int id, int fileIndex) {
		// id / 400 picks the sheet and id % 400 picks the image in it; for example id 805 is image
		// 5 of sheet 2, which must have been loaded by loadImageSheet.
		int sheetIndex = id / QUEUE_LIMIT;
		int imageIndex = id % QUEUE_LIMIT;
		
		return imageSheets[sheetIndex][imageIndex];
	}
	
	public static Image createBlankImage(int width, int height) {
		// Creates a mutable image, which MIDP fills with white.
		return Image.createImage(width, height);
	}
	
	public static Image loadImage(String imgName) {
		// On any failure it prints the name and stack trace and returns null. getImage stores that
		// null, so the next getImage call for the same id tries to load again.
		try {
			return Image.createImage("/images/" + imgName + ".png");
		} catch (Exception e) {
			System.out.println("imgName:" + imgName);
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * The image is loaded again by getImage the next time its id is drawn.
	 */
	public static void releaseImage(int index) {
		imageCache[index] = null;
	}
	
	/**
	 * Clears every imageCache slot whose id is not in keepIds. An empty array clears them all, and
	 * duplicate ids do no harm. The cost is the number of ids times the length of keepIds.
	 */
	public static void releaseUnusedImages(int[] keepIds) {
		boolean release = true;
		for (int i = 0; i < imageCache.length; i++) {
			release = true;
			for (int j = 0; j < keepIds.length; j++) {
				if (keepIds[j] == i) {
					release = false;
					break;
				}
			}
			if (release) {
				releaseImage(i);
			}
		}
	}
	
	/**
	 * Same rule for the three sheets, with keepIds holding sheet indexes.
	 */
	public static void releaseUnusedSheets(int[] keepIds) {
		boolean release = true;
		for (int i = 0; i < imageSheets.length; i++) {
			release = true;
			for (int j = 0; j < keepIds.length; j++) {
				if (keepIds[j] == i) {
					release = false;
					break;
				}
			}
			if (release) {
				imageSheets[i] = null;
			}
		}
	}
	
	/**
	 * Queues text with the caller's kind, but drawQueued renders text only for kind 4. Text is not
	 * culled, so it is queued wherever it lies.
	 */
	public static void drawText(byte kind, String text, int x, int y, int anchor, int color, int z) {
		texts[queueIndex] = text;
		kinds[queueIndex] = kind;
		posXs[queueIndex] = (short) x;
		posYs[queueIndex] = (short) y;
		anchors[queueIndex] = anchor;
		colors[queueIndex] = color;
		depthKeys[queueIndex] = (short) z;
		
		enqueue();
	}
	
	// Queues the text four times shifted by one pixel in the outline color, then once on top in the main color
	public static void drawOutlinedText(byte kind, String text, int x, int y, int anchor, int outlineColor, int color, int z) {
		// All five entries share z and use the caller's kind. The main-color entry is queued last,
		// so it follows the four outline copies in drawOrder.
		texts[queueIndex] = text;
		kinds[queueIndex] = kind;
		posXs[queueIndex] = (short) (x + 1);
		posYs[queueIndex] = (short) y;
		anchors[queueIndex] = anchor;
		colors[queueIndex] = outlineColor;
		depthKeys[queueIndex] = (short) z;
		enqueue();
		
		texts[queueIndex] = text;
		kinds[queueIndex] = kind;
		posXs[queueIndex] = (short) (x - 1);
		posYs[queueIndex] = (short) y;
		anchors[queueIndex] = anchor;
		colors[queueIndex] = outlineColor;
		depthKeys[queueIndex] = (short) z;
		enqueue();
		
		texts[queueIndex] = text;
		kinds[queueIndex] = kind;
		posXs[queueIndex] = (short) x;
		posYs[queueIndex] = (short) (y + 1);
		anchors[queueIndex] = anchor;
		colors[queueIndex] = outlineColor;
		depthKeys[queueIndex] = (short) z;
		enqueue();
		
		texts[queueIndex] = text;
		kinds[queueIndex] = kind;
		posXs[queueIndex] = (short) x;
		posYs[queueIndex] = (short) (y - 1);
		anchors[queueIndex] = anchor;
		colors[queueIndex] = outlineColor;
		depthKeys[queueIndex] = (short) z;
		enqueue();
		
		texts[queueIndex] = text;
		kinds[queueIndex] = kind;
		posXs[queueIndex] = (short) x;
		posYs[queueIndex] = (short) y;
		anchors[queueIndex] = anchor;
		colors[queueIndex] = color;
		depthKeys[queueIndex] = (short) z;
		enqueue();
	}
	
	/**
	 * Queues a shape with two extra values, w2 and h2, which drawQueued uses as arc sizes for kind
	 * 0 and as start and arc angles for kind 2. order is stored as the depth key.
	 */
	public static void drawRoundBox(byte kind, int x, int y, int w, int h, int w2, int h2, boolean isFill, int anchor, int color, int order) {
		if (!isOnScreen(x, y, w, h, anchor)) {
			return;
		}
		kinds[queueIndex] = kind;
		posXs[queueIndex] = (short) x;
		posYs[queueIndex] = (short) y;
		widths[queueIndex] = (short) w;
		heights[queueIndex] = (short) h;
		
		arcWidths[queueIndex] = (short) w2;
		arcHeights[queueIndex] = (short) h2;
		fillFlags[queueIndex] = isFill;
		anchors[queueIndex] = anchor;
		colors[queueIndex] = color;
		depthKeys[queueIndex] = (short) order;
		
		enqueue();
	}
	
	/**
	 * Queues a rectangle entry when isOnScreen accepts it, storing position, size, anchor, color
	 * and z with the caller's kind.
	 */
	public static void queueRect(byte kind, int x, int y, int w, int h, int anchor, int color, int z) {
		if (!isOnScreen(x, y, w, h, anchor)) {
			return;
		}
		kinds[queueIndex] = kind;
		posXs[queueIndex] = (short) x;
		posYs[queueIndex] = (short) y;
		widths[queueIndex] = (short) w;
		heights[queueIndex] = (short) h;
		anchors[queueIndex] = anchor;
		colors[queueIndex] = color;
		depthKeys[queueIndex] = (short) z;
		
		enqueue();
	}
	
	/**
	 * Culls with the rectangle's own size and anchor. drawQueued then moves y up by h for any
	 * anchor other than TOP|LEFT, so with anchor 36 the rectangle's bottom edge lies on y.
	 */
	public static void drawRect(byte kind, int x, int y, int w, int h, boolean isFill, int anchor, int color, int z) {
		if (!isOnScreen(x, y, w, h, anchor)) {
			return;
		}
		kinds[queueIndex] = kind;
		posXs[queueIndex] = (short) x;
		posYs[queueIndex] = (short) y;
		widths[queueIndex] = (short) w;
		heights[queueIndex] = (short) h;
		fillFlags[queueIndex] = isFill;
		anchors[queueIndex] = anchor;
		colors[queueIndex] = color;
		depthKeys[queueIndex] = (short) z;
		enqueue();
	}
	
	/**
	 * drawMode is an image id below 400, loaded through getImage when needed. The crop region is
	 * the whole image, and the image's size is also what isOnScreen culls with. flag is a
	 * transform code for drawImageRegion.
	 */
	public static void drawImage(int drawMode, int x, int y, int anchor, byte flag, int z) {
		if (!isOnScreen(x, y, getImage(drawMode).getWidth(), getImage(drawMode).getHeight(), anchor)) {
			return;
		}
		
		imageIds[queueIndex] = (short) drawMode;
		posXs[queueIndex] = (short) x;
		posYs[queueIndex] = (short) y;
		cropXs[queueIndex] = 0;
		cropYs[queueIndex] = 0;
		cropWs[queueIndex] = (short) getImage(drawMode).getWidth();
		cropHs[queueIndex] = (short) getImage(drawMode).getHeight();
		anchors[queueIndex] = anchor;
		transforms[queueIndex] = flag;
		depthKeys[queueIndex] = (short) z;
		kinds[queueIndex] = DRAW_KIND_5;
		enqueue();
	}
	
	/**
	 * Queues an entry without culling. Of the crop fields only cropX is written, and the kind
	 * comes from the caller.
	 */
	public static void queueSprite(byte kind, byte imgId, int x, int y, int cropX, int anchor, byte flag, int z) {
		imageIds[queueIndex] = imgId;
		posXs[queueIndex] = (short) x;
		posYs[queueIndex] = (short) y;
		cropXs[queueIndex] = (short) cropX;
		anchors[queueIndex] = anchor;
		transforms[queueIndex] = flag;
		depthKeys[queueIndex] = (short) z;
		kinds[queueIndex] = kind;
		enqueue();
	}
	
	/**
	 * Queues part of an image as kind 5. The crop rectangle is in image pixels, and culling uses
	 * the crop size placed at (x, y) with the given anchor.
	 */
	public static void drawRegion(int imgId, int x, int y, int cropX, int cropY, int cropW, int cropH, int anchor, byte cropFlag, int z) {
		if (!isOnScreen(x, y, cropW, cropH, anchor)) {
			return;
		}
		
		imageIds[queueIndex] = (short) imgId;
		posXs[queueIndex] = (short) x;
		posYs[queueIndex] = (short) y;
		cropXs[queueIndex] = (short) cropX;
		cropYs[queueIndex] = (short) cropY;
		cropWs[queueIndex] = (short) cropW;
		cropHs[queueIndex] = (short) cropH;
		anchors[queueIndex] = anchor;
		transforms[queueIndex] = cropFlag;
		depthKeys[queueIndex] = (short) z;
		kinds[queueIndex] = DRAW_KIND_5;
		enqueue();
	}
	
	/**
	 * The crop values are read as unsigned, for culling as well as for drawing.
	 */
	public static void drawRegion(int imgId, int x, int y, byte[] cropRect, int anchor, byte cropFlag, int z) {
		if (!isOnScreen(x, y, toUnsigned(cropRect[2]), toUnsigned(cropRect[3]), anchor)) {
			return;
		}
		imageIds[queueIndex] = (short) imgId;
		posXs[queueIndex] = (short) x;
		posYs[queueIndex] = (short) y;
		cropXs[queueIndex] = (short) toUnsigned(cropRect[0]);
		cropYs[queueIndex] = (short) toUnsigned(cropRect[1]);
		cropWs[queueIndex] = (short) toUnsigned(cropRect[2]);
		cropHs[queueIndex] = (short) toUnsigned(cropRect[3]);
		anchors[queueIndex] = anchor;
		transforms[queueIndex] = cropFlag;
		depthKeys[queueIndex] = (short) z;
		kinds[queueIndex] = DRAW_KIND_5;
		enqueue();
	}
	
	/**
	 * cropRect holds {x, y, w, h} as signed shorts, stored unchanged.
	 */
	public static void drawRegion(int imgId, int x, int y, short[] cropRect, int anchor, byte cropFlag, int z) {
		if (!isOnScreen(x, y, cropRect[2], cropRect[3], anchor)) {
			return;
		}
		imageIds[queueIndex] = (short) imgId;
		posXs[queueIndex] = (short) x;
		posYs[queueIndex] = (short) y;
		cropXs[queueIndex] = cropRect[0];
		cropYs[queueIndex] = cropRect[1];
		cropWs[queueIndex] = cropRect[2];
		cropHs[queueIndex] = cropRect[3];
		anchors[queueIndex] = anchor;
		transforms[queueIndex] = cropFlag;
		depthKeys[queueIndex] = (short) z;
		kinds[queueIndex] = DRAW_KIND_5;
		enqueue();
	}
	
	/**
	 * cropRect holds {x, y, w, h}; each value is cut to a short when stored.
	 */
	public static void drawRegion(int imgId, int x, int y, int[] cropRect, int anchor, byte cropFlag, int z) {
		if (!isOnScreen(x, y, cropRect[2], cropRect[3], anchor)) {
			return;
		}
		imageIds[queueIndex] = (short) imgId;
		posXs[queueIndex] = (short) x;
		posYs[queueIndex] = (short) y;
		cropXs[queueIndex] = (short) cropRect[0];
		cropYs[queueIndex] = (short) cropRect[1];
		cropWs[queueIndex] = (short) cropRect[2];
		cropHs[queueIndex] = (short) cropRect[3];
		anchors[queueIndex] = anchor;
		transforms[queueIndex] = cropFlag;
		depthKeys[queueIndex] = (short) z;
		kinds[queueIndex] = DRAW_KIND_5;
		enqueue();
	}
	
	/**
	 * Resolves the id to an image, maps the transform code, then draws the crop region after
	 * clamping it to the image's edges. The caller has already applied the view offset to x and y.
	 */
	public static void drawImageRegion(Graphics g, int imgId, int x, int y, int cropX, int cropY, int cropW, int cropH, int anchor, int flip) {
		Image img;
		
		// Ids from 400 up belong to the loaded sheets, lower ids to imageNames.
		if (imgId >= QUEUE_LIMIT) {
			img = getCachedImage(imgId, 0);
		} else {
			img = getImage(imgId);
		}
		int newFlip = 0;
		
		// Maps the game's flip codes to MIDP sprite transforms
		switch (flip) {
			case 1:
				newFlip = Sprite.TRANS_MIRROR;
				break;
			case 2:
				newFlip = Sprite.TRANS_MIRROR_ROT180;
				break;
			case 3:
				newFlip = Sprite.TRANS_ROT180;
				break;
			case 4:
				newFlip = Sprite.TRANS_ROT90;
				break;
			// Code 0 and any code not listed draw untransformed.
			default:
				break;
		} 
		
		// A crop with no area or with a negative origin is skipped instead of being passed to
		// Graphics.drawRegion.
		if (cropW <= 0 || cropH <= 0 || cropX < 0 || cropY < 0) {
			return;
		}
		
		// Clamps the region to the image. For example, an image 64 wide with cropX 50 and cropW 20
		// gives cropW 14.
		if (cropX + cropW > img.getWidth()) {
			cropW = img.getWidth() - cropX;
		}
		
		if (cropY + cropH > img.getHeight()) {
			cropH = img.getHeight() - cropY;
		}
		
		g.drawRegion(img, cropX, cropY, cropW, cropH, newFlip, x, y, anchor);
	}
	
	/**
	 * x and y are world coordinates; subtracting the view origin gives screen coordinates, which
	 * are tested against the 240x320 screen. For TOP|LEFT the box must overlap the screen. For
	 * BOTTOM|LEFT y is the bottom edge, so the entry needs bottom > 0 and top < 320. Example: with
	 * viewY 0 and height 30, y 340 passes because 340 < 350. Any other anchor returns false.
	 */
	public static final boolean isOnScreen(int x, int y, int width, int height, int anchor) {
		switch (anchor) {
			case ANCHOR_20:
				if (x - MapScreen.viewX > -width && x - MapScreen.viewX < 240 && y - MapScreen.viewY > -height && y - MapScreen.viewY < 320) {
					return true;
				}
				break;
			case ANCHOR_36:
				if (x - MapScreen.viewX > -width && x - MapScreen.viewX < 240 && y - MapScreen.viewY > 0 && y - MapScreen.viewY < 320 + height) {
					return true;
				}
				break;
			default:
				break;
		}
		return false;
	}
	
	// Rectangles are given by their bottom-left corner
	public static boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
		// y grows downward, so y minus the height is the upper edge, and each pair of tests checks
		// overlap on one axis. Touching edges do not count. Example: A (0,10,5,5) spans y 5..10
		// and B (3,12,5,5) spans 7..12, with x 0..5 against 3..8, so they overlap.
		int aBottom = ay - ah;
		int bBottom = by - bh;
		return (ax < bx + bw && bx < ax + aw && aBottom < bBottom + bh && bBottom < aBottom + ah);
	}
	
	public static void drawText(Graphics g, String str, int x, int y, int anchor, int color) {
		// Resets the clip to the full 240x320 screen before drawing, so a clip set earlier on g
		// does not cut the text.
		g.setClip(0, 0, 240, 320);
		g.setColor(color);
		g.drawString(str, x, y, anchor);
	}
	
	/**
	 * Records the current slot and advances it. At most QUEUE_LIMIT entries may be queued before
	 * spriteCount is reset elsewhere, or drawOrder overflows.
	 */
	private static void enqueue() {
		// queueIndex runs around its ring of 400 slots independently of spriteCount, so after a
		// wrap drawOrder holds slot numbers that are being reused.
		drawOrder[spriteCount++] = queueIndex;
		
		queueIndex++;
		if (queueIndex == QUEUE_LIMIT) {
			queueIndex = 0;
		}
	}
	
	/**
	 * drawArg is a slot number, normally taken from drawOrder. Positions are stored in world
	 * coordinates, so the view origin is subtracted here, at draw time, not when the entry is
	 * queued.
	 */
	public static void drawQueued(Graphics g, int drawArg) {
		int drawX = posXs[drawArg] - MapScreen.viewX;
		int drawY = posYs[drawArg] - MapScreen.viewY;
		switch (kinds[drawArg]) {
			case DRAW_KIND_0:
				// Each shape kind resets the clip to the full screen before drawing.
				g.setClip(0, 0, 240, 320);
				int pos1 = drawY;
				// For any anchor except TOP|LEFT (0x10|4 is 20), y is taken as the bottom edge and
				// moved up by the height, because the Graphics shape calls take a top-left corner.
				if (anchors[drawArg] != (0x10 | 4)) {
					pos1 = drawY - heights[drawArg];
				}
				
				g.setColor(colors[drawArg]);
				
				if (fillFlags[drawArg]) {
					g.fillRoundRect(drawX, pos1, widths[drawArg], heights[drawArg], arcWidths[drawArg], arcHeights[drawArg]);
				} else {
					g.drawRoundRect(drawX, pos1, widths[drawArg], heights[drawArg], arcWidths[drawArg], arcHeights[drawArg]);
				}
				break;
			
			case DRAW_KIND_1:
				g.setClip(0, 0, 240, 320);
				int pos2 = drawY;
				if (anchors[drawArg] != (0x10 | 4)) {
					pos2 = drawY - heights[drawArg];
				}
				
				g.setColor(colors[drawArg]);
				
				if (fillFlags[drawArg]) {
					g.fillRect(drawX, pos2, widths[drawArg], heights[drawArg]);
				} else {
					g.drawRect(drawX, pos2, widths[drawArg], heights[drawArg]);
				}
				break;
			
			case DRAW_KIND_2:
				g.setClip(0, 0, 240, 320);
				int pos3 = drawY;
				// Same bottom-edge rule as for rectangles. The two arc fields serve as the start
				// angle and the arc angle.
				if (anchors[drawArg] != (ANCHOR_20)) {
					pos3 = drawY - heights[drawArg];
				}
				
				g.setColor(colors[drawArg]);
				
				if (fillFlags[drawArg]) {
					g.fillArc(drawX, pos3, widths[drawArg], heights[drawArg], arcWidths[drawArg], arcHeights[drawArg]);
				} else {
					g.drawArc(drawX, pos3, widths[drawArg], heights[drawArg], arcWidths[drawArg], arcHeights[drawArg]);
				}
				break;
			
			case DRAW_KIND_4:
				// BOTTOM|HCENTER text is moved down by half the font height before
				// Graphics.drawString.
				drawText(g, texts[drawArg], drawX, drawY + (anchors[drawArg] == ANCHOR_33 ? GameCanvas.fontHeight / 2 : 0), anchors[drawArg], colors[drawArg]);
			
				texts[drawArg] = null;
				break;
			
			case DRAW_KIND_5:
				// The slot supplies the crop values and transform; drawImageRegion does the id
				// lookup and clamping.
				drawImageRegion(g, imageIds[drawArg], drawX, drawY, cropXs[drawArg], cropYs[drawArg], cropWs[drawArg], cropHs[drawArg], anchors[drawArg], transforms[drawArg]);
				break;
			
			default:
				break;
		} 
	}
	
	/**
	 * Reads a byte as 0..255: -1 gives 255 and 100 stays 100.
	 */
	public static int toUnsigned(byte b) {
		int result = b;
		if (b < 0) {
			result += 256;
		}
		
		return result;
	}
	
	/**
	 * Bits count from 0 at the lowest. For example, value 5 (binary 101) gives true for bit 2 and
	 * false for bit 1.
	 */
	public static boolean testBit(short value, byte bit) {
		return ((value >> bit) & 1) == 1;
	}
	
	// Package layout: magic 'A', entry count, entry names, then start/end offset pairs followed by the data
	public static void loadImageSheet(String[] imgNames, int sheetIndex) {
		// Resolves the absolute resource path through the String class. A missing resource fails
		// on the first read, which the catch below handles.
		DataInputStream fileStream = new DataInputStream("".getClass().getResourceAsStream("/imgMapPackage.dat"));
		String[] fileIndexMap = null;
		Image[] dat = null;
		int tolFileCount = 0;
		try {
			// The magic is one big-endian 16-bit value that must equal 'A'. The count is also 16
			// bits, and each name is a length byte followed by that many UTF-8 bytes.
			char magic = (char) readShort(fileStream);
			if (magic != 'A') {
				System.out.println("map file format error");
				closeStream(fileStream);
				return;
			}
			
			tolFileCount = readShort(fileStream);
			
			fileIndexMap = new String[tolFileCount];
			for (int i = 0; i < fileIndexMap.length; i++) {
				byte[] chars = new byte[fileStream.read()];
				fileStream.readFully(chars);
				fileIndexMap[i] = new String(chars, "UTF-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
			closeStream(fileStream);
			return;
		}
		
		// The sheet array is installed before any image is read, so after a read failure the sheet
		// exists with its unread images left null.
		imageSheets[sheetIndex] = null;
		dat = new Image[imgNames.length];
		imageSheets[sheetIndex] = dat;
		int[] sortIndex = new int[imgNames.length];
		int[] indexSource = new int[imgNames.length];
		// Maps each requested name to its package index. indexSource keeps that index for each
		// request position, and sortIndex gets a copy to sort.
		for (int i = 0; i < imgNames.length; i++) {
			for (int j = 0; j < fileIndexMap.length; j++) {
				if (imgNames[i].equals(fileIndexMap[j])) {
					indexSource[i] = j;
					sortIndex[i] = j;
				}
			}
		}
		
		// Sort so the entries can be read in a single forward pass
		for (int i = 0; i < sortIndex.length; i++) {
			for (int j = i + 1; j < sortIndex.length; j++) {
				if (sortIndex[i] > sortIndex[j]) {
					// XOR swap of two different array slots; since j > i the two slots never
					// coincide, so no value is zeroed.
					sortIndex[i] = sortIndex[i] ^ sortIndex[j];
					sortIndex[j] = sortIndex[i] ^ sortIndex[j];
					sortIndex[i] = sortIndex[i] ^ sortIndex[j];
				}
			}
		}
		
		try {
			// One start and one end offset per package entry, both counted from the first byte
			// after this table.
			int[] offsets = new int[tolFileCount * 2];
			
			for (int i = 0; i < offsets.length; i++) {
				offsets[i] = readInt(fileStream);
			}
			
			int prev = 0;
			int tempOffset = 0;
			// Reads entries in ascending package order, skipping forward from the end of the
			// previous read. Example: entries at [0,100) and [250,300) read 100 bytes, then skip
			// 150 bytes and read 50.
			for (int i = 0; i < sortIndex.length; i++) {
				Image img = null;
				tempOffset = offsets[sortIndex[i] * 2];
				int size = offsets[sortIndex[i] * 2 + 1] - tempOffset;
				int offset = tempOffset - prev;
				byte[] buffer = new byte[size];
				fileStream.skipBytes(offset);
				fileStream.readFully(buffer, 0, size);
				
				// Stores the decoded image in the first request position that asks for this
				// package index.
				for (int j = 0; j < indexSource.length; j++) {
					if (indexSource[j] == sortIndex[i]) {
						img = Image.createImage(buffer, 0, buffer.length);
						dat[j] = img;
						break;
					}
				}
				prev = size + tempOffset;
			}
			
			fileStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			closeStream(fileStream);
		}
	}
	
	// Integer square root of y, scaled by 100 (Newton iteration from i + y, never below the root)
	public static final long sqrt(long y) {
		int i = 10000;
		if (y > 0) {
			long x = i + y;
			long y2 = y * (long) i;
			long lastX = x;
			do {
				lastX = x;
				// + binds tighter than >>, so the update is (x + y2 / x) / 2. Example: y 4 gives
				// y2 40000, and x falls 10004, 5003, 2505, ..., 202, 200, then stays at 200. The
				// result is 200, that is 2.00 scaled by 100.
				x = x + y2 / x >> 1;
			} while (x < lastX);
			return lastX;
		}
		// Zero and negative inputs return 0.
		return 0;
	}
	
	/**
	 * Sine from the table, in thousandths with 10-degree steps. Up to 180 degrees it mirrors
	 * around 90 (30 and 150 both give 500); from 181 to 359 it mirrors around 270 and negates (210
	 * gives -500). Angles between steps snap through integer division, so 35 gives 643. It expects
	 * a non-negative angle, because Java's % keeps the sign of a negative one.
	 */
	public int sin(int angle) {
		if (180 - angle % 360 >= 0) {
			return SINE_TABLE[9 - (Math.abs(90 - angle % 360)) / 10];
		} else {
			return SINE_TABLE[9 - (Math.abs(270 - angle % 360)) / 10] * -1;
		}
	}
	
	/**
	 * Cosine by quadrant. From 0 to 90 it reads the table backwards (60 gives 500), and from 270
	 * it reads forwards from angle % 90 (300 gives 500). From 91 to 180 it negates the value at
	 * angle - 90 (120 gives -500), and from 181 to 269 it negates the backward reading (240 gives
	 * -500).
	 */
	public int cos(int angle) {
		if (90 - angle % 360 >= 0 || angle % 360 - 270 >= 0) {
			if (90 - angle % 360 >= 0) {
				return SINE_TABLE[9 - (angle % 360) / 10];
			} else {
				return SINE_TABLE[(angle % 360) % 90 / 10];
			}
		} else if (180 - angle % 360 >= 0) {
			return SINE_TABLE[((angle % 360) - 90) / 10] * -1;
		} else {
			return SINE_TABLE[9 - angle % 360 % 90 / 10] * -1;
		}
	}
	
	// Mode 1 draws right-aligned, starting with the last digit at startX
	public static void drawNumber(int num, int imgId, int offsetY, int startX, int startY, int digitW, int digitH, int spacing, int mode, int z) {
		// Any mode other than 1 draws left to right from startX. Each digit d is cut from a strip
		// at crop x d * digitW and crop y offsetY * digitH. Example: 305 with digitW 8 and spacing
		// 1 takes crops 24, 0 and 40 at startX, startX + 9 and startX + 18. Mode 1 puts 5 at
		// startX, 0 at startX - 9 and 3 at startX - 18.
		if (mode != 1) {
			int position = digitCount(num) - 1;
			int x = 0;
			int n = num;
			while (position >= 0) {
				// n / 10^position is the leading digit, and the remainder keeps the rest, so inner
				// zeros are drawn too.
				drawRegion(imgId, startX + x, startY, n / pow(10, position) * digitW, offsetY * digitH, digitW, digitH, 36, (byte) 0, z);
				n %= pow(10, position);
				position--;
				x += digitW + spacing;
			} 
		} else {
			// In both modes a negative num gives a negative crop x, which drawImageRegion skips,
			// so nothing is drawn; 0 draws a single zero digit.
			drawRegion(imgId, startX, startY, num % 10 * digitW, offsetY * digitH, digitW, digitH, 36, (byte) 0, z);
			
			if (num / 10 > 0) {
				drawNumber(num / 10, imgId, offsetY, startX - digitW - spacing, startY, digitW, digitH, spacing, 1, z);
			}
		}
	}
	
	/**
	 * Counts decimal digits, at least one: 0 and 9 give 1, 10 gives 2, and any negative num gives
	 * 1.
	 */
	static int digitCount(int num) {
		int position = 1;
		int n = num;
		while (n / 10 > 0) {
			n /= 10;
			position++;
		} 
		
		return position;
	}
	
	/**
	 * Multiplies base power times, so power 0 gives 1.
	 */
	static int pow(int base, int power) {
		int x = 1;
		for (int i = 0; i < power; i++) {
			x = x * base;
		} 
		
		return x;
	}
	
	/**
	 * Reads four bytes, most significant first; 00 00 01 02 gives 258.
	 */
	public static final int readInt(InputStream inputStream) throws Exception {
		return inputStream.read() << 24 | inputStream.read() << 16 | inputStream.read() << 8 | inputStream.read();
	}
	
	/** Closes a resource stream; a missing stream or a failed close is ignored. */
	static void closeStream(InputStream stream) {
		try {
			stream.close();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Reads two bytes, most significant first. The cast to short makes values from 0x8000 up
	 * negative; 00 41 gives 65, the char 'A'.
	 */
	public static final short readShort(InputStream inputStream) throws Exception {
		return (short) (inputStream.read() << 8 | inputStream.read());
	}
	
	/**
	 * Valid for ids below imageNames.length; loads the image on first use. A failed load caches
	 * null, so the load is tried again on each call.
	 */
	public static Image getImage(int imgId) {
		Image result = imageCache[imgId];
		if (result == null) {
			imageCache[imgId] = loadImage(imageNames[imgId]);
			result = imageCache[imgId];
		}
		return result;
	}
	
	public static byte[] loadScene(String sceneName) {
		// Returns the named entry of /scene.dat, or null under the same conditions as
		// loadDataEntry.
		return loadDataEntry("/scene.dat", sceneName);
	}
	
	public static byte[] loadMap(String mapName) {
		return loadDataEntry("/map.dat", mapName);
	}
	
	/**
	 * Reads a package with the same header as the image sheet package and returns a new array
	 * holding one entry's bytes. If several names match, the last one wins. It returns null on a
	 * wrong magic, an unknown name or any exception, and the finally block closes the stream on
	 * every path.
	 */
	public static byte[] loadDataEntry(String filePath, String entryName) {
		DataInputStream inStream = new DataInputStream("".getClass().getResourceAsStream(filePath));
		int tolFileCount = 0;
		
		int targetIndex = -1;
		try {
			char magic = (char) readShort(inStream);
			if (magic != 'A') {
				System.out.println("map file format error");
				return null;
			}
			
			tolFileCount = readShort(inStream);
			
			String[] entryIndex = new String[tolFileCount];
			for (int i = 0; i < entryIndex.length; i++) {
				byte[] strBuffer = new byte[inStream.read()];
				inStream.readFully(strBuffer);
				entryIndex[i] = new String(strBuffer, "UTF-8");
				if (entryIndex[i].equals(entryName)) {
					targetIndex = i;
				}
			}
			
			if (targetIndex == -1) {
				System.out.println("********************** getDat Error : " + entryName);
				return null;
			}
			
			// Each pair holds the entry's start offset and its size
			int[] offsetTable = new int[tolFileCount * 2];
			for (int i = 0; i < tolFileCount; i++) {
				offsetTable[i * 2] = readInt(inStream);
				// The second int is the end offset, stored here as a size.
				offsetTable[i * 2 + 1] = readInt(inStream) - offsetTable[i * 2];
			}
			
			int offset = offsetTable[targetIndex * 2];
			int size = offsetTable[targetIndex * 2 + 1];
			byte[] buffer = new byte[size];
			// Offsets count from the end of the offset table, where the stream now stands, so a
			// single skip reaches the entry.
			inStream.skipBytes(offset);
			inStream.readFully(buffer, 0, size);
			
			inStream.close();
			return buffer;
		} catch (Exception e) {
		} finally {
			closeStream(inStream);
		}
		return null;
	}
}
