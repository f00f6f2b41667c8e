package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas: menus, shop, SMS purchases and gameplay.
 */

public final class GameCanvas extends Canvas implements Runnable {
    /** Key state flags indexed by key id. */
    private boolean[] keyStates = new boolean[20];

    /** Screen dimensions. */
    public static int screenWidth;
    /**
     * The constructor stores a fixed 320 here, while screenWidth comes from getWidth after
     * full-screen mode is set; all layout in this class reads these two statics rather than asking
     * the canvas each time.
     */
    public static int screenHeight;

    /** MIDlet reference. */
    public GameMidlet midlet;
    /** Current level map. */
    public GameMap map;
    /** Record store access. */
    public RecordStore store;
    /** Moving sprites of the current level. */
    public Sprite[] sprites;
    /** Map decoration and coin sprites. */
    public Sprite[] otherSprites;

    /** Sprite image and animation base names. */
    public String[] spriteNames = {
        "girl", "man", "mother"
    };
    /** Image group for small dialogs. */
    public static Image[] dialogImages;
    /** File names for small dialog art. */
    public static final String[] dialogImageNames = {
        "newwindow1", "newwindow2", "newwindow3"
    };
    /** Top, bottom and middle image indexes for small dialogs. */
    public static final byte[][] dialogFrameTable = {
        {0, 2, 1}
    };
    /** Lines shown in the overlay dialog. */
    public String[] overlayText;
    /** Ordered menu command list. */
    public int[] menuOrder;
    /** Selected menu entry index. */
    public int menuIndex;
    /** Left soft key label. */
    public String leftLabel;
    /** Right soft key label. */
    public String rightLabel;
    /** True when the player is in the pause state. */
    public boolean paused;
    /** Score record names. */
    public String[] levelNames;
    /** Saved score records. */
    public String[][] scoreTable;
    /** Raw sprite data rows of the level. */
    public byte[][] spriteRows;

    /** Sprite animation images. */
    public static Image[] spriteImages;
    /** Decoration and coin images. */
    public static Image[] otherImages;
    /** Loaded menu title, label and side artwork. */
    public static Image[] menuResources;

    /** Stage loading progress counter. */
    public int loadTicks;
    /** Current stage index. */
    public byte level;
    /** Unlocked level block. */
    public byte unlockedLevel;
    /** Total number of levels. */
    public byte levelCount;
    /** Number of type-0 sprites in the level. */
    public byte goalCount;
    /** Number of type-0 sprites that have finished. */
    public byte collectedCount;

    /** Timer delay used by the game loop. */
    public long frameDelay;
    /** Logo image. */
    public Image logoImage;
    /** Logo display timer. */
    public long elapsedTime;
    /** Current application state. */
    public byte state;

    /** Base UI font. */
    public Font font;
    /** Width of one UI glyph. */
    public byte charWidth;
    /** Height of one UI text line. */
    public byte lineHeight;

    /** True while a sprite is moving. */
    public boolean spritesMoving;
    /** True when the player failed the level. */
    public boolean failed;
    /** True when the player completed the level. */
    public boolean passed;
    /** True when a level can be skipped with the star key. */
    public boolean skipAllowed;
    /** Lines of the scrolling help text. */
    public String[] scrollLines;
    /** Line height of the scrolling help text. */
    public int scrollLineHeight;
    /** Extra line spacing of the scrolling help text. */
    public int scrollStep;
    /** Visible height of the scrolling help text. */
    public int scrollHeight;
    /** Initial vertical position of the scrolling help text. */
    public int scrollStart;
    /** Current vertical position of the scrolling help text. */
    public int scrollPos;
    /** Target position when scrolling back. */
    public int scrollTarget;
    /** First visible line of the scrolling help text. */
    public int scrollPage;
    /** Pixels moved per scroll step. */
    public int scrollSpeed;
    /** Scroll direction, 1 forward or -1 back. */
    public int scrollDir;
    /** Ticks to wait before scrolling. */
    public int scrollWait;
    /** Ticks since the last scroll step. */
    public int scrollTicks;
    /** Input hold threshold for scrolling. */
    public int scrollDelay;
    /** Input hold timer for scrolling. */
    public int scrollTimer;
    /** Graphics handle used by the help text wrapper. */
    public Graphics graphicsRef;

    /** Timer bar image names. */
    public String[] timeImageNames = {
        "time", "timebar"
    };
    /** Timer bar drawing offsets. */
    public byte[] timeBarOffsets = new byte[] {
        12, 6
    };
    /** Timer bar images. */
    public Image[] timeImages;
    /** Number atlas. */
    public Image[] numberImages;
    /** Number atlas file names. */
    public String[] numberImageNames;
    /** Pass animation frame. */
    public int animFrame;
    /** Stage completion timer after level success. */
    public int passFrame;
    /** Current fill of the timer bar. */
    public int timeBarValue;
    /** True after the timer reaches the end. */
    public boolean timeUp;

    /** Current frame of the sending animation. */
    private static int sendFrame;
    /** Current slider position of the sending animation. */
    private static int sendX;
    /** Sending animation images. */
    private static Image[] sendImages;
    /** True while a purchase request is processing. */
    private boolean sending;
    /** Purchase result code. */
    private byte smsResult;

    /** Music on/off setting. */
    public static boolean musicOn;
    /** Music player. */
    public MusicPlayer music;

    /**
     * Drawn by drawDialog through drawCenteredLines only when state is 11, the exit prompt opened
     * from the menu; the static initializer fills it.
     */
    private static final String[] dialogTexts;

    /** True when the external score API is used. */
    public boolean usingSmsApi;
    /** Prepared SMS code. */
    public static String smsCode;
    /** Prepared SMS charge value. */
    public static int smsPrice;
    /** Kind of the pending purchase. */
    public int purchaseKind;
    /** True while the canvas is shown. */
    public static boolean visible;
    /** Sound setting marker image. */
    public Image soundImage;
    /** Small UI font. */
    public Font smallFont;
    /** Lines of the current text screen. */
    private String[] messageLines;
    /** Remaining game chances. */
    public int playsLeft;

    /** Current points total. */
    private int score;
    /** Coin count. */
    private int coins;
    /** Clock items. */
    private int clockItems;
    /** Alarm items. */
    private int alarmItems;
    /** Shoe items. */
    private int shoeItems;
    /** Freeze items. */
    private int freezeItems;
    /** Shop item descriptions. */
    public String[] shopDescriptions;
    /** True after a shop purchase attempt. */
    public boolean purchaseTried;
    /** Last purchase result. */
    public boolean purchaseOk;
    /** Shop item prices in coins. */
    public int[] itemPrices;
    /** Text scroll offset. */
    public static int textScroll;
    /** SMS option descriptions. */
    public String[] smsDescriptions;
    /** Highlighted SMS option. */
    public static int shopChoice;
    /** True when an SMS purchase was chosen. */
    public boolean smsRequested;
    /** Item bar image. */
    public Image itemImage;
    /** Cached item image width. */
    public int itemWidth;
    /** Cached item image height. */
    public int itemHeight;
    /** Menu image names. */
    public String[] menuImageNames;
    /** Soft key label image. */
    public Image buttonImage;
    /** Soft key background image. */
    public Image button2Image;
    /** Soft key panel height. */
    public static int buttonHeight;
    /** Soft key panel width. */
    public static int buttonWidth;
    /** Menu arrow blink frame. */
    public int menuFrame;
    /** True after a successful SMS purchase. */
    public boolean rewardGranted;
    /** True when the purchase result message is visible. */
    public boolean resultShowing;
    /** Result message timer. */
    public static int resultTicks;
    /** Timer bar increment per frame. */
    public int timeGain;
    /** Stage success image. */
    public Image passImage;
    /** Stage failure image. */
    public Image failImage;
    /** Visual feedback flag. */
    public boolean gainedTen;
    /** Visual feedback flag. */
    public boolean gainedFive;
    /** Visual feedback flag. */
    public boolean gainedOne;
    /** Visual feedback timer. */
    public static int gainTicks;
    /** True while the shoe item lets the player pick a new direction. */
    public boolean runningSpritesStopped;
    /** Ending image array. */
    public static Image[] endImages;
    /** Ending sprite. */
    public Sprite endSprite;
    /** True while type-1 sprites are frozen. */
    public boolean freezeActive;
    /** True when the shop was opened from a running game. */
    public boolean buyRequested;
    /** True while the hint text is visible. */
    public boolean hintListShown;
    /** Page arrow images. */
    public Image[] helpImages;
    /** Page arrow image names. */
    public String[] helpImageNames;
    /** Current visible hint line. */
    public int hintScroll;
    /** Hint lines. */
    public String[] hintLines;
    /** Hint text. */
    public String hintText;
    /** Selected shop entry. */
    private static int menuChoice;
    /** Tip rotation timer. */
    public int tipTicks;
    /** Selected tip index. */
    public int tipIndex;
    /** Gameplay tips. */
    public String[] tipTexts;
    /** Purchase result messages. */
    public String[] resultTexts;
    /** Index of the shown purchase result message. */
    public int resultIndex;
    /** True when a game chance purchase was requested. */
    public boolean chancePurchaseRequested;
    /** True when the purchase was made from the info page. */
    public boolean fromInfoPage;

    static {
        // The sending slider starts at frame 0 and x 0, and drawSendAnim recomputes x once its
        // images load. Music starts enabled, and visible starts true so the loop in run ticks and
        // paints from the first pass, before any showNotify call.
        sendFrame = 0;
        sendX = 0;
        musicOn = true;
        dialogTexts = new String[] {
            "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f\u8bf7",
            "\u8bbf\u95ee\u661f\u5149\u5de5\u4f5c\u5ba4\uff1a", "wap.starlight.example",
            "WEB\u8bf7\u8bbf\u95ee\uff1a", "www.starlight.example" };
        // These match the first SMS option, the values updateSending sets when shopChoice is 0, so
        // sendSms has a valid code and price even before an option is picked.
        smsCode = "0001";
        smsPrice = 1;
        visible = true;
        textScroll = 0;
        shopChoice = 0;
        buttonHeight = 0;
        buttonWidth = 0;
        resultTicks = 0;
        gainTicks = 0;
        endImages = null;
        menuChoice = 0;
    }

    /**
     * Starts the external score API when it is enabled.
     */
    private void initScoreUpload() {
        // The constructor sets usingSmsApi to true before calling this, so there the uploader is
        // created, given a 1 to 1 ratio, and handed with the display and this canvas to a new
        // Bootstrap.
        if (usingSmsApi) {
            GameMidlet.scoreUploader = new ScoreUploader(this.midlet);
            ScoreUploader.setRatio(1, 1);
            new Bootstrap(GameMidlet.display, GameMidlet.scoreUploader, this);
        }
    }

    /**
     * Adds the newly earned points to the remote score and reloads the visible score.
     */
    private void syncScore(int points) {
        // The first read is overwritten by the reload after addScore, so score ends as the remote
        // total that already includes the added points.
        this.score = ScoreUploader.loadPlayScore();
        ScoreUploader.addScore(points);
        this.score = ScoreUploader.loadUpScore();
    }

    /**
     * Reloads the remote score.
     */
    private void refreshScore() {
        this.score = ScoreUploader.loadUpScore();
        Bootstrap.init();
    }

