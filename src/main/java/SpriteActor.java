/**
 * A map actor whose setup comes from script arrays and which is moved by script commands, key
 * input or its own wander and path modes. Each frame update() steers toward a target or counts
 * down a follow, then updateMovement plays frame data from GameData.actionFrames and steps the
 * drawn pixel position toward a logical cell (cellX, cellY) that tryMove claims one tile at a
 * time. New actions, directions and speeds are queued and only take effect when the pixel position
 * reaches the cell, so the actor never turns mid-tile. Script commands park a ScriptInterpreter in
 * callback, and fireCallback completes it when a move, follow, queued action, wait or overhead
 * animation ends. loadSpriteData must run before update or render.
 */
public class SpriteActor {

  GameScreen screen;
  /**
   * Updates per walk step: the pixel moves and the frame timer ticks once every stepDuration
   * updates; reset at each tile boundary to 2, or 1 for the controlled actor while
   * ItemTable.item0Active holds.
   */
  int stepDuration;
  int stepCounter;
  /**
   * Pixel steps needed to cross one tile; nextStepsPerTile is the queued value copied in at a tile
   * boundary.
   */
  int stepsPerTile;
  int nextStepsPerTile;
  int stepSize;
  /**
   * direction picks the animation row; nextDirection is its queued value.
   */
  int direction;
  int nextDirection;
  public static final byte ACTION_NONE = 0;
  public static final byte KEY_RIGHT = -4;
  /**
   * Drawn position; at rest pixelX == cellX and pixelY == cellY + 1.
   */
  int pixelX;
  int pixelY;
  /**
   * facing drives the movement vector; turnDir is its queued value, copied in at a tile boundary.
   */
  int facing;
  int turnDir;
  /**
   * Cleared at the start of every updateMovement and left holding pixelX and pixelY at its end.
   */
  int accumX;
  int accumY;
  int tickCount;
  short boundW = 16;
  short boundH = 16;
  int dirX = 0;
  int dirY = 0;
  /**
   * -1 stand, -2 walk; any other value is a row of the sprite's frame data played once and looped.
   * pendingAction is queued and applied at a tile boundary.
   */
  byte action;
  byte pendingAction;
  /**
   * Set by applyFrame from the current frame's data.
   */
  byte imageFrame;
  int frameStep;
  /**
   * -1 none, 0 random wander, 1 walk the moveTable path in a loop (see handleAutoMove).
   */
  byte autoMoveMode;
  int effectIndex = -1;
  byte defaultAction;
  short imageIndex;
  boolean scriptFlag;
  int id;
  String name;
  int spriteId;
  int counter;
  boolean drawEnabled = true;
  boolean marked;
  byte offsetX;
  byte offsetY;
  /**
   * Updates left on the current frame; the next frame's duration is read only after this reaches
   * zero.
   */
  byte ticksLeft = 0;
  byte flipped;
  /**
   * Path points as {x, y} pairs, filled by setSequence and used by autoMoveMode 1.
   */
  short[][] moveTable;
  /**
   * When true, updateMovement returns at once, freezing animation and movement.
   */
  boolean stopped;
  short spriteDataRef;

