import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas {
    protected static final byte FLAG_ON = 1;
    static int frameCount = 0;
    GameMain game;
    byte[][] buttonRects = {};
    static short seed;
    static RecordStore recordStore;
    static byte[][] archiveDates = new byte[saveSlotCount][4];
    static byte[][] archiveMembers = new byte[saveSlotCount][];
    static byte[][] archiveIcons = new byte[saveSlotCount][];
    static int optionSelection = 0;
    static byte[] flags = new byte[20];
    static byte difficulty = 5;
    byte levelBonus = 5;
    static byte currentLevel;
    int[] levelValues = {2, 3, 4, 5, 15};
    static byte lastAction;
    boolean needsRedraw;

    public boolean loadGame(int slot, boolean restore) {
        clearScreen();
        try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(recordStore.getRecord(slot + 1));
            DataInputStream data = new DataInputStream(bytes);
            int i = 0;
            while (i < archiveDates[slot].length) {
                archiveDates[slot][i] = data.readByte();
                i++;
            }
            byte size = data.readByte();
            archiveMembers[slot] = new byte[size];
            archiveIcons[slot] = new byte[size];
            i = 0;
            while (i < archiveMembers[slot].length) {
                archiveMembers[slot][i] = data.readByte();
                i++;
            }
            i = 0;
            while (i < archiveIcons[slot].length) {
                archiveIcons[slot][i] = data.readByte();
                i++;
            }
            if (restore) {
                if (archiveDates[slot][1] == 0) {
                    this.game.initGame();
                    bytes.close();
                    data.close();
                    recordStore.closeRecordStore();
                    return false;
                }
                EventData.eventFlags = new byte[300];
                i = 0;
                while (i < EventData.eventFlags.length) {
                    EventData.eventFlags[i] = data.readByte();
                    i++;
                }
                EventData.eventValues = new short[10][3];
                i = 0;
                while (i < EventData.eventValues.length) {
                    int j = 0;
                    while (j < EventData.eventValues[i].length) {
                        EventData.eventValues[i][j] = data.readShort();
                        j++;
                    }
                    i++;
                }
                GameMain.targetX = data.readShort();
                GameMain.targetY = data.readShort();
                GameMain.targetDir = data.readShort();
                GameMain.targetActive = data.readBoolean();
                GameMain.currentNpc = data.readByte();
                difficulty = data.readByte();
                currentLevel = data.readByte();
                GameMain.pendingArg = data.readByte();
                seed = data.readShort();
                GameMain.gold = data.readInt();
                data.read(FighterData.scratch);
                GameMain.equipBag.removeAllElements();
                short count = data.readShort();
                if (count > 0) {
                    byte[][] entries = new byte[count][3];
                    int j = 0;
                    while (j < entries.length) {
                        int k = 0;
                        while (k < entries[j].length) {
                            entries[j][k] = data.readByte();
                            k++;
                        }
                        GameMain.equipBag.addElement(entries[j]);
                        j++;
                    }
                }
                GameMain.itemBag.removeAllElements();
                count = data.readShort();
                if (count > 0) {
                    byte[][] entries = new byte[count][3];
                    int j = 0;
                    while (j < entries.length) {
                        int k = 0;
                        while (k < entries[j].length) {
                            entries[j][k] = data.readByte();
                            k++;
                        }
                        GameMain.itemBag.addElement(entries[j]);
                        j++;
                    }
                }
                GameMain.activeSlots = new byte[data.readByte()];
                i = 0;
                while (i < GameMain.activeSlots.length) {
                    GameMain.activeSlots[i] = data.readByte();
                    i++;
                }
                i = 0;
                while (i < 4) {
                    GameMain.fighters[i].level = data.readByte();
                    GameMain.fighters[i].hp = data.readShort();
                    GameMain.fighters[i].mp = data.readShort();
                    GameMain.fighters[i].morale = data.readByte();
                    GameMain.fighters[i].power = data.readShort();
                    int j = 0;
                    while (j < GameMain.fighters[i].skills.length) {
                        int k = 0;
                        while (k < GameMain.fighters[i].skills[j].length) {
                            GameMain.fighters[i].skills[j][k] = data.readByte();
                            k++;
                        }
                        j++;
                    }
                    byte frameLength = data.readByte();
                    if (frameLength != 0) {
                        GameMain.fighters[i].frameTable = new byte[frameLength];
                        j = 0;
                        while (j < GameMain.fighters[i].frameTable.length) {
                            GameMain.fighters[i].frameTable[j] = data.readByte();
                            j++;
                        }
                    }
                    i++;
                }
            }
            bytes.close();
            data.close();
            recordStore.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void drawButton(int x, int y, int width, int height, int style, boolean selected, String text) {
        drawFrame((short) 276, this.buttonRects, x, y, width, height, 15062383, style, false);
        SpriteRenderer.drawText((byte) 4, text, (width / 2) + x + 1, y + (height / 2), 33, selected ? 15850011 : 16777215, style);
    }

    public void drawMenu(int x, int y) {
        SpriteRenderer.drawBackdrop((byte) 1, MapScreen.viewX, MapScreen.viewY, 240, 320, true, 20, 0, 0);
        drawBackground();
        this.needsRedraw = false;
        String[][] labels = {{"", "", "",
                "", ""},
                {"", "", "",
                "", ""},
                {"", "", "",
                "", ""},
                {"", "", "",
                "", ""}};
        for (int n = 0; n < difficulty; n++) {
            if (this.levelValues[n] == 15) {
                boolean selected = frameCount == n;
                String text = new StringBuffer().append(labels[0][n]).append(flags[this.levelValues[n]] == 1 ? new StringBuffer().append("").append(GameMain.collisionOff ? "" : "").toString() : "").toString();
                drawButton(x + 120 - 80, y + 50 + n * 25, 160, 24, 11, selected, text);
            } else if (this.levelValues[n] != 2 && this.levelValues[n] != 3) {
                drawButton(x + 120 - 80, y + 50 + n * 25, 160, 24, 11, frameCount == n,
                        new StringBuffer().append(labels[0][n]).append(flags[this.levelValues[n]] == 1 ? "" : "")
                        .toString());
            } else {
                // these options can be raised several times; the current step picks the label row
                drawButton(x + 120 - 80, y + 50 + n * 25, 160, 24, 11, frameCount == n,
                        new StringBuffer().append(labels[flags[this.levelValues[n]]][n]).append(flags[this.levelValues[n]] == 2 ? "" : "")
                        .toString());
            }
        }
        drawCornerMarkers(x + 120 - 80, y + 51 + frameCount * 25, 160, 24, 1, true);
        SpriteRenderer.drawText((byte) 4, "", 120 + x, y + 10, 33, 16637824, 1);
        drawSoftKeys("", "");
    }

    public static void selectMenu(int menu) {
        switch (menu) {
            case 2:
            case 3:
                if (flags[menu] < 2) {
                    optionSelection = menu;
                    enterState((byte) 99);
                    return;
                }
                return;
            default:
                if (flags[menu] == 0) {
                    optionSelection = menu;
                    enterState((byte) 99);
                    return;
                }
                return;
        }
    }

    public void handleMenuAction() {
        switch (optionSelection) {
            case 0:
                flags[optionSelection] = (byte) 1;
                enterState((byte) 7);
                break;
            case 1:
                flags[optionSelection] = (byte) 1;
                showMessage(new String[]{"\u7b49\u7ea7\u4e0a\u9650\u5f00\u653e"});
                lastAction = (byte) 17;
                enterState((byte) 7);
                break;
            case 2:
                if (flags[optionSelection] == 0) {
                    flags[optionSelection] = (byte) 1;
                    showMessage(new String[]{"\u4e8c\u500d\u7ecf\u9a8c\u72b6\u6001\u5f00\u542f"});
                } else if (flags[optionSelection] == 1) {
                    flags[optionSelection] = (byte) 2;
                    showMessage(new String[]{"\u4e09\u500d\u7ecf\u9a8c\u72b6\u6001\u5f00\u542f"});
                } else if (flags[optionSelection] == 2) {
                    flags[optionSelection] = (byte) 3;
                    showMessage(new String[]{"\u56db\u500d\u7ecf\u9a8c\u72b6\u6001\u5f00\u542f"});
                }
                enterState((byte) 98);
                break;
            case 3:
                if (flags[optionSelection] == 0) {
                    flags[optionSelection] = (byte) 1;
                    showMessage(new String[]{"\u4e8c\u500d\u91d1\u94b1\u72b6\u6001\u5f00\u542f"});
                } else if (flags[optionSelection] == 1) {
                    flags[optionSelection] = (byte) 2;
                    showMessage(new String[]{"\u4e09\u500d\u91d1\u94b1\u72b6\u6001\u5f00\u542f"});
                } else if (flags[optionSelection] == 2) {
                    flags[optionSelection] = (byte) 3;
                    showMessage(new String[]{"\u56db\u500d\u91d1\u94b1\u72b6\u6001\u5f00\u542f"});
                }
                enterState((byte) 98);
                break;
            case 4:
                int i = 0;
                while (i < GameMain.fighters.length) {
                    GameMain.fighters[i].level += this.levelBonus;
                    GameMain.fighters[i].level = (byte) Math.min(GameMain.fighters[i].level, 35);
                    GameMain.fighters[i].applyTraits();
                    GameMain.fighters[i].hp = GameMain.fighters[i].maxHp;
                    GameMain.fighters[i].mp = GameMain.fighters[i].maxMp;
                    showMessage(new String[]{"\u961f\u4f0d\u7684\u7b49\u7ea7\u63d0\u5347\u4e86", ""});
                    i++;
                }
                enterState((byte) 98);
                break;
            case 5:
                GameMain.gold += 20000;
                showMessage(new String[]{"", ""});
                enterState((byte) 98);
                break;
            case 6:
                flags[optionSelection] = (byte) 1;
                showMessage(new String[]{""});
                enterState((byte) 98);
                break;
            case 7:
                flags[optionSelection] = (byte) 1;
                showMessage(new String[]{"\u60a8\u53ef\u4ee5\u968f\u65f6\u4fdd\u5b58"});
                enterState((byte) 98);
                break;
            case 8:
                flags[optionSelection] = (byte) 1;
                showMessage(new String[]{"\u60a8\u83b7\u5f97\u4e00\u4e2a\u65b0\u529f\u80fd", "", "7\u53f7\u952e\u5f00\u542f/\u53d6\u6d88"});
                enterState((byte) 98);
                break;
            case 9:
                GameMain.addToBag(new byte[]{}, GameMain.equipBag);
                GameMain.addToBag(new byte[]{}, GameMain.equipBag);
                GameMain.addToBag(new byte[]{}, GameMain.equipBag);
                showMessage(new String[]{"\u83b7\u5f97\u7f57\u5239\u5957\u88c5", ""});
                enterState((byte) 98);
                break;
            case 10:
                GameMain.addToBag(new byte[]{}, GameMain.equipBag);
                GameMain.addToBag(new byte[]{}, GameMain.equipBag);
                GameMain.addToBag(new byte[]{}, GameMain.equipBag);
                showMessage(new String[]{"\u83b7\u5f97\u7487\u7391\u5957\u88c5", ""});
                enterState((byte) 98);
                break;
            case 11:
                GameMain.addToBag(new byte[]{}, GameMain.equipBag);
                GameMain.addToBag(new byte[]{}, GameMain.equipBag);
                GameMain.addToBag(new byte[]{}, GameMain.equipBag);
                showMessage(new String[]{"\u83b7\u5f97\u6218\u795e\u5957\u88c5", ""});
                enterState((byte) 98);
                break;
            case 12:
                int i2 = 0;
                while (i2 < this.game.party.playerUnits.length) {
                    this.game.party.playerUnits[i2].hp = this.game.party.playerUnits[i2].maxHp;
                    this.game.party.playerUnits[i2].mp = this.game.party.playerUnits[i2].maxMp;
                    this.game.party.playerUnits[i2].morale = (byte) 100;
                    this.game.party.playerUnits[i2].setState((byte) 0);
                    int j = 0;
                    while (j < this.game.party.playerUnits[i2].activeEffects.length) {
                        this.game.party.playerUnits[i2].activeEffects[j][0] = (short) 0;
                        this.game.party.playerUnits[i2].activeEffects[j] = new short[2];
                        j++;
                    }
                    i2++;
                }
                // every enemy is left with at most 1 hp
                i2 = 0;
                while (i2 < this.game.party.enemyUnits.length) {
                    if (this.game.party.enemyUnits[i2].hp > 1) {
                        this.game.party.enemyUnits[i2].hp = (short) 1;
                    }
                    i2++;
                }
                GameMain.gold += 10000;
                enterState((byte) 22);
                break;
            case 13:
                EventData.eventFlags[233] = (byte) 1;
                GameMain.shakeTimer = 5;
                showMessage(new String[]{""});
                enterState((byte) 98);
                break;
            case 14:
                EventData.eventFlags[234] = (byte) 1;
                GameMain.shakeTimer = 5;
                showMessage(new String[]{""});
                enterState((byte) 98);
                break;
            case 15:
                flags[optionSelection] = (byte) 1;
                GameMain.collisionOff = true;
                showMessage(new String[]{"\u907f\u514d\u9047\u654c\u5df2\u5f00\u542f"});
                enterState((byte) 98);
                break;
            case 16:
                enterState((byte) 22);
                this.game.party.setPhase((byte) 5);
                BattleScreen.phaseTicks = 0;
                break;
            default:
                break;
        }
        writeSave();
    }

    public void handleCommand() {
        switch (optionSelection) {
            case 0:
                GameMain.setTarget(48, 544, 0, true);
                GameMain.requestReturn(6);
                break;
            case 1:
            case 13:
            case 14:
                enterState((byte) 7);
                break;
            case 12:
                enterState((byte) 15);
                break;
            case 16:
                enterState((byte) 22);
                game.party.setPhase((byte) 2);
                break;
            default:
                enterState((byte) 98);
                break;
        }
    }
}
