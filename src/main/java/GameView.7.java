/*
 * Turns every key press on this Canvas into a change of menu, dialog or field state. One static
 * byte, state, picks which branch of handleKey reads the key, and most branches move on by calling
 * setState. Cursor positions, scroll offsets and pending choices are kept in fields, some shared
 * between screens, so one screen often leaves values behind for the next. Pairs of screens work as
 * list-then-confirm flows: for example 51 to 53/54/52 for embedding, 60 to 61 for synthesis, and
 * 38 to 39 for trading. Game data lives in static arrays and bags on GameScreen, ItemTable and
 * ScriptState. Other screens are handed keys directly: 19, 99 and the game object's stepNpc.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * Per-screen state is kept as fields rather than locals, so a screen reopened through setState
 * shows its cursor where the handler last left it, unless the branch that opens it resets the
 * cursor explicitly.
 */
public final class GameView extends Canvas {

    // =========================================================
    //  GameView Variables
    // =========================================================

    // Screen State Machine

    static byte state           = -4;
    /**
     * Screen to return to when backing out of states 4, 5, 6, 12 and 27, so those screens can be
     * reached from more than one menu.
     */
    static byte prevState2      = -4;


    /**
     * Shared cursor reused by states 2 (0..5), 3 (0..6), 5/6 (page number) and 115 (entry in
     * moreGames). handleKey never resets it on a state change, so any reset has to happen where
     * the state is entered.
     */
    static int counter = 0;

    /**
     * Any positive value makes handleKey ignore every key, the same as a non-zero inputBlockDepth.
     */
    static byte actionCode;

    /**
     * Instance that receives rewardPlayer, stepNpc and the showingHint flag from this handler.
     */
    GameScreen         game;
    /**
     * Receives every raw key code while state is 99.
     */
    static PurchaseScreen battleScreen;

    // State entered after the transition screen (28)
    byte cursorSlot;

    /**
     * Must be true before the left soft key (-6) can leave state 25 for state 7.
     */
    static boolean canSkipIntro;

    /**
     * Set by main menu option 1; handleKey only sets it and never clears it.
     */
    boolean           animating    = false;
    /**
     * Two-press quit on main menu option 5: the first press arms it, and a second press while
     * armed enters state 17. The toggle that follows means a third press starts over.
     */
    boolean           confirmQuit  = false;
    /**
     * Only the length is read here: 7 entries bound counter to 0..6 in state 3 and set where up
     * and down wrap.
     */
    byte[] cursorSteps = {4, 0, 1, 2, 3, 7, 8};
    /**
     * Confirmation flag for option 6 of state 3, which needs two presses to reach state 18. The
     * back key in state 3 clears it before it leaves the screen.
     */
    boolean           confirmVisible = false;

    /**
     * Selected row of state 29; it wraps over statCursorSteps.length, which is 8, so rows 0..7.
     */
    byte menuCursor;
    /**
     * As with cursorSteps, only the length (8) is used, to bound menuCursor.
     */
    byte[] statCursorSteps = {0, 1, 3, 4, 5, 6, 7, 8};

    int markerX;
    /**
     * Price worked out when a screen is entered (state 51 mode 2 or state 60) and compared with
     * GameScreen.gold in the confirm screen that follows (52 or 61).
     */
    int costGold;



    /**
     * Set by the up key in states 39 and 59; handleKey never clears it, so whatever reads it must
     * reset it.
     */
    boolean increasePressed;
    /**
     * Set by the down key in states 39 and 59 and, like increasePressed, never cleared here.
     */
    boolean decreasePressed;

    // Intro animation timer
    int animTimer = 50;


    // Key Code Constants

    public static final byte KEY_0 = 48;

    /**
     * Code -5 is handled in every selection branch alongside key 5 (53), so both confirm.
     */
    protected static final byte keyFire  = -5;

    protected static final byte ICON_ROW            = 7;
    protected static final byte SLOT_ACTIVE         = 15;
    protected static final byte STATE_CRAFT         = 32;
    protected static final byte STATE_EQUIP         = 33;
    protected static final byte selectedTeam        = 38;
    protected static final byte STATE_RESULT        = 39;
    protected static final byte STATE_MAP2          = 47;
    protected static final byte STATE_MAP           = 50;
    protected static final byte STATE_PAUSE         = 51;
    protected static final byte ICON_BASE           = 57;
    protected static final byte STATE_EXIT          = 59;

    static final byte PAGE_ROWS = 3;

    /**
     * Equipment slot on state 30, wrapping over 0..3; it is also the slot index passed to equip
     * and unequip in state 40.
     */
    byte bodyCursor;
    /**
     * Row in equipChoices on state 40. Row 0 unequips, and any other row's value is an index into
     * GameScreen.equipBag.
     */
    int listCursor;
    /**
     * First visible row of whichever list is showing. The window size depends on the screen: 3
     * rows for skills and routes, 4 for bag, equipment and materials, 5 for trade and state 57.
     * When the cursor reaches offset + window, the window moves down by one. For example, with 4
     * rows and offset 0, moving to index 4 makes the offset 1.
     */
    int scrollOffset;
    /**
     * Built by buildEquipList in state 30. Index 0 means remove the equipment; other entries are
     * equipBag positions.
     */
    short[] equipChoices;
    /**
     * Bag tab in state 31, wrapping over 0..3. Tabs 1 and 2 count equipBag and materialBag, and
     * tabs 0 and 3 count itemList. Entering states 53 and 54 also sets it to 1.
     */
    byte bagSortMode;
    /**
     * Shared list cursor for the bag, trade, embed pickers, synthesis and state 57 lists. Each
     * branch bounds it by its own list size.
     */
    int itemIndex;
    /**
     * Its size bounds the cursor on bag tabs 0 and 3 and on states 38 and 57, so it must match
     * what the current screen shows.
     */
    Vector itemList;
    /**
     * Filled by listSoulsFor in state 51. Each entry becomes hoverTarget and is later used as an
     * index into GameScreen.materialBag. When it is null, the down key in state 54 returns early.
     */
    short[] routeIds;

    /**
     * Row in the selected member's effectList on state 32, kept below effectList.length.
     */
    byte skillCursor;

    /**
     * Save or load slot, toggled between 0 and 1 by any vertical key in states 12 and 27.
     */
    static byte recordSlot;
    /**
     * Set when a save is confirmed in state 12. While it is true, the back key and slot changes
     * are ignored.
     */
    boolean saving;
    long lastTime;
    static int tickCount = 0;
    /**
     * A count rather than a flag, so nested blockers can each add and remove one level. Input
     * resumes only when it is back to 0.
     */
    static byte inputBlockDepth = 0;
    /**
     * Cursor for state 11, clamped to 0..labels.length-1. Backing out while active stores -1
     * instead.
     */
    static int loadStep;


    /**
     * Its length sets the upper bound of loadStep in state 11.
     */
    static String[] labels;
    /**
     * Only when this is true does the back key in state 11 leave for state 7 and clear loadStep to
     * -1.
     */
    static boolean active;

  public static final int MAX_ROWS = 7;

    /**
     * Set by fire or key 5 in states 10 and 21; the handler never clears it.
     */
    static boolean advanceRequested;

    // RGB colours
    int[] loadColors = {14144980, 16573602, 65280};
    /**
     * Number of pages in states 5 and 6; counter stays within 0..pageCount-1 there.
     */
    private int pageCount;

