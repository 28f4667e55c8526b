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
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas {

    public static byte sfxVolume=0;

    public static final int SCREEN_WIDTH=240;
    public static final int SCREEN_HEIGHT=320;
    protected static final Font baseFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
    protected static final Font fontPlain=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
    protected static final Font fontLarge=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_LARGE);
    /**
     * Read from baseFont once, when the class loads; it is a plain static, so it does not follow
     * fontPlain or fontLarge.
     */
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
    static byte sceneIndex=0;
    protected static final byte ACTION_NONE=0;
    protected static final byte ACTION_START=1;
    protected static final byte ACTION_CONTINUE=2;
    int frameIndex=0;
    int frameCounter=0;
    int pointerY=60;
    boolean changed=false;
    int selectedBlock=0;
    int score=0;
    boolean cursorOnBlock=false;
    boolean movingLeft=false;
    byte barSpeed=4;
    int cursorRow=0;
    int hitRow=0;
    int column=0;
    int rotation=0;
    protected static final byte CODE_OPEN_BRACKET=91;
    boolean keyLatched=false;
    int countdown=0;
    int cleared=0;
    int selectMode=0;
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
    static byte screenState=-3;
    static byte previousScreenState=-3;
    static int frameCount=0;
    static int pendingKey=0;
    static int phaseCount=0;
    public static int tick=0;
    public static byte soundOn;
    Tools tools;
    static GameCanvas instance;
    static boolean halted=false;
    static Session session=new Session();
    int scrollX=0;
    int scrollY=0;
    byte nextState;
    static int stateTimer=0;
    /**
     * Four rows of four cells, where 0 leaves a cell empty and 1 to 4 pick block types (see
     * blockWidth). shuffleGrid rebuilds this same layout before scrambling it, so the two literals
     * must be kept alike or a shuffle would silently change the puzzle.
     */
    byte[][] puzzleGrid={{1, 1, 3, 3}, {2, 2, 2, 0}, {4, 4, 4, 0}, {4, 4, 0, 0}};
    int[][][] cellCoords=new int[3][3][2];
    public static String message;
    byte selection;
    boolean confirmed=false;
    byte menuIndex=0;
    byte menuTop;
    byte itemIndex;
    byte itemCount;
    byte pageIndex;
    byte tabIndex=0;
    byte[] itemIds;
    byte[][] itemTable;
    byte[] slots=new byte[3];
    byte[][] equipTable;
    byte[] equipIds;
    byte equipIndex;
    byte targetIndex;
    static int baseValue=100;
    byte rowIndex;
    byte colIndex;
    byte[][] mapData;
    byte[][] mapLayer;
    byte cursorX;
    byte cursorY;
    byte optionIndex;
    byte optionCount;
    byte dialogIndex;
    boolean dialogOpen;
    byte speakerIndex;
    byte faceIndex;
    boolean showFace;
    byte lineIndex;
    boolean lineDone;
    int textLength;
    byte tipIndex=0;
    String[] tips={"\u968f\u65f6\u4fdd\u5b58\u6e38\u620f\uff0c\u662f\u4e2a\u5f88\u4e0d\u9519\u7684\u4e60\u60ef",
            "\u6218\u6597\u4e2d\u6309\u6570\u5b579\u53f7\u952e\u53ef\u4ee5\u81ea\u52a8\u6218\u6597\uff0c\u518d\u6b21\u6309\u4e0b\u53d6\u6d88",
            "\u88c5\u5907\u7c7b\u9053\u5177\u5fc5\u987b\u88c5\u5728\u8eab\u4e0a\u624d\u80fd\u53d1\u6325\u4f5c\u7528",
            "\u5f53\u4f60\u5fd8\u4e86\u8981\u505a\u4ec0\u4e48\u7684\u65f6\u5019\uff0c\u6309\u4e0b\u952e\u76d8*\u53f7\u952e\u53ef\u4ee5\u67e5\u770b\u5f53\u524d\u4efb\u52a1",
            "\u5b9d\u7bb1\u91cc\u9762\u7684\u9053\u5177\u6709\u52a9\u4e8e\u4f60\u7684\u5192\u9669\uff0c\u5c3d\u91cf\u4e0d\u8981\u653e\u8fc7\u4efb\u4f55\u4e00\u4e2a\u5b9d\u7bb1",
            "\u6218\u6597\u4e2d\u4e5f\u53ef\u4ee5\u4e70\u6062\u590d\u9053\u5177\uff0c\u4f46\u662f\u4ef7\u683c\u8981\u6bd4\u5e73\u65f6\u8d35\u70b9",
            "\u652f\u6301\u56fd\u4ea7\uff0c\u652f\u6301\u6b63\u7248"};
    String currentTip;
    static byte soundMode;
    static String title;
    static boolean loaded=false;
    static int textWidth;
    static String text;
    static String[] lines;
    static boolean wrapped;
    public static final int MAX_LINES=7;
    static String[] pageLines;
    static char[] chars;
    static final byte LINE_SPACING=10;
    static final byte MARGIN=2;
    static int textX;
    static int textY;
    static int boxWidth;
    static int boxHeight;
    static int scrollOffset;
    static boolean scrolling;
    static byte scrollStep=15;
    static byte scrollDir;
    private static final String[] ABOUT={"\u6e38\u620f\u540d\u79f0\uff1a", "\u6b66\u6797\u8c6a\u4fa0\u4f20",
            "\u793a\u4f8b\u5de5\u4f5c\u5ba4\u7248\u6743\u6240\u6709", "\u5ba2\u670d\u7535\u8bdd\uff1a", "000-00000000",
            "\u90ae\u7bb1\uff1a", "service@studio.example", "\u7248\u672c\u53f7\uff1a", "V1.0.0"};
    private static final String[] HELP={"[\u6545\u4e8b\u80cc\u666f]",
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
    int[] cellFlags={1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0};
    private int counter;
    int limit=9;
    static final int OPEN_BRACKET_CODE=91;
    static final int BACKSLASH_CODE=92;
    static boolean demoMode;
    boolean waiting=false;
    boolean finished=false;
    public static boolean stateReady=false;
    int originX;
    int originY;
    public static byte difficulty;
    public static String[] names;
    static final byte MAX_ITEMS=15;
    public static boolean vibrationOn;
    static int loopCount;
    boolean active=false;
    byte mode;
    int elapsed=0;
    /**
     * Each entry holds four numbers in the same form as the sparkFrames regions that drawBlock
     * passes to Painter.drawImageRegion.
     */
    byte[][] iconFrames={{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}};
    static int stateStep;
    static short recordValue;
    static short recordIndex;
    static RecordStore recordStore;
    static byte slotCount=2;
    /**
     * These three arrays are sized from slotCount when the class loads; changing slotCount later
     * does not resize them, so indexes must stay below the size they were built with.
     */
    static byte[][] slotHeaders=new byte[slotCount][4];
    static byte[][] slotData=new byte[slotCount][];
    static byte[][] slotExtra=new byte[slotCount][];
    Calendar calendar;
    byte dateIndex;
    static int saveOffset=0;
    /**
     * Twenty flag bytes. The constructor sets entries 0, 1, 13 and 14 to 1, and every other entry
     * starts at 0.
     */
    static byte[] gameFlags=new byte[20];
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
    static byte gameCount=5;
    byte gamesShown=5;
    static byte selectedGame;
    /**
     * gameIcons, gameTitles, gameDescriptions and gameIds each hold five entries, matching
     * gameCount and gamesShown, so any count change must update all of them together.
     */
    int[] gameIcons={2, 3, 4, 5, 15};
    static byte gameIndex;
    boolean listOpen;
    protected static final byte ACTION_MORE_GAMES=115;
    String[] gameTitles={"\u5251\u4fa3\u60c5\u7f18\u2161\u9b54\u795e\u81f3\u5c0a\u4f20",
            "\u98ce\u6d41\u6b66\u72b6\u5143\u82cf\u4e5e\u513f",
            "\u65b0\u767d\u86c7\u540e\u4f20-\u81f3\u5c0a\u7ea2\u989c",
            "\u65b0\u897f\u6e38\u8bb0\uff08\u8c6a\u534e\u73cd\u85cf\u7248\uff09",
            "\u7bee\u7403\u9ad8\u624b-\u5927\u704c\u7bee"};
    String[] gameDescriptions={"\u5251\u4fa3\u4e16\u754c\uff0c\u8ba9\u4f60\u4f53\u9a8c\u795e\u9b54\u4e4b\u4e89\uff0c\u4eba\u95f4\u81f3\u60c5",
            "\u7206\u7b11\u559c\u5267\uff0c\u68a6\u5e7b\u4eba\u751f\u5c3d\u5728\u98ce\u6d41\u82cf\u4e5e\u513f",
            "\u4e00\u6837\u7684\u7ecf\u5178\u7231\u60c5\u6545\u4e8b\uff0c\u4e0d\u4e00\u6837\u7684\u65b0\u767d\u86c7\u540e\u4f20",
            "\u5e08\u5f92\u53d6\u7ecf\u8def\u4e0a\u53c8\u4e00\u6bb5\u4e0d\u4e3a\u4eba\u77e5\u7684\u7206\u7b11\u60b2\u5267\u2026\u2026",
            "\u5927\u704c\u7bee\uff0c\u7ed9\u60a8\u7403\u573a\u4e0a\u4ece\u6ca1\u672a\u6709\u8fc7\u7684\u4f53\u9a8c\uff01"};
    byte gameCursor;
    short[] gameIds={300, 301, 302, 303, 306};
    protected static final byte ACTION_ABOUT=-53;

    public GameCanvas(){
        Startup.prepare();
        setFullScreenMode(true);
        // Publishes this canvas through the static instance field, so static code reaches it
        // there; constructing a second canvas would replace the reference.
        instance=this;
        tools=new Tools();
        gameFlags[0]=1;
        gameFlags[1]=1;
        gameFlags[13]=1;
        gameFlags[14]=1;
    }

    // wait screen: shows the wait message, then switches to nextState on the second frame
    void drawLoading(){
        tools.clearScreen(0,10);
        // The offsets 120 and 160 are half of SCREEN_WIDTH and SCREEN_HEIGHT, so the text is
        // placed at the screen centre relative to the viewport.
        Painter.drawString((byte)4,"\u8bf7\u7a0d\u540e",Viewport.left+120,Viewport.top+160,33,16777215,10);
        // True only on the second call: the first call leaves frameCount at 0 here and then raises
        // it to 1.
        if(frameCount==1){
            Painter.loadImages(new int[0]);
        }
        // Trace: the first call moves frameCount from 0 to 1 with no switch; the second call loads
        // images, moves it to 2 and calls changeState. changeState sets it back to 0, so nextState
        // must be assigned before this screen is entered.
        if(++frameCount>=2){
            changeState(nextState);
        }
    }

    public static void changeState(byte state){
        stateTimer=0;
        frameCount=0;
        pendingKey=0;
        // The old state is saved before screenState is replaced. stateReady and stateStep are then
        // reset so the new state's code begins at its first step with a zero timer and no pending
        // key.
        previousScreenState=screenState;
        screenState=state;
        stateReady=false;
        stateStep=0;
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
            byte row1=(byte)Tools.randomInt(3);
            byte col1=(byte)Tools.randomInt(3);
            byte row2=(byte)Tools.randomInt(3);
            byte col2=(byte)Tools.randomInt(3);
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
                Painter.drawImage(174,x,y,20,(byte)0,layer);
            }else if(type==2){
                Painter.drawImage(175,x,y,20,(byte)0,layer);
            }else if(type==3){
                Painter.drawImage(177,x,y,20,(byte)0,layer);
            }else if(type==4){
                int[][] sparkFrames={{0, 0, 2, 2}, {2, 0, 3, 3}, {6, 0, 5, 5}};
                Painter.drawImage(168,x,y,20,(byte)0,layer);
                // tick/2%3 advances every two ticks and cycles 0, 1, 2. It chooses both the spark
                // region and a 0 to 2 pixel drift; at tick 5 it gives 2, selecting {6, 0, 5, 5}
                // and shifting each spark up and left by 2.
                Painter.drawImageRegion(172,x-tick/2%3-3,y-tick/2%3+8,sparkFrames[tick/2%3],20,(byte)0,layer+1);
                Painter.drawImageRegion(172,x+2-tick/2%3,y-tick/2%3+16,sparkFrames[tick/2%3],20,(byte)0,layer+1);
                Painter.drawImageRegion(172,x-tick/2%3+7,y-tick/2%3,sparkFrames[tick/2%3],20,(byte)0,layer+1);
                Painter.drawImageRegion(172,x-tick/2%3+9,y-tick/2%3+4,sparkFrames[tick/2%3],20,(byte)0,layer+1);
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
            Painter.drawImageRegion(171,x+(cursorOnBlock?2:0),y,frames[cursorOnBlock?1:0],20,(byte)0,layer+1);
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
        int pointerTop=pointerY+11-8;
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
}
