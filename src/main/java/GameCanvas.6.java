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
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {

    /**
     * Face 0, style 0 and size 8 are the MIDP system face, plain style and small size; fontHeight,
     * taken from this font, is both the row height of list menus and the per-character step in
     * dialogs.
     */
    protected static final Font baseFont = Font.getFont(0, 0, 8);
    public static int fontHeight = baseFont.getHeight();
    protected static final byte ACTION_SHOW_LOGO = 21;
    protected static final byte ACTION_MAIN_MENU = 41;
    protected static final byte ACTION_HELP_PAGE = -51;
    protected static final byte ACTION_DEFEAT = -52;
    protected static final byte ACTION_START = 1;
    /**
     * Starts at -3, which paint routes to Bootstrap.drawHelp on the first frame.
     */
    static byte screenState = -3;
    /**
     * Per-screen frame counter for the transition and loading animations, and also the current
     * page index on the help and about pages.
     */
    static int frameCount = 0;
    static int pendingKey = 0;
    public static int tickCount = 0;
    public static byte soundOn;
    GameMain game;
    static boolean initialized = false;
    static MenuWindow assets = new MenuWindow();
    /**
     * While above zero, drawArrows shows the pressed frame on the side chosen by pendingKey.
     */
    static int delayTicks = 0;
    byte[][] board = {
            {1, 1, 3, 3},
            {2, 2, 2, 0},
            {4, 4, 4, 0},
            {4, 4, 0, 0}
    };
    byte[][] gridA;
    byte[][] cardStock;
    byte bonusTimer;
    String currentText;
    static String titleText;
    static int listIndex;
    static String subtitle;
    static String[] listItems;
    /**
     * Parallel to lineColors: one single-character string per visible character of the current
     * dialog text.
     */
    static String[] lines;
    static char[] lineColors;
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
    static int counter;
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
    /**
     * Indexed by absolute help line number (page × itemsPerPage + row) to pick one of the three
     * help text colours.
     */
    int[] colorIndex = {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0};
    private int pageCount;
    int itemsPerPage = 9;
    public static boolean busy;
    boolean pauseRequested = false;
    /**
     * Three 16×16 source regions handed to drawFrame for every panel border.
     */
    byte[][] frameRects = {{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}};
    static byte[] flags = new byte[20];
    /**
     * Counted down by one per frame until it reaches 0, so it works as a frame countdown.
     */
    static byte lastAction;
    boolean needsRedraw;

    /**
     * The message box and effects are queued before the state's own content, and drawSorted runs
     * after every branch, including states that draw nothing.
     */
    protected void paint(Graphics graphics) {
        // Blinking prompts test tickCount % 3 == 0, so they switch colour every third frame.
        tickCount++;
        if (lastAction > 0) {
            lastAction--;
        }
        graphics.setFont(baseFont);
        if (busy) {
            drawMessageBox();
        }
        EffectQueue.drawEffects(graphics);
        this.game.tickEffect();
        switch (screenState) {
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
                centerOnHero(graphics);
                break;
            case 2:
                fillScreen(graphics, 0);
                drawIntro(graphics);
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
                this.game.updateAll();
                this.game.render(graphics);
                if (pauseRequested) {
                    screenState = 9;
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
                this.game.clearScreen();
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
                this.game.clearScreen();
                resetProgress(graphics);
                break;
            case 15:
                drawTransition(graphics);
                break;
            case 16:
                checkPartyLevels(graphics);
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
                this.game.party.updateMotion();
                this.game.party.enableMove();
                break;
            case 23:
                this.game.render(graphics);
                drawLoading();
                break;
            case 24:
                this.game.party.enableMove();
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
                drawEquipPanel(MapScreen.viewX, MapScreen.viewY, this.game.fighters[this.game.activeSlots[this.game.stage]]);
                break;
            case 29:
                drawInventorySlots(MapScreen.viewX, MapScreen.viewY);
                break;
            case 30:
                drawDiscardConfirm(MapScreen.viewX, MapScreen.viewY, 2);
                break;
            case 31:
                drawAllItemsPage(MapScreen.viewX, MapScreen.viewY, 2);
                handleEventChoice(MapScreen.viewX, MapScreen.viewY, 10);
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
                drawBuyItem(MapScreen.viewX, MapScreen.viewY, 10);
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
                drawSkillUse(MapScreen.viewX, MapScreen.viewY, GameMain.skills[this.game.fighters[this.game.activeSlots[this.game.stage]].skillSlots[bonusTimer]], 10);
                break;
            case 41:
                this.game.party.updateMotion();
                this.game.party.enableMove();
                confirmExit();
                break;
            case 42:
                resetLevel();
                break;
            case 50:
                drawListMenu(MapScreen.viewX, MapScreen.viewY, 5000);
                break;
            case 63:
                drawIntroScroll(MapScreen.viewX, MapScreen.viewY);
                break;
            case 64:
                // While a level reset is pending the party only gets enableMove instead of a full
                // render.
                if (GameMain.resetPending) {
                    this.game.party.enableMove();
                } else {
                    this.game.render(graphics);
                }
                drawMessageBox();
                break;
            case 65:
                drawItemList(MapScreen.viewX, MapScreen.viewY);
                break;
            case 67:
                this.game.updateAll();
                this.game.render(graphics);
                updateGameplay();
                break;
            case 80:
                clearScreen();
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
    private void checkPartyLevels(Graphics graphics) {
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
    private void centerOnHero(Graphics graphics) {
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
            MapScreen.setView(0, 0);
            if (this.game.sceneStep != 1) {
                String[] ss = splitLines(currentText, 11);
                for (int i = 0; i < ss.length; i++) {
                    SpriteRenderer.drawText((byte) 4, ss[i], 120, 30 + i * 20, 33, 16775337, 3);
                }
            } else {
                String[] strArr = this.helpTexts;
                currentText = strArr[GameMain.randomUpTo(this.helpTexts.length - 1)];
            }
            SpriteRenderer.drawTile(298, 41, 250, 0, 0, 157, 52, 20, (byte) 0, 3);
            // The bar fills in proportion to sceneStep out of 40: at step 20 it is 20 × 157 / 40 =
            // 78 px of the 157 px background bar.
            SpriteRenderer.drawTile(299, 41, 250, 0, 0, this.game.sceneStep * 157 / 40, 52, 20, (byte) 0, 4);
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
        SpriteRenderer.fillRect((byte) 1, bx + 2, by + 2 + listIndex * fontHeight, boxW - 4, fontHeight, true, 20, 150095, z);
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
        SpriteRenderer.drawSprite(16, x, y - 66, 20, (byte) 0, z);
        SpriteRenderer.drawSprite(16, x + 120, y - 66, 20, (byte) 1, z);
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
        counter = portrait;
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
        if (counter != 0) {
            short headIdx = GameMain.indexOfName(new StringBuffer().append("head").append(counter).toString());
            // On the right side the icon is placed so its right edge lies at x+238, mirrored by
            // transform 1.
            SpriteRenderer.drawIcon(headIdx, x + (headAlign == 0 ? 2 : 238 - SpriteRenderer.getIcon(headIdx).getWidth()), y + 320 - 65, 36, headAlign == 0 ? (byte) 0 : (byte) 1, z + 2);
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
     * Always returns to state 7, whether the dialog was opened through state 10 or state 24.
     */
    public static void closeDialog() {
        enterState((byte) 7);
    }

    // Grid of growing black squares, then picks the next state once the screen is covered.
    private void drawTransition(Graphics graphics) {
        // For frames 0 to 8 each 15 px cell gets a black square of side 2 × frameCount centred in
        // it, so at frame 8 the 16 px squares cover every cell.
        if (frameCount <= 8) {
            for (int row = 0; row < 320 / cellSize + 1; row++) {
                for (int col = 0; col < 240 / cellSize + 1; col++) {
                    SpriteRenderer.fillRect((byte) 1, MapScreen.viewX + col * cellSize + cellSize / 2 - frameCount, MapScreen.viewY + row * cellSize + cellSize / 2 - frameCount, frameCount * 2, frameCount * 2, true, 20, 0, 9999);
                }
            }
        } else {
            // After frame 8 the whole screen is black and the next state is chosen: 18 when the
            // game is busy, 42 or the defeat state 8 when a reset is pending, else 1.
            SpriteRenderer.fillRect((byte) 1, MapScreen.viewX, MapScreen.viewY, 240, 320, true, 20, 0, 9999);
            if (this.game.busy) {
                if (this.initialized) {
                    this.assets.play(0, -1);
                }
                enterState((byte) 18);
            } else if (this.game.resetPending) {
                if (BattleScreen.debugFlag) {
                    this.game.commitStats();
                    enterState((byte) 42);
                } else if (this.game.party.playersDefeated()) {
                    if (this.initialized) {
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
            this.game.startEffect(2, 16777215);
        }
        if (frameCount >= 6) {
            MapScreen.setView(0, 0);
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
     * Refreshes fighters, clears resetPending, recentres the view on the current NPC, restarts the
     * map's music when initialized, and sets every fighter with hp 0 or below back to 1 before
     * entering state 14.
     */
    private void resetLevel() {
        this.game.updateFighters();
        System.gc();
        this.game.resetPending = false;
        MapScreen mapScreen = this.game.screen;
        Actor[] actorArr = this.game.npcs;
        MapScreen.viewX = mapScreen.clampViewX(actorArr[GameMain.currentNpc].x + 8);
        MapScreen mapScreen2 = this.game.screen;
        Actor[] actorArr2 = this.game.npcs;
        MapScreen.viewY = mapScreen2.clampViewY(actorArr2[GameMain.currentNpc].y - 8);
        if (initialized) {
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
    private void confirmExit() {
        if (advanceWipe()) {
            enterState((byte) 22);
            this.game.party.setPhase((byte) 0);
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
                    SpriteRenderer.fillRect((byte) 1, MapScreen.viewX + slant * (bonusCount - col) + col * cellSize, MapScreen.viewY, Math.max(0, 12 - (bonusCount - col) * slant), 320, true, 20, 0, 9999);
                } else {
                    // Columns the wipe has not reached yet stay fully black across their 15 px.
                    SpriteRenderer.fillRect((byte) 1, MapScreen.viewX + col * cellSize, MapScreen.viewY, cellSize, 320, true, 20, 0, 9999);
                }
            }
            bonusCount++;
            return false;
        }
        // Also clears GameMain.showBanner before reporting completion.
        bonusCount = 0;
        GameMain.showBanner = false;
        return true;
    }

    /**
     * Once the wipe completes, enters state 16 and resets sceneStep to 0.
     */
    private void resetProgress(Graphics graphics) {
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

}
