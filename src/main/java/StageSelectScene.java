import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Stage select scene. Shows 4 stage photos arranged in a 2x2 grid.
 * When auto-play is triggered, the photos are revealed one per frame in a fixed play order.
 */
public final class StageSelectScene {

	private Sprite backgroundSprite = null; // scene background
	private Sprite backgroundSprite2 = null; // background behind the NPC names
	private Sprite selectSprite1 = null; // selection highlight for the bottom row
	private Sprite selectSprite2 = null; // selection highlight for the top row
	public Sprite selectSprite3 = null;
	public Sprite selectSprite4 = null;
	public Sprite wordSelectSprite = null; // word select overlay
	public Sprite[] stageSprites = null; // stage images (12 total)
	private Sprite[] photoSprites = null; // 4 photo thumbnails for the grid
	private Sprite earthSprite = null; // animated Earth icon
	public Sprite[] npcWordSprites = null; // NPC word images
	private Sprite[] npcNameSprites = null; // NPC name labels
	private AnimatedSprite player = null; // player character shown at the bottom of the screen

	// Highlight positions per slot: top-left, top-right, bottom-left, bottom-right
	private final int[][] highlightPositions = { {56, 202}, {147, 202}, {46, 238}, {149, 236} };
	// Photo thumbnail positions per slot
	private final int[][] markerOffsets = { {54, 177}, {144, 170}, {48, 218}, {153, 218} };

	private int frameIndex = 0;

	private GameCanvas context = null;
	private InputHandler inputState = null;

	// Cleared when assets are loaded, set again by beginAutoPlay()
	public boolean dirty = true;

	// Index of the currently selected stage photo (0-3)
	private int selectedIndex = 0;
	// 4 stage entries corresponding to the 4 selectable stages
	private Effect[] stageEntries = new Effect[4];

	// --- Auto-play mode ---
	// Position within playOrder
	private int playIndex = 0;
	// Auto-play flag — when true, the scene reveals the photos in order and ignores manual input
	private boolean autoPlaying = false;

	// Whether each photo slot is visible
	private boolean[] slotVisible = { true, true, true, true };

	// Stage code for each photo slot
	private String[] stageCodes = { "18", "16", "15", "17" };

	// Order in which the slots are revealed during auto-play
	private byte[] playOrder = { 2, 1, 3, 0 };

	public StageSelectScene(GameCanvas canvas){
		this.context = canvas;
		this.inputState = canvas.input;
	}

