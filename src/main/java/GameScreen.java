/*
 * Runs the overworld side of the game and keeps most of its shared state in static fields: the
 * data tables read from the .dat resources, the inventory bags, the party and player units, the
 * NPC sprite array and the roaming encounter markers. Each frame, updateWorld advances the scene
 * loader, the roaming markers, the NPCs, the camera and the gift timer, and paint then draws the
 * map, NPCs, markers, overlays and any running screen transition on top. A scene change starts
 * from queueSceneLoad or finishTask and then runs through stepSceneLoad, which is called
 * repeatedly and does its heavy work on fixed step numbers. The slide, ring, burst, scroll and
 * banner transitions finish by calling runPendingAction, which completes the single script command
 * stored by setCallback. Cutscene and battle effects are timelines keyed to sceneEffectFrame and
 * replayed every frame; when a timeline ends it bumps BattleScene.waitTicks.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One live instance is kept in the static field instance. Most other state is static, so other
 * classes read and write it directly without holding a reference.
 */
public final class GameScreen {
	/**
	 * Read from GameView.instance in the constructor, so GameView must exist first. It is used for
	 * pause drawing, the growing ellipse and loading save slots.
	 */
	GameView gameCore;
	/**
	 * Created in the constructor and used by enterBattle to start fights and by resetWorld to
	 * release battle units.
	 */
	static BattleScene battle;
	/**
	 * Set first thing in the constructor. loadNpcs passes it to every new SpriteActor, so it must
	 * be set before any NPC data is loaded.
	 */
	public static GameScreen instance;

	/**
	 * These tables are filled by the load*Data methods. Bag entries store indices into them as
	 * their first element, so the tables must be loaded before any bag is read for names.
	 */
	public static EquipData[] equips;
	public static Item[] items;
	public static ItemStats[] souls;
	public static OtherData[] others;
	public static SkillInfo[] talents;
	static ActionConstants[] skills;
	/**
	 * Index currentNpc in this array is the player-controlled sprite. It is null until loadNpcs
	 * succeeds and again after resetWorld.
	 */
	static SpriteActor[] npcs;
	/**
	 * Built by the constructor for a 240 by 320 screen. Its levelFlag, mapKind and scrollSpeed
	 * values select enemy tables, marker files and bubble text.
	 */
	public static GameMap map;

	/**
	 * Shared by randomInt, randomRange and initStars, so every random draw in this class comes
	 * from one sequence.
	 */
	static Random rng = new Random();

	/**
	 * Set to 0 at scene-load step 10 and to party[0] by resetGame. Nearly every overworld method
	 * indexes npcs with it without a bounds check.
	 */
	public static byte currentNpc;
	/**
	 * Read at scene-load step 20 when needsCommand is set. The value 26 also turns the slide-in
	 * strips white instead of black.
	 */
	static byte sceneToLoad = 0;
	public static boolean taskDone = false;
	/**
	 * addGold keeps this at zero or above.
	 */
	public static int gold;
	/**
	 * Both arrays are grown and shrunk by appendByte and removeByte. Null means empty, and
	 * removeByte returns null once the last copy of the last value is gone.
	 */
	static byte[] consumedNpcItems;
	static byte[] consumedNpcMaterials;

	/**
	 * Each bag element is a short[] whose index 0 is an id into the matching table. Items and plot
	 * items store the count at index 1; materials add level and tier at 2 and 3; equipment entries
	 * carry seven values built by addEquip.
	 */
	public static Vector equipBag = new Vector();
	public static Vector itemBag = new Vector();
	public static Vector materialBag = new Vector();
	public static Vector plotItemBag = new Vector();

	/**
	 * Three units created by initPlayers. The array index equals the type passed to setUnitType,
	 * and index 0 supplies the level that rewards and the timer length scale with.
	 */
	public static Unit[] players;

	public static final byte ORDER_COUNT = 3;
	public static final byte TILE_SIZE = 36;

	/**
	 * Holds one byte per party member. A length of 1 makes pickEnemyCount roll 1 or 2 enemies; any
	 * other length rolls 2 or 3.
	 */
	static public byte[] party = new byte[] {
		0
	};

	/**
	 * Filled by rollEnemies for roaming fights or by startEncounter for scripted ones. enterBattle
	 * hands it to the battle scene, and resetWorld drops it.
	 */
	public static byte[] enemyIds;
	public static byte resetMarker = 0;

	// Index into party of the member shown by the status, equipment, skill and talent screens.
	static byte selectedTeam;

	// Flags that are only written (scripts, dialogs, battle) or only read; nothing in the code
	// pairs a writer with a reader.
	static boolean walking;
	static boolean stepDone;
	static boolean needsRefresh;
	static boolean scriptFlag;
	static boolean autoFlag;
	static boolean pauseFlag;
	static boolean hideFlag;
	static boolean dimFlag;
	static boolean invertView;
	static boolean paused;
	static boolean useStandFrames;
	static int gameMode;
	boolean effectsOn;
	boolean overlayHidden;
	boolean specialDone;
	Object battleRef;

	static int stepCount;
	static boolean sceneFlag;
	/**
	 * When false, paint covers the whole screen with black at depth 5000 after the world is drawn.
	 * Scene-load step 10 sets it back to true.
	 */
	static boolean mapReady = true;
	/**
	 * When false, paint fills the screen with black instead of drawing the map, and the map's
	 * foreground effects are skipped.
	 */
	static boolean showWorld = true;
	static boolean debugFlag = false;
	static boolean flagBg = true;
	/**
	 * When true, paint draws the animated marker above the player sprite.
	 */
	static boolean showArrow = false;

	/**
	 * Written by npcIndexAt while it scans kind-37 NPCs, and read by drawOverlay to show the
	 * interaction icon over the player.
	 */
	boolean hasNearbyTarget = false;
	byte nearbyIndex = -1;

	/**
	 * A value of -1 means no position is pending. enterBattle stores the player's spot here, and
	 * applyPending copies it back at scene-load step 25. applyPending does not reset these fields,
	 * so they stay in effect until resetGame sets them to -1.
	 */
	static short targetX = -1;
	static short targetY = -1;
	static short targetDirection = -1;
	static boolean targetVisible;

	/**
	 * While true, roaming markers do not notice the player and are drawn with a third image.
	 * Scene-load step 10 clears it unless ItemTable.encounterToggleEquipped is set.
	 */
	static boolean bombVisible;
	/**
	 * Passed to the battle by enterBattle. startBattle sets it from the marker's flag, and
	 * startEncounter clears it.
	 */
	static boolean battleDrops;

	/**
	 * Each frame, updateScroll moves scrollOffset by five times this value. Reaching either end of
	 * the 0..60 range zeroes it and fires the pending callback.
	 */
	static int scrollSpeed;
	int scrollOffset;
	static final int SCROLL_MAX = 60;

	/**
	 * A positive count is decremented each frame and a negative one never reaches 0, so the flash
	 * keeps going until reset. Mode 0 alternates black and white; mode 1 alternates red with no
	 * fill.
	 */
	static int screenFlashFrames;
	static int screenFlashMode;
	/**
	 * Width of each transition strip. 240 / 15 + 1 gives 17 strips, one more than the screen
	 * needs, so the shifted last strip still covers the right edge.
	 */
	static byte stripWidth = 15;

	/**
	 * Frame counter for the slide transitions. Nothing in this class resets it, so whoever sets
	 * switchState to -1 or 1 must zero it first.
	 */
	static int switchCount;
	/**
	 * -1 runs playSlideOut, 1 runs playSlideIn, 2 keeps the screen black, and any other value
	 * draws nothing.
	 */
	static int switchState;
	/**
	 * Tells scene-load step 20 to load sceneToLoad. The flag is cleared at step 20 even if the
	 * load throws, and again at step 35.
	 */
	static boolean needsCommand;
	static boolean promptOn;

	/**
	 * Set to twice the requested flash count by setFlash. drawFlash fills the screen only on odd
	 * values, so each flash is followed by a clear frame.
	 */
	static byte flashTimes = 0;
	static int flashColor = 0;

	/**
	 * Target point computed by updateCamera and passed to map.followTarget. Drawing code uses
	 * GameMap.cameraX and cameraY instead.
	 */
	public static int cameraX;
	public static int cameraY;

	/**
	 * When true, updateCamera keeps the last cameraX and cameraY, so the view stops following the
	 * player. Scene-load step 10 clears it.
	 */
	static boolean cameraLocked = false;
	static boolean showTimer = true;
	/**
	 * Set once when the countdown reaches 00:00. While set, the digits are hidden and
	 * drawTimerFrame shows the gift animation. Nothing in this class clears it.
	 */
	static boolean giftReady;

	/**
	 * Both values count updateTimer calls. The first period lasts 1500 calls; after that each
	 * period is 3000 + level / 10 * 600, so a level-25 leader gets 3000 + 2 * 600 = 4200.
	 */
	int limitTime = 1500, liveTime;

	/**
	 * Source rectangles (x, y, width, height) in image 203. drawTimerFrame blinks between rows 0
	 * and 1 and uses row 2 once the gift is ready.
	 */
	byte[][] giftDotRect = {
			{0, 0, 13, 21},
			{40, 0, 14, 23},
			{14, 0, 25, 23}
	};

	/**
	 * Counted down by shakeCamera, which shifts GameMap.cameraY by shakeOffset up and down on
	 * alternate frames.
	 */
	static int shakeFrames;
	static int shakeOffset = 3;

	/**
	 * bubbleStep indexes the slide table in drawTextBubble. showingHint turns the bubble on in
	 * drawOverlay and is cleared when the table runs out.
	 */
	byte bubbleStep;
	boolean showingHint;

	/**
	 * Source rectangles in image 45 for drawArrowIcon: rows 0 and 1 form the icon, and rows 2 and
	 * 3 are the badges for badge values 3 and 5.
	 */
	byte[][] iconRect = new byte[][] {
			{0, 1, 22, 22},
			{22, 0, 24, 24},
			{46, 10, 10, 14},
			{57, 10, 10, 14}
	};

	/**
	 * Incremented by every drawCircle call.
	 */
	int tick = 0;
	/**
	 * Step index for stepSceneLoad. It only grows here and stops at 40 until the loader is idle,
	 * so a new load must start with it reset.
	 */
	int stepCounter = 0;
	static byte defaultScene = 0;

	/**
	 * Compared with SpriteActor.spriteId. npcIndexAt gives kinds 34, 37, 38, 39 and 41, and the
	 * literals 43, 44 and 45, footprints larger than one cell.
	 */
	public static final byte NPC_KIND_1 = 1;
	public static final byte NPC_KIND_3 = 3;
	public static final byte NPC_KIND_4 = 4;
	public static final byte NPC_KIND_5 = 5;
	public static final byte NPC_KIND_6 = 6;
	public static final byte NPC_KIND_7 = 7;
	public static final byte NPC_KIND_8 = 8;
	public static final byte NPC_KIND_9 = 9;
	public static final byte NPC_KIND_10 = 10;
	public static final byte NPC_KIND_11 = 11;
	public static final byte NPC_KIND_12 = 12;
	public static final byte NPC_KIND_13 = 13;
	public static final byte NPC_KIND_14 = 14;
	public static final byte NPC_KIND_15 = 15;
	public static final byte NPC_KIND_16 = 16;
	public static final byte NPC_KIND_17 = 17;
	public static final byte NPC_KIND_18 = 18;
	public static final byte NPC_KIND_19 = 19;
	public static final byte NPC_KIND_20 = 20;
	public static final byte NPC_KIND_21 = 21;
	public static final byte NPC_KIND_22 = 22;
	public static final byte NPC_KIND_23 = 23;
	public static final byte NPC_KIND_24 = 24;
	public static final byte NPC_KIND_26 = 26;
	public static final byte NPC_KIND_27 = 27;
	public static final byte NPC_KIND_31 = 31;
	public static final byte NPC_KIND_32 = 32;
	public static final byte NPC_KIND_33 = 33;
	public static final byte NPC_KIND_34 = 34;
	public static final byte NPC_KIND_35 = 35;
	public static final byte NPC_KIND_36 = 36;
	public static final byte NPC_KIND_37 = 37;
	public static final byte NPC_KIND_38 = 38;
	public static final byte NPC_KIND_39 = 39;
	public static final byte NPC_KIND_40 = 40;
	public static final byte NPC_KIND_41 = 41;
	public static final byte NPC_KIND_42 = 42;

	/**
	 * Length in frames of the running scene or cutscene effect. It is rewritten every frame by the
	 * effect's case and reset to 0 when the timeline ends.
	 */
	int effectCount;
	/**
	 * Current frame of that timeline. spawnEffect, triggerFlash and triggerShake fire only when it
	 * equals their frame argument.
	 */
	int sceneEffectFrame;
	short offsetX;
	short offsetY;
	/**
	 * Cleared by endSkillEffect to skip the onActionEnd call at the end of one timeline. It
	 * returns to true afterwards.
	 */
	boolean advanceOnEnd = true;
	/**
	 * Grows by 50 per frame during frames 35 to 39 of cutscene 16, is reset after frame 46, and is
	 * zeroed when any cutscene ends.
	 */
	int flashOffset;
	/**
	 * Horizontal slide of the panel image in cutscene 33: 3 px per frame in, then 5 px per frame
	 * out after frame 78.
	 */
	int waveX = 0;

	/**
	 * Holds one-byte arrays, each an enemy id queued by queueEnemy. startEncounter drains it in
	 * insertion order.
	 */
	private static Vector encounterQueue = new Vector();

	/**
	 * loadItemData assigns entry i to item i, so item.dat may hold at most as many items as this
	 * array has entries (twelve).
	 */
	String[] itemDescriptions = new String[] {"\u5355\u4f53\u6062\u590d200\u70b9\u53ca20%\u7684\u989d\u5916\u751f\u547d\u503c",
			"\u5355\u4f53\u6062\u590d1000\u70b9\u53ca60%\u7684\u989d\u5916\u751f\u547d\u503c",
			"\u5355\u4f53\u6062\u590d150\u70b9\u53ca20%\u7684\u989d\u5916\u7075\u529b\u503c",
			"\u5355\u4f53\u6062\u590d800\u70b9\u53ca60%\u7684\u989d\u5916\u7075\u529b\u503c",
			"\u7fa4\u4f53\u6062\u590d1000\u70b9\u53ca50%\u7684\u989d\u5916\u751f\u547d\u503c",
			"\u7fa4\u4f53\u6062\u590d1000\u70b9\u53ca50%\u7684\u989d\u5916\u7075\u529b\u503c",
			"\u5355\u4f53\u6062\u590d800\u70b9\u751f\u547d\u503c\u548c600\u70b9\u7075\u529b\u503c",
			"\u5355\u4f53\u6062\u590d60%\u751f\u547d\u503c\u548c50%\u70b9\u7075\u529b\u503c",
			"\u5355\u4f53\u89e3\u9664\u6240\u6709\u4e0d\u826f\u72b6\u6001\uff0c\u5b8c\u5168\u6062\u590d",
			"\u590d\u6d3b\u5355\u4f53\u89d2\u8272\uff0c\u751f\u547d\uff0c\u7075\u529b\u5404\u6062\u590d200\u70b9\u53ca\u989d\u5916\u768420%",
			"\u89e3\u9664\u6240\u6709\u4e0d\u826f\u72b6\u6001", "\u4f7f\u7528\u540e\u589e\u52a01\u70b9\u6f5c\u529b"};

	/**
	 * Divides the mp check in canUseSkill only. applySkillCost always charges the undivided cost,
	 * scaled by its own rate.
	 */
	byte costDivisor = 1;
	/**
	 * One row of eight shorts per roaming marker: 0 x, 1 y, 2 direction, 3 state, 4 patrol step, 5
	 * animation frame (0..2), 6 chase divisor, 7 the drop flag from the file.
	 */
	short[][] bombs;
	/**
	 * Set by loadBombData. updateBombs and drawBombs do nothing while it is false or bombs is
	 * null.
	 */
	static boolean bombsEnabled;

	public static final int ITEM_COUNT_MAX = 12;
	public static final int HERO_STATS_MAX = 31;
	public static final int MAX_PARTY = 4;
	public static final byte PER_PAGE = 10;

	public static final byte SLOT_0 = 0;
	public static final byte SLOT_1 = 1;
	public static final byte SLOT_2 = 2;
	public static final byte SLOT_3 = 3;
	public static final byte SLOT_4 = 4;
	public static final byte SLOT_5 = 5;
	public static final byte SLOT_6 = 6;
	public static final byte SLOT_7 = 7;

	public static final byte TYPE_MARTIAL = 0;
	public static final byte TYPE_FORCE = 1;
	public static final byte TYPE_MIND = 2;
	public static final byte TYPE_PROFESSION = 3;
	public static final byte TYPE_OTHER = 4;

	public static final byte STAT_0 = 0;
	public static final byte STAT_1 = 1;
	public static final byte STAT_2 = 2;
	public static final byte STAT_3 = 3;

	/**
	 * bannerCount runs from 0 to 24 frames. bannerSequence indexes the image list in drawBanner.
	 */
	static int bannerCount;
	static boolean bannerOn;
	static int bannerSequence;

	/**
	 * ringSequence counts 0 to 10 when expanding and 10 to 0 when shrinking. After expanding it is
	 * parked at 15 so the disc stays full size.
	 */
	static byte ringSequence;
	static boolean ringOn;
	static short ringX, ringY;
	static boolean ringInward;

	/**
	 * burstSequence runs 0 to 15 when growing and 15 to 0 when shrinking. It also sets the burst
	 * ellipse's radius.
	 */
	static byte burstSequence;
	static boolean burstOn;
	static short burstX, burstY;
	static boolean burstShrinking;

	/**
	 * Stars live in a 3D box centred on (starCenterX, starCenterY), with depth from -31 up to
	 * STAR_SPREAD.
	 */
	static final short STAR_COUNT = 150;
	static final short STAR_SPREAD = 100;
	static int starCenterX = 120;
	static int starCenterY = 160;
	static short[] starX;
	static short[] starY;
	static short[] starZ;
	static boolean starFlag = false;
	static short[] extraData;

	/**
	 * One-slot callback. setCallback completes any callback already stored before replacing it,
	 * and runPendingAction completes the stored one and clears it.
	 */
	static ScriptInterpreter pendingScript;
	static int pendingArg;

	/**
	 * Source rectangles in image 293 for drawDecoration's two three-frame cycles.
	 */
	byte[][] charRects = {{0, 103, 18, 28}, {19, 103, 19, 27}, {39, 103, 18, 27}, {62, 110, 13, 20}, {76, 110, 14, 20},
			{91, 110, 13, 20}};
	byte[][] petalRects = {{0, 0, 32, 17}, {0, 18, 40, 11}, {0, 30, 38, 17}};
	/**
	 * Per petal frame: columns 3 and 4 are alternative x offsets and column 5 is the y offset,
	 * subtracted from the draw position in drawPetal.
	 */
	byte[][] petalOffsets = {{0, 0, 2, 9, 23, 2, -19}, {1, 0, 2, 13, 27, 2, -13}, {2, 0, 2, 13, 25, -3, -14},
			{1, 0, 2, 13, 27, 2, -13}};
	/**
	 * Two petals of {x, y, dx, dy}, created by initPetals and moved by drawPetals.
	 */
	int[][] petals;
	/**
	 * Source rectangles in image 234 for drawSplash. Row 0 is the default pose; rows 1 to 3 are
	 * the narrower and wider poses.
	 */
	byte[][] hitRects = {{30, 0, 11, 22}, {25, 0, 5, 61}, {10, 0, 15, 61}, {0, 0, 10, 61}};
	/**
	 * Alpha index from 0 (opaque) to 14 (nearly clear), set by setGlowMode and stepped by
	 * stepGlow.
	 */
	static int glowLevel = 0;
	/**
	 * Scroll position for drawCloud. It advances 30 px per call and wraps at 240, and the second
	 * copy is drawn cloudWidth to the left to cover the gap.
	 */
	int cloudX = 0;
	int cloudWidth = 240;

