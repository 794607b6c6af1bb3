import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

import org.junit.Test;

/**
 * The start reads the bundled configuration /res/fish to its end and loads its screens without a
 * missing resource; with the pay-info server stopped the bundled values stay.
 */
public class ResourcesTest {

    // Copies everything printed to System.out (the game's log) into the returned buffer
    static ByteArrayOutputStream captureOutput() throws Exception {
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        final PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                log.write(b);
                console.write(b);
            }
        }, true, "UTF-8"));
        return log;
    }

    static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    @Test
    public void startHasTheBundledValuesAndNoMissingResource() throws Exception {
        // The setting points at a port nobody listens on: the pay-info server is stopped
        System.setProperty("payserver", "http://127.0.0.1:" + freePort());
        ByteArrayOutputStream log = captureOutput();
        GameDriver.start();
        Object c = GameDriver.canvas();
        String[] level = new String[11], first = new String[11], second = new String[11];
        for (int i = 0; i < 11; i++) {
            level[i] = "\u89e3\u9501\u7b2c" + (i + 1) + "\u5173";
            first[i] = "\u7b2c" + (i + 1) + "\u5173\u5c1a\u672a\u89e3\u9501\uff0c\u662f\u5426\u89e3\u9501\uff1f";
            second[i] = "\u786e\u8ba4\u89e3\u9501\u7b2c" + (i + 1) + "\u5173\uff1f";
        }
        assertEquals(0, GameDriver.num("Game", "configMode"));
        assertEquals(2, GameDriver.num(c, "feeScale"));
        assertFalse((Boolean) GameDriver.get("GameCanvas", "isDemo"));
        assertEquals("2", GameDriver.get("Scene", "feeA"));
        assertEquals("2", GameDriver.get("Scene", "feeB"));
        assertTrue((Boolean) GameDriver.get("Scene", "hasFirstTexts"));
        assertTrue((Boolean) GameDriver.get("Scene", "hasSecondTexts"));
        assertArrayEquals(level, (String[]) GameDriver.get(c, "levelTexts"));
        assertArrayEquals(first, (String[]) GameDriver.get("Scene", "firstTexts"));
        assertArrayEquals(second, (String[]) GameDriver.get("Scene", "secondTexts"));
        // No pay details arrived: prices unscaled, no number to charge
        assertArrayEquals(new byte[] {2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, (byte[]) GameDriver.get(c, "levelPrices"));
        assertEquals(0, GameDriver.num(c, "levelScale"));
        assertNull(GameDriver.get("Scene", "phoneNumber"));

        // A new game and the in-game menu load the rest of the art
        GameDriver.newGame();
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(16, GameDriver.num(GameDriver.get(c, "input"), "state"));
        String out = log.toString("UTF-8").toLowerCase();
        assertFalse(out, out.contains("error") || out.contains("missing"));
    }
}