  /**
   * id is narrowed to byte, so an id of 200 is stored as -56.
   */
  public SpriteActor(GameScreen game, int id) {
    this.id = (byte) id;
    screen = game;
  }
  /**
   * script holds five refs: name, visibility, wander flag (true gives mode 0, false mode -1),
   * scriptFlag and the sprite data array; speeds start at 2 steps per tile and 2 updates per step.
   */
  public void loadSpriteData(short[] script) {
    this.name = ScriptInterpreter.resolveString(script[0]);
    this.drawEnabled = ScriptInterpreter.resolveBool(script[1]);
    this.autoMoveMode = (byte) (ScriptInterpreter.resolveBool(script[2]) ? 0 : -1);
    this.scriptFlag = ScriptInterpreter.resolveBool(script[3]);
    this.spriteDataRef = script[4];
    stepDuration = stepsPerTile = nextStepsPerTile = 2;
    initSprite();
  }
  /**
   * 按脚本数据重置状态、图像和位置
   */
  public void initSprite() {
    // Current and queued action both stand, so the first update does not restart the frame timer.
    this.action = pendingAction = -1;
    this.frameStep = 0;
    this.defaultAction = 4;

    this.ticksLeft = 0;
    stepCounter = 0;
    pathIndex = 0;
    moveTable = null;
    stopped = false;

    // Layout used: [0] sprite id, [1] x, [2] y, [4] subtracted from y, [5] direction; pixelY = y -
    // [4] + 16, so y 64 with [4] 16 gives 64.
    short[] spriteData = ScriptInterpreter.resolveArray(this.spriteDataRef);
    this.spriteId = (byte)spriteData[0];
    this.imageIndex = screen.findImageIndex("s" + this.spriteId);
    if(imageIndex == -1) System.out.println("not find the Sprite`s imageIndex!!");

    this.pixelX = spriteData[1];
    this.pixelY = spriteData[2] - spriteData[4] + 16;
    this.facing = this.turnDir = spriteData[5];
    this.direction = this.nextDirection = this.facing;
    // Puts the cell on the pixel position, so the actor starts at rest.
    updateBounds();
  }
  /**
   * 动画控制
   */
  public void setAnimation(int index) {
    // animPos starts at the sequence's last entry and drawOverheadAnim counts it down, so
    // sequences play backward.
    animIndex = index;
    animStep = 0;
    animPos = animSeqs[animIndex].length - 1;
  }

  public void drawOverheadAnim(int x, int y, int depth) {
    // 绘制 动画
    if (animIndex == -1) return;
    Painter.drawRegion(181, x - 2, y, srcRects[animSeqs[animIndex][animPos]], 36, (byte) 0, depth);
    animPos--;
    if (animPos < 0) {
      animPos = animSeqs[animIndex].length - 1;
      animStep ++;
    }
    animStep ++;
    if (animStep >= 18) {
      animStep = 0;
      animIndex = -1;
      // On finishing, the overhead animation also completes any parked script command.
      GameView.trailCount ++;
      fireCallback();
    }
  }

  /**
   * cellY sits one pixel above pixelY; the at-rest tests compare pixelY with cellY + 1.
   */
  public void updateBounds() {
     cellX = pixelX;
     cellY = pixelY - 1;
  }

  /**
   * Reads actionFrames[spriteId][row][frameStep][attr]; attr 0 image frame, 1 flip flag, 2
   * duration, 3 x offset (4 when mirrored), 5 y offset. A sprite with no data gives 0; a missing
   * row falls back to row 0 with frameStep wrapped by its length.
   */
  private byte frameValue(byte row, byte attr) {
    if(GameData.actionFrames[spriteId] == null) return 0;
    if (GameData.actionFrames[spriteId][row] == null)
      return GameData.actionFrames[spriteId][0][frameStep % GameData.actionFrames[spriteId][0].length][attr];
    else
      return GameData.actionFrames[spriteId][row][frameStep][attr];
  }
  /**
   *
   * 根据不同的action, 读取预载的帧数据
   * imageFrame;flipped;offsetX;offsetY;ticksLeft;
   *
   */
  private void applyFrame(byte row, boolean flip) {
    imageFrame = frameValue(row, (byte) 0);
    // XOR with the stored flag, so a mirrored row draws a frame the other way round from its data.
    flipped = (byte) (flip ? frameValue(row, (byte) 1) ^ 1 : frameValue(row, (byte) 1));
    offsetX = (byte) (frameValue(row, flip ? (byte) 4 : (byte) 3) * -1);
    offsetY = (byte) (frameValue(row, (byte) 5) * -1);
    // Only a finished frame loads a new duration; otherwise the call every update would keep
    // restarting the same frame.
    if (ticksLeft <= 0) {
      ticksLeft = frameValue(row, (byte) 2);
    }
  }

  /**
   * Swaps between paired sprites: 0/35, 1/36 and 2/37 by whether action is 6, 13/55 by action 6 or
   * 7; other ids are left alone. setImageIndex also changes spriteId, so frame data and drawing
   * follow the swap.
   */
  private void selectFrameByItem() {
    switch (spriteId) {
      case 0:
      case 35:
        this.setImageIndex(this.action == 6 ? 35 : 0);
        break;
      case 1:
      case 36:
        this.setImageIndex(this.action == 6 ? 36 : 1);
        break;
      case 2:
      case 37:
        this.setImageIndex(this.action == 6 ? 37 : 2);
        break;
      case 13:
      case 55:
        this.setImageIndex(this.action == 6 || this.action == 7 ? 55 : 13);
        break;

    }
  }

