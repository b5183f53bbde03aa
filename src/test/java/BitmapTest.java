import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** J4: image tags in the predictive codec become textures that bitmap fills draw. */
public class BitmapTest {
    /**
     * One plane of the codec, as PredictiveImageDecoder.decodePlane reads it with block shift 0:
     * a code table (4-bit code length, 8-bit count per length, 8-bit symbols), then one code per
     * sample for its residual, the sample minus its left (else upper) neighbour, mod 256.
     */
    static void plane(MovieWriter w, int[][] p) {
        List<Integer> residuals = new ArrayList<>(), symbols = new ArrayList<>();
        for (int r = 0; r < p.length; r++) {
            for (int c = 0; c < p[r].length; c++) {
                int s = p[r][c] - (c > 0 ? p[r][c - 1] : r > 0 ? p[r - 1][0] : 0) & 255;
                residuals.add(s);
                if (!symbols.contains(s)) {
                    symbols.add(s);
                }
            }
        }
        int length = 1;
        while (1 << length < symbols.size()) {
            length++;
        }
        w.bits(4, length);
        for (int i = 1; i < length; i++) {
            w.bits(8, 0);
        }
        w.bits(8, symbols.size());
        for (int s : symbols) {
            w.bits(8, s);
        }
        for (int s : residuals) {
            w.bits(length, symbols.indexOf(s));
        }
    }

    /** An image stream: plane count, rows, columns, block shift 0, precision 255, the planes (grey, or Y Cr Cb). */
    static byte[] image(int[][]... planes) {
        MovieWriter w = new MovieWriter().u8(planes.length).u16(planes[0].length).u16(planes[0][0].length).u8(0).u8(255);
        for (int[][] p : planes) {
            plane(w, p);
        }
        return w.toBytes();
    }

    /** A shape: a box at (x, y) twips, 4 by 2 pixels, filled with the bitmap at 1 pixel per texel. */
    static MovieWriter bitmapBox(MovieWriter tags, int id, int bitmap, int type, int x, int y) {
        MovieWriter fill = new MovieWriter().u8(1).u8(type).u16(bitmap).matrix(20 << 16, 0, 0, 20 << 16, x, y);
        return DrawingTest.box(tags, id, x, y, x + 80, y + 40, fill);
    }

    static final int[][] GREY = {{0, 64, 128, 255}, {255, 128, 64, 0}};

    static int px(blaze3d e, int x, int y) {
        return MovieWriter.pixel(e, x, y);
    }

    @Test
    public void drawsGreyImageTag() throws Exception {
        MovieWriter tags = new MovieWriter().background(0x0000FF).tag(21, new MovieWriter().u16(5).bytes(image(GREY)).toBytes());
        bitmapBox(tags, 1, 5, 0x41, 200, 200);
        bitmapBox(tags, 2, 9, 0x41, 200, 300);
        tags.place(1, 1, 0, 0).place(1, 2, new int[] {131072, 0, 0, 131072, 0, -200}, null, null, -1).place(2, 3, 0, 0);
        byte[] movie = MovieWriter.movie(6, 40, 20, 12, 1, tags.showFrame().end(), false);
        MovieWriter.save("bitmap.swf", movie);
        blaze3d e = MovieWriter.play(movie);
        for (int c = 0; c < 4; c++) {
            assertEquals(0xFF000000 | GREY[0][c] * 0x10101, px(e, 10 + c, 10));
            assertEquals(0xFF000000 | GREY[1][c] * 0x10101, px(e, 10 + c, 11));
        }
        assertEquals(0xFF0000FF, px(e, 9, 10));
        assertEquals(0xFF0000FF, px(e, 14, 11));
        // placed at twice the size: smoothed between the texels (with a little of the background)
        assertEquals(0xFF9C9C9F, px(e, 21, 12));
        assertEquals(0xFF6E6E71, px(e, 22, 12));
        // a fill naming no bitmap is drawn green
        assertEquals(0xFF00FF00, px(e, 10, 15));
    }

