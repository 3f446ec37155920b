/*
 * Holds the game's shared state in static fields and runs a small state machine: logo (0), loading
 * (1) and gameplay (5). enterScene records the target state, works out how many load steps it
 * needs and switches to state 1. update() then runs one load step per call through
 * setLoadingState, which enters the target state when the steps run out. In state 5, render draws
 * the scene, spawns enemies on a timer through trySpawn, shouldSpawn and buildEnemyData, rolls random
 * events and draws hint overlays, and handleLevelAdvance moves to the next stage. Progress is kept
 * as four ints in record 12 of a RecordStore, which initRecordStore seeds with empty records.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Mixes static shared state with a few instance fields (logo images, spawn timers, endingStarted,
 * spawnData). The constructor stores the view in the static game field, and the static methods use
 * that field, so one instance must be built before they are called.
 */
public class GameState {
    /**
     * Starts at -1 so the first enterScene(0) sees a different previous state and clears the image
     * slots.
     */
    public static byte currentState   = -1;

    public  static GameView game;
    public static Graphics graphics;

    public static byte level;
    public static byte maxLevel;

    /**
     * Both are written by enterScene. targetState is the state that setLoadingState enters once
     * every load step has run.
     */
    public static int previousState = -2;
    public static int targetState = -1;

    /**
     * resourceCount is the number of view load steps. resourceTotal adds the entity steps from
     * addEntitySteps(). For example, entering 5 from state 1 gives 10 plus 5, which is 15.
     */
    public static int resourceCount;
    public static int resourceTotal;

    /**
     * Rises by one on each update() in state 1, and setState sets it back to 0.
     */
    public static int loadingProgress;
    public static int resourceOffset;

    /**
     * Counts update() calls since the last setState.
     */
    public static int counter;

    /**
     * releaseImages empties all 20 slots on every scene change.
     */
    public static Image[] images = new Image[20];
    public static short[] spriteX = new short[20];
    public static short[] spriteY = new short[20];

    /**
     * Only the row lengths are read here. The length of row n is the number of view load steps for
     * state n, so states 1 and 5 have 9 and 10 steps and the others have none.
     */
    public static final String[][] loadSteps = {
            {},
            {"1", "2", "3", "4", "5", "6", "7", "8", "9"},
            {},
            {},
            {},
            {"l1", "l2", "l3", "l4", "l5", "l6", "l7", "8", "", ""}
    };

    /**
     * In state 0, drawLogo advances to the next logo once more than 2000 ms have passed since
     * logoChangeTime.
     */
    public static long logoChangeTime;
    public static int logoCount;

    /**
     * Set to false the first time gameplay state 5 is entered.
     */
    public static boolean firstInGame = true;

    public static byte loadingSeqNum  = 0;

    /**
     * Four logo images, loaded on the first drawLogo call. loadIndex selects the one on screen.
     */
    public Image[] loadedImages = null;
    public int loadIndex = 0;

    /**
     * resetClick sets both back to -1 on every state change.
     */
    public static int pendingX = -1;
    public static int pendingY = -1;

    public static String[] buttonLabels = { "\u786e\u5b9a", "\u8fd4\u56de", "\u6682\u505c", "\u8df3\u8fc7", "\u53d6\u6d88" };

    private static final byte[] indexSequence = { 0, 1, 2, 3, 4, 5, -1 };

    /**
     * drawRows uses one of these as currentFrames and passes each byte to GameView.getText. The
     * highlight bar is drawn only for frameSetA or frameSetB.
     */
    public static final byte[] frameSetA = { 6, 28, 2, 5, -1 };

    public static final byte[] frameSetB = { 6, 29, 28, 2, 5, -1 };

    public static final byte[] frameSetC = { 40, 41, 2 };

    public static final byte[] frameSetD = { 30, 31, 32, 1 };

    public static final byte[] frameSetE = { 50, 7, 0 };

    /**
     * initSmallWH derives these from the small font height. A 12 px font gives smallW 14 and
     * smallH 7. smallW is also the height of the highlight bar.
     */
    public static int smallW;
    public static int smallH;
    /**
     * drawRows and clampScroll use the scroll fields below. rowY holds the y position of up to 14
     * rows.
     */
    public static int scrollPos;
    public static int scrollMax;
    public static byte[] currentFrames;
    public static int barTop;
    public static int[] rowY = new int[14];
    public static boolean paused;
    public static int downH_W;
    public static int visibleRows;
    public static int barLength;
    public static int barHeight;
    public static int firstVisible;

    /**
     * flushPendingSound plays pendingSoundId and pendingSoundLoops when bit 2 of pendingSoundFlags is set, and clears pendingSoundFlags on every
     * update.
     */
    private static int pendingSoundFlags;
    private static int pendingSoundId;
    private static int pendingSoundLoops;

    public static String[] recordNames = new String[3];
    public static byte[] recordFlags = new byte[3];
    /**
     * setLevelAndLoad reads a record only while this is true.
     */
    public static boolean storeOpen;

