import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's static state: the scenes and menus, the loaded animations, the run being played,
 * and the shared loading, drawing and record-store helpers.
 */
public final class Game {

    // Scenes, menus and the save's last section
    public static GameMenu gameMenu = null;
    public static StageSelectScene stageSelect = null;
    public static Archive archive = null;
    public static MusicPlayer musicPlayer = null;

    // Frame counter, advanced by the game thread and wrapped to 0
    public static int frameCounter = 0;

    // Sound and menu state
    public static boolean musicOn = true;
    public static int volume = 5;
    public static int maxVolume = 10;
    public static boolean showPressAnyKey = false;
    public static int lastStage = 0;
    public static int progress = 0;
    public static byte configMode = 0;
    public static byte[] buffer = new byte[64];
    // Six values for each of the four stage entries, cleared when the stage select loads them; the
    // main menu counts its six options by a row's length
    public static int[][] stageData = new int[4][6];

    // Animations and sprites
    public static Animation playerAnim = null;
    public static Animation shadowPlayerAnim = null;
    public static Animation shadowAnim = null;
    public static Animation itemIconAnim = null;
    public static Animation ghostAnim = null;
    public static Animation xboxAnim = null;
    public static Animation holeAnim = null;
    public static Animation doorAnim = null;
    public static Animation slashAnim = null;
    public static Animation[] hurtEffAnims = new Animation[4];
    public static Animation[] blastAnims = new Animation[8];
    public static Animation[] swordAnims = new Animation[2];
    public static Animation[] bulletAnims = new Animation[3];
    public static Animation[] gunAnims = new Animation[2];
    public static Animation[] petAnims = new Animation[2];
    public static AnimatedSprite itemIconSprite = null;
    public static AnimatedSprite shadowSprite = null;
    public static AnimatedSprite ghostSprite = null;
    public static AnimatedSprite blastSprite = null;
    public static AnimatedSprite holeSprite = null;
    public static AnimatedSprite slashSprite = null;
    public static AnimatedSprite swordSprite = null;
    public static AnimatedSprite gunSprite = null;
    public static AnimatedSprite[] effectSprites = new AnimatedSprite[3];
    public static int shakeX = 0;
    public static int shakeY = 0;

    // The run: counters and flags that a new game resets
    public static int hp = 50;
    public static int mana = 50;
    public static int money = 0;
    public static int score = 0;
    public static int potion = 0;
    public static int difficulty = 1;
    public static int level = 1;
    public static int kills = 0;
    public static int turn = 0;
    public static int scoreBonus = 0;
    public static int rank = 0;
    public static int selectedWeapon = -1;
    public static int lockedEnemy = -1;
    public static int attackTarget = -1;
    public static byte[] bagSlots = null;
    public static boolean[] unlocked = new boolean[12];
    public static boolean[] cleared = new boolean[12];
    public static byte[] weaponSlots = new byte[4];
    public static boolean paused = false;
    public static boolean gameOver = false;
    public static boolean won = false;
    public static String message = "";
    public static boolean showingDialog = false;
    public static boolean showingMenu = false;
    public static int lastKey = 0;
    public static boolean inputLocked = false;
    public static boolean slowMotion = false;
    public static int combo = 0;
    public static int stepCount = 0;
    public static int coins = 0;
    public static int killCount = 0;
    public static int spawnTimer = 0;
    public static int hitCount = 0;
    public static int shotCount = 0;
    public static int spawnCount = 0;
    public static boolean dead = false;
    public static int maxHits = 99;
    public static int frame = 0;
    public static int bossTimer = 0;
    public static int roomIndex = 0;
    public static int[][] slotData = null;
    public static int slotCount = 0;
    public static int[][] effectData = null;
    public static int effectCount = 0;
    public static int[][] bulletData = null;
    public static int bulletCount = 0;
    public static int spawnIndex = 0;
    public static Level[] levels = null;
    public static Level currentLevel = null;
    public static Level mainLevel = null;
    public static Enemy[] enemies = null;
    public static Effect[] effects = null;
    public static Bullet[] bullets = null;
    public static int fireTimer = 0;
    public static int hurtTimer = 0;
    public static boolean onGround = false;
    public static int attackTimer = 0;
    public static int stunTimer = 0;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static int gravityTimer = 0;
    public static boolean facingLeft = false;
    public static int jumpCount = 0;
    public static int dashTimer = 0;
    public static boolean jumping = false;

    // In-game menu state: key timers reset on cursor moves, the cursor blink counter
    public static int[] keyTimers = new int[3];
    public static int cursorBlink = 0;

    public static int keyToIndex(int keyCode) {
        return keyCode < 0 ? -keyCode : keyCode;
    }

    public static int toFixed(int value) {
        return value << 7;
    }

    public static int abs(int value) {
        return value < 0 ? -value : value;
    }

    // Integer square root by Newton's method; 0 for values below 1
    public static int isqrt(int value) {
        if (value < 1) {
            return 0;
        }
        int root = value;
        int next = (root + 1) >> 1;
        while (next < root) {
            root = next;
            next = (root + value / root) >> 1;
        }
        return root;
    }

