/*
 * Plays a three-frame movie holding a green rectangle and a two-frame sprite, then after each tick
 * checks the scene nodes at given depths and sampled pixels. The stage and the sprite's group are
 * searched through at, and the sprite's own frame advances on the same ticks as the main timeline.
 * The third tick wraps the main timeline back to frame 0, which places the rectangle again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** J2: frames place, move, recolour and remove objects; nested clips run their own timelines. */
public class TimelineTest {
    /**
     * Children are bucketed by depth & 63 in chains linked through nextSibling, and the node key's
     * low 16 bits hold the depth; depth 65 shares bucket 1 with depth 1, so the key test tells
     * them apart.
     */
    static SceneNode at(SceneGroup group, int depth) {
        for (SceneNode n = group.children[depth & 63]; n != null; n = n.nextSibling) {
            if ((n.key & 0xffff) == depth) {
                return n;
            }
        }
        return null;
    }

    @Test
    public void framesPlaceMoveAndRemoveAndGoBack() throws Exception {
        // The sprite places shape 1, then moves it 100 right with a colour change on its second
        // frame.
        MovieWriter clip = new MovieWriter().place(1, 1, 0, 0).showFrame()
                .move(1, new int[] {65536, 0, 0, 65536, 100, 0}, new int[][] {{256, 256, 256, 256}, {255, 0, 0, 0}}).showFrame().end();
        MovieWriter tags = new MovieWriter().rectangle(1, 0, 0, 200, 200, 0xFF00FF00).sprite(2, 2, clip)
                .place(1, 1, 0, 0).place(2, 5, new int[] {65536, 0, 0, 65536, 0, 400}, null, "inner", -1).showFrame()
                .move(1, new int[] {65536, 0, 0, 65536, 600, 200}, new int[][] {{256, 256, 256, 128}, {0, 0, 0, 0}})
                .label("gone").showFrame()
                .remove(1).showFrame().end();
        byte[] movie = MovieWriter.movie(6, 100, 50, 12, 3, tags, false);
        MovieWriter.save("timeline.swf", movie);
        blaze3d engine = MovieWriter.play(movie);
        SceneGroup stage = engine.root.nodes;
        assertEquals(0, at(stage, 1).transform.translateX);
        SceneGroup inner = (SceneGroup) at(stage, 5);
        assertEquals(0, at(inner, 1).transform.translateX);

        engine.tick();
        assertEquals(600, at(stage, 1).transform.translateX);
        // The colour multiplier of 128 on alpha shows up unchanged in alphaScale.
        assertEquals(128, at(stage, 1).colorEffect.alphaScale);
        assertEquals(100, at(inner, 1).transform.translateX);
        // The label set with the second frame is found at index 1 when looked up as "GONE", so
        // lookup ignores case.
        assertEquals(1, engine.movie.lookupIndex("GONE"));
        assertEquals(0xFFFFFF00, MovieWriter.pixel(engine, 12, 22));
        assertEquals(0xFFFFFFFF, MovieWriter.pixel(engine, 3, 22));

        engine.tick();
        assertNull(at(stage, 1));
        // The two-frame sprite has looped back to its first frame, so its child is back at
        // translateX 0.
        assertEquals(0, at(inner, 1).transform.translateX);
        assertEquals(0xFF00FF00, MovieWriter.pixel(engine, 3, 22));
        assertNotEquals(0xFF00FF00, MovieWriter.pixel(engine, 31, 11));

        engine.tick();
        assertEquals(0, engine.root.frame);
        assertEquals(0, at(stage, 1).transform.translateX);
    }
}
