import static org.junit.Assert.*;

import org.junit.Test;

/** J3: shapes reach the stage's pixels: fills, gradients, strokes, colour transforms, masks, dirty rectangles. */
public class DrawingTest {
    /** A DefineShape3 whose styles and records (2-bit style indices) the caller wrote into body. */
    static MovieWriter shape(MovieWriter tags, int id, int x0, int y0, int x1, int y1, MovieWriter body) {
        return tags.tag(32, new MovieWriter().u16(id).rect(x0, x1, y0, y1).bytes(body.toBytes()).toBytes());
    }

    /** A style change record: move the pen to (x, y), then fill style 0 and line style. */
    static MovieWriter start(MovieWriter b, int x, int y, int fill, int line) {
        int n = MovieWriter.width(x, y);
        return b.bits(1, 0).bits(5, 0x0B).bits(5, n).bits(n, x).bits(n, y).bits(2, fill).bits(2, line);
    }

    /** One fill style (already in body), then a box filled with it and the end record. */
    static MovieWriter box(MovieWriter tags, int id, int x0, int y0, int x1, int y1, MovieWriter body) {
        start(body.u8(0).bits(4, 2).bits(4, 2), x0, y0, 1, 0);
        body.line(x1 - x0, 0).line(0, y1 - y0).line(x0 - x1, 0).line(0, y0 - y1).bits(6, 0);
        return shape(tags, id, x0, y0, x1, y1, body);
    }

    /** A gradient fill style of two stops; scale is the 16.16 size of the 32768-twip gradient square. */
    static MovieWriter gradient(int type, int scale, int cx, int cy, int from, int to) {
        return new MovieWriter().u8(1).u8(type).matrix(scale, 0, 0, scale, cx, cy).u8(2).u8(0).rgba(from).u8(255).rgba(to);
    }

    static int px(blaze3d e, int x, int y) {
        return MovieWriter.pixel(e, x, y);
    }

    @Test
    public void drawsFillsGradientsAndStrokes() throws Exception {
        MovieWriter tags = new MovieWriter().background(0x0000FF).rectangle(1, 210, 100, 800, 400, 0xFFFF0000);
        box(tags, 2, 1000, 0, 2000, 500, gradient(0x10, 2000, 1500, 250, 0xFFFF0000, 0xFF00FF00));
        box(tags, 3, 100, 600, 900, 1400, gradient(0x12, 1600, 500, 1000, 0xFFFFFFFF, 0xFF000000));
        // a 10 px black line: a curve up and down, then a line up, with round caps and a round join
        MovieWriter line = new MovieWriter().u8(0).u8(1).u16(200).rgba(0xFF000000).bits(4, 2).bits(4, 2);
        int n = MovieWriter.width(1200, 1900);
        line.bits(1, 0).bits(5, 0x09).bits(5, n).bits(n, 1200).bits(n, 1900).bits(2, 1);
        shape(tags, 4, 1000, 1000, 2000, 2000, line.curve(300, -600, 300, 600).line(0, -400).bits(6, 0));
        tags.place(1, 1, 0, 0).place(2, 2, 0, 0).place(3, 3, 0, 0).place(4, 4, 0, 0).showFrame().end();
        byte[] movie = MovieWriter.movie(6, 100, 100, 12, 1, tags, false);
        MovieWriter.save("drawing.swf", movie);
        blaze3d e = MovieWriter.play(movie);

        assertEquals(0xFF0000FF, px(e, 5, 10));
        assertEquals(0xFF7E007F, px(e, 10, 10)); // x 10.5: half red, half background
        assertEquals(0xFFFF0000, px(e, 20, 10));
        assertEquals(0xFFFF0000, px(e, 50, 12)); // linear: red at the left end ...
        assertEquals(0xFF7F8000, px(e, 75, 12));
        assertEquals(0xFF0AF500, px(e, 98, 12)); // ... green at the right
        assertEquals(0xFFFFFFFF, px(e, 25, 50)); // radial: white centre, 20 px radius
        assertEquals(0xFF808080, px(e, 35, 50));
        assertEquals(0xFF000000, px(e, 6, 31));
        assertEquals(0xFF000000, px(e, 75, 78)); // the curve's top
        assertEquals(0xFF0000FF, px(e, 75, 88));
        assertEquals(0xFF000000, px(e, 60, 98)); // round cap below the start point
        assertEquals(0xFF000000, px(e, 90, 72)); // round cap above the end
        assertEquals(0xFF0000FF, px(e, 94, 71));
    }