	/**
	 * Stores this in instance before building the map and battle scene, so static helpers that use
	 * instance work as soon as construction ends.
	 */
	public GameScreen() {
		instance = this;
		gameCore = GameView.instance;

		map = new GameMap(this, 240, 320);

		battle = new BattleScene(this);
	}

	/**
	 * Splits each line of /task.txt on spaces. The split result replaces the preallocated two-slot
	 * row, so a line may have any number of fields; findTask matches field 0.
	 */
	public static void loadTasks() {
		String[] lines = ScriptInterpreter.splitTrimmed(SceneLoader.readText("/task.txt"), "\n");
		int count = lines.length;

		GameData.taskTexts = new String[count][2];
		for (int i = 0; i < count; i++) {
			GameData.taskTexts[i] = ScriptInterpreter.splitTrimmed(lines[i], " ");
		}
	}

	/**
	 * Linear scan that returns the first row whose first field equals name, or -1. loadTasks must
	 * have run, or taskTexts is unset.
	 */
	public static int findTask(String name) {
		for (int i = 0; i < GameData.taskTexts.length; i++) {
			if (name.equals(GameData.taskTexts[i][0])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * An id of -1 is ignored. Duplicates are appended again, and the byte cast wraps ids above 127
	 * to negative values.
	 */
	public static void addConsumed(int id, boolean isItem) {
		if (id != -1) {
			if (isItem) {
				consumedNpcItems = appendByte(consumedNpcItems, (byte)id);
			} else {
				consumedNpcMaterials = appendByte(consumedNpcMaterials, (byte)id);
			}
		}
	}

	/**
	 * Removes every copy of id. A null array stays null, and the array becomes null once no values
	 * remain.
	 */
	public static void removeConsumed(int id, boolean isItem) {
		if (isItem) {
			consumedNpcItems = removeByte(consumedNpcItems, (byte)id);
		} else {
			consumedNpcMaterials = removeByte(consumedNpcMaterials, (byte)id);
		}
	}

	/**
	 * Enters the same view state 14 as queueSceneLoad but leaves needsCommand as it is, so
	 * scene-load step 20 loads a scene only if one was already queued.
	 */
	public static void finishTask() {
		GameView.setState((byte)14);
		taskDone = true;
	}

	/**
	 * Marks input as pending on the player-controlled sprite.
	 */
	public void resetNpcState(int size) {
		npcs[currentNpc].markInputPending();
	}

	public void stepNpc(int dir) {
		npcs[currentNpc].handleKeyInput(dir);
	}

	/**
	 * Returns the index of the first visible, non-scripted NPC other than the player whose
	 * footprint covers the cell (x, y), or -1. Footprints are sets of x and y offsets in 16 px
	 * steps from cellX and cellY; kind 39, for example, covers x in {cellX - 16, cellX} and y in
	 * {cellY - 16, cellY}.
	 */
	public int npcIndexAt(int x, int y) {
		// With one sprite or none, only the player can exist, so there is nothing to hit.
		if (npcs.length <= 1) {
			return -1;
		}

		int found = -1;
		for (int i = 0; i < npcs.length; i++) {
			if (i != currentNpc && npcs[i].drawEnabled && !npcs[i].scriptFlag) {
				switch (npcs[i].spriteId) {
					case NPC_KIND_34:
						if ((x == npcs[i].cellX - 32 || x == npcs[i].cellX || x == npcs[i].cellX - 16 || x == npcs[i].cellX + 16)
								&& (y == npcs[i].cellY || y == npcs[i].cellY - 32)) {
							found = i;
						} else {
							found = -1;
						}
						break;

					// Besides testing the footprint, this kind sets hasNearbyTarget and
					// nearbyIndex from the player's position. The flag is cleared for each kind-37
					// NPC reached, so it reflects the last one the loop visits before it returns.
					case NPC_KIND_37:
						hasNearbyTarget = false;
						int nx = npcs[i].pixelX;
						int ny = npcs[i].pixelY;
						// Moves the test point 16 px to the side the player faces: direction 0
						// adds 16 to y, 1 subtracts 16 from x, 2 subtracts 16 from y, and 3 adds
						// 16 to x.
						switch (npcs[currentNpc].direction) {
							case 0:
								nx = nx + 0;
								ny = ny + 16;
								break;
							case 1:
								nx = nx - 16;
								ny = ny + 0;
								break;
							case 2:
								nx = nx + 0;
								ny = ny - 16;
								break;
							case 3:
								nx = nx + 16;
								ny = ny + 0;
								break;
						}
						// the player stands right in front of this NPC
						if (npcs[currentNpc].pixelX >= nx && npcs[currentNpc].pixelX <= nx + 16
								&& npcs[currentNpc].pixelY <= ny && npcs[currentNpc].pixelY >= ny - 16) {
							hasNearbyTarget = true;
							nearbyIndex = (byte)i;
						}
						if ((x == npcs[i].cellX || x == npcs[i].cellX + 16) && (y == npcs[i].cellY || y == npcs[i].cellY - 16)) {
							found = i;
						} else {
							found = -1;
						}
						break;

					case NPC_KIND_38:
						if ((x == npcs[i].cellX + 32 || x == npcs[i].cellX || x == npcs[i].cellX - 32
								|| x == npcs[i].cellX - 16 || x == npcs[i].cellX + 16)
								&& (y == npcs[i].cellY || y == npcs[i].cellY - 16)) {
							found = i;
						} else {
							found = -1;
						}
						break;

					case NPC_KIND_39:
						if ((x == npcs[i].cellX || x == npcs[i].cellX - 16)
								&& (y == npcs[i].cellY || y == npcs[i].cellY - 16)) {
							found = i;
						} else {
							found = -1;
						}
						break;

					case NPC_KIND_41:
					case 44:
						if ((x == npcs[i].cellX) && ((y == npcs[i].cellY) || (y == npcs[i].cellY - 16))) {
							found = i;
						} else {
							found = -1;
						}
						break;

					case 43:
						if ((x == npcs[i].cellX - 32 || x == npcs[i].cellX || x == npcs[i].cellX - 16
								|| x == npcs[i].cellX + 16 || x == npcs[i].cellX + 16 || x == npcs[i].cellX + 32
								|| x == npcs[i].cellX + 48 || x == npcs[i].cellX - 48)
								&& (y == npcs[i].cellY || y == npcs[i].cellY - 32 || y == npcs[i].cellY - 16)) {
							found = i;
						} else {
							found = -1;
						}
						break;

					case 45:
						if ((x == npcs[i].cellX || x == npcs[i].cellX + 16 || x == npcs[i].cellX - 16)
								&& (y == npcs[i].cellY || y == npcs[i].cellY - 32 || y == npcs[i].cellY - 16)) {
							found = i;
						} else {
							found = -1;
						}
						break;

					default:
						if (x == npcs[i].cellX && y == npcs[i].cellY) {
							found = i;
						} else {
							found = -1;
						}
						break;
				}

				// Ends the scan at the first hit. Sprites later in the array are not checked, and
				// their proximity flags are not updated.
				if (found != -1) {
					return found;
				}
			}
		}
		return -1;
	}

	/**
	 * Places the player sprite from the saved target. Calling updateBounds afterwards keeps the
	 * sprite's derived bounds in step with its new position.
	 */
	public void applyPending() {
		// A value of -1 in any coordinate means nothing is pending. targetDirection is copied into all
		// four orientation and layer fields.
		if (targetX != -1 && targetY != -1 && targetDirection != -1) {
			npcs[currentNpc].pixelX = targetX;
			npcs[currentNpc].pixelY = targetY;
			npcs[currentNpc].facing = npcs[currentNpc].direction = npcs[currentNpc].turnDir = npcs[currentNpc].nextDirection = targetDirection;

			npcs[currentNpc].drawEnabled = targetVisible;

			npcs[currentNpc].updateBounds();
		}
	}

	/**
	 * Values are stored as shorts, so coordinates must fit in -32768..32767, and passing -1 for
	 * any of the three numbers makes applyPending skip the restore.
	 */
	public static void setPendingTarget(int x, int y, int direction, boolean visible) {
		targetX = (short)x;
		targetY = (short)y;
		targetDirection = (short)direction;
		targetVisible = visible;
	}

	/**
	 * Null data prints a message and leaves npcs null. The update and draw loops tolerate that,
	 * but methods that index npcs[currentNpc] do not.
	 */
	public static void loadNpcs(short[][] data) {
		npcs = null;
		if (data == null) {
			System.out.println("Load npc Data Fail");
			return;
		}

		// Sprite i receives index i, which matches the row of data it is loaded from.
		npcs = new SpriteActor[data.length];
		for (int i = 0; i < npcs.length; i++) {
			npcs[i] = new SpriteActor(instance, i);
			npcs[i].loadSpriteData(data[i]);
		}
	}

	public void updateNpcs() {
		if (npcs != null) {
			for (int i = 0; i < npcs.length; i++) {
				npcs[i].update();
			}
		}
	}

	/**
	 * Each sprite draws itself through its render method; the Graphics argument is not passed on.
	 */
	public void drawNpcs(Graphics g) {
		if (npcs != null) {
			for (int i = 0; i < npcs.length; i++) {
				npcs[i].render();
			}
		}
	}

	/**
	 * Rolls new enemies, clears the player's queued action and resets the battle flags before
	 * entering view state 20. A roaming marker's flag becomes battleDrops.
	 */
	public void startBattle(boolean drops) {
		battleDrops = drops;
		rollEnemies();
		npcs[currentNpc].setNextAction(-1);
		BattleScene.canFlee = true;
		BattleScene.playerLost = false;
		BattleScene.NO_TARGET = -1;
		BattleScene.battleOver = false;
		GameView.setState((byte)20);
	}

	void rollEnemies() {
		enemyIds = null;
		// Picks 1..2 enemies with a single trait entry and 2..3 enemies otherwise. Each enemy is drawn at
		// random from the level's table, and repeats are allowed.
		int count = pickEnemyCount();
		enemyIds = new byte[count];
		// The table comes from the level's script array. randomInt(length - 1) yields 0..length -
		// 1, so the table must not be empty.
		short[] table = ScriptInterpreter.resolveArray(map.levelFlag);
		for (int i = 0; i < count; i++) {
			enemyIds[i] = (byte)table[randomInt(table.length - 1)];
		}

		// avoid two equal enemies standing next to each other
		if (count == 3) {
			// Example: ids [5, 5, 7] become [5, 7, 5], and [7, 5, 5] become [5, 7, 5]. Three equal
			// ids stay as they are.
			if (enemyIds[0] == enemyIds[1]) {
				byte swap = enemyIds[1];
				enemyIds[1] = enemyIds[2];
				enemyIds[2] = swap;
			} else if (enemyIds[1] == enemyIds[2]) {
				byte swap = enemyIds[0];
				enemyIds[0] = enemyIds[1];
				enemyIds[1] = swap;
			}
		}
	}

	int pickEnemyCount() {
		switch (party.length) {
		case 1:
			return randomRange(1, 2);
		default:
			return randomRange(2, 3);
		}
	}

	/**
	 * scrollOffset moves 5 px per unit of scrollSpeed and stops at 0 or 60. The callback fires
	 * only on the frame that crosses a bound, so at rest nothing fires.
	 */
	public void updateScroll() {
		scrollOffset += (scrollSpeed * 5);
		if (scrollOffset < 0) {
			scrollOffset = 0;
			scrollSpeed = 0;
			runPendingAction();
		} else if (scrollOffset > SCROLL_MAX) {
			scrollOffset = SCROLL_MAX;
			scrollSpeed = 0;
			runPendingAction();
		}

		// The two images slide toward the screen as the offset grows. At offset 0 they sit 73 px
		// outside the top and bottom edges; at 60 they are 13 px outside (cameraY - 13 and cameraY
		// + 333).
		Painter.drawImage(32, GameMap.cameraX, GameMap.cameraY + scrollOffset - 73, 20, (byte)3, 4999);
		Painter.drawImage(32, GameMap.cameraX, GameMap.cameraY + 320 + 73 - scrollOffset, 36, (byte)0, 4999);
	}

	/**
	 * Draw order runs from map, burst, NPCs and markers through overlays and banner up to the
	 * transition layers, which use depth 5000 and so end up over the world.
	 */
	public void paint(Graphics g) {
		// A running screen flash replaces the whole frame and returns early, except in mode 1 on
		// even frames, where the colour is -1 and the world is drawn normally.
		if (screenFlashFrames != 0) {
			if (screenFlashFrames > 0) {
				screenFlashFrames--;
			}
			int color = 0;
			switch (screenFlashMode) {
				case 0:
					color = GameMIDlet.frameCount % 2 == 0 ? 0 : 0xffffff;
					break;
				case 1:
					color = GameMIDlet.frameCount % 2 == 0 ? -1 : 0xff0000;
					break;
			}
			if (color != -1) {
				Painter.drawRect((byte)1, GameMap.cameraX, GameMap.cameraY, 240, 320, true, 20, color, 5000);
				return;
			}
		}
		// With showWorld off the screen is filled with black, and the foreground effects below are
		// skipped too.
		if (showWorld) {
			map.paint(g);
		} else {
			fillScreen(0, 0);
		}
		drawBurst();
		drawNpcs(g);
		if (showArrow) {
			drawMarker(npcs[currentNpc].pixelX - 8, npcs[currentNpc].pixelY - 84, npcs[currentNpc].pixelY);
		}
		drawBombs();
		drawRing();
		if (!GameMap.hideForeground && showWorld) {
			map.updateEffects(2000);
		}
		drawOverlay(g, GameMap.cameraX, GameMap.cameraY, 5000);
		drawBanner(GameMap.cameraX, GameMap.cameraY + 80, 2000);
		if (promptOn) {
			GameView.drawPrompt();
		}
		// The scroll images are drawn every frame, even when scrollOffset is 0 and they sit off
		// screen.
		updateScroll();
		if (!mapReady) {
			Painter.drawRect((byte)1, GameMap.cameraX, GameMap.cameraY, 240, 320, true, 20, 0, 5000);
		}
		// The slide transitions are drawn after everything else, so they cover the world, the
		// banner and the prompt.
		switch (switchState) {
			case -1:
				playSlideOut(5000);
				break;
			case 1:
				playSlideIn(5000);
				break;
			case 2:
				Painter.drawRect((byte)1, GameMap.cameraX, GameMap.cameraY, 240, 320, true, 20, 0, 5000);
				break;
		}
	}

	/**
	 * Starts fully covered by 17 strips and opens them in a wave from the left, one strip per
	 * frame. The whole run takes 23 frames (counts 0 to 22), then it clears switchState and fires
	 * the callback.
	 */
	static void playSlideIn(int depth) {
		byte stripCount = (byte)(240 / stripWidth + 1);
		int step = 3;
		int color = sceneToLoad == 26 ? 0xffffff : 0;
		// Example: at switchCount 4, strip 2 has been opening for 2 frames, so it is drawn at
		// cameraX + 6 + 30 with width 12 - 6 = 6.
		if (switchCount <= stripCount + stripWidth / step) {
			for (int i = 0; i < stripCount; i++) {
				if (switchCount >= i) {
					// Each revealed strip narrows by 3 px per frame, starting from 12 px. Strips
					// the wave has not reached yet stay at full stripWidth.
					Painter.drawRect((byte)1, GameMap.cameraX + step * (switchCount - i) + i * stripWidth,
							GameMap.cameraY, Math.max(0, 12 - (switchCount - i) * step), 320, true, 20, color, depth);
				} else {
					Painter.drawRect((byte)1, GameMap.cameraX + i * stripWidth, GameMap.cameraY, stripWidth, 320, true
							, 20, color, depth);
				}
			}
			switchCount++;
			return;
		}
		// Reached on the first call after the last strip has closed, so no strips are drawn on
		// that frame.
		switchState = 0;
		runPendingAction();
	}

	/**
	 * The reverse of playSlideIn. Strip i starts growing i frames after the first strip and
	 * reaches full width 5 frames later, then state 2 takes over.
	 */
	static void playSlideOut(int depth) {
		byte stripCount = (byte)(240 / stripWidth + 1);
		int step = 3;

		// Example: at switchCount 4, strip 1 is min(15, 9) = 9 px wide, and strip 5 is max(0, -3)
		// = 0 px wide.
		for (int i = 0; i < stripCount; i++) {
			Painter.drawRect((byte)1, GameMap.cameraX + i * stripWidth, GameMap.cameraY
					, Math.max(0, Math.min(stripWidth, (switchCount - i) * step)), 320, true, 20, 0, depth);
		}
		// Covering strips grow 3 px per frame up to stripWidth. At the end, state 2 keeps the
		// screen black in paint until something changes switchState.
		if (++switchCount > stripCount + stripWidth / step) {
			switchState = 2;
			runPendingAction();
		}
	}

	/**
	 * Returns the count of the last entry with this id, or 0. addItem keeps one entry per id, so
	 * that is the whole stock. The table argument is not read.
	 */
	public static int countItem(Vector bag, ItemBase[] table, int id) {
		int size = bag.size();

		for (int i = size - 1; i >= 0; i--) {
			short[] entry = (short[])bag.elementAt(i);
			if (entry[0] == id) {
				return entry[1];
			}
		}
		return 0;
	}

	/**
	 * Like countItem, but the entry's index 2 must also be 0. In materialBag that index is the
	 * level, so only level-0 stacks are counted.
	 */
	public static int countActiveItem(Vector bag, ItemStats[] table, int id) {
		int size = bag.size();

		for (int i = size - 1; i >= 0; i--) {
			short[] entry = (short[])bag.elementAt(i);
			if (entry[0] == id && entry[2] == 0) {
				return entry[1];
			}
		}
		return 0;
	}

	/**
	 * A negative amount spends gold, and the result is floored at 0. For example, 30 plus -50
	 * gives 0.
	 */
	public static void addGold(int amount) {
		gold += amount;
		gold = Math.max(0, gold);
	}

	/**
	 * Queues sceneId for scene-load step 20 and unfreezes the monster markers, so they move again
	 * once the player regains control.
	 */
	public static void queueSceneLoad(int sceneId) {
		GameView.setState((byte)14);
		needsCommand = true;
		sceneToLoad = (byte)sceneId;
		ScriptInterpreter.monstersFrozen = false;
	}

	/**
	 * Example: setFlash(3, c) sets the counter to 6. It then counts down 5, 4, 3, 2, 1, 0, and the
	 * fill is drawn at 5, 3 and 1, giving three flashes.
	 */
	public void drawFlash() {
		if (flashTimes != 0) {
			flashTimes--;
			if (flashTimes % 2 != 0) {
				Painter.drawRect((byte)1, GameMap.cameraX, GameMap.cameraY, GameMap.screenWidth, GameMap.screenHeight, true, 20, flashColor, 9000);
			}
		}
	}

	/**
	 * The count is doubled and stored in a byte, so times must stay below 64.
	 */
	static void setFlash(int times, int color) {
		flashTimes = (byte)(times * 2);
		flashColor = color;
	}

	/**
	 * The scene loader advances only while viewState is 0. Markers move before the camera, and the
	 * gift timer pauses with the game.
	 */
	public void updateWorld() {
		if (GameView.viewState == 0) {
			SceneLoader.update();
		}
		updateBombs();
		updateCamera();

		if (!GameView.paused) {
			updateTimer();
		}
	}

	/**
	 * NPCs are updated here, so the camera follows the player's position for this frame. The
	 * camera target is half a tile right of and above the player's accumulated position.
	 */
	public void updateCamera() {
		updateNpcs();
		if (!cameraLocked) {
			cameraX = npcs[currentNpc].accumX + GameMap.tileWidth / 2;
			cameraY = npcs[currentNpc].accumY - GameMap.tileHeight / 2;
		}
		map.followTarget(cameraX, cameraY);

		// Runs after followTarget, so the shake offsets GameMap.cameraY only for what is drawn
		// this frame.
		shakeCamera();
	}

	/**
	 * Counts only while the player has control. When the count reaches limitTime, the next
	 * period's length is recomputed from the leader's level and counting restarts from 0.
	 */
	void updateTimer() {
		if (!SceneLoader.playerControl) {
			return;
		}
		// Guards against a count left above the current limit, which would otherwise never equal
		// it again.
		if (liveTime > limitTime) {
			liveTime = 0;
		}

		if (++liveTime == limitTime) {
			limitTime = 3000 + players[0].level / 10 * 600;
			liveTime = 0;
		}

		if (showTimer) {
			// Remaining ticks are converted to seconds as tickRate * ticks / 1000. If tickRate
			// were 100, 1500 ticks would give 150 seconds, shown as 02:30.
			int secondsLeft = GameMIDlet.tickRate * (limitTime - liveTime) / 1000;
			String minutes = (secondsLeft) / 60 > 9 ? (secondsLeft) / 60 + "" : "0" + (secondsLeft) / 60;
			String seconds = (secondsLeft) % 60 > 9 ? (secondsLeft) % 60 + "" : "0" + (secondsLeft) % 60;

			// The gift becomes ready only once, when the display reaches 00:00. After that the
			// digits are no longer drawn.
			// Only on the tick that reaches 00:00: a claim made while 00:00 shows must not re-arm it.
			if (!giftReady && minutes.equals("00") && seconds.equals("00") && GameMIDlet.tickRate * (limitTime - liveTime + 1) >= 1000) {
				giftReady = true;
				GameView.showText("\u63093\u53f7\u952e\u9886\u53d6\u793c\u7269");
			}

			// keep the timer away from the side the player is on
			if (npcs[currentNpc].cellX > GameMap.cameraX + GameMap.screenWidth / 2 + 20) {
				drawTimerFrame(GameMap.cameraX - 160, GameMap.cameraY);

				if (!giftReady) {
					drawDigits(secondsLeft, GameMap.cameraX + 240 - 48 - 160, GameMap.cameraY + 22);
				}
			} else {
				drawTimerFrame(GameMap.cameraX, GameMap.cameraY);

				if (!giftReady) {
					drawDigits(secondsLeft, GameMap.cameraX + 240 - 48, GameMap.cameraY + 22);
				}
			}
		}
	}

	/**
	 * Draws the timer panel and its two animated dots. Once the gift is ready it shows the gift
	 * animation and a bobbing icon with badge 3 instead.
	 */
	void drawTimerFrame(int x, int y) {
		byte[] dotFrames = new byte[] {
				0, 0, 1, 1
		};

		Painter.drawImageRegion(13, x + 240 - 88, y + 3, 0, 0, 88, 26, 20, (byte)0, 9999);
		if (giftReady) {
			// The first 3 frames of every 60 show the blink pose; the other 57 show the animated
			// gift image, which cycles through 3 columns of 36 px.
			if ((byte)(GameMIDlet.frameCount % 60) < 3) {
				Painter.drawFrame(203, x + 240 - 69, y + 30, giftDotRect[1], 36, (byte)0, 9999);
				Painter.drawFrame(203, x + 240 - 69 + 14, y + 30, giftDotRect[1], 36, (byte)1, 9999);
			} else {
				Painter.drawFrame(203, x + 240 - 68, y + 30, giftDotRect[2], 36, (byte)0, 9999);
				Painter.drawImageRegion(320, x + 240 - 71, y + 28, 36 * (GameMIDlet.frameCount % 3), 0, 33, 28, 36, (byte)0, 9999);
			}
			drawArrowIcon(x + 240 - 35, y + 28, GameMIDlet.frameCount % 2 == 0, 3, 9999);
		} else {
			byte index = dotFrames[(GameMIDlet.frameCount) % 4];
			Painter.drawFrame(203, x + 240 - 68 - (index == 0 ? 0 : 1), y + 30, giftDotRect[index], 36, (byte)0, 9999);
			Painter.drawFrame(203, x + 240 - 68 - (index == 0 ? 0 : 1) + (index == 0 ? 13 : 14)
					, y + 30, giftDotRect[index], 36, (byte)1, 9999);
		}
	}

	/**
	 * Draws seconds as MM:SS from a digit strip of 7 px columns. Values below 10 get a
	 * leading "0" column.
	 */
	void drawDigits(int seconds, int x, int y) {
		// Example: 754 seconds is 12:34. The minutes draw source columns 7 and 14, and the seconds
		// draw columns 21 and 28.
		if (seconds / 60 > 9) {
			Painter.drawImageRegion(255, x + 8, y, (seconds / 60) / 10 * 7, 0, 7, 10, 36, (byte)0, 9999);
			Painter.drawImageRegion(255, x + 16, y, (seconds / 60) % 10 * 7, 0, 7, 10, 36, (byte)0, 9999);
		} else {
			Painter.drawImageRegion(255, x + 8, y, 0, 0, 7, 10, 36, (byte)0, 9999);
			Painter.drawImageRegion(255, x + 16, y, (seconds / 60) * 7, 0, 7, 10, 36, (byte)0, 9999);
		}
		// The colon comes from a different image, placed between the minute and second pairs at x
		// + 24.
		Painter.drawImageRegion(260, x + 24, y, 26, 4, 4, 9, 36, (byte)0, 9999);
		if (seconds % 60 > 9) {
			Painter.drawImageRegion(255, x + 32, y, (seconds % 60) / 10 * 7, 0, 7, 10, 36, (byte)0, 9999);
			Painter.drawImageRegion(255, x + 40, y, (seconds % 60) % 10 * 7, 0, 7, 10, 36, (byte)0, 9999);
		} else {
			Painter.drawImageRegion(255, x + 32, y, 0, 0, 7, 10, 36, (byte)0, 9999);
			Painter.drawImageRegion(255, x + 40, y, (seconds % 60) * 7, 0, 7, 10, 36, (byte)0, 9999);
		}
	}

	/**
	 * randomInt(81) gives 82 equally likely rolls. Rolls 0 to 29 give gold and 30 to 59 give
	 * experience, each worth 10 times the leader's level; 60 to 74 give two potions; 75 to 77 give
	 * item 10; 78 to 81 give item 8.
	 */
	void rewardPlayer() {
		int roll = randomInt(81);
		if (roll < 30) {
			int amount = players[0].level * 10;
			GameView.showHint("\u83b7\u5f97\u91d1\u94b1" + amount);
			addGold(amount);
		} else if (roll < 60) {
			int amount = players[0].level * 10;
			GameView.showHint("\u83b7\u5f97\u7ecf\u9a8c" + amount + "\u70b9");
			for (int i = 0; i < players.length; i++) {
				// Experience is capped at nextLevelExp - 1. This reward
				// therefore can never reach nextLevelExp by itself.
				players[i].experience = Math.min(players[i].nextLevelExp - 1, players[i].experience + amount);
			}
		} else if (roll < 75) {
			int potionId;
			// The level band picks a pair of item ids, and a 50 percent chance chooses one of the
			// two. Below level 10 it is item 0 or 5; at 30 or above it is item 3 or 8.
			if (players[0].level < 10) {
				potionId = Painter.chance(50) ? 0 : 5;
			} else if (players[0].level < 20) {
				potionId = Painter.chance(50) ? 1 : 6;
			} else if (players[0].level < 30) {
				potionId = Painter.chance(50) ? 2 : 7;
			} else {
				potionId = Painter.chance(50) ? 3 : 8;
			}
			addItem(itemBag, items, potionId, 2, true);
		} else if (roll < 78) {
			addItem(itemBag, items, 10, 1, true);
		} else {
			addItem(itemBag, items, 8, 1, true);
		}
	}

	/**
	 * Sets the footer text and labels and resets the load step before switching to view state 11.
	 * active is written last, after the state switch.
	 */
	static void showDialog(String message, String[] bubbles, boolean prev) {
		GameView.footerText = message;
		GameView.labels = bubbles;
		GameView.loadStep = 0;
		GameView.setState((byte)11);
		GameView.active = prev;
	}

	/**
	 * Opens view state 25 with the message wrapped into lines. Typed messages wrap at width 7 and
	 * leave room for an icon; type 0 wraps at 11 and has no icon.
	 */
	public static void showMessage(int dialogType, String message) {
		GameView.autoSkip = false;

		GameView.counter = 0;
		GameView.setState((byte)25);

		// The literal text "null" stands for no message lines.
		if (message.equals("null")) {
			GameView.messageLines = null;
		} else {
			if (dialogType != 0) {
				GameView.messageLines = GameView.splitText(message, 7);
			} else {
				GameView.messageLines = GameView.splitText(message, 11);
			}
		}

		GameView.iconId = -1;
		short[] iconIds = new short[] {
				217, 214, 218, 209, 208, 212, 216, 211, 213, 215, 207, 210
		};
		// Types 1 to 12 select an icon from iconIds; type 3, for example, gives 218. Zero and
		// negative types show no icon, and types above 12 would index past the table.
		if (dialogType - 1 < 0) {
			dialogType = 0;
		}
		if (dialogType != 0) {
			GameView.iconId = iconIds[dialogType - 1];
		}
	}

	/**
	 * A positive shakeFrames counts down frames. A negative value never reaches 0, so the shake
	 * continues until it is reset. The camera alternates between +shakeOffset and -shakeOffset each
	 * frame.
	 */
	public static void shakeCamera() {
		if (shakeFrames == 0) {
			return;
		}
		if (shakeFrames > 0) {
			shakeFrames--;
		}
		GameMap.cameraY = GameView.animFrame % 2 == 0 ? GameMap.cameraY + shakeOffset
				: GameMap.cameraY - shakeOffset;
	}

	/**
	 * Returns 0..max inclusive, so randomInt(81) has 82 outcomes and randomInt(len - 1) is a valid
	 * index into an array of length len.
	 */
	public static int randomInt(int max) {
		return Math.abs(rng.nextInt()) % (max + 1);
	}

	/**
	 * Returns a value in [from, to] inclusive of both ends. Reversed bounds are swapped first, so
	 * randomRange(4, 3) behaves like randomRange(3, 4).
	 */
	public static int randomRange(int from, int to) {
		if (from == to) {
			return from;
		}
		if (from > to) {
			int swap = from;
			from = to;
			to = swap;
		}

		return Math.abs(rng.nextInt()) % ((to - from) + 1)
				+ (from);
	}

	/**
	 * The text comes from the script string that map.scrollSpeed points to. Its length sets the
	 * bubble width: three characters give 3 * 20 + 16 = 76 px, with the text centred at x + 38.
	 */
	void drawTextBubble(int x, int y, int depth) {
		byte[] dy = new byte[] {
				-30, -24, -20, -16, -12, -8, -4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -4, -8, -12,
				-16, -20, -24, -30
		};
		String message = ScriptInterpreter.resolveString(map.scrollSpeed);

		byte charCount = (byte)message.length();

		// The bubble is 20 px per character plus 16 wide. bubbleStep walks the 34 entries of dy as
		// slide-in, hold and slide-out, then turns the bubble off.
		GameView.drawPanelFrame((short)333, GameData.panelFrames, x, y + dy[bubbleStep], charCount * 20 + 16, 24
				, 0x191919, depth);

		Painter.drawText((byte)4, message, x + (charCount * 20 + 16) / 2, y + 2 + 10 + dy[bubbleStep], 33, 0xffffff, depth);

		// When the table runs out the bubble hides itself and resets, so the next hint starts from
		// the slide-in again.
		if (++bubbleStep >= dy.length) {
			bubbleStep = 0;
			showingHint = false;
		}
	}

	/**
	 * With lowered set, the top part is drawn 2 px lower than otherwise, and a caller that
	 * alternates the flag makes the icon bob. Badge values other than 3 and 5 draw no badge.
	 */
	public void drawArrowIcon(int x, int y, boolean lowered, int badge, int depth) {
		if (lowered) {
			Painter.drawFrame(45, x, y, iconRect[1], 36, (byte)0, depth);
			Painter.drawFrame(45, x + 1, y - 1, iconRect[0], 36, (byte)0, depth);
			switch (badge) {
				case 3:
					Painter.drawFrame(45, x + 7, y - 5, iconRect[2], 36, (byte)0, depth);
					break;
				case 5:
					Painter.drawFrame(45, x + 7, y - 5, iconRect[3], 36, (byte)0, depth);
					break;
			}
		} else {
			Painter.drawFrame(45, x, y, iconRect[1], 36, (byte)0, depth);
			Painter.drawFrame(45, x + 1, y - 3, iconRect[0], 36, (byte)0, depth);
			switch (badge) {
				case 3:
					Painter.drawFrame(45, x + 7, y - 7, iconRect[2], 36, (byte)0, depth);
					break;
				case 5:
					Painter.drawFrame(45, x + 7, y - 7, iconRect[3], 36, (byte)0, depth);
					break;
			}
		}
	}

	/**
	 * The pause screen takes priority over the growing ellipse, and both take priority over the
	 * hint bubble and the interaction icon.
	 */
	final void drawOverlay(Graphics g, int x, int y, int depth) {
		if (GameView.paused) {
			gameCore.drawPause();
		} else {
			if (GameView.toggleFlag) {
				gameCore.drawGrowingEllipse();
			} else {
				if (showingHint) {
					drawTextBubble(x, y, depth);
				}
				// The icon appears only while the nearby NPC has no action running (action -1).
				// nearbyIndex is valid whenever hasNearbyTarget is true.
				if (hasNearbyTarget && npcs[nearbyIndex].action == -1) {
					drawArrowIcon(npcs[currentNpc].cellX - 2, npcs[currentNpc].cellY - 48, GameMIDlet.frameCount % 6 == 0, 5, 1000);
				}
			}
		}
	}

	/**
	 * Draws a 13 by 10 black ellipse centred on (x, y) at depth 30.
	 */
	public void drawCircle(int x, int y) {
		int width = 13;
		int height = 10;

		tick++;

		Painter.drawArc((byte)2, x - width / 2, y - height / 2, width, height, 0, 360, true, 20, 0, 30);
	}

	/**
	 * Drops the NPCs, enemies, battle units, map data, scripts and effects before a new scene,
	 * then asks for a garbage collection.
	 */
	void resetWorld() {
		npcs = null;

		Painter.clearLayers(new int[0]);

		Painter.clearSprites(new int[0]);

		enemyIds = null;

		battle.releaseUnits();
		map.resetMapData();

		SceneLoader.clearScripts();
		EffectPlayer.effects.removeAllElements();
		System.gc();
	}

	/**
	 * Returns true only at step 40, once the scene loader is idle. Each call does at most one
	 * step's work and advances stepCounter, so the empty numbers in between give frames of delay
	 * between the heavy stages.
	 */
	public boolean stepSceneLoad() {
		switch (stepCounter) {
			case 1:
				resetWorld();
				break;

			// Resets the per-scene flags and camera origin, and makes sprite 0 the player again.
			case 10:
				ringOn = false;
				burstOn = false;
				scrollSpeed = 0;
				taskDone = false;
				GameMap.setCameraOrigin(0, 0);
				resetMarker = 0;
				cameraLocked = false;
				BattleScene.playerLost = false;
				GameMap.scrollStep = 10;
				BattleScene.canFlee = true;
				GameView.animFrame = 0;
				currentNpc = 0;
				sceneFlag = false;
				// An equipped encounter toggle keeps the markers unable to notice the player
				// across scene changes.
				if (!ItemTable.encounterToggleEquipped) {
					bombVisible = false;
				}
				BattleScene.battleOver = false;
				mapReady = true;
				showWorld = true;
				break;

			case 20:
				if (needsCommand) {
					// A failing load is only printed. needsCommand is cleared either way, so the
					// same scene is not retried on the next pass.
					try {
						SceneLoader.loadScene(sceneToLoad);
					} catch (Exception e) {
						e.printStackTrace();
					}
					needsCommand = false;
				}
				break;

			// npcs was cleared at step 1, so this restore needs the scene loaded at step 20 to
			// have set npcs again.
			case 25:
				applyPending();
				break;

			// Runs after the scene load, so the map it initialises and the music id it reads
			// belong to the new scene.
			case 30:
				map.init();
				MusicPlayer.play(GameMap.pauseTicks, -1);
				break;

			// Marker data is read from map.mapKind, which is why this step comes after the map is
			// initialised.
			case 35:
				loadBombData();
				needsCommand = false;
				break;

			case 38:
				System.gc();
				break;

			// stepCounter does not advance on this step, so every later call checks the loader
			// again until it reports idle.
			case 40:
				return SceneLoader.isIdle();
		}

		stepCounter++;
		return false;
	}

	/**
	 * Restores the state of a new game. players must already exist (initPlayers), and loadGodData
	 * must have run so that initialStates is filled.
	 */
	public void resetGame() {
		targetX = -1;
		targetY = -1;
		targetDirection = -1;
		sceneToLoad = defaultScene;

		taskDone = false;

		bombVisible = false;

		consumedNpcItems = null;
		consumedNpcMaterials = null;

		// Room for 400 script flags, all starting at 0.
		SceneLoader.flags = new byte[400];
		gold = 0;

		party = new byte[] {
				SLOT_0
		};

		currentNpc = party[0];

		BattleScene.battleOver = false;

		for (int i = 0; i < players.length; i++) {
			players[i].setUnitType((byte)i, false);
		}
		itemBag.removeAllElements();
		equipBag.removeAllElements();
		materialBag.removeAllElements();
		plotItemBag.removeAllElements();

		for (int i = 0; i < ItemTable.equippedSlots.length; i++) {
			ItemTable.unequipSlot(i);
		}

		// Copies back the per-slot states captured when god.dat was loaded.
		for (int i = 0; i < ItemTable.slotStates.length; i++) {
			ItemTable.slotStates[i] = ItemTable.initialStates[i];
		}

		ItemTable.battleArtifacts = null;
	}

	/**
	 * Sorts the bags the embedding screen lists, equipment and souls, by id (entry[0], the index
	 * into equips and souls); entries of one id keep their order. Called before guide 5 opens,
	 * after the embed selection is cleared, since chosenEquip and chosenSoul are bag positions.
	 */
	static void sortBags() {
		Vector[] bags = {equipBag, materialBag};
		for (int bagIndex = 0; bagIndex < bags.length; bagIndex++) {
			for (int i = 1; i < bags[bagIndex].size(); i++) {
				short[] entry = (short[])bags[bagIndex].elementAt(i);
				int j = i;
				// Insertion sort. The strict > lets an entry pass only larger ids, so equal ids
				// keep their order. Example: ids [3, 1, 3, 2] become [1, 2, 3, 3].
				for (; j > 0 && ((short[])bags[bagIndex].elementAt(j - 1))[0] > entry[0]; j--) {
					bags[bagIndex].setElementAt(bags[bagIndex].elementAt(j - 1), j);
				}
				bags[bagIndex].setElementAt(entry, j);
			}
		}
	}

	/**
	 * Draws a filled ellipse centred on (x, y), unlike the arc call's top-left origin.
	 */
	public void drawEllipse(int x, int y, int width, int height, int color, int depth) {
		Painter.drawArc((byte)2, x - width / 2, y - height / 2, width, height, 0, 360, true, 20, color, depth);
	}

	/**
	 * Saves the player's position and facing with setPendingTarget, so the next scene load's
	 * applyPending step puts the player back where the fight began.
	 */
	public void enterBattle() {
		setPendingTarget(npcs[currentNpc].pixelX, npcs[currentNpc].pixelY, npcs[currentNpc].direction, npcs[currentNpc].drawEnabled);
		map.loadStageImages();
		battle.startBattle(party, enemyIds, battleDrops);
		BattleScene.waitTicks = 0;
		BattleScene.subStep = 0;
		// Zeroes the end-of-effect counter that onActionEnd increments, then puts the battle in
		// state -1.
		battle.setState((byte)-1);
	}

	/**
	 * Stacks onto an existing entry for the same id, capped at 99. A new entry takes count
	 * unchanged, even above 99. table[id] must exist because it is read for the hint text.
	 */
	public static void addItem(Vector bag, ItemBase[] table, int id, int count, boolean showHint) {
		int size = bag.size();
		boolean isNew = true;

		for (int i = size - 1; i >= 0; i--) {
			short[] entry = (short[])bag.elementAt(i);
			if (entry[0] == id) {
				entry[1] = (short)Math.min(99, entry[1] + count);
				isNew = false;
				break;
			}
		}
		if (isNew) {
			bag.addElement(new short[] {
					(short)id, (short)count
			});
		}

		// While a dialog is open, a short hint is shown whatever showHint says. Example: an
		// existing stack of 95 plus 10 becomes 99.
		if (GameView.dialogOpen) {
			GameView.showHint("\u83b7\u5f97" + table[id].name + "x" + count);
			return;
		}
		if (showHint) {
			// Vector.equals compares contents, so an empty bag vector also matches an empty
			// plotItemBag.
			if (bag.equals(plotItemBag)) {
				GameView.showText(" \u83b7\u5f97\u5267\u60c5\u9053\u5177#G" + table[id].name);
			} else {
				GameView.showText("\u83b7\u5f97#G" + table[id].name + "#Ax" + count);
			}
		}
	}

	/**
	 * Returns true when the entry was removed or the id was not in the bag, and false when some of
	 * the stack remains. Example: 5 held, remove 3, leaves 2 and returns false.
	 */
	public static boolean removeItem(Vector bag, int id, int count) {
		int size = bag.size();

		for (int i = size - 1; i >= 0; i--) {
			short[] entry = (short[])bag.elementAt(i);
			if (entry[0] == id) {
				if (entry[1] <= count) {
					bag.removeElementAt(i);
					return true;
				} else {
					entry[1] = (short)Math.max(0, entry[1] - count);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Every call adds a separate seven-value entry; equipment does not stack. The layout is {id,
	 * attack, defense, 0, 0, resist, soulCapacity}, with defense and resist kept only for type 4.
	 */
	public static void addEquip(int whichEquip, boolean showHint) {
		EquipData info = equips[whichEquip];
		// Types outside 0 to 5 add nothing to the bag, but the hint is still shown.
		switch (info.equipType) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 5:
				equipBag.addElement(new short[] {
						(short)whichEquip, info.attack, 0, 0, 0, 0, info.soulCapacity
				});
				break;
			case 4:
				equipBag.addElement(new short[] {
						(short)whichEquip, info.attack, info.defense, 0
						, 0, info.resist, info.soulCapacity
				});
				break;
		}
		if (showHint) {
			GameView.showText("\u83b7\u5f97#G" + info.name);
		}
	}

	public static void addEquipEntry(short[] entry) {
		equipBag.addElement(entry);
	}

	/**
	 * Vector.removeElement compares with equals, which for arrays is identity, so the exact
	 * short[] taken from the bag must be passed.
	 */
	public static void removeEquipEntry(short[] entry) {
		equipBag.removeElement(entry);
	}

	/**
	 * Materials stack only when id, level and tier all match, up to 99.
	 * tier also indexes the three colour tags, so it must be 0..2 when a hint is shown.
	 */
	public static void addMaterial(int id, int level, int tier, int count, boolean hint) {
		int size = materialBag.size();
		boolean isNew = true;

		for (int i = size - 1; i >= 0; i--) {
			short[] entry = (short[])materialBag.elementAt(i);
			if (entry[0] == id && entry[2] == level && entry[3] == tier) {
				entry[1] = (short)Math.min(99, entry[1] + count);
				isNew = false;
				break;
			}
		}
		if (isNew) {
			materialBag.addElement(new short[] {
					(short)id, (short)count, (short)level, (short)tier
			});
		}
		if (hint) {
			String[] colorTags = new String[] {"#W", "#G", "#Y"};
			// Level 0 omits the "+level" suffix from the text.
			if (level == 0) {
				GameView.showText("\u83b7\u5f97#A" + count + "\u4e2a" + colorTags[tier] + souls[id].name);
			} else {
				GameView.showText("\u83b7\u5f97#A" + count + "\u4e2a" + colorTags[tier] + souls[id].name + "+" + level);
			}
		}
	}

	/**
	 * index is a position in materialBag, not an id. When the stack is used up the entry is
	 * removed, and later positions shift down by one.
	 */
	public static void consumeMaterial(int index, int count) {
		short[] entry = (short[])materialBag.elementAt(index);
		if (entry[1] > count) {
			entry[1] -= count;
		} else {
			materialBag.removeElementAt(index);
		}
	}

	/**
	 * Returns a new array one longer each time; a null input gives a one-element array.
	 */
	public static byte[] appendByte(byte[] array, byte value) {
		byte[] result = null;
		if (array == null) {
			result = new byte[1];
			result[0] = value;
		} else {
			result = new byte[array.length + 1];

			System.arraycopy(array, 0, result, 0, array.length);

			result[result.length - 1] = value;
		}
		return result;
	}

	/**
	 * The first pass counts the values that survive and the second copies them. Example: {3, 5, 3}
	 * without 3 gives {5}, and {3} without 3 gives null.
	 */
	public static byte[] removeByte(byte[] array, byte value) {
		if (array == null) {
			return array;
		}
		byte[] result = new byte[array.length];
		int count = 0;

		for (int i = 0; i < array.length; i++) {
			if (array[i] != value) {
				count++;
			}
		}

		if (count == 0) {
			return null;
		}

		result = new byte[count];
		int k = 0;
		for (int i = 0; i < array.length; i++) {
			if (array[i] != value) {
				result[k++] = array[i];
			}
		}

		return result;
	}

	/**
	 * Drains the bytes queued by queueEnemy into enemyIds in queue order. The queue is emptied so
	 * the next encounter starts fresh.
	 */
	public static void startEncounter(boolean noFlee, boolean gameOverOnLoss) {
		// Scripted fights never use drops. An empty queue starts a battle with no enemies.
		battleDrops = false;

		byte count = (byte)encounterQueue.size();
		enemyIds = new byte[count];

		for (int i = 0; i < count; i++) {
			byte[] entry = (byte[])encounterQueue.elementAt(i);
			enemyIds[i] = entry[0];
		}

		encounterQueue.removeAllElements();

		// noFlee true forbids fleeing, and the second flag is stored in BattleScene.playerLost.
		BattleScene.canFlee = !noFlee;
		BattleScene.playerLost = gameOverOnLoss;

		GameView.setState((byte)20);
	}

	/**
	 * Creates the three player units; unit i gets type i.
	 */
	public void initPlayers() {
		players = new Unit[3];
		for (int i = 0; i < 3; i++) {
			players[i] = new Unit(this);
			players[i].setUnitType((byte)i, false);
		}
	}

	static void fillScreen(int color, int depth) {
		Painter.drawRect((byte)1, GameMap.cameraX, GameMap.cameraY, GameMap.screenWidth, GameMap.screenHeight, true, 20, color, depth);
	}

	/**
	 * Called every frame with the same animationId. Each case sets the timeline length and lists
	 * all of its frame-keyed spawns. An unknown id leaves effectCount at 0, so the timeline ends
	 * on the first call.
	 */
	public void drawSceneEffect(int animationId, int flip) {
		switch (animationId) {

		// A 70-frame scene: black cover from frame 8 to 34, a white frame pair at 33 and 34 one
		// depth above the black, and a 4-frame shake starting at 60.
		case 13:
			effectCount = 70;
			int baseX = GameMap.cameraX;
			int baseY = GameMap.cameraY + 30;

			if (sceneEffectFrame == 60) {
				shakeFrames = 4;
			}

			if (sceneEffectFrame > 7 && sceneEffectFrame < 35) {
				Painter.drawRect((byte)1, GameMap.cameraX, GameMap.cameraY, GameMap.screenWidth, GameMap.screenHeight, true, 20, 0, 2000);
			}

			spawnEffect(10, baseX + 150, baseY + 90, 34, flip, 2000);
			spawnEffect(11, baseX + 90, baseY + 12, 35, flip, 2000);
			spawnEffect(12, baseX + 45, baseY + 50, 35, flip, 2000);
			spawnEffect(14, baseX + 135, baseY + 50, 35, flip, 2000);
			spawnEffect(15, baseX + 163, baseY + 17, 35, flip, 2000);
			spawnEffect(16, baseX + 16, baseY + 20, 35, 1, 2000);
			spawnEffect(21, baseX + 135, baseY + 50, 35, flip, 2000);
			spawnEffect(22, baseX + 16, baseY + 20, 35, 1, 2000);
			spawnEffect(23, baseX + 88, baseY + 12, 35, flip, 2000);
			spawnEffect(25, baseX + 70, baseY + 76, 35, flip, 2000);
			spawnEffect(27, baseX + 12, baseY + 80, 35, 1, 2000);
			spawnEffect(27, baseX + 70, baseY + 58, 35, flip, 2000);
			if (sceneEffectFrame == 33 || sceneEffectFrame == 34) {
				Painter.drawRect((byte)1, GameMap.cameraX, GameMap.cameraY, GameMap.screenWidth, GameMap.screenHeight, true, 20, 0xFFFFFF, 2001);
			}
			spawnEffect(30, baseX, baseY, 37, flip, 2000);
			spawnEffect(35, baseX, baseY, 36, flip, 2000);
			break;

		// Three positions repeat in turn, with effect 28 up to frame 26 and effect 29 from frame
		// 28, giving a staggered chain.
		case 17:
			effectCount = 46;
			spawnEffect(10, GameMap.cameraX + 40, GameMap.cameraY + 166, 28, flip, 233);
			spawnEffect(12, GameMap.cameraX + 70, GameMap.cameraY + 190, 28, flip, 233);
			spawnEffect(14, GameMap.cameraX + 40, GameMap.cameraY + 240, 28, flip, 233);
			spawnEffect(16, GameMap.cameraX + 40, GameMap.cameraY + 166, 28, flip, 233);
			spawnEffect(18, GameMap.cameraX + 70, GameMap.cameraY + 190, 28, flip, 233);
			spawnEffect(20, GameMap.cameraX + 40, GameMap.cameraY + 240, 28, flip, 233);
			spawnEffect(22, GameMap.cameraX + 40, GameMap.cameraY + 166, 28, flip, 233);
			spawnEffect(24, GameMap.cameraX + 70, GameMap.cameraY + 190, 28, flip, 233);
			spawnEffect(26, GameMap.cameraX + 40, GameMap.cameraY + 240, 28, flip, 233);
			spawnEffect(28, GameMap.cameraX + 40, GameMap.cameraY + 166, 29, flip, 233);
			spawnEffect(29, GameMap.cameraX + 70, GameMap.cameraY + 190, 29, flip, 233);
			spawnEffect(30, GameMap.cameraX + 40, GameMap.cameraY + 240, 29, flip, 233);
			spawnEffect(32, GameMap.cameraX + 40, GameMap.cameraY + 166, 29, flip, 233);
			spawnEffect(33, GameMap.cameraX + 70, GameMap.cameraY + 190, 29, flip, 233);
			spawnEffect(34, GameMap.cameraX + 40, GameMap.cameraY + 240, 29, flip, 233);
			spawnEffect(36, GameMap.cameraX + 40, GameMap.cameraY + 166, 29, flip, 233);
			spawnEffect(37, GameMap.cameraX + 70, GameMap.cameraY + 190, 29, flip, 233);
			spawnEffect(38, GameMap.cameraX + 40, GameMap.cameraY + 240, 29, flip, 233);
			spawnEffect(40, GameMap.cameraX + 40, GameMap.cameraY + 166, 29, flip, 233);
			spawnEffect(41, GameMap.cameraX + 70, GameMap.cameraY + 190, 29, flip, 233);
			spawnEffect(42, GameMap.cameraX + 40, GameMap.cameraY + 240, 29, flip, 233);
			break;

		// Effect 31 starts at frame 15 near the bottom, effect 32 fills frames 36 to 50, and
		// effect 33 runs near the top of the screen from frame 40.
		case 18:
			effectCount = 60;
			spawnEffect(15, GameMap.cameraX + 56, GameMap.cameraY + 188, 31, flip, 233);
			spawnEffect(36, GameMap.cameraX + 126, GameMap.cameraY + 213, 32, flip, 233);
			spawnEffect(37, GameMap.cameraX + 126 - 33, GameMap.cameraY + 213 - 35, 32, flip, 233);
			spawnEffect(38, GameMap.cameraX + 60, GameMap.cameraY + 213, 32, flip, 233);
			spawnEffect(38, GameMap.cameraX + 152, GameMap.cameraY + 213 + 10, 32, flip, 233);
			spawnEffect(40, GameMap.cameraX + 80, GameMap.cameraY + 243, 32, flip, 233);
			spawnEffect(43, GameMap.cameraX + 100, GameMap.cameraY + 210, 32, flip, 233);
			spawnEffect(46, GameMap.cameraX + 130, GameMap.cameraY + 250, 32, flip, 233);
			spawnEffect(50, GameMap.cameraX + 65, GameMap.cameraY + 230, 32, flip, 233);
			spawnEffect(40, GameMap.cameraX + 80, GameMap.cameraY + 10, 33, flip, 233);
			spawnEffect(40, GameMap.cameraX + 30, GameMap.cameraY, 33, flip, 233);
			spawnEffect(45, GameMap.cameraX + 30, GameMap.cameraY - 35, 33, flip, 233);
			spawnEffect(50, GameMap.cameraX + 55, GameMap.cameraY - 20, 33, flip, 233);
			spawnEffect(50, GameMap.cameraX + 75, GameMap.cameraY - 40, 33, flip, 233);
			spawnEffect(55, GameMap.cameraX + 30, GameMap.cameraY, 33, flip, 233);
			spawnEffect(55, GameMap.cameraX + 10, GameMap.cameraY - 40, 33, flip, 233);
			spawnEffect(55, GameMap.cameraX + 60, GameMap.cameraY - 60, 33, flip, 233);
			break;

		// Mirrored for flip 1 by measuring from the right edge. A 58-frame shake starts at frame
		// 21.
		case 21:
			effectCount = 80;
			fillScreen(0, 20);
			int ax = flip == 1 ? GameMap.screenWidth - 75 : 75;

			if (sceneEffectFrame == 21) {
				shakeFrames = 58;
			}

			// The loop runs for i = 0 and i = 30, so the same ten-spawn pattern plays twice, 30
			// frames apart.
			for (int i = 0; i < 31; i += 30) {
				spawnEffect(20 + i, ax - 40, 196, 23, flip, 30);
				spawnEffect(26 + i, ax - 40, 196, 50, flip, 30);
				spawnEffect(25 + i, ax, 166, 23, flip, 30);
				spawnEffect(31 + i, ax, 166, 50, flip, 30);
				spawnEffect(30 + i, ax - 40, 246, 23, flip, 30);
				spawnEffect(36 + i, ax - 40, 246, 50, flip, 30);
				spawnEffect(35 + i, ax, 196, 23, flip, 30);
				spawnEffect(41 + i, ax, 196, 50, flip, 30);
				spawnEffect(40 + i, ax - 60, 166, 23, flip, 30);
				spawnEffect(46 + i, ax - 60, 166, 50, flip, 30);
			}
			break;

		// Walks a zig-zag through seven points, 4 frames apart. At each point the first spawn
		// starts on arrival and the second overlaps the next leg.
		case 32:
			effectCount = 60;

			int fromX = 75;
			int y1 = 166;
			int y2 = 196;
			int y3 = 236;
			short top = (short)(y1 - 10);
			short bottom = (short)(y3 + 10);

			short[][] points = new short[][] {
					{-50, top},
					{0, (short)y2},
					{50, bottom},
					{50, top},
					{10, (short)y2},
					{-50, bottom},
					{0, (short)y2}
			};

			spawnEffect(20, fromX + points[0][0], points[0][1], 46, flip, 999);
			spawnEffect(24, fromX + points[0][0], points[0][1], 46, flip, 999);
			spawnEffect(24, fromX + points[1][0], points[1][1], 46, flip, 999);
			spawnEffect(28, fromX + points[1][0], points[1][1], 46, flip, 999);
			spawnEffect(28, fromX + points[2][0], points[2][1], 46, flip, 999);
			spawnEffect(32, fromX + points[2][0], points[2][1], 46, flip, 999);
			spawnEffect(32, fromX + points[3][0], points[3][1], 46, flip, 999);
			spawnEffect(36, fromX + points[3][0], points[3][1], 46, flip, 999);
			spawnEffect(36, fromX + points[4][0], points[4][1], 46, flip, 999);
			spawnEffect(40, fromX + points[4][0], points[4][1], 46, flip, 999);
			spawnEffect(40, fromX + points[5][0], points[5][1], 46, flip, 999);
			spawnEffect(44, fromX + points[5][0], points[5][1], 46, flip, 999);
			spawnEffect(44, fromX + points[6][0] - 40, points[6][1], 46, flip, 999);
			spawnEffect(48, fromX + points[6][0] - 40, points[6][1], 46, flip, 999);
			spawnEffect(44, fromX + points[6][0], points[6][1], 46, flip, 999);
			spawnEffect(48, fromX + points[6][0], points[6][1], 46, flip, 999);
			spawnEffect(44, fromX + points[6][0] + 40, points[6][1], 5, flip, 999);
			spawnEffect(48, fromX + points[6][0] + 40, points[6][1], 46, flip, 999);
			break;
		}
		// Both scene and cutscene timelines end the same way: counters reset and, unless
		// endSkillEffect ran, the battle's wait count goes up by one.
		if (++sceneEffectFrame >= effectCount) {
			effectCount = 0;
			sceneEffectFrame = 0;

			if (advanceOnEnd) {
				onActionEnd();
			}
			advanceOnEnd = true;
			return;
		}
	}

	/**
	 * Five nested rectangles, each narrower and lighter than the last, which shade a 60 px column
	 * toward its white centre.
	 */
	public void drawGradient(int x, int y, int height, int depth) {
		Painter.drawRect((byte)1, x, y, 60, height, true, 20, 0xF8D058, depth);
		Painter.drawRect((byte)1, x + 1, y, 58, height, true, 20, 0xF8E890, depth);
		Painter.drawRect((byte)1, x + 2, y, 56, height, true, 20, 0xF8F0A0, depth);
		Painter.drawRect((byte)1, x + 3, y, 54, height, true, 20, 0xF8F8C8, depth);
		Painter.drawRect((byte)1, x + 6, y, 48, height, true, 20, 0xFFFFFF, depth);
	}

	/**
	 * Plays battle effect animationId for each unit in targets, with actor as the acting unit.
	 * effectCount is the length of the effect in frames, and the effect ends when sceneEffectFrame
	 * reaches it.
	 */
	public void drawCutscene(int animationId, Unit[] targets, Unit actor, int flip) {

		// The switch runs once per target. sceneEffectFrame advances once per call after the loop,
		// so every target shares one timeline.
		for (int k = 0; k < targets.length; k++) {
			switch (animationId) {
			case 1:
				effectCount = 25;
				spawnEffect(14, targets[k].posX, targets[k].posY - 15, 62, flip, targets[k].posY + 30 + 1);
				break;

			// The longest timeline, 160 frames. Target and actor slide left 15 px per frame from
			// frame 11 to 17; frame 17, for example, puts the target at homeX - 105.
			case 3:
				effectCount = 160;
				spawnEffect(0, actor.posX + 10, actor.posY - 35, 16, 0, actor.posY + 30);
				if (sceneEffectFrame >= 11 && sceneEffectFrame <= 17) {
					targets[k].setPosition(targets[k].homeX - (sceneEffectFrame - 10) * 15, targets[k].homeY);
					actor.setPosition(actor.homeX - 80 - (sceneEffectFrame - 10) * 15, actor.posY);
				}

				// From frame 36 the pair drifts left 2 px per frame until it stops 70 px left at
				// frame 71. Example: frame 50 gives -28.
				int slideX = 0;
				if (sceneEffectFrame >= 36 && sceneEffectFrame <= 71) {
					slideX = -(sceneEffectFrame - 36) * 2;
				} else if (sceneEffectFrame > 71) {
					slideX = -70;
				}

				// Frames 18 to 20 strobe black and white and reset every unit's position before
				// the close-up placement at frame 20.
				if (sceneEffectFrame >= 18 && sceneEffectFrame <= 20) {
					fillScreen(sceneEffectFrame % 2 == 0 ? 0 : 0xffffff, 9000);
					BattleScene.resetAllPositions();
				}

				if (sceneEffectFrame == 20) {
					setGlowMode(true);
					targets[k].setPosition(185 - sceneEffectFrame * 2, 196);
					actor.setPosition(250 - sceneEffectFrame * 2, 196);
				}

				if (sceneEffectFrame > 36) {
					targets[k].setPosition(145 + slideX, 196);
					actor.setPosition(210 + slideX, 196);
				}

				// Fades the white glow started at frame 20 toward clear over the following frames.
				if (sceneEffectFrame > 20 && sceneEffectFrame < 40) {
					stepGlow(0xFFFFFF, true);
				}

				// Frames 20 to 130 show a black backdrop with scrolling clouds at depth 20, behind
				// the units.
				if (sceneEffectFrame >= 20 && sceneEffectFrame <= 130) {
					fillScreen(0, 20);
					drawCloud(GameMap.cameraX, GameMap.cameraY + 90, 20);
				}

				for (int i = 0; i < 10; i += 5) {
					spawnEffect(80 + i, actor.posX, actor.posY - 33, 10, 0, actor.posY + 30 + 1000);
				}

				spawnEffect(98, actor.posX - 21, actor.posY - 57, 16, 0, actor.posY + 30 + 1000);
				spawnEffect(101, actor.posX - 21 - 4, actor.posY - 57 - 8, 16, 0, actor.posY + 30 + 1000);
				spawnEffect(104, actor.posX - 21 - 4 - 2, actor.posY - 57 - 8 - 7, 16, 0, actor.posY + 30 + 1000);
				spawnEffect(107, actor.posX - 21 - 4 - 2 - 2, actor.posY - 57 - 8 - 7 - 8, 16, 0, actor.posY + 30 + 1000);
				spawnEffect(110, actor.posX - 21 - 4 - 2 - 2 - 2, actor.posY - 57 - 8 - 7 - 8 - 7, 16, 0, actor.posY + 30 + 1000);
				spawnEffect(103, actor.posX - 21 - 4 - 2 - 2 - 2 - 2, actor.posY - 57 - 8 - 7 - 8 - 7 - 8, 16, 0,
						actor.posY + 30 + 1000);

				// The outward ring starts at frame 120 and is drawn here until frame 139, because
				// paint does not run during the cutscene.
				if (sceneEffectFrame == 120) {
					startRing(GameMap.cameraX + 63 + 6, GameMap.cameraY + 199 - 27, false);
				}

				if (sceneEffectFrame > 120 && sceneEffectFrame < 140) {
					drawRing();
				}

				if (sceneEffectFrame == 125) {
					setGlowMode(true);
					BattleScene.resetAllSprites();
				}

				if (sceneEffectFrame == 140) {
					ringOn = false;
				}

				// From frame 140 the target is back at its home position and the glow fades out
				// again.
				if (sceneEffectFrame >= 140 && sceneEffectFrame <= 160) {
					targets[k].setPosition(targets[k].homeX, targets[k].homeY);
					stepGlow(0xffffff, true);
				}

				spawnEffect(68, targets[k].posX, targets[k].posY - 5, 7, 0, targets[k].posY + 30 + 1);
				spawnEffect(74, targets[k].posX, targets[k].posY - 5, 7, 0, targets[k].posY + 30 + 1);
				break;

			case 4:
				effectCount = 38;
				break;

			case 5:
				effectCount = 80;
				spawnEffect(10, actor.posX, actor.posY, 38, 0, targets[k].posY + 30);
				spawnEffect(16, actor.posX, actor.posY, 38, 0, targets[k].posY + 30);
				spawnEffect(22, actor.posX, actor.posY, 38, 0, targets[k].posY + 30);
				spawnEffect(28, actor.posX, actor.posY, 38, 0, targets[k].posY + 30);
				spawnEffect(34, actor.posX, actor.posY, 38, 0, targets[k].posY + 30);
				spawnEffect(16, actor.posX, actor.posY, 39, 0, targets[k].posY + 30);
				spawnEffect(22, actor.posX, actor.posY, 39, 0, targets[k].posY + 30);
				spawnEffect(20, actor.posX - 25, actor.posY + 10, 42, 0, targets[k].posY + 30);
				spawnEffect(30, actor.posX - 15, actor.posY - 70, 3, 0, targets[k].posY + 30);
				spawnEffect(20, actor.posX - 5, actor.posY + 46, 42, 0, targets[k].posY + 30);
				spawnEffect(30, actor.posX + 5, actor.posY + 34, 3, 0, targets[k].posY + 30);
				spawnEffect(20, actor.posX + 9, actor.posY - 22, 42, 0, targets[k].posY + 30);
				spawnEffect(30, actor.posX + 15, actor.posY - 92, 3, 0, targets[k].posY + 30);
				spawnEffect(20, actor.posX + 29, actor.posY + 32, 42, 0, targets[k].posY + 30);
				spawnEffect(30, actor.posX + 39, actor.posY + 48, 3, 0, targets[k].posY + 30);
				spawnEffect(40, GameMap.cameraX + 90 - 80, GameMap.cameraY + 165, 43, 0, targets[k].posY + 30);
				spawnEffect(40, GameMap.cameraX + 90 + 60 - 80, GameMap.cameraY + 165, 43, 0, targets[k].posY + 30);
				spawnEffect(40, GameMap.cameraX + 90 + 30 - 80, GameMap.cameraY + 165 + 42, 43, 0, targets[k].posY + 30);
				spawnEffect(40, GameMap.cameraX + 90 - 80, GameMap.cameraY + 165 + 84, 43, 0, targets[k].posY + 30);
				spawnEffect(40, GameMap.cameraX + 90 + 60 - 80, GameMap.cameraY + 165 + 84, 43, 0, targets[k].posY + 30);
				spawnEffect(46, GameMap.cameraX + 120 - 35, GameMap.cameraY + 150 + 20, 20, 0, targets[k].posY + 30);
				spawnEffect(47, GameMap.cameraX + 120 + 30 - 35, GameMap.cameraY + 150 + 20 + 20, 20, 0, targets[k].posY + 30);
				spawnEffect(48, GameMap.cameraX + 120 - 35, GameMap.cameraY + 150 + 50 + 20, 20, 0, targets[k].posY + 30);
				spawnEffect(49, GameMap.cameraX + 120 - 25 - 35, GameMap.cameraY + 150 + 30 + 20, 20, 0, targets[k].posY + 30);
				spawnEffect(50, GameMap.cameraX + 40 - 35, GameMap.cameraY + 190, 20, 0, targets[k].posY + 30);
				spawnEffect(52, GameMap.cameraX + 60 - 35, GameMap.cameraY + 250, 20, 0, targets[k].posY + 30);
				spawnEffect(54, GameMap.cameraX + 100 - 35, GameMap.cameraY + 170, 20, 0, targets[k].posY + 30);
				spawnEffect(56, GameMap.cameraX + 60 - 35, GameMap.cameraY + 95, 20, 0, targets[k].posY + 30);
				spawnEffect(46, GameMap.cameraX + 120 - 35, GameMap.cameraY + 150 + 20, 30, 0, targets[k].posY + 30);
				spawnEffect(47, GameMap.cameraX + 120 + 30 - 35, GameMap.cameraY + 150 + 20 + 20, 30, 0, targets[k].posY + 30);
				spawnEffect(48, GameMap.cameraX + 120 - 35, GameMap.cameraY + 150 + 50 + 20, 30, 0, targets[k].posY + 30);
				spawnEffect(49, GameMap.cameraX + 120 - 25 - 35, GameMap.cameraY + 150 + 30 + 20, 30, 0, targets[k].posY + 30);
				spawnEffect(50, GameMap.cameraX + 40 - 35, GameMap.cameraY + 190, 30, 0, targets[k].posY + 30);
				spawnEffect(52, GameMap.cameraX + 60 - 35, GameMap.cameraY + 250, 30, 0, targets[k].posY + 30);
				spawnEffect(54, GameMap.cameraX + 100 - 35, GameMap.cameraY + 170, 30, 0, targets[k].posY + 30);
				spawnEffect(56, GameMap.cameraX + 60 - 35, GameMap.cameraY + 95, 30, 0, targets[k].posY + 30);
				break;

			// Uses fixed screen positions rather than the targets', so with several targets the
			// same spawns are listed once per target.
			case 6:
				effectCount = 30;
				spawnEffect(15, 40, 196, 14, 0, 350);
				spawnEffect(17, 16, 196, 14, 0, 350);
				spawnEffect(15, 99, 166, 14, 0, 350);
				spawnEffect(17, 75, 166, 14, 0, 350);
				spawnEffect(15, 99, 236, 14, 0, 350);
				spawnEffect(17, 75, 236, 14, 0, 350);
				break;

			case 7:
				effectCount = 40;
				spawnEffect(1, targets[k].posX, targets[k].posY, 16, 0, targets[k].posY + 30 + 1);
				break;

			case 8:
				effectCount = 30;
				spawnEffect(20, targets[k].posX + 5, targets[k].posY - 20, 36, 0, targets[k].posY + 30 + 200);
				spawnEffect(24, targets[k].posX + 5, targets[k].posY, 37, 0, targets[k].posY + 30 + 20);
				break;

			case 9:
				effectCount = 55;
				// Targets are hidden from frame 21. A 22-frame shake starts at 26, together with a
				// 4-frame red flash.
				if (sceneEffectFrame > 20) {
					targets[k].active = false;
				}
				if (sceneEffectFrame == 26) {
					shakeFrames = 22;
				}
				triggerFlash(26, 4, 1);
				// Eleven spawns, 3 frames apart (frames 20 to 50), in two layers: one above the
				// target and one at its feet.
				for (int i = 0; i < 31; i += 3) {
					spawnEffect(20 + i, targets[k].posX + 8, targets[k].posY - 20, 18, 0, targets[k].posY + 30 + 1000);
					spawnEffect(20 + i, targets[k].posX, targets[k].posY, 17, 0, targets[k].posY + 30 + 1);
				}
				break;

			case 10:
				effectCount = 45;
				spawnEffect(20, targets[k].posX, targets[k].posY, 22, 0, targets[k].posY + 30);
				break;

			case 11:
				effectCount = 60;
				spawnEffect(23, targets[k].posX - 30, targets[k].posY, 45, 0, 20);
				spawnEffect(27, targets[k].posX, targets[k].posY - 30, 48, 0, 20);
				spawnEffect(31, targets[k].posX - 30, targets[k].posY, 45, 0, 20);
				spawnEffect(35, targets[k].posX, targets[k].posY - 40, 46, 0, 20);
				spawnEffect(39, targets[k].posX - 20, targets[k].posY - 40, 48, 0, 20);
				spawnEffect(43, targets[k].posX - 10, targets[k].posY - 40, 47, 0, 20);
				break;

			case 12:
				effectCount = 80;
				fillScreen(0, 20);
				int baseX = GameMap.cameraX;
				int baseY = GameMap.cameraY;
				spawnEffect(21, baseX + GameMap.screenWidth / 2 - 50, baseY + GameMap.screenHeight / 2 + 35, 24, 0, 20);
				triggerFlash(105, 2, 1);
				triggerFlash(109, 2, 1);
				triggerFlash(113, 2, 1);
				triggerFlash(117, 2, 1);
				triggerFlash(121, 2, 1);
				spawnEffect(51, baseX + 60, baseY + 160, 25, 0, 2000);
				spawnEffect(51, baseX + 40, baseY + 190, 25, 0, 2000);
				spawnEffect(51, baseX + 80, baseY + 190, 25, 0, 2000);
				spawnEffect(51, baseX + 60, baseY + 220, 25, 0, 2000);
				spawnEffect(56, baseX + 60, baseY + 130, 25, 0, 2000);
				spawnEffect(56, baseX + 60, baseY + 250, 25, 0, 2000);
				spawnEffect(56, baseX + 20, baseY + 160, 25, 0, 2000);
				spawnEffect(56, baseX + 0, baseY + 190, 25, 0, 2000);
				spawnEffect(56, baseX + 20, baseY + 220, 25, 0, 2000);
				spawnEffect(56, baseX + 100, baseY + 160, 25, 0, 2000);
				spawnEffect(56, baseX + 120, baseY + 190, 25, 0, 2000);
				spawnEffect(56, baseX + 100, baseY + 220, 25, 0, 2000);
				spawnEffect(61, baseX + 60, baseY + 160, 25, 0, 2000);
				spawnEffect(61, baseX + 40, baseY + 190, 25, 0, 2000);
				spawnEffect(61, baseX + 80, baseY + 190, 25, 0, 2000);
				spawnEffect(61, baseX + 60, baseY + 220, 25, 0, 2000);
				spawnEffect(66, baseX + 60, baseY + 130, 25, 0, 2000);
				spawnEffect(66, baseX + 60, baseY + 250, 25, 0, 2000);
				spawnEffect(66, baseX + 20, baseY + 160, 25, 0, 2000);
				spawnEffect(66, baseX + 0, baseY + 190, 25, 0, 2000);
				spawnEffect(66, baseX + 20, baseY + 220, 25, 0, 2000);
				spawnEffect(66, baseX + 100, baseY + 160, 25, 0, 2000);
				spawnEffect(66, baseX + 120, baseY + 190, 25, 0, 2000);
				spawnEffect(66, baseX + 100, baseY + 220, 25, 0, 2000);
				spawnEffect(71, baseX + 60, baseY + 160, 25, 0, 2000);
				spawnEffect(71, baseX + 40, baseY + 190, 25, 0, 2000);
				spawnEffect(71, baseX + 80, baseY + 190, 25, 0, 2000);
				spawnEffect(71, baseX + 60, baseY + 220, 25, 0, 2000);
				break;

			case 14:
				effectCount = 10;
				spawnEffect(1, targets[k].posX - 24, targets[k].posY, 12, 1, targets[k].posY + 30 + 1);
				spawnEffect(3, targets[k].posX, targets[k].posY, 12, 1, targets[k].posY + 30 + 1);
				spawnEffect(5, targets[k].posX + 24, targets[k].posY, 12, 1, targets[k].posY + 30 + 1);
				triggerShake(1, 8);
				break;

			case 15:
				effectCount = 11;
				spawnEffect(1, targets[k].posX - 15, targets[k].posY - 10, 14, 0, targets[k].posY + 30 + 1);
				spawnEffect(4, targets[k].posX + 5, targets[k].posY - 5, 14, 0, targets[k].posY + 30 + 1);
				spawnEffect(6, targets[k].posX - 3, targets[k].posY + 2, 14, 0, targets[k].posY + 30 + 1);
				break;

			// A 65-frame timeline with a fixed screen-centre effect at frame 21 and seven
			// 3-frame-spaced hits on each target from frame 41.
			case 16:
				effectCount = 65;
				if (sceneEffectFrame > 34 && sceneEffectFrame < 40) {
					flashOffset += 50;
				}
				if (sceneEffectFrame > 46) {
					flashOffset = 0;
				}
				spawnEffect(21, GameMap.cameraX + GameMap.screenWidth / 2 + 20, GameMap.cameraY + GameMap.screenHeight / 2 + 35, 24, 0, 20);
				for (int i = 0; i < 21; i += 3) {
					spawnEffect(41 + i, targets[k].posX + 3, targets[k].posY + 5, 26, 0, targets[k].posY - 20);
				}
				break;

			// A 90-frame sequence of beams from drawBeam. A cluster of six beams appears at frame
			// 20 and spreads outward at frames 40 and 42; from frame 60 one beam at a time
			// switches to its fixed pose and rises 20 px over the next two frames.
			case 19: {
				effectCount = 90;
				int unitX = targets[k].posX;
				int unitY = targets[k].posY;
				int depth = unitY + 30 + 1;
				// Frames 0 to 7 show a splash that bobs 2 px every other frame.
				if (sceneEffectFrame >= 0 && sceneEffectFrame <= 7) {
					drawSplash(unitX, unitY - 98 + sceneEffectFrame % 2 * 2, depth, 4);
				}
				spawnEffect(6, unitX, unitY - 80, 16, 0, depth);
				if (sceneEffectFrame >= 8 && sceneEffectFrame <= 18) {
					drawBeam(unitX, unitY - 130, depth, true, (byte)0);
				}
				if (sceneEffectFrame >= 18 && sceneEffectFrame <= 20) {
					fillScreen(0xffffff, 20);
				}
				if (sceneEffectFrame >= 20 && sceneEffectFrame < 40) {
					drawBeam(unitX - 20, unitY - 150, depth, true, (byte)0);
					drawBeam(unitX - 20 + 23, unitY - 150 - 4, depth, false, (byte)0);
					drawBeam(unitX - 20 - 11, unitY - 150 + 16, depth, false, (byte)0);
					drawBeam(unitX - 20 + 8, unitY - 150 + 30, depth, false, (byte)0);
					drawBeam(unitX - 20 + 40, unitY - 150 + 11, depth, true, (byte)0);
					drawBeam(unitX - 20 + 30, unitY - 150 + 30, depth, true, (byte)0);
				}
				if (sceneEffectFrame >= 40 && sceneEffectFrame < 42) {
					drawBeam(unitX - 20 - 3, unitY - 150 - 3, depth, true, (byte)0);
					drawBeam(unitX - 20 + 23 + 3, unitY - 150 - 4 - 3, depth, false, (byte)0);
					drawBeam(unitX - 20 - 11 - 6, unitY - 150 + 16, depth, false, (byte)0);
					drawBeam(unitX - 20 + 8, unitY - 150 + 30 + 6, depth, false, (byte)0);
					drawBeam(unitX - 20 + 40 + 6, unitY - 150 + 11, depth, true, (byte)0);
					drawBeam(unitX - 20 + 30, unitY - 150 + 30 + 6, depth, true, (byte)0);
				}
				if (sceneEffectFrame >= 42 && sceneEffectFrame < 60) {
					drawBeam(unitX - 20 - 6, unitY - 150 - 6, depth, true, (byte)0);
					drawBeam(unitX - 20 + 23 + 6, unitY - 150 - 4 - 6, depth, false, (byte)0);
					drawBeam(unitX - 20 - 11 - 12, unitY - 150 + 16, depth, false, (byte)0);
					drawBeam(unitX - 20 + 8 - 3, unitY - 150 + 30 + 12, depth, false, (byte)0);
					drawBeam(unitX - 20 + 40 + 12, unitY - 150 + 11, depth, true, (byte)0);
					drawBeam(unitX - 20 + 30 + 3, unitY - 150 + 30 + 12, depth, true, (byte)0);
				}
				// From frame 60 the background turns black for the rest of the sequence.
				if (sceneEffectFrame >= 60) {
					fillScreen(0, 20);
				}
				if (sceneEffectFrame >= 60 && sceneEffectFrame < 64) {
					drawBeam(unitX - 20 - 6, unitY - 150 - 6, depth, true, (byte)0);
					drawBeam(unitX - 20 - 11 - 12, unitY - 150 + 16, depth, false, (byte)0);
					drawBeam(unitX - 20 + 8 - 3, unitY - 150 + 30 + 12, depth, false, (byte)0);
					drawBeam(unitX - 20 + 40 + 12, unitY - 150 + 11, depth, true, (byte)0);
					drawBeam(unitX - 20 + 30 + 3, unitY - 150 + 30 + 12, depth, true, (byte)0);
				}
				if (sceneEffectFrame == 60) {
					drawBeam(unitX - 20 + 23 + 6, unitY - 150 - 4 - 6, depth, false, (byte)1);
				}
				if (sceneEffectFrame >= 61 && sceneEffectFrame <= 62) {
					drawBeam(unitX - 20 + 23 + 6, unitY - 150 - 4 - 6 - 20, depth, false, (byte)1);
				}
				spawnEffect(63, unitX - 30, unitY, 45, 0, 20);
				if (sceneEffectFrame >= 64 && sceneEffectFrame < 68) {
					drawBeam(unitX - 20 - 6, unitY - 150 - 6, depth, true, (byte)0);
					drawBeam(unitX - 20 - 11 - 12, unitY - 150 + 16, depth, false, (byte)0);
					drawBeam(unitX - 20 + 40 + 12, unitY - 150 + 11, depth, true, (byte)0);
					drawBeam(unitX - 20 + 30 + 3, unitY - 150 + 30 + 12, depth, true, (byte)0);
				}
				if (sceneEffectFrame == 64) {
					drawBeam(unitX - 20 + 8 - 3, unitY - 150 + 30 + 12, depth, false, (byte)1);
				}
				if (sceneEffectFrame >= 65 && sceneEffectFrame <= 66) {
					drawBeam(unitX - 20 + 8 - 3, unitY - 150 + 30 + 12 - 20, depth, false, (byte)1);
				}
				spawnEffect(67, unitX, unitY - 30, 48, 0, 20);
				if (sceneEffectFrame >= 68 && sceneEffectFrame < 72) {
					drawBeam(unitX - 20 - 6, unitY - 150 - 6, depth, true, (byte)0);
					drawBeam(unitX - 20 - 11 - 12, unitY - 150 + 16, depth, false, (byte)0);
					drawBeam(unitX - 20 + 30 + 3, unitY - 150 + 30 + 12, depth, true, (byte)0);
				}
				if (sceneEffectFrame == 68) {
					drawBeam(unitX - 20 + 40 + 12, unitY - 150 + 11, depth, true, (byte)1);
				}
				if (sceneEffectFrame >= 69 && sceneEffectFrame <= 70) {
					drawBeam(unitX - 20 + 40 + 12, unitY - 150 + 11 - 20, depth, true, (byte)1);
				}
				spawnEffect(71, unitX - 30, unitY, 45, 0, 20);
				if (sceneEffectFrame >= 72 && sceneEffectFrame < 76) {
					drawBeam(unitX - 20 - 6, unitY - 150 - 6, depth, true, (byte)0);
					drawBeam(unitX - 20 + 30 + 3, unitY - 150 + 30 + 12, depth, true, (byte)0);
				}
				if (sceneEffectFrame == 72) {
					drawBeam(unitX - 20 - 11 - 12, unitY - 150 + 16, depth, false, (byte)1);
				}
				if (sceneEffectFrame >= 73 && sceneEffectFrame <= 74) {
					drawBeam(unitX - 20 - 11 - 12, unitY - 150 + 16 - 20, depth, false, (byte)1);
				}
				spawnEffect(75, unitX, unitY - 40, 46, 0, 20);
				if (sceneEffectFrame >= 76 && sceneEffectFrame < 80) {
					drawBeam(unitX - 20 + 30 + 3, unitY - 150 + 30 + 12, depth, true, (byte)0);
				}
				if (sceneEffectFrame == 76) {
					drawBeam(unitX - 20 - 6, unitY - 150 - 6, depth, true, (byte)1);
				}
				if (sceneEffectFrame >= 77 && sceneEffectFrame <= 78) {
					drawBeam(unitX - 20 - 6, unitY - 150 - 6 - 20, depth, true, (byte)1);
				}
				spawnEffect(79, unitX - 20, unitY - 40, 48, 0, 20);
				if (sceneEffectFrame >= 80 && sceneEffectFrame < 84) {
				}
				if (sceneEffectFrame == 80) {
					drawBeam(unitX - 20 + 30 + 3, unitY - 150 + 30 + 12, depth, true, (byte)1);
				}
				if (sceneEffectFrame >= 81 && sceneEffectFrame <= 82) {
					drawBeam(unitX - 20 + 30 + 3, unitY - 150 + 30 + 12 - 20, depth, true, (byte)1);
				}
				spawnEffect(83, unitX - 10, unitY - 40, 47, 0, 20);
				break;
			}

			case 20:
				effectCount = 60;
				spawnEffect(43, targets[k].posX, targets[k].posY - 25, 27, 0, targets[k].posY + 30 + 1);
				spawnEffect(49, targets[k].posX, targets[k].posY - 25, 27, 0, targets[k].posY + 30 + 1);
				spawnEffect(21, targets[k].posX, targets[k].posY - 25, 22, 0, targets[k].posY + 30 + 1);
				break;

			case 22:
				effectCount = 40;
				spawnEffect(10, targets[k].posX + 5, targets[k].posY, 60, 0, targets[k].posY + 30 + 200);
				break;

			case 23:
				effectCount = 45;
				for (int i = 0; i < 18; i += 3) {
					spawnEffect(20 + i, targets[k].posX, targets[k].posY, 26, 0, targets[k].posY + 30 + 1);
				}
				break;

			case 24:
				effectCount = 30;
				spawnEffect(22, targets[k].posX - 36, targets[k].posY, 12, 1, targets[k].posY + 30 + 1);
				spawnEffect(24, targets[k].posX - 18, targets[k].posY, 12, 1, targets[k].posY + 30 + 1);
				spawnEffect(26, targets[k].posX, targets[k].posY, 12, 1, targets[k].posY + 30 + 1);
				break;

			case 27:
				effectCount = 55;
				spawnEffect(10, targets[k].posX, targets[k].posY - 20, 8, 0, targets[k].posY + 30 + 1);
				spawnEffect(25, targets[k].posX, targets[k].posY - 20, 8, 1, targets[k].posY + 30 + 1);
				spawnEffect(40, targets[k].posX, targets[k].posY - 20, 8, flip, targets[k].posY + 30 + 1);
				break;

			case 31:
				effectCount = 50;
				spawnEffect(10, targets[k].posX + 5, targets[k].posY - 40, 16, 0, targets[k].posY + 30 + 1);
				for (int i = 0; i < 24; i += 3) {
					spawnEffect(20 + i, targets[k].posX + 10, targets[k].posY, 26, 0, targets[k].posY + 30 + 1);
				}
				break;

			// An 85-frame timeline. waveX starts at 0 on frame 0, slides the panel in, and slides
			// it back out after frame 78.
			case 33:
				effectCount = 85;
				fillScreen(0, 20);
				if (sceneEffectFrame == 0) {
					waveX = 0;
				}
				// Stops at 30 px, which 3 px steps reach at frame 10.
				if (waveX < 30 && sceneEffectFrame < 30) {
					waveX += 3;
				}
				if (sceneEffectFrame > 78) {
					waveX -= 5;
				}
				Painter.drawAnimFrame(166, GameData.fxIndices[23], GameData.fxRects[23], GameMap.cameraX + 240 - waveX - 80, GameMap.cameraY + 120, 4, false, 9999);
				for (int i = 0; i < 43; i += 6) {
					spawnEffect(28 + i, targets[k].posX, targets[k].posY, 23, flip, 2000);
					spawnEffect(34 + i, targets[k].posX, targets[k].posY, 50, flip, 2000);
				}
				break;

			case 34:
				effectCount = 50;
				if (sceneEffectFrame == 34) {
					shakeFrames = 5;
				}
				spawnEffect(28, targets[k].posX, targets[k].posY, 23, flip, 2000);
				spawnEffect(34, targets[k].posX, targets[k].posY, 50, flip, 2000);
				break;

			case 35:
				effectCount = 55;
				spawnEffect(22, targets[k].posX + 5, targets[k].posY - 10, 25, flip, targets[k].posY + 30 + 1);
				spawnEffect(30, targets[k].posX + 10, targets[k].posY - 10, 22, flip, targets[k].posY + 30 + 1);
				break;

			case 36:
				effectCount = 25;
				spawnEffect(8, targets[k].posX, targets[k].posY, 45, 0, targets[k].posY + 30 + 1);
				spawnEffect(11, targets[k].posX, targets[k].posY, 46, 1, targets[k].posY + 30 + 1);
				spawnEffect(14, targets[k].posX, targets[k].posY, 47, 0, targets[k].posY + 30 + 1);
				break;

			case 37:
				effectCount = 35;
				spawnEffect(20, GameMap.cameraX + 115, GameMap.cameraY + 195, 24, 0, targets[k].posY + 30 + 1);
				break;

			case 38:
				effectCount = 11;
				spawnEffect(7, targets[k].posX, targets[k].posY, 28, flip, targets[k].posY + 30 + 1);
				break;

			case 39:
				effectCount = 18;
				spawnEffect(10, targets[k].posX, targets[k].posY, 50, flip, targets[k].posY + 30 + 1);
				break;

			case 40:
				effectCount = 17;
				spawnEffect(10, targets[k].posX + 5, targets[k].posY, 51, flip, targets[k].posY + 30 + 1);
				break;

			case 41:
				effectCount = 18;
				spawnEffect(10, targets[k].posX, targets[k].posY, 13, flip, targets[k].posY + 30 + 1);
				break;

			case 42:
				effectCount = 18;
				spawnEffect(10, targets[k].posX, targets[k].posY, 40, flip, targets[k].posY + 30 + 1);
				break;

			default:
				break;
			}
		}

		// At the end of the timeline all counters reset. onActionEnd is skipped once if advanceOnEnd
		// was cleared beforehand, and advanceOnEnd then returns to true for the next effect.
		if (++sceneEffectFrame >= effectCount) {
			effectCount = 0;
			sceneEffectFrame = 0;
			flashOffset = 0;

			if (advanceOnEnd) {
				onActionEnd();
			}
			advanceOnEnd = true;
			return;
		}
	}

	/**
	 * Sets the screen flash only on the matching frame, so calling it every frame fires it once.
	 */
	void triggerFlash(int frame, int frames, int mode) {
		if (sceneEffectFrame == frame) {
			screenFlashFrames = (byte)frames;
			screenFlashMode = mode;
		}
	}

	/**
	 * Effects are keyed to frames: this call does something only on the frame where sceneEffectFrame
	 * equals the first argument. Cutscene code therefore calls it every frame and lists the whole
	 * timeline each time.
	 */
	void spawnEffect(int frame, int x, int y, int effectId, int flip, int depth) {
		if (sceneEffectFrame == frame) {
			EffectPlayer.play(x, y, effectId, flip, depth);
		}
	}

	/**
	 * Starts a camera shake for the given number of frames on the matching frame only.
	 */
	void triggerShake(int frame, int frames) {
		if (sceneEffectFrame == frame) {
			shakeFrames = (byte)frames;
		}
	}

	/**
	 * Each finished effect timeline adds one to the battle's wait count, which enterBattle zeroes.
	 */
	void onActionEnd() {
		BattleScene.waitTicks++;
	}

	// Clears advanceOnEnd so that the running effect timeline ends without advancing the wait.
	void endSkillEffect() {
		advanceOnEnd = false;
	}

	/**
	 * The value is stored as a single byte, so ids above 127 wrap.
	 */
	public static void queueEnemy(int value) {
		encounterQueue.addElement(new byte[] {(byte)value});
	}

	/**
	 * Refills hp and mp of all three units to their maxima.
	 */
	static void healPlayers() {
		for (int i = 0; i < players.length; i++) {
			players[i].hp = players[i].hpMax;
			players[i].mp = players[i].mpMax;
		}
	}

	/**
	 * Returns the first index holding value, or -1.
	 */
	public static byte indexOfByte(byte value, byte[] table) {
		for (int i = 0; i < table.length; i++) {
			if (value == table[i]) {
				return (byte)i;
			}
		}
		return -1;
	}

	/**
	 * Returns the position of name in the painter's image name list, or -1.
	 */
	public static short findImageIndex(String name) {
		for (int i = 0; i < Painter.imageNames.length; i++) {
			if (name.equals(Painter.imageNames[i])) {
				return (short)i;
			}
		}
		return -1;
	}

	/**
	 * Each part number is one loading stage. The allocating stage (3, 8 or 12) must run before its
	 * three filling stages, which read the "_c" rectangles, "_f" groups and "_m" frame lists for
	 * every index and release each resource after reading it.
	 */
	public void loadDataPart(int part) {
		// The package is opened on every call, including part numbers without a case, which do
		// nothing else.
		Painter.openPackage("/datPackage.dat");

		switch (part) {
			case 3:
				GameData.frameRects = new byte[67][][];
				GameData.frameModules = new byte[67][][];
				GameData.actionFrames = new byte[67][][][];
				break;
			case 4:
				for (int i = 0; i < 67; i++) {
					GameData.frameRects[i] = readFrameRects(("s" + i + "_c"));
					Painter.releaseResource("s" + i + "_c");
				}
				break;
			case 5:
				for (int i = 0; i < 67; i++) {
					GameData.frameModules[i] = readFrameGroups(("s" + i + "_f"));
					Painter.releaseResource("s" + i + "_f");
				}
				break;

			case 6:
				for (int i = 0; i < 67; i++) {
					GameData.actionFrames[i] = readFrameList(("s" + i + "_m"));
					Painter.releaseResource("s" + i + "_m");
				}
				break;

			case 8:
				GameData.fxRects = new byte[36][][];
				GameData.fxIndices = new byte[36][][];
				GameData.animations = new byte[36][][][];
				break;

			case 9:
				for (int i = 0; i < 36; i++) {
					GameData.fxRects[i] = readFrameRects(("f" + i + "_c"));
					Painter.releaseResource("f" + i + "_c");
				}
				break;

			case 10:
				for (int i = 0; i < 36; i++) {
					GameData.fxIndices[i] = readFrameGroups(("f" + i + "_f"));
					Painter.releaseResource("f" + i + "_f");
				}
				break;

			case 11:
				for (int i = 0; i < 36; i++) {
					GameData.animations[i] = readFrameList(("f" + i + "_m"));
					Painter.releaseResource("f" + i + "_m");
				}
				break;

			case 12:
				EffectPlayer.effectData = new short[63][][];
				EffectPlayer.effectIndex = new short[63][][];
				EffectPlayer.effectSizes = new short[63][1][][];

				GameData.eRects = new byte[63][][];
				GameData.eIndices = new byte[63][][];
				GameData.eSeqs = new byte[63][][][];
				break;

			case 13:
				for (int i = 0; i < 63; i++) {
					GameData.eRects[i] = readFrameRects(("e" + i + "_c"));
					Painter.releaseResource("e" + i + "_c");
				}
				break;

			case 14:
				for (int i = 0; i < 63; i++) {
					GameData.eIndices[i] = readFrameGroups(("e" + i + "_f"));
					Painter.releaseResource("e" + i + "_f");
				}
				break;

			case 15:
				for (int i = 0; i < 63; i++) {
					GameData.eSeqs[i] = readFrameList(("e" + i + "_m"));
					Painter.releaseResource("e" + i + "_m");
				}
				break;

			// Parts 16 to 19 create the purchase screen, make sure the records exist, load both
			// save slots and read the stored flags.
			case 16:
				GameView.battleScreen = new PurchaseScreen();
				break;

			case 17:
				GameView.ensureRecords();
				break;

			case 18:
				gameCore.loadSlot(0, false);
				gameCore.loadSlot(1, false);
				break;

			case 19:
				GameView.readSmsRecord();
				GameView.loadFlags();
				break;
		}
	}

	/**
	 * Record layout: a short count, then per record a length-prefixed UTF-8 name, a quality byte,
	 * a type byte, attack and defense shorts, a resist byte, then price and soul-capacity shorts.
	 */
	public void loadEquipData() {
		DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("equip.dat"));
		try {
			short count = dis.readShort();
			equips = new EquipData[count];
			for (int i = 0; i < equips.length; i++) {
				equips[i] = new EquipData();

				byte[] bytes = new byte[dis.readShort()];
				dis.readFully(bytes);
				equips[i].name = new String(bytes, "UTF-8");

				equips[i].quality = dis.readByte();
				equips[i].equipType = dis.readByte();
				equips[i].attack = dis.readShort();
				equips[i].defense = dis.readShort();
				equips[i].resist = dis.readByte();
				equips[i].price = dis.readShort();
				equips[i].soulCapacity = dis.readShort();
			}
			dis.close();
		} catch (Exception e) {
			// Any read error stops the loop, so the records after the failing one stay null.
			System.out.println("equipment data error!");
		}
	}

	/**
	 * True only for 6, 13, 25 and 32.
	 */
	boolean isSpecialIndex(int index) {
		if (index != 6 && index != 13 && index != 25 && index != 32) {
			return false;
		}
		return true;
	}

	public void loadItemData() {
		DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("item.dat"));
		try {
			short count = dis.readShort();
			items = new Item[count];
			for (int i = 0; i < items.length; i++) {
				items[i] = new Item();
				byte[] bytes = new byte[dis.readShort()];
				dis.readFully(bytes);
				items[i].name = new String(bytes, "UTF-8");

				// the stored description is skipped in favour of the built-in text
				dis.readFully(new byte[dis.readShort()]);
				// The text comes from the built-in array at the same index rather than from the
				// file.
				items[i].description = itemDescriptions[i];

				items[i].useScope = dis.readByte();
				items[i].target = dis.readByte();
				items[i].hpAmount = dis.readShort();
				items[i].hpPercent = dis.readByte();
				items[i].mpAmount = dis.readShort();
				items[i].mpPercent = dis.readByte();
				items[i].effectId = dis.readByte();
				items[i].price = dis.readShort();
			}
			dis.close();
		} catch (Exception e) {
			System.out.println("item data error!!!!!!!!!!!!!!!!!!!!!!");
		}
	}

	/**
	 * Record layout: a length-prefixed UTF-8 name, then a kind byte, a power byte and a price
	 * short. Descriptions are set to empty text.
	 */
	public void loadSoulData() {
		DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("soul.dat"));
		try {
			short count = dis.readShort();
			souls = new ItemStats[count];
			for (int i = 0; i < souls.length; i++) {
				souls[i] = new ItemStats();
				byte[] bytes = new byte[dis.readShort()];
				dis.readFully(bytes);
				souls[i].name = new String(bytes, "UTF-8");

				souls[i].soulKind = dis.readByte();
				souls[i].power = dis.readByte();
				souls[i].price = dis.readShort();
				souls[i].description = "";
			}
			dis.close();
		} catch (Exception e) {
			System.out.println("soul data error!!!!!!!!!!!!!!!!!!!!!!");
		}
	}

	/**
	 * Record layout: a UTF-8 name and description, then six bytes: category, tier, level cap,
	 * skill id, amount per level and icon column.
	 */
	public void loadTalentData() {
		DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("talent.dat"));
		try {
			short count = dis.readShort();
			talents = new SkillInfo[count];
			for (int i = 0; i < talents.length; i++) {
				talents[i] = new SkillInfo();
				byte[] bytes = new byte[dis.readShort()];
				dis.readFully(bytes);
				talents[i].name = new String(bytes, "UTF-8");

				bytes = new byte[dis.readShort()];
				dis.readFully(bytes);
				talents[i].description = new String(bytes, "UTF-8");

				talents[i].category = dis.readByte();
				talents[i].tier = dis.readByte();
				talents[i].levelCap = dis.readByte();
				talents[i].skillId = dis.readByte();
				talents[i].amountPerLevel = dis.readByte();
				talents[i].iconColumn = dis.readByte();
			}
			dis.close();
		} catch (Exception e) {
			System.out.println("talent data error!!!!!!!!!!!!!!!!!!!!!!");
		}
	}

	/**
	 * Each record holds only a length-prefixed UTF-8 name and description.
	 */
	public void loadOtherData() {
		DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("other.dat"));
		try {
			short count = dis.readShort();
			others = new OtherData[count];
			for (int i = 0; i < others.length; i++) {
				others[i] = new OtherData();
				byte[] bytes = new byte[dis.readShort()];
				dis.readFully(bytes);
				others[i].name = new String(bytes, "UTF-8");

				bytes = new byte[dis.readShort()];
				dis.readFully(bytes);
				others[i].description = new String(bytes, "UTF-8");
			}
			dis.close();
		} catch (Exception e) {
			System.out.println("other data error!!!!!!!!!!!!!!!!!!!!!!");
		}
	}

	/**
	 * Reads two strings per record: the first becomes the description and the second the name.
	 * Entries 6 and 10 replace the second string with built-in text, and each record ends with a
	 * state byte and a cost byte.
	 */
	public void loadGodData() {
		DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("god.dat"));
		try {
			short count = dis.readShort();
			ItemTable.descriptions = new String[count];
			ItemTable.names = new String[count];

			ItemTable.slotStates = new byte[count];
			ItemTable.energyCosts = new byte[count];

			for (int i = 0; i < count; i++) {
				byte[] bytes = new byte[dis.readShort()];
				dis.readFully(bytes);
				ItemTable.descriptions[i] = new String(bytes, "UTF-8");

				bytes = new byte[dis.readShort()];
				dis.readFully(bytes);

				if (i != 6 && i != 10) {
					ItemTable.names[i] = new String(bytes, "UTF-8");
				} else if (i == 10) {
					ItemTable.names[i] = "\u6218\u6597\u4e2d\u6bcf\u56de\u5408\u81ea\u52a8\u6062\u590d\u4e00\u5b9a\u6570\u91cf\u751f\u547d\u548c\u7075\u529b\u3002";
				} else if (i == 6) {
					ItemTable.names[i] = "\u6218\u6597\u4e2d\u4f7f\u7528\uff0c\u4f24\u5bb3\u654c\u4eba\u6216\u52a9\u5176\u6062\u590d\u751f\u547d\uff0c\u4e0e\u4eba\u7269\u7b49\u7ea7\u76f8\u5173\u3002";
				}

				System.out.println(" God.dis[i]======" + ItemTable.names[i]);

				ItemTable.slotStates[i] = dis.readByte();
				ItemTable.energyCosts[i] = dis.readByte();
			}

			// Keeps a copy of the loaded states so resetGame can restore them.
			ItemTable.initialStates = new byte[count];
			for (int i = 0; i < count; i++) {
				ItemTable.initialStates[i] = ItemTable.slotStates[i];
			}

			dis.close();
		} catch (Exception e) {
			System.out.println("god data error!!!!!!!!!!!!!!!!!!!!!!");
		}
	}

