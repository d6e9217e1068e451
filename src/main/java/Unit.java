/**
 * 单位实体类 - 游戏中所有可战斗角色（玩家/怪物/魂之化身）的核心类
 * 管理角色的属性、装备、技能、状态效果、动画帧、战斗逻辑等全部数据与行为
 */
public final class Unit {
    // 动作状态
    public static final byte PHASE_IDLE = 0; // 待机状态
    public static final byte PHASE_WALK = 1;
    public static final byte PHASE_DAMAGED = 2; // 受到伤害
    public static final byte PHASE_DOWN = 4; // 倒下状态
    public static final byte PHASE_CAST = 5;
    public static final byte PHASE_DASH = 6;
    public static final byte PHASE_DODGE = 7; // 回避状态
    public static final byte PHASE_FALL = 8;
    public static final byte PHASE_SPIN = 9;
    public static final byte PHASE_JUMP = 10;
    public static final byte PHASE_LUNGE = 11;
    public static final byte PHASE_GUARD = 12;
    public static final byte PHASE_BURST = 13;
    public static final byte PHASE_RECOVER = 14;
    public static final byte PHASE_SHIELD = 15;
    public static final byte PHASE_DEAD = 16;
    /**
     * Holds the phase whose branch updatePhase runs. update copies nextPhase into it at the start
     * of each tick and resets frameIndex to 0 when they differ.
     */
    byte phase; // 当前状态
    int posX; // X坐标
    int posY; // Y坐标

    /**
     * Per-frame movement table: row 0 holds x steps and row 1 holds y steps. It is indexed by
     * frameIndex or by a fixed index, depending on the phase. When it is null, the unit does not
     * move.
     */
    short[][] offsets;
    boolean flipped; // X水平翻转
    /**
     * Index into the current animation row GameData.animations[typeId][row]. draw skips units with
     * typeId above 2 while this is negative.
     */
    int frameIndex;

    /**
     * Sprite index per frame. Only advanceFrame reads it.
     */
    byte[] frameCodes; // 动作帧精灵索引表
    int drawX; // 实际绘制X坐标
    int drawY; // 实际绘制Y坐标

    int homeX; // 初始位置X
    int homeY; // 初始位置Y
    short targetX; // 目标位置X
    short targetY; // 目标位置Y
    /**
     * Written from column 0 of the current frame entry by loadFrameStats, or from frameCodes by
     * advanceFrame, and passed to Painter.drawSprite.
     */
    byte spriteId; // 当前动画帧精灵
    /**
     * The phase requested by changePhase. It becomes phase at the start of the next update.
     */
    byte nextPhase; // 下一动作状态
    /**
     * Step counter for the shake in DAMAGED for typeId above 2. It runs 0 to 8 and then wraps back
     * to 0.
     */
    byte offsetIndex; // 位移表索引
    // 等级上限
    static byte maxLevel = 60;

    /**
     * Row index into the GameData fighter tables. Types 0 to 2 also get their stats from the
     * calcBase formulas through loadSkillRows.
     */
    byte unitType; // 单位类型
    String displayName;

    // 等级与生存属性
    byte level = 1; // 当前等级
    int experience;
    /**
     * The threshold from calcLevelExp for the current level. nextTurn and advanceLevel subtract it
     * from experience.
     */
    int nextLevelExp;
    int hp; // 当前HP
    int hpMax; // HP上限
    int mp; // 当前MP
    int mpMax; // MP上限

    // 具体能力
    short attack; // 物理攻击
    short defense; // 物防
    /**
     * For types below 3, this is derived from defense by recalcDamageReduction. For other types,
     * it comes straight from fighterStats column 7.
     */
    short damageReduction;
    byte critRate; // 命中率
    byte dodgeRate; // 回避率
    /**
     * These byte stats are summed from equipment shorts with compound assignment, which narrows
     * without a check. A total above 127 wraps to a negative value.
     */
    byte hpRecovery;
    byte lifeDrainPercent;
    byte mpRecovery;
    byte reflectPercent;
    byte resistRate;
    byte magicCritRate;
    byte initiative;
    /**
     * Taken from fighterStats column 4 in setUnitType. It is separate from experience.
     */
    int exp;

    public static final byte SLOT_WEAPON = 0; // 武器栏
    public static final byte SLOT_ARMOR = 1; // 服装栏
    public static final byte SLOT_RING = 2; // 戒指栏
    public static final byte SLOT_CHARM = 3; // 饰品栏
    /**
     * Four equipment slots of 7 shorts each. Column 0 is the item id, and -1 means empty. The
     * recalc methods read the other columns by slot. Weapon: 1 attack, 2 crit, 3 HP regen, 4 MP
     * regen, 5 life drain. Armor: 1 defense, 2 dodge, 3 hpMax, 4 mpMax, 5 reflect. Ring and charm:
     * 1 attack, 2 defense, 3 crit, 4 dodge, 5 resist.
     */
    short[][] slotData;

    static final byte KIND_0 = 0;
    static final byte KIND_1 = 1;
    static final byte KIND_2 = 2;
    static final byte KIND_3 = 3;
    static final byte KIND_4 = 4;
    static final byte KIND_5 = 5;
    /**
     * Rows of [id, 0, -1, 0] appended by learnSkill. useConsumable reads column 3 as a percent
     * bonus. The field is null rather than zero-length when empty.
     */
    byte[][] skillList;
    /**
     * A private copy of GameData.fighterSkills[type], made in setUnitType.
     */
    byte[] actionCodes;
    public static final byte STATUS_0 = 0;
    public static final byte STATUS_1 = 1;
    public static final byte STATUS_2 = 2;
    public static final byte STATUS_3 = 3;
    public static final byte STATUS_4 = 4;
    public static final byte STATUS_5 = 5;
    public static final byte STATUS_6 = 6;

    public static final byte TRAIT_0 = 0;
    public static final byte TRAIT_1 = 1;
    public static final byte TRAIT_2 = 2;
    public static final byte TRAIT_3 = 3;
    public static final byte TRAIT_4 = 4;
    public static final byte TRAIT_5 = 5;
    public static final byte TRAIT_6 = 6;

    // 状态效果表：[i][0] 非0表示生效，[i][1] 为效果数值
    short[][] statusTimers = new short[][]{new short[2], new short[2], new short[2], new short[2], new short[2], new short[2], new short[2]};

    /**
     * The battle screen that receives onActionEnd and specialDone at the end of some phases.
     */
    public GameScreen world;
    /**
     * CAST effects for typeId 1 and 31 are placed at this unit's position. It must be set before
     * those units cast.
     */
    Unit owner;
    byte spare = 0;
    /**
     * When false, draw returns at once.
     */
    boolean active = true; // 存在标记
    /**
     * Counts drawStatusIcons calls. Every 20 calls it moves iconSlot on to the next active status.
     */
    byte iconTimer; // 状态图标切换计数
    byte iconSlot; // 当前显示的状态图标

    /**
     * Set by the end of DASH and by returnHome. The next update moves the unit back to homeX and
     * homeY, then clears the flag.
     */
    boolean forceReset;
    byte drawOffsetX; // 绘制偏移X
    byte drawOffsetY; // 绘制偏移Y
    /**
     * Counts down the updates left on the current frame. loadFrameStats reloads it from column 2
     * of the frame entry whenever it is at or below 0.
     */
    byte holdFrames = 0; // 当前帧剩余停留时间
    byte pendingFlag;
    /**
     * Passed to drawSprite as the mirror flag. In DASH, FALL, SPIN, JUMP, LUNGE, BURST and
     * RECOVER, it also sets the sign of x movement.
     */
    byte mirrorFlag; // 镜像绘制标记

