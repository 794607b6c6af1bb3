import java.io.InputStream;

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
            InputStream in = new Object().getClass().getResourceAsStream("/res/" + name + ".ani");
            StringBuffer text = new StringBuffer();
            int c;
            while ((c = in.read()) != -1) {
                text.append((char) c);
            }
            in.close();
            String[] lines = Game.wrapText(text.toString().trim(), Integer.MAX_VALUE, GameCanvas.font, true);
            int[] size = numbers(lines[0]);
            this.frameWidth = size[0];
            this.frameHeight = size[1];
            this.actions = new int[lines.length - 1][];
            for (int i = 1; i < lines.length; i++) {
                this.actions[i - 1] = numbers(lines[i]);
            }
        } catch (Exception e) {
            Game.logError("missing animation " + name);
        }
    }

    private static int[] numbers(String line) {
        java.util.Vector values = new java.util.Vector();
        int start = 0;
        line = line.trim() + " ";
        for (int i = 0; i < line.length(); i++) {
            if (line.charAt(i) == ' ') {
                if (i > start) {
                    values.addElement(line.substring(start, i));
                }
                start = i + 1;
            }
        }
        int[] result = new int[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = Integer.parseInt((String) values.elementAt(i));
        }
        return result;
    }
}
