import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * One item, made from its row of the item table /res/items.txt. A row is
 * id|type|ranged|sellable|autoUsable|maxStack|price|crystalPrice|stats|growth|name|caption|summary|description,
 * stats being the 12 numbers of ItemStats.toArray (or "-"), growth a pet's level, experience and
 * requirement (or "-"). Lines starting with '#' are comments.
 */
public final class Item {
    // Item table rows by id
    private static Hashtable table = null;

    public int id = 0;
    /**
     * 0 weapon, 1 to 3 the armour of equipment blocks 2 to 4, 5 heals hp, 6 restores energy, 7
     * restores both, 8 material, 9 pet.
     */
    public byte type = 0;
    public boolean ranged = false; // A weapon for equipment block 1
    public boolean sellable = false;
    public boolean autoUsable = false;
    public int maxStack = 1;
    public int price = 0; // Chips
    public int crystalPrice = -1; // Crystals, -1 for an item valued in chips
    public ItemStats stats = null;
    public int[] growth = null; // Pet level, experience, experience needed
    public String name = "";
    public String caption = ""; // One line shown under the item grids
    public String summary = "";
    public String description = "";

    public Item(int id) {
        if (table == null) {
            table = new Hashtable();
            String[] lines = Game.split(Game.readText("/res/items.txt"), '\n');
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                if (line.length() > 0 && line.charAt(0) != '#') {
                    table.put(line.substring(0, line.indexOf('|')), line);
                }
            }
        }
        String[] f = Game.split((String) table.get(String.valueOf(id)), '|');
        this.id = id;
        type = Byte.parseByte(f[1]);
        ranged = f[2].equals("1");
        sellable = f[3].equals("1");
        autoUsable = f[4].equals("1");
        maxStack = Integer.parseInt(f[5]);
        price = Integer.parseInt(f[6]);
        crystalPrice = Integer.parseInt(f[7]);
        if (!f[8].equals("-")) {
            stats = new ItemStats();
            stats.set(Game.ints(f[8], ','));
        }
        if (!f[9].equals("-")) {
            growth = Game.ints(f[9], ',');
        }
        name = f[10];
        caption = f[11];
        summary = f[12];
        description = f[13];
    }

    // A separate item with the same id, stats and growth
    public Item copy() {
        Item item = new Item(id);
        if (stats != null) {
            item.stats.set(stats.toArray());
        }
        if (growth != null) {
            item.growth = new int[] {growth[0], growth[1], growth[2]};
        }
        return item;
    }

    // One row of the item help list: the caption in the current color
    public void draw(Graphics g, int x, int y) {
        g.setFont(GameCanvas.font);
        g.drawString(caption, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
