/**
 * The stats of one equipment, pet or potion item. A potion's hp and energy are what it restores.
 */
public final class ItemStats {
    public int rarity = 0; // 0 to 3, indexes Game.rarityColors
    public int requiredLevel = 1;
    public int attack = 0;
    public int crit = 0;
    public int defense = 0;
    public int hit = 0;
    public int dodge = 0;
    public int hp = 0;
    public int energy = 0;
    public int energyBonus = 0;
    public int grade = 0; // Weapon grade
    public int forgeLevel = 0; // 0 to 10, raised by Game.upgradeItem

    // The stats in item table and save order
    public int[] toArray() {
        return new int[] {rarity, requiredLevel, attack, crit, defense, hit, dodge, hp, energy, energyBonus, grade,
                forgeLevel};
    }

    public void set(int[] v) {
        rarity = v[0];
        requiredLevel = v[1];
        attack = v[2];
        crit = v[3];
        defense = v[4];
        hit = v[5];
        dodge = v[6];
        hp = v[7];
        energy = v[8];
        energyBonus = v[9];
        grade = v[10];
        forgeLevel = v[11];
    }
}
