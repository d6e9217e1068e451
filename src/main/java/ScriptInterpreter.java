/*
 * Runs one scripted scene event. parseHeader decodes the header arguments in rawArgs into an
 * event-flag index, a trigger description and a key requirement. loadCommands builds the command
 * rows into a tree of Vector blocks whose entries are mutable short[] commands. Each tick tests
 * the trigger and, once it fires, executePath steps the tree; a command either completes at once
 * or hands its tag index to an NPC, view, map or screen callback, which later calls
 * completeCommand to walk the tag path and move the block cursors on. Argument decoding,
 * conditions and arithmetic read the static pools and tag list, which every instance shares, so
 * these must be loaded before anything is resolved.
 */
import java.util.Vector;

// Interprets event scripts: trigger checks, block structure and commands.

public class ScriptInterpreter {

    // ── Argument kinds ──
    static final byte ARG_STRING     = 0;
    static final byte ARG_BOOLEAN    = ARG_STRING+1; //1
    static final byte ARG_LOOKUP     = ARG_STRING+2; //2
    static final byte ARG_EXPRESSION = ARG_STRING+3; //3
    /**
     * FLAG_TRUE (9) is the resolved value that OP_GIVE_ITEM, OP_HERO_EFFECT, OP_GIVE_EQUIP,
     * OP_GIVE_KEY_ITEM, OP_GIVE_ARTIFACT, OP_ADD_EXP and OP_ADD_GOLD compare against to choose the
     * adding branch; every other value, 1 included, takes the other branch.
     */
    static final byte   FLAG_TRUE    = ARG_STRING+9; //9

    /**
     * Block markers count down from 255 so they stay above every opcode, which runs 1..89 plus
     * OP_REQUEST_SAVE at 96. An end code is always its start code minus one, as findMatchingEnd and
     * buildBlock expect.
     */
    static final short BLOCK_A_START = 0xff; //255
    static final short BLOCK_A_END=BLOCK_A_START-1; //254
  
    static final short BLOCK_B_START=BLOCK_A_START-2; //253
   
    static final short BLOCK_B_END=BLOCK_B_START-1; //252
  
    static final short BLOCK_C_START=BLOCK_B_START-2; //251
  
    static final short BLOCK_C_END=BLOCK_C_START-1; //250

    /**
     * The D pair sits at 239/238 (0xef/0xee), below the A, B and C pairs. 0xef is the fourth start
     * code that buildBlock's switch matches, and it is the only one that builds a mode-0 block,
     * whose body entries all run side by side.
     */
    static final short BLOCK_D_START=BLOCK_B_START-14; //239
    
    static final short BLOCK_D_END=BLOCK_D_START-1; //238

    /**
     * BLOCK_ELSE (237) is not a start code, so buildBlock stores it as a plain command entry
     * inside the enclosing A block. findElse looks for it when the condition fails, and
     * executePath jumps to the block end when the true branch reaches it.
     */
    static final short BLOCK_ELSE=BLOCK_D_START-2; //237

    /**
     * Argument kinds occupy the top three bits of an encoded short (see getKind). resolveValue
     * handles LITERAL, NEGATIVE, LOOKUP and ARRAY, and resolveBool handles BOOL_LOOKUP and
     * ZERO_TEST; CALC and COMPARE have no case in either, so they resolve to Integer.MAX_VALUE or
     * false.
     */
    static final short KIND_LOOKUP  = 0;
    static final short KIND_BOOL_LOOKUP= 1;
    static final short KIND_CALC     = 2;
    static final short KIND_COMPARE = 3;
    static final short KIND_ARRAY       = 4;
    static final short KIND_LITERAL   = 5;
    static final short KIND_NEGATIVE   = 6;
    static final short KIND_ZERO_TEST = 7;


    /**
     * These pools are indexed by the low 13 bits of an argument. They are static, so every
     * interpreter reads the same pools, and after clearPools any resolve that reads a pool throws
     * NullPointerException.
     */
    static String[] stringPool;
    static int[] intPool;
    static short[][] arrayPool;
    
    /**
     * These three values do double duty. As a block's mode, 0 runs every body entry on each step
     * and 1 (MODE_ACTIVE) runs the entries in order. As a block status or an entry run state, 0
     * means not finished and 2 means done, while 1 marks a command that has started and is
     * waiting.
     */
    static final byte MODE_IDLE=0;
    static final byte MODE_ACTIVE=1;
    static final byte MODE_DONE=2;
    // Tag strings referenced by command entries
    
    static Vector tagList = new Vector();
    /**
     * INDEX_MODE and INDEX_STATUS address slots 0 and 1 of a block Vector. Slot 2, the cursor, is
     * addressed by the literal 2 throughout, and entries start at slot 3.
     */
    static final int INDEX_MODE=0;
    static final int INDEX_STATUS=1;
    
    // Parsed command tree
    
    private Vector commandList = new Vector();
   
    public String sceneName;
    /**
     * Index into SceneLoader.flags, set by parseHeader. A negative value means the event has no
     * flag, so it is never blocked as already done and is reset after every run.
     */
    public int eventIndex;
    
    /**
     * Set by OP_WAIT, which itself completes at once. The field is static, so the last OP_WAIT run
     * by any interpreter wins.
     */
    static int waitTime;
    
    // ── Instance state ──
    short[] rawArgs;      // Header arguments, cleared by parseHeader
    
    /**
     * Set by OP_END_EVENT. The last step of tick consumes it: it resets the tree, unless the flag
     * now marks the event done, and hands control back to the player.
     */
    boolean endPending =false;
    
    /**
     * Set by OP_REQUEST_SAVE and consumed by this interpreter's next OP_SET_EVENT_FLAG, which then
     * opens the same view state as OP_OPEN_SAVE.
     */
    boolean saveRequested=false;

    // ── Target types ──
    public static final int TARGET_NONE   = -1;
    public static final int TARGET_AREA   = 0;   // rectangular area trigger
    public static final int TARGET_SPRITE = TARGET_AREA+1;  // NPC proximity trigger
    public static final int TARGET_NULL   = TARGET_AREA+2; //2   // immediate trigger
    public static final int TARGET_NEXT_AREA = TARGET_AREA+3;//3 // area tested in front of the player
    public static final int TARGET_EXPRESSION = TARGET_AREA+4; //4 // expression-based

    /**
     * One of the TARGET_* values, chosen by parseTarget. TARGET_NONE, given for an unknown type
     * word, matches no case in checkArea, so checkArea never sets triggered for such an event.
     */
    private int targetType;

    /**
     * Filled by parseTarget for sprite targets and null otherwise; checkArea returns early on
     * null.
     */
    private int[] spriteIds;     // NPC indices to check
    /**
     * Holds {x, y, w, h} in the order passed to Painter.hitTest, with x already reduced by one in
     * parseTarget.
     */
    private int[] areaBounds;
    private String expression;
    /**
     * Set by checkArea when the trigger fires. It is cleared when the script finishes, ends, or
     * sets a positive event flag. While it is true, tick skips the trigger test and keeps stepping
     * the tree.
     */
    boolean triggered;
    /**
     * Starts true, so a hero already standing in the area when the event loads does not fire it;
     * the hero must first leave the area and then re-enter.
     */
    boolean insideArea=true;
    /**
     * When set, an area trigger fires only while GameView.loaded is true. insideArea is then left
     * false, so the test repeats on every tick the hero stays inside.
     */
    public boolean requiresKey;