  /**
   * 每帧更新动作、动画帧和位置
   */
  public void updateMovement() {
    if (stopped) return;
    tickCount = 0;
    accumX = 0;
    accumY = 0;
    // True once the pixel position has caught up with the claimed cell, the only time queued
    // changes are applied.
    atTarget = pixelX == cellX && pixelY == cellY + 1;
    if (atTarget) {
        // The controlled actor, walking under keys with no script move or follow, switches to
        // stand at the boundary once markInputPending has flagged it.
        if (action == -2  && !targetMove && !following && this.id == GameScreen.currentNpc && inputPending) {
          setNextAction(-1);
          inputPending = false;
          frameStep = 0;
        }

        // A new action restarts its frames and timers from zero.
        if (action != pendingAction) {
          action = pendingAction;
          ticksLeft = 0;
          frameStep = 0;
          stepCounter = 0;
        }
      // The walking controlled actor takes keyDirection; outside game mode 102 chooseTurnDirection
      // may swap it for a sidestep around a blocked tile.
      if(SceneLoader.playerControl && action == -2 && this.id == GameScreen.currentNpc) {
        if(GameScreen.gameMode == 102) setDirection(keyDirection);
        else setDirection(chooseTurnDirection(keyDirection));
      }
      facing = turnDir;
      direction = nextDirection;
      stepsPerTile = nextStepsPerTile;
      // Speed is reset here every boundary, so a value from setSpeedFromTable only lasts until the
      // next tile.
      if(!ItemTable.item0Active || !SceneLoader.playerControl || !(GameScreen.currentNpc == this.id))
        stepDuration = 2;
      else stepDuration = 1;
    }
    // Integer division: tileWidth 16 with 2 steps per tile moves 8 pixels a step.
    stepSize = GameMap.tileWidth / stepsPerTile;
    //不同的action有对应的处理
    switch (action) {
      default:
        // Other actions play the row equal to action, mirrored when direction is 1.
        applyFrame(action, direction == 1);
        if (--ticksLeft <= 0) {
          frameStep ++;
        }
        // An action with no frames of its own plays action 0's, as frameValue does.
        if (frameStep == (GameData.actionFrames[spriteId] == null ? 0 : GameData.actionFrames[spriteId][GameData.actionFrames[spriteId][action] == null ? 0 : action].length)) {
          if(this.spriteId == 37) {
            if(action == 8) setNextAction(7);
            if(action == 6) setNextAction(10);
          }
          else if(this.spriteId == 44) {
            if(action == 8) setNextAction(6);
          }
          frameStep = 0;
          ticksLeft = 0;
          if (callbackPending) {
            fireCallback();
            callbackPending = false;
          }
        }
        break;
      // Walk rows follow the ANIM_ constants: up 4, down 3, side 5 mirrored for left; sprite 0
      // uses the stand rows while GameScreen.useStandFrames is set, and sprite 44 always plays row
      // 6.
      case -2: //行走 action
          switch (this.spriteId) {
            case 0:
              if (GameScreen.useStandFrames) {
                switch (direction) {
                  case 0:
                    applyFrame((byte) 1, false);
                    break;
                  case 1:
                    applyFrame((byte) 2, false);
                    break;
                  case 2:
                    applyFrame((byte) 0, false);
                    break;
                  case 3:
                    applyFrame((byte) 2, true);
                    break;
                }
              } else {
                switch (direction) {
                  case 0:
                    applyFrame((byte) 4, false);
                    break;
                  case 1:
                    applyFrame((byte) 5, false);
                    break;
                  case 2:
                    applyFrame((byte) 3, false);
                    break;
                  case 3:
                    applyFrame((byte) 5, true);
                    break;
                }
              }
              break;

            case 44:
                applyFrame((byte) 6, false);
                break;
            default:
              switch (direction) {
                case 0:
                  applyFrame((byte) 4, false);
                  break;
                case 1:
                  applyFrame((byte) 5, false);
                  break;
                case 2:
                  applyFrame((byte) 3, false);
                  break;
                case 3:
                  applyFrame((byte) 5, true);
                  break;
              }
              break;
          }
          // Movement vector from facing: 0 up, 1 right, 2 down, 3 left.
          dirX = facing == 1 ? 1 : facing == 3 ? -1 : 0;
          dirY = facing == 2 ? 1 : facing == 0 ? -1 : 0;

          // At a boundary, claim the next tile; if it is blocked, moved stays false and the actor
          // walks in place. Each claim uses up one follow step.
          if(atTarget) {
            tryMove(dirX * GameMap.tileWidth, dirY * GameMap.tileWidth);
            if(followCount > 0) followCount --;
          }
            // One stepSize move per stepDuration updates: tile 16, 2 steps per tile and
            // stepDuration 2 cross a tile in 4 updates.
            if (moved && stepCounter == 0) {
              pixelX += dirX * stepSize;
              pixelY += dirY * stepSize;
            }
          if (++stepCounter>= stepDuration) {
            stepCounter = 0;
            if (--ticksLeft <= 0) {
              frameStep ++;
            }
            // Walk cycles wrap at 6 frames for sprites 0 to 2 and at 4 for the rest, not at the
            // data length; sprite 0 walking down restarts at frame 1.
            if (spriteId == 0 || spriteId == 1 || spriteId == 2) {
              if (frameStep == 6) {
                frameStep = 0;
                if(spriteId == 0 && direction == 2) {
                  this.frameStep = 1;
                }
                ticksLeft = 0;
              }
            } else if (frameStep == 4) {
              frameStep = 0;
              ticksLeft = 0;
            }
          }
        break;
      case -1: //站立 action
        // Stand rows: up 1, down 0, side 2 mirrored for left.
        switch (direction) {
          case 0:
            applyFrame((byte) 1, false);
            break;
          case 1:
            applyFrame((byte) 2, false);
            break;
          case 2:
            applyFrame((byte) 0, false);
            break;
          case 3:
            applyFrame((byte) 2, true);
            break;
        }
        inputPending = false;
        if (--ticksLeft <= 0) {
          frameStep ++;
        }
        // The stand loop wraps at row 0's length whatever the direction.
        if (frameStep
            == (GameData.actionFrames[spriteId] == null? 0 : GameData.actionFrames[spriteId][0].length)) {
          frameStep = 0;
          ticksLeft = 0;
        }
        // waitTicks from queueWait counts stand updates; the parked command completes on the
        // update it reaches zero.
        if (waitTicks > 0 && --waitTicks == 0) {
          callbackPending = false;
          fireCallback();
        }
        break;
    }

    accumX += pixelX;
    accumY += pixelY;
    // Wander or path logic runs after animation so it sees the frameStep just produced.
    handleAutoMove();
  }

