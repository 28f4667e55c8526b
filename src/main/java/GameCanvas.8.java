/*
 * Keeps the game's persistent data in a record store and draws the shared overlay pieces of the
 * canvas. World flags live in record 3; save slot n goes to record n + 1, written by
 * handleSaveStep over several calls. Step 2 captures the player position and a party summary, step
 * 3 opens the store, and step 4 serializes and writes the slot. The drawing helpers are the
 * sliding message box, the depth-sorted sprite queue, tiled panel frames, scrolling text and the
 * paged detail text. They share the static screenState, frameCount and message-box fields, so a
 * change to one screen can affect the others.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Main game canvas.
 */
public final class GameCanvas extends Canvas {

    /** Cached height of the base font; used to vertically center text. */
    public static int fontHeight = GameCanvas.baseFont.getHeight();
    protected static final byte ACTION_START = 1;
    int frameCounter = 0;
    /** Current screen id. */
    static byte screenState = -3;
    /** Frame counter for the current screen. */
    static int frameCount = 0;
    /** Action dispatched once the pending delay of the item list has run out. */
    static int pendingKey = 0;
    /** Global tick counter; paces the scrolling text. */
    public static int tickCount = 0;
    /**
     * Source of the party, fighters, NPCs, bags and target fields that saving reads.
     */
    GameMain game;
    /**
     * Checked by showNotify: assets are re-shown on screen 99 only once this is set.
     */
    static boolean initialized = false;
    static Assets assets = new Assets();
    /**
     * Countdown used by drawItemList: one tick is spent per draw before pendingKey runs.
     */
    static int delayTicks = 0;
    byte[][] _skillLib = {{1, 1, 3, 3}, {2, 2, 2, 0}, {4, 4, 4, 0}, {4, 4, 0, 0}};
    /**
     * Set while a delayed action waits in drawItemList; cleared once it has been dispatched.
     */
    boolean actionPending2 = false;
    byte[] byteBuffer;
    /**
     * Cleared when a save attempt fails.
     */
    boolean confirmFlag;
    static int keyValue;
    static byte stepCount = 15;
    /** Number of pages the current detail text splits into. */
    private int pageCount;
    /**
     * Divisor for pageCount in drawItemList; the lines actually drawn per page there are a
     * separate count of 7.
     */
    int itemsPerPage = 9;
    /**
     * Cleared by keyReleased whichever key comes up.
     */
    static boolean keyHeld;
    boolean upHeld = false;
    boolean downHeld = false;
    public static boolean exitRequested = false;
    int cursorX;
    int cursorY;

    /** Slide-in step of the message box. */
    public static byte lastKey;
    /** Lines shown by the message box. */
    public static String[] menuItems;
    /** {@code true} while the message box is shown. */
    public static boolean busy;
    /**
     * Number of sprites drawn in the last drawSorted pass, kept after the queue is emptied.
     */
    static int sortedSpriteCount;
    /** Screen to return to after the pause screen. */
    byte pendingScreen;

    /** Scrolling-text state -- frame offset for the drawScrollText sub-routine. */
    int scrollPos = 0;

    /** Source rects of the panel frame tiles: corner, vertical edge, horizontal edge. */
    byte[][] frameRects = {
            {0, 0, 16, 16},
            {16, 0, 16, 16},
            {32, 0, 16, 16}
    };

    /** Page of the detail text. */
    static int currentPage;
    /** Index of the current text entry. */
    static short seed;
    /**
     * Shared handle: each read or write opens it through openStore and closes it when done, so no
     * method can assume it is still open.
     */
    static RecordStore recordStore;

    /** {@code [slot][month, day, hour, minute]} -- saved-game timestamp columns. */
    static byte[][] archiveDates = new byte[GameCanvas.archiveCount][4];
    /** {@code [slot][partySlot]} -- party member ids at save time. */
    static byte[][] archiveMembers = new byte[GameCanvas.archiveCount][];
    /** {@code [slot][partySlot]} -- party member levels, parallel to {@code archiveMembers}. */
    static byte[][] archiveIcons = new byte[GameCanvas.archiveCount][];
    /** Wall-clock handle used by {@link #handleSaveStep} to stamp the save time. */
    Calendar calendar;
    /** Save-state machine step; see {@link #handleSaveStep}. */
    byte saveProgress;

