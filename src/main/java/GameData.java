/**
 * Static tables shared by the game: the ones the loaders fill (tasks, fighters and the frame tables
 * of map sprites, battle units and effects) and the fixed ones for panels, bars, map props and hero
 * growth. Rect rows are {x, y, w, h}; frame groups hold 5-byte module records {rect, dx, dy,
 * dx when flipped, transform}; frame lists hold 7-byte frame records as in the `_m` tables.
 */
public final class GameData {
    // Filled by GameScreen.loadTasks from /task.txt: one row of tokens per task, [0] the name and
    // [1] the description. The task list shows both.
    static String[][] taskTexts;

    // Filled by GameScreen.loadFighterData from /fighter.dat, indexed by fighter type (0..2 are
    // the heroes) and read by Unit.setUnitType. fighterMaxHp is the maximum HP and fighterSkills
    // the AI's skill codes.
    static String[] fighterNames;
    static int[] fighterMaxHp;
    static short[][] fighterStats;
    static byte[][] fighterSkills;

    // Map sprites s0..s66 (loadDataPart steps 3-6): rects, frame groups and frame lists.
    static byte[][][] frameRects;
    static byte[][][] frameModules;
    static byte[][][][] actionFrames;

    // Battle units f0..f35 (steps 8-11), indexed by a fighter's typeId.
    static byte[][][] fxRects;
    static byte[][][] fxIndices;
    static byte[][][][] animations;

    // Effects e0..e62 (steps 12-15), drawn by EffectPlayer.
    static byte[][][] eRects;
    static byte[][][] eIndices;
    static byte[][][][] eSeqs;

    // Talent ids of the 15 talent slots (3 columns by 5 rows) of each hero; talent.dat must hold
    // every id used here.
    static byte[][] unitSkills = {
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14},
            {15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29},
            {30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44}};

    // Equipment kind (EquipData.equipType) that each hero may wear in each body slot: weapon
    // (kinds 0, 1, 5), clothing (2, 3), ring and trinket (both 4), as Unit's stat sums read them.
    static byte[][] slotEquipTypes = {{0, 2, 4, 4}, {1, 3, 4, 4}, {5, 2, 4, 4}};

    // Per fighter type: [0] x offset and [1] height of the head point (status icons and the
    // battle cursor), [2] x offset and [3] width of the shadow.
    static byte[][] cursorOffsets = new byte[36][];
    static {
        for (int i = 0; i < cursorOffsets.length; i++) {
            cursorOffsets[i] = new byte[]{0, 40, 0, 24};
        }
    }

    // Panel slices for GameView.drawPanelFrame: [0] corner, [1] horizontal edge, [2] vertical
    // edge.
    static byte[][] panelFrames = {{0, 0, 8, 8}, {8, 0, 8, 8}, {0, 8, 8, 8}};
    // Button slices for GameView.drawFrameFooter (image 193): [0] end cap, [1] middle.
    static byte[][] buttonFrames = {{0, 0, 8, 20}, {8, 0, 8, 20}};

    // Bar frames on image 38: [0] and [1] the small card bars, [2] and [3] the wide bars.
    static byte[][] barClips = {{0, 0, 51, 8}, {0, 0, 51, 8}, {0, 16, 68, 10}, {0, 16, 68, 10}};
    // The five sparkle frames on image 183 beside the energy gauge, and their offsets ([0] left,
    // [3] down).
    static byte[][] sparkleClips = {{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}, {48, 0, 16, 16}, {64, 0, 16, 16}};
    static byte[][] sparkleOffsets = {{8, 0, 0, 0}, {8, 0, 0, 0}, {8, 0, 0, 0}, {8, 0, 0, 0}, {8, 0, 0, 0}};

    // Map particles (mode 2, image 230): four frames for each of the two kinds.
    static int[][] particleRects = {{0, 0, 4, 4}, {4, 0, 4, 4}, {8, 0, 4, 4}, {12, 0, 4, 4},
            {0, 4, 4, 4}, {4, 4, 4, 4}, {8, 4, 4, 4}, {12, 4, 4, 4}};

    // Animated map objects. Every frame group holds one module (rect 0 at the anchor) and every
    // frame record is zero. props: objects 6-8 (frames 0..18); figure: object 53 (frames 0..9);
    // glow: object 54's glow on image 89 (frames 0..1).
    static byte[][] propModules = new byte[19][5];
    static byte[][] propFrames = {{0, 0, 16, 16}};
    static byte[][] propFrameRects = new byte[19][7];
    static byte[][] figureModules = new byte[10][5];
    static byte[][] figureFrames = {{0, 0, 16, 16}};
    static byte[][] figureFrameRects = new byte[10][7];
    static byte[][] glowModules = new byte[2][5];
    static byte[][] glowFrames = {{0, 0, 16, 16}};
}