  /**
   * Outside player control every cell is open. A cell with an actor is open only if that actor is
   * sprite 41 or 44; otherwise the map must be passable there with no object hit.
   */
  public boolean isWalkable(int x, int y) {
    if(!SceneLoader.playerControl) return true;
    GameMap map = screen.map;
    int npcIndex = screen.npcIndexAt(x, y);
    if(npcIndex == -1) {
      return map.isPassable(x, y) && map.hitTestObject(x, y) == -1;
    } else return GameScreen.npcs[npcIndex].spriteId == 41 || GameScreen.npcs[npcIndex].spriteId == 44;
  }

  /**
   * The loop only tests distance 1, so this returns 1 when the neighbour one (dx, dy) away is
   * walkable and Integer.MAX_VALUE otherwise.
   */
  int findStepCount(int x,int y,int dx,int dy){
    int i = 1;
    while(i <= 1){
      if(isWalkable(x + dx *i, y + dy *i)) return i;
      i ++;
    }
    return Integer.MAX_VALUE;
  }

  /**
   * Checks at most one step from the actor's own cell, whatever steps is.
   */
  boolean canMoveSteps(int dx, int dy, int steps){
    for(int i = 1; i <= Math.min(steps, 1); i ++) {
      if(!isWalkable(cellX + dx * i, cellY + dy * i)) return false;
    }
    return true;
  }

