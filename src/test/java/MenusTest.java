import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;


import org.junit.Test;

/**
 * The menus the hero opens from the field: status menu, member page, equipment, bag, skills,
 * talents, artifacts and the task list, with the rules they rest on. One game, walked in order.
 */
public class MenusTest {
    @Test
    public void fieldMenus() throws Exception {
        Phone.run(Play.class);
    }

    public static class Play implements Callable {
        public Object call() throws Exception {
            Game.newGame();
            Unit hero = GameScreen.players[0];

            // The hunter, on (3, 13), gives task 0; the elder teaches 御剑术; the smith gives
            // 青钢剑, a soul and 500 gold; the merchant sells 止血草 and 清心丹; past the south
            // gate, the traveller on (10, 8) of scene 1 teaches 回春术 and 灵儿 and 石勇 join.
            Game.walk(Game.LEFT, 5);
            Game.walk(Game.DOWN, 1);
            talkTo(Game.LEFT);
            Game.toField();
            Game.walk(Game.UP, 5);
            talkTo(Game.UP);
            Game.pressUntilState(Game.FIRE, 11);
            Game.toField();
            Game.walk(Game.RIGHT, 11);
            Game.walk(Game.DOWN, 4);
            talkTo(Game.RIGHT);
            Game.pressUntilState(Game.FIRE, 11);
            Game.press(Game.SOFT_RIGHT);
            Game.toField();
            Game.walk(Game.UP, 4);
            talkTo(Game.UP);
            Game.pressUntilState(Game.FIRE, 11);
            Game.press(Game.FIRE);
            Game.waitForState(38);
            buy();
            Game.press(Game.DOWN);
            buy();
            Game.pressUntilState(Game.SOFT_RIGHT, 7);
            Game.frames(10);
            assertEquals(2, GameScreen.itemBag.size());
            Game.walk(Game.LEFT, 5);
            Game.walk(Game.DOWN, 15);
            SaveLoadTest.inScene(1);
            Game.walk(Game.DOWN, 6);
            Game.walk(Game.RIGHT, 2);
            talkTo(Game.RIGHT);
            Game.pressUntilState(Game.FIRE, 11);
            Game.press(Game.DOWN);
            Game.toField();
            assertArrayEquals(new byte[] {0, 1, 2}, GameScreen.party);

            // J28 task list: '*' opens the active tasks with the first one's description.
            Game.press(42);
            Game.waitForState(34);
            assertEquals(1, GameView.instance.viewingRouteList.length);
            assertEquals(GameData.taskTexts[0][1], String.valueOf(GameView.routeDescText[0]));
            Game.press(Game.RIGHT);
            assertNull(GameView.instance.viewingRouteList);
            Game.press(Game.SOFT_RIGHT);
            assertEquals(7, GameView.state);

            // J21 status menu: the cursor wraps over the 8 rows; talents and artifacts are shut.
            Game.press(Game.SOFT_LEFT);
            Game.waitForState(29);
            Game.press(Game.UP);
            assertEquals(7, GameView.instance.menuCursor);
            Game.press(Game.DOWN);
            row(4);
            Game.press(Game.FIRE);
            assertEquals("功能尚未开启", Game.closeToast());
            row(5);
            Game.press(Game.FIRE);
            assertEquals("功能尚未开启", Game.closeToast());
            assertEquals(29, GameView.state);
            row(6);
            Game.press(Game.FIRE);
            assertEquals(34, GameView.state);
            Game.press(Game.SOFT_RIGHT);
            assertEquals(7, GameView.state);
            Game.press(Game.SOFT_LEFT);
            Game.waitForState(29);

            // J22 member page: key 0 goes to the next member, 灵儿, then 石勇, then the hero.
            Game.press(Game.FIRE);
            assertEquals(33, GameView.state);
            Game.press(48);
            assertEquals(1, GameScreen.selectedTeam);
            Game.frames(4);
            Game.press(48);
            assertEquals(2, GameScreen.selectedTeam);
            Game.press(48);
            assertEquals(0, GameScreen.selectedTeam);
            Game.press(Game.SOFT_RIGHT);

            // J23 equipment: the sword fits the hero's weapon slot; equipping raises attack and
            // takes it from the bag, "卸下" gives it back. It does not fit 灵儿's weapon slot.
            row(1);
            Game.press(Game.FIRE);
            assertEquals(30, GameView.state);
            int attack = hero.attack;
            Game.press(Game.FIRE);
            assertEquals(40, GameView.state);
            assertEquals(2, GameView.instance.equipChoices.length);
            Game.press(Game.DOWN);
            Game.press(Game.FIRE);
            assertEquals(30, GameView.state);
            assertEquals(0, hero.slotData[0][0]);
            assertEquals(attack + GameScreen.equips[0].attack, hero.attack);
            assertEquals(0, GameScreen.equipBag.size());
            Game.press(Game.FIRE);
            Game.press(Game.FIRE);
            assertEquals(-1, hero.slotData[0][0]);
            assertEquals(attack, hero.attack);
            assertEquals(1, GameScreen.equipBag.size());
            Game.press(48);
            Game.press(Game.FIRE);
            assertEquals(1, GameView.instance.equipChoices.length);
            Game.press(Game.SOFT_RIGHT);
            Game.press(48);
            Game.press(Game.SOFT_RIGHT);

            // J24 bag: four tabs; an item is refused at full HP; 清心丹 on the last row is used
            // and the cursor stays on the list; 止血草 heals the member picked. Losing HP and MP
            // would need battles.
            row(2);
            Game.press(Game.FIRE);
            assertEquals(31, GameView.state);
            for (int tab = 1; tab <= 4; tab++) {
                Game.press(Game.RIGHT);
                assertEquals(tab % 4, GameView.instance.bagTab);
            }
            assertTrue(GameView.instance.itemList == GameScreen.itemBag);
            Game.press(Game.FIRE);
            assertEquals(49, GameView.state);
            Game.press(Game.FIRE);
            assertEquals("状态已满！", Game.closeToast());
            assertEquals(2, GameScreen.itemBag.size());
            Game.press(Game.SOFT_RIGHT);
            hero.mp = 10;
            Game.press(Game.DOWN);
            Game.press(Game.FIRE);
            Game.press(Game.FIRE);
            assertEquals("使用了清心丹", Game.closeToast());
            assertEquals(31, GameView.state);
            assertEquals(hero.mpMax, hero.mp);
            assertEquals(1, GameScreen.itemBag.size());
            assertEquals(0, GameView.instance.itemCursor);
            // 止血草 on the second member, picked with right.
            Unit second = GameScreen.players[1];
            second.hp = 10;
            Game.press(Game.FIRE);
            Game.press(Game.RIGHT);
            Game.press(Game.FIRE);
            assertEquals("使用了止血草", Game.closeToast());
            assertEquals(Math.min(second.hpMax, 10 + 200 + second.hpMax * 20 / 100), second.hp);
            assertEquals(0, GameScreen.itemBag.size());
            Game.press(Game.FIRE);
            assertEquals(31, GameView.state);
            Game.press(Game.SOFT_RIGHT);

            // J25 skills: the opening skills and 御剑术 are for battle and cannot be cast in the
            // field. The traveller's 回春术: refused on a full-HP member, it heals a hurt one and
            // costs MP, and is refused without MP (draining it would take a dozen casts).
            row(3);
            Game.press(Game.FIRE);
            assertEquals(32, GameView.state);
            Game.press(Game.FIRE);
            assertEquals("无法使用", Game.closeToast());
            for (int i = 0; i < 4; i++) {
                Game.press(Game.DOWN);
            }
            Game.press(Game.FIRE);
            assertEquals(50, GameView.state);
            Game.press(Game.FIRE);
            assertEquals("生命已满！", Game.closeToast());
            assertEquals(hero.mpMax, hero.mp);
            hero.hp = 10;
            Game.press(Game.FIRE);
            assertEquals("使用了回春术", Game.closeToast());
            assertEquals(10 + hero.attack * 80 / 100, hero.hp);
            assertEquals(hero.mpMax - 8, hero.mp);
            hero.mp = 7;
            Game.press(Game.FIRE);
            assertEquals("法力不足！", Game.closeToast());
            assertEquals(10 + hero.attack * 80 / 100, hero.hp);
            Game.press(Game.SOFT_RIGHT);
            Game.press(Game.SOFT_RIGHT);

            // J26 talents (flag 287 comes from the hunter's reward, set here by hand):
            // 回避提升 (column 2, tier 1) costs the one potential point and raises dodge; a second
            // level lacks points; the tier above a talent must be maxed first; a maxed talent
            // takes no more points.
            SceneLoader.flags[287] = 1;
            row(4);
            Game.press(Game.FIRE);
            assertEquals(47, GameView.state);
            assertEquals(1, hero.talentPoints);
            Game.press(Game.RIGHT);
            int dodge = hero.dodgeRate;
            Game.press(Game.FIRE);
            assertEquals(48, GameView.state);
            Game.press(Game.FIRE);
            assertEquals(47, GameView.state);
            assertEquals(1, hero.skillRows[5][1]);
            assertEquals(0, hero.talentPoints);
            assertEquals(dodge + GameScreen.talents[hero.skillRows[5][0]].amountPerLevel, hero.dodgeRate);
            Game.press(Game.FIRE);
            Game.press(Game.FIRE);
            assertEquals("潜力点不足！", Game.closeToast());
            assertEquals(1, hero.skillRows[5][1]);
            hero.talentPoints = 5;
            Game.press(Game.DOWN);
            Game.press(Game.FIRE);
            Game.press(Game.FIRE);
            assertEquals("需要：" + GameScreen.talents[hero.skillRows[5][0]].name + "5级", Game.closeToast());
            assertEquals(0, hero.skillRows[6][1]);
            assertEquals(5, hero.talentPoints);
            Game.press(Game.UP);
            for (int level = 2; level <= 5; level++) {
                Game.press(Game.FIRE);
                Game.press(Game.FIRE);
            }
            assertEquals(5, hero.skillRows[5][1]);
            Game.press(Game.FIRE);
            Game.press(Game.FIRE);
            assertEquals("等级已达最大！", Game.closeToast());
            assertEquals(1, hero.talentPoints);
            Game.press(Game.SOFT_RIGHT);

            // J27 artifacts (flag 6 and the artifact 绿渊, kind 5, also from the hunter's reward):
            // an artifact not owned (kind 6) is refused; kind 5 is equipped, switching on the
            // encounter toggle, and taken off again.
            SceneLoader.flags[6] = 1;
            ItemTable.slotStates[5] = 2;
            row(5);
            Game.press(Game.FIRE);
            assertEquals(55, GameView.state);
            Game.press(Game.FIRE);
            assertEquals(56, GameView.state);
            for (int i = 0; i < 7; i++) {
                Game.press(Game.DOWN);
            }
            Game.press(Game.FIRE);
            assertEquals("需完成剧情获得！", Game.closeToast());
            assertEquals(56, GameView.state);
            Game.press(Game.UP);
            Game.press(Game.FIRE);
            assertEquals("0键开启/关闭遇敌", Game.closeToast());
            assertEquals(55, GameView.state);
            assertEquals(5, ItemTable.equippedSlots[0]);
            assertTrue(ItemTable.encounterToggleEquipped);
            Game.press(Game.FIRE);
            Game.press(Game.FIRE);
            assertEquals(-1, ItemTable.equippedSlots[0]);
            assertEquals(2, ItemTable.slotStates[5]);
            assertTrue(!ItemTable.encounterToggleEquipped);
            // 白芒 (kind 10) in slot 0 and 聚灵盏 (kind 21) in slot 3 both set the battle
            // recovery's mode: taking 聚灵盏 off keeps 白芒's.
            Game.onUi(new Runnable() {
                public void run() {
                    ItemTable.slotStates[10] = 2;
                    ItemTable.slotStates[21] = 2;
                    ItemTable.equipItem(10, 0);
                    ItemTable.equipItem(21, 3);
                }
            });
            Game.press(Game.DOWN);
            Game.press(Game.FIRE);
            Game.press(Game.FIRE);
            assertEquals(-1, ItemTable.equippedSlots[3]);
            assertEquals(2, ItemTable.mode);
            Game.press(Game.UP);
            Game.press(Game.FIRE);
            Game.press(Game.FIRE);
            assertEquals(0, ItemTable.mode);

            // Slots 1 and 2 open only once bought (SMS product 1): leaving the purchase screen
            // with -7 keeps them shut; paid, they open.
            Game.press(Game.LEFT);
            Game.press(Game.FIRE);
            assertEquals(99, GameView.state);
            Game.press(Game.SOFT_RIGHT);
            assertEquals(55, GameView.state);
            Game.press(Game.FIRE);
            assertEquals(99, GameView.state);
            pay();
            Game.press(Game.FIRE);
            assertEquals(56, GameView.state);
            Game.press(Game.SOFT_RIGHT);
            Game.press(Game.SOFT_RIGHT);
            assertEquals(29, GameView.state);

            // Back to the field.
            Game.press(Game.SOFT_RIGHT);
            Game.waitForState(7);

            // Back in the village, the chief's first battle (the guided one) is the hero's alone;
            // the party is whole again after it.
            talkTo(Game.RIGHT);
            Game.pressUntilState(Game.FIRE, 11);
            Game.press(Game.FIRE);
            SaveLoadTest.inScene(0);
            Game.walk(Game.UP, 5);
            talkTo(Game.UP);
            Game.pressUntilState(Game.FIRE, 19);
            Game.waitForBattleTurn();
            assertArrayEquals(new Unit[] {hero}, BattleScene.playerUnits);
            hero.hp = 1;
            Game.pressUntilState(Game.FIRE, 10);
            Game.toField();
            assertArrayEquals(new byte[] {0, 1, 2}, GameScreen.party);
            return null;
        }
    }

