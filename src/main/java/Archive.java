/*
 * Keeps the save's last section. reset puts in the values of a new game, save writes them in a
 * fixed order, and load reads them back in that same order, so any change to one list must be made
 * to the other.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The save's last section: what the rest of the save leaves out and play needs back - the
 * achievements, the active pet, the automatic-use thresholds, the crystals and the rewards given.
 */
public final class Archive {
    public GameCanvas canvas = null;

    public Archive(GameCanvas canvas) {
        this.canvas = canvas;
    }

    // The values of a new game
    public final void reset() {
        Game.achievements = new boolean[Game.achievements.length];
        Game.completedAchievements = 0;
        Game.activePet = -1;
        Game.autoHealPercent = 30;
        Game.autoEnergyPercent = 30;
        PlayerStats.crystals = 0;
        this.canvas.input.rewards = new boolean[this.canvas.input.rewards.length];
    }

    /**
     * No array length is written: load reads as many values as achievements and rewards hold at
     * that time, so their sizes must match the ones used when saving.
     */
    public static void save(DataOutputStream out) throws Exception {
        for (int i = 0; i < Game.achievements.length; i++) {
            out.writeBoolean(Game.achievements[i]);
        }
        out.writeInt(Game.completedAchievements);
        // A pet of -1 is written as the byte 0xff and readByte gives -1 back.
        out.writeByte(Game.activePet);
        out.writeByte(Game.autoHealPercent);
        out.writeByte(Game.autoEnergyPercent);
        out.writeInt(PlayerStats.crystals);
        // Reached through Game.archive, so Game.archive must be set before save or load runs.
        boolean[] rewards = Game.archive.canvas.input.rewards;
        for (int i = 0; i < rewards.length; i++) {
            out.writeBoolean(rewards[i]);
        }
    }

    public static void load(DataInputStream in) throws Exception {
        for (int i = 0; i < Game.achievements.length; i++) {
            Game.achievements[i] = in.readBoolean();
        }
        Game.completedAchievements = in.readInt();
        Game.activePet = in.readByte();
        Game.autoHealPercent = in.readByte();
        Game.autoEnergyPercent = in.readByte();
        PlayerStats.crystals = in.readInt();
        boolean[] rewards = Game.archive.canvas.input.rewards;
        for (int i = 0; i < rewards.length; i++) {
            rewards[i] = in.readBoolean();
        }
        PlayerStats.refresh(Game.player);
    }
}
