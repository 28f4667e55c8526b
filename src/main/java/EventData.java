/*
 * Holds game-progress switches and values plus the current scene's compiled event scripts, and
 * drives those scripts each tick. load reads a scene text resource line by line: scene blocks go
 * to GameMain.screen.parseProperty, npc blocks become Actors handed to GameMain.setNpcs, and event
 * blocks compile into StringUtil scripts sorted into common, battle and init arrays. update runs
 * common events and updateBattleEvents runs battle events listed in npcIds; both pause on the
 * shared StringUtil.waitTicks. readLine is a separate buffered line reader whose state load
 * resets.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

// 变量表(跟游戏进度相关)+脚本调度
public final class EventData {
    /**
     * Size of eventFlags; clearFlags zeroes all of them.
     */
    static final int FLAG_COUNT = 300;
    //开关表
    static byte[] eventFlags = new byte[FLAG_COUNT];
    /**
     * Ten rows of three values, zeroed with the flags by clearFlags; varBytes is not touched
     * there.
     */
    static short[][] eventValues = new short[10][3];
    static byte[] varBytes = new byte[30];
    static int eventCount;
    //脚本队列
    static StringUtil[] commonEvents;
    static StringUtil[] battleEvents;
    static boolean loaded = true;
    static StringUtil[] initEvents;
    /**
     * Battle event i advances only while i is in this list.
     */
    public static int[] npcIds;
    static int currentEvent = -1;
    /**
     * readLine keeps this many bytes and refills in halves of readChunk / 2.
     */
    static int readChunk = 2048;
    static byte[] readBuffer;
    static int readPos;
    static boolean atEnd;
    static int readLen = 0;
    static boolean active = true; // 玩家控制+事件触发 (脚本 ctrl)
    static StringUtil currentScript;
    static int tempValue;
    /**
     * initEvents is left as it is.
     */
    public static void clear() {
        commonEvents = null;
        battleEvents = null;
    }

    public static void clearFlags() {
        for (int i = 0; i < eventFlags.length; i++)
            eventFlags[i] = 0;

        for (int k = 0; k < eventValues.length; k++)
            for (int l = 0; l < eventValues[k].length; l++)
                eventValues[k][l] = 0;

    }

    /**
     * Pauses entirely while GameCanvas.delayTicks is positive. The wait counter is shared with
     * updateBattleEvents. Once any event is triggered, only the first triggered one runs that
     * tick. commonEvents must already be loaded.
     */
    public static void update() {
    	if(GameCanvas.delayTicks>0)
    		return;
        //delay
        if (StringUtil.waitTicks > 0)
            //delay event
            StringUtil.waitTicks--;
        else {
            // The first triggered event in array order runs alone; with none triggered, every
            // common event updates in order.
            currentEvent = -1;
            for (int i = 0; i < commonEvents.length; i++) {
                if (commonEvents[i].triggered) {
                    currentEvent = i;
                    break;
                }
            }

            if (currentEvent == -1) {
                for (int k = 0; k < commonEvents.length; k++) {
                    commonEvents[k].update();
                }

            } else {
                commonEvents[currentEvent].update();
            }
        }
    }

    /**
     * The wait counter is consumed first, even with no battle events. E.g. npcIds {0, 2} with
     * three battle events advances events 0 and 2.
     */
    public static void updateBattleEvents() {
        //delay
        if (StringUtil.waitTicks > 0) {
            StringUtil.waitTicks--;
            return;
        }
        if (battleEvents == null || npcIds == null)
            return;

        for (int i = 0; i < battleEvents.length; i++)
            if (isNpcActive(i))
                battleEvents[i].advance();

    }

    /**
     * Linear scan; npcIds must be non-null, which updateBattleEvents checks.
     */
    public static boolean isNpcActive(int id) {
        for (int i = 0; i < npcIds.length; i++)
            if (id == npcIds[i])
                return true;

        return false;
    }

    /**
     * E.g. {"1", "4"} gives {1, 4}; null clears the list, which stops battle events.
     */
    public static void setNpcIds(String[] names) {
        if (names == null) {
            npcIds = null;
            return;
        }
        npcIds = new int[names.length];

        for (int i = 0; i < names.length; i++)
            npcIds[i] = StringUtil.parseInt(names[i]);

    }

    /**
     * Only the first init event decides; with no init array yet, true.
     */
    public static boolean isDone() {
    	//border situation
        if (initEvents == null)
            return true;
        return initEvents[0].isFinished();
    }

    //event map
    public static void load(int scene) {
        // The resource is the scene number as text, e.g. 12 reads "12", decoded as UTF-8. Lines
        // are matched in order: inside a scene block they go to parseProperty, inside npc and
        // event blocks to the current Actor or script; stray lines are ignored.
        loaded = true;
        Object common = null;
        Object init = null;
        int scene1 = 0;
        int isNpc = 0;
        int isEvent = 0;
        //npc
        Vector npcs = new Vector();
        Vector commonVector = new Vector();
        Vector battleVector = new Vector();
        Vector initVector=new Vector();
        Actor npc = null;
       StringUtil event = null;
        int npcIndex = 0;
        String resource = new StringBuffer().append(scene).append("").toString();
        String context = decodeResource(resource);
        String[] lines = StringUtil.splitTokens(context, "\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.equals("scene")) {
                scene1 = 1;
            } else if (scene1 != 0) {
                if (line.equals("endScene")) {
                    scene1 = 0;
                } else {
                    //parse scene property
                   GameMain.screen.parseProperty(line);
                }

            } else if (line.equals("npc")) {
                isNpc = 1;
                // NPC indexes count from 0 in file order and are passed to each Actor.
                npc = new Actor(GameMain.instance, npcIndex);
            } else if (isNpc != 0) {
                if (line.equals("endNpc")) {
                    isNpc = 0;
                    npc.reset();
                    npcs.addElement(npc);
                    npcIndex++;
                } else {
                    npc.parseProperty(line);
                }
            } else if (line.equals("event")) {
                isEvent = 1;
                event = new StringUtil();
            } else if (isEvent != 0) {
                if (line.equals("endEvent")) {
                    isEvent = 0;
                    // Events whose type is none of commonEvent, battleEvent or initEvent are
                    // compiled and then dropped.
                    event.compile();
                    //add event to different scripts
                    if (event.type.equals("commonEvent")) {
                        commonVector.addElement(event);
                    } else if (event.type.equals("battleEvent")) {
                        battleVector.addElement(event);
                    }else if (event.type.equals("initEvent")){
                    	initVector.addElement(event);
                    }
                } else
                    event.parseLine(line);
            }
        }
        // Resets readLine so its next call starts a new buffer.
        readBuffer = null;
        //save pointers to commonVector objects in arrays to call them
    
        commonEvents = new StringUtil[commonVector.size()];
        commonVector.copyInto(commonEvents);
        commonVector.removeAllElements();

        if (battleVector.size() > 0) {
            battleEvents = new StringUtil[battleVector.size()];
            battleVector.copyInto(battleEvents);
            battleVector.removeAllElements();
        }
        if (initVector.size() > 0) {
            initEvents = new StringUtil[initVector.size()];
            initVector.copyInto(initEvents);
            initVector.removeAllElements();
        }
        GameMain.setNpcs(npcs);
        System.out.println("load complete");
    }

    /**
     * Reads only up to a '\n'. A final line without one, or a line longer than the buffer, returns
     * null. A read error is thrown as a RuntimeException.
     */
    public static String readLine(InputStream is) {
        if (is == null)
            return null;
        try {
            if (readBuffer == null) {
                atEnd = false;
                readPos = 0;
                readBuffer = new byte[readChunk];
                readLen = is.read(readBuffer);
            }

            // Scans from readPos for byte 10. If the newline lies in the second half and input is
            // not at end, the second half moves to the front and the rest refills, e.g. newline at
            // 1500: readPos 1501 becomes 477.
            for (int i = readPos; i < readLen; i++) {
                if (readBuffer[i] == 10) {
                    String s = new String(readBuffer, readPos, i - readPos,
                            "UTF-8");
                    readPos = i + 1;
                    // 补水
                    if (atEnd
                            || i < readChunk / 2) {
                        return s;
                    }
                    System.arraycopy(readBuffer, readChunk / 2, readBuffer, 0,
                            readChunk / 2);
                    readPos -= readChunk / 2;
                    // Math.max turns a -1 end-of-stream into 0, so readLen is then 1024, and any
                    // short refill sets atEnd so no further refill happens.
                    readLen = Math.max(is.read(readBuffer, readChunk / 2, readChunk / 2), 0)
                            + readChunk / 2;
                    if (readLen < readChunk) // buffer 尾
                    {
                        atEnd = true;
                    }

                    return s;
                }
            }
            return null;
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    // readAll
    private static String decodeResource(String s) {
        // Returns null when loadScene gives no bytes or UTF-8 is unsupported.
        String s1 = null;
        byte reader[] = SpriteRenderer.loadScene(s);
        if (reader == null)
            return null;
        try {
            s1 = new String(reader, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return s1;
    }
}
