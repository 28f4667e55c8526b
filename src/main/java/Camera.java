/*
 * Loads one map's properties, two tile layers, placed objects and checkpoints, keeps a scroll
 * position over them and draws them each frame. Scene lines reach parseProperty, which must set
 * dataFile and mapId before loadMap reads the layer files and tables. Map and tile size, tile
 * layers, scroll, placed objects and monsters are static, so all instances share them.
 * followTarget eases the scroll toward a target and fires a pending script jump once close; render
 * paints tiles straight to the Graphics, then queues objects, checkpoints and the selection marker
 * through DrawQueue, each with a depth.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

// 地图渲染及摄像机控制系统
public final class Camera {
	//屏幕参数
	static int screenWidth, screenHeight;
	//地图格参数
	static byte tileWidth, tileHeight;
	/**
	 * Columns in [0], rows in [1]; every loadLayer call overwrites both, so the last layer loaded
	 * sets them.
	 */
	static int[] mapSize = new int[2];
	// tile数组
	short[][] tileIds = new short[2][];
	int spareW, spareC;
	String[][] tileNames = new String[2][];
	// 滚动参数
	static int scrollX, scrollY;
	//map data
	static byte[][] tileLayers = new byte[2][];
	//load map resource
	static GameMain game;
	public static short[][] eventTable;
	public static final short OFFSET_SMALL = 20, OFFSET_MID = 30, LARGE_LIMIT = 2000,
			LIMIT_HIGH = 5000, MAX_LIMIT = 9000,
			 STEP_SMALL = 10, OFFSET_LOW = 20,
			SCROLL_MARGIN = 350;

	byte mapId;
	String mapName;
	String dataFile;
	int bgmId;
	//site enemy data
	byte[] enemyIds;
	int enemyLevel;
	short battleBg;
	int spareV, spareN;
	public static final byte ROT_NONE = 0, ROT_90 = 1, ROT_180 = 2, ROT_270 = 3;

	public void releaseTiles() {
		tileLayers = new byte[2][];
		System.gc();
	}

	//map argument init
	public void parseProperty(String value) {
		String[] s = ScriptRunner.splitTokens(value, " ");
		if (s[0].equals("id")) {
			mapId = ((byte) ScriptRunner.parseInt(s[1]));
		} else if (s[0].equals("name")) {
			this.mapName = s[1];
		} else if (s[0].equals("dat")) {
			this.dataFile = s[1];
		} else if (s[0].equals("weather")) {
			weather = (byte) ScriptRunner.parseInt(s[1]);
		}else if (s[0].equals("BGM")) {
			bgmId = ScriptRunner.parseInt(s[1]);
		}else if (s[0].equals("enemys")) {
			System.out.println("enemys");
			if(!s[1].equals("null"))
			{
				int m=0;
				String[] enemys=ScriptRunner.splitTokens(s[1], ",");
				enemyIds=new byte[enemys.length];
				System.out.println(enemyIds.length);
				for(m=0;m<enemyIds.length;m++)
				{
					enemyIds[m]=(byte)ScriptRunner.parseInt(enemys[m]);
					System.out.println(enemyIds[m]);
				}
			}else{
				System.out.println("null");
				enemyIds=null;
			}
	
		}else if (s[0].equals("battleBg")) {
			battleBg =(short)ScriptRunner.parseInt(s[1]);
		}else if (s[0].equals("enemyLevel")) {
			enemyLevel=ScriptRunner.parseInt(s[1]);
		}
	}
	public Camera(GameMain game, int width, int height) {
		screenWidth = width;
		screenHeight = height;
		setScroll(0, 0);
		Camera.game = game;
	}

	
	public static void setScroll(int x, int y) {
		scrollX = x;
		scrollY = y;
	}
	
