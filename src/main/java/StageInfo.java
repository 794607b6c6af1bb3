/**
 * A stage entry of the stage select: its id, 10 to 13.
 */
public class StageInfo {
    public short stageId = 0;
}
