import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Talking to the village's people (J14): dialogue pages, the choice menu the script reads, the
 * toast, once-only events; then the merchant's shop (J31 buy, J32 sell) with the smith's gold.
 */
public class TalkShopTest {
    @Test
    public void talkThenBuyAndSell() throws Exception {
        Phone.run(Play.class);
    }

    public static class Play implements Callable {
        public Object call() throws Exception {
            Game.newGame();
            // The elder stands on (4, 7): the hero walks below him and faces up.
            Game.walk(Game.LEFT, 5);
            Game.walk(Game.UP, 4);
            talk();
            assertEquals(2, GameView.headerIndex);            // portrait head1
            assertEquals("村长", GameView.message);
            Game.pressUntilState(Game.FIRE, 11);
            assertEquals("听", GameView.labels[0]);
            assertEquals(0, GameView.loadStep);
            Game.press(Game.SOFT_RIGHT);                      // his question cannot be cancelled
            assertEquals(11, GameView.state);
            // The second answer: the script reads it as choice 1 and takes its branch.
            Game.press(Game.DOWN);
            assertEquals(1, GameView.loadStep);
            Game.press(Game.FIRE);
            Game.waitForState(10);
            assertEquals("年轻人就是性急。", page());
            // The first time he teaches 御剑术 (skill 3), after the hero's three opening skills,
            // and a toast says so; event 11 is set.
            Game.pressUntilState(Game.FIRE, 7);
            assertEquals("云飞学会了御剑术", Game.closeToast());
            idle();
            assertEquals(1, SceneLoader.flags[11]);
            assertEquals(4, GameScreen.players[0].skillList.length);
            assertEquals(3, GameScreen.players[0].skillList[3][0]);
            // Again, with the first answer: its own words, and no second lesson.
            talk();
            Game.pressUntilState(Game.FIRE, 11);
            Game.press(Game.FIRE);
            Game.waitForState(10);
            assertTrue(page().startsWith("村南有山贼"));
            idle();
            assertEquals(4, GameScreen.players[0].skillList.length);

            // The merchant on (15, 7), with no gold yet: the first item is refused.
            Game.walk(Game.RIGHT, 11);
            Game.press(Game.UP);
            talk();
            Game.pressUntilState(Game.FIRE, 11);
            Game.press(Game.FIRE);                            // 买物品
            Game.waitForState(38);
            assertEquals(4, view().itemList.size());
            Game.press(Game.FIRE);
            assertEquals(39, GameView.state);
            Game.press(Game.FIRE);
            assertEquals(38, GameView.state);
            assertEquals("金钱不足!", Game.closeToast());
            assertEquals(0, GameScreen.gold);
            assertEquals(0, GameScreen.itemBag.size());
            Game.press(Game.SOFT_RIGHT);
            assertEquals(7, GameView.state);
            // The menu may be cancelled: no shop opens.
            talk();
            Game.pressUntilState(Game.FIRE, 11);
            Game.press(Game.SOFT_RIGHT);
            Game.frames(10);
            assertEquals(7, GameView.state);

            // The smith's gift, 500 gold; his own menu is cancelled.
            Game.walk(Game.DOWN, 4);
            Game.press(Game.RIGHT);
            talk();
            Game.pressUntilState(Game.FIRE, 11);
            Game.press(Game.SOFT_RIGHT);
            assertEquals(500, GameScreen.gold);

            // Selling pays half: the smith's 青钢剑 (200) for 100. It was the only piece, so the
            // list is left empty and fire picks nothing.
            Game.walk(Game.UP, 4);
            openShop(4, 57);
            assertEquals(1, view().itemList.size());
            Game.press(Game.FIRE);
            assertEquals(59, GameView.state);
            Game.press(Game.FIRE);
            Game.closeToast();
            assertEquals(57, GameView.state);
            assertEquals(600, GameScreen.gold);
            assertEquals(0, GameScreen.equipBag.size());
            assertEquals(0, view().itemList.size());
            Game.press(Game.FIRE);
            assertEquals(57, GameView.state);
            Game.press(Game.SOFT_RIGHT);
            // Equipment: 布衣 at 150 (the fourth), one piece at a time.
            openShop(1, 38);
            assertEquals(5, view().itemList.size());
            Game.press(Game.DOWN);
            Game.press(Game.DOWN);
            Game.press(Game.DOWN);
            Game.press(Game.FIRE);
            assertEquals(1, view().maxQuantity);
            Game.press(Game.FIRE);
            Game.closeToast();
            assertEquals(450, GameScreen.gold);
            assertEquals(3, ((short[]) GameScreen.equipBag.elementAt(0))[0]);
            Game.press(Game.SOFT_RIGHT);
            // Souls: 攻击精魄 at 100, onto the smith's five.
            openShop(2, 38);
            assertEquals(4, view().itemList.size());
            Game.press(Game.FIRE);
            Game.press(Game.FIRE);
            Game.closeToast();
            assertEquals(350, GameScreen.gold);
            assertEquals(6, ((short[]) GameScreen.materialBag.elementAt(0))[1]);
            Game.press(Game.SOFT_RIGHT);
            // Items: the second one, 清心丹 at 80; up raises the quantity while it is held.
            openShop(0, 38);
            Game.press(Game.DOWN);
            Game.press(Game.FIRE);
            assertEquals(39, GameView.state);
            Game.hold(Game.UP, 1);
            int count = view().buyCount;
            assertTrue(count > 1);
            Game.press(Game.FIRE);
            Game.closeToast();
            assertEquals(350 - 80 * count, GameScreen.gold);
            assertEquals(count, GameScreen.countItem(GameScreen.itemBag, GameScreen.items, 2));
            Game.press(Game.SOFT_RIGHT);
            // Selling all of them at once: up stops at what the bag holds, the last leaves the bag.
            openShop(3, 57);
            Game.press(Game.FIRE);
            assertEquals(count, view().maxQuantity);
            Game.hold(Game.UP, 12);
            assertEquals(count, view().buyCount);
            Game.press(Game.FIRE);
            Game.closeToast();
            assertEquals(350 - 40 * count, GameScreen.gold);
            assertEquals(0, GameScreen.itemBag.size());
            assertEquals(0, view().itemList.size());
            Game.press(Game.SOFT_RIGHT);
            assertEquals(7, GameView.state);
            return null;
        }
    }

    static GameView view() {
        return GameView.instance;
    }

    /** Fire on the person faced: the first page of words. */
    static void talk() throws Exception {
        Game.press(Game.FIRE);
        Game.waitForState(10);
    }

    /** The merchant's menu entry n, which opens the given state. */
    static void openShop(int entry, int state) throws Exception {
        talk();
        Game.pressUntilState(Game.FIRE, 11);
        for (int i = 0; i < entry; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        Game.waitForState(state);
    }

    /**
     * Pages with fire through words and toasts until the hero is back on the map with no script
     * item running (fire is not pressed on the map, where it would talk again).
     */
    static void idle() throws Exception {
        for (int i = 0; GameView.state != 7 || GameView.textBoxOpen || SceneLoader.runningScript != -1; i++) {
            if (i == 400) {
                throw new AssertionError("the scripts did not finish (state " + GameView.state + ")");
            }
            if (GameView.state != 7 || GameView.textBoxOpen) {
                Game.press(Game.FIRE);
            }
            Game.frames(4);
        }
    }

    static String page() {
        return new String(GameView.pageChars[0]);
    }
}
