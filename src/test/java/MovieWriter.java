/*
 * Builds movie files in memory for the tests, as a byte stream with a bit buffer for packed
 * fields. Record helpers write rectangles, matrices, colour transforms and edges; tag writers
 * build each body in a fresh writer and copy it in; static methods add the file header, save, load
 * and read pixels. Every byte write first flushes any partial bit byte, so a bit field is padded
 * out before the next byte-aligned value.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.Deflater;

/** Writes movie files for the tests: bytes, bit fields, records and tags. */
class MovieWriter {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Holds up to seven pending bits, most significant first; bitCount counts them.
     */
    private int bitBuffer;
    private int bitCount;

    MovieWriter u8(int v) {
        flushBits();
        out.write(v);
        return this;
    }

    /**
     * Little-endian: low byte first.
     */
    MovieWriter u16(int v) {
        return u8(v & 255).u8(v >> 8 & 255);
    }

    /**
     * The unsigned shift keeps the upper half right for values at or above 2^31.
     */
    MovieWriter u32(int v) {
        return u16(v & 0xffff).u16(v >>> 16);
    }

    MovieWriter bytes(byte[] b) {
        flushBits();
        out.write(b, 0, b.length);
        return this;
    }

    /**
     * Writes each char's low byte, then a zero terminator.
     */
    MovieWriter string(String s) {
        for (char c : s.toCharArray()) {
            u8(c);
        }
        return u8(0);
    }

    /**
     * Writes the low n bits of v, most significant first, so a negative v gives its
     * two's-complement bits, e.g. bits(3, -1) writes 111.
     */
    MovieWriter bits(int n, int v) {
        for (int i = n - 1; i >= 0; i--) {
            bitBuffer = bitBuffer << 1 | (v >> i & 1);
            if (++bitCount == 8) {
                out.write(bitBuffer);
                bitBuffer = 0;
                bitCount = 0;
            }
        }
        return this;
    }

    MovieWriter flushBits() {
        if (bitCount > 0) {
            // Pads the last byte with zero bits on the right.
            out.write(bitBuffer << (8 - bitCount));
            bitBuffer = 0;
            bitCount = 0;
        }
        return this;
    }

    /**
     * The smallest signed bit count that holds every value, at least 1: for 200, 1 << 7 = 128 is
     * still not above it, so n stops at 9.
     */
    static int width(int... values) {
        int n = 1;
        for (int v : values) {
            while (v >= 1 << (n - 1) || v < -(1 << (n - 1))) {
                n++;
            }
        }
        return n;
    }

    MovieWriter rect(int xMin, int xMax, int yMin, int yMax) {
        int n = width(xMin, xMax, yMin, yMax);
        // A 5-bit width, then four signed fields in the order xMin, xMax, yMin, yMax, padded to a
        // byte.
        return bits(5, n).bits(n, xMin).bits(n, xMax).bits(n, yMin).bits(n, yMax).flushBits();
    }

    /** A matrix of 16.16 scale and rotate terms and a translation in twips. */
    MovieWriter matrix(int m00, int m10, int m01, int m11, int tx, int ty) {
        // The scale pair is written only when a term differs from 1.0 (65536); the rotate pair
        // only when a term is nonzero.
        if (m00 != 65536 || m11 != 65536) {
            int n = width(m00, m11);
            bits(1, 1).bits(5, n).bits(n, m00).bits(n, m11);
        } else {
            bits(1, 0);
        }
        if (m10 != 0 || m01 != 0) {
            int n = width(m10, m01);
            bits(1, 1).bits(5, n).bits(n, m10).bits(n, m01);
        } else {
            bits(1, 0);
        }
        // The translation is always present; zero takes one bit per field.
        int n = width(tx, ty);
        return bits(5, n).bits(n, tx).bits(n, ty).flushBits();
    }

    MovieWriter translate(int tx, int ty) {
        return matrix(65536, 0, 0, 65536, tx, ty);
    }

