import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {

    // Option 5 stops the game loop and ends the MIDlet
    @Test
    public void exitOptionEndsTheMidlet() throws Exception {
        GameDriver.start();
        Object canvas = GameDriver.canvas();
        GameDriver.press(GameDriver.LEFT, GameDriver.FIRE);
        assertNull(GameDriver.get(canvas, "gameThread"));
        assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GameMIDlet"));
    }
}
