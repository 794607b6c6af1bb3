/*
 * Works the NPC screens of the in-game menu by key sequences from the inherited MenuKeys helpers,
 * then checks the menu, task, bag, shop stock and player stat fields. The tests run in name order
 * on one shared game, so tasks taken or finished and items left behind carry over. For that reason
 * each test first sets the chips, crystals, task states or bag contents it depends on. Some
 * outcomes are forced directly: test h seeds the game's Random so a forge roll lands on a chosen
 * value.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The NPC screens of the in-game menu by keys: task board, shops, forge, warehouse and map
 * select.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NpcScreenTest extends MenuKeys {

    /**
     * Element t of SaveData.tasks. These tests treat state 1 as untaken, 3 as taken and 4 as
     * finished.
     */
    static Object task(int t) throws Exception {
        return ((Object[]) GameDriver.get("SaveData", "tasks"))[t];
    }

    static int chips() throws Exception {
        return n("PlayerStats", "chips");
    }

    @Test
    public void a_taskBoardTakesAndFinishesATask() throws Exception {
        // npc(0, 1) opens the task board (screenMode 3). The first OK shows the task info
        // (screenMode 6), and the second takes the task: state 3, dialog0 queued and input state
        // 17.
        npc(0, 1);
        assertEquals(3, n(menu, "screenMode"));
        keys(OK);
        assertEquals(6, n(menu, "screenMode"));
        assertTrue(((String[]) GameDriver.get(menu, "taskInfoLines"))[0].contains("初次报到"));
        keys(OK);
        assertEquals(3, n(task(0), "state"));
        assertEquals("dialog0", GameDriver.get("Game", "dialogName"));
        assertEquals(17, n(input, "state"));
        home();
        npc(0, 1);
        keys(OK, OK); // the navigator is not at this stage
        assertEquals(3, n(task(0), "state"));
        home();
        // Finishing task 0 happens at npc(3, 1). It sets state 4, pays 200 chips, unlocks
        // achievement 14 and queues dialog1.
        npc(3, 1);
        keys(OK, OK);
        assertEquals(4, n(task(0), "state"));
        assertEquals(200, chips());
        assertTrue(((boolean[]) GameDriver.get("Game", "achievements"))[14]);
        assertEquals("dialog1", GameDriver.get("Game", "dialogName"));
        home();
        npc(3, 1);
        keys(D, OK, OK); // the next task needs level 3
        assertEquals(1, n(task(1), "state"));
        // The refused task leaves the player on the info screen instead of closing it.
        assertEquals(6, n(menu, "screenMode"));
    }

    @Test
    public void b_finishingNeedsBagRoomForTheGoalItems() throws Exception {
        // Sets task 0 as finished and task 1 as taken directly, and sets itemCounts[128] to 3.
        // Then give(177, 72) leaves the bag too full for the goal items, so finishing is refused
        // and task 1 stays at 3.
        GameDriver.set(task(0), "state", 4);
        GameDriver.set(task(1), "state", 3);
        ((int[]) GameDriver.get("SaveData", "itemCounts"))[128] = 3;
        give(177, 72);
        npc(3, 1);
        keys(D, OK, OK);
        message("背包空间不足");
        assertEquals(3, n(task(1), "state"));
        // Freeing bag slot 0 lets the same OK finish the task, which pays 5 crystals.
        GameDriver.call(bag(), "removeSlot", 0);
        keys(OK);
        assertEquals(4, n(task(1), "state"));
        assertEquals(5, n("PlayerStats", "crystals"));
    }

    @Test
    public void c_mapSelectIsGatedClaimsTheFirstRewardThenEnters() throws Exception {
        ((byte[][]) GameDriver.get("SaveData", "slotRecords"))[3][0] = 1; // no greeting queued
        // npc(3, 6) is the map select (screenMode 9). Its first stage is refused until a task
        // opens it, and D, D, R reaches a stage refused for a missing achievement.
        npc(3, 6);
        assertEquals(9, n(menu, "screenMode"));
        keys(OK);
        message("需任务开启");
        keys(D, D, R, OK);
        message("进入需完成-细察入微-的成就");
        home();
        // Taking the task at the board opens the first stage. Claiming its reward then needs bag
        // room, so it is refused until slot 0 is removed, after which item 130 lands in slot 71.
        npc(0, 1);
        keys(OK, OK);
        home();
        give(177, 66);
        npc(3, 6);
        keys(OK);
        message("背包空间不足");
        GameDriver.call(bag(), "removeSlot", 0);
        keys(OK);
        message("获得奖励物品");
        assertEquals(130, id(bag(), 71));
        // Claiming and entering take separate OKs, so no map is entered yet.
        assertEquals(-1, n("Game", "currentMap"));
        Object image = GameDriver.get(menu, "gridSlotImage");
        keys(OK);
        assertEquals(20, n("Game", "currentMap"));
        assertEquals(19, n(input, "state"));
        assertNotSame(image, GameDriver.get(menu, "gridSlotImage")); // the stage select reloaded
        ((boolean[]) GameDriver.get("Game", "achievements"))[22] = true;
        // With achievement 22 set directly, the gated stage now enters map 59.
        npc(3, 6);
        keys(D, D, R, OK);
        assertEquals(59, n("Game", "currentMap"));
        // Finishing task 10 opens npc(3, 8), where R, OK enters map 25.
        GameDriver.set(task(10), "state", 4);
        npc(3, 8);
        keys(R, OK);
        assertEquals(25, n("Game", "currentMap"));
    }

    @Test
    public void d_chipShopBuysThreeAndSellsOneAtATenth() throws Exception {
        // 100 chips buy at most 5 potions, so the cap here comes from the chips: the 60 for three
        // shown below is 20 each, and 100 / 20 = 5.
        GameDriver.set("PlayerStats", "chips", 100);
        npc(0, 2);
        assertSame(GameDriver.get(menu, "potionPage"), GameDriver.get(menu, "activePage"));
        keys(U, OK, OK);
        assertEquals(5, n(menu, "maxQuantity"));
        keys(U, U, OK);
        assertEquals("共需要60芯片", GameDriver.get(menu, "dialogText"));
        keys(L, OK);
        // 100 - 60 = 40 chips. The stack of 3 lands in bag slot 0, and shop stock drops to 997.
        assertEquals(40, chips());
        assertEquals(147, id(bag(), 0));
        assertEquals(3, count(bag(), 0));
        assertEquals(997, count(block("potionPage", 0), 0));
        keys(D, D, D, OK, OK, OK);
        // Selling pays a tenth of the 20 price: 2 chips, giving 42, and the stack falls to 2.
        assertEquals("出售价格2芯片", GameDriver.get(menu, "dialogText"));
        keys(L, OK);
        assertEquals(42, chips());
        assertEquals(2, count(bag(), 0));
    }

    @Test
    public void e_chipShopCapsTheQuantityAndRefuses() throws Exception {
        GameDriver.set("PlayerStats", "chips", 250);
        npc(0, 2);
        keys(U, R, R, OK, OK); // 60 each: four affordable
        // 250 chips at 60 each cap the quantity at 250 / 60 = 4. After D the quantity reads 4,
        // within the cap.
        assertEquals(4, n(menu, "maxQuantity"));
        keys(D);
        assertEquals(4, n(menu, "quantity"));
        GameDriver.set("PlayerStats", "chips", 10000);
        keys(BACK, R, R, R, D, OK, OK); // 800 each, two in stock
        // 10000 chips could pay for 12, so here the stock of 2 sets the cap.
        assertEquals(2, n(menu, "maxQuantity"));
        GameDriver.set("PlayerStats", "chips", 800);
        keys(BACK, OK, OK); // one affordable: straight to the price
        assertEquals("需要800芯片", GameDriver.get(menu, "dialogText"));
        GameDriver.set("PlayerStats", "chips", 799);
        keys(BACK, OK, OK);
        message("您的芯片不够");
        GameDriver.set("PlayerStats", "chips", 800);
        // With the chips enough but the bag full (give 177, 72), the purchase is refused. Chips
        // and stock stay unchanged.
        give(177, 72);
        keys(OK, OK, L, OK);
        message("背包栏位不足");
        assertEquals(800, chips());
        assertEquals(2, count(block("potionPage", 0), 11));
    }

    @Test
    public void f_crystalShopSpendsCrystals() throws Exception {
        // 45 crystals on the material page (npc(0, 7)). The 40-crystal item leaves 5, lands as
        // item 144 in bag slot 0 and leaves stock 2; the next try fails on 5 crystals.
        GameDriver.set("PlayerStats", "crystals", 45);
        npc(0, 7);
        assertSame(GameDriver.get(menu, "materialPage"), GameDriver.get(menu, "activePage"));
        keys(U, R, R, R, R, OK, OK);
        assertEquals("需要40神秘晶体", GameDriver.get(menu, "dialogText"));
        keys(L, OK);
        assertEquals(5, n("PlayerStats", "crystals"));
        assertEquals(144, id(bag(), 0));
        assertEquals(2, count(block("materialPage", 0), 4));
        keys(OK, OK);
        message("您的神秘晶体不够");
    }

    @Test
    public void g_forgeUpgradesAWeaponAndCraftsFromTwoInputs() throws Exception {
        // Bag slot 0 holds the weapon, slot 1 two of item 140 and slot 2 one of item 136. npc(1,
        // 3) is the forge.
        GameDriver.set("PlayerStats", "chips", 250);
        give(177, 1);
        give(140, 2);
        give(136, 1);
        npc(1, 3);
        keys(OK, OK); // the weapon goes in and the forge waits for the catalyst
        assertEquals(2, n(menu, "screenMode"));
        assertEquals(0, mode());
        keys(R, OK, OK);
        // The upgrade at level 0 costs 100 chips and uses one item 140, so 150 chips remain and
        // slot 1 drops to 1.
        assertEquals("需要100芯片", GameDriver.get(menu, "dialogText"));
        keys(L, OK);
        message("升级成功");
        Object weapon = stats(at(bag(), 0));
        assertEquals(1, n(weapon, "forgeLevel"));
        // One forge level raises attack from 5 by 2.
        assertEquals(5 + 2, n(weapon, "attack"));
        assertEquals(150, chips());
        assertEquals(1, count(bag(), 1));
        keys(R, OK, OK, L, OK, OK, L, OK); // blueprint and catalyst
        message("制造成功");
        // Crafting costs 100 chips and uses the last 140 and the 136. Item 125 takes slot 1, and
        // slot 2 empties.
        assertEquals(50, chips());
        assertEquals(125, id(bag(), 1));
        assertEquals(-1, id(bag(), 2));
        give(140, 1);
        keys(L, OK, OK, R, R, OK, OK);
        // At level 1 the upgrade asks 200 chips, more than the 50 left. forgeLevel 10 is refused
        // as the highest level.
        message("您的芯片不够,需要200芯片");
        GameDriver.set(weapon, "forgeLevel", 10);
        keys(L, L, OK, OK);
        message("已达到最高锻造等级");
    }

    // Upgrades the weapon in bag slot 0 with the catalyst in catalystSlot, the die showing roll
    static void forge(int forgeLevel, int catalystSlot, int roll, String result) throws Exception {
        // The loop searches for the lowest seed whose first nextInt(100) equals roll, and then
        // seeds Game.random with it. The forge's next draw from that Random therefore shows roll.
        // A roll below the chance succeeds: 11 against 12% passes, and 12 fails.
        GameDriver.set(stats(at(bag(), 0)), "forgeLevel", forgeLevel);
        long seed = 0;
        while (new Random(seed).nextInt(100) != roll) {
            seed++;
        }
        ((Random) GameDriver.get("Game", "random")).setSeed(seed);
        keys(OK, OK);
        // The R presses move the selection to the catalyst, and the L presses afterwards bring it
        // back to slot 0, so the next call starts from the same place.
        for (int i = 0; i < catalystSlot; i++) {
            keys(R);
        }
        keys(OK, OK, L, OK);
        message(result);
        for (int i = 0; i < catalystSlot; i++) {
            keys(L);
        }
    }

    @Test
    public void h_forgeChanceFallsWithTheLevelAndRisesWithTheCatalyst() throws Exception {
        GameDriver.set("PlayerStats", "chips", 5000);
        give(177, 1);
        give(140, 2);
        give(141, 1);
        npc(1, 3);
        // Catalyst slot 1 holds the two of item 140, and slot 2 holds item 141.
        forge(5, 1, 11, "升级成功"); // 50 / 4 = 12%
        assertEquals(6, n(stats(at(bag(), 0)), "forgeLevel"));
        forge(5, 1, 12, "升级失败");
        assertEquals(5, n(stats(at(bag(), 0)), "forgeLevel"));
        // Two upgrades at level 5 cost 600 each, 1200 in all, and the two tries use up both 140s
        // in slot 1.
        assertEquals(5000 - 1200, chips());
        assertEquals(-1, id(bag(), 1));
        forge(3, 2, 69, "升级成功"); // 70 * 2 / 2 = 70%
        assertEquals(4, n(stats(at(bag(), 0)), "forgeLevel"));
    }

    @Test
    public void i_warehouseStoresAndGivesBack() throws Exception {
        // npc(1, 4) is the warehouse (screenMode 4). OK, OK moves the 5 items into store slot 0,
        // and U, OK, OK brings them back.
        give(147, 5);
        npc(1, 4);
        assertEquals(4, n(menu, "screenMode"));
        keys(OK, OK);
        Object store = block("warehousePage", 0);
        assertEquals(-1, id(bag(), 0));
        assertEquals(5, count(store, 0));
        keys(U, OK, OK);
        assertEquals(5, count(bag(), 0));
        assertEquals(-1, id(store, 0));
        // With both the warehouse and the bag filled, moving in either direction is refused, and
        // the bag stack stays at 5.
        give("warehousePage", 177, 18);
        give(177, 71);
        keys(OK, OK);
        message("背包栏位不足");
        keys(D, D, D, OK, OK);
        message("仓库栏位不足");
        assertEquals(5, count(bag(), 0));
    }
}
