/**
 * Consumable item, one record of item.dat (GameScreen.loadItemData).
 */
public class Item extends ItemBase {
  // Where the item can be used: 1 only outside battle, 2 only in battle, 0 both.
  byte kind;
  // Target: 1 one party member, 2 the whole party, 5 a fallen member (BattleScene.targetSide).
  byte subKind;
  // HP restored: value plus flags percent of hpMax (Unit.useItem, Unit.applyRecovery).
  short value;
  byte flags;
  // MP restored: amount plus rarity percent of mpMax.
  short amount;
  byte rarity;
  // Effect id run on each target (GameScreen.applyStatusEffect: 1 revive, 9 cure, 10 both); an
  // item with an effect is usable even on a fallen or fully healed member (Unit.canUseItem).
  byte slot;
}
