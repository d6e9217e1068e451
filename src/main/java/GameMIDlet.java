import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It builds the one GameView, shows it and runs the frame loop:
 * every frame advances frameCount, repaints the view (its paint is the game's update) and sleeps
 * out the rest of tickRate milliseconds.
 */
public class GameMIDlet extends MIDlet implements Runnable {
    static GameMIDlet instance;
    // The one frame counter, advanced once a frame by run().
    static int frameCount;
    // Frame period in ms: 50 gives 20 frames a second.
    static int tickRate = 50;

    GameView view;
    // The thread running the loop; the loop ends when this no longer names it.
    Thread loop;

    protected void startApp() {
        if (view == null) {
            instance = this;
            view = new GameView();
        }
        Display.getDisplay(this).setCurrent(view);
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    protected void pauseApp() {
        loop = null;
    }

    protected void destroyApp(boolean unconditional) {
        loop = null;
        MusicPlayer.close();
    }

    public void run() {
        Thread me = Thread.currentThread();
        while (loop == me) {
            long start = System.currentTimeMillis();
            frameCount++;
            view.repaint();
            view.serviceRepaints();
            long wait = tickRate - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    // Called once the exit message has shown.
    static void notifyExit() {
        instance.loop = null;
        MusicPlayer.close();
        instance.notifyDestroyed();
    }

    // Opens the address that the application property "MoreGames-URL-<index>" gives for the
    // highlighted entry of the 'more games' list; without the property nothing opens. When the
    // phone can only fetch it after the MIDlet ends, the MIDlet exits.
    void openGame(int index) {
        String url = getAppProperty("MoreGames-URL-" + index);
        if (url == null) {
            return;
        }
        try {
            if (platformRequest(url)) {
                notifyExit();
            }
        } catch (ConnectionNotFoundException e) {
        }
    }
}
