/*
 * Runs one event script. parseLine gathers header settings and command lines, and compile turns
 * the lines into a tree of block vectors. update, advance and isFinished then step that tree once
 * per call. Each block vector keeps a mode, a ready/end status and a cursor in its first three
 * slots, then command entries and nested blocks; executeCommand starts the command under a cursor,
 * and jumpTo(path) later marks it done and moves the cursors along that path. Conditions and
 * assignments use a small recursive evaluator whose operands are literals, variable names or
 * event[n]/decState[n] references. parseLine must run before compile, which releases the line
 * buffer.
 */
import java.util.Vector;

public class StringUtil
{
    static final String KW_IF = "if",
            KW_ELSE = "else",
            KW_END_IF = "endIf",
            KW_SYNC = "sync",
            KW_END_SYNC = "endSync",
            KW_LOOP = "loop",
            KW_END_LOOP = "endLoop",
            KW_READY = "ready",
            KW_GO = "go",
            KW_END = "end";
    static final int STATE_ZERO = '\000';
    static final int STATE_ONE = '\001';
    /**
     * Root of the compiled tree. Slot 0 is the mode ("1" runs children in order, "0" runs them
     * side by side), slot 1 is "ready" or "end", and slot 2 is the cursor as a decimal string
     * starting at "3". Later slots hold String[]{text, status, path} entries or nested block
     * vectors.
     */
    private Vector block;
    /**
     * Second space-separated token of the type header line.
     */
    public String type;
    /**
     * Index into EventData.eventFlags. A negative id is never blocked by a flag and never written
     * by complete, so such a script can fire again and again.
     */
    public int scriptId;
    /**
     * Set from the second field of a wait command; it is static, so every script shares it.
     */
    static int waitTicks = 0;
    /**
     * The MODE_ values match what parseCondition stores in areaMode: area 0, sprite 1, null 2,
     * nextArea 3, and -1 for an unknown kind.
     */
    public static final int MODE_NONE = -1;
    public static final int MODE_AREA = 0;
    public static final int MODE_SPRITE = 1;
    public static final int MODE_NULL = 2;
    public static final int MODE_NEXT_AREA = 3;
    /**
     * Selects the branch taken in checkTrigger.
     */
    private int areaMode;
    /**
     * NPC indices whose 16x16 box the probe point must touch for a sprite condition.
     */
    private int[] spriteIds;
    /**
     * Four values passed to SpriteRenderer.rectsOverlap as the second rectangle; the first one is
     * stored one less than written in the script.
     */
    private int[] areaBounds;
    /**
     * True while the script is running; update keeps stepping the tree until the root ends.
     */
    boolean triggered;
    /**
     * Starts true, so an area script does not fire until the probe point has first been outside
     * the rectangle. It is the edge detector for area and nextArea conditions.
     */
    boolean wasInside;
    /**
     * When set, an area entry only fires on a frame where GameCanvas.okPressed is true.
     */
    public boolean keyRequired;
    /**
     * Command lines gathered by parseLine; compile consumes them and sets this to null.
     */
    Vector lines;
    /**
     * Text of the most recently started command across all scripts.
     */
    static String lastCommand = "null";
    /**
     * The pending fields hold a scene change stored by setScene and carried out by
     * applyPendingScene, for example when a complete command runs.
     */
    static int pendingSceneId;
    static int pendingX;
    static int pendingY;
    static int pendingDir;
    static boolean scenePending;
    /**
     * Last argument of setScene. It is passed to GameMain.setTarget, and the complete command
     * clears it after the scene is applied.
     */
    static boolean sceneFlag;
    static boolean breakBattle;
    static boolean monstersFrozen; // 地图怪物冻结 (stopBomb), 换地图时清除
    static boolean hideDirArrow;
    // set by unwrapParens when an odd number of '!' precedes a parenthesised group
    private static boolean negated = false;
    // set by unwrapMinusMarks when the expression starts with '^' (negation)
    private static boolean negative = false;

    /**
     * Starts untriggered, with wasInside true and an empty line buffer; compile replaces block.
     */
    public StringUtil()
    {
        block = new Vector();
        triggered = false;
        wasInside = true;
        keyRequired = false;
        lines = null;
        lines = new Vector();
    }

    /**
     * Freezes the collected lines into the block tree. An empty script prints an error and leaves
     * block as the empty vector from the constructor. The root is sequential with an empty path
     * prefix, so its entries get paths "|3", "|4" and so on.
     */
    public void compile()
    {
        if (lines.size() == 0)
        {
            System.out.println("script error!!!");
            return;
        }
        String s[] = new String[lines.size()];
        lines.copyInto(s);
        lines.removeAllElements();
        lines = null;
        block = buildBlock(s, 0, s.length, "", 1);
    }

    /**
     * Hook called with each command line as it is buffered; it does nothing here.
     */
    public void onCommand(String s)
    {
    }

    /**
     * Per-frame driver for triggered scripts. A script whose event flag is already non-zero is
     * skipped entirely; otherwise the trigger is tested while idle, and the tree is stepped once
     * while triggered.
     */
    public void update()
    {
        if (scriptId >= 0 && EventData.eventFlags[scriptId] != 0)
            return;
        if (!triggered)
            checkTrigger();
        if (triggered)
        {
            runBlock(block);
            // Slot 1 of the root turns "end" only through resolveJump, when the last root entry
            // finishes.
            if (((String)block.elementAt(1)).equals("end"))
            {
                triggered = false;
                // Reset only when the script can run again; once complete has set its flag, the
                // tree is left ended.
                if (scriptId < 0 || EventData.eventFlags[scriptId] == 0)
                    resetBlock(block);
            }
        }
    }

    /**
     * Steps the tree once without testing the trigger. End handling matches update.
     */
    public void advance()
    {
        if (scriptId >= 0 && EventData.eventFlags[scriptId] != 0)
            return;
        runBlock(block);
        if (((String)block.elementAt(1)).equals("end"))
        {
            triggered = false;
            if (scriptId < 0 || EventData.eventFlags[scriptId] == 0)
                resetBlock(block);
        }
    }

    /**
     * Receives the single token after "condition", which holds no spaces, so indexOf returns -1
     * and the substring keeps the whole token. Example: "area,5,10,32,16" gives areaMode 0 and
     * areaBounds {4,10,32,16}, and "sprite,2,7" gives spriteIds {2,7}. An unknown kind leaves
     * areaMode -1, which checkTrigger never matches.
     */
    private void parseCondition(String s)
    {
        String s1 = s.substring(s.indexOf(' ') + 1, s.length());
        String as[] = split(s1, ",");
        String s2 = as[0];
        if (s2.equals("area"))
        {
            areaMode = 0;
            areaBounds = (new int[] {
                parseInt(as[1]) - 1, parseInt(as[2]), parseInt(as[3]), parseInt(as[4])
            });
        }
        else
        if (s2.equals("nextArea"))
        {
            areaMode = 3;
            areaBounds = (new int[] {
                parseInt(as[1]) - 1, parseInt(as[2]), parseInt(as[3]), parseInt(as[4])
            });
        }
        else
        if (s2.equals("sprite"))
        {
            // Every field after the kind is an NPC index. Because split drops empty fields,
            // "sprite,2,,7" still yields two ids.
            spriteIds = new int[as.length - 1];
            for (int i = 0; i < spriteIds.length; i++)
                spriteIds[i] = parseInt(as[i + 1]);

            areaMode = 1;
            keyRequired = false;
        }
        else
        if (s2.equals("null"))
            areaMode = 2;
        else
            areaMode = -1;
    }