	/**
	 * Record layout: a name, stat byte 0, a comma-separated skill list or the text "null", stat
	 * bytes 1 and 2, an int max hp, stat shorts 3 to 5, then stat bytes 6 to 12.
	 */
	public void loadFighterData() {
		DataInputStream din = new DataInputStream(this.getClass().getResourceAsStream("fighter.dat"));
		try {
			short count = din.readShort();
			GameData.fighterNames = new String[count];
			GameData.fighterMaxHp = new int[count];
			GameData.fighterStats = new short[count][13];
			GameData.fighterSkills = new byte[count][];
			byte[] bytes = null;

			for (int i = 0; i < count; i++) {
				bytes = new byte[din.readShort()];
				din.readFully(bytes);
				GameData.fighterNames[i] = new String(bytes, "UTF-8");

				GameData.fighterStats[i][0] = din.readByte();

				bytes = new byte[din.readShort()];
				din.readFully(bytes);

				String text = new String(bytes, "UTF-8");

				// The literal text "null" means the fighter has no skills, and the array entry
				// stays null.
				if (!text.equals("null")) {
					String[] parts = ScriptInterpreter.splitTrimmed(text, ",");
					GameData.fighterSkills[i] = new byte[parts.length];
					for (int j = 0; j < parts.length; j++) {
						GameData.fighterSkills[i][j] = (byte)ScriptInterpreter.toInt(parts[j]);
					}
				} else {
					GameData.fighterSkills[i] = null;
				}

				GameData.fighterStats[i][1] = din.readByte();
				GameData.fighterStats[i][2] = din.readByte();

				GameData.fighterMaxHp[i] = din.readInt();

				GameData.fighterStats[i][3] = din.readShort();
				GameData.fighterStats[i][4] = din.readShort();
				GameData.fighterStats[i][5] = din.readShort();

				GameData.fighterStats[i][6] = din.readByte();
				GameData.fighterStats[i][7] = din.readByte();
				GameData.fighterStats[i][8] = din.readByte();
				GameData.fighterStats[i][9] = din.readByte();
				GameData.fighterStats[i][10] = din.readByte();

				GameData.fighterStats[i][11] = din.readByte();
				GameData.fighterStats[i][12] = din.readByte();
			}
			din.close();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("fighter data error!!!!!!!!!!!!!!!!!");
		}
	}