    public boolean endingStarted = false; // 标记是否已经触发结束逻辑
    public static boolean  gameOver  = false;
    public boolean enemyF = false;
    public static boolean warningShown = false;
    /**
     * Counts frames while a hint is due. The hint is drawn once the count passes its threshold.
     */
    public static int  hintTimer = 0;
    /**
     * One flag per hint. Index 0 gates tipStrings[0], and checkWarning uses indexes 1 to 5 for the
     * event hints. update() clears all of them when startMode is 1 and sets all of them when startMode is 2.
     */
    public static boolean[] unlocked = new boolean[7];
    /**
     * Read by update() only while level is 3: 1 restarts play and 2 resumes from saveData. Both
     * branches set it back to 0.
     */
    public static int startMode = 0;
    public static int scoreG = 0;
    public static int scoreI = 0;
    public static boolean remoteDraw = false;
    public static boolean scoreA = false;
    public static int carStartX = 0;
    public static boolean soundOn      = false;
    public static boolean extraFlag = false;

    /**
     * shouldSpawn compares the time since lastSpawnTime with the interval for the current stage.
     */
    public long lastSpawnTime = System.currentTimeMillis();
    public long elapsedSinceSpawn = 0L;

    public static byte phase  = 0;

    /**
     * Counts spawns since the last event roll. checkEvent rolls an event and resets it once it
     * passes 60.
     */
    public int spawnsSinceEvent   = 0;
    public static int stageSpawns    = 0;

    /**
     * When false, buildEnemyData leaves vx, vy and ay at 0, so enemies spawn without motion.
     */
    public static boolean randomMotion = true;
    /**
     * While true, shouldSpawn blocks spawning, and handleLevelAdvance acts on it.
     */
    public static boolean advanceLevel = false;

    /**
     * The last spawn's parameters: [1] x, [2] y, [3] vx, [4] vy, [5] ay. trySpawn copies them onto the
     * actor.
     */
    public int[] spawnData = new int[6];

    /**
     * Spawn interval in milliseconds, indexed by levelIndex, so levelIndex must stay within 0..11.
     */
    public static int[] spawnIntervals = {500, 500, 500, 400, 400, 400, 300, 300, 300, 300, 300, 300};
    public static int[] targetScores = {30, 50, 100, 200, 50, 100, 200, 300, 50, 100, 200, 300};
    /**
     * Event slot filled by rollEvent: [0] event kind 0..4, [1] x, [2] y (starts at -20), [3]
     * nonzero while an event is active, [4] set to 6.
     */
    public static int[] eventSlot = new int[5];

    public static boolean lockedFlag    = false;
    /**
     * Written as record 12 in this order: [0] levelIndex, [1] drawScore, [2] kept as read, [3]
     * life. The initial 11 in [0] is the stage used before any save is read.
     */
    public static int[] saveData    = {11, 0, 0, 0};
    public static boolean hideMessages = false;

    /**
     * showPauseMenu sets this to 11 and hidePauseMenu sets it to 100. In level 3, a value of 12
     * makes render show tipStrings[7].
     */
    public static int screenMode = 1;
    /**
     * Stage index from 0 to 11, four stages per level, so level is levelIndex / 4. For example, 6
     * gives level 1.
     */
    public static int levelIndex = 0;
    public static int carIndex = 0;
    public static int eventFrame = 0;
    public static int re = 0;

    public static boolean finishedFlag  = false;
    public static long timerMark  = 0L;
    public static boolean movementFrozen = false;
    /**
     * thrownCount counts spawns, hitCount is subtracted from it, and drawScore is the displayed
     * result kept by updateScoreDisplay.
     */
    public static int thrownCount = 0;
    public static int drawScore    = 0;
    public static int hitCount   = 0;
    public static boolean frozenBeforePause = false;
    public static int extraCount = 0;
    public static int extraValue = 0;
    public static boolean armourOn        = false;
    public static boolean magnetOn        = false;
    public static byte subMode = 0;
    public static boolean showHints = true;
    public static int life = 3;
    /**
     * Frames left in the red-frame flash. render decrements it once per frame.
     */
    public static int  flashFrames = 0;

    /**
     * Menu cursors: main menu item, page, stage slot on the page, settings row and game-over choice.
     */
    public static int mainCursor = 0;
    public static int pageCursor = 0;
    public static int slotCursor = 0;
    public static int toggleIndex = 0;
    public static boolean canAdvance = false;
    public static boolean flagLeft = false;
    public static boolean flagRight = false;
    /**
     * Set when the last life is lost. GameView.paint then opens the game-over screen.
     */
    public static boolean pendingStart = false;
    public static boolean savedVibration = false;
    public static boolean catchFlag = false;
    public static boolean facingLeft = false;
    public static int pushSpeed = 0;
    public static int hintX = 0;
    public static int hintY = 0;
    public static int pickupId = 0;
    public static int variant = 0;