  // 前方受阻时选择可绕行的侧向方向
  byte chooseTurnDirection(byte dir){

    int offX = dir == 1 ? 1 : dir == 3 ? -1 : 0;
    int offY = dir == 2 ? 1 : dir == 0 ? -1 : 0;

    int aheadX = cellX + offX * GameMap.tileWidth;
    int aheadY = cellY + offY * GameMap.tileHeight;

    // An actor standing ahead keeps the direction, so the actor does not sidestep around others.
    if(isWalkable(aheadX,aheadY) || screen.npcIndexAt(aheadX, aheadY) != -1) return dir;

    boolean left;
    boolean right;
    switch(dir){
      case 0: case 2:
        int leftStep = findStepCount(aheadX, aheadY, -GameMap.tileWidth, 0),
            rightStep = findStepCount(aheadX, aheadY, GameMap.tileWidth, 0);
        // With step counts of only 1 or MAX_VALUE, a sidestep is chosen only when exactly one side
        // of the blocked tile is open and the actor's own side cell that way is walkable; walking
        // up into a wall with only the up-left and left cells open returns 3. Both sides open or
        // both closed keep dir.
        left = leftStep < rightStep && canMoveSteps(-GameMap.tileWidth, 0, leftStep)
              || leftStep > rightStep && leftStep <= 1 && (canMoveSteps(-GameMap.tileWidth, 0, leftStep) && !canMoveSteps(GameMap.tileWidth, 0, rightStep));
        right = rightStep < leftStep && canMoveSteps(GameMap.tileWidth, 0, rightStep)
              || leftStep < rightStep && rightStep <= 1 && (canMoveSteps(GameMap.tileWidth, 0, rightStep) && !canMoveSteps(-GameMap.tileWidth, 0, leftStep));
        if(left) return 3;
        else if(right) return 1;
        break;
      case 1:case 3:
        int upStep = findStepCount(aheadX, aheadY, 0, -GameMap.tileWidth),
            downStep = findStepCount(aheadX, aheadY, 0, GameMap.tileWidth);
        left = upStep < downStep && canMoveSteps(0, -GameMap.tileWidth, upStep)
              || upStep > downStep && upStep <= 1 && (canMoveSteps(0, -GameMap.tileWidth, upStep) && !canMoveSteps(0, GameMap.tileWidth, downStep));
        right = downStep < upStep && canMoveSteps(0, GameMap.tileWidth, downStep)
              || upStep < downStep && downStep <= 1 && (canMoveSteps(0, GameMap.tileWidth, downStep) && !canMoveSteps(0, -GameMap.tileWidth, upStep));
        if(left) return 0;
        else if(right) return 2;
        break;
    }
    return dir;
  }

  public void update() {
    if(following) {
      // A follow ends once every step is used and the pixel position has caught up; turnDir takes
      // the current animation direction.
      if(followCount == 0 && pixelX == cellX && pixelY == cellY + 1) {
        setNextAction(-1);
        following = false;
        this.turnDir = direction;
        this.fireCallback();
      }
    }
    else if (targetMove) {//移动到目标点
      // Steers along x first, then y; queued directions only apply at tile boundaries, so the path
      // is tile by tile.
      if (pixelX < targetX) {//pixelX象素 px
        setDirection(1);
      } else if (pixelX > targetX) {
        setDirection(3);
      } else if (pixelY < targetY) {//pixelY象素 py
        setDirection(2);
      } else if (pixelY > targetY) {
        setDirection(0);
      } else {
        setNextAction(-1);
        targetMove = false;
        this.fireCallback();
      }
    }
    updateMovement();
  }

