/*
 * Holds the main MIDP game canvas's fixed tables and shared state: screen size, fonts, colour
 * values, key codes, a long run of byte codes, and fields for menus, scripts, pages, shops and
 * saved records. Most fields are static, so every GameView and any class that reads them through
 * the static `instance` reference see the same values. The static initializer sets up this shared
 * state once, at class load. It builds the three fonts, measures one glyph, sets the starting
 * codes, and allocates per-slot arrays. The order of those steps matters.
 */
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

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
    protected static final Font SMALL_FONT;
    protected static final Font MEDIUM_FONT;
    protected static final Font LARGE_FONT;
    /**
     * Starts at 18 and is not measured from a font. `charWidth` is measured, from one glyph of the
     * small font.
     */
    public static int lineHeight;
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
    protected static final byte keyFire = -5;
    protected static final byte CODE_NEG4 = -4;
    protected static final byte CODE_NEG3 = -3;
    protected static final byte CODE_NEG2 = -2;
    protected static final byte CODE_NEG1 = -1;
    protected static final byte CODE_0 = 0;
    protected static final byte CODE_1 = 1;
    protected static final byte CODE_2 = 2;
    protected static final byte CODE_3 = 3;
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
    protected static final byte STATE_SHOP = 23;
    protected static final byte CODE_25 = 25;
    protected static final byte CODE_27 = 27;
    protected static final byte CODE_28 = 28;
    protected static final byte ICON_COL = 29;
    protected static final byte CODE_30 = 30;
    protected static final byte CODE_31 = 31;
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
    protected static final byte ICON_BASE = 57;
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
    static byte state;
    static byte musicVolume;
    static int counter;
    static int frameCount;
    public static int animFrame;
    static byte actionCode;
    GameScreen game;
    /**
     * A static reference to one canvas. The static initializer reads static fields through it
     * while it is still null. Java resolves static members by type and does not dereference the
     * null value, so this does not throw.
     */
    static GameView instance;
    static PurchaseScreen battleScreen;
    byte cursorSlot;
    public static String[] messageLines;
    public static short iconId;
    static boolean autoSkip;
    int animTimer = 50;
    int stepCounter = 0;
    boolean animating = false;
    boolean finished = false;
    int stepIndex = 0;
    int waitTicks = 0;
    boolean milestoneReached = false;
    boolean confirmQuit = false;
    /**
     * A fixed seven-entry byte table. Index 0 holds 4 rather than 0, so it is not an identity
     * mapping. `subCursorSteps` likewise skips 2.
     */
    byte[] cursorSteps = {4, 0, 1, 2, 3, 7, 8};
    boolean confirmVisible = false;
    byte focusedTab;
    byte[] subCursorSteps = {0, 1, 3, 4, 5, 6, 7, 8};
    /**
     * classIcons, tabOrder, menuTitles, introLines and iconIds each have three entries. Any index
     * into them must stay within 0 to 2, or the lookup throws ArrayIndexOutOfBoundsException.
     */
    short[] classIcons = {24, 25, 26};
    byte bodyCursor;
    int listCursor;
    int scrollOffset2;
    short[] itemIds;
    byte subMode;
    int itemCursor;
    Vector itemList;
    Item2[] items;
    short[] routeIds;
    byte buyCount;
    boolean increasePressed;
    boolean decreasePressed;
    int itemIndex;
    int affordableCount;
    int maxQuantity;
    byte selectedSkill;
    byte subCursor;
    boolean subActive;
    static byte recordSlot;
    boolean dirty;
    int tickCount;
    long lastTime;
    static int animTicks;
    static byte inputBlockDepth;
    byte mode2 = 0;
    int textIndex;
    /**
     * Eight fixed strings in an instance field. Each GameView holds its own reference to this
     * array.
     */
    String[] tipTexts = {"\u5bf9\u88c5\u5907\u8fdb\u884c\u9644\u9b42\uff0c\u4f1a\u6781\u5927\u7684\u63d0\u9ad8\u88c5\u5907\u6027\u80fd",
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
    static int loadStep;
    static String footerText;
    static String[] labels;
    static boolean active;
    public static final int MAX_ROWS = 7;
    /**
     * Two rows whose inner arrays start as null. The same is true of `dialogChars` and
     * `itemNames`. Each row must be assigned before its characters are read, or a
     * NullPointerException follows.
     */
    static char[][] pageChars;
    static final byte ITEM_ROWS = 12;
    static final byte COLUMN_COUNT = 2;
    static int pageStart;
    static int pageEnd;
    static int headerIndex;
    static int headerAlign;
    static boolean advanceRequested;
    static byte frameDelay;
    static byte pageGroup;
    private static final String[] creditLines;
    private static final String[] helpLines;
    /**
     * Three int values. The first equals COLOR_HIGHLIGHT.
     */
    int[] colors = {14144980, 16573602, 65280};
    /**
     * Only index 0 and index 7 start at 1; every other entry starts at 0.
     */
    int[] flagTable = {1, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private int pageCount;
    int itemsPerPage = 6;
    static boolean vibrateEnabled;
    public static boolean loaded;
    static int difficulty;
    static boolean needsRedraw;
    static int screenMode;
    static char[][] dialogChars;
    public static boolean quitRequested;
    public static byte phase;
    public static final int SPEED = 11;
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
    int pageNumber = 0;
    static String dialogText;
    static boolean hasSave;
    static int sortedCount;
    byte prevState;
    byte pageSide;
    int selected;
    static char[][] itemNames;
    byte[] itemIds2;
    static RecordStore recordStore;
    static boolean sfxEnabled;
    static boolean recordsOpen;
    static byte slotCount;
    /**
     * Allocated in the static initializer with `slotCount` rows, so all three arrays have one row
     * per slot.
     */
    static byte[][] flags;
    static byte[][] levelIcons;
    static byte[][] iconIndices;
    Calendar calendar;
    byte saveProgress;
    static byte currentTab;
    byte[] tabOrder = {4, 3, 2};
    protected static final byte CODE_115 = 115;
    String[] menuTitles = {"\u795e\u5973\u5929\u9b54\u5251", "\u9b54\u4ed9\u5251\u7f18-\u6843\u82b1\u52ab",
            "\u98ce\u6d41\u6b66\u72b6\u5143\u82cf\u4e5e\u513f"};
    String[] introLines = {"\u68a6\u4e2d\u60c5\u4eba?\u4ece\u5929\u800c\u964d\u7684\u5c0f\u5a18\u5b50\u5c06\u5982\u4f55\u9009\u62e9",
            "\u5728\u534e\u4e3d\u7684\u6e38\u620f\u4e2d\u9886\u7565\u90a3\u611f\u4eba\u81f3\u6df1\u7684\u6545\u4e8b",
            "\u7206\u7b11\u559c\u5267\uff0c\u68a6\u5e7b\u4eba\u751f\u5c3d\u5728\u98ce\u6d41\u82cf\u4e5e\u513f"};
    byte gameCode;
    short[] iconIds = {249, 250, 251};
    static byte scrollDelay;
    static int scrollOffset;
    static int scrollCounter;
    static final byte SCENE_LIMIT = 21;
    static final byte SCENE_FLAG = 1;
    int pendingIndex;
    static ScriptInterpreter pendingCallback;
    static int equipCount;
    static int selectedItem;
    static int selectedItemValue;
    static int counter2;
    static int menuCounter;
    static final int FRAME_TICKS = 60;
    static int chargeTime;
    static boolean charging;
    static int commandMode;
    static int hoverIndex;
    static int hoverTarget;
    static int barMax;
    int costGold;
    boolean insufficientGold;
    int focusIndex;
    int cursorPhase;
    int slideOffset;
    static int shopChoice;
    static final int MAX_COUNT = 20000;
    int scrollPos = 0;
    int waveFrequency = 60;
    int waveRowHeight = 2;
    int waveStepAngle = 10;
    int waveAmplitude = 40;
    /**
     * Blank instance finals with no initializer. Java requires each constructor to assign every
     * one of them exactly once. The same applies to screenId, tabSide and columnSpacing.
     */
    final byte pageFirst;
    final byte pageSecond;
    final byte mode;
    final byte pageFourth;
    final byte pageFifth;
    final byte pageSixth;
    short[][] introScript;
    short[][] scriptEquip;
    short[][] dialogScript;
    short[][] battleScript;
    short[][] endScript;
    short[][] creditsScript;
    String[] scriptTexts;
    boolean scriptRunning;
    boolean textActive;
    short selectedSlot1;
    short pendingX;
    short markerX;
    short markerY;
    short highlightX;
    short highlightY;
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
    public final byte screenId;
    public final byte tabSide;
    public final byte columnSpacing;
    short cursor;
    static boolean paused;
    int wrapCount;
    static boolean debugEnabled;
    int stepTimer;
    byte[][] sizeTable;
    int lastIndex;
    short[][] bullets;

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
        frameCount = 0;
        animFrame = 0;
        animTicks = 0;
        inputBlockDepth = 0;
        paintReady = false;
        // Each of these two-row arrays gets its outer array here; the rows themselves stay null.
        pageChars = new char[2][];
        frameDelay = 15;
        // Both line arrays are private and fixed at class load.
        creditLines = new String[] { "\u5f00\u53d1\uff1a", "\u793a\u4f8b\u6e38\u620f", "\u5de5\u4f5c\u5ba4", "\u5ba2\u670d\u7535\u8bdd\uff1a", "000-00000000", "E-mail\uff1a", "support@", "mail.example" };
        helpLines = new String[] { "[\u6545\u4e8b\u80cc\u666f]", "\u8840\u73b2\u73d1\uff0c\u4ed9\u754c\u81f3\u5b9d", "\uff0c\u4ff1\u4e94\u884c\u7075\u6c14\uff0c\u5408", "\u4e07\u7269\u4e4b\u7cbe\u3002\u6bcf\u65f6\u9694", "\u767e\u5e74\uff0c\u8d50\u4e88\u51e1\u4eba\u754c", "\uff0c\u6709\u7f18\u8005\uff0c\u81ea\u53ef\u5f97", "\u4e4b\u2026\u2026", "[\u64cd\u4f5c\u4ecb\u7ecd]", "\u65b9\u5411\u4e0a\u952e/\u6570\u5b572\u952e", "-\u89d2\u8272\u4e0a\u79fb", "\u65b9\u5411\u4e0b\u952e/\u6570\u5b578\u952e", "-\u89d2\u8272\u4e0b\u79fb", "\u65b9\u5411\u5de6\u952e/\u6570\u5b574\u952e", "-\u89d2\u8272\u5de6\u79fb", "\u65b9\u5411\u53f3\u952e/\u6570\u5b576\u952e", "-\u89d2\u8272\u53f3\u79fb", "\u786e\u5b9a\u952e/\u6570\u5b575\u952e\uff1a", "-\u786e\u5b9a\u9009\u62e9", "\u5de6\u8f6f\u952e\uff1a", "-\u5c5e\u6027\u83dc\u5355/\u8df3\u8fc7", "\u53f3\u8f6f\u952e\uff1a", "-\u673a\u80fd\u6216\u8fd4\u56de", "*\u53f7\u952e\uff1a", "-\u67e5\u770b\u4efb\u52a1/\u5e2e\u52a9", "\u6218\u6597\u4e2d0\u53f7\u952e\uff1a", "-\u81ea\u52a8\u6218\u6597\u5feb\u6377\u952e", "3\u53f7\u952e\uff1a", "-\u9886\u53d6\u793c\u7269" };
        loaded = false;
        screenMode = 1;
        dialogChars = new char[2][];
        itemNames = new char[2][];
        // Must be set before the three per-slot arrays below. Otherwise they would be sized from
        // the default 0 and have no rows.
        slotCount = 2;
        // With slotCount at 2, this yields two rows of four bytes each, all 0.
        flags = new byte[instance.slotCount][4];
        // The outer arrays have one entry per slot, but each inner array is null until it is
        // assigned.
        levelIcons = new byte[instance.slotCount][];
        iconIndices = new byte[instance.slotCount][];
        scrollDelay = 15;
        chargeTime = 0;
        // Both start at -1, the value of VALUE_NONE, which lies outside any valid array index.
        hoverIndex = -1;
        hoverTarget = -1;
        paused = false;
        debugEnabled = false;
    }

}