    /**
     * render reads index 0 and index 7, and checkWarning reads indexes 1 to 5.
     */
    public static String[] tipStrings = {
        " \u6309\u5de6\u53f3\u65b9\u5411\u952e\u63a7\u5236\u4e3b\u89d2\u79fb\u52a8\uff0c\u8eb2\u907f\u5404\u79cd\u51f6\u5668\u7684\u88ad\u51fb\uff0c\u575a\u6301\u5230\u5173\u5361\u8981\u6c42\u7684\u8eb2\u907f\u6570\u5373\u8fc7\u5173\u3002",
        " \u8840\u836f\uff1a\u6ce8\u610f\uff0c\u8840\u836f\u5373\u5c06\u51fa\u73b0\uff0c\u5403\u4e0b\u540e\u751f\u547d\u503c + 3\u3002",
        " \u65e0\u654c\u76d4\u7532\uff1a\u6ce8\u610f\uff0c\u65e0\u654c\u76d4\u7532\u5373\u5c06\u51fa\u73b0\uff0c\u5403\u4e0b\u540e\u8fdb\u5165\u65e0\u654c\u72b6\u6001\uff0c\u53cd\u5f39\u6240\u6709\u5200\uff0c\u6301\u7eed 10\u79d2\u3002",
        " \u52a0\u901f\u9053\u6807\uff1a\u6ce8\u610f\uff0c\u52a0\u901f\u9053\u6807\u5373\u5c06\u51fa\u73b0\uff0c\u5403\u4e0b\u540e\u4e3b\u89d2\u79fb\u52a8\u901f\u5ea6\u63d0\u9ad8 70%\uff0c\u6301\u7eed 10\u79d2\u3002",
        " \u51cf\u901f\u65f6\u949f\uff1a\u6ce8\u610f\uff0c\u51cf\u901f\u65f6\u949f\u5373\u5c06\u51fa\u73b0\uff0c\u5403\u4e0b\u540e\u65f6\u95f4\u53d8\u6162\uff0c\u6301\u7eed 10\u79d2\u3002",
        " \u5f3a\u529b\u78c1\u77f3\uff1a\u6ce8\u610f\uff0c\u5f3a\u529b\u78c1\u77f3\u5373\u5c06\u51fa\u73b0\uff0c\u5403\u4e0b\u540e\u5168\u5c4f\u5e55\u7684\u51f6\u5668\u5c06\u88ab\u78c1\u77f3\u5438\u5f15\uff0c\u6301\u7eed 10\u79d2\u3002",
        " \u8981\u5c0f\u5fc3\u5929\u4e0a\u7684\u4e4c\u4e91\u3002",
        " \u5f00\u59cb\u65b0\u6e38\u620f\u5c06\u4f1a\u5220\u9664\u5b58\u6863\uff0c\u662f\u5426\u7ee7\u7eed\uff1f"
    };

    /**
     * Pairs of bounds for GameView.randomSigned: [0] and [1] for vx, [2] and [3] for vy when ay is
     * 1, [4] and [5] for vy when ay is 2.
     */
    public byte[] speedBounds = {7, 12, 20, 30, 25, 35};

    /**
     * Seeds the record store before anything reads it, then starts loading toward logo state 0.
     */
    public GameState(GameView ui) {
        game = ui;
        initRecordStore();
        enterScene(0);
    }

    /**
     * A level outside 0..maxLevel-1 is logged and ignored, after the HUD images are already
     * released. A valid level is stored, its record is read and gameplay reloads through the
     * loading state.
     */
    public static void loadGamePlay(int lv) {
        GameView.releaseHudImages();
        if (lv < 0 || lv >= maxLevel) {
            GameView.logMessage(new StringBuffer().append("GamePlay changeLevel() ").append(lv).append(" ,size: ").append(maxLevel).toString());
            return;
        }
        setLevelAndLoad(lv);
        enterScene(5);
    }

    /**
     * Runs each time state 5 is entered through setState.
     */
    private static void startGameplay() {
        game.spawnSceneActors();
        if (!firstInGame) return;
        firstInGame = false;
    }

    public static void initSmallWH()
    {
        smallW = GameView.smallFontHeight + 2;
        smallH = smallW >> 1;
    }

    public static void layout()
    {
        // Two thirds of the screen height. For example, 320 gives 213.
        downH_W = GameView.screenHeight * 2 / 3;
    }

    /**
     * curFram is the loading step minus resourceCount. Steps 0 to 3 map to the cases below, and
     * step 4 or later does nothing. An exception is logged and loading goes on with the next step.
     */
    public void loadEntity(int lv, int curFram) {
        try {
            switch(curFram) {
            case 0:
                pauseThread(300);
                break;
            case 1:
                game.updateStateMasks(lv);
                pauseThread(300);
                break;
            case 2:
                game.loadLevel(lv);
                break;
            case 3:
                game.loadScene(lv);
                break;
            }
        } catch (Exception _e) {
            GameView.logMessage(new StringBuffer().append("GamePlay loadSceneResource error!  frame: ").append(curFram).toString());
            _e.printStackTrace();
        }
    }

