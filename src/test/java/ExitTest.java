/*
 * Starts the game, picks the exit option from the main menu, waits until the MIDlet has ended and
 * checks that the canvas's gameThread field was cleared.
 */
import static org.junit.Assert.assertNull;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class ExitTest {

    // Option 5 stops the game loop and ends the MIDlet; after the exit press nothing reads the ended MIDlet
    @Test
    public void exitOptionEndsTheMidlet() throws Exception {
        GameDriver.start();
        Object canvas = GameDriver.canvas();
        GameDriver.press(GameDriver.LEFT);
        // The fire key goes straight to the display rather than through GameDriver.press, which
        // would then wait on Game.frameCounter read through the ended MIDlet's class loader.
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(GameDriver.FIRE);
        display.keyReleased(GameDriver.FIRE);
        GameDriver.waitFor("the MIDlet to end", new GameDriver.Check() {
            public boolean ok() {
                MIDlet current = MIDletBridge.getCurrentMIDlet();
                // No current MIDlet, or one of another class, counts as ended.
                return current == null || !current.getClass().getName().equals("GameMIDlet");
            }
        });
        assertNull(GameDriver.get(canvas, "gameThread"));
    }
}
