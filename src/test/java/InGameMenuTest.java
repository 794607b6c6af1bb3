/*
 * Drives the in-game menu by key presses on the game MenuKeys starts, and reads the menu, bag and
 * player fields by reflection after each step. The tests run in name order on one shared game, and
 * MenuKeys.fresh puts back the stage select, level 1 and an empty inventory before each one. So
 * each test gives itself the items it uses, and the expected numbers are sums of the game's base
 * values and those items' values.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu's tabs by keys: status, bag and equipment, pets, tasks and achievements.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameMenuTest extends MenuKeys {

    /**
     * True while key focus is inside a tab's list rather than on the row of tabs.
     */
    static boolean focused() throws Exception {
        return (Boolean) GameDriver.get(menu, "itemListActive");
    }

    @Test
    public void a_tabsWrapAndOnlyListTabsTakeFocus() throws Exception {
        // The menu opens on tab 0, so left wraps round to the last tab, row 4; state 16 is the
        // menu open.
        keys(GameDriver.SOFT_LEFT, L);
        assertEquals(16, n(input, "state"));
        assertEquals(4, n(menu, "cursorRow"));
        // Right wraps back to tab 0, the status tab, where OK takes no focus; tab 1, the bag, does
        // take it.
        keys(R, OK);
        assertEquals(0, n(menu, "cursorRow"));
        assertFalse(focused());
        keys(R, OK);
        assertTrue(focused());
        keys(BACK);
        assertFalse(focused());
        keys(R, R, OK);
        assertFalse(focused()); // no tasks taken
        // Back from the row of tabs closes the menu and returns to the stage select, state 19.
        keys(BACK);
        assertEquals(19, n(input, "state"));
    }

    @Test
    public void b_equipChecksTheLevelAndFillsTheBlockOfTheType() throws Exception {
        // Items 125, 124 and 108 go into bag slots 0, 1 and 2 in that order.
        give(125, 1);
        give(124, 1);
        give(108, 1);
        tab(1);
        assertTrue(n(GameDriver.get("Game", "itemIconSprite"), "action") >= 107); // the icons are the items' own
        // OK opens the item's actions and the second OK takes the first one, equip; at level 1 the
        // level message stands and the item stays in slot 0.
        keys(OK, OK);
        message("需要10级才能装备");
        assertEquals(125, id(bag(), 0));
        // At level 20 the weapon goes into equip block 0 and the item that was worn there, 177,
        // takes its bag slot; melee is the base 39 plus 30.
        GameDriver.set("PlayerStats", "level", 20);
        keys(OK, OK);
        assertEquals(125, id(block("equipPage", 0), 0));
        assertEquals(177, id(bag(), 0));
        assertEquals(39 + 30, n(player, "melee"));
        assertEquals(0, n("Game", "selectedWeapon"));
        // Right moves to the next bag item: item 124 fills block 1, adds 70 to shooting and
        // becomes the selected weapon, 1.
        keys(R, OK, OK);
        assertEquals(124, id(block("equipPage", 1), 0));
        assertEquals(39 + 70, n(player, "shooting"));
        assertEquals(1, n("Game", "selectedWeapon"));
        // Item 108 fills block 3 and the displaced 107 drops into bag slot 2; defense is the base
        // 15 plus the three values now worn.
        keys(R, OK, OK);
        assertEquals(108, id(block("equipPage", 3), 0));
        assertEquals(107, id(bag(), 2));
        assertEquals(15 + 4 + 14 + 3, n(player, "defense"));
    }

    @Test
    public void c_unequipNeedsRoomInTheBag() throws Exception {
        // Item 177 given 72 times fills the bag, so taking item 115 off block 2 is refused.
        give(177, 72);
        tab(1);
        keys(U, OK, OK);
        message("背包栏位不足");
        assertEquals(115, id(block("equipPage", 2), 0));
        // Emptying slot 5 makes room: the same keys move 115 into slot 5, and defense loses the 4
        // and 14 of the worn values it had.
        GameDriver.call(bag(), "removeSlot", 5);
        keys(OK, OK);
        assertEquals(-1, id(block("equipPage", 2), 0));
        assertEquals(115, id(bag(), 5));
        assertEquals(15 + 6 + 3, n(player, "defense"));
    }

    @Test
    public void d_potionsAreUsedAndSetTheirAutomaticThreshold() throws Exception {
        // Two potion stacks go into slots 0 and 1; with hp at 10, using one 147 raises hp to 60
        // and leaves 2.
        give(147, 3);
        give(148, 2);
        GameDriver.set(player, "hp", 10);
        tab(1);
        keys(OK, OK);
        assertEquals(60, n(player, "hp"));
        assertEquals(2, count(bag(), 0));
        // The second action opens mode 6, a number entry that starts at the current threshold, 30;
        // one press down gives 29 for autoHealPercent.
        keys(OK, D, OK);
        assertEquals(6, mode());
        assertEquals(30, n(menu, "quantity"));
        keys(D, OK);
        assertEquals(29, n("Game", "autoHealPercent"));
        // Item 148's threshold is stored apart, as autoEnergyPercent: up from 30 gives 31, and the
        // heal threshold keeps its 29.
        keys(R, OK, D, OK, U, OK);
        assertEquals(31, n("Game", "autoEnergyPercent"));
        assertEquals(29, n("Game", "autoHealPercent"));
    }

    @Test
    public void e_infoShowsAndDiscardAsksFirst() throws Exception {
        // The first action shows the item's info lines in mode 4; the third asks in mode 3 before
        // discarding.
        give(140, 5);
        tab(1);
        keys(OK, OK);
        assertEquals(4, mode());
        assertEquals("锻造材料", ((String[]) GameDriver.get(menu, "infoLines"))[0]);
        keys(BACK, OK, D, D, OK);
        assertEquals(3, mode());
        assertEquals("真的丢弃一级强化石吗?", GameDriver.get(menu, "dialogText"));
        keys(OK); // the answer starts on no
        assertEquals(5, count(bag(), 0));
        // Left moves the answer to yes, so the whole stack of 5 leaves slot 0.
        keys(OK, D, D, OK, L, OK);
        assertEquals(-1, id(bag(), 0));
    }

    @Test
    public void f_moveMergesUpToTheStackSwapsOrSplits() throws Exception {
        // 119 of item 147 fill slot 0 with a full stack of 99 and put the other 20 in slot 1; slot
        // 0 is then cut to 90 by hand, so 9 fit and 11 stay.
        give(147, 119);
        ((short[]) GameDriver.get(bag(), "counts"))[0] = 90;
        give(177, 1);
        tab(1);
        keys(R, OK, D, D, D, OK, L, OK); // 20 onto 90: only 9 fit
        assertEquals(99, count(bag(), 0));
        assertEquals(11, count(bag(), 1));
        keys(R, R, OK, D, D, OK, L, OK); // the weapon trades places with the stack
        assertEquals(177, id(bag(), 1));
        assertEquals(11, count(bag(), 2));
        keys(R, OK, D, D, D, OK, R, OK); // into an empty slot: how many is asked
        assertEquals(6, mode());
        // Two presses up settle on 3, which go to slot 3 while 8 stay in slot 2.
        keys(U, U, OK);
        assertEquals(3, count(bag(), 3));
        assertEquals(8, count(bag(), 2));
    }

    /**
     * Feeding plays an animation; this waits until animFrames runs out, then two more frames pass
     * before the pet is read.
     */
    static void settle() throws Exception {
        while (n(menu, "animFrames") > 0) {
            GameDriver.frames(1);
        }
        GameDriver.frames(2);
    }

    /**
     * Compares the stats of the pet in slot 0 of pet block 0 with the expected values, naming the
     * stat that differs in the message.
     */
    static void assertPet(int... expected) throws Exception {
        Object s = stats(at(block("petPage", 0), 0));
        String[] f = {"hp", "energy", "defense", "crit", "hit", "dodge"};
        for (int i = 0; i < f.length; i++) {
            assertEquals(f[i], expected[i], n(s, f[i]));
        }
    }

    @Test
    public void g_petIsActivatedAndFedByTheGainTable() throws Exception {
        give(115, 1);
        give(116, 1);
        tab(2);
        keys(OK);
        // In the pet tab, the first bag item offers the three actions 5, 9 and 6.
        assertArrayEquals(new byte[] {5, 9, 6}, (byte[]) GameDriver.get(GameDriver.get(menu, "bagPage"), "actions"));
        // Activating pet 0 adds its hp of 30 to the player's max hp of 100.
        keys(BACK, U, OK, OK);
        assertEquals(0, n("Game", "activePet"));
        assertEquals(100 + 30, n(player, "maxHp"));
        keys(D, D, D, OK, OK); // rarity 0 head item
        settle();
        // Each feed adds the gain table's values for the item's rarity to every stat, so the
        // second feed builds on the first.
        assertPet(30 + 17, 20 + 26, 3 + 2, 2 + 4, 2 + 1, 2 + 1);
        keys(R, OK, OK); // rarity 1 head item
        settle();
        assertPet(47 + 20, 46 + 32, 5 + 2, 6 + 5, 3 + 1, 3 + 1);
        // growth holds level, points and points needed: after two feeds, level 1 with 6 of 24.
        assertArrayEquals(new int[] {1, 6, 24}, (int[]) GameDriver.get(at(block("petPage", 0), 0), "growth"));
        assertEquals(100 + 67, n(player, "maxHp"));
    }

    @Test
    public void h_petLevelsUpToThreeWithAchievements() throws Exception {
        give(115, 3);
        GameDriver.set("Game", "activePet", (byte) 0);
        int[] growth = (int[]) GameDriver.get(at(block("petPage", 0), 0), "growth");
        // With 22 of 24 points, the feed's 3 points pass 24 and the pet reaches level 2 with 1 to
        // spare.
        growth[1] = 22;
        tab(2);
        keys(OK, OK);
        settle();
        assertArrayEquals(new int[] {2, 1, 24}, growth); // the surplus carries over
        assertPet(30 + 17 + 7, 20 + 26 + 5, 3 + 2, 2 + 4, 2 + 1, 2 + 1); // plus a quarter of each
        growth[1] = 21;
        keys(R, OK, OK);
        settle();
        // At level 3, the top, the points read full, 24 of 24; that sets achievement 12 but not
        // 13.
        assertArrayEquals(new int[] {3, 24, 24}, growth);
        boolean[] done = (boolean[]) GameDriver.get("Game", "achievements");
        assertTrue(done[12]);
        assertFalse(done[13]);
        // Pets in blocks 1 and 2 are put in at level 3, so raising pet 0 to level 3 again sets
        // achievement 13 as well.
        for (int pet = 1; pet < 3; pet++) {
            GameDriver.call(block("petPage", pet), "add", item(149 + pet));
            ((int[]) GameDriver.get(at(block("petPage", pet), 0), "growth"))[0] = 3;
        }
        growth[0] = 2;
        growth[1] = 21;
        keys(R, OK, OK);
        assertTrue(done[13]);
        settle();
    }

    @Test
    public void i_taskListScrollsOpensAndAbandons() throws Exception {
        // Tasks 0 to 8 are set to state 3, taken, so the task tab lists nine.
        Object[] tasks = (Object[]) GameDriver.get("SaveData", "tasks");
        for (int t = 0; t < 9; t++) {
            GameDriver.set(tasks[t], "state", 3);
        }
        tab(3);
        // Six presses down reach entry 6, which scrolls the list down by one row.
        keys(D, D, D, D, D, D);
        assertEquals(6, n(menu, "questSubIndex"));
        assertEquals(1, n(menu, "scrollOffset"));
        // Five presses up return to entry 1 at the top, and OK opens its details in screen mode 7.
        keys(U, U, U, U, U, OK);
        assertEquals(0, n(menu, "scrollOffset"));
        assertEquals(7, n(menu, "screenMode"));
        assertTrue(((String[]) GameDriver.get(menu, "taskInfoLines"))[0].contains("补给储备"));
        keys(BACK);
        assertEquals(0, n(menu, "screenMode"));
        assertEquals(3, n(menu, "cursorRow"));
        assertEquals(1, n(menu, "questSubIndex"));
        // Two OKs reach the abandon question for entry 1.
        keys(OK, OK);
        assertEquals("真的放弃任务吗?", GameDriver.get(menu, "dialogText"));
        keys(OK); // no
        assertEquals(3, n(tasks[1], "state"));
        // Yes puts task 1 back to state 1, offered on the task board, and returns to the list on
        // the same tab.
        keys(OK, L, OK);
        assertEquals(1, n(tasks[1], "state"));
        assertEquals(0, n(menu, "screenMode"));
        assertEquals(3, n(menu, "cursorRow"));
    }

    @Test
    public void j_achievementListScrollsAndShowsTheDetail() throws Exception {
        tab(4);
        // Entry 3's detail, screen mode 8, opens with the achievement's second text.
        keys(D, D, D, OK);
        assertEquals(8, n(menu, "screenMode"));
        String[][] texts = (String[][]) GameDriver.get("Game", "achievementTexts");
        assertEquals(texts[3][1], ((String[]) GameDriver.get(menu, "taskInfoLines"))[0]);
        keys(BACK);
        assertEquals(4, n(menu, "cursorRow"));
        assertEquals(3, n(menu, "achievementIndex"));
        // Three more presses down reach entry 6 and scroll the list by two rows.
        keys(D, D, D);
        assertEquals(6, n(menu, "achievementIndex"));
        assertEquals(2, n(menu, "achievementScrollOffset"));
        // Back leaves the list for the row of tabs.
        keys(BACK);
        assertFalse(focused());
    }
}