    /**
     * Only acts in gameplay when not already paused. Opening the pause menu also saves progress,
     * and the sound is then stopped.
     */
    public static void pauseGame() {
        if (currentState == 5 && !GameView.paused) {
            showPauseMenu();
            releaseResources();
        }
    }

    /**
     * Clears the score counters, the score event state, a hint freeze left open in the stage before
     * and Actor.lastTriggerTick, so the next level starts from zero.
     */
    public static void resetScoreState()
    {
        warningShown = false;
        thrownCount = 0;
        drawScore = 0;
        hitCount = 0;
        eventSlot[4] = 0;
        scoreG = 0;
        scoreI = 0;
        phase = 0;
        Actor.lastTriggerTick = 0;
    }

    /**
     * Clears the event flags and the score counters, but leaves eventSlot[0..2] as they are.
     */
    public static void resetEventFlags() {
        magnetOn = false;
        movementFrozen = false;
        armourOn = false;
        frozenBeforePause = false;
        eventSlot[3] = 0;
        drawScore = 0;
        thrownCount = 0;
        hitCount = 0;
    }

    /**
     * Holding key 64 freezes the actors for that frame.
     */
    public void updateScene() {
        if (paused) {
            return;
        }
        switch (currentState) {
        case 5:
            if (GameView.isPressed(64)) {
                return;
            }
            Actor.steerPlayer();
            break;
        }
    }

    /**
     * Each state change clears the counters, closes the pause menu, drops any pending click and
     * held keys, and turns input back on before the state's own setup runs.
     */
    public static void setState(int state) {
        currentState = (byte)state;
        counter = 0;
        loadingProgress = 0;
        hidePauseMenu();
        resetClick();
        GameView.clearKeys();
        GameView.inputEnabled = true;
        paused = false;
        switch(state) {
        case 0:
            logoChangeTime = System.currentTimeMillis();
            game.updateScreenSize();
            break;
        case 5:
            startGameplay();
            break;
        }
    }

    /**
     * Counts must be worked out after previousState is recorded, because viewStepCount compares against
     * it. Re-entering 5 from 5 is not possible here, because setState(1) runs first. So a level
     * advance reaches this with previousState 1, which gives 10 view steps plus 5 entity steps.
     */
    public static void enterScene(int state) {
        previousState = currentState;
        targetState = state;
        if (previousState != state) {
            releaseImages(previousState);
            SoundPlayer.resumePosition = -1;
        }
        if (previousState == 2 || previousState == 5) {
            GameView.resetState();
        }
        resourceCount = viewStepCount(state);
        resourceTotal = addEntitySteps(state, resourceCount);
        setState(1);
        paused = false;
        resetClick();
    }

    /**
     * Returns the loadSteps row length for the state, or 0 for an out-of-range state or a state equal
     * to previousState.
     */
    private static int viewStepCount(int state) {
        if (state < 0 || state >= loadSteps.length)
            return 0;
        int length = loadSteps[state].length;
        if (state == previousState)
        {
            length = 0;
        }
        return length;
    }

    /**
     * Also sets resourceOffset as a side effect. States 2 and 5 get 5 extra entity steps.
     */
    private static int addEntitySteps(int state, int count) {
        resourceOffset = 0;
        if (state == 5 || state == 2) {
            resourceOffset = 5;
        }
        count += resourceOffset;
        return count;
    }

    private void drawLoading() {
        if (gameOver) return;
        if (resourceTotal <= 0) return;
        GameView.fillScreen(graphics, 0);
        // The bar is three quarters of the screen width, centred, and 15 px above the bottom. For
        // example, a 240 px width gives a 180 px bar at x 30.
        int boxSize = GameView.screenWidth * 3 >> 2;
        int boxX = GameView.screenWidth - boxSize >> 1;
        int boxY = GameView.screenHeight - 10 - 5;
        GameView.drawProgressBar(graphics, loadingProgress, resourceTotal, boxX, boxY, boxSize, 5, true);
    }

    /**
     * Runs one step per update. Steps below resourceCount go to runLoadStep unless the level is
     * already loaded, and the rest go to loadEntity. When progress reaches the total, the target
     * state is entered. setState sets progress to 0 and the increment below then makes it 1.
     */
    private void setLoadingState() {
        if (loadingProgress < resourceCount) {
            if (!game.levelLoaded) {
                game.runLoadStep(loadingProgress);
            }
        } else if (resourceCount < resourceTotal) {
            loadEntity(level, loadingProgress - resourceCount);
        }
        if (loadingProgress >= resourceTotal) {
            GameView.loadSplashImages();
            setState(targetState);
        }
        loadingProgress++;
    }

