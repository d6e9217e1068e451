import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Lost field battles: with flag 287 the revive is offered and, refused, the loss goes on to game
 * over; without it the loss goes there at once. Any key then returns to the title.
 */
public class BattleLossTest {
    @Test
    public void lossOffersReviveThenGameOverToTitle() throws Exception {
        Phone.run(Loss.class);
    }

    /** From the start through the south gate into scene 1, and down its road into the field
     * monster there (the 千年树妖, which a new party cannot beat); auto battle attacks until the
     * hero falls. */
    static void fallInFieldBattle() throws Exception {
        Game.walk(Game.RIGHT, 1);
        Game.walk(Game.DOWN, 11);
        SaveLoadTest.inScene(1);
        Game.walk(Game.DOWN, 13);
        Game.walk(Game.LEFT, 2);
        Game.waitForState(19);
        assertEquals(7, BattleScene.enemyUnits[0].unitType);
        Game.waitForBattleTurn();
        Game.press(48);
    }

    public static class Loss implements Callable {
        public Object call() throws Exception {
            Game.newGame();
            // Flag 287 (the revive offer) is set once the hunter's task is done.
            SceneLoader.flags[287] = 1;
            fallInFieldBattle();
            // The revive is offered for sale.
            Game.waitForState(99);
            assertEquals(5, GameView.battleScreen.currentIndex);
            // Leaving the offer lets the loss go on: game over, any key back to the title.
            Game.press(Game.SOFT_RIGHT);
            Game.waitForState(8);
            assertEquals(-1, BattleScene.battleResult);
            Game.press(Game.FIRE);
            Game.waitForState(2);

            // A new game clears flag 287: the loss goes straight to game over.
            Game.frames(60);
            Game.press(Game.FIRE);
            Game.waitForState(10);
            Game.toField();
            assertEquals(0, SceneLoader.flags[287]);
            fallInFieldBattle();
            Game.waitForState(8);
            Game.press(Game.FIRE);
            Game.waitForState(2);
            return null;
        }
    }
}
