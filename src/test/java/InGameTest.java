import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Play after a new game, by keys: the stage select, the NPCs, dialogs, the in-game menu, map
 * entry and the system menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameTest {
    static Object input, menu, select;

    @BeforeClass
    public static void newGame() throws Exception {
        GameDriver.start();
        GameDriver.newGame();
        input = GameDriver.get(GameDriver.canvas(), "input");
        menu = GameDriver.get("Game", "gameMenu");
        select = GameDriver.get("Game", "stageSelect");
    }

    static void pickStage(int slot) throws Exception {
        while (GameDriver.num(select, "selectedIndex") != slot) {
            GameDriver.press(slot % 2 == 1 ? GameDriver.RIGHT : GameDriver.LEFT);
            if (GameDriver.num(select, "selectedIndex") / 2 != slot / 2) {
                GameDriver.press(slot < 2 ? GameDriver.UP : GameDriver.DOWN);
            }
        }
        GameDriver.press(GameDriver.FIRE);
    }

    // Picks NPC option value (not position) in the open NPC menu
    static void pickOption(int value) throws Exception {
        byte[] options = (byte[]) GameDriver.get(GameDriver.get("Game", "currentNpc"), "options");
        while (options[GameDriver.num(menu, "listCursor")] != value) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
    }

    @Test
    public void a_newGameRevealsAllPhotosEndingOnTheFirstSlot() throws Exception {
        boolean[] visible = (boolean[]) GameDriver.get(select, "slotVisible");
        for (boolean v : visible) {
            assertTrue(v);
        }
        assertEquals(0, GameDriver.num(select, "selectedIndex"));
        assertEquals("18", GameDriver.get("Game", "currentStageCode"));
        assertEquals(19, GameDriver.num(input, "state"));
    }

    @Test
    public void b_arrowsMoveBetweenThePhotos() throws Exception {
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, GameDriver.num(select, "selectedIndex"));
        GameDriver.press(GameDriver.DOWN);
        assertEquals(3, GameDriver.num(select, "selectedIndex"));
        GameDriver.press(GameDriver.LEFT);
        assertEquals(2, GameDriver.num(select, "selectedIndex"));
        GameDriver.press(GameDriver.UP);
        assertEquals(0, GameDriver.num(select, "selectedIndex"));
    }

    @Test
    public void c_confirmingAStageOpensItsNpcOptionsThenItsGreeting() throws Exception {
        pickStage(0);
        assertEquals(16, GameDriver.num(input, "state"));
        assertEquals(5, GameDriver.num(menu, "screenMode"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(17, GameDriver.num(input, "state"));
        assertEquals("dialog31", GameDriver.get("Game", "dialogName"));
        GameDriver.press('1');
        assertEquals(19, GameDriver.num(input, "state"));
        assertFalse((Boolean) GameDriver.get("Game", "dialogPending"));
    }

    @Test
    public void d_talkingShowsTheNpcDialogUntilAKey() throws Exception {
        pickStage(0);
        pickOption(0);
        assertEquals(17, GameDriver.num(input, "state"));
        assertEquals("dialog21", GameDriver.get("Game", "dialogName"));
        assertTrue(((String[]) GameDriver.get(input, "dialogLines")).length > 0);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(19, GameDriver.num(input, "state"));
    }

    @Test
    public void e_firstVisitTalkIsFollowedByTheGreetingThatLaterVisitsSkip() throws Exception {
        pickStage(1);
        pickOption(0);
        assertEquals("dialog22", GameDriver.get("Game", "dialogName"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals(17, GameDriver.num(input, "state"));
        assertEquals("dialog32", GameDriver.get("Game", "dialogName"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals(19, GameDriver.num(input, "state"));
        pickStage(1);
        pickOption(0);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(19, GameDriver.num(input, "state"));
    }

    @Test
    public void f_leftSoftKeyOpensTheMenuAndRightSoftKeyClosesIt() throws Exception {
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(16, GameDriver.num(input, "state"));
        assertEquals(0, GameDriver.num(menu, "screenMode"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(19, GameDriver.num(input, "state"));
    }

    @Test
    public void g_paidRightSoftKeyOpensTheSystemMenuItsSoundAndHelp() throws Exception {
        byte[] paid = (byte[]) GameDriver.get(GameDriver.canvas(), "buyData");
        paid[paid.length - 1] = (byte) GameDriver.num(GameDriver.canvas(), "startLevel");
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(0, GameDriver.num(input, "state"));
        boolean music = (Boolean) GameDriver.get("Game", "musicOn");
        GameDriver.press(GameDriver.DOWN, GameDriver.FIRE);
        assertEquals(!music, GameDriver.get("Game", "musicOn"));
        GameDriver.press(GameDriver.DOWN, GameDriver.FIRE);
        assertEquals(15, GameDriver.num(input, "state"));
        GameDriver.press(GameDriver.DOWN);
        assertEquals(5, GameDriver.num(GameDriver.canvas(), "listScroll"));
        assertTrue(((String[]) GameDriver.get(input, "helpLines")).length > 13);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(0, GameDriver.num(input, "state"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(19, GameDriver.num(input, "state"));
    }
}