    /**
     * Every state takes the default branch. It empties all 20 slots, then garbage collects and
     * sleeps for 500 ms.
     */
    private static void releaseImages(int targetState) {
        switch (targetState) {
            default:
                for (int i = 0; i < 20; i++) {
                    images[i] = null;
                }
                pauseThread(500);
                break;
        }
    }

    private void drawLogo() {
        // In state 0, resourceCount is 0, so the inner test always holds and each 2 s interval
        // moves to the next logo. After the fourth logo, level 3 is set and gameplay is loaded.
        // The frame that advances draws nothing.
        if (System.currentTimeMillis() - logoChangeTime > 2000L) {
            if (logoCount >= resourceCount - 1) {
                loadIndex++;
                if (loadIndex == loadedImages.length) {
                    setLevelAndLoad(3);
                    enterScene(5);
                } else {
                    logoChangeTime = System.currentTimeMillis();
                }
                return;
            } else {
                logoChangeTime = System.currentTimeMillis();
                logoCount++;
            }
        }
        // The first call only loads the images, and drawing starts on the next call.
        if (loadedImages == null) {
            try {
                loadedImages = new Image[4];
                for (int i = 0; i < loadedImages.length; i++) {
                    loadedImages[i] = Image.createImage(new StringBuffer().append("/logo").append(i).append(".png").toString());
                }
            } catch (IOException _ex) {
                System.out.println("加载logo出错 ！！！");
                _ex.printStackTrace();
            }
        } else {
            clipScreen(graphics);
            // Logos 0 and 2 are drawn on white, logo 1 on black and the rest on the third colour,
            // each centred.
            if (loadIndex == 0 || loadIndex == 2) {
                graphics.setColor(0xFFFFFF);
            } else if (loadIndex == 1) {
                graphics.setColor(0x000000);
            } else {
                graphics.setColor(0x700A31);
            }
            graphics.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
            graphics.drawImage(loadedImages[loadIndex], GameView.screenWidth - loadedImages[loadIndex].getWidth() >> 1, GameView.screenHeight - loadedImages[loadIndex].getHeight() >> 1, 0);
        }
    }

    public void render() {
        switch (currentState) {
            case 0:
                drawLogo();
                break;
            case 1:
                // Loading toward the logo state shows a plain white screen instead of a progress
                // bar.
                if (targetState == 0) {
                    GameView.fillScreen(graphics, 0xFFFFFF);
                } else {
                    drawLoading();
                }
                break;
            case 5:
                // The order matters: the score is updated, the background drawn, a spawn tried and
                // an event checked before the camera and scene draw, so overlays drawn later sit
                // on top.
                updateScoreDisplay();
                GameView.clearFrame();
                trySpawn();
                checkEvent();
                game.camera.render(graphics);
                game.drawScene();
                if (level == 3 && screenMode == 12) {
                    drawMessage(tipStrings[7], 5, (GameView.screenHeight >> 1) - 30, 0);
                }
                // The first hint waits until hintTimer passes 2, so it shows from the third frame.
                // Setting warningShown then stops trySpawn and checkEvent.
                if (!unlocked[0] && level != 3) {
                    hintTimer++;
                    if (hintTimer > 2) {
                        drawMessage(tipStrings[0], 5, GameView.screenHeight >> -29, 0);
                        warningShown = true;
                    }
                } else if (eventSlot[3] != 0) {
                    switch (eventSlot[0]) {
                        case 0:
                            checkWarning(1, 4);
                            break;
                        case 1:
                            checkWarning(2, 4);
                            break;
                        case 2:
                            checkWarning(3, 4);
                            break;
                        case 3:
                            checkWarning(4, 4);
                            break;
                        case 4:
                            checkWarning(5, 4);
                            break;
                    }
                }
                graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                if (flashFrames > 0) {
                    // Shows a flash image on even counts only, cycling GameView.redFrameIndex through
                    // 0..3.
                    if (flashFrames % 2 == 0) {
                            GameView.redFrameIndex++;
                            if (GameView.redFrameIndex > 3)
                                GameView.redFrameIndex = 0;
                            graphics.drawImage(GameView.redFrameImages[GameView.redFrameIndex], 0, 0, 20);
                    }
                    flashFrames--;
                }
                if (gameOver) {
                    if (GameView.passMessageImage == null) {
                        GameView.passMessageImage = GameView.loadNamedImage("passmal");
                    }
                    GameView.drawImagePair(GameView.speakImage, GameView.passMessageImage, (GameView.screenWidth - GameView.speakImage.getWidth() >> 2) + 20, GameView.screenHeight - GameView.speakImage.getHeight() >> 2, 0);
                }
                if (level != 3 && GameView.paused && screenMode == 11) {
                    graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                    if (GameView.pauseLogoImage == null) {
                        GameView.pauseLogoImage = GameView.loadNamedImage("blwel_logo");
                    }
                    graphics.drawImage(GameView.pauseLogoImage, GameView.screenWidth - GameView.pauseLogoImage.getWidth() >> 1, GameView.screenHeight >> 3, 20);
                }
                // Runs last so the frame is fully drawn before a level change starts.
                handleLevelAdvance();
                break;
        }
        // The row menu is drawn over any state while paused.
        if (paused) {
            drawRows();
        }
    }

