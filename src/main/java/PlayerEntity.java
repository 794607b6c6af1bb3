/**
 * The player's current and total stats, worked out by PlayerStats.refresh.
 */
public final class PlayerEntity {
    public int hp = 0;
    public int maxHp = 0;
    public int energy = 0;
    public int maxEnergy = 0;
    public int melee = 0; // Melee attack
    public int shooting = 0; // Ranged attack
    public int defense = 0;
    public int hit = 0;
    public int crit = 0;
    public int dodge = 0;
}
