/*
 * Runs Game.toMenu under Phone.run, then checks that the game view reached state 2 and is the
 * screen the MIDlet's display shows.
 */
import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughSplashSoundPromptAndLoadingToTheMainMenu() throws Exception {
        Phone.run(Start.class);
    }

    public static class Start implements Callable {
        public Object call() throws Exception {
            Game.toMenu();
            assertEquals(2, GameView.state);
            // State 2 alone would pass even if another screen were still shown, so the displayed
            // screen is checked as well.
            assertEquals(GameView.instance, Display.getDisplay(GameMIDlet.instance).getCurrent());
            return null;
        }
    }
}
