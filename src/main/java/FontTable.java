import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.PathIterator;

/**
 * A font: the glyph for each character code (codeToGlyph, -1 for none), each glyph's advance in
 * 1024ths of the em (advances), the ascent, descent and leading, and hasLayout non-zero when the
 * font holds its layout.
 */
class FontTable extends Node {
    int[] codeToGlyph = new int[0];
    int[] advances = new int[0];
    int ascent;
    int descent;
    int leading;
    int hasLayout;
    int[][] glyphs = new int[0][];
    /** Where each glyph's shape starts in data, for a font read from a movie. */
    int[] shapes;

    FontTable() {
    }

    /** The engine's font: a java.awt font's glyph outlines for the codes 32 to 255, 1024 units to the em. */
    FontTable(Font font) {
        font = font.deriveFont(1024f);
        FontRenderContext context = new FontRenderContext(null, false, false);
        LineMetrics metrics = font.getLineMetrics("Xg", context);
        ascent = Math.round(metrics.getAscent());
        descent = Math.round(metrics.getDescent());
        leading = Math.round(metrics.getLeading());
        hasLayout = 1;
        codeToGlyph = new int[256];
        advances = new int[256];
        glyphs = new int[256][];
        int count = 0;
        for (char c = 0; c < 256; c++) {
            codeToGlyph[c] = -1;
            if (c >= 32 && font.canDisplay(c)) {
                java.awt.font.GlyphVector vector = font.createGlyphVector(context, new char[] {c});
                advances[count] = Math.round(vector.getGlyphMetrics(0).getAdvanceX());
                glyphs[count] = records(vector.getGlyphOutline(0));
                codeToGlyph[c] = count++;
            }
        }
    }

    /** Reads a font definition with its layout (tag 48); the glyph shapes are read when first drawn. */
    int readDefinition(Reader reader) {
        characterId = reader.readU16();
        int fontFlags = reader.readU8();
        reader.readU8();
        int nameLength = reader.readU8();
        reader.pos += nameLength;
        int count = reader.readU16();
        int table = reader.pos;
        boolean wideOffsets = (fontFlags & 0x08) != 0;
        shapes = new int[count];
        for (int i = 0; i < count; i++) {
            shapes[i] = table + (wideOffsets ? reader.readInt32() : reader.readU16());
        }
        reader.pos = table + (wideOffsets ? reader.readInt32() : reader.readU16());
        int[] codes = new int[count];
        int last = 255;
        for (int i = 0; i < count; i++) {
            codes[i] = (fontFlags & 0x04) != 0 ? reader.readU16() : reader.readU8();
            last = Math.max(last, codes[i]);
        }
        codeToGlyph = new int[last + 1];
        java.util.Arrays.fill(codeToGlyph, -1);
        for (int i = 0; i < count; i++) {
            codeToGlyph[codes[i]] = i;
        }
        data = reader.data;
        glyphs = new int[count][];
        advances = new int[count];
        if ((fontFlags & 0x80) != 0) {
            ascent = reader.readU16();
            descent = reader.readU16();
            leading = reader.readS16();
            for (int i = 0; i < count; i++) {
                advances[i] = reader.readS16();
            }
            hasLayout = 1;
        }
        return characterId;
    }

    /** The glyph's outline as the shape records that ShapeRenderer replays. */
    int[] getGlyphRecords(int glyph, ShapeRenderer shape) {
        if (glyphs[glyph] == null) {
            // The shape's own edge reader turns the glyph's SHAPE record into its records.
            shape.bits = new BitStreamReader();
            shape.bits.setData(data, shapes[glyph]);
            shape.records = null;
            shape.readEdgeRecords();
            glyphs[glyph] = shape.records;
        }
        return glyphs[glyph];
    }

    /**
     * An outline as shape records: a move that takes fill style 1 for the first point, straight
     * and curved edges by their deltas, each outline closed, then the end record. A cubic piece
     * becomes the one curve that best matches it.
     */
    static int[] records(Shape outline) {
        int[] r = new int[64];
        int n = 0;
        int x = 0;
        int y = 0;
        int startX = 0;
        int startY = 0;
        boolean first = true;
        float[] p = new float[6];
        for (PathIterator it = outline.getPathIterator(null); !it.isDone(); it.next()) {
            int type = it.currentSegment(p);
            if (r.length - n < 12) {
                r = java.util.Arrays.copyOf(r, r.length * 2);
            }
            if (type == PathIterator.SEG_CUBICTO) {
                p[0] = (3 * (p[0] + p[2]) - x - p[4]) / 4;
                p[1] = (3 * (p[1] + p[3]) - y - p[5]) / 4;
                p[2] = p[4];
                p[3] = p[5];
                type = PathIterator.SEG_QUADTO;
            }
            if (type == PathIterator.SEG_CLOSE) {
                type = PathIterator.SEG_LINETO;
                p[0] = startX;
                p[1] = startY;
            }
            int ax = Math.round(p[0]);
            int ay = Math.round(p[1]);
            if (type == PathIterator.SEG_MOVETO) {
                r[n++] = 0;
                r[n++] = first ? 0x5 : 0x1;
                r[n++] = startX = x = ax;
                r[n++] = startY = y = ay;
                if (first) {
                    r[n++] = 1;
                }
                first = false;
            } else if (type == PathIterator.SEG_LINETO) {
                if (ax != x || ay != y) {
                    r[n++] = 1;
                    r[n++] = 1;
                    r[n++] = ax - x;
                    r[n++] = ay - y;
                    x = ax;
                    y = ay;
                }
            } else {
                int bx = Math.round(p[2]);
                int by = Math.round(p[3]);
                r[n++] = 1;
                r[n++] = 0;
                r[n++] = ax - x;
                r[n++] = ay - y;
                r[n++] = bx - ax;
                r[n++] = by - ay;
                x = bx;
                y = by;
            }
        }
        r[n++] = 0;
        r[n++] = 0;
        return r;
    }
}
