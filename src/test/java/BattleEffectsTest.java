import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * What skills and artifacts do once chosen (in the bandit's battle): 御剑术 hits with its
 * animation and, with a poison talent, poisons; the poison bites on the victim's turn; 万剑诀 hits
 * every enemy; 乾坤镜's roll and 点金石 strike and end the turn.
 */
public class BattleEffectsTest {
    @Test
    public void skillAndArtifactEffects() throws Exception {
        Phone.run(Effects.class);
    }

    public static class Effects implements Callable {
        public Object call() throws Exception {
            Game.newGame();
            final Unit hero = GameScreen.players[0];
            Game.onUi(new Runnable() {
                public void run() {
                    // After the three opening skills: 御剑术 (the elder's lesson) raised by a poison
                    // talent (kind 1, 100%), 万剑诀 (the hero's last talent), and two battle
                    // artifacts, none of which the shipped scenes give this early; and the 5000
                    // gold that 点金石 costs.
                    hero.learnSkill((byte) 3);
                    hero.skillList[3][2] = 1;
                    hero.skillList[3][3] = 100;
                    hero.learnSkill((byte) 5);
                    int[] kinds = {6, 3};
                    for (int i = 0; i < kinds.length; i++) {
                        ItemTable.slotStates[kinds[i]] = 2;
                        ItemTable.equipItem(kinds[i], i);
                    }
                    GameScreen.gold = 5000;
                }
            });
            Game.walk(Game.DOWN, 3);
            Game.press(Game.FIRE);
            Game.pressUntilState(Game.FIRE, 19);
            final Unit bandit = BattleScene.enemyUnits[0];
            Unit other = BattleScene.enemyUnits[1];

            // 御剑术 on the bandit: damage, its animation, and the poison.
            Game.waitForBattleTurn();
            Game.press(Game.LEFT);
            Game.press(Game.FIRE);
            for (int i = 0; i < 3; i++) {
                Game.press(Game.DOWN);
            }
            Game.press(Game.FIRE);
            int hp = bandit.hp;
            Game.press(Game.FIRE);
            Game.waitFor("the animation", new Game.Condition() {
                public boolean holds() {
                    return GameScreen.instance.effectCount > 0;
                }
            });
            Game.waitForHit(bandit, hp);
            Game.waitFor("the poison", new Game.Condition() {
                public boolean holds() {
                    return bandit.statusTimers[0][0] > 0;
                }
            });
            // On his turn the poison takes its share of his hp, and its timer runs one turn down.
            hp = bandit.hp;
            Game.waitForHit(bandit, hp);

            // 万剑诀 hits both enemies.
            Game.waitForBattleTurn();
            assertEquals(3, bandit.statusTimers[0][0]);
            hp = bandit.hp;
            int otherHp = other.hp;
            Game.press(Game.LEFT);
            Game.press(Game.FIRE);
            for (int i = 0; i < 4; i++) {
                Game.press(Game.DOWN);
            }
            Game.press(Game.FIRE);
            Game.press(Game.FIRE);
            Game.waitForHit(bandit, hp);
            Game.waitForHit(other, otherHp);

            // 乾坤镜 (6 灵气): the roll strikes every enemy (it aims as skill 2 does), then the
            // enemies' turn comes. They are whole again, as at the start, so that the chief lives.
            Game.waitForBattleTurn();
            assertEquals(6, GameScreen.battle.energy);
            bandit.hp = bandit.hpMax;
            other.hp = other.hpMax;
            Game.press(Game.DOWN);
            Game.press(Game.FIRE);
            Game.press(Game.FIRE);
            Game.press(Game.FIRE);
            Game.waitForHit(bandit, bandit.hpMax);
            Game.waitForHit(other, other.hpMax);
            Game.waitForBattleTurn();

            // 点金石 (5 灵气, 5000 gold) strikes every enemy: here the last blow.
            GameScreen.battle.energy = 9; // as after more turns
            Game.press(Game.DOWN);
            Game.press(Game.FIRE);
            Game.press(Game.DOWN);
            Game.press(Game.FIRE);
            Game.press(Game.FIRE);
            assertEquals(0, GameScreen.gold);
            Game.waitFor("the win", new Game.Condition() {
                public boolean holds() {
                    return GameScreen.battle.state == 26;
                }
            });
            assertTrue(hero.hp > 0);
            return null;
        }
    }
}
