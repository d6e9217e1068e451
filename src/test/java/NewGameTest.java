import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void newGameWalksTalksAndWinsAFieldBattle() throws Exception {
        Phone.run(Play.class);
    }

    public static class Play implements Callable {
        public Object call() throws Exception {
            Game.newGame();
            SpriteActor hero = Game.hero();
            // The hero starts on tile (9, 12) of the village and walks with the arrow keys.
            assertEquals(9 * 16, hero.pixelX);
            Game.walk(Game.LEFT, 3);
            assertEquals(6 * 16, hero.pixelX);
            Game.walk(Game.UP, 4);
            // The village wall stops him at column 1.
            Game.hold(Game.LEFT, 80);
            assertEquals(16, hero.pixelX);

            // Fire beside the elder, on (4, 7), opens his words; fire pages through them.
            Game.walk(Game.RIGHT, 3);
            Game.press(Game.UP);
            assertEquals(7, GameView.state);
            Game.press(Game.FIRE);
            assertEquals(10, GameView.state);
            Game.pressUntilState(Game.FIRE, 11);
            Game.toField();

            // Down through the fence to the field monster's row: it catches the hero.
            Game.walk(Game.RIGHT, 6);
            Game.walk(Game.DOWN, 12);
            Game.walk(Game.RIGHT, 3);
            Game.waitForState(19);
            int gold = GameScreen.gold;
            // Attacking wins the battle; the reward is given and the hero is back on the map.
            Game.pressUntilState(Game.FIRE, 7);
            assertEquals(1, BattleScene.battleResult);
            assertTrue(GameScreen.gold > gold);
            return null;
        }
    }
}
