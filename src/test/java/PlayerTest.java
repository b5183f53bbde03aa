/*
 * Checks that the player shows a red square on blue at stage size from plain and deflated files. A
 * launched player must exit with status 1 and print a message for a missing or truncated file, and
 * a movie cut off inside a tag must still show the frame read before it.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

/** J1: the player loads a movie (plain or packed) and shows its first frame at the stage size. */
public class PlayerTest {
    /**
     * The square spans 200..1000 by 200..600 twips, pixels 10..50 by 10..30, so (30, 20) is red
     * and (5, 5) blue.
     */
    static byte[] redSquare(boolean packed) {
        MovieWriter tags = new MovieWriter().background(0x0000FF)
                .rectangle(1, 200, 200, 1000, 600, 0xFFFF0000).place(1, 1, 0, 0).showFrame().end();
        return MovieWriter.movie(6, 100, 50, 12, 1, tags, packed);
    }

    @Test
    public void playsPlainAndPackedMovies() throws Exception {
        MovieWriter.save("square.swf", redSquare(false));
        for (boolean packed : new boolean[] {false, true}) {
            blaze3d engine = MovieWriter.play(redSquare(packed));
            assertEquals(100, engine.width);
            assertEquals(50, engine.height);
            // 12 frames a second, kept as 8.8 fixed point.
            assertEquals(12 << 8, engine.reader.frameRate);
            assertEquals(0xFF0000FF, MovieWriter.pixel(engine, 5, 5));
            assertEquals(0xFFFF0000, MovieWriter.pixel(engine, 30, 20));
        }
    }

    @Test
    public void reportsMissingAndBrokenFiles() throws Exception {
        // Twenty bytes keep the header and only the start of the deflated stream.
        byte[] broken = java.util.Arrays.copyOf(redSquare(true), 20);
        File file = MovieWriter.save("broken.swf", broken);
        for (String path : new String[] {"target/movies/none.swf", file.getPath()}) {
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                    "-cp", "target/classes", "blaze3d", path).redirectErrorStream(true).start();
            String output = new String(p.getInputStream().readAllBytes());
            assertEquals(1, p.waitFor());
            assertTrue(output, output.contains("Cannot play " + path));
        }
    }

    @Test(timeout = 10000)
    public void playsWhatIsReadBeforeABrokenTag() throws Exception {
        MovieWriter tags = new MovieWriter().rectangle(1, 200, 200, 1000, 600, 0xFFFF0000).place(1, 1, 0, 0).showFrame()
                .u16(26 << 6 | 20).u8(6);
        blaze3d engine = MovieWriter.play(MovieWriter.movie(6, 100, 50, 12, 2, tags, false));
        engine.tick();
        assertEquals(0xFFFF0000, MovieWriter.pixel(engine, 30, 20));
    }
}