  public void render() {
    // The shadow is skipped for the listed sprite ids. The draw path depends on the data present:
    // a whole image (centred when there is no frame data), a single region of frameRects, or a
    // composed frame from frameModules.
    if(drawEnabled && imageIndex != -1) {
      if(this.spriteId != 12 && this.spriteId != 24 && this.spriteId != 25 &&
          this.spriteId != 28 && this.spriteId != 31 && this.spriteId != 32 &&
          this.spriteId != 34 && this.spriteId != 35 && this.spriteId != 36 &&
          this.spriteId != 37 && this.spriteId != 38 && this.spriteId != 39
          && this.spriteId != 40 && this.spriteId != 41 && this.spriteId != 42 &&
          this.spriteId != 43 && this.spriteId != 44 && this.spriteId != 45 &&
          this.spriteId != 46 && this.spriteId != 47 && this.spriteId != 48 ) {
        // Depth is pixelY + 30 so lower actors draw over higher ones; sprite 41 uses pixelY + 20,
        // and sprites 44 and 57 use fixed depths 20 and 2000.
        screen.drawEllipse(pixelX + 0 + 8,pixelY - 4 - 4 + 4, 16, 8, 0, pixelY + 30);
      }
      if(GameData.frameRects[spriteId] == null) {
        if(GameData.actionFrames[spriteId] == null) {
          Painter.drawImage(imageIndex, pixelX + (16 - Painter.getImage(imageIndex).getWidth()) / 2 + 0, pixelY - 4 + 4, 36, (byte) 0, pixelY + 30);
        }
        else if(spriteId == 41) {
          Painter.drawImage(imageIndex , pixelX + 0 + offsetX + 32 / 4, pixelY - 4 + offsetY - 4 + 4, 36, (byte) 0, pixelY + 20);
        }
        else  Painter.drawImage(imageIndex , pixelX + 0 + offsetX + 32 / 4, pixelY - 4 + offsetY - 4 + 4, 36, (byte) 0, pixelY + 30);
      }
      else if(GameData.frameModules[spriteId] == null) {
        Painter.drawRegion(imageIndex , pixelX + 0 + offsetX + 32 / 4, pixelY - 4 + offsetY - 4 + 4, GameData.frameRects[spriteId][imageFrame], 36, flipped == 0 ? (byte) 0 : (byte) 1, spriteId == 57 ? 2000 : pixelY + 30);
      }
      else if(spriteId == 44) {
        Painter.drawFrames(imageIndex , GameData.frameModules[spriteId], GameData.frameRects[spriteId], pixelX + 0 + offsetX + 32 / 4, pixelY - 4 + offsetY - 4 + 4, imageFrame, flipped != 0, 20);
      }
      else {
        Painter.drawFrames(imageIndex , GameData.frameModules[spriteId], GameData.frameRects[spriteId], pixelX + 0 + offsetX + 32 / 4, pixelY - 4 + offsetY - 4 + 4, imageFrame, flipped != 0, pixelY + 30);
      }
      // Drawn 48 pixels above with depth + 5000, on top of the actor.
      drawOverheadAnim(pixelX, pixelY - 48, pixelY + 5000);
    }
  }

  /**
   * "down" gives 2; any other name is read as a number by ScriptInterpreter.toInt.
   */
  public static int directionIndex(String name) {
    for(int i = 0; i < DIRECTION_NAMES.length; i ++) {
      if(name.equals(DIRECTION_NAMES[i])) return i;
    }
    return ScriptInterpreter.toInt(name);
  }

  /**
   * Index 0 to 4 gives 16, 8, 4, 2 or 1 steps per tile, applied at the next boundary; too large an
   * index is ignored, a negative one throws ArrayIndexOutOfBoundsException.
   */
  public void setStepsPerTileFromTable(int index) {
    if(index >= STEPS_PER_TILE.length) return;
    this.nextStepsPerTile = STEPS_PER_TILE[index];
  }

  public void setSpeedFromTable(int index) {
    if(index >= SPEED_TABLE.length) return;
    this.stepDuration = SPEED_TABLE[index];
  }

  // 随机选择方向和动作
  void resetPath() {
    // Picks a random direction and a random stand or walk from these tables using
    // screen.randomInt.
    byte[] directions = {0, 2, 3, 1};
    byte[] actions = {-1, -1, -1, -2, -2};
    this.setDirection(directions[this.screen.randomInt(directions.length - 1)]);
    this.setNextAction(actions[screen.randomInt(actions.length - 1)]);
  }

  void handleAutoMove() {
    if (autoMoveMode == -1) return;
    // Without player control a wandering walker is sent to stand, unless a script move or follow
    // drives it.
    if(!SceneLoader.playerControl) {
      if(action == -2 && !targetMove && !following) setNextAction(-1);
      return;
    }
    switch (autoMoveMode) {
      case 0:
        // Mode 0 decides only at the start of an animation loop: standing counts waitCounter down
        // and then rolls a new path, walking keeps going while waitCounter lasts and then stands
        // for MAX_WAIT loops.
        if (frameStep == 0) {
          switch (action) {
            case -1:
              if (waitCounter > 0) {
                waitCounter--;
                break;
              }
              else resetPath();
              waitCounter = pendingAction == -2 ? 1 : MAX_WAIT;
              break;
            case -2:
              if (waitCounter > 0) {
                waitCounter--;
                setNextAction(-2);
              }
              else {
                setNextAction(-1);
                waitCounter = MAX_WAIT;
              }
              break;
          }
        }
        break;
      case 1:
        // Mode 1 heads for the current path point and moves to the next one, wrapping, on arrival;
        // re-queuing the walk afterwards means the stand lasts only one update.
        if(moveTable != null) {
          targetX = moveTable[pathIndex][0];
          targetY = moveTable[pathIndex][1];
        }
        if(pixelX < targetX) setDirection(1);
        else if(pixelX > targetX) setDirection(3);
        else if(pixelY < targetY) setDirection(2);
        else if(pixelY > targetY) setDirection(0);
        else {
          setNextAction(-1);
          pathIndex = (byte) ((pathIndex + 1) % moveTable.length);
        }
        if(action != -2) setNextAction(-2);
        break;
    }
  }

