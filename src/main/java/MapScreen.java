/*
 * Loads and draws one tile-map screen. parseProperty fills the map settings from key/value lines,
 * and loadMap then reads two tile layers plus sprite, monster and collision tables whose file
 * names come from those settings. paint draws the tiles through a wrap-around offscreen buffer
 * that repaints only the tile columns and rows newly scrolled into view, then overlays sprites,
 * animated collision markers and a blinking marker. The camera lives in the static viewX/viewY;
 * scrollTo steps it toward a target on each call, clamps it to the map, and fires a one-shot
 * jumpTo callback on arrival. Screen size, map size, tile size, layers and entry tables are
 * static, so every instance shares them and each loadMap replaces them.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScreen {

  static int screenWidth;
  static int screenHeight;
  /**
   * Tile size in pixels: createMapBuffer sets it to 16, then each layer file header overwrites it.
   */
  static byte tileWidth;
  static byte tileHeight;
  /**
   * Map size in tiles, [0] columns and [1] rows; each loadMapLayer call overwrites it, so layer 1,
   * which is loaded last, sets the values used everywhere.
   */
  static int[] mapSize = new int[2];
  /**
   * Per layer, one attribute short per tile-table entry, indexed by the low 6 bits of a cell;
   * isWalkable tests flag 15 of it.
   */
  short[][] mapShorts = new short[2][];
  int offsetX;
  int offsetY;
  /**
   * Per layer, the names read from the layer file, which are handed to
   * SpriteRenderer.loadImageSheet.
   */
  String[][] mapStrings = new String[2][];
  /**
   * Camera top-left in world pixels; scrollTo moves it, and renderViewport, drawCg and
   * fillBackground read it.
   */
  static int viewX;
  static int viewY;
  /**
   * Cell bytes per layer, [0] from the b.dat file and [1] from a.dat, stored column by column (see
   * tileAt).
   */
  static byte[][] mapLayers = new byte[2][];
  static GameMain loader;
  public static short[][] objectData;
  public static final short SPRITE_W = 20;
  public static final short OFFSET_A = 30;
  public static final short DIST_FAR = 2000;
  public static final short DIST_MID = 5000;
  public static final short DIST_NEAR = 9000;
  public static final short OFFSET_B = 10;
  public static final short OFFSET_C = 20;
  public static final short SCREEN_EXTRA = 350;
  byte mapId;
  String mapName;
  String mapFile;
  int bgmId;
  byte[] enemyIds;
  int enemyLevel;
  short battleBg;
  int unusedA;
  int unusedB;
  public static final byte FLAG_NONE = 0;
  public static final byte FLAG_ONE = 1;
  public static final byte FLAG_TWO = 2;
  public static final byte FLAG_THREE = 3;
  public static final byte LAYER_NONE = 0;
  public static final byte LAYER_GROUND = 1;
  public static final byte LAYER_WALL = 2;
  public static final byte LAYER_ROOF = 3;
  public static final byte LAYER_WATER = 4;
  public static final byte LAYER_BRIDGE = 5;
  public static final byte LAYER_OTHER = 6;
  static byte weather = 0;
  short[][] spriteTypes;
  /**
   * Rows of at least four shorts: sprite id, world x, world y and a value passed through to
   * drawImage.
   */
  static short[][] spriteEntries;
  public static boolean cgShown = false;
  public static byte cgIndex;
  public static String cgText;
  public static final byte STATE_NONE = 0;
  public static final byte STATE_ONE = 1;
  public static final byte STATE_TWO = 2;
  public static byte scrollSpeed = 10;
  /**
   * Screen point where the camera keeps its target: half the screen width, and 20 pixels below
   * half the height; set in loadMap.
   */
  int centerX;
  int centerY;
  /**
   * While set, scrollTo fires the stored callback the first time the camera settles near its
   * target, then clears this flag.
   */
  static boolean scrollPending;
  StringUtil scrollCallbackTarget;
  String scrollCallbackName;
  /**
   * Wrap-around tile cache in which a world pixel lands at its coordinate modulo
   * bufferWidth/bufferHeight.
   */
  Image mapBuffer;
  int bufferWidth;
  int bufferHeight;
  /**
   * Makes renderViewport repaint the whole buffer on its next call; it is set whenever a new
   * buffer is made.
   */
  boolean bufferDirty;
  /**
   * Inclusive tile range now painted in mapBuffer, used to paint only the newly exposed columns
   * and rows.
   */
  int cachedTileX;
  int cachedTileY;
  int cachedEndX;
  int cachedEndY;
  short[][] collisionEntries;
  byte[][] tileRects = new byte[][] {
    new byte[] {
      0, 0, 16, 16
    },
    new byte[] {
      16, 0, 16, 16
    },
    new byte[] {
      32, 0, 16, 16
    },
    new byte[] {
      0, 16, 16, 16
    },
    new byte[] {
      16, 16, 16, 16
    },
    new byte[] {
      32, 16, 16, 16
    }
  };
  static short[][] monsterEntries;
  public static final byte STYLE_NONE = 0;
  public static final byte STYLE_A = 1;
  public static final byte STYLE_B = 2;
  public static final byte STYLE_C = 3;
  public static final byte STYLE_D = 4;
  public static final byte STYLE_E = 5;
  public static final byte STYLE_F = 6;
  public static final byte KIND_NONE = 0;
  public static final byte KIND_A = 1;
  public static final byte KIND_B = 2;
  public static final byte KIND_C = 3;
  public static final byte KIND_D = 4;
  static int markerX;
  static int markerY;
  /**
   * -1 means no marker; otherwise drawMarker shows it only while mapId equals this id.
   */
  static int markedId = -1;

  /**
   * Drops both layer arrays and the tile buffer and asks for garbage collection, so the old map's
   * memory can go before loadMap allocates the next one.
   */
  public void releaseMap() {
    mapLayers = new byte[2][];
    mapBuffer = null;
    System.gc();
  }

  /**
   * Reads one space-separated key/value line into the map settings, using only token 1 as the
   * value and ignoring unknown keys. Lines for "id" and "dat" must come before loadMap, which
   * builds file names from mapId and mapFile.
   */
  public void parseProperty(String line) {
    String[] parsedLine = StringUtil.split(line, " ");
    if (parsedLine[0].equals("id")) {
      mapId = (byte) StringUtil.parseInt(parsedLine[1]);
    } else if (parsedLine[0].equals("name")) {
      mapName = parsedLine[1];
    } else
    if (parsedLine[0].equals("dat")) {
      mapFile = parsedLine[1];
    } else
    if (parsedLine[0].equals("weather")) {
      // weather is static, so every MapScreen shares it.
      weather = (byte) StringUtil.parseInt(parsedLine[1]);
    } else
    if (parsedLine[0].equals("BGM")) {
      bgmId = StringUtil.parseInt(parsedLine[1]);
    } else
    if (parsedLine[0].equals("enemys")) { // here, if null then no enemy.
      System.out.println("enemys");
      // The literal value null clears enemyIds; otherwise "enemys 3,5,7" gives enemyIds {3, 5, 7},
      // each cast to a byte.
      if (!parsedLine[1].equals("null")) {
        String[] ePack = StringUtil.split(parsedLine[1], ",");
        enemyIds = new byte[ePack.length];
        System.out.println(enemyIds.length);
        for (int i = 0; i < enemyIds.length; i++) {
          enemyIds[i] = (byte) StringUtil.parseInt(ePack[i]);
          System.out.println(enemyIds[i]);
        }
      }else {
        System.out.println("null");
        enemyIds = null;
      }
    } else
    if (parsedLine[0].equals("battleBg")) {
      battleBg = (short) StringUtil.parseInt(parsedLine[1]);
    } else
    if (parsedLine[0].equals("enemyLevel")) {
      enemyLevel = StringUtil.parseInt(parsedLine[1]);
    }
  }

  /**
   * Stores the screen size in static fields shared by all instances, puts the camera at the world
   * origin, and keeps main as the static loader used for tables and banners.
   */
  public MapScreen(GameMain main, int screenWidth, int screenHeight) {
    this.screenWidth = screenWidth;
    this.screenHeight = screenHeight;
    setViewOrigin(0, 0);
    loader = main;
  }

  public static void setViewOrigin(int viewX, int viewY) {
    MapScreen.viewX = viewX;
    MapScreen.viewY = viewY;
  }

  /**
   * Sprite catalogue matched by findSpriteIndex on column 0. A width or height of 0 makes a sprite
   * unhittable in findSpriteAt, and the reloc column chooses the last drawImage argument in
   * drawSprites.
   */
  void initSpriteTypes() {
    spriteTypes = new short[][] {
      //type, rect id, offsetX, offsetY, width, height, reloc int.
      new short[] {
        0, 134, -24, 8, 24, 8, 0
      },
      new short[] {
        1, 136, -16, 8, 16, 8, 0
      },
      new short[] {
        2, 135, -16, 8, 16, 8, 0
      },
      new short[] {
        3, 132, 0, 0, 0, 0, 0
      },
      new short[] {
        4, 122, 0, 0, 0, 0, 1
      },
      new short[] {
        5, 124, 0, 0, 16, 8, 0
      },
      new short[] {
        6, 131, 0, 0, 0, 0, 1
      },
      new short[] {
        7, 127, 0, 0, 0, 0, 1
      },
      new short[] {
        8, 121, 0, 0, 32, 16, 0
      },
      new short[] {
        9, 118, 0, 0, 64, 32, 0
      },
      new short[] {
        10, 133, -8, 8, 64, 16, 0
      },
      new short[] {
        11, 125, 0, 0, 24, 16, 0
      },
      new short[] {
        12, 138, 5, -5, 0, 0, 1
      },
      new short[] {
        13, 123, 0, 0, 16, 16, 0
      },
      new short[] {
        14, 130, 0, 0, 16, 8, 0
      },
      new short[] {
        15, 139, 0, 0, 22, 8, 0
      },
      new short[] {
        16, 143, 0, 0, 0, 0, -1
      },
      new short[] {
        17, 145, 0, 0, 40, 16, -1
      },
      new short[] {
        18, 120, 0, 0, 0, 0, -1
      },
      new short[] {
        19, 151, -16, 0, 0, 0, 0
      },
      new short[] {
        20, 152, 0, 0, 32, 32, 0
      },
      new short[] {
        21, 153, 0, 0, 16, 8, 0
      },
      new short[] {
        22, 154, 0, -8, 16, 8, 0
      },
      new short[] {
        23, 137, -16, 0, 0, 0, 0
      },
      new short[] {
        24, 146, 0, 0, 0, 0, 1
      },
      new short[] {
        25, 147, 0, 0, 0, 0, 1
      },
      new short[] {
        26, 119, 0, 0, 0, 0, 1
      },
      new short[] {
        27, 148, 3, 0, 0, 0, 1
      },
      new short[] {
        28, 150, 0, 0, 22, 16, 0
      },
      new short[] {
        29, 128, 0, 0, 48, 16, 0
      },
      new short[] {
        30, 142, 0, 0, 0, 0, 1
      },
      new short[] {
        31, 140, 0, 0, 0, 0, 1
      },
      new short[] {
        32, 141, 0, 0, 0, 0, 1
      },
      new short[] {
        33, 126, 0, 0, 0, 0, 1
      },
      new short[] {
        34, 144, -5, 0, 10, 4, 0
      },
      new short[] {
        35, 149, -5, 0, 10, 4, 0
      },
      new short[] {
        36, 155, -10, 0, 20, 16, 0
      },
      new short[] {
        37, 129, 0, 0, 43, 64, -1
      }
    };
  }

  /**
   * Draws every sprite entry whose id is in the catalogue, shifted by the type's offsets and
   * anchored with 36, which is BOTTOM|LEFT in Graphics.
   */
  public void drawSprites() {
    if (spriteEntries == null) {
      return;
    }
    for (int i = 0; i < spriteEntries.length; i++) {
      final int n = spriteEntries[i][0];
      final int x = spriteEntries[i][1];
      final int y = spriteEntries[i][2];
      final byte anchor = (byte) spriteEntries[i][3];
      final int type = findSpriteIndex(n);
      if (type == -1) {
        continue;
      }
      final int offX = spriteTypes[type][2];
      final int offY = spriteTypes[type][3];
      final int rectId = spriteTypes[type][1];
      final int reloc = spriteTypes[type][6];
      int baseY = y;
      // reloc 0 passes y + 30, 1 passes 2000, -1 passes 20, and any other value passes y; e.g. a
      // type-5 entry at y 100 passes 130.
      switch (reloc) {
        case 0:
          baseY = y + 30;
          break;
        case 1:
          baseY = 2000;
          break;
        case -1:
          baseY = 20;
          break;
      }
      // This switch tests the row index, which equals the sprite id only because the catalogue
      // lists ids 0 to 37 in order; rows 19, 23 and 32 are never drawn.
      switch (type) {
        case 19:
        case 23:
        case 32:
          break;
        default:
          SpriteRenderer.drawImage(rectId, x + offX, y + offY, 36, anchor, baseY);
      }
    }
  }

  void loadSpriteEntries(String mapName) {
    spriteEntries = null;
    final String path = "/data/" + mapName + ".bin";
    spriteEntries = loader.readTable(path);
  }

  void loadMonsters(String mapName) {
    monsterEntries = null;
    final String path = "/data/md_" + mapName + ".bin";
    monsterEntries = loader.readTable(path);
  }

  /**
   * Each layer's name list feeds image sheet 1 or 2. Layer 1 is read last, so its header sets the
   * final mapSize and tile size.
   */
  void loadMapLayers() {
    loadMapLayer("/map/" + mapFile + "b.dat", 0);
    SpriteRenderer.loadImageSheet(mapStrings[0], 1);
    loadMapLayer("/map/" + mapFile + "a.dat", 1);
    SpriteRenderer.loadImageSheet(mapStrings[1], 2);
  }

  /**
   * Order matters here: the buffer is made with 16-pixel tiles before the layer files overwrite
   * tileWidth and tileHeight, and the layers need mapFile from parseProperty. Sprites and monsters
   * come from /data/<mapFile>.bin and /data/md_<mapFile>.bin, and collision from
   * /data/ck<mapId>.bin. A 240x320 screen gives the center (120, 180).
   */
  public void loadMap() {
    releaseMap();
    createMapBuffer();
    initSpriteTypes();
    objectData = null;
    spriteEntries = null;
    centerX = screenWidth / 2;
    centerY = screenHeight / 2 + 20;
    loadMapLayers();
    loadSpriteEntries(mapFile);
    loadMonsters(mapFile);
    loadCollision(mapId);
  }

  /**
   * Fills a fixed 240x320 black rectangle at the camera origin, whatever screenWidth and
   * screenHeight are.
   */
  public void fillBackground(Graphics g) {
    g.setColor(0);
    g.fillRect(viewX, viewY, 240, 320);
  }

  void drawCg() {
    int frameIndex = 19;
    switch (cgIndex) {
      case STATE_NONE:
        frameIndex = 19;
        break;
      case STATE_ONE:
        frameIndex = 20;
        break;
      case STATE_TWO:
        frameIndex = 21;
        break;
      case 3:
        frameIndex = 22;
        break;
    }
    loader.drawBanner(0, 2000);
    // cgIndex -1 shows cgText instead of the state sprite. States 0 to 3 pick frames 19
    // to 22, and any other value keeps 19.
    if ((cgText != null) && (cgIndex == -1)) {
      GameMain.showText(cgText);
    }
    if (cgIndex != -1) {
      // Centers a 176-pixel-wide frame, top-left anchored (20); with a 240-wide screen it is drawn
      // 32 pixels right of viewX.
      SpriteRenderer.drawImage(frameIndex, viewX + (screenWidth - 176) / 2, viewY, 20, (byte) 0, 2000);
    }
  }

  /**
   * Tiles go down first, then sprites, collision markers and the map marker on top; nothing is
   * drawn while a CG is shown.
   */
  public void paint(Graphics g) {
    if ((mapLayers == null) || cgShown) {
      return;
    }
    renderViewport(g, viewX, viewY);
    drawAll();
    drawMarker();
  }

  public void drawAll() {
    drawSprites();
    updateMonsters();
    drawCollision();
    noop();
  }

  /**
   * Camera x that puts world x at centerX, clamped to 0 through map width minus screen width, with
   * the casts keeping 16 bits. E.g. with centerX 120, an 800-pixel map and a 240 screen, x 700
   * gives 560 and x 50 gives 0. If the map is narrower than the screen, the upper bound is
   * negative and wins.
   */
  public int clampViewX(int x) {
    return (short) Math.min((short) Math.max((short) (x - centerX), 0),
                            mapSize[0] * tileWidth - screenWidth);
  }

  /**
   * Same as clampViewX on the vertical axis, using centerY and the map height.
   */
  public int clampViewY(int y) {
    return (short) Math.min((short) Math.max((short) (y - centerY), 0),
                            mapSize[1] * tileHeight - screenHeight);
  }

  /**
   * Moves the camera one scrollSpeed step per call toward the view that centers the target,
   * snapping once within one step, then clamps to the map. E.g. with speed 10, viewX 0, centerX
   * 120 and target x 300, the first call gives 10, and once the gap is 10 or less viewX becomes
   * 180.
   */
  public void scrollTo(int targetViewX, int targetViewY) {
    if (Math.abs(targetViewX - viewX - centerX) > scrollSpeed) {
      if (targetViewX - viewX - centerX >= scrollSpeed) {
        viewX += scrollSpeed;
      } else {
        viewX -= scrollSpeed;
      }
    } else {
      viewX = (short) (targetViewX - centerX);
    }
    // Because clamping comes after the step, a target near the map edge keeps pushing against the
    // bound; isNearTarget compares against the clamped view, so arrival is still detected.
    viewX = (short) Math.max(viewX, 0);
    viewX = (short) Math.min(viewX, mapSize[0] * tileWidth - screenWidth);
    if (Math.abs(targetViewY - viewY - centerY) > scrollSpeed) {
      if (targetViewY - viewY - centerY >= scrollSpeed) {
        viewY += scrollSpeed;
      } else {
        viewY -= scrollSpeed;
      }
    } else {
      viewY = (short) (targetViewY - centerY);
    }
    viewY = (short) Math.max(viewY, 0);
    viewY = (short) Math.min(viewY, mapSize[1] * tileHeight - screenHeight);
    // The callback fires once per pending scroll, after both axes are within 6 pixels of their
    // clamped goals.
    if (scrollPending && isNearTarget(targetViewX, targetViewY)) {
      scrollPending = false;
      fireScrollCallback();
    }
  }

  /**
   * Recomputes the clamped camera goal as clampViewX/Y do and reports whether the camera is less
   * than 6 pixels from it on both axes.
   */
  public boolean isNearTarget(int targetWorldX, int targetWorldY) {
    int threshold = 6;
    final short camX = (short) Math.min((short) Math.max((short) (targetWorldX - centerX), 0),
                                        mapSize[0] * tileWidth - screenWidth);
    final short camY = (short) Math.min((short) Math.max((short) (targetWorldY - centerY), 0),
                                        mapSize[1] * tileHeight - screenHeight);
    if ((Math.abs(viewX - camX) < threshold) &&
        (Math.abs(viewY - camY) < threshold)) {
      return true;
    }
    return false;
  }

  /**
   * Kept until fireScrollCallback runs; a later call replaces any callback not yet fired.
   */
  public void setScrollCallback(StringUtil target, String func) {
    scrollCallbackTarget = target;
    scrollCallbackName = func;
  }

  /**
   * Calls jumpTo with the stored name at most once, clearing both fields so repeated calls do
   * nothing until setScrollCallback runs again.
   */
  public void fireScrollCallback() {
    if (scrollCallbackTarget != null) {
      scrollCallbackTarget.jumpTo(scrollCallbackName);
      scrollCallbackTarget = null;
      scrollCallbackName = null;
    }
  }

  /**
   * A pixel is walkable when it is inside the map, layer 1 has a cell there whose attribute has
   * flag 15 set, and layer 0 is either empty there or also has flag 15 set; anything else,
   * including points off the map, blocks.
   */
  public boolean isWalkable(int x, int y) {
    if (mapLayers == null) {
      return true;
    }
    if ((x < 0) || (x >= mapSize[0] * tileWidth) || (y < 0) ||
        (y >= mapSize[1] * tileHeight)) {
      return false;
    }
    if (tileAt(x, y, 1) == -1) {
      return false;
    }
    if (SpriteRenderer.testBit(
        mapShorts[1][ getTileIndex(tileAt(x, y, 1))], (byte) 15)) {
      if (tileAt(x, y, 0) == -1) {
        return true;
      }
      if (SpriteRenderer.testBit(
          mapShorts[0][ getTileIndex(tileAt(x, y, 0))], (byte) 15)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Converts pixels to a tile cell and reads it column-major (column * rows + row); e.g. with
   * 16-pixel tiles and 30 rows, pixel (40, 70) is cell 2*30+4 = 64. Only the total index is
   * range-checked, so callers keep y within the map rows. An index outside the array returns -1,
   * which is also what a stored 0xFF cell reads as.
   */
  public static byte tileAt(int x, int y, int layer) {
    int mapX = (int) (x / tileWidth);
    int mapY = (int) (y / tileHeight);
    int index = mapX * mapSize[1] + mapY;
    return (byte) ((index >= 0) && (index < mapLayers[layer].length) ?
                   mapLayers[layer][index] : -1);
  }

  /**
   * Cell bits 6 and 7 as a value from 0 to 3; e.g. cell 0xC5 (byte -59) gives 3.
   */
  public static int getTileLayerKind(int tileIndex) {
    return (tileIndex >> 6 & 3);
  }

  /**
   * Bit 6 of the cell: shifting left by 1 and then right by 7 is a net right shift by 6.
   */
  public static int getTileFlag(int tileIndex) {
    return (tileIndex << 1 >> 7 & 1);
  }

  /**
   * Low 6 bits, the entry in the layer's tile table (0 to 63); e.g. 0xC5 gives 5.
   */
  public static int getTileIndex(int tileIndex) {
    return (tileIndex & 63);
  }

  /**
   * Reads a byte as 0 to 255; e.g. -56 gives 200.
   */
  static int toUnsigned(byte b) {
    final int n = b;
    return (n < 0) ? (n + 256) : n;
  }

  public void preloadBattleBg() {
    // Only BACKGROUND_IMAGES values 4 to 8 touch an image, and other values do nothing.
    switch (BattleScreen.BACKGROUND_IMAGES[battleBg]) {
      case 4:
        {
          SpriteRenderer.getImage(4);
          return;
        }
      case 5:
        {
          SpriteRenderer.getImage(5);
          return;
        }
      case 6:
        {
          SpriteRenderer.getImage(6);
          return;
        }
      case 7:
        {
          SpriteRenderer.getImage(7);
          return;
        }
      case 8:
        {
          SpriteRenderer.getImage(8);
          return;
        }
    }
  }

  /**
   * Draws a horizontally repeating image across the screen at height y, moving at scrollSpeed
   * percent of the camera's speed (viewX * speed * 10 / 1000); the parameter hides the static
   * scrollSpeed field.
   */
  public static void drawTiledStrip(int resId, int y, int scrollSpeed, int layer) {
    int imgW = SpriteRenderer.getImage(resId).getWidth();
    int imgH = SpriteRenderer.getImage(resId).getHeight();

    int tilesNeeded = (screenWidth / imgW) + 2;
    // parallax start position from camera scroll
    int startX = (viewX * scrollSpeed * 10 / 1000);
    // step forward until within one image width of the camera
    while ( viewX - startX >= imgW) {
      startX += imgW;
    }
    // Enough copies to span the screen plus the partial edges. E.g. with viewX 300, speed 50 and
    // an image 128 wide, the start 150 steps to 278, and 240/128+2 = 3 copies cover 278 to 661.
    for (int i = 0; i < tilesNeeded; i++) {
      SpriteRenderer.drawRegion(resId, startX + i * imgW, y, 0, 0, imgW, imgH, SPRITE_W, (byte) 0, layer);
    }
  }

  /**
   * Linear search on column 0; returns -1 when the id is not in the catalogue.
   */
  int findSpriteIndex(int spriteId) {
    for (int i = 0; i < spriteTypes.length; i++) {
      if (spriteTypes[i][0] == spriteId) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Returns the first sprite entry whose box holds the point, ignoring the type offsets. The box
   * runs width pixels right of the entry x and height pixels up from its y, and only the left edge
   * is inclusive. E.g. a type-8 entry (32x16) at (100, 200) is hit for x 100 to 131 and y 185 to
   * 199.
   */
  public int findSpriteAt(int x, int y) {
    if (spriteEntries == null) {
      return -1;
    }
    for (int i = 0; i < spriteEntries.length; i++) {
      int curType = findSpriteIndex(spriteEntries[i][0]);
      if (curType != -1) {
        short width = spriteTypes[curType][4];
        short height = spriteTypes[curType][5];
        if ((width != 0) && (height != 0)) {
          if ((x >= spriteEntries[i][1]) &&
              (x < spriteEntries[i][1] + width) &&
              (y < spriteEntries[i][2]) &&
              (y > spriteEntries[i][2] - height)) {
            return i;
          }
        }
      }
    }
    return -1;
  }

  /**
   * Same mask as getTileIndex.
   */
  public static int maskTileIndex(int tileIndex) {
    return (tileIndex & 0x3f);
  }

  public int tileIndexAt(int x, int y, int layer) {
    return maskTileIndex(tileAt(x, y, layer));
  }

  /**
   * Layer file format: column and row counts as unsigned bytes, tile width and height as signed
   * bytes, then columns*rows cell bytes, then a short count. Each counted entry is a length byte,
   * that many name bytes and an attribute short. Any read error, including a missing resource, is
   * printed and swallowed, which leaves the layer partly filled, and the stream is closed in every
   * case.
   */
  public void loadMapLayer(String mapFilename, int layerIndex) {
    DataInputStream stream = new DataInputStream(getClass().
        getResourceAsStream(mapFilename));
    try {
      mapSize[0] = SpriteRenderer.toUnsigned(stream.readByte());
      mapSize[1] = SpriteRenderer.toUnsigned(stream.readByte());
      tileWidth = stream.readByte();
      tileHeight = stream.readByte();
      int count = mapSize[0] * mapSize[1];
      mapLayers[layerIndex] = new byte[count];
      stream.readFully(mapLayers[layerIndex]);
      for (int i = 0; i < mapLayers[layerIndex].length; i++) {
        mapLayers[layerIndex][i] = mapLayers[layerIndex][i];
      }
      short total = stream.readShort();
      mapStrings[layerIndex] = new String[total];
      mapShorts[layerIndex] = new short[total];
      byte[] obj;
      for (int i = 0; i < total; i++) {
        obj = new byte[stream.readByte()];
        stream.readFully(obj);
        // new String(bytes) decodes with the platform default encoding.
        mapStrings[layerIndex][i] = new String(obj);
        mapShorts[layerIndex][i] = stream.readShort();
      }
    } catch (Exception error) {
      System.out.println("map error:" + layerIndex);
      error.printStackTrace();
    } finally {
      SpriteRenderer.closeStream(stream);
    }
  }

  /**
   * Sizes the buffer to the screen rounded down to whole tiles, plus two extra tiles each way; a
   * 240x320 screen gives 272x352, exactly the 17 columns and 22 rows that renderViewport keeps.
   */
  void createMapBuffer() {
    mapBuffer = null;
    bufferDirty = true;
    tileWidth = 16;
    tileHeight = 16;
    bufferWidth = screenWidth - screenWidth % tileWidth + tileWidth * 2;
    bufferHeight = screenHeight - screenHeight % tileHeight + tileHeight * 2;
    mapBuffer = Image.createImage(bufferWidth, bufferHeight);
  }

  /**
   * Clips to the destination rectangle and draws the whole buffer shifted so buffer point (src_x,
   * src_y) lands on (dest_x, dest_y), then restores a full-screen clip.
   */
  void copyBufferRegion(Graphics g, int src_x, int src_y, int src_w, int src_h, int dest_x, int dest_y) {
    g.setClip(dest_x, dest_y, src_w, src_h);
    g.drawImage(mapBuffer, dest_x - src_x, dest_y - src_y, 20);
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * Keeps mapBuffer holding the inclusive tile range around the camera by painting only the
   * columns and rows that came into view. It then copies the screen area out of the wrapped buffer
   * in one, two or four pieces.
   */
  void renderViewport(Graphics graphics, int start_x, int start_y) {
    Graphics g = mapBuffer.getGraphics();
    int tile_start_x = start_x / tileWidth; // viewport start
    // The end is inclusive and one tile past the screen, so a partly scrolled column is covered;
    // 240/16 gives columns start through start+16.
    int tile_end_x = tile_start_x + screenWidth / tileWidth + 1;
    int tile_start_y = start_y / tileHeight;
    int tile_end_y = tile_start_y + screenHeight / tileHeight + 1;
    if (bufferDirty) {
      bufferDirty = false;
      renderTiles(g, tile_start_x, tile_start_y, tile_end_x, tile_end_y);
      cachedTileX = tile_start_x;
      cachedTileY = tile_start_y;
      cachedEndX = tile_end_x;
      cachedEndY = tile_end_y;
    }
    if (cachedTileX != tile_start_x) {
      int copy_start_x;
      int copy_end_x;
      // Moving right paints the columns past the old end, and moving left paints those before the
      // old start; the columns in between are still valid in the buffer.
      if (cachedTileX < tile_start_x) {
        copy_start_x = cachedEndX + 1;
        copy_end_x = tile_end_x;
      } else {
        copy_start_x = tile_start_x;
        copy_end_x = cachedTileX - 1;
      }
      renderTiles(g, copy_start_x, tile_start_y, copy_end_x, tile_end_y);
      cachedTileX = tile_start_x;
      cachedEndX = tile_end_x;
    }
    // Same for rows, over the new column range, so corners exposed by a diagonal move are painted
    // too.
    if (cachedTileY != tile_start_y) {
      int copy_start_y;
      int copy_end_y;
      if (cachedTileY < tile_start_y) {
        copy_start_y = cachedEndY + 1;
        copy_end_y = tile_end_y;
      } else {
        copy_start_y = tile_start_y;
        copy_end_y = cachedTileY - 1;
      }
      renderTiles(g, tile_start_x, copy_start_y, tile_end_x, copy_end_y);
      cachedTileY = tile_start_y;
      cachedEndY = tile_end_y;
    }

    //Draw Tile Map from buffer.
    int rect_x = start_x % bufferWidth;
    int rect_y = start_y % bufferHeight;
    int rect_x_end = (start_x + screenWidth) % bufferWidth;
    int rect_y_end = (start_y + screenHeight) % bufferHeight;
    // The screen span is contiguous in the buffer when its end lies past its start, modulo buffer
    // size; otherwise it wraps. E.g. with bufferWidth 272 and start_x 200, the end is 440 % 272 =
    // 168, so buffer 200 to 271 goes to screen 0 to 71 and buffer 0 to 167 goes to screen 72 to
    // 239.
    if (rect_x_end > rect_x) {
      if (rect_y_end > rect_y) {
        copyBufferRegion(graphics, rect_x, rect_y, screenWidth, screenHeight, 0, 0);
      } else {
        copyBufferRegion(graphics, rect_x, rect_y, screenWidth, screenHeight - rect_y_end, 0, 0);
        copyBufferRegion(graphics, rect_x, 0, screenWidth, rect_y_end, 0, screenHeight - rect_y_end);
      }
    } else if (rect_y_end > rect_y) {
      copyBufferRegion(graphics, rect_x, rect_y, screenWidth - rect_x_end, screenHeight, 0, 0);
      copyBufferRegion(graphics, 0, rect_y, rect_x_end, screenHeight, screenWidth - rect_x_end, 0);
    } else {
      copyBufferRegion(graphics, rect_x, rect_y, screenWidth - rect_x_end, screenHeight - rect_y_end, 0, 0);
      copyBufferRegion(graphics, rect_x, 0, screenWidth - rect_x_end, rect_y_end, 0, screenHeight - rect_y_end);
      copyBufferRegion(graphics, 0, rect_y, rect_x_end, screenHeight - rect_y_end, screenWidth - rect_x_end, 0);
      copyBufferRegion(graphics, 0, 0, rect_x_end, rect_y_end, screenWidth - rect_x_end, screenHeight - rect_y_end);
    }
  }

  /**
   * Paints tile cells from start to end inclusive into the buffer at their world position modulo
   * buffer size, wrapping dest back to 0 at the buffer edge. Layer 1 goes down first (image 800 +
   * index, black where empty), then layer 0 over it (image 400 + index). Bits 6 and 7 of each cell
   * go as drawImageRegion's last argument.
   */
  void renderTiles(Graphics g, int start_x, int start_y, int end_x, int end_y) {
    int dest_y = start_y * tileHeight % bufferHeight;
    int dest_x;
    byte tile;
    int tile_index;
    int tile_kind;
    for (int iy = start_y; iy <= end_y; iy++) {
      dest_x = start_x * tileWidth % bufferWidth;
      for (int ix = start_x; ix <= end_x; ix++) {
        tile = tileAt(ix * tileWidth, iy * tileHeight, 1);
        tile_index = this.maskTileIndex(tile);
        tile_kind = this.getTileLayerKind(tile);
        if (tile == -1) {
          // The clip keeps each draw inside its own cell.
          g.setClip(dest_x, dest_y, tileWidth, tileHeight);
          g.setColor(0);
          g.fillRect(dest_x, dest_y, tileWidth, tileHeight);
          g.setClip(viewX, viewY, 240, SCREEN_EXTRA);
        } else {
          g.setClip(dest_x, dest_y, tileWidth, tileHeight);
          SpriteRenderer.drawImageRegion(g, 800 + tile_index, dest_x, dest_y, 0, 0, tileWidth, tileHeight, 20, tile_kind);
          g.setClip(viewX, viewY, 240, SCREEN_EXTRA);
        }
        tile = tileAt(ix * tileWidth, iy * tileHeight, 0);
        tile_index = this.maskTileIndex(tile);
        tile_kind = this.getTileLayerKind(tile);
        if (tile != -1) {
          g.setClip(dest_x, dest_y, tileWidth, tileHeight);
          SpriteRenderer.drawImageRegion(g, 400 + tile_index, dest_x, dest_y, 0, 0, tileWidth, tileHeight, 20, tile_kind);
          g.setClip(viewX, viewY, 240, SCREEN_EXTRA);
        }
        dest_x += tileWidth;
        if (dest_x >= bufferWidth) {
          dest_x -= bufferWidth;
        }
      }
      dest_y += tileHeight;
      if (dest_y >= bufferHeight) {
        dest_y -= bufferHeight;
      }
    }
  }

  void noop() {}

  /**
   * Loads /data/ck<id>.bin; this name is built from the numeric map id, while the sprite and
   * monster tables use mapFile.
   */
  void loadCollision(int id) {
    collisionEntries = null;
    String path = "/data/ck" + id + ".bin";
    collisionEntries = loader.readTable(path);
  }

  /**
   * Animates each entry with a three-frame cycle taken from tickCount. Kinds 1 and 3 use image 164
   * with 16x17 frames, kinds 0 and 2 use image 165 with 17x16 frames, and other kinds are skipped.
   * E.g. tickCount 7 gives frame 1, so source x is 16 or 17.
   */
  void drawCollision() {
    if (collisionEntries == null) {
      return;
    }
    for (int i = 0; i < collisionEntries.length; i++) {
      short x = collisionEntries[i][1];
      short y = collisionEntries[i][2];
      short kind = collisionEntries[i][3];
      int frame = GameCanvas.tickCount % 3;
      switch (kind) {
        case 1:
        case 3:
          SpriteRenderer.drawRegion(164, x, y, frame * 16, 0, 16, 17, 36, kind == 3 ? (byte) 0 : 1, 30);
          break;
        case 0:
        case 2:
          // For kind 0 the last argument follows its y (y + 22); kind 2, like kinds 1 and 3,
          // passes a fixed 30.
          SpriteRenderer.drawRegion(165, x, y, frame * 17, 0, 17, 16, 36, kind == 0 ? (byte) 0 : (byte) 2, kind == 0 ? (y + 30) - 8 : 30);
          break;
      }
    }
  }

  void updateMonsters() {
    if (monsterEntries == null) {
      return;
    }
    for (int i = 0; i < monsterEntries.length; i++) {
      short mx = monsterEntries[i][1];
      short my = monsterEntries[i][2];
      byte mAlpha = (byte) monsterEntries[i][3];
      short id = monsterEntries[i][0];
    }
  }

  /**
   * Hit test over monster rows: id 2 is always a 16x16 box, ids 0 and 1 only when column 4 is 1,
   * and other ids never hit. The box spans x from mx to mx+15 and y from my-15 to my-1; the first
   * match's index is returned, or -1 if none.
   */
  byte monsterAt(int x, int y) {
    if (monsterEntries == null) {
      return -1;
    }
    int mWidth;
    int mHeight;
    for (int i = 0; i < monsterEntries.length; i++) {
      int n = monsterEntries[i][0];
      int mx = monsterEntries[i][1];
      int my = monsterEntries[i][2];
      int mAlpha = monsterEntries[i][4];
      mHeight = 0;
      mWidth = 0;
      switch (n) {
        case 0:
        case 1:
          if (mAlpha == 1) {
            mWidth = 16;
            mHeight = 16;
          }
          break;
        case 2:
          mWidth = 16;
          mHeight = 16;
          break;
      }
      if ((mWidth == 0) || (mHeight == 0)) {
        continue;
      }
      if ((x >= mx) && (x < mx + mWidth) && (y < my) && (y > my - mHeight)) {
        return (byte) i;
      }
    }
    return -1;
  }

  /**
   * Draws the marker only on the map whose id was marked, switching every two ticks between the
   * 14x35 source frames at x 0 and 14.
   */
  private void drawMarker() {
    if ((markedId == -1) || (mapId != markedId)) {
      return;
    }
    SpriteRenderer.drawRegion(268, markerX + 1, markerY, GameCanvas.tickCount % 4 < 2 ? 0 : 14, 0, 14, 35, 36, (byte) 0, 1500);
  }

}
