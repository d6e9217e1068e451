import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * From the field: pause (9), the wait screen (28) before the status menu, the system menu (3)
 * with its purchase entries, its volume entry and its return-to-title prompt, and the purchase
 * screen (99): refused unpaid, granted when paid.
 */
public class SystemMenuTest {
    @Test
    public void pauseWaitScreenSystemMenuAndPurchases() throws Exception {
        Phone.run(Menu.class);
    }

    public static class Menu implements Callable {
        public Object call() throws Exception {
            Game.newGame();
            // The gift timer's notice would take the keys meant for the menus: switched off.
            GameScreen.showTimer = false;

            // The phone hides the game (a call): paused; only -7 resumes.
            Game.onUi(new Runnable() {
                public void run() {
                    GameView.instance.hideNotify();
                }
            });
            assertEquals(9, GameView.state);
            Game.press(Game.FIRE);
            assertEquals(9, GameView.state);
            Game.press(Game.SOFT_RIGHT);
            assertEquals(7, GameView.state);

            // -6 shows the wait screen, then the status menu; -7 leaves both ways.
            Game.press(Game.SOFT_LEFT);
            Game.waitForState(29);
            assertEquals(28, GameView.returnState);
            Game.press(Game.SOFT_RIGHT);
            Game.waitForState(7);
            assertEquals(28, GameView.returnState);

            // System menu: entries 1..4 are not open before event 287.
            Game.press(Game.SOFT_RIGHT);
            assertEquals(3, GameView.state);
            for (int entry = 1; entry <= 4; entry++) {
                Game.press(Game.DOWN);
                Game.press(Game.FIRE);
                assertEquals(3, GameView.state);
                assertEquals("此功能暂未开启", Game.closeToast());
            }
            // Entry 5: volume, back to the system menu.
            Game.press(Game.DOWN);
            Game.press(Game.FIRE);
            assertEquals(4, GameView.state);
            Game.press(Game.SOFT_RIGHT);
            assertEquals(3, GameView.state);
            // Entry 6 (up from 0 wraps) asks first; -7 takes the question back, a second -7
            // returns to the field.
            Game.press(Game.UP);
            assertEquals(6, GameView.counter);
            Game.press(Game.FIRE);
            assertTrue(GameView.instance.confirmVisible);
            Game.press(Game.SOFT_RIGHT);
            assertEquals(3, GameView.state);
            assertFalse(GameView.instance.confirmVisible);
            Game.press(Game.SOFT_RIGHT);
            assertEquals(7, GameView.state);

            // Event 287 opens the purchases; the hunter's reward sets it (StoryTest), here by hand.
            SceneLoader.flags[287] = 1;
            Game.press(Game.SOFT_RIGHT);
            Game.press(Game.DOWN);
            Game.press(Game.DOWN);
            Game.press(Game.DOWN);
            // Entry 3: triple gold (product 2). The SMS stand-in answers unpaid: nothing unlocks.
            Game.press(Game.FIRE);
            assertEquals(99, GameView.state);
            Game.press(Game.FIRE);
            assertEquals("支付未完成", Game.closeToast());
            assertEquals(99, GameView.state);
            assertTrue(PurchaseScreen.hasRemaining(2));
            assertFalse(GameView.sfxEnabled);
            Game.press(Game.SOFT_RIGHT);
            assertEquals(3, GameView.state);

            // Paid (answered from here): granted, saved as record 3, and not offered again.
            Game.press(Game.FIRE);
            assertEquals(99, GameView.state);
            Game.onUi(new Runnable() {
                public void run() {
                    new PurchaseCallback().onPaymentResult(true);
                }
            });
            assertEquals(3, GameView.state);
            assertEquals("三倍金钱成功", Game.closeToast());
            assertFalse(PurchaseScreen.hasRemaining(2));
            assertTrue(GameView.sfxEnabled);
            RecordStore store = RecordStore.openRecordStore("sg_fj", false);
            assertEquals(0, store.getRecord(3)[2]);
            assertEquals(1, store.getRecord(3)[3]);
            store.closeRecordStore();
            Game.press(Game.FIRE);
            assertEquals(3, GameView.state);
            assertEquals("此功能已经开启", Game.closeToast());
            return null;
        }
    }
}