// 天气类型常量
	public static final byte WEATHER_NONE = 0, WEATHER_RAIN = 1, WEATHER_SNOW = 2,
			WEATHER_FOG = 3, WEATHER_STORM = 4, WEATHER_LEAVES = 5, WEATHER_NIGHT = 6;
	static byte weather = 0;
	
	short[][] spriteTable;
	/**
	 * Rows from loadObjects: [0] object id matched against spriteTable, [1] x, [2] y used as the
	 * bottom edge for hits, [3] draw mode.
	 */
	static short[][] placedObjects;

	public static boolean cgShown = false;
	public static byte cgIndex;
	public static String cgText;
	
	public static final byte MODE_A = 0,
			MODE_B = 1,
			MODE_C = 2;
	

	
	public static byte scrollStep = STEP_SMALL;// 初始化摄像机的移动速度为 10
	int offsetX;// 相对偏移X=屏幕宽/2
	
	int offsetY;// 相对偏移Y=屏幕高/2+20

	static boolean eventPending; // 操作位

	ScriptRunner pendingEvent;
	String pendingEventName;
	/**
	 * Rows from /data/ck<mapId>.bin: [1] x, [2] y, [3] mode 0 to 3 choosing image and transform.
	 */
	short[][] checkpoints;
	/**
	 * Rows from loadMonsters: [0] type, [1] x, [2] y, [3] mode, [4] frame, which findMonsterAt
	 * uses for its hit box.
	 */
	static short[][] monsterTable;
	public static final byte LAYER_FLOOR = 0, LAYER_WALL = 1, LAYER_DECOR = 2,
			LAYER_ITEM = 3, LAYER_NPC = 4, LAYER_FX = 5, LAYER_TOP = 6;

	public static final byte TYPE_NONE = 0,
			TYPE_SOLID = 1,
			TYPE_WATER = 2,
			TYPE_PIT = 3,
			TYPE_PORTAL = 4;

	public static int markerX, markerY;
	public static int selectedIndex = -1;

/**
 * Depth type -1 means fixed depth 20, 0 depth from y, 1 fixed depth 2000; row order matters only
 * for row 17 (id 37), which drawObjects draws twice.
 */
void initSpriteTable() {
	// {精灵编号, 图片, 偏移X, 偏移Y, 碰撞宽, 碰撞高, 深度类型}
	spriteTable = new short[][] { { 0, 135, -16, 8, 16, 8, 0 }, { 1, 135, -16, 8, 16, 8, 0 },
			{ 2, 135, -16, 8, 16, 8, 0 }, { 3, 132, 0, 0, 0, 0, 0 }, { 5, 124, 0, 0, 16, 8, 0 },
			{ 6, 131, 0, 0, 0, 0, 1 }, { 7, 127, 0, 0, 0, 0, 1 }, { 9, 118, 0, 0, 64, 32, 0 },
			{ 12, 138, 5, -5, 0, 0, 1 }, { 14, 130, 0, 0, 16, 8, 0 }, { 15, 139, 0, 0, 22, 8, 0 },
			{ 16, 143, 0, 0, 0, 0, -1 }, { 18, 120, 0, 0, 0, 0, -1 }, { 28, 150, 0, 0, 22, 16, 0 },
			{ 33, 126, 0, 0, 0, 0, 1 }, { 34, 144, -5, 0, 10, 4, 0 }, { 35, 149, -5, 0, 10, 4, 0 },
			{ 37, 129, 0, 0, 43, 64, -1 } };
}

/**
 * Objects whose id has no spriteTable row are skipped. Depth pv by depth type, e.g. y = 100: type
 * -1 gives 20, type 0 gives 130, type 1 gives 2000.
 */
