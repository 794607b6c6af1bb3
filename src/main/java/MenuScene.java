/*
 * Runs the main menu screen: render picks a drawing routine by state, and state 1 plays a
 * four-phase intro animation before phase 3 shows the option strip and its dialogs. Keys are read
 * by handleInput only in phase 3. activateOption then starts a new game, loads the save, opens the
 * volume screen (3), the item list (4) or the about list (5), or exits. loadResources(1) must run
 * before render, since every drawing routine uses the images it loads; unloadResources(-1) drops
 * them again. onTick raises a press-any-key screen that blocks all other drawing until a key
 * arrives.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScene extends Scene {

	/**
	 * Menu cursor, used as the frame row of menuWordImg (15 pixels per row). Left and right wrap
	 * it over Game.stageData[0].length entries.
	 */
	public byte option          = 0;
	/**
	 * 0 means choosing an option, 1 means the clear-save confirmation box is shown, and 2 means
	 * the no-save notice is shown.
	 */
	public byte subState        = 0;
	/**
	 * 0 puts the cursor on the right word (x 158), and OK then closes the box. 1 puts it on the
	 * left word (x 83), and OK then starts a new game.
	 */
	public byte confirmChoice   = 0;
	/**
	 * Null means no save record was found. This also turns option 1 into the no-save notice
	 * instead of loading.
	 */
	public byte[] saveData = null;

	// words
	public String aboutText = "开发商：示例游戏\n客服电话：000-00000000\n客服邮箱：\nsupport@mail.example";

	/**
	 * 动画
	 */
	public byte phase = 0;
	/**
	 * Counts down from 12 in phase 0, up from 12 in phase 1, and up from 0 in phase 2.
	 */
	public int phaseTimer = 12;
	/**
	 * All six trail points start at the bottom-right corner (240, 320) and are stepped toward (29,
	 * 86) during phase 1.
	 */
	public int[] positionX = {240, 240, 240, 240, 240, 240};
	public int[] positionY = {320, 320, 320, 320, 320, 320};


	public MenuScene(GameCanvas canvas) { super(canvas); }

	/**
	 * Clearing keys stops a key from the previous screen from acting on the new one. States 4 and
	 * 5 also restart their list scroll at the top.
	 */
	public final void setState(byte state) {
		this.state = state; this.resetKeys();
		if (state == 4 || state == 5) {
			this.canvas.listScroll = 0;
		}
	}

	public final void render(Graphics g){
		if(Game.showPressAnyKey){
			GameCanvas.fillScreen(g, 0x6c2d03, null);
			g.setColor(0xffffff);
			Game.drawText(g, "按任意键继续", 120, 160, Graphics.HCENTER|Graphics.TOP, 0xffffff, 0x0235e8);
			// Any key dismisses the overlay, and music restarts only if it was switched on.
			if(this.canvas.keyState != 0){
				Game.showPressAnyKey = false;
				if(Game.musicOn){
					Game.musicPlayer.setPlaying(true);
				}
			}
			return;
		}
		// States 4 and 5 share drawListScreen, which branches on state itself.
		switch(this.state){
			case 1:{
				this.drawIntro(g);
				break;
			}
			case 3:{
				this.drawVolumeMenu(g);
				break;
			}
			case 4:{// 道具说明
				this.drawListScreen(g);
				break;
			}
			case 5:{// 关于
				this.drawListScreen(g);
				break;
			}
		}
	}
	public final void loadResources(byte b) {
		switch(b){
			case 1:{
				Game.musicPlayer = new MusicPlayer("/res/backmenu.mid");
				this.canvas.menuBackImg = Game.loadSprite("mainmenu.png", 30);
				this.canvas.menuWordImg = Game.loadImage("mainmenuword.png");
				this.canvas.menuArrowImg = Game.loadImage("mainmenuarrow.png");
				this.canvas.menuPlayerImg = Game.loadImage("menuplayer.png");
				this.canvas.menuPlayerShadowImg = Game.loadImage("menuplayers.png");
				this.canvas.menuPlayer1Img = Game.loadImage("menuplayer1.png");
				this.canvas.menuPlayer1ShadowImg = Game.loadImage("menuplayer1s.png");
				Game.gameMenu.shiWordImage = Game.loadImage("wordshi.png");
				Game.gameMenu.fouWordImage = Game.loadImage("wordfou.png");
				Game.gameMenu.selectImage = Game.loadImage("pselect.png");
				// With no save found, the cursor starts on option 0 (new game); otherwise it
				// starts on option 1 (load).
				this.saveData = Game.recordStore(true, null, "save");
				if(this.saveData == null) this.option = 0;
				else this.option = 1;
				this.subState = 0;
				this.confirmChoice = 0;
				Dialog d = new Dialog();
				// items and infoTexts are built once at width 131 and are kept by
				// unloadResources.
				if(this.canvas.items == null){
					this.canvas.items = d.build(Game.loadText(17), 131);
				}
				if(this.canvas.infoTexts == null){
					this.canvas.infoTexts = Game.wrapText(this.aboutText, 131, this.canvas.bigFont, true);
				}
				break;
			}
		}
	}

	public final void unloadResources(byte b) {
		switch(b) {
			// Only the menu images are released; items and infoTexts stay so the next load can
			// skip rebuilding them.
			case -1:{
				this.canvas.menuBackImg = null;
				this.canvas.menuWordImg = null;
				this.canvas.menuArrowImg = null;
				this.canvas.menuPlayerImg = null;
				this.canvas.menuPlayerShadowImg = null;
				this.canvas.menuPlayer1Img = null;
				this.canvas.menuPlayer1ShadowImg = null;
				break;
			}
		}
		System.gc();
	}

	public final void onTick() {
		// Music is stopped here and restarted by render once a key is pressed on the overlay.
		if(this.canvas.currentScene == this.canvas.menuScene){
			Game.showPressAnyKey = true;
			Game.musicPlayer.stop();
		}
	}

    /**
     * 绘制存档确认
     * @param g 画笔
     */
    private void drawSaveConfirm(Graphics g) {
        this.canvas.menuWordImg.drawRegion(g, 90, 290, 0, 15*this.option, 61, 15, 0);
        // Folds frameCounter%7 (0 to 6) into 0,1,2,3,2,1,0, so the arrows bob 0 to 3 pixels; for
        // example 5 gives 6-5 = 1.
        int i = Game.frameCounter%7;
        if (i > 3) {
            i = 6 - i;
        }
        // Transform 2 draws the 10x16 arrow mirrored on the left side, and the unmirrored copy is
        // drawn on the right.
        this.canvas.menuArrowImg.drawRegion(g, (75 + i) - 10, 290, 0, 0, 10, 16, 2);
        this.canvas.menuArrowImg.draw(g, 165 - i, 290, Graphics.TOP | Graphics.LEFT);
        int frameX;
        if (this.subState == 1) {
            g.setColor(13552844);
            g.fillRect(61, 133, 118, 54);
            g.setColor(2367524);
            g.fillRect(64, 134, 112, 52);
            g.setColor(16777215);
            g.drawString("清空存档？", 120, 135, Graphics.HCENTER|Graphics.TOP);
            if (this.confirmChoice == 0) {
				frameX = 158;
			} else {
				frameX = 83;
			}
            Game.gameMenu.shiWordImage.draw(g, 83, 170, Graphics.HCENTER|Graphics.VCENTER);
            Game.gameMenu.fouWordImage.draw(g, 158, 170, Graphics.HCENTER|Graphics.VCENTER);
            // The cursor alternates between two 24x23 frames, switching every 3 frames.
            Game.gameMenu.selectImage.drawRegion(g, frameX - 12, 159, 0, (Game.frameCounter/3%2)*23, 24, 23, 0);
        } else if(this.subState == 2){
			g.setColor(13552844);
            g.fillRect(61, 133, 118, 54);
            g.setColor(2367524);
            g.fillRect(64, 134, 112, 52);
            g.setColor(16777215);
            g.drawString("无存档", 120, 145, Graphics.HCENTER|Graphics.TOP);
        }
    }

    private void drawListScreen(Graphics g) {
        this.canvas.menuBackImg.draw(g, 0, 0, Graphics.TOP|Graphics.LEFT);
        this.canvas.menuPlayer1Img.draw(g, 47, 82, Graphics.TOP|Graphics.LEFT);
        this.canvas.menuPlayerImg.draw(g, 24, 66, Graphics.TOP|Graphics.LEFT);
        Game.gameMenu.drawPanel(g);
        Item[] items = null;
        String[] strArr = null;
        // Title frame row is 4 for the about screen and 3 for the item screen.
        int i = 0;
		if(this.state == 5) {
				strArr = this.canvas.infoTexts;
				i = 4;
			} else {
            items = this.canvas.items;
            i = 3;
        }
        this.canvas.menuWordImg.drawRegion(g, 40, 64, 0, 15*i, 61, 15, 0);
        if (this.state == 5) {
            this.canvas.drawTextListCentered(g, strArr, 55, 85, 171, 16777215);
        } else {
            this.canvas.drawItemList(g, items, 55, 85, 171, 16777215);
        }
        Sprite.fillArea(g, 0, 0, 240, 320);
        this.canvas.okCancelImgs[1].draw(g, 234, 318, Graphics.BOTTOM|Graphics.RIGHT);
        if (isHeld(GameCanvas.backKeys)) {
            // phase is not reset, so returning lands straight on the phase 3 menu without
            // replaying the intro.
            this.setState((byte)1);
        }
    }

    private void drawVolumeMenu(Graphics g) {
        this.canvas.menuBackImg.draw(g, 0, 0, Graphics.TOP|Graphics.LEFT);
        this.canvas.menuPlayer1Img.draw(g, 47, 82, Graphics.TOP|Graphics.LEFT);
        this.canvas.menuPlayerImg.draw(g, 24, 66, Graphics.TOP|Graphics.LEFT);
        Game.gameMenu.drawPanel(g);
        this.canvas.okCancelImgs[1].draw(g, 234, 318, Graphics.BOTTOM|Graphics.RIGHT);
        if (isHeld(GameCanvas.backKeys)) {
            this.setState((byte)1);
			return;
        }
        // Left at volume 0 stops the music and marks it off. Right raises the volume up to
        // Game.maxVolume, and the player gets ten times the value (volume 5 gives 50). Right also
        // restarts music once the volume is above 0.
        if(isHeld(GameCanvas.leftKeys)) {
			if(Game.volume > 0){
		        Game.volume--;
				Game.musicPlayer.setVolume(Game.volume*10);
			} else{
				if(Game.volume == 0){
					Game.musicPlayer.stop();
					Game.musicOn = false;
				}
			}
		} else{
			if(isHeld(GameCanvas.rightKeys)){
				if(Game.volume < Game.maxVolume){
					Game.volume++;
					Game.musicPlayer.setVolume(Game.volume*10);
				}
				if(Game.volume > 0 && !Game.musicOn){
					Game.musicPlayer.setPlaying(true);
					Game.musicOn = true;
				}
			}
		}
		// Keys are cleared on every frame that reaches here, whether or not one was used.
		this.resetKeys();
    	g.setColor(0xffffff);
    	g.drawString("音量设置", 80, 140, Graphics.BOTTOM|Graphics.LEFT);
    	Game.drawNumber(g, Game.volume, 82, 160);
    }

    /**
     * 选中选项
     */
    private void activateOption() {
        switch(this.option){
			case 0:{
				// A new game resets progress and switches to mainScene.
				this.canvas.resetGame();
				this.canvas.listScroll = 0;
				Game.lastStage = 0;
				Game.progress = 0;
				this.canvas.setScene(this.canvas.mainScene, (byte)2, (byte)-1);
				break;
            }
        case 1:
            // handleInput already shows the no-save notice in this case, so this return only
            // guards direct calls.
            if (this.saveData == null) {
                return;
            }
            this.canvas.resetGame();
            GameCanvas.loadGame();
            ArrayUtils.clear(Game.buffer);
			// After loading, lastStage is set to 99, potionPage entries 147 and 148 are set to
			// 1000, and control passes to canvas.input in state 19.
			Game.lastStage = 99;
			Game.gameMenu.potionPage.set(147, 1000);
			Game.gameMenu.potionPage.set(148, 1000);
            this.resetKeys();
            this.canvas.setScene(this.canvas.input, (byte)19, (byte)-1);
            return;
        case 2:
            this.setState((byte)3);
            return;
        case 3:
            this.setState((byte)4);
            return;
        case 4:
            this.setState((byte)5);
            return;
        case 5:
            this.canvas.stopThread();
            this.canvas.midlet.exit();
            return;
        default:
            return;
        }
    }

    /**
     * 处理输入
     */
    private boolean handleInput() {
        // Always returns false, so drawIntro always draws after this call.
        if (this.canvas.keyStateCopy == 0) {
            return false;
        }
        // Before phase 3, keys are ignored but still cleared at the end, so presses during the
        // intro are dropped.
        if (this.phase == 3) {
            switch(this.subState){
			case 0:{
			    if(isHeld(GameCanvas.okKeys)){
			        // New game asks for confirmation first. Load without a save shows the notice.
			        // Every other option acts at once.
			        if(this.option == 0){
				        this.subState = 1;
				        break;
				    } else{
				        if(this.option != 1){
				            this.activateOption();
				            break;
				        } else{
				            if(this.saveData == null){
				                this.subState = 2;
				                break;
				            } else{
				                this.activateOption();
				                break;
				            }
				        }
				    }
				} else{
				    if(isHeld(GameCanvas.leftKeys)){
				        // With six entries, left from option 0 wraps to 5 and right from 5 wraps
				        // to 0.
				        this.option--;
					    if(this.option < 0){
					        this.option = (byte)(Game.stageData[0].length - 1);
					    }
				    } else{
				        if(isHeld(GameCanvas.rightKeys)){
				            this.option++;
						    if(this.option > Game.stageData[0].length-1){
						        this.option = 0;
						    }
				        }
				    }
				}
					break;
                }
			case 1:{
	            // The dialog uses isPressed, while the option strip uses isHeld.
	            if (isPressed(GameCanvas.leftKeys)) {
					this.confirmChoice = 1;
				} else{
				    if(isPressed(GameCanvas.rightKeys)){
						this.confirmChoice = 0;
				    } else{
				        if(isPressed(GameCanvas.okKeys)){
				            if(this.confirmChoice == 0){
				                this.subState = 0;
				            } else{
				                this.activateOption();
				            }
				        } else{
				            if(isPressed(GameCanvas.backKeys)){
				                this.confirmChoice = 0;
						        this.subState = 0;
				            }
				        }
				    }
				}
				break;
                }
			case 2:{
			    // keyStateCopy is already non-zero here, so any key closes the notice.
			    if(this.canvas.keyStateCopy != 0){
			        this.subState = 0;
				}
					break;
                }
            }
        }
        this.resetKeys();
        return false;
    }

    private void drawIntro(Graphics g) {
        if(!this.handleInput()) {
            switch(this.phase) {
				case 0: {
					this.canvas.menuBackImg.draw(g, 0, 0, Graphics.TOP|Graphics.LEFT);
					// Covers the background with phaseTimer>>1 layers of 60x80 black tiles across
					// a 5x4 grid. At timer 12 that is 6 layers, fading to 0 layers at timer 1, so
					// phase 1 begins after 12 frames.
					for(int pass = 0; pass < this.phaseTimer >> 1; ++pass) {
						for(int col = 0; col < 5; ++col) {
							for(int row = 0; row < 4; ++row) {
								this.canvas.blackImg.draw(g, col*60, row*80, Graphics.TOP | Graphics.LEFT);
							}
						}
					}
					--this.phaseTimer;
					if(this.phaseTimer == 0) {
						this.phaseTimer = 12;
						this.phase = 1;
					}
					break;
				}
				case 1: {
					this.canvas.menuBackImg.draw(g, 0, 0, Graphics.TOP|Graphics.LEFT);
					boolean arrived = true;
					for(int i = 0; i < this.positionX.length; ++i) {
						if(i == this.positionX.length - 1) {
							this.canvas.menuPlayerImg.draw(g, this.positionX[i], this.positionY[i], Graphics.TOP|Graphics.LEFT);
						} else {
							this.canvas.menuPlayerShadowImg.draw(g, this.positionX[i], this.positionY[i], Graphics.TOP|Graphics.LEFT);
						}
						// Later points move faster: at timer 12, point 0 moves at speed 6 and
						// point 5 (drawn as the player) at 6+10 = 16. Only point 0, the slowest,
						// decides when the phase ends.
						int[] step = stepToward(29, 86, this.positionX[i], this.positionY[i], (this.phaseTimer >> 1)+(i << 1));
						this.positionX[i] = step[0];
						this.positionY[i] = step[1];
						if(i == 0 && step[2] == 0) {
							arrived = false;
						}
					}
					// The timer keeps growing, so every point speeds up each frame until point 0
					// arrives.
					++this.phaseTimer;
					if(arrived) {
						this.phaseTimer = 0;
						this.phase = 2;
					}
					break;
				}
				case 2: {
					this.canvas.menuBackImg.draw(g, 0, 0, Graphics.TOP|Graphics.LEFT);
					int fade;
					// Timer 0-10 stacks 0-5 layers of menuPlayer1ShadowImg. Timer 11-20 shows menuPlayer1Img under
					// 4-0 layers, and phase 3 begins after 21 frames.
					if((fade = this.phaseTimer) > 10) {
						fade = 20 - fade;
						this.canvas.menuPlayer1Img.draw(g, 53, 102, Graphics.TOP|Graphics.LEFT);
					}
					// Each pair of timer steps adds or removes one shadow layer.
					for(int j = 0; j < fade >> 1; ++j) {
						this.canvas.menuPlayer1ShadowImg.draw(g, 53, 102, Graphics.TOP|Graphics.LEFT);
					}
					this.canvas.menuPlayerImg.draw(g, 29, 86, Graphics.TOP|Graphics.LEFT);
					++this.phaseTimer;
					if(this.phaseTimer > 20) {
						this.phaseTimer = 0;
						this.phase = 3;
					}
					break;
				}
				case 3: {
					this.canvas.menuBackImg.draw(g, 0, 0, Graphics.TOP|Graphics.LEFT);
					this.canvas.menuPlayer1Img.draw(g, 53, 102, Graphics.TOP|Graphics.LEFT);
					this.canvas.menuPlayerImg.draw(g, 29, 86, Graphics.TOP|Graphics.LEFT);
					this.drawSaveConfirm(g);
					break;
				}
			}
        }
    }

	// Moves (x, y) one step toward the target; element 2 is 1 once both axes have arrived
	private static int[] stepToward(int targetX, int targetY, int x, int y, int speed) {
		boolean reachedX = false;
		boolean reachedY = false;
		int fixedTargetX = Game.toFixed(targetX);
		int fixedTargetY = Game.toFixed(targetY);
		int fixedX = Game.toFixed(x);
		int fixedY = Game.toFixed(y);
		int fixedSpeed = Game.toFixed(speed);
		// dx and dy are scaled down by 8 before squaring to keep the sum within int. Both step
		// components divide by the same distance, so the direction is unchanged.
		int dx = fixedTargetX - fixedX >> 3;
		int dy = fixedTargetY - fixedY >> 3;
		int distance;
		distance = dx*dx + dy*dy;
		short stepX;
		short stepY;
		// Zero distance gives a zero step, and the checks below then snap both axes to the target.
		if((distance = Game.isqrt(distance)) == 0) {
			stepX = 0;
			stepY = 0;
		} else {
			stepX = (short)(fixedSpeed*dx/distance);
			stepY = (short)(fixedSpeed*dy/distance);
		}
		int newX;
		// Snaps to the target when the step is zero or would pass it. A step landing exactly on
		// the target is not flagged and reports arrival on the next call.
		if((stepX >= 0 || fixedX + stepX < fixedTargetX) && (stepX <= 0 || fixedX + stepX > fixedTargetX)) {
			newX = fixedTargetX;
			reachedX = true;
		} else {
			newX = fixedX + stepX;
		}
		int newY;
		if((stepY >= 0 || fixedY + stepY < fixedTargetY) && (stepY <= 0 || fixedY + stepY > fixedTargetY)) {
			newY = fixedTargetY;
			reachedY = true;
		} else {
			newY = fixedY + stepY;
		}
		int[] result = new int[]{newX >> 7, newY >> 7, 0};
		if(reachedX && reachedY) {
			result[2] = 1;
		}
		return result;
	}

}
