/**
 * 装备附加属性
 */
public class ItemStats extends ItemBase{

  /**
   * Indexed by soulKind, in the same order as the STAT_ constants below, so STAT_CRIT (4) picks
   * the fifth name.
   */
  static String[] STAT_NAMES = {
    "攻击", "防御", "生命", "灵力", "暴击", "回避", "连击", "吸血", "反击", "反弹", "抗性"
  };
  static short[] embedCost = { 10, 200, 500 };
  /**
   * Indexed by tier; computeValue divides by 5, so tier 0 keeps power, tier 1 gives six times it
   * and tier 2 ten times.
   */
  static byte[] TIER_RATES = { 5, 30, 50 };
  static byte[] COST_PERCENT = {100, 80, 60, 0};


  static final byte STAT_ATTACK = 0;
  static final byte STAT_DEFENSE = 1;
  static final byte STAT_LIFE = 2;
  static final byte STAT_SPIRIT = 3;
  static final byte STAT_CRIT = 4;
  static final byte STAT_DODGE = 5;
  static final byte STAT_COMBO = 6;
  static final byte STAT_VAMPIRE = 7;
  static final byte STAT_COUNTER = 8;
  static final byte STAT_REFLECT = 9;
  static final byte STAT_RESIST = 10;

  byte soulKind;
  short power;
  byte tier;

  /**
   * Uses the tier argument, not stats.tier; kinds 4 and up (crit onward) get a percent sign after
   * the value.
   */
  public static String describe(ItemStats stats, int tier, int level) {
    return STAT_NAMES[stats.soulKind] + "+" + computeValue(stats, tier, level) + (stats.soulKind < 4 ? "" : "%") + "," +
        "消耗蕴灵" + capacityCost(tier, level) + ","
    + "适用于" + typeName(stats.soulKind);
  }

  public static String typeName(int statType) {
    switch (statType) {
      case STAT_LIFE:
      case STAT_SPIRIT:
        return "防具";
      case STAT_CRIT:
      case STAT_ATTACK:
        return "武器,饰品";
      case STAT_DODGE:
      case STAT_DEFENSE:
        return "防具,饰品";
      case STAT_COMBO:
      case STAT_VAMPIRE:
      case STAT_COUNTER:
        return "武器";
      case STAT_REFLECT:
        return "防具";
      case STAT_RESIST:
        return "饰品";
      default:
        return "饰品";
    }
  }
  /**
   * The tier argument is not read: level 0 costs 5, level 1 costs 3, any other level 1.
   */
  public static int capacityCost(int tier, int level) {
    if (level == 0) return 5;
    if (level == 1) return 3;
    return 1;
  }
  /**
   * Integer math, level unused: power 7 at tier 1 gives 7 * 30 / 5 = 42.
   */
  public static int computeValue(ItemStats stats, int tier, int level) {
    return stats.power * TIER_RATES[tier] / 5;
  }
}
