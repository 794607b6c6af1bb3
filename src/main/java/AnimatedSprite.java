import javax.microedition.lcdui.Graphics;

/**
 * One figure playing an Animation: action is the row of frames it plays, frame its place in that
 * row; posX and posY are its position in fixed point (Game.toFixed).
 */
public final class AnimatedSprite {
    public Animation animation = null;
    public int action = 0;
    public int frame = 0;
    public int posX = 0;
    public int posY = 0;

    public final void setAnimation(Animation animation) {
        this.animation = animation;
        this.action = 0;
        this.frame = 0;
    }

    public final void setFrame(int action) {
        this.action = action;
        this.frame = 0;
    }

    // The current frame with its bottom centre at (x, y)
    public final void draw(Graphics g, int x, int y) {
        Animation a = this.animation;
        int[] frames = a.actions[this.action];
        g.drawRegion(a.image, 0, frames[this.frame % frames.length] * a.frameHeight, a.frameWidth, a.frameHeight, 0, x, y,
                Graphics.BOTTOM | Graphics.HCENTER);
    }

    public final void update() {
        int[] frames = this.animation.actions[this.action];
        this.frame = (this.frame + 1) % frames.length;
    }
}
