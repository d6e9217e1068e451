import java.util.Vector;

/**
 * Animated effects placed in the world (hits, sparks, spells). A live effect steps through one
 * row of its frame list GameData.eSeqs[id] the way units and map sprites step through theirs, and
 * is drawn from the named image "e<id>" (id 700 + id) with the effect's frame groups and rects.
 */
public final class EffectPlayer {
    // Live effects, each an int[] {id, x, y, flip, depth, row, loops left (0 = endless), frame,
    // hold ticks left}.
    static Vector effects = new Vector();
    // Allocated by GameScreen.loadDataPart step 12.
    static short[][][] effectData;
    static short[][][] effectIndex;
    static short[][][][] effectSizes;

    // Plays row 0 of the effect once at world x, y; flip 1 mirrors it.
    static void play(int x, int y, int effectId, int flip, int depth) {
        playEffectEx(x, y, effectId, flip, depth, 0, 1);
    }

    // The script's two extra values: the row of the effect's frame list to play and how many
    // times to play it, 0 or less repeating until stopEffect.
    static void playEffectEx(int x, int y, int effectId, int flip, int depth, int row, int loops) {
        effects.addElement(new int[]{effectId, x, y, flip, depth, row, loops, 0, 0});
    }

    static void stopEffect(int effectId) {
        for (int i = effects.size() - 1; i >= 0; i--) {
            if (((int[]) effects.elementAt(i))[0] == effectId) {
                effects.removeElementAt(i);
            }
        }
    }

    // Called once a frame: queues every live effect's current frame, then advances it. An
    // effect that has played out, or has no frame data, is dropped.
    static void update() {
        for (int i = 0; i < effects.size(); ) {
            int[] effect = (int[]) effects.elementAt(i);
            if (step(effect)) {
                i++;
            } else {
                effects.removeElementAt(i);
            }
        }
    }

    private static boolean step(int[] effect) {
        int id = effect[0];
        byte[][] seq = GameData.eSeqs[id] == null ? null : GameData.eSeqs[id][effect[5]];
        if (seq == null || seq.length == 0 || GameData.eIndices[id] == null || GameData.eRects[id] == null) {
            return false;
        }
        byte[] rec = seq[effect[7]];
        // As for units: the record's mirror bit is inverted for a flipped effect, which also takes
        // its x offset from column 4; offsets are stored negated.
        boolean flip = effect[3] != 0;
        boolean mirror = (flip ? rec[1] ^ 1 : rec[1]) != 0;
        Painter.draw(700 + id, GameData.eIndices[id], GameData.eRects[id],
                effect[1] - rec[flip ? 4 : 3], effect[2] - rec[5], rec[0], mirror, effect[4]);
        if (effect[8] <= 0) {
            effect[8] = rec[2];
        }
        if (--effect[8] <= 0 && ++effect[7] == seq.length) {
            effect[7] = 0;
            if (effect[6] > 0 && --effect[6] == 0) {
                return false;
            }
        }
        return true;
    }
}
