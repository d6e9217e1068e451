import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/** A field battle: shop, item and skill commands, auto battle, the win and the way back to the map. */
public class BattleTest {
    @Test
    public void fieldBattleCommandsAutoBattleAndWin() throws Exception {
        Phone.run(Field.class);
    }

    public static class Field implements Callable {
        public Object call() throws Exception {
            Game.newGame();
            // The elder teaches 御剑术; the smith gives 500 gold.
            Game.walk(Game.LEFT, 3);
            Game.walk(Game.UP, 4);
            Game.walk(Game.LEFT, 2);
            Game.press(Game.UP);
            Game.press(Game.FIRE);
            Game.pressUntilState(Game.FIRE, 11);
            Game.toField();
            Game.walk(Game.RIGHT, 11);
            Game.walk(Game.DOWN, 4);
            Game.press(Game.RIGHT);
            Game.press(Game.FIRE);
            Game.pressUntilState(Game.FIRE, 11);
            Game.press(Game.SOFT_RIGHT);
            Game.toField();
            assertEquals(500, GameScreen.gold);
            final Unit hero = GameScreen.players[0];
            Game.onUi(new Runnable() {
                public void run() {
                    // 万剑诀 comes from the hero's last talent and 潜能果 from no shop: both only
                    // after the first task.
                    hero.learnSkill((byte) 5);
                    GameScreen.addItem(GameScreen.itemBag, GameScreen.items, 11, 1, false);
                }
            });

            // Down through the fence to the field monster's row: it catches the hero at rest.
            Game.walk(Game.LEFT, 5);
            Game.walk(Game.DOWN, 8);
            Game.walk(Game.RIGHT, 3);
            int x = Game.hero().pixelX, y = Game.hero().pixelY;
            Game.waitForState(19);
            // The enemies come from the scene's list (fighters 3 and 4).
            for (int i = 0; i < BattleScene.enemyUnits.length; i++) {
                Unit e = BattleScene.enemyUnits[i];
                assertTrue(e.unitType == 3 || e.unitType == 4);
            }
            Game.waitForBattleTurn();

            // Shop (up): items 0..10 at 125%; a quantity beyond the gold is refused.
            Game.press(Game.UP);
            Game.press(Game.FIRE);
            assertEquals(12, GameScreen.battle.state);
            assertEquals(11, GameView.instance.itemList.size());
            Game.press(Game.FIRE);
            assertEquals(13, GameScreen.battle.state);
            assertEquals(1, GameView.instance.buyCount);
            Game.hold(Game.UP, 40);
            int many = GameView.instance.buyCount;
            assertTrue(many * 50 * 125 / 100 > 500);
            Game.press(Game.FIRE);
            assertEquals("金钱不足!", Game.closeToast());
            assertEquals(500, GameScreen.gold);
            assertEquals(12, GameScreen.battle.state);
            Game.press(Game.FIRE);
            Game.hold(Game.UP, 6);
            int up = GameView.instance.buyCount;
            Game.press(Game.DOWN);
            int count = GameView.instance.buyCount;
            assertTrue(up > 1 && count < up && count > 0);
            Game.press(Game.FIRE);
            Game.closeToast();
            assertEquals(500 - count * 50 * 125 / 100, GameScreen.gold);
            assertEquals(count, GameScreen.countItem(GameScreen.itemBag, GameScreen.items, 0));
            Game.press(Game.SOFT_RIGHT);
            assertEquals(2, GameScreen.battle.state);

            // Item (right): 潜能果 is for the field only; the herb is refused at full health,
            // heals when hurt, and is used up.
            Game.press(Game.RIGHT);
            Game.press(Game.FIRE);
            assertEquals(7, GameScreen.battle.state);
            Game.press(Game.FIRE);
            assertEquals("战斗中无法使用！", Game.closeToast());
            Game.press(Game.DOWN);
            Game.press(Game.FIRE);
            assertEquals(4, GameScreen.battle.state);
            hero.hp = hero.hpMax;
            Game.press(Game.FIRE);
            assertEquals("状态已满！", Game.closeToast());
            assertEquals(count, GameScreen.countItem(GameScreen.itemBag, GameScreen.items, 0));
            hero.hp = 100; // hurt, as after a few blows
            Game.press(Game.FIRE);
            Game.waitFor("the herb", new Game.Condition() {
                public boolean holds() {
                    return hero.hp > 100;
                }
            });
            assertEquals(count - 1, GameScreen.countItem(GameScreen.itemBag, GameScreen.items, 0));

            // Skill (left): too little MP is refused; the cost and the cooldown are charged; a
            // skill still cooling down is refused.
            Game.waitForBattleTurn();
            int mp = hero.mp;
            hero.mp = 5; // as after many casts
            Game.press(Game.LEFT);
            Game.press(Game.FIRE);
            assertEquals(10, GameScreen.battle.state);
            Game.press(Game.FIRE);
            assertEquals("灵力不足！", Game.closeToast());
            hero.mp = mp;
            for (int i = 0; i < 4; i++) { // past the three opening skills and 御剑术
                Game.press(Game.DOWN);
            }
            Game.press(Game.FIRE);
            assertEquals(4, GameScreen.battle.state);
            Game.press(Game.FIRE);
            assertEquals(mp - 25, hero.mp);
            Game.waitForBattleTurn();
            assertEquals(1, hero.skillList[4][1]);
            Game.press(Game.LEFT);
            Game.press(Game.FIRE);
            for (int i = 0; i < 4; i++) {
                Game.press(Game.DOWN);
            }
            Game.press(Game.FIRE);
            assertEquals("剩余1回合！", Game.closeToast());
            Game.press(Game.SOFT_RIGHT);
            assertEquals(2, GameScreen.battle.state);

            // Key 0 turns auto battle on: the hero attacks by himself until the fight is won.
            int gold = GameScreen.gold, exp = hero.experience;
            final Unit target = BattleScene.enemyUnits[0];
            final int hp = target.hp;
            Game.press(48);
            assertTrue(BattleScene.autoBattle);
            Game.waitFor("an attack", new Game.Condition() {
                public boolean holds() {
                    return target.hp < hp;
                }
            });
            Game.waitFor("the win", new Game.Condition() {
                public boolean holds() {
                    return GameScreen.battle.state == 26 && BattleScene.messageLines != null;
                }
            });
            // The win: exp and gold given, then the level up (a field monster drops nothing).
            assertEquals(1, BattleScene.battleResult);
            assertEquals("战斗胜利", BattleScene.messageLines[0]);
            assertEquals("经验奖励：" + (hero.experience - exp), BattleScene.messageLines[1]);
            assertEquals("金钱奖励：" + (GameScreen.gold - gold), BattleScene.messageLines[2]);
            assertTrue(GameScreen.gold > gold);
            Game.nextMessage();
            assertEquals("云飞升到4级", BattleScene.messageLines[0]);
            assertEquals(4, hero.level);
            // Back on the map where he was caught; the monster is gone.
            Game.pressUntilState(Game.FIRE, 7);
            assertEquals(x, Game.hero().pixelX);
            assertEquals(y, Game.hero().pixelY);
            Game.frames(2); // the caught monster is put away on the field's next frame
            assertEquals(4, GameScreen.instance.bombs[0][3]);
            return null;
        }
    }
}
