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
