import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * The task script and the player's progress in it: the tasks with their goals and rewards, the
 * NPC names, the NPCs of the four stages, the achievement texts, the number of each item in the
 * bag and the stages already arrived at.
 * <p>
 * The script is UTF-8 text, one entry a line; '#' starts a comment line. An entry is a keyword
 * and numbers separated by spaces, then its texts, each after a '|':
 * <pre>
 * npc|NAME                                   (ids count from 0)
 * stage STAGEID NPC NPC TALKDIALOG GREETING OPTION...
 * achievement|TITLE|DESCRIPTION              (in achievement order)
 * task PREV MINLEVEL GIVER TARGET TAKEDIALOG FINISHDIALOG|NAME|DESCRIPTION
 * goal KIND ARG...|TEXT                      (of the last task)
 * reward KIND ARG...|TEXT                    (of the last task)
 * </pre>
 * Dialog numbers N name the resource "dialogN", -1 none. Lists: 0 is the task board (offered, taken
 * and finished tasks, so finishing moves no task on it), 1 the player's own taken tasks; a position
 * in a list counts in task order.
 */
public final class SaveData {
    public static TaskEntry[] tasks = new TaskEntry[0];
    public static String[] npcNames = new String[0];
    public static NpcInfo[] stageNpcs = new NpcInfo[4];
    public static int[] itemCounts = new int[0]; // Items in the bag by id; other ids are not counted
    public static byte[][] slotRecords = new byte[4][1]; // Per stage 10-13: [0] arrival seen
    public static int selectedSlot = 0;
    private static int openingState = 1;

