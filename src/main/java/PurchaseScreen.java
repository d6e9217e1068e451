import app.sms.purchase.SmsPayment;

/**
 * The game's SMS purchase screen, GameView state 99. showScreen opens it for one product; its
 * draw and onKeyPressed are called from GameView while the state is 99. Confirming asks the SMS
 * payment SDK for the payment with a PurchaseCallback as the listener, which calls grantReward
 * when paid and showPayNotice when not.
 */
public class PurchaseScreen {

	/**
	 * One entry a product; non-zero while the product is not bought. Kept as record 3 of the
	 * record store (GameView.ensureRecords, readSmsRecord, writeSmsRecord).
	 */
	static byte[] remaining = {1, 1, 1, 1, 1, 1, 1};

	/** Gold that product 4 gives. */
	static final int GOLD = 20000;

	/**
	 * Product names and what each unlocks, by product index. Index 0 is not used.
	 * 1: accessory slots 1 and 2 (state 55) and level cap 60 (GameView.loadFlags);
	 * 2: battle gold x3 (GameView.sfxEnabled); 3: battle exp x3 (GameView.hintEnabled);
	 * 4: gold, offered again when gold runs short; 5: revive in a lost battle;
	 * 6: system menu entry 4, read by the scripts through the "point" array.
	 */
	static final String[] NAMES = {"", "开启法器栏", "三倍金钱", "三倍经验", "获得金钱", "原地复活", "开启功能"};
	static final String[] TEXTS = {"", "开启两个法器栏", "战斗所得金钱三倍", "战斗所得经验三倍",
			"获得金钱" + GOLD, "全体复活，继续战斗", "开启此项功能"};

	/** Product of the purchase in progress. */
	int currentIndex;
	/** GameView state to return to when the screen closes. */
	byte backState;

	static boolean hasRemaining(int i) {
		return remaining[i] != 0;
	}

	/**
	 * Opens the screen for a product. The state is set directly, as showNotify does, so the
	 * screen below keeps its cursor.
	 */
	void purchase(int product) {
		currentIndex = product;
		backState = GameView.state;
		GameView.state = 99;
	}

	void draw(int x, int y, int g) {
		GameView.drawCorners();
		int left = x + 20, top = y + 100;
		GameView.drawPanelFrame((short) 333, GameData.panelFrames, left, top, 200, 110, 1644825, g);
		Painter.drawText((byte) 4, NAMES[currentIndex], x + 120, top + 22, 33, 16573602, g);
		Painter.drawText((byte) 4, TEXTS[currentIndex], x + 120, top + 52, 33, 16777215, g);
		Painter.drawText((byte) 4, "是否短信购买？", x + 120, top + 82, 33, 14144980, g);
		GameView.drawArrows(x, y, 0, 1, true);
	}

	void onKeyPressed(int keyCode) {
		switch (keyCode) {
			case -6:
			case -5:
			case 53:
				SmsPayment.request(currentIndex, new PurchaseCallback());
				break;
			case -7:
				close();
				break;
			default:
				break;
		}
	}

	/**
	 * Applies the bought product (PurchaseCallback has already set remaining to 0), saves
	 * remaining and derives the flags from it again. Gold and revive can be bought again.
	 */
	void grantReward() {
		switch (currentIndex) {
			case 4:
				GameScreen.gold += GOLD;
				remaining[4] = 1;
				break;
			case 5:
				for (int i = 0; i < BattleScene.playerUnits.length; i++) {
					BattleScene.playerUnits[i].resetState(true);
				}
				remaining[5] = 1;
				break;
			default:
				break;
		}
		GameView.writeSmsRecord();
		GameView.loadFlags();
		GameView.state = backState;
		GameView.showText(NAMES[currentIndex] + "成功");
	}

	/** Tells the player the payment did not go through; the screen stays open. */
	void showPayNotice() {
		GameView.showText("支付未完成");
	}

	/**
	 * Leaves without buying. A lost battle that offered the revive goes on to its end, as it does
	 * without flag 287 (BattleScene changes to state 14).
	 */
	private void close() {
		if (currentIndex == 5) {
			GameView.setState((byte) 14);
			return;
		}
		GameView.state = backState;
	}
}