public void drawObjects() {
	if(placedObjects==null)
		return;
	for (int i = 0; i < placedObjects.length; i++) {
		short j = placedObjects[i][0];
		short k = placedObjects[i][1];
		short m = placedObjects[i][2];
		byte mode = (byte) placedObjects[i][3];

		int spriteIndex = findSpriteIndex(j);
		if (spriteIndex == -1)
			continue;
		short offX = spriteTable[spriteIndex][2];
		short offY = spriteTable[spriteIndex][3];
		short spriteId = spriteTable[spriteIndex][1];
		short type = spriteTable[spriteIndex][6];
		short pv = m;
		switch (type) {
		case -1:
			pv = OFFSET_SMALL;
			break;
		case 0:
			pv = (short) (m + OFFSET_MID);
			break;
		case 1:
			pv = LARGE_LIMIT;
			break;
		}
		
		// Row 17 ignores the object's mode: it is queued at x + offX untransformed and at x + 21
		// with mode 1.
		switch (spriteIndex) {
		case 17:
			DrawQueue.drawSprite(spriteId, k + offX, m + offY,
					36, (byte) 0, pv);
			DrawQueue.drawSprite(spriteId, k + 21, m + offY,
					36, (byte) 1, pv);
			break;
		default:
			DrawQueue.drawSprite(spriteId, k + offX, m + offY,
					36, mode, pv);
			break;
		}
	}
}

	void loadObjects(String data) {

		placedObjects = null;
		String path = new StringBuffer().append("/data/").append(data).append(
				".bin").toString();
		placedObjects = game.readShortTable(path);
	}

	void loadMonsters(String data) {

		monsterTable = null;
		String path = new StringBuffer().append("/data/md_").append(data)
				.append(".bin").toString();
		monsterTable = game.readShortTable(path);
	}

	/**
	 * Layer 0 and sheet 1 come from the "b" file, layer 1 and sheet 2 from the "a" file, whose map
	 * and tile sizes remain.
	 */
	void loadLayers() {
		String data = this.dataFile;
		loadLayer(new StringBuffer().append(data).append("b").toString(), 0);
		DrawQueue.loadImageSheet(tileNames[0], 1);
		loadLayer(new StringBuffer().append(data).append("a").toString(), 1);
		DrawQueue.loadImageSheet(tileNames[1], 2);
	}

	/**
	 * Needs dataFile and mapId from parseProperty; releaseTiles runs first so each layer lands in
	 * a fresh slot.
	 */
	public void loadMap() {
		releaseTiles();
		initSpriteTable();
		eventTable = null;
		placedObjects = null;
		offsetX = screenWidth / 2;
		offsetY = screenHeight / 2 + OFFSET_SMALL;
		loadLayers();
		loadObjects(dataFile);
		loadCheckpoint(mapId);		
	}

public void reloadMap(){
	releaseTiles();
	eventTable = null;
	offsetX = screenWidth / 2;
	offsetY = screenHeight / 2 + OFFSET_SMALL;
	loadLayers();
	loadCheckpoint(mapId);		
}

public void drawBackground(Graphics g) {
	g.setColor(0);
	g.fillRect(scrollX, scrollY, 240, 320);
}



void drawCg() {
	game.drawBanner(0, LARGE_LIMIT);
	if(cgText!=null)
		if (cgIndex == -1) {
			GameMain.showMessage(cgText);
		}
	if(cgIndex!=-1) {
	}
}

public void render(Graphics g) {
	if(tileLayers==null||cgShown)
		return;
	drawMap(g);
	drawLayers();
	drawSelection();
}

public void drawLayers() {
	
	drawObjects();
	drawMonsters();
	drawCheckpoints();
	drawPlaceholder();
}

/**
 * Target minus offset, clamped to [0, map width - screen width] with min applied last; e.g. 480 px
 * map, 240 screen, offsetX 120, x = 500: 380 clamps to 240.
 */
public int clampX(int x) {
	return (short) Math
			.min((short) Math.max((short) (x - offsetX), 0), mapSize[0]
					* tileWidth - screenWidth);
}

public int clampY(int y) {
	return (short) Math
			.min((short) Math.max((short) (y - offsetY), 0), mapSize[1]
					* tileHeight - screenHeight);
}

/**
 * Each axis steps at most scrollStep toward target minus offset, snapping once within a step, then
 * clamps as clampX does; e.g. offsetX 120, scrollX 0, targetX 200, step 10 gives scrollX 10.
 */
public void followTarget(int targetX, int targetY) {

	if (Math.abs(targetX - scrollX - offsetX) > scrollStep) {
		if (targetX - scrollX - offsetX >= scrollStep) {
			scrollX += scrollStep;
		} else {
			scrollX -= scrollStep;
		}
	} else {
		scrollX = (short) (targetX - offsetX);
	}
	scrollX = (short) Math.max(scrollX, 0);
	scrollX = (short) Math
			.min(scrollX, mapSize[0] * tileWidth - screenWidth);
	if (Math.abs(targetY - scrollY - offsetY) > scrollStep) {
		if (targetY - scrollY - offsetY >= scrollStep) {
			scrollY += scrollStep;
		} else {
			scrollY -= scrollStep;
		}
	} else {
		scrollY = (short) (targetY - offsetY);
	}
	scrollY = (short) Math.max(scrollY, 0);
	scrollY = (short) Math
			.min(scrollY, mapSize[1] * tileHeight - screenHeight);
	
	if (eventPending && isNear(targetX, targetY)) {
		eventPending = false;
		firePendingEvent();
	}
}

