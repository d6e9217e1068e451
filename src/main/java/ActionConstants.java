public class ActionConstants {
  static int counter;
  // One record of skill.dat (GameScreen.loadSkillData). animationId is the skill's animation
  // (GameScreen.drawCutscene/drawSceneEffect, 0 none) and effectId the effect run on each
  // target once the skill lands (GameScreen.applyStatusEffect).
  String name;
  String description;
  byte kind; // damage type: 0 none, 1 physical, 2 magic, 3 fixed, 4 and 6 heal, 7 and 8 by level and by HP
  byte animationId;
  byte effectId;
  byte usableIn; // where usable: 0 never, 3 always, 1 and 2 (GameScreen.canUseSkill)
  byte target; // target: 0, 1, 5 one ally, 2 all allies, 3 one enemy, 4 all enemies, 6 all allies, fallen too
  short[] hitPowers; // power of each hit, percent
  byte[] hitFrames; // frame of each hit, one per entry of hitPowers
  short[] statusEffects; // groups of four: status id + 2, chance, value, turns
  byte moveType; // move type (BattleScene.performAction): 0 melee, 1 cast, 2 and 3 screen, 7 rush
  short mpCost; // MP
  byte flinchFrame; // frame at which the targets flinch, 0 none
  byte cooldown; // cooldown in turns
  byte iconColumn; // column of the skill's icon in image 313

  public static final byte ACTION_IDLE = 0;
  public static final byte ACTION_WALK = 1;
  public static final byte ACTION_RUN = 2;
  public static final byte ACTION_JUMP = 3;
  public static final byte ACTION_ATTACK = 4;
  public static final byte ACTION_HURT = 5;
  public static final byte ACTION_DIE = 6;
  public static final byte ACTION_SKILL = 7;
  public static final byte SLOT_LEFT = 0;
  public static final byte SLOT_RIGHT = 1;
  public static final byte SLOT_TOP = 2;
  public static final byte SLOT_BOTTOM = 3;
  public static final byte SLOT_CENTER = 4;
  public static final byte SLOT_EDGE = 5;
  public static final byte SLOT_CORNER = 6;
  public static final byte SLOT_FILL = 7;
  public static final byte CODE_ALPHA = 39;
  public static final byte CODE_BETA = 40;
  public static final byte LAYER_BG = 0;
  public static final byte LAYER_MAP = 1;
  public static final byte LAYER_OBJ = 2;
  public static final byte LAYER_FX = 3;
  public static final byte LAYER_UI = 4;
  public static final byte LAYER_TEXT = 5;
  public static final byte LAYER_HUD = 6;
  public static final byte LAYER_TOP = 7;
  public static final byte LAYER_OVERLAY = 8;
  public static final byte MODE_NONE = 0;
  public static final byte MODE_SINGLE = 1;
  public static final byte MODE_MULTI = 2;
  public static final byte MODE_TOGGLE = 3;
  public static final byte FILTER_NONE = 0;
  public static final byte FILTER_ONE = 1;
  public static final byte FILTER_TWO = 2;
  public static final byte FILTER_THREE = 3;
  public static final byte CHANNEL_MAIN = 0;
  public static final byte CHANNEL_SFX = 1;
  public static final byte CHANNEL_MUSIC = 2;
  public static final byte CHANNEL_VOICE = 3;
  public static final byte CHANNEL_AMBIENT = 4;
  public static final byte CHANNEL_UI = 6;
  public static final byte CHANNEL_FX = 7;
  public static final byte CHANNEL_EXTRA = 8;
  public static final byte CHANNEL_DEBUG = 9;
  public static final byte CHANNEL_SYSTEM = 10;
  public static final byte CHANNEL_LAST = 11;
}