    // ── Opcodes ──
    static final short OP_SET_EVENT_FLAG =        TARGET_AREA + 1;
    static final short OP_WARP               =      OP_SET_EVENT_FLAG + 1;
    static final short OP_GIVE_ITEM          =      OP_WARP + 1;
    static final short OP_SHOW_TALK          =      OP_GIVE_ITEM+1;
    static final short OP_SET_PLAYER_CONTROL =      OP_SHOW_TALK+1;
    static final short OP_SET_VARIABLE       =      OP_SET_PLAYER_CONTROL+1;
    static final short OP_END_EVENT          =      OP_SET_VARIABLE+1;
    static final short OP_MOVE_NPC           =      OP_END_EVENT+1;
    static final short OP_WAIT               =      OP_MOVE_NPC+1;
    static final short OP_NPC_POSITION       =      OP_WAIT +1;
    static final short OP_HIDE_NPC           =      OP_NPC_POSITION+1;
    static final short OP_NPC_STEP_DURATION  =      OP_HIDE_NPC+1;
    static final short OP_NPC_ANIMATE        =      OP_NPC_STEP_DURATION+1;
    static final short OP_NPC_WALK_STEPS     =      OP_NPC_ANIMATE+1;
    static final short OP_NPC_QUEUE_ACTION   =      OP_NPC_WALK_STEPS+1;
    static final short OP_ASK_CHOICE         =      OP_NPC_QUEUE_ACTION+1;
    static final short OP_SET_CAMERA         =      OP_ASK_CHOICE+1;
    static final short OP_FINISH_TASK        =      OP_SET_CAMERA+1;
    static final short OP_SET_PARTY          =      OP_FINISH_TASK+1;
    static final short OP_ADD_ENEMY          =      OP_SET_PARTY+1;
    static final short OP_START_BATTLE       =      OP_ADD_ENEMY+1;
    static final short OP_WIN_BATTLE         =      OP_START_BATTLE+1;
    static final short OP_ADD_TASK           =      OP_WIN_BATTLE+1;
    static final short OP_REMOVE_TASK        =      OP_ADD_TASK+1;
    static final short OP_HERO_EFFECT        =      OP_REMOVE_TASK+1;
    static final short OP_GIVE_EQUIP         =      OP_HERO_EFFECT+1;
    static final short OP_GIVE_KEY_ITEM      =      OP_GIVE_EQUIP+1;
    static final short OP_GIVE_ARTIFACT      =      OP_GIVE_KEY_ITEM+1;
    static final short OP_GIVE_SOUL          =      OP_GIVE_ARTIFACT+1;
    static final short OP_ADD_EXP            =      OP_GIVE_SOUL+1;
    static final short OP_ADD_GOLD           =      OP_ADD_EXP+1;
    static final short OP_PLAY_EFFECT        =      OP_ADD_GOLD+1;
    static final short OP_PLAY_EFFECT_EX     =      OP_PLAY_EFFECT+1;
    static final short OP_STOP_EFFECT        =      OP_PLAY_EFFECT_EX+1;
    static final short OP_SET_RANDOM         =      OP_STOP_EFFECT+1;
    static final short OP_SHOW_NOTICE        =      OP_SET_RANDOM+1;
    static final short OP_SHOW_TEXT          =      OP_SHOW_NOTICE+1;
    static final short OP_NPC_SPEED          =      OP_SHOW_TEXT+1;
    static final short OP_NPC_STEP           =      OP_NPC_SPEED+1;
    static final short OP_OPEN_ITEM_SHOP     =      OP_NPC_STEP+1;
    static final short OP_OPEN_SOUL_SHOP     =      OP_OPEN_ITEM_SHOP+1;
    static final short OP_SELL_ITEMS         =      OP_OPEN_SOUL_SHOP+1;
    static final short OP_SELL_EQUIPS        =      OP_SELL_ITEMS+1;
    static final short OP_HEAL_HEROES        =      OP_SELL_EQUIPS+1;
    static final short OP_OPEN_SAVE          =      OP_HEAL_HEROES+1;
    static final short OP_SET_HERO_LEVEL     =      OP_OPEN_SAVE+1;
    static final short OP_PLAY_MUSIC         =      OP_SET_HERO_LEVEL+1;
    static final short OP_ITEM_USE           =      (short) OP_PLAY_MUSIC+1;
    static final short OP_SET_SCRIPT_FLAG    =      OP_ITEM_USE+1;
    static final short OP_SET_AUTO_FLAG      =      OP_SET_SCRIPT_FLAG+1;
    static final short OP_NPC_SET_ACTION     =      OP_SET_AUTO_FLAG+1;
    static final short OP_SET_BOMBS          =      OP_NPC_SET_ACTION+1;
    static final short OP_FLASH_COLOR        =      OP_SET_BOMBS+1;
    static final short OP_SET_EFFECT_TIMER   =      OP_FLASH_COLOR+1;
    static final short OP_SET_BATTLE_OVER    =      OP_SET_EFFECT_TIMER+1;
    static final short OP_RESTORE_HEROES     =      OP_SET_BATTLE_OVER+1;
    static final short OP_NPC_PATROL         =      OP_RESTORE_HEROES+1;
    static final short OP_NPC_SET_SPRITE     =      OP_NPC_PATROL+1;
    static final short OP_START_CUTSCENE     =      OP_NPC_SET_SPRITE+1;
    static final short OP_END_CUTSCENE       =      OP_START_CUTSCENE+1;
    static final short OP_NPC_DIR            =      OP_END_CUTSCENE+1;
    static final short OP_SET_MARKER         =      OP_NPC_DIR+1;
    static final short OP_SCREEN_SLIDE       =      OP_SET_MARKER+1;
    static final short OP_NPC_WAIT           =      OP_SCREEN_SLIDE+1;
    static final short OP_SCREEN_FLASH       =      OP_NPC_WAIT+1;
    static final short OP_INIT_STARS         =      OP_SCREEN_FLASH+1;
    static final short OP_SET_MAP_HIDDEN     =      OP_INIT_STARS+1;
    static final short OP_TOGGLE_LOCK        =      OP_SET_MAP_HIDDEN+1;
    static final short OP_START_BANNER       =      OP_TOGGLE_LOCK+1;
    static final short OP_SET_MAP_EFFECT     =      OP_START_BANNER+1;
    static final short OP_START_RING         =      OP_SET_MAP_EFFECT+1;
    static final short OP_STOP_RING          =      OP_START_RING+1;
    static final short OP_START_BURST        =      OP_STOP_RING+1;
    static final short OP_NPC_AUTO_MOVE      =      OP_START_BURST+1;
    static final short OP_SAVE_POS           =      OP_NPC_AUTO_MOVE+1;
    static final short OP_RESTORE_POS        =      OP_SAVE_POS+1;
    static final short OP_EQUIP_HERO         =      OP_RESTORE_POS+1;
    static final short OP_OPEN_SYNTHESIS     =      OP_EQUIP_HERO+1;
    static final short OP_START_TUTORIAL     =      OP_OPEN_SYNTHESIS+1;
    static final short OP_NPC_DIR_TWO        =      OP_START_TUTORIAL+1;
    static final short OP_SET_PAUSE_FLAG     =      OP_NPC_DIR_TWO+1;
    static final short OP_SET_HIDE_FLAG      =      OP_SET_PAUSE_FLAG+1;
    static final short OP_SET_DIM_FLAG       =      OP_SET_HIDE_FLAG+1;
    static final short OP_PLAY_DESCENT       =      OP_SET_DIM_FLAG+1;
    static final short OP_SET_EXTRA_DATA     =      OP_PLAY_DESCENT+1;
    static final short OP_TOGGLE_GROWING_SHAPE =      OP_SET_EXTRA_DATA+1;
    static final short OP_OPEN_EMBEDDING     =      OP_TOGGLE_GROWING_SHAPE+1;
    static final short OP_OPEN_EQUIP_SHOP    =      OP_OPEN_EMBEDDING+1;
    static final short OP_TOGGLE_INVERT      =      OP_OPEN_EQUIP_SHOP+1;
    /**
     * Fixed at 96, outside the consecutive run 1..89, so it keeps its number whatever is added to
     * the chain above.
     */
    static final short OP_REQUEST_SAVE       =       96;

    static final short LEVEL_3 = 3;
    static final short LEVEL_4 = LEVEL_3+1;
    static final short LEVEL_5 = LEVEL_3+2;
    static final short LEVEL_6 = LEVEL_3+3;
    static final short LEVEL_7 = LEVEL_3+4;
    static final short LEVEL_8 = LEVEL_3+5;

    // Freezes the field monsters while set (GameScreen.updateBombs); only ever cleared.
    static boolean monstersFrozen;

    /**
     * Position stored by OP_SAVE_POS from the current NPC and GameScreen.sceneToLoad.
     * OP_RESTORE_POS queues a visible warp back to it.
     */
    static int savedMap;
    static int savedX;
    static int savedY;
    static int savedDirection;
    /**
     * Warp target recorded by queueWarp and applied by applyWarp. These fields are static, so a
     * warp queued by one interpreter is applied by whichever interpreter next runs
     * OP_SET_EVENT_FLAG or OP_END_EVENT.
     */
    static int warpScene;
    static int warpX;
    static int warpY;
    static int warpDirection;
    static boolean warpPending;
    static boolean warpVisible;
    /**
     * Set by markBattleWin and cleared again by OP_SET_EVENT_FLAG and OP_END_EVENT.
     */
    static boolean battleWinPending;

    

    /**
     * Widens a short command code to int for comparison with int case labels. The sign is kept, so
     * codes up to 255 are matched only because the rows store them as positive shorts.
     */
    int asInt(short value) { return value; }
    /**
     * Keeps only the low 8 bits: a short of -1 gives 255, and 300 gives 44.
     */
    int asUnsignedByte(short value) { return value & 0xFF; }

    // ── Argument resolution ──
    static int resolveValue(short arg) {
        // An argument packs a 3-bit kind and a 13-bit index. Example: kind 5 (LITERAL) with index
        // 10 is 0xA00A, stored as the short -24566. The arithmetic shift and mask still give kind
        // 5, getIndex gives 10, and the result is 10; kind 6 with the same index gives -10.
        int kind = getKind(arg);
        int idx = getIndex(arg);
        switch (kind) {
            case KIND_LITERAL:   return idx;
            case KIND_NEGATIVE:  return -idx;
            // LOOKUP goes through parseIntOrLookup, so the pooled text can be a number, an array
            // reference such as item[3], or a named value such as money. Unknown text gives
            // Integer.MAX_VALUE.
            case KIND_LOOKUP:    return parseIntOrLookup(stringPool[idx]);
            case KIND_ARRAY:     return intPool[idx];
            // BOOL_LOOKUP, CALC, COMPARE and ZERO_TEST all land here and give Integer.MAX_VALUE.
            default:             return Integer.MAX_VALUE;
        }
    }

    static boolean resolveBool(short arg) {
        int kind = getKind(arg);
        int idx = getIndex(arg);
        switch (kind) {
            // The pooled text is a condition for evaluateCondition, for example temp>3 or !open.
            case KIND_BOOL_LOOKUP: return evaluateCondition(stringPool[idx]);
            // ZERO_TEST reads the index itself, not the pool: index 0 is true and any other index
            // is false.
            case KIND_ZERO_TEST:   return idx == 0;
            default:                return false;
        }
    }

    static String resolveString(short arg) {
        // The kind bits are ignored here; only the index selects the pool string.
        int idx = getIndex(arg);
        // Index 0x1FFF (8191) means the script wrote null, so the text "null" is returned and the
        // pool is not read. OP_SET_MARKER checks for this text.
        if (idx == 0x1FFF) return "null";
        // Pool text passes through formatTemplate, so <int name> tags are filled with the values
        // current when the argument is read, not when the script is loaded.
        return formatTemplate(stringPool[idx]);
    }

    static short[] resolveArray(short arg) {
        // The kind bits are ignored. The index picks a short[] from arrayPool, and that pooled
        // array itself is returned.
        int idx = getIndex(arg);
        if (idx == -1) return null;
        return arrayPool[idx];
    }

    // ── Argument encoding/decoding ──
    static int getKind(short arg) { return (arg >> 13) & 7; }
    /**
     * Masks the low 13 bits, so an index is 0..8191. The value 8191 (0x1FFF) is the one
     * resolveString treats as null.
     */
    static int getIndex(short arg) { return arg & 0x1FFF; }

    /**
     * Clears the shared tag list together with the pools. Tag indices held in command entries that
     * any interpreter built earlier then no longer refer to their tags, and the pools must be
     * reloaded before anything resolves a pooled argument.
     */
    static void clearPools() {
        tagList.removeAllElements();
        stringPool = null;
        intPool = null;
        arrayPool = null;
    }

    /**
     * Builds the root block from the command rows with mode 1 (in order), an empty tag, and start
     * 0, so no start marker is added. The root's entries get tags |3, |4, … that match their
     * Vector positions. Any earlier tree is replaced, but its tags stay in tagList.
     */
    public void loadCommands(short[][] cmds) {
        commandList = buildBlock(cmds, 0, cmds.length, "", MODE_ACTIVE);
    }

    public void parseHeader() {
        // Decode the header arguments
        for (int i = 0; i < rawArgs.length; i++) {
            int kind = getKind(rawArgs[i]);
            int idx = getIndex(rawArgs[i]);
        }

        // rawArgs must already be set and hold at least four entries; slot 0 is not read here.
        eventIndex = resolveValue(rawArgs[1]);
        parseTarget(resolveString(rawArgs[2]));
        requiresKey = resolveBool(rawArgs[3]);

        // rawArgs is dropped afterwards, so a second call to parseHeader throws
        // NullPointerException.
        rawArgs = null;
    }

    public void tick() {
        // A non-zero flag marks a one-shot event as already done, so nothing runs, not even the
        // trigger test. Events with a negative eventIndex are never blocked here.
        if (eventIndex >= 0 && SceneLoader.flags[eventIndex] != 0) return;
        if (!triggered) {
            checkArea();
        }
        if (triggered) {
            // Each call moves a sequential block on by at most one ordinary command. A command
            // that is waiting on a callback keeps run state 1, so re-running the tree leaves it
            // alone until completeCommand marks it done. The status is kept as a string and read
            // back through toInt.
            executePath(commandList);
            int state = toInt((String) commandList.elementAt(INDEX_STATUS));
            if (state == MODE_DONE) {
                triggered = false;
                // The tree is reset for another run only if the event is repeatable or its flag is
                // still zero, so a script that set its own flag stays done.
                if (eventIndex < 0 || SceneLoader.flags[eventIndex] == 0) {
                    resetPath(commandList);
                }
                // NPC flags are cleared each time the script completes, such as stopped set by
                // a sprite trigger.
                GameScreen.clearNpcFlags();
            }
        }

        // endPending is checked after executePath, so an end reached during this tick's step is
        // handled here at once. An end reached through checkTrigger or isComplete waits for the
        // next tick.
        if (endPending) {
            if (eventIndex < 0 || SceneLoader.flags[eventIndex] == 0) {
                resetPath(commandList);
            }
            SceneLoader.playerControl = true;
            endPending = false;
        }
    }