    private void updateScoreDisplay() {
        // The shown score is spawns minus hitCount, but it never drops below its previous value or
        // below 0. For example, 10 - 3 shows 7, and if hitCount then rises to 5 it still shows 7.
        int previousScore = drawScore;
        drawScore = thrownCount - hitCount;
        if (drawScore < previousScore) {
            drawScore = previousScore;
        }
        if (drawScore < 0) {
            drawScore = 0;
        }
        // While soundOn is set, track 0 is restarted looping whenever SoundPlayer's current state
        // isn't Player.STARTED.
        if (soundOn) {
            if (SoundPlayer.getCurrentState() != Player.STARTED)
                SoundPlayer.play(0, -1);
        } else {
            SoundPlayer.stopCurrent();
        }
    }

    /**
     * The record number is level - 2 (level 3 maps to record 1). readRecord fills saveData only
     * for record 12.
     */
    public static void setLevelAndLoad(int lv) {
        level = (byte)lv;
        if (storeOpen) {
            readRecord(mapLevelToRecord(level));
        }
    }

    public static void clipScreen(Graphics g) {
        g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
    }

    /**
     * Each time the pause menu opens, levelIndex, the shown score and life are saved into record
     * 12.
     */
    public static void showPauseMenu() {
        if (GameView.paused) return;
        GameView.paused = true;
        screenMode = 11;
        GameView.menuCursor = 0;
        saveData[0] = levelIndex;
        saveData[1] = drawScore;
        saveData[3] = life;
        writeRecord(12);
    }
    
    public static void hidePauseMenu() {
        if (!GameView.paused) return;
        GameView.paused = false;
        screenMode = 100;
    }

    public void update() {
        // Pending sound is flushed before the state logic runs, on every update.
        flushPendingSound();
        switch (currentState) {
        case 1:
            setLoadingState();
            break;
        case 5:
            game.spawnSceneActors();
            // While level is 3, startMode chooses the next step. 1 starts fresh at stage levelIndex / 4
            // with all hints locked. 2 resumes the saved stage, for example saveData[0] 6 loads
            // level 1, with all hints marked as seen.
            if (level == 3) {
                if (startMode == 1) {
                    life = 3;
                    loadGamePlay((levelIndex) / 4);
                    SoundPlayer.stopCurrent();
                    startMode = 0;
                    screenMode = 100;
                    resetScoreState();
                    for(int h=0;h<unlocked.length;h++) {
                        unlocked[h]=false;
                    }
                } else if (startMode == 2) {
                    loadGamePlay((saveData[0]) / 4);
                    levelIndex = saveData[0];
                    for(int h=0;h<unlocked.length;h++) {
                        unlocked[h]=true;
                    }
                    SoundPlayer.stopCurrent();
                    startMode = 0;
                    life = 3;
                    resetScoreState();
                    screenMode = 100;
                }
            }
            break;
        }
        counter++;
    }

    public static void resetClick() {
        pendingX = -1;
        pendingY = -1;
    }

    /**
     * Returns the first visible row so that cur stays near the middle. With 5 visible and 10
     * total: cur 1 gives 0, cur 4 gives 2, cur 8 gives 5.
     */
    public static int clampScroll(int cur, int visible, int total) {
        if (visible >= total) return 0;
        if (cur - (visible >> 1) <= 0) return 0;
        if (cur + (visible >> 1) >= total) return total - visible;
        return cur - (visible >> 1);
    }

    /**
     * Fills the panel, then draws two outlines: the inner one 2 px shorter and the outer one 1 px
     * larger on each side.
     */
    private void drawPanel(int x, int y, int width, int height) {
        graphics.setColor(8593490);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(16743184);
        graphics.drawRect(x, y, width, height -2);
        graphics.drawRect(x - 1, y - 1, width + 2, height);
    }

    /**
     * currentFrames must hold at least firstVisible + visibleRows entries. The highlight and the
     * text both use rowY of the row's position on screen.
     */
    public void drawRows() {
        clipScreen(graphics);
        firstVisible = clampScroll(scrollPos, visibleRows, scrollMax);
        if (currentFrames == frameSetB || currentFrames == frameSetA) {
            int barX = GameView.screenWidth - barLength >> 1;
            drawPanel(barX, barTop - 2, barLength, barHeight);
            graphics.setColor(16743184);
            graphics.fillRect(barX, rowY[scrollPos - firstVisible] - 1 , barLength, smallW);
        }
        for (int row = firstVisible; row < firstVisible + visibleRows; row++) {
            GameView.drawOutlinedText(GameView.getText(currentFrames[row]), graphics, GameView.centerX, rowY[row - firstVisible], 16777215, 0, 17);
        }
    }

