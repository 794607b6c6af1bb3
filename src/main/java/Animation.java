import javax.microedition.lcdui.Image;

/**
 * Frames of one animated figure, loaded by name: /res/NAME.ani gives the frame size on its first
 * line and then one line per action with the frame numbers it plays; /res/NAME.png holds the
 * frames stacked from the top.
 */
public final class Animation {
    public Image image = null;
    public int frameWidth = 0;
    public int frameHeight = 0;
    public int[][] actions = null;

    public Animation(String name) {
        try {
            this.image = Image.createImage("/res/" + name + ".png");
            String[] lines = Game.split(Game.readText("/res/" + name + ".ani").trim(), '\n');
            int[] size = Game.ints(lines[0], ' ');
            this.frameWidth = size[0];
            this.frameHeight = size[1];
            this.actions = new int[lines.length - 1][];
            for (int i = 1; i < lines.length; i++) {
                this.actions[i - 1] = Game.ints(lines[i], ' ');
            }
        } catch (Exception e) {
            Game.logError("missing animation " + name);
        }
    }
}
