import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * Save (state 12) into slot 2, return to the title (18), a new game after it, the refused load of
 * the empty slot 1 and the load of slot 2 from Continue (27); then exit (17) and a second start
 * of the phone, whose boot reads the saved header, so that Continue loads the game again.
 */
public class SaveLoadTest {
    @Test
    public void savesReturnsToTitleLoadsAndReadsTheSaveAtTheNextStart() throws Exception {
        Phone.run(SaveAndLoad.class);
        // The same phone, with the same record store in memory, starts the MIDlet again.
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Phone.run(NextStart.class);
    }

    public static class SaveAndLoad implements Callable {
        public Object call() throws Exception {
            Game.newGame();
            // The gift timer's notice (at tickRate 2 after some 1000 field frames) would stop a
            // walk midway: the timer is switched off.
            GameScreen.showTimer = false;
            // The smith, right of the start on (16, 12), gives 500 gold, a sword and 5 souls and
            // sets event 12; fire on his choice opens synthesis (60), which -7 leaves.
            Game.walk(Game.RIGHT, 6);
            Game.pressUntilState(Game.FIRE, 60);
            Game.press(Game.SOFT_RIGHT);
            Game.toField();
            // Through the south gate to scene 1, and down the road to (7, 6).
            Game.walk(Game.LEFT, 5);
            Game.walk(Game.DOWN, 11);
            inScene(1);
            Game.walk(Game.DOWN, 3);
            // The traveller further on adds the companions: the party is set here to see it saved.
            GameScreen.party = new byte[] {0, 1};
            assertEquals(7 * 16, Game.hero().pixelX);
            assertEquals(6 * 16, Game.hero().pixelY);

            // System menu, Save, the second slot.
            Game.press(Game.SOFT_RIGHT);
            assertEquals(3, GameView.state);
            Game.press(Game.FIRE);
            assertEquals(12, GameView.state);
            Game.press(Game.DOWN);
            Game.press(Game.FIRE);
            Game.waitFor("the save", new Game.Condition() {
                public boolean holds() {
                    return !GameView.instance.saving;
                }
            });
            assertTrue(GameView.slotTimes[1][0] != 0);
            assertArrayEquals(new byte[] {0, 1}, GameView.levelIcons[1]);
            assertEquals(0, GameView.slotTimes[0][0]);
            Game.press(Game.SOFT_RIGHT);
            Game.press(Game.SOFT_RIGHT);
            assertEquals(7, GameView.state);

            toTitle();
            // A save exists, so the cursor starts on Continue; a new game still starts afresh.
            assertEquals(0, GameView.counter);
            Game.press(Game.RIGHT);
            Game.press(Game.FIRE);
            Game.waitForState(10);
            Game.toField();
            assertEquals(0, GameScreen.sceneToLoad);
            assertEquals(0, GameScreen.gold);
            assertEquals(0, GameScreen.equipBag.size());
            assertEquals(0, SceneLoader.flags[12]);
            assertArrayEquals(new byte[] {0}, GameScreen.party);

            toTitle();
            Game.press(Game.FIRE);
            assertEquals(27, GameView.state);
            // Slot 1 is empty: refused, the screen stays.
            Game.press(Game.FIRE);
            assertEquals(27, GameView.state);
            assertEquals("无效记录", Game.closeToast());
            Game.press(Game.DOWN);
            Game.press(Game.FIRE);
            loaded();

            // Exit from the title: entry 5, confirmed by the second press.
            toTitle();
            Game.press(Game.LEFT);
            Game.press(Game.FIRE);
            Game.press(Game.FIRE);
            // "正在退出游戏" (state 17) for ten frames, then the MIDlet ends.
            Game.waitFor("the MIDlet to end", new Game.Condition() {
                public boolean holds() {
                    return GameMIDlet.instance.loop == null;
                }
            });
            return null;
        }
    }

    public static class NextStart implements Callable {
        public Object call() throws Exception {
            Game.toMenu();
            // The boot read the headers: slot 2 is shown, slot 1 is empty.
            assertTrue(GameView.slotTimes[1][0] != 0);
            assertEquals(0, GameView.slotTimes[0][0]);
            assertEquals(0, GameView.counter);
            Game.frames(60);
            Game.press(Game.FIRE);
            Game.press(Game.DOWN);
            Game.press(Game.FIRE);
            loaded();
            return null;
        }
    }

    static void inScene(final int scene) throws Exception {
        Game.waitFor("scene " + scene, new Game.Condition() {
            public boolean holds() {
                return GameScreen.sceneToLoad == scene && GameView.state == 7 && SceneLoader.playerControl;
            }
        });
    }

    /** System menu entry 6 (up from 0 wraps) pressed twice: return to the title (18, then 2). */
    static void toTitle() throws Exception {
        Game.press(Game.SOFT_RIGHT);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        // State 18 lasts only six frames; the title (2) follows it.
        Game.waitForState(2);
        Game.frames(60);
    }

    /** The game of slot 2 is back: scene, place (7, 6), gold, bags, event flags and party. */
    static void loaded() throws Exception {
        inScene(1);
        assertEquals(7 * 16, Game.hero().pixelX);
        assertEquals(6 * 16, Game.hero().pixelY);
        assertEquals(500, GameScreen.gold);
        assertEquals(1, GameScreen.equipBag.size());
        assertFalse(GameScreen.materialBag.isEmpty());
        assertEquals(1, SceneLoader.flags[12]);
        assertArrayEquals(new byte[] {0, 1}, GameScreen.party);
    }
}
