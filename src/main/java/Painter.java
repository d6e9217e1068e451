import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static draw helper. Every draw call queues one primitive with a depth, its last int argument;
 * GameView.paintSorted sorts the queue by depth each frame (equal depths keep their call order),
 * paints it through paintQueued and empties it. Queued coordinates are world coordinates and are
 * painted less GameMap.cameraX/cameraY. Transforms are the game's own codes (0 none, 1 mirror,
 * 2 flip, 3 rotate 180); anchors are MIDP's. Also holds the image cache by id, the resource
 * packages and a few small utilities.
 */
public final class Painter {
    // One map layer alone can queue about 374 tiles.
    private static final int QUEUE_MAX = 3000;

    // The depth queue. A queued call takes slot queueSize++ with drawOrder[slot] = slot; the sort
    // permutes drawOrder by depths[slot].
    static int queueSize;
    static int[] drawOrder = new int[QUEUE_MAX];
    static int[] depths = new int[QUEUE_MAX];

    // Slot kinds; 0-4 and 7 are the callers' own primitive tags.
    private static final byte ROUND_RECT = 0, RECT = 1, ARC = 2, LINE = 3, TEXT = 4, IMAGE = 5, ARGB = 6, CLIPPED_TEXT = 7;

    // Per slot: kind, x, y (world); w, h (region or shape size, clip size, line end); a, b (source
    // x, y, arc sizes or angles, clip x, y; a is the text edge colour, -1 none); anchor; colour;
    // mode (transform of a region, 1 = fill for a shape); the image or the string.
    private static byte[] kinds = new byte[QUEUE_MAX];
    private static int[] xs = new int[QUEUE_MAX];
    private static int[] ys = new int[QUEUE_MAX];
    private static int[] ws = new int[QUEUE_MAX];
    private static int[] hs = new int[QUEUE_MAX];
    private static int[] as = new int[QUEUE_MAX];
    private static int[] bs = new int[QUEUE_MAX];
    private static int[] anchors = new int[QUEUE_MAX];
    private static int[] colors = new int[QUEUE_MAX];
    private static byte[] modes = new byte[QUEUE_MAX];
    private static Image[] slotImages = new Image[QUEUE_MAX];
    private static String[] slotTexts = new String[QUEUE_MAX];
    // One row of a translucent fill.
    private static int[] rgbRow = new int[240];