    /**
     * Set to true for every key that gets past the input block, game-over and dialog checks,
     * before the per-state dispatch.
     */
    static boolean fireHeld;
    /**
     * Set by fire, key 5 or the left soft key, whatever the current state, before dispatch.
     */
    public static boolean loaded = false;
    /**
     * In synthesis, 0 keeps the base cost and any other value triples it. Only value 1 skips the
     * 50% failure roll.
     */
    static int difficulty;
    /**
     * While true, every key is swallowed; the only effect is moving phase from 3 to 4 when no
     * dialog is open.
     */
    public static boolean gameOver;
    /**
     * Phase 3 marks an open reward dialog or game-over wait, and handleKey moves it to 4 when that
     * ends.
     */
    public static byte phase;

    public static final int SPEED = 11;

    /**
     * While true, keys only page the dialog or claim the reward; the state switch is never
     * reached.
     */
    static boolean dialogOpen;
    /**
     * Dialog page, kept within 0..2 by the left and right keys.
     */
    int pageNumber = 0;

  /**
   * Combined with phase 3, any key closes the dialog at once without claiming the reward.
   */
  static boolean autoFight;

    /**
     * Route tab in state 34: 0 shows GameScreen.activeRoutes and 1 shows finishedRoutes. Left and
     * right both flip it, because (x + 1) % 2 toggles between two tabs.
     */
    byte routePage;
    /**
     * Used in state 34 as the cursor into viewingRouteList; every move re-parses the description
     * of the highlighted entry.
     */
    int craftAnimFrame;
    /**
     * Two-row buffer that parseText fills with the highlighted route's description (column 1 of
     * its GameData.texts row).
     */
    static char[][] mapDescText = new char[2][];
    /**
     * Route array for the current tab. It can be null, in which case the text is not parsed and
     * the down key returns early.
     */
    byte[] viewingRouteList;
    static byte[][] dataTables = new byte[tableCount][];
    static byte subState;
    /**
     * Only the length is used here; it sets the wrap point of counter in state 115, and counter is
     * passed to openGame.
     */
    String[] moreGames = {"神女天魔剑", "魔仙剑缘-桃花劫",
            "风流武状元苏乞儿"};
    /**
     * Reset to 0 whenever the highlighted entry in state 115 changes, so the new entry's text
     * starts from its beginning.
     */
    byte marqueeOffset;
    /**
     * Index 0..14 into the member's talents. Left and right move in steps of 5 and up and down
     * move within a group of five, all wrapping.
     */
    int talentCursor;
    static int pendingIndex;
    /**
     * Item or skill id used by the target screens 49 and 50.
     */
    static int temp_stat_value;
    /**
     * Target mode in states 49 and 50: 1 means the party member at menuCounter, and 2 means every
     * member who can benefit.
     */
    static int temp_item_value;
    /**
     * Percentage taken off a skill's MP cost in state 50.
     */
    static int selectIndex;
    /**
     * Party slot targeted in states 49 and 50. It wraps both ways and moves only in single-target
     * mode.
     */
    static int menuCounter;
    /**
     * Compared with 60 when a charge is released. The distance from 60, capped at 40, scales the
     * value passed to equipItem.
     */
    static int chargeTime = 0;
    /**
     * While true, state 51 ignores navigation and the back key, and the fire key releases the
     * charge.
     */
    static boolean charging;
    /**
     * Embedding command: 0 picks equipment (state 53), 1 picks a soul (state 54), 2 embeds. Left
     * and right toggle between 0 and 1, down jumps to 2 and up jumps to 0.
     */
    static int commandMode;
    /**
     * equipBag index chosen for embedding; -1 means nothing is chosen yet.
     */
    static int hoverIndex = -1;
    /**
     * materialBag index of the chosen soul; -1 means none. It is dropped when the chosen
     * equipment's category no longer matches.
     */
    static int hoverTarget = -1;
    /**
     * Set from a per-quality table when charging starts in state 52: qualities 0..4 give 1, 1, 2,
     * 2, 4.
     */
    static int barMax;
    /**
     * Accessory slot in state 55, as listed in that branch's comment. Slots 1 and 2 also need flag
     * 287 before they open.
     */
    int focusIndex;
    /**
     * Reset to 0 whenever focusIndex actually changes; pressing the same direction again leaves it
     * alone.
     */
    int cursorPhase;
    /**
     * Row in state 56: 0 clears the slot, and row n picks accessory n-1, so the range is
     * 0..ItemTable.slotStates.length.
     */
    int selectedSlot;
    short[][] slotTable;
    short rowStart;
    short rowEnd;
    /**
     * Set alongside openGuide: 1 for guides 0 and 1, 10 for guide 5.
     */
    int guideStep;

  public final byte screenId;

  public final byte columnSpacing;

