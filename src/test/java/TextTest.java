import static org.junit.Assert.*;

import org.junit.Test;

/** J8: edit-text fields bound to script variables, in an embedded font and in the engine's font. */
public class TextTest {
    static final int BLUE = 0xFF0000FF;

    /** A glyph outline: a rectangle from x 0 to 768 and from y -top to the baseline, filled with style 1. */
    static byte[] glyph(int top) {
        MovieWriter b = new MovieWriter().bits(4, 1).bits(4, 0);
        if (top > 0) {
            b.bits(1, 0).bits(5, 0x01 | 0x04).bits(5, 12).bits(12, 0).bits(12, 0).bits(1, 1);
            b.line(768, 0).line(0, -top).line(-768, 0).line(0, top);
        }
        return b.bits(6, 0).toBytes();
    }

    /** A font with layout: A is a tall block, B a low one, space is empty; each advances 1024. */
    static MovieWriter font(int id) {
        byte[][] shapes = {glyph(768), glyph(384), glyph(0)};
        MovieWriter b = new MovieWriter().u16(id).u8(0x80).u8(0).u8(1).u8('F').u16(3);
        int offset = 8;
        for (byte[] s : shapes) {
            b.u16(offset);
            offset += s.length;
        }
        b.u16(offset);
        for (byte[] s : shapes) {
            b.bytes(s);
        }
        b.u8('A').u8('B').u8(' ').u16(1024).u16(0).u16(0).u16(1024).u16(1024).u16(1024);
        return new MovieWriter().tag(48, b.rect(0, 768, -768, 0).rect(0, 768, -384, 0).rect(0, 0, 0, 0).u16(0).toBytes());
    }

    /** A field 30 px high bound to a variable, in the font at 20 px (fontId 0: none) and aligned. */
    static MovieWriter field(int id, int width, int fontId, int align, int flags, String variable, int argb) {
        MovieWriter b = new MovieWriter().u16(id).rect(0, width * 20, 0, 600);
        b.u16(flags | 0x04 | (fontId > 0 ? 0x2001 : 0));
        if (fontId > 0) {
            b.u16(fontId).u16(400);
        }
        b.rgba(argb);
        if (fontId > 0) {
            b.u8(align).u16(0).u16(0).u16(0).u16(0);
        }
        return new MovieWriter().tag(37, b.string(variable).toBytes());
    }

    @Test(timeout = 10000)
    public void fieldsShowTheirVariablesLaidOut() throws Exception {
        MovieWriter tags = font(1);
        tags.bytes(field(2, 100, 1, 0, 0, "l", BLUE).toBytes()).bytes(field(3, 100, 1, 1, 0, "r", BLUE).toBytes());
        tags.bytes(field(4, 100, 1, 2, 0, "c", BLUE).toBytes()).bytes(field(5, 100, 1, 0, 0x60, "w", BLUE).toBytes());
        tags.bytes(field(6, 100, 0, 0, 0, "d", 0xFFFF0000).toBytes()).bytes(field(7, 10, 1, 0, 0x60, "n", BLUE).toBytes());
        String[] names = {"lf", "rf", "cf", "wf", "df", "nf"};
        int[] xs = {0, 0, 0, 0, 2000, 2000};
        for (int i = 0; i < 6; i++) {
            tags.place(i + 2, i + 1, new int[] {65536, 0, 0, 65536, xs[i], i < 4 ? 800 * i : 1600 * (i - 4)}, null, names[i], -1);
        }
        // n's field is narrower than a glyph: its lines must still end
        Actions first = new Actions().set("l", "AB").set("r", "AB").set("c", "AB").set("w", "AB BA").set("d", "Hello").set("n", "AB");
        // The field's text setter is setValue.
        Actions second = new Actions().set("w", " ").get("rf").push("_x", 10.0).op(0x4F);
        second.push("BA", 1.0).get("lf").push("setValue").op(0x52).op(0x17);
        second.push("seen").get("cf").push("_y").op(0x4E).op(0x1D).push("now").get("l").op(0x1D).stop();
        // a field placed on frame 2 shows the value that its variable already holds
        tags.doAction(first).showFrame().bytes(field(8, 100, 1, 0, 0, "r", BLUE).toBytes());
        tags.place(8, 8, new int[] {65536, 0, 0, 65536, 2000, 2400}, null, "late", -1).doAction(second).showFrame().end();
        byte[] movie = MovieWriter.movie(6, 200, 160, 12, 2, tags, false);
        MovieWriter.save("text.swf", movie);
        blaze3d engine = MovieWriter.play(movie);
        // left: A over x 2..17 and y 7..22, B (half as tall) over x 22..37
        assertPixels(engine, 9, 10, BLUE, 29, 10, -1, 29, 19, BLUE);
        // right: the line ends 2 px before the box's right edge at 100, so A starts at 58
        assertPixels(engine, 65, 50, BLUE, 85, 50, -1, 85, 59, BLUE, 9, 59, -1);
        // centred: (100 - 40) / 2 = 30
        assertPixels(engine, 37, 90, BLUE, 57, 90, -1, 57, 99, BLUE);
        // wrapped at the space: "AB" on the first line, "BA" on the second, 20 px lower; that line
        // passes the 30 px box and shows because the field is multiline
        assertPixels(engine, 9, 130, BLUE, 29, 130, -1, 9, 150, -1, 9, 158, BLUE, 29, 150, BLUE);
        int red = 0;
        for (int y = 0; y < 30; y++) {
            for (int x = 100; x < 200; x++) {
                int p = MovieWriter.pixel(engine, x, y);
                red += (p >> 16 & 255) > 240 && (p >> 8 & 255) == (p & 255) && (p & 255) < 160 ? 1 : 0;
            }
        }
        assertTrue("the engine's font shows the text in red: " + red, red > 40);
        engine.tick();
        // frame 2: l is "BA", w is a lone space (measured without hanging), rf moved 10 px right
        assertPixels(engine, 9, 10, -1, 9, 19, BLUE, 29, 10, BLUE, 9, 130, -1, 9, 158, -1, 29, 150, -1);
        assertPixels(engine, 65, 50, -1, 75, 50, BLUE, 109, 130, BLUE);
        assertEquals("80", engine.root.findByName("seen").toString());
        assertEquals("BA", engine.root.findByName("now").toString());
    }

    static void assertPixels(blaze3d engine, int... xyc) {
        for (int i = 0; i < xyc.length; i += 3) {
            assertEquals("pixel " + xyc[i] + "," + xyc[i + 1], Integer.toHexString(xyc[i + 2]), Integer.toHexString(MovieWriter.pixel(engine, xyc[i], xyc[i + 1])));
        }
    }
}
