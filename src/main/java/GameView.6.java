/*
 * Drives the game's screens from one shared static state byte that setState changes: the fade-in
 * and wait screens, a loading bar with cycling tips, menus, settings pages, a volume slider and a
 * dialogue box that types text one glyph per frame. Frame-driven methods keep their progress in
 * static counters (counter, delayCounter, counter2) and move on once these pass fixed limits, so
 * each call stands for one frame. Dialogue text is handed to openPage, parsed into pageChars, then
 * revealed by drawPage until a key press closes it. Key events go to a script handler while a
 * script runs and to handleKey otherwise.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameView extends Canvas {
	public static int lineHeight = 18;
	/**
	 * Measured once from a single glyph of SMALL_FONT when the class loads; drawMenu sizes its
	 * panel to seven of these widths.
	 */
	public static int charWidth = GameView.SMALL_FONT.stringWidth("\u732a");
	static final int NONE = 0;
	protected static final byte KEY_FIRE = -5;
	static byte state = -4;
	/**
	 * Reused for two things: a frame count in updateIntro and drawWaitScreen, and the current page
	 * index in drawScrollList and drawSettingsList.
	 */
	static int counter = 0;
	public static int animFrame = 0;
	static byte subState;
	GameScreen game;
	Entity[] entities;
	long lastTick;
	static byte mode = 0;
	byte mode2 = 0;
	int textIndex;
	String currentText;
	static String message;
	static int loadStep;
	static String footerText;
	static String[] labels;
	static boolean active;
	/**
	 * Filled by parseText as two parallel rows: row 0 holds the glyphs, row 1 holds a one-letter
	 * colour code for each glyph, read through colorForChar.
	 */
	static char[][] pageChars = new char[2][];
	/**
	 * pageStart is the index of the first glyph on the visible page; counter2 is how many glyphs
	 * have been revealed so far and never passes pageStart + 24.
	 */
	static int pageStart;
	static int counter2;
	static int headerIndex;
	static int headerAlign;
	static boolean advanceRequested;
	/**
	 * Must be nonzero, since fades divide 240 by it; with 15 a fade lasts 240/15+1 = 17 frames
	 * plus 15/3 = 5 more.
	 */
	static byte frameDelay = 15;
	static byte delayCounter;
	int[] itemColors = {14144980, 16573602, 65280};
	/**
	 * Holds one slot per settingItems index, so the settings list can hold at most 32 entries.
	 */
	int[] itemColorIndex = {1, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	private int pageCount;
	int linesPerPage = 6;
	public static boolean globalFlag = false;
	byte prevState;
	static int storedValue;
	boolean scriptRunning;
	public final byte type;

	private void resetGame(Graphics g) {
		setState((byte) 7);
		mode = 3;
		this.game.stepIndex = 0;
		this.game.saved = true;
	}

	private void drawGameOver(int x, int y) {
		drawCorners();
		int left = x + 80;
		int top = y + 148;
		drawPanelFrame((short) 333, GameData.panelFrames, left, top, 80, 24, 1644825, 1);
		Canvas2.drawText((byte) 4, "游戏失败", x + 120, top + 12, 33, 7208956, 2);
		Canvas2.drawText((byte) 4, "任意键返回", x + 120, (y + 320 - 30), 33, animFrame % 3 == 0 ? 16777215 : 12301493, 2);
	}

	private void drawProgress(Graphics g) {
		// A finished task moves to state 13 and centres the camera on the current NPC, offset by
		// (+8, -8); otherwise the loading screen is drawn from origin 0,0.
		if (this.game.handleTask()) {
			setState((byte) 13);
			GameScreen.map.setCameraFromTarget(GameScreen.npcs[GameScreen.currentNpc].spriteX + 8, GameScreen.npcs[GameScreen.currentNpc].spriteY - 8);
		} else {
			GameMap.setCameraOrigin(0, 0);
			if (this.game.stepCounter != 1) {
				String[] lines = splitText(currentText, 11);
				for (int i = 0; i < lines.length; i++) {
					Canvas2.drawText((byte) 4, lines[i], 120, 30 + i * 20, 33, 16775337, 3);
				}
			} else {
				currentText = tipLines[textIndex % tipLines.length];
				textIndex++;
			}
			Canvas2.drawIcon(57, 32, 230, 36, (byte) 0, 3);
			Canvas2.drawSegment(243, 26, 250, 0, 0, 187, 3, 20, (byte) 0, 3);
			// The fill grows with stepCounter over 40 steps to 185 px: step 20 gives 92 px, and
			// the marker icon sits 9 px past the fill's end.
			Canvas2.drawSegment(243, 27, 251, 0, 3, this.game.stepCounter * 185 / 40, 1, 20, (byte) 0, 3);
			Canvas2.drawIcon(235, this.game.stepCounter * 185 / 40 + 9, 246, 20, (byte) 0, 3);
		}
	}

	/**
	 * Cuts the text into fixed runs of `chars` characters, one row per run, 21 px apart: 30
	 * characters at 12 give rows 0–11, 12–23 and 24–29. The do-while draws one empty row for an
	 * empty string, and a count of zero would never advance.
	 */
	public static void drawWrappedText(String text, int x, int y, int color, int alpha, int chars, int font) {
		int start = 0;
		int row = 0;
		int total = text.length();
		int end;
		do {
			end = Math.min(start + chars, total);
			Canvas2.drawText((byte) 4, text.substring(start, end), x, y + row * 21, font, color, alpha);
			start = end;
			row++;
		} while (end < total);
	}

	public static void drawWrappedTextEx(String text, int x, int y, int font, int color, int shadowColor, int borderColor, int offsetX, int offsetY, int cols, int alpha) {
		int start = 0;
		int row = 0;
		int total = text.length();
		int end;
		do {
			end = Math.min(start + cols, total);
			Canvas2.drawTextEx((byte) 7, text.substring(start, end), x, y + row * 21, font, color, shadowColor, borderColor, alpha, offsetX, offsetY);
			start = end;
			row++;
		} while (end < total);
	}

	public void drawMenu(int x, int y, int alpha) {
		// The panel fits seven glyphs plus 8 px padding on each side and is centred in the 240×320
		// area; three labels at 18 px give dh = 70 and top = y + 125.
		int dw = 7 * charWidth + 16;
		int dh = labels.length * lineHeight + 16;
		int left = x + (240 - dw) / 2;
		int top = y + (320 - dh) / 2;
		drawPanelFrame((short) 194, GameData.panelFrames, left, top, dw, dh, 0, alpha);
		// loadStep is the highlighted row: the box is drawn under that row and its label gets the
		// other colour.
		Canvas2.drawBox((byte) 1, left + 8, top + 8 + loadStep * lineHeight, dw - 16, lineHeight, true, 20, 12138793, alpha);
		for (int i = 0; i < labels.length; i++) {
			Canvas2.drawText((byte) 4, labels[i], left + dw / 2, top + 8 + lineHeight / 2 + i * lineHeight, 33, i == loadStep ? 0 : 16777215, alpha);
		}
		// The literal string "null" marks "no footer", so footerText itself must not be null.
		if (!footerText.equals("null")) {
			drawBottomBar(x, y + 320, alpha);
			drawWrappedText(footerText, x + 10, y + 320 - 54 + lineHeight / 2 + 22, 16777215, alpha, 12, 36);
		}
	}

	static void drawBottomBar(int x, int y, int alpha) {
		// y is the bottom edge; the bar covers the 57 px above it, and drawPanel draws the same
		// layout with a filled box in place of this rectangle.
		Canvas2.drawRect(x, y - 57, 240, 57, 1442840576, alpha);
		Canvas2.drawIcon(1, x + 240 - 171, y - 12, 20, (byte) 1, alpha);
		Canvas2.drawIcon(1, x, y - 12 - 70 + 28 - 5 - 7, 20, (byte) 0, alpha);
		Canvas2.drawIcon(0, x - 6, y - 12 - 70 + 28 - 16 - 5, 20, (byte) 0, alpha);
	}

	static void drawPanel(int x, int y, int alpha) {
		Canvas2.drawBox((byte) 1, x, y - 57, 240, 57, true, 20, 11908533, alpha);
		Canvas2.drawIcon(1, x + 240 - 171, y - 12, 20, (byte) 1, alpha);
		Canvas2.drawIcon(1, x, y - 12 - 70 + 28 - 5 - 7, 20, (byte) 0, alpha);
		Canvas2.drawIcon(0, x - 6, y - 12 - 70 + 28 - 16 - 5, 20, (byte) 0, alpha);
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
	public static void openPage(int who, int side, String title, String body, boolean npcAppose) {
		headerIndex = who;
		headerAlign = side;
		pageStart = 0;
		counter2 = 0;
		message = title;
		if (!message.equals("null")) {
			message = title;
		}
		parseText(body, pageChars);
		setState(npcAppose ? (byte) 21 : (byte) 10);
	}

	public static void drawPage(int x, int y, int alpha) {
		int total = pageChars[0].length;
		// A key press either closes the page once all text is shown, fills out the page still
		// being typed, or turns to the next page starting at counter2. With 50 glyphs: counter2 10
		// jumps to 24, the next press sets pageStart 24, then glyphs 25–48 type in.
		if (advanceRequested) {
			advanceRequested = false;
			if (counter2 >= total) {
				closePage();
				return;
			}
			if (counter2 < pageStart + 24) {
				counter2 = Math.min(pageStart + 24, total);
			} else {
				pageStart = counter2;
			}
		}
		if (headerIndex != 0) {
			short frame = GameScreen.findIconIndex("head" + (headerIndex - 1));
			if (frame != -1) {
				// The portrait is drawn at the left for side 0; otherwise it is moved left by its
				// own width to sit at the right edge, and it is mirrored for side 1.
				Canvas2.drawIcon(frame, x + (headerAlign == 0 ? 0 : (240 - Canvas2.getImage(frame).getWidth())), y + 320 - 57, 36, headerAlign == 1 ? (byte) 1 : 0, alpha);
			}
		}
		drawBottomBar(x, y + 320, alpha);
		int px = x + 6;
		int py = y + 320 - 34 + lineHeight / 2;
		if (!message.equals("null")) {
			Canvas2.drawText((byte) 4, message, px, py - 20 - 4, 36, 3091200, 15983774, alpha + 1);
		}
		int start = pageStart;
		int row = 0;
		int end;
		// Each page shows up to two rows of 12 glyphs, 20 px apart, with each glyph placed
		// lineHeight px after the last.
		do {
			end = Math.min(start + 12, counter2);
			for (int j = start; j < end; j++) {
				if (pageChars[0][j] != 'A') {
					Canvas2.drawText((byte) 4, "" + pageChars[0][j], px + (j - start) * lineHeight, py + 20 * row, 36, 0, colorForChar(pageChars[1][j]), alpha);
				} else {
					Canvas2.drawText((byte) 4, "" + pageChars[0][j], px + (j - start) * lineHeight, py + 20 * row, 36, colorForChar('A'), alpha);
				}
			}
			start = end;
			row++;
		} while (end < counter2);
		// Reveals one more glyph per call until the page or the text ends.
		if (counter2 < Math.min(pageStart + 24, total)) {
			counter2++;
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
			GameScreen.setPanelVisible(false);
		}
		GameScreen.setPanelAlpha(0, false);
		counter++;
		if (counter > delay + frameDelay / stepMs) {
			// Checked in this order: a finished task wins, then battle outcome while scrolling (a
			// loss also resets the scene), else state 1.
			if (GameScreen.taskDone) {
				setState((byte) 16);
			} else if (GameScreen.scrollActive) {
				if (BattleScene.playerLost) {
					GameScreen.resetScene();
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
			GameScreen.setOverlayAlpha(0, 9000);
			Canvas2.drawText((byte) 4, "请稍候", GameMap.cameraX + 120, GameMap.cameraY + 320 - 50, 33, 16777215, 9000);
			Canvas2.drawText((byte) 4, "0号键自动战斗", GameMap.cameraX + 120, GameMap.cameraY + 320 - 30, 33, 16777215, 9000);
			if (counter == 7) {
				this.game.saveGame();
				setState((byte) 22);
				MusicPlayer.play(MusicPlayer.MUSIC_TRACK_6, -1);
			}
		}
		counter++;
	}

	private void resetStage() {
		GameScreen.scrollActive = false;
		GameScreen.map.setCameraFromTarget(GameScreen.npcs[GameScreen.currentNpc].spriteX + 8, GameScreen.npcs[GameScreen.currentNpc].spriteY - 8);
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
			GameScreen.npcAi.setState((byte) 0);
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
				GameScreen.setPanelVisible(true);
			}
			GameScreen.setPanelAlpha(0, true);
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

	public void drawScrollList(int x, int y, String[] items, int lines, int color, int alpha) {
		// Pages round up and counter wraps by one step: 13 items at 6 lines give 3 pages, so -1
		// becomes 2 and 3 becomes 0; an empty list still counts as one page.
		pageCount = (items.length - 1) / lines + 1;
		if (counter >= pageCount || counter < 0) {
			counter = (counter + pageCount) % pageCount;
		}
		int start = counter * lines;
		for (int i = 0; i < lines && start + i < items.length; i++) {
			Canvas2.drawText((byte) 4, items[start + i], x, y + i * 22, 36, color, alpha);
		}
	}

	private void drawSettingsScreen(int panelX, int panelY, int alpha) {
		drawCorners();
		int x = panelX + 32;
		int y = panelY + 58;
		drawBackground(x, y, alpha);
		drawPanelFrame((short) 195, GameData.panelFrames, x + 5, y + 28, 153, 150, 1710361, alpha);
		drawLevelBadge(y + 2, 13, alpha, 80);
		drawScrollList(x + 8, y + 60, optionLabels, 6, 14144980, alpha);
		// The arrows only show when there is a page before or after; pageCount comes from
		// drawScrollList above.
		if (counter != 0) {
			Canvas2.drawText((byte) 4, "<<", x + 88 - 4, y + 200, 40, animFrame % 3 == 0 ? 16777215 : 16711680, 9100);
		}
		if (counter != pageCount - 1) {
			Canvas2.drawText((byte) 4, ">>", x + 88 + 4, y + 200, 36, animFrame % 3 == 0 ? 16777215 : 16711680, 9100);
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
			Canvas2.drawFrame(2, x + pos[reversed ? 1 : 0][0], y + pos[reversed ? 1 : 0][1], frames[leftFrame], 36, (byte) 0, 9999);
		}
		if (rightFrame != -1) {
			Canvas2.drawFrame(2, x + pos[reversed ? 1 : 0][2], y + pos[reversed ? 1 : 0][3], frames[rightFrame], 36, (byte) 0, 9999);
		}
	}

	private void drawSettingsList(int panelX, int panelY, int alpha) {
		drawCorners();
		int x = panelX + 32;
		int y = panelY + 58;
		drawBackground(x, y, alpha);
		drawPanelFrame((short) 195, GameData.panelFrames, x + 5, y + 28, 153, 150, 1710361, alpha);
		drawLevelBadge(y + 2, 12, alpha, 80);
		// Same paging as drawScrollList, but over linesPerPage, with pageCount kept for the arrow
		// checks below.
		pageCount = (settingItems.length - 1) / linesPerPage + 1;
		if (counter >= pageCount || counter < 0) {
			counter = (counter + pageCount) % pageCount;
		}
		int start = counter * linesPerPage;
		// each entry is coloured through its index into itemColors
		for (int i = 0; i < linesPerPage && start + i < settingItems.length; i++) {
			Canvas2.drawText((byte) 4, settingItems[start + i], x + 8, y + 60 + i * 22, 36, itemColors[itemColorIndex[i + start]], alpha + 1);
		}
		if (counter != 0) {
			Canvas2.drawText((byte) 4, "<<", x + 88 - 4, y + 200, 40, animFrame % 3 == 0 ? 16777215 : 16711680, 9100);
		}
		if (counter != pageCount - 1) {
			Canvas2.drawText((byte) 4, ">>", x + 88 + 4, y + 200, 36, animFrame % 3 == 0 ? 16777215 : 16711680, 9100);
		}
		drawArrows(panelX, panelY, -1, 1, false);
	}

	private void drawVolumeScreen(int panelX, int panelY, int alpha) {
		drawCorners();
		int x = panelX + 32;
		int y = panelY + 58;
		drawBackground(x, y, alpha);
		drawLevelBadge(y + 2, 11, alpha, 80);
		int left = panelX + 120 - 70;
		int top = y + 100 - 5;
		int w = 140;
		int h = 10;
		Canvas2.drawText((byte) 4, "音量", panelX + 120, top - 10, 33, 0, alpha);
		// The fill is the share of 140 px given by volume out of 100, so 50 gives 70 px; the
		// outline is drawn on top at full size.
		Canvas2.drawSlider((byte) 0, left, top, w * MusicPlayer.volume / 100, h, 2, 2, true, 20, 14737632, alpha);
		Canvas2.drawSlider((byte) 0, left, top, w - 1, h - 1, 2, 2, false, 20, 8947077, alpha);
		Canvas2.drawText((byte) 4, "小", left, top + h, 17, 14737632, alpha);
		Canvas2.drawText((byte) 4, "大", left + w, top + h, 17, 14737632, alpha);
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
}