    @Test
    public void drawsSpansWiderThanAThousandPixels() throws Exception {
        MovieWriter tags = new MovieWriter().background(0x0000FF).rectangle(1, 200, 0, 22000, 40, 0xFFFF0000).place(1, 1, 0, 0);
        blaze3d e = MovieWriter.play(MovieWriter.movie(6, 1200, 4, 12, 1, tags.showFrame().end(), false));
        assertEquals(0xFF0000FF, px(e, 5, 1));
        assertEquals(0xFFFF0000, px(e, 1050, 1));
        assertEquals(0xFF0000FF, px(e, 1150, 3));
    }

    @Test
    public void colourTransformsAndClipDepths() throws Exception {
        // depth 1 masks depths 2..3: the big red square shows only inside the green mask's square
        MovieWriter tags = new MovieWriter().background(0xFFFFFF).rectangle(1, 0, 0, 1000, 1000, 0xFF00FF00)
                .rectangle(2, 0, 0, 2000, 2000, 0xFFFF0000).rectangle(3, 1400, 1400, 1800, 1800, 0xFF0000FF)
                .place(1, 1, new int[] {65536, 0, 0, 65536, 0, 0}, null, null, 3).place(2, 2, 0, 0)
                .place(3, 4, new int[] {65536, 0, 0, 65536, 0, 0}, new int[][] {{256, 256, 256, 128}, {0, 0, 0, 0}}, null, -1)
                .showFrame().end();
        byte[] movie = MovieWriter.movie(6, 100, 100, 12, 1, tags, false);
        MovieWriter.save("mask.swf", movie);
        blaze3d e = MovieWriter.play(movie);
        assertEquals(0xFFFF0000, px(e, 25, 25));
        assertEquals(0xFFFFFFFF, px(e, 75, 25));
        assertEquals(0xFF7F7FFE, px(e, 80, 80)); // half the alpha: blue over white
    }

    @Test
    public void redrawsOnlyTheDirtyRectangles() throws Exception {
        MovieWriter tags = new MovieWriter().background(0xFFFFFF).rectangle(1, 0, 0, 200, 200, 0xFF00FF00)
                .place(1, 1, 0, 0).showFrame().move(1, new int[] {65536, 0, 0, 65536, 400, 0}, null).showFrame().end();
        blaze3d e = MovieWriter.play(MovieWriter.movie(6, 100, 100, 12, 2, tags, false));
        e.root.nodes.surface.pixels[50 * 100 + 50] = 0x12345678;
        e.tick();
        assertEquals(0x12345678, px(e, 50, 50));
        assertEquals(0xFFFFFFFF, px(e, 5, 5));
        assertEquals(0xFF00FF00, px(e, 25, 5));

        // Two squares go away in separate rectangles; the slanted edges behind them, which both
        // rectangles cut, must come out as in a full redraw.
        int[][] frames = new int[2][];
        for (int pass = 0; pass < 2; pass++) {
            MovieWriter body = new MovieWriter().u8(1).u8(0).rgba(0xFF000000).u8(0).bits(4, 2).bits(4, 2);
            start(body, 1000, 395, 1, 0).line(1000, 200).line(-1000, 1200).line(-1000, -1200).line(1000, -200).bits(6, 0);
            MovieWriter t = new MovieWriter().background(0xFFFFFF);
            shape(t, 1, 0, 395, 2000, 1795, body).rectangle(2, 1600, 200, 1800, 360, 0xFFFF0000)
                    .rectangle(3, 100, 400, 300, 800, 0xFF00FF00).place(1, 1, 0, 0);
            if (pass == 0) {
                t.place(2, 2, 0, 0).place(3, 3, 0, 0);
            }
            e = MovieWriter.play(MovieWriter.movie(6, 100, 100, 12, 2, t.showFrame().remove(2).remove(3).showFrame().end(), false));
            if (pass == 0) {
                e.tick();
            }
            frames[pass] = e.root.nodes.surface.pixels;
        }
        assertArrayEquals(frames[1], frames[0]);
    }
}
