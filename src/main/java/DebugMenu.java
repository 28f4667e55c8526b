/*
 * Draws and drives an in-game debug menu whose current page is held in `screen`. Each frame
 * `paintMenu` hands off to one page's draw method, and `onKeyPressed`/`onKeyReleased` edit the
 * shared state those pages read. `setMode` switches pages and resets the shared `selected` cursor.
 * Holding a direction sets a scroll flag: the press moves once, then each painted frame counts
 * `repeatDelay` down and moves every frame once it reaches zero, and release clears the flag and
 * restores the delay to 8. The two map pages need `enterMapView` first, which builds a wrap-around
 * tile buffer that `drawScrolledMap` refills only where the view has moved.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DebugMenu
{
	GameMain game;
	MapScreen map;
	/**
	 * Incremented once per call of `paintMenu` and once per call of `drawStats`. Draw code takes
	 * it modulo 2, 3, 4 or 10 to blink highlights.
	 */
	private int frameCounter;
	/**
	 * Values stored in `screen`. `paintMenu` and `onKeyPressed` switch on them.
	 */
	private static final byte
			MODE_MAIN = 0,
			MODE_LEVEL = 1,
			MODE_MAP_INFO = 2,
			MODE_SPIRIT_INFO = 3,
			MODE_TOGGLES = 4,
			MODE_SPIRIT_EDIT = 5,
			MODE_SYSTEM = 6,
			MODE_INIT_LEVEL = 7,
			MODE_MAP_VIEW = 8,
			MODE_PLACE_SPIRIT = 9;
	/**
	 * Field initializers run during construction, so `GameCanvas.font` must exist before a
	 * `DebugMenu` is created.
	 */
	private int fontHeight = GameCanvas.font.getHeight();
	private static final String versionText = "[#] 1.0";
	/**
	 * Cursor shared by every page: the menu row, the event index, the digit position, the spirit
	 * row or the toggle row. `setMode` sets it back to 0.
	 */
	private int selected;
	private int screen;
	public static boolean menuOpen;
	private String[] menuItems =
	{
			"脚本事件", "设置关卡", "地图属性", "精灵属性", "系统信息", "常用功能", "增加金钱", "增加经验", };
	/**
	 * Three decimal digits, most significant first, that `digitsToInt` turns into a scene number
	 * from 0 to 999.
	 */
	private int[] codeDigits =
	{ 0, 0, 0 };
	/**
	 * View position saved by `enterMapView` and given back to `MapScreen.setScrollPos` when a map
	 * page is left.
	 */
	int savedScrollX;
	int savedScrollY;
	/**
	 * In map view, `#` flips this, `*` flips `showTiles` and `0` flips `showGrid`. The flags gate
	 * `drawHook`, `drawGridLines` and `drawTileGrid` respectively.
	 */
	boolean showOverlay = true;
	boolean showGrid = true;
	boolean showTiles = true;
	int cursorX;
	int cursorY;
	/**
	 * Number of event rows per page of the event list. The page starts at the multiple of this
	 * value at or below `selected`.
	 */
	private int rowsPerPage = 15;
	/**
	 * Set while a direction key is held down. Each painted frame then decrements `repeatDelay` and
	 * moves the cursor.
	 */
	private boolean scrollUp;
	private boolean scrollDown;
	private boolean scrollLeft;
	private boolean scrollRight;
	/**
	 * Index into `GameMain.npcs` of the spirit being viewed or placed, copied from `selected` when
	 * a row is chosen.
	 */
	byte selectedSpirit;
	String[] toggleNames =
	{ "内存监视", "精灵标记", "游戏速度", "地图网格", "触雷开关" };
	String[] toggleHelp =
	{
			"打印内存使用情况和绘图次数",
			"在每个精灵身上标记出精灵的ID",
			"可以按1，3键改变游戏速度",
			"显示地图网格",
			"关闭/开启地图上的明雷" };
	/**
	 * Uses the same index as `toggleNames`: 0 memory, 1 spirit IDs, 2 speed, 3 grid, 4 mines.
	 * `drawStats` reads each slot.
	 */
	boolean[] enabledOverlays = new boolean[toggleNames.length];
	/**
	 * Values written to `GameMIDlet.frameDelay`. `zoomIndex` selects among them and starts at 1,
	 * which gives 70.
	 */
	private short[] zoomSteps =
	{ 30, 70, 90, 120, 300, 500, 1000 };
	private byte zoomIndex = 1;
	/**
	 * Frames to wait before a held key starts repeating. It is shared by all directions and reset
	 * to 8 on every release.
	 */
	int repeatDelay = 8;
	/**
	 * Off-screen image whose pixels wrap in both axes. The tile at column x and row y sits at
	 * (x*tileWidth mod `mapBufferW`, y*tileHeight mod `mapBufferH`).
	 */
	Image mapBuffer;
	int mapBufferW, mapBufferH;
	/**
	 * When true, the next `drawScrolledMap` repaints the whole visible range instead of only the
	 * strips that just came into view.
	 */
	boolean bufferDirty;
	/**
	 * First and last tile column (`bufferX`, `bufferXEnd`) and row (`bufferY`, `bufferYEnd`) that
	 * the buffer currently holds.
	 */
	int bufferX, bufferY, bufferXEnd, bufferYEnd;

	public DebugMenu(GameMain game)
	{
		this.game = game;
		// Keeps the `GameMain.screen` object as it stands at construction. Later changes to that
		// static are not seen through `map`.
		map = GameMain.screen;
	}

	private void drawMainMenu(int x, int y, int layer)
	{
		fillBackground(0, layer);

		String[] hints =
		{
				"查看、设置、脚本事件",
				"设置开始游戏的关卡，跳关",
				"查看地图属性，装饰，切片属性等",
				"查看、设置精灵属性",
				"查看常见的系统变量值",
				"常用功能合集",
				"每次点击增加一万金钱",
				"每次点击增加一万经验", };
		int lineH = fontHeight + 2;
		for (int i = 0; i < menuItems.length; i++)
		{
			// The spirit item is greyed out while `GameMain.npcs` is null, and `onKeyPressed` then
			// refuses to open it. Otherwise the selected row is yellow and the rest are white.
			int color = (i == 3 && !hasCharacters()) ? 0x999999 : (i != selected) ? 0xffffff : 0xffff33;
			SpriteRenderer.draw((byte) 4, menuItems[i], x + 20, y + 30 + i * lineH, Graphics.LEFT | Graphics.BOTTOM, color, layer);
		}
		SpriteRenderer.draw((byte) 4, hints[selected], x + 20, y + 320 - 80, Graphics.LEFT | Graphics.BOTTOM, 0xfff8a9, layer);
		// Underlines the selected item. Its width is estimated as one `fontHeight` per character.
		SpriteRenderer.draw((byte) 1, x + 18, y + 32 + selected * lineH, fontHeight * menuItems[selected].length(), 1, true, Graphics.LEFT | Graphics.BOTTOM, 0xffffff, layer);
		drawSoftKeys("确定", "退出", layer);
	}

	private boolean hasCharacters()
	{
		return GameMain.npcs != null;
	}

	private void drawInitLevel(int x, int y, int layer)
	{
		fillBackground(0, layer);
		String[] hints =
		{ "请选择初始化关卡" };
		for (int i = 0; i < hints.length; i++) SpriteRenderer.draw((byte) 4, hints[i], x + 120, y + 30 + i * 15, Graphics.HCENTER | Graphics.BOTTOM, 0xfff8a9, layer);
		for (int i = 0; i < codeDigits.length; i++) SpriteRenderer.draw((byte) 4, codeDigits[i] + "", x + 90 + i * 20, y + 100, Graphics.LEFT | Graphics.BOTTOM, 0xffffff, layer);
		// The two asterisks above and below the chosen digit move one pixel apart and back on
		// alternate frames.
		SpriteRenderer.draw((byte) 4, "*", x + 90 + selected * 20, y + 80 + ((frameCounter % 2 == 0) ? -1 : 0), Graphics.LEFT | Graphics.BOTTOM, 0xffffff, layer);
		SpriteRenderer.draw((byte) 4, "*", x + 90 + selected * 20, y + 105 + ((frameCounter % 2 == 0) ? 1 : 0), Graphics.LEFT | Graphics.TOP, 0xffffff, layer);
		// The jump label is shown only when `GameCanvas.state` is positive. The confirm key still
		// requests the scene in any state.
		drawSoftKeys(GameCanvas.state > 0 ? "跳至此关" : "", "更改", layer);
	}

	/**
	 * Reads the digits as a base-10 number, most significant first. For example, {1, 2, 3} gives
	 * 1*100 + 2*10 + 3*1 = 123.
	 */
	private int digitsToInt(int[] digits)
	{
		int result = 0;
		for (int i = 0; i < digits.length; i++) result += digits[i] * power(10, digits.length - 1 - i);
		return result;
	}

	/**
	 * Multiplies by `base` `exp` times, so any `exp` of 0 or below returns 1. For example,
	 * power(10, 2) = 100.
	 */
	static int power(int base, int exp)
	{
		int result = 1;
		for (int i = 0; i < exp; i++) result *= base;
		return result;
	}

	private void drawMapInfo(int x, int y, int layer)
	{
		String[] lines =
		{
				"地图序号 ： " + map.mapId,
				"地图名称 ： " + map.mapName,
				"地图文件 ： " + ((GameMain.screen.mapFile == null) ? "null" : map.mapFile + "a.dat"),
				"背景音乐 ： " + map.bgmId,
				"战斗背景 ： " + map.battleBg,
				"敌人等级 ： " + map.enemyLevel,
				"敌人类型 ： " + bytesToString(map.enemyIds) };
		fillBackground(0, layer);
		for (int i = 0; i < lines.length; i++) SpriteRenderer.draw((byte) 4, lines[i], x + 20, y + 30 + i * 15, Graphics.LEFT | Graphics.BOTTOM, 0xffffff, layer);
		// The global-map label is offered only when map layer 0 is loaded, the same test the
		// confirm key makes before entering map view.
		drawSoftKeys((MapScreen.mapLayers[0] == null) ? "" : "全局地图", "返回", layer);
	}

	/**
	 * Returns null for a null array. Otherwise every value is followed by a comma, so {3, 7}
	 * becomes "3,7,".
	 */
	private String bytesToString(byte[] bytes)
	{
		String s = null;
		if (bytes != null)
		{
			s = new String("");
			for (int i = 0; i < bytes.length; i++) s = s + bytes[i] + ",";
			return s;
		}
		else return s;
	}

	/**
	 * Saves the view position before zeroing it so that leaving the page can restore it. Building
	 * the buffer also marks it dirty, so the first map frame is drawn in full.
	 */
	private void enterMapView()
	{
		createBuffer();
		savedScrollX = MapScreen.viewX;
		savedScrollY = MapScreen.viewY;
		MapScreen.viewX = 0;
		MapScreen.viewY = 0;
		cursorX = 0;
		cursorY = 0;
	}

	/**
	 * Labels are placed relative to `viewX`/`viewY` so they stay fixed on screen while the view
	 * scrolls. Tile coordinates come from integer division of the pixel cursor.
	 */
	private void drawCoordinates(int layer)
	{
		SpriteRenderer.draw((byte) 4, "坐标 (" + cursorX + "," + cursorY + ")", MapScreen.viewX + 2, MapScreen.viewY + 2, Graphics.LEFT | Graphics.TOP, 0x000000, 0xe5d56f, layer);
		SpriteRenderer.draw((byte) 4, "格子 (" + cursorX / MapScreen.tileWidth + "," + cursorY / MapScreen.tileHeight + ")", MapScreen.viewX + MapScreen.screenWidth - 2, MapScreen.viewY + 2, Graphics.RIGHT | Graphics.TOP, 0x000000, 0xe5d56f, layer);
		String[] hints =
		{
				"[#] 装饰",
				"[0] 阻挡",
				"[*] 网格",
		};
		for (int i = 0; i < hints.length; i++) SpriteRenderer.draw((byte) 4, hints[i], MapScreen.viewX + 2, MapScreen.viewY + MapScreen.screenHeight - 2 - 15 * i, Graphics.LEFT | Graphics.BOTTOM, 0x000000, 0xe5d56f, layer);
	}

	private void drawTileGrid(int layer)
	{
		// 屏幕左上角所在格子的序号（按列存放）
		int startIndex = MapScreen.viewX / MapScreen.tileWidth * MapScreen.mapSize[1] + MapScreen.viewY / MapScreen.tileHeight;
		// Two extra columns and rows cover tiles that are only partly visible at the left/right
		// and top/bottom edges.
		int cols = MapScreen.screenWidth / MapScreen.tileWidth + 2;
		int rows = MapScreen.screenHeight / MapScreen.tileHeight + 2;
		for (int col = 0; col < cols; col++)
		{
			// Tiles are stored column after column, so moving one column to the right adds
			// `mapSize[1]` to the index. For example, with 20 rows, view (32, 48) and 16-pixel
			// tiles, the start is 2*20 + 3 = 43.
			int first = startIndex + col * MapScreen.mapSize[1];
			for (int idx = first; idx < first + rows; idx++)
			{
				// Indices before the start or past the end of the layer-1 array are skipped.
				if (idx >= MapScreen.mapLayers[1].length || idx < 0) continue;
				// The quotient of the index is the column and the remainder is the row. Index 43
				// with 20 rows is column 2, row 3, which is pixel (32, 48) for 16-pixel tiles.
				int tileX = idx / MapScreen.mapSize[1] * MapScreen.tileWidth;
				int tileY = idx % MapScreen.mapSize[1] * MapScreen.tileHeight;
				// Walkability is tested at the tile's centre pixel. Blocked tiles get an outline
				// that is red for 5 frames, then pale yellow for 5.
				if (!map.isWalkable(tileX + MapScreen.tileWidth / 2, tileY + MapScreen.tileHeight / 2)) SpriteRenderer.draw((byte) 1, tileX, tileY, MapScreen.tileWidth, MapScreen.tileHeight, false, Graphics.LEFT | Graphics.TOP, (frameCounter % 10 < 5) ? 0xff0000 : 0xffff99, layer);
			}
		}
	}

	private void drawHook()
	{
	}

	/**
	 * Draw order sets the stacking: map, then layer-30 overlays, then the layer-9999 cursor and
	 * labels. The held-key movement after the drawing takes effect on the next frame.
	 */
	private void paintMapView(Graphics g)
	{
		drawScrolledMap(g, MapScreen.viewX, MapScreen.viewY);
		drawCoordinates(9999);
		if (showTiles) drawGridLines(30);
		if (showGrid) drawTileGrid(30);
		if (showOverlay) drawHook();
		drawCursor(9999);
		map.scrollTo(cursorX, cursorY);
		if (scrollUp)
		{
			// The cursor moves only once `repeatDelay` has counted down to zero or below. After
			// that it moves one tile every frame until release.
			if (--repeatDelay <= 0) cursorY -= MapScreen.tileHeight;
			cursorY = Math.max(0, cursorY);
		}
		if (scrollDown)
		{
			if (--repeatDelay <= 0) cursorY += MapScreen.tileHeight;
			// Clamped to the top of the last row. For example, 20 rows of 16 pixels allow at most
			// (20 - 1) * 16 = 304.
			cursorY = Math.min(cursorY, (MapScreen.mapSize[1] - 1) * MapScreen.tileHeight);
		}
		if (scrollLeft)
		{
			if (--repeatDelay <= 0) cursorX -= MapScreen.tileWidth;
			cursorX = Math.max(0, cursorX);
		}
		if (scrollRight)
		{
			if (--repeatDelay <= 0) cursorX += MapScreen.tileWidth;
			cursorX = Math.min(cursorX, (MapScreen.mapSize[0] - 1) * MapScreen.tileWidth);
		}
		drawSoftKeys("", "返回", 9999);
	}

	private void drawCursor(int layer)
	{
		// Draws a filled 8x8 circle inset 4 pixels into the cursor's tile, alternating between red
		// and pale yellow every 2 frames.
		SpriteRenderer.draw((byte) 2, cursorX + 4, cursorY + 4, 8, 8, 0, 360, true, Graphics.LEFT | Graphics.TOP, (frameCounter % 4 < 2) ? 0xff0000 : 0xffff99, layer);
	}

	private void drawEventList(int x, int y, int layer)
	{
		fillBackground(0, layer);
		String[] headers =
		{ "事件ID", "事件值" };
		int lineH = 15;
		for (int i = 0; i < headers.length; i++) SpriteRenderer.draw((byte) 4, headers[i], x + 60 + i * 240 / 2, y + 30, Graphics.HCENTER | Graphics.BOTTOM, 0xe5d56f, layer);
		// Shows the page containing `selected`. For example, with 15 rows and `selected` 37, the
		// page starts at 30 and lists events 30 to 44, cut off at the array length.
		for (int idx = (selected / rowsPerPage) * rowsPerPage; idx < Math.min(((selected / rowsPerPage) * rowsPerPage + rowsPerPage), EventData.eventValues.length); idx++)
		{
			SpriteRenderer.draw((byte) 4, "event[" + idx + "] : ", x + 60, y + 50 + (idx % rowsPerPage) * lineH, Graphics.HCENTER | Graphics.BOTTOM, 0xffffff, layer);
			// Non-zero event values are drawn in green so set flags stand out.
			SpriteRenderer.draw((byte) 4, EventData.eventValues[idx] + "", x + 180, y + 50 + (idx % rowsPerPage) * lineH, Graphics.HCENTER | Graphics.BOTTOM, (EventData.eventValues[idx] == 0) ? 0xffffff : 0x33ff33, layer);
		}
		SpriteRenderer.draw((byte) 1, x + 10, y + 58 + (selected % rowsPerPage) * lineH, 200, 1, true, Graphics.LEFT | Graphics.BOTTOM, 0xffffff, layer);
		SpriteRenderer.draw((byte) 4, selected + " / " + EventData.eventValues.length, x + 120, y + 320 - 10, Graphics.HCENTER | Graphics.BOTTOM, 0xffffff, layer);
		if (selected >= rowsPerPage) SpriteRenderer.draw((byte) 4, "<<", x + 60, y + 320 - 10, Graphics.HCENTER | Graphics.BOTTOM, (frameCounter % 3 == 0) ? 0xffffff : 0xff0000, layer);
		// The `>>` marker is hidden only on the last page. For example, with 100 events the limit
		// is 90, so it disappears when `selected` is 91 to 99.
		if (selected <= (EventData.eventValues.length / rowsPerPage) * rowsPerPage) SpriteRenderer.draw((byte) 4, ">>", x + 180, y + 320 - 10, Graphics.HCENTER | Graphics.BOTTOM, (frameCounter % 3 == 0) ? 0xffffff : 0xff0000, layer);
		if (scrollUp)
		{
			// Same held-key repeat as the map cursor, stepping one event per frame. The result is
			// clamped to the range 0 to length-1.
			if (--repeatDelay <= 0) selected--;
			selected = Math.max(0, selected);
		}
		if (scrollDown)
		{
			if (--repeatDelay <= 0) selected++;
			selected = Math.min(selected, EventData.eventValues.length - 1);
		}
		drawSoftKeys("修改", "返回", layer);
	}

	private void drawSpiritList(int x, int y, int layer)
	{
		// Nothing is drawn, not even the background, while there are no spirits.
		if (GameMain.npcs == null) return;
		fillBackground(0, layer);
		int lineH = 15;
		String[] headers =
		{ "精灵ID", "名称", "可见", "整格" };
		for (int i = 0; i < headers.length; i++) SpriteRenderer.draw((byte) 4, headers[i], x + 50 + i * 50, y + 30, Graphics.HCENTER | Graphics.BOTTOM, 0xe5d56f, layer);
		// Every spirit is listed on a single page with no paging, one 15-pixel row each.
		for (int i = 0; i < GameMain.npcs.length; i++)
		{
			SpriteRenderer.draw((byte) 4, i + "", x + 50, y + 50 + i * lineH, Graphics.HCENTER | Graphics.BOTTOM, 0xffffff, layer);
			SpriteRenderer.draw((byte) 4, GameMain.npcs[i].name, x + 100, y + 50 + i * lineH, Graphics.HCENTER | Graphics.BOTTOM, 0xffffff, layer);
			SpriteRenderer.draw((byte) 4, GameMain.npcs[i].visible + "", x + 150, y + 50 + i * lineH, Graphics.HCENTER | Graphics.BOTTOM, 0xffffff, layer);
			SpriteRenderer.draw((byte) 4, isAligned(GameMain.npcs[i]) + "", x + 200, y + 50 + i * lineH, Graphics.HCENTER | Graphics.BOTTOM, isAligned(GameMain.npcs[i]) ? 0xffffff : 0xff0000, layer);
		}
		SpriteRenderer.draw((byte) 4, "[0]设置当前控制精灵", x + 120, y + 320 - fontHeight / 2 - 2, Graphics.HCENTER | Graphics.BOTTOM, 0xffffff, layer);
		// The asterisk marks `GameMain.currentNpc`, which the 0 key sets. It is separate from the
		// underline at `selected`.
		SpriteRenderer.draw((byte) 4, "*", x + 30, y + 50 + GameMain.currentNpc * lineH, Graphics.HCENTER | Graphics.BOTTOM, (frameCounter % 2 == 0) ? 0xffffff : 0xff0000, layer);
		SpriteRenderer.draw((byte) 1, x + 10, y + 58 + selected * lineH, 220, 1, true, Graphics.LEFT | Graphics.BOTTOM, 0xffffff, layer);
		drawSoftKeys("查看", "返回", layer);
	}

	/**
	 * True only when both coordinates are exact multiples of the tile size. With 16-pixel tiles, x
	 * = 48 passes and x = 50 does not.
	 */
	boolean isAligned(Actor actor)
	{
		return ((actor.x % MapScreen.tileWidth == 0) && (actor.y % MapScreen.tileHeight == 0));
	}

	private void drawSpiritInfo(Actor actor, int x, int y, int layer)
	{
		String[] dirs =
		{ "上", "右", "下", "左" };
		// `dirs` is indexed by `actor.dir`, so this page needs `dir` to be 0 to 3 (up, right,
		// down, left).
		String[] lines =
		{
				"序号 ： " + actor.typeId,
				"坐标 ： (" + actor.x + " , " + actor.y + ")" + "(" + actor.x / MapScreen.tileWidth + " , " + actor.y / MapScreen.tileHeight + ")",
				"面向 ： " + dirs[actor.dir],
				"状态 ： " + actor.curState,
				"步长 ： " + actor.stepPixels + " 像素" + ((actor.stepPixels >= MapScreen.tileWidth) ? "（值过大）" : ""),
				"行动 ： " + actor.motionType,
				"图片 ： s" + actor.spriteType + ".png",
				"索引 ： " + actor.animIndex };
		fillBackground(0, layer);
		for (int i = 0; i < lines.length; i++) SpriteRenderer.draw((byte) 4, lines[i], x + 20, y + 30 + i * 15, Graphics.LEFT | Graphics.BOTTOM, 0xffffff, layer);
		drawSoftKeys("设置", "返回", layer);
	}

	/**
	 * Works like `paintMapView`, except the grid and blocked-tile layers are always drawn. It also
	 * shows whether the chosen spirit is visible, which the 0 key toggles.
	 */
	private void paintPlaceSpirit(Graphics g)
	{
		drawScrolledMap(g, MapScreen.viewX, MapScreen.viewY);
		SpriteRenderer.draw((byte) 4, "坐标 (" + cursorX + "," + cursorY + ")", MapScreen.viewX + 2, MapScreen.viewY + 2, Graphics.LEFT | Graphics.TOP, 0x000000, 0xe5d56f, 9999);
		SpriteRenderer.draw((byte) 4, "格子 (" + cursorX / MapScreen.tileWidth + "," + cursorY / MapScreen.tileHeight + ")", MapScreen.viewX + MapScreen.screenWidth - 2, MapScreen.viewY + 2, Graphics.RIGHT | Graphics.TOP, 0x000000, 0xe5d56f, 9999);
		SpriteRenderer.draw((byte) 4, "[0] " + (GameMain.npcs[selectedSpirit].visible ? "可见" : "隐藏"), MapScreen.viewX + MapScreen.screenWidth / 2, MapScreen.viewY + MapScreen.screenHeight - fontHeight / 2 - 2, Graphics.HCENTER | Graphics.BOTTOM, 0x000000, 0xe5d56f, 9999);
		drawGridLines(30);
		drawTileGrid(30);
		drawHook();
		drawCursor(9999);
		map.scrollTo(cursorX, cursorY);
		if (scrollUp)
		{
			if (--repeatDelay <= 0) cursorY -= MapScreen.tileHeight;
			cursorY = Math.max(0, cursorY);
		}
		if (scrollDown)
		{
			if (--repeatDelay <= 0) cursorY += MapScreen.tileHeight;
			cursorY = Math.min(cursorY, (MapScreen.mapSize[1] - 1) * MapScreen.tileHeight);
		}
		if (scrollLeft)
		{
			if (--repeatDelay <= 0) cursorX -= MapScreen.tileWidth;
			cursorX = Math.max(0, cursorX);
		}
		if (scrollRight)
		{
			if (--repeatDelay <= 0) cursorX += MapScreen.tileWidth;
			cursorX = Math.min(cursorX, (MapScreen.mapSize[0] - 1) * MapScreen.tileWidth);
		}
		drawSoftKeys("确定放置", "返回", 9999);
	}

	private void drawSystemInfo(int x, int y, int layer)
	{
		fillBackground(0, layer);
		String[] lines =
		{
				"系统暂停时间: " + 0,
				"玩家控制权: " + EventData.playerControl,
				"提示信息中: " + GameCanvas.messageShown,
				"当前运行的事件: " + EventData.currentEvent,
				"temp : " + EventData.temp,
				"焦点精灵ID: " + GameMain.currentNpc,
				"其他1: " };
		for (int i = 0; i < lines.length; i++) SpriteRenderer.draw((byte) 4, lines[i], x + 20, y + 30 + i * 15, Graphics.LEFT | Graphics.BOTTOM, 0xffffff, layer);
		drawSoftKeys("", "返回", layer);
	}

	private void drawToggles(int x, int y, int layer)
	{
		fillBackground(0, layer);
		int lineH = 15;
		for (int i = 0; i < toggleNames.length; i++)
		{
			SpriteRenderer.draw((byte) 4, toggleNames[i], x + 80, y + 50 + i * lineH, Graphics.HCENTER | Graphics.BOTTOM, 0xffffff, layer);
			SpriteRenderer.draw((byte) 4, enabledOverlays[i] ? "开启" : "关闭", x + 160, y + 50 + i * lineH, Graphics.HCENTER | Graphics.BOTTOM, 0xffffff, layer);
		}
		SpriteRenderer.draw((byte) 1, x + 10, y + 58 + selected * lineH, 220, 1, true, Graphics.LEFT | Graphics.BOTTOM, 0xffffff, layer);
		SpriteRenderer.draw((byte) 4, toggleHelp[selected], x + 20, y + 240, Graphics.LEFT | Graphics.BOTTOM, 0xfff8a9, layer);
		drawSoftKeys("确定", "返回", layer);
	}

	/**
	 * Draws the overlays switched on in `enabledOverlays` and is separate from `paintMenu`. Spirit
	 * IDs and grid lines are drawn only when `GameCanvas.state` is 7.
	 */
	public void drawStats(int x, int y, int layer)
	{
		frameCounter++;
		SpriteRenderer.draw((byte) 4, versionText, x + 120, y + 320 - fontHeight / 2 - 2, Graphics.HCENTER | Graphics.BOTTOM, 0xff0000, layer);
		if (enabledOverlays[0])
		{
			SpriteRenderer.draw((byte) 4, "总内存: " + Runtime.getRuntime().totalMemory(), x + 5, y + 10, Graphics.LEFT | Graphics.TOP, 0xff0000, layer);
			SpriteRenderer.draw((byte) 4, "剩余内存: " + Runtime.getRuntime().freeMemory(), x + 5, y + 30, Graphics.LEFT | Graphics.TOP, 0xff0000, layer);
			SpriteRenderer.draw((byte) 4, "绘图次数: " + GameCanvas.drawCount, x + 5, y + 50, Graphics.LEFT | Graphics.TOP, 0xff0000, layer);
		}
		if (enabledOverlays[1] && GameMain.npcs != null && GameCanvas.state == 7)
			for (int i = 0; i < GameMain.npcs.length; i++) SpriteRenderer.draw((byte) 4, i + "", GameMain.npcs[i].x + 4, GameMain.npcs[i].y, Graphics.LEFT | Graphics.BOTTOM, 0x000000, (frameCounter % 4 < 2) ? 0xff0000 : 0xffff99, layer);
		if (enabledOverlays[2]) SpriteRenderer.draw((byte) 4, "线程: " + GameMIDlet.frameDelay, x + 240 - 3, y + 10, Graphics.RIGHT | Graphics.TOP, 0xff0000, layer);
		if (enabledOverlays[3] && GameCanvas.state == 7) drawGridLines(30);
		if (enabledOverlays[4])
		{
		}
	}

	/**
	 * Outlines every second column and every second row as a tile-wide rectangle. Neighbouring
	 * outlines share edges, so each tile boundary gets a blue line.
	 */
	private void drawGridLines(int layer)
	{
		for (int i = 0; i < MapScreen.mapSize[0]; i += 2) SpriteRenderer.draw((byte) 1, i * MapScreen.tileWidth, 0, MapScreen.tileWidth, MapScreen.mapSize[1] * MapScreen.tileHeight, false, Graphics.LEFT | Graphics.TOP, 0xff, layer);
		for (int i = 0; i < MapScreen.mapSize[1]; i += 2) SpriteRenderer.draw((byte) 1, 0, i * MapScreen.tileHeight, MapScreen.mapSize[0] * MapScreen.tileWidth, MapScreen.tileHeight, false, Graphics.LEFT | Graphics.TOP, 0xff, layer);
	}

	/**
	 * Key 49 ('1') lowers and 51 ('3') raises `zoomIndex`, clamped to 0 to 6, and only while the
	 * speed toggle is on. The current step is written to `frameDelay` on every call, even when the
	 * toggle is off. For example, at index 1 (70), '3' gives index 2 and a delay of 90.
	 */
	public void adjustZoom(int key)
	{
		if (enabledOverlays[2])
		{
			if (key == 49) zoomIndex = (byte) ((zoomIndex == 0) ? 0 : zoomIndex - 1);
			else if (key == 51) zoomIndex = (byte) ((zoomIndex == zoomSteps.length - 1) ? zoomSteps.length - 1 : zoomIndex + 1);
		}
		GameMIDlet.frameDelay = zoomSteps[zoomIndex];
	}

	/**
	 * Only the two map pages use `g`. The other pages draw through `SpriteRenderer` at the given
	 * origin and layer.
	 */
	public void paintMenu(Graphics g, int x, int y, int layer)
	{
		frameCounter++;
		switch (screen)
		{
		case MODE_MAIN:
			drawMainMenu(x, y, layer);
			break;
		case MODE_LEVEL:
			drawEventList(x, y, layer);
			break;
		case MODE_MAP_INFO:
			drawMapInfo(x, y, layer);
			break;
		case MODE_SPIRIT_INFO:
			drawSpiritList(x, y, layer);
			break;
		case MODE_TOGGLES:
			drawToggles(x, y, layer);
			break;
		case MODE_SPIRIT_EDIT:
			// `selectedSpirit` was set when the row was chosen on the spirit list.
			drawSpiritInfo(GameMain.npcs[selectedSpirit], x, y, layer);
			break;
		case MODE_SYSTEM:
			drawSystemInfo(x, y, layer);
			break;
		case MODE_INIT_LEVEL:
			drawInitLevel(x, y, layer);
			break;
		case MODE_MAP_VIEW:
			paintMapView(g);
			break;
		case MODE_PLACE_SPIRIT:
			paintPlaceSpirit(g);
			break;
		}
	}

	// 键值：48~57为数字键0~9，负值为方向键、确认键与软键的设备键码
	public void onKeyReleased(int key)
	{
		// Releasing a direction clears its flag and puts `repeatDelay` back to 8, so the next
		// press waits again before repeating. Only the event list and the two map pages track held
		// keys.
		switch (screen)
		{
		case MODE_LEVEL:
			switch (key)
			{
			case -2:
			case 56:
				scrollDown = false;
				repeatDelay = 8;
				break;
			case -1:
			case 50:
				scrollUp = false;
				repeatDelay = 8;
				break;
			}
			break;
		case MODE_MAP_VIEW:
		case MODE_PLACE_SPIRIT:
			switch (key)
			{
			case -4:
			case 54:
				scrollRight = false;
				repeatDelay = 8;
				break;
			case -3:
			case 52:
				scrollLeft = false;
				repeatDelay = 8;
				break;
			case -2:
			case 56:
				scrollDown = false;
				repeatDelay = 8;
				break;
			case -1:
			case 50:
				scrollUp = false;
				repeatDelay = 8;
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Keys -6, -5 and 53 usually confirm and -7 goes back. Arrows or 2, 4, 6, 8 move. Each page
	 * handles only its own keys and ignores the rest.
	 */
	public void onKeyPressed(int key)
	{
		switch (screen)
		{
		case MODE_MAIN:
			switch (key)
			{
			case -7:
				menuOpen = false;
				break;
			case -6:
			case -5:
			case 53:
				switch (selected)
				{
				case 0:
					setMode(MODE_LEVEL);
					break;
				case 1:
					setMode(MODE_INIT_LEVEL);
					break;
				case 2:
					setMode(MODE_MAP_INFO);
					break;
				case 3:
					if (hasCharacters()) setMode(MODE_SPIRIT_INFO);
					break;
				case 4:
					setMode(MODE_SYSTEM);
					break;
				case 5:
					setMode(MODE_TOGGLES);
					break;
				case 6:
					// 加钱
					fillBackground(0xffffff, 10000);
					GameMain.gold += 10000;
					break;
				case 7:
					// 加经验
					if (GameMain.fighters != null)
					{
						fillBackground(0xffffff, 10000);
						// Experience goes only to the fighters whose indices are listed in
						// `activeSlots`.
						for (int i = 0; i < GameMain.activeSlots.length; i++) GameMain.fighters[GameMain.activeSlots[i]].exp += 10000;
					}
					break;
				}
				break;
			case 56:
			case 50:
			case -1:
			case -2:
				// The selection wraps around. Going up from 0 gives 7 and going down from 7 gives
				// 0.
				selected = (key == 50 || key == -1) ? (selected == 0 ? menuItems.length - 1 : selected - 1) : (selected == menuItems.length - 1 ? 0 : selected + 1);
				break;
			}
			break;
		case MODE_LEVEL:
			switch (key)
			{
			case -5:
			case 53:
				// Any non-zero value becomes 0 and 0 becomes 1.
				EventData.eventValues[selected] = (byte) ((EventData.eventValues[selected] == 0) ? 1 : 0);
				break;
			case -7:
				setMode(MODE_MAIN);
				break;
			case -1:
			case 50:
				scrollUp = true;
				// The press itself moves the selection once unless `repeatDelay` is exactly zero.
				// Repetition then comes from the draw loop.
				if (repeatDelay != 0) selected = (selected == 0) ? 0 : selected - 1;
				break;
			case -2:
			case 56:
				scrollDown = true;
				if (repeatDelay != 0) selected = (selected == EventData.eventValues.length - 1) ? EventData.eventValues.length - 1 : selected + 1;
				break;
			case -3:
			case 52:
				// Left and right jump a whole page, clamped to the first and last event.
				selected -= rowsPerPage;
				selected = Math.max(0, selected);
				break;
			case -4:
			case 54:
				selected += rowsPerPage;
				selected = Math.min(EventData.eventValues.length - 1, selected);
				break;
			}
			break;
		case MODE_INIT_LEVEL:
			switch (key)
			{
			case -6:
			case -5:
			case 53:
				// Target position and direction are set to -1 before `requestScene` is given the
				// three-digit number.
				GameMain.targetX = -1;
				GameMain.targetY = -1;
				GameMain.targetDir = -1;
				GameMain.requestScene(digitsToInt(codeDigits));
				menuOpen = false;
				break;
			case -7:
				// The number is narrowed to a byte, so values above 127 wrap. For example, 200
				// becomes -56.
				GameMain.defaultArg = (byte) digitsToInt(codeDigits);
				setMode(MODE_MAIN);
				break;
			case -2:
			case 56:
				// Down lowers the digit and up raises it, each wrapping within 0 to 9.
				codeDigits[selected] = (codeDigits[selected] == 0) ? 9 : codeDigits[selected] - 1;
				break;
			case -1:
			case 50:
				codeDigits[selected] = (codeDigits[selected] == 9) ? 0 : codeDigits[selected] + 1;
				break;
			case -3:
			case 52:
				selected = (selected == 0) ? codeDigits.length - 1 : selected - 1;
				break;
			case -4:
			case 54:
				selected = (selected == codeDigits.length - 1) ? 0 : selected + 1;
				break;
			}
			break;
		case MODE_MAP_INFO:
			switch (key)
			{
			case -7:
				setMode(MODE_MAIN);
				break;
			case -6:
			case -5:
			case 53:
				if (MapScreen.mapLayers[0] != null)
				{
					enterMapView();
					setMode(MODE_MAP_VIEW);
				}
				break;
			}
			break;
		case MODE_SPIRIT_INFO:
			switch (key)
			{
			case -1:
			case 50:
				// The list wraps within the spirit array. It is reached only while `npcs` is
				// non-null.
				selected = (selected == 0) ? GameMain.npcs.length - 1 : selected - 1;
				break;
			case -2:
			case 56:
				selected = (selected == GameMain.npcs.length - 1) ? 0 : selected + 1;
				break;
			case -6:
			case -5:
			case 53:
				selectedSpirit = (byte) selected;
				setMode(MODE_SPIRIT_EDIT);
				break;
			case -7:
				setMode(MODE_MAIN);
				break;
			case 48:
				GameMain.currentNpc = (byte) selected;
				break;
			}
			break;
		case MODE_SPIRIT_EDIT:
			switch (key)
			{
			case -6:
			case -5:
			case 53:
				enterMapView();
				// Snaps the cursor to the spirit's tile and puts it one tile above the stored y.
				// Placing adds a tile height back. For example, with 16-pixel tiles, y = 80 shows
				// the cursor at 64 and stores 64 + 16 = 80.
				cursorX = GameMain.npcs[selectedSpirit].x / MapScreen.tileWidth * MapScreen.tileWidth;
				cursorY = GameMain.npcs[selectedSpirit].y / MapScreen.tileHeight * MapScreen.tileHeight - MapScreen.tileHeight;
				setMode(MODE_PLACE_SPIRIT);
				break;
			case -7:
				setMode(MODE_SPIRIT_INFO);
				break;
			default:
				break;
			}
			break;
		case MODE_TOGGLES:
			switch (key)
			{
			case -6:
			case -5:
			case 53:
				enabledOverlays[selected] = !enabledOverlays[selected];
				break;
			case -1:
			case 50:
				selected = (selected == 0) ? toggleNames.length - 1 : selected - 1;
				break;
			case -7:
				setMode(MODE_MAIN);
				break;
			case -2:
			case 56:
				selected = (selected == toggleNames.length - 1) ? 0 : selected + 1;
				break;
			}
			break;
		case MODE_MAP_VIEW:
			switch (key)
			{
			// Character constants are the key codes of `#`, `*` and `0`.
			case '#':
				showOverlay = !showOverlay;
				break;
			case '*':
				showTiles = !showTiles;
				break;
			case '0':
				showGrid = !showGrid;
				break;
			case -1:
			case 50:
				scrollUp = true;
				if (repeatDelay != 0) cursorY = (cursorY == 0) ? 0 : cursorY - MapScreen.tileHeight;
				break;
			case -2:
			case 56:
				scrollDown = true;
				// Stops at the top of the last row. Otherwise it moves one tile down.
				if (repeatDelay != 0) cursorY = (cursorY == (MapScreen.mapSize[1] - 1) * MapScreen.tileHeight) ? (MapScreen.mapSize[1] - 1) * MapScreen.tileHeight : cursorY + MapScreen.tileHeight;
				break;
			case -3:
			case 52:
				scrollLeft = true;
				if (repeatDelay != 0) cursorX = (cursorX == 0) ? 0 : cursorX - MapScreen.tileWidth;
				break;
			case -4:
			case 54:
				scrollRight = true;
				if (repeatDelay != 0) cursorX = (cursorX == (MapScreen.mapSize[0] - 1) * MapScreen.tileWidth) ? (MapScreen.mapSize[0] - 1) * MapScreen.tileWidth : cursorX + MapScreen.tileWidth;
				break;
			case -7:
				setMode(MODE_MAP_INFO);
				// The page changes before the view scroll saved in `enterMapView` is restored.
				MapScreen.setScrollPos(savedScrollX, savedScrollY);
				break;
			}
			break;
		case MODE_PLACE_SPIRIT:
			switch (key)
			{
			case -6:
			case -5:
			case 53:
				// `updateHome` is called after the new position is written so the spirit works
				// from that spot.
				GameMain.npcs[selectedSpirit].x = cursorX;
				GameMain.npcs[selectedSpirit].y = cursorY + MapScreen.tileHeight;
				GameMain.npcs[selectedSpirit].updateHome();
				setMode(MODE_SPIRIT_INFO);
				MapScreen.setScrollPos(savedScrollX, savedScrollY);
				break;
			case '0':
				GameMain.npcs[selectedSpirit].visible = !GameMain.npcs[selectedSpirit].visible;
				break;
			case -1:
			case 50:
				scrollUp = true;
				if (repeatDelay != 0) cursorY = (cursorY == 0) ? 0 : cursorY - MapScreen.tileHeight;
				break;
			case -2:
			case 56:
				scrollDown = true;
				if (repeatDelay != 0) cursorY = (cursorY == (MapScreen.mapSize[1] - 1) * MapScreen.tileHeight) ? (MapScreen.mapSize[1] - 1) * MapScreen.tileHeight : cursorY + MapScreen.tileHeight;
				break;
			case -3:
			case 52:
				scrollLeft = true;
				if (repeatDelay != 0) cursorX = (cursorX == 0) ? 0 : cursorX - MapScreen.tileWidth;
				break;
			case -4:
			case 54:
				scrollRight = true;
				if (repeatDelay != 0) cursorX = (cursorX == (MapScreen.mapSize[0] - 1) * MapScreen.tileWidth) ? (MapScreen.mapSize[0] - 1) * MapScreen.tileWidth : cursorX + MapScreen.tileWidth;
				break;
			case -7:
				setMode(MODE_SPIRIT_INFO);
				MapScreen.setScrollPos(savedScrollX, savedScrollY);
				break;
			}
			break;
		case MODE_SYSTEM:
			switch (key)
			{
			case -7:
				setMode(MODE_MAIN);
				break;
			}
			break;
		}
	}

	/**
	 * Also reopens the menu. Because `selected` is reset, returning to the main menu always
	 * highlights the first item.
	 */
	public void setMode(byte mode)
	{
		menuOpen = true;
		screen = mode;
		selected = 0;
	}

	private void fillBackground(int color, int layer)
	{
		// Covers the screen with 20 extra pixels above and below, placed at the view offset so it
		// stays aligned while scrolling.
		SpriteRenderer.draw((byte) 1, MapScreen.viewX, MapScreen.viewY - 20, MapScreen.screenWidth, MapScreen.screenHeight + 40, true, Graphics.LEFT | Graphics.TOP, color, layer);
	}

	private void drawSoftKeys(String selectLabel, String backLabel, int layer)
	{
		// Positions assume a 240x320 screen: the left label at the bottom-left corner and the
		// right label at the bottom-right. A null label is skipped.
		if (selectLabel != null) SpriteRenderer.draw((byte) 4, selectLabel, MapScreen.viewX + 2, MapScreen.viewY + 320 - 2, Graphics.LEFT | Graphics.BOTTOM, 0xfff8a9, layer);
		if (backLabel != null) SpriteRenderer.draw((byte) 4, backLabel, MapScreen.viewX + 240 - 2, MapScreen.viewY + 320 - 2, Graphics.RIGHT | Graphics.BOTTOM, 0xfff8a9, layer);
	}

	void createBuffer()
	{
		mapBuffer = null;
		bufferDirty = true;
		// The screen size is rounded down to whole tiles and two tiles are added. For example, a
		// width of 240 with 16-pixel tiles gives 240 - 0 + 32 = 272.
		mapBufferW = MapScreen.screenWidth - MapScreen.screenWidth % MapScreen.tileWidth + MapScreen.tileWidth * 2;
		mapBufferH = MapScreen.screenHeight - MapScreen.screenHeight % MapScreen.tileHeight + MapScreen.tileHeight * 2;
		mapBuffer = Image.createImage(mapBufferW, mapBufferH);
	}

	/**
	 * Clips to the destination rectangle and draws the whole buffer shifted so buffer point (sx,
	 * sy) lands at (dx, dy). The clip is then reset to the full screen.
	 */
	void blitBuffer(Graphics g, int sx, int sy, int w, int h, int dx, int dy)
	{
		g.setClip(dx, dy, w, h);
		g.drawImage(mapBuffer, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, MapScreen.screenWidth, MapScreen.screenHeight);
	}

	/**
	 * The visible tile range is computed from the camera each call. Only columns or rows that
	 * entered since the last call are redrawn into the buffer before it is copied to the screen.
	 */
	void drawScrolledMap(Graphics g, int cameraX, int cameraY)
	{
		// 屏幕外缓冲屏的绘图对象
		Graphics bufG = mapBuffer.getGraphics();

		// 计算当前屏幕可显示区域的地图块范围
		int startX = cameraX / MapScreen.tileWidth, endX = startX + MapScreen.screenWidth / MapScreen.tileWidth + 1, startY = cameraY / MapScreen.tileHeight, endY = startY + MapScreen.screenHeight / MapScreen.tileHeight + 1;

		// 若需要刷新
		if (bufferDirty)
		{
			// 平铺绘制全部内容
			bufferDirty = false;
			drawTilesRange(bufG, startX, startY, endX, endY);
			bufferX = startX;
			bufferY = startY;
			bufferXEnd = endX;
			bufferYEnd = endY;
		}

		// 水平方向有新的地图块进入显示范围
		if (bufferX != startX)
		{
			// 刷新新进入范围的地图块
			int x = (bufferX < startX) ? bufferXEnd + 1 : startX;
			int y = (bufferX < startX) ? endX : bufferX - 1;
			drawTilesRange(bufG, x, startY, y, endY);
			bufferX = startX;
			bufferXEnd = endX;
		}

		// 垂直方向有新的地图块进入显示范围
		if (bufferY != startY)
		{
			// 刷新新进入范围的地图块
			int y = (bufferY < startY) ? bufferYEnd + 1 : startY;
			int x = (bufferY < startY) ? endY : bufferY - 1;
			drawTilesRange(bufG, startX, y, endX, x);
			bufferY = startY;
			bufferYEnd = endY;
		}

		// Camera edges are taken modulo the buffer size. If the screen window wraps past the
		// buffer edge in an axis, it is copied in two pieces in that axis, and in four when both
		// wrap.
		int xEnd = (cameraX + MapScreen.screenWidth) % mapBufferW;
		int yEnd = (cameraY + MapScreen.screenHeight) % mapBufferH;
		startX = cameraX % mapBufferW;
		startY = cameraY % mapBufferH;
		if (xEnd > startX)
		{
			// When the end lies after the start in both axes, the window does not wrap and one
			// copy covers the whole screen.
			if (yEnd > startY) blitBuffer(g, startX, startY, MapScreen.screenWidth, MapScreen.screenHeight, 0, 0);
			else
			{
				blitBuffer(g, startX, startY, MapScreen.screenWidth, MapScreen.screenHeight - yEnd, 0, 0);
				blitBuffer(g, startX, 0, MapScreen.screenWidth, yEnd, 0, MapScreen.screenHeight - yEnd);
			}
		}
		else
		{
			if (yEnd > startY)
			{
				// Example of a horizontal wrap: with a 272-pixel buffer, camera x 100 and width
				// 240, the window runs 100 to 339. `xEnd` is 340 % 272 = 68, so 172 pixels come
				// from 100 to 271 and the last 68 from 0 placed at x 172.
				blitBuffer(g, startX, startY, MapScreen.screenWidth - xEnd, MapScreen.screenHeight, 0, 0);
				blitBuffer(g, 0, startY, xEnd, MapScreen.screenHeight, MapScreen.screenWidth - xEnd, 0);
			}
			else
			{
				blitBuffer(g, startX, startY, MapScreen.screenWidth - xEnd, MapScreen.screenHeight - yEnd, 0, 0);
				blitBuffer(g, startX, 0, MapScreen.screenWidth - xEnd, yEnd, 0, MapScreen.screenHeight - yEnd);
				blitBuffer(g, 0, startY, xEnd, MapScreen.screenHeight - yEnd, MapScreen.screenWidth - xEnd, 0);
				blitBuffer(g, 0, 0, xEnd, yEnd, MapScreen.screenWidth - xEnd, MapScreen.screenHeight - yEnd);
			}
		}
	}

	void drawTilesRange(Graphics g, int startX, int startY, int endX, int endY)
	{
		// 起始行在缓冲屏中的位置
		int bufY = startY * MapScreen.tileHeight % mapBufferH;
		// Both bounds are inclusive. Each row starts at its wrapped buffer position, and each tile
		// paints layer 1 and then layer 0 over it.
		for (int y = startY; y <= endY; y++)
		{
			int bufX = startX * MapScreen.tileWidth % mapBufferW;
			for (int x = startX; x <= endX; x++)
			{
				// 获取当前位置第1层格子的图片数据
				byte tile = MapScreen.tileAt(x * MapScreen.tileWidth, y * MapScreen.tileHeight, 1);
				int j = MapScreen.maskTileIndex(tile);
				int k = MapScreen.getTileLayerKind(tile);

				// 若不是空瓦片(0xFF)，则绘制第1层瓦片
				if ((byte) tile != (byte) -1)
				{
					// 将打印范围限制在当前格子
					g.setClip(bufX, bufY, MapScreen.tileWidth, MapScreen.tileHeight);
					// Layer-1 images are numbered from 800 and layer-0 images from 400. Each is
					// offset by the masked index, and `getTileLayerKind` gives the last argument.
					SpriteRenderer.drawTile(g, 800 + j, bufX, bufY, 0, 0, MapScreen.tileWidth, MapScreen.tileHeight, Graphics.LEFT | Graphics.TOP, k);
					// The clip is reset to the view rectangle after each tile so the next tile's
					// clip starts from a known state.
					g.setClip(MapScreen.viewX, MapScreen.viewY, 240, 350);
				}
				else
				{
					// An empty layer-1 cell is filled black so stale pixels from the buffer's
					// earlier contents do not show through.
					g.setClip(bufX, bufY, MapScreen.tileWidth, MapScreen.tileHeight);
					g.setColor(0x000000);
					g.fillRect(bufX, bufY, MapScreen.tileWidth, MapScreen.tileHeight);
					g.setClip(MapScreen.viewX, MapScreen.viewY, 240, 350);
				}

				// 获取当前位置第0层格子的图片数据
				tile = MapScreen.tileAt(x * MapScreen.tileWidth, y * MapScreen.tileHeight, 0);
				j = MapScreen.maskTileIndex(tile);
				k = MapScreen.getTileLayerKind(tile);

				// 若不是空瓦片(0xFF)，则在其上绘制第0层瓦片
				if ((byte) tile != (byte) -1)
				{
					// 将打印范围限制在当前格子
					g.setClip(bufX, bufY, MapScreen.tileWidth, MapScreen.tileHeight);
					SpriteRenderer.drawTile(g, 400 + j, bufX, bufY, 0, 0, MapScreen.tileWidth, MapScreen.tileHeight, Graphics.LEFT | Graphics.TOP, k);
					g.setClip(MapScreen.viewX, MapScreen.viewY, 240, 350);
				}

				bufX += MapScreen.tileWidth;
				// Wraps the write position back to the buffer's start. For example, 256 + 16 = 272
				// becomes 0 when the buffer is 272 wide.
				if (bufX >= mapBufferW) bufX -= mapBufferW;
			}
			bufY += MapScreen.tileHeight;
			if (bufY >= mapBufferH) bufY -= mapBufferH;
		}
	}
}
