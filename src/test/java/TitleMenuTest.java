import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/** The title's main menu (state 2): cursor and wrap, volume (4), help (5), about (6), exit prompt. */
public class TitleMenuTest {
    @Test
    public void menuMovesAndWrapsOpensVolumeHelpAboutAndCancelsTheExitPrompt() throws Exception {
        Phone.run(Menu.class);
    }

    public static class Menu implements Callable {
        public Object call() throws Exception {
            Game.toMenu();
            Game.frames(60);
            // Without a save the cursor starts on New game; left and right wrap over the six.
            assertEquals(1, GameView.counter);
            Game.press(Game.LEFT);
            Game.press(Game.LEFT);
            assertEquals(5, GameView.counter);
            Game.press(Game.RIGHT);
            assertEquals(0, GameView.counter);

            // Entry 2: volume, in steps of 20 within 0..100; -7 goes back to the title.
            Game.press(Game.RIGHT);
            Game.press(Game.RIGHT);
            Game.press(Game.FIRE);
            assertEquals(4, GameView.state);
            int volume = MusicPlayer.volume;
            Game.press(Game.RIGHT);
            assertEquals(Math.min(100, volume + 20), MusicPlayer.volume);
            for (int i = 0; i < 6; i++) {
                Game.press(Game.LEFT);
            }
            assertEquals(0, MusicPlayer.volume);
            Game.press(Game.SOFT_RIGHT);
            assertEquals(2, GameView.state);

            // Entry 3: help, 28 lines in five pages of six; paging stops at both ends.
            openEntry(3, 5);
            for (int i = 0; i < 6; i++) {
                Game.press(Game.RIGHT);
            }
            assertEquals(4, GameView.counter);
            Game.press(Game.LEFT);
            assertEquals(3, GameView.counter);
            Game.press(Game.SOFT_RIGHT);
            assertEquals(2, GameView.state);

            // Entry 4: about, two pages.
            openEntry(4, 6);
            Game.press(Game.RIGHT);
            Game.press(Game.RIGHT);
            assertEquals(1, GameView.counter);
            Game.press(Game.SOFT_RIGHT);
            assertEquals(2, GameView.state);

            // Entry 5: the first press asks to confirm; -7 takes the question back.
            Game.press(Game.LEFT);
            Game.press(Game.LEFT);
            assertEquals(5, GameView.counter);
            Game.press(Game.FIRE);
            assertTrue(GameView.instance.confirmQuit);
            Game.press(Game.SOFT_RIGHT);
            assertFalse(GameView.instance.confirmQuit);
            assertEquals(2, GameView.state);
            return null;
        }

        /** From the title, with the cursor back on New game, opens an entry. */
        private static void openEntry(int entry, int state) throws Exception {
            assertEquals(1, GameView.counter);
            while (GameView.counter != entry) {
                Game.press(Game.RIGHT);
            }
            Game.press(Game.FIRE);
            assertEquals(state, GameView.state);
        }
    }
}