	/**
	 * After the name, the description and five type bytes come three comma lists (hit powers, hit
	 * frames and status effects), each of which may be the text "null". A flinch frame, effect id,
	 * mp cost, cooldown and icon column follow.
	 */
	public void loadSkillData() {
		DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("skill.dat"));
		try {
			short count = dis.readShort();
			skills = new ActionConstants[count];
			for (int i = 0; i < skills.length; i++) {
				skills[i] = new ActionConstants();
				byte[] bytes = new byte[dis.readShort()];
				dis.readFully(bytes);
				skills[i].name = new String(bytes, "UTF-8");

				bytes = new byte[dis.readShort()];
				dis.readFully(bytes);
				skills[i].description = new String(bytes, "UTF-8");

				skills[i].kind = dis.readByte();
				skills[i].usableIn = dis.readByte();
				skills[i].target = dis.readByte();
				skills[i].moveType = dis.readByte();
				skills[i].animationId = dis.readByte();

				bytes = new byte[dis.readShort()];
				dis.readFully(bytes);

				String text = new String(bytes, "UTF-8");
				if (!text.equals("null")) {
					String[] parts = ScriptInterpreter.splitTrimmed(text, ",");
					skills[i].hitPowers = new short[parts.length];
					for (int j = 0; j < parts.length; j++) {
						skills[i].hitPowers[j] = (short)ScriptInterpreter.toInt(parts[j]);
					}
				} else {
					skills[i].hitPowers = null;
				}

				bytes = new byte[dis.readShort()];
				dis.readFully(bytes);

				text = new String(bytes, "UTF-8");
				if (!text.equals("null")) {
					String[] parts = ScriptInterpreter.splitTrimmed(text, ",");
					skills[i].hitFrames = new byte[parts.length];
					for (int j = 0; j < parts.length; j++) {
						skills[i].hitFrames[j] = (byte)ScriptInterpreter.toInt(parts[j]);
					}
				} else {
					skills[i].hitFrames = null;
				}

				bytes = new byte[dis.readShort()];
				dis.readFully(bytes);
				text = new String(bytes, "UTF-8");
				if (!text.equals("null")) {
					String[] parts = ScriptInterpreter.splitTrimmed(text, ",");
					skills[i].statusEffects = new short[parts.length];
					for (int j = 0; j < parts.length; j++) {
						skills[i].statusEffects[j] = (short)ScriptInterpreter.toInt(parts[j]);
					}
				} else {
					skills[i].statusEffects = null;
				}
				skills[i].flinchFrame = dis.readByte();
				skills[i].effectId = dis.readByte();
				skills[i].mpCost = dis.readShort();
				skills[i].cooldown = dis.readByte();
				skills[i].iconColumn = dis.readByte();
			}
			dis.close();
		} catch (Exception e) {
			System.out.println("skill data error!!!!!!!!!!!!!!!!!!!!");
		}
	}

	/**
	 * The mp needed is the cost divided by costDivisor. Range 0 is never usable, range 3 is always
	 * usable, and otherwise rangeTwo selects range 2 and its absence selects range 1.
	 */
	public boolean canUseSkill(Unit user, ActionConstants skill, boolean rangeTwo) {
		if (skill.usableIn != 0 && user.mp >= skill.mpCost / costDivisor) {
			if (skill.usableIn == 3) {
				return true;
			}
			return rangeTwo ? skill.usableIn == 2 : skill.usableIn == 1;
		}
		return false;
	}

	/**
	 * A bonus of 14 lowers the charge by reduction percent. Example: cost 40 with reduction 25
	 * charges 40 * 75 / 100 = 30. mp never drops below 0.
	 */
	void applySkillCost(Unit user, ActionConstants skill, int bonus, int reduction) {
		int costRate = 100;
		if (bonus == 14) {
			costRate = 100 - reduction;
		}

		user.mp -= (skill.mpCost * costRate / 100);
		user.mp = Math.max(0, user.mp);
	}

	/**
	 * Id 1 resets the unit, id 9 clears its status timers, id 10 does both, and id 11 increments
	 * initFlag. Other ids change nothing.
	 */
	void applyStatusEffect(byte statusId, Unit unit) {
		switch (statusId) {
		case 1:
			unit.resetState(false);
			break;
		case 9:
			// Timers 5 and 6 are cleared only when their count is positive and their second value
			// is negative; all other timers just have their count zeroed.
			for (int i = 0; i < unit.statusTimers.length; i++) {
				switch (i) {
				case 5:
				case 6:
					if (unit.statusTimers[i][0] > 0 && unit.statusTimers[i][1] < 0) {
						unit.statusTimers[i][0] = 0;
						unit.statusTimers[i][1] = 0;
					}
					break;
				default:
					unit.statusTimers[i][0] = 0;
					break;
				}
			}
			break;
		case 10:
			unit.resetState(false);
			for (int i = 0; i < unit.statusTimers.length; i++) {
				switch (i) {
				case 5:
				case 6:
					if (unit.statusTimers[i][0] > 0 && unit.statusTimers[i][1] < 0) {
						unit.statusTimers[i][0] = 0;
						unit.statusTimers[i][1] = 0;
					}
					break;
				default:
					unit.statusTimers[i][0] = 0;
					break;
				}
			}
			break;
		case 11:
			unit.initFlag++;
			break;
		}
	}

	/**
	 * Rebuilds the marker table for the current map. A missing file leaves bombs null, which turns
	 * updating and drawing off.
	 */
	public void loadBombData() {
		bombsEnabled = true;
		bombs = null;
		// The file name is the map kind as two digits, so kind 7 reads "07".
		short[][] rows = readBombFile((map.mapKind < 10 ? "0" : "") + map.mapKind);

		if (rows == null) {
			return;
		}

		// File columns map as follows: 0 is the drop flag, 1 and 2 are x and y (x shifted 8 px
		// right), and 4 is a patrol direction, or -1 for a marker that waits in place.
		bombs = new short[rows.length][8];
		for (int i = 0; i < bombs.length; i++) {
			bombs[i][7] = rows[i][0];
			bombs[i][0] = (short)(rows[i][1] + 8);
			bombs[i][1] = rows[i][2];

			if (rows[i][4] == -1) {
				bombs[i][2] = 0;
				bombs[i][3] = 0;
			} else {
				bombs[i][2] = rows[i][4];
				bombs[i][3] = 1;
				// Patrolling markers start at a random point along their path. For directions 0
				// and 2 the position moves forward 4 px for every step already taken.
				bombs[i][4] = (short)randomInt(12);
				switch (bombs[i][2]) {
					case 0:
						bombs[i][0] += bombs[i][4] * 4;
						break;
					case 2:
						bombs[i][1] += bombs[i][4] * 4;
						break;
				}
			}
			// A random starting animation frame, 0 to 2, so markers do not animate in step.
			bombs[i][5] = (short)randomInt(2);
		}
	}

	/**
	 * Returns the per-frame step that moves (x1,y1) toward (x2,y2) over divisor frames, using integer
	 * division. When both parts truncate to zero, (1,1) is returned so the mover never stands
	 * still. Example: from (0,0) to (20,3) with divisor=10 the step is (2,0).
	 */
	public static short[] computeStep(int x1, int y1, int x2, int y2, int divisor) {
		short[] dxy = new short[2];
		dxy[0] = (short)((x2 - x1) / divisor);
		dxy[1] = (short)((y2 - y1) / divisor);
		if (dxy[0] == 0 && dxy[1] == 0) {
			dxy[0] = 1;
			dxy[1] = 1;
		}
		return dxy;
	}

	/**
	 * Moves every marker one frame through its state machine and starts a battle when a chasing
	 * marker reaches the player. Nothing moves while the player lacks control or monsters are
	 * frozen.
	 */
	public void updateBombs() {
		if (bombs == null || !bombsEnabled) {
			return;
		}

		if (!SceneLoader.playerControl || ScriptInterpreter.monstersFrozen) {
			return;
		}

		// The test point is offset 8 px right and 8 px up from the player's pixel position.
		int px = npcs[currentNpc].pixelX + 8;
		int py = npcs[currentNpc].pixelY - 8;

		int dx, dy;
		short[] dxy;
		for (int i = 0; i < bombs.length; i++) {

			if (bombs[i][3] == 4) {
				continue;
			}

			// state: 0 idle, 1 patrolling, 2 chasing, 3 caught, 4 finished
			switch (bombs[i][3]) {
				case 0:
					// A waiting marker starts chasing when the player comes within 30 px on both
					// axes, unless markers are currently blind to the player.
					if (!bombVisible && Math.abs(bombs[i][0] - px) < 31 && Math.abs(bombs[i][1] - py) < 31) {
						bombs[i][3] = 2;
						bombs[i][6] = 10;
					}
					break;

				case 1:
					dx = bombs[i][2] == 0 ? 1 : bombs[i][2] == 1 ? -1 : 0;
					dy = bombs[i][2] == 2 ? 1 : bombs[i][2] == 3 ? -1 : 0;
					bombs[i][0] += 4 * dx;
					bombs[i][1] += 4 * dy;

					// After 13 moves of 4 px, the XOR flips direction 0 with 1 and 2 with 3, so
					// the marker walks 52 px back and forth.
					if ((++bombs[i][4]) > 12) {
						bombs[i][4] = 0;
						bombs[i][2] ^= 1;
					}

					if (!bombVisible && Math.abs(bombs[i][0] - px) < 31 && Math.abs(bombs[i][1] - py) < 31) {
						bombs[i][3] = 2;
						bombs[i][6] = 10;
					}
					break;

				case 2:
					if (Math.abs(bombs[i][0] - px) < 31 && Math.abs(bombs[i][1] - py) < 31) {
						// The divisor starts at 10 and drops to 1, so each step covers a larger
						// share of the distance. Example: 30 px away with divisor 10 gives a 3 px
						// step.
						dxy = computeStep(bombs[i][0], bombs[i][1], px, py, bombs[i][6]);
						if (bombs[i][6] > 1) {
							bombs[i][6]--;
						}

						bombs[i][0] += dxy[0];
						bombs[i][1] += dxy[1];

						// Contact needs both axes within 4 px, view state 7 and the player resting
						// exactly on its cell. After a catch, the marker is finished on the next
						// frame.
						if (Math.abs(bombs[i][0] - px) < 5 && Math.abs(bombs[i][1] - py) < 5 && GameView.state == 7
								&& npcs[currentNpc].pixelX == npcs[currentNpc].cellX && npcs[currentNpc].pixelY == npcs[currentNpc].cellY + 1) {
							bombs[i][3] = 3;
							startBattle(bombs[i][7] == 1);
						}
					} else {
						bombs[i][3] = 0;
					}
					break;

				case 3:
					bombs[i][3] = 4;
					break;
			}

			// Cycles the animation frame 0, 1, 2 for every marker still active.
			if (++bombs[i][5] >= 3) {
				bombs[i][5] = 0;
			}
		}
	}

	/**
	 * Draws a 14 by 6 shadow under each active marker and then its 20 by 41 sprite, whose source x
	 * is 20 times the animation frame. Depth follows y.
	 */
	public void drawBombs() {
		if (bombs == null || !bombsEnabled) {
			return;
		}

		for (int i = 0; i < bombs.length; i++) {
			if (bombs[i][3] == 4) {
				continue;
			}

			drawEllipse(bombs[i][0], bombs[i][1], 14, 6, 0, 30);
			// The image depends on the blind flag first and on the marker's drop flag second.
			Painter.drawImageRegion(bombVisible ? 35 : (bombs[i][7] == 0 ? 33 : 34)
					, bombs[i][0] - 8, bombs[i][1] - 4, 20 * bombs[i][5], 0, 20, 41
					, 36, (byte)0, bombs[i][1] + 30);
		}
	}

	/**
	 * Layout: a short row count, then per row a length byte followed by that many shorts. A read
	 * error is printed and the rows read so far are returned, with null for the rest.
	 */
	public short[][] readBombFile(String mapName) {
		byte[] bytes = Painter.readBytesFrom("/bomb.dat", mapName);
		if (bytes == null) {
			System.out.println("bomb file is null!");
			return null;
		}
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		DataInputStream dis = new DataInputStream(bais);
		short[][] rows = null;

		try {
			short rowCount = dis.readShort();

			rows = new short[rowCount][];

			for (int i = 0; i < rowCount; i++) {
				byte length = dis.readByte();
				rows[i] = new short[length];
				for (int j = 0; j < length; j++) {
					rows[i][j] = dis.readShort();
				}
			}
			dis.close();
			bais.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rows;
	}

	/**
	 * Same row layout as readBombFile, read from a whole resource instead of a named section of
	 * bomb.dat.
	 */
	public short[][] readShortTable(String path) {
		byte[] bytes = Painter.readResource(path);
		if (bytes == null) {
			return null;
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
		short[][] table = null;
		try {
			short rowCount = in.readShort();
			table = new short[rowCount][];

			for (int i = 0; i < rowCount; i++) {
				byte length = in.readByte();
				table[i] = new short[length];
				for (int j = 0; j < length; j++) {
					table[i][j] = in.readShort();
				}
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return table;
	}

	/**
	 * Layout: a count byte, then per entry a frame number, a length byte and length rows of 7
	 * bytes. Frame numbers index a fixed 15-slot array, so they must be 0 to 14, and unused slots
	 * stay null.
	 */
	public byte[][][] readFrameList(String path) {
		byte[] bytes = Painter.readBytes(path);
		if (bytes == null) {
			return null;
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));

		byte[][][] frames = null;
		try {
			byte count = in.readByte();
			frames = new byte[15][][];
			for (int i = 0; i < count; i++) {
				byte frame = in.readByte();

				byte length = in.readByte();
				frames[frame] = new byte[length][7];
				for (int j = 0; j < length; j++) {
					for (int k = 0; k < 7; k++) {
						frames[frame][j][k] = in.readByte();
					}
				}
			}
			in.close();
		} catch (Exception e) {
			System.out.println("not find file:" + path);
			e.printStackTrace();
		}
		return frames;
	}

	/**
	 * Layout: a short count followed by four bytes per rectangle.
	 */
	public byte[][] readFrameRects(String path) {
		byte[] bytes = Painter.readBytes(path);
		if (bytes == null) {
			return null;
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
		byte[][] rects = null;
		try {
			short count = in.readShort();
			rects = new byte[count][4];

			for (int i = 0; i < count; i++) {
				rects[i][0] = in.readByte();
				rects[i][1] = in.readByte();
				rects[i][2] = in.readByte();
				rects[i][3] = in.readByte();
			}
			in.close();
		} catch (Exception e) {
			System.out.println("not find file:" + path);
			e.printStackTrace();
		}
		return rects;
	}

	public byte[][] readFrameGroups(String path) {
		byte[] bytes = Painter.readBytes(path);
		if (bytes == null) {
			return null;
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
		byte[][] groups = null;
		try {
			byte groupCount = in.readByte();
			groups = new byte[groupCount][];

			for (int i = 0; i < groupCount; i++) {
				// Each group stores its element count divided by 5, so a stored 3 means 15 bytes
				// follow.
				int count = in.readByte() * 5;
				groups[i] = new byte[count];
				for (int j = 0; j < count; j++) {
					groups[i][j] = in.readByte();
				}
			}
			in.close();
		} catch (Exception e) {
			System.out.println("not find file:" + path);
			e.printStackTrace();
		}
		return groups;
	}

	/**
	 * Clears the stopped flag on every NPC; npcs must not be null.
	 */
	static void clearNpcFlags() {
		for (int i = 0; i < npcs.length; i++) {
			npcs[i].stopped = false;
		}
	}

	/**
	 * Restarts the banner for image list entry sequence; it runs for 24 frames.
	 */
	public static void startBanner(int sequence) {
		bannerOn = true;
		bannerCount = 0;
		bannerSequence = sequence;
	}

	public void stopBanner() {
		bannerOn = false;
	}

	public void drawBanner(int x, int y, int depth) {
		if (!bannerOn) {
			return;
		}

		int height = 97;
		Painter.drawRect((byte)1, x, y, 240, height, true, 20, 0, depth);
		Painter.drawRect((byte)1, x - 1, y, 242, height - 1, false, 20, 0xffffff, depth);

		int columns = 2;
		int rows = 2;
		for (int j = 0; j < rows; j++) {
			// Two rows of image 322 scroll left 10 px per frame and repeat every 176 px. The
			// second row is shifted 58 px so the rows do not line up.
			int sx = -((GameMIDlet.frameCount * 10 + 58 * j) % 176) + GameMap.cameraX;
			int sy = 52 * j + y;
			for (int i = 0; i < columns; i++) {
				Painter.drawImage(322, sx + i * 176, sy, 20, (byte)0, depth);
			}
		}

		// Only entry 0 names an image; the other entries hold -1.
		short[] bannerList = new short[] {324, -1, -1, -1, -1};

		// The title slides in to x over frames 0 to 3, holds until frame 17, then moves 40 px
		// right per frame from frame 18, reaching x + 240 at frame 23.
		if (bannerCount < 18) {
			Painter.drawImage(bannerList[bannerSequence], x - 120 + 40 * Math.min(3, bannerCount), y + 5, 20, (byte)0, depth);
		} else {
			Painter.drawImage(bannerList[bannerSequence], x - 120 + 40 * Math.max(4, bannerCount - 14), y + 5, 20, (byte)0, depth);
		}

		// After 24 frames the banner turns itself off and fires the pending callback.
		if (++bannerCount >= 24) {
			stopBanner();
			runPendingAction();
		}
	}

	/**
	 * Inward rings start full size (sequence 10) and shrink; outward rings start at 0 and grow.
	 */
	static void startRing(int x, int y, boolean inward) {
		ringInward = inward;
		ringOn = true;
		ringSequence = (byte)(ringInward ? 10 : 0);
		ringX = (short)x;
		ringY = (short)y;
	}

	void drawRing() {
		if (!ringOn) {
			return;
		}

		// Three 30-degree wedges of a 640 px circle, 120 degrees apart, turn 75 degrees per step.
		for (int i = 0; i < 3; i++) {
			Painter.drawArc((byte)2, ringX - 320, ringY - 320, 640, 640, 30 + 120 * i + ringSequence * 75, 30, true, 20, 0xffffff, 3000);
		}

		// The central disc stays 1 px wide until step 3, then grows 50 px in radius per step.
		// Example: step 5 gives radius 101.
		int radius = 1 + 50 * Math.max(0, ringSequence - 3);
		Painter.drawArc((byte)2, ringX - radius, ringY - radius, radius + radius, radius + radius, 0, 360, true, 20, 0xffffff, 3000);

		// Inward, the ring turns off at 0 and fires the callback. Outward, the callback fires on
		// reaching 10, and the sequence is then parked at 15 (radius 601) so the disc keeps
		// covering the screen until ringOn is cleared elsewhere.
		if (ringInward) {
			if (--ringSequence <= 0) {
				ringOn = false;
				ringSequence = 0;
				runPendingAction();
			}
		} else if (ringSequence < 10 && ++ringSequence == 10) {
			runPendingAction();
			ringSequence = 15;
		}
	}

	/**
	 * Shrinking bursts start at 15 and count down; growing ones start at 0 and count up.
	 */
	static void startBurst(int x, int y, boolean shrinking) {
		burstShrinking = shrinking;
		burstOn = true;
		burstSequence = (byte)(shrinking ? 15 : 0);
		burstX = (short)x;
		burstY = (short)y;
	}

	void drawBurst() {
		if (!burstOn) {
			return;
		}

		// A black ellipse twice as wide as it is tall, with a radius of 1 + 20 per step. Example:
		// step 15 gives 301, so the ellipse is 1204 by 602 px.
		int radius = 1 + 20 * Math.max(0, burstSequence);
		Painter.drawArc((byte)2, burstX - radius * 2, burstY - radius, radius * 4, radius * 2, 0, 360, true, 20, 0, 1);

		// A shrinking burst turns off at 0 and fires the callback. A growing one fires the
		// callback on reaching 15 and then stays drawn at full size.
		if (burstShrinking) {
			if (--burstSequence <= 0) {
				burstOn = false;
				burstSequence = 0;
				runPendingAction();
			}
		} else if (burstSequence < 15 && ++burstSequence == 15) {
			runPendingAction();
		}
	}

	/**
	 * Draws straight onto g instead of through the layered painter: a black screen with the moving
	 * star field on top.
	 */
	public void paintBackground(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);

		drawStars(g);
	}

	/**
	 * Must run before drawStars, which uses these arrays.
	 */
	static void initStars() {
		starX = new short[STAR_COUNT];
		starY = new short[STAR_COUNT];
		starZ = new short[STAR_COUNT];
		for (int i = 0; i < STAR_COUNT; i++) {
			// The unsigned shift makes the value non-negative before the modulo, so x covers -120
			// to 119 around the centre.
			starX[i] = (short)(((rng.nextInt()) >>> 1) % 240 - starCenterX);
			starY[i] = (short)(((rng.nextInt()) >>> 1) % 320 - starCenterY);
			starZ[i] = (short)(((rng.nextInt()) >>> 1) % STAR_SPREAD);
			// A star at the exact centre would project onto the centre at every depth, so it is
			// nudged 10 px sideways.
			if (starX[i] == 0 && starY[i] == 0) {
				starX[i] = 10;
			}
		}
	}

	void drawStars(Graphics g) {
		for (int i = 0; i < STAR_COUNT; i++) {
			// Stars approach 4 units per frame and are sent back to the far depth once they pass
			// -31.
			starZ[i] -= 4;
			if (starZ[i] < -31) {
				starZ[i] = STAR_SPREAD;
			}
			// perspective projection of the star field
			int x = starX[i] * 64 / (32 + starZ[i]);
			int y = starY[i] * 64 / (32 + starZ[i]);
			x += starCenterX;
			y += starCenterY;
			// A star that leaves the screen is sent back to the far depth. The next frame then
			// redraws it near the centre, where the projection is small.
			if (x < 0 || x > 2 * starCenterX) {
				starZ[i] = STAR_SPREAD;
			}
			if (y < 0 || y > 2 * starCenterY) {
				starZ[i] = STAR_SPREAD;
			}

			// Far stars are dim grey, middle stars light grey and near stars white.
			if (starZ[i] > 50) {
				g.setColor(0x808080);
			} else if (starZ[i] > 25) {
				g.setColor(0xc0c0c0);
			} else {
				g.setColor(0xffffff);
			}
			// Gives 2 px squares for depths up to 0 and 1 px squares otherwise. Example: depth 60
			// gives 40 / 50 = 0, which is raised to 1.
			int size = (100 - starZ[i]) / 50;
			if (size == 0) {
				size = 1;
			}
			g.fillRect(x, y, size, size);
		}
	}

	/**
	 * True when every kind-37 NPC is in action 7, and also when there are no kind-37 NPCs.
	 */
	public static boolean judgeNpcsStop() {
		for (int i = 0; i < npcs.length; i++) {
			if (npcs[i].action != 7 && npcs[i].spriteId == NPC_KIND_37) {
				return false;
			}
		}
		return true;
	}

	public static boolean isNpcStop(int index) {
		if (npcs[index].action == 7 && npcs[index].spriteId == NPC_KIND_37) {
			return true;
		}
		return false;
	}

	/**
	 * Each id is an npcs index. An empty list returns true.
	 */
	public static boolean checkNpcStop(short[] ids) {
		for (int i = 0; i < ids.length; i++) {
			if (!isNpcStop(ids[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Any callback already stored is completed first, so no waiting script command is lost.
	 */
	public static void setCallback(ScriptInterpreter script, int arg) {
		runPendingAction();

		pendingScript = script;
		pendingArg = arg;
	}

	public static void runPendingAction() {
		if (pendingScript == null) {
			return;
		}

		// The slot is cleared only after completeCommand returns, so a callback registered from
		// inside completeCommand does not survive.
		pendingScript.completeCommand(pendingArg);
		pendingScript = null;
	}

	/**
	 * Each frame is held for two animFrame ticks. A rotation of 0 uses frames 0 to 2, and any
	 * other value uses frames 3 to 5; frames 1 and 4 are shifted 1 px left.
	 */
	public void drawDecoration(int x, int y, int rotation, int depth) {
		byte[] frameOffsetX = new byte[] {0, -1, 0, 0, -1, 0};
		byte[] frameOrder;
		if (rotation == 0) {
			frameOrder = new byte[] {0, 0, 1, 1, 2, 2};
		} else {
			frameOrder = new byte[] {3, 3, 4, 4, 5, 5};
		}
		Painter.drawFrame(293, x + frameOffsetX[frameOrder[GameView.animFrame % frameOrder.length]], y, charRects[frameOrder[GameView.animFrame % frameOrder.length]], 36, (byte)0, depth);
	}

	/**
	 * Petals start 40 to 60 px left of the screen at a height of 70 to 100, and drift right 3 or 4
	 * px and up 1 px per frame.
	 */
	void initPetals() {
		petals = new int[2][4];
		for (int i = 0; i < petals.length; i++) {
			petals[i][0] = -randomRange(40, 60);
			petals[i][1] = randomRange(70, 100);
			petals[i][2] = randomRange(3, 4);
			petals[i][3] = -1;
		}
	}

	/**
	 * A twelve-entry cycle holds each of frames 0, 1, 2 and 1 for three ticks. useAltX chooses
	 * which x offset column is subtracted.
	 */
	void drawPetal(int x, int y, boolean useAltX, int depth) {
		byte[] frameOrder = new byte[] {0, 0, 0, 1, 1, 1, 2, 2, 2, 1, 1, 1};

		byte frame = frameOrder[GameMIDlet.frameCount % frameOrder.length];
		Painter.drawFrame(31, x - petalOffsets[frame][useAltX ? 4 : 3], y - petalOffsets[frame][5], petalRects[frame], 36, (byte)0, depth);
	}

	void drawPetals(int depth) {
		for (int i = 0; i < petals.length; i++) {
			drawPetal(petals[i][0], petals[i][1], false, depth);
			petals[i][0] += petals[i][2];
			petals[i][1] += petals[i][3];
			// A petal that drifts past x 260 or above y -20 is respawned off the left edge with
			// new random values.
			if (petals[i][0] > 260 || petals[i][1] < -20) {
				petals[i][0] = -randomRange(40, 60);
				petals[i][1] = randomRange(70, 100);
				petals[i][2] = randomRange(3, 4);
				petals[i][3] = -1;
			}
		}
	}

	/**
	 * Pose 0 draws a mirrored pair 9 px apart. Poses 1 to 3 draw single frames, and any other
	 * value draws row 0.
	 */
	public void drawSplash(int x, int y, int depth, int frame) {
		switch (frame) {
			case 0:
				Painter.drawFrame(234, x - 9, y, hitRects[3], 20, (byte)0, depth);
				Painter.drawFrame(234, x, y, hitRects[3], 20, (byte)1, depth);
				break;
			case 1:
				Painter.drawFrame(234, x - 6, y, hitRects[2], 20, (byte)1, depth);
				break;
			case 2:
				Painter.drawFrame(234, x - 1, y, hitRects[1], 20, (byte)1, depth);
				break;
			case 3:
				Painter.drawFrame(234, x - 8, y, hitRects[2], 20, (byte)0, depth);
				break;
			default:
				Painter.drawFrame(234, x - 5, y, hitRects[0], 20, (byte)0, depth);
				break;
		}
	}

	public void drawBeam(int x, int y, int depth, boolean isLeft, byte mode) {
		byte[] allFrames = new byte[] {0, 1, 2, 3};
		switch (mode) {
			case 0:
				byte[] frameOrder;
				if (isLeft) {
					frameOrder = new byte[] {0, 1, 2, 3};
				} else {
					frameOrder = new byte[] {0, 3, 2, 1};
				}
				// Mode 0 animates through four poses, two animFrame ticks each. Left beams play 0,
				// 1, 2, 3 and right beams play 0, 3, 2, 1. Mode 1 holds pose 0, and other modes
				// draw nothing.
				drawSplash(x, y, depth, frameOrder[GameView.animFrame % 8 / 2]);
				break;
			case 1:
				drawSplash(x, y, depth, 0);
				break;
		}
	}

	/**
	 * Three puff frames, each held for two animFrame ticks. The last frame is shifted 1 px left.
	 */
	public void drawPuff(int x, int y, int depth) {
		byte[][] rects = new byte[][] {
				{0, 0, 9, 9}, {0, 10, 10, 11}, {0, 22, 11, 11}
		};
		byte[] frameOrder = new byte[] {0, 1, 2};
		switch (GameView.animFrame % 6 / 2) {
			case 0:
				Painter.drawFrame(259, x, y, rects[frameOrder[0]], 20, (byte)0, depth);
				break;
			case 1:
				Painter.drawFrame(259, x, y, rects[frameOrder[1]], 20, (byte)0, depth);
				break;
			case 2:
				Painter.drawFrame(259, x - 1, y, rects[frameOrder[2]], 20, (byte)0, depth);
				break;
		}
	}

	/**
	 * true starts the glow fully opaque (level 0), and false starts it nearly clear (level 14).
	 */
	static void setGlowMode(boolean glows) {
		glowLevel = 14;
		if (glows) {
			glowLevel = 0;
		}
	}

	/**
	 * glowLevel (0..14) selects the alpha, from opaque to nearly clear. It changes one step every
	 * second frame, toward clear when glows is true and back toward opaque otherwise.
	 */
	public static boolean stepGlow(int color, boolean glows) {
		int[] alpha = {0xFF000000, 0xEE000000, 0xDD000000, 0xCC000000, 0xBB000000, 0xAA000000, 0x99000000, 0x88000000,
				0x77000000, 0x66000000, 0x55000000, 0x44000000, 0x33000000, 0x22000000, 0x11000000};

		// Returns false in every case. Going from level 0 to 14 takes 28 frames, because the level
		// changes only on even animFrame values.
		Painter.fillArea(GameMap.cameraX, GameMap.cameraY, GameMap.screenWidth, GameMap.screenHeight, color | alpha[glowLevel], 9999);

		if (GameView.animFrame % 2 == 0) {
			if (glows) {
				if (glowLevel < 14) {
					glowLevel++;
				}
			} else if (glowLevel > 0) {
				glowLevel--;
			}
		}
		return false;
	}

	/**
	 * Two copies of image 221 are drawn cloudWidth apart, so as one scrolls right the other fills
	 * the gap from the left.
	 */
	public void drawCloud(int x, int y, int depth) {
		cloudX += 30;
		if (cloudX >= 240) {
			cloudX = 0;
		}
		Painter.drawImage(221, x + cloudX, y, 20, (byte)0, depth);
		Painter.drawImage(221, x - cloudWidth + cloudX, y, 20, (byte)0, depth);
	}

	/**
	 * Three poses, each held for two frames. Poses 0 and 2 are shifted 2 px left to line up with
	 * pose 1.
	 */
	public void drawMarker(int x, int y, int depth) {
		int[][] rects = new int[][] {
				{0, 93, 37, 82}, {38, 93, 32, 84}, {71, 93, 36, 78}
		};
		byte[][] offsets = new byte[][] {
				{-2, 0}, {0, 0}, {-2, 0}
		};
		byte[] frameOrder = new byte[] {0, 0, 1, 1, 2, 2};
		byte frame = frameOrder[GameMIDlet.frameCount % frameOrder.length];
		Painter.drawFrameRect(297, x + offsets[frame][0], y + offsets[frame][1], rects[frame], 20, (byte)0, depth);
	}
}