/**
 * Computes the same clamped goal as clampX and clampY and is true when the scroll lies within 5 px
 * of it on both axes.
 */
public boolean isNear(int targetX, int targetY) {
	int range = 6;
	short px = (short) Math.min((short) Math.max((short) (targetX - offsetX), 0), mapSize[0]
			* tileWidth - screenWidth);
	short py = (short) Math.min((short) Math.max((short) (targetY - offsetY), 0), mapSize[1]
			* tileHeight - screenHeight);
	if (Math.abs(scrollX - px) < range
			&& Math.abs(scrollY - py) < range) {
		return true;
	}
	return false;
}

public void setPendingEvent(ScriptRunner event, String name) {
	pendingEvent = event;
	pendingEventName = name;
}

public void firePendingEvent() {
	if (pendingEvent != null) {
		pendingEvent.jumpTo(pendingEventName);
		pendingEvent = null;
		pendingEventName = null;
	}
}

/**
 * x and y are map pixels. True when no layers exist; false outside the map or on an empty layer-1
 * cell. Otherwise walkable only if the layer-1 tile's tileIds entry passes DrawQueue.testBit for
 * bit 15 and the layer-0 cell is empty or passes too.
 */
public boolean isWalkable(int x, int y) {
	if (tileLayers == null) {
		return true;
	}
	if (x < 0 || x >= mapSize[0] * tileWidth || y < 0
			|| y >= mapSize[1] * tileHeight) {
		return false;
	}
	if (getLayerTile(x, y, 1) == -1) {
		return false;
	}
	if (DrawQueue.testBit(tileIds[1][getTileIndex(getLayerTile(x, y, 1)) ], (byte) 15)) {
		if (getLayerTile(x, y, 0) == -1) {
			return true;
		}
		if (DrawQueue.testBit(tileIds[0][getTileIndex(getLayerTile(x, y, 0)) ],
				(byte) 15)) {
			return true;
		}
	}
	return false;
}

/**
 * E.g. 16 px tiles, 20 rows, (40, 70): column 2, row 4, index 44. Out of range gives -1, the same
 * as an empty cell.
 */
public static byte getLayerTile(int x, int y, int layer) {
	int index = (x / tileWidth) * mapSize[1] + y / tileHeight;
	if (index < 0 || index >= tileLayers[layer].length) {
		return -1;
	}
	return tileLayers[layer][index];
}

/**
 * The sign-extended byte still yields 0 to 3, e.g. -123 (0x85) >> 6 is -2, and -2 & 3 is 2.
 */
public static int getTileRotation(int tile) {
	return tile >> 6 & 0x03;
}

/**
 * Leaves bit 6 of the byte, e.g. 0x40 gives 1; that bit is also the rotation's low bit.
 */
public static int getTileFlag(int tile) {
	return tile << 1 >> 7 & 0x01;
}

public static int getTileIndex(int tile) {
	return tile & 0x3f;
}

static int unsignedByte(byte b) {
	int value = b;
	if (b < 0) {
		value += 256;
	}
	return value;
}

public void preloadBattleBg() {
	switch (BattleScene.MENU_ICONS[battleBg]) {
	case 4:
		DrawQueue.getSprite(4);
		break;
	case 5:
		DrawQueue.getSprite(5);
		break;
	case 6:
		DrawQueue.getSprite(6);
		break;
	case 7:
		DrawQueue.getSprite(7);
		break;
	case 8:
		DrawQueue.getSprite(8);
		break;
	}
}

/**
 * Starts at scrollX * spriteValue / 100, steps right by whole widths until within one width of
 * scrollX, then draws screenWidth / width + 2 copies; e.g. scrollX 300, spriteValue 50, width 64:
 * 150, 214, 278.
 */
