import static org.junit.Assert.*;

import java.awt.Event;
import java.lang.reflect.Field;
import org.junit.Test;

/** J9: key presses and releases that reach the player set and clear KeyState's state. */
public class KeyTest {
    static boolean down(int index) throws Exception {
        Field pressed = KeyState.class.getDeclaredField("pressed");
        pressed.setAccessible(true);
        return ((boolean[]) pressed.get(null))[index];
    }

    /** Headless AWT hands no KeyEvent to a component, so the test posts the 1.0 event that AWT makes of it. */
    static void key(blaze3d engine, int id, int key) {
        engine.postEvent(new Event(engine, 0, id, 0, 0, key, 0));
    }

    @Test
    public void keysSetAndClearTheirState() throws Exception {
        blaze3d engine = MovieWriter.play(PlayerTest.redSquare(false));
        key(engine, Event.KEY_PRESS, 'a');
        key(engine, Event.KEY_ACTION, Event.UP);
        assertTrue(down('A'));
        assertTrue(down(38));
        key(engine, Event.KEY_RELEASE, 'A');
        key(engine, Event.KEY_ACTION_RELEASE, Event.UP);
        assertFalse(down('A'));
        assertFalse(down(38));
    }
}