	/**
	 * Draws the scene and handles at most one input action per frame. Every sprite field must have
	 * been set by loadAssets; after unloadAssets this throws.
	 */
	public final void render(Graphics g){
		// --- Auto-play state advancement ---
		// When auto-play is active, switch to the next photo slot every frame.
		if(this.autoPlaying){
			// playIndex runs 0-3 while autoPlaying is set and is reset only by resetSlots during
			// loadAssets, so loadAssets must run between beginAutoPlay and the next render.
			this.selectedIndex = this.playOrder[this.playIndex];
			// Reveal the selected photo
			this.slotVisible[this.selectedIndex] = true;
			Game.stagePending = true;
			// Set on every auto-play frame, so the last slot in playOrder wins: slots 2, 1, 3, 0
			// give codes "15", "16", "17" and finally "18".
			Game.currentStageCode = this.stageCodes[this.selectedIndex];
			// Advance to the next play order entry
			this.playIndex++;
			// When all 4 photos have been revealed, end auto-play
			if(this.playIndex > 3){
				this.autoPlaying = false;
			}
		}

		// Set the currently selected stage
		Game.stage = this.stageEntries[this.selectedIndex];

		// --- Draw the stage select screen ---
		this.drawStage(g);

		// --- Draw the NPC names for this stage ---
		// Two NPC name indices per stage id
		int[] npcData = null;
		// stageId must be 10-13; any other id leaves npcData null and the name draws below fail.
		switch(Game.stage.stageId){
		case 10: npcData = new int[] {0, 1}; break;
		case 11: npcData = new int[] {2, 3}; break;
		case 12: npcData = new int[] {4, 5}; break;
		case 13: npcData = new int[] {6, 7}; break;
		}

		// Draw the name panel background at (31, 85)
		this.backgroundSprite2.draw(g, 31, 85, 20);

		// Draw the two NPC names on top of the panel
		this.npcNameSprites[npcData[0]].draw(g, 67, 65, 20);
		// Anchor 20 is Graphics.TOP|Graphics.LEFT (16|4), as in the other draws that pass 20.
		this.npcNameSprites[npcData[1]].draw(g, 120, 98, 20);

		// During auto-play, no input handling
		if(this.autoPlaying){
			// Drawing is already done, so auto-play frames still show the scene; only input is
			// skipped.
			return;
		}

		// --- Input handling when manual control is allowed ---
		// Direction keys move between photo slots
		if(this.inputState.isPressed(GameCanvas.scrollUpKeys)){
			// Move up from the second row, reset animation frame
			if(this.selectedIndex>1){
				// Slots 0-1 are the top row and 2-3 the bottom row, so moving by 2 keeps the
				// column.
				this.selectedIndex = this.selectedIndex-2;
				this.frameIndex = 0;
			}
			// Each direction branch returns even when the move is blocked, so only one key is
			// acted on per frame.
			return;
		} else if(this.inputState.isPressed(GameCanvas.scrollDownKeys)){
			// Move down from the first row
			if(this.selectedIndex<2){
				this.selectedIndex = this.selectedIndex+2;
				this.frameIndex = 0;
			}
			return;
		} else if(this.inputState.isPressed(GameCanvas.leftKeys)){
			// Move to the adjacent photo on the left
			if(this.selectedIndex%2==1){
				// Odd slots are the right column.
				this.selectedIndex--;
				this.frameIndex = 0;
			}
			return;
		} else if(this.inputState.isPressed(GameCanvas.rightKeys)){
			// Move to the adjacent photo on the right
			if(this.selectedIndex%2==0){
				this.selectedIndex++;
				this.frameIndex = 0;
			}
			return;
		}

		// Codes 17 and 18 are checked only when no direction key is down.
		if(this.inputState.hasKey((byte) 17)){
			Game.gameMenu.openScreen(0);
			this.inputState.setState((byte) 16);
			return;
		}
		// Target state depends on Game.canPlay()
		else if(this.inputState.hasKey((byte) 18)){
			if(Game.canPlay()){
				this.inputState.setState((byte) 0);
			} else{
				this.inputState.setState((byte) 14);
			}
			return;
		}

		// Confirm the highlighted stage
		if(this.inputState.hasKey((byte) 5) || this.inputState.hasKey((byte) 14)){
			// The slot is chosen before slotState(0) is read. enter() runs when it reports 0,
			// leave() otherwise, and update() follows in both cases.
			SaveData.selectSlot(Game.stage.stageId);

			if(SaveData.slotState(0)==0){
				Game.stage.enter();
			} else{
				Game.stage.leave();
			}

			Game.stage.update(this.inputState);
		}
	}