    /** World flag array. */
    static byte[] p_worldFlags = new byte[20];
    /**
     * Written to every save slot together with difficulty2.
     */
    static byte difficulty = 5;
    static byte difficulty2;
    boolean toggled;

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
                    recordStore.addRecord(p_worldFlags, 0, p_worldFlags.length);
                    recordStore.closeRecordStore();
                }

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
            dis.read(p_worldFlags);
            System.out.println("data:: 2" + p_worldFlags[2]);
            //因为p_worldFlags是引用值所以不做返回值
            dis.close();
        } catch (InvalidRecordIDException re) {
            try {
                // When record 3 is missing, the current in-memory flags are appended as a new
                // record.
                recordStore.addRecord(p_worldFlags, 0, p_worldFlags.length);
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
            dos.write(p_worldFlags);
            byte[] data = baos.toByteArray();
            recordStore.setRecord(3, data, 0, data.length);
            baos.close();
            dos.close();
         } catch (InvalidRecordIDException re) {
            try {
               recordStore.addRecord(p_worldFlags, 0, p_worldFlags.length);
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
                            dos.writeShort(EventData.eventTable[i][j]);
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
                    dos.writeByte(difficulty2);

                    dos.writeByte(game.pendingArg);
                    dos.writeShort(seed);

                    dos.writeInt(game.gold);

                    // Written raw with no length prefix, so a reader must know the size of
                    // scratch.
                    dos.write(FighterData.scratch);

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
                        dos.writeShort(game.fighters[i].power);

                        for (j = 0; j < game.fighters[i].skills.length; j++) {
                            for (k = 0; k < game.fighters[i].skills[j].length; k++) {
                                dos.writeByte(game.fighters[i].skills[j][k]);
                            }
                        }
                        // A null table is written as length 0, so null and empty look the same in
                        // the saved data.
                        dos.writeByte(game.fighters[i].frameTable == null ? 0 : game.fighters[i].frameTable.length);
                        if (game.fighters[i].frameTable != null) {
                            for (k = 0; k < game.fighters[i].frameTable.length; k++) {
                                dos.writeByte(game.fighters[i].frameTable[k]);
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
     * interactCurrent.
     */
    public void keyReleased(int i) {
        keyHeld = false;
        upHeld = false;
        downHeld = false;
        exitRequested = false;
        switch (screenState) {
            default:
                break;
            case 7:
                game.interactCurrent(i);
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
            SpriteRenderer.drawSprites(new int[0]);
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
        game.npcs[game.currentNpc].isMoving = true;
        // Once advanceWipe reports done, the screen becomes 7. Maps 23 and 35 override that with
        // screens 13 and 14.
        if (frameCount >= 0 && advanceWipe()) {
            enterState((byte) 7);
            if (game.screen.mapId == 23) {
                enterState((byte) 13);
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
        if (screenState == 64) {
            // On screen 64 the slide holds at step 4 until lastKey differs from 4.
            if (lastKey < 4 || lastKey > 4) {
                lastKey++;
            }
        } else {
            lastKey++;
        }
        // When lastKey reaches 15, the box is reset and busy cleared. Screen 64 then moves to 22
        // if GameMain.resetPending is set, otherwise to 7.
        if (lastKey >= slideOffsets.length - 1) {
            lastKey = 0;
            busy = false;
            if (screenState == 64) {
                enterState(GameMain.resetPending ? (byte) 22 : (byte) 7);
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
            SpriteRenderer.drawSprite(graphics, SpriteRenderer.drawOrder[index]);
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
        if (screenState > 0 && screenState != 9 && screenState != 99) {
            pendingScreen = screenState;
            screenState = 9;
        }
        // Screen 99 re-shows assets, but only after initialization.
        if (screenState == 99 && initialized) {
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
        SpriteRenderer.fillPanel((byte) 1, x + 3, y + 3, tw - 6, th - 6, true, 20, 73018, layer);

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
            SpriteRenderer.drawTile(imgId,
                    x + dframes[0][2] + (i * dframes[0][2]), y, dframes[2], 20, (byte) 0, layer);     //top line
            SpriteRenderer.drawTile(imgId, x + dframes[0][2] + (i * dframes[0][2]), y + th - dframes[0][3], dframes[2],
                    20, (byte) 2, layer);    //bottom line
        }

        for (i = 0; i < bycolDrawCount; i++) {
            SpriteRenderer.drawTile(imgId, x, y + dframes[0][3] + (i * dframes[0][3]), dframes[1], 20, (byte) 0, layer);     //left line
            SpriteRenderer.drawTile(imgId, x + tw - dframes[0][2], y + dframes[0][3] + (i * dframes[0][3]), dframes[1], 20, (byte) 1, layer);     //right line
        }

        // The four corners use the dframes[0] rect, each with its own value for the argument that
        // follows 20.
        SpriteRenderer.drawTile(imgId, x, y, dframes[0], 20, (byte) 0, layer);     //top-left corner
        SpriteRenderer.drawTile(imgId, x + tw - dframes[0][2], y, dframes[0], 20, (byte) 1, layer);     //top-right corner
        SpriteRenderer.drawTile(imgId, x, y + th - dframes[0][3], dframes[0], 20, (byte) 2, layer);     //bottom-left corner
        SpriteRenderer.drawTile(imgId, x + tw - dframes[0][2], y + th - dframes[0][3], dframes[0], 20, (byte) 3, layer);     //bottom-right corner
    }

    /** Draws the paged detail text of the current entry. */
    void drawItemList(int x, int y) {
        // The panel origin is offset by (32, 58), and the text positions below repeat those
        // offsets.
        int xx = x + 32;
        int yy = y + 58;

        drawBackground();
        drawPanel(xx, yy, 1);
        drawSelector(4, xx, yy, 4);

        SpriteRenderer.fillPanel((byte) 1, xx + 5, yy + 25, 166, 154, true, 20, 8172427, 5);
        SpriteRenderer.fillPanel((byte) 1, xx + 10, yy + 30, 156, 144, true, 20, 16777215, 6);

        String[] splitLines = splitLines(FighterData.dialogLines[seed], 7);
        pageCount = (splitLines.length - 1) / itemsPerPage + 1;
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
        // Entries 2 and 29 add a progress line. Entry 2 shows scratch[seed] capped at 10 out of
        // 10; entry 29 shows flag 180 as 1 or 0 out of 1.
        if (seed == 2) {
            String string = "已消灭狼:" + Math.min(FighterData.scratch[seed], 10) + "/10";
            SpriteRenderer.drawText((byte) 4, string, x + 32 + 25, y + 58 + 70 + 50, 36, 51967, 10);

        } else if (seed == 29) {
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

}
