import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameScreen {
	GameView gameCore;
	static BattleScene npcAi;
	public static GameScreen instance;

	public static EquipData[] equips;
	public static Item[] items;
	public static ItemStats[] souls;
	public static OtherData[] others;
	public static SkillInfo[] talents;
	static ActionConstants[] skills;
	static SpriteActor[] npcs;
	public static GameMap view;

	static Random rng = new Random();

	public static byte currentNpc;
	static byte sceneToLoad = 0;
	public static boolean taskDone = false;
	public static int gold;
	static byte[] consumedNpcItems;
	static byte[] consumedNpcMaterials;

	public static Vector equipBag = new Vector();
	public static Vector itemBag = new Vector();
	public static Vector materialBag = new Vector();
	public static Vector plotItemBag = new Vector();

	public static Unit[] players;

	public static final byte ORDER_COUNT = 3;
	public static final byte TILE_SIZE = 36;

	static public byte[] party = new byte[] {
		0
	};

	public static byte[] orderKeys;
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
	static boolean mapReady = true;
	static boolean showWorld = true;
	static boolean debugFlag = false;
	static boolean flagBg = true;
	static boolean showArrow = false;

	boolean hasNearbyTarget = false;
	byte nearbyIndex = -1;

	static short targetX = -1;
	static short targetY = -1;
	static short targetZ = -1;
	static boolean targetFlag;

	static boolean bombVisible;
	static boolean isBattle;

	static int scrollSpeed;
	int scrollOffset;
	static final int SCROLL_MAX = 60;

	static int screenFlashFrames;
	static int screenFlashMode;
	static byte squareSize = 15;

	static int switchCount;
	static int switchState;
	static boolean needsCommand;
	static boolean promptOn;

	static byte flashTimes = 0;
	static int flashColor = 0;

	public static int cameraX;
	public static int cameraY;

	static boolean cameraLocked = false;
	static boolean showTimer = true;
	static boolean giftReady;

	int limitTime = 1500, liveTime;

	byte[][] giftDotRect = {
			{0, 0, 13, 21},
			{40, 0, 14, 23},
			{14, 0, 25, 23}
	};

	static int shakeAmount;
	static int shakeMode = 3;

	byte tmpl;
	boolean showingHint;

	byte[][] iconRect = new byte[][] {
			{0, 1, 22, 22},
			{22, 0, 24, 24},
			{46, 10, 10, 14},
			{57, 10, 10, 14}
	};

	int tick = 0;
	int stepCounter = 0;
	static byte defaultScene = 0;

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

	int effectCount;
	int atkEffect;
	short offsetX;
	short offsetY;
	boolean needUpdate = true;
	int flashOffset;
	int waveX = 0;

	private static Vector tempPackage = new Vector();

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

	byte defaultMode = 1;
	short[][] bombs;
	static boolean bHaveBomb;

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

	static int bannerCount;
	static boolean showBanner_;
	static int bannerSequence;

	static byte ringSequence;
	static boolean ringOn;
	static short ringX, ringY;
	static boolean isNear;

	static byte burstSequence;
	static boolean burstOn;
	static short burstX, burstY;
	static boolean burstOffSet;

	static final short STAR_COUNT = 150;
	static final short STAR_SPREAD = 100;
	static int starCenterX = 120;
	static int starCenterY = 160;
	static short[] starX;
	static short[] starY;
	static short[] starZ;
	static boolean starFlag = false;
	static short[] extraData;

	static ScriptInterpreter pendingScript;
	static int pendingArg;

	byte[][] charRects = {{0, 103, 18, 28}, {19, 103, 19, 27}, {39, 103, 18, 27}, {62, 110, 13, 20}, {76, 110, 14, 20},
			{91, 110, 13, 20}};
	byte[][] splashRects = {{0, 0, 32, 17}, {0, 18, 40, 11}, {0, 30, 38, 17}};
	byte[][] arcOffsets = {{0, 0, 2, 9, 23, 2, -19}, {1, 0, 2, 13, 27, 2, -13}, {2, 0, 2, 13, 25, -3, -14},
			{1, 0, 2, 13, 27, 2, -13}};
	int[][] petals;
	byte[][] hitRects = {{30, 0, 11, 22}, {25, 0, 5, 61}, {10, 0, 15, 61}, {0, 0, 10, 61}};
	static int glownow = 0;
	int tx = 0;
	int wd = 240;

	public GameScreen() {
		instance = this;
		gameCore = GameView.instance;

		view = new GameMap(this, 240, 320);

		npcAi = new BattleScene(this);
	}

	public static void loadTasks() {
		String[] tmp = ScriptInterpreter.splitTrimmed(SceneLoader.readText("/task.txt"), "\n");
		int count = tmp.length;

		GameData.texts = new String[count][2];
		for (int i = 0; i < count; i++) {
			GameData.texts[i] = ScriptInterpreter.splitTrimmed(tmp[i], " ");
		}
	}

	public static int findTask(String name) {
		for (int i = 0; i < GameData.texts.length; i++) {
			if (name.equals(GameData.texts[i][0])) {
				return i;
			}
		}
		return -1;
	}

	public static void addConsumed(int id, boolean isItem) {
		if (id != -1) {
			if (isItem) {
				consumedNpcItems = appendByte(consumedNpcItems, (byte)id);
			} else {
				consumedNpcMaterials = appendByte(consumedNpcMaterials, (byte)id);
			}
		}
	}

	public static void removeConsumed(int id, boolean isItem) {
		if (isItem) {
			consumedNpcItems = removeByte(consumedNpcItems, (byte)id);
		} else {
			consumedNpcMaterials = removeByte(consumedNpcMaterials, (byte)id);
		}
	}

	public static void finishTask() {
		GameView.setState((byte)14);
		taskDone = true;
	}

	public void resetNpcState(int size) {
		npcs[currentNpc].markInputPending();
	}

	public void stepNpc(int n) {
		npcs[currentNpc].handleKeyInput(n);
	}

	/**
	 * Returns the first other visible, active NPC whose footprint contains the probed cell, or -1
	 * if none does. Footprints are offsets of 16 px that depend on kind, and the default is a
	 * single cell.
	 */
	public int npcIndexAt(int atkBasicPower, int atk_h_basic) {
		if (npcs.length <= 1) {
			return -1;
		}

		int regionstIdx = -1;
		for (int i = 0; i < npcs.length; i++) {
			if (i != currentNpc && npcs[i].drawEnabled && !npcs[i].scriptFlag) {
				switch (npcs[i].spriteId) {
					case NPC_KIND_34:
						if ((atkBasicPower == npcs[i].cellX - 32 || atkBasicPower == npcs[i].cellX || atkBasicPower == npcs[i].cellX - 16 || atkBasicPower == npcs[i].cellX + 16)
								&& (atk_h_basic == npcs[i].cellY || atk_h_basic == npcs[i].cellY - 32)) {
							regionstIdx = i;
						} else {
							regionstIdx = -1;
						}
						break;

					// Kind 37 also records whether the player stands within the 16 px tile in
					// front of it. That flag is reset for every kind-37 NPC checked, so only the
					// last one examined counts.
					case NPC_KIND_37:
						hasNearbyTarget = false;
						int nx = npcs[i].pixelX;
						int ny = npcs[i].pixelY;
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
						if ((atkBasicPower == npcs[i].cellX || atkBasicPower == npcs[i].cellX + 16) && (atk_h_basic == npcs[i].cellY || atk_h_basic == npcs[i].cellY - 16)) {
							regionstIdx = i;
						} else {
							regionstIdx = -1;
						}
						break;

					case NPC_KIND_38:
						if ((atkBasicPower == npcs[i].cellX + 32 || atkBasicPower == npcs[i].cellX || atkBasicPower == npcs[i].cellX - 32
								|| atkBasicPower == npcs[i].cellX - 16 || atkBasicPower == npcs[i].cellX + 16)
								&& (atk_h_basic == npcs[i].cellY || atk_h_basic == npcs[i].cellY - 16)) {
							regionstIdx = i;
						} else {
							regionstIdx = -1;
						}
						break;

					case NPC_KIND_39:
						if ((atkBasicPower == npcs[i].cellX || atkBasicPower == npcs[i].cellX - 16)
								&& (atk_h_basic == npcs[i].cellY || atk_h_basic == npcs[i].cellY - 16)) {
							regionstIdx = i;
						} else {
							regionstIdx = -1;
						}
						break;

					case NPC_KIND_41:
					case 44:
						if ((atkBasicPower == npcs[i].cellX) && ((atk_h_basic == npcs[i].cellY) || (atk_h_basic == npcs[i].cellY - 16))) {
							regionstIdx = i;
						} else {
							regionstIdx = -1;
						}
						break;

					case 43:
						if ((atkBasicPower == npcs[i].cellX - 32 || atkBasicPower == npcs[i].cellX || atkBasicPower == npcs[i].cellX - 16
								|| atkBasicPower == npcs[i].cellX + 16 || atkBasicPower == npcs[i].cellX + 16 || atkBasicPower == npcs[i].cellX + 32
								|| atkBasicPower == npcs[i].cellX + 48 || atkBasicPower == npcs[i].cellX - 48)
								&& (atk_h_basic == npcs[i].cellY || atk_h_basic == npcs[i].cellY - 32 || atk_h_basic == npcs[i].cellY - 16)) {
							regionstIdx = i;
						} else {
							regionstIdx = -1;
						}
						break;

					case 45:
						if ((atkBasicPower == npcs[i].cellX || atkBasicPower == npcs[i].cellX + 16 || atkBasicPower == npcs[i].cellX - 16)
								&& (atk_h_basic == npcs[i].cellY || atk_h_basic == npcs[i].cellY - 32 || atk_h_basic == npcs[i].cellY - 16)) {
							regionstIdx = i;
						} else {
							regionstIdx = -1;
						}
						break;

					default:
						if (atkBasicPower == npcs[i].cellX && atk_h_basic == npcs[i].cellY) {
							regionstIdx = i;
						} else {
							regionstIdx = -1;
						}
						break;
				}

				if (regionstIdx != -1) {
					return regionstIdx;
				}
			}
		}
		return -1;
	}

	public void applyPending() {
		// A value of -1 in any coordinate means nothing is pending. targetZ is copied into all
		// four orientation and layer fields.
		if (targetX != -1 && targetY != -1 && targetZ != -1) {
			npcs[currentNpc].pixelX = targetX;
			npcs[currentNpc].pixelY = targetY;
			npcs[currentNpc].facing = npcs[currentNpc].direction = npcs[currentNpc].turnDir = npcs[currentNpc].nextDirection = targetZ;

			npcs[currentNpc].drawEnabled = targetFlag;

			npcs[currentNpc].updateBounds();
		}
	}

	public static void setPendingTarget(int atk_boomrang_px, int atk_boomrang_py, int dirc, boolean atk_collision_tag) {
		targetX = (short)atk_boomrang_px;
		targetY = (short)atk_boomrang_py;
		targetZ = (short)dirc;
		targetFlag = atk_collision_tag;
	}

	public static void loadNpcs(short[][] data) {
		npcs = null;
		if (data == null) {
			System.out.println("Load npc Data Fail");
			return;
		}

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

	public void drawNpcs(Graphics dacPtr) {
		if (npcs != null) {
			for (int i = 0; i < npcs.length; i++) {
				npcs[i].render();
			}
		}
	}

	public void startBattle(boolean back) {
		isBattle = back;
		rollOrderKeys();
		npcs[currentNpc].setNextAction(-1);
		BattleScene.canFlee = true;
		BattleScene.playerLost = false;
		BattleScene.NO_TARGET = -1;
		BattleScene.battleOver = false;
		GameView.setState((byte)20);
	}

	void rollOrderKeys() {
		orderKeys = null;
		// Picks 1..2 keys with a single trait entry and 2..3 keys otherwise. Each key is drawn at
		// random from the level's table, and repeats are allowed.
		int keys = pickOrderCount();
		orderKeys = new byte[keys];
		short[] tmp = ScriptInterpreter.resolveArray(view.levelFlag);
		for (int i = 0; i < keys; i++) {
			orderKeys[i] = (byte)tmp[randomInt(tmp.length - 1)];
		}

		// avoid two equal keys standing next to each other
		if (keys == 3) {
			if (orderKeys[0] == orderKeys[1]) {
				byte tmps = orderKeys[1];
				orderKeys[1] = orderKeys[2];
				orderKeys[2] = tmps;
			} else if (orderKeys[1] == orderKeys[2]) {
				byte tmps = orderKeys[0];
				orderKeys[0] = orderKeys[1];
				orderKeys[1] = tmps;
			}
		}
	}

	int pickOrderCount() {
		switch (party.length) {
		case 1:
			return randomRange(1, 2);
		default:
			return randomRange(2, 3);
		}
	}

	public void updateScroll() {
		// Moves 5 px per unit of scrollSpeed and clamps to 0..60. Reaching either end stops the
		// scroll and fires the pending action once. Landing exactly on 0 fires it on the following
		// frame instead.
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

		Painter.drawImage(32, GameMap.cameraX, GameMap.cameraY + scrollOffset - 73, 20, (byte)3, 4999);
		Painter.drawImage(32, GameMap.cameraX, GameMap.cameraY + 320 + 73 - scrollOffset, 36, (byte)0, 4999);
	}

	public void paint(Graphics dacPtr) {
		// A negative frame count is never decremented, so the flash lasts until it is reset
		// elsewhere.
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
				// A flash frame replaces the whole scene and returns early. Mode 1 uses -1 on even
				// frames to mean "draw normally this frame", which gives a red blink.
				Painter.drawRect((byte)1, GameMap.cameraX, GameMap.cameraY, 240, 320, true, 20, color, 5000);
				return;
			}
		}
		if (showWorld) {
			view.paint(dacPtr);
		} else {
			fillScreen(0, 0);
		}
		drawRing();
		drawNpcs(dacPtr);
		if (showArrow) {
			drawMarker(npcs[currentNpc].pixelX - 8, npcs[currentNpc].pixelY - 84, npcs[currentNpc].pixelY);
		}
		drawBombs();
		drawSpiral();
		if (!GameMap.hideForeground && showWorld) {
			view.updateEffects(2000);
		}
		drawOverlay(dacPtr, GameMap.cameraX, GameMap.cameraY, 5000);
		drawBanner(GameMap.cameraX, GameMap.cameraY + 80, 2000);
		if (promptOn) {
			GameView.drawPrompt();
		}
		// The scroll bars are drawn after the overlay so that they sit on top. updateScroll also
		// moves the bars, so it must run once per paint.
		updateScroll();
		if (!mapReady) {
			Painter.drawRect((byte)1, GameMap.cameraX, GameMap.cameraY, 240, 320, true, 20, 0, 5000);
		}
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

	static void playSlideIn(int mode) {
		// 240 / 15 + 1 = 17 vertical strips. The animation lasts until switchCount passes 17 +
		// 15/3 = 22, so the strips are staggered by one frame each.
		byte count = (byte)(240 / squareSize + 1);
		int tmp = 3;
		int color = sceneToLoad == 26 ? 0xffffff : 0;
		if (switchCount <= count + squareSize / tmp) {
			for (int i = 0; i < count; i++) {
				if (switchCount >= i) {
					// Each revealed strip narrows by 3 px per frame, starting from 12 px. Strips
					// the wave has not reached yet stay at full squareSize.
					Painter.drawRect((byte)1, GameMap.cameraX + tmp * (switchCount - i) + i * squareSize,
							GameMap.cameraY, Math.max(0, 12 - (switchCount - i) * tmp), 320, true, 20, color, mode);
				} else {
					Painter.drawRect((byte)1, GameMap.cameraX + i * squareSize, GameMap.cameraY, squareSize, 320, true
							, 20, color, mode);
				}
			}
			switchCount++;
			return;
		}
		switchState = 0;
		runPendingAction();
	}

	static void playSlideOut(int mode) {
		byte count = (byte)(240 / squareSize + 1);
		int tmp = 3;

		for (int i = 0; i < count; i++) {
			Painter.drawRect((byte)1, GameMap.cameraX + i * squareSize, GameMap.cameraY
					, Math.max(0, Math.min(squareSize, (switchCount - i) * tmp)), 320, true, 20, 0, mode);
		}
		// Covering strips grow 3 px per frame up to squareSize. At the end, state 2 keeps the
		// screen black in paint until something changes switchState.
		if (++switchCount > count + squareSize / tmp) {
			switchState = 2;
			runPendingAction();
		}
	}

	public static int countItem(Vector bs, ItemBase[] items, int atk_shield_px) {
		// Bag entries are short arrays that start with {id, count}. The first match from the end
		// is returned, and 0 means the item is absent.
		int size = bs.size();

		for (int i = size - 1; i >= 0; i--) {
			short[] temp = (short[])bs.elementAt(i);
			if (temp[0] == atk_shield_px) {
				return temp[1];
			}
		}
		return 0;
	}

	public static int countActiveItem(Vector bs, ItemStats[] items, int atk_shield_px) {
		int size = bs.size();

		for (int i = size - 1; i >= 0; i--) {
			short[] entry = (short[])bs.elementAt(i);
			// Only entries whose third value is 0 are counted, so the bag passed in needs entries
			// at least three long.
			if (entry[0] == atk_shield_px && entry[2] == 0) {
				return entry[1];
			}
		}
		return 0;
	}

	public static void addGold(int initialAngle) {
		gold += initialAngle;
		gold = Math.max(0, gold);
	}

	public static void queueSceneLoad(int auVol) {
		GameView.setState((byte)14);
		needsCommand = true;
		sceneToLoad = (byte)auVol;
		ScriptInterpreter.busy = false;
	}

	public void drawFlash() {
		if (flashTimes != 0) {
			flashTimes--;
			if (flashTimes % 2 != 0) {
				Painter.drawRect((byte)1, GameMap.cameraX, GameMap.cameraY, GameMap.screenWidth, GameMap.screenHeight, true, 20, flashColor, 9000);
			}
		}
	}

	/**
	 * Stored doubled because drawFlash paints only on odd counts. setFlash(3, c) therefore shows 3
	 * flashes over 6 frames.
	 */
	static void setFlash(int atkspeedRatio, int atk_basic_right_rad) {
		flashTimes = (byte)(atkspeedRatio * 2);
		flashColor = atk_basic_right_rad;
	}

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

	public void updateCamera() {
		updateNpcs();
		if (!cameraLocked) {
			cameraX = npcs[currentNpc].accumX + GameMap.tileWidth / 2;
			cameraY = npcs[currentNpc].accumY - GameMap.tileHeight / 2;
		}
		view.followTarget(cameraX, cameraY);

		shakeCamera();
	}

	void updateTimer() {
		if (!SceneLoader.needsReload) {
			return;
		}
		// Clamps liveTime if limitTime was shortened below it. Without this the countdown would
		// run negative.
		if (liveTime > limitTime) {
			liveTime = 0;
		}

		// When the countdown expires, the next one is longer by 600 for each 10 player levels. For
		// example, level 25 gives 3000 + 2*600 = 4200.
		if (++liveTime == limitTime) {
			limitTime = 3000 + players[0].level / 10 * 600;
			liveTime = 0;
		}

		if (showTimer) {
			// Converts remaining ticks to seconds using tickRate per 1000 ticks. For example, 1200
			// ticks remaining at a tickRate of 50 gives 60 s, shown as "01:00".
			int tempCounting1 = GameMIDlet.tickRate * (limitTime - liveTime) / 1000;
			String ms = (tempCounting1) / 60 > 9 ? (tempCounting1) / 60 + "" : "0" + (tempCounting1) / 60;
			String ss = (tempCounting1) % 60 > 9 ? (tempCounting1) % 60 + "" : "0" + (tempCounting1) % 60;

			// The gift becomes ready only once, when the display reaches 00:00. After that the
			// digits are no longer drawn.
			// Only on the tick that reaches 00:00: a claim made while 00:00 shows must not re-arm it.
			if (!giftReady && ms.equals("00") && ss.equals("00") && GameMIDlet.tickRate * (limitTime - liveTime + 1) >= 1000) {
				giftReady = true;
				GameView.showText("\u63093\u53f7\u952e\u9886\u53d6\u793c\u7269");
			}

			// keep the timer away from the side the player is on
			if (npcs[currentNpc].cellX > GameMap.cameraX + GameMap.screenWidth / 2 + 20) {
				drawTimerFrame(GameMap.cameraX - 160, GameMap.cameraY);

				if (!giftReady) {
					drawDigits(tempCounting1, GameMap.cameraX + 240 - 48 - 160, GameMap.cameraY + 22);
				}
			} else {
				drawTimerFrame(GameMap.cameraX, GameMap.cameraY);

				if (!giftReady) {
					drawDigits(tempCounting1, GameMap.cameraX + 240 - 48, GameMap.cameraY + 22);
				}
			}
		}
	}

	void drawTimerFrame(int xo, int yo) {
		byte[] frameTables = new byte[] {
				0, 0, 1, 1
		};

		Painter.drawImageRegion(13, xo + 240 - 88, yo + 3, 0, 0, 88, 26, 20, (byte)0, 9999);
		if (giftReady) {
			if ((byte)(GameMIDlet.frameCount % 60) < 3) {
				Painter.drawFrame(203, xo + 240 - 69, yo + 30, giftDotRect[1], 36, (byte)0, 9999);
				Painter.drawFrame(203, xo + 240 - 69 + 14, yo + 30, giftDotRect[1], 36, (byte)1, 9999);
			} else {
				Painter.drawFrame(203, xo + 240 - 68, yo + 30, giftDotRect[2], 36, (byte)0, 9999);
				Painter.drawImageRegion(320, xo + 240 - 71, yo + 28, 36 * (GameMIDlet.frameCount % 3), 0, 33, 28, 36, (byte)0, 9999);
			}
			drawArrowIcon(xo + 240 - 35, yo + 28, GameMIDlet.frameCount % 2 == 0, 3, 9999);
		} else {
			byte index = frameTables[(GameMIDlet.frameCount) % 4];
			Painter.drawFrame(203, xo + 240 - 68 - (index == 0 ? 0 : 1), yo + 30, giftDotRect[index], 36, (byte)0, 9999);
			Painter.drawFrame(203, xo + 240 - 68 - (index == 0 ? 0 : 1) + (index == 0 ? 13 : 14)
					, yo + 30, giftDotRect[index], 36, (byte)1, 9999);
		}
	}

	/**
	 * Draws addTag seconds as MM:SS from a digit strip of 7 px columns. Values below 10 get a
	 * leading "0" column.
	 */
	void drawDigits(int addTag, int xo, int yo) {
		if (addTag / 60 > 9) {
			Painter.drawImageRegion(255, xo + 8, yo, (addTag / 60) / 10 * 7, 0, 7, 10, 36, (byte)0, 9999);
			Painter.drawImageRegion(255, xo + 16, yo, (addTag / 60) % 10 * 7, 0, 7, 10, 36, (byte)0, 9999);
		} else {
			Painter.drawImageRegion(255, xo + 8, yo, 0, 0, 7, 10, 36, (byte)0, 9999);
			Painter.drawImageRegion(255, xo + 16, yo, (addTag / 60) * 7, 0, 7, 10, 36, (byte)0, 9999);
		}
		Painter.drawImageRegion(260, xo + 24, yo, 26, 4, 4, 9, 36, (byte)0, 9999);
		if (addTag % 60 > 9) {
			Painter.drawImageRegion(255, xo + 32, yo, (addTag % 60) / 10 * 7, 0, 7, 10, 36, (byte)0, 9999);
			Painter.drawImageRegion(255, xo + 40, yo, (addTag % 60) % 10 * 7, 0, 7, 10, 36, (byte)0, 9999);
		} else {
			Painter.drawImageRegion(255, xo + 32, yo, 0, 0, 7, 10, 36, (byte)0, 9999);
			Painter.drawImageRegion(255, xo + 40, yo, (addTag % 60) * 7, 0, 7, 10, 36, (byte)0, 9999);
		}
	}

	void rewardPlayer() {
		// With 82 outcomes the reward odds are about 30/82 gold, 30/82 experience, 15/82 a potion
		// pair, 3/82 item 10 and 4/82 item 8.
		int index = randomInt(81);
		if (index < 30) {
			int tmpaddTag = players[0].level * 10;
			GameView.showHint("\u83b7\u5f97\u91d1\u94b1" + tmpaddTag);
			addGold(tmpaddTag);
		} else if (index < 60) {
			int tmpaddTag = players[0].level * 10;
			GameView.showHint("\u83b7\u5f97\u7ecf\u9a8c" + tmpaddTag + "\u70b9");
			for (int i = 0; i < players.length; i++) {
				// Experience is stored in cooldown and capped at actionDelay - 1. This reward
				// therefore can never reach actionDelay by itself.
				players[i].cooldown = Math.min(players[i].actionDelay - 1, players[i].cooldown + tmpaddTag);
			}
		} else if (index < 75) {
			int tmpMaterialIdx;
			// The potion pair depends on level band: below 10 gives 0 or 5, below 20 gives 1 or 6,
			// below 30 gives 2 or 7, and from 30 up gives 3 or 8. Each choice is 50/50.
			if (players[0].level < 10) {
				tmpMaterialIdx = Painter.chance(50) ? 0 : 5;
			} else if (players[0].level < 20) {
				tmpMaterialIdx = Painter.chance(50) ? 1 : 6;
			} else if (players[0].level < 30) {
				tmpMaterialIdx = Painter.chance(50) ? 2 : 7;
			} else {
				tmpMaterialIdx = Painter.chance(50) ? 3 : 8;
			}
			addItem(itemBag, items, tmpMaterialIdx, 2, true);
		} else if (index < 78) {
			addItem(itemBag, items, 10, 1, true);
		} else {
			addItem(itemBag, items, 8, 1, true);
		}
	}

	static void showDialog(String message, String[] bubbles, boolean prev) {
		GameView.footerText = message;
		GameView.labels = bubbles;
		GameView.loadStep = 0;
		GameView.setState((byte)11);
		GameView.active = prev;
	}

	/**
	 * dialogType 1..12 selects an icon from the table, and 0 or below shows none. A message of
	 * "null" clears the text lines.
	 */
	public static void showMessage(int dialogType, String message) {
		GameView.autoSkip = false;

		GameView.counter = 0;
		GameView.setState((byte)25);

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
		short[] tmp = new short[] {
				217, 214, 218, 209, 208, 212, 216, 211, 213, 215, 207, 210
		};
		if (dialogType - 1 < 0) {
			dialogType = 0;
		}
		if (dialogType != 0) {
			GameView.iconId = tmp[dialogType - 1];
		}
	}

	/**
	 * A positive shakeAmount counts down frames. A negative value never reaches 0, so the shake
	 * continues until it is reset. The camera alternates between +shakeMode and -shakeMode each
	 * frame.
	 */
	public static void shakeCamera() {
		if (shakeAmount == 0) {
			return;
		}
		if (shakeAmount > 0) {
			shakeAmount--;
		}
		GameMap.cameraY = GameView.animFrame % 2 == 0 ? GameMap.cameraY + shakeMode
				: GameMap.cameraY - shakeMode;
	}

	/**
	 * Returns 0..n inclusive, so randomInt(81) has 82 outcomes and randomInt(len - 1) is a valid
	 * index into an array of length len.
	 */
	public static int randomInt(int atk_crouch_power) {
		return Math.abs(rng.nextInt()) % (atk_crouch_power + 1);
	}

	/**
	 * Returns a value in [a, b] inclusive of both ends. Reversed bounds are swapped first, so
	 * randomRange(4, 3) behaves like randomRange(3, 4).
	 */
	public static int randomRange(int atk_basic_range_px, int atk_right_y) {
		if (atk_basic_range_px == atk_right_y) {
			return atk_basic_range_px;
		}
		if (atk_basic_range_px > atk_right_y) {
			int temp = atk_basic_range_px;
			atk_basic_range_px = atk_right_y;
			atk_right_y = temp;
		}

		return Math.abs(rng.nextInt()) % ((atk_right_y - atk_basic_range_px) + 1)
				+ (atk_basic_range_px);
	}

	void drawTextBubble(int x, int y, int speed) {
		byte[] dy = new byte[] {
				-30, -24, -20, -16, -12, -8, -4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -4, -8, -12,
				-16, -20, -24, -30
		};
		String message = ScriptInterpreter.resolveString(view.scrollSpeed);

		byte countChar = (byte)message.length();

		// The bubble is 20 px per character plus 16 wide. tmpl walks the 34 entries of dy as
		// slide-in, hold and slide-out, then turns the bubble off.
		GameView.drawPanelFrame((short)333, GameData.panelFrames, x, y + dy[tmpl], countChar * 20 + 16, 24
				, 0x191919, speed);

		Painter.drawText((byte)4, message, x + (countChar * 20 + 16) / 2, y + 2 + 10 + dy[tmpl], 33, 0xffffff, speed);

		if (++tmpl >= dy.length) {
			tmpl = 0;
			showingHint = false;
		}
	}

	public void drawArrowIcon(int tx, int ty, boolean bHit, int index, int prio) {
		if (bHit) {
			Painter.drawFrame(45, tx, ty, iconRect[1], 36, (byte)0, prio);
			Painter.drawFrame(45, tx + 1, ty - 1, iconRect[0], 36, (byte)0, prio);
			switch (index) {
				case 3:
					Painter.drawFrame(45, tx + 7, ty - 5, iconRect[2], 36, (byte)0, prio);
					break;
				case 5:
					Painter.drawFrame(45, tx + 7, ty - 5, iconRect[3], 36, (byte)0, prio);
					break;
			}
		} else {
			Painter.drawFrame(45, tx, ty, iconRect[1], 36, (byte)0, prio);
			Painter.drawFrame(45, tx + 1, ty - 3, iconRect[0], 36, (byte)0, prio);
			switch (index) {
				case 3:
					Painter.drawFrame(45, tx + 7, ty - 7, iconRect[2], 36, (byte)0, prio);
					break;
				case 5:
					Painter.drawFrame(45, tx + 7, ty - 7, iconRect[3], 36, (byte)0, prio);
					break;
			}
		}
	}

	final void drawOverlay(Graphics dacPtr, int xoffset, int yoffset, int speed) {
		if (GameView.paused) {
			gameCore.drawPause();
		} else {
			if (GameView.toggleFlag) {
				gameCore.drawDialog();
			} else {
				if (showingHint) {
					drawTextBubble(xoffset, yoffset, speed);
				}
				if (hasNearbyTarget && npcs[nearbyIndex].action == -1) {
					drawArrowIcon(npcs[currentNpc].cellX - 2, npcs[currentNpc].cellY - 48, GameMIDlet.frameCount % 6 == 0, 5, 1000);
				}
			}
		}
	}

	public void drawCircle(int x, int y) {
		int wi = 13;
		int h = 10;

		tick++;

		// Runs the stored continuation, then clears it, so the same continuation is never run
		// twice.
		Painter.drawArc((byte)2, x - wi / 2, y - h / 2, wi, h, 0, 360, true, 20, 0, 30);
	}

	void resetWorld() {
		npcs = null;

		Painter.clearLayers(new int[0]);

		Painter.clearSprites(new int[0]);

		orderKeys = null;

		npcAi.releaseUnits();
		view.resetMapData();

		SceneLoader.clearItems();
		EffectPlayer.effects.removeAllElements();
		System.gc();
	}

	/**
	 * Scene (re)load sequence, stepped once per call: 1 clears the world, 10 resets per-scene
	 * flags, 20 loads the queued scene, 25 restores the saved player position, 30 starts the map
	 * and music, 35 loads bombs, 38 collects garbage, and 40 waits for idle.
	 */
	public boolean handleTask() {
		switch (stepCounter) {
			case 1:
				resetWorld();
				break;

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
				if (!ItemTable.encounterToggleEquipped) {
					bombVisible = false;
				}
				BattleScene.battleOver = false;
				mapReady = true;
				showWorld = true;
				break;

			// Runs only when queueSceneLoad set needsCommand. A failing load is printed and
			// swallowed, and the sequence continues with whatever scene data exists.
			case 20:
				if (needsCommand) {
					try {
						SceneLoader.loadScene(sceneToLoad);
					} catch (Exception temp) {
						temp.printStackTrace();
					}
					needsCommand = false;
				}
				break;

			case 25:
				applyPending();
				break;

			case 30:
				view.init();
				MusicPlayer.play(GameMap.pauseTicks, -1);
				break;

			// loadBombData also clears needsCommand, so a scene command cannot be replayed after
			// this step.
			case 35:
				loadBombData();
				needsCommand = false;
				break;

			case 38:
				System.gc();
				break;

			// The only exit. State 40 returns before the increment, so the machine stays here and
			// polls SceneLoader.isIdle() until it reports idle. Every other call advances one
			// state, and states without a case only count frames between steps.
			case 40:
				return SceneLoader.isIdle();
		}

		stepCounter++;
		return false;
	}

	/**
	 * Restores new-game state: bags, gold, flags, equipment, and slot states copied back from the
	 * loaded defaults.
	 */
	public void resetGame() {
		targetX = -1;
		targetY = -1;
		targetZ = -1;
		sceneToLoad = defaultScene;

		taskDone = false;

		bombVisible = false;

		consumedNpcItems = null;
		consumedNpcMaterials = null;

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

		for (int i = 0; i < ItemTable.slotStates.length; i++) {
			ItemTable.slotStates[i] = ItemTable.slotItems[i];
		}

		ItemTable.itemFlags = null;
	}

	/**
	 * Sorts the bags the embedding screen lists, equipment and souls, by id (entry[0], the index
	 * into equips and souls); entries of one id keep their order. Called before guide 5 opens,
	 * after the embed selection is cleared, since hoverIndex and hoverTarget are bag positions.
	 */
	static void sortBags() {
		Vector[] bags = {equipBag, materialBag};
		for (int b = 0; b < bags.length; b++) {
			for (int i = 1; i < bags[b].size(); i++) {
				short[] entry = (short[])bags[b].elementAt(i);
				int j = i;
				for (; j > 0 && ((short[])bags[b].elementAt(j - 1))[0] > entry[0]; j--) {
					bags[b].setElementAt(bags[b].elementAt(j - 1), j);
				}
				bags[b].setElementAt(entry, j);
			}
		}
	}

	public void drawEllipse(int x, int y, int width, int height, int color, int prio) {
		Painter.drawArc((byte)2, x - width / 2, y - height / 2, width, height, 0, 360, true, 20, color, prio);
	}

	public void saveGame() {
		// Saves the player's position and active state so that applyPending can restore them when
		// the scene is reloaded after battle.
		setPendingTarget(npcs[currentNpc].pixelX, npcs[currentNpc].pixelY, npcs[currentNpc].direction, npcs[currentNpc].drawEnabled);
		view.loadStageImages();
		npcAi.startBattle(party, orderKeys, isBattle);
		BattleScene.waitTicks = 0;
		BattleScene.subStep = 0;
		npcAi.setState((byte)-1);
	}

	/**
	 * Stacks onto an existing entry for the same id, capped at 99. A new entry takes offset
	 * unchanged, even above 99. slots[selection] must exist because it is read for the hint text.
	 */
	public static void addItem(Vector goods, ItemBase[] slots, int selection, int offset, boolean showHint) {
		int size = goods.size();
		boolean atk_burst_tag = true;

		for (int i = size - 1; i >= 0; i--) {
			short[] temp = (short[])goods.elementAt(i);
			if (temp[0] == selection) {
				temp[1] = (short)Math.min(99, temp[1] + offset);
				atk_burst_tag = false;
				break;
			}
		}
		if (atk_burst_tag) {
			goods.addElement(new short[] {
					(short)selection, (short)offset
			});
		}

		// The hint flag on GameView takes precedence and returns before the text message. Only one
		// of the two notices is ever shown.
		if (GameView.dialogOpen) {
			GameView.showHint("\u83b7\u5f97" + slots[selection].name + "x" + offset);
			return;
		}
		if (showHint) {
			// Vector.equals compares contents, so an empty goods vector also matches an empty
			// plotItemBag.
			if (goods.equals(plotItemBag)) {
				GameView.showText(" \u83b7\u5f97\u5267\u60c5\u9053\u5177#G" + slots[selection].name);
			} else {
				GameView.showText("\u83b7\u5f97#G" + slots[selection].name + "#Ax" + offset);
			}
		}
	}

	/**
	 * Returns true when the entry was removed or was never there, and false when only its count
	 * was reduced.
	 */
	public static boolean removeItem(Vector horsepower, int atkPxInt, int atkRaduis) {
		int size = horsepower.size();

		for (int i = size - 1; i >= 0; i--) {
			short[] temp = (short[])horsepower.elementAt(i);
			if (temp[0] == atkPxInt) {
				if (temp[1] <= atkRaduis) {
					horsepower.removeElementAt(i);
					return true;
				} else {
					temp[1] = (short)Math.max(0, temp[1] - atkRaduis);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Equipment entries hold 7 shorts: {id, attack, defense, 0, 0, rank, bonus}. Only type 4 fills
	 * defense and rank, and other types leave them 0. Types outside 0..5 add nothing, but the hint
	 * is still shown.
	 */
	public static void addEquip(int whichEquip, boolean showHint) {
		EquipData info = equips[whichEquip];
		switch (info.equipType) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 5:
				equipBag.addElement(new short[] {
						(short)whichEquip, info.attack, 0, 0, 0, 0, info.bonus
				});
				break;
			case 4:
				equipBag.addElement(new short[] {
						(short)whichEquip, info.attack, info.defense, 0
						, 0, (short)info.rank, info.bonus
				});
				break;
		}
		if (showHint) {
			GameView.showText("\u83b7\u5f97#G" + info.name);
		}
	}

	public static void addEquipEntry(short[] atkEntry) {
		equipBag.addElement(atkEntry);
	}

	public static void removeEquipEntry(short[] atkEntry) {
		equipBag.removeElement(atkEntry);
	}

	/**
	 * Materials stack only when id, level (atkMotion) and tier (atkGunX) all match, up to 99.
	 * atkGunX also indexes the three colour tags, so it must be 0..2 when a hint is shown.
	 */
	public static void addMaterial(int atkSpeed, int atkMotion, int atkGunX, int atkGunY, boolean hint) {
		int size = materialBag.size();
		boolean atk_burst_tag = true;

		for (int i = size - 1; i >= 0; i--) {
			short[] temp = (short[])materialBag.elementAt(i);
			if (temp[0] == atkSpeed && temp[2] == atkMotion && temp[3] == atkGunX) {
				temp[1] = (short)Math.min(99, temp[1] + atkGunY);
				atk_burst_tag = false;
				break;
			}
		}
		if (atk_burst_tag) {
			materialBag.addElement(new short[] {
					(short)atkSpeed, (short)atkGunY, (short)atkMotion, (short)atkGunX
			});
		}
		if (hint) {
			String[] tag = new String[] {"#W", "#G", "#Y"};
			if (atkMotion == 0) {
				GameView.showText("\u83b7\u5f97#A" + atkGunY + "\u4e2a" + tag[atkGunX] + souls[atkSpeed].name);
			} else {
				GameView.showText("\u83b7\u5f97#A" + atkGunY + "\u4e2a" + tag[atkGunX] + souls[atkSpeed].name + "+" + atkMotion);
			}
		}
	}

	/**
	 * Indexed by bag position, not by id. Consuming the whole count removes the entry, which
	 * shifts the positions of later entries.
	 */
	public static void consumeMaterial(int atkPxInt, int atkRaduis) {
		short[] temp = (short[])materialBag.elementAt(atkPxInt);
		if (temp[1] > atkRaduis) {
			temp[1] -= atkRaduis;
		} else {
			materialBag.removeElementAt(atkPxInt);
		}
	}

	/**
	 * A null array is treated as empty. A new array is returned every time, so callers must store
	 * the result.
	 */
	public static byte[] appendByte(byte[] atk_attack_offsets, byte y) {
		byte[] temp = null;
		if (atk_attack_offsets == null) {
			temp = new byte[1];
			temp[0] = y;
		} else {
			temp = new byte[atk_attack_offsets.length + 1];

			System.arraycopy(atk_attack_offsets, 0, temp, 0, atk_attack_offsets.length);

			temp[temp.length - 1] = y;
		}
		return temp;
	}

	/**
	 * Removes every copy of the value. Returns null when nothing remains, and passes a null input
	 * through.
	 */
	public static byte[] removeByte(byte[] base, byte from) {
		if (base == null) {
			return base;
		}
		byte[] temp = new byte[base.length];
		int count = 0;

		for (int i = 0; i < base.length; i++) {
			if (base[i] != from) {
				count++;
			}
		}

		if (count == 0) {
			return null;
		}

		temp = new byte[count];
		int k = 0;
		for (int i = 0; i < base.length; i++) {
			if (base[i] != from) {
				temp[k++] = base[i];
			}
		}

		return temp;
	}

	/**
	 * Drains the bytes queued by queueByte into orderKeys in queue order. The queue is emptied so
	 * the next encounter starts fresh.
	 */
	public static void startEncounter(boolean DelToBase, boolean isNew) {
		isBattle = false;

		byte count = (byte)tempPackage.size();
		orderKeys = new byte[count];

		for (int i = 0; i < count; i++) {
			byte[] temp = (byte[])tempPackage.elementAt(i);
			orderKeys[i] = temp[0];
		}

		tempPackage.removeAllElements();

		BattleScene.canFlee = !DelToBase;
		BattleScene.playerLost = isNew;

		GameView.setState((byte)20);
	}

	public void initPlayers() {
		players = new Unit[3];
		for (int i = 0; i < 3; i++) {
			players[i] = new Unit(this);
			players[i].setUnitType((byte)i, false);
		}
	}

	static void fillScreen(int color, int credits) {
		Painter.drawRect((byte)1, GameMap.cameraX, GameMap.cameraY, GameMap.screenWidth, GameMap.screenHeight, true, 20, color, credits);
	}

	/**
	 * Screen-wide battle effects that use the same frame-keyed timeline as drawCutscene. Positions
	 * are taken relative to the camera.
	 */
	public void drawSceneEffect(int atkEffectType, int atkClyderAngle) {
		switch (atkEffectType) {

		case 13:
			effectCount = 70;
			int tempX = GameMap.cameraX;
			int tempY = GameMap.cameraY + 30;

			if (atkEffect == 60) {
				shakeAmount = 4;
			}

			if (atkEffect > 7 && atkEffect < 35) {
				Painter.drawRect((byte)1, GameMap.cameraX, GameMap.cameraY, GameMap.screenWidth, GameMap.screenHeight, true, 20, 0, 2000);
			}

			spawnEffect(10, tempX + 150, tempY + 90, 34, atkClyderAngle, 2000);
			spawnEffect(11, tempX + 90, tempY + 12, 35, atkClyderAngle, 2000);
			spawnEffect(12, tempX + 45, tempY + 50, 35, atkClyderAngle, 2000);
			spawnEffect(14, tempX + 135, tempY + 50, 35, atkClyderAngle, 2000);
			spawnEffect(15, tempX + 163, tempY + 17, 35, atkClyderAngle, 2000);
			spawnEffect(16, tempX + 16, tempY + 20, 35, 1, 2000);
			spawnEffect(21, tempX + 135, tempY + 50, 35, atkClyderAngle, 2000);
			spawnEffect(22, tempX + 16, tempY + 20, 35, 1, 2000);
			spawnEffect(23, tempX + 88, tempY + 12, 35, atkClyderAngle, 2000);
			spawnEffect(25, tempX + 70, tempY + 76, 35, atkClyderAngle, 2000);
			spawnEffect(27, tempX + 12, tempY + 80, 35, 1, 2000);
			spawnEffect(27, tempX + 70, tempY + 58, 35, atkClyderAngle, 2000);
			if (atkEffect == 33 || atkEffect == 34) {
				Painter.drawRect((byte)1, GameMap.cameraX, GameMap.cameraY, GameMap.screenWidth, GameMap.screenHeight, true, 20, 0xFFFFFF, 2001);
			}
			spawnEffect(30, tempX, tempY, 37, atkClyderAngle, 2000);
			spawnEffect(35, tempX, tempY, 36, atkClyderAngle, 2000);
			break;

		case 17:
			effectCount = 46;
			spawnEffect(10, GameMap.cameraX + 40, GameMap.cameraY + 166, 28, atkClyderAngle, 233);
			spawnEffect(12, GameMap.cameraX + 70, GameMap.cameraY + 190, 28, atkClyderAngle, 233);
			spawnEffect(14, GameMap.cameraX + 40, GameMap.cameraY + 240, 28, atkClyderAngle, 233);
			spawnEffect(16, GameMap.cameraX + 40, GameMap.cameraY + 166, 28, atkClyderAngle, 233);
			spawnEffect(18, GameMap.cameraX + 70, GameMap.cameraY + 190, 28, atkClyderAngle, 233);
			spawnEffect(20, GameMap.cameraX + 40, GameMap.cameraY + 240, 28, atkClyderAngle, 233);
			spawnEffect(22, GameMap.cameraX + 40, GameMap.cameraY + 166, 28, atkClyderAngle, 233);
			spawnEffect(24, GameMap.cameraX + 70, GameMap.cameraY + 190, 28, atkClyderAngle, 233);
			spawnEffect(26, GameMap.cameraX + 40, GameMap.cameraY + 240, 28, atkClyderAngle, 233);
			spawnEffect(28, GameMap.cameraX + 40, GameMap.cameraY + 166, 29, atkClyderAngle, 233);
			spawnEffect(29, GameMap.cameraX + 70, GameMap.cameraY + 190, 29, atkClyderAngle, 233);
			spawnEffect(30, GameMap.cameraX + 40, GameMap.cameraY + 240, 29, atkClyderAngle, 233);
			spawnEffect(32, GameMap.cameraX + 40, GameMap.cameraY + 166, 29, atkClyderAngle, 233);
			spawnEffect(33, GameMap.cameraX + 70, GameMap.cameraY + 190, 29, atkClyderAngle, 233);
			spawnEffect(34, GameMap.cameraX + 40, GameMap.cameraY + 240, 29, atkClyderAngle, 233);
			spawnEffect(36, GameMap.cameraX + 40, GameMap.cameraY + 166, 29, atkClyderAngle, 233);
			spawnEffect(37, GameMap.cameraX + 70, GameMap.cameraY + 190, 29, atkClyderAngle, 233);
			spawnEffect(38, GameMap.cameraX + 40, GameMap.cameraY + 240, 29, atkClyderAngle, 233);
			spawnEffect(40, GameMap.cameraX + 40, GameMap.cameraY + 166, 29, atkClyderAngle, 233);
			spawnEffect(41, GameMap.cameraX + 70, GameMap.cameraY + 190, 29, atkClyderAngle, 233);
			spawnEffect(42, GameMap.cameraX + 40, GameMap.cameraY + 240, 29, atkClyderAngle, 233);
			break;

		case 18:
			effectCount = 60;
			spawnEffect(15, GameMap.cameraX + 56, GameMap.cameraY + 188, 31, atkClyderAngle, 233);
			spawnEffect(36, GameMap.cameraX + 126, GameMap.cameraY + 213, 32, atkClyderAngle, 233);
			spawnEffect(37, GameMap.cameraX + 126 - 33, GameMap.cameraY + 213 - 35, 32, atkClyderAngle, 233);
			spawnEffect(38, GameMap.cameraX + 60, GameMap.cameraY + 213, 32, atkClyderAngle, 233);
			spawnEffect(38, GameMap.cameraX + 152, GameMap.cameraY + 213 + 10, 32, atkClyderAngle, 233);
			spawnEffect(40, GameMap.cameraX + 80, GameMap.cameraY + 243, 32, atkClyderAngle, 233);
			spawnEffect(43, GameMap.cameraX + 100, GameMap.cameraY + 210, 32, atkClyderAngle, 233);
			spawnEffect(46, GameMap.cameraX + 130, GameMap.cameraY + 250, 32, atkClyderAngle, 233);
			spawnEffect(50, GameMap.cameraX + 65, GameMap.cameraY + 230, 32, atkClyderAngle, 233);
			spawnEffect(40, GameMap.cameraX + 80, GameMap.cameraY + 10, 33, atkClyderAngle, 233);
			spawnEffect(40, GameMap.cameraX + 30, GameMap.cameraY, 33, atkClyderAngle, 233);
			spawnEffect(45, GameMap.cameraX + 30, GameMap.cameraY - 35, 33, atkClyderAngle, 233);
			spawnEffect(50, GameMap.cameraX + 55, GameMap.cameraY - 20, 33, atkClyderAngle, 233);
			spawnEffect(50, GameMap.cameraX + 75, GameMap.cameraY - 40, 33, atkClyderAngle, 233);
			spawnEffect(55, GameMap.cameraX + 30, GameMap.cameraY, 33, atkClyderAngle, 233);
			spawnEffect(55, GameMap.cameraX + 10, GameMap.cameraY - 40, 33, atkClyderAngle, 233);
			spawnEffect(55, GameMap.cameraX + 60, GameMap.cameraY - 60, 33, atkClyderAngle, 233);
			break;

		case 21:
			effectCount = 80;
			fillScreen(0, 20);
			int ax = atkClyderAngle == 1 ? GameMap.screenWidth - 75 : 75;

			if (atkEffect == 21) {
				shakeAmount = 58;
			}

			// The loop runs for i = 0 and i = 30 only, so the same ten-effect pattern repeats 30
			// frames later.
			for (int i = 0; i < 31; i += 30) {
				spawnEffect(20 + i, ax - 40, 196, 23, atkClyderAngle, 30);
				spawnEffect(26 + i, ax - 40, 196, 50, atkClyderAngle, 30);
				spawnEffect(25 + i, ax, 166, 23, atkClyderAngle, 30);
				spawnEffect(31 + i, ax, 166, 50, atkClyderAngle, 30);
				spawnEffect(30 + i, ax - 40, 246, 23, atkClyderAngle, 30);
				spawnEffect(36 + i, ax - 40, 246, 50, atkClyderAngle, 30);
				spawnEffect(35 + i, ax, 196, 23, atkClyderAngle, 30);
				spawnEffect(41 + i, ax, 196, 50, atkClyderAngle, 30);
				spawnEffect(40 + i, ax - 60, 166, 23, atkClyderAngle, 30);
				spawnEffect(46 + i, ax - 60, 166, 50, atkClyderAngle, 30);
			}
			break;

		case 32:
			effectCount = 60;

			int fromX = 75;
			int y1 = 166;
			int y2 = 196;
			int y3 = 236;
			short top = (short)(y1 - 10);
			short bottom = (short)(y3 + 10);

			short[][] attckRadV = new short[][] {
					{-50, top},
					{0, (short)y2},
					{50, bottom},
					{50, top},
					{10, (short)y2},
					{-50, bottom},
					{0, (short)y2}
			};

			spawnEffect(20, fromX + attckRadV[0][0], attckRadV[0][1], 46, atkClyderAngle, 999);
			spawnEffect(24, fromX + attckRadV[0][0], attckRadV[0][1], 46, atkClyderAngle, 999);
			spawnEffect(24, fromX + attckRadV[1][0], attckRadV[1][1], 46, atkClyderAngle, 999);
			spawnEffect(28, fromX + attckRadV[1][0], attckRadV[1][1], 46, atkClyderAngle, 999);
			spawnEffect(28, fromX + attckRadV[2][0], attckRadV[2][1], 46, atkClyderAngle, 999);
			spawnEffect(32, fromX + attckRadV[2][0], attckRadV[2][1], 46, atkClyderAngle, 999);
			spawnEffect(32, fromX + attckRadV[3][0], attckRadV[3][1], 46, atkClyderAngle, 999);
			spawnEffect(36, fromX + attckRadV[3][0], attckRadV[3][1], 46, atkClyderAngle, 999);
			spawnEffect(36, fromX + attckRadV[4][0], attckRadV[4][1], 46, atkClyderAngle, 999);
			spawnEffect(40, fromX + attckRadV[4][0], attckRadV[4][1], 46, atkClyderAngle, 999);
			spawnEffect(40, fromX + attckRadV[5][0], attckRadV[5][1], 46, atkClyderAngle, 999);
			spawnEffect(44, fromX + attckRadV[5][0], attckRadV[5][1], 46, atkClyderAngle, 999);
			spawnEffect(44, fromX + attckRadV[6][0] - 40, attckRadV[6][1], 46, atkClyderAngle, 999);
			spawnEffect(48, fromX + attckRadV[6][0] - 40, attckRadV[6][1], 46, atkClyderAngle, 999);
			spawnEffect(44, fromX + attckRadV[6][0], attckRadV[6][1], 46, atkClyderAngle, 999);
			spawnEffect(48, fromX + attckRadV[6][0], attckRadV[6][1], 46, atkClyderAngle, 999);
			spawnEffect(44, fromX + attckRadV[6][0] + 40, attckRadV[6][1], 5, atkClyderAngle, 999);
			spawnEffect(48, fromX + attckRadV[6][0] + 40, attckRadV[6][1], 46, atkClyderAngle, 999);
			break;
		}
		if (++atkEffect >= effectCount) {
			effectCount = 0;
			atkEffect = 0;

			if (needUpdate) {
				onActionEnd();
			}
			needUpdate = true;
			return;
		}
	}

	public void drawGradient(int x, int y, int height, int credits) {
		Painter.drawRect((byte)1, x, y, 60, height, true, 20, 0xF8D058, credits);
		Painter.drawRect((byte)1, x + 1, y, 58, height, true, 20, 0xF8E890, credits);
		Painter.drawRect((byte)1, x + 2, y, 56, height, true, 20, 0xF8F0A0, credits);
		Painter.drawRect((byte)1, x + 3, y, 54, height, true, 20, 0xF8F8C8, credits);
		Painter.drawRect((byte)1, x + 6, y, 48, height, true, 20, 0xFFFFFF, credits);
	}

	/**
	 * Plays battle effect atkEffectType for each unit in fullKit, with atk_kit as the acting unit.
	 * effectCount is the length of the effect in frames, and the effect ends when atkEffect
	 * reaches it.
	 */
	public void drawCutscene(int atkEffectType, Unit[] fullKit, Unit atk_kit, int atkClyderAngle) {

		for (int n = 0; n < fullKit.length; n++) {
			switch (atkEffectType) {
			case 1:
				effectCount = 25;
				spawnEffect(14, fullKit[n].posX, fullKit[n].posY - 15, 62, atkClyderAngle, fullKit[n].posY + 30 + 1);
				break;

			case 3:
				effectCount = 160;
				spawnEffect(0, atk_kit.posX + 10, atk_kit.posY - 35, 16, 0, atk_kit.posY + 30);
				if (atkEffect >= 11 && atkEffect <= 17) {
					fullKit[n].setPosition(fullKit[n].homeX - (atkEffect - 10) * 15, fullKit[n].homeY);
					atk_kit.setPosition(atk_kit.homeX - 80 - (atkEffect - 10) * 15, atk_kit.posY);
				}

				int tmpxx = 0;
				if (atkEffect >= 36 && atkEffect <= 71) {
					tmpxx = -(atkEffect - 36) * 2;
				} else if (atkEffect > 71) {
					tmpxx = -70;
				}

				if (atkEffect >= 18 && atkEffect <= 20) {
					fillScreen(atkEffect % 2 == 0 ? 0 : 0xffffff, 9000);
					BattleScene.resetAllPositions();
				}

				if (atkEffect == 20) {
					setGlowMode(true);
					fullKit[n].setPosition(185 - atkEffect * 2, 196);
					atk_kit.setPosition(250 - atkEffect * 2, 196);
				}

				if (atkEffect > 36) {
					fullKit[n].setPosition(145 + tmpxx, 196);
					atk_kit.setPosition(210 + tmpxx, 196);
				}

				if (atkEffect > 20 && atkEffect < 40) {
					stepGlow(0xFFFFFF, true);
				}

				if (atkEffect >= 20 && atkEffect <= 130) {
					fillScreen(0, 20);
					drawCloud(GameMap.cameraX, GameMap.cameraY + 90, 20);
				}

				for (int i = 0; i < 10; i += 5) {
					spawnEffect(80 + i, atk_kit.posX, atk_kit.posY - 33, 10, 0, atk_kit.posY + 30 + 1000);
				}

				spawnEffect(98, atk_kit.posX - 21, atk_kit.posY - 57, 16, 0, atk_kit.posY + 30 + 1000);
				spawnEffect(101, atk_kit.posX - 21 - 4, atk_kit.posY - 57 - 8, 16, 0, atk_kit.posY + 30 + 1000);
				spawnEffect(104, atk_kit.posX - 21 - 4 - 2, atk_kit.posY - 57 - 8 - 7, 16, 0, atk_kit.posY + 30 + 1000);
				spawnEffect(107, atk_kit.posX - 21 - 4 - 2 - 2, atk_kit.posY - 57 - 8 - 7 - 8, 16, 0, atk_kit.posY + 30 + 1000);
				spawnEffect(110, atk_kit.posX - 21 - 4 - 2 - 2 - 2, atk_kit.posY - 57 - 8 - 7 - 8 - 7, 16, 0, atk_kit.posY + 30 + 1000);
				spawnEffect(103, atk_kit.posX - 21 - 4 - 2 - 2 - 2 - 2, atk_kit.posY - 57 - 8 - 7 - 8 - 7 - 8, 16, 0,
						atk_kit.posY + 30 + 1000);

				if (atkEffect == 120) {
					startRing(GameMap.cameraX + 63 + 6, GameMap.cameraY + 199 - 27, false);
				}

				if (atkEffect > 120 && atkEffect < 140) {
					drawSpiral();
				}

				if (atkEffect == 125) {
					setGlowMode(true);
					BattleScene.resetAllSprites();
				}

				if (atkEffect == 140) {
					ringOn = false;
				}

				if (atkEffect >= 140 && atkEffect <= 160) {
					fullKit[n].setPosition(fullKit[n].homeX, fullKit[n].homeY);
					stepGlow(0xffffff, true);
				}

				spawnEffect(68, fullKit[n].posX, fullKit[n].posY - 5, 7, 0, fullKit[n].posY + 30 + 1);
				spawnEffect(74, fullKit[n].posX, fullKit[n].posY - 5, 7, 0, fullKit[n].posY + 30 + 1);
				break;

			case 4:
				effectCount = 38;
				break;

			case 5:
				effectCount = 80;
				spawnEffect(10, atk_kit.posX, atk_kit.posY, 38, 0, fullKit[n].posY + 30);
				spawnEffect(16, atk_kit.posX, atk_kit.posY, 38, 0, fullKit[n].posY + 30);
				spawnEffect(22, atk_kit.posX, atk_kit.posY, 38, 0, fullKit[n].posY + 30);
				spawnEffect(28, atk_kit.posX, atk_kit.posY, 38, 0, fullKit[n].posY + 30);
				spawnEffect(34, atk_kit.posX, atk_kit.posY, 38, 0, fullKit[n].posY + 30);
				spawnEffect(16, atk_kit.posX, atk_kit.posY, 39, 0, fullKit[n].posY + 30);
				spawnEffect(22, atk_kit.posX, atk_kit.posY, 39, 0, fullKit[n].posY + 30);
				spawnEffect(20, atk_kit.posX - 25, atk_kit.posY + 10, 42, 0, fullKit[n].posY + 30);
				spawnEffect(30, atk_kit.posX - 15, atk_kit.posY - 70, 3, 0, fullKit[n].posY + 30);
				spawnEffect(20, atk_kit.posX - 5, atk_kit.posY + 46, 42, 0, fullKit[n].posY + 30);
				spawnEffect(30, atk_kit.posX + 5, atk_kit.posY + 34, 3, 0, fullKit[n].posY + 30);
				spawnEffect(20, atk_kit.posX + 9, atk_kit.posY - 22, 42, 0, fullKit[n].posY + 30);
				spawnEffect(30, atk_kit.posX + 15, atk_kit.posY - 92, 3, 0, fullKit[n].posY + 30);
				spawnEffect(20, atk_kit.posX + 29, atk_kit.posY + 32, 42, 0, fullKit[n].posY + 30);
				spawnEffect(30, atk_kit.posX + 39, atk_kit.posY + 48, 3, 0, fullKit[n].posY + 30);
				spawnEffect(40, GameMap.cameraX + 90 - 80, GameMap.cameraY + 165, 43, 0, fullKit[n].posY + 30);
				spawnEffect(40, GameMap.cameraX + 90 + 60 - 80, GameMap.cameraY + 165, 43, 0, fullKit[n].posY + 30);
				spawnEffect(40, GameMap.cameraX + 90 + 30 - 80, GameMap.cameraY + 165 + 42, 43, 0, fullKit[n].posY + 30);
				spawnEffect(40, GameMap.cameraX + 90 - 80, GameMap.cameraY + 165 + 84, 43, 0, fullKit[n].posY + 30);
				spawnEffect(40, GameMap.cameraX + 90 + 60 - 80, GameMap.cameraY + 165 + 84, 43, 0, fullKit[n].posY + 30);
				spawnEffect(46, GameMap.cameraX + 120 - 35, GameMap.cameraY + 150 + 20, 20, 0, fullKit[n].posY + 30);
				spawnEffect(47, GameMap.cameraX + 120 + 30 - 35, GameMap.cameraY + 150 + 20 + 20, 20, 0, fullKit[n].posY + 30);
				spawnEffect(48, GameMap.cameraX + 120 - 35, GameMap.cameraY + 150 + 50 + 20, 20, 0, fullKit[n].posY + 30);
				spawnEffect(49, GameMap.cameraX + 120 - 25 - 35, GameMap.cameraY + 150 + 30 + 20, 20, 0, fullKit[n].posY + 30);
				spawnEffect(50, GameMap.cameraX + 40 - 35, GameMap.cameraY + 190, 20, 0, fullKit[n].posY + 30);
				spawnEffect(52, GameMap.cameraX + 60 - 35, GameMap.cameraY + 250, 20, 0, fullKit[n].posY + 30);
				spawnEffect(54, GameMap.cameraX + 100 - 35, GameMap.cameraY + 170, 20, 0, fullKit[n].posY + 30);
				spawnEffect(56, GameMap.cameraX + 60 - 35, GameMap.cameraY + 95, 20, 0, fullKit[n].posY + 30);
				spawnEffect(46, GameMap.cameraX + 120 - 35, GameMap.cameraY + 150 + 20, 30, 0, fullKit[n].posY + 30);
				spawnEffect(47, GameMap.cameraX + 120 + 30 - 35, GameMap.cameraY + 150 + 20 + 20, 30, 0, fullKit[n].posY + 30);
				spawnEffect(48, GameMap.cameraX + 120 - 35, GameMap.cameraY + 150 + 50 + 20, 30, 0, fullKit[n].posY + 30);
				spawnEffect(49, GameMap.cameraX + 120 - 25 - 35, GameMap.cameraY + 150 + 30 + 20, 30, 0, fullKit[n].posY + 30);
				spawnEffect(50, GameMap.cameraX + 40 - 35, GameMap.cameraY + 190, 30, 0, fullKit[n].posY + 30);
				spawnEffect(52, GameMap.cameraX + 60 - 35, GameMap.cameraY + 250, 30, 0, fullKit[n].posY + 30);
				spawnEffect(54, GameMap.cameraX + 100 - 35, GameMap.cameraY + 170, 30, 0, fullKit[n].posY + 30);
				spawnEffect(56, GameMap.cameraX + 60 - 35, GameMap.cameraY + 95, 30, 0, fullKit[n].posY + 30);
				break;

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
				spawnEffect(1, fullKit[n].posX, fullKit[n].posY, 16, 0, fullKit[n].posY + 30 + 1);
				break;

			case 8:
				effectCount = 30;
				spawnEffect(20, fullKit[n].posX + 5, fullKit[n].posY - 20, 36, 0, fullKit[n].posY + 30 + 200);
				spawnEffect(24, fullKit[n].posX + 5, fullKit[n].posY, 37, 0, fullKit[n].posY + 30 + 20);
				break;

			case 9:
				effectCount = 55;
				if (atkEffect > 20) {
					fullKit[n].active = false;
				}
				if (atkEffect == 26) {
					shakeAmount = 22;
				}
				triggerFlash(26, 4, 1);
				for (int i = 0; i < 31; i += 3) {
					spawnEffect(20 + i, fullKit[n].posX + 8, fullKit[n].posY - 20, 18, 0, fullKit[n].posY + 30 + 1000);
					spawnEffect(20 + i, fullKit[n].posX, fullKit[n].posY, 17, 0, fullKit[n].posY + 30 + 1);
				}
				break;

			case 10:
				effectCount = 45;
				spawnEffect(20, fullKit[n].posX, fullKit[n].posY, 22, 0, fullKit[n].posY + 30);
				break;

			case 11:
				effectCount = 60;
				spawnEffect(23, fullKit[n].posX - 30, fullKit[n].posY, 45, 0, 20);
				spawnEffect(27, fullKit[n].posX, fullKit[n].posY - 30, 48, 0, 20);
				spawnEffect(31, fullKit[n].posX - 30, fullKit[n].posY, 45, 0, 20);
				spawnEffect(35, fullKit[n].posX, fullKit[n].posY - 40, 46, 0, 20);
				spawnEffect(39, fullKit[n].posX - 20, fullKit[n].posY - 40, 48, 0, 20);
				spawnEffect(43, fullKit[n].posX - 10, fullKit[n].posY - 40, 47, 0, 20);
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
				spawnEffect(1, fullKit[n].posX - 24, fullKit[n].posY, 12, 1, fullKit[n].posY + 30 + 1);
				spawnEffect(3, fullKit[n].posX, fullKit[n].posY, 12, 1, fullKit[n].posY + 30 + 1);
				spawnEffect(5, fullKit[n].posX + 24, fullKit[n].posY, 12, 1, fullKit[n].posY + 30 + 1);
				triggerShake(1, 8);
				break;

			case 15:
				effectCount = 11;
				spawnEffect(1, fullKit[n].posX - 15, fullKit[n].posY - 10, 14, 0, fullKit[n].posY + 30 + 1);
				spawnEffect(4, fullKit[n].posX + 5, fullKit[n].posY - 5, 14, 0, fullKit[n].posY + 30 + 1);
				spawnEffect(6, fullKit[n].posX - 3, fullKit[n].posY + 2, 14, 0, fullKit[n].posY + 30 + 1);
				break;

			case 16:
				effectCount = 65;
				if (atkEffect > 34 && atkEffect < 40) {
					flashOffset += 50;
				}
				if (atkEffect > 46) {
					flashOffset = 0;
				}
				spawnEffect(21, GameMap.cameraX + GameMap.screenWidth / 2 + 20, GameMap.cameraY + GameMap.screenHeight / 2 + 35, 24, 0, 20);
				for (int i = 0; i < 21; i += 3) {
					spawnEffect(41 + i, fullKit[n].posX + 3, fullKit[n].posY + 5, 26, 0, fullKit[n].posY - 20);
				}
				break;

			case 19: {
				effectCount = 90;
				int bx = fullKit[n].posX;
				int by = fullKit[n].posY;
				int prio = by + 30 + 1;
				if (atkEffect >= 0 && atkEffect <= 7) {
					drawSplash(bx, by - 98 + atkEffect % 2 * 2, prio, 4);
				}
				spawnEffect(6, bx, by - 80, 16, 0, prio);
				if (atkEffect >= 8 && atkEffect <= 18) {
					drawBeam(bx, by - 130, prio, true, (byte)0);
				}
				if (atkEffect >= 18 && atkEffect <= 20) {
					fillScreen(0xffffff, 20);
				}
				if (atkEffect >= 20 && atkEffect < 40) {
					drawBeam(bx - 20, by - 150, prio, true, (byte)0);
					drawBeam(bx - 20 + 23, by - 150 - 4, prio, false, (byte)0);
					drawBeam(bx - 20 - 11, by - 150 + 16, prio, false, (byte)0);
					drawBeam(bx - 20 + 8, by - 150 + 30, prio, false, (byte)0);
					drawBeam(bx - 20 + 40, by - 150 + 11, prio, true, (byte)0);
					drawBeam(bx - 20 + 30, by - 150 + 30, prio, true, (byte)0);
				}
				if (atkEffect >= 40 && atkEffect < 42) {
					drawBeam(bx - 20 - 3, by - 150 - 3, prio, true, (byte)0);
					drawBeam(bx - 20 + 23 + 3, by - 150 - 4 - 3, prio, false, (byte)0);
					drawBeam(bx - 20 - 11 - 6, by - 150 + 16, prio, false, (byte)0);
					drawBeam(bx - 20 + 8, by - 150 + 30 + 6, prio, false, (byte)0);
					drawBeam(bx - 20 + 40 + 6, by - 150 + 11, prio, true, (byte)0);
					drawBeam(bx - 20 + 30, by - 150 + 30 + 6, prio, true, (byte)0);
				}
				if (atkEffect >= 42 && atkEffect < 60) {
					drawBeam(bx - 20 - 6, by - 150 - 6, prio, true, (byte)0);
					drawBeam(bx - 20 + 23 + 6, by - 150 - 4 - 6, prio, false, (byte)0);
					drawBeam(bx - 20 - 11 - 12, by - 150 + 16, prio, false, (byte)0);
					drawBeam(bx - 20 + 8 - 3, by - 150 + 30 + 12, prio, false, (byte)0);
					drawBeam(bx - 20 + 40 + 12, by - 150 + 11, prio, true, (byte)0);
					drawBeam(bx - 20 + 30 + 3, by - 150 + 30 + 12, prio, true, (byte)0);
				}
				if (atkEffect >= 60) {
					fillScreen(0, 20);
				}
				if (atkEffect >= 60 && atkEffect < 64) {
					drawBeam(bx - 20 - 6, by - 150 - 6, prio, true, (byte)0);
					drawBeam(bx - 20 - 11 - 12, by - 150 + 16, prio, false, (byte)0);
					drawBeam(bx - 20 + 8 - 3, by - 150 + 30 + 12, prio, false, (byte)0);
					drawBeam(bx - 20 + 40 + 12, by - 150 + 11, prio, true, (byte)0);
					drawBeam(bx - 20 + 30 + 3, by - 150 + 30 + 12, prio, true, (byte)0);
				}
				if (atkEffect == 60) {
					drawBeam(bx - 20 + 23 + 6, by - 150 - 4 - 6, prio, false, (byte)1);
				}
				if (atkEffect >= 61 && atkEffect <= 62) {
					drawBeam(bx - 20 + 23 + 6, by - 150 - 4 - 6 - 20, prio, false, (byte)1);
				}
				spawnEffect(63, bx - 30, by, 45, 0, 20);
				if (atkEffect >= 64 && atkEffect < 68) {
					drawBeam(bx - 20 - 6, by - 150 - 6, prio, true, (byte)0);
					drawBeam(bx - 20 - 11 - 12, by - 150 + 16, prio, false, (byte)0);
					drawBeam(bx - 20 + 40 + 12, by - 150 + 11, prio, true, (byte)0);
					drawBeam(bx - 20 + 30 + 3, by - 150 + 30 + 12, prio, true, (byte)0);
				}
				if (atkEffect == 64) {
					drawBeam(bx - 20 + 8 - 3, by - 150 + 30 + 12, prio, false, (byte)1);
				}
				if (atkEffect >= 65 && atkEffect <= 66) {
					drawBeam(bx - 20 + 8 - 3, by - 150 + 30 + 12 - 20, prio, false, (byte)1);
				}
				spawnEffect(67, bx, by - 30, 48, 0, 20);
				if (atkEffect >= 68 && atkEffect < 72) {
					drawBeam(bx - 20 - 6, by - 150 - 6, prio, true, (byte)0);
					drawBeam(bx - 20 - 11 - 12, by - 150 + 16, prio, false, (byte)0);
					drawBeam(bx - 20 + 30 + 3, by - 150 + 30 + 12, prio, true, (byte)0);
				}
				if (atkEffect == 68) {
					drawBeam(bx - 20 + 40 + 12, by - 150 + 11, prio, true, (byte)1);
				}
				if (atkEffect >= 69 && atkEffect <= 70) {
					drawBeam(bx - 20 + 40 + 12, by - 150 + 11 - 20, prio, true, (byte)1);
				}
				spawnEffect(71, bx - 30, by, 45, 0, 20);
				if (atkEffect >= 72 && atkEffect < 76) {
					drawBeam(bx - 20 - 6, by - 150 - 6, prio, true, (byte)0);
					drawBeam(bx - 20 + 30 + 3, by - 150 + 30 + 12, prio, true, (byte)0);
				}
				if (atkEffect == 72) {
					drawBeam(bx - 20 - 11 - 12, by - 150 + 16, prio, false, (byte)1);
				}
				if (atkEffect >= 73 && atkEffect <= 74) {
					drawBeam(bx - 20 - 11 - 12, by - 150 + 16 - 20, prio, false, (byte)1);
				}
				spawnEffect(75, bx, by - 40, 46, 0, 20);
				if (atkEffect >= 76 && atkEffect < 80) {
					drawBeam(bx - 20 + 30 + 3, by - 150 + 30 + 12, prio, true, (byte)0);
				}
				if (atkEffect == 76) {
					drawBeam(bx - 20 - 6, by - 150 - 6, prio, true, (byte)1);
				}
				if (atkEffect >= 77 && atkEffect <= 78) {
					drawBeam(bx - 20 - 6, by - 150 - 6 - 20, prio, true, (byte)1);
				}
				spawnEffect(79, bx - 20, by - 40, 48, 0, 20);
				if (atkEffect >= 80 && atkEffect < 84) {
				}
				if (atkEffect == 80) {
					drawBeam(bx - 20 + 30 + 3, by - 150 + 30 + 12, prio, true, (byte)1);
				}
				if (atkEffect >= 81 && atkEffect <= 82) {
					drawBeam(bx - 20 + 30 + 3, by - 150 + 30 + 12 - 20, prio, true, (byte)1);
				}
				spawnEffect(83, bx - 10, by - 40, 47, 0, 20);
				break;
			}

			case 20:
				effectCount = 60;
				spawnEffect(43, fullKit[n].posX, fullKit[n].posY - 25, 27, 0, fullKit[n].posY + 30 + 1);
				spawnEffect(49, fullKit[n].posX, fullKit[n].posY - 25, 27, 0, fullKit[n].posY + 30 + 1);
				spawnEffect(21, fullKit[n].posX, fullKit[n].posY - 25, 22, 0, fullKit[n].posY + 30 + 1);
				break;

			case 22:
				effectCount = 40;
				spawnEffect(10, fullKit[n].posX + 5, fullKit[n].posY, 60, 0, fullKit[n].posY + 30 + 200);
				break;

			case 23:
				effectCount = 45;
				for (int i = 0; i < 18; i += 3) {
					spawnEffect(20 + i, fullKit[n].posX, fullKit[n].posY, 26, 0, fullKit[n].posY + 30 + 1);
				}
				break;

			case 24:
				effectCount = 30;
				spawnEffect(22, fullKit[n].posX - 36, fullKit[n].posY, 12, 1, fullKit[n].posY + 30 + 1);
				spawnEffect(24, fullKit[n].posX - 18, fullKit[n].posY, 12, 1, fullKit[n].posY + 30 + 1);
				spawnEffect(26, fullKit[n].posX, fullKit[n].posY, 12, 1, fullKit[n].posY + 30 + 1);
				break;

			case 27:
				effectCount = 55;
				spawnEffect(10, fullKit[n].posX, fullKit[n].posY - 20, 8, 0, fullKit[n].posY + 30 + 1);
				spawnEffect(25, fullKit[n].posX, fullKit[n].posY - 20, 8, 1, fullKit[n].posY + 30 + 1);
				spawnEffect(40, fullKit[n].posX, fullKit[n].posY - 20, 8, atkClyderAngle, fullKit[n].posY + 30 + 1);
				break;

			case 31:
				effectCount = 50;
				spawnEffect(10, fullKit[n].posX + 5, fullKit[n].posY - 40, 16, 0, fullKit[n].posY + 30 + 1);
				for (int i = 0; i < 24; i += 3) {
					spawnEffect(20 + i, fullKit[n].posX + 10, fullKit[n].posY, 26, 0, fullKit[n].posY + 30 + 1);
				}
				break;

			case 33:
				effectCount = 85;
				fillScreen(0, 20);
				if (atkEffect == 0) {
					waveX = 0;
				}
				if (waveX < 30 && atkEffect < 30) {
					waveX += 3;
				}
				if (atkEffect > 78) {
					waveX -= 5;
				}
				Painter.drawAnimFrame((short)166, GameData.fxIndices[23], GameData.fxRects[23], GameMap.cameraX + 240 - waveX - 80, GameMap.cameraY + 120, 4, false, 9999);
				for (int i = 0; i < 43; i += 6) {
					spawnEffect(28 + i, fullKit[n].posX, fullKit[n].posY, 23, atkClyderAngle, 2000);
					spawnEffect(34 + i, fullKit[n].posX, fullKit[n].posY, 50, atkClyderAngle, 2000);
				}
				break;

			case 34:
				effectCount = 50;
				if (atkEffect == 34) {
					shakeAmount = 5;
				}
				spawnEffect(28, fullKit[n].posX, fullKit[n].posY, 23, atkClyderAngle, 2000);
				spawnEffect(34, fullKit[n].posX, fullKit[n].posY, 50, atkClyderAngle, 2000);
				break;

			case 35:
				effectCount = 55;
				spawnEffect(22, fullKit[n].posX + 5, fullKit[n].posY - 10, 25, atkClyderAngle, fullKit[n].posY + 30 + 1);
				spawnEffect(30, fullKit[n].posX + 10, fullKit[n].posY - 10, 22, atkClyderAngle, fullKit[n].posY + 30 + 1);
				break;

			case 36:
				effectCount = 25;
				spawnEffect(8, fullKit[n].posX, fullKit[n].posY, 45, 0, fullKit[n].posY + 30 + 1);
				spawnEffect(11, fullKit[n].posX, fullKit[n].posY, 46, 1, fullKit[n].posY + 30 + 1);
				spawnEffect(14, fullKit[n].posX, fullKit[n].posY, 47, 0, fullKit[n].posY + 30 + 1);
				break;

			case 37:
				effectCount = 35;
				spawnEffect(20, GameMap.cameraX + 115, GameMap.cameraY + 195, 24, 0, fullKit[n].posY + 30 + 1);
				break;

			case 38:
				effectCount = 11;
				spawnEffect(7, fullKit[n].posX, fullKit[n].posY, 28, atkClyderAngle, fullKit[n].posY + 30 + 1);
				break;

			case 39:
				effectCount = 18;
				spawnEffect(10, fullKit[n].posX, fullKit[n].posY, 50, atkClyderAngle, fullKit[n].posY + 30 + 1);
				break;

			case 40:
				effectCount = 17;
				spawnEffect(10, fullKit[n].posX + 5, fullKit[n].posY, 51, atkClyderAngle, fullKit[n].posY + 30 + 1);
				break;

			case 41:
				effectCount = 18;
				spawnEffect(10, fullKit[n].posX, fullKit[n].posY, 13, atkClyderAngle, fullKit[n].posY + 30 + 1);
				break;

			case 42:
				effectCount = 18;
				spawnEffect(10, fullKit[n].posX, fullKit[n].posY, 40, atkClyderAngle, fullKit[n].posY + 30 + 1);
				break;

			default:
				break;
			}
		}

		// At the end of the timeline all counters reset. onActionEnd is skipped once if needUpdate
		// was cleared beforehand, and needUpdate then returns to true for the next effect.
		if (++atkEffect >= effectCount) {
			effectCount = 0;
			atkEffect = 0;
			flashOffset = 0;

			if (needUpdate) {
				onActionEnd();
			}
			needUpdate = true;
			return;
		}
	}

	void triggerFlash(int c1, int bo, int atkClyderAngle) {
		if (atkEffect == c1) {
			screenFlashFrames = (byte)bo;
			screenFlashMode = atkClyderAngle;
		}
	}

	/**
	 * Effects are keyed to frames: this call does something only on the frame where atkEffect
	 * equals the first argument. Cutscene code therefore calls it every frame and lists the whole
	 * timeline each time.
	 */
	void spawnEffect(int scoreInMs, int j, int acvs, int h, int atkClyderAngle, int k) {
		if (atkEffect == scoreInMs) {
			EffectPlayer.play(j, acvs, h, atkClyderAngle, k);
		}
	}

	void triggerShake(int k, int i) {
		if (atkEffect == k) {
			shakeAmount = (byte)i;
		}
	}

	void onActionEnd() {
		BattleScene.waitTicks++;
	}

	// Clears needUpdate so that the running effect timeline ends without advancing the wait.
	void endSkillEffect() {
		needUpdate = false;
	}

	public static void queueByte(int i) {
		tempPackage.addElement(new byte[] {(byte)i});
	}

	static void refreshNpcs() {
		for (int i = 0; i < players.length; i++) {
			players[i].hp = players[i].hpMax;
			players[i].mp = players[i].mpMax;
		}
	}

	public static byte indexOfByte(byte h, byte[] table) {
		for (int i = 0; i < table.length; i++) {
			if (h == table[i]) {
				return (byte)i;
			}
		}
		return -1;
	}

	public static short findImageIndex(String a) {
		for (int i = 0; i < Painter.imageNames.length; i++) {
			if (a.equals(Painter.imageNames[i])) {
				return (short)i;
			}
		}
		return -1;
	}

	/**
	 * Staged loading, one part per call. Allocation steps (3, 8, 12) must run before their fill
	 * steps. Each resource is released right after it is read.
	 */
	public void loadDataPart(int j) {
		Painter.openPackage("/datPackage.dat");

		switch (j) {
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

	public void loadEquipData() {
		DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("equip.dat"));
		try {
			short count = dis.readShort();
			equips = new EquipData[count];
			for (int i = 0; i < equips.length; i++) {
				equips[i] = new EquipData();

				byte[] tmp = new byte[dis.readShort()];
				dis.readFully(tmp);
				equips[i].name = new String(tmp, "UTF-8");

				equips[i].category = dis.readByte();
				equips[i].equipType = dis.readByte();
				equips[i].attack = dis.readShort();
				equips[i].defense = dis.readShort();
				equips[i].rank = dis.readByte();
				equips[i].price = dis.readShort();
				equips[i].bonus = dis.readShort();
			}
			dis.close();
		} catch (Exception e) {
			System.out.println("equipment data error!");
		}
	}

	boolean isSpecialIndex(int n) {
		if (n != 6 && n != 13 && n != 25 && n != 32) {
			return false;
		}
		return true;
	}

	/**
	 * Descriptions come from the built-in array by position. More than 12 records throws, which is
	 * caught, so the remaining items stay null.
	 */
	public void loadItemData() {
		DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("item.dat"));
		try {
			short count = dis.readShort();
			items = new Item[count];
			for (int i = 0; i < items.length; i++) {
				items[i] = new Item();
				byte[] tmp = new byte[dis.readShort()];
				dis.readFully(tmp);
				items[i].name = new String(tmp, "UTF-8");

				// the stored description is skipped in favour of the built-in text
				dis.readFully(new byte[dis.readShort()]);
				items[i].description = itemDescriptions[i];

				items[i].kind = dis.readByte();
				items[i].subKind = dis.readByte();
				items[i].value = dis.readShort();
				items[i].flags = dis.readByte();
				items[i].amount = dis.readShort();
				items[i].rarity = dis.readByte();
				items[i].slot = dis.readByte();
				items[i].price = dis.readShort();
			}
			dis.close();
		} catch (Exception e) {
			System.out.println("item data error!!!!!!!!!!!!!!!!!!!!!!");
		}
	}

	public void loadSoulData() {
		DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("soul.dat"));
		try {
			short count = dis.readShort();
			souls = new ItemStats[count];
			for (int i = 0; i < souls.length; i++) {
				souls[i] = new ItemStats();
				byte[] tmp = new byte[dis.readShort()];
				dis.readFully(tmp);
				souls[i].name = new String(tmp, "UTF-8");

				souls[i].soulKind = dis.readByte();
				souls[i].power = (short)dis.readByte();
				souls[i].price = dis.readShort();
				souls[i].description = "";
			}
			dis.close();
		} catch (Exception e) {
			System.out.println("soul data error!!!!!!!!!!!!!!!!!!!!!!");
		}
	}

	public void loadTalentData() {
		DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("talent.dat"));
		try {
			short count = dis.readShort();
			talents = new SkillInfo[count];
			for (int i = 0; i < talents.length; i++) {
				talents[i] = new SkillInfo();
				byte[] tmp = new byte[dis.readShort()];
				dis.readFully(tmp);
				talents[i].name = new String(tmp, "UTF-8");

				tmp = new byte[dis.readShort()];
				dis.readFully(tmp);
				talents[i].description = new String(tmp, "UTF-8");

				talents[i].category = dis.readByte();
				talents[i].tier = dis.readByte();
				talents[i].rank = dis.readByte();
				talents[i].target = dis.readByte();
				talents[i].cost = dis.readByte();
				talents[i].slot = dis.readByte();
			}
			dis.close();
		} catch (Exception e) {
			System.out.println("talent data error!!!!!!!!!!!!!!!!!!!!!!");
		}
	}

	public void loadOtherData() {
		DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("other.dat"));
		try {
			short count = dis.readShort();
			others = new OtherData[count];
			for (int i = 0; i < others.length; i++) {
				others[i] = new OtherData();
				byte[] tmp = new byte[dis.readShort()];
				dis.readFully(tmp);
				others[i].name = new String(tmp, "UTF-8");

				tmp = new byte[dis.readShort()];
				dis.readFully(tmp);
				others[i].description = new String(tmp, "UTF-8");
			}
			dis.close();
		} catch (Exception e) {
			System.out.println("other data error!!!!!!!!!!!!!!!!!!!!!!");
		}
	}

	public void loadGodData() {
		DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("god.dat"));
		try {
			short count = dis.readShort();
			ItemTable.titles = new String[count];
			ItemTable.hintTexts = new String[count];

			ItemTable.slotStates = new byte[count];
			ItemTable.slotOwners = new byte[count];

			for (int i = 0; i < count; i++) {
				byte[] tmp = new byte[dis.readShort()];
				dis.readFully(tmp);
				ItemTable.titles[i] = new String(tmp, "UTF-8");

				tmp = new byte[dis.readShort()];
				dis.readFully(tmp);

				if (i != 6 && i != 10) {
					ItemTable.hintTexts[i] = new String(tmp, "UTF-8");
				} else if (i == 10) {
					ItemTable.hintTexts[i] = "\u6218\u6597\u4e2d\u6bcf\u56de\u5408\u81ea\u52a8\u6062\u590d\u4e00\u5b9a\u6570\u91cf\u751f\u547d\u548c\u7075\u529b\u3002";
				} else if (i == 6) {
					ItemTable.hintTexts[i] = "\u6218\u6597\u4e2d\u4f7f\u7528\uff0c\u4f24\u5bb3\u654c\u4eba\u6216\u52a9\u5176\u6062\u590d\u751f\u547d\uff0c\u4e0e\u4eba\u7269\u7b49\u7ea7\u76f8\u5173\u3002";
				}

				System.out.println(" God.dis[i]======" + ItemTable.hintTexts[i]);

				ItemTable.slotStates[i] = dis.readByte();
				ItemTable.slotOwners[i] = dis.readByte();
			}

			// Keeps a copy of the initial slot states so that resetGame can restore them.
			ItemTable.slotItems = new byte[count];
			for (int i = 0; i < count; i++) {
				ItemTable.slotItems[i] = ItemTable.slotStates[i];
			}

			dis.close();
		} catch (Exception e) {
			System.out.println("god data error!!!!!!!!!!!!!!!!!!!!!!");
		}
	}

	public void loadFighterData() {
		DataInputStream din = new DataInputStream(this.getClass().getResourceAsStream("fighter.dat"));
		try {
			short count = din.readShort();
			GameData.fighterNames = new String[count];
			GameData.fighterFlags = new int[count];
			GameData.fighterStats = new short[count][13];
			GameData.fighterSkills = new byte[count][];
			byte[] tmp = null;

			for (int i = 0; i < count; i++) {
				tmp = new byte[din.readShort()];
				din.readFully(tmp);
				GameData.fighterNames[i] = new String(tmp, "UTF-8");

				GameData.fighterStats[i][0] = din.readByte();

				tmp = new byte[din.readShort()];
				din.readFully(tmp);

				String tempSkill = new String(tmp, "UTF-8");

				if (!tempSkill.equals("null")) {
					String[] temp = ScriptInterpreter.splitTrimmed(tempSkill, ",");
					GameData.fighterSkills[i] = new byte[temp.length];
					for (int j = 0; j < temp.length; j++) {
						GameData.fighterSkills[i][j] = (byte)ScriptInterpreter.toInt(temp[j]);
					}
				} else {
					GameData.fighterSkills[i] = null;
				}

				GameData.fighterStats[i][1] = din.readByte();
				GameData.fighterStats[i][2] = din.readByte();

				GameData.fighterFlags[i] = din.readInt();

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

	public void loadSkillData() {
		DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("skill.dat"));
		try {
			short count = dis.readShort();
			skills = new ActionConstants[count];
			for (int i = 0; i < skills.length; i++) {
				skills[i] = new ActionConstants();
				byte[] tmp = new byte[dis.readShort()];
				dis.readFully(tmp);
				skills[i].name = new String(tmp, "UTF-8");

				tmp = new byte[dis.readShort()];
				dis.readFully(tmp);
				skills[i].description = new String(tmp, "UTF-8");

				skills[i].kind = dis.readByte();
				skills[i].range = dis.readByte();
				skills[i].element = dis.readByte();
				skills[i].power = dis.readByte();
				skills[i].priority = dis.readByte();

				tmp = new byte[dis.readShort()];
				dis.readFully(tmp);

				String tempSkill = new String(tmp, "UTF-8");
				if (!tempSkill.equals("null")) {
					String[] temp1 = ScriptInterpreter.splitTrimmed(tempSkill, ",");
					skills[i].effectIds = new short[temp1.length];
					for (int j = 0; j < temp1.length; j++) {
						skills[i].effectIds[j] = (short)ScriptInterpreter.toInt(temp1[j]);
					}
				} else {
					skills[i].effectIds = null;
				}

				tmp = new byte[dis.readShort()];
				dis.readFully(tmp);

				tempSkill = new String(tmp, "UTF-8");
				if (!tempSkill.equals("null")) {
					String[] temp2 = ScriptInterpreter.splitTrimmed(tempSkill, ",");
					skills[i].effectArgs = new byte[temp2.length];
					for (int j = 0; j < temp2.length; j++) {
						skills[i].effectArgs[j] = (byte)ScriptInterpreter.toInt(temp2[j]);
					}
				} else {
					skills[i].effectArgs = null;
				}

				tmp = new byte[dis.readShort()];
				dis.readFully(tmp);
				tempSkill = new String(tmp, "UTF-8");
				if (!tempSkill.equals("null")) {
					String[] temp2 = ScriptInterpreter.splitTrimmed(tempSkill, ",");
					skills[i].statusIds = new short[temp2.length];
					for (int j = 0; j < temp2.length; j++) {
						skills[i].statusIds[j] = (short)ScriptInterpreter.toInt(temp2[j]);
					}
				} else {
					skills[i].statusIds = null;
				}
				skills[i].hitRate = dis.readByte();
				skills[i].flags = dis.readByte();
				skills[i].cost = dis.readShort();
				skills[i].turns = dis.readByte();
				skills[i].maxUses = dis.readByte();
			}
			dis.close();
		} catch (Exception e) {
			System.out.println("skill data error!!!!!!!!!!!!!!!!!!!!");
		}
	}

	/**
	 * The mp needed is the cost divided by defaultMode. Range 0 is never usable, range 3 is always
	 * usable, and otherwise ch selects range 2 and its absence selects range 1.
	 */
	public boolean canUseSkill(Unit skilluser, ActionConstants skill, boolean ch) {
		if (skill.range != 0 && skilluser.mp >= skill.cost / defaultMode) {
			if (skill.range == 3) {
				return true;
			}
			return ch ? skill.range == 2 : skill.range == 1;
		}
		return false;
	}

	/**
	 * Bonus 14 reduces the cost by a percentage. For example, cost 40 with 25 gives 40 * 75 / 100
	 * = 30. mp never goes below 0.
	 */
	void applySkillCost(Unit skilluser, ActionConstants skill, int bonus, int cost) {
		int costRate = 100;
		if (bonus == 14) {
			costRate = 100 - cost;
		}

		skilluser.mp -= (skill.cost * costRate / 100);
		skilluser.mp = Math.max(0, skilluser.mp);
	}

	void applyStatusEffect(byte statusId, Unit unit) {
		switch (statusId) {
		case 1:
			unit.resetState(false);
			break;
		case 9:
			for (int i = 0; i < unit.statusTimers.length; i++) {
				switch (i) {
				case 5:
				case 6:
					// Timers 5 and 6 are cleared only while they run with a negative second value.
					// Those with a non-negative value survive a cleanse.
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

	public void loadBombData() {
		bHaveBomb = true;
		bombs = null;
		short[][] world = readBombFile((view.mapKind < 10 ? "0" : "") + view.mapKind);

		if (world == null) {
			return;
		}

		// Bomb row layout: 0 x (+8 from the file), 1 y, 2 direction (0 +x, 1 -x, 2 +y, 3 -y), 3
		// state, 4 patrol step, 5 animation frame 0..2, 6 chase divisor, 7 kind. The kind is
		// passed to startBattle and also picks the sprite.
		bombs = new short[world.length][8];
		for (int i = 0; i < bombs.length; i++) {
			bombs[i][7] = world[i][0];
			bombs[i][0] = (short)(world[i][1] + 8);
			bombs[i][1] = world[i][2];

			// A direction of -1 in the file means a stationary bomb in state 0. Any other value
			// starts a patrol at a random step 0..12, and the start position is pushed 4 px per
			// step along +x or +y so bombs on the same path are out of phase.
			if (world[i][4] == -1) {
				bombs[i][2] = 0;
				bombs[i][3] = 0;
			} else {
				bombs[i][2] = world[i][4];
				bombs[i][3] = 1;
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
			bombs[i][5] = (short)randomInt(2);
		}
	}

	/**
	 * Returns the per-frame step that moves (x1,y1) toward (x2,y2) over n frames, using integer
	 * division. When both parts truncate to zero, (1,1) is returned so the mover never stands
	 * still. Example: from (0,0) to (20,3) with n=10 the step is (2,0).
	 */
	public static short[] computeStep(int x1, int y1, int x2, int y2, int n) {
		short[] dxy = new short[2];
		dxy[0] = (short)((x2 - x1) / n);
		dxy[1] = (short)((y2 - y1) / n);
		if (dxy[0] == 0 && dxy[1] == 0) {
			dxy[0] = 1;
			dxy[1] = 1;
		}
		return dxy;
	}

	public void updateBombs() {
		if (bombs == null || !bHaveBomb) {
			return;
		}

		if (!SceneLoader.needsReload || ScriptInterpreter.busy) {
			return;
		}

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

					if ((++bombs[i][4]) > 12) {
						bombs[i][4] = 0;
						// XOR with 1 turns direction 0 into 1 and 2 into 3, and back again. A
						// patrol therefore reverses along the same axis every 13 steps.
						bombs[i][2] ^= 1;
					}

					if (!bombVisible && Math.abs(bombs[i][0] - px) < 31 && Math.abs(bombs[i][1] - py) < 31) {
						bombs[i][3] = 2;
						bombs[i][6] = 10;
					}
					break;

				case 2:
					if (Math.abs(bombs[i][0] - px) < 31 && Math.abs(bombs[i][1] - py) < 31) {
						// Bomb slot 6 is the divisor for the chase step and drops by one each
						// frame down to 1, so the bomb covers a growing share of the remaining
						// gap: 1/10 of it, then 1/9, and so on.
						dxy = computeStep(bombs[i][0], bombs[i][1], px, py, bombs[i][6]);
						if (bombs[i][6] > 1) {
							bombs[i][6]--;
						}

						bombs[i][0] += dxy[0];
						bombs[i][1] += dxy[1];

						// A bomb catches the player only within 5 px, while stage 7 is on, and
						// while the player stands exactly on its cell (posX equal to cellX, posY
						// equal to cellY + 1). Mid-step contact does not start a battle.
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

			if (++bombs[i][5] >= 3) {
				bombs[i][5] = 0;
			}
		}
	}

	public void drawBombs() {
		if (bombs == null || !bHaveBomb) {
			return;
		}

		for (int i = 0; i < bombs.length; i++) {
			if (bombs[i][3] == 4) {
				continue;
			}

			drawEllipse(bombs[i][0], bombs[i][1], 14, 6, 0, 30);
			Painter.drawImageRegion(bombVisible ? 35 : (bombs[i][7] == 0 ? 33 : 34)
					, bombs[i][0] - 8, bombs[i][1] - 4, 20 * bombs[i][5], 0, 20, 41
					, 36, (byte)0, bombs[i][1] + 30);
		}
	}

	public short[][] readBombFile(String mapname) {
		byte[] bmp = Painter.readBytesFrom("/bomb.dat", mapname);
		if (bmp == null) {
			System.out.println("bomb file is null!");
			return null;
		}
		ByteArrayInputStream bais = new ByteArrayInputStream(bmp);
		DataInputStream dis = new DataInputStream(bais);
		short[][] world = null;

		try {
			short row = dis.readShort();

			world = new short[row][];

			for (int i = 0; i < row; i++) {
				byte count_ = dis.readByte();
				world[i] = new short[count_];
				for (int j = 0; j < count_; j++) {
					world[i][j] = dis.readShort();
				}
			}
			dis.close();
			bais.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return world;
	}

	public short[][] readShortTable(String path) {
		byte[] bytes = Painter.readResource(path);
		if (bytes == null) {
			return null;
		}
		DataInputStream byteArray = new DataInputStream(new ByteArrayInputStream(bytes));
		short[][] aastemp = null;
		try {
			short size1 = byteArray.readShort();
			aastemp = new short[size1][];

			for (int i = 0; i < size1; i++) {
				byte size_ = byteArray.readByte();
				aastemp[i] = new short[size_];
				for (int j = 0; j < size_; j++) {
					aastemp[i][j] = byteArray.readShort();
				}
			}
			byteArray.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return aastemp;
	}

	public byte[][][] readFrameList(String path) {
		byte[] bytes = Painter.readBytes(path);
		if (bytes == null) {
			return null;
		}
		DataInputStream byteArray = new DataInputStream(new ByteArrayInputStream(bytes));

		byte[][][] aastemp = null;
		try {
			byte l = byteArray.readByte();
			// There are always 15 frame slots. Frame indices in the file must be 0..14, and slots
			// not listed stay null.
			aastemp = new byte[15][][];
			for (int i = 0; i < l; i++) {
				byte frame = byteArray.readByte();

				byte size_ = byteArray.readByte();
				aastemp[frame] = new byte[size_][7];
				for (int j = 0; j < size_; j++) {
					for (int k = 0; k < 7; k++) {
						aastemp[frame][j][k] = byteArray.readByte();
					}
				}
			}
			byteArray.close();
		} catch (Exception e) {
			System.out.println("not find file:" + path);
			e.printStackTrace();
		}
		return aastemp;
	}

	public byte[][] readFrameRects(String path) {
		byte[] bytes = Painter.readBytes(path);
		if (bytes == null) {
			return null;
		}
		DataInputStream byteArray = new DataInputStream(new ByteArrayInputStream(bytes));
		byte[][] aastemp = null;
		try {
			short sh = byteArray.readShort();
			aastemp = new byte[sh][4];

			for (int i = 0; i < sh; i++) {
				aastemp[i][0] = byteArray.readByte();
				aastemp[i][1] = byteArray.readByte();
				aastemp[i][2] = byteArray.readByte();
				aastemp[i][3] = byteArray.readByte();
			}
			byteArray.close();
		} catch (Exception e) {
			System.out.println("not find file:" + path);
			e.printStackTrace();
		}
		return aastemp;
	}

	public byte[][] readFrameGroups(String path) {
		byte[] bytes = Painter.readBytes(path);
		if (bytes == null) {
			return null;
		}
		DataInputStream byteArray = new DataInputStream(new ByteArrayInputStream(bytes));
		byte[][] aastemp = null;
		try {
			byte sh = byteArray.readByte();
			aastemp = new byte[sh][];

			for (int i = 0; i < sh; i++) {
				// Each group holds count * 5 bytes, which are records of 5 bytes each.
				int count = byteArray.readByte() * 5;
				aastemp[i] = new byte[count];
				for (int j = 0; j < count; j++) {
					aastemp[i][j] = byteArray.readByte();
				}
			}
			byteArray.close();
		} catch (Exception e) {
			System.out.println("not find file:" + path);
			e.printStackTrace();
		}
		return aastemp;
	}

	static void clearNpcFlags() {
		for (int i = 0; i < npcs.length; i++) {
			npcs[i].stopped = false;
		}
	}

	public static void startBanner(int sequence) {
		showBanner_ = true;
		bannerCount = 0;
		bannerSequence = sequence;
	}

	public void stopBanner() {
		showBanner_ = false;
	}

	public void drawBanner(int x, int y, int credits) {
		if (!showBanner_) {
			return;
		}

		int h = 97;
		Painter.drawRect((byte)1, x, y, 240, h, true, 20, 0, credits);
		Painter.drawRect((byte)1, x - 1, y, 242, h - 1, false, 20, 0xffffff, credits);

		int columns = 2;
		int rows = 2;
		for (int j = 0; j < rows; j++) {
			int sx = -((GameMIDlet.frameCount * 10 + 58 * j) % 176) + GameMap.cameraX;
			int sy = 52 * j + y;
			for (int i = 0; i < columns; i++) {
				Painter.drawImage(322, sx + i * 176, sy, 20, (byte)0, credits);
			}
		}

		short[] bannerList = new short[] {324, -1, -1, -1, -1};

		// The banner image slides in for 3 steps of 40 px, holds, and then slides out from step
		// 18. At 24 frames it closes and fires the pending action.
		if (bannerCount < 18) {
			Painter.drawImage(bannerList[bannerSequence], x - 120 + 40 * Math.min(3, bannerCount), y + 5, 20, (byte)0, credits);
		} else {
			Painter.drawImage(bannerList[bannerSequence], x - 120 + 40 * Math.max(4, bannerCount - 14), y + 5, 20, (byte)0, credits);
		}

		if (++bannerCount >= 24) {
			stopBanner();
			runPendingAction();
		}
	}

	static void startRing(int theX, int theY, boolean _isNear) {
		isNear = _isNear;
		ringOn = true;
		ringSequence = (byte)(isNear ? 10 : 0);
		ringX = (short)theX;
		ringY = (short)theY;
	}

	void drawSpiral() {
		if (!ringOn) {
			return;
		}

		for (int _count = 0; _count < 3; _count++) {
			Painter.drawArc((byte)2, ringX - 320, ringY - 320, 640, 640, 30 + 120 * _count + ringSequence * 75, 30, true, 20, 0xffffff, 3000);
		}

		// The disc radius grows by 50 px per step after step 3. An outward ring fires the pending
		// action at step 10 and then parks at 15, while an inward ring runs from 10 down to 0.
		int tmp = 1 + 50 * Math.max(0, ringSequence - 3);
		Painter.drawArc((byte)2, ringX - tmp, ringY - tmp, tmp + tmp, tmp + tmp, 0, 360, true, 20, 0xffffff, 3000);

		if (isNear) {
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

	static void startBurst(int ringXO, int ringYO, boolean mode) {
		burstOffSet = mode;
		burstOn = true;
		burstSequence = (byte)(mode ? 15 : 0);
		burstX = (short)ringXO;
		burstY = (short)ringYO;
	}

	void drawRing() {
		if (!burstOn) {
			return;
		}

		// Burst ellipse twice as wide as tall. Growing bursts fire the action at 15, shrinking
		// bursts fire it at 0 and turn off.
		int tmp = 1 + 20 * Math.max(0, burstSequence);
		Painter.drawArc((byte)2, burstX - tmp * 2, burstY - tmp, tmp * 4, tmp * 2, 0, 360, true, 20, 0, 1);

		if (burstOffSet) {
			if (--burstSequence <= 0) {
				burstOn = false;
				burstSequence = 0;
				runPendingAction();
			}
		} else if (burstSequence < 15 && ++burstSequence == 15) {
			runPendingAction();
		}
	}

	public void paintBackground(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);

		drawStars(g);
	}

	static void initStars() {
		starX = new short[STAR_COUNT];
		starY = new short[STAR_COUNT];
		starZ = new short[STAR_COUNT];
		for (int i = 0; i < STAR_COUNT; i++) {
			// The unsigned shift makes the random value non-negative before the modulo. Star
			// offsets are relative to the centre.
			starX[i] = (short)(((rng.nextInt()) >>> 1) % 240 - starCenterX);
			starY[i] = (short)(((rng.nextInt()) >>> 1) % 320 - starCenterY);
			starZ[i] = (short)(((rng.nextInt()) >>> 1) % STAR_SPREAD);
			// A star exactly at the centre would never leave the screen under projection, so it is
			// nudged off-centre.
			if (starX[i] == 0 && starY[i] == 0) {
				starX[i] = 10;
			}
		}
	}

	void drawStars(Graphics dacPtr) {
		for (int i = 0; i < STAR_COUNT; i++) {
			starZ[i] -= 4;
			if (starZ[i] < -31) {
				starZ[i] = STAR_SPREAD;
			}
			// perspective projection of the star field
			int x = starX[i] * 64 / (32 + starZ[i]);
			int y = starY[i] * 64 / (32 + starZ[i]);
			x += starCenterX;
			y += starCenterY;
			if (x < 0 || x > 2 * starCenterX) {
				starZ[i] = STAR_SPREAD;
			}
			if (y < 0 || y > 2 * starCenterY) {
				starZ[i] = STAR_SPREAD;
			}

			if (starZ[i] > 50) {
				dacPtr.setColor(0x808080);
			} else if (starZ[i] > 25) {
				dacPtr.setColor(0xc0c0c0);
			} else {
				dacPtr.setColor(0xffffff);
			}
			// Stars grow as they approach. z = 100 gives size 0, which is raised to 1, and z = 0
			// gives size 2.
			int tmp = (100 - starZ[i]) / 50;
			if (tmp == 0) {
				tmp = 1;
			}
			dacPtr.fillRect(x, y, tmp, tmp);
		}
	}

	public static boolean judgeNpcsStop() {
		for (int i = 0; i < npcs.length; i++) {
			if (npcs[i].action != 7 && npcs[i].spriteId == NPC_KIND_37) {
				return false;
			}
		}
		return true;
	}

	public static boolean isNpcStop(int i) {
		if (npcs[i].action == 7 && npcs[i].spriteId == NPC_KIND_37) {
			return true;
		}
		return false;
	}

	public static boolean checkNpcStop(short[] a) {
		for (int i = 0; i < a.length; i++) {
			if (!isNpcStop(a[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Any action that is already pending runs first, so scheduling a new one never drops the old
	 * one.
	 */
	public static void setCallback(ScriptInterpreter th, int k) {
		runPendingAction();

		pendingScript = th;
		pendingArg = k;
	}

	/**
	 * Fires the stored script continuation at most once. Slide, ring, burst, scroll and banner
	 * animations call this when they finish.
	 */
	public static void runPendingAction() {
		if (pendingScript == null) {
			return;
		}

		pendingScript.runStored(pendingArg);
		pendingScript = null;
	}

	public void drawDecoration(int x, int y, int rotation, int prio) {
		byte[] frameOffsetX = new byte[] {0, -1, 0, 0, -1, 0};
		byte[] frame_;
		if (rotation == 0) {
			frame_ = new byte[] {0, 0, 1, 1, 2, 2};
		} else {
			frame_ = new byte[] {3, 3, 4, 4, 5, 5};
		}
		Painter.drawFrame(293, x + frameOffsetX[frame_[GameView.animFrame % frame_.length]], y, charRects[frame_[GameView.animFrame % frame_.length]], 36, (byte)0, prio);
	}

	void sortByDepth() {
		petals = new int[2][4];
		for (int i = 0; i < petals.length; i++) {
			petals[i][0] = -randomRange(40, 60);
			petals[i][1] = randomRange(70, 100);
			petals[i][2] = randomRange(3, 4);
			petals[i][3] = -1;
		}
	}

	void drawPetal(int x, int y, boolean winger, int credits) {
		byte[] frameT = new byte[] {0, 0, 0, 1, 1, 1, 2, 2, 2, 1, 1, 1};

		byte frameX = frameT[GameMIDlet.frameCount % frameT.length];
		Painter.drawFrame(31, x - arcOffsets[frameX][winger ? 4 : 3], y - arcOffsets[frameX][5], splashRects[frameX], 36, (byte)0, credits);
	}

	void render(int tmp) {
		for (int i = 0; i < petals.length; i++) {
			drawPetal(petals[i][0], petals[i][1], false, tmp);
			petals[i][0] += petals[i][2];
			petals[i][1] += petals[i][3];
			if (petals[i][0] > 260 || petals[i][1] < -20) {
				petals[i][0] = -randomRange(40, 60);
				petals[i][1] = randomRange(70, 100);
				petals[i][2] = randomRange(3, 4);
				petals[i][3] = -1;
			}
		}
	}

	public void drawSplash(int x, int y, int prio, int frame0) {
		switch (frame0) {
			case 0:
				Painter.drawFrame(234, x - 9, y, hitRects[3], 20, (byte)0, prio);
				Painter.drawFrame(234, x, y, hitRects[3], 20, (byte)1, prio);
				break;
			case 1:
				Painter.drawFrame(234, x - 6, y, hitRects[2], 20, (byte)1, prio);
				break;
			case 2:
				Painter.drawFrame(234, x - 1, y, hitRects[1], 20, (byte)1, prio);
				break;
			case 3:
				Painter.drawFrame(234, x - 8, y, hitRects[2], 20, (byte)0, prio);
				break;
			default:
				Painter.drawFrame(234, x - 5, y, hitRects[0], 20, (byte)0, prio);
				break;
		}
	}

	public void drawBeam(int x, int y, int credits, boolean isLeft_, byte dir) {
		byte[] g = new byte[] {0, 1, 2, 3};
		switch (dir) {
			case 0:
				byte[] frameTemp;
				if (isLeft_) {
					frameTemp = new byte[] {0, 1, 2, 3};
				} else {
					frameTemp = new byte[] {0, 3, 2, 1};
				}
				drawSplash(x, y, credits, frameTemp[GameView.animFrame % 8 / 2]);
				break;
			case 1:
				drawSplash(x, y, credits, 0);
				break;
		}
	}

	public void drawPuff(int x, int y, int credits) {
		byte[][] g_2 = new byte[][] {
				{0, 0, 9, 9}, {0, 10, 10, 11}, {0, 22, 11, 11}
		};
		byte[] g_3 = new byte[] {0, 1, 2};
		switch (GameView.animFrame % 6 / 2) {
			case 0:
				Painter.drawFrame(259, x, y, g_2[g_3[0]], 20, (byte)0, credits);
				break;
			case 1:
				Painter.drawFrame(259, x, y, g_2[g_3[1]], 20, (byte)0, credits);
				break;
			case 2:
				Painter.drawFrame(259, x - 1, y, g_2[g_3[2]], 20, (byte)0, credits);
				break;
		}
	}

	static void setGlowMode(boolean glows) {
		glownow = 14;
		if (glows) {
			glownow = 0;
		}
	}

	/**
	 * glownow (0..14) selects the alpha, from opaque to nearly clear. It changes one step every
	 * second frame, toward clear when glows is true and back toward opaque otherwise.
	 */
	public static boolean stepGlow(int color, boolean glows) {
		int[] alpha = {0xFF000000, 0xEE000000, 0xDD000000, 0xCC000000, 0xBB000000, 0xAA000000, 0x99000000, 0x88000000,
				0x77000000, 0x66000000, 0x55000000, 0x44000000, 0x33000000, 0x22000000, 0x11000000};

		Painter.fillArea(GameMap.cameraX, GameMap.cameraY, GameMap.screenWidth, GameMap.screenHeight, color | alpha[glownow], 9999);

		if (GameView.animFrame % 2 == 0) {
			if (glows) {
				if (glownow < 14) {
					glownow++;
				}
			} else if (glownow > 0) {
				glownow--;
			}
		}
		return false;
	}

	public void drawCloud(int x, int y, int credits) {
		tx += 30;
		// The cloud image wraps every 240 px, and a second copy one width to the left fills the
		// gap.
		if (tx >= 240) {
			tx = 0;
		}
		Painter.drawImage(221, x + tx, y, 20, (byte)0, credits);
		Painter.drawImage(221, x - wd + tx, y, 20, (byte)0, credits);
	}

	public void drawMarker(int x, int y, int credits) {
		int[][] g_4 = new int[][] {
				{0, 93, 37, 82}, {38, 93, 32, 84}, {71, 93, 36, 78}
		};
		byte[][] g_5 = new byte[][] {
				{-2, 0}, {0, 0}, {-2, 0}
		};
		byte[] i2 = new byte[] {0, 0, 1, 1, 2, 2};
		byte fr = i2[GameMIDlet.frameCount % i2.length];
		Painter.drawFrameRect(297, x + g_5[fr][0], y + g_5[fr][1], g_4[fr], 20, (byte)0, credits);
	}
}
