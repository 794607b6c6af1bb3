/*
 * The GameMenu class runs the in-game menus once per frame. paint first runs any finished action,
 * then resolves the current page, block, slot and item. It then draws the shared panel, the screen
 * picked by screenMode and the popup picked by subMode. Most draw methods also read keys, so
 * drawing and input happen in the same pass. Popups fill the shared actionState slots, and
 * applyAction runs an action only when every slot listed for it in actionKeyMap is set, then
 * clears them all. loadImages must run before paint, reset or load must build the item blocks
 * first, and save writes fields in the order load reads them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

// In-game menu: status, bag, pets, tasks, achievements, shops, forge, task board and stage select
public final class GameMenu {

    // Task script and task progress
    public SaveData taskData = null;

    private Sprite button1Image = null; // Tab button
    private Sprite button2Image = null; // Selected tab button
    private Sprite infoFaceImage = null; // Character portrait frame
    private Sprite lifeFrameImage = null; // HP/EN bar frame
    private Sprite lifeBarImage = null; // HP bar
    private Sprite manaBarImage = null; // EN bar
    private Sprite wordBarImage = null; // Background bar behind a stat label
    /**
     * A sheet of two 24x23 frames stacked vertically: drawCursor alternates between them to blink,
     * and uses the lower frame alone to mark the slot an item is being moved from.
     */
    public Sprite selectImage = null; // Blinking grid cursor
    private Sprite back1Image = null; // Item grid background
    public Sprite back2Image = null; // List background
    private Sprite rectImage = null; // Slot frame
    private Sprite money1Image = null; // Chip icon
    private Sprite money2Image = null; // Crystal icon
    /**
     * Shared by the equipment tab, behind the player preview, and the pet tab, behind the pet
     * preview.
     */
    private Sprite spriteBackImage = null; // Background behind the character or pet
    private Sprite spriteOther1Image = null; // Decoration 1
    private Sprite spriteOther2Image = null; // Decoration 2
    private Sprite petLevelImage = null; // Pet level label
    private Sprite countArrowImage = null; // Quantity selector arrow
    public Sprite gridSlotImage = null; // Stage select cell
    public Sprite gridBackImage = null; // Stage select cell contents
    private Sprite arrowUpImage = null; // Stat increase arrow
    private Sprite arrowDownImage = null; // Stat decrease arrow
    private Sprite successFrameImage = null; // Achievement completion frame
    private Sprite successBarImage = null; // Achievement completion bar
    private Sprite statusWordImage = null; // "Status" tab label
    private Sprite bagWordImage = null; // "Bag" tab label
    private Sprite petWordImage = null; // "Pet" tab label
    private Sprite achievementWordImage = null; // "Achievements" tab label
    private Sprite taskWordImage = null; // "Tasks" tab label
    private Sprite hpWordImage = null; // HP label
    private Sprite enWordImage = null; // EN label
    private Sprite meleeWordImage = null; // Melee stat label
    private Sprite shootingWordImage = null; // Shooting stat label
    private Sprite defenseWordImage = null; // Defense stat label
    private Sprite hitWordImage = null; // Hit stat label
    private Sprite evasionWordImage = null; // Dodge stat label
    private Sprite critWordImage = null; // Crit stat label
    private Sprite petHpWordImage = null; // Pet HP label
    private Sprite petEnergyWordImage = null; // Pet energy label
    private Sprite petDefenseWordImage = null; // Pet defense label
    private Sprite petCritWordImage = null; // Pet crit label
    private Sprite petHitWordImage = null; // Pet hit label
    private Sprite petEvasionWordImage = null; // Pet dodge label
    private Sprite petMeleeWordImage = null; // Pet melee label
    private Sprite petShootingWordImage = null; // Pet shooting label
    /**
     * Indexed by action id (the values stored in each page's actions array and in actionState[0]),
     * so an action list can hold only ids that have an icon here.
     */
    private Sprite[] menuIcons = null; // Action menu labels
    public Sprite shiWordImage = null; // "Yes" label
    public Sprite fouWordImage = null; // "No" label
    public Sprite gridCursorImage = null; // Stage select cursor
    private Sprite completionWordImage = null; // "Completion" label
    private Sprite[] downNumberImages = null; // Stat digits
    private Sprite[] levelNumberImages = null; // Level digits
    /**
     * Unlike the other digit arrays this one has thirteen entries; drawStageSelect draws entry 12
     * between the lower and upper level of a stage.
     */
    public Sprite[] moneyNumberImages = null; // Money digits
    private Sprite[] redNumberImages = null; // Red digits
    private Sprite[] greenNumberImages = null; // Green digits
    private Sprite[] whiteNumberImages = null; // White digits

    /**
     * Its animation is chosen in loadImages from the type of the current map, and drawEquipTab
     * advances it one step each frame the equipment tab is shown.
     */
    private AnimatedSprite playerSprite = null; // Player preview
    /**
     * Shown only while Game.activePet is not -1; its animation action is kept at activePet + 2 so
     * it matches the chosen pet.
     */
    private AnimatedSprite petSprite = null; // Pet preview
    // Action state slots that must be filled before each action runs
    private static final byte[][] actionKeyMap = new byte[][] {
    	{0},
    	{0, 1},
    	{0, 2},
    	{0, 3, 2},
    	{0, 3, 2},
    	{0},
    	{0, 2},
    	{0, 3},
    	{0, 2},
    	{0, 1, 3},
    	{0},
    	{0},
    	{0},
    	{0},
    	{0, 1},
    	{0, 2},
    	{0, 2}
    };
    /**
     * Besides key state this gives access to the canvas (input.canvas) for the shared digit
     * images, the text list renderer and the list scroll value.
     */
    private InputHandler input = null; // Input

    // Item pages
    public ItemPage bagPage = null; // Bag
    /**
     * Five one-slot blocks: block 0 holds type-0 items that are not ranged, block 1 ranged type-0
     * items, and blocks 2 to 4 items of types 1 to 3, which is why the equip action targets block
     * type + 1.
     */
    public ItemPage equipPage = null; // Equipped items
    /**
     * Set by the NPC menu to potionPage or materialPage just before openScreen(1); code compares
     * it by identity to choose between chips and crystals.
     */
    public ItemPage activePage = null; // Shop page in use
    public ItemPage potionPage = null; // Chip shop
    public ItemPage materialPage = null; // Crystal shop
    public ItemPage warehousePage = null; // Warehouse
    /**
     * Three one-slot blocks, one per pet; Game.activePet is used directly as the block index here.
     */
    public ItemPage petPage = null; // Pets
    /**
     * Indexed by pageIndex and by the first value of every block link: 0 bag, 1 equipment, 2 chip
     * shop, 3 warehouse, 4 pets, 5 crystal shop, as the constructor fills it.
     */
    private ItemPage[] pages = null; // All pages
    /**
     * Reassigned at the top of every paint from pages[pageIndex], so setting it elsewhere only
     * lasts for the rest of that frame.
     */
    public ItemPage currentPage = null; // Current item page
    /**
     * Also reassigned each paint, from currentPage.blocks[blockSlot]; applyAction runs before that
     * refresh and so acts on the block the cursor was on in the previous frame.
     */
    public ItemSlots currentBlock = null; // Current item block

    /**
     * Refreshed each paint from the current slot and null for an empty slot; handleGridInput opens
     * the action menu only when it is not null.
     */
    public Item selectedItem = null; // Currently selected item
    private int cursorX = 0; // Cursor x
    private int cursorY = 0; // Cursor y
    private String dialogText = null; // Confirmation text
    private String infoText = null; // Message text
    private String[] infoLines = null; // Item description lines
    private String[] taskInfoLines = null; // Task or achievement description lines
    // [0] chosen action, [1] target, [2] confirmation answer, [3] quantity
    private short[] actionState = new short[] { -1, -1, -1, -1 };
    /**
     * Set when action 9 (move) is chosen; drawCursor, prepareMoveTarget and applyAction read it
     * while actionState[0] stays 9.
     */
    private ItemSlots selectedBlock = null; // Block of the item being moved
    private short selectedIndex = 0; // Slot of the item being moved
    /**
     * Counts frames while a message box is open; the box closes only once the count passes 7 and a
     * key is held, so a press carried over from the previous screen does not close it at once.
     */
    private short waitTimer = 0; // Message display timer
    /**
     * Entry 0 drives the growing underline on the NPC menu (0 to 6) and is zeroed on most cursor
     * moves; entry 1 is zeroed by the confirmation box.
     */
    public byte[] pressCounts = new byte[] { 0x00, 0x00 }; // Highlight animation counters
    /**
     * Recomputed from slotIndex by the draw methods (slot / columns and slot % columns) just
     * before handleGridInput reads them, so they are only valid after the screen has been drawn.
     */
    private short blockIndex = 0; // Row of the selected slot
    private byte blockOffset = 0; // Column of the selected slot
    private byte pageIndex = 0; // Index of the current page
    public byte blockSlot = 0; // Index of the current block in its page
    /**
     * paint resets it to 0 when it is past the capacity of the current block.
     */
    public short slotIndex = 0; // Selected slot index
    private byte menuCursor = 0; // Action menu cursor
    /**
     * Tab index from 0 (status) to 4 (achievements); left and right wrap around at both ends.
     */
    private byte cursorRow = 0; // Selected tab
    /**
     * Starts at 0, the No choice, each time a confirmation opens, so pressing OK at once declines.
     */
    private byte confirmSelection = 0; // Confirmation cursor, 1 is yes
    /**
     * Put back to 1 after each OK or back in the quantity picker; showPresetQuantity seeds it with
     * a saved percentage instead.
     */
    private int quantity = 1; // Quantity being chosen
    private byte listCursor = 0; // NPC option cursor
    private byte questIndex = 0; // Task board cursor
    private byte questSubIndex = 0; // Own task list cursor
    private byte achievementIndex = 0; // Achievement cursor
    /**
     * Capped at 99 by showQuantity; up and down wrap between 1 and this value.
     */
    private int maxQuantity = 0; // Max selectable quantity
    /**
     * False while the tab row has focus; the tab and grid handlers read keys only when it is true,
     * and the main menu reads left and right only when it is false.
     */
    private boolean itemListActive = false; // Whether the tab content has focus
    /**
     * Cleared by openScreen; set when the player backs out or an action finishes the menu, and
     * also read through Game.gameMenu by drawPanel.
     */
    public boolean exitRequested = false; // Whether the menu should close
    /**
     * Shared by the task board and the player's own task list, which is why leaving either list
     * puts it back to 0.
     */
    private int scrollOffset = 0; // Task list scroll offset
    private int achievementScrollOffset = 0; // Achievement scroll offset
    /**
     * 0 main tabs, 1 shop, 2 forge, 3 task board, 4 warehouse, 5 NPC options, 6 board task detail,
     * 7 own task detail, 8 achievement detail, 9 stage select, as paint dispatches them.
     */
    private byte screenMode = 0; // Which menu screen is drawn
    /**
     * 0 none, 1 action menu, 3 confirmation, 4 item info, 5 message, 6 quantity picker; the popup
     * is drawn after the screen so it lies on top.
     */
    private byte subMode = 0; // Popup shown over the screen
    /**
     * Set to 20 when an item is fed to a pet; drawPetTab counts it down and adds rewardDeltas to
     * the pet's stats when it reaches 0.
     */
    private int animFrames = 0; // Frames left to show pet stat changes
    /**
     * Order is hp, energy, defense, crit, hit, dodge, matching the six rows drawn on the pet tab
     * and the order they are applied in.
     */
    private int[] rewardDeltas = new int[6]; // Pet stat changes
    /**
     * Cell 0 to 5 on a grid two columns wide and three rows high; even values are the left column,
     * so up and down move by 2 and left and right by 1.
     */
    private byte gridPosition = 0; // Stage select cursor
    /**
     * Row i is both where the frame for equipment block i is drawn and where that block's origin
     * is set, each offset from the panel corner at (32, 58).
     */
    private static final short[][] iconOffsets = new short[][] {
    	{129, 39},
    	{154, 39},
    	{18, 44},
    	{44, 74},
    	{18, 75}
    }; // Equipment slot offsets
    /**
     * Entry 0 is the item to upgrade or the first crafting input, entry 1 the material; a new
     * empty array replaces it whenever the forge is opened, cancelled or finished.
     */
    private Item[] fusionItems = new Item[2]; // Forge inputs
    // Stage map, required task, level range
    private static final short[][] gridTable = new short[][] {
    	{0x0014, 0x0000, 0x0001, 0x0005}, 
    	{0x0005, 0x0001, 0x0006, 0x000A}, 
    	{0x000A, 0x0002, 0x000B, 0x000F}, 
    	{0x000C, 0x0004, 0x0010, 0x0014},
		{0x0035, 0x0005, 0x0015, 0x0019}, 
		{0x003B, 0x0001, 0x001A, 0x001E},
		{0x0010, 0x0008, 0x0024, 0x0028},
		{0x0019, 0x000A, 0x0029, 0x002D}, 
		{0x001B, 0x0006, 0x001F, 0x0023}, 
		{0x0051, 0x0009, 0x0024, 0x0028},
		{0x0024, 0x000B, 0x0029, 0x002D},
		{0x004C, 0x0006, 0x0001, 0x03E7}
	};
    /**
     * Either 0 or 6, added to gridPosition to index gridTable, the stage sprites and the rows of
     * gridBackImage, so page 6 reaches table rows 6 to 11.
     */
    private byte gridPage = 0x00; // Stage select page offset
    
    /**
     * Builds every item page and wires how the cursor leaves each block. Each link call gives a
     * {page, block} target and a direction; moveToBlock reads neighbor entries as {page, block},
     * and handleGridInput uses neighbors 0 to 3 for up, down, left and right. The blocks
     * themselves are created later by reset or load, while the links are set here once.
     */
    public GameMenu(InputHandler input) {
    	taskData = new SaveData("/res/script.qsc", 1, 0x009C);
    	this.input = input;
        bagPage = new ItemPage(1);
        bagPage.setGrid(3, 6);
        equipPage = new ItemPage(5);
        equipPage.setGrid(1, 1);
        potionPage = new ItemPage(1);
        potionPage.setGrid(3, 6);
        materialPage = new ItemPage(1);
        materialPage.setGrid(3, 6);
        warehousePage = new ItemPage(1);
        warehousePage.setGrid(3, 6);
        petPage = new ItemPage(3);
        petPage.setGrid(1, 1);
        // The order in which pages are stored fixes the page numbers used in every link below and
        // in pageIndex.
        pages = new ItemPage[6];
        pages[0] = bagPage;
        pages[1] = equipPage;
        pages[2] = potionPage;
        pages[3] = warehousePage;
        pages[4] = petPage;
        pages[5] = materialPage;
        // Read with the direction order above, equipment block 3 leads up to block 2, down to the
        // bag, left to block 4 and right to block 0.
        equipPage.blocks[3].link(new int[]{1, 2}, 0);
        equipPage.blocks[3].link(new int[]{0, 0}, 1);
        equipPage.blocks[3].link(new int[]{1, 4}, 2);
        equipPage.blocks[3].link(new int[]{1, 0}, 3);
        equipPage.blocks[2].link(new int[]{1, 4}, 1);
        equipPage.blocks[2].link(new int[]{1, 0}, 3);
        equipPage.blocks[4].link(new int[]{1, 2}, 0);
        equipPage.blocks[4].link(new int[]{1, 3}, 3);
        equipPage.blocks[4].link(new int[]{0, 0}, 1);
        equipPage.blocks[0].link(new int[]{1, 2}, 2);
        equipPage.blocks[0].link(new int[]{1, 1}, 3);
        equipPage.blocks[0].link(new int[]{0, 0}, 1);
        equipPage.blocks[1].link(new int[]{1, 0}, 2);
        equipPage.blocks[1].link(new int[]{0, 0}, 1);
        // The pet blocks form a vertical chain: block 0 goes down to block 1, block 1 up and down,
        // and block 2 down into the bag.
        petPage.blocks[0].link(new int[]{4, 1}, 1);
        petPage.blocks[1].link(new int[]{4, 0}, 0);
        petPage.blocks[1].link(new int[]{4, 2}, 1);
        petPage.blocks[2].link(new int[]{4, 1}, 0);
        petPage.blocks[2].link(new int[]{0, 0}, 1);
        // Action ids for the menu that each page offers; bagPage gets its list in drawActionMenu
        // because it depends on the screen and the item.
        equipPage.actions = new byte[]{10, 5};
        potionPage.actions = new byte[]{3, 5};
        materialPage.actions = new byte[]{3, 5};
        warehousePage.actions = new byte[]{12, 5, 9};
        petPage.actions = new byte[]{14, 5};
    }

    /**
     * Called by reset with 18 slots and by load with the capacity read from the save; the link
     * sends the cursor from the warehouse grid down into the bag.
     */
    private void initWarehouse(int size, int index) {
        warehousePage.createBlock(size, index);
        warehousePage.blocks[0].link(new int[]{0, 0}, 1);
    }

    /**
     * Puts the menu into a screen with a clean state: keys, focus, cursor, popup and any
     * half-chosen action are all cleared before the mode-specific setup. Most modes repoint the
     * bag grid's up link so the cursor can leave the bag toward whatever grid sits above it on
     * that screen.
     */
    public final void openScreen(int mode) {
        input.resetKeys();
        itemListActive = false;
        exitRequested = false;
        subMode = 0;
        blockSlot = 0;
        pageIndex = 0;
        slotIndex = 0;
        cursorRow = 0;
        listCursor = 0;
        gridPosition = 0;
        waitTimer = 0;
        // Both press counters are zeroed so underline and highlight animations restart on the new
        // screen.
        for (int i = 0; i < pressCounts.length; i++) {
            pressCounts[i] = 0;
        }
        // Forgets any action that was half chosen; otherwise applyAction could still complete it
        // on the new screen.
        for (int i = 0; i < actionState.length; i++) {
            actionState[i] = -1;
        }
        Game.keyTimers[0] = 0;
        Game.keyTimers[1] = 0;
        Game.keyTimers[2] = 0;
        // Text lists such as task details start scrolled to the top.
        input.canvas.listScroll = 0;
        screenMode = (byte) mode;
        switch (mode) {
            case 0:
                // Zeroes the task and achievement cursors; the detail screens that come back here
                // save and restore them around this call.
                questSubIndex = 0;
                achievementIndex = 0;
                scrollOffset = 0;
                achievementScrollOffset = 0;
                // On the main tabs, up from the bag goes to equipment block 2.
                bagPage.blocks[0].link(new int[]{1, 2}, 0);
                return;
            case 1:
                // Up from the bag goes to the shop grid that is open: page 2 for the chip shop,
                // page 5 otherwise.
                if (activePage == potionPage) {
                    bagPage.blocks[0].link(new int[]{2, 0}, 0);
                    return;
                }
                bagPage.blocks[0].link(new int[]{5, 0}, 0);
                return;
            case 2:
                // The forge has no grid above the bag; moveToBlock ignores targets whose page is
                // -1.
                bagPage.blocks[0].link(new int[]{-1, -1}, 0);
                return;
            case 3:
                // The board cursor restarts at the first task, which is why backing out of a board
                // task detail forgets the selection.
                questIndex = 0;
                return;
            case 4:
                // Up from the bag goes to the warehouse grid, page 3.
                bagPage.blocks[0].link(new int[]{3, 0}, 0);
                return;
            case 6:
                {
                    // Builds the detail text of the selected board task (list 0) from its name,
                    // description, goals and rewards, each after a label string. A null goal or
                    // reward array drops that section. An empty goal array adds a line naming the
                    // task's second NPC, and an empty reward array adds a fixed line. The text is
                    // wrapped to 156 px for drawBoardTaskDetail.
                    String header = new StringBuffer().append("\u4efb\u52a1\u540d:  ")
                            .append(SaveData.taskName(questIndex, 0, 0)).append("\n").toString();
                    String withLabel = new StringBuffer().append(header).append("\u4efb\u52a1\u63cf\u8ff0:  \n").toString();
                    String text = new StringBuffer().append(withLabel).append(SaveData.taskDescription(questIndex, 0))
                            .append("\n").toString();
                    String[] goals;
                    if ((goals = SaveData.taskGoals(questIndex, 0)) != null) {
                        text = new StringBuffer().append(text).append("\u4efb\u52a1\u76ee\u6807:  \n").toString();
                        for (int i = 0; i < goals.length; i++) {
                            text = new StringBuffer().append(text).append(goals[i]).append("\n").toString();
                        }
                        if (goals.length == 0) {
                            text = new StringBuffer().append(text).append("\u548c")
                                    .append(SaveData.npcName(SaveData.tasks[SaveData.taskIndex(questIndex, 0)].npcs[1]))
                                    .append("\u5bf9\u8bdd  \n").toString();
                        }
                    }
                    String[] rewards;
                    if ((rewards = SaveData.taskRewards(questIndex, 0)) != null) {
                        text = new StringBuffer().append(text).append("\u4efb\u52a1\u5956\u52b1:  \n").toString();
                        for (int i = 0; i < rewards.length; i++) {
                            text = new StringBuffer().append(text).append(rewards[i]).append("\n").toString();
                        }
                        if (rewards.length == 0) {
                            text = new StringBuffer().append(text).append("\u65e0  \n").toString();
                        }
                    }
                    taskInfoLines = Game.wrapText(text, 156, GameCanvas.font, true);
                    return;
                }
            // Same layout as case 6, but for the player's own task list (list 1) at questSubIndex,
            // for drawOwnTaskDetail.
            case 7:
                {
                    String header = new StringBuffer().append("\u4efb\u52a1\u540d:  ")
                            .append(SaveData.taskName(questSubIndex, 1, 0)).append("\n").toString();
                    String withLabel = new StringBuffer().append(header).append("\u4efb\u52a1\u63cf\u8ff0:  \n").toString();
                    String text = new StringBuffer().append(withLabel).append(SaveData.taskDescription(questSubIndex, 1))
                            .append("\n").toString();
                    String[] goals;
                    if ((goals = SaveData.taskGoals(questSubIndex, 1)) != null) {
                        text = new StringBuffer().append(text).append("\u4efb\u52a1\u76ee\u6807:  \n").toString();
                        for (int i = 0; i < goals.length; i++) {
                            text = new StringBuffer().append(text).append(goals[i]).append("\n").toString();
                        }
                        if (goals.length == 0) {
                            text = new StringBuffer().append(text).append("\u548c")
                                    .append(SaveData.npcName(SaveData.tasks[SaveData.taskIndex(questSubIndex, 1)].npcs[1]))
                                    .append("\u5bf9\u8bdd  \n").toString();
                        }
                    }
                    String[] rewards;
                    if ((rewards = SaveData.taskRewards(questSubIndex, 1)) != null) {
                        text = new StringBuffer().append(text).append("\u4efb\u52a1\u5956\u52b1:  \n").toString();
                        for (int i = 0; i < rewards.length; i++) {
                            text = new StringBuffer().append(text).append(rewards[i]).append("\n").toString();
                        }
                        if (rewards.length == 0) {
                            text = new StringBuffer().append(text).append("\u65e0  \n").toString();
                        }
                    }
                    taskInfoLines = Game.wrapText(text, 156, GameCanvas.font, true);
                    return;
                }
            case 8:
                // Entry 1 of an achievement's text pair is its description; entry 0 is the name
                // shown in the achievement list.
                taskInfoLines = Game.wrapText(Game.achievementTexts[achievementIndex][1], 156, GameCanvas.font, true);
                break;
            default:
                break;
        }
    }

    /**
     * Switches the popup and clears input, so the key that opened the popup is not read by it.
     * Mode 0 closes the popup. Modes 1, 3 and 5 reset their own cursor or timer, and mode 4
     * prepares the wrapped description of the selected item.
     */
    private void setSubMode(int mode) {
        subMode = (byte) mode;
        input.resetKeys();
        switch (mode) {
            case 1:
                menuCursor = 0;
                return;
            case 3:
                confirmSelection = 0;
                Game.keyTimers[1] = 0;
                return;
            case 4:
                // Item info joins summary and description on separate lines and wraps them to 146
                // px, narrower than task text.
                infoLines = Game.wrapText(new StringBuffer().append(selectedItem.summary).append("\n")
                        .append(selectedItem.description).toString(), 146, GameCanvas.font, true);
                break;
            case 5:
                Game.keyTimers[2] = 0;
                return;
            default:
                break;
        }
    }

    /**
     * Runs once per frame. applyAction goes first, so an action completed by last frame's popup
     * uses last frame's block and slot; only then are page, block, slot and item refreshed for
     * this frame's drawing and input.
     */
    public final void paint(Graphics graphics) {
        applyAction();
        currentPage = pages[pageIndex];
        currentBlock = currentPage.blocks[blockSlot];
        // A slot number beyond the block's capacity falls back to slot 0 before it is used as an
        // array index.
        if (slotIndex > currentBlock.capacity) {
            slotIndex = 0;
        }
        selectedItem = currentBlock.items[slotIndex];
        // The shared panel is drawn first so the screen and popup cover it.
        drawPanel(graphics);
        switch (screenMode) {
            case 0:
                drawMainMenu(graphics);
                break;
            case 1:
                drawShop(graphics);
                break;
            case 2:
                drawForge(graphics);
                break;
            case 3:
                drawTaskBoard(graphics);
                break;
            case 4:
                drawWarehouse(graphics);
                break;
            case 5:
                drawNpcMenu(graphics);
                break;
            case 6:
                drawBoardTaskDetail(graphics);
                break;
            case 7:
                drawOwnTaskDetail(graphics);
                break;
            case 8:
                drawAchievementDetail(graphics);
                break;
            case 9:
                drawStageSelect(graphics);
                break;
            default:
                break;
        }
        // The popup is drawn and read after the screen; most screen handlers return early while
        // subMode is not 0, leaving the keys to the popup.
        switch (subMode) {
            case 1:
                drawActionMenu(graphics);
                return;
            case 3:
                drawConfirm(graphics);
                return;
            case 4:
                drawItemInfo(graphics);
                return;
            case 5:
                drawMessage(graphics);
                return;
            case 6:
                drawQuantity(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the 176x204 menu background at (32, 58) with faint lines every 24 px and two outline
     * rectangles. On the NPC option screen it draws nothing unless an exit is pending, so the
     * options appear over the game view. The stage select and item info screens call it again to
     * cover what was drawn before.
     */
    public final void drawPanel(Graphics graphics) {
        if (screenMode == 5 && !Game.gameMenu.exitRequested) {
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(1646120);
        graphics.fillRect(32, 58, 176, 204);
        graphics.setColor(2699843);
        // Vertical lines start 3 px in and repeat every 24 px across the width; the next loop does
        // the same horizontally from 4 px down.
        for (int i = 3; i < 176; i += 24) {
            graphics.drawLine(32 + i, 58, 32 + i, 261);
        }
        for (int i = 4; i < 204; i += 24) {
            graphics.drawLine(32, 58 + i, 207, 58 + i);
        }
        graphics.setColor(8360626);
        graphics.drawRect(32, 58, 175, 203);
        graphics.setColor(11710126);
        graphics.drawRect(34, 60, 171, 199);
    }

    /**
     * Draws the five tabs and, while the tab row has focus, moves between them or focuses the
     * tab's content; then draws the chosen tab, whose own handler reads keys once the content has
     * focus.
     */
    private void drawMainMenu(Graphics graphics) {
        int[] tabX = {50, 85, 120, 155, 190};
        int[] tabY = {58, 58, 58, 58, 58};
        // The selected tab uses the second button image and its label is moved 2 px lower by
        // changing tabY before the labels are drawn.
        for (int tab = 0; tab < tabX.length; tab++) {
            if (cursorRow == tab) {
                button2Image.draw(graphics, tabX[tab], tabY[tab], 17);
                tabY[tab] += 2;
            } else {
                button1Image.draw(graphics, tabX[tab], tabY[tab], 17);
            }
        }
        statusWordImage.draw(graphics, tabX[0], tabY[0] + 10, 17);
        bagWordImage.draw(graphics, tabX[1], tabY[1] + 10, 17);
        petWordImage.draw(graphics, tabX[2], tabY[2] + 10, 17);
        taskWordImage.draw(graphics, tabX[3], tabY[3] + 10, 17);
        achievementWordImage.draw(graphics, tabX[4], tabY[4] + 10, 17);
        if (!itemListActive) {
            if (input.isPressed(GameCanvas.okKeys)) {
                input.resetKeys();
                // The bag tab points the bag's up link at equipment block 2 and the pet tab points
                // it at pet block 0, so the cursor climbs to the right grid; the task tab takes
                // focus only if the player has a task; the status tab has nothing to focus.
                switch (cursorRow) {
                    case 1:
                        bagPage.blocks[0].link(new int[]{1, 2}, 0);
                        itemListActive = true;
                        Game.keyTimers[0] = 0;
                        break;
                    case 2:
                        bagPage.blocks[0].link(new int[]{4, 0}, 0);
                        itemListActive = true;
                        Game.keyTimers[0] = 0;
                        break;
                    case 3:
                        if (SaveData.taskCount(1) != 0) {
                            itemListActive = true;
                            Game.keyTimers[0] = 0;
                        }
                        break;
                    case 4:
                        itemListActive = true;
                        Game.keyTimers[0] = 0;
                        break;
                    default:
                        break;
                }
            } else if (input.isPressed(GameCanvas.backKeys)) {
                // Back on the tab row leaves the whole menu.
                exitRequested = true;
            } else if (input.isPressed(GameCanvas.leftKeys)) {
                if (--cursorRow < 0) {
                    cursorRow = 4;
                }
            } else if (input.isPressed(GameCanvas.rightKeys) && ++cursorRow > 4) {
                cursorRow = 0;
            }
        }
        switch (cursorRow) {
            case 0:
                drawStatusTab(graphics);
                return;
            case 1:
                drawEquipTab(graphics);
                return;
            case 2:
                drawPetTab(graphics);
                return;
            case 3:
                drawTaskTab(graphics);
                return;
            case 4:
                drawAchievementTab(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the portrait, level, HP and EN bars with current and maximum values, and six combat
     * stats; it reads no keys.
     */
    private void drawStatusTab(Graphics graphics) {
        infoFaceImage.draw(graphics, 38, 86, 20);
        Game.drawNumber(graphics, levelNumberImages, PlayerStats.level, 102, 133, false);
        hpWordImage.draw(graphics, 40, 175, 20);
        enWordImage.draw(graphics, 181, 175, 20);
        lifeFrameImage.draw(graphics, 35, 167, 20);
        lifeFrameImage.drawRegion(graphics, 120, 167, 0, 0, 85, 16, 2);
        graphics.setClip(0, 0, 240, 320);
        // The bar is cut to a width of 84 * hp / maxHp px, e.g. 50 of 200 HP gives 21 px. Because
        // the clip starts at 120 minus that width, the HP bar fills leftward from the middle while
        // the EN bar fills rightward from x 120.
        int hpWidth = 84 * Game.player.hp / Game.player.maxHp;
        graphics.setClip(120 - hpWidth, 169, hpWidth, 320);
        lifeBarImage.draw(graphics, 36, 169, 20);
        graphics.setClip(120, 169, 84 * Game.player.energy / Game.player.maxEnergy, 320);
        manaBarImage.draw(graphics, 120, 169, 20);
        // The clip is widened again so the numbers and labels below are not cut by the bar clip.
        graphics.setClip(0, 0, 240, 320);
        // numImgs[10] is drawn between each current value and its maximum as a separator.
        Game.drawNumber(graphics, input.canvas.numImgs, Game.player.hp, 84, 185, false);
        input.canvas.numImgs[10].draw(graphics, 85, 185, 20);
        Game.drawNumber(graphics, input.canvas.numImgs, Game.player.maxHp, 92, 185, true);
        Game.drawNumber(graphics, input.canvas.numImgs, Game.player.energy, 149, 185, false);
        input.canvas.numImgs[10].draw(graphics, 150, 185, 20);
        Game.drawNumber(graphics, input.canvas.numImgs, Game.player.maxEnergy, 156, 185, true);
        wordBarImage.draw(graphics, 37, 204, 20);
        wordBarImage.draw(graphics, 37, 224, 20);
        wordBarImage.draw(graphics, 37, 244, 20);
        wordBarImage.draw(graphics, 122, 204, 20);
        wordBarImage.draw(graphics, 122, 224, 20);
        wordBarImage.draw(graphics, 122, 244, 20);
        meleeWordImage.draw(graphics, 41, 200, 20);
        hitWordImage.draw(graphics, 41, 220, 20);
        defenseWordImage.draw(graphics, 41, 240, 20);
        shootingWordImage.draw(graphics, 126, 200, 20);
        critWordImage.draw(graphics, 126, 220, 20);
        evasionWordImage.draw(graphics, 126, 240, 20);
        Game.drawNumber(graphics, downNumberImages, Game.player.melee, 115, 203, false);
        Game.drawNumber(graphics, downNumberImages, Game.player.hit, 115, 223, false);
        Game.drawNumber(graphics, downNumberImages, Game.player.defense, 115, 243, false);
        Game.drawNumber(graphics, downNumberImages, Game.player.shooting, 200, 203, false);
        Game.drawNumber(graphics, downNumberImages, Game.player.crit, 200, 223, false);
        Game.drawNumber(graphics, downNumberImages, Game.player.dodge, 200, 243, false);
    }

    /**
     * Shows the player preview, the five equipment slots, money and the bag. Once the list has
     * focus it also shows the selected item's caption, compares it with what is equipped, places
     * the cursor and handles grid input.
     */
    private void drawEquipTab(Graphics graphics) {
        spriteBackImage.draw(graphics, 89, 87, 20);
        spriteOther1Image.draw(graphics, 60, 102, 20);
        spriteOther2Image.draw(graphics, 145, 96, 20);
        graphics.setColor(14739688);
        graphics.fillRect(48, 113, 2, 11);
        graphics.fillRect(50, 118, 22, 2);
        graphics.fillRect(70, 120, 2, 3);
        graphics.fillRect(171, 97, 5, 2);
        graphics.setColor(12370116);
        graphics.fillRect(171, 99, 5, 1);
        graphics.fillRect(143, 128, 6, 3);
        // One frame per equipment slot; the blocks are placed 1 px to the left of their frames
        // below.
        for (int slot = 0; slot < iconOffsets.length; slot++) {
            rectImage.draw(graphics, 32 + iconOffsets[slot][0], 58 + iconOffsets[slot][1], 3);
        }
        graphics.setColor(12894657);
        graphics.fillRect(148, 110, 54, 36);
        graphics.setColor(16250100);
        graphics.fillRect(149, 144, 52, 1);
        graphics.setColor(2367524);
        graphics.fillRect(149, 112, 52, 32);
        // The preview position is set in fixed point with the current screen shake before drawing,
        // and update advances its animation one frame.
        playerSprite.posX = Game.toFixed(117 + Game.shakeX);
        playerSprite.posY = Game.toFixed(124 + Game.shakeY);
        playerSprite.draw(graphics, 117, 124);
        playerSprite.update();
        for (int slot = 0; slot < equipPage.getBlockCount(); slot++) {
            equipPage.blocks[slot].setOrigin(32 + iconOffsets[slot][0] - 1, 58 + iconOffsets[slot][1]);
            equipPage.blocks[slot].draw(graphics, null, input.canvas.numImgs);
        }
        // The bag grid fills the lower half; its origin is set inside drawBlock each frame.
        drawBlock(graphics, 45, 168, bagPage.blocks[0]);
        money1Image.draw(graphics, 54, 156, 20);
        Game.drawNumber(graphics, moneyNumberImages, PlayerStats.chips, 69, 158, true);
        money2Image.draw(graphics, 137, 156, 20);
        Game.drawNumber(graphics, moneyNumberImages, PlayerStats.crystals, 152, 158, true);
        graphics.setColor(8882055);
        graphics.drawRect(43, 238, 153, 20);
        graphics.setColor(13289929);
        graphics.drawRect(44, 239, 151, 18);
        graphics.setColor(2367524);
        graphics.fillRect(45, 240, 151, 18);
        if (itemListActive) {
            if (selectedItem != null) {
                int color = 16777215;
                // The caption is drawn white unless the item has stats, in which case its rarity
                // selects a colour from Game.rarityColors.
                if (selectedItem.stats != null) {
                    color = Game.rarityColors[selectedItem.stats.rarity];
                }
                Game.drawText(graphics, selectedItem.caption, 45, 249 - GameCanvas.fontHeight / 2, 151, 0, GameCanvas.font, color);
            }
            if (selectedItem != null) {
                // Compare the selected item with the equipped one
                Sprite firstLabel = null;
                Sprite secondLabel = null;
                int firstDelta = 0;
                int secondDelta = 0;
                // Each equippable type is compared with the item in the block it would replace:
                // type 0 with block 1 if ranged or block 0 if not (attack and crit), type 1 with
                // block 2 (defense and hit), type 2 with block 3 (defense and energy bonus), type
                // 3 with block 4 (defense and dodge). An empty block counts as 0. Other types
                // leave the labels null and nothing is drawn.
                switch (selectedItem.type) {
                    case 0:
                        {
                            if (selectedItem.ranged) {
                                firstLabel = petShootingWordImage;
                                secondLabel = petCritWordImage;
                                int equippedFirst = 0;
                                int equippedSecond = 0;
                                if (equipPage.blocks[1].items[0] != null) {
                                    equippedFirst = equipPage.blocks[1].items[0].stats.attack;
                                    equippedSecond = equipPage.blocks[1].items[0].stats.crit;
                                }
                                firstDelta = selectedItem.stats.attack - equippedFirst;
                                secondDelta = selectedItem.stats.crit - equippedSecond;
                                break;
                            }
                            firstLabel = petMeleeWordImage;
                            secondLabel = petCritWordImage;
                            int equippedFirst = 0;
                            int equippedSecond = 0;
                            if (equipPage.blocks[0].items[0] != null) {
                                equippedFirst = equipPage.blocks[0].items[0].stats.attack;
                                equippedSecond = equipPage.blocks[0].items[0].stats.crit;
                            }
                            firstDelta = selectedItem.stats.attack - equippedFirst;
                            secondDelta = selectedItem.stats.crit - equippedSecond;
                            break;
                        }
                    case 1:
                        {
                            firstLabel = petDefenseWordImage;
                            secondLabel = petHitWordImage;
                            int equippedFirst = 0;
                            int equippedSecond = 0;
                            if (equipPage.blocks[2].items[0] != null) {
                                equippedFirst = equipPage.blocks[2].items[0].stats.defense;
                                equippedSecond = equipPage.blocks[2].items[0].stats.hit;
                            }
                            firstDelta = selectedItem.stats.defense - equippedFirst;
                            secondDelta = selectedItem.stats.hit - equippedSecond;
                            break;
                        }
                    case 2:
                        {
                            firstLabel = petDefenseWordImage;
                            secondLabel = petEnergyWordImage;
                            int equippedFirst = 0;
                            int equippedSecond = 0;
                            if (equipPage.blocks[3].items[0] != null) {
                                equippedFirst = equipPage.blocks[3].items[0].stats.defense;
                                equippedSecond = equipPage.blocks[3].items[0].stats.energyBonus;
                            }
                            firstDelta = selectedItem.stats.defense - equippedFirst;
                            secondDelta = selectedItem.stats.energyBonus - equippedSecond;
                            break;
                        }
                    case 3:
                        {
                            firstLabel = petDefenseWordImage;
                            secondLabel = petEvasionWordImage;
                            int equippedFirst = 0;
                            int equippedSecond = 0;
                            if (equipPage.blocks[4].items[0] != null) {
                                equippedFirst = equipPage.blocks[4].items[0].stats.defense;
                                equippedSecond = equipPage.blocks[4].items[0].stats.dodge;
                            }
                            firstDelta = selectedItem.stats.defense - equippedFirst;
                            secondDelta = selectedItem.stats.dodge - equippedSecond;
                            break;
                        }
                    default:
                        break;
                }
                if (firstLabel != null) {
                    firstLabel.draw(graphics, 150, 114, 20);
                    secondLabel.draw(graphics, 150, 129, 20);
                    // frameCounter >> 2 changes every 4 frames, so the arrows move 1 px up or down
                    // and back every 4 frames.
                    int bounce = (Game.frameCounter >> 2) % 2;
                    // A loss is drawn as its absolute value in red digits with a down arrow and a
                    // gain in green with an up arrow; a zero difference draws nothing. E.g.
                    // defense 12 against an equipped 15 shows 3 with a down arrow.
                    if (firstDelta < 0) {
                        Game.drawNumber(graphics, redNumberImages, Game.abs(firstDelta), 195, 117, false);
                        arrowDownImage.draw(graphics, 196, 117 + bounce, 20);
                    } else if (firstDelta > 0) {
                        Game.drawNumber(graphics, greenNumberImages, firstDelta, 195, 117, false);
                        arrowUpImage.draw(graphics, 196, 117 - bounce, 20);
                    }
                    if (secondDelta < 0) {
                        Game.drawNumber(graphics, redNumberImages, Game.abs(secondDelta), 195, 132, false);
                        arrowDownImage.draw(graphics, 196, 132 + bounce, 20);
                    } else if (secondDelta > 0) {
                        Game.drawNumber(graphics, greenNumberImages, secondDelta, 195, 132, false);
                        arrowUpImage.draw(graphics, 196, 132 - bounce, 20);
                    }
                }
            }
            // Each slot is 21 px wide and 22 px tall, and the row is counted from the block's
            // scroll row; with 6 columns, slot 14 is row 2, column 2, and at scroll row 1 it sits
            // 42 px right and 22 px below the origin.
            blockIndex = (short) (slotIndex / currentBlock.columns);
            blockOffset = (byte) (slotIndex % currentBlock.columns);
            cursorX = currentBlock.originX + blockOffset * 21;
            cursorY = currentBlock.originY + (blockIndex - currentBlock.scrollRow) * 22;
            // Only three rows are visible; if the selected row is outside them, for example after
            // landing on a block scrolled elsewhere, the cursor goes back to slot 0 and the block
            // scrolls to the top.
            if (blockIndex - currentBlock.scrollRow < 0 || blockIndex - currentBlock.scrollRow > 2) {
                slotIndex = 0;
                currentBlock.scrollRow = 0;
                blockIndex = (short) (slotIndex / currentBlock.columns);
                blockOffset = (byte) (slotIndex % currentBlock.columns);
                cursorX = currentBlock.originX + blockOffset * 21;
                cursorY = currentBlock.originY + (blockIndex - currentBlock.scrollRow) * 22;
            }
            drawCursor(graphics, cursorX, cursorY);
            // Input is read after drawing so blockIndex and blockOffset match what is shown.
            handleGridInput();
        }
    }

    /**
     * Shows the three pet slots, the active pet's preview, level, experience bar and six stats,
     * and the bag. While the list has focus it places the cursor, plays the stat changes from a
     * feeding and then applies them, and handles grid input when no feeding animation is running.
     */
    private void drawPetTab(Graphics graphics) {
        rectImage.draw(graphics, 39, 91, 0);
        rectImage.draw(graphics, 39, 115, 0);
        rectImage.draw(graphics, 39, 139, 0);
        for (int row = 0; row < 6; row++) {
            wordBarImage.draw(graphics, 113, 91 + row * 14, 20);
        }
        petHpWordImage.draw(graphics, 134, 96, 3);
        petEnergyWordImage.draw(graphics, 134, 110, 3);
        petDefenseWordImage.draw(graphics, 134, 124, 3);
        petCritWordImage.draw(graphics, 134, 138, 3);
        petHitWordImage.draw(graphics, 133, 152, 3);
        petEvasionWordImage.draw(graphics, 134, 166, 3);
        spriteBackImage.draw(graphics, 63, 91, 20);
        // Pet block i is placed 24 px below block i - 1, in line with the frames drawn above.
        for (int slot = 0; slot < petPage.getBlockCount(); slot++) {
            petPage.blocks[slot].setOrigin(49, 91 + slot * 24 + 10);
            petPage.blocks[slot].draw(graphics, null, input.canvas.numImgs);
        }
        if (Game.activePet != -1) {
            petSprite.posX = Game.toFixed(92 + Game.shakeX);
            petSprite.posY = Game.toFixed(124 + Game.shakeY);
            // The preview's action is reset only when it differs from activePet + 2, so the
            // running animation is not restarted every frame.
            if (petSprite.action != Game.activePet + 2) {
                petSprite.setFrame(Game.activePet + 2);
            }
            petSprite.draw(graphics, 92, 124);
            petSprite.update();
        }
        petLevelImage.draw(graphics, 43, 165, 20);
        if (Game.activePet != -1 && petPage.blocks[Game.activePet] != null) {
            // growth[0] is the pet level; it is drawn only when a pet is active.
            Game.drawNumber(graphics, moneyNumberImages, petPage.blocks[Game.activePet].items[0].growth[0], 74, 168, true);
        }
        graphics.setColor(12894657);
        graphics.drawRect(44, 181, 149, 4);
        graphics.setColor(16250100);
        graphics.drawLine(45, 185, 192, 185);
        if (Game.activePet != -1 && petPage.blocks[Game.activePet] != null) {
            graphics.setColor(9240743);
            // Experience bar width is 148 * growth[1] / growth[2], e.g. 3 of 12 points gives 37
            // px.
            graphics.fillRect(45, 182, 148 * petPage.blocks[Game.activePet].items[0].growth[1]
                    / petPage.blocks[Game.activePet].items[0].growth[2], 3);
        }
        graphics.setColor(10789024);
        graphics.fillRect(150, 89, 54, 85);
        graphics.setColor(16250100);
        graphics.fillRect(151, 172, 52, 1);
        graphics.setColor(2367524);
        graphics.fillRect(151, 91, 52, 81);
        if (Game.activePet != -1) {
            Item pet = petPage.blocks[Game.activePet].items[0];
            Game.drawNumber(graphics, whiteNumberImages, pet.stats.hp, 172, 93, false);
            Game.drawNumber(graphics, whiteNumberImages, pet.stats.energy, 172, 107, false);
            Game.drawNumber(graphics, whiteNumberImages, pet.stats.defense, 172, 121, false);
            Game.drawNumber(graphics, whiteNumberImages, pet.stats.crit, 172, 135, false);
            Game.drawNumber(graphics, whiteNumberImages, pet.stats.hit, 172, 149, false);
            Game.drawNumber(graphics, whiteNumberImages, pet.stats.dodge, 172, 163, false);
        }
        drawBlock(graphics, 45, 188, bagPage.blocks[0]);
        if (itemListActive) {
            blockIndex = (short) (slotIndex / currentBlock.columns);
            blockOffset = (byte) (slotIndex % currentBlock.columns);
            cursorX = currentBlock.originX + blockOffset * 21;
            cursorY = currentBlock.originY + (blockIndex - currentBlock.scrollRow) * 22;
            if (blockIndex - currentBlock.scrollRow < 0 || blockIndex - currentBlock.scrollRow > 2) {
                slotIndex = 0;
                currentBlock.scrollRow = 0;
                blockIndex = (short) (slotIndex / currentBlock.columns);
                blockOffset = (byte) (slotIndex % currentBlock.columns);
                cursorX = currentBlock.originX + blockOffset * 21;
                cursorY = currentBlock.originY + (blockIndex - currentBlock.scrollRow) * 22;
            }
            drawCursor(graphics, cursorX, cursorY);
            // While animFrames is positive, each non-zero delta is drawn beside its stat row, 14
            // px apart, using the same colour and arrow rule as the equipment comparison.
            if (animFrames > 0) {
                int bounce = (Game.frameCounter >> 2) % 2;
                for (int stat = 0; stat < 6; stat++) {
                    if (rewardDeltas[stat] < 0) {
                        Game.drawNumber(graphics, redNumberImages, Game.abs(rewardDeltas[stat]), 196, 93 + stat * 14, false);
                        arrowDownImage.draw(graphics, 197, 93 + stat * 14 + bounce, 20);
                    } else if (rewardDeltas[stat] > 0) {
                        Game.drawNumber(graphics, greenNumberImages, rewardDeltas[stat], 196, 93 + stat * 14, false);
                        arrowUpImage.draw(graphics, 197, 93 + stat * 14 - bounce, 20);
                    }
                }
                animFrames--;
                // Apply the stat changes once the animation has finished
                if (animFrames == 0) {
                    Item pet;
                    (pet = petPage.blocks[Game.activePet].items[0]).stats.hp += rewardDeltas[0];
                    if (pet.stats.hp < 0) {
                        pet.stats.hp = 0;
                    }
                    pet.stats.energy += rewardDeltas[1];
                    if (pet.stats.energy < 0) {
                        pet.stats.energy = 0;
                    }
                    pet.stats.defense += rewardDeltas[2];
                    if (pet.stats.defense < 0) {
                        pet.stats.defense = 0;
                    }
                    pet.stats.crit += rewardDeltas[3];
                    if (pet.stats.crit < 0) {
                        pet.stats.crit = 0;
                    }
                    pet.stats.hit += rewardDeltas[4];
                    if (pet.stats.hit < 0) {
                        pet.stats.hit = 0;
                    }
                    pet.stats.dodge += rewardDeltas[5];
                    if (pet.stats.dodge < 0) {
                        pet.stats.dodge = 0;
                    }
                    PlayerStats.refresh(Game.player);
                }
                // Returning here skips handleGridInput, so the grid ignores keys until the
                // animation has finished.
                return;
            }
        }
        if (itemListActive) {
            handleGridInput();
        }
    }

    /**
     * Lists the player's accepted tasks (list 1), up to seven rows, with a scroll bar when there
     * are more. Once focused, up and down move the cursor with scrolling, OK opens the task detail
     * and back returns focus to the tab row.
     */
    private void drawTaskTab(Graphics graphics) {
        back2Image.draw(graphics, 45, 91, 20);
        graphics.setColor(16777215);
        if (SaveData.taskCount(1) == 0) {
            graphics.drawString("\u65e0\u4efb\u52a1", 120, 160, 17);
        } else {
            // cursorBlink is not read elsewhere here; (18 - cursorBlink) % 2 shifts the highlight
            // up by 0 or 1 px so it flickers.
            int blink = (18 - Game.cursorBlink) % 2;
            if (itemListActive) {
                Game.drawHighlight(graphics, 48, 100 + (questSubIndex - scrollOffset) * 21 - blink, 145, 24);
            }
            if (SaveData.taskCount(1) > 7) {
                graphics.setColor(14213344);
                graphics.fillRect(39, 109, 3, 140);
                graphics.setColor(5790816);
                graphics.fillRect(40, 109, 1, 140);
                // The thumb moves over 140 px in proportion to the scroll, e.g. 10 tasks scrolled
                // by 3 of the possible 3 puts it at 249, the bottom of the bar.
                int thumbY = 140 * scrollOffset / (SaveData.taskCount(1) - 7) + 109;
                graphics.setColor(16777215);
                graphics.fillRect(36, thumbY - 3, 9, 7);
                graphics.setColor(16742925);
                graphics.fillRect(37, thumbY - 2, 7, 5);
                graphics.setColor(13190659);
                graphics.fillRect(38, thumbY - 2, 5, 5);
            }
            int visible;
            // Shows seven rows or fewer once the list is scrolled near its end: 9 tasks with
            // offset 2 give exactly 7.
            if ((visible = SaveData.taskCount(1) - scrollOffset) > 7) {
                visible = 7;
            }
            for (int row = 0; row < visible; row++) {
                int rowY = 99 + row * 21 + 13;
                if (row == questSubIndex - scrollOffset && itemListActive) {
                    graphics.setColor(16777215);
                } else {
                    graphics.setColor(11710126);
                }
                graphics.drawString(SaveData.taskName(row + scrollOffset, 1, 0), 52, rowY - GameCanvas.fontHeight / 2, 20);
                // Status 1 and -1 each add a short marker string after the name; any other status
                // shows nothing.
                if (SaveData.taskStatus(row + scrollOffset, 1) == 1) {
                    graphics.drawString("\u5b8c\u6210", 135, rowY - GameCanvas.fontHeight / 2, 20);
                } else if (SaveData.taskStatus(row + scrollOffset, 1) == -1) {
                    graphics.drawString("\u5931\u8d25", 135, rowY - GameCanvas.fontHeight / 2, 20);
                }
                graphics.setColor(11710126);
            }
        }
        if (itemListActive) {
            // Keys belong to the popup while one is open.
            if (subMode != 0) {
                return;
            }
            if (input.isPressed(GameCanvas.scrollUpKeys)) {
                pressCounts[0] = 0;
                if (questSubIndex > 0) {
                    Game.keyTimers[0] = 0;
                    questSubIndex--;
                    // Scrolling keeps one row of margin: the list scrolls up when the cursor
                    // reaches the top visible row, unless it is on the first task.
                    if (questSubIndex - scrollOffset == 0 && questSubIndex > 0) {
                        scrollOffset--;
                        return;
                    }
                }
            } else if (input.isPressed(GameCanvas.scrollDownKeys)) {
                pressCounts[0] = 0;
                if (questSubIndex < SaveData.taskCount(1) - 1) {
                    Game.keyTimers[0] = 0;
                    questSubIndex++;
                    // Likewise the list scrolls down when the cursor reaches visible row 6, unless
                    // it is on the last task; e.g. with 10 tasks, moving to index 6 at offset 0
                    // raises the offset to 1.
                    if (questSubIndex - scrollOffset == 6 && questSubIndex < SaveData.taskCount(1) - 1) {
                        scrollOffset++;
                        return;
                    }
                }
            } else {
                if (input.isPressed(GameCanvas.okKeys)) {
                    pressCounts[0] = 0;
                    // Opening the detail zeroes questSubIndex and scrollOffset in openScreen only
                    // for mode 0, so the selection survives the trip to screen 7.
                    openScreen(7);
                    return;
                }
                if (input.isPressed(GameCanvas.backKeys)) {
                    itemListActive = false;
                    questSubIndex = 0;
                    pressCounts[0] = 0;
                    scrollOffset = 0;
                    Game.keyTimers[0] = 0;
                }
            }
        }
    }

    /**
     * Lists all achievements, six rows at a time, under a completion bar. It scrolls and navigates
     * like the task list, and OK opens the achievement detail.
     */
    private void drawAchievementTab(Graphics graphics) {
        back2Image.draw(graphics, 45, 91, 20);
        completionWordImage.draw(graphics, 98, 95, 20);
        successFrameImage.draw(graphics, 50, 106, 20);
        // The bar is clipped to 137 * completed / total px, e.g. 10 of 25 achievements gives 54
        // px.
        graphics.setClip(51, 107, 137 * Game.completedAchievements / Game.achievements.length, 320);
        successBarImage.draw(graphics, 51, 107, 20);
        graphics.setClip(0, 0, 240, 320);
        int blink = (18 - Game.cursorBlink) % 2;
        if (itemListActive) {
            Game.drawHighlight(graphics, 48, 126 + (achievementIndex - achievementScrollOffset) * 21 - blink, 145, 24);
        }
        if (Game.achievements.length > 6) {
            graphics.setColor(14213344);
            graphics.fillRect(39, 135, 3, 110);
            graphics.setColor(5790816);
            graphics.fillRect(40, 135, 1, 110);
            // Same thumb formula as the task list, over 110 px and with six visible rows.
            int thumbY = 110 * achievementScrollOffset / (Game.achievements.length - 6) + 135;
            graphics.setColor(16777215);
            graphics.fillRect(36, thumbY - 3, 9, 7);
            graphics.setColor(16742925);
            graphics.fillRect(37, thumbY - 2, 7, 5);
            graphics.setColor(13190659);
            graphics.fillRect(38, thumbY - 2, 5, 5);
        }
        int visible;
        if ((visible = Game.achievements.length - achievementScrollOffset) > 6) {
            visible = 6;
        }
        for (int row = 0; row < visible; row++) {
            int rowY = 125 + row * 21 + 13;
            if (row == achievementIndex - achievementScrollOffset && itemListActive) {
                graphics.setColor(16777215);
            } else {
                graphics.setColor(11710126);
            }
            graphics.drawString(Game.achievementTexts[row + achievementScrollOffset][0], 52, rowY - GameCanvas.fontHeight / 2, 20);
            // Each row ends with one of two strings, chosen by whether that achievement is set in
            // Game.achievements.
            if (Game.achievements[row + achievementScrollOffset]) {
                graphics.drawString("\u8fbe\u6210", 202, rowY - GameCanvas.fontHeight / 2, 24);
            } else {
                graphics.drawString("\u672a\u6210", 202, rowY - GameCanvas.fontHeight / 2, 24);
            }
        }
        if (itemListActive) {
            if (subMode != 0) {
                return;
            }
            if (input.isPressed(GameCanvas.scrollUpKeys)) {
                pressCounts[0] = 0;
                if (achievementIndex > 0) {
                    Game.keyTimers[0] = 0;
                    achievementIndex--;
                    if (achievementIndex - achievementScrollOffset == 0 && achievementIndex > 0) {
                        achievementScrollOffset--;
                        return;
                    }
                }
            } else if (input.isPressed(GameCanvas.scrollDownKeys)) {
                pressCounts[0] = 0;
                if (achievementIndex < Game.achievements.length - 1) {
                    Game.keyTimers[0] = 0;
                    achievementIndex++;
                    // The list scrolls down when the cursor reaches visible row 5 of the six,
                    // keeping the next achievement in view.
                    if (achievementIndex - achievementScrollOffset == 5 && achievementIndex < Game.achievements.length - 1) {
                        achievementScrollOffset++;
                        return;
                    }
                }
            } else {
                if (input.isPressed(GameCanvas.okKeys)) {
                    pressCounts[0] = 0;
                    openScreen(8);
                    return;
                }
                if (input.isPressed(GameCanvas.backKeys)) {
                    itemListActive = false;
                    achievementIndex = 0;
                    pressCounts[0] = 0;
                    achievementScrollOffset = 0;
                    Game.keyTimers[0] = 0;
                }
            }
        }
    }

    /**
     * Shows the warehouse grid above the bag with money and the caption of the selected item, then
     * the cursor, and hands keys to handleGridInput; the bag's up link, set in openScreen(4),
     * joins the two grids.
     */
    private void drawWarehouse(Graphics graphics) {
        drawBlock(graphics, 45, 78, warehousePage.blocks[0]);
        drawBlock(graphics, 45, 168, bagPage.blocks[0]);
        money1Image.draw(graphics, 54, 151, 20);
        Game.drawNumber(graphics, moneyNumberImages, PlayerStats.chips, 69, 153, true);
        money2Image.draw(graphics, 137, 151, 20);
        Game.drawNumber(graphics, moneyNumberImages, PlayerStats.crystals, 152, 153, true);
        graphics.setColor(8882055);
        graphics.drawRect(43, 238, 153, 20);
        graphics.setColor(13289929);
        graphics.drawRect(44, 239, 151, 18);
        graphics.setColor(2367524);
        graphics.fillRect(45, 240, 151, 18);
        if (selectedItem != null) {
            int color = 16777215;
            if (selectedItem.stats != null) {
                color = Game.rarityColors[selectedItem.stats.rarity];
            }
            Game.drawText(graphics, selectedItem.caption, 45, 249 - GameCanvas.fontHeight / 2, 151, 0, GameCanvas.font, color);
        }
        // Unlike the tab screens, this screen does not snap the cursor back into the visible rows.
        blockIndex = (short) (slotIndex / currentBlock.columns);
        blockOffset = (byte) (slotIndex % currentBlock.columns);
        cursorX = currentBlock.originX + blockOffset * 21;
        cursorY = currentBlock.originY + (blockIndex - currentBlock.scrollRow) * 22;
        drawCursor(graphics, cursorX, cursorY);
        handleGridInput();
    }

    /**
     * Same layout as the warehouse, with the open shop's grid on top; activePage decides which
     * shop is shown and which currency buying uses.
     */
    private void drawShop(Graphics graphics) {
        drawBlock(graphics, 45, 78, activePage.blocks[0]);
        drawBlock(graphics, 45, 168, bagPage.blocks[0]);
        money1Image.draw(graphics, 54, 151, 20);
        Game.drawNumber(graphics, moneyNumberImages, PlayerStats.chips, 69, 153, true);
        money2Image.draw(graphics, 137, 151, 20);
        Game.drawNumber(graphics, moneyNumberImages, PlayerStats.crystals, 152, 153, true);
        graphics.setColor(8882055);
        graphics.drawRect(43, 238, 153, 20);
        graphics.setColor(13289929);
        graphics.drawRect(44, 239, 151, 18);
        graphics.setColor(2367524);
        graphics.fillRect(45, 240, 151, 18);
        if (selectedItem != null) {
            int color = 16777215;
            if (selectedItem.stats != null) {
                color = Game.rarityColors[selectedItem.stats.rarity];
            }
            Game.drawText(graphics, selectedItem.caption, 45, 249 - GameCanvas.fontHeight / 2, 151, 0, GameCanvas.font, color);
        }
        blockIndex = (short) (slotIndex / currentBlock.columns);
        blockOffset = (byte) (slotIndex % currentBlock.columns);
        cursorX = currentBlock.originX + blockOffset * 21;
        cursorY = currentBlock.originY + (blockIndex - currentBlock.scrollRow) * 22;
        drawCursor(graphics, cursorX, cursorY);
        handleGridInput();
    }

    /**
     * Shows the two forge input slots filled from fusionItems above the bag. Picking action 2 or 8
     * on a bag item fills a slot, and once both are filled the cost is confirmed and applyAction
     * performs the upgrade or the crafting.
     */
    private void drawForge(Graphics graphics) {
        back1Image.draw(graphics, 45, 78, 20);
        rectImage.draw(graphics, 92, 108, 3);
        rectImage.draw(graphics, 148, 108, 3);
        if (fusionItems[0] != null) {
            Game.drawItemIcon(graphics, 92, 108, fusionItems[0], 1, input.canvas.numImgs);
        }
        if (fusionItems[1] != null) {
            Game.drawItemIcon(graphics, 148, 108, fusionItems[1], 1, input.canvas.numImgs);
        }
        drawBlock(graphics, 45, 168, bagPage.blocks[0]);
        money1Image.draw(graphics, 54, 151, 20);
        Game.drawNumber(graphics, moneyNumberImages, PlayerStats.chips, 69, 153, true);
        money2Image.draw(graphics, 137, 151, 20);
        Game.drawNumber(graphics, moneyNumberImages, PlayerStats.crystals, 152, 153, true);
        graphics.setColor(8882055);
        graphics.drawRect(43, 238, 153, 20);
        graphics.setColor(13289929);
        graphics.drawRect(44, 239, 151, 18);
        graphics.setColor(2367524);
        graphics.fillRect(45, 240, 151, 18);
        if (selectedItem != null) {
            int color = 16777215;
            if (selectedItem.stats != null) {
                color = Game.rarityColors[selectedItem.stats.rarity];
            }
            Game.drawText(graphics, selectedItem.caption, 45, 249 - GameCanvas.fontHeight / 2, 151, 0, GameCanvas.font, color);
        }
        blockIndex = (short) (slotIndex / currentBlock.columns);
        blockOffset = (byte) (slotIndex % currentBlock.columns);
        cursorX = currentBlock.originX + blockOffset * 21;
        cursorY = currentBlock.originY + (blockIndex - currentBlock.scrollRow) * 22;
        drawCursor(graphics, cursorX, cursorY);
        handleGridInput();
    }

    /**
     * Lists the tasks offered on the board (list 0), seven at a time. OK opens the highlighted
     * task at once, and back leaves the menu.
     */
    private void drawTaskBoard(Graphics graphics) {
        back2Image.draw(graphics, 120, 160, 3);
        int blink = (18 - Game.cursorBlink) % 2;
        Game.drawHighlight(graphics, 48, 90 + (questIndex - scrollOffset) * 21 - blink, 145, 24);
        if (SaveData.taskCount(0) > 7) {
            graphics.setColor(14213344);
            graphics.fillRect(39, 99, 3, 140);
            graphics.setColor(5790816);
            graphics.fillRect(40, 99, 1, 140);
            int thumbY = 140 * scrollOffset / (SaveData.taskCount(0) - 7) + 99;
            graphics.setColor(16777215);
            graphics.fillRect(36, thumbY - 3, 9, 7);
            graphics.setColor(16742925);
            graphics.fillRect(37, thumbY - 2, 7, 5);
            graphics.setColor(13190659);
            graphics.fillRect(38, thumbY - 2, 5, 5);
        }
        int visible;
        if ((visible = SaveData.taskCount(0) - scrollOffset) > 7) {
            visible = 7;
        }
        for (int row = 0; row < visible; row++) {
            int rowY = 89 + row * 21 + 13;
            if (row == questIndex - scrollOffset) {
                graphics.setColor(16777215);
            } else {
                graphics.setColor(11710126);
            }
            graphics.drawString(SaveData.taskName(row + scrollOffset, 0, 0), 52, rowY - GameCanvas.fontHeight / 2, 20);
            // The marker appears only when the task's state is 3 and its status is 1.
            if (SaveData.tasks[SaveData.taskIndex(row + scrollOffset, 0)].state == 3
                    && SaveData.taskStatus(row + scrollOffset, 0) == 1) {
                graphics.drawString("\u5b8c\u6210", 135, rowY - GameCanvas.fontHeight / 2, 20);
            }
            graphics.setColor(11710126);
        }
        // OK is checked before the scroll keys, so a frame in which both are held opens the
        // detail.
        if (input.isPressed(GameCanvas.okKeys)) {
            pressCounts[0] = 0;
            openScreen(6);
            return;
        }
        if (input.isPressed(GameCanvas.scrollUpKeys)) {
            pressCounts[0] = 0;
            if (questIndex > 0) {
                Game.keyTimers[0] = 0;
                questIndex--;
                if (questIndex - scrollOffset == 0 && questIndex > 0) {
                    scrollOffset--;
                    return;
                }
            }
        } else if (input.isPressed(GameCanvas.scrollDownKeys)) {
            pressCounts[0] = 0;
            if (questIndex < SaveData.taskCount(0) - 1) {
                Game.keyTimers[0] = 0;
                questIndex++;
                if (questIndex - scrollOffset == 6 && questIndex < SaveData.taskCount(0) - 1) {
                    scrollOffset++;
                    return;
                }
            }
        } else if (input.isPressed(GameCanvas.backKeys)) {
            // Leaving puts the board cursor and scroll back to the top for the next visit.
            pressCounts[0] = 0;
            exitRequested = true;
            questIndex = 0;
            scrollOffset = 0;
            Game.keyTimers[0] = 0;
        }
    }

    /**
     * Shows the board task's details with a left label whose colour tells whether OK will act. OK
     * on a taken, completed task pays out and may queue its closing dialog; OK on a task that can
     * be taken accepts it and may queue its opening dialog. Both close the menu.
     */
    private void drawBoardTaskDetail(Graphics graphics) {
        graphics.setColor(16777215);
        // A taken task shows one label, in the second colour until its status is 1. An untaken
        // task shows the other label, in the second colour when canTakeTask is false.
        if (SaveData.isTaskTaken(questIndex)) {
            if (SaveData.taskStatus(questIndex, 0) == 1) {
                graphics.drawString("\u5b8c\u6210", 42, 259, 36);
            } else {
                graphics.setColor(16711680);
                graphics.drawString("\u5b8c\u6210", 42, 259, 36);
            }
        } else if (SaveData.canTakeTask(questIndex)) {
            graphics.drawString("\u9886\u53d6", 42, 259, 36);
        } else {
            graphics.setColor(16711680);
            graphics.drawString("\u9886\u53d6", 42, 259, 36);
        }
        graphics.setColor(16777215);
        graphics.drawString("\u8fd4\u56de", 198, 259, 40);
        input.canvas.drawTextListCentered(graphics, taskInfoLines, 42, 68, 164, 16777215);
        if (input.isPressed(GameCanvas.okKeys)) {
            if (SaveData.isTaskTaken(questIndex)) {
                if (SaveData.taskStatus(questIndex, 0) == 1) {
                    // Rewards are paid only if the bag can hold every item reward; otherwise a
                    // message is shown and the task stays open.
                    if (hasRewardSpace(questIndex)) {
                        taskData.finishTask(questIndex);
                        // Achievement 14 is unlocked when task 0 reaches state 4 after finishing.
                        if (!Game.achievements[14] && SaveData.tasks[0].state == 4) {
                            Game.unlockAchievement((byte) 14);
                        }
                        short dialogId;
                        // A dialog id of -1 means none; otherwise the dialog named "dialog" plus
                        // the id is queued for the game to play once the menu closes.
                        if ((dialogId = SaveData.tasks[SaveData.taskIndex(questIndex, 0)].dialogs[1]) != -1) {
                            Game.dialogPending = true;
                            Game.dialogName = new StringBuffer().append("dialog").append(dialogId).toString();
                        }
                        exitRequested = true;
                        return;
                    }
                    showMessage("\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3");
                    return;
                }
            } else if (SaveData.canTakeTask(questIndex)) {
                taskData.takeTask(questIndex);
                short dialogId;
                if ((dialogId = SaveData.tasks[SaveData.taskIndex(questIndex, 0)].dialogs[0]) != -1) {
                    Game.dialogPending = true;
                    Game.dialogName = new StringBuffer().append("dialog").append(dialogId).toString();
                }
                exitRequested = true;
                return;
            }
        } else if (input.isPressed(GameCanvas.backKeys)) {
            // Going back reopens the board, and openScreen(3) puts the board cursor back on the
            // first task.
            openScreen(3);
        }
    }

    // Checks that the bag can hold the task's item rewards
    private boolean hasRewardSpace(byte task) {
        // Builds the list of item ids the task hands out and asks the bag whether they fit. Each
        // goal of kind 8 adds args[1] copies of item id args[0], e.g. args {50, 3} adds 50, 50,
        // 50. With no such goals the answer is true without asking the bag.
        int taskSlot = SaveData.taskIndex(task, 0);
        int[] itemIds = new int[100];
        int count = 0;
        boolean fits = true;
        for (int goal = 0; goal < SaveData.tasks[taskSlot].goals.length; goal++) {
            if (SaveData.tasks[taskSlot].goals[goal].kind == 8) {
                for (int copy = 0; copy < SaveData.tasks[taskSlot].goals[goal].args[1]; copy++) {
                    itemIds[count] = SaveData.tasks[taskSlot].goals[goal].args[0];
                    count++;
                }
            }
        }
        // The buffer is copied to an array of exact length so canHold sees only the filled ids.
        int[] rewardIds = new int[count];
        for (int i = 0; i < rewardIds.length; i++) {
            rewardIds[i] = itemIds[i];
        }
        if (count > 0 && !bagPage.canHold(rewardIds)) {
            fits = false;
        }
        return fits;
    }

    /**
     * Shows one of the player's tasks with a left and right label. OK asks to abandon it, and back
     * returns to the tasks tab with the same row selected.
     */
    private void drawOwnTaskDetail(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.drawString("\u653e\u5f03", 42, 259, 36);
        graphics.drawString("\u8fd4\u56de", 198, 259, 40);
        input.canvas.drawTextListCentered(graphics, taskInfoLines, 42, 68, 164, 16777215);
        if (subMode != 0) {
            return;
        }
        if (input.isPressed(GameCanvas.okKeys)) {
            // Action 16 needs slots 0 and 2, so it waits until the confirmation writes the answer;
            // setting slot 0 after showConfirm is fine because applyAction only runs at the next
            // paint.
            showConfirm("\u771f\u7684\u653e\u5f03\u4efb\u52a1\u5417?");
            actionState[0] = 16;
            return;
        }
        if (input.isPressed(GameCanvas.backKeys)) {
            // openScreen(0) zeroes the task cursor and scroll, so both are saved first and
            // restored after, and focus is put back on the tasks tab.
            byte savedIndex = this.questSubIndex;
            int savedScroll = this.scrollOffset;
            openScreen(0);
            this.questSubIndex = savedIndex;
            this.scrollOffset = savedScroll;
            itemListActive = true;
            cursorRow = 3;
        }
    }

    private void drawAchievementDetail(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.drawString("\u8fd4\u56de", 198, 259, 40);
        input.canvas.drawTextListCentered(graphics, taskInfoLines, 42, 68, 164, 16777215);
        if (subMode != 0) {
            return;
        }
        if (input.isPressed(GameCanvas.backKeys)) {
            // Same save and restore as the task detail, for the achievement cursor and scroll.
            byte savedIndex = this.achievementIndex;
            int savedScroll = this.achievementScrollOffset;
            openScreen(0);
            this.achievementIndex = savedIndex;
            this.achievementScrollOffset = savedScroll;
            itemListActive = true;
            cursorRow = 4;
        }
    }

    /**
     * Shows six stage cells with the level range of the highlighted one and moves the cursor over
     * them. OK checks the entry rules, may first pay a one-time reward, then sets the map and
     * switches the game to state 19.
     */
    private void drawStageSelect(Graphics graphics) {
        drawPanel(graphics);
        Game.stageSelect.selectSprite3.draw(graphics, 50, 76, 20);
        Game.stageSelect.selectSprite4.draw(graphics, 115, 73, 20);
        graphics.setColor(314047);
        graphics.drawLine(46, 73, 114, 73);
        graphics.setColor(1310192);
        graphics.drawLine(45, 73, 45, 91);
        // Columns 2 and 3 of gridTable are the lowest and highest level of the stage, e.g. the
        // second row gives 6 and 10.
        Game.drawNumber(graphics, moneyNumberImages, gridTable[gridPosition + gridPage][2], 151, 76, false);
        moneyNumberImages[12].draw(graphics, 154, 80, 20);
        Game.drawNumber(graphics, moneyNumberImages, gridTable[gridPosition + gridPage][3], 168, 76, true);
        // Cells are 75 px apart across and 50 px down; each cell's background is row (cell +
        // gridPage) of gridBackImage, 22 px tall.
        for (int cell = 0; cell < 6; cell++) {
            int column = cell % 2;
            int row = cell / 2;
            gridSlotImage.draw(graphics, 82 + column * 75, 116 + row * 50, 3);
            gridBackImage.drawRegion(graphics, 82 + column * 75 - 24, 116 + row * 50 - 11, 0, (cell + gridPage) * 22, 48, 22, 0);
            Game.stageSelect.stageSprites[cell + gridPage].draw(graphics, 82 + column * 75 - 24, 116 + row * 50 + 18, 20);
        }
        gridCursorImage.draw(graphics, 82 + gridPosition % 2 * 75, 116 + gridPosition / 2 * 50, 3);
        if (subMode != 0) {
            return;
        }
        if (input.isPressed(GameCanvas.scrollUpKeys)) {
            pressCounts[0] = 0;
            // Up moves only from the lower rows (cells 2 to 5) and down only from the upper rows
            // (0 to 3), with no wrap.
            if (gridPosition > 1) {
                gridPosition -= 2;
                return;
            }
        } else if (input.isPressed(GameCanvas.scrollDownKeys)) {
            pressCounts[0] = 0;
            if (gridPosition < 4) {
                gridPosition += 2;
                return;
            }
        } else if (input.isPressed(GameCanvas.leftKeys)) {
            pressCounts[0] = 0;
            if (gridPosition % 2 == 1) {
                gridPosition--;
                return;
            }
        } else if (input.isPressed(GameCanvas.rightKeys)) {
            pressCounts[0] = 0;
            if (gridPosition % 2 == 0) {
                gridPosition++;
                return;
            }
        } else {
            if (input.isPressed(GameCanvas.okKeys)) {
                // Table row 5 is reachable only on page 0 and needs achievement 22 rather than a
                // task.
                if (gridPosition + gridPage == 5) {
                    if (Game.achievements[22]) {
                        pressCounts[0] = 0;
                        Game.currentMap = (byte) gridTable[gridPosition + gridPage][0];
                        Game.entryPoint = 0;
                        Game.stageSelect.dirty = true;
                        input.setState((byte) 19);
                        return;
                    }
                    showMessage("\u8fdb\u5165\u9700\u5b8c\u6210-\u7ec6\u5bdf\u5165\u5fae-\u7684\u6210\u5c31");
                    return;
                }
                // Column 1 names the task that must be in state 3 or 4 before the stage opens.
                if (SaveData.tasks[gridTable[gridPosition + gridPage][1]].state != 4
                        && SaveData.tasks[gridTable[gridPosition + gridPage][1]].state != 3) {
                    showMessage("\u9700\u4efb\u52a1\u5f00\u542f");
                    return;
                }
                // While task 0 is in state 3 and reward 0 has not been claimed, entering needs 7
                // free bag slots, and claimReward is tried first; when it returns true, this frame
                // ends without entering.
                if (!input.isRewardClaimed((byte) 0) && SaveData.tasks[0].state == 3) {
                    if (!InputHandler.hasFreeSlots(7)) {
                        showMessage("\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3");
                        return;
                    }
                    if (input.claimReward((byte) 0)) {
                        return;
                    }
                }
                pressCounts[0] = 0;
                // Column 0 is the map to load; entry point 0 and the dirty flag are set before the
                // state change that leaves the menu.
                Game.currentMap = (byte) gridTable[gridPosition + gridPage][0];
                Game.entryPoint = 0;
                Game.stageSelect.dirty = true;
                input.setState((byte) 19);
                return;
            }
            if (input.isPressed(GameCanvas.backKeys)) {
                pressCounts[0] = 0;
                exitRequested = true;
                itemListActive = false;
                pageIndex = 0;
                blockSlot = 0;
                slotIndex = 0;
                pressCounts[0] = 0;
                Game.keyTimers[0] = 0;
                currentBlock.scrollRow = 0;
            }
        }
    }

    /**
     * Lists the current NPC's options with an animated selector. Up and down wrap, OK starts the
     * service tied to the option value, and back closes the menu.
     */
    private void drawNpcMenu(Graphics graphics) {
        // Option values index Game.stageSelect.npcWordSprites and select the action below, with rows 21 px apart.
        for (int option = 0; option < Game.currentNpc.options.length; option++) {
            Game.stageSelect.npcWordSprites[Game.currentNpc.options[option]].draw(graphics, 120, 52 + option * 21, 17);
        }
        Game.stageSelect.wordSelectSprite.draw(graphics, 170, 52 + listCursor * 21 - 1, 17);
        Game.stageSelect.wordSelectSprite.drawRegion(graphics, 46, 52 + listCursor * 21 - 1 + 16, 0, 0, 43, 7, 3);
        graphics.setColor(1310192);
        // With pressCounts[0] at p, the upper line starts at 83 + (6 - p) * 10 and the lower ends
        // at 154 - (6 - p) * 10; from 0 to 6 the upper line grows from 5 px to 65 px and the lower
        // from 5 px to 65 px, then both stop.
        graphics.drawLine(83 + (6 - pressCounts[0]) * 10, 52 + listCursor * 21 - 1, 148, 52 + listCursor * 21 - 1);
        graphics.drawLine(89, 52 + listCursor * 21 - 1 + 22, 154 - (6 - pressCounts[0]) * 10, 52 + listCursor * 21 - 1 + 22);
        if (pressCounts[0] < 6) {
            pressCounts[0]++;
        }
        if (subMode != 0) {
            return;
        }
        if (input.isPressed(GameCanvas.scrollUpKeys)) {
            pressCounts[0] = 0;
            if (--listCursor < 0) {
                listCursor = (byte) (Game.currentNpc.options.length - 1);
                return;
            }
        } else if (input.isPressed(GameCanvas.scrollDownKeys)) {
            pressCounts[0] = 0;
            if (++listCursor > Game.currentNpc.options.length - 1) {
                listCursor = 0;
                return;
            }
        } else {
            if (input.isPressed(GameCanvas.okKeys)) {
                pressCounts[0] = 0;
                // Option values: 0 queue this NPC's dialog and close, 1 task board, 2 chip shop, 3
                // forge with empty inputs, 4 warehouse, 5 save and show a message, 6 and 8 stage
                // select on page 0 or 6, 7 crystal shop.
                switch (Game.currentNpc.options[listCursor]) {
                    case 0:
                        exitRequested = true;
                        Game.dialogPending = true;
                        Game.dialogName = new StringBuffer().append(Game.currentNpc.dialogId).toString();
                        return;
                    case 1:
                        openScreen(3);
                        return;
                    case 2:
                        activePage = potionPage;
                        openScreen(1);
                        return;
                    case 3:
                        fusionItems = new Item[2];
                        openScreen(2);
                        return;
                    case 4:
                        openScreen(4);
                        return;
                    case 5:
                        GameCanvas.saveGame();
                        showMessage("\u4fdd\u5b58\u5b8c\u6bd5");
                        return;
                    case 6:
                        gridPage = 0;
                        openScreen(9);
                        return;
                    case 7:
                        activePage = materialPage;
                        openScreen(1);
                        return;
                    case 8:
                        gridPage = 6;
                        openScreen(9);
                        break;
                    default:
                        break;
                }
                return;
            }
            if (input.isPressed(GameCanvas.backKeys)) {
                exitRequested = true;
                listCursor = 0;
                pressCounts[0] = 0;
            }
        }
    }

    /**
     * Draws one item grid with its scroll bar: the background image, a 58 px bar 7 px inside the
     * left edge, a thumb placed by scrollThumbY, then the block's slots with its origin set to (x
     * + 26, y + 13). The origin is reset each frame, so cursor maths must run after the block is
     * drawn.
     */
    private void drawBlock(Graphics graphics, int x, int y, ItemSlots block) {
        back1Image.draw(graphics, x, y, 20);
        int barX = x + 7;
        int barTop = y + 7;
        graphics.setColor(14213344);
        graphics.fillRect(barX, barTop, 3, 58);
        graphics.setColor(5790816);
        graphics.fillRect(barX + 1, barTop, 1, 58);
        int thumbY = scrollThumbY(barTop, barTop + 56, block);
        graphics.setColor(16777215);
        graphics.fillRect(barX - 3, thumbY - 3, 9, 7);
        graphics.setColor(16742925);
        graphics.fillRect(barX - 2, thumbY - 2, 7, 5);
        graphics.setColor(13190659);
        graphics.fillRect(barX - 1, thumbY - 2, 5, 5);
        block.setOrigin(x + 26, y + 13);
        block.draw(graphics, rectImage, input.canvas.numImgs);
    }

    /**
     * Draws the blinking cursor centred on (x, y) and, during a move, also marks the slot the item
     * is leaving if that slot's row is among the three visible rows.
     */
    public final void drawCursor(Graphics graphics, int x, int y) {
        // frameCounter / 3 % 2 switches between the two frames every 3 frames.
        int frame = Game.frameCounter / 3 % 2;
        selectImage.drawRegion(graphics, x - 12, y - 11, 0, frame * 23, 24, 23, 0);
        // Also mark the slot of the item being moved
        if (actionState[0] == 9) {
            int markX = selectedBlock.originX + selectedIndex % selectedBlock.columns * 21;
            int markRow = selectedIndex / selectedBlock.columns - selectedBlock.scrollRow;
            int markY = selectedBlock.originY + markRow * 22;
            if (markRow >= 0 && markRow < 3) {
                selectImage.drawRegion(graphics, markX - 12, markY - 11, 0, 23, 24, 23, 0);
            }
        }
    }

    /**
     * Draws the action menu for the selected item and handles its keys. On the bag the list of
     * actions is rebuilt from the screen and the item first; other pages keep the list set in the
     * constructor. OK stores the chosen action in actionState[0] and fills whatever other slots
     * that action needs, or opens the popup that will.
     */
    private void drawActionMenu(Graphics graphics) {
        if (currentPage == bagPage) {
            switch (screenMode) {
                case 0:
                    if (cursorRow == 1) {
                        // Types 0 to 3 can be equipped. Types 4 to 7 can be used, with the
                        // automatic setting offered only when autoUsable. Other items only get
                        // info, move and discard.
                        if (selectedItem.type < 4) {
                            currentPage.actions = new byte[]{1, 5, 9, 6};
                            break;
                        }
                        if (selectedItem.type < 8) {
                            if (selectedItem.autoUsable) {
                                currentPage.actions = new byte[]{0, 7, 5, 9, 6};
                                break;
                            }
                            currentPage.actions = new byte[]{0, 5, 9, 6};
                            break;
                        }
                        currentPage.actions = new byte[]{5, 9, 6};
                        break;
                    }
                    if (cursorRow == 2) {
                        // Feeding (13) is offered only for items of type 1 to 3 and only while a
                        // pet is active, so the feed code below can rely on activePet being set.
                        if (selectedItem.type != 1 && selectedItem.type != 2 && selectedItem.type != 3 || Game.activePet < 0) {
                            currentPage.actions = new byte[]{5, 9, 6};
                            break;
                        }
                        currentPage.actions = new byte[]{13, 5, 9, 6};
                    }
                    break;
                case 1:
                    // Selling (4) is offered only in the chip shop and only for sellable items.
                    if (selectedItem.sellable && activePage == potionPage) {
                        bagPage.actions = new byte[]{4, 5, 9, 6};
                        break;
                    }
                    bagPage.actions = new byte[]{5, 9, 6};
                    break;
                case 2:
                    // In the forge, type-0 items get action 8 and the nine listed ids get action
                    // 2; both lead to the same code. Other items cannot go into the forge.
                    if (selectedItem.type == 0) {
                        currentPage.actions = new byte[]{8, 5, 9, 6};
                        break;
                    }
                    if (selectedItem.id != 136 && selectedItem.id != 137 && selectedItem.id != 138 && selectedItem.id != 139
                            && selectedItem.id != 140 && selectedItem.id != 141 && selectedItem.id != 142
                            && selectedItem.id != 143 && selectedItem.id != 144) {
                        currentPage.actions = new byte[]{5, 9, 6};
                        break;
                    }
                    currentPage.actions = new byte[]{2, 5, 9, 6};
                    break;
                case 4:
                    // In the warehouse, bag items get action 11, which moves them into storage.
                    bagPage.actions = new byte[]{11, 5, 9, 6};
                    break;
                default:
                    break;
            }
        }
        // The menu is 35 px wide with 17 px rows and is kept on the 240x320 screen, e.g. five
        // actions make it 89 px tall, so a cursor at y 260 moves it up to 231.
        int menuX = cursorX - 3;
        int menuY = cursorY - 3;
        int menuHeight = 4 + currentPage.actions.length * 17;
        if (menuX + 35 > 240) {
            menuX = 205;
        }
        if (menuY + menuHeight > 320) {
            menuY = 320 - menuHeight;
        }
        graphics.setColor(12631485);
        graphics.fillRect(menuX, menuY, 35, menuHeight);
        graphics.setColor(2367524);
        graphics.fillRect(menuX + 1, menuY + 2, 33, menuHeight - 4);
        graphics.setColor(16250100);
        graphics.drawLine(menuX + 1, menuY + menuHeight - 2, menuX + 35 - 1, menuY + menuHeight - 2);
        graphics.setColor(87971);
        graphics.fillRect(menuX + 1, menuY + 2 + menuCursor * 17, 33, 17);
        for (int option = 0; option < currentPage.actions.length; option++) {
            menuIcons[currentPage.actions[option]].draw(graphics, menuX + 17, menuY + 10 + option * 17, 3);
        }
        if (this.input.isPressed(GameCanvas.scrollUpKeys)) {
            if (--menuCursor < 0) {
                menuCursor = (byte) (currentPage.actions.length - 1);
                return;
            }
        } else if (this.input.isPressed(GameCanvas.scrollDownKeys)) {
            if (++menuCursor > currentPage.actions.length - 1) {
                menuCursor = 0;
                return;
            }
        } else {
            if (this.input.isPressed(GameCanvas.okKeys)) {
                actionState[0] = currentPage.actions[menuCursor];
                switch (actionState[0]) {
                    case 0:
                        setSubMode(0);
                        return;
                    case 1:
                        // Picks the equipment block the item goes to, as listed for equipPage;
                        // e.g. a type-2 item targets block 3.
                        if (selectedItem.type == 0) {
                            if (selectedItem.ranged) {
                                actionState[1] = 1;
                            } else {
                                actionState[1] = 0;
                            }
                        } else {
                            actionState[1] = (short) (selectedItem.type + 1);
                        }
                        setSubMode(0);
                        return;
                    case 2:
                    case 8:
                        // Material ids 140 to 144 fill the second forge slot; anything else
                        // replaces the first, and a type-0 item at forge level 10 or more is
                        // rejected with a message.
                        if (selectedItem.id != 140 && selectedItem.id != 141 && selectedItem.id != 142
                                && selectedItem.id != 143 && selectedItem.id != 144) {
                            fusionItems[0] = selectedItem;
                            if (fusionItems[0].type == 0 && fusionItems[0].stats.forgeLevel >= 10) {
                                fusionItems[0] = null;
                                showMessage("\u5df2\u8fbe\u5230\u6700\u9ad8\u953b\u9020\u7b49\u7ea7");
                                return;
                            }
                        } else {
                            fusionItems[1] = selectedItem;
                        }
                        // Upgrading costs (forgeLevel + 1) * 100 chips, e.g. 400 at level 3; the
                        // four listed ids are crafting inputs and cost 100. Without enough chips
                        // both inputs are cleared; otherwise the confirmation decides, since
                        // actions 2 and 8 need slot 2.
                        if (fusionItems[0] != null && fusionItems[1] != null) {
                            int cost;
                            if (fusionItems[0].id != 137 && fusionItems[0].id != 136 && fusionItems[0].id != 138
                                    && fusionItems[0].id != 139) {
                                cost = (fusionItems[0].stats.forgeLevel + 1) * 100;
                            } else {
                                cost = 100;
                            }
                            if (PlayerStats.chips < cost) {
                                showMessage(new StringBuffer().append("\u60a8\u7684\u82af\u7247\u4e0d\u591f,\u9700\u8981")
                                        .append(cost).append("\u82af\u7247").toString());
                                fusionItems = new Item[2];
                                break;
                            }
                            showConfirm(new StringBuffer().append("\u9700\u8981").append(cost).append("\u82af\u7247").toString());
                            return;
                        }
                        // With one slot still empty the popup closes directly, without setSubMode
                        // clearing keys, and the chosen action stays in slot 0 until a second pick
                        // replaces it.
                        screenMode = 2;
                        subMode = 0;
                        return;
                    case 3:
                        {
                            if (activePage == potionPage) {
                                int affordable;
                                // Affordable count is money / unit price, capped at the shop's
                                // stock for that slot; e.g. 250 chips at 60 each allows 4, but a
                                // stock of 2 caps it at 2 and opens the quantity picker. A count
                                // of 1 skips the picker and asks for confirmation of a single
                                // unit; 0 shows a message.
                                if ((affordable = PlayerStats.chips / selectedItem.price) > currentBlock.counts[slotIndex]) {
                                    affordable = currentBlock.counts[slotIndex];
                                }
                                if (affordable > 0) {
                                    if (affordable == 1) {
                                        actionState[3] = 1;
                                        showConfirm(new StringBuffer().append("\u9700\u8981").append(actionState[3] * selectedItem.price)
                                                .append("\u82af\u7247").toString());
                                        break;
                                    }
                                    showQuantity(affordable);
                                    break;
                                }
                                showMessage("\u60a8\u7684\u82af\u7247\u4e0d\u591f");
                                return;
                            }
                            int affordable;
                            if ((affordable = PlayerStats.crystals / selectedItem.crystalPrice) > currentBlock.counts[slotIndex]) {
                                affordable = currentBlock.counts[slotIndex];
                            }
                            if (affordable > 0) {
                                if (affordable == 1) {
                                    actionState[3] = 1;
                                    showConfirm(new StringBuffer().append("\u9700\u8981").append(actionState[3] * selectedItem.crystalPrice)
                                            .append("\u795e\u79d8\u6676\u4f53").toString());
                                    break;
                                }
                                showQuantity(affordable);
                                break;
                            }
                            showMessage("\u60a8\u7684\u795e\u79d8\u6676\u4f53\u4e0d\u591f");
                            return;
                        }
                    case 4:
                        // Selling pays a tenth of the price, worked out on the total after
                        // multiplying: 3 items priced 75 give 225 / 10 = 22 chips.
                        if (currentBlock.counts[slotIndex] == 1) {
                            actionState[3] = 1;
                            showConfirm(new StringBuffer().append("\u51fa\u552e\u4ef7\u683c").append(actionState[3] * selectedItem.price / 10)
                                    .append("\u82af\u7247").toString());
                            return;
                        }
                        showQuantity(currentBlock.counts[slotIndex]);
                        return;
                    case 5:
                        setSubMode(4);
                        return;
                    case 6:
                        showConfirm(new StringBuffer().append("\u771f\u7684\u4e22\u5f03").append(selectedItem.name).append("\u5417?")
                                .toString());
                        return;
                    case 7:
                        // The four listed ids edit the automatic heal percentage; every other item
                        // edits the automatic energy percentage. The picker starts at the stored
                        // value and goes up to 99.
                        if (selectedItem.id != 130 && selectedItem.id != 129 && selectedItem.id != 128 && selectedItem.id != 147) {
                            showPresetQuantity(99, Game.autoEnergyPercent);
                            return;
                        }
                        showPresetQuantity(99, Game.autoHealPercent);
                        return;
                    case 9:
                        // Remembers the source of the move; the next OK on a slot goes to
                        // prepareMoveTarget instead of opening this menu.
                        selectedBlock = currentBlock;
                        selectedIndex = slotIndex;
                        setSubMode(0);
                        return;
                    // Actions 10, 11 and 12 need only slot 0, so closing the popup is enough for
                    // applyAction to run them at the next paint.
                    case 10:
                        setSubMode(0);
                        return;
                    case 11:
                        setSubMode(0);
                        return;
                    case 12:
                        setSubMode(0);
                        return;
                    case 13:
                        {
                            // Feed the item to the active pet
                            animFrames = 20;
                            // The six stat changes are picked by the item's rarity (0 to 3), its
                            // type (1 to 3) and the active pet (0 to 2). Pet 1 gets the largest
                            // hp, pet 2 the largest energy, and higher rarity gives larger
                            // changes. A combination not listed leaves rewardDeltas as the
                            // previous feeding left it.
                            switch (selectedItem.stats.rarity) {
                                case 0:
                                    switch (selectedItem.type) {
                                        case 1:
                                            switch (Game.activePet) {
                                                case 0:
                                                    rewardDeltas[0] = 17;
                                                    rewardDeltas[1] = 26;
                                                    rewardDeltas[2] = 2;
                                                    rewardDeltas[3] = 4;
                                                    rewardDeltas[4] = 1;
                                                    rewardDeltas[5] = 1;
                                                    break;
                                                case 1:
                                                    rewardDeltas[0] = 51;
                                                    rewardDeltas[1] = 17;
                                                    rewardDeltas[2] = 1;
                                                    rewardDeltas[3] = 2;
                                                    rewardDeltas[4] = 2;
                                                    rewardDeltas[5] = 1;
                                                    break;
                                                case 2:
                                                    rewardDeltas[0] = 26;
                                                    rewardDeltas[1] = 51;
                                                    rewardDeltas[2] = 1;
                                                    rewardDeltas[3] = 1;
                                                    rewardDeltas[4] = 1;
                                                    rewardDeltas[5] = 1;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 2:
                                            switch (Game.activePet) {
                                                case 0:
                                                    rewardDeltas[0] = 18;
                                                    rewardDeltas[1] = 28;
                                                    rewardDeltas[2] = 2;
                                                    rewardDeltas[3] = 4;
                                                    rewardDeltas[4] = 1;
                                                    rewardDeltas[5] = 1;
                                                    break;
                                                case 1:
                                                    rewardDeltas[0] = 55;
                                                    rewardDeltas[1] = 18;
                                                    rewardDeltas[2] = 1;
                                                    rewardDeltas[3] = 2;
                                                    rewardDeltas[4] = 2;
                                                    rewardDeltas[5] = 1;
                                                    break;
                                                case 2:
                                                    rewardDeltas[0] = 28;
                                                    rewardDeltas[1] = 55;
                                                    rewardDeltas[2] = 1;
                                                    rewardDeltas[3] = 1;
                                                    rewardDeltas[4] = 1;
                                                    rewardDeltas[5] = 1;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 3:
                                            switch (Game.activePet) {
                                                case 0:
                                                    rewardDeltas[0] = 16;
                                                    rewardDeltas[1] = 24;
                                                    rewardDeltas[2] = 2;
                                                    rewardDeltas[3] = 4;
                                                    rewardDeltas[4] = 1;
                                                    rewardDeltas[5] = 1;
                                                    break;
                                                case 1:
                                                    rewardDeltas[0] = 47;
                                                    rewardDeltas[1] = 16;
                                                    rewardDeltas[2] = 1;
                                                    rewardDeltas[3] = 2;
                                                    rewardDeltas[4] = 2;
                                                    rewardDeltas[5] = 1;
                                                    break;
                                                case 2:
                                                    rewardDeltas[0] = 24;
                                                    rewardDeltas[1] = 47;
                                                    rewardDeltas[2] = 1;
                                                    rewardDeltas[3] = 1;
                                                    rewardDeltas[4] = 1;
                                                    rewardDeltas[5] = 1;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 1:
                                    switch (selectedItem.type) {
                                        case 1:
                                            switch (Game.activePet) {
                                                case 0:
                                                    rewardDeltas[0] = 20;
                                                    rewardDeltas[1] = 32;
                                                    rewardDeltas[2] = 2;
                                                    rewardDeltas[3] = 5;
                                                    rewardDeltas[4] = 1;
                                                    rewardDeltas[5] = 1;
                                                    break;
                                                case 1:
                                                    rewardDeltas[0] = 63;
                                                    rewardDeltas[1] = 20;
                                                    rewardDeltas[2] = 1;
                                                    rewardDeltas[3] = 2;
                                                    rewardDeltas[4] = 2;
                                                    rewardDeltas[5] = 1;
                                                    break;
                                                case 2:
                                                    rewardDeltas[0] = 32;
                                                    rewardDeltas[1] = 63;
                                                    rewardDeltas[2] = 1;
                                                    rewardDeltas[3] = 1;
                                                    rewardDeltas[4] = 1;
                                                    rewardDeltas[5] = 1;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 2:
                                            switch (Game.activePet) {
                                                case 0:
                                                    rewardDeltas[0] = 21;
                                                    rewardDeltas[1] = 34;
                                                    rewardDeltas[2] = 2;
                                                    rewardDeltas[3] = 5;
                                                    rewardDeltas[4] = 1;
                                                    rewardDeltas[5] = 1;
                                                    break;
                                                case 1:
                                                    rewardDeltas[0] = 67;
                                                    rewardDeltas[1] = 21;
                                                    rewardDeltas[2] = 1;
                                                    rewardDeltas[3] = 2;
                                                    rewardDeltas[4] = 2;
                                                    rewardDeltas[5] = 1;
                                                    break;
                                                case 2:
                                                    rewardDeltas[0] = 34;
                                                    rewardDeltas[1] = 67;
                                                    rewardDeltas[2] = 1;
                                                    rewardDeltas[3] = 1;
                                                    rewardDeltas[4] = 1;
                                                    rewardDeltas[5] = 1;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 3:
                                            switch (Game.activePet) {
                                                case 0:
                                                    rewardDeltas[0] = 19;
                                                    rewardDeltas[1] = 30;
                                                    rewardDeltas[2] = 2;
                                                    rewardDeltas[3] = 5;
                                                    rewardDeltas[4] = 1;
                                                    rewardDeltas[5] = 1;
                                                    break;
                                                case 1:
                                                    rewardDeltas[0] = 59;
                                                    rewardDeltas[1] = 19;
                                                    rewardDeltas[2] = 1;
                                                    rewardDeltas[3] = 2;
                                                    rewardDeltas[4] = 2;
                                                    rewardDeltas[5] = 1;
                                                    break;
                                                case 2:
                                                    rewardDeltas[0] = 30;
                                                    rewardDeltas[1] = 59;
                                                    rewardDeltas[2] = 1;
                                                    rewardDeltas[3] = 1;
                                                    rewardDeltas[4] = 1;
                                                    rewardDeltas[5] = 1;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 2:
                                    switch (selectedItem.type) {
                                        case 1:
                                            switch (Game.activePet) {
                                                case 0:
                                                    rewardDeltas[0] = 24;
                                                    rewardDeltas[1] = 38;
                                                    rewardDeltas[2] = 3;
                                                    rewardDeltas[3] = 6;
                                                    rewardDeltas[4] = 1;
                                                    rewardDeltas[5] = 1;
                                                    break;
                                                case 1:
                                                    rewardDeltas[0] = 75;
                                                    rewardDeltas[1] = 24;
                                                    rewardDeltas[2] = 1;
                                                    rewardDeltas[3] = 3;
                                                    rewardDeltas[4] = 3;
                                                    rewardDeltas[5] = 1;
                                                    break;
                                                case 2:
                                                    rewardDeltas[0] = 38;
                                                    rewardDeltas[1] = 75;
                                                    rewardDeltas[2] = 1;
                                                    rewardDeltas[3] = 1;
                                                    rewardDeltas[4] = 1;
                                                    rewardDeltas[5] = 1;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 2:
                                            switch (Game.activePet) {
                                                case 0:
                                                    rewardDeltas[0] = 26;
                                                    rewardDeltas[1] = 40;
                                                    rewardDeltas[2] = 3;
                                                    rewardDeltas[3] = 6;
                                                    rewardDeltas[4] = 1;
                                                    rewardDeltas[5] = 1;
                                                    break;
                                                case 1:
                                                    rewardDeltas[0] = 79;
                                                    rewardDeltas[1] = 26;
                                                    rewardDeltas[2] = 1;
                                                    rewardDeltas[3] = 3;
                                                    rewardDeltas[4] = 3;
                                                    rewardDeltas[5] = 1;
                                                    break;
                                                case 2:
                                                    rewardDeltas[0] = 40;
                                                    rewardDeltas[1] = 79;
                                                    rewardDeltas[2] = 1;
                                                    rewardDeltas[3] = 1;
                                                    rewardDeltas[4] = 1;
                                                    rewardDeltas[5] = 1;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 3:
                                            switch (Game.activePet) {
                                                case 0:
                                                    rewardDeltas[0] = 22;
                                                    rewardDeltas[1] = 36;
                                                    rewardDeltas[2] = 3;
                                                    rewardDeltas[3] = 6;
                                                    rewardDeltas[4] = 1;
                                                    rewardDeltas[5] = 1;
                                                    break;
                                                case 1:
                                                    rewardDeltas[0] = 71;
                                                    rewardDeltas[1] = 22;
                                                    rewardDeltas[2] = 1;
                                                    rewardDeltas[3] = 3;
                                                    rewardDeltas[4] = 3;
                                                    rewardDeltas[5] = 1;
                                                    break;
                                                case 2:
                                                    rewardDeltas[0] = 36;
                                                    rewardDeltas[1] = 71;
                                                    rewardDeltas[2] = 1;
                                                    rewardDeltas[3] = 1;
                                                    rewardDeltas[4] = 1;
                                                    rewardDeltas[5] = 1;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 3:
                                    switch (selectedItem.type) {
                                        case 1:
                                            switch (Game.activePet) {
                                                case 0:
                                                    rewardDeltas[0] = 30;
                                                    rewardDeltas[1] = 44;
                                                    rewardDeltas[2] = 4;
                                                    rewardDeltas[3] = 7;
                                                    rewardDeltas[4] = 2;
                                                    rewardDeltas[5] = 2;
                                                    break;
                                                case 1:
                                                    rewardDeltas[0] = 89;
                                                    rewardDeltas[1] = 30;
                                                    rewardDeltas[2] = 2;
                                                    rewardDeltas[3] = 4;
                                                    rewardDeltas[4] = 4;
                                                    rewardDeltas[5] = 2;
                                                    break;
                                                case 2:
                                                    rewardDeltas[0] = 44;
                                                    rewardDeltas[1] = 89;
                                                    rewardDeltas[2] = 2;
                                                    rewardDeltas[3] = 2;
                                                    rewardDeltas[4] = 2;
                                                    rewardDeltas[5] = 2;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 2:
                                            switch (Game.activePet) {
                                                case 0:
                                                    rewardDeltas[0] = 32;
                                                    rewardDeltas[1] = 46;
                                                    rewardDeltas[2] = 4;
                                                    rewardDeltas[3] = 8;
                                                    rewardDeltas[4] = 2;
                                                    rewardDeltas[5] = 2;
                                                    break;
                                                case 1:
                                                    rewardDeltas[0] = 94;
                                                    rewardDeltas[1] = 32;
                                                    rewardDeltas[2] = 2;
                                                    rewardDeltas[3] = 4;
                                                    rewardDeltas[4] = 4;
                                                    rewardDeltas[5] = 2;
                                                    break;
                                                case 2:
                                                    rewardDeltas[0] = 46;
                                                    rewardDeltas[1] = 94;
                                                    rewardDeltas[2] = 2;
                                                    rewardDeltas[3] = 2;
                                                    rewardDeltas[4] = 2;
                                                    rewardDeltas[5] = 2;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 3:
                                            switch (Game.activePet) {
                                                case 0:
                                                    rewardDeltas[0] = 28;
                                                    rewardDeltas[1] = 42;
                                                    rewardDeltas[2] = 4;
                                                    rewardDeltas[3] = 7;
                                                    rewardDeltas[4] = 2;
                                                    rewardDeltas[5] = 2;
                                                    break;
                                                case 1:
                                                    rewardDeltas[0] = 84;
                                                    rewardDeltas[1] = 28;
                                                    rewardDeltas[2] = 2;
                                                    rewardDeltas[3] = 4;
                                                    rewardDeltas[4] = 4;
                                                    rewardDeltas[5] = 2;
                                                    break;
                                                case 2:
                                                    rewardDeltas[0] = 42;
                                                    rewardDeltas[1] = 84;
                                                    rewardDeltas[2] = 2;
                                                    rewardDeltas[3] = 2;
                                                    rewardDeltas[4] = 2;
                                                    rewardDeltas[5] = 2;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // growth: level, experience, experience needed for the next level
                            int[] growth;
                            // A pet below level 3 gains 3 experience. On reaching growth[2] it
                            // also gains a quarter of each current stat (>> 2), e.g. 120 hp adds
                            // 30, and levels up, keeping the leftover experience. Reaching level 3
                            // unlocks achievement 12, unlocks 13 when all three pet slots hold a
                            // level-3 pet, and fills the bar.
                            if (Game.activePet != -1 && (growth = petPage.blocks[Game.activePet].items[0].growth)[0] < 3) {
                                growth[1] += 3;
                                if (growth[1] >= growth[2]) {
                                    rewardDeltas[0] += Game.gameMenu.petPage.blocks[Game.activePet].items[0].stats.hp >> 2;
                                    rewardDeltas[1] += Game.gameMenu.petPage.blocks[Game.activePet].items[0].stats.energy >> 2;
                                    rewardDeltas[2] += Game.gameMenu.petPage.blocks[Game.activePet].items[0].stats.defense >> 2;
                                    rewardDeltas[3] += Game.gameMenu.petPage.blocks[Game.activePet].items[0].stats.crit >> 2;
                                    rewardDeltas[4] += Game.gameMenu.petPage.blocks[Game.activePet].items[0].stats.hit >> 2;
                                    rewardDeltas[5] += Game.gameMenu.petPage.blocks[Game.activePet].items[0].stats.dodge >> 2;
                                    growth[1] -= growth[2];
                                    growth[0]++;
                                    if (growth[0] == 3) {
                                        if (!Game.achievements[12]) {
                                            Game.unlockAchievement((byte) 12);
                                        }
                                        if (!Game.achievements[13]) {
                                            boolean allMaxed = true;
                                            for (int pet = 0; pet < 3; pet++) {
                                                if (petPage.blocks[pet].items[0] == null || petPage.blocks[pet].items[0].growth[0] != 3) {
                                                    allMaxed = false;
                                                }
                                            }
                                            if (allMaxed) {
                                                Game.unlockAchievement((byte) 13);
                                            }
                                        }
                                        growth[1] = growth[2];
                                    }
                                }
                            }
                            // One unit is consumed at once, while the stat changes are added only
                            // when the pet tab's animation ends.
                            currentBlock.take(slotIndex, 1);
                            setSubMode(0);
                            break;
                        }
                    case 14:
                        // The chosen pet is the pet block under the cursor.
                        actionState[1] = blockSlot;
                        setSubMode(0);
                        return;
                    default:
                        break;
                }
                return;
            }
            // Back closes the menu; slot 0 has not been set, so no action is pending.
            if (this.input.isPressed(GameCanvas.backKeys)) {
                setSubMode(0);
            }
        }
    }

    /**
     * Shows the question with Yes on the left and No on the right. OK writes the answer (1 yes, 0
     * no) into actionState[2], which makes waiting actions ready; every such action changes
     * nothing unless the answer is 1. Back cancels the whole action.
     */
    private void drawConfirm(Graphics graphics) {
        graphics.setColor(13552844);
        graphics.fillRect(61, 133, 118, 54);
        graphics.setColor(2367524);
        graphics.fillRect(64, 134, 112, 52);
        Game.drawText(graphics, dialogText, 70, 138, 100, 1, GameCanvas.font, 16777215);
        int markerX;
        if (confirmSelection == 0) {
            markerX = 158;
        } else {
            markerX = 83;
        }
        shiWordImage.draw(graphics, 83, 170, 3);
        fouWordImage.draw(graphics, 158, 170, 3);
        drawCursor(graphics, markerX, 170);
        // Left chooses Yes and right chooses No; the cursor sits over the chosen label.
        if (input.isPressed(GameCanvas.leftKeys)) {
            confirmSelection = 1;
            pressCounts[1] = 0;
            return;
        }
        if (input.isPressed(GameCanvas.rightKeys)) {
            confirmSelection = 0;
            pressCounts[1] = 0;
            return;
        }
        if (input.isPressed(GameCanvas.okKeys)) {
            actionState[2] = confirmSelection;
            if (confirmSelection == 0) {
                // Declining also empties the forge slots so a new pair must be picked.
                fusionItems = new Item[2];
            }
            confirmSelection = 0;
            pressCounts[1] = 0;
            Game.keyTimers[1] = 0;
            setSubMode(0);
            return;
        }
        if (input.isPressed(GameCanvas.backKeys)) {
            fusionItems = new Item[2];
            confirmSelection = 0;
            setSubMode(0);
            clearAction();
            pressCounts[1] = 0;
            Game.keyTimers[1] = 0;
        }
    }

    private void drawItemInfo(Graphics graphics) {
        int lineY = 55;
        drawPanel(graphics);
        graphics.setColor(16777215);
        lineY += 10;
        graphics.drawString(new StringBuffer().append(selectedItem.name).append(":").toString(), 46, 65, 20);
        // The three listed ids show only their name and description.
        if (selectedItem.id != 150 && selectedItem.id != 149 && selectedItem.id != 151) {
            if (selectedItem.stats != null) {
                lineY += 20;
                graphics.drawString(new StringBuffer().append("\u9700\u6c42\u7b49\u7ea7: ").append(selectedItem.stats.requiredLevel)
                        .toString(), 46, 85, 20);
            }
            lineY += 20;
            if (selectedItem.type == 0) {
                String skill = null;
                switch (selectedItem.id) {
                    case 124:
                        skill = "\u6d41\u661f\u843d";
                        break;
                    case 125:
                        skill = "\u81f4\u6b7b\u6253\u51fb";
                        break;
                    case 126:
                        skill = "\u77ac\u6740\u65a9";
                        break;
                    case 127:
                        skill = "\u6b7b\u4ea1\u4e4b\u75d5";
                        break;
                    default:
                        break;
                }
                graphics.drawString(new StringBuffer().append("\u5fc5\u6740\u6280: ").append(skill).toString(), 46, lineY, 20);
                lineY += 20;
            }
            // A crystal price of -1 means the value is shown in chips; otherwise it is shown in
            // crystals.
            if (selectedItem.crystalPrice == -1) {
                graphics.drawString(new StringBuffer().append("\u4ef7\u503c: ").append(selectedItem.price).append(" \u82af\u7247")
                        .toString(), 46, lineY, 20);
            } else {
                graphics.drawString(new StringBuffer().append("\u4ef7\u503c: ").append(selectedItem.crystalPrice)
                        .append(" \u795e\u79d8\u6676\u4f53").toString(), 46, lineY, 20);
            }
        }
        // The description starts 22 px below the last line and gets the rest of the space to y
        // 255; e.g. a weapon with stats reaches 125 for the value line, so the description starts
        // at 147 with 108 px.
        lineY += 22;
        input.canvas.drawTextListCentered(graphics, infoLines, 51, lineY, 255 - lineY, 16777215);
        if (input.isPressed(GameCanvas.backKeys)) {
            input.canvas.listScroll = 0;
            setSubMode(0);
        }
    }

    /**
     * Shows infoText and, once more than 7 frames have passed and any key is down, closes it and
     * clears the pending action, so an action whose popup ended in a message, such as a buy
     * without money, does not run.
     */
    private void drawMessage(Graphics graphics) {
        graphics.setColor(13552844);
        graphics.fillRect(61, 133, 118, 54);
        graphics.setColor(2367524);
        graphics.fillRect(64, 134, 112, 52);
        Game.drawText(graphics, infoText, 70, 143, 100, 2, GameCanvas.font, 16777215);
        if (++waitTimer > 7 && input.canvas.keyState != 0) {
            Game.keyTimers[2] = 0;
            setSubMode(0);
            waitTimer = 0;
            clearAction();
        }
    }

    /**
     * Lets the player pick a number from 1 to maxQuantity; up raises it and down lowers it, each
     * wrapping at the ends. OK stores the number in actionState[3] and either asks for
     * confirmation (buy, sell) or closes so the action runs.
     */
    private void drawQuantity(Graphics graphics) {
        int boxX = currentBlock.originX + 90;
        int boxY = currentBlock.originY + 30;
        int bounce;
        // frameCounter % 7 folded at 3 gives 0, 1, 2, 3, 2, 1, 0, so both arrows move out and back
        // by up to 3 px.
        if ((bounce = Game.frameCounter % 7) > 3) {
            bounce = 6 - bounce;
        }
        graphics.setColor(13552844);
        graphics.fillRect(boxX - 17, boxY - 9, 34, 18);
        graphics.setColor(2367524);
        graphics.fillRect(boxX - 16, boxY - 8, 32, 16);
        countArrowImage.draw(graphics, boxX - 6, boxY - 25 - bounce, 20);
        countArrowImage.drawRegion(graphics, boxX - 6, boxY - 14 + 25 + bounce, 0, 0, 12, 14, 3);
        Game.drawNumber(graphics, moneyNumberImages, quantity, boxX + 10, boxY - 6, false);
        // For the auto-use setting a prompt box is drawn over the middle of the screen as well.
        if (actionState[0] == 7) {
            graphics.setColor(13552844);
            graphics.fillRect(61, 133, 118, 54);
            graphics.setColor(2367524);
            graphics.fillRect(64, 134, 112, 52);
            Game.drawText(graphics,
                    "\u8bf7\u8bbe\u7f6e\u81ea\u52a8\u4f7f\u7528\u836f\u54c1\u7684\u6700\u4f4e\u8840\u91cf\u767e\u5206\u6bd4",
                    70, 143, 100, 1, GameCanvas.font, 16777215);
        }
        if (input.isPressed(GameCanvas.scrollDownKeys)) {
            if (--quantity < 1) {
                quantity = maxQuantity;
                return;
            }
        } else if (input.isPressed(GameCanvas.scrollUpKeys)) {
            if (++quantity > maxQuantity) {
                quantity = 1;
                return;
            }
        } else {
            if (input.isPressed(GameCanvas.okKeys)) {
                actionState[3] = (short) quantity;
                quantity = 1;
                if (actionState[0] == 4) {
                    // Sale total is shown with the same rounding as applyAction uses, e.g. 4 at
                    // price 30 gives 12 chips.
                    showConfirm(new StringBuffer().append("\u51fa\u552e\u4ef7\u683c").append(actionState[3] * selectedItem.price / 10)
                            .append("\u82af\u7247").toString());
                    return;
                }
                if (actionState[0] == 3) {
                    if (activePage == potionPage) {
                        // Buy total is quantity times unit price, e.g. 3 at 60 chips is 180.
                        showConfirm(new StringBuffer().append("\u5171\u9700\u8981").append(actionState[3] * selectedItem.price)
                                .append("\u82af\u7247").toString());
                        return;
                    }
                    showConfirm(new StringBuffer().append("\u5171\u9700\u8981").append(actionState[3] * selectedItem.crystalPrice)
                            .append("\u795e\u79d8\u6676\u4f53").toString());
                    return;
                }
                // Actions 7 and 9 do not need confirmation, so closing here lets applyAction run
                // them next frame.
                setSubMode(0);
                return;
            }
            if (input.isPressed(GameCanvas.backKeys)) {
                quantity = 1;
                setSubMode(0);
                clearAction();
            }
        }
    }

    // Fills in the move target when an item is being moved
    private boolean prepareMoveTarget() {
        // Called on OK in a grid: when a move is pending it fills the target kind and count and
        // returns true so no menu opens. On a slot holding the same item the count is the free
        // stack room, capped at the source count, e.g. maxStack 99, target 90 and source 20 moves
        // 9. A different item gives a swap (kind 1), and an empty slot moves the whole stack of 1
        // or opens the quantity picker.
        if (actionState[0] == 9) {
            if (selectedItem != null) {
                if (selectedItem.id == selectedBlock.items[selectedIndex].id) {
                    actionState[3] = (short) (selectedItem.maxStack - currentBlock.counts[slotIndex]);
                    if (selectedBlock.counts[selectedIndex] <= actionState[3]) {
                        actionState[3] = selectedBlock.counts[selectedIndex];
                    }
                    actionState[1] = 0;
                } else {
                    actionState[1] = 1;
                    actionState[3] = 0;
                }
            } else {
                if (selectedBlock.counts[selectedIndex] == 1) {
                    actionState[3] = 1;
                } else {
                    showQuantity(selectedBlock.counts[selectedIndex]);
                }
                actionState[1] = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * Grid navigation shared by every item screen, used only while no popup is open. OK finishes a
     * pending move or opens the action menu for a filled slot. Back cancels a pending move first,
     * and otherwise removes focus and, outside the main tabs, leaves the menu. Arrows move within
     * the block and cross into a neighbour block at its edges.
     */
    private void handleGridInput() {
        if (subMode != 0) {
            return;
        }
        if (input.isPressed(GameCanvas.okKeys)) {
            if (prepareMoveTarget()) {
                return;
            }
            if (selectedItem != null) {
                setSubMode(1);
                return;
            }
        } else {
            if (input.isPressed(GameCanvas.backKeys)) {
                if (actionState[0] == 9) {
                    clearAction();
                    return;
                }
                if (screenMode != 0) {
                    exitRequested = true;
                }
                itemListActive = false;
                pageIndex = 0;
                blockSlot = 0;
                slotIndex = 0;
                pressCounts[0] = 0;
                Game.keyTimers[0] = 0;
                currentBlock.scrollRow = 0;
                return;
            }
            if (input.isPressed(GameCanvas.scrollUpKeys)) {
                pressCounts[0] = 0;
                Game.keyTimers[0] = 0;
                // blockIndex is the row from before the key, so the top row moves to the block
                // above, and the list scrolls when the cursor leaves the top visible row while
                // scrolled.
                if (blockIndex <= 0) {
                    moveToBlock(currentBlock.neighbors[0]);
                    return;
                }
                slotIndex -= currentBlock.columns;
                if (blockIndex - currentBlock.scrollRow == 0 && currentBlock.scrollRow > 0) {
                    currentBlock.scrollRow--;
                    return;
                }
            } else if (input.isPressed(GameCanvas.scrollDownKeys)) {
                pressCounts[0] = 0;
                Game.keyTimers[0] = 0;
                // From the last row the cursor moves to the block below. Otherwise it moves one
                // row down and is clamped to the last slot when that row is shorter, e.g. 20 slots
                // in rows of 6 move slot 15 to 19.
                if (blockIndex >= currentBlock.rows - 1) {
                    moveToBlock(currentBlock.neighbors[1]);
                    return;
                }
                slotIndex += currentBlock.columns;
                if (slotIndex > currentBlock.capacity - 1) {
                    slotIndex = (short) (currentBlock.capacity - 1);
                }
                if (blockIndex - currentBlock.scrollRow == currentPage.visibleRows - 1 && currentBlock.scrollRow < currentBlock.maxScroll) {
                    currentBlock.scrollRow++;
                    return;
                }
            } else {
                if (input.isPressed(GameCanvas.leftKeys)) {
                    pressCounts[0] = 0;
                    Game.keyTimers[0] = 0;
                    if (blockOffset > 0) {
                        slotIndex--;
                        return;
                    }
                    moveToBlock(currentBlock.neighbors[2]);
                    return;
                }
                if (input.isPressed(GameCanvas.rightKeys)) {
                    pressCounts[0] = 0;
                    Game.keyTimers[0] = 0;
                    // The last row may hold fewer slots (lastRowColumns), so right moves to the
                    // neighbour block after the last filled column.
                    byte rowLength = blockIndex == currentBlock.rows - 1 ? currentBlock.lastRowColumns : currentBlock.columns;
                    if (blockOffset < rowLength - 1) {
                        slotIndex++;
                        return;
                    }
                    moveToBlock(currentBlock.neighbors[3]);
                }
            }
        }
    }

    // Runs the chosen action once all its state slots are filled
    private void applyAction() {
        // Performs the action named in actionState[0] once isActionReady sees every needed slot
        // filled, then clears the state so each action runs once. Actions that only show
        // something, such as 5, have no case and are just cleared.
        if (!isActionReady(actionState[0])) {
            return;
        }
        switch (actionState[0]) {
            case 0:
                currentBlock.use(slotIndex);
                break;
            case 1:
                // The item trades places with the equipped one, so the old equipment lands in the
                // bag slot; the weapon style then follows whether the new item is ranged.
                if (PlayerStats.level >= selectedItem.stats.requiredLevel) {
                    swapSlots(currentBlock, slotIndex, equipPage.blocks[actionState[1]], 0);
                    PlayerStats.refresh(Game.player);
                    if (selectedItem.ranged) {
                        Game.setWeaponStyle(1);
                        break;
                    }
                    Game.setWeaponStyle(0);
                    break;
                }
                showMessage(new StringBuffer().append("\u9700\u8981").append(selectedItem.stats.requiredLevel)
                        .append("\u7ea7\u624d\u80fd\u88c5\u5907").toString());
                break;
            case 2:
            case 8:
                if (actionState[2] == 1) {
                    int bonus = 0;
                    // Material ids 140 to 144 give a bonus of 1 to 5.
                    switch (fusionItems[1].id) {
                        case 140:
                            bonus = 1;
                            break;
                        case 141:
                            bonus = 2;
                            break;
                        case 142:
                            bonus = 3;
                            break;
                        case 143:
                            bonus = 4;
                            break;
                        case 144:
                            bonus = 5;
                            break;
                        default:
                            break;
                    }
                    if (fusionItems[0].id != 137 && fusionItems[0].id != 136 && fusionItems[0].id != 138 && fusionItems[0].id != 139) {
                        // Upgrade attempt
                        int cost = (fusionItems[0].stats.forgeLevel + 1) * 100;
                        PlayerStats.chips -= cost;
                        currentPage.removeItems(fusionItems[1].id, 1);
                        Game.gameMenu.taskData.updateItemCount(fusionItems[1].id, -1, false);
                        // Chance is (10 - level) * 10 * bonus / divisor, with divisor the level
                        // rounded down to an even number and at least 1, capped at 100; e.g. level
                        // 4 with bonus 2 gives 60 * 2 / 4 = 30. The cost and the material are
                        // spent whether or not the upgrade succeeds.
                        int baseChance = (10 - fusionItems[0].stats.forgeLevel) * 10;
                        int divisor;
                        if ((divisor = fusionItems[0].stats.forgeLevel / 2 * 2) == 0) {
                            divisor = 1;
                        }
                        int chance;
                        if ((chance = baseChance * bonus / divisor) > 100) {
                            chance = 100;
                        }
                        if (Game.randomInt(0, 99) < chance) {
                            Game.upgradeItem(fusionItems[0]);
                            showMessage("\u5347\u7ea7\u6210\u529f");
                        } else {
                            showMessage("\u5347\u7ea7\u5931\u8d25");
                        }
                    } else {
                        // Crafting
                        // Crafting always costs 100 chips, the amount quoted in the confirmation,
                        // and consumes both inputs before the new item is added to the bag.
                        PlayerStats.chips -= 100;
                        currentPage.removeItems(fusionItems[0].id, 1);
                        currentPage.removeItems(fusionItems[1].id, 1);
                        Game.gameMenu.taskData.updateItemCount(fusionItems[0].id, -1, false);
                        Game.gameMenu.taskData.updateItemCount(fusionItems[1].id, -1, false);
                        Item crafted = Game.craftItem(fusionItems[0].id, fusionItems[1].id);
                        bagPage.addItem(crafted);
                        Game.gameMenu.taskData.updateItemCount(crafted.id, 1, false);
                        showMessage("\u5236\u9020\u6210\u529f");
                    }
                    fusionItems = new Item[2];
                }
                break;
            case 3:
                if (actionState[2] == 1) {
                    // The buy is refused only when the bag has no free slot and its existing
                    // stacks have less room than the quantity.
                    if (!bagPage.hasFreeSlot() && bagPage.roomFor(selectedItem.id) < actionState[3]) {
                        showMessage("\u80cc\u5305\u680f\u4f4d\u4e0d\u8db3");
                    } else {
                        bagPage.addItems(selectedItem, actionState[3]);
                        activePage.blocks[0].take(slotIndex, actionState[3]);
                        if (activePage == potionPage) {
                            PlayerStats.chips -= actionState[3] * selectedItem.price;
                        } else {
                            PlayerStats.crystals -= actionState[3] * selectedItem.crystalPrice;
                        }
                        Game.gameMenu.taskData.updateItemCount(selectedItem.id, actionState[3], false);
                    }
                }
                break;
            case 4:
                if (actionState[2] == 1) {
                    currentBlock.take(slotIndex, actionState[3]);
                    PlayerStats.chips += actionState[3] * selectedItem.price / 10;
                    Game.gameMenu.taskData.updateItemCount(selectedItem.id, -actionState[3], false);
                }
                break;
            case 6:
                if (actionState[2] == 1) {
                    currentBlock.discard(slotIndex);
                }
                break;
            case 7:
                if (selectedItem.id != 130 && selectedItem.id != 129 && selectedItem.id != 128 && selectedItem.id != 147) {
                    Game.autoEnergyPercent = (byte) actionState[3];
                    break;
                }
                Game.autoHealPercent = (byte) actionState[3];
                break;
            case 9:
                // Kind 0 puts the chosen count into the target and takes it from the source; kind
                // 1 swaps the two slots.
                if (actionState[1] == 0) {
                    currentBlock.put(slotIndex, selectedBlock.items[selectedIndex], actionState[3]);
                    selectedBlock.take(selectedIndex, actionState[3]);
                    break;
                }
                swapSlots(currentBlock, slotIndex, selectedBlock, selectedIndex);
                break;
            case 10:
                // Unequipping works only if the bag accepts the item; the stats are refreshed
                // after the slot is emptied.
                if (bagPage.addItem(selectedItem)) {
                    currentBlock.removeSlot(slotIndex);
                    PlayerStats.refresh(Game.player);
                    break;
                }
                showMessage("\u80cc\u5305\u680f\u4f4d\u4e0d\u8db3");
                break;
            case 11:
                {
                    int stored;
                    // addItems reports how many fitted, so a full stack may be stored only in part
                    // and the rest stays in the bag; the task item count drops by the amount
                    // stored.
                    if ((stored = warehousePage.addItems(selectedItem, currentBlock.counts[slotIndex])) > 0) {
                        currentBlock.take(slotIndex, stored);
                        Game.gameMenu.taskData.updateItemCount(selectedItem.id, -stored, false);
                        break;
                    }
                    showMessage("\u4ed3\u5e93\u680f\u4f4d\u4e0d\u8db3");
                    break;
                }
            case 12:
                {
                    int taken;
                    // Same partial rule in the other direction, from warehouse to bag.
                    if ((taken = bagPage.addItems(selectedItem, currentBlock.counts[slotIndex])) > 0) {
                        currentBlock.take(slotIndex, taken);
                        Game.gameMenu.taskData.updateItemCount(selectedItem.id, taken, false);
                        break;
                    }
                    showMessage("\u80cc\u5305\u680f\u4f4d\u4e0d\u8db3");
                    break;
                }
            case 14:
                // actionState[1] holds the pet block index chosen in the action menu; the preview
                // switches to that pet's animation.
                Game.setActivePet((byte) actionState[1]);
                if (Game.activePet != -1) {
                    petSprite.setFrame(Game.activePet + 2);
                }
                PlayerStats.refresh(Game.player);
                break;
            case 16:
                if (actionState[2] == 1) {
                    // After abandoning, focus returns to the tasks tab; if the cursor is past the
                    // end of the shorter list it moves to the last task, and with no tasks left
                    // the tab is reopened without focus.
                    this.taskData.abandonTask(questSubIndex);
                    openScreen(0);
                    itemListActive = true;
                    cursorRow = 3;
                    if (questSubIndex >= SaveData.taskCount(1)) {
                        if (SaveData.taskCount(1) != 0) {
                            questSubIndex = (byte) (SaveData.taskCount(1) - 1);
                        } else {
                            openScreen(0);
                            cursorRow = 3;
                        }
                    }
                }
                break;
            default:
                break;
        }
        clearAction();
    }

    /**
     * actionKeyMap lists for each action the actionState slots that must not be -1, e.g. action 9
     * needs slots 0, 1 and 3 (action, target kind, count) and action 3 needs 0, 3 and 2 (action,
     * quantity, answer). -1 in slot 0 means no action.
     */
    private boolean isActionReady(short action) {
        if (action == -1) {
            return false;
        }
        for (int i = 0; i < actionKeyMap[action].length; i++) {
            if (actionState[actionKeyMap[action][i]] == -1) {
                return false;
            }
        }
        return true;
    }

    private void clearAction() {
        for (int i = 0; i < actionState.length; i++) {
            actionState[i] = -1;
        }
    }

    /**
     * Thumb position is top + (bottom - top) * scrollRow / maxScroll, e.g. 56 * 1 / 2 = 28 px
     * down; with a maxScroll of 0 it stays at the top so no division by zero occurs.
     */
    private int scrollThumbY(int top, int bottom, ItemSlots block) {
        short maxScroll;
        if ((maxScroll = pages[pageIndex].blocks[blockSlot].maxScroll) == 0) {
            return top;
        }
        return (bottom - top) * block.scrollRow / maxScroll + top;
    }

    /**
     * Moves the cursor to the {page, block} target at slot 0 with the old block scrolled back to
     * the top. A page of -1 blocks the move, and during a move action only blocks on the same page
     * are allowed.
     */
    private void moveToBlock(byte[] target) {
        if (target[0] != -1 && (actionState[0] != 9 || actionState[0] == 9 && pageIndex == target[0])) {
            pageIndex = target[0];
            blockSlot = target[1];
            slotIndex = 0;
            pressCounts[0] = 0;
            currentBlock.scrollRow = 0;
        }
    }

    public final Item getEquipped(int slot) {
        return equipPage.blocks[slot].items[0];
    }

    /**
     * Exchanges two slots' items and counts and keeps each block's occupied-slot count right. The
     * difference is 1 when only the first slot was filled, -1 when only the second was, and 0
     * otherwise; e.g. moving into an empty slot lowers the first block's count by 1 and raises the
     * second's by 1.
     */
    public static void swapSlots(ItemSlots first, int firstIndex, ItemSlots second, int secondIndex) {
        int occupiedDelta = (first.items[firstIndex] == null ? 0 : 1) - (second.items[secondIndex] == null ? 0 : 1);
        Item item = first.items[firstIndex];
        short count = first.counts[firstIndex];
        first.items[firstIndex] = second.items[secondIndex];
        first.counts[firstIndex] = second.counts[secondIndex];
        first.itemCount -= occupiedDelta;
        second.items[secondIndex] = item;
        second.counts[secondIndex] = count;
        second.itemCount += occupiedDelta;
    }

    private void showConfirm(String dialogText) {
        this.dialogText = dialogText;
        setSubMode(3);
    }

    public final void showMessage(String infoText) {
        this.infoText = infoText;
        setSubMode(5);
    }

    /**
     * Numbers above 99 are cut to 99; the starting value is whatever quantity already holds, 1
     * unless showPresetQuantity set it.
     */
    private void showQuantity(int maxQuantity) {
        this.maxQuantity = maxQuantity;
        if (this.maxQuantity > 99) {
            this.maxQuantity = 99;
        }
        setSubMode(6);
    }

    private void showPresetQuantity(int maxQuantity, int quantity) {
        this.quantity = quantity;
        showQuantity(maxQuantity);
    }

    /**
     * Loads every menu image and builds the two preview sprites; it must run before paint, and the
     * player preview takes the shadow animation when the current map's type is 2.
     */
    public final void loadImages() {
        button1Image = Game.loadImage("pbutton1.png");
        this.button2Image = Game.loadImage("pbutton2.png");
        infoFaceImage = Game.loadImage("pinfoface.png");
        lifeFrameImage = Game.loadImage("pinfolifeframe.png");
        lifeBarImage = Game.loadImage("pinfolifebar.png");
        manaBarImage = Game.loadImage("pinfomanabar.png");
        wordBarImage = Game.loadImage("pwordbar.png");
        selectImage = Game.loadImage("pselect.png");
        back1Image = Game.loadImage("pback1.png");
        back2Image = Game.loadImage("pback2.png");
        rectImage = Game.loadImage("prect.png");
        money1Image = Game.loadImage("pmoney1.png");
        money2Image = Game.loadImage("pmoney2.png");
        spriteBackImage = Game.loadImage("pspriteback.png");
        spriteOther1Image = Game.loadImage("pspriteother1.png");
        spriteOther2Image = Game.loadImage("pspriteother2.png");
        petLevelImage = Game.loadImage("ppetlv.png");
        countArrowImage = Game.loadImage("pcountarrow.png");
        arrowUpImage = Game.loadImage("parrowup.png");
        arrowDownImage = Game.loadImage("parrowdown.png");
        successFrameImage = Game.loadImage("psuccessframe.png");
        successBarImage = Game.loadImage("psuccessbar.png");
        statusWordImage = Game.loadImage("pwordzhuangtai.png");
        bagWordImage = Game.loadImage("pwordbeibao.png");
        petWordImage = Game.loadImage("pwordchongwu.png");
        achievementWordImage = Game.loadImage("pwordchengjiu.png");
        taskWordImage = Game.loadImage("pwordrenwu.png");
        hpWordImage = Game.loadImage("pwordhp.png");
        enWordImage = Game.loadImage("pworden.png");
        meleeWordImage = Game.loadImage("pwordgedou.png");
        shootingWordImage = Game.loadImage("pwordsheji.png");
        defenseWordImage = Game.loadImage("pwordfangyu.png");
        hitWordImage = Game.loadImage("pwordmingzhong.png");
        evasionWordImage = Game.loadImage("pwordshanbi.png");
        critWordImage = Game.loadImage("pwordbaoji.png");
        petHpWordImage = Game.loadImage("pwordpetshengming.png");
        petEnergyWordImage = Game.loadImage("pwordpetnengliang.png");
        petDefenseWordImage = Game.loadImage("pwordpetfangyu.png");
        petCritWordImage = Game.loadImage("pwordpetbaoji.png");
        petHitWordImage = Game.loadImage("pwordpetmingzhong.png");
        petEvasionWordImage = Game.loadImage("pwordpetshanbi.png");
        petMeleeWordImage = Game.loadImage("pwordpetgedou.png");
        petShootingWordImage = Game.loadImage("pwordpetsheji.png");
        // Fifteen icons cover action ids 0 to 14, which are all the ids that appear in action
        // lists.
        menuIcons = new Sprite[15];
        for (int i = 0; i < menuIcons.length; i++) {
            menuIcons[i] = Game.loadImage(new StringBuffer().append("pwordmenu").append(i).append(".png").toString());
        }
        shiWordImage = Game.loadImage("wordshi.png");
        fouWordImage = Game.loadImage("wordfou.png");
        completionWordImage = Game.loadImage("pwordwanchengdu.png");
        downNumberImages = new Sprite[10];
        for (int i = 0; i < downNumberImages.length; i++) {
            downNumberImages[i] = Game.loadImage(new StringBuffer().append("pnumberinfodown").append(i).append(".png").toString());
        }
        levelNumberImages = new Sprite[10];
        for (int i = 0; i < levelNumberImages.length; i++) {
            levelNumberImages[i] = Game.loadImage(new StringBuffer().append("pnumberinfolv").append(i).append(".png").toString());
        }
        moneyNumberImages = new Sprite[13];
        for (int i = 0; i < moneyNumberImages.length; i++) {
            moneyNumberImages[i] = Game.loadImage(new StringBuffer().append("pnumbermoney").append(i).append(".png").toString());
        }
        redNumberImages = new Sprite[10];
        for (int i = 0; i < redNumberImages.length; i++) {
            redNumberImages[i] = Game.loadImage(new StringBuffer().append("pnumberred").append(i).append(".png").toString());
        }
        greenNumberImages = new Sprite[10];
        for (int i = 0; i < greenNumberImages.length; i++) {
            greenNumberImages[i] = Game.loadImage(new StringBuffer().append("pnumbergreen").append(i).append(".png").toString());
        }
        whiteNumberImages = new Sprite[10];
        for (int i = 0; i < whiteNumberImages.length; i++) {
            whiteNumberImages[i] = Game.loadImage(new StringBuffer().append("pnumberwhite").append(i).append(".png").toString());
        }
        playerSprite = new AnimatedSprite();
        if (Game.mapType(Game.currentMap) == 2) {
            playerSprite.setAnimation(Game.shadowPlayerAnim);
        } else {
            playerSprite.setAnimation(Game.playerAnim);
        }
        playerSprite.setFrame(1);
        petSprite = new AnimatedSprite();
        petSprite.setAnimation(Game.petAnims[0]);
        if (Game.activePet != -1) {
            petSprite.setFrame(Game.activePet + 2);
        }
    }

    // Sets up the starting inventory for a new game
    public final void reset() {
        bagPage.createBlock(72, 0);
        bagPage.arrange();
        for (int slot = 0; slot < equipPage.getBlockCount(); slot++) {
            equipPage.createBlock(1, slot);
        }
        equipPage.arrange();
        warehousePage.arrange();
        initWarehouse(18, 0);
        for (int slot = 0; slot < petPage.getBlockCount(); slot++) {
            petPage.createBlock(1, slot);
        }
        petPage.arrange();
        petPage.blocks[0].add(new Item(149));
        equipPage.blocks[0].add(new Item(177));
        equipPage.blocks[1].add(new Item(180));
        equipPage.blocks[2].add(new Item(115));
        equipPage.blocks[3].add(new Item(107));
        equipPage.blocks[4].add(new Item(123));
        // The starting weapons are made usable at level 1 with grade 7; the ranged one's attack is
        // multiplied by 8 (<< 3) and the melee one's by 2 (<< 1), e.g. 5 becomes 40 or 10.
        getEquipped(0).stats.requiredLevel = 1;
        getEquipped(1).stats.requiredLevel = 1;
        getEquipped(1).stats.attack = getEquipped(1).stats.attack << 3;
        getEquipped(0).stats.attack = getEquipped(0).stats.attack << 1;
        getEquipped(0).stats.grade = 7;
        getEquipped(1).stats.grade = 7;
        getEquipped(2).stats.requiredLevel = 1;
        getEquipped(3).stats.requiredLevel = 1;
        getEquipped(4).stats.requiredLevel = 1;
        this.taskData.reset();
    }

    /**
     * Rebuilds the blocks and reads their contents in the exact order save writes them: bag, five
     * equipment blocks, warehouse capacity (a short) and contents, story flag byte, three pet
     * blocks, then task state. Any change here needs the same change in save.
     */
    public final void load(DataInputStream stream) throws Exception {
        bagPage.createBlock(72, 0);
        bagPage.arrange();
        bagPage.blocks[0].read(stream);
        for (int slot = 0; slot < equipPage.getBlockCount(); slot++) {
            equipPage.createBlock(1, slot);
        }
        equipPage.arrange();
        for (int slot = 0; slot < equipPage.getBlockCount(); slot++) {
            equipPage.blocks[slot].read(stream);
        }
        initWarehouse(stream.readShort(), 0);
        warehousePage.blocks[0].read(stream);
        Game.storyFlag = stream.readByte();
        for (int slot = 0; slot < petPage.getBlockCount(); slot++) {
            petPage.createBlock(1, slot);
        }
        petPage.arrange();
        for (int slot = 0; slot < petPage.getBlockCount(); slot++) {
            petPage.blocks[slot].read(stream);
        }
        this.taskData.loadState(stream);
    }

    /**
     * Writes the menu's part of the save in the order load reads it; the warehouse capacity goes
     * first so load can size the block before reading its contents.
     */
    public final void save(DataOutputStream stream) throws Exception {
        bagPage.blocks[0].write(stream);
        for (int slot = 0; slot < equipPage.getBlockCount(); slot++) {
            equipPage.blocks[slot].write(stream);
        }
        stream.writeShort(warehousePage.blocks[0].capacity);
        warehousePage.blocks[0].write(stream);
        stream.writeByte(Game.storyFlag);
        for (int slot = 0; slot < petPage.getBlockCount(); slot++) {
            petPage.blocks[slot].write(stream);
        }
        SaveData.saveState(stream);
    }
}
