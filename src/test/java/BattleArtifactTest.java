import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The bandit's scripted battle (no fleeing, a loss goes back to the map): choosing the target,
 * the energy, the artifacts and their refusals, the scripted loss; then fleeing a field battle.
 */
public class BattleArtifactTest {
    @Test
    public void scriptedBattleArtifactsAndFlight() throws Exception {
        Phone.run(Scripted.class);
    }

    /** Opens the artifact list (down) and moves its cursor to the entry. */
    static void artifact(int entry) throws Exception {
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(14, GameScreen.battle.state);
        for (int i = 0; i < entry; i++) {
            Game.press(Game.DOWN);
        }
        assertEquals(entry, GameView.instance.itemCursor);
    }

    public static class Scripted implements Callable {
        public Object call() throws Exception {
            Game.newGame();
            final Unit hero = GameScreen.players[0];
            Game.onUi(new Runnable() {
                public void run() {
                    // No shipped scene gives a battle artifact: 遁地符 (flee), 点金石, 雷神锤 and
                    // 火灵符 are marked owned and equipped as the artifact screen does.
                    int[] kinds = {2, 3, 4, 8};
                    for (int i = 0; i < kinds.length; i++) {
                        ItemTable.slotStates[kinds[i]] = 2;
                        ItemTable.equipItem(kinds[i], i);
                    }
                }
            });

            // The bandit stands below the hero's start; his words end in the scripted battle.
            Game.walk(Game.DOWN, 3);
            Game.press(Game.FIRE);
            Game.pressUntilState(Game.FIRE, 19);
            assertFalse(BattleScene.canFlee);
            assertTrue(BattleScene.playerLost);
            assertEquals(5, BattleScene.enemyUnits[0].unitType);
            assertEquals(3, BattleScene.enemyUnits[1].unitType);
            Game.waitForBattleTurn();
            assertEquals(4, GameScreen.battle.energy);
            // 点金石 costs 5 灵气.
            artifact(1);
            Game.press(Game.FIRE);
            assertEquals("灵气不足！", Game.closeToast());
            Game.press(Game.SOFT_RIGHT);
            Game.waitForBattleTurn(); // the guide's second part opens back at the cross

            // Attack: up and down choose among the live enemies; the hit lands on the chosen one.
            Game.press(Game.FIRE);
            assertEquals(4, GameScreen.battle.state);
            assertEquals(0, GameScreen.battle.selectedIndex);
            Game.press(Game.DOWN);
            assertEquals(1, GameScreen.battle.selectedIndex);
            Game.press(Game.DOWN);
            assertEquals(0, GameScreen.battle.selectedIndex);
            Game.press(Game.UP);
            assertEquals(1, GameScreen.battle.selectedIndex);
            Unit second = BattleScene.enemyUnits[1];
            int hp = second.hp;
            Game.press(Game.FIRE);
            Game.waitForHit(second, hp);
            assertTrue(BattleScene.damageTexts.size() > 0);

            // One more 灵气 a turn. This battle cannot be fled; 点金石 also costs 5000 gold.
            Game.waitForBattleTurn();
            assertEquals(5, GameScreen.battle.energy);
            artifact(0);
            Game.press(Game.FIRE);
            assertEquals("无法逃跑！", Game.closeToast());
            Game.press(Game.DOWN);
            Game.press(Game.FIRE);
            assertEquals("金钱不足!", Game.closeToast());
            assertEquals(5, GameScreen.battle.energy);

            // 雷神锤 (4 灵气): fire stops the rolling digits; the number shown is the damage.
            Game.press(Game.DOWN);
            Game.press(Game.FIRE);
            assertEquals(4, GameScreen.battle.state);
            Unit target = BattleScene.enemyUnits[GameScreen.battle.selectedIndex];
            hp = target.hp;
            Game.press(Game.FIRE);
            assertEquals(1, GameScreen.battle.energy);
            Game.waitFor("the digits", new Game.Condition() {
                public boolean holds() {
                    return GameScreen.battle.state == 23;
                }
            });
            while (GameScreen.battle.state == 23) {
                Game.press(Game.FIRE);
            }
            assertTrue(target.hp < hp);

            // 火灵符 (5 灵气): each press of fire while the spirit burns deals the hero's level.
            Game.waitForBattleTurn();
            GameScreen.battle.energy = 9; // as after more turns
            artifact(3);
            Game.press(Game.FIRE);
            Game.press(Game.FIRE);
            assertEquals(4, GameScreen.battle.energy);
            target = BattleScene.enemyUnits[GameScreen.battle.selectedIndex];
            hp = target.hp;
            Game.waitFor("the spirit", new Game.Condition() {
                public boolean holds() {
                    return GameScreen.battle.state == 22;
                }
            });
            while (GameScreen.battle.state == 22) {
                Game.press(Game.FIRE);
            }
            assertTrue(target.hp < hp);

            // The scripted loss: "战斗失败！", then back to the map with hp and mp restored.
            Game.waitForBattleTurn();
            hero.hp = 1; // the next blow fells him
            Game.press(48);
            Game.waitFor("the loss", new Game.Condition() {
                public boolean holds() {
                    return GameScreen.battle.state == 27 && BattleScene.messageLines != null
                            && "战斗失败！".equals(BattleScene.messageLines[0]);
                }
            });
            assertEquals(-1, BattleScene.battleResult);
            Game.press(Game.FIRE);
            Game.waitForState(10);
            Game.toField();
            assertEquals(hero.hpMax, hero.hp);
            assertEquals(0, SceneLoader.flags[21]);

            // Past the bandit to the field monster: 遁地符 flees back to the map.
            Game.walk(Game.RIGHT, 1);
            Game.walk(Game.DOWN, 5);
            Game.walk(Game.RIGHT, 3);
            int x = Game.hero().pixelX, y = Game.hero().pixelY;
            Game.waitForState(19);
            assertTrue(BattleScene.canFlee);
            Game.waitForBattleTurn();
            artifact(0);
            Game.press(Game.FIRE);
            Game.waitForState(7);
            assertEquals(0, BattleScene.battleResult);
            assertEquals(x, Game.hero().pixelX);
            assertEquals(y, Game.hero().pixelY);
            return null;
        }
    }
}
