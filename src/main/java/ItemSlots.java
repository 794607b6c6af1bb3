import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * One block of item slots in an ItemPage: a grid of columns, scrolled by rows, with the blocks
 * the cursor reaches when it leaves through each side.
 */
public final class ItemSlots {
    public Item[] items = null;
    public short[] counts = null;
    public int capacity = 0;
    public int itemCount = 0; // Occupied slots
    public byte columns = 1;
    public int rows = 1;
    public byte lastRowColumns = 1; // Slots in the last row
    public int visibleRows = 1;
    public int scrollRow = 0;
    public short maxScroll = 0;
    // {page, block} reached going up, down, left and right; page -1 is none
    public byte[][] neighbors = new byte[][] { {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1} };
    public int originX = 0; // Centre of the first visible slot
    public int originY = 0;

    public ItemSlots(int capacity) {
        this.capacity = capacity;
        items = new Item[capacity];
        counts = new short[capacity];
    }

    // Fits the slots into rows of columns, visibleRows of them shown at a time
    public void layout(int columns, int visibleRows) {
        this.columns = (byte) columns;
        this.visibleRows = visibleRows;
        rows = (capacity + columns - 1) / columns;
        lastRowColumns = (byte) (capacity - (rows - 1) * columns);
        maxScroll = (short) (rows > visibleRows ? rows - visibleRows : 0);
        scrollRow = 0;
    }

    public void link(int[] target, int direction) {
        neighbors[direction] = new byte[] {(byte) target[0], (byte) target[1]};
    }

    public void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    /**
     * Stores up to count of item, first on stacks of the same id below maxStack, then in empty
     * slots as copies; returns how many were stored.
     */
    public int store(Item item, int count) {
        int stored = 0;
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < capacity && stored < count; i++) {
                if (pass == 0 && items[i] != null && items[i].id == item.id && counts[i] < item.maxStack) {
                    int n = Math.min(item.maxStack - counts[i], count - stored);
                    counts[i] += n;
                    stored += n;
                } else if (pass == 1 && items[i] == null) {
                    int n = Math.min(item.maxStack, count - stored);
                    items[i] = item.copy();
                    counts[i] = (short) n;
                    itemCount++;
                    stored += n;
                }
            }
        }
        return stored;
    }

    public boolean add(Item item) {
        return store(item, 1) == 1;
    }

    // Puts count of item into slot, empty or holding the same item
    public void put(int slot, Item item, int count) {
        if (items[slot] == null) {
            items[slot] = item;
            itemCount++;
        }
        counts[slot] += count;
    }

    public void take(int slot, int count) {
        counts[slot] -= count;
        if (counts[slot] <= 0) {
            removeSlot(slot);
        }
    }

    public void removeSlot(int slot) {
        if (items[slot] != null) {
            items[slot] = null;
            counts[slot] = 0;
            itemCount--;
        }
    }

    // Throws the whole stack away
    public void discard(int slot) {
        Game.gameMenu.taskData.updateItemCount(items[slot].id, -counts[slot], false);
        removeSlot(slot);
    }

    // Uses one potion: restores the player's hp and energy by its stats
    public void use(int slot) {
        Item item = items[slot];
        PlayerEntity player = Game.player;
        player.hp = Math.min(player.hp + item.stats.hp, player.maxHp);
        player.energy = Math.min(player.energy + item.stats.energy, player.maxEnergy);
        take(slot, 1);
        Game.gameMenu.taskData.updateItemCount(item.id, -1, false);
    }

    // Slot of the first stack of id, -1 if none
    public int find(int id) {
        for (int i = 0; i < capacity; i++) {
            if (items[i] != null && items[i].id == id) {
                return i;
            }
        }
        return -1;
    }

    // The visible rows: the frame (if any) and the icon of every slot, centred on its cell
    public void draw(Graphics g, Sprite frame, Sprite[] digits) {
        for (int row = scrollRow; row < rows && row < scrollRow + visibleRows; row++) {
            int rowLength = row == rows - 1 ? lastRowColumns : columns;
            for (int col = 0; col < rowLength; col++) {
                int i = row * columns + col;
                int x = originX + col * 21;
                int y = originY + (row - scrollRow) * 22;
                if (frame != null) {
                    frame.draw(g, x, y, Graphics.HCENTER | Graphics.VCENTER);
                }
                if (items[i] != null) {
                    Game.drawItemIcon(g, x, y, items[i], counts[i], digits);
                }
            }
        }
    }

    // Every slot: id (-1 for empty), count, then the stats and growth the item has
    public void write(DataOutputStream out) throws Exception {
        for (int i = 0; i < capacity; i++) {
            Item item = items[i];
            out.writeShort(item == null ? -1 : item.id);
            if (item != null) {
                out.writeShort(counts[i]);
                int[] values = item.stats != null ? item.stats.toArray() : new int[0];
                for (int k = 0; k < values.length; k++) {
                    out.writeInt(values[k]);
                }
                values = item.growth != null ? item.growth : new int[0];
                for (int k = 0; k < values.length; k++) {
                    out.writeInt(values[k]);
                }
            }
        }
    }

    public void read(DataInputStream in) throws Exception {
        for (int i = 0; i < capacity; i++) {
            int id = in.readShort();
            if (id != -1) {
                Item item = new Item(id);
                short count = in.readShort();
                if (item.stats != null) {
                    int[] values = item.stats.toArray();
                    for (int k = 0; k < values.length; k++) {
                        values[k] = in.readInt();
                    }
                    item.stats.set(values);
                }
                for (int k = 0; item.growth != null && k < item.growth.length; k++) {
                    item.growth[k] = in.readInt();
                }
                put(i, item, count);
            }
        }
    }
}
