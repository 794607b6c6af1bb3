/*
 * Plays from a new game's stage select by keys and checks the input scene's state, the stage
 * select cursor and the dialog being shown. The tests run in name order, with MenuKeys.fresh
 * setting state 19 again before each. State 19 is the stage select taking keys, 16 the in-game
 * menu, 17 a dialog, 0 the system menu and 15 its help.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Play after a new game, by keys: the stage select, the NPCs, dialogs, the in-game menu and the
 * system menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameTest extends MenuKeys {

    @Test
    public void a_newGameRevealsAllPhotosEndingOnTheFirstSlot() throws Exception {
        boolean[] visible = (boolean[]) GameDriver.get(select, "slotVisible");
        for (boolean v : visible) {
            assertTrue(v);
        }
        assertEquals(0, n(select, "selectedIndex"));
        assertEquals("18", GameDriver.get("Game", "currentStageCode"));
        assertEquals(19, n(input, "state"));
    }

    @Test
    public void b_arrowsMoveBetweenThePhotos() throws Exception {
        // The photos form a two-by-two grid: right goes from 0 to 1, down from 1 to 3, left from 3
        // to 2 and up from 2 back to 0.
        keys(R);
        assertEquals(1, n(select, "selectedIndex"));
        keys(D);
        assertEquals(3, n(select, "selectedIndex"));
        keys(L);
        assertEquals(2, n(select, "selectedIndex"));
        keys(U);
        assertEquals(0, n(select, "selectedIndex"));
    }

    @Test
    public void c_confirmingAStageOpensItsNpcOptionsThenItsGreeting() throws Exception {
        // Confirming slot 0 opens the menu in screen mode 5 with the NPC's options; back closes it
        // and the NPC's greeting dialog follows.
        stage(0);
        assertEquals(16, n(input, "state"));
        assertEquals(5, n(menu, "screenMode"));
        keys(BACK);
        assertEquals(17, n(input, "state"));
        assertEquals("dialog31", GameDriver.get("Game", "dialogName"));
        // The number key '1' also closes the greeting, back to the stage select with no dialog
        // left pending.
        keys('1');
        assertEquals(19, n(input, "state"));
        assertFalse((Boolean) GameDriver.get("Game", "dialogPending"));
    }

    @Test
    public void e_firstVisitTalkIsFollowedByTheGreetingThatLaterVisitsSkip() throws Exception {
        // Option 0 of slot 1's NPC first plays a talk and then the greeting; on the second visit
        // one OK after the talk is enough.
        npc(1, 0);
        assertEquals("dialog22", GameDriver.get("Game", "dialogName"));
        keys(OK);
        assertEquals(17, n(input, "state"));
        assertEquals("dialog32", GameDriver.get("Game", "dialogName"));
        keys(OK);
        assertEquals(19, n(input, "state"));
        npc(1, 0);
        keys(OK);
        assertEquals(19, n(input, "state"));
    }

    @Test
    public void f_leftSoftKeyOpensTheMenuAndRightSoftKeyClosesIt() throws Exception {
        keys(GameDriver.SOFT_LEFT);
        assertEquals(16, n(input, "state"));
        assertEquals(0, n(menu, "screenMode"));
        keys(BACK);
        assertEquals(19, n(input, "state"));
    }

    @Test
    public void g_paidRightSoftKeyOpensTheSystemMenuItsSoundAndHelp() throws Exception {
        // Writing the canvas's startLevel into the last byte of buyData makes the game count as
        // paid, so back opens the system menu, state 0.
        byte[] paid = (byte[]) GameDriver.get(GameDriver.canvas(), "buyData");
        paid[paid.length - 1] = (byte) n(GameDriver.canvas(), "startLevel");
        keys(BACK);
        assertEquals(0, n(input, "state"));
        boolean music = (Boolean) GameDriver.get("Game", "musicOn");
        // The second entry toggles the music; the third opens help, state 15, where one press down
        // sets listScroll to 5.
        keys(D, OK);
        assertEquals(!music, GameDriver.get("Game", "musicOn"));
        keys(D, OK);
        assertEquals(15, n(input, "state"));
        keys(D);
        assertEquals(5, n(GameDriver.canvas(), "listScroll"));
        assertTrue(((String[]) GameDriver.get(input, "helpLines")).length > 13);
        keys(BACK);
        assertEquals(0, n(input, "state"));
        keys(BACK);
        assertEquals(19, n(input, "state"));
    }
}
