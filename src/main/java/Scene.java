import javax.microedition.lcdui.Graphics;

/**
 * A screen of the game: GameCanvas paints the current one and hands it the keys. Also holds the
 * pay details read from /res/fish and the pay-info server.
 */
public class Scene {
    // Pay details
    public static String contentCode = null;
    public static String phoneNumber = null;
    public static String feeA = null;
    public static String feeB = null;
    public static String infoCode = null;
    public static boolean hasFirstTexts = false;
    public static boolean hasSecondTexts = false;
    public static String[] firstTexts = null;
    public static String[] secondTexts = null;

    public GameCanvas canvas = null;
    public byte state = 0;

    public Scene(GameCanvas canvas) {
        this.canvas = canvas;
    }

    // Runs when GameCanvas.setScene makes this scene current: loads the resources of the given
    // direction and starts in that state
    public void enter(byte direction) {
        this.loadResources(direction);
        this.setState(direction);
    }

    /**
     * The scene left behind drops its resources; called at the start of the next frame, once the
     * scene that switched has finished drawing.
     */
    public final void dropPrevious() {
        if (this.canvas.previousScene != this) {
            this.canvas.previousScene.unloadResources((byte) -1);
            this.canvas.previousScene = this;
        }
    }

    public void setState(byte state) {
        this.state = state;
        this.resetKeys();
    }

    public void resetKeys() {
        this.canvas.keyState = 0;
        this.canvas.keyStateCopy = 0;
    }

    // True when one of the game keys was pressed since the last frame
    public boolean isPressed(byte[] keys) {
        return anyKey(this.canvas.keyStateCopy, keys);
    }

    // True while one of the game keys is down, or when one was pressed since the last frame
    public boolean isHeld(byte[] keys) {
        return anyKey(this.canvas.keyState | this.canvas.keyStateCopy, keys);
    }

    private static boolean anyKey(int down, byte[] keys) {
        for (int i = 0; i < keys.length; i++) {
            if ((down & (1 << keys[i])) != 0) {
                return true;
            }
        }
        return false;
    }

    // The game is hidden
    public void pause() {
        this.onTick();
    }

    // The game loop stops
    public void stop() {
        this.resetKeys();
    }

    public void render(Graphics g) {
    }

    public void loadResources(byte direction) {
    }

    public void unloadResources(byte direction) {
    }

    public void onTick() {
    }
}
