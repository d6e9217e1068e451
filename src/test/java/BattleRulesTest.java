import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The hit rules read the stats that the equipment sums write: crit, combo and counter from the
 * weapon, dodge from the armour; and a soul avatar's drops after the win.
 */
public class BattleRulesTest {
    @Test
    public void gearStatsDriveCritComboCounterDodgeAndAvatarsDrop() throws Exception {
        Phone.run(Rules.class);
    }

    /** Notes the kinds of the numbers on screen until the battle reaches the state. */
    static class Numbers implements Game.Condition {
        final boolean[] seen;
        final int state;

        Numbers(boolean[] seen, int state) {
            this.seen = seen;
            this.state = state;
        }

        public boolean holds() {
            Object[] numbers;
            synchronized (BattleScene.damageTexts) {
                numbers = new Object[BattleScene.damageTexts.size()];
                BattleScene.damageTexts.copyInto(numbers);
            }
            for (int i = 0; i < numbers.length; i++) {
                seen[((int[]) numbers[i])[1]] = true;
            }
            return GameView.state == 19 && GameScreen.battle.state == state
                    && (state != 26 || BattleScene.messageLines != null);
        }
    }

    public static class Rules implements Callable {
        public Object call() throws Exception {
            Game.newGame();
            final Unit hero = GameScreen.players[0];
            Game.onUi(new Runnable() {
                public void run() {
                    // Gear as if souls had been embedded into it: a sword with crit, combo and
                    // counter 100%, clothes with dodge 100%. No monster of the shipped scenes is
                    // a soul avatar (kind 1), the only kind that drops items.
                    hero.equipSlot(new short[]{0, 0, 100, 100, 100, 0, 3}, 0);
                    hero.equipSlot(new short[]{3, 0, 100, 0, 0, 0, 3}, 1);
                    GameScreen.instance.bombs[0][7] = 1;
                }
            });
            assertTrue(hero.critRate >= 100 && hero.hpRecovery >= 100 && hero.mpRecovery >= 100);
            assertTrue(hero.dodgeRate >= 100);

            Game.walk(Game.RIGHT, 1);
            Game.walk(Game.DOWN, 8);
            Game.walk(Game.RIGHT, 3);
            // Numbers shown: 3 a critical hit, 5 a dodge, 6 the combo mark, 7 the counter mark.
            // Each shows for 8 frames; slower frames let the test see every one.
            GameMIDlet.tickRate = 20;
            boolean[] seen = new boolean[8];
            Game.waitFor("the command cross", new Numbers(seen, 2));
            assertEquals("魂之化身", BattleScene.enemyUnits[0].displayName);
            Game.press(48);
            Game.waitFor("the win", new Numbers(seen, 26));
            GameMIDlet.tickRate = 2;
            assertTrue(seen[3]);
            assertTrue(seen[5]);
            assertTrue(seen[6]);
            assertTrue(seen[7]);

            // Each avatar drops a soul.
            int souls = GameScreen.materialBag.size();
            Game.nextMessage();
            assertEquals("获得物品", BattleScene.messageLines[0]);
            assertEquals(BattleScene.enemyUnits.length + 1, BattleScene.messageLines.length);
            assertTrue(GameScreen.materialBag.size() > souls);
            Game.pressUntilState(Game.FIRE, 7);
            return null;
        }
    }
}