public static void drawTiledRow(int sprite, int y, int spriteValue,
		int mode) {
	int width = DrawQueue.getSprite(sprite).getWidth();
	int height = DrawQueue.getSprite(sprite).getHeight();
	int countW = (int) screenWidth / width + 2;

	int startX = scrollX * spriteValue * 10 / 1000;

	while (scrollX - startX >= width) {
		startX += width;
	}
	int tile;
	for (tile = 0; tile < countW; tile++) {
		DrawQueue.drawSpriteRegion(sprite, startX + tile * width, y, 0,
				0, width, height, 20,
				(byte) 0, mode);
	}
}

int findSpriteIndex(int value) {
	int i;
	for (i = 0; i < spriteTable.length; i++) {
		if (spriteTable[i][0] == value) {
			return i;
		}
	}
	return -1;
}

/**
 * First object in table order whose box holds the point: x in [ox, ox + w), y strictly between oy
 * - h and oy; zero-width or zero-height sprites never hit. E.g. id 5 (16x8) at (100, 200) is hit
 * by (105, 195), not (105, 200).
 */
public int findObjectAt(int x, int y) {
	if(placedObjects==null)
		return -1;
	for (int i = 0; i < placedObjects.length; i++) {
		int j = findSpriteIndex(placedObjects[i][0]);
		if (j == -1) {
			continue;
		}
		short w = spriteTable[j][4];
		short h = spriteTable[j][5];
		if (w == 0 || h == 0) {
			continue;
		}
		if (x >= placedObjects[i][1] && x < placedObjects[i][1] + w
				&& y < placedObjects[i][2] && y > placedObjects[i][2] - h) {
			return i;
		}
	}
	return -1;
}

public static int getTileId(int tile) {
	return tile & 0x3f;
}

public int getTileIdAt(int x, int y, int layer) {
	return getTileId(getLayerTile(x, y, layer));
}

/**
 * Layout: unsigned column and row counts, signed tile width and height, the cells, a short name
 * count, then per name a length byte, its bytes and a short id. Failures are printed, leaving the
 * layer partly filled.
 */
public void loadLayer(String name, int layer) {
	DataInputStream s = new DataInputStream(new ByteArrayInputStream(
			DrawQueue.loadMap(name)));
	try {
		mapSize[0] = DrawQueue.toUnsigned(s.readByte());
		mapSize[1] = DrawQueue.toUnsigned(s.readByte());
		tileWidth = s.readByte();
		tileHeight = s.readByte();
		int size = mapSize[0] * mapSize[1];
		tileLayers[layer] = new byte[size];
		s.read(tileLayers[layer]);
		for (int i = 0; i < tileLayers[layer].length; i++) {
			tileLayers[layer][i] = tileLayers[layer][i];
		}
		short count = s.readShort();
		tileNames[layer] = new String[count];
		tileIds[layer] = new short[count];
		for (int i = 0; i < count; i++) {
			byte[] bs = new byte[s.readByte()];
			s.read(bs);
			tileNames[layer][i] = new String(bs);
			tileIds[layer][i] = s.readShort();
		}
	} catch (Exception e) {
		System.out.println(new StringBuffer().append("map error:").append(
				layer).toString());
		e.printStackTrace();
	}
}

/**
 * Covers screen / tile + 2 columns and rows, e.g. 17 by 22 for 240x320 with 16 px tiles. Per
 * column, layer 1 (images 800 + index) goes first with empty cells painted black, then layer 0
 * (400 + index) over it.
 */