    /**
     * Reads the script at path. Opening tasks start a new game in openingState, the others in
     * state 0; item ids below itemKinds are counted.
     */
    public SaveData(String path, int openingState, int itemKinds) {
        SaveData.openingState = openingState;
        itemCounts = new int[itemKinds];
        Vector taskList = new Vector();
        Vector names = new Vector();
        Vector achievements = new Vector();
        TaskEntry task = null;
        String text = Game.readText(path);
        String[] lines = Game.split(text, '\n');
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            String[] texts = Game.split(line, '|');
            String[] words = Game.split(texts[0].trim(), ' ');
            int[] n = new int[words.length - 1];
            for (int w = 1; w < words.length; w++) {
                n[w - 1] = Integer.parseInt(words[w]);
            }
            String key = words[0];
            if (key.equals("npc")) {
                names.addElement(texts[1]);
            } else if (key.equals("stage")) {
                NpcInfo npc = new NpcInfo();
                npc.npcs = new int[] {n[1], n[2]};
                npc.dialogId = "dialog" + n[3];
                npc.greeting = "dialog" + n[4];
                npc.options = new byte[n.length - 5];
                for (int o = 0; o < npc.options.length; o++) {
                    npc.options[o] = (byte) n[5 + o];
                }
                stageNpcs[n[0] - 10] = npc;
            } else if (key.equals("achievement")) {
                achievements.addElement(new String[] {texts[1], texts[2]});
            } else if (key.equals("task")) {
                task = new TaskEntry(n, texts[1], texts[2]);
                taskList.addElement(task);
            } else if (key.equals("goal")) {
                task.goals = TaskEntry.append(task.goals, new TaskGoal(n, texts[1]));
            } else if (key.equals("reward")) {
                task.rewards = TaskEntry.append(task.rewards, new TaskGoal(n, texts[1]));
            }
        }
        tasks = new TaskEntry[taskList.size()];
        taskList.copyInto(tasks);
        npcNames = new String[names.size()];
        names.copyInto(npcNames);
        Game.achievementTexts = new String[achievements.size()][];
        achievements.copyInto(Game.achievementTexts);
        reset();
    }

    // A new game: opening tasks offered, nothing counted, no stage arrived at
    public void reset() {
        for (int t = 0; t < tasks.length; t++) {
            tasks[t].state = tasks[t].prev < 0 ? openingState : 0;
        }
        itemCounts = new int[itemCounts.length];
        slotRecords = new byte[4][1];
    }

    private static boolean inList(int task, int list) {
        return tasks[task].state == 3 || list == 0 && (tasks[task].state == 1 || tasks[task].state == 4);
    }

    public static int taskCount(int list) {
        int count = 0;
        for (int t = 0; t < tasks.length; t++) {
            if (inList(t, list)) {
                count++;
            }
        }
        return count;
    }

    // The task at position in list
    public static int taskIndex(int position, int list) {
        for (int t = 0; t < tasks.length; t++) {
            if (inList(t, list) && position-- == 0) {
                return t;
            }
        }
        return -1;
    }

    // Text field of the task at position: 0 its name, 1 its description
    public static String taskName(int position, int list, int field) {
        return tasks[taskIndex(position, list)].texts[field];
    }

    public static String taskDescription(int position, int list) {
        return taskName(position, list, 1);
    }

    // One line per goal; item goals show how many the bag holds
    public static String[] taskGoals(int position, int list) {
        TaskGoal[] goals = tasks[taskIndex(position, list)].goals;
        String[] lines = new String[goals.length];
        for (int g = 0; g < goals.length; g++) {
            lines[g] = goals[g].text;
            if (goals[g].kind == 8) {
                lines[g] = lines[g] + " (" + Math.min(itemCounts[goals[g].args[0]], goals[g].args[1]) + "/" + goals[g].args[1] + ")";
            }
        }
        return lines;
    }

    public static String[] taskRewards(int position, int list) {
        TaskGoal[] rewards = tasks[taskIndex(position, list)].rewards;
        String[] lines = new String[rewards.length];
        for (int r = 0; r < rewards.length; r++) {
            lines[r] = rewards[r].text;
        }
        return lines;
    }

    public static String npcName(int npc) {
        return npcNames[npc];
    }

    /**
     * For a taken task: 1 when its goals are met, -1 when it failed (a level limit passed), else
     * 0. A task without goals is met at a stage where its NPC npcs[1] is. 0 for untaken tasks.
     */
    public static int taskStatus(int position, int list) {
        TaskEntry task = tasks[taskIndex(position, list)];
        if (task.state != 3) {
            return 0;
        }
        if (task.goals.length == 0) {
            return Game.currentNpc != null && (Game.currentNpc.npcs[0] == task.npcs[1] || Game.currentNpc.npcs[1] == task.npcs[1]) ? 1 : 0;
        }
        int status = 1;
        for (int g = 0; g < task.goals.length; g++) {
            int[] args = task.goals[g].args;
            switch (task.goals[g].kind) {
                case 1:
                    if (PlayerStats.level < args[0]) {
                        status = 0;
                    }
                    break;
                case 3:
                    if (PlayerStats.level > args[0]) {
                        return -1;
                    }
                    break;
                case 8:
                    if (itemCounts[args[0]] < args[1]) {
                        status = 0;
                    }
                    break;
            }
        }
        return status;
    }

    // Whether the board task at position is taken
    public static boolean isTaskTaken(int position) {
        return tasks[taskIndex(position, 0)].state == 3;
    }

    public static boolean canTakeTask(int position) {
        TaskEntry task = tasks[taskIndex(position, 0)];
        return task.state == 1 && PlayerStats.level >= task.minLevel;
    }

    public void takeTask(int position) {
        tasks[taskIndex(position, 0)].state = 3;
    }

    // Finishes the board task at position: gives its rewards and offers the tasks that follow it
    public void finishTask(int position) {
        int index = taskIndex(position, 0);
        TaskEntry task = tasks[index];
        task.state = 4;
        for (int r = 0; r < task.rewards.length; r++) {
            int[] args = task.rewards[r].args;
            switch (task.rewards[r].kind) {
                case 0:
                    PlayerStats.chips += args[0];
                    break;
                case 1:
                    PlayerStats.crystals += args[0];
                    break;
                case 2:
                    ArrayUtils.exp += args[0];
                    break;
                case 3:
                    for (int c = 0; c < args[1]; c++) {
                        Game.gameMenu.bagPage.addItem(new Item(args[0]));
                    }
                    updateItemCount(args[0], args[1], false);
                    break;
            }
        }
        for (int t = 0; t < tasks.length; t++) {
            if (tasks[t].prev == index && tasks[t].state == 0) {
                tasks[t].state = 1;
            }
        }
    }

    // Gives up the own-list task at position; it is offered again
    public void abandonTask(int position) {
        tasks[taskIndex(position, 1)].state = 1;
    }

    // The bag gained (or, negative, lost) delta of item id; with absolute, it now holds delta
    public void updateItemCount(int id, int delta, boolean absolute) {
        if (id < itemCounts.length) {
            itemCounts[id] = Math.max(0, absolute ? delta : itemCounts[id] + delta);
        }
    }

    // The stage select chose stage stageId (10-13)
    public static void selectSlot(int stageId) {
        selectedSlot = stageId - 10;
    }

    // Field of the chosen stage's record: 0 whether its arrival was seen (0 not yet)
    public static int slotState(int field) {
        return slotRecords[selectedSlot][field];
    }

    // Task states, item counts, then stage arrivals; loadState reads the same
    public static void saveState(DataOutputStream out) throws Exception {
        for (int t = 0; t < tasks.length; t++) {
            out.writeByte(tasks[t].state);
        }
        for (int i = 0; i < itemCounts.length; i++) {
            out.writeShort(itemCounts[i]);
        }
        for (int s = 0; s < slotRecords.length; s++) {
            out.writeByte(slotRecords[s][0]);
        }
    }

    public void loadState(DataInputStream in) throws Exception {
        for (int t = 0; t < tasks.length; t++) {
            tasks[t].state = in.readByte();
        }
        for (int i = 0; i < itemCounts.length; i++) {
            itemCounts[i] = in.readShort();
        }
        for (int s = 0; s < slotRecords.length; s++) {
            slotRecords[s][0] = in.readByte();
        }
    }
}
