/**
 * A shot in flight.
 */
public final class Bullet {
}
