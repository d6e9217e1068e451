import javax.microedition.lcdui.Display;

/**
 * Test helper used from inside the phone (see Phone): delivers keys on the display's event
 * thread (Display.callSerially), where the phone also paints, and waits for the game.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Condition {
        boolean holds();
    }

    private Game() {
    }

    /** From the start: answers the sound prompt and waits for the main menu (state 2). */
    static void toMenu() throws Exception {
        GameMIDlet.tickRate = 2;
        waitForState(-2);
        press(FIRE);
        waitForState(2);
    }

    /** Main menu, New game, the intro, and the opening words paged through: walking (state 7). */
    static void newGame() throws Exception {
        toMenu();
        frames(60);
        press(FIRE);
        waitForState(10);
        toField();
    }

    static SpriteActor hero() {
        return GameScreen.npcs[GameScreen.currentNpc];
    }

    /**
     * Walks the hero the given number of tiles: holds the key until the last tile is begun; on
     * release the hero stops on the next tile edge.
     */
    static void walk(int key, final int tiles) throws Exception {
        final int x = hero().pixelX, y = hero().pixelY;
        // The hero steps 4 px a frame: slower frames while the key is held keep a late release
        // (a busy machine) from carrying him a tile too far.
        int rate = GameMIDlet.tickRate;
        GameMIDlet.tickRate = 20;
        deliver(key, true);
        waitFor("a walk of " + tiles + " tiles", new Condition() {
            public boolean holds() {
                return Math.abs(hero().pixelX - x) + Math.abs(hero().pixelY - y) > (tiles - 1) * 16;
            }
        });
        deliver(key, false);
        waitFor("the hero to stop", new Condition() {
            public boolean holds() {
                return hero().action == -1 && hero().pixelX % 16 == 0 && hero().pixelY % 16 == 0;
            }
        });
        GameMIDlet.tickRate = rate;
    }

    /** Pages with fire through words, choices and notices until the hero can walk again. */
    static void toField() throws Exception {
        for (int i = 0; GameView.state != 7 || GameView.textBoxOpen || !SceneLoader.playerControl; i++) {
            if (i == 200) {
                throw new AssertionError("the field was not reached (state " + GameView.state + ")");
            }
            press(FIRE);
            frames(4);
        }
    }

    /** Presses the key every few frames until the game is in the state. */
    static void pressUntilState(int key, int state) throws Exception {
        for (int i = 0; GameView.state != state; i++) {
            if (i == 200) {
                throw new AssertionError("state " + state + " not reached (state " + GameView.state + ")");
            }
            press(key);
            frames(4);
        }
    }

    /** Waits for the hero's turn in battle: the command cross (BattleScene state 2). */
    static void waitForBattleTurn() throws Exception {
        waitFor("the command cross", new Condition() {
            public boolean holds() {
                return GameScreen.battle.state == 2;
            }
        });
        // The chief's battle guide opens at a command turn; it is closed with the right soft key.
        frames(2);
        if (GameView.instance.scriptRunning) {
            press(SOFT_RIGHT);
        }
    }

    /** Waits for the toast to slide in, closes it with a key and returns its text. */
    static String closeToast() throws Exception {
        waitFor("a toast", new Condition() {
            public boolean holds() {
                return GameView.textBoxOpen && GameView.phase == 3;
            }
        });
        String text = new String(GameView.textLines[0]);
        press(FIRE);
        waitFor("the toast to close", new Condition() {
            public boolean holds() {
                return !GameView.textBoxOpen;
            }
        });
        return text;
    }

    /** Presses fire on the battle's result box until it shows the next message. */
    static void nextMessage() throws Exception {
        final String[] shown = BattleScene.messageLines;
        for (int i = 0; BattleScene.messageLines == shown; i++) {
            if (i == 50) {
                throw new AssertionError("no next message");
            }
            press(FIRE);
        }
    }

    /** Waits until the unit has lost HP (a hit has landed). */
    static void waitForHit(final Unit unit, final int hp) throws Exception {
        waitFor("a hit", new Condition() {
            public boolean holds() {
                return unit.hp < hp;
            }
        });
    }

    /** Runs code on the display thread, between two frames (to set a precondition). */
    static void onUi(final Runnable r) throws Exception {
        final boolean[] done = {false};
        Display.getDisplay(GameMIDlet.instance).callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                } finally {
                    done[0] = true;
                }
            }
        });
        waitFor("the display thread", new Condition() {
            public boolean holds() {
                return done[0];
            }
        });
    }

    static void press(int key) throws Exception {
        hold(key, 2);
    }

    /** Holds a key down for some frames (walking). */
    static void hold(final int key, int count) throws Exception {
        deliver(key, true);
        frames(count);
        deliver(key, false);
        frames(2);
    }

    private static void deliver(final int key, final boolean down) {
        Display.getDisplay(GameMIDlet.instance).callSerially(new Runnable() {
            public void run() {
                if (down) {
                    GameView.instance.keyPressed(key);
                } else {
                    GameView.instance.keyReleased(key);
                }
            }
        });
    }

    /** Lets the game run the given number of frames. */
    static void frames(int count) throws Exception {
        final int end = GameMIDlet.frameCount + count;
        waitFor(count + " frames", new Condition() {
            public boolean holds() {
                return GameMIDlet.frameCount >= end;
            }
        });
    }

    static void waitForState(final int state) throws Exception {
        waitFor("state " + state, new Condition() {
            public boolean holds() {
                return GameView.state == state;
            }
        });
    }

    static void waitFor(String what, Condition c) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + GameView.state + ")");
            }
            Thread.sleep(2);
        }
    }
}
