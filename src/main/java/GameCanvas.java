/*
 * Hosts the game: a full-screen canvas that loads configuration and purchase data, builds the
 * scenes, runs a paced frame loop and turns key events into a bitmask. Construction reads the
 * bundled resource and the stored purchase record, then queries pay information that may rescale
 * prices and fees, and then creates the scenes with the main scene shown first. A worker thread
 * started in showNotify repaints about once per frameDelay milliseconds. Each paint renders
 * currentScene and then clears keyStateCopy, so a press is seen by one render. Scenes switch
 * through setScene, and the static saveGame and loadGame pair write and read global state in the
 * "save" record in one fixed field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    // Payment info
    public PayInfo payInfo;
    /**
     * Holds the frame's start time inside run and is then overwritten with the elapsed render time
     * in milliseconds, so its meaning depends on where in the loop it is read.
     */
    public long frameTime;
    /**
     * Serves as the loop's identity token: run keeps going only while this equals the running
     * thread, and volatile makes a null written by stopThread visible to that thread.
     */
    private volatile Thread gameThread;

    // Game reference
    public GameMIDlet midlet = null;

    // Font
    public static Font font = Font.getFont(0, 0, 8);
    /**
     * Assigned in the static block below, which runs after font is set because static initializers
     * execute in textual order.
     */
    public static final byte fontHeight;

    // Flags
    public static boolean isDemo = false;

    // Game loop
    public static int frameDelay = 50;

    // Input
    public int keyState = 0;
    /**
     * Snapshot of keyState taken on each press and cleared after every paint, so a tapped key
     * shows up for one rendered frame even if it is released before that frame.
     */
    public int keyStateCopy = 0;
    /**
     * These arrays hold game key codes as produced by buildKeyMap, not device codes; okKeys
     * accepts digit 5 and the codes mapped from device codes -6 and -5.
     */
    public static byte[] okKeys = {5, 17, 14};
    public static byte[] backKeys = {18};
    /**
     * Same value as backKeys: 18 is what buildKeyMap assigns to device code -7.
     */
    private static byte[] rightSoftKeys = {18};
    private static byte[] leftSoftKeys = {17};
    /**
     * Each direction pairs the code mapped from a negative device code with a digit key, e.g.
     * scroll up is 11 (from -1) or digit 2, and scroll down is 13 (from -2) or digit 8.
     */
    public static byte[] scrollUpKeys = {11, 2};
    public static byte[] leftKeys = {10, 4};
    public static byte[] rightKeys = {12, 6};
    public static byte[] scrollDownKeys = {13, 8};
    /**
     * Two identical tables, indexed by the type argument of pressKey and releaseKey; events from
     * keyPressed and keyReleased use table 0. They are built during static initialization, so
     * Game.keyToIndex must be usable at that point.
     */
    public static final byte[][] keyMap = {buildKeyMap(), buildKeyMap()};

    public byte dirState = 0;

    // Scene flag
    public byte sceneFlag = 0;

    // Scenes
    public MenuScene menuScene = null;
    public InputHandler input = null;
    public MainScene mainScene = null;
    /**
     * The scene that paint renders each frame; setScene moves the old value into previousScene.
     */
    public Scene currentScene = null;
    public Scene previousScene = null;

    // Resources
    public Font bigFont = null;

    // UI sprites
    public Sprite upFrame = null;
    public Sprite downFrame = null;
    public Sprite lifeBar = null;
    public Sprite manaBar = null;
    public Sprite expBar = null;
    public Sprite upOther1 = null;
    public Sprite upOther2 = null;
    public Sprite upOther3 = null;
    public Sprite upOther4 = null;
    public Sprite[] levelNumImgs = null;
    public Sprite numDown0 = null;
    public Sprite numDown7 = null;
    public Sprite numDown9 = null;
    public Sprite numDownStar = null;
    public Sprite numDownPound = null;

    // System menu sprites
    public Sprite sysContinue = null;
    public Sprite sysSound = null;
    public Sprite sysHelp = null;
    public Sprite sysExit = null;

    // Dialog
    public Dialog dialog = null;

    // Text resources
    public String[] menuTexts = null;
    public Item[] items = null;
    public String[] infoTexts = null;

    // Main menu images
    public Sprite menuBackImg = null;
    public Sprite menuPlayerImg = null;
    public Sprite menuPlayerShadowImg = null;
    public Sprite menuPlayer1Img = null;
    public Sprite menuPlayer1ShadowImg = null;
    public Sprite menuWordImg = null;
    public Sprite menuArrowImg = null;

    // Images
    public Sprite[] numNormalImgs = null;
    public Sprite blackImg = null;
    public Sprite levelUpImg = null;
    public Sprite successImg = null;
    public Sprite comboImg = null;
    public Sprite combo2Img = null;
    public Sprite pauseImg = null;
    public Sprite[] numGreenImgs = null;
    public Sprite missImg = null;
    public Sprite invincibleImg = null;

    // Number images
    public Sprite[] numNormalImgsArr = new Sprite[10];
    public Sprite[] numImgs = new Sprite[11];
    public Sprite[] numGreenImgsArr = new Sprite[11];
    public Sprite[] numBigImgs = new Sprite[10];
    public Sprite[] numComboImgs = new Sprite[10];
    public Sprite[] flashImgs = new Sprite[3];
    public Sprite[] okCancelImgs = new Sprite[2];

    // Menu texts
    public String[] optionTexts = null;
    /**
     * Thirteen help entries held as Unicode escapes.
     */
    public String[] helpTexts = {"\u57fa\u672c\u64cd\u4f5c\uff1a4\uff0c6\u5bf9\u5e94\u5de6\u53f3\u8dd1\uff0c8\u662f\u51b2\u523a\uff0c1\uff0c2\uff0c3\u5206\u522b\u662f\u5de6\u8df3\uff0c\u4e0a\u8df3\uff0c\u53f3\u8df3\uff0c\u6309\u4e24\u6b21\u540e\u4f1a\u6709\u4e24\u6bb5\u8df3\u3002",
            "\u57fa\u672c\u6218\u6597\uff1a\u6218\u6597\u5206\u4e3a\u683c\u6597\u6b66\u5668\u548c\u5c04\u51fb\u6b66\u5668\uff0c\u901a\u8fc70\u952e\u8bbe\u5b9a\u4f18\u5148\u7ea7\uff0c\u6700\u591a\u53ef\u4ee5\u642d\u914d4\u79cd\u4e0d\u540c\u7684\u666e\u901a\u653b\u51fb\u3002\u8fd8\u53ef\u4ee5\u901a\u8fc79\u952e\u65bd\u653e\u5f53\u524d\u4f18\u5148\u6b66\u5668\u7684\u5fc5\u6740\u3002",
            "\u9ad8\u7ea7\u64cd\u4f5c\uff1a\u6e38\u620f\u4e2d\u4f1a\u6709\u6500\u722c\u72b6\u6001\uff0c\u53ea\u8981\u8df3\u5230\u5899\u8fb9\u5c31\u4f1a\u81ea\u52a8\u8fdb\u5165\u6500\u722c\u72b6\u6001\u5e76\u4e14\u7f13\u6162\u4e0b\u6ed1\uff0c\u63091\uff0c2\uff0c3\u53ef\u4ee5\u7ee7\u7eed\u5f80\u5de6\u4e0a\uff0c\u4e0a\uff0c\u53f3\u4e0a\u8df3\uff0c\u63094\uff0c8\u76f4\u63a5\u8df3\u4e0b",
            "\u9ad8\u7ea7\u6218\u65971\uff1a\u593a\u53d6\u653b\u51fb\uff0c\u63097\u952e\u5bf9\u654c\u4eba\u8fdb\u884c\u593a\u53d6\u653b\u51fb\uff0c\u5982\u679c\u5c06\u654c\u4eba\u6253\u6b7b\u7684\u8bdd\uff0c\u5c31\u80fd\u5f97\u5230\u8fd9\u4e2a\u654c\u4eba\u7684\u6b66\u5668\u4e86\uff0c\u518d\u63097\u952e\u5c31\u662f\u4f7f\u7528\u654c\u4eba\u6b66\u5668\u8fdb\u884c\u653b\u51fb\uff0c\u6309*\u952e\u4e22\u5f03\u3002",
            "\u9ad8\u7ea7\u6218\u65972\uff1a\u5ba0\u7269\u8ddf\u968f\uff0c\u6309#\u952e\u53ef\u4ee5\u53ec\u5524\u51fa\u5f53\u524d\u8ddf\u968f\u7684\u5ba0\u7269\uff0c\u4e0d\u540c\u7684\u5ba0\u7269\u6709\u4e0d\u540c\u7684\u4f5c\u7528\uff0c\u552f\u4e00\u7684\u7f3a\u70b9\u662f\u53ea\u8981\u88ab\u653b\u51fb\u5c31\u4f1a\u56de\u5230\u4e3b\u89d2\u7684\u8eab\u8fb9\u3002",
            "\u9ad8\u7ea7\u6218\u65972\uff1a\u827e\u7c73\u4e3d\u53ef\u4ee5\u8fdb\u5165\u72ed\u5c0f\u7684\u7a7a\u95f4\uff0c\u89e6\u53d1\u673a\u5173\u53ef\u4ee5\u4f7f\u5899\u58c1\u6253\u5f00\uff0c\u8fd9\u65f6\u73a9\u5bb6\u5c31\u53ef\u4ee5\u901a\u8fc7\u4e86\u3002",
            "\u9ad8\u7ea7\u6218\u65972\uff1a\u4e9a\u8428\u53ef\u4ee5\u5c06\u4e3b\u89d2\u6254\u5230\u6781\u9ad8\u7684\u5730\u65b9\uff0c\u8fd9\u6837\u4e00\u4e9b\u7279\u6b8a\u7684\u5730\u65b9\u4f60\u5c31\u53ef\u4ee5\u5230\u8fbe\u4e86\u3002",
            "\u9ad8\u7ea7\u6218\u65972\uff1a\u57c3\u91cc\u514b\u80fd\u53d1\u73b0\u91cc\u4e16\u754c\u7684\u5165\u53e3\u3002",
            "\u5c0f\u5e38\u8bc6\uff1a\u5ba0\u7269\u662f\u53ef\u4ee5\u901a\u8fc7\u5582\u517b\u6765\u589e\u52a0\u5b83\u7684\u7ecf\u9a8c\u548c\u5c5e\u6027\u7684\uff0c\u5f53\u7136\u5c5e\u6027\u4f1a\u53e0\u52a0\u5728\u4e3b\u89d2\u7684\u5c5e\u6027\u4e0a\u3002",
            "\u5c0f\u5e38\u8bc6\uff1a\u5ba0\u7269\u5347\u7ea7\u540e\u5b83\u7684\u80fd\u529b\u4e5f\u4f1a\u63d0\u9ad8\u7684\uff0c\u5230\u4e0d\u4e86\u7684\u5730\u65b9\u5148\u4e0d\u8981\u6c14\u9981\u54e6\u3002",
            "\u5c0f\u5e38\u8bc6\uff1a\u901a\u8fc7\u593a\u53d6\u6210\u529f\u540e\u83b7\u5f97\u7684\u795e\u79d8\u6676\u4f53\uff0c\u53ef\u4ee5\u53bb\u4f0a\u51e1\u90a3\u5151\u6362\u5f88\u591a\u795e\u79d8\u9053\u5177\u3002",
            "\u5c0f\u5e38\u8bc6\uff1a\u6e38\u620f\u4e2d\u7684\u6b66\u5668\u53ef\u662f\u5f88\u73cd\u8d35\u7684\uff0c\u60f3\u8981\u628a\u597d\u6b66\u5668\u4e48\uff1f\u53bb\u79d1\u6069\u90a3\u95ee\u95ee\u5427\uff0c\u6b66\u5668\u5236\u9020\u548c\u5347\u7ea7\u90fd\u662f\u4ed6\u7684\u7279\u957f\u5462\u3002",
            "\u5c0f\u5e38\u8bc6\uff1a\u60f3\u53bb\u54ea\uff1f\u5f02\u6b65\u4f20\u9001\u7cfb\u7edf\u53ef\u4ee5\u5e26\u4f60\u53bb\u4efb\u4f55\u4f60\u60f3\u53bb\u7684\u5730\u65b9\u3002"};

    public final byte[] keyRepeatCodes = {0, 18, 3, 5};
    public byte levelScale = 0;
    public boolean isRunning = false;
    /**
     * Scroll offset in pixels, shared by all three list drawers, so moving from one list to
     * another keeps the previous offset unless a caller resets it.
     */
    public int listScroll = 0;
    /**
     * Largest allowed listScroll, recomputed on every call by drawTextListCentered and
     * drawItemList; drawTextList uses a local bound instead.
     */
    public int listScrollMax = 0;
    /**
     * Row pitch for the centered and item lists; the static block has already set fontHeight by
     * the time any instance field initializer runs.
     */
    private byte lineHeight = fontHeight;

    public byte phoneStep = 0;

    // Data
    public boolean hasChannel = false;
    public byte startLevel = 21;
    public String shopText = ",本游戏21元封顶。21元后游戏永久免费。";
    /**
     * Amount that recordPurchase adds to the last buyData byte. It is read from the bundled
     * resource first and then replaced by the pay response when one arrives.
     */
    public byte feeScale = 0;
    /**
     * Per-level prices, scaled in place by initPayInfo; eleven entries, matching the eleven
     * levelTexts read from the resource.
     */
    public byte[] levelPrices = {2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    /**
     * One byte per price plus a final running total that recordPurchase increases. The stored
     * record replaces the whole array if one exists, so the length then follows the stored data.
     */
    public byte[] buyData = new byte[levelPrices.length + 1];
    public String[] levelTexts;

    static {
        // The measured width is discarded; only the call is made before the height is read.
        font.stringWidth("国");
        // The height is narrowed to a byte, so a font taller than 127 pixels would wrap to a
        // negative value.
        fontHeight = (byte) font.getHeight();
    }

    /**
     * Builds a table from device key index to game key code; entries not set here stay -1.
     */
    public static byte[] buildKeyMap() {
        // Every slot starts at -1, so device keys not listed below stay unmapped.
        byte[] map = newKeyMap();

        // Number keys
        setKeyMap('0', (byte) 0, map);
        setKeyMap('1', (byte) 1, map);
        setKeyMap('2', (byte) 2, map);
        setKeyMap('3', (byte) 3, map);
        setKeyMap('4', (byte) 4, map);
        setKeyMap('5', (byte) 5, map);
        setKeyMap('6', (byte) 6, map);
        setKeyMap('7', (byte) 7, map);
        setKeyMap('8', (byte) 8, map);
        setKeyMap('9', (byte) 9, map);
        setKeyMap('*', (byte) 15, map);
        setKeyMap('#', (byte) 16, map);

        // Device codes -6 and -7 become 17 and 18, the values in leftSoftKeys and rightSoftKeys;
        // -5 becomes 14, one of the okKeys.
        setKeyMap(-6, (byte) 17, map);
        setKeyMap(-7, (byte) 18, map);
        setKeyMap(-5, (byte) 14, map);

        // These four negative codes map to the values used in scrollUpKeys (11), scrollDownKeys
        // (13), leftKeys (10) and rightKeys (12).
        setKeyMap(-1, (byte) 11, map);
        setKeyMap(-2, (byte) 13, map);
        setKeyMap(-3, (byte) 10, map);
        setKeyMap(-4, (byte) 12, map);

        return map;
    }

    /**
     * Returns a fresh 127-slot table filled with -1. The byte counter stays in range: it climbs to
     * 126, then to 127, which still fits in a byte and ends the loop.
     */
    public static byte[] newKeyMap() {
        byte[] map = new byte[127];
        for (byte i = 0; i < map.length; i++) {
            map[i] = -1;
        }
        return map;
    }

    /**
     * Stores gameKey at the slot chosen by Game.keyToIndex; an index outside 0..126 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void setKeyMap(int keyCode, byte gameKey, byte[] map) {
        map[Game.keyToIndex(keyCode)] = gameKey;
    }

    /**
     * readResources runs first and sets values from the bundled file and stored purchases, which
     * initPayInfo and initContentInfo may then overwrite from the network. midlet is assigned only
     * after these calls, so they must not use it.
     */
    public GameCanvas(GameMIDlet gameMIDlet) {
        this.setFullScreenMode(true);
        this.readResources();
        this.initPayInfo();
        this.initContentInfo();
        this.midlet = gameMIDlet;
        // Each scene receives this canvas and is built after configuration is loaded; the main
        // scene is the one shown first.
        this.menuScene = new MenuScene(this);
        this.input = new InputHandler(this);
        this.mainScene = new MainScene(this);
        this.currentScene = this.mainScene;
        // bigFont is requested with the same arguments as the static font; the result of the
        // second getFont is discarded.
        this.bigFont = Font.getFont(0, 0, 8);
        Font.getFont(0, 0, 16);
        // Game's archive, stage select and music player statics are set here, so Game code that
        // uses them needs a GameCanvas built first.
        Game.archive = new Archive(this);
        Game.stageSelect = new StageSelectScene(this);
        Game.musicPlayer = new MusicPlayer("/res/backmenu.mid");
    }

    /**
     * Queries pay data and derives levelScale and levelPrices from it. On any exception it returns
     * before touching Scene or the prices, leaving levelScale at 0, the prices unscaled and
     * feeScale as read from the resource.
     */
    private void initPayInfo() {
        try {
            this.payInfo = Network.requestPayInfo("526", "009", "01", "102", "2");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        Scene.contentCode = this.payInfo.contentCode;
        Scene.phoneNumber = this.payInfo.phoneNumber;
        this.feeScale = (byte) this.payInfo.feeScale;

        // A content code adds one step of scale. Example: levelScaleBase 2 gives levelScale 3 with
        // a code and 2 without one.
        if (Scene.contentCode != null) {
            this.levelScale = (byte) (this.payInfo.levelScaleBase + 1);
        } else {
            this.levelScale = (byte) this.payInfo.levelScaleBase;
        }

        int i;
        // With a content code the first price is scaled and then reduced by one: base prices
        // {2,1,...} with levelScale 3 give {5,3,3,...}. Without a code and with levelScale 2 they
        // give {4,2,2,...}. Results are stored as bytes, so a product above 127 wraps, and the
        // scaling is done in place, so a second run would multiply again.
        if (Scene.contentCode != null) {
            for (i = 0; i < this.levelPrices.length; ++i) {
                if (i == 0) {
                    this.levelPrices[i] = (byte) (this.levelPrices[i] * this.levelScale - 1);
                } else {
                    this.levelPrices[i] *= this.levelScale;
                }
            }
        } else {
            for (i = 0; i < this.levelPrices.length; ++i) {
                this.levelPrices[i] *= this.levelScale;
            }
        }

        // Scene.feeA takes the response's feeB and Scene.feeB its feeA; both overwrite the values
        // readResources took from the bundled file.
        Scene.feeA = this.payInfo.feeB;
        Scene.feeB = this.payInfo.feeA;

        // Console output only; no state changes here.
        System.out.println(
                new StringBuffer().append("-------------号码：free:").append(Scene.phoneNumber).append("---------------Fee：")
                        .append(Scene.feeB).toString());

        System.out.println(
                new StringBuffer().append("-------------内容：free:").append(this.payInfo.contentCode).append("----------------Fee:")
                        .append(this.payInfo.feeB).toString());
    }

    /**
     * Makes a second request that differs only in its last argument and replaces payInfo with the
     * response, so after construction payInfo holds this response and not the one initPayInfo
     * used. On failure it returns early, leaving Scene.infoCode unchanged and payInfo as
     * initPayInfo left it.
     */
    private void initContentInfo() {
        try {
            this.payInfo = Network.requestPayInfo("526", "009", "01", "102", "4");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        Scene.infoCode = this.payInfo.contentCode;

        System.out.println(
                new StringBuffer().append("-------------------------内容：").append(Scene.infoCode).toString());
    }

    /**
     * Loads the stored save bytes, resets the flags and creates the animations, sprites and images
     * that start as null. It must run before resetGame, which uses Game.gameMenu and
     * Game.ghostSprite, both created here.
     */
    public final void initResources() {
        // Keeps the raw stored bytes, which are null when no save record exists, as loadGame's
        // check of the same call allows.
        this.menuScene.saveData = Game.recordStore(true, null, "save");

        // Every flag starts true except indices 157, 159, 169, 170 and 171. resetGame applies the
        // same rule, so the two lists must be changed together.
        for (int i = 0; i < ArrayUtils.flags.length; i++) {
            switch (i) {
                case 157:
                case 159:
                case 169:
                case 170:
                case 171:
                    ArrayUtils.flags[i] = false;
                    break;
                default:
                    ArrayUtils.flags[i] = true;
            }
        }

        Game.shadowPlayerAnim = new Animation("shadowplayer");
        // gameMenu is created here, and its images are loaded further down, after the number
        // images.
        Game.gameMenu = new GameMenu(this.input);
        Game.initLists();

        Game.shadowAnim = new Animation("shadow");
        Game.itemIconAnim = new Animation("itemicon");
        Game.playerAnim = new Animation("player");
        Game.itemIconSprite = new AnimatedSprite();
        Game.itemIconSprite.setAnimation(Game.itemIconAnim);
        Game.shadowSprite = new AnimatedSprite();
        Game.shadowSprite.setAnimation(Game.shadowAnim);
        Game.ghostAnim = new Animation("ghost");
        Game.ghostSprite = new AnimatedSprite();
        Game.ghostSprite.setAnimation(Game.ghostAnim);

        this.blackImg = Game.loadImage("black.png");
        this.levelUpImg = Game.loadImage("levelup.png");
        this.successImg = Game.loadImage("succes.png");
        this.comboImg = Game.loadImage("combo.png");
        this.combo2Img = Game.loadImage("combo2.png");
        this.okCancelImgs[0] = Game.loadImage("ok.png");
        this.okCancelImgs[1] = Game.loadImage("cancel.png");

        // Load number images
        int i;
        // File names are a prefix plus the index, numnormal0.png to numnormal9.png; the empty
        // append adds nothing. The num and numgreen sets have eleven entries (0 to 10), the others
        // ten.
        for (i = 0; i < this.numNormalImgsArr.length; i++) {
            this.numNormalImgsArr[i] = Game.loadImage(
                    new StringBuffer().append("numnormal").append(i).append("").append(".png").toString());
        }

        for (i = 0; i < this.numImgs.length; i++) {
            this.numImgs[i] = Game.loadImage(
                    new StringBuffer().append("num").append(i).append("").append(".png").toString());
        }

        for (i = 0; i < this.numGreenImgsArr.length; i++) {
            this.numGreenImgsArr[i] = Game.loadImage(
                    new StringBuffer().append("numgreen").append(i).append("").append(".png").toString());
        }

        for (i = 0; i < this.numBigImgs.length; i++) {
            this.numBigImgs[i] = Game.loadImage(
                    new StringBuffer().append("numbig").append(i).append("").append(".png").toString());
        }

        for (i = 0; i < this.numComboImgs.length; i++) {
            this.numComboImgs[i] = Game.loadImage(
                    new StringBuffer().append("numcombo").append(i).append("").append(".png").toString());
        }

        this.missImg = Game.loadImage("miss.png");
        this.invincibleImg = Game.loadImage("invincibility.png");
        Game.gameMenu.loadImages();
        this.upFrame = Game.loadImage("sdupframe.png");
        this.downFrame = Game.loadImage("sddownframe.png");
        this.lifeBar = Game.loadImage("sdlifebar.png");
        this.manaBar = Game.loadImage("sdmanabar.png");
        this.expBar = Game.loadImage("sdexpbar.png");
        this.upOther1 = Game.loadImage("sdupother1.png");
        this.upOther2 = Game.loadImage("sdupother2.png");
        this.upOther3 = Game.loadImage("sdupother3.png");
        this.upOther4 = Game.loadImage("sdupother4.png");
        this.numDown0 = Game.loadImage("sdnumberdown0.png");
        this.numDown7 = Game.loadImage("sdnumberdown7.png");
        this.numDown9 = Game.loadImage("sdnumberdown9.png");
        this.numDownStar = Game.loadImage("sdnumberdownstar.png");
        this.numDownPound = Game.loadImage("sdnumberdownpound.png");
        // Ten level digit images, sdnumberlv0.png to sdnumberlv9.png.
        this.levelNumImgs = new Sprite[10];

        for (i = 0; i < this.levelNumImgs.length; i++) {
            this.levelNumImgs[i] = Game.loadImage(new StringBuffer().append("sdnumberlv").append(i).append(".png").toString());
        }

        this.sysContinue = Game.loadImage("syswordjixu.png");
        this.sysSound = Game.loadImage("syswordshengyin.png");
        this.sysHelp = Game.loadImage("syswordshouce.png");
        this.sysExit = Game.loadImage("syswordtuichu.png");
        // The dialog frame is a static on Dialog, shared by every dialog.
        Dialog.frameImage = Game.loadImage("dialogframe.png");
        Game.xboxAnim = new Animation("xbox");
        Game.hurtEffAnims[0] = new Animation("hurteff");
        Game.effectSprites[0] = new AnimatedSprite();
        Game.effectSprites[0].setAnimation(Game.hurtEffAnims[0]);

        // Only slots 0 and 4 of blastAnims are filled here; slots 5 to 7 are filled below.
        Game.blastAnims[0] = new Animation("blast0");
        Game.blastAnims[4] = new Animation("blast4");
        Game.blastSprite = new AnimatedSprite();
        Game.blastSprite.setAnimation(Game.blastAnims[0]);

        Game.holeAnim = new Animation("heidong");
        Game.holeSprite = new AnimatedSprite();
        Game.holeSprite.setAnimation(Game.holeAnim);

        Game.doorAnim = new Animation("door");
        Game.slashAnim = new Animation("liekou");
        Game.slashSprite = new AnimatedSprite();
        Game.slashSprite.setAnimation(Game.slashAnim);

        Game.swordAnims[0] = new Animation("swordred");
        Game.swordAnims[1] = new Animation("swordblue");
        Game.swordSprite = new AnimatedSprite();
        Game.swordSprite.setAnimation(Game.swordAnims[0]);
        Game.hurtEffAnims[1] = new Animation("effsword");
        Game.effectSprites[1] = new AnimatedSprite();
        Game.effectSprites[1].setAnimation(Game.hurtEffAnims[1]);

        // effectSprites[2] is created before its animation exists and is bound to effgunsmall a
        // few lines later.
        Game.gunSprite = new AnimatedSprite();
        Game.effectSprites[2] = new AnimatedSprite();
        Game.bulletAnims[2] = new Animation("bullet2");
        Game.gunAnims[0] = new Animation("gunsmall");
        Game.gunAnims[1] = new Animation("gunbig");
        Game.hurtEffAnims[2] = new Animation("effgunsmall");
        Game.hurtEffAnims[3] = new Animation("effgunbig");
        Game.gunSprite.setAnimation(Game.gunAnims[0]);
        Game.effectSprites[2].setAnimation(Game.hurtEffAnims[2]);
        Game.blastAnims[5] = new Animation("blast5");
        Game.blastAnims[6] = new Animation("blast6");
        Game.blastAnims[7] = new Animation("blast7");
        Game.petAnims[0] = new Animation("pet_0");
        Game.petAnims[1] = new Animation("pet_2");

        // Three flash images, flash0.png to flash2.png.
        for (i = 0; i < this.flashImgs.length; ++i) {
            this.flashImgs[i] = Game.loadImage(new StringBuffer().append("flash").append(i).append(".png").toString());
        }
    }

    /**
     * Renders the current scene with bigFont. An exception from the scene is printed and dropped
     * so one bad frame does not stop the loop, and the finally block clears keyStateCopy even
     * then, so a press reaches one paint only.
     */
    public final void paint(Graphics g) {
        try {
            g.setFont(this.bigFont);
            this.currentScene.render(g);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.keyStateCopy = 0;
        }
    }

    /**
     * Creates and records a new worker; startThread and stopThread are synchronized so their
     * writes to gameThread do not interleave.
     */
    private synchronized void startThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Does not interrupt the thread: the loop sees null at its next check, after the current frame
     * and any wait have finished.
     */
    public final synchronized void stopThread() {
        this.gameThread = null;
    }

    public final void run() {
        Thread currentThread = Thread.currentThread();

        while (currentThread == this.gameThread) {
            // Any exception in a frame, including InterruptedException from wait, is swallowed and
            // the loop goes on.
            try {
                // Resets frameCounter to 0 once the increment passes Integer.MAX_VALUE and turns
                // negative.
                if (++Game.frameCounter < 0) {
                    Game.frameCounter = 0;
                }

                this.frameTime = System.currentTimeMillis();
                // Drawing is skipped while the canvas is not shown. serviceRepaints blocks until
                // paint returns, so frameTime includes the render time.
                if (this.isShown()) {
                    this.repaint();
                    this.serviceRepaints();
                }

                this.frameTime = System.currentTimeMillis() - this.frameTime;
                // Pads each frame to frameDelay: a 20 ms frame with frameDelay 50 waits 30 ms,
                // while a frame of 50 ms or more only yields. wait needs this object's monitor,
                // hence the synchronized block.
                if (this.frameTime < frameDelay) {
                    synchronized (this) {
                        this.wait(frameDelay - this.frameTime);
                    }
                } else {
                    Thread.yield();
                }
            } catch (Exception e) {
            }
        }

    }

    /**
     * Stops the music when it is on, records the old scene, then calls enter on the new one.
     * sceneFlag is written after enter returns, so enter still sees the previous flag.
     */
    public final void setScene(Scene scene, byte direction, byte flag) {
        if (Game.musicOn && Game.musicPlayer != null) {
            Game.musicPlayer.stop();
        }

        this.previousScene = this.currentScene;
        this.currentScene = scene;
        this.currentScene.enter(direction);
        this.sceneFlag = flag;
    }

    /**
     * Device key events go through table 0 of keyMap.
     */
    public final void keyPressed(int keyCode) {
        this.pressKey(keyCode, 0);
    }

    public final void keyReleased(int keyCode) {
        this.releaseKey(keyCode, 0);
    }

    /**
     * Negative codes are folded to positive before indexing, and codes of 127 or more fall outside
     * the table and are ignored. An unmapped key holds -1; Java masks shift counts to five bits,
     * so 1 << -1 sets bit 31.
     */
    public final void pressKey(int key, int type) {
        if (key < 0) {
            key = -key;
        }
        if (key >= keyMap[type].length) {
            return;
        }
        this.keyState |= 1 << keyMap[type][key];
        this.keyStateCopy = this.keyState;
    }

    /**
     * Clears the key's bit; an unmapped key clears bit 31, the same bit pressKey set for it.
     * keyStateCopy is left alone, so a quick tap still shows in the next paint.
     */
    private void releaseKey(int key, int type) {
        if (key < 0) {
            key = -key;
        }
        if (key >= keyMap[type].length) {
            return;
        }
        this.keyState &= ~(1 << keyMap[type][key]);
    }

    /**
     * Pauses the scene whenever the canvas is hidden. While the loop runs it also stops the scene
     * and ends the thread; isRunning makes a second hide do only the pause.
     */
    public final void hideNotify() {
        if (this.currentScene != null) {
            this.currentScene.pause();
        }

        if (this.isRunning) {
            this.isRunning = false;
            this.currentScene.stop();
            this.stopThread();
        }

    }

    /**
     * Starts one worker per show; isRunning stops a repeated showNotify from starting a second
     * thread.
     */
    public final void showNotify() {
        if (!this.isRunning) {
            this.isRunning = true;
            this.startThread();
        }

    }

    /**
     * Fills the whole 240 by 320 screen when viewport is null, otherwise the rectangle {x, y,
     * width, height} given by viewport.
     */
    public static void fillScreen(Graphics g, int color, int[] viewport) {
        if (viewport == null) {
            g.setColor(color);
            g.fillRect(0, 0, 240, 320);
        } else {
            g.setColor(color);
            g.fillRect(viewport[0], viewport[1], viewport[2], viewport[3]);
        }
    }

    /**
     * Returns the global state to a new-game start and builds a fresh level. Game.gameMenu and
     * Game.ghostSprite must already exist, so initResources has to run first.
     */
    public final void resetGame() {
        Game.bullets = null;
        Game.bullets = new Bullet[100];
        Game.selectedWeapon = -1;
        Game.lockedEnemy = -1;
        Game.attackTarget = -1;
        Game.money = 0;
        Game.kills = 0;
        Game.level = 1;
        Game.hp = 50;
        Game.mana = 50;
        Game.turn = 0;
        Game.scoreBonus = 0;
        Game.resetWorld();

        for (int i = 0; i < ArrayUtils.flags.length; i++) {
            switch (i) {
                case 157:
                case 159:
                case 169:
                case 170:
                case 171:
                    ArrayUtils.flags[i] = false;
                    break;
                default:
                    ArrayUtils.flags[i] = true;
            }
        }

        Game.potion = 0;
        ArrayUtils.exp = 0;
        ArrayUtils.bonusExp = 0;

        // Sets difficulty from keys held on input. Key 3 is checked first, so holding both 3 and 1
        // gives 4; key 1 alone gives 2 and neither gives 1.
        if (this.input.hasKey((byte) 3)) {
            Game.difficulty = 4;
        } else if (this.input.hasKey((byte) 1)) {
            Game.difficulty = 2;
        } else {
            Game.difficulty = 1;
        }

        ArrayUtils.luck = 0;
        PlayerStats.chips = 0;
        ArrayUtils.maxHp = 100;
        PlayerStats.level = 1;
        ArrayUtils.attackPower = 39;
        ArrayUtils.defense = 15;
        ArrayUtils.agility = 9;
        Game.bagSlots = new byte[]{0, 0};
        Game.rank = 0;
        Game.gameMenu.reset();
        Game.archive.reset();
        Game.stageSelect.beginAutoPlay();
        Game.setLevel(-1);
        Game.paused = false;
        Game.gameOver = false;
        Game.won = false;
        Game.message = "";
        Game.showingDialog = false;
        Game.showingMenu = false;
        Game.lastKey = 0;
        Game.inputLocked = false;
        Game.slowMotion = false;
        Game.combo = 0;
        Game.stepCount = 0;
        Game.coins = 0;
        Game.killCount = 0;
        Game.spawnTimer = 0;
        Game.hitCount = 0;
        Game.shotCount = 0;
        Game.spawnCount = 0;
        Game.dead = false;
        Game.maxHits = 99;
        Game.frame = 0;
        Game.bossTimer = 0;
        Game.roomIndex = 0;
        Game.initLists();
        Game.slotData = null;
        Game.slotData = new int[50][];
        Game.slotCount = 0;
        Game.effectData = null;
        Game.effectData = new int[30][];
        Game.effectCount = 0;
        Game.bulletData = null;
        Game.bulletData = new int[50][];
        Game.bulletCount = 0;
        Game.spawnIndex = 0;

        // Every weapon slot is set to -1.
        for (byte i = 0; i < Game.weaponSlots.length; ++i) {
            Game.weaponSlots[i] = -1;
        }

        Game.levels = null;
        Game.levels = new Level[50];
        Game.enemies = null;
        Game.enemies = new Enemy[200];
        Game.effects = null;
        Game.effects = new Effect[50];
        Game.fireTimer = 0;
        Game.hurtTimer = 0;
        Game.onGround = false;
        Game.attackTimer = 0;
        Game.stunTimer = 0;
        Game.fireTimer = 0;
        Game.hurtTimer = 0;
        Game.spawnIndex = 0;
        Game.scrollX = 0;
        Game.scrollY = 0;
        Game.gravityTimer = 0;
        Game.facingLeft = false;
        Game.jumpCount = 0;
        Game.dashTimer = 0;
        Game.jumping = false;

        if (Game.playerAnim == null) {
            Game.playerAnim = new Animation("player");
        }

        // The new level becomes both current and main, and the ghost sprite is placed at its start
        // point.
        Game.currentLevel = new Level(60, 450);
        Game.mainLevel = Game.currentLevel;
        Game.ghostSprite.posX = Game.currentLevel.startX;
        Game.ghostSprite.posY = Game.currentLevel.startY;
        Game.bullets = null;
        Game.bullets = new Bullet[100];
    }

    /**
     * Draws a scrolling column of white strings at x 30 in a band of the given height starting at
     * y, with rows lineHeight + 2 apart. While a scroll key is pressed in the current scene, the
     * offset moves 5 pixels per call.
     */
    public final void drawTextList(Graphics g, String[] items, int y, int height, int lineHeight) {
        // Largest scroll offset: 20 items with lineHeight 14 give a 16-pixel pitch and 320 pixels
        // of content, so a band of 200 allows up to 120.
        int listHeight = items.length * (lineHeight + 2) - height;
        if (listHeight < 0) {
            listHeight = 0;
        }

        int startIndex;
        if (this.currentScene.isPressed(scrollDownKeys)) {
            this.listScroll += 5;
            if (this.listScroll > listHeight) {
                this.listScroll = listHeight;
            }
        } else if (this.currentScene.isPressed(scrollUpKeys)) {
            this.listScroll -= 5;
            if (this.listScroll < 0) {
                this.listScroll = 0;
            }
        }

        g.setClip(0, y, 240, height);
        // Last row drawn is the scrolled rows plus the visible rows plus one spare, clamped to the
        // last item. Example: listScroll 40, lineHeight 14 and height 200 give 2 + 14 + 1 = 17.
        startIndex = this.listScroll / lineHeight + height / lineHeight + 1;
        if (startIndex >= items.length) {
            startIndex = items.length - 1;
        }

        // 16777215 is 0xFFFFFF, white.
        g.setColor(16777215);

        // Anchor 20 is TOP|LEFT. An empty array skips the loop, since the last index is then -1.
        for (int i = this.listScroll / (lineHeight + 2); i <= startIndex; ++i) {
            g.drawString(items[i], 30, y + i * (lineHeight + 2) - this.listScroll, 20);
        }

    }

    /**
     * Scrolls like drawTextList but uses rows exactly lineHeight apart, reads keys from input,
     * draws at x in the given color, stores the bound in listScrollMax and resets the clip to the
     * full screen at the end.
     */
    public final void drawTextListCentered(Graphics g, String[] items, int x, int y, int viewHeight, int color) {
        // Example: 13 items with lineHeight 16 and viewHeight 160 give 208 - 160 = 48 pixels of
        // scroll.
        this.listScrollMax = items.length * this.lineHeight - viewHeight;
        if (this.listScrollMax < 0) {
            this.listScrollMax = 0;
        }

        int startIndex;
        if (this.input.isPressed(scrollDownKeys)) {
            this.listScroll += 5;
            if (this.listScroll > this.listScrollMax) {
                this.listScroll = this.listScrollMax;
            }
        } else if (this.input.isPressed(scrollUpKeys)) {
            this.listScroll -= 5;
            if (this.listScroll < 0) {
                this.listScroll = 0;
            }
        }

        g.setClip(0, y, 240, viewHeight);
        // Example: listScroll 20 with lineHeight 16 and viewHeight 160 draws from row 1 to 1 + 10
        // + 1 = 12, clamped to the last item.
        startIndex = this.listScroll / this.lineHeight + viewHeight / this.lineHeight + 1;
        if (startIndex >= items.length) {
            startIndex = items.length - 1;
        }

        g.setColor(color);

        for (int i = this.listScroll / this.lineHeight; i <= startIndex; ++i) {
            g.drawString(items[i], x, y + i * this.lineHeight - this.listScroll, 20);
        }

        g.setClip(0, 0, 240, 320);
    }

    /**
     * Scrolls like drawTextListCentered but for Item objects, each of which draws itself at x and
     * its row's y.
     */
    public final void drawItemList(Graphics g, Item[] items, int x, int y, int viewHeight, int color) {
        this.listScrollMax = items.length * this.lineHeight - viewHeight;
        if (this.listScrollMax < 0) {
            this.listScrollMax = 0;
        }

        int startIndex;
        if (this.input.isPressed(scrollDownKeys)) {
            this.listScroll += 5;
            if (this.listScroll > this.listScrollMax) {
                this.listScroll = this.listScrollMax;
            }
        } else if (this.input.isPressed(scrollUpKeys)) {
            this.listScroll -= 5;
            if (this.listScroll < 0) {
                this.listScroll = 0;
            }
        }

        g.setClip(0, y, 240, viewHeight);
        startIndex = this.listScroll / this.lineHeight + viewHeight / this.lineHeight + 1;
        if (startIndex >= items.length) {
            startIndex = items.length - 1;
        }

        g.setColor(color);

        // Starts at row 0 rather than the first visible row; rows above the band are drawn but
        // fall outside the clip.
        for (int i = 0; i <= startIndex; ++i) {
            items[i].draw(g, x, y + i * this.lineHeight - this.listScroll);
        }

        g.setClip(0, 0, 240, 320);
    }

    /**
     * Clears the screen to black unless pauseImg is set, in which case nothing is drawn.
     */
    public final void drawScene(Graphics g) {
        if (this.pauseImg != null) {
            return;
        }

        fillScreen(g, 0, null);
    }

    /**
     * Writes the state into a byte array and stores it as "save". Field order and widths must
     * match loadGame exactly, so any change here needs the same change there.
     */
    public static void saveGame() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // hp, mana and money are stored as single bytes, so values outside -128..127 are
            // truncated on save.
            dos.writeByte(Game.hp);
            dos.writeByte(Game.mana);
            dos.writeByte(Game.money);
            dos.writeInt(Game.score);

            int i;
            for (i = 0; i < Game.unlocked.length; ++i) {
                dos.writeBoolean(Game.unlocked[i]);
            }

            for (i = 0; i < Game.cleared.length; ++i) {
                dos.writeBoolean(Game.cleared[i]);
            }

            // stageSelect, gameMenu and Archive each write their own section, and their load
            // methods must read exactly the same bytes back.
            Game.stageSelect.saveState(dos);
            dos.writeByte(Game.potion);
            dos.writeByte(Game.difficulty);
            // Game.currentLevel must be non-null (resetGame sets it). Otherwise the
            // NullPointerException is caught, "save data error" is logged and no record is
            // written.
            dos.writeInt(Game.currentLevel.progress);
            dos.writeInt(ArrayUtils.exp);
            dos.writeInt(ArrayUtils.bonusExp);
            dos.writeInt(PlayerStats.chips);
            dos.writeInt(ArrayUtils.maxHp);
            dos.writeInt(PlayerStats.level);
            dos.writeInt(ArrayUtils.attackPower);
            dos.writeInt(ArrayUtils.defense);
            dos.writeInt(ArrayUtils.agility);
            dos.writeInt(ArrayUtils.luck);

            for (i = 0; i < ArrayUtils.flags.length; ++i) {
                dos.writeBoolean(ArrayUtils.flags[i]);
            }

            Game.gameMenu.save(dos);
            Archive.save(dos);
            // The bytes are taken before closing; DataOutputStream passes each write straight to
            // the array stream, so nothing is held back.
            Game.recordStore(false, baos.toByteArray(), "save");
            dos.close();
            baos.close();
        } catch (Exception e) {
            Game.logError("save data error");
        }

    }

    /**
     * Returns false only when no "save" record exists. Otherwise it returns true even if a read
     * fails partway: fields read before the failure keep their new values and the rest keep their
     * old ones.
     */
    public static boolean loadGame() {
        byte[] data = Game.recordStore(true, null, "save");
        if (data != null) {
            try {
                ByteArrayInputStream buf = new ByteArrayInputStream(data);
                DataInputStream inp = new DataInputStream(buf);

                // These come back as the signed bytes that saveGame wrote.
                Game.hp = inp.readByte();
                Game.mana = inp.readByte();
                Game.money = inp.readByte();
                Game.score = inp.readInt();

                int i;
                for (i = 0; i < Game.unlocked.length; ++i) {
                    Game.unlocked[i] = inp.readBoolean();
                }

                for (i = 0; i < Game.cleared.length; ++i) {
                    Game.cleared[i] = inp.readBoolean();
                }

                Game.stageSelect.loadState(inp);
                Game.potion = inp.readByte();
                Game.difficulty = inp.readByte();
                // Game.currentLevel must already exist here, as in saveGame.
                Game.currentLevel.progress = inp.readInt();
                ArrayUtils.exp = inp.readInt();
                ArrayUtils.bonusExp = inp.readInt();
                PlayerStats.chips = inp.readInt();
                ArrayUtils.maxHp = inp.readInt();
                PlayerStats.level = inp.readInt();
                ArrayUtils.attackPower = inp.readInt();
                ArrayUtils.defense = inp.readInt();
                ArrayUtils.agility = inp.readInt();
                ArrayUtils.luck = inp.readInt();

                for (i = 0; i < ArrayUtils.flags.length; ++i) {
                    ArrayUtils.flags[i] = inp.readBoolean();
                }

                Game.gameMenu.load(inp);
                Archive.load(inp);
                buf.close();
                inp.close();
            } catch (Exception e) {
                Game.logError("load data error");
            }
        } else {
            return false;
        }

        return true;
    }

    // Reads the bundled configuration from /res/fish, then the stored purchase data
    private void readResources() {
        // The resource path is absolute. If the resource is missing the stream is null, so the
        // first read throws; that is caught and logged, and the fields keep their defaults.
        InputStream resourceAsStream = new Object().getClass().getResourceAsStream("/res/fish");
        DataInputStream stream = new DataInputStream(resourceAsStream);
        try {
            // Ten leading ints are read and discarded to reach the fields that are used.
            stream.readInt();
            stream.readInt();
            stream.readInt();
            stream.readInt();
            stream.readInt();
            stream.readInt();
            stream.readInt();
            stream.readInt();
            stream.readInt();
            stream.readInt();
            Game.configMode = stream.readByte();
            this.feeScale = stream.readByte();
            // Bytes and strings not kept are still read so that later fields stay at their
            // offsets.
            stream.readByte();
            isDemo = stream.readBoolean();
            stream.readUTF();
            Scene.feeA = stream.readUTF();
            Scene.feeB = stream.readUTF();
            stream.readUTF();
            // The string built here is discarded; the read only advances the stream.
            new StringBuffer().append("http://").append(stream.readUTF()).toString();
            stream.readUTF();
            stream.readUTF();
            Scene.hasFirstTexts = stream.readBoolean();
            Scene.hasSecondTexts = stream.readBoolean();
            stream.readBoolean();
            stream.readBoolean();
            stream.readBoolean();
            stream.readByte();
            // Eleven level texts are always read, and the two optional eleven-entry sets only when
            // their flags above are true.
            this.levelTexts = new String[11];
            for (int j = 0; j < this.levelTexts.length; j++) {
                this.levelTexts[j] = stream.readUTF();
            }
            if (Scene.hasFirstTexts) {
                Scene.firstTexts = new String[11];
                for (int j = 0; j < Scene.firstTexts.length; j++) {
                    Scene.firstTexts[j] = stream.readUTF();
                }
            }
            if (Scene.hasSecondTexts) {
                Scene.secondTexts = new String[11];
                for (int j = 0; j < Scene.secondTexts.length; j++) {
                    Scene.secondTexts[j] = stream.readUTF();
                }
            }
        } catch (Exception e) {
            Game.logError("error");
        }
        // The close runs on both paths, and loadBuyData runs even when the resource failed to
        // parse.
        try {
            stream.close();
        } catch (Exception e) {
        }
        this.loadBuyData();
    }

    /**
     * Adds feeScale to the running total in the last buyData byte and stores the whole array as
     * "buydata". The total is a byte, so 120 + 10 becomes -126.
     */
    public final void recordPurchase() {
        this.buyData[this.buyData.length - 1] += this.feeScale;
        Game.recordStore(false, this.buyData, "buydata");
    }

    /**
     * Keeps the default zeroed array when no record exists.
     */
    private void loadBuyData() {
        byte[] data = Game.recordStore(true, null, "buydata");
        if (data != null) {
            this.buyData = data;
        }
    }

}
