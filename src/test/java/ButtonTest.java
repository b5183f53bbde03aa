import static org.junit.Assert.*;

import java.awt.Event;
import org.junit.Test;

/** J7: the pointer over, pressed on and released on a button shows its state frames and runs its handlers. */
public class ButtonTest {
    static final int UP = 0xFFFF0000, OVER = 0xFF00FF00, DOWN = 0xFF0000FF;

    /** log = log + letter */
    static Actions append(String letter) {
        return new Actions().push("log").get("log").push(letter).op(0x47).op(0x1D);
    }

    /**
     * A DefineButton2 whose up, over and down records show shapes 1, 2 and 3 and whose hit record
     * is shape 4; each handler (condition bit order: rollOver, rollOut, press, release, dragOut,
     * dragOver, releaseOutside) appends its letter of "oiprdvx" to log.
     */
    static MovieWriter button(int id) {
        MovieWriter records = new MovieWriter();
        for (int i = 0; i < 4; i++) {
            records.u8(1 << i).u16(i + 1).u16(1).translate(0, 0).u8(0);
        }
        records.u8(0);
        MovieWriter b = new MovieWriter().u16(id).u8(0).u16(2 + records.toBytes().length).bytes(records.toBytes());
        String letters = "oiprdvx";
        for (int bit = 0; bit < 7; bit++) {
            byte[] code = append(letters.substring(bit, bit + 1)).end().toBytes();
            b.u16(bit < 6 ? 4 + code.length : 0).u16(1 << bit).bytes(code);
        }
        return new MovieWriter().tag(34, b.toBytes());
    }

    static blaze3d play() throws Exception {
        // States span 20..80 px across, the hit area only 20..40 px; the button sits 10 px right.
        MovieWriter tags = new MovieWriter().rectangle(1, 200, 200, 1400, 800, UP).rectangle(2, 200, 200, 1400, 800, OVER)
                .rectangle(3, 200, 200, 1400, 800, DOWN).rectangle(4, 200, 200, 600, 800, 0xFF000000).bytes(button(5).toBytes())
                .place(5, 1, 200, 0).doAction(new Actions().set("log", "")).showFrame().end();
        byte[] movie = MovieWriter.movie(6, 100, 50, 12, 1, tags, false);
        MovieWriter.save("button.swf", movie);
        return MovieWriter.play(movie);
    }

    static String log(blaze3d engine) {
        return engine.root.findByName("log").toString();
    }

    @Test
    public void clickShowsStatesAndRunsHandlersOnTheHoldingClip() throws Exception {
        blaze3d engine = play();
        assertEquals(UP, MovieWriter.pixel(engine, 35, 25));
        engine.mouseDown(new Event(null, 0, null), 70, 25);
        engine.mouseUp(null, 70, 25);
        assertEquals(UP, MovieWriter.pixel(engine, 35, 25));
        assertEquals("", log(engine));

        engine.mouseMove(null, 35, 25);
        assertEquals(OVER, MovieWriter.pixel(engine, 75, 25));
        engine.mouseDown(null, 35, 25);
        assertEquals(DOWN, MovieWriter.pixel(engine, 35, 25));
        assertEquals("op", log(engine));
        engine.mouseUp(null, 35, 25);
        assertEquals(OVER, MovieWriter.pixel(engine, 35, 25));
        assertEquals("opr", log(engine));
        engine.mouseMove(null, 90, 5);
        assertEquals(UP, MovieWriter.pixel(engine, 35, 25));
        assertEquals("opri", log(engine));
        engine.tick();
        assertEquals(UP, MovieWriter.pixel(engine, 35, 25));
    }

    @Test
    public void dragOffAndBackThenReleaseOutside() throws Exception {
        blaze3d engine = play();
        engine.mouseMove(null, 25, 15);
        engine.mouseDown(null, 25, 15);
        engine.mouseDrag(null, 45, 15);
        assertEquals(UP, MovieWriter.pixel(engine, 35, 25));
        engine.mouseDrag(null, 39, 39);
        assertEquals(DOWN, MovieWriter.pixel(engine, 35, 25));
        engine.mouseDrag(null, 5, 5);
        engine.mouseUp(null, 5, 5);
        assertEquals(UP, MovieWriter.pixel(engine, 35, 25));
        assertEquals("opdvdx", log(engine));
    }
}
