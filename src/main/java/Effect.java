/**
 * A stage entry of the stage select: made with a position, a map id and data, it keeps only the
 * map id, as its stage id.
 */
public class Effect extends StageInfo {
    public Effect(int x, int y, short mapId, Object data) {
        this.stageId = mapId;
    }

    // The first arrival: the stage's greeting plays once the NPC menu closes
    public void enter() {
        Game.dialogPending = true;
        Game.dialogName = SaveData.stageNpcs[this.stageId - 10].greeting;
    }

    // A later arrival: the greeting was seen, nothing to queue
    public void leave() {
    }

    // Opens the NPC menu of this stage's NPCs
    public void update(InputHandler input) {
        Game.currentNpc = SaveData.stageNpcs[this.stageId - 10];
        Game.gameMenu.openScreen(5);
        input.setState((byte) 16);
    }
}
