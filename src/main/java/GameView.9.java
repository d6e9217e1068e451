/*
 * Loads a saved slot from the record store into the game's shared static state, and draws several
 * screens: a cycling promo page, a skill-tree panel with an upgrade dialog, a party status strip,
 * a scroll gauge and a self-scrolling text box. The static fields act as shared state between
 * methods. battleTurn is the skill cursor read by drawSkillDetail, drawUpgradePanel and
 * applyUpgrade. useSkill sets selectedItemValue and menuCounter, which drawUnitList reads.
 * scrollOffset, scrollDelay and scrollCounter carry the text-scroll state from frame to frame. A
 * script waiting for a result is parked in pendingCallback until runPendingCallback delivers
 * equipCount to it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The draw helpers take a layer argument and pass it through to Canvas2 drawing. Positions assume
 * a 240x320 view, either offset by the camera or by the screenX/screenY passed in.
 */
public final class GameView extends Canvas {

    /**
     * The pixel width of one CJK glyph in SMALL_FONT, set once in the static initializer.
     * drawWrappedText2 uses it to get characters per line, and drawUpgradePanel uses it to place
     * the cost after a 7-character label.
     */
    public static int charWidth;
    protected static final byte ICON_ROW = 7, ICON_COL = 29,
            ICON_BASE = 57;

    /**
     * The index of the promo entry that drawPage shows. It indexes iconIds, menuTitles and
     * gameDescriptions together and wraps back to 0 after the last title.
     */
    static int counter;
    /**
     * drawPage reads this to jitter its arrows: while animFrame % 4 < 2 they sit at the base x,
     * otherwise they shift one pixel outward.
     */
    public static int animFrame;

    GameScreen game;

    /**
     * The target that showScreen forwards purchase requests to.
     */
    static PurchaseScreen battleScreen;

    byte cursorSlot, mode2;

    static String[] labels;

    public static boolean loaded;

    static RecordStore recordStore;
    /**
     * Per-slot save headers, indexed by slot and filled by loadSlot. flags always holds 4 bytes
     * per slot, and flags[slot][1] == 0 marks a slot with no game in it. levelIcons and
     * iconIndices share one length, which is read from the record.
     */
    static byte flags[][] = new byte[GameView.slotCount][4],
            levelIcons[][] = new byte[GameView.slotCount][],
            iconIndices[][] = new byte[GameView.slotCount][];

    /**
     * Restored from the save record along with the map position.
     */
    static byte currentTab;

    /**
     * Parallel to iconIds: entry i of both is shown together on the promo page.
     */
    String[] menuTitles = {"神女天魔剑", "魔仙剑缘-桃花劫", "风流武状元苏乞儿"};

    /**
     * The progress-bar step on the promo page, from 0 to 50. It is drawn at 2 px per step, so a
     * full bar is 100 px.
     */
    byte animFrame2;

    short iconIds[] = {249, 250, 251};

    /**
     * The countdown in frames for the pause at the top or bottom of a scrolling text box. While it
     * is above zero the text does not move.
     */
    static byte scrollDelay = 15;

    /**
     * scrollOffset is how many pixels the text has been moved up. scrollCounter counts frames of
     * scrolling, and with a speed of 1 the two are equal.
     */
    static int scrollOffset, scrollCounter;

    /**
     * The cursor over the 15 skill rows. battleTurn / 5 gives the column and battleTurn % 5 gives
     * the row, so 7 means column 1, row 2.
     */
    int battleTurn;

    /**
     * At most one script waits here for a result. setPendingCallback first flushes any earlier
     * one, so none is ever overwritten without being run.
     */
    static ScriptInterpreter pendingCallback;

    static int equipCount;

    /**
     * Set by useSkill. selectedItemValue is the item's targetType, and a value of 2 makes
     * drawUnitList highlight every party member.
     */
    static int selectedItem, selectedItemValue;

    /**
     * menuCounter is the highlighted party column in drawUnitList. useSkill resets it to 0.
     */
    static int counter2, menuCounter;

    static int chargeTime = 0;

    static boolean charging;
    static int commandMode;

    /**
     * hoverIndex and hoverTarget use -1 to mean nothing is hovered. resetSelection puts both back
     * to -1.
     */
    static int hoverIndex = -1;

