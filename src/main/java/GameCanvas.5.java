/*
 * Draws the menu screens of a party-based game on a fixed 240x320 canvas: party target lists,
 * skill pages, save slots, and the startup and ending screens. It also applies item and skill
 * effects to party members. Item use runs from runEventCase, which picks the next state from the
 * item's byteB, to handleEventChoice. That method draws the list through drawChoiceList, refuses
 * the item when the targets are already full, applies applyEventEffect, and then consumes the item
 * through game.useItem. Skills follow the same path through drawSkillUse and applySkill. Fields
 * such as actionPending, animStep2, entryIndex, bonusTimer and currentPage2 are set elsewhere and
 * read on every paint, so these draw methods also act as per-frame logic steps.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
    /**
     * Read once at class load and used to centre text vertically on its row in drawSkillList.
     */
    public static int fontHeight = baseFont.getHeight();
    protected static final byte ONE = 1;
    /**
     * Counts painted frames for the timed intro and ending screens. Each screen compares it
     * against its own limit (15, 20 or 30), so the count carries over from whatever value it
     * already holds.
     */
    static int frameCount = 0;
    /**
     * Key code acted on by drawCharacterDetail once actionPending2 is set and delayTicks has run
     * down.
     */
    static int pendingKey = 0;
    GameMain game;
    static int delayTicks = 0;
    boolean actionPending2 = false;
    byte auxState = 0;
    byte[] byteData;
    byte[] extraData;
    /**
     * Index into GameMain.itemBag of the item being used; byte 2 of that bag entry is in turn an
     * index into GameMain.items.
     */
    byte entryIndex;
    byte modeFlag;
    /**
     * Selected row in the party list. It indexes GameMain.activeSlots for single-target effects
     * and sets where the corner markers are drawn.
     */
    byte animStep2;
    /**
     * Set when a choice is confirmed and cleared when the effect is applied or refused, so one
     * confirmation leads to at most one application per paint.
     */
    boolean actionPending;
    /**
     * Index of the highlighted skill within the unit's frameTable; it also selects the page and
     * the scrollbar position.
     */
    byte bonusTimer;
    byte detailCount;
    boolean canEquip;
    byte currentPage2;
    boolean confirmFlag;
    /**
     * Three 16x16 source rectangles side by side, handed to drawFrame for every panel border.
     */
    byte[][] frameRects = {{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}};
    static byte archiveCount = 2;
    /**
     * Four bytes per save slot, shown as month, day, hour and minute. A slot is drawn as used only
     * when byte 1 is nonzero.
     */
    static byte[][] archiveDates = new byte[archiveCount][4];
    /**
     * Fighter indices per slot, parallel to archiveIcons, which holds the number drawn under each
     * member.
     */
    static byte[][] archiveMembers = new byte[archiveCount][];
    static byte[][] archiveIcons = new byte[archiveCount][];
    /**
     * Save bar fill in eighths: the bar is 80*saveProgress/8 pixels wide, so 4 gives 40 pixels and
     * 8 fills all 80.
     */
    byte saveProgress;
    static byte[] flags = new byte[20];
    static byte lastAction;
    boolean busyFlag;

    /**
     * Chooses the next screen from the item kind. Kinds 0, 1 and 3, the ones applyEventEffect
     * handles, go to state 31 with the cursor on the first member and no pending confirmation.
     * Kind 2 goes to state 11, and any other kind does nothing.
     */
    private void runEventCase() {
        byte[] entry = (byte[]) GameMain.itemBag.elementAt(entryIndex);
        switch (GameMain.items[entry[2]].byteB) {
            case 0:
            case 1:
            case 3:
                enterState((byte) 31);
                animStep2 = 0;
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
     * Runs every frame: it always redraws the list and acts only once actionPending is set. byteC
     * decides the target, where 1 means the selected member and 2 means every active member.
     */
    private void handleEventChoice(int characterPos, int skillIndex, int level) {
        byte[] entry = (byte[]) GameMain.itemBag.elementAt(entryIndex);
        byte target = GameMain.items[entry[2]].byteC;
        drawChoiceList(characterPos, skillIndex, target, level);
        if (actionPending) {
            if (target == 1) {
                // The item counts as healing when it has a flat (shortA) or byteF HP amount. A
                // full-HP target refuses it, and the return comes before useItem, so a refused
                // item is not consumed.
                if ((GameMain.items[entry[2]].shortA > 0 || GameMain.items[entry[2]].byteF > 0) && GameMain.fighters[GameMain.activeSlots[animStep2]].hp == GameMain.fighters[GameMain.activeSlots[animStep2]].maxHp) {
                    actionPending = false;
                    showMessage(new String[]{"气血已满"});
                    return;
                } else if ((GameMain.items[entry[2]].shortB > 0 || GameMain.items[entry[2]].byteG > 0) && GameMain.fighters[GameMain.activeSlots[animStep2]].mp == GameMain.fighters[GameMain.activeSlots[animStep2]].maxMp) {
                    actionPending = false;
                    showMessage(new String[]{"灵力已满"});
                    return;
                }
                applyEventEffect(GameMain.fighters[GameMain.activeSlots[animStep2]], GameMain.items[entry[2]]);
            } else if (target == 2) {
                byte fullHp = 0;
                byte fullMp = 0;
                for (int idx = 0; idx < GameMain.activeSlots.length; idx++) {
                    if ((GameMain.items[entry[2]].shortA > 0 || GameMain.items[entry[2]].byteF > 0) && GameMain.fighters[GameMain.activeSlots[idx]].hp == GameMain.fighters[GameMain.activeSlots[idx]].maxHp) {
                        fullHp++;
                    }
                }
                for (int idx = 0; idx < GameMain.activeSlots.length; idx++) {
                    if ((GameMain.items[entry[2]].shortB > 0 || GameMain.items[entry[2]].byteG > 0) && GameMain.fighters[GameMain.activeSlots[idx]].mp == GameMain.fighters[GameMain.activeSlots[idx]].maxMp) {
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
                    applyEventEffect(GameMain.fighters[GameMain.activeSlots[idx]], GameMain.items[entry[2]]);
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
            SpriteRenderer.drawImageRegion(287, characterPos + offX + 7, skillIndex + offY + 6 + row * 40, 0, GameMain.fighters[GameMain.activeSlots[row]].characterId * 13, 37, 13, 20, (byte) 0, level);
            SpriteRenderer.drawImageRegion(287, characterPos + offX + 4, skillIndex + offY + 22 + row * 40, 0, 52, 37, 13, 20, (byte) 0, level);
            SpriteRenderer.drawNumber(GameMain.fighters[GameMain.activeSlots[row]].level, 292, 0, characterPos + offX + 39, skillIndex + offY + 34 + row * 40, 8, 10, 1, 1, level);
            SpriteRenderer.drawImageRegion(290, characterPos + offX + 49, skillIndex + offY + 4 + row * 40, 14, 0, 14, 12, 20, (byte) 0, level);
            SpriteRenderer.drawImageRegion(290, characterPos + offX + 49, skillIndex + offY + 15 + row * 40, 28, 0, 14, 12, 20, (byte) 0, level);
            SpriteRenderer.drawImageRegion(290, characterPos + offX + 49, skillIndex + offY + 26 + row * 40, 42, 0, 14, 12, 20, (byte) 0, level);
            // Three bars per row: hp against maxHp, mp against maxMp, and power against bonus,
            // drawn as bar types 1 to 3.
            drawProgressBars(characterPos + offX + 62, skillIndex + offY + 4 + row * 40, 1, GameMain.fighters[GameMain.activeSlots[row]].hp, GameMain.fighters[GameMain.activeSlots[row]].maxHp, level);
            drawProgressBars(characterPos + offX + 62, skillIndex + offY + 15 + row * 40, 2, GameMain.fighters[GameMain.activeSlots[row]].mp, GameMain.fighters[GameMain.activeSlots[row]].maxMp, level);
            drawProgressBars(characterPos + offX + 62, skillIndex + offY + 26 + row * 40, 3, GameMain.fighters[GameMain.activeSlots[row]].power, GameMain.fighters[GameMain.activeSlots[row]].bonus, level);
        }
        if (mode == 1) {
            drawCornerMarkers(characterPos + offX, skillIndex + offY + animStep2 * 40, 130, 40, level, true);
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
     * byteB selects the effect: 0 restores HP, MP and morale and sets buffs, 1 teaches the skill
     * numbered shortA, and 3 raises the unit's maxima and defensive stats.
     */
    public void applyEventEffect(Combatant unit, SkillInfo info) {
        switch (info.byteB) {
            case 0:
                // Each gain is game.percentPlus of the item's byte value, the unit's maximum and
                // the item's short value. Morale uses 100 as its maximum.
                unit.hp += game.percentPlus(info.byteF, unit.maxHp, info.shortA);
                unit.mp += game.percentPlus(info.byteG, unit.maxMp, info.shortB);
                unit.morale = (byte) (unit.morale + game.percentPlus(info.byteH, 100, info.shortC));
                game.setupBuffs(info.byteO, unit);
                break;
            case 1:
                GameMain.grantSkill(unit, info.shortA);
                showMessage(new String[]{unit.name + "学会" + GameMain.skills[info.shortA].skillName});
                break;
            case 3:
                unit.maxHp += info.byteI;
                unit.maxMp += info.byteJ;
                unit.guard += info.byteK;
                unit.evade += info.byteL;
                if (unit.maxHp > 9999) {
                    unit.maxHp = 9999;
                } else if (unit.maxMp > 9999) {
                    unit.maxMp = 9999;
                } else if (unit.guard > 999) {
                    unit.guard = 999;
                } else if (unit.evade > 999) {
                    unit.evade = 999;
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
        // Also cleared on each call inside the all-members loop of handleEventChoice; that loop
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
    void drawGauge(int x, int y, int start, int end, int step, int total, int color1, int color2, int level) {
        if (total > 0) {
            SpriteRenderer.drawRect((byte) 1, x, y, 5, end, true, 20, color1, level);
            SpriteRenderer.drawRect((byte) 1, x, y + step * (end - start) / total, 5, start, true, 20, color2, level + 1);
        } else {
            SpriteRenderer.drawRect((byte) 1, x, y, 5, end, true, 20, color1, level);
            SpriteRenderer.drawRect((byte) 1, x, y, 5, start, true, 20, color2, level + 1);
        }
    }

    /**
     * Shows the page of three skills that contains bonusTimer. It sets canEquip for the
     * highlighted skill and detailCount for the caller's cursor range; a null frameTable leaves
     * both as "nothing to use".
     */
    void drawSkillList(Combatant unit, int characterPos, int skillIndex, int level, boolean key) {
        detailCount = 0;
        if (unit.frameTable == null) {
            canEquip = false;
            return;
        }
        canEquip = game.canUseSkill(unit, GameMain.skills[unit.frameTable[bonusTimer]], key);
        detailCount = (byte) unit.frameTable.length;
        int perRow = 3;
        // The page start is bonusTimer rounded down to a multiple of three. For example,
        // bonusTimer 4 shows entries 3 to 5, cut short at the end of frameTable.
        for (int idx = bonusTimer / perRow * perRow; idx < Math.min(unit.frameTable.length, bonusTimer / perRow * perRow + perRow); idx++) {
            // Each name gets one of two colours depending on whether game.canUseSkill allows it
            // for this unit.
            SpriteRenderer.drawText((byte) 4, GameMain.skills[unit.frameTable[idx]].skillName, characterPos + 50, skillIndex + 35 + fontHeight / 2 + (idx - bonusTimer / perRow * perRow) * 22, 36, game.canUseSkill(unit, GameMain.skills[unit.frameTable[idx]], key) ? 16771963 : 16711680, level + 1);
        }
        // Passing length - 1 as total puts the thumb at the bottom when the last skill is
        // selected.
        drawGauge(characterPos + 145, skillIndex + 28, 20, 60, bonusTimer, unit.frameTable.length - 1, 10062, 7970047, level + 1);
        SpriteRenderer.drawImage(23, characterPos + 28, skillIndex + 24 + 22 * (bonusTimer % perRow), 20, (byte) 0, level);
        SpriteRenderer.drawImage(23, characterPos + 75, skillIndex + 24 + 22 * (bonusTimer % perRow), 20, (byte) 1, level);
        String[] parts = splitLines(GameMain.skills[unit.frameTable[bonusTimer]].description, 9);
        for (int idx = 0; idx < parts.length; idx++) {
            SpriteRenderer.drawText((byte) 4, parts[idx], characterPos + 15, skillIndex + 130 + fontHeight / 2 + idx * 20, 36, 51967, level);
        }
    }

    /**
     * Mirrors handleEventChoice for skills but makes no full-HP or full-MP check. After the
     * effect, the cost is charged to the fighter at activeSlots[GameMain.stage].
     */
    private void drawSkillUse(int characterPos, int skillIndex, Skill skill, int level) {
        byte targetType = skill.targetType;
        drawChoiceList(characterPos, skillIndex, targetType, level);
        if (actionPending) {
            if (targetType == 1) {
                applySkill(GameMain.fighters[GameMain.activeSlots[animStep2]], skill);
            } else if (targetType == 2) {
                for (int idx = 0; idx < GameMain.activeSlots.length; idx++) {
                    applySkill(GameMain.fighters[GameMain.activeSlots[idx]], skill);
                }
            }
            game.applySkillCost(GameMain.fighters[GameMain.activeSlots[GameMain.stage]], skill);
        }
    }

    void applySkill(Combatant unit, Skill skill) {
        // Adds only the HP gain from amounts[0] relative to maxHp, with 0 as the flat part, and
        // then clears the pending confirmation.
        unit.hp += game.percentPlus(skill.amounts[0], unit.maxHp, 0);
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
                    SpriteRenderer.drawImageRegion(287, characterPos + offX + 10 + member * 54, skillIndex + offY + 62 + slot * 98, 0, 52, 26, 13, 20, (byte) 0, level);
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
        MapScreen.setOrigin(0, 0);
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
}
