/**
 * One goal or reward of a task: its kind, its numbers and the line shown for it.
 * Goal kinds: 1 reach level args[0]; 3 finish before passing level args[0] (failed above it);
 * 8 have args[1] of item args[0] in the bag. Reward kinds: 0 chips, 1 crystals, 2 experience
 * (args[0] each); 3 args[1] of item args[0].
 */
public final class TaskGoal {
    public int kind = 0;
    public int[] args = null;
    public String text = "";

    // numbers: the kind, then the args
    public TaskGoal(int[] numbers, String text) {
        this.kind = numbers[0];
        this.args = new int[numbers.length - 1];
        System.arraycopy(numbers, 1, this.args, 0, this.args.length);
        this.text = text;
    }
}
