/*
 * A full-screen MIDP canvas that keeps a small static state machine and draws the intro, wait,
 * scrolling-message and sound-prompt screens through Canvas2 at positions offset by
 * GameMap.cameraX/cameraY on a 240x320 layout. setState is the single entry point for changing
 * state: it records the previous state, clears loaded and zeroes the shared counter. That counter
 * is then advanced by whichever draw method runs, so it acts as a per-state frame count.
 * paintIntro drives the title sequence from animTimer, which rises while idle and falls once
 * animating is set, then runs a typewriter text with pauses before handing off to state 1.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameView extends Canvas
{

    /**
     * Used by drawIntroPanel to drop the skip label by half a line: with 18 the label sits at j +
     * 310 + 9 = j + 319.
     */
    public static int lineHeight = 18;

    protected static final byte keyFire = -5;

    protected static final byte STATE_MAP2 = 47;

    /**
     * Current state, written only by setState; paintIntro reads it and draws the prompt strip only
     * in state 2.
     */
    static byte state = -4;
    /**
     * The state that was current before the most recent setState call.
     */
    static byte prevState2 = -4;

    /**
     * Shared frame counter, reset by every setState. drawPleaseWait and drawIntroPanel advance it,
     * drawIntroPanel uses it as the scroll offset of the message lines, and paintIntro uses it to
     * index a six-entry frame table.
     */
    static int counter = 0;

    /**
     * Not advanced here. Readers use animFrame % 4 / 2 to pick icon column 0, 0, 1, 1, and
     * animFrame % 5 to pace the typewriter.
     */
    public static int animFrame = 0;

    /**
     * instance is assigned before the GameScreen is built, so the field is already set during that
     * construction.
     */
    public GameView()
    {
        ((Canvas)this).setFullScreenMode(true);
        instance = this;
        game = new GameScreen();
    }

    static int loadStep;

    public static boolean loaded = false;

    GameScreen game;

    Actor[] actors;

    byte phase = 0;

    /**
     * flagCount rows of four bytes. setState reads column 0 of rows 0 and 1.
     */
    static byte flags[][] = new byte[GameView.flagCount][4];

    static int counter2;

    /**
     * Set by the constructor; holds the most recently constructed view.
     */
    public static GameView instance;

    /**
     * State that drawPleaseWait switches to once its wait has run.
     */
    byte cursorSlot;

    /**
     * Each call draws the wait image and text and bumps counter. After a normal setState the
     * counter starts at 0, so the second call reaches 2 and switches to cursorSlot. If setState
     * started it at 1, the first call already switches.
     */
    void drawPleaseWait()
    {
        // 240 / 2 centres on the 240-wide screen; 0x20 | 0x1 is the Graphics BOTTOM|HCENTER anchor
        // value, and 20 matches TOP|LEFT.
        Canvas2.drawImage(8, GameMap.cameraX + 62, GameMap.cameraY + 160 - 15, 20, (byte)0, 10);
        Canvas2.drawString((byte)4, "\u8BF7\u7A0D\u5019", GameMap.cameraX + 240 / 2, GameMap.cameraY + 160, 0x20 | 0x1, 0xffffff, 10);
        counter++;
        if(counter >= 2)
        {
            setState((byte)cursorSlot);
        }
    }

    /**
     * Every transition passes through here, so counter, loaded and the scroll are reset in one
     * place.
     */
    public static void setState(byte newState)
    {
        counter = 0;
        // Entering state 2 while both flags are zero starts counter at 1, so counter-based waits
        // run one step shorter.
        if( flags[0][0] == 0 && flags[1][0] == 0 && newState == 2 ) {
            counter = 1;
        }
        // Must be captured before state is overwritten, or the previous state would be lost.
        prevState2 = state;
        state = newState;
        loaded = false;
        resetScroll();
    }

    /**
     * Draws image 237 at the four quadrant origins of the 240x320 screen: (0,0), (120,0), (0,160)
     * and (120,160) from the camera.
     */
    public static void drawCorners()
    {
        Canvas2.drawImage(237, GameMap.cameraX + 0, GameMap.cameraY + 0, 20, (byte)0, 0);
        Canvas2.drawImage(237, GameMap.cameraX + 240 / 2, GameMap.cameraY + 0, 20, (byte)0, 0);
        Canvas2.drawImage(237, GameMap.cameraX + 0, GameMap.cameraY + 320 / 2,20, (byte)0, 0);
        Canvas2.drawImage(237, GameMap.cameraX + 240 / 2, GameMap.cameraY + 320 / 2,20, (byte)0, 0);
    }

    /**
     * When null, drawIntroPanel skips the scrolling text entirely.
     */
    public static String messageLines[];

    /**
     * -1 means no icon. It also selects the slower scroll pace and the shorter wrap length in
     * drawIntroPanel.
     */
    public static short iconId;

    /**
     * Set by drawIntroPanel once the text has scrolled far enough and never cleared there. While
     * true, the skip label is drawn and GameScreen.update is no longer called.
     */
    static boolean autoSkip;

    /**
     * Draws a panel at origin (i, j): an optional animated icon over a frame image, then message
     * lines that rise by counter pixels per call. Without an icon, counter moves 2 per call and a
     * 30-pixel strip is filled at the bottom.
     */
    private void drawIntroPanel(int i, int j)
    {
        Canvas2.fillRect((byte)1, i, j, 240, 320, true, 20, 0, 0);
        int colors[] = {
                2365710, 15311452
        };
        int height = 0;
        if(iconId != -1)
        {
            // Centres the frame image horizontally in the 240-wide panel using its own width.
            Canvas2.drawImage(219, i + 120 - Canvas2.getImage(219).getWidth() / 2, j + 5 + 50, 20, (byte)0, 20);
            Canvas2.drawRegion(iconId, i + 120 - 20, j + 30 + 50, 40 * (animFrame % 4 / 2), 0, 40, 36, 20, (byte)0, 20);
            height = 160;

            // bullets is allocated by its field initializer, so initBullets runs only if bullets
            // was later set to null.
            if(bullets == null) {
                initBullets();
            }
            updateBullets();
        }
        if (messageLines != null)
        {
            Canvas2.fillRect((byte)1, i, j, 240, height + 60, true, 20, 0, 10);
            // Scroll thresholds derive from line count. For example, 4 lines give i1 = 50:
            // autoSkip fires at counter 100, and counter wraps to 0 at 200 with an icon or at 400
            // without one.
            int i1 = (messageLines.length * 25) / 2;

            // Scroll the message lines upwards
            for (int j1 = 0; j1 < messageLines.length; j1++)
                Canvas2.drawOutlinedString((byte) 4, messageLines[j1], i + 120, j + 320 + 20 + j1 * 23 - counter, 0x20 | 0x1, colors[0], colors[1], 2);

            if (iconId != -1) {
                if (++counter >= i1 * 2){
                    autoSkip = true;
                }
            } else {
                if ((counter += 2) >= i1 * 2) {
                    autoSkip = true;
                }
            }

            if(iconId != -1) {
                // After wrapping, autoSkip stays true, so the skip label keeps showing while the
                // text restarts.
                if (counter >= i1 * 2 * 2)
                    counter = 0;
            } else {
                Canvas2.fillRect((byte)1, i, j + 320 - 30, 240, 30, true, 20, 0, 10);
                if (counter >= i1 * 2 * 4)
                    counter = 0;
            }
        }
        
        if (autoSkip) {            
            Canvas2.drawString((byte)4, "\u8df3\u8fc7", i+12, j + 320 - 10 + lineHeight/2, 0x20 | 0x4, 0xffffff, 20);
        } else {

            // The check comes after the increment. With an icon, counter goes 0 to 1 on the first
            // call, so setRunning fires once. Stepping by 2 from 0 never hits 1.
            if(counter == 1) 
                GameScreen.setRunning(true);
            GameScreen.update(0, true);
        }
    }

    /**
     * Clears to black, centres one prompt line and draws two footer button labels.
     */
    private void drawSoundPrompt(Graphics g)
    {
        fillBackground(g, 0x000000);

        String text[] = {
                "\u8981\u6253\u5f00\u58f0\u97f3\u5417\uff1f"
        };
        Canvas2.drawString((byte) 4, text[0], GameMap.cameraX + 240 / 2, GameMap.cameraY + 320 / 2, 0x20 | 0x1, 0xffffff, 50);
        drawFooterButtons("\u786e\u5b9a", "\u53d6\u6d88");
    }

    /**
     * Cuts the image into strips max_size wide (vertical true) or tall (false), with
     * ceil(dimension / max_size) strips. Each strip shows min(scale * iterations_max, max_size)
     * pixels from its own start, so all strips grow together as scale rises. For example, a
     * 50-wide image with max_size 8 gives 7 strips, each 4 pixels wide at scale 2 and full at
     * scale 4.
     */
    private void drawTiledImage(short id, boolean vertical, int max_size, int iterations_max, int scale, int x, int y, int layer)
    {
        int tile_w = Canvas2.getImage(id).getWidth();
        int tile_h = Canvas2.getImage(id).getHeight();

        if (vertical) {
            int tiles = (tile_w + max_size - 1) / max_size;
            for (int i = 0; i < tiles; i++)
            {
                Canvas2.drawRegion(id, x + i * max_size, y, max_size * i, 0, Math.min(scale * iterations_max, max_size), tile_h, 20, (byte)0, layer);
            }
        } else {
            int tiles = (tile_h + max_size - 1) / max_size;
            for (int i = 0; i < tiles; i++)
            {
                Canvas2.drawRegion(id, x, y + i * max_size, 0, max_size * i, tile_w, Math.min(scale * iterations_max, max_size), 20, (byte)0, layer);
            }
        }
    }

    final byte pageFirst = 0;
    final byte pageSecond = 1;
    final byte mode = 2;
    final byte pageFourth = 3;
    final byte pageFifth = 4;
    final byte pageSixth = 5;

    /**
     * Each row starts with a kind code and holds two or three values. In rows starting with 1, the
     * second values run from 0 to 35, the index range of scriptTexts.
     */
    short introScript[][] = {
            {5, 1},
            {0, 113, 29},{1, 0, 1},{0, -1, -1},{1, 1, 1},{3, 10, 54},{1, 2, 1},{3, 63, 54},
            {1, 3, 1},{3, 116, 54},{1, 4, 1},{3, -1, -1},{2, 1},{2, 1},{2, 1},{2, 1},
            {1, 5, 1},{2, 1}, {0, 10, 54},{1, 6, 1} };

    short scriptEquip[][] = {
            {5, 1},
            {0, 62, 37},{1, 7, 1},{0, -1, -1},{2, 4},
            {2, 1}, {0, 121, 99},{1, 8, 1},{2, 1},
            {1, 9, 1},{1, 24, 1},{1, 35, 1}
    };

    short dialogScript[][] = {
            {0, 60, 80},{1, 10, 1},{0, 60, 37},{1, 11, 1},{0, 106, 80},{1, 12, 1},{0, 60, 125},
            {1, 13, 1},{0, 18, 80},{1, 14, 1},{0, -1, -1},{1, 15, 1},{2, 2},
            {2, 4},{2, 1},{2, 1},{2, 4},{2, 4}
    };

    short battleScript[][] = {
            {1, 16, 1},{1, 17, 1},{2, 2},
            {2, 4},{2, 1},{2, 1},{0, 102, 111},{1, 18, 1},
            {0, -1, -1}, {1, 19, 1}
    };

    short endScript[][] = {
            {1, 20, 0},{0, 150, 218},{1, 21, 0},{2, 1},{2, 4},{0, 120, 3},{1, 22, 1},
            {0, -1, -1},{1, 23, 1}
    };

    short creditsScript[][] = {
            {5, 1},
            {1, 25, 1},{0, 49, 117},{1, 26, 1},{0, -1, -1},{2, 4},
            {1, 27, 1},{2, 4},{2, 3},{0, 75, 117},{1, 28, 1},{0, -1, -1},
            {2, 4}, {1, 29, 1},{2, 4},{2, 1},{0, 62, 144},{1, 30, 1},
            {0, -1, -1},{4, 87, 92},{1, 31, 1},{0, 62, 53},{1, 32, 1},{1, 33, 1},{1, 34, 1}
    };

    /**
     * Entries are addressed by position from the script tables, so inserting or removing one
     * shifts every later index. The #B and #A tokens are embedded in the text and must be kept
     * paired.
     */
    String scriptTexts[] = {
            "\u8fd9\u91cc\u662f\u4eba\u7269\u5c1a\u672a\u5206\u914d\u7684#B\u6f5c\u529b\u70b9#A\uff0c\u4eba\u7269\u5728\u5347\u7ea7\u65f6\u53ef\u81ea\u52a8\u83b7\u5f97#B1#A\u70b9\uff0c\u4e5f\u53ef\u4ee5\u901a\u8fc7\u4f7f\u7528\u7279\u6b8a\u9053\u5177#B\u7532\u5b50\u4e39#A\u6765\u83b7\u5f97",
            "\u6bcf\u4e2a\u89d2\u8272\u90fd\u6709#B3\u4e2a#A\u5929\u8d4b\u7cfb\uff0c\u4ed6\u4eec\u5206\u522b\u662f",
            "#B\u5355\u653b#A\u7cfb:\u53ef\u7531\u6b64\u4e60\u5f97\u5f3a\u5927\u7684#B\u5355\u4f53\u653b\u51fb#A\u6280\u80fd",
            "#B\u7fa4\u653b#A\u7cfb:\u53ef\u7531\u6b64\u4e60\u5f97#B\u7fa4\u4f53\u4f24\u5bb3#A\u6027\u6280\u80fd",
            "#B\u8f85\u52a9#A\u7cfb:\u53ef\u7531\u6b64\u4e60\u5f97#B\u8f85\u52a9#A\u3001#B\u6062\u590d#A\u7c7b\u6280\u80fd",
            "\u6bcf\u4e2a\u7cfb\u6709#B5\u5c42#A\u5929\u8d4b\uff0c\u7531\u4e0a\u81f3\u4e0b\uff0c\u63d0\u5347\u6bcf\u5c42\u5929\u8d4b\u6240\u9700\u7684\u6f5c\u529b\u70b9\u4f1a#B\u9010\u5c42\u589e\u591a",
            "\u63d0\u5347\u5929\u8d4b\u9700\u8981#B\u7531\u4e0a\u81f3\u4e0b#A\u9010\u5c42\u63d0\u5347\uff0c#B\u5929\u8d4b\u540e\u9762\u7684\u6570\u5b57#A\u8868\u793a\u8be5\u5929\u8d4b\u9700\u8981#B\u63d0\u5347\u7684\u6b21\u6570#A",

            "\u56db\u76f8\u7384\u4eea\u76d8\u4e0a\u53ef\u4ee5\u540c\u65f6\u88c5\u59074\u4ef6\u6cd5\u5668,\u6309\u786e\u5b9a\u952e\u8fdb\u5165\u6cd5\u5668\u9009\u62e9\u754c\u9762",
            "\u6cd5\u5668\u5206\u4e3a#B\u88ab\u52a8\u6cd5\u5b9d#A\u548c#B\u4e3b\u52a8\u6cd5\u5b9d#A2\u7c7b\uff0c#B\u88ab\u52a8\u6cd5\u5b9d#A\u88c5\u5907\u5373\u53ef\uff0c\u65e0\u9700\u4f7f\u7528\u3002",
            "#B\u4e3b\u52a8\u6cd5\u5b9d#A\u88c5\u5907\u4e4b\u540e\u53ef\u4ee5\u5728\u6218\u6597\u4e2d\u9009\u62e9#B\u5668#A\u8fdb\u884c\u4F7F\u7528,",

            "\u9009\u62e9#B\u653b#A\u6307\u4ee4\uff0c\u4f7f\u7528\u666e\u901a\u653b\u51fb\u653b\u51fb\u654c\u4eba",
            "\u9009\u62e9#B\u5546#A\u6307\u4ee4\uff0c\u53ef\u4ee5\u5728\u6218\u6597\u4e2d\u8d2d\u4e70\u836f\u7269",
            "\u9009\u62e9#B\u7269#A\u6307\u4ee4\uff0c\u5728\u6218\u6597\u4e2d\u4f7f\u7528\u836f\u7269",
            "\u9009\u62e9#B\u5668#A\u6307\u4ee4\uff0c\u796d\u8d77\u6cd5\u5668\u5bf9\u654c\u4eba\u9020\u6210\u4f24\u5bb3",
            "\u9009\u62e9#B\u6280#A\u6307\u4ee4\uff0c\u4f7f\u7528\u6280\u80fd\u653b\u51fb\u654c\u4eba",
            "\u4e0b\u9762\u662f\u6280\u80fd\u6f14\u793a",
            "\u9700\u8981#B\u6ce8\u610f#A\u7684\u662f\uff0c\u6e38\u620f\u4e2d\u67d0\u4e9b\u6280\u80fd\u5728\u4f7f\u7528\u540e\u9700\u8981#B\u7b49\u5f85\u4e00\u6bb5\u65f6\u95f4#A\u624d\u80fd\u4f7f\u7528",
            "\u4f8b\u5982\u521a\u521a\u4f7f\u7528\u7684#B\u5e7b\u6708\u65a9",
            "\u6280\u80fd\u540e\u9762\u7684#B\u6f0f\u6597\u56fe\u6807#A\u8868\u793a\u8be5\u6280\u80fd\u6682\u65f6\u65e0\u6cd5\u4f7f\u7528\uff0c#B\u6f0f\u6597\u540e\u9762\u7684\u6570\u5b57#A\u8868\u793a\u9700\u8981\u7b49\u5f85\u7684\u56de\u5408",
            "\u90a3\u4e48\u4e0b\u9762\u5c1d\u8bd5\u7528\u5176\u4ed6\u7684\u6280\u80fd\u8fdb\u884c\u653b\u51fb\u5427!",

            "\u88c5\u5907\u4e3b\u52a8\u6cd5\u5b9d\u540e\uff0c\u754c\u9762\u4e0a\u4f1a\u51fa\u73b0\u4e00\u4e2a\u7403\u4f53",
            "\u4e0a\u9762\u7684\u6570\u5b57\u8868\u793a\u56db\u76f8\u7384\u4eea\u76d8\u6240\u805a\u96c6\u7684#B\u7075\u6c14#A,\u4F7F\u7528\u6cd5\u5b9d\u65f6\u9700\u8981\u6d88\u8017\u7075\u6c14\uff0c#B\u7075\u6c14#A\u6bcf\u56de\u5408\u4f1a\u589e\u52a0\u4e00\u70b9\uff0c\u4e0a\u9650\u4e5d\u70b9",
            "\u8fd9\u4e2a\u6570\u5b57\u8868\u793a\u4F7F\u7528\u8be5\u6cd5\u5b9d\u6240\u9700\u7684#B\u7075\u6c14\u70b9\u6570",
            "\u9002\u65f6\u7684\u4F7F\u7528\u6cd5\u5b9d\u5c06\u4F1A\u4F7F\u6218\u6597\u66f4\u4e3a\u8f7b\u677e!",
            "\u6bcf\u79cd\u6cd5\u5b9d\u7684\u7528\u9014#B\u5404\u4e0d\u76f8\u540c#A\uff0c\u88c5\u5907\u4E0D\u540C\u7684\u6cd5\u5B9D\u53EF\u4EE5\u4F53\u9A8C\u4E0D\u540c\u7684\u6E38\u620F\u4E50\u8DA3!",
            "\u6e38\u620f\u4e2d\u6240\u6709\u7684\u88c5\u5907\u90fd\u53ef\u4ee5\u7ecf\u8fc7#B\u9644\u9b42#A\u53d8\u7684#B\u66f4\u4e3a\u5f3a\u5927#A",
            "\u9009\u7528\u4e0d\u540c\u7684\u7cbe\u9b44\u53ef\u4ee5\u6253\u9020\u51fa\u5b8c\u5168#B\u4e2a\u6027\u5316#A\u7684\u88c5\u5907\u751a\u81f3\u662f#B\u795e\u5668#A!",

            "\u5de6\u8fb9\u7684\u7a7a\u683c\u653e\u5165#B\u9700\u6253\u9020\u7684\u88c5\u5907#A\u3002",
            "\u9700\u8981\u9644\u9B42\u7684\u88C5\u5907#B\u5fc5\u987B\u5148\u8FDB\u884C\u5378\u4E0B#A\u624D\u53EF\u4EE5\u6253\u9020\u3002",
            "\u5176\u6B21\uff0c#B\u9009\u62E9\u7CBE\u9B44",
            "\u88C5\u5907\u5FC5\u987B\u4E0E\u7CBE\u9B44\u7684\u7C7B\u578B\u76F8\u540C\uff0C\u5373#B\u6B66\u5668\u53EA\u80FD\u9644\u9B42\u653B\u51FB\u7C7B\u7CBE\u9B44\uff0C\u4E0D\u80FD\u9644\u9B42\u52A0\u9632\u5FA1\u7C7B\u7CBE\u9B44#A\u3002\u7CFB\u7EDF\u4F1A\u81EA\u52A8\u5217\u51FA\u53EF\u9009#B\u7CBE\u9B44#A\u3002",
            "\u5C06\u6B66\u5668\u548C\u7CBE\u9B44\u51C6\u5907\u597D\u4E4B\u540E\uff0C\u70B9\u51FB#B\u9644\u9B42#A\u3002",
            "\u6B64\u65F6\u4F1A\u51FA\u73B0\u4E00\u4E2A\u4E0A\u5347\u7684\u6C14\u69FD\uff0C\u5B83\u8868\u793A\u5F53\u524D\u7089\u4E2D\u7684\u706B\u5019#B\u6E29\u5EA6#A\u3002",
            "\u6E29\u5EA6\u4E0D\u80FD#B\u8FC7\u9AD8#A\u6216#B\u8FC7\u4F4E#A\uff0C\u4E0D\u7136\u4F1A\u5BF9\u88C5\u5907\u7684\u8574\u7075\u6709\u6240\u635F\u8017\u3002\u53EA\u6709\u5F53\u706B\u5019\u5230\u8FBE\u8FD9\u91CC\u65F6\uff0C\u8868\u793A#B\u6E29\u5EA6\u6B63\u597D#A\uff0C\u53EF\u4EE5#B\u5B8C\u7F8E\u9644\u9B42#A\u3002",
            "\u5207\u8BB0\uff0C\u56E0\u4E3A\u5BF9#B\u6E29\u5EA6#A\u7684\u628A\u63E1\u4E0D\u8DB3\uff0C#B\u800C\u5BFC\u81F4\u88C5\u5907\u7075\u8574\u635F\u5931\u81F30\u65F6\uff0C\u88C5\u5907\u4F1A\u88AB\u76F4\u63A5\u6467\u6BC1#A\u3002",
            "\u4E0B\u9762\u5C31\u8BA9\u6211\u4EEC\u6765\u8BD5\u8BD5\u5427\u3002"
    };
    
    short selectedSlot1 = -1;

    short pendingX = -1;

    short markerX = -1;

    short markerY = -1;

    short highlightX = -1;

    short highlightY = -1;

    public final byte screenId = 0;

    public final byte tabSide = 1;

    public final byte columnSpacing = 2;

    /**
     * Starts at 50 and rises to 95 while not animating. Once animating is set it falls to 1. The
     * typewriter sets it to 0, where it stays until the hand-off restores 50.
     */
    int animTimer = 50;

    /**
     * Counts frames after the typewriter finishes: the pointer appears at 50 and the hand-off
     * happens at 60.
     */
    int stepCounter = 0;

    boolean animating = false;

    boolean finished = false;

    /**
     * Position passed to drawTypewriterText. It advances every fifth animFrame unless paused.
     */
    int stepIndex = 0;

    /**
     * Counts every frame at animTimer 1, not only during a pause. A pause therefore ends on the
     * first frame it exceeds 30, and it may end at once if enough ticks built up beforehand.
     */
    int waitTicks = 0;

    boolean milestoneReached = false;

    boolean confirmQuit = false;

    /**
     * Renders one frame of the title sequence, then steps animTimer at the end, so every test in
     * this frame sees the pre-update value.
     */
    private void paintIntro(Graphics graphics)
    {
        GameMap.setScroll(0, 0);
        GameScreen.renderLayers(0, 0);
        // Offset is min(animTimer * 3, 123). At 50 it is capped at 123, and it only starts moving
        // once the timer falls below 41, reaching 3 at timer 1.
        Canvas2.drawImage(258, GameMap.cameraX, GameMap.cameraY - Math.min(animTimer*3, 82*3/2), 20, (byte)0, 0);
        // Offset is min(animTimer * 2, 100), so the image sits at camera + 250 until the timer
        // drops below 50, then sinks to camera + 348 at timer 1.
        drawWavyImage((short)336, GameMap.cameraX, GameMap.cameraY - 70 + 420 - Math.min(animTimer*2, 100));

        // Sorting one frame before rendering starts at 60. The null check below covers frames
        // where the sort has not happened.
        if(animTimer == 59) {
            game.sortByDepth();
        }

        if(animTimer >= 60) {

            if(game.depthOrder == null) {
                game.sortByDepth();
            }
            game.render(0);

            // Scale (animTimer - 60) / 3 with iterations_max 2 fills the 8-pixel strips at scale
            // 4, which is animTimer 72.
            drawTiledImage((short)223, true, 8, 2, (int)(animTimer - 60)/3, GameMap.cameraX + 64, GameMap.cameraY, 0);
            drawTiledImage((short)224, true, 8, 2, (int)(animTimer - 60)/3, GameMap.cameraX + 115, GameMap.cameraY + 52, 0);

            drawTiledImage((short)225, true, 8, 2, (int)(animTimer - 60)/3, GameMap.cameraX + 6, GameMap.cameraY + 39, 0);
        }

        if(animTimer >= 60) {
            // With 9-pixel strips and iterations_max 3, the horizontal wipe completes at scale 3,
            // which is animTimer 69.
            drawTiledImage((short)236, false, 9, 3, (int)(animTimer - 60)/3, GameMap.cameraX + 5, GameMap.cameraY + 150, 0);
        }

        if(animTimer >= 90) {
            int px = 120;
            int py = 299;
            byte[] frames = {0, 1, 2, 3, 4, 5};
            if (state == 2) {
                Canvas2.drawImage(238, px - 53 - 10, py - 12, 20, (byte) 0, 10);

                Canvas2.drawRegion(245, px - 53 + 13 - 10, py - 10, 0, frames[counter] * 19, 106, 19, 20, (byte) 0, 10);
            }
        }

        if (animating){
            if (animTimer <= 65) {
                if(game.depthOrder == null) {
                    game.sortByDepth();
                }
                game.render(0);

                // Both copies settle at animTimer 41. At 65 the top copy is 72 pixels above and
                // the bottom copy sits at screenHeight. At 41 both offsets hit their limits (0 and
                // 72).
                Canvas2.drawImage(32, GameMap.cameraX, GameMap.cameraY - Math.max(0, (animTimer - 65 + 24)* 3), 20, (byte)2, 0);
                Canvas2.drawImage(32, GameMap.cameraX, GameMap.cameraY + GameMap.screenHeight - Math.min(24*3, (65 - animTimer) * 3), 20, (byte)1, 0);
            }

            // The typewriter runs only while the timer is held at 1. Its stop list makes stepIndex
            // stall at each multiple of 5 up to 40.
            if (animTimer == 1)
            {
                // The text pauses for a while at each of these steps
                byte stopIndexes[] = {
                        5, 10, 15, 20, 25, 30, 35, 40
                };

                finished = drawTypewriterText(stepIndex);

                if(!milestoneReached) {
                    for(int i = 0; i < stopIndexes.length; i++) {
                        if(stepIndex == stopIndexes[i]) {
                            milestoneReached = true;
                            break;
                        }
                    }
                }

                if(!milestoneReached && (animFrame % 5 == 0)) {
                    stepIndex++;
                }

                waitTicks++;
                if(waitTicks > 30 && milestoneReached) {
                    waitTicks = 0;
                    stepIndex++;
                    milestoneReached = false;
                }

                // Zeroing animTimer makes the stepCounter block below run in this same frame. The
                // decrement further down leaves 0 untouched.
                if (finished)
                {
                    EffectPlayer.play(GameMap.cameraX + 200 / 2, GameMap.cameraY + 380 / 2, 58, 0, 0);
                    animTimer = 0;
                }
            }

            if(animTimer == 0) {
                if(stepCounter == 5) {

                }
                if(stepCounter >= 6) {

                }

                if(stepCounter == 50)
                {
                    GameScreen.showPointer(GameMap.cameraX + 262 / 2, GameMap.cameraY + 416 / 2, false);
                }
                if(stepCounter == 30) {

                }

                // Hand-off: resets the game, switches to state 1 and restores the timers and
                // indices so the intro can run again.
                if (stepCounter == 60) {
                    game.resetGame();
                    setState((byte) 1);
                    GameScreen.active = true;
                    animTimer = 50;
                    stepCounter = 0;
                    animating = false;
                    finished = false;
                    stepIndex = 0;
                    lastIndex = 0;
                }

                stepCounter++;
            }
        }
        // Only values above 1 are decremented, so the timer parks at 1 for the typewriter and at 0
        // after it.
        if (animating)
        {
            if (animTimer > 1)
                animTimer--;
        } else
        if (animTimer < 95)
            animTimer++;

        // Drawn last, on layer 9999, so the quit confirmation overlays everything else.
        if(confirmQuit) {
            GameScreen.renderLayers(0, 9999);
            String[] spretext = {
                    "\u662F\u5426\u786E\u5B9A\u9000\u51FA\u6E38\u620F",
            };

            Canvas2.drawString((byte)4, spretext[0], GameMap.cameraX + 240 / 2, GameMap.cameraY + 200 / 2 , 0x20 | 0x1, 0xffffff, 9999);

            drawArrows(GameMap.cameraX, GameMap.cameraY, 0, 1, true);
        }

    }

    short cursor = 0;

    int index = 0;

    /**
     * Reset to 0 by the intro hand-off.
     */
    int lastIndex = 0;

    /**
     * Twenty entries of three shorts, allocated up front.
     */
    short bullets[][] = new short[20][3];

}
