/**
 * A font: the glyph for each character code (colorTable, -1 for none), each glyph's advance in
 * 1024ths of the em (offsets), the ascent (baseX), descent (baseY) and leading (width2), and
 * height2 non-zero when the font holds its layout.
 */
class FontTable extends Node {
    int[] colorTable = new int[0];
    int[] offsets = new int[0];
    int baseX;
    int baseY;
    int width2;
    int height2;
    int[][] glyphs = new int[0][];

    /** The glyph's outline as the shape records that ShapeRenderer replays. */
    int[] getPixels(int glyph, ShapeRenderer shape) {
        return glyphs[glyph];
    }
}
