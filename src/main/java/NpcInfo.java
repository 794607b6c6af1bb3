/**
 * The NPCs of one stage: the menu options they offer (0 talk, 1 task board, 2 chip shop,
 * 3 forge, 4 warehouse, 5 save, 6 stage select from row 0, 7 crystal shop, 8 stage select from
 * row 6), their talk dialog and the greeting shown on the first arrival.
 */
public final class NpcInfo {
    public int[] npcs = null; // The two NPC ids, as in SaveData.npcName
    public byte[] options = null;
    public String dialogId = null; // Dialog resource name, e.g. "dialog20"
    public String greeting = null;
}
