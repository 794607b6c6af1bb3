/**
 * A page of the in-game menu (bag, equipment, a shop, warehouse or pets): its blocks of slots, the
 * grid they are laid out in and the actions its items offer.
 */
public final class ItemPage {
    public ItemSlots[] blocks = null;
    public byte[] actions = null; // Action numbers of the page's action menu
    public int visibleRows = 1;
    public int columns = 1;

    public ItemPage(int blockCount) {
        blocks = new ItemSlots[blockCount];
        for (int i = 0; i < blockCount; i++) {
            blocks[i] = new ItemSlots(1);
        }
    }

    public void setGrid(int visibleRows, int columns) {
        this.visibleRows = visibleRows;
        this.columns = columns;
        arrange();
    }

    // A new empty block of capacity slots at index, reached through the old block's links
    public void createBlock(int capacity, int index) {
        ItemSlots block = new ItemSlots(capacity);
        if (blocks[index] != null) {
            block.neighbors = blocks[index].neighbors;
        }
        block.layout(columns, visibleRows);
        blocks[index] = block;
    }

    // Lays every block out in the page's grid, scrolled to the top
    public void arrange() {
        for (int i = 0; i < blocks.length; i++) {
            if (blocks[i] != null) {
                blocks[i].layout(columns, visibleRows);
            }
        }
    }

    public int getBlockCount() {
        return blocks.length;
    }

    public boolean addItem(Item item) {
        return addItems(item, 1) == 1;
    }

    // Stores as many of count as fit and returns how many that was
    public int addItems(Item item, int count) {
        int stored = 0;
        for (int i = 0; i < blocks.length && stored < count; i++) {
            stored += blocks[i].store(item, count - stored);
        }
        return stored;
    }

    public void removeItems(int id, int count) {
        for (int i = 0; i < blocks.length && count > 0; i++) {
            int slot;
            while (count > 0 && (slot = blocks[i].find(id)) != -1) {
                int n = Math.min(count, blocks[i].counts[slot]);
                blocks[i].take(slot, n);
                count -= n;
            }
        }
    }

    public boolean hasFreeSlot() {
        for (int i = 0; i < blocks.length; i++) {
            if (blocks[i].itemCount < blocks[i].capacity) {
                return true;
            }
        }
        return false;
    }

    // How many more of id the existing stacks can take
    public int roomFor(int id) {
        int room = 0;
        for (int b = 0; b < blocks.length; b++) {
            for (int i = 0; i < blocks[b].capacity; i++) {
                Item item = blocks[b].items[i];
                if (item != null && item.id == id) {
                    room += item.maxStack - blocks[b].counts[i];
                }
            }
        }
        return room;
    }

    // Whether all the items fit in at once, one of each id per entry
    public boolean canHold(int[] itemIds) {
        int free = 0;
        for (int b = 0; b < blocks.length; b++) {
            free += blocks[b].capacity - blocks[b].itemCount;
        }
        for (int i = 0; i < itemIds.length; i++) {
            int n = 0;
            for (int j = 0; j < itemIds.length && n >= 0; j++) {
                if (itemIds[j] == itemIds[i]) {
                    n = j < i ? -1 : n + 1; // Each id is counted once, at its first entry
                }
            }
            int room = roomFor(itemIds[i]);
            if (n > room) {
                int maxStack = new Item(itemIds[i]).maxStack;
                free -= (n - room + maxStack - 1) / maxStack;
            }
        }
        return free >= 0;
    }

    // Sets the stock of itemId in the first block to count, adding the item when it is missing
    public void set(int itemId, int count) {
        ItemSlots block = blocks[0];
        int slot = block.find(itemId);
        if (slot == -1) {
            block.store(new Item(itemId), 1);
            slot = block.find(itemId);
        }
        block.counts[slot] = (short) count;
    }
}
