/*
 * Draws the screens of a J2ME game canvas by queuing sprites, rectangles and text through
 * SpriteRenderer, each tagged with a layer number. The two minigames are drawn by drawPlayScreen
 * and drawTimerScreen, which also advance their own state on every call, so each call is one
 * frame. The other methods draw the intro scroll, menus, the exit screen, panels and fighter stat
 * bars. Many of them share static counters: frameCount is a scroll counter in one state and the
 * selected row in the menu and list states, and tickCount drives the blinking and wobbling. When a
 * timer runs out, the screen calls enterState and sets nextState.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
    /**
     * Line height of baseFont, used to centre the skip label vertically inside the intro's bottom
     * band.
     */
    public static int fontHeight = ((GameCanvas) null).baseFont.getHeight();
    protected static final byte ACTION_SHOW_LOGO = 21;
    protected static final byte ACTION_MAIN_MENU = 41;
    protected static final byte stateQuit = -50;
    /**
     * Picks the bar sprite's frame sequence in drawPlayScreen: 0 idle, 1 moving, 2 the single
     * frame 14. Any other value leaves no sequence, so only these three may be stored while that
     * screen runs.
     */
    static byte pendingAction = 0;
    protected static final byte ACTION_START = 1;
    int frameIndex = 0;
    int frameCounter = 0;
    /**
     * Horizontal offset of the bar within the play area. Movement keeps it between 0 and 154, in
     * steps of 4.
     */
    int barX = 60;
    /**
     * True while the line is going down or coming back up. Bar movement and board refills are
     * paused while it is set.
     */
    boolean changed = false;
    int selectedBlock = 0;
    int score = 0;
    boolean cursorOnBlock = false;
    boolean movingLeft = false;
    byte barSpeed = 4;
    /**
     * Current length of the line below the bar, in pixels. It is 0 when the line is fully
     * retracted.
     */
    int cursorRow = 0;
    int hitRow = 0;
    int column = 0;
    /**
     * Frames left in the play minigame. The HUD shows it divided by 10.
     */
    int rotation = 0;
    boolean keyLatched = false;
    /**
     * Frames left in the timer minigame. It works the same way as rotation.
     */
    int countdown = 0;
    int cleared = 0;
    int selectMode = 0;
    int animFrame = 0;
    int animStep = 0;
    static int frameCount = 0;
    public static int tickCount = 0;
    GameMain game;
    static MenuWindow assets = new MenuWindow();
    byte nextState;
    static int delayTicks = 0;
    /**
     * 4x4 grid of cell types for the play minigame. A type of 0 marks an emptied cell.
     */
    byte[][] board = {{1, 1, 3, 3}, {2, 2, 2, 0}, {4, 4, 4, 0}, {4, 4, 0, 0}};
    /**
     * 3x3 grid for the timer minigame; each entry is {type, flag}. A nonzero flag makes
     * randomizeCells skip that cell. The same int[2] is also drawAnimation's animation state.
     */
    int[][][] cellCache = new int[3][3][2];
    public static String introText;
    byte cellType;
    boolean actionPending2 = false;
    byte[] cardTypes;
    byte[] buffer;
    byte cardQuantity;
    String currentText;
    static boolean keyDown;
    byte[][] frameRects = {{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}};
    /**
     * Frame source rectangles {x, y, w, h} passed to drawFrame for the message and exit boxes.
     */
    static byte[] flags = new byte[20];
    public static final int MAX_LEVEL = 8;
    boolean needsRedraw;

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
        SpriteRenderer.drawAnimFrame((short) 198, x + offsetX + barX, y + offsetY + 57, FighterData.spriteFrames[0],
                FighterData.tileFrames[0][frameCounter], !movingLeft, stack + 2);
        if (changed) {
            if (!cursorOnBlock) {
                // The line grows by barSpeed per frame until it passes 15 + 35 * hitRow. For
                // hitRow 2 the limit is 85, so at speed 4 it stops at 88 after 22 frames and
                // empties board[2][column].
                cursorRow += barSpeed;
                if (cursorRow > 15 + 35 * hitRow) {
                    cursorOnBlock = true;
                    board[hitRow][column] = 0;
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
        } else if (countSpecialCells() == 0) {
            randomizeBoard();
        }
        drawCursor(x + offsetX + barX + 11 - 9, y + offsetY + 57 + cursorRow, stack + 3);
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
                drawCellIcon(x + offsetX + 7 + col * 45, y + offsetY + 57 + 20 + row * 35, board[row][col], stack + 2);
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
                    SpriteRenderer.drawClip(184, x - 16, y, type1Frames[0], 36, (byte) 0, layer + 1);
                } else if (state[1] >= 3 && state[1] < 20) {
                    SpriteRenderer.drawClip(184, x - 16, y, type1Frames[1], 36, (byte) 0, layer + 1);
                } else if (state[1] >= 20 && state[1] < 24) {
                    SpriteRenderer.drawClip(184, x - 16, y, type1Frames[0], 36, (byte) 0, layer + 1);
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
                    SpriteRenderer.drawClip(185, x - 11, y, type2Frames[0], 36, (byte) 0, layer + 1);
                } else if (state[1] >= 3 && state[1] < 12) {
                    SpriteRenderer.drawClip(185, x - 13, y, type2Frames[1], 36, (byte) 0, layer + 1);
                } else if (state[1] >= 12 && state[1] < 20) {
                    SpriteRenderer.drawClip(185, x - 13, y, type2Frames[2], 36, (byte) 0, layer + 1);
                } else if (state[1] >= 20 && state[1] < 24) {
                    SpriteRenderer.drawClip(185, x - 11, y, type2Frames[0], 36, (byte) 0, layer + 1);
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
                    SpriteRenderer.drawClip(181, x + 32 + animFrame % 3 * 58 + dx[animStep], y + 55 + animFrame / 3 * 37 + dy[animStep],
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
                        SpriteRenderer.drawClip(183, x + dx2[flashSequence[animStep]], y + dy2[flashSequence[animStep]], flashFrames[flashSequence[animStep]], 20, (byte) 0, layer + 1);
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
            SpriteRenderer.drawString((byte) 4, lines[i], MapScreen.viewX + 120, MapScreen.viewY + 320 + 20 + i * 19 - frameCount * 2, 33, 16775337, 2);
            i++;
        }
        if (++frameCount >= scrollEnd) {
            enterState((byte) 7);
        }
        SpriteRenderer.drawString((byte) 4, "跳过", x + 12, y + 320 - 10 + fontHeight / 2, 36, 16777215, 20);
    }

    private void drawSoundPrompt(Graphics g) {
        String[] b;
        fillScreen(g, 0);
        b = new String[]{"要打开声音吗？"};
        // A single centred prompt on a black screen. The two choices are shown as soft-key labels.
        SpriteRenderer.drawString((byte) 4, b[0], MapScreen.viewX + 120, MapScreen.viewY + 160, 0x20 | 1, 16777215, 50);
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
        MapScreen.setView(0, 0);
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
        SpriteRenderer.drawString((byte) 4, "正在退出游戏", x + offsetX + 70, y + offsetY + 12, 33, 16777215, 2);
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
        drawSoftKeyIcons(0, 1, true);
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
        drawSoftKeyIcons(0, 1, true);
        SpriteRenderer.drawImage(272, x + targetX + 2 + 42, y + targetY + 23 + frameCount * 21 + 25, 20, (byte) 0, 4);
        SpriteRenderer.drawRegion(186, x + targetX + 62, y + targetY + 23 + frameCount * 21 + 32, 50, frameCount * 14, 50, 14, 20, (byte) 0, 5);
        int i = 0;
        while (i < 5) {
            SpriteRenderer.drawRegion(186, x + targetX + 62, y + targetY + 23 + i * 21 + 32, 0, i * 14, 50, 14, 20, (byte) 0, 4);
            i++;
        }
    }

    public void drawMessage(String text) {
        // The banner uses layer 9999 for both box and text, higher than any other layer used here.
        drawFrame((short) 276, frameRects, MapScreen.viewX + 36, MapScreen.viewY + 5, 168, 24, 15062383, 9999, false);
        SpriteRenderer.drawString((byte) 4, text, MapScreen.viewX + 120, MapScreen.viewY + 17, 33, 7208956, 9999);
    }

    /**
     * The body is one 28 px half drawn normally and again with flag 1 at +28. While
     * party.isActive(index) is true, it alternates source x 0 and 28 every 2 ticks. Portrait image
     * characterId is nudged +2 for character 0, +1 for 2 and +5 for the others.
     */
    void drawPlayer(Combatant f, int x, int y, int index, int layer) {
        byte[] byte8Array = new byte[]{0, 0, 1, 1};
        SpriteRenderer.drawRegion(15, x, y, (game.party.isActive(index) ? byte8Array[tickCount % 4] : (byte) 0) * 28,
                0, 28, 43, 36, (byte) 0, layer);
        SpriteRenderer.drawRegion(15, x + 28, y, (game.party.isActive(index) ? byte8Array[tickCount % 4] : (byte) 0) * 28,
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
        SpriteRenderer.drawClip(117, x + 6, y + 5, barFrames[0], 20, (byte) 0, layer);
        SpriteRenderer.drawClip(117, x + 6, y + 17, barFrames[0], 20, (byte) 0, layer);
        SpriteRenderer.drawRegion(117, x + 1 + 6, y + 18, 1, 8, f.mp * 34 / f.maxMp, 5, 20, (byte) 0, layer);
        SpriteRenderer.drawRegion(117, x + 1 + 6, y + 5, 1, 14, f.hp * 34 / f.maxHp, 5, 20, (byte) 0, layer);
    }

    /**
     * Same layout as drawStatusBars on image 294, with a third row for power and bonus and 56 px
     * bars. The third bar is power * 56 / bonus, so bonus must be nonzero as well.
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
        SpriteRenderer.drawNumber(f.power, 294, 0, x + 20, y + 8 + 24, 6, 7, 0, 1, layer + 1);
        SpriteRenderer.drawNumber(f.bonus, 294, 0, x + 30, y + 8 + 24, 6, 7, 0, 3, layer + 1);
        SpriteRenderer.drawRegion(286, x, y, 0, 0, f.hp * 56 / f.maxHp, 9, 20, (byte) 0, layer);
        SpriteRenderer.drawRegion(286, x, y + 12, 0, 10, f.mp * 56 / f.maxMp, 9, 20, (byte) 0, layer);
        SpriteRenderer.drawRegion(286, x, y + 24, 0, 20, f.power * 56 / f.bonus, 9, 20, (byte) 0, layer);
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
        if (!game.resetPending && index <= 3) {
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
     * the row in cellType. The trailing block holds actionPending2 set until delayTicks has
     * counted down to 0, one tick per frame.
     */
    private void drawSlotScreen(int x, int y, int splashFrameCount) {
        drawBackground();
        int f1 = 32;
        int j = 58;
        drawPanel(x + f1, y + j, 0);
        drawBorder(285, x + f1, y + j + cellType * 62 - 1, 3);
        int i = 0;
        while (i < GameMain.activeSlots.length) {
            SpriteRenderer.drawImage(284, x + f1 + 2, y + j + i * 62, 20, (byte) 0, 2);
            drawStatsPanel(x + f1, y + j + i * 62, GameMain.fighters[GameMain.activeSlots[i]], 4);
            i++;
        }
        drawPageArrows(x + f1 + 80, y + j + 200, splashFrameCount);
        drawSoftKeyIcons(0, 1, true);
        if (actionPending2) {
            if (delayTicks > 0) {
                delayTicks--;
                return;
            }
            actionPending2 = false;
        }
    }
}