    public static void logError(String text) {
        System.out.println(text);
    }

    public static Sprite loadImage(String name) {
        try {
            return new Sprite(Image.createImage("/res/" + name));
        } catch (Exception e) {
            logError("missing image " + name);
            return null;
        }
    }

    // The image under a black veil of the given percentage
    public static Sprite loadSprite(String name, int shade) {
        Sprite sprite = loadImage(name);
        int[] pixels = new int[sprite.width * sprite.height];
        sprite.image.getRGB(pixels, 0, sprite.width, 0, 0, sprite.width, sprite.height);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int r = ((p >> 16) & 0xff) * (100 - shade) / 100;
            int gr = ((p >> 8) & 0xff) * (100 - shade) / 100;
            int b = (p & 0xff) * (100 - shade) / 100;
            pixels[i] = (p & 0xff000000) | (r << 16) | (gr << 8) | b;
        }
        return new Sprite(Image.createRGBImage(pixels, sprite.width, sprite.height, true));
    }

    public static String loadText(int id) {
        return readText("/res/text" + id + ".txt");
    }

    // The UTF-8 text of a resource
    public static String readText(String path) {
        try {
            InputStream in = Game.class.getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            logError("missing text " + path);
            return "";
        }
    }

    // The numbers in text between separators
    public static int[] ints(String text, char separator) {
        String[] parts = split(text.trim(), separator);
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Integer.parseInt(parts[i].trim());
        }
        return values;
    }

    // The pieces of text between separators; runs of spaces count as one separator
    public static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        for (int end; (end = text.indexOf(separator, start)) >= 0; start = end + 1) {
            if (end > start || separator != ' ') {
                parts.addElement(text.substring(start, end));
            }
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Breaks text into lines no wider than width in font; with breakAtNewline a '\n' also ends a
     * line.
     */
    public static String[] wrapText(String text, int width, Font font, boolean breakAtNewline) {
        Vector lines = new Vector();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (breakAtNewline && c == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
            } else if (font.substringWidth(text, start, i - start + 1) > width && i > start) {
                lines.addElement(text.substring(start, i));
                start = i;
            }
        }
        if (start < text.length()) {
            lines.addElement(text.substring(start));
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // One line in color with a one-pixel outline in outlineColor
    public static void drawText(Graphics g, String text, int x, int y, int anchor, int color, int outlineColor) {
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Mode 0 draws one line from x; modes 1 and 2 wrap the text into width and centre each line,
     * mode 2 also centring the block on y.
     */
    public static void drawText(Graphics g, String text, int x, int y, int width, int mode, Font font, int color) {
        g.setFont(font);
        g.setColor(color);
        if (mode == 0) {
            g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        String[] lines = wrapText(text, width, font, true);
        int lineY = mode == 2 ? y - lines.length * font.getHeight() / 2 : y;
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x + width / 2, lineY + i * font.getHeight(), Graphics.TOP | Graphics.HCENTER);
        }
    }

    public static void drawNumber(Graphics g, int value, int x, int y) {
        g.setColor(0xffffff);
        g.drawString(String.valueOf(value), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws value with the digit sprites, from x rightwards when fromLeft is set, otherwise ending
     * at x.
     */
    public static void drawNumber(Graphics g, Sprite[] digits, int value, int x, int y, boolean fromLeft) {
        String text = String.valueOf(abs(value));
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += digits[text.charAt(i) - '0'].width;
        }
        int left = fromLeft ? x : x - width;
        for (int i = 0; i < text.length(); i++) {
            Sprite digit = digits[text.charAt(i) - '0'];
            digit.draw(g, left, y, Graphics.TOP | Graphics.LEFT);
            left += digit.width;
        }
    }

    // A blinking frame around a list row
    public static void drawHighlight(Graphics g, int x, int y, int width, int height) {
        g.setColor(0xffcc00);
        g.drawRect(x, y, width - 1, height - 1);
        g.setColor(0x806600);
        g.drawRect(x + 1, y + 1, width - 3, height - 3);
    }

    /**
     * Reads the record of the store name when read is set, null when there is none; otherwise
     * stores data as that record and returns it.
     */
    public static byte[] recordStore(boolean read, byte[] data, String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, !read);
            if (read) {
                return store.getNumRecords() == 0 ? null : store.getRecord(1);
            }
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            return data;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    public static void initStageData() {
        stageData = new int[4][6];
    }

    // A new run: nothing unlocked or cleared, no map entered
    public static void resetWorld() {
        unlocked = new boolean[unlocked.length];
        cleared = new boolean[cleared.length];
        shakeX = 0;
        shakeY = 0;
        cursorBlink = 0;
    }

    public static void setLevel(int map) {
        currentMap = (byte) map;
        entryPoint = 0;
    }

    // Items, pets and the player's stats
    public static PlayerEntity player = new PlayerEntity();
    public static byte activePet = -1; // Pet page block of the pet out, -1 for none
    // Automatic use below these percentages of hp and energy
    public static byte autoHealPercent = 30;
    public static byte autoEnergyPercent = 30;
    // Caption colors by rarity: white, green, blue, purple
    public static int[] rarityColors = new int[] {0xffffff, 0x33ff33, 0x3399ff, 0xcc66ff};
    private static final Random random = new Random();
    // Crafting results by first input (136 to 139) and catalyst (140 to 144)
    private static final short[][] recipes = new short[][] {
        {125, 125, 126, 126, 126},
        {124, 124, 127, 127, 127},
        {108, 109, 109, 110, 110},
        {120, 121, 121, 122, 122}
    };
    // Shop stock as item id, count pairs: the chip shop, then the crystal shop
    private static final short[] chipStock = new short[] {147, 1000, 148, 1000, 128, 50, 131, 50, 129, 20, 140, 30,
        141, 10, 136, 5, 137, 5, 138, 5, 139, 5, 125, 2, 116, 2, 108, 2, 120, 2};
    private static final short[] crystalStock = new short[] {130, 10, 132, 10, 142, 10, 143, 5, 144, 3, 124, 1, 117, 1,
        118, 1};

    public static void setActivePet(byte pet) {
        activePet = pet;
    }

    // 1 when a ranged weapon was equipped last, 0 for melee
    public static void setWeaponStyle(int style) {
        selectedWeapon = style;
    }

    // From min to max, both included
    public static int randomInt(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    public static Item craftItem(int id1, int id2) {
        return new Item(recipes[id1 - 136][id2 - 140]);
    }

    // One forge level up: a tenth more attack plus 2, and 1 more crit
    public static void upgradeItem(Item item) {
        item.stats.forgeLevel++;
        item.stats.attack += item.stats.attack / 10 + 2;
        item.stats.crit++;
    }

    // The item's icon, the action of itemIconSprite numbered by its id, centred on (x, y), and the
    // count above 1
    public static void drawItemIcon(Graphics g, int x, int y, Item item, int count, Sprite[] digits) {
        itemIconSprite.setFrame(item.id);
        itemIconSprite.draw(g, x, y + itemIconAnim.frameHeight / 2);
        if (count > 1) {
            drawNumber(g, digits, count, x + 10, y + 2, false);
        }
    }

    /**
     * A new run: fills both shops and gives the player full hp and energy.
     */
    public static void initLists() {
        fillShop(gameMenu.potionPage, chipStock);
        fillShop(gameMenu.materialPage, crystalStock);
        PlayerStats.refresh(player);
        player.hp = player.maxHp;
        player.energy = player.maxEnergy;
    }

    private static void fillShop(ItemPage shop, short[] stock) {
        shop.createBlock(18, 0);
        shop.blocks[0].link(new int[] {0, 0}, 1);
        for (int i = 0; i < stock.length; i += 2) {
            shop.set(stock[i], stock[i + 1]);
        }
    }

    // Tasks, NPCs, achievements, maps and dialogs
    public static byte currentMap = -1;
    public static int entryPoint = 0;
    public static byte storyFlag = 0;
    public static boolean[] achievements = new boolean[23];
    public static String[][] achievementTexts = null; // [i][0] title, [i][1] description; from the task script
    public static int completedAchievements = 0;
    public static NpcInfo currentNpc = null; // The NPCs of the stage whose menu is open
    public static boolean dialogPending = false; // The dialog dialogName shows when the menu closes
    public static String dialogName = null;
    public static Effect stage = null; // The stage entry chosen on the stage select
    public static String currentStageCode = null;
    public static boolean stagePending = false;

    public static void unlockAchievement(byte id) {
        if (!achievements[id]) {
            achievements[id] = true;
            completedAchievements++;
        }
    }

    // Maps 50 and above lie on the shadow side (type 2), where the menu previews the shadow player
    public static int mapType(int map) {
        return map >= 50 ? 2 : 1;
    }
    // Purchase
    // Set when the billing server did not charge; the purchase prompt shows a refusal until a key
    public static boolean purchaseRefused = false;

    // The chapter being played: one per cleared stage, at most the last entry of levelPrices
    public static int payChapter() {
        GameCanvas c = archive.canvas;
        int n = 0;
        for (int i = 0; i < cleared.length; i++) {
            if (cleared[i]) {
                n++;
            }
        }
        return n < c.levelPrices.length ? n : c.levelPrices.length - 1;
    }

    // Sum of levelPrices up to and including chapter
    public static int chapterPrice(int chapter) {
        int need = 0;
        for (int i = 0; i <= chapter; i++) {
            need += archive.canvas.levelPrices[i];
        }
        return need;
    }

    /**
     * The purchase check. The last slot of buyData is the total paid (recordPurchase adds feeScale
     * per purchase). From startLevel on the game is free for good; below it the total must cover
     * every chapter up to the current one. Nothing paid never passes.
     */
    public static boolean canPlay() {
        GameCanvas c = archive.canvas;
        int paid = c.buyData[c.buyData.length - 1];
        return paid >= c.startLevel || paid > 0 && paid >= chapterPrice(payChapter());
    }
}