    @Test
    public void drawsColourImageWithAlphaStream() throws Exception {
        // left block red, right block blue (chroma is taken from each 2 by 2 block)
        int[][] y = {{76, 76, 29, 29}, {76, 76, 29, 29}};
        int[][] cr = {{255, 255, 107, 107}, {255, 255, 107, 107}};
        int[][] cb = {{85, 85, 255, 255}, {85, 85, 255, 255}};
        int[][] alpha = {{255, 255, 255, 0}, {255, 128, 0, 0}};
        byte[] colour = image(y, cr, cb);
        MovieWriter tags = new MovieWriter().background(0x00FF00)
                .tag(35, new MovieWriter().u16(5).u32(colour.length).bytes(colour).bytes(image(alpha)).toBytes());
        bitmapBox(tags, 1, 5, 0x40, 200, 200).place(1, 1, 0, 0);
        byte[] movie = MovieWriter.movie(6, 20, 20, 12, 1, tags.showFrame().end(), false);
        MovieWriter.save("bitmap-alpha.swf", movie);
        blaze3d e = MovieWriter.play(movie);
        // the alpha stream is kept in 7 bits (0x7F opaque), as the 3D textures read it
        assertArrayEquals(new int[] {0x7FFF0001, 0x7FFF0001, 0x7F0000FF, 0x000000FF, 0x7FFF0001, 0x40FF0001, 0x000000FF, 0x000000FF},
                ((MipmapTexture) e.movie.getEntry(5)).pixels);
        // the 2D fill blends by that byte: 0x7F of 255 over the green background, 0 leaves it
        assertEquals(0xFF7E7F00, px(e, 10, 10));
        assertEquals(0xFF007F7E, px(e, 12, 10));
        assertEquals(0xFF3FBE00, px(e, 11, 11));
        assertEquals(0xFF00FF00, px(e, 13, 10));
    }

    @Test
    public void decodesRefinementLevels() throws Exception {
        // a flat 16 by 16 image, block shift 2: a 4 by 4 coarse grid (0x80, then residuals 0),
        // then two levels whose tables give every cell pair the skip flags and no residual
        MovieWriter w = new MovieWriter().u8(1).u16(16).u16(16).u8(2).u8(4).u8(4).u8(4).u8(4).u8(255);
        w.bits(4, 1).bits(8, 2).bits(8, 0x80).bits(8, 0).bits(1, 0);
        for (int i = 1; i < 16; i++) {
            w.bits(1, 1);
        }
        for (int i = 0; i < 8; i++) {
            w.bits(4, 0).bits(8, i % 4 == 0 ? 0x88 : 0);
        }
        PredictiveImageDecoder decoder = new PredictiveImageDecoder();
        decoder.setData(w.toBytes(), 0, 0);
        MipmapTexture texture = new MipmapTexture(decoder);
        texture.getCachedSize();
        int[] flat = new int[256];
        java.util.Arrays.fill(flat, 0xFF808080);
        assertArrayEquals(flat, texture.pixels);
    }

    @Test
    public void releasesTextureWithItsLastShape() throws Exception {
        MovieWriter tags = new MovieWriter().background(0x0000FF).tag(21, new MovieWriter().u16(5).bytes(image(GREY)).toBytes());
        bitmapBox(tags, 1, 5, 0x41, 200, 200).place(1, 1, 0, 0).place(1, 2, 0, 100).showFrame()
                .remove(1).showFrame().remove(2).showFrame().place(1, 1, 0, 0).showFrame().end();
        blaze3d e = MovieWriter.play(MovieWriter.movie(6, 20, 20, 12, 4, tags, false));
        MipmapTexture texture = (MipmapTexture) e.movie.getEntry(5);
        assertEquals(2, texture.lockCount);
        e.tick();
        assertEquals(1, texture.lockCount);
        assertNotNull(texture.pixels);
        e.tick();
        assertEquals(0, texture.lockCount);
        assertNull(texture.pixels);
        e.tick();
        assertEquals(1, texture.lockCount);
        assertEquals(0xFF808080, px(e, 12, 10));
    }
}
