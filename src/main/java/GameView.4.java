/*
 * Draws the in-game menu pages (a crafting confirmation, tabbed lists of items, materials, routes
 * and equipment, and a shop price list) and does the shop's buy and sell arithmetic. The list
 * pages share itemCursor as the selected row and scrollOffset2 as the first visible row, with rows
 * 22 pixels apart. itemList holds short[] entries whose element 0 indexes into items, which is one
 * of game.items, game.souls or game.equips. The load and open methods set itemList and items
 * together and reset cursor and scroll to zero, so they must run before a page is drawn.
 * prepareItem must run before buyItem or sellItem, because it fills itemIndex, buyCount and
 * maxQuantity.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class GameView extends Canvas {

    /**
     * charWidth is the width of one CJK glyph in SMALL_FONT; the value columns in the craft
     * preview start charWidth * 5 + 4 pixels after their five-character labels.
     */
    public static int lineHeight = 18, charWidth = SMALL_FONT.stringWidth("猪");
    /**
     * State codes passed to setState and compared against menuMode.
     */
    protected static final byte STATE_CRAFT = 32,  STATE_RESULT = 39,  STATE_MAP = 50,  STATE_PAUSE = 51,  ICON_BASE = 57;
    static byte menuMode = -4;
    GameScreen game;
    byte pageMode;
    byte selectState = 0;
    static String[] textLines;
    public static final int SLOT_COUNT = 7;
    private int counter;
    public static final int MENU_ROWS = 11;
    static byte lastMode;
    static int frameCount;
    static int tick;
    /**
     * Fee shown on the craft preview; it is only read here, never computed.
     */
    int costGold;
    int selectedIndex;
    short targetId;
    public final byte kind;
    public final byte variant;

    /**
     * Reads the materialBag entry at itemCursor, where [0] indexes game.souls, [2] is the level
     * and [3] is the type passed to ItemStats.staminaCost. It shows the current level against the
     * next one, so a level-2 entry shows "+2 -> +3" and the costs for levels 2 and 3. itemCursor
     * must be a valid index into game.materialBag, since nothing here checks for an empty bag.
     */
    void drawCraftPreview(int x, int y, int flags) {
        int px = x + 32;
        int py = y + 58;

        drawBackground(px, py, flags);
        short[] selected = (short[]) game.materialBag.elementAt(itemCursor);
        String itemName = game.souls[selected[0]].name;
        int tx = px + 9;
        int ty = py + 30;
        Canvas2.draw((byte) 4, "合成精魄", px + 88, ty, 17, 16179357, flags);
        Canvas2.draw((byte) 4, itemName + "+" + selected[2], tx, ty + 25, 20, 16777215, flags);
        Canvas2.draw((byte) 4, "->", px + 88, ty + 25, 17, 65280, flags);
        Canvas2.draw((byte) 4, itemName + "+" + (selected[2] + 1), px + 176 - 14, ty + 25, 24, 16777215, flags);
        Canvas2.draw((byte) 4, "蕴灵:" + ItemStats.staminaCost(selected[3], selected[2]), tx, ty + 50, 20, 16777215, flags);
        Canvas2.draw((byte) 4, "->", px + 88, ty + 50, 17, 65280, flags);
        Canvas2.draw((byte) 4, "蕴灵:" + ItemStats.staminaCost(selected[3], selected[2] + 1), px + 176 - 14, ty + 50, 24, 16777215, flags);
        Canvas2.draw((byte) 4, "拥有金钱:", tx, ty + 75, 20, 16777215, flags);
        Canvas2.draw((byte) 4, "" + game.gold, tx + charWidth * 5 + 4, ty + 75, 20, 14144980, flags);
        Canvas2.draw((byte) 4, "合成费用:", tx, ty + 100, 20, 16777215, flags);
        Canvas2.draw((byte) 4, "" + this.costGold, tx + charWidth * 5 + 4, ty + 100, 20, 16711680, flags);
        Canvas2.draw((byte) 4, "是否合成？", tx, ty + 125, 20, 16777215, flags);
        drawArrows(x, y, 0, 1, true);
    }
    byte subMode;
    int scrollOffset2;
    int itemCursor;
    Vector itemList;

    /**
     * Replaces the list and its descriptor array together, so that every element[0] indexes the
     * matching array, then puts the cursor back at the top.
     */
    void setItemList(Vector list, Item2[] desc) {
        itemList = list;
        items = desc;
        itemCursor = 0;
        scrollOffset2 = 0;
    }
    Item2[] items;
    short[] routeIds;

    void drawItemPage(int x, int y, int flags) {
        closeRecords();
        int px = x + 32;
        int py = y + 58;
        drawBackground(px, py, flags);
        drawLevelBadge(py + 2, 4, flags, 80);
        // For menuMode 19 only the first tab is drawn; otherwise four tabs are drawn 36 px apart.
        // The tab equal to subMode takes its label from source x 25 in sprite 53, and each label
        // row sits 13*i px down.
        if (menuMode != 19) {
            for (int i = 0; i < 4; i++) {
                Canvas2.draw(193, px + 12 + 36 * i, py + 31, 20, (byte) 0, flags);
                Canvas2.draw(53, px + 17 + 36 * i, py + 34, i == subMode ? 25 : 0, 13 * i, 25, 13, 20, (byte) 0, flags);
            }
        } else {
            Canvas2.draw(193, px + 12 + 0, py + 31, 20, (byte) 0, flags);
            Canvas2.draw(53, px + 17 + 0, py + 34, 0 == subMode ? 25 : 0, 0, 25, 13, 20, (byte) 0, flags);
        }
        int lx = px + 12;
        int ly = py + 49;
        drawPanelFrame((short) 195, GameData.frameData, lx, ly, 152, 106, 0x1a1819, flags);

        // The highlight is placed by visible row, which is itemCursor minus scrollOffset2. For
        // example, cursor 5 with scroll 3 gives ly + 7 + 44.
        Canvas2.draw(9, lx + 8, ly + 7 + 22 * (itemCursor - scrollOffset2), 20, (byte) 0, flags);
        // Draws at most four rows and stops early at the end of the list.
        for (int i = scrollOffset2; i < Math.min(scrollOffset2 + 4, itemList.size()); i++) {
            int text_color = i == itemCursor ? 0 : 10921638;
            short[] element = (short[]) itemList.elementAt(i);
            int icx = lx + 9;
            int icy = ly + 10 + 22 * (i - scrollOffset2);
            // Item descriptors use icon column 5 of sprite 233 and every other descriptor uses
            // column 9, with 16-pixel cells.
            Canvas2.draw(233, icx, icy, (items == game.items ? 5 : 9) * 16, 0,
                    16, 16, 20, (byte) 0, flags);
            Canvas2.draw((byte) 4, items[element[0]].name, lx + 30, ly + 18 - lineHeight / 2 + 22 * (i - scrollOffset2), 20, text_color, flags);
            Canvas2.draw((byte) 4, element[1] + "", lx + 128, ly + 18 - lineHeight / 2 + 22 * (i - scrollOffset2), 24, text_color, flags);
        }
        drawScrollList(lx + 150 - 12, ly + 7, 92, 4, itemList.size(), itemCursor, flags);

        int dx = px + 12 + 14;
        int dy = py + 157;
        // The description is drawn only for a non-empty list, so elementAt is never called on an
        // empty Vector.
        if (itemList.size() > 0) {
            short[] element = (short[]) itemList.elementAt(itemCursor);
            drawWrappedText2(items[element[0]].description, dx + 5, dy + 3 + 5, 150 - 8, 24, 14144980, flags);
        }

        drawArrows(x, y, (subMode == 0 ? 0 : -1), 1, true);
    }

    /**
     * Uses the same layout as drawItemPage but reads game.materialBag directly and ignores
     * itemList.
     */
    void drawSkillList(int x, int y, int flags) {
        int px = x + 32;
        int py = y + 58;
        drawBackground(px, py, flags);
        drawLevelBadge(py + 2, 4, flags, 80);
        for (int i = 0; i < 4; i++) {
            Canvas2.draw(193, px + 12 + 36 * i, py + 31, 20, (byte) 0, flags);
            Canvas2.draw(53, px + 17 + 36 * i, py + 34, i == subMode ? 25 : 0, 13 * i, 25, 13, 20, (byte) 0, flags);
        }
        int lx = px + 12;
        int ly = py + 49;
        drawPanelFrame((short) 195, GameData.frameData, lx, ly, 152, 106, 0x1a1819, flags);

        Canvas2.draw(9, lx + 8, ly + 7 + 22 * (itemCursor - scrollOffset2), 20, (byte) 0, flags);
        for (int i = scrollOffset2; i < Math.min(scrollOffset2 + 4, game.materialBag.size()); i++) {
            int text_color = i == itemCursor ? 0 : 10921638;
            short[] element = (short[]) game.materialBag.elementAt(i);
            // The icon column is the entry's type plus 6, so a type-0 material takes the cell at
            // source x 96.
            int iconId = element[3] + 6;
            Canvas2.draw(233, lx + 9, ly + 10 + 22 * (i - scrollOffset2), 16 * iconId, 0,
                    16, 16, 20, (byte) 0, flags);
            // The "+level" suffix is added only when the level is above zero.
            Canvas2.draw((byte) 4, game.souls[element[0]].name + (element[2] > 0 ? "+" + element[2] : ""), lx + 30, ly + 18 - lineHeight / 2 + 22 * (i - scrollOffset2), 20, text_color, flags);
            // When subMode is 1 every row shows a count of 1 instead of element[1].
            short showNum = (subMode == 1 ? 1 : element[1]);
            Canvas2.draw((byte) 4, showNum + "", lx + 128, ly + 18 - lineHeight / 2 + 22 * (i - scrollOffset2), 24, text_color, flags);
        }
        drawScrollList(lx + 150 - 12, ly + 7, 92, 4, game.materialBag.size(), itemCursor, flags);

        int dx = px + 12 + 14;
        int dy = py + 157;
        if (game.materialBag.size() > 0) {
            short[] element = (short[]) game.materialBag.elementAt(itemCursor);
            drawWrappedText2(ItemStats.describe(game.souls[element[0]], element[3], element[2]), dx + 5, dy + 8 - 5, 150 - 8, 24, 14144980, flags);
        }

        drawArrows(x, y, (menuMode == 31 ? -1 : 0), 1, true);
    }

    /**
     * routeIds holds indices into game.materialBag, so each row is looked up through that array.
     * The tabs use sprite 196, taking the selected tab from source x 0 and the others from x 31.
     */
    void drawRouteList(int x, int y, int flags) {
        int px = x + 32;
        int py = y + 58;
        drawBackground(px, py, flags);
        drawLevelBadge(py + 2, 4, flags, 80);
        for (int i = 0; i < 4; i++) {
            Canvas2.draw(196, px + 26 + 31 * i, py + 26, i == subMode ? 0 : 31, 0, 31, 19, 20, (byte) 0, flags);
            Canvas2.draw(53, px + 29 + 31 * i, py + 29, i == subMode ? 25 : 0, 13 * i, 25, 13, 20, (byte) 0, flags);
        }

        int lx = px + 12;
        int ly = py + 49;
        drawPanelFrame((short) 194, GameData.frameData, lx, ly, 152, 106, 0, flags);

        Canvas2.draw((byte) 0, lx + 8, ly + 7 + 22 * (itemCursor - scrollOffset2), 124, 22,
                2, 2, true, 20, 12138793, flags);
        // With routeIds null, only the tabs and empty frames are drawn.
        if (routeIds != null) {
            for (int i = scrollOffset2; i < Math.min(scrollOffset2 + 4, routeIds.length); i++) {
                int text_color = i == itemCursor ? 0 : 10921638;
                short[] element = (short[]) game.materialBag.elementAt(routeIds[i]);
                int iconId = element[3] + 6;
                Canvas2.draw(233, lx + 9, ly + 10 + 22 * (i - scrollOffset2), 16 * iconId, 0,
                        16, 16, 20, (byte) 0, flags);
                Canvas2.draw((byte) 4, game.souls[element[0]].name + (element[2] > 0 ? "+" + element[2] : ""), lx + 30, ly + 18 - lineHeight / 2 + 22 * (i - scrollOffset2), 20, text_color, flags);
                short showNum = (subMode == 1 ? 1 : element[1]);
                Canvas2.draw((byte) 4, showNum + "", lx + 128, ly + 18 - lineHeight / 2 + 22 * (i - scrollOffset2), 24, text_color, flags);
            }
            drawScrollList(lx + 150 - 12, ly + 7, 92, 4, routeIds.length, itemCursor, flags);
        }

        int dx = px + 12;
        int dy = py + 157;
        drawPanelFrame((short) 195, GameData.frameData, dx, dy, 152, 30, 0x1a1819, flags);
        // routeIds must be non-empty and itemCursor within it, because the description indexes
        // routeIds[itemCursor] without a size check.
        if (routeIds != null) {
            short[] element = (short[]) game.materialBag.elementAt(routeIds[itemCursor]);
            drawWrappedText2(ItemStats.describe(game.souls[element[0]], element[3], element[2]), dx + 5, dy + 8 - 5, 150 - 8, 24, 14144980, flags);
        }
        drawArrows(x, y, 0, 1, true);
    }

    void drawEquipList(int x, int y, int flags) {
        int px = x + 32;
        int py = y + 58;
        drawBackground(px, py, flags);
        drawLevelBadge(py + 2, 4, flags, 80);
        for (int i = 0; i < 4; i++) {
            Canvas2.draw(193, px + 12 + 36 * i, py + 31, 20, (byte) 0, flags);
            Canvas2.draw(53, px + 17 + 36 * i, py + 34, i == subMode ? 25 : 0, 13 * i, 25, 13, 20, (byte) 0, flags);
        }
        int lx = px + 12;
        int ly = py + 49;
        drawPanelFrame((short) 195, GameData.frameData, lx, ly, 152, 106, 0x1a1819, flags);

        Canvas2.draw(9, lx + 8, ly + 7 + 22 * (itemCursor - scrollOffset2), 20, (byte) 0, flags);
        for (int i = scrollOffset2; i < Math.min(scrollOffset2 + 4, game.equipBag.size()); i++) {
            int text_color = i == itemCursor ? 0 : 10921638;
            short[] element = (short[]) game.equipBag.elementAt(i);
            int icx = lx + 9;
            int icy = ly + 10 + 22 * (i - scrollOffset2);
            // The icon column is the equipment kind, the same value that selects the stat layout
            // in describeEquip.
            int iconId = game.equips[element[0]].kind;
            Canvas2.draw(233, icx, icy, 16 * iconId, 0,
                    16, 16, 20, (byte) 0, flags);
            Canvas2.draw((byte) 4, game.equips[element[0]].name, lx + 30, ly + 18 - lineHeight / 2 + 22 * (i - scrollOffset2), 20, text_color, flags);
        }
        drawScrollList(lx + 150 - 12, ly + 7, 92, 4, game.equipBag.size(), itemCursor, flags);

        int dx = px + 12 + 14;
        int dy = py + 157;
        if (game.equipBag.size() > 0) {
            short[] element = (short[]) game.equipBag.elementAt(itemCursor);
            drawWrappedText2(describeEquip(element), dx + 5, dy + 8 - 5, 150 - 8, 24, 14144980, flags);
        }

        drawArrows(x, y, (menuMode == 53 ? 0 : -1), 1, true);
    }

    /**
     * Expects the seven-slot layout built by selectEquipment: [0] equipment index, [1] to [5]
     * stats whose meaning depends on kind, and [6] soul cost. Only positive stats are appended,
     * and rate stats get a percent sign. For example, kind 0 with {i,12,0,5,0,0,3} gives
     * "蕴灵3,攻击+12,连击+5%". A kind outside 0 to 5 returns an empty string.
     */
    public String describeEquip(short[] element) {
        String desc = "";
        switch (game.equips[element[0]].kind) {
            case 0:
            case 1:
            case 5:
                desc = "蕴灵" + element[6] + (element[1] > 0 ? (",攻击" + "+" + element[1]) : "")
                        + (element[2] > 0 ? (",暴击" + "+" + element[2] + "%") : "")
                        + (element[3] > 0 ? (",连击" + "+" + element[3] + "%") : "")
                        + (element[4] > 0 ? (",反击" + "+" + element[4] + "%") : "")
                        + (element[5] > 0 ? (",吸血" + "+" + element[5] + "%") : "");
                break;
            case 2:
            case 3:
                desc = "蕴灵" + element[6] + (element[1] > 0 ? (",防御" + "+" + element[1]) : "")
                        + (element[2] > 0 ? (",回避" + "+" + element[2] + "%") : "")
                        + (element[3] > 0 ? (",生命" + "+" + element[3]) : "")
                        + (element[4] > 0 ? (",灵力" + "+" + element[4]) : "")
                        + (element[5] > 0 ? (",反伤" + "+" + element[5] + "%") : "");
                break;
            case 4:
                desc = "蕴灵" + element[6] + (element[1] > 0 ? (",攻击" + "+" + element[1]) : "")
                        + (element[2] > 0 ? (",防御" + "+" + element[2]) : "")
                        + (element[3] > 0 ? (",暴击" + "+" + element[3] + "%") : "")
                        + (element[4] > 0 ? (",回避" + "+" + element[4] + "%") : "")
                        + (element[5] > 0 ? (",抗性" + "+" + element[5] + "%") : "");
                break;
        }
        return desc;
    }

    void drawGoldBar(int x, int y, int flags) {
        Canvas2.draw(248, x, y, 20, (byte) 0, flags);
        // Draws game.gold 35 px right of and 11 px below the frame sprite drawn above it.
        Canvas2.draw(game.gold, 255, 0, x + 35, y + 11, 7, 10, 0, 3, flags);
    }

    /**
     * Wraps each id in a one-element short[] so that elementAt(i)[0] indexes game.items the way
     * bag entries do. A new Vector is built, so the game's bags are left untouched.
     */
    public void loadBagEntries(short[] data) {
        itemList = new Vector();
        for (int i = 0; i < data.length; i++) {
            itemList.addElement(new short[]{data[i]});
        }
        itemCursor = 0;
        scrollOffset2 = 0;
        items = game.items;
    }

    public void loadSoulEntries(short[] data) {
        itemList = new Vector();
        for (int i = 0; i < data.length; i++) {
            itemList.addElement(new short[]{data[i]});
        }
        itemCursor = 0;
        scrollOffset2 = 0;
        items = game.souls;
    }

    /**
     * Builds entries in the layout describeEquip reads. Kinds 0 to 3 and 5 carry only attack in
     * slot 1, while kind 4 also carries defense in slot 2 and bonus in slot 5. Soul cost always
     * goes in slot 6.
     */
    public void selectEquipment(short[] data) {
        itemList = new Vector();
        short[] element = null;
        for (int i = 0; i < data.length; i++) {
            Equipment equip = game.equips[data[i]];
            switch (equip.kind) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 5:
                    element = new short[]{data[i], equip.attack, 0, 0, 0, 0, equip.soulCost};
                    break;
                case 4:
                    element = new short[]{data[i], equip.attack, equip.defense, 0, 0, (short) equip.bonus, equip.soulCost};
                    break;

            }
            itemList.addElement(element);
        }
        itemCursor = 0;
        scrollOffset2 = 0;
        items = game.equips;
    }

    public void openItemBag() {
        // Shares the game's own Vector instead of copying it, so removals made through
        // game.removeItem show up in this list at once.
        itemList = game.itemBag;
        itemCursor = 0;
        scrollOffset2 = 0;
        setState(GameView.ICON_BASE);
        items = game.items;
    }

    public void openMaterialBag() {
        itemList = game.materialBag;
        itemCursor = 0;
        scrollOffset2 = 0;
        setState(GameView.ICON_BASE);
        items = game.souls;
    }

    public void openEquipBag() {
        itemList = game.equipBag;
        itemCursor = 0;
        scrollOffset2 = 0;
        setState(GameView.ICON_BASE);
        items = game.equips;
    }
    /**
     * buyCount is the chosen quantity and itemIndex the descriptor index. affordableCount actually
     * holds how many are already owned, and maxQuantity is how many more may be added.
     */
    byte buyCount;
    int itemIndex, affordableCount, maxQuantity;
    long lastTime;

    /**
     * rate is a percentage applied to each price with integer division. For example, price 150 at
     * rate 80 shows 120, and price 7 at rate 50 shows 3.
     */
    void drawPriceList(int x, int y, int flags, int rate) {
        int px = x + 32;
        int py = y + 58;
        drawBackground(px, py, flags);

        int lx = px + 12;
        int ly = py + 17;
        drawPanelFrame((short) 194, GameData.frameData, lx, ly, 152, 4 * 28 + 8 + 4 + 2, 0, flags);

        Canvas2.draw((byte) 0, lx + 8, ly + 7 + 22 * (itemCursor - scrollOffset2), 124, 22,
                2, 2, true, 20, 12138793, flags);
        // Up to five rows are drawn here, one more than on the bag pages.
        for (int i = scrollOffset2; i < Math.min(scrollOffset2 + 5, itemList.size()); i++) {
            int iconId;
            short[] element = (short[]) itemList.elementAt(i);
            int icx = lx + 9;
            int icy = ly + 10 + 22 * (i - scrollOffset2);

            // Arrays compare by identity in equals, so this checks which game array items refers
            // to, not its contents.
            if (!items.equals(game.equips)) {
                iconId = 5;
            } else {
                iconId = game.equips[element[0]].kind;
            }
            Canvas2.draw(233, icx, icy, iconId * 16, 0,
                    16, 16, 20, (byte) 0, flags);

            int text_color = i == itemCursor ? 0 : 10921638;
            Canvas2.draw((byte) 4, items[element[0]].name, lx + 30, ly + 18 - lineHeight / 2 + 22 * (i - scrollOffset2), 20, text_color, flags);
            int money = items[element[0]].price * rate / 100;
            Canvas2.draw((byte) 4, money + "", lx + 128, ly + 18 - lineHeight / 2 + 22 * (i - scrollOffset2), 24, text_color, flags);
        }
        drawScrollList(lx + 150 - 12, ly + 7, 92 + 20, 4, itemList.size(), itemCursor, flags);

        //draw description
        int dx = px + 12;
        int dy = py + 145;
        drawPanelFrame((short) 195, GameData.frameData, dx, dy, 152, 42, 0x1a1819, flags);
        if (itemList.size() > 0) {
            short[] element;
            if (items.equals(game.souls)) {
                element = (short[]) itemList.elementAt(itemCursor);
            } else {
                element = (short[]) itemList.elementAt(itemCursor);
            }
            String greetStr = "";
            // Souls are described at type 0 and level 0, equipment through describeEquip, and
            // anything else by its own description text.
            if (items.equals(game.souls)) {
                greetStr = ItemStats.describe(game.souls[element[0]], 0, 0);
            } else if (items.equals(game.equips)) {
                greetStr = describeEquip(element);
            } else {
                greetStr = items[element[0]].description;
            }
            drawWrappedText2(greetStr, dx + 5, dy + 3, 150 - 8, 36, 16777215, flags);
        }
        drawGoldBar(px + 53, py + 187, flags);
        drawArrows(x, y, 0, 1, true);
    }

    /**
     * Pays half the listed price with integer division, so 3 of an item priced 50 pays 75. A
     * buyCount of 0 does nothing.
     */
    void sellItem() {
        int price = ((buyCount * items[itemIndex].price) / 2);
        if (buyCount != 0) {
            game.gold += price;
            if (items.equals(game.items)) {
                // Items are removed by descriptor index and quantity. Every other descriptor
                // removes the whole entry under the cursor.
                game.removeItem(game.itemBag, itemIndex, buyCount);
                showText("卖出#G" + items[itemIndex].name + "#AX" + buyCount);
            } else {
                game.removeEquipEntry((short[]) itemList.elementAt(itemCursor));
                showText("卖出#G" + items[itemIndex].name);
            }
            setState(ICON_BASE);
            // The list has shrunk, so the cursor and scroll are passed to clampScroll with the new
            // size and five visible rows, and then read back.
            int offset[] = new int[]{itemCursor, scrollOffset2, itemList.size(), 5};
            clampScroll(offset);
            itemCursor = offset[0];
            scrollOffset2 = offset[1];
        }
    }

    /**
     * Checks gold before stock: with rate 120, buying 2 at price 100 costs 240, and holding less
     * than that shows the gold message even when the stack is full.
     */
    void buyItem(int rate) {
        int price = ((buyCount * items[itemIndex].price) * rate / 100);
        if (game.gold < price) {
            showNotEnoughGold();
        } else {
            if (maxQuantity == 0) {
                showText("该物品已满！");
            } else {
                // Gold is deducted and goods are added only when buyCount is nonzero. The goods go
                // to the bag that matches the current descriptor array.
                if (buyCount != 0) {
                    game.gold -= price;
                    if (items.equals(game.items)) {
                        game.addItem(game.itemBag, game.items, itemIndex, buyCount, true);
                    } else if (items.equals(game.souls)) {
                        game.addMaterial(itemIndex, 0, 0, buyCount, true);
                    } else {
                        game.addEquip(itemIndex, true);
                    }
                }
            }
        }
    }

    /**
     * Starts at quantity 1 with a cap of 1, which is what equipment keeps. For items and souls it
     * counts what is already owned and caps the total at 99, so owning 95 leaves 4. Owning 99
     * leaves 0, which buyItem reports as full.
     */
    void prepareItem(int index) {
        buyCount = 1;
        affordableCount = 0;
        maxQuantity = 1;
        itemIndex = ((short[]) (itemList.elementAt(index)))[0];
        if (items.equals(game.items)) {
            affordableCount = game.countItems(game.itemBag, game.items, itemIndex);
            maxQuantity = 99 - affordableCount;
        }
        if (items.equals(game.souls)) {
            affordableCount = game.countMatching(game.materialBag, game.souls, itemIndex);
            maxQuantity = 99 - affordableCount;
        }
    }

}