    /**
     * Garbage collects before sleeping. An interruption is logged and the wait ends early.
     */
    public static void pauseThread(int time) {
        System.gc();
        try {
            Thread.sleep(time);
        } catch (InterruptedException _ex) {
            GameView.logMessage("releasePage  sleep error");
            _ex.printStackTrace();
        }
    }

    public static void releaseResources() {
        SoundPlayer.stopCurrent();
    }

    public static void flushPendingSound() {
        if ((pendingSoundFlags & 2) != 0) {
            SoundPlayer.play(pendingSoundId, pendingSoundLoops);
        }
        pendingSoundFlags = 0;
    }

    /**
     * For example, level 3 gives 1 and level 5 gives 3.
     */
    public static int mapLevelToRecord(int lvl) {
        return lvl - 3 + 1;
    }

    /**
     * Record ids start at 1, so 13 empty records make id 12 valid for saves. A store that already
     * has 1 to 12 records gets 13 more added.
     */
    public static synchronized void initRecordStore() {
        try {
            RecordStore recordstore = RecordStore.openRecordStore("crashOfTheTit_reacord", true);
            int count = recordstore.getNumRecords();
            if (count == 0 || count < 13) {
                for (int t = 0; t < 13; t++) {
                    recordstore.addRecord(null, 0, 0);
                }
            }
            recordstore.closeRecordStore();
        } catch (Exception exception) {
            GameView.logMessage("initRecord() error");
            exception.printStackTrace();
        }
    }

    /**
     * A record of zero size counts as absent, and any failure, including a store that does not
     * exist yet, gives false.
     */
    public static synchronized boolean hasRecord(int type) {
        boolean exist = false;
        try {
            RecordStore recordstore = RecordStore.openRecordStore("crashOfTheTit_reacord", false);
            exist = recordstore.getRecordSize(type) != 0;
            recordstore.closeRecordStore();
        } catch (Exception exception) {
        }
        return exist;
    }

    /**
     * Type 12 writes four big-endian ints (16 bytes). Any other type writes an empty record.
     * Failures are only logged.
     */
    public static synchronized void writeRecord(int type) {
        try {
            RecordStore recordstore = RecordStore.openRecordStore("crashOfTheTit_reacord", true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(stream);
            switch (type) {
                case 12:
                    dos.writeInt(saveData[0]);
                    dos.writeInt(saveData[1]);
                    dos.writeInt(saveData[2]);
                    dos.writeInt(saveData[3]);
                    break;
            }
            byte[] data = stream.toByteArray();
            recordstore.setRecord(type, data, 0, data.length);
            recordstore.closeRecordStore();
            dos.flush();
            dos.close();
            stream.close();
        } catch (Exception exception) {
            GameView.logMessage(new StringBuffer().append("type: ").append(type).toString());
            GameView.logMessage(new StringBuffer().append("writeRecord has error:").append(exception).toString());
        }
    }

    /**
     * The record is checked with hasRecord before it is read. Only type 12 fills saveData, and
     * every failure is printed and swallowed.
     */
    public static synchronized boolean readRecord(int type) {
        try {
            // hasRecord closes the store, and MicroEmulator does not count nested opens, so it runs first.
            boolean exists = hasRecord(type);
            RecordStore recordstore = RecordStore.openRecordStore("crashOfTheTit_reacord", false);
            if (exists) {
                byte[] data = recordstore.getRecord(type);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                switch (type) {
                    case 12:
                        saveData[0] = dis.readInt();
                        saveData[1] = dis.readInt();
                        saveData[2] = dis.readInt();
                        saveData[3] = dis.readInt();
                        break;
                }
                dis.close();
            } else {
                System.out.println(new StringBuffer().append("loadRecord has null!  type: ").append(type).toString());
            }
            recordstore.closeRecordStore();
            System.out.println(new StringBuffer().append("type: ===").append(type).toString());
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("loadRecord has error:").append(exception).toString());
            System.out.println(new StringBuffer().append("type: ").append(type).toString());
        }
        return false;
    }

    private void trySpawn() {
        // Spawning stops while the game is over or paused, during an event, while a hint is shown,
        // during a flash, or in level 3.
        if (gameOver || GameView.paused || magnetOn || warningShown || flashFrames != 0 || level == 3)
            return;
        Actor em = null;
        if (shouldSpawn())
        {
            // If no free actor is available, the spawn's parameters and score tick are used up but
            // nothing is placed.
            em=Actor.findChaser();
            if (em != null)
            {
                em.setParam(1);
                em.vx = spawnData[3];
                em.vy = spawnData[4];
                em.y = spawnData[2];
                em.x = spawnData[1];
                em.ay = spawnData[5];
            }
        }
    }

