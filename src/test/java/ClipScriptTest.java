/*
 * Builds a movie whose first-frame script moves a named clip holding a red square, halves its
 * alpha and stops at the label "end". It then checks that the stop holds over a tick, that the
 * labelled frame's script ran, and what the stage shows.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** J5: scripts steer the timeline and set clip properties that show on the stage. */
public class ClipScriptTest {
    @Test
    public void scriptsMoveFadeAndStopClips() throws Exception {
        MovieWriter box = new MovieWriter().place(1, 1, 0, 0).showFrame().end();
        Actions s = new Actions();
        s.get("box").push("_x", 50.0).op(0x4F);
        s.get("box").push("_alpha", 50.0).op(0x4F);
        // Pushes the label, the argument count 1, then the function name, then calls it and drops
        // the result.
        s.push("end", 1.0, "gotoAndStop").op(0x3D).op(0x17);
        MovieWriter tags = new MovieWriter().rectangle(1, 0, 0, 200, 200, 0xFFFF0000).sprite(2, 1, box)
                .place(2, 1, new int[] {65536, 0, 0, 65536, 0, 0}, null, "box", -1).doAction(s).showFrame()
                .showFrame().label("end").doAction(new Actions().set("reached", true)).showFrame().end();
        byte[] movie = MovieWriter.movie(6, 100, 50, 12, 3, tags, false);
        MovieWriter.save("clipscript.swf", movie);
        blaze3d engine = MovieWriter.play(movie);
        assertEquals(2, engine.root.frame);
        assertEquals("true", engine.root.findByName("reached").toString());
        engine.tick();
        assertEquals(2, engine.root.frame);
        assertEquals(0xFFFFFFFF, MovieWriter.pixel(engine, 5, 5));
        // Red at half alpha over white: green and blue come out as 255 / 2, 7F.
        assertEquals(0xFFFE7F7F, MovieWriter.pixel(engine, 55, 5));
        assertEquals("50", engine.root.findByName("box").resolveByName("_x", false).toString());
    }
}