    /** A colour transform with alpha: scales (256 is one) and offsets. */
    MovieWriter cxform(int[] scales, int[] offsets) {
        // One width serves all eight fields; scales {256, 256, 256, 128} need 10 bits.
        int n = width(scales[0], scales[1], scales[2], scales[3], offsets[0], offsets[1], offsets[2], offsets[3]);
        // Both flags say scales and offsets follow; the width field has 4 bits.
        bits(1, 1).bits(1, 1).bits(4, n);
        for (int v : scales) {
            bits(n, v);
        }
        for (int v : offsets) {
            bits(n, v);
        }
        return flushBits();
    }

    MovieWriter rgba(int argb) {
        // Red, green, blue, then alpha from the top byte: 0xFFFF0000 writes FF 00 00 FF.
        return u8(argb >> 16 & 255).u8(argb >> 8 & 255).u8(argb & 255).u8(argb >>> 24);
    }

    byte[] toBytes() {
        flushBits();
        return out.toByteArray();
    }

    // ---- tags ----

    MovieWriter tag(int code, byte[] body) {
        // The short header packs the code above a 6-bit length; 63 marks the long form with a
        // 32-bit length after it, so a 62-byte body stays short and a 63-byte one does not.
        if (body.length < 63) {
            u16(code << 6 | body.length);
        } else {
            u16(code << 6 | 63).u32(body.length);
        }
        return bytes(body);
    }

    MovieWriter showFrame() {
        return tag(1, new byte[0]);
    }

    MovieWriter end() {
        return tag(0, new byte[0]);
    }