	public final void drawStage(Graphics g){
		// --- Draw the background ---
		this.backgroundSprite.draw(g, 0, 0, 20);

		// --- Draw the Earth icon ---
		// Ping-pong through 8 frames of 56x56
		int earthFrame = (Game.frameCounter%48)/3;
		// frameCounter%48 gives 0-47 and /3 gives 0-15. Values 8-15 fold to 7-0, so the 8 frames
		// play forward then back, each held 3 frames. Example: counter 30 gives 10, which folds to
		// 5, source y 280.
		if(earthFrame>7) earthFrame = 15-earthFrame;
		this.earthSprite.drawRegion(g, 92, 142, 0, 56*earthFrame, 56, 56, 0);

		// --- Draw the selection highlight; right column uses the mirrored image ---
		switch(this.selectedIndex){
			case 0: // Top-left
				this.selectSprite2.draw(g, this.highlightPositions[this.selectedIndex][0], this.highlightPositions[this.selectedIndex][1], Graphics.TOP|Graphics.LEFT);
				break;
			case 1: // Top-right, mirrored
				// Transform 2 mirrors the region, and the same highlightPositions entry gives its
				// top-left corner.
				this.selectSprite2.drawRegion(g, this.highlightPositions[this.selectedIndex][0], this.highlightPositions[this.selectedIndex][1], 0, 0, this.selectSprite2.width, this.selectSprite2.height, 2);
				break;
			case 2: // Bottom-left
				this.selectSprite1.draw(g, this.highlightPositions[this.selectedIndex][0], this.highlightPositions[this.selectedIndex][1], Graphics.TOP|Graphics.LEFT);
				break;
			case 3: // Bottom-right, mirrored
				this.selectSprite1.drawRegion(g, this.highlightPositions[this.selectedIndex][0], this.highlightPositions[this.selectedIndex][1], 0, 0, this.selectSprite1.width, this.selectSprite1.height, 2);
				break;
		}

		// --- Draw the animated player sprite ---
		this.player.posX = Game.toFixed(120+Game.shakeX);
		// posX/posY get the shaken position through Game.toFixed, while draw is given the plain
		// 120, 220. update runs after the draw, so it affects the next frame.
		this.player.posY = Game.toFixed(220+Game.shakeY);
		this.player.draw(g, 120, 220);
		this.player.update();

		// --- Draw the 4 photo thumbnails ---
		for(int i=0; i<4; i++){
			// Only draw photos that are marked visible
			if(this.slotVisible[i]){
				// The currently selected photo bobs up and down
				if(i==this.selectedIndex){
					int offsetY = this.frameIndex;
					// The offset rises 0-4 for frameIndex 0-4, falls 4-0 for 5-9, and is -1 at 10,
					// one pixel below rest.
					if(offsetY>4) offsetY = 9-offsetY;
					this.photoSprites[i].draw(g, this.markerOffsets[i][0], this.markerOffsets[i][1]-offsetY, Graphics.TOP|Graphics.LEFT);
				} else{
					// Non-selected photos stay fixed at their position
					this.photoSprites[i].draw(g, this.markerOffsets[i][0], this.markerOffsets[i][1], Graphics.TOP|Graphics.LEFT);
				}
			}
		}

		// --- Advance the frame animation counter ---
		this.frameIndex++;
		// This gives an 11-frame cycle, 0-10, which the bob offset above relies on.
		if(this.frameIndex>10){
			this.frameIndex = 0;
		}

		// Drawn last so the input overlay sits above the photos.
		this.inputState.drawOverlay(g);
	}

	/**
	 * Load all assets for this scene: stage entries, images and the player character.
	 */
	public final void loadAssets(){
		// --- Reset the slot visibility ---
		resetSlots();

		// --- Clear the dirty flag ---
		this.dirty = false;

		// --- Create the 4 stage entries ---
		this.stageEntries[0] = createEntry((short) 11);
		// Slots 0-3 get ids 11, 12, 10, 13, which are not ascending. Photo i, stageCodes[i] and
		// the highlight for slot i all share the same index.
		this.stageEntries[1] = createEntry((short) 12);
		this.stageEntries[2] = createEntry((short) 10);
		this.stageEntries[3] = createEntry((short) 13);

		Game.initStageData();

		// Stage images (12 total)
		this.stageSprites = new Sprite[12];
		for(int i=0;i<this.stageSprites.length;i++){
			// Loads stage0.png through stage11.png.
			this.stageSprites[i] = Game.loadImage("stage"+i+".png");
		}

		// --- Load graphic assets ---
		this.backgroundSprite = Game.loadImage("tbackgroup.png");
		this.backgroundSprite2 = Game.loadImage("tbackgroup2.png");
		this.earthSprite = Game.loadImage("tearth.png");
		this.selectSprite1 = Game.loadImage("tselect1.png");
		this.selectSprite2 = Game.loadImage("tselect2.png");
		this.selectSprite3 = Game.loadImage("tselect3.png");
		this.selectSprite4 = Game.loadImage("tselect4.png");
		this.wordSelectSprite = Game.loadImage("twordselect.png");

		// Photo thumbnails
		this.photoSprites = new Sprite[4];
		for(int i=0;i<this.photoSprites.length;i++){
			this.photoSprites[i] = Game.loadImage("tphoto"+i+".png");
		}
		this.npcWordSprites = new Sprite[9];
		for(int i=0;i<this.npcWordSprites.length;i++){
			// Index 8 reuses the image of index 6
			if(i==8){
				// Shares the Sprite object of index 6, which the loop has already loaded, so no
				// tnpcword8.png is read.
				this.npcWordSprites[i] = this.npcWordSprites[6];
			} else{
				this.npcWordSprites[i] = Game.loadImage("tnpcword"+i+".png");
			}
		}
		// NPC name sprites (8 names)
		this.npcNameSprites = new Sprite[8];
		for(int i=0;i<this.npcNameSprites.length;i++){
			// Loads tnpcname0-7, matching the npcData indices 0-7 used in render.
			this.npcNameSprites[i] = Game.loadImage("tnpcname"+i+".png");
		}

		// --- Player character shown on the select screen ---
		if(Game.playerAnim == null){
			// The Animation lives on Game and is built only once. unloadAssets leaves it in place
			// and drops only this scene's AnimatedSprite.
			Game.playerAnim = new Animation("player");
		}
		this.player = new AnimatedSprite();
		this.player.setAnimation(Game.playerAnim);
		this.player.setFrame(1);

		// --- Load sprites used by the item slot system ---
		Game.gameMenu.gridSlotImage = Game.loadImage("pplacerect.png");
		Game.gameMenu.gridBackImage = Game.loadImage("pplacephoto.png");
		Game.gameMenu.gridCursorImage = Game.loadImage("pplaceselect.png");
		// Refreshed only after the three item-slot sprites are set.
		Game.gameMenu.loadImages();
	}

