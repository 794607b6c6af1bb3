import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

    // The start builds the canvas, runs the start scene and reaches the main menu's option strip
    @Test
    public void headlessStartReachesTheMainMenu() throws Exception {
        GameDriver.start();
        Object menu = GameDriver.get(GameDriver.canvas(), "menuScene");
        assertEquals(1, GameDriver.num(menu, "state"));
        assertNotNull(GameDriver.get(GameDriver.canvas(), "menuWordImg"));
        assertNotNull(GameDriver.get("Game", "gameMenu"));
    }
}
