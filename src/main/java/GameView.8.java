/*
 * Drives a MIDP game canvas that paints modal overlays (a sliding text box, a framed board, a
 * return notice and a saved-slot list), flushes a depth-sorted draw queue and keeps game state in
 * a record store. Text for overlays first goes through parseText, which splits colour codes from
 * characters into the shared textLines or itemNames arrays that the paint methods read. Overlay
 * animation is stepped by the shared static phase, one step per paint. Saving is incremental:
 * saveState must be called repeatedly and does one stage per call, writing save slot n to record
 * n+1 while record 3 holds PurchaseScreen.remaining.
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

public final class GameView extends Canvas  {
	/**
	 * The three zero arguments are the MIDP constants for the system face, plain style and medium
	 * size.
	 */
	protected static final Font MEDIUM_FONT = Font.getFont(0, 0, 0);
	public static int lineHeight = 18;
	/**
	 * Measured width of this one character, used as the fixed advance for every character when
	 * text is laid out in columns.
	 */
	public static int charWidth = GameView.textFont.stringWidth("\u732a");
	protected static final byte ICON_BASE = 57;
	/**
	 * Shared state-machine value; showNotify and hideNotify only pause from positive states other
	 * than 9 and 99, so this negative start is never paused.
	 */
	static byte state = -4;
	static int counter;


	GameScreen game;
	byte subState;
	int scrollOffset2;
	Actor[] actors;
	boolean moveHeld;
	boolean actionHeld;
	long lastTime;
	byte mode2 = 0;
	static boolean keyHeld;
	public static boolean loaded = false;
	static char[][] textLines = new char[2][];
	public static boolean gameOver;
	public static byte phase;
	static boolean dialogOpen;
	byte[][] sliceRects = {{0, 0, 19, 39}, {19, 0, 7, 32}, {26, 6, 12, 24}};
	int pageNumber = 0;
	static String dialogText;
	static boolean autoFight;
	byte prevState;
	int selected;
	static char[][] itemNames = new char[2][];
	byte[] itemIds2;
	static RecordStore recordStore ;
	static boolean sfxEnabled;
	static boolean hintEnabled;
	/**
	 * Per save slot, four bytes filled by snapshotSlot: month (1-based), day of month, hour of day
	 * and minute.
	 */
	static byte[][] flags = new byte[GameView.slotCount][4];
	/**
	 * Holds a reference to GameScreen.party, not a copy, so later changes to that array show here
	 * until the slot is snapshotted again.
	 */
	static byte[][] levelIcons = new byte[GameView.slotCount][];
	/**
	 * One level per entry of levelIcons, same length, which is why saveState writes it without its
	 * own length prefix.
	 */
	static byte[][] iconIndices = new byte[GameView.slotCount][];
	Calendar calendar;
	static byte currentTab;
	static int counter2 ;
	boolean insufficientGold;
	public final byte screenId;

	/**
	 * Any key release clears all held-key flags. Only in state 7 is the key code also passed to
	 * the game.
	 */
	public void keyReleased(int keyCode) {
		keyHeld = false;
		moveHeld = false;
		actionHeld = false;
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
		Canvas2.drawString((byte) 4, "正在返回主界面", x + offsetX + 70, y + offsetY + 12, 33, 16777215, 2);
		if (counter == 1) {
			Canvas2.releaseImages(new int[0]);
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
		gameOver = true;
	}
	public void paintTextBox(Graphics graphics) {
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
                Canvas2.drawString((byte) 4,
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
            gameOver = false;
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
	public static void showDialog() {
		dialogOpen = true;
	}
		/**
		 * The frame is drawn from fixed pieces around a 210 by 166 area; mirrored copies (last
		 * byte 1) form the right-hand edges.
		 */
		public void paintBoard(Graphics graphics) {
		int centerX = GameMap.cameraX + 120 - 105;
		int topY = GameMap.cameraY + 160 - 83;
		int[] offsets = {120, 60, 30, 0, -30, -60, -120, -240};
		Canvas2.drawImage(201, centerX, topY, 20, (byte) 0, 9999);
		Canvas2.drawImage(201, centerX + 210 - 16, topY, 20, (byte) 1, 9999);
		Canvas2.drawImage(201, centerX, topY + 166 - 15, 20, (byte) 0, 9999);
		Canvas2.drawImage(201, centerX + 210 - 16, topY + 166 - 15, 20, (byte) 1, 9999);
		for (int n = 0; n < 4; n++) {
			Canvas2.drawImage(202, centerX + 14 + n * 45, topY + 1, 20, (byte) 0, 9999);
			Canvas2.drawImage(202, centerX + 14 + n * 45, topY + 1 + 166 - 15, 20, (byte) 0, 9999);
		}
		for (int n = 0; n < 2; n++) {
			Canvas2.drawImage(197, centerX + 5, topY + 14 + n * 66, 20, (byte) 0, 9999);
			Canvas2.drawImage(197, centerX + 210 - 13, topY + 14 + n * 66, 20, (byte) 1, 9999);
		}
		for (int n = 0; n < 5; n++) {
			for (int col = 0; col < 6; col++) {
				// Tiles use depth 9998, so after sortByDepth they paint beneath the depth-9999
				// frame pieces drawn in the same frame.
				Canvas2.drawImage(198, centerX + 13 + col * 31, topY + 14 + n * 28, 20, (byte) 0, 9998);
			}
		}
		for (int n = 0; n < 3; n++) {
			Canvas2.drawImage(199, centerX + 33 + n * 50, topY + 30, 20, (byte) 0, 9999);
			Canvas2.drawImage(199, centerX + 33 + 23 + n * 50, topY + 30, 20, (byte) 1, 9999);
			Canvas2.drawImage(205, centerX + 40 + n * 50, topY + 40, 20, (byte) 0, 9999);
			if (n == pageNumber) {
				// Only the entry equal to pageNumber gets the animated highlight, a 36-pixel-wide
				// slice chosen by frameCount % 3.
				Canvas2.drawImageRegion(320, centerX + 38 + 50 * pageNumber, topY + 37, 36 * (GameMIDlet.frameCount % 3), 0, 36, 45, 20, (byte) 0, 9999);
			}
		}
		Canvas2.drawImage(200, centerX + 13 + 4, topY + 30 + 70, 20, (byte) 0, 9999);
		Canvas2.drawImage(200, centerX + 13 + 4 + 87, topY + 30 + 70, 20, (byte) 1, 9999);
		paintMessage(centerX + 13 + 4 + 10, topY + 30 + 70 + 10);
		Canvas2.drawImage(204, centerX + 50, topY - 7, 20, (byte) 0, 9999);
		// Indexed by frameCount % 4, so each side piece holds frame 0 for two frames and then
		// frame 1 for two.
		byte[] sides = {0, 0, 1, 1};
		for (int n = 0; n < 2; n++) {
			Canvas2.drawFrame((short) 206, frameData, sliceRects, centerX - 10 + 193 * n, topY + 14 + 147, sides[GameMIDlet.frameCount % 4], false, 9999);
		}
		if (phase != 3) {
			phase++;
		}
		// offsets is used only for its length here; closing clears dialogOpen, the message and
		// autoFight, requests a GameScreen refresh and resets the shared phase.
		if (phase == offsets.length) {
			dialogOpen = false;
			dialogText = null;
			autoFight = false;
			GameScreen.needsRefresh = true;
			phase = 0;
		}
	}

	/**
	 * The message is drawn by paintMessage only while autoFight is true.
	 */
	static void showMessage(String message) {
	dialogText = message;
	autoFight = true;
	}

	void paintMessage(int x, int y) {
		if (autoFight) {
			Canvas2.drawString((byte) 4, dialogText, x, y, 20, 16777215, 9999);
		}
	}

	/**
	 * Queued draws are stored as indices into Canvas2's arrays. Sorting happens before painting,
	 * and queueSize is zeroed afterwards, so every frame must queue its draws again.
	 */
	private void paintSorted(Graphics graphics) {
		sortByDepth();
		sortedCount = Canvas2.queueSize;
		for (int index = 0; index < Canvas2.queueSize; index++) {
			Canvas2.paintQueued(graphics, Canvas2.drawOrder[index]);
		}
		Canvas2.queueSize = 0;
	}

	// insertion sort of the draw queue by depth
	private void sortByDepth() {
		int first = 0;
		for (int pos = 1; pos < Canvas2.queueSize; pos++) {
			if (Canvas2.depths[Canvas2.drawOrder[pos]] < Canvas2.depths[Canvas2.drawOrder[pos - 1]]) {
				int key = Canvas2.drawOrder[pos];
				int scan = pos - 1;
				do {
					Canvas2.drawOrder[scan + 1] = Canvas2.drawOrder[scan];
				} while (--scan >= 0 && Canvas2.depths[key] < Canvas2.depths[Canvas2.drawOrder[scan]]);
				Canvas2.drawOrder[scan + 1] = key;
			}
		}
	}

	static int sortedCount;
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
	boolean saving;
	byte pageSide;
	/**
	 * Three rows of 21 pixels are shown, starting at scrollOffset2. The cursor is placed at
	 * selected - scrollOffset2, so selected must stay within the three visible rows.
	 */
	void paintSavedList(int x, int y, int alpha) {
		drawCorners();
		int panelX = x + 32;
		int panelY = y + 58;
		drawBackground(panelX, panelY, alpha);
		drawLevelBadge(panelY + 2, 7, alpha, 80);
		int innerX = panelX + 9;
		int innerY = panelY + 41;
		drawPanelFrame((short) 192, GameData.panelFrames, innerX, innerY, 158, 73, 0, alpha);
		Canvas2.drawImage(9, innerX + 4, innerY + 4 + 21 * (selected - this.scrollOffset2), 20, (byte) 0, alpha);
		if (itemIds2 != null) {
			for (int row = this.scrollOffset2; row < Math.min(this.scrollOffset2 + 3, itemIds2.length); row++) {
				Canvas2.drawString((byte) 4, GameData.itemTexts[itemIds2[row]][0], innerX + 6,
						innerY + 15 + 21 * (row - this.scrollOffset2) - lineHeight / 2, 20,
						(row == selected ? 0 : 10921638), alpha);
			}
			drawGauge(innerX + 146, innerY + 6, 60, 3, itemIds2.length, selected, alpha);
		}
		int listX = panelX + 9;
		int listY = panelY + 115;
		if (itemIds2 != null) {
			// Wraps itemNames by a whole number of characters per 150-pixel line. Example: a
			// charWidth of 12 gives 12 per line.
			int perRow = 150 / charWidth;
			for (int n = 0; n < itemNames[0].length; n++) {
				Canvas2.drawString((byte) 4, itemNames[0][n] + "", listX + 4 + n % perRow * charWidth,
						listY + 4 + n / perRow * lineHeight, 20, colorForChar(itemNames[1][n]), alpha);
			}
		}
		int btnX = panelX + 60;
		int btnY = panelY + 22;
		for (int idx = 0; idx < 2; idx++) {
			Canvas2.drawImage(193, btnX + idx * 36, btnY, 20, (byte) 0, alpha);
			// The button matching pageSide uses the source slice at x = 25 and the other uses x =
			// 0; the two buttons take source rows 4 and 5, 13 pixels tall each.
			Canvas2.drawImageRegion(53, btnX + 36 * idx + 4, btnY + 3, 25 * (idx == pageSide ? 1 : 0), 13 * (4 + idx), 25, 13, 20,
					(byte) 0, alpha);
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
	 * 2) and the purchase counters as id 3. When records already exist, it returns with the store
	 * still open.
	 */
	static void ensureRecords() {
		openRecords();
		try {
			if (recordStore.getNumRecords() >= 1) {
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

	byte saveProgress;
	void snapshotSlot(int slot) {
		// Calendar.MONTH counts from 0, hence the +1; fields 5, 11 and 12 are day of month, hour
		// of day and minute.
		flags[slot][0] = (byte) (calendar.get(2) + 1);
		flags[slot][1] = (byte) calendar.get(5);
		flags[slot][2] = (byte) calendar.get(11);
		flags[slot][3] = (byte) calendar.get(12);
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
	public boolean saveState(int slot) {
		calendar = Calendar.getInstance();
		switch (saveProgress) {
		case 2:
			game.setTarget(game.npcs[game.currentNpc].getX(), game.npcs[game.currentNpc].getYBottom(),
				game.npcs[game.currentNpc].direction, game.npcs[game.currentNpc].mirrored);
			snapshotSlot(slot);
			break;
		case 3:
			openRecords();
			break;
		case 4:
			try {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(buffer);
				for (int j = 0; j < flags[slot].length; j++) {
					out.writeByte((int) flags[slot][j]);
				}
				// Only the low 8 bits of the party length are written.
				out.writeByte(levelIcons[slot].length);
				for (int j = 0; j < levelIcons[slot].length; j++) {
					out.writeByte((int) levelIcons[slot][j]);
				}
				for (int j = 0; j < iconIndices[slot].length; j++) {
					out.writeByte((int) iconIndices[slot][j]);
				}
				// Exactly 400 scene flags are written, with no length prefix.
				for (int flag = 0; flag < 400; flag++) {
					out.writeByte((int) SceneLoader.flags[flag]);
				}
				out.writeShort(game.targetX);
				out.writeShort(game.targetY);
				out.writeShort(game.targetZ);
				out.writeBoolean(game.targetFlag);
				out.writeByte(game.currentNpc);
				out.writeByte((int) currentTab);
				out.writeInt(GameMap.lastObjectKind);
				out.writeInt(GameMap.cursorX);
				out.writeInt(GameMap.cursorY);
				out.writeByte((int) game.sceneId);
				// A null array and an empty one both write a length of 0, so a reader cannot tell
				// them apart.
				if (game.sceneFlags == null) {
					out.writeShort(0);
				} else {
					out.writeShort(game.sceneFlags.length);
					out.write(game.sceneFlags);
				}
				if (game.extraFlags == null) {
					out.writeShort(0);
				} else {
					out.writeShort(game.extraFlags.length);
					out.write(game.extraFlags);
				}
				out.writeInt(game.gold);
				short[][] itemRows = toShortArrays(game.itemBag);
				if (itemRows != null) {
					// Each bag is written as its row count followed by the row values, with no
					// per-row length, so a reader must already know each row's width.
					out.writeShort(itemRows.length);
					for (int row = 0; row < itemRows.length; row++) {
						for (int col = 0; col < itemRows[row].length; col++) {
							out.writeShort((int) itemRows[row][col]);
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
							out.writeShort((int) equipRows[row][col]);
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
							out.writeShort((int) materialRows[row][col]);
						}
					}
				} else {
					out.writeShort(0);
				}
				short[][] storyRows = toShortArrays(game.storyItems);
				if (storyRows != null) {
					out.writeShort(storyRows.length);
					for (int row = 0; row < storyRows.length; row++) {
						for (int col = 0; col < storyRows[row].length; col++) {
							out.writeShort((int) storyRows[row][col]);
						}
					}
				} else {
					out.writeShort(0);
				}
				out.writeByte(game.party.length);
				for (int row = 0; row < game.party.length; row++) {
					out.writeByte((int) game.party[row]);
				}
				// Three player records are always written, whatever the party size. Everything
				// from here through spawnCounter is inside this loop, so the ItemTable,
				// ScriptInterpreter and spawn values are written three times, once after each
				// player.
				for (int p = 0; p < 3; p++) {
					out.writeByte((int) game.players[p].level);
					out.writeShort(game.players[p].hp);
					out.writeShort(game.players[p].mp);
					out.writeShort(game.players[p].cooldown);
					for (int row = 0; row < game.players[p].slotData.length; row++) {
						for (int col = 0; col < game.players[p].slotData[row].length; col++) {
							out.writeShort((int) game.players[p].slotData[row][col]);
						}
					}
					if (game.players[p].effectList != null) {
						out.writeByte(game.players[p].effectList.length);
						for (int row = 0; row < game.players[p].effectList.length; row++) {
							for (int col = 0; col < game.players[p].effectList[row].length; col++) {
								out.writeByte((int) game.players[p].effectList[row][col]);
							}
						}
					} else {
						out.writeByte(0);
					}
					out.writeShort(game.players[p].turnCounter);
					for (int row = 0; row < game.players[p].skillRows.length; row++) {
						for (int col = 0; col < game.players[p].skillRows[row].length; col++) {
							out.writeByte((int) game.players[p].skillRows[row][col]);
						}
					}
					out.write(ItemTable.slotStates);
					out.write(ItemTable.equippedSlots);
					if (ItemTable.itemFlags == null) {
						out.writeByte(0);
					} else {
						out.writeByte(ItemTable.itemFlags.length);
						out.write(ItemTable.itemFlags);
					}
					out.writeBoolean(ItemTable.opened);
					out.writeBoolean(ItemTable.finished);
					out.writeBoolean(ItemTable.locked);
					out.writeBoolean(ItemTable.shown);
					out.writeByte(ItemTable.phase);
					out.writeByte(ItemTable.mode);
					out.writeBoolean(ItemTable.active);
					out.writeBoolean(ItemTable.visible);
					out.writeInt(ScriptInterpreter.savedMap);
					out.writeInt(ScriptInterpreter.savedX);
					out.writeInt(ScriptInterpreter.savedY);
					out.writeInt(ScriptInterpreter.savedDirection);
					out.writeInt(game.spawnCounter);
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
				// Any failure resets the stage counter and the saving flag, so the next save
				// starts again from stage 0, and an error text box is shown.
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
}