    MovieWriter background(int rgb) {
        return tag(9, new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
    }

    MovieWriter label(String name) {
        return tag(43, new MovieWriter().string(name).toBytes());
    }

    MovieWriter doAction(Actions a) {
        return tag(12, a.end().toBytes());
    }

    MovieWriter export(int id, String name) {
        return tag(56, new MovieWriter().u16(1).u16(id).string(name).toBytes());
    }

    /** A place tag: a character at a depth, with an optional matrix, colour transform, name and clip depth. */
    MovieWriter place(int id, int depth, int[] matrix, int[][] cxform, String name, int clipDepth) {
        MovieWriter b = new MovieWriter();
        // Bit 2 means a character id follows; without an id, bit 1 alone marks a change to the
        // object already at that depth. 4, 8, 0x20 and 0x40 flag a matrix, a colour transform, a
        // name and a clip depth, written below in that order.
        int flags = (id > 0 ? 2 : 1) | (matrix != null ? 4 : 0) | (cxform != null ? 8 : 0) | (name != null ? 0x20 : 0) | (clipDepth >= 0 ? 0x40 : 0);
        b.u8(flags).u16(depth);
        if (id > 0) {
            b.u16(id);
        }
        if (matrix != null) {
            b.matrix(matrix[0], matrix[1], matrix[2], matrix[3], matrix[4], matrix[5]);
        }
        if (cxform != null) {
            b.cxform(cxform[0], cxform[1]);
        }
        if (name != null) {
            b.string(name);
        }
        if (clipDepth >= 0) {
            b.u16(clipDepth);
        }
        return tag(26, b.toBytes());
    }

    MovieWriter place(int id, int depth, int x, int y) {
        return place(id, depth, new int[] {65536, 0, 0, 65536, x, y}, null, null, -1);
    }

    /** Moves the object at a depth. */
    MovieWriter move(int depth, int[] matrix, int[][] cxform) {
        // Id 0 writes no id, only the depth and the new matrix or colour transform.
        return place(0, depth, matrix, cxform, null, -1);
    }

    MovieWriter remove(int depth) {
        return tag(28, new MovieWriter().u16(depth).toBytes());
    }

    MovieWriter sprite(int id, int frames, MovieWriter tags) {
        return tag(39, new MovieWriter().u16(id).u16(frames).bytes(tags.toBytes()).toBytes());
    }

    /** A DefineShape3 rectangle (twips) filled with one ARGB colour. */
    MovieWriter rectangle(int id, int x0, int y0, int x1, int y1, int argb) {
        MovieWriter b = new MovieWriter().u16(id).rect(x0, x1, y0, y1);
        // One solid fill style, then zero line styles.
        b.u8(1).u8(0).rgba(argb).u8(0);
        // Fill indices take 1 bit, line indices 0 bits.
        b.bits(4, 1).bits(4, 0);
        // A style record that moves the pen to (x0, y0) and sets one fill field to index 1 in its
        // single bit.
        b.bits(1, 0).bits(5, 0x01 | 0x04).bits(5, width(x0, y0)).bits(width(x0, y0), x0).bits(width(x0, y0), y0).bits(1, 1);
        // Four edges around the box, back to the start, then the 6-bit end record.
        b.line(x1 - x0, 0).line(0, y1 - y0).line(x0 - x1, 0).line(0, y0 - y1);
        b.bits(6, 0).flushBits();
        return tag(32, b.toBytes());
    }

    /** A straight edge record. */
    MovieWriter line(int dx, int dy) {
        // The width field stores n - 2, so n is at least 2; line(800, 0) needs 11 bits and writes
        // 9.
        int n = Math.max(width(dx, dy), 2);
        bits(1, 1).bits(1, 1).bits(4, n - 2);
        // With both deltas nonzero the general flag writes both; otherwise a flag picks horizontal
        // or vertical, and (0, 0) comes out as a vertical zero.
        if (dx != 0 && dy != 0) {
            return bits(1, 1).bits(n, dx).bits(n, dy);
        }
        return dx != 0 ? bits(1, 0).bits(1, 0).bits(n, dx) : bits(1, 0).bits(1, 1).bits(n, dy);
    }

    /** A curved edge record. */
    MovieWriter curve(int cx, int cy, int ax, int ay) {
        int n = Math.max(width(cx, cy, ax, ay), 2);
        // Edge bit 1 and straight bit 0, then control and anchor deltas at one shared width.
        return bits(1, 1).bits(1, 0).bits(4, n - 2).bits(n, cx).bits(n, cy).bits(n, ax).bits(n, ay);
    }

    // ---- the file ----

    /** A movie file: stage in pixels, frame rate, frame count, then the tags. */
    static byte[] movie(int version, int width, int height, int rate, int frames, MovieWriter tags, boolean packed) {
        // The stage size is in twips, 20 per pixel (100 px is 2000), and the frame rate is 8.8
        // fixed point with a zero fraction.
        MovieWriter body = new MovieWriter().rect(0, width * 20, 0, height * 20).u16(rate << 8).u16(frames);
        body.bytes(tags.toBytes());
        byte[] b = body.toBytes();
        // 'F' marks a plain file and 'C' a deflated one; the length counts the uncompressed body
        // plus the 8-byte header.
        MovieWriter file = new MovieWriter().u8(packed ? 'C' : 'F').u8('W').u8('S').u8(version).u32(b.length + 8);
        if (!packed) {
            return file.bytes(b).toBytes();
        }
        // Only the body after the header is deflated.
        Deflater deflater = new Deflater();
        deflater.setInput(b);
        deflater.finish();
        byte[] buffer = new byte[b.length + 64];
        int n = deflater.deflate(buffer);
        return file.bytes(java.util.Arrays.copyOf(buffer, n)).toBytes();
    }

    /** Saves a movie under target/movies, where the README's start example finds it. */
    static File save(String name, byte[] movie) throws IOException {
        // The path is relative to the working directory.
        File dir = new File("target/movies");
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), movie);
        return file;
    }

    /** Loads a movie into a headless engine. */
    static blaze3d play(byte[] movie) throws IOException {
        blaze3d engine = new blaze3d();
        engine.load(movie, new File("target/movies/").toURI().toURL());
        return engine;
    }

    static int pixel(blaze3d engine, int x, int y) {
        // Pixels run row by row, so (30, 20) on a 100-wide stage is index 2030.
        return engine.root.nodes.surface.pixels[y * engine.width + x];
    }
}