    /**
     * Stores the score remotely or in the local record store.
     */
    private void saveScore(int points) {
        if (usingSmsApi) {
            syncScore(points);
        } else {
            try {
                // The local path caps the score at 5000 and writes it as a decimal string to
                // record 1 of the GameBean store, the same record loadScore reads; any store error
                // is dropped, leaving the stored value as it was.
                if (this.score > 5000) {
                    this.score = 5000;
                }
                this.store.open("GameBean");
                this.store.write(1, String.valueOf(this.score));
                this.store.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Loads the locally stored score or prepares an empty score record.
     */
    private int loadScore() {
        // With the remote API the local store is not touched and the result is 0.
        if (usingSmsApi) {
            return 0;
        } else {
            try {
                this.store.open("GameBean");
                // A missing record 1 is first created as "0", so a new install reads 0 instead of
                // failing.
                if (!this.store.exists(1)) {
                    this.store.write(1, "0");
                }

                String value = this.store.read(1);
                this.store.close();
                // A record that is not a decimal number makes parseInt throw, and the catch below
                // turns that into 0.
                return Integer.parseInt(value);
            } catch (Exception e) {
                return 0;
            }
        }
    }

    /**
     * Calls the charging API for the selected SMS item.
     */
    public final void sendSms() {
        try {
            // Logs the code and price about to be charged; these come from the statics that
            // updateSending sets just before the thread starts.
            System.out.println(new StringBuffer("strtext== ").append(smsCode).append(" intprice==").append(smsPrice).toString());
            // If the charging call returns normally the result is 1, which updateResult treats as
            // success; any exception gives 13, which is positive and so still ends the wait in
            // updateSending, but counts as a failure in updateResult because it is not 1.
            this.midlet.a(smsCode, smsPrice);
            this.smsResult = 1;
        } catch (Exception e) {
            this.smsResult = 13;
        }

    }

    /**
     * Runs the SMS request outside the drawing thread.
     */
    private void startSmsThread() {
        // -1 marks the request as pending, so updateSending keeps waiting.
        this.smsResult = -1;
        // With the API the blocking charge runs on its own thread, so run keeps ticking and
        // painting the sending animation while updateSending checks smsResult each tick until it
        // turns positive.
        if (usingSmsApi) {
            (new Thread() {
                public final void run() {
                    GameCanvas.this.sendSms();
                }
            }).start();
        } else {
            // Without the API nothing here sets smsResult, so it stays at the pending value after
            // this 100 ms pause.
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
            }
        }

    }

    /**
     * Creates the full-screen canvas and starts the background game loop.
     */
    public GameCanvas(GameMidlet midlet) {
        // Field defaults are assigned before the try block, so they hold even when a load step
        // below throws.
        this.menuIndex = 0;
        this.leftLabel = null;
        this.rightLabel = null;
        this.paused = false;
        this.level = 0;
        this.unlockedLevel = 1;
        // Levels are indexed 0 to 30; the pass branch of logicTick moves to the next index while
        // level is below levelCount - 1 and shows the ending after index 30.
        this.levelCount = 31;
        // The loop in run targets one tick every 80 ms, so 12.5 ticks a second; several tick
        // counts in this class (the result timer, the pass animation, the timer bar) are measured
        // in these ticks.
        this.frameDelay = 80L;
        this.elapsedTime = 0L;
        this.charWidth = 0;
        this.lineHeight = 0;
        this.spritesMoving = false;
        this.failed = false;
        this.passed = false;
        this.skipAllowed = false;
        this.scrollPage = 0;
        this.scrollSpeed = 1;
        this.scrollDir = 1;
        this.scrollWait = 0;
        this.scrollTicks = 0;
        // updateScroll ignores direction keys until scrollTimer has counted this many ticks, and
        // uses two and three times this value as its pause marks at the end of the text.
        this.scrollDelay = 10;
        this.scrollTimer = 0;
        this.graphicsRef = null;
        this.numberImages = null;
        this.numberImageNames = new String[] {
            "lev", "num"
        };
        this.animFrame = 0;
        this.passFrame = 0;
        this.timeBarValue = 0;
        this.timeUp = false;
        this.sending = false;
        // Turns on the remote score and charging path; initScoreUpload, saveScore, loadScore,
        // updateMenu and startSmsThread all branch on it.
        this.usingSmsApi = true;
        this.purchaseKind = 1;
        this.soundImage = null;
        this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.messageLines = null;
        this.playsLeft = 0;
        this.score = 0;
        this.coins = 0;
        this.clockItems = 0;
        this.alarmItems = 0;
        this.shoeItems = 0;
        this.freezeItems = 0;
        this.shopDescriptions = new String[] {
            "\u60a8\u53ef\u4ee5\u5145\u503c\u8d2d\u4e70\u91d1\u5e01\u6765\u8fdb\u884c\u9053\u5177\u7684\u8d2d\u4e70",
            "\u6bcf\u6b21\u6e38\u620f\u6d88\u8017\u4e00\u6b21\u6e38\u620f\u673a\u4f1a,\u82b1\u8d391500\u91d1\u5e01\u53ef\u8d2d\u4e70\u4e09\u6b21\u6e38\u620f\u673a\u4f1a.",
            "\u8ba9\u65f6\u95f4\u505c\u6b62,\u6309\u6570\u5b57\u952e1\u4f7f\u7528.",
            "\u8d76\u8d70\u6240\u6709\u8272\u72fc,\u6309\u6570\u5b57\u952e3\u4f7f\u7528.",
            "\u53ef\u8ba9\u4f60\u5728\u884c\u8d70\u65f6\u968f\u65f6\u505c\u4e0b,\u6309\u6570\u5b57\u952e9\u4f7f\u7528.",
            "\u8ba9\u8272\u72fc\u4e0d\u80fd\u79fb\u52a8,\u6309\u6570\u5b57\u952e7\u4f7f\u7528."
        };
        this.purchaseTried = false;
        this.purchaseOk = false;
        // Indexed by menuChoice in handleShopInput: 1500 for three chances, then 200, 300, 500 and
        // 500 for clock, alarm, shoe and freeze. Entry 0 is the top-up row, which opens the SMS
        // page instead of spending coins, so its price is 0.
        this.itemPrices = new int[] {
            0, 1500, 200, 300, 500, 500
        };
        // Indexed by shopChoice 0 to 2 and shown on the SMS option page under the option list.
        this.smsDescriptions = new String[] {
            "\u53d1\u9001\u77ed\u4fe1\u53ef\u83b7\u5f971000\u4e2a\u91d1\u5e01,\u6d88\u8d391\u5143",
            "\u53d1\u9001\u77ed\u4fe1\u53ef\u83b7\u5f972200\u4e2a\u91d1\u5e01,\u6d88\u8d392\u5143",
            "\u53d1\u9001\u77ed\u4fe1\u53ef\u83b7\u5f973500\u4e2a\u91d1\u5e01,\u6d88\u8d393\u5143"
        };
        this.smsRequested = false;
        this.itemImage = null;
        this.itemWidth = 0;
        this.itemHeight = 0;
        // The order is relied on by index: menuResources[0] is the menu background, [1] the label
        // strip used by drawCentered, [2] and [3] the side arrows, [4] the about page and [5] the
        // help page.
        this.menuImageNames = new String[] {
            "titlebg", "menufont1", "leftside", "rightside", "aboutimg", "infon"
        };
        this.buttonImage = null;
        this.menuFrame = 0;
        this.rewardGranted = false;
        this.resultShowing = false;
        this.timeGain = 100;
        this.runningSpritesStopped = false;
        this.endSprite = null;
        this.freezeActive = false;
        this.buyRequested = false;
        this.hintListShown = false;
        // drawList shows helpImages[0] when earlier pages exist and helpImages[1] when more pages
        // follow.
        this.helpImageNames = new String[] {
            "au", "ad"
        };
        this.tipTicks = 0;
        this.tipIndex = 0;
        // Shown one at a time as a marquee during play; paint picks a new index with
        // Resources.randomInt(4) every 320 frames.
        this.tipTexts = new String[] {
            "\u597d\u73a9\u5427,\u66f4\u591a\u7cbe\u5f69\u5728\u9632\u72fc\u534f\u4f1a\u4e2d\u54e6,\u6309#\u952e\u53ef\u8fdb\u5165\u54e6",
            "\u611f\u5230\u65f6\u95f4\u7d27\u5f20\u5417?\u6309\u6570\u5b57\u952e1\u4f7f\u7528\u9053\u5177\u65f6\u949f,\u589e\u52a0\u65e0\u9650\u65f6\u95f4.",
            "\u5c0f\u6076\u7537\u771f\u70e6!\u8ba9\u4ed6\u89c1\u8bc6\u4e0b\u7f8e\u5973\u7684\u667a\u6167\u5427!\u6309\u6570\u5b57\u952e3\u62a5\u8b66,\u8ba9\u8b66\u5bdf\u628a\u5c0f\u6076\u7537\u5168\u90e8\u6293\u8d70.",
            "\u5c0f\u6076\u7537\u8dd1\u6765\u8dd1\u53bb\u771f\u8ba8\u538c,\u770b\u6211\u7f8e\u5973\u7684\u5a01\u529b,\u6309\u6570\u5b57\u952e7\u4f7f\u7528\u5b9a\u8eab\uff0c\u8ba9\u4f60\u5c0f\u5b50\u53d8\u6210\u6728\u5076.",
            "\u8d64\u811a\u8dd1\u6b65\u4e0d\u4f46\u75bc\u8fd8\u4e0d\u80fd\u62d0\u5f2f!\u6309\u6570\u5b57\u952e9\u4f7f\u7528\u8dd1\u978b,\u53ef\u8ba9\u4f60\u968f\u65f6\u62d0\u5f2f\u53bb\u6361\u90a3\u4e9b\u91d1\u707f\u707f\u7684\u91d1\u5e01."
        };
        // resultIndex selects the entry: 0 to 2 follow the three SMS coin options, 3 is the
        // failure text and 4 the chance purchase text, all chosen in updateResult.
        this.resultTexts = new String[] {
            "\u8d2d\u4e70\u6210\u529f!\u7528\u6237\u5f53\u524d\u91d1\u5e01\u589e\u52a01000",
            "\u8d2d\u4e70\u6210\u529f!\u7528\u6237\u5f53\u524d\u91d1\u5e01\u589e\u52a02200",
            "\u8d2d\u4e70\u6210\u529f!\u7528\u6237\u5f53\u524d\u91d1\u5e01\u589e\u52a03500",
            "\u8d2d\u4e70\u5931\u8d25\uff0c\u6309\u53f3\u952e\u8fd4\u56de\u91cd\u65b0\u8d2d\u4e70.",
            "\u8d2d\u4e70\u6210\u529f\uff0c\u4f60\u5f53\u524d\u7684\u6e38\u620f\u673a\u4f1a\u589e\u52a0\u4e863\u6b21,\u540c\u65f6\u83b7\u5f971500\u91d1\u5e01,\u795d\u60a8\u6e38\u620f\u5feb\u4e50."
        };
        // Starts on the failure text, the same index updateResult uses for any result other than
        // 1.
        this.resultIndex = 3;
        this.chancePurchaseRequested = false;
        this.fromInfoPage = false;

        try {
            this.midlet = midlet;
            Resources.midlet = midlet;
            // Full-screen mode is set before getWidth is read, so screenWidth covers the whole
            // display; the height passed on is the fixed value 320.
            this.setFullScreenMode(true);
            setScreenSize(this.getWidth(), 320);
            this.store = new RecordStore();
            // Chances are read from the TryTimes store before the score and item reads, all
            // through the same RecordStore object created just above.
            this.playsLeft = loadTryTimes();
            this.score = this.loadScore();
            // readItems is read by index in the same order writeItems takes its arguments
            // everywhere in this class: coins, clock, alarm, shoe, freeze.
            int[] items = this.store.readItems();
            this.coins = items[0];
            this.clockItems = items[1];
            this.alarmItems = items[2];
            this.shoeItems = items[3];
            this.freezeItems = items[4];
            this.initScoreUpload();
            this.font = Resources.font;
            // charWidth is measured from a one-character sample and is used as the per-glyph width
            // by drawWrappedText, drawSelectedLine, the menu arrows and several text positions;
            // lineHeight is the height of one line of the same font.
            this.charWidth = (byte)this.font.stringWidth("\u6211");
            this.lineHeight = (byte)this.font.getHeight();
            Resources.init();
            this.logoImage = Resources.loadImage("logo1.png");
            // State 0 is the logo screen; the loop thread is started last so its first tick sees
            // every field set above. If any step before it throws, the catch skips the rest,
            // including the thread start.
            this.setState((byte)0);
            (new Thread(this)).start();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("GameCanvas init err:").append(e).toString());
        }

    }

    /**
     * Resumes game music when the canvas becomes visible.
     */
    public final void showNotify() {
        // Acts only on a hidden-to-shown change; setting visible lets run resume calling logicTick
        // and repaint.
        if (!visible) {
            if (musicOn && music != null) {
                music.play(true);
            }

            visible = true;
        }

    }

    /**
     * Stops game music when the canvas is hidden.
     */
    public final void hideNotify() {
        try {
            if (musicOn && music != null) {
                music.stop();
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append(" err:").append(e).toString());
            e.printStackTrace();
        }

        // Cleared even when stopping the music threw, so run stops ticking and painting while the
        // canvas is hidden.
        visible = false;
    }

    /**
     * Runs the fixed-delay game loop while the canvas is visible.
     */
    public final void run() {
        while(true) {
            // The time spent on logic and painting is subtracted from frameDelay: with 80 ms, a 30
            // ms tick sleeps 50 ms, and a tick that takes 80 ms or more starts the next one with
            // no sleep. While hidden the loop still sleeps a full frameDelay each pass.
            long start = System.currentTimeMillis();
            if (visible) {
                // Logic runs before the repaint so paint shows this tick's state, and
                // serviceRepaints waits for that paint to finish, so logic and painting of one
                // tick do not overlap.
                logicTick();
                this.repaint();
                this.serviceRepaints();
            }

            int elapsed = (int)(System.currentTimeMillis() - start);

            try {
                if (elapsed < this.frameDelay) {
                    Thread.sleep(this.frameDelay - elapsed);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the current canvas dimensions for layout calculations.
     */
    private static void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Loads the grid and tile data for the active level.
     */
    private void loadMap(int index) {
        // The file name is "newmap" plus the level index, for example "newmap2" for index 2; the
        // map is loaded, then built, then told its level number, in that order.
        this.map.load(new StringBuffer().append("newmap").append(index).toString());
        this.map.build();
        this.map.setLevel(index);
    }

    /**
     * Loads moving sprites and their images for the active level.
     */
    private void loadSpriteSet(int index) {
        // The steps depend on each other: loadSpriteData fills spriteRows, loadSpriteImages reads
        // the types from it, and createSprites needs both the images and the map's cell sizes.
        loadSpriteData(new StringBuffer().append("newsprite").append(index).toString());
        loadSpriteImages();
        createSprites();
    }

    /**
     * Changes the active screen state and resets pending key input.
     */
    private void setState(byte newState) {
        this.state = newState;
        // Clearing all key flags drops presses made on the old screen, so, for example, a confirm
        // that opened a page is not also read by the page's own handler.
        this.clearKeys();
    }

    /**
     * Clears all pressed key flags.
     */
    private void clearKeys() {
        for(int i = 0; i < this.keyStates.length; ++i) {
            this.keyStates[i] = false;
        }

    }

    /**
     * Loads sprite rows and counts the type-0 sprites of the level.
     */
    private void loadSpriteData(String fileName) {
        try {
            DataInputStream stream = Resources.openStream(fileName);
            // The file starts with a row count and a column count, one byte each, then rowCount ×
            // columnCount bytes in row order; createSprites reads column 0 as type, 1 as row, 2 as
            // column and 3 as kind or initial direction.
            byte rowCount = stream.readByte();
            byte columnCount = stream.readByte();
            this.spriteRows = new byte[rowCount][columnCount];
            // Both counters restart for the new level; collectedCount is raised both when a type-0
            // sprite reaches a goal tile and when one is lost, and each of those paths compares it
            // with goalCount.
            this.goalCount = 0;
            this.collectedCount = 0;

            for(byte row = 0; row < rowCount; ++row) {
                for(byte column = 0; column < columnCount; ++column) {
                    this.spriteRows[row][column] = stream.readByte();
                }

                // Counts rows whose type is 0; a level with three such rows gets goalCount 3.
                if (this.spriteRows[row][0] == 0) {
                    ++this.goalCount;
                }
            }

            stream.close();
        } catch (Exception e) {
            // On a read error, spriteRows keeps what was read so far, or the previous level's rows if
            // the new array was not yet created.
            System.out.println(new StringBuffer().append("loadSprite err:").append(e).append(",fileName=").append(fileName).toString());
        }

    }

    /**
     * Loads the images for every sprite type used in the current level.
     */
    private void loadSpriteImages() {
        if (spriteRows == null) {
            return;
        }

        // spriteImages has three slots: types 9 and 10 use slots 1 and 2 with the names
        // spriteNames[1] and spriteNames[2], and every other type indexes the array directly, so
        // those types must be 0 to 2.
        spriteImages = null;
        spriteImages = new Image[3];

        for(byte i = 0; i < spriteRows.length; ++i) {
            // Once slot 1 or 2 is loaded, a further type-9 or type-10 row falls through to the
            // last branch, which excludes 9 and 10, so no image is loaded twice.
            if (spriteImages[1] == null && spriteRows[i][0] == 9) {
                spriteImages[1] = Resources.loadImage(new StringBuffer().append(spriteNames[1]).append(".png").toString());
            } else if (spriteImages[2] == null && spriteRows[i][0] == 10) {
                spriteImages[2] = Resources.loadImage(new StringBuffer().append(spriteNames[2]).append(".png").toString());
            } else if (spriteRows[i][0] != 9 && spriteRows[i][0] != 10) {
                if (spriteImages[spriteRows[i][0]] == null) {
                    spriteImages[spriteRows[i][0]] = Resources.loadImage(new StringBuffer().append(spriteNames[spriteRows[i][0]]).append(".png").toString());
                }
            }
        }

    }

    /**
     * Creates sprite objects from the loaded sprite rows.
     */
    private void createSprites() {
        if (spriteRows == null) {
            return;
        }

        sprites = null;
        sprites = new Sprite[spriteRows.length];

        for(byte i = 0; i < spriteRows.length; ++i) {
            // The same type-to-name mapping as loadSpriteImages chooses the animation file: type 9
            // uses spriteNames[1], type 10 spriteNames[2], other types their own entry.
            byte type = spriteRows[i][0];
            if (type == 9) {
                sprites[i] = new Sprite(spriteImages, type, new StringBuffer().append(spriteNames[1]).append(".bin").toString());
            } else if (type == 10) {
                sprites[i] = new Sprite(spriteImages, type, new StringBuffer().append(spriteNames[2]).append(".bin").toString());
            } else {
                sprites[i] = new Sprite(spriteImages, type, new StringBuffer().append(spriteNames[type]).append(".bin").toString());
            }

            // The sprite's cell comes from columns 1 and 2 of its row, as (row, col).
            sprites[i].setCell(this.spriteRows[i][1], this.spriteRows[i][2]);
            // The pixel anchor uses the same formulas as the movers: x = originX + cellWidth × col
            // + offsetX and y = originY + cellHeight × (row + 1). With originX 10, cellWidth 28,
            // col 2 and offsetX 14, x is 80, so the sprite starts exactly on the anchor the movers
            // steer to.
            sprites[i].x = this.map.originX + this.map.cellWidth * spriteRows[i][2] + this.map.offsetX;
            sprites[i].y = this.map.originY + this.map.cellHeight * spriteRows[i][1] + this.map.cellHeight;
            // Column 3 is copied to kind for every sprite; isBlocked treats kinds 4, 5 and 6
            // specially.
            sprites[i].kind = spriteRows[i][3];
            // Non-patrol sprites start with direction -1, standing still until a direction key
            // arrives; types 9 and 10 take column 3 as their starting direction, where 4 to 7 mean
            // moving.
            if (type != 9 && type != 10) {
                sprites[i].setDir((byte)-1);
            } else {
                sprites[i].setDir(spriteRows[i][3]);
            }

            sprites[i].delay = 33;
            // The command table from com.bin is loaded by the first sprite and then shared by
            // every sprite, and it stays cached across levels since resetStage does not clear it.
            if (Sprite.sharedCommands == null) {
                Sprite.sharedCommands = sprites[i].loadCommands("com.bin");
            }

            sprites[i].commands = Sprite.sharedCommands;
        }

    }

    /**
     * Loads the decoration and coin sprites and hands them to the map.
     */
    private void createOtherSprites() {
        // The two images are loaded only when the static array is empty, so later levels reuse
        // them until something clears otherImages.
        if (otherImages == null) {
            otherImages = new Image[2];
            otherImages[0] = Resources.loadImage("other.png");
            otherImages[1] = Resources.loadImage("gold.png");
        }

        // There is one sprite per decoration kind, 0 to 18, handed to the map. The static images
        // are kept until resetStage or exitGame clears them.
        otherSprites = new Sprite[19];

        for(byte i = 0; i < otherSprites.length; ++i) {
            otherSprites[i] = new Sprite(otherImages, (byte)-1, "other.bin");
            // Each decoration sprite stands for one kind, its index, and all of them share the
            // othercom.bin command table, loaded once.
            otherSprites[i].kind = i;
            otherSprites[i].delay = 3;
            if (Sprite.otherCommands == null) {
                Sprite.otherCommands = otherSprites[i].loadCommands("othercom.bin");
            }

            otherSprites[i].commands = Sprite.otherCommands;
        }

        // The map receives the array and draws these sprites itself; this method does not draw
        // them.
        this.map.setSprites(this.otherSprites);
    }

    /**
     * Draws one frame of the menu label strip centered on a point.
     */
    private static void drawCentered(Graphics g, int centerX, int centerY, int frame, int width, int height) {
        // menuResources[1] is a vertical strip of frames, each height pixels tall. Clipping to a
        // width × height box centred on the point and drawing the strip frame × height pixels
        // higher shows just that frame; with height 13 and frame 9, the strip is drawn 117 px
        // above the box top.
        int halfWidth = width >> 1;
        int halfHeight = height >> 1;
        g.setClip(centerX - halfWidth, centerY - halfHeight, width, height);
        g.drawImage(menuResources[1], centerX - halfWidth, centerY - frame * height - halfHeight, Graphics.TOP | Graphics.LEFT);
        // The full-screen clip is restored so later drawing is not cut to the label box.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the startup logo and switches to the menu after a short time.
     */
    private void drawLogo(Graphics g) {
        // elapsedTime grows by frameDelay on each paint, and the menu is entered on the one frame
        // where the next step would reach 1200 ms. With 80 ms that is the 14th paint (1120 + 80 ≥
        // 1200 and 1120 < 1200), and the logo is still drawn on that frame.
        this.elapsedTime += this.getDelay();
        if (this.elapsedTime + this.getDelay() >= 1200L && this.elapsedTime < 1200L) {
            this.setState((byte)1);
            this.loadMenuImages();
        }

        g.setColor(255, 255, 255);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(this.logoImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Draws the animated sending progress artwork.
     */
    private static void drawSendAnim(Graphics g, boolean active) {
        // When inactive, the slider start is recomputed from the old base image before the images
        // are dropped, and the frame returns to 0 so the next activation starts moving right.
        if (!active) {
            if (sendImages != null && sendImages[0] != null) {
                sendX = (screenWidth - sendImages[0].getWidth()) / 2 + 12;
            }

            sendFrame = 0;
            sendImages = null;
        } else {
            if (sendImages == null) {
                sendImages = new Image[2];

                for(byte i = 0; i < 2; ++i) {
                    sendImages[i] = Resources.loadImage(new StringBuffer().append("send").append(i + 1).append(".png").toString());
                }

                // The slider starts 12 px inside the left edge of the base image.
                sendX = (screenWidth - sendImages[0].getWidth()) / 2 + 12;
            }

            // The base image is centred vertically at this y, so its bottom edge meets the bottom
            // of the screen.
            int y = screenHeight - sendImages[0].getHeight() / 2;
            g.drawImage(sendImages[0], screenWidth / 2, y, Graphics.HCENTER | Graphics.VCENTER);
            // The slider moves 5 px per paint between two limits 12 px inside the base image. With
            // screen 240, base 200 and slider 20, the left limit is 32 and the right limit 188;
            // the slider goes 32, 37 and so on up to 187, turns because 192 would pass 188, then
            // moves back down to 32.
            if (sendFrame == 0) {
                if (sendX + 5 <= (screenWidth + sendImages[0].getWidth()) / 2 - 12 - sendImages[1].getWidth()) {
                    sendX += 5;
                } else {
                    sendFrame = 1;
                }
            }

            if (sendFrame == 1) {
                if (sendX - 5 >= (screenWidth - sendImages[0].getWidth()) / 2 + 12) {
                    sendX -= 5;
                } else {
                    sendFrame = 0;
                }
            }

            g.drawImage(sendImages[1], sendX, y, Graphics.VCENTER | Graphics.LEFT);
        }

    }

    /**
     * Draws sound mode options and the active sound marker.
     */
    private void drawSoundSettings(Graphics g) {
        g.setFont(this.font);
        g.setColor(255, 255, 255);
        g.drawString("\u58f0\u97f3\u8bbe\u8ba1", 100, 60, Graphics.TOP | Graphics.LEFT);
        if (soundImage == null) {
            soundImage = Resources.loadImage("set.png");
        }

        // The marker is right-aligned at x 100, just left of the labels at x 110, and sits at y
        // 120 when music is on and 150 when off, the rows of the two option labels below.
        g.drawImage(soundImage, 100, 90 + (musicOn ? 30 : 60), Graphics.TOP | Graphics.RIGHT);
        g.drawString("\u5f00", 110, 120, Graphics.TOP | Graphics.LEFT);
        g.drawString("\u5173", 110, 150, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the help page.
     */
    private void drawHelpPage(Graphics g) {
        try {
            g.setColor(0);
            if (menuResources != null) {
                g.drawImage(menuResources[5], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }

            // This key check runs during paint: key id 0 (device code -6) returns to the menu,
            // while updateScroll handles key 2 for the same page on the logic tick.
            if (!this.consumeKey(0)) {
                return;
            }

            this.setState((byte)1);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Draws the about page.
     */
    private void drawAboutPage(Graphics g) {
        try {
            g.setColor(0);
            if (menuResources != null) {
                g.drawImage(menuResources[4], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }

            // Key id 2 (device code -7) leaves the about page; the check runs during paint, since
            // logicTick has no case for state 15.
            if (!this.consumeKey(2)) {
                return;
            }

            this.setState((byte)1);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Draws a framed dialog with a title and lines and returns the top of its body.
     */
    private int drawDialog(Graphics g, int frameSet, String[] lines, String title) {
        if (dialogImages == null) {
            dialogImages = Resources.loadImages(dialogImageNames);
        }

        int drawn = 0;
        g.setFont(this.font);
        byte textHeight = (byte)this.font.getHeight();
        // The body gets two more line slots than there are lines; with a 15 px font and one line
        // it is 16 × 3 = 48 px tall.
        int bodyHeight = (textHeight + 1) * (lines.length + 2);
        // Subtraction binds tighter than the shift, so top is (screenHeight - top image height -
        // bottom image height - bodyHeight) / 2, then moved down 25 px; for 320, 30, 30 and 48
        // that is 106 + 25 = 131.
        int top = screenHeight - dialogImages[dialogFrameTable[frameSet][0]].getHeight() - dialogImages[dialogFrameTable[frameSet][1]].getHeight() - bodyHeight >> 1;
        top += 25;
        // The same precedence rule centres the top image horizontally: (screenWidth - image width)
        // / 2.
        int left = screenWidth - dialogImages[dialogFrameTable[frameSet][0]].getWidth() >> 1;
        g.drawImage(dialogImages[dialogFrameTable[frameSet][0]], left, top, Graphics.TOP | Graphics.LEFT);
        if (title != null && title.length() > 0) {
            int titleX = screenWidth - this.font.stringWidth(title) >> 1;
            g.setColor(35, 84, 163);
            g.drawString(title, titleX, top + (dialogImages[dialogFrameTable[frameSet][0]].getHeight() - textHeight) / 2, Graphics.TOP | Graphics.LEFT);
        }

        int bodyTop = top + dialogImages[dialogFrameTable[frameSet][0]].getHeight();
        int bodyX = screenWidth - dialogImages[dialogFrameTable[frameSet][2]].getWidth() >> 1;
        g.setClip(0, bodyTop, screenWidth, bodyHeight);

        // The middle image is tiled downwards from bodyTop, clipped to the body, until the row
        // offset reaches bodyHeight, so any body height is covered.
        for(int rowY = bodyTop; rowY - bodyTop < bodyHeight; rowY += dialogImages[dialogFrameTable[frameSet][2]].getHeight()) {
            g.drawImage(dialogImages[dialogFrameTable[frameSet][2]], bodyX, rowY, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        // The bottom image starts 5 px above the end of the body, overlapping the last tile.
        g.drawImage(dialogImages[dialogFrameTable[frameSet][1]], screenWidth >> 1, bodyTop + bodyHeight - 5, Graphics.TOP | Graphics.HCENTER);
        g.setColor(255, 0, 0);
        // In state 11 the whole screen is repainted over the frame with the exit prompt texts and
        // two answer labels near the bottom corners; the dialog lines are still drawn on top
        // afterwards.
        if (this.state == 11) {
            g.setColor(109, 207, 246);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.drawString("\u662f", 10, screenHeight - 20, Graphics.TOP | Graphics.HCENTER);
            g.drawString("\u5426", screenWidth - 10, screenHeight - 20, Graphics.TOP | Graphics.HCENTER);
            this.drawCenteredLines(g, dialogTexts);
        }

        // Lines are indented 5 px from the middle image and start one middle-image height below
        // the body top, one font height plus 1 px apart.
        bodyX += 5;
        int textY = bodyTop + dialogImages[dialogFrameTable[frameSet][2]].getHeight();

        for(int i = 0; lines != null && i < lines.length; ++i) {
            g.drawString(lines[i], bodyX, textY, Graphics.TOP | Graphics.LEFT);
            textY += textHeight + 1;
        }

        return bodyTop;
    }

    /**
     * Opens the homepage in the browser and closes the game.
     */
    private void openHomepage() {
        try {
            // Under MIDP, platformRequest returns true when the MIDlet must exit before the
            // request can be served, and in that case the game is closed here first.
            if (this.midlet.platformRequest("http://wap.starlight.example")) {
                this.exitGame();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Whatever the request returned, the game is then closed through GameMidlet and the menu
        // and stage resources are dropped.
        try {
            GameMidlet.closeGame();
            menuResources = null;
            this.resetStage();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads the number of remaining game chances.
     */
    private int loadTryTimes() {
        try {
            this.store.open("TryTimes");
            // A missing record is created as "1", so a new install starts with one chance.
            if (!this.store.exists(1)) {
                this.store.write(1, "1");
            }

            String value = this.store.read(1);
            this.store.close();
            return Integer.parseInt(value);
        } catch (Exception e) {
            // Any store or parse error gives 0 chances, which sends a confirm on the info page to
            // the chance purchase.
            return 0;
        }
    }

    /**
     * Saves the number of remaining game chances.
     */
    private void saveTryTimes(int count) {
        try {
            this.store.open("TryTimes");
            // The count is written as a decimal string to record 1 of TryTimes, the record
            // loadTryTimes reads; errors are dropped.
            this.store.write(1, String.valueOf(count));
            this.store.close();
        } catch (Exception e) {
        }

    }

    /**
     * Draws centered lines in the small font.
     */
    private void drawCenteredLines(Graphics g, String[] lines) {
        if (lines != null) {
            g.setFont(this.smallFont);
            // Subtraction binds before the shift, so the block is centred with 10 px trimmed: y =
            // (screenHeight - (font height + 1) × lines - 10) / 2; a 12 px font and eight lines
            // give (320 - 104 - 10) / 2 = 103.
            int y = screenHeight - (this.smallFont.getHeight() + 1) * lines.length - 10 >> 1;
            g.setColor(0);

            for(int i = 0; i < lines.length; ++i) {
                g.drawString(lines[i], screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
                y += this.smallFont.getHeight() + 1;
            }

        }
    }

    /**
     * Handles input in the item shop.
     */
    private void handleShopInput() {
        // After a purchase attempt, confirm or back dismisses the message, saves items and chances
        // and resets the selection. consumeKey has cleared the key it returned, so the dispatch
        // below does not act on that press again; when confirm was pressed, back is not checked
        // here and stays pending.
        if (this.purchaseTried && (this.consumeKey(0) || this.consumeKey(2))) {
            this.purchaseTried = false;
            this.store.writeItems(this.coins, this.clockItems, this.alarmItems, this.shoeItems, this.freezeItems);
            this.saveTryTimes(this.playsLeft);
            menuChoice = 0;
        }

        if (this.consumeKey(16)) {
            // Six shop rows, 0 to 5, wrap around in both directions, and the marquee offset
            // restarts so the new description begins at the right edge.
            menuChoice = --menuChoice < 0 ? 5 : menuChoice;
            textScroll = 0;
        } else if (this.consumeKey(15)) {
            textScroll = 0;
            menuChoice = ++menuChoice > 5 ? 0 : menuChoice;
        } else if (this.consumeKey(2)) {
            // buyRequested means the shop was opened with the pound key during play, so back
            // returns to the level (state 10) and restarts its music; otherwise it returns to the
            // menu.
            if (this.buyRequested) {
                this.setState((byte)10);
                this.buyRequested = false;
                if (musicOn && music != null) {
                    this.playBgMusic();
                    music.play(true);
                } else if (musicOn && music == null) {
                    this.playBgMusic();
                }
            } else {
                this.setState((byte)1);
            }

            menuChoice = 0;
            // Items and chances are saved on every exit from the shop, whichever screen comes
            // next.
            this.store.writeItems(this.coins, this.clockItems, this.alarmItems, this.shoeItems, this.freezeItems);
            this.saveTryTimes(this.playsLeft);
        } else if (this.consumeKey(0)) {
            // Row 0 opens the SMS option page; rows 1 to 5 spend coins if there are enough,
            // setting purchaseTried so paint shows the success or failure message.
            switch (menuChoice) {
                case 0:
                    this.setState((byte)16);
                    break;
                case 1:
                    this.purchaseTried = true;
                    // With 1600 coins, buying chances leaves 100 coins and adds 3 chances; coins
                    // and chances from this row are saved only when the message is dismissed or
                    // the shop is left.
                    if (this.coins >= itemPrices[menuChoice]) {
                        this.coins -= itemPrices[menuChoice];
                        this.playsLeft += 3;
                        this.purchaseOk = true;
                    } else {
                        this.purchaseOk = false;
                    }
                    break;
                case 2:
                    this.purchaseTried = true;
                    // The item rows save coins and items at once, so a clock bought with 250 coins
                    // leaves 50 and one more clock on record.
                    if (this.coins >= itemPrices[menuChoice]) {
                        this.coins -= itemPrices[menuChoice];
                        ++this.clockItems;
                        this.purchaseOk = true;
                        this.store.writeItems(this.coins, this.clockItems, this.alarmItems, this.shoeItems, this.freezeItems);
                    } else {
                        this.purchaseOk = false;
                    }
                    break;
                case 3:
                    this.purchaseTried = true;
                    if (this.coins >= itemPrices[menuChoice]) {
                        this.coins -= itemPrices[menuChoice];
                        ++this.alarmItems;
                        this.purchaseOk = true;
                        this.store.writeItems(this.coins, this.clockItems, this.alarmItems, this.shoeItems, this.freezeItems);
                    } else {
                        this.purchaseOk = false;
                    }
                    break;
                case 4:
                    this.purchaseTried = true;
                    if (this.coins >= itemPrices[menuChoice]) {
                        this.coins -= itemPrices[menuChoice];
                        ++this.shoeItems;
                        this.purchaseOk = true;
                        this.store.writeItems(this.coins, this.clockItems, this.alarmItems, this.shoeItems, this.freezeItems);
                    } else {
                        this.purchaseOk = false;
                    }
                    break;
                case 5:
                    this.purchaseTried = true;
                    if (this.coins >= itemPrices[menuChoice]) {
                        this.coins -= itemPrices[menuChoice];
                        ++this.freezeItems;
                        this.purchaseOk = true;
                        this.store.writeItems(this.coins, this.clockItems, this.alarmItems, this.shoeItems, this.freezeItems);
                    } else {
                        this.purchaseOk = false;
                    }
            }
        }

    }

    /**
     * Draws a soft key background with one frame of the label strip.
     */
    private static void drawButtonPanel(Graphics g, Image background, Image labels, int frame, int x, int y) {
        // The label image holds four frames stacked vertically, so each is a quarter of its
        // height; with an 80 px image, frame 2 is shown by drawing the image 40 px higher inside a
        // clip as tall as the soft key background.
        int frameHeight = labels.getHeight() / 4;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(background, x, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(x + 10, y, labels.getWidth(), buttonHeight);
        g.drawImage(labels, x + 10, y - frameHeight * frame, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws a horizontally scrolling text line and advances the text offset.
     */
    private final void drawScrollText(Graphics g, String text, int x, int y) {
        // The marquee lives in a band 30 px in from each side, one text line high, which is filled
        // before the text is drawn.
        g.setClip(30, y, screenWidth - 60, this.lineHeight);
        g.setColor(109, 207, 246);
        g.fillRect(30, y, screenWidth - 60, this.lineHeight);
        // The text moves 5 px left each call and starts over once the offset passes three screen
        // widths, 720 px on a 240 px screen; callers pass x near the right edge so the text enters
        // from there.
        textScroll += 5;
        // textScroll is a static also read and changed by drawWrappedText, so callers set it back
        // to 0 where the two are used together.
        textScroll = textScroll > screenWidth * 3 ? 0 : textScroll;
        x -= textScroll;
        g.setColor(0);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws wrapped text inside a bordered panel.
     */
    private final void drawWrappedText(Graphics g, String text, int color, int width, int scrollLimit, int x, int y) {
        // Text is cut into chunks of width / charWidth characters with no word breaks; with width
        // 200 and charWidth 12, a 40-character text gives two full lines of 16 and a last line of
        // 8.
        int charsPerLine = width / this.charWidth;
        int fullLines = text.length() / charsPerLine;
        int rest = text.length() % charsPerLine;
        int extraLine = 0;
        if (rest != 0) {
            extraLine = 1;
        }

        // Outside state 16 the text gets a filled panel and four bordering rectangles sized to the
        // number of lines.
        if (this.state != 16) {
            g.setColor(255, 149, 255);
            g.fillRect(x - 10, y - 10, width + 20, this.lineHeight * (fullLines + extraLine) + 20);
            g.setColor(156, 30, 155);
            g.drawRect(x - 20, y - 20, 10, this.lineHeight * (fullLines + extraLine) + 40);
            g.drawRect(x + width + 10, y - 20, 10, this.lineHeight * (fullLines + extraLine) + 40);
            g.drawRect(x - 20, y - 20, width + 40, 10);
            g.drawRect(x - 20, y + this.lineHeight * (fullLines + extraLine) + 10, width + 40, 10);
        } else {
            g.setColor(255, 149, 255);
            // In state 16 drawing is clipped to the lower half of the screen above the soft keys,
            // and the text moves up 2 px per call, starting over past scrollLimit plus the height
            // of the full lines.
            g.setClip(0, screenHeight / 2, screenWidth, screenHeight / 2 - buttonHeight - 5);
            g.fillRect(x - 10, screenHeight / 2, width + 20, screenHeight / 2 - buttonHeight - 5);
            textScroll += 2;
            textScroll = textScroll > scrollLimit + fullLines * this.lineHeight ? 0 : textScroll;
        }

        g.setColor(color);
        g.setFont(this.font);

        for(int offset = 0; offset < fullLines * charsPerLine; offset += charsPerLine) {
            // Every chunk is drawn at y - textScroll plus its line index times lineHeight, so a
            // non-zero textScroll shifts the whole block upward.
            g.drawSubstring(text, offset, charsPerLine, x, y - textScroll + offset / charsPerLine * this.lineHeight, Graphics.TOP | Graphics.LEFT);
        }

        if (rest != 0) {
            g.drawSubstring(text, fullLines * charsPerLine, rest, x, y - textScroll + fullLines * this.lineHeight, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Handles input on the SMS option page.
     */
    private void handleSmsOptionInput() {
        if (this.consumeKey(16)) {
            // The three options 0 to 2 wrap around, and the index picks both the description shown
            // and the code and price in updateSending.
            shopChoice = --shopChoice < 0 ? 2 : shopChoice;
        } else if (this.consumeKey(15)) {
            shopChoice = ++shopChoice > 2 ? 0 : shopChoice;
        } else if (this.consumeKey(2)) {
            // Back returns to the shop, saves the items and resets the highlighted option for the
            // next visit.
            this.setState((byte)3);
            this.store.writeItems(this.coins, this.clockItems, this.alarmItems, this.shoeItems, this.freezeItems);
            shopChoice = 0;
        } else if (this.consumeKey(0)) {
            // The request itself starts on the next tick, when updateSending sees smsRequested.
            this.smsRequested = true;
            this.sending = true;
            this.setState((byte)13);
        }

    }

    /**
     * Draws the dark page background.
     */
    private static void fillBackground(Graphics g) {
        g.setColor(56, 45, 23);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // The clip is reset to the full screen after the fill, so whatever is drawn next is not
        // limited by an earlier clip.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the item bar and item counts.
     */
    private void drawItemBar(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);

        try {
            if (itemImage == null) {
                itemImage = Resources.loadImage("daoju.png");
            }

            // The item image is one column of five equal rows, and the counts are drawn at
            // fifth-height steps in the order clock, freeze, alarm, shoe, chances; a 100 px image
            // puts them 20 px apart starting at y 10.
            itemWidth = itemImage.getWidth();
            itemHeight = itemImage.getHeight();
            g.drawImage(itemImage, 5, 10, Graphics.TOP | Graphics.LEFT);
            this.drawNumber(g, 5 + itemWidth + 5, 10, this.clockItems);
            this.drawNumber(g, 5 + itemWidth + 5, 10 + itemHeight / 5, this.freezeItems);
            this.drawNumber(g, 5 + itemWidth + 5, 10 + itemHeight / 5 * 2, this.alarmItems);
            this.drawNumber(g, 5 + itemWidth + 5, 10 + itemHeight / 5 * 3, this.shoeItems);
            this.drawNumber(g, 5 + itemWidth + 5, 10 + itemHeight / 5 * 4, this.playsLeft);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Draws a number with the digit atlas.
     */
    private void drawNumber(Graphics g, int x, int y, int value) {
        try {
            if (this.numberImages == null) {
                this.numberImages = Resources.loadImages(this.numberImageNames);
            }

            // numberImages[1] holds the digits 0 to 9 side by side. Each digit is shown by
            // clipping one digit width and shifting the image left by digit × width, so with 12 px
            // digits the value 305 uses offsets -36, 0 and -60.
            String digits = String.valueOf(value);
            int digitWidth = this.numberImages[1].getWidth() / 10;
            int digitHeight = this.numberImages[1].getHeight();

            for(int i = 0; i < digits.length(); ++i) {
                // A minus sign makes parseInt throw; the catch logs it and any digits already
                // drawn stay on screen.
                drawImageClip(g, this.numberImages[1], x, y - 1, digitWidth, digitHeight, -digitWidth * Integer.parseInt(digits.substring(i, i + 1)), 0);
                x += digitWidth;
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("drawNumberLevel err:").append(e).toString());
        }

    }

    /**
     * Loads the artwork used by the main menu and soft keys.
     */
    private void loadMenuImages() {
        try {
            if (this.buttonImage == null) {
                this.buttonImage = Resources.loadImage("buttonzi.png");
            }

            if (this.button2Image == null) {
                this.button2Image = Resources.loadImage("button2.png");
            }

            // The soft key size comes from the background image and positions every
            // drawButtonPanel call, for example the right key at screenWidth - buttonWidth.
            buttonWidth = this.button2Image.getWidth();
            buttonHeight = this.button2Image.getHeight();
            if (menuResources == null) {
                menuResources = Resources.loadImages(menuImageNames);
            }

            // The seven menu entries in order are commands 0, 9, 1, 4, 3, 5 and 6; slot 0 keeps
            // the int default 0. Each value is both the label frame drawCentered shows and the
            // command updateMenu runs.
            int[] order = new int[7];
            order[1] = 9;
            order[2] = 1;
            order[3] = 4;
            order[4] = 3;
            order[5] = 5;
            order[6] = 6;
            this.menuOrder = order;
            this.menuIndex = 0;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("initMenuResource err:").append(e).append(",sin = ").append(1).toString());
            e.printStackTrace();
        }

    }

    /**
     * Draws the main menu with the selected entry and blinking arrows.
     */
    private void drawMenu(Graphics g) {
        try {
            // The first menu Graphics is kept so loadScrollText can measure the help text outside
            // paint.
            if (this.graphicsRef == null) {
                this.graphicsRef = g;
            }

            if (menuResources == null) {
                this.loadMenuImages();
            }

            int centerX = screenWidth / 2;
            // The selected label is centred 50 px above the bottom edge, and the arrows sit 2 ×
            // charWidth plus 15 px on each side of it.
            int centerY = screenHeight - 50;
            g.drawImage(menuResources[0], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            drawCentered(g, centerX, centerY, this.menuOrder[this.menuIndex], 52, 13);
            // menuFrame cycles 0 to 3, and on frame 3 the arrows move 5 px closer, giving a short
            // pulse once every four paints.
            this.menuFrame = ++this.menuFrame > 3 ? 0 : this.menuFrame;
            if (this.menuFrame == 3) {
                g.drawImage(menuResources[2], centerX - 2 * this.charWidth - 10, centerY, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(menuResources[3], centerX + 2 * this.charWidth + 10, centerY, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                g.drawImage(menuResources[2], centerX - 2 * this.charWidth - 15, centerY, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(menuResources[3], centerX + 2 * this.charWidth + 15, centerY, Graphics.HCENTER | Graphics.VCENTER);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Applies the SMS result and leaves the result page after a short timer.
     */
    private void updateResult() {
        // Runs every tick on the result page; the marquee offset is reset so the wrapped result
        // text is drawn without an upward shift.
        textScroll = 0;
        // A positive result is applied once and then reset to 0, so the reward is not added again
        // on later ticks.
        if (this.smsResult > 0) {
            if (this.smsResult == 1) {
                // purchaseKind decides the reward: 1, 2 and 3 add 1000, 2200 and 3500 coins, and 4
                // adds 1500 coins and 3 chances.
                if (this.purchaseKind == 1) {
                    this.coins += 1000;
                    this.resultIndex = 0;
                } else if (this.purchaseKind == 2) {
                    this.coins += 2200;
                    this.resultIndex = 1;
                } else if (this.purchaseKind == 3) {
                    this.coins += 3500;
                    this.resultIndex = 2;
                } else if (this.purchaseKind == 4) {
                    this.coins += 1500;
                    this.playsLeft += 3;
                    this.resultIndex = 4;
                }

                this.rewardGranted = true;
            } else {
                this.rewardGranted = false;
                this.resultIndex = 3;
            }

            this.resultShowing = true;
            this.smsResult = 0;
        }

        // resultTicks is raised before the comparison, so the message stays for 21 ticks, about
        // 1.7 s at 80 ms.
        if (this.resultShowing && ++resultTicks > 20) {
            // A purchase started from the info page returns to the menu with progress reset on
            // failure; on success it spends one of the new chances and starts loading the current
            // level.
            if (this.fromInfoPage) {
                this.fromInfoPage = false;
                if (!this.rewardGranted) {
                    this.level = 0;
                    this.unlockedLevel = 1;
                    this.setState((byte)1);
                } else {
                    this.loadTicks = 0;
                    this.setState((byte)9);
                    --this.playsLeft;
                    // unlockedLevel is raised when level / 5 + 1 exceeds it; at level 10 that
                    // bound is 3, so 2 becomes 3, which keeps the points page check in state 9
                    // from stopping the load.
                    if (this.unlockedLevel < this.level / 5 + 1 && this.level <= 30) {
                        ++this.unlockedLevel;
                    }
                }
            } else {
                // Purchases made from the shop return to the shop.
                this.setState((byte)3);
            }

            resultTicks = 0;
            this.resultShowing = false;
        }

    }

    /**
     * Moves type-9 and type-10 sprites and reacts to walls, tiles and other sprites.
     */
    private void updateSprites() {
        // Moves only types 9 and 10, and nothing moves once the timer has run out or the level is
        // passed or failed.
        if (sprites != null && !timeUp && !failed && !passed) {
            for(byte i = 0; i < sprites.length; ++i) {
                if (sprites[i].type == 9 || sprites[i].type == 10) {
                    // The anchor of the current cell uses the same formulas as createSprites; a
                    // sprite walks towards it and counts as arrived within 3 px.
                    int cellX = this.map.originX + this.map.cellWidth * sprites[i].col + this.map.offsetX;
                    int cellY = this.map.originY + this.map.cellHeight * sprites[i].row + this.map.cellHeight;
                    // Only directions 4 to 7 move a sprite, 3 px per tick, and each step is
                    // clamped at the anchor so the sprite lands on it exactly; directions 0 to 3
                    // set by the freeze item leave it in place.
                    if (sprites[i].active && sprites[i].dir >= 0) {
                        switch(sprites[i].dir) {
                            case 4:
                                sprites[i].y += 3;
                                if (sprites[i].y > cellY) {
                                    sprites[i].y = cellY;
                                }
                                break;
                            case 5:
                                sprites[i].y -= 3;
                                if (sprites[i].y < cellY) {
                                    sprites[i].y = cellY;
                                }
                                break;
                            case 6:
                                sprites[i].x -= 3;
                                if (sprites[i].x < cellX) {
                                    sprites[i].x = cellX;
                                }
                                break;
                            case 7:
                                sprites[i].x += 3;
                                if (sprites[i].x > cellX) {
                                    sprites[i].x = cellX;
                                }
                        }
                    }

                    // On arrival the tile under the sprite is checked: tile 2 turns it around,
                    // tile 3 is cleared and the sprite deactivated, and tile 4 deactivates it.
                    if (sprites[i].active && sprites[i].dir >= 0 && Math.abs(sprites[i].x - cellX) <= 3 && Math.abs(sprites[i].y - cellY) <= 3) {
                        switch(this.map.tiles[sprites[i].row][sprites[i].col]) {
                            case 2:
                                // The turn needs at least one completed step, so a sprite placed
                                // on a turn tile does not turn before it has moved.
                                if (sprites[i].moves > 0) {
                                    switch(sprites[i].dir) {
                                        case 4:
                                            sprites[i].setDir((byte)5);
                                            break;
                                        case 5:
                                            sprites[i].setDir((byte)4);
                                            break;
                                        case 6:
                                            sprites[i].setDir((byte)7);
                                            break;
                                        case 7:
                                            sprites[i].setDir((byte)6);
                                    }
                                }
                                break;
                            case 3:
                                this.map.clearTile(sprites[i].row, sprites[i].col);
                                sprites[i].deactivate();
                                if (sprites[i].type == 0) {
                                    this.onSpriteCaught();
                                }
                                break;
                            case 4:
                                sprites[i].deactivate();
                                if (sprites[i].type == 0) {
                                    this.onSpriteCaught();
                                }
                        }

                        if (this.map.exits != null && sprites[i].active && sprites[i].dir >= 0) {
                            boolean leftMap = false;
                            switch(sprites[i].dir) {
                                case 4:
                                    if (sprites[i].row == this.map.rows - 1 && containsTile(this.map.exits, (byte)4, (byte)0)) {
                                        leftMap = true;
                                    }
                                    break;
                                case 5:
                                    if (sprites[i].row == 0 && containsTile(this.map.exits, (byte)2, (byte)0)) {
                                        leftMap = true;
                                    }
                                    break;
                                case 6:
                                    if (sprites[i].col == 0 && containsTile(this.map.exits, (byte)1, (byte)0)) {
                                        leftMap = true;
                                    }
                                    break;
                                case 7:
                                    if (sprites[i].col == this.map.cols - 1 && containsTile(this.map.exits, (byte)3, (byte)0)) {
                                        leftMap = true;
                                    }
                            }

                            if (leftMap && sprites[i].type == 0) {
                                this.onSpriteCaught();
                            }
                        }

                        // Any active pair within 3 px in both axes where one sprite is type 0 and
                        // the other type 1 or 9 removes the type-0 sprite and counts a loss
                        // through onSpriteCaught; each such pair is counted every time it is
                        // found.
                        for(byte j = 0; j < sprites.length; ++j) {
                            if (sprites[j].active && i != j && (sprites[j].type == 1 && sprites[i].type == 0 || sprites[i].type == 1 && sprites[j].type == 0 || sprites[i].type == 9 && sprites[j].type == 0 || sprites[i].type == 0 && sprites[j].type == 9) && Math.abs(sprites[j].x - sprites[i].x) <= 3 && Math.abs(sprites[j].y - sprites[i].y) <= 3) {
                                if (sprites[i].type == 0) {
                                    sprites[i].deactivate();
                                }

                                if (sprites[j].type == 0) {
                                    sprites[j].deactivate();
                                }

                                this.onSpriteCaught();
                            }
                        }

                        // Any block (edge, wall or isBlocked) reverses the direction, so these
                        // sprites go back and forth along their line.
                        if (sprites[i].active && sprites[i].dir >= 0) {
                            switch(sprites[i].dir) {
                                case 4:
                                    // Wall codes, as these checks read them: the absolute value of
                                    // walls[row][col] is 1, 2, 3 or 4 for a wall on the cell's
                                    // left, top, right or bottom side. Moving down is blocked by
                                    // the cell's own 4 or a 2 in the cell below; the edge test
                                    // comes first, so walls[row + 1] is never read on the last
                                    // row.
                                    if (sprites[i].row == this.map.rows - 1 || Math.abs(this.map.walls[sprites[i].row][sprites[i].col]) == 4 || Math.abs(this.map.walls[sprites[i].row + 1][sprites[i].col]) == 2) {
                                        sprites[i].setDir((byte)5);
                                    } else if (isBlocked(this.sprites, sprites[i].x, sprites[i].y + this.map.cellHeight, i, sprites[i].row + 1, sprites[i].col)) {
                                        sprites[i].setDir((byte)5);
                                    } else {
                                        ++sprites[i].row;
                                        ++sprites[i].moves;
                                    }
                                    break;
                                case 5:
                                    if (sprites[i].row == 0 || Math.abs(this.map.walls[sprites[i].row][sprites[i].col]) == 2 || Math.abs(this.map.walls[sprites[i].row - 1][sprites[i].col]) == 4) {
                                        sprites[i].setDir((byte)4);
                                    } else if (isBlocked(this.sprites, sprites[i].x, sprites[i].y - this.map.cellHeight, i, sprites[i].row - 1, sprites[i].col)) {
                                        sprites[i].setDir((byte)4);
                                    } else {
                                        --sprites[i].row;
                                        ++sprites[i].moves;
                                    }
                                    break;
                                case 6:
                                    if (sprites[i].col == 0 || Math.abs(this.map.walls[sprites[i].row][sprites[i].col]) == 1 || Math.abs(this.map.walls[sprites[i].row][sprites[i].col - 1]) == 3) {
                                        sprites[i].setDir((byte)7);
                                    } else if (isBlocked(this.sprites, sprites[i].x - this.map.cellWidth, sprites[i].y, i, sprites[i].row, sprites[i].col - 1)) {
                                        sprites[i].setDir((byte)7);
                                    } else {
                                        --sprites[i].col;
                                        ++sprites[i].moves;
                                    }
                                    break;
                                case 7:
                                    if (sprites[i].col == this.map.cols - 1 || Math.abs(this.map.walls[sprites[i].row][sprites[i].col]) == 3 || Math.abs(this.map.walls[sprites[i].row][sprites[i].col + 1]) == 1) {
                                        sprites[i].setDir((byte)6);
                                    } else if (isBlocked(this.sprites, sprites[i].x + this.map.cellWidth, sprites[i].y, i, sprites[i].row, sprites[i].col + 1)) {
                                        sprites[i].setDir((byte)6);
                                    } else {
                                        ++sprites[i].col;
                                        ++sprites[i].moves;
                                    }
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Sends a direction to all active sprites while the shoe item is in effect.
     */
    private void notifySprites(byte direction) {
        // Runs only while the shoe item holds sprites stopped. The loop ends at the first type-9
        // or type-10 sprite, so only sprites listed before it receive the direction.
        if (sprites != null && !timeUp && !failed && !passed && runningSpritesStopped) {
            for(byte i = 0; i < sprites.length; ++i) {
                if (sprites[i].type == 9 || sprites[i].type == 10) {
                    return;
                }

                if (sprites[i].active) {
                    sprites[i].setDir(direction);
                }
            }

        }
    }

    /**
     * Snaps all sprites to the center of their cells.
     */
    private void snapSprites() {
        for(int i = 0; i < this.sprites.length; ++i) {
            int cellX = this.map.originX + this.map.cellWidth * this.sprites[i].col + this.map.offsetX;
            int cellY = this.map.originY + this.map.cellHeight * this.sprites[i].row + this.map.cellHeight;
            // Any horizontal offset from the anchor is removed.
            if (this.sprites[i].x < cellX || this.sprites[i].x > cellX) {
                this.sprites[i].x = cellX;
            }

            // Vertically the comparison allows for map.rowOffset, but the sprite is set to the
            // plain anchor; with rowOffset 0 this is an ordinary snap.
            if (this.sprites[i].y < cellY + this.map.rowOffset) {
                this.sprites[i].y = cellY;
            } else if (this.sprites[i].y > cellY + this.map.rowOffset) {
                this.sprites[i].y = cellY;
            }
        }

    }

    /**
     * Releases menu artwork before a level starts.
     */
    private void releaseMenuImages() {
        if (menuResources != null) {
            // Each element and then the static array are dropped, so the menu reloads its art
            // through loadMenuImages when it is shown again.
            for(int i = 0; i < menuResources.length; ++i) {
                menuResources[i] = null;
            }

            menuResources = null;
        }

        this.menuOrder = null;
        this.soundImage = null;
    }

    /**
     * Draws a page of lines with page arrows.
     */
    private void drawList(Graphics g, String[] lines, int first, int top, int color, int pageSize) {
        if (this.helpImages == null) {
            this.helpImages = Resources.loadImages(this.helpImageNames);
        }

        if (lines != null) {
            int pageStart = first / pageSize * pageSize;
            g.setColor(8900095);
            // The background band is sized for every line in the list, not only the current page.
            g.fillRect(0, top - 10, screenWidth, lines.length * this.lineHeight + 15);
            g.setColor(color);

            for(int i = 0; i + pageStart < lines.length && i < pageSize; ++i) {
                g.drawString(lines[i + pageStart], 47, top, Graphics.TOP | Graphics.LEFT);
                top += this.lineHeight;
            }

            // The first arrow is drawn under the last line of the page when earlier pages exist,
            // the second near the bottom of the screen when more pages follow.
            if (first >= pageSize) {
                g.drawImage(this.helpImages[0], screenWidth >> 1, top, Graphics.TOP | Graphics.HCENTER);
            }

            if (pageStart + pageSize < lines.length) {
                g.drawImage(this.helpImages[1], screenWidth >> 1, screenHeight - 36, Graphics.TOP | Graphics.HCENTER);
            }

        }
    }

    /**
     * Moves the visible list window by one page.
     */
    private void scrollList(String[] lines, int pageSize) {
        if (lines != null) {
            // Each key press moves a whole page; when the move is not possible the key is not
            // consumed and stays pending.
            if (this.hintScroll + pageSize < lines.length && this.consumeKey(15)) {
                this.hintScroll += pageSize;
            } else if (this.hintScroll - pageSize >= 0 && this.consumeKey(16)) {
                this.hintScroll -= pageSize;
            }
        }

    }

    /**
     * Draws a clipped part of an image.
     */
    private static void drawImageClip(Graphics g, Image image, int x, int y, int width, int height, int offsetX, int offsetY) {
        // Under MIDP an anchor of 0 means top-left; callers pass negative offsets to slide the
        // wanted part of the image into the clip box.
        g.setClip(x, y, width, height);
        g.drawImage(image, x + offsetX, y + offsetY, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the level number between the two halves of the level label.
     */
    private void drawLevelNumber(Graphics g, int x, int y, int value) {
        try {
            if (this.numberImages == null) {
                this.numberImages = Resources.loadImages(this.numberImageNames);
            }

            // numberImages[0] is a label split into two halves: the left half is drawn, then the
            // digits, then the right half shifted left by half the width so only it shows. Level
            // 12 is drawn as left half, 1, 2, right half; the -3 and -1 offsets line up the
            // different image heights.
            int halfWidth = this.numberImages[0].getWidth() >> 1;
            int labelHeight = this.numberImages[0].getHeight();
            drawImageClip(g, this.numberImages[0], x, y - 3, halfWidth, labelHeight, 0, 0);
            String digits = String.valueOf(value);
            x += halfWidth;
            int digitWidth = this.numberImages[1].getWidth() / 10;
            int digitHeight = this.numberImages[1].getHeight();

            for(int i = 0; i < digits.length(); ++i) {
                drawImageClip(g, this.numberImages[1], x, y - 1, digitWidth, digitHeight, -digitWidth * Integer.parseInt(digits.substring(i, i + 1)), 0);
                x += digitWidth;
            }

            drawImageClip(g, this.numberImages[0], x, y - 3, halfWidth, labelHeight, -halfWidth, 0);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("drawNumberLevel err:").append(e).toString());
        }

    }

    /**
     * Draws the loading page with its progress bar.
     */
    private void drawLoading(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(109, 207, 246);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(255, 255, 255);
        g.drawString(new StringBuffer().append("\u52a0\u8f7d\u5173\u5361 ").append(this.level + 1).toString(), screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
        // The bar is two thirds of the screen wide, starts one sixth in and sits 60 px above the
        // bottom; on a 240 px screen it is 160 px wide from x 40.
        int barWidth = (screenWidth << 1) / 3;
        int barX = screenWidth / 6;
        int barY = screenHeight - 60;
        g.setColor(230, 230, 230);
        g.drawRect(barX, barY, barWidth, 3);
        g.setColor(245, 255, 245);
        g.drawRect(barX - 1, barY + 1, barWidth + 2, 1);
        g.setColor(255, 0, 0);
        // loadTicks is capped at 30 and the fill is barWidth × loadTicks / 15, so the bar is full
        // at 15; with a 160 px bar and 6 ticks it is 64 px long.
        if (this.loadTicks > 30) {
            this.loadTicks = 30;
        }

        g.fillRect(barX, barY + 1, barWidth * this.loadTicks / 15, 2);
    }

    /**
     * Draws a list of lines with the selected entry highlighted.
     */
    private void drawSelectedLine(Graphics g, String[] lines, int selected) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(this.font);
        int height = this.font.getHeight();
        g.setColor(16711680);
        // The highlight is on line selected + 2 because the first two lines are a title and a
        // blank, and its width is that line's character count times charWidth; lines are one font
        // height apart from the top.
        g.fillRect(5, (2 + selected) * height, lines[selected + 2].length() * this.charWidth, height);
        g.setColor(0);

        for(int i = 0; i < lines.length; ++i) {
            g.drawString(lines[i], 5, i * height, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Draws the active screen and the overlay dialog.
     */
    public final void paint(Graphics g) {
        try {
            // The clip and font are reset each paint, since the drawing helpers leave their own
            // clips and fonts behind.
            g.setClip(0, 0, this.getWidth(), this.getHeight());
            g.setFont(this.font);
            switch(this.state) {
                case 0:
                    this.drawLogo(g);
                    break;
                case 1:
                    this.drawMenu(g);
                    break;
                case 2:
                    g.setColor(109, 207, 246);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    drawButtonPanel(g, this.button2Image, this.buttonImage, 1, 0, screenHeight - buttonHeight);
                    drawButtonPanel(g, this.button2Image, this.buttonImage, 2, screenWidth - buttonWidth, screenHeight - buttonHeight);
                    // The lines are drawn before messageLines is rebuilt below, so each frame
                    // shows the lines built on the frame before.
                    this.drawCenteredLines(g, this.messageLines);
                    if (this.playsLeft > 0) {
                        this.messageLines = new String[] {
                            new StringBuffer().append("\u60a8\u7684\u5269\u4f59\u6e38\u620f\u6b21\u6570\u4e3a").append(this.playsLeft).toString()
                        };
                    } else {
                        this.messageLines = new String[] {
                            "\u60a8\u5df2\u6ca1\u6709\u5269\u4f59\u6e38\u620f", "\u673a\u4f1a\uff0c\u60a8\u53ea\u9700\u82b1\u8d39", "\u4e00\u6839\u51b0\u68cd\u7684\u8d39\u7528\u548c", "\u6309\u4e0b\u786e\u8ba4\u952e\u5373\u53ef\u83b7", "\u5f973\u6b21\u6e38\u620f\u673a\u4f1a\u548c",
                            "1500\u91d1\u5e01\uff01\u672c\u6b21", "\u6d88\u8d392\u5143\uff0c\u4e0d\u4f1a\u4ea7\u751f", "\u5176\u4ed6\u8d39\u7528\u3002"
                        };
                    }
                    break;
                case 3:
                    g.setColor(109, 207, 246);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    this.messageLines = new String[] {
                        new StringBuffer().append("\u91d1\u5e01:").append(this.coins).toString(),
                        "", "\u5145\u503c",
                        new StringBuffer().append("\u6e38\u620f\u673a\u4f1a").append(this.playsLeft).append("\u6b21(1500\u5e01/3\u6b21)").toString(),
                        new StringBuffer().append("\u65f6\u949f:").append(this.clockItems).append(" \u4e2a(200\u5e01/1\u4e2a)").toString(),
                        new StringBuffer().append("\u62a5\u8b66:").append(this.alarmItems).append("\u4e2a(300\u5e01/1\u4e2a)").toString(),
                        new StringBuffer().append("\u8dd1\u978b:").append(this.shoeItems).append("\u4e2a(500\u5e01/1\u4e2a)").toString(),
                        new StringBuffer().append("\u5b9a\u8eab").append(this.freezeItems).append("\u4e2a(500\u5e01/1\u4e2a)").toString()
                    };
                    this.drawSelectedLine(g, this.messageLines, menuChoice);
                    drawButtonPanel(g, this.button2Image, this.buttonImage, 1, 0, screenHeight - buttonHeight);
                    drawButtonPanel(g, this.button2Image, this.buttonImage, 2, screenWidth - buttonWidth, screenHeight - buttonHeight);
                    this.drawScrollText(g, this.shopDescriptions[menuChoice], screenWidth, screenHeight - 50);
                    // textScroll is cleared before the message is drawn because drawWrappedText
                    // shifts its text up by textScroll, which the marquee call above has just
                    // moved.
                    if (this.purchaseTried) {
                        textScroll = 0;
                        if (this.purchaseOk) {
                            this.drawWrappedText(g, "\u8d2d\u4e70\u6210\u529f", 255, screenWidth - 40, screenWidth >> 1, 20, screenHeight >> 1);
                        } else {
                            this.drawWrappedText(g, "\u8d2d\u4e70\u5931\u8d25,\u60a8\u7684\u4f59\u989d\u4e0d\u8db3,\u4e3a\u4e86\u4e0d\u5f71\u54cd\u60a8\u7ee7\u7eed\u73a9\u672c\u6e38\u620f\u8bf7\u60a8\u53ca\u65f6\u5145\u503c.", 255, screenWidth - 40, screenWidth >> 1, 20, screenHeight >> 1);
                        }
                    }
                    break;
                case 4:
                    g.setColor(109, 207, 246);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    this.drawHelpPage(g);
                    // The help text scrolls through the area loadScrollText measured, moved by
                    // updateScroll.
                    g.setClip(0, this.scrollStart, screenWidth, this.scrollHeight);
                    g.setColor(0);
                    for (int i = this.scrollPage; this.scrollLines != null && i < this.scrollLines.length; ++i) {
                        g.drawString(this.scrollLines[i], screenWidth >> 1, this.scrollPos + (i - this.scrollPage) * (this.scrollLineHeight + this.scrollStep), Graphics.TOP | Graphics.HCENTER);
                    }
                    drawButtonPanel(g, this.button2Image, this.buttonImage, 2, screenWidth - buttonWidth, screenHeight - buttonHeight);
                    break;
                case 9:
                    g.setClip(0, 0, this.getWidth(), this.getHeight());
                    this.drawLoading(g);
                    break;
                case 10:
                    try {
                        g.setClip(0, 0, this.getWidth(), this.getHeight());
                        int barY = 0;
                        // Layers are drawn in order: map base and overlay, the tip marquee while
                        // the level runs, the item bar, then the sprites.
                        this.map.drawBase(g);
                        this.map.drawOverlay(g);
                        if (!failed && !passed) {
                            // A new tip is picked every 320 frames, about 25.6 s at 80 ms.
                            if (tipTicks % 320 == 0) {
                                tipIndex = Resources.randomInt(4);
                                tipTicks = 0;
                            }

                            ++tipTicks;
                            this.drawScrollText(g, tipTexts[tipIndex], screenWidth - 10, 5);
                        }

                        this.drawItemBar(g);

                        byte i;
                        // Sprites other than type 0 are updated and drawn first, so type-0 sprites
                        // appear on top of them; update is called here, so animation frames
                        // advance per paint.
                        for(i = 0; sprites != null && i < sprites.length; ++i) {
                            if (sprites[i] != null && sprites[i].type != 0 && sprites[i].visible) {
                                sprites[i].update();
                                sprites[i].draw(g);
                            }
                        }

                        for(i = 0; sprites != null && i < sprites.length; ++i) {
                            if (sprites[i] != null && sprites[i].type == 0 && sprites[i].visible) {
                                sprites[i].update();
                                sprites[i].draw(g);
                            }
                        }

                        // Until loadTicks reaches 16 the loading screen covers the map and the
                        // rest of this frame is skipped; state 9 leaves at 11, so these frames
                        // finish filling the bar.
                        if (this.loadTicks < 16) {
                            drawLoading(g);
                            ++this.loadTicks;
                            return;
                        }

                        if (this.numberImages == null) {
                            this.numberImages = Resources.loadImages(this.numberImageNames);
                        }

                        // Subtraction binds before the shift, so barX = (screenWidth - bar width -
                        // label width) / 2, then 10 px further left.
                        int barX = screenWidth - timeImages[1].getWidth() - numberImages[0].getWidth() >> 1;
                        barX -= 10;
                        // The bar goes 16 px below the map, moves up 14 px when the map plus 48 px
                        // reaches the screen bottom, and is then kept fully on screen.
                        barY = map.originY + map.bottomY + 16;

                        if (map.bottomY + 28 + 20 >= screenHeight) {
                            barY -= 14;
                        }

                        if (barY + timeImages[1].getHeight() >= screenHeight) {
                            barY = screenHeight - timeImages[1].getHeight();
                        }

                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.drawImage(timeImages[1], barX, barY, Graphics.TOP | Graphics.LEFT);
                        int fillX = barX + this.timeBarOffsets[0];
                        int fillY = barY + this.timeBarOffsets[1];
                        // The same limit is applied in logicTick; reaching it here also ends the
                        // level as failed.
                        if (this.timeBarValue > 30000) {
                            this.timeBarValue = 30000;
                            this.timeUp = true;
                            this.failed = true;
                        }

                        // The fill width is timeBarValue / 30000 of the bar image width: at 15000
                        // with a 120 px bar it is 60 px. With timeGain 100 per tick the bar fills
                        // in 300 ticks, 24 s at 80 ms.
                        g.setClip(fillX, fillY, this.timeBarValue * this.timeImages[1].getWidth() / 30000, this.timeImages[0].getHeight());
                        g.drawImage(this.timeImages[0], fillX, fillY, Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        // The level number is drawn one-based after the fill image plus 10 px.
                        this.drawLevelNumber(g, fillX + (this.timeImages[0].getWidth() + 10), fillY, this.level + 1);

                        g.setColor(0);
                        // The three coin messages share gainTicks, and each stays for 11 paints
                        // before its flag clears.
                        if (this.gainedTen) {
                            g.drawString("\u83b7\u5f9710\u91d1\u5e01", screenWidth - 5, 15, Graphics.TOP | Graphics.RIGHT);
                            ++gainTicks;
                            if (gainTicks > 10) {
                                this.gainedTen = false;
                                gainTicks = 0;
                            }
                        }

                        if (this.gainedFive) {
                            g.drawString("\u83b7\u5f975\u91d1\u5e01", screenWidth - 5, 15, Graphics.TOP | Graphics.RIGHT);
                            ++gainTicks;
                            if (gainTicks > 10) {
                                this.gainedFive = false;
                                gainTicks = 0;
                            }
                        }

                        if (this.gainedOne) {
                            g.drawString("\u83b7\u5f971\u91d1\u5e01", screenWidth - 5, 15, Graphics.TOP | Graphics.RIGHT);
                            ++gainTicks;
                            if (gainTicks > 10) {
                                this.gainedOne = false;
                                gainTicks = 0;
                            }
                        }

                        if (this.hintListShown) {
                            this.drawList(g, hintLines, hintScroll, 120, 0, 8);
                        }

                        if (this.failed && this.failImage != null) {
                            g.drawImage(this.failImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                        }

                        if (this.passed && this.passImage != null) {
                            g.drawImage(this.passImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                        }

                        // The soft key labels get a white strip along the bottom edge, left label
                        // at the left and right label right-aligned.
                        if (this.leftLabel != null || rightLabel != null) {
                            g.setColor(255, 255, 255);
                            g.fillRect(0, screenHeight - this.lineHeight - 1, screenWidth, this.lineHeight + 1);
                            g.setColor(0);
                            if (this.leftLabel != null) {
                                g.drawString(this.leftLabel, 0, screenHeight - this.lineHeight, 0);
                            }

                            if (rightLabel != null) {
                                g.drawString(rightLabel, screenWidth, screenHeight - this.lineHeight, Graphics.TOP | Graphics.RIGHT);
                            }
                        }

                        if (this.paused) {
                            g.setColor(0, 0, 255);
                            // Subtraction binds before the shift, so the pause strip is centred
                            // vertically: y = (screenHeight - lineHeight - 2) / 2.
                            g.fillRect(0, screenHeight - this.lineHeight - 2 >> 1, screenWidth, this.lineHeight + 1);
                            g.setColor(255, 255, 255);
                            g.drawString("\u6682\u505c", screenWidth >> 1, screenHeight - this.lineHeight >> 1, Graphics.TOP | Graphics.HCENTER);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 12:
                    // The points page draws only the two soft keys here; the score itself comes
                    // from overlayText, drawn after the switch.
                    drawButtonPanel(g, this.button2Image, this.buttonImage, 1, 0, screenHeight - buttonHeight);
                    drawButtonPanel(g, this.button2Image, this.buttonImage, 2, screenWidth - buttonWidth, screenHeight - buttonHeight);
                    break;
                case 13:
                    g.setColor(109, 207, 246);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(255, 255, 255);
                    g.drawString("\u6b63\u5728\u53d1\u9001.....", screenWidth / 2 - 2 * this.charWidth, screenHeight / 2 - this.lineHeight / 2, Graphics.TOP | Graphics.LEFT);
                    // The slider moves while sending is true; updateSending sets it false when the
                    // result arrives.
                    drawSendAnim(g, this.sending);
                    break;
                case 14:
                    g.setColor(109, 207, 246);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    drawButtonPanel(g, this.button2Image, this.buttonImage, 2, screenWidth - buttonWidth, screenHeight - buttonHeight);
                    this.drawSoundSettings(g);
                    break;
                case 15:
                    g.setColor(109, 207, 246);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    this.drawAboutPage(g);
                    drawButtonPanel(g, this.button2Image, this.buttonImage, 2, screenWidth - buttonWidth, screenHeight - buttonHeight);
                    break;
                case 16:
                    g.setColor(109, 207, 246);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // The option list has a title and a blank first, so drawSelectedLine
                    // highlights line shopChoice + 2.
                    this.messageLines = new String[] {
                        "\u9009\u9879", "", "1000\u91d1\u5e01", "2200\u91d1\u5e01", "3500\u91d1\u5e01"
                    };
                    this.drawSelectedLine(g, this.messageLines, shopChoice);
                    // textScroll is cleared each frame before the option description is drawn.
                    textScroll = 0;
                    this.drawWrappedText(g, this.smsDescriptions[shopChoice], 255, screenWidth - 40, screenWidth >> 1, 20, (screenHeight >> 1) + 10);
                    drawButtonPanel(g, this.button2Image, this.buttonImage, 1, 0, screenHeight - buttonHeight);
                    drawButtonPanel(g, this.button2Image, this.buttonImage, 2, screenWidth - buttonWidth, screenHeight - buttonHeight);
                    break;
                case 17:
                    fillBackground(g);
                    drawButtonPanel(g, this.button2Image, this.buttonImage, 3, 0, screenHeight - buttonHeight);
                    drawButtonPanel(g, this.button2Image, this.buttonImage, 2, screenWidth - buttonWidth, screenHeight - buttonHeight);
                    break;
                case 19:
                    fillBackground(g);
                    if (this.resultShowing) {
                        // The result text is drawn only while updateResult keeps resultShowing
                        // set.
                        this.drawWrappedText(g, this.resultTexts[this.resultIndex], 16777215, screenWidth - 40, screenWidth >> 1, 20, screenHeight >> 1);
                    }
                    break;
                case 20:
                    g.setColor(109, 207, 246);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // The ending sprite is animated and drawn each frame on a plain background;
                    // updateMenu's key handling is not active, and only the back key in logicTick
                    // leaves.
                    this.endSprite.update();
                    this.endSprite.draw(g);
                    g.setClip(0, 0, this.getWidth(), this.getHeight());
                    g.setColor(0);
                    g.drawString("\u8fd4\u56de\u83dc\u5355", screenWidth - 4 * this.charWidth, screenHeight - this.lineHeight, Graphics.TOP | Graphics.LEFT);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // A paint error is logged with the current state, and the overlay below is still
            // drawn.
            System.out.println(new StringBuffer().append("paint err:").append(e).append(",nState = ").append(this.state).toString());
        }

        // The overlay dialog is drawn over any screen while overlayText is set: the points page,
        // the exit prompt and the in-level overlay all use it.
        if (overlayText != null) {
            drawDialog(g, 0, overlayText, null);
        }

    }

    /**
     * Processes the active screen rules and input actions.
     */
    private void logicTick() {
        try {
            switch(this.state) {
                case 1:
                    this.updateMenu();
                    return;
                case 2:
                    this.updateInfo();
                    return;
                case 3:
                    this.handleShopInput();
                    return;
                case 4:
                    this.updateScroll();
                    return;
                case 9:
                    // Loading stops for the points page when level equals unlockedLevel × 5 and is
                    // at most 30, so at level 5 with unlockedLevel 1; updateCleared then raises
                    // unlockedLevel to 2, and the next pass continues loading.
                    if (this.level == this.unlockedLevel * 5 && this.level <= 30) {
                        this.setState((byte)12);
                        this.loadScore();
                        // The score grows by the level index, so the first stop adds 5. The
                        // remote score is given only this bonus, as it keeps its own total.
                        this.score += this.level;
                        this.overlayText = new String[] {
                            new StringBuffer().append("\u661f\u5149\u79ef\u5206:").append(this.score).toString()
                        };
                        // The remote path receives only the level bonus, while the local path
                        // stores the new total, capped at 5000.
                        this.saveScore(this.level);
                        return;
                    }

                    // One loading step per tick lets paint show progress between them: tick 1
                    // releases menu art and makes a new map with 28 × 28 cells, 3 loads the map, 5
                    // the decorations, 7 the sprites, 8 the timer images once, 10 resets the level
                    // flags and music, and 11 or later starts play.
                    ++this.loadTicks;
                    if (this.loadTicks == 1) {
                        this.passImage = null;
                        this.failImage = null;
                        this.releaseMenuImages();
                        this.frameDelay = 80L;
                        this.map = null;
                        this.map = new GameMap(screenWidth, screenHeight);
                        this.map.setCellSize(28, 28);
                    }

                    if (this.loadTicks == 3) {
                        this.loadMap(this.level);
                    }

                    if (this.loadTicks == 5) {
                        // Decorations need the map built on tick 3, and the sprites on tick 7 need
                        // its origin and cell sizes.
                        this.createOtherSprites();
                    }

                    if (this.loadTicks == 7) {
                        this.loadSpriteSet(this.level);
                    }

                    if (this.timeImages == null && this.loadTicks == 8) {
                        this.timeImages = Resources.loadImages(this.timeImageNames);
                    }

                    if (this.loadTicks == 10) {
                        this.animFrame = 0;
                        this.passFrame = 0;
                        this.timeBarValue = 0;
                        this.timeUp = false;
                        this.failed = false;
                        this.passed = false;
                        this.spritesMoving = false;
                        // Background music is chosen from the level index; see playBgMusic.
                        if (musicOn) {
                            this.playBgMusic();
                        }
                    }

                    if (this.loadTicks >= 11) {
                        // The soft key labels are cleared so the strip at the bottom is hidden
                        // during play.
                        this.setState((byte)10);
                        this.frameDelay = 80L;
                        this.timeBarValue = 0;
                        this.setSoftKeyLabel(null, 0);
                        this.setSoftKeyLabel(null, 1);
                        music.play(true);
                        return;
                    }
                    return;
                case 10:
                    // While the hint list is up, only paging and the pound key work; pound opens
                    // the shop from the level, stops the music and drops the hint.
                    if (this.hintListShown) {
                        this.scrollList(this.hintLines, 8);
                        if (this.consumeKey(13)) {
                            this.buyRequested = true;
                            this.setState((byte)3);
                            if (music != null) {
                                music.stopAndRelease();
                            }

                            this.hintListShown = false;
                            this.hintText = null;
                            this.hintScroll = 0;
                            this.hintLines = null;
                            this.helpImages = null;
                        }

                        if (this.hintListShown) {
                            return;
                        }
                    }

                    if (this.paused) {
                        // Back while paused leaves to the menu and frees the stage. With no
                        // chances left the level returns to 0, and unless an SMS purchase
                        // succeeded in this session the unlock progress returns to 1.
                        if (this.consumeKey(2)) {
                            this.resetStage();
                            this.menuIndex = 0;
                            this.frameDelay = 80L;
                            if (this.playsLeft <= 0) {
                                this.level = 0;
                                if (!this.rewardGranted) {
                                    this.unlockedLevel = 1;
                                }
                            }

                            this.setState((byte)1);
                            if (musicOn && music != null) {
                                music.stopAndRelease();
                                music.release();
                            }

                            this.overlayText = null;
                            this.paused = false;
                            return;
                        }

                        // Confirm resumes, clears the labels and restarts the background music if
                        // music is on.
                        if (this.consumeKey(0)) {
                            this.paused = false;
                            this.setSoftKeyLabel(null, 0);
                            this.setSoftKeyLabel(null, 1);
                            if (musicOn) {
                                this.playBgMusic();
                                music.play(true);
                            }
                        }

                        if (this.paused) {
                            return;
                        }
                    }

                    // While the overlay is shown only fire is read, and it dismisses the overlay
                    // and sends the game back to the loading state.
                    if (this.overlayText != null) {
                        if (this.consumeFire()) {
                            this.overlayText = null;
                            this.setState((byte)9);
                        }
                        return;
                    }

                    // The timer grows by timeGain each tick while the level runs; the clock item
                    // sets timeGain to 0, which holds the bar still until pass, fail or pause set
                    // it back to 100.
                    if (!this.timeUp && !this.passed && !this.failed) {
                        this.timeBarValue += this.timeGain;
                    }

                    if (this.timeBarValue >= 30000) {
                        this.timeBarValue = 30000;
                        this.timeUp = true;
                        this.failed = true;
                    }

                    // spritesMoving is refreshed before keys are read, so notifySpritesLocked
                    // ignores a direction while any steerable sprite is still walking.
                    this.updateSpritesMoving();
                    // Key ids map to actions: 13 (pound) opens the shop, 15 and 16 give directions
                    // 4 and 5 (down and up), 18 and 17 give 6 and 7 (left and right), and 4, 6, 10
                    // and 12 (number keys 1, 3, 7 and 9) use the clock, alarm, freeze and shoe
                    // items.
                    if (this.consumeKey(13)) {
                        this.buyRequested = true;
                        this.setState((byte)3);
                        if (music != null) {
                            music.stopAndRelease();
                        }
                    } else if (this.consumeKey(15)) {
                        // While the shoe item holds sprites stopped, the first direction goes to
                        // every active steerable sprite and ends that stopped state.
                        if (this.runningSpritesStopped) {
                            this.notifySprites((byte)4);
                            this.runningSpritesStopped = false;
                        } else {
                            this.notifySpritesLocked((byte)4);
                        }
                    } else if (this.consumeKey(16)) {
                        if (this.runningSpritesStopped) {
                            this.notifySprites((byte)5);
                            this.runningSpritesStopped = false;
                        } else {
                            this.notifySpritesLocked((byte)5);
                        }
                    } else if (this.consumeKey(18)) {
                        if (this.runningSpritesStopped) {
                            this.notifySprites((byte)6);
                            this.runningSpritesStopped = false;
                        } else {
                            this.notifySpritesLocked((byte)6);
                        }
                    } else if (this.consumeKey(17)) {
                        if (this.runningSpritesStopped) {
                            this.notifySprites((byte)7);
                            this.runningSpritesStopped = false;
                        } else {
                            this.notifySpritesLocked((byte)7);
                        }
                    } else if (this.consumeKey(4)) {
                        // The clock item stops the timer bar for the rest of this attempt; the
                        // count falls only when one is available.
                        if (this.clockItems > 0) {
                            this.timeGain = 0;
                            --this.clockItems;
                        }
                    } else if (this.consumeKey(6)) {
                        if (this.alarmItems > 0) {
                            // The alarm item deactivates every type-1 and type-9 sprite at once.
                            for(byte i = 0; i < this.sprites.length; ++i) {
                                if (this.sprites[i].type == 1 || this.sprites[i].type == 9) {
                                    this.sprites[i].deactivate();
                                }
                            }

                            --this.alarmItems;
                        }
                    } else if (this.consumeKey(10)) {
                        // Freeze stops type-9 sprites and sets freezeActive, which makes direction
                        // keys stop at type-1 sprites. The flag is cleared when the level is
                        // passed or failed.
                        if (this.freezeItems > 0) {
                            for(byte i = 0; i < this.sprites.length; ++i) {
                                if (this.sprites[i].type == 1) {
                                    this.snapSprites();
                                    this.freezeActive = true;
                                }

                                if (this.sprites[i].type == 9) {
                                    this.snapSprites();
                                    // Stopped sprites keep facing the same way: direction 4
                                    // becomes 0, 5 becomes 1, 6 becomes 2 and 7 becomes 3, which
                                    // the movers do not move.
                                    switch(this.sprites[i].dir) {
                                        case 4:
                                            this.sprites[i].setDir((byte)0);
                                            this.sprites[i].animStep = 0;
                                            break;
                                        case 5:
                                            this.sprites[i].setDir((byte)1);
                                            this.sprites[i].animStep = 0;
                                            break;
                                        case 6:
                                            this.sprites[i].setDir((byte)2);
                                            this.sprites[i].animStep = 0;
                                            break;
                                        case 7:
                                            this.sprites[i].setDir((byte)3);
                                            this.sprites[i].animStep = 0;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }

                            --this.freezeItems;
                        }
                    } else if (this.consumeKey(12) && this.shoeItems > 0) {
                        // The shoe item snaps and stops every sprite that is not type 9, using the
                        // same 4-to-0 through 7-to-3 mapping, until the next direction key.
                        this.runningSpritesStopped = true;
                        --this.shoeItems;

                        for(int i = 0; i < this.sprites.length; ++i) {
                            if (this.sprites[i].type != 9) {
                                this.snapSprites();
                                switch(this.sprites[i].dir) {
                                    case 4:
                                        this.sprites[i].setDir((byte)0);
                                        this.sprites[i].animStep = 0;
                                        break;
                                    case 5:
                                        this.sprites[i].setDir((byte)1);
                                        this.sprites[i].animStep = 0;
                                        break;
                                    case 6:
                                        this.sprites[i].setDir((byte)2);
                                        this.sprites[i].animStep = 0;
                                        break;
                                    case 7:
                                        this.sprites[i].setDir((byte)3);
                                        this.sprites[i].animStep = 0;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }

                    // Both movers walk the whole array themselves and pick their own types, so
                    // each runs once a tick. While the shoe holds sprites stopped, moveSprites is
                    // skipped so they stay on their anchors.
                    if (!this.runningSpritesStopped) {
                        this.moveSprites();
                    }
                    this.updateSprites();

                    // The fail branch starts the fail music once, when failImage is first loaded,
                    // and shows continue and back labels.
                    if (this.failed) {
                        this.freezeActive = false;
                        if (this.failImage == null) {
                            this.failImage = Resources.loadImage("/fail.png");
                            if (musicOn) {
                                this.playEndMusic(false);
                                music.play(false);
                            }
                        }

                        this.setSoftKeyLabel("\u8fd4\u56de\u83dc\u5355", 1);
                        this.setSoftKeyLabel("\u7ee7\u7eed", 0);
                        // Continue spends a chance and reloads the level, or opens the info page
                        // (state 2) when none are left.
                        if (this.consumeKey(0)) {
                            this.passImage = null;
                            this.failImage = null;
                            this.resetStage();
                            if (music != null) {
                                music.stopAndRelease();
                                music.release();
                            }

                            if (this.playsLeft <= 0) {
                                this.setState((byte)2);
                            } else {
                                this.setState((byte)9);
                                --this.playsLeft;
                            }
                        } else if (this.consumeKey(2)) {
                            // Back saves items and returns to the menu; with no chances left the
                            // level and, without a successful purchase, the unlock progress are
                            // reset.
                            this.menuIndex = 0;
                            this.frameDelay = 80L;
                            this.resetStage();
                            this.passImage = null;
                            this.failImage = null;
                            if (music != null) {
                                music.stopAndRelease();
                                music.release();
                            }

                            this.store.writeItems(this.coins, this.clockItems, this.alarmItems, this.shoeItems, this.freezeItems);
                            this.setState((byte)1);
                            if (this.playsLeft <= 0) {
                                this.level = 0;
                                if (!this.rewardGranted) {
                                    this.unlockedLevel = 1;
                                }
                            }
                        }

                        // The timer rate is reset so a clock item does not carry over into the
                        // next attempt.
                        this.timeGain = 100;
                        return;
                    }

                    if (this.passed) {
                        this.freezeActive = false;
                        if (this.passImage == null) {
                            this.passImage = Resources.loadImage("pass.png");
                            if (musicOn) {
                                this.playEndMusic(true);
                                music.play(false);
                            }
                        }

                        // The pass image stays for 26 ticks, about 2 s at 80 ms, while animFrame
                        // cycles 0 to 3.
                        ++this.passFrame;
                        this.animFrame = ++this.animFrame % 4;
                        if (this.passFrame > 25) {
                            // Below the last index the next level is loaded from loadTicks 0;
                            // after level 30 the stage is freed and the ending screen is set up.
                            if (this.level < this.levelCount - 1) {
                                ++this.level;
                                this.passed = false;
                                this.passFrame = 0;
                                this.passImage = null;
                                this.setState((byte)9);
                                this.loadTicks = 0;
                                this.timeBarValue = 0;
                            } else {
                                this.frameDelay = 80L;
                                this.loadScores(this.levelNames);
                                if (music != null) {
                                    music.release();
                                }

                                this.resetStage();
                                this.passImage = null;
                                this.failImage = null;
                                endImages = new Image[1];
                                if (endImages[0] == null) {
                                    endImages[0] = Resources.loadImage("win.png");
                                }

                                // The ending sprite is centred on screen and its command table
                                // from wincom.bin is loaded once and kept in a static of Sprite.
                                this.endSprite = new Sprite(endImages, (byte)100, "win.bin");
                                this.endSprite.kind = 0;
                                this.endSprite.delay = 3;
                                if (Sprite.winCommands == null) {
                                    Sprite.winCommands = this.endSprite.loadCommands("wincom.bin");
                                }

                                this.endSprite.commands = Sprite.winCommands;
                                this.endSprite.x = screenWidth / 2;
                                this.endSprite.y = screenHeight / 2;
                                this.setState((byte)20);
                                if (this.playsLeft <= 0) {
                                    this.level = 0;
                                    if (!this.rewardGranted) {
                                        this.unlockedLevel = 1;
                                    }
                                }
                            }
                        }

                        this.timeGain = 100;
                        return;
                    }

                    // Back pauses the level unless the hint list is up, stopping the music and
                    // showing the menu and continue labels.
                    if (this.consumeKey(2) && !this.hintListShown) {
                        this.paused = true;
                        this.setSoftKeyLabel("\u8fd4\u56de\u83dc\u5355", 1);
                        this.setSoftKeyLabel("\u7ee7\u7eed", 0);
                        if (music != null) {
                            music.stopAndRelease();
                        }

                        this.timeGain = 100;
                        return;
                    }

                    // When skipping is allowed, the star key marks the level as passed.
                    if (this.skipAllowed && this.consumeKey(14)) {
                        this.timeGain = 100;
                        this.passed = true;
                        return;
                    }
                    return;
                case 11:
                    if (this.overlayText != null) {
                        // On the exit prompt, fire saves items and chances and opens the homepage;
                        // back saves items and closes the game.
                        if (this.consumeFire()) {
                            this.store.writeItems(this.coins, this.clockItems, this.alarmItems, this.shoeItems, this.freezeItems);
                            this.saveTryTimes(this.playsLeft);
                            this.openHomepage();
                            return;
                        }

                        if (this.consumeKey(2)) {
                            this.overlayText = null;
                            this.store.writeItems(this.coins, this.clockItems, this.alarmItems, this.shoeItems, this.freezeItems);
                            this.exitGame();
                            return;
                        }
                    }
                    return;
                case 12:
                    this.updateCleared();
                    return;
                case 13:
                    this.updateSending();
                    return;
                case 14:
                    this.updateSound();
                    return;
                case 16:
                    this.handleSmsOptionInput();
                    return;
                case 19:
                    this.updateResult();
                    return;
                case 20:
                    // Back leaves the ending to the menu at level 0 and frees the ending sprite
                    // and its images.
                    if (this.consumeKey(2)) {
                        this.endSprite = null;
                        endImages = null;
                        this.setState((byte)1);
                        this.level = 0;
                        return;
                    }
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            // A logic error is logged with the current state; the loop in run keeps going.
            System.out.println(new StringBuffer().append("logicProcess err: ").append(e).append(",nState = ").append(this.state).toString());
        }

    }

    /**
     * Releases current stage data.
     */
    private void resetStage() {
        try {
            // The map, sprites and static image arrays are dropped so the next load starts from
            // new objects; the command tables cached in Sprite are kept.
            this.loadTicks = 0;
            this.map = null;
            this.sprites = null;
            spriteImages = null;
            this.otherSprites = null;
            if (this.map != null) {
                if (this.map.font != null) {
                    this.map.font = null;
                }

                if (this.map.notes != null) {
                    this.map.notes = null;
                }

                this.map.layout = null;
            }

            otherImages = null;
            this.timeImages = null;
            this.numberImages = null;
            this.itemImage = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets the left (0) or right (1) soft key label.
     */
    private void setSoftKeyLabel(String text, int slot) {
        // Slot 0 is the left label and slot 1 the right one; any other slot is ignored.
        if (slot == 0) {
            this.leftLabel = text;
        } else if (slot == 1) {
            rightLabel = text;
        }

    }

    /**
     * Loads stored scores for the given record names and sorts them.
     */
    private void loadScores(String[] names) {
        if (names == null) {
            return;
        }

        // Each row holds the record name and records 1 and 2 of that store, with empty strings
        // read as "0".
        this.scoreTable = new String[names.length][3];

        for(int i = 0; i < this.scoreTable.length; ++i) {
            this.scoreTable[i][0] = names[i];

            try {
                this.store.open(names[i]);
                this.scoreTable[i][1] = this.store.read(1);
                this.scoreTable[i][2] = this.store.read(2);
                if ("".equals(this.scoreTable[i][1])) {
                    this.scoreTable[i][1] = "0";
                }

                if ("".equals(this.scoreTable[i][2])) {
                    this.scoreTable[i][2] = "0";
                }

                this.store.close();
            } catch (Exception e) {
            }
        }

        this.scoreTable = sortScores(this.scoreTable);
    }

    /**
     * Sorts score rows by score, then by the second value ascending.
     */
    private static String[][] sortScores(String[][] rows) {
        if (rows == null) {
            return null;
        } else {
            for(int i = 0; i < rows.length; ++i) {
                for(int j = 0; j < rows.length - i - 1; ++j) {
                    // A bubble sort in place: rows go in descending order of column 1, and rows
                    // with equal column 1 strings go in ascending order of column 2. For (a, 50,
                    // 9), (b, 50, 3), (c, 70, 1) the result is c, b, a.
                    if (Integer.parseInt(rows[j][1]) < Integer.parseInt(rows[j + 1][1]) || rows[j][1].equals(rows[j + 1][1]) && Integer.parseInt(rows[j][2]) > Integer.parseInt(rows[j + 1][2])) {
                        String[] swap = rows[j];
                        rows[j] = rows[j + 1];
                        rows[j + 1] = swap;
                    }
                }
            }

            return rows;
        }
    }

    /**
     * Releases resources and closes the game.
     */
    private void exitGame() {
        try {
            // Static images and stage objects are dropped before the game closes; any error is
            // ignored.
            menuResources = null;
            spriteImages = null;
            otherImages = null;
            this.map = null;
            this.sprites = null;
            this.otherSprites = null;
            if (this.midlet != null) {
                GameMidlet.closeGame();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Moves the menu cursor and starts the selected command.
     */
    private void updateMenu() {
        // The logo is no longer needed once the menu runs, and the menu art is reloaded if a level
        // released it.
        this.logoImage = null;
        if (menuResources == null) {
            this.loadMenuImages();
        }

        if (this.consumeKey(17)) {
            // Keys 17 and 18 move through the seven entries with wrap-around: moving back from 0
            // gives (-1 + 7) % 7 = 6.
            this.menuIndex = ++this.menuIndex % this.menuOrder.length;
        } else if (this.consumeKey(18)) {
            this.menuIndex = (--this.menuIndex + this.menuOrder.length) % this.menuOrder.length;
        } else if (this.consumeFire()) {
            // The value read is the command code from menuOrder, not the position: for example
            // position 1 holds 9, the shop.
            switch(this.menuOrder[this.menuIndex]) {
                case 0:
                    this.setState((byte)2);
                    break;
                case 1:
                    System.out.println(new StringBuffer().append(" isuserotherAPI =").append(usingSmsApi).toString());
                    if (usingSmsApi) {
                        this.refreshScore();
                    }

                    System.out.println(new StringBuffer().append("starlight==").append(this.score).toString());
                    break;
                case 3:
                    // The help text is read from the "help1" resource and wrapped to 123 px with
                    // the Graphics kept by drawMenu.
                    this.loadScrollText("help1", this.font, 123, this.graphicsRef);
                    this.setState((byte)4);
                    break;
                case 4:
                    this.setState((byte)14);
                    break;
                case 5:
                    this.setState((byte)15);
                    break;
                case 6:
                    this.overlayText = null;
                    // The exit prompt uses an overlay with one empty line so paint draws the
                    // dialog and logicTick's state 11 handler reads its keys.
                    this.overlayText = new String[] {
                        ""
                    };
                    this.setState((byte)11);
                    break;
                case 7:
                    this.setState((byte)10);
                    break;
                case 8:
                    // Starting a game clears the load counter and timer and drops the menu art
                    // before loading.
                    this.loadTicks = 0;
                    this.timeBarValue = 0;
                    menuResources = null;
                    this.loadTicks = 0;
                    this.setState((byte)9);
                    break;
                case 9:
                    this.setState((byte)3);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Leaves the points page to the menu or the next stage.
     */
    private void updateCleared() {
        // Both keys raise unlockedLevel so the points check in state 9 no longer matches; back
        // goes to the menu, confirm resumes loading.
        if (this.consumeKey(2)) {
            ++this.unlockedLevel;
            this.setState((byte)1);
            this.overlayText = null;
        } else if (this.consumeKey(0)) {
            ++this.unlockedLevel;
            this.setState((byte)9);
            this.overlayText = null;
        }

    }

    /**
     * Starts the selected purchase and waits for the SMS result.
     */
    private void updateSending() {
        // The option picked on the SMS page sets the code, price and purchaseKind; the flag is
        // cleared so the request starts only once.
        if (this.smsRequested) {
            if (shopChoice == 0) {
                smsCode = "0001";
                smsPrice = 1;
                this.purchaseKind = 1;
                this.startSmsThread();
            }

            if (shopChoice == 1) {
                smsCode = "0002";
                smsPrice = 2;
                this.startSmsThread();
                this.purchaseKind = 2;
            }

            if (shopChoice == 2) {
                smsCode = "0003";
                smsPrice = 3;
                this.startSmsThread();
                this.purchaseKind = 3;
            }

            this.smsRequested = false;
        }

        // A chance purchase uses its own code and price, purchaseKind 4 and result text 4.
        if (this.chancePurchaseRequested) {
            this.resultIndex = 4;
            this.chancePurchaseRequested = false;
            smsCode = "0004";
            smsPrice = 2;
            this.startSmsThread();
            this.purchaseKind = 4;
        }

        // A positive smsResult, set by sendSms on the request thread, moves to the result page,
        // and sending false lets drawSendAnim reset.
        if (this.smsResult > 0) {
            this.setState((byte)19);
            this.sending = false;
        }

    }

    /**
     * Starts a game using one chance, or buys chances when none are left.
     */
    private void updateInfo() {
        if (this.consumeKey(0)) {
            // With no chances left, confirm starts a chance purchase instead of a level.
            // fromInfoPage makes updateResult start the level on success.
            if (this.playsLeft <= 0) {
                this.chancePurchaseRequested = true;
                this.setState((byte)13);
                this.fromInfoPage = true;
                this.sending = true;
                return;
            }

            // Otherwise one chance is spent and the current level starts loading.
            this.setState((byte)9);
            --this.playsLeft;
            if (this.playsLeft < 0) {
                this.playsLeft = 0;
                this.saveTryTimes(this.playsLeft);
            }
        } else if (this.consumeKey(2)) {
            // Back returns to the menu and resets the unlock progress to the first block.
            this.setState((byte)1);
            this.unlockedLevel = 1;
        }

    }

    /**
     * Turns game music on or off from the sound page.
     */
    private void updateSound() {
        // Back returns to the menu; key 15 turns music off and stops the player, and key 16 turns
        // it on and loads the level's background track.
        if (this.consumeKey(2)) {
            this.setState((byte)1);
        } else if (this.consumeKey(15)) {
            musicOn = false;
            if (music != null) {
                music.stopAndRelease();
            }
        } else if (this.consumeKey(16)) {
            musicOn = true;
            this.playBgMusic();
        }

    }

    /**
     * Scrolls the help text or returns to the menu.
     */
    private void updateScroll() {
        if (this.scrollLines == null) {
            return;
        }

        // scrollTimer counts ticks on the help page; direction keys are ignored until it reaches
        // scrollDelay.
        ++this.scrollTimer;
        if (this.consumeKey(15)) {
            if (this.scrollTimer < this.scrollDelay) {
                return;
            }

            this.scrollDir = 1;
        } else if (this.consumeKey(16)) {
            if (this.scrollTimer < this.scrollDelay) {
                return;
            }

            // Scrolling back remembers the current position as the target for the backward pass.
            this.scrollTarget = this.scrollPos;
            this.scrollDir = -1;
        } else if (this.consumeKey(2)) {
            this.scrollLines = null;
            this.setState((byte)1);
            return;
        }

        ++this.scrollTicks;
        // Forward scrolling runs only when the text is taller than the visible area plus one line:
        // with a 16 px line, a 1 px step and 20 lines, 340 > 280 + 16.
        if (this.scrollDir == 1 && this.scrollTicks > this.scrollWait && (this.scrollLineHeight + this.scrollStep) * this.scrollLines.length > this.scrollHeight + this.scrollLineHeight) {
            if (this.scrollPage == 0 && this.scrollPos == this.scrollStart && this.scrollTimer < this.scrollDelay) {
                return;
            }

            if (this.scrollPage < this.scrollLines.length - 1) {
                // The text moves up scrollSpeed pixels per tick; once it has moved more than one
                // line height it snaps back to scrollStart and the first visible line advances.
                // With a 16 px line and step 1 this happens after 17 ticks, the same 17 px pitch
                // paint uses, so the jump is not visible.
                this.scrollPos -= this.scrollSpeed;
                if (this.scrollStart - this.scrollPos > this.scrollLineHeight) {
                    this.scrollPos += this.scrollStart - this.scrollPos;
                    ++this.scrollPage;
                    this.scrollTicks = 0;
                }
            }

            if (this.scrollPage < this.scrollLines.length - 1) {
                // While lines remain, the timer is held at twice the delay so the pause checks
                // above do not stop the scroll.
                this.scrollTimer = this.scrollDelay * 2;
            }

            if (this.scrollPage == this.scrollLines.length - 1) {
                // At the last line the text pauses until the timer reaches three times the delay,
                // then restarts from the top after scrollWait + 1 more ticks.
                if (this.scrollTimer < this.scrollDelay * 3) {
                    return;
                }

                if (this.scrollTicks > this.scrollWait + 1) {
                    this.scrollTicks = 0;
                    this.scrollPage = 0;
                    this.scrollPos = this.scrollStart;
                }
            }
        } else if (this.scrollDir == -1 && this.scrollTicks > this.scrollWait && (this.scrollLineHeight + this.scrollStep) * this.scrollLines.length > this.scrollHeight + this.scrollLineHeight) {
            // Backward scrolling moves the text down scrollSpeed pixels per tick and steps
            // scrollPage back one line at a time towards the target.
            if (this.scrollPage > 0) {
                if (this.scrollStart - this.scrollTarget < this.scrollLineHeight) {
                    if (this.scrollPage > 0) {
                        if (this.scrollTarget == this.scrollPos) {
                            --this.scrollPage;
                            this.scrollTarget -= this.scrollLineHeight + this.scrollStep;
                            this.scrollPos -= this.scrollLineHeight + this.scrollStep;
                        }
                    }
                }

                this.scrollPos += this.scrollSpeed;
                if (this.scrollPos - this.scrollTarget > this.scrollLineHeight) {
                    if (this.scrollPos - this.scrollTarget > this.scrollLineHeight) {
                        this.scrollPos = this.scrollTarget;
                    }

                    --this.scrollPage;
                    this.scrollTicks = 0;
                }
            }

            // On the first line the text eases back to scrollStart, then the direction returns to
            // forward with the timers cleared.
            if (this.scrollPage == 0 && this.scrollStart - this.scrollPos > this.scrollSpeed) {
                this.scrollPos += this.scrollSpeed;
            } else if (this.scrollPage == 0) {
                this.scrollPos = this.scrollStart;
                this.scrollPage = 0;
                this.scrollTicks = 0;
                this.scrollTimer = 0;
                this.scrollDir = 1;
            }
        }

    }

    /**
     * Reads a UTF text resource and wraps it into scrollable lines.
     */
    private void loadScrollText(String name, Font textFont, int width, Graphics g) {
        try {
            // The resource is read as one UTF string from "/" plus the name and wrapped by
            // Resources.wrapText with "#" passed as its marker.
            this.scrollLines = Resources.wrapText(readUtf((new StringBuffer().append("/")).append(name).toString()).toCharArray(), textFont, width, g, "#");
            this.scrollPage = 0;
            this.scrollTimer = 0;
            // The extra line spacing equals the scroll speed, which keeps the line pitch equal to
            // the distance updateScroll moves before advancing a line.
            this.scrollStep = this.scrollSpeed;
            this.scrollLineHeight = this.lineHeight;
            // The visible area is 40 px shorter than the screen and centred, so it starts 20 px
            // down on a 320 px screen.
            this.scrollHeight = screenHeight - 40;
            this.scrollPos = screenHeight - this.scrollHeight >> 1;
            this.scrollStart = this.scrollPos;
            this.scrollDir = 1;
            System.out.println(new StringBuffer().append("stringw =").append(width).append(",font_ht =").append(this.scrollLineHeight).toString());
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("slipText err:").append(e).toString());
        }

    }

    /**
     * Reads one UTF string from a resource file.
     */
    private static String readUtf(String path) {
        String text = "";

        try {
            DataInputStream stream = Resources.openStream(path);
            // readUTF reads a two-byte length and then that many bytes of modified UTF-8; any
            // failure gives an empty string.
            text = stream.readUTF();
            stream.close();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("getFileUTF err:").append(e).append("getFileUFT=").append(path).toString());
            text = "";
        }

        return text;
    }

    /**
     * Loads the background music for the current level.
     */
    private void playBgMusic() {
        System.out.println("loadBGMusic");
        if (music == null) {
            music = new MusicPlayer();
        }

        // The old player is stopped and released first, so the isReleased check below passes and a
        // new track is set.
        this.stopMusic();
        if (music.isReleased() && this.level % 3 >= 0) {
            // The track rotates with the level: level 0 uses bg1.mid, level 4 bg2.mid and level 5
            // bg3.mid.
            music.setPlayer(Resources.loadMusic(new StringBuffer().append("bg").append(this.level % 3 + 1).append(".mid").toString()));
        }

    }

    /**
     * Stops and releases the current music.
     */
    private void stopMusic() {
        try {
            if (music == null) {
                return;
            }

            // Stopping and releasing errors are ignored, so callers can call this at any time.
            music.stopAndRelease();
            music.release();
        } catch (Exception e) {
        }

    }

    /**
     * Loads the pass or fail music.
     */
    private void playEndMusic(boolean won) {
        System.out.println("loadEndMusic");
        if (music == null) {
            music = new MusicPlayer();
        }

        this.stopMusic();
        // Callers start this track with play(false), while the background track is started with
        // play(true).
        music.setPlayer(Resources.loadMusic(new StringBuffer().append(won ? "pass" : "dead").append(".mid").toString()));
    }

    /**
     * Sends a direction to all active sprites when none is moving.
     */
    private void notifySpritesLocked(byte direction) {
        // Directions are accepted only while no steerable sprite is moving, so a key pressed
        // during a walk is dropped. The loop ends at the first type-9 or type-10 sprite, as in
        // notifySprites.
        if (sprites != null && !timeUp && !failed && !passed && !spritesMoving) {
            for(byte i = 0; i < sprites.length; ++i) {
                if (sprites[i].type == 9 || sprites[i].type == 10) {
                    return;
                }

                // While the freeze item is active (freezeActive), the first type-1 sprite ends the
                // loop, so it and every sprite after it keep their direction.
                if (freezeActive && this.sprites[i].type == 1) {
                    return;
                }

                if (sprites[i].active) {
                    sprites[i].setDir(direction);
                }
            }

        }
    }

    /**
     * Checks whether any sprite is currently moving.
     */
    private void updateSpritesMoving() {
        if (sprites == null || timeUp || failed || passed) {
            spritesMoving = false;
        }

        // The scan stops at the first sprite with direction 4 or more, or at the first type-9 or
        // type-10 sprite; only sprites listed before that one can set the flag.
        spritesMoving = false;

        for(byte i = 0; i < sprites.length && !spritesMoving; ++i) {
            if (sprites[i].type == 9 || sprites[i].type == 10) {
                return;
            }

            if (sprites[i].dir >= 4) {
                spritesMoving = true;
            }
        }

    }

    /**
     * Moves player-controlled sprites and reacts to tiles, walls and other sprites.
     */
    private void moveSprites() {
        // Runs only while some sprite is moving (see updateSpritesMoving); stopped sprites wait for a
        // direction key.
        if (sprites != null && !timeUp && !failed && !passed && spritesMoving) {
            // The loop ends at the first type-9 or type-10 sprite, so only sprites listed before
            // it are moved here.
            for(byte i = 0; i < sprites.length; ++i) {
                if (sprites[i].type == 9 || sprites[i].type == 10) {
                    return;
                }

                int cellX = this.map.originX + this.map.cellWidth * sprites[i].col + this.map.offsetX;
                int cellY = this.map.originY + this.map.cellHeight * sprites[i].row + this.map.cellHeight;
                // Steerable sprites move 4 px per tick, and only while visible; with 28 px cells
                // one cell takes 7 ticks.
                if (sprites[i].active && sprites[i].dir >= 4 && sprites[i].visible) {
                    switch(sprites[i].dir) {
                        case 4:
                            sprites[i].y += 4;
                            if (sprites[i].y > cellY) {
                                sprites[i].y = cellY;
                            }
                            break;
                        case 5:
                            sprites[i].y -= 4;
                            if (sprites[i].y < cellY) {
                                sprites[i].y = cellY;
                            }
                            break;
                        case 6:
                            sprites[i].x -= 4;
                            if (sprites[i].x < cellX) {
                                sprites[i].x = cellX;
                            }
                            break;
                        case 7:
                            sprites[i].x += 4;
                            if (sprites[i].x > cellX) {
                                sprites[i].x = cellX;
                            }
                    }
                }

                if (sprites[i].active && sprites[i].dir >= 0 && Math.abs(sprites[i].x - cellX) <= 3 && Math.abs(sprites[i].y - cellY) <= 3) {
                    switch(this.map.tiles[sprites[i].row][sprites[i].col]) {
                        // Tile 1 is a goal for type-0 sprites: collectedCount rises and the level
                        // passes once it reaches goalCount, counting losses too, so with goalCount
                        // 2, one lost and one arrived passes. The return ends this tick's update
                        // for every later sprite.
                        case 1:
                            if (sprites[i].type == 0) {
                                ++this.collectedCount;
                                if (this.collectedCount >= this.goalCount) {
                                    this.passed = true;
                                    store.writeItems(this.coins, this.clockItems, this.alarmItems, this.shoeItems, this.freezeItems);
                                }

                                sprites[i].deactivate();
                                return;
                            }
                            break;
                        // Tile 2 stops the sprite facing the same way after at least one step,
                        // with 4 to 7 becoming 0 to 3, so the player must give a new direction.
                        case 2:
                            if (sprites[i].moves > 0) {
                                switch(sprites[i].dir) {
                                    case 4:
                                        sprites[i].setDir((byte)0);
                                        sprites[i].animStep = 0;
                                        break;
                                    case 5:
                                        sprites[i].setDir((byte)1);
                                        sprites[i].animStep = 0;
                                        break;
                                    case 6:
                                        sprites[i].setDir((byte)2);
                                        sprites[i].animStep = 0;
                                        break;
                                    case 7:
                                        sprites[i].setDir((byte)3);
                                        sprites[i].animStep = 0;
                                }
                            }
                            break;
                        case 3:
                            this.map.clearTile(sprites[i].row, sprites[i].col);
                            sprites[i].deactivate();
                            if (sprites[i].type == 0) {
                                this.onSpriteCaught();
                            }
                            break;
                        case 4:
                            sprites[i].deactivate();
                            if (sprites[i].type == 0) {
                                this.onSpriteCaught();
                            }
                            break;
                        // Coin tiles reward type-0 sprites: tile 5 gives 1 coin and, on the first
                        // level, the shop hint; tile 6 gives 5 and tile 7 gives 10, each removed
                        // from the map.
                        case 5:
                            if (sprites[i].type == 0) {
                                if (this.level == 0) {
                                    this.hintText = "\u91d1\u5e01\u53ef\u4ee5\u8d2d\u4e70\u6e38\u620f\u673a\u4f1a\u548c\u6709\u8da3\u7684\u9053\u5177\uff0c\u8bf7\u6309\uff03\u53f7\u952e\u8fdb\u5165\u9053\u5177\u5546\u5e97\u770b\u770b\u5427\uff01";
                                    this.hintLines = Resources.wrapText(this.hintText, screenWidth - 100, "#");
                                    this.hintListShown = true;
                                }

                                this.map.takeCoin(sprites[i].row, sprites[i].col);
                                ++this.coins;
                                System.out.println(new StringBuffer().append("gold=").append(this.coins).toString());
                                this.gainedOne = true;
                            }
                            break;
                        case 6:
                            if (sprites[i].type == 0) {
                                this.map.takeSilver(sprites[i].row, sprites[i].col);
                                this.coins += 5;
                                this.gainedFive = true;
                            }
                            break;
                        case 7:
                            if (sprites[i].type == 0) {
                                this.map.takeGold(sprites[i].row, sprites[i].col);
                                this.coins += 10;
                                this.gainedTen = true;
                            }
                    }

                    // Exit rows in map.exits hold 1, 2, 3 or 4 in column 0 to open the left, top,
                    // right or bottom edge; a type-0 sprite on that edge moving outward is removed
                    // and counted as a loss.
                    if (this.map.exits != null && sprites[i].active && sprites[i].dir >= 0) {
                        boolean leftMap = false;
                        switch(sprites[i].dir) {
                            case 4:
                                if (sprites[i].row == this.map.rows - 1 && containsTile(this.map.exits, (byte)4, (byte)0)) {
                                    leftMap = true;
                                }
                                break;
                            case 5:
                                if (sprites[i].row == 0 && containsTile(this.map.exits, (byte)2, (byte)0)) {
                                    leftMap = true;
                                }
                                break;
                            case 6:
                                if (sprites[i].col == 0 && containsTile(this.map.exits, (byte)1, (byte)0)) {
                                    leftMap = true;
                                }
                                break;
                            case 7:
                                if (sprites[i].col == this.map.cols - 1 && containsTile(this.map.exits, (byte)3, (byte)0)) {
                                    leftMap = true;
                                }
                        }

                        if (leftMap && sprites[i].type == 0) {
                            sprites[i].deactivate();
                            this.onSpriteCaught();
                        }
                    }

                    // The same pair test as in updateSprites removes type-0 sprites touching
                    // type-1 or type-9 sprites within 3 px.
                    for(byte j = 0; j < sprites.length; ++j) {
                        if (sprites[j].active && i != j && (sprites[j].type == 1 && sprites[i].type == 0 || sprites[i].type == 1 && sprites[j].type == 0 || sprites[i].type == 9 && sprites[j].type == 0 || sprites[i].type == 0 && sprites[j].type == 9) && Math.abs(sprites[j].x - sprites[i].x) <= 3 && Math.abs(sprites[j].y - sprites[i].y) <= 3) {
                            if (sprites[i].type == 0) {
                                sprites[i].deactivate();
                            }

                            if (sprites[j].type == 0) {
                                sprites[j].deactivate();
                            }

                            this.onSpriteCaught();
                        }
                    }

                    // On reaching an anchor the sprite either steps into the next cell (row or col
                    // changes and moves counts up) or stops facing the same way. It stops when an
                    // edge, a wall or isBlocked blocks it.
                    if (sprites[i].active && sprites[i].dir >= 0) {
                        switch(sprites[i].dir) {
                            case 4:
                                // The edge test comes first so the wall lookups never index past
                                // the grid, using the same wall codes as updateSprites.
                                if (sprites[i].row == this.map.rows - 1 || Math.abs(this.map.walls[sprites[i].row][sprites[i].col]) == 4 || Math.abs(this.map.walls[sprites[i].row + 1][sprites[i].col]) == 2) {
                                    sprites[i].setDir((byte)0);
                                    sprites[i].animStep = 0;
                                } else if (isBlocked(this.sprites, sprites[i].x, sprites[i].y + this.map.cellHeight, i, sprites[i].row + 1, sprites[i].col)) {
                                    sprites[i].setDir((byte)0);
                                    sprites[i].animStep = 0;
                                } else {
                                    ++sprites[i].row;
                                    ++sprites[i].moves;
                                }
                                break;
                            case 5:
                                if (sprites[i].row == 0 || Math.abs(this.map.walls[sprites[i].row][sprites[i].col]) == 2 || Math.abs(this.map.walls[sprites[i].row - 1][sprites[i].col]) == 4) {
                                    sprites[i].setDir((byte)1);
                                    sprites[i].animStep = 0;
                                } else if (isBlocked(this.sprites, sprites[i].x, sprites[i].y - this.map.cellHeight, i, sprites[i].row - 1, sprites[i].col)) {
                                    sprites[i].setDir((byte)1);
                                    sprites[i].animStep = 0;
                                } else {
                                    --sprites[i].row;
                                    ++sprites[i].moves;
                                }
                                break;
                            case 6:
                                if (sprites[i].col == 0 || Math.abs(this.map.walls[sprites[i].row][sprites[i].col]) == 1 || Math.abs(this.map.walls[sprites[i].row][sprites[i].col - 1]) == 3) {
                                    sprites[i].setDir((byte)2);
                                    sprites[i].animStep = 0;
                                } else if (isBlocked(this.sprites, sprites[i].x - this.map.cellWidth, sprites[i].y, i, sprites[i].row, sprites[i].col - 1)) {
                                    sprites[i].setDir((byte)2);
                                    sprites[i].animStep = 0;
                                } else {
                                    --sprites[i].col;
                                    ++sprites[i].moves;
                                }
                                break;
                            case 7:
                                if (sprites[i].col == this.map.cols - 1 || Math.abs(this.map.walls[sprites[i].row][sprites[i].col]) == 3 || Math.abs(this.map.walls[sprites[i].row][sprites[i].col + 1]) == 1) {
                                    sprites[i].setDir((byte)3);
                                    sprites[i].animStep = 0;
                                } else if (isBlocked(this.sprites, sprites[i].x + this.map.cellWidth, sprites[i].y, i, sprites[i].row, sprites[i].col + 1)) {
                                    sprites[i].setDir((byte)3);
                                    sprites[i].animStep = 0;
                                } else {
                                    ++sprites[i].col;
                                    ++sprites[i].moves;
                                }
                        }
                    }
                }
            }

        }
    }

    /**
     * Counts a lost type-0 sprite and fails the level when all are gone.
     */
    private void onSpriteCaught() {
        // Losses and goal arrivals share collectedCount, so the level fails when the last type-0
        // sprite is accounted for by a loss.
        ++this.collectedCount;
        if (this.collectedCount >= this.goalCount) {
            this.failed = true;
            if (musicOn) {
                this.playEndMusic(false);
                music.play(false);
            }
        }

    }

    /**
     * Returns true when the target cell is blocked for the given sprite, following chains of moving sprites.
     */
    private boolean isBlocked(Sprite[] list, int x, int y, byte self, int row, int col) {
        // False means the target cell is free. A null list counts as free.
        if (list == null) {
            return false;
        } else {
            boolean blocked = false;
            int cellState = 0;

            for(byte other = 0; other < list.length; ++other) {
                // A type-9 sprite and a type-0 sprite meeting exactly at the target position and
                // cell count as a catch here.
                if (list[other].active && other != self && list[other].row == row && list[other].col == col && list[other].x == x && list[other].y == y && (list[other].type == 9 && list[self].type == 0 || list[other].type == 0 && list[self].type == 9)) {
                    if (list[other].type == 0) {
                        list[other].deactivate();
                    }

                    if (list[self].type == 0) {
                        list[self].deactivate();
                    }

                    this.onSpriteCaught();
                }

                // Any other active sprite in the target cell, or at the target pixel position, is
                // checked for whether it blocks.
                if (list[other].active && other != self && (list[other].row == row && list[other].col == col || list[other].x == x && list[other].y == y)) {
                    // A type-0 and type-1 pair never blocks, and when the moving sprite's kind is
                    // 4, 5 or 6 the answer is free at once.
                    if (list[other].type == 0 && list[self].type == 1 || list[other].type == 1 && list[self].type == 0) {
                        if (list[self].kind == 6 || list[self].kind == 5 || list[self].kind == 4) {
                            return false;
                        }

                        blocked = false;
                    } else if (list[other].type == 2 && list[self].type == 9 || list[other].type == 9 && list[self].type == 2 || list[other].type == 10 && list[self].type == 0 || list[other].type == 0 && list[self].type == 10) {
                        blocked = true;
                    } else if (list[self].type != 9 && list[other].type != 9 && list[other].dir < 4 || (cellState = this.checkCell(list[self], row, col)) < 4) {
                        if (cellState == -91 && list[self].moves == 0) {
                            blocked = false;
                        } else {
                            blocked = true;
                        }
                    }

                    if (blocked) {
                        return blocked;
                    }

                    // If the other sprite is moving and not blocking, the check follows it one
                    // cell in its direction, so a line of sprites moving the same way can advance
                    // together, while one stopped at a wall blocks everything behind it.
                    switch(this.sprites[other].dir) {
                        case 4:
                            if (row < this.map.rows - 1) {
                                blocked = this.isBlocked(list, x, y + this.map.cellHeight, other, row + 1, col);
                            }
                            break;
                        case 5:
                            if (row > 0) {
                                blocked = this.isBlocked(list, x, y - this.map.cellHeight, other, row - 1, col);
                            }
                            break;
                        case 6:
                            if (col > 0) {
                                blocked = this.isBlocked(list, x - this.map.cellWidth, y, other, row, col - 1);
                            }
                            break;
                        case 7:
                            if (col < this.map.cols - 1) {
                                blocked = this.isBlocked(list, x + this.map.cellWidth, y, other, row, col + 1);
                            }
                    }
                }
            }

            return blocked;
        }
    }

    /**
     * Returns a negative code when the sprite cannot leave the cell in its direction
     * or the cell is a turn tile, otherwise the sprite's direction.
     */
    private int checkCell(Sprite sprite, int row, int col) {
        // Directions 4 to 7 are down, up, left and right, matching how the movers change y and x.
        // Each blocked case returns its own negative code; all are below 4, which isBlocked reads as
        // blocked.
        switch(sprite.dir) {
            case 4:
                if (row == this.map.rows - 1 || Math.abs(this.map.walls[row][col]) == 4 || Math.abs(this.map.walls[row + 1][col]) == 2) {
                    return -61;
                }
                break;
            case 5:
                if (row == 0 || Math.abs(this.map.walls[row][col]) == 2 || Math.abs(this.map.walls[row - 1][col]) == 4) {
                    return -51;
                }
                break;
            case 6:
                if (col == 0 || Math.abs(this.map.walls[row][col]) == 1 || Math.abs(this.map.walls[row][col - 1]) == 3) {
                    return -31;
                }
                break;
            case 7:
                if (col == this.map.cols - 1 || Math.abs(this.map.walls[row][col]) == 3 || Math.abs(this.map.walls[row][col + 1]) == 1) {
                    return -41;
                }
                break;
            default:
                break;
        }

        // Turn tiles are checked after the walls and return their own code, which isBlocked treats
        // as free only before the sprite's first step.
        if (this.map.tiles[row][col] == 2) {
            return -91;
        }

        // A stopped sprite returns 0 to 3 or -1, which is also below 4 and so is treated as
        // blocked by isBlocked.
        return sprite.dir;
    }

    /**
     * Returns true when any row has the given value in the given column.
     */
    private static boolean containsTile(byte[][] rows, byte value, byte column) {
        // Scans the given column of every row; a null table counts as not found.
        if (rows == null) {
            return false;
        } else {
            for(byte i = 0; i < rows.length; ++i) {
                if (rows[i][column] == value) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * frameDelay as an int, the time drawLogo adds for each painted frame.
     */
    private int getDelay() {
        return (int)this.frameDelay;
    }

    /**
     * Records pressed keys.
     */
    public final void keyPressed(int keyCode) {
        // Only presses are recorded, so a held key counts once until consumed, and unmapped codes
        // become -1, which setKey drops.
        setKey(this.keyStates, mapKeyCode(keyCode), true);
    }

    /**
     * Ignores released key events.
     */
    public final void keyReleased(int keyCode) {
    }

    /**
     * Negative ids are ignored; ids 0 to 19 index the 20-slot keyStates array.
     */
    private static void setKey(boolean[] states, byte key, boolean pressed) {
        if (key < 0) {
            return;
        }

        states[key] = pressed;
    }

    /**
     * Returns and clears the pressed flag of a key.
     */
    private boolean consumeKey(int key) {
        if (key < 0) {
            return false;
        }

        boolean pressed = this.keyStates[key];
        this.keyStates[key] = false;
        return pressed;
    }

    /**
     * Fire is key id 0 or 1 (device codes -6 and -5); when 0 is pressed, 1 is not checked and
     * stays pending.
     */
    private boolean consumeFire() {
        if (!this.consumeKey(0) && !this.consumeKey(1)) {
            return false;
        }

        return true;
    }

    /**
     * Maps device key codes to internal key ids.
     */
    private static byte mapKeyCode(int keyCode) {
        // The negative device codes map to ids used throughout: -1 and -2 to 16 and 15 (directions
        // 5 and 4), -3 and -4 to 18 and 17 (6 and 7), -5 and -6 to 1 and 0, -7 to 2 and -8 to 19.
        // Number keys 0 to 9 map to ids 3 to 12, pound to 13 and star to 14.
        switch(keyCode) {
            case -8:
                return 19;
            case -7:
                return 2;
            case -6:
                return 0;
            case -5:
                return 1;
            case -4:
                return 17;
            case -3:
                return 18;
            case -2:
                return 15;
            case -1:
                return 16;
            case KEY_POUND:
                return 13;
            case KEY_STAR:
                return 14;
            case KEY_NUM0:
                return 3;
            case KEY_NUM1:
                return 4;
            case KEY_NUM2:
                return 5;
            case KEY_NUM3:
                return 6;
            case KEY_NUM4:
                return 7;
            case KEY_NUM5:
                return 8;
            case KEY_NUM6:
                return 9;
            case KEY_NUM7:
                return 10;
            case KEY_NUM8:
                return 11;
            case KEY_NUM9:
                return 12;
            default:
                return -1;
        }
    }
}