    /**
     * Main menu/UI key handler. Ignored while input is blocked or an action is running.
     */
    public void handleKey(int keyCode) {
        // Both blockers are checked before anything else, so a blocked key changes no state, not
        // even fireHeld or loaded.
        if (inputBlockDepth > 0 || actionCode > 0) return;

        // Game over takes priority over an open dialog: the key is dropped, and phase 3 moves to 4
        // only once the dialog has closed.
        if (gameOver) {
            if (phase == 3 && !dialogOpen) {
                phase = 4;
            }
            return;
        }

        // Dialog open: page through it or claim the reward
        if (dialogOpen) {
            // Preview mode: any key dismisses dialog immediately
            if (autoFight && phase == 3) {
                phase = 4;
                return;
            }
            // Pages run from 0 to 2 with no wrap. Fire or 5 claims the reward only in phase 3; in
            // other phases it does nothing.
            switch (keyCode) {
                case keyFire:
                case 53:
                    if (phase == 3) {
                        this.game.rewardPlayer();
                    }
                    break;
                case -4:
                case 54:
                    if (pageNumber < 2) {
                        pageNumber++;
                    }
                    break;
                case -3:
                case 52:
                    if (pageNumber > 0) {
                        pageNumber--;
                    }
                    break;
                default:
                    break;
            }
            return;
        }

        // Recorded before the state dispatch, so it also counts keys that the current screen then
        // ignores.
        if (keyCode == keyFire || keyCode == 53 || keyCode == -6) { loaded = true; }
        fireHeld = true;


        switch (state) {
            // Any key leaves state -5 for -4.
            case -5:
                setState((byte) -4);
                break;
            case -2:
                // Both exits start the same music and enter state -1. The right soft key (-7)
                // first sets the volume to 0, so that path starts muted.
                switch (keyCode) {
                    case -7:
                        Sound.setVolume(0);
                        Sound.play(Sound.MUSIC_TRACK_3_ALIAS, -1);
                        setState((byte) -1);
                        break;
                    case -6:
                    case keyFire:
                    case 53:
                        Sound.play(Sound.MUSIC_TRACK_3_ALIAS, -1);
                        setState((byte) -1);
                        break;
                    default:
                        break;
                }
                break;
            case 0:
                // Only the left soft key (-6) does anything here; it opens the main menu (state
                // 2).
                switch (keyCode) {
                    case -6:
                        setState((byte) 2);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                // Ignore input during intro animation
                if (animTimer < 95) return;

                // Main menu with six entries. Counter 0 opens load (state 27) with slot 0
                // preselected, 2..4 open states 4..6, and 5 is the two-press quit.
                switch (keyCode) {
                    case -7:
                        // With confirmVisible set, back re-enters state 2 rather than just
                        // clearing the quit prompt.
                        if (confirmVisible) {
                            setState((byte) 2);
                            break;
                        }
                        confirmQuit = false;
                        break;
                    case -6:
                    case keyFire:
                    case 53:
                        switch (counter) {
                            case 0:
                                recordSlot = 0;
                                setState((byte) 27);
                                break;
                            case 1:
                                animating = true;
                                break;
                            case 2:
                                setState((byte) 4);
                                break;
                            case 3:
                                setState((byte) 5);
                                break;
                            case 4:
                                setState((byte) 6);
                                break;
                            case 5:
                                if (confirmQuit) {
                                    setState((byte) 17);
                                }
                                confirmQuit = !confirmQuit;
                                break;
                            default:
                                break;
                        }
                        break;
                    case -4:
                    case 54:
                        // Wraps at both ends: from 5, right goes to 0, and from 0, left goes to 5.
                        counter = (counter == 5) ? 0 : counter + 1;
                        break;
                    case -3:
                    case 52:
                        counter = (counter == 0) ? 5 : counter - 1;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                // In-game menu. Entries 1..4 open purchase screens 4, 3, 2 and 6 only while
                // PurchaseScreen.hasRemaining is true for them and flag 287 is 1; otherwise they
                // show a message.
                switch (keyCode) {
                    case -11:
                    case -7:
                        // Back first cancels a pending exit confirmation; only when none is
                        // pending does it return to the field (state 7).
                        if (!confirmVisible) {
                            setState((byte) 7);
                            break;
                        }
                        confirmVisible = false;
                        break;
                    case -6:
                    case keyFire:
                    case 53:
                        switch (counter) {
                            case 0:
                                setState((byte) 12);
                                break;
                            case 1:
                                // The same three-way check is repeated for each entry: whether
                                // anything remains to buy, then flag 287, then the purchase
                                // screen.
                                if (PurchaseScreen.hasRemaining(4)) {
                                    if (ScriptState.flags[287] == 1) {
                                        showScreen(4);
                                        break;
                                    }
                                    showText("此功能暂未开启");
                                    break;
                                }
                                showText("此功能已经开启");
                                break;
                            case 2:
                                if (PurchaseScreen.hasRemaining(3)) {
                                    if (ScriptState.flags[287] == 1) {
                                        // Entry 2 also refuses when the first player has level 60.
                                        if (GameScreen.players[0].level == 60) {
                                            showText("叶浩然等级已达到上限");
                                            break;
                                        }
                                        showScreen(3);
                                        break;
                                    }
                                    showText("此功能暂未开启");
                                    break;
                                }
                                showText("此功能已经开启");
                                break;
                            case 3:
                                if (PurchaseScreen.hasRemaining(2)) {
                                    if (ScriptState.flags[287] == 1) {
                                        showScreen(2);
                                        break;
                                    }
                                    showText("此功能暂未开启");
                                    break;
                                }
                                showText("此功能已经开启");
                                break;
                            case 4:
                                // Unlike entries 1..3, this entry does nothing when
                                // hasRemaining(6) is false.
                                if (PurchaseScreen.hasRemaining(6)) {
                                    if (ScriptState.flags[287] == 1) {
                                        showScreen(6);
                                    } else {
                                        showText("此功能暂未开启");
                                    }
                                }
                                break;
                            case 5:
                                setState((byte) 4);
                                break;
                            case 6:
                                if (confirmVisible) {
                                    setState((byte) 18);
                                }
                                confirmVisible = !confirmVisible;
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                    case 56:
                        // Up and down wrap over cursorSteps.length, so counter stays within 0..6.
                        counter = (counter == cursorSteps.length - 1) ? 0 : counter + 1;
                        break;
                    case -1:
                    case 50:
                        counter = (counter == 0) ? cursorSteps.length - 1 : counter - 1;
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                // Volume settings
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState(prevState2);
                        break;
                    case -4:
                    case 54:
                        Sound.setVolume(Sound.volume + 20);
                        break;
                    case -3:
                    case 52:
                        Sound.setVolume(Sound.volume - 20);
                        break;
                    default:
                        break;
                }
                break;
            case 5:
            case 6:
                switch (keyCode) {
                    case -7:
                        setState(prevState2);
                        break;
                    case -4:
                    case 54:
                        // Counter stops at the ends instead of wrapping, staying within
                        // 0..pageCount-1.
                        if (counter < pageCount - 1) {
                            counter++;
                        }
                        break;
                    case -3:
                    case 52:
                        if (counter > 0) {
                            counter--;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                // Key 3 (51) opens a dialog only while GameScreen.active is set and no item is
                // selected. It stops walking, and the key still goes on to stepNpc below.
                if (GameScreen.active && keyCode == 51 && ScriptState.selectedItem == -1) {
                    phase = 3;
                    startDialog();
                    GameScreen.active = false;
                    GameScreen.walking = false;
                }
                // Every key in the field reaches stepNpc first; the menu shortcuts below apply
                // only when ScriptState.needsReload is set afterwards.
                this.game.stepNpc(keyCode);
                if (ScriptState.needsReload) {
                    switch (keyCode) {
                        case -7:
                            // Menu shortcuts check menuEnabled on the current NPC's scene, so a
                            // scene can disable them.
                            if (GameScreen.scenes[GameScreen.currentNpc].menuEnabled) {
                                setState((byte) 3);
                            }
                            break;
                        case -6:
                            if (GameScreen.scenes[GameScreen.currentNpc].menuEnabled) {
                                // cursorSlot is set after setState(28), so the transition screen
                                // leads to the status menu (state 29) with row 0 selected.
                                setState((byte) 28);
                                cursorSlot = 29;
                                menuCursor = 0;
                            }
                            break;
                        case keyFire:
                        case 53:
                            if (this.game.showingHint) {
                                this.game.showingHint = false;
                            }
                            break;
                        case 42:
                            if (GameScreen.scenes[GameScreen.currentNpc].menuEnabled) {
                                setState((byte) 28);
                                // Star (42) is a shortcut to the route list: it prepares the same
                                // fields as status menu row 6 and then goes through the transition
                                // with target 34.
                                cursorSlot = 34;
                                viewingRouteList = GameScreen.activeRoutes;
                                routePage = 0;
                                craftAnimFrame = 0;
                                scrollOffset = 0;
                                if (viewingRouteList != null) {
                                    parseText(GameData.texts[viewingRouteList[craftAnimFrame]][1], mapDescText);
                                }
                            }
                            break;
                        case 48:
                            // Toggle no-encounter mode
                            if (ItemTable.flagG) {
                                if (GameScreen.noEncounter) {
                                    GameScreen.noEncounter = false;
                                    showText("不遇敌关闭");
                                    break;
                                }
                                GameScreen.noEncounter = true;
                                showText("不遇敌开启");
                            }
                            break;
                        default:
                            break;
                    }
                    // Runs after the shortcut switch, so any key hides the hint even when it also
                    // opened a menu.
                    if (this.game.showingHint) {
                        this.game.showingHint = false;
                    }
                }
                break;
            case 8:
                setState((byte) 18);
                break;
            case 10:
            case 21:
                switch (keyCode) {
                    // Only fire or 5 requests advancing; the flag is left for whatever checks it.
                    case keyFire:
                    case 53:
                        advanceRequested = true;
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                switch (keyCode) {
                    case -7:
                        // Back leaves state 11 only while active, and marks loadStep as -1; fire
                        // or left soft leaves unconditionally and keeps loadStep.
                        if (active) {
                            setState((byte) 7);
                            loadStep = -1;
                        }
                        break;
                    case -6:
                    case keyFire:
                    case 53:
                        setState((byte) 7);
                        break;
                    case -2:
                    case 56:
                        // Clamped rather than wrapped. For example, with 3 labels, down from 2
                        // stays at 2.
                        loadStep = Math.min(loadStep + 1, labels.length - 1);
                        break;
                    case -1:
                    case 50:
                        loadStep = Math.max(loadStep - 1, 0);
                        break;
                    default:
                        break;
                }
                break;
            case 12:
            case 27:
                // Save (12) and load (27) slot selection
                switch (keyCode) {
                    case -7:
                        // Back is ignored once a save has started, so the save cannot be left half
                        // done.
                        if (!saving) {
                            setState(prevState2);
                        }
                        break;
                    case -6:
                    case keyFire:
                    case 53:
                        // Confirming a save only sets saving; the save itself is left to code that
                        // watches the flag.
                        if (state == 12) {
                            saving = true;
                            break;
                        }
                        if (state == 27) {
                            // Loads recordSlot and enters state 1 with loadedFromSave set. A
                            // failed load stays on this screen and shows a message.
                            if (loadSlot(recordSlot, true)) {
                                GameScreen.loadedFromSave = true;
                                setState((byte) 1);
                            } else {
                                showText("无效记录");
                            }
                        }
                        break;
                    case -2:
                    case -1:
                    case 50:
                    case 56:
                        if (!saving) {
                            // Only two slots exist, so any vertical key flips between 0 and 1.
                            recordSlot = (byte) ((recordSlot == 0) ? 1 : 0);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 19:
                // Every key code is forwarded unchanged while this sub-screen is active.
                GameScreen.subScreen.onKey(keyCode);
                break;
            case 25:
                switch (keyCode) {
                    case -6:
                        if (canSkipIntro) {
                            setState((byte) 7);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 29:
                switch (keyCode) {
                    case -7:
                        setState((byte) 28);
                        cursorSlot = 7;
                        break;
                    case -6:
                    case keyFire:
                    case 53:
                        // Status menu rows 0..7 lead to states 33, 30, 31, 32, 47, 55, 34 and 3.
                        // Most rows reset selectedTeam or the target screen's cursor first.
                        switch (menuCursor) {
                            case 0:
                                setState((byte) 33);
                                GameScreen.selectedTeam = 0;
                                break;
                            case 1:
                                setState((byte) 30);
                                bodyCursor = 0;
                                GameScreen.selectedTeam = 0;
                                break;
                            case 2:
                                setState((byte) 31);
                                bagSortMode = 0;
                                // The bag opens on tab 0 with the item bag sorted against
                                // GameScreen.items.
                                sortItems(GameScreen.itemBag, GameScreen.items);
                                break;
                            case 3:
                                setState((byte) 32);
                                skillCursor = 0;
                                scrollOffset = 0;
                                GameScreen.selectedTeam = 0;
                                break;
                            case 4:
                                // Talents need flag 287 and accessories need flag 6; otherwise a
                                // message is shown and the state does not change.
                                if (ScriptState.flags[287] == 0) {
                                    showText("功能尚未开启");
                                    break;
                                }
                                setState((byte) 47);
                                GameScreen.selectedTeam = 0;
                                talentCursor = 0;
                                break;
                            case 5:
                                if (ScriptState.flags[6] == 0) {
                                    showText("功能尚未开启");
                                    break;
                                }
                                setState((byte) 55);
                                focusIndex = 0;
                                break;
                            case 6:
                                setState((byte) 34);
                                viewingRouteList = GameScreen.activeRoutes;
                                routePage = 0;
                                craftAnimFrame = 0;
                                scrollOffset = 0;
                                // Every route list opening guards against a null list before
                                // parsing the first entry's text.
                                if (viewingRouteList != null) {
                                    parseText(GameData.texts[viewingRouteList[craftAnimFrame]][1], mapDescText);
                                }
                                break;
                            case 7:
                                setState((byte) 3);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                    case 56:
                        // Wraps over statCursorSteps.length. For example, with 8 entries, down
                        // from 7 goes to 0.
                        menuCursor = (byte) (menuCursor == statCursorSteps.length - 1 ? 0 : menuCursor + 1);
                        break;
                    case -1:
                    case 50:
                        menuCursor = (byte) (menuCursor == 0 ? statCursorSteps.length - 1 : menuCursor - 1);
                        break;
                    default:
                        break;
                }
                break;
            case 30:
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState((byte) 29);
                        break;
                    case -6:
                    case keyFire:
                    case 53:
                        // Builds equipChoices for the current filter before entering state 40, and
                        // starts that list at the top.
                        buildEquipList(currentEquipFilter());
                        setState((byte) 40);
                        listCursor = 0;
                        scrollOffset = 0;
                        break;
                    case -2:
                    case 56:
                        bodyCursor = (byte) (bodyCursor == 3 ? 0 : bodyCursor + 1);
                        break;
                    case -1:
                    case 50:
                        bodyCursor = (byte) (bodyCursor == 0 ? 3 : bodyCursor - 1);
                        break;
                    case 48:
                        // Key 0 cycles party members with a modulo. For example, with 3 members, 2
                        // goes to 0; the slot cursor then restarts at 0.
                        GameScreen.selectedTeam = (byte) ((GameScreen.selectedTeam + 1) % GameScreen.party.length);
                        bodyCursor = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 31:
                // Bag with four tabs
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState((byte) 29);
                        break;
                    case -6:
                    case keyFire:
                    case 53:
                        switch (bagSortMode) {
                            // Only tab 0 reacts to fire: the first field of the selected itemBag
                            // entry is the item id given to showUseItemDialog.
                            case 0:
                                if (GameScreen.itemBag.size() > 0) {
                                    showUseItemDialog(((short[]) GameScreen.itemBag.elementAt(itemIndex))[0]);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case -4:
                    case 54:
                        // Tabs wrap over 0..3. Tabs 0 and 3 re-sort their bags, while tabs 1 and 2
                        // reset the cursor and scroll offset here.
                        bagSortMode = (byte) (bagSortMode + 1 < 4 ? bagSortMode + 1 : 0);
                        switch (bagSortMode) {
                            case 0:
                                sortItems(GameScreen.itemBag, GameScreen.items);
                                break;
                            case 1:
                            case 2:
                                itemIndex = 0;
                                scrollOffset = 0;
                                break;
                            case 3:
                                sortItems(GameScreen.keyItemBag, GameScreen.keyItems);
                                break;
                            default:
                                break;
                        }
                        resetScroll();
                        break;
                    case -3:
                    case 52:
                        bagSortMode = (byte) (bagSortMode - 1 >= 0 ? bagSortMode - 1 : 3);
                        switch (bagSortMode) {
                            case 0:
                                sortItems(GameScreen.itemBag, GameScreen.items);
                                break;
                            case 1:
                            case 2:
                                itemIndex = 0;
                                scrollOffset = 0;
                                break;
                            case 3:
                                sortItems(GameScreen.keyItemBag, GameScreen.keyItems);
                                break;
                            default:
                                break;
                        }
                        resetScroll();
                        break;
                    case -2:
                    case 56: {
                        int contentSize;
                        // The list length depends on the tab: equipBag for 1, materialBag for 2,
                        // itemList for the sorted tabs 0 and 3.
                        switch (bagSortMode) {
                            case 1:
                                contentSize = GameScreen.equipBag.size();
                                break;
                            case 2:
                                contentSize = GameScreen.materialBag.size();
                                break;
                            default:
                                contentSize = itemList.size();
                                break;
                        }
                        if (itemIndex + 1 < contentSize) {
                            itemIndex++;
                            if (itemIndex >= scrollOffset + 4) {
                                scrollOffset++;
                            }
                            resetScroll();
                        }
                        break;
                    }
                    case -1:
                    case 50:
                        if (itemIndex - 1 >= 0) {
                            itemIndex--;
                            if (itemIndex < scrollOffset) {
                                scrollOffset--;
                            }
                            resetScroll();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 32: {
                int equipCount = 0;
                // A member with no effectList has 0 entries, so down does nothing and fire is
                // skipped.
                if (GameScreen.players[GameScreen.party[GameScreen.selectedTeam]].effectList != null) {
                    equipCount = GameScreen.players[GameScreen.party[GameScreen.selectedTeam]].effectList.length;
                }
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState((byte) 29);
                        break;
                    case -6:
                    case keyFire:
                    case 53: {
                        Unit player = GameScreen.players[GameScreen.party[GameScreen.selectedTeam]];
                        if (player.effectList != null) {
                            selectSkill(player.effectList[skillCursor]);
                        }
                        break;
                    }
                    case -2:
                    case 56:
                        if (skillCursor + 1 < equipCount) {
                            skillCursor++;
                            // The skill list shows 3 rows. For example, moving from 2 to 3 at
                            // offset 0 makes the offset 1.
                            if (skillCursor >= scrollOffset + 3) {
                                scrollOffset++;
                            }
                            resetScroll();
                        }
                        break;
                    case -1:
                    case 50:
                        if (skillCursor - 1 >= 0) {
                            skillCursor--;
                            if (skillCursor < scrollOffset) {
                                scrollOffset--;
                            }
                            resetScroll();
                        }
                        break;
                    case 48:
                        // Changing member restarts the skill list at the top, because the new
                        // member's list can be shorter.
                        GameScreen.selectedTeam = (byte) ((GameScreen.selectedTeam + 1) % GameScreen.party.length);
                        skillCursor = 0;
                        scrollOffset = 0;
                        resetScroll();
                        break;
                    default:
                        break;
                }
                break;
            }
            case 33:
                switch (keyCode) {
                    case -7:
                        setState((byte) 29);
                        break;
                    case 48:
                        GameScreen.selectedTeam = (byte) ((GameScreen.selectedTeam + 1) % GameScreen.party.length);
                        break;
                    default:
                        break;
                }
                break;
            case 34:
                // Route list with two tabs
                switch (keyCode) {
                    case -7:
                        setState((byte) 7);
                        break;
                    case -4:
                    case 54: {
                        // With two tabs, left and right do the same thing. Either one swaps the
                        // list and restarts its cursor and scroll offset at 0.
                        routePage = (byte) ((routePage + 1) % 2);
                        byte[] routes;
                        if (routePage == 0) {
                            routes = GameScreen.activeRoutes;
                        } else {
                            routes = GameScreen.finishedRoutes;
                        }
                        viewingRouteList = routes;
                        craftAnimFrame = 0;
                        scrollOffset = 0;
                        if (viewingRouteList != null) {
                            parseText(GameData.texts[viewingRouteList[craftAnimFrame]][1], mapDescText);
                        }
                        break;
                    }
                    case -3:
                    case 52: {
                        routePage = (byte) ((routePage + 1) % 2);
                        byte[] routes;
                        if (routePage == 0) {
                            routes = GameScreen.activeRoutes;
                        } else {
                            routes = GameScreen.finishedRoutes;
                        }
                        viewingRouteList = routes;
                        craftAnimFrame = 0;
                        scrollOffset = 0;
                        if (viewingRouteList != null) {
                            parseText(GameData.texts[viewingRouteList[craftAnimFrame]][1], mapDescText);
                        }
                        break;
                    }
                    case -2:
                    case 56:
                        if (viewingRouteList == null) {
                            return;
                        }
                        // The cursor stops at the last route. Each move re-parses the newly
                        // highlighted entry into mapDescText.
                        if (craftAnimFrame < viewingRouteList.length - 1) {
                            craftAnimFrame++;
                            if (craftAnimFrame >= scrollOffset + 3) {
                                scrollOffset++;
                            }
                            parseText(GameData.texts[viewingRouteList[craftAnimFrame]][1], mapDescText);
                        }
                        break;
                    case -1:
                    case 50:
                        if (craftAnimFrame > 0) {
                            craftAnimFrame--;
                            if (craftAnimFrame < scrollOffset) {
                                scrollOffset--;
                            }
                            parseText(GameData.texts[viewingRouteList[craftAnimFrame]][1], mapDescText);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 38:
                switch (keyCode) {
                    case -7:
                        setState((byte) 7);
                        break;
                    case -6:
                    case keyFire:
                    case 53:
                        // Confirming fixes the trade item from itemIndex before the quantity
                        // screen (state 39) opens.
                        selectTradeItem(itemIndex);
                        setState((byte) 39);
                        break;
                    case -2:
                    case 56:
                        if (itemIndex + 1 < itemList.size()) {
                            itemIndex++;
                            if (itemIndex >= scrollOffset + 5) {
                                scrollOffset++;
                            }
                            resetScroll();
                        }
                        break;
                    case -1:
                    case 50:
                        if (itemIndex - 1 >= 0) {
                            itemIndex--;
                            if (itemIndex < scrollOffset) {
                                scrollOffset--;
                            }
                            resetScroll();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 39:
                switch (keyCode) {
                    case -7:
                        setState((byte) 38);
                        break;
                    case -6:
                    case keyFire:
                    case 53:
                        // Confirm calls completeTrade with 100 and returns to the trade list; up
                        // and down only raise the adjust flags.
                        completeTrade(100);
                        setState((byte) 38);
                        break;
                    case -2:
                    case 56:
                        decreasePressed = true;
                        break;
                    case -1:
                    case 50:
                        increasePressed = true;
                        break;
                    default:
                        break;
                }
                break;
            case 40:
                switch (keyCode) {
                    case -7:
                        setState((byte) 30);
                        break;
                    case -6:
                    case keyFire:
                    case 53: {
                        // Read before the branch. For row 0 the value is unused, because that row
                        // removes whatever is in bodyCursor's slot.
                        short choice = equipChoices[listCursor];
                        // The first entry removes the equipment from the slot
                        if (listCursor == 0) {
                            GameScreen.players[GameScreen.party[GameScreen.selectedTeam]].unequip(bodyCursor);
                        } else {
                            Unit player = GameScreen.players[GameScreen.party[GameScreen.selectedTeam]];
                            // Other rows look up the chosen equipBag entry by index and equip it
                            // into slot bodyCursor.
                            player.equip((short[]) GameScreen.equipBag.elementAt(choice), bodyCursor);
                        }
                        setState((byte) 30);
                        break;
                    }
                    case -2:
                    case 56:
                        if (listCursor + 1 < equipChoices.length) {
                            listCursor++;
                            if (listCursor >= scrollOffset + 4) {
                                scrollOffset++;
                            }
                        }
                        break;
                    case -1:
                    case 50:
                        if (listCursor - 1 >= 0) {
                            listCursor--;
                            if (listCursor < scrollOffset) {
                                scrollOffset--;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 47:
                // Talent grid, five columns per row
                switch (keyCode) {
                    case -7:
                        setState((byte) 29);
                        break;
                    case -6:
                    case keyFire:
                    case 53:
                        setState((byte) 48);
                        break;
                    case -4:
                    case 54:
                        // Right adds 5 and wraps from the last group. For example, 7 goes to 12
                        // and 12 goes to 2; left is the reverse, so 3 goes to 13.
                        talentCursor = talentCursor >= 10 ? talentCursor - 10 : talentCursor + 5;
                        resetScroll();
                        break;
                    case -3:
                    case 52:
                        talentCursor = talentCursor < 5 ? talentCursor + 10 : talentCursor - 5;
                        resetScroll();
                        break;
                    case -2:
                    case 56:
                        // Down stays inside a group of five. For example, 9 goes to 5 and 6 goes
                        // to 7; up from 5 wraps to 9.
                        talentCursor = talentCursor % 5 == 4 ? talentCursor - 4 : talentCursor + 1;
                        resetScroll();
                        break;
                    case -1:
                    case 50:
                        talentCursor = talentCursor % 5 == 0 ? talentCursor + 4 : talentCursor - 1;
                        resetScroll();
                        break;
                    case 42:
                        // Star opens guide 0 and restarts the grid at cell 0.
                        openGuide(0);
                        guideStep = 1;
                        talentCursor = 0;
                        resetScroll();
                        break;
                    case 48:
                        GameScreen.selectedTeam = (byte) ((GameScreen.selectedTeam + 1) % GameScreen.party.length);
                        talentCursor = 0;
                        resetScroll();
                        break;
                    default:
                        break;
                }
                break;
            case 48:
                switch (keyCode) {
                    case -7:
                        setState((byte) 47);
                        break;
                    case -6:
                    case keyFire:
                    case 53: {
                        Unit player = GameScreen.players[GameScreen.party[GameScreen.selectedTeam]];
                        // Checks run in order: already at maxLevel, then the prerequisite, then
                        // the cost. Every outcome returns to the grid (state 47).
                        if (player.talents[talentCursor][1] == GameScreen.talentDefs[player.talents[talentCursor][0]].maxLevel) {
                            showText("等级已达最大！");
                        } else if (talentCursor % 5 != 0 && GameScreen.talentDefs[player.talents[talentCursor - 1][0]].maxLevel != player.talents[talentCursor - 1][1]) {
                            // The previous talent in the row must be maxed first
                            showText("需要：#B" + GameScreen.talentDefs[player.talents[talentCursor - 1][0]].name
                                    + "#A" + GameScreen.talentDefs[player.talents[talentCursor - 1][0]].maxLevel + "级");
                        } else if (player.potential < talentCursor % 5 + 1) {
                            // The cost is the position within the group plus 1. For example,
                            // talentCursor 7 gives 7 % 5 + 1 = 3 points.
                            showText("潜力点不足！");
                        } else {
                            upgradeTalent(player);
                        }
                        setState((byte) 47);
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 49:
                // Use an item on one member or on the whole party
                switch (keyCode) {
                    case -7:
                        setState((byte) 31);
                        break;
                    case -6:
                    case keyFire:
                    case 53: {
                        switch (temp_item_value) {
                            case 1:
                                // Single target: if that member cannot use the item, the handler
                                // returns before the item is consumed.
                                if (!GameScreen.players[GameScreen.party[menuCounter]].canUseItem(temp_stat_value)) {
                                    showText("#B状态已满！");
                                    return;
                                }
                                GameScreen.players[GameScreen.party[menuCounter]].useItem(temp_stat_value);
                                showText("使用了#B" + GameScreen.items[temp_stat_value].name);
                                break;
                            case 2: {
                                boolean any = false;
                                // Party mode applies the item to everyone who can use it, and
                                // fails with no item consumed only when nobody could.
                                for (int i = 0; i < GameScreen.party.length; i++) {
                                    if (GameScreen.players[GameScreen.party[i]].canUseItem(temp_stat_value)) {
                                        any = true;
                                        GameScreen.players[GameScreen.party[i]].useItem(temp_stat_value);
                                    }
                                }
                                if (!any) {
                                    showText("#B状态已满！");
                                    return;
                                }
                                showText("使用了#B" + GameScreen.items[temp_stat_value].name);
                                break;
                            }
                            default:
                                break;
                        }
                        // One unit is taken only after a successful use. The cursor is then
                        // clamped against the new bag size with a window of 4, passed as index,
                        // offset, size and window.
                        boolean consumed = GameScreen.consumeItem(GameScreen.itemBag, temp_stat_value, 1);
                        int[] list = new int[4];
                        list[0] = itemIndex;
                        list[1] = scrollOffset;
                        list[2] = GameScreen.itemBag.size();
                        list[3] = 4;
                        clampList(list);
                        itemIndex = list[0];
                        scrollOffset = list[1];
                        // The screen returns to the bag only when consumeItem reports success.
                        if (consumed) {
                            setState((byte) 31);
                        }
                        break;
                    }
                    case -4:
                    case 54:
                        if (temp_item_value == 1) {
                            menuCounter = (menuCounter + 1) % GameScreen.party.length;
                        }
                        break;
                    case -3:
                    case 52:
                        if (temp_item_value == 1) {
                            // Adding party.length before subtracting keeps the modulo
                            // non-negative. For example, with 3 members, 0 goes to 2.
                            menuCounter = (menuCounter + GameScreen.party.length - 1) % GameScreen.party.length;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 50:
                // Cast a skill on one member or on the whole party
                switch (keyCode) {
                    case -7:
                        setState((byte) 32);
                        break;
                    case -6:
                    case keyFire:
                    case 53: {
                        Unit attacker = GameScreen.players[GameScreen.party[GameScreen.selectedTeam]];
                        // Integer arithmetic, so the result truncates. For example, a cost of 45
                        // with selectIndex 20 gives 45 * 80 / 100 = 36.
                        int mpCost = GameScreen.skills[temp_stat_value].mpCost * (100 - selectIndex) / 100;
                        if (attacker.mp < mpCost) { showText("#B法力不足！"); return; }
                        switch (temp_item_value) {
                            case 1: {
                                Unit target = GameScreen.players[GameScreen.party[menuCounter]];
                                // A target that cannot be restored returns before MP is spent.
                                if (!target.canRestore(temp_stat_value)) { showText("#B生命已满！"); return; }
                                target.useConsumable(attacker, temp_stat_value);
                                break;
                            }
                            case 2: {
                                boolean any = false;
                                for (int i = 0; i < GameScreen.party.length; i++) {
                                    Unit target = GameScreen.players[GameScreen.party[i]];
                                    if (target.canRestore(temp_stat_value)) {
                                        target.useConsumable(attacker, temp_stat_value);
                                        any = true;
                                    }
                                }
                                if (!any) { showText("#B生命已满！"); return; }
                                break;
                            }
                            default:
                                break;
                        }
                        // MP is deducted once per cast, even when party mode restored several
                        // members.
                        attacker.mp -= mpCost;
                        break;
                    }
                    case -4:
                    case 54:
                        if (temp_item_value == 1) {
                            menuCounter = (menuCounter + 1) % GameScreen.party.length;
                        }
                        break;
                    case -3:
                    case 52:
                        if (temp_item_value == 1) {
                            menuCounter = (menuCounter + GameScreen.party.length - 1) % GameScreen.party.length;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 51:
                // Embedding screen
                switch (keyCode) {
                    case -7:
                        // While charging, the back key cannot leave the embed screen.
                        if (!charging) {
                            setState((byte) 7);
                        }
                        break;
                    case -6:
                    case keyFire:
                    case 53:
                        switch (commandMode) {
                            case 0:
                                setState((byte) 53);
                                itemIndex = 0;
                                bagSortMode = 1;
                                scrollOffset = 0;
                                break;
                            case 1: {
                                setState((byte) 54);
                                itemIndex = 0;
                                bagSortMode = 1;
                                scrollOffset = 0;
                                // With no equipment chosen, the soul list is built for category
                                // -1; otherwise it uses the chosen equipment's category.
                                if (hoverIndex == -1) {
                                    routeIds = listSoulsFor(-1);
                                    break;
                                }
                                short[] equip = (short[]) GameScreen.equipBag.elementAt(hoverIndex);
                                routeIds = listSoulsFor(GameScreen.equips[equip[0]].category);
                                break;
                            }
                            case 2:
                                if (charging) {
                                    // Release charge: the closer to 60, the better the result
                                    charging = false;
                                    // The distance from 60 is capped at 40 and scales staminaCost.
                                    // For example, chargeTime 75 gives 15 * staminaCost / 100.
                                    int offset = Math.abs(chargeTime - 60);
                                    short[] soul = (short[]) GameScreen.materialBag.elementAt(hoverTarget);
                                    equipItem((short[]) GameScreen.equipBag.elementAt(hoverIndex), soul,
                                            Math.min(40, offset) * ItemStats.staminaCost(soul[3], soul[2]) / 100);
                                    // chargeTime is cleared after each release, so the next charge
                                    // starts from 0.
                                    chargeTime = 0;
                                    break;
                                }
                                // Both an equipment and a soul must be chosen. The price is the
                                // sum of a quality-based price and a soul-based cost.
                                if (hoverIndex >= 0 && hoverTarget >= 0) {
                                    short[] soul = (short[]) GameScreen.materialBag.elementAt(hoverTarget);
                                    short[] equip = (short[]) GameScreen.equipBag.elementAt(hoverIndex);
                                    this.costGold = SpriteData.embedPrice[GameScreen.equips[equip[0]].quality]
                                            + ItemStats.embedCost[soul[3]];
                                    setState((byte) 52);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case -4:
                    case -3:
                    case 52:
                    case 54:
                        if (!charging) {
                            // From mode 2 this goes to 1, because (2 + 1) % 2 is 1.
                            commandMode = (commandMode + 1) % 2;
                        }
                        break;
                    case -2:
                    case 56:
                        if (!charging) {
                            commandMode = 2;
                        }
                        break;
                    case -1:
                    case 50:
                        if (!charging) {
                            commandMode = 0;
                        }
                        break;
                    case 42:
                        if (!charging) {
                            // Before opening guide 5, star clears the embed selection and re-sorts
                            // the bags, since hoverIndex and hoverTarget are bag positions.
                            clearEmbedSelection();
                            GameScreen.sortBags();
                            openGuide(5);
                            guideStep = 10;
                            commandMode = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 52:
                switch (keyCode) {
                    case -7:
                        setState((byte) 51);
                        break;
                    case -6:
                    case keyFire:
                    case 53: {
                        // No charge starts if gold is short. In this handler, the gold is only
                        // compared, not deducted.
                        if (this.costGold > GameScreen.gold) {
                            showNotEnoughGold();
                            break;
                        }
                        short[] equip = (short[]) GameScreen.equipBag.elementAt(hoverIndex);
                        charging = true;
                        // Max charge scales with equipment quality
                        barMax = (new byte[]{1, 1, 2, 2, 4})[GameScreen.equips[equip[0]].quality];
                        setState((byte) 51);
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 53:
                switch (keyCode) {
                    case -7:
                        setState((byte) 51);
                        break;
                    case -6:
                    case keyFire:
                    case 53:
                        // With an empty equipBag nothing is chosen, but the screen still returns
                        // to state 51.
                        if (GameScreen.equipBag.size() != 0) {
                            hoverIndex = itemIndex;
                            if (hoverTarget != -1) {
                                short[] e = (short[]) GameScreen.equipBag.elementAt(hoverIndex);
                                short[] s = (short[]) GameScreen.materialBag.elementAt(hoverTarget);
                                // Drop the chosen soul if it does not fit the new equipment
                                if (!matchesCategory(GameScreen.equips[e[0]].category, GameScreen.souls[s[0]].category)) {
                                    hoverTarget = -1;
                                }
                            }
                        }
                        setState((byte) 51);
                        break;
                    case -2:
                    case 56: {
                        int count = GameScreen.equipBag.size();
                        if (itemIndex + 1 < count) {
                            itemIndex++;
                            if (itemIndex >= scrollOffset + 4) {
                                scrollOffset++;
                            }
                        }
                        resetScroll();
                        break;
                    }
                    case -1:
                    case 50:
                        if (itemIndex - 1 >= 0) {
                            itemIndex--;
                            if (itemIndex < scrollOffset) {
                                scrollOffset--;
                            }
                        }
                        resetScroll();
                        break;
                    default:
                        break;
                }
                break;
            case 54:
                switch (keyCode) {
                    case -7:
                        setState((byte) 51);
                        break;
                    case -6:
                    case keyFire:
                    case 53:
                        if (routeIds != null) {
                            // Confirm stores the selected entry's materialBag index as the chosen
                            // soul. A null list leaves hoverTarget unchanged.
                            hoverTarget = routeIds[itemIndex];
                        }
                        setState((byte) 51);
                        break;
                    case -2:
                    case 56: {
                        if (routeIds == null) {
                            return;
                        }
                        int count2 = routeIds.length;
                        if (itemIndex + 1 < count2) {
                            itemIndex++;
                            if (itemIndex >= scrollOffset + 4) {
                                scrollOffset++;
                            }
                        }
                        resetScroll();
                        break;
                    }
                    case -1:
                    case 50:
                        if (itemIndex - 1 >= 0) {
                            itemIndex--;
                            if (itemIndex < scrollOffset) {
                                scrollOffset--;
                            }
                        }
                        resetScroll();
                        break;
                    default:
                        break;
                }
                break;
            case 55:
                // Accessory slots: 0 up, 1 left, 2 right, 3 down
                switch (keyCode) {
                    case -7:
                        setState((byte) 29);
                        break;
                    case -6:
                    case keyFire:
                    case 53:
                        // Slots 0 and 3 open the accessory list straight away. Slots 1 and 2 need
                        // flag 287, and they open a purchase screen while hasRemaining(1) is true.
                        if (focusIndex != 1 && focusIndex != 2) {
                            setState((byte) 56);
                            selectedSlot = 0;
                            scrollOffset = 0;
                            break;
                        }
                        if (ScriptState.flags[287] == 1) {
                            if (PurchaseScreen.hasRemaining(1)) {
                                showScreen(1);
                            } else {
                                setState((byte) 56);
                                selectedSlot = 0;
                                scrollOffset = 0;
                            }
                        }
                        break;
                    case -4:
                    case 54:
                        // Each direction jumps straight to one fixed slot, and cursorPhase
                        // restarts only when the slot actually changes.
                        if (focusIndex != 2) {
                            focusIndex = 2;
                            cursorPhase = 0;
                        }
                        resetScroll();
                        break;
                    case -3:
                    case 52:
                        if (focusIndex != 1) {
                            focusIndex = 1;
                            cursorPhase = 0;
                        }
                        resetScroll();
                        break;
                    case -2:
                    case 56:
                        if (focusIndex != 3) {
                            focusIndex = 3;
                            cursorPhase = 0;
                        }
                        resetScroll();
                        break;
                    case -1:
                    case 50:
                        if (focusIndex != 0) {
                            focusIndex = 0;
                            cursorPhase = 0;
                        }
                        resetScroll();
                        break;
                    case 42:
                        // Star opens guide 1 and moves focus back to slot 0.
                        openGuide(1);
                        guideStep = 1;
                        focusIndex = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 56:
                switch (keyCode) {
                    case -7:
                        setState((byte) 55);
                        break;
                    case -6:
                    case keyFire:
                    case 53:
                        // Row 0 clears the slot
                        if (selectedSlot == 0) {
                            ItemTable.unequipSlot(focusIndex);
                            setState((byte) 55);
                            break;
                        }
                        // Row n equips accessory n-1 into the focused slot. The screen stays open
                        // when equipAccessory returns false.
                        if (ItemTable.equipAccessory(selectedSlot - 1, focusIndex)) {
                            setState((byte) 55);
                        }
                        break;
                    case -2:
                    case 56:
                        // The upper bound includes the extra clear row. For example, with 5
                        // accessory states, the rows are 0..5.
                        if (selectedSlot + 1 < ItemTable.slotStates.length + 1) {
                            selectedSlot++;
                            if (selectedSlot >= scrollOffset + 4) {
                                scrollOffset++;
                            }
                        }
                        resetScroll();
                        break;
                    case -1:
                    case 50:
                        if (selectedSlot - 1 >= 0) {
                            selectedSlot--;
                            if (selectedSlot < scrollOffset) {
                                scrollOffset--;
                            }
                        }
                        resetScroll();
                        break;
                    default:
                        break;
                }
                break;
            case 57:
                switch (keyCode) {
                    case -7:
                        setState((byte) 7);
                        break;
                    case -6:
                    case keyFire:
                    case 53:
                        // An empty list ignores confirm. Otherwise the entry is selected and the
                        // adjust screen (state 59) opens.
                        if (itemList.size() > 0) {
                            selectItem(itemIndex);
                            setState((byte) 59);
                        }
                        break;
                    case -2:
                    case 56:
                        if (itemIndex + 1 < itemList.size()) {
                            itemIndex++;
                            if (itemIndex >= scrollOffset + 5) {
                                scrollOffset++;
                            }
                            resetScroll();
                        }
                        break;
                    case -1:
                    case 50:
                        if (itemIndex - 1 >= 0) {
                            itemIndex--;
                            if (itemIndex < scrollOffset) {
                                scrollOffset--;
                            }
                            resetScroll();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 59:
                switch (keyCode) {
                    case -7:
                        setState((byte) 57);
                        break;
                    case -6:
                    case keyFire:
                    case 53:
                        // Confirm is handed to confirmSelection, which decides the next state; up
                        // and down only raise the adjust flags.
                        confirmSelection();
                        break;
                    case -2:
                    case 56:
                        decreasePressed = true;
                        break;
                    case -1:
                    case 50:
                        increasePressed = true;
                        break;
                    default:
                        break;
                }
                break;
            case 60:
                // Material synthesis list
                switch (keyCode) {
                    case -7:
                        setState((byte) 7);
                        break;
                    case -6:
                    case keyFire:
                    case 53:
                        if (GameScreen.materialBag.size() > 0) {
                            short[] mat = (short[]) GameScreen.materialBag.elementAt(itemIndex);
                            // Materials are checked in order: level (mat[2]) already 2, then fewer
                            // than 3 units (mat[1]), and only then is a price set.
                            if (mat[2] >= 2) {
                                showText("已达最高级！");
                            } else if (mat[1] < 3) {
                                showText("需要数量：#B3");
                            } else {
                                int[] costs = {50, 100, 300};
                                // The base price is picked by mat[3] from 50, 100, 300 and tripled
                                // when difficulty is not 0. For example, mat[3] = 2 at difficulty
                                // 1 costs 900.
                                this.costGold = ((difficulty == 0) ? 1 : 3) * costs[mat[3]];
                                setState((byte) 61);
                            }
                        }
                        break;
                    case -2:
                    case 56:
                        if (itemIndex + 1 < GameScreen.materialBag.size()) {
                            itemIndex++;
                            if (itemIndex >= scrollOffset + 4) {
                                scrollOffset++;
                            }
                            resetScroll();
                        }
                        break;
                    case -1:
                    case 50:
                        if (itemIndex - 1 >= 0) {
                            itemIndex--;
                            if (itemIndex < scrollOffset) {
                                scrollOffset--;
                            }
                            resetScroll();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 61:
                switch (keyCode) {
                    case -7:
                        setState((byte) 60);
                        break;
                    case -6:
                    case keyFire:
                    case 53: {
                        if (GameScreen.gold < this.costGold) { showNotEnoughGold(); return; }
                        // Gold is deducted before the roll, so a failed synthesis still costs the
                        // full price.
                        GameScreen.gold -= this.costGold;
                        // Outside difficulty 1 synthesis succeeds only half of the time
                        if (difficulty != 1 && !Rng.chance(50)) {
                            showText("合成#B失败");
                        } else {
                            short[] mat = (short[]) GameScreen.materialBag.elementAt(itemIndex);
                            // The success path adds one unit of the same material one level
                            // higher, keeping mat[3].
                            GameScreen.addMaterial(mat[0], mat[2] + 1, mat[3], 1, false);
                            showText("合成#G成功");
                        }
                        // Three units are consumed whether the roll succeeded or failed. The
                        // cursor is then clamped to the new bag size with a window of 4.
                        GameScreen.consumeMaterial(itemIndex, 3);
                        int[] list = new int[4];
                        list[0] = itemIndex;
                        list[1] = scrollOffset;
                        list[2] = GameScreen.materialBag.size();
                        list[3] = 4;
                        clampList(list);
                        itemIndex = list[0];
                        scrollOffset = list[1];
                        setState((byte) 60);
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 62:
                switch (keyCode) {
                    case -7:
                        setState((byte) 56);
                        break;
                    case -6:
                        // Only the left soft key confirms here; fire and key 5 are ignored.
                        confirmEquip();
                        break;
                    default:
                        break;
                }
                break;
            case 99:
                // Every key code is passed unchanged to the purchase screen.
                battleScreen.onKeyPressed(keyCode);
                break;
            case 115:
                switch (keyCode) {
                    case -7:
                        setState((byte) 2);
                        break;
                    case -6:
                        // The left soft key passes the highlighted moreGames index to the MIDlet's
                        // openGame.
                        GameMIDlet.instance.openGame(counter);
                        break;
                    case -4:
                    case 54:
                        marqueeOffset = 0;
                        // Wraps over the moreGames list, and the marquee restarts on each move.
                        counter = (counter == moreGames.length - 1) ? 0 : counter + 1;
                        break;
                    case -3:
                    case 52:
                        marqueeOffset = 0;
                        counter = (counter == 0) ? moreGames.length - 1 : counter - 1;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

}
