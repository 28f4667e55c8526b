/*
 * Draws the shop, bag and equipment dialogs on a Canvas and applies their results to the game
 * state held in game. Each dialog method is redrawn every frame. It reads the selected three-byte
 * record {count, type flag, id} from a stock table, a filtered list or a bag Vector, prices it
 * from the item or equipment tables scaled by pricePercent, and draws a frame, texts and the
 * two-button pager. Once actionPending is true, the same call performs the buy, sell or equip,
 * shows a message, moves on through enterState or the party menu, and clears actionPending so the
 * action happens once. Rows with a count of 0 divert to NO_ITEM_STATE instead.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas {
    /**
     * Read once when the class loads; text y positions add fontHeight / 2 to the given offsets.
     */
    public static int fontHeight = baseFont.getHeight();
    protected static final byte MODE_ALT = 2;
    protected static final byte ACTION_START = 1;
    boolean changed = false;
    /**
     * State entered whenever the selected row has a count of 0.
     */
    static byte NO_ITEM_STATE = -3;
    // Animation tick used for the blinking corner markers
    public static int frameCounter = 0;
    GameMain game;
    // Index of the equipment slot being filled
    byte boardSeed = 0;
    /**
     * Position in cardSlots and cardTypes of the equipment selected for selling or equipping.
     */
    byte cardIndex;
    /**
     * For each filtered position, the value handed to useItem to take that equipment out of
     * equipBag.
     */
    byte[] cardTypes;
    /**
     * Filtered equipment rows, each {count, type flag, equipment id}; column 2 indexes
     * game.equips.
     */
    byte[][] cardSlots;
    // Equipment type accepted by each slot
    byte[] filterTypes = new byte[3];
    /**
     * Selected row in itemBag, bagSlots, gridA or cardStock, depending on the dialog; set back to
     * 0 after an inventory sale.
     */
    byte entryIndex;
    // Percentage applied to all listed prices
    static int pricePercent = 100;
    // Quantity chosen when selling
    byte optionIndex;
    byte lastFlag;
    /**
     * Equipment shop stock built by setItemStock, with rows {1, 0, id}.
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
    byte listCursor;
    /**
     * Last valid listCursor value, set to the button count minus one by the slot-grid methods.
     */
    byte fSizeCard;
    // Selected button of the two-button pager
    byte lastCol;
    // Set when the player confirmed the current dialog
    boolean actionPending;
    static int hintFrame;
    /**
     * Three 16 by 16 source rectangles side by side, passed to every drawFrame call.
     */
    byte[][] frameRects = {
            {0, 0, 16, 16},
            {16, 0, 16, 16},
            {32, 0, 16, 16}
    };
    static byte lastAction;
    boolean pendingConfirm;

    // Sell dialog for the selected equipment entry
    private void drawSellItem(int x, int y, int layer) {


        // The id in column 2 picks the equipment entry; column 0 is the count.
        byte byteA = cardSlots[cardIndex][0];

        byte byteB = cardSlots[cardIndex][1];

        byte byteC = cardSlots[cardIndex][2];
        // lastFlag keeps the count of the row shown last.
        lastFlag = byteA;

        if (byteA == 0) {
            enterState(NO_ITEM_STATE);
            return;
        }

        // Listed price is scaled by the percent with integer division, so byteP 50 at 80 percent
        // gives 4000 / 100 = 40.
        short price = (short) (game.equips[byteC].byteP * pricePercent / 100);
        String name = game.equips[byteC].byteE;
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
            game.largeGold += Math.max(1, (price * optionIndex));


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
        lastFlag = byteA;

        if (byteA == 0) {
            enterState(NO_ITEM_STATE);
            return;
        }

        // Uses the same price rule as equipment, but takes the cost field from the item table.
        short price = (short) (game.items[byteC].cost * pricePercent / 100);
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


            game.largeGold += Math.max(1, (price * optionIndex));
            // The message names the item and the quantity sold.
            showMessage(new String[]{"\u51fa\u552e" + name + "\u00d7" + optionIndex});

            // Unlike the equipment sale, the bag position itself goes to useItem.
            game.useItem(entryIndex, optionIndex, (byte) 26, true, game.itemBag);

            entryIndex = 0;
            // When resetPending is set, the party menu opens instead of returning to state 26.
            if (game.resetPending) {
                game.party.openMenu((byte) 7);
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
    public void setItemStock(byte[] p0) {

        gridA = new byte[game.bagCapacity][3];
        for (int i = 0; i < p0.length; i++) {
            gridA[i][0] = 1;
            gridA[i][1] = 0;
            gridA[i][2] = p0[i];
        }
    }

    public void drawCardSlot(int x, int y, byte[][] slots, int layer) {

        // The table is drawn at a fixed offset of 32, 58 from the given origin.
        drawItemTable(x + 32, y + 58, slots, layer);
    }

    // Buy dialog for the selected equipment in the shop
    public void drawBuyItem(int x, int y, int layer) {

        byte count = gridA[entryIndex][0];

        byte type = gridA[entryIndex][1];

        byte itemId = gridA[entryIndex][2];

        // Empty rows are those past the end of the stock given to setItemStock.
        if (count == 0) {
            enterState(NO_ITEM_STATE);
            return;
        }

        short price = (short) (game.equips[itemId].byteP * pricePercent / 100);

        String name = game.equips[itemId].byteE;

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
                if (game.isValid(game.bagSlots)) {
                    if (game.largeGold >= price) {
                        game.largeGold -= price;

                        // The stock row itself, with count 1, is added to equipBag.
                        game.addToBag(gridA[entryIndex], game.equipBag);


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
            enterState(NO_ITEM_STATE);
            return;
        }

        short price = (short) (game.items[itemId].cost * pricePercent / 100);

        String name = game.items[itemId].name;

        int addX = 48;
        int addY = 128;
        drawFrame((short) 276, frameRects, x + addX, y + addY, 144, 64, 15062383, layer, false);

        // The total is for the chosen quantity, so cost 30 at 100 percent with cardQuantity 3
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
                if (game.isValid(game.bagSlots)) {
                    // The whole total is checked and deducted at once; price is a short, but the
                    // product is computed as an int.
                    if (game.largeGold >= (price * cardQuantity)) {
                        game.largeGold -= (price * cardQuantity);

                        // A new record carries the chosen quantity and type flag 1 into itemBag.
                        game.addToBag(new byte[]{cardQuantity, 1, itemId}, game.itemBag);


                        showMessage(new String[]{"\u4e70\u5165 " + name + "\u00d7" + cardQuantity});
                    } else {


                        showMessage(new String[]{"\u94b1\u4e0d\u591f\u4e86"});
                    }
                } else {

                    showMessage(new String[]{"\u5305\u88f9\u5df2\u7ecf\u6ee1\u4e86"});
                }

                // With resetPending set, the party menu opens; otherwise the dialog returns to
                // state 38.
                if (game.resetPending) {
                    game.party.openMenu((byte) 12);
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
        short price = (short) (game.items[byteC].cost * pricePercent / 100);
        String name = game.items[byteC].name;

        // The description is wrapped with width 8, and each line is drawn 20 pixels below the
        // last.
        for (int i = 0; i < wrapText(game.items[byteC].description, 8).length; i++) {

            SpriteRenderer.drawText((byte) 4, wrapText(game.items[byteC].description, 8)[i], x + 2, ((y + 31) + (fontHeight / 2) + (i * 20)), 36, 51967, layer);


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
        // only, as setItemStock and setCardStock build it.
        if (arrayCA[0][1] == 1) {
            price = (short) (game.items[arrayCA[index][2]].cost * pricePercent / 100);

            string = game.items[arrayCA[index][2]].name;
            for (int i = 0; i < wrapText(game.items[arrayCA[index][2]].description, 8).length; i++) {
                SpriteRenderer.drawText((byte) 4, wrapText(game.items[arrayCA[index][2]].description, 8)[i], x + 2, ((y + 31) + (fontHeight / 2) + (i * 20)), 36, 51967, layer);
            }

        } else if (arrayCA[0][1] == 0) {

            price = (short) (game.equips[arrayCA[index][2]].byteP * pricePercent / 100);

            string = game.equips[arrayCA[index][2]].byteE;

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

                SpriteRenderer.drawText((byte) 4, "+" + game.equips[arrayCA[index][2]].dodge, x + 11 + 30, (y + 36) + (fontHeight / 2), 36, 5708544, layer);
                SpriteRenderer.drawText((byte) 4, "+" + game.equips[arrayCA[index][2]].critical, x + 11 + 30, (y + 57) + (fontHeight / 2), 36, 5708544, layer);

            }

            // byteB is the value that placeCard compares with the character's level before
            // equipping.
            SpriteRenderer.drawText((byte) 4, "\u7b49\u7ea7", x + 23 + 60, (y + 36) + (fontHeight / 2), 36, 5708544, layer);
            SpriteRenderer.drawText((byte) 4, ": " + game.equips[arrayCA[index][2]].byteB, x + 6 + 55 + 60, (y + 36) + (fontHeight / 2), 36, 5708544, layer);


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
        SpriteRenderer.drawClip(288, x - 2, y - 2,
                leftSeq[frameCounter % leftSeq.length] * 8, 0, 8, 8,
                20, (byte) 0, layer);
        // Top-right corner
        SpriteRenderer.drawClip(288, x + w - 6, y - 2,
                leftSeq[frameCounter % leftSeq.length] * 8, 0, 8, 8,
                20, (byte) 1, layer);
        // Bottom-left corner
        SpriteRenderer.drawClip(288, x - 2, y + h - 6,
                leftSeq[frameCounter % leftSeq.length] * 8, 0, 8, 8,
                20, (byte) 2, layer);
        // Bottom-right corner
        SpriteRenderer.drawClip(288, x + w - 6, y + h - 6,
                leftSeq[frameCounter % leftSeq.length] * 8, 0, 8, 8,
                20, (byte) 3, layer);
    }

    private void drawSlotFrame(int x, int y, int layer) {
        // A 30 by 18 button built from three nested boxes, each one pixel inside the last.
        SpriteRenderer.drawBox((byte) 1, x, y, 30, 18, true, 20, 0, layer);
        SpriteRenderer.drawBox((byte) 1, x + 1, y + 1, 28, 16, true, 20,
                11631129, layer);
        SpriteRenderer.drawBox((byte) 1, x + 2, y + 2, 26, 14, true, 20,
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
        SpriteRenderer.drawClip(289, x + (15) - (11), y + (9) - (5), 0, 0, 23, 11, 20, (byte) 0, jys + 1);


        // Label rows are 11 pixels apart in the sheet. Two buttons use rows 0 and 22; three
        // buttons use 0, 11 and 22.
        if (n == 2) {
            SpriteRenderer.drawClip(289, x + (15) - (11), y + (9) - (5) + (9 * 2), 0, 22, 23, 11, 20, (byte) 0, jys + 1);
        } else if (n == 3) {
            SpriteRenderer.drawClip(289, x + (15) - (11), y + (9) - (5) + (9 * 2), 0, 11, 23, 11, 20, (byte) 0, jys + 1);
            SpriteRenderer.drawClip(289, x + (15) - (11), y + (9) - (5) + (9 * 4), 0, 22, 23, 11, 20, (byte) 0, jys + 1);
        }

        // The cursor box matches the innermost box of the button at listCursor.
        SpriteRenderer.drawBox((byte) 1, x + 2, y + (listCursor * 18) + 2, 26, 14, true, 20,
                62971, jys);
    }

    void drawDefaultSlots(int x, int y) {
        int addX = 32;
        int addY = 58;
        int jys = 10;
        byte n = 3;
        // There are always three buttons, so the cursor may reach index 2.
        fSizeCard = (byte) (n - 1);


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
            enterState(NO_ITEM_STATE);
            return;
        }

        int addX = 32;
        int addY = 58;

        int jys = 10;

        // The button count comes from the item's byteD through countSlots.
        int n = countSlots(byteB, byteC);
        fSizeCard = (byte) (n - 1);

        drawSlotGrid(x + addX + (100), y + addY + (60 * 2), n, jys);
    }

    int countSlots(byte itemA, byte itemB) {

        // byteD 1 or 3 gives three buttons and anything else gives two; the first argument is not
        // read.
        if (game.items[itemB].byteD == 1 || game.items[itemB].byteD == 3)
            return 3;
        return 2;
    }

    void discardItem() {

        // The decision reads bagSlots at entryIndex, while removal uses itemBag at the same index.
        byte byteA = game.bagSlots[entryIndex][0];

        byte byteB = game.bagSlots[entryIndex][1];

        byte byteC = game.bagSlots[entryIndex][2];

        // Type flag 0 with byteI false blocks the discard and only shows a message.
        if (byteB == 0 && !game.equips[byteC].byteI) {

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
        SpriteRenderer.drawBox((byte) 1, x + addX + 2 + (lastCol * (jys + 30)), y + 2, 26, 14, true, 20, 62971,
                layer);


        // Source y is 33 or 0 depending on curSqure, and the second clip takes the other value, so
        // the two buttons always show opposite labels.
        SpriteRenderer.drawClip(289,


                x + addX + (3), y + 3,

                0,

                curSqure == 0 ? 33 : 0,

                23,

                11,

                20, (byte) 0, layer);
        SpriteRenderer.drawClip(289,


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

        // If byteB is at or below the character's level, the equipment goes on; otherwise only a
        // message is shown.
        if (game.equips[cardSlots[cardIndex][2]].byteB <= activeChar.level) {
            // Column 0 of a skills row is 0 for an empty slot; filling the slot sets it to 1 and
            // stores the id in column 2.
            if (activeChar.skills[boardSeed][0] == 0) {
                activeChar.skills[boardSeed][0] = 1;
                activeChar.skills[boardSeed][2] = cardSlots[cardIndex][2];

                game.useItem(cardTypes[cardIndex], 1, (byte) 25, true, game.equipBag);

            } else {
                // The new id is saved before useItem changes equipBag.
                byte byteA = cardSlots[cardIndex][2];

                game.useItem(cardTypes[cardIndex], 1, (byte) 25, true, game.equipBag);


                // The worn piece goes back to equipBag as {its column 0, type flag 0, old id}.
                byte[] replaced = {activeChar.skills[boardSeed][0], 0, activeChar.skills[boardSeed][2]};

                game.addToBag(replaced, game.equipBag);

                activeChar.skills[boardSeed][2] = byteA;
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


}