  public void handleKeyInput(int keyCode) {
    // Keys are ignored during a script move, follow or pending command, and without player
    // control.
    if(targetMove || callbackPending || following) return;
    if(!SceneLoader.playerControl) return;
    switch(keyCode) {
      //up key
      case '2':
      case -1:
        setNextAction(-2);
        keyDirection = 0;

        this.clearPendingInput();
        break;
      //left key
      case '4':
      case -3:
        setNextAction(-2);
        keyDirection = 3;
        this.clearPendingInput();
        break;
      //right key
      case '6':
      case KEY_RIGHT:
        setNextAction(-2);
        keyDirection = 1;
        this.clearPendingInput();
        break;
      //down key
      case '8':
      case -2:
        setNextAction(-2);
        keyDirection = 2;
        this.clearPendingInput();
        break;
    }
  }

  public void clearPendingInput() {
    inputPending = false;
    // Restarts the stand animation so the pose changes at once.
    if(this.action == -1) frameStep = 0;
  }

  public void markInputPending() {
    if(!SceneLoader.playerControl) return;
    inputPending = true;
  }

  public void setNextAction(int newAction) {
    pendingAction = (byte) newAction;
  }

  public void setDirection(int dir) {
    turnDir = dir;
    nextDirection = dir;
  }

  /**
   * update steers toward the point and completes the parked command on arrival.
   */
  public void startTargetMove(int destX, int destY) {
    targetX = destX;
    targetY = destY;
    setNextAction(-2);
    targetMove = true;
  }

  public void startFollow(boolean turnBack, int steps) {
    // Reverses facing, e.g. 1 becomes 3. With steps 0 and the actor at rest, the follow ends on
    // the next update without moving.
    if(turnBack) turnDir = (facing + 2) % 4;
    followCount = steps;
    setNextAction(-2);
    following = true;
  }

  public void queueAction(int newAction) {
    // The command completes when the action's frames finish a loop.
    callbackPending = true;
    setNextAction(newAction);
  }

  public void queueWait(int duration) {
    // duration counts stand updates; 0 never completes the command because the countdown needs a
    // positive value.
    callbackPending = true;
    waitTicks = duration;
    setNextAction(-1);
  }

  public void setPosition(int x, int y, int dir) {
    // Snaps the cell to the pixel position, so the actor is at rest and any half-done step is
    // dropped.
    this.drawEnabled = true;
    pixelX = x;
    pixelY = y;
    facing = dir;
    nextDirection = dir;
    turnDir = dir;
    direction = dir;
    updateBounds();
  }

  public void disableDrawing() {
    drawEnabled = false;
  }

  public void tryMove(int xOffset, int yOffset) {
    // Claims the cell only when walkable; moved decides whether updateMovement advances the
    // pixels.
    if(isWalkable(cellX + xOffset, cellY + yOffset)) {
      cellX += xOffset;
      cellY += yOffset;
      moved = true;
    } else moved = false;
  }

  public void attachCallback(ScriptInterpreter script, int arg) {
    // Any command still parked is completed first, so one script waits on this actor at a time.
    fireCallback();
    callback = script;
    callbackArg = arg;
  }

  public void fireCallback() {
    if(callback == null) return;
    callback.completeCommand(callbackArg);
    // Cleared so a command is completed only once.
    callback = null;
  }

  /**
   * Both return the claimed cell, which may lead the drawn position by up to a tile.
   */
  public int getX() {
    return cellX;
  }

