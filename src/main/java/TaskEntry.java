/**
 * One task of the script. States: 0 not offered yet, 1 offered on the task board, 3 taken,
 * 4 finished.
 */
public final class TaskEntry {
    public int state = 0;
    public int prev = -1; // The task whose finishing offers this one; -1 for an opening task
    public int minLevel = 1; // Level needed to take it
    public int[] npcs = null; // {giver, the NPC to report to}
    public short[] dialogs = null; // {after taking, after finishing}, -1 for none
    public TaskGoal[] goals = new TaskGoal[0]; // None means: talk to npcs[1]
    public TaskGoal[] rewards = new TaskGoal[0];
    public String[] texts = null; // {name, description}

    // numbers: prev, minLevel, giver, target, take dialog, finish dialog
    public TaskEntry(int[] numbers, String name, String description) {
        this.prev = numbers[0];
        this.minLevel = numbers[1];
        this.npcs = new int[] {numbers[2], numbers[3]};
        this.dialogs = new short[] {(short) numbers[4], (short) numbers[5]};
        this.texts = new String[] {name, description};
    }

    public static TaskGoal[] append(TaskGoal[] list, TaskGoal goal) {
        TaskGoal[] longer = new TaskGoal[list.length + 1];
        System.arraycopy(list, 0, longer, 0, list.length);
        longer[list.length] = goal;
        return longer;
    }
}
