/*
 * Routes each key press on this MIDP Canvas to the handler for the screen held in the static byte
 * gameState. It changes screens through enterState, calls helpers on GameMain, GameMIDlet and
 * MenuWindow, or sets flags such as actionPending, scrollRequested and pendingAction for other
 * code to act on. Many screens share the same cursor fields, such as frameCount, entryIndex,
 * categoryIndex, lastCol and currentPage, so a handler usually resets the one it needs just before
 * or after switching. Before any dispatch, exitRequested and keyDown are set. The whole dispatch
 * is skipped while busy is true or inputDelay is positive.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Main game canvas. Key input is dispatched on the current screen state.
 */
public final class GameCanvas extends Canvas {

    /**
     * The left and right keys on screen 90 set this to 1 and the select key sets it to 2;
     * movingLeft tells which side the value 1 means.
     */
    static byte pendingAction = 0;
    protected static final byte ACTION_START = 1;
    /**
     * On screen 90, while this is true the left, right and 57 keys are ignored; only key 56 on
     * that screen clears it here.
     */
    boolean changed = false;
    boolean movingLeft = false;
    /**
     * Blocks further digit picks on screen 91 once one has been taken; keyPressed sets it but
     * never clears it.
     */
    boolean keyLatched = false;
    /**
     * Holds the first element of the cellCache cell picked on screen 91.
     */
    int selectMode = 0;
    /**
     * Index 0 to 8 of the digit picked on screen 91, counted row by row across the 3x3 cellCache.
     */
    int animFrame = 0;
    /**
     * Selects the handler in keyPressed; it starts at -3, so the first presses go to
     * Bootstrap.handleKey. Screen 9 also writes it directly from pendingScreen.
     */
    static byte gameState = -3;
    // State to return to when a sub-screen is closed
    static byte NO_ITEM_STATE = -3;
    /**
     * Serves as the menu cursor on many screens, each with its own range: 0 to 6 on screen 2, 0 to
     * 4 on screen 3, 0 to 2 on screen 92, 0 to difficulty-1 on screen 98 and 0 to
     * chapterNames.length-1 on screen 115. Screen -20 waits for it to reach 5, and screens 5 and 6
     * use it as a page index.
     */
    static int frameCount = 0;
    /**
     * Second cursor on screen 2, wrapping over 0 to 75.
     */
    static int phaseCount = 0;
    /**
     * The left and right keys on screen 4 keep this between 0 and 1.
     */
    public static byte soundOn;
    GameMain game;
    /**
     * Screen 4 sets this false with the right key and true with the left key; when it is true,
     * screens 9 and 12 call MenuWindow.reload or highlight.
     */
    static boolean initialized = false;
    static MenuWindow assets = new MenuWindow();
    byte nextState;
    /**
     * A 3x3 grid of pairs; keyPressed reads only the [row][col][0] entry, when a digit is picked
     * on screen 91.
     */
    int cellCache[][][] = new int[3][3][2];
    byte cellType;
    /**
     * On screen 25 the up and down keys keep this within 0 to 2 without wrapping; the tab keys
     * reset it to 0 when entering screen 25 from screens 26 and 28.
     */
    byte boardSeed = 0;
    byte cardIndex;
    byte cardCount;
    /**
     * When this is null, confirming on screen 25 shows a message and leaves keyPressed early.
     */
    byte cardSlots[][];
    byte entryIndex;
    byte entryCount;
    /**
     * Reset to 100 whenever option 0 on screen 92 opens screen 33.
     */
    static int gaugeValue = 100;
    byte optionIndex;
    byte optionCount;
    byte cardQuantity;
    byte categoryIndex;
    byte categoryCount;
    byte lastCol;
    /**
     * Wraps over the indices of GameMain.activeSlots on screens 31 and 40; reset to 0 on entering
     * screen 40.
     */
    byte targetIndex;
    /**
     * Screens 31, 35, 37, 39 and 82 set this on confirm; screen 40 instead stores the result of
     * game.canUseSkill here.
     */
    boolean actionPending;
    /**
     * The row cursor on screen 27, clamped to 0..detailCount-1; screen 40 uses it to index the
     * active fighter's frameTable.
     */
    byte bonusTimer;
    byte detailCount;
    boolean canEquip;
    byte currentPage2;
    boolean confirmFlag;
    /**
     * Clamped to 0..listItems.length-1 on screen 50; set to -1 when that list is cancelled.
     */
    static int listIndex;
    static String listItems[];
    static boolean listEnabled;
    static boolean scrollRequested;
    static byte cellSize = 15;
    /**
     * Upper bound for the page cursors on screens 5, 6, 65 and 99; valid pages run from 0 to
     * pageCount-1.
     */
    private int pageCount;
    /**
     * Set on every key press, including presses that are ignored while busy.
     */
    static boolean keyDown;
    /**
     * Keys -6, -5 and 53 set this before the busy and inputDelay checks, so it changes even when
     * the press is otherwise ignored; keyPressed never clears it.
     */
    public static boolean exitRequested = false;
    int cursorY;
    int cursorX;
    /**
     * On screen 64, any key changes a value of 4 to 10.
     */
    public static byte lastKey;
    public static boolean busy;
    /**
     * Screen to restore when -7 is pressed on screen 9; screen 7 stores 7 here before opening
     * screen 9.
     */
    byte pendingScreen;
    /**
     * Page cursor for screens 65 and 99, clamped to 0..pageCount-1.
     */
    static int currentPage;
    /**
     * keyPressed reads only index 1 and index 15, both on screen 98.
     */
    static byte flags[] = new byte[20];
    /**
     * Number of entries the cursor on screen 98 cycles through; with the default 5 it visits
     * indices 0 to 4, which matches the five entries of levelValues.
     */
    static byte difficulty = 5;
    /**
     * Option 2 on screen 98 compares fighter 0's level against Combatant.maxLevel minus this
     * value.
     */
    byte difficulty3 = 5;
    /**
     * Indexed by frameCount on screen 98 and passed to selectMenu; for example, option 0 selects 2
     * and option 4 selects 15.
     */
    int levelValues[] = {2, 3, 4, 5, 15};
    // Key input is ignored while this is positive
    static byte inputDelay;
    /**
     * Pressing -6 on the last page of screen 99 sets this; while it is set, -7 on that screen no
     * longer calls handleCommand.
     */
    boolean needsRedraw;
    /**
     * Reset to 0 whenever the chapter cursor on screen 115 moves.
     */
    byte fontIndex;

