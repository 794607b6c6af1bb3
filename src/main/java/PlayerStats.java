/**
 * The player's level and money, and the sum of base stats, equipment and the active pet.
 */
public final class PlayerStats {
    public static int level = 1;
    public static int chips = 0;
    public static int crystals = 0;

    // Base energy before equipment and pet
    private static final int baseEnergy = 100;

    /**
     * Totals the base stats of ArrayUtils, the five equipped items and the active pet into
     * player; hp and energy keep their value up to the new maximum.
     */
    public static void refresh(PlayerEntity player) {
        int[] sum = new int[12];
        for (int slot = 0; slot < 6; slot++) {
            Item item = slot < 5 ? Game.gameMenu.getEquipped(slot)
                    : Game.activePet == -1 ? null : Game.gameMenu.petPage.blocks[Game.activePet].items[0];
            if (item != null && item.stats != null) {
                int[] values = item.stats.toArray();
                for (int i = 0; i < values.length; i++) {
                    sum[i] += values[i];
                }
            }
        }
        Item melee = Game.gameMenu.getEquipped(0);
        Item ranged = Game.gameMenu.getEquipped(1);
        // Indexes as in ItemStats.toArray
        player.maxHp = ArrayUtils.maxHp + sum[7];
        player.maxEnergy = baseEnergy + sum[8] + sum[9];
        player.melee = ArrayUtils.attackPower + (melee == null ? 0 : melee.stats.attack);
        player.shooting = ArrayUtils.attackPower + (ranged == null ? 0 : ranged.stats.attack);
        player.defense = ArrayUtils.defense + sum[4];
        player.hit = ArrayUtils.agility + sum[5];
        player.crit = ArrayUtils.luck + sum[3];
        player.dodge = ArrayUtils.agility + sum[6];
        player.hp = Math.min(player.hp, player.maxHp);
        player.energy = Math.min(player.energy, player.maxEnergy);
    }
}
