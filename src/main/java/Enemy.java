/**
 * An enemy of a map.
 */
public final class Enemy {
}
