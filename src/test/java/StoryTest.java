import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Scene 0's story and what it opens: the gift timer (J16), the hunter's task, the bandit's
 * scripted battle with its battle guide, lost and won, the talent and artifact guides (J18), the
 * no-encounter artifact (J17); then the gates between the scenes (J12), the traveller and the
 * ending (J19).
 */
public class StoryTest {
    @Test
    public void storyToTheEnding() throws Exception {
        Phone.run(Play.class);
    }

    /** Waits for the command cross with the battle guide open over it. */
    static void waitForGuideAtCross() throws Exception {
        Game.waitFor("the guide at the command cross", new Game.Condition() {
            public boolean holds() {
                return GameScreen.battle.state == 2 && GameView.instance.scriptRunning;
            }
        });
    }

    public static class Play implements Callable {
        public Object call() throws Exception {
            Game.newGame();
            // The field timer runs down to 00:00: a toast, and key 3 opens the gift board; fire
            // takes the gift in the box picked, any key then closes the board.
            Game.waitFor("the gift", new Game.Condition() {
                public boolean holds() {
                    return GameScreen.giftReady;
                }
            });
            assertEquals("按3号键领取礼物", Game.closeToast());
            Game.press(51);
            assertTrue(GameView.dialogOpen);
            assertFalse(GameScreen.giftReady);
            Game.press(Game.RIGHT);
            assertEquals(1, GameView.instance.pageNumber);
            int gold = GameScreen.gold;
            int exp = GameScreen.players[0].experience;
            Game.press(Game.FIRE);
            assertTrue(GameView.hintVisible);
            assertTrue(GameScreen.gold > gold || GameScreen.players[0].experience > exp
                    || GameScreen.itemBag.size() > 0);
            Game.press(Game.FIRE);
            Game.waitFor("the board to close", new Game.Condition() {
                public boolean holds() {
                    return !GameView.dialogOpen;
                }
            });
            Game.frames(20);
            assertFalse(GameScreen.giftReady);
            // The next gift's notice would come up in the middle of a later walk and take its key.
            GameScreen.showTimer = false;

            // The hunter on (3, 13) gives the task; the task list ('*') shows it.
            Game.walk(Game.DOWN, 1);
            Game.walk(Game.LEFT, 5);
            TalkShopTest.talk();
            TalkShopTest.idle();
            assertEquals(1, SceneLoader.flags[20]);
            assertEquals(0, GameScreen.consumedNpcItems[0]);
            Game.press(42);
            Game.waitForState(34);
            assertEquals(0, GameView.instance.viewingRouteList[0]);
            Game.press(Game.SOFT_RIGHT);
            assertEquals(7, GameView.state);

            // The bandit chief on (9, 16): a battle with no way out. His script asks for the
            // battle guide (the first time only), run to its end: its words are paged with fire,
            // its keys press themselves. At the first command turn it casts the hero's third
            // opening skill, 幻月斩, on both enemies; at the next it opens the skill list on
            // 幻月斩, cooling down (the hourglass), and fire then takes another skill.
            Game.walk(Game.RIGHT, 5);
            Game.walk(Game.DOWN, 2);
            TalkShopTest.talk();
            Game.pressUntilState(Game.FIRE, 19);
            assertFalse(BattleScene.canFlee);
            assertEquals(2, BattleScene.enemyUnits.length);
            Unit hero = GameScreen.players[0];
            assertEquals(15, hero.skillList[2][0]);
            waitForGuideAtCross();
            assertEquals(2, GameView.tutorialStep);
            runGuide();
            assertEquals(3, hero.skillList[2][1]);
            assertEquals(hero.mpMax - 20, hero.mp);
            Game.waitForHit(BattleScene.enemyUnits[0], BattleScene.enemyUnits[0].hpMax);
            Game.waitForHit(BattleScene.enemyUnits[1], BattleScene.enemyUnits[1].hpMax);
            waitForGuideAtCross();
            assertEquals(-1, GameView.tutorialStep);
            runGuide();
            assertEquals(10, GameScreen.battle.state);
            assertEquals(2, GameView.instance.skillCursor);
            assertEquals(2, hero.skillList[2][1]);
            Game.press(Game.FIRE);
            assertEquals("剩余2回合！", Game.closeToast());
            Game.press(Game.UP);
            Game.press(Game.FIRE);
            assertEquals(4, GameScreen.battle.state);
            int mp = hero.mp;
            Game.press(Game.FIRE);
            assertEquals(mp - 12, hero.mp);
            // Lost (the hero is left 1 HP: at full strength he beats the chief), it is back to the
            // map and the chief's mocking words; he stays.
            Game.waitForBattleTurn();
            hero.hp = 1;
            Game.pressUntilState(Game.FIRE, 10);
            assertEquals(-1, BattleScene.battleResult);
            assertEquals("哈哈，回去再练几年吧！", TalkShopTest.page());
            TalkShopTest.idle();
            assertEquals(0, SceneLoader.flags[21]);
            assertTrue(GameScreen.npcs[5].drawEnabled);
            // Won (the loss healed the hero), with no guide now and with 灵虚塔 (kind 9) equipped
            // as the artifact screen does: an attack strikes both enemies. The token, and he is
            // gone for good.
            assertEquals(hero.hpMax, hero.hp);
            Game.onUi(new Runnable() {
                public void run() {
                    ItemTable.slotStates[9] = 2;
                    ItemTable.equipItem(9, 0);
                }
            });
            TalkShopTest.talk();
            Game.pressUntilState(Game.FIRE, 19);
            Game.waitFor("the command cross", new Game.Condition() {
                public boolean holds() {
                    return GameScreen.battle.state == 2;
                }
            });
            assertFalse(GameView.instance.scriptRunning);
            Game.press(Game.FIRE);
            Game.press(Game.FIRE);
            Game.waitForHit(BattleScene.enemyUnits[0], BattleScene.enemyUnits[0].hpMax);
            Game.waitForHit(BattleScene.enemyUnits[1], BattleScene.enemyUnits[1].hpMax);
            Game.pressUntilState(Game.FIRE, 10);
            assertEquals(1, BattleScene.battleResult);
            assertEquals("好汉饶命，令牌给你！", TalkShopTest.page());
            TalkShopTest.idle();
            assertEquals(1, SceneLoader.flags[21]);
            assertFalse(GameScreen.npcs[5].drawEnabled);
            assertEquals(1, GameScreen.countItem(GameScreen.plotItemBag, GameScreen.others, 0));

            // The hunter takes the token: task 0 finished, task 1 given, 300 gold, two 还魂香,
            // talents and artifacts opened, the 绿渊 artifact.
            Game.walk(Game.UP, 2);
            Game.walk(Game.LEFT, 5);
            gold = GameScreen.gold;
            TalkShopTest.talk();
            TalkShopTest.idle();
            assertEquals(2, SceneLoader.flags[20]);
            assertEquals(0, GameScreen.plotItemBag.size());
            assertEquals(1, GameScreen.consumedNpcItems.length);
            assertEquals(1, GameScreen.consumedNpcItems[0]);
            assertEquals(0, GameScreen.consumedNpcMaterials[0]);
            assertEquals(gold + 300, GameScreen.gold);
            assertEquals(2, GameScreen.countItem(GameScreen.itemBag, GameScreen.items, 9));
            assertEquals(1, SceneLoader.flags[287]);
            assertEquals(1, SceneLoader.flags[6]);
            assertEquals(2, ItemTable.slotStates[5]);

            // Talents (status menu row 4) and artifacts (row 5): '*' starts each guide.
            Game.press(Game.SOFT_LEFT);
            Game.waitForState(29);
            for (int i = 0; i < 4; i++) {
                Game.press(Game.DOWN);
            }
            Game.press(Game.FIRE);
            assertEquals(47, GameView.state);
            guide(GameView.instance.introScript);
            // Stopped again once it blinks a frame round a talent, it leaves no frame to the
            // artifact guide.
            Game.press(42);
            for (int i = 0; GameView.instance.highlightX == -1; i++) {
                assertTrue(i < 500);
                if (GameView.instance.textActive) {
                    Game.press(Game.FIRE);
                } else {
                    Game.frames(1);
                }
            }
            Game.press(Game.SOFT_RIGHT);
            Game.press(Game.SOFT_RIGHT);
            assertEquals(29, GameView.state);
            Game.press(Game.DOWN);
            Game.press(Game.FIRE);
            assertEquals(55, GameView.state);
            guide(GameView.instance.scriptEquip);
            assertEquals(-1, GameView.instance.highlightX);
            // The 绿渊 (kind 5, row 6) into slot 0: no encounters from now on, key 0 toggles.
            Game.press(Game.FIRE);
            assertEquals(56, GameView.state);
            for (int i = 0; i < 6; i++) {
                Game.press(Game.DOWN);
            }
            Game.press(Game.FIRE);
            assertEquals(55, GameView.state);
            assertEquals(5, ItemTable.equippedSlots[0]);
            assertTrue(GameScreen.bombVisible);
            Game.closeToast();
            Game.press(Game.SOFT_RIGHT);
            Game.pressUntilState(Game.SOFT_RIGHT, 7);

            // Past the fence to the field monster's row: while it is on the monster ignores the
            // hero; key 0 turns it off, and the monster catches him.
            Game.walk(Game.RIGHT, 5);
            Game.walk(Game.DOWN, 7);
            Game.walk(Game.RIGHT, 3);
            Game.frames(150);
            assertEquals(7, GameView.state);
            assertTrue(GameScreen.instance.bombs[0][3] < 2);
            Game.press(48);
            assertFalse(GameScreen.bombVisible);
            assertEquals("不遇敌关闭", Game.closeToast());
            Game.waitForState(19);
            Game.pressUntilState(Game.FIRE, 7);
            assertEquals(1, BattleScene.battleResult);

            // The south gate (row 23) leads to scene 1, onto (7, 2) facing down, with its music.
            Game.walk(Game.LEFT, 3);
            Game.walk(Game.DOWN, 3);
            Game.waitForState(14);
            Game.waitForState(7);
            assertEquals(1, GameScreen.sceneToLoad);
            assertEquals(7 * 16, Game.hero().pixelX);
            assertEquals(3 * 16, Game.hero().pixelY);
            assertEquals(2, Game.hero().direction);
            assertEquals(2, GameMap.pauseTicks);
            // Its north gate leads back, onto (9, 22) facing up.
            Game.walk(Game.UP, 2);
            Game.waitForState(14);
            Game.waitForState(7);
            assertEquals(0, GameScreen.sceneToLoad);
            assertEquals(9 * 16, Game.hero().pixelX);
            assertEquals(23 * 16, Game.hero().pixelY);
            assertEquals(1, GameMap.pauseTicks);
            assertFalse(GameScreen.npcs[5].drawEnabled);      // the loading item hides the chief
            Game.walk(Game.DOWN, 1);
            Game.waitForState(14);
            Game.waitForState(7);
            assertEquals(1, GameScreen.sceneToLoad);

            // The traveller on (10, 8): back to the village ...
            Game.walk(Game.DOWN, 6);
            Game.walk(Game.RIGHT, 2);
            TalkShopTest.talk();
            Game.pressUntilState(Game.FIRE, 11);
            Game.press(Game.FIRE);
            Game.waitForState(14);
            Game.waitForState(7);
            assertEquals(0, GameScreen.sceneToLoad);
            assertEquals(9 * 16, Game.hero().pixelX);
            Game.walk(Game.DOWN, 1);
            Game.waitForState(14);
            Game.waitForState(7);
            // ... or on: the task done, a closing narration (the left soft key skips it once it
            // has run), then the ending "全剧终" and the title menu.
            Game.walk(Game.DOWN, 6);
            Game.walk(Game.RIGHT, 2);
            TalkShopTest.talk();
            Game.pressUntilState(Game.FIRE, 11);
            Game.press(Game.DOWN);
            Game.press(Game.FIRE);
            Game.waitForState(25);
            assertTrue(GameView.messageLines[0].startsWith("云飞告别了行者"));
            Game.waitFor("the skip label", new Game.Condition() {
                public boolean holds() {
                    return GameView.autoSkip;
                }
            });
            Game.press(Game.SOFT_LEFT);
            Game.waitForState(16);
            Game.waitForState(2); // by way of 18, which lasts six frames
            return null;
        }
    }