    /**
     * slotData rows start as zeros, not -1, until setUnitType marks them empty. skillRows stays
     * null until loadSkillRows runs. recalcAllStats, and every path that calls it, needs skillRows
     * to be allocated.
     */
    public Unit(GameScreen screen) {
        slotData = new short[4][7];
        skillList = null;
        talentPoints = 0;
        this.world = screen;
    }

    /**
     * setOwner 设置关联单位
     */
    public void setOwner(Unit unit) {
        owner = unit;
    }

    /**
     * loadSkillRows 初始化等级与技能表
     */
    private void loadSkillRows(byte type) {
        level = 1;
        experience = 0;
        nextLevelExp = calcLevelExp(type, level);
        skillList = null;
        talentPoints = 1;
        skillRows = new byte[15][2];
        for (int i = 0; i < skillRows.length; i++) {
            skillRows[i][0] = GameData.unitSkills[type][i];
        }
        recalcAllStats(); // 重新计算属性
        hp = hpMax;
        mp = mpMax;
    }

    /**
     * setUnitType 类型数据设置（类型3以上为非玩家角色）
     */
    public void setUnitType(byte type, boolean soulAvatar) { // type=类型; soulAvatar=魂之化身
        unitType = type;
        displayName = soulAvatar ? "魂之化身" : GameData.fighterNames[type];
        // When the table has no entry, actionCodes keeps whatever it held before.
        if (GameData.fighterSkills[type] == null) {
            // 无数据
        } else {
            actionCodes = new byte[GameData.fighterSkills[type].length];
            for (int i = 0; i < actionCodes.length; i++) {
                actionCodes[i] = GameData.fighterSkills[type][i];
            }
        }
        aiMode = (byte) GameData.fighterStats[type][0];
        typeId = (byte) GameData.fighterStats[type][1]; // 动画帧表索引
        level = (byte) GameData.fighterStats[type][2];
        hpMax = GameData.fighterMaxHp[type] * (soulAvatar ? 2 : 1);
        experience = GameData.fighterStats[type][3] * (soulAvatar ? 2 : 1);
        exp = GameData.fighterStats[type][4];
        attack = (short) (GameData.fighterStats[type][5] * (soulAvatar ? 3 : 2) / 2); // 攻击力
        initiative = (byte) GameData.fighterStats[type][6];
        damageReduction = (byte) GameData.fighterStats[type][7];
        hpRecovery = (byte) GameData.fighterStats[type][8];
        mpRecovery = (byte) GameData.fighterStats[type][9];
        reflectPercent = (byte) GameData.fighterStats[type][10];
        lifeDrainPercent = (byte) GameData.fighterStats[type][11];
        resistRate = (byte) GameData.fighterStats[type][12];
        // Non-player types (above 2) below level 5 get 0 dodge and 0 crit. Every other unit starts
        // at 5.
        dodgeRate = (byte) ((type > 2 && level < 5) ? 0 : 5);
        critRate = (byte) ((type > 2 && level < 5) ? 0 : 5);
        magicCritRate = 0;
        frameIndex = 0;
        // If the unit is currently in DOWN, this request is ignored and only the frame counters
        // reset.
        changePhase(PHASE_IDLE);
        initFlag = 1;
        hp = hpMax;
        // Resolved from "f" plus typeId. A result of -1 makes draw skip the unit.
        spriteKey = GameScreen.findImageIndex("f" + typeId);
        // Only column 0 is set to -1. The recalc methods check column 0 before reading the bonus
        // columns, so the old values are not applied.
        for (int i = 0; i < slotData.length; i++) {
            slotData[i][0] = -1; // 装备栏置空
        }
        if (type < 3) {
            loadSkillRows(type);
            recalcDamageReduction();
        }
        // frameOffset is 1 for typeId 2, 39 for 5, 40 for 31, and 0 otherwise.
        frameOffset = 0;
        if (typeId == 2) {
            frameOffset = 1;
        }
        if (typeId == 5) {
            frameOffset = 39;
        }
        if (typeId == 31) {
            frameOffset = 40;
        }
    }

    /**
     * spawn 位置坐标设置
     */
    public void spawn(int x, int y) {
        this.posX = x;
        homeX = x;
        this.posY = y;
        homeY = y;
        initFlag = 1;
        phase = PHASE_IDLE;
        nextPhase = PHASE_IDLE;
        frameIndex = 0;
        clearStatusTimers();
        flipped = side == 0;
    }

    /**
     * clearStatusTimers 清除全部状态效果
     */
    public void clearStatusTimers() {
        for (int i = 0; i < statusTimers.length; i++) {
            for (int j = 0; j < statusTimers[i].length; j++) {
                statusTimers[i][j] = 0;
            }
        }
    }

    /**
     * nextTurn 等级加一
     */
    public void nextTurn() {
        // Raises level by one. For example, experience 150 with nextLevelExp 120 leaves 30 carried
        // over. The threshold subtracted is the old level's, because nextLevelExp is recomputed
        // only afterwards. Each call adds one talent point.
        level++;
        recalcAllStats();
        hp = hpMax;
        mp = mpMax;
        experience = Math.max(0, experience - nextLevelExp);
        if (level >= maxLevel) {
            experience = 0;
        }
        nextLevelExp = calcLevelExp(unitType, level);
        talentPoints++;
    }

    /**
     * advanceLevel 等级提升（最多到60级）
     */
    public void advanceLevel() {
        if (level <= 57) {
            level = (byte) (level + 3);
            talentPoints = (short) (talentPoints + 3);
        } else if (level == 58) {
            level = (byte) (level + 2);
            talentPoints = (short) (talentPoints + 2);
        } else if (level == 59) {
            level = (byte) (level + 1);
            talentPoints = (short) (talentPoints + 1);
        }
        recalcAllStats(); // 重新计算属性
        hp = hpMax;
        mp = mpMax;
        experience = Math.max(0, experience - nextLevelExp);
        if (level >= maxLevel) {
            experience = 0;
        }
        nextLevelExp = calcLevelExp(unitType, level);
    }

    /**
     * setLevel 直接设置等级
     */
    void setLevel(int lvl) {
        // The int is cast to byte, so values above 127 wrap.
        level = (byte) lvl;
        recalcAllStats();
        hp = hpMax;
        mp = mpMax;
        nextLevelExp = calcLevelExp(unitType, level);
        // talentPoints is set equal to the level instead of being incremented.
        talentPoints = level;
    }

    /**
     * learnSkill 新增效果
     */
    public void learnSkill(byte id) {
        // The first skill creates a one-row table. Later calls copy the rows into an array one
        // longer, so the same id can appear more than once.
        if (skillList == null) {
            skillList = new byte[1][4];
            skillList[0][0] = id;
            skillList[0][1] = 0;
            skillList[0][2] = -1;
            skillList[0][3] = 0;
        } else {
            byte[][] grown = new byte[skillList.length + 1][4];
            System.arraycopy(skillList, 0, grown, 0, skillList.length);
            grown[skillList.length][0] = id;
            grown[skillList.length][1] = 0;
            grown[skillList.length][2] = -1;
            grown[skillList.length][3] = 0;
            skillList = grown;
        }
    }

    /**
     * clearSkills 清空效果列表
     */
    public void clearSkills() {
        skillList = null;
    }

    /**
     * removeSkill 移除效果
     */
    public void removeSkill(byte id) {
        if (skillList == null) {
            return;
        }
        // Counts every row with a matching id first, so the new array can be sized exactly. All
        // duplicates are then removed together.
        int found = 0;
        for (int i = 0; i < skillList.length; i++) {
            if (id == skillList[i][0]) {
                found++;
            }
        }
        if (found > 0) {
            // When every row matches, the table goes back to null, keeping null as the only empty
            // form.
            if (skillList.length == found) {
                skillList = null;
            } else {
                byte[][] kept = new byte[skillList.length - found][4];
                int j = 0;
                for (int i = 0; i < skillList.length; i++) {
                    if (id != skillList[i][0]) {
                        kept[j][0] = skillList[i][0];
                        kept[j][1] = skillList[i][1];
                        kept[j][2] = skillList[i][2];
                        kept[j][3] = skillList[i][3];
                        j++;
                    }
                }
                skillList = kept;
            }
        }
    }

