/*
 * Drives every screen of the game on one MIDP Canvas. Each paint call counts down frame timers,
 * runs the game's tick, and then branches on the static state byte to one drawing routine. It
 * finishes by drawing the script, dialog and menu overlays. Instance fields carry per-screen
 * cursor, scroll and purchase-quantity state, and static fields carry the current state, frame
 * counters and the save-slot summaries read by the record panel. Startup walks through states -4,
 * -3 and -1, each loading a slice of data on chosen frames before calling setState for the next
 * one. Several draw routines also change state as a side effect, such as stepping the purchase
 * quantity or advancing a save.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameView extends Canvas {
    
    /**
     * Created once in the static block and set on the Graphics at the start of every paint, so all
     * text drawn through it uses this font.
     */
    protected static final Font SMALL_FONT;
    /**
     * Text rows subtract half of this from a row's centre line to place the text in the middle of
     * its box, for example n6 + 12 - 9 inside a 23-pixel row.
     */
    public static int lineHeight;
    
    static final int defaultIndex = 0;

    protected static final byte keyFire = -5;

    /**
     * These named codes have the same values that paint's switch tests as plain literals (39 draws
     * the purchase panel, for example), so renumbering one means changing that switch as well.
     */
    protected static final byte STATE_MENU = 4;
    protected static final byte STATE_SHOP = 23;

    protected static final byte ICON_COL = 29;
    protected static final byte STATE_RESULT = 39;
    
    protected static final byte STATE_SAVE = 46;
    

    protected static final byte STATE_MAP2 = 47;
    protected static final byte STATE_TITLE = 48;
    protected static final byte STATE_PAUSE = 51;

   
    /**
     * The screen code paint dispatches on; the static block sets it to -4 so the first frame shows
     * the splash.
     */
    static byte state;
    /**
     * Frame counter for the loading and ending screens, which compare it with 20, 21 or 30 to
     * decide when to move on.
     */
    static int counter;
    /**
     * Incremented once per paint; the pause screen uses animFrame % 3 to make its text blink.
     */
    public static int animFrame;
    /**
     * Counted down by one per paint until it reaches zero, so a positive value lasts that many
     * frames.
     */
    static byte actionCode;
    GameScreen game;
    static PurchaseScreen battleScreen;
    /**
     * Indexed by unit.unitType in drawSkillDetail, so unit types must be 0 to 2.
     */
    short[] classIcons = {24, 25, 26};
    
    /**
     * Index of the first visible row; highlight and row positions are computed from (cursor -
     * scrollOffset2) times the row height.
     */
    int scrollOffset2;
    
    /**
     * Chooses the panel in state 31 (1 slot panel, 2 quick menu, anything else slot list); states
     * 53, 54 and 60 overwrite it every frame.
     */
    byte subMode;
    /**
     * Highlighted row of the item list, also used to pick which entry's description text is shown.
     */
    int itemCursor; 
    
    /**
     * Each element is a short[] whose first entry is an index into items, as read by selectItem.
     */
    Vector itemList; 
    /**
     * The table being traded; it is compared by reference with GameScreen.items and
     * GameScreen.souls to decide whether to show held counts.
     */
    Item2[] items; 
    byte buyCount;

    /**
     * While set, every frame of drawPurchasePanel raises buyCount by one and draws the pressed
     * arrow frame, so holding the key keeps stepping the quantity.
     */
    boolean increasePressed;

    boolean decreasePressed;

    int itemIndex;

    /**
     * Set from GameScreen.getItemCount on the bag and shown in brackets after the item name.
     */
    int affordableCount;

    /**
     * Upper bound for buyCount when stepping up.
     */
    int maxQuantity;
    
    /**
     * Index into the unit's effectList for the highlighted skill row and its description.
     */
    byte selectedSkill;
    
    /**
     * Save slot under the cursor, 0 or 1 in drawRecordPanel; also the slot passed to
     * saveRecordStep.
     */
    static byte recordSlot;
    /**
     * While true the record panel draws the save overlay, and each frame advances the save by one
     * step.
     */
    boolean saving;

    /**
     * Timestamp taken on frame 0 of a loading screen, compared on frame 1 to see whether loading
     * took two seconds or more.
     */
    long lastTime;

    /**
     * Counted down by one per paint until it reaches zero.
     */
    static byte inputBlockDepth;

    byte mode2 = 0;

    static int loadStep;

    static String[] labels;

    static boolean active;

    int[] colors = {14144980, 16573602, 65280};



    public static boolean loaded;
    
    /**
     * When true, paint draws the text box overlay after the screen, unless paused.
     */
    public static boolean gameOver;

    public static final int SPEED = 11;
    
    /**
     * When true, paint draws the board overlay after the screen, unless paused.
     */
    static boolean dialogOpen;
    
    /**
     * Four bytes per save slot; a nonzero first byte means the slot holds a record, and each byte
     * is drawn as two digits.
     */
    static byte[][] flags;
    
    /**
     * Per slot, a row of icon frame numbers read until the first negative value or the row's end.
     */
    static byte[][] levelIcons;

    
    /**
     * Per slot, the number drawn beside each icon of levelIcons at the same index.
     */
    static byte[][] iconIndices;

    /**
     * Fill of the save bar in eighths, 0 to 8; reset to 0 when the save step reports completion.
     */
    byte saveProgress;
    

    static int counter2;

    static int pendingIndex;

    static int storedValue;

    int currentValue;

    short[][] valueTable;

    public final byte typeCode;

    public final byte modeCode;


    /**
     * Called when a list entry is chosen. It resets the quantity, the held count and the limit to
     * 1, then looks up the held count only when trading the main item table. For example, with 5
     * of the item in the bag, affordableCount and maxQuantity become 5, so the quantity can step
     * up to 5; for any other table the limit stays 1. Arrays do not override equals, so the check
     * is a reference comparison.
     */
    void selectItem(final int index) {
        this.buyCount = 1;
        this.affordableCount = 1;
        this.maxQuantity = 1;
        this.itemIndex = ((short[])this.itemList.elementAt(index))[0];
        if (this.items.equals(GameScreen.items)) {
            this.affordableCount = GameScreen.getItemCount(GameScreen.bag, GameScreen.items, this.itemIndex);
            this.maxQuantity = this.affordableCount;
        }
    }
    
    
    
    /**
     * Draws the buy dialog, with n and n2 as the camera origin and n3 as a price percentage (paint
     * passes 100 in state 39 and 50 in state 59). The unit price is price * n3 / 100. The total is
     * computed as buyCount * price * n3 / 100, not unit price times count, so rounding can differ.
     * For example, price 15 at 50 shows a unit price of 7, but 3 items total 22.
     */
    public void drawPurchasePanel(final int n, final int n2, final int color, final int n3) {
        drawCorners();
        final int n4 = n + 32;
        final int n5 = n2 + 58;
        drawPanelFrame((short)189, GameData.frameTiles, n4, n5, 176, 204, 3618101, color);
        final int a = n4 + 20;
        final int n6 = n5 + 35;
        final int n7 = 28;
        // Five row backgrounds 28 pixels apart, for name, unit price, quantity, total and gold.
        for (int i = 0; i < 5; ++i) {
            Canvas2.drawRoundBox((byte)0, a, n6 + n7 * i, 136, 23, 6, 6, true, 20, 0, color);
        }
        String text = this.items[this.itemIndex].name;
        // Only the item and soul tables show the held count after the name.
        if (this.items.equals(GameScreen.items) || this.items.equals(GameScreen.souls)) {
            text = text + "(" + this.affordableCount + ")";
        }
        Canvas2.drawText((byte)4, text, n4 + 88, n6 + 12 - GameView.lineHeight / 2, 17, 16573602, color);
        Canvas2.drawText((byte)4, "\u5355\u4ef7:", a + 5, n6 + 12 - GameView.lineHeight / 2 + n7, 20, 14144980, color);
        Canvas2.drawText((byte)4, this.items[this.itemIndex].price * n3 / 100 + "", a + 136 - 5, n6 + 12 - GameView.lineHeight / 2 + n7, 24, 14144980, color);
        Canvas2.drawText((byte)4, "\u6570\u91cf:", a + 5, n6 + 12 - GameView.lineHeight / 2 + n7 * 2, 20, 14144980, color);
        Canvas2.drawText((byte)4, new StringBuffer().append(this.buyCount).append("/").append(this.maxQuantity).toString(), a + 136 - 20, n6 + 12 - GameView.lineHeight / 2 + n7 * 2, 24, 14144980, color);
        // Up and down arrows come from image 21 at source x 0 and 13; the source y moves to 9
        // while the matching key is held, to show the pressed frame.
        Canvas2.drawRegion(21, a + 136 - 18, n6 + 0 + 1 + n7 * 2, 0, this.increasePressed ? 9 : 0, 13, 9, 20, (byte)0, color);
        Canvas2.drawRegion(21, a + 136 - 18, n6 + 0 + 13 + n7 * 2, 13, this.decreasePressed ? 9 : 0, 13, 9, 20, (byte)0, color);
        Canvas2.drawText((byte)4, "\u603b\u4ef7:", a + 5, n6 + 12 - GameView.lineHeight / 2 + n7 * 3, 20, 14144980, color);
        Canvas2.drawText((byte)4, this.buyCount * this.items[this.itemIndex].price * n3 / 100 + "", a + 136 - 5, n6 + 12 - GameView.lineHeight / 2 + n7 * 3, 24, 14144980, color);
        Canvas2.drawText((byte)4, "\u91d1\u94b1:", a + 5, n6 + 12 - GameView.lineHeight / 2 + n7 * 4, 20, 14144980, color);
        Canvas2.drawText((byte)4, GameScreen.gold + "", a + 136 - 5, n6 + 12 - GameView.lineHeight / 2 + n7 * 4, 24, 14144980, color);
        drawSoftKeys(n, n2, 0, 1, true);
        // The quantity changes after the frame is drawn, so the displayed value lags by one frame.
        // It stays between 0 and maxQuantity, but the cast to byte keeps that true only while
        // maxQuantity is at most 127.
        if (this.increasePressed) {
            this.buyCount = (byte)Math.min(this.maxQuantity, this.buyCount + 1);
        }
        else if (this.decreasePressed) {
            this.buyCount = (byte)Math.max(0, this.buyCount - 1);
        }
    }
    
    
    
    /**
     * Draws the item list box and, below it, a description panel for the entry under itemCursor.
     * Each row's text comes from hintTexts and slotOwners indexed through ItemTable.itemFlags,
     * with the cursor row in colour 0 and other rows in the dimmer colour. When itemFlags is null,
     * the frames are drawn but no rows or description appear.
     */
    void drawItemList(final int n, final int n2, final int n3) {
        final int n4 = n + 32;
        final int n5 = n2 + 58;
        drawWindowFrame(n4, n5, n3);
        final int n6 = n4 + 12;
        final int n7 = n5 + 17;
        drawPanelFrame((short)194, GameData.frameTiles, n6, n7, 152, 106, 0, n3);
        Canvas2.drawRoundBox((byte)0, n6 + 8, n7 + 7 + 22 * (this.itemCursor - this.scrollOffset2), 136, 22, 2, 2, true, 20, 12138793, n3);
        if (ItemTable.itemFlags != null) {
            for (int i = 0; i < ItemTable.itemFlags.length; ++i) {
                Canvas2.drawText((byte)4, ItemTable.hintTexts[ItemTable.itemFlags[i]], n6 + 9, n7 + 18 - GameView.lineHeight / 2 + 22 * i, 20, (i == this.itemCursor) ? 0 : 10921638, n3);
                Canvas2.drawText((byte)4, ItemTable.slotOwners[ItemTable.itemFlags[i]] + "", n6 + 139, n7 + 18 - GameView.lineHeight / 2 + 22 * i, 24, (i == this.itemCursor) ? 0 : 10921638, n3);
            }
        }
        final int n8 = n4 + 12;
        final int n9 = n5 + 125;
        drawPanelFrame((short)195, GameData.frameTiles, n8, n9, 152, 62, 1710361, n3);
        if (ItemTable.itemFlags != null) {
            // The description wraps inside a 142 by 52 area of the lower panel.
            drawWrappedText2(ItemTable.titles[ItemTable.itemFlags[this.itemCursor]], n8 + 5, n9 + 3, 142, 52, 16777215, n3);
        }
        drawSoftKeys(n, n2, 0, 1, true);
    }
    
    
    /**
     * Draws a unit's status and skill page. The class portrait and banner are picked by unitType,
     * and HP and MP bars are scaled to 65 pixels. Up to three effectList rows show a skill icon, a
     * name and either a count or a cost, and the selected skill's description sits at the bottom.
     * Each effectList row holds a skill id at [0], a count at [1], an effect type at [2] and a
     * percentage at [3]. When b is true, rows with a positive count show that count instead of the
     * cost.
     */
    void drawSkillDetail(final Unit unit, final int n, final int n2, final int n3, final boolean b) {
        drawCorners();
        final int n4 = n + 32;
        final int n5 = n2 + 58;
        drawWindowFrame(n4, n5, n3);
        drawLevelBadge(n5 + 2, 5, n3, 80);
        Canvas2.drawImage(6, n4 + 10 + 9, n5 + 32, 20, (byte)0, n3);
        Canvas2.drawImage(this.classIcons[unit.unitType], n4 + 10 + 3, n5 + 32 + 2, 20, (byte)0, n3);
        drawFrameFooter((short)193, GameData.bannerTiles, n4 + 69 + 5, n5 + 26, 92, n3);
        // The banner strip for the class is a 48 by 20 region at source y unitType * 20.
        Canvas2.drawRegion(18, n4 + 69 + 5 + 23, n5 + 26, 0, unit.unitType * 20, 48, 20, 20, (byte)0, n3);
        final int n6 = n4 + 64 + 10;
        final int n7 = n5 + 42 + 5;
        for (int i = 0; i < 2; ++i) {
            Canvas2.drawRegion(51, n6 + 3, n7 + 5 + 17 * i, 0, 13 * (i + 1), 13, 13, 20, (byte)0, n3);
            Canvas2.drawImage(7, n6 + 15 + 4, n7 + 8 + 17 * i, 20, (byte)0, n3);
        }
        // Bar width is 65 * hp / maxHp, so hp 30 of 120 gives 16 pixels; maxHp and maxMp must be
        // nonzero.
        Canvas2.drawRegion(242, n6 + 15 + 5, n7 + 8 + 3, 0, 12, 65 * unit.hp / unit.maxHp, 4, 20, (byte)0, n3);
        Canvas2.drawRegion(242, n6 + 15 + 5, n7 + 8 + 17 + 3, 0, 16, 65 * unit.mp / unit.maxMp, 4, 20, (byte)0, n3);
        Canvas2.drawRatio(unit.hp, unit.maxHp, 254, n6 + 15 + 38, n7 + 8 + 5, 0, n3);
        Canvas2.drawRatio(unit.mp, unit.maxMp, 254, n6 + 15 + 38, n7 + 8 + 17 + 5, 0, n3);
        final int n8 = n4 + 10;
        final int n9 = n5 + 83 + 5;
        drawPanelFrame((short)195, GameData.frameTiles, n8, n9, 156, 70, 1710361, n3);
        Canvas2.drawImage(9, n8 + 7, n9 + 6 + 20 * (this.selectedSkill - this.scrollOffset2), 20, (byte)0, n3);
        if (unit.effectList != null) {
            // At most three visible rows starting at the scroll offset
            for (int j = this.scrollOffset2; j < Math.min(this.scrollOffset2 + 3, unit.effectList.length); ++j) {
                final ActionConstants actionConstants = GameScreen.skills[unit.effectList[j][0]];
                Canvas2.drawRegion(313, n8 + 9, n9 + 7 + 20 * (j - this.scrollOffset2), actionConstants.iconIndex * 16, 0, 16, 16, 20, (byte)0, n3);
                Canvas2.drawText((byte)4, actionConstants.name, n8 + 9 + 21, n9 + 13 + 2 - GameView.lineHeight / 2 + 20 * (j - this.scrollOffset2), 20, (j == this.selectedSkill) ? 0 : 10921638, n3);
                String string;
                // The count replaces the cost only in the b mode and only when it is above zero;
                // otherwise the cost column is shown.
                if (b && unit.effectList[j][1] > 0) {
                    Canvas2.drawImage(239, n8 + 128 - 22, n9 + 7 + 20 * (j - this.scrollOffset2), 20, (byte)0, n3);
                    string = new StringBuffer().append("").append(unit.effectList[j][1]).toString();
                }
                else {
                    int etype = actionConstants.cost;
                    // Effect type 14 lowers the cost by the given percentage
                    if (unit.effectList[j][2] == 14) {
                        // For example, a cost of 40 with a percentage of 25 is drawn as 40 * 75 /
                        // 100 = 30.
                        etype = etype * (100 - unit.effectList[j][3]) / 100;
                    }
                    string = new StringBuffer().append("").append(etype).toString();
                }
                Canvas2.drawText((byte)4, string, n8 + 156 - 18 - 10, n9 + 13 + 2 - GameView.lineHeight / 2 + 20 * (j - this.scrollOffset2), 24, (j == this.selectedSkill) ? 0 : 10921638, n3);
            }
            // Scroll gauge sized from the total row count, with three rows visible, marked at
            // selectedSkill.
            drawGauge(n8 + 156 - 16, n9 + 7, 56, 3, unit.effectList.length, this.selectedSkill, n3);
        }
        final int n10 = n4 + 10 + 16;
        final int n11 = n5 + 153 + 6;
        // With no effectList the description is empty; otherwise selectedSkill must be a valid row
        // index.
        drawWrappedText2((unit.effectList == null) ? "" : GameScreen.skills[unit.effectList[this.selectedSkill][0]].description, n10 + 7, n11 + 4, 156 - 14, 25, 15589008, n3);
        // Image 105 is drawn only when b is false.
        if (!b) {
            Canvas2.drawImage(105, n4 + 88 - 20 * 2, n5 + 196 + 6, 36, (byte)0, n3);
        }
        drawSoftKeys(n, n2, 0, 1, true);
    }
    
    
    // Splits the text into chunks of at most n characters
    public static String[] splitText(final String s, final int n) {
        // The chunk count is the length divided by n, rounded up. For example, "abcdefg" with n 3
        // gives 3 chunks: "abc", "def" and "g". An empty string gives an empty array. n must be
        // positive, and more than 127 chunks overflows the byte count.
        final byte n2 = (byte)(s.length() / n + ((s.length() % n == 0) ? 0 : 1));
        final String[] array = new String[n2];
        for (int i = 0; i < n2; ++i) {
            array[i] = s.substring(i * n, Math.min(i * n + n, s.length()));
        }
        return array;
    }
    
    
    public void fillBackground(final Graphics graphics, final int color) {
        graphics.setColor(color);
        // Always fills a fixed 240 by 320 area rather than asking the Canvas for its size.
        graphics.fillRect(0, 0, 240, 320);
    }
    
    void drawCursor(final int n, final int n2, final int n3) {
        Canvas2.drawImage(59, n, n2, 20, (byte)0, n3);
    }
    

    /**
     * Shows the two save slots 53 pixels apart. A slot whose first flag byte is nonzero gets its
     * icon row and a digit line; an empty slot gets a placeholder text. The cursor marks
     * recordSlot. The title badge differs between state 12 and the other state that shares this
     * panel.
     */
    public void drawRecordPanel(final int n, final int n2, final int n3) {
        drawCorners();
        final int n4 = n + 32;
        final int n5 = n2 + 58;
        drawWindowFrame(n4, n5, n3);
        drawLevelBadge(n5 + 2, (GameView.state == 12) ? 10 : 9, n3, 102);
        final int n6 = n4 + 20;
        final int n7 = n5 + 38 + 10;
        final int n8 = 136;
        for (int i = 0; i < 2; ++i) {
            Canvas2.drawImage(8, n6, n7 + 53 * i, 20, (byte)0, n3);
            Canvas2.drawImage(8, n6 + 16, n7 + 53 * i, 20, (byte)0, n3);
            Canvas2.drawImage(8, n6, n7 + 0 + 10 + 53 * i, 20, (byte)0, n3);
            Canvas2.drawImage(8, n6 + 16, n7 + 0 + 10 + 53 * i, 20, (byte)0, n3);
            if (GameView.flags[i][0] != 0) {
                // The icon row stops at the first negative entry, so shorter rows can be padded
                // with -1.
                for (int j = 0; j < GameView.levelIcons[i].length && GameView.levelIcons[i][j] >= 0; ++j) {
                    // Frames are 39 pixels wide in image 37; any value of 3 or more falls back to
                    // frame 0.
                    Canvas2.drawRegion(37, n6 + 5 + j * 42, n7 + 5 + 53 * i, ((GameView.levelIcons[i][j] < 3) ? GameView.levelIcons[i][j] : 0) * 39, 0, 39, 21, 20, (byte)0, n3);
                    Canvas2.drawDigits(GameView.iconIndices[i][j], 328, 0, n6 + 25 + 20 + j * 42, n7 + 0 + 26 + i * 53, 7, 9, 1, false, n3);
                }
                // Digit glyphs of the record; 10 and 11 are separators, -1 leaves a gap
                final int[] array = new int[11];
                // For example, flags {3, 15, 12, 7} give glyphs 0 3, 11, 1 5, a gap, 1 2, 10, 0 7;
                // each glyph is a 7 by 9 cell of image 328, placed 6 pixels apart.
                array[0] = GameView.flags[i][0] / 10;
                array[1] = GameView.flags[i][0] % 10;
                array[2] = 11;
                array[3] = GameView.flags[i][1] / 10;
                array[4] = GameView.flags[i][1] % 10;
                array[5] = -1;
                array[6] = GameView.flags[i][2] / 10;
                array[7] = GameView.flags[i][2] % 10;
                array[8] = 10;
                array[9] = GameView.flags[i][3] / 10;
                array[10] = GameView.flags[i][3] % 10;
                for (int k = 0; k < array.length; ++k) {
                    if (array[k] >= 0) {
                        Canvas2.drawRegion(328, n6 + 44 + 20 + 6 * k, n7 + 29 + i * 53, array[k] * 7, 0, 7, 9, 20, (byte)0, n3);
                    }
                }
            }
            else {
                Canvas2.drawText((byte)4, "\u65e0\u8bb0\u5f55", n6 + n8 / 2, n7 + 0 + 5 + 17 - GameView.lineHeight / 2 + 53 * i, 17, 16777215, n3);
            }
        }
        drawCursor(n6 + 111, n7 + 38 + 53 * GameView.recordSlot, n3);
        // The save overlay is drawn over the slot list, so both stay visible while saving.
        if (this.saving) {
            this.drawSaveProgress(n, n2, n3);
        }
        drawSoftKeys(n, n2, 0, 1, true);
    }
    

    /**
     * Draws the saving box with a red fill of 80 * saveProgress / 8 pixels (4 gives 40) under an
     * outline of the full width. It then runs one save step for the chosen slot each frame, so the
     * save is spread across frames. A true result from saveRecordStep clears the progress and
     * closes the overlay.
     */
    void drawSaveProgress(final int n, final int n2, final int n3) {
        final int n4 = 70;
        final int n5 = 140;
        drawPanelFrame((short)333, GameData.frameTiles, n + n4, n2 + n5, 100, 40, 1644825, n3);
        Canvas2.drawText((byte)4, "\u4fdd\u5b58\u4e2d", n + n4 + 50, n2 + n5 + 10 + 4, 33, 16777215, n3);
        Canvas2.drawBox((byte)1, n + n4 + 10, n2 + n5 + 40 - 6, 80 * this.saveProgress / 8, 3, true, 20, 16711680, n3);
        Canvas2.drawBox((byte)1, n + n4 + 10, n2 + n5 + 40 - 6, 80, 3, false, 20, 0, n3);
        if (saveRecordStep(GameView.recordSlot)) {
            this.saveProgress = 0;
            this.saving = false;
        }
    }
    
    /**
     * Shows the closing text centred and moves to state 18 once the counter reaches 30 frames.
     */
    private void drawEndingScreen() {
        GameMap.setOrigin(0, 0);
        drawCorners();
        final String[] array = { "\u5168\u5267\u7ec8" };
        for (int i = 0; i < array.length; ++i) {
            Canvas2.drawText((byte)4, array[i], 120, 130 + i * 20, 33, 16777215, 20);
        }
        if (++GameView.counter >= 30) {
            setState((byte)18);
        }
    }
    
    private void drawBackground(final Graphics graphics) {
        fillBackground(graphics, 0);
    }
    
    // Splash and loading screens; game data is loaded on the second frame
    private void drawStateScreen(final Graphics graphics, final int n) {
        // Each loading state uses counter as a frame index. Frame 0 records the time, and frame 1
        // does the loading for that stage. If loading took two seconds or more since frame 0,
        // counter jumps to 20, so the following increment ends the stage at once. Otherwise the
        // image stays until counter reaches 20.
        switch (n) {
            case -4: {
                fillBackground(graphics, 16777215);
                graphics.drawImage(Canvas2.getImage(314), 120, 160, 1 | 2);
                switch (GameView.counter) {
                    case 0: {
                        this.lastTime = System.currentTimeMillis();
                        break;
                    }
                    case 1: {
                        // Fighter, equipment, item and skill data, then the players built from
                        // them, all load on this single frame.
                        this.game.loadFighterData();
                        this.game.loadEquipData();
                        this.game.loadItemData();
                        this.game.loadSkillData();
                        this.game.initPlayers();
                        if (System.currentTimeMillis() - this.lastTime >= 2000L) {
                            GameView.counter = 20;
                            break;
                        }
                        break;
                    }
                }
                if (++GameView.counter >= 20) {
                    setState((byte)(-3));
                    // The first splash image is released once it is no longer needed.
                    Canvas2.releaseImage(314);
                    break;
                }
                break;
            }
            case -3: {
                fillBackground(graphics, 0);
                graphics.drawImage(Canvas2.getImage(57), 120, 160, 1 | 2);
                switch (GameView.counter) {
                    case 0: {
                        this.lastTime = System.currentTimeMillis();
                        break;
                    }
                    case 1: {
                        // Second batch of data; when it finishes, state -2 draws the title.
                        this.game.loadSoulData();
                        this.game.loadOtherData();
                        this.game.loadTalentData();
                        this.game.loadGodData();
                        GameScreen.loadTasks();
                        if (System.currentTimeMillis() - this.lastTime >= 2000L) {
                            GameView.counter = 20;
                            break;
                        }
                        break;
                    }
                }
                if (++GameView.counter >= 20) {
                    setState((byte)(-2));
                    break;
                }
                break;
            }
            case -1: {
                fillBackground(graphics, 0);
                graphics.setColor(3618101);
                // Bar width is counter * 128 / 20, so frame 10 fills 64 pixels. loadResources is
                // called with counter 0 through 20, 21 calls in all, before moving to state 2.
                graphics.fillRect(56, 260, GameView.counter * 128 / 20, 5);
                graphics.setColor(10460059);
                graphics.drawRect(55, 259, 131, 8);
                this.game.loadResources(GameView.counter);
                if (++GameView.counter >= 21) {
                    setState((byte)2);
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Runs once per frame. Timers are counted down and the frame number advanced before anything
     * is drawn, and the game's tick always runs before the screen for the current state. Overlays
     * follow the screen so they sit on top.
     */
    protected void paint(final Graphics graphics) {
        if (GameView.actionCode > 0) {
            --GameView.actionCode;
        }
        graphics.setFont(GameView.SMALL_FONT);
        if (GameView.inputBlockDepth > 0) {
            --GameView.inputBlockDepth;
        }
        ++GameView.animFrame;
        // Effects advance only in states 2, 7, 10 and 19; in every other state they stay where
        // they were.
        if (GameView.state == 7 || GameView.state == 19 || GameView.state == 2 || GameView.state == 10) {
            EffectPlayer.update();
        }
        this.game.tick();
        switch (GameView.state) {
            case -5: {
                this.drawStateScreen(graphics, -5);
                break;
            }
            case -4: {
                this.drawStateScreen(graphics, -4);
                break;
            }
            case -3: {
                this.drawStateScreen(graphics, -3);
                break;
            }
            case -2: {
                this.paintTitle(graphics);
                break;
            }
            case -1: {
                this.drawStateScreen(graphics, -1);
                break;
            }
            case 0: {
                this.fillBackground(graphics, 0);
                this.drawBackground(graphics);
                break;
            }
            case 1: {
                this.fillBackground(graphics, 0);
                this.drawProgress(graphics);
                break;
            }
            case 2: {
                this.fillBackground(graphics, 0);
                this.paintIntro(graphics);
                this.game.runIntro();
                break;
            }
            case 3: {
                this.drawMenuPanel(GameMap.cameraX, GameMap.cameraY, 7002);
                break;
            }
            case 4: {
                this.drawVolumeScreen(GameMap.cameraX, GameMap.cameraY, 1);
                break;
            }
            case 5: {
                this.drawOptionScreen(GameMap.cameraX, GameMap.cameraY, 1);
                break;
            }
            case 6: {
                this.drawSettingsScreen(GameMap.cameraX, GameMap.cameraY, 1);
                break;
            }
            case 7: {
                this.game.updateWorld();
                this.game.paint(graphics);
                break;
            }
            case 8: {
                this.fillBackground(graphics, 0);
                this.drawGameOver(GameMap.cameraX, GameMap.cameraY);
                break;
            }
            case 9: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor((GameView.animFrame % 3 == 0) ? 16711680 : 16777215);
                graphics.drawString("\u6682 \u505c", 120, 160, 0x10 | 1);
                graphics.drawString("\u6309\u53f3\u8f6f\u952e\u8fd4\u56de", 120, 180, 0x10 | 1);
                break;
            }
            case 10: {
                this.game.updateCamera();
                this.game.paint(graphics);
                this.drawPage(GameMap.cameraX, GameMap.cameraY, 9999);
                break;
            }
            case 11: {
                this.game.updateCamera();
                this.game.paint(graphics);
                this.drawMenu(GameMap.cameraX, GameMap.cameraY, 5000);
                break;
            }
            case 27:
            // States 27 and 12 share the record panel; only the title badge tells them apart.
            case 12: {
                this.drawRecordPanel(GameMap.cameraX, GameMap.cameraY, 10);
                break;
            }
            case 13: {
                this.game.updateCamera();
                this.game.paint(graphics);
                this.updateDelay(graphics);
                break;
            }
            case 14: {
                this.updateIntro(graphics);
                break;
            }
            case 15: {
                this.resetGame(graphics);
                this.game.updateCamera();
                this.game.paint(graphics);
                break;
            }
            case 16: {
                this.fillBackground(graphics, 0);
                this.drawEndingScreen();
                break;
            }
            case 17: {
                this.fillBackground(graphics, 0);
                this.showExitMessage(GameMap.cameraX, GameMap.cameraY);
                break;
            }
            case 18: {
                this.fillBackground(graphics, 0);
                this.drawReturning(GameMap.cameraX, GameMap.cameraY);
                break;
            }
            case 19: {
                GameScreen.npcAi.update();
                GameScreen.npcAi.render();
                break;
            }
            case 20: {
                this.drawWaitScreen();
                break;
            }
            case 21: {
                GameScreen.npcAi.render();
                this.drawPage(GameMap.cameraX, GameMap.cameraY, 5000);
                break;
            }
            case 22: {
                GameScreen.npcAi.update();
                GameScreen.npcAi.render();
                this.checkFinish();
                break;
            }
            case 23: {
                this.resetStage();
                break;
            }
            case 25: {
                this.drawIntroPanel(GameMap.cameraX, GameMap.cameraY);
                break;
            }
            case 28: {
                this.drawPleaseWait();
                break;
            }
            case 29: {
                this.drawUnitList2(GameMap.cameraX, GameMap.cameraY, 7000);
                break;
            }
            case 30: {
                // The unit shown is the party member under partyCursor, mapped through partyOrder.
                this.drawSkillPage(GameMap.cameraX, GameMap.cameraY, GameScreen.players[GameScreen.partyOrder[GameScreen.partyCursor]], 7010);
                break;
            }
            case 31: {
                drawCorners();
                switch (this.subMode) {
                    case 1: {
                        this.drawSlotPanel(GameMap.cameraX, GameMap.cameraY, 7002);
                        break;
                    }
                    case 2: {
                        this.drawQuickMenu(GameMap.cameraX, GameMap.cameraY, 7002);
                        break;
                    }
                    default: {
                        this.drawSlotList(GameMap.cameraX, GameMap.cameraY, 7002);
                        break;
                    }
                }
                break;
            }
            case 32: {
                this.drawSkillDetail(GameScreen.players[GameScreen.partyOrder[GameScreen.partyCursor]], GameMap.cameraX, GameMap.cameraY, 7010, false);
                break;
            }
            case 33: {
                this.drawUnitDetail(GameMap.cameraX, GameMap.cameraY, GameScreen.players[GameScreen.partyOrder[GameScreen.partyCursor]], 7010);
                break;
            }
            case 34: {
                this.paintSavedList(GameMap.cameraX, GameMap.cameraY, 7002);
                break;
            }
            case 38: {
                drawCorners();
                // The last argument is the price percentage: 100 in states 38 and 39, 50 in states
                // 57 and 59.
                this.drawSellPanel(GameMap.cameraX, GameMap.cameraY, 10, 100);
                break;
            }
            case 39: {
                this.drawPurchasePanel(GameMap.cameraX, GameMap.cameraY, 10, 100);
                break;
            }
            case 40: {
                this.drawEquipPage(GameMap.cameraX, GameMap.cameraY, GameScreen.players[GameScreen.partyOrder[GameScreen.partyCursor]], 7010);
                break;
            }
            case 43: {
                drawCorners();
                this.drawSlotList(GameMap.cameraX, GameMap.cameraY, 2);
                break;
            }
            case 47: {
                this.drawEquipDetail(GameScreen.players[GameScreen.partyOrder[GameScreen.partyCursor]], GameMap.cameraX, GameMap.cameraY, 7001);
                break;
            }
            case 48: {
                this.drawEquipCard(GameScreen.players[GameScreen.partyOrder[GameScreen.partyCursor]], GameMap.cameraX, GameMap.cameraY, 1);
                break;
            }
            case 49: {
                this.drawSlotList(GameMap.cameraX, GameMap.cameraY, 2);
                this.drawUnitList(GameMap.cameraX, GameMap.cameraY, 2);
                break;
            }
            case 50: {
                this.drawSkillDetail(GameScreen.players[GameScreen.partyOrder[GameScreen.partyCursor]], GameMap.cameraX, GameMap.cameraY, 2, false);
                this.drawUnitList(GameMap.cameraX, GameMap.cameraY, 2);
                break;
            }
            case 51: {
                this.game.paintMap(graphics);
                this.drawEquipDialog(GameMap.cameraX, GameMap.cameraY, 5000);
                break;
            }
            case 52: {
                this.game.paintMap(graphics);
                this.drawEquipInfo(GameMap.cameraX, GameMap.cameraY, 5000);
                break;
            }
            case 53: {
                // These states set subMode every frame, so a value set elsewhere does not last
                // here.
                this.subMode = 1;
                this.game.paintMap(graphics);
                this.drawSlotPanel(GameMap.cameraX, GameMap.cameraY, 2);
                break;
            }
            case 54: {
                this.subMode = 2;
                this.game.paintMap(graphics);
                this.drawSelectList(GameMap.cameraX, GameMap.cameraY, 2);
                break;
            }
            case 55: {
                this.drawInventory(GameMap.cameraX, GameMap.cameraY, 7002);
                break;
            }
            case 56: {
                this.drawSkillList(GameMap.cameraX, GameMap.cameraY, 7002);
                break;
            }
            case 57: {
                drawCorners();
                this.drawSellPanel(GameMap.cameraX, GameMap.cameraY, 10, 50);
                break;
            }
            case 59: {
                this.drawPurchasePanel(GameMap.cameraX, GameMap.cameraY, 10, 50);
                break;
            }
            case 60: {
                drawCorners();
                this.subMode = 2;
                this.drawQuickMenu(GameMap.cameraX, GameMap.cameraY, 2);
                break;
            }
            case 61: {
                drawCorners();
                this.drawSelectPanel(GameMap.cameraX, GameMap.cameraY, 2);
                break;
            }
            case 62: {
                drawCorners();
                this.drawPurchaseConfirm(GameMap.cameraX, GameMap.cameraY, 2);
                break;
            }
            case 99: {
                GameView.battleScreen.draw(GameMap.cameraX, GameMap.cameraY, 10);
                break;
            }
            case 115: {
                this.drawOverlayPage(graphics, GameMap.cameraX, GameMap.cameraY);
                break;
            }
        }
        // The paused screen skips the script, dialog and text box overlays; the script is placed
        // at the same 32, 58 panel offset the other windows use.
        if (GameView.state != 9) {
            this.drawScript(GameMap.cameraX + 32, GameMap.cameraY + 58, 9999);
            if (GameView.dialogOpen) {
                this.paintBoard(graphics);
            }
            if (GameView.gameOver) {
                this.paintTextBox(graphics);
            }
        }
        // Menu and sorted layers are drawn last on every frame, even while paused.
        this.paintMenu(graphics);
        this.paintSorted(graphics);
    }
    
    
    
    static {
        // System face, plain style, small size, in the MIDP Font constants.
        SMALL_FONT = Font.getFont(0, 0, 8);
        GameView.lineHeight = 18;
        // Starting at -4 makes the first frames run the splash and first loading stage.
        GameView.state = -4;
        GameView.counter = 0;
        GameView.animFrame = 0;
        GameView.inputBlockDepth = 0;
        GameView.loadStep = 0;
        GameView.active = false;
        GameView.loaded = false;
        GameView.dialogOpen = false;
        // One row per save slot; flags rows hold four bytes, while the icon rows start null until
        // filled.
        GameView.flags = new byte[((GameView) null).saveSlotCount][4];
        GameView.levelIcons = new byte[((GameView) null).saveSlotCount][];
        GameView.iconIndices = new byte[((GameView) null).saveSlotCount][];
        GameView.counter2 = 0;
        // -1 marks that no index is pending.
        GameView.pendingIndex = -1;
    }
}
