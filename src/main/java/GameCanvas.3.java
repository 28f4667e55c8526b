/*
 * GameCanvas draws the equipment, stats and inventory screens of a Canvas-based game, and keeps
 * the list state those screens share. The filter and load methods build cursor-indexed lists from
 * GameMain.equipBag and GameMain.itemBag: cardSlots and cardTypes for equipment, listItems2 and
 * buffer for items. The draw methods then page through those lists using cardIndex or entryIndex,
 * and read stat and price data from the GameMain.equips and GameMain.items tables. Two of the
 * pages also run a deferred key action: a key is held in pendingKey while actionPending2 is set,
 * then acted on after delayTicks frames, which can leave the page through enterState.
 */
import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas {

    protected static final byte rowGap = 50;
    protected static final byte ACTION_START = 1;
    boolean changed = false;
    public static int fontHeight = baseFont.getHeight();
    static byte screenState = -3;
    static int pendingKey = 0;
    public static int frameCount = 0;
    GameMain game;
    static int delayTicks = 0;

    byte[][] board = {{1, 1, 3, 3}, {2, 2, 2, 0}, {4, 4, 4, 0}, {4, 4, 0, 0}};
    boolean actionPending2 = false;
    byte boardSeed = 0;
    byte equipType;
    byte cardIndex, pageCount2;
    byte[] cardTypes;
    byte[][] cardSlots;
    byte[] filterTypes = new byte[3];
    byte[][] listItems2;
    byte[] buffer;
    byte entryIndex;
    byte entryCount;
    /**
     * Used as a percentage on list prices, computed as price * gaugeValue / 100, so the default of
     * 100 leaves a price unchanged and 80 would turn a price of 50 into 40.
     */
    static int gaugeValue = 100;
    String currentText;
    static byte lastAction;
    boolean needsRedraw;

    /**
     * Places the level number, the stat block and the character portrait at fixed offsets from one
     * panel origin, so moving the origin moves all three together.
     */
    void drawStatsPanel(int panelX, int panelY, Combatant member, int sizeStep) {
        Painter.drawNumber(member.level, 292, 0, panelX + 100, panelY + 16, 8, 10, 0, 3, 4);
        drawStats(member, panelX + 111, panelY + 23, sizeStep);
        drawIcon(panelX + 19, panelY + 11, member, 4);
    }

    /**
     * Draws the same rectangle twice through Painter.drawFrame, first with the true flag and
     * statValue, then with the false flag and percent.
     */
    void drawBarPair(int barX, int barY, int barW, int barH, int statValue,
            int percent, int sizeStep) {
        Painter.drawFrame((byte) 1, barX, barY, barW, barH, true, 20, statValue,
                sizeStep);
        Painter.drawFrame((byte) 1, barX, barY, barW, barH, false, 20, percent, sizeStep);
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
        Painter.drawRegion(282, barX, barY + 1, 0, 0, 64, 9, 20, (byte) 0, sizeStep);
        // The fill width scales value into 60 pixels, e.g. value 25 of maxValue 100 gives 25 * 60
        // / 100 = 15 pixels; maxValue must not be zero.
        Painter.drawRegion(282, barX + 2, barY + 3, 0, 9 + 5 * row, (value * 60) / maxValue, 5, 20,
                (byte) 0, sizeStep);
    }

    private void drawPlaceholder(int placeX, int placeY, int newcolor, int width,
            int height, int usestep) {

    }

    /**
     * Portrait images are numbered consecutively from 278, so characterId 2 draws image 280.
     */
    void drawIcon(int iconX, int iconY, Combatant combatant, int iconSize) {
        Painter.drawImage(278 + combatant.characterId, iconX, iconY, 20, (byte) 0, iconSize);
    }

    /**
     * Draws the full stat page for one fighter and, on the frames after a key press, counts down
     * and runs the deferred action. It is meant to be called once per frame.
     */
    private void drawEquipPanel(int baseX, int baseY, Combatant actor) {
        int xMove = 32, yMove = 58;
        drawBackground();

        drawPanel(baseX + xMove, baseY + yMove, 1);
        Painter.drawImage(270, baseX + xMove + 6, baseY + yMove + 23, 20, (byte) 0, 3);
        drawSelector(0, baseX + xMove, baseY + yMove, 4);
        drawIcon(baseX + xMove + 19, baseY + yMove + 46, actor, 4);

        Painter.drawNumber(actor.level, 292, 0, baseX + xMove + 120, baseY + yMove + 51, 8,
                10, 0, 3, 5);
        // Draws three identical 5x7 glyphs, 14 pixels apart, beside the hp, mp and power rows.
        for (int i = 0; i < 3; i++) {
            Painter.drawRegion(294, baseX + xMove + 25 + 97, baseY + yMove
                    + 59 + 14 * i, 61, 0, 5, 7, 20, (byte) 0, 7);
        }
        // Each current/maximum pair shares a row, with the current value at x+148 and the maximum
        // at x+158; the rows are 14 pixels apart.
        Painter.drawNumber(actor.hp, 294, 0, baseX + 20 + 128,
                baseY + yMove + 66, 6, 7, 0, 1, 7);
        Painter.drawNumber(actor.maxHp, 294, 0, baseX + 30 + 128,
                baseY + yMove + 66, 6, 7, 0, 3, 7);

        Painter.drawNumber(actor.mp, 294, 0, baseX + 20 + 128,
                baseY + yMove + 66 + 14, 6, 7, 0, 1, 7);
        Painter.drawNumber(actor.maxMp, 294, 0, baseX + 30 + 128,
                baseY + yMove + 66 + 14, 6, 7, 0, 3, 7);

        Painter.drawNumber(actor.power, 294, 0, baseX + 20 + 128,
                baseY + yMove + 66 + 28, 6, 7, 0, 1, 7);
        Painter.drawNumber(actor.bonus, 294, 0, baseX + 30 + 128,
                baseY + yMove + 66 + 28, 6, 7, 0, 3, 7);

        // Bar widths scale each value into 56 pixels, e.g. hp 30 of maxHp 120 gives 30 * 56 / 120
        // = 14. Source rows 0, 10 and 20 give each bar its own strip.
        Painter.drawRegion(286, baseX + xMove + 97, baseY + yMove + 58, 0, 0,
                (actor.hp * 56) / actor.maxHp, 9, 20, (byte) 0, 6);
        Painter.drawRegion(286, baseX + xMove + 97, baseY + yMove + 72, 0, 10,
                (actor.mp * 56) / actor.maxMp, 9, 20, (byte) 0, 6);
        Painter.drawRegion(286, baseX + xMove + 97, baseY + yMove + 86, 0, 20,
                (actor.power * 56) / actor.bonus, 9, 20, (byte) 0, 6);

        Painter.drawNumber(actor.guard, 297, 0, baseX + xMove + 97,
                baseY + yMove + 122, 6, 8, 0, 3, 7);
        Painter.drawNumber(actor.evade, 297, 0, baseX + xMove + 97,
                baseY + yMove + 122 + 14, 6, 8, 0, 3, 7);
        Painter.drawNumber(actor.focus, 297, 0, baseX + xMove + 97,
                baseY + yMove + 122 + 28, 6, 8, 0, 3, 7);
        Painter.drawNumber(actor.spirit, 297, 0, baseX + xMove + 97,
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
                        Painter.releaseImage(270);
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
     * Shows the fighter's three equipped slots from actor.skills, where byte 0 of a row is the
     * count and byte 2 is the equip id. It then shows stats for the slot under boardSeed and a
     * two-per-page list of cardSlots below.
     */
    private void drawItemDetail(int baseX, int baseY, Combatant actor) {
        int xMove = 32, yMove = 58;
        drawBackground();

        drawPanel(baseX + xMove, baseY + yMove, 1);
        drawSelector(1, baseX + xMove, baseY + yMove, 4);
        Painter.drawImage(76, baseX + xMove + 4, baseY + yMove + 17, 20, (byte) 0, 3);
        drawArrows(-1, 1, true);

        // An empty slot (count 0) draws no name, leaving its row blank.
        for (int i = 0; i < actor.skills.length; i++) {
            byte count = actor.skills[i][0];
            byte equipId = actor.skills[i][2];

            if (count == 0) {
            } else {
                Painter.drawText((byte) 4,
                        GameMain.equips[equipId].name, baseX + xMove + 88,
                        91 + i * 23, 33, 0xFFEB7B, 5);
            }
        }

        // The pair of cursor images, the second drawn with transform 1, marks row boardSeed, and
        // the rows are 23 pixels apart.
        Painter.drawImage(160, baseX + xMove + 24, baseY + yMove + 21 + 23 * boardSeed, 20,
                (byte) 0, 4);
        Painter.drawImage(160, baseX + xMove + 88, baseY + yMove + 21 + 23 * boardSeed, 20,
                (byte) 1, 4);
        // Slot 0 shows attack and slot 1 shows defense, each on one line. Slot 2 shows firstBonus
        // and secondBonus on two lines. An empty slot shows 0 in every case.
        if (boardSeed == 0) {
            Painter.drawRegion(78, baseX + xMove + 14, baseY + yMove + 6 + 98, 0, 0, 23, 12,
                    20, (byte) 0, 4);

            short value = 0;
            if (actor.skills[boardSeed][0] == 0) {
            } else {
                value = GameMain.equips[actor.skills[boardSeed][2]].attack;
            }
            Painter.drawNumber(value, 295, 0, baseX + xMove + 54, baseY + yMove + 113, 6, 7, 0,
                    1, 6);
        } else if (boardSeed == 1) {

            Painter.drawRegion(78, baseX + xMove + 14, baseY + yMove + 6 + 98, 0, 24, 23, 12,
                    20, (byte) 0, 4);

            short value = 0;
            if (actor.skills[boardSeed][0] == 0) {
            } else {
                value = GameMain.equips[actor.skills[boardSeed][2]].defense;
            }
            Painter.drawNumber(value, 295, 0, baseX + xMove + 54, baseY + yMove + 113, 6, 7, 0,
                    1, 6);

        } else if (boardSeed == 2) {

            Painter.drawRegion(78, baseX + xMove + 14, baseY + yMove + 98, 0, 12, 23, 12,
                    20, (byte) 0, 4);
            Painter.drawRegion(78, baseX + xMove + 14, baseY + yMove + 111, 0, 36, 23,
                    12, 20, (byte) 0, 4);

            byte firstValue = 0;
            byte secondValue = 0;

            if (actor.skills[boardSeed][0] == 0) {
            } else {
                firstValue = GameMain.equips[actor.skills[boardSeed][2]].firstBonus;
                secondValue = GameMain.equips[actor.skills[boardSeed][2]].secondBonus;
            }

            Painter.drawNumber(firstValue, 295, 0, baseX + xMove + 54, baseY + yMove + 106, 6, 7, 0, 1,
                    6);
            Painter.drawNumber(secondValue, 295, 0, baseX + xMove + 54, baseY + yMove + 120, 6, 7, 0, 1,
                    6);

        }

        Painter.drawRegion(78, baseX + xMove + 90, baseY + yMove + 6 + 98, 0, 48, 23, 12, 20,
                (byte) 0, 4);

        // sharedBonus is shown for whichever slot is selected, in a second column at x+126.
        byte shared = 0;
        if (actor.skills[boardSeed][0] == 0) {
        } else {
            shared = GameMain.equips[actor.skills[boardSeed][2]].sharedBonus;
        }
        Painter.drawNumber(shared, 295, 0, baseX + xMove + 126, baseY + yMove + 113, 6, 7, 0, 1, 6);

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

            short price = (short) ((GameMain.equips[equipId].price * gaugeValue) / 100);

            Painter.drawText((byte) 4,
                    new StringBuffer().append(GameMain.equips[equipId].name)
                            .append("X").append(count).toString(),
                    baseX + xMove + 45,
                    baseY + yMove + 0 + 97 + 48 + fontHeight / 2 + (i - (cardIndex / perPage) * perPage)
                    * 22, 36, 0, 5);

        }

        // Only in states 32 and 83 are the comparison values, the row cursor and the scroll gauge
        // drawn. They read cardSlots[cardIndex], so cardIndex must lie inside cardSlots.
        if (screenState == 32 || screenState == 83) {
            drawCharacterButtons(actor, baseX + xMove, baseY + yMove, 6);

            Painter.drawImage(23, baseX + xMove + 28,
                    baseY + yMove + 0 + 35 + 100 + 22 * (cardIndex % perPage), 20,
                    (byte) 0, 4);
            Painter.drawImage(23, baseX + xMove + 75,
                    baseY + yMove + 0 + 35 + 100 + 22 * (cardIndex % perPage), 20,
                    (byte) 1, 4);

            // The gauge is given the cursor position against the last valid index,
            // cardSlots.length - 1.
            drawGauge(baseX + xMove + 145,
                    baseY + yMove + 138, 20, 40, cardIndex,
                    cardSlots.length - 1, 0x274E, 0x799CFF, 5);

        }
        drawPageArrows(baseX + xMove + 80, baseY + yMove + 200, 6);

    }

    /**
     * Draws the stats of the card under cardIndex in the layout of the slot under boardSeed, so
     * they line up with the equipped values drawn by drawItemDetail. The 6x7 glyph at source x 66,
     * with transform 4, is drawn before each value.
     */
    private void drawCharacterButtons(Combatant actor, int x, int y, int layer) {

        short attack = GameMain.equips[cardSlots[cardIndex][2]].attack;

        short defense = GameMain.equips[cardSlots[cardIndex][2]].defense;

        byte firstBonus = GameMain.equips[cardSlots[cardIndex][2]].firstBonus;
        byte secondBonus = GameMain.equips[cardSlots[cardIndex][2]].secondBonus;

        byte sharedBonus = GameMain.equips[cardSlots[cardIndex][2]].sharedBonus;

        if (boardSeed == 0) {

            Painter.drawRegion(295, x + 60, y + 112, 66, 0, 6, 7, 36, (byte) 4, layer);
            Painter.drawRegion(295, x + 136, y + 112, 66, 0, 6, 7, 36, (byte) 4, layer);

            Painter.drawNumber(attack, 295, 0, x + 80, y + 113, 6, 7, 0, 1, layer);

            Painter.drawNumber(sharedBonus, 295, 0, x + 156, y + 113, 6, 7, 0, 1, layer);
        } else if (boardSeed == 1) {

            Painter.drawRegion(295, x + 60, y + 112, 66, 0, 6, 7, 36, (byte) 4, layer);
            Painter.drawRegion(295, x + 136, y + 112, 66, 0, 6, 7, 36, (byte) 4, layer);

            Painter.drawNumber(defense, 295, 0, x + 80, y + 113, 6, 7, 0, 1, layer);

            Painter.drawNumber(sharedBonus, 295, 0, x + 156, y + 113, 6, 7, 0, 1, layer);

        } else if (boardSeed == 2) {

            Painter.drawRegion(295, x + 60, y + 98 + 8, 66, 0, 6, 7, 36, (byte) 4, layer);

            Painter.drawRegion(295, x + 60, y + 98 + 22, 66, 0, 6, 7, 36, (byte) 4, layer);

            Painter.drawRegion(295, x + 136, y + 112, 66, 0, 6, 7, 36, (byte) 4, layer);

            Painter.drawNumber(firstBonus, 295, 0, x + 80, y + 98 + 8, 6, 7, 0, 1, layer);
            Painter.drawNumber(secondBonus, 295, 0, x + 80, y + 98 + 22, 6, 7, 0, 1, layer);

            // In the two-value layout the shared bonus sits at x+149 instead of x+156.
            Painter.drawNumber(sharedBonus, 295, 0, x + 149, y + 113, 6, 7, 0, 1, layer);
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
        Painter.drawRegion(274, arrowX - 4, arrowY - ((frameCount % 4 < 2) ? 0 : 1),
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
            Painter.drawRegion(273, markX - 5 + ((frameCount % 4 < 2) ? ((direction == 3) ? -1 : 1)
                    : 0),
                    markY + 5, 0, 0, 10, 11, 36,
                    (direction == 3) ? (byte) 1 : (byte) 0, indexG);
        } else {
            // The vertical mark moves up one pixel for direction 0 and down one pixel for any
            // other value, with the same two-frame rhythm.
            Painter.drawRegion(273, markX - 5, markY + 5 + ((frameCount % 4 < 2) ? ((direction == 0) ? -1 : 1) : 0),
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
                    && (GameMain.items[entry[2]].kind == 2
                    || GameMain.items[entry[2]].kind == 3
                    || GameMain.items[entry[2]].kind == 1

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

        Painter.drawImage(157, offX + 6, offY + 19, 20, (byte) 0, usestep + 3);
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
                            * gaugeValue) / 100);

                    Painter.drawText((byte) 4,
                            GameMain.items[itembag[i][2]].name,
                            offX + 56, offY + 35 + fontHeight / 2 + (i - (entryIndex / perPage) * perPage)
                            * 22, 36, 0xFFEB7B, usestep + 5);

                }

                if (itembag[0][1] == 0) {

                    short price = (short) ((GameMain.equips[itembag[i][2]].price
                            * gaugeValue) / 100);

                    Painter.drawText((byte) 4,
                            GameMain.equips[itembag[i][2]].name, offX + 56,
                            offY + 35 + fontHeight / 2 + (i - (entryIndex / perPage) * perPage) * 22, 36,
                            0xFFEB7B, usestep + 5);

                }
            }
            // The detail box sits 75 pixels below the list top and describes the row under
            // entryIndex.
            drawListDetail(offX + 15, offY + 35 + 75, itembag, entryIndex,
                    usestep + 5);

            Painter.drawImage(23, offX + 28, offY + 24 + 22 * (entryIndex % perPage), 20,
                    (byte) 0, usestep + 4);
            Painter.drawImage(23, offX + 75, offY + 24 + 22 * (entryIndex % perPage), 20,
                    (byte) 1, usestep + 4);
        }

        // The gauge runs from 0 to entryCount - 1 and shows entryIndex within that range.
        drawGauge(offX + 145, offY + 28, 20, 60, entryIndex, entryCount - 1,
                0x274E, 0x799CFF, usestep + 5);

        drawPageArrows(offX + 80, offY + 200, usestep + 6);

    }

    /**
     * Lists GameMain.itemBag directly, three entries per page, showing each name with its count.
     * It runs the same deferred key handling as drawEquipPanel.
     */
    void drawAllItemsPage(int offX, int offY, int usestep) {

        int xMove = 32, yMove = 58;
        drawBackground();

        drawPanel(offX + xMove, offY + yMove, usestep + 1);

        drawSelector(2, offX + xMove, offY + yMove, usestep + 4);

        Painter.drawImage(157, offX + xMove + 6, offY + yMove + 19, 20, (byte) 0,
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

                    short price = (short) ((GameMain.items[id].price * gaugeValue) / 100);

                    Painter.drawText((byte) 4, new StringBuffer()
                            .append(GameMain.items[id].name)
                            .append("X").append(amount).toString(),
                            offX + xMove + 51, offY + yMove + 35 + fontHeight / 2 + (i - (entryIndex / perPage) * perPage)
                            * 22, 36, 0xFFEB7B, usestep + 5);

                }
            }
            drawItemList(offX + xMove + 15, offY + yMove + 35 + 75,
                    GameMain.itemBag, entryIndex, usestep + 5);

            Painter.drawImage(23, offX + xMove + 28, offY + yMove + 24 + 22 * (entryIndex % perPage), 20,
                    (byte) 0, usestep + 4);
            Painter.drawImage(23, offX + xMove + 75, offY + yMove + 24 + 22 * (entryIndex % perPage),
                    20, (byte) 1, usestep + 4);

            drawGauge(offX + xMove + 145, offY + yMove + 28, 20, 60, entryIndex,
                    GameMain.itemBag.size() - 1, 0x274E, 0x799CFF, usestep + 5);

        }

        drawPageArrows(offX + xMove + 80, offY + yMove + 200, usestep + 6);

        // a pressed key is handled once the delay has run out
        if (actionPending2) {
            if (delayTicks > 0) {
                delayTicks--;
            } else {
                // Key 92 releases image 157, the header image this page draws, before switching to
                // state 33.
                switch (pendingKey) {
                    case 92:
                        Painter.releaseImage(157);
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
    void drawPageArrows(int cx, int cy, int usestep) {
        Painter.drawImage(187, cx - 20, cy + 1, 36, (byte) 0, usestep + 1);

        Painter.drawImage(188, cx - 25, cy + 2, 36, (byte) 0, usestep);

        Painter.drawImage(188, cx + 10, cy + 2, 36, (byte) 1, usestep);

        Painter.drawNumber(GameMain.gold, 292, 0, cx - 8, cy, 8, 10, 0, 3, usestep + 1);

    }

    /**
     * A smaller footer: one image at the given point, with GameMain.gold drawn 16 pixels to its
     * right and one pixel higher.
     */
    void drawBackButton(int ex, int ey, int layer) {
        Painter.drawImage(189, ex, ey, 36, (byte) 0, layer);

        Painter.drawNumber(GameMain.gold, 292, 0, ex + 16, ey - 1, 8, 10, 0, 3, layer);

    }

}
