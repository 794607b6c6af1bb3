/*
 * Creates the one GameCanvas on the first startApp and shows it on every start, reusing it after a
 * pause; exit ends the MIDlet itself.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: builds the one GameCanvas and shows it.
 */
public final class GameMIDlet extends MIDlet {
    private GameCanvas canvas = null;

    protected void startApp() {
        if (this.canvas == null) {
            this.canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public final void exit() {
        this.destroyApp(true);
        this.notifyDestroyed();
    }
}