    /** Faces the NPC in that direction and starts its words. */
    private static void talkTo(int key) throws Exception {
        Game.press(key);
        Game.press(Game.FIRE);
        Game.waitForState(10);
    }

    /** Buys one of the shop row under the cursor and closes the shop's notice. */
    private static void buy() throws Exception {
        Game.press(Game.FIRE);
        Game.waitForState(39);
        Game.press(Game.FIRE);
        Game.waitForState(38);
        Game.frames(4);
        if (GameView.textBoxOpen) {
            Game.press(Game.FIRE);
        }
        Game.frames(10);
    }

    /** Presses down in the status menu until the row is selected. */
    private static void row(int row) throws Exception {
        for (int i = 0; GameView.instance.menuCursor != row; i++) {
            if (i == 8 || GameView.state != 29) {
                throw new AssertionError("row " + row + " not reached (state " + GameView.state + ")");
            }
            Game.press(Game.DOWN);
        }
    }

    /** Answers the SMS payment in progress as paid (only test code may). */
    private static void pay() throws Exception {
        Game.onUi(new Runnable() {
            public void run() {
                new PurchaseCallback().onPaymentResult(true);
            }
        });
        Game.frames(4);
        if (GameView.textBoxOpen) {
            Game.press(Game.FIRE);
        }
        Game.frames(10);
    }
}
