/**
 * Common part of the records of the item tables (item.dat, equip.dat, soul.dat, other.dat): the
 * shop and bag screens list any of them through an ItemBase[] by name, description and price.
 */
public class ItemBase {
  String name;
  String description;
  short price;
}
