/*
 * Draws animated effects relative to the map camera: a field of 20 upward-scrolling streaks, a
 * group of three sprites that descends over a repeating 41-frame cycle, a shape that grows through
 * a size table, text revealed one character at a time in columns, and drifting particles. Each
 * update or draw method both advances its own state and paints, so calling it once per frame
 * drives the animation. The fields state, counter and paused are static and shared by all
 * instances, and paused is cleared when the sprite cycle wraps.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameView extends Canvas
{
    /**
     * Starts at -4; paintMenu draws only when this is 7.
     */
    static byte state = -4; // 游戏状态
    GameScreen game;
    Item2[] items;
    public static final int SPEED = 11;
    static int counter;
    short[][] starField;
    /**
     * Frame counter for updateScene, running from 0 to 40 before it wraps.
     */
    short cursor;
    static boolean paused = false;
    /**
     * Current row of sizeTable, capped at 8 by drawSizeEntry.
     */
    int index;
    byte[][] sizeTable;
    /**
     * Counts calls made after the text is fully revealed, so the finished text stays on screen for
     * a while.
     */
    int lastIndex;
    short[][] bullets;

    void initStars() {
        // Each row holds x, y and a random length between 20 and 100.
        starField = new short[20][4];
        for (int j = 0; j < starField.length; j++) {
            starField[j][0] = (short) GameScreen.randomRange(GameMap.cameraX, GameMap.cameraX + 240);
            starField[j][1] = (short) GameScreen.randomRange(GameMap.cameraY, GameMap.cameraY + 320);
            starField[j][2] = (short) GameScreen.randomRange(20, 100);
        }
    }

    void updateScene() {
        Canvas2.draw((byte) 1, GameMap.cameraX, GameMap.cameraY, 240, 320, true, 20, 0, 999);
        for (int j = 0; j < starField.length; j++) {
            // Streaks rise 80 units per call; once more than 100 above the camera top they respawn
            // below the 320-high view, between cameraY+320 and cameraY+480.
            starField[j][1] = (short) (starField[j][1] - 80);
            if (starField[j][1] < GameMap.cameraY - 100) {
                starField[j][0] = (short) GameScreen.randomRange(GameMap.cameraX, GameMap.cameraX + 240);
                starField[j][1] = (short) GameScreen.randomRange(GameMap.cameraY + 320, GameMap.cameraY
                        + 640 - 160);
                starField[j][2] = (short) GameScreen.randomRange(20, 100);
            }
            Canvas2.draw((byte) 1, starField[j][0], starField[j][1], 1, starField[j][2], true, 20, 5592405, 9999);
        }
        // On frames 0 to 20 the sprites move down 20 per frame, for example cursor 10 puts the
        // centre one at cameraY+200; the side sprites sit 60 left or right and 20 or 40 higher;
        // frames 21 to 40 draw nothing.
        if (cursor <= 20) {
            Canvas2.draw((short) 268, GameData.offsetX[0], GameData.offsetY[0], GameMap.cameraX + 120, GameMap.cameraY + cursor * 20, 29, false, 9998);
            Canvas2.draw((short) 269, GameData.offsetX[1], GameData.offsetY[1], GameMap.cameraX + 120 - 60, GameMap.cameraY + cursor * 20
                    - 20, 23, false, 9998);
            Canvas2.draw((short) 277, GameData.offsetX[2], GameData.offsetY[2], GameMap.cameraX + 120 + 60, GameMap.cameraY + cursor * 20
                    - 40, 24, false, 9998);
        } else if (cursor <= 40) {
        }
        cursor = (short) (cursor + 1);
        // After 41 calls the cycle ends: cursor resets, paused clears and the pending callback
        // runs.
        if (cursor > 40) {
            cursor = 0;
            paused = false;
            runPendingCallback();
        }
    }

    void initSizeTable() {
        index = 0;
        // Nine width and height pairs that grow step by step.
        sizeTable = (new byte[][]
                {
                    {
                        10, 5
                    },
                    {
                        15, 10
                    },
                    {
                        22, 17
                    },
                    {
                        31, 26
                    },
                    {
                        42, 37
                    },
                    {
                        55, 50
                    },
                    {
                        60, 55
                    },
                    {
                        75, 70
                    },
                    {
                        90, 75
                    }
                });
    }

    void releaseSizeTable() {
        sizeTable = null;
    }

    void drawSizeEntry() {
        // Centred on (160, 215) by integer halving; for example, row 0 gives 10 by 5 at (155,
        // 213).
        Canvas2.draw((byte) 2, 160 - sizeTable[index][0] / 2, 215 - sizeTable[index][1] / 2, sizeTable[index][0], sizeTable[index][1], 0, 360, true, 20, 0, 30);
        // Stops at the last row, so later calls keep redrawing the 90 by 75 entry.
        if (index < 8) {
            index++;
        }
    }

    boolean drawTypewriterText(int j) {
        String s = "\u8840\u73b2\u73d1  \u4ed9\u754c\u81f3\u5b9d \u4ff1\u4e94\u884c\u7075\u6c14\u5408\u4e07\u7269\u4e4b\u7cbe\u6bcf\u65f6\u9694\u767e\u5e74\u8d50\u4e88\u51e1\u4eba\u754c\u6709\u7f18\u8005  \u81ea\u53ef\u5f97\u4e4b ";
        // j is the number of characters to show; once it passes the end it is clamped, and after
        // more than 42 such calls the method returns true.
        if (j > s.length() - 1) {
            j = s.length() - 1;
            lastIndex++;
            if (lastIndex > 42) {
                return true;
            }
        }
        // 竖排逐字显示，每列5字，从右向左
        for (int _j = 0; _j < j; _j++) {
            String ch = s.substring(_j, _j + 1);
            // Columns hold five characters and run from right to left, 22 apart; for example, _j =
            // 7 is drawn at cameraX+178, cameraY+124.
            Canvas2.draw((byte) 4, ch, GameMap.cameraX + 200 - _j / 5 * 22, GameMap.cameraY + 80 + _j % 5 * 22, 20, 9984018, 0);
        }
        return false;
    }

    public void initBullets() {
        // bullets must already be assigned with at least three columns per row, or this throws.
        for (int i = 0; i < bullets.length; i++) {
            bullets[i][0] = (short) (GameMap.cameraX + GameScreen.randomInt(GameMap.screenWidth));
            bullets[i][1] = (short) (GameMap.cameraY + GameScreen.randomInt(GameMap.screenHeight));
            bullets[i][2] = (short) GameScreen.randomInt(2);
        }
    }

    public void updateBullets() {
        for (int i = 0; i < bullets.length; i++) {
            // Each particle rises 6 per call and shifts right by its own drift, then respawns once
            // it is 10 past the right edge or 10 above the top.
            bullets[i][0] += bullets[i][2];
            bullets[i][1] -= 6;
            if (bullets[i][0] >= GameMap.cameraX + 240 + 10
                    || bullets[i][1] <= GameMap.cameraY - 10) {
                bullets[i][0] = (short) (GameMap.cameraX + GameScreen.randomInt(GameMap.screenWidth));
                bullets[i][1] = (short) (GameMap.cameraY + GameScreen.randomInt(GameMap.screenHeight));
                bullets[i][2] = (short) GameScreen.randomInt(2);
            }
            game.drawBullet(bullets[i][0], bullets[i][1], 9999);
        }
    }

    // 绘制下方菜单栏信息
    public void paintMenu(Graphics g) {
        switch (state) {
            case 7:
                // The two labels appear only in state 7 while SceneLoader.needsReload is set;
                // every other state draws nothing.
                if (SceneLoader.needsReload) {
                    Canvas2.draw((byte) 4, "\u83dc\u5355", GameMap.cameraX + 3, GameMap.cameraY + 300, 20, 0, 0xffffff, 9000);
                    Canvas2.draw((byte) 4, "\u673a\u80fd", GameMap.cameraX + 200, GameMap.cameraY + 300, 20, 0, 0xffffff, 9000);
                }
                break;
            default:
                break;
        }
    }
}
