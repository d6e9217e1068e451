/*
 * Loads a layered tile map and its list of placed objects, keeps a camera clamped to the map, and
 * draws tiles, objects, a cursor and weather effects through Painter, passing a depth value with
 * each draw. setConfig fills the level fields first. init then clears old data, creates the
 * offscreen tile buffer, reads the map pack entry with its tile images, and reads the object rows.
 * Each paint refreshes only the newly exposed buffer tiles, copies the wrapped buffer to the
 * screen, then draws objects and the cursor. Camera position, map size, tile data and particle
 * arrays are static, so every instance and the static effect methods share them.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMap {
    /**
     * Set by the constructor and used for camera clamping, buffer sizing, tile spans and minimap
     * placement.
     */
    static int screenWidth;
    static int screenHeight;

    /**
     * Overwritten by every layer that loadMap reads. ensureBuffer sets both to 16 only while the
     * buffer is first created, and init calls it before loadMap, so the map file's values win but
     * the buffer is sized for 16-pixel tiles.
     */
    static byte tileWidth;
    static byte tileHeight;
    /**
     * Entry 0 is the column count and entry 1 the row count of the last layer read; tile bytes are
     * stored column by column, so a cell's index is column * mapSize[1] + row.
     */
    static int[] mapSize = new int[2];
    /**
     * World-pixel position of the view's top-left corner; setCameraFromTarget and followTarget
     * keep it between 0 and the map's pixel size minus the screen size.
     */
    static int cameraX;
    static int cameraY;
    static GameScreen gameScreen;
    /**
     * Fixed depth for objects whose objectTable depth mode is -1, used instead of a value derived
     * from their y.
     */
    public static final short DEPTH_BEHIND = 20;
    public static final short SHORT_ITEM_B = 30;
    public static final short SHORT_ITEM_C = 31;
    /**
     * Fixed depth for objects with depth mode 1; drawTileLayer also uses 2000 for overlay tiles of
     * kind 1.
     */
    public static final short DEPTH_ABOVE = 2000;
    public static final short SHORT_SCORE_A = 5000;
    public static final short SHORT_SCORE_B = 9000;
    public static final short SHORT_ID_A = 10;
    public static final short SHORT_ID_B = 20;
    public static final short SHORT_MAX_DIST = 350;
    public static final short SHORT_GAP = 40;
    public static final short SHORT_LIMIT = 3000;

    /**
     * Resolved from config[0]; it selects the paint branch (0, 13, 14 or the tiled world view) and
     * names the object file that loadObjects reads.
     */
    short mapKind;
    short scrollSpeed;
    /**
     * Passed to ScriptInterpreter.resolveString to get the map's entry name inside the map pack.
     */
    short mapNameRef;
    static short pauseTicks;
    short levelFlag;
    /**
     * Chooses which extra images loadStageImages requests (0 or 1).
     */
    static short weatherType;
    short bgColorIndex;
    short spawnCount;
    /**
     * Selects the effect that updateEffects runs: 1 sparkles, 2 rain, 3 and 4 drifting flakes,
     * with 3 also drawing a column of overlay images.
     */
    static short effectType;

    public static final byte BYTE_MODE_A = 0;
    public static final byte BYTE_MODE_B = 1;
    public static final byte BYTE_MODE_C = 2;
    public static final byte BYTE_MODE_D = 3;
    /**
     * Depth mode 0 sorts an object by its base line, giving depth y + 31.
     */
    public static final byte DEPTH_MODE_SORTED = 0;
    public static final byte DEPTH_MODE_ABOVE = 1;
    public static final byte BYTE_KIND_C = 2;
    public static final byte BYTE_KIND_D = 3;
    public static final byte BYTE_KIND_E = 4;
    public static final byte BYTE_KIND_F = 5;
    public static final byte BYTE_KIND_G = 6;
    // id, image, anchor x, anchor y, hit width, hit height, depth mode
    short[][] objectTable = {{-1, 60, -16, 0, 48, 32, 0}, {1, 61, -16, 0, 48, 32, 0}, {2, 72, -16, 0, 48, 32, 0},
            {3, 83, 0, 0, 48, 32, 0}, {4, 91, 0, 0, 48, 48, 0}, {5, 93, 0, 0, 32, 64, 0}, {6, 99, 0, 0, 32, 16, 0},
            {7, 99, 0, 0, 32, 16, 0}, {8, 99, 0, 0, 32, 16, 0}, {9, 102, 0, 0, 16, 16, 0}, {10, 62, 0, 0, 0, 0, 1},
            {11, 63, 0, 0, 0, 0, 1}, {12, 64, 0, 0, 0, 0, 1}, {13, 65, 0, 0, 0, 0, 1}, {14, 66, 0, 0, 0, 0, 1},
            {15, 67, 0, 0, 0, 0, 1}, {16, 68, 0, 0, 0, 0, 1}, {17, 69, 0, 0, 32, 64, 1}, {18, 70, 0, 0, 32, 64, 1},
            {19, 71, 0, 0, 32, 64, 1}, {20, 73, 0, 0, 32, 64, 1}, {21, 74, 0, 0, 16, 48, -1}, {22, 75, 0, 0, 0, 0, 0},
            {23, 76, 0, 0, 0, 0, 0}, {24, 77, 0, 0, 0, 0, 0}, {25, 78, 0, 0, 32, 16, 0}, {26, 79, 0, 0, 32, 16, 0},
            {27, 80, 0, 0, 32, 26, 0}, {28, 81, 0, 0, 32, 16, 0}, {29, 82, 0, 0, 64, 80, 0}, {30, 84, 0, 0, 32, 16, 0},
            {32, 85, 0, 0, 0, 0, 0}, {33, 85, 0, 0, 0, 0, 0}, {34, 85, 0, 0, 0, 0, 0}, {35, 85, 0, 0, 0, 0, 0},
            {36, 85, 0, 0, 0, 0, 0}, {37, 85, 0, 0, 0, 0, 0}, {38, 85, 0, 0, 0, 0, 0}, {39, 85, 0, 0, 0, 0, 0},
            {40, 85, 0, 0, 0, 0, 0}, {41, 85, 0, 0, 0, 0, 0}, {42, 85, 0, 0, 0, 0, 0}, {43, 85, 0, 0, 0, 0, 0},
            {44, 85, 0, 0, 0, 0, 0}, {45, 85, 0, 0, 0, 0, 0}, {46, 85, 0, 0, 0, 0, 0}, {47, 85, 0, 0, 0, 0, 0},
            {48, 85, 0, 0, 0, 0, 0}, {49, 85, 0, 0, 0, 0, 0}, {50, 85, 0, 0, 0, 0, 0}, {51, 85, 0, 0, 0, 0, 0},
            {52, 85, 0, 0, 0, 0, 0}, {53, 94, 0, 0, 16, 7, 0}, {54, 95, 0, 0, 96, 80, -1}, {55, 85, 0, 0, 0, 0, 0},
            {56, 96, 4, -8, 0, 0, 0}, {57, 85, 0, 0, 0, 0, 0}, {58, 97, -16, 0, 32, 32, 0}, {59, 98, 0, 0, 0, 0, 0}};
    /**
     * Rows read by loadObjects; drawObjects and hitTestObject read each row as id, x, y and flip,
     * and look the id up in objectTable.
     */
    static short[][] objects;
    int[][] ringTable = {{0,0,26,90}, {26,13,39,73}, {65,15,35,75}};
    int[][] trackTable = {{0,0,16,7}, {0,8,16,6}, {1,14,13,9}, {16,0,9,13}};
    /**
     * Source rectangles (x, y, width, height) in image 88 for four spring frames; springOffsets
     * gives each frame its own shift left and up so frames of different size stay aligned.
     */
    int[][] springTable = {{0,0,14,23}, {14,0,19,31}, {33,0,22,38}, {55,0,29,46}};
    int[][] springOffsets = {{0,0}, {5,4}, {8,7}, {14,12}};
    byte[] unusedBytes;
    byte[] slotTable = {0,1,2,1};
    /**
     * Added to an object's list position to choose one of the id-53 animation sequences; it starts
     * at 4 and is redrawn from gameScreen.randomRange(1, 5) whenever a sequence ends.
     */
    int figureVariant = 4;
    /**
     * Incremented once per drawObjects call and set back to 0 whenever an id-54 object is drawn
     * with effects off, so it measures how long effects have stayed on.
     */
    int frameCounter;
    /**
     * Six source rectangles in image 85 per animation frame, three frames in all. Within a group,
     * offsets 3, 4 and 5 are the left, middle and right base pieces, 0 the top row, 1 a 32-pixel
     * body piece and 2 the piece that closes a body whose height is not a multiple of 32.
     */
    int[][] frameTable = {{0,0,16,32}, {0,33,16,32}, {0,33,16,16}, {50,0,16,16}, {70,0,16,16}, {95,0,16,16}, {17,0,16,32}, {17,33,16,32}, {17,33,16,16}, {50,17,16,16}, {66,17,16,16}, {95,17,16,16}, {34,0,16,32}, {34,33,16,32}, {34,33,16,16}, {50,34,16,16}, {66,34,16,16}, {95,34,16,16}};
    /**
     * When set, paint fills the screen through gameScreen.fillScreen and draws no map, objects or
     * cursor.
     */
    static boolean pausedFlag;
    // Read by GameScreen.paint to skip the weather layer; nothing sets it.
    static boolean hideForeground;
    /**
     * The most pixels followTarget moves the camera on each axis per call.
     */
    public static byte scrollStep = 10;
    /**
     * Screen position at which the followed target should sit; init sets it to the screen centre,
     * 20 pixels lower on y.
     */
    int offsetX;
    int offsetY;

    /**
     * When true, followTarget runs the pending callback once the camera has settled on its target.
     */
    static boolean callbackPending;
    /**
     * Script interpreter waiting on a camera move; runPendingCallback hands it pendingArg through
     * completeCommand and then forgets it.
     */
    static ScriptInterpreter pendingCallback;
    static int pendingArg;

    /**
     * Pixel size of one map cell on the minimap.
     */
    int tileDrawSize = 2;
    /**
     * Minimap colours: 0 for passable cells, 1 for blocked cells, 2 for the current NPC.
     */
    int[] palette = {12376749, 0, 16711680, 65283};
    static boolean showMinimap = false;

    /**
     * One byte per cell per layer, column by column; -1 marks an empty cell, bits 0-5 hold the
     * image index and bits 6-7 the transform.
     */
    static byte[][] tileData;
    /**
     * Flags for each tile image of each layer, read with Painter.testBit: a clear bit 15 makes the
     * tile blocking, and on layer 1 bits 14 and 13 select the overlay kind.
     */
    static short[][] tileFlags;
    /**
     * Image names per layer, handed to Painter.loadTileImages after the map is read.
     */
    static String[][] tileNames;
    static int layerCount;

    /**
     * Offscreen tile cache used as a ring buffer: a world pixel (x, y) lives at (x mod
     * bufferWidth, y mod bufferHeight), so scrolling only redraws newly exposed tiles.
     */
    Image bufferImage;

    int bufferWidth;

    int bufferHeight;
    /**
     * When set, the next drawWorldView redraws the whole visible tile range into the buffer before
     * any scroll handling.
     */
    boolean bufferDirty;
    /**
     * bufferTileX and bufferTileY are the first column and row currently held in the buffer;
     * bufferEndX and bufferEndY are the last ones, inclusive.
     */
    int bufferTileX;
    int bufferTileY;
    int bufferEndX;
    int bufferEndY;
    Graphics bufferGraphics;



    /**
     * The cursor is drawn only while GameScreen.sceneToLoad equals this value; -1 hides it.
     */
    static int cursorScene = -1;
    static int cursorX;
    static int cursorY;
    /**
     * Parallel arrays of particleCount entries built by initParticles: position, velocity, a kind
     * that picks the look, and a life count for modes 1 and 2.
     */
    public static short[][] particlePos;
    public static byte[][] particleVel;
    public static byte[] particleKind;
    public static short[] particleLife;
    /**
     * 1 draws line streaks, 2 animated image rectangles, 3 sprites recycled at the left of the
     * view.
     */
    static int particleMode;
    static int particleVelX;
    static int particleVelY;
    static int particleCount;
    /**
     * Remaining draw calls for particles; 0 stops both updating and drawing, and a negative value
     * keeps them running until cleared.
     */
    static int effectTimer;
    /**
     * Image ids for mode-3 particles, indexed by particleKind.
     */
    static short[] spriteIds = {185, 186, 187};

    /**
     * Each row holds x and y relative to the camera, then the x and y step applied per draw.
     */
    static int[][] snowFlakes;
    /**
     * Shared by sparkles and rain: while it is 0 the next update first builds the effect's arrays,
     * and each update then increases it.
     */
    int animCounter;

    short[][] sparkles;
    int sparkleCount;

    byte[] sparkleFrames;
    static byte[][] rainFrames;

    /**
     * Number of rain drops in rainPos and rainVel; fixed at 12 by the constructor.
     */
    public final byte maxDrops;
    int[][] rainPos;

    byte[][] rainVel;

    /**
     * Stores the shared screen size and screen and puts the camera at the origin; no map is loaded
     * until init.
     */
    public GameMap(GameScreen screen, int screenWidth, int screenHeight) {
        maxDrops= 12;
        // The screen size and gameScreen are static and shared by every instance.
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        setCameraOrigin(0, 0);
        gameScreen = screen;
    }

    /**
     * Drops the tile arrays and effect state; layerCount and mapSize keep their old values until
     * the next loadMap.
     */
    public void resetMapData() {
        tileData = null;
        tileFlags = null;
        tileNames = null;
        clearParticles();
        clearEffects();
    }

    /**
     * Needs at least seven entries. Entries 0, 3, 4 and 5 go through
     * ScriptInterpreter.resolveValue, so they may be script references; entries 1, 2 and 6 are
     * stored as given.
     */
    public void setConfig(short config[])
    {
        mapKind = (short) ScriptInterpreter.resolveValue(config[0]);
        scrollSpeed = config[1];
        mapNameRef = config[2];
        effectType = (short) ScriptInterpreter.resolveValue(config[3]);
        weatherType = (short) ScriptInterpreter.resolveValue(config[4]);
        pauseTicks = (short) ScriptInterpreter.resolveValue(config[5]);
        levelFlag = config[6];
    }

    static public void setCameraOrigin(int x, int y) {
        GameMap.cameraX = x;
        GameMap.cameraY = y;
    }

    /**
     * For each placed object, finds its objectTable row by id, derives a depth from the row's
     * depth mode, then draws it by id; objects whose id has no row are skipped.
     */
    public void drawObjects() {
        if (objects == null)
            return;
        if (++frameCounter > Integer.MAX_VALUE)
            frameCounter = Integer.MAX_VALUE;
        // Every animation indexes its frame list with tick % length, so all objects share one
        // clock; with tick 13 and the list {0,0,1,1,2,2}, 13 % 6 = 1 selects frame 0.
        int tick = GameMIDlet.frameCount;
        for (int i = 0; i < objects.length ; i ++) {
            short id = objects[i][0];
            short x = objects[i][1];
            short y = objects[i][2];
            byte flip = (byte) objects[i][3];
            int cfgIndex = findObjectIndex(id);

            if (cfgIndex != -1){
                short anchorX = objectTable[cfgIndex][2];
                short anchorY = objectTable[cfgIndex][3];
                short imgId = objectTable[cfgIndex][1];
                short depthMode = objectTable[cfgIndex][6];
                // With y = 100, mode 0 gives 131, mode 1 gives 2000, mode -1 gives 20, and any
                // other mode keeps 100.
                short depth = y;
                switch(depthMode)
                {
                    case -1:depth = DEPTH_BEHIND; break;
                    case DEPTH_MODE_SORTED:depth = (short)(y + 31); break;
                    case DEPTH_MODE_ABOVE:depth = DEPTH_ABOVE; break;
                    default:break;
                }
                // These tests use the table row, not the id: rows 23 and 24 hold ids 23 and 24,
                // but row 53 holds id 54 because the ids skip 31.
                if(cfgIndex == 23 || cfgIndex == 24) depth = (short)(y+64);
                if(cfgIndex==53)
                    depth = (short)(y-80);

                // Cases match the object's id, read back from its table row.
                switch (objectTable[cfgIndex][0]) {
                    case 6:    {
                            // Thirty-two ticks per loop, four ticks per frame, indexing
                            // propFrames.
                            byte[] frames = { 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 1, 1, 1, 1, 0, 0, 0, 0, 3, 3, 3, 3, 4, 4, 4, 4, 3, 3, 3, 3};
                            Painter.drawFrame(imgId, GameData.propModules, GameData.propFrames, x, y, frames[tick % frames.length], flip == 1, depth);
                        }
                        break;
                    case 7:                    {
                            byte[] frames = { 5, 5, 5, 5, 6, 6, 6, 6, 7, 7, 7, 7, 8, 8, 8, 8, 9, 9, 9, 9, 10, 10, 10, 10, 11, 11, 11, 11};
                            // Each frame is placed at x + 16 minus entry 3 of its propFrameRects
                            // row, so frames of different extent keep one edge at the same place.
                            int step = tick % frames.length;
                            if (step < frames.length)
                                Painter.drawFrame(imgId, GameData.propModules, GameData.propFrames, x + 16 - GameData.propFrameRects[frames[step]][3], y, frames[step], flip == 1, depth);
                        }
                        break;
                    case 8:                    {
                            byte[] frames = { 12, 12, 12, 12, 13, 13, 13, 13, 14, 14, 14, 14, 15, 15, 15, 15, 16, 16, 16, 16, 17, 17, 17, 17, 18, 18, 18, 18};
                            int step = tick % frames.length;
                            if (step < frames.length)
                                Painter.drawFrame(imgId, GameData.propModules, GameData.propFrames, x + 16 - GameData.propFrameRects[frames[step]][3], y, frames[step], flip == 1, depth);
                        }
                        break;
                    case 10:
                    case 11:
                    // Ids 10 to 12 draw at x and ids 13 to 16 at x + 8, each through drawTriple.
                    case 12:                        drawTriple(x, y, flip, depth, imgId);                    break;
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                        drawTriple(x+8, y, flip, depth, imgId);                        break;
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                        // Two copies of image 101, the second 16 pixels right with flip 1, then
                        // the object's own image centred over the pair at x + anchorX + 16 and 10
                        // pixels higher.
                        Painter.drawImage(101, x+anchorX, y+anchorY, 36, flip, depth);
                        Painter.drawImage(101, x+anchorX+16, y+anchorY, 36, (byte)1, depth);
                        Painter.drawImage(imgId, x+anchorX+16 - Painter.getImage(imgId).getWidth()/2, y+anchorY-10, 36, flip, depth);                        break;
                    case 22:                    {
                            byte[] frames = {0, 0, 1, 1, 2, 2};
                            Painter.drawImage(imgId, x + anchorX + 16, y + anchorY - 26, 36, flip, depth);
                            // Frame f selects the 24 by 21 region starting at x = f * 25 in image
                            // 86, placed over the object's image.
                            Painter.drawRegion(86, x + anchorX - 5 + 16, y + anchorY + 18 - 26, frames[tick % frames.length] * 25, 0, 24, 21, 36, flip, depth);
                        }
                        break;
                    case 23:                    {
                            byte[] frames = {0, 0, 1, 1, 2, 2};
                            // Frame f selects an 8 by 11 region at x = f * 8; id 23 sits 4 pixels
                            // below the anchor and id 24 only 2.
                            Painter.drawRegion(imgId, x+anchorX, y + anchorY+4, frames[tick % frames.length]*8, 0,8, 11, 36, flip, depth);
                        }
                        break;
                    case 24:                    {
                            byte[] frames = {0, 0, 1, 1, 2, 2};
                            Painter.drawRegion(imgId, x+anchorX, y + anchorY+2, frames[tick % frames.length]*8, 0,8,11, 36, flip, depth);
                        }
                        break;
                    case 25:
                    case 26:
                    case 29:
                        // The image followed by a flip-1 copy placed one image width further
                        // right.
                        Painter.drawImage(imgId, x+anchorX, y+anchorY, 36, flip, depth);
                        Painter.drawImage(imgId, x+anchorX +  Painter.getImage(imgId).getWidth(), y+anchorY, 36, (byte)1, depth);
                        break;
                    case 28:                    {
                            byte[] frames = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 1, 1, 1, 1, 1};
                            Painter.drawImage(imgId, x + anchorX, y + anchorY, 36, flip, depth);
                            // The list has 21 entries, so tick % 21 equals tick % frames.length;
                            // both overlays in image 87 step 8 pixels down per frame.
                            Painter.drawRegion(87, x+anchorX+8, y+anchorY-34, 0, frames[tick%21]*8, 15, 8, 36, flip, depth);
                            Painter.drawRegion(87, x+anchorX+18, y+anchorY-18, 16, frames[tick%frames.length]*8, 6, 8, 36, flip, depth);
                        }
                        break;
                    case 32:                    {
                        byte[] frames = {0, 0, 1, 1, 2, 2};
                        // Ids 32 to 57 that reach drawPlatform differ only in offset, width,
                        // height and edge flags; all use the same three-frame loop.
                        drawPlatform(x + anchorX, y + anchorY, 160, 112, false, true, false, flip, depth, frames[tick % frames.length]);
                    }
                        break;
                    case 33:   {
                        byte[] frames = {0, 0, 1, 1, 2, 2};
                        drawPlatform(x + anchorX, y + anchorY, 80, 112, true, true, true, flip, depth, frames[tick % frames.length]);
                    }
                        break;
                    case 34:   {
                        byte[] frames = {0, 0, 1, 1, 2, 2};
                        drawPlatform(x + anchorX, y + anchorY, 64, 192, false, false, false, flip, depth, frames[tick % frames.length]);
                    }
                        break;
                    case 35:   {
                        byte[] frames = {0, 0, 1, 1, 2, 2};
                        drawPlatform(x + anchorX, y + anchorY - 32, 48, 64, false, false, false, flip, depth, frames[tick % frames.length]);
                    }
                        break;
                    case 36:   {
                        byte[] frames = {0, 0, 1, 1, 2, 2};
                        drawPlatform(x + anchorX, y + anchorY - 32, 32, 64, false, false, false, flip, depth, frames[tick % frames.length]);
                    }
                        break;
                    case 37:   {
                        byte[] frames = {0, 0, 1, 1, 2, 2};
                        drawPlatform(x + anchorX, y + anchorY + 16, 48, 128, false, false, false, flip, depth, frames[tick % frames.length]);
                    }
                        break;
                    case 38: {
                        byte[] frames = {0, 0, 1, 1, 2, 2};
                        drawPlatform(x + anchorX, y + anchorY + 48, 32, 160, false, false, false, flip, depth, frames[tick % frames.length]);
                    }
                           break;
                    case 39:   {
                        byte[] frames = {0, 0, 1, 1, 2, 2};
                        drawPlatform(x + anchorX, y + anchorY, 96, 144, true, true, true, flip, depth, frames[tick % frames.length]);
                    }
                        break;
                    case 40:   {
                        byte[] frames = {0, 0, 1, 1, 2, 2};
                        drawPlatform(x + anchorX, y + anchorY, 64, 240, false, false, false, flip, depth, frames[tick % frames.length]);
                    }
                        break;
                    case 41: {
                        byte[] frames = {0, 0, 1, 1, 2, 2};
                        drawPlatform(x + anchorX, y + anchorY, 48, 416, false, false, false, flip, depth, frames[tick % frames.length]);
                    }
                           break;
                    case 42: {
                        byte[] frames = {0, 0, 1, 1, 2, 2};
                        drawPlatform(x + anchorX, y + anchorY, 96, 112, true, true, true, flip, depth, frames[tick % frames.length]);
                    }
                           break;
                    case 43:   {
                        byte[] frames = {0, 0, 1, 1, 2, 2};
                        drawPlatform(x + anchorX, y + anchorY, 48, 256, false, false, false, flip, depth, frames[tick % frames.length]);
                    }
                        break;
                    case 44: {
                        byte[] frames = {0, 0, 1, 1, 2, 2};
                        drawPlatform(x + anchorX, y + anchorY + 32, 32, 208, false, false, false, flip, depth, frames[tick % frames.length]);
                    }
                           break;
                    case 45:   {
                        byte[] frames = {0, 0, 1, 1, 2, 2};
                        drawPlatform(x + anchorX, y + anchorY, 80, 112, true, true, true, flip, depth, frames[tick % frames.length]);
                    }
                        break;
                    case 46: {
                        byte[] frames = {0, 0, 1, 1, 2, 2};
                        drawPlatform(x + anchorX, y + anchorY, 48, 128, false, true, true, flip, depth, frames[tick % frames.length]);
                    }
                           break;
                    case 47:   {
                        byte[] frames = {0, 0, 1, 1, 2, 2};
                        drawPlatform(x + anchorX, y + anchorY, 48, 128, true, true, false, flip, depth, frames[tick % frames.length]);
                    }
                        break;
                    case 48:   {
                        byte[] frames = {0, 0, 1, 1, 2, 2};
                        drawPlatform(x + anchorX, y + anchorY, 80, 112, true, true, true, flip, depth, frames[tick % frames.length]);
                    }
                        break;
                    case 49:   {
                        byte[] frames = {0, 0, 1, 1, 2, 2};
                        drawPlatform(x + anchorX, y + anchorY, 96, 128, true, true, true, flip, depth, frames[tick % frames.length]);
                    }
                        break;
                    case 50:  {
                        byte[] frames = {0, 0, 1, 1, 2, 2};
                        drawPlatform(x + anchorX, y + anchorY, 64, 144, true, true, true, flip, depth, frames[tick % frames.length]);
                    }
                           break;
                    case 51:   {
                        byte[] frames = {0, 0, 1, 1, 2, 2};
                        drawPlatform(x + anchorX, y + anchorY, 80, 128, true, true, true, flip, depth, frames[tick % frames.length]);
                    }
                        break;
                    case 52:  {
                        byte[] frames = {0, 0, 1, 1, 2, 2};
                        // Id 52 passes y - 200 as its depth instead of the value computed above.
                        drawPlatform(x + anchorX, y + anchorY, 112, 112, false, true, true, flip, (short) (y - 200), frames[tick % frames.length]);
                    }
                           break;
                    case 53:                   {
                            byte[] frames;
                            // The variant depends on the object's list position plus figureVariant,
                            // so neighbouring figures animate out of step.
                            if ((i + figureVariant) % 3 == 0)
                                frames = new byte[]{0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 5, 5, 7, 7, 7, 7, 7, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 8, 8, 8, 9, 9, 0};
                            else if ((i + figureVariant) % 3 == 1)
                                frames = new byte[]{0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0};
                            else if ((i + figureVariant) % 3 == 2)
                                frames = new byte[]{0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 5, 5, 7, 7, 7, 7, 7, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 8, 8, 8, 9, 9, 0};
                            else
                                frames = new byte[]{0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0};
                            // With list position i = 2 and figureVariant = 4, (2 + 4) % 3 = 0
                            // picks the first sequence.
                            int step = tick % frames.length;
                            if (step < frames.length)
                                Painter.drawFrame(imgId, GameData.figureModules, GameData.figureFrames, x + anchorX - GameData.figureFrameRects[frames[step]][3], y + anchorY - GameData.figureFrameRects[frames[step]][5], frames[step], false, 0);
                            // pick a new animation variant once the sequence ends
                            if (step == 51)
                            {
                                // Every sequence has 52 entries, so step 51 is its last tick;
                                // figureVariant is shared, so any id-53 object reaching that tick
                                // rerolls it for all of them.
                                figureVariant = gameScreen.randomRange(1, 5);
                                int counter = 0;
                            }
                        }
                        break;
                    case 54:                   {
                            Painter.drawImage(imgId, x+anchorX, y+anchorY, 36, flip, depth);
                            Painter.drawImage(imgId, x+anchorX+48, y+anchorY, 36, (byte) 1, depth);
                            if (gameScreen.effectsOn) {
                                byte[] glowFrames = {0, 0, 1, 1};
                                // Stages build up while effects stay on. The glow appears after 1
                                // pass, the extra regions after 30, and the spawned effects after
                                // 60, on every sixth animFrame. Turning effects off resets the
                                // count.
                                if (frameCounter >0)
                                    Painter.drawFrame( 89,  GameData.glowModules,  GameData.glowFrames, x+21, y-44, glowFrames[tick % glowFrames.length], false, depth);
                                byte[] springFrames = {0, 0, 1, 1, 2, 2, 3, 3};
                                // An eight-tick loop through four spring frames; one copy with the
                                // object's flip and one with flip 1 on the opposite side, each
                                // shifted by that frame's springOffsets pair.
                                Painter.drawImageRect(88, x+anchorX + 25 + 7 -  springOffsets[springFrames[tick % springFrames.length]][0] + 2, y+anchorY-50- springOffsets[springFrames[tick % springFrames.length]][1] -2,
                                         springTable[springFrames[tick % springFrames.length]], 20, flip, depth);
                                Painter.drawImageRect(88, x+anchorX + 25 -7+28 +2, y+anchorY-50- springOffsets[springFrames[tick % springFrames.length]][1] - 2,
                                         springTable[springFrames[tick % springFrames.length]], 20, (byte) 1, depth);
                                if (frameCounter > 30) {
                                    // Six x and y offsets from the object; animFrame % 6 / 2
                                    // yields 0, 1 or 2, so animFrame 5 selects the 16-pixel-wide
                                    // region at x 32.
                                    short trees[][] = {{-64,-43},{144,-43},{-48,-107},{128,-107},{0,-123},{80,-123}};
                                    for (int j=0;j<trees.length;j++)
                                        Painter.drawRegion(337, x + trees[j][0], y + trees[j][1], 16*(GameView.animFrame%6/2),0,16,33, 20, (byte)0, depth);
                                }
                                if (frameCounter > 60 && (GameView.animFrame%6==0)) {
                                    // Effects 55, 56 and 57 each play twice, with the fourth
                                    // argument 0 for the left copy and 1 for the mirrored right
                                    // copy.
                                    EffectPlayer.play(x-35-16, y-46+16, 55, 0, depth);
                                    EffectPlayer.play(x-35+165+16, y-46+16, 55, 1, depth);
                                    EffectPlayer.play(x-32+13-16, y-91-1, 56, 0, depth);
                                    EffectPlayer.play(x-32+13+132+16, y-91-1, 56, 1, depth);
                                    EffectPlayer.play(x+13, y-123+15, 57, 0, depth);
                                    EffectPlayer.play(x+32+13+37, y-123+15, 57, 1, depth);
                                }
                            }
                            else
                                frameCounter = 0;
                        }
                        break;
                    case 55: {
                        byte[] frames = {0, 0, 1, 1, 2, 2};
                        drawPlatform(x + anchorX, y + anchorY, 64, 112, true, true, true, flip, depth, frames[tick % frames.length]);
                    }
                           break;
                    case 56:                    {
                            byte[] frames = {0, 0, 1, 1, 0, 0, 1, 1};
                            // Frames alternate every two ticks, and the flip is 0 for the first
                            // four ticks of the eight-tick loop and 1 for the last four.
                            Painter.drawRegion(imgId, x+anchorX, y+anchorY, 26*frames[tick % frames.length], 0, 26, 46, 36, (byte)(tick % frames.length)<4?(byte)0:(byte)1, 0);
                        }
                        break;

                    case 57: {
                        byte[] frames = {0, 0, 1, 1, 2, 2};
                        drawPlatform(x + anchorX, y + anchorY, 32, 144, false, true, false, flip, depth, frames[tick % frames.length]);
                    }
                           break;
                    case 58: {
                        // Entries of -1 hide both overlays for five ticks of every 25; the base
                        // image and its mirror are always drawn.
                        byte[] frames = {0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, -1, -1, -1, -1, -1};
                        Painter.drawImage(imgId, x + anchorX + 5, y + anchorY - 2, 36, flip, depth);
                        Painter.drawImage(imgId, x + anchorX + Painter.getImage(imgId).getWidth() + 5, y + anchorY - 2, 36, (byte) 1, depth);
                        if (frames[tick % frames.length] != -1) {
                            Painter.drawRegion(90, x + anchorX + 15 + 5, y + anchorY - 45 - 2, 0, 7 * frames[tick % frames.length], 24, 7, 36, flip, depth);
                            Painter.drawRegion(92, x + anchorX + 17 + 5, y + anchorY - 64 - 2, 0, 9 * frames[tick % frames.length], 20, 9, 36, flip, depth);
                        }
                    }
                           break;
                    case 59: {
                        byte[] frames;
                        // Even list positions loop four frames, one per tick; odd positions hold
                        // each frame two ticks and then hide for two.
                        if (i % 2 == 0)
                            frames = new byte[]{0, 1, 2, 3};
                        else
                            frames = new byte[]{0, 0, 1, 1, 2, 2, 3, 3, -1, -1};
                        if ((frames[tick % frames.length] != -1)) {
                            // Frame f reads the 26 by 23 region at x = 1 + f * 27, drawn at the
                            // computed depth minus 300.
                            Painter.drawRegion(imgId, x + anchorX, y + anchorY, 1 + frames[tick % frames.length] * 27, 1, 26, 23, 36, flip, depth - 300);
                        }
                    }
                           break;
                    default:
                            // Any id without its own case is drawn as its image at the table
                            // anchor offset.
                            Painter.drawImage(imgId, x+anchorX, y+anchorY, 36, flip, depth);                        break;
                }
            }
        }
    }

    
    /**
     * Image 100 is drawn at x and again, with flip 1, 24 pixels right; imgId is centred on x + 24
     * and raised 3 pixels.
     */
    void drawTriple(int x, int y, byte flip, int depth, int imgId)
    {
        Painter.drawImage(100, x, y,36, flip, depth);
        Painter.drawImage(100, x+24, y,36, (byte)1, depth);
        Painter.drawImage(imgId, x + 24 - Painter.getImage(imgId).getWidth()/2, y -3,36, flip, depth);
    }

    
    /**
     * Builds a block from 16-pixel columns in image 85: a base row at y, a top row ending at y -
     * height + 32, and body pieces stacked downward from that top. rightFlag false with either
     * other flag set matches no branch and draws nothing.
     */
    void drawPlatform(int x, int y, int width, int height, boolean leftFlag, boolean rightFlag, boolean topFlag, byte flip, short depth, int frameIndex)
    {
        if (leftFlag && rightFlag && topFlag) {
            
            Painter.drawImageRect(85, x, y, frameTable[3+frameIndex*6], 36, flip, depth);
            
            Painter.drawImageRect(85, x + width - 16, y , frameTable[5 + frameIndex*6], 36, flip, depth);
            // With width 80, middleWidth is 48: three middle pieces at x + 16, x + 32 and x + 48,
            // and the right cap at x + 64.
            int middleWidth = width - 32;
            for (int i = 0; i < middleWidth / 16; i++)
                
                Painter.drawImageRect(85, x + 16 + i * 16, y , frameTable[4 + frameIndex*6], 36, flip, depth);
            for (int i = 0; i < middleWidth / 16; i++)
                
                Painter.drawImageRect(85, x + 16 + i * 16, y - height + 32, frameTable[0+ frameIndex*6], 36, flip, depth);
            for (int i = 0; i < middleWidth / 16; i++)

            for (int j = 0; j < (height - 48) / 32; j++) {
                    
                    Painter.drawImageRect(85, x + 16 + i * 16, y - height + 32 + j * 32, frameTable[1 + frameIndex*6], 20, flip, depth);
                    if (j == (height - 48) / 32 - 1 && (height - 48) % 32 != 0)
                        Painter.drawImageRect(85, x + 16 + i * 16, y - height + 32 + (j + 1) * 32, frameTable[2 + frameIndex*6], 20, flip, depth);
                }
        } else if (leftFlag && rightFlag && !topFlag) {
            Painter.drawImageRect(85, x, y, frameTable[3+frameIndex*6], 36, flip, depth);
            // With no right cap, width 80 gives four middle pieces from x + 16, so the row ends at
            // x + 80.
            int middleWidth = width - 16;
            for (int i = 0; i < middleWidth / 16; i++)

            Painter.drawImageRect(85, x + 16 + i * 16, y , frameTable[4 + frameIndex*6], 36, flip, depth);
            for (int i = 0; i < middleWidth / 16; i++)

            Painter.drawImageRect(85, x + 16 + i * 16, y - height + 32, frameTable[0+ frameIndex*6], 36, flip, depth);
            for (int i = 0; i < middleWidth / 16; i++)
                for (int j = 0; j < (height - 48) / 32; j++) {

                    Painter.drawImageRect(85, x + 16 + i * 16, y - height + 32 + j * 32, frameTable[1+ frameIndex*6], 20, flip, depth);
                    if (j == (height - 48) / 32 - 1 && (height - 48) % 32 != 0)
                        Painter.drawImageRect(85, x + 16 + i * 16, y - height + 32 + (j + 1) * 32, frameTable[2+ frameIndex*6], 20, flip, depth);
                }
        } else if (!leftFlag && rightFlag && topFlag) {

            // No left cap, so the middle pieces start at x itself.
            Painter.drawImageRect(85, x + width - 16, y, frameTable[5+ frameIndex*6], 36, flip, depth);
            int middleWidth = width - 16;
            for (int i = 0; i < middleWidth / 16; i++)

            Painter.drawImageRect(85, x + i * 16, y, frameTable[4 + frameIndex*6], 36, flip, depth);
            for (int i = 0; i < middleWidth / 16; i++)

            Painter.drawImageRect(85, x + i * 16, y - height + 32, frameTable[0+ frameIndex*6], 36, flip, depth);
            for (int i = 0; i < middleWidth / 16; i++)
                for (int j = 0; j < (height - 48) / 32; j++) {

                    Painter.drawImageRect(85, x + i * 16, y - height + 32 + j * 32, frameTable[1+ frameIndex*6], 20, flip, depth);
                    if (j == (height - 48) / 32 - 1 && (height - 48) % 32 != 0)
                        Painter.drawImageRect(85, x + i * 16, y - height + 32 + (j + 1) * 32, frameTable[2+ frameIndex*6], 20, flip, depth);
                }
        } else if (!leftFlag && rightFlag && !topFlag) {
            // No caps at all: width / 16 middle pieces from x.
            for (int i = 0; i < width / 16; i++)

            Painter.drawImageRect(85, x + i * 16, y, frameTable[4 + frameIndex*6], 36, flip, depth);
            for (int i = 0; i < width / 16; i++)

            Painter.drawImageRect(85, x + i * 16, y - height + 32, frameTable[0+ frameIndex*6], 36, flip, depth);
            for (int i = 0; i < width / 16; i++)
                for (int j = 0; j < (height - 48) / 32; j++) {

                    Painter.drawImageRect(85, x + i * 16, y - height + 32 + j * 32, frameTable[1+ frameIndex*6], 20, flip, depth);
                    if (j == (height - 48) / 32 - 1 && (height - 48) % 32 != 0)
                        Painter.drawImageRect(85, x + i * 16, y - height + 32 + (j + 1) * 32, frameTable[2+ frameIndex*6], 20, flip, depth);
                }
        } else if (!leftFlag && !rightFlag && !topFlag) {
            // No base row; the body uses height / 32 pieces rather than (height - 48) / 32, so
            // height 192 stacks six.
            for (int i = 0; i < width / 16; i++)
          
            Painter.drawImageRect(85, x + i * 16, y - height + 32, frameTable[0+ frameIndex*6], 36, flip, depth);
            for (int i = 0; i < width / 16; i++)
                    for (int j = 0; j < height / 32; j++) {

                        Painter.drawImageRect(85, x + i * 16, y - height + 32 + j * 32, frameTable[1+ frameIndex*6], 20, flip, depth);
                        if (j == height / 32 - 1 && height % 32 != 0)
                            Painter.drawImageRect(85, x + i * 16, y - height + 32 + (j + 1) * 32, frameTable[2+ frameIndex*6], 20, flip, depth);
                    }
        }
    }

    /**
     * The file name is "/" plus mapKind padded to two digits: mapKind 7 reads "/07" and 13 reads
     * "/13".
     */
    void loadObjects() {
        objects = null;
        objects = gameScreen.readShortTable("/" + (mapKind < 10 ? "0":"") + mapKind);
    }

    /**
     * Reads the map named by mapNameRef, then loads each layer's tile images into Painter under
     * slot i + 1.
     */
    void loadMapAndTiles() {
        loadMap(ScriptInterpreter.resolveString(mapNameRef));
        for (int i = 0 ; i < layerCount; i++) {
            Painter.loadTileImages(tileNames[i], i+1);
        }
    }

    /**
     * resetMapData must run before loading so old layers and effects are gone; ensureBuffer marks
     * the buffer dirty so the first drawWorldView fills it completely.
     */
    public void init() {
        resetMapData();
        ensureBuffer();
        objects = null;
        offsetX = screenWidth / 2;
        offsetY = screenHeight / 2 + 20;
        loadMapAndTiles();
        loadObjects();
    }

    public void clearScreen(Graphics g) {
        g.setColor(0);
        // Covers a fixed 240 by 320 area at the camera position rather than screenWidth by
        // screenHeight.
        g.fillRect(cameraX, cameraY, 240, 320);
    }


    public void updateFrame() {
        drawObjects();
    }

    /**
     * Draws nothing until a map is loaded; mapKind 0 shows a still scene, 13 and 14 a scrolling
     * strip with image 46 at the right or mirrored at the left, and other kinds the tiled world.
     */
    public void paint(Graphics g) {
        if (tileData != null) {
            if (pausedFlag)
                gameScreen.fillScreen(0, 0);
            else {
                int tick = GameMIDlet.frameCount;
                switch(mapKind) {
                    case BYTE_MODE_A:
                        byte[] pos = {0, 0, 0, 1, 1, 1, 2, 2, 2};
                        Painter.drawImage(50, 0, 0, 20, (byte)0, 0);
                        gameScreen.drawDecoration(39, 251, 0, 0);
                        gameScreen.drawDecoration(266, 251, 0, 0);
                        gameScreen.drawDecoration(76, 84, 1, 0);
                        gameScreen.drawDecoration(233, 84, 1, 0);
                        
                        break;
                    case 13:
                        gameScreen.gameCore.fillBackground(g, 0);
                        // Image 49 slides one pixel left per tick with a 56-tick period; at tick %
                        // 56 = 20 the leading piece is its region from x 20, 36 wide, and whole
                        // copies start 36 pixels right of cameraX.
                        Painter.drawRegion(49, cameraX, cameraY + (320 - Painter.getImage(49).getHeight())/2, tick % 56, 0, 56 - tick % 56,163, 20, (byte)0, 0);
                        for (int i = 0; i < 4; i++) {
                            Painter.drawImage(49, cameraX + 56 - tick % 56 + Painter.getImage(49).getWidth() * i, cameraY + (320 - Painter.getImage(49).getHeight())/2, 20, (byte)0, 0);
                        }
                        // After 40 ticks of the period a trailing piece (tick % 56) - 40 pixels
                        // wide fills the gap, for example 10 pixels at 50.
                        if (tick % 56 > 40)
                            Painter.drawRegion(49, cameraX + 56 - tick % 56 + Painter.getImage(49).getWidth()*4, cameraY + (320 - Painter.getImage(49).getHeight())/2, 0, 0, 16 - (56 - tick % 56),163, 20, (byte)0, 0);
                        Painter.drawImage(46, cameraX + 240 - Painter.getImage(46).getWidth(), cameraY + (320 - Painter.getImage(46).getHeight())/2, 20, (byte)0, 0);
                        break;
                    case 14:
                        gameScreen.gameCore.fillBackground(g, 0);
                        Painter.drawRegion(49, cameraX, cameraY + (320 - Painter.getImage(49).getHeight())/2, tick % 56, 0, 56 - tick % 56,163, 20, (byte)0, 0);
                        for (int i = 0; i < 4; i++) {
                            Painter.drawImage(49, cameraX + 56 - tick % 56 + Painter.getImage(49).getWidth() * i, cameraY + (320 - Painter.getImage(49).getHeight())/2, 20, (byte)0, 0);
                        }
                        if (tick % 56 > 40)
                            Painter.drawRegion(49, cameraX + 56 - tick % 56 + Painter.getImage(49).getWidth()*4, cameraY + (320 - Painter.getImage(49).getHeight())/2, 0, 0, 16 - (56 - tick % 56),163, 20, (byte)0, 0);
                        Painter.drawImage(46, cameraX, cameraY + (320 - Painter.getImage(46).getHeight())/2, 20, (byte)1, 0);
                        break;
                    default:
                        // Layer-1 overlay tiles are drawn only while gameScreen.overlayHidden is
                        // false and sceneToLoad is not 0.
                        drawWorldView(g, cameraX, cameraY);
                        if (!gameScreen.overlayHidden && gameScreen.sceneToLoad != 0)
                            drawTileLayer(g);
                        break;
                }
                // Objects and the cursor are drawn after the background in every branch.
                updateFrame();
                drawCursor(200);

                if (showMinimap)
                    drawMinimap(cameraX, cameraY);
            }
        }
    }

    /**
     * Snaps the camera so the target sits at the offset. With offsetX 120, a 640-pixel-wide map
     * and a 240-pixel screen, targetX 700 gives 580, clamped to 400. X clamps at 0 first and Y at
     * the upper bound first, so on a map smaller than the screen X takes the negative bound and Y
     * ends at 0.
     */
    public void setCameraFromTarget(int targetX, int targetY) {
        cameraX = targetX - offsetX;
        cameraX = Math.max(cameraX, 0);
        cameraX = Math.min(cameraX, mapSize[0] * tileWidth - screenWidth);
        cameraY =  (short)(targetY - offsetY);
        cameraY = (short) Math.min(cameraY, mapSize[1] * tileHeight - screenHeight);
        cameraY = (short) Math.max(cameraY, 0);
    }

    public void followTarget(int targetX, int targetY) {
        // Moves scrollStep pixels toward the target until within scrollStep, then snaps. With step
        // 10 and a 25-pixel gap, the camera moves 10, then 10, then the last 5.
        if (Math.abs(targetX - cameraX - offsetX) > scrollStep) {
            if (targetX - cameraX-offsetX >= scrollStep)
                cameraX += scrollStep;
            else
                cameraX -= scrollStep;
        }
        else
            cameraX = (short) (targetX - offsetX);
        cameraX = (short) Math.max(cameraX, 0);
        cameraX = (short) Math.min(cameraX, mapSize[0] * tileWidth - screenWidth);
        
        if (Math.abs(targetY - cameraY - offsetY) > scrollStep) {
            if (targetY-cameraY-offsetY >= scrollStep)
                cameraY += scrollStep;
            else
                cameraY -= scrollStep;
        }
        else
            cameraY =  (short)(targetY - offsetY);
        cameraY = (short) Math.max(cameraY, 0);
        cameraY = (short) Math.min(cameraY, mapSize[1] * tileHeight - screenHeight);
        
        // Fires only when both axes match the clamped target, so a pending script step resumes
        // once the camera has settled.
        if (callbackPending && isCameraAt(targetX, targetY)) {
            callbackPending = false;
            runPendingCallback();
        }
    }

    /**
     * Clamps the target the same way as followTarget, so a target past the map edge still counts
     * as reached when the camera rests at that edge.
     */
    public boolean isCameraAt(int targetX, int targetY) {
        targetX = (short) Math.min((short) Math.max((short) (targetX - offsetX), 0), mapSize[0] * tileWidth - screenWidth);
        targetY = (short) Math.min((short) Math.max((short) (targetY - offsetY), 0), mapSize[1] * tileHeight - screenHeight);
        return cameraX == targetX && cameraY == targetY;
    }

    /**
     * Completes any earlier pending callback first, so it is not replaced without being run; it
     * does not set callbackPending.
     */
    public static void setPendingCallback(ScriptInterpreter callback, int arg) {
        runPendingCallback();
        pendingCallback = callback;
        pendingArg = arg;
    }

    /**
     * Clearing after the call means a callback completes at most once.
     */
    public static void runPendingCallback() {
        if (pendingCallback == null)
            return;
        pendingCallback.completeCommand(pendingArg);
        pendingCallback = null;
    }

    /**
     * Outside the map returns false. Layers are checked from the top down, and the first non-empty
     * layer decides; a cell empty on every layer is not passable, and true is reached only when
     * there are no layers.
     */
    public boolean isPassable(int x , int y) {
        if (x < 0 || x > mapSize[0] * tileHeight - tileHeight || y < tileHeight -1 || y >= mapSize[1] * tileHeight)
            return false;
        for (int i = layerCount -1; i >= 0 ; i--) {
            if (getTileAt(x , y , i) != -1)
                return !isBlockedAt(x , y , i);
            else if (i == 0)
                return false;
        }
        return true;
    }

    /**
     * Empty cells never block; otherwise a clear bit 15 in the tile's flags makes it blocking.
     */
    public boolean isBlockedAt(int x , int y , int layer) {
        if (getTileAt(x , y , layer) == -1)
            return false;
        return !Painter.testBit(tileFlags[layer][getTileIndex(getTileAt(x, y, layer))],15);
    }

    /**
     * Reads layer-1 flags: a clear bit 14 gives kind 1, else a clear bit 13 gives kind 2, else 0;
     * an empty cell gives 0.
     */
    public int getObjectKind(int tile) {
        if (tile == -1)
            return 0;
        if (!Painter.testBit(tileFlags[1][getTileIndex(tile)], 0x0E))
            return 1;
        if (!Painter.testBit(tileFlags[1][getTileIndex(tile)], 0x0D))
            return 2;
        return 0;
    }
    
    public static byte getTileAt(int x, int y, int layer) {
        // With 16-pixel tiles and 20 rows, (40, 70) is column 2, row 4, index 2 * 20 + 4 = 44.
        int index = x/tileWidth * mapSize[1] + y/tileHeight;
        if (index >= 0 && index < tileData[layer].length)
            return tileData[layer][index];
        return -1;
    }
    
    public void drawMinimap(int x, int y) {
        Painter.drawBox((byte)1, x + screenWidth - mapSize[0]*tileDrawSize - 2, y, mapSize[0]*tileDrawSize + 2, mapSize[1]*tileDrawSize + 2, false, 20, 0xFFFFFF, 9999);
        for (int row = 0; row < mapSize[1]; row++) {
            for (int column = 0; column < mapSize[0]; column++) {
                if (isPassable(column*16, row*16))
                    Painter.drawBox((byte)1, x + screenWidth - (mapSize[0] - column) * tileDrawSize - 1, y + 1 + row * tileDrawSize, tileDrawSize, tileDrawSize, true, 20, palette[0], 9999);
                else
                    Painter.drawBox((byte)1, x + screenWidth - (mapSize[0] - column) * tileDrawSize - 1, y + 1 + row * tileDrawSize, tileDrawSize, tileDrawSize, true, 20, palette[1],9999);
            }
        }
        int npcX = GameScreen.npcs[GameScreen.currentNpc].pixelX;
        int npcY = GameScreen.npcs[GameScreen.currentNpc].pixelY;
        Painter.drawBox((byte)1, x + screenWidth - (mapSize[0] -npcX/16)*tileDrawSize - 1, y + 1 + (npcY/16-1)*tileDrawSize, tileDrawSize, tileDrawSize, true, 20, palette[2], 9999);
    }

    // Tile byte layout: bits 6-7 hold the transform, bits 0-5 the image index.
    public static int getTileRotation(int tile) {
        // The tile -123 (0x85) shifts to -2, and & 3 leaves transform 2.
        return tile >> 6 & 0x3;
    }
    
    public static int getTileFlipBit(int tile) {
        // Reads bit 6: for 0x40, shifting left gives 128, shifting right by 7 gives 1.
        return tile << 1 >> 7 & 1;
    }
    
    public static int getTileIndex(int tile) {
        // Keeps the low six bits: 0x85 gives image index 5.
        return tile & 0x3F;
    }
    
    /**
     * Turns a signed byte into 0 to 255, so -1 becomes 255; loadMap uses it for counts and map
     * size.
     */
    static int toUnsigned(byte value) {
        int unsigned = value;
        if (value < 0)
            unsigned += 256;
        return unsigned;
    }
    
    /**
     * Requests images ahead of use through Painter.getImage; weatherType 1 also sets up petals,
     * and images 32, 3, 15 and 16 are requested for every type.
     */
    public void loadStageImages() {
        switch (weatherType) {
            case 0:
                
                Painter.getImage(27);
                Painter.getImage(28);
                break;
            case 1:
                
                Painter.getImage(29);
                Painter.getImage(31);
                gameScreen.initPetals();
                break;
        }
        
        Painter.getImage(32);
        Painter.getImage(3);
        Painter.getImage(15);
        Painter.getImage(16);
    }

    public static void drawScrollingStrip(int imageId, int y, int parallax, int depth) {
        // Draws screenWidth / width + 2 copies side by side, enough to cover the screen from any
        // start inside one image width.
        int width = Painter.getImage(imageId).getWidth();
        int height = Painter.getImage(imageId).getHeight();
        int copies = screenWidth / width + 2;
        // parallax is a percentage, so with parallax = 50 and cameraX = 200 the strip starts at 100.
        int startX = (cameraX * parallax * 10) / 1000;
        // Steps startX forward until it lies within one width of cameraX; width 64 and startX 100
        // with cameraX 200 gives 164.
        for (; cameraX - startX >= width; startX += width);
        for (int i = 0; i < copies; i++) {
            Painter.drawRegion(imageId, startX + i * width, y, 0, 0, width, height, 20, (byte)0, depth);
        }
    }


    /**
     * Linear search returning the row, or -1; row 0 holds id -1, so an id of -1 finds row 0.
     */
    int findObjectIndex(int id) {
        for (int j = 0; j < objectTable.length; j++) {
            if (objectTable[j][0] == id) {
                return j;
            }
        }
        return -1;
    }
    
    /**
     * Returns the first object in list order whose box holds the point: x from the object's x up
     * to x + width, and y strictly between y - height and y. An object at (100, 200) sized 48 by
     * 32 covers x 100 to 147 and y 169 to 199. Rows with zero width or height never match.
     */
    public int hitTestObject(int x , int y) {
        if (objects == null) {
            return -1;
        }
        int index = 0;
        for (int i = 0; i < objects.length; i++) {
            index = findObjectIndex(objects[i][0]);
            if (index == -1) {
                continue;
            }
            short w = objectTable[index][4];
            short h = objectTable[index][5];
            if (w == 0 || h == 0) {
                continue;
            }
            if (x >= objects[i][1] && x < objects[i][1] + w) {
                if (y < objects[i][2] && y > objects[i][2] - h) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static int getTileCode(int tile) {
        return tile & 0x3F;
    }

    public int getTileCodeAt(int x , int y , int layer) {
        // Same low-six-bit mask as getTileIndex, applied to the cell at a pixel position.
        return getTileCode(getTileAt(x, y, layer));
    }

    /**
     * Entry layout: a layer count byte, then per layer a column and row byte, signed tile width
     * and height bytes, one byte per cell, a short tile count, and per tile a length-prefixed name
     * and a short of flags. Every layer overwrites mapSize and the tile size, so the last layer's
     * values are kept.
     */
    public void loadMap(String mapFile) {
        byte[] data = Painter.readPackEntry("/map.dat",mapFile);
        if (data == null) {
            System.out.println ("map file is null!");
            return;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try {
            layerCount = toUnsigned(dis.readByte());
            tileData = new byte[layerCount][];
            tileFlags = new short[layerCount][];
            tileNames = new String[layerCount][];

            for (int i = 0; i < layerCount; i ++) {
                
                mapSize[0] = toUnsigned(dis.readByte());
                mapSize[1] = toUnsigned(dis.readByte());
                tileWidth = dis.readByte();
                tileHeight = dis.readByte();
                int dataSize = mapSize[0] * mapSize[1];
                tileData[i] = new byte[dataSize];
                dis.read(tileData[i]);
                short tileCount = dis.readShort();
                tileNames[i] = new String[tileCount];
                tileFlags[i] = new short[tileCount];
                for (int j = 0; j < tileCount ; j ++) {
                    byte[] nameBuffer = new byte[dis.readByte()];
                    dis.read(nameBuffer);
                    tileNames[i][j] = new String(nameBuffer);
                    tileFlags[i][j] = dis.readShort();
                }
            }
            dis.close();
            bais.close();
        } catch (IOException e) {
            System.out.println ("************* Read Map Error !!! ******************");
        }
    }

    /**
     * Draws the visible cells of layer 1 whose overlay kind is not 0 as separate images, kind 1 at
     * depth 2000 and kind 2 at y + 63, so they sort with objects. Camera (40, 70) with 16-pixel
     * tiles and 20 rows starts at index 44.
     */
    public void drawTileLayer(Graphics g) {
        int startColumn =cameraX /tileWidth;
        int startRow =cameraY /tileHeight;
        int startIndex = startColumn * mapSize[1] + startRow;
        int colSpan = screenWidth / tileWidth + 2;
        int rowSpan = screenHeight / tileHeight + 2;
        
        for (int i = 0; i < colSpan; i++) {
            int columnIndex = startIndex + i * mapSize[1];
            for (int j = columnIndex ; j < columnIndex + rowSpan; j++) {
                
                // The scan can run past the map's last cells; indexes outside tileData[1] are
                // skipped.
                if (j >= tileData[1 ].length || j < 0)
                    continue;
                int image = getTileIndex(tileData[1 ][j]);
                int kind = getObjectKind(tileData[1 ][j]);
                if (kind != 0) {
                    int column = j / mapSize[1];
                    int row = j % mapSize[1];
                    int x = column * tileHeight;
                    int y = row * tileWidth;
                    Painter.drawRegion(800 + image, x, y, 0, 0, tileWidth, tileHeight, 20, (byte)getTileRotation(tileData[1][j]), kind == 1?2000:y+31+32);
                }
            }
        }
    }

    /**
     * The buffer is the screen rounded down to whole tiles plus two tiles each way: width 240
     * gives 272, and 250 also gives 272. It is built only once per instance, but every call forces
     * a full redraw.
     */
    void ensureBuffer() {
        bufferDirty = true;
        if (bufferImage == null) {
            
            tileWidth = 16;
            tileHeight = 16;
            int remainderX =screenWidth%tileWidth;
            bufferWidth = screenWidth-remainderX+tileWidth*2;
            int remainderY =screenHeight%tileHeight;
            bufferHeight = screenHeight-remainderY+tileHeight*2;
            bufferImage = Image.createImage(bufferWidth,bufferHeight);
            bufferGraphics = bufferImage.getGraphics();
        }
    }
    
    /**
     * Copies the buffer rectangle at (x, y), width by height, to (x2, y2) on the screen by
     * clipping a shifted draw of the whole buffer, then restores the full-screen clip.
     */
    void drawBufferRegion(Graphics g, int x, int y, int width, int height, int x2, int y2) {
        g.setClip(x2,y2,width,height);
        g.drawImage(bufferImage,x2-x,y2-y,20);
        g.setClip(0,0,screenWidth,screenHeight);
    }
    
    // The tile buffer wraps around; only newly exposed columns and rows are redrawn.
    void drawWorldView(Graphics g, int x, int y) {
        // Both ends are inclusive: a 240-pixel screen with 16-pixel tiles keeps columns
        // startColumn to startColumn + 16, seventeen in all.
        int startColumn = x/tileWidth;
        int columnSpan = startColumn + screenWidth/tileWidth + 1;
        int startRow = y/tileHeight;
        int rowSpan = startRow + screenHeight/tileHeight + 1;
        if (bufferDirty) {
            bufferDirty = false;
            drawTileRect(bufferGraphics, startColumn, startRow, columnSpan, rowSpan);
            bufferTileX = startColumn;
            bufferTileY = startRow;
            bufferEndX = columnSpan;
            bufferEndY = rowSpan;
        }
        
        // Scrolling right fills from just past the old last column to the new one; scrolling left
        // fills from the new first column to just before the old one. Only the rows now visible
        // are drawn.
        if (bufferTileX != startColumn) {
            int startX;
            int endX;
            if (bufferTileX < startColumn) {
                startX = bufferEndX+1;
                endX = columnSpan;
            } else {
                startX = startColumn;
                endX = bufferTileX-1;
            }
            drawTileRect(bufferGraphics, startX, startRow, endX, rowSpan);
            bufferTileX = startColumn;
            bufferEndX = columnSpan;
        }
        
        // The same refill for rows, spanning the now visible columns.
        if (bufferTileY != startRow) {
            int startY;
            int endY;
            if (bufferTileY < startRow) {
                startY = bufferEndY+1;
                endY = rowSpan;
            } else {
                startY = startRow;
                endY = bufferTileY-1;
            }
            drawTileRect(bufferGraphics,startColumn,startY,columnSpan,endY);
            bufferTileY = startRow;
            bufferEndY = rowSpan;
        }
        
        // Four cases by whether the view wraps in the buffer. With bufferWidth 272 and x 200, endX
        // is 440 % 272 = 168, which is below 200, so a 72-pixel piece from 200 and a 168-pixel
        // piece from 0 are placed side by side.
        int startX = x % bufferWidth;
        int startY = y % bufferHeight;
        int endX = (x+screenWidth)%bufferWidth;
        int endY = (y+screenHeight)%bufferHeight;
        if (endX > startX) {
            if (endY > startY)
                drawBufferRegion(g,startX,startY,screenWidth,screenHeight,0,0);
            else {
                drawBufferRegion(g,startX,startY,screenWidth,screenHeight-endY,0,0);
                drawBufferRegion(g,startX,0,screenWidth,endY,0,screenHeight-endY);
            }
        } else if (endY>startY) {
            drawBufferRegion(g,startX,startY,screenWidth-endX,screenHeight,0,0);
            drawBufferRegion(g,0,startY,endX,screenHeight,screenWidth-endX,0);
        } else {
            drawBufferRegion(g,startX,startY,screenWidth-endX,screenHeight-endY,0,0);
            drawBufferRegion(g,startX,0,screenWidth-endX,endY,0,screenHeight-endY);
            drawBufferRegion(g,0,startY,endX,screenHeight-endY,screenWidth-endX,0);
            drawBufferRegion(g,0,0,endX,endY,screenWidth-endX,screenHeight-endY);
        }
    }
    
    /**
     * Draws columns and rows from start to span inclusive into the ring buffer, painting every
     * layer in order so later layers cover earlier ones; an empty layer-0 cell is filled black,
     * and empty higher layers leave what lies below.
     */
    void drawTileRect(Graphics g, int startColumn, int startRow, int columnSpan, int rowSpan) {
        int y = startRow*tileHeight%bufferHeight;
        for (int row = startRow ;row <= rowSpan ;row++) {
            int x = startColumn*tileWidth%bufferWidth;
            for (int column = startColumn ;column <= columnSpan ;column++) {
                for (int layer = 0 ;layer < layerCount ;layer++) {
                    byte tile = getTileAt(column*tileWidth,row*tileHeight,layer);
                    int code = getTileCode(tile);
                    int rotation = getTileRotation(tile);
                    if (tile != -1) {
                        g.setClip(x,y,tileWidth,tileHeight);
                        // Tile images are fetched as 400 * (layer + 1) + code, so code 5 on layer
                        // 1 uses image 805, rotated by the tile's transform bits.
                        Painter.drawRegionOn(g,400*(layer+1)+code,x,y,0,0,tileWidth,tileHeight,20,rotation);
                        g.setClip(0,0,bufferWidth,bufferHeight);
                    } else {
                        if (layer == 0) {
                            g.setClip(x,y,tileWidth,tileHeight);
                            g.setColor(0);
                            g.fillRect(x,y,tileWidth,tileHeight);
                            g.setClip(0,0,bufferWidth,bufferHeight);
                        }
                    }
                }
                x += tileWidth;
                if (x >= bufferWidth)
                    x -= bufferWidth;
            }
            y += tileHeight;
            if (y >= bufferHeight)
                y -= bufferHeight;
        }
    }

    /**
     * Hidden outside its scene and while GameView.state is 14; both parts bob 0 to 3 pixels with
     * frameCount % 4 and sort by baseDepth + cursorY.
     */
    public void drawCursor(int baseDepth) {
        if (cursorScene == -1 || GameScreen.sceneToLoad != cursorScene || GameView.state == 14)
            return;
        
        Painter.drawRegion(325, cursorX +1 - 30, cursorY + GameMIDlet.frameCount%4, 0, 0, 55, 60, 36, (byte)0, baseDepth+cursorY);
        Painter.drawRegion(325, cursorX +1+ 22 - 30, cursorY - 9 + GameMIDlet.frameCount%4, 0x37, 0, 17, 36, 36, (byte)0, baseDepth+cursorY);
    }


    
    /**
     * Setting effectTimer to 0 alone stops updateParticles and drawParticles.
     */
    static void clearParticles() {
        particlePos = null;
        particleVel = null;
        particleKind = null;
        particleLife = null;
        effectTimer = 0;
    }
    
    /**
     * Places particleCount particles inside a 240 by 320 area from the camera. A nonzero vx gets
     * randomInt(10000) % 3 more in its own direction, so vx -2 yields -2 to -4; vy adds that
     * remainder unsigned.
     */
    public static void initParticles(int mode, int vx, int vy, int count, int time) {
        particleMode = mode;
        particleVelX = vx;
        particleVelY = vy;
        particleCount = count;
        particlePos = new short[particleCount][2];
        particleVel = new byte[particleCount][2];
        particleKind = new byte[particleCount];
        particleLife = new short[particleCount];
        for (int i = 0; i < particleCount; i++) {
            particlePos[i][0] = (short) (cameraX + gameScreen.randomInt(10000)%240);
            particlePos[i][1] = (short) (cameraY + gameScreen.randomInt(10000)%320);
            particleVel[i][0] = (byte) (particleVelX == 0?0:((particleVelX > 0?1:-1)*(gameScreen.randomInt(10000) % 3) + particleVelX));
            particleVel[i][1] = (byte) (particleVelY == 0?0:(gameScreen.randomInt(10000) % 3 + particleVelY));
            switch (particleMode) {
                case 1:
                    particleKind[i] = (byte)gameScreen.randomInt(20);
                    // Life lasts about the time to fall one screen: with vertical speed 4 it is 2
                    // plus randomInt(320 / 4 - 2), that is randomInt(78).
                    particleLife[i] = (short) (2 + gameScreen.randomInt(320/particleVel[i][1]-2));
                    break;
                case 2:
                    particleKind[i] = (byte)gameScreen.randomInt(1);
                    particleLife[i] = (short) (2 + gameScreen.randomInt(320/particleVel[i][1]-2));
                    break;
                case 3:
                    particleKind[i] = (byte)gameScreen.randomInt(2);
                    break;
            }
        }
        effectTimer = time;
    }

    /**
     * Gives fresh velocities; modes 1 and 2 restart anywhere across the map width at the camera's
     * top, mode 3 at the right screen edge with y from (randomInt(10000) % 320) * 2 - 160.
     */
    private static void resetParticle(int i) {
        particleVel[i][0] = (byte) (particleVelX==0?0:((particleVelX > 0?1:-1)*(gameScreen.randomInt(10000) % 3) + particleVelX));
        particleVel[i][1] = (byte) (particleVelY==0?0:(gameScreen.randomInt(10000) % 3 + particleVelY));
        switch (particleMode) {
            case 1:
                particlePos[i][0] = (short)(gameScreen.randomInt(10000)%(mapSize[0]*tileHeight));
                particlePos[i][1] = (short)cameraY;
                particleKind[i] = (byte)gameScreen.randomInt(20);
                particleLife[i] = (short) (2 + gameScreen.randomInt(320/particleVel[i][1]-2));
                break;
            case 2:
                particlePos[i][0] = (short)(gameScreen.randomInt(10000)%(mapSize[0]*tileHeight));
                particlePos[i][1] = (short)cameraY;
                particleKind[i] = (byte)gameScreen.randomInt(1);
                particleLife[i] = (short) (2 + gameScreen.randomInt(320/particleVel[i][1]-2));
                break;
            case 3:
                particlePos[i][0] = (short)(cameraX+screenWidth);
                particlePos[i][1] = (short)(gameScreen.randomInt(10000)%320*2-160);
                particleKind[i] = (byte)gameScreen.randomInt(2);
                break;
        }
    }

    /**
     * Mode 3 recycles a particle once it is 210 pixels left of the camera; other modes move it
     * while life remains and recycle it when life reaches 0.
     */
    public static void updateParticles() {
        if (effectTimer == 0)
            return;
        if (particleMode == 3) {
            for (int i = 0; i < particleCount; i++) {
                if (particlePos[i][0] < cameraX - 210)
                    resetParticle(i);
                else {
                    particlePos[i][0] += particleVel[i][0];
                    particlePos[i][1] += particleVel[i][1];
                }
            }
            return;
        }
        for (int i = 0; i < particleCount; i++) {
            if (particleLife[i] <= 0)
                resetParticle(i);
            else {
                particlePos[i][0] += particleVel[i][0];
                particlePos[i][1] += particleVel[i][1];
                particleLife[i]--;
            }
        }
    }

    /**
     * Draws each particle at (x, y) plus its position; a positive effectTimer counts down one per
     * call while a negative one never changes.
     */
    public static void drawParticles(int x, int y, int depth) {
        if (effectTimer == 0)
            return;
        for (int i = 0; i < particleCount; i++) {
            switch (particleMode) {
                case 1:
                    Painter.drawSegment((byte)3, x + particlePos[i][0], y + particlePos[i][1], x + particlePos[i][0] - 2, y + particlePos[i][1] + particleKind[i] + 10, 0xFFFFFF, depth);
                    break;
                case 2:
                    // Each kind owns four rectangles, stepping every two life ticks: life 13 gives
                    // 13 % 8 / 2 = 2.
                    Painter.drawImageRect(230, x + particlePos[i][0], y + particlePos[i][1], GameData.particleRects[particleKind[i] * 4 + particleLife[i] % 8 / 2], 20, (byte)0, depth);
                    break;
                case 3:
                    Painter.drawImage(spriteIds[particleKind[i]], particlePos[i][0], particlePos[i][1], 20, (byte)0, depth);
                    break;
            }
        }
        if (effectTimer > 0)
            effectTimer--;
    }

    /**
     * Particles are advanced and drawn first; effect 3 then draws image 188 eight times, 40 pixels
     * apart down the screen, before the effect-specific step.
     */
    public void updateEffects(int depth) {
        updateParticles();
        drawParticles(0, 0, depth);
        if (effectType == 3)
        {
            for (int k=0;k<8;k++)
            Painter.drawImage(188, cameraX, cameraY+40*k, 20, (byte)0, depth);
        }
        switch (effectType) {
            case 1:
                updateSparkles(4998);
                break;
            case 2:
                updateRain(4998);
                break;
            case 3:
                if (snowFlakes == null)
                    initSnow(-1);
                drawSnow(4998);
                break;
            case 4:
                if (snowFlakes == null)
                    initSnow(-1);
                drawSnow(4998);
        }
    }

    /**
     * Builds two flakes moving 2 or 3 pixels left and 1 down per draw; effectTimer takes the given
     * time, -1 from both callers.
     */
    static void initSnow(int time) {
        effectTimer = time;
        snowFlakes = new int[2][4];
        for (int i = 0; i < snowFlakes.length; i++) {
            if(GameMIDlet.frameCount + i % 2 == 0){
                snowFlakes[i][0] = GameScreen.randomRange(0, 260);
                snowFlakes[i][1] = GameScreen.randomRange(0, -100);
            }
            else {
                snowFlakes[i][0] = GameScreen.randomRange(240, 260);
                snowFlakes[i][1] = GameScreen.randomRange(0,160);
            }
            snowFlakes[i][2] = - GameScreen.randomRange(2, 3);
            snowFlakes[i][3] = 1;
        }
    }
    

    /**
     * Draws before moving, and respawns a flake once it is 199 pixels left of the camera or 400
     * below.
     */
    void drawSnow(int depth) {
        for (int k = 0; k < snowFlakes.length; k++) {
            Painter.drawImage(56, cameraX + snowFlakes[k][0], cameraY + snowFlakes[k][1], 20, (byte)0, depth);
            snowFlakes[k][0] += snowFlakes[k][2];
            snowFlakes[k][1] += snowFlakes[k][3];
            if (snowFlakes[k][0] < -199 || snowFlakes[k][1] > 400) {
                if(GameMIDlet.frameCount % 2 + k == 0){
                    snowFlakes[k][0] = GameScreen.randomRange(0, 120);
                    snowFlakes[k][1] = GameScreen.randomRange(0, -100);
                }
                else {
                    snowFlakes[k][0] = GameScreen.randomRange(100, 240);
                    snowFlakes[k][1] = GameScreen.randomRange(-50,50);
                }
                snowFlakes[k][2] = - GameScreen.randomRange(2, 3);
                snowFlakes[k][3] = 1;
            }
        }
    }
    
    /**
     * Twenty sparkles inside a 240 by 320 area from the camera, each with kind 0 or 1 from
     * randomInt(2) for its image column.
     */
    public void initSparkles() {
        sparkles = new short[20][3];
        animCounter = 0;
        for (int i = 0; i < sparkles.length; i++) {
            sparkles[i][0] = (short)(cameraX + GameScreen.randomInt(240));
            sparkles[i][1] = (short)(cameraY + GameScreen.randomInt(320));
            sparkles[i][2] = (short) GameScreen.randomInt(2);
        }
        sparkleFrames = new byte[]{1,1,1,1,2,2,2,2};
    }

    /**
     * Builds the sparkles on the first call, then moves each 6 right and 12 down per call; one
     * that leaves the screen respawns and plays effect 59 where it reappears.
     */
    public void updateSparkles(int depth) {
        if (animCounter == 0)
            initSparkles();
        for (int i = 0; i < sparkles.length; i++) {
            sparkles[i][0] += 6;
            sparkles[i][1] += 12;
            if (sparkles[i][0] >= cameraX + screenWidth+10 || sparkles[i][1] >= cameraY + screenHeight + 20) {
                sparkles[i][0] = (short) (cameraX + GameScreen.randomInt(240));
                sparkles[i][1] = (short) (cameraY + GameScreen.randomInt(320));
                sparkles[i][2] = (short) GameScreen.randomInt(2);
                EffectPlayer.play(sparkles[i][0], sparkles[i][1], 59, 0, depth);
            }
            Painter.drawRegion(266, sparkles[i][0], sparkles[i][1],
                    6 * sparkles[i][2], 0, 6, 12, 36,(byte) 1,depth);
        }
        // Keeps initSparkles from running again until clearEffects resets the counter.
        animCounter++;
    }
    

    void clearEffects() {
        sparkles = null;
        sparkleFrames = null;
        animCounter = 0;
    }
    

    /**
     * Builds the drops on the first call; each drop drifts randomly within its velocity every call
     * and uses one of the first seven rain rectangles chosen at random.
     */
    void updateRain(int depth) {
        if (animCounter == 0)
            initRain(5, 2);
        for (int k = 0; k < maxDrops; k++) {
            rainPos[k][0] += GameScreen.randomRange(0, rainVel[k][0]);
            rainPos[k][1] += GameScreen.randomRange(1, rainVel[k][1]);
            
            Painter.drawImageByteRect(184, rainPos[k][0], rainPos[k][1], rainFrames[GameScreen.randomInt(7)], 20, (byte)0, depth);
        }
        
        // Drops are recycled only after all are drawn, so one that crossed an edge is still shown
        // this frame.
        for (int k = 0; k < maxDrops; k++) {
            if (rainPos[k][0] >= cameraX + 240+10 || rainPos[k][1] >= cameraY + 320)
                resetRainDrop(k);
        }
        animCounter++;
    }
    

    /**
     * After placing each drop, advances it several velocity steps at random so drops do not start
     * in a line.
     */
    void initRain(int velX, int velY) {
        rainPos = new int[maxDrops][2];
        rainVel = new byte[maxDrops][2];
        for (int i = 0; i < maxDrops ;i++) {
            rainVel[i][0] = (byte)velX;
            rainVel[i][1] = (byte)velY;
            resetRainDrop(i);
            rainPos[i][0] += velX * GameScreen.randomRange(5, 20);
            rainPos[i][1] += velY * GameScreen.randomRange(5, 25);
        }
        rainFrames = new byte[][]{{0, 0, 6, 5}, {6, 0, 6, 5}, {12, 0, 6, 5}, {18, 0, 6, 5}, {24, 0, 6, 5}, {30, 0, 6, 5}, {36, 0, 6, 5}, {42, 0, 6, 5}};
    }
    
    /**
     * Half the drops restart in a band just above the screen's left half, the rest just left of
     * its upper half.
     */
    void resetRainDrop(int index) {
        if ((byte)GameScreen.randomRange(0, 1) == 0) {
            rainPos[index][0] = cameraX + GameScreen.randomRange(0, 120);
            rainPos[index][1] = cameraY - GameScreen.randomRange(0, 40);
        } else {
            rainPos[index][0] = cameraX - GameScreen.randomRange(0, 30);
            rainPos[index][1] = cameraY + GameScreen.randomRange(0, 160);
        }
    }
    

    /**
     * Drops only the rain arrays; animCounter is left unchanged.
     */
    void clearRain() {
        rainPos = null;
        rainVel = null;
        rainFrames = null;
    }

    /**
     * 0 stops particles, 3 starts twenty endless mode-3 particles moving left at 2 or more, and 4
     * builds snow; other values only set effectType.
     */
    public static void setWeatherEffect(int effect) {
        effectType = (short)effect;
        switch (effect) {
            case 0:
                effectTimer = 0;
                break;
            case 3:
                initParticles(effect, -2, 0, 20, -1);
                break;
            case 4:
                initSnow(-1);
                break;
        }
    }
}
