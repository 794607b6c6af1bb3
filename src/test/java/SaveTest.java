/*
 * Checks that a save and the purchase total survive a restart, using two game starts that share
 * one user.home. The test launches main in a child JVM with that home and file-backed record
 * stores. main builds a game state, saves it at an NPC, writes the text from state() to a file and
 * exits with 0. The test then starts the game in this JVM with the same home, continues from the
 * title menu and compares state() with the child's text. So state() is the measure of what a save
 * must keep.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * Save at the NPC, exit, start again and continue: the game comes back as it was saved, and the
 * purchase total survives the restart too. The first run is a child JVM (one game start per
 * JVM); both keep their record stores in files under the same user.home.
 */
public class SaveTest {

    // The first run: a new game with chips, level, items, pet, task and achievement set, one
    // purchase recorded and the greeting of stage slot 0 seen, then "save" at the NPC of stage
    // slot 2 on its first visit; writes the state to args[0]
    public static void main(String[] args) throws Exception {
        // --rms file keeps the record stores in files under user.home, which is how the second
        // start finds them.
        GameDriver.start("--rms", "file");
        GameDriver.newGame();
        Object menu = GameDriver.get("Game", "gameMenu");
        GameDriver.set("PlayerStats", "chips", 1234);
        GameDriver.set("PlayerStats", "level", 7);
        GameDriver.set("PlayerStats", "crystals", 9);
        GameDriver.call(GameDriver.get(menu, "bagPage"), "addItems", item(147), 5);
        GameDriver.call(GameDriver.get(menu, "bagPage"), "addItem", item(125));
        // Clears slot 0 of the third equip block before adding item 116 to it.
        Object head = ((Object[]) GameDriver.get(GameDriver.get(menu, "equipPage"), "blocks"))[2];
        GameDriver.call(head, "removeSlot", 0);
        GameDriver.call(head, "add", item(116));
        GameDriver.call(((Object[]) GameDriver.get(GameDriver.get(menu, "warehousePage"), "blocks"))[0], "add", item(136));
        GameDriver.call(((Object[]) GameDriver.get(GameDriver.get(menu, "petPage"), "blocks"))[1], "add", item(150));
        GameDriver.set("Game", "activePet", (byte) 1);
        // Takes task 0, and sets achievement 2 with completedAchievements set to 1 by hand so the
        // two agree.
        GameDriver.call(GameDriver.get(menu, "taskData"), "takeTask", 0);
        ((boolean[]) GameDriver.get("Game", "achievements"))[2] = true;
        GameDriver.set("Game", "completedAchievements", 1);
        // Raises the purchase total in buyData, which comes back as paid= after the restart.
        GameDriver.call(GameDriver.canvas(), "recordPurchase");

        // Key presses that go from the start of play to the NPC's option list.
        GameDriver.press(GameDriver.FIRE, GameDriver.SOFT_RIGHT, GameDriver.FIRE);
        GameDriver.press(GameDriver.DOWN, GameDriver.FIRE);
        byte[] options = (byte[]) GameDriver.get(GameDriver.get("Game", "currentNpc"), "options");
        // Moves down until the option code under listCursor is 5; if no option has code 5, this
        // never ends.
        while (options[GameDriver.num(menu, "listCursor")] != 5) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        // The saved message must appear in infoText; otherwise the AssertionError makes the child
        // exit non-zero.
        if (!"\u4fdd\u5b58\u5b8c\u6bd5".equals(GameDriver.get(menu, "infoText"))) {
            throw new AssertionError("no saved message");
        }
        // The exit code 0 tells the parent the save went through; its expected text is the file
        // written here.
        Files.write(new File(args[0]).toPath(), state().getBytes("UTF-8"));
        System.exit(0);
    }

    static Object item(int id) throws Exception {
        return GameDriver.type("Item").getConstructor(int.class).newInstance(id);
    }

