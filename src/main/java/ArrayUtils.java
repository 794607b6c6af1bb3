/**
 * The player's base stats and the game's flags, kept in the save.
 */
public final class ArrayUtils {
    public static int exp = 0;
    public static int bonusExp = 0;
    public static int maxHp = 100;
    public static int attackPower = 39;
    public static int defense = 15;
    public static int agility = 9;
    public static int luck = 0;
    public static boolean[] flags = new boolean[172];

    public static void clear(byte[] array) {
        for (int i = 0; i < array.length; i++) {
            array[i] = 0;
        }
    }
}