public void drawMap(Graphics g) {
	int startIndex = scrollX / tileWidth * mapSize[1] + scrollY
			/ tileHeight;
	int cols = screenWidth / tileWidth + 2;
	int rows = screenHeight / tileHeight + 2;
	for (int col = 0; col < cols; col++) {
		int colStart = startIndex + col * mapSize[1];
		for (int r = colStart; r < colStart + rows; r++) {
			if (r >= tileLayers[1].length || r < 0) {
				continue;
			}
			int tile = getTileIndex(tileLayers[1][r]);
			int px = (r / mapSize[1]) * tileWidth;
			int py = (r % mapSize[1]) * tileHeight;
			if (tileLayers[1][r] == -1) {
				g.setColor(0);
				g.fillRect(px - scrollX, py - scrollY, tileWidth,
						tileHeight);
			} else {
				DrawQueue.drawTileImage(g, 800 + tile, px
						- scrollX, py - scrollY, 0, 0, tileWidth,
						tileHeight, 20,
						getTileRotation(tileLayers[1][r]));
			}
		}
		for (int r = colStart; r < colStart + rows; r++) {
			if (r >= tileLayers[0].length || r < 0
					|| tileLayers[0][r] == -1) {
				continue;
			}
			int tile = getTileIndex(tileLayers[0][r]);
			int px = (r / mapSize[1]) * tileWidth;
			int py = (r % mapSize[1]) * tileHeight;
			DrawQueue.drawTileImage(g, 400 + tile, px - scrollX,
					py - scrollY, 0, 0, tileWidth, tileHeight,
					20, getTileRotation(tileLayers[0][r]));
		}
	}
}

void drawPlaceholder() {
}
/*
 * 根据格游地图读取对应的断点坐标表
 */
void loadCheckpoint(int row) {
	checkpoints = null;
	String path = new StringBuffer().append("/data/ck").append(row).append(".bin").toString();
	checkpoints = game.readShortTable(path);
}

/**
 * Modes 0 and 2 draw image 165, modes 1 and 3 image 164; transform is 0 for modes 0 and 3, else
 * the mode itself; depth is y + 22 for mode 0, else 30.
 */
void drawCheckpoints() {
	if(checkpoints==null)
		return;
	for (int i = 0; i < checkpoints.length; i++) {
		short x = checkpoints[i][1];
		short y = checkpoints[i][2];
		short mode = checkpoints[i][3];
		int frame = BattleUi.animTick % 3;
		
        switch (mode) {
            case 0:
            case 2:
                DrawQueue.drawSprite(165, x, y, 36,  mode == 0 ? (byte) 0 : (byte) 2, mode  == 0 ? y + OFFSET_MID - 8 : OFFSET_MID  );
                break;

            case 1:
            case 3:
                DrawQueue.drawSprite(164, x, y, 36, mode == 3 ? (byte) 0 : (byte) 1, OFFSET_MID  );
                break;
        }
	}
}

// 仅读取怪物表数据, 不绘制
void drawMonsters() {
	
	if(monsterTable==null)
		return;
	for (int i = 0; i < monsterTable.length; i++) {
		short j = monsterTable[i][1];
		short k = monsterTable[i][2];
		byte mode = (byte) monsterTable[i][3];
		short value = monsterTable[i][0];
	}
}
/*
 * 碰撞函数
 */
byte findMonsterAt(int x, int y) {
	// The hit box is 16x16 for type 2, and for types 0 and 1 only when frame is 1; other rows are
	// skipped. It sits on y as its bottom edge, as in findObjectAt.
	if(monsterTable==null)
		return -1;
	for (int i = 0; i < monsterTable.length; i++) {
		
		short type = monsterTable[i][0];
		short j = monsterTable[i][1];
		short k = monsterTable[i][2];
		short frame = monsterTable[i][4];
		int i1 = 0;
		int j1 = 0;
		switch (type) {
		case 0:
		case 1:
			if (frame == 1) {
				i1 = 16;
				j1 = 16;
			}
			break;
		case 2:
			i1 = 16;
			j1 = 16;
			break;
		}

		if (i1 == 0 || j1 == 0) {
			continue;
		}
		if (x >= j && x < j + i1 && y < k && y > k - j1) {
			return (byte) i;
		}
	}
	return -1;
}

/**
 * Alternates two 14 px frames every two ticks: source x 0 while animTick % 4 is 0 or 1, 14 while
 * it is 2 or 3; drawn at depth 1500.
 */
private void drawSelection() {
	if(Camera.selectedIndex==-1||selectedIndex != mapId)
		return;
	DrawQueue.drawSpriteRegion(268,
					markerX + 1, markerY,
					BattleUi.animTick % 4 < 2 ? 0 : 14, 0, 14, 35,
					36, (byte) 0, 1500);
}

}
