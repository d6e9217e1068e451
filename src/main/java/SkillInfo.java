/**
 * Talent, one record of talent.dat (GameScreen.loadTalentData).
 */
public class SkillInfo {
  String name;
  String description;
  // Talent kind: 0..6 and 14 modify the effect entry of the skill skillId, 15 grants that skill,
  // 7..13, 16 and 17 raise a stat (Unit.recalcAllStats).
  byte category;
  byte tier;
  // Highest level of the talent.
  byte levelCap;
  // Skill id that the talent modifies or grants.
  byte skillId;
  // Amount per talent level.
  byte amountPerLevel;
  // Column of the talent's icon in image 323.
  byte iconColumn;
}
