/**
 * Equipment, one record of equip.dat (GameScreen.loadEquipData). A bag entry built from it is
 * {id, attack, defense, 0, 0, resist, soulCapacity} (GameScreen.addEquip).
 */
public class EquipData extends ItemBase {
  // Gold for embedding a soul, by quality; the soul's own cost, ItemStats.embedCost,
  // is added to it.
  static short[] embedPrice = { 100, 100, 200, 200, 400 };

  // Quality 0..4: it sets the embedding price and the charge bar of the soul embedding.
  byte quality;
  // Kind: 0, 1 and 5 weapons, 2 and 3 armour, 4 accessory. It picks the body slot (matched
  // against GameData.slotEquipTypes) and the souls that fit (GameView.matchesCategory).
  byte equipType;
  short attack;
  // Defense, accessories only.
  short defense;
  // Resist, accessories only.
  byte resist;
  // Soul capacity (蕴灵).
  short soulCapacity;
}