    // What a save must bring back, as text
    static String state() throws Exception {
        StringBuilder s = new StringBuilder();
        s.append("chips=").append(GameDriver.num("PlayerStats", "chips"));
        s.append(" level=").append(GameDriver.num("PlayerStats", "level"));
        s.append(" crystals=").append(GameDriver.num("PlayerStats", "crystals"));
        s.append(" pet=").append(GameDriver.num("Game", "activePet"));
        s.append(" achievements=").append(GameDriver.num("Game", "completedAchievements"));
        for (String f : new String[] {"achievements", "unlocked", "cleared"}) {
            s.append('\n').append(f).append(Arrays.toString((boolean[]) GameDriver.get("Game", f)));
        }
        Object menu = GameDriver.get("Game", "gameMenu");
        for (String page : new String[] {"bagPage", "equipPage", "warehousePage", "petPage"}) {
            s.append('\n').append(page);
            for (Object block : (Object[]) GameDriver.get(GameDriver.get(menu, page), "blocks")) {
                Object[] items = (Object[]) GameDriver.get(block, "items");
                short[] counts = (short[]) GameDriver.get(block, "counts");
                s.append(" [").append(items.length);
                for (int i = 0; i < items.length; i++) {
                    if (items[i] != null) {
                        Object stats = GameDriver.get(items[i], "stats");
                        s.append(' ').append(GameDriver.num(items[i], "id")).append('x').append(counts[i])
                                .append(stats == null ? "" : Arrays.toString((int[]) GameDriver.call(stats, "toArray")))
                                .append(Arrays.toString((int[]) GameDriver.get(items[i], "growth")));
                    }
                }
                s.append(']');
            }
        }
        s.append("\narrivals").append(Arrays.deepToString((byte[][]) GameDriver.get("SaveData", "slotRecords")));
        s.append("\ntasks");
        for (Object task : (Object[]) GameDriver.get("SaveData", "tasks")) {
            s.append(' ').append(GameDriver.num(task, "state"));
        }
        byte[] buy = (byte[]) GameDriver.get(GameDriver.canvas(), "buyData");
        return s.append("\npaid=").append(buy[buy.length - 1]).toString();
    }

    @Test
    public void savedGameAndPurchaseComeBackAfterARestart() throws Exception {
        // The child gets the same classpath, the temporary home, headless AWT and the saved file's
        // path, and its output goes to first-run.log. That log becomes the failure message if the
        // exit code is not 0.
        File home = Files.createTempDirectory("home").toFile();
        File saved = new File(home, "saved.txt"), out = new File(home, "first-run.log");
        Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), "-Duser.home=" + home, "-Djava.awt.headless=true", "SaveTest",
                saved.getPath()).redirectErrorStream(true).redirectOutput(out).start();
        int exit = first.waitFor();
        assertEquals(new String(Files.readAllBytes(out.toPath()), "UTF-8"), 0, exit);
        String expected = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
        // Checks that the child really stored the values main set, including slot records of [[0],
        // [1], [0], [0]].
        assertTrue(expected, expected.startsWith("chips=1234 level=7 crystals=9 pet=1 achievements=1")
                && expected.contains("arrivals[[0], [1], [0], [0]]"));

        // Set before this JVM's start so the game reads the child's record files.
        System.setProperty("user.home", home.getPath());
        GameDriver.start("--rms", "file");
        final Object menu = GameDriver.get(GameDriver.canvas(), "menuScene");
        // Option 1 continues the saved game.
        while (GameDriver.num(menu, "option") != 1) {
            GameDriver.press(GameDriver.RIGHT);
        }
        GameDriver.press(GameDriver.FIRE);
        // Polls until the canvas leaves the menu scene; state 19 then means play.
        GameDriver.waitFor("play", new GameDriver.Check() {
            public boolean ok() throws Exception {
                return GameDriver.get(GameDriver.canvas(), "currentScene") != menu;
            }
        });
        assertEquals(19, GameDriver.num(GameDriver.get(GameDriver.canvas(), "input"), "state"));
        assertEquals(expected, state());
        delete(home);
    }

    /**
     * Depth first: a directory's entries are deleted before the directory itself, because
     * File.delete fails on a directory that is not empty. listFiles returns null for a plain file,
     * which ends the loop.
     */
    static void delete(File f) {
        File[] inside = f.listFiles();
        for (int i = 0; inside != null && i < inside.length; i++) {
            delete(inside[i]);
        }
        f.delete();
    }
}