    /**
     * The interval comes from spawnIntervals[levelIndex]. For example, at stage 4, more than 400 ms must
     * pass. Each spawn also adds one to thrownCount.
     */
    private boolean shouldSpawn() {
        elapsedSinceSpawn = System.currentTimeMillis() - lastSpawnTime;
        if (elapsedSinceSpawn > spawnIntervals[levelIndex] && !advanceLevel) {
            lastSpawnTime = System.currentTimeMillis();
            spawnData = buildEnemyData();
            thrownCount++;
            return true;
        }
        return false;
    }

    private int[] buildEnemyData() {
        int[] enemyData = new int[6];
        stageSpawns++;
        spawnsSinceEvent++;
        enemyF = true;
        enemyData[0] = 1;
        // With a 240 px screen, x falls between 90 and 150, plus the map's view offset.
        enemyData[1] = GameView.randomInRange(GameView.screenWidth / 2 - 30, GameView.screenWidth / 2 + 30) + TileMap.scrollX; // 随机位置
        enemyData[2] = TileMap.cellHeight * 9; // 固定高度
        if (randomMotion) {
            // ay is 1 or 2 and picks the vy bound pair. Math.abs keeps vy non-negative while vx
            // may take either sign.
            enemyData[5] = GameView.randomInRange(1, 2);
            enemyData[3] = GameView.randomSigned(speedBounds[0],speedBounds[1]);
            if (enemyData[5] == 1) {
                enemyData[4] = Math.abs(GameView.randomSigned(speedBounds[2], speedBounds[3]));
            }else {
                enemyData[4] = Math.abs(GameView.randomSigned(speedBounds[4], speedBounds[5]));
            }
        }
        return enemyData;
    }

    private void checkEvent() {
        if (warningShown) return;
        if (GameView.paused) return;
        // An event is rolled after every 61 spawns, unless a hint is showing or the game is
        // paused.
        if (spawnsSinceEvent > 60) {
            spawnsSinceEvent = 0;
            rollEvent();
        }
    }

    private void rollEvent() {
        // Picks an event kind 0..4 and an x near the screen centre, starting 20 px above the top.
        // The frame number is stored in eventFrame.
        eventSlot[0] = GameView.randomInRange(0, 4);
        eventSlot[1] = GameView.randomInRange(GameView.screenWidth / 2 - 30, GameView.screenWidth / 2 + 30) + TileMap.scrollX;
        eventSlot[2] = -20;
        eventSlot[3] = 1;
        eventSlot[4] = 6;
        eventFrame = GameView.frameCounter;
    }

    private void handleLevelAdvance() {
        // Works in two phases. The first call sets gameOver and returns. The advance happens on a
        // later call once gameOver is false. Stages 0–3, 4–7 and 8–11 map to levels 0, 1 and 2.
        // For example, stage 3 moves to 4 and loads level 1.
        if (advanceLevel) {
            if (!endingStarted) {
                gameOver = true;
                endingStarted = true;
            }
            if (gameOver) return;
            levelIndex = levelIndex + 1;
            thrownCount = 0;
            stageSpawns = 0;
            advanceLevel = false;
            endingStarted = false;
            resetEventFlags();
            switch(levelIndex) {
            case 0:
            case 1:
            case 2:
            case 3:
                setLevelAndLoad(0);
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                setLevelAndLoad(1);
                break;
            case 8:
            case 9:
            case 10:
            case 11:
                setLevelAndLoad(2);
                break;
            default:
                // Past the last stage the menu scene loads and keeps the all-clear screen 10.
                setLevelAndLoad(3);
                break;
            }
            enterScene(5);
        }
    }

    /**
     * Shows hint ind once hintTimer passes val, if it is not yet unlocked and the level isn't 3. With val
     * 4, it shows from the fifth frame.
     */
    public void checkWarning(int ind, int val) {
        if (!unlocked[ind] && level != 3) {
            hintTimer++;
            if (hintTimer > val) {
                drawMessage(tipStrings[ind], 5, (GameView.screenHeight >> 1) - 30, 0);
                warningShown = true;
            }
        }
    }

    /**
     * The font, clip and colour are set even when messages are hidden. The screen is then dimmed
     * with the overlay in 10 px tiles before the text wraps into width minus 15 and height minus
     * twice y. For example, a 320 px height with y 130 leaves 60 px.
     */
    public void drawMessage(String s, int x, int y, int color) {
        graphics.setFont(GameView.smallFont);
        graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        graphics.setColor(0xFFFFFF);
        if (hideMessages) return;
        for (int y2 = 0; y2 < GameView.screenHeight; y2 += 10) {
            for (int x2 = 0; x2 < GameView.screenWidth; x2 += 10) {
                graphics.drawImage(GameView.dimOverlayImage, x2, y2, 20);
            }
        }
        GameView.drawWrappedText(graphics, s, x, y, GameView.screenWidth - 15, GameView.screenHeight - y * 2);
    }
}