  public int getYBottom() {
    return cellY + 1;
  }

  void setSequence(short[] points) {
    autoMoveMode = 1;
    // An odd trailing value is dropped; pathIndex is left as is.
    moveTable = new short[points.length / 2][2];
    for (int i = 0; i < moveTable.length; i++) {
      moveTable[i][0] = points[i * 2];
      moveTable[i][1] = points[1 + i * 2];
    }
  }

  void setImageIndex(int index) {
    // Changes spriteId too, so frame data, shadow and draw choices follow the new id.
    this.spriteId = (byte) index;
    imageIndex = GameScreen.findImageIndex("s" + index);
  }

  public static final byte ACTION_STAND = -1;
  public static final byte ACTION_WALK = -2;
  public static final byte ANIM_STAND_DOWN = 0;
  public static final byte ANIM_STAND_UP = 1;
  public static final byte ANIM_STAND_SIDE = 2;
  public static final byte ANIM_WALK_DOWN = 3;
  public static final byte ANIM_WALK_UP = 4;
  public static final byte ANIM_WALK_SIDE = 5;
  public static final byte ANIM_SPECIAL = 6;
  public static final byte ANIM_7 = 7;
  public static final byte ANIM_8 = 8;
  public static final byte ANIM_9 = 9;
  public static final byte ANIM_10 = 10;
  public static final byte ANIM_11 = 11;
  public static final byte ANIM_12 = 12;
  public static final byte ANIM_13 = 13;
  public static final byte STATE_0 = 0;
  public static final byte STATE_1 = 1;
  public static final byte STATE_2 = 2;
  public static final byte STATE_3 = 3;
  public static final byte STATE_4 = 4;
  public static final byte STATE_5 = 5;
  public static final byte STATE_6 = 6;
  public static final byte MODE_0 = 0;
  public static final byte MODE_1 = 1;
  public static final byte MODE_2 = 2;
  public static final byte MODE_3 = 3;
  public static final String[] DIRECTION_NAMES = { "up", "right", "down", "left" };

  /**
   * -1 means no overhead animation is playing.
   */
  int animIndex = -1;
  int animStep;
  int animPos;
  /**
   * x, y, width, height of 20x21 cells in image 181.
   */
  byte[][] srcRects = new byte[][] {
      { 0, 0, 20, 21 },
      { 20, 0, 20, 21 },
      { 0, 21, 20, 21 },
      { 20, 21, 20, 21 },
      { 0, 42, 20, 21 },
      { 20, 42, 20, 21 },
      { 40, 42, 20, 21 },
      { 0, 63, 20, 21 },
      { 20, 63, 20, 21 }
  };
  /**
   * Indices into srcRects, played from last to first.
   */
  byte[][] animSeqs = new byte[][] {
      { 0, 0, 0, 1, 1, 1 },
      { 2, 2, 2, 3, 3, 3 },
      { 6, 6, 6, 6, 6, 6, 5, 5, 5, 5, 5, 5, 4, 4, 4, 4, 4, 4 },
      { 7, 7, 7, 8, 8, 8 }
  };

  static final int DEFAULT_LAYER = 1;

  boolean targetMove;
  int targetX;
  int targetY;
  int cellX;
  int cellY;
  boolean atTarget;
  private static final byte DEFAULT_STATE = 1;
  byte keyDirection;
  static byte[] WALK_CYCLE = {0, 1, 2, 1};
  /**
   * STEPS_PER_TILE for setStepsPerTileFromTable, SPEED_TABLE for setSpeedFromTable.
   */
  static byte[] STEPS_PER_TILE = { 16, 8, 4, 2, 1 };
  static byte[] SPEED_TABLE = { 5, 4, 3, 2, 1 };
  /**
   * Wander-mode countdown in animation loops.
   */
  byte waitCounter;
  static byte MAX_WAIT = 3;
  byte pathIndex;

  /**
   * Set by markInputPending; makes the walking controlled actor stop at the next tile.
   */
  boolean inputPending;
  /**
   * Tiles left to claim in a follow started by startFollow.
   */
  int followCount;
  boolean following;
  /**
   * Set by queueAction and queueWait; blocks key input until its command finishes.
   */
  boolean callbackPending;
  int waitTicks;
  boolean moved;
  ScriptInterpreter callback;
  int callbackArg;
}
