import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The in-game scene. State 19 runs the stage select; the other states draw over it: 16 the in-game
 * menu, 17 a dialog, 0 the system menu, 15 its help list and 14 the purchase prompt.
 */
public final class InputHandler extends Scene {
    // Rewards handed out once, by number
    public boolean[] rewards = new boolean[1];
    private String[] dialogLines = null;
    private String[] helpLines = null;
    private byte menuCursor = 0;
    // The purchase prompt's second step: its second text asks to confirm
    private boolean confirming = false;

    public InputHandler(GameCanvas canvas) {
        super(canvas);
    }

    public final void setState(byte state) {
        super.setState(state);
        this.canvas.listScroll = 0;
        this.confirming = false;
        if (state == 17) {
            this.dialogLines = Game.wrapText(Game.readText("/res/" + Game.dialogName + ".txt"), 170, GameCanvas.font, true);
        }
    }

    public final void render(Graphics g) {
        this.dropPrevious();
        Game.cursorBlink = Game.frameCounter % 18;
        if (this.state != 19) {
            Game.stageSelect.drawStage(g);
            return;
        }
        if (Game.stageSelect.dirty) {
            Game.stageSelect.loadAssets();
        }
        if (Game.dialogPending) {
            this.setState((byte) 17);
        }
        Game.stageSelect.render(g);
    }

    // What this scene's state shows over the stage select
    public final void drawOverlay(Graphics g) {
        switch (this.state) {
            case 16:
                Game.gameMenu.paint(g);
                if (Game.gameMenu.exitRequested) {
                    this.setState(Game.dialogPending ? (byte) 17 : (byte) 19);
                }
                break;
            case 17:
                Dialog.frameImage.draw(g, 120, 300, Graphics.BOTTOM | Graphics.HCENTER);
                this.canvas.drawTextListCentered(g, this.dialogLines, 35, 214, 80, 0xffffff);
                if (this.canvas.keyStateCopy != 0) {
                    // On a first visit another dialog is followed by the stage's greeting; the
                    // arrival counts as seen once the greeting has shown
                    String greeting = SaveData.stageNpcs[SaveData.selectedSlot].greeting;
                    Game.dialogPending = SaveData.slotState(0) == 0 && !greeting.equals(Game.dialogName);
                    SaveData.slotRecords[SaveData.selectedSlot][0] = (byte) (Game.dialogPending ? 0 : 1);
                    if (Game.dialogPending) {
                        Game.dialogName = greeting;
                    }
                    this.setState((byte) 19);
                }
                break;
            case 0:
                this.drawSystemMenu(g);
                break;
            case 15:
                if (this.helpLines == null) {
                    Vector lines = new Vector();
                    for (int i = 0; i < this.canvas.helpTexts.length; i++) {
                        String[] rows = Game.wrapText(this.canvas.helpTexts[i], 180, GameCanvas.font, true);
                        for (int j = 0; j < rows.length; j++) {
                            lines.addElement(rows[j]);
                        }
                    }
                    this.helpLines = new String[lines.size()];
                    lines.copyInto(this.helpLines);
                }
                GameCanvas.fillScreen(g, 0x202020, new int[]{20, 40, 200, 240});
                this.canvas.drawTextList(g, this.helpLines, 50, 200, GameCanvas.fontHeight);
                g.setClip(0, 0, 240, 320);
                if (this.isPressed(GameCanvas.backKeys)) {
                    this.setState((byte) 0);
                }
                break;
            case 14:
                this.drawPurchase(g);
                break;
            default:
                break;
        }
    }

