/*
 * Holds the main MIDP game canvas's fixed tables and shared state: screen size, fonts, colour
 * values, key codes, a long run of byte codes, and fields for menus, scripts, pages, shops and
 * saved records. Most fields are static, so every GameView and any class that reads them through
 * the static `instance` reference see the same values. The static initializer sets up this shared
 * state once, at class load. It builds the three fonts, measures one glyph, sets the starting
 * codes, and allocates per-slot arrays. The order of those steps matters.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
// Main game canvas: screen size, fonts, colour values, key and state codes, and the
// shared fields used for menus, scripts, pages and saved records.
public final class GameView extends Canvas
{
    /**
     * Set to 0 again in the static initializer. This has no effect beyond the default value, but
     * it keeps all start values in one place.
     */
    public static byte wipeStep;
    /**
     * Fixed dimensions rather than values read from the device. Layout that relies on these
     * assumes a 240 by 320 display.
     */
    public static final int SCREEN_WIDTH = 240;
    public static final int SCREEN_HEIGHT = 320;
    /**
     * Blank static finals, so the static initializer must assign each of the three fonts exactly
     * once.
     */
    /**
     * Created once in the static block and set on the Graphics at the start of every paint, so all
     * text drawn through it uses this font.
     */
    protected static final Font SMALL_FONT;
    /**
	 * The three zero arguments are the MIDP constants for the system face, plain style and medium
	 * size.
	 */
    protected static final Font MEDIUM_FONT;
    protected static final Font LARGE_FONT;
    /**
     * Starts at 18 and is not measured from a font. `charWidth` is measured, from one glyph of the
     * small font.
     */
    /**
     * Used by drawIntroPanel to drop the skip label by half a line: with 18 the label sits at y +
     * 310 + 9 = y + 319.
     */
    /**
     * charWidth is the width of one CJK glyph in SMALL_FONT; the value columns in the craft
     * preview start charWidth * 5 + 4 pixels after their five-character labels.
     */
    /**
     * Text rows subtract half of this from a row's centre line to place the text in the middle of
     * its box, for example n6 + 12 - 9 inside a 23-pixel row.
     */
    /**
   * Used both as the text row height and as the horizontal spacing between tutorial characters.
   */
    public static int lineHeight;
    /**
	 * Measured once from a single glyph of SMALL_FONT when the class loads; drawMenu sizes its
	 * panel to seven of these widths.
	 */
    /**
	 * Measured width of this one character, used as the fixed advance for every character when
	 * text is laid out in columns.
	 */
    /**
     * The pixel width of one CJK glyph in SMALL_FONT, set once in the static initializer.
     * drawScrollingText uses it to get characters per line, and drawTalentUpgradeConfirm uses it to place
     * the cost after a 7-character label.
     */
    /**
   * Width of one glyph in the small font; value columns are placed five glyphs to the right.
   */
    public static int charWidth;
    /**
     * Plain int constants. Several repeat a value: COLOR_SHADOW and COLOR_SHADOW2 are both
     * 1710361. The first entry of `colors` equals COLOR_HIGHLIGHT.
     */
    static final int COLOR_DARK = 3618101;
    static final int COLOR_MID = 9013641;
    static final int COLOR_SHADOW = 1710361;
    static final int COLOR_BLACK = 0;
    static final int COLOR_SHADOW2 = 1710361;
    static final int COLOR_TEXT = 7612446;
    static final int COLOR_DIM = 2631462;
    static final int COLOR_LIGHT = 12138793;
    static final int COLOR_PALE = 10921638;
    static final int defaultIndex = 0;
    static final int COLOR_HIGHLIGHT = 14144980;
    static final int COLOR_DARKER = 1644825;
    static final int COLOR_WHITE = 16777215;
    /**
     * Negative int codes kept apart from the byte codes below. closeKeyCode holds -3, the same
     * value as CODE_NEG3, and VALUE_MINUS5 matches keyFire. A comparison between the two families
     * therefore works across the int and byte types.
     */
    public static final int VALUE_NONE = -1;
    public static final int VALUE_MINUS2 = -2;
    public static final int closeKeyCode = -3;
    public static final int VALUE_MINUS4 = -4;
    public static final int VALUE_MINUS6 = -6;
    public static final int VALUE_MINUS7 = -7;
    public static final int VALUE_MINUS5 = -5;
    public static final int VALUE_MINUS11 = -11;
    /**
     * These equal the MIDP Canvas constants KEY_NUM0 to KEY_NUM9 (48 to 57), KEY_STAR (42) and
     * KEY_POUND (35). Those are also the ASCII codes of the characters on the keys.
     */
    // Key Code Constants
    public static final byte KEY_0 = 48;
    public static final byte KEY_NUM1 = 49;
    public static final byte KEY_NUM2 = 50;
    public static final byte KEY_NUM3 = 51;
    public static final byte KEY_NUM4 = 52;
    public static final byte KEY_NUM5 = 53;
    public static final byte KEY_NUM6 = 54;
    public static final byte KEY_NUM7 = 55;
    public static final byte KEY_NUM8 = 56;
    public static final byte KEY_NUM9 = 57;
    public static final byte KEY_STAR = 42;
    public static final byte KEY_POUND = 35;
    /**
     * One byte code space from -5 to 115. The STATE_, ICON_ and SLOT_ names are mixed in among the
     * CODE_ values, and the numbers skip some values (24, 26, 35 to 37 and others). Adding a
     * constant needs a value not already in use. STATE_TITLE (48) shares its number with KEY_0, so
     * key codes and these codes must never be compared with each other.
     */
    /**
     * Code -5 is handled in every selection branch alongside key 5 (53), so both confirm.
     */
    protected static final byte keyFire = -5;
    protected static final byte CODE_NEG4 = -4;
    protected static final byte CODE_NEG3 = -3;
    protected static final byte CODE_NEG2 = -2;
    protected static final byte CODE_NEG1 = -1;
    protected static final byte CODE_0 = 0;
    protected static final byte CODE_1 = 1;
    protected static final byte CODE_2 = 2;
    protected static final byte CODE_3 = 3;
    /**
     * These named codes have the same values that paint's switch tests as plain literals (39 draws
     * the purchase panel, for example), so renumbering one means changing that switch as well.
     */
    protected static final byte STATE_MENU = 4;
    protected static final byte CODE_5 = 5;
    protected static final byte CODE_6 = 6;
    protected static final byte ICON_ROW = 7;
    protected static final byte CODE_8 = 8;
    protected static final byte CODE_9 = 9;
    protected static final byte CODE_10 = 10;
    protected static final byte CODE_11 = 11;
    protected static final byte CODE_12 = 12;
    protected static final byte CODE_13 = 13;
    protected static final byte CODE_14 = 14;
    protected static final byte SLOT_ACTIVE = 15;
    protected static final byte CODE_16 = 16;
    protected static final byte CODE_17 = 17;
    protected static final byte CODE_18 = 18;
    protected static final byte CODE_19 = 19;
    protected static final byte CODE_20 = 20;
    protected static final byte CODE_21 = 21;
    protected static final byte CODE_22 = 22;
    // 行高
    protected static final byte STATE_SHOP = 23;
    protected static final byte CODE_25 = 25;
    protected static final byte CODE_27 = 27;
    protected static final byte CODE_28 = 28;
    protected static final byte ICON_COL = 29;
    protected static final byte CODE_30 = 30;
    protected static final byte CODE_31 = 31;
    /**
     * State codes passed to setState and compared against state.
     */
    protected static final byte STATE_CRAFT = 32;
    protected static final byte STATE_EQUIP = 33;
    protected static final byte CODE_34 = 34;
    protected static final byte CODE_38 = 38;
    protected static final byte STATE_RESULT = 39;
    protected static final byte CODE_40 = 40;
    protected static final byte CODE_43 = 43;
    protected static final byte CODE_44 = 44;
    protected static final byte STATE_SAVE = 46;
    protected static final byte STATE_MAP2 = 47;
    protected static final byte STATE_TITLE = 48;
    protected static final byte CODE_49 = 49;
    protected static final byte STATE_MAP = 50;
    protected static final byte STATE_PAUSE = 51;
    protected static final byte CODE_52 = 52;
    protected static final byte CODE_53 = 53;
    protected static final byte CODE_54 = 54;
    protected static final byte CODE_55 = 55;
    protected static final byte CODE_56 = 56;
    protected static final byte STATE_SELL = 57;
    protected static final byte CODE_58 = 58;
    protected static final byte STATE_EXIT = 59;
    protected static final byte CODE_60 = 60;
    protected static final byte CODE_61 = 61;
    protected static final byte CODE_62 = 62;
    protected static final byte CODE_99 = 99;
    /**
     * Starts at -4, the value of CODE_NEG4. The static initializer sets musicVolume to the same
     * -4.
     */
    /**
     * Current state, written only by setState; paintIntro reads it and draws the prompt strip only
     * in state 2.
     */
    /**
     * The screen code paint dispatches on; the static block sets it to -4 so the first frame shows
     * the splash.
     */
    // =========================================================
    //  GameView Variables
    // =========================================================

    // Screen State Machine
    /**
	 * Shared state-machine value; showNotify and hideNotify only pause from positive states other
	 * than 9 and 99, so this negative start is never paused.
	 */
    /**
     * Starts at -4; paintMenu draws only when this is 7.
     */
    static byte state;
    static byte musicVolume;
    /**
     * Shared frame counter, reset by every setState. drawPleaseWait and drawIntroPanel advance it,
     * drawIntroPanel uses it as the scroll offset of the message lines, and paintIntro uses it to
     * index a six-entry frame table.
     */
    /**
     * Serves two uses: it is the highlighted row in drawMenuPanel and the frame count in
     * showExitMessage, so its value when the exit screen opens changes how long that screen shows.
     */
    /**
     * Frame counter for the loading and ending screens, which compare it with 20, 21 or 30 to
     * decide when to move on.
     */
    /**
	 * Reused for two things: a frame count in updateIntro and drawWaitScreen, and the current page
	 * index in drawScrollList and drawOptionScreen.
	 */
    /**
     * Shared cursor reused by states 2 (0..5), 3 (0..6), 5/6 (page number) and 115 (entry in
     * moreGames). handleKey never resets it on a state change, so any reset has to happen where
     * the state is entered.
     */
    /**
     * The index of the promo entry that drawPage shows. It indexes iconIds, menuTitles and
     * introLines together and wraps back to 0 after the last title.
     */
    static int counter;
    /**
     * Not advanced here. Readers use animFrame % 4 / 2 to pick icon column 0, 0, 1, 1, and
     * animFrame % 5 to pace the typewriter.
     */
    /**
     * Incremented once per paint; the pause screen uses animFrame % 3 to make its text blink.
     */
    /**
     * drawPage reads this to jitter its arrows: while animFrame % 4 < 2 they sit at the base x,
     * otherwise they shift one pixel outward.
     */
    /**
   * Animation tick counter.
   */
    public static int animFrame = 0;
    /**
     * Counted down by one per paint until it reaches zero, so a positive value lasts that many
     * frames.
     */
    /**
     * Any positive value makes handleKey ignore every key, the same as a non-zero inputBlockDepth.
     */
    static byte keyBlockFrames;
    /**
     * Instance that receives rewardPlayer, stepNpc and the showingHint flag from this handler.
     */
    // 游戏状态
    GameScreen game;
    /**
     * A static reference to one canvas. The static initializer reads static fields through it
     * while it is still null. Java resolves static members by type and does not dereference the
     * null value, so this does not throw.
     */
    /**
     * Set by the constructor; holds the most recently constructed view.
     */
    public static GameView instance;
    /**
     * Receives every raw key code while state is 99.
     */
    /**
     * The target that showScreen forwards purchase requests to.
     */
    static PurchaseScreen battleScreen;
    /**
     * State that drawPleaseWait switches to once its wait has run.
     */
    // State entered after the transition screen (28)
    byte stateAfterWait;
    /**
     * When null, drawIntroPanel skips the scrolling text entirely.
     */
    public static String[] messageLines;
    /**
     * -1 means no icon. It also selects the slower scroll pace and the shorter wrap length in
     * drawIntroPanel.
     */
    public static short iconId;
    /**
     * Set by drawIntroPanel once the text has scrolled far enough and never cleared there. While
     * true, the skip label is drawn and GameScreen.update is no longer called.
     */
    /**
     * Must be true before the left soft key (-6) can leave state 25 for state 7.
     */
    static boolean autoSkip;
    /**
     * Starts at 50 and rises to 95 while not animating. Once animating is set it falls to 1. The
     * typewriter sets it to 0, where it stays until the hand-off restores 50.
     */
    // Intro animation timer
    int animTimer = 50;
    /**
     * Counts frames after the typewriter finishes: the pointer appears at 50 and the hand-off
     * happens at 60.
     */
    int stepCounter = 0;
    /**
     * Set by main menu option 1; handleKey only sets it and never clears it.
     */
    boolean animating = false;
    boolean finished = false;
    /**
     * Position passed to drawTypewriterText. It advances every fifth animFrame unless paused.
     */
    int stepIndex = 0;
    /**
     * Counts every frame at animTimer 1, not only during a pause. A pause therefore ends on the
     * first frame it exceeds 30, and it may end at once if enough ticks built up beforehand.
     */
    int waitTicks = 0;
    boolean milestoneReached = false;
    /**
     * Two-press quit on main menu option 5: the first press arms it, and a second press while
     * armed enters state 17. The toggle that follows means a third press starts over.
     */
    boolean confirmQuit = false;
    /**
     * A fixed seven-entry byte table. Index 0 holds 4 rather than 0, so it is not an identity
     * mapping. `tabLabelRows` likewise skips 2.
     */
    /**
     * Only the length is read here: 7 entries bound counter to 0..6 in state 3 and set where up
     * and down wrap.
     */
    byte[] menuLabelRows = {4, 0, 1, 2, 3, 7, 8};
    // 菜单项文字图片的行索引
    /**
     * Confirmation flag for option 6 of state 3, which needs two presses to reach state 18. The
     * back key in state 3 clears it before it leaves the screen.
     */
    boolean confirmVisible = false;
    // 是否显示返回主菜单确认框
    /**
     * Row indexes into the tab label image, one per tab drawn by drawTeamPage; the tab whose
     * position equals menuCursor is drawn selected.
     */
    byte[] tabLabelRows = {0, 1, 3, 4, 5, 6, 7, 8};
    /**
     * classIcons, tabOrder, menuTitles, introLines and iconIds each have three entries. Any index
     * into them must stay within 0 to 2, or the lookup throws ArrayIndexOutOfBoundsException.
     */
    /**
     * Image ids indexed by unitType, so unitType must stay within 0..2.
     */
    /**
     * Indexed by unit.unitType in drawSkillDetail, so unit types must be 0 to 2.
     */
    short[] classIcons = {24, 25, 26};
    /**
     * Row in equipChoices on state 40. Row 0 unequips, and any other row's value is an index into
     * GameScreen.equipBag.
     */
    int listCursor;
    /**
     * Index of the first visible row; highlight and row positions are computed from (cursor -
     * listScrollTop) times the row height.
     */
    /**
   * First visible row of drawArtifactList.
   */
    /**
     * First visible row of whichever list is showing. The window size depends on the screen: 3
     * rows for skills and routes, 4 for bag, equipment and materials, 5 for trade and state 57.
     * When the cursor reaches offset + window, the window moves down by one. For example, with 4
     * rows and offset 0, moving to index 4 makes the offset 1.
     */
    int listScrollTop;
    /**
     * Built by buildEquipList in state 30. Index 0 means remove the equipment; other entries are
     * equipBag positions.
     */
    short[] equipChoices;
    /**
     * Chooses the panel in state 31 (1 slot panel, 2 quick menu, anything else slot list); states
     * 53, 54 and 60 overwrite it every frame.
     */
    /**
     * Bag tab in state 31, wrapping over 0..3. Tabs 1 and 2 count equipBag and materialBag, and
     * tabs 0 and 3 count itemList. Entering states 53 and 54 also sets it to 1.
     */
    byte bagTab;
    /**
     * Highlighted row of the item list, also used to pick which entry's description text is shown.
     */
    /**
     * Shared list cursor for the bag, trade, embed pickers, synthesis and state 57 lists. Each
     * branch bounds it by its own list size.
     */
    int itemCursor;
    /**
     * Each element is a short[] whose first entry is an index into items, as read by selectItem.
     */
    /**
     * Its size bounds the cursor on bag tabs 0 and 3 and on states 38 and 57, so it must match
     * what the current screen shows.
     */
    Vector itemList;
    /**
     * The table being traded; it is compared by reference with GameScreen.items and
     * GameScreen.souls to decide whether to show held counts.
     */
    ItemBase[] items;
    /**
     * Filled by listSoulsFor in state 51. Each entry becomes chosenSoul and is later used as an
     * index into GameScreen.materialBag. When it is null, the down key in state 54 returns early.
     */
    short[] soulChoices;
    /**
     * buyCount is the chosen quantity and itemIndex the descriptor index. ownedCount actually
     * holds how many are already owned, and maxQuantity is how many more may be added.
     */
    byte buyCount;
    /**
     * While set, every frame of drawPurchasePanel raises buyCount by one and draws the pressed
     * arrow frame, so holding the key keeps stepping the quantity.
     */
    /**
     * Set by the up key in states 39 and 59; handleKey never clears it, keyReleased does.
     */
    boolean increasePressed;
    /**
     * Set by the down key in states 39 and 59 and, like increasePressed, never cleared here.
     */
    boolean decreasePressed;
    int itemIndex;
    // 当前装备列表对应的背包下标，首项 -1 表示“卸下”
    /**
     * Set from GameScreen.countItem on the item bag and shown in brackets after the item name.
     */
    int ownedCount;
    /**
     * Upper bound for buyCount when stepping up.
     */
    int maxQuantity;
    byte subCursor;
    boolean subActive;
    /**
     * Save slot under the cursor, 0 or 1 in drawRecordPanel; also the slot passed to
     * saveRecordStep.
     */
    /**
     * Save or load slot, toggled between 0 and 1 by any vertical key in states 12 and 27.
     */
    static byte recordSlot;
    boolean dirty;
    int tickCount;
    /**
     * Timestamp taken on frame 0 of a loading screen, compared on frame 1 to see whether loading
     * took two seconds or more.
     */
    long lastTime;
    static int animTicks;
    /**
     * Counted down by one per paint until it reaches zero.
     */
    /**
     * A count rather than a flag, so nested blockers can each add and remove one level. Input
     * resumes only when it is back to 0.
     */
    static byte inputBlockDepth = 0;
    byte mode2 = 0;
    int textIndex;
    /**
     * Eight fixed strings in an instance field. Each GameView holds its own reference to this
     * array.
     */
    String[] tipLines = {"\u5bf9\u88c5\u5907\u8fdb\u884c\u9644\u9b42\uff0c\u4f1a\u6781\u5927\u7684\u63d0\u9ad8\u88c5\u5907\u6027\u80fd",
            "\u968f\u8eab\u643a\u5e26\u4e00\u4e9b\u5fc5\u8981\u7684\u836f\u54c1\uff0c\u53ef\u4ee5\u505a\u5230\u4e34\u5371\u4e0d\u4e71",
            "\u89d2\u8272\u7684\u6280\u80fd\u6765\u6e90\u4e8e\u8109\u7edc\uff0c\u5347\u7ea7\u65f6\u8bb0\u5f97\u67e5\u770b\u8109\u7edc",
            "\u6218\u6597\u4e2d\u6309\u6570\u5b570\u53f7\u952e\u53ef\u4ee5\u81ea\u52a8\u6218\u6597\uff0c\u518d\u6b21\u6309\u4e0b\u53d6\u6d88",
            "\u6309\u4e0b*\u53f7\u952e\u53ef\u4ee5\u67e5\u770b\u5f53\u524d\u4efb\u52a1",
            "\u9664\u5347\u7ea7\u5916\u8fd8\u53ef\u4ee5\u4f7f\u7528\u7532\u5b50\u4e39\u6765\u83b7\u5f97\u6f5c\u529b\u70b9",
            "\u6218\u6597\u4e2d\u4e5f\u53ef\u4ee5\u4e70\u6062\u590d\u9053\u5177\uff0c\u4f46\u662f\u4ef7\u683c\u7a0d\u9ad8",
            "Boss\u53ef\u4ee5\u66f4\u597d\u7684\u62b5\u5fa1\u5f02\u5e38\u72b6\u6001"};
    String currentText;
    static byte menuSelect;
    static String message;
    static boolean paintReady;
    /**
     * Cursor for state 11, clamped to 0..labels.length-1. Backing out while active stores -1
     * instead.
     */
    static int loadStep;
    static String footerText;
    /**
     * Its length sets the upper bound of loadStep in state 11.
     */
    static String[] labels;
    /**
     * Only when this is true does the back key in state 11 leave for state 7 and clear loadStep to
     * -1.
     */
    static boolean active;
    public static final int MAX_ROWS = 7;
    /**
     * Two rows whose inner arrays start as null. The same is true of `dialogChars` and
     * `routeDescText`. Each row must be assigned before its characters are read, or a
     * NullPointerException follows.
     */
    /**
	 * Filled by parseText as two parallel rows: row 0 holds the glyphs, row 1 holds a one-letter
	 * colour code for each glyph, read through colorForChar.
	 */
    // [0]: characters of the tutorial text, [1]: their color codes
    static char[][] pageChars = new char[2][];
    static final byte ITEM_ROWS = 12;
    static final byte COLUMN_COUNT = 2;
    /**
	 * pageStart is the index of the first glyph on the visible page; revealedCount is how many glyphs
	 * have been revealed so far and never passes pageStart + 24.
	 */
    static int pageStart;
    static int pageEnd;
    static int headerIndex;
    static int headerAlign;
    /**
     * Set by fire or key 5 in states 10 and 21; the handler never clears it.
     */
    static boolean advanceRequested;
    /**
	 * Must be nonzero, since fades divide 240 by it; with 15 a fade lasts 240/15+1 = 17 frames
	 * plus 15/3 = 5 more.
	 */
    static byte frameDelay = 15;
    static byte pageGroup;
    private static final String[] creditLines;
    private static final String[] settingItems;
    /**
     * Three int values. The first equals COLOR_HIGHLIGHT.
     */
    int[] colors = {14144980, 16573602, 65280};
    /**
     * Only index 0 and index 7 start at 1; every other entry starts at 0.
     */
    int[] flagTable = {1, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Number of pages in states 5 and 6; counter stays within 0..pageCount-1 there.
     */
    private int pageCount;
    int itemsPerPage = 6;
    static boolean vibrateEnabled;
    /**
     * Set by fire, key 5 or the left soft key, whatever the current state, before dispatch.
     */
    public static boolean loaded = false;
    // 当前装备列表滚动偏移
    /**
     * In synthesis, 0 keeps the base cost and any other value triples it. Only value 1 skips the
     * 50% failure roll.
     */
    static int difficulty;
    static boolean needsRedraw;
    static int screenMode;
    static char[][] dialogChars;
    public static boolean quitRequested;
    /**
     * Phase 3 marks an open reward dialog or game-over wait, and handleKey moves it to 4 when that
     * ends.
     */
    public static byte phase;
    public static final int SPEED = 11;
    /**
     * When true, paint draws the board overlay after the screen, unless paused.
     */
    /**
     * While true, keys only page the dialog or claim the reward; the state switch is never
     * reached.
     */
    static boolean dialogOpen;
    /**
     * If each row is read as x, y, width, height, the three boxes sit edge to edge. 0 + 19 gives
     * 19, where the second starts, and 19 + 7 gives 26, where the third starts.
     */
    byte[][] hitBoxes = {{0, 0, 19, 39}, {19, 0, 7, 32}, {26, 6, 12, 24}};
    /**
     * Row 1 repeats all 35 values of row 0 and adds 30 more, for 65 in total. Both lengths are
     * multiples of five, and the values repeat in five-value groups. Every entry must fit the byte
     * range of -128 to 127.
     */
    byte[][] frameTable = {{0, 0, -108, 18, 0, 0, 18, -108, 0, 1, 0, 0, -70, 18, 0, 0, 18, -70, 0, 1, 0, 0, -32, 18, 0, 0,
            18, -32, 0, 1, 1, 15, 0, 15, 0},
            {0, 0, -108, 18, 0, 0, 18, -108, 0, 1, 0, 0, -70, 18, 0, 0, 18, -70, 0, 1, 0, 0, -32, 18, 0, 0, 18, -32, 0,
            1, 1, 15, 0, 15, 0, 2, 7, -114, 18, 0, 2, 18, -114, 7, 1, 2, 7, -76, 18, 0, 2, 18, -76, 7, 1, 2, 7, -38, 18,
            0, 2, 18, -38, 7, 1}};
    /**
     * Dialog page, kept within 0..2 by the left and right keys.
     */
    int pageNumber = 0;
    static String dialogText;
    static boolean hasSave;
    static int sortedCount;
    byte prevState;
    static RecordStore recordStore;
    static boolean sfxEnabled;
    static boolean recordsOpen;
    static byte slotCount;
    /**
     * Allocated in the static initializer with `slotCount` rows, so all three arrays have one row
     * per slot.
     */
    /**
     * slotCount rows of four bytes. setState reads column 0 of rows 0 and 1.
     */
    /**
     * Four bytes per save slot; a nonzero first byte means the slot holds a record, and each byte
     * is drawn as two digits.
     */
    /**
	 * Per save slot, four bytes filled by snapshotSlot: month (1-based), day of month, hour of day
	 * and minute.
	 */
    /**
     * Per-slot save headers, indexed by slot and filled by loadSlot. slotTimes always holds 4 bytes
     * per slot, and slotTimes[slot][1] == 0 marks a slot with no game in it. levelIcons and
     * iconIndices share one length, which is read from the record.
     */
    static byte[][] slotTimes;
    /**
     * Per slot, a row of icon frame numbers read until the first negative value or the row's end.
     */
    /**
	 * Holds a reference to GameScreen.party, not a copy, so later changes to that array show here
	 * until the slot is snapshotted again.
	 */
    static byte[][] levelIcons;
    /**
     * Per slot, the number drawn beside each icon of levelIcons at the same index.
     */
    /**
	 * One level per entry of levelIcons, same length, which is why saveState writes it without its
	 * own length prefix.
	 */
    static byte[][] iconIndices;
    Calendar calendar;
    /**
     * Fill of the save bar in eighths, 0 to 8; reset to 0 when the save step reports completion.
     */
    byte saveProgress;
    /**
     * Restored from the save record along with the map position.
     */
    static byte currentTab;
    byte[] tabOrder = {4, 3, 2};
    protected static final byte CODE_115 = 115;
    /**
     * Parallel to iconIds: entry i of both is shown together on the promo page.
     */
    String[] menuTitles = {"\u795e\u5973\u5929\u9b54\u5251", "\u9b54\u4ed9\u5251\u7f18-\u6843\u82b1\u52ab",
            "\u98ce\u6d41\u6b66\u72b6\u5143\u82cf\u4e5e\u513f"};
    String[] introLines = {"\u68a6\u4e2d\u60c5\u4eba?\u4ece\u5929\u800c\u964d\u7684\u5c0f\u5a18\u5b50\u5c06\u5982\u4f55\u9009\u62e9",
            "\u5728\u534e\u4e3d\u7684\u6e38\u620f\u4e2d\u9886\u7565\u90a3\u611f\u4eba\u81f3\u6df1\u7684\u6545\u4e8b",
            "\u7206\u7b11\u559c\u5267\uff0c\u68a6\u5e7b\u4eba\u751f\u5c3d\u5728\u98ce\u6d41\u82cf\u4e5e\u513f"};
    byte gameCode;
    short[] iconIds = {249, 250, 251};
    /**
     * The countdown in frames for the pause at the top or bottom of a scrolling text box. While it
     * is above zero the text does not move.
     */
    static byte scrollDelay = 15;
    /**
     * scrollOffset is how many pixels the text has been moved up. scrollCounter counts frames of
     * scrolling, and with a speed of 1 the two are equal.
     */
    static int scrollOffset;
    static int scrollCounter;
    static final byte SCENE_LIMIT = 21;
    static final byte SCENE_FLAG = 1;
    static int pendingIndex = -1;
    /**
     * At most one script waits here for a result. setPendingCallback first flushes any earlier
     * one, so none is ever overwritten without being run.
     */
    static ScriptInterpreter pendingCallback;
    static int equipCount;
    /**
     * menuCounter is the highlighted party column in drawUnitList. showUseItemDialog resets it to 0.
     */
    static int revealedCount;
    /**
     * Party slot targeted in states 49 and 50. It wraps both ways and moves only in single-target
     * mode.
     */
    static int menuCounter;
    static final int FRAME_TICKS = 60;
    /**
     * Compared with 60 when a charge is released. The distance from 60, capped at 40, scales the
     * value passed to attachSoul.
     */
    //is charging?
    static int chargeTime = 0;
    /**
     * While true, state 51 ignores navigation and the back key, and the fire key releases the
     * charge.
     */
    static boolean charging;
    /**
     * Embedding command: 0 picks equipment (state 53), 1 picks a soul (state 54), 2 embeds. Left
     * and right toggle between 0 and 1, down jumps to 2 and up jumps to 0.
     */
    static int commandMode;
    /**
     * equipBag index chosen for embedding; -1 means nothing is chosen yet.
     */
    /**
     * chosenEquip and chosenSoul use -1 to mean nothing is hovered. clearEmbedSelection puts both back
     * to -1.
     */
    /**
   * -1 means no equipment is selected; drawEquipDialog checks for it, but drawEquipInfo and
   * attachSoul require a real index.
   */
    static int chosenEquip = -1;
    /**
     * materialBag index of the chosen soul; -1 means none. It is dropped when the chosen
     * equipment's category no longer matches.
     */
    static int chosenSoul = -1;
    /**
     * Set from a per-quality table when charging starts in state 52: qualities 0..4 give 1, 1, 2,
     * 2, 4.
     */
    static int barMax;
    /**
     * Fee shown on the craft preview; it is only read here, never computed.
     */
    /**
     * Price worked out when a screen is entered (state 51 mode 2 or state 60) and compared with
     * GameScreen.gold in the confirm screen that follows (52 or 61).
     */
    /**
   * Gold that attachSoul charges and drawEquipInfo displays.
   */
    int costGold;
    boolean insufficientGold;
    /**
     * Accessory slot in state 55, as listed in that branch's comment. Slots 1 and 2 also need flag
     * 287 before they open.
     */
    int focusIndex;
    /**
     * Reset to 0 whenever focusIndex actually changes; pressing the same direction again leaves it
     * alone.
     */
    //used to change the waving times of caret
    int cursorPhase;
    int slideOffset;
    static int shopChoice;
    static final int MAX_COUNT = 20000;
    int scrollPos = 0;
    /**
   * Degrees of phase between one row strip and the next.
   */
    int waveFrequency = 60;
    /**
   * Height in pixels of each strip that is shifted as one piece.
   */
    int waveRowHeight = 2;
    /**
   * Degrees the wave advances per frame.
   */
    int waveStepAngle = 10;
    /**
   * The shift by 16 treats Painter.sin as 16.16 fixed point, so this is the peak offset in pixels.
   */
    int waveAmplitude = 40;
    /**
     * Blank instance finals with no initializer. Java requires each constructor to assign every
     * one of them exactly once. The same applies to screenId, tabSide and columnSpacing.
     */
    final byte pageFirst = 0;
    final byte pageSecond = 1;
    static int mode = 0;
    final byte pageFourth = 3;
    final byte pageFifth = 4;
    final byte pageSixth = 5;
    /**
     * Each row starts with a kind code and holds two or three values. In rows starting with 1, the
     * second values run from 0 to 35, the index range of scriptTexts.
     */
    short introScript[][] = {
            {5, 1},
            {0, 113, 29},{1, 0, 1},{0, -1, -1},{1, 1, 1},{3, 10, 54},{1, 2, 1},{3, 63, 54},
            {1, 3, 1},{3, 116, 54},{1, 4, 1},{3, -1, -1},{2, 1},{2, 1},{2, 1},{2, 1},
            {1, 5, 1},{2, 1}, {0, 10, 54},{1, 6, 1} };
    short scriptEquip[][] = {
            {5, 1},
            {0, 62, 37},{1, 7, 1},{0, -1, -1},{2, 4},
            {2, 1}, {0, 121, 99},{1, 8, 1},{2, 1},
            {1, 9, 1},{1, 24, 1},{1, 35, 1}
    };
    short dialogScript[][] = {
            {0, 60, 80},{1, 10, 1},{0, 60, 37},{1, 11, 1},{0, 106, 80},{1, 12, 1},{0, 60, 125},
            {1, 13, 1},{0, 18, 80},{1, 14, 1},{0, -1, -1},{1, 15, 1},{2, 2},
            {2, 4},{2, 1},{2, 1},{2, 4},{2, 4}
    };
    short battleScript[][] = {
            {1, 16, 1},{1, 17, 1},{2, 2},
            {2, 4},{2, 1},{2, 1},{0, 102, 111},{1, 18, 1},
            {0, -1, -1}, {1, 19, 1}
    };
    short endScript[][] = {
            {1, 20, 0},{0, 150, 218},{1, 21, 0},{2, 1},{2, 4},{0, 120, 3},{1, 22, 1},
            {0, -1, -1},{1, 23, 1}
    };
    short creditsScript[][] = {
            {5, 1},
            {1, 25, 1},{0, 49, 117},{1, 26, 1},{0, -1, -1},{2, 4},
            {1, 27, 1},{2, 4},{2, 3},{0, 75, 117},{1, 28, 1},{0, -1, -1},
            {2, 4}, {1, 29, 1},{2, 4},{2, 1},{0, 62, 144},{1, 30, 1},
            {0, -1, -1},{4, 87, 92},{1, 31, 1},{0, 62, 53},{1, 32, 1},{1, 33, 1},{1, 34, 1}
    };
    /**
     * Entries are addressed by position from the script tables, so inserting or removing one
     * shifts every later index. The #B and #A tokens are embedded in the text and must be kept
     * paired.
     */
    String scriptTexts[] = {
            "\u8fd9\u91cc\u662f\u4eba\u7269\u5c1a\u672a\u5206\u914d\u7684#B\u6f5c\u529b\u70b9#A\uff0c\u4eba\u7269\u5728\u5347\u7ea7\u65f6\u53ef\u81ea\u52a8\u83b7\u5f97#B1#A\u70b9\uff0c\u4e5f\u53ef\u4ee5\u901a\u8fc7\u4f7f\u7528\u7279\u6b8a\u9053\u5177#B\u7532\u5b50\u4e39#A\u6765\u83b7\u5f97",
            "\u6bcf\u4e2a\u89d2\u8272\u90fd\u6709#B3\u4e2a#A\u5929\u8d4b\u7cfb\uff0c\u4ed6\u4eec\u5206\u522b\u662f",
            "#B\u5355\u653b#A\u7cfb:\u53ef\u7531\u6b64\u4e60\u5f97\u5f3a\u5927\u7684#B\u5355\u4f53\u653b\u51fb#A\u6280\u80fd",
            "#B\u7fa4\u653b#A\u7cfb:\u53ef\u7531\u6b64\u4e60\u5f97#B\u7fa4\u4f53\u4f24\u5bb3#A\u6027\u6280\u80fd",
            "#B\u8f85\u52a9#A\u7cfb:\u53ef\u7531\u6b64\u4e60\u5f97#B\u8f85\u52a9#A\u3001#B\u6062\u590d#A\u7c7b\u6280\u80fd",
            "\u6bcf\u4e2a\u7cfb\u6709#B5\u5c42#A\u5929\u8d4b\uff0c\u7531\u4e0a\u81f3\u4e0b\uff0c\u63d0\u5347\u6bcf\u5c42\u5929\u8d4b\u6240\u9700\u7684\u6f5c\u529b\u70b9\u4f1a#B\u9010\u5c42\u589e\u591a",
            "\u63d0\u5347\u5929\u8d4b\u9700\u8981#B\u7531\u4e0a\u81f3\u4e0b#A\u9010\u5c42\u63d0\u5347\uff0c#B\u5929\u8d4b\u540e\u9762\u7684\u6570\u5b57#A\u8868\u793a\u8be5\u5929\u8d4b\u9700\u8981#B\u63d0\u5347\u7684\u6b21\u6570#A",

            "\u56db\u76f8\u7384\u4eea\u76d8\u4e0a\u53ef\u4ee5\u540c\u65f6\u88c5\u59074\u4ef6\u6cd5\u5668,\u6309\u786e\u5b9a\u952e\u8fdb\u5165\u6cd5\u5668\u9009\u62e9\u754c\u9762",
            "\u6cd5\u5668\u5206\u4e3a#B\u88ab\u52a8\u6cd5\u5b9d#A\u548c#B\u4e3b\u52a8\u6cd5\u5b9d#A2\u7c7b\uff0c#B\u88ab\u52a8\u6cd5\u5b9d#A\u88c5\u5907\u5373\u53ef\uff0c\u65e0\u9700\u4f7f\u7528\u3002",
            "#B\u4e3b\u52a8\u6cd5\u5b9d#A\u88c5\u5907\u4e4b\u540e\u53ef\u4ee5\u5728\u6218\u6597\u4e2d\u9009\u62e9#B\u5668#A\u8fdb\u884c\u4F7F\u7528,",

            "\u9009\u62e9#B\u653b#A\u6307\u4ee4\uff0c\u4f7f\u7528\u666e\u901a\u653b\u51fb\u653b\u51fb\u654c\u4eba",
            "\u9009\u62e9#B\u5546#A\u6307\u4ee4\uff0c\u53ef\u4ee5\u5728\u6218\u6597\u4e2d\u8d2d\u4e70\u836f\u7269",
            "\u9009\u62e9#B\u7269#A\u6307\u4ee4\uff0c\u5728\u6218\u6597\u4e2d\u4f7f\u7528\u836f\u7269",
            "\u9009\u62e9#B\u5668#A\u6307\u4ee4\uff0c\u796d\u8d77\u6cd5\u5668\u5bf9\u654c\u4eba\u9020\u6210\u4f24\u5bb3",
            "\u9009\u62e9#B\u6280#A\u6307\u4ee4\uff0c\u4f7f\u7528\u6280\u80fd\u653b\u51fb\u654c\u4eba",
            "\u4e0b\u9762\u662f\u6280\u80fd\u6f14\u793a",
            "\u9700\u8981#B\u6ce8\u610f#A\u7684\u662f\uff0c\u6e38\u620f\u4e2d\u67d0\u4e9b\u6280\u80fd\u5728\u4f7f\u7528\u540e\u9700\u8981#B\u7b49\u5f85\u4e00\u6bb5\u65f6\u95f4#A\u624d\u80fd\u4f7f\u7528",
            "\u4f8b\u5982\u521a\u521a\u4f7f\u7528\u7684#B\u5e7b\u6708\u65a9",
            "\u6280\u80fd\u540e\u9762\u7684#B\u6f0f\u6597\u56fe\u6807#A\u8868\u793a\u8be5\u6280\u80fd\u6682\u65f6\u65e0\u6cd5\u4f7f\u7528\uff0c#B\u6f0f\u6597\u540e\u9762\u7684\u6570\u5b57#A\u8868\u793a\u9700\u8981\u7b49\u5f85\u7684\u56de\u5408",
            "\u90a3\u4e48\u4e0b\u9762\u5c1d\u8bd5\u7528\u5176\u4ed6\u7684\u6280\u80fd\u8fdb\u884c\u653b\u51fb\u5427!",

            "\u88c5\u5907\u4e3b\u52a8\u6cd5\u5b9d\u540e\uff0c\u754c\u9762\u4e0a\u4f1a\u51fa\u73b0\u4e00\u4e2a\u7403\u4f53",
            "\u4e0a\u9762\u7684\u6570\u5b57\u8868\u793a\u56db\u76f8\u7384\u4eea\u76d8\u6240\u805a\u96c6\u7684#B\u7075\u6c14#A,\u4F7F\u7528\u6cd5\u5b9d\u65f6\u9700\u8981\u6d88\u8017\u7075\u6c14\uff0c#B\u7075\u6c14#A\u6bcf\u56de\u5408\u4f1a\u589e\u52a0\u4e00\u70b9\uff0c\u4e0a\u9650\u4e5d\u70b9",
            "\u8fd9\u4e2a\u6570\u5b57\u8868\u793a\u4F7F\u7528\u8be5\u6cd5\u5b9d\u6240\u9700\u7684#B\u7075\u6c14\u70b9\u6570",
            "\u9002\u65f6\u7684\u4F7F\u7528\u6cd5\u5b9d\u5c06\u4F1A\u4F7F\u6218\u6597\u66f4\u4e3a\u8f7b\u677e!",
            "\u6bcf\u79cd\u6cd5\u5b9d\u7684\u7528\u9014#B\u5404\u4e0d\u76f8\u540c#A\uff0c\u88c5\u5907\u4E0D\u540C\u7684\u6cd5\u5B9D\u53EF\u4EE5\u4F53\u9A8C\u4E0D\u540c\u7684\u6E38\u620F\u4E50\u8DA3!",
            "\u6e38\u620f\u4e2d\u6240\u6709\u7684\u88c5\u5907\u90fd\u53ef\u4ee5\u7ecf\u8fc7#B\u9644\u9b42#A\u53d8\u7684#B\u66f4\u4e3a\u5f3a\u5927#A",
            "\u9009\u7528\u4e0d\u540c\u7684\u7cbe\u9b44\u53ef\u4ee5\u6253\u9020\u51fa\u5b8c\u5168#B\u4e2a\u6027\u5316#A\u7684\u88c5\u5907\u751a\u81f3\u662f#B\u795e\u5668#A!",

            "\u5de6\u8fb9\u7684\u7a7a\u683c\u653e\u5165#B\u9700\u6253\u9020\u7684\u88c5\u5907#A\u3002",
            "\u9700\u8981\u9644\u9B42\u7684\u88C5\u5907#B\u5fc5\u987B\u5148\u8FDB\u884C\u5378\u4E0B#A\u624D\u53EF\u4EE5\u6253\u9020\u3002",
            "\u5176\u6B21\uff0c#B\u9009\u62E9\u7CBE\u9B44",
            "\u88C5\u5907\u5FC5\u987B\u4E0E\u7CBE\u9B44\u7684\u7C7B\u578B\u76F8\u540C\uff0C\u5373#B\u6B66\u5668\u53EA\u80FD\u9644\u9B42\u653B\u51FB\u7C7B\u7CBE\u9B44\uff0C\u4E0D\u80FD\u9644\u9B42\u52A0\u9632\u5FA1\u7C7B\u7CBE\u9B44#A\u3002\u7CFB\u7EDF\u4F1A\u81EA\u52A8\u5217\u51FA\u53EF\u9009#B\u7CBE\u9B44#A\u3002",
            "\u5C06\u6B66\u5668\u548C\u7CBE\u9B44\u51C6\u5907\u597D\u4E4B\u540E\uff0C\u70B9\u51FB#B\u9644\u9B42#A\u3002",
            "\u6B64\u65F6\u4F1A\u51FA\u73B0\u4E00\u4E2A\u4E0A\u5347\u7684\u6C14\u69FD\uff0C\u5B83\u8868\u793A\u5F53\u524D\u7089\u4E2D\u7684\u706B\u5019#B\u6E29\u5EA6#A\u3002",
            "\u6E29\u5EA6\u4E0D\u80FD#B\u8FC7\u9AD8#A\u6216#B\u8FC7\u4F4E#A\uff0C\u4E0D\u7136\u4F1A\u5BF9\u88C5\u5907\u7684\u8574\u7075\u6709\u6240\u635F\u8017\u3002\u53EA\u6709\u5F53\u706B\u5019\u5230\u8FBE\u8FD9\u91CC\u65F6\uff0C\u8868\u793A#B\u6E29\u5EA6\u6B63\u597D#A\uff0C\u53EF\u4EE5#B\u5B8C\u7F8E\u9644\u9B42#A\u3002",
            "\u5207\u8BB0\uff0C\u56E0\u4E3A\u5BF9#B\u6E29\u5EA6#A\u7684\u628A\u63E1\u4E0D\u8DB3\uff0C#B\u800C\u5BFC\u81F4\u88C5\u5907\u7075\u8574\u635F\u5931\u81F30\u65F6\uff0C\u88C5\u5907\u4F1A\u88AB\u76F4\u63A5\u6467\u6BC1#A\u3002",
            "\u4E0B\u9762\u5C31\u8BA9\u6211\u4EEC\u6765\u8BD5\u8BD5\u5427\u3002"
    };
    boolean scriptRunning;
    boolean textActive;
    short selectedSlot1 = -1;
    short pendingX = -1;
    short markerX = -1;
    short markerY = -1;
    short highlightX = -1;
    short highlightY = -1;
    /**
   * Steps of the running tutorial, indexed by scriptStep.
   */
    short[][] activeScript;
    short textStyle;
    int scriptStep;
    int resultCode;
    int highlightPhase;
    static final byte SEL_NONE = 0;
    static final byte SEL_ONE = 1;
    static final byte SEL_TWO = 2;
    static final byte SEL_THREE = 3;
    static final byte SEL_FOUR = 4;
    static final byte SEL_FIVE = 5;
    static int nextScene;
    short[][] starField;
    public final byte screenId = 0;
    public final byte tabSide = 1;
    public final byte columnSpacing = 2;
    /**
     * Frame counter for drawPause, running from 0 to 40 before it wraps.
     */
    short cursor = 0;
    static boolean paused = false;
    int wrapCount;
    static boolean debugEnabled;
    int stepTimer;
    byte[][] sizeTable;
    /**
     * Reset to 0 by the intro hand-off.
     */
    /**
     * Counts calls made after the text is fully revealed, so the finished text stays on screen for
     * a while.
     */
    int lastIndex = 0;
    /**
     * Twenty entries of three shorts, allocated up front.
     */
    short bullets[][] = new short[20][3];

    static {
        wipeStep = 0;
        // Font.getFont(face, style, size) with 0, 0 means the system face in plain style. Sizes 8,
        // 0 and 16 select MIDP's SIZE_SMALL, SIZE_MEDIUM and SIZE_LARGE.
        SMALL_FONT = Font.getFont(0, 0, 8);
        MEDIUM_FONT = Font.getFont(0, 0, 0);
        LARGE_FONT = Font.getFont(0, 0, 16);
        // Must run after SMALL_FONT is assigned on the line above. Otherwise the glyph measurement
        // below would read a null font and throw.
        lineHeight = 18;
        // The width of a single character in the small font. Code that sizes text by multiplying a
        // character count by this value treats every glyph as the same width.
        charWidth = instance.SMALL_FONT.stringWidth("\u732a");
        state = -4;
        musicVolume = -4;
        counter = 0;
        animFrame = 0;
        animTicks = 0;
        inputBlockDepth = 0;
        paintReady = false;
        // Each of these two-row arrays gets its outer array here; the rows themselves stay null.
        pageChars = new char[2][];
        frameDelay = 15;
        // Both line arrays are private and fixed at class load.
        creditLines = new String[] { "\u5f00\u53d1\uff1a", "\u793a\u4f8b\u6e38\u620f", "\u5de5\u4f5c\u5ba4", "\u5ba2\u670d\u7535\u8bdd\uff1a", "000-00000000", "E-mail\uff1a", "support@", "mail.example" };
        settingItems = new String[] { "[\u6545\u4e8b\u80cc\u666f]", "\u8840\u73b2\u73d1\uff0c\u4ed9\u754c\u81f3\u5b9d", "\uff0c\u4ff1\u4e94\u884c\u7075\u6c14\uff0c\u5408", "\u4e07\u7269\u4e4b\u7cbe\u3002\u6bcf\u65f6\u9694", "\u767e\u5e74\uff0c\u8d50\u4e88\u51e1\u4eba\u754c", "\uff0c\u6709\u7f18\u8005\uff0c\u81ea\u53ef\u5f97", "\u4e4b\u2026\u2026", "[\u64cd\u4f5c\u4ecb\u7ecd]", "\u65b9\u5411\u4e0a\u952e/\u6570\u5b572\u952e", "-\u89d2\u8272\u4e0a\u79fb", "\u65b9\u5411\u4e0b\u952e/\u6570\u5b578\u952e", "-\u89d2\u8272\u4e0b\u79fb", "\u65b9\u5411\u5de6\u952e/\u6570\u5b574\u952e", "-\u89d2\u8272\u5de6\u79fb", "\u65b9\u5411\u53f3\u952e/\u6570\u5b576\u952e", "-\u89d2\u8272\u53f3\u79fb", "\u786e\u5b9a\u952e/\u6570\u5b575\u952e\uff1a", "-\u786e\u5b9a\u9009\u62e9", "\u5de6\u8f6f\u952e\uff1a", "-\u5c5e\u6027\u83dc\u5355/\u8df3\u8fc7", "\u53f3\u8f6f\u952e\uff1a", "-\u673a\u80fd\u6216\u8fd4\u56de", "*\u53f7\u952e\uff1a", "-\u67e5\u770b\u4efb\u52a1/\u5e2e\u52a9", "\u6218\u6597\u4e2d0\u53f7\u952e\uff1a", "-\u81ea\u52a8\u6218\u6597\u5feb\u6377\u952e", "3\u53f7\u952e\uff1a", "-\u9886\u53d6\u793c\u7269" };
        loaded = false;
        screenMode = 1;
        dialogChars = new char[2][];
        // Must be set before the three per-slot arrays below. Otherwise they would be sized from
        // the default 0 and have no rows.
        slotCount = 2;
        // With slotCount at 2, this yields two rows of four bytes each, all 0.
        slotTimes = new byte[instance.slotCount][4];
        // The outer arrays have one entry per slot, but each inner array is null until it is
        // assigned.
        levelIcons = new byte[instance.slotCount][];
        iconIndices = new byte[instance.slotCount][];
        scrollDelay = 15;
        chargeTime = 0;
        // Both start at -1, the value of VALUE_NONE, which lies outside any valid array index.
        chosenEquip = -1;
        chosenSoul = -1;
        paused = false;
        debugEnabled = false;
        // -1 marks that no index is pending.
        pendingIndex = -1;
    }
    /*
     * A full-screen MIDP canvas that keeps a small static state machine and draws the intro, wait,
     * scrolling-message and sound-prompt screens through Painter at positions offset by
     * GameMap.cameraX/cameraY on a 240x320 layout. setState is the single entry point for changing
     * state: it records the previous state, clears loaded and zeroes the shared counter. That counter
     * is then advanced by whichever draw method runs, so it acts as a per-state frame count.
     * paintIntro drives the title sequence from animTimer, which rises while idle and falls once
     * animating is set, then runs a typewriter text with pauses before handing off to state 1.
     */

    /**
     * The state that was current before the most recent setState call.
     */
    /**
     * Screen to return to when backing out of states 4, 5, 6, 12 and 27, so those screens can be
     * reached from more than one menu.
     */
    static byte returnState = -4;

    /**
     * instance is assigned before the GameScreen is built, so the field is already set during that
     * construction.
     */
    public GameView()
    {
        ((Canvas)this).setFullScreenMode(true);
        instance = this;
        game = new GameScreen();
    }

    SpriteActor[] actors;

    /**
     * Each call draws the wait image and text and bumps counter. After a normal setState the
     * counter starts at 0, so the second call reaches 2 and switches to stateAfterWait. If setState
     * started it at 1, the first call already switches.
     */
    void drawPleaseWait()
    {
        // 240 / 2 centres on the 240-wide screen; 0x20 | 0x1 is the Graphics BOTTOM|HCENTER anchor
        // value, and 20 matches TOP|LEFT.
        Painter.drawImage(8, GameMap.cameraX + 62, GameMap.cameraY + 160 - 15, 20, (byte)0, 10);
        Painter.drawString((byte)4, "\u8BF7\u7A0D\u5019", GameMap.cameraX + 240 / 2, GameMap.cameraY + 160, 0x20 | 0x1, 0xffffff, 10);
        counter++;
        if(counter >= 2)
        {
            setState(stateAfterWait);
        }
    }

    /**
     * Every transition passes through here, so counter, loaded and the scroll are reset in one
     * place.
     */
    public static void setState(byte newState)
    {
        counter = 0;
        // Entering state 2 while both slotTimes entries are zero starts counter at 1, so counter-based waits
        // run one step shorter.
        if( slotTimes[0][0] == 0 && slotTimes[1][0] == 0 && newState == 2 ) {
            counter = 1;
        }
        // Must be captured before state is overwritten, or the previous state would be lost.
        returnState = state;
        state = newState;
        loaded = false;
        resetScroll();
    }

    /**
     * Draws image 237 at the four quadrant origins of the 240x320 screen: (0,0), (120,0), (0,160)
     * and (120,160) from the camera.
     */
    public static void drawCorners()
    {
        Painter.drawImage(237, GameMap.cameraX + 0, GameMap.cameraY + 0, 20, (byte)0, 0);
        Painter.drawImage(237, GameMap.cameraX + 240 / 2, GameMap.cameraY + 0, 20, (byte)0, 0);
        Painter.drawImage(237, GameMap.cameraX + 0, GameMap.cameraY + 320 / 2,20, (byte)0, 0);
        Painter.drawImage(237, GameMap.cameraX + 240 / 2, GameMap.cameraY + 320 / 2,20, (byte)0, 0);
    }

    /**
     * Draws a panel at origin (x, y): an optional animated icon over a frame image, then message
     * lines that rise by counter pixels per call. Without an icon, counter moves 2 per call and a
     * 30-pixel strip is filled at the bottom.
     */
    private void drawIntroPanel(int x, int y)
    {
        Painter.fillRect((byte)1, x, y, 240, 320, true, 20, 0, 0);
        int textColors[] = {
                2365710, 15311452
        };
        int panelHeight = 0;
        if(iconId != -1)
        {
            // Centres the frame image horizontally in the 240-wide panel using its own width.
            Painter.drawImage(219, x + 120 - Painter.getImage(219).getWidth() / 2, y + 5 + 50, 20, (byte)0, 20);
            Painter.drawRegion(iconId, x + 120 - 20, y + 30 + 50, 40 * (animFrame % 4 / 2), 0, 40, 36, 20, (byte)0, 20);
            panelHeight = 160;

            // bullets is allocated by its field initializer, so initBullets runs only if bullets
            // was later set to null.
            if(bullets == null) {
                initBullets();
            }
            updateBullets();
        }
        if (messageLines != null)
        {
            Painter.fillRect((byte)1, x, y, 240, panelHeight + 60, true, 20, 0, 10);
            // Scroll thresholds derive from line count. For example, 4 lines give halfTextHeight = 50:
            // autoSkip fires at counter 100, and counter wraps to 0 at 200 with an icon or at 400
            // without one.
            int halfTextHeight = (messageLines.length * 25) / 2;

            // Scroll the message lines upwards
            for (int i = 0; i < messageLines.length; i++)
                Painter.drawOutlinedString((byte) 4, messageLines[i], x + 120, y + 320 + 20 + i * 23 - counter, 0x20 | 0x1, textColors[0], textColors[1], 2);

            if (iconId != -1) {
                if (++counter >= halfTextHeight * 2){
                    autoSkip = true;
                }
            } else {
                if ((counter += 2) >= halfTextHeight * 2) {
                    autoSkip = true;
                }
            }

            if(iconId != -1) {
                // After wrapping, autoSkip stays true, so the skip label keeps showing while the
                // text restarts.
                if (counter >= halfTextHeight * 2 * 2)
                    counter = 0;
            } else {
                Painter.fillRect((byte)1, x, y + 320 - 30, 240, 30, true, 20, 0, 10);
                if (counter >= halfTextHeight * 2 * 4)
                    counter = 0;
            }
        }
        
        if (autoSkip) {            
            Painter.drawString((byte)4, "\u8df3\u8fc7", x+12, y + 320 - 10 + lineHeight/2, 0x20 | 0x4, 0xffffff, 20);
        } else {

            // The check comes after the increment. With an icon, counter goes 0 to 1 on the first
            // call, so setGlowMode fires once. Stepping by 2 from 0 never hits 1.
            if(counter == 1) 
                GameScreen.setGlowMode(true);
            GameScreen.stepGlow(0, true);
        }
    }

    /**
     * Clears to black, centres one prompt line and draws two footer button labels.
     */
    private void paintSoundPrompt(Graphics g)
    {
        fillBackground(g, 0x000000);

        String text[] = {
                "\u8981\u6253\u5f00\u58f0\u97f3\u5417\uff1f"
        };
        Painter.drawString((byte) 4, text[0], GameMap.cameraX + 240 / 2, GameMap.cameraY + 320 / 2, 0x20 | 0x1, 0xffffff, 50);
        drawFooterButtons("\u786e\u5b9a", "\u53d6\u6d88");
    }

    /**
     * Cuts the image into strips stripSize wide (vertical true) or tall (false), with
     * ceil(dimension / stripSize) strips. Each strip shows min(scale * stepPixels, stripSize)
     * pixels from its own start, so all strips grow together as scale rises. For example, a
     * 50-wide image with stripSize 8 gives 7 strips, each 4 pixels wide at scale 2 and full at
     * scale 4.
     */
    private void drawTiledImage(short id, boolean vertical, int stripSize, int stepPixels, int scale, int x, int y, int depth)
    {
        int imageWidth = Painter.getImage(id).getWidth();
        int imageHeight = Painter.getImage(id).getHeight();

        if (vertical) {
            int strips = (imageWidth + stripSize - 1) / stripSize;
            for (int i = 0; i < strips; i++)
            {
                Painter.drawRegion(id, x + i * stripSize, y, stripSize * i, 0, Math.min(scale * stepPixels, stripSize), imageHeight, 20, (byte)0, depth);
            }
        } else {
            int strips = (imageHeight + stripSize - 1) / stripSize;
            for (int i = 0; i < strips; i++)
            {
                Painter.drawRegion(id, x, y + i * stripSize, 0, stripSize * i, imageWidth, Math.min(scale * stepPixels, stripSize), 20, (byte)0, depth);
            }
        }
    }

    /**
     * Renders one frame of the title sequence, then steps animTimer at the end, so every test in
     * this frame sees the pre-update value.
     */
    private void paintIntro(Graphics g)
    {
        GameMap.setCameraOrigin(0, 0);
        GameScreen.fillScreen(0, 0);
        // Offset is min(animTimer * 3, 123). At 50 it is capped at 123, and it only starts moving
        // once the timer falls below 41, reaching 3 at timer 1.
        Painter.drawImage(258, GameMap.cameraX, GameMap.cameraY - Math.min(animTimer*3, 82*3/2), 20, (byte)0, 0);
        // Offset is min(animTimer * 2, 100), so the image sits at camera + 250 until the timer
        // drops below 50, then sinks to camera + 348 at timer 1.
        drawWavyImage((short)336, GameMap.cameraX, GameMap.cameraY - 70 + 420 - Math.min(animTimer*2, 100));

        // Sorting one frame before rendering starts at 60. The null check below covers frames
        // where the sort has not happened.
        if(animTimer == 59) {
            game.initPetals();
        }

        if(animTimer >= 60) {

            if(game.petals == null) {
                game.initPetals();
            }
            game.drawPetals(0);

            // Scale (animTimer - 60) / 3 with stepPixels 2 fills the 8-pixel strips at scale
            // 4, which is animTimer 72.
            drawTiledImage((short)223, true, 8, 2, (animTimer - 60)/3, GameMap.cameraX + 64, GameMap.cameraY, 0);
            drawTiledImage((short)224, true, 8, 2, (animTimer - 60)/3, GameMap.cameraX + 115, GameMap.cameraY + 52, 0);

            drawTiledImage((short)225, true, 8, 2, (animTimer - 60)/3, GameMap.cameraX + 6, GameMap.cameraY + 39, 0);
        }

        if(animTimer >= 60) {
            // With 9-pixel strips and stepPixels 3, the horizontal wipe completes at scale 3,
            // which is animTimer 69.
            drawTiledImage((short)236, false, 9, 3, (animTimer - 60)/3, GameMap.cameraX + 5, GameMap.cameraY + 150, 0);
        }

        if(animTimer >= 90) {
            int promptX = 120;
            int promptY = 299;
            byte[] frames = {0, 1, 2, 3, 4, 5};
            if (state == 2) {
                Painter.drawImage(238, promptX - 53 - 10, promptY - 12, 20, (byte) 0, 10);

                Painter.drawRegion(245, promptX - 53 + 13 - 10, promptY - 10, 0, frames[counter] * 19, 106, 19, 20, (byte) 0, 10);
            }
        }

        if (animating){
            if (animTimer <= 65) {
                if(game.petals == null) {
                    game.initPetals();
                }
                game.drawPetals(0);

                // Both copies settle at animTimer 41. At 65 the top copy is 72 pixels above and
                // the bottom copy sits at screenHeight. At 41 both offsets hit their limits (0 and
                // 72).
                Painter.drawImage(32, GameMap.cameraX, GameMap.cameraY - Math.max(0, (animTimer - 65 + 24)* 3), 20, (byte)2, 0);
                Painter.drawImage(32, GameMap.cameraX, GameMap.cameraY + GameMap.screenHeight - Math.min(24*3, (65 - animTimer) * 3), 20, (byte)1, 0);
            }

            // The typewriter runs only while the timer is held at 1. Its stop list makes stepIndex
            // stall at each multiple of 5 up to 40.
            if (animTimer == 1)
            {
                // The text pauses for a while at each of these steps
                byte stopIndexes[] = {
                        5, 10, 15, 20, 25, 30, 35, 40
                };

                finished = drawTypewriterText(stepIndex);

                if(!milestoneReached) {
                    for(int i = 0; i < stopIndexes.length; i++) {
                        if(stepIndex == stopIndexes[i]) {
                            milestoneReached = true;
                            break;
                        }
                    }
                }

                if(!milestoneReached && (animFrame % 5 == 0)) {
                    stepIndex++;
                }

                waitTicks++;
                if(waitTicks > 30 && milestoneReached) {
                    waitTicks = 0;
                    stepIndex++;
                    milestoneReached = false;
                }

                // Zeroing animTimer makes the stepCounter block below run in this same frame. The
                // decrement further down leaves 0 untouched.
                if (finished)
                {
                    EffectPlayer.play(GameMap.cameraX + 200 / 2, GameMap.cameraY + 380 / 2, 58, 0, 0);
                    animTimer = 0;
                }
            }

            if(animTimer == 0) {
                if(stepCounter == 5) {

                }
                if(stepCounter >= 6) {

                }

                if(stepCounter == 50)
                {
                    GameScreen.startRing(GameMap.cameraX + 262 / 2, GameMap.cameraY + 416 / 2, false);
                }
                if(stepCounter == 30) {

                }

                // Hand-off: resets the game, switches to state 1 and restores the timers and
                // indices so the intro can run again.
                if (stepCounter == 60) {
                    game.resetGame();
                    setState((byte) 1);
                    GameScreen.needsCommand = true;
                    animTimer = 50;
                    stepCounter = 0;
                    animating = false;
                    finished = false;
                    stepIndex = 0;
                    lastIndex = 0;
                }

                stepCounter++;
            }
        }
        // Only values above 1 are decremented, so the timer parks at 1 for the typewriter and at 0
        // after it.
        if (animating)
        {
            if (animTimer > 1)
                animTimer--;
        } else
        if (animTimer < 95)
            animTimer++;

        // Drawn last, on layer 9999, so the quit confirmation overlays everything else.
        if(confirmQuit) {
            GameScreen.fillScreen(0, 9999);
            String[] quitText = {
                    "\u662F\u5426\u786E\u5B9A\u9000\u51FA\u6E38\u620F",
            };

            Painter.drawString((byte)4, quitText[0], GameMap.cameraX + 240 / 2, GameMap.cameraY + 200 / 2 , 0x20 | 0x1, 0xffffff, 9999);

            drawArrows(GameMap.cameraX, GameMap.cameraY, 0, 1, true);
        }

    }

    /**
     * Current row of sizeTable, capped at 8 by drawGrowingEllipse.
     */
    int dialogSizeStep = 0;
    /*
     * Draws the game's menu screens onto a MIDP Canvas: the main menu with its return-to-title
     * confirmation, the team list, a unit's detail page, the slot page, the equipment picker and the
     * exit notice. Each page paints the corners, then a shared background at (x+32, y+58), then its
     * own panels, and ends with drawArrows. Every sprite, number and text call goes through
     * Painter.draw. Shared fields such as counter, menuCursor, selectedSlot, listCursor and
     * listScrollTop decide what is highlighted. buildEquipList must fill equipChoices before drawEquipPage
     * reads it.
     */

    boolean selectionMode;
    Item[] skillList;
    /**
     * Equipment slot on state 30, wrapping over 0..3; it is also the slot index passed to equip
     * and unequip in state 40.
     */
    byte selectedSlot;           // 当前选中的装备槽
    static int armyCount;
    static final byte STATE_CONFIRM = 3;
    protected static final byte STATE_REVIVE = 27;

    private void drawMenuPanel(int x, int y, int depth) {
        drawCorners();
        int panelX = x + 32, panelY = y + 58;
        drawBackground(panelX, panelY, depth);
        drawLevelBadge(panelY + 2, 8, depth, 80);
        int btnX = x + 120, btnY = panelY + 44;
        // Buttons are spaced 23 px apart and centred on btnX. The highlighted one widens from 80
        // to 88 px, so its left edge moves 4 px further left.
        for (int i = 0; i < menuLabelRows.length; i++) {
            int w = (i == counter) ? 88 : 80;
            drawFrameFooter((short) 193, GameData.buttonFrames, btnX - w / 2, btnY + 23 * i, w, depth);
            // The label row comes from menuLabelRows[i] * 14. The highlighted label is read from x
            // 49 and is 56 px wide, the normal one from x 0 and 49 px wide.
            Painter.draw(54, btnX, btnY + 3 + 23 * i,
                    i == counter ? 49 : 0, 14 * menuLabelRows[i],
                    i == counter ? 56 : 49, 14, 17, (byte) 0, depth);
        }

        // The dimmed overlay and its two lines are painted after the buttons so that they cover
        // them.
        if (this.confirmVisible) {
            GameScreen.fillScreen(0, depth);
            Painter.draw((byte) 4, "是否确定返回主菜单", btnX, btnY + 10, 33, 0xFFFFFF, depth);
            Painter.draw((byte) 4, "未保存的进度将会丢失", btnX, btnY + 33, 33, 0xFFFFFF, depth);
        }
        drawArrows(x, y, 0, 1, true);
    }

    private void showExitMessage(int x, int y) {
        drawCorners();
        int msgX = 50, msgY = 148;
        drawPanelFrame((short) 333, GameData.panelFrames, x + msgX, y + msgY, 140, 24, 0x191919, 1);
        Painter.draw((byte) 4, "正在退出游戏", x + msgX + 70, y + msgY + 12, 33, 0xFFFFFF, 2);
        // The message is redrawn on every frame, and each call adds one. Starting from 0, the 11th
        // call makes counter 11 and asks the MIDlet to exit.
        if (++GameView.counter > 10) {
            GameMIDlet.notifyExit();
        }
    }

    public void setCaption(String title) {
        Painter.draw(13, GameMap.cameraX, GameMap.cameraY + 9, 20, (byte) 0, 9998);
        // The title is centred at cameraX + 120. With lineHeight 18 its top is at cameraY + 10, so
        // the text is vertically centred on cameraY + 19.
        Painter.draw((byte) 4, title, GameMap.cameraX + 120, GameMap.cameraY + 19 - lineHeight / 2, 17, 0xCBCBCB, 9998);
    }

    void drawUnitStats(Unit player, int x, int y, int depth) {
        // hpMax and mpMax must be non-zero, because they divide the bar widths below.
        Painter.draw(player.hp, player.hpMax, 254, x + 18, y + 7, 0, depth);
        Painter.draw(player.mp, player.mpMax, 254, x + 18, y + 19, 0, depth);
        // The fill width scales to 38 px. For example, hp 50 of hpMax 200 gives 50 * 38 / 200 = 9
        // px.
        Painter.draw((byte) 1, x, y + 7, player.hp * 38 / player.hpMax, 3, true, 20, 0xF85902, depth);
        Painter.draw((byte) 1, x, y + 19, player.mp * 38 / player.mpMax, 3, true, 20, 0x00E7F5, depth);
        // 两条状态条的外框
        for (int i = 0; i < 2; i++) {
            Painter.draw((byte) 1, x, y + 12 * i + 7, 37, 2, false, 20, 0x4F4F4F, depth);
        }
    }

    // 填充内部，平铺四边，再以翻转方式绘制四个角
    static void drawPanelFrame(short id, byte[][] frames, int x, int y, int w, int h, int color, int depth) {
        // frames[0] is the corner, frames[1] the horizontal edge tile and frames[2] the vertical
        // edge tile; index 2 holds a width and index 3 a height. The fill is inset by one edge
        // thickness on each side.
        Painter.draw((byte) 1, x + frames[2][2], y + frames[1][3], w - frames[2][2] * 2, h - frames[1][3] * 2, true, 20, color, depth);
        // Ceiling division of the span between the corners by the tile width. For example, w 140,
        // corner 8 and tile 10 give (140 - 16 + 9) / 10 = 13 tiles covering 130 px of the 124
        // needed; any overdraw is later covered by the corners.
        int cols = (w - frames[0][2] * 2 + frames[1][2] - 1) / frames[1][2];
        for (int i = 0; i < cols; i++) {
            Painter.draw(id, x + frames[0][2] + i * frames[1][2], y, frames[1], 20, (byte) 0, depth);
            Painter.draw(id, x + frames[0][2] + i * frames[1][2], y + h, frames[1], 36, (byte) 2, depth);
        }
        // The same ceiling division runs down the sides, using the corner height and the vertical
        // tile height.
        int rows = (h - frames[0][3] * 2 + frames[2][3] - 1) / frames[2][3];
        for (int i = 0; i < rows; i++) {
            Painter.draw(id, x, y + frames[0][3] + i * frames[2][3], frames[2], 20, (byte) 0, depth);
            Painter.draw(id, x + w, y + frames[0][3] + i * frames[2][3], frames[2], 24, (byte) 1, depth);
        }
        // The corners are drawn last so that they overlap the ends of the edge tiles, with flip
        // modes 0 to 3 mirroring one corner image into all four.
        Painter.draw(id, x, y, frames[0], 20, (byte) 0, depth);
        Painter.draw(id, x + w, y, frames[0], 24, (byte) 1, depth);
        Painter.draw(id, x, y + h, frames[0], 36, (byte) 2, depth);
        Painter.draw(id, x + w, y + h, frames[0], 40, (byte) 3, depth);
    }

    /**
     * Draws only the top strip of the frame: edge tiles between two corners, the right corner
     * mirrored with mode 1.
     */
    static void drawFrameHeader(short id, byte[][] frames, int x, int y, int w, int depth) {
        int cols = (w - frames[0][2] * 2 + frames[1][2] - 1) / frames[1][2];
        for (int i = 0; i < cols; i++) {
            Painter.draw(id, x + frames[0][2] + i * frames[1][2], y, frames[1], 20, (byte) 0, depth);
        }
        Painter.draw(id, x, y, frames[0], 20, (byte) 0, depth);
        Painter.draw(id, x + w, y, frames[0], 24, (byte) 1, depth);
    }

    /**
     * Same as drawFrameHeader, but the right corner uses mode 3 instead of mode 1.
     */
    static void drawFrameFooter(short id, byte[][] frames, int x, int y, int w, int depth) {
        int cols = (w - frames[0][2] * 2 + frames[1][2] - 1) / frames[1][2];
        for (int i = 0; i < cols; i++) {
            Painter.draw(id, x + frames[0][2] + i * frames[1][2], y, frames[1], 20, (byte) 0, depth);
        }
        Painter.draw(id, x, y, frames[0], 20, (byte) 0, depth);
        Painter.draw(id, x + w, y, frames[0], 24, (byte) 3, depth);
    }

    void drawBackground(int x, int y, int depth) {
        Painter.draw(3, x, y, 20, (byte) 0, depth);
    }

    private void drawTeamPage(int x, int y, int depth) {
        drawCorners();
        int panelX = x + 32, panelY = y + 58;
        drawBackground(panelX, panelY, depth);

        // Each party entry indexes players, and the cards stack 57 px apart.
        for (int i = 0; i < GameScreen.party.length; i++) {
            drawUnitCard(panelX + 11, panelY + 17 + i * 57,
                    GameScreen.players[GameScreen.party[i]], depth);
        }
        for (int i = 0; i < tabLabelRows.length; i++) {
            drawTab(panelX + 145, panelY + 30 + 20 * i, tabLabelRows[i], depth, i == menuCursor);
        }
        drawGoldBar(panelX + 53, panelY + 187, depth);
        drawArrows(x, y, 0, 1, true);
    }

    void drawTab(int x, int y, int tabIndex, int depth, boolean selected) {
        // The selected state picks the 30-px column at x 30 of image 244, and tabIndex picks the
        // 13-px row.
        Painter.draw(193, x - 18, y, 20, (byte) 0, depth);
        Painter.draw(244, x - 15, y + 3,
                selected ? 30 : 0, tabIndex * 13, 30, 13, 20, (byte) 0, depth);
    }

    void drawUnitCard(int x, int y, Unit player, int depth) {
        drawUnitIcon(x + 5, y + 5, player, depth);
        Painter.draw(240, x + 58, y + 6, 0, 13, 25, 13, 20, (byte) 0, depth);
        Painter.draw(player.level, 253, 0, x + 95,
                y + 17, 8, 10, 1, 1, depth);
        drawUnitStats(player, x + 61, y + 22, depth);
    }

    /**
     * A negative badgeRow skips the badge entirely. Otherwise badgeRow picks a 24-px row of image 329; the
     * callers in this file pass 8, 1 and 2.
     */
    void drawLevelBadge(int y, int badgeRow, int depth, int w) {
        int x = GameMap.cameraX;
        if (badgeRow >= 0) {
            Painter.draw(4, x + 35, y, 20, (byte) 0, depth);
            Painter.draw(329, x + 45, y + 5,
                    0, 24 * badgeRow, 42, 24, 20, (byte) 0, depth);
        }
    }

    private void drawUnitIcon(int x, int y, Unit player, int depth) {
        // unitType picks a 39-px column of image 37 and a 20-px row of image 18.
        Painter.draw(37, x + 26 - 20, y + 2,
                player.unitType * 39, 0, 39, 31, 20, (byte) 0, depth);
        Painter.draw(18, x + 4, y + 29,
                0, player.unitType * 20, 48, 20, 20, (byte) 0, depth);
    }

    private void drawUnitDetail(int x, int y, Unit player, int depth) {
        drawCorners();
        int panelX = x + 32, panelY = y + 58;
        drawBackground(panelX, panelY, depth);
        drawLevelBadge(panelY + 2, 1, depth, 80);

        // 类型图标
        Painter.draw(6, panelX + 10 + 9, panelY + 32, 20, (byte) 0, depth);
        Painter.draw(classIcons[player.unitType], panelX + 10 + 3, panelY + 32 + 2, 20, (byte) 0, depth);

        // 头像底板
        Painter.draw(10, panelX + 10, panelY + 93, 20, (byte) 0, depth);
        Painter.draw(18, panelX + 10 + 2, panelY + 93 + 2,
                0, player.unitType * 20, 48, 20, 20, (byte) 0, depth);

        // 等级标识
        Painter.draw(5, panelX + 80, panelY + 31, 20, (byte) 0, depth);
        Painter.draw(240, panelX + 95, panelY + 33,
                0, 13, 25, 13, 20, (byte) 0, depth);
        Painter.draw(player.level, 256, 0,
                panelX + 128, panelY + 45, 7, 10, 1, 1, depth);

        int barsX = panelX + 74, barsY = panelY + 51;
        // 三行状态条的图标和底图
        for (int i = 0; i < 3; i++) {
            Painter.draw(51, barsX + 3, barsY + 5 + 20 * i,
                    0, 13 * i, 13, 13, 20, (byte) 0, depth);
            Painter.draw(242, barsX + 17, barsY + 9 + 20 * i, 0, 0, 71, 8, 20, (byte) 0, depth);
        }
        // 进度条
        Painter.draw(242, barsX + 20, barsY + 11, 0, 8,
                65 * player.experience / player.nextLevelExp, 4, 20, (byte) 0, depth);
        Painter.draw(242, barsX + 20, barsY + 11 + 20, 0, 12,
                65 * player.hp / player.hpMax, 4, 20, (byte) 0, depth);
        Painter.draw(242, barsX + 20, barsY + 11 + 40, 0, 16,
                65 * player.mp / player.mpMax, 4, 20, (byte) 0, depth);
        // 数值
        Painter.draw(player.experience, player.nextLevelExp, 254,
                barsX + 53, barsY + 13, 0, depth);
        Painter.draw(player.hp, player.hpMax, 254,
                barsX + 53, barsY + 13 + 20, 0, depth);
        Painter.draw(player.mp, player.mpMax, 254,
                barsX + 53, barsY + 13 + 40, 0, depth);

        // 属性卡
        int cardX = panelX + 10, cardY = panelY + 115;
        drawPanelFrame((short) 195, GameData.panelFrames, cardX, cardY, 156, 75, 0x1A1919, depth);
        // The six icons form two columns 72 px apart and three rows 22 px apart. For i = 3, row =
        // 1 and col = 1, which matches the defense value drawn at +72, +22.
        byte[] attrIcons = {1, 11, 0, 5, 3, 4};
        for (int i = 0; i < attrIcons.length; i++) {
            int row = i / 2, col = i % 2;
            Painter.draw(265, cardX + 10 + col * 72, cardY + 10 + row * 22, 20, (byte) 0, depth);
            Painter.draw(52, cardX + 8 + col * 72 + 3, cardY + 6 + row * 22 + 4, 0, attrIcons[i] * 11, 23, 11, 20, (byte) 0, depth);
        }
        // 数值填写
        Painter.draw(player.attack, 257, 0, cardX + 64, cardY + 21, 7, 10, 0, false, depth);
        Painter.draw(player.defense, 257, 0, cardX + 64 + 72, cardY + 21, 7, 10, 0, false, depth);
        Painter.draw(player.critRate, 257, 0, cardX + 64, cardY + 21 + 22, 7, 10, 0, false, depth);
        Painter.draw(player.dodgeRate, 257, 0, cardX + 64 + 72, cardY + 21 + 22, 7, 10, 0, false, depth);
        Painter.draw(player.hpRecovery, 257, 0, cardX + 64, cardY + 21 + 44, 7, 10, 0, false, depth);
        Painter.draw(player.resistRate, 257, 0, cardX + 64 + 72, cardY + 21 + 44, 7, 10, 0, false, depth);

        // 按钮行
        Painter.draw(105, panelX + 88 - 40, panelY + 202, 36, (byte) 0, depth);
        drawArrows(x, y, -1, 1, true);
    }

    private void drawEquipSlotsPage(int x, int y, Unit player, int depth) {
        drawCorners();
        int panelX = x + 32, panelY = y + 58;
        drawBackground(panelX, panelY, depth);
        drawLevelBadge(panelY + 2, 2, depth, 80);

        // 类型图标 和头像
        Painter.draw(6, panelX + 10 + 9, panelY + 32, 20, (byte) 0, depth);
        Painter.draw(classIcons[player.unitType], panelX + 10 + 3, panelY + 32 + 2, 20, (byte) 0, depth);
        Painter.draw(10, panelX + 10, panelY + 93, 20, (byte) 0, depth);
        Painter.draw(18, panelX + 10 + 2, panelY + 93 + 2,
                0, player.unitType * 20, 48, 20, 20, (byte) 0, depth);

        int paneX = panelX + 74, paneY = panelY + 26;
        // Has four entries, so slotData may have at most four slots.
        byte[] bodyIcons = {0, 1, 2, 2};  // 各格子图标
        for (int i = 0; i < player.slotData.length; i++) {
            Painter.draw(149, paneX + 3, paneY + 4 + 22 * i,
                    0, 19 * bodyIcons[i], 19, 19, 20, (byte) 0, depth);
            if (i == selectedSlot) {
                Painter.draw(12, paneX + 22, paneY + 2 + 22 * i, 20, (byte) 0, depth);
            }
            // slotData[i][0] is an index into GameScreen.equips, with -1 meaning the slot is
            // empty; only filled slots show a name.
            if (player.slotData[i][0] != -1) {
                Painter.draw((byte) 4, GameScreen.equips[player.slotData[i][0]].name, paneX + 56,
                        paneY + 13 - lineHeight / 2 + 22 * i,
                        17, 0xD7D5D4, depth);
            }
        }

        int cardX = panelX + 10, cardY = panelY + 121;
        drawPanelFrame((short) 195, GameData.panelFrames, cardX, cardY, 156,  69, 0x1A1919, depth);
        byte[] statIcons = null;
        // Only slots 0 to 3 set statIcons. Any other selectedSlot leaves it null and the loop below
        // fails.
        switch (selectedSlot) {
            case 0: statIcons = new byte[]{1, 0, 3, 2, 10, 9}; break;
            case 1: statIcons = new byte[]{11, 5, 7, 8, 6, 9}; break;
            case 2: case 3: statIcons = new byte[]{1, 11, 0, 5, 4, 9}; break;
        }
        // 提供数据
        for (int j = 0; j < statIcons.length; j++) {
            Painter.draw(265, cardX + 10 + j % 2 * 72, cardY + 8 + j / 2 * 21, 20, (byte) 0, depth);
            Painter.draw(52, cardX + 8 + j % 2 * 72 + 3, cardY + 4 + j / 2 * 21 + 4, 0, statIcons[j] * 11, 23, 11, 20, (byte) 0, depth);
            // Entries 1 to 6 of the slot row are the stat values, in the same order as statIcons, so
            // value j sits at index j + 1.
            if (player.slotData[selectedSlot][0] >= 0) {
                Painter.draw(player.slotData[selectedSlot][j + 1], 257, 0, cardX + 64 + j % 2 * 72, cardY + 19 + j / 2 * 21,
                        7, 10, 0, false, depth);
            }
        }
        Painter.draw(105, panelX + 88 - 40, panelY + 202, 36, (byte) 0, depth);
        drawArrows(x, y, 0, 1, true);
    }

    private void drawEquipPage(int x, int y, Unit player, int depth) {
        drawCorners();
        int panelX = x + 32, panelY = y + 58;
        drawBackground(panelX, panelY, depth);
        drawLevelBadge(panelY + 2, 2, depth, 80);

        // 类型图标 和头像
        Painter.draw(6, panelX + 10 + 9, panelY + 32, 20, (byte) 0, depth);
        Painter.draw(classIcons[player.unitType], panelX + 10 + 3, panelY + 32 + 2, 20, (byte) 0, depth);
        Painter.draw(10, panelX + 10, panelY + 93, 20, (byte) 0, depth);
        Painter.draw(18, panelX + 10 + 2, panelY + 93 + 2,
                0, player.unitType * 20, 48, 20, 20, (byte) 0, depth);

        int paneX = panelX + 74, paneY = panelY + 26;
        drawPanelFrame((short) 189, GameData.panelFrames, paneX, paneY, 92, 93, 0x373535, depth);
        // The highlight sits at the cursor's row within the four-row window. Callers must keep
        // listScrollTop <= listCursor < listScrollTop + 4, or it falls outside the panel.
        Painter.draw((byte) 0, paneX + 4, paneY + 3 + 22 * (listCursor - listScrollTop),
                72, 21, 2, 2, true, 20, 0xB93929, depth);
        drawGauge(paneX + 80, paneY + 5, 84, 4, equipChoices.length, listCursor, depth);
        // Only four rows are shown, starting at listScrollTop. Row 0 is the reserved "unequip" entry,
        // so it is never looked up in equipBag.
        for (int i = listScrollTop; i < Math.min(listScrollTop + 4, equipChoices.length); i++) {
            String label = (i == 0) ? "卸下" : GameScreen.equips[((short[]) GameScreen.equipBag.elementAt(equipChoices[i]))[0]].name;
            Painter.draw((byte) 4, label, paneX + 6,
                    paneY + 13 - lineHeight / 2 + 22 * (i - listScrollTop),
                    20, 0xD7D5D4, depth);
        }

        //  属性展示
        int cardX = panelX + 10, cardY = panelY + 121;
        drawPanelFrame((short) 195, GameData.panelFrames, cardX, cardY, 156,  69, 0x1A1919, depth);
        byte[] statIcons = null;
        switch (selectedSlot) {
            case 0: statIcons = new byte[]{1, 0, 3, 2, 10, 9}; break;
            case 1: statIcons = new byte[]{11, 5, 7, 8, 6, 9}; break;
            case 2: case 3: statIcons = new byte[]{1, 11, 0, 5, 4, 9}; break;
        }
        short[] candidate = null;
        // Cursor 0 is the unequip entry, which has no bag item, so no stat values or arrows are
        // drawn for it.
        if (listCursor > 0) {
            candidate = (short[]) GameScreen.equipBag.elementAt(equipChoices[listCursor]);
        }
        // 提供数据
        for (int j = 0; j < statIcons.length; j++) {
            Painter.draw(265, cardX + 10 + j % 2 * 72, cardY + 8 + j / 2 * 21, 20, (byte) 0, depth);
            Painter.draw(52, cardX + 8 + j % 2 * 72 + 3, cardY + 4 + j / 2 * 21 + 4, 0, statIcons[j] * 11, 23, 11, 20, (byte) 0, depth);
            if (candidate != null) {
                Painter.draw(candidate[j + 1], 257, 0, cardX + 64 + j % 2 * 72, cardY + 19 + j / 2 * 21,
                        7, 10, 0, false, depth);
                // Compares the candidate's stat with the one currently in the slot, counting an
                // empty slot as 0.
                drawCompareArrow(player.slotData[selectedSlot][0] == -1 ? 0 : player.slotData[selectedSlot][j + 1],
                        candidate[j + 1], cardX + 65 + j % 2 * 72, cardY + 19 + j / 2 * 21, depth);
            }
        }
        Painter.draw(105, panelX + 88 - 40, panelY + 202, 36, (byte) 0, depth);
        drawArrows(x, y, 0, 1, true);
    }

    /**
     * Makes two passes over equipBag: the first counts the matches to size the array, the second
     * fills it. For example, a bag whose entries 1 and 4 have equipType == wantedType yields {-1, 1, 4}.
     * Index 0 is always -1, for the unequip row.
     */
    private void buildEquipList(int wantedType) {
        int count = 1;
        for (int i = 0; i < GameScreen.equipBag.size(); i++) {
            if (GameScreen.equips[((short[]) GameScreen.equipBag.elementAt(i))[0]].equipType == wantedType) {
                count++;
            }
        }
        equipChoices = new short[count];
        equipChoices[0] = -1;
        count = 1;
        for (int i = 0; i < GameScreen.equipBag.size(); i++) {
            if (GameScreen.equips[((short[]) GameScreen.equipBag.elementAt(i))[0]].equipType == wantedType) {
                equipChoices[count] = (short) i;
                count++;
            }
        }
    }

    /**
     * Equal values draw nothing. A gain uses the sprite column at x 0 and a loss the one at x 8.
     * The arrow bobs up 1 px while animFrame % 4 is 2 or 3.
     */
    private void drawCompareArrow(int current, int candidate, int x, int y, int depth) {
        if (current == candidate) {
            return;
        }
        Painter.draw(331, x, y - ((animFrame % 4 < 2) ? 0 : 1),
                (candidate - current > 0) ? 0 : 8, 0, 8, 11, 36, (byte) 0, depth);
    }

    private byte currentEquipFilter() {
        // Uses the unit in the team position selectedTeam, so the result follows both that
        // position and selectedSlot.
        byte unitType = GameScreen.players[GameScreen.party[GameScreen.selectedTeam]].unitType;
        return GameData.slotEquipTypes[unitType][selectedSlot];
    }

    /**
     * Linear search that returns on the first match; an empty array gives false.
     */
    private boolean contains(byte[] values, byte value) {
        for (int i = 0; i < values.length; i++) {
            if (value == values[i]) {
                return true;
            }
        }
        return false;
    }
    /*
     * Draws the in-game menu pages (a crafting confirmation, tabbed lists of items, materials, routes
     * and equipment, and a shop price list) and does the shop's buy and sell arithmetic. The list
     * pages share itemCursor as the selected row and listScrollTop as the first visible row, with rows
     * 22 pixels apart. itemList holds short[] entries whose element 0 indexes into items, which is one
     * of game.items, game.souls or game.equips. The load and open methods set itemList and items
     * together and reset cursor and scroll to zero, so they must run before a page is drawn.
     * selectTradeItem must run before completePurchase or completeSale, because it fills itemIndex, buyCount and
     * maxQuantity.
     */

    byte pageMode;
    byte selectState = 0;
    static char[][] textLines = new char[2][];
    public static final int SLOT_COUNT = 7;
    public static final int MENU_ROWS = 11;
    static byte lastMode;
    int selectedIndex;
    short targetId;
    public final byte kind = 0;
    public final byte variant = 0;

    /**
     * Reads the materialBag entry at itemCursor, where [0] indexes game.souls, [2] is the level
     * and [3] is the type passed to ItemStats.capacityCost. It shows the current level against the
     * next one, so a level-2 entry shows "+2 -> +3" and the costs for levels 2 and 3. itemCursor
     * must be a valid index into game.materialBag, since nothing here checks for an empty bag.
     */
    void drawSoulUpgradePanel(int x, int y, int depth) {
        int panelX = x + 32;
        int panelY = y + 58;

        drawBackground(panelX, panelY, depth);
        short[] selected = (short[]) game.materialBag.elementAt(itemCursor);
        String itemName = game.souls[selected[0]].name;
        int textX = panelX + 9;
        int textY = panelY + 30;
        Painter.draw((byte) 4, "合成精魄", panelX + 88, textY, 17, 16179357, depth);
        Painter.draw((byte) 4, itemName + "+" + selected[2], textX, textY + 25, 20, 16777215, depth);
        Painter.draw((byte) 4, "->", panelX + 88, textY + 25, 17, 65280, depth);
        Painter.draw((byte) 4, itemName + "+" + (selected[2] + 1), panelX + 176 - 14, textY + 25, 24, 16777215, depth);
        Painter.draw((byte) 4, "蕴灵:" + ItemStats.capacityCost(selected[3], selected[2]), textX, textY + 50, 20, 16777215, depth);
        Painter.draw((byte) 4, "->", panelX + 88, textY + 50, 17, 65280, depth);
        Painter.draw((byte) 4, "蕴灵:" + ItemStats.capacityCost(selected[3], selected[2] + 1), panelX + 176 - 14, textY + 50, 24, 16777215, depth);
        Painter.draw((byte) 4, "拥有金钱:", textX, textY + 75, 20, 16777215, depth);
        Painter.draw((byte) 4, "" + game.gold, textX + charWidth * 5 + 4, textY + 75, 20, 14144980, depth);
        Painter.draw((byte) 4, "合成费用:", textX, textY + 100, 20, 16777215, depth);
        Painter.draw((byte) 4, "" + this.costGold, textX + charWidth * 5 + 4, textY + 100, 20, 16711680, depth);
        Painter.draw((byte) 4, "是否合成？", textX, textY + 125, 20, 16777215, depth);
        drawArrows(x, y, 0, 1, true);
    }

    /**
     * Replaces the list and its descriptor array together, so that every element[0] indexes the
     * matching array, then puts the cursor back at the top.
     */
    void setItemList(Vector list, ItemBase[] descriptors) {
        itemList = list;
        items = descriptors;
        itemCursor = 0;
        listScrollTop = 0;
    }

    void drawItemBagList(int x, int y, int depth) {
        closeRecords();
        int panelX = x + 32;
        int panelY = y + 58;
        drawBackground(panelX, panelY, depth);
        drawLevelBadge(panelY + 2, 4, depth, 80);
        // For state 19 only the first tab is drawn; otherwise four tabs are drawn 36 px apart.
        // The tab equal to bagTab takes its label from source x 25 in sprite 53, and each label
        // row sits 13*i px down.
        if (state != 19) {
            for (int i = 0; i < 4; i++) {
                Painter.draw(193, panelX + 12 + 36 * i, panelY + 31, 20, (byte) 0, depth);
                Painter.draw(53, panelX + 17 + 36 * i, panelY + 34, i == bagTab ? 25 : 0, 13 * i, 25, 13, 20, (byte) 0, depth);
            }
        } else {
            Painter.draw(193, panelX + 12 + 0, panelY + 31, 20, (byte) 0, depth);
            Painter.draw(53, panelX + 17 + 0, panelY + 34, 0 == bagTab ? 25 : 0, 0, 25, 13, 20, (byte) 0, depth);
        }
        int listX = panelX + 12;
        int listY = panelY + 49;
        drawPanelFrame((short) 195, GameData.panelFrames, listX, listY, 152, 106, 0x1a1819, depth);

        // The highlight is placed by visible row, which is itemCursor minus listScrollTop. For
        // example, cursor 5 with scroll 3 gives listY + 7 + 44.
        Painter.draw(9, listX + 8, listY + 7 + 22 * (itemCursor - listScrollTop), 20, (byte) 0, depth);
        // Draws at most four rows and stops early at the end of the list.
        for (int i = listScrollTop; i < Math.min(listScrollTop + 4, itemList.size()); i++) {
            int textColor = i == itemCursor ? 0 : 10921638;
            short[] element = (short[]) itemList.elementAt(i);
            int iconX = listX + 9;
            int iconY = listY + 10 + 22 * (i - listScrollTop);
            // Item descriptors use icon column 5 of sprite 233 and every other descriptor uses
            // column 9, with 16-pixel cells.
            Painter.draw(233, iconX, iconY, (items == game.items ? 5 : 9) * 16, 0,
                    16, 16, 20, (byte) 0, depth);
            Painter.draw((byte) 4, items[element[0]].name, listX + 30, listY + 18 - lineHeight / 2 + 22 * (i - listScrollTop), 20, textColor, depth);
            Painter.draw((byte) 4, element[1] + "", listX + 128, listY + 18 - lineHeight / 2 + 22 * (i - listScrollTop), 24, textColor, depth);
        }
        drawGauge(listX + 150 - 12, listY + 7, 92, 4, itemList.size(), itemCursor, depth);

        int descX = panelX + 12 + 14;
        int descY = panelY + 157;
        // The description is drawn only for a non-empty list, so elementAt is never called on an
        // empty Vector.
        if (itemList.size() > 0) {
            short[] element = (short[]) itemList.elementAt(itemCursor);
            drawScrollingText(items[element[0]].description, descX + 5, descY + 3 + 5, 150 - 8, 24, 14144980, depth);
        }

        drawArrows(x, y, (bagTab == 0 ? 0 : -1), 1, true);
    }

    /**
     * Uses the same layout as drawItemBagList but reads game.materialBag directly and ignores
     * itemList.
     */
    void drawMaterialBagList(int x, int y, int depth) {
        int panelX = x + 32;
        int panelY = y + 58;
        drawBackground(panelX, panelY, depth);
        drawLevelBadge(panelY + 2, 4, depth, 80);
        for (int i = 0; i < 4; i++) {
            Painter.draw(193, panelX + 12 + 36 * i, panelY + 31, 20, (byte) 0, depth);
            Painter.draw(53, panelX + 17 + 36 * i, panelY + 34, i == bagTab ? 25 : 0, 13 * i, 25, 13, 20, (byte) 0, depth);
        }
        int listX = panelX + 12;
        int listY = panelY + 49;
        drawPanelFrame((short) 195, GameData.panelFrames, listX, listY, 152, 106, 0x1a1819, depth);

        Painter.draw(9, listX + 8, listY + 7 + 22 * (itemCursor - listScrollTop), 20, (byte) 0, depth);
        for (int i = listScrollTop; i < Math.min(listScrollTop + 4, game.materialBag.size()); i++) {
            int textColor = i == itemCursor ? 0 : 10921638;
            short[] element = (short[]) game.materialBag.elementAt(i);
            // The icon column is the entry's type plus 6, so a type-0 material takes the cell at
            // source x 96.
            int iconColumn = element[3] + 6;
            Painter.draw(233, listX + 9, listY + 10 + 22 * (i - listScrollTop), 16 * iconColumn, 0,
                    16, 16, 20, (byte) 0, depth);
            // The "+level" suffix is added only when the level is above zero.
            Painter.draw((byte) 4, game.souls[element[0]].name + (element[2] > 0 ? "+" + element[2] : ""), listX + 30, listY + 18 - lineHeight / 2 + 22 * (i - listScrollTop), 20, textColor, depth);
            // When bagTab is 1 every row shows a count of 1 instead of element[1].
            short shownCount = (bagTab == 1 ? 1 : element[1]);
            Painter.draw((byte) 4, shownCount + "", listX + 128, listY + 18 - lineHeight / 2 + 22 * (i - listScrollTop), 24, textColor, depth);
        }
        drawGauge(listX + 150 - 12, listY + 7, 92, 4, game.materialBag.size(), itemCursor, depth);

        int descX = panelX + 12 + 14;
        int descY = panelY + 157;
        if (game.materialBag.size() > 0) {
            short[] element = (short[]) game.materialBag.elementAt(itemCursor);
            drawScrollingText(ItemStats.describe(game.souls[element[0]], element[3], element[2]), descX + 5, descY + 8 - 5, 150 - 8, 24, 14144980, depth);
        }

        drawArrows(x, y, (state == 31 ? -1 : 0), 1, true);
    }

    /**
     * soulChoices holds indices into game.materialBag, so each row is looked up through that array.
     * The tabs use sprite 196, taking the selected tab from source x 0 and the others from x 31.
     */
    void drawSoulPickList(int x, int y, int depth) {
        int panelX = x + 32;
        int panelY = y + 58;
        drawBackground(panelX, panelY, depth);
        drawLevelBadge(panelY + 2, 4, depth, 80);
        for (int i = 0; i < 4; i++) {
            Painter.draw(196, panelX + 26 + 31 * i, panelY + 26, i == bagTab ? 0 : 31, 0, 31, 19, 20, (byte) 0, depth);
            Painter.draw(53, panelX + 29 + 31 * i, panelY + 29, i == bagTab ? 25 : 0, 13 * i, 25, 13, 20, (byte) 0, depth);
        }

        int listX = panelX + 12;
        int listY = panelY + 49;
        drawPanelFrame((short) 194, GameData.panelFrames, listX, listY, 152, 106, 0, depth);

        Painter.draw((byte) 0, listX + 8, listY + 7 + 22 * (itemCursor - listScrollTop), 124, 22,
                2, 2, true, 20, 12138793, depth);
        // With soulChoices null, only the tabs and empty frames are drawn.
        if (soulChoices != null) {
            for (int i = listScrollTop; i < Math.min(listScrollTop + 4, soulChoices.length); i++) {
                int textColor = i == itemCursor ? 0 : 10921638;
                short[] element = (short[]) game.materialBag.elementAt(soulChoices[i]);
                int iconColumn = element[3] + 6;
                Painter.draw(233, listX + 9, listY + 10 + 22 * (i - listScrollTop), 16 * iconColumn, 0,
                        16, 16, 20, (byte) 0, depth);
                Painter.draw((byte) 4, game.souls[element[0]].name + (element[2] > 0 ? "+" + element[2] : ""), listX + 30, listY + 18 - lineHeight / 2 + 22 * (i - listScrollTop), 20, textColor, depth);
                short shownCount = (bagTab == 1 ? 1 : element[1]);
                Painter.draw((byte) 4, shownCount + "", listX + 128, listY + 18 - lineHeight / 2 + 22 * (i - listScrollTop), 24, textColor, depth);
            }
            drawGauge(listX + 150 - 12, listY + 7, 92, 4, soulChoices.length, itemCursor, depth);
        }

        int descX = panelX + 12;
        int descY = panelY + 157;
        drawPanelFrame((short) 195, GameData.panelFrames, descX, descY, 152, 30, 0x1a1819, depth);
        // soulChoices must be non-empty and itemCursor within it, because the description indexes
        // soulChoices[itemCursor] without a size check.
        if (soulChoices != null) {
            short[] element = (short[]) game.materialBag.elementAt(soulChoices[itemCursor]);
            drawScrollingText(ItemStats.describe(game.souls[element[0]], element[3], element[2]), descX + 5, descY + 8 - 5, 150 - 8, 24, 14144980, depth);
        }
        drawArrows(x, y, 0, 1, true);
    }

    void drawEquipBagList(int x, int y, int depth) {
        int panelX = x + 32;
        int panelY = y + 58;
        drawBackground(panelX, panelY, depth);
        drawLevelBadge(panelY + 2, 4, depth, 80);
        for (int i = 0; i < 4; i++) {
            Painter.draw(193, panelX + 12 + 36 * i, panelY + 31, 20, (byte) 0, depth);
            Painter.draw(53, panelX + 17 + 36 * i, panelY + 34, i == bagTab ? 25 : 0, 13 * i, 25, 13, 20, (byte) 0, depth);
        }
        int listX = panelX + 12;
        int listY = panelY + 49;
        drawPanelFrame((short) 195, GameData.panelFrames, listX, listY, 152, 106, 0x1a1819, depth);

        Painter.draw(9, listX + 8, listY + 7 + 22 * (itemCursor - listScrollTop), 20, (byte) 0, depth);
        for (int i = listScrollTop; i < Math.min(listScrollTop + 4, game.equipBag.size()); i++) {
            int textColor = i == itemCursor ? 0 : 10921638;
            short[] element = (short[]) game.equipBag.elementAt(i);
            int iconX = listX + 9;
            int iconY = listY + 10 + 22 * (i - listScrollTop);
            // The icon column is the equipment kind, the same value that selects the stat layout
            // in describeEquip.
            int iconColumn = game.equips[element[0]].equipType;
            Painter.draw(233, iconX, iconY, 16 * iconColumn, 0,
                    16, 16, 20, (byte) 0, depth);
            Painter.draw((byte) 4, game.equips[element[0]].name, listX + 30, listY + 18 - lineHeight / 2 + 22 * (i - listScrollTop), 20, textColor, depth);
        }
        drawGauge(listX + 150 - 12, listY + 7, 92, 4, game.equipBag.size(), itemCursor, depth);

        int descX = panelX + 12 + 14;
        int descY = panelY + 157;
        if (game.equipBag.size() > 0) {
            short[] element = (short[]) game.equipBag.elementAt(itemCursor);
            drawScrollingText(describeEquip(element), descX + 5, descY + 8 - 5, 150 - 8, 24, 14144980, depth);
        }

        drawArrows(x, y, (state == 53 ? 0 : -1), 1, true);
    }

    /**
     * Expects the seven-slot layout built by loadEquipEntries: [0] equipment index, [1] to [5]
     * stats whose meaning depends on kind, and [6] soul cost. Only positive stats are appended,
     * and rate stats get a percent sign. For example, kind 0 with {i,12,0,5,0,0,3} gives
     * "蕴灵3,攻击+12,连击+5%". A kind outside 0 to 5 returns an empty string.
     */
    public String describeEquip(short[] element) {
        String desc = "";
        switch (game.equips[element[0]].equipType) {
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

    void drawGoldBar(int x, int y, int depth) {
        Painter.draw(248, x, y, 20, (byte) 0, depth);
        // Draws game.gold 35 px right of and 11 px below the frame sprite drawn above it.
        Painter.draw(game.gold, 255, 0, x + 35, y + 11, 7, 10, 0, 3, depth);
    }

    /**
     * Wraps each id in a one-element short[] so that elementAt(i)[0] indexes game.items the way
     * bag entries do. A new Vector is built, so the game's bags are left untouched.
     */
    public void loadBagEntries(short[] ids) {
        itemList = new Vector();
        for (int i = 0; i < ids.length; i++) {
            itemList.addElement(new short[]{ids[i]});
        }
        itemCursor = 0;
        listScrollTop = 0;
        items = game.items;
    }

    public void loadSoulEntries(short[] ids) {
        itemList = new Vector();
        for (int i = 0; i < ids.length; i++) {
            itemList.addElement(new short[]{ids[i]});
        }
        itemCursor = 0;
        listScrollTop = 0;
        items = game.souls;
    }

    /**
     * Builds entries in the layout describeEquip reads. Kinds 0 to 3 and 5 carry only attack in
     * slot 1, while kind 4 also carries defense in slot 2 and bonus in slot 5. Soul cost always
     * goes in slot 6.
     */
    public void loadEquipEntries(short[] ids) {
        itemList = new Vector();
        short[] element = null;
        for (int i = 0; i < ids.length; i++) {
            EquipData equip = game.equips[ids[i]];
            switch (equip.equipType) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 5:
                    element = new short[]{ids[i], equip.attack, 0, 0, 0, 0, equip.soulCapacity};
                    break;
                case 4:
                    element = new short[]{ids[i], equip.attack, equip.defense, 0, 0, equip.resist, equip.soulCapacity};
                    break;

            }
            itemList.addElement(element);
        }
        itemCursor = 0;
        listScrollTop = 0;
        items = game.equips;
    }

    public void openItemBag() {
        // Shares the game's own Vector instead of copying it, so removals made through
        // game.removeItem show up in this list at once.
        itemList = game.itemBag;
        itemCursor = 0;
        listScrollTop = 0;
        setState(GameView.STATE_SELL);
        items = game.items;
    }

    public void openMaterialBag() {
        itemList = game.materialBag;
        itemCursor = 0;
        listScrollTop = 0;
        setState(GameView.STATE_SELL);
        items = game.souls;
    }

    public void openEquipBag() {
        itemList = game.equipBag;
        itemCursor = 0;
        listScrollTop = 0;
        setState(GameView.STATE_SELL);
        items = game.equips;
    }

    /**
     * rate is a percentage applied to each price with integer division. For example, price 150 at
     * rate 80 shows 120, and price 7 at rate 50 shows 3.
     */
    void drawSellPanel(int x, int y, int depth, int rate) {
        int panelX = x + 32;
        int panelY = y + 58;
        drawBackground(panelX, panelY, depth);

        int listX = panelX + 12;
        int listY = panelY + 17;
        drawPanelFrame((short) 194, GameData.panelFrames, listX, listY, 152, 4 * 28 + 8 + 4 + 2, 0, depth);

        Painter.draw((byte) 0, listX + 8, listY + 7 + 22 * (itemCursor - listScrollTop), 124, 22,
                2, 2, true, 20, 12138793, depth);
        // Up to five rows are drawn here, one more than on the bag pages.
        for (int i = listScrollTop; i < Math.min(listScrollTop + 5, itemList.size()); i++) {
            int iconColumn;
            short[] element = (short[]) itemList.elementAt(i);
            int iconX = listX + 9;
            int iconY = listY + 10 + 22 * (i - listScrollTop);

            // Arrays compare by identity in equals, so this checks which game array items refers
            // to, not its contents.
            if (!items.equals(game.equips)) {
                iconColumn = 5;
            } else {
                iconColumn = game.equips[element[0]].equipType;
            }
            Painter.draw(233, iconX, iconY, iconColumn * 16, 0,
                    16, 16, 20, (byte) 0, depth);

            int textColor = i == itemCursor ? 0 : 10921638;
            Painter.draw((byte) 4, items[element[0]].name, listX + 30, listY + 18 - lineHeight / 2 + 22 * (i - listScrollTop), 20, textColor, depth);
            int salePrice = items[element[0]].price * rate / 100;
            Painter.draw((byte) 4, salePrice + "", listX + 128, listY + 18 - lineHeight / 2 + 22 * (i - listScrollTop), 24, textColor, depth);
        }
        drawGauge(listX + 150 - 12, listY + 7, 92 + 20, 4, itemList.size(), itemCursor, depth);

        //draw description
        int descX = panelX + 12;
        int descY = panelY + 145;
        drawPanelFrame((short) 195, GameData.panelFrames, descX, descY, 152, 42, 0x1a1819, depth);
        if (itemList.size() > 0) {
            short[] element;
            if (items.equals(game.souls)) {
                element = (short[]) itemList.elementAt(itemCursor);
            } else {
                element = (short[]) itemList.elementAt(itemCursor);
            }
            String description = "";
            // Souls are described at type 0 and level 0, equipment through describeEquip, and
            // anything else by its own description text.
            if (items.equals(game.souls)) {
                description = ItemStats.describe(game.souls[element[0]], 0, 0);
            } else if (items.equals(game.equips)) {
                description = describeEquip(element);
            } else {
                description = items[element[0]].description;
            }
            drawScrollingText(description, descX + 5, descY + 3, 150 - 8, 36, 16777215, depth);
        }
        drawGoldBar(panelX + 53, panelY + 187, depth);
        drawArrows(x, y, 0, 1, true);
    }

    /**
     * Pays half the listed price with integer division, so 3 of an item priced 50 pays 75. A
     * buyCount of 0 does nothing.
     */
    void completeSale() {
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
            setState(STATE_SELL);
            // The list has shrunk, so the cursor and scroll are passed to clampScroll with the new
            // size and five visible rows, and then read back.
            int scrollWindow[] = new int[]{itemCursor, listScrollTop, itemList.size(), 5};
            clampScroll(scrollWindow);
            itemCursor = scrollWindow[0];
            listScrollTop = scrollWindow[1];
        }
    }

    /**
     * Checks gold before stock: with rate 120, buying 2 at price 100 costs 240, and holding less
     * than that shows the gold message even when the stack is full.
     */
    void completePurchase(int rate) {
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
     * leaves 0, which completePurchase reports as full.
     */
    void selectTradeItem(int listIndex) {
        buyCount = 1;
        ownedCount = 0;
        maxQuantity = 1;
        itemIndex = ((short[]) (itemList.elementAt(listIndex)))[0];
        if (items.equals(game.items)) {
            ownedCount = game.countItem(game.itemBag, game.items, itemIndex);
            maxQuantity = 99 - ownedCount;
        }
        if (items.equals(game.souls)) {
            ownedCount = game.countActiveItem(game.materialBag, game.souls, itemIndex);
            maxQuantity = 99 - ownedCount;
        }
    }
    /*
     * Drives every screen of the game on one MIDP Canvas. Each paint call counts down frame timers,
     * runs the game's flash, and then branches on the static state byte to one drawing routine. It
     * finishes by drawing the script, dialog and menu overlays. Instance fields carry per-screen
     * cursor, scroll and purchase-quantity state, and static fields carry the current state, frame
     * counters and the save-slot summaries read by the record panel. Startup walks through states -4,
     * -3 and -1, each loading a slice of data on chosen frames before calling setState for the next
     * one. Several draw routines also change state as a side effect, such as stepping the purchase
     * quantity or advancing a save.
     */

    /**
     * While true the record panel draws the save overlay, and each frame advances the save by one
     * step.
     */
    /**
     * Set when a save is confirmed in state 12. While it is true, the back key and slot changes
     * are ignored.
     */
    boolean saving;
    
    /**
     * When true, paint draws the text box overlay after the screen, unless paused.
     */
    /**
     * While true, every key is swallowed; the only effect is moving phase from 3 to 4 when no
     * dialog is open.
     */
    public static boolean textBoxOpen;

    static int storedValue;

    int currentValue;

    short[][] valueTable;

    public final byte typeCode = 0;

    public final byte modeCode = 0;


    /**
     * Called when a list entry is chosen. It resets the quantity, the held count and the limit to
     * 1, then looks up the held count only when trading the main item table. For example, with 5
     * of the item in the bag, ownedCount and maxQuantity become 5, so the quantity can step
     * up to 5; for any other table the limit stays 1. Arrays do not override equals, so the check
     * is a reference comparison.
     */
    void selectItem(final int listIndex) {
        this.buyCount = 1;
        this.ownedCount = 1;
        this.maxQuantity = 1;
        this.itemIndex = ((short[])this.itemList.elementAt(listIndex))[0];
        if (this.items.equals(GameScreen.items)) {
            this.ownedCount = GameScreen.countItem(GameScreen.itemBag, GameScreen.items, this.itemIndex);
            this.maxQuantity = this.ownedCount;
        }
    }
    
    
    
    /**
     * Draws the buy dialog, with x and y as the camera origin and pricePercent as a price percentage (paint
     * passes 100 in state 39 and 50 in state 59). The unit price is price * pricePercent / 100. The total is
     * computed as buyCount * price * pricePercent / 100, not unit price times count, so rounding can differ.
     * For example, price 15 at 50 shows a unit price of 7, but 3 items total 22.
     */
    public void drawPurchasePanel(final int x, final int y, final int depth, final int pricePercent) {
        drawCorners();
        final int left = x + 32;
        final int top = y + 58;
        drawPanelFrame((short)189, GameData.panelFrames, left, top, 176, 204, 3618101, depth);
        final int rowX = left + 20;
        final int rowY = top + 35;
        final int rowSpacing = 28;
        // Five row backgrounds 28 pixels apart, for name, unit price, quantity, total and gold.
        for (int i = 0; i < 5; ++i) {
            Painter.drawRoundBox((byte)0, rowX, rowY + rowSpacing * i, 136, 23, 6, 6, true, 20, 0, depth);
        }
        String text = this.items[this.itemIndex].name;
        // Only the item and soul tables show the held count after the name.
        if (this.items.equals(GameScreen.items) || this.items.equals(GameScreen.souls)) {
            text = text + "(" + this.ownedCount + ")";
        }
        Painter.drawText((byte)4, text, left + 88, rowY + 12 - GameView.lineHeight / 2, 17, 16573602, depth);
        Painter.drawText((byte)4, "\u5355\u4ef7:", rowX + 5, rowY + 12 - GameView.lineHeight / 2 + rowSpacing, 20, 14144980, depth);
        Painter.drawText((byte)4, this.items[this.itemIndex].price * pricePercent / 100 + "", rowX + 136 - 5, rowY + 12 - GameView.lineHeight / 2 + rowSpacing, 24, 14144980, depth);
        Painter.drawText((byte)4, "\u6570\u91cf:", rowX + 5, rowY + 12 - GameView.lineHeight / 2 + rowSpacing * 2, 20, 14144980, depth);
        Painter.drawText((byte)4, new StringBuffer().append(this.buyCount).append("/").append(this.maxQuantity).toString(), rowX + 136 - 20, rowY + 12 - GameView.lineHeight / 2 + rowSpacing * 2, 24, 14144980, depth);
        // Up and down arrows come from image 21 at source x 0 and 13; the source y moves to 9
        // while the matching key is held, to show the pressed frame.
        Painter.drawRegion(21, rowX + 136 - 18, rowY + 0 + 1 + rowSpacing * 2, 0, this.increasePressed ? 9 : 0, 13, 9, 20, (byte)0, depth);
        Painter.drawRegion(21, rowX + 136 - 18, rowY + 0 + 13 + rowSpacing * 2, 13, this.decreasePressed ? 9 : 0, 13, 9, 20, (byte)0, depth);
        Painter.drawText((byte)4, "\u603b\u4ef7:", rowX + 5, rowY + 12 - GameView.lineHeight / 2 + rowSpacing * 3, 20, 14144980, depth);
        Painter.drawText((byte)4, this.buyCount * this.items[this.itemIndex].price * pricePercent / 100 + "", rowX + 136 - 5, rowY + 12 - GameView.lineHeight / 2 + rowSpacing * 3, 24, 14144980, depth);
        Painter.drawText((byte)4, "\u91d1\u94b1:", rowX + 5, rowY + 12 - GameView.lineHeight / 2 + rowSpacing * 4, 20, 14144980, depth);
        Painter.drawText((byte)4, GameScreen.gold + "", rowX + 136 - 5, rowY + 12 - GameView.lineHeight / 2 + rowSpacing * 4, 24, 14144980, depth);
        drawArrows(x, y, 0, 1, true);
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
     * Each row's text comes from names and energyCosts indexed through ItemTable.battleArtifacts,
     * with the cursor row in colour 0 and other rows in the dimmer colour. When battleArtifacts is null,
     * the frames are drawn but no rows or description appear.
     */
    void drawTreasureList(final int x, final int y, final int depth) {
        final int left = x + 32;
        final int top = y + 58;
        drawBackground(left, top, depth);
        final int listX = left + 12;
        final int listY = top + 17;
        drawPanelFrame((short)194, GameData.panelFrames, listX, listY, 152, 106, 0, depth);
        Painter.drawRoundBox((byte)0, listX + 8, listY + 7 + 22 * (this.itemCursor - this.listScrollTop), 136, 22, 2, 2, true, 20, 12138793, depth);
        if (ItemTable.battleArtifacts != null) {
            for (int i = 0; i < ItemTable.battleArtifacts.length; ++i) {
                Painter.drawText((byte)4, ItemTable.names[ItemTable.battleArtifacts[i]], listX + 9, listY + 18 - GameView.lineHeight / 2 + 22 * i, 20, (i == this.itemCursor) ? 0 : 10921638, depth);
                Painter.drawText((byte)4, ItemTable.energyCosts[ItemTable.battleArtifacts[i]] + "", listX + 139, listY + 18 - GameView.lineHeight / 2 + 22 * i, 24, (i == this.itemCursor) ? 0 : 10921638, depth);
            }
        }
        final int descX = left + 12;
        final int descY = top + 125;
        drawPanelFrame((short)195, GameData.panelFrames, descX, descY, 152, 62, 1710361, depth);
        if (ItemTable.battleArtifacts != null) {
            // The description wraps inside a 142 by 52 area of the lower panel.
            drawScrollingText(ItemTable.descriptions[ItemTable.battleArtifacts[this.itemCursor]], descX + 5, descY + 3, 142, 52, 16777215, depth);
        }
        drawArrows(x, y, 0, 1, true);
    }
    
    
    /**
     * Draws a unit's status and skill page. The class portrait and banner are picked by unitType,
     * and HP and MP bars are scaled to 65 pixels. Up to three skillList rows show a skill icon, a
     * name and either a count or a cost, and the selected skill's description sits at the bottom.
     * Each skillList row holds a skill id at [0], a count at [1], an effect type at [2] and a
     * percentage at [3]. When inBattle is true, rows with a positive count show that count instead of the
     * cost.
     */
    void drawSkillDetail(final Unit unit, final int x, final int y, final int depth, final boolean inBattle) {
        drawCorners();
        final int left = x + 32;
        final int top = y + 58;
        drawBackground(left, top, depth);
        drawLevelBadge(top + 2, 5, depth, 80);
        Painter.drawImage(6, left + 10 + 9, top + 32, 20, (byte)0, depth);
        Painter.drawImage(this.classIcons[unit.unitType], left + 10 + 3, top + 32 + 2, 20, (byte)0, depth);
        drawFrameFooter((short)193, GameData.buttonFrames, left + 69 + 5, top + 26, 92, depth);
        // The banner strip for the class is a 48 by 20 region at source y unitType * 20.
        Painter.drawRegion(18, left + 69 + 5 + 23, top + 26, 0, unit.unitType * 20, 48, 20, 20, (byte)0, depth);
        final int barX = left + 64 + 10;
        final int barY = top + 42 + 5;
        for (int i = 0; i < 2; ++i) {
            Painter.drawRegion(51, barX + 3, barY + 5 + 17 * i, 0, 13 * (i + 1), 13, 13, 20, (byte)0, depth);
            Painter.drawImage(7, barX + 15 + 4, barY + 8 + 17 * i, 20, (byte)0, depth);
        }
        // Bar width is 65 * hp / hpMax, so hp 30 of 120 gives 16 pixels; hpMax and mpMax must be
        // nonzero.
        Painter.drawRegion(242, barX + 15 + 5, barY + 8 + 3, 0, 12, 65 * unit.hp / unit.hpMax, 4, 20, (byte)0, depth);
        Painter.drawRegion(242, barX + 15 + 5, barY + 8 + 17 + 3, 0, 16, 65 * unit.mp / unit.mpMax, 4, 20, (byte)0, depth);
        Painter.drawRatio(unit.hp, unit.hpMax, 254, barX + 15 + 38, barY + 8 + 5, 0, depth);
        Painter.drawRatio(unit.mp, unit.mpMax, 254, barX + 15 + 38, barY + 8 + 17 + 5, 0, depth);
        final int listX = left + 10;
        final int listY = top + 83 + 5;
        drawPanelFrame((short)195, GameData.panelFrames, listX, listY, 156, 70, 1710361, depth);
        Painter.drawImage(9, listX + 7, listY + 6 + 20 * (this.skillCursor - this.listScrollTop), 20, (byte)0, depth);
        if (unit.skillList != null) {
            // At most three visible rows starting at the scroll offset
            for (int j = this.listScrollTop; j < Math.min(this.listScrollTop + 3, unit.skillList.length); ++j) {
                final ActionConstants skill = GameScreen.skills[unit.skillList[j][0]];
                Painter.drawRegion(313, listX + 9, listY + 7 + 20 * (j - this.listScrollTop), skill.iconColumn * 16, 0, 16, 16, 20, (byte)0, depth);
                Painter.drawText((byte)4, skill.name, listX + 9 + 21, listY + 13 + 2 - GameView.lineHeight / 2 + 20 * (j - this.listScrollTop), 20, (j == this.skillCursor) ? 0 : 10921638, depth);
                String valueText;
                // The count replaces the cost only in battle and only when it is above zero;
                // otherwise the cost column is shown.
                if (inBattle && unit.skillList[j][1] > 0) {
                    Painter.drawImage(239, listX + 128 - 22, listY + 7 + 20 * (j - this.listScrollTop), 20, (byte)0, depth);
                    valueText = new StringBuffer().append("").append(unit.skillList[j][1]).toString();
                }
                else {
                    int cost = skill.mpCost;
                    // Effect type 14 lowers the cost by the given percentage
                    if (unit.skillList[j][2] == 14) {
                        // For example, a cost of 40 with a percentage of 25 is drawn as 40 * 75 /
                        // 100 = 30.
                        cost = cost * (100 - unit.skillList[j][3]) / 100;
                    }
                    valueText = new StringBuffer().append("").append(cost).toString();
                }
                Painter.drawText((byte)4, valueText, listX + 156 - 18 - 10, listY + 13 + 2 - GameView.lineHeight / 2 + 20 * (j - this.listScrollTop), 24, (j == this.skillCursor) ? 0 : 10921638, depth);
            }
            // Scroll gauge sized from the total row count, with three rows visible, marked at
            // skillCursor.
            drawGauge(listX + 156 - 16, listY + 7, 56, 3, unit.skillList.length, this.skillCursor, depth);
        }
        final int descX = left + 10 + 16;
        final int descY = top + 153 + 6;
        // With no skillList the description is empty; otherwise skillCursor must be a valid row
        // index.
        drawScrollingText((unit.skillList == null) ? "" : GameScreen.skills[unit.skillList[this.skillCursor][0]].description, descX + 7, descY + 4, 156 - 14, 25, 15589008, depth);
        // Image 105 is drawn only when inBattle is false.
        if (!inBattle) {
            Painter.drawImage(105, left + 88 - 20 * 2, top + 196 + 6, 36, (byte)0, depth);
        }
        drawArrows(x, y, 0, 1, true);
    }
    
    
    // Splits the text into chunks of at most chunkLength characters
    public static String[] splitText(final String text, final int chunkLength) {
        // The chunk count is the length divided by chunkLength, rounded up. For example, "abcdefg" with chunkLength 3
        // gives 3 chunks: "abc", "def" and "g". An empty string gives an empty array. chunkLength must be
        // positive, and more than 127 chunks overflows the byte count.
        final byte chunkCount = (byte)(text.length() / chunkLength + ((text.length() % chunkLength == 0) ? 0 : 1));
        final String[] chunks = new String[chunkCount];
        for (int i = 0; i < chunkCount; ++i) {
            chunks[i] = text.substring(i * chunkLength, Math.min(i * chunkLength + chunkLength, text.length()));
        }
        return chunks;
    }
    
    
    public void fillBackground(final Graphics g, final int color) {
        g.setColor(color);
        // Always fills a fixed 240 by 320 area rather than asking the Canvas for its size.
        g.fillRect(0, 0, 240, 320);
    }
    
    void drawCursor(final int x, final int y, final int depth) {
        Painter.drawImage(59, x, y, 20, (byte)0, depth);
    }
    

    /**
     * Shows the two save slots 53 pixels apart. A slot whose first flag byte is nonzero gets its
     * icon row and a digit line; an empty slot gets a placeholder text. The cursor marks
     * recordSlot. The title badge differs between state 12 and the other state that shares this
     * panel.
     */
    public void drawRecordPanel(final int x, final int y, final int depth) {
        drawCorners();
        final int left = x + 32;
        final int top = y + 58;
        drawBackground(left, top, depth);
        drawLevelBadge(top + 2, (GameView.state == 12) ? 10 : 9, depth, 102);
        final int slotX = left + 20;
        final int slotY = top + 38 + 10;
        final int slotWidth = 136;
        for (int i = 0; i < 2; ++i) {
            Painter.drawImage(8, slotX, slotY + 53 * i, 20, (byte)0, depth);
            Painter.drawImage(8, slotX + 16, slotY + 53 * i, 20, (byte)0, depth);
            Painter.drawImage(8, slotX, slotY + 0 + 10 + 53 * i, 20, (byte)0, depth);
            Painter.drawImage(8, slotX + 16, slotY + 0 + 10 + 53 * i, 20, (byte)0, depth);
            if (GameView.slotTimes[i][0] != 0) {
                // The icon row stops at the first negative entry, so shorter rows can be padded
                // with -1.
                for (int j = 0; j < GameView.levelIcons[i].length && GameView.levelIcons[i][j] >= 0; ++j) {
                    // Frames are 39 pixels wide in image 37; any value of 3 or more falls back to
                    // frame 0.
                    Painter.drawRegion(37, slotX + 5 + j * 42, slotY + 5 + 53 * i, ((GameView.levelIcons[i][j] < 3) ? GameView.levelIcons[i][j] : 0) * 39, 0, 39, 21, 20, (byte)0, depth);
                    Painter.drawDigits(GameView.iconIndices[i][j], 328, 0, slotX + 25 + 20 + j * 42, slotY + 0 + 26 + i * 53, 7, 9, 1, false, depth);
                }
                // Digit glyphs of the record; 10 and 11 are separators, -1 leaves a gap
                final int[] glyphs = new int[11];
                // For example, slotTimes {3, 15, 12, 7} give glyphs 0 3, 11, 1 5, a gap, 1 2, 10, 0 7;
                // each glyph is a 7 by 9 cell of image 328, placed 6 pixels apart.
                glyphs[0] = GameView.slotTimes[i][0] / 10;
                glyphs[1] = GameView.slotTimes[i][0] % 10;
                glyphs[2] = 11;
                glyphs[3] = GameView.slotTimes[i][1] / 10;
                glyphs[4] = GameView.slotTimes[i][1] % 10;
                glyphs[5] = -1;
                glyphs[6] = GameView.slotTimes[i][2] / 10;
                glyphs[7] = GameView.slotTimes[i][2] % 10;
                glyphs[8] = 10;
                glyphs[9] = GameView.slotTimes[i][3] / 10;
                glyphs[10] = GameView.slotTimes[i][3] % 10;
                for (int k = 0; k < glyphs.length; ++k) {
                    if (glyphs[k] >= 0) {
                        Painter.drawRegion(328, slotX + 44 + 20 + 6 * k, slotY + 29 + i * 53, glyphs[k] * 7, 0, 7, 9, 20, (byte)0, depth);
                    }
                }
            }
            else {
                Painter.drawText((byte)4, "\u65e0\u8bb0\u5f55", slotX + slotWidth / 2, slotY + 0 + 5 + 17 - GameView.lineHeight / 2 + 53 * i, 17, 16777215, depth);
            }
        }
        drawCursor(slotX + 111, slotY + 38 + 53 * GameView.recordSlot, depth);
        // The save overlay is drawn over the slot list, so both stay visible while saving.
        if (this.saving) {
            this.drawSaveProgress(x, y, depth);
        }
        drawArrows(x, y, 0, 1, true);
    }
    

    /**
     * Draws the saving box with a red fill of 80 * saveProgress / 8 pixels (4 gives 40) under an
     * outline of the full width. It then runs one save step for the chosen slot each frame, so the
     * save is spread across frames. A true result from saveRecordStep clears the progress and
     * closes the overlay.
     */
    void drawSaveProgress(final int x, final int y, final int depth) {
        final int offsetX = 70;
        final int offsetY = 140;
        drawPanelFrame((short)333, GameData.panelFrames, x + offsetX, y + offsetY, 100, 40, 1644825, depth);
        Painter.drawText((byte)4, "\u4fdd\u5b58\u4e2d", x + offsetX + 50, y + offsetY + 10 + 4, 33, 16777215, depth);
        Painter.drawBox((byte)1, x + offsetX + 10, y + offsetY + 40 - 6, 80 * this.saveProgress / 8, 3, true, 20, 16711680, depth);
        Painter.drawBox((byte)1, x + offsetX + 10, y + offsetY + 40 - 6, 80, 3, false, 20, 0, depth);
        if (saveRecordStep(GameView.recordSlot)) {
            this.saveProgress = 0;
            this.saving = false;
        }
    }
    
    /**
     * Shows the closing text centred and moves to state 18 once the counter reaches 30 frames.
     */
    private void drawEndingScreen() {
        GameMap.setCameraOrigin(0, 0);
        drawCorners();
        final String[] lines = { "\u5168\u5267\u7ec8" };
        for (int i = 0; i < lines.length; ++i) {
            Painter.drawText((byte)4, lines[i], 120, 130 + i * 20, 33, 16777215, 20);
        }
        if (++GameView.counter >= 30) {
            setState((byte)18);
        }
    }
    
    private void drawBackground(final Graphics g) {
        fillBackground(g, 0);
    }
    
    // Splash and loading screens; game data is loaded on the second frame
    private void drawStateScreen(final Graphics g, final int screenState) {
        // Each loading state uses counter as a frame index. Frame 0 records the time, and frame 1
        // does the loading for that stage. If loading took two seconds or more since frame 0,
        // counter jumps to 20, so the following increment ends the stage at once. Otherwise the
        // image stays until counter reaches 20.
        switch (screenState) {
            case -4: {
                fillBackground(g, 16777215);
                g.drawImage(Painter.getImage(314), 120, 160, 1 | 2);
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
                    Painter.releaseImage(314);
                    break;
                }
                break;
            }
            case -3: {
                fillBackground(g, 0);
                g.drawImage(Painter.getImage(57), 120, 160, 1 | 2);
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
                fillBackground(g, 0);
                g.setColor(3618101);
                // Bar width is counter * 128 / 20, so frame 10 fills 64 pixels. loadDataPart is
                // called with counter 0 through 20, 21 calls in all, before moving to state 2.
                g.fillRect(56, 260, GameView.counter * 128 / 20, 5);
                g.setColor(10460059);
                g.drawRect(55, 259, 131, 8);
                this.game.loadDataPart(GameView.counter);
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
     * is drawn, and the game's flash (drawFlash) always runs before the screen for the current
     * state. Overlays follow the screen so they sit on top.
     */
    protected void paint(final Graphics g) {
        if (GameView.keyBlockFrames > 0) {
            --GameView.keyBlockFrames;
        }
        g.setFont(GameView.SMALL_FONT);
        if (GameView.inputBlockDepth > 0) {
            --GameView.inputBlockDepth;
        }
        ++GameView.animFrame;
        // Effects advance only in states 2, 7, 10 and 19; in every other state they stay where
        // they were.
        if (GameView.state == 7 || GameView.state == 19 || GameView.state == 2 || GameView.state == 10) {
            EffectPlayer.update();
        }
        this.game.drawFlash();
        switch (GameView.state) {
            case -5: {
                this.drawStateScreen(g, -5);
                break;
            }
            case -4: {
                this.drawStateScreen(g, -4);
                break;
            }
            case -3: {
                this.drawStateScreen(g, -3);
                break;
            }
            case -2: {
                this.paintSoundPrompt(g);
                break;
            }
            case -1: {
                this.drawStateScreen(g, -1);
                break;
            }
            case 0: {
                this.fillBackground(g, 0);
                this.drawBackground(g);
                break;
            }
            case 1: {
                this.fillBackground(g, 0);
                this.drawProgress(g);
                break;
            }
            case 2: {
                this.fillBackground(g, 0);
                this.paintIntro(g);
                this.game.drawRing();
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
                this.drawCreditsScreen(GameMap.cameraX, GameMap.cameraY, 1);
                break;
            }
            case 7: {
                this.game.updateWorld();
                this.game.paint(g);
                break;
            }
            case 8: {
                this.fillBackground(g, 0);
                this.drawGameOver(GameMap.cameraX, GameMap.cameraY);
                break;
            }
            case 9: {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor((GameView.animFrame % 3 == 0) ? 16711680 : 16777215);
                g.drawString("\u6682 \u505c", 120, 160, 0x10 | 1);
                g.drawString("\u6309\u53f3\u8f6f\u952e\u8fd4\u56de", 120, 180, 0x10 | 1);
                break;
            }
            case 10: {
                this.game.updateCamera();
                this.game.paint(g);
                this.drawPage(GameMap.cameraX, GameMap.cameraY, 9999);
                break;
            }
            case 11: {
                this.game.updateCamera();
                this.game.paint(g);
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
                this.game.paint(g);
                this.updateDelay(g);
                break;
            }
            case 14: {
                this.updateIntro(g);
                break;
            }
            case 15: {
                this.resetGame(g);
                this.game.updateCamera();
                this.game.paint(g);
                break;
            }
            case 16: {
                this.fillBackground(g, 0);
                this.drawEndingScreen();
                break;
            }
            case 17: {
                this.fillBackground(g, 0);
                this.showExitMessage(GameMap.cameraX, GameMap.cameraY);
                break;
            }
            case 18: {
                this.fillBackground(g, 0);
                this.drawReturning(GameMap.cameraX, GameMap.cameraY);
                break;
            }
            case 19: {
                GameScreen.battle.update();
                GameScreen.battle.render();
                break;
            }
            case 20: {
                this.drawWaitScreen();
                break;
            }
            case 21: {
                GameScreen.battle.render();
                this.drawPage(GameMap.cameraX, GameMap.cameraY, 5000);
                break;
            }
            case 22: {
                GameScreen.battle.update();
                GameScreen.battle.render();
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
                this.drawTeamPage(GameMap.cameraX, GameMap.cameraY, 7000);
                break;
            }
            case 30: {
                // The unit shown is the party member under selectedTeam, mapped through party.
                this.drawEquipSlotsPage(GameMap.cameraX, GameMap.cameraY, GameScreen.players[GameScreen.party[GameScreen.selectedTeam]], 7010);
                break;
            }
            case 31: {
                drawCorners();
                switch (this.bagTab) {
                    case 1: {
                        this.drawEquipBagList(GameMap.cameraX, GameMap.cameraY, 7002);
                        break;
                    }
                    case 2: {
                        this.drawMaterialBagList(GameMap.cameraX, GameMap.cameraY, 7002);
                        break;
                    }
                    default: {
                        this.drawItemBagList(GameMap.cameraX, GameMap.cameraY, 7002);
                        break;
                    }
                }
                break;
            }
            case 32: {
                this.drawSkillDetail(GameScreen.players[GameScreen.party[GameScreen.selectedTeam]], GameMap.cameraX, GameMap.cameraY, 7010, false);
                break;
            }
            case 33: {
                this.drawUnitDetail(GameMap.cameraX, GameMap.cameraY, GameScreen.players[GameScreen.party[GameScreen.selectedTeam]], 7010);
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
                this.drawEquipPage(GameMap.cameraX, GameMap.cameraY, GameScreen.players[GameScreen.party[GameScreen.selectedTeam]], 7010);
                break;
            }
            case 43: {
                drawCorners();
                this.drawItemBagList(GameMap.cameraX, GameMap.cameraY, 2);
                break;
            }
            case 47: {
                this.drawTalentGrid(GameScreen.players[GameScreen.party[GameScreen.selectedTeam]], GameMap.cameraX, GameMap.cameraY, 7001);
                break;
            }
            case 48: {
                this.drawTalentUpgradeConfirm(GameScreen.players[GameScreen.party[GameScreen.selectedTeam]], GameMap.cameraX, GameMap.cameraY, 1);
                break;
            }
            case 49: {
                this.drawItemBagList(GameMap.cameraX, GameMap.cameraY, 2);
                this.drawUnitList(GameMap.cameraX, GameMap.cameraY, 2);
                break;
            }
            case 50: {
                this.drawSkillDetail(GameScreen.players[GameScreen.party[GameScreen.selectedTeam]], GameMap.cameraX, GameMap.cameraY, 2, false);
                this.drawUnitList(GameMap.cameraX, GameMap.cameraY, 2);
                break;
            }
            case 51: {
                this.game.paint(g);
                this.drawEquipDialog(GameMap.cameraX, GameMap.cameraY, 5000);
                break;
            }
            case 52: {
                this.game.paint(g);
                this.drawEquipInfo(GameMap.cameraX, GameMap.cameraY, 5000);
                break;
            }
            case 53: {
                // These states set bagTab every frame, so a value set elsewhere does not last
                // here.
                this.bagTab = 1;
                this.game.paint(g);
                this.drawEquipBagList(GameMap.cameraX, GameMap.cameraY, 2);
                break;
            }
            case 54: {
                this.bagTab = 2;
                this.game.paint(g);
                this.drawSoulPickList(GameMap.cameraX, GameMap.cameraY, 2);
                break;
            }
            case 55: {
                this.drawEquippedArtifacts(GameMap.cameraX, GameMap.cameraY, 7002);
                break;
            }
            case 56: {
                this.drawArtifactList(GameMap.cameraX, GameMap.cameraY, 7002);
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
                this.bagTab = 2;
                this.drawMaterialBagList(GameMap.cameraX, GameMap.cameraY, 2);
                break;
            }
            case 61: {
                drawCorners();
                this.drawSoulUpgradePanel(GameMap.cameraX, GameMap.cameraY, 2);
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
                this.drawPromoPage(g, GameMap.cameraX, GameMap.cameraY);
                break;
            }
        }
        // The paused screen skips the script, dialog and text box overlays; the script is placed
        // at the same 32, 58 panel offset the other windows use.
        if (GameView.state != 9) {
            this.drawScript(GameMap.cameraX + 32, GameMap.cameraY + 58, 9999);
            if (GameView.dialogOpen) {
                this.paintBoard(g);
            }
            if (GameView.textBoxOpen) {
                this.paintTextBox(g);
            }
        }
        // Menu and sorted layers are drawn last on every frame, even while paused.
        this.paintMenu(g);
        this.paintSorted(g);
    }
    /*
     * Drives the game's screens from one shared static state byte that setState changes: the fade-in
     * and wait screens, a loading bar with cycling tips, menus, settings pages, a volume slider and a
     * dialogue box that types text one glyph per frame. Frame-driven methods keep their progress in
     * static counters (counter, delayCounter, revealedCount) and move on once these pass fixed limits, so
     * each call stands for one frame. Dialogue text is handed to showScene, parsed into pageChars, then
     * revealed by drawPage until a key press closes it. Key events go to a script handler while a
     * script runs and to handleKey otherwise.
     */

	static final int NONE = 0;
	protected static final byte KEY_FIRE = -5;
	static byte subState;
	Unit[] entities;
	long lastTick;
	static byte delayCounter;
	int[] settingColors = {14144980, 16573602, 65280};
	/**
	 * Holds one slot per settingItems index, so the settings list can hold at most 32 entries.
	 */
	int[] settingColorIndex = {1, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	int linesPerPage = 6;
	public static boolean globalFlag = false;
	public final byte type = 0;

	private void resetGame(Graphics g) {
		setState((byte) 7);
		mode = 3;
		this.game.stepCounter = 0;
		this.game.showingHint = true;
	}

	private void drawGameOver(int x, int y) {
		drawCorners();
		int left = x + 80;
		int top = y + 148;
		drawPanelFrame((short) 333, GameData.panelFrames, left, top, 80, 24, 1644825, 1);
		Painter.drawText((byte) 4, "游戏失败", x + 120, top + 12, 33, 7208956, 2);
		Painter.drawText((byte) 4, "任意键返回", x + 120, (y + 320 - 30), 33, animFrame % 3 == 0 ? 16777215 : 12301493, 2);
	}

	private void drawProgress(Graphics g) {
		// A finished task moves to state 13 and centres the camera on the current NPC, offset by
		// (+8, -8); otherwise the loading screen is drawn from origin 0,0.
		if (this.game.stepSceneLoad()) {
			setState((byte) 13);
			GameScreen.map.setCameraFromTarget(GameScreen.npcs[GameScreen.currentNpc].pixelX + 8, GameScreen.npcs[GameScreen.currentNpc].pixelY - 8);
		} else {
			GameMap.setCameraOrigin(0, 0);
			if (this.game.stepCounter != 1) {
				String[] lines = splitText(currentText, 11);
				for (int i = 0; i < lines.length; i++) {
					Painter.drawText((byte) 4, lines[i], 120, 30 + i * 20, 33, 16775337, 3);
				}
			} else {
				currentText = tipLines[textIndex % tipLines.length];
				textIndex++;
			}
			Painter.drawIcon(57, 32, 230, 36, (byte) 0, 3);
			Painter.drawSegment(243, 26, 250, 0, 0, 187, 3, 20, (byte) 0, 3);
			// The fill grows with stepCounter over 40 steps to 185 px: step 20 gives 92 px, and
			// the marker icon sits 9 px past the fill's end.
			Painter.drawSegment(243, 27, 251, 0, 3, this.game.stepCounter * 185 / 40, 1, 20, (byte) 0, 3);
			Painter.drawIcon(235, this.game.stepCounter * 185 / 40 + 9, 246, 20, (byte) 0, 3);
		}
	}

	/**
	 * Cuts the text into fixed runs of `charsPerLine` characters, one row per run, 21 px apart: 30
	 * characters at 12 give rows 0–11, 12–23 and 24–29. The do-while draws one empty row for an
	 * empty string, and a count of zero would never advance.
	 */
	public static void drawWrappedText(String text, int x, int y, int color, int depth, int charsPerLine, int anchor) {
		int start = 0;
		int row = 0;
		int total = text.length();
		int end;
		do {
			end = Math.min(start + charsPerLine, total);
			Painter.drawText((byte) 4, text.substring(start, end), x, y + row * 21, anchor, color, depth);
			start = end;
			row++;
		} while (end < total);
	}

	public static void drawWrappedTextEx(String text, int x, int y, int clipX, int clipY, int clipW, int clipH, int color, int depth, int charsPerLine, int anchor) {
		int start = 0;
		int row = 0;
		int total = text.length();
		int end;
		do {
			end = Math.min(start + charsPerLine, total);
			Painter.drawTextEx((byte) 7, text.substring(start, end), x, y + row * 21, clipX, clipY, clipW, clipH, anchor, color, depth);
			start = end;
			row++;
		} while (end < total);
	}

	public void drawMenu(int x, int y, int depth) {
		// The panel fits seven glyphs plus 8 px padding on each side and is centred in the 240×320
		// area; three labels at 18 px give dh = 70 and top = y + 125.
		int dw = 7 * charWidth + 16;
		int dh = labels.length * lineHeight + 16;
		int left = x + (240 - dw) / 2;
		int top = y + (320 - dh) / 2;
		drawPanelFrame((short) 194, GameData.panelFrames, left, top, dw, dh, 0, depth);
		// loadStep is the highlighted row: the box is drawn under that row and its label gets the
		// other colour.
		Painter.drawBox((byte) 1, left + 8, top + 8 + loadStep * lineHeight, dw - 16, lineHeight, true, 20, 12138793, depth);
		for (int i = 0; i < labels.length; i++) {
			Painter.drawText((byte) 4, labels[i], left + dw / 2, top + 8 + lineHeight / 2 + i * lineHeight, 33, i == loadStep ? 0 : 16777215, depth);
		}
		// The literal string "null" marks "no footer", so footerText itself must not be null.
		if (!footerText.equals("null")) {
			drawBottomBar(x, y + 320, depth);
			drawWrappedText(footerText, x + 10, y + 320 - 54 + lineHeight / 2 + 22, 16777215, depth, 12, 36);
		}
	}

	static void drawBottomBar(int x, int y, int depth) {
		// y is the bottom edge; the bar covers the 57 px above it, and drawTextFrame draws the same
		// layout with a filled box in place of this rectangle.
		Painter.drawRect(x, y - 57, 240, 57, 1442840576, depth);
		Painter.drawIcon(1, x + 240 - 171, y - 12, 20, (byte) 1, depth);
		Painter.drawIcon(1, x, y - 12 - 70 + 28 - 5 - 7, 20, (byte) 0, depth);
		Painter.drawIcon(0, x - 6, y - 12 - 70 + 28 - 16 - 5, 20, (byte) 0, depth);
	}

	static void drawTextFrame(int x, int y, int depth) {
		Painter.drawBox((byte) 1, x, y - 57, 240, 57, true, 20, 11908533, depth);
		Painter.drawIcon(1, x + 240 - 171, y - 12, 20, (byte) 1, depth);
		Painter.drawIcon(1, x, y - 12 - 70 + 28 - 5 - 7, 20, (byte) 0, depth);
		Painter.drawIcon(0, x - 6, y - 12 - 70 + 28 - 16 - 5, 20, (byte) 0, depth);
	}

	/**
	 * Maps the colour codes in pageChars[1]; any letter not listed falls back to the default
	 * colour.
	 */
	public static int colorForChar(char c) {
		switch (c) {
			case 'Y':
				return 16179357;
			case 'B':
				return 16711680;
			case 'W':
				return 15132922;
			case 'G':
				return 65280;
			case 'A':
				return 16777215;
			case 'L':
				return 5420287;
			case 'C':
				return 16740120;
			default:
				return 7208956;
		}
	}

	/**
	 * Resets paging and the reveal count before parsing, so each text starts typing from its first
	 * glyph; who 0 means no portrait, otherwise icon "head"+(who-1) is drawn, and npcAppose
	 * selects state 21 over 10.
	 */
	public static void showScene(int who, int side, String title, String body, boolean npcAppose) {
		headerIndex = who;
		headerAlign = side;
		pageStart = 0;
		revealedCount = 0;
		message = title;
		if (!message.equals("null")) {
			message = title;
		}
		parseText(body, pageChars);
		setState(npcAppose ? (byte) 21 : 10);
	}

	public static void drawPage(int x, int y, int depth) {
		int total = pageChars[0].length;
		// A key press either closes the page once all text is shown, fills out the page still
		// being typed, or turns to the next page starting at revealedCount. With 50 glyphs: revealedCount 10
		// jumps to 24, the next press sets pageStart 24, then glyphs 25–48 type in.
		if (advanceRequested) {
			advanceRequested = false;
			if (revealedCount >= total) {
				closePage();
				return;
			}
			if (revealedCount < pageStart + 24) {
				revealedCount = Math.min(pageStart + 24, total);
			} else {
				pageStart = revealedCount;
			}
		}
		if (headerIndex != 0) {
			short portrait = GameScreen.findImageIndex("head" + (headerIndex - 1));
			if (portrait != -1) {
				// The portrait is drawn at the left for side 0; otherwise it is moved left by its
				// own width to sit at the right edge, and it is mirrored for side 1.
				Painter.drawIcon(portrait, x + (headerAlign == 0 ? 0 : (240 - Painter.getImage(portrait).getWidth())), y + 320 - 57, 36, headerAlign == 1 ? (byte) 1 : 0, depth);
			}
		}
		drawBottomBar(x, y + 320, depth);
		int px = x + 6;
		int py = y + 320 - 34 + lineHeight / 2;
		if (!message.equals("null")) {
			Painter.drawText((byte) 4, message, px, py - 20 - 4, 36, 3091200, 15983774, depth + 1);
		}
		int start = pageStart;
		int row = 0;
		int end;
		// Each page shows up to two rows of 12 glyphs, 20 px apart, with each glyph placed
		// lineHeight px after the last.
		do {
			end = Math.min(start + 12, revealedCount);
			for (int j = start; j < end; j++) {
				if (pageChars[1][j] != 'A') {
					Painter.drawText((byte) 4, "" + pageChars[0][j], px + (j - start) * lineHeight, py + 20 * row, 36, 0, colorForChar(pageChars[1][j]), depth);
				} else {
					Painter.drawText((byte) 4, "" + pageChars[0][j], px + (j - start) * lineHeight, py + 20 * row, 36, colorForChar('A'), depth);
				}
			}
			start = end;
			row++;
		} while (end < revealedCount);
		// Reveals one more glyph per call until the page or the text ends.
		if (revealedCount < Math.min(pageStart + 24, total)) {
			revealedCount++;
		}
	}

	public static void closePage() {
		GameScreen.clearNpcFlags();
		setState((byte) 7);
	}

	private void updateIntro(Graphics g) {
		// With frameDelay 15 the limit is 17 + 5 = 22, so the switch happens on the 23rd call; the
		// panel is hidden only on the first call.
		byte delay = (byte) (240 / frameDelay + 1);
		int stepMs = 3;
		if (counter == 0) {
			GameScreen.setGlowMode(false);
		}
		GameScreen.stepGlow(0, false);
		counter++;
		if (counter > delay + frameDelay / stepMs) {
			// Checked in this order: a finished task wins, then battle outcome while scrolling (a
			// loss also resets the scene), else state 1.
			if (GameScreen.taskDone) {
				setState((byte) 16);
			} else if (GameScreen.sceneFlag) {
				if (BattleScene.playerLost) {
					GameScreen.healPlayers();
					setState((byte) 23);
				} else if (BattleScene.battleResult == -1) {
					setState((byte) 8);
				} else {
					setState((byte) 23);
				}
			} else {
				setState((byte) 1);
			}
		}
	}

	private void drawWaitScreen() {
		// Nothing is drawn until the sixth frame; on frame 7 the game is saved and state 22 begins
		// with its music, and counter is bumped after the checks.
		if (counter == 1) {
			GameScreen.setFlash(2, 16777215);
		}
		if (counter >= 6) {
			GameMap.setCameraOrigin(0, 0);
			GameScreen.fillScreen(0, 9000);
			Painter.drawText((byte) 4, "请稍候", GameMap.cameraX + 120, GameMap.cameraY + 320 - 50, 33, 16777215, 9000);
			Painter.drawText((byte) 4, "0号键自动战斗", GameMap.cameraX + 120, GameMap.cameraY + 320 - 30, 33, 16777215, 9000);
			if (counter == 7) {
				this.game.enterBattle();
				setState((byte) 22);
				MusicPlayer.play(MusicPlayer.MUSIC_TRACK_6, -1);
			}
		}
		counter++;
	}

	private void resetStage() {
		GameScreen.sceneFlag = false;
		GameScreen.map.setCameraFromTarget(GameScreen.npcs[GameScreen.currentNpc].pixelX + 8, GameScreen.npcs[GameScreen.currentNpc].pixelY - 8);
		MusicPlayer.play(GameMap.pauseTicks, -1);
		// Any player at or below zero hp is put back to 1 before state 13 resumes.
		for (int i = 0; i < GameScreen.players.length; i++) {
			if (GameScreen.players[i].hp <= 0) {
				GameScreen.players[i].hp = 1;
			}
		}
		setState((byte) 13);
	}

	private void checkFinish() {
		if (isDelayDone()) {
			setState((byte) 19);
			GameScreen.battle.setState((byte) 0);
		}
	}

	/**
	 * Returns false and counts up while delayCounter ≤ 17 + 5 (23 calls at frameDelay 15), then
	 * true once, resetting to 0 so the next fade starts over; the panel turns visible on the first
	 * call.
	 */
	static boolean isDelayDone() {
		byte frames = (byte) (240 / frameDelay + 1);
		if (delayCounter <= frames + frameDelay / 3) {
			if (delayCounter == 0) {
				GameScreen.setGlowMode(true);
			}
			GameScreen.stepGlow(0, true);
			delayCounter += 1;
			return false;
		}
		delayCounter = 0;
		GameScreen.stepDone = false;
		return true;
	}

	private void updateDelay(Graphics g) {
		if (isDelayDone()) {
			setState((byte) 15);
			// Starting the bar from zero makes drawProgress begin with an empty fill and the first
			// tip step.
			this.game.stepCounter = 0;
		}
	}

	public void drawScrollList(int x, int y, String[] entries, int rowsPerPage, int color, int depth) {
		// Pages round up and counter wraps by one step: 13 items at 6 lines give 3 pages, so -1
		// becomes 2 and 3 becomes 0; an empty list still counts as one page.
		pageCount = (entries.length - 1) / rowsPerPage + 1;
		if (counter >= pageCount || counter < 0) {
			counter = (counter + pageCount) % pageCount;
		}
		int start = counter * rowsPerPage;
		for (int i = 0; i < rowsPerPage && start + i < entries.length; i++) {
			Painter.drawText((byte) 4, entries[start + i], x, y + i * 22, 36, color, depth);
		}
	}

	private void drawCreditsScreen(int panelX, int panelY, int depth) {
		drawCorners();
		int x = panelX + 32;
		int y = panelY + 58;
		drawBackground(x, y, depth);
		drawPanelFrame((short) 195, GameData.panelFrames, x + 5, y + 28, 153, 150, 1710361, depth);
		drawLevelBadge(y + 2, 13, depth, 80);
		drawScrollList(x + 8, y + 60, creditLines, 6, 14144980, depth);
		// The arrows only show when there is a page before or after; pageCount comes from
		// drawScrollList above.
		if (counter != 0) {
			Painter.drawText((byte) 4, "<<", x + 88 - 4, y + 200, 40, animFrame % 3 == 0 ? 16777215 : 16711680, 9100);
		}
		if (counter != pageCount - 1) {
			Painter.drawText((byte) 4, ">>", x + 88 + 4, y + 200, 36, animFrame % 3 == 0 ? 16777215 : 16711680, 9100);
		}
		drawArrows(panelX, panelY, -1, 1, false);
	}

	/**
	 * A frame of -1 leaves that side out; reversed picks the second row of positions, and each
	 * frames row is a 38×39 cut from image 2.
	 */
	public static void drawArrows(int x, int y, int leftFrame, int rightFrame, boolean reversed) {
		byte[][] frames = {{0, 0, 38, 39}, {0, 39, 38, 39}};
		int[][] pos = {{2, 319, 200, 319}, {12, 283, 188, 283}};
		if (leftFrame != -1) {
			Painter.drawFrame(2, x + pos[reversed ? 1 : 0][0], y + pos[reversed ? 1 : 0][1], frames[leftFrame], 36, (byte) 0, 9999);
		}
		if (rightFrame != -1) {
			Painter.drawFrame(2, x + pos[reversed ? 1 : 0][2], y + pos[reversed ? 1 : 0][3], frames[rightFrame], 36, (byte) 0, 9999);
		}
	}

	private void drawOptionScreen(int panelX, int panelY, int depth) {
		drawCorners();
		int x = panelX + 32;
		int y = panelY + 58;
		drawBackground(x, y, depth);
		drawPanelFrame((short) 195, GameData.panelFrames, x + 5, y + 28, 153, 150, 1710361, depth);
		drawLevelBadge(y + 2, 12, depth, 80);
		// Same paging as drawScrollList, but over linesPerPage, with pageCount kept for the arrow
		// checks below.
		pageCount = (settingItems.length - 1) / linesPerPage + 1;
		if (counter >= pageCount || counter < 0) {
			counter = (counter + pageCount) % pageCount;
		}
		int start = counter * linesPerPage;
		// each entry is coloured through its index into settingColors
		for (int i = 0; i < linesPerPage && start + i < settingItems.length; i++) {
			Painter.drawText((byte) 4, settingItems[start + i], x + 8, y + 60 + i * 22, 36, settingColors[settingColorIndex[i + start]], depth + 1);
		}
		if (counter != 0) {
			Painter.drawText((byte) 4, "<<", x + 88 - 4, y + 200, 40, animFrame % 3 == 0 ? 16777215 : 16711680, 9100);
		}
		if (counter != pageCount - 1) {
			Painter.drawText((byte) 4, ">>", x + 88 + 4, y + 200, 36, animFrame % 3 == 0 ? 16777215 : 16711680, 9100);
		}
		drawArrows(panelX, panelY, -1, 1, false);
	}

	private void drawVolumeScreen(int panelX, int panelY, int depth) {
		drawCorners();
		int x = panelX + 32;
		int y = panelY + 58;
		drawBackground(x, y, depth);
		drawLevelBadge(y + 2, 11, depth, 80);
		int left = panelX + 120 - 70;
		int top = y + 100 - 5;
		int w = 140;
		int h = 10;
		Painter.drawText((byte) 4, "音量", panelX + 120, top - 10, 33, 0, depth);
		// The fill is the share of 140 px given by volume out of 100, so 50 gives 70 px; the
		// outline is drawn on top at full size.
		Painter.drawSlider((byte) 0, left, top, w * MusicPlayer.volume / 100, h, 2, 2, true, 20, 14737632, depth);
		Painter.drawSlider((byte) 0, left, top, w - 1, h - 1, 2, 2, false, 20, 8947077, depth);
		Painter.drawText((byte) 4, "小", left, top + h, 17, 14737632, depth);
		Painter.drawText((byte) 4, "大", left + w, top + h, 17, 14737632, depth);
		drawArrows(panelX, panelY, -1, 1, false);
	}

	/**
	 * Keeps data[0] below data[2] and moves data[1] back so data[1]+data[3] fits in data[2]; with
	 * 5 and 4 a start of 3 becomes 1, and a count of 0 sets both to 0.
	 */
	public void clampScroll(int[] data) {
		if (data[0] >= data[2]) {
			data[0] = Math.max(0, data[2] - 1);
		}
		if (data[1] + data[3] > data[2]) {
			data[1] = Math.max(0, data[2] - data[3]);
		}
	}

	public void handleInput(int keyCode) {
		if (scriptRunning) {
			onKeyEvent(keyCode);
		} else {
			handleKey(keyCode);
		}
	}

	/**
	 * Checks state 9 first, where every key other than the one below is dropped; handleInput has
	 * no such check.
	 */
	public void keyPressed(int keyCode) {
		// in state 9 only the right soft key (-7) is handled
		if (state == 9) {
			if (keyCode == -7) {
				// Sets state directly rather than through setState, so prevState must already hold
				// the screen to return to.
				state = prevState;
				MusicPlayer.resume();
			}
		} else if (scriptRunning) {
			onKeyEvent(keyCode);
		} else {
			handleKey(keyCode);
		}
	}
    /*
     * Turns every key press on this Canvas into a change of menu, dialog or field state. One static
     * byte, state, picks which branch of handleKey reads the key, and most branches move on by calling
     * setState. Cursor positions, scroll offsets and pending choices are kept in fields, some shared
     * between screens, so one screen often leaves values behind for the next. Pairs of screens work as
     * list-then-confirm flows: for example 51 to 53/54/52 for embedding, 60 to 61 for synthesis, and
     * 38 to 39 for trading. Game data lives in static arrays and bags on GameScreen, ItemTable and
     * SceneLoader. Other screens are handed keys directly: 19, 99 and the game object's stepNpc.
     */
    /**
     * Per-screen state is kept as fields rather than locals, so a screen reopened through setState
     * shows its cursor where the handler last left it, unless the branch that opens it resets the
     * cursor explicitly.
     */


    /**
     * Selected row of state 29; it wraps over statCursorSteps.length, which is 8, so rows 0..7.
     */
    byte menuCursor;
    // 当前焦点的 Tab 索引
    /**
     * As with menuLabelRows, only the length (8) is used, to bound menuCursor.
     */
    byte[] statCursorSteps = {0, 1, 3, 4, 5, 6, 7, 8};
    protected static final byte selectedTeam        = 38;

    static final byte PAGE_ROWS = 3;

    /**
     * Row in the selected member's skillList on state 32, kept below skillList.length.
     */
    /**
     * Index into the unit's skillList for the highlighted skill row and its description.
     */
    byte skillCursor;

    // RGB colours
    int[] loadColors = {14144980, 16573602, 65280};

    /**
     * Set to true for every key that gets past the input block, game-over and dialog checks,
     * before the per-state dispatch.
     */
    static boolean keyAccepted;

  /**
   * Combined with phase 3, any key closes the dialog at once without claiming the reward.
   */
  static boolean hintVisible;

    /**
     * Route tab in state 34: 0 shows GameScreen.consumedNpcItems, 1 consumedNpcMaterials. Left and
     * right both flip it, because (x + 1) % 2 toggles between two tabs.
     */
    byte routePage;
    /**
     * Used in state 34 as the cursor into viewingRouteList; every move re-parses the description
     * of the highlighted entry.
     */
    int routeCursor;
    /**
     * Two-row buffer that parseText fills with the highlighted route's description (column 1 of
     * its GameData.taskTexts row).
     */
    static char[][] routeDescText = new char[2][];
    /**
     * Route array for the current tab. It can be null, in which case the text is not parsed and
     * the down key returns early.
     */
    byte[] viewingRouteList;
    static byte[][] dataTables = new byte[slotCount][];
    /**
     * Only the length is used here; it sets the wrap point of counter in state 115, and counter is
     * passed to openGame.
     */
    String[] moreGames = {"神女天魔剑", "魔仙剑缘-桃花劫",
            "风流武状元苏乞儿"};
    /**
     * Set by showUseItemDialog. targetMode is the item's target, and a value of 2 makes
     * drawUnitList highlight every party member.
     */
    /**
     * Item or skill id used by the target screens 49 and 50.
     */
    static int pendingUseId;
    /**
     * Target mode in states 49 and 50: 1 means the party member at menuCounter, and 2 means every
     * member who can benefit.
     */
    static int targetMode;
    /**
     * Percentage taken off a skill's MP cost in state 50.
     */
    static int mpCostDiscount;
    short[][] slotTable;
    short rowStart;
    short rowEnd;

    /**
     * Main menu/UI key handler. Ignored while input is blocked or an action is running.
     */
    public void handleKey(int keyCode) {
        // Both blockers are checked before anything else, so a blocked key changes no state, not
        // even keyAccepted or loaded.
        if (inputBlockDepth > 0 || keyBlockFrames > 0) return;

        // Game over takes priority over an open dialog: the key is dropped, and phase 3 moves to 4
        // only once the dialog has closed.
        if (textBoxOpen) {
            if (phase == 3 && !dialogOpen) {
                phase = 4;
            }
            return;
        }

        // Dialog open: page through it or claim the reward
        if (dialogOpen) {
            // Preview mode: any key dismisses dialog immediately
            if (hintVisible && phase == 3) {
                phase = 4;
                return;
            }
            // Pages run from 0 to 2 with no wrap. Fire or 5 claims the reward only in phase 3; in
            // other phases it does nothing.
            switch (keyCode) {
                case keyFire:
                case 53:
                    if (phase == 3) {
                        this.game.rewardPlayer();
                    }
                    break;
                case -4:
                case 54:
                    if (pageNumber < 2) {
                        pageNumber++;
                    }
                    break;
                case -3:
                case 52:
                    if (pageNumber > 0) {
                        pageNumber--;
                    }
                    break;
                default:
                    break;
            }
            return;
        }

        // Recorded before the state dispatch, so it also counts keys that the current screen then
        // ignores.
        if (keyCode == keyFire || keyCode == 53 || keyCode == -6) { loaded = true; }
        keyAccepted = true;


        switch (state) {
            // Any key leaves state -5 for -4.
            case -5:
                setState((byte) -4);
                break;
            case -2:
                // Both exits start the same music and enter state -1. The right soft key (-7)
                // first sets the volume to 0, so that path starts muted.
                switch (keyCode) {
                    case -7:
                        MusicPlayer.setVolume(0);
                        MusicPlayer.play(MusicPlayer.MUSIC_TRACK_3_ALIAS, -1);
                        setState((byte) -1);
                        break;
                    case -6:
                    case keyFire:
                    case 53:
                        MusicPlayer.play(MusicPlayer.MUSIC_TRACK_3_ALIAS, -1);
                        setState((byte) -1);
                        break;
                    default:
                        break;
                }
                break;
            case 0:
                // Only the left soft key (-6) does anything here; it opens the main menu (state
                // 2).
                switch (keyCode) {
                    case -6:
                        setState((byte) 2);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                // Ignore input during intro animation
                if (animTimer < 95) return;

                // Main menu with six entries. Counter 0 opens load (state 27) with slot 0
                // preselected, 2..4 open states 4..6, and 5 is the two-press quit.
                switch (keyCode) {
                    case -7:
                        // With confirmVisible set, back re-enters state 2 rather than just
                        // clearing the quit prompt.
                        if (confirmVisible) {
                            setState((byte) 2);
                            break;
                        }
                        confirmQuit = false;
                        break;
                    case -6:
                    case keyFire:
                    case 53:
                        switch (counter) {
                            case 0:
                                recordSlot = 0;
                                setState((byte) 27);
                                break;
                            case 1:
                                animating = true;
                                break;
                            case 2:
                                setState((byte) 4);
                                break;
                            case 3:
                                setState((byte) 5);
                                break;
                            case 4:
                                setState((byte) 6);
                                break;
                            case 5:
                                if (confirmQuit) {
                                    setState((byte) 17);
                                }
                                confirmQuit = !confirmQuit;
                                break;
                            default:
                                break;
                        }
                        break;
                    case -4:
                    case 54:
                        // Wraps at both ends: from 5, right goes to 0, and from 0, left goes to 5.
                        counter = (counter == 5) ? 0 : counter + 1;
                        break;
                    case -3:
                    case 52:
                        counter = (counter == 0) ? 5 : counter - 1;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                // In-game menu. Entries 1..4 open purchase screens 4, 3, 2 and 6 only while
                // PurchaseScreen.hasRemaining is true for them and flag 287 is 1; otherwise they
                // show a message.
                switch (keyCode) {
                    case -11:
                    case -7:
                        // Back first cancels a pending exit confirmation; only when none is
                        // pending does it return to the field (state 7).
                        if (!confirmVisible) {
                            setState((byte) 7);
                            break;
                        }
                        confirmVisible = false;
                        break;
                    case -6:
                    case keyFire:
                    case 53:
                        switch (counter) {
                            case 0:
                                setState((byte) 12);
                                break;
                            case 1:
                                // The same three-way check is repeated for each entry: whether
                                // anything remains to buy, then flag 287, then the purchase
                                // screen.
                                if (PurchaseScreen.hasRemaining(4)) {
                                    if (SceneLoader.flags[287] == 1) {
                                        showScreen(4);
                                        break;
                                    }
                                    showText("此功能暂未开启");
                                    break;
                                }
                                showText("此功能已经开启");
                                break;
                            case 2:
                                if (PurchaseScreen.hasRemaining(3)) {
                                    if (SceneLoader.flags[287] == 1) {
                                        // Entry 2 also refuses when the first player has level 60.
                                        if (GameScreen.players[0].level == 60) {
                                            showText("叶浩然等级已达到上限");
                                            break;
                                        }
                                        showScreen(3);
                                        break;
                                    }
                                    showText("此功能暂未开启");
                                    break;
                                }
                                showText("此功能已经开启");
                                break;
                            case 3:
                                if (PurchaseScreen.hasRemaining(2)) {
                                    if (SceneLoader.flags[287] == 1) {
                                        showScreen(2);
                                        break;
                                    }
                                    showText("此功能暂未开启");
                                    break;
                                }
                                showText("此功能已经开启");
                                break;
                            case 4:
                                // Unlike entries 1..3, this entry does nothing when
                                // hasRemaining(6) is false.
                                if (PurchaseScreen.hasRemaining(6)) {
                                    if (SceneLoader.flags[287] == 1) {
                                        showScreen(6);
                                    } else {
                                        showText("此功能暂未开启");
                                    }
                                }
                                break;
                            case 5:
                                setState((byte) 4);
                                break;
                            case 6:
                                if (confirmVisible) {
                                    setState((byte) 18);
                                }
                                confirmVisible = !confirmVisible;
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                    case 56:
                        // Up and down wrap over menuLabelRows.length, so counter stays within 0..6.
                        counter = (counter == menuLabelRows.length - 1) ? 0 : counter + 1;
                        break;
                    case -1:
                    case 50:
                        counter = (counter == 0) ? menuLabelRows.length - 1 : counter - 1;
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                // Volume settings
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState(returnState);
                        break;
                    case -4:
                    case 54:
                        MusicPlayer.setVolume(MusicPlayer.volume + 20);
                        break;
                    case -3:
                    case 52:
                        MusicPlayer.setVolume(MusicPlayer.volume - 20);
                        break;
                    default:
                        break;
                }
                break;
            case 5:
            case 6:
                switch (keyCode) {
                    case -7:
                        setState(returnState);
                        break;
                    case -4:
                    case 54:
                        // Counter stops at the ends instead of wrapping, staying within
                        // 0..pageCount-1.
                        if (counter < pageCount - 1) {
                            counter++;
                        }
                        break;
                    case -3:
                    case 52:
                        if (counter > 0) {
                            counter--;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                // Key 3 (51) opens a dialog only while GameScreen.giftReady is set and no item is
                // selected. It stops walking, and the key still goes on to stepNpc below.
                if (GameScreen.giftReady && keyCode == 51 && SceneLoader.runningScript == -1) {
                    phase = 3;
                    startDialog();
                    GameScreen.giftReady = false;
                    GameScreen.walking = false;
                }
                // Every key in the field reaches stepNpc first; the menu shortcuts below apply
                // only when SceneLoader.playerControl is set afterwards.
                this.game.stepNpc(keyCode);
                if (SceneLoader.playerControl) {
                    switch (keyCode) {
                        case -7:
                            // Menu shortcuts check drawEnabled on the current NPC's scene, so a
                            // scene can disable them.
                            if (GameScreen.npcs[GameScreen.currentNpc].drawEnabled) {
                                setState((byte) 3);
                            }
                            break;
                        case -6:
                            if (GameScreen.npcs[GameScreen.currentNpc].drawEnabled) {
                                // stateAfterWait is set after setState(28), so the transition screen
                                // leads to the status menu (state 29) with row 0 selected.
                                setState((byte) 28);
                                stateAfterWait = 29;
                                menuCursor = 0;
                            }
                            break;
                        case keyFire:
                        case 53:
                            if (this.game.showingHint) {
                                this.game.showingHint = false;
                            }
                            break;
                        case 42:
                            if (GameScreen.npcs[GameScreen.currentNpc].drawEnabled) {
                                setState((byte) 28);
                                // Star (42) is a shortcut to the route list: it prepares the same
                                // fields as status menu row 6 and then goes through the transition
                                // with target 34.
                                stateAfterWait = 34;
                                viewingRouteList = GameScreen.consumedNpcItems;
                                routePage = 0;
                                routeCursor = 0;
                                listScrollTop = 0;
                                if (viewingRouteList != null) {
                                    parseText(GameData.taskTexts[viewingRouteList[routeCursor]][1], routeDescText);
                                }
                            }
                            break;
                        case 48:
                            // Toggle no-encounter mode
                            if (ItemTable.encounterToggleEquipped) {
                                if (GameScreen.bombVisible) {
                                    GameScreen.bombVisible = false;
                                    showText("不遇敌关闭");
                                    break;
                                }
                                GameScreen.bombVisible = true;
                                showText("不遇敌开启");
                            }
                            break;
                        default:
                            break;
                    }
                    // Runs after the shortcut switch, so any key hides the hint even when it also
                    // opened a menu.
                    if (this.game.showingHint) {
                        this.game.showingHint = false;
                    }
                }
                break;
            case 8:
                setState((byte) 18);
                break;
            case 10:
            case 21:
                switch (keyCode) {
                    // Only fire or 5 requests advancing; the flag is left for whatever checks it.
                    case keyFire:
                    case 53:
                        advanceRequested = true;
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                switch (keyCode) {
                    case -7:
                        // Back leaves state 11 only while active, and marks loadStep as -1; fire
                        // or left soft leaves unconditionally and keeps loadStep.
                        if (active) {
                            setState((byte) 7);
                            loadStep = -1;
                        }
                        break;
                    case -6:
                    case keyFire:
                    case 53:
                        setState((byte) 7);
                        break;
                    case -2:
                    case 56:
                        // Clamped rather than wrapped. For example, with 3 labels, down from 2
                        // stays at 2.
                        loadStep = Math.min(loadStep + 1, labels.length - 1);
                        break;
                    case -1:
                    case 50:
                        loadStep = Math.max(loadStep - 1, 0);
                        break;
                    default:
                        break;
                }
                break;
            case 12:
            case 27:
                // Save (12) and load (27) slot selection
                switch (keyCode) {
                    case -7:
                        // Back is ignored once a save has started, so the save cannot be left half
                        // done.
                        if (!saving) {
                            setState(returnState);
                        }
                        break;
                    case -6:
                    case keyFire:
                    case 53:
                        // Confirming a save only sets saving; the save itself is left to code that
                        // watches the flag.
                        if (state == 12) {
                            saving = true;
                            break;
                        }
                        if (state == 27) {
                            // Loads recordSlot and enters state 1 with needsCommand set. A
                            // failed load stays on this screen and shows a message.
                            if (loadSlot(recordSlot, true)) {
                                GameScreen.needsCommand = true;
                                setState((byte) 1);
                            } else {
                                showText("无效记录");
                            }
                        }
                        break;
                    case -2:
                    case -1:
                    case 50:
                    case 56:
                        if (!saving) {
                            // Only two slots exist, so any vertical key flips between 0 and 1.
                            recordSlot = (byte) ((recordSlot == 0) ? 1 : 0);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 19:
                // Every key code is forwarded unchanged while this sub-screen is active.
                GameScreen.battle.onKey(keyCode);
                break;
            case 25:
                switch (keyCode) {
                    case -6:
                        if (autoSkip) {
                            setState((byte) 7);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 29:
                switch (keyCode) {
                    case -7:
                        setState((byte) 28);
                        stateAfterWait = 7;
                        break;
                    case -6:
                    case keyFire:
                    case 53:
                        // Status menu rows 0..7 lead to states 33, 30, 31, 32, 47, 55, 34 and 3.
                        // Most rows reset selectedTeam or the target screen's cursor first.
                        switch (menuCursor) {
                            case 0:
                                setState((byte) 33);
                                GameScreen.selectedTeam = 0;
                                break;
                            case 1:
                                setState((byte) 30);
                                selectedSlot = 0;
                                GameScreen.selectedTeam = 0;
                                break;
                            case 2:
                                setState((byte) 31);
                                bagTab = 0;
                                // The bag opens on tab 0 with the item bag sorted against
                                // GameScreen.items.
                                setItemList(GameScreen.itemBag, GameScreen.items);
                                break;
                            case 3:
                                setState((byte) 32);
                                skillCursor = 0;
                                listScrollTop = 0;
                                GameScreen.selectedTeam = 0;
                                break;
                            case 4:
                                // Talents need flag 287 and accessories need flag 6; otherwise a
                                // message is shown and the state does not change.
                                if (SceneLoader.flags[287] == 0) {
                                    showText("功能尚未开启");
                                    break;
                                }
                                setState((byte) 47);
                                GameScreen.selectedTeam = 0;
                                talentCursor = 0;
                                break;
                            case 5:
                                if (SceneLoader.flags[6] == 0) {
                                    showText("功能尚未开启");
                                    break;
                                }
                                setState((byte) 55);
                                focusIndex = 0;
                                break;
                            case 6:
                                setState((byte) 34);
                                viewingRouteList = GameScreen.consumedNpcItems;
                                routePage = 0;
                                routeCursor = 0;
                                listScrollTop = 0;
                                // Every route list opening guards against a null list before
                                // parsing the first entry's text.
                                if (viewingRouteList != null) {
                                    parseText(GameData.taskTexts[viewingRouteList[routeCursor]][1], routeDescText);
                                }
                                break;
                            case 7:
                                setState((byte) 3);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                    case 56:
                        // Wraps over statCursorSteps.length. For example, with 8 entries, down
                        // from 7 goes to 0.
                        menuCursor = (byte) (menuCursor == statCursorSteps.length - 1 ? 0 : menuCursor + 1);
                        break;
                    case -1:
                    case 50:
                        menuCursor = (byte) (menuCursor == 0 ? statCursorSteps.length - 1 : menuCursor - 1);
                        break;
                    default:
                        break;
                }
                break;
            case 30:
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState((byte) 29);
                        break;
                    case -6:
                    case keyFire:
                    case 53:
                        // Builds equipChoices for the current filter before entering state 40, and
                        // starts that list at the top.
                        buildEquipList(currentEquipFilter());
                        setState((byte) 40);
                        listCursor = 0;
                        listScrollTop = 0;
                        break;
                    case -2:
                    case 56:
                        selectedSlot = (byte) (selectedSlot == 3 ? 0 : selectedSlot + 1);
                        break;
                    case -1:
                    case 50:
                        selectedSlot = (byte) (selectedSlot == 0 ? 3 : selectedSlot - 1);
                        break;
                    case 48:
                        // Key 0 cycles party members with a modulo. For example, with 3 members, 2
                        // goes to 0; the slot cursor then restarts at 0.
                        GameScreen.selectedTeam = (byte) ((GameScreen.selectedTeam + 1) % GameScreen.party.length);
                        selectedSlot = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 31:
                // Bag with four tabs
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState((byte) 29);
                        break;
                    case -6:
                    case keyFire:
                    case 53:
                        switch (bagTab) {
                            // Only tab 0 reacts to fire: the first field of the selected itemBag
                            // entry is the item id given to showUseItemDialog.
                            case 0:
                                if (GameScreen.itemBag.size() > 0) {
                                    showUseItemDialog(((short[]) GameScreen.itemBag.elementAt(itemCursor))[0]);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case -4:
                    case 54:
                        // Tabs wrap over 0..3. Tabs 0 and 3 re-sort their bags, while tabs 1 and 2
                        // reset the cursor and scroll offset here.
                        bagTab = (byte) (bagTab + 1 < 4 ? bagTab + 1 : 0);
                        switch (bagTab) {
                            case 0:
                                setItemList(GameScreen.itemBag, GameScreen.items);
                                break;
                            case 1:
                            case 2:
                                itemCursor = 0;
                                listScrollTop = 0;
                                break;
                            case 3:
                                setItemList(GameScreen.plotItemBag, GameScreen.others);
                                break;
                            default:
                                break;
                        }
                        resetScroll();
                        break;
                    case -3:
                    case 52:
                        bagTab = (byte) (bagTab - 1 >= 0 ? bagTab - 1 : 3);
                        switch (bagTab) {
                            case 0:
                                setItemList(GameScreen.itemBag, GameScreen.items);
                                break;
                            case 1:
                            case 2:
                                itemCursor = 0;
                                listScrollTop = 0;
                                break;
                            case 3:
                                setItemList(GameScreen.plotItemBag, GameScreen.others);
                                break;
                            default:
                                break;
                        }
                        resetScroll();
                        break;
                    case -2:
                    case 56: {
                        int contentSize;
                        // The list length depends on the tab: equipBag for 1, materialBag for 2,
                        // itemList for the sorted tabs 0 and 3.
                        switch (bagTab) {
                            case 1:
                                contentSize = GameScreen.equipBag.size();
                                break;
                            case 2:
                                contentSize = GameScreen.materialBag.size();
                                break;
                            default:
                                contentSize = itemList.size();
                                break;
                        }
                        if (itemCursor + 1 < contentSize) {
                            itemCursor++;
                            if (itemCursor >= listScrollTop + 4) {
                                listScrollTop++;
                            }
                            resetScroll();
                        }
                        break;
                    }
                    case -1:
                    case 50:
                        if (itemCursor - 1 >= 0) {
                            itemCursor--;
                            if (itemCursor < listScrollTop) {
                                listScrollTop--;
                            }
                            resetScroll();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 32: {
                int skillCount = 0;
                // A member with no skillList has 0 entries, so down does nothing and fire is
                // skipped.
                if (GameScreen.players[GameScreen.party[GameScreen.selectedTeam]].skillList != null) {
                    skillCount = GameScreen.players[GameScreen.party[GameScreen.selectedTeam]].skillList.length;
                }
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState((byte) 29);
                        break;
                    case -6:
                    case keyFire:
                    case 53: {
                        Unit player = GameScreen.players[GameScreen.party[GameScreen.selectedTeam]];
                        if (player.skillList != null) {
                            selectSkill(player.skillList[skillCursor]);
                        }
                        break;
                    }
                    case -2:
                    case 56:
                        if (skillCursor + 1 < skillCount) {
                            skillCursor++;
                            // The skill list shows 3 rows. For example, moving from 2 to 3 at
                            // offset 0 makes the offset 1.
                            if (skillCursor >= listScrollTop + 3) {
                                listScrollTop++;
                            }
                            resetScroll();
                        }
                        break;
                    case -1:
                    case 50:
                        if (skillCursor - 1 >= 0) {
                            skillCursor--;
                            if (skillCursor < listScrollTop) {
                                listScrollTop--;
                            }
                            resetScroll();
                        }
                        break;
                    case 48:
                        // Changing member restarts the skill list at the top, because the new
                        // member's list can be shorter.
                        GameScreen.selectedTeam = (byte) ((GameScreen.selectedTeam + 1) % GameScreen.party.length);
                        skillCursor = 0;
                        listScrollTop = 0;
                        resetScroll();
                        break;
                    default:
                        break;
                }
                break;
            }
            case 33:
                switch (keyCode) {
                    case -7:
                        setState((byte) 29);
                        break;
                    case 48:
                        GameScreen.selectedTeam = (byte) ((GameScreen.selectedTeam + 1) % GameScreen.party.length);
                        break;
                    default:
                        break;
                }
                break;
            case 34:
                // Route list with two tabs
                switch (keyCode) {
                    case -7:
                        setState((byte) 7);
                        break;
                    case -4:
                    case 54: {
                        // With two tabs, left and right do the same thing. Either one swaps the
                        // list and restarts its cursor and scroll offset at 0.
                        routePage = (byte) ((routePage + 1) % 2);
                        if (routePage == 0) {
                            viewingRouteList = GameScreen.consumedNpcItems;
                        } else {
                            viewingRouteList = GameScreen.consumedNpcMaterials;
                        }
                        routeCursor = 0;
                        listScrollTop = 0;
                        if (viewingRouteList != null) {
                            parseText(GameData.taskTexts[viewingRouteList[routeCursor]][1], routeDescText);
                        }
                        break;
                    }
                    case -3:
                    case 52: {
                        routePage = (byte) ((routePage + 1) % 2);
                        if (routePage == 0) {
                            viewingRouteList = GameScreen.consumedNpcItems;
                        } else {
                            viewingRouteList = GameScreen.consumedNpcMaterials;
                        }
                        routeCursor = 0;
                        listScrollTop = 0;
                        if (viewingRouteList != null) {
                            parseText(GameData.taskTexts[viewingRouteList[routeCursor]][1], routeDescText);
                        }
                        break;
                    }
                    case -2:
                    case 56:
                        if (viewingRouteList == null) {
                            return;
                        }
                        // The cursor stops at the last route. Each move re-parses the newly
                        // highlighted entry into routeDescText.
                        if (routeCursor < viewingRouteList.length - 1) {
                            routeCursor++;
                            if (routeCursor >= listScrollTop + 3) {
                                listScrollTop++;
                            }
                            parseText(GameData.taskTexts[viewingRouteList[routeCursor]][1], routeDescText);
                        }
                        break;
                    case -1:
                    case 50:
                        if (routeCursor > 0) {
                            routeCursor--;
                            if (routeCursor < listScrollTop) {
                                listScrollTop--;
                            }
                            parseText(GameData.taskTexts[viewingRouteList[routeCursor]][1], routeDescText);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 38:
                switch (keyCode) {
                    case -7:
                        setState((byte) 7);
                        break;
                    case -6:
                    case keyFire:
                    case 53:
                        // Confirming fixes the trade item from itemIndex before the quantity
                        // screen (state 39) opens.
                        selectTradeItem(itemCursor);
                        setState((byte) 39);
                        break;
                    case -2:
                    case 56:
                        if (itemCursor + 1 < itemList.size()) {
                            itemCursor++;
                            if (itemCursor >= listScrollTop + 5) {
                                listScrollTop++;
                            }
                            resetScroll();
                        }
                        break;
                    case -1:
                    case 50:
                        if (itemCursor - 1 >= 0) {
                            itemCursor--;
                            if (itemCursor < listScrollTop) {
                                listScrollTop--;
                            }
                            resetScroll();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 39:
                switch (keyCode) {
                    case -7:
                        setState((byte) 38);
                        break;
                    case -6:
                    case keyFire:
                    case 53:
                        // Confirm calls completePurchase with 100 and returns to the trade list; up
                        // and down only raise the adjust flags.
                        completePurchase(100);
                        setState((byte) 38);
                        break;
                    case -2:
                    case 56:
                        decreasePressed = true;
                        break;
                    case -1:
                    case 50:
                        increasePressed = true;
                        break;
                    default:
                        break;
                }
                break;
            case 40:
                switch (keyCode) {
                    case -7:
                        setState((byte) 30);
                        break;
                    case -6:
                    case keyFire:
                    case 53: {
                        // Read before the branch. For row 0 the value is unused, because that row
                        // removes whatever is in selectedSlot's slot.
                        short bagIndex = equipChoices[listCursor];
                        // The first entry removes the equipment from the slot
                        if (listCursor == 0) {
                            GameScreen.players[GameScreen.party[GameScreen.selectedTeam]].unequipSlot(selectedSlot);
                        } else {
                            Unit player = GameScreen.players[GameScreen.party[GameScreen.selectedTeam]];
                            // Other rows look up the chosen equipBag entry by index and equip it
                            // into slot selectedSlot.
                            player.equipSlot((short[]) GameScreen.equipBag.elementAt(bagIndex), selectedSlot);
                        }
                        setState((byte) 30);
                        break;
                    }
                    case -2:
                    case 56:
                        if (listCursor + 1 < equipChoices.length) {
                            listCursor++;
                            if (listCursor >= listScrollTop + 4) {
                                listScrollTop++;
                            }
                        }
                        break;
                    case -1:
                    case 50:
                        if (listCursor - 1 >= 0) {
                            listCursor--;
                            if (listCursor < listScrollTop) {
                                listScrollTop--;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 47:
                // Talent grid, five columns per row
                switch (keyCode) {
                    case -7:
                        setState((byte) 29);
                        break;
                    case -6:
                    case keyFire:
                    case 53:
                        setState((byte) 48);
                        break;
                    case -4:
                    case 54:
                        // Right adds 5 and wraps from the last group. For example, 7 goes to 12
                        // and 12 goes to 2; left is the reverse, so 3 goes to 13.
                        talentCursor = talentCursor >= 10 ? talentCursor - 10 : talentCursor + 5;
                        resetScroll();
                        break;
                    case -3:
                    case 52:
                        talentCursor = talentCursor < 5 ? talentCursor + 10 : talentCursor - 5;
                        resetScroll();
                        break;
                    case -2:
                    case 56:
                        // Down stays inside a group of five. For example, 9 goes to 5 and 6 goes
                        // to 7; up from 5 wraps to 9.
                        talentCursor = talentCursor % 5 == 4 ? talentCursor - 4 : talentCursor + 1;
                        resetScroll();
                        break;
                    case -1:
                    case 50:
                        talentCursor = talentCursor % 5 == 0 ? talentCursor + 4 : talentCursor - 1;
                        resetScroll();
                        break;
                    case 42:
                        // Star opens guide 0 and restarts the grid at cell 0.
                        startScript(0);
                        scriptDelay = 1;
                        talentCursor = 0;
                        resetScroll();
                        break;
                    case 48:
                        GameScreen.selectedTeam = (byte) ((GameScreen.selectedTeam + 1) % GameScreen.party.length);
                        talentCursor = 0;
                        resetScroll();
                        break;
                    default:
                        break;
                }
                break;
            case 48:
                switch (keyCode) {
                    case -7:
                        setState((byte) 47);
                        break;
                    case -6:
                    case keyFire:
                    case 53: {
                        Unit player = GameScreen.players[GameScreen.party[GameScreen.selectedTeam]];
                        // Checks run in order: already at maxLevel, then the prerequisite, then
                        // the cost. Every outcome returns to the grid (state 47).
                        if (player.skillRows[talentCursor][1] == GameScreen.talents[player.skillRows[talentCursor][0]].levelCap) {
                            showText("等级已达最大！");
                        } else if (talentCursor % 5 != 0 && GameScreen.talents[player.skillRows[talentCursor - 1][0]].levelCap != player.skillRows[talentCursor - 1][1]) {
                            // The previous talent in the row must be maxed first
                            showText("需要：#B" + GameScreen.talents[player.skillRows[talentCursor - 1][0]].name
                                    + "#A" + GameScreen.talents[player.skillRows[talentCursor - 1][0]].levelCap + "级");
                        } else if (player.talentPoints < talentCursor % 5 + 1) {
                            // The cost is the position within the group plus 1. For example,
                            // talentCursor 7 gives 7 % 5 + 1 = 3 points.
                            showText("潜力点不足！");
                        } else {
                            upgradeTalent(player);
                        }
                        setState((byte) 47);
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 49:
                // Use an item on one member or on the whole party
                switch (keyCode) {
                    case -7:
                        setState((byte) 31);
                        break;
                    case -6:
                    case keyFire:
                    case 53: {
                        switch (targetMode) {
                            case 1:
                                // Single target: if that member cannot use the item, the handler
                                // returns before the item is consumed.
                                if (!GameScreen.players[GameScreen.party[menuCounter]].canUseItem(pendingUseId)) {
                                    showText("#B状态已满！");
                                    return;
                                }
                                GameScreen.players[GameScreen.party[menuCounter]].useItem(pendingUseId);
                                showText("使用了#B" + GameScreen.items[pendingUseId].name);
                                break;
                            case 2: {
                                boolean any = false;
                                // Party mode applies the item to everyone who can use it, and
                                // fails with no item consumed only when nobody could.
                                for (int i = 0; i < GameScreen.party.length; i++) {
                                    if (GameScreen.players[GameScreen.party[i]].canUseItem(pendingUseId)) {
                                        any = true;
                                        GameScreen.players[GameScreen.party[i]].useItem(pendingUseId);
                                    }
                                }
                                if (!any) {
                                    showText("#B状态已满！");
                                    return;
                                }
                                showText("使用了#B" + GameScreen.items[pendingUseId].name);
                                break;
                            }
                            default:
                                break;
                        }
                        // One unit is taken only after a successful use. The cursor is then
                        // clamped against the new bag size with a window of 4, passed as index,
                        // offset, size and window.
                        boolean consumed = GameScreen.removeItem(GameScreen.itemBag, pendingUseId, 1);
                        int[] scrollState = new int[4];
                        scrollState[0] = itemCursor;
                        scrollState[1] = listScrollTop;
                        scrollState[2] = GameScreen.itemBag.size();
                        scrollState[3] = 4;
                        clampScroll(scrollState);
                        itemCursor = scrollState[0];
                        listScrollTop = scrollState[1];
                        // The screen returns to the bag only when removeItem reports success.
                        if (consumed) {
                            setState((byte) 31);
                        }
                        break;
                    }
                    case -4:
                    case 54:
                        if (targetMode == 1) {
                            menuCounter = (menuCounter + 1) % GameScreen.party.length;
                        }
                        break;
                    case -3:
                    case 52:
                        if (targetMode == 1) {
                            // Adding party.length before subtracting keeps the modulo
                            // non-negative. For example, with 3 members, 0 goes to 2.
                            menuCounter = (menuCounter + GameScreen.party.length - 1) % GameScreen.party.length;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 50:
                // Cast a skill on one member or on the whole party
                switch (keyCode) {
                    case -7:
                        setState((byte) 32);
                        break;
                    case -6:
                    case keyFire:
                    case 53: {
                        Unit attacker = GameScreen.players[GameScreen.party[GameScreen.selectedTeam]];
                        // Integer arithmetic, so the result truncates. For example, a cost of 45
                        // with mpCostDiscount 20 gives 45 * 80 / 100 = 36.
                        int mpCost = GameScreen.skills[pendingUseId].mpCost * (100 - mpCostDiscount) / 100;
                        if (attacker.mp < mpCost) { showText("#B法力不足！"); return; }
                        switch (targetMode) {
                            case 1: {
                                Unit target = GameScreen.players[GameScreen.party[menuCounter]];
                                // A target that cannot be restored returns before MP is spent.
                                if (!target.canRestore(pendingUseId)) { showText("#B生命已满！"); return; }
                                target.useConsumable(attacker, pendingUseId);
                                break;
                            }
                            case 2: {
                                boolean any = false;
                                for (int i = 0; i < GameScreen.party.length; i++) {
                                    Unit target = GameScreen.players[GameScreen.party[i]];
                                    if (target.canRestore(pendingUseId)) {
                                        target.useConsumable(attacker, pendingUseId);
                                        any = true;
                                    }
                                }
                                if (!any) { showText("#B生命已满！"); return; }
                                break;
                            }
                            default:
                                break;
                        }
                        // MP is deducted once per cast, even when party mode restored several
                        // members.
                        attacker.mp -= mpCost;
                        break;
                    }
                    case -4:
                    case 54:
                        if (targetMode == 1) {
                            menuCounter = (menuCounter + 1) % GameScreen.party.length;
                        }
                        break;
                    case -3:
                    case 52:
                        if (targetMode == 1) {
                            menuCounter = (menuCounter + GameScreen.party.length - 1) % GameScreen.party.length;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 51:
                // Embedding screen
                switch (keyCode) {
                    case -7:
                        // While charging, the back key cannot leave the embed screen.
                        if (!charging) {
                            setState((byte) 7);
                        }
                        break;
                    case -6:
                    case keyFire:
                    case 53:
                        switch (commandMode) {
                            case 0:
                                setState((byte) 53);
                                itemCursor = 0;
                                bagTab = 1;
                                listScrollTop = 0;
                                break;
                            case 1: {
                                setState((byte) 54);
                                itemCursor = 0;
                                bagTab = 1;
                                listScrollTop = 0;
                                // With no equipment chosen, the soul list is built for category
                                // -1; otherwise it uses the chosen equipment's category.
                                if (chosenEquip == -1) {
                                    soulChoices = listSoulsFor(-1);
                                    break;
                                }
                                short[] equip = (short[]) GameScreen.equipBag.elementAt(chosenEquip);
                                soulChoices = listSoulsFor(GameScreen.equips[equip[0]].equipType);
                                break;
                            }
                            case 2:
                                if (charging) {
                                    // Release charge: the closer to 60, the better the result
                                    charging = false;
                                    // The distance from 60 is capped at 40 and scales capacityCost.
                                    // For example, chargeTime 75 gives 15 * capacityCost / 100.
                                    int distance = Math.abs(chargeTime - 60);
                                    short[] soul = (short[]) GameScreen.materialBag.elementAt(chosenSoul);
                                    attachSoul((short[]) GameScreen.equipBag.elementAt(chosenEquip), soul,
                                            Math.min(40, distance) * ItemStats.capacityCost(soul[3], soul[2]) / 100);
                                    // chargeTime is cleared after each release, so the next charge
                                    // starts from 0.
                                    chargeTime = 0;
                                    break;
                                }
                                // Both an equipment and a soul must be chosen. The price is the
                                // sum of a quality-based price and a soul-based cost.
                                if (chosenEquip >= 0 && chosenSoul >= 0) {
                                    short[] soul = (short[]) GameScreen.materialBag.elementAt(chosenSoul);
                                    short[] equip = (short[]) GameScreen.equipBag.elementAt(chosenEquip);
                                    this.costGold = EquipData.embedPrice[GameScreen.equips[equip[0]].quality]
                                            + ItemStats.embedCost[soul[3]];
                                    setState((byte) 52);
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
                        if (!charging) {
                            // From mode 2 this goes to 1, because (2 + 1) % 2 is 1.
                            commandMode = (commandMode + 1) % 2;
                        }
                        break;
                    case -2:
                    case 56:
                        if (!charging) {
                            commandMode = 2;
                        }
                        break;
                    case -1:
                    case 50:
                        if (!charging) {
                            commandMode = 0;
                        }
                        break;
                    case 42:
                        if (!charging) {
                            // Before opening guide 5, star clears the embed selection and re-sorts
                            // the bags, since chosenEquip and chosenSoul are bag positions.
                            clearEmbedSelection();
                            GameScreen.sortBags();
                            startScript(5);
                            scriptDelay = 10;
                            commandMode = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 52:
                switch (keyCode) {
                    case -7:
                        setState((byte) 51);
                        break;
                    case -6:
                    case keyFire:
                    case 53: {
                        // No charge starts if gold is short. In this handler, the gold is only
                        // compared, not deducted.
                        if (this.costGold > GameScreen.gold) {
                            showNotEnoughGold();
                            break;
                        }
                        short[] equip = (short[]) GameScreen.equipBag.elementAt(chosenEquip);
                        charging = true;
                        // Max charge scales with equipment quality
                        barMax = (new byte[]{1, 1, 2, 2, 4})[GameScreen.equips[equip[0]].quality];
                        setState((byte) 51);
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 53:
                switch (keyCode) {
                    case -7:
                        setState((byte) 51);
                        break;
                    case -6:
                    case keyFire:
                    case 53:
                        // With an empty equipBag nothing is chosen, but the screen still returns
                        // to state 51.
                        if (GameScreen.equipBag.size() != 0) {
                            chosenEquip = itemCursor;
                            if (chosenSoul != -1) {
                                short[] equip = (short[]) GameScreen.equipBag.elementAt(chosenEquip);
                                short[] soul = (short[]) GameScreen.materialBag.elementAt(chosenSoul);
                                // Drop the chosen soul if it does not fit the new equipment
                                if (!matchesCategory(GameScreen.equips[equip[0]].equipType, GameScreen.souls[soul[0]].soulKind)) {
                                    chosenSoul = -1;
                                }
                            }
                        }
                        setState((byte) 51);
                        break;
                    case -2:
                    case 56: {
                        int equipBagSize = GameScreen.equipBag.size();
                        if (itemCursor + 1 < equipBagSize) {
                            itemCursor++;
                            if (itemCursor >= listScrollTop + 4) {
                                listScrollTop++;
                            }
                        }
                        resetScroll();
                        break;
                    }
                    case -1:
                    case 50:
                        if (itemCursor - 1 >= 0) {
                            itemCursor--;
                            if (itemCursor < listScrollTop) {
                                listScrollTop--;
                            }
                        }
                        resetScroll();
                        break;
                    default:
                        break;
                }
                break;
            case 54:
                switch (keyCode) {
                    case -7:
                        setState((byte) 51);
                        break;
                    case -6:
                    case keyFire:
                    case 53:
                        if (soulChoices != null) {
                            // Confirm stores the selected entry's materialBag index as the chosen
                            // soul. A null list leaves chosenSoul unchanged.
                            chosenSoul = soulChoices[itemCursor];
                        }
                        setState((byte) 51);
                        break;
                    case -2:
                    case 56: {
                        if (soulChoices == null) {
                            return;
                        }
                        int soulCount = soulChoices.length;
                        if (itemCursor + 1 < soulCount) {
                            itemCursor++;
                            if (itemCursor >= listScrollTop + 4) {
                                listScrollTop++;
                            }
                        }
                        resetScroll();
                        break;
                    }
                    case -1:
                    case 50:
                        if (itemCursor - 1 >= 0) {
                            itemCursor--;
                            if (itemCursor < listScrollTop) {
                                listScrollTop--;
                            }
                        }
                        resetScroll();
                        break;
                    default:
                        break;
                }
                break;
            case 55:
                // Accessory slots: 0 up, 1 left, 2 right, 3 down
                switch (keyCode) {
                    case -7:
                        setState((byte) 29);
                        break;
                    case -6:
                    case keyFire:
                    case 53:
                        // Slots 0 and 3 open the accessory list straight away. Slots 1 and 2 need
                        // flag 287, and they open a purchase screen while hasRemaining(1) is true.
                        if (focusIndex != 1 && focusIndex != 2) {
                            setState((byte) 56);
                            caretEntry = 0;
                            listScrollTop = 0;
                            break;
                        }
                        if (SceneLoader.flags[287] == 1) {
                            if (PurchaseScreen.hasRemaining(1)) {
                                showScreen(1);
                            } else {
                                setState((byte) 56);
                                caretEntry = 0;
                                listScrollTop = 0;
                            }
                        }
                        break;
                    case -4:
                    case 54:
                        // Each direction jumps straight to one fixed slot, and cursorPhase
                        // restarts only when the slot actually changes.
                        if (focusIndex != 2) {
                            focusIndex = 2;
                            cursorPhase = 0;
                        }
                        resetScroll();
                        break;
                    case -3:
                    case 52:
                        if (focusIndex != 1) {
                            focusIndex = 1;
                            cursorPhase = 0;
                        }
                        resetScroll();
                        break;
                    case -2:
                    case 56:
                        if (focusIndex != 3) {
                            focusIndex = 3;
                            cursorPhase = 0;
                        }
                        resetScroll();
                        break;
                    case -1:
                    case 50:
                        if (focusIndex != 0) {
                            focusIndex = 0;
                            cursorPhase = 0;
                        }
                        resetScroll();
                        break;
                    case 42:
                        // Star opens guide 1 and moves focus back to slot 0.
                        startScript(1);
                        scriptDelay = 1;
                        focusIndex = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 56:
                switch (keyCode) {
                    case -7:
                        setState((byte) 55);
                        break;
                    case -6:
                    case keyFire:
                    case 53:
                        // Row 0 clears the slot
                        if (caretEntry == 0) {
                            ItemTable.unequipSlot(focusIndex);
                            setState((byte) 55);
                            break;
                        }
                        // Row n equips accessory n-1 into the focused slot. The screen stays open
                        // when equipItem returns false.
                        if (ItemTable.equipItem(caretEntry - 1, focusIndex)) {
                            setState((byte) 55);
                        }
                        break;
                    case -2:
                    case 56:
                        // The upper bound includes the extra clear row. For example, with 5
                        // accessory states, the rows are 0..5.
                        if (caretEntry + 1 < ItemTable.slotStates.length + 1) {
                            caretEntry++;
                            if (caretEntry >= listScrollTop + 4) {
                                listScrollTop++;
                            }
                        }
                        resetScroll();
                        break;
                    case -1:
                    case 50:
                        if (caretEntry - 1 >= 0) {
                            caretEntry--;
                            if (caretEntry < listScrollTop) {
                                listScrollTop--;
                            }
                        }
                        resetScroll();
                        break;
                    default:
                        break;
                }
                break;
            case 57:
                switch (keyCode) {
                    case -7:
                        setState((byte) 7);
                        break;
                    case -6:
                    case keyFire:
                    case 53:
                        // An empty list ignores confirm. Otherwise the entry is selected and the
                        // adjust screen (state 59) opens.
                        if (itemList.size() > 0) {
                            selectItem(itemCursor);
                            setState((byte) 59);
                        }
                        break;
                    case -2:
                    case 56:
                        if (itemCursor + 1 < itemList.size()) {
                            itemCursor++;
                            if (itemCursor >= listScrollTop + 5) {
                                listScrollTop++;
                            }
                            resetScroll();
                        }
                        break;
                    case -1:
                    case 50:
                        if (itemCursor - 1 >= 0) {
                            itemCursor--;
                            if (itemCursor < listScrollTop) {
                                listScrollTop--;
                            }
                            resetScroll();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 59:
                switch (keyCode) {
                    case -7:
                        setState((byte) 57);
                        break;
                    case -6:
                    case keyFire:
                    case 53:
                        // Confirm is handed to completeSale, which decides the next state; up
                        // and down only raise the adjust flags.
                        completeSale();
                        break;
                    case -2:
                    case 56:
                        decreasePressed = true;
                        break;
                    case -1:
                    case 50:
                        increasePressed = true;
                        break;
                    default:
                        break;
                }
                break;
            case 60:
                // Material synthesis list
                switch (keyCode) {
                    case -7:
                        setState((byte) 7);
                        break;
                    case -6:
                    case keyFire:
                    case 53:
                        if (GameScreen.materialBag.size() > 0) {
                            short[] mat = (short[]) GameScreen.materialBag.elementAt(itemCursor);
                            // Materials are checked in order: level (mat[2]) already 2, then fewer
                            // than 3 units (mat[1]), and only then is a price set.
                            if (mat[2] >= 2) {
                                showText("已达最高级！");
                            } else if (mat[1] < 3) {
                                showText("需要数量：#B3");
                            } else {
                                int[] basePrices = {50, 100, 300};
                                // The base price is picked by mat[3] from 50, 100, 300 and tripled
                                // when difficulty is not 0. For example, mat[3] = 2 at difficulty
                                // 1 costs 900.
                                this.costGold = ((difficulty == 0) ? 1 : 3) * basePrices[mat[3]];
                                setState((byte) 61);
                            }
                        }
                        break;
                    case -2:
                    case 56:
                        if (itemCursor + 1 < GameScreen.materialBag.size()) {
                            itemCursor++;
                            if (itemCursor >= listScrollTop + 4) {
                                listScrollTop++;
                            }
                            resetScroll();
                        }
                        break;
                    case -1:
                    case 50:
                        if (itemCursor - 1 >= 0) {
                            itemCursor--;
                            if (itemCursor < listScrollTop) {
                                listScrollTop--;
                            }
                            resetScroll();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 61:
                switch (keyCode) {
                    case -7:
                        setState((byte) 60);
                        break;
                    case -6:
                    case keyFire:
                    case 53: {
                        if (GameScreen.gold < this.costGold) { showNotEnoughGold(); return; }
                        // Gold is deducted before the roll, so a failed synthesis still costs the
                        // full price.
                        GameScreen.gold -= this.costGold;
                        // Outside difficulty 1 synthesis succeeds only half of the time
                        if (difficulty != 1 && !Painter.chance(50)) {
                            showText("合成#B失败");
                        } else {
                            short[] mat = (short[]) GameScreen.materialBag.elementAt(itemCursor);
                            // The success path adds one unit of the same material one level
                            // higher, keeping mat[3].
                            GameScreen.addMaterial(mat[0], mat[2] + 1, mat[3], 1, false);
                            showText("合成#G成功");
                        }
                        // Three units are consumed whether the roll succeeded or failed. The
                        // cursor is then clamped to the new bag size with a window of 4.
                        GameScreen.consumeMaterial(itemCursor, 3);
                        int[] scrollState = new int[4];
                        scrollState[0] = itemCursor;
                        scrollState[1] = listScrollTop;
                        scrollState[2] = GameScreen.materialBag.size();
                        scrollState[3] = 4;
                        clampScroll(scrollState);
                        itemCursor = scrollState[0];
                        listScrollTop = scrollState[1];
                        setState((byte) 60);
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 62:
                switch (keyCode) {
                    case -7:
                        setState((byte) 56);
                        break;
                    case -6:
                        // Only the left soft key confirms here; fire and key 5 are ignored.
                        confirmArtifactPurchase();
                        break;
                    default:
                        break;
                }
                break;
            case 99:
                // Every key code is passed unchanged to the purchase screen.
                battleScreen.onKeyPressed(keyCode);
                break;
            case 115:
                switch (keyCode) {
                    case -7:
                        setState((byte) 2);
                        break;
                    case -6:
                        // The left soft key passes the highlighted moreGames index to the MIDlet's
                        // openGame.
                        GameMIDlet.instance.openGame(counter);
                        break;
                    case -4:
                    case 54:
                        promoBarStep = 0;
                        // Wraps over the moreGames list, and the marquee restarts on each move.
                        counter = (counter == moreGames.length - 1) ? 0 : counter + 1;
                        break;
                    case -3:
                    case 52:
                        promoBarStep = 0;
                        counter = (counter == 0) ? moreGames.length - 1 : counter - 1;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }
    /*
     * Drives a MIDP game canvas that paints modal overlays (a sliding text box, a framed board, a
     * return notice and a saved-slot list), flushes a depth-sorted draw queue and keeps game state in
     * a record store. Text for overlays first goes through parseText, which splits colour codes from
     * characters into the shared textLines or routeDescText arrays that the paint methods read. Overlay
     * animation is stepped by the shared static phase, one step per paint. Saving is incremental:
     * saveState must be called repeatedly and does one stage per call, writing save slot n to record
     * n+1 while record 3 holds PurchaseScreen.remaining.
     */

	static boolean keyHeld;
	byte[][] sliceRects = {{0, 0, 19, 39}, {19, 0, 7, 32}, {26, 6, 12, 24}};
	static boolean hintEnabled;

	/**
	 * Any key release clears all held-key flags. Only in state 7 is the key code also passed to
	 * the game.
	 */
	public void keyReleased(int keyCode) {
		keyHeld = false;
		increasePressed = false;
		decreasePressed = false;
		loaded = false;
		switch (state) {
		case 7:
			game.resetNpcState(keyCode);
			break;
		}
	}

	/**
	 * Called once per frame. If counter starts at 0, images are released on the second call
	 * (counter == 1) and the state switches to 2 on the sixth call, when counter becomes 6.
	 */
	private void drawReturning(int x, int y) {
		drawCorners();
		int offsetX = 50;
		int offsetY = 148;
		drawPanelFrame((short) 333, GameData.panelFrames, x + offsetX, y + offsetY, 140, 24, 1644825, 1);
		Painter.drawString((byte) 4, "正在返回主界面", x + offsetX + 70, y + offsetY + 12, 33, 16777215, 2);
		if (counter == 1) {
			Painter.releaseImages(new int[0]);
		}
		if (++counter > 5) {
			setState((byte) 2);
		}
	}
	/**
	 * Each '#' takes the next character as the colour, so the size counts two fewer per '#'. This
	 * assumes every '#' is followed by exactly one colour character that is not '#'. Example:
	 * "ab#Bc" has length 5 and count 3, giving lines[0] = a,b,c and lines[1] = A,A,B.
	 */
	public static void parseText(String text, char[][] lines) {
        int length = text.length();
        int count = length;
        for (int i = 0; i < length; i++) {
            if (text.charAt(i) == '#') {
                count -= 2;
            }
        }
 
        lines[0] = new char[count];
        lines[1] = new char[count];
        int j = 0;
 
        // '#' followed by a character sets the colour code of the characters after it
        char color = 'A';
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (c == '#') {
                i++;
                color = text.charAt(i);
            } else {
                lines[0][j] = c;
                lines[1][j] = color;
                j++;
            }
        }
    }
	/**
	 * Restarting phase at 0 makes the box slide in again from the left on the next paints.
	 */
	public static void showText(String text) {
		// 显示文字的方法，参数指定所显示的文字
		phase = 0;
		parseText(text, textLines);
		textBoxOpen = true;
	}
	public void paintTextBox(Graphics g) {
		if (textLines == null) {
			return;
		}
		 // Text wraps at 11 characters per row with 20 pixels per row. Example: 25 characters give
		 // rows = 3 and boxHeight = 64.
		 int length = textLines[0].length;
        int rows = length / 11 + (length % 11 == 0 ? 0 : 1);
        int boxHeight = 4 + 20 * rows;
        int boxWidth = 240;
 
        int boxX = (GameMap.cameraX );
        int boxY = GameMap.cameraY+160;
 
        // Centres on the full 11-column width when wrapping, otherwise on the actual length.
        int textX = boxX + (boxWidth / 2 - charWidth * (rows > 1 ? 11 : length) / 2);
        int textY = boxY - boxHeight / 2 + 12 - lineHeight / 2;
 
          // Indexed by phase, so the first two paints draw the box and text one box width to the
          // left, and later paints draw them in place.
          int[] offsets = {-boxWidth, -boxWidth, 0, 0, 0, 0, 0, 0};
 
        drawPanelFrame((short) 333, GameData.panelFrames, GameMap.cameraX + offsets[phase], boxY - boxHeight / 2, boxWidth, boxHeight, 1644825, 9999);
 
        for (int row = 0; row < rows; row++) {
            for (int col = 0; row * 11 + col < length && col < 11; col++) {
                Painter.drawString((byte) 4,
                        textLines[0][row * 11 + col] + "", textX + col * charWidth + offsets[phase], textY + 20 * row,
                        20, colorForChar(textLines[1][row * 11 + col]), 9999);
            }
        }
 
        // phase advances one step per paint and then holds at 3; the closing branch below runs
        // only once phase equals offsets.length (8).
        if (phase != 3) {
            phase++;
        }
        if (phase == offsets.length) {
            runPendingCallback();
            textBoxOpen = false;
            if (insufficientGold) {
                insufficientGold = false;
                // Screen 4 is shown only if scene flag 287 is 1 when a text box that had
                // insufficientGold set closes.
                if (SceneLoader.flags[287] == 1) {
                    showScreen(4);
                }
            }
        }
		
	}
	public static void startDialog() {
		dialogOpen = true;
	}
		/**
		 * The frame is drawn from fixed pieces around a 210 by 166 area; mirrored copies (last
		 * byte 1) form the right-hand edges.
		 */
		public void paintBoard(Graphics g) {
		int boardX = GameMap.cameraX + 120 - 105;
		int topY = GameMap.cameraY + 160 - 83;
		int[] offsets = {120, 60, 30, 0, -30, -60, -120, -240};
		Painter.drawImage(201, boardX, topY, 20, (byte) 0, 9999);
		Painter.drawImage(201, boardX + 210 - 16, topY, 20, (byte) 1, 9999);
		Painter.drawImage(201, boardX, topY + 166 - 15, 20, (byte) 0, 9999);
		Painter.drawImage(201, boardX + 210 - 16, topY + 166 - 15, 20, (byte) 1, 9999);
		for (int i = 0; i < 4; i++) {
			Painter.drawImage(202, boardX + 14 + i * 45, topY + 1, 20, (byte) 0, 9999);
			Painter.drawImage(202, boardX + 14 + i * 45, topY + 1 + 166 - 15, 20, (byte) 0, 9999);
		}
		for (int i = 0; i < 2; i++) {
			Painter.drawImage(197, boardX + 5, topY + 14 + i * 66, 20, (byte) 0, 9999);
			Painter.drawImage(197, boardX + 210 - 13, topY + 14 + i * 66, 20, (byte) 1, 9999);
		}
		for (int i = 0; i < 5; i++) {
			for (int col = 0; col < 6; col++) {
				// Tiles use depth 9998, so after sortByDepth they paint beneath the depth-9999
				// frame pieces drawn in the same frame.
				Painter.drawImage(198, boardX + 13 + col * 31, topY + 14 + i * 28, 20, (byte) 0, 9998);
			}
		}
		for (int i = 0; i < 3; i++) {
			Painter.drawImage(199, boardX + 33 + i * 50, topY + 30, 20, (byte) 0, 9999);
			Painter.drawImage(199, boardX + 33 + 23 + i * 50, topY + 30, 20, (byte) 1, 9999);
			Painter.drawImage(205, boardX + 40 + i * 50, topY + 40, 20, (byte) 0, 9999);
			if (i == pageNumber) {
				// Only the entry equal to pageNumber gets the animated highlight, a 36-pixel-wide
				// slice chosen by frameCount % 3.
				Painter.drawImageRegion(320, boardX + 38 + 50 * pageNumber, topY + 37, 36 * (GameMIDlet.frameCount % 3), 0, 36, 45, 20, (byte) 0, 9999);
			}
		}
		Painter.drawImage(200, boardX + 13 + 4, topY + 30 + 70, 20, (byte) 0, 9999);
		Painter.drawImage(200, boardX + 13 + 4 + 87, topY + 30 + 70, 20, (byte) 1, 9999);
		paintMessage(boardX + 13 + 4 + 10, topY + 30 + 70 + 10);
		Painter.drawImage(204, boardX + 50, topY - 7, 20, (byte) 0, 9999);
		// Indexed by frameCount % 4, so each side piece holds frame 0 for two frames and then
		// frame 1 for two.
		byte[] sides = {0, 0, 1, 1};
		for (int i = 0; i < 2; i++) {
			Painter.drawFrame((short) 206, frameTable, sliceRects, boardX - 10 + 193 * i, topY + 14 + 147, sides[GameMIDlet.frameCount % 4], false, 9999);
		}
		if (phase != 3) {
			phase++;
		}
		// offsets is used only for its length here; closing clears dialogOpen, the message and
		// hintVisible, requests a GameScreen refresh and resets the shared phase.
		if (phase == offsets.length) {
			dialogOpen = false;
			dialogText = null;
			hintVisible = false;
			GameScreen.needsRefresh = true;
			phase = 0;
		}
	}

	/**
	 * The message is drawn by paintMessage only while hintVisible is true.
	 */
	static void showHint(String text) {
	dialogText = text;
	hintVisible = true;
	}

	void paintMessage(int x, int y) {
		if (hintVisible) {
			Painter.drawString((byte) 4, dialogText, x, y, 20, 16777215, 9999);
		}
	}

	/**
	 * Queued draws are stored as indices into Painter's arrays. Sorting happens before painting,
	 * and queueSize is zeroed afterwards, so every frame must queue its draws again.
	 */
	private void paintSorted(Graphics g) {
		sortByDepth();
		sortedCount = Painter.queueSize;
		for (int i = 0; i < Painter.queueSize; i++) {
			Painter.paintQueued(g, Painter.drawOrder[i]);
		}
		Painter.queueSize = 0;
	}

	// insertion sort of the draw queue by depth
	private void sortByDepth() {
		int first = 0;
		for (int pos = 1; pos < Painter.queueSize; pos++) {
			if (Painter.depths[Painter.drawOrder[pos]] < Painter.depths[Painter.drawOrder[pos - 1]]) {
				int key = Painter.drawOrder[pos];
				int scan = pos - 1;
				do {
					Painter.drawOrder[scan + 1] = Painter.drawOrder[scan];
				} while (--scan >= 0 && Painter.depths[key] < Painter.depths[Painter.drawOrder[scan]]);
				Painter.drawOrder[scan + 1] = key;
			}
		}
	}
	/**
	 * The guard stops a second notify from overwriting prevState with 9 while the game is already
	 * paused.
	 */
	public void showNotify() {
		if (state != 9 && state != 99 && state > 0) {
			MusicPlayer.pause();
			prevState = state;
			state = 9;
		}
		repaint();

	}

	public void hideNotify() {
		if (state != 9 && state != 99 && state > 0) {
			MusicPlayer.pause();
			prevState = state;
			state = 9;
		}
		repaint();

	}
	/**
	 * Three rows of 21 pixels are shown, starting at listScrollTop. The cursor is placed at
	 * routeCursor - listScrollTop, so routeCursor must stay within the three visible rows.
	 */
	void paintSavedList(int x, int y, int depth) {
		drawCorners();
		int panelX = x + 32;
		int panelY = y + 58;
		drawBackground(panelX, panelY, depth);
		drawLevelBadge(panelY + 2, 7, depth, 80);
		int innerX = panelX + 9;
		int innerY = panelY + 41;
		drawPanelFrame((short) 192, GameData.panelFrames, innerX, innerY, 158, 73, 0, depth);
		Painter.drawImage(9, innerX + 4, innerY + 4 + 21 * (routeCursor - this.listScrollTop), 20, (byte) 0, depth);
		if (viewingRouteList != null) {
			for (int row = this.listScrollTop; row < Math.min(this.listScrollTop + 3, viewingRouteList.length); row++) {
				Painter.drawString((byte) 4, GameData.taskTexts[viewingRouteList[row]][0], innerX + 6,
						innerY + 15 + 21 * (row - this.listScrollTop) - lineHeight / 2, 20,
						(row == routeCursor ? 0 : 10921638), depth);
			}
			drawGauge(innerX + 146, innerY + 6, 60, 3, viewingRouteList.length, routeCursor, depth);
		}
		int listX = panelX + 9;
		int listY = panelY + 115;
		if (viewingRouteList != null) {
			// Wraps routeDescText by a whole number of characters per 150-pixel line. Example: a
			// charWidth of 12 gives 12 per line.
			int perRow = 150 / charWidth;
			for (int i = 0; i < routeDescText[0].length; i++) {
				Painter.drawString((byte) 4, routeDescText[0][i] + "", listX + 4 + i % perRow * charWidth,
						listY + 4 + i / perRow * lineHeight, 20, colorForChar(routeDescText[1][i]), depth);
			}
		}
		int btnX = panelX + 60;
		int btnY = panelY + 22;
		for (int idx = 0; idx < 2; idx++) {
			Painter.drawImage(193, btnX + idx * 36, btnY, 20, (byte) 0, depth);
			// The button matching routePage uses the source slice at x = 25 and the other uses x =
			// 0; the two buttons take source rows 4 and 5, 13 pixels tall each.
			Painter.drawImageRegion(53, btnX + 36 * idx + 4, btnY + 3, 25 * (idx == routePage ? 1 : 0), 13 * (4 + idx), 25, 13, 20,
					(byte) 0, depth);
		}
		drawArrows(x, y, -1, 1, true);
	}

	/**
	 * MIDP refuses to delete a store that is still open, so closeRecords should run first; a
	 * failure is only printed.
	 */
	public void deleteRecords() {
		try {
			RecordStore.deleteRecordStore("sg_fj");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the store if it is missing. Any failure is ignored and leaves recordStore as it was.
	 */
	public static void openRecords() {
		try {
			recordStore = RecordStore.openRecordStore("sg_fj", true);
		} catch (Exception e) {
		}
	}

	public static void closeRecords() {
		try {
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * A new store numbers its records from 1, so seeding gives two 4-byte slot records (ids 1 and
	 * 2) and the purchase counters as id 3. When records already exist, it closes the store and
	 * returns.
	 */
	static void ensureRecords() {
		openRecords();
		try {
			if (recordStore.getNumRecords() >= 1) {
				recordStore.closeRecordStore();
				return;
			}
			byte[] blank = { 0, 0, 0, 0 };
			recordStore.addRecord(blank, 0, blank.length);
			recordStore.addRecord(blank, 0, blank.length);
			recordStore.addRecord(PurchaseScreen.remaining, 0, PurchaseScreen.remaining.length);
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	static void loadFlags() {
		// Unit.maxLevel is set to 60 only when purchase counter 1 has nothing remaining; otherwise
		// it is left unchanged.
		if (!PurchaseScreen.hasRemaining(1)) {
			Unit.maxLevel = 60;
		}
		hintEnabled = !PurchaseScreen.hasRemaining(3);
		sfxEnabled = !PurchaseScreen.hasRemaining(2);
	}

	static void readSmsRecord() {
		openRecords();
		try {
			// The record is read into PurchaseScreen.remaining in place. If record 3 does not
			// exist, the current counters are appended as a new record.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(3)));
			in.read(PurchaseScreen.remaining);
			in.close();
		} catch (InvalidRecordIDException e) {
			try {
				recordStore.addRecord(PurchaseScreen.remaining, 0, PurchaseScreen.remaining.length);
			} catch (RecordStoreException ex) {
				System.out.println("readSmsDB addRecord error!");
			}
		} catch (Exception e) {
		} finally {
			closeRecords();
		}
	}

	/**
	 * Overwrites record 3 with the counters and appends them instead when that id is missing. The
	 * store is closed in every case.
	 */
	public static void writeSmsRecord() {
		openRecords();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.write(PurchaseScreen.remaining);
			byte[] data = bytes.toByteArray();
			recordStore.setRecord(3, data, 0, data.length);
			bytes.close();
			out.close();
		} catch (InvalidRecordIDException e) {
			try {
				recordStore.addRecord(PurchaseScreen.remaining, 0, PurchaseScreen.remaining.length);
			} catch (RecordStoreException ex) {
				System.out.println("writeSmsDB addRecord error!");
			}
		} catch (Exception e) {
		} finally {
			closeRecords();
		}
	}

	/**
	 * Returns null for an empty list, which saveState writes as a count of 0. Every element must
	 * be a short[], and each is placed into the result as is.
	 */
	public  short[][] toShortArrays(Vector list) {
		int size = list.size();
		if (size == 0) {
			return null;
		}
		short[][] result = new short[size][];
		for (int i = 0; i < size; i++) {
			result[i] = (short[]) list.elementAt(i);
		}
		return result;
	}
	void snapshotSlot(int slot) {
		// Calendar.MONTH counts from 0, hence the +1; fields 5, 11 and 12 are day of month, hour
		// of day and minute.
		slotTimes[slot][0] = (byte) (calendar.get(2) + 1);
		slotTimes[slot][1] = (byte) calendar.get(5);
		slotTimes[slot][2] = (byte) calendar.get(11);
		slotTimes[slot][3] = (byte) calendar.get(12);
		levelIcons[slot] = GameScreen.party;
		iconIndices[slot] = new byte[GameScreen.party.length];
		for (int j = 0; j < GameScreen.party.length; j++) {
			iconIndices[slot][j] = GameScreen.players[GameScreen.party[j]].level;
		}
	}
	/**
	 * Each call runs one stage and increments saveProgress: 2 records the player position and
	 * snapshots the slot, 3 opens the store, 4 writes the record, and the other stages only
	 * advance. It returns true only at stage 8 and false on every other call, including a failure.
	 */
	public boolean saveRecordStep(int slot) {
		calendar = Calendar.getInstance();
		switch (saveProgress) {
		case 2:
			game.setPendingTarget(game.npcs[game.currentNpc].getX(), game.npcs[game.currentNpc].getYBottom(),
				game.npcs[game.currentNpc].direction, game.npcs[game.currentNpc].drawEnabled);
			snapshotSlot(slot);
			break;
		case 3:
			openRecords();
			break;
		case 4:
			try {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(buffer);
				for (int j = 0; j < slotTimes[slot].length; j++) {
					out.writeByte(slotTimes[slot][j]);
				}
				// Only the low 8 bits of the party length are written.
				out.writeByte(levelIcons[slot].length);
				for (int j = 0; j < levelIcons[slot].length; j++) {
					out.writeByte(levelIcons[slot][j]);
				}
				for (int j = 0; j < iconIndices[slot].length; j++) {
					out.writeByte(iconIndices[slot][j]);
				}
				// Exactly 400 scene flags are written, with no length prefix.
				for (int flag = 0; flag < 400; flag++) {
					out.writeByte(SceneLoader.flags[flag]);
				}
				out.writeShort(game.targetX);
				out.writeShort(game.targetY);
				out.writeShort(game.targetDirection);
				out.writeBoolean(game.targetVisible);
				out.writeByte(game.currentNpc);
				out.writeByte(currentTab);
				out.writeInt(GameMap.cursorScene);
				out.writeInt(GameMap.cursorX);
				out.writeInt(GameMap.cursorY);
				out.writeByte(game.sceneToLoad);
				// A null array and an empty one both write a length of 0, so a reader cannot tell
				// them apart.
				if (game.consumedNpcItems == null) {
					out.writeShort(0);
				} else {
					out.writeShort(game.consumedNpcItems.length);
					out.write(game.consumedNpcItems);
				}
				if (game.consumedNpcMaterials == null) {
					out.writeShort(0);
				} else {
					out.writeShort(game.consumedNpcMaterials.length);
					out.write(game.consumedNpcMaterials);
				}
				out.writeInt(game.gold);
				short[][] itemRows = toShortArrays(game.itemBag);
				if (itemRows != null) {
					// Each bag is written as its row count followed by the row values, with no
					// per-row length, so a reader must already know each row's width.
					out.writeShort(itemRows.length);
					for (int row = 0; row < itemRows.length; row++) {
						for (int col = 0; col < itemRows[row].length; col++) {
							out.writeShort(itemRows[row][col]);
						}
					}
				} else {
					out.writeShort(0);
				}
				short[][] equipRows = toShortArrays(game.equipBag);
				if (equipRows != null) {
					out.writeShort(equipRows.length);
					for (int row = 0; row < equipRows.length; row++) {
						for (int col = 0; col < equipRows[row].length; col++) {
							out.writeShort(equipRows[row][col]);
						}
					}
				} else {
					out.writeShort(0);
				}
				short[][] materialRows = toShortArrays(game.materialBag);
				if (materialRows != null) {
					out.writeShort(materialRows.length);
					for (int row = 0; row < materialRows.length; row++) {
						for (int col = 0; col < materialRows[row].length; col++) {
							out.writeShort(materialRows[row][col]);
						}
					}
				} else {
					out.writeShort(0);
				}
				short[][] storyRows = toShortArrays(game.plotItemBag);
				if (storyRows != null) {
					out.writeShort(storyRows.length);
					for (int row = 0; row < storyRows.length; row++) {
						for (int col = 0; col < storyRows[row].length; col++) {
							out.writeShort(storyRows[row][col]);
						}
					}
				} else {
					out.writeShort(0);
				}
				out.writeByte(game.party.length);
				for (int row = 0; row < game.party.length; row++) {
					out.writeByte(game.party[row]);
				}
				// Three player records are always written, whatever the party size. Everything
				// from here through stepCount is inside this loop, so the ItemTable,
				// ScriptInterpreter and spawn values are written three times, once after each
				// player.
				for (int p = 0; p < 3; p++) {
					out.writeByte(game.players[p].level);
					out.writeShort(game.players[p].hp);
					out.writeShort(game.players[p].mp);
					out.writeShort(game.players[p].experience);
					for (int row = 0; row < game.players[p].slotData.length; row++) {
						for (int col = 0; col < game.players[p].slotData[row].length; col++) {
							out.writeShort(game.players[p].slotData[row][col]);
						}
					}
					if (game.players[p].skillList != null) {
						out.writeByte(game.players[p].skillList.length);
						for (int row = 0; row < game.players[p].skillList.length; row++) {
							for (int col = 0; col < game.players[p].skillList[row].length; col++) {
								out.writeByte(game.players[p].skillList[row][col]);
							}
						}
					} else {
						out.writeByte(0);
					}
					out.writeShort(game.players[p].talentPoints);
					for (int row = 0; row < game.players[p].skillRows.length; row++) {
						for (int col = 0; col < game.players[p].skillRows[row].length; col++) {
							out.writeByte(game.players[p].skillRows[row][col]);
						}
					}
					out.write(ItemTable.slotStates);
					out.write(ItemTable.equippedSlots);
					if (ItemTable.battleArtifacts == null) {
						out.writeByte(0);
					} else {
						out.writeByte(ItemTable.battleArtifacts.length);
						out.write(ItemTable.battleArtifacts);
					}
					out.writeBoolean(ItemTable.item0Active);
					out.writeBoolean(ItemTable.item7Active);
					out.writeBoolean(ItemTable.item9Active);
					out.writeBoolean(ItemTable.item20Active);
					out.writeByte(ItemTable.phase);
					out.writeByte(ItemTable.mode);
					out.writeBoolean(ItemTable.encounterToggleEquipped);
					out.writeBoolean(ItemTable.item11Active);
					out.writeInt(ScriptInterpreter.savedMap);
					out.writeInt(ScriptInterpreter.savedX);
					out.writeInt(ScriptInterpreter.savedY);
					out.writeInt(ScriptInterpreter.savedDirection);
					out.writeInt(game.stepCount);
				}
				byte[] data = buffer.toByteArray();
				buffer.close();
				out.close();
				try {
					// Slot n goes to record n+1. If setting that record fails, the data is
					// appended as a new record instead.
					recordStore.setRecord(slot + 1, data, 0, data.length);
				} catch (Exception e) {
					recordStore.addRecord(data, 0, data.length);
				}
				recordStore.closeRecordStore();
			} catch (Exception e) {
				// Any failure closes the store and resets the stage counter and the saving flag, so
				// the next save starts again from stage 0, and an error text box is shown.
				closeRecords();
				saveProgress = 0;
				saving = false;
				showText("保存出错！");
				return false;
			}
			break;
		case 8:
			return true;
		}
		saveProgress++;
		return false;
	}
    /*
     * Loads a saved slot from the record store into the game's shared static state, and draws several
     * screens: a cycling promo page, a skill-tree panel with an upgrade dialog, a party status strip,
     * a scroll gauge and a self-scrolling text box. The static fields act as shared state between
     * methods. talentCursor is the skill cursor read by drawTalentGrid, drawTalentUpgradeConfirm and
     * upgradeTalent. showUseItemDialog sets targetMode and menuCounter, which drawUnitList reads.
     * scrollOffset, scrollDelay and scrollCounter carry the text-scroll state from frame to frame. A
     * script waiting for a result is parked in pendingCallback until runPendingCallback delivers
     * equipCount to it.
     */
    /**
     * The draw helpers take a depth argument and pass it through to Painter drawing. Positions assume
     * a 240x320 view, either offset by the camera or by the screenX/screenY passed in.
     */


    /**
     * The progress-bar step on the promo page, from 0 to 50. It is drawn at 2 px per step, so a
     * full bar is 100 px.
     */
    /**
     * Reset to 0 whenever the highlighted entry in state 115 changes, so the new entry's text
     * starts from its beginning.
     */
    byte promoBarStep;

    /**
     * The cursor over the 15 skill rows. talentCursor / 5 gives the column and talentCursor % 5 gives
     * the row, so 7 means column 1, row 2.
     */
    /**
     * Index 0..14 into the member's talents. Left and right move in steps of 5 and up and down
     * move within a group of five, all wrapping.
     */
    int talentCursor;


    /**
     * Reads the header of save slot `slot` into slotTimes, levelIcons and iconIndices. When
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

            for (int i = 0; i < this.slotTimes[slot].length; i++) {
                this.slotTimes[slot][i] = dataIn.readByte();
            }

            // The length byte is signed, so a slot can hold at most 127 icon entries.
            int iconCount = dataIn.readByte();

            this.levelIcons[slot] = new byte[iconCount];
            this.iconIndices[slot] = new byte[iconCount];

            for (int i = 0; i < this.levelIcons[slot].length; i++) {
                this.levelIcons[slot][i] = dataIn.readByte();
            }

            for (int i = 0; i < this.iconIndices[slot].length; i++) {
                this.iconIndices[slot][i] = dataIn.readByte();
            }

            // Without restoreGame only the header is read, which is enough to list the slots
            // without touching the game state.
            if (restoreGame) {
                if (this.slotTimes[slot][1] != 0) {
                    // A fresh 400-byte switch table replaces the old one, so no switch values from
                    // the previous game survive the load.
                    SceneLoader.flags = new byte[400];
                    for (int i = 0; i < 400; i++) {
                        SceneLoader.flags[i] = dataIn.readByte();
                    }

                    game.targetX = dataIn.readShort();
                    game.targetY = dataIn.readShort();
                    game.targetDirection = dataIn.readShort();
                    game.targetVisible = dataIn.readBoolean();
                    game.currentNpc = dataIn.readByte();
                    currentTab = dataIn.readByte();
                    GameMap.cursorScene = dataIn.readInt();
                    GameMap.cursorX = dataIn.readInt();
                    GameMap.cursorY = dataIn.readInt();

                    game.sceneToLoad = dataIn.readByte();

                    // A length of 0 stands for a null array. Any other length is followed by that
                    // many raw bytes.
                    short dataLen = dataIn.readShort();
                    if (dataLen == 0) {
                        game.consumedNpcItems = null;
                    } else {
                        game.consumedNpcItems = new byte[dataLen];
                        dataIn.read(game.consumedNpcItems);
                    }

                    dataLen = dataIn.readShort();
                    if (dataLen == 0) {
                        game.consumedNpcMaterials = null;
                    } else {
                        game.consumedNpcMaterials = new byte[dataLen];
                        dataIn.read(game.consumedNpcMaterials);
                    }

                    game.gold = dataIn.readInt();

                    // Each bag is cleared before it is refilled, so loading replaces the contents
                    // instead of appending to them. Each bag is stored as a short count followed
                    // by fixed-width short rows: items use 2, equipment 7, materials 4 and story
                    // items 2.
                    GameScreen.itemBag.removeAllElements();

                    short rowCount = dataIn.readShort();
                    // A count of zero or less leaves the bag empty.
                    if (rowCount > 0) {
                        short[][] rows = new short[rowCount][2];

                        for (int i = 0; i < rows.length; i++) {
                            for (int j = 0; j < rows[i].length; j++) {
                                rows[i][j] = dataIn.readShort();
                            }
                            GameScreen.itemBag.addElement(rows[i]);
                        }
                    }

                    GameScreen.equipBag.removeAllElements();

                    rowCount = dataIn.readShort();
                    if (rowCount > 0) {
                        short[][] rows = new short[rowCount][7];

                        for (int i = 0; i < rows.length; i++) {
                            for (int j = 0; j < rows[i].length; j++) {
                                rows[i][j] = dataIn.readShort();
                            }
                            GameScreen.equipBag.addElement(rows[i]);
                        }
                    }

                    GameScreen.materialBag.removeAllElements();

                    rowCount = dataIn.readShort();
                    if (rowCount > 0) {
                        short[][] rows = new short[rowCount][4];

                        for (int i = 0; i < rows.length; i++) {
                            for (int j = 0; j < rows[i].length; j++) {
                                rows[i][j] = dataIn.readShort();
                            }
                            GameScreen.materialBag.addElement(rows[i]);
                        }
                    }

                    GameScreen.plotItemBag.removeAllElements();

                    rowCount = dataIn.readShort();
                    if (rowCount > 0) {
                        short[][] rows = new short[rowCount][2];

                        for (int i = 0; i < rows.length; i++) {
                            for (int j = 0; j < rows[i].length; j++) {
                                rows[i][j] = dataIn.readShort();
                            }
                            GameScreen.plotItemBag.addElement(rows[i]);
                        }
                    }

                    // The party order is stored as a byte length followed by that many player
                    // indices into GameScreen.players.
                    GameScreen.party = new byte[dataIn.readByte()];

                    for (int i = 0; i < GameScreen.party.length; i++) {
                        GameScreen.party[i] = dataIn.readByte();
                    }

                    // each party member record is followed by the item table and script state
                    for (int i = 0; i < 3; i++) {
                        GameScreen.players[i].level = dataIn.readByte();

                        // nextLevelExp is not in the record. It is recomputed from the unit type
                        // and the level that was just read.
                        GameScreen.players[i].nextLevelExp = Unit.calcLevelExp(
                                GameScreen.players[i].unitType,
                                GameScreen.players[i].level);

                        GameScreen.players[i].hp = dataIn.readShort();
                        GameScreen.players[i].mp = dataIn.readShort();
                        GameScreen.players[i].experience = dataIn.readShort();

                        for (int j = 0; j < GameScreen.players[i].slotData.length; j++) {
                            for (int k = 0; k < GameScreen.players[i].slotData[j].length; k++) {
                                GameScreen.players[i].slotData[j][k] = dataIn.readShort();
                            }
                        }

                        // skillList is null when the stored count is 0. Otherwise it is rebuilt
                        // as rows of 4 bytes.
                        GameScreen.players[i].skillList = null;
                        byte effectCount = dataIn.readByte();
                        if (effectCount != 0) {
                            GameScreen.players[i].skillList = new byte[effectCount][4];
                            for (int j = 0; j < GameScreen.players[i].skillList.length; j++) {
                                for (int k = 0; k < GameScreen.players[i].skillList[j].length; k++) {
                                    GameScreen.players[i].skillList[j][k] = dataIn.readByte();
                                }
                            }
                        }

                        GameScreen.players[i].talentPoints = dataIn.readShort();

                        for (int j = 0; j < GameScreen.players[i].skillRows.length; j++) {
                            for (int k = 0; k < GameScreen.players[i].skillRows[j].length; k++) {
                                GameScreen.players[i].skillRows[j][k] = dataIn.readByte();
                            }
                        }

                        // Stats are recomputed only after the slot data, effects and skill rows
                        // are all in place, because derived values come from them.
                        GameScreen.players[i].recalcAllStats();

                        // battleArtifacts is reset to null and reallocated only when the stored length
                        // is positive. slotStates and equippedSlots keep their existing arrays,
                        // and their lengths decide how many bytes are read into them.
                        ItemTable.battleArtifacts = null;

                        dataIn.read(ItemTable.slotStates);
                        dataIn.read(ItemTable.equippedSlots);

                        short flagLen = dataIn.readByte();
                        if (flagLen > 0) {
                            ItemTable.battleArtifacts = new byte[flagLen];
                            dataIn.read(ItemTable.battleArtifacts);
                        }

                        ItemTable.item0Active = dataIn.readBoolean();
                        ItemTable.item7Active = dataIn.readBoolean();
                        ItemTable.item9Active = dataIn.readBoolean();
                        ItemTable.item20Active = dataIn.readBoolean();
                        ItemTable.phase = dataIn.readByte();
                        ItemTable.mode = dataIn.readByte();
                        ItemTable.encounterToggleEquipped = dataIn.readBoolean();
                        ItemTable.item11Active = dataIn.readBoolean();

                        ScriptInterpreter.savedMap = dataIn.readInt();
                        ScriptInterpreter.savedX = dataIn.readInt();
                        ScriptInterpreter.savedY = dataIn.readInt();
                        ScriptInterpreter.savedDirection = dataIn.readInt();
                        game.stepCount = dataIn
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
            closeRecords();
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
            Painter.drawString((byte) 4, leftBtn,
                    (GameMap.cameraX + 2), (GameMap.cameraY + 320 - 2), 36,
                    16775337, 500);
        }
        if (rightBtn != null) {
            Painter.drawString((byte) 4, rightBtn,
                    (GameMap.cameraX + 240 - 2), (GameMap.cameraY + 320 - 2), 40,
                    16775337, 500);
        }
    }

    /**
     * Draws the promo entry at index counter, shifted by x and y, with its icon, title,
     * description lines and a progress bar. Every call advances promoBarStep one step. When it
     * passes 50 it resets and counter moves to the next entry, so each entry stays on screen for
     * 51 calls. For example, with 3 titles the counter goes 0, 1, 2 and then back to 0.
     */
    public void drawPromoPage(Graphics g, int x, int y) {
        fillBackground(g, 0);
        Painter.drawImage(iconIds[counter], 32 + x, 30 + y, 20, (byte) 0, 1);
        int startY = (240 - (29 * menuTitles.length + 10 * menuTitles.length - 1)) / 2;
        Painter.drawString((byte) 4, menuTitles[counter], 120 + x, 90 + y,
                (0 | 1 | 0x10), 16777215, 1);

        // The description lines are stacked 20 px apart, starting 110 px below y.
        String[] lines = splitText(introLines[counter], 10);
        for (int i = 0; i < lines.length; i++) {
            Painter.drawString((byte) 4, lines[i], 120 + x, 110 + y + i * 20,
                    (0 | 1 | 0x10), 16777215, 1);
        }

        final int MAX_WIDTH = 100;
        Painter.drawString((byte) 4, "免费下载(不含通信费)", 120 + x, 150 + y,
                (0 | 1 | 0x10), 16777215, 1);
        // The white outline is MAX_WIDTH + 2 wide. The red fill inside it grows by 2 px per step,
        // from 0 up to 100 at step 50.
        Painter.drawRect((byte) 1, 70 + x - 1, 258 + y - 1, MAX_WIDTH + 2, 5, true,
                20, 16777215, 1);
        Painter.drawRect((byte) 1, 70 + x, 258 + y, promoBarStep * 2, 3, true, 20,
                16711680, 1);
        // The left arrow moves to x - 1 and the right arrow (flipped with transform 1) moves to x
        // + 1 during frames 2 and 3 of every 4, which makes them pulse outward.
        Painter.drawImage(252, 3 + (animFrame % 4 < 2 ? x : x - 1), 220 + y,
                20, (byte) 0, 1);
        Painter.drawImage(252, 240 - 18 + (animFrame % 4 < 2 ? x : x + 1),
                220 + y, 20, (byte) 1, 1);

        // The pre-increment means the bar is drawn at step 50 once before the reset and the move
        // to the next entry.
        if (++promoBarStep > MAX_WIDTH / 2) {
            promoBarStep = 0;

            counter = (counter == menuTitles.length - 1 ? 0 : counter + 1);
        }
        drawFooterButtons("免费下载", "返回菜单");
    }

    // vertical scroll bar; the thumb position follows position out of total entries
    static void drawGauge(int x, int y, int height, int visibleCount, int total,
                          int position, int depth) {
        // When every entry is already visible, no gauge is drawn at all.
        if (visibleCount >= total) {
            return;
        }

        Painter.drawRect((byte) 1, x, y, 7, height, true, 20,
                0, depth);
        Painter.drawRect((byte) 1, 1 + x, 1 + y, 4, height - 3,
                false, 20, 10920867, depth);
        Painter.drawRect((byte) 1, x, y, 6, height - 1, false, 20,
                1907997, depth);
        // The thumb travels from y to y + height - 11 in proportion to position / (total - 1).
        // With height 100 and total 10, position 0 puts it at y, position 9 at y + 89, and
        // position 3 at y + 29.
        Painter.drawImage(311, x, y + (height - 11)
                        * position / (total - 1), 20, (byte) 0,
                depth);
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
    public static void drawScrollingText(String str, int x, int y, int width,
                                        int height, int color, int depth) {
        int charsPerLine = width / charWidth;

        int lineSpacing = 20 + 1;

        int visibleLines = height / lineSpacing;

        // Ceiling division: 30 characters at 9 per line gives (30 + 8) / 9 = 4 lines.
        int lineCount = (str.length() + charsPerLine - 1) / charsPerLine;

        if (lineCount <= visibleLines) {
            drawWrappedText(str, x, y, color, depth, charsPerLine, 20);

        } else {
            // text taller than the box: scroll it up, pausing at the top and bottom
            drawWrappedTextEx(str, x, y - scrollOffset, x, y, width, height,
                    color, depth, charsPerLine, 20);
            // While a pause is running, nothing moves until scrollDelay reaches 0. If the pause
            // was the one at the bottom, the text then jumps back to the top with a new 15-frame
            // pause. If it was the pause at the top, the offset is below the limit, so scrolling
            // starts on the next frame.
            if (scrollDelay > 0) {
                scrollDelay--;
                if (scrollDelay != 0) {
                    return;
                }
                if (scrollOffset >= lineSpacing * (lineCount - visibleLines)) {
                    scrollDelay = 15;
                    scrollCounter = 0;
                    scrollOffset = 0;
                }
            } else {
                // The text moves up 1 px per frame. On reaching the limit, a 15-frame pause
                // starts, and when that pause ends the jump back to the top happens.
                scrollCounter += 1;
                scrollOffset = 1 * scrollCounter;
                if (scrollOffset >= lineSpacing * (lineCount - visibleLines)) {
                    scrollDelay = 15;
                }
            }
        }
    }

    /**
     * Draws the skill grid for player: 3 columns of 5 cells, where cell (column i, row j) shows
     * skillRows[j + i * 5]. Column [0] of a row is the talent id and column [1] is its current
     * level, drawn against the talent's maxLevel. The cell under talentCursor gets a steady frame
     * plus a second frame that blinks two frames on and two off. The selected talent's name and
     * description are drawn below, in a one-line scrolling box.
     */
    void drawTalentGrid(Unit player, int screenX, int screenY, int depth) {
        drawCorners();
        int posX = screenX + 32, posY = screenY + 58;
        drawBackground(posX, posY, depth);
        drawLevelBadge(posY + 2, 6, depth, 80);
        int gridX = posX + 10, gridY = posY + 54;
        Painter.drawImage(11, gridX + 31 - 19, gridY - 29, 20,
                (byte) 0, depth);
        Painter.drawImageRegion(18, gridX + 31 - 19, gridY - 19, 0,
                player.unitType * 20, 48, 20, 20, (byte) 0, depth);
        Painter.drawImage(5, posX + 85, posY + 30, 20, (byte) 0, depth);
        Painter.drawImage(260, posX + 95, posY + 33, 20, (byte) 0, depth);

        // talentPoints is the point pool that upgradeTalent spends from.
        Painter.drawNumber(player.talentPoints, 256, 0, posX + 136,
                posY + 45, 7, 10, 1, 1, depth);

        for (int i = 0; i < 3; i++) {
            if (i != 0) {
                Painter.drawImage(17, gridX + 50 * i, gridY + 3, 20,
                        (byte) 0, depth);
            }
            for (int j = 0; j < 5; j++) {
                Painter.drawRoundRect((byte) 0, gridX + 53 * i + 4, gridY
                        + 5 + 15 * j, 41, 14, 2, 2, true, 20, 0,
                        depth);

                Painter.drawImageRegion(
                        323,
                        gridX + 53 * i + 6,
                        gridY + 5 + 15 * j + 2,
                        12 * GameScreen.talents[player.skillRows[j + i
                                * 5][0]].iconColumn, 0, 12, 12, 20, (byte) 0,
                        depth);

                Painter.drawFraction(
                        player.skillRows[j + i * 5][1],
                        GameScreen.talents[player.skillRows[j + i * 5][0]].levelCap,
                        254,
                        gridX + 53 * i + 30, gridY + 16 + 15 * j,
                        0, depth);
            }
        }

        Painter.drawRoundRect(
                (byte) 0,
                gridX + 53 * (talentCursor / 5) + 4,
                gridY + 5 + 15 * (talentCursor % 5),
                40,
                13,
                4,
                4,
                false,
                20,
                16739328,
                depth);
        if (GameMIDlet.frameCount % 4 / 2 == 0) {
            Painter.drawRoundRect((byte) 0, gridX + 53 * (talentCursor / 5) + 4 - 1,
                    gridY + 5 + 15 * (talentCursor % 5) - 1, 42, 15, 6, 6,
                    false, 20, 9636867, depth);
        }
        int infoX = posX + 10, infoY = posY + 141;
        Painter.drawImage(8, infoX + 15, infoY, 20, (byte) 0, depth);
        Painter.drawImage(8, infoX + 15, infoY + 15, 20, (byte) 0, depth);
        Painter.drawImage(8, infoX + 15, infoY + 15 + 5, 20, (byte) 0, depth);
        Painter.drawOutlinedString((byte) 4,
                GameScreen.talents[player.skillRows[talentCursor][0]].name + "：", infoX + 5
                        + 15, infoY + 3, 20, 0, 12386048, depth);
        drawScrollingText(
                GameScreen.talents[player.skillRows[talentCursor][0]].description + "。", infoX + 5
                        + 15, infoY + 3 + 21, 115, 21, 15589008, depth);
        Painter.drawImage(105, posX + 88 - 40, posY + 162 - 0 + 20 * 2,
                36, (byte) 0, depth);
        drawArrows(screenX, screenY, 0, 1, true);
    }

    /**
     * Draws the skill grid and then lays a confirmation box over it. The box shows the cost
     * talentCursor % 5 + 1, which is the same amount upgradeTalent subtracts, so the cost depends
     * only on the row: row 0 costs 1 and row 4 costs 5.
     */
    void drawTalentUpgradeConfirm(Unit player, int screenX, int screenY, int depth) {
        drawTalentGrid(player, screenX, screenY, depth);
        int posX = 6 + screenX + 32, posY = screenY + 58 + 67;
        drawPanelFrame((short) 190, GameData.panelFrames, posX, posY, 164, 70,
                9013641, depth);
        Painter.drawString((byte) 4, "升级所需潜力:", posX + 4, posY + 4, 20, 0, depth);
        Painter.drawString((byte) 4, (talentCursor % 5 + 1) + "",
                posX + charWidth * 7 + 4, posY + 4, 20, 16711680, depth);
        Painter.drawString((byte) 4, "是否升级？", posX + 4, posY + 4 + 21, 20,
                16711680, depth);
        Painter.drawString((byte) 4, "是", posX + 4, posY + 4 + 42, 20, 0, depth);
        Painter.drawString((byte) 4, "否", posX + 164 - 4, posY + 4 + 42, 24, 0,
                depth);
    }

    /**
     * Raises the level of the skill under talentCursor by one and deducts its row cost from
     * talentPoints. What happens next depends on the talent's kind. Kinds 0 to 6 and 14 write the
     * kind and a total of cost times the new level into the player's matching effect
     * entry; for example, 3 per level at level 2 stores 6. Kind 15 grants the skill named by
     * effectId and announces it. Any other kind recomputes all stats.
     */
    void upgradeTalent(Unit player) {
        player.skillRows[talentCursor][1]++;
        player.talentPoints -= talentCursor % 5 + 1;
        SkillInfo talent = GameScreen.talents[player.skillRows[talentCursor][0]];
        byte effectId = talent.skillId;
        switch (talent.category) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 14: {
                int idx = player.findSkillIndex(effectId);
                player.skillList[idx][2] = talent.category;
                player.skillList[idx][3] = (byte) (talent.amountPerLevel * player.skillRows[talentCursor][1]);
            }
            break;
            default:
                player.recalcAllStats();
                break;
            case 15:
                player.learnSkill(effectId);
                showText("获得技能#G" + GameScreen.skills[effectId].name);
                break;
        }
    }

    /**
     * Runs any script already waiting before storing the new one. This keeps the one-slot hand-off
     * from losing an earlier result.
     */
    public static void setCallback(ScriptInterpreter script, int result) {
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
        pendingCallback.completeCommand(equipCount);
        pendingCallback = null;
    }

    /**
     * Items whose kind is 2 are refused with a message. Any other item is remembered together
     * with its target, and the game moves to state 49 with the first party member selected.
     * The switch has only a default branch, so every usable item goes through it.
     */
    public static void showUseItemDialog(int itemIdx) {
        if (GameScreen.items[itemIdx].useScope == 2) {
            showText("无法使用");
        } else {
            switch (itemIdx) {
                default: {
                    pendingUseId = itemIdx;
                    targetMode = GameScreen.items[itemIdx].target;

                    setState((byte) 49);

                    menuCounter = 0;
                    break;
                }
            }
        }
    }

    /**
     * Draws one panel per member in party, each showing a portrait, HP and MP as fractions,
     * and bars up to 43 px wide. A bar's length is the value times 43 divided by its maximum, so
     * 50 HP out of 200 gives 10 px.
     */
    public void drawUnitList(int screenX, int screenY, int depth) {
        int posX = 32 + screenX, posY = screenY + 58;
        int startX = posX + 5;
        int startY = posY + 93;
        drawPanelFrame((short) 195, GameData.panelFrames, startX,
                (startY - 3), 166, 47, 1710361, depth);
        for (int i = 0; i < GameScreen.party.length; i++) {
            drawPanelFrame((short) 191, GameData.panelFrames,
                    startX + 3 + 54 * i, startY, 52, 41, 7612446, depth);

            Painter.drawImageRegion(334, (startX + 29 - 18) + 55 * i, (startY + 3),
                    (0), 13 * GameScreen.party[i], 37, 13, 20, (byte) 0, depth);
            Unit player = GameScreen.players[GameScreen.party[i]];
            Painter.drawFraction(player.hp, player.hpMax, 254, startX
                            + 29 + 55 * i, (startY + 30 - 6),
                    0, depth);
            Painter.drawFraction(player.mp, player.mpMax, 254, startX
                            + 29 + 55 * i, (startY + 30 - 6) + 10, 0,
                    depth);
            Painter.drawRect((byte) 1, (startX + 36 - 29)
                            + 55 * i, (startY + 30 - 6), player.hp * 43
                            / player.hpMax, 3, true, 20, 12716801,
                    depth);
            Painter.drawRect((byte) 1, (startX + 36 - 29)
                            + 55 * i, (startY + 30 - 6 + 10), player.mp * 43
                            / player.mpMax, 3, true, 20, 4341696,
                    depth);
            for (int j = 0; j < 2; j++) {
                Painter.drawRect((byte) 1, (startX + 36 - 29)
                                + 55 * i, (startY + 30 - 6 + 10 * j),
                        42, 2, false, 20, 0, depth);
            }
            // If the item targets the whole party (targetMode 2), every panel is outlined.
            // Otherwise only the panel at menuCounter is, and the outer frame blinks two frames on
            // and two off.
            if (targetMode == 2 || i == menuCounter) {
                Painter.drawRect((byte) 0, startX + 3 + 54 * i,
                        startY, 51, 40, false, 20, 5765117,
                        depth);
                if (GameMIDlet.frameCount % 4 / 2 == 0) {
                    Painter.drawRect((byte) 0, (startX + 3 + 54 * i - 1),
                            (startY - 1), 53, 42, false, 20, 1474507,
                            depth);
                }
            }
        }
    }

    /**
     * Clears charging and hover state back to the no-target value -1, then enters state 51.
     */
    static void clearEmbedSelection() {
        chargeTime = 0;
        charging = false;
        commandMode = 0;
        chosenEquip = -1;
        chosenSoul = -1;
        setState((byte) 51);
    }

    /**
     * Returns the indices in materialBag of the entries whose first short matches category, or
     * null when none match. For example, bag entries of types 4, 2 and 0 with category 0 give {0,
     * 2}. The indices are kept in the Vector as strings and parsed back into shorts.
     */
    short[] listSoulsFor(int category) {
        Vector list = new Vector();
        for (int i = 0; i < GameScreen.materialBag.size(); i++) {
            if (matchesCategory(category,
                    ((short[]) GameScreen.materialBag.elementAt(i))[0])) {
                list.addElement("" + i);
            }
        }

        if (list.size() == 0) {
            return null;
        }
        short[] indices = new short[list.size()];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = Short.parseShort(list.elementAt(i).toString());
        }
        list = null;
        return indices;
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
    /*
     * Draws the game's item dialogs and runs a scripted tutorial overlay on top of them. The dialogs
     * cover attaching a material's soul to equipment, the four equipped artifact slots, the artifact
     * list and an artifact purchase. Per-frame draw methods and the action methods share selection
     * state through fields: chosenEquip and chosenSoul, chargeTime and charging, focusIndex,
     * caretEntry and shopChoice. For the tutorial, startScript picks a step table and resets the
     * overlay, and drawScript calls updateScript every frame to run one step. A step then either
     * counts down scriptDelay or, at -1, waits. onKeyEvent sets advanceRequested, and
     * drawTutorialText uses it to page through text and finish the step.
     */


  /**
   * 附魂界面: 装备与材料图标、蓄力条和指令光标
   */
  void drawEquipDialog(int screenX, int screenY, int depth)
  {
    // title
    int x= 120 + screenX - 132 / 2;
    // Centres a 132-pixel-wide title on x 120; with screenX 0 and screenY 0 this gives x 54 and y 320
    // - 168 - 82 = 70.
    int y= 320 + screenY - 336 / 2 - 82;

    // Image 261 is drawn twice, the second copy 66 pixels right with transform 1, so together the
    // copies span the full 132-pixel title.
    Painter.drawImage( 261, x, y, 20, (byte) 0, depth);
    Painter.drawImage( 261, x + 132 / 2, y, 20, (byte) 1, depth);

    // cursor
    Painter.drawImage( 241, x + 66 - 8, y + 82 + 1, 20, (byte) 0, depth);

    // equip icon
    if( chosenEquip >= 0) {
      // An equipBag entry is a short array whose [0] indexes game.equips; its kind picks a
      // 16-pixel column of sheet 233, so kind 2 reads from source x 32.
      short[] equip= (short[]) game.equipBag.elementAt( chosenEquip);
      Painter.drawRegion( 233, x + 45, y + 108, 16 * game.equips[equip[0]].equipType, 0, 16, 16, 20, (byte) 0, depth);
    }

    // material icon
    if( chosenSoul >= 0) {
      // Material icons start six columns into sheet 233, so a material with [3] of 0 reads from
      // source x 96.
      Painter.drawRegion( 233, x + 71, y + 108, ( 6 + ((short[]) game.materialBag.elementAt( chosenSoul))[3]) * 16, 0, 16, 16, 20, (byte) 0, depth);
    }

    // background
    Painter.drawRegion( 44, x + 45, y + 108 + 25, 0, 19 * ( charging ? 2 : 0), 41, 19, 20, (byte) 0, depth);

    // charge bar
    int height= 50 * chargeTime / 100;
    // chargeTime is a percentage of a 50-pixel bar; at 40 the height is 20 and the strip is taken
    // from source row 30, so the bar grows upward from y + 80.
    Painter.drawRegion( 330, x + 65, y + 80 - height, 0, 50 - height, 2, height, 20, (byte) 0, depth);

    //two attack cursor
    Painter.drawImage( 319, x + 45 + 9, y + 80 - 30 - 4, 20, (byte) 0, depth);
    Painter.drawImage( 319, x + 45 + 24, y + 80 - 30 - 4, 20, (byte) 0, depth);


    // Cursor offsets are indexed by commandMode, so commandMode must stay within 0..2.
    short[][] commandCursorPos= { {53, 116}, { 79, 117}, { 64, 142}};
    drawCursor(x + commandCursorPos[commandMode][0], y + commandCursorPos[commandMode][1], depth);
    // While charging, chargeTime rises by barMax each frame. The synthetic key -5 is sent when the
    // sum equals 100, so a barMax of 5 sends it on the 20th frame.
    if( charging) {
      chargeTime+= barMax;
      if( chargeTime == 100) {
        keyPressed(-5);
      }
    }

    drawArrows(screenX, screenY, 0, 1, false);
  }
  
  /**
   * Confirmation page for attaching material chosenSoul to equipment chosenEquip. Both must be 0
   * or more here, because elementAt is called on them unchecked.
   */
  void drawEquipInfo( int screenX, int screenY, int depth)
  {
    int x = screenX + 32;
    int y = screenY + 58;

    drawBackground(x, y, depth);
    drawLevelBadge( y + 2, 3, depth, 80);

    short[] material= (short[]) game.materialBag.elementAt( chosenSoul);
    short[] equip= (short[]) game.equipBag.elementAt( chosenEquip);
    // The soul's attribute decides which equipment slot the material changes.
    byte attribute=  game.souls[material[0]].soulKind;

    // Requires a material whose attribute maps to a slot for this kind of equipment; the -1 that
    // getSlotIndex returns otherwise would index outside the array.
    short attributeValue= equip[getSlotIndex(equip, attribute)];
    Painter.drawText( (byte) 4, new StringBuffer().append( ItemStats.STAT_NAMES[material[0]]).append(":").append( attributeValue) .toString(), x + 15, y + 30, 20, 0xD7D5D4, depth);
    
    int cap= getAttributeCap(attribute);    
    StringBuffer preview= new StringBuffer();
    preview.append( "  ->  ");
    // The preview is capped as attachSoul caps it: with attribute 5, a current 90 and a gain of 20,
    // it shows 100.
    preview.append( Math.min( cap, attributeValue + ItemStats.computeValue(game.souls[material[0]],material[3],material[2])));
    Painter.drawText( (byte) 4, preview.toString(), x + 15 + 5 * charWidth, y + 30, 20, 0xF6E09D, depth);

    Painter.drawText( (byte) 4, new StringBuffer().append( "\u8574\u7075:").append( equip[6]) .toString(), x + 15, y + 55, 20, 0xD7D5D4, depth);
    preview= new StringBuffer();
    preview.append( "  ->  ");
    // equip[6] is the stamina that attaching spends; the preview subtracts only capacityCost and
    // may go negative, while attachSoul also subtracts wastage.
    preview.append( equip[6] - ItemStats.capacityCost(material[3],material[2]));
    Painter.drawText( (byte) 4, preview.toString(), x + 15 + 5 * charWidth, y + 55, 20, 0xFF0000, depth);

    // With a cost of 50, stamina 40 shows the first warning and 60 the second, since 60 < 50 * 140
    // / 100 = 70. At 70 or more no warning is shown.
    if( equip[6] < ItemStats.capacityCost(material[3],material[2])) {
      Painter.drawText( (byte) 4, "(\u88c5\u5907\u5c06\u88ab\u6467\u6bc1\uff01)", x + 15, y + 80, 20, 0xFF0000, depth);
    }
    else if( equip[6] < ItemStats.capacityCost(material[3],material[2]) * 140 /100) {
      Painter.drawText( (byte) 4, "(\u88c5\u5907\u53ef\u80fd\u635f\u574f)", x + 15, y + 80, 20, 0xFF0000, depth);
    }

    Painter.drawText( (byte) 4, "\u62e5\u6709\u91d1\u94b1:", x + 15, y + 105, 20, 0xD7D5D4, depth);
    // Appending to an empty string turns the int gold value into text.
    Painter.drawText( (byte) 4, new StringBuffer().append( "").append( game.gold) .toString(), x + 5 * charWidth + 14, y + 105, 20, 0xD7D5D4, depth);

    Painter.drawText( (byte) 4, "\u9700\u8981\u91d1\u94b1:", x + 15, y + 130, 20, 0xD7D5D4, depth);
    Painter.drawText( (byte) 4, new StringBuffer().append( "").append( costGold) .toString(), x + 5 * charWidth + 14,y + 130, 20, 0xFF0000, depth);

    Painter.drawText( (byte) 4,"\u786e\u5b9a\u9644\u9b42\uff1f", x + 15, y + 155, 20, 0xD7D5D4, depth);
    drawArrows( screenX, screenY, 0, 1, true);
  }

  /**
   * 根据装备类别和材料属性取得装备数据中的槽位, 不匹配时为 -1
   */
  int getSlotIndex(short[] equip, int attribute)
  {
    // Slots 1..5 of an equipment array hold attribute values, [0] holds its id and [6] its
    // stamina. Kinds 0, 1 and 5 take attributes 0, 4, 6, 7 and 8. Kinds 2 and 3 take 1, 5, 2, 3
    // and 9. Kind 4 takes 0, 1, 4, 5 and 10. For example, kind 2 with attribute 3 gives slot 4.
    // Any other pair keeps -1.
    int result= -1;
    switch (game.equips[equip[0]].equipType) {
    case 0:
    case 1:
    case 5:
      switch (attribute) {
      case 0:
        result= 1;
        break;
      case 4:
        result= 2;
        break;
      case 6:
        result= 3;
        break;
      case 7:
        result= 5;
        break;
      case 8:
        result= 4;
        break;
      }
      break;

    case 2:
    case 3:
      switch (attribute) {
      case 1:
        result= 1;
        break;
      case 2:
        result= 3;
        break;
      case 3:
        result= 4;
        break;
      case 5:
        result= 2;
        break;
      case 9:
        result= 5;
        break;
      }
      break;

    case 4:
      switch (attribute) {
      case 0:
        result= 1;
        break;
      case 1:
        result= 2;
        break;
      case 4:
        result= 3;
        break;
      case 5:
        result= 4;
        break;
      case 10:
        result= 5;
        break;
      }
      break;
    }
    return result;
  }

  /**
   * 取得装备属性的上限
   *
   * @param attribute
   * @return
   */
  public int getAttributeCap( int attribute)
  {
    // Attributes 0..3 are capped at 99999 and attributes above 3 at 100.
    int result= 99999;
    if( attribute > 3) {
      result= 100;
    }
    return result;
  }

/**
 * 用材料给装备附魂
 */
  public void attachSoul(short[] equip, short[] material, int wastage)
  {
    // If the attribute has no slot in this equipment, nothing happens: no material is used and no
    // gold is charged.
    int slotIndex= getSlotIndex(equip, game.souls[material[0]].soulKind);
    if( slotIndex != -1) {
      // Remaining stamina after cost and extra loss; stamina 60, cost 50 and wastage 5 leave 5,
      // while wastage 15 gives -5 and destroys the item.
      int remainingStamina= equip[6] - ItemStats.capacityCost(material[3],material[2]) - wastage;
      if( remainingStamina < 0) {
        // chosenEquip is cleared so the dialogs no longer read the removed entry.
        game.removeEquipEntry( equip);
        chosenEquip= -1;
        showText("#B\u88c5\u5907\u5df2\u635f\u574f\uff01");
      } 
      else {
        // Adds the soul's value and then clamps it to the attribute's cap, for example 95 + 20
        // becomes 100 when the cap is 100.
        equip[slotIndex]+= ItemStats.computeValue(game.souls[material[0]],material[3],material[2]);
        equip[slotIndex]= (short) Math.min(equip[slotIndex], getAttributeCap(game.souls[material[0]].soulKind));

        equip[6]= (short) remainingStamina; // stamina
        game.materialBag.removeElement( equip);
        // A wastage of zero picks the first message; any other value shows a message that
        // includes the lost amount.
        showText( wastage == 0 ? "#Y\u5b8c\u7f8e\uff01" : new StringBuffer().append("\u989d\u5916\u635f\u5931#B").append( wastage) .append("\u70b9\u8574\u7075") .toString());
      }

      // remove material
      // The material is used up and gold is charged whether the equipment survived or was
      // destroyed. Vector.indexOf uses equals, which for arrays means identity, so material must
      // be the bag's own array.
      game.consumeMaterial(game.materialBag.indexOf( material), 1);
      chosenSoul= -1;

      game.gold-= costGold;
    }
  }

  /**
   * 使用物品
   *
   * @param effect
   */
  public static void selectSkill(byte[] effect)
  {
    // A skill of type 2 is refused. Otherwise the item id and its skill value are recorded,
    // mpCostDiscount is taken from effect[3] only when effect[2] is 14, and the view moves to the map
    // state with menuCounter reset.
    if( GameScreen.skills[effect[0]].kind == 2) {
      showText("\u65e0\u6cd5\u4f7f\u7528");
    }
    else{
      pendingUseId= effect[0];
      targetMode= GameScreen.skills[effect[0]].target;
      mpCostDiscount=0;
      if( effect[2] == 14) {
        mpCostDiscount= effect[3];
      }
      setState( STATE_MAP);
      menuCounter= 0;
    }
  }

  /**
   * 已装备的四个法器槽
   */
  public void drawEquippedArtifacts( int screenX, int screenY, int depth)
  {
    // Draws the four equipped-artifact slots with focusIndex (0..3) as the highlighted slot; the
    // highlighted icon bobs and its name and text appear below.
    drawCorners();

    int x = screenX + 32;
    int y = screenY + 58;

    //show background of equip dialog
    drawBackground(x, y, depth);
    drawLevelBadge( y + 2, 0, depth, 80);

    //center dialog
    int arrowX= screenX + 120 - 70;
    int arrowY= y + 33;

    //four arrows in the dialog
    Painter.drawImage( 106, arrowX, arrowY, 20, (byte) 0, depth);
    // Image 106 is drawn with transforms 0..3 at the four corners of a 70 by 41 box.
    Painter.drawImage( 106, arrowX + 70, arrowY, 20, (byte) 1, depth);
    Painter.drawImage( 106, arrowX, arrowY + 41, 20, (byte) 2, depth);
    Painter.drawImage( 106, arrowX + 70, arrowY + 41, 20, (byte) 3, depth);

    // Slot centres in top, left, right, bottom order; both focusIndex and the loop index j use
    // this order, matching ItemTable.equippedSlots.
    short[][] cursorPos= { {88, 48}, { 40, 74}, { 137, 74}, { 88, 99}};
    // Math.min holds the selection frame at frame 3 once cursorPhase passes 3, so the frame
    // animates only right after the focus changes.
    Painter.drawRegion( 267, x + cursorPos[focusIndex][0] - 15, y + cursorPos[focusIndex][1] + 12, 30 * Math.min(3, cursorPhase), 0, 30, 24, 36, (byte) 0, depth);
    // A 12-step bob cycle that lifts the focused icon by 0, 1, 2 and back to 1 pixels.
    byte[] yShift= {0, 0, 0, 1, 1, 1, 2, 2, 2, 1, 1, 1};
    //animation of equip icon in the dialog
    for( int j= 0; j < cursorPos.length; j++) {

      //icon of equip
      if( ItemTable.equippedSlots[j] >= 0) {
        // A negative equippedSlots entry is an empty slot. Ids below 7 are shifted 16 pixels left
        // and the rest 20. animFrame % 4 / 2 gives 0, 0, 1, 1, so the two icon frames alternate
        // every two ticks.
        Painter.drawRegion( ItemTable.iconImages[ItemTable.equippedSlots[j]], x + cursorPos[j][0] - ( ItemTable.equippedSlots[j] < 7 ? 16 : 20),
          y + cursorPos[j][1] + 6 + ( j == focusIndex ? -yShift[cursorPhase % yShift .length] : 0), 40 * ( animFrame % 4 / 2), 0, 40, 36, 36, (byte) 0, depth);
      }
    }
    // cursorPhase grows every frame; its uses either clamp it or take it modulo, so any value
    // remains valid.
    cursorPhase++;

    //info dialog of the current entry
    int infoX= x + 10;
    int infoY= y + 120;

    if( ItemTable.equippedSlots[focusIndex] >= 0) {
      Painter.drawShadowText( (byte) 4, new StringBuffer().append( ItemTable.names[ItemTable.equippedSlots[focusIndex]]) .append("\uff1a").toString(), infoX + 5, infoY + 3, 20, 0x000000, 0xBCFF00, depth);
      drawScrollingText(new StringBuffer().append( ItemTable.descriptions[ItemTable.equippedSlots[focusIndex]]).append("\u3002").toString(), infoX + 5, infoY + 3 + 21, 146, 42, 0xEDDE90, depth);
    }

    //arrows of dialog
    drawArrows( screenX, screenY, 0, 1, true);

    //double arrows of details
    if ( PurchaseScreen.hasRemaining( 1)) {
      // The pair of arrows appears only when PurchaseScreen.hasRemaining(1) is true, and it flips
      // frame on every animFrame tick.
      Painter.drawRegion( 332, screenX + 60, screenY + 122,
                   animFrame % 2 * 21, 0, 21, 22, 20, (byte) 0, depth);
      Painter.drawRegion( 332, screenX + 60 + 98, screenY + 122,
                   animFrame % 2 * 21, 0, 21, 22, 20, (byte) 0, depth);
    }
  }

  /**
   * 显示法器列表和信息
   */
  void drawArtifactList( int screenX, int screenY, int depth)
  {        
    // Row 0 of the list is the unequip entry and row j ≥ 1 is ItemTable slot j - 1. caretEntry is
    // the selected row and listScrollTop the first of four visible rows.
    drawCorners();
    int x = screenX + 32;
    int y = screenY + 58;

    drawBackground(x, y, depth);
    drawLevelBadge( y + 2, -1, depth, 80);

    int iconX= x + 99;
    int iconY= y + 20;

    Painter.drawImage( 219, iconX, iconY, 20, (byte) 0, depth);

    // Cycles 0..3, changing every 4 ticks, to pick the icon's sway offsets.
    int swayStep= GameMIDlet.frameCount % 16 / 4;
    byte[] swayX= {0, -1, -2, -1};
    byte[][] shadowSizes= {{ 36, 12}, { 34, 10}, { 32, 10}, { 34, 10}}; 

    Painter.drawImage( 220, iconX + 12 + swayX[swayStep], iconY + 3, 20, (byte) 0, depth + 1);
    // The preview, icon and owner badge are drawn only for a real artifact row, not for the
    // unequip row.
    if( caretEntry > 0) {
      game.drawEllipse( iconX + 34 - 10, iconY + 61,
                      shadowSizes[swayStep][0], shadowSizes[swayStep][1], 0x1C160C, depth);

      Painter.drawRegion( ItemTable.iconImages[caretEntry - 1], iconX + 34 - 20, iconY + 61,
                   40 * ( animFrame % 4 / 2), 0, 40, 36, 36, (byte) 0, depth);

      // The badge shows frame 1 when the slot has an owner above 0.
      Painter.drawRegion( 340, x + 132, y + 104,
                   33 * ( ItemTable.energyCosts[caretEntry - 1] > 0 ? 1 : 0), 0, 33, 13, 20, (byte) 0, depth);
    }

    //list of skill name
    int listX= x + 10;
    int listY= y + 20;
    drawPanelFrame( (short) 192, GameData.panelFrames, listX, listY,
                    87, 98, 0x1A1919, depth);


    // draw selection background
    Painter.drawRoundRect( (byte) 0, listX + 4, listY + 4 + 22 * (caretEntry - listScrollTop), 
                 70, 22, 2, 2, true, 20, 0xB93929, depth);

    int color;
    // At most four rows are drawn; with 10 slots (11 rows) and an offset of 8, rows 8..10 appear.
    // The highlight drawn above assumes caretEntry lies within this window.
    for( int j= listScrollTop; j <(Math.min( listScrollTop + 4, ItemTable.slotStates.length + 1)); j++) {
      // The state test comes before the caret test, so a row whose state is below 2 stays red even
      // when selected.
      if( j == 0) {
        color= 0xFF0000; // remove
      } else if( ItemTable.slotStates[j - 1] < 2) {
        color= 0xFF0000;
      } else if( j == caretEntry) {
        color= 0x000000; // current entry
      } else {
        color= 0xA6A6A6;
      }

      // Vertically centres the text in its 22-pixel row: 5 + 11 - lineHeight / 2.
      Painter.drawText( (byte) 4, j == 0 ? "\u5378\u4e0b" : ItemTable.names[j - 1],
                  listX + 5,
                  listY + 5 + 11 - lineHeight / 2 + 22 * ( j - listScrollTop),
                  20, color, depth);
    }

    // The gauge receives the total row count, slots plus one, and the caret position.
    drawGauge( listX + 75, listY + 7, 84, 4, ItemTable.slotStates.length + 1, caretEntry, depth);

    //info dialog of equip skill
    int infoX= x + 10;
    int infoY= y + 120;

    byte slotState; //skill state
    // slotStates values index these arrays, so they must be 0..3; states 0 and 1 share the same
    // label and color.
    String[] stateLabels= { "\u5267\u60c5\u83b7\u5f97", "\u5267\u60c5\u83b7\u5f97", "\u53ef\u88c5\u5907", "\u5df2\u88c5\u5907"};
    int[] stateColors= { 0xBCFF00, 0xBCFF00, 0x00FF00, 0xFF0000};

    if( caretEntry > 0) {
      slotState= ItemTable.slotStates[caretEntry - 1];
      Painter.drawShadowText( (byte) 4, stateLabels[slotState], infoX + 5,
                  infoY + 3, 20, 0x000000, stateColors[slotState], depth);

      drawScrollingText(new StringBuffer().append( ItemTable.descriptions[caretEntry - 1]).append("\u3002").toString(), infoX + 5,
                       infoY + 3 + 21, 146, 42, 0xEDDE90, depth); 
    }

    //arrows of skill dialog
    drawArrows( screenX, screenY, 0, 1, true);
  }
  
  /**
   * Besides the message, sets insufficientGold for other code to read; this class never clears it.
   */
  public void showNotEnoughGold()
  {
    showText("\u91d1\u94b1\u4e0d\u8db3!");
    insufficientGold= true;
  }

  /**
   * called when buy equip
   */
  static void setShopChoice( int choice){
    // drawPurchaseConfirm and confirmArtifactPurchase both read the stored choice.
    shopChoice= choice;
    setState( (byte) 62);  
  }
  
  void confirmArtifactPurchase()
  {
    // The fixed price of 20000 is checked first, so a failed purchase changes no other state.
    if( game.gold < 20000) {
      showNotEnoughGold(); // not enough gold
      return;
    }
    
    // Choices 0..3 unlock slots 9, 10, 21 and 5, in the same order as the descriptions in
    // drawPurchaseConfirm.
    switch (shopChoice) {
      case 0:
        ItemTable.unlock( 9);
        showText(new StringBuffer().append("\u83b7\u5f97\u6cd5\u5668#B").append( ItemTable.names[9]).toString());
        break;

      case 1:
        ItemTable.unlock( 10);
        showText(new StringBuffer().append("\u83b7\u5f97\u6cd5\u5668#B").append( ItemTable.names[10]).toString());
        break;

      case 2:
        ItemTable.unlock( 21);
        showText(new StringBuffer().append("\u83b7\u5f97\u6cd5\u5668#B").append( ItemTable.names[21]).toString());
        break;

      case 3:
        ItemTable.unlock( 5);
        showText(new StringBuffer().append("\u83b7\u5f97\u6cd5\u5668#B").append( ItemTable.names[5]).toString());
        break;
    }

    // The price is taken after the switch, and the view then moves to state 56.
    game.gold-= 20000;
    setState( (byte) 56);
  }

  void drawPurchaseConfirm( int screenX, int screenY, int depth)
  {
    int x = screenX + 32;
    int y = screenY + 58;

    // draw dialog
    drawBackground(x, y, depth);

    // Indexed by shopChoice, so the order must match confirmArtifactPurchase's cases; the 20000 appended below is
    // the same price confirmArtifactPurchase charges.
    String[] descriptions= {"\u7075\u865a\u5854\uff0c\u76f8\u4f20\u4e3a\u6218\u795e\u5415\u5e03\u4e4b\u9b42\u6240\u5316\uff0c\u88c5\u5907\u540e\u53ef\u5bf9\u7fa4\u4f53\u654c\u4eba\u8fdb\u884c\u653b\u51fb\u3002",
                         "\u767d\u8292\uff0c\u5982\u6765\u6240\u6301\u6cd5\u5668\uff0c\u88c5\u5907\u540e\u53ef\u4e8e\u6218\u6597\u4e2d\u6bcf\u56de\u5408\u81ea\u52a8\u6062\u590d\u4e00\u5b9a\u6570\u91cf\u751f\u547d\u548c\u7075\u529b\u3002",
                         "\u805a\u7075\u76cf\uff0c\u5982\u6765\u5ea7\u4e0b\u7075\u706f\uff0c\u88c5\u5907\u540e\u53ef\u4e8e\u6218\u6597\u4e2d\u6bcf\u56de\u5408\u81ea\u52a8\u6062\u590d\u4e00\u5b9a\u6570\u91cf\u7075\u529b\u3002",
                         "\u7eff\u6e0a\uff0c\u5bc6\u5b97\u7684\u5947\u7279\u6cd5\u5668\u3002\u88c5\u5907\u540e\u53ef\u63d0\u9ad8\u79fb\u52a8\u901f\u5ea6\uff0c\u907f\u5f00\u6240\u6709\u5996\u9b54\u9b3c\u602a\u3002"};

    drawWrappedText( descriptions[
                       shopChoice
                     ] + "\u9700\u8981\u91d1\u94b1" + 20000 + "\uff0c\u662f\u5426\u8d2d\u4e70\uff1f", x + 15, y + 40, 0xD7D5D4, depth, 11, 20);
    drawArrows( screenX, screenY, 0, 1, true);
  }

  /**
   * Animation step counter for drawWavyImage, running 0..36.
   */
  int wavePhase= 0;

  /**
   * 绘制飘带: 图片逐行按正弦偏移
   */
  public void drawWavyImage(short imageId, int x, int y)
  {
    int imgW= Painter.getImage(imageId).getWidth();
    int imgH= Painter.getImage(imageId).getHeight();
    // Strip j is offset by sin(j * 60 + phase * 10) * 40 >> 16. With 2-pixel strips an odd last
    // row is not drawn, and the depth is always 10.
    for( int j= 0; j < imgH / waveRowHeight; j++) {
      Painter.drawRegion( imageId, x + ( ( Painter.sin( j * waveFrequency + wavePhase * waveStepAngle) * waveAmplitude) >> 16),
                   y + j * waveRowHeight, 0, j * waveRowHeight, imgW, waveRowHeight, 20, (byte) 0, 10);

    }
    // The post-increment lets the phase reach 36 (360 degrees, the same as 0) before wrapping,
    // giving 37 steps per cycle.
    if( wavePhase++ >= 360 / waveStepAngle) {
      wavePhase= 0;
    }
  }  

  void selectMenuEntry( int entry)
  {
    // Entries 0 and 3 only set tutorialStep, and entry 3 also assigns slot 1. Entries 1, 2 and 4
    // start scripts 0, 1 and 5. scriptDelay must be set after startScript, because startScript
    // zeroes it.
    switch( entry) {
      case 0:
        tutorialStep= 1;
        break;

      case 1:
        setState( (byte) 47);
        GameScreen.selectedTeam= 0;
        talentCursor= 0;
        startScript( 0);
        scriptDelay= 10;
        break;

      case 2:
        setState( (byte) 55);
        focusIndex= 0;
        startScript( 1);
        scriptDelay= 10;
        break;

      case 3:
        tutorialStep= 3;
        ItemTable.equipItem( 1, 0);
        break;

      case 4:
        clearEmbedSelection();
        GameScreen.sortBags();
        startScript( 5);
        scriptDelay= 10;
        break;
    }
  }

  /**
   * 开始执行一段教学脚本
   */
  void startScript( int scriptIndex)
  {
    // A delay of 0 makes updateScript run the first step on its next call; an unknown index leaves
    // the previous activeScript in place.
    scriptRunning= true;
    scriptStep= 0;
    scriptDelay= 0;
    textActive= false;
    markerX= -1;
    markerY= -1;
    highlightX= -1;
    highlightY= -1;
    gaugePhase= 0;
    gaugeX= -1;
    gaugeY= -1;
    switch( scriptIndex) {
      case 0:
        activeScript= introScript;
        break;
      case 1:
        activeScript= scriptEquip;
        break;
      case 2:
        activeScript= dialogScript;
        break;
      case 3:
        activeScript= battleScript;
        break;
      case 4:
        activeScript= endScript;
        break;
      case 5:
        activeScript= creditsScript;
        break;
    }
  }

  void drawScript( int x, int y, int depth)
  {
    // The update runs first, so a script that ends this frame draws nothing.
    updateScript();
    if( !scriptRunning) {
      return;
    }
    // gauge marker
    if( gaugeX != -1 && gaugeY != -1) {
      int height= 50 * gaugePhase / 100;
      Painter.drawRegion( 330, x + gaugeX, y + gaugeY - height, 0, 50 - height, 2, height, 20, (byte) 0, depth);
      // gaugePhase steps 0, 10 … 90, so the hint bar grows from 0 to 45 pixels and then restarts.
      gaugePhase+= 10;
      if( gaugePhase >= 100) {
        gaugePhase= 0;
      }
    }
    // pointing hand
    if( markerX != -1 && markerY != -1) {
      Painter.drawRegion( 327, x + markerX, y + markerY, 0, 23 * ( GameMIDlet.frameCount % 4 / 2), 51, 23, 20, (byte) 0, depth);
    }
    // blinking frame
    if( highlightX != -1 && highlightY != -1) {
      Painter.drawFrame( (byte) 1, x + highlightX, y + highlightY, 49, 85, false, 20, GameMIDlet.frameCount % 4 / 2 == 0 ? 0x415702 : 0xBCFF00, depth);
    }
    if( textActive) {
      drawTutorialText( GameMap.cameraX, GameMap.cameraY, depth);
    }
  }

  /**
   * 推进教学脚本: 每步为 {命令, 参数1, 参数2}
   */
  void updateScript()
  {
    if( !scriptRunning) {
      return;
    }
    // negative delay waits for input, positive counts down to the next step
    if( scriptDelay != 0) {
      // A step that sets a delay of 10 moves on after ten more calls. A delay of -1 blocks until
      // drawTutorialText resets it and advances the step.
      if( scriptDelay > 0 && --scriptDelay == 0) {
        scriptStep++;
      }
      return;
    }
    if( scriptStep >= activeScript.length) {
      scriptRunning= false;
      return;
    }
    // Each row of activeScript is {command, argument 1, argument 2}.
    switch( activeScript[scriptStep][0]) {
      case 0: // move pointing hand
        markerX= activeScript[scriptStep][1];
        markerY= activeScript[scriptStep][2];
        // A position of (-1, -1) hides the hand and waits only one frame.
        scriptDelay= markerX == -1 && markerY == -1 ? 1 : 10;
        break;

      case 1: // show text
        textActive= true;
        scriptDelay= -1;
        pageStart= 0;
        pageEnd= 0;
        // parseText fills pageChars with the characters and their color codes; textStyle later
        // selects the box position.
        parseText( scriptTexts[activeScript[scriptStep][1]], pageChars);
        textStyle= activeScript[scriptStep][2];
        break;

      case 2: // simulate key press
        scriptDelay= 5;
        // Argument 0..5 selects a key code from -1, -2, -3, -4, -6 and -7.
        handleKey( ( new int[]{-1, -2, -3, -4, -6, -7})[activeScript[scriptStep][1]]);
        break;

      case 3: // move frame
        highlightX= activeScript[scriptStep][1];
        highlightY= activeScript[scriptStep][2];
        scriptDelay= highlightX == -1 && highlightY == -1 ? 1 : 10;
        break;

      case 4: // move gauge marker
        gaugeX= activeScript[scriptStep][1];
        gaugeY= activeScript[scriptStep][2];
        scriptDelay= gaugeX == -1 && gaugeY == -1 ? 1 : 10;
        break;

      case 5: // wait
        scriptDelay= -1;
        break;
    }
  }

  void onKeyEvent( int keyCode)
  {
    // -7 ends the script at once. -5 or 53 (the numeric '5' key) requests an advance only while
    // text is showing.
    switch( keyCode) {
      case -7:
        scriptRunning= false;
        break;

      case -5:
      case 53:
        if( textActive) {
          advanceRequested= true;
        }
        break;
    }
  }

  /**
   * 逐字显示教学提示, 每行 12 字, 每页 2 行
   */
  public void drawTutorialText( int x, int y, int depth)
  {
    // Text is typed out one character per frame in 24-character pages of two 12-character lines. A
    // first advance completes the current page and the next one starts a new page. With 30
    // characters, page one types 0..24, a press begins 24..30, and a final press ends the step.
    int length= pageChars[0].length;
    if( advanceRequested) {
      advanceRequested= false;
      // Everything is shown, so the text closes and the script moves past the wait that the text
      // step set.
      if( pageEnd >= length) {
        scriptDelay= 0;
        textActive= false;
        scriptStep++;
        return;
      }
      // Reaching here means pageEnd < length, so the page is either still typing and is completed,
      // or full and the next page starts where it ended.
      if( pageEnd < pageStart + 24) {
        pageEnd= Math.min( pageStart + 24, length);
      } else {
        pageStart= pageEnd;
      }
    }
    // Style 0 puts the box near the top of the view and any other style puts it 320 pixels down.
    int boxY= y + ( textStyle == 0 ? 73 : 320);
    drawTextFrame( x, boxY, depth);
    int textX= x + 6;
    int textY= boxY - 34 + lineHeight / 2;
    Painter.drawShadowText( (byte) 4, "\u6559\u5b66\u63d0\u793a:", textX, textY - 20, 36, 0, 0xBCFF00, depth + 1);
    int lineStart= pageStart;
    int line= 0;
    int lineEnd;
    // The do-while runs once even on an empty page, drawing nothing because lineEnd equals
    // lineStart.
    do {
      lineEnd= Math.min( lineStart + 12, pageEnd);
      for( int j= lineStart; j < lineEnd; j++) {
        // Characters with a color code other than 'A' get a shadow and their own color; code 'A'
        // is drawn plainly in the color for 'A'.
        if( pageChars[1][j] != 'A') {
          Painter.drawShadowText( (byte) 4, new StringBuffer().append( "").append( pageChars[0][j]).toString(), textX + ( j - lineStart) * lineHeight,
                      textY + 20 * line, 36, 0, colorForChar( pageChars[1][j]), depth);
        } else {
          Painter.drawText( (byte) 4, new StringBuffer().append( "").append( pageChars[0][j]).toString(), textX + ( j - lineStart) * lineHeight,
                      textY + 20 * line, 36, colorForChar( 'A'), depth);
        }
      }
      lineStart= lineEnd;
      line++;
    } while( lineEnd < pageEnd);
    // The typewriter step: one more character each frame until the page or the text ends.
    if( pageEnd < Math.min( pageStart + 24, length)) {
      pageEnd++;
    }
  }
  static final int MODE_DEFAULT= 0;
  long timeStamp;

  int[] SKILL_COLORS= { 0xD7D5D4, 0xFCE4A2, 0x00FF00 };

  private int scrollPos_y;
  static int shopChoice2;
    /**
     * Row in state 56: 0 clears the slot, and row n picks accessory n-1, so the range is
     * 0..ItemTable.slotStates.length.
     */
  /**
   * 0 is the unequip row and k ≥ 1 refers to ItemTable slot k - 1.
   */
  int caretEntry;
  short gaugeX;
  short gaugeY;
  /**
   * 0 runs the next step, above 0 counts frames down to the next step, and -1 waits for the text
   * or input.
   */
    /**
     * Set alongside startScript: 1 for guides 0 and 1, 10 for guide 5.
     */
  int scriptDelay;
  int gaugePhase;
  static int tutorialStep;

  public final byte number = 0;
    /*
     * Draws animated effects relative to the map camera: a field of 20 upward-scrolling streaks, a
     * group of three sprites that descends over a repeating 41-frame cycle, a shape that grows through
     * a size table, text revealed one character at a time in columns, and drifting particles. Each
     * update or draw method both advances its own state and paints, so calling it once per frame
     * drives the animation. The fields state, counter and paused are static and shared by all
     * instances, and paused is cleared when the sprite cycle wraps.
     */


    void initStars() {
        // Each row holds x, y and a random length between 20 and 100.
        starField = new short[20][4];
        for (int j = 0; j < starField.length; j++) {
            starField[j][0] = (short) GameScreen.randomRange(GameMap.cameraX, GameMap.cameraX + 240);
            starField[j][1] = (short) GameScreen.randomRange(GameMap.cameraY, GameMap.cameraY + 320);
            starField[j][2] = (short) GameScreen.randomRange(20, 100);
        }
    }

    void drawPause() {
        Painter.draw((byte) 1, GameMap.cameraX, GameMap.cameraY, 240, 320, true, 20, 0, 999);
        for (int j = 0; j < starField.length; j++) {
            // Streaks rise 80 units per call; once more than 100 above the camera top they respawn
            // below the 320-high view, between cameraY+320 and cameraY+480.
            starField[j][1] = (short) (starField[j][1] - 80);
            if (starField[j][1] < GameMap.cameraY - 100) {
                starField[j][0] = (short) GameScreen.randomRange(GameMap.cameraX, GameMap.cameraX + 240);
                starField[j][1] = (short) GameScreen.randomRange(GameMap.cameraY + 320, GameMap.cameraY
                        + 640 - 160);
                starField[j][2] = (short) GameScreen.randomRange(20, 100);
            }
            Painter.draw((byte) 1, starField[j][0], starField[j][1], 1, starField[j][2], true, 20, 5592405, 9999);
        }
        // On frames 0 to 20 the sprites move down 20 per frame, for example cursor 10 puts the
        // centre one at cameraY+200; the side sprites sit 60 left or right and 20 or 40 higher;
        // frames 21 to 40 draw nothing.
        if (cursor <= 20) {
            Painter.draw((short) 268, GameData.fxIndices[0], GameData.fxRects[0], GameMap.cameraX + 120, GameMap.cameraY + cursor * 20, 29, false, 9998);
            Painter.draw((short) 269, GameData.fxIndices[1], GameData.fxRects[1], GameMap.cameraX + 120 - 60, GameMap.cameraY + cursor * 20
                    - 20, 23, false, 9998);
            Painter.draw((short) 277, GameData.fxIndices[2], GameData.fxRects[2], GameMap.cameraX + 120 + 60, GameMap.cameraY + cursor * 20
                    - 40, 24, false, 9998);
        } else if (cursor <= 40) {
        }
        cursor = (short) (cursor + 1);
        // After 41 calls the cycle ends: cursor resets, paused clears and the pending callback
        // runs.
        if (cursor > 40) {
            cursor = 0;
            paused = false;
            runPendingCallback();
        }
    }

    void initSizeTable() {
        dialogSizeStep = 0;
        // Nine width and height pairs that grow step by step.
        sizeTable = (new byte[][]
                {
                    {
                        10, 5
                    },
                    {
                        15, 10
                    },
                    {
                        22, 17
                    },
                    {
                        31, 26
                    },
                    {
                        42, 37
                    },
                    {
                        55, 50
                    },
                    {
                        60, 55
                    },
                    {
                        75, 70
                    },
                    {
                        90, 75
                    }
                });
    }

    void releaseSizeTable() {
        sizeTable = null;
    }

    void drawGrowingEllipse() {
        // Centred on (160, 215) by integer halving; for example, row 0 gives 10 by 5 at (155,
        // 213).
        Painter.draw((byte) 2, 160 - sizeTable[dialogSizeStep][0] / 2, 215 - sizeTable[dialogSizeStep][1] / 2, sizeTable[dialogSizeStep][0], sizeTable[dialogSizeStep][1], 0, 360, true, 20, 0, 30);
        // Stops at the last row, so later calls keep redrawing the 90 by 75 entry.
        if (dialogSizeStep < 8) {
            dialogSizeStep++;
        }
    }

    boolean drawTypewriterText(int charCount) {
        String text = "\u8840\u73b2\u73d1  \u4ed9\u754c\u81f3\u5b9d \u4ff1\u4e94\u884c\u7075\u6c14\u5408\u4e07\u7269\u4e4b\u7cbe\u6bcf\u65f6\u9694\u767e\u5e74\u8d50\u4e88\u51e1\u4eba\u754c\u6709\u7f18\u8005  \u81ea\u53ef\u5f97\u4e4b ";
        // charCount characters are shown; once it passes the end it is clamped, and after
        // more than 42 such calls the method returns true.
        if (charCount > text.length() - 1) {
            charCount = text.length() - 1;
            lastIndex++;
            if (lastIndex > 42) {
                return true;
            }
        }
        // 竖排逐字显示，每列5字，从右向左
        for (int i = 0; i < charCount; i++) {
            String ch = text.substring(i, i + 1);
            // Columns hold five characters and run from right to left, 22 apart; for example, i =
            // 7 is drawn at cameraX+178, cameraY+124.
            Painter.draw((byte) 4, ch, GameMap.cameraX + 200 - i / 5 * 22, GameMap.cameraY + 80 + i % 5 * 22, 20, 9984018, 0);
        }
        return false;
    }

    public void initBullets() {
        // bullets must already be assigned with at least three columns per row, or this throws.
        for (int i = 0; i < bullets.length; i++) {
            bullets[i][0] = (short) (GameMap.cameraX + GameScreen.randomInt(GameMap.screenWidth));
            bullets[i][1] = (short) (GameMap.cameraY + GameScreen.randomInt(GameMap.screenHeight));
            bullets[i][2] = (short) GameScreen.randomInt(2);
        }
    }

    public void updateBullets() {
        for (int i = 0; i < bullets.length; i++) {
            // Each particle rises 6 per call and shifts right by its own drift, then respawns once
            // it is 10 past the right edge or 10 above the top.
            bullets[i][0] += bullets[i][2];
            bullets[i][1] -= 6;
            if (bullets[i][0] >= GameMap.cameraX + 240 + 10
                    || bullets[i][1] <= GameMap.cameraY - 10) {
                bullets[i][0] = (short) (GameMap.cameraX + GameScreen.randomInt(GameMap.screenWidth));
                bullets[i][1] = (short) (GameMap.cameraY + GameScreen.randomInt(GameMap.screenHeight));
                bullets[i][2] = (short) GameScreen.randomInt(2);
            }
            game.drawPuff(bullets[i][0], bullets[i][1], 9999);
        }
    }

    // 绘制下方菜单栏信息
    public void paintMenu(Graphics g) {
        switch (state) {
            case 7:
                // The two labels appear only in state 7 while SceneLoader.playerControl is set;
                // every other state draws nothing.
                if (SceneLoader.playerControl) {
                    Painter.draw((byte) 4, "\u83dc\u5355", GameMap.cameraX + 3, GameMap.cameraY + 300, 20, 0, 0xffffff, 9000);
                    Painter.draw((byte) 4, "\u673a\u80fd", GameMap.cameraX + 200, GameMap.cameraY + 300, 20, 0, 0xffffff, 9000);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Flipped by the script's toggle op; while set, GameScreen draws the growing shape of
     * drawGrowingEllipse over the field.
     */
    static boolean toggleFlag;
    /**
     * While 0, the field runs the scene scripts (SceneLoader.update) every frame.
     */
    static int viewState;
    /**
     * Counts the sprite trail animations that have run to their end.
     */
    static int trailCount;

    // Drawn over the field while GameScreen.promptOn is set; nothing sets that flag.
    static void drawPrompt() {
    }

    // Asks for the view to be painted again.
    static void refreshView() {
        instance.repaint();
    }
}