    /**
     * Steps the script like tick but does not test the trigger, consume endPending or clear NPC
     * flags. The flag check at the start still stops a finished one-shot event.
     */
    public void checkTrigger() {
        if (eventIndex >= 0 && SceneLoader.flags[eventIndex] != 0) return;
        executePath(commandList);
        int state = toInt((String) commandList.elementAt(INDEX_STATUS));
        if (state == MODE_DONE) {
            triggered = false;
            if (eventIndex < 0 || SceneLoader.flags[eventIndex] == 0) {
                resetPath(commandList);
            }
        }
    }

    // ── Target parsing ──
    private void parseTarget(String text) {
        // Everything up to and including the first space is dropped, and the rest is split on
        // commas with blanks trimmed and empty parts removed. Example: "on area,10,20,32,16" gives
        // parts {area, 10, 20, 32, 16} and areaBounds {9, 20, 32, 16}. With no space, indexOf
        // gives -1 and the whole text is split.
        String[] parts = split(text.substring(text.indexOf(' ') + 1, text.length()), ",");
        String typeName = parts[0];

        if (typeName.equals("area")) {
            targetType = TARGET_AREA;
            areaBounds = new int[]{
                toInt(parts[1]) - 1, toInt(parts[2]),
                toInt(parts[3]), toInt(parts[4])
            };
        } else if (typeName.equals("nextArea")) {
            targetType = TARGET_NEXT_AREA;
            areaBounds = new int[]{
                toInt(parts[1]) - 1, toInt(parts[2]),
                toInt(parts[3]), toInt(parts[4])
            };
        } else if (typeName.equals("sprite")) {
            // Every part after the type word is an index into GameScreen.npcs; "sprite,3,7" checks
            // NPCs 3 and 7.
            spriteIds = new int[parts.length - 1];
            for (int i = 0; i < spriteIds.length; i++) {
                spriteIds[i] = toInt(parts[i + 1]);
            }
            targetType = TARGET_SPRITE;
            requiresKey = false;
        } else if (typeName.equals("null")) {
            targetType = TARGET_NULL;
        } else if (typeName.equals("expression")) {
            targetType = TARGET_EXPRESSION;
            // Only the text up to the next comma is kept, because the whole string was split on
            // commas, so an expression condition cannot contain a comma.
            expression = parts[1];
        } else {
            // unknown
            targetType = TARGET_NONE;
        }
    }

   
    /**
     * Tests the trigger and only ever sets triggered to true. tick calls it only while triggered
     * is false, so the trigger fires at most once per run.
     */
    private void checkArea() {
   
        // Triggers are only tested while playerControl is set. OP_START_CUTSCENE clears it, which
        // suspends trigger checks.
        if (!SceneLoader.playerControl) return;
       

        // The position comes from the NPC that GameScreen.currentNpc points at; OP_SET_CAMERA can
        // change that index.
        int px = GameScreen.npcs[GameScreen.currentNpc].cellX;
        int py = GameScreen.npcs[GameScreen.currentNpc].cellY;

        // Triggers are tested only when the hero is at its target position, with pixelY one below
        // cellY. This avoids testing mid-step.
        if (GameScreen.npcs[GameScreen.currentNpc].pixelX != px || GameScreen.npcs[GameScreen.currentNpc].pixelY != py+1) return;

        // Sprite and nextArea targets test a probe point offset from the hero by its facing, not
        // its own cell. Example: at (100, 50), direction 1 probes (124, 42) and direction 0 probes
        // (108, 26). Any other direction value leaves the point unchanged.
        if ((targetType == TARGET_SPRITE) || (targetType == TARGET_NEXT_AREA)) {
            switch (GameScreen.npcs[GameScreen.currentNpc].direction) {
                case 0: px += 8;  py -= 24; break;
                case 1: px += 24; py -= 8; break;
                case 2: px += 8;  py += 8; break;
                case 3: px -= 8;  py -= 8;break;
            }
        }

        switch (targetType) {
            case TARGET_AREA: // area
            case TARGET_NEXT_AREA:
                // Area triggers fire on entry, not while the hero stands inside: once insideArea
                // has gone false on leaving, the next hit sets triggered.
                if (insideArea) {
                    if (!Painter.hitTest(px, py, 0, 0,
                            areaBounds[0], areaBounds[1], areaBounds[2], areaBounds[3])) {
                        insideArea = false;
                    }
                } else {
                    if (Painter.hitTest(px, py, 0, 0,
                            areaBounds[0], areaBounds[1], areaBounds[2], areaBounds[3])) {
                        
                            if (!requiresKey) {
                                insideArea = true;
                                triggered = true;
                            }else {
                                // With requiresKey, a hit fires only while GameView.loaded is
                                // true. insideArea stays false, so every later tick inside the
                                // area tests again.
                                if (GameView.loaded) triggered = true;
                            }
                    }
                }
                break;
            case TARGET_SPRITE: // sprite
                // Sprite triggers need GameView.loaded. They fire on the first listed NPC, in list
                // order, that is drawn and whose 16×16 box at its pixel position is hit by the
                // probe point; NPCs that are not drawn are skipped.
                if (spriteIds == null) return;
                if (!GameView.loaded) return;
                for (int i = 0; i < spriteIds.length; i++) {
                    if (!GameScreen.npcs[spriteIds[i]].drawEnabled) continue;
                    if (Painter.hitTest(px, py, 0, 0,
                            GameScreen.npcs[spriteIds[i]].pixelX,
                            GameScreen.npcs[spriteIds[i]].pixelY, 16, 16)) {
                        triggered = true;
                       
                        // Sprite type 36 never gets stopped.
                        if(GameScreen.npcs[spriteIds[i]].spriteId!=36)
                        GameScreen.npcs[spriteIds[i]].stopped=true;
                        // clearPending resets a -2 facing state on the hero. The loop then stops,
                        // so only the first matching NPC is stopped.
                        clearPending();
                        break;
                    }
                }
                break;
            case TARGET_NULL: // null -- instant trigger
                // A null target fires on the first test that passes the player-control and at-rest
                // checks above.
                triggered = true;
                break;
            case TARGET_EXPRESSION: // expression
                // The expression is evaluated on each test until it holds.
                if (evaluateCondition(expression)) {
                    triggered = true;
                }
                break;
        }
    }

    // ── String utilities ──
    private static String stripSpaces(String text) {
        // Removes only the space character; tabs and other blanks stay. Block conditions pass
        // through it before evaluateCondition, so "temp > 3" becomes "temp>3".
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != ' ') sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Appends every tag, repeats included, so the same text can sit at several indices;
     * completeCommand only needs the text back.
     */
    short storeTag(String tag) {
        tagList.addElement(tag);
        // The returned index is cast to short. It only stays correct while tagList holds at
        // most 32767 tags.
        return (short) (tagList.size() - 1);
    }

    /**
     * The entry layout is [0] run state (0 not run, 1 running, 2 done), [1] index of the tag
     * string in tagList, then the raw command: [2] opcode and [3..] encoded arguments.
     */
    void addCommand(Vector list, short runState, String tag, short[] args) {
        // Example: a raw row {9, a} (OP_WAIT with one argument) becomes {0, t, 9, a}, where t is
        // the size tagList had before the call.
        short[] entry = new short[args.length + 2];
        entry[0] = runState;
        // The tag is stored once per entry and never removed until clearPools. Its index is the
        // value that callbacks later pass back to completeCommand.
        entry[1] = storeTag(tag);
        // The raw row is copied into the new entry, so later writes to the run state do not touch
        // the caller's cmds rows.
        System.arraycopy(args, 0, entry, 2, args.length);
        list.addElement(entry);
    }

    // ── Block parser ──
    // A block is {mode, status, cursor, entries...}; mode 0 runs all entries together, mode 1 runs them in order.
    private Vector buildBlock(short[][] cmds, int start, int stop, String tag, int mode) {
        // Tag positions start at 3 because entries start at slot 3, after mode, status and cursor.
        // Each tag segment therefore equals the entry's index in this Vector, which evaluatePath
        // relies on to find the entry again.
        int position = 3;
        Vector result = new Vector();
        result.addElement("" + mode);
        result.addElement("0");
        result.addElement("3");

        // For a nested block, start is one past its start marker, which becomes entry 3, and the
        // end marker at stop-1 is the last entry. Example: rows 4..8 holding A_START, x, ELSE, y,
        // A_END are built with start 5 and stop 9, giving entries 3 A_START, 4 x, 5 ELSE, 6 y, 7
        // A_END.
        if (start > 0) {
            addCommand(result, (short) 0, tag + "|" + position++, cmds[start - 1]);
        }

        for (int i = start; i < stop; i++) {
            String nextTag = tag + "|" + position++;
            // Block starts are matched on the raw opcode in slot 0 of the row. A nested block is
            // added as a single Vector entry, and i jumps to its end row, so the rows inside it
            // are not added again at this level.
            switch (asInt(cmds[i][0])) {
                case 0xff:
                case 0xfd:
                case 0xfb:
                case 0xef: {
                    short startCode = cmds[i][0];
                    short endCode;
                    int childMode;
                    switch (startCode) {
                        // A, B and C blocks run in order (mode 1); D blocks (the default case,
                        // 0xef) run their body entries together (mode 0).
                        case BLOCK_A_START:  endCode = BLOCK_A_END; childMode = 1; break;
                        case BLOCK_B_START: endCode = BLOCK_B_END; childMode = 1; break;
                        case BLOCK_C_START:  endCode = BLOCK_C_END; childMode = 1; break;
                        default:   endCode = BLOCK_D_END; childMode = 0; break;
                    }
                    // findMatchingEnd counts only nested starts of the same kind, so an A block
                    // inside another A block pairs with its own end code.
                    int blockEnd = findMatchingEnd(cmds, i, startCode, endCode);
                    // stop is blockEnd + 1, so the end marker is included as the child's last
                    // entry. The child's tag is this entry's tag, for example "|4", extended by
                    // its own positions to "|4|3", "|4|4" and so on.
                    result.addElement(buildBlock(cmds, i + 1, blockEnd + 1, nextTag, childMode));
                    i = blockEnd;
                    break;
                }
                default:
                    // Every other row, BLOCK_ELSE included, becomes a command entry with run state
                    // 0.
                    addCommand(result, (short) 0, nextTag, cmds[i]);
            }
        }
        return result;
    }