    /**
     * Sets triggered when the current NPC's probe point meets the condition. It runs only while
     * EventData.active is set, and only when the current NPC's x equals homeX and its y equals
     * homeY + 1; otherwise nothing changes on this call.
     */
    private void checkTrigger()
    {
        if (!EventData.active)
            return;
        int i = GameMain.npcs[GameMain.currentNpc].homeX;
        int j = GameMain.npcs[GameMain.currentNpc].homeY;
        if (GameMain.npcs[GameMain.currentNpc].x != i || GameMain.npcs[GameMain.currentNpc].y != j + 1)
            return;
        // For sprite and nextArea conditions, the probe point is shifted by facing direction: 0 by
        // (+8,-24), 1 by (+24,-8), 2 by (+8,+8) and 3 by (-8,-8). Area conditions test the
        // unshifted point. Example: home (100,40) facing 1 gives the probe (124,32).
        if (areaMode == 1 || areaMode == 3)
            switch (GameMain.npcs[GameMain.currentNpc].dir)
            {
            case 0: // '\0'
                i += 8;
                j -= 24;
                break;

            case 1: // '\001'
                i += 24;
                j -= 8;
                break;

            case 2: // '\002'
                i += 8;
                j += 8;
                break;

            case 3: // '\003'
                i -= 8;
                j -= 8;
                break;
            }
        switch (areaMode)
        {
        case 0: // '\0'
        case 3: // '\003'
            // While wasInside is set, leaving the rectangle only re-arms the check; a later entry
            // then fires. With keyRequired, entry fires only when OK is pressed and wasInside
            // stays false, so each OK press inside the rectangle can fire again.
            if (wasInside)
            {
                if (!SpriteRenderer.rectsOverlap(i, j, 0, 0, areaBounds[0], areaBounds[1], areaBounds[2], areaBounds[3]))
                    wasInside = false;
            }
            else
            if (SpriteRenderer.rectsOverlap(i, j, 0, 0, areaBounds[0], areaBounds[1], areaBounds[2], areaBounds[3]))
                if (!keyRequired)
                {
                    wasInside = true;
                    triggered = true;
                } else
                if (GameCanvas.okPressed)
                    triggered = true;
            break;

        case 1: // '\001'
            if (spriteIds == null)
                return;
            // Sprite conditions always need OK, whatever keyRequired says.
            if (!GameCanvas.okPressed)
                return;
            // The first visible listed NPC whose 16x16 box touches the probe point fires the
            // script, and later ids are not checked. An NPC with spriteType 72 is also given
            // command state 7.
            for (int k = 0; k < spriteIds.length; k++)
            {
                if (GameMain.npcs[spriteIds[k]].visible && SpriteRenderer.rectsOverlap(i, j, 0, 0, GameMain.npcs[spriteIds[k]].x, GameMain.npcs[spriteIds[k]].y, 16, 16))
                {
                    triggered = true;
                    if (GameMain.npcs[spriteIds[k]].spriteType == 72)
                        GameMain.npcs[spriteIds[k]].setCommandState(7);
                    break;
                }
            }

            break;

        case 2: // '\002'
            // A null condition fires on the first check that passes the position test above.
            triggered = true;
            break;
        }
    }

    /**
     * Reads one raw line by its first word. Lines starting with type, id, condition or keyOK set
     * header fields from their second space-separated token. A first word containing a dot marks a
     * command line, and its text after the first space is buffered; for example, "12. move
     * 3,40,80" buffers "move 3,40,80". Any other line is ignored.
     */
    public void parseLine(String s)
    {
        String s1 = getCommandName(s);
        if (s1.equals("type"))
            type = split(s, " ")[1].trim();
        else
        if (s1.equals("id"))
            scriptId = parseInt(split(s, " ")[1]);
        else
        if (s1.equals("condition"))
            parseCondition(split(s, " ")[1]);
        else
        if (s1.equals("keyOK"))
            keyRequired = split(s, " ")[1].equals("true");
        else
        if (s1.indexOf(".") != -1)
        {
            String s2 = s.substring(s.indexOf(" ") + 1, s.length()).trim();
            if (!s2.equals(""))
            {
                onCommand(s2);
                lines.addElement(s2);
            }
        }
    }

