/*
 * Runs a turn-based battle between a small party and a group of enemies as a byte-coded state
 * machine. startBattle builds both sides and resets the shared static state. Each frame the host
 * calls update, which moves the units and runs the current state, and render, which draws the
 * scene, the popups and the overlay of that state; onKey routes key presses by state. A turn runs
 * from STATE_NEXT_TURN (end check, new round through advanceTurn, next actor through
 * pickFastestUnit) through the recovery and status phases to the command menu or an enemy's
 * choice, then target selection, then an action, item, flee or treasure sequence that calls
 * endUnitTurn to return to STATE_NEXT_TURN. waitTicks, frameCounter and subStep serve as step
 * counters for whichever state is active, and actingUnit holds a party slot below ENEMY_INDEX_BASE
 * or an enemy slot from it upward.
 */
import java.util.Vector;

public final class BattleScene {
    /**
     * The host screen, replaced by each construction; being static, every instance shares it.
     * releaseUnits clears its battleRef.
     */
    static GameScreen game;
    /**
     * GameView.instance as captured at construction; captions, menus and list cursors are drawn
     * and scrolled through it.
     */
    GameView hud;
    /**
     * The party side, built by startBattle in reorderTeam order with side 1. Being static, it is
     * read directly by the static helpers selectTargets, pickTargets, pickGroup and
     * allLivingUnits.
     */
    static Unit[] playerUnits;
    /**
     * The enemy side, always fresh Unit objects with side 0; when stored in actingUnit their slots
     * are offset by ENEMY_INDEX_BASE.
     */
    static Unit[] enemyUnits;
    /**
     * Skill record of the current action, loaded by setSkillAction; its target, moveType, kind,
     * hitFrames and statusEffects drive targeting, animation and damage.
     */
    private ActionConstants action;
    /**
     * Passive modifier of the chosen skill entry (entry[2] of a skill list row), or -1 for basic
     * attacks, enemy skills and rolls. Kind 0 raises magic damage and healing by bonusValue
     * percent in applyEffectToAll; kinds 1 to 6 inflict a status in applySkillEffect.
     */
    private int bonusKind;
    private int bonusValue;
    /**
     * Item record chosen from the bag; playItemUse reads its recovery amounts and effectId.
     */
    private Item currentItem;
    /**
     * Small counter whose meaning depends on the state: opening frames, the highlighted slot 0 to
     * 4 of the command cross, and the slide-in and key gate of the message box. setState and
     * showMessage reset it to 0.
     */
    static int subStep = 0;
    /**
     * Target rule of the current action, as collectTargets reads it relative to the actor: 0
     * itself, 1 one unit of its own side, 2 all living units of its side, 3 one unit of the other
     * side, 4 all living units of the other side, 5 one unit of its own side with the cursor
     * starting on a fallen one, 6 the whole party, 7 every unit.
     */
    byte targetKind;
    // Unit indices from this value on refer to enemy units
    static final byte ENEMY_INDEX_BASE = 10;
    /**
     * Step counter of the current state. In performAction it is the stage number: 0 start, 1 wait
     * for the hit, 2 reflect, 3 counter, 4 wait for the attacker, 5 combo, 6 return, 7 to 11
     * wrap-up, 12 end. Elsewhere it counts frames toward a fixed deadline.
     */
    static int waitTicks = 0;
    /**
     * Current STATE_ value. Apart from startBattle, which assigns it directly, every change goes
     * through setState so that prevState, subStep, banners and tutorial hooks follow.
     */
    byte state = 0;
    /**
     * State before the last setState; STATE_PICK_TARGET returns to it on cancel and reads it to
     * tell a skill, item or treasure choice apart.
     */
    byte prevState = 0;
    /**
     * -1 when the party is wiped out, 0 while the battle goes on, 1 when every enemy is down;
     * written by startBattle and checkBattleEnd.
     */
    static int battleResult;
    /**
     * Read before treasure code 2 is activated; while false, that treasure only shows a message.
     */
    static boolean canFlee = true;
    /**
     * Read only on a loss: when set the defeat message box is shown, otherwise the battle leaves
     * through SceneLoader flag 287 or view state 14.
     */
    static boolean playerLost = false;
    // Cleared by Unit when a hit is dodged; nothing reads it.
    static boolean hitLanded;
    /**
     * While set, STATE_COMMAND attacks at once through commitAttack and the command cross is
     * hidden. Key 48 clears it in any state; inside STATE_COMMAND the same press then hits the
     * toggle, so key 48 there always turns auto-battle on.
     */
    static boolean autoBattle;
    /**
     * Completed rounds, raised by advanceTurn; enemies with aiMode 2 index their action rotation
     * with it.
     */
    static int turnCount;
    /**
     * When set, update stops after moving the units, and render dims the scene and skips the auto
     * label and the opening caption.
     */
    static boolean battleOver;
    /**
     * True at battle start and after each new round, so that the first actor of a round passes
     * through STATE_ROUND_RECOVERY once before STATE_STATUS.
     */
    static boolean needsTurnStart;
    static final byte MAX_GROWTH = 9;
    /**
     * Treasure energy: 4 at battle start, one more per round up to 9, spent when a treasure target
     * is confirmed.
     */
    int energy;
    static byte NO_TARGET = -1;
    public static final int CMD_ATTACK = 0;
    public static final int CMD_ITEM = 1;
    public static final int CMD_SKILL = 2;
    public static final int CMD_GUARD = 3;
    public static final int CMD_FLEE = 4;
    /**
     * Acting party member, set by collectTargets only when a party member acts; drawCutscene
     * receives it.
     */
    Unit actor;
    /**
     * Units hit by the current action, built by collectTargets from targetKind and selectedIndex.
     */
    Unit[] targets;
    /**
     * Copy of the skill's moveType that selects the performAction branch: 0 melee run, 1 mostly in
     * place with follow-up stages, 2 and 3 cast in place, 7 step to the centre and back.
     */
    int actionKind;
    /**
     * Forwarded to every enemy's setUnitType and checked first by rollItemDrops.
     */
    boolean dropsEnabled;
    /**
     * Main turn cycle: NEXT_TURN, then ROUND_RECOVERY once per round, STATUS, then COMMAND for the
     * party or ENEMY_TURN, then PICK_TARGET and ACTION, USE_ITEM or a treasure chain
     * (TREASURE_START, TREASURE_SHOW, then TREASURE_SKILL, DIGIT_ROLL, UNIT_ROLL or TAP_ATTACK),
     * back to NEXT_TURN; WON and LOST end it.
     */
    protected static final byte STATE_NONE = -1;
    protected static final byte STATE_OPENING = 0;
    protected static final byte STATE_NEXT_TURN = 1;
    protected static final byte STATE_COMMAND = 2;
    protected static final byte STATE_ENEMY_TURN = 3;
    protected static final byte STATE_PICK_TARGET = 4;
    protected static final byte STATE_ACTION = 5;
    protected static final byte STATE_STATUS = 6;
    protected static final byte STATE_ITEM_LIST = 7;
    protected static final byte STATE_USE_ITEM = 9;
    protected static final byte STATE_SKILL_LIST = 10;
    protected static final byte STATE_SHOP_LIST = 12;
    protected static final byte STATE_SHOP_BUY = 13;
    protected static final byte STATE_TREASURE_LIST = 14;
    protected static final byte STATE_COUNTER = 15;
    protected static final byte STATE_FLEEING = 16;
    protected static final byte STATE_ROUND_RECOVERY = 17;
    protected static final byte STATE_TREASURE_START = 18;
    protected static final byte STATE_TREASURE_SHOW = 19;
    protected static final byte STATE_FLEE = 20;
    protected static final byte STATE_HEAL = 21;
    protected static final byte STATE_TAP_ATTACK = 22;
    protected static final byte STATE_DIGIT_ROLL = 23;
    protected static final byte STATE_UNIT_ROLL = 24;
    protected static final byte STATE_TREASURE_SKILL = 25;
    protected static final byte STATE_WON = 26;
    protected static final byte STATE_LOST = 27;
    /**
     * Spawn coordinates of the left (enemy) side; startBattle uses the same numbers as literals
     * and mirrors them from GameMap.screenWidth for the party.
     */
    public static final short X_LEFT = 40;
    public static final short X_MID = 75;
    public static final short X_RIGHT_TOP = 166;
    public static final short Y_BOTTOM = 196;
    public static final short X_RIGHT = 236;
    /**
     * Set by onKey in STATE_WON once the box has slid in; drawMessageBox consumes it on the next
     * render.
     */
    boolean messageKeyPressed;
    short[][] spriteCoords = {
        {39, 132}, {201, 132}, {120, 214}
    };
    /**
     * Length in ticks of the beam effect of drawUnitsEffect; from this tick on, that method clears
     * all effects and draws nothing.
     */
    int actionFrames = 26;
    /**
     * Height of the treasure beam; it grows 50 px on each of ticks 13 to 17, reaching 250, and is
     * zeroed after tick 24.
     */
    int beamHeight;
    /**
     * Slot chosen by the target cursor, by auto-battle or by pickTargetIndex; whether it indexes
     * playerUnits or enemyUnits depends on targetKind and the actor's side, and collectTargets
     * turns it into targets.
     */
    int selectedIndex;
    boolean actionDone;

    /**
     * Animation frame inside the current action stage. Each applyEffectToAll call compares it with
     * the skill's flinchFrame and hitFrames and then adds one; performAction zeroes it before each
     * applyHit, and endUnitTurn zeroes it.
     */
    private int frameCounter;

    /**
     * Set at the start of each exchange and each round; applyHit clears it after a reflect or a
     * counter.
     */
    static boolean comboAllowed;
    /**
     * For actionKind 1, decides whether the unit dashes home at stage 6 or just goes idle; after
     * an idle return it is set back to true.
     */
    boolean dashBack = true;
    /**
     * Skill id, or item index for bag items, of the current action, stored as a byte. Skill ids 3,
     * 5, 7 and 34 choose special melee poses, ids 5, 7, 9 and 34 start a banner for party members,
     * and id 11 flashes the screen on each hit.
     */
    byte actionId;
    /**
     * Set by applyHit when a counter or combo fires; performAction then holds for 12 frames,
     * spawning the popup on the first of them, before it plays that stage.
     */
    boolean showingEffect;
    byte effectFrame;
    /**
     * Popup motion over 8 frames: row 0 is the x offset, row 1 the y offset. risePath rises 52 px
     * and settles; arcPath is the bouncing path of kind 4, its x row multiplied by the popup's
     * direction.
     */
    byte[][] risePath = {{0, 0, 0, 0, 0, 0, 0, 0}, {-20, -32, -40, -46, -50, -52, -52, -52}};
    byte[][] arcPath = {{0, 4, 8, 12, 16, 20, 24, 28}, {-35, -43, -47, -43, -35, -23, -3, 0}};

    static final byte TERRAIN_PLAIN = 0;
    static final byte TERRAIN_FOREST = 1;
    static final byte TERRAIN_HILL = 2;
    static final byte TERRAIN_RIVER = 3;
    static final byte TERRAIN_CAVE = 4;
    static final byte TERRAIN_SNOW = 5;
    static final byte TERRAIN_MARSH = 6;
    static final byte TERRAIN_CITY = 7;

    /**
     * Active popups, each an int[6] {value, kind, x, y, frame, direction} queued by showNumber;
     * updateDamageNumbers draws, advances and removes them.
     */
    static Vector damageTexts = new Vector();
    static int globalTick = 0;
    static int ENEMY_LIMIT = 70;
    byte panelSlide;
    /**
     * Portrait image per unitType, used by drawUnitBars.
     */
    short[] portraitIds = {24, 25, 26};
    /**
     * Pixel offsets of the five command slots from the centre of the cross, indexed by subStep;
     * each arm sits 44 px from the centre.
     */
    byte[][] commandOffsets = {{0, 0}, {0, -44}, {44, 0}, {0, 44}, {-44, 0}};
    /**
     * Whose turn it is: a playerUnits slot, or ENEMY_INDEX_BASE plus an enemyUnits slot.
     */
    byte actingUnit = 0;
    /**
     * Three treasure rays, one per slot: angle in degrees, then width and colour indexed by the
     * slot's remaining timer minus one, so a ray starts 5 wide and narrows to 1 over three frames.
     */
    short[] rayAngles = {250, 270, 290};
    byte[] rayWidths = {1, 3, 5};
    int[] rayColors = {6992602, 16777215, 16777215};
    byte[] rayTimers = {0, 0, 0};
    int animFrame;
    /**
     * Centre of the treasure animation, relative to the camera origin.
     */
    int centerX = (GameMap.screenWidth / 2);
    int centerY = 140;
    /**
     * Set by a confirm key in STATE_TAP_ATTACK and STATE_DIGIT_ROLL; that state's draw method
     * consumes it.
     */
    boolean confirmPressed;
    /**
     * Frames left in the tapping attack; drawTreasureEffect sets it to 50.
     */
    int framesLeft;

    /**
     * Two clip rectangles (x, y, w, h) of image 321, alternated to make the flashing marker.
     */
    static byte[][] flashFrames = {{0, 0, 41, 25}, {0, 25, 41, 16}};
    /**
     * Largest roll value for each ten-level band of the acting member; prepareNumberDisplay picks
     * one.
     */
    short[] digitRollLimits = {99, 399, 999, 1999, 3999, 6999};
    /**
     * Middle rows of the scroll drawn on each unroll tick; once unrollTick passes the table, the
     * last value, 5, stays.
     */
    byte[] unrollRows = {0, 0, 0, 0, 1, 1, 1, 3, 3, 3, 5};
    /**
     * The digit arrays are least significant first: digitValues holds the final digits,
     * shownDigits the ones drawn, and fixedDigits counts how many, from the most significant, are
     * locked.
     */
    int fixedDigits;
    byte[] digitValues = new byte[4];
    byte[] shownDigits = new byte[4];
    byte digitCount;
    int unrollTick;

