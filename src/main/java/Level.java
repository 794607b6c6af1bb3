/**
 * A level of the run: where the player starts and how far the run has got.
 */
public final class Level {
    public int startX = 0;
    public int startY = 0;
    public int progress = 0;

    public Level(int startX, int startY) {
        this.startX = Game.toFixed(startX);
        this.startY = Game.toFixed(startY);
    }
}
