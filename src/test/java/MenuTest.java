/*
 * Drives the game's title menu by key presses through GameDriver and reads the menu scene's fields
 * by name, all in one game started once for the class. The tests run in name order, and each one
 * leaves the menu where the next expects it: the option strip on 0 with no save, then the volume,
 * item help and about screens, the continue notice and the new-game question. The last test plays
 * a game, goes back to the menu and starts a new game to check that everything was reset.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu's options, picked by keys in one running game; the last one starts new games.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * The canvas's menu scene, fetched once in start; every test reads its option, state and
     * subState fields.
     */
    static Object menu;

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.start();
        menu = GameDriver.get(GameDriver.canvas(), "menuScene");
    }

    // Moves the option strip to option n with the right key (it starts on 0 with no save)
    static void pick(int option) throws Exception {
        // Only RIGHT is pressed, so reaching a lower option depends on the strip wrapping from 5
        // back to 0, as test a shows. If the field never equals the target, the loop never ends.
        // From 0, option 2 takes two presses, and FIRE then opens it.
        while (GameDriver.num(menu, "option") != option) {
            GameDriver.press(GameDriver.RIGHT);
        }
        GameDriver.press(GameDriver.FIRE);
    }

    @Test
    public void a_leftWrapsOverTheSixOptions() throws Exception {
        // Holds only on a fresh start without a save, which is why this test sorts first.
        assertEquals(0, GameDriver.num(menu, "option"));
        GameDriver.press(GameDriver.LEFT);
        // LEFT from 0 wraps to 5, so the strip has six options, 0 to 5.
        assertEquals(5, GameDriver.num(menu, "option"));
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(0, GameDriver.num(menu, "option"));
    }

    @Test
    public void b_volumeGoesDownToSilenceAndUpAgain() throws Exception {
        // Option 2 opens state 3, the volume screen; state 1 is what every screen here returns to
        // on SOFT_RIGHT.
        pick(2);
        assertEquals(3, GameDriver.num(menu, "state"));
        int volume = GameDriver.num("Game", "volume");
        // The loop presses LEFT volume + 1 times, one more than needed. With volume 3 that is four
        // presses, and the last one shows that 0 is a floor, not a wrap.
        for (int i = 0; i <= volume; i++) {
            GameDriver.press(GameDriver.LEFT);
        }
        assertEquals(0, GameDriver.num("Game", "volume"));
        // Volume 0 switches music off, and one RIGHT to volume 1 switches it back on.
        assertFalse((Boolean) GameDriver.get("Game", "musicOn"));
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, GameDriver.num("Game", "volume"));
        assertTrue((Boolean) GameDriver.get("Game", "musicOn"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(1, GameDriver.num(menu, "state"));
    }

    @Test
    public void c_itemHelpListScrollsAndCloses() throws Exception {
        // Option 3 opens state 4, the item help list built from the canvas's items array.
        pick(3);
        assertEquals(4, GameDriver.num(menu, "state"));
        Object[] items = (Object[]) GameDriver.get(GameDriver.canvas(), "items");
        // More than 11 entries leave room for two scroll steps.
        assertTrue(items.length > 11);
        // Each DOWN moves listScroll by 5: two presses give 10, and one UP gives 5.
        GameDriver.press(GameDriver.DOWN, GameDriver.DOWN);
        assertEquals(10, GameDriver.num(GameDriver.canvas(), "listScroll"));
        GameDriver.press(GameDriver.UP);
        assertEquals(5, GameDriver.num(GameDriver.canvas(), "listScroll"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(1, GameDriver.num(menu, "state"));
    }

    @Test
    public void d_aboutShowsTheWrappedTextAndCloses() throws Exception {
        // Option 4 opens state 5, the about text wrapped into infoTexts.
        pick(4);
        assertEquals(5, GameDriver.num(menu, "state"));
        String[] lines = (String[]) GameDriver.get(GameDriver.canvas(), "infoTexts");
        assertTrue(lines.length >= 4);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(1, GameDriver.num(menu, "state"));
    }

    @Test
    public void dd_hiddenGameShowsPressAnyKeyUntilAKey() throws Exception {
        // Sorts between d_ and e_ because '_' sorts before 'd'. Hiding and then showing the canvas
        // raises showPressAnyKey, and the key that clears it must not move the option saved here.
        int option = GameDriver.num(menu, "option");
        GameDriver.call(GameDriver.canvas(), "hideNotify");
        GameDriver.call(GameDriver.canvas(), "showNotify");
        assertTrue((Boolean) GameDriver.get("Game", "showPressAnyKey"));
        GameDriver.hold('7');
        assertFalse((Boolean) GameDriver.get("Game", "showPressAnyKey"));
        assertEquals(option, GameDriver.num(menu, "option"));
    }

    @Test
    public void e_continueWithoutSaveShowsTheNoticeUntilAKey() throws Exception {
        // Option 1 with no save sets subState 2, a notice. Any key, here '3', clears it, and the
        // menu stays the current scene because nothing was loaded.
        pick(1);
        assertEquals(2, GameDriver.num(menu, "subState"));
        GameDriver.press('3');
        assertEquals(0, GameDriver.num(menu, "subState"));
        assertEquals(GameDriver.get(GameDriver.canvas(), "menuScene"), GameDriver.get(GameDriver.canvas(), "currentScene"));
    }

    @Test
    public void f_newGameAsksFirstAndNoReturnsToTheStrip() throws Exception {
        // Option 0 asks first (subState 1). RIGHT then FIRE picks the second answer and returns to
        // the strip. Because the strip is still on 0, FIRE asks again, and SOFT_RIGHT also closes
        // the question.
        pick(0);
        assertEquals(1, GameDriver.num(menu, "subState"));
        GameDriver.press(GameDriver.RIGHT, GameDriver.FIRE);
        assertEquals(0, GameDriver.num(menu, "subState"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, GameDriver.num(menu, "subState"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(0, GameDriver.num(menu, "subState"));
    }

    @Test
    public void g_newGameYesResetsAPlayedGame() throws Exception {
        // Plays a game by setting its state directly: three of item 128 in the bag, 500 chips,
        // task 0 at state 4, achievement 14 and pet 0.
        GameDriver.newGame();
        Object gameMenu = GameDriver.get("Game", "gameMenu");
        Object bag = GameDriver.get(gameMenu, "bagPage");
        Object task = ((Object[]) GameDriver.get("SaveData", "tasks"))[0];
        GameDriver.call(bag, "addItems", GameDriver.type("Item").getConstructor(int.class).newInstance(128), 3);
        GameDriver.set("PlayerStats", "chips", 500);
        GameDriver.set(task, "state", 4);
        GameDriver.call("Game", "unlockAchievement", (byte) 14);
        GameDriver.set("Game", "activePet", (byte) 0);
        // Puts the canvas back on the menu scene, so mainMenu and newGame start from the strip.
        GameDriver.call(GameDriver.canvas(), "setScene", menu, (byte) 1, (byte) 0);
        GameDriver.mainMenu();
        GameDriver.newGame();
        // After the new game, the first bag slot, the chips and the completed count are 0, task 0
        // is back at 1, achievement 14 is cleared and activePet is -1.
        assertEquals(0, GameDriver.num(((Object[]) GameDriver.get(bag, "blocks"))[0], "itemCount"));
        assertEquals(0, GameDriver.num("PlayerStats", "chips"));
        assertEquals(1, GameDriver.num(task, "state"));
        assertFalse(((boolean[]) GameDriver.get("Game", "achievements"))[14]);
        assertEquals(0, GameDriver.num("Game", "completedAchievements"));
        assertEquals(-1, GameDriver.num("Game", "activePet"));
    }
}