    /**
     * Five sprite frames (x, y, w, h) of image 246 and their draw offsets; the roll tables hold
     * frame numbers, one per tick.
     */
    byte[][] rollClips = {{0, 0, 48, 63}, {48, 0, 36, 63}, {84, 0, 8, 63}, {0, 63, 48, 63}, {48, 63, 36, 63}};
    byte[][] rollOffsets = {{24, 24, 34, 29}, {17, 19, 34, 29}, {5, 3, 34, 29}, {24, 24, 34, 29}, {17, 19, 34, 29}};
    /**
     * Frame sequences for the unit roll; both spin fast and then repeat frames so the spin slows,
     * the common one coming to rest on frame 3 and the rare one on frame 0.
     */
    byte[] rollFramesCommon = {0, 1, 2, 3, 4, 2, 1, 0, 1, 2, 3, 4, 2, 1, 0, 1, 2, 3, 4, 2, 1, 0, 1, 2, 3, 4, 2, 1, 0, 1, 2, 3, 4, 2, 1, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 2, 2, 1, 1, 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3};
    byte[] rollFramesRare = {0, 1, 2, 3, 4, 2, 1, 0, 1, 2, 3, 4, 2, 1, 0, 1, 2, 3, 4, 2, 1, 0, 1, 2, 3, 4, 2, 1, 0, 1, 2, 3, 4, 2, 1, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 2, 2, 1, 1, 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 2, 2, 2, 1, 1, 1, 0, 0, 0, 0, 0, 0};
    int rollIndex;
    boolean rollCommon;
    byte[] rollPath;
    /**
     * Lines of the current message box, set by showMessage.
     */
    static String[] messageLines;
    static final byte MAX_TURN_FRAMES = 60;
    /**
     * Percent chance, per enemy, of one soul drop in rollItemDrops.
     */
    int dropRate = 100;
    /**
     * Keeps rollItemDrops to one message per battle; startBattle clears it.
     */
    boolean dropsShown;

    /**
     * Lines of the drop message, a heading followed by one line per drop.
     */
    Vector itemMessages = new Vector();

    /**
     * GameView.instance must exist already, since hud is taken from it here.
     */
    public BattleScene(GameScreen gs) {
        game = gs;
        hud = GameView.instance;
    }

    /**
     * Drops the unit arrays and action records and unlinks the host's battleRef; update and render
     * must not run again until startBattle rebuilds the arrays.
     */
    public void releaseUnits() {
        playerUnits = null;
        enemyUnits = null;
        action = null;
        currentItem = null;
        game.battleRef = null;
    }

    /**
     * With two members the result depends only on whether ids 0 and 1 are present: no 0 gives {1,
     * 2}, else no 1 gives {0, 2}, else {1, 0}. Example: {0, 2} becomes {0, 2}, {0, 1} becomes {1,
     * 0}. Three members always become {1, 0, 2}; any other length is returned unchanged.
     */
    byte[] reorderTeam(byte[] team) {
        switch (team.length) {
            case 2:
                if (team[0] != 0 && team[1] != 0) {
                    return new byte[]{1, 2};
                }
                if (team[0] != 1 && team[1] != 1) {
                    return new byte[]{0, 2};
                }
                return new byte[]{1, 0};
            case 3:
                return new byte[]{1, 0, 2};
            default:
                return team;
        }
    }

    public void startBattle(byte[] party, byte[] enemies, boolean drops) {
        // Ids up to 3 reuse the persistent GameScreen.players objects, so their HP, MP, level and
        // experience carry into and out of battle; larger ids get a fresh Unit.
        byte[] order = reorderTeam(party);
        energy = 4;
        panelSlide = 0;
        dropsShown = false;
        itemMessages.removeAllElements();
        dropsEnabled = drops;
        // Most of these flags are static, so each must be reset here or it keeps the last battle's
        // value.
        needsTurnStart = true;
        comboAllowed = true;
        state = STATE_OPENING;
        prevState = STATE_OPENING;
        battleResult = 0;
        autoBattle = false;
        GameScreen.sceneFlag = true;
        turnCount = 0;
        actionDone = false;
        playerUnits = new Unit[order.length];
        for (int i = 0; i < order.length; i++) {
            byte slot = order[i];
            if (slot <= 3) {
                playerUnits[i] = GameScreen.players[order[i]];
            } else {
                playerUnits[i] = new Unit(game);
                playerUnits[i].setUnitType(order[i], false);
            }
            playerUnits[i].side = 1;
            // Column 1 of each skill row is its cooldown in rounds; every battle starts with all
            // skills ready.
            if (playerUnits[i].skillList != null) {
                for (int j = 0; j < playerUnits[i].skillList.length; j++) {
                    playerUnits[i].skillList[j][1] = 0;
                }
            }
        }
        enemyUnits = new Unit[enemies.length];
        for (int i = 0; i < enemies.length; i++) {
            enemyUnits[i] = new Unit(game);
            enemyUnits[i].setUnitType(enemies[i], drops);
            enemyUnits[i].side = 0;
        }
        // Only sides of one to three units are placed. Enemies stand on the left at x 40 and 75,
        // the party mirrored from the right edge, and a lone unit stands at the middle depth 196.
        switch (enemyUnits.length) {
            case 1:
                enemyUnits[0].spawn(40, 196);
                break;
            case 2:
                enemyUnits[0].spawn(40, 166);
                enemyUnits[1].spawn(40, 236);
                break;
            case 3:
                enemyUnits[0].spawn(40, 166);
                enemyUnits[1].spawn(75, 196);
                enemyUnits[2].spawn(40, 236);
                break;
        }
        switch (playerUnits.length) {
            case 1:
                playerUnits[0].spawn(GameMap.screenWidth - 75, 196);
                break;
            case 2:
                playerUnits[0].spawn(GameMap.screenWidth - 40, 166);
                playerUnits[1].spawn(GameMap.screenWidth - 40, 236);
                break;
            case 3:
                playerUnits[0].spawn(GameMap.screenWidth - 40, 166);
                playerUnits[1].spawn(GameMap.screenWidth - 75, 196);
                playerUnits[2].spawn(GameMap.screenWidth - 40, 236);
                break;
        }
    }