    static int hoverTarget = -1;

    public final byte screenId;


    /**
     * Reads the header of save slot `slot` into flags, levelIcons and iconIndices. When
     * restoreGame is set it also rebuilds the whole game state in the exact order the bytes were
     * written, so any change to the field order breaks every existing save. It returns false if
     * any read throws, or if the slot is empty while restoring; in that second case the game is
     * reset first.
     */
    public boolean loadSlot(int slot, boolean restoreGame) {
        openRecords();
        ByteArrayInputStream byteIn;
        DataInputStream dataIn;
        try {
            // RecordStore record ids start at 1, so slot 0 is read from record 1.
            byteIn = new ByteArrayInputStream(recordStore.getRecord(slot + 1));
            dataIn = new DataInputStream(byteIn);

            for (int ii = 0; ii < this.flags[slot].length; ii++) {
                this.flags[slot][ii] = dataIn.readByte();
            }

            // The length byte is signed, so a slot can hold at most 127 icon entries.
            int count = dataIn.readByte();

            this.levelIcons[slot] = new byte[count];
            this.iconIndices[slot] = new byte[count];

            for (int ii = 0; ii < this.levelIcons[slot].length; ii++) {
                this.levelIcons[slot][ii] = dataIn.readByte();
            }

            for (int ii = 0; ii < this.iconIndices[slot].length; ii++) {
                this.iconIndices[slot][ii] = dataIn.readByte();
            }

            // Without restoreGame only the header is read, which is enough to list the slots
            // without touching the game state.
            if (restoreGame) {
                if (this.flags[slot][1] != 0) {
                    // A fresh 400-byte switch table replaces the old one, so no switch values from
                    // the previous game survive the load.
                    SceneLoader.switches = new byte[400];
                    for (int ii = 0; ii < 400; ii++) {
                        SceneLoader.switches[ii] = dataIn.readByte();
                    }

                    game.mapId = dataIn.readShort();
                    game.heroX = dataIn.readShort();
                    game.heroY = dataIn.readShort();
                    game.mapFlag = dataIn.readBoolean();
                    game.heroDirection = dataIn.readByte();
                    currentTab = dataIn.readByte();
                    GameMap.stepCount = dataIn.readInt();
                    GameMap.battleCount = dataIn.readInt();
                    GameMap.playTime = dataIn.readInt();

                    game.chapter = dataIn.readByte();

                    // A length of 0 stands for a null array. Any other length is followed by that
                    // many raw bytes.
                    short dataLen = dataIn.readShort();
                    if (dataLen == 0) {
                        game.eventData = null;
                    } else {
                        game.eventData = new byte[dataLen];
                        dataIn.read(game.eventData);
                    }

                    dataLen = dataIn.readShort();
                    if (dataLen == 0) {
                        game.taskData = null;
                    } else {
                        game.taskData = new byte[dataLen];
                        dataIn.read(game.taskData);
                    }

                    game.money = dataIn.readInt();

                    // Each bag is cleared before it is refilled, so loading replaces the contents
                    // instead of appending to them. Each bag is stored as a short count followed
                    // by fixed-width short rows: items use 2, equipment 7, materials 4 and story
                    // items 2.
                    GameScreen.itemBag.removeAllElements();

                    short count2 = dataIn.readShort();
                    // A count of zero or less leaves the bag empty.
                    if (count2 > 0) {
                        short[][] tmp = new short[count2][2];

                        for (int ii = 0; ii < tmp.length; ii++) {
                            for (int jj = 0; jj < tmp[ii].length; jj++) {
                                tmp[ii][jj] = dataIn.readShort();
                            }
                            GameScreen.itemBag.addElement(tmp[ii]);
                        }
                    }

                    GameScreen.equipBag.removeAllElements();

                    count2 = dataIn.readShort();
                    if (count2 > 0) {
                        short[][] tmp = new short[count2][7];

                        for (int ii = 0; ii < tmp.length; ii++) {
                            for (int jj = 0; jj < tmp[ii].length; jj++) {
                                tmp[ii][jj] = dataIn.readShort();
                            }
                            GameScreen.equipBag.addElement(tmp[ii]);
                        }
                    }

                    GameScreen.materialBag.removeAllElements();

                    count2 = dataIn.readShort();
                    if (count2 > 0) {
                        short[][] tmp = new short[count2][4];

                        for (int ii = 0; ii < tmp.length; ii++) {
                            for (int jj = 0; jj < tmp[ii].length; jj++) {
                                tmp[ii][jj] = dataIn.readShort();
                            }
                            GameScreen.materialBag.addElement(tmp[ii]);
                        }
                    }

                    GameScreen.storyItems.removeAllElements();

                    count2 = dataIn.readShort();
                    if (count2 > 0) {
                        short[][] arr = new short[count2][2];

                        for (int ii = 0; ii < arr.length; ii++) {
                            for (int jj = 0; jj < arr[ii].length; jj++) {
                                arr[ii][jj] = dataIn.readShort();
                            }
                            GameScreen.storyItems.addElement(arr[ii]);
                        }
                    }

                    // The party order is stored as a byte length followed by that many player
                    // indices into GameScreen.players.
                    GameScreen.partyOrder = new byte[dataIn.readByte()];

                    for (int ii = 0; ii < GameScreen.partyOrder.length; ii++) {
                        GameScreen.partyOrder[ii] = dataIn.readByte();
                    }

                    // each party member record is followed by the item table and script state
                    for (int ii = 0; ii < 3; ii++) {
                        GameScreen.players[ii].level = dataIn.readByte();

                        // actionDelay is not in the record. It is recomputed from the unit type
                        // and the level that was just read.
                        GameScreen.players[ii].actionDelay = Unit.calcMaxHpForLevel(
                                (int) GameScreen.players[ii].unitType,
                                (int) GameScreen.players[ii].level);

                        GameScreen.players[ii].hp = dataIn.readShort();
                        GameScreen.players[ii].mp = dataIn.readShort();
                        GameScreen.players[ii].cooldown = dataIn.readShort();

                        for (int jj = 0; jj < GameScreen.players[ii].slotData.length; jj++) {
                            for (int kk = 0; kk < GameScreen.players[ii].slotData[jj].length; kk++) {
                                GameScreen.players[ii].slotData[jj][kk] = dataIn.readShort();
                            }
                        }

                        // effectList is null when the stored count is 0. Otherwise it is rebuilt
                        // as rows of 4 bytes.
                        GameScreen.players[ii].effectList = null;
                        byte len2 = dataIn.readByte();
                        if (len2 != 0) {
                            GameScreen.players[ii].effectList = new byte[len2][4];
                            for (int jj = 0; jj < GameScreen.players[ii].effectList.length; jj++) {
                                for (int kk = 0; kk < GameScreen.players[ii].effectList[jj].length; kk++) {
                                    GameScreen.players[ii].effectList[jj][kk] = dataIn.readByte();
                                }
                            }
                        }

                        GameScreen.players[ii].turnCounter = dataIn.readShort();

                        for (int jj = 0; jj < GameScreen.players[ii].skillRows.length; jj++) {
                            for (int kk = 0; kk < GameScreen.players[ii].skillRows[jj].length; kk++) {
                                GameScreen.players[ii].skillRows[jj][kk] = dataIn.readByte();
                            }
                        }

                        // Stats are recomputed only after the slot data, effects and skill rows
                        // are all in place, because derived values come from them.
                        GameScreen.players[ii].recalcAllStats();

                        // itemFlags is reset to null and reallocated only when the stored length
                        // is positive. slotStates and equippedSlots keep their existing arrays,
                        // and their lengths decide how many bytes are read into them.
                        ItemTable.itemFlags = null;

                        dataIn.read(ItemTable.slotStates);
                        dataIn.read(ItemTable.equippedSlots);

                        short flagLen = (short) dataIn.readByte();
                        if (flagLen > 0) {
                            ItemTable.itemFlags = new byte[flagLen];
                            dataIn.read(ItemTable.itemFlags);
                        }

                        ItemTable.shopUnlocked = dataIn.readBoolean();
                        ItemTable.forgeUnlocked = dataIn.readBoolean();
                        ItemTable.storageUnlocked = dataIn.readBoolean();
                        ItemTable.tradeUnlocked = dataIn.readBoolean();
                        ItemTable.phase = dataIn.readByte();
                        ItemTable.mode = dataIn.readByte();
                        ItemTable.hintShown = dataIn.readBoolean();
                        ItemTable.bonusTaken = dataIn.readBoolean();

                        ScriptInterpreter.savedMap = dataIn.readInt();
                        ScriptInterpreter.savedX = dataIn.readInt();
                        ScriptInterpreter.savedY = dataIn.readInt();
                        ScriptInterpreter.savedDirection = dataIn.readInt();
                        game.spawnCounter = dataIn
                                .readInt();
                    }
                } else {
                    // The slot holds no game, so the current game is reset and false tells the
                    // caller that nothing was restored.
                    game.resetGame();
                    byteIn.close();
                    dataIn.close();
                    recordStore.closeRecordStore();
                    return false;
                }

            }
            byteIn.close();
            dataIn.close();
            recordStore.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Passes the chosen option straight to battleScreen.purchase.
     */
    static void showScreen(int selectedOption) {
        battleScreen.purchase(selectedOption);
    }

    /**
     * Draws the soft-key labels in the bottom corners of the camera view, 2 px in from the edges
     * of the 240x320 screen. A null label is skipped. The anchor values 36 and 40 equal Graphics
     * BOTTOM|LEFT and BOTTOM|RIGHT.
     */
    public void drawFooterButtons(String leftBtn, String rightBtn) {
        if (leftBtn != null) {
            Canvas2.drawString((byte) 4, leftBtn,
                    (GameMap.cameraX + 2), (GameMap.cameraY + 320 - 2), 36,
                    16775337, 500);
        }
        if (rightBtn != null) {
            Canvas2.drawString((byte) 4, rightBtn,
                    (GameMap.cameraX + 240 - 2), (GameMap.cameraY + 320 - 2), 40,
                    16775337, 500);
        }
    }

    /**
     * Draws the promo entry at index counter, shifted by x and y, with its icon, title,
     * description lines and a progress bar. Every call advances animFrame2 one step. When it
     * passes 50 it resets and counter moves to the next entry, so each entry stays on screen for
     * 51 calls. For example, with 3 titles the counter goes 0, 1, 2 and then back to 0.
     */
    public void drawPage(Graphics g, int x, int y) {
        fillBackground(g, 0);
        Canvas2.drawImage(iconIds[counter], 32 + x, 30 + y, 20, (byte) 0, 1);
        int startY = (240 - (29 * menuTitles.length + 10 * menuTitles.length - 1)) / 2;
        Canvas2.drawString((byte) 4, menuTitles[counter], 120 + x, 90 + y,
                (0 | 1 | 0x10), 16777215, 1);

        // The description lines are stacked 20 px apart, starting 110 px below y.
        String[] lines = splitText(gameDescriptions[counter], 10);
        for (int ii = 0; ii < lines.length; ii++) {
            Canvas2.drawString((byte) 4, lines[ii], 120 + x, 110 + y + ii * 20,
                    (0 | 1 | 0x10), 16777215, 1);
        }

        final int MAX_WIDTH = 100;
        Canvas2.drawString((byte) 4, "免费下载(不含通信费)", 120 + x, 150 + y,
                (0 | 1 | 0x10), 16777215, 1);
        // The white outline is MAX_WIDTH + 2 wide. The red fill inside it grows by 2 px per step,
        // from 0 up to 100 at step 50.
        Canvas2.drawRect((byte) 1, 70 + x - 1, 258 + y - 1, MAX_WIDTH + 2, 5, true,
                20, 16777215, 1);
        Canvas2.drawRect((byte) 1, 70 + x, 258 + y, animFrame2 * 2, 3, true, 20,
                16711680, 1);
        // The left arrow moves to x - 1 and the right arrow (flipped with transform 1) moves to x
        // + 1 during frames 2 and 3 of every 4, which makes them pulse outward.
        Canvas2.drawImage(252, 3 + (animFrame % 4 < 2 ? x : x - 1), 220 + y,
                20, (byte) 0, 1);
        Canvas2.drawImage(252, 240 - 18 + (animFrame % 4 < 2 ? x : x + 1),
                220 + y, 20, (byte) 1, 1);

        // The pre-increment means the bar is drawn at step 50 once before the reset and the move
        // to the next entry.
        if (++animFrame2 > MAX_WIDTH / 2) {
            animFrame2 = 0;

            counter = (counter == menuTitles.length - 1 ? 0 : counter + 1);
        }
        drawFooterButtons("免费下载", "返回菜单");
    }

    // vertical scroll bar; the thumb position follows position out of total entries
    static void drawGauge(int x, int y, int height, int visibleCount, int total,
                          int position, int layer) {
        // When every entry is already visible, no gauge is drawn at all.
        if (visibleCount >= total) {
            return;
        }

        Canvas2.drawRect((byte) 1, x, y, 7, height, true, 20,
                0, layer);
        Canvas2.drawRect((byte) 1, 1 + x, 1 + y, 4, height - 3,
                false, 20, 10920867, layer);
        Canvas2.drawRect((byte) 1, x, y, 6, height - 1, false, 20,
                1907997, layer);
        // The thumb travels from y to y + height - 11 in proportion to position / (total - 1).
        // With height 100 and total 10, position 0 puts it at y, position 9 at y + 89, and
        // position 3 at y + 29.
        Canvas2.drawImage(311, x, y + (height - 11)
                        * position / (total - 1), 20, (byte) 0,
                layer);
    }

    /**
     * Restarts the scroll at the top with a pause of 10 frames, which is shorter than the 15-frame
     * pause used between scroll cycles.
     */
    static void resetScroll() {
        scrollCounter = 0;
        scrollDelay = 10;
        scrollOffset = 0;
    }

    /**
     * Fits str into a box of width by height pixels. charsPerLine is width / charWidth and each
     * line takes 21 px. If the text fits it is drawn once; otherwise it scrolls one pixel per
     * frame using the shared scroll state. For example, with charWidth 12, a 115x21 box holds 9
     * characters on 1 line, so a 30-character string needs 4 lines and scrolls through 21 * 3 = 63
     * px.
     */
    public static void drawWrappedText2(String str, int x, int y, int width,
                                        int height, int color, int layer) {
        int charsPerLine = width / charWidth;

        int height2 = 20 + 1;

        int lineCount1 = height / height2;

        // Ceiling division: 30 characters at 9 per line gives (30 + 8) / 9 = 4 lines.
        int lineCount2 = (str.length() + charsPerLine - 1) / charsPerLine;

        if (lineCount2 <= lineCount1) {
            drawWrappedText(str, x, y, color, layer, charsPerLine, 20);

        } else {
            // text taller than the box: scroll it up, pausing at the top and bottom
            drawWrappedTextEx(str, x, y - scrollOffset, x, y, width, height,
                    color, layer, charsPerLine, 20);
            // While a pause is running, nothing moves until scrollDelay reaches 0. If the pause
            // was the one at the bottom, the text then jumps back to the top with a new 15-frame
            // pause. If it was the pause at the top, the offset is below the limit, so scrolling
            // starts on the next frame.
            if (scrollDelay > 0) {
                scrollDelay--;
                if (scrollDelay != 0) {
                    return;
                }
                if (scrollOffset >= height2 * (lineCount2 - lineCount1)) {
                    scrollDelay = 15;
                    scrollCounter = 0;
                    scrollOffset = 0;
                }
            } else {
                // The text moves up 1 px per frame. On reaching the limit, a 15-frame pause
                // starts, and when that pause ends the jump back to the top happens.
                scrollCounter += 1;
                scrollOffset = 1 * scrollCounter;
                if (scrollOffset >= height2 * (lineCount2 - lineCount1)) {
                    scrollDelay = 15;
                }
            }
        }
    }

    /**
     * Draws the skill grid for player: 3 columns of 5 cells, where cell (column ii, row jj) shows
     * skillRows[jj + ii * 5]. Column [0] of a row is the talent id and column [1] is its current
     * level, drawn against the talent's maxLevel. The cell under battleTurn gets a steady frame
     * plus a second frame that blinks two frames on and two off. The selected talent's name and
     * description are drawn below, in a one-line scrolling box.
     */
    void drawSkillDetail(Unit player, int screenX, int screenY, int layer) {
        drawCorners();
        int posX = screenX + 32, posY = screenY + 58;
        drawBackground(posX, posY, layer);
        drawLevelBadge(posY + 2, 6, layer, 80);
        int offsetX1 = posX + 10, offsetY1 = posY + 54;
        Canvas2.drawImage(11, offsetX1 + 31 - 19, offsetY1 - 29, 20,
                (byte) 0, layer);
        Canvas2.drawImageRegion(18, offsetX1 + 31 - 19, offsetY1 - 19, 0,
                player.unitType * 20, 48, 20, 20, (byte) 0, layer);
        Canvas2.drawImage(5, posX + 85, posY + 30, 20, (byte) 0, layer);
        Canvas2.drawImage(260, posX + 95, posY + 33, 20, (byte) 0, layer);

        // turnCounter is the point pool that applyUpgrade spends from.
        Canvas2.drawNumber(player.turnCounter, 256, 0, posX + 136,
                posY + 45, 7, 10, 1, 1, layer);

        for (int ii = 0; ii < 3; ii++) {
            if (ii != 0) {
                Canvas2.drawImage(17, offsetX1 + 50 * ii, offsetY1 + 3, 20,
                        (byte) 0, layer);
            }
            for (int jj = 0; jj < 5; jj++) {
                Canvas2.drawRoundRect((byte) 0, offsetX1 + 53 * ii + 4, offsetY1
                        + 5 + 15 * jj, 41, 14, 2, 2, true, 20, 0,
                        layer);

                Canvas2.drawImageRegion(
                        323,
                        offsetX1 + 53 * ii + 6,
                        offsetY1 + 5 + 15 * jj + 2,
                        12 * GameScreen.talents[player.skillRows[jj + ii
                                * 5][0]].iconIndex, 0, 12, 12, 20, (byte) 0,
                        layer);

                Canvas2.drawFraction(
                        (int) player.skillRows[jj + ii * 5][1],
                        (int) GameScreen.talents[player.skillRows[jj + ii * 5][0]].maxLevel,
                        254,
                        offsetX1 + 53 * ii + 30, offsetY1 + 16 + 15 * jj,
                        0, layer);
            }
        }

        Canvas2.drawRoundRect(
                (byte) 0,
                offsetX1 + 53 * (battleTurn / 5) + 4,
                offsetY1 + 5 + 15 * (battleTurn % 5),
                40,
                13,
                4,
                4,
                false,
                20,
                16739328,
                layer);
        if (GameMIDlet.frameCount % 4 / 2 == 0) {
            Canvas2.drawRoundRect((byte) 0, offsetX1 + 53 * (battleTurn / 5) + 4 - 1,
                    offsetY1 + 5 + 15 * (battleTurn % 5) - 1, 42, 15, 6, 6,
                    false, 20, 9636867, layer);
        }
        int offsetX2 = posX + 10, offsetY2 = posY + 141;
        Canvas2.drawImage(8, offsetX2 + 15, offsetY2, 20, (byte) 0, layer);
        Canvas2.drawImage(8, offsetX2 + 15, offsetY2 + 15, 20, (byte) 0, layer);
        Canvas2.drawImage(8, offsetX2 + 15, offsetY2 + 15 + 5, 20, (byte) 0, layer);
        Canvas2.drawOutlinedString((byte) 4,
                GameScreen.talents[player.skillRows[battleTurn][0]].name + "：", offsetX2 + 5
                        + 15, offsetY2 + 3, 20, 0, 12386048, layer);
        drawWrappedText2(
                GameScreen.talents[player.skillRows[battleTurn][0]].description + "。", offsetX2 + 5
                        + 15, offsetY2 + 3 + 21, 115, 21, 15589008, layer);
        Canvas2.drawImage(105, posX + 88 - 40, posY + 162 - 0 + 20 * 2,
                36, (byte) 0, layer);
        drawArrows(screenX, screenY, 0, 1, true);
    }

    /**
     * Draws the skill grid and then lays a confirmation box over it. The box shows the cost
     * battleTurn % 5 + 1, which is the same amount applyUpgrade subtracts, so the cost depends
     * only on the row: row 0 costs 1 and row 4 costs 5.
     */
    void drawUpgradePanel(Unit player, int screenX, int screenY, int layer) {
        drawSkillDetail(player, screenX, screenY, layer);
        int posX = 6 + screenX + 32, posY = screenY + 58 + 67;
        drawPanelFrame((short) 190, GameData.panelFrames, posX, posY, 164, 70,
                9013641, layer);
        Canvas2.drawString((byte) 4, "升级所需潜力:", posX + 4, posY + 4, 20, 0, layer);
        Canvas2.drawString((byte) 4, (battleTurn % 5 + 1) + "",
                posX + charWidth * 7 + 4, posY + 4, 20, 16711680, layer);
        Canvas2.drawString((byte) 4, "是否升级？", posX + 4, posY + 4 + 21, 20,
                16711680, layer);
        Canvas2.drawString((byte) 4, "是", posX + 4, posY + 4 + 42, 20, 0, layer);
        Canvas2.drawString((byte) 4, "否", posX + 164 - 4, posY + 4 + 42, 24, 0,
                layer);
    }

    /**
     * Raises the level of the skill under battleTurn by one and deducts its row cost from
     * turnCounter. What happens next depends on the talent's kind. Kinds 0 to 6 and 14 write the
     * kind and a total of valuePerLevel times the new level into the player's matching effect
     * entry; for example, 3 per level at level 2 stores 6. Kind 15 grants the skill named by
     * effectId and announces it. Any other kind recomputes all stats.
     */
    void applyUpgrade(Unit player) {
        player.skillRows[battleTurn][1]++;
        player.turnCounter -= battleTurn % 5 + 1;
        SkillInfo def = GameScreen.talents[player.skillRows[battleTurn][0]];
        byte type = def.effectId;
        switch (def.kind) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 14: {
                int idx = player.findEffectIndex(type);
                player.effectList[idx][2] = def.kind;
                player.effectList[idx][3] = (byte) (def.valuePerLevel * player.skillRows[battleTurn][1]);
            }
            break;
            default:
                player.recalcAllStats();
                break;
            case 15:
                byte b1 = def.effectId;
                player.addEffect(b1);
                showText("获得技能#G" + GameScreen.skills[b1].name);
                break;
        }
    }

    /**
     * Runs any script already waiting before storing the new one. This keeps the one-slot hand-off
     * from losing an earlier result.
     */
    public static void setPendingCallback(ScriptInterpreter script, int result) {
        runPendingCallback();
        pendingCallback = script;
        equipCount = result;
    }

    /**
     * Delivers equipCount to the waiting script and then clears the slot, so each stored callback
     * runs only once.
     */
    public static void runPendingCallback() {
        if (pendingCallback == null) {
            return;
        }
        pendingCallback.runStored(equipCount);
        pendingCallback = null;
    }

    /**
     * Items whose useType is 2 are refused with a message. Any other item is remembered together
     * with its targetType, and the game moves to state 49 with the first party member selected.
     * The switch has only a default branch, so every usable item goes through it.
     */
    public static void useSkill(int itemIdx) {
        if (GameScreen.items[itemIdx].useType == 2) {
            showText("无法使用");
        } else {
            switch (itemIdx) {
                default: {
                    selectedItem = itemIdx;
                    selectedItemValue = GameScreen.items[itemIdx].targetType;

                    setState((byte) 49);

                    menuCounter = 0;
                    break;
                }
            }
        }
    }

    /**
     * Draws one panel per member in partyOrder, each showing a portrait, HP and MP as fractions,
     * and bars up to 43 px wide. A bar's length is the value times 43 divided by its maximum, so
     * 50 HP out of 200 gives 10 px.
     */
    public void drawUnitList(int screenX, int screenY, int layer) {
        int posX = 32 + screenX, posY = screenY + 58;
        int startX = posX + 5;
        int startY = posY + 93;
        drawPanelFrame((short) 195, GameData.panelFrames, startX,
                (startY - 3), 166, 47, 1710361, layer);
        for (int ii = 0; ii < GameScreen.partyOrder.length; ii++) {
            drawPanelFrame((short) 191, GameData.panelFrames,
                    startX + 3 + 54 * ii, startY, 52, 41, 7612446, layer);

            Canvas2.drawImageRegion(334, (startX + 29 - 18) + 55 * ii, (startY + 3),
                    (0), 13 * GameScreen.partyOrder[ii], 37, 13, 20, (byte) 0, layer);
            Unit player = GameScreen.players[(int) GameScreen.partyOrder[ii]];
            Canvas2.drawFraction(player.hp, player.maxHp, 254, startX
                            + 29 + 55 * ii, (startY + 30 - 6),
                    0, layer);
            Canvas2.drawFraction(player.mp, player.maxMp, 254, startX
                            + 29 + 55 * ii, (startY + 30 - 6) + 10, 0,
                    layer);
            Canvas2.drawRect((byte) 1, (startX + 36 - 29)
                            + 55 * ii, (startY + 30 - 6), player.hp * 43
                            / player.maxHp, 3, true, 20, 12716801,
                    layer);
            Canvas2.drawRect((byte) 1, (startX + 36 - 29)
                            + 55 * ii, (startY + 30 - 6 + 10), player.mp * 43
                            / player.maxMp, 3, true, 20, 4341696,
                    layer);
            for (int jj = 0; jj < 2; jj++) {
                Canvas2.drawRect((byte) 1, (startX + 36 - 29)
                                + 55 * ii, (startY + 30 - 6 + 10 * jj),
                        42, 2, false, 20, 0, layer);
            }
            // If the item targets the whole party (selectedItemValue 2), every panel is outlined.
            // Otherwise only the panel at menuCounter is, and the outer frame blinks two frames on
            // and two off.
            if (selectedItemValue == 2 || ii == menuCounter) {
                Canvas2.drawRect((byte) 0, startX + 3 + 54 * ii,
                        startY, 51, 40, false, 20, 5765117,
                        layer);
                if (GameMIDlet.frameCount % 4 / 2 == 0) {
                    Canvas2.drawRect((byte) 0, (startX + 3 + 54 * ii - 1),
                            (startY - 1), 53, 42, false, 20, 1474507,
                            layer);
                }
            }
        }
    }

    /**
     * Clears charging and hover state back to the no-target value -1, then enters state 51.
     */
    static void resetSelection() {
        chargeTime = 0;
        charging = false;
        commandMode = 0;
        hoverIndex = -1;
        hoverTarget = -1;
        setState((byte) 51);
    }

    /**
     * Returns the indices in materialBag of the entries whose first short matches category, or
     * null when none match. For example, bag entries of types 4, 2 and 0 with category 0 give {0,
     * 2}. The indices are kept in the Vector as strings and parsed back into shorts.
     */
    short[] findMatchingEntries(int category) {
        Vector list = new Vector();
        for (int ii = 0; ii < GameScreen.materialBag.size(); ii++) {
            if (matchesCategory(category,
                    ((short[]) GameScreen.materialBag.elementAt(ii))[0])) {
                list.addElement("" + ii);
            }
        }

        if (list.size() == 0) {
            return null;
        }
        short[] arr = new short[list.size()];
        for (int ii = 0; ii < arr.length; ii++) {
            arr[ii] = Short.parseShort(list.elementAt(ii).toString());
        }
        list = null;
        return arr;
    }

    /**
     * Maps a category to the set of type values it accepts. -1 accepts every value, and any
     * category not listed accepts none. Category 4 takes 0, 1, 4, 5 and 10. Categories 2 and 3
     * take 1, 2, 3, 5 and 9. Categories 0, 1 and 5 take 0, 4, 6, 7 and 8.
     */
    boolean matchesCategory(int category, int value) {
        switch (category) {
            default:
                return false;
            case -1:
                return true;
            case 4:
                return value == 0 || value == 1 || value == 4
                        || value == 5 || value == 10;

            case 2:
            case 3:
                return value == 1 || value == 2 || value == 3
                        || value == 5 || value == 9;

            case 0:
            case 1:
            case 5:
                return value == 0 || value == 4 || value == 6
                        || value == 7 || value == 8;
        }
    }

    static {
        // Runs once when the class loads, so charWidth is set before any text layout uses it.
        charWidth = GameView.SMALL_FONT.stringWidth("猪");
    }
}