    /**
     * Looks only at this block's own command entries from slot 3 up and skips nested Vectors, so
     * an else inside a nested block is not found. The first BLOCK_ELSE wins.
     */
    private int findElse(Vector path) {
        for (int i = 3; i < path.size(); i++) {
            Object obj = path.elementAt(i);
            if (!(obj instanceof Vector) && getCommandCode((short[]) obj) == BLOCK_ELSE) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Starts at the start row itself, so depth is 1 after that row. Each further open code adds
     * one and each close code subtracts one, and the row where depth returns to 0 is the match.
     * Example: A_START, A_START, A_END, A_END at rows 0..3 gives 3 for start 0. With no match the
     * result is -1.
     */
    private int findMatchingEnd(short[][] cmds, int start, short openCode, short closeCode) {
        int depth = 0;
        for (int i = start; i < cmds.length; i++) {
            int code = asInt(cmds[i][0]);
            if (code == openCode) {
                depth++;
            } else if (code == closeCode) {
                depth--;
                if (depth == 0) return i;
            }
        }
        return -1;
    }

    /**
     * index is the tag index stored in entry slot 1 and handed to callbacks. The tag path is
     * walked from this interpreter's root, so a callback must call back on the interpreter that
     * owns the entry.
     */
    public void completeCommand(int index) {
        // index here is the tag reference
        String tag = (String) tagList.elementAt(index);
        evaluatePath(commandList, tag);
    }

    /**
     * The tag is consumed one "|n" segment per level. For "|4|5": nextIdx is 4 at this level,
     * and "|5" is passed to the child at position 4. Searching from index 1 skips the tag's own
     * leading '|'.
     */
    private short evaluatePath(Vector vec, String tag) {
        // An empty block counts as done.
        if (vec.size() <= 0) return MODE_DONE;
        int nextPipe = tag.indexOf('|', 1);
        if (nextPipe == -1) nextPipe = tag.length();

        int mode = toInt((String) vec.elementAt(INDEX_MODE));
        int nextIdx = toInt(tag.substring(1, nextPipe));
        switch (mode) {
            // Mode 0 marks the tagged body entry done, then recomputes the status over body
            // entries 4..size-2, leaving out both markers. The block is done only when every body
            // command and nested block is done, and the cursor is not moved.
            case 0: // done if all children done
                int status = MODE_DONE;
                for (int i = 4; i < vec.size() - 1; i++) {
                    Object child = vec.elementAt(i);
                    if (child instanceof Vector) {
                        Vector childVec = (Vector) child;
                        if (i == nextIdx) {
                            short childStatus = evaluatePath(childVec, tag.substring(nextPipe, tag.length()));
                            if (childStatus != MODE_DONE) status = MODE_IDLE;
                        } else {
                            int childStatus = toInt((String) childVec.elementAt(INDEX_STATUS));
                            if (childStatus != MODE_DONE) status = MODE_IDLE;
                        }
                    } else {
                        short[] command = (short[]) child;
                        if (i == nextIdx) {
                            command[0] = MODE_DONE;
                        }
                        if (command[0] != MODE_DONE) status = MODE_IDLE;
                    }
                }
                vec.setElementAt("" + status, INDEX_STATUS);
                return (short) status;
            // In mode 1 the tagged entry is expected to be the one at the cursor, because the
            // cursor moves on by one whatever nextIdx is. Reaching the last entry, which is the
            // end marker in nested blocks, marks the block done.
            case 1: // done when index reaches end
                Object child = vec.elementAt(nextIdx);
                if (child instanceof Vector) {
                    short childStatus = evaluatePath((Vector) child,
                            tag.substring(nextPipe, tag.length()));
                    if (childStatus == MODE_DONE) {
                        vec.setElementAt("" + (toInt((String) vec.elementAt(2)) + 1), 2);
                        if (nextIdx == vec.size() - 1) {
                            vec.setElementAt("" + MODE_DONE, INDEX_STATUS);
                            return MODE_DONE;
                        }
                        return MODE_IDLE;
                    }
                    // A nested block that is not done yet leaves this block's cursor where it is.
                    return MODE_IDLE;
                } else {
                    vec.setElementAt("" + (toInt((String) vec.elementAt(2)) + 1), 2);
                    short[] cmdEntry = (short[]) vec.elementAt(nextIdx);
                    cmdEntry[0] = MODE_DONE;
                    if (nextIdx == vec.size() - 1) {
                        vec.setElementAt("" + MODE_DONE, INDEX_STATUS);
                        return MODE_DONE;
                    }
                    return MODE_IDLE;
                }
        }
        // Reached only for a mode other than 0 or 1, which counts as done.
        return MODE_DONE;
    }

    /**
     * Runs from the root down along the cursors. A block that is done is skipped, so after
     * completion nothing runs until resetPath.
     */
    private void executePath(Vector vec) {
        if (vec.size() <= 0) return;
        if (toInt((String) vec.elementAt(INDEX_STATUS)) == MODE_DONE) return;
        int mode = toInt((String) vec.elementAt(INDEX_MODE));
        switch (mode) {
            case 0:
                // Mode 0 steps every body entry (4..size-2) on each call. Commands already started
                // or done are skipped by executeCommand's run-state check, so each runs once.
                for (int i = 4; i < vec.size() - 1; i++) {
                    Object child = vec.elementAt(i);
                    if (child instanceof Vector) {
                        executePath((Vector) child);
                    } else {
                        executeCommand((short[]) child);
                    }
                }
                break;
            case 1:
                // Mode 1 acts only on the entry at the cursor. An ordinary command runs once and
                // returns, so an in-order block moves on by at most one command per call. The
                // marker cases below move the cursor and recurse, so the next real entry runs in
                // the same call.
                int cursor = toInt((String) vec.elementAt(2));
                Object child = vec.elementAt(cursor);
                if (child instanceof Vector) {
                    executePath((Vector) child);
                } else {
                    short[] cmd = (short[]) child;
                    switch (getCommandCode(cmd)) {
                        case BLOCK_ELSE: { // jump to the block end
                            // This case is reached only when the true branch has run up to the
                            // else. The cursor goes to the end marker, and completing that marker
                            // through the tag path marks the block done and advances the parent.
                            int last = vec.size() - 1;
                            vec.setElementAt("" + last, 2);
                            completeCommand(((short[]) vec.elementAt(last))[1]);
                            break;
                        }
                        // An end marker reached in order finishes the block: completing it as the
                        // last entry sets the status to done and lets the parent advance.
                        case BLOCK_D_END:
                        case BLOCK_C_END:
                        case BLOCK_A_END:
                            vec.setElementAt("" + (toInt((String) vec.elementAt(2)) + 1), 2);
                            completeCommand(cmd[1]);
                            break;
                        // C blocks have no condition, so their start marker is just stepped over.
                        // D blocks run in mode 0, which never visits slot 3.
                        case BLOCK_D_START:
                        case BLOCK_C_START:
                            vec.setElementAt("" + (toInt((String) vec.elementAt(2)) + 1), 2);
                            executePath(vec);
                            break;
                        case BLOCK_B_END: // loop back to the first entry
                            // Sends the cursor back to the B start marker at slot 3, which
                            // re-tests the loop condition in the same call.
                            vec.setElementAt("" + 3, 2);
                            executePath(vec);
                            break;
                        case BLOCK_B_START: { // loop while the condition holds
                            // The condition is the pooled string named by the marker's first
                            // argument (slot 3). It is read raw, without formatTemplate, and its
                            // spaces are removed before evaluation.
                            String cond = passThrough(stringPool[getIndex(cmd[3])]);
                            if (evaluateCondition(stripSpaces(cond))) {
                                // resetPath puts every entry of the loop body, nested blocks
                                // included, back to not run, so each pass repeats all commands. It
                                // also resets the cursor to 3, which the next line moves to the
                                // first body entry.
                                resetPath(vec);
                                vec.setElementAt("" + (cursor + 1), 2);
                                executePath(vec);
                                break;
                            }
                            // On a false condition the cursor jumps to the B end marker, and
                            // completing that marker marks the loop block done, so BLOCK_B_END's
                            // loop-back case is not reached.
                            int jump = vec.size() - 1;
                            vec.setElementAt("" + jump, 2);
                            completeCommand(((short[]) vec.elementAt(jump))[1]);
                            return;
                        }
                        case BLOCK_A_START: { // conditional branch
                            int jump;
                            // The condition comes from the same place as in the B loop, the first
                            // argument of the start marker. When it is true, execution enters the
                            // then-branch at the next entry.
                            String condStr = passThrough(stringPool[getIndex(cmd[3])]);
                            if (evaluateCondition(stripSpaces(condStr))) {
                                jump = cursor + 1;
                            } else {
                                // With no else, the whole block is finished at once by completing
                                // its end marker. With one, execution continues just after
                                // BLOCK_ELSE, and the then-branch is skipped.
                                int elseIndex = findElse(vec);

                                if (elseIndex == -1) {
                                    int last = vec.size() - 1;
                                    vec.setElementAt("" + last, 2);
                                    completeCommand(((short[]) vec.elementAt(last))[1]);
                                    return;
                                }
                                jump = elseIndex + 1;
                            }
                            vec.setElementAt("" + jump, 2);
                            executePath(vec);
                            break;
                        }
                        default:
                            // Every non-marker opcode goes to executeCommand.
                            executeCommand(cmd);
                    }
                }
                break;
        }
    }

    /**
     * Slot 0 keeps its mode, slot 1 goes back to "0", the cursor goes to "3", and every command
     * entry's run state goes to 0, recursing into nested blocks. Tag indices in entry slot 1 are
     * untouched, so later callbacks still map to the same entries.
     */
    private void resetPath(Vector path) {
        for (int i = 0; i < path.size(); i++) {
            Object obj = path.elementAt(i);
            switch (i) {
                case INDEX_MODE: break; // execution mode -- leave as is
                case INDEX_STATUS: path.setElementAt("0", INDEX_STATUS); break;
                case 2: path.setElementAt("3", 2); break;
                default:
                    if (obj instanceof Vector) {
                        resetPath((Vector) obj);
                    } else {
                        ((short[]) obj)[0] = 0;
                    }
            }
        }
    }

    /**
     * Reads the opcode from slot 2 of a built entry, not from slot 0 of a raw row.
     */
    private int getCommandCode(short[] cmd) {
        return asInt(cmd[2]);
    }

    private void executeCommand(short[] cmd) {
        // Only an entry that has not run yet executes. Setting state 1 before the switch means
        // that re-entering through executePath while the command waits does nothing.
        if (cmd[0] != 0) return;
        cmd[0] = 1;

        int code = getCommandCode(cmd);
        System.out.println("command====="+code);
        if(code==OP_REQUEST_SAVE){
            System.out.println("jjjjjjjjjjjjjjjjjjjjjjjj");
        }
        // Cases that return early hand cmd[1] to an NPC, view, map or screen callback. That
        // command only completes when the callback calls completeCommand with it, so its ordered block
        // waits until then. Cases that break complete immediately at the end.
        switch (code) {
            case OP_SET_EVENT_FLAG: {
                // The value is stored as a byte, so only its low 8 bits survive. A positive value
                // also clears triggered, and the flag check at the top of tick then blocks the
                // event.
                int flagValue = resolveValue(cmd[3]);
                if (eventIndex >= 0) {
                    SceneLoader.flags[eventIndex] = (byte) flagValue;
                    if (flagValue > 0) triggered = false;
                }
                // A position change queued by queueWarp is applied only here or in OP_END_EVENT,
                // after the script has finished moving things.
                if (warpPending) { applyWarp(); }
                if (battleWinPending) { battleWinPending = false; }
                System.out.println("isSave==="+saveRequested);
                // A pending OP_REQUEST_SAVE is acted on here by opening the same view state that
                // OP_OPEN_SAVE uses.
                if(saveRequested){
                    GameView.setState((byte) 12);
                    saveRequested=false;
                }
                break;
            }
            case OP_WARP: {
                queueWarp(resolveValue(cmd[3]), resolveValue(cmd[4]), resolveValue(cmd[5]), resolveValue(cmd[6]), resolveBool(cmd[7]));
                clearPending();
                break;
            }
            case OP_GIVE_ITEM: {
                // Adding waits for the view callback before the block moves on; removing completes
                // at once.
                boolean add = resolveValue(cmd[3]) == FLAG_TRUE;
                int itemId = resolveValue(cmd[4]);
                int amount = resolveValue(cmd[5]);
                
                if (add){
                    GameScreen.addItem(GameScreen.itemBag, GameScreen.items, itemId, amount, true);
                    GameView.setCallback(this, cmd[1]);
                    return;
                }else{
                    GameScreen.removeItem(GameScreen.itemBag, itemId, amount);
                }
                break;
            }
            case OP_SHOW_TALK: {
                // The first two arguments are cast to byte; the two text arguments go through
                // formatTemplate.
                GameView.showScene((byte) resolveValue(cmd[3]), (byte) resolveValue(cmd[4]), resolveString(cmd[5]), resolveString(cmd[6]), false);
                clearPending();
                break;
            }
            case OP_SET_PLAYER_CONTROL: {
                SceneLoader.playerControl = resolveBool(cmd[3]);
                clearPending();
                break;
            }
            case OP_SET_VARIABLE: {
                // Both arguments are texts. The first names the target (temp, mode, or an array
                // reference such as event[12]) and the second is an arithmetic expression such as
                // temp+1.
                setValue(resolveString(cmd[3]), resolveString(cmd[4]));
                break;
            }
            case OP_END_EVENT: { 
                // Unlike OP_SET_EVENT_FLAG, this clears triggered whatever the value, and it
                // leaves a pending save request in place.
                int flagValue = resolveValue(cmd[3]);
                if (eventIndex >= 0) {
                    SceneLoader.flags[eventIndex] = (byte) flagValue;
                }
                triggered = false;
                // endPending makes the next tick reset this script and set
                // SceneLoader.playerControl.
                endPending=true;
                if (warpPending) { applyWarp(); }
                if (battleWinPending) { battleWinPending = false; }
                GameScreen.clearNpcFlags();
                break;
            }
            case OP_MOVE_NPC: {
                System.out.println("enter move");
                int npcId = resolveValue(cmd[3]);
                int targetX = resolveValue(cmd[4]);
                int targetY = resolveValue(cmd[5]);
                System.out.println("npcId = "+npcId);
                System.out.println("x = "+targetX);
                System.out.println("y = "+targetY);
                // startTargetMove begins the walk, and the entry stays running until the NPC calls
                // back with the tag index given to attachCallback.
                GameScreen.npcs[npcId].startTargetMove(targetX, targetY);
                GameScreen.npcs[npcId].attachCallback(this,cmd[1]);
                return;
            }
            case OP_WAIT: {
                System.out.println("enter wait");
                // The command only stores the wait time and completes at once.
                waitTime=resolveValue(cmd[3]);
                break;
            }
            case OP_NPC_POSITION: {
                // The arguments read are NPC, x, y and direction, from slots 3, 5, 6 and 7.
                int actorId = resolveValue(cmd[3]);
                int targetX = resolveValue(cmd[5]);
                int targetY = resolveValue(cmd[6]);
                int dir = resolveValue(cmd[7]);
                GameScreen.npcs[actorId].setNextAction(-1);
                GameScreen.npcs[actorId].setPosition(targetX, targetY, dir);
                break;
            }
            case OP_HIDE_NPC: {
                int npc = resolveValue(cmd[3]);
                GameScreen.npcs[npc].disableDrawing();
                break;
            }
            case OP_NPC_STEP_DURATION: {
                int npc = resolveValue(cmd[3]);
                int duration = resolveValue(cmd[4]);
                GameScreen.npcs[npc].stepDuration = duration;
                break;
            }
            case OP_NPC_ANIMATE: {
                int npc = resolveValue(cmd[3]);
                int anim = resolveValue(cmd[4]);
                GameScreen.npcs[npc].setAnimation(anim);
                GameScreen.npcs[npc].attachCallback(this, cmd[1]);
                return;
            }
            case OP_NPC_WALK_STEPS: {
                int npc = resolveValue(cmd[3]);
                // When the fourth argument is true, the current NPC walks instead of the one named
                // by the first.
                boolean turnAround = resolveBool(cmd[4]);
                int steps = resolveValue(cmd[5]);
                boolean useCurrent = resolveBool(cmd[6]);
                int targetNpc = useCurrent ? GameScreen.currentNpc : npc;
                GameScreen.npcs[targetNpc].startFollow(turnAround, steps);
                GameScreen.npcs[targetNpc].attachCallback(this, cmd[1]);
                return;
            }
            case OP_NPC_QUEUE_ACTION: {
                int npc = resolveValue(cmd[3]);
                byte facing = (byte) resolveValue(cmd[4]);
                // facing indexes this five-entry table, so it must be 0..4; index 4 queues -1.
                byte[] facingActions = {13, 6, 7, 8, -1};
                GameScreen.npcs[npc].queueAction(facingActions[facing]);
                GameScreen.npcs[npc].attachCallback(this, cmd[1]);
                return;
            }
            case OP_ASK_CHOICE: {
                boolean cancellable = resolveBool(cmd[3]);
                // The options text is split on commas, with blanks trimmed and empty parts
                // dropped.
                GameScreen.showDialog(resolveString(cmd[4]), split(resolveString(cmd[5]), ","), cancellable);
                clearPending();
                break;
            }
            case OP_SET_CAMERA: {
                // A single part sets GameScreen.currentNpc and leaves the camera unlocked; two or
                // more parts fix the camera at x,y and lock it. Example: "3" selects NPC 3, and
                // "120,80" locks the camera at (120, 80).
                GameScreen.cameraLocked = false;
                String target = resolveString(cmd[3]);
                String[] parts = split(target, ",");
                if (parts.length == 1) {
                    GameScreen.currentNpc = (byte) toInt(parts[0]);
                } else {
                    int x = toInt(parts[0]);
                    int y = toInt(parts[1]);
                    GameScreen.cameraX = x;
                    GameScreen.cameraY = y;
                    GameScreen.cameraLocked = true;
                }
                // The command completes only when the map calls back with this tag index.
                GameMap.setPendingCallback(this, cmd[1]);
                GameMap.callbackPending = true;
                clearPending();
                return;
            }
            case OP_FINISH_TASK: {
                GameScreen.finishTask();
                break;
            }
            case OP_SET_PARTY: {
                short[] members = resolveArray(cmd[3]);
                // party is replaced by a byte copy of the array, so each entry must fit in a
                // byte.
                GameScreen.party = new byte[members.length];
                for (int i = 0; i < members.length; i++) {
                    GameScreen.party[i] = (byte) members[i];
                }
                break;
            }
            case OP_ADD_ENEMY: {
                GameScreen.queueEnemy(resolveValue(cmd[3]));
                break;
            }
            case OP_START_BATTLE: {
                // cmd[5] supplies BattleScene.NO_TARGET, cast to byte.
                boolean noEscape = resolveBool(cmd[3]);
                boolean lossEndsGame = resolveBool(cmd[4]);
                resolveString(cmd[5]);
                
                BattleScene.NO_TARGET= (byte) resolveValue(cmd[5]);
               
                GameScreen.startEncounter(noEscape, lossEndsGame);
                clearPending();
                break;
            }
            case OP_WIN_BATTLE: {
                // This only records the win; the pending mark is cleared again by the next
                // OP_SET_EVENT_FLAG or OP_END_EVENT.
                markBattleWin();
                break;
            }
            case OP_ADD_TASK: {
                GameScreen.addConsumed(resolveValue(cmd[3]), resolveBool(cmd[4]));
                break;
            }
            case OP_REMOVE_TASK: {
                GameScreen.removeConsumed(resolveValue(cmd[3]), resolveBool(cmd[4]));
                break;
            }
            case OP_HERO_EFFECT: {
                // FLAG_TRUE teaches the given skill; any other value clears all of that hero's
                // skills.
                boolean add = resolveValue(cmd[3]) == FLAG_TRUE;
                int playerId = resolveValue(cmd[4]);
                int effectId = resolveValue(cmd[5]);
                if (add) {
                    GameScreen.players[playerId].learnSkill((byte) effectId);
                } else {
                    GameScreen.players[playerId].clearSkills();
                }
                break;
            }
            case OP_GIVE_EQUIP: {
                // The view callback is awaited in both branches, even when nothing is added.
                int addCode = resolveValue(cmd[3]);
                int equipId = resolveValue(cmd[4]);
                int amount = resolveValue(cmd[5]);
                if (addCode == FLAG_TRUE) {
                    GameScreen.addEquip(equipId, true);
                }
                GameView.setCallback(this, cmd[1]);
                return;
            }
            case OP_GIVE_KEY_ITEM: {
                boolean add = resolveValue(cmd[3]) == FLAG_TRUE;
                int itemId = resolveValue(cmd[4]);
                int amount = resolveValue(cmd[5]);
                if (add){
                    GameScreen.addItem(GameScreen.plotItemBag, GameScreen.others, itemId, amount, true);
                    GameView.setCallback(this, cmd[1]);
                    return;
                }else{
                    GameScreen.removeItem(GameScreen.plotItemBag, itemId, amount);
                }
                break;
            }
            case OP_GIVE_ARTIFACT: {
                boolean add = resolveValue(cmd[3]) == FLAG_TRUE;
                int artifact = resolveValue(cmd[4]);
                int amount = resolveValue(cmd[5]);
                if (add) {
                    ItemTable.unlock(artifact);
                    // The shown text includes the artifact's name from ItemTable.names.
                    GameView.showText("获得#B" + ItemTable.names[artifact]);
                }
                GameView.setCallback(this, cmd[1]);
                return;
            }
            case OP_GIVE_SOUL: {
                GameScreen.addMaterial(resolveValue(cmd[3]), resolveValue(cmd[4]), resolveValue(cmd[5]), resolveValue(cmd[6]), true);
                GameView.setCallback(this, cmd[1]);
                return;
            }
            case OP_ADD_EXP: {
                boolean add = resolveValue(cmd[3]) == FLAG_TRUE;
                int exp = resolveValue(cmd[5]);
                if (add) {
                    // Only heroes listed in GameScreen.party gain. Example: exp 100 with
                    // experience 950 and nextLevelExp 1000 gives 1000, not 1050.
                    for (int i = 0; i < GameScreen.party.length; i++) {
                        Unit hero = GameScreen.players[GameScreen.party[i]];
                        // The value added to experience is capped at nextLevelExp.
                        hero.experience = Math.min(hero.experience + exp, hero.nextLevelExp);
                    }
                    GameView.showText("获得经验#B"+exp+"#A点");
                    GameView.setCallback(this, cmd[1]);
                    return;
                }
                break;
            }
            case OP_ADD_GOLD: {
                boolean add = resolveValue(cmd[3]) == FLAG_TRUE;
                int amount = resolveValue(cmd[4]);
                // Losing passes a negative amount to addGold, while the message shows the absolute
                // value. Example: add false with amount 30 calls addGold(-30).
                GameScreen.addGold(add ? amount : -amount);
                GameView.showText((add ? "得到" : "失去") + "金钱" + Math.abs(amount));
                GameView.setCallback(this, cmd[1]);
                return;
            }
            case OP_PLAY_EFFECT: {
                int effectId = resolveValue(cmd[3]);
                // x is shifted by half a tile width and y by minus half a tile height before
                // playing; any non-zero mirror value becomes 1.
                int x = resolveValue(cmd[4]) + GameMap.tileWidth / 2;
                int y = resolveValue(cmd[5]) - GameMap.tileHeight / 2;
                int mirror = resolveValue(cmd[6]);
                EffectPlayer.play(x, y, effectId, mirror == 0 ? 0 : 1, y + 40 + 0);
                break;
            }  
            case OP_PLAY_EFFECT_EX: {
                int effectId = resolveValue(cmd[3]);
                int x = resolveValue(cmd[4]) + GameMap.tileWidth / 2;
                int y = resolveValue(cmd[5]) - GameMap.tileHeight / 2;
                int mirror = resolveValue(cmd[6]);
                EffectPlayer.playEffectEx(x, y, effectId, mirror == 0 ? 0 : 1, y + 40 + 0,resolveValue(cmd[7]),resolveValue(cmd[8]));
                break;
            } 
            case OP_STOP_EFFECT: {
                EffectPlayer.stopEffect(resolveValue(cmd[3]));
                break;
            } 
            case OP_SET_RANDOM: {
                // min and max go to GameScreen.randomRange, and the result is stored through
                // setValue, so the target named by cmd[3] follows setValue's rules.
                int min = resolveValue(cmd[4]);
                int max = resolveValue(cmd[5]);
                int result = GameScreen.randomRange(min, max);
                setValue(resolveString(cmd[3]), result + "");
                break;
            }
            case OP_SHOW_NOTICE: {
                GameScreen.showMessage(resolveValue(cmd[3]), resolveString(cmd[4]));
                break;
            }
            case OP_SHOW_TEXT: {
                GameView.showText(resolveString(cmd[3]));
                GameView.setCallback(this, cmd[1]);
                return;
            }
            case OP_NPC_SPEED: {
                System.out.println("enter changeSpeed");
                int npcId = resolveValue(cmd[3]);
                int speed = resolveValue(cmd[4]);
                GameScreen.npcs[npcId].setStepsPerTileFromTable(speed);
                break;
            }
            case OP_NPC_STEP: {
                int npcId = resolveValue(cmd[3]);
                int duration = resolveValue(cmd[4]);
                GameScreen.npcs[npcId].setSpeedFromTable(duration);
                break;
            }
            case OP_OPEN_ITEM_SHOP: {
                short[] ids = resolveArray(cmd[3]);
                GameView.instance.loadBagEntries(ids);
                GameView.setState((byte) 38);
                clearPending();
                break;
            }
            case OP_OPEN_SOUL_SHOP: {
                short[] ids = resolveArray(cmd[3]);
                GameView.instance.loadSoulEntries(ids);
                GameView.setState((byte) 38);
                clearPending();
                break;
            }
            case OP_SELL_ITEMS: {
                GameView.instance.openItemBag();
                clearPending();
                break;
            }
            case OP_SELL_EQUIPS: {
                GameView.instance.openEquipBag();
                clearPending();
                break;
            }
            case OP_HEAL_HEROES: {
                GameScreen.healPlayers();
                break;
            }
            case OP_OPEN_SAVE: {
                GameView.setState((byte) 12);
                break;
            }
            case OP_SET_HERO_LEVEL: {
                int hero = resolveValue(cmd[3]);
                int level = resolveValue(cmd[4]);
                GameScreen.players[hero].setLevel(level);
                break;
            }
            case OP_PLAY_MUSIC: {
                // A loop count of 0 stops the music instead of playing the track.
                int track =  resolveValue(cmd[3]);
                int loops= resolveValue(cmd[4]);
                if(loops==0) {
                    MusicPlayer.close();
                }
                else {
                    MusicPlayer.play(track,loops);
                    GameMap.pauseTicks=(short) track;
                }
                break;
            }
            case OP_ITEM_USE: {
                int amount = resolveValue(cmd[3]);
                PurchaseScreen pointShop = GameView.battleScreen;
                // The screen is shown only when PurchaseScreen.hasRemaining allows the amount;
                // either way the command completes at once.
                if (PurchaseScreen.hasRemaining(amount) ) {
                    GameView.showScreen(amount);
                    clearPending();
                }
                
                break;
            }
            case OP_SET_SCRIPT_FLAG: {
                GameScreen.scriptFlag=resolveBool(cmd[3]); 
                break;
            }
            case OP_SET_AUTO_FLAG: {
                GameScreen.autoFlag=resolveBool(cmd[3]) ;
                break;
            }
            case OP_NPC_SET_ACTION: {
                int npcId=resolveValue(cmd[3]);
                byte action=(byte) resolveValue(cmd[4]);
                
                GameScreen.npcs[npcId].setNextAction(action);
                break;
            }
            case OP_SET_BOMBS: {
                GameScreen.bombsEnabled=resolveBool(cmd[3]);
                break;
            }
            case OP_FLASH_COLOR: {
                // The second argument picks one of two fixed colour constants: 0 selects the first
                // and anything else the second.
                GameScreen.setFlash(resolveValue(cmd[3]),resolveValue(cmd[4])==0?16777215:16711680);
                break;
            }
            case OP_SET_EFFECT_TIMER: {
                GameMap.effectTimer=resolveValue(cmd[3]);
                break;
            }
            case OP_SET_BATTLE_OVER: {
                BattleScene.battleOver=resolveBool(cmd[3]);
                break;
            }
            case OP_RESTORE_HEROES: {
                GameScreen.healPlayers();
                break;
            }
            case OP_NPC_PATROL: {
                int npcId = resolveValue(cmd[3]);
                GameScreen.npcs[npcId].setSequence(resolveArray(cmd[4]));
                break;
            }
            case OP_NPC_SET_SPRITE: {
                int npcId = resolveValue(cmd[3]);
                int spriteId = resolveValue(cmd[4]);
                GameScreen.npcs[npcId].setImageIndex(spriteId);
                break;
            }
            case OP_START_CUTSCENE: {
                GameScreen.scrollSpeed=1;
                SceneLoader.playerControl=false;
                clearPending();
                GameScreen.setCallback(this, cmd[1]);
                return;
            }
            case OP_END_CUTSCENE: {
                GameScreen.scrollSpeed=-1;
                GameScreen.setCallback(this, cmd[1]);
                return;
            }
            case OP_NPC_DIR: {
                int npcId=resolveValue(cmd[3]);
                byte dir = (byte) resolveValue(cmd[4]);
                // This is a six-entry table, so dir must be 0..5. action and pendingAction get the
                // same value, and the animation restarts at frame step 0.
                byte [] dirActions={0, 8, 6, 7, 10, 13};
                GameScreen.npcs[npcId].pendingAction=GameScreen.npcs[npcId].action=dirActions[dir];
                GameScreen.npcs[npcId].frameStep=0;
                break;
            }
            case OP_SET_MARKER: {
                String markerText = resolveString(cmd[3]);
                String[] parts=split(markerText, ",");
                // A marker text of null, from the 8191 index in resolveString or written as text,
                // clears the marker with scene -1. Otherwise the text is scene,x,y.
                if(parts[0].equals("null")) {
                    GameMap.cursorScene = -1;
                }else {
                    GameMap.cursorScene=toInt(parts[0]);
                    GameMap.cursorX=toInt(parts[1]);
                    GameMap.cursorY=toInt(parts[2]);
                }
                break;
            }
            case OP_SCREEN_SLIDE: {
                // switchCount restarts at 0 so each fade starts from the beginning. The state is 1
                // or -1 depending on the flag.
                GameScreen.switchState=resolveBool(cmd[3])? 1 : -1;
                
                GameScreen.switchCount =0;
                GameScreen.setCallback(this, cmd[1]);
                return;
            }
            case OP_NPC_WAIT : {
                int npcId=resolveValue(cmd[3]);
                int ticks=resolveValue(cmd[4]);
                // The callback is attached before the wait is queued, so it is already in place
                // when the wait starts.
                GameScreen.npcs[npcId].attachCallback(this, cmd[1]);
                GameScreen.npcs[npcId].queueWait(ticks);
                return;
            }
            case OP_SCREEN_FLASH : {
                GameScreen.screenFlashFrames=resolveValue(cmd[3]);
                GameScreen.screenFlashMode=resolveValue(cmd[4]);
                break;
            }
            case OP_INIT_STARS: {
                GameView.refreshView();
                GameScreen.initStars();
                break;
            }
            case OP_SET_MAP_HIDDEN: { 
                GameMap.pausedFlag=resolveBool(cmd[3]);
                break;
            }
            case OP_START_BANNER: {
                int banner  = resolveValue(cmd[3]);
                GameScreen.startBanner(banner);
                GameScreen.setCallback(this, cmd[1]);
                return;
            }
            case OP_SET_MAP_EFFECT: {
                int effect  = resolveValue(cmd[3]);
                GameMap.setWeatherEffect(effect);
                break;
            }
            case OP_START_RING: {
                int x = resolveValue(cmd[3]);
                int y = resolveValue(cmd[4]);
                boolean inward=resolveBool(cmd[5]);
                GameScreen.startRing(x, y, inward);
                GameScreen.setCallback(this, cmd[1]);
                return;
            }
            case OP_STOP_RING: {
                GameScreen.ringOn=false ;
                break;
            }
            case OP_START_BURST: { 
                int x = resolveValue(cmd[3]);
                int y = resolveValue(cmd[4]);
                boolean shrink=resolveBool(cmd[5]);
                
                GameScreen.startBurst(x, y, shrink);
                GameScreen.setCallback(this,cmd[1]);
                return;
            }
            case OP_NPC_AUTO_MOVE: { 
                int npcId= resolveValue(cmd[3]);
                int mode= resolveValue(cmd[4]);
                GameScreen.npcs[npcId].autoMoveMode=(byte) mode;
                break;
            }
            case OP_SAVE_POS: {
                // Captures the current NPC's pixel position, not its cell, with
                // GameScreen.sceneToLoad as the map.
                savedMap = GameScreen.sceneToLoad;
                savedX = GameScreen.npcs[GameScreen.currentNpc].pixelX;
                savedY = GameScreen.npcs[GameScreen.currentNpc].pixelY;
                savedDirection = GameScreen.npcs[GameScreen.currentNpc].direction;
                break;
            }
            case OP_RESTORE_POS: {
                // The restore warp is always visible and, like any warp, is applied later.
                queueWarp(savedMap, savedX, savedY, savedDirection, true);
                clearPending();
                break;
            }
            case OP_EQUIP_HERO: {
                int heroId= resolveValue(cmd[3]);
                short[] equipIds=resolveArray(cmd[4]);
                // equipIds needs at least one entry per slot of the hero; -1 leaves that slot as
                // it is. Each equipped slot gets {id, attack, 0, 0, 0, 0, soulCapacity} from the
                // GameScreen.equips table.
                for (int slot = 0; slot < GameScreen.players[heroId].slotData.length; slot++) {
                    short equipId=equipIds[slot];
                     if(equipId==-1) continue;
                     EquipData equip=GameScreen.equips[equipId];
                     short[] entry={equipId,equip.attack,0,0,0,0,equip.soulCapacity};
                     GameScreen.players[heroId].equipSlot(entry, slot);
                    }
                break;
            }
            case OP_OPEN_SYNTHESIS: {
                GameView.instance.listScrollTop=0;
                GameView.instance.itemCursor=0;
                GameView.setState((byte) 60);
                break;
            }
            case OP_START_TUTORIAL: {
                int entry= resolveValue(cmd[3]);
                GameView.instance.selectMenuEntry(entry);
                break;
            }
            case OP_NPC_DIR_TWO: {
                int npcId = resolveValue(cmd[3]);
                byte dir = (byte) resolveValue(cmd[4]);
                // Uses the same five-entry table as OP_NPC_QUEUE_ACTION, but the action is set
                // directly instead of queued, and the command completes at once.
                byte[] dirActions = {13, 6, 7, 8, -1};
                GameScreen.npcs[npcId].pendingAction = GameScreen.npcs[npcId].action = dirActions[dir];
                GameScreen.npcs[npcId].frameStep = 0;
                break;
            }
            case OP_SET_PAUSE_FLAG: {
                GameScreen.pauseFlag=resolveBool(cmd[3]);
                break;
            }
            case OP_SET_HIDE_FLAG: {
                GameScreen.hideFlag=resolveBool(cmd[3]);
                break;
            }
            case OP_SET_DIM_FLAG: {
                  GameScreen.dimFlag=resolveBool(cmd[3]);
                  break;
            }
            case OP_PLAY_DESCENT: {
                GameView.instance.initStars();
                GameView.paused=true;
                GameView.setCallback(this, cmd[1]);
                return;
            }
            case OP_SET_EXTRA_DATA: {
                GameScreen.extraData=resolveArray(cmd[3]);
                break;
            }
            case OP_TOGGLE_GROWING_SHAPE: {
                // Each call flips GameView.toggleFlag, building the size table when switching on
                // and releasing it when switching off.
                if(GameView.toggleFlag){
                    GameView.toggleFlag=false;
                    GameView.instance.releaseSizeTable();
                }else{
                    GameView.instance.initSizeTable();
                    GameView.toggleFlag=true;
                }
                break;
            }
            case OP_OPEN_EMBEDDING: {
                GameView.clearEmbedSelection();
                clearPending();
                break;
            }
            case OP_OPEN_EQUIP_SHOP: {
                short[] arr = resolveArray(cmd[3]);
                GameView.instance.loadEquipEntries(arr);
                GameView.setState((byte) 38);
                clearPending();
                break;
            }
            
            case OP_TOGGLE_INVERT: {
                GameScreen.invertView=!GameScreen.invertView;
                break;
            }
            case OP_REQUEST_SAVE: {
                System.out.println("innnnnnnnnnnnnnnn");
                saveRequested=true;
                
                break;
            }
        }
        // Every case that breaks ends here, which marks the entry done and advances its block
        // through the tag path.
        completeCommand(cmd[1]);
    }

    /**
     * Called from checkArea's sprite case and from many opcodes in executeCommand.
     */
    public static void clearPending() {

        // -2 in either facing field is cleared to -1 on the current NPC together with frameStep, so
        // a pending facing state does not carry into the next step.
        if (GameScreen.npcs[GameScreen.currentNpc].pendingAction == -2 || GameScreen.npcs[GameScreen.currentNpc].action == -2) {
            GameScreen.npcs[GameScreen.currentNpc].action = -1;
            GameScreen.npcs[GameScreen.currentNpc].pendingAction = -1;
            GameScreen.npcs[GameScreen.currentNpc].frameStep = 0;
        }
    }

    /**
     * Only records the target and sets warpPending. The move is applied later by applyWarp,
     * from OP_SET_EVENT_FLAG or OP_END_EVENT.
     */
    public static void queueWarp(int scene, int x, int y, int direction, boolean visible) {
        // A second call before applyWarp replaces the first target.
        warpScene = scene;
        warpX = x;
        warpY = y;
        warpDirection = direction;
        warpPending = true;
        warpVisible = visible;
    }

    /**
     * warpPending is cleared before the target is set and the scene load is queued. Calling this
     * with nothing queued reuses the last warp values.
     */
    public static void applyWarp() {
        warpPending = false;
        GameScreen.setPendingTarget(warpX, warpY, warpDirection , warpVisible);
        GameScreen.queueSceneLoad(warpScene);
    }

    /**
     * battleResult 1 is the value that the isWin keyword and the battleResult name test for.
     */
    public static void markBattleWin() {
        battleWinPending = true;
        BattleScene.battleResult = 1;
    }

    /**
     * start moves one past each separator, so sep is expected to be one character. Example: "a,
     * ,b\r" split on "," gives {"a", "b"}, because the blank middle part trims to empty and is
     * dropped.
     */
    public static String[] splitTrimmed(String text, String sep) {
        Vector parts = new Vector();
        int start = 0;
        boolean done = false;
        while (!done) {
            int end = text.indexOf(sep, start);
            if (end == -1) {
                end = text.length();
                done = true;
            }
            int trimEnd = end;
            // A carriage return (13) just before a separator or the end of the text is cut off.
            if (end > 0 && text.charAt(end - 1) == 13) trimEnd = end - 1;
            String part = text.substring(start, trimEnd).trim();
            if (!part.equals("")) parts.addElement(part);
            start = end + 1;
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        parts = null;
        return result;
    }

    /**
     * Returns the text before the first space, or the whole text when there is no space.
     */
    private String firstWord(String s) {
        return s.indexOf(' ') != -1 ? s.substring(0, s.indexOf(' ')) : s.substring(0, s.length());
    }

    /**
     * Same as splitTrimmed: empty parts are dropped, so "a,,b" gives two parts, not three.
     */
    public static String[] split(String text, String sep) {
        return splitTrimmed(text, sep);
    }

    /**
     * Steps the script once and then reports whether the root block is done, so calling it has the
     * same effects as one execution step of tick.
     */
    public boolean isComplete() {
        executePath(commandList);
        return toInt((String) commandList.elementAt(INDEX_STATUS)) == MODE_DONE;
    }

    /**
     * Block mode, status and cursor strings are read through this too, and they are always plain
     * numbers.
     */
    public static int toInt(String text) {
        return parseIntOrLookup(text);
    }

    /**
     * Short.parseShort throws NumberFormatException on text that is not a number within short
     * range.
     */
    public static short parseShortValue(String text) {
        return Short.parseShort(text);
    }

    // ============================================================
    //  Expression evaluation
    // ============================================================

    private String passThrough(String text) {
        return text;
    }

    /**
     * Returns the first '&' or '@' outside parentheses, skipping index 0. Splitting at the first
     * operator makes chains group to the right: "a=1&b=2@c=3" is a=1 AND (b=2 OR c=3).
     */
    private static int findTopLevelOp(String expr) {
        int depth = 0;
        for (int i = 0; i < expr.length(); i++) {
            char c = expr.charAt(i);
            if (c == '(') depth++;
            else if (c == ')') depth--;
            if (i > 0 && depth == 0 && (c == '&' || c == '@')) return i;
        }
        return -1;
    }

    /**
     * The last of > < = ~ found marks the operator, and each is one character: = is equal and ~ is
     * not equal. Example: "temp~3" is true when temp differs from 3.
     */
    private static boolean evaluateComparison(String expr) {
        int op = -1;
        for (int i = 0; i < expr.length(); i++) {
            char c = expr.charAt(i);
            if (c == '>' || c == '<' || c == '=' || c == '~') {
                op = i;
            }
        }
        if (op == -1) {
            // With no operator the text is a keyword. A '!' anywhere means negation and the first
            // character is dropped, so "!open" negates open.
            boolean negate = expr.indexOf('!') != -1;
            return negate ? !evaluateKeyword(expr.substring(1, expr.length())) : evaluateKeyword(expr);
        }
        String left = expr.substring(0, op);
        String right = expr.substring(op + 1, expr.length());
        boolean result = false;
        switch (expr.charAt(op)) {
            case '~': result = parseIntOrLookup(left) != parseIntOrLookup(right); break;
            case '=': result = parseIntOrLookup(left) == parseIntOrLookup(right); break;
            case '>': result = parseIntOrLookup(left) > parseIntOrLookup(right); break;
            case '<': result = parseIntOrLookup(left) < parseIntOrLookup(right); break;
        }
        return result;
    }

    /** Strip leading '!' and outer parentheses from a condition expression. */
    private static String stripNegation(String text, int start, int end) {
        text = text.substring(start, end);
        int parenDepth = 0;
        negateFlag = false;
        int notCount = 0;
        // Counts the leading '!' characters. Example: "!!(a=1)" has two, an even count, so both
        // and the outer parentheses go and "a=1" comes back. "!(a=1)" has one, so negateFlag is
        // set and "(a=1)" comes back with its parentheses for the caller to unwrap.
        for (int i = 0; i < text.length() && text.charAt(i) == '!' && i == notCount; i++, notCount++);
        // The text must be non-empty and not made only of '!', because charAt(notCount) is read
        // unchecked.
        if (text.charAt(notCount) == '(') {
            parenDepth++;
            for (int i = notCount + 1; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '(') parenDepth++;
                else if (c == ')') parenDepth--;
                // A closing parenthesis before the last character means the parentheses do not
                // wrap the whole text, as in "(a)&(b)". The text then comes back unchanged and
                // negateFlag stays false.
                if (parenDepth == 0 && i < text.length() - 1) return text;
            }
            negateFlag = notCount % 2 != 0;
            return negateFlag ? text.substring(notCount, text.length()) : text.substring(notCount + 1, text.length() - 1);
        }
        return text;
    }

    /**
     * Set by stripNegation and stripCaret and copied into a local by the caller right away, before
     * any recursive call overwrites them.
     */
    private static boolean negateFlag = false;
    private static boolean invertFlag = false;

    /** Evaluate a full boolean condition expression with & and @ operators. */
    public static synchronized boolean evaluateCondition(String expr) {
        int depth = 0;
        boolean parenOpen = false;
        int contentStart = 120;
        int op = 0;

        expr = stripNegation(expr, 0, expr.length());
        boolean negate = negateFlag;
        op = findTopLevelOp(expr);
        boolean val;
        // With no top-level operator, text that still holds &, @ or ( is evaluated again, which
        // unwraps one more layer, such as the "(a=1)" left by "!(a=1)". Otherwise the text is a
        // single comparison or keyword.
        if (op == -1) {
            boolean recurse = false;
            for (int i = 0; i < expr.length(); i++) {
                char c = expr.charAt(i);
                if (c == '&' || c == '@' || c == '(') { recurse = true; break; }
            }
            if (recurse) {
                return negate ? !evaluateCondition(expr) : evaluateCondition(expr);
            }
            return negate ? !evaluateComparison(expr) : evaluateComparison(expr);
        } else {
            // Both sides are always evaluated. Negation is not applied here, because negate can be
            // true only when parentheses wrap the whole text, and then findTopLevelOp finds no
            // operator.
            boolean left = evaluateCondition(expr.substring(0, op));
            char operator = expr.charAt(op);
            boolean right = evaluateCondition(expr.substring(op + 1, expr.length()));
            val = false;
            switch (operator) {
                case '&': val = left && right; break;
                case '@': val = left || right; break;
            }
            return val;
        }
    }

    /** Strip leading '^' and outer parentheses from an arithmetic expression. */
    private static String stripCaret(String text, int start, int end) {
        text = text.substring(start, end);
        int depth = 0;
        invertFlag = false;
        int carets = 0;
        // Example: "^5" returns "5" with invertFlag set. "^(2+3)" returns "(2+3)" with invertFlag
        // set, and the recursive call unwraps it. "(2+3)" returns "2+3".
        for (int i = 0; i < text.length() && text.charAt(i) == '^' && i == carets; i++) {
            carets++;
            invertFlag = true;
        }
        // The text must be non-empty and not made only of '^', because charAt(carets) is read
        // unchecked.
        if (text.charAt(carets) == '(') {
            depth++;
            for (int i = carets + 1; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '(') depth++;
                else if (c == ')') depth--;
                // The parentheses do not wrap the whole text, as in "^(a)+b": the text comes back
                // with its carets, and the left operand negates itself.
                if (depth == 0 && i < text.length() - 1) {
                    invertFlag = false;
                    return text;
                }
            }
            return invertFlag ? text.substring(carets, text.length()) : text.substring(carets + 1, text.length() - 1);
        }
        return invertFlag ? text.substring(carets, text.length()) : text;
    }

    /**
     * Returns the first operator outside parentheses, so there is no precedence and chains group
     * to the right: "2*3+4" is 2*(3+4) = 14, and "10-2-3" is 10-(2-3) = 11.
     */
    private static int findArithOp(String expr) {
        int depth = 0;
        for (int i = 0; i < expr.length(); i++) {
            char c = expr.charAt(i);
            if (c == '(') depth++;
            else if (c == ')') depth--;
            if (depth == 0 && (c == '+' || c == '-' || c == '*' || c == '/' || c == '%')) return i;
        }
        return -1;
    }

    /** Evaluate an integer expression with +, -, *, /, % operators. */
    private static synchronized int evaluateArith(String expr) {
        int contentStart = 0;
        int result = 0;
        int limit = 120;
        int op = 0;

        expr = stripCaret(expr, 0, expr.length());
        boolean negate = invertFlag;
        op = findArithOp(expr);
        int val;
        // A leaf that still holds an operator, '^' or '(' is evaluated again to unwrap it;
        // otherwise it is a number or a named value from parseIntOrLookup.
        if (op == -1) {
            boolean recurse = false;
            for (int i = 0; i < expr.length(); i++) {
                char c = expr.charAt(i);
                if (c == '+' || c == '-' || c == '*' || c == '/' || c == '%' || c == '^' || c == '(') {
                    recurse = true;
                    break;
                }
            }
            if (recurse) {
                return negate ? -evaluateArith(expr) : evaluateArith(expr);
            }
            return negate ? -parseIntOrLookup(expr) : parseIntOrLookup(expr);
        } else {
            int left = evaluateArith(expr.substring(0, op));
            // A leading '^' negates the first operand: "^5+3" is -5 + 3.
            if (negate) left = -left;
            char operator = expr.charAt(op);
            int right = evaluateArith(expr.substring(op + 1, expr.length()));
            // / and % follow Java int rules: results truncate toward zero, and a zero right side
            // throws ArithmeticException.
            switch (operator) {
                case '%': result = left % right; break;
                case '*': result = left * right; break;
                case '+': result = left + right; break;
                case '-': result = left - right; break;
                case '/': result = left / right; break;
            }
            return result;
        }
    }

    /** Evaluate named boolean keywords: true, false, KEY_OK, isWin, open. */
    static boolean evaluateKeyword(String name) {
        name = name.trim();
        if (name.equals("true")) return true;
        else if (name.equals("false")) return false;
        else if (name.equals("KEY_OK")) return GameView.loaded;
        else if (name.equals("isWin")) return BattleScene.battleResult == 1;
        else if (name.equals("open")) return GameScreen.judgeNpcsStop();
        // Any other name is false.
        return false;
    }

    /**
     * Serves <str ...> template tags and returns the same fixed error text whatever the expression
     * is.
     */
    public static String unsupportedString(String expr) {
        expr = expr.trim();
        return "!!!error string!!!";
    }

    /** Parse "name[index]" array reference. Returns {name, indexStr} or null. */
    public static String[] parseArrayRef(String text) {
        // The text up to the first '[' is the name and the text up to the first ']' is the index,
        // so "item[5]" gives {"item", "5"}. A '[' with no ']' throws
        // StringIndexOutOfBoundsException.
        int bracket = text.indexOf("[");
        String[] result;
        if (bracket == -1) {
            return null;
        } else {
            result = new String[2];
            result[0] = text.substring(0, bracket);
            result[1] = text.substring(bracket + 1, text.indexOf("]"));
            return result;
        }
    }

    // ============================================================
    //  Game state access
    // ============================================================

    private static int getArrayValue(String[] ref) {
        // The index text goes through toInt, so it may be a number or a named value: "event[temp]"
        // reads the flag at SceneLoader.tempValue.
        String arrName = ref[0];
        int index = toInt(ref[1]);

        if (arrName.equals("event")) {
            // Event flags are passed through Painter.eventValue instead of being returned raw.
            return Painter.eventValue(SceneLoader.flags[index]);
        }
        if (arrName.equals("level")) {
            return GameScreen.players[index].level;
        }
        if (arrName.equals("taskItem")) {
            return findByIndex(GameScreen.plotItemBag, index);
        }
        if (arrName.equals("item")) {
            return findByIndex(GameScreen.itemBag, index);
        }
        if (arrName.equals("soul")) {
            return findByIndex(GameScreen.materialBag, index);
        }
        if (arrName.equals("god")) {
            // Any slot state above 1 reads as 1, so states 0 and 1 both read as 0.
            return ItemTable.slotStates[index] > 1 ? 1 : 0;
        }
        if (arrName.equals("point")) {
            return PurchaseScreen.remaining[index];
        }
        // Unknown names give Integer.MAX_VALUE, the same failure value as parseIntOrLookup.
        System.out.println("get array value error !!!   " + arrName);
        return Integer.MAX_VALUE;
    }

    /** Returns the second value of the inventory entry whose first value is index, or 0. */
    public static int findByIndex(Vector inventory, int index) {
        if (inventory == null) return 0;
        for (int i = 0; i < inventory.size(); i++) {
            short[] entry = (short[]) inventory.elementAt(i);
            if (entry[0] == index) return entry[1];
        }
        return 0;
    }

    /**
     * Only the event array is writable, and the value is cut to a byte, so 300 is stored as 44.
     */
    private void setArrayValue(String[] ref, int value) {
        String arrName = ref[0];
        int index = toInt(ref[1]);

        if (arrName.equals("event")) {
            SceneLoader.flags[index] = (byte) value;
        } else {
            System.out.println("set array value error !!!    " + arrName);
        }
    }

    /**
     * Tries a plain integer first, then an array reference, then the names temp, choice (in any
     * letter case), battleResult and money; anything else gives Integer.MAX_VALUE. Example: " 12 "
     * gives 12 after trimming, and "money" gives GameScreen.gold.
     */
    private static int parseIntOrLookup(String text) {
        int result = 0;
        String trimmed = text.trim();
        try {
            result = Integer.parseInt(trimmed);
            return result;
        } catch (NumberFormatException ex) {
            String[] arrRef = parseArrayRef(trimmed);
            if (arrRef != null) {
                return getArrayValue(arrRef);
            }
            if (trimmed.equals("temp")) {
                return SceneLoader.tempValue;
            } else if (trimmed.toLowerCase().equals("choice")) {
                return GameView.loadStep;
            } else if (trimmed.equals("battleResult")) {
                return BattleScene.battleResult;
            } else if (trimmed.equals("money")) {
                return GameScreen.gold;
            } else {
                System.out.println("get int value error !!!     " + text);
                return Integer.MAX_VALUE;
            }
        }
    }

    /**
     * value is an arithmetic expression, evaluated before the target is checked. Targets other
     * than an array reference, temp and mode are ignored. Example: target temp with value temp+1
     * adds one to SceneLoader.tempValue.
     */
    private void setValue(String target, String value) {
        String[] arrRef = parseArrayRef(target);
        int number = evaluateArith(value);
        if (arrRef != null) {
            setArrayValue(arrRef, number);
        } else if (target.equals("temp")) {
            SceneLoader.tempValue = evaluateArith(value);
        } else if (target.equals("mode")) {
            GameView.mode = evaluateArith(value);
        }
    }

    /**
     * Copies text outside <...> and replaces each tag according to its first word: int tags become
     * the value of their second word through parseIntOrLookup, str tags become the fixed error
     * text, and other tags become nothing. Example: "Gold <int money>" with 50 gold gives "Gold
     * 50". A tag needs a second word, or tokens[1] throws, and an unclosed '<' drops the rest of
     * the text.
     */
    public static String formatTemplate(String text) {
        StringBuffer sb = new StringBuffer();
        boolean outside = true;
        StringBuffer inside = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '<') {
                outside = false;
            } else if (c == '>') {
                outside = true;
                String[] tokens = split(inside.toString(), " ");
                if (tokens[0].equals("int")) {
                    sb.append(parseIntOrLookup(tokens[1]));
                } else if (tokens[0].equals("str")) {
                    sb.append(unsupportedString(tokens[1]));
                }
                inside = new StringBuffer();
            } else if (outside) {
                sb.append(c);
            } else {
                inside.append(c);
            }
        }
        return sb.toString();
    }
}
