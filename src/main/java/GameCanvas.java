/*
 * Holds the game's single full-screen canvas with its shared state: screen constants, key and
 * action codes, text and menu fields, save-slot buffers, and a 4x4 block puzzle. Every screen
 * change goes through changeState, which remembers the state being left and zeroes the per-state
 * counters; the wait screen calls it after two frames to move to nextState. The puzzle keeps its
 * layout in puzzleGrid, where each value from 0 to 4 picks a block type whose width comes from
 * blockWidth. shuffleGrid rebuilds and scrambles the grid, checkHit finds the block under the
 * pointer and records it, and drawHeldBlock and drawBlock draw it, animated by the shared tick
 * counter.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas {

    public static byte sfxVolume=0;

    public static final int SCREEN_WIDTH=240;
    public static final int SCREEN_HEIGHT=320;
    /**
     * Face 0, style 0 and size 8 are the MIDP system face, plain style and small size; fontHeight,
     * taken from this font, is both the row height of list menus and the per-character step in
     * dialogs.
     */
    protected static final Font baseFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
    protected static final Font fontPlain=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
    protected static final Font fontLarge=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_LARGE);
    /**
     * Read from baseFont once, when the class loads; it is a plain static, so it does not follow
     * fontPlain or fontLarge.
     */
    /**
     * Line height of baseFont, used to centre the skip label vertically inside the intro's bottom
     * band.
     */
    /**
     * Read once when the class loads; text y positions add fontHeight / 2 to the given offsets.
     */
    /**
     * Read once at class load and used to centre text vertically on its row in drawSkillList.
     */
    /** Cached height of the base font; used to vertically center text. */
    public static int fontHeight=baseFont.getHeight();

    public static final int KEY_NONE_FLAG=-1;
    public static final int ACTION_BACK=-2;
    public static final int ACTION_OK=-3;
    public static final int ACTION_ITEM=-4;
    public static final int ACTION_MENU=-6;
    public static final int ACTION_EXIT=-7;
    public static final int ACTION_SOFT_LEFT=-5;
    public static final int ACTION_SOFT_RIGHT=-11;
    public static final byte KEY_0=48;
    public static final byte KEY_1=49;
    public static final byte KEY_2=50;
    public static final byte KEY_3=51;
    public static final byte KEY_4=52;
    public static final byte KEY_5=53;
    public static final byte KEY_6=54;
    public static final byte KEY_7=55;
    public static final byte KEY_8=56;
    public static final byte KEY_9=57;
    public static final byte KEY_STAR=42;
    public static final byte KEY_POUND=35;
    protected static final byte DIR_LEFT_KEY=-3;
    protected static final byte DIR_RIGHT_KEY=-2;
    protected static final byte DIR_UP_KEY=-1;
    protected static final byte DIR_NONE=0;
    protected static final byte DIR_DOWN_KEY=1;
    protected static final byte MODE_ALT=2;
    protected static final byte MODE_THREE=3;
    protected static final byte MODE_FOUR=4;
    protected static final byte MODE_FIVE=5;
    protected static final byte MODE_SIX=6;
    protected static final byte MODE_SEVEN=7;
    protected static final byte TILE_GRASS=8;
    protected static final byte TILE_WATER=9;
    protected static final byte TILE_ROAD=10;
    protected static final byte TILE_SAND=11;
    protected static final byte TILE_SNOW=12;
    protected static final byte TILE_LAVA=14;
    protected static final byte TILE_ICE=15;
    protected static final byte TILE_DIRT=16;
    protected static final byte TILE_ROCK=18;
    protected static final byte TILE_TREE=19;
    protected static final byte TILE_HOLE=-20;
    protected static final byte ACTION_SHOW_LOGO=21;
    protected static final byte TILE_SWAMP=22;
    protected static final byte TILE_MUD=23;
    protected static final byte TILE_SHRUB=24;
    protected static final byte TILE_FLOWER=25;
    protected static final byte TILE_GRAVEL=26;
    protected static final byte TILE_BRICK=27;
    protected static final byte rowGap=50;
    protected static final byte TILE_STONE=28;
    protected static final byte TILE_METAL=29;
    protected static final byte TILE_WOOD=30;
    protected static final byte TILE_CARPET=31;
    protected static final byte TILE_MARBLE=32;
    protected static final byte TILE_CLIFF=33;
    protected static final byte TILE_ICEWALL=34;
    protected static final byte TILE_TEMPLE=35;
    protected static final byte TILE_ALTAR=36;
    protected static final byte TILE_ROOF=37;
    protected static final byte TILE_FENCE=38;
    protected static final byte TILE_GATE=39;
    protected static final byte TILE_DOOR=40;
    protected static final byte ACTION_MAIN_MENU=41;
    protected static final byte TILE_PILLAR=42;
    protected static final byte CODE_A=65;
    protected static final byte CODE_QUESTION=63;
    protected static final byte CODE_AT=64;
    protected static final byte CODE_B=66;
    protected static final byte CODE_C=67;
    protected static final byte CODE_P=80;
    protected static final byte CODE_Q=81;
    protected static final byte CODE_R=82;
    protected static final byte CODE_S=83;
    protected static final byte CODE_Z=90;
    protected static final byte CODE_BACKSLASH=92;
    protected static final byte stateQuit=-50;
    protected static final byte ACTION_HELP_PAGE=-51;
    protected static final byte ACTION_DEFEAT=-52;
    /**
     * Picks the bar sprite's frame sequence in drawPlayScreen: 0 idle, 1 moving, 2 the single
     * frame 14. Any other value leaves no sequence, so only these three may be stored while that
     * screen runs.
     */
    /**
     * The left and right keys on screen 90 set this to 1 and the select key sets it to 2;
     * movingLeft tells which side the value 1 means.
     */
    static byte pendingAction = 0;
    protected static final byte ACTION_NONE=0;
    protected static final byte ACTION_START=1;
    protected static final byte ACTION_CONTINUE=2;
    int frameIndex=0;
    int frameCounter=0;
    /**
     * Horizontal offset of the bar within the play area. Movement keeps it between 0 and 154, in
     * steps of 4.
     */
    int barX = 60;
    /**
     * True while the line is going down or coming back up. Bar movement and board refills are
     * paused while it is set.
     */
    /**
     * On screen 90, while this is true the left, right and 57 keys are ignored; only key 56 on
     * that screen clears it here.
     */
    boolean changed=false;
    int selectedBlock=0;
    int score=0;
    boolean cursorOnBlock=false;
    boolean movingLeft=false;
    byte barSpeed=4;
    /**
     * Current length of the line below the bar, in pixels. It is 0 when the line is fully
     * retracted.
     */
    int cursorRow=0;
    int hitRow=0;
    int column=0;
    /**
     * Frames left in the play minigame. The HUD shows it divided by 10.
     */
    int rotation=0;
    protected static final byte CODE_OPEN_BRACKET=91;
    /**
     * Blocks further digit picks on screen 91 once one has been taken; keyPressed sets it but
     * never clears it.
     */
    boolean keyLatched=false;
    /**
     * Frames left in the timer minigame. It works the same way as rotation.
     */
    int countdown=0;
    int cleared=0;
    /**
     * Holds the first element of the cellCache cell picked on screen 91.
     */
    int selectMode=0;
    /**
     * Index 0 to 8 of the digit picked on screen 91, counted row by row across the 3x3 cellCache.
     */
    int animFrame=0;
    static byte musicIndex=0;
    protected static final byte MODE_TITLE=0;
    protected static final byte MODE_PLAY=1;
    protected static final byte MODE_SHOP=2;
    protected static final byte MODE_STATS=3;
    int animStep=0;

    /**
     * Both start at -3, and each changeState call copies screenState into previousScreenState
     * before overwriting it, so the previous value is the state most recently left through that
     * method.
     */
    /**
     * Starts at -3, which paint routes to Bootstrap.drawHelp on the first frame.
     */
    /**
     * Selects the handler in keyPressed; it starts at -3, so the first presses go to
     * Bootstrap.handleKey. Screen 9 also writes it directly from pendingScreen.
     */
    /** Current screen id. */
    static byte gameState = -3;
    /**
     * State entered whenever the selected row has a count of 0.
     */
    // State to return to when a sub-screen is closed
    static byte previousState = -3;
    /**
     * Counts painted frames for the timed intro and ending screens. Each screen compares it
     * against its own limit (15, 20 or 30), so the count carries over from whatever value it
     * already holds.
     */
    /**
     * Per-screen frame counter for the transition and loading animations, and also the current
     * page index on the help and about pages.
     */
    /**
     * Serves as the menu cursor on many screens, each with its own range: 0 to 6 on screen 2, 0 to
     * 4 on screen 3, 0 to 2 on screen 92, 0 to difficulty-1 on screen 98 and 0 to
     * chapterNames.length-1 on screen 115. Screen -20 waits for it to reach 5, and screens 5 and 6
     * use it as a page index.
     */
    /** Frame counter for the current screen. */
    /**
     * Static, so every instance shows the same chapter; it must stay below chapterImageIds.length
     * (5).
     */
    static int frameCount=0;
    /**
     * Key code acted on by drawCharacterDetail once actionPending2 is set and delayTicks has run
     * down.
     */
    /** Action dispatched once the pending delay of the item list has run out. */
    static int pendingKey=0;
    /**
     * Second cursor on screen 2, wrapping over 0 to 75.
     */
    static int phaseCount=0;
    // Animation tick used for the blinking corner markers
    /** Global tick counter; paces the scrolling text. */
    public static int tickCount = 0;
    /**
     * The left and right keys on screen 4 keep this between 0 and 1.
     */
    public static byte soundOn;
    /**
     * Source of the party, fighters, NPCs, bags and target fields that saving reads.
     */
    GameMain game;
    static GameCanvas current;
    /**
     * Screen 4 sets this false with the right key and true with the left key; when it is true,
     * screens 9 and 12 call MenuWindow.reload or highlight.
     */
    /**
     * Checked by showNotify: assets are re-shown on screen 99 only once this is set.
     */
    static boolean musicOn = false;
    static MenuWindow assets = new MenuWindow();
    int scrollX=0;
    int scrollY=0;
    byte nextState;
    /**
     * While above zero, drawArrows shows the pressed frame on the side chosen by pendingKey.
     */
    /**
     * Countdown used by drawItemList: one tick is spent per draw before pendingKey runs.
     */
    static int delayTicks = 0;
    /**
     * Four rows of four cells, where 0 leaves a cell empty and 1 to 4 pick block types (see
     * blockWidth). shuffleGrid rebuilds this same layout before scrambling it, so the two literals
     * must be kept alike or a shuffle would silently change the puzzle.
     */
    /**
     * 4x4 grid of cell types for the play minigame. A type of 0 marks an emptied cell.
     */
    byte[][] puzzleGrid={{1, 1, 3, 3}, {2, 2, 2, 0}, {4, 4, 4, 0}, {4, 4, 0, 0}};
    /**
     * 3x3 grid for the timer minigame; each entry is {type, flag}. A nonzero flag makes
     * randomizeCells skip that cell. The same int[2] is also drawAnimation's animation state.
     */
    /**
     * A 3x3 grid of pairs; keyPressed reads only the [row][col][0] entry, when a digit is picked
     * on screen 91.
     */
    int[][][] cellCache = new int[3][3][2];
    public static String introText;
    byte memberCursor;
    /**
     * Set while a delayed action waits in drawItemList; cleared once it has been dispatched.
     */
    boolean actionPending2 = false;
    // Index of the equipment slot being filled
    /**
     * On screen 25 the up and down keys keep this within 0 to 2 without wrapping; the tab keys
     * reset it to 0 when entering screen 25 from screens 26 and 28.
     */
    byte boardSeed = 0;
    byte equipType;
    /**
     * Position in cardSlots and cardTypes of the equipment selected for selling or equipping.
     */
    byte cardIndex, pageCount2;
    byte pageIndex;
    byte tabIndex=0;
    /**
     * For each filtered position, the value handed to useItem to take that equipment out of
     * equipBag.
     */
    byte[] cardTypes;
    /**
     * Filtered equipment rows, each {count, type flag, equipment id}; column 2 indexes
     * game.equips.
     */
    /**
     * When this is null, confirming on screen 25 shows a message and leaves keyPressed early.
     */
    byte[][] cardSlots;
    // Equipment type accepted by each slot
    byte[] filterTypes = new byte[3];
    byte[][] listItems2;
    byte[] buffer;
    /**
     * Selected row in itemBag, bagSlots, gridA or cardStock, depending on the dialog; set back to
     * 0 after an inventory sale.
     */
    /**
     * Index into GameMain.itemBag of the item being used; byte 2 of that bag entry is in turn an
     * index into GameMain.items.
     */
    byte entryIndex;
    byte entryCount;
    /**
     * Used as a percentage on list prices, computed as price * gaugeValue / 100, so the default of
     * 100 leaves a price unchanged and 80 would turn a price of 50 into 40.
     */
    // Percentage applied to all listed prices
    /**
     * Reset to 100 whenever option 0 on screen 92 opens screen 33.
     */
    static int pricePercent = 100;
    // Quantity chosen when selling
    byte optionIndex;
    byte optionCount;
    /**
     * Equipment shop stock built by setEquipStock, with rows {1, 0, id}.
     */
    byte[][] gridA;
    /**
     * Card shop stock built by setCardStock, with rows {1, 1, id}.
     */
    byte[][] cardStock;
    // Quantity chosen when buying cards
    byte cardQuantity;
    /**
     * Highlighted button in drawSlotGrid; the highlight is drawn listCursor * 18 pixels below the
     * first button.
     */
    byte categoryIndex;
    /**
     * Last valid listCursor value, set to the button count minus one by the slot-grid methods.
     */
    byte categoryCount;
    // Selected button of the two-button pager
    byte lastCol;
    /**
     * Selected row in the party list. It indexes GameMain.activeSlots for single-target effects
     * and sets where the corner markers are drawn.
     */
    /**
     * Wraps over the indices of GameMain.activeSlots on screens 31 and 40; reset to 0 on entering
     * screen 40.
     */
    byte targetCursor;
    // Set when the player confirmed the current dialog
    /**
     * Set when a choice is confirmed and cleared when the effect is applied or refused, so one
     * confirmation leads to at most one application per paint.
     */
    /**
     * Screens 31, 35, 37, 39 and 82 set this on confirm; screen 40 instead stores the result of
     * game.canUseSkill here.
     */
    boolean actionPending;
    /**
     * Index of the highlighted skill within the unit's skillIds; it also selects the page and
     * the scrollbar position.
     */
    /**
     * The row cursor on screen 27, clamped to 0..detailCount-1; screen 40 uses it to index the
     * active fighter's skillIds.
     */
    byte bonusTimer;
    byte detailCount;
    boolean canUse;
    byte currentPage2;
    /**
     * Cleared when a save attempt fails.
     */
    boolean confirmFlag;
    int textLength;
    byte tipIndex=0;
    String[] helpTexts={"\u968f\u65f6\u4fdd\u5b58\u6e38\u620f\uff0c\u662f\u4e2a\u5f88\u4e0d\u9519\u7684\u4e60\u60ef",
            "\u6218\u6597\u4e2d\u6309\u6570\u5b579\u53f7\u952e\u53ef\u4ee5\u81ea\u52a8\u6218\u6597\uff0c\u518d\u6b21\u6309\u4e0b\u53d6\u6d88",
            "\u88c5\u5907\u7c7b\u9053\u5177\u5fc5\u987b\u88c5\u5728\u8eab\u4e0a\u624d\u80fd\u53d1\u6325\u4f5c\u7528",
            "\u5f53\u4f60\u5fd8\u4e86\u8981\u505a\u4ec0\u4e48\u7684\u65f6\u5019\uff0c\u6309\u4e0b\u952e\u76d8*\u53f7\u952e\u53ef\u4ee5\u67e5\u770b\u5f53\u524d\u4efb\u52a1",
            "\u5b9d\u7bb1\u91cc\u9762\u7684\u9053\u5177\u6709\u52a9\u4e8e\u4f60\u7684\u5192\u9669\uff0c\u5c3d\u91cf\u4e0d\u8981\u653e\u8fc7\u4efb\u4f55\u4e00\u4e2a\u5b9d\u7bb1",
            "\u6218\u6597\u4e2d\u4e5f\u53ef\u4ee5\u4e70\u6062\u590d\u9053\u5177\uff0c\u4f46\u662f\u4ef7\u683c\u8981\u6bd4\u5e73\u65f6\u8d35\u70b9",
            "\u652f\u6301\u56fd\u4ea7\uff0c\u652f\u6301\u6b63\u7248"};
    String currentText;
    static byte soundMode;
    static String titleText;
    static boolean loaded=false;
    /**
     * Clamped to 0..listItems.length-1 on screen 50; set to -1 when that list is cancelled.
     */
    static int listIndex;
    static String subtitle;
    static String[] listItems;
    static boolean cancelAllowed;
    public static final int MAX_LINES=7;
    /**
     * Parallel to lineColors: one single-character string per visible character of the current
     * dialog text.
     */
    static String[] lines;
    static char[] lineColors;
    static final byte LINE_SPACING=10;
    static final byte MARGIN=2;
    /**
     * scrollStart is the index of the first character on the current dialog page and scrollEnd is
     * one past the last character revealed so far.
     */
    static int scrollStart;
    static int scrollEnd;
    static int scrollBase;
    /**
     * Portrait number appended to "head" to find the dialog icon; 0 means no portrait is drawn.
     */
    static int portraitId;
    /**
     * 0 draws the portrait at the left edge, any other value draws it mirrored against the right
     * edge.
     */
    static int headAlign;
    /**
     * Consumed and cleared by the next drawDialog call, which then either completes the page,
     * turns to the next one or closes the dialog.
     */
    static boolean scrollRequested;
    /**
     * Cell size in pixels for the transition and wipe; 240/15+1 = 17 columns and 320/15+1 = 22
     * rows cover the whole screen.
     */
    static byte cellSize = 15;
    /**
     * Step counter of advanceWipe; it is set back to 0 when the wipe ends so the next wipe starts
     * over.
     */
    static byte bonusCount;
    private static final String[] aboutLines={"\u6e38\u620f\u540d\u79f0\uff1a", "\u6b66\u6797\u8c6a\u4fa0\u4f20",
            "\u793a\u4f8b\u5de5\u4f5c\u5ba4\u7248\u6743\u6240\u6709", "\u5ba2\u670d\u7535\u8bdd\uff1a", "000-00000000",
            "\u90ae\u7bb1\uff1a", "service@studio.example", "\u7248\u672c\u53f7\uff1a", "V1.0.0"};
    private static final String[] helpLines={"[\u6545\u4e8b\u80cc\u666f]",
            "  \u9752\u9f99\u4f7f\u8005\u672c\u662f\u5929\u5ead\u91d1\u4ed9",
            "\u56e0\u4e0e\u4f17\u4ed9\u6253\u8d4c\u8981\u4ee5\u771f\u60c5\uff0c",
            "\u6539\u53d8\u4eba\u95f4\u4e09\u4e2a\u51e1\u4eba\u7684\u547d\u8fd0",
            "\uff0c\u5426\u5219\u5c06\u53d7\u7f5a\u91cd\u5165\u8f6e\u56de\u3002",
            "  \u9752\u9f99\u6765\u5230\u4eba\u95f4\uff0c\u9047\u5230\u4e5d",
            "\u4e16\u4e5e\u4e10\u3001\u4e5d\u4e16\u6076\u4eba\u3001\u4e5d\u4e16",
            "\u98ce\u5c18\u5973\u5b50\u5e76\u53d1\u751f\u7ea0\u845b\u3002\u6700",
            "\u7ec8\uff0c\u9752\u9f99\u4ee5\u771f\u7231\u70b9\u5316\u4e09\u4eba",
            "\uff0c\u6539\u53d8\u4e86\u547d\u8fd0\u5929\u5219\u3002", "", "[\u64cd\u4f5c\u4ecb\u7ecd]",
            "\u65b9\u5411\u4e0a\u952e\uff08\u6570\u5b572\u952e\uff09\uff1a",
            "-\u63a7\u5236\u89d2\u8272\u6216\u5149\u6807\u4e0a\u79fb",
            "\u65b9\u5411\u4e0b\u952e\uff08\u6570\u5b578\u952e\uff09\uff1a",
            "-\u63a7\u5236\u89d2\u8272\u6216\u5149\u6807\u4e0b\u79fb",
            "\u65b9\u5411\u5de6\u952e\uff08\u6570\u5b574\u952e\uff09\uff1a",
            "-\u63a7\u5236\u89d2\u8272\u6216\u5149\u6807\u5de6\u79fb",
            "\u65b9\u5411\u53f3\u952e\uff08\u6570\u5b576\u952e\uff09\uff1a",
            "-\u63a7\u5236\u89d2\u8272\u6216\u5149\u6807\u53f3\u79fb",
            "\u786e\u5b9a\u952e\uff08\u6570\u5b575\u952e\uff09\uff1a",
            "-\u89d2\u8272\u5bf9\u8bdd\u6216\u786e\u5b9a\u9009\u62e9", "\u5de6\u8f6f\u952e\uff1a",
            "-\u89d2\u8272\u5c5e\u6027\u83dc\u5355", "\u53f3\u8f6f\u952e\uff1a",
            "-\u8fd4\u56de\u6216\u53d6\u6d88\u9009\u62e9", "*\u53f7\u952e\uff1a", "-\u4efb\u52a1\u5feb\u6377\u952e",
            "\u6218\u6597\u4e2d9\u53f7\u952e\uff1a", "-\u81ea\u52a8\u6218\u6597\u5feb\u6377\u952e"};
    /**
     * Indexed by absolute help line number (page × itemsPerPage + row) to pick one of the three
     * help text colours.
     */
    int[] colorIndex = {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0};
    /**
     * Upper bound for the page cursors on screens 5, 6, 65 and 99; valid pages run from 0 to
     * pageCount-1.
     */
    /** Number of pages the current detail text splits into. */
    private int pageCount;
    int itemsPerPage = 9;
    static final int OPEN_BRACKET_CODE=91;
    static final int BACKSLASH_CODE=92;
    /**
     * Set on every key press, including presses that are ignored while busy.
     */
    /**
     * Cleared by keyReleased whichever key comes up.
     */
    static boolean keyDown;
    boolean upHeld = false;
    boolean downHeld = false;
    /**
     * Keys -6, -5 and 53 set this before the busy and inputDelay checks, so it changes even when
     * the press is otherwise ignored; keyPressed never clears it.
     */
    public static boolean okPressed = false;
    int cursorX;
    int cursorY;
    /**
     * On screen 64, any key changes a value of 4 to 10.
     */
    /** Slide-in step of the message box. */
    public static byte lastKey;
    /** Lines shown by the message box. */
    public static String[] menuItems;
    static final byte MAX_ITEMS=15;
    /** {@code true} while the message box is shown. */
    public static boolean busy;
    /**
     * Number of sprites drawn in the last drawSorted pass, kept after the queue is emptied.
     */
    static int sortedSpriteCount;
    boolean pauseRequested = false;
    /**
     * Screen to restore when -7 is pressed on screen 9; screen 7 stores 7 here before opening
     * screen 9.
     */
    /** Screen to return to after the pause screen. */
    byte pendingScreen;
    /** Scrolling-text state -- frame offset for the drawScrollText sub-routine. */
    int scrollPos = 0;
    /**
     * Each entry holds four numbers in the same form as the sparkFrames regions that drawBlock
     * passes to SpriteRenderer.drawRegion.
     */
    /**
     * Three 16 by 16 source rectangles side by side, passed to every drawFrame call.
     */
    /**
     * Three 16x16 source rectangles side by side, handed to drawFrame for every panel border.
     */
    /**
     * Three 16×16 source regions handed to drawFrame for every panel border.
     */
    /** Source rects of the panel frame tiles: corner, vertical edge, horizontal edge. */
    byte[][] frameRects = {
            {0, 0, 16, 16},
            {16, 0, 16, 16},
            {32, 0, 16, 16}
    };
    /**
     * Page cursor for screens 65 and 99, clamped to 0..pageCount-1.
     */
    /** Page of the detail text. */
    static int currentPage;
    /** Index of the current text entry. */
    static short questIndex;
    static short recordIndex;
    /**
     * Shared handle: each read or write opens it through openStore and closes it when done, so no
     * method can assume it is still open.
     */
    static RecordStore recordStore;
    static byte archiveCount = 2;
    /**
     * These three arrays are sized from slotCount when the class loads; changing slotCount later
     * does not resize them, so indexes must stay below the size they were built with.
     */
    /**
     * Four bytes per save slot, shown as month, day, hour and minute. A slot is drawn as used only
     * when byte 1 is nonzero.
     */
    /** {@code [slot][month, day, hour, minute]} -- saved-game timestamp columns. */
    static byte[][] archiveDates = new byte[archiveCount][4];
    /**
     * Fighter indices per slot, parallel to archiveIcons, which holds the number drawn under each
     * member.
     */
    /** {@code [slot][partySlot]} -- party member ids at save time. */
    static byte[][] archiveMembers = new byte[archiveCount][];
    /** {@code [slot][partySlot]} -- party member levels, parallel to {@code archiveMembers}. */
    static byte[][] archiveIcons = new byte[archiveCount][];
    /** Wall-clock handle used by {@link #handleSaveStep} to stamp the save time. */
    Calendar calendar;
    /**
     * Save bar fill in eighths: the bar is 80*saveProgress/8 pixels wide, so 4 gives 40 pixels and
     * 8 fills all 80.
     */
    /** Save-state machine step; see {@link #handleSaveStep}. */
    byte saveProgress;
    static int optionSelection = 0;
    /**
     * Twenty flag bytes. The constructor sets entries 0, 1, 13 and 14 to 1, and every other entry
     * starts at 0.
     */
    /**
     * Frame source rectangles {x, y, w, h} passed to drawFrame for the message and exit boxes.
     */
    /**
     * keyPressed reads only index 1 and index 15, both on screen 98.
     */
    /** World flag array. */
    /**
     * Entries 2 and 3 hold a level of 1 or 2, which the switch below uses to swap the offer text
     * for those two items.
     */
    static byte[] flags = new byte[20];
    public static final int ATTR_LEVEL=0;
    public static final int ATTR_EXP=1;
    public static final int ATTR_HP=2;
    public static final int ATTR_MAX_HP=3;
    public static final int ATTR_MP=4;
    public static final int ATTR_MAX_MP=5;
    public static final int ATTR_ATTACK=6;
    public static final int ATTR_DEFENSE=7;
    public static final int ATTR_SPEED=8;
    public static final int ATTR_LUCK=9;
    public static final int ATTR_MONEY=10;
    public static final int ATTR_WEAPON=11;
    public static final int ATTR_ARMOR=12;
    public static final int ATTR_HELMET=13;
    public static final int ATTR_BOOTS=14;
    public static final int ATTR_RING=15;
    public static final int ATTR_NECKLACE=16;
    protected static final byte ACTION_SAVE=99;
    protected static final byte ACTION_LOAD=98;
    /**
     * Number of entries the cursor on screen 98 cycles through; with the default 5 it visits
     * indices 0 to 4, which matches the five entries of levelValues.
     */
    /**
     * Written to every save slot together with difficulty2.
     */
    static byte difficulty = 5;
    /**
     * Option 2 on screen 98 compares fighter 0's level against Combatant.maxLevel minus this
     * value.
     */
    byte levelBonus = 5;
    static byte currentLevel;
    /**
     * gameIcons, gameTitles, gameDescriptions and gameIds each hold five entries, matching
     * gameCount and gamesShown, so any count change must update all of them together.
     */
    /**
     * Indexed by frameCount on screen 98 and passed to selectMenu; for example, option 0 selects 2
     * and option 4 selects 15.
     */
    int levelValues[] = {2, 3, 4, 5, 15};
    /**
     * Counted down by one per frame until it reaches 0, so it works as a frame countdown.
     */
    // Key input is ignored while this is positive
    static byte inputDelay;
    /**
     * Pressing -6 on the last page of screen 99 sets this; while it is set, -7 on that screen no
     * longer calls handleCommand.
     */
    /**
     * While true, drawShopPanel shows the send dialog instead of the buy and cancel labels; it is
     * cleared once frameCount reaches 50.
     */
    boolean needsRedraw;
    protected static final byte ACTION_MORE_GAMES=115;
    String[] chapterNames={"\u5251\u4fa3\u60c5\u7f18\u2161\u9b54\u795e\u81f3\u5c0a\u4f20",
            "\u98ce\u6d41\u6b66\u72b6\u5143\u82cf\u4e5e\u513f",
            "\u65b0\u767d\u86c7\u540e\u4f20-\u81f3\u5c0a\u7ea2\u989c",
            "\u65b0\u897f\u6e38\u8bb0\uff08\u8c6a\u534e\u73cd\u85cf\u7248\uff09",
            "\u7bee\u7403\u9ad8\u624b-\u5927\u704c\u7bee"};
    String[] chapterBlurbs={"\u5251\u4fa3\u4e16\u754c\uff0c\u8ba9\u4f60\u4f53\u9a8c\u795e\u9b54\u4e4b\u4e89\uff0c\u4eba\u95f4\u81f3\u60c5",
            "\u7206\u7b11\u559c\u5267\uff0c\u68a6\u5e7b\u4eba\u751f\u5c3d\u5728\u98ce\u6d41\u82cf\u4e5e\u513f",
            "\u4e00\u6837\u7684\u7ecf\u5178\u7231\u60c5\u6545\u4e8b\uff0c\u4e0d\u4e00\u6837\u7684\u65b0\u767d\u86c7\u540e\u4f20",
            "\u5e08\u5f92\u53d6\u7ecf\u8def\u4e0a\u53c8\u4e00\u6bb5\u4e0d\u4e3a\u4eba\u77e5\u7684\u7206\u7b11\u60b2\u5267\u2026\u2026",
            "\u5927\u704c\u7bee\uff0c\u7ed9\u60a8\u7403\u573a\u4e0a\u4ece\u6ca1\u672a\u6709\u8fc7\u7684\u4f53\u9a8c\uff01"};
    /**
     * Reset to 0 whenever the chapter cursor on screen 115 moves.
     */
    /**
     * Tick within the current chapter, 0 to 50 when drawn; it is advanced at the end of each
     * drawDownloadPage call.
     */
    byte fontIndex;
    /**
     * Indexed by frameCount, so chapterNames must have no more than five entries.
     */
    short[] chapterImageIds = {300, 301, 302, 303, 306};
    protected static final byte ACTION_ABOUT=-53;

    public static final int MAX_LEVEL = 8;
    protected static final byte ONE = 1;
    protected static final byte FLAG_ON = 1;
    protected static final byte INPUT_MODE_NONE = 1;

    public GameCanvas(){
        Bootstrap.prepare();
        setFullScreenMode(true);
        // Publishes this canvas through the static instance field, so static code reaches it
        // there; constructing a second canvas would replace the reference.
        current=this;
        game=new GameMain();
        flags[0]=1;
        flags[1]=1;
        flags[13]=1;
        flags[14]=1;
    }

    // wait screen: shows the wait message, then switches to nextState on the second frame
    void drawWaitScreen(){
        game.drawBanner(0,10);
        // The offsets 120 and 160 are half of SCREEN_WIDTH and SCREEN_HEIGHT, so the text is
        // placed at the screen centre relative to the viewport.
        SpriteRenderer.drawText((byte)4,"\u8bf7\u7a0d\u540e",MapScreen.viewX+120,MapScreen.viewY+160,33,16777215,10);
        // True only on the second call: the first call leaves frameCount at 0 here and then raises
        // it to 1.
        if(frameCount==1){
            SpriteRenderer.releaseUnusedImages(new int[0]);
        }
        // Trace: the first call moves frameCount from 0 to 1 with no switch; the second call loads
        // images, moves it to 2 and calls changeState. changeState sets it back to 0, so nextState
        // must be assigned before this screen is entered.
        if(++frameCount>=2){
            enterState(nextState);
        }
    }

    public static void enterState(byte state){
        delayTicks=0;
        frameCount=0;
        pendingKey=0;
        // The old state is saved before screenState is replaced. stateReady and stateStep are then
        // reset so the new state's code begins at its first step with a zero timer and no pending
        // key.
        previousState=gameState;
        gameState=state;
        okPressed=false;
        currentPage=0;
    }

    // paint tick count at the top of the screen (GameMain.showFps)
    static void drawTop(){
        SpriteRenderer.drawText((byte)4,""+tickCount,MapScreen.viewX+120,MapScreen.viewY+2,17,16777215,10000);
    }

    byte countTypeFour(){
        byte count=0;
        // Scans all sixteen cells. The starting layout holds five 4s, and shuffleGrid only swaps
        // cells, so a freshly shuffled grid still counts five.
        for(int row=0;row<4;row++){
            for(int col=0;col<4;col++){
                if(puzzleGrid[row][col]==4){
                    count++;
                }
            }
        }
        return count;
    }

    // resets the grid and swaps random cells 20 times
    void shuffleGrid(){
        // A new array replaces the old one, so every earlier move is discarded before scrambling.
        puzzleGrid=new byte[][]{{1, 1, 3, 3}, {2, 2, 2, 0}, {4, 4, 4, 0}, {4, 4, 0, 0}};
        for(int n=0;n<20;n++){
            // Picks two cells per pass. When both picks land on the same cell, the swap leaves the
            // grid unchanged, so fewer than 20 real swaps may occur.
            byte row1=(byte)GameMain.randomUpTo(3);
            byte col1=(byte)GameMain.randomUpTo(3);
            byte row2=(byte)GameMain.randomUpTo(3);
            byte col2=(byte)GameMain.randomUpTo(3);
            // The temporary holds the first value, so the two cells exchange contents and the
            // count of each block type is kept.
            byte swap=puzzleGrid[row1][col1];
            puzzleGrid[row1][col1]=puzzleGrid[row2][col2];
            puzzleGrid[row2][col2]=swap;
        }
    }

    byte blockWidth(int type){
        int width=0;
        // One width table serves two uses: the hit span in checkHit and the centring offset in
        // drawHeldBlock. Type 0 and any unlisted type give 0, and checkHit treats that as an empty
        // cell.
        switch(type){
            case 0:
                width=0;
                break;
            case 1:
                width=25;
                break;
            case 2:
                width=14;
                break;
            case 3:
                width=20;
                break;
            case 4:
                width=9;
                break;
            default:
                break;
        }
        return (byte)width;
    }

    private void drawBlock(int x,int y,int type,int layer){
        // Type 0 draws nothing, and so does any value above 4, because none of the branches below
        // matches it.
        if(type!=0){
            if(type==1){
                SpriteRenderer.drawImage(174,x,y,20,(byte)0,layer);
            }else if(type==2){
                SpriteRenderer.drawImage(175,x,y,20,(byte)0,layer);
            }else if(type==3){
                SpriteRenderer.drawImage(177,x,y,20,(byte)0,layer);
            }else if(type==4){
                int[][] sparkFrames={{0, 0, 2, 2}, {2, 0, 3, 3}, {6, 0, 5, 5}};
                SpriteRenderer.drawImage(168,x,y,20,(byte)0,layer);
                // tick/2%3 advances every two ticks and cycles 0, 1, 2. It chooses both the spark
                // region and a 0 to 2 pixel drift; at tick 5 it gives 2, selecting {6, 0, 5, 5}
                // and shifting each spark up and left by 2.
                SpriteRenderer.drawRegion(172,x-tickCount/2%3-3,y-tickCount/2%3+8,sparkFrames[tickCount/2%3],20,(byte)0,layer+1);
                SpriteRenderer.drawRegion(172,x+2-tickCount/2%3,y-tickCount/2%3+16,sparkFrames[tickCount/2%3],20,(byte)0,layer+1);
                SpriteRenderer.drawRegion(172,x-tickCount/2%3+7,y-tickCount/2%3,sparkFrames[tickCount/2%3],20,(byte)0,layer+1);
                SpriteRenderer.drawRegion(172,x-tickCount/2%3+9,y-tickCount/2%3+4,sparkFrames[tickCount/2%3],20,(byte)0,layer+1);
            }
        }
    }

    void drawHeldBlock(int x,int y,int layer){
        // Draws nothing until checkHit has set changed, so the held block appears only after a
        // hit.
        if(changed){
            int[][] frames={{0, 0, 17, 18}, {18, 0, 13, 19}};
            // cursorOnBlock selects the second frame and a 2-pixel shift to the right; otherwise
            // the first frame is drawn at x.
            SpriteRenderer.drawRegion(171,x+(cursorOnBlock?2:0),y,frames[cursorOnBlock?1:0],20,(byte)0,layer+1);
            if(cursorOnBlock){
                // Centres the block on the frame: for type 1 (width 25) the block's x is x+8-12 =
                // x-4, and for type 4 (width 9) it is x+8-4 = x+4.
                drawBlock(x+2+6-blockWidth(selectedBlock)/2,y+8,selectedBlock,layer);
            }
        }
    }

    // finds the first grid cell whose block overlaps the pointer span
    void checkHit(){
        // The pointer covers 16 units starting 3 past pointerY; with the default pointerY of 60,
        // that gives a span from 63 to 79.
        int pointerTop=barX+11-8;
        int pointerSpan=16;
        int unusedA=0;
        int unusedB=0;
        // The break below exits only the column loop, but the !changed test then stops the row
        // loop too, so the first hit in row-major order wins. If changed is already true on entry,
        // no cell is scanned.
        for(int row=0;row<4&&!changed;row++){
            for(int col=0;col<4;col++){
                if(blockWidth(puzzleGrid[row][col])!=0){
                    // Cells start 45 apart: columns 0 to 3 begin at 7, 52, 97 and 142.
                    int cellStart=7+col*45;
                    byte width=blockWidth(puzzleGrid[row][col]);
                    // Open-interval overlap test. Example: a type 2 block (width 14) in column 1
                    // spans 52 to 66; a pointer span of 63 to 79 gives 79 > 52 and 63 < 66, so it
                    // hits, and hitRow, column and selectedBlock record that cell.
                    if(pointerTop+pointerSpan>cellStart&&pointerTop<cellStart+width){
                        cursorOnBlock=false;
                        changed=true;
                        selectedBlock=puzzleGrid[row][col];
                        hitRow=row;
                        column=col;
                        break;
                    }
                }
            }
        }
    }

    /*
     * Draws the screens of a J2ME game canvas by queuing sprites, rectangles and text through
     * SpriteRenderer, each tagged with a layer number. The two minigames are drawn by drawPlayScreen
     * and drawTimerScreen, which also advance their own state on every call, so each call is one
     * frame. The other methods draw the intro scroll, menus, the exit screen, panels and fighter stat
     * bars. Many of them share static counters: frameCount is a scroll counter in one state and the
     * selected row in the menu and list states, and tickCount drives the blinking and wobbling. When a
     * timer runs out, the screen calls enterState and sets nextState.
     */
    /**
     * Runs one frame of the line minigame: it ticks the timer, animates and moves the bar, extends
     * or retracts the line, then draws the 4x4 board. When rotation reaches 0 the state change is
     * requested, but this frame is still drawn in full.
     */
    private void drawPlayScreen(int x, int y, int stack) {
        rotation--;
        if (rotation <= 0) {
            enterState((byte) 80);
            nextState = 7;
        }
        int offsetX = 32;
        int offsetY = 58;
        int anchor = 20;
        SpriteRenderer.drawRect((byte) 1, x + offsetX, y + offsetY, 240, 320, true, 20, 0, stack);
        SpriteRenderer.drawImage(169, x + offsetX, y + offsetY, anchor, (byte) 0, stack + 1);
        {
            int i = 0;
            while (i < 4) {
                SpriteRenderer.drawImage(170, x + offsetX + i * 44, y + offsetY + 55, anchor, (byte) 0, stack + 1);
                i++;
            }
        }
        SpriteRenderer.drawRegion(178, x + offsetX + 5, y + offsetY + 2, 0, 0, 48, 12, anchor, (byte) 0, stack + 2);
        SpriteRenderer.drawRegion(178, x + offsetX + 100, y + offsetY + 2, 0, 12, 48, 12, anchor, (byte) 0, stack + 2);
        SpriteRenderer.drawNumber(score, 196, 0, x + offsetX + 152, y + offsetY + 13, 8, 10, 0, 3, stack + 2);
        SpriteRenderer.drawNumber(rotation / 10, 196, 0, x + offsetX + 56, y + offsetY + 13, 8, 10, 0, 3, stack + 2);
        byte[] mapArray = null;
        switch (pendingAction) {
            case 0: {
                mapArray = new byte[]{0, 0, 1, 1};
                // frameIndex is shared by all three sequences. Wrapping before use keeps it in
                // range when the sequence changes, e.g. from index 7 of the moving sequence back
                // to the 4-entry idle one.
                frameIndex++;
                if (frameIndex >= mapArray.length) {
                    frameIndex = 0;
                }
                break;
            }
            case 1: {
                mapArray = new byte[]{6, 6, 5, 5, 7, 7, 5, 5};
                frameIndex++;
                if (frameIndex >= mapArray.length) {
                    frameIndex = 0;
                }
                break;
            }
            case 2: {
                mapArray = new byte[]{14};
                frameIndex++;
                if (frameIndex >= mapArray.length) {
                    frameIndex = 0;
                }
                break;
            }
        }
        frameCounter = mapArray[frameIndex];
        if (pendingAction == 1 && keyDown && !changed) {
            // The 4 px step is only taken while it cannot cross a limit. barX >= 4 keeps the left
            // edge at 0 or more, and barX <= 150 caps the right at 154.
            if (movingLeft && barX >= 4) {
                barX -= 4;
            } else if (!movingLeft && barX <= 150) {
                barX += 4;
            }
        }
        // Releasing the key returns the bar to the idle sequence, but not while the line is out.
        if (!keyDown && !changed) {
            pendingAction = 0;
        }
        SpriteRenderer.queueFrame((short) 198, x + offsetX + barX, y + offsetY + 57, SpriteData.spriteClips[0],
                SpriteData.spriteFrames[0][frameCounter], !movingLeft, stack + 2);
        if (changed) {
            if (!cursorOnBlock) {
                // The line grows by barSpeed per frame until it passes 15 + 35 * hitRow. For
                // hitRow 2 the limit is 85, so at speed 4 it stops at 88 after 22 frames and
                // empties board[2][column].
                cursorRow += barSpeed;
                if (cursorRow > 15 + 35 * hitRow) {
                    cursorOnBlock = true;
                    puzzleGrid[hitRow][column] = 0;
                }
            } else {
                // When the grabbed block has type 1, the line comes back at half speed: 4 / 2 = 2
                // px per frame.
                if (selectedBlock == 1) {
                    cursorRow -= barSpeed / 2;
                } else {
                    cursorRow -= barSpeed;
                }
                if (cursorRow <= 0) {
                    // Score only rises for type 4 blocks, and only once the line is fully back.
                    if (selectedBlock == 4) {
                        score++;
                    }
                    cursorRow = 0;
                    changed = false;
                }
            }
        } else if (countTypeFour() == 0) {
            shuffleGrid();
        }
        drawHeldBlock(x + offsetX + barX + 11 - 9, y + offsetY + 57 + cursorRow, stack + 3);
        int row = 0;
        // One link image is drawn every 2 px of line length. For example, cursorRow 88 gives 44
        // links stacked from the bar down to the hook.
        while (row < cursorRow / 2) {
            SpriteRenderer.drawImage(176, x + offsetX + barX + 11 - 3, y + offsetY + 55 + row * 2, 20, (byte) 0, stack + 2);
            row++;
        }
        row = 0;
        while (row < 4) {
            int col = 0;
            while (col < 4) {
                // Cells are spaced 45 px across and 35 px down. This 35 px row pitch is the same
                // step used in the line-depth limit above.
                drawBlock(x + offsetX + 7 + col * 45, y + offsetY + 57 + 20 + row * 35, puzzleGrid[row][col], stack + 2);
                col++;
            }
            row++;
        }
    }

    // 空闲格子：空白的随机生成新类型（60% 空、20% 类型1、20% 类型2），已有类型的清空
    void randomizeCells() {
        // Cells 0 to 8 map to row cell / 3 and column cell % 3; cell 5 is row 1, column 2. The
        // method runs once per timer-screen frame, so an unflagged cell of type 0 is rolled again
        // every frame.
        int cell = 0;
        while (cell < 9) {
            if (cellCache[cell / 3][cell % 3][1] == 0) {
                if (cellCache[cell / 3][cell % 3][0] != 1 && cellCache[cell / 3][cell % 3][0] != 2) {
                    GameMain game = this.game;
                    byte roll = (byte) game.randomUpTo(100);
                    if (roll < 60) {
                        cellCache[cell / 3][cell % 3][0] = 0;
                    } else if (roll < 80) {
                        cellCache[cell / 3][cell % 3][0] = 1;
                    } else {
                        cellCache[cell / 3][cell % 3][0] = 2;
                    }
                } else {
                    cellCache[cell / 3][cell % 3][0] = 0;
                }
            }
            cell++;
        }
    }

    /**
     * Advances and draws one timer-minigame cell. state[1] counts frames and state[0] picks the
     * sprite set. Each frame array is a source rectangle {x, y, w, h} into image 184 or 185.
     */
    void drawAnimation(int x, int y, int[] state, int layer) {
        int[][] type1Frames = new int[2][];
        type1Frames[0] = new int[]{0, 0, 33, 18};
        type1Frames[1] = new int[]{0, 19, 33, 29};
        int[][] type2Frames = new int[3][];
        type2Frames[0] = new int[]{52, 0, 21, 17};
        type2Frames[1] = new int[]{26, 0, 25, 29};
        type2Frames[2] = new int[]{0, 0, 25, 29};
        state[1]++;
        switch (state[0]) {
            case 0: {
                // Type 0 draws nothing; its counter simply cycles through 0 to 15.
                if (state[1] > 15) {
                    state[1] = 0;
                }
                break;
            }
            case 1: {
                // Type 1 shows frame 0 on ticks 1 and 2, frame 1 on ticks 3 to 19, and frame 0
                // again on ticks 20 to 23. Tick 24 is blank, and tick 25 sends the counter back to
                // 0.
                if (state[1] >= 1 && state[1] < 3) {
                    SpriteRenderer.drawRegion(184, x - 16, y, type1Frames[0], 36, (byte) 0, layer + 1);
                } else if (state[1] >= 3 && state[1] < 20) {
                    SpriteRenderer.drawRegion(184, x - 16, y, type1Frames[1], 36, (byte) 0, layer + 1);
                } else if (state[1] >= 20 && state[1] < 24) {
                    SpriteRenderer.drawRegion(184, x - 16, y, type1Frames[0], 36, (byte) 0, layer + 1);
                }
                if (state[1] >= 25) {
                    state[1] = 0;
                }
                break;
            }
            case 2: {
                // Type 2 uses three frames on the same 25-tick cycle. Its wider frames are shifted
                // 13 px left instead of 11 so they stay centred.
                if (state[1] >= 1 && state[1] < 3) {
                    SpriteRenderer.drawRegion(185, x - 11, y, type2Frames[0], 36, (byte) 0, layer + 1);
                } else if (state[1] >= 3 && state[1] < 12) {
                    SpriteRenderer.drawRegion(185, x - 13, y, type2Frames[1], 36, (byte) 0, layer + 1);
                } else if (state[1] >= 12 && state[1] < 20) {
                    SpriteRenderer.drawRegion(185, x - 13, y, type2Frames[2], 36, (byte) 0, layer + 1);
                } else if (state[1] >= 20 && state[1] < 24) {
                    SpriteRenderer.drawRegion(185, x - 11, y, type2Frames[0], 36, (byte) 0, layer + 1);
                }
                if (state[1] >= 25) {
                    state[1] = 0;
                }
                break;
            }
        }
    }

    /**
     * Plays the response to a key press on the timer grid while keyLatched is set, one animStep
     * per frame. selectMode chooses between a short pause, a hit and a flash. animFrame is the
     * targeted cell, 0 to 8.
     */
    void drawSwingAnimation(int x, int y, int layer) {
        int[][] hitFrames = new int[2][];
        hitFrames[0] = new int[]{0, 0, 36, 24};
        hitFrames[1] = new int[]{4, 25, 30, 48};
        int[] dx = new int[]{-18, -18, -15, -15, -15, -15, -15, -15, -15, -15};
        int[] dy = new int[]{0, 0, 2, 2, 0, 0, 2, 2, 0, 0};
        int[][] flashFrames = new int[2][];
        flashFrames[0] = new int[]{175, 0, 105, 99};
        flashFrames[1] = new int[]{0, 0, 175, 165};
        int[] dx2 = new int[]{35, 0};
        int[] dy2 = new int[]{50, 10};
        if (keyLatched) {
            switch (selectMode) {
                case 0: {
                    // Mode 0 only waits: steps 0, 1 and 2 draw nothing, and the latch is released
                    // when animStep exceeds 2.
                    if (animStep > 2) {
                        keyLatched = false;
                        animStep = 0;
                    }
                    break;
                }
                case 1: {
                    int[] hitSequence = new int[]{0, 0, 1, 1, 1, 1, 1, 1, 1, 1};
                    // After the 10 hit steps, the cell is emptied and flagged so randomizeCells
                    // leaves it alone, and cleared counts it.
                    if (animStep > hitSequence.length - 1) {
                        cellCache[animFrame / 3][animFrame % 3][0] = 0;
                        cellCache[animFrame / 3][animFrame % 3][1] = 1;
                        keyLatched = false;
                        animStep = 0;
                        cleared++;
                        break;
                    }
                    // Cell columns are 58 px apart and rows 37 px apart, matching
                    // drawTimerScreen's grid. dx and dy add a small per-step shake, e.g. step 2
                    // shifts the sprite by -15 and +2.
                    SpriteRenderer.drawRegion(181, x + 32 + animFrame % 3 * 58 + dx[animStep], y + 55 + animFrame / 3 * 37 + dy[animStep],
                            hitFrames[hitSequence[animStep]], 20, (byte) 0, layer + 1);
                    break;
                }
                case 2: {
                    int[] flashSequence = new int[]{0, 0, 1, 1, 0, 0, 3, 3, 2, 2, 2, 2, 2, 2};
                    // The flash lasts 14 steps and then unflags the target cell. It lowers cleared
                    // but never below 0.
                    if (animStep > flashSequence.length - 1) {
                        cellCache[animFrame / 3][animFrame % 3][0] = 0;
                        cellCache[animFrame / 3][animFrame % 3][1] = 0;
                        keyLatched = false;
                        animStep = 0;
                        if (cleared > 0) {
                            cleared--;
                        }
                        break;
                    }
                    // Sequence values 0 and 1 pick a flash rectangle and its offset, 2 draws image
                    // 180, and 3 draws nothing for those two steps.
                    if (flashSequence[animStep] < 2) {
                        SpriteRenderer.drawRegion(183, x + dx2[flashSequence[animStep]], y + dy2[flashSequence[animStep]], flashFrames[flashSequence[animStep]], 20, (byte) 0, layer + 1);
                    } else if (flashSequence[animStep] == 2) {
                        SpriteRenderer.drawImage(180, x + 35, y + 45, 20, (byte) 0, layer + 1);
                    }
                    break;
                }
            }
            animStep++;
        }
    }

    /**
     * Runs one frame of the 3x3 grid minigame. It ticks the countdown, draws the HUD and the
     * cells, overlays the swing animation, and then re-rolls the free cells. Because the roll
     * comes after drawing, its results first appear on the next frame.
     */
    private void drawTimerScreen(int x, int y, int layer) {
        countdown--;
        if (countdown <= 0) {
            enterState((byte) 80);
            nextState = 7;
        }
        int offsetX = 32;
        int offsetY = 58;
        int anchor = 20;
        SpriteRenderer.drawRect((byte) 1, x + offsetX, y + offsetY, 240, 320, true, 20, 0, layer);
        SpriteRenderer.drawImage(179, x + offsetX, y + offsetY, anchor, (byte) 0, layer + 1);
        SpriteRenderer.drawRegion(178, x + offsetX + 5, y + offsetY + 202 - 12, 0, 0, 48, 12, anchor, (byte) 0, layer + 2);
        SpriteRenderer.drawRegion(178, x + offsetX + 100, y + offsetY + 202 - 12, 0, 24, 48, 12, anchor, (byte) 0, layer + 2);
        SpriteRenderer.drawNumber(cleared, 196, 0, x + offsetX + 152, y + offsetY + 202, 8, 10, 0, 3, layer + 2);
        SpriteRenderer.drawNumber(countdown / 10, 196, 0, x + offsetX + 56, y + offsetY + 202, 8, 10, 0, 3, layer + 2);
        int k = 0;
        while (k < 9) {
            // The cell being animated is left out so that only the swing sprite appears in its
            // place.
            if (!keyLatched || this.animFrame != k) {
                drawAnimation(x + offsetX + 32 + k % 3 * 58, y + offsetY + 102 + k / 3 * 37, cellCache[k / 3][k % 3], layer + 2);
            }
            k++;
        }
        drawSwingAnimation(x + offsetX, y + offsetY, layer + 3);
        randomizeCells();
    }

    public void drawBackground() {
        SpriteRenderer.drawRect((byte) 1, MapScreen.viewX, MapScreen.viewY, 240, 320, true, 20, 0, 0);
    }

    /**
     * Scrolls introText upward from 20 px below the screen bottom, at 2 px per frame with 19 px
     * between lines, and changes to state 7 once it has scrolled past. The 30 px bands at the top
     * and bottom are drawn on layer 10 and the text on layer 2.
     */
    private void drawIntroScroll(int x, int y) {
        SpriteRenderer.drawRect((byte) 1, x, y, 240, 320, true, 20, 0, 0);
        // 背景
        SpriteRenderer.drawRect((byte) 1, x, y, 240, 30, true, 20, 0, 10);
        // 上块
        SpriteRenderer.drawRect((byte) 1, x, y + 320 - 30, 240, 30, true, 20, 0, 10);// 下块
        String[] lines = splitLines(introText, 11);
        // The end frame is the distance to scroll divided by the 2 px step. For 5 lines it is (95
        // + 340) / 2 = 217; by then the last line sits at 340 + 76 - 434 = -18, above the top
        // edge.
        int scrollEnd = (lines.length * 19 + 320 + 20) / 2;
        int i = 0;
        while (i < lines.length) {
            SpriteRenderer.drawText((byte) 4, lines[i], MapScreen.viewX + 120, MapScreen.viewY + 320 + 20 + i * 19 - frameCount * 2, 33, 16775337, 2);
            i++;
        }
        if (++frameCount >= scrollEnd) {
            enterState((byte) 7);
        }
        SpriteRenderer.drawText((byte) 4, "跳过", x + 12, y + 320 - 10 + fontHeight / 2, 36, 16777215, 20);
    }

    private void drawSoundPrompt(Graphics g) {
        String[] b;
        fillScreen(g, 0);
        b = new String[]{"要打开声音吗？"};
        // A single centred prompt on a black screen. The two choices are shown as soft-key labels.
        SpriteRenderer.drawText((byte) 4, b[0], MapScreen.viewX + 120, MapScreen.viewY + 160, 0x20 | 1, 16777215, 50);
        drawSoftKeys("确定", "取消");
    }

    public void drawButton(int x, int y, int width, int height, int layer) {
        // The fill and the outline cover the same rectangle, with the outline drawn second. The y
        // argument is moved down by half the height before both draws.
        SpriteRenderer.drawRect((byte) 1, x, y + height / 2, width, height, true, 36, 4985856, layer);
        SpriteRenderer.drawRect((byte) 1, x, y + height / 2, width, height, false, 36, 0, layer);
    }

    /**
     * Draws the title menu with frameCount as the selected entry. Each entry's label is a 13 px
     * row of image 167, and c maps an entry to its row.
     */
    private void drawMenu(Graphics g) {
        MapScreen.setViewOrigin(0, 0);
        SpriteRenderer.drawImage(197, MapScreen.viewX, MapScreen.viewY, 20, (byte) 0, 0);
        byte[] c = new byte[]{0, 1, 7, 2, 3, 4, 5, 6};
        // Entry 0 uses row 1 and entry 1 uses row 0, which differs from the rest. Entries 2 to 7
        // look up c, so entry 3 shows row 2 at source y 26.
        if (frameCount == 0) {
            SpriteRenderer.drawRegion(167, 88, 299, 0, 13, 64, 13, 36, (byte) 0, 11);
        }
        if (frameCount == 1) {
            SpriteRenderer.drawRegion(167, 88, 299, 0, 0, 64, 13, 36, (byte) 0, 10);
        }
        if (frameCount != 0 && frameCount != 1) {
            SpriteRenderer.drawRegion(167, 88, 299, 0, c[frameCount] * 13, 64, 13, 36, (byte) 0, 10);
        }
        // The two arrows each wobble by 1 px every 2 ticks, moving in opposite directions. The
        // right arrow is the same image with flag 1.
        SpriteRenderer.drawImage(166, 45 + (tickCount % 4 < 2 ? -1 : 1), 299, 36, (byte) 0, 10);
        SpriteRenderer.drawImage(166, 180 + (tickCount % 4 < 2 ? 1 : -1), 299, 36, (byte) 1, 10);
    }

    /**
     * Shows the quitting box and calls GameMIDlet.exitGame once frameCount exceeds 10. From 0 that
     * takes 11 frames.
     */
    private void drawExitScreen(int x, int y) {
        drawBackground();
        int offsetX = 50;
        int offsetY = 148;
        drawFrame((short) 276, frameRects, x + offsetX, y + offsetY, 140, 24, 15062383, 1, false);
        SpriteRenderer.drawText((byte) 4, "正在退出游戏", x + offsetX + 70, y + offsetY + 12, 33, 16777215, 2);
        frameCount++;
        if (frameCount > 10) {
            GameMIDlet.exitGame();
        }
    }

    private void onIdle() {}

    /**
     * Three-entry menu with frameCount as the selected row. The highlighted label comes from
     * column 50 of image 194 on layer 5, on top of the plain labels from column 0 on layer 4. Rows
     * are 31 px apart.
     */
    private void drawMainScreen(Graphics g, int originX, int originY) {
        drawBackground();
        int startX = 32;
        int startY = 58;
        drawPanel(originX + startX, originY + startY, 1);
        SpriteRenderer.drawImage(271, originX + startX + 2, originY + startY + 23, 20, (byte) 0, 3);
        SpriteRenderer.drawImage(271, originX + startX + 2 + 86, originY + startY + 23, 20, (byte) 1, 3);
        drawSelector(7, originX + startX, originY + startY, 4);
        drawArrows(0, 1, true);
        SpriteRenderer.drawImage(272, originX + startX + 2 + 42, originY + startY + 23 + frameCount * 31 + 37, 20, (byte) 0, 4);
        SpriteRenderer.drawRegion(194, originX + startX + 62, originY + startY + 23 + frameCount * 31 + 42, 50, frameCount * 14, 50, 14, 20, (byte) 0, 5);
        int i = 0;
        while (i < 3) {
            SpriteRenderer.drawRegion(194, originX + startX + 62, originY + startY + 23 + i * 31 + 42, 0, i * 14, 50, 14, 20, (byte) 0, 4);
            i++;
        }
    }

    /**
     * Five-entry version of drawMainScreen built on image 186. Rows are 21 px apart, so row 4 is
     * 84 px below row 0.
     */
    private void drawListScreen(Graphics g, int x, int y) {
        drawBackground();
        int targetX = 32;
        int targetY = 58;
        drawPanel(x + targetX, y + targetY, 1);
        SpriteRenderer.drawImage(271, x + targetX + 2, y + targetY + 23, 20, (byte) 0, 3);
        SpriteRenderer.drawImage(271, x + targetX + 2 + 86, y + targetY + 23, 20, (byte) 1, 3);
        drawSelector(5, x + targetX, y + targetY, 4);
        drawArrows(0, 1, true);
        SpriteRenderer.drawImage(272, x + targetX + 2 + 42, y + targetY + 23 + frameCount * 21 + 25, 20, (byte) 0, 4);
        SpriteRenderer.drawRegion(186, x + targetX + 62, y + targetY + 23 + frameCount * 21 + 32, 50, frameCount * 14, 50, 14, 20, (byte) 0, 5);
        int i = 0;
        while (i < 5) {
            SpriteRenderer.drawRegion(186, x + targetX + 62, y + targetY + 23 + i * 21 + 32, 0, i * 14, 50, 14, 20, (byte) 0, 4);
            i++;
        }
    }

    public void showStatus(String text) {
        // The banner uses layer 9999 for both box and text, higher than any other layer used here.
        drawFrame((short) 276, frameRects, MapScreen.viewX + 36, MapScreen.viewY + 5, 168, 24, 15062383, 9999, false);
        SpriteRenderer.drawText((byte) 4, text, MapScreen.viewX + 120, MapScreen.viewY + 17, 33, 7208956, 9999);
    }

    /**
     * The body is one 28 px half drawn normally and again with flag 1 at +28. While
     * party.isActive(index) is true, it alternates source x 0 and 28 every 2 ticks. Portrait image
     * characterId is nudged +2 for character 0, +1 for 2 and +5 for the others.
     */
    void drawPlayer(Combatant f, int x, int y, int index, int layer) {
        byte[] byte8Array = new byte[]{0, 0, 1, 1};
        SpriteRenderer.drawRegion(15, x, y, (game.battle.isCurrentUnit(index) ? byte8Array[tickCount % 4] : (byte) 0) * 28,
                0, 28, 43, 36, (byte) 0, layer);
        SpriteRenderer.drawRegion(15, x + 28, y, (game.battle.isCurrentUnit(index) ? byte8Array[tickCount % 4] : (byte) 0) * 28,
                0, 28, 43, 36, (byte) 1, layer);
        drawStatusBars(f, x + 4, y - 34, layer + 1);
        SpriteRenderer.drawImage(0 + f.characterId, x + (f.characterId == 2 ? -4 : 0)
                + (f.characterId == 0 ? 2 : 5), y - 35, 36, (byte) 0, layer + 1);
    }

    /**
     * Draws the HP and MP numbers with slash glyphs, and bars scaled to 34 px. With hp 45 of 90
     * the HP bar is 45 * 34 / 90 = 17 px wide. maxHp and maxMp must be nonzero.
     */
    void drawStatusBars(Combatant f, int x, int y, int layer) {
        int index;
        index = 0;
        while (index < 2) {
            SpriteRenderer.drawRegion(296, x + 20, y + 1 + 12 * index, 61, 0, 5, 7, 20, (byte) 0, layer + 1);
            index++;
        }
        // Each value pair is the current value at x + 15 and the maximum at x + 25, with the glyph
        // from image 296 column 61 drawn between them.
        SpriteRenderer.drawNumber(f.hp, 296, 0, x + 15, y + 8, 6, 7, 0, 1, layer + 1);
        SpriteRenderer.drawNumber(f.maxHp, 296, 0, x + 25, y + 8, 6, 7, 0, 3, layer + 1);
        SpriteRenderer.drawNumber(f.mp, 296, 0, x + 15, y + 8 + 12, 6, 7, 0, 1, layer + 1);
        SpriteRenderer.drawNumber(f.maxMp, 296, 0, x + 25, y + 8 + 12, 6, 7, 0, 3, layer + 1);
        int[][] barFrames = new int[3][];
        barFrames[0] = new int[]{0, 0, 36, 7};
        barFrames[1] = new int[]{1, 8, 34, 5};
        barFrames[2] = new int[]{1, 14, 34, 5};
        SpriteRenderer.drawRegion(117, x + 6, y + 5, barFrames[0], 20, (byte) 0, layer);
        SpriteRenderer.drawRegion(117, x + 6, y + 17, barFrames[0], 20, (byte) 0, layer);
        SpriteRenderer.drawRegion(117, x + 1 + 6, y + 18, 1, 8, f.mp * 34 / f.maxMp, 5, 20, (byte) 0, layer);
        SpriteRenderer.drawRegion(117, x + 1 + 6, y + 6, 1, 14, f.hp * 34 / f.maxHp, 5, 20, (byte) 0, layer);
    }

    /**
     * Same layout as drawStatusBars on image 294, with a third row for exp and nextExp and 56 px
     * bars. The third bar is exp * 56 / nextExp, so nextExp must be nonzero as well.
     */
    void drawStats(Combatant f, int x, int y, int layer) {
        int e;
        e = 0;
        while (e < 3) {
            SpriteRenderer.drawRegion(294, x + 25, y + 1 + 12 * e, 61, 0, 5, 7, 20, (byte) 0, layer + 1);
            e++;
        }
        SpriteRenderer.drawNumber(f.hp, 294, 0, x + 20, y + 8, 6, 7, 0, 1, layer + 1);
        SpriteRenderer.drawNumber(f.maxHp, 294, 0, x + 30, y + 8, 6, 7, 0, 3, layer + 1);
        SpriteRenderer.drawNumber(f.mp, 294, 0, x + 20, y + 8 + 12, 6, 7, 0, 1, layer + 1);
        SpriteRenderer.drawNumber(f.maxMp, 294, 0, x + 30, y + 8 + 12, 6, 7, 0, 3, layer + 1);
        SpriteRenderer.drawNumber(f.exp, 294, 0, x + 20, y + 8 + 24, 6, 7, 0, 1, layer + 1);
        SpriteRenderer.drawNumber(f.nextExp, 294, 0, x + 30, y + 8 + 24, 6, 7, 0, 3, layer + 1);
        SpriteRenderer.drawRegion(286, x, y, 0, 0, f.hp * 56 / f.maxHp, 9, 20, (byte) 0, layer);
        SpriteRenderer.drawRegion(286, x, y + 12, 0, 10, f.mp * 56 / f.maxMp, 9, 20, (byte) 0, layer);
        SpriteRenderer.drawRegion(286, x, y + 24, 0, 20, f.exp * 56 / f.nextExp, 9, 20, (byte) 0, layer);
    }

    /**
     * The first parameter is used as the horizontal offset and y0 as the vertical one. The title
     * is row index of image 163, in 14 px rows.
     */
    void drawSelector(int index, int y, int y0, int layer) {
        SpriteRenderer.drawImage(162, y + 34, y0, 20, (byte) 0, layer);
        SpriteRenderer.drawRegion(163, y + 74, y0 + 5, 0, index * 14, 28, 14, 20, (byte) 0, layer);
        GameMain game = this.game;
        // The wobbling arrows are shown only for titles 0 to 3 while no reset is pending. Their
        // period is 8 ticks.
        if (!game.inBattle && index <= 3) {
            SpriteRenderer.drawImage(159, y + 88 - 80 + (tickCount % 8 < 4 ? 1 : -1), y0 + 3,
                    20, (byte) 0, layer);
            SpriteRenderer.drawImage(159, y + 88 + 60 + (tickCount % 8 < 4 ? -1 : 1), y0 + 3,
                    20, (byte) 1, layer);
        }
    }

    /**
     * Draws image j four times, at offsets of its own width and height, with flags 0 to 3. This
     * builds a frame twice the image's size from one piece.
     */
    void drawBorder(int j, int x, int j2, int layer) {
        SpriteRenderer.drawImage(j, x, j2, 20, (byte) 0, layer);
        SpriteRenderer.drawImage(j, x + SpriteRenderer.getImage(j).getWidth(), j2, 20, (byte) 1, layer);
        SpriteRenderer.drawImage(j, x, j2 + SpriteRenderer.getImage(j).getHeight(), 20, (byte) 2, layer);
        SpriteRenderer.drawImage(j, x + SpriteRenderer.getImage(j).getWidth(), j2
                + SpriteRenderer.getImage(j).getHeight(), 20,  (byte) 3, layer);
    }

    /**
     * The third argument is used as a layer, not a size. The panel is always 176 x 204, and the
     * image at its bottom edge goes one layer above.
     */
    void drawPanel(int x, int y, int width) {
        SpriteRenderer.drawRect((byte) 1, x, y, 176, 204, true, 20, 2770789, width);
        SpriteRenderer.drawImage(283, x, y + 204, 36, (byte) 0, width + 1);
    }

    /**
     * Lists the fighters in GameMain.activeSlots, 62 px apart, and draws drawBorder's frame around
     * the row in memberCursor. The trailing block holds actionPending2 set until delayTicks has
     * counted down to 0, one tick per frame.
     */
    private void drawSlotScreen(int x, int y, int splashFrameCount) {
        drawBackground();
        int f1 = 32;
        int j = 58;
        drawPanel(x + f1, y + j, 0);
        drawBorder(285, x + f1, y + j + memberCursor * 62 - 1, 3);
        int i = 0;
        while (i < GameMain.activeSlots.length) {
            SpriteRenderer.drawImage(284, x + f1 + 2, y + j + i * 62, 20, (byte) 0, 2);
            drawStatsPanel(x + f1, y + j + i * 62, GameMain.fighters[GameMain.activeSlots[i]], 4);
            i++;
        }
        drawGold(x + f1 + 80, y + j + 200, splashFrameCount);
        drawArrows(0, 1, true);
        if (actionPending2) {
            if (delayTicks > 0) {
                delayTicks--;
                return;
            }
            actionPending2 = false;
        }
    }

    /*
     * GameCanvas draws the equipment, stats and inventory screens of a Canvas-based game, and keeps
     * the list state those screens share. The filter and load methods build cursor-indexed lists from
     * GameMain.equipBag and GameMain.itemBag: cardSlots and cardTypes for equipment, listItems2 and
     * buffer for items. The draw methods then page through those lists using cardIndex or entryIndex,
     * and read stat and price data from the GameMain.equips and GameMain.items tables. Two of the
     * pages also run a deferred key action: a key is held in pendingKey while actionPending2 is set,
     * then acted on after delayTicks frames, which can leave the page through enterState.
     */
    /**
     * Places the level number, the stat block and the character portrait at fixed offsets from one
     * panel origin, so moving the origin moves all three together.
     */
    void drawStatsPanel(int panelX, int panelY, Combatant member, int sizeStep) {
        SpriteRenderer.drawNumber(member.level, 292, 0, panelX + 100, panelY + 16, 8, 10, 0, 3, 4);
        drawStats(member, panelX + 111, panelY + 23, sizeStep);
        drawIcon(panelX + 19, panelY + 11, member, 4);
    }

    /**
     * Draws the same rectangle twice through SpriteRenderer.drawRect, first with the true flag and
     * statValue, then with the false flag and percent.
     */
    void drawBarPair(int barX, int barY, int barW, int barH, int statValue,
            int percent, int sizeStep) {
        SpriteRenderer.drawRect((byte) 1, barX, barY, barW, barH, true, 20, statValue,
                sizeStep);
        SpriteRenderer.drawRect((byte) 1, barX, barY, barW, barH, false, 20, percent, sizeStep);
    }

    private void drawEmptySlot(int slotX, int slotY, int slotSize, int productId,
            int amount, int sizeStep) {

    }

    /**
     * The first call draws the empty 64x9 bar frame. The second draws a fill cut from the same
     * image, whose source row is 9 + 5 * row, so each row value picks a differently coloured
     * 5-pixel strip.
     */
    private void drawProgressBars(int barX, int barY, int row, int value, int maxValue,
            int sizeStep) {
        SpriteRenderer.drawRegion(282, barX, barY + 1, 0, 0, 64, 9, 20, (byte) 0, sizeStep);
        // The fill width scales value into 60 pixels, e.g. value 25 of maxValue 100 gives 25 * 60
        // / 100 = 15 pixels; maxValue must not be zero.
        SpriteRenderer.drawRegion(282, barX + 2, barY + 3, 0, 9 + 5 * row, (value * 60) / maxValue, 5, 20,
                (byte) 0, sizeStep);
    }

    private void drawPlaceholder(int placeX, int placeY, int newcolor, int width,
            int height, int usestep) {

    }

    /**
     * Portrait images are numbered consecutively from 278, so characterId 2 draws image 280.
     */
    void drawIcon(int iconX, int iconY, Combatant combatant, int iconSize) {
        SpriteRenderer.drawImage(278 + combatant.characterId, iconX, iconY, 20, (byte) 0, iconSize);
    }

    /**
     * Draws the full stat page for one fighter and, on the frames after a key press, counts down
     * and runs the deferred action. It is meant to be called once per frame.
     */
    private void drawStatusPage(int baseX, int baseY, Combatant actor) {
        int xMove = 32, yMove = 58;
        drawBackground();

        drawPanel(baseX + xMove, baseY + yMove, 1);
        SpriteRenderer.drawImage(270, baseX + xMove + 6, baseY + yMove + 23, 20, (byte) 0, 3);
        drawSelector(0, baseX + xMove, baseY + yMove, 4);
        drawIcon(baseX + xMove + 19, baseY + yMove + 46, actor, 4);

        SpriteRenderer.drawNumber(actor.level, 292, 0, baseX + xMove + 120, baseY + yMove + 51, 8,
                10, 0, 3, 5);
        // Draws three identical 5x7 glyphs, 14 pixels apart, beside the hp, mp and exp rows.
        for (int i = 0; i < 3; i++) {
            SpriteRenderer.drawRegion(294, baseX + xMove + 25 + 97, baseY + yMove
                    + 59 + 14 * i, 61, 0, 5, 7, 20, (byte) 0, 7);
        }
        // Each current/maximum pair shares a row, with the current value at x+148 and the maximum
        // at x+158; the rows are 14 pixels apart.
        SpriteRenderer.drawNumber(actor.hp, 294, 0, baseX + 20 + 128,
                baseY + yMove + 66, 6, 7, 0, 1, 7);
        SpriteRenderer.drawNumber(actor.maxHp, 294, 0, baseX + 30 + 128,
                baseY + yMove + 66, 6, 7, 0, 3, 7);

        SpriteRenderer.drawNumber(actor.mp, 294, 0, baseX + 20 + 128,
                baseY + yMove + 66 + 14, 6, 7, 0, 1, 7);
        SpriteRenderer.drawNumber(actor.maxMp, 294, 0, baseX + 30 + 128,
                baseY + yMove + 66 + 14, 6, 7, 0, 3, 7);

        SpriteRenderer.drawNumber(actor.exp, 294, 0, baseX + 20 + 128,
                baseY + yMove + 66 + 28, 6, 7, 0, 1, 7);
        SpriteRenderer.drawNumber(actor.nextExp, 294, 0, baseX + 30 + 128,
                baseY + yMove + 66 + 28, 6, 7, 0, 3, 7);

        // Bar widths scale each value into 56 pixels, e.g. hp 30 of maxHp 120 gives 30 * 56 / 120
        // = 14. Source rows 0, 10 and 20 give each bar its own strip.
        SpriteRenderer.drawRegion(286, baseX + xMove + 97, baseY + yMove + 58, 0, 0,
                (actor.hp * 56) / actor.maxHp, 9, 20, (byte) 0, 6);
        SpriteRenderer.drawRegion(286, baseX + xMove + 97, baseY + yMove + 72, 0, 10,
                (actor.mp * 56) / actor.maxMp, 9, 20, (byte) 0, 6);
        SpriteRenderer.drawRegion(286, baseX + xMove + 97, baseY + yMove + 86, 0, 20,
                (actor.exp * 56) / actor.nextExp, 9, 20, (byte) 0, 6);

        SpriteRenderer.drawNumber(actor.attack, 297, 0, baseX + xMove + 97,
                baseY + yMove + 122, 6, 8, 0, 3, 7);
        SpriteRenderer.drawNumber(actor.defense, 297, 0, baseX + xMove + 97,
                baseY + yMove + 122 + 14, 6, 8, 0, 3, 7);
        SpriteRenderer.drawNumber(actor.dodge, 297, 0, baseX + xMove + 97,
                baseY + yMove + 122 + 28, 6, 8, 0, 3, 7);
        SpriteRenderer.drawNumber(actor.critRate, 297, 0, baseX + xMove + 97,
                baseY + yMove + 122 + 42, 6, 8, 0, 3, 7);

        drawArrows(-1, 1, true);

        // a pressed key is handled once the delay has run out
        if (actionPending2) {
            // Each frame with actionPending2 set takes one tick off delayTicks; only when the
            // count is already zero is pendingKey looked at.
            if (delayTicks > 0) {
                delayTicks--;
            } else {
                switch (pendingKey) {
                    // Key 92 frees the image this page loaded (270) before switching to state 33,
                    // so the image is not held after the page is left.
                    case 92:
                        SpriteRenderer.releaseImage(270);
                        enterState((byte) 33);
                        break;
                    default:
                        break;
                }
                // Cleared whatever the key was, so an unhandled key is dropped rather than retried
                // on the next frame.
                actionPending2 = false;
            }
        }
    }

    /**
     * Shows the fighter's three equipped slots from actor.equipSlots, where byte 0 of a row is the
     * count and byte 2 is the equip id. It then shows stats for the slot under boardSeed and a
     * two-per-page list of cardSlots below.
     */
    private void drawItemDetail(int baseX, int baseY, Combatant actor) {
        int xMove = 32, yMove = 58;
        drawBackground();

        drawPanel(baseX + xMove, baseY + yMove, 1);
        drawSelector(1, baseX + xMove, baseY + yMove, 4);
        SpriteRenderer.drawImage(76, baseX + xMove + 4, baseY + yMove + 17, 20, (byte) 0, 3);
        drawArrows(-1, 1, true);

        // An empty slot (count 0) draws no name, leaving its row blank.
        for (int i = 0; i < actor.equipSlots.length; i++) {
            byte count = actor.equipSlots[i][0];
            byte equipId = actor.equipSlots[i][2];

            if (count == 0) {
            } else {
                SpriteRenderer.drawText((byte) 4,
                        GameMain.equips[equipId].name, baseX + xMove + 88,
                        baseY + yMove + 33 + i * 23, 33, 0xFFEB7B, 5);
            }
        }

        // The pair of cursor images, the second drawn with transform 1, marks row boardSeed, and
        // the rows are 23 pixels apart.
        SpriteRenderer.drawImage(160, baseX + xMove + 24, baseY + yMove + 21 + 23 * boardSeed, 20,
                (byte) 0, 4);
        SpriteRenderer.drawImage(160, baseX + xMove + 88, baseY + yMove + 21 + 23 * boardSeed, 20,
                (byte) 1, 4);
        // Slot 0 shows attack and slot 1 shows defense, each on one line. Slot 2 shows firstBonus
        // and secondBonus on two lines. An empty slot shows 0 in every case.
        if (boardSeed == 0) {
            SpriteRenderer.drawRegion(78, baseX + xMove + 14, baseY + yMove + 6 + 98, 0, 0, 23, 12,
                    20, (byte) 0, 4);

            short value = 0;
            if (actor.equipSlots[boardSeed][0] == 0) {
            } else {
                value = GameMain.equips[actor.equipSlots[boardSeed][2]].attack;
            }
            SpriteRenderer.drawNumber(value, 295, 0, baseX + xMove + 54, baseY + yMove + 113, 6, 7, 0,
                    1, 6);
        } else if (boardSeed == 1) {

            SpriteRenderer.drawRegion(78, baseX + xMove + 14, baseY + yMove + 6 + 98, 0, 24, 23, 12,
                    20, (byte) 0, 4);

            short value = 0;
            if (actor.equipSlots[boardSeed][0] == 0) {
            } else {
                value = GameMain.equips[actor.equipSlots[boardSeed][2]].defense;
            }
            SpriteRenderer.drawNumber(value, 295, 0, baseX + xMove + 54, baseY + yMove + 113, 6, 7, 0,
                    1, 6);

        } else if (boardSeed == 2) {

            SpriteRenderer.drawRegion(78, baseX + xMove + 14, baseY + yMove + 98, 0, 12, 23, 12,
                    20, (byte) 0, 4);
            SpriteRenderer.drawRegion(78, baseX + xMove + 14, baseY + yMove + 111, 0, 36, 23,
                    12, 20, (byte) 0, 4);

            byte firstValue = 0;
            byte secondValue = 0;

            if (actor.equipSlots[boardSeed][0] == 0) {
            } else {
                firstValue = GameMain.equips[actor.equipSlots[boardSeed][2]].extraEffectType;
                secondValue = GameMain.equips[actor.equipSlots[boardSeed][2]].extraEffectValue;
            }

            SpriteRenderer.drawNumber(firstValue, 295, 0, baseX + xMove + 54, baseY + yMove + 106, 6, 7, 0, 1,
                    6);
            SpriteRenderer.drawNumber(secondValue, 295, 0, baseX + xMove + 54, baseY + yMove + 120, 6, 7, 0, 1,
                    6);

        }

        SpriteRenderer.drawRegion(78, baseX + xMove + 90, baseY + yMove + 6 + 98, 0, 48, 23, 12, 20,
                (byte) 0, 4);

        // sharedBonus is shown for whichever slot is selected, in a second column at x+126.
        byte shared = 0;
        if (actor.equipSlots[boardSeed][0] == 0) {
        } else {
            shared = GameMain.equips[actor.equipSlots[boardSeed][2]].level;
        }
        SpriteRenderer.drawNumber(shared, 295, 0, baseX + xMove + 126, baseY + yMove + 113, 6, 7, 0, 1, 6);

        // Reset before the null check, so a page with no card list reports zero pages.
        pageCount2 = 0;
        if (cardSlots == null) {
            return;
        }
        pageCount2 = (byte) (cardSlots.length);
        int perPage = 2;
        // The page start is cardIndex rounded down to a multiple of 2, e.g. cardIndex 5 gives rows
        // 4 and 5, capped at cardSlots.length.
        for (int i = (cardIndex / perPage) * perPage; i < Math.min(cardSlots.length,
                (cardIndex / perPage) * perPage + perPage); i++) {
            byte count = cardSlots[i][0];

            byte seal = cardSlots[i][1];

            byte equipId = cardSlots[i][2];

            short price = (short) ((GameMain.equips[equipId].price * pricePercent) / 100);

            SpriteRenderer.drawText((byte) 4,
                    new StringBuffer().append(GameMain.equips[equipId].name)
                            .append("X").append(count).toString(),
                    baseX + xMove + 45,
                    baseY + yMove + 0 + 97 + 48 + fontHeight / 2 + (i - (cardIndex / perPage) * perPage)
                    * 22, 36, 0, 5);

        }

        // Only in states 32 and 83 are the comparison values, the row cursor and the scroll gauge
        // drawn. They read cardSlots[cardIndex], so cardIndex must lie inside cardSlots.
        if (gameState == 32 || gameState == 83) {
            drawCharacterButtons(actor, baseX + xMove, baseY + yMove, 6);

            SpriteRenderer.drawImage(23, baseX + xMove + 28,
                    baseY + yMove + 0 + 35 + 100 + 22 * (cardIndex % perPage), 20,
                    (byte) 0, 4);
            SpriteRenderer.drawImage(23, baseX + xMove + 75,
                    baseY + yMove + 0 + 35 + 100 + 22 * (cardIndex % perPage), 20,
                    (byte) 1, 4);

            // The gauge is given the cursor position against the last valid index,
            // cardSlots.length - 1.
            drawScrollBar(baseX + xMove + 145,
                    baseY + yMove + 138, 20, 40, cardIndex,
                    cardSlots.length - 1, 0x274E, 0x799CFF, 5);

        }
        drawGold(baseX + xMove + 80, baseY + yMove + 200, 6);

    }

    /**
     * Draws the stats of the card under cardIndex in the layout of the slot under boardSeed, so
     * they line up with the equipped values drawn by drawItemDetail. The 6x7 glyph at source x 66,
     * with transform 4, is drawn before each value.
     */
    private void drawCharacterButtons(Combatant actor, int x, int y, int layer) {

        short attack = GameMain.equips[cardSlots[cardIndex][2]].attack;

        short defense = GameMain.equips[cardSlots[cardIndex][2]].defense;

        byte firstBonus = GameMain.equips[cardSlots[cardIndex][2]].extraEffectType;
        byte secondBonus = GameMain.equips[cardSlots[cardIndex][2]].extraEffectValue;

        byte sharedBonus = GameMain.equips[cardSlots[cardIndex][2]].level;

        if (boardSeed == 0) {

            SpriteRenderer.drawRegion(295, x + 60, y + 112, 66, 0, 6, 7, 36, (byte) 4, layer);
            SpriteRenderer.drawRegion(295, x + 136, y + 112, 66, 0, 6, 7, 36, (byte) 4, layer);

            SpriteRenderer.drawNumber(attack, 295, 0, x + 80, y + 113, 6, 7, 0, 1, layer);

            SpriteRenderer.drawNumber(sharedBonus, 295, 0, x + 156, y + 113, 6, 7, 0, 1, layer);
        } else if (boardSeed == 1) {

            SpriteRenderer.drawRegion(295, x + 60, y + 112, 66, 0, 6, 7, 36, (byte) 4, layer);
            SpriteRenderer.drawRegion(295, x + 136, y + 112, 66, 0, 6, 7, 36, (byte) 4, layer);

            SpriteRenderer.drawNumber(defense, 295, 0, x + 80, y + 113, 6, 7, 0, 1, layer);

            SpriteRenderer.drawNumber(sharedBonus, 295, 0, x + 156, y + 113, 6, 7, 0, 1, layer);

        } else if (boardSeed == 2) {

            SpriteRenderer.drawRegion(295, x + 60, y + 98 + 8, 66, 0, 6, 7, 36, (byte) 4, layer);

            SpriteRenderer.drawRegion(295, x + 60, y + 98 + 22, 66, 0, 6, 7, 36, (byte) 4, layer);

            SpriteRenderer.drawRegion(295, x + 136, y + 112, 66, 0, 6, 7, 36, (byte) 4, layer);

            SpriteRenderer.drawNumber(firstBonus, 295, 0, x + 80, y + 98 + 8, 6, 7, 0, 1, layer);
            SpriteRenderer.drawNumber(secondBonus, 295, 0, x + 80, y + 98 + 22, 6, 7, 0, 1, layer);

            // In the two-value layout the shared bonus sits at x+149 instead of x+156.
            SpriteRenderer.drawNumber(sharedBonus, 295, 0, x + 149, y + 113, 6, 7, 0, 1, layer);
        }

    }

    /**
     * iTag only chooses a direction: 0 draws nothing, positive uses the source frame at x 0, and
     * negative uses the frame at x 8.
     */
    private void drawArrow(int arrowX, int arrowY, int iTag, int indexG) {
        if (iTag == 0) {
            return;
        }
        // frameCount % 4 < 2 makes the arrow bob, holding for two frames at its base position and
        // then two frames one pixel higher.
        SpriteRenderer.drawRegion(274, arrowX - 4, arrowY - ((frameCount % 4 < 2) ? 0 : 1),
                (iTag > 0) ? 0 : 8, 0, 8, 11, 36, (byte) 0, indexG);
    }

    /**
     * Directions 1 and 3 are horizontal and use the 10x11 frame, with 3 mirrored by transform 1.
     * Every other value uses the 11x11 frame at x 10, flipped with transform 2 unless direction is
     * 0.
     */
    public void drawDirectionMark(int markX, int markY, int direction, int indexG) {
        if (direction == 3 || direction == 1) {
            // During the first two of each four frames the mark moves one pixel toward its
            // direction: left for 3, right for 1.
            SpriteRenderer.drawRegion(273, markX - 5 + ((frameCount % 4 < 2) ? ((direction == 3) ? -1 : 1)
                    : 0),
                    markY + 5, 0, 0, 10, 11, 36,
                    (direction == 3) ? (byte) 1 : (byte) 0, indexG);
        } else {
            // The vertical mark moves up one pixel for direction 0 and down one pixel for any
            // other value, with the same two-frame rhythm.
            SpriteRenderer.drawRegion(273, markX - 5, markY + 5 + ((frameCount % 4 < 2) ? ((direction == 0) ? -1 : 1) : 0),
                    10, 0, 11, 11, 36,
                    (direction == 0) ? (byte) 0 : (byte) 2, indexG);
        }
    }

    // equipment type for the selected slot of the active fighter
    private byte resolveSlotIndex() {
        // The active fighter is GameMain.fighters[GameMain.activeSlots[GameMain.stage]], the same
        // lookup filterEquipable uses, so the two methods agree on whose gear is shown.
        Combatant fighter = GameMain.fighters[GameMain.activeSlots[GameMain.stage]];
        byte characterId = fighter.characterId;

        // equipType 2 maps to type 6 for every character. equipType 0 maps to the characterId
        // itself, e.g. character 3 gives 3. equipType 1 gives 4 for characters 0 and 2 and 5 for
        // characters 1 and 3. Any other pairing returns -1.
        if (equipType == 2) {
            return 6;
        }

        switch (characterId) {
            case (0):
                switch (equipType) {
                    case (0):
                        return 0;
                    case (1):
                        return 4;
                }
                break;
            case (1):
                switch (equipType) {
                    case (0):
                        return 1;
                    case (1):
                        return 5;
                }
                break;
            case (2):
                switch (equipType) {
                    case (0):
                        return 2;
                    case (1):
                        return 4;
                }
                break;
            case (3):
                switch (equipType) {
                    case (0):
                        return 3;
                    case (1):
                        return 5;
                }
                break;
            default:
                break;
        }
        return -1;

    }

    /**
     * Rebuilds cardSlots with every bag entry of one equipment type. cardTypes holds each entry's
     * index in GameMain.equipBag in the matching position.
     */
    public void filterByType(byte type) {
        // Both lists start with a placeholder at index 0, the row {-1, 0, 0} and the value -1, so
        // real matches begin at index 1 and the lists are never empty.
        cardSlots = new byte[][]{{-1, 0, 0}};
        cardTypes = new byte[]{-1};
        for (int i = 0; i < GameMain.equipBag.size(); i++) {
            byte[] entry = (byte[]) GameMain.equipBag.elementAt(i);
            // Entries whose count is zero are skipped.
            if (entry[0] == 0) {
            } else {
                if (GameMain.equips[entry[2]].type == type) {
                    cardSlots = GameMain.appendRow(cardSlots, entry);
                    cardTypes = GameMain.appendByte(cardTypes, (byte) i);
                } else {
                    continue;
                }
            }
        }
    }

    /**
     * Collects every bag entry that the active fighter can equip, using the same three types per
     * character that resolveSlotIndex returns. Unlike filterByType it has no placeholder, so
     * cardSlots stays null when nothing matches.
     */
    public void filterEquipable() {

        cardSlots = null;
        cardSlots = null;
        cardTypes = null;
        Combatant fighter = GameMain.fighters[GameMain.activeSlots[GameMain.stage]];
        byte characterId = fighter.characterId;
        // For a characterId outside 0 to 3, filterTypes keeps its previous contents.
        switch (characterId) {
            case (0):
                filterTypes = new byte[]{0, 4, 6};
                break;
            case (1):
                filterTypes = new byte[]{1, 5, 6};
                break;
            case (2):
                filterTypes = new byte[]{2, 4, 6};
                break;
            case (3):
                filterTypes = new byte[]{3, 5, 6};
                break;
            default:
                break;
        }
        for (int i = 0; i < GameMain.equipBag.size(); i++) {

            byte[] entry = (byte[]) GameMain.equipBag.elementAt(i);
            // Each entry is checked against all three types. Because the three types in each set
            // differ, an entry is appended at most once.
            for (int g = 0; g < filterTypes.length; g++) {
                if (entry[0] == 0) {

                } else {
                    if (GameMain.equips[entry[2]].type == (byte) filterTypes[g]) {
                        cardSlots = GameMain.appendRow(cardSlots, entry);
                        cardTypes = GameMain.appendByte(cardTypes, (byte) i);
                    } else {
                        continue;
                    }
                }
            }
        }

    }

    /**
     * Builds a packed list of usable items. listItems2 holds copies of the bag rows whose count is
     * non-zero and whose kind is 1, 2 or 3. buffer holds the bag index of each copied row, in the
     * same position.
     */
    void loadItemList() {
        listItems2 = null;
        buffer = null;
        // An empty bag prints a console message and leaves both arrays null.
        if (GameMain.itemBag.size() == 0) {
                System.out.println("背包空！！！");
            return;
        }
        // Both arrays are sized for the whole bag. Unused rows keep count 0 and unused buffer
        // cells stay -1, and these values mark the end of the list.
        listItems2 = new byte[GameMain.itemBag.size()][3];
        buffer = new byte[GameMain.itemBag.size()];
        for (int h = 0; h < buffer.length; h++) {
            buffer[h] = -1;
        }
        for (int h = 0; h < GameMain.itemBag.size(); h++) {
            byte[] entry = (byte[]) GameMain.itemBag.elementAt(h);

            if ((entry[0] != 0)
                    && (GameMain.items[entry[2]].usage == 2
                    || GameMain.items[entry[2]].usage == 3
                    || GameMain.items[entry[2]].usage == 1

            )) {
            } else {
                continue;
            }

            // The first row with count 0 is the next free one. Copied rows always have a non-zero
            // count, so rows fill in order without gaps.
            for (int g = 0; g < listItems2.length; g++) {
                if (listItems2[g][0] == 0) {
                    listItems2[g][0] = entry[0];
                    listItems2[g][1] = entry[1];
                    listItems2[g][2] = entry[2];
                    break;
                }
            }

            for (int g = 0; g < buffer.length; g++) {
                if (buffer[g] == -1) {
                    buffer[g] = (byte) h;
                    break;
                }
            }
        }
    }

    /**
     * Draws a three-per-page list from a row array such as listItems2. The number of entries is
     * counted from the array itself, not taken from a bag size.
     */
    void drawListPage(int offX, int offY, byte[][] itembag, int usestep) {
        drawBackground();

        drawPanel(offX, offY, usestep + 1);

        drawSelector(6, offX, offY, usestep + 4);

        SpriteRenderer.drawImage(157, offX + 6, offY + 19, 20, (byte) 0, usestep + 3);
        drawArrows(-1, 1, true);
        entryCount = 0;
        // Counting stops at the first row with count 0 or after 48 rows, so the array needs either
        // a zero-count row or at least 48 rows.
        for (int i = 0; i < 48 && itembag[i][0] != 0; i++) {
            entryCount++;
        }

        int perPage = 3;
        if (entryCount == 0) {
        } else {
            for (int i = (entryIndex / perPage) * perPage; (i < Math.min(entryCount,
                    (entryIndex / perPage) * perPage + perPage)); i++) {

                if (itembag[i][0] == 0) {
                    return;
                }
                int slot = 0;

                // The second byte of the first row chooses the name table for every row on the
                // page: 1 reads GameMain.items and 0 reads GameMain.equips.
                if (itembag[0][1] == 1) {
                    short price = (short) ((GameMain.items[itembag[i][2]].price
                            * pricePercent) / 100);

                    SpriteRenderer.drawText((byte) 4,
                            GameMain.items[itembag[i][2]].name,
                            offX + 56, offY + 35 + fontHeight / 2 + (i - (entryIndex / perPage) * perPage)
                            * 22, 36, 0xFFEB7B, usestep + 5);

                }

                if (itembag[0][1] == 0) {

                    short price = (short) ((GameMain.equips[itembag[i][2]].price
                            * pricePercent) / 100);

                    SpriteRenderer.drawText((byte) 4,
                            GameMain.equips[itembag[i][2]].name, offX + 56,
                            offY + 35 + fontHeight / 2 + (i - (entryIndex / perPage) * perPage) * 22, 36,
                            0xFFEB7B, usestep + 5);

                }
            }
            // The detail box sits 75 pixels below the list top and describes the row under
            // entryIndex.
            drawItemDetail(offX + 15, offY + 35 + 75, itembag, entryIndex,
                    usestep + 5);

            SpriteRenderer.drawImage(23, offX + 28, offY + 24 + 22 * (entryIndex % perPage), 20,
                    (byte) 0, usestep + 4);
            SpriteRenderer.drawImage(23, offX + 75, offY + 24 + 22 * (entryIndex % perPage), 20,
                    (byte) 1, usestep + 4);
        }

        // The gauge runs from 0 to entryCount - 1 and shows entryIndex within that range.
        drawScrollBar(offX + 145, offY + 28, 20, 60, entryIndex, entryCount - 1,
                0x274E, 0x799CFF, usestep + 5);

        drawGold(offX + 80, offY + 200, usestep + 6);

    }

    /**
     * Lists GameMain.itemBag directly, three entries per page, showing each name with its count.
     * It runs the same deferred key handling as drawStatusPage.
     */
    void drawAllItemsPage(int offX, int offY, int usestep) {

        int xMove = 32, yMove = 58;
        drawBackground();

        drawPanel(offX + xMove, offY + yMove, usestep + 1);

        drawSelector(2, offX + xMove, offY + yMove, usestep + 4);

        SpriteRenderer.drawImage(157, offX + xMove + 6, offY + yMove + 19, 20, (byte) 0,
                usestep + 3);
        drawArrows(-1, 1, true);

        entryCount = 0;

        // The bag size is narrowed to a byte here, so the count is only exact for bags of up to
        // 127 entries.
        entryCount = (byte) GameMain.itemBag.size();

        int perPage = 3;
        if (entryCount == 0) {
        } else {
            // Rows are read straight from the bag, e.g. entryIndex 4 shows bag entries 3 to 5,
            // capped at the bag size.
            for (int i = (entryIndex / perPage) * perPage; (i < GameMain.itemBag.size())
                    && (i < (entryIndex / perPage) * perPage + perPage); i++) {

                {
                    byte[] entry = (byte[]) GameMain.itemBag.elementAt(i);

                    byte amount = entry[0];
                    byte seal = entry[1];
                    byte id = entry[2];

                    short price = (short) ((GameMain.items[id].price * pricePercent) / 100);

                    SpriteRenderer.drawText((byte) 4, new StringBuffer()
                            .append(GameMain.items[id].name)
                            .append("X").append(amount).toString(),
                            offX + xMove + 51, offY + yMove + 35 + fontHeight / 2 + (i - (entryIndex / perPage) * perPage)
                            * 22, 36, 0xFFEB7B, usestep + 5);

                }
            }
            drawItemList(offX + xMove + 15, offY + yMove + 35 + 75,
                    GameMain.itemBag, entryIndex, usestep + 5);

            SpriteRenderer.drawImage(23, offX + xMove + 28, offY + yMove + 24 + 22 * (entryIndex % perPage), 20,
                    (byte) 0, usestep + 4);
            SpriteRenderer.drawImage(23, offX + xMove + 75, offY + yMove + 24 + 22 * (entryIndex % perPage),
                    20, (byte) 1, usestep + 4);

            drawScrollBar(offX + xMove + 145, offY + yMove + 28, 20, 60, entryIndex,
                    GameMain.itemBag.size() - 1, 0x274E, 0x799CFF, usestep + 5);

        }

        drawGold(offX + xMove + 80, offY + yMove + 200, usestep + 6);

        // a pressed key is handled once the delay has run out
        if (actionPending2) {
            if (delayTicks > 0) {
                delayTicks--;
            } else {
                // Key 92 releases image 157, the header image this page draws, before switching to
                // state 33.
                switch (pendingKey) {
                    case 92:
                        SpriteRenderer.releaseImage(157);
                        enterState((byte) 33);
                        break;
                    default:
                        break;
                }
                actionPending2 = false;
            }
        }

    }

    /**
     * Draws image 187, then image 188 twice (the second mirrored by transform 1) on either side of
     * cx, then GameMain.gold centred near cx. The arrows sit on a layer one below the number.
     */
    void drawGold(int cx, int cy, int usestep) {
        SpriteRenderer.drawImage(187, cx - 20, cy + 1, 36, (byte) 0, usestep + 1);

        SpriteRenderer.drawImage(188, cx - 25, cy + 2, 36, (byte) 0, usestep);

        SpriteRenderer.drawImage(188, cx + 10, cy + 2, 36, (byte) 1, usestep);

        SpriteRenderer.drawNumber(GameMain.gold, 292, 0, cx - 8, cy, 8, 10, 0, 3, usestep + 1);

    }

    /**
     * A smaller footer: one image at the given point, with GameMain.gold drawn 16 pixels to its
     * right and one pixel higher.
     */
    void drawBackButton(int ex, int ey, int layer) {
        SpriteRenderer.drawImage(189, ex, ey, 36, (byte) 0, layer);

        SpriteRenderer.drawNumber(GameMain.gold, 292, 0, ex + 16, ey - 1, 8, 10, 0, 3, layer);

    }


    /*
     * Draws the shop, bag and equipment dialogs on a Canvas and applies their results to the game
     * state held in game. Each dialog method is redrawn every frame. It reads the selected three-byte
     * record {count, type flag, id} from a stock table, a filtered list or a bag Vector, prices it
     * from the item or equipment tables scaled by pricePercent, and draws a frame, texts and the
     * two-button pager. Once actionPending is true, the same call performs the buy, sell or equip,
     * shows a message, moves on through enterState or the party menu, and clears actionPending so the
     * action happens once. Rows with a count of 0 divert to previousState instead.
     */
    // Sell dialog for the selected equipment entry
    private void drawSellItem(int x, int y, int layer) {


        // The id in column 2 picks the equipment entry; column 0 is the count.
        byte byteA = cardSlots[cardIndex][0];

        byte byteB = cardSlots[cardIndex][1];

        byte byteC = cardSlots[cardIndex][2];
        // lastFlag keeps the count of the row shown last.
        optionCount = byteA;

        if (byteA == 0) {
            enterState(previousState);
            return;
        }

        // Listed price is scaled by the percent with integer division, so byteP 50 at 80 percent
        // gives 4000 / 100 = 40.
        short price = (short) (game.equips[byteC].price * pricePercent / 100);
        String name = game.equips[byteC].name;
        int addX = 48;
        int addY = 128;
        drawFrame((short) 276, frameRects, x + addX, y + addY, 144, 64, 15062383, layer, false);

        // The total shown is the unit price times optionIndex, so 40 times 3 gives 120.
        SpriteRenderer.drawText((byte) 4, "\u4ee5" + (price * optionIndex) + "\u4e24\u51fa\u552e",
                x + 120,
                y + addY + 12,
                33,
                16777215, layer);

        SpriteRenderer.drawText((byte) 4,
                name,
                x + 120 + 20,
                y + addY + 32,
                33,
                16777215, layer);
        SpriteRenderer.drawNumber(optionIndex, 292, 0, x + 120 - 35, y + addY + 37, 8, 10, 0, 1, layer);

        // Two direction marks sit 10 pixels apart, above and below the quantity number.
        drawDirectionMark(x + 120 - 20,

                y + addY + 32 - 5,

                0,
                layer);
        drawDirectionMark(x + 120 - 20,
                y + addY + 32 + 5,
                2,
                layer);

        drawPager(x,
                y + addY + 43,
                10,
                0,
                layer);


        // Runs only once the dialog is confirmed; clearing actionPending at the end keeps the sale
        // from repeating on the next redraw.
        if (actionPending == true) {


            // At least 1 is credited even when the product is 0; for example, byteP 1 at 50
            // percent truncates to a price of 0.
            game.gold += Math.max(1, (price * optionIndex));


            // cardTypes turns the filtered position into the argument useItem needs for equipBag.
            game.useItem(cardTypes[cardIndex], optionIndex, (byte) 25, true, game.equipBag);

            // cardIndex goes back to 0 before filterEquipable runs, so the selection does not stay
            // on a position that the sale may have emptied.
            cardIndex = 0;
            filterEquipable();
            actionPending = false;
        }

    }

    // Sell dialog for the selected bag entry
    private void drawSellInventory(int x, int y, int layer) {


        // entryIndex must be a valid position in itemBag, because elementAt is called with no size
        // check first.
        byte[] item = (byte[]) game.itemBag.elementAt(entryIndex);

        byte byteA = item[0];

        byte byteB = item[1];

        byte byteC = item[2];
        optionCount = byteA;

        if (byteA == 0) {
            enterState(previousState);
            return;
        }

        // Uses the same price rule as equipment, but takes the price field from the item table.
        short price = (short) (game.items[byteC].price * pricePercent / 100);
        String name = game.items[byteC].name;
        int addX = 48;
        int addY = 128;
        drawFrame((short) 276, frameRects, x + addX, y + addY, 144, 64, 15062383, layer, false);

        SpriteRenderer.drawText((byte) 4, "\u4ee5" + (price * optionIndex) + "\u4e24\u51fa\u552e",
                x + 120,
                y + addY + 12,
                33,
                16777215, layer);

        SpriteRenderer.drawText((byte) 4,
                name,
                x + 120 + 20,
                y + addY + 32,
                33,
                16777215, layer);
        SpriteRenderer.drawNumber(optionIndex, 292, 0, x + 120 - 35, y + addY + 37, 8, 10, 0, 1, layer);

        drawDirectionMark(x + 120 - 20,

                y + addY + 32 - 5,

                0,
                layer);
        drawDirectionMark(x + 120 - 20,
                y + addY + 32 + 5,
                2,
                layer);

        drawPager(x,
                y + addY + 43,
                10,
                0,
                layer);


        if (actionPending == true) {


            game.gold += Math.max(1, (price * optionIndex));
            // The message names the item and the quantity sold.
            showMessage(new String[]{"\u51fa\u552e" + name + "\u00d7" + optionIndex});

            // Unlike the equipment sale, the bag position itself goes to useItem.
            game.useItem(entryIndex, optionIndex, (byte) 26, true, game.itemBag);

            entryIndex = 0;
            // When inBattle is set, the party menu opens instead of returning to state 26.
            if (game.inBattle) {
                game.battle.setPhase((byte) 7);
            } else {
                enterState((byte) 26);
            }
            actionPending = false;
        }

    }

    /**
     * Every row gets count 1 and type flag 0, so drawItemDetail reads the table as equipment. Rows
     * past p0.length stay all zero and count as empty. p0 may hold at most bagCapacity ids.
     */
    public void setEquipStock(byte[] p0) {

        gridA = new byte[game.bagCapacity][3];
        for (int i = 0; i < p0.length; i++) {
            gridA[i][0] = 1;
            gridA[i][1] = 0;
            gridA[i][2] = p0[i];
        }
    }

    public void drawCardSlot(int x, int y, byte[][] slots, int layer) {

        // The table is drawn at a fixed offset of 32, 58 from the given origin.
        drawListPage(x + 32, y + 58, slots, layer);
    }

    // Buy dialog for the selected equipment in the shop
    public void drawBuyEquip(int x, int y, int layer) {

        byte count = gridA[entryIndex][0];

        byte type = gridA[entryIndex][1];

        byte itemId = gridA[entryIndex][2];

        // Empty rows are those past the end of the stock given to setEquipStock.
        if (count == 0) {
            enterState(previousState);
            return;
        }

        short price = (short) (game.equips[itemId].price * pricePercent / 100);

        String name = game.equips[itemId].name;

        int addX = 48;
        int addY = 128;
        drawFrame((short) 276, frameRects, x + addX, y + addY, 144, 64, 15062383, layer, false);
        SpriteRenderer.drawText((byte) 4, "\u4ee5" + price + "\u4e24\u8d2d\u4e70",
                x + 120,
                y + addY + 12,
                33,
                16777215, layer);
        SpriteRenderer.drawText((byte) 4,
                name,
                x + 120,
                y + addY + 32,
                33,
                16777215, layer);
        drawPager(x,
                y + addY + 43,
                10,
                0,
                layer);


        if (actionPending == true) {
            if (count == 0) {
                enterState((byte) 36);
                actionPending = false;
                return;
            } else {
                // A purchase needs room in bagSlots first and enough gold second; each failure
                // shows its own message and leaves gold unchanged.
                if (game.hasRoom(game.bagSlots)) {
                    if (game.gold >= price) {
                        game.gold -= price;

                        // A copy of the stock row, with count 1, is added to equipBag.
                        game.addToBag(new byte[]{1, 0, itemId}, game.equipBag);


                        showMessage(new String[]{"\u4e70\u5165 " + name + "\u00d7" + count});
                    } else {


                        showMessage(new String[]{"\u94b1\u4e0d\u591f\u4e86"});
                    }
                } else {

                    showMessage(new String[]{"\u5305\u88f9\u5df2\u7ecf\u6ee1\u4e86"});
                }
                // Every outcome returns to state 36.
                enterState((byte) 36);
                actionPending = false;
            }

        }

    }

    /**
     * Type flag 1 marks card rows, which selects the item branch of drawItemDetail. Rows past
     * p0.length stay zero and read as empty.
     */
    public void setCardStock(byte[] p0) {

        cardStock = new byte[game.bagCapacity][3];
        for (int i = 0; i < p0.length; i++) {
            cardStock[i][0] = 1;
            cardStock[i][1] = 1;
            cardStock[i][2] = p0[i];
        }
    }

    // Buy dialog for the selected card in the shop
    public void drawBuyCard(int x, int y, int layer) {

        byte count = cardStock[entryIndex][0];

        byte type = cardStock[entryIndex][1];

        byte itemId = cardStock[entryIndex][2];

        if (count == 0) {
            enterState(previousState);
            return;
        }

        short price = (short) (game.items[itemId].price * pricePercent / 100);

        String name = game.items[itemId].name;

        int addX = 48;
        int addY = 128;
        drawFrame((short) 276, frameRects, x + addX, y + addY, 144, 64, 15062383, layer, false);

        // The total is for the chosen quantity, so price 30 at 100 percent with cardQuantity 3
        // shows 90.
        SpriteRenderer.drawText((byte) 4, "\u4ee5" + (price * cardQuantity) + "\u4e24\u8d2d\u4e70",
                x + 120,
                y + addY + 12,
                33,
                16777215, layer);

        SpriteRenderer.drawNumber(cardQuantity, 292, 0, x + 120 - 35, y + addY + 37, 8, 10, 0, 1, layer);

        drawDirectionMark(x + 120 - 20,

                y + addY + 32 - 5,

                0,
                layer);
        drawDirectionMark(x + 120 - 20,
                y + addY + 32 + 5,
                2,
                layer);


        SpriteRenderer.drawText((byte) 4,
                name,
                x + 120 + 5,
                y + addY + 32 + (fontHeight / 2),
                36,
                16777215, layer);


        drawPager(x,
                y + addY + 43,
                10,
                0,
                layer);


        if (actionPending == true) {
            if (count == 0) {
                enterState((byte) 38);
                actionPending = false;
                return;
            } else {
                if (game.hasRoom(game.bagSlots)) {
                    // The whole total is checked and deducted at once; price is a short, but the
                    // product is computed as an int.
                    if (game.gold >= (price * cardQuantity)) {
                        game.gold -= (price * cardQuantity);

                        // A new record carries the chosen quantity and type flag 1 into itemBag.
                        game.addToBag(new byte[]{cardQuantity, 1, itemId}, game.itemBag);


                        showMessage(new String[]{"\u4e70\u5165 " + name + "\u00d7" + cardQuantity});
                    } else {


                        showMessage(new String[]{"\u94b1\u4e0d\u591f\u4e86"});
                    }
                } else {

                    showMessage(new String[]{"\u5305\u88f9\u5df2\u7ecf\u6ee1\u4e86"});
                }

                // With inBattle set, the party menu opens; otherwise the dialog returns to
                // state 38.
                if (game.inBattle) {
                    game.battle.setPhase((byte) 12);
                } else {

                    enterState((byte) 38);
                }
                actionPending = false;
            }

        }

    }

    private void drawHighlightBorder(int x, int y, int layer) {
        // The same rounded rectangle is drawn twice with the same geometry: once with the flag
        // true and once with it false, each in its own colour.
        SpriteRenderer.drawRoundBox((byte) 0, x, y, 158, 62, 4, 4, true, 20, 24457, layer);
        SpriteRenderer.drawRoundBox((byte) 0, x, y, 158, 62, 4, 4, false, 20, 6141155, layer);
    }

    void drawItemList(int x, int y, Vector vector, int idx, int layer) {

        // An empty vector draws nothing; otherwise idx must be in range.
        if (vector.size() == 0)
            return;
        System.out.println(idx);
        byte[] item = (byte[]) vector.elementAt(idx);

        byte byteA = item[0];

        byte byteB = item[1];

        byte byteC = item[2];

        int offset = 0;


        // Rows with count 0 draw nothing.
        if (byteA == 0)
            return;

        String string = "";
        short price = (short) (game.items[byteC].price * pricePercent / 100);
        String name = game.items[byteC].name;

        // The description is wrapped with width 8, and each line is drawn 20 pixels below the
        // last.
        for (int i = 0; i < splitLines(game.items[byteC].description, 8).length; i++) {

            SpriteRenderer.drawText((byte) 4, splitLines(game.items[byteC].description, 8)[i], x + 2, ((y + 31) + (fontHeight / 2) + (i * 20)), 36, 51967, layer);


        }

        // The price number is drawn just right of image 189 near the top of the panel.
        SpriteRenderer.drawImage(189, x + 110 - 10, y + 16, 36, (byte) 0, layer);
        SpriteRenderer.drawNumber(price, 293, 0, (x + 124) - 10, y + 16, 6, 7, 1, 3, layer);
        SpriteRenderer.drawText((byte) 4, name, x + 3, (y + 11) + (fontHeight / 2), 36, 16711680, layer);


    }

    void drawItemDetail(int x, int y, byte[][] arrayCA, int index, int layer) {
        // Count 0 marks an unused row, so nothing is drawn for it.
        if (arrayCA[index][0] == 0)
            return;


        short price = 0;
        String string = "";

        // The type flag of row 0 decides how every row is read, so the table must hold one kind
        // only, as setEquipStock and setCardStock build it.
        if (arrayCA[0][1] == 1) {
            price = (short) (game.items[arrayCA[index][2]].price * pricePercent / 100);

            string = game.items[arrayCA[index][2]].name;
            for (int i = 0; i < splitLines(game.items[arrayCA[index][2]].description, 8).length; i++) {
                SpriteRenderer.drawText((byte) 4, splitLines(game.items[arrayCA[index][2]].description, 8)[i], x + 2, ((y + 31) + (fontHeight / 2) + (i * 20)), 36, 51967, layer);
            }

        } else if (arrayCA[0][1] == 0) {

            price = (short) (game.equips[arrayCA[index][2]].price * pricePercent / 100);

            string = game.equips[arrayCA[index][2]].name;

        }

        SpriteRenderer.drawImage(189, x + 110 - 10, y + 16, 36, (byte) 0, layer);

        SpriteRenderer.drawNumber(price, 293, 0, (x + 124) - 10, y + 16, 6, 7, 1, 3, layer);

        SpriteRenderer.drawText((byte) 4, string, x + 3, (y + 11) + (fontHeight / 2), 36, 16711680, layer);

        // Equipment also gets a stat line chosen by type. Below 4 shows attack, 4 and 5 show
        // defense, and 6 shows dodge and critical on two rows 21 pixels apart. Higher types show
        // no stat.
        if (arrayCA[0][1] == 0) {

            if (game.equips[arrayCA[index][2]].type < 4) {
                SpriteRenderer.drawText((byte) 4, "\u653b\u51fb", x + 3, (y + 36) + (fontHeight / 2), 36, 5708544, layer);
                SpriteRenderer.drawText((byte) 4, "+" + game.equips[arrayCA[index][2]].attack, x + 11 + 30, (y + 36) + (fontHeight / 2), 36, 5708544, layer);

            } else if (game.equips[arrayCA[index][2]].type < 6) {
                SpriteRenderer.drawText((byte) 4, "\u9632\u5fa1", x + 3, (y + 36) + (fontHeight / 2), 36, 5708544, layer);
                SpriteRenderer.drawText((byte) 4, "+" + game.equips[arrayCA[index][2]].defense, x + 11 + 30, (y + 36) + (fontHeight / 2), 36, 5708544, layer);

            } else if (game.equips[arrayCA[index][2]].type == 6) {
                SpriteRenderer.drawText((byte) 4, "\u8eb2\u907f", x + 3, (y + 36) + (fontHeight / 2), 36, 5708544, layer);
                SpriteRenderer.drawText((byte) 4, "\u66b4\u51fb", x + 3, (y + 57) + (fontHeight / 2), 36, 5708544, layer);

                SpriteRenderer.drawText((byte) 4, "+" + game.equips[arrayCA[index][2]].extraEffectType, x + 11 + 30, (y + 36) + (fontHeight / 2), 36, 5708544, layer);
                SpriteRenderer.drawText((byte) 4, "+" + game.equips[arrayCA[index][2]].extraEffectValue, x + 11 + 30, (y + 57) + (fontHeight / 2), 36, 5708544, layer);

            }

            // level is the value that placeCard compares with the character's level before
            // equipping.
            SpriteRenderer.drawText((byte) 4, "\u7b49\u7ea7", x + 23 + 60, (y + 36) + (fontHeight / 2), 36, 5708544, layer);
            SpriteRenderer.drawText((byte) 4, ": " + game.equips[arrayCA[index][2]].level, x + 6 + 55 + 60, (y + 36) + (fontHeight / 2), 36, 5708544, layer);


        }
    }


    /**
     * Draws four corner markers around the given rectangle.
     * The markers blink unless blink is false.
     */
    public void drawCornerMarkers(int x, int y, int w, int h, int layer, boolean blink) {

        // An eight-step cycle of source columns. frameCounter % 8 picks the step, so counter 13
        // gives index 5, value 2 and source x 16.
        byte[] leftSeq = {0, 0, 1, 1, 2, 2, 1, 1};
        if (!blink) {
            // All ones hold the middle frame still.
            leftSeq = new byte[]{1, 1, 1, 1, 1, 1, 1, 1};
        }

        // Top-left corner
        SpriteRenderer.drawRegion(288, x - 2, y - 2,
                leftSeq[tickCount % leftSeq.length] * 8, 0, 8, 8,
                20, (byte) 0, layer);
        // Top-right corner
        SpriteRenderer.drawRegion(288, x + w - 6, y - 2,
                leftSeq[tickCount % leftSeq.length] * 8, 0, 8, 8,
                20, (byte) 1, layer);
        // Bottom-left corner
        SpriteRenderer.drawRegion(288, x - 2, y + h - 6,
                leftSeq[tickCount % leftSeq.length] * 8, 0, 8, 8,
                20, (byte) 2, layer);
        // Bottom-right corner
        SpriteRenderer.drawRegion(288, x + w - 6, y + h - 6,
                leftSeq[tickCount % leftSeq.length] * 8, 0, 8, 8,
                20, (byte) 3, layer);
    }

    private void drawSlotFrame(int x, int y, int layer) {
        // A 30 by 18 button built from three nested boxes, each one pixel inside the last.
        SpriteRenderer.drawRect((byte) 1, x, y, 30, 18, true, 20, 0, layer);
        SpriteRenderer.drawRect((byte) 1, x + 1, y + 1, 28, 16, true, 20,
                11631129, layer);
        SpriteRenderer.drawRect((byte) 1, x + 2, y + 2, 26, 14, true, 20,
                12825423, layer);
    }

    // Vertical list of n option buttons with the cursor highlight
    private void drawSlotGrid(int x, int y, int n, int jys) {

        // Buttons are stacked 18 pixels apart, the height of one frame.
        for (int i = 0; i < n; i++) {
            drawSlotFrame(x, y + (i * 9 * 2), jys);
        }


        // The 23 by 11 label is centred in the first 30 by 18 button at offset 4, 4. It goes on
        // layer jys + 1, one above the frames.
        SpriteRenderer.drawRegion(289, x + (15) - (11), y + (9) - (5), 0, 0, 23, 11, 20, (byte) 0, jys + 1);


        // Label rows are 11 pixels apart in the sheet. Two buttons use rows 0 and 22; three
        // buttons use 0, 11 and 22.
        if (n == 2) {
            SpriteRenderer.drawRegion(289, x + (15) - (11), y + (9) - (5) + (9 * 2), 0, 22, 23, 11, 20, (byte) 0, jys + 1);
        } else if (n == 3) {
            SpriteRenderer.drawRegion(289, x + (15) - (11), y + (9) - (5) + (9 * 2), 0, 11, 23, 11, 20, (byte) 0, jys + 1);
            SpriteRenderer.drawRegion(289, x + (15) - (11), y + (9) - (5) + (9 * 4), 0, 22, 23, 11, 20, (byte) 0, jys + 1);
        }

        // The cursor box matches the innermost box of the button at listCursor.
        SpriteRenderer.drawRect((byte) 1, x + 2, y + (categoryIndex * 18) + 2, 26, 14, true, 20,
                62971, jys);
    }

    void drawDefaultSlots(int x, int y) {
        int addX = 32;
        int addY = 58;
        int jys = 10;
        byte n = 3;
        // There are always three buttons, so the cursor may reach index 2.
        categoryCount = (byte) (n - 1);


        // The grid origin is offset 132, 178 from x, y.
        drawSlotGrid(x + addX + (100), y + addY + (60 * 2), n, jys);
    }

    void drawInventorySlots(int x, int y) {

        // Nothing is drawn for an empty bag.
        if (game.itemBag.size() == 0)
            return;

        byte[] item = (byte[]) game.itemBag.elementAt(entryIndex);

        byte byteA = item[0];

        byte byteB = item[1];

        byte byteC = item[2];
        if (byteA == 0) {
            enterState(previousState);
            return;
        }

        int addX = 32;
        int addY = 58;

        int jys = 10;

        // The button count comes from the item's byteD through countSlots.
        int n = countSlots(byteB, byteC);
        categoryCount = (byte) (n - 1);

        drawSlotGrid(x + addX + (100), y + addY + (60 * 2), n, jys);
    }

    int countSlots(byte itemA, byte itemB) {

        // byteD 1 or 3 gives three buttons and anything else gives two; the first argument is not
        // read.
        if (game.items[itemB].usage == 1 || game.items[itemB].usage == 3)
            return 3;
        return 2;
    }

    void discardItem() {

        // The decision reads bagSlots at entryIndex, while removal uses itemBag at the same index.
        byte byteA = game.bagSlots[entryIndex][0];

        byte byteB = game.bagSlots[entryIndex][1];

        byte byteC = game.bagSlots[entryIndex][2];

        // Type flag 0 with tradable false blocks the discard and only shows a message.
        if (byteB == 0 && !game.equips[byteC].tradable) {

            showMessage(new String[]{"\u4e0d\u53ef\u4e22\u5f03"});
        } else {
            game.removeAt(entryIndex, game.itemBag);
        }
        // Both paths return to state 26.
        enterState((byte) 26);
    }

    private void drawDiscardConfirm(int x, int y, int layer) {


        int addX = 70;
        int addY = 128;
        drawFrame((short) 276, frameRects, x + addX, y + addY, 100, 64, 15062383, layer, false);


        byte[] item = (byte[]) game.itemBag.elementAt(entryIndex);

        byte byteA = item[0];

        byte byteB = item[1];

        byte byteC = item[2];

        // The name is followed by X and the row count, so count 4 gives the name then X4.
        String desc = "" + game.items[byteC].name + "X" + byteA + "";
        SpriteRenderer.drawText((byte) 4, "\u786e\u5b9a\u4e22\u5f03", x + addX + (100 / 2), y + addY + 12, 33, 0,
                layer);


        SpriteRenderer.drawText((byte) 4, desc, x + addX + (100 / 2), y + addY + 32, 33, 7679249,
                layer);

        // curSqure 1 swaps the two pager labels compared with the buy and sell dialogs.
        drawPager(x,
                y + addY + 43,
                10,
                1,
                layer);


    }

    // Two buttons side by side; curSqure selects which label sprite each shows
    private void drawPager(int x, int y, int jys, int curSqure, int layer) {


        // Centres the pair (30 + jys + 30 wide) within 180 pixels: jys 10 gives addX 85, with
        // buttons at 85 and 125.
        int addX = (180 - jys) / 2;

        for (int i = 0; i < 2; i++) {

            drawSlotFrame(x + addX + (i * (jys + 30)), y,


                    layer);
        }


        // lastCol 0 or 1 moves the highlight by one button step of jys + 30.
        SpriteRenderer.drawRect((byte) 1, x + addX + 2 + (lastCol * (jys + 30)), y + 2, 26, 14, true, 20, 62971,
                layer);


        // Source y is 33 or 0 depending on curSqure, and the second clip takes the other value, so
        // the two buttons always show opposite labels.
        SpriteRenderer.drawRegion(289,


                x + addX + (3), y + 3,

                0,

                curSqure == 0 ? 33 : 0,

                23,

                11,

                20, (byte) 0, layer);
        SpriteRenderer.drawRegion(289,


                x + addX + (3) + (jys + 30), y + 3,

                0,

                curSqure == 0 ? 0 : 33,

                23,

                11,
                20, (byte) 0, layer);

    }

    // Puts the selected equipment into the character's current slot, swapping out any worn piece
    private void placeCard(Combatant activeChar) {


        // This is the slot type required at boardSeed; the selected equipment's type must equal
        // it.
        byte skillIndex = filterTypes[boardSeed];

        if (skillIndex != game.equips[cardSlots[cardIndex][2]].type) {
            showMessage(new String[]{"\u7c7b\u578b\u4e0d\u5bf9"});
            // A type mismatch returns before applyTraits runs.
            return;
        }

        // If level is at or below the character's level, the equipment goes on; otherwise only a
        // message is shown.
        if (game.equips[cardSlots[cardIndex][2]].level <= activeChar.level) {
            // Column 0 of an equipSlots row is 0 for an empty slot; filling the slot sets it to 1 and
            // stores the id in column 2.
            if (activeChar.equipSlots[boardSeed][0] == 0) {
                activeChar.equipSlots[boardSeed][0] = 1;
                activeChar.equipSlots[boardSeed][2] = cardSlots[cardIndex][2];

                game.useItem(cardTypes[cardIndex], 1, (byte) 25, true, game.equipBag);

            } else {
                // The new id is saved before useItem changes equipBag.
                byte byteA = cardSlots[cardIndex][2];

                game.useItem(cardTypes[cardIndex], 1, (byte) 25, true, game.equipBag);


                // The worn piece goes back to equipBag as {its column 0, type flag 0, old id}.
                byte[] replaced = {activeChar.equipSlots[boardSeed][0], 0, activeChar.equipSlots[boardSeed][2]};

                game.addToBag(replaced, game.equipBag);

                activeChar.equipSlots[boardSeed][2] = byteA;
            }

            // filterEquipable runs, then cardIndex returns to 0 before the move to state 25.
            filterEquipable();
            cardIndex = 0;

            enterState((byte) 25);

        } else {
            showMessage(new String[]{"\u7b49\u7ea7\u4e0d\u591f"});
        }
        // Runs after both a successful equip and a failed level check.
        activeChar.applyTraits();
    }



    /*
     * Draws the menu screens of a party-based game on a fixed 240x320 canvas: party target lists,
     * skill pages, save slots, and the startup and ending screens. It also applies item and skill
     * effects to party members. Item use runs from startItemUse, which picks the next state from the
     * item's effectKind, to drawItemUse. That method draws the list through drawChoiceList, refuses
     * the item when the targets are already full, applies applyItemEffect, and then consumes the item
     * through game.useItem. Skills follow the same path through drawSkillUse and applySkill. Fields
     * such as actionPending, targetCursor, entryIndex, bonusTimer and currentPage2 are set elsewhere and
     * read on every paint, so these draw methods also act as per-frame logic steps.
     */
    /**
     * Chooses the next screen from the item kind. Kinds 0, 1 and 3, the ones applyItemEffect
     * handles, go to state 31 with the cursor on the first member and no pending confirmation.
     * Kind 2 goes to state 11, and any other kind does nothing.
     */
    private void startItemUse() {
        byte[] entry = (byte[]) GameMain.itemBag.elementAt(entryIndex);
        switch (GameMain.items[entry[2]].effectKind) {
            case 0:
            case 1:
            case 3:
                enterState((byte) 31);
                targetCursor = 0;
                actionPending = false;
                break;
            case 2:
                enterState((byte) 11);
                break;
            default:
                break;
        }
    }

    /**
     * Runs every frame: it always redraws the list and acts only once actionPending is set. targetType
     * decides the target, where 1 means the selected member and 2 means every active member.
     */
    private void drawItemUse(int characterPos, int skillIndex, int level) {
        byte[] entry = (byte[]) GameMain.itemBag.elementAt(entryIndex);
        byte target = GameMain.items[entry[2]].targetType;
        drawChoiceList(characterPos, skillIndex, target, level);
        if (actionPending) {
            if (target == 1) {
                // A restoring item (effectKind 0) counts as healing when it has a flat (hpRestore) or
                // hpPercent HP amount. A full-HP target refuses it, and the return comes before
                // useItem, so a refused item is not consumed.
                if (GameMain.items[entry[2]].effectKind == 0 && (GameMain.items[entry[2]].hpRestore > 0 || GameMain.items[entry[2]].hpPercent > 0) && GameMain.fighters[GameMain.activeSlots[targetCursor]].hp == GameMain.fighters[GameMain.activeSlots[targetCursor]].maxHp) {
                    actionPending = false;
                    showMessage(new String[]{"气血已满"});
                    return;
                } else if ((GameMain.items[entry[2]].mpRestore > 0 || GameMain.items[entry[2]].mpPercent > 0) && GameMain.fighters[GameMain.activeSlots[targetCursor]].mp == GameMain.fighters[GameMain.activeSlots[targetCursor]].maxMp) {
                    actionPending = false;
                    showMessage(new String[]{"灵力已满"});
                    return;
                }
                applyItemEffect(GameMain.fighters[GameMain.activeSlots[targetCursor]], GameMain.items[entry[2]]);
            } else if (target == 2) {
                byte fullHp = 0;
                byte fullMp = 0;
                for (int idx = 0; idx < GameMain.activeSlots.length; idx++) {
                    if ((GameMain.items[entry[2]].hpRestore > 0 || GameMain.items[entry[2]].hpPercent > 0) && GameMain.fighters[GameMain.activeSlots[idx]].hp == GameMain.fighters[GameMain.activeSlots[idx]].maxHp) {
                        fullHp++;
                    }
                }
                for (int idx = 0; idx < GameMain.activeSlots.length; idx++) {
                    if ((GameMain.items[entry[2]].mpRestore > 0 || GameMain.items[entry[2]].mpPercent > 0) && GameMain.fighters[GameMain.activeSlots[idx]].mp == GameMain.fighters[GameMain.activeSlots[idx]].maxMp) {
                        fullMp++;
                    }
                }
                // Refuses only when every active member is full. For example, with three members
                // of whom two have full HP, the item is still applied to all three. A full-HP
                // party is reported before a full-MP one.
                if (fullHp == GameMain.activeSlots.length) {
                    showMessage(new String[]{"气血已满"});
                    actionPending = false;
                    return;
                } else if (fullMp == GameMain.activeSlots.length) {
                    showMessage(new String[]{"灵力已满"});
                    actionPending = false;
                    return;
                }
                for (int idx = 0; idx < GameMain.activeSlots.length; idx++) {
                    applyItemEffect(GameMain.fighters[GameMain.activeSlots[idx]], GameMain.items[entry[2]]);
                }
            }
            // Consumes one unit of the item only after the effect has been applied; the other
            // arguments are passed through as they stand.
            game.useItem(entryIndex, 1, (byte) 26, true, GameMain.itemBag);
        }
    }

    // Draws the party list; mode 1 marks the selected member, mode 2 marks every member.
    private void drawChoiceList(int characterPos, int skillIndex, int mode, int level) {
        int offX = 55;
        // Rows are 40 pixels tall and centred on the 320-pixel height; with three members, offY =
        // (320 - 120) / 2 = 100.
        int offY = (320 - GameMain.activeSlots.length * 40) / 2;
        for (int row = 0; row < GameMain.activeSlots.length; row++) {
            drawFrame((short) 276, frameRects, characterPos + offX, skillIndex + offY + row * 40, 130, 40, 15062383, level, false);
            // The source offset in image 287 moves by 13 per characterId, so each member's
            // portrait comes from its own 13-pixel band.
            SpriteRenderer.drawRegion(287, characterPos + offX + 7, skillIndex + offY + 6 + row * 40, 0, GameMain.fighters[GameMain.activeSlots[row]].characterId * 13, 37, 13, 20, (byte) 0, level);
            SpriteRenderer.drawRegion(287, characterPos + offX + 4, skillIndex + offY + 22 + row * 40, 0, 52, 37, 13, 20, (byte) 0, level);
            SpriteRenderer.drawNumber(GameMain.fighters[GameMain.activeSlots[row]].level, 292, 0, characterPos + offX + 39, skillIndex + offY + 34 + row * 40, 8, 10, 1, 1, level);
            SpriteRenderer.drawRegion(290, characterPos + offX + 49, skillIndex + offY + 4 + row * 40, 14, 0, 14, 12, 20, (byte) 0, level);
            SpriteRenderer.drawRegion(290, characterPos + offX + 49, skillIndex + offY + 15 + row * 40, 28, 0, 14, 12, 20, (byte) 0, level);
            SpriteRenderer.drawRegion(290, characterPos + offX + 49, skillIndex + offY + 26 + row * 40, 42, 0, 14, 12, 20, (byte) 0, level);
            // Three bars per row: hp against maxHp, mp against maxMp, and exp against nextExp,
            // drawn as bar types 1 to 3.
            drawProgressBars(characterPos + offX + 62, skillIndex + offY + 4 + row * 40, 1, GameMain.fighters[GameMain.activeSlots[row]].hp, GameMain.fighters[GameMain.activeSlots[row]].maxHp, level);
            drawProgressBars(characterPos + offX + 62, skillIndex + offY + 15 + row * 40, 2, GameMain.fighters[GameMain.activeSlots[row]].mp, GameMain.fighters[GameMain.activeSlots[row]].maxMp, level);
            drawProgressBars(characterPos + offX + 62, skillIndex + offY + 26 + row * 40, 3, GameMain.fighters[GameMain.activeSlots[row]].exp, GameMain.fighters[GameMain.activeSlots[row]].nextExp, level);
        }
        if (mode == 1) {
            drawCornerMarkers(characterPos + offX, skillIndex + offY + targetCursor * 40, 130, 40, level, true);
        } else if (mode == 2) {
            for (int row = 0; row < GameMain.activeSlots.length; row++) {
                drawCornerMarkers(characterPos + offX, skillIndex + offY + row * 40, 130, 40, level, true);
            }
        }
        if (actionPending && mode != 1) {
            if (mode == 2) {
                for (int row = 0; row < GameMain.activeSlots.length; row++) {

                }
            }
        }
    }

    /**
     * effectKind selects the effect: 0 restores HP, MP and morale and sets buffs, 1 teaches the skill
     * numbered hpRestore, and 3 raises the unit's maxima and defensive stats.
     */
    public void applyItemEffect(Combatant unit, SkillInfo info) {
        switch (info.effectKind) {
            case 0:
                // Each gain is game.percentPlus of the item's byte value, the unit's maximum and
                // the item's short value. Morale uses 100 as its maximum.
                unit.hp += game.percentOf(info.hpPercent, unit.maxHp, info.hpRestore);
                unit.mp += game.percentOf(info.mpPercent, unit.maxMp, info.mpRestore);
                unit.morale = (byte) Math.min(unit.morale + game.percentOf(info.moralePercent, 100, info.moraleRestore), 100);
                game.cureStatus(info.cureCode, unit);
                break;
            case 1:
                GameMain.learnSkill(unit, info.hpRestore);
                showMessage(new String[]{unit.name + "学会" + GameMain.skills[info.hpRestore].name});
                break;
            case 3:
                unit.maxHp += info.maxHpGain;
                unit.maxMp += info.maxMpGain;
                unit.attack += info.attackGain;
                unit.defense += info.defenseGain;
                if (unit.maxHp > 9999) {
                    unit.maxHp = 9999;
                }
                if (unit.maxMp > 9999) {
                    unit.maxMp = 9999;
                }
                if (unit.attack > 999) {
                    unit.attack = 999;
                }
                if (unit.defense > 999) {
                    unit.defense = 999;
                }
                break;
            default:
                break;
        }
        // Runs after every branch, so excess healing is dropped. For example, hp 90 of 100 plus a
        // gain of 30 ends at 100.
        unit.hp = Math.min(unit.hp, unit.maxHp);
        unit.mp = Math.min(unit.mp, unit.maxMp);
        unit.morale = (byte) Math.min(unit.morale, 100);
        // Also cleared on each call inside the all-members loop of drawItemUse; that loop
        // does not check the flag, so every member is still processed.
        actionPending = false;
    }

    /**
     * Draws the skill page and then handles the pending key. Key 92 releases image 157, which this
     * page draws, before entering state 33; any other key just clears the request.
     */
    void drawCharacterDetail(Combatant unit, int characterPos, int skillIndex, int level) {
        int offX = 32;
        int offY = 58;
        drawBackground();
        drawPanel(characterPos + offX, skillIndex + offY, 1);
        SpriteRenderer.drawImage(157, characterPos + offX + 6, skillIndex + offY + 19, 20, (byte) 0, 3);
        drawSelector(3, characterPos + offX, skillIndex + offY, 4);
        drawSkillList(unit, characterPos + offX, skillIndex + offY, 5, false);
        drawArrows(-1, 1, true);
        if (actionPending2) {
            // Holds the key for one frame per remaining tick before acting on it.
            if (delayTicks > 0) {
                --delayTicks;
                return;
            }
            switch (pendingKey) {
                case 92:
                    SpriteRenderer.releaseImage(157);
                    enterState((byte) 33);
                    break;
                default:
                    break;
            }
            actionPending2 = false;
        }
    }

    /**
     * Draws a scrollbar with a track of height end and a thumb of height start, offset by
     * step*(end-start)/total. For example, with end 60, start 20, total 9 and step 3, the offset
     * is 120/9 = 13. When total is 0 the thumb stays at the top and no division happens.
     */
    void drawScrollBar(int x, int y, int start, int end, int step, int total, int color1, int color2, int level) {
        if (total > 0) {
            SpriteRenderer.drawRect((byte) 1, x, y, 5, end, true, 20, color1, level);
            SpriteRenderer.drawRect((byte) 1, x, y + step * (end - start) / total, 5, start, true, 20, color2, level + 1);
        } else {
            SpriteRenderer.drawRect((byte) 1, x, y, 5, end, true, 20, color1, level);
            SpriteRenderer.drawRect((byte) 1, x, y, 5, start, true, 20, color2, level + 1);
        }
    }

    /**
     * Shows the page of three skills that contains bonusTimer. It sets canUse for the
     * highlighted skill and detailCount for the caller's cursor range; a null skillIds leaves
     * both as "nothing to use".
     */
    void drawSkillList(Combatant unit, int characterPos, int skillIndex, int level, boolean key) {
        detailCount = 0;
        if (unit.skillIds == null) {
            canUse = false;
            return;
        }
        canUse = game.canCast(unit, GameMain.skills[unit.skillIds[bonusTimer]], key);
        detailCount = (byte) unit.skillIds.length;
        int perRow = 3;
        // The page start is bonusTimer rounded down to a multiple of three. For example,
        // bonusTimer 4 shows entries 3 to 5, cut short at the end of skillIds.
        for (int idx = bonusTimer / perRow * perRow; idx < Math.min(unit.skillIds.length, bonusTimer / perRow * perRow + perRow); idx++) {
            // Each name gets one of two colours depending on whether game.canUseSkill allows it
            // for this unit.
            SpriteRenderer.drawText((byte) 4, GameMain.skills[unit.skillIds[idx]].name, characterPos + 50, skillIndex + 35 + fontHeight / 2 + (idx - bonusTimer / perRow * perRow) * 22, 36, game.canCast(unit, GameMain.skills[unit.skillIds[idx]], key) ? 16771963 : 16711680, level + 1);
        }
        // Passing length - 1 as total puts the thumb at the bottom when the last skill is
        // selected.
        drawScrollBar(characterPos + 145, skillIndex + 28, 20, 60, bonusTimer, unit.skillIds.length - 1, 10062, 7970047, level + 1);
        SpriteRenderer.drawImage(23, characterPos + 28, skillIndex + 24 + 22 * (bonusTimer % perRow), 20, (byte) 0, level);
        SpriteRenderer.drawImage(23, characterPos + 75, skillIndex + 24 + 22 * (bonusTimer % perRow), 20, (byte) 1, level);
        String[] parts = splitLines(GameMain.skills[unit.skillIds[bonusTimer]].description, 9);
        for (int idx = 0; idx < parts.length; idx++) {
            SpriteRenderer.drawText((byte) 4, parts[idx], characterPos + 15, skillIndex + 130 + fontHeight / 2 + idx * 20, 36, 51967, level);
        }
    }

    /**
     * Mirrors drawItemUse for skills but makes no full-HP or full-MP check. After the
     * effect, the cost is charged to the fighter at activeSlots[GameMain.stage].
     */
    private void drawSkillUse(int characterPos, int skillIndex, Skill skill, int level) {
        byte targetType = skill.targetType;
        drawChoiceList(characterPos, skillIndex, targetType, level);
        if (actionPending) {
            if (targetType == 1) {
                applySkill(GameMain.fighters[GameMain.activeSlots[targetCursor]], skill);
            } else if (targetType == 2) {
                for (int idx = 0; idx < GameMain.activeSlots.length; idx++) {
                    applySkill(GameMain.fighters[GameMain.activeSlots[idx]], skill);
                }
            }
            game.payCost(GameMain.fighters[GameMain.activeSlots[GameMain.stage]], skill);
        }
    }

    void applySkill(Combatant unit, Skill skill) {
        // Adds only the HP gain from amounts[0] relative to maxHp, with 0 as the flat part, and
        // then clears the pending confirmation.
        unit.hp += game.percentOf(skill.powers[0], unit.maxHp, 0);
        unit.hp = Math.min(unit.hp, unit.maxHp);
        actionPending = false;
    }

    // Splits text into lines of at most width characters.
    public static String[] splitLines(String text, int width) {
        // Uses ceiling division. For example, 20 characters at width 9 give 3 lines (0-9, 9-18,
        // 18-20), and empty text gives an empty array.
        byte count = (byte) (text.length() / width + (text.length() % width == 0 ? 0 : 1));
        String[] parts = new String[count];
        for (int idx = 0; idx < count; idx++) {
            parts[idx] = text.substring(idx * width, Math.min(idx * width + width, text.length()));
        }
        return parts;
    }

    public void fillScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        // Covers the whole fixed 240x320 screen.
        graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * Lays out archiveCount slots 98 pixels apart. A used slot shows each saved member's icon 54
     * pixels apart, with its number and the timestamp; an empty slot shows only its label.
     */
    public void drawSaveSlots(int characterPos, int skillIndex, int level) {
        int offX = 32;
        int offY = 58;
        drawBackground();
        drawBarPair(characterPos + offX, skillIndex + offY, 176, 204, 537191, 8191991, level);
        for (int slot = 0; slot < archiveCount; slot++) {
            drawFrame((short) 276, frameRects, characterPos + offX + 4, skillIndex + offY + 5 + slot * 98, 168, 96, 15062383, level, false);
            if (archiveDates[slot][1] != 0) {
                for (int member = 0; member < archiveMembers[slot].length; member++) {
                    drawIcon(characterPos + offX + 8 + member * 54, skillIndex + offY + 10 + slot * 98, GameMain.fighters[archiveMembers[slot][member]], level);
                    SpriteRenderer.drawRegion(287, characterPos + offX + 10 + member * 54, skillIndex + offY + 62 + slot * 98, 0, 52, 26, 13, 20, (byte) 0, level);
                    SpriteRenderer.drawNumber(archiveIcons[slot][member], 292, 0, characterPos + offX + 47 + member * 54, skillIndex + offY + 74 + slot * 98, 8, 10, 1, 1, level);
                }
                SpriteRenderer.drawOutlinedText((byte) 4, (archiveDates[slot][0] + "月" + archiveDates[slot][1] + "日" + archiveDates[slot][2] + "时" + archiveDates[slot][3] + "分"), characterPos + offX + 12, skillIndex + offY + 98 + slot * 98, 36, 14654, 16760832, level);
            } else {
                SpriteRenderer.drawOutlinedText((byte) 4, "存档" + slot + "： 空", characterPos + offX + 12, skillIndex + offY + 32 + slot * 98, 36, 14654, 16760832, level);
            }
        }
        drawCornerMarkers(characterPos + offX + 4, skillIndex + offY + 5 + 98 * currentPage2, 168, 96, level, true);
        // While confirmFlag is set, the saving overlay is drawn on top, and each frame advances
        // the save by one step.
        if (confirmFlag) {
            drawSavingProgress(characterPos, skillIndex, level + 1);
        }
        drawArrows(0, 1, false);
    }

    void drawSavingProgress(int characterPos, int skillIndex, int level) {
        int offX = 70;
        int offY = 140;
        drawFrame((short) 276, frameRects, characterPos + offX, skillIndex + offY, 100, 40, 15062383, level, false);
        SpriteRenderer.drawText((byte) 4, "保存中", characterPos + offX + 50, skillIndex + offY + 14, 33, 16777215, level);
        SpriteRenderer.drawRect((byte) 1, characterPos + offX + 10, skillIndex + offY + 40 - 6, 80 * saveProgress / 8, 3, true, 20, 16711680, level);
        SpriteRenderer.drawRect((byte) 1, characterPos + offX + 10, skillIndex + offY + 40 - 6, 80, 3, false, 20, 0, level);
        // handleSaveStep runs once per frame for the highlighted slot. When it returns true, the
        // progress and flag are reset, so the overlay disappears on the next paint.
        if (handleSaveStep(currentPage2)) {
            saveProgress = 0;
            confirmFlag = false;
        }
    }

    private void drawThankYouScreen() {
        MapScreen.setViewOrigin(0, 0);
        drawBackground();
        String[] lines = {"辛苦了", "敬请期待下一部", "感谢使用！"};
        for (int idx = 0; idx < lines.length; idx++) {
            SpriteRenderer.drawText((byte) 4, lines[idx], 120, 130 + idx * 20, 33, 16777215, 20);
        }
        // frameCount is not reset here, so the switch to state 21 comes 30 frames after whatever
        // count the screen started with.
        if (++frameCount >= 30) {
            enterState((byte) 21);
        }
    }

    private void drawBlackScreen(Graphics graphics) {
        fillScreen(graphics, 0);
    }

    // Startup screens; each one ends by simulating a press of key 48.
    private void paintIntroFrame(Graphics graphics, int event) {
        // Event -20 is the loading screen, -3 a plain white fill with no timer, -2 image 269
        // centred on black, and -1 a black pause.
        switch (event) {
            case -20:
                // These checks happen before the increment at the end of the case, so the first
                // paint only shows the loading text. The data tables load on the next frame, in
                // the order shown, and the saves on the one after.
                if (frameCount == 1) {
                    game.loadSprites();
                    game.loadFighters();
                    game.loadEquips();
                    game.loadItems();
                    game.loadSkills();
                    game.initFighters();
                    game.updateFighters();
                }
                if (frameCount == 2) {
                    // These two flags are set before both save slots are read and before readSave
                    // runs.
                    flags[2] = 1;
                    flags[3] = 1;
                    initStore();
                    loadGame(0, false);
                    loadGame(1, false);
                    System.out.println("data:: 1" + flags[2]);
                    readSave();
                }
                if (++frameCount < 15) {
                    fillScreen(graphics, 0);
                    SpriteRenderer.drawText((byte) 4, "加载中", 120, 160, 0x20 | 1, 16777215, 10);
                    break;
                }
                // Reached once the counter reaches 15, so the loading text stays for the frames
                // before that.
                keyPressed(48);
                break;
            case -3:
                fillScreen(graphics, 16777215);
                break;
            case -2:
                fillScreen(graphics, 0);
                if (++frameCount < 20) {
                    // The image is shown until the counter reaches 20; after that the screen stays
                    // black while the simulated key press moves on.
                    graphics.drawImage(SpriteRenderer.getImage(269), 120, 160, Graphics.VCENTER | Graphics.HCENTER);
                    break;
                }
                keyPressed(48);
                break;
            case -1:
                if (++frameCount < 30) {
                    fillScreen(graphics, 0);
                    break;
                }
                keyPressed(48);
                break;
            default:
                break;
        }
    }

    /*
     * Drives every screen of the game from the single paint callback: each frame paint advances the
     * shared tick counter, draws the message box and effects, dispatches on the static screenState
     * byte to one drawing or update routine, and always ends with drawSorted. Routines rarely draw to
     * Graphics directly; they hand text, rectangles and sprites to SpriteRenderer with a depth value,
     * offset by the MapScreen view origin. Animated screens count their own frames in frameCount or
     * bonusCount, one step per painted frame, and call enterState to move on once the animation
     * completes. Dialog text is split into single coloured characters by parseLines and revealed one
     * character per frame by drawDialog.
     */
    /**
     * The message box and effects are queued before the state's own content, and drawSorted runs
     * after every branch, including states that draw nothing.
     */
    protected void paint(Graphics graphics) {
        // Blinking prompts test tickCount % 3 == 0, so they switch colour every third frame.
        tickCount++;
        if (inputDelay > 0) {
            inputDelay--;
        }
        graphics.setFont(baseFont);
        if (busy) {
            drawMessageBox();
        }
        EffectQueue.draw(graphics);
        this.game.updateFlash();
        switch (gameState) {
            case -53:
                drawExitConfirm(MapScreen.viewX, MapScreen.viewY);
                break;
            case -52:
                Bootstrap.drawSplash(graphics);
                break;
            case -51:
                Bootstrap.drawLogo(graphics);
                break;
            case -50:
                Bootstrap.drawPrompt(graphics);
                break;
            case -20:
                paintIntroFrame(graphics, -20);
                break;
            case -3:
                Bootstrap.drawHelp(graphics);
                break;
            case -2:
                paintIntroFrame(graphics, -2);
                break;
            case -1:
                paintIntroFrame(graphics, -1);
                break;
            case 0:
                fillScreen(graphics, 0);
                drawBlackScreen(graphics);
                break;
            case 1:
                fillScreen(graphics, 0);
                drawSceneLoading(graphics);
                break;
            case 2:
                fillScreen(graphics, 0);
                drawMenu(graphics);
                break;
            case 3:
                drawListScreen(graphics, MapScreen.viewX, MapScreen.viewY);
                break;
            case 4:
                drawSoundSettings(MapScreen.viewX, MapScreen.viewY);
                break;
            case 5:
                drawHelpPage(MapScreen.viewX, MapScreen.viewY);
                break;
            case 6:
                drawAboutPage(MapScreen.viewX, MapScreen.viewY);
                break;
            case 7:
                // Game logic is updated before rendering; a pause request only changes the state
                // after this frame is drawn, so the pause screen shows from the next frame.
                this.game.update();
                this.game.render(graphics);
                if (pauseRequested) {
                    gameState = 9;
                }
                break;
            case 8:
                fillScreen(graphics, 0);
                drawDefeat(MapScreen.viewX, MapScreen.viewY);
                break;
            case 9:
                fillScreen(graphics, 0);
                graphics.setColor(16777215);
                graphics.drawString("暂 停", 120, 160, 16 | 1);
                graphics.drawString("按右软键返回", 120, 180, 16 | 1);
                // Clearing the request here keeps the game from pausing again as soon as it
                // returns to state 7.
                pauseRequested = false;
                break;
            case 10:
                this.game.updateCamera();
                this.game.render(graphics);
                drawDialog(MapScreen.viewX, MapScreen.viewY, 5000);
                break;
            case 11:
            case 66:
                drawSaveSlots(MapScreen.viewX, MapScreen.viewY, 10);
                break;
            case 12:
                drawSoundPrompt(graphics);
                break;
            case 14:
                this.game.render(graphics);
                this.game.updateCamera();
                wipeIntoMap(graphics);
                break;
            case 15:
                drawTransition(graphics);
                break;
            case 16:
                showMapName(graphics);
                this.game.render(graphics);
                break;
            case 18:
                fillScreen(graphics, 0);
                drawThankYouScreen();
                break;
            case 19:
                fillScreen(graphics, 0);
                // State 19 only blanks the screen and passes straight on to state -50.
                enterState((byte) -50);
                break;
            case 21:
                fillScreen(graphics, 0);
                drawReturnDialog(MapScreen.viewX, MapScreen.viewY);
                break;
            case 22:
                this.game.battle.tick();
                this.game.battle.render();
                break;
            case 23:
                this.game.render(graphics);
                drawLoading();
                break;
            case 24:
                this.game.battle.render();
                drawDialog(MapScreen.viewX, MapScreen.viewY, 5000);
                break;
            case 25:
                // The fighter shown is the one in the active slot for the current stage; the same
                // lookup is used by states 27, 28, 32, 40 and 83.
                drawItemDetail(MapScreen.viewX, MapScreen.viewY, this.game.fighters[this.game.activeSlots[this.game.stage]]);
                break;
            case 26:
                drawAllItemsPage(MapScreen.viewX, MapScreen.viewY, 2);
                break;
            case 27:
                drawCharacterDetail(this.game.fighters[this.game.activeSlots[this.game.stage]], MapScreen.viewX, MapScreen.viewY, 1);
                break;
            case 28:
                drawStatusPage(MapScreen.viewX, MapScreen.viewY, this.game.fighters[this.game.activeSlots[this.game.stage]]);
                break;
            case 29:
                drawInventorySlots(MapScreen.viewX, MapScreen.viewY);
                break;
            case 30:
                drawDiscardConfirm(MapScreen.viewX, MapScreen.viewY, 2);
                break;
            case 31:
                drawAllItemsPage(MapScreen.viewX, MapScreen.viewY, 2);
                drawItemUse(MapScreen.viewX, MapScreen.viewY, 10);
                break;
            case 32:
                drawItemDetail(MapScreen.viewX, MapScreen.viewY, this.game.fighters[this.game.activeSlots[this.game.stage]]);
                break;
            case 33:
                drawSlotScreen(MapScreen.viewX, MapScreen.viewY, 1);
                break;
            case 34:
                drawAllItemsPage(MapScreen.viewX, MapScreen.viewY, 2);
                break;
            case 35:
                drawSellInventory(MapScreen.viewX, MapScreen.viewY, 10);
                break;
            case 36:
                drawCardSlot(MapScreen.viewX, MapScreen.viewY, gridA, 10);
                break;
            case 37:
                drawBuyEquip(MapScreen.viewX, MapScreen.viewY, 10);
                break;
            case 38:
                drawCardSlot(MapScreen.viewX, MapScreen.viewY, cardStock, 10);
                break;
            case 39:
                drawBuyCard(MapScreen.viewX, MapScreen.viewY, 10);
                break;
            case 40:
                drawCharacterDetail(this.game.fighters[this.game.activeSlots[this.game.stage]], MapScreen.viewX, MapScreen.viewY, 1);
                // bonusTimer is used as the index into the fighter's skill slots to pick the skill
                // shown.
                drawSkillUse(MapScreen.viewX, MapScreen.viewY, GameMain.skills[this.game.fighters[this.game.activeSlots[this.game.stage]].skillIds[bonusTimer]], 10);
                break;
            case 41:
                this.game.battle.tick();
                this.game.battle.render();
                wipeIntoBattle();
                break;
            case 42:
                returnFromBattle();
                break;
            case 50:
                drawListMenu(MapScreen.viewX, MapScreen.viewY, 5000);
                break;
            case 63:
                drawIntroScroll(MapScreen.viewX, MapScreen.viewY);
                break;
            case 64:
                // While a battle runs the battle screen, not the map, gets the full
                // render.
                if (GameMain.inBattle) {
                    this.game.battle.render();
                } else {
                    this.game.render(graphics);
                }
                drawMessageBox();
                break;
            case 65:
                drawQuestLog(MapScreen.viewX, MapScreen.viewY);
                break;
            case 67:
                this.game.update();
                this.game.render(graphics);
                updateGameplay();
                break;
            case 80:
                drawWaitScreen();
                break;
            case 82:
                drawSellItem(MapScreen.viewX, MapScreen.viewY, 10);
                break;
            case 83:
                drawItemDetail(MapScreen.viewX, MapScreen.viewY, this.game.fighters[this.game.activeSlots[this.game.stage]]);
                drawDefaultSlots(MapScreen.viewX, MapScreen.viewY);
                break;
            case 90:
                drawPlayScreen(MapScreen.viewX, MapScreen.viewY, 1);
                break;
            case 91:
                drawTimerScreen(MapScreen.viewX, MapScreen.viewY, 1);
                break;
            case 92:
                drawMainScreen(graphics, MapScreen.viewX, MapScreen.viewY);
                break;
            case 98:
                drawMenu(MapScreen.viewX, MapScreen.viewY);
                break;
            case 99:
                drawShopPanel(MapScreen.viewX, MapScreen.viewY);
                break;
            case 115:
                drawDownloadPage(graphics, MapScreen.viewX, MapScreen.viewY);
                break;
            default:
                break;
        }
        drawSorted(graphics);
    }

    /**
     * Hands control straight back to state 7 and restarts the speech bubble animation at frame 0;
     * the party level scan does not change what happens.
     */
    private void showMapName(Graphics graphics) {
        boolean canLevelUp = false;
        for (int i2 = 0; i2 < GameMain.activeSlots.length; i2++) {
            if (GameMain.fighters[GameMain.activeSlots[i2]].level >= 18) {
                canLevelUp = true;
            }
        }
        enterState((byte) 7);
        this.game.bubbleFrame = 0;
        this.game.bubbleOn = true;
    }

    /**
     * The 80×24 title box at (80, 148) is centred on x + 120; the prompt 30 px above the bottom
     * edge blinks every third tick.
     */
    private void drawDefeat(int x, int y) {
        drawBackground();
        int px = 80;
        int py = 148;
        drawFrame((short) 276, this.frameRects, x + px, y + py, 80, 24, 15062383, 1, false);
        SpriteRenderer.drawText((byte) 4, "游戏失败", x + 120, y + py + 12, 33, 16777215, 2);
        SpriteRenderer.drawText((byte) 4, "按任意键回主菜单", x + 120, y + 320 - 30, 33, tickCount % 3 == 0 ? 16777215 : 12301493, 2);
    }

    /**
     * While runStep reports false it draws the waiting text and a progress bar; when it reports
     * true it enters state 14 and centres the view on the current NPC.
     */
    private void drawSceneLoading(Graphics graphics) {
        if (this.game.runStep()) {
            enterState((byte) 14);
            MapScreen mapScreen = this.game.screen;
            Actor[] actorArr = this.game.npcs;
            // The view is centred on the NPC offset by +8 in x and -8 in y, then clamped by the
            // map screen so it stays inside the map.
            MapScreen.viewX = mapScreen.clampViewX(actorArr[GameMain.currentNpc].x + 8);
            MapScreen mapScreen2 = this.game.screen;
            Actor[] actorArr2 = this.game.npcs;
            MapScreen.viewY = mapScreen2.clampViewY(actorArr2[GameMain.currentNpc].y - 8);
        } else {
            MapScreen.setViewOrigin(0, 0);
            if (this.game.sceneStep != 1) {
                String[] ss = splitLines(currentText, 11);
                for (int i = 0; i < ss.length; i++) {
                    SpriteRenderer.drawText((byte) 4, ss[i], 120, 30 + i * 20, 33, 16775337, 3);
                }
            } else {
                String[] strArr = this.helpTexts;
                currentText = strArr[GameMain.randomUpTo(this.helpTexts.length - 1)];
            }
            SpriteRenderer.drawRegion(298, 41, 250, 0, 0, 157, 52, 20, (byte) 0, 3);
            // The bar fills in proportion to sceneStep out of 40: at step 20 it is 20 × 157 / 40 =
            // 78 px of the 157 px background bar.
            SpriteRenderer.drawRegion(299, 41, 250, 0, 0, this.game.sceneStep * 157 / 40, 52, 20, (byte) 0, 4);
        }
    }

    /**
     * Cuts the string into chunks of maxChars and draws each 22 px below the previous one; e.g. 25
     * characters with maxChars 10 give rows 0–10, 10–20 and 20–25 at y, y+22 and y+44.
     */
    public static void drawWrappedText(String str, int x, int y, int color, int z, int maxChars, int align) {
        int start = 0;
        int lineCount = 0;
        int length = str.length();
        int end;
        // The do-while draws at least one row, so an empty string still issues one empty draw.
        do {
            end = Math.min(start + maxChars, length);
            SpriteRenderer.drawText((byte) 4, str.substring(start, end), x, y + lineCount * 22, align, color, z);
            start = end;
            lineCount++;
        } while (end < length);
    }

    /**
     * Box width is seven font heights plus 4 and height is one font height per item plus 4,
     * centred in 240×320; with fontHeight 16 and 3 items the box is 116×52 at x+62, y+134.
     */
    public void drawListMenu(int x, int y, int z) {
        int boxW = fontHeight * 7 + 4;
        int boxH = fontHeight * listItems.length + 4;
        int bx = x + (240 - boxW) / 2;
        int by = y + (320 - boxH) / 2;
        drawFrame((short) 276, this.frameRects, bx, by, boxW, boxH, 15062383, z, false);
        // The highlight bar sits on row listIndex, inside the 2 px border.
        SpriteRenderer.drawRect((byte) 1, bx + 2, by + 2 + listIndex * fontHeight, boxW - 4, fontHeight, true, 20, 150095, z);
        for (int i = 0; i < listItems.length; i++) {
            SpriteRenderer.drawText((byte) 4, listItems[i], bx + boxW / 2, by + 2 + fontHeight / 2 + i * fontHeight, 33, i == listIndex ? 16760832 : 7208956, z);
        }
        // The literal string "null" marks that there is no subtitle; then neither the buttons nor
        // the subtitle are drawn.
        if (!subtitle.equals("null")) {
            drawMenuButtons(x, y + 320, z);
            drawWrappedText(subtitle, x + 10, y + 320 - 54 + fontHeight / 2, 16777104, z, 10, 36);
        }
    }

    /**
     * y is the bottom edge of the screen; both button sprites sit 66 px above it, the second one
     * 120 px to the right with transform 1.
     */
    static void drawMenuButtons(int x, int y, int z) {
        SpriteRenderer.drawImage(16, x, y - 66, 20, (byte) 0, z);
        SpriteRenderer.drawImage(16, x + 120, y - 66, 20, (byte) 1, z);
    }

    /**
     * Turns the colour codes collected by parseLines into RGB values; any code other than 'A' or
     * 'B' gets the default colour.
     */
    public static int colorForChar(char ch) {
        switch (ch) {
            case 'A':
                return 604;
            case 'B':
                return 16711680;
            default:
                return 7208956;
        }
    }

    // Splits the text into single characters; "#X" sets color code X for the characters that follow.
    public static void parseLines(String text) {
        // A first pass sizes the arrays: each '#' removes two entries because neither the marker
        // nor its code character becomes a visible character.
        int len = text.length();
        int count = len;
        for (int i = 0; i < len; i++) {
            if (text.charAt(i) == '#') {
                count -= 2;
            }
        }
        lines = new String[count];
        lineColors = new char[count];
        int idx = 0;
        // Characters before the first marker use code 'A'.
        char color = 'A';
        for (int i = 0; i < len; i++) {
            char ch = text.charAt(i);
            if (ch == '#') {
                // Skips over the code character so it is recorded as the colour, not drawn.
                i++;
                color = text.charAt(i);
            } else {
                lines[idx] = new StringBuffer().append(ch).append("").toString();
                lineColors[idx] = color;
                idx++;
            }
        }
    }

    /**
     * Resets both scroll indices to 0 so the text is revealed from its first character, then
     * enters state 24 in game or 10 otherwise; both states draw the text through drawDialog.
     */
    public static void showDialog(int portrait, int side, String name, String text, boolean ingame) {
        portraitId = portrait;
        headAlign = side;
        scrollStart = 0;
        scrollEnd = 0;
        titleText = name;
        // A name of "null" means no speaker, so no colon is appended and drawDialog skips the name
        // line.
        if (!titleText.equals("null")) {
            titleText = new StringBuffer().append(titleText).append("：").toString();
        }
        scrollBase = scrollStart;
        parseLines(text);
        enterState(ingame ? (byte) 24 : (byte) 10);
    }

    /**
     * A page holds up to 20 characters in rows of 10, each character one fontHeight to the right
     * and each row 20 px lower, and scrollEnd grows by one per frame until the page or text ends.
     */
    public static void drawDialog(int x, int y, int z) {
        int total = lines.length;
        // A 45-character text: the first request with scrollEnd at 20 turns to page 20–40, the
        // next turns to 40, the page fills to 45, and the final request closes the dialog.
        if (scrollRequested) {
            scrollRequested = false;
            if (scrollEnd >= total) {
                closeDialog();
                return;
            } else if (scrollEnd < scrollStart + 20) {
                scrollEnd = Math.min(scrollStart + 20, total);
            } else {
                scrollStart = scrollEnd;
            }
        }
        drawMenuButtons(x, y + 320, 5000);
        int tx = x + 6;
        int ty = y + 320 - 34 + fontHeight / 2;
        if (!titleText.equals("null")) {
            SpriteRenderer.drawOutlinedText((byte) 4, titleText, tx, ty - 20, 36, 3091200, 16777104, z + 1);
        }
        if (portraitId != 0) {
            short headIdx = GameMain.imageIndex(new StringBuffer().append("head").append(portraitId).toString());
            // On the right side the icon is placed so its right edge lies at x+238, mirrored by
            // transform 1.
            SpriteRenderer.drawImage(headIdx, x + (headAlign == 0 ? 2 : 238 - SpriteRenderer.getImage(headIdx).getWidth()), y + 320 - 65, 36, headAlign == 0 ? (byte) 0 : (byte) 1, z + 2);
        }
        int start = scrollStart;
        int lineRow = 0;
        int nextStart;
        // When nothing is revealed yet (scrollEnd equal to scrollStart) the first pass draws no
        // characters and the loop ends.
        do {
            nextStart = Math.min(start + 10, scrollEnd);
            for (int i = start; i < nextStart; i++) {
                SpriteRenderer.drawText((byte) 4, lines[i], tx + (i - start) * fontHeight, ty + lineRow * 20, 36, colorForChar(lineColors[i]), z);
            }
            start = nextStart;
            lineRow++;
        } while (nextStart < scrollEnd);
        // Reveals one more character per frame, never past the 20-character page or the end of the
        // text.
        if (scrollEnd < Math.min(scrollStart + 20, total)) {
            scrollEnd++;
        }
    }

    /**
     * Returns to state 22 while a battle runs (GameMain.inBattle), otherwise to state 7.
     */
    public static void closeDialog() {
        enterState(GameMain.inBattle ? (byte) 22 : (byte) 7);
    }

    // Grid of growing black squares, then picks the next state once the screen is covered.
    private void drawTransition(Graphics graphics) {
        // For frames 0 to 8 each 15 px cell gets a black square of side 2 × frameCount centred in
        // it, so at frame 8 the 16 px squares cover every cell.
        if (frameCount <= 8) {
            for (int row = 0; row < 320 / cellSize + 1; row++) {
                for (int col = 0; col < 240 / cellSize + 1; col++) {
                    SpriteRenderer.drawRect((byte) 1, MapScreen.viewX + col * cellSize + cellSize / 2 - frameCount, MapScreen.viewY + row * cellSize + cellSize / 2 - frameCount, frameCount * 2, frameCount * 2, true, 20, 0, 9999);
                }
            }
        } else {
            // After frame 8 the whole screen is black and the next state is chosen: 18 when the
            // ending is requested, 42 or the defeat state 8 when a reset is pending, else 1.
            SpriteRenderer.drawRect((byte) 1, MapScreen.viewX, MapScreen.viewY, 240, 320, true, 20, 0, 9999);
            if (this.game.endingRequested) {
                if (this.musicOn) {
                    this.assets.play(0, -1);
                }
                enterState((byte) 18);
            } else if (this.game.inBattle) {
                if (BattleScreen.noGameOver) {
                    this.game.restoreFighters();
                    enterState((byte) 42);
                } else if (this.game.battle.playersDefeated()) {
                    if (this.musicOn) {
                        this.assets.play(0, -1);
                    }
                    enterState((byte) 8);
                } else {
                    enterState((byte) 42);
                }
            } else {
                enterState((byte) 1);
            }
        }
        frameCount++;
    }

    /**
     * Frame 1 starts effect 2; from frame 6 the banner and waiting text are shown, and on frame 7
     * the battle is prepared and state 41 entered.
     */
    private void drawLoading() {
        if (frameCount == 1) {
            this.game.startFlash(2, 16777215);
        }
        if (frameCount >= 6) {
            MapScreen.setViewOrigin(0, 0);
            this.game.drawBanner(0, 9000);
            SpriteRenderer.drawText((byte) 4, "请稍候", MapScreen.viewX + 120, MapScreen.viewY + 320 - 30, 33, 16777215, 9000);
            if (frameCount == 7) {
                this.game.prepareBattle();
                enterState((byte) 41);
            }
        }
        frameCount++;
    }

    /**
     * Refreshes fighters, clears inBattle, recentres the view on the current NPC, restarts the
     * map's music when musicOn, and sets every fighter with hp 0 or below back to 1 before
     * entering state 14.
     */
    private void returnFromBattle() {
        this.game.updateFighters();
        System.gc();
        this.game.inBattle = false;
        MapScreen mapScreen = this.game.screen;
        Actor[] actorArr = this.game.npcs;
        MapScreen.viewX = mapScreen.clampViewX(actorArr[GameMain.currentNpc].x + 8);
        MapScreen mapScreen2 = this.game.screen;
        Actor[] actorArr2 = this.game.npcs;
        MapScreen.viewY = mapScreen2.clampViewY(actorArr2[GameMain.currentNpc].y - 8);
        if (musicOn) {
            this.assets.play(this.game.screen.bgmId, -1);
        }
        for (int i = 0; i < this.game.fighters.length; i++) {
            if (this.game.fighters[i].hp <= 0) {
                this.game.fighters[i].hp = 1;
            }
        }
        enterState((byte) 14);
    }

    /**
     * Called every frame of state 41 after the party moves; once the wipe finishes it enters state
     * 22 and sets the party phase to 0.
     */
    private void wipeIntoBattle() {
        if (advanceWipe()) {
            enterState((byte) 22);
            this.game.battle.setPhase((byte) 0);
        }
    }

    // Column wipe over the screen; returns true once it has finished.
    static boolean advanceWipe() {
        byte cols = (byte) (240 / cellSize + 1);
        int slant = 3;
        // The wipe runs while bonusCount ≤ 17 + 15/3 = 22, so it draws 23 frames and reports
        // completion on the 24th call.
        if (bonusCount <= cols + cellSize / slant) {
            for (int col = 0; col < cols; col++) {
                // A column starts shrinking when bonusCount reaches its index: with d = bonusCount
                // - col, its strip moves right by 3d and is 12 - 3d wide, so for d = 2 it is 6 px
                // wide at col×15+6 and is gone from d = 4 on.
                if (bonusCount >= col) {
                    SpriteRenderer.drawRect((byte) 1, MapScreen.viewX + slant * (bonusCount - col) + col * cellSize, MapScreen.viewY, Math.max(0, 12 - (bonusCount - col) * slant), 320, true, 20, 0, 9999);
                } else {
                    // Columns the wipe has not reached yet stay fully black across their 15 px.
                    SpriteRenderer.drawRect((byte) 1, MapScreen.viewX + col * cellSize, MapScreen.viewY, cellSize, 320, true, 20, 0, 9999);
                }
            }
            bonusCount++;
            return false;
        }
        // Also clears GameMain.showFps before reporting completion.
        bonusCount = 0;
        GameMain.showFps = false;
        return true;
    }

    /**
     * Once the wipe completes, enters state 16 and resets sceneStep to 0.
     */
    private void wipeIntoMap(Graphics graphics) {
        if (advanceWipe()) {
            enterState((byte) 16);
            this.game.sceneStep = 0;
        }
    }

    private void drawAboutPage(int x, int y) {
        drawBackground();
        drawBarPair(x, y, 240, 320, 537191, 8191991, 0);
        drawFrame((short) 276, this.frameRects, x + 120 - 50, y + 10, 100, 32, 15062383, 1, false);
        drawFrame((short) 276, this.frameRects, x + 8, y + 50, 224, 254, 15062383, 1, false);
        this.itemsPerPage = 11;
        // 11 lines per page with pageCount rounded up: 25 lines give (24 / 11) + 1 = 3 pages.
        this.pageCount = (aboutLines.length - 1) / this.itemsPerPage + 1;
        // frameCount is the page index and wraps at both ends: with 3 pages, -1 becomes (-1 + 3) %
        // 3 = 2 and 3 becomes 0.
        if (frameCount >= this.pageCount || frameCount < 0) {
            frameCount = (frameCount + this.pageCount) % this.pageCount;
        }
        int page = frameCount * this.itemsPerPage;
        SpriteRenderer.drawText((byte) 4, "关于", x + 120, y + 10 + 16, 33, 16777215, 1);
        for (int i = 0; i < this.itemsPerPage && page + i < aboutLines.length; i++) {
            SpriteRenderer.drawText((byte) 4, aboutLines[page + i], x + 18, MapScreen.viewY + 50 + 22 + i * 19, 36, 16777215, 1);
        }
        // "<<" shows on every page but the first and ">>" on every page but the last, both
        // blinking every third tick.
        if (frameCount != 0) {
            SpriteRenderer.drawText((byte) 4, "<<", MapScreen.viewX + 120 - 4, MapScreen.viewY + 320 - 4, 40, tickCount % 3 == 0 ? 16777215 : 16711680, 9100);
        }
        if (frameCount != this.pageCount - 1) {
            SpriteRenderer.drawText((byte) 4, ">>", MapScreen.viewX + 120 + 4, MapScreen.viewY + 320 - 4, 36, tickCount % 3 == 0 ? 16777215 : 16711680, 9100);
        }
        drawArrows(-1, 1, false);
    }

    /**
     * An argument of -1 hides that arrow; wide picks the second row of positions. While delayTicks
     * is positive, pendingKey 92 offsets the right frame by 3, and any lower key offsets the left
     * frame.
     */
    public void drawArrows(int left, int right, boolean wide) {
        byte[][] frames = {{0, 0, 35, 17}, {0, 18, 35, 17}, {0, 36, 35, 17}, {0, 0, 35, 17}, {0, 18, 35, 17}, {0, 36, 35, 17}};
        int[][] offsets = {{1, 319, 203, 319}, {34, 261, 171, 261}};
        if (left != -1) {
            SpriteRenderer.drawRegion(275, MapScreen.viewX + offsets[wide ? 1 : 0][0], MapScreen.viewY + offsets[wide ? 1 : 0][1], frames[delayTicks > 0 && pendingKey < 92 ? left + 3 : left], 36, (byte) 0, 9999);
        }
        if (right != -1) {
            SpriteRenderer.drawRegion(275, MapScreen.viewX + offsets[wide ? 1 : 0][2], MapScreen.viewY + offsets[wide ? 1 : 0][3], frames[delayTicks > 0 && pendingKey == 92 ? right + 3 : right], 36, (byte) 0, 9999);
        }
    }

    private void drawHelpPage(int x, int y) {
        drawBackground();
        drawBarPair(x, y, 240, 320, 537191, 8191991, 0);
        drawFrame((short) 276, this.frameRects, x + 120 - 50, y + 10, 100, 32, 15062383, 1, false);
        drawFrame((short) 276, this.frameRects, x + 8, y + 50, 224, 254, 15062383, 1, false);
        this.itemsPerPage = 11;
        // Same paging as the about page: 11 lines per page, pageCount rounded up and frameCount
        // wrapped into range.
        this.pageCount = (helpLines.length - 1) / this.itemsPerPage + 1;
        if (frameCount >= this.pageCount || frameCount < 0) {
            frameCount = (frameCount + this.pageCount) % this.pageCount;
        }
        int page = frameCount * this.itemsPerPage;
        SpriteRenderer.drawText((byte) 4, "帮助", x + 120, y + 10 + 16, 33, 16777215, 1);
        for (int i = 0; i < this.itemsPerPage && page + i < helpLines.length; i++) {
            int[] helpColors = {16777215, 15850011, 51967};
            // The colour comes from colorIndex at the line's absolute index, so colours stay
            // attached to lines across pages.
            SpriteRenderer.drawText((byte) 4, helpLines[page + i], x + 18, MapScreen.viewY + 50 + 22 + i * 19, 36, helpColors[this.colorIndex[i + frameCount * this.itemsPerPage]], 1);
        }
        if (frameCount != 0) {
            SpriteRenderer.drawText((byte) 4, "<<", MapScreen.viewX + 120 - 4, MapScreen.viewY + 320 - 2, 40, tickCount % 3 == 0 ? 16777215 : 16711680, 9100);
        }
        if (frameCount != this.pageCount - 1) {
            SpriteRenderer.drawText((byte) 4, ">>", MapScreen.viewX + 120 + 4, MapScreen.viewY + 320 - 2, 36, tickCount % 3 == 0 ? 16777215 : 16711680, 9100);
        }
        drawArrows(-1, 1, false);
    }

    private void drawSoundSettings(int x, int y) {
        drawBackground();
        drawBarPair(x, y, 240, 320, 537191, 8191991, 0);
        drawFrame((short) 276, this.frameRects, x + 120 - 50, y + 10, 100, 32, 15062383, 1, false);
        drawFrame((short) 276, this.frameRects, x + 8, y + 50, 224, 254, 15062383, 1, false);
        SpriteRenderer.drawText((byte) 4, "声音设置", x + 120, y + 10 + 16, 33, 16777215, 1);
        SpriteRenderer.drawText((byte) 4, "选项:", x + 120 - 40, y + 4 + 120, 33, 16777215, 1);
        // soundOn 0 shows the first label and 1 the second; any other value shows no label.
        if (soundOn == 0) {
            SpriteRenderer.drawText((byte) 4, "开", x + 120 + 30, y + 4 + 120, 33, 16777215, 1);
        } else if (soundOn == 1) {
            SpriteRenderer.drawText((byte) 4, "关", x + 120 + 30, y + 4 + 120, 33, 16777215, 1);
        }
        // Direction marks sit 35 px to each side of the value text.
        drawDirectionMark(x + 120 + 30 - 35, y + 4 + 120, 3, 1);
        drawDirectionMark(x + 120 + 30 + 35, y + 4 + 120, 1, 1);
        drawArrows(-1, 1, false);
    }


    /*
     * Routes each key press on this MIDP Canvas to the handler for the screen held in the static byte
     * gameState. It changes screens through enterState, calls helpers on GameMain, GameMIDlet and
     * MenuWindow, or sets flags such as actionPending, scrollRequested and pendingAction for other
     * code to act on. Many screens share the same cursor fields, such as frameCount, entryIndex,
     * categoryIndex, lastCol and currentPage, so a handler usually resets the one it needs just before
     * or after switching. Before any dispatch, okPressed and keyDown are set. The whole dispatch
     * is skipped while busy is true or inputDelay is positive.
     */
    /**
     * Main game canvas. Key input is dispatched on the current screen state.
     */
    /**
     * Canvas callback for key presses. The positive codes are the MIDP Canvas key constants: 48 to
     * 57 are KEY_NUM0 to KEY_NUM9 and 42 is KEY_STAR. Most negative codes are device-specific and
     * are paired here with a digit: -1 with 50, -2 with 56, -3 with 52, -4 with 54 and -5 with 53.
     */
    public void keyPressed(int key)
	{
		// Runs ahead of the busy and inputDelay test below, so these three keys always raise
		// okPressed.
		switch (key) {
			case -6:
				case -5:
				case 53:
					okPressed = true;
					break;
		}
		keyDown = true;
		// While busy is true or inputDelay is positive, every screen ignores the press and nothing
		// else in this method runs.
		if (!busy && inputDelay <= 0)
		{
			switch (gameState)
			{
			// Confirmation screen: -7 returns to previousState, and confirm moves to screen 21.
			case -53:
				switch (key)
				{
				case -7:
					enterState(previousState);
					break;
				case -6:
				case -5:
				case 53:
					enterState((byte) 21);
					break;
				default:
					break;
				}
				break;
			case -52:
				switch (key)
				{
				case -7:
					enterState((byte) 2);
					break;
				case -6:
				case -5:
				case 53:
					GameMIDlet.instance.openDownloadPage();
					break;
				default:
					break;
				}
				break;
			// Pressing -7 exits. Confirm opens the download page first and then exits, so the page
			// request is issued before GameMIDlet.exitGame runs.
			case -51:
				switch (key)
				{
				case -7:
					GameMIDlet.exitGame();
					break;
				case -6:
				case -5:
				case 53:
					GameMIDlet.instance.openDownloadPage();
					GameMIDlet.exitGame();
					break;
				default:
					break;
				}
				break;
			// Pressing -7 leads on to exit screen -51 rather than exiting directly; confirm
			// returns to screen 2.
			case -50:
				switch (key)
				{
				case -7:
					enterState((byte) -51);
					break;
				case -6:
				case -5:
				case 53:
					enterState((byte) 2);
					break;
				default:
					break;
				}
				break;
			case -20:
				// Key presses before frameCount reaches 5 are dropped, so this screen cannot be
				// skipped at once.
				if (frameCount >= 5)
				{
					enterState((byte) 2);
				}
				break;
			case -3:
				Bootstrap.handleKey(key);
				break;
			// Any key on screen -2 leads to screen -1, and any key on screen -1 leads to screen
			// 12.
			case -2:
				enterState((byte) -1);
				SpriteRenderer.releaseImage(269);
				break;
			case -1:
				enterState((byte) 12);
				break;
			case 0:
				switch (key)
				{
				case -6:
					enterState((byte) 2);
					break;
				default:
					break;
				}
				break;
			// Main menu. Confirm acts on frameCount, the item cursor, which the left and right
			// keys wrap over 0 to 6; the up and down keys move phaseCount instead.
			case 2:
				switch (key)
				{
				case -6:
				case -5:
				case 53:
					switch (frameCount)
					{
					case 0:
						// initGame runs before the switch to screen 1, and resetRequested is
						// raised after it.
						game.initGame();
						enterState((byte) 1);
						GameMain.resetRequested = true;
						break;
					case 1:
						// The slot cursor is reset so that load screen 66 opens on slot 0.
						currentPage2 = 0;
						enterState((byte) 66);
						break;
					case 2:
						GameMIDlet.instance.openDownloadPage();
						break;
					case 3:
						enterState((byte) 4);
						break;
					case 4:
						enterState((byte) 5);
						break;
					case 5:
						enterState((byte) 6);
						break;
					case 6:
						enterState((byte) 19);
						break;
					case 7:
						GameMIDlet.instance.openDownloadPage();
						break;
					default:
						break;
					}
					break;
				case -4:
				case 54:
					// Wraps: from 6 it goes to 0, and the left key takes 0 to 6.
					frameCount = (frameCount == 6) ? 0 : (frameCount + 1);
					break;
				case -3:
				case 52:
					frameCount = (frameCount == 0) ? 6 : (frameCount - 1);
					break;
				case -2:
				case 56:
					phaseCount = (phaseCount == 75) ? 0 : (phaseCount + 1);
					break;
				case -1:
				case 50:
					phaseCount = (phaseCount == 0) ? 75 : (phaseCount - 1);
					break;
				default:
					break;
				}
				break;
			// In-game menu with five items, 0 to 4; up and down wrap, so up from 0 lands on 4.
			// Keys -7 and -11 go to screen 92 and play two sounds.
			case 3:
				switch (key)
				{
				case -11:
				case -7:
					SpriteRenderer.releaseImage(271);
					SpriteRenderer.releaseImage(186);
					enterState((byte) 92);
					break;
				case -6:
				case -5:
				case 53:
					switch (frameCount)
					{
					case 0:
						enterState((byte) 7);
						break;
					case 1:
						currentPage2 = 0;
						enterState((byte) 11);
						break;
					case 2:
						enterState((byte) 4);
						break;
					case 3:
						enterState((byte) 5);
						break;
					case 4:
						enterState((byte) -53);
						break;
					default:
						break;
					}
					break;
				case -2:
				case 56:
					if (frameCount < 4)
					{
						frameCount++;
						break;
					}
					frameCount = 0;
					break;
				case -1:
				case 50:
					if (frameCount > 0)
					{
						frameCount--;
						break;
					}
					frameCount = 4;
					break;
				default:
					break;
				}
				break;
			// Options screen. The right key clamps soundOn at 1, clears musicOn and advances
			// the menu assets; the left key clamps soundOn at 0 and sets musicOn.
			case 4:
				switch (key)
				{
				case -11:
				case -7:
					enterState(previousState);
					break;
				case -4:
				case 54:
					soundOn++;
					if (soundOn > 1)
						soundOn = 1;
					musicOn = false;
					assets.next();
					break;
				case -3:
				case 52:
					soundOn--;
					if (soundOn < 0)
						soundOn = 0;
					musicOn = true;
					// If a menu is open, the left key closes it; otherwise the highlight depends
					// on whether previousState will return to screen 2 or screen 3.
					if (MenuWindow.activeMenu != null)
					{
						assets.close();
						break;
					}
					switch (previousState)
					{
					case 2:
						MenuWindow.highlight(1, 1);
						break;
					case 3:
						MenuWindow.highlight(0, 1);
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
				break;
			// Paged help: frameCount is clamped to 0..pageCount-1, so pressing right on the last
			// page does nothing.
			case 5:
			case 6:
				switch (key)
				{
				case -7:
					enterState(previousState);
					break;
				case -4:
				case 54:
					if (frameCount < pageCount - 1)
						frameCount++;
					break;
				case -3:
				case 52:
					if (frameCount > 0)
						frameCount--;
					break;
				default:
					break;
				}
				break;
			case 7:
				// The NPC handler sees every key first; the rest runs only when EventData.active
				// is true afterwards.
				game.handleKey(key);
				if (EventData.active)
				{
					switch (key)
					{
					case -7:
						// Stored before entering screen 9 so that -7 on screen 9 can come back
						// here.
						pendingScreen = 7;
						enterState((byte) 9);
						break;
					case -6:
						if (GameMain.npcs[GameMain.currentNpc].atHome)
						{
							enterState((byte) 80);
							// Assigned after enterState returns, so enterState itself still sees
							// the previous nextState.
							nextState = 92;
						}
						break;
					case 42:
						if (GameMain.npcs[GameMain.currentNpc].atHome)
						{
							enterState((byte) 65);
						}
						break;
					case 48:
						// Key 0 checks two pairs of switch and map; mapId cannot be both 23 and
						// 35, so at most one pair sets the cursor and opens screen 67.
						if (EventData.eventFlags[53] == 1)
						{
							if (GameMain.screen.mapId == 23 && EventData.eventFlags[233] == 0)
							{
								cursorY = 128;
								cursorX = 416;
								enterState((byte) 67);
							}
						}
						if (EventData.eventFlags[112] == 1)
						{
							if (GameMain.screen.mapId == 35 && EventData.eventFlags[234] == 0)
							{
								cursorY = 32;
								cursorX = 592;
								enterState((byte) 67);
							}
						}
						break;
					default:
						break;
					}
				}
				break;
			case 8:
				enterState((byte) 21);
				break;
			case 9:
				if (key == -7)
				{
					// Assigns gameState directly instead of calling enterState, then reloads the
					// menu when musicOn is true.
					gameState = pendingScreen;
					if (musicOn)
						MenuWindow.reload();
				}
				break;
			// Select only raises scrollRequested; the screen change is left to the code that reads
			// it.
			case 10:
			case 24:
				switch (key)
				{
				case -5:
				case 53:
					scrollRequested = true;
					break;
				default:
					break;
				}
				break;
			// Two-slot screens that share currentPage2. On screen 11 confirm raises confirmFlag,
			// and on screen 66 confirm loads a game. While confirmFlag is set, cancel and slot
			// toggling are ignored.
			case 11:
			case 66:
				switch (key)
				{
				case -7:
					if (!confirmFlag)
						enterState(previousState);
					break;
				case -6:
				case -5:
				case 53:
					if (gameState == 11)
					{
						confirmFlag = true;
						break;
					}
					if (gameState == 66)
					{
						// On success, resetRequested is raised and play resumes on screen 1;
						// otherwise a no-record message is shown and the screen stays.
						if (loadGame(currentPage2, true))
						{
							GameMain.resetRequested = true;
							enterState((byte) 1);
						}
						else
						{
							showMessage(new String[] { "没有记录" });
						}
					}
					break;
				case -2:
				case -1:
				case 50:
				case 56:
					if (!confirmFlag)
						currentPage2 = (byte) (currentPage2 == 0 ? 1 : 0);
					break;
				default:
					break;
				}
				break;
			case 12:
				switch (key)
				{
				case -7:
					// When musicOn is true, -7 also calls highlight(0), while confirm calls
					// only highlight(0, -1); both then go to screen -20.
					if (musicOn)
					{
						MenuWindow.highlight(0);
						MenuWindow.highlight(0, -1);
					}
					soundOn = 1;
					enterState((byte) -20);
					break;
				case -6:
				case -5:
				case 53:
					musicOn = true;
					MenuWindow.highlight(0, -1);
					enterState((byte) -20);
					break;
				default:
					break;
				}
				break;
			case 22:
				game.battle.onKey(key);
				break;
			// Equipment list. It is one of four tab screens: the right keys cycle 25 to 26 to 27
			// to 28 and back to 25, and the left keys go the other way.
			case 25:
				switch (key)
				{
				case -11:
				case -7:
					SpriteRenderer.releaseImage(76);
					enterState((byte) 33);
					break;
				case -6:
				case -5:
				case 53:
					if (cardSlots == null)
					{
						showMessage(new String[] { "无匹配装备" });
						// This return leaves keyPressed entirely, skipping the return at the end
						// of the method.
						return;
					}
					if (gameState == 25)
					{
						enterState((byte) 32);
						break;
					}
					if (gameState == 81)
					{
						enterState((byte) 82);
						lastCol = 0;
					}
					break;
				case -4:
				case 54:
					SpriteRenderer.releaseImage(76);
					entryIndex = 0;
					enterState((byte) 26);
					break;
				case -3:
				case 52:
					SpriteRenderer.releaseImage(76);
					enterState((byte) 28);
					break;
				case -2:
				case 56:
					// Clamped at 0 and 2 without wrapping.
					boardSeed = (byte) (boardSeed == 2 ? 2 : boardSeed + 1);
					break;
				case -1:
				case 50:
					boardSeed = (byte) (boardSeed == 0 ? 0 : boardSeed - 1);
					break;
				default:
					break;
				}
				break;
			// Shared list handler. Screens 26 and 34 are tab pages whose left and right keys
			// change tab; screens 36 and 38 use left and right to jump three entries.
			case 26:
			case 34:
			case 36:
			case 38:
				switch (key)
				{
				case -11:
				case -7:
					if (gameState == 26)
					{
						SpriteRenderer.releaseImage(157);
						enterState((byte) 33);
						break;
					}
					if (gameState != 38 && gameState != 36)
						break;
					// Back from screen 36 or 38 goes to screen 22 or screen 7, chosen by
					// GameMain.inBattle; back from screen 34 does nothing.
					enterState(GameMain.inBattle ? (byte) 22 : (byte) 7);
					break;
				case -6:
				case -5:
				case 53:
					if (gameState == 26)
					{
						// An empty item bag stops the selection with a message and leaves
						// keyPressed.
						if (GameMain.itemBag.size() == 0)
						{
							showMessage(new String[] { "物品空" });
							return;
						}
						categoryIndex = 0;
						categoryCount = 0;
						enterState((byte) 29);
						break;
					}
					if (gameState == 34)
					{
						if (GameMain.itemBag.size() == 0)
						{
							showMessage(new String[] { "物品空" });
							return;
						}
						optionIndex = 1;
						enterState((byte) 35);
						lastCol = 0;
						break;
					}
					if (gameState == 36)
					{
						lastCol = 0;
						enterState((byte) 37);
						break;
					}
					if (gameState == 38)
					{
						cardQuantity = 1;
						lastCol = 0;
						enterState((byte) 39);
					}
					break;
				case -4:
				case 54:
					if (gameState != 38 && gameState != 36)
					{
						entryIndex = 0;
						SpriteRenderer.releaseImage(157);
						enterState((byte) 27);
						break;
					}
					// Jumps three rows unless fewer than three remain: with entryCount 10, index 5
					// goes to 8, while index 8 stays at 8 because 8 >= 7.
					entryIndex = (byte) (entryIndex >= entryCount - 3 ? entryIndex : entryIndex + 3);
					break;
				case -3:
				case 52:
					if (gameState != 38 && gameState != 36)
					{
						entryIndex = 0;
						SpriteRenderer.releaseImage(157);
						// Tabbing left to screen 25 rebuilds the equipable filter and resets
						// cardIndex and boardSeed before entering.
						filterEquipable();
						cardIndex = 0;
						boardSeed = 0;
						enterState((byte) 25);
						break;
					}
					// From 5 the cursor goes to 2; anything at or below 3 goes to 0.
					entryIndex = (byte) (entryIndex <= 3 ? 0 : entryIndex - 3);
					break;
				case -2:
				case 56:
					// Clamped to 0..entryCount-1.
					entryIndex = (byte) (entryIndex == entryCount - 1 ? entryCount - 1 : entryIndex + 1);
					break;
				case -1:
				case 50:
					entryIndex = (byte) (entryIndex == 0 ? 0 : entryIndex - 1);
					break;
				default:
					break;
				}
				break;
			case 27:
				switch (key)
				{
				case -11:
				case -7:
					bonusTimer = 0;
					SpriteRenderer.releaseImage(157);
					enterState((byte) 33);
					break;
				case -6:
				case -5:
				case 53:
					// Opens target selection only when canUse is true and the active fighter,
					// looked up as fighters[activeSlots[stage]], has skillIds.
					if (GameMain.fighters[GameMain.activeSlots[GameMain.stage]].skillIds != null && canUse)
					{
						enterState((byte) 40);
						targetCursor = 0;
					}
					break;
				case -4:
				case 54:
					bonusTimer = 0;
					SpriteRenderer.releaseImage(157);
					enterState((byte) 28);
					break;
				case -3:
				case 52:
					bonusTimer = 0;
					SpriteRenderer.releaseImage(157);
					entryIndex = 0;
					enterState((byte) 26);
					break;
				case -2:
				case 56:
					// Clamped to 0..detailCount-1; the tab keys reset it to 0 when leaving the
					// screen.
					bonusTimer = (byte) (bonusTimer == detailCount - 1 ? detailCount - 1 : bonusTimer + 1);
					break;
				case -1:
				case 50:
					bonusTimer = (byte) (bonusTimer == 0 ? 0 : bonusTimer - 1);
					break;
				default:
					break;
				}
				break;
			// Screen 28 handles only back and the two tab keys; confirm and the vertical keys do
			// nothing.
			case 28:
				switch (key)
				{
				case -7:
					SpriteRenderer.releaseImage(270);
					enterState((byte) 33);
					break;
				case -4:
				case 54:
					SpriteRenderer.releaseImage(270);
					filterEquipable();
					cardIndex = 0;
					boardSeed = 0;
					enterState((byte) 25);
					break;
				case -3:
				case 52:
					SpriteRenderer.releaseImage(270);
					enterState((byte) 27);
					break;
				default:
					break;
				}
				break;
			case 29:
				switch (key)
				{
				case -7:
					enterState(previousState);
					break;
				case -6:
				case -5:
				case 53:
					// categoryIndex runs from 0 to categoryCount. Index 1 behaves like index 2
					// when categoryCount is exactly 1; otherwise it calls startItemUse.
					switch (categoryIndex)
					{
					case 0:
						enterState(previousState);
						break;
					case 1:
						if (categoryCount == 1)
						{
							enterState((byte) 35);
							optionIndex = 1;
							lastCol = 0;
							break;
						}
						startItemUse();
						break;
					case 2:
						enterState((byte) 35);
						optionIndex = 1;
						lastCol = 0;
						break;
					default:
						break;
					}
					break;
				case -2:
				case 56:
					// Wraps: with categoryCount 2 the cursor goes 0, 1, 2, 0; with categoryCount 0
					// it stays at 0.
					categoryIndex = (byte) (categoryIndex == categoryCount ? 0 : categoryIndex + 1);
					break;
				case -1:
				case 50:
					categoryIndex = (byte) (categoryIndex == 0 ? (int) categoryCount : categoryIndex - 1);
					break;
				default:
					break;
				}
				break;
			case 30:
				switch (key)
				{
				case -6:
				case -5:
				case 53:
					// Two-button prompt: lastCol 0 returns to list screen 26, and lastCol 1 calls
					// discardItem.
					switch (lastCol)
					{
					case -7:
						enterState((byte) 26);
						break;
					case 0:
						enterState((byte) 26);
						break;
					case 1:
						discardItem();
						break;
					default:
						break;
					}
					break;
				case -4:
				case -3:
				case 52:
				case 54:
					lastCol = (byte) (lastCol == 0 ? 1 : 0);
					break;
				default:
					break;
				}
				break;
			case 31:
			case 40:
				switch (key)
				{
				case -7:
					if (gameState == 31)
					{
						enterState((byte) 26);
						break;
					}
					if (gameState == 40)
					{
						enterState((byte) 27);
					}
					break;
				case -6:
				case -5:
				case 53:
					if (gameState == 31)
					{
						actionPending = true;
						break;
					}
					if (gameState == 40)
					{
						// The skill checked is the active fighter's skillIds entry at
						// bonusTimer, the row chosen on screen 27.
						actionPending = game.canCast(
								GameMain.fighters[GameMain.activeSlots[GameMain.stage]],
								GameMain.skills[GameMain.fighters[GameMain.activeSlots[GameMain.stage]].skillIds[bonusTimer]],
								false);
					}
					break;
				case -2:
				case 56:
					// Wraps through the indices of GameMain.activeSlots.
					targetCursor = (byte) (targetCursor == GameMain.activeSlots.length - 1 ? 0 : targetCursor + 1);
					break;
				case -1:
				case 50:
					targetCursor = (byte) (targetCursor == 0 ? GameMain.activeSlots.length - 1 : targetCursor - 1);
					break;
				default:
					break;
				}
				break;
			case 32:
				switch (key)
				{
				case -7:
					// Returning to screen 25 rebuilds the filter and resets cardIndex, but unlike
					// the tab keys it leaves boardSeed unchanged.
					filterEquipable();
					cardIndex = 0;
					enterState((byte) 25);
					break;
				case -6:
				case -5:
				case 53:
					categoryIndex = 0;
					categoryCount = 0;
					enterState((byte) 83);
					break;
				case -2:
				case 56:
					// Clamped to 0..cardCount-1.
					cardIndex = (byte) (cardIndex == pageCount2 - 1 ? pageCount2 - 1 : cardIndex + 1);
					break;
				case -1:
				case 50:
					cardIndex = (byte) (cardIndex == 0 ? 0 : cardIndex - 1);
					break;
				default:
					break;
				}
				break;
			case 33:
				switch (key)
				{
				case -7:
					enterState((byte) 92);
					break;
				case -6:
				case -5:
				case 53:
					// The chosen slot becomes the active stage before screen 28 opens, so later
					// fighters[activeSlots[stage]] lookups use it.
					GameMain.stage = memberCursor;
					enterState((byte) 28);
					break;
				case -2:
				case 56:
					memberCursor = (byte) (memberCursor == GameMain.activeSlots.length - 1 ? 0 : memberCursor + 1);
					break;
				case -1:
				case 50:
					memberCursor = (byte) (memberCursor == 0 ? GameMain.activeSlots.length - 1 : memberCursor - 1);
					break;
				default:
					break;
				}
				break;
			// Yes/no dialogs: lastCol 0 raises actionPending, and lastCol 1 acts like -7, going
			// back to screen 26, 38 or 36.
			case 35:
			case 37:
			case 39:
				switch (key)
				{
				case -7:
					entryIndex = 0;
					if (gameState == 35)
					{
						enterState((byte) 26);
						break;
					}
					if (gameState == 39)
					{
						enterState((byte) 38);
						break;
					}
					if (gameState == 37)
					{
						enterState((byte) 36);
					}
					break;
				case -6:
				case -5:
				case 53:
					switch (lastCol)
					{
					case 0:
						actionPending = true;
						break;
					case 1:
						entryIndex = 0;
						if (gameState == 35)
						{
							enterState((byte) 26);
							break;
						}
						if (gameState == 39)
						{
							enterState((byte) 38);
							break;
						}
						if (gameState == 37)
						{
							enterState((byte) 36);
						}
						break;
					default:
						break;
					}
					break;
				case -4:
				case -3:
				case 52:
				case 54:
					lastCol = (byte) (lastCol == 0 ? 1 : 0);
					break;
				case -2:
				case 56:
					if (gameState == 39)
					{
						// The quantity on screen 39 wraps over 1 to 9; this key counts down, so
						// from 1 it goes to 9.
						cardQuantity = (byte) (cardQuantity == 1 ? 9 : cardQuantity - 1);
						break;
					}
					if (gameState == 35)
					{
						// optionIndex is 1-based: it runs from 1 to optionCount and wraps at both
						// ends.
						optionIndex = (byte) (optionIndex == 1 ? (int) optionCount : optionIndex - 1);
					}
					break;
				case -1:
				case 50:
					if (gameState == 39)
					{
						cardQuantity = (byte) (cardQuantity == 9 ? 1 : cardQuantity + 1);
						break;
					}
					if (gameState == 35)
					{
						optionIndex = (byte) (optionIndex == optionCount ? 1 : optionIndex + 1);
					}
					break;
				default:
					break;
				}
				break;
			case 50:
				switch (key)
				{
				case -7:
					// Cancel is honoured only when cancelAllowed is true, and listIndex -1 then
					// marks that nothing was chosen; confirm leaves for screen 7 with the
					// highlighted index kept.
					if (cancelAllowed)
					{
						enterState((byte) 7);
						listIndex = -1;
					}
					break;
				case -6:
				case -5:
				case 53:
					enterState((byte) 7);
					break;
				case -2:
				case 56:
					// Keeps the cursor within 0..listItems.length-1.
					listIndex = Math.min(listIndex + 1, listItems.length - 1);
					break;
				case -1:
				case 50:
					listIndex = Math.max(listIndex - 1, 0);
					break;
				default:
					break;
				}
				break;
			case 63:
				switch (key)
				{
				case -6:
					enterState((byte) 7);
					break;
				case -2:
				case 56:
					// Unclamped: on this screen 56 lowers frameCount and 50 raises it.
					frameCount--;
					break;
				case -1:
				case 50:
					frameCount++;
					break;
				default:
					break;
				}
				break;
			case 64:
				if (lastKey == 4)
				{
					lastKey = 10;
				}
				break;
			case 65:
				switch (key)
				{
				case -7:
					// Back returns to screen 7 when previousState is 7, otherwise to menu screen
					// 92.
					if (previousState == 7)
					{
						enterState((byte) 7);
						break;
					}
					enterState((byte) 92);
					break;
				case -2:
				case 56:
					if (currentPage < pageCount - 1)
						currentPage++;
					break;
				case -1:
				case 50:
					if (currentPage > 0)
						currentPage--;
					break;
				default:
					break;
				}
				break;
			// Same yes/no layout as screen 35: lastCol 0 raises actionPending, while lastCol 1 or
			// -7 returns to screen 25 with cardIndex reset.
			case 82:
				switch (key)
				{
				case -7:
					cardIndex = 0;
					enterState((byte) 25);
					break;
				case -6:
				case -5:
				case 53:
					switch (lastCol)
					{
					case 0:
						actionPending = true;
						break;
					case 1:
						cardIndex = 0;
						enterState((byte) 25);
						break;
					default:
						break;
					}
					break;
				case -4:
				case -3:
				case 52:
				case 54:
					lastCol = (byte) (lastCol == 0 ? 1 : 0);
					break;
				case -2:
				case 56:
					optionIndex = (byte) (optionIndex == 1 ? (int) optionCount : optionIndex - 1);
					break;
				case -1:
				case 50:
					optionIndex = (byte) (optionIndex == optionCount ? 1 : optionIndex + 1);
					break;
				default:
					break;
				}
				break;
			case 83:
				switch (key)
				{
				case -7:
					enterState(previousState);
					break;
				case -6:
				case -5:
				case 53:
					switch (categoryIndex)
					{
					case 0:
						enterState(previousState);
						break;
					case 1:
						// Applies directly to the active fighter without opening a target screen.
						placeCard(GameMain.fighters[GameMain.activeSlots[GameMain.stage]]);
						break;
					case 2:
						enterState((byte) 82);
						optionIndex = 1;
						lastCol = 0;
						break;
					default:
						break;
					}
					break;
				case -2:
				case 56:
					categoryIndex = (byte) (categoryIndex == categoryCount ? 0 : categoryIndex + 1);
					break;
				case -1:
				case 50:
					categoryIndex = (byte) (categoryIndex == 0 ? (int) categoryCount : categoryIndex - 1);
					break;
				default:
					break;
				}
				break;
			// Board screen; only the digit and select codes are handled here, not -1 or -2.
			case 90:
				switch (key)
				{
				case -5:
				case 53:
					pendingAction = 2;
					// pendingAction is set before findHitCell runs, so findHitCell sees the value
					// 2.
					checkHit();
					break;
				case -4:
				case 54:
					if (!changed)
					{
						pendingAction = 1;
						movingLeft = false;
					}
					break;
				case -3:
				case 52:
					if (!changed)
					{
						pendingAction = 1;
						movingLeft = true;
					}
					break;
				case 56:
					changed = false;
					break;
				case 57:
					if (!changed)
					{
						shuffleGrid();
					}
					break;
				default:
					break;
				}
				break;
			case 91:
				switch (key)
				{
				// Here codes 49 to 57 are plain digits, not directions. Each maps row by row onto
				// the 3x3 grid: code k picks cellCache[(k-49)/3][(k-49)%3], so 54 gives animFrame
				// 5 and cell [1][2].
				case 42:
					enterState((byte) 80);
					nextState = 7;
					break;
				case 49:
					if (!keyLatched)
					{
						animFrame = 0;
						selectMode = cellCache[0][0][0];
						keyLatched = true;
					}
					break;
				case 50:
					if (!keyLatched)
					{
						animFrame = 1;
						selectMode = cellCache[0][1][0];
						keyLatched = true;
					}
					break;
				case 51:
					if (!keyLatched)
					{
						animFrame = 2;
						selectMode = cellCache[0][2][0];
						keyLatched = true;
					}
					break;
				case 52:
					if (!keyLatched)
					{
						animFrame = 3;
						selectMode = cellCache[1][0][0];
						keyLatched = true;
					}
					break;
				case 53:
					if (!keyLatched)
					{
						animFrame = 4;
						selectMode = cellCache[1][1][0];
						keyLatched = true;
					}
					break;
				case 54:
					if (!keyLatched)
					{
						animFrame = 5;
						selectMode = cellCache[1][2][0];
						keyLatched = true;
					}
					break;
				case 55:
					if (!keyLatched)
					{
						animFrame = 6;
						selectMode = cellCache[2][0][0];
						keyLatched = true;
					}
					break;
				case 56:
					if (!keyLatched)
					{
						animFrame = 7;
						selectMode = cellCache[2][1][0];
						keyLatched = true;
					}
					break;
				case 57:
					if (!keyLatched)
					{
						animFrame = 8;
						selectMode = cellCache[2][2][0];
						keyLatched = true;
					}
					break;
				default:
					break;
				}
				break;
			case 92:
				switch (key)
				{
				case -11:
				case -7:
					SpriteRenderer.releaseImage(271);
					SpriteRenderer.releaseImage(194);
					enterState((byte) 7);
					break;
				case -6:
				case -5:
				case 53:
					// Option 0 opens screen 33 with a full gauge, option 1 opens screen 65, and
					// option 2 opens menu screen 3.
					switch (frameCount)
					{
					case 0:
						enterState((byte) 33);
						pricePercent = 100;
						break;
					case 1:
						enterState((byte) 65);
						break;
					case 2:
						enterState((byte) 3);
						break;
					default:
						break;
					}
					break;
				case -2:
				case 56:
					// Wraps over 0..2.
					if (frameCount < 2)
					{
						frameCount++;
						break;
					}
					frameCount = 0;
					break;
				case -1:
				case 50:
					if (frameCount > 0)
					{
						frameCount--;
						break;
					}
					frameCount = 2;
					break;
				default:
					break;
				}
				break;
			case 98:
				switch (key)
				{
				case -7:
					System.out.println("3");
					enterState((byte) 7);
					break;
				case -6:
				case -5:
				case 53:
					switch (frameCount)
					{
					case 2:
						// Option 2 first checks whether flags[1] is 0 and fighter 0 is within
						// difficulty3 levels of the maximum; if so it calls selectMenu(1). For
						// example, with maxLevel 50 and difficulty3 5, level 46 qualifies because
						// 46 > 45. Otherwise it selects levelValues[2], which is 4, if any fighter
						// is low, and shows a max-level message if none is.
						if (flags[1] == 0 && GameMain.fighters[0].level > Combatant.maxLevel - levelBonus)
						{
							selectMenu(1);
							break;
						}
						if (game.hasLowLevelFighter())
						{
							selectMenu(levelValues[frameCount]);
							break;
						}
						showMessage(new String[] { "您已经满级了" });
						break;
					case 4:
						// Selects levelValues[4], which is 15, and flips GameMain.collisionOff
						// when flags[15] is 1.
						selectMenu(levelValues[frameCount]);
						System.out.println("1");
						if (flags[15] == 1)
						{
							GameMain.collisionOff = !GameMain.collisionOff;
							System.out.println("2");
						}
						break;
					case 7:
					case 8:
					case 9:
						// The message asks the player to clear the bag first and leave at least
						// three free slots.
						showMessage(new String[]
						{ "请您先清空包裹", "至少留出三空格" });
						break;
					default:
						selectMenu(levelValues[frameCount]);
						break;
					}
					break;
				case -2:
				case 56:
					// Wraps over 0..difficulty-1.
					frameCount = (frameCount == difficulty - 1) ? 0 : (frameCount + 1);
					break;
				case -1:
				case 50:
					frameCount = (frameCount == 0) ? difficulty - 1 : frameCount - 1;
					break;
				default:
					break;
				}
				break;
			case 99:
				switch (key)
				{
				case -7:
					// handleCommand runs only until needsRedraw has been set from the last page.
					if (!needsRedraw)
					{
						handleCommand();
					}
					break;
				case -6:
					if (currentPage == pageCount - 1)
						needsRedraw = true;
					break;
				case -4:
				case 54:
					if (currentPage < pageCount - 1)
						currentPage++;
					break;
				case -3:
				case 52:
					if (currentPage > 0)
						currentPage--;
					break;
				default:
					break;
				}
				break;
			case 115:
				switch (key)
				{
				case -7:
					enterState((byte) 2);
					break;
				case -6:
					// Passes the chapter index under the cursor to downloadResource.
					GameMIDlet.instance.openGamePage(frameCount);
					break;
				case -4:
				case 54:
					fontIndex = 0;
					// Wraps over the indices of chapterNames, and fontIndex goes back to 0 on
					// every move.
					frameCount = (frameCount == chapterNames.length - 1) ? 0 : frameCount + 1;
					break;
				case -3:
				case 52:
					fontIndex = 0;
					frameCount = (frameCount == 0) ? chapterNames.length - 1 : frameCount - 1;
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			return;
		}
	}


    /*
     * Keeps the game's persistent data in a record store and draws the shared overlay pieces of the
     * canvas. World flags live in record 3; save slot n goes to record n + 1, written by
     * handleSaveStep over several calls. Step 2 captures the player position and a party summary, step
     * 3 opens the store, and step 4 serializes and writes the slot. The drawing helpers are the
     * sliding message box, the depth-sorted sprite queue, tiled panel frames, scrolling text and the
     * paged detail text. They share the static screenState, frameCount and message-box fields, so a
     * change to one screen can affect the others.
     */
    /**
     * Main game canvas.
     */
    /**
     * Removes the whole store, so both save slots and the world-flag record go. Any failure, such
     * as the store not existing, is printed and ignored.
     */
    public void deleteRecordStore() {
        try {
            RecordStore.deleteRecordStore("xlqyHyp");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the store if it is missing. On failure recordStore keeps its previous value.
     */
    private static void openStore() {
        try {
            recordStore = RecordStore.openRecordStore("xlqyHyp", true);
        } catch (Exception exception1) {
            exception1.printStackTrace();
        }
    }

    /**
     * A failure here, for example on a store that is not open, is only printed.
     */
    private static void closeStore() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

     /**
      * MIDP hands out record ids from 1 in the order records are added, so this order fixes the
      * layout. Ids 1 and 2 become four-byte placeholders for slots 0 and 1, and id 3 holds the
      * current world flags.
      */
     public void initStore() { //写初始数据
            openStore();
            try {
                // Seeding only happens on an empty store, so existing saves and flags are left as
                // they are.
                if (recordStore.getNumRecords() < 1) {
                    byte[] a = {0, 0, 0, 0};
                    recordStore.addRecord(a, 0, a.length);
                    recordStore.addRecord(a, 0, a.length);
                    recordStore.addRecord(flags, 0, flags.length);
                }
                recordStore.closeRecordStore();

            } catch (Exception re) {

            }
        }


    /**
     * Loads record 3 into the p_worldFlags array in place instead of returning it.
     */
    public void readSave() {
        openStore();
        DataInputStream dis = null;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(3));
            dis = new DataInputStream(bais);
            // Reads at most 20 bytes; a shorter record leaves the remaining flags unchanged.
            dis.read(flags);
            System.out.println("data:: 2" + flags[2]);
            //因为p_worldFlags是引用值所以不做返回值
            dis.close();
        } catch (InvalidRecordIDException re) {
            try {
                // When record 3 is missing, the current in-memory flags are appended as a new
                // record.
                recordStore.addRecord(flags, 0, flags.length);
            } catch (RecordStoreException re2) {
                 System.out.println("readSmsDB addRecord error!");
            }
        } catch (Exception re3) {

        } finally {
            closeStore();
        }
    }
    /**
     * Overwrites record 3 with the 20 flag bytes. If that id is missing, it appends them instead.
     */
    public static void writeSave() {
        openStore();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
          try {
            dos.write(flags);
            byte[] data = baos.toByteArray();
            recordStore.setRecord(3, data, 0, data.length);
            baos.close();
            dos.close();
         } catch (InvalidRecordIDException re) {
            try {
               recordStore.addRecord(flags, 0, flags.length);
            } catch (RecordStoreException re2) {
                 System.out.println("writeSmsDB addRecord error!");
            }
        } catch (Exception re3) {
          } finally {
            closeStore();
        }
    }



    /** Records the timestamp and party summary of the given save slot. */
    void recordSaveInfo(int slot) {
        // Calendar.MONTH counts from 0, so March gives 2 + 1 = 3. Every stored field stays below
        // 127 and fits a byte.
        archiveDates[slot][0] = (byte) (calendar.get(Calendar.MONTH) + 1);
        archiveDates[slot][1] = (byte) calendar.get(Calendar.DAY_OF_MONTH);
        archiveDates[slot][2] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        archiveDates[slot][3] = (byte) calendar.get(Calendar.MINUTE);
        // Keeps a reference to the live activeSlots array rather than a copy.
        archiveMembers[slot] = game.activeSlots;
        archiveIcons[slot] = new byte[game.activeSlots.length];
        for (int i3 = 0; i3 < game.activeSlots.length; i3++) {
            // Levels are stored at the same index as the member id, so both arrays share one
            // length.
            archiveIcons[slot][i3] = game.fighters[game.activeSlots[i3]].level;
        }
    }
    
    


    /**
     * Advances the save state machine by one step; the slot is written to
     * record {@code slot + 1} of the store.
     * @return {@code true} once the state machine has finished.
     */
    public boolean handleSaveStep(int slot) {
        // A fresh Calendar on each call means the timestamp is taken when step 2 runs.
        calendar = Calendar.getInstance();
        // Steps 0, 1 and 5 to 7 only advance the counter. Starting from 0, calls return false
        // through step 7, and the call that finds 8 returns true without incrementing. The state
        // then stays finished until saveProgress is reset.
        switch (saveProgress) {
            case 2:
                // Captures the player's NPC position, bottom Y, direction and visibility into the
                // target fields that step 4 writes.
                game.setTarget(game.npcs[game.currentNpc].getX(), game.npcs[game.currentNpc].getBottomY(), game.npcs[game.currentNpc].dir, game.npcs[game.currentNpc].visible);
                recordSaveInfo(slot);
                break;

            // Step 4 writes through the store opened here and closes it itself.
            case 3:
               openStore();
                break;

            case 4:
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    int i, j, k;

                    // ==== timestamp ====
                    for (i = 0; i < archiveDates[slot].length; i++) {
                        // The layout opens with 4 date bytes, a member count, the ids and the
                        // levels. With 3 members that header is 4 + 1 + 3 + 3 = 11 bytes.
                        dos.writeByte(archiveDates[slot][i]);
                    }

                    // ==== party summary ====
                    dos.writeByte(archiveMembers[slot].length);    //保存英雄个数
                    // The levels that follow get no count of their own; a reader reuses the member
                    // count.
                    for (i = 0; i < archiveMembers[slot].length; i++) {
                        dos.writeByte(archiveMembers[slot][i]);    //保存英雄ID
                    }

                    for (i = 0; i < archiveIcons[slot].length; i++) {
                         dos.writeByte(archiveIcons[slot][i]);     //英雄等级
                    }


                    // ==== event flags ====
                    for (i = 0; i < 300; i++) {
                       // Fixed sizes: 300 flag bytes, then 10 × 3 shorts (60 bytes) of the event
                       // table.
                       dos.writeByte(EventData.eventFlags[i]);
                    }

                    // ==== event table ====
                    for (i = 0; i < 10; i++) {
                        for (j = 0; j < 3; j++) {
                            dos.writeShort(EventData.eventValues[i][j]);
                         }
                    }


                    // ==== player target position ====
                    dos.writeShort(game.targetX);
                    // writeShort keeps only the low 16 bits of each value.
                    dos.writeShort(game.targetY);
                    dos.writeShort(game.targetDir);
                     dos.writeBoolean(game.targetActive);

                    dos.writeByte(game.currentNpc);
                    dos.writeByte(difficulty);
                    dos.writeByte(currentLevel);

                    dos.writeByte(game.pendingArg);
                    dos.writeShort(questIndex);

                    dos.writeInt(game.gold);

                    // Written raw with no length prefix, so a reader must know the size of
                    // questCounts.
                    dos.write(SpriteData.questCounts);

                    // ==== equipment bag ====
                    byte[][] byttmp = toByteArrays(game.equipBag);
                    // Each bag is a short count followed by every entry's bytes with no per-entry
                    // length. An empty vector comes back as null and is written as count 0.
                    if (byttmp != null) {
                        dos.writeShort(byttmp.length);
                        for (i = 0; i < byttmp.length; i++) {
                            for (j = 0; j < byttmp[i].length; j++) {
                                dos.writeByte(byttmp[i][j]);
                        }
                    }
                    } else {
                        dos.writeShort(0);
                    }

                    // ==== item bag ====
                    byte[][] byttmp1 = toByteArrays(game.itemBag);
                    if (byttmp1 != null) {
                        dos.writeShort(byttmp1.length);
                        for (i = 0; i < byttmp1.length; i++) {
                            for (j = 0; j < byttmp1[i].length; j++) {
                                dos.writeByte(byttmp1[i][j]);
                            }
                        }
                    } else {
                        dos.writeShort(0);
                    }


                    // ----- active party id list -----
                    dos.writeByte(game.activeSlots.length);
                    // The full active party list is written again here, after the summary near the
                    // start of the record.
                    for (i = 0; i < game.activeSlots.length; i++) {
                        dos.writeByte(game.activeSlots[i]);

                    }

                    // ==== fighter records ====
                    for (i = 0; i < 4; i++) {   //英雄个数：只做4人
                        dos.writeByte(game.fighters[i].level);
                        dos.writeShort(game.fighters[i].hp);
                        dos.writeShort(game.fighters[i].mp);
                        dos.writeByte(game.fighters[i].morale);
                        dos.writeShort(game.fighters[i].exp);

                        for (j = 0; j < game.fighters[i].equipSlots.length; j++) {
                            for (k = 0; k < game.fighters[i].equipSlots[j].length; k++) {
                                dos.writeByte(game.fighters[i].equipSlots[j][k]);
                            }
                        }
                        // A null table is written as length 0, so null and empty look the same in
                        // the saved data.
                        dos.writeByte(game.fighters[i].skillIds == null ? 0 : game.fighters[i].skillIds.length);
                        if (game.fighters[i].skillIds != null) {
                            for (k = 0; k < game.fighters[i].skillIds.length; k++) {
                                dos.writeByte(game.fighters[i].skillIds[k]);
                            }
                        }
                    }

                    byte[] data = baos.toByteArray();
                    baos.close();
                    dos.close();
                    try {
                        // Slot 0 goes to record 1. If setRecord throws, the data is appended under
                        // the store's next free id instead.
                        recordStore.setRecord(slot + 1, data, 0, data.length);
                    } catch (Exception e) {
                        recordStore.addRecord(data, 0, data.length);
                    }
                    recordStore.closeRecordStore();
                } catch (Exception e) {
                    e.printStackTrace();
                    closeStore();
                    // Any serialization or store failure resets the machine to step 0 and queues a
                    // message box. It returns false without advancing.
                    saveProgress = 0;
                    confirmFlag = false;
                    showMessage(new String[]{"保存出错！"});
                    return false;
                }
                break;

            case 8:
                 return true;

            default:
                break;
        }
        // Only the non-final steps reach here; case 8 returns before it.
        saveProgress++;
        return false;
    }

    /**
     * Convert a {@code Vector} of {@code byte[]} into a {@code byte[][]};
     * {@code null} when the vector is empty.
     */
    public byte[][] toByteArrays(Vector vector) {
        // Every element must be a byte[], or the cast throws ClassCastException.
        int size = vector.size();
        byte[][] items = null;
        if (size != 0) {
            items = new byte[size][];
            for (int i = 0; i < size; i++) {
                items[i] = (byte[]) vector.elementAt(i);
            }
        }
        return items;
    }

    /**
     * Every hold flag is cleared on any release. Only screen 7 passes the key code on, to
     * handleKeyRelease.
     */
    public void keyReleased(int i) {
        keyDown = false;
        upHeld = false;
        downHeld = false;
        okPressed = false;
        switch (gameState) {
            default:
                break;
            case 7:
                game.handleKeyRelease(i);
                break;
        }
    }

    private void drawReturnDialog(int x, int y) {
        drawBackground();
        drawFrame((short) 276, frameRects, 50 + x, 148 + y, 140, 24, 15062383, 1, false);
        // The text is centered on the 140 × 24 box: 50 + 70 is its middle, and 148 + 12 is its
        // vertical midpoint with a bottom anchor.
        SpriteRenderer.drawText((byte) 4, "正在返回主界面", 50 + 70 + x, 148 + 12 + y, Graphics.BOTTOM | Graphics.HCENTER,
                16777215, 2);

        // On the second call only, an empty sprite list is passed to drawSprites.
        if (frameCount == 1) {
            SpriteRenderer.releaseUnusedImages(new int[0]);
        }
        frameCount++;
        // Counting from 0, the call that raises frameCount to 11 switches to screen 2.
        if (frameCount > 10) {
            enterState((byte) 2);
        }
    }

    /**
     * Shows the box as an overlay without changing screens. drawMessageBox clears busy once the
     * slide-out ends.
     */
    public static void showMessage(String[] arg) {
        lastKey = 0;
        menuItems = arg;
        busy = true;
        return;
    }

    /**
     * Unlike showMessage, this switches to screen 64, where the box pauses at step 4 of its slide.
     */
    public static void setMessage(String[] arg) {
        lastKey = 0;
        menuItems = arg;
        enterState((byte) 64);
        return;
    }

    void updateGameplay() {
        // Runs every frame, so the current NPC is kept in its moving state for the whole
        // transition.
        game.npcs[game.currentNpc].stopRequested = true;
        // Once advanceWipe reports done, the screen becomes 7. Map 23 then opens offer 13, and map
        // 35 goes on to screen 14.
        if (frameCount >= 0 && advanceWipe()) {
            enterState((byte) 7);
            if (game.screen.mapId == 23) {
                selectMenu(13);
            } else if (game.screen.mapId == 35) {
                enterState((byte) 14);
            }
        }

        // On the second frame the player is placed at cursorX/cursorY, and the view is set around
        // the player NPC.
        if (frameCount == 1) {

            game.setTarget(cursorX, cursorY, 0, true);

            game.applyTarget();

            // The +8 / −8 offsets are applied before clamping, so the view never leaves the map
            // bounds.
            MapScreen.viewX = game.screen.clampViewX(game.npcs[game.currentNpc].x + 8);
            MapScreen.viewY = game.screen.clampViewY(game.npcs[game.currentNpc].y - 8);
        }
        frameCount++;
        return;
    }

    /** Draws the sliding message box with the lines of {@link #menuItems}. */
    public void drawMessageBox() {
        // Without lines there is nothing to draw, and lastKey does not advance.
        if (menuItems == null) {
            return;
        }

        // Indexed by lastKey: step 0 starts 120 px right, steps 3 to 11 rest at 0, and the box
        // then slides left. Math.min keeps the index inside the table.
        int[] slideOffsets = {120, 60, 30, 0, 0, 0, 0, 0, 0, 0, 0, 0, -30, -60, -120, -240};
        int len = menuItems.length;
        // Box height is 4 + 20 per line. Two lines give 44, so the top is at viewY + 160 − 22,
        // centered on 160.
        int y = 4 + (len * 20);
        drawFrame((short) 276, frameRects, MapScreen.viewX + slideOffsets[Math.min(lastKey, slideOffsets.length - 1)], MapScreen.viewY + 160 - (y / 2), 240, y, 15062383, 9999, false);

        for (int i = 0; i < len; i++) {
            SpriteRenderer
                    .drawText(
                            (byte) 4,
                            menuItems[i],
                            MapScreen.viewX + slideOffsets[Math.min(lastKey, slideOffsets.length - 1)] + 120,
                            MapScreen.viewY + (160 - (y / 2)) + 12 + (i * 20),
                            Graphics.BOTTOM | Graphics.HCENTER,
                            7208956,
                            9999);
        }

        // on the dialog screen the box stays at step 4 until it is dismissed
        if (gameState == 64) {
            // On screen 64 the slide holds at step 4 until lastKey differs from 4.
            if (lastKey < 4 || lastKey > 4) {
                lastKey++;
            }
        } else {
            lastKey++;
        }
        // When lastKey reaches 15, the box is reset and busy cleared. Screen 64 then moves to 22
        // if GameMain.inBattle is set, otherwise to 7.
        if (lastKey >= slideOffsets.length - 1) {
            lastKey = 0;
            busy = false;
            if (gameState == 64) {
                enterState(GameMain.inBattle ? (byte) 22 : (byte) 7);
            }
        }
    }

    /** Sorts the queued sprites by depth, draws them and empties the queue. */
    private void drawSorted(Graphics graphics) {
        // The queue must be sorted before drawing, and it is emptied afterwards so each frame
        // re-queues its sprites.
        sortSprites();
        sortedSpriteCount = SpriteRenderer.spriteCount;
        int index = 0;
        while (index < SpriteRenderer.spriteCount) {
            SpriteRenderer.drawQueued(graphics, SpriteRenderer.drawOrder[index]);
            index++;
        }
        SpriteRenderer.spriteCount = 0;
    }

    /** Insertion sort of the draw order by depth key. */
    private void sortSprites() {
        // Stable insertion sort of drawOrder by ascending depthKeys; the shift stops at >=, so
        // equal keys keep queue order. For keys [5, 2, 7] with order [0, 1, 2], index 1 moves to
        // the front, giving [1, 0, 2].
        int insertionkey = 0;
        int i;
        int sortedThrough;
        for (sortedThrough = 1; sortedThrough < SpriteRenderer.spriteCount; sortedThrough++) {
            // Only out-of-order entries are shifted, so an already sorted queue costs one compare
            // per entry.
            if (SpriteRenderer.depthKeys[SpriteRenderer.drawOrder[sortedThrough]] < SpriteRenderer.depthKeys[SpriteRenderer.drawOrder[sortedThrough - 1]]) {
                insertionkey = SpriteRenderer.drawOrder[sortedThrough];
                i = sortedThrough - 1;
                while (true) {
                    SpriteRenderer.drawOrder[i + 1] = SpriteRenderer.drawOrder[i];
                    if (--i < 0 || SpriteRenderer.depthKeys[insertionkey] >= SpriteRenderer.depthKeys[SpriteRenderer.drawOrder[i]]) {
                        break;
                    }
                }
                SpriteRenderer.drawOrder[i + 1] = insertionkey;
            }
        }
    }

    public void showNotify() {
        // On return, any positive screen other than 9 or 99 is saved in pendingScreen and replaced
        // by screen 9.
        if (gameState > 0 && gameState != 9 && gameState != 99) {
            pendingScreen = gameState;
            gameState = 9;
        }
        // Screen 99 re-shows assets, but only after initialization.
        if (gameState == 99 && musicOn) {
            assets.show();
        }

        repaint();
    }

    public void hideNotify() {
        // Hides the assets whenever the canvas goes out of view.
        assets.hide();
        repaint();
    }

    void drawScrollText(int x1, int y1, int rowLen, int visible, String text) {
        // Stores the returned position so the next call continues the scroll.
        scrollPos = drawScrollingText(x1, y1, rowLen, visible, text, scrollPos);
    }

    /**
     * Draws {@code rowLen} characters of {@code text} scrolling through a row
     * and advances the scroll position every {@code visible} ticks.
     * @return the new scroll position
     */
    static int drawScrollingText(int x1, int y1, int rowLen, int visible, String text, int scrollPos) {
        // Draws the rowLen characters just before scrollPos, 18 px apart, so text enters from the
        // right. With rowLen 5 and scrollPos 3, characters 0 to 2 land at x1 + 36, 54 and 72. The
        // position wraps to 0 once the text has fully passed.
        int textLength = text.length();
        if (scrollPos >= textLength + rowLen) {
            scrollPos = 0;
        }
        char[] scrollChars = new char[textLength];
        char[] textChars = text.toCharArray();

        for (int i = scrollPos - rowLen; i < scrollPos; i++) {
            if (i >= 0 && i < textLength) {
                SpriteRenderer
                          .drawText(
                                  (byte) 4,
                                  new String(new char[]{textChars[i]}),
                                  x1 + (i - scrollPos + rowLen) * 18,
                                  y1 + fontHeight / 2,
                                  36,
                                  16777215,
                                  9550);
            }

        }
        // Advances once every visible ticks of tickCount. visible must be nonzero, or the modulo
        // throws ArithmeticException.
        if (tickCount % visible == 0) {
            scrollPos++;
            if (scrollPos >= textLength + rowLen) {
                scrollPos = 0;
            }
        }
        return scrollPos;
    }

    /** Draws a filled panel framed by the tiles described in {@code dframes}. */
    public void drawFrame(short imgId, byte[][] dframes, int x, int y, int tw, int th, int matBits, int layer, boolean bshowAll) {
        // Tile size comes from the corner rect. The interior fill is inset 3 px on every side.
        int blockw, blockh, i;
        SpriteRenderer.drawRect((byte) 1, x + 3, y + 3, tw - 6, th - 6, true, 20, 73018, layer);

        // Edge tiles between the corners number tw / w − 2, plus one when there is a remainder.
        // For tw = 140 and w = 16 that is 8 − 2 + 1 = 7, ending at x + 128 and overlapping the
        // right corner at x + 124. For th = 24 it is 1 − 2 + 1 = 0, so only corners are drawn.
        byte byrowDrawCount = (byte) (tw / dframes[0][2] - 2);
        byte bycolDrawCount = (byte) (th / dframes[0][3] - 2);
        blockw = tw % dframes[0][2];
        blockh = th % dframes[0][3];

        if (blockw != 0) {
            byrowDrawCount++;
        }
        if (blockh != 0) {
            bycolDrawCount++;
        }

        for (i = 0; i < byrowDrawCount; i++) {
            SpriteRenderer.drawRegion(imgId,
                    x + dframes[0][2] + (i * dframes[0][2]), y, dframes[2], 20, (byte) 0, layer);     //top line
            SpriteRenderer.drawRegion(imgId, x + dframes[0][2] + (i * dframes[0][2]), y + th - dframes[0][3], dframes[2],
                    20, (byte) 2, layer);    //bottom line
        }

        for (i = 0; i < bycolDrawCount; i++) {
            SpriteRenderer.drawRegion(imgId, x, y + dframes[0][3] + (i * dframes[0][3]), dframes[1], 20, (byte) 0, layer);     //left line
            SpriteRenderer.drawRegion(imgId, x + tw - dframes[0][2], y + dframes[0][3] + (i * dframes[0][3]), dframes[1], 20, (byte) 1, layer);     //right line
        }

        // The four corners use the dframes[0] rect, each with its own value for the argument that
        // follows 20.
        SpriteRenderer.drawRegion(imgId, x, y, dframes[0], 20, (byte) 0, layer);     //top-left corner
        SpriteRenderer.drawRegion(imgId, x + tw - dframes[0][2], y, dframes[0], 20, (byte) 1, layer);     //top-right corner
        SpriteRenderer.drawRegion(imgId, x, y + th - dframes[0][3], dframes[0], 20, (byte) 2, layer);     //bottom-left corner
        SpriteRenderer.drawRegion(imgId, x + tw - dframes[0][2], y + th - dframes[0][3], dframes[0], 20, (byte) 3, layer);     //bottom-right corner
    }

    /** Draws the paged detail text of the current entry. */
    void drawQuestLog(int x, int y) {
        // The panel origin is offset by (32, 58), and the text positions below repeat those
        // offsets.
        int xx = x + 32;
        int yy = y + 58;

        drawBackground();
        drawPanel(xx, yy, 1);
        drawSelector(4, xx, yy, 4);

        SpriteRenderer.drawRect((byte) 1, xx + 5, yy + 25, 166, 154, true, 20, 8172427, 5);
        SpriteRenderer.drawRect((byte) 1, xx + 10, yy + 30, 156, 144, true, 20, 16777215, 6);

        String[] splitLines = splitLines(SpriteData.questTexts[questIndex], 7);
        pageCount = (splitLines.length - 1) / 7 + 1;
        // Wraps an out-of-range page. With 3 pages, −1 becomes 2 and 3 becomes 0. A negative
        // frameCount also forces this step.
        if (currentPage >= pageCount || frameCount < 0) {
            currentPage = (currentPage + pageCount) % pageCount;
        }
        int itemsPerPage2 = 7;
        int start = currentPage * itemsPerPage2;
        for (int i = 0; i < itemsPerPage2 && start + i < splitLines.length; i++) {
            SpriteRenderer.drawText((byte) 4, splitLines[start + i], x + 32 + 25, y + 58 + 45 + (i * 20) + fontHeight / 2,
                    36, 51967, 10);
        }
        // Entries 2 and 29 add a progress line. Entry 2 shows questCounts[questIndex] capped at 10 out of
        // 10; entry 29 shows flag 180 as 1 or 0 out of 1.
        if (questIndex == 2) {
            String string = "已消灭狼:" + Math.min(SpriteData.questCounts[questIndex], 10) + "/10";
            SpriteRenderer.drawText((byte) 4, string, x + 32 + 25, y + 58 + 70 + 50, 36, 51967, 10);

        } else if (questIndex == 29) {
            String string = "拿到美酒:" + (byte) (EventData.eventFlags[180] == 1 ? 1 : 0) + "/1";
            SpriteRenderer.drawText((byte) 4, string, x + 32 + 25, y + 58 + 70 + 50, 36, 51967, 10);
        }

        // The left mark appears on every page but the first, and the right mark on every page but
        // the last.
        if (currentPage != 0) {
            drawDirectionMark(xx + 78, yy + 178, 3, 1);
        }
        if (currentPage != pageCount - 1) {
            drawDirectionMark(xx + 98, yy + 178, 1, 1);
        }

        drawArrows(-1, 1, true);
        if (actionPending2) {
            // The pending action waits one draw per remaining delayTicks. Once the count reaches
            // 0, key 92 opens screen 33 and the flag is cleared whatever the key.
            if (delayTicks > 0) {
                delayTicks--;
                return;
            }

            switch (pendingKey) {
                case 92:
                    enterState((byte) 33);
                    break;
                default:
                    break;
            }
            actionPending2 = false;
        }

    }


    public boolean loadGame(int slot, boolean restore) {
        openStore();
        try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(recordStore.getRecord(slot + 1));
            DataInputStream data = new DataInputStream(bytes);
            int i = 0;
            while (i < archiveDates[slot].length) {
                archiveDates[slot][i] = data.readByte();
                i++;
            }
            byte size = data.readByte();
            archiveMembers[slot] = new byte[size];
            archiveIcons[slot] = new byte[size];
            i = 0;
            while (i < archiveMembers[slot].length) {
                archiveMembers[slot][i] = data.readByte();
                i++;
            }
            i = 0;
            while (i < archiveIcons[slot].length) {
                archiveIcons[slot][i] = data.readByte();
                i++;
            }
            if (restore) {
                if (archiveDates[slot][1] == 0) {
                    this.game.initGame();
                    bytes.close();
                    data.close();
                    recordStore.closeRecordStore();
                    return false;
                }
                EventData.eventFlags = new byte[300];
                i = 0;
                while (i < EventData.eventFlags.length) {
                    EventData.eventFlags[i] = data.readByte();
                    i++;
                }
                EventData.eventValues = new short[10][3];
                i = 0;
                while (i < EventData.eventValues.length) {
                    int j = 0;
                    while (j < EventData.eventValues[i].length) {
                        EventData.eventValues[i][j] = data.readShort();
                        j++;
                    }
                    i++;
                }
                GameMain.targetX = data.readShort();
                GameMain.targetY = data.readShort();
                GameMain.targetDir = data.readShort();
                GameMain.targetActive = data.readBoolean();
                GameMain.currentNpc = data.readByte();
                difficulty = data.readByte();
                currentLevel = data.readByte();
                GameMain.pendingArg = data.readByte();
                questIndex = data.readShort();
                GameMain.gold = data.readInt();
                data.read(SpriteData.questCounts);
                GameMain.equipBag.removeAllElements();
                short count = data.readShort();
                if (count > 0) {
                    byte[][] entries = new byte[count][3];
                    int j = 0;
                    while (j < entries.length) {
                        int k = 0;
                        while (k < entries[j].length) {
                            entries[j][k] = data.readByte();
                            k++;
                        }
                        GameMain.equipBag.addElement(entries[j]);
                        j++;
                    }
                }
                GameMain.itemBag.removeAllElements();
                count = data.readShort();
                if (count > 0) {
                    byte[][] entries = new byte[count][3];
                    int j = 0;
                    while (j < entries.length) {
                        int k = 0;
                        while (k < entries[j].length) {
                            entries[j][k] = data.readByte();
                            k++;
                        }
                        GameMain.itemBag.addElement(entries[j]);
                        j++;
                    }
                }
                GameMain.activeSlots = new byte[data.readByte()];
                i = 0;
                while (i < GameMain.activeSlots.length) {
                    GameMain.activeSlots[i] = data.readByte();
                    i++;
                }
                i = 0;
                while (i < 4) {
                    GameMain.fighters[i].level = data.readByte();
                    GameMain.fighters[i].hp = data.readShort();
                    GameMain.fighters[i].mp = data.readShort();
                    GameMain.fighters[i].morale = data.readByte();
                    GameMain.fighters[i].exp = data.readShort();
                    int j = 0;
                    while (j < GameMain.fighters[i].equipSlots.length) {
                        int k = 0;
                        while (k < GameMain.fighters[i].equipSlots[j].length) {
                            GameMain.fighters[i].equipSlots[j][k] = data.readByte();
                            k++;
                        }
                        j++;
                    }
                    byte frameLength = data.readByte();
                    if (frameLength != 0) {
                        GameMain.fighters[i].skillIds = new byte[frameLength];
                        j = 0;
                        while (j < GameMain.fighters[i].skillIds.length) {
                            GameMain.fighters[i].skillIds[j] = data.readByte();
                            j++;
                        }
                    }
                    i++;
                }
            }
            bytes.close();
            data.close();
            recordStore.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            closeStore();
            return false;
        }
    }

    public void drawButton(int x, int y, int width, int height, int style, boolean selected, String text) {
        drawFrame((short) 276, this.frameRects, x, y, width, height, 15062383, style, false);
        SpriteRenderer.drawText((byte) 4, text, (width / 2) + x + 1, y + (height / 2), 33, selected ? 15850011 : 16777215, style);
    }

    public void drawMenu(int x, int y) {
        SpriteRenderer.drawRect((byte) 1, MapScreen.viewX, MapScreen.viewY, 240, 320, true, 20, 0, 0);
        drawBackground();
        this.needsRedraw = false;
        String[][] labels = {{"", "", "",
                "", ""},
                {"", "", "",
                "", ""},
                {"", "", "",
                "", ""},
                {"", "", "",
                "", ""}};
        for (int n = 0; n < difficulty; n++) {
            if (this.levelValues[n] == 15) {
                boolean selected = frameCount == n;
                String text = new StringBuffer().append(labels[0][n]).append(flags[this.levelValues[n]] == 1 ? new StringBuffer().append("").append(GameMain.collisionOff ? "" : "").toString() : "").toString();
                drawButton(x + 120 - 80, y + 50 + n * 25, 160, 24, 11, selected, text);
            } else if (this.levelValues[n] != 2 && this.levelValues[n] != 3) {
                drawButton(x + 120 - 80, y + 50 + n * 25, 160, 24, 11, frameCount == n,
                        new StringBuffer().append(labels[0][n]).append(flags[this.levelValues[n]] == 1 ? "" : "")
                        .toString());
            } else {
                // these options can be raised several times; the current step picks the label row
                drawButton(x + 120 - 80, y + 50 + n * 25, 160, 24, 11, frameCount == n,
                        new StringBuffer().append(labels[flags[this.levelValues[n]]][n]).append(flags[this.levelValues[n]] == 2 ? "" : "")
                        .toString());
            }
        }
        drawCornerMarkers(x + 120 - 80, y + 51 + frameCount * 25, 160, 24, 1, true);
        SpriteRenderer.drawText((byte) 4, "", 120 + x, y + 10, 33, 16637824, 1);
        drawSoftKeys("", "");
    }

    public static void selectMenu(int menu) {
        switch (menu) {
            case 2:
            case 3:
                if (flags[menu] < 2) {
                    optionSelection = menu;
                    enterState((byte) 99);
                    return;
                }
                return;
            default:
                if (flags[menu] == 0) {
                    optionSelection = menu;
                    enterState((byte) 99);
                    return;
                }
                return;
        }
    }

    public void handleMenuAction() {
        switch (optionSelection) {
            case 0:
                flags[optionSelection] = (byte) 1;
                enterState((byte) 7);
                break;
            case 1:
                flags[optionSelection] = (byte) 1;
                showMessage(new String[]{"\u7b49\u7ea7\u4e0a\u9650\u5f00\u653e"});
                inputDelay = (byte) 17;
                enterState((byte) 7);
                break;
            case 2:
                if (flags[optionSelection] == 0) {
                    flags[optionSelection] = (byte) 1;
                    showMessage(new String[]{"\u4e8c\u500d\u7ecf\u9a8c\u72b6\u6001\u5f00\u542f"});
                } else if (flags[optionSelection] == 1) {
                    flags[optionSelection] = (byte) 2;
                    showMessage(new String[]{"\u4e09\u500d\u7ecf\u9a8c\u72b6\u6001\u5f00\u542f"});
                } else if (flags[optionSelection] == 2) {
                    flags[optionSelection] = (byte) 3;
                    showMessage(new String[]{"\u56db\u500d\u7ecf\u9a8c\u72b6\u6001\u5f00\u542f"});
                }
                enterState((byte) 98);
                break;
            case 3:
                if (flags[optionSelection] == 0) {
                    flags[optionSelection] = (byte) 1;
                    showMessage(new String[]{"\u4e8c\u500d\u91d1\u94b1\u72b6\u6001\u5f00\u542f"});
                } else if (flags[optionSelection] == 1) {
                    flags[optionSelection] = (byte) 2;
                    showMessage(new String[]{"\u4e09\u500d\u91d1\u94b1\u72b6\u6001\u5f00\u542f"});
                } else if (flags[optionSelection] == 2) {
                    flags[optionSelection] = (byte) 3;
                    showMessage(new String[]{"\u56db\u500d\u91d1\u94b1\u72b6\u6001\u5f00\u542f"});
                }
                enterState((byte) 98);
                break;
            case 4:
                int i = 0;
                while (i < GameMain.fighters.length) {
                    GameMain.fighters[i].level += this.levelBonus;
                    GameMain.fighters[i].level = (byte) Math.min(GameMain.fighters[i].level, 35);
                    GameMain.fighters[i].applyTraits();
                    GameMain.fighters[i].hp = GameMain.fighters[i].maxHp;
                    GameMain.fighters[i].mp = GameMain.fighters[i].maxMp;
                    showMessage(new String[]{"\u961f\u4f0d\u7684\u7b49\u7ea7\u63d0\u5347\u4e86", ""});
                    i++;
                }
                enterState((byte) 98);
                break;
            case 5:
                GameMain.gold += 20000;
                showMessage(new String[]{"", ""});
                enterState((byte) 98);
                break;
            case 6:
                flags[optionSelection] = (byte) 1;
                showMessage(new String[]{""});
                enterState((byte) 98);
                break;
            case 7:
                flags[optionSelection] = (byte) 1;
                showMessage(new String[]{"\u60a8\u53ef\u4ee5\u968f\u65f6\u4fdd\u5b58"});
                enterState((byte) 98);
                break;
            case 8:
                flags[optionSelection] = (byte) 1;
                showMessage(new String[]{"\u60a8\u83b7\u5f97\u4e00\u4e2a\u65b0\u529f\u80fd", "", "7\u53f7\u952e\u5f00\u542f/\u53d6\u6d88"});
                enterState((byte) 98);
                break;
            case 9:
                GameMain.addToBag(new byte[]{}, GameMain.equipBag);
                GameMain.addToBag(new byte[]{}, GameMain.equipBag);
                GameMain.addToBag(new byte[]{}, GameMain.equipBag);
                showMessage(new String[]{"\u83b7\u5f97\u7f57\u5239\u5957\u88c5", ""});
                enterState((byte) 98);
                break;
            case 10:
                GameMain.addToBag(new byte[]{}, GameMain.equipBag);
                GameMain.addToBag(new byte[]{}, GameMain.equipBag);
                GameMain.addToBag(new byte[]{}, GameMain.equipBag);
                showMessage(new String[]{"\u83b7\u5f97\u7487\u7391\u5957\u88c5", ""});
                enterState((byte) 98);
                break;
            case 11:
                GameMain.addToBag(new byte[]{}, GameMain.equipBag);
                GameMain.addToBag(new byte[]{}, GameMain.equipBag);
                GameMain.addToBag(new byte[]{}, GameMain.equipBag);
                showMessage(new String[]{"\u83b7\u5f97\u6218\u795e\u5957\u88c5", ""});
                enterState((byte) 98);
                break;
            case 12:
                int i2 = 0;
                while (i2 < this.game.battle.playerUnits.length) {
                    this.game.battle.playerUnits[i2].hp = this.game.battle.playerUnits[i2].maxHp;
                    this.game.battle.playerUnits[i2].mp = this.game.battle.playerUnits[i2].maxMp;
                    this.game.battle.playerUnits[i2].morale = (byte) 100;
                    this.game.battle.playerUnits[i2].setState((byte) 0);
                    int j = 0;
                    while (j < this.game.battle.playerUnits[i2].statuses.length) {
                        this.game.battle.playerUnits[i2].statuses[j][0] = (short) 0;
                        this.game.battle.playerUnits[i2].statuses[j] = new short[2];
                        j++;
                    }
                    i2++;
                }
                // every enemy is left with at most 1 hp
                i2 = 0;
                while (i2 < this.game.battle.enemyUnits.length) {
                    if (this.game.battle.enemyUnits[i2].hp > 1) {
                        this.game.battle.enemyUnits[i2].hp = (short) 1;
                    }
                    i2++;
                }
                GameMain.gold += 10000;
                enterState((byte) 22);
                break;
            case 13:
                EventData.eventFlags[233] = (byte) 1;
                GameMain.shakeTimer = 5;
                showMessage(new String[]{""});
                enterState((byte) 98);
                break;
            case 14:
                EventData.eventFlags[234] = (byte) 1;
                GameMain.shakeTimer = 5;
                showMessage(new String[]{""});
                enterState((byte) 98);
                break;
            case 15:
                flags[optionSelection] = (byte) 1;
                GameMain.collisionOff = true;
                showMessage(new String[]{"\u907f\u514d\u9047\u654c\u5df2\u5f00\u542f"});
                enterState((byte) 98);
                break;
            case 16:
                enterState((byte) 22);
                this.game.battle.setPhase((byte) 5);
                BattleScreen.phaseTicks = 0;
                break;
            default:
                break;
        }
        writeSave();
    }

    public void handleCommand() {
        switch (optionSelection) {
            case 0:
                GameMain.setTarget(48, 544, 0, true);
                GameMain.requestScene(6);
                break;
            case 1:
            case 13:
            case 14:
                enterState((byte) 7);
                break;
            case 12:
                enterState((byte) 15);
                break;
            case 16:
                enterState((byte) 22);
                game.battle.setPhase((byte) 2);
                break;
            default:
                enterState((byte) 98);
                break;
        }
    }

    /*
     * Draws a paged purchase-offer screen on a MIDP canvas and runs the SMS send dialog that follows a
     * purchase. drawShopPanel picks the offer text for menuSelection and pages it nine lines at a time
     * using the static currentPage. It then either draws the buy and cancel labels or, while
     * needsRedraw is set, steps the static frameCount through a send-and-report sequence. The send is
     * started through SmsSender, and its static done and success fields are checked on later calls, so
     * drawShopPanel must be called every frame for the dialog to finish.
     */
    public void drawShopPanel(int n, int n2) {
        this.drawBackground();
        // Each entry is a purchase offer that states the 2 yuan SMS fee and asks whether to send;
        // entries 17 to 20 are reached only through the switch, as the higher tiers of items 2 and
        // 3.
        String[] array = {"几世尘缘，龙啸九天，一切都从一个小小的山寨开始。后续完整剧情开通只需2元。开通后，重新开始游戏无需再次付费。需支付信息费2元，需发送1条短信，信息费2元/条（不含通信费），是否发送？", "您的等级已达18级上限，需支付2元突破等级上限！开通后，重新开始游戏此功能无需再付费，需支付信息费2元，需发送1条短信，信息费2元/条（不含通信费），是否发送？", "升级太慢？只需2元开启翻倍经验，体验加速升级和等级压制的超强爽快感觉！重新开始游戏，此功能无需再付费，需支付信息费2元，需发送1条短信，信息费2元/条（不含通信费），是否发送？", "钱不太够用？只需2元开启翻倍金钱，让敌人成为你的摇钱树，解决你的后顾之忧！重新开始游戏，此功能无需再付费，需支付信息费2元，需发送1条短信，信息费2元/条（不含通信费），是否发送？", "练级太费事？快来体验2元轻松提升全员5级超值享受，接下来你要做的就是欣赏精彩剧情。需支付信息费2元，需发送1条短信，信息费2元/条（不含通信费），是否发送？", "一文钱难倒英雄汉？花费2元快速为自己充入2万两白花花的银子，让你想买什么就买什么。需支付信息费2元，需发送1条短信，信息费2元/条（不含通信费），是否发送？", "吃蓝太费事？怒气不够用？炫技使不出？只需2元就可以使所有技能消耗永久减少一半，炫技无限放。重新开始游戏，此功能无需再付费。需支付信息费2元，需发送1条短信，信息费2元/条（不含通信费），是否发送？", "您可以在系统界面随时保存游戏，再也不怕意外发生。重新开始游戏，此功能无需再付费，需支付信息费2元，需发送1条短信，信息费2元/条（不含通信费），是否发送？", "驭剑超速飞行，避开恼人敌人，跑剧情的利器只需要2元。需支付信息费2元，需发送1条短信，信息费2元/条（不含通信费），是否发送?", "立刻让美女剑使冷月彻底觉醒属性大增，另外赠送黄金戒和开天神胄让你无视敌人攻击，尽情蹂躏敌人，惊爆价2元。需支付信息费2元，需发送1条短信，信息费2元/条（不含通信费），是否发送？", "立刻拥有灵儿终极套装，强大攻防威力无比，惊爆价2元。需支付信息费2元，需发送1条短信，信息费2元/条（不含通信费），是否发送？", "立刻拥有项义终极套装，强大攻防威力无比，惊爆价2元。需支付信息费2元，需发送1条短信，信息费2元/条（不含通信费），是否发送？", "胜败乃兵家常事，大侠无需重新来过，花2元钱，以血蓝全满之势重返战斗。当前的敌人会变的非常弱，再赠送您1万两汤药费。需支付信息费2元，需发送1条短信，信息费2元/条（不含通信费），是否发送？", "这组机关难度太大了？只需2元让叶姐姐毁掉机关组。需支付信息费2元，需发送1条短信，信息费2元/条（不含通信费），是否发送？", "这组机关难度太大了？只需2元让叶姐姐毁掉机关组。需支付信息费2元，需发送1条短信，信息费2元/条（不含通信费），是否发送？", "避免遇敌。开启后可自由开关。需支付信息费2元，需发送1条短信，信息费2元/条（不含通信费），是否发送？", "秒杀技能,轻松闯关。需支付信息费2元，需发送1条短信，信息费2元/条（不含通信费），是否发送？", "升级太慢？只需2元开启三倍经验，体验三倍加速升级和等级压制的超强爽快感觉！重新开始游戏，此功能无需再付费，需支付信息费2元，需发送1条短信，信息费2元/条（不含通信费），是否发送？", "升级太慢？只需2元开启四倍经验，体验四倍加速升级和等级压制的超强爽快感觉！重新开始游戏，此功能无需再付费，需支付信息费2元，需发送1条短信，信息费2元/条（不含通信费），是否发送？", "钱不太够用？只需2元开启三倍金钱，让敌人成为你的摇钱树，解决你的后顾之忧！重新开始游戏，此功能无需再付费，需支付信息费2元，需发送1条短信，信息费2元/条（不含通信费），是否发送？", "钱不太够用？只需2元开启四倍金钱，让敌人成为你的摇钱树，解决你的后顾之忧！重新开始游戏，此功能无需再付费，需支付信息费2元，需发送1条短信，信息费2元/条（不含通信费），是否发送？"};
        this.itemsPerPage = 9;

        // Already upgraded items show the text of their next level
        switch (optionSelection) {
            case 2: {
                if (flags[2] == 1) {
                    array[this.optionSelection] = array[17];
                    break;
                }
                if (flags[2] == 2) {
                    array[this.optionSelection] = array[18];
                    break;
                }
                break;
            }
            case 3: {
                if (flags[3] == 1) {
                    array[this.optionSelection] = array[19];
                    break;
                }
                if (flags[3] == 2) {
                    array[this.optionSelection] = array[20];
                    break;
                }
                break;
            }
        }
        final String[] text = splitLines(array[this.optionSelection], 11);
        // Ceiling division: 20 lines at 9 per page gives 19/9+1 = 3 pages, and an empty array
        // still gives 1 page.
        this.pageCount = (text.length - 1) / this.itemsPerPage + 1;
        // A page index one step past either end wraps around: with 3 pages, -1 becomes 2 and 3
        // becomes 0.
        if (this.currentPage >= this.pageCount || this.currentPage < 0) {
            this.currentPage = (this.currentPage + this.pageCount) % this.pageCount;
        }
        final int n3 = this.currentPage * this.itemsPerPage;
        for (int i = 0; i < this.itemsPerPage && n3 + i < text.length; ++i) {
            SpriteRenderer.drawText((byte) 4, text[n3 + i], n + 120, n2 + 30 + i * 19, 17, 16775337, 10);

        }
        if (this.currentPage != 0) {
            // The page arrows blink by switching colour whenever tickCount is a multiple of 3.
            SpriteRenderer.drawText((byte) 4, "<<", n + 120 - 1, n2 + 320 - 2, 40, GameCanvas.tickCount % 3 == 0 ? 16777215 : 16711680, 10);

        }
        if (this.currentPage != this.pageCount - 1) {
            SpriteRenderer.drawText((byte) 4, ">>", n + 120 + 1, n2 + 320 - 2, 36, GameCanvas.tickCount % 3 == 0 ? 16777215 : 16711680, 10);

        }
        if (this.needsRedraw) {
            SpriteRenderer.drawRect((byte) 1, n + 120 - 60, n2 + 160 - 10, 124, 28, true, 20, 0, 1150);
            SpriteRenderer.drawRect((byte) 1, n + 120 - 60 + 1, n2 + 160 - 10 + 1, 122, 26, true, 20, 7254271, 1150);
            SpriteRenderer.drawRect((byte) 1, n + 120 - 60 + 2, n2 + 160 - 10 + 2, 120, 24, true, 20, 0, 1150);
            // Frame 5 starts sending, frame 6 waits for the result, then the counter runs on
            if (GameCanvas.frameCount == 5) {
                // The send starts only on the call where frameCount equals 5, and the increment
                // right after it means it fires once per pass.
                new SmsSender().send(this.optionSelection);
                ++GameCanvas.frameCount;
            } else if (GameCanvas.frameCount == 6) {
                // The counter stays at 6 until SmsSender.done becomes true, so the waiting message
                // holds for as long as the send takes.
                if (SmsSender.done) {
                    ++GameCanvas.frameCount;
                }
            } else {
                ++GameCanvas.frameCount;
            }
            // Through frame 39 a waiting message is shown; frames 40 to 49 show success or
            // failure, read from SmsSender.success.
            if (GameCanvas.frameCount < 40) {
                SpriteRenderer.drawText((byte) 4, "请稍候", n + 120, n2 + 160 - 10 + 2, 17, 16777215, 1200);
            } else {
                SpriteRenderer.drawText((byte) 4, SmsSender.success ? "发送成功" : "发送失败", n + 120, n2 + 160 - 10 + 2, 17, 16777215, 1200);
            }
            // At frame 50 the dialog closes, and control passes to handleMenuAction after a
            // successful send or to handleCommand after a failed one; frameCount is not reset
            // here.
            if (GameCanvas.frameCount >= 50) {
                this.needsRedraw = false;
                if (SmsSender.success) {
                    this.handleMenuAction();
                } else {
                    this.handleCommand();
                }
            }
        } else {
            // The buy label appears only on the last page, so the whole offer text must be paged
            // through before buying.
            if (this.currentPage == this.pageCount - 1) {
                SpriteRenderer.drawText((byte) 4, "购买", MapScreen.viewX + 2, MapScreen.viewY + 320 - 2, 36, 16775337, 500);
            }
            SpriteRenderer.drawText((byte) 4, "放弃", MapScreen.viewX + 240 - 2, MapScreen.viewY + 320 - 2, 40, 16775337, 500);
        }
    }

    /**
     * Draws the left and right soft-key labels in the bottom corners of the view, at the same
     * places as the buy and cancel labels; a null label is skipped.
     */
    public void drawSoftKeys(final String s, final String s2) {
        if (s != null) {
            SpriteRenderer.drawText((byte) 4, s, MapScreen.viewX + 2, MapScreen.viewY + 320 - 2, 36, 16775337, 500);
        }
        if (s2 != null) {
            SpriteRenderer.drawText((byte) 4, s2, MapScreen.viewX + 240 - 2, MapScreen.viewY + 320 - 2, 40, 16775337, 500);
        }
    }


    /*
     * Draws a rotating chapter showcase and an exit prompt. Each drawDownloadPage call paints the
     * current chapter's image, name, blurb, thumbnail strip and timing bar, then advances a tick that
     * moves to the next chapter. State is shared through static frameCount (chapter index) and goto_
     * (arrow phase, not changed here), plus the per-instance fontIndex tick.
     */
    public void drawDownloadPage(Graphics g, int screenW, int screenH)
    {
        fillScreen(g, 0x000000);

        SpriteRenderer.drawImage(chapterImageIds[frameCount], screenW + 32, screenH + 30, 20, (byte)0, 1);

        SpriteRenderer.drawText((byte)4, chapterNames[frameCount], screenW + 120, screenH + 90, Graphics.TOP|Graphics.HCENTER, 0xFFFFFF, 1);

        String[] lines = splitLines(chapterBlurbs[frameCount], 10);
        for (int i = 0; i < lines.length; i++) {
            SpriteRenderer.drawText((byte)4, lines[i], screenW + 120, screenH + 110 + i * 20, Graphics.TOP|Graphics.HCENTER, 0xFFFFFF, 1);
        }

        SpriteRenderer.drawText((byte)4, "\u514d\u8d39\u4e0b\u8f7d(\u4e0d\u542b\u901a\u4fe1\u8d39)", screenW + 120, screenH + 150, Graphics.TOP|Graphics.HCENTER, 0xFFFFFF, 1);

        // One thumbnail per chapter, centred in a 240 px wide row; the selected one uses the second sprite row.
        {
            int gap = 10;
            int startX = (240 - (29 * chapterNames.length + gap * (chapterNames.length - 1))) / 2;
            for (int i = 0; i < chapterNames.length; i++) {
                SpriteRenderer.drawRegion(193, screenW + startX + i * (gap + 29),
                        screenH + 210, i * 29, frameCount == i ? 0 : 29, 29, 29, 20, (byte)0, 1);
            }
        }

        // Progress bar until the next chapter is shown.
        SpriteRenderer.drawImage(305, screenW + 67, screenH + 255, 20, (byte)0, 1);
        // The bar width is fontIndex*2, so it grows from 0 to 100 px over one chapter's 51 calls.
        SpriteRenderer.drawRect((byte)1, screenW + 70, screenH + 258, fontIndex*2, 3, true, 20, 0xFF0000, 1);
        // Side arrows bob outwards every other pair of frames.
        if(tickCount % 4 < 2)
        {
            SpriteRenderer.drawImage(304, screenW + 3, screenH + 210 + 10, 20, (byte)0, 1);
            SpriteRenderer.drawImage(304, screenW + 240 - 18, screenH + 210 + 10, 20, (byte)1, 1);
        }
        else
        {
            SpriteRenderer.drawImage(304, screenW + 3 - 1, screenH + 210 + 10, 20, (byte)0, 1);
            SpriteRenderer.drawImage(304, screenW + 240 - 18 + 1, screenH + 210 + 10, 20, (byte)1, 1);
        }
        // Example: fontIndex 50 becomes 51, which is over 50, so it resets to 0 and the chapter
        // advances. The last chapter wraps to 0, so each chapter shows for 51 calls.
        if(++fontIndex > 50)
        {
            fontIndex = 0;
            frameCount = (frameCount == chapterNames.length-1) ? 0 : frameCount + 1;
        }

        drawSoftKeys("\u514d\u8d39\u4e0b\u8f7d", "\u8fd4\u56de\u83dc\u5355");
    }

    private void drawExitConfirm(int screenW, int screenH) {
        // The last argument climbs from 40 for the backdrop to 41 for the question and 50 for the
        // two labels.
        SpriteRenderer.drawRect((byte)1, 0, 0, screenW + 240, screenH + 320, true, Graphics.TOP|Graphics.LEFT, 0x000000, 40);
        SpriteRenderer.drawText((byte)4, "\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355", screenW + 120, screenH + 160, Graphics.BOTTOM|Graphics.HCENTER, 0xFFFFFF, 41);  // 是否返回主菜单
        SpriteRenderer.drawText((byte)4, "\u662f", screenW + 5 + 0, screenH + 320 - 5 + 0, Graphics.BOTTOM|Graphics.LEFT, 0xFF0000, 50);
        SpriteRenderer.drawText((byte)4, "\u5426", screenW + 240 - 5 + 0, screenH + 320 - 5 + 0, Graphics.BOTTOM|Graphics.RIGHT, 0x00FF00, 50);
    }

}