    /**
     * draw 战斗单位绘制
     */
    public void draw(int depthOffset) {
        if (!active) {
            return;
        }
        if (spriteKey == -1 || (typeId > 2 && frameIndex < 0)) {
            return;
        }
        drawStatusIcons(GameData.cursorOffsets[typeId]);
        // The depth is posY plus 30 plus the caller's offset. Every part drawn here shares this
        // depth.
        int depth = posY + 30 + depthOffset;
        Painter.drawSprite(spriteKey, GameData.fxIndices[typeId], GameData.fxRects[typeId], drawX + drawOffsetX, drawY + drawOffsetY, spriteId, (mirrorFlag != 0), depth);
        // 阴影
        world.drawEllipse(posX + GameData.cursorOffsets[typeId][2] * (flipped ? 1 : -1), posY, GameData.cursorOffsets[typeId][3], (GameMIDlet.frameCount % 6) / 3 == 0 ? 6 : 8, 2039583, 30);
        if (ItemTable.item20Active && (side == 0)) {
            Painter.drawBar((byte) 1, posX - 15, posY + 3, (hp * 30) / hpMax, 5, true, 20, 16711680, depth); // 血条
            Painter.drawBar((byte) 1, posX - 15, posY + 3, 29, 4, false, 20, 0, depth); // 血条边框
        }
    }

    /**
     * False while status slot 1 or 2 is active. receiveHit only allows a dodge when this is true.
     */
    boolean canAct() {
        return (statusTimers[1][0] == 0) && (statusTimers[2][0] == 0);
    }

    /**
     * drawStatusIcons 状态效果图标绘制，轮流显示生效中的状态
     */
    void drawStatusIcons(byte[] cursorOffset) {
        // A unit at zero HP draws no status icon, and iconTimer does not advance.
        if (hp <= 0) { // 倒下角色
            return;
        }
        // If the shown slot has become inactive, the search moves forward to the next active slot,
        // wrapping around. If none are active, iconSlot stays unchanged.
        if (statusTimers[iconSlot][0] == 0) {
            for (byte step = 1; step < statusTimers.length; step++) {
                byte slot = (byte) ((iconSlot + step) % statusTimers.length);
                if (statusTimers[slot][0] != 0) {
                    iconSlot = slot;
                    break;
                }
            }
        }
        // cursorOffset[0] is mirrored with the facing. cursorOffset[1] plus 7 gives how far above
        // posY the icons sit.
        int iconOffsetX = (flipped ? -cursorOffset[0] : cursorOffset[0]);
        int iconRise = cursorOffset[1] + 5 + 2;
        int frame = 0;
        // Only the slot equal to iconSlot draws. Each slot has its own image and frame cycle taken
        // from GameMIDlet.frameCount. Slot 3 has no branch, so nothing is drawn while iconSlot
        // rests on it.
        if ((statusTimers[0][0] != 0) && (iconSlot == 0)) {
            Painter.drawRegion(315, posX - 14 + iconOffsetX, posY - iconRise, (GameMIDlet.frameCount % 4) * 28, 0, 28, 28, 36, (byte) 0, posY + 31);
        }
        if ((statusTimers[1][0] != 0) && (iconSlot == 1)) {
            // The frame cycles through 0 to 5 but is drawn only for 0 to 3, so this icon blinks
            // off for two of every six frames.
            frame = GameMIDlet.frameCount % 6;
            if (frame < 4) { // 4帧
                Painter.drawRegion(316, posX + 4 + iconOffsetX, posY - iconRise, frame * 10, 0, 10, 13, 36, (byte) 0, posY + 31);
            }
        }
        if ((statusTimers[2][0] != 0) && (iconSlot == 2)) {
            Painter.drawRegion(317, posX - 18 + iconOffsetX, posY + 8 - iconRise, 0, (GameMIDlet.frameCount % 3) * 19, 35, 19, 36, (byte) 0, posY + 31);
        }
        if ((statusTimers[4][0] != 0) && (iconSlot == 4)) {
            frame = ((GameMIDlet.frameCount % 4) / 2);
            Painter.drawRegion(318, posX - 8 + iconOffsetX, posY - iconRise, 17 * frame, 0, 17, 17, 36, (byte) 0, posY + 31);
        }
        if ((statusTimers[5][0] != 0) && (iconSlot == 5)) {
            // A positive value in slot 5 draws one image pair. Zero or a negative value draws the
            // other pair.
            if (statusTimers[5][1] > 0) {
                Painter.drawRegion(22, posX - 8 + iconOffsetX, posY - iconRise, (GameMIDlet.frameCount % 3) * 15, 0, 15, 22, 36, (byte) 0, posY + 31);
                Painter.drawRegion(335, posX + 8 + iconOffsetX, posY - iconRise, (GameMIDlet.frameCount % 5) * 5, 0, 5, 7, 36, (byte) 0, posY + 31);
            } else {
                Painter.drawImage(23, posX - 4 + iconOffsetX, posY - iconRise, 36, (byte) 0, posY + 31);
                Painter.drawRegion(107, posX + 4 + iconOffsetX, posY - iconRise, (GameMIDlet.frameCount % 5) * 5, 0, 5, 7, 36, (byte) 0, posY + 31);
            }
        }
        if ((statusTimers[6][0] != 0) && (iconSlot == 6)) {
            // Slot 6 follows the same rule, choosing its pair by the sign of its value.
            if (statusTimers[6][1] > 0) {
                Painter.drawRegion(103, posX - 10 + iconOffsetX, posY - iconRise, (GameMIDlet.frameCount % 4) * 19, 0, 19, 23, 36, (byte) 0, posY + 31);
                Painter.drawRegion(335, posX + 10 + iconOffsetX, posY - iconRise, (GameMIDlet.frameCount % 5) * 5, 0, 5, 7, 36, (byte) 0, posY + 31);
            } else {
                Painter.drawImage(104, posX - 6 + iconOffsetX, posY - iconRise, 36, (byte) 0, posY + 31);
                Painter.drawRegion(107, posX + 6 + iconOffsetX, posY - iconRise, (GameMIDlet.frameCount % 5) * 5, 0, 5, 7, 36, (byte) 0, posY + 31);
            }
        }
        // The rotation below runs once every 20 calls, after the icon for this call has been
        // drawn.
        iconTimer++;
        if (iconTimer < 20) {
            return;
        }
        iconTimer = 0;
        // 切换到下一个生效中的状态图标
        for (byte step = 1; step < statusTimers.length; step++) {
            byte slot = (byte) ((iconSlot + step) % statusTimers.length);
            if (statusTimers[slot][0] != 0) {
                iconSlot = slot;
                break;
            }
        }
    }

    /**
     * advanceFrame 角色前进一帧
     */
    void advanceFrame() {
        spriteId = frameCodes[frameIndex];
        posX += offsets == null ? 0 : offsets[0][frameIndex] * (flipped ? -1 : 1);
        posY += offsets == null ? 0 : offsets[1][frameIndex];
    }

    /**
     * Applies a pending phase change before anything else, so a changePhase made during the last
     * tick takes effect here with frameIndex 0. The home snap for forceReset follows. The switch
     * has only a default branch, so every typeId goes to updatePhase.
     */
    public void update() {
        if (phase != nextPhase) {
            frameIndex = 0;
            phase = nextPhase;
        }
        if (forceReset) {
            forceReset = false;
            posX = homeX;
            posY = homeY;
        }
        switch (typeId) {
            default:
                updatePhase();
                return;
        }
    }