    /**
     * Drops only the space character; tabs and carriage returns stay.
     */
    private static String removeSpaces(String s)
    {
        StringBuffer stringbuffer = new StringBuffer();
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c != ' ')
                stringbuffer.append(c);
        }

        return stringbuffer.toString();
    }

    /**
     * Builds one block vector from the lines in [i, j), with mode k and path prefix s. A nested
     * block starts with its opening line as entry 3 (as[i-1]). Callers pass the closer index plus
     * one, so the block also ends with its closing line, which runBlock and resolveJump treat as
     * the last slot. Each entry's path is the prefix plus "|" and its slot index.
     */
    private Vector buildBlock(String as[], int i, int j, String s, int k)
    {
        // Next slot index; it starts at 3, after the mode, status and cursor slots.
        int l = 3;
        Vector vector = new Vector();
        // The mode is stored as text, e.g. "1"; runBlock and resolveJump parse it back on each
        // use.
        vector.addElement((new StringBuffer()).append(k).append("").toString());
        vector.addElement("ready");
        vector.addElement("3");
        if (i > 0)
            vector.addElement(new String[] {
                as[i - 1], "ready", (new StringBuffer()).append(s).append("|").append(l++).toString()
            });
        // Example: for lines a, "if x=1", b, endIf, c, the root gets a with path |3, the if block
        // in slot 4, and c with path |5. The if block holds "if x=1" with path |4|3, b with |4|4
        // and endIf with |4|5.
        for (int j1 = i; j1 < j; j1++)
        {
            // The path is computed before any nesting, so a nested block takes the slot index of
            // the line that opened it.
            String s1 = (new StringBuffer()).append(s).append("|").append(l++).toString();
            String s2 = getCommandName(as[j1]);
            if (compareCode(s2, "{") == 0)
            {
                int k1 = findBlockEnd(as, j1, "{", "}");
                vector.addElement(buildBlock(as, j1 + 1, k1 + 1, s1, 1));
                // Moves to the closer; the loop increment then moves to the first line after the
                // block, and l advanced only once for the whole block.
                j1 = k1;
            } else
            if (compareCode(s2, "if") == 0)
            {
                int l1 = findBlockEnd(as, j1, "if", "endIf");
                vector.addElement(buildBlock(as, j1 + 1, l1 + 1, s1, 1));
                j1 = l1;
            } else
            if (compareCode(s2, "loop") == 0)
            {
                int i2 = findBlockEnd(as, j1, "loop", "endLoop");
                vector.addElement(buildBlock(as, j1 + 1, i2 + 1, s1, 1));
                j1 = i2;
            } else
            if (compareCode(s2, "sync") == 0)
            {
                int j2 = findBlockEnd(as, j1, "sync", "endSync");
                // sync blocks get mode 0, so their inner commands run side by side; every other
                // block kind is sequential.
                vector.addElement(buildBlock(as, j1 + 1, j2 + 1, s1, 0));
                j1 = j2;
            } else
            {
                vector.addElement(new String[] {
                    as[j1], "ready", s1
                });
            }
        }

        return vector;
    }

    /**
     * Searches only this block's own command entries. An else inside a nested block sits in that
     * block's vector and is not seen. Returns -1 when the if has no else.
     */
    private int findElseIndex(Vector vector)
    {
        for (int i = 3; i < vector.size(); i++)
        {
            Object obj = vector.elementAt(i);
            if (!(obj instanceof Vector))
            {
                String as[] = (String[])(String[])obj;
                String s = getCommandName(as[0]);
                if (compareCode(s, "else") == 0)
                    return i;
            }
        }

        return -1;
    }

    /**
     * Counts depth from the opener at i, which itself raises it to one, and returns the index
     * where the matching closer brings it back to zero. For "if, if, endIf, endIf" from index 0 it
     * returns 3. Returns -1 if the closers run out.
     */
    private int findBlockEnd(String as[], int i, String s, String s1)
    {
        int j = 0;
        for (int k = i; k < as.length; k++)
        {
            String s2 = as[k];
            String s3 = getCommandName(as[k]);
            if (compareCode(s3, s) == 0)
                j++;
            else
            if (compareCode(s3, s1) == 0 && --j == 0)
                return k;
        }

        return -1;
    }

    /**
     * Paths are absolute, so the walk always starts from the root. A command left in "go" ends
     * only when its path reaches this method.
     */
    public void jumpTo(String s)
    {
        resolveJump(block, s);
    }

    /**
     * Walks the path one segment per level: "|4|5" picks slot 4 here and passes "|5" down. In a
     * sequential block, a finished child moves the cursor on by one; finishing the last slot ends
     * the block, which the parent sees as a returned "end". Example: jumpTo("|4|5") on the tree
     * above ends endIf, ends the if block, and moves the root cursor from 4 to 5 with the root
     * still ready.
     */
    private String resolveJump(Vector vector, String s)
    {
        if (vector.size() <= 0)
            return "end";
        // i marks the end of the first segment; with no further '|', the segment runs to the end
        // of the string.
        int i = s.indexOf('|', 1);
        if (i == -1)
            i = s.length();
        int j = parseInt((String)vector.elementAt(0));
        int k = parseInt(s.substring(1, i));
        switch (j)
        {
        // In a sync block, the opener in slot 3 and the closer in the last slot are skipped. The
        // named child is marked or descended into, and the block stays ready while any child
        // between them is not yet end.
        case 0: // '\0'
            String s1 = "end";
            for (int l1 = 4; l1 < vector.size() - 1; l1++)
            {
                Object obj1 = vector.elementAt(l1);
                if (obj1 instanceof Vector)
                {
                    Vector vector1 = (Vector)obj1;
                    if (l1 == k)
                    {
                        if (!resolveJump(vector1, s.substring(i, s.length())).equals("end"))
                            s1 = "ready";
                    } else
                    if (!((String)vector1.elementAt(1)).equals("end"))
                        s1 = "ready";
                } else
                {
                    String as1[] = (String[])(String[])obj1;
                    if (l1 == k)
                        as1[1] = "end";
                    if (!as1[1].equals("end"))
                        s1 = "ready";
                }
            }

            vector.setElementAt(s1, 1);
            return s1;

        case 1: // '\001'
            Object obj = vector.elementAt(k);
            if (obj instanceof Vector)
            {
                if (resolveJump((Vector)obj, s.substring(i, s.length())).equals("end"))
                {
                    // The cursor moves by one regardless of k, so the path is expected to name the
                    // slot the cursor is on.
                    vector.setElementAt((new StringBuffer()).append("").append(parseInt((String)vector.elementAt(2)) + 1).toString(), 2);
                    if (k == vector.size() - 1)
                    {
                        vector.setElementAt("end", 1);
                        return "end";
                    } else
                    {
                        return "ready";
                    }
                } else
                {
                    return "ready";
                }
            } else
            {
                // A command entry at the named slot is marked end directly; the cursor and
                // last-slot handling match the nested case.
                vector.setElementAt((new StringBuffer()).append("").append(parseInt((String)vector.elementAt(2)) + 1).toString(), 2);
                ((String[])vector.elementAt(k))[1] = "end";
                if (k == vector.size() - 1)
                {
                    vector.setElementAt("end", 1);
                    return "end";
                } else
                {
                    return "ready";
                }
            }
        }
        // Any other mode value is reported as end.
        return "end";
    }

    /**
     * Does one step of a block. An empty or ended block is left alone. In mode 0 every middle
     * child is run; in mode 1 only the entry under the cursor is. Control words move the cursor
     * and usually recurse in the same call, so one step can pass several of them before reaching a
     * real command.
     */
    private void runBlock(Vector vector)
    {
        if (vector.size() <= 0)
            return;
        if (((String)vector.elementAt(1)).equals("end"))
            return;
        int i = parseInt((String)vector.elementAt(0));
        switch (i)
        {
        case 0: // '\0'
            // executeCommand ignores entries that are not "ready", so calling this every frame
            // starts each child only once.
            for (int j1 = 4; j1 < vector.size() - 1; j1++)
            {
                Object obj1 = vector.elementAt(j1);
                if (obj1 instanceof Vector)
                    runBlock((Vector)obj1);
                else
                    executeCommand((String[])(String[])obj1);
            }

            break;

        case 1: // '\001'
            int j = parseInt((String)vector.elementAt(2));
            Object obj = vector.elementAt(j);
            // A nested block under the cursor gets its own step; this cursor moves only when that
            // block ends through resolveJump.
            if (obj instanceof Vector)
            {
                runBlock((Vector)obj);
                break;
            }
            String s = ((String[])(String[])obj)[0];
            String s2 = getCommandName(s);
            if (s2.equals("loop"))
            {
                // getArgument keeps a leading space, which removeSpaces drops along with every
                // other space before evaluation.
                String s1 = removeSpaces(getArgument(s));
                // The loop test is checked on each pass. When true, the whole body is reset to
                // ready and runs from the line after the opener. When false, the cursor goes to
                // the closer, and jumpTo ends the loop block.
                if (evaluateCondition(s1))
                {
                    resetBlock(vector);
                    vector.setElementAt((new StringBuffer()).append("").append(j + 1).toString(), 2);
                    // Recursing here lets the first body line run in the same step as the test.
                    runBlock(vector);
                } else
                {
                    int k = vector.size() - 1;
                    vector.setElementAt((new StringBuffer()).append("").append(k).toString(), 2);
                    jumpTo(((String[])(String[])vector.elementAt(k))[2]);
                }
            } else
            if (s2.equals("if"))
            {
                String s3 = getArgument(s);
                String s4 = "";
                s4 = removeSpaces(s3);
                boolean flag = evaluateCondition(s4);
                int l;
                if (flag)
                {
                    l = j + 1;
                } else
                {
                    // On a false test, an else makes the run start at the line after it. With no
                    // else, the block ends at once through its endIf.
                    int i1 = findElseIndex(vector);
                    if (i1 == -1)
                    {
                        int l1 = vector.size() - 1;
                        vector.setElementAt((new StringBuffer()).append("").append(l1).toString(), 2);
                        jumpTo(((String[])(String[])vector.elementAt(l1))[2]);
                        return;
                    }
                    l = i1 + 1;
                }
                vector.setElementAt((new StringBuffer()).append("").append(l).toString(), 2);
                runBlock(vector);
            } else
            if (s2.equals("sync") || s2.equals("{"))
            {
                // An opener met in a sequential block is simply passed over, and the step
                // continues with the next entry.
                vector.setElementAt((new StringBuffer()).append("").append(parseInt((String)vector.elementAt(2)) + 1).toString(), 2);
                runBlock(vector);
            } else
            if (s2.equals("else"))
            {
                // Reaching else means the true branch is done, so the rest of the block is skipped
                // by ending it at its closer.
                int i2 = vector.size() - 1;
                vector.setElementAt((new StringBuffer()).append("").append(i2).toString(), 2);
                jumpTo(((String[])(String[])vector.elementAt(i2))[2]);
            } else
            if (s2.equals("endSync") || s2.equals("}") || s2.equals("endIf"))
            {
                // jumpTo on the closer's own path marks it end; since it is the last slot, this
                // block ends and the parent advances.
                vector.setElementAt((new StringBuffer()).append("").append(parseInt((String)vector.elementAt(2)) + 1).toString(), 2);
                jumpTo(((String[])(String[])obj)[2]);
            } else
            if (s2.equals("endLoop"))
            {
                // Sends the cursor back to the loop opener in slot 3, whose test decides whether
                // the body runs again and is the only place the body is set back to ready.
                vector.setElementAt((new StringBuffer()).append("").append(3).toString(), 2);
                runBlock(vector);
            } else
            {
                executeCommand((String[])(String[])obj);
            }
            break;
        }
    }

    /**
     * Puts a block and everything under it back into its just-compiled state: status ready, cursor
     * 3 and every command entry ready. Slot 0, the mode, is kept.
     */
    private void resetBlock(Vector vector)
    {
        for (int i = 0; i < vector.size(); i++)
        {
            Object obj = vector.elementAt(i);
            switch (i)
            {
            case 0: // '\0'
                break;

            case 1: // '\001'
                vector.setElementAt("ready", 1);
                break;

            case 2: // '\002'
                vector.setElementAt("3", 2);
                break;

            default:
                if (obj instanceof Vector)
                    resetBlock((Vector)obj);
                else
                    ((String[])(String[])obj)[1] = "ready";
                break;
            }
        }

    }

    /**
     * Starts one entry {text, status, path}. Only a "ready" entry runs, and it is set to "go"
     * first so later steps skip it. Fields come from the second space-separated token split on
     * commas, so an argument list cannot contain spaces, and empty fields are dropped, which
     * shifts later indices. move, step, showAction and setCamera return early and stay in "go";
     * every other command finishes through the jumpTo at the end.
     */
    private void executeCommand(String as[])
    {
        if (as[1].equals("ready"))
        {
            lastCommand = as[0];
            as[1] = "go";
            String s = getCommandName(as[0]);
            if (s.equals("ctrl"))
            {
                // Sets EventData.active, which checkTrigger requires before any trigger test.
                EventData.active = parseBoolean(split(as[0], " ")[1]);
                resetActionIfDone();
            } else
            if (s.equals("set"))
            {
                // set NAME,EXPR evaluates the expression and stores it in event[n] or temp.
                String as1[] = split(split(as[0], " ")[1], ",");
                assignValue(as1[0], as1[1]);
            } else
            if (s.equals("setNpcInitPos"))
            {
                // Only the index inside the brackets of the first field matters; the next three
                // literals fill EventData.eventValues[n][0..2]. Example: "npc[4],10,20,1" writes
                // 10, 20 and 1 into row 4.
                String as2[] = split(split(as[0], " ")[1], ",");
                int i = as2[0].indexOf("[");
                int j1 = as2[0].indexOf("]");
                int l2 = parseInt(as2[0].substring(i + 1, j1));
                EventData.eventValues[l2][0] = parseShort(as2[1]);
                EventData.eventValues[l2][1] = parseShort(as2[2]);
                EventData.eventValues[l2][2] = parseShort(as2[3]);
            } else
            if (s.equals("debug"))
            {
                int j = as[0].indexOf(" ");
                String s10 = as[0].substring(j, as[0].length()).trim();
                GameCanvas.setMessage(new String[] {
                    formatText(s10)
                });
            } else
            if (s.equals("complete"))
            {
                // complete N stores N as this script's event flag. Once N is non-zero, update and
                // advance skip the script; an N of 0 leaves it repeatable.
                int k = parseInt(split(as[0], " ")[1]);
                if (scriptId >= 0)
                {
                    EventData.eventFlags[scriptId] = (byte)k;
                    if (k > 0)
                        triggered = false;
                }
                // A scene stored by setScene is applied before sceneFlag is cleared, so setTarget
                // still receives the flag.
                if (scenePending)
                    applyPendingScene();
                if (sceneFlag)
                    sceneFlag = false;
            } else
            if (s.equals("move"))
            {
                // move NPC,X,Y gives the NPC this script and the entry path, and the early return
                // keeps the entry in "go".
                String as4[] = split(split(as[0], " ")[1], ",");
                int i3 = parseInt(as4[0]);
                int l4 = parseInt(as4[1]);
                int i6 = parseInt(as4[2]);
                GameMain.npcs[i3].setScript(this, as[2]);
                GameMain.npcs[i3].setTarget(l4, i6);
                return;
            } else
            if (s.equals("wait"))
            {
                // Only the second field is read as the tick count.
                String as5[] = split(split(as[0], " ")[1], ",");
                waitTicks = parseInt(as5[1]);
            } else
            if (s.equals("npcAppear"))
            {
                String as6[] = split(split(as[0], " ")[1], ",");
                int j3 = parseInt(as6[0]);
                // npcAppear reads the first, third, fourth and fifth fields; the NPC's command
                // state is reset to -1 before it is placed.
                int i5 = parseInt(as6[2]);
                int j6 = parseInt(as6[3]);
                int j7 = Actor.directionFromName(as6[4]);
                GameMain.npcs[j3].setCommandState(-1);
                GameMain.npcs[j3].placeAt(i5, j6, j7);
            } else
            if (s.equals("npcDisappear"))
            {
                String as7[] = split(split(as[0], " ")[1], ",");
                int k3 = parseInt(as7[0]);
                GameMain.npcs[k3].disable();
            } else
            if (s.equals("setDir"))
            {
                String as8[] = split(split(as[0], " ")[1], ",");
                int i4 = parseInt(as8[0]);
                int j5 = Actor.directionFromName(as8[1]);
                GameMain.npcs[i4].setDirection(j5);
            } else
            if (s.equals("setFace"))
            {
                String as9[] = split(split(as[0], " ")[1], ",");
                int k4 = parseInt(as9[0]);
                int k6 = parseInt(as9[1]);
            } else
            if (s.equals("step"))
            {
                // step NPC,FLAG,COUNT,USE_CURRENT: when the fourth field is true, the current NPC
                // walks instead of the one named first.
                String as10[] = split(split(as[0], " ")[1], ",");
                int l4 = parseInt(as10[0]);
                boolean flag = parseBoolean(as10[1]);
                int k5 = parseInt(as10[2]);
                boolean flag2 = parseBoolean(as10[3]);
                int k7;
                if (flag2)
                    k7 = GameMain.currentNpc;
                else
                    k7 = l4;
                GameMain.npcs[k7].walkSteps(flag, k5);
                GameMain.npcs[k7].setScript(this, as[2]);
                return;
            } else
            if (s.equals("showAction"))
            {
                String as11[] = split(split(as[0], " ")[1], ",");
                int l5 = parseInt(as11[0]);
                byte byte0 = (byte)parseInt(as11[1]);
                GameMain.npcs[l5].queueCommand(byte0);
                GameMain.npcs[l5].setScript(this, as[2]);
                return;
            } else
            if (s.equals("showText"))
            {
                // Fields from the fourth on are joined back with commas, so commas inside the text
                // survive the split. Example: "1,0,Guard,Halt,stop" shows "Halt,stop".
                String as12[] = split(split(as[0], " ")[1], ",");
                int i6 = parseInt(as12[0]);
                int k6 = parseInt(as12[1]);
                String name = as12[2];
                StringBuffer stringbuffer = new StringBuffer();
                for (int i8 = 3; i8 < as12.length; i8++)
                {
                    stringbuffer.append(as12[i8]);
                    if (i8 != as12.length - 1)
                        stringbuffer.append(",");
                }

                String s21 = formatText(stringbuffer.toString());
                GameCanvas.showDialog((byte)i6, (byte)k6, name, s21, false);
                // Afterwards, a current NPC in state -2 is set back to -1.
                resetActionIfDone();
            } else
            if (s.equals("showBattleText"))
            {
                String as13[] = split(split(as[0], " ")[1], ",");
                int j6 = parseInt(as13[0]);
                int l6 = parseInt(as13[1]);
                String name2 = as13[2];
                StringBuffer stringbuffer1 = new StringBuffer();
                for (int j8 = 3; j8 < as13.length; j8++)
                {
                    stringbuffer1.append(as13[j8]);
                    if (j8 != as13.length - 1)
                        stringbuffer1.append(",");
                }

                String s22 = formatText(stringbuffer1.toString());
                // Same layout as showText, but the first field is passed as an int, the last
                // argument is true, and no action reset follows.
                GameCanvas.showDialog(j6, (byte)l6, name2, s22, true);
            } else
            if (s.equals("showChoice"))
            {
                // Every field after the prompt becomes an option; parseIntValue reads
                // GameCanvas.listIndex under the name choice.
                String as14[] = split(split(as[0], " ")[1], ",");
                boolean flag1 = parseBoolean(as14[0]);
                String s11 = formatText(as14[1]);
                String as15[] = new String[as14.length - 2];
                for (int k8 = 0; k8 < as15.length; k8++)
                    as15[k8] = as14[k8 + 2];

                GameMain.showChoice(s11, as15, flag1);
                resetActionIfDone();
            } else
            if (s.equals("setScene"))
            {
                // setScene SCENE,X,Y,DIR,FLAG only records the change; it takes effect when
                // applyPendingScene runs, as the complete command does.
                String as16[] = split(split(as[0], " ")[1], ",");
                int l6 = parseInt(as16[0]);
                int l7 = parseInt(as16[1]);
                int j9 = parseInt(as16[2]);
                int k9 = Actor.directionFromName(as16[3]);
                boolean flag4 = parseBoolean(as16[4]);
                setPendingScene(l6, l7, j9, k9, flag4);
                resetActionIfDone();
            } else
            if (s.equals("setCamera"))
            {
                // With one field, the camera follows that NPC by making it current; with two, it
                // is fixed on that point. Either way, the screen gets the entry path as its scroll
                // callback, and the entry stays in "go".
                GameMain.cameraFixed = false;
                String as17[] = split(split(as[0], " ")[1], ",");
                if (as17.length == 1)
                {
                    GameMain.currentNpc = (byte)parseInt(as17[0]);
                } else
                {
                    int i7 = parseInt(as17[0]);
                    int i8 = parseInt(as17[1]);
                    GameMain.cameraX = i7;
                    GameMain.cameraY = i8;
                    GameMain.cameraFixed = true;
                }
                GameMain.screen.setScrollCallback(this, as[2]);
                MapScreen.scrollPending = true;
                resetActionIfDone();
                return;
            } else
            if (s.equals("gameOver"))
                GameMain.requestEnding();
            else
            if (s.equals("setTeam"))
            {
                // Fills the active slots in the order given and makes the first one the current
                // NPC.
                String as18[] = split(split(as[0], " ")[1], ",");
                byte abyte1[] = new byte[as18.length];
                for (int l8 = 0; l8 < abyte1.length; l8++)
                    abyte1[l8] = (byte)parseInt(as18[l8]);

                GameMain.activeSlots = abyte1;
                GameMain.stage = 0;
                GameMain.currentNpc = abyte1[0];
            } else
            if (s.equals("initEmy"))
            {
                String as19[] = split(split(as[0], " ")[1], ",");
                int i9 = parseInt(as19[0]);
                GameMain.queueEnemy(i9);
            } else
            if (s.equals("setBattle"))
            {
                String as20[] = split(split(as[0], " ")[1], ",");
                boolean flag5 = parseBoolean(as20[0]);
                boolean flag7 = parseBoolean(as20[1]);
                // A third field of null stores -1 in BattleScreen.longState; otherwise the number
                // is stored as a byte.
                if (as20[2].equals("null"))
                    BattleScreen.longState = -1;
                else
                    BattleScreen.longState = (byte)parseInt(as20[2]);
                GameMain.startEventBattle(flag5, flag7);
                resetActionIfDone();
            } else
            if (s.equals("breakBattle"))
                requestBreakBattle();
            else
            if (s.equals("addLog"))
                GameCanvas.questIndex = (short)parseInt(split(as[0], " ")[1]);
            else
            if (s.equals("delLog"))
            {
                String s3 = split(as[0], " ")[1];
            } else
            if (s.equals("changeSkill"))
            {
                String as21[] = split(split(as[0], " ")[1], ",");
                as21[0].equals("true");
                int i10 = parseInt(as21[1]);
                int j10 = parseInt(as21[2]);
                GameMain.learnSkill(GameMain.fighters[i10], j10);
            } else
            if (s.equals("initRole"))
            {
                // Resets fighter 0 to the skill list {1} and level 1, then reapplies its traits.
                GameMain.fighters[0].skillIds = (new byte[] {
                    1
                });
                GameMain.fighters[0].level = 1;
                GameMain.fighters[0].applyTraits();
            } else
            if (s.equals("changeEquip"))
            {
                String as22[] = split(split(as[0], " ")[1], ",");
                if (as22[0].equals("add"))
                {
                    int k10 = parseInt(as22[1]);
                    parseInt(as22[2]);
                    GameMain.addEquip(k10);
                }
            } else
            if (s.equals("changeItem"))
            {
                String as23[] = split(split(as[0], " ")[1], ",");
                if (as23[0].equals("add"))
                {
                    int l10 = parseInt(as23[1]);
                    int l9 = parseInt(as23[2]);
                    GameMain.addItem(l10, l9);
                }
            } else
            if (s.equals("changeExp"))
            {
                String as24[] = split(split(as[0], " ")[1], ",");
                if (as24[0].equals("add"))
                {
                    int i11 = parseInt(as24[1]);
                    int i10 = parseInt(as24[2]);
                    GameMain.fighters[i11].exp += i10;
                }
            } else
            if (s.equals("changeMoney"))
            {
                String as25[] = split(split(as[0], " ")[1], ",");
                // Any first word other than add subtracts the amount.
                boolean flag8 = as25[0].equals("add");
                int j11 = parseInt(as25[1]);
                if (flag8)
                    GameMain.addGold(j11);
                else
                    GameMain.addGold(-j11);
            } else
            if (s.equals("showEffect"))
            {
                String as26[] = split(split(as[0], " ")[1], ",");
                int k11 = parseInt(as26[0]);
                // The effect is placed half a tile right in x and half a tile less in y, and its
                // last argument is the shifted y plus 40. With x=100, y=50 and a tile width of 16,
                // it goes to (108,42) with 82 last; a non-zero fourth field becomes 1.
                int j10 = parseInt(as26[1]) + MapScreen.tileWidth / 2;
                int j9 = parseInt(as26[2]) - MapScreen.tileWidth / 2;
                int k10;
                if (parseInt(as26[3]) != 0)
                    k10 = 1;
                else
                    k10 = 0;
                EffectQueue.add(j10, j9, k11, k10, j9 + 40);
            } else
            if (s.equals("random"))
            {
                // random NAME,LOW,HIGH draws with GameMain.randomBetween and stores the number
                // through assignValue, so NAME may be temp or event[n].
                String as27[] = split(split(as[0], " ")[1], ",");
                int l11 = parseInt(as27[1]);
                int k10 = parseInt(as27[2]);
                int l10 = GameMain.randomBetween(l11, k10);
                assignValue(as27[0], (new StringBuffer()).append(l10).append("").toString());
            } else
            if (s.equals("showCG"))
            {
                String as28[] = split(split(as[0], " ")[1], ",");
                int i12 = parseInt(as28[0]);
                String s14 = as28[1];
                // Images are released before the CG is shown, with an empty keep list.
                SpriteRenderer.releaseUnusedImages(new int[0]);
                MapScreen.cgIndex = (byte)i12;
                MapScreen.cgText = s14;
                MapScreen.cgShown = true;
            } else
            if (s.equals("CGEnd"))
                MapScreen.cgShown = false;
            else
            if (s.equals("aside"))
            {
                // aside takes all the text after the first space, spaces included, unlike the
                // comma-field commands. It is formatted twice and wrapped by GameCanvas.splitLines
                // with 9.
                int l = as[0].indexOf(" ");
                String s12 = as[0].substring(l, as[0].length()).trim();
                String as29[] = GameCanvas.splitLines(formatText(formatText(s12)), 9);
                GameCanvas.setMessage(as29);
            } else
            if (s.equals("changeSpeed"))
            {
                String as30[] = split(split(as[0], " ")[1], ",");
                int j12 = parseInt(as30[0]);
                int i11 = parseInt(as30[1]);
                GameMain.npcs[j12].setSpeedIndex(i11);
            } else
            if (s.equals("changeFrequency"))
            {
                String as31[] = split(split(as[0], " ")[1], ",");
                int k12 = parseInt(as31[0]);
                int j11 = parseInt(as31[1]);
                GameMain.npcs[k12].setFrequencyIndex(j11);
            } else
            if (s.equals("buyEquip"))
            {
                // Each field becomes a byte in the shop stock; state 36 is entered with the entry
                // cursor at 0.
                String as32[] = split(split(as[0], " ")[1], ",");
                byte abyte2[] = new byte[as32.length];
                for (int l12 = 0; l12 < as32.length; l12++)
                    abyte2[l12] = (byte)parseInt(as32[l12]);

                GameCanvas.current.setEquipStock(abyte2);
                GameCanvas.enterState((byte)36);
                GameCanvas.current.entryIndex = 0;
                resetActionIfDone();
            } else
            if (s.equals("buyItem"))
            {
                String as33[] = split(split(as[0], " ")[1], ",");
                byte abyte3[] = new byte[as33.length];
                for (int i13 = 0; i13 < as33.length; i13++)
                    abyte3[i13] = (byte)parseInt(as33[i13]);

                GameCanvas.current.setCardStock(abyte3);
                GameCanvas.enterState((byte)38);
                GameCanvas.current.entryIndex = 0;
                resetActionIfDone();
            } else
            if (s.equals("sellItem"))
            {
                GameCanvas.enterState((byte)34);
                GameCanvas.current.entryIndex = 0;
                resetActionIfDone();
            } else
            if (s.equals("rest"))
                GameMain.restoreFighters();
            else
            if (s.equals("save"))
                GameCanvas.enterState((byte)11);
            else
            if (s.equals("action"))
                ;
            else
            if (s.equals("changeLevel"))
            {
                String as34[] = split(split(as[0], " ")[1], ",");
                int k13 = parseInt(as34[0]);
                int k12 = parseInt(as34[1]);
                GameMain.fighters[k13].level = (byte)k12;
            } else
            if (s.equals("changeBGM"))
            {
                String as35[] = split(split(as[0], " ")[1], ",");
                parseInt(as35[0]);
                if (parseInt(as35[1]) == 0);
            } else
            if (s.equals("randomEquip"))
                ;
            else
            if (s.equals("randomItem"))
                ;
            else
            if (s.equals("chargePoint"))
            {
                // Opens menu N only while GameCanvas.flags[N] is still 0.
                int l13 = parseInt(split(as[0], " ")[1]);
                if (GameCanvas.flags[l13] == 0)
                    GameCanvas.selectMenu(l13);
            } else
            if (s.equals("showGame"))
                GameMain.displayReady = parseBoolean(split(as[0], " ")[1]);
            else
            if (s.equals("screenFlash"))
                GameMain.showFps = parseBoolean(split(as[0], " ")[1]);
            else
            if (s.equals("setStatus"))
            {
                String as36[] = split(split(as[0], " ")[1], ",");
                int i14 = parseInt(as36[0]);
                byte byte1 = (byte)parseInt(as36[1]);
                GameMain.npcs[i14].setCommandState(byte1);
            } else
            if (s.equals("stopBomb"))
                monstersFrozen = parseBoolean(split(as[0], " ")[1]);
            else
            if (s.equals("screenWhite"))
            {
                String as37[] = split(split(as[0], " ")[1], ",");
                // A non-zero second field flashes red (0xff0000); zero flashes white.
                GameMain.startFlash(parseInt(as37[0]), parseInt(as37[1]) != 0 ? 0xff0000 : 0xffffff);
            } else
            if (s.equals("setPricePro"))
                GameCanvas.pricePercent = parseInt(split(as[0], " ")[1]);
            else
            if (s.equals("shake"))
                GameMain.shakeTimer = parseInt(split(as[0], " ")[1]);
            else
            if (s.equals("game1"))
                split(as[0], " ");
            else
            if (s.equals("game2"))
                split(as[0], " ");
            else
            if (s.equals("setInfo"))
            {
                String as39[] = split(split(as[0], " ")[1], ",");
                MapScreen.markerX = parseInt(as39[0]);
                MapScreen.markedId = parseInt(as39[1]);
                MapScreen.markerY = parseInt(as39[2]);
            } else
            if (s.equals("stopBattle"))
                BattleScreen.battleFinished = parseBoolean(split(as[0], " ")[1]);
            else
            if (s.equals("fullHp"))
                GameMain.restoreFighters();
            else
            if (s.equals("shopMax"))
                GameCanvas.difficulty = (byte)parseInt(split(as[0], " ")[1]);
            else
            if (s.equals("setRunXY"))
            {
                // setRunXY NPC,X1,Y1,X2,Y2,... stores (length-1)/2 points. "3,10,20,30,40" gives
                // NPC 3 the points (10,20) and (30,40), and an unpaired trailing value is ignored.
                String as40[] = split(split(as[0], " ")[1], ",");
                int l2 = parseInt(as40[0]);
                GameMain.npcs[l2].pathPoints = new short[(as40.length - 1) / 2][2];
                for (int l3 = 0; l3 < GameMain.npcs[l2].pathPoints.length; l3++)
                {
                    GameMain.npcs[l2].pathPoints[l3][0] = (short)parseInt(as40[1 + l3 * 2]);
                    GameMain.npcs[l2].pathPoints[l3][1] = (short)parseInt(as40[2 + l3 * 2]);
                }

            } else
            if (s.equals("changeModle"))
            {
                String as41[] = split(split(as[0], " ")[1], ",");
                int i4 = parseInt(as41[0]);
                int l5 = parseInt(as41[1]);
                GameMain.npcs[i4].spriteType = (byte)l5;
                // The image is looked up by "s" followed by the model number, e.g. "s12".
                GameMain.npcs[i4].imageIndex = GameMain.imageIndex((new StringBuffer()).append("s").append(l5).toString());
            } else
            if (s.equals("setDecState"))
            {
                String as42[] = split(split(as[0], " ")[1], ",");
                int j4 = parseInt(as42[0]);
                int j5 = parseInt(as42[1]);
                // Writes slot 4 of a monster entry, the same slot that decState[n] reads in
                // conditions.
                MapScreen.monsterEntries[j4][4] = (short)j5;
            } else
            if (s.equals("setMotion"))
            {
                String as43[] = split(split(as[0], " ")[1], ",");
                int k4 = parseInt(as43[0]);
                int k5 = parseInt(as43[1]);
                GameMain.npcs[k4].motionType = (byte)k5;
            } else
            if (s.equals("getDistance"))
            {
                String as44[] = split(split(as[0], " ")[1], ",");
                int i5 = parseInt(as44[0]);
                int k6 = parseInt(as44[1]);
                // Stored in GameMain.lastDistance, which conditions read as distance.
                GameMain.lastDistance = GameMain.npcDistance(i5, k6);
            } else
            if (s.equals("checkHit"))
            {
                String as45[] = split(split(as[0], " ")[1], ",");
                int j5 = parseInt(as45[0]);
                int l6 = parseInt(as45[1]);
                // Stored in GameMain.lastInRange, which parseBoolean reports as eyeSideHit.
                GameMain.lastInRange = GameMain.npcInRange(j5, l6);
            }
            // Finishes the entry: it becomes end and the cursors move on, which may end enclosing
            // blocks.
            jumpTo(as[2]);
        }
    }

    /**
     * Moves the current NPC from state -2 to -1 and restarts its animation at frame 0; any other
     * state is left alone.
     */
    public static void resetActionIfDone()
    {
        if (GameMain.npcs[GameMain.currentNpc].curState == -2)
        {
            GameMain.npcs[GameMain.currentNpc].setCommandState(-1);
            GameMain.npcs[GameMain.currentNpc].animIndex = 0;
        }
    }

    /**
     * Records a scene change without performing it; applyPendingScene later uses these values.
     */
    public static void setPendingScene(int i, int j, int k, int l, boolean flag)
    {
        pendingSceneId = i;
        pendingX = j;
        pendingY = k;
        pendingDir = l;
        scenePending = true;
        sceneFlag = flag;
    }

    /**
     * Clears scenePending first, then sets the arrival point and direction before requesting the
     * scene.
     */
    public static void applyPendingScene()
    {
        scenePending = false;
        GameMain.setTarget(pendingX, pendingY, pendingDir, sceneFlag);
        GameMain.requestScene(pendingSceneId);
    }

    /**
     * Raises the break flag and records battle result 1, which parseBoolean reports as isWin.
     */
    public static void requestBreakBattle()
    {
        breakBattle = true;
        BattleScreen.battleResult = 1;
    }

    /**
     * Splits on s1, trims each piece and drops empty ones. Example: "a, b,,c\r" split on "," gives
     * {"a","b","c"}.
     */
    public static String[] splitTokens(String s, String s1)
    {
        Vector vector = new Vector();
        int i = 0;
        boolean flag = false;
        while (!flag) 
        {
            int j = s.indexOf(s1, i);
            if (j == -1)
            {
                flag = true;
                j = s.length();
            }
            int k = j;
            // A carriage return just before a separator or the end of the string is cut off.
            if (j > 0 && s.charAt(j - 1) == '\r')
                k--;
            String s2 = s.substring(i, k).trim();
            if (!s2.equals(""))
                vector.addElement(s2);
            // Moves one past the separator's first character, which suits the one-character
            // separators used here.
            i = j + 1;
        }
        String as[] = new String[vector.size()];
        vector.copyInto(as);
        vector = null;
        return as;
    }

    /**
     * Returns the text up to the first space, or the whole text when there is none.
     */
    private String getCommandName(String s)
    {
        String s1;
        if (s.indexOf(' ') != -1)
            s1 = s.substring(0, s.indexOf(' '));
        else
            s1 = s.substring(0, s.length());
        return s1;
    }

    /**
     * Same as splitTokens, so empty tokens are dropped here too.
     */
    public static String[] split(String s, String s1)
    {
        return splitTokens(s, s1);
    }

    /**
     * Steps the tree once and reports whether the root has ended, clearing EventData.currentScript
     * at that point. Unlike update, it neither tests the trigger nor resets the tree.
     */
    public boolean isFinished()
    {
        runBlock(block);
        if (((String)block.elementAt(1)).equals("end"))
        {
            EventData.currentScript = null;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Goes through parseIntValue, so a script field may be a variable name or event[n] as well as
     * a literal.
     */
    public static int parseInt(String s)
    {
        return parseIntValue(s);
    }

    /**
     * Literals only; a name throws NumberFormatException.
     */
    public static short parseShort(String s)
    {
        return Short.parseShort(s);
    }

    /**
     * Returns 0 for equal strings and 1 otherwise, never a negative value.
     */
    private int compareCode(String s, String s1)
    {
        return s.equals(s1) ? 0 : 1;
    }

    /**
     * Returns the text from the first space, keeping that space, up to the first carriage return
     * or the end.
     */
    private String getArgument(String s)
    {
        int i = s.indexOf(' ');
        int j = s.indexOf('\r');
        if (j == -1)
            j = s.length();
        return s.substring(i, j);
    }

    private static int findLogicalOp(String s)
    {
        int i = 0;
        for (int j = 0; j < s.length(); j++)
        {
            char c = s.charAt(j);
            if (c == '(')
                i++;
            else
            if (c == ')')
                i--;
            if (j > 0 && i == 0 && (c == '&' || c == '@'))
                return j;
        }

        return -1;
    }

    /**
     * Compares two operands at the last of >, <, = or ~ in the text, where ~ means not equal. Each
     * side is read with parseIntValue, so no arithmetic is allowed; "event[3]~0" is true when
     * eventFlags[3] is non-zero. With no operator, the text is a name for parseBoolean; if it
     * holds a '!', the first character is dropped and the result is inverted.
     */
    private static boolean evaluateComparison(String s)
    {
        int i = -1;
        for (int j = 0; j < s.length(); j++)
        {
            char c = s.charAt(j);
            if (c == '>' || c == '<' || c == '=' || c == '~')
                i = j;
        }

        if (i == -1)
        {
            boolean flag = s.indexOf('!') != -1;
            if (flag)
                return !parseBoolean(s.substring(1, s.length()));
            else
                return parseBoolean(s);
        }
        String s1 = s.substring(0, i);
        String s2 = s.substring(i + 1, s.length());
        boolean flag1 = false;
        switch (s.charAt(i))
        {
        case '>': // '>'
            flag1 = parseIntValue(s1) > parseIntValue(s2);
            break;

        case '<': // '<'
            flag1 = parseIntValue(s1) < parseIntValue(s2);
            break;

        case '=': // '='
            flag1 = parseIntValue(s1) == parseIntValue(s2);
            break;

        case '~': // '~'
            flag1 = parseIntValue(s1) != parseIntValue(s2);
            break;
        }
        return flag1;
    }

    /**
     * Strips one pair of brackets that spans the whole text after any leading '!' marks. An even
     * count of '!' removes the marks and the brackets. An odd count sets negated and keeps the
     * brackets, so "!(x)" returns "(x)" and the caller strips them on its next pass. Text without
     * a '(' after the marks comes back unchanged with negated false.
     */
    private static String unwrapParens(String s, int i, int j)
    {
        String s1 = s.substring(i, j);
        int k = 0;
        negated = false;
        int l = 0;
        for (int i1 = 0; i1 < s1.length(); i1++)
        {
            if (s1.charAt(i1) != '!' || i1 != l)
                break;
            l++;
        }

        if (s1.charAt(l) == '(')
        {
            k++;
            for (int j1 = l + 1; j1 < s1.length(); j1++)
            {
                char c = s1.charAt(j1);
                if (c == '(')
                    k++;
                else
                if (c == ')')
                    k--;
                // Depth reaching zero before the last character means these brackets do not span
                // the whole text, as in "(a)&(b)", which is returned unchanged.
                if (k != 0 || j1 >= s1.length() - 1)
                    continue;
                return s1;
            }

            negated = l % 2 != 0;
            if (negated)
                return s1.substring(l, s1.length());
            else
                return s1.substring(l + 1, s1.length() - 1);
        } else
        {
            return s1;
        }
    }

    /**
     * Evaluates a spaceless condition. The first top-level & or @ splits it, and both halves are
     * evaluated, so "a&b@c" means a & (b @ c). Without such an operator, text still holding &, @
     * or ( goes round again, and plain text goes to evaluateComparison. It is synchronized because
     * negated is a shared static.
     */
    public static synchronized boolean evaluateCondition(String s)
    {
        int i = 0;
        boolean flag = false;
        int j1 = 120;
        int j = 0;
        String s1 = s;
        String s2 = unwrapParens(s1, 0, s1.length());
        // negated is copied at once because recursive calls overwrite it.
        boolean flag1 = negated;
        int k = findLogicalOp(s2);
        if (k == -1)
        {
            boolean flag2 = false;
            for (int l = 0; l < s2.length(); l++)
            {
                char c1 = s2.charAt(l);
                if (c1 == '&' || c1 == '@' || c1 == '(')
                {
                    flag2 = true;
                    break;
                }
            }

            // Example "!(event[2]=1)@temp>3": the @ splits it, and the left half unwraps to
            // "(event[2]=1)" with negation set. That half recurses to the comparison and is
            // inverted, so the whole is !(eventFlags[2]==1) || tempValue>3.
            if (flag2)
            {
                if (flag1)
                    return !evaluateCondition(s2);
                else
                    return evaluateCondition(s2);
            }
            if (flag1)
                return !evaluateComparison(s2);
            else
                return evaluateComparison(s2);
        }
        boolean flag3 = evaluateCondition(s2.substring(0, k));
        char c2 = s2.charAt(k);
        // Both halves are always evaluated before the operator is applied; there is no
        // short-circuit.
        boolean flag4 = evaluateCondition(s2.substring(k + 1, s2.length()));
        switch (c2)
        {
        case 38: // '&'
            flag = flag3 && flag4;
            break;

        case 64: // '@'
            flag = flag3 || flag4;
            break;
        }
        return flag;
    }

    /**
     * Same shape as unwrapParens, but strips leading '^' marks. Any number of them sets negative,
     * and they are kept in the returned text, so "^5" returns "^5" with negative true. Plain text
     * with no parentheses comes back unchanged.
     */
    private static String unwrapMinusMarks(String s, int i, int j)
    {
        String s1 = s.substring(i, j);
        int k = 0;
        negative = false;
        int l = 0;
        int i1 = 0;
        do
        {
            if (i1 >= s1.length())
                break;
            if (s1.charAt(i1) != '^' || i1 != l)
                break;
            l++;
            negative = true;
            i1++;
        } while (true);
        // Any count of marks sets negative, not only an odd one, and the text returned starts
        // after the marks. "^5" comes back as "5" and "^(2+3)" as "(2+3)", both with negative
        // true, while "(2+3)" alone loses its brackets.
        if (s1.charAt(l) == '(')
        {
            k++;
            for (int j1 = l + 1; j1 < s1.length(); j1++)
            {
                char c = s1.charAt(j1);
                if (c == '(')
                    k++;
                else
                if (c == ')')
                    k--;
                if (k != 0 || j1 >= s1.length() - 1)
                    continue;
                return s1;
            }

            if (negative)
                return s1.substring(l, s1.length());
            else
                return s1.substring(l + 1, s1.length() - 1);
        }
        if (negative)
            return s1.substring(l, s1.length());
        else
            return s1;
    }

    /**
     * Returns the first of + - * / % at bracket depth zero, position 0 included, or -1. In
     * "(1+2)*3" it returns 5.
     */
    private static int findArithOp(String s)
    {
        int i = 0;
        for (int j = 0; j < s.length(); j++)
        {
            char c = s.charAt(j);
            if (c == '(')
                i++;
            else
            if (c == ')')
                i--;
            if (i == 0 && (c == '+' || c == '-' || c == '*' || c == '/' || c == '%'))
                return j;
        }

        return -1;
    }

    /**
     * Recursive integer evaluator: + - * / % split at the first top-level operator, so "10-2-3"
     * evaluates as 10-(2-3)=11 and "2*3+4" as 2*(3+4)=14. A leading '^' marks negation, because
     * '-' is always treated as a binary operator. Shares the static negative flag, hence
     * synchronized.
     */
    private static synchronized int evaluateExpression(String s)
    {
        int i = 0;
        int j = 0;
        int k = 0;
        int l = 0;
        int j1 = 120;
        int k1 = 0;
        String s1 = s;
        String s2 = unwrapMinusMarks(s1, 0, s1.length());
        // Saved before recursion overwrites the static negative flag.
        boolean flag = negative;
        // Example "3*^2": the * at index 1 splits it, the right half "^2" comes back as -2, and
        // the product is -6.
        int i1 = findArithOp(s2);
        if (i1 == -1)
        {
            boolean flag1 = false;
            for (int j2 = 0; j2 < s2.length(); j2++)
            {
                char c1 = s2.charAt(j2);
                if (c1 == '+' || c1 == '-' || c1 == '*' || c1 == '/' || c1 == '%' || c1 == '^' || c1 == '(')
                {
                    flag1 = true;
                    break;
                }
            }

            // Text that has no top-level operator but still holds an operator, ^ or ( is a
            // bracketed group, such as "(2+3)" left after a ^ was stripped. It is evaluated again,
            // with the sign applied to the result.
            if (flag1)
            {
                if (flag)
                    return -evaluateExpression(s2);
                else
                    return evaluateExpression(s2);
            }
            if (flag)
                return -parseIntValue(s2);
            else
                return parseIntValue(s2);
        }
        int l1 = evaluateExpression(s2.substring(0, i1));
        char c2 = s2.charAt(i1);
        // A zero right side for / or % throws ArithmeticException, and / truncates toward zero as
        // Java int division does.
        int k2 = evaluateExpression(s2.substring(i1 + 1, s2.length()));
        switch (c2)
        {
        case 43: // '+'
            l = l1 + k2;
            break;

        case 45: // '-'
            l = l1 - k2;
            break;

        case 47: // '/'
            l = l1 / k2;
            break;

        case 42: // '*'
            l = l1 * k2;
            break;

        case 37: // '%'
            l = l1 % k2;
            break;
        }
        return l;
    }

    /**
     * Maps a trimmed name to a boolean. KEY_OK reads GameCanvas.okPressed, isWin tests battle
     * result 1, and eyeSideHit reads GameMain.lastInRange, which checkHit sets. Any other text,
     * numbers included, is false.
     */
    static boolean parseBoolean(String s)
    {
        String s1 = s.trim();
        if (s1.equals("true"))
            return true;
        if (s1.equals("false"))
            return false;
        if (s1.equals("KEY_OK"))
            return GameCanvas.okPressed;
        if (s1.equals("isWin"))
            return BattleScreen.battleResult == 1;
        if (s1.equals("eyeSideHit"))
            return GameMain.lastInRange;
        else
            return false;
    }

    /**
     * Only the name ac maps to text; any other name yields a visible error string in place of the
     * tag.
     */
    private String getStringValue(String s)
    {
        if (s.trim().equals("ac"))
            return "str1";
        else
            return "!!!error string!!!";
    }

    /**
     * Splits "event[7]" into {"event", "7"} using the first '[' and the first ']'; returns null
     * when there is no '['.
     */
    public static String[] parseArrayRef(String s)
    {
        int i = s.indexOf("[");
        if (i == -1)
            return null;
        String as[] = new String[2];
        as[0] = s.substring(0, i);
        as[1] = s.substring(i + 1, s.indexOf("]"));
        return as;
    }

    /**
     * The index is read with parseInt, so "event[temp]" indexes by the temp variable. An unknown
     * array name is printed and yields Integer.MAX_VALUE.
     */
    private static int getArrayValue(String as[])
    {
        String s = as[0];
        int i = parseInt(as[1]);
        if (s.equals("event"))
            return EventData.eventFlags[i];
        if (s.equals("decState"))
            return MapScreen.monsterEntries[i][4];
        System.out.println((new StringBuffer()).append("get array value error !!!   ").append(s).toString());
        return 0x7fffffff;
    }

    /**
     * Each element is a short pair {key, value}. Returns the value of the first pair whose key
     * equals i, or 0 when the vector is null or holds no match.
     */
    public static int lookupPair(Vector vector, int i)
    {
        if (vector == null)
            return 0;
        for (int j = 0; j < vector.size(); j++)
        {
            short aword0[] = (short[])(short[])vector.elementAt(j);
            if (aword0[0] == i)
                return aword0[1];
        }

        return 0;
    }

    /**
     * Only event can be written. The value is cast to a byte, so 300 is stored as 44 and 200 as
     * -56.
     */
    private void setArrayValue(String as[], int i)
    {
        String s = as[0];
        int j = parseInt(as[1]);
        if (s.equals("event"))
            EventData.eventFlags[j] = (byte)i;
        else
            System.out.println((new StringBuffer()).append("set array value error !!!    ").append(s).toString());
    }

    /**
     * Resolves an integer operand: a decimal literal first, then an array reference, then the
     * names temp, choice (any letter case), battleResult, money, distance and taskNum2. An unknown
     * name is printed and gives Integer.MAX_VALUE.
     */
    private static int parseIntValue(String s)
    {
        String s1 = s.trim();
        try
        {
            return Integer.parseInt(s1);
        }
        catch (NumberFormatException _ex) { }
            // Only NumberFormatException is caught, so every text that is not a plain decimal int,
            // including numbers beyond int range, falls through to the names below.
            String as[] = parseArrayRef(s1);
        if (as != null)
            return getArrayValue(as);
        if (s1.equals("temp"))
            return EventData.tempValue;
        if (s1.toLowerCase().equals("choice"))
            return GameCanvas.listIndex;
        if (s1.equals("battleResult"))
            return BattleScreen.battleResult;
        if (s1.equals("money"))
            return GameMain.gold;
        if (s1.equals("distance"))
            return GameMain.lastDistance;
        // Reads the quest count at GameCanvas.questIndex, which the addLog command sets.
        if (s1.equals("taskNum2"))
            return SpriteData.questCounts[GameCanvas.questIndex];
        System.out.println((new StringBuffer()).append("get int value error !!!     ").append(s1).toString());
        return 0x7fffffff;
    }

    /**
     * Evaluates the expression before looking at the target, so it runs even for a target name
     * that is then ignored. Only event[n] and temp are written, and for temp the expression is
     * evaluated a second time for the stored value.
     */
    private void assignValue(String s, String s1)
    {
        String as[] = parseArrayRef(s);
        int i = evaluateExpression(s1);
        if (as != null)
            setArrayValue(as, i);
        else
        if (s.equals("temp"))
            EventData.tempValue = evaluateExpression(s1);
    }

    /**
     * Copies the text outside angle brackets and replaces each <...> tag: "<int NAME>" becomes the
     * number from parseIntValue, "<str NAME>" the text from getStringValue, and any other tag is
     * dropped. Example: "Gold <int money>!" with 250 gold yields "Gold 250!".
     */
    private String formatText(String s)
    {
        StringBuffer stringbuffer = new StringBuffer();
        boolean flag = true;
        StringBuffer stringbuffer1 = new StringBuffer();
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '<')
            {
                flag = false;
                continue;
            }
            if (c == '>')
            {
                flag = true;
                String as[] = split(stringbuffer1.toString(), " ");
                if (as[0].equals("int"))
                    stringbuffer.append(parseIntValue(as[1]));
                else
                if (as[0].equals("str"))
                    stringbuffer.append(getStringValue(as[1]));
                stringbuffer1 = new StringBuffer();
            } else
            if (flag)
                stringbuffer.append(c);
            else
                stringbuffer1.append(c);
        }

        return stringbuffer.toString();
    }
}