    /**
     * Canvas callback for key presses. The positive codes are the MIDP Canvas key constants: 48 to
     * 57 are KEY_NUM0 to KEY_NUM9 and 42 is KEY_STAR. Most negative codes are device-specific and
     * are paired here with a digit: -1 with 50, -2 with 56, -3 with 52, -4 with 54 and -5 with 53.
     */
    public void keyPressed(int key)
	{
		// Runs ahead of the busy and inputDelay test below, so these three keys always raise
		// exitRequested.
		switch (key) {
			case -6:
				case -5:
				case 53:
					exitRequested = true;
					break;
		}
		keyDown = true;
		// While busy is true or inputDelay is positive, every screen ignores the press and nothing
		// else in this method runs.
		if (!busy && inputDelay <= 0)
		{
			switch (gameState)
			{
			// Confirmation screen: -7 returns to NO_ITEM_STATE, and confirm moves to screen 21.
			case -53:
				switch (key)
				{
				case -7:
					enterState(NO_ITEM_STATE);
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
				SpriteRenderer.playSound(269);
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
					SpriteRenderer.playSound(271);
					SpriteRenderer.playSound(186);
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
			// Options screen. The right key clamps soundOn at 1, clears initialized and advances
			// the menu assets; the left key clamps soundOn at 0 and sets initialized.
			case 4:
				switch (key)
				{
				case -11:
				case -7:
					enterState(NO_ITEM_STATE);
					break;
				case -4:
				case 54:
					soundOn++;
					if (soundOn > 1)
						soundOn = 1;
					initialized = false;
					assets.next();
					break;
				case -3:
				case 52:
					soundOn--;
					if (soundOn < 0)
						soundOn = 0;
					initialized = true;
					// If a menu is open, the left key closes it; otherwise the highlight depends
					// on whether NO_ITEM_STATE will return to screen 2 or screen 3.
					if (MenuWindow.activeMenu != null)
					{
						assets.close();
						break;
					}
					switch (NO_ITEM_STATE)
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
					enterState(NO_ITEM_STATE);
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
				game.dispatchNpcEvent(key);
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
						if (GameMain.npcs[GameMain.currentNpc].canInteract)
						{
							enterState((byte) 80);
							// Assigned after enterState returns, so enterState itself still sees
							// the previous nextState.
							nextState = 92;
						}
						break;
					case 42:
						if (GameMain.npcs[GameMain.currentNpc].canInteract)
						{
							enterState((byte) 65);
						}
						break;
					case 48:
						// Key 0 checks two pairs of switch and map; mapId cannot be both 23 and
						// 35, so at most one pair sets the cursor and opens screen 67.
						if (EventData.switches[53] == 1)
						{
							if (GameMain.screen.mapId == 23 && EventData.switches[233] == 0)
							{
								cursorY = 128;
								cursorX = 416;
								enterState((byte) 67);
							}
						}
						if (EventData.switches[112] == 1)
						{
							if (GameMain.screen.mapId == 35 && EventData.switches[234] == 0)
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
					// menu when initialized is true.
					gameState = pendingScreen;
					if (initialized)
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
						enterState(NO_ITEM_STATE);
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
					// When initialized is true, -7 also calls highlight(0), while confirm calls
					// only highlight(0, -1); both then go to screen -20.
					if (initialized)
					{
						MenuWindow.highlight(0);
						MenuWindow.highlight(0, -1);
					}
					enterState((byte) -20);
					break;
				case -6:
				case -5:
				case 53:
					if (initialized)
					{
						MenuWindow.highlight(0, -1);
					}
					enterState((byte) -20);
					break;
				default:
					break;
				}
				break;
			case 22:
				game.party.handleKey(key);
				break;
			// Equipment list. It is one of four tab screens: the right keys cycle 25 to 26 to 27
			// to 28 and back to 25, and the left keys go the other way.
			case 25:
				switch (key)
				{
				case -11:
				case -7:
					SpriteRenderer.playSound(76);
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
					SpriteRenderer.playSound(76);
					entryIndex = 0;
					enterState((byte) 26);
					break;
				case -3:
				case 52:
					SpriteRenderer.playSound(76);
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
						SpriteRenderer.playSound(157);
						enterState((byte) 33);
						break;
					}
					if (gameState != 38 && gameState != 36)
						break;
					// Back from screen 36 or 38 goes to screen 22 or screen 7, chosen by
					// GameMain.resetPending; back from screen 34 does nothing.
					enterState(GameMain.resetPending ? (byte) 22 : (byte) 7);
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
						SpriteRenderer.playSound(157);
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
						SpriteRenderer.playSound(157);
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
					SpriteRenderer.playSound(157);
					enterState((byte) 33);
					break;
				case -6:
				case -5:
				case 53:
					// Opens target selection only when canEquip is true and the active fighter,
					// looked up as fighters[activeSlots[stage]], has a frameTable.
					if (GameMain.fighters[GameMain.activeSlots[GameMain.stage]].frameTable != null && canEquip)
					{
						enterState((byte) 40);
						targetIndex = 0;
					}
					break;
				case -4:
				case 54:
					bonusTimer = 0;
					SpriteRenderer.playSound(157);
					enterState((byte) 28);
					break;
				case -3:
				case 52:
					bonusTimer = 0;
					SpriteRenderer.playSound(157);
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
					SpriteRenderer.playSound(270);
					enterState((byte) 33);
					break;
				case -4:
				case 54:
					SpriteRenderer.playSound(270);
					filterEquipable();
					cardIndex = 0;
					boardSeed = 0;
					enterState((byte) 25);
					break;
				case -3:
				case 52:
					SpriteRenderer.playSound(270);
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
					enterState(NO_ITEM_STATE);
					break;
				case -6:
				case -5:
				case 53:
					// categoryIndex runs from 0 to categoryCount. Index 1 behaves like index 2
					// when categoryCount is exactly 1; otherwise it calls runEventCase.
					switch (categoryIndex)
					{
					case 0:
						enterState((byte) 2);
						break;
					case 1:
						if (categoryCount == 1)
						{
							enterState((byte) 35);
							optionIndex = 1;
							lastCol = 0;
							break;
						}
						runEventCase();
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
						// The skill checked is the active fighter's frameTable entry at
						// bonusTimer, the row chosen on screen 27.
						actionPending = game.canUseSkill(
								GameMain.fighters[GameMain.activeSlots[GameMain.stage]],
								GameMain.skills[GameMain.fighters[GameMain.activeSlots[GameMain.stage]].frameTable[bonusTimer]],
								false);
					}
					break;
				case -2:
				case 56:
					// Wraps through the indices of GameMain.activeSlots.
					targetIndex = (byte) (targetIndex == GameMain.activeSlots.length - 1 ? 0 : targetIndex + 1);
					break;
				case -1:
				case 50:
					targetIndex = (byte) (targetIndex == 0 ? GameMain.activeSlots.length - 1 : targetIndex - 1);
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
					cardIndex = (byte) (cardIndex == cardCount - 1 ? cardCount - 1 : cardIndex + 1);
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
					GameMain.stage = cellType;
					enterState((byte) 28);
					break;
				case -2:
				case 56:
					cellType = (byte) (cellType == GameMain.activeSlots.length - 1 ? 0 : cellType + 1);
					break;
				case -1:
				case 50:
					cellType = (byte) (cellType == 0 ? GameMain.activeSlots.length - 1 : cellType - 1);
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
					// Cancel is honoured only when listEnabled is true, and listIndex -1 then
					// marks that nothing was chosen; confirm leaves for screen 7 with the
					// highlighted index kept.
					if (listEnabled)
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
					// Back returns to screen 7 when NO_ITEM_STATE is 7, otherwise to menu screen
					// 92.
					if (NO_ITEM_STATE == 7)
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
					enterState(NO_ITEM_STATE);
					break;
				case -6:
				case -5:
				case 53:
					switch (categoryIndex)
					{
					case 0:
						enterState(NO_ITEM_STATE);
						break;
					case 1:
						// Applies directly to the active fighter without opening a target screen.
						useOnFighter(GameMain.fighters[GameMain.activeSlots[GameMain.stage]]);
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
					findHitCell();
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
						randomizeBoard();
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
					SpriteRenderer.playSound(271);
					SpriteRenderer.playSound(194);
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
						gaugeValue = 100;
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
						if (flags[1] == 0 && GameMain.fighters[0].level > Combatant.maxLevel - difficulty3)
						{
							selectMenu(1);
							break;
						}
						if (game.anyFighterLow())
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
					GameMIDlet.instance.downloadResource(frameCount);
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

}