    // Continue, sound, help and exit, picked with up/down and OK; back returns to play
    private void drawSystemMenu(Graphics g) {
        Sprite[] labels = {this.canvas.sysContinue, this.canvas.sysSound, this.canvas.sysHelp, this.canvas.sysExit};
        GameCanvas.fillScreen(g, 0x202020, new int[]{70, 100, 100, 120});
        for (int i = 0; i < labels.length; i++) {
            labels[i].draw(g, 120, 110 + i * 26, Graphics.TOP | Graphics.HCENTER);
        }
        g.setColor(0xffcc00);
        g.drawRect(74, 108 + this.menuCursor * 26, 91, 22);
        if (this.isPressed(GameCanvas.scrollUpKeys)) {
            this.menuCursor = (byte) ((this.menuCursor + 3) % 4);
        } else if (this.isPressed(GameCanvas.scrollDownKeys)) {
            this.menuCursor = (byte) ((this.menuCursor + 1) % 4);
        } else if (this.isPressed(GameCanvas.backKeys)) {
            this.setState((byte) 19);
        } else if (this.isPressed(GameCanvas.okKeys)) {
            switch (this.menuCursor) {
                case 0:
                    this.setState((byte) 19);
                    break;
                case 1:
                    Game.musicOn = !Game.musicOn;
                    Game.musicPlayer.setPlaying(Game.musicOn);
                    break;
                case 2:
                    this.setState((byte) 15);
                    break;
                default:
                    this.canvas.stopThread();
                    this.canvas.midlet.exit();
                    break;
            }
        }
    }

    public final boolean hasKey(byte key) {
        return ((this.canvas.keyState | this.canvas.keyStateCopy) & (1 << key)) != 0;
    }

    public final boolean isRewardClaimed(byte reward) {
        return this.rewards[reward];
    }

    /**
     * Hands out the reward once: items 124 to 130 go into the bag and the menu says so. True when
     * the reward was given on this call.
     */
    public final boolean claimReward(byte reward) {
        if (this.rewards[reward]) {
            return false;
        }
        this.rewards[reward] = true;
        for (int id = 124; id < 131; id++) {
            Game.gameMenu.bagPage.addItem(new Item(id));
            Game.gameMenu.taskData.updateItemCount(id, 1, false);
        }
        Game.gameMenu.showMessage("\u83b7\u5f97\u5956\u52b1\u7269\u54c1");
        return true;
    }

    public static boolean hasFreeSlots(int count) {
        ItemSlots bag = Game.gameMenu.bagPage.blocks[0];
        return bag.capacity - bag.itemCount >= count;
    }

    /**
     * State 14, the purchase prompt: the chapter's title, the step's question, the fee, the price so
     * far and the shop text on a dark box. The first step asks with the chapter's first text, OK
     * then confirms with its second text; a step without its texts is skipped. OK on the last step
     * asks the billing server: paid records the purchase and returns to the stage select, otherwise
     * a refusal shows until a key. Back returns to the stage select.
     */
    public final void drawPurchase(Graphics g) {
        GameCanvas c = this.canvas;
        g.setColor(0x202020);
        g.fillRect(16, 80, 208, 160);
        g.setColor(0xffffff);
        g.drawRect(16, 80, 208, 160);
        if (Game.purchaseRefused) {
            Game.drawText(g, "购买未成功\n按任意键返回", 16, 160, 208, 2, GameCanvas.font, 0xffffff);
            if (c.keyState != 0 || c.keyStateCopy != 0) {
                Game.purchaseRefused = false;
                this.setState((byte) 19);
            }
            return;
        }
        int chapter = Game.payChapter();
        boolean second = this.confirming || !Scene.hasFirstTexts;
        String question = !second ? Scene.firstTexts[chapter] : Scene.hasSecondTexts ? Scene.secondTexts[chapter] : "";
        Game.drawText(g, c.levelTexts[chapter] + "\n" + question + "\n资费" + c.feeScale + "元，已付"
                + c.buyData[c.buyData.length - 1] + "元，需" + Game.chapterPrice(chapter) + "元" + c.shopText, 20, 86, 200, 1,
                GameCanvas.font, 0xffffff);
        g.drawString("确定", 20, 236, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("返回", 220, 236, Graphics.BOTTOM | Graphics.RIGHT);
        if (this.isPressed(GameCanvas.okKeys)) {
            if (!second && Scene.hasSecondTexts) {
                this.confirming = true;
            } else if (Network.requestPurchase(Scene.phoneNumber, Scene.contentCode, c.feeScale, chapter)) {
                c.recordPurchase();
                this.setState((byte) 19);
            } else {
                Game.purchaseRefused = true;
                this.resetKeys();
            }
        } else if (this.isPressed(GameCanvas.backKeys)) {
            this.setState((byte) 19);
        }
    }
}
