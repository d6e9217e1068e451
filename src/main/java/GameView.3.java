/*
 * Draws the game's menu screens onto a MIDP Canvas: the main menu with its return-to-title
 * confirmation, the team list, a unit's detail page, the slot page, the equipment picker and the
 * exit notice. Each page paints the corners, then a shared background at (x+32, y+58), then its
 * own panels, and ends with drawArrows. Every sprite, number and text call goes through
 * Canvas2.draw. Shared fields such as counter, focusedTab, selectedSlot, equipCursor and
 * viewScroll decide what is highlighted. buildItemList must fill itemIds before drawEquipPage
 * reads it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public final class GameView extends Canvas {
    public static int lineHeight = 18; // 行高
    protected static final byte STATE_SHOP = 23;
    protected static final byte STATE_SAVE = 46;
    protected static final byte STATE_PAUSE = 51;
    protected static final byte ICON_BASE = 57;
    short[] itemIds;   // 当前装备列表对应的背包下标，首项 -1 表示“卸下”
    int affordableCount;
    boolean selectionMode;
    long lastTime;
    Item[] skillList;
    int[] colors = {0xD7D5D4, 0xFCE4A2, 0x00FF00};
    public final byte index;
    public static final int SPEED = 11;
    static char[][] itemNames = new char[2][];
    GameScreen game;
    /**
     * Serves two uses: it is the highlighted row in drawMenuPanel and the frame count in
     * showExitMessage, so its value when the exit screen opens changes how long that screen shows.
     */
    static int counter = 0;
    byte[] cursorSteps = {4, 0, 1, 2, 3, 7, 8}; // 菜单项文字图片的行索引
    boolean confirmVisible = false; // 是否显示返回主菜单确认框
    byte focusedTab;            // 当前焦点的 Tab 索引
    /**
     * Row indexes into the tab label image, one per tab drawn by drawUnitList2; the tab whose
     * position equals focusedTab is drawn selected.
     */
    byte[] subCursorSteps = {0, 1, 3, 4, 5, 6, 7, 8};
    /**
     * Image ids indexed by unitType, so unitType must stay within 0..2.
     */
    short[] classIcons = {24, 25, 26};
    byte selectedSlot;           // 当前选中的装备槽
    int equipCursor;       // 当前选中的装备列表项
    int viewScroll;        // 当前装备列表滚动偏移
    final byte difficulty;
    static int hoverTarget = -1;
    public static int animationFactor = 0; // 动画帧计数，用于闪烁箭头
    static int armyCount;
    static final byte STATE_CONFIRM = 3;
    protected static final byte STATE_EQUIP = 33;
    protected static final byte ICON_COL = 29;
    protected static final Font LARGE_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    static byte currentTab;
    static int equipCount;
    static final int defaultIndex = 0;
    short[][] endScript;
    protected static final byte STATE_REVIVE = 27;
    static int barMax;
    byte mode2 = 0;

    private void drawMenuPanel(int x, int y, int g) {
        drawCorners();
        int panelX = x + 32, panelY = y + 58;
        drawBackground(panelX, panelY, g);
        drawLevelBadge(panelY + 2, 8, g, 80);
        int btnX = x + 120, btnY = panelY + 44;
        // Buttons are spaced 23 px apart and centred on btnX. The highlighted one widens from 80
        // to 88 px, so its left edge moves 4 px further left.
        for (int i = 0; i < cursorSteps.length; i++) {
            int w = (i == counter) ? 88 : 80;
            drawFrameFooter((short) 193, GameData.buttonFrames, btnX - w / 2, btnY + 23 * i, w, g);
            // The label row comes from cursorSteps[i] * 14. The highlighted label is read from x
            // 49 and is 56 px wide, the normal one from x 0 and 49 px wide.
            Canvas2.draw(54, btnX, btnY + 3 + 23 * i,
                    i == counter ? 49 : 0, 14 * cursorSteps[i],
                    i == counter ? 56 : 49, 14, 17, (byte) 0, g);
        }

        // The dimmed overlay and its two lines are painted after the buttons so that they cover
        // them.
        if (this.confirmVisible) {
            GameScreen.dimScreen(0, g);
            Canvas2.draw((byte) 4, "是否确定返回主菜单", btnX, btnY + 10, 33, 0xFFFFFF, g);
            Canvas2.draw((byte) 4, "未保存的进度将会丢失", btnX, btnY + 33, 33, 0xFFFFFF, g);
        }
        drawArrows(x, y, 0, 1, true);
    }

    private void showExitMessage(int x, int y) {
        drawCorners();
        int msgX = 50, msgY = 148;
        drawPanelFrame((short) 333, GameData.panelFrames, x + msgX, y + msgY, 140, 24, 0x191919, 1);
        Canvas2.draw((byte) 4, "正在退出游戏", x + msgX + 70, y + msgY + 12, 33, 0xFFFFFF, 2);
        // The message is redrawn on every frame, and each call adds one. Starting from 0, the 11th
        // call makes counter 11 and asks the MIDlet to exit.
        if (++GameView.counter > 10) {
            GameMIDlet.notifyExit();
        }
    }

    public void drawTitle(String title) {
        Canvas2.draw(13, GameMap.cameraX, GameMap.cameraY + 9, 20, (byte) 0, 9998);
        // The title is centred at cameraX + 120. With lineHeight 18 its top is at cameraY + 10, so
        // the text is vertically centred on cameraY + 19.
        Canvas2.draw((byte) 4, title, GameMap.cameraX + 120, GameMap.cameraY + 19 - lineHeight / 2, 17, 0xCBCBCB, 9998);
    }

    void drawUnitStats(Unit player, int x, int y, int g) {
        // maxHp and maxMp must be non-zero, because they divide the bar widths below.
        Canvas2.draw(player.hp, player.maxHp, 254, x + 18, y + 7, 0, g);
        Canvas2.draw(player.mp, player.maxMp, 254, x + 18, y + 19, 0, g);
        // The fill width scales to 38 px. For example, hp 50 of maxHp 200 gives 50 * 38 / 200 = 9
        // px.
        Canvas2.draw((byte) 1, x, y + 7, player.hp * 38 / player.maxHp, 3, true, 20, 0xF85902, g);
        Canvas2.draw((byte) 1, x, y + 19, player.mp * 38 / player.maxMp, 3, true, 20, 0x00E7F5, g);
        // 两条状态条的外框
        for (int i = 0; i < 2; i++) {
            Canvas2.draw((byte) 1, x, y + 12 * i + 7, 37, 2, false, 20, 0x4F4F4F, g);
        }
    }

    // 填充内部，平铺四边，再以翻转方式绘制四个角
    static void drawPanelFrame(short id, byte[][] frames, int x, int y, int w, int h, int color, int g) {
        // frames[0] is the corner, frames[1] the horizontal edge tile and frames[2] the vertical
        // edge tile; index 2 holds a width and index 3 a height. The fill is inset by one edge
        // thickness on each side.
        Canvas2.draw((byte) 1, x + frames[2][2], y + frames[1][3], w - frames[2][2] * 2, h - frames[1][3] * 2, true, 20, color, g);
        // Ceiling division of the span between the corners by the tile width. For example, w 140,
        // corner 8 and tile 10 give (140 - 16 + 9) / 10 = 13 tiles covering 130 px of the 124
        // needed; any overdraw is later covered by the corners.
        int cols = (w - frames[0][2] * 2 + frames[1][2] - 1) / frames[1][2];
        for (int i = 0; i < cols; i++) {
            Canvas2.draw(id, x + frames[0][2] + i * frames[1][2], y, frames[1], 20, (byte) 0, g);
            Canvas2.draw(id, x + frames[0][2] + i * frames[1][2], y + h, frames[1], 36, (byte) 2, g);
        }
        // The same ceiling division runs down the sides, using the corner height and the vertical
        // tile height.
        int rows = (h - frames[0][3] * 2 + frames[2][3] - 1) / frames[2][3];
        for (int i = 0; i < rows; i++) {
            Canvas2.draw(id, x, y + frames[0][3] + i * frames[2][3], frames[2], 20, (byte) 0, g);
            Canvas2.draw(id, x + w, y + frames[0][3] + i * frames[2][3], frames[2], 24, (byte) 1, g);
        }
        // The corners are drawn last so that they overlap the ends of the edge tiles, with flip
        // modes 0 to 3 mirroring one corner image into all four.
        Canvas2.draw(id, x, y, frames[0], 20, (byte) 0, g);
        Canvas2.draw(id, x + w, y, frames[0], 24, (byte) 1, g);
        Canvas2.draw(id, x, y + h, frames[0], 36, (byte) 2, g);
        Canvas2.draw(id, x + w, y + h, frames[0], 40, (byte) 3, g);
    }

    /**
     * Draws only the top strip of the frame: edge tiles between two corners, the right corner
     * mirrored with mode 1.
     */
    static void drawFrameHeader(short id, byte[][] frames, int x, int y, int w, int g) {
        int cols = (w - frames[0][2] * 2 + frames[1][2] - 1) / frames[1][2];
        for (int i = 0; i < cols; i++) {
            Canvas2.draw(id, x + frames[0][2] + i * frames[1][2], y, frames[1], 20, (byte) 0, g);
        }
        Canvas2.draw(id, x, y, frames[0], 20, (byte) 0, g);
        Canvas2.draw(id, x + w, y, frames[0], 24, (byte) 1, g);
    }

    /**
     * Same as drawFrameHeader, but the right corner uses mode 3 instead of mode 1.
     */
    static void drawFrameFooter(short id, byte[][] frames, int x, int y, int w, int g) {
        int cols = (w - frames[0][2] * 2 + frames[1][2] - 1) / frames[1][2];
        for (int i = 0; i < cols; i++) {
            Canvas2.draw(id, x + frames[0][2] + i * frames[1][2], y, frames[1], 20, (byte) 0, g);
        }
        Canvas2.draw(id, x, y, frames[0], 20, (byte) 0, g);
        Canvas2.draw(id, x + w, y, frames[0], 24, (byte) 3, g);
    }

    void drawBackground(int x, int y, int g) {
        Canvas2.draw(3, x, y, 20, (byte) 0, g);
    }

    private void drawUnitList2(int x, int y, int g) {
        drawCorners();
        int panelX = x + 32, panelY = y + 58;
        drawBackground(panelX, panelY, g);

        // Each teamSlots entry indexes players, and the cards stack 57 px apart.
        for (int i = 0; i < GameScreen.teamSlots.length; i++) {
            drawUnitCard(panelX + 11, panelY + 17 + i * 57,
                    GameScreen.players[GameScreen.teamSlots[i]], g);
        }
        for (int i = 0; i < subCursorSteps.length; i++) {
            drawTab(panelX + 145, panelY + 30 + 20 * i, subCursorSteps[i], g, i == focusedTab);
        }
        drawInfoPanel(panelX + 53, panelY + 187, g);
        drawArrows(x, y, 0, 1, true);
    }

    void drawTab(int x, int y, int tabIndex, int g, boolean selected) {
        // The selected state picks the 30-px column at x 30 of image 244, and tabIndex picks the
        // 13-px row.
        Canvas2.draw(193, x - 18, y, 20, (byte) 0, g);
        Canvas2.draw(244, x - 15, y + 3,
                selected ? 30 : 0, tabIndex * 13, 30, 13, 20, (byte) 0, g);
    }

    void drawUnitCard(int x, int y, Unit player, int g) {
        drawUnitIcon(x + 5, y + 5, player, g);
        Canvas2.draw(240, x + 58, y + 6, 0, 13, 25, 13, 20, (byte) 0, g);
        Canvas2.draw(player.level, 253, 0, x + 95,
                y + 17, 8, 10, 1, 1, g);
        drawUnitStats(player, x + 61, y + 22, g);
    }

    /**
     * A negative mode skips the badge entirely. Otherwise mode picks a 24-px row of image 329; the
     * callers in this file pass 8, 1 and 2.
     */
    void drawLevelBadge(int y, int mode, int g, int w) {
        int x = GameMap.cameraX;
        if (mode >= 0) {
            Canvas2.draw(4, x + 35, y, 20, (byte) 0, g);
            Canvas2.draw(329, x + 45, y + 5,
                    0, 24 * mode, 42, 24, 20, (byte) 0, g);
        }
    }

    private void drawUnitIcon(int x, int y, Unit player, int g) {
        // unitType picks a 39-px column of image 37 and a 20-px row of image 18.
        Canvas2.draw(37, x + 26 - 20, y + 2,
                player.unitType * 39, 0, 39, 31, 20, (byte) 0, g);
        Canvas2.draw(18, x + 4, y + 29,
                0, player.unitType * 20, 48, 20, 20, (byte) 0, g);
    }

    private void drawUnitDetail(int x, int y, Unit player, int g) {
        drawCorners();
        int ox = x + 32, oy = y + 58;
        drawBackground(ox, oy, g);
        drawLevelBadge(oy + 2, 1, g, 80);

        // 类型图标
        Canvas2.draw(6, ox + 10 + 9, oy + 32, 20, (byte) 0, g);
        Canvas2.draw(classIcons[player.unitType], ox + 10 + 3, oy + 32 + 2, 20, (byte) 0, g);

        // 头像底板
        Canvas2.draw(10, ox + 10, oy + 93, 20, (byte) 0, g);
        Canvas2.draw(18, ox + 10 + 2, oy + 93 + 2,
                0, player.unitType * 20, 48, 20, 20, (byte) 0, g);

        // 等级标识
        Canvas2.draw(5, ox + 80, oy + 31, 20, (byte) 0, g);
        Canvas2.draw(240, ox + 95, oy + 33,
                0, 13, 25, 13, 20, (byte) 0, g);
        Canvas2.draw(player.level, 256, 0,
                ox + 128, oy + 45, 7, 10, 1, 1, g);

        int subPane = ox + 74, subY = oy + 51;
        // 三行状态条的图标和底图
        for (int i = 0; i < 3; i++) {
            Canvas2.draw(51, subPane + 3, subY + 5 + 20 * i,
                    0, 13 * i, 13, 13, 20, (byte) 0, g);
            Canvas2.draw(242, subPane + 17, subY + 9 + 20 * i, 0, 0, 71, 8, 20, (byte) 0, g);
        }
        // 进度条
        Canvas2.draw(242, subPane + 20, subY + 11, 0, 8,
                65 * player.cooldown / player.actionDelay, 4, 20, (byte) 0, g);
        Canvas2.draw(242, subPane + 20, subY + 11 + 20, 0, 12,
                65 * player.hp / player.maxHp, 4, 20, (byte) 0, g);
        Canvas2.draw(242, subPane + 20, subY + 11 + 40, 0, 16,
                65 * player.mp / player.maxMp, 4, 20, (byte) 0, g);
        // 数值
        Canvas2.draw(player.cooldown, player.actionDelay, 254,
                subPane + 53, subY + 13, 0, g);
        Canvas2.draw(player.hp, player.maxHp, 254,
                subPane + 53, subY + 13 + 20, 0, g);
        Canvas2.draw(player.mp, player.maxMp, 254,
                subPane + 53, subY + 13 + 40, 0, g);

        // 属性卡
        int card = ox + 10, cardY = oy + 115;
        drawPanelFrame((short) 195, GameData.panelFrames, card, cardY, 156, 75, 0x1A1919, g);
        // The six icons form two columns 72 px apart and three rows 22 px apart. For i = 3, row =
        // 1 and col = 1, which matches the defense value drawn at +72, +22.
        byte[] attrIcons = {1, 11, 0, 5, 3, 4};
        for (int i = 0; i < attrIcons.length; i++) {
            int row = i / 2, col = i % 2;
            Canvas2.draw(265, card + 10 + col * 72, cardY + 10 + row * 22, 20, (byte) 0, g);
            Canvas2.draw(52, card + 8 + col * 72 + 3, cardY + 6 + row * 22 + 4, 0, attrIcons[i] * 11, 23, 11, 20, (byte) 0, g);
        }
        // 数值填写
        Canvas2.draw(player.attack, 257, 0, card + 64, cardY + 21, 7, 10, 0, false, g);
        Canvas2.draw(player.defense, 257, 0, card + 64 + 72, cardY + 21, 7, 10, 0, false, g);
        Canvas2.draw(player.critChance, 257, 0, card + 64, cardY + 21 + 22, 7, 10, 0, false, g);
        Canvas2.draw(player.dodgeChance, 257, 0, card + 64 + 72, cardY + 21 + 22, 7, 10, 0, false, g);
        Canvas2.draw(player.hpRegen, 257, 0, card + 64, cardY + 21 + 44, 7, 10, 0, false, g);
        Canvas2.draw(player.resist, 257, 0, card + 64 + 72, cardY + 21 + 44, 7, 10, 0, false, g);

        // 按钮行
        Canvas2.draw(105, ox + 88 - 40, oy + 202, 36, (byte) 0, g);
        drawArrows(x, y, -1, 1, true);
    }

    private void drawSkillPage(int x, int y, Unit player, int g) {
        drawCorners();
        int ox = x + 32, oy = y + 58;
        drawBackground(ox, oy, g);
        drawLevelBadge(oy + 2, 2, g, 80);

        // 类型图标 和头像
        Canvas2.draw(6, ox + 10 + 9, oy + 32, 20, (byte) 0, g);
        Canvas2.draw(classIcons[player.unitType], ox + 10 + 3, oy + 32 + 2, 20, (byte) 0, g);
        Canvas2.draw(10, ox + 10, oy + 93, 20, (byte) 0, g);
        Canvas2.draw(18, ox + 10 + 2, oy + 93 + 2,
                0, player.unitType * 20, 48, 20, 20, (byte) 0, g);

        int pane = ox + 74, dy = oy + 26;
        // Has four entries, so slotData may have at most four slots.
        byte[] bodyIcons = {0, 1, 2, 2};  // 各格子图标
        for (int i = 0; i < player.slotData.length; i++) {
            Canvas2.draw(149, pane + 3, dy + 4 + 22 * i,
                    0, 19 * bodyIcons[i], 19, 19, 20, (byte) 0, g);
            if (i == selectedSlot) {
                Canvas2.draw(12, pane + 22, dy + 2 + 22 * i, 20, (byte) 0, g);
            }
            // slotData[i][0] is an index into GameScreen.equips, with -1 meaning the slot is
            // empty; only filled slots show a name.
            if (player.slotData[i][0] != -1) {
                Canvas2.draw((byte) 4, GameScreen.equips[player.slotData[i][0]].name, pane + 56,
                        dy + 13 - lineHeight / 2 + 22 * i,
                        17, 0xD7D5D4, g);
            }
        }

        int card = ox + 10, cardY = oy + 121;
        drawPanelFrame((short) 195, GameData.panelFrames, card, cardY, 156,  69, 0x1A1919, g);
        byte[] prop = null;
        // Only slots 0 to 3 set prop. Any other selectedSlot leaves it null and the loop below
        // fails.
        switch (selectedSlot) {
            case 0 -> prop = new byte[]{1, 0, 3, 2, 10, 9};
            case 1 -> prop = new byte[]{11, 5, 7, 8, 6, 9};
            case 2, 3 -> prop = new byte[]{1, 11, 0, 5, 4, 9};
        }
        // 提供数据
        for (int j = 0; j < prop.length; j++) {
            Canvas2.draw(265, card + 10 + j % 2 * 72, cardY + 8 + j / 2 * 21, 20, (byte) 0, g);
            Canvas2.draw(52, card + 8 + j % 2 * 72 + 3, cardY + 4 + j / 2 * 21 + 4, 0, prop[j] * 11, 23, 11, 20, (byte) 0, g);
            // Entries 1 to 6 of the slot row are the stat values, in the same order as prop, so
            // value j sits at index j + 1.
            if (player.slotData[selectedSlot][0] >= 0) {
                Canvas2.draw(player.slotData[selectedSlot][j + 1], 257, 0, card + 64 + j % 2 * 72, cardY + 19 + j / 2 * 21,
                        7, 10, 0, false, g);
            }
        }
        Canvas2.draw(105, ox + 88 - 40, oy + 202, 36, (byte) 0, g);
        drawArrows(x, y, 0, 1, true);
    }

    private void drawEquipPage(int x, int y, Unit player, int g) {
        drawCorners();
        int ox = x + 32, oy = y + 58;
        drawBackground(ox, oy, g);
        drawLevelBadge(oy + 2, 2, g, 80);

        // 类型图标 和头像
        Canvas2.draw(6, ox + 10 + 9, oy + 32, 20, (byte) 0, g);
        Canvas2.draw(classIcons[player.unitType], ox + 10 + 3, oy + 32 + 2, 20, (byte) 0, g);
        Canvas2.draw(10, ox + 10, oy + 93, 20, (byte) 0, g);
        Canvas2.draw(18, ox + 10 + 2, oy + 93 + 2,
                0, player.unitType * 20, 48, 20, 20, (byte) 0, g);

        int pane = ox + 74, dy = oy + 26;
        drawPanelFrame((short) 189, GameData.panelFrames, pane, dy, 92, 93, 0x373535, g);
        // The highlight sits at the cursor's row within the four-row window. Callers must keep
        // viewScroll <= equipCursor < viewScroll + 4, or it falls outside the panel.
        Canvas2.draw((byte) 0, pane + 4, dy + 3 + 22 * (equipCursor - viewScroll),
                72, 21, 2, 2, true, 20, 0xB93929, g);
        drawGauge(pane + 80, dy + 5, 84, 4, itemIds.length, equipCursor, g);
        // Only four rows are shown, starting at viewScroll. Row 0 is the reserved "unequip" entry,
        // so it is never looked up in equipBag.
        for (int i = viewScroll; i < Math.min(viewScroll + 4, itemIds.length); i++) {
            String label = (i == 0) ? "卸下" : GameScreen.equips[((short[]) GameScreen.equipBag.elementAt(itemIds[i]))[0]].name;
            Canvas2.draw((byte) 4, label, pane + 6,
                    dy + 13 - lineHeight / 2 + 22 * (i - viewScroll),
                    20, 0xD7D5D4, g);
        }

        //  属性展示
        int card = ox + 10, cardY = oy + 121;
        drawPanelFrame((short) 195, GameData.panelFrames, card, cardY, 156,  69, 0x1A1919, g);
        byte[] prop = null;
        switch (selectedSlot) {
            case 0 -> prop = new byte[]{1, 0, 3, 2, 10, 9};
            case 1 -> prop = new byte[]{11, 5, 7, 8, 6, 9};
            case 2, 3 -> prop = new byte[]{1, 11, 0, 5, 4, 9};
        }
        short[] sel = null;
        // Cursor 0 is the unequip entry, which has no bag item, so no stat values or arrows are
        // drawn for it.
        if (equipCursor > 0) {
            sel = (short[]) GameScreen.equipBag.elementAt(itemIds[equipCursor]);
        }
        // 提供数据
        for (int j = 0; j < prop.length; j++) {
            Canvas2.draw(265, card + 10 + j % 2 * 72, cardY + 8 + j / 2 * 21, 20, (byte) 0, g);
            Canvas2.draw(52, card + 8 + j % 2 * 72 + 3, cardY + 4 + j / 2 * 21 + 4, 0, prop[j] * 11, 23, 11, 20, (byte) 0, g);
            if (sel != null) {
                Canvas2.draw(sel[j + 1], 257, 0, card + 64 + j % 2 * 72, cardY + 19 + j / 2 * 21,
                        7, 10, 0, false, g);
                // Compares the candidate's stat with the one currently in the slot, counting an
                // empty slot as 0.
                drawScrollArrow(player.slotData[selectedSlot][0] == -1 ? 0 : player.slotData[selectedSlot][j + 1],
                        sel[j + 1], card + 65 + j % 2 * 72, cardY + 19 + j / 2 * 21, g);
            }
        }
        Canvas2.draw(105, ox + 88 - 40, oy + 202, 36, (byte) 0, g);
        drawArrows(x, y, 0, 1, true);
    }

    /**
     * Makes two passes over equipBag: the first counts the matches to size the array, the second
     * fills it. For example, a bag whose entries 1 and 4 have groupId == type yields {-1, 1, 4}.
     * Index 0 is always -1, for the unequip row.
     */
    private void buildItemList(int type) {
        int count = 1;
        for (int i = 0; i < GameScreen.equipBag.size(); i++) {
            if (GameScreen.equips[((short[]) GameScreen.equipBag.elementAt(i))[0]].groupId == type) {
                count++;
            }
        }
        itemIds = new short[count];
        itemIds[0] = -1;
        count = 1;
        for (int i = 0; i < GameScreen.equipBag.size(); i++) {
            if (GameScreen.equips[((short[]) GameScreen.equipBag.elementAt(i))[0]].groupId == type) {
                itemIds[count] = (short) i;
                count++;
            }
        }
    }

    /**
     * Equal values draw nothing. A gain uses the sprite column at x 0 and a loss the one at x 8.
     * The arrow bobs up 1 px while animationFactor % 4 is 2 or 3.
     */
    private void drawScrollArrow(int val, int other, int x, int y, int g) {
        if (val == other) {
            return;
        }
        Canvas2.draw(331, x, y - ((animationFactor % 4 < 2) ? 0 : 1),
                (other - val > 0) ? 0 : 8, 0, 8, 11, 36, (byte) 0, g);
    }

    private byte currentMatrixValue() {
        // Uses the unit in the team position selectedTeam, so the result follows both that
        // position and selectedSlot.
        byte type = GameScreen.players[GameScreen.teamSlots[GameScreen.selectedTeam]].unitType;
        return GameData.matrix[type][selectedSlot];
    }

    /**
     * Linear search that returns on the first match; an empty array gives false.
     */
    private boolean contains(byte[] arr, byte val) {
        for (int i = 0; i < arr.length; i++) {
            if (val == arr[i]) {
                return true;
            }
        }
        return false;
    }
}