	/**
	 * Unload all assets. Sets all asset references to null when leaving the scene.
	 */
	public final void unloadAssets(){
		// --- Clear stage entries ---
		this.stageEntries[0] = null;
		// Everything this scene loaded, plus the item-slot sprites, is dropped while Game.playerAnim
		// is kept. render must not run again until loadAssets has run.
		this.stageEntries[1] = null;
		this.stageEntries[2] = null;
		this.stageEntries[3] = null;

		// --- Nullify stage sprites ---
		this.stageSprites = null;

		// --- Nullify graphic asset references ---
		this.backgroundSprite = null;
		this.backgroundSprite2 = null;
		this.selectSprite1 = null;
		this.selectSprite2 = null;
		this.selectSprite3 = null;
		this.selectSprite4 = null;
		this.wordSelectSprite = null;
		this.photoSprites = null;
		this.earthSprite = null;
		this.npcWordSprites = null;
		this.npcNameSprites = null;

		// --- Release player character ---
		this.player = null;

		// --- Clear item slot sprites ---
		Game.gameMenu.gridSlotImage = null;
		Game.gameMenu.gridBackImage = null;
		Game.gameMenu.gridCursorImage = null;
	}

	/**
	 * Create a new stage entry with the specified map id.
	 *
	 * @param mapId - the map id of the target stage
	 * @return the newly created Effect object with the map id set
	 */
	private static Effect createEntry(short mapId){
		return new Effect(0, 0, mapId, null);
	}

	/**
	 * Reset slot visibility when assets are loaded.
	 * If auto-play is active, hide all photos so they can be revealed one by one.
	 */
	private void resetSlots() {
		// This depends on autoPlaying as it stands when loadAssets runs. If it is set, all photos
		// start hidden and render reveals one per frame; if it is clear, all four show at once.
		if(this.autoPlaying){
			// In auto-play mode: reset the play index and hide all photos
			this.playIndex = 0;
			for(int j=0;j<this.slotVisible.length;j++){
				this.slotVisible[j] = false;
			}
		} else{
			// In manual mode: show all photos
			for(int j=0;j<this.slotVisible.length;j++){
				this.slotVisible[j] = true;
			}
		}
	}

	/**
	 * Trigger auto-play for the select scene. The scene reveals the four stage
	 * photos in the order 2,1,3,0.
	 */
	public final void beginAutoPlay(){
		// playIndex is not reset here; resetSlots does that on the next loadAssets.
		this.dirty = true;
		this.autoPlaying = true;
	}
	/**
	 * Save scene state for serialization.
	 * <p>Writes the current auto-play flag to the output stream.</p>
	 * @param out the output stream
	 * @throws Exception if I/O error occurs
	 */
	public final void saveState(DataOutputStream out)
			throws Exception {
		// Only the auto-play flag is stored; selection, playIndex and slot visibility are rebuilt
		// by loadAssets. loadState must read exactly this one boolean.
		out.writeBoolean(this.autoPlaying);

	}
	public final void loadState(DataInputStream in)
			throws Exception {
		this.autoPlaying = in.readBoolean();      // auto-play state

	}
}
