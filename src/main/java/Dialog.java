import java.util.Vector;

/**
 * Builds the rows of the item help list; frameImage is the dialog box the in-game scene draws.
 */
public final class Dialog {
    public static Sprite frameImage = null; // Dialog box frame

    /**
     * text holds one item id per line. Each item gives a row with its name, then its description
     * wrapped to width, then an empty row; every row is a copy of the item drawing that text.
     */
    public Item[] build(String text, int width) {
        Vector rows = new Vector();
        String[] ids = Game.split(text, '\n');
        for (int i = 0; i < ids.length; i++) {
            if (ids[i].trim().length() == 0) {
                continue;
            }
            Item item = new Item(Integer.parseInt(ids[i].trim()));
            String[] lines = Game.wrapText(item.name + "\n" + item.description + "\n ", width, GameCanvas.font, true);
            for (int k = 0; k < lines.length; k++) {
                Item row = item.copy();
                row.caption = lines[k];
                rows.addElement(row);
            }
        }
        Item[] result = new Item[rows.size()];
        rows.copyInto(result);
        return result;
    }
}
