/**
 * Talent, one record of talent.dat (GameScreen.loadTalentData).
 */
public class SkillInfo {
  String name;
  String description;
  // Talent kind: 0..6 and 14 modify the effect entry of skill target, 15 grants skill target,
  // 7..13, 16 and 17 raise a stat (Unit.recalcAllStats).
  byte category;
  byte tier;
  // Highest level of the talent.
  byte rank;
  // Skill id that the talent modifies or grants.
  byte target;
  // Amount per talent level.
  byte cost;
  // Column of the talent's icon in image 323.
  byte slot;
}
