import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The smith's gift, soul synthesis (J33), soul embedding (J34) and the embedding guide (J18).
 */
public class SmithTest {
    @Test
    public void synthesisAndEmbedding() throws Exception {
        Phone.run(Play.class);
    }

    public static class Play implements Callable {
        public Object call() throws Exception {
            Game.newGame();
            // The smith on (16, 12): five 攻击精魄, the 青钢剑 and 500 gold, then his menu.
            Game.walk(Game.RIGHT, 6);
            TalkShopTest.talk();
            Game.pressUntilState(Game.FIRE, 11);
            assertEquals(500, GameScreen.gold);
            assertEquals(1, SceneLoader.flags[12]);
            short[] souls = (short[]) GameScreen.materialBag.elementAt(0);
            assertEquals(5, souls[1]);
            // A 防御精魄 (it fits no weapon) and a 攻击精魄 of the top level 2, which would take
            // two lucky syntheses of nine souls bought for 900 gold.
            GameScreen.addMaterial(1, 0, 0, 1, false);
            GameScreen.addMaterial(0, 2, 0, 1, false);

            // Synthesis: three equal souls and 50 gold; half the time it fails, and the three
            // are used up either way.
            Game.press(Game.FIRE);
            Game.waitForState(60);
            Game.press(Game.FIRE);
            assertEquals(61, GameView.state);
            assertEquals(50, view().costGold);
            Game.press(Game.FIRE);
            assertEquals(60, GameView.state);
            String toast = Game.closeToast();
            boolean made = toast.equals("合成成功");
            assertTrue(made || toast.equals("合成失败"));
            assertEquals(450, GameScreen.gold);
            assertEquals(2, souls[1]);
            assertEquals(made ? 4 : 3, GameScreen.materialBag.size());
            // Two are not enough, and level 2 is the top: both refused, for nothing.
            Game.press(Game.FIRE);
            assertEquals("需要数量：3", Game.closeToast());
            Game.press(Game.DOWN);
            Game.press(Game.DOWN);
            Game.press(Game.FIRE);
            assertEquals("已达最高级！", Game.closeToast());
            assertEquals(60, GameView.state);
            assertEquals(450, GameScreen.gold);
            assertEquals(2, souls[1]);
            Game.press(Game.SOFT_RIGHT);

            // Embedding: the guide ('*') first; fire moves its words on, the right soft key
            // stops it. The gift given, the smith has only his menu.
            Game.press(Game.FIRE);
            Game.waitForState(11);
            Game.press(Game.DOWN);
            Game.press(Game.FIRE);
            Game.waitForState(51);
            StoryTest.guide(view().creditsScript);
            // Before it, the bags were sorted by id: the 防御精魄 (id 1) now follows the 攻击精魄.
            assertEquals(1, ((short[]) GameScreen.materialBag.lastElement())[0]);

            // The equipment: the 青钢剑, the only piece.
            Game.press(Game.FIRE);
            assertEquals(53, GameView.state);
            Game.press(Game.FIRE);
            assertEquals(0, GameView.chosenEquip);
            // The soul: only those that fit a weapon are listed, the 防御精魄 is not.
            Game.press(Game.RIGHT);
            Game.press(Game.FIRE);
            assertEquals(54, GameView.state);
            short[] fit = view().soulChoices;
            for (int i = 0; i < fit.length; i++) {
                assertEquals(0, ((short[]) GameScreen.materialBag.elementAt(fit[i]))[0]);
            }
            assertEquals(made ? 3 : 2, fit.length);
            Game.press(Game.FIRE);
            assertEquals(0, GameView.chosenSoul);
            // The price: 100 for a quality-0 piece and 10 for a tier-0 soul.
            Game.press(Game.DOWN);
            Game.press(Game.FIRE);
            assertEquals(52, GameView.state);
            assertEquals(110, view().costGold);
            // Confirmed, the bar charges; fire lets it go.
            Game.press(Game.FIRE);
            assertEquals(51, GameView.state);
            assertTrue(GameView.charging);
            Game.waitFor("the charge", new Game.Condition() {
                public boolean holds() {
                    return GameView.chargeTime >= 50;
                }
            });
            Game.press(Game.FIRE);
            assertFalse(GameView.charging);
            // The sword's attack slot gains the soul's 5; its 20 蕴灵 lose the soul's 5 and at
            // most 2 more for a charge let go away from 60. Gold and one soul are spent.
            short[] sword = (short[]) GameScreen.equipBag.elementAt(0);
            assertEquals(17, sword[1]);
            assertTrue(sword[6] >= 13 && sword[6] <= 15);
            assertEquals(340, GameScreen.gold);
            assertEquals(1, souls[1]);
            Game.closeToast();
            Game.press(Game.SOFT_RIGHT);
            assertEquals(7, GameView.state);
            return null;
        }
    }

    static GameView view() {
        return GameView.instance;
    }
}
