/**
 * Consumable item, one record of item.dat (GameScreen.loadItemData).
 */
public class Item extends ItemBase {
  // Where the item can be used: 1 only outside battle, 2 only in battle, 0 both.
  byte useScope;
  // Target: 1 one party member, 2 the whole party, 5 a fallen member (BattleScene.targetKind).
  byte target;
  // HP restored: hpAmount plus hpPercent% of hpMax (Unit.useItem, Unit.applyRecovery).
  short hpAmount;
  byte hpPercent;
  // MP restored: mpAmount plus mpPercent% of mpMax.
  short mpAmount;
  byte mpPercent;
  // Effect id run on each target (GameScreen.applyStatusEffect: 1 revive, 9 cure, 10 both); an
  // item with an effect is usable even on a fallen or fully healed member (Unit.canUseItem).
  byte effectId;
}
