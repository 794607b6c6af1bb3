/*
 * Base class of the menu tests: one game per test class, brought to the stage select, with the
 * input scene, in-game menu, stage select and player kept in static fields for the helpers. Before
 * each test it puts back the fields a test may have changed; after each, it fails when System.err,
 * copied into a buffer, holds a stack line from GameMenu. The helpers wrap GameDriver's reflection
 * for keys, field reads, bag blocks and items, and walk to a stage slot or an NPC option.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;

/**
 * Shared by the in-game menu tests: a new game on the stage select, a fresh inventory before each
 * test, key helpers, and a check that no frame of the menu threw.
 */
public abstract class MenuKeys {
    static final int U = GameDriver.UP, D = GameDriver.DOWN, L = GameDriver.LEFT, R = GameDriver.RIGHT,
            OK = GameDriver.FIRE, BACK = GameDriver.SOFT_RIGHT;
    /**
     * Objects from the MIDlet's class loader, so they are read and changed only by reflection.
     */
    static Object input, menu, select, player;
    /**
     * Holds everything written to System.err since the last fresh(), for noErrors to search.
     */
    static final ByteArrayOutputStream err = new ByteArrayOutputStream();

    @BeforeClass
    public static void newGame() throws Exception {
        GameDriver.start();
        GameDriver.newGame();
        input = GameDriver.get(GameDriver.canvas(), "input");
        menu = GameDriver.get("Game", "gameMenu");
        select = GameDriver.get("Game", "stageSelect");
        player = GameDriver.get("Game", "player");
        final PrintStream out = System.err;
        // Each byte goes both to the buffer and to the console stream that was there before; the
        // true turns on autoflush.
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) {
                err.write(b);
                out.write(b);
            }
        }, true));
    }

    // Back on the stage select with a new game's inventory, tasks, money and level
    @Before
    public void fresh() throws Exception {
        home();
        // The menu is reset first, then the game fields the tests change: reward flags, 23
        // achievements, no active pet, no chips or crystals.
        GameDriver.call(menu, "reset");
        GameDriver.set(input, "rewards", new boolean[1]);
        GameDriver.set("Game", "achievements", new boolean[23]);
        GameDriver.set("Game", "activePet", (byte) -1);
        for (String f : new String[] {"chips", "crystals"}) {
            GameDriver.set("PlayerStats", f, 0);
        }
        GameDriver.set("PlayerStats", "level", 1);
        // PlayerStats.refresh runs on the player once the level is back to 1.
        GameDriver.call("PlayerStats", "refresh", player);
        // Only output written during the coming test counts.
        err.reset();
    }

    // Frames the menu drew must not have thrown
    @After
    public void noErrors() {
        // A line with "at GameMenu." belongs to a stack trace from a GameMenu method; the message
        // shows the whole captured output.
        assertFalse(err.toString(), err.toString().contains("at GameMenu."));
    }

    static void home() throws Exception {
        // A pending dialog and any menu sub mode are cleared before state 19 is set; two frames
        // then pass so the game acts on it.
        GameDriver.set("Game", "dialogPending", false);
        GameDriver.set(menu, "subMode", (byte) 0);
        GameDriver.call(input, "setState", (byte) 19);
        GameDriver.frames(2);
    }

    static void keys(int... codes) throws Exception {
        GameDriver.press(codes);
    }

    static int n(Object target, String field) throws Exception {
        return GameDriver.num(target, field);
    }

    static int mode() throws Exception {
        return n(menu, "subMode");
    }

    static Object block(String page, int index) throws Exception {
        return ((Object[]) GameDriver.get(GameDriver.get(menu, page), "blocks"))[index];
    }

    static Object bag() throws Exception {
        return block("bagPage", 0);
    }

    static Object item(int id) throws Exception {
        // Built with the game's Item(int) constructor, loaded through the MIDlet's class loader.
        return GameDriver.type("Item").getConstructor(int.class).newInstance(id);
    }

    static void give(String page, int id, int count) throws Exception {
        GameDriver.call(GameDriver.get(menu, page), "addItems", item(id), count);
    }

    static void give(int id, int count) throws Exception {
        give("bagPage", id, count);
    }

    static Object at(Object block, int slot) throws Exception {
        return ((Object[]) GameDriver.get(block, "items"))[slot];
    }

    static int id(Object block, int slot) throws Exception {
        Object item = at(block, slot);
        // An empty slot reads as -1.
        return item == null ? -1 : n(item, "id");
    }

    static int count(Object block, int slot) throws Exception {
        return ((short[]) GameDriver.get(block, "counts"))[slot];
    }

    static Object stats(Object item) throws Exception {
        return GameDriver.get(item, "stats");
    }

    // The shown message, closed by a key held once it has stood for 8 frames
    static void message(String text) throws Exception {
        assertEquals(5, mode());
        assertEquals(text, GameDriver.get(menu, "infoText"));
        GameDriver.waitFor("8 frames", new GameDriver.Check() {
            public boolean ok() throws Exception {
                return n(menu, "waitTimer") > 7;
            }
        });
        // The key stays down until subMode is back to 0, so the game cannot miss it between
        // frames.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed('0');
        GameDriver.waitFor("the message to close", new GameDriver.Check() {
            public boolean ok() throws Exception {
                return mode() == 0;
            }
        });
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased('0');
        GameDriver.frames(2);
    }

    // Opens the in-game menu and focuses tab
    static void tab(int tab) throws Exception {
        // Right steps from tab 0 one tab at a time, and OK moves focus into the tab.
        keys(GameDriver.SOFT_LEFT);
        for (int i = 0; i < tab; i++) {
            keys(R);
        }
        keys(OK);
    }

    // Confirms stage slot (0..3)
    static void stage(int slot) throws Exception {
        // Steps toward the slot's column, odd slots being on the right, then up or down while the
        // row still differs, until selectedIndex matches; from 0 to 3, right gives 1 and down
        // gives 3.
        while (n(select, "selectedIndex") != slot) {
            keys(slot % 2 == 1 ? R : L);
            if (n(select, "selectedIndex") / 2 != slot / 2) {
                keys(slot < 2 ? U : D);
            }
        }
        keys(OK);
    }

    // Confirms stage slot (0..3) and then its NPC option of value option
    static void npc(int slot, int option) throws Exception {
        stage(slot);
        byte[] options = (byte[]) GameDriver.get(GameDriver.get("Game", "currentNpc"), "options");
        // options gives the option value of each list row, so the cursor moves down until its row
        // holds the wanted value.
        while (options[n(menu, "listCursor")] != option) {
            keys(D);
        }
        keys(OK);
    }
}