    /**
     * Handles one key press according to state. Confirm is -6, -5 or 53 (the Canvas code of key
     * 5); cancel is -7, plus -11 in some states; directions pair -1, -2, -3 and -4 with the number
     * keys 2, 8, 4 and 6 (codes 50, 56, 52, 54).
     */
    public void onKey(int key) {
        if (key == 48) {
            autoBattle = false;
        }
        switch (state) {
            case STATE_COMMAND:
                switch (key) {
                    case -6:
                    case -5:
                    case 53:
                        // subStep is the highlighted cross slot: 0 basic attack, 1 shop list, 2
                        // bag items, 3 treasures, 4 skills.
                        switch (subStep) {
                            case 0:
                                // item9Active replaces every unit's attack skill with skill
                                // 2.
                                setSkillAction(ItemTable.item9Active ? 2 : playerUnits[actingUnit].frameOffset, -1, 0);
                                setState(STATE_PICK_TARGET);
                                resetTargetCursor();
                                break;
                            case 1:
                                // Slot 1 loads the eleven fixed entries 0 to 10 into the HUD list
                                // before opening the shop list.
                                hud.loadBagEntries(new short[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
                                setState(STATE_SHOP_LIST);
                                break;
                            case 2:
                                hud.listScrollTop = 0;
                                hud.setItemList(GameScreen.itemBag, GameScreen.items);
                                GameView.resetScroll();
                                setState(STATE_ITEM_LIST);
                                break;
                            case 3:
                                setState(STATE_TREASURE_LIST);
                                hud.listScrollTop = 0;
                                hud.itemCursor = 0;
                                break;
                            case 4:
                                // statusTimers slot 4 blocks skills while its duration is above 0;
                                // enemies in that state fall back to actionCodes[0].
                                if (playerUnits[actingUnit].statusTimers[4][0] > 0) {
                                    GameView.showText("#B无法使用！");
                                    break;
                                }
                                setState(STATE_SKILL_LIST);
                                hud.skillCursor = 0;
                                hud.listScrollTop = 0;
                                GameView.resetScroll();
                                break;
                        }
                        break;
                    case -4:
                    case 54:
                        // The five command slots form a cross: 0 is the center, 1 up, 2 right, 3
                        // down, 4 left (see commandOffsets). Pressing toward the opposite arm goes
                        // back to the center.
                        subStep = (subStep == 4) ? 0 : 2;
                        break;
                    case -3:
                    case 52:
                        subStep = (subStep == 2) ? 0 : 4;
                        break;
                    case -2:
                    case 56:
                        subStep = (subStep == 1) ? 0 : 3;
                        break;
                    case -1:
                    case 50:
                        subStep = (subStep == 3) ? 0 : 1;
                        break;
                    case 48:
                        autoBattle = !autoBattle;
                        break;
                }
                break;
            case STATE_PICK_TARGET:
                switch (key) {
                    case -11:
                    case -7:
                        setState(prevState);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        switch (prevState) {
                            case STATE_COMMAND:
                            case STATE_SKILL_LIST: {
                                // Healing kinds 1 and 2 need at least one target that canRestore
                                // the skill; otherwise a message shows and the player stays in
                                // target selection.
                                collectTargets(targetKind);
                                if ((targetKind == 1) || (targetKind == 2)) {
                                    boolean usable = false;
                                    for (int i = 0; i < targets.length; i++) {
                                        if (targets[i].canRestore(actionId)) {
                                            usable = true;
                                        }
                                    }
                                    if (!usable) {
                                        GameView.showText("#B生命已满！");
                                        return;
                                    }
                                }
                                // Cost and cooldown are charged only here, after the target is
                                // confirmed, so backing out of target selection costs nothing. The
                                // cooldown comes from the skill table; advanceTurn lowers it by
                                // one per round and the skill list refuses the skill while it is
                                // above 0.
                                setState(STATE_ACTION);
                                waitTicks = 0;
                                game.applySkillCost(playerUnits[actingUnit], action, bonusKind, bonusValue);

                                int skillIndex = playerUnits[actingUnit].findSkillIndex(actionId);
                                if (skillIndex != -1) {
                                    byte[] skill = playerUnits[actingUnit].skillList[skillIndex];
                                    skill[1] = GameScreen.skills[skill[0]].cooldown;
                                }
                                break;
                            }
                            case STATE_ITEM_LIST: {
                                collectTargets(targetKind);
                                boolean usable = false;
                                for (int i = 0; i < targets.length; i++) {
                                    if (targets[i].canUseItem(actionId)) {
                                        usable = true;
                                    }
                                }
                                if (!usable) {
                                    GameView.showText("#B状态已满！");
                                    return;
                                }
                                waitTicks = 0;
                                // The item leaves the bag now, before its animation;
                                // STATE_USE_ITEM applies its effect later.
                                GameScreen.removeItem(GameScreen.itemBag, actionId, 1);
                                setState(STATE_USE_ITEM);
                                break;
                            }
                            case STATE_TREASURE_LIST:
                                collectTargets(targetKind);
                                setState(STATE_TREASURE_START);
                                waitTicks = 0;
                                // The treasure's energy cost is spent on confirmation; treasure 3
                                // also costs 5000 money, which was checked in STATE_TREASURE_LIST.
                                energy -= ItemTable.energyCosts[ItemTable.battleArtifacts[hud.itemCursor]];
                                if (ItemTable.battleArtifacts[hud.itemCursor] == 3) {
                                    GameScreen.gold -= 5000;
                                }
                                break;
                        }
                        break;
                    // Up and down move the cursor through the candidates; see nextAliveUnit and
                    // prevAliveUnit.
                    case -2:
                    case 56:
                        selectedIndex = nextAliveUnit(selectedIndex);
                        break;
                    case -1:
                    case 50:
                        selectedIndex = prevAliveUnit(selectedIndex);
                        break;
                }
                break;
            case STATE_ITEM_LIST:
                switch (key) {
                    case -11:
                    case -7:
                        setState(STATE_COMMAND);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        if (GameScreen.itemBag.size() == 0) {
                            return;
                        }
                        // Bag entries are short arrays whose element 0 is the item index; items
                        // with useScope 1 are refused in battle.
                        short[] itemData = (short[]) GameScreen.itemBag.elementAt(hud.itemCursor);
                        if (GameScreen.items[itemData[0]].useScope == 1) {
                            GameView.showText("战斗中无法使用！");
                            break;
                        }
                        setItemAction(itemData[0]);
                        resetTargetCursor();
                        setState(STATE_PICK_TARGET);
                        break;
                    case -2:
                    case 56: {
                        int size = hud.itemList.size();
                        if (hud.itemCursor + 1 < size) {
                            hud.itemCursor++;
                            // The item list shows 4 rows, the skill list 3 and the menu 5;
                            // listScrollTop follows the cursor to keep it in view.
                            if (hud.itemCursor >= hud.listScrollTop + 4) {
                                hud.listScrollTop++;
                            }
                            GameView.resetScroll();
                        }
                        break;
                    }
                    case -1:
                    case 50:
                        if (hud.itemCursor - 1 >= 0) {
                            hud.itemCursor--;
                            if (hud.itemCursor < hud.listScrollTop) {
                                hud.listScrollTop--;
                            }
                            GameView.resetScroll();
                        }
                        break;
                }
                break;
            case STATE_SKILL_LIST: {
                // Each skill row is {skill id, rounds of cooldown left, passive kind, passive
                // value}.
                int skillCount;
                Unit unit;

                skillCount = 0;
                unit = playerUnits[actingUnit];
                if (unit.skillList != null) {
                    skillCount = unit.skillList.length;
                }
                switch (key) {
                    case -11:
                    case -7:
                        setState(STATE_COMMAND);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        if (unit.skillList != null) {
                            byte[] entry = unit.skillList[hud.skillCursor];
                            if (entry[1] != 0) {
                                GameView.showText(new StringBuffer().append("剩余#B").append(entry[1]).append("#A回合！").toString());
                                return;
                            }
                            int cost = GameScreen.skills[entry[0]].mpCost;
                            if (entry[2] == 14) {
                                // Effect kind 14 lowers the MP cost by entry[3] percent. Example:
                                // 40 MP at 25 costs 30.
                                cost = cost * (100 - entry[3]) / 100;
                            }
                            if (unit.mp < cost) {
                                GameView.showText("#B灵力不足！");
                                return;
                            }
                            // The row's passive kind and value travel with the action as bonusKind
                            // and bonusValue.
                            setSkillAction(entry[0], entry[2], entry[3]);
                            resetTargetCursor();
                            setState(STATE_PICK_TARGET);
                        }
                        break;
                    case -2:
                    case 56:
                        if (hud.skillCursor + 1 < skillCount) {
                            hud.skillCursor++;
                            if (hud.skillCursor >= hud.listScrollTop + 3) {
                                hud.listScrollTop++;
                            }
                            GameView.resetScroll();
                        }
                        break;
                    case -1:
                    case 50:
                        if (hud.skillCursor - 1 >= 0) {
                            hud.skillCursor--;
                            if (hud.skillCursor < hud.listScrollTop) {
                                hud.listScrollTop--;
                            }
                            GameView.resetScroll();
                        }
                        break;
                }
                break;
            }
            case STATE_SHOP_LIST:
                switch (key) {
                    case -11:
                    case -7:
                        setState(STATE_COMMAND);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        hud.selectTradeItem(hud.itemCursor);
                        setState(STATE_SHOP_BUY);
                        break;
                    case -2:
                    case 56:
                        if (hud.itemCursor + 1 < hud.itemList.size()) {
                            hud.itemCursor++;
                            if (hud.itemCursor >= hud.listScrollTop + 5) {
                                hud.listScrollTop++;
                            }
                        }
                        break;
                    case -1:
                    case 50:
                        if (hud.itemCursor - 1 >= 0) {
                            hud.itemCursor--;
                            if (hud.itemCursor < hud.listScrollTop) {
                                hud.listScrollTop--;
                            }
                        }
                        break;
                }
                break;
            case STATE_SHOP_BUY:
                switch (key) {
                    case -7:
                        setState(STATE_SHOP_LIST);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        hud.completePurchase(125);
                        setState(STATE_SHOP_LIST);
                        break;
                    case -2:
                    case 56:
                        // Up and down only raise flags; the HUD reads decreasePressed and
                        // increasePressed to change the quantity.
                        hud.decreasePressed = true;
                        break;
                    case -1:
                    case 50:
                        hud.increasePressed = true;
                        break;
                }
                break;
            case STATE_TREASURE_LIST:
                switch (key) {
                    case -7:
                        setState(STATE_COMMAND);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // battleArtifacts lists the treasure codes the player holds; the cursor
                        // indexes it, and energyCosts is looked up by code.
                        if (ItemTable.battleArtifacts != null) {
                            if (ItemTable.energyCosts[ItemTable.battleArtifacts[hud.itemCursor]] > energy) {
                                GameView.showText("#B灵气不足！");
                            } else {
                                byte code = ItemTable.battleArtifacts[hud.itemCursor];
                                switch (code) {
                                    case 2:
                                        if (canFlee) {
                                            ItemTable.activate(code);
                                        } else {
                                            GameView.showText("#B无法逃跑！");
                                        }
                                        break;
                                    case 3:
                                        if (GameScreen.gold < 5000) {
                                            hud.showNotEnoughGold();
                                        } else {
                                            ItemTable.activate(code);
                                        }
                                        break;
                                    default:
                                        ItemTable.activate(code);
                                        break;
                                }
                            }
                        }
                        break;
                    case -2:
                    case 56:
                        if (ItemTable.battleArtifacts != null) {
                            // The treasure cursor wraps. Example with 4 treasures: down from 3
                            // goes to (3 + 1) % 4 = 0, up from 0 goes to (0 + 4 - 1) % 4 = 3.
                            hud.itemCursor = (hud.itemCursor + 1) % ItemTable.battleArtifacts.length;
                        }
                        break;
                    case -1:
                    case 50:
                        if (ItemTable.battleArtifacts != null) {
                            hud.itemCursor = (hud.itemCursor + ItemTable.battleArtifacts.length - 1) % ItemTable.battleArtifacts.length;
                        }
                        break;
                }
                break;
            case STATE_TAP_ATTACK:
            case STATE_DIGIT_ROLL:
                switch (key) {
                    case -6:
                    case -5:
                    case 53:
                        confirmPressed = true;
                        break;
                }
                break;
            case STATE_WON:
                // Keys are ignored until the box has slid fully in (subStep reaches 3);
                // drawMessageBox handles the flagged press on the next render.
                if (subStep < 3) {
                    return;
                }
                messageKeyPressed = true;
                break;
            case STATE_LOST:
                // After a defeat any key leaves through view state 14.
                GameView.setState((byte) 14);
                break;
        }
    }

    /**
     * Moves the target cursor back by one. Kinds 1 and 3 walk backward through the other slots of
     * that side and return the first living one, or the index unchanged if none lives; kind 5
     * steps back over fallen and living alike; other kinds never move. Example: three party
     * members, cursor 0, member 2 down: 2 is tried and skipped, 1 is returned.
     */
    public int prevAliveUnit(int index) {
        int i;
        switch (targetKind) {
            case 0:
                break;
            case 1:
                for (i = 1; i < playerUnits.length; i++) {
                    int candidate = (index + playerUnits.length - i) % playerUnits.length;
                    if (playerUnits[candidate].hp > 0) {
                        return candidate;
                    }
                }
                break;
            case 2:
                break;
            case 3:
                for (i = 1; i < enemyUnits.length; i++) {
                    int candidate = (index + enemyUnits.length - i) % enemyUnits.length;
                    if (enemyUnits[candidate].hp > 0) {
                        return candidate;
                    }
                }
                break;
            case 4:
                break;
            case 5:
                return (index + playerUnits.length - 1) % playerUnits.length;
            default:
                break;
        }
        return index;
    }

    /**
     * Forward twin of prevAliveUnit with the same wrap and fallbacks. Example: two enemies, cursor
     * 1, enemy 0 alive: (1 + 1) % 2 = 0 is returned.
     */
    public int nextAliveUnit(int index) {
        int i;
        switch (targetKind) {
            case 0:
                break;
            case 1:
                for (i = 1; i < playerUnits.length; i++) {
                    int candidate = (index + i) % playerUnits.length;
                    if (playerUnits[candidate].hp > 0) {
                        return candidate;
                    }
                }
                break;
            case 2:
                break;
            case 3:
                for (i = 1; i < enemyUnits.length; i++) {
                    int candidate = (index + i) % enemyUnits.length;
                    if (enemyUnits[candidate].hp > 0) {
                        return candidate;
                    }
                }
                break;
            case 4:
                break;
            case 5:
                return (index + 1) % playerUnits.length;
            default:
                break;
        }
        return index;
    }

    /**
     * Runs one frame of battle logic: the optional screen flash, camera shake, each unit's own
     * update, then the handler of the current state. Once battleOver is set it returns before the
     * state handler, so only the units keep moving.
     */
    public void update() {
        // screenFlashFrames counts down when positive and keeps the flash running while negative.
        // Mode 0 alternates black and white each frame; mode 1 draws red on odd frames only, since
        // -1 means draw nothing.
        if (GameScreen.screenFlashFrames != 0) {
            if (GameScreen.screenFlashFrames > 0) {
                GameScreen.screenFlashFrames--;
            }
            int color = 0;
            switch (GameScreen.screenFlashMode) {
                case 0:
                    color = (GameMIDlet.frameCount % 2 == 0 ? 0x000000 : 0xffffff);
                    break;
                case 1:
                    color = (GameMIDlet.frameCount % 2 == 0 ? -1 : 0xff0000);
                    break;
            }
            if (color != -1) {
                Painter.fillRect((byte) 1, GameMap.cameraX, GameMap.cameraY, 240, 320, true, 20, color, 5000);
            }
        }
        GameScreen.shakeCamera();
        for (int i = 0; i < playerUnits.length; i++) {
            playerUnits[i].update();
        }
        for (int i = 0; i < enemyUnits.length; i++) {
            enemyUnits[i].update();
        }
        if (battleOver) {
            return;
        }
        switch (state) {
            case STATE_OPENING:
                // The opening caption shows while subStep counts up to 10.
                subStep++;
                if (subStep >= 10) {
                    setState(STATE_NEXT_TURN);
                }
                break;
            case STATE_NEXT_TURN:
                // The end check runs before each turn, so a death in the last action ends the
                // battle before anyone else acts.
                checkBattleEnd();
                switch (battleResult) {
                    case -1:
                        if (playerLost) {
                            setState(STATE_LOST);
                            showMessage(new String[]{"战斗失败！"});
                        } else if (SceneLoader.flags[287] == 1) {
                            GameView.showScreen(5);
                        } else {
                            GameView.setState((byte) 14);
                        }
                        return;
                    case 0:
                        // advanceTurn returns true only once every living unit has acted; each
                        // unit is then made ready for the new round before the fastest one is
                        // picked.
                        if (advanceTurn()) {
                            markAllActive();
                        }
                        if (needsTurnStart) {
                            needsTurnStart = false;
                            setState(STATE_ROUND_RECOVERY);
                        } else {
                            setState(STATE_STATUS);
                        }
                        actingUnit = pickFastestUnit();
                        break;
                    case 1:
                        setState(STATE_WON);
                        // Building this message calls calcExpReward and calcGoldReward, which
                        // credit the rewards as they compute them; the state then changes to
                        // STATE_WON, so this branch does not repeat.
                        showMessage(new String[]{"战斗胜利", new StringBuffer().append("经验奖励：").append(calcExpReward()).toString(), new StringBuffer().append("金钱奖励：").append(calcGoldReward()).toString()});
                        return;
                }
                waitTicks = 0;
                break;
            case STATE_COMMAND:
                if (autoBattle) {
                    commitAttack();
                }
                break;
            case STATE_ENEMY_TURN:
                startEnemyAction();
                break;
            case STATE_ACTION:
                // actingUnit values from ENEMY_INDEX_BASE (10) upward mean enemy slot actingUnit -
                // 10; pickFastestUnit encodes enemies that way.
                performAction((actingUnit < ENEMY_INDEX_BASE) ? playerUnits[actingUnit] : enemyUnits[actingUnit - ENEMY_INDEX_BASE]);
                break;
            case STATE_STATUS:
                processStatus((actingUnit < ENEMY_INDEX_BASE) ? playerUnits[actingUnit] : enemyUnits[actingUnit - ENEMY_INDEX_BASE]);
                break;
            case STATE_USE_ITEM:
                // Items, flight and treasures are reached only from the command menu, so
                // actingUnit is a party slot in these states.
                playItemUse(playerUnits[actingUnit]);
                break;
            case STATE_FLEEING:
                fleeAction(playerUnits[actingUnit]);
                break;
            case STATE_ROUND_RECOVERY:
                recoverUnits();
                break;
            case STATE_TREASURE_START:
                useTreasure(playerUnits[actingUnit]);
                break;
            case STATE_TREASURE_SKILL:
                playTreasureSkill(playerUnits[actingUnit]);
                break;
        }
    }

    /**
     * First treasure stage: 30 frames of the beam effect over the whole party, then
     * STATE_TREASURE_SHOW. On frame 0 the host's scene effect frame also restarts.
     */
    private void useTreasure(Unit unit) {
        hud.setCaption("法宝");
        if (waitTicks == 0) {
            game.sceneEffectFrame = 0;
        }
        drawUnitsEffect(playerUnits, waitTicks);
        waitTicks += 1;
        if (waitTicks == 30) {
            setState(STATE_TREASURE_SHOW);
            waitTicks = 0;
        }
    }

    /**
     * Draws one tick of the beam over each unit. Tick 0 starts an effect at each unit, ticks 13 to
     * 17 lengthen the beam by 50 px, ticks 19, 21 and 23 add a filled rectangle, ticks above 24
     * zero the beam, and from actionFrames on all effects are cleared. The beam never reaches past
     * the unit's feet (posY + 5).
     */
    void drawUnitsEffect(Unit[] units, int tick) {
        if (tick >= actionFrames) {
            EffectPlayer.effects.removeAllElements();
            return;
        }
        if (tick > 12 && tick < 18) {
            beamHeight += 50;
        }
        for (int i = 0; i < units.length; i += 1) {
            if (tick > 24) {
                beamHeight = 0;
            }
            if (tick == 19 || tick == 21 || tick == 23) {
                Painter.fillRect((byte) 1, (units[i].posX - 30) + 3, GameMap.cameraY, 60, Math.min((units[i].posY + 5), beamHeight), true, 20, 0x783000, units[i].posY + 31);
            }
            game.drawGradient((units[i].posX + 3) - 30, GameMap.cameraY, Math.min((units[i].posY + 5), beamHeight), units[i].posY + 30);
            if (tick == 0) {
                EffectPlayer.play(units[i].posX + 3, units[i].posY + 5, 24, 0, units[i].posY - 20);
            }
        }
    }

    /**
     * Round-start recovery for living party members, passing ItemTable.phase and ItemTable.mode in
     * the argument slots that playItemUse fills with hpPercent and mpPercent. When both are 0 it
     * jumps waitTicks to 16 and goes straight to STATE_STATUS; otherwise the caption stays for 16
     * frames and recovery is applied on the first.
     */
    private void recoverUnits() {
        if (ItemTable.phase == 0 && ItemTable.mode == 0) {
            waitTicks = 16;
        }
        if (waitTicks < 16) {
            hud.setCaption("恢复");
            if (waitTicks == 0) {
                for (int i = 0; i < playerUnits.length; ++i) {
                    if (playerUnits[i].hp > 0) {
                        playerUnits[i].applyRecovery(0, ItemTable.phase, 0, ItemTable.mode, true);
                    }
                }
            }
        }
        waitTicks += 1;
        if (waitTicks >= 16) {
            setState(STATE_STATUS);
            waitTicks = 0;
        }
    }

    /**
     * Flight animation: dodge pose at frame 0; at frame 5 the unit goes idle and the view leaves
     * the battle through state 14. If this state is still running at frame 26, the turn ends as
     * usual.
     */
    private void fleeAction(Unit unit) {
        hud.setCaption("逃跑");
        if (waitTicks == 0) {
            setUnitState(unit, Unit.PHASE_DODGE);
        }
        if (waitTicks == 5) {
            unit.changePhase(Unit.PHASE_IDLE);
            GameView.setState((byte) 14);
        }
        waitTicks += 1;
        if (waitTicks >= 26) {
            endUnitTurn(unit);
        }
    }

    /**
     * Auto-battle turn: the acting member's basic attack (skill 2 while item9Active) against a
     * random living enemy, without the target menu.
     */
    private void commitAttack() {
        setSkillAction((ItemTable.item9Active ? 2 : playerUnits[actingUnit].frameOffset), -1, 0);
        selectedIndex = pickRandomEnemyIndex();
        collectTargets(targetKind);
        setState(STATE_ACTION);
        waitTicks = 0;
    }

    /**
     * Both list wrappers draw the HUD panel 20 px above the given origin.
     */
    private void drawSkillBox(Unit unit, int x, int y, int depth) {
        hud.drawSkillDetail(unit, x, (y - 20), depth, true);
    }

    private void drawItemBox(int x, int y, int depth) {
        hud.drawItemBagList(x, (y - 20), depth);
    }

    /**
     * Start-of-turn status phase in three bands of waitTicks: 0 to 14 show poison and deal it on
     * frame 4 (skipped when the poison timer is 0), 15 to 21 show stun or sleep (skipped when
     * neither runs), and 22 closes the phase. At 22 every running timer loses a turn, expired
     * strengths are cleared, and the unit either gets its command or enemy turn or loses the turn.
     */
    private void processStatus(Unit unit) {
        if (waitTicks < 15) {
            if (unit.statusTimers[0][0] == 0) {
                waitTicks = 15;
            } else {
                hud.setCaption(new StringBuffer().append(unit.displayName).append("毒发").toString());
                if (waitTicks == 1) {
                }
                if (waitTicks == 4) {
                    applyPoison(unit);
                }
            }
        } else if (waitTicks >= 15) {
            if (unit.statusTimers[2][0] > 0) {
                hud.setCaption(new StringBuffer().append(unit.displayName).append("昏迷中").toString());
            } else if (unit.statusTimers[1][0] > 0) {
                hud.setCaption(new StringBuffer().append(unit.displayName).append("睡眠中").toString());
            } else {
                waitTicks = 22;
            }
        }
        if (waitTicks >= 22) {
            boolean mayAct = true;
            for (int i = 0; i < unit.statusTimers.length; i++) {
                if (unit.statusTimers[i][0] > 0) {
                    unit.statusTimers[i][0]--;
                    // A unit still stunned or asleep loses its turn; mayAct only stays true if
                    // neither timer was running.
                    if (i == 2 || i == 1) {
                        mayAct = false;
                    }
                }
            }
            clearExpiredStatus(unit);
            if (mayAct) {
                setState((actingUnit >= ENEMY_INDEX_BASE) ? STATE_ENEMY_TURN : STATE_COMMAND);
                waitTicks = 0;
            } else {
                endUnitTurn(unit);
            }
        } else {
            waitTicks += 1;
        }
    }

    /**
     * Column 0 of each status slot is turns left and column 1 its strength; once the turns reach 0
     * the strength is zeroed too.
     */
    void clearExpiredStatus(Unit unit) {
        for (int i = 0; i < unit.statusTimers.length; i++) {
            if (unit.statusTimers[i][0] == 0) {
                unit.statusTimers[i][1] = 0;
            }
        }
    }

    /**
     * An enemy turn has no menu: it picks a skill and a slot, builds the targets and goes straight
     * to STATE_ACTION.
     */
    private void startEnemyAction() {
        chooseEnemyAction(enemyUnits[(byte) (actingUnit - ENEMY_INDEX_BASE)]);
        collectTargets(targetKind);
        waitTicks = 0;
        setState(STATE_ACTION);
    }

    /**
     * Static mapping from a target kind to a unit list for the given unit; kinds 1 to 4 use
     * pickTargets, 5 and 6 use pickGroup, 7 takes every living unit, and kinds outside 0 to 7 give
     * null.
     */
    public static Unit[] selectTargets(Unit unit, int kind) {
        switch (kind) {
            case 0:
                return new Unit[]{unit};
            case 1:
                return pickTargets(unit, false, false);
            case 2:
                return pickTargets(unit, false, true);
            case 3:
                return pickTargets(unit, true, false);
            case 4:
                return pickTargets(unit, true, true);
            case 5:
                return pickGroup(unit, false, false);
            case 6:
                return pickGroup(unit, false, true);
            case 7:
                return allLivingUnits();
        }
        return null;
    }

    /**
     * ally picks the unit's own side, otherwise the other side; side 0 is the enemy team as
     * startBattle sets it. With all set, living units are copied in slot order after a first pass
     * counts them, so the array has no gaps.
     */
    public static Unit[] pickTargets(Unit unit, boolean ally, boolean all) {
        Unit[] units = null;
        Unit[] picked;
        if (ally) {
            units = unit.side == 0 ? playerUnits : enemyUnits;
        } else {
            units = unit.side == 0 ? enemyUnits : playerUnits;
        }
        if (all) {
            int count = 0;
            for (int i = 0; i < units.length; i += 1) {
                if (units[i].hp > 0) {
                    count++;
                }
            }
            picked = new Unit[count];
            count = 0;
            for (int i = 0; i < units.length; i += 1) {
                if (units[i].hp > 0) {
                    picked[count] = units[i];
                    count += 1;
                }
            }
            return picked;
        } else {
            // Rejection sampling spins forever if no unit on that side is alive, so it must only
            // be called while one lives. Note that all == false gives one random unit and
            // all == true gives all the living ones.
            int pick = -1;
            do {
                pick = GameScreen.randomInt(units.length - 1);
            } while (units[pick].hp <= 0);
            return new Unit[]{units[pick]};
        }
    }

    /**
     * When all is set this returns the side array itself, fallen units included. Otherwise the
     * first fallen unit is preferred over a random slot.
     */
    public static Unit[] pickGroup(Unit unit, boolean ally, boolean all) {
        Unit[] units = (ally ? (unit.side == 0 ? playerUnits : enemyUnits) : (unit.side == 0 ? enemyUnits : playerUnits));
        if (all) {
            return units;
        } else {
            for (int i = 0; i < units.length; i++) {
                if (units[i].hp <= 0) {
                    return new Unit[]{units[i]};
                }
            }
            // 如果没有找到死亡的单位，随机选择一个单位
            return new Unit[]{units[GameScreen.randomInt(units.length - 1)]};
        }
    }

    /**
     * Enemies first, then the party, each in slot order; the first two loops count the living so
     * the array is sized exactly.
     */
    public static Unit[] allLivingUnits() {
        int count = 0;
        int i = 0;
        for (i = 0; i < enemyUnits.length; i += 1) {
            if (enemyUnits[i].hp > 0) {
                count++;
            }
        }
        for (i = 0; i < playerUnits.length; i += 1) {
            if (playerUnits[i].hp > 0) {
                count++;
            }
        }
        int j = 0;
        Unit[] units = new Unit[count];
        for (i = 0; i < enemyUnits.length; i += 1) {
            if (enemyUnits[i].hp > 0) {
                units[j] = enemyUnits[i];
                j++;
            }
        }
        for (i = 0; i < playerUnits.length; i += 1) {
            if (playerUnits[i].hp > 0) {
                units[j] = playerUnits[i];
                j++;
            }
        }
        return units;
    }

    /**
     * The default is the unit's own basic skill (frameOffset). aiMode 1 draws a random entry of
     * actionCodes; aiMode 2 cycles through them by round, so with 3 codes turnCount 4 uses code 1.
     * In both modes a unit whose statusTimers slot 4 is running uses actionCodes[0]. The choice is
     * loaded without a bonus, and pickTargetIndex sets selectedIndex.
     */
    private void chooseEnemyAction(Unit unit) {
        byte skillId = unit.frameOffset;
        switch (unit.aiMode) {
            case 1:
                if (unit.statusTimers[4][0] == 0) {
                    skillId = unit.actionCodes[GameScreen.randomInt(unit.actionCodes.length - 1)];
                } else {
                    skillId = unit.actionCodes[0];
                }
                break;
            case 2: {
                byte rotationSkill = unit.actionCodes[turnCount % unit.actionCodes.length];
                if (unit.statusTimers[4][0] == 0) {
                    skillId = rotationSkill;
                } else {
                    skillId = unit.actionCodes[0];
                }
                break;
            }
            default:
                break;
        }
        setSkillAction(skillId, -1, 0);
        selectedIndex = pickTargetIndex(targetKind);
    }

    /**
     * Closes any unit's turn: lowering initFlag marks it as having acted this round, and
     * STATE_NEXT_TURN then picks the next actor or starts a new round through advanceTurn.
     */
    private void endUnitTurn(Unit unit) {
        actionDone = true;
        unit.initFlag -= 1;
        setState(STATE_NEXT_TURN);
        frameCounter = 0;
        waitTicks = 0;
    }

    /**
     * Poison damage is the turns-left value of slot 0 taken as a percent of current HP, at least
     * 1. Example: 300 HP with 4 turns left loses 12; 30 HP with 2 left computes 0, raised to 1. A
     * lethal tick knocks the unit back, lays it down and ends its turn at once.
     */
    private void applyPoison(Unit unit) {
        short damage = (short) Math.max(1, (unit.hp * unit.statusTimers[0][0]) / 100);
        unit.hp -= damage;
        showNumber(damage, 0, unit.posX, unit.posY, 0);
        setUnitState(unit, Unit.PHASE_DAMAGED);
        // Taking poison damage wakes the unit from sleep; the poison timer counts down with the
        // others at stage 22.
        unit.statusTimers[1][0] = 0;
        if (unit.hp <= 0) {
            unit.setTarget(GameScreen.randomRange(10, 12), GameScreen.randomInt(20) * (GameScreen.randomInt(1) == 0 ? -1 : 1));
            setUnitState(unit, Unit.PHASE_DOWN);
            unit.hp = 0;
            endUnitTurn(unit);
        } else {
            setUnitState(unit, Unit.PHASE_DAMAGED);
        }
    }

    /**
     * Picks the next stage of a physical exchange by setting waitTicks. A fallen attacker jumps to
     * 7; a fallen target, or a skill whose kind is not 1, goes to 6. Stage 2 reflect needs damage
     * dealt and reflectPercent above 0; stage 3 counter needs a melee move (moveType 0), a roll on
     * the target's mpRecovery and target.canAct(); stage 5 combo rolls the attacker's hpRecovery.
     * Each check is passed only once, since waitTicks only moves forward.
     */
    private void applyHit(Unit attacker, Unit target) {
        if (attacker.hp <= 0) {
            waitTicks = 7;
            return;
        } else if (target.hp <= 0) {
            waitTicks = 6;
            return;
        }
        if (action.kind != 1) {
            waitTicks = 6;
            return;
        }
        if (waitTicks < 2) {
            comboAllowed = true;
            waitTicks = 2;
            if (target.lastDamage > 0 && target.reflectPercent > 0) {
                // Clearing comboAllowed after a reflect or a counter stops the combo check at stage
                // 5 from firing in the same action.
                comboAllowed = false;
                return;
            }
        }
        if (waitTicks < 3 && action.moveType == 0) {
            waitTicks = 3;
            if (Painter.chance(target.mpRecovery) && target.canAct()) {
                comboAllowed = false;
                showingEffect = true;
                return;
            }
        }
        if (waitTicks < 5) {
            waitTicks = 5;
            // A combo needs comboAllowed still set, so at most one of reflect, counter or combo
            // happens in a single exchange.
            if (comboAllowed && Painter.chance(attacker.hpRecovery)) {
                showingEffect = true;
                return;
            }
        }
        waitTicks = 6;
    }

    /**
     * One frame of an action, with waitTicks walking the stages described at its field. From stage
     * 7 every target gets its status effects once, and at 12 the turn ends. Nothing runs while
     * GameScreen.paused is set.
     */
    private void performAction(Unit unit) {
        if (GameScreen.paused) {
            return;
        }
        // A counter or combo popup holds the action for 12 frames; popup kind 7 marks the target's
        // counter, kind 6 the attacker's combo.
        if (showingEffect) {
            if (effectFrame == 0) {
                if (waitTicks == 3) {
                    showNumber(0, 7, targets[0].posX + 19, targets[0].posY, 0);
                    EffectPlayer.play(targets[0].posX, targets[0].posY - 25, 7, 0, 999);
                }
                if (waitTicks == 5) {
                    showNumber(0, 6, unit.posX + 19, unit.posY, 0);
                    EffectPlayer.play(unit.posX, unit.posY - 25, 7, 0, 999);
                }
            }
            effectFrame = (byte) (effectFrame + 1);
            if (effectFrame < 12) {
                return;
            }
            showingEffect = false;
            effectFrame = 0;
        }
        actionDone = false;
        switch (actionKind) {
            case 0:
                switch (waitTicks) {
                    case 0:
                        // Melee units run to 40 px in front of the target's home, on the side
                        // facing the attacker.
                        unit.setTarget(targets[0].homeX + (targets[0].side == 0 ? 40 : -40), targets[0].homeY);
                        if (actionId == 3) {
                            setUnitState(unit, Unit.PHASE_LUNGE);
                        } else if (actionId == 7) {
                            setUnitState(unit, Unit.PHASE_SPIN);
                        } else if (actionId == 5 || actionId == 34) {
                            setUnitState(unit, Unit.PHASE_SPIN);
                            game.drawCutscene(action.animationId, targets, actor, unit.side == 0 ? 1 : 0);
                        } else {
                            setUnitState(unit, Unit.PHASE_BURST);
                        }
                        applyEffectToAll(unit, targets, action, -1, 0);
                        hud.setCaption(action.name);
                        break;
                    case 1:
                        // Follow-ups wait until the target's hit animation ends, shown by the idle
                        // or down phase.
                        if (!(targets[0].phase == Unit.PHASE_IDLE || targets[0].phase == Unit.PHASE_DOWN)) {

                        } else {
                            frameCounter = 0;
                            applyHit(unit, targets[0]);
                        }
                        break;
                    case 2:
                        if (frameCounter == 0) {
                            // Reflected damage is lastDamage * reflectPercent / 100 and is dealt
                            // once, on the first frame of this stage. Example: 200 damage at 25
                            // makes 50.
                            unit.takeDamage(targets[0].lastDamage * targets[0].reflectPercent / 100);
                        }
                        frameCounter++;
                        if (frameCounter >= 6) {
                            frameCounter = 0;
                            applyHit(unit, targets[0]);
                        }
                        hud.setCaption("反弹伤害");
                        break;
                    case 3:
                        targets[0].setOwner(unit);
                        setUnitState(targets[0], Unit.PHASE_CAST);
                        applyEffectToAll(targets[0], new Unit[]{unit}, GameScreen.skills[38], -1, 0);
                        hud.setCaption("反击");
                        break;
                    case 4:
                        if (!(unit.phase == Unit.PHASE_IDLE || unit.phase == Unit.PHASE_DOWN)) {

                        } else {
                            frameCounter = 0;
                            applyHit(unit, targets[0]);
                        }
                        break;
                    case 5:
                        unit.setOwner(targets[0]);
                        setUnitState(unit, Unit.PHASE_CAST);
                        applyEffectToAll(unit, targets, GameScreen.skills[38], -1, 0);
                        hud.setCaption("连击");
                        break;
                    case 6:
                        // Ids 5 and 34 stay where they end up: that spot becomes home and the
                        // host's skill effect is closed; other moves dash back.
                        if (actionId == 5 || actionId == 34) {
                            unit.homeX = unit.posX;
                            unit.homeY = unit.posY;
                            unit.forceReset = true;
                            setUnitState(unit, Unit.PHASE_IDLE);
                            game.endSkillEffect();
                        } else {
                            setUnitState(unit, Unit.PHASE_DASH);
                        }
                        break;
                }
                break;
            case 1:
                switch (waitTicks) {
                    case 0:
                        // Ids 1 and 39 to 43 play a recovery pose in place unless the unit is
                        // guarding; ids 9, 4 and the default pose only when no scene effect has
                        // started yet.
                        if (actionId == 1 || (actionId <= 43 && actionId >= 39)) {
                            dashBack = false;
                            if (unit.phase != Unit.PHASE_GUARD) {
                                setUnitState(unit, Unit.PHASE_RECOVER);
                            }
                        } else if (actionId == 9) {
                            dashBack = false;
                            if (game.sceneEffectFrame == 0) {
                                setUnitState(unit, Unit.PHASE_FALL);
                            }
                        } else if (actionId == 4) {
                            dashBack = false;
                            if (game.sceneEffectFrame == 0) {
                                setUnitState(unit, Unit.PHASE_RECOVER);
                            }
                        } else if (actionId == 6) {
                            // 115 is 75 + 40, the middle column plus the melee gap; for the party
                            // it is mirrored from the screen width.
                            unit.setTarget(unit.side == 0 ? 115 : GameMap.screenWidth - 75 - 40, 196);
                            setUnitState(unit, Unit.PHASE_JUMP);
                        } else if (actionId == 5) {
                            dashBack = true;
                            unit.setTarget(unit.side == 0 ? 115 : GameMap.screenWidth - 75 - 40, 196);
                            setUnitState(unit, Unit.PHASE_SPIN);
                        } else {
                            dashBack = false;
                            if (game.sceneEffectFrame == 0) {
                                setUnitState(unit, Unit.PHASE_FALL);
                            }
                        }
                        applyEffectToAll(unit, targets, action, bonusKind, bonusValue);
                        game.drawCutscene(action.animationId, targets, actor, unit.side == 0 ? 1 : 0);
                        hud.setCaption(action.name);
                        break;
                    case 1:
                        // Here a guarding target also counts as having finished its hit.
                        if (!(targets[0].phase == Unit.PHASE_IDLE || targets[0].phase == Unit.PHASE_GUARD || targets[0].phase == Unit.PHASE_DOWN)) {

                        } else {
                            frameCounter = 0;
                            applyHit(unit, targets[0]);
                        }
                        break;
                    case 2:
                        if (frameCounter == 0) {
                            unit.takeDamage(targets[0].lastDamage * targets[0].reflectPercent / 100);
                        }
                        frameCounter++;
                        if (frameCounter >= 6) {
                            frameCounter = 0;
                            applyHit(unit, targets[0]);
                        }
                        hud.setCaption("反弹伤害");
                        break;
                    case 3:
                        targets[0].setOwner(unit);
                        setUnitState(targets[0], Unit.PHASE_CAST);
                        applyEffectToAll(targets[0], new Unit[]{unit}, GameScreen.skills[38], -1, 0);
                        hud.setCaption("反击");
                        break;
                    case 4:
                        if (!(unit.phase == Unit.PHASE_IDLE || unit.phase == Unit.PHASE_DOWN)) {

                        } else {
                            frameCounter = 0;
                            applyHit(unit, targets[0]);
                        }
                        break;
                    case 5:
                        unit.setOwner(targets[0]);
                        setUnitState(unit, Unit.PHASE_CAST);
                        applyEffectToAll(unit, targets, GameScreen.skills[38], -1, 0);
                        hud.setCaption("连击");
                        break;
                    case 6:
                        unit.active = true;
                        if (dashBack) {
                            setUnitState(unit, Unit.PHASE_DASH);
                        } else {
                            setUnitState(unit, Unit.PHASE_IDLE);
                            game.endSkillEffect();
                            dashBack = true;
                        }
                        break;
                }
                break;
            case 2:
            case 3:
                // Cast-in-place kinds play their scene effect and damage at stage 0; stage 1 then
                // jumps straight to the wrap-up at 7, so reflect, counter and combo never happen
                // for them.
                if (waitTicks == 0) {
                    if (game.sceneEffectFrame == 0) {
                        setUnitState(unit, Unit.PHASE_FALL);
                    }
                    if (action.animationId != 0) {
                        game.drawSceneEffect(action.animationId, unit.side == 0 ? 1 : 0);
                    }

                    applyEffectToAll(unit, targets, action, bonusKind, bonusValue);
                    hud.setCaption(action.name);
                } else if (waitTicks == 1) {
                    waitTicks = 7;
                    setUnitState(unit, Unit.PHASE_IDLE);
                }
                break;
            case 7:
                if (waitTicks == 0) {
                    unit.setTarget(unit.side == 0 ? 115 : GameMap.screenWidth - 75 - 40, 196);
                    setUnitState(unit, Unit.PHASE_BURST);
                    applyEffectToAll(unit, targets, action, -1, 0);
                    hud.setCaption(action.name);
                } else if (waitTicks == 1) {
                    waitTicks = 7;
                    setUnitState(unit, Unit.PHASE_DASH);
                }
                break;
        }
        // applySkillEffect and the host's status effect run exactly once, on the frame waitTicks
        // equals 7.
        if (waitTicks >= 7) {
            if (waitTicks == 7) {
                for (int i = 0; i < targets.length; i++) {
                    applySkillEffect(targets[i], action, bonusKind, bonusValue);
                    game.applyStatusEffect(action.effectId, targets[i]);
                }
            }
            waitTicks++;
        }
        if (waitTicks >= 12) {
            endUnitTurn(unit);
        }
    }

    /**
     * Called once per frame while an action stage runs, each call being one animation frame:
     * defenders flinch on flinchFrame, and each entry of hitFrames lands one hit. Kinds: 1
     * physical with crit and life drain, 2 magic with the kind-0 bonus, 3 fixed, 4 healing from
     * attack, 6 the second recovery slot, 7 scaled by level, 8 a capped share of HP. The last
     * entry of hitFrames sets receiveHit's final-hit flag.
     */
    private void applyEffectToAll(Unit attacker, Unit[] defenders, ActionConstants skill, int kind, int value) {
        // frameCounter must be reset at the start of each action, because flinchFrame and hitFrames
        // are matched against it.
        if (skill.flinchFrame != 0 && skill.flinchFrame == frameCounter) {
            for (int i = 0; i < defenders.length; i++) {
                setUnitState(defenders[i], Unit.PHASE_DAMAGED);
            }
        }

        int m = 0;
        for (int hit = 0; hit < skill.hitFrames.length; hit++) {
            if (frameCounter == skill.hitFrames[hit]) {
                // Damaging skills (kind below 4) shake the screen, except ids 0 and 1; id 11 also
                // flashes black and white for 2 frames.
                if (GameScreen.shakeFrames < 2 && actionId != 0 && actionId != 1 && skill.kind < 4) {
                    GameScreen.shakeFrames = 2;
                }
                if (actionId == 11) {
                    GameScreen.screenFlashFrames = 2;
                    GameScreen.screenFlashMode = 0;
                }
                for (int i = 0; i < defenders.length; i++) {
                    switch (skill.kind) {
                        case 1: {
                            // Example: power 120, attack 200, reduction 25: 120 * 200 / 100 = 240,
                            // times 75 / 100 = 180, then the 90 to 110 percent roll gives 162 to
                            // 198. Each integer division rounds down.
                            int amount = skill.hitPowers[hit] * attacker.getAttack() / 100 * (100 - defenders[i].getDamageReduction()) / 100;
                            int damage = amount * GameScreen.randomRange(90, 110) / 100;
                            defenders[i].receiveHit(damage, Painter.chance(attacker.critRate), true, true, hit == skill.hitFrames.length - 1);
                            if (defenders[i].lastDamage > 0) {
                                // Life drain: the attacker gets lifeDrainPercent% of the damage just
                                // dealt.
                                attacker.applyRecovery((defenders[i].lastDamage * attacker.lifeDrainPercent) / 100, 0, 0, 0, false);
                            }
                            break;
                        }
                        case 2: {
                            int amount = skill.hitPowers[hit] * attacker.getAttack() / 100 * (100 - defenders[i].getDamageReduction()) / 100;
                            int damage = amount * GameScreen.randomRange(90, 110) / 100;
                            if (kind == 0) {
                                // A bonus kind of 0 adds value percent to the damage. setSkillAction
                                // passes the bonus kind and value into kind and value.
                                damage = damage * (100 + value) / 100;
                            }
                            defenders[i].receiveHit(damage, Painter.chance(attacker.magicCritRate), false, true, hit == skill.hitFrames.length - 1);
                            break;
                        }
                        case 3: {
                            defenders[i].receiveHit(skill.hitPowers[hit], false, false, false, hit == skill.hitFrames.length - 1);
                            break;
                        }
                        case 4: {
                            int amount = (skill.hitPowers[hit] * attacker.getAttack()) / 100;
                            if (kind == 0) {
                                amount = (amount * (100 + value)) / 100;
                            }
                            // The amount goes into the first recovery slot, the one playItemUse
                            // fills with hpAmount.
                            defenders[i].applyRecovery(amount, 0, 0, 0, false);
                            break;
                        }
                        case 6: {
                            int amount = skill.hitPowers[hit];
                            if (kind == 0) {
                                amount += value;
                            }
                            // Here the amount goes into the second slot, the one playItemUse fills
                            // with hpPercent.
                            defenders[i].applyRecovery(0, amount, 0, 0, false);
                            break;
                        }
                        case 7: {
                            // Scaled by the level of the first party member, whoever the attacker
                            // is.
                            int amount = skill.hitPowers[hit] * playerUnits[0].level;
                            defenders[i].receiveHit(amount, false, false, false, hit == skill.hitFrames.length - 1);
                            break;
                        }
                        case 8: {
                            int amount = (skill.hitPowers[hit] * defenders[i].hp) / 100;
                            // Deals the smaller of level * 100 / hit count and power percent of
                            // the defender's current HP, plus 10 * level. Example: level 20, 2
                            // hits, power 30 against 1000 HP: min(1000, 300) + 200 = 500.
                            int damage = ((((attacker.level) * 100) / skill.hitFrames.length) < amount ? ((attacker.level) * 100) / skill.hitFrames.length : amount) + (10 * attacker.level);
                            defenders[i].receiveHit(damage, false, false, false, hit == skill.hitFrames.length - 1);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
        frameCounter++;
    }

    /**
     * Lasting effects on one target after an action. A living target resists with its resistRate
     * chance, except against ids 9 and 31. statusEffects come in groups of four: status code (slot
     * = code - 2), the element canApplySkill rolls on, strength, turns. The passive kinds then
     * roll bonusValue percent: 1 poison 4 turns at level * 5, 2 sleep 3 turns, 3 stun 2 turns, 4
     * the skill block 3 turns; 5 and 6 always set their slot to -30 for 4 turns.
     */
    private void applySkillEffect(Unit target, ActionConstants skill, int kind, int value) {

        if (target.hp <= 0 || (Painter.chance(target.resistRate) && actionId != 9 && actionId != 31)) {
            return;
        }
        if (canApplySkill(target, skill)) {
            int length = skill.statusEffects.length;
            for (int i = 0; i < length; i += 4) {
                target.statusTimers[skill.statusEffects[i] - 2][0] = skill.statusEffects[i + 3];
                target.statusTimers[skill.statusEffects[i] - 2][1] = skill.statusEffects[i + 2];
            }
        }
        switch (kind) {
            case 1:
                if (Painter.chance(value)) {
                    target.statusTimers[0][0] = 4;
                    target.statusTimers[0][1] = (short) ((target.level) * 5);
                }
                break;
            case 2:
                if (Painter.chance(value)) {
                    target.statusTimers[1][0] = 3;
                }
                break;
            case 3:
                if (Painter.chance(value)) {
                    target.statusTimers[2][0] = 2;
                }
                break;
            case 4:
                if (Painter.chance(value)) {
                    target.statusTimers[4][0] = 3;
                }
                break;
            case 5:
                target.statusTimers[5][0] = 4;
                target.statusTimers[5][1] = -30;
                break;
            case 6:
                target.statusTimers[6][0] = 4;
                target.statusTimers[6][1] = -30;
                break;
        }
    }

    /**
     * The whole group list is applied or skipped on one roll: it needs the skill to have
     * statusEffects and a percent roll on element 1 of the current action's statusEffects to pass.
     */
    private boolean canApplySkill(Unit defender, ActionConstants skill) {
        if (skill.statusEffects == null || !Painter.chance(this.action.statusEffects[1])) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Final stage of treasure codes 1 and 3 and of the unit roll: the skill plays at waitTicks 0,
     * and at 1 the turn ends and every party member is set active again. The caption shows the
     * selected treasure's name, not the skill's.
     */
    private void playTreasureSkill(Unit unit) {
        if (waitTicks == 0) {
            if (action.animationId != 0) {
                if (action.moveType == 1) {
                    game.drawCutscene(action.animationId, targets, actor, unit.side == 0 ? 1 : 0);
                } else {
                    game.drawSceneEffect(action.animationId, unit.side == 0 ? 1 : 0);
                }
            }
            applyEffectToAll(unit, targets, action, bonusKind, bonusValue);
            hud.setCaption(ItemTable.names[ItemTable.battleArtifacts[hud.itemCursor]]);
        } else if (waitTicks == 1) {
            endUnitTurn(unit);
            for (int i = 0; i < playerUnits.length; i++) {
                playerUnits[i].active = true;
            }
        }
    }

    /**
     * Item timeline: an effect sprite on each target at frame 5, the item's recovery amounts and
     * status effect at 14, end of turn at 26.
     */
    private void playItemUse(Unit unit) {
        if (waitTicks == 0) {
        }
        if (waitTicks == 5) {
            for (int i = 0; i < targets.length; i++) {
                EffectPlayer.play(targets[i].posX, targets[i].posY, 16, 0, targets[i].posY + 31);
            }
        }
        if (waitTicks == 14) {
            for (int i = 0; i < targets.length; i++) {
                targets[i].applyRecovery(currentItem.hpAmount, currentItem.hpPercent, currentItem.mpAmount, currentItem.mpPercent, false);
                game.applyStatusEffect(currentItem.effectId, targets[i]);
            }
        }
        waitTicks += 1;
        if (waitTicks >= 26) {
            endUnitTurn(unit);
        }
    }

    /**
     * Changes a unit's phase without restarting it needlessly: a hit during a hit queues another
     * one through nextPhase, the same phase keeps running, and a new phase restarts its hold
     * counter.
     */
    private void setUnitState(Unit unit, byte phase) {
        if (unit.phase == Unit.PHASE_DAMAGED && phase == Unit.PHASE_DAMAGED) {
            unit.nextPhase = Unit.PHASE_DAMAGED;
            return;
        } else if (unit.phase != phase) {
            unit.holdFrames = 0;
            unit.changePhase(phase);
        }
    }

    /**
     * Draws and advances every popup once per render. Kinds 0 to 3 choose a digit sheet and cell
     * size, kind 4 is numeric on the bouncing arcPath, kinds 5 to 7 draw a fixed image in place of
     * digits. Numbers are centred on x. Example: 3 digits in 14 px cells with 1 px gaps are 14 * 3
     * + 2 = 44 px wide, starting 22 px left of x.
     */
    private void updateDamageNumbers() {
        int i = 0;
        int[] popup = null;
        for (i = 0; i < damageTexts.size(); i++) {
            popup = (int[]) damageTexts.elementAt(i);
            int cellW = 14;
            int cellH = 19;
            int spriteId = 0;
            switch (popup[1]) {
                case 0:
                    spriteId = 41;
                    cellW = 14;
                    cellH = 14;
                    break;
                case 1:
                    spriteId = 42;
                    cellW = 13;
                    cellH = 14;
                    break;
                case 2:
                    spriteId = 43;
                    cellW = 13;
                    cellH = 14;
                    break;
                case 3:
                    spriteId = 58;
                    cellW = 18;
                    cellH = 19;
                    break;
                case 4:
                    spriteId = 41;
                    cellW = 14;
                    cellH = 14;
                    break;
            }
            // Values are capped at 99999 so the number stays within five cells.
            popup[0] = Math.min(99999, popup[0]);
            byte digits = (byte) Painter.countDigits(popup[0]);
            int totalW = cellW * digits + (digits - 1);
            int depth = popup[3] + 51;
            if (popup[1] == 4) {
                Painter.drawNumber(popup[0], spriteId, 0, popup[2] - (totalW / 2) + arcPath[0][popup[4]] * popup[5], popup[3] + arcPath[1][popup[4]], cellW, cellH, 0, 3, depth);
            } else if (popup[1] == 6) {
                Painter.drawImage(231, popup[2] - 15, popup[3] + risePath[1][popup[4]], 3, (byte) 0, depth);
            } else if (popup[1] == 7) {
                Painter.drawImage(232, popup[2] - 15, popup[3] + risePath[1][popup[4]], 3, (byte) 0, depth);
            } else if (popup[1] == 5) {
                Painter.drawImage(247, popup[2] - 15, popup[3] + risePath[1][popup[4]], 3, (byte) 0, depth);
            } else {
                Painter.drawNumber(popup[0], spriteId, 0, popup[2] - (totalW / 2) + risePath[0][popup[4]], popup[3] + risePath[1][popup[4]], cellW, cellH, 0, 3, depth);
            }
            popup[4]++;
            // Each popup lives as many frames as risePath has columns, 8; i-- keeps the loop
            // from skipping the next one after a removal.
            if (popup[4] >= risePath[0].length) {
                damageTexts.removeElementAt(i);
                i--;
            }
        }
    }

    /**
     * Queues a popup at frame 0; it is static and uses only the static damageTexts list.
     */
    static void showNumber(int value, int kind, int x, int y, int dir) {
        damageTexts.addElement(new int[]{value, kind, x, y, 0, dir});
    }

    /**
     * Every state change goes through here: subStep restarts, prevState keeps the old state, a
     * party member entering STATE_ACTION with skill 5, 7, 9 or 34 starts a banner, and entering
     * STATE_COMMAND advances the tutorial.
     */
    public void setState(byte newState) {
        subStep = 0;
        prevState = state;
        state = newState;
        if (state == STATE_ACTION && actingUnit < ENEMY_INDEX_BASE) {
            switch (actionId) {
                case 5:
                case 7:
                case 9:
                case 34:
                    GameScreen.startBanner(0);
                    break;
            }
        }
        if (state == STATE_COMMAND && GameView.tutorialStep != 0) {
            // Tutorial steps 1 and 2 play scripts 2 and 3 on successive command menus; step 3
            // plays script 4; -1 ends the tutorial.
            if (GameView.tutorialStep == 1) {
                hud.startScript(2);
                GameView.tutorialStep = 2;
            } else if (GameView.tutorialStep == 2) {
                hud.startScript(3);
                GameView.tutorialStep = -1;
            } else if (GameView.tutorialStep == 3) {
                hud.startScript(4);
                GameView.tutorialStep = -1;
            }
        }
    }

    /**
     * Fills the screen, then, outside the treasure and roll states, draws the weather backdrop
     * with a three-frame animation holding each frame for 4 ticks. Then come the bottom panel, the
     * party readout and, when treasures exist, the energy gauge; the auto-battle label blinks on
     * for 3 of every 6 frames.
     */
    private void drawBattleHud(int x, int y) {
        GameScreen.fillScreen(0, 10);
        if (state != STATE_TREASURE_START && state != STATE_TREASURE_SHOW && state != STATE_TAP_ATTACK && state != STATE_UNIT_ROLL && state != STATE_DIGIT_ROLL && state != STATE_FLEE && state != STATE_TREASURE_SKILL) {
            byte[] frames = {0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2};
            switch (GameMap.weatherType) {
                case 0:
                    Painter.drawImage(27, x, y + 320 - 50, 36, (byte) 0, 10);
                    Painter.drawRegion(28, x + 60, y + 50, 0, frames[GameMIDlet.frameCount % frames.length] * 49, 99, 49, 36, (byte) 0, 10);
                    break;
                case 1:
                    Painter.drawImage(29, x, y + 320 - 50, 36, (byte) 0, 10);
                    Painter.drawRegion(30, x + 160, y + 155, frames[GameMIDlet.frameCount % frames.length] * 55, 0, 55, 93, 36, (byte) 0, 10);
                    game.drawPetals(10);
                    break;
            }
        }
        Painter.drawImage(32, x, y + 320, 36, (byte) 0, 2000);
        drawUnitList(x, y + GameMap.screenHeight, 2000);
        if (ItemTable.battleArtifacts != null) {
            drawEnergyGauge(x + GameMap.screenWidth, y + GameMap.screenHeight, 2000);
        }
        if (battleOver) {
            return;
        }
        if (autoBattle && (GameMIDlet.frameCount % 6 < 3)) {
            Painter.drawString((byte) 4, "自动", x + 120, y + 50, 33, 0, 0xff0000, 9999);
        }
    }

    /**
     * The fill is 44 * energy / 9 px, cut from the bottom of the sprite. Example: energy 4 gives
     * 19 px starting at source row 25. The energy digit is the 25 px cell at column energy, and a
     * sparkle plays on the first 5 of every 50 frames.
     */
    void drawEnergyGauge(int x, int y, int depth) {
        // panelSlide slides the panel in by 8 px a frame for 8 frames.
        int baseX = x - (8 * panelSlide);
        Painter.drawImage(263, baseX, y, 36, (byte) 0, depth);
        int gaugeHeight = (44 * energy) / 9;
        Painter.drawRegion(262, baseX + 9, y - 12, 0, 44 - gaugeHeight, 46, gaugeHeight, 36, (byte) 0, depth);
        int sparkle = GameMIDlet.frameCount % 50;
        if (sparkle < 5) {
            Painter.drawClip(183, baseX - GameData.sparkleOffsets[sparkle][0], y + GameData.sparkleOffsets[sparkle][3], GameData.sparkleClips[sparkle], 36, (byte) 0, depth);
        }
        Painter.drawRegion(264, baseX + 32 - 13, y - 35 + 13, 25 * energy, 0, 25, 25, 36, (byte) 0, depth);
        if (panelSlide < 8) {
            panelSlide += 1;
        }
    }

    /**
     * Draw order: backdrop and HUD, enemies, party, popups, dimming once the battle is over, the
     * overlay of the current state, then the banner. Each unit's draw gets 1 when its side is
     * acting and 0 otherwise.
     */
    public void render() {
        drawBattleHud(GameMap.cameraX, GameMap.cameraY);
        for (int i = 0; i < enemyUnits.length; i++) {
            enemyUnits[i].draw(actingUnit < ENEMY_INDEX_BASE ? 0 : 1);
        }
        for (int i = 0; i < playerUnits.length; i++) {
            playerUnits[i].draw(actingUnit < ENEMY_INDEX_BASE ? 1 : 0);
        }

        updateDamageNumbers();
        if (battleOver) {
            GameScreen.fillScreen(0, 1);
        }

        switch (state) {
            case STATE_OPENING:
                showBattleStart();
                break;
            case STATE_COMMAND:
                drawCommandMenu();
                break;
            case STATE_PICK_TARGET:
                switch (prevState) {
                    case STATE_COMMAND:
                    case STATE_ITEM_LIST:
                    case STATE_SKILL_LIST:
                    case STATE_TREASURE_LIST:
                        // Target info is drawn only when the picker was opened from one of these
                        // menus.
                        showTargetInfo(targetKind);
                        break;
                }
                break;
            case STATE_ITEM_LIST:
                drawItemBox(GameMap.cameraX, GameMap.cameraY, 800);
                break;
            case STATE_SKILL_LIST:
                drawSkillBox(playerUnits[actingUnit], GameMap.cameraX, GameMap.cameraY, 800);
                break;
            case STATE_SHOP_LIST:
                hud.drawSellPanel(GameMap.cameraX, GameMap.cameraY - 20, 800, 125);
                break;
            case STATE_SHOP_BUY:
                hud.drawPurchasePanel(GameMap.cameraX, GameMap.cameraY - 20, 800, 125);
                break;
            case STATE_TREASURE_LIST:
                hud.drawTreasureList(GameMap.cameraX, GameMap.cameraY - 20, 800);
                break;
            case STATE_TREASURE_SHOW:
                drawTreasureEffect(GameMap.cameraX, GameMap.cameraY, 9999);
                break;
            case STATE_TAP_ATTACK:
                drawAttackEffect(playerUnits[actingUnit], targets[0]);
                break;
            case STATE_DIGIT_ROLL:
                drawDigitRoll(playerUnits[actingUnit], GameMap.cameraX + GameMap.screenWidth / 2, GameMap.cameraY + 100);
                break;
            case STATE_UNIT_ROLL:
                drawUnitRoll(playerUnits[actingUnit], GameMap.cameraX + GameMap.screenWidth / 2, GameMap.cameraY + 100);
                break;
            case STATE_WON:
            case STATE_LOST:
                drawMessageBox(GameMap.cameraX + 120, GameMap.cameraY + 160, 800);
                break;
        }

        game.drawBanner(GameMap.cameraX, GameMap.cameraY + 80, 2000);
    }

    /**
     * Places the cursor for a fresh pick: kind 0 on the actor itself, kind 1 on the first living
     * party member, kind 3 on the first living enemy, kind 5 on the first fallen party member;
     * other kinds and failed searches leave 0.
     */
    public void resetTargetCursor() {
        selectedIndex = 0;
        switch (targetKind) {
            case 0:
                selectedIndex = actingUnit;
                break;
            case 1:
                for (int i = 0, count = playerUnits.length; i < count; ++i) {
                    if (playerUnits[i].hp > 0) {
                        selectedIndex = i;
                        break;
                    }
                }
                break;
            case 3:
                for (int i = 0, count = enemyUnits.length; i < count; ++i) {
                    if (enemyUnits[i].hp > 0) {
                        selectedIndex = i;
                        break;
                    }
                }
                break;
            case 5:
                for (int i = 0, count = playerUnits.length; i < count; ++i) {
                    if (playerUnits[i].hp <= 0) {
                        selectedIndex = i;
                        break;
                    }
                }
                break;
        }
    }

    /**
     * Loads a skill as the current action: its target and move type become targetKind and
     * actionKind, the bonus pair is stored, and the host's scene effect frame restarts. A kind of
     * -1 means no passive bonus.
     */
    void setSkillAction(int skillId, int kind, int value) {
        action = GameScreen.skills[skillId];
        targetKind = action.target;
        actionKind = action.moveType;
        bonusKind = kind;
        bonusValue = value;
        actionId = (byte) skillId;
        game.sceneEffectFrame = 0;
    }

    /**
     * Items reuse actionKind 1 and actionId, with the id here an item index; STATE_USE_ITEM plays
     * them instead of performAction.
     */
    private void setItemAction(int itemId) {
        currentItem = GameScreen.items[itemId];
        targetKind = currentItem.target;
        actionKind = 1;
        actionId = (byte) itemId;
    }

    /**
     * Captions and cursors for the pending choice. Single kinds mark the unit at selectedIndex,
     * group kinds each living member, kind 6 every party member alive or not. An enemy level above
     * 99 shows as ??. Per-type cursor offsets are mirrored when the unit is flipped.
     */
    private void showTargetInfo(int kind) {
        int dx;
        byte dy;
        switch (kind) {
            case 0:
            case 1:
            case 5:
                hud.setCaption(playerUnits[selectedIndex].displayName);
                dx = (playerUnits[selectedIndex].flipped ? -1 : 1) * GameData.cursorOffsets[playerUnits[selectedIndex].typeId][0];
                dy = GameData.cursorOffsets[playerUnits[selectedIndex].typeId][1];
                drawCursor(playerUnits[selectedIndex].posX + dx, playerUnits[selectedIndex].posY - dy);
                break;
            case 2:
                hud.setCaption("我方全体");
                for (int j = 0; j < playerUnits.length; j++) {
                    if (playerUnits[j].hp > 0) {
                        dx = (playerUnits[j].flipped ? -1 : 1) * GameData.cursorOffsets[playerUnits[j].typeId][0];
                        dy = GameData.cursorOffsets[playerUnits[j].typeId][1];
                        drawCursor(playerUnits[j].posX + dx, playerUnits[j].posY - dy);
                    }
                }
                break;
            case 3:
                hud.setCaption(new StringBuffer().append(enemyUnits[selectedIndex].displayName).append(" ").append(enemyUnits[selectedIndex].level > 99 ? "??" : new StringBuffer().append("").append(enemyUnits[selectedIndex].level).toString()).append("级").toString());
                dx = (enemyUnits[selectedIndex].flipped ? -1 : 1) * GameData.cursorOffsets[enemyUnits[selectedIndex].typeId][0];
                dy = GameData.cursorOffsets[enemyUnits[selectedIndex].typeId][1];
                drawCursor(enemyUnits[selectedIndex].posX + dx, enemyUnits[selectedIndex].posY - dy);
                break;
            case 4:
                hud.setCaption("敌方全体");
                for (int j = 0; j < enemyUnits.length; j++) {
                    if (enemyUnits[j].hp > 0) {
                        dx = (enemyUnits[j].flipped ? -1 : 1) * GameData.cursorOffsets[enemyUnits[j].typeId][0];
                        dy = GameData.cursorOffsets[enemyUnits[j].typeId][1];
                        drawCursor(enemyUnits[j].posX + dx, enemyUnits[j].posY - dy);
                    }
                }
                break;
            case 6:
                hud.setCaption("我方全体");
                for (int j = 0; j < playerUnits.length; j++) {
                    dx = (playerUnits[j].flipped ? -1 : 1) * GameData.cursorOffsets[playerUnits[j].typeId][0];
                    dy = GameData.cursorOffsets[playerUnits[j].typeId][1];
                    drawCursor(playerUnits[j].posX + dx, playerUnits[j].posY - dy);
                }
                break;
        }
    }

    /**
     * Turns targetKind and selectedIndex into targets as seen from the actor's side: kinds 0, 1
     * and 5 take that slot of its own side, kind 3 that slot of the other side, 2 and 4 every
     * living unit of its own or the other side, 6 the whole party, 7 every unit with the party
     * first. Other kinds leave targets null.
     */
    void collectTargets(int kind) {
        byte skipped = 0;
        targets = null;
        if (actingUnit < ENEMY_INDEX_BASE) {
            actor = playerUnits[actingUnit];
        }
        switch (kind) {
            case 0:
            case 1:
            case 5:
                targets = new Unit[1];
                targets[0] = (actingUnit < ENEMY_INDEX_BASE) ? playerUnits[selectedIndex] : enemyUnits[selectedIndex];
                break;
            case 2:
                // The array is sized by the living count, and the inner loop skips dead units by
                // growing skipped, so living units keep their order. Example: hp {0, 5, 7} gives
                // targets {unit1, unit2}.
                targets = new Unit[countAlive(actingUnit < ENEMY_INDEX_BASE ? playerUnits : enemyUnits)];
                if (actingUnit < ENEMY_INDEX_BASE) {
                    skipped = 0;
                    for (int i = 0; i < targets.length; i++) {
                        for (int j = i + skipped; j < playerUnits.length; j++) {
                            if (playerUnits[j].hp > 0) {
                                targets[i] = playerUnits[j];
                                break;
                            } else {
                                skipped++;
                            }
                        }
                    }
                } else {
                    skipped = 0;
                    for (int i = 0; i < targets.length; i++) {
                        for (int j = i + skipped; j < enemyUnits.length; j++) {
                            if (enemyUnits[j].hp > 0) {
                                targets[i] = enemyUnits[j];
                                break;
                            } else {
                                skipped++;
                            }
                        }
                    }
                }
                break;
            case 3:
                targets = new Unit[1];
                targets[0] = (actingUnit < ENEMY_INDEX_BASE) ? enemyUnits[selectedIndex] : playerUnits[selectedIndex];
                break;
            case 4:
                targets = new Unit[countAlive(actingUnit < ENEMY_INDEX_BASE ? enemyUnits : playerUnits)];
                if (actingUnit < ENEMY_INDEX_BASE) {
                    skipped = 0;
                    for (int i = 0; i < targets.length; i++) {
                        for (int j = i + skipped; j < enemyUnits.length; j++) {
                            if (enemyUnits[j].hp > 0) {
                                targets[i] = enemyUnits[j];
                                break;
                            } else {
                                skipped++;
                            }
                        }
                    }
                } else {
                    skipped = 0;
                    for (int i = 0; i < targets.length; i++) {
                        for (int j = i + skipped; j < playerUnits.length; j++) {
                            if (playerUnits[j].hp > 0) {
                                targets[i] = playerUnits[j];
                                break;
                            } else {
                                skipped++;
                            }
                        }
                    }
                }
                break;
            case 6:
                targets = new Unit[playerUnits.length];
                for (int i = 0; i < playerUnits.length; i++) {
                    targets[i] = playerUnits[i];
                }
                break;
            case 7:
                targets = new Unit[playerUnits.length + enemyUnits.length];
                for (int i = 0; i < playerUnits.length; i++) {
                    targets[i] = playerUnits[i];
                }
                for (int j = playerUnits.length; j < targets.length; j++) {
                    targets[j] = enemyUnits[j - playerUnits.length];
                }
                break;
        }
    }

    /**
     * Counts units with HP above 0; collectTargets sizes its group arrays with it.
     */
    byte countAlive(Unit[] units) {
        byte count = 0;
        for (int i = 0; i < units.length; i++) {
            if (units[i].hp > 0) {
                count = (byte) (count + 1);
            }
        }
        return count;
    }

    private void showBattleStart() {
        if (battleOver) {
            return;
        }
        hud.setCaption("战斗即将开始！");
    }

    /**
     * Hidden during auto-battle; otherwise marks the acting member, draws the cross and captions
     * whose turn it is.
     */
    private void drawCommandMenu() {
        if (autoBattle) {
            return;
        }
        int dx = (playerUnits[actingUnit].flipped ? -1 : 1) * GameData.cursorOffsets[playerUnits[actingUnit].typeId][0];
        byte dy = GameData.cursorOffsets[playerUnits[actingUnit].typeId][1];
        drawCursor(playerUnits[actingUnit].posX + dx, playerUnits[actingUnit].posY - dy);
        drawCommandCross(GameMap.cameraX, GameMap.cameraY, 620);
        hud.setCaption(new StringBuffer().append(playerUnits[actingUnit].displayName).append("行动中").toString());
    }

    /**
     * Outside the command menu each party member gets a small card, 56 px apart; inside it the
     * acting member gets the large portrait panel.
     */
    private void drawUnitList(int x, int y, int depth) {
        if (GameScreen.battle.state != STATE_COMMAND) {
            for (int i = 0; i < playerUnits.length; i++) {
                drawUnitCard(playerUnits[i], x + 5 + (i * 56), y, i, depth);
            }
        } else {
            drawUnitBars(playerUnits[actingUnit], x, y, depth);
        }
    }

    /**
     * HP and MP bars are 47 px when full and scale linearly, so 150 of 300 HP fills 23 px; hpMax
     * and mpMax must be above 0. Numbers are centred on x + 26 at 7 px per digit, and the name
     * strip is row unitType of image 20.
     */
    void drawUnitCard(Unit unit, int x, int offsetY, int slot, int depth) {
        int y = offsetY - 27;
        for (int i = 0; i < 2; i++) {
            Painter.drawClip(38, x, y + 15 * i, GameData.barClips[0], 20, (byte) 0, depth);
        }
        Painter.drawRegion(38, x + 2, y + 2, 0, 8, (47 * unit.hp) / unit.hpMax, 4, 20, (byte) 0, depth);
        Painter.drawRegion(38, x + 2, (y + 2 + 15), 0, 12, (47 * unit.mp) / unit.mpMax, 4, 20, (byte) 0, depth);
        Painter.drawSmallNumber(unit.hp, 40, 0, x + 26 - ((Painter.countDigits(unit.hp) * 7) / 2), y, 6, 7, 1, true, depth);
        Painter.drawSmallNumber(unit.mp, 40, 0, x + 26 - ((Painter.countDigits(unit.mp) * 7) / 2), (y + 15), 6, 7, 1, true, depth);
        Painter.drawRegion(20, x + 1, y - 25, 0, unit.unitType * 17, 48, 17, 20, (byte) 0, depth);
    }

    /**
     * Same bars at 62 px full width, with current and maximum values drawn as fractions.
     */
    void drawUnitBars(Unit unit, int offsetX, int offsetY, int depth) {
        Painter.drawImage(portraitIds[unit.unitType], offsetX, offsetY, 36, (byte) 0, depth);
        Painter.drawRegion(19, offsetX + 68, offsetY - 1, unit.unitType * 17, 0, 17, 49, 36, (byte) 0, depth);
        int x = offsetX + 95;
        int y = offsetY - 27;
        for (int i = 0; i < 2; i++) {
            Painter.drawClip(38, x, y + 15 * i, GameData.barClips[3], 20, (byte) 0, depth);
        }
        Painter.drawRegion(38, x + 2 + 1, y + 2 + 1, 0, 27, (62 * unit.hp) / unit.hpMax, 4, 20, (byte) 0, depth);
        Painter.drawRegion(38, x + 2 + 1, y + 2 + 1 + 15, 0, 31, (62 * unit.mp) / unit.mpMax, 4, 20, (byte) 0, depth);
        Painter.drawFraction(unit.hp, unit.hpMax, 40, x + 34, y, 0, depth);
        Painter.drawFraction(unit.mp, unit.mpMax, 40, x + 34, y + 15, 0, depth);
    }

    boolean isSelected(int i) {
        // Any enemy turn, or the opening, means no player is highlighted. Note that actingUnit
        // equal to ENEMY_INDEX_BASE passes this check.
        if (state == STATE_OPENING || actingUnit > ENEMY_INDEX_BASE) {
            return false;
        }
        return actingUnit == i;
    }

    /**
     * Draws the cross backing and the four arm plates one layer below the icons, the highlight on
     * slot subStep cycling through 3 frames of 2 ticks each, then the five command icons, 28 px
     * each, from image 39.
     */
    private void drawCommandCross(int offsetX, int offsetY, int depth) {
        int x = offsetX + 120;
        int y = offsetY + 150;
        Painter.drawImage(16, (x - 62 + 6), (y - 63 + 7), 20, (byte) 1, depth - 1);
        for (int i = 1; i < commandOffsets.length; i++) {
            Painter.drawImage(15, x + commandOffsets[i][0] - 30, y + commandOffsets[i][1] - 24, 20, (byte) 0, depth - 1);
        }
        Painter.drawRegion(182, x + commandOffsets[subStep][0] - 23, y + commandOffsets[subStep][1] - 50 + 5, 43 * (GameMIDlet.frameCount % 6 / 2), 0, 43, 63, 20, (byte) 0, depth - 1);
        for (int i = 0; i < 5; i++) {
            Painter.drawRegion(39, x + commandOffsets[i][0] - 14, (y + commandOffsets[i][1] - 12), 28 * i, 0, 28, 24, 20, (byte) 0, depth);
        }
    }

    /**
     * Bobbing cursor: poses 0, 1, 2 and a mirrored 1, each held 2 frames, drawn at depth y + 96.
     */
    public void drawCursor(int x, int y) {
        byte[] poses = {0, 1, 2, 1};
        byte[] flips = {0, 0, 0, 1};
        int pose = (GameMIDlet.frameCount % (poses.length * 2) / 2);
        Painter.drawRegion(36, (x - 8), (y - 3), poses[pose] * 17, 0, 17, 28, 36, flips[pose], (y + 30 + 16 + 50));
    }

    /**
     * Sums experience over all enemies, with a cut for enemies far below the first party member,
     * and adds the result to each living member. Example: experience 100, party level 18, enemy
     * level 10: 3 levels past the 5-level margin gives 100 - 100 * 3 / 5 = 40, never below 1.
     * item11Active adds 25 percent.
     */
    public int calcExpReward() {
        int exp = 0;
        for (int i = 0; i < enemyUnits.length; i++) {
            if (enemyUnits[0].level >= 50) {
                exp += enemyUnits[i].experience;
            } else if (playerUnits[0].level > enemyUnits[i].level + 5) {
                exp += Math.max(1, (enemyUnits[i].experience - (enemyUnits[i].experience * (playerUnits[0].level - enemyUnits[i].level - 5) / 5)));
            } else {
                exp += enemyUnits[i].experience;
            }
        }
        exp *= (GameView.hintEnabled ? 3 : 1);
        if (ItemTable.item11Active) {
            exp = exp * 125 / 100;
        }
        for (int i = 0; i < playerUnits.length; i++) {
            if (playerUnits[i].hp > 0) {
                playerUnits[i].experience += exp;
            }
        }
        return exp;
    }

    /**
     * Money comes from each enemy's exp field, gets the same 25 percent item-11 bonus, and is
     * added to GameScreen.gold here.
     */
    public int calcGoldReward() {
        int gold = 0;
        for (int i = 0; i < enemyUnits.length; i++) {
            gold += enemyUnits[i].exp;
        }
        gold *= (GameView.sfxEnabled ? 3 : 1);
        if (ItemTable.item11Active) {
            gold = gold * 125 / 100;
        }
        GameScreen.gold += gold;
        return gold;
    }

    private boolean allPlayersDead() {
        for (int i = 0; i < playerUnits.length; i++) {
            if (playerUnits[i].hp > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * A wiped party is checked before a cleared enemy side, so if both fall in one action the
     * battle is lost.
     */
    public void checkBattleEnd() {
        battleResult = 0;
        boolean enemiesDead = true;
        boolean playersDead = true;
        for (int i = 0; i < enemyUnits.length; i++) {
            if (enemyUnits[i].hp > 0) {
                enemiesDead = false;
                break;
            }
        }
        for (int i = 0; i < playerUnits.length; i++) {
            if (playerUnits[i].hp > 0) {
                playersDead = false;
                break;
            }
        }
        if (playersDead) {
            battleResult = -1;
        } else if (enemiesDead) {
            battleResult = 1;
        }
    }

    private boolean allEnemiesDead() {
        for (int i = 0; i < enemyUnits.length; i++) {
            if (enemyUnits[i].hp > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false while any living unit still has initFlag above 0, that is, has not acted.
     * Otherwise it starts a new round: skill cooldowns drop by one, turnCount rises, round-start
     * recovery and combos are re-enabled, and energy grows; the caller then marks everyone ready.
     */
    private boolean advanceTurn() {
        for (int i = 0; i < playerUnits.length; i++) {
            if (playerUnits[i].initFlag > 0 && playerUnits[i].hp > 0) {
                return false;
            }
        }
        for (int i = 0; i < enemyUnits.length; i++) {
            if (enemyUnits[i].initFlag > 0 && enemyUnits[i].hp > 0) {
                return false;
            }
        }
        for (int i = 0; i < playerUnits.length; i++) {
            if (playerUnits[i].skillList != null) {
                for (int j = 0; j < playerUnits[i].skillList.length; j++) {
                    if (playerUnits[i].skillList[j][1] > 0) {
                        playerUnits[i].skillList[j][1]--;
                    }
                }
            }
        }
        turnCount++;
        needsTurnStart = true;
        comboAllowed = true;
        // Energy grows by one per round and is capped at 9, which matches the 44 * energy / 9
        // gauge in drawEnergyGauge.
        if (energy < 9) {
            energy++;
        }
        return true;
    }

    /**
     * Fallen units are marked too; pickFastestUnit and advanceTurn skip them by HP.
     */
    private void markAllActive() {
        for (int i = 0; i < playerUnits.length; i++) {
            playerUnits[i].initFlag = 1;
        }
        for (int i = 0; i < enemyUnits.length; i++) {
            enemyUnits[i].initFlag = 1;
        }
    }

    private byte pickRandomEnemyIndex() {
        // This loops until it finds a living enemy, so at least one must be alive; STATE_NEXT_TURN
        // checks that the battle has not ended before this.
        byte randomIndex = (byte) GameScreen.randomInt(enemyUnits.length - 1);
        while (enemyUnits[randomIndex].hp <= 0) {
            randomIndex = (byte) GameScreen.randomInt(enemyUnits.length - 1);
        }
        return randomIndex;
    }

    /**
     * Slot choice for an enemy actor. From the enemy's view kind 0 is itself, kind 1 a random
     * living enemy, kind 3 a random living party member; group kinds ignore the index. The random
     * kinds need at least one living candidate, as pickRandomEnemyIndex does.
     */
    private byte pickTargetIndex(byte kind) {
        byte targetIndex = 0;
        switch (kind) {
            case 0:
                targetIndex = (byte) (actingUnit - ENEMY_INDEX_BASE);
                break;
            case 1:
                targetIndex = (byte) GameScreen.randomInt(enemyUnits.length - 1);
                while (enemyUnits[targetIndex].hp <= 0) {
                    targetIndex = (byte) GameScreen.randomInt(enemyUnits.length - 1);
                }
                break;
            case 2:
            case 4:
            case 7:
                targetIndex = 0;
                break;
            case 3:
                targetIndex = (byte) GameScreen.randomInt(playerUnits.length - 1);
                while (playerUnits[targetIndex].hp <= 0) {
                    targetIndex = (byte) GameScreen.randomInt(playerUnits.length - 1);
                }
                break;
        }
        return targetIndex;
    }

    /**
     * Returns the living, not yet acted unit with the highest initiative, scanning the party
     * first; returns 0 when none qualifies. It also resets the camera origin on each call.
     */
    public byte pickFastestUnit() {
        byte fastestIndex = 0;
        int maxInitiative = -1;
        for (int i = 0; i < playerUnits.length; i++) {
            if (playerUnits[i].initFlag > 0 && playerUnits[i].hp > 0) {
                if (getInitiative(playerUnits[i]) > maxInitiative) {
                    maxInitiative = getInitiative(playerUnits[i]);
                    fastestIndex = (byte) i;
                }
            }
        }
        for (int i = 0; i < enemyUnits.length; i++) {
            if (enemyUnits[i].initFlag > 0 && enemyUnits[i].hp > 0) {
                if (getInitiative(enemyUnits[i]) > maxInitiative) {
                    maxInitiative = getInitiative(enemyUnits[i]);
                    // Enemies are offset by ENEMY_INDEX_BASE so one byte can name a unit on either side.
                    // Ties keep the earlier unit because the test is strictly greater, so players
                    // win ties against enemies.
                    fastestIndex = (byte) (i + ENEMY_INDEX_BASE);
                }
            }
        }
        GameMap.setCameraOrigin(0, 0);
        return fastestIndex;
    }

    private int getInitiative(Unit unit) {
        return unit.initiative;
    }

    /**
     * 128-frame treasure reveal, drawn once per render. The banner drops 4 px a frame until it has
     * come down 109 px; from frame 30 the treasure icon sinks 2 px a frame down to centerY while
     * rays fire on even frames before 100; from 110 three white sectors spin, and from 115 a disc
     * grows 50 px a frame; frames 120 to 126 blink black on even frames.
     */
    void drawTreasureEffect(int x, int y, int depth) {
        int bannerY = y - 109 + Math.min(109, (animFrame * 4));
        Painter.drawImage(338, x, bannerY, 20, (byte) 0, 10);
        if (animFrame >= 30) {
            Painter.drawRegion(ItemTable.iconImages[ItemTable.battleArtifacts[hud.itemCursor]], x + centerX - 11, y + 11 + Math.min(centerY, (animFrame - 30) * 2), 40 * (GameMIDlet.frameCount % 4 / 2), 0, 40, 36, 36, (byte) 0, depth);
            if (animFrame < 100 && animFrame % 2 == 0) {
                rayTimers[animFrame % 3] = 3;
            }
            for (int j = 0; j < rayTimers.length; j++) {
                if (rayTimers[j] != 0) {
                    Painter.fillArc((byte) 2, x + centerX - (360 / 2), (y - 45 - (360 / 2)), 360, 360, rayAngles[j] - rayWidths[rayTimers[j] - 1] / 2, rayWidths[rayTimers[j] - 1], true, 20, rayColors[rayTimers[j] - 1], depth);
                    rayTimers[j]--;
                }
            }
        }
        Painter.drawImage(339, x + 70, bannerY, 20, (byte) 0, depth);
        if (animFrame >= 110) {
            for (int k = 0; k < 3; k++) {
                Painter.fillArc((byte) 2, x + centerX - (640 / 2), y + centerY - (640 / 2), 640, 640, (30 + (120 * k)) + (animFrame * 75), 30, true, 20, 16777215, depth);
            }
            int radius = 1 + (50 * Math.max(0, animFrame - 115));
            Painter.fillArc((byte) 2, x + centerX - radius, y + centerY - radius, radius + radius, radius + radius, 0, 360, true, 20, 16777215, depth);
            if (animFrame >= 120 && animFrame < 128 && animFrame % 2 == 0) {
                Painter.fillRect((byte) 1, x, y, GameMap.screenWidth, GameMap.screenHeight, true, 20, 0, depth);
            }
        }
        animFrame++;
        if (animFrame >= 128) {
            animFrame = 0;
            waitTicks = 0;
            // Codes 1 and 3 play their skill directly, 4 starts the digit roll, 6 the unit roll, 8
            // the timed tapping attack.
            switch (ItemTable.battleArtifacts[hud.itemCursor]) {
                case 1:
                    setState(STATE_TREASURE_SKILL);
                    break;
                case 3:
                    setState(STATE_TREASURE_SKILL);
                    break;
                case 4:
                    setState(STATE_DIGIT_ROLL);
                    GameScreen.battle.prepareNumberDisplay();
                    break;
                case 6:
                    setState(STATE_UNIT_ROLL);
                    rollIndex = 0;
                    break;
                case 8:
                    setState(STATE_TAP_ATTACK);
                    framesLeft = 50;
                    break;
            }
        }
    }

    /**
     * Tapping attack over 50 frames: each confirm shows the strike sprite and deals damage equal
     * to the acting member's level, and a press on the final frame counts as the last hit. When
     * time runs out the turn ends, the party goes back to idle, and a target at 0 HP is laid down.
     */
    void drawAttackEffect(Unit unit, Unit target) {
        if (!confirmPressed) {
            Painter.drawRegion(222, target.posX, target.posY - 30, 13, 0, 34, 34, 36, (byte) 0, 300);
        } else {
            Painter.drawRegion(222, target.posX - 13, (target.posY - 30 + 16), 0, 34, 46, 29, 36, (byte) 0, 300);
            confirmPressed = false;
            target.receiveHit(unit.level, false, false, false, framesLeft == 1);
        }
        Painter.drawClip(321, target.posX - 12, target.posY - 30 - 40, flashFrames[GameMIDlet.frameCount % 2], 36, (byte) 0, 1000);
        framesLeft--;
        if (framesLeft > 0) {
            return;
        }
        endUnitTurn(unit);
        for (int i = 0; i < playerUnits.length; i++) {
            playerUnits[i].active = true;
            playerUnits[i].changePhase(Unit.PHASE_IDLE);
        }
        if (target.hp <= 0) {
            target.changePhase(Unit.PHASE_DOWN);
        }
    }

    /**
     * Splits the roll value into digits, least significant first, and staggers their starting
     * faces by 3. Example: 999 gives digitValues {9, 9, 9}, digitCount 3 and shownDigits {0, 3, 6,
     * 0}.
     */
    void prepareNumberDisplay() {
        unrollTick = 0;
        waitTicks = 0;
        fixedDigits = 0;
        // The value shown is digitRollLimits at level / 10, capped at the last entry. Example: level
        // 25 gives 999, which is 3 digits.
        int value = digitRollLimits[Math.min(digitRollLimits.length - 1, playerUnits[actingUnit].level / 10)];
        digitCount = 0;
        do {
            digitValues[digitCount] = (byte) (value % 10);
            value /= 10;
            digitCount += 1;
        } while (value > 0);
        for (int j = 0; j < shownDigits.length; j++) {
            if (j < digitCount) {
                shownDigits[j] = (byte) ((j * (18 / 6)));
            } else {
                shownDigits[j] = 0;
            }
        }
    }

    /**
     * Unrolls a scroll over 11 ticks, then spins the digits until confirm presses lock them one by
     * one from the most significant; 18 frames after the last lock the shown number hits every
     * target and the turn ends. A spinning digit counts modulo its final value plus one, so it
     * never shows more than that value. Example: target 999 locked at 7, 4, 2 deals 742.
     */
    void drawDigitRoll(Unit unit, int x, int y) {
        byte rows = unrollRows[Math.min(unrollRows.length - 1, unrollTick)];
        for (int i = 0; i < rows; i++) {
            Painter.drawRegion(312, x - 34, y - (15 * rows) / 2 + 15 * i, 0, 15, 68, 15, 20, (byte) 0, 300);
        }
        Painter.drawRegion(312, x - 34, y - (15 * rows) / 2 - 15, 0, 0, 68, 15, 20, (byte) 0, 300);
        Painter.drawRegion(312, x - 34, (y + (15 * rows) / 2), 0, 0, 68, 15, 20, (byte) 2, 300);
        if (waitTicks > 0) {
            Painter.drawClip(321, x - 21, (y - 60), flashFrames[GameMIDlet.frameCount % 6 / 3], 36, (byte) 0, 1000);
        }
        unrollTick++;
        if (unrollTick > unrollRows.length && waitTicks == 0) {
            waitTicks = 1;
        }
        if (waitTicks >= 1) {
            for (int i = 0; i < digitCount; i++) {
                if (i >= fixedDigits) {
                    // Each digit not yet fixed cycles from 0 to its final value; a key press in
                    // STATE_DIGIT_ROLL fixes the next digit from the top.
                    shownDigits[digitCount - 1 - i] = (byte) ((shownDigits[digitCount - 1 - i] + 1) % (digitValues[digitCount - 1 - i] + 1));
                }

                drawDigitSprite(shownDigits[digitCount - 1 - i], x - 8, y - 18 * digitCount / 2 + 18 * i, 300);
            }
        }
        if (waitTicks == 1 && confirmPressed) {
            confirmPressed = false;
            fixedDigits += 1;
            if (fixedDigits >= digitCount) {
                waitTicks = 2;
            }
        }
        if (waitTicks >= 2) {
            waitTicks += 1;
            if (waitTicks == 20) {
                int damage = shownDigits[0] + 10 * shownDigits[1] + 100 * shownDigits[2] + 1000 * shownDigits[3];
                for (int j = 0; j < targets.length; j++) {
                    targets[j].receiveHit(damage, false, false, false, true);
                }
                endUnitTurn(unit);
            }
        }
    }

    /**
     * Digit faces are 16 by 18 px cells across image 55.
     */
    void drawDigitSprite(int digit, int x, int y, int depth) {
        Painter.drawRegion(55, x, y, digit * 16, 0, 16, 18, 20, (byte) 0, depth);
    }

    /**
     * Chooses a path on the first tick, shows one frame per tick, and when the path ends loads the
     * resulting skill and moves to STATE_TREASURE_SKILL.
     */
    void drawUnitRoll(Unit unit, int x, int y) {
        byte frame;
        if (rollIndex == 0) {
            rollCommon = Painter.chance(70);
            // A 70% chance picks rollFramesCommon and skill 46; otherwise rollFramesRare and skill 22.
            rollPath = rollCommon ? rollFramesCommon : rollFramesRare;
        }
        frame = rollPath[Math.min(rollPath.length - 1, rollIndex)];
        Painter.drawClip(246, x - rollOffsets[frame][0], y + rollOffsets[frame][3], rollClips[frame], 36, (byte) 0, 300);
        rollIndex++;
        if (rollIndex >= rollPath.length) {
            setState(STATE_TREASURE_SKILL);
            setSkillAction(rollCommon ? 46 : 22, -1, 0);
            resetTargetCursor();
            waitTicks = 0;
        }
    }

    /**
     * Replaces the lines of the message box and restarts its slide-in; it is static and touches
     * only static fields.
     */
    static void showMessage(String[] lines) {
        subStep = 0;
        messageLines = lines;
    }

    /**
     * Draws the message box and handles the press flagged by onKey: drops come first, then
     * level-up messages one at a time, and only when neither has more to show does the view leave
     * through state 14. Each new message restarts the slide-in through showMessage.
     */
    public void drawMessageBox(int x, int y, int depth) {
        if (messageKeyPressed) {
            if (!rollItemDrops() && !checkLevelUp()) {
                GameView.setState((byte) 14);
            }
        }
        int w = 196;
        int h = messageLines.length * 25;
        // The box slides in from 180 px away in 60 px steps over 3 frames; boxX is the horizontal
        // center and boxY the top.
        int boxX = x - Math.max(0, 3 - subStep) * 60;
        int boxY = y - h / 2;
        GameView.drawPanelFrame((short) 194, GameData.panelFrames, boxX - w / 2, boxY, 196, h + 10, 0, depth);
        for (int j = 0; j < messageLines.length; ++j) {
            Painter.drawLabel((byte) 4, messageLines[j], boxX, boxY + 5 + 12 - GameView.lineHeight / 2 + 25 * j, 17, 0xffffff, depth);
        }
        if (subStep < 30) {
            subStep++;
        }
        messageKeyPressed = false;
    }

    /**
     * Handles at most one party member and one level per call, so a member gaining several levels
     * gets one message per key press. Members whose unitType is above 3 are skipped. A member at
     * Unit.maxLevel has its experience discarded, with a message only below level 60.
     */
    public boolean checkLevelUp() {
        for (int i = 0; i < playerUnits.length; i++) {
            if (playerUnits[i].unitType <= 3) {
                if (playerUnits[i].level >= Unit.maxLevel && playerUnits[i].experience > 0) {
                    playerUnits[i].experience = 0;
                    if (playerUnits[i].level < 60) {
                        showMessage(new String[]{new StringBuffer().append(playerUnits[i].displayName).append("等级已达上限").toString(), "无法获得经验"});
                        return true;
                    }
                } else if (playerUnits[i].experience >= playerUnits[i].nextLevelExp) {
                    playerUnits[i].advanceLevel();
                    showMessage(new String[]{new StringBuffer().append(playerUnits[i].displayName).append("升到").append(playerUnits[i].level).append("级").toString()});
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs once per battle. Each enemy drops one random soul with chance dropRate; the tier rises
     * with the enemy's level: below 10 tier 0, 10 to 29 tier 1 half the time, 30 and up tier 2 one
     * time in five and tier 1 otherwise. If nothing dropped, only the heading is in the list, so
     * it is cleared and false lets the caller move on.
     */
    public boolean rollItemDrops() {
        if (!dropsEnabled || dropsShown) {
            return false;
        }
        itemMessages.removeAllElements();
        itemMessages.addElement("获得物品");
        for (int i = 0; i < enemyUnits.length; i++) {
            if (Painter.chance(dropRate)) {
                int pick = GameScreen.randomInt(10);
                int tier = 0;
                tier = enemyUnits[i].level < 10 ? 0 : (enemyUnits[i].level < 30 ? (Painter.chance(50) ? 1 : 0) : (Painter.chance(20) ? 2 : 1));
                itemMessages.addElement(new StringBuffer().append(GameScreen.souls[pick].name).append("x1").toString());
                GameScreen.addMaterial(pick, 0, tier, 1, false);
            }
        }
        if (itemMessages.size() == 1) {
            itemMessages.removeAllElements();
            return false;
        }
        String[] msg = new String[itemMessages.size()];
        itemMessages.copyInto(msg);
        showMessage(msg);
        dropsShown = true;
        return true;
    }

    /**
     * Moves every unit to (-200, -200).
     */
    public static void resetAllPositions() {
        for (int i = 0; i < enemyUnits.length; i++) {
            enemyUnits[i].setPosition(-200, -200);
        }
        for (int i = 0; i < playerUnits.length; i++) {
            playerUnits[i].setPosition(-200, -200);
        }
    }

    /**
     * Sends every unit back to its home spot with forceReset set.
     */
    public static void resetAllSprites() {
        for (int i = 0; i < enemyUnits.length; i++) {
            enemyUnits[i].returnHome();
            enemyUnits[i].forceReset = true;
        }
        for (int i = 0; i < playerUnits.length; i++) {
            playerUnits[i].returnHome();
            playerUnits[i].forceReset = true;
        }
    }
}