    // Game transform code -> MIDP transform.
    private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};

    /**
     * Image id -> name; id loads /img/<name>.png. Ids 0..399 are named by their number, and the
     * named sheets sit at fixed ids: s<n> (map sprites) at 500 + n, f<n> (battle units) at 600 + n,
     * head<n> (portraits) at 650 + n, e<n> (effects) at 700 + n. GameScreen.findImageIndex scans it.
     */
    static String[] imageNames = new String[763];
    static {
        for (int i = 0; i < 400; i++) {
            imageNames[i] = String.valueOf(i);
        }
        for (int i = 0; i <= 66; i++) {
            imageNames[500 + i] = "s" + i;
        }
        for (int i = 0; i <= 35; i++) {
            imageNames[600 + i] = "f" + i;
        }
        for (int i = 0; i <= 9; i++) {
            imageNames[650 + i] = "head" + i;
        }
        for (int i = 0; i <= 62; i++) {
            imageNames[700 + i] = "e" + i;
        }
    }

    // Loaded images by id, and the tile names loadTileImages put at 400 * slot + i (/tile/<name>.png).
    private static Image[] images = new Image[1264];
    private static String[] tileFiles = new String[1264];
    // Stands in for a missing image: 1x1, transparent.
    private static Image blank = Image.createRGBImage(new int[1], 1, 1, true);

    // Packages read so far (path -> Hashtable of name -> bytes), and the one openPackage chose.
    private static Hashtable packages = new Hashtable();
    private static Hashtable currentPackage;

    private static int queue(byte kind, int x, int y, int depth) {
        int slot = queueSize++;
        kinds[slot] = kind;
        xs[slot] = x;
        ys[slot] = y;
        depths[slot] = depth;
        drawOrder[slot] = slot;
        return slot;
    }

    // ---- image regions ----

    // Whole image: img id, x, y, anchor, transform, depth.
    static void draw(int img, int x, int y, int anchor, byte transform, int depth) {
        Image image = getImage(img);
        draw(img, x, y, 0, 0, image.getWidth(), image.getHeight(), anchor, transform, depth);
    }

    static void drawImage(int img, int x, int y, int anchor, byte transform, int depth) {
        draw(img, x, y, anchor, transform, depth);
    }

    static void drawIcon(int img, int x, int y, int anchor, byte transform, int depth) {
        draw(img, x, y, anchor, transform, depth);
    }

    // Image region: img id, x, y, source sx, sy, w, h, anchor, transform, depth. The image is
    // taken now, so releasing it later in the frame does not matter.
    static void draw(int img, int x, int y, int sx, int sy, int w, int h, int anchor, byte transform, int depth) {
        int slot = queue(IMAGE, x, y, depth);
        slotImages[slot] = getImage(img);
        as[slot] = sx;
        bs[slot] = sy;
        ws[slot] = w;
        hs[slot] = h;
        anchors[slot] = anchor;
        modes[slot] = transform;
    }

    static void drawRegion(int img, int x, int y, int sx, int sy, int w, int h, int anchor, byte transform, int depth) {
        draw(img, x, y, sx, sy, w, h, anchor, transform, depth);
    }

    static void drawImageRegion(int img, int x, int y, int sx, int sy, int w, int h, int anchor, byte transform, int depth) {
        draw(img, x, y, sx, sy, w, h, anchor, transform, depth);
    }

    static void drawSegment(int img, int x, int y, int sx, int sy, int w, int h, int anchor, byte transform, int depth) {
        draw(img, x, y, sx, sy, w, h, anchor, transform, depth);
    }

    // Region from a rect {sx, sy, w, h} (bytes read unsigned): img id, x, y, rect, anchor,
    // transform, depth.
    static void draw(int img, int x, int y, byte[] rect, int anchor, byte transform, int depth) {
        draw(img, x, y, rect[0] & 0xFF, rect[1] & 0xFF, rect[2] & 0xFF, rect[3] & 0xFF, anchor, transform, depth);
    }

    static void drawFrame(int img, int x, int y, byte[] rect, int anchor, byte transform, int depth) {
        draw(img, x, y, rect, anchor, transform, depth);
    }

    static void drawClip(int img, int x, int y, byte[] rect, int anchor, byte transform, int depth) {
        draw(img, x, y, rect, anchor, transform, depth);
    }

    static void drawRegion(int img, int x, int y, byte[] rect, int anchor, byte transform, int depth) {
        draw(img, x, y, rect, anchor, transform, depth);
    }

    static void drawImageByteRect(int img, int x, int y, byte[] rect, int anchor, byte transform, int depth) {
        draw(img, x, y, rect, anchor, transform, depth);
    }

    // The same with an int[] rect {sx, sy, w, h}.
    static void drawImageRect(int img, int x, int y, int[] rect, int anchor, byte transform, int depth) {
        draw(img, x, y, rect[0], rect[1], rect[2], rect[3], anchor, transform, depth);
    }

    static void drawFrameRect(int img, int x, int y, int[] rect, int anchor, byte transform, int depth) {
        drawImageRect(img, x, y, rect, anchor, transform, depth);
    }

    // Composite frame: img id, frames (frames[frame] holds 5-byte module records {rect index,
    // dx, dy, dx of the flipped frame (unused here), transform}: GameView.frameTable pairs each
    // piece with its mirror so), rects {sx, sy, w, h}, x, y of the frame's anchor point, frame,
    // flipX mirrors the whole frame about x, depth. Each module is queued as a region.
    static void draw(int img, byte[][] frames, byte[][] rects, int x, int y, int frame, boolean flipX, int depth) {
        byte[] modules = frames[frame];
        for (int i = 0; i < modules.length; i += 5) {
            byte[] rect = rects[modules[i] & 0xFF];
            int dx = flipX ? -modules[i + 1] - (rect[2] & 0xFF) : modules[i + 1];
            draw(img, x + dx, y + modules[i + 2], rect, 20, (byte) (flipX ? modules[i + 4] ^ 1 : modules[i + 4]), depth);
        }
    }

    static void drawFrame(int img, byte[][] frames, byte[][] rects, int x, int y, int frame, boolean flipX, int depth) {
        draw(img, frames, rects, x, y, frame, flipX, depth);
    }

    static void drawFrames(int img, byte[][] frames, byte[][] rects, int x, int y, int frame, boolean flipX, int depth) {
        draw(img, frames, rects, x, y, frame, flipX, depth);
    }

    static void drawAnimFrame(int img, byte[][] frames, byte[][] rects, int x, int y, int frame, boolean flipX, int depth) {
        draw(img, frames, rects, x, y, frame, flipX, depth);
    }

    static void drawSprite(int img, byte[][] frames, byte[][] rects, int x, int y, int frame, boolean flipX, int depth) {
        draw(img, frames, rects, x, y, frame, flipX, depth);
    }

    // Straight onto g, not queued (the map's back buffer): img id, x, y, source sx, sy, w, h,
    // anchor, transform.
    static void drawRegionOn(Graphics g, int img, int x, int y, int sx, int sy, int w, int h, int anchor, int transform) {
        blit(g, getImage(img), x, y, sx, sy, w, h, anchor, transform);
    }

    private static void blit(Graphics g, Image image, int x, int y, int sx, int sy, int w, int h, int anchor, int transform) {
        g.drawRegion(image, sx, sy, w, h, TRANSFORMS[transform], x, y, anchor);
    }

    // ---- numbers ----

    // Number from a digit strip (digit d at sx = d * w, sy): value, img id, sy, x = left edge,
    // y = bottom edge (mode 3: vertical centre), glyph w, h, gap between glyphs, mode, depth.
    static void draw(int value, int img, int sy, int x, int y, int w, int h, int gap, int mode, int depth) {
        y -= mode == 3 ? h / 2 : h;
        for (int i = countDigits(value) - 1; i >= 0; i--) {
            draw(img, x + i * (w + gap), y, value % 10 * w, sy, w, h, 20, (byte) 0, depth);
            value /= 10;
        }
    }

    // The same; leftTop puts the number's top-left corner at x, y, else its bottom-right corner.
    static void draw(int value, int img, int sy, int x, int y, int w, int h, int gap, boolean leftTop, int depth) {
        int width = countDigits(value) * (w + gap) - gap;
        draw(value, img, sy, leftTop ? x : x - width, leftTop ? y + h : y, w, h, gap, 1, depth);
    }

    static void drawNumber(int value, int img, int sy, int x, int y, int w, int h, int gap, int mode, int depth) {
        draw(value, img, sy, x, y, w, h, gap, mode, depth);
    }

    static void drawSmallNumber(int value, int img, int sy, int x, int y, int w, int h, int gap, boolean leftTop, int depth) {
        draw(value, img, sy, x, y, w, h, gap, leftTop, depth);
    }

    static void drawDigits(int value, int img, int sy, int x, int y, int w, int h, int gap, boolean leftTop, int depth) {
        draw(value, img, sy, x, y, w, h, gap, leftTop, depth);
    }

    // "value/max" from a strip of 11 equal glyphs 0-9 and '/' (glyph w = image width / 11, h =
    // image height): value, max, img id, x = centre, y = top, gap between glyphs, depth.
    static void draw(int value, int max, int img, int x, int y, int gap, int depth) {
        Image image = getImage(img);
        int w = image.getWidth() / 11;
        int h = image.getHeight();
        int valueDigits = countDigits(value);
        int left = x - ((valueDigits + 1 + countDigits(max)) * (w + gap) - gap) / 2;
        draw(value, img, 0, left, y + h, w, h, gap, 1, depth);
        draw(img, left + valueDigits * (w + gap), y, 10 * w, 0, w, h, 20, (byte) 0, depth);
        draw(max, img, 0, left + (valueDigits + 1) * (w + gap), y + h, w, h, gap, 1, depth);
    }

    static void drawFraction(int value, int max, int img, int x, int y, int gap, int depth) {
        draw(value, max, img, x, y, gap, depth);
    }

    static void drawRatio(int value, int max, int img, int x, int y, int gap, int depth) {
        draw(value, max, img, x, y, gap, depth);
    }

    // ---- text ----

    // Text in the current font: kind (4), string, x, y, anchor, colour, depth.
    static void draw(byte kind, String text, int x, int y, int anchor, int color, int depth) {
        draw(kind, text, x, y, anchor, -1, color, depth);
    }

    static void drawText(byte kind, String text, int x, int y, int anchor, int color, int depth) {
        draw(kind, text, x, y, anchor, color, depth);
    }

    static void drawString(byte kind, String text, int x, int y, int anchor, int color, int depth) {
        draw(kind, text, x, y, anchor, color, depth);
    }

    static void drawLabel(byte kind, String text, int x, int y, int anchor, int color, int depth) {
        draw(kind, text, x, y, anchor, color, depth);
    }

    // Outlined text, a one-pixel edge all round: kind (4), string, x, y, anchor, edge colour
    // (-1 none), colour, depth.
    static void draw(byte kind, String text, int x, int y, int anchor, int edge, int color, int depth) {
        int slot = queue(TEXT, x, y, depth);
        slotTexts[slot] = text;
        anchors[slot] = anchor;
        as[slot] = edge;
        colors[slot] = color;
    }

    static void drawText(byte kind, String text, int x, int y, int anchor, int edge, int color, int depth) {
        draw(kind, text, x, y, anchor, edge, color, depth);
    }

    static void drawString(byte kind, String text, int x, int y, int anchor, int edge, int color, int depth) {
        draw(kind, text, x, y, anchor, edge, color, depth);
    }

    static void drawOutlinedString(byte kind, String text, int x, int y, int anchor, int edge, int color, int depth) {
        draw(kind, text, x, y, anchor, edge, color, depth);
    }

    static void drawShadowText(byte kind, String text, int x, int y, int anchor, int edge, int color, int depth) {
        draw(kind, text, x, y, anchor, edge, color, depth);
    }

    // Text clipped to a box (scrolling text): kind (7), string, x, y, clip x, y, w, h, anchor,
    // colour, depth.
    static void drawTextEx(byte kind, String text, int x, int y, int clipX, int clipY, int clipW, int clipH, int anchor, int color, int depth) {
        int slot = queue(CLIPPED_TEXT, x, y, depth);
        slotTexts[slot] = text;
        as[slot] = clipX;
        bs[slot] = clipY;
        ws[slot] = clipW;
        hs[slot] = clipH;
        anchors[slot] = anchor;
        colors[slot] = color;
    }

    // ---- shapes ----

    // Round rect (kind 0: a, b = arc width, height; with 0, 0 a plain rect), rect (kind 1) or arc
    // (kind 2: a, b = start angle, arc angle): kind, x, y, w, h, a, b, fill, anchor (always 20,
    // top-left), colour, depth.
    static void draw(byte kind, int x, int y, int w, int h, int a, int b, boolean fill, int anchor, int color, int depth) {
        int slot = queue(kind, x, y, depth);
        ws[slot] = w;
        hs[slot] = h;
        as[slot] = a;
        bs[slot] = b;
        modes[slot] = (byte) (fill ? 1 : 0);
        colors[slot] = color;
    }

    static void drawArc(byte kind, int x, int y, int w, int h, int a, int b, boolean fill, int anchor, int color, int depth) {
        draw(kind, x, y, w, h, a, b, fill, anchor, color, depth);
    }

    static void fillArc(byte kind, int x, int y, int w, int h, int a, int b, boolean fill, int anchor, int color, int depth) {
        draw(kind, x, y, w, h, a, b, fill, anchor, color, depth);
    }

    static void drawRoundRect(byte kind, int x, int y, int w, int h, int a, int b, boolean fill, int anchor, int color, int depth) {
        draw(kind, x, y, w, h, a, b, fill, anchor, color, depth);
    }

    static void drawRoundBox(byte kind, int x, int y, int w, int h, int a, int b, boolean fill, int anchor, int color, int depth) {
        draw(kind, x, y, w, h, a, b, fill, anchor, color, depth);
    }

    static void drawSlider(byte kind, int x, int y, int w, int h, int a, int b, boolean fill, int anchor, int color, int depth) {
        draw(kind, x, y, w, h, a, b, fill, anchor, color, depth);
    }

    // Rect: kind (1; 0 is a round rect without arcs), x, y, w, h, fill, anchor (always 20),
    // colour, depth.
    static void draw(byte kind, int x, int y, int w, int h, boolean fill, int anchor, int color, int depth) {
        draw(kind, x, y, w, h, 0, 0, fill, anchor, color, depth);
    }

    static void drawRect(byte kind, int x, int y, int w, int h, boolean fill, int anchor, int color, int depth) {
        draw(kind, x, y, w, h, fill, anchor, color, depth);
    }

    static void drawBox(byte kind, int x, int y, int w, int h, boolean fill, int anchor, int color, int depth) {
        draw(kind, x, y, w, h, fill, anchor, color, depth);
    }

    static void fillRect(byte kind, int x, int y, int w, int h, boolean fill, int anchor, int color, int depth) {
        draw(kind, x, y, w, h, fill, anchor, color, depth);
    }

    static void drawBar(byte kind, int x, int y, int w, int h, boolean fill, int anchor, int color, int depth) {
        draw(kind, x, y, w, h, fill, anchor, color, depth);
    }

    static void drawFrame(byte kind, int x, int y, int w, int h, boolean fill, int anchor, int color, int depth) {
        draw(kind, x, y, w, h, fill, anchor, color, depth);
    }

    // Line: kind (3), x1, y1, x2, y2, colour, depth.
    static void drawSegment(byte kind, int x1, int y1, int x2, int y2, int color, int depth) {
        int slot = queue(LINE, x1, y1, depth);
        ws[slot] = x2;
        hs[slot] = y2;
        colors[slot] = color;
    }

    // Translucent fill: x, y, w, h, ARGB colour, depth.
    static void fillArea(int x, int y, int w, int h, int argb, int depth) {
        int slot = queue(ARGB, x, y, depth);
        ws[slot] = w;
        hs[slot] = h;
        colors[slot] = argb;
    }

    static void drawRect(int x, int y, int w, int h, int argb, int depth) {
        fillArea(x, y, w, h, argb, depth);
    }

    // Paints queue slot `slot` on g, less the camera.
    static void paintQueued(Graphics g, int slot) {
        int x = xs[slot] - GameMap.cameraX;
        int y = ys[slot] - GameMap.cameraY;
        boolean fill = modes[slot] != 0;
        g.setColor(colors[slot]);
        switch (kinds[slot]) {
        case IMAGE:
            blit(g, slotImages[slot], x, y, as[slot], bs[slot], ws[slot], hs[slot], anchors[slot], modes[slot]);
            // Drop the reference, so that a released image can be collected.
            slotImages[slot] = null;
            break;
        case ROUND_RECT:
            if (fill) {
                g.fillRoundRect(x, y, ws[slot], hs[slot], as[slot], bs[slot]);
            } else {
                g.drawRoundRect(x, y, ws[slot], hs[slot], as[slot], bs[slot]);
            }
            break;
        case RECT:
            if (fill) {
                g.fillRect(x, y, ws[slot], hs[slot]);
            } else {
                g.drawRect(x, y, ws[slot], hs[slot]);
            }
            break;
        case ARC:
            if (fill) {
                g.fillArc(x, y, ws[slot], hs[slot], as[slot], bs[slot]);
            } else {
                g.drawArc(x, y, ws[slot], hs[slot], as[slot], bs[slot]);
            }
            break;
        case LINE:
            g.drawLine(x, y, ws[slot] - GameMap.cameraX, hs[slot] - GameMap.cameraY);
            break;
        case TEXT:
            if (as[slot] != -1) {
                g.setColor(as[slot]);
                g.drawString(slotTexts[slot], x - 1, y, anchors[slot]);
                g.drawString(slotTexts[slot], x + 1, y, anchors[slot]);
                g.drawString(slotTexts[slot], x, y - 1, anchors[slot]);
                g.drawString(slotTexts[slot], x, y + 1, anchors[slot]);
                g.setColor(colors[slot]);
            }
            g.drawString(slotTexts[slot], x, y, anchors[slot]);
            slotTexts[slot] = null;
            break;
        case CLIPPED_TEXT:
            int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
            g.clipRect(as[slot] - GameMap.cameraX, bs[slot] - GameMap.cameraY, ws[slot], hs[slot]);
            g.drawString(slotTexts[slot], x, y, anchors[slot]);
            g.setClip(clipX, clipY, clipW, clipH);
            slotTexts[slot] = null;
            break;
        case ARGB:
            // drawRGB does not clip on every phone, so the fill is cut to the clip first.
            int left = Math.max(x, g.getClipX()), top = Math.max(y, g.getClipY());
            int w = Math.min(x + ws[slot], g.getClipX() + g.getClipWidth()) - left;
            int bottom = Math.min(y + hs[slot], g.getClipY() + g.getClipHeight());
            if (w <= 0) {
                break;
            }
            if (rgbRow.length < w) {
                rgbRow = new int[w];
            }
            for (int i = 0; i < w; i++) {
                rgbRow[i] = colors[slot];
            }
            for (int row = top; row < bottom; row++) {
                g.drawRGB(rgbRow, 0, w, left, row, w, 1, true);
            }
            break;
        }
    }

    // ---- images ----

    // The image with this id, loaded on first use and kept; a missing file (or an id with no
    // name, such as -1) gives the 1x1 transparent image, never null.
    static Image getImage(int id) {
        if (id < 0 || id >= images.length) {
            return blank;
        }
        if (images[id] == null) {
            String path = null;
            if (id < imageNames.length && imageNames[id] != null) {
                path = "/img/" + imageNames[id] + ".png";
            } else if (tileFiles[id] != null) {
                path = "/tile/" + tileFiles[id] + ".png";
            }
            try {
                images[id] = Image.createImage(path);
            } catch (Exception e) {
                System.out.println("not find image:" + path);
                images[id] = blank;
            }
        }
        return images[id];
    }

    // Map layer tiles: names[i] (/tile/<name>.png) becomes image id 400 * slot + i, replacing
    // what the id held.
    static void loadTileImages(String[] names, int slot) {
        if (400 * slot + names.length > images.length) {
            Image[] grownImages = new Image[400 * slot + 400];
            String[] grownFiles = new String[grownImages.length];
            System.arraycopy(images, 0, grownImages, 0, images.length);
            System.arraycopy(tileFiles, 0, grownFiles, 0, tileFiles.length);
            images = grownImages;
            tileFiles = grownFiles;
        }
        for (int i = 0; i < names.length; i++) {
            tileFiles[400 * slot + i] = names[i];
            images[400 * slot + i] = null;
            getImage(400 * slot + i);
        }
    }

    static void releaseImage(int id) {
        images[id] = null;
    }

    // Drops every loaded image but the ids in keep.
    static void releaseImages(int[] keep) {
        for (int id = 0; id < images.length; id++) {
            if (!kept(keep, id)) {
                images[id] = null;
            }
        }
    }

    // Drops the map tile images but the ids in keep.
    static void clearLayers(int[] keep) {
        for (int id = 0; id < images.length; id++) {
            if (tileFiles[id] != null && !kept(keep, id)) {
                images[id] = null;
            }
        }
    }

    // Drops the named sheets (s, f, head, e; ids from 500) but the ids in keep.
    static void clearSprites(int[] keep) {
        for (int id = 500; id < imageNames.length; id++) {
            if (imageNames[id] != null && !kept(keep, id)) {
                images[id] = null;
            }
        }
    }

    private static boolean kept(int[] keep, int id) {
        for (int i = 0; i < keep.length; i++) {
            if (keep[i] == id) {
                return true;
            }
        }
        return false;
    }

    // ---- resource packages ----
    // A package file is i16 entryCount, then entryCount x {UTF name; i32 length; length bytes}.
    // Each is read whole, once; a missing file reads as an empty package.

    private static Hashtable packageAt(String path) {
        Hashtable entries = (Hashtable) packages.get(path);
        if (entries == null) {
            entries = new Hashtable();
            try {
                DataInputStream in = new DataInputStream(Painter.class.getResourceAsStream(path));
                for (int count = in.readShort(); count > 0; count--) {
                    String name = in.readUTF();
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    entries.put(name, data);
                }
                in.close();
            } catch (Exception e) {
                System.out.println("not find package:" + path);
            }
            packages.put(path, entries);
        }
        return entries;
    }

    // Makes path the package that readBytes and releaseResource use.
    static void openPackage(String path) {
        currentPackage = packageAt(path);
    }

    // Entry `name` of the open package, or null.
    static byte[] readBytes(String name) {
        return (byte[]) currentPackage.get(name);
    }

    // Drops entry `name` of the open package once it has been read.
    static void releaseResource(String name) {
        currentPackage.remove(name);
    }

    // Entry `name` of package `path`, or null.
    static byte[] readPackEntry(String path, String name) {
        return (byte[]) packageAt(path).get(name);
    }

    static byte[] readPackageEntry(String path, String name) {
        return readPackEntry(path, name);
    }

    static byte[] readBytesFrom(String path, String name) {
        return readPackEntry(path, name);
    }

    // The whole plain resource file at path, or null.
    static byte[] readResource(String path) {
        try {
            InputStream in = Painter.class.getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int count = in.read(buffer); count > 0; count = in.read(buffer)) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    // ---- utilities ----

    // True with a chance of percent in 100.
    static boolean chance(int percent) {
        return GameScreen.randomInt(99) < percent;
    }

    static boolean rollChance(int percent) {
        return chance(percent);
    }

    // Decimal digits of value; 0 has one.
    static int countDigits(int value) {
        int digits = 1;
        while ((value /= 10) != 0) {
            digits++;
        }
        return digits;
    }

    // True when bit `bit` of value is set.
    static boolean testBit(int value, int bit) {
        return (value >> bit & 1) != 0;
    }

    // Box x1, y1, w1, h1 against box x2, y2, w2, h2. A box runs from x to x + w, and up from y,
    // its bottom edge, as in GameMap.hitTestObject; with w1 = h1 = 0 this tests a point.
    static boolean hitTest(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 + w1 >= x2 && x1 < x2 + w2 && y1 - h1 < y2 && y1 > y2 - h2;
    }

    // An event flag as the scripts read it: the stored byte taken unsigned, 0..255.
    static int eventValue(byte flag) {
        return flag & 0xFF;
    }

    // sin of an angle in degrees, 16.16 fixed point (65536 = 1.0).
    static int sin(int degrees) {
        return (int) (Math.sin(Math.toRadians(degrees)) * 65536);
    }
}
