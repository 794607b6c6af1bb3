/*
 * Runs stubs/payserver.py with python3 on a free port and waits for its start line. It then points
 * the payserver property at that server and starts the game with its output captured, so the
 * pay-info requests made at start reach that server. Test a reads the server's logged pay-info
 * answers back and compares them with the Scene and canvas fields and the game's printout. Test b
 * buys while that server answers paid 0. Test c points the property at an HttpServer inside this
 * JVM that answers paid=1 and buys until chapter 0 opens. b and c share the game from start, and
 * c's loop expects the purchase total to still be 0 after b.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Pay details from the pay-info stand-in (stubs/payserver.py) at start, the purchase prompt with
 * the stand-in refusing, then a billing server inside this test that charges.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PayTest {
    /**
     * The Python server process and the file its output goes to; stop destroys the process and
     * deletes the file.
     */
    static Process standIn;
    static File standInLog;
    /**
     * Must be installed before GameDriver.start, so the lines the game prints while starting are
     * captured.
     */
    static ByteArrayOutputStream gameLog;
    static Object canvas, input;

    @BeforeClass
    public static void start() throws Exception {
        int port = ResourcesTest.freePort();
        standInLog = File.createTempFile("payserver", ".log");
        standIn = new ProcessBuilder("python3", "stubs/payserver.py", "" + port).redirectErrorStream(true)
                .redirectOutput(standInLog).start();
        // Polls the server's log until its start line appears, so the server is listening before
        // the game sends its requests.
        GameDriver.waitFor("the stand-in", new GameDriver.Check() {
            public boolean ok() throws Exception {
                return log().contains("purchases unpaid");
            }
        });
        // Set before GameDriver.start, so the game's start-up pay-info requests go to the Python
        // server.
        System.setProperty("payserver", "http://127.0.0.1:" + port);
        gameLog = ResourcesTest.captureOutput();
        GameDriver.start();
        canvas = GameDriver.canvas();
        input = GameDriver.get(canvas, "input");
    }

    @AfterClass
    public static void stop() {
        standIn.destroy();
        standInLog.delete();
    }

    /**
     * Rereads the whole file on each call, so requests logged later, such as GET /buy, show up.
     */
    static String log() throws Exception {
        return new String(Files.readAllBytes(standInLog.toPath()), "UTF-8");
    }

    // The values the stand-in logged as its answer to the pay-info request of the given type
    static Map<String, String> answer(String type) throws Exception {
        // Finds the first logged line for a pay-info request whose parameters include 'type': type
        // and captures the inside of the braces of its 200 answer.
        Matcher line = Pattern.compile("GET /payinfo \\{[^}]*'type': '" + type + "'\\} -> 200 \\{(.*)\\}").matcher(log());
        assertTrue("request type " + type + " answered", line.find());
        Map<String, String> values = new HashMap<String, String>();
        // Splits the answer into 'key': 'value' pairs, where the value's quotes are optional so
        // numbers are matched too. For example, 'feeA': '2', 'feeScale': 3 gives feeA=2 and
        // feeScale=3.
        Matcher kv = Pattern.compile("'(\\w+)': '?([^',]*)'?").matcher(line.group(1));
        while (kv.find()) {
            values.put(kv.group(1), kv.group(2));
        }
        return values;
    }

    /**
     * SOFT_RIGHT while unpaid opens the purchase prompt, input state 14.
     */
    static void purchaseState() throws Exception {
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(14, GameDriver.num(input, "state"));
    }

    /**
     * The last byte of buyData holds the purchase total.
     */
    static int paid() throws Exception {
        byte[] buy = (byte[]) GameDriver.get(canvas, "buyData");
        return buy[buy.length - 1];
    }

    static boolean canPlay() throws Exception {
        return (Boolean) GameDriver.call("Game", "canPlay");
    }

    // Both requests were answered and the game took and printed what the stand-in computed
    @Test
    public void a_startTakesThePayDetailsTheStandInComputed() throws Exception {
        // Type 2 gives the number, content code, fees and scales; type 4 gives the code kept as
        // infoCode. The answer's feeB lands in Scene.feeA and its feeA in feeB.
        Map<String, String> first = answer("2"), second = answer("4");
        assertEquals(first.get("phoneNumber"), GameDriver.get("Scene", "phoneNumber"));
        assertEquals(first.get("contentCode"), GameDriver.get("Scene", "contentCode"));
        assertEquals(second.get("contentCode"), GameDriver.get("Scene", "infoCode"));
        assertEquals(first.get("feeB"), GameDriver.get("Scene", "feeA"));
        assertEquals(first.get("feeA"), GameDriver.get("Scene", "feeB"));
        int fee = Integer.parseInt(first.get("feeScale"));
        assertEquals(fee, GameDriver.num(canvas, "feeScale"));
        // A content code raises the scale by one; the first price is scaled and lowered by one
        int scale = Integer.parseInt(first.get("levelScaleBase")) + 1;
        assertEquals(scale, GameDriver.num(canvas, "levelScale"));
        // With levelScaleBase 2, scale is 3, and the eleven prices are 5 followed by ten 3s.
        byte[] prices = new byte[11];
        java.util.Arrays.fill(prices, (byte) scale);
        prices[0] = (byte) (2 * scale - 1);
        assertArrayEquals(prices, (byte[]) GameDriver.get(canvas, "levelPrices"));
        // The game's printout must carry the number with feeA, the content code with feeB, and the
        // type 4 code.
        String out = gameLog.toString("UTF-8");
        assertTrue(out, out.contains("\u53f7\u7801\uff1afree:" + first.get("phoneNumber") + "---------------Fee\uff1a"
                + first.get("feeA")));
        assertTrue(out, out.contains("\u5185\u5bb9\uff1afree:" + first.get("contentCode") + "----------------Fee:"
                + first.get("feeB")));
        assertTrue(out, out.contains("\u5185\u5bb9\uff1a" + second.get("contentCode")));
    }

    // Unpaid: the right soft key opens the prompt, OK confirms, OK again asks the stand-in and
    // shows its refusal
    @Test
    public void b_theStandInRefusesAndTheCheckStaysClosed() throws Exception {
        GameDriver.newGame();
        assertFalse(canPlay());
        purchaseState();
        // The first FIRE only sets confirming, and no /buy request is logged yet. The second sends
        // the request, and the paid 0 answer sets purchaseRefused while the prompt stays open.
        GameDriver.press(GameDriver.FIRE);
        assertTrue((Boolean) GameDriver.get(input, "confirming"));
        assertFalse(log(), log().contains("GET /buy"));
        GameDriver.press(GameDriver.FIRE);
        assertTrue((Boolean) GameDriver.get("Game", "purchaseRefused"));
        assertEquals(14, GameDriver.num(input, "state"));
        assertTrue(log(), log().contains("GET /buy {'phone': '" + GameDriver.get("Scene", "phoneNumber")
                + "', 'content': '" + GameDriver.get("Scene", "contentCode") + "', 'fee': '2', 'chapter': '0'} -> 200 {'paid': 0}"));
        assertEquals(0, paid());
        assertFalse(canPlay());
        // Any key, here '3', closes the refusal back to play (state 19) and clears
        // purchaseRefused.
        GameDriver.press('3');
        assertEquals(19, GameDriver.num(input, "state"));
        assertFalse((Boolean) GameDriver.get("Game", "purchaseRefused"));
        // Back cancels the prompt at either step
        purchaseState();
        // SOFT_RIGHT right after opening cancels, and FIRE then SOFT_RIGHT cancels at the confirm
        // step.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(19, GameDriver.num(input, "state"));
        purchaseState();
        GameDriver.press(GameDriver.FIRE, GameDriver.SOFT_RIGHT);
        assertEquals(19, GameDriver.num(input, "state"));
    }

    // A billing server of this test charges: each OK adds the fee until the total covers the
    // chapter's price, then the right soft key opens the system menu
    @Test
    public void c_paidPurchasesOpenTheCheck() throws Exception {
        // Records each request's query string and answers every one with paid=1. Port 0 lets the
        // system pick a free port.
        final List<String> queries = new ArrayList<String>();
        HttpServer billing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        billing.createContext("/buy", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                queries.add(ex.getRequestURI().getQuery());
                byte[] body = "paid=1\n".getBytes("UTF-8");
                ex.sendResponseHeaders(200, body.length);
                OutputStream out = ex.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        billing.start();
        try {
            // The game is already running, yet the purchases below reach this server through the
            // new property value.
            System.setProperty("payserver", "http://127.0.0.1:" + billing.getAddress().getPort());
            int price = (Integer) GameDriver.call("Game", "chapterPrice", 0);
            int fee = GameDriver.num(canvas, "feeScale");
            // One purchase runs per pass while the total before it is still below the price. With
            // price 5 and fee 2 the totals are 2, 4 and 6, three purchases, which matches the
            // ceiling (5 + 2 - 1) / 2 = 3 checked below.
            for (int total = fee; total - fee < price; total += fee) {
                assertFalse(canPlay());
                purchaseState();
                GameDriver.press(GameDriver.FIRE, GameDriver.FIRE);
                assertEquals(19, GameDriver.num(input, "state"));
                assertEquals(total, paid());
            }
            assertTrue(canPlay());
            assertEquals((price + fee - 1) / fee, queries.size());
            assertEquals("phone=" + GameDriver.get("Scene", "phoneNumber") + "&content="
                    + GameDriver.get("Scene", "contentCode") + "&fee=" + fee + "&chapter=0", queries.get(0));
            // Once paid, SOFT_RIGHT opens the system menu (state 0) instead of the prompt.
            GameDriver.press(GameDriver.SOFT_RIGHT);
            assertEquals(0, GameDriver.num(input, "state"));
        } finally {
            // Runs in finally, so the billing server stops even when an assertion fails.
            billing.stop(0);
        }
    }
}
