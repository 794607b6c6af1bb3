import javax.microedition.lcdui.Graphics;

/**
 * The scene the canvas starts on: loads the shared resources and hands on to the main menu; a new
 * game (direction 2) passes through it on the way into play.
 */
public final class MainScene extends Scene {

    public MainScene(GameCanvas canvas) {
        super(canvas);
    }

    public final void render(Graphics g) {
        GameCanvas.fillScreen(g, 0, null);
        if (this.state == 2) {
            this.dropPrevious();
            this.canvas.setScene(this.canvas.input, (byte) 19, (byte) -1);
            return;
        }
        this.canvas.initResources();
        this.canvas.setScene(this.canvas.menuScene, (byte) 1, (byte) 0);
        if (Game.musicOn) {
            Game.musicPlayer.setPlaying(true);
        }
    }
}