    /**
     * updatePhase 按当前动作状态更新位置与动画帧
     */
    public void updatePhase() {
        switch (phase) {
            case PHASE_IDLE: {
                offsets = null;
                // IDLE loops on itself. A typeId with no animation table has a row length of 0, so
                // frameIndex 0 matches and the restart runs on every update.
                if (frameIndex == (GameData.animations[typeId] == null ? 0 : GameData.animations[typeId][0].length)) {
                    frameIndex = 0;
                    holdFrames = 0;
                    changePhase(PHASE_IDLE);
                }
                posX += offsets == null ? 0 : offsets[0][frameIndex] * (flipped ? -1 : 1);
                posY += offsets == null ? 0 : offsets[1][frameIndex];
                drawX = posX;
                drawY = posY;
                loadFrameStats((byte) 0, flipped);
                holdFrames--;
                if (holdFrames <= 0) {
                    frameIndex++;
                }
                break;
            }

            case PHASE_WALK: {
                offsets = null;
                if (frameIndex == (GameData.animations[typeId] == null ? 0 : GameData.animations[typeId][1].length)) {
                    frameIndex = 0;
                    holdFrames = 0;
                    changePhase(PHASE_IDLE);
                }
                posX += offsets == null ? 0 : offsets[0][frameIndex] * (flipped ? -1 : 1);
                posY += offsets == null ? 0 : offsets[1][frameIndex];
                drawX = posX;
                drawY = posY;
                loadFrameStats((byte) 1, flipped);
                holdFrames--;
                if (holdFrames <= 0) { // 停留时间耗尽时
                    frameIndex++; // 下一帧
                }
                // Effect 1 plays 25 pixels above the unit on every update where frameIndex is 0 at
                // this point.
                playEffectOnFrame(0, posX, posY - 25, 1, 0, posY + 30);
                break;
            }

            case PHASE_DAMAGED: {
                // For typeId above 2, DAMAGED is only a shake of the draw position. x itself never
                // moves, and offsetIndex steps once per update.
                if (typeId > 2) {
                    // The nine steps move only drawX, following 0,5,3,5,3,2,0,0,0 mirrored by
                    // flipped. posX is never changed. After nine updates the unit returns to IDLE.
                    offsets = new short[][]{{0, 5, 3, 5, 3, 2, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0}};
                    drawX = posX + (offsets[0][offsetIndex] * (flipped ? -1 : 1));
                    drawY = posY;
                    loadFrameStats((byte) 0, flipped);
                    offsetIndex++;
                    if (offsetIndex >= offsets[0].length) {
                        offsetIndex = 0;
                        changePhase(PHASE_IDLE);
                    }
                    break;
                }
                offsets = null;
                if (frameIndex == (GameData.animations[typeId] == null ? 0 : GameData.animations[typeId][2].length)) {
                    frameIndex = 0;
                    holdFrames = 0;
                    changePhase(PHASE_IDLE);
                }
                posX += offsets == null ? 0 : offsets[0][frameIndex] * (flipped ? -1 : 1);
                posY += offsets == null ? 0 : offsets[1][frameIndex];
                drawX = posX;
                drawY = posY;
                loadFrameStats((byte) 2, flipped);
                holdFrames--;
                if (holdFrames <= 0) {
                    frameIndex++;
                }
                break;
            }

            case PHASE_DOWN: {
                // Whenever the fall row ends, changePhase resets the counters, so the animation
                // replays while the unit stays DOWN. tryRevive is checked at each of these row
                // ends.
                if (frameIndex == (GameData.animations[typeId] == null ? 0 : GameData.animations[typeId][4].length)) {
                    frameIndex = 0;
                    holdFrames = 0;
                    if (typeId > 2) {
                        frameIndex = -1;
                    }
                    // The unit stays in DOWN, because changePhase ignores requests while in that
                    // phase. tryRevive is the only way out shown here.
                    changePhase(PHASE_DOWN);
                    tryRevive();
                }
                loadFrameStats((byte) 4, flipped);
                // targetX and targetY are overwritten with 10 and 0 on every DOWN update,
                // replacing the values receiveHit set. For typeId above 2, the unit slides 10
                // pixels per update in its facing direction.
                targetX = 10;
                targetY = 0;
                offsets = new short[][]{{10, 10, 7, 5, 3, targetX, targetX, targetX, targetX, targetX, targetX, targetX, targetX, targetX, targetX, targetX, targetX, 0}, {0, 0, 0, 0, 0, targetY, targetY, targetY, targetY, targetY, targetY, targetY, targetY, targetY, targetY, targetY, targetY, 0}};
                if (typeId > 2) {
                    posX += offsets == null ? 0 : offsets[0][0] * (flipped ? -1 : 1);
                    posY += offsets == null ? 0 : offsets[1][0];
                }
                drawX = posX;
                drawY = posY;
                // DOWN steps frameIndex on every update and does not count down holdFrames.
                frameIndex++;
                break;
            }

            case PHASE_CAST: {
                offsets = null;
                if (frameIndex == (GameData.animations[typeId] == null ? 0 : GameData.animations[typeId][5].length)) {
                    frameIndex = 0;
                    holdFrames = 0;
                    changePhase(PHASE_IDLE);
                    // When the row ends, the screen is told the action is over. frameIndex is now
                    // 0, so this update reads frame 0 again.
                    world.onActionEnd();
                }
                posX += offsets == null ? 0 : offsets[0][frameIndex] * (flipped ? -1 : 1);
                posY += offsets == null ? 0 : offsets[1][frameIndex];
                drawX = posX;
                drawY = posY;
                loadFrameStats((byte) 5, flipped);
                // Each cast effect is tied to a frame counted back from the row's end. With a row
                // of 10 frames, lastFrame is 9, typeId 1 fires effect 4 at frame 7 and typeId 31
                // fires effect 50 at frame 2. Both are placed at the owner.
                int lastFrame = GameData.animations[typeId][5].length - 1; // 最后一帧
                switch (typeId) {
                    case 1:
                        playEffectOnFrame(lastFrame - 2, owner.posX, owner.posY - 15, 4, side == 0 ? 1 : 0, owner.posY + 30 + 1);
                        break;
                    case 31:
                        playEffectOnFrame(lastFrame - 7, owner.posX + 5, owner.posY, 50, side == 0 ? 1 : 0, owner.posY + 30 + 1);
                        break;
                }
                holdFrames--;
                if (holdFrames <= 0) {
                    frameIndex++;
                }
                break;
            }

            // DASH rebuilds its step table on every update from homeX minus targetX. It steps
            // frameIndex once per update with no hold. At the end it sets forceReset, so the next
            // update puts the unit back at its home position before idling.
            case PHASE_DASH: {
                loadFrameStats((byte) 6, flipped);
                short distX = (short) Math.abs(homeX - targetX);
                short distY = (short) (homeY - targetY);
                // The middle step is shortened by the 10 pixels covered by the other four steps,
                // so the whole dash travels exactly distX. For example, distX = 50 gives 2+3+40+3+2 =
                // 50. The y row splits distY the same way and keeps its sign.
                offsets = new short[][]{{2, 3, (short) (distX - 10), 3, 2, 0, 0, 0},
                        {(short) (distY == 0 ? 0 : (2 * ((distY > 0) ? 1 : -1))), (short) (distY == 0 ? 0 : (3 * ((distY > 0) ? 1 : -1))), (short) (distY == 0 ? 0 : ((Math.abs(distY) - 10) * ((distY > 0) ? 1 : -1))), (short) (distY == 0 ? 0 : (3 * ((distY > 0) ? 1 : -1))), (short) (distY == 0 ? 0 : (2 * ((distY > 0) ? 1 : -1))), 0, 0, 0}};
                // The x step is always applied as a positive distance and gets its direction only
                // from mirrorFlag.
                posX += offsets == null ? 0 : offsets[0][frameIndex] * (mirrorFlag == 0 ? 1 : -1);
                posY += offsets == null ? 0 : offsets[1][frameIndex];
                drawX = posX;
                drawY = posY;
                frameIndex++;
                if (frameIndex == (GameData.animations[typeId] == null ? 0 : GameData.animations[typeId][6].length)) {
                    holdFrames = 0;
                    forceReset = true;
                    changePhase(PHASE_IDLE);
                    world.onActionEnd();
                }
                break;
            }

            case PHASE_DODGE: {
                offsets = null;
                if (frameIndex == (GameData.animations[typeId] == null ? 0 : GameData.animations[typeId][7].length)) {
                    frameIndex = 0;
                    holdFrames = 0;
                    changePhase(PHASE_IDLE);
                }
                posX += offsets == null ? 0 : offsets[0][frameIndex] * (flipped ? -1 : 1);
                posY += offsets == null ? 0 : offsets[1][frameIndex];
                drawX = posX;
                drawY = posY;
                loadFrameStats((byte) 7, flipped);
                holdFrames--;
                if (holdFrames <= 0) {
                    frameIndex++;
                }
                break;
            }

            // FALL builds no table of its own and moves by whatever offsets the previous phase
            // left, or not at all if that is null. When its row ends, it enters GUARD instead of
            // IDLE.
            case PHASE_FALL: {
                loadFrameStats((byte) 8, flipped);
                posX += offsets == null ? 0 : offsets[0][frameIndex] * (mirrorFlag == 0 ? 1 : -1);
                posY += offsets == null ? 0 : offsets[1][frameIndex];
                drawX = posX;
                drawY = posY;
                holdFrames--;
                if (holdFrames <= 0) {
                    frameIndex++;
                }
                if (frameIndex == (GameData.animations[typeId] == null ? 0 : GameData.animations[typeId][8].length)) {
                    frameIndex = 0;
                    holdFrames = 0;
                    changePhase(PHASE_GUARD);
                }
                break;
            }

            // The x row holds the whole distance as one negative step; for example, homeX 200 and
            // targetX 80 give -120, so mirrorFlag 0 moves the unit to 80. The step is applied on
            // each update while frameIndex is 1.
            case PHASE_SPIN: {
                loadFrameStats((byte) 9, flipped);
                short distX = (short) Math.abs(targetX - homeX);
                short distY = (short) (targetY - homeY);
                offsets = new short[][]{{(short) (-(distX)), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {(short) (distY == 0 ? 0 : (Math.abs(distY) * ((distY > 0) ? 1 : -1))), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
                if (frameIndex == 1) {
                    posX += offsets == null ? 0 : offsets[0][0] * (mirrorFlag == 0 ? 1 : -1);
                    posY += offsets == null ? 0 : offsets[1][0];
                }
                drawX = posX;
                drawY = posY;
                holdFrames--;
                if (holdFrames <= 0) {
                    frameIndex++;
                }
                if (frameIndex == (GameData.animations[typeId] == null ? 0 : GameData.animations[typeId][9].length)) {
                    frameIndex = 0;
                    holdFrames = 0;
                    changePhase(PHASE_IDLE);
                }
                break;
            }

            case PHASE_JUMP: {
                loadFrameStats((byte) 10, flipped);
                short distX = (short) Math.abs(targetX - homeX);
                short distY = (short) (targetY - homeY);
                offsets = new short[][]{{(short) (-(distX)), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {(short) (distY == 0 ? 0 : (Math.abs(distY) * ((distY > 0) ? 1 : -1))), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
                // Same single-step move as SPIN, applied while frameIndex is 0. The end of the row
                // also sets world.specialDone.
                if (frameIndex == 0) {
                    posX += offsets == null ? 0 : offsets[0][0] * (mirrorFlag == 0 ? 1 : -1);
                    posY += offsets == null ? 0 : offsets[1][0];
                }
                drawX = posX;
                drawY = posY;
                holdFrames--;
                if (holdFrames <= 0) {
                    frameIndex++;
                }
                if (frameIndex == (GameData.animations[typeId] == null ? 0 : GameData.animations[typeId][10].length)) {
                    frameIndex = 0;
                    holdFrames = 0;
                    changePhase(PHASE_IDLE);
                    world.onActionEnd();
                    world.specialDone = true;
                }
                // The shake is set once at frame 11. The screen behind the units is blacked out on
                // every update after frame 10.
                if (frameIndex == 11) {
                    GameScreen.shakeFrames = 12;
                }
                if (frameIndex > 10) {
                    GameScreen.fillScreen(0, 20);
                }
                // Effect 15 plays 20 pixels left of the unit while frameIndex is 12.
                playEffectOnFrame(12, posX - 20, posY, 15, 0, posY + 30 + 1);
                break;
            }

            case PHASE_LUNGE: {
                loadFrameStats((byte) 11, flipped);
                short distX = (short) Math.abs(targetX - homeX);
                short distY = (short) (targetY - homeY);
                // The steps sum to the full distance: -(distX-8) - 5 - 3 = -distX. For example, distX = 40
                // gives -32, -5, -3. The y row does the same in the direction of distY.
                offsets = new short[][]{{(short) (-(distX - 8)), -5, -3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {(short) (distY == 0 ? 0 : (Math.abs(distY) - 8) * ((distY > 0) ? 1 : -1)), (short) (distY == 0 ? 0 : 5 * ((distY > 0) ? 1 : -1)), (short) (distY == 0 ? 0 : 3 * ((distY > 0) ? 1 : -1)), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
                // Frame 0 must have a hold of 30 for this to line up. holdFrames 30, 29, 28 and 27
                // read steps 0 to 3, giving -(distX-8), -5, -3 and 0 across four updates, and
                // below 27 there is no movement. A hold of 26 or less moves nothing.
                if (frameIndex == 0 && holdFrames > 26) {
                    posX += offsets == null ? 0 : offsets[0][30 - holdFrames] * (mirrorFlag == 0 ? 1 : -1);
                    posY += offsets == null ? 0 : offsets[1][30 - holdFrames];
                }
                drawX = posX;
                drawY = posY;
                holdFrames--;
                if (holdFrames <= 0) {
                    frameIndex++;
                }
                if (frameIndex == (GameData.animations[typeId] == null ? 0 : GameData.animations[typeId][11].length)) {
                    frameIndex = 0;
                    holdFrames = 0;
                    changePhase(PHASE_IDLE);
                    world.onActionEnd();
                }
                // holdFrames has already been counted down here, so with a hold of 30 these three
                // checks fire effect 15 at the 3rd, 11th and 19th update of frame 0.
                if (frameIndex == 0 && holdFrames == 28) {
                    playEffectOnFrame(0, posX, posY, 15, 0, posY + 30 - 1);
                }
                if (frameIndex == 0 && holdFrames == 20) {
                    playEffectOnFrame(0, posX, posY, 15, 0, posY + 30 - 1);
                }
                if (frameIndex == 0 && holdFrames == 12) {
                    playEffectOnFrame(0, posX, posY, 15, 0, posY + 30 - 1);
                }
                playEffectOnFrame(1, posX - 45, posY + 5, 14, 0, posY + 30 - 1);
                break;
            }

            // GUARD loops on its own row and has no exit of its own. Leaving it needs a
            // changePhase call from outside this method. FALL and RECOVER both end here.
            case PHASE_GUARD: {
                loadFrameStats((byte) 12, flipped);
                offsets = null;
                posX += offsets == null ? 0 : offsets[0][frameIndex] * (mirrorFlag == 0 ? 1 : -1);
                posY += offsets == null ? 0 : offsets[1][frameIndex];
                drawX = posX;
                drawY = posY;
                holdFrames--;
                if (holdFrames <= 0) {
                    frameIndex++;
                }
                if (frameIndex == (GameData.animations[typeId] == null ? 0 : GameData.animations[typeId][12].length)) {
                    frameIndex = 0;
                    holdFrames = 0;
                    changePhase(PHASE_GUARD);
                }
                break;
            }

            case PHASE_BURST: {
                loadFrameStats((byte) 13, flipped);
                short distX = (short) Math.abs(targetX - homeX);
                short distY = (short) (targetY - homeY);
                // BURST builds the same step table as LUNGE but steps one frame per update with no
                // hold. At the end it calls onActionEnd before changePhase.
                offsets = new short[][]{{(short) (-(distX - 8)), -5, -3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {(short) (distY == 0 ? 0 : (Math.abs(distY) - 8) * ((distY > 0) ? 1 : -1)), (short) (distY == 0 ? 0 : 5 * ((distY > 0) ? 1 : -1)), (short) (distY == 0 ? 0 : 3 * ((distY > 0) ? 1 : -1)), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
                posX += offsets == null ? 0 : offsets[0][frameIndex] * (mirrorFlag == 0 ? 1 : -1);
                posY += offsets == null ? 0 : offsets[1][frameIndex];
                drawX = posX;
                drawY = posY;
                frameIndex++;
                if (frameIndex == (GameData.animations[typeId] == null ? 0 : GameData.animations[typeId][13].length)) {
                    frameIndex = 0;
                    holdFrames = 0;
                    world.onActionEnd();
                    changePhase(PHASE_IDLE);
                }
                break;
            }

            case PHASE_RECOVER: {
                loadFrameStats((byte) 14, flipped);
                // Applies step 0 of the offsets left by an earlier phase on each update while
                // frameIndex is 0. When the row ends, the unit enters GUARD.
                if (frameIndex == 0) {
                    posX += offsets == null ? 0 : offsets[0][0] * (mirrorFlag == 0 ? 1 : -1);
                    posY += offsets == null ? 0 : offsets[1][0];
                }
                drawX = posX;
                drawY = posY;
                holdFrames--;
                if (holdFrames <= 0) {
                    frameIndex++;
                }
                if (frameIndex == (GameData.animations[typeId] == null ? 0 : GameData.animations[typeId][14].length)) {
                    frameIndex = 0;
                    holdFrames = 0;
                    changePhase(PHASE_GUARD);
                }
                // typeId 0 fires effect 16 once holdFrames has counted down to 11 on frame 0.
                // typeId 2 fires effect 61 100 pixels above the unit while frameIndex is 4.
                if (frameIndex == 0 && holdFrames == 11 && typeId == 0) {
                    playEffectOnFrame(0, posX + 10, posY - 35, 16, 0, posY + 30);
                }
                if (typeId == 2) {
                    playEffectOnFrame(4, posX, posY - 100, 61, 0, posY + 30 + 1);
                }
                break;
            }

            // Nothing is updated, so the frame, hold count and position stay frozen.
            case PHASE_SHIELD: {
                break;
            }

            case PHASE_DEAD: {
                offsets = null;
                // DEAD plays row 16 and then returns to IDLE.
                if (frameIndex == (GameData.animations[typeId] == null ? 0 : GameData.animations[typeId][16].length)) {
                    frameIndex = 0;
                    holdFrames = 0;
                    changePhase(PHASE_IDLE);
                }
                posX += offsets == null ? 0 : offsets[0][frameIndex] * (flipped ? -1 : 1);
                posY += offsets == null ? 0 : offsets[1][frameIndex];
                drawX = posX;
                drawY = posY;
                loadFrameStats((byte) 16, flipped);
                holdFrames--;
                if (holdFrames <= 0) {
                    frameIndex++;
                }
                break;
            }
        }
    }

    /**
     * tryRevive 敌方倒下时消耗MP复活
     */
    public void tryRevive() {
        if ((side == 1) && ItemTable.item7Active && (hp <= 0) && (mp >= (mpMax / 2))) {
            // nextPhase is written directly because changePhase would ignore the request while the
            // unit is in DOWN.
            nextPhase = PHASE_IDLE;
            posX = homeX;
            posY = homeY;
            hp = Math.min(hpMax, mp);
            mp = 0;
            EffectPlayer.play(posX, posY, 36, 0, 40);
        }
    }

    /**
     * resetState 重置状态并回到初始位置
     */
    public void resetState(boolean refill) {
        if (refill) {
            hp = hpMax;
            mp = mpMax;
        }
        phase = PHASE_IDLE;
        nextPhase = PHASE_IDLE;
        frameIndex = 0;
        holdFrames = 0;
        posX = homeX;
        posY = homeY;
        clearStatusTimers();
    }

    /**
     * changePhase 动作状态改变（倒下状态中不再切换）
     */
    public void changePhase(byte newPhase) {
        // While the current phase is DOWN, requests are ignored and nextPhase keeps its value. The
        // frame counters below are still reset.
        if (phase != PHASE_DOWN) {
            nextPhase = newPhase;
        }
        // The counters are reset even when the newPhase request was ignored, so the current animation
        // restarts from frame 0.
        frameIndex = 0;
        holdFrames = 0;
    }

    /**
     * playEffectOnFrame 在指定帧播放特效
     */
    void playEffectOnFrame(int frame, int x, int y, int effectId, int flip, int depth) {
        if (frameIndex != frame) {
            return;
        }
        // x and y are offset by the GameMap camera position before the effect is played.
        EffectPlayer.play(GameMap.cameraX + x, GameMap.cameraY + y, effectId, flip, depth);
    }

    /**
     * setTarget 移动目标设置
     */
    void setTarget(int x, int y) {
        // Coordinates are truncated to short.
        targetX = (short) x;
        targetY = (short) y;
    }

    /**
     * calcLevelExp 按等级计算数值
     */
    public static int calcLevelExp(int typeId, int level) {
        int value = (3 * (level + 1) + 4 * (level - 1) * level) * (100 + (level - 1) * 1) / 100;
        if (level >= 40) {
            value *= 3;
        }
        if (level >= 30) {
            value *= 2;
        } else if (level >= 20) {
            value = value * 3 / 2;
        }
        return value;
    }

    /**
     * calcBaseAttack 计算指定等级的基础攻击
     */
    public static int calcBaseAttack(int typeId, int level) {
        // Linear formulas exist only for types 0 to 2, and any other type gets 0. For example,
        // type 0 at level 10 has attack 106, defense 21, HP 780 and MP 290.
        switch (typeId) {

            case 0: {
                return 16 + 9 * level;
            }

            case 1: {
                return 10 + 8 * level;
            }

            case 2: {
                return 12 + 10 * level;
            }
        }
        return 0;
    }

    /**
     * calcBaseDefense 计算指定等级的基础防御
     */
    public static int calcBaseDefense(int typeId, int level) {
        switch (typeId) {

            case 0: {
                return 1 + 2 * level;
            }


            case 1: {
                return 2 + 1 * level;
            }


            case 2: {
                return 1 + 1 * level;
            }
        }
        return 0;
    }

    /**
     * calcBaseHp 计算指定等级的基础HP
     */
    public static int calcBaseHp(int typeId, int level) {
        switch (typeId) {

            case 0: {
                return 230 + 55 * level;
            }


            case 1: {
                return 200 + 50 * level;
            }


            case 2: {
                return 180 + 45 * level;
            }
        }
        return 0;
    }

    /**
     * calcBaseMp 计算指定等级的基础MP
     */
    public static int calcBaseMp(int typeId, int level) {
        switch (typeId) {

            case 0: {
                return 90 + 20 * level;
            }


            case 1: {
                return 100 + 30 * level;
            }


            case 2: {
                return 150 + 25 * level;
            }
        }
        return 0;
    }

    /**
     * 重新计算角色最大HP值
     */
    private void recalcMaxHp() {
        // Armor columns 3 and 4 add to the base hpMax and mpMax. Other slots do not affect them.
        hpMax = calcBaseHp(unitType, level);
        if (slotData[1][0] != -1) {
            hpMax += slotData[1][3];
        }
    }

    /**
     * 重新计算角色最大MP值
     */
    private void recalcMaxMp() {
        mpMax = calcBaseMp(unitType, level);
        if (slotData[1][0] != -1) {
            mpMax += slotData[1][4];
        }
    }

    /**
     * 重新计算角色mpReduction值
     */
    private void recalcReflectPercent() {
        reflectPercent = 0;
        if (slotData[1][0] != -1) {
            reflectPercent += slotData[1][5];
        }
    }

    /**
     * 重新计算角色物攻值
     */
    private void recalcAttack() {
        // The base value is cast to short before the three equipment bonuses are added.
        attack = (short) calcBaseAttack(unitType, level);
        if (slotData[0][0] != -1) { // 武器栏
            attack += slotData[0][1];
        }
        if (slotData[2][0] != -1) { // 戒指栏
            attack += slotData[2][1];
        }
        if (slotData[3][0] != -1) { // 饰品栏
            attack += slotData[3][1];
        }
    }

    /**
     * 重新计算角色命中率值
     */
    private void recalcCritRate() {
        critRate = 5;
        if (slotData[0][0] != -1) { // 武器栏
            critRate += slotData[0][2];
        }
        if (slotData[2][0] != -1) { // 戒指栏
            critRate += slotData[2][3];
        }
        if (slotData[3][0] != -1) { // 饰品栏
            critRate += slotData[3][3];
        }
    }

    /**
     * 重新计算角色防御与伤害减免值
     */
    private void recalcDefense() {
        defense = (short) calcBaseDefense(unitType, level);
        if (slotData[1][0] != -1) { // 服装栏
            defense += slotData[1][1];
        }
        if (slotData[2][0] != -1) { // 戒指栏
            defense += slotData[2][2];
        }
        if (slotData[3][0] != -1) { // 饰品栏
            defense += slotData[3][2];
        }
        recalcDamageReduction();
    }

    /**
     * 重新计算角色回避率值
     */
    private void recalcDodgeRate() {
        dodgeRate = 5;
        if (slotData[1][0] != -1) { // 服装栏
            dodgeRate += slotData[1][2];
        }
        if (slotData[2][0] != -1) { // 戒指栏
            dodgeRate += slotData[2][4];
        }
        if (slotData[3][0] != -1) { // 饰品栏
            dodgeRate += slotData[3][4];
        }
    }

    /**
     * 重新计算角色hpRecovery值
     */
    private void recalcHpRegen() {
        hpRecovery = 0;
        if (slotData[0][0] != -1) { // 武器栏
            hpRecovery += slotData[0][3];
        }
    }

    /**
     * 重新计算角色mpRecovery值
     */
    private void recalcMpRegen() {
        mpRecovery = 0;
        if (slotData[0][0] != -1) { // 武器栏
            mpRecovery += slotData[0][4];
        }
    }

    /**
     * 重新计算角色magicPower值
     */
    private void recalcLifeDrainPercent() {
        lifeDrainPercent = 0;
        if (slotData[0][0] != -1) { // 武器栏
            lifeDrainPercent += slotData[0][5];
        }
    }

    /**
     * 重新计算角色mpGain值
     */
    private void recalcResist() {
        resistRate = 0;
        if (slotData[2][0] != -1) { // 戒指栏
            resistRate += slotData[2][5];
        }
        if (slotData[3][0] != -1) { // 饰品栏
            resistRate += slotData[3][5];
        }
    }

    /**
     * 含状态加成的攻击力
     */
    int getAttack() {
        // The slot-5 value is a percent change. For example, attack 200 with 25 gives 250, and
        // with -20 gives 160.
        if (statusTimers[5][0] > 0) {
            return attack * (100 + statusTimers[5][1]) / 100;
        }
        return attack;
    }

    /**
     * 含状态加成的伤害减免
     */
    int getDamageReduction() {
        // The slot-6 value scales damageReduction the same way, as a percent.
        if (statusTimers[6][0] > 0) {
            return damageReduction * (100 + statusTimers[6][1]) / 100;
        }
        return damageReduction;
    }

    /**
     * receiveHit 受到攻击（可能回避）
     */
    public void receiveHit(int damage, boolean critical, boolean canDodge, boolean bl3, boolean canFall) {
        lastDamage = 0;
        // A dodge needs the canDodge flag, HP above zero, and the ability to act. It shows a miss
        // number and skips all damage.
        if (canDodge && Painter.rollChance(dodgeRate) && hp > 0 && canAct()) {
            changePhase(PHASE_DODGE);
            BattleScene.hitLanded = false;
            BattleScene.showNumber(0, 5, posX, posY, 0);
            return;
        }
        if (critical) {
            damage *= 2;
        }
        damage = Math.max(1, damage);
        hp = Math.max(0, hp - damage);
        BattleScene.showNumber(damage, critical ? 3 : 0, posX, posY, 0);
        EffectPlayer.play(posX, posY - 20, 7, side == 0 ? 1 : 0, posY + 100);
        lastDamage = damage;
        // A fatal hit enters DOWN only when canFall is set and the unit is not already down.
        // Otherwise the damaged phase is requested, which DOWN ignores.
        if (hp <= 0 && canFall && phase != PHASE_DOWN) {
            // The fall target gets an x of 10 to 12 and a random y. The DOWN branch of updatePhase
            // later overwrites both.
            setTarget(GameScreen.randomRange(10, 12), GameScreen.randomInt(20) * (GameScreen.randomInt(1) == 0 ? -1 : 1));
            changePhase(PHASE_DOWN);
        } else {
            changePhase(PHASE_DAMAGED);
        }
        statusTimers[1][0] = 0;
    }

    /**
     * takeDamage
     */
    public void takeDamage(int damage) {
        hp = Math.max(0, hp - damage);
        BattleScene.showNumber(damage, 4, posX, posY, side == 0 ? -1 : 1);
        // Damage from this path always uses the fall check, with no canFall flag.
        if (hp <= 0 && phase != PHASE_DOWN) {
            setTarget(GameScreen.randomRange(10, 12), GameScreen.randomInt(20) * (GameScreen.randomInt(1) == 0 ? -1 : 1));
            changePhase(PHASE_DOWN);
        } else {
            changePhase(PHASE_DAMAGED);
        }
    }

    /**
     * applyRecovery
     */
    public void applyRecovery(int hpFlat, int hpPercent, int mpFlat, int mpPercent, boolean doubleHp) {
        int hpNumberRise = 0;
        if (mpFlat > 0 || mpPercent > 0) {
            int mpAmount = mpFlat + (mpPercent * mpMax / 100);
            mp = Math.min(mpMax, mp + mpAmount);
            BattleScene.showNumber(mpAmount, 2, posX, posY, 0);
            hpNumberRise = 20;
        }
        if (hpFlat > 0 || hpPercent > 0) {
            int hpAmount = hpFlat + (hpPercent * hpMax / 100);
            // doubleHp doubles only the HP amount.
            hpAmount *= (doubleHp ? 2 : 1);
            hp = Math.min(hpMax, hp + hpAmount);
            BattleScene.showNumber(hpAmount, 1, posX, posY - hpNumberRise, 0);
        }
    }

    /**
     * clampStats
     */
    public void clampStats() {
        // Caps only the upper bound. Values below 0 are left unchanged.
        if (hp > hpMax) {
            hp = hpMax;
        }
        if (mp > mpMax) {
            mp = mpMax;
        }
    }

    /**
     * equipSlot 穿戴装备
     */
    void equipSlot(short[] entry, int slot) {
        if (slotData[slot][0] != -1) {
            GameScreen.addEquipEntry(slotData[slot]);
        }
        slotData[slot] = entry;
        GameScreen.removeEquipEntry(entry);
        recalcAllStats();
    }

    /**
     * unequipSlot 卸下装备
     */
    void unequipSlot(int slot) {
        // An empty slot does nothing. Otherwise the slot gets a fresh blank row with -1 in column
        // 0, so the returned array is no longer shared with the unit.
        if (slotData[slot][0] != -1) {
            GameScreen.addEquipEntry(slotData[slot]);
            slotData[slot] = null;
            slotData[slot] = new short[]{-1, 0, 0, 0, 0, 0, 0};
            recalcAllStats();
        }
    }

    /**
     * useItem
     */
    void useItem(int itemId) {
        Item item = GameScreen.items[itemId];
        switch (itemId) {
            case 11:
                // Item 11 raises talentPoints only and does not touch HP or MP.
                talentPoints++;
                break;
            default:
                // Flat and percent amounts are added and then capped at the maximums by
                // clampStats.
                hp += item.hpAmount + (item.hpPercent * hpMax / 100);
                mp += item.mpAmount + (item.mpPercent * mpMax / 100);
                clampStats();
        }
    }

    /**
     * canUseItem
     */
    boolean canUseItem(int itemId) {
        Item item = GameScreen.items[itemId];
        if (item.effectId > 0) {
            return true;
        }
        if (hp <= 0) {
            return false;
        }
        if ((item.hpAmount > 0 || item.hpPercent > 0) && (item.mpAmount > 0 || item.mpPercent > 0)) {
            if (hp == hpMax && mp == mpMax) {
                return false;
            }
        } else if (item.hpAmount > 0 || item.hpPercent > 0) {
            if (hp == hpMax) {
                return false;
            }
        } else if (item.mpAmount > 0 || item.mpPercent > 0) {
            if (mp == mpMax) {
                return false;
            }
        }
        return true;
    }

    /**
     * useConsumable 使用技能恢复HP
     */
    public void useConsumable(Unit caster, int skillId) {
        ActionConstants skill = GameScreen.skills[skillId];
        GameView.showText("使用了#B" + skill.name);
        // The caster must have this skill in skillList; otherwise idx is -1 and the array access
        // fails.
        int idx = caster.findSkillIndex(skillId);
        byte bonus = caster.skillList[idx][3];

        // Kind 4 heals from the caster's attack. For example, attack 200, power 50 and bonus 10
        // give 200*50/100*110/100 = 110. Kind 6 heals a percent of the target's own hpMax. For
        // example, hpMax 600 with power 20 and bonus 5 gives 150. Any other kind changes nothing.
        switch (skill.kind) {
            case 4: {
                hp += caster.attack * skill.hitPowers[0] / 100 * (100 + bonus) / 100;
                break;
            }

            case 6: {
                hp += hpMax * (skill.hitPowers[0] + bonus) / 100;
                break;
            }

        }
        hp = Math.min(hpMax, hp);
    }

    /**
     * canRestore
     */
    boolean canRestore(int skillId) {
        // A skill of kind 0 is always allowed. Any other kind needs HP below its maximum.
        if (GameScreen.skills[skillId].kind == 0) {
            return true;
        }
        return hp < hpMax;
    }

    /**
     * loadFrameStats 帧数据读取
     */
    public void loadFrameStats(byte row, boolean flip) {
        spriteId = frameStat(row, (byte) 0);
        mirrorFlag = (byte) (flip ? frameStat(row, (byte) 1) ^ 1 : frameStat(row, (byte) 1));
        drawOffsetX = (byte) (frameStat(row, (byte) (flip ? 4 : 3)) * -1);
        drawOffsetY = (byte) (frameStat(row, (byte) 5) * -1);
        if (holdFrames <= 0) {
            holdFrames = frameStat(row, (byte) 2);
        }
    }

    /**
     * frameStat
     */
    public byte frameStat(byte row, byte col) {
        // A typeId of -1, or one with no animation table, reads 0 for every column. A missing row
        // falls back to frame 0 of row 0.
        if (this.typeId == -1 || GameData.animations[this.typeId] == null) {
            return 0;
        }
        if (GameData.animations[this.typeId][row] == null) {
            return GameData.animations[this.typeId][0][0][col];
        }
        if (this.typeId == 0) {}
        return GameData.animations[this.typeId][row][frameIndex][col];
    }

    /**
     * findSkillIndex
     */
    int findSkillIndex(int effectId) {
        // Returns the first matching row, or -1 when there is none or the list is null.
        if (skillList == null) {
            return -1;
        }
        for (int i = 0; i < skillList.length; i++) {
            if (skillList[i][0] == effectId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * recalcDamageReduction 由防御计算伤害减免
     */
    public void recalcDamageReduction() {
        // Integer math that grows toward 75 as defense rises. Defense 100 gives 30000/1600 = 18,
        // and defense 300 gives 37.
        damageReduction = (short) (300 * defense / (4 * (defense + 300)));
    }

    /**
     * 按等级、装备与已学技能重新计算全部属性
     */
    void recalcAllStats() {
        magicCritRate = 0;
        recalcAttack();
        recalcDefense();
        recalcMaxHp();
        recalcMaxMp();
        recalcDodgeRate();
        recalcCritRate();
        recalcResist();
        recalcHpRegen();
        recalcMpRegen();
        recalcLifeDrainPercent();
        recalcReflectPercent();
        for (int i = 0; i < skillRows.length; i++) {
            if (skillRows[i][1] > 0) {
                SkillInfo talent = GameScreen.talents[skillRows[i][0]];
                int bonus = talent.amountPerLevel * skillRows[i][1];
                switch (talent.category) {
                    case 7: // 攻击提升
                        attack = (short) (attack * (100 + bonus) / 100);
                        break;
                    case 8: // 防御提升
                        defense = (short) (defense * (100 + bonus) / 100);
                        recalcDamageReduction();
                        break;
                    case 9:
                        hpMax = (hpMax * (100 + bonus) / 100);
                        break;
                    case 10:
                        mpMax = (mpMax * (100 + bonus) / 100);
                        break;
                    case 11:
                        critRate += bonus; // 命中率
                        break;
                    case 12:
                        dodgeRate += bonus; // 回避率
                        break;
                    case 13:
                        magicCritRate += bonus;
                        break;
                    case 16:
                        hpRecovery += bonus;
                        break;
                    case 17:
                        mpRecovery += bonus;
                        break;
                }
            }
        }
        clampStats();
    }

    /**
     * setPosition 直接设置坐标
     */
    public void setPosition(int x, int y) {
        // The home position stays as it was, so forceReset or resetState still returns the unit to
        // where it spawned.
        this.posX = x;
        this.posY = y;
    }

    /**
     * returnHome 回到初始位置
     */
    public void returnHome() {
        posY = homeY;
        posX = homeX;
        // Also sets forceReset, so the next update repeats the snap even if a phase step moved the
        // unit in between.
        forceReset = true;
    }

    // 技能表：[技能ID, 技能等级]
    byte[][] skillRows;
    /**
     * Raised by nextTurn, advanceLevel and item 11. setLevel overwrites it with the level.
     */
    short talentPoints = 0;
    short spriteKey; // 精灵图资源编号
    /**
     * Index shared by GameData.animations, cursorOffsets, fxIndices and fxRects, and used for the
     * "f" sprite name.
     */
    byte typeId; // 动画帧表类型
    byte aiMode;
    byte frameOffset;

    /**
     * The final damage of the last receiveHit, after doubling and the minimum of 1. It is 0 after
     * a dodge.
     */
    int lastDamage; // 记录最终伤害值
    byte initFlag;
    /**
     * Side 0 spawns flipped, shows an HP bar, and gets mirrored hit and cast effects. Only side 1
     * can revive through tryRevive.
     */
    public int side;
}