    /** Pages the running battle guide's words with fire until it has pressed its last key. */
    static void runGuide() throws Exception {
        for (int i = 0; GameView.instance.scriptRunning; i++) {
            if (i == 2000) {
                throw new AssertionError("the guide did not end");
            }
            if (GameView.instance.textActive) {
                Game.press(Game.FIRE);
            } else {
                Game.frames(1);
            }
        }
    }

    /** '*' starts the guide (the given table); fire moves its words on, the right soft key stops it. */
    static void guide(short[][] table) throws Exception {
        final GameView view = GameView.instance;
        int state = GameView.state;
        Game.press(42);
        assertTrue(view.scriptRunning);
        assertTrue(view.activeScript == table);
        Game.waitFor("the guide's words", new Game.Condition() {
            public boolean holds() {
                return view.textActive;
            }
        });
        // Fire fills the page, then turns it (or ends the words, and the guide goes on).
        int step = view.scriptStep;
        for (int i = 0; i < 8 && view.scriptStep == step && GameView.pageStart == 0; i++) {
            Game.press(Game.FIRE);
        }
        assertTrue(view.scriptStep > step || GameView.pageStart > 0);
        Game.press(Game.SOFT_RIGHT);
        assertFalse(view.scriptRunning);
        assertEquals(state, GameView.state);
    }
}
