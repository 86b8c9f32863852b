/*
 * Runs a falling-column match-three game on a MIDP canvas: a three-cell piece drops into a
 * six-column board, lands, and any run of three matching cells in a row, column or diagonal is
 * scored and removed. Key events set bits in keyMask, readKeys turns them into one pendingAction,
 * and the game thread's runLoop calls updateGame, which consumes that action while moving the
 * piece and steps a timer-driven chain of landing, collapse, delay and re-check. paintGame copies
 * an off-screen board image, rebuilt only when needsRebuild is set, and draws the piece, the
 * preview, flying objects and overlays over it. A first thread shows the intro and loads all
 * images and layout config behind a progress bar before any game thread starts, and sounds are
 * cached as Player objects by id.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameCanvas
extends Canvas
implements Runnable {
    Vector unusedList;
    Vector stacks = new Vector();
    /**
     * players, soundIds and soundTypes are parallel: the Player at index i was created for the id
     * at index i, and the type code (3 MIDI, 4 WAV locator, 5 iMelody) sits at the same index, so
     * indexOf on soundIds finds the cached player.
     */
    Vector players = new Vector();
    Vector soundIds = new Vector();
    Vector soundTypes = new Vector();
    Hashtable soundCache = new Hashtable();
    public GameMidlet game;
    /**
     * Set by paint and cleared by runLoop; while alwaysUpdate is true, updateGame runs only after
     * a paint has actually happened, which paces the logic to the display.
     */
    public boolean redraw = true;
    int progress;
    public Thread gameThread = null;
    /**
     * Target frame period in milliseconds for runLoop; at 0 the loop always sleeps its 5 ms
     * minimum.
     */
    int frameDelay = 0;
    /**
     * When true, directional game actions set the high bits 0x400000 to 0x4000000 instead of the
     * bits used by keys 4, 6, 2, 8 and 5, so the arrows no longer act like those number keys.
     */
    public boolean altKeys = false;
    public byte[] waveTable;
    public boolean alwaysUpdate = true;
    /**
     * Bit values of keyMask: 1 to 512 are keys 0 to 9, 1024 is *, 2048 is #, 16384 and 32768 are
     * the two configured soft keys, and 4194304 up to 67108864 are the alternate directional bits.
     */
    public static final int KEY_BIT_1 = 1;
    public static final int KEY_BIT_2 = 2;
    public static final int KEY_BIT_4 = 4;
    public static final int KEY_BIT_8 = 8;
    public static final int KEY_BIT_16 = 16;
    public static final int KEY_BIT_32 = 32;
    public static final int KEY_BIT_64 = 64;
    public static final int KEY_BIT_128 = 128;
    public static final int KEY_BIT_256 = 256;
    public static final int KEY_BIT_512 = 512;
    public static final int KEY_BIT_1024 = 1024;
    public static final int KEY_BIT_2048 = 2048;
    public static final int KEY_BIT_4096 = 4096;
    public static final int KEY_BIT_8192 = 8192;
    public static final int KEY_BIT_16384 = 16384;
    public static final int KEY_BIT_32768 = 32768;
    public static final int KEY_BIT_65536 = 65536;
    public static final int KEY_BIT_131072 = 131072;
    public static final int KEY_BIT_262144 = 262144;
    public static final int KEY_BIT_524288 = 524288;
    public static final int KEY_BIT_1048576 = 1048576;
    public static final int KEY_BIT_2097152 = 2097152;
    public static final int KEY_BIT_4194304 = 4194304;
    public static final int KEY_BIT_8388608 = 8388608;
    public static final int KEY_BIT_16777216 = 16777216;
    public static final int KEY_BIT_33554432 = 33554432;
    public static final int KEY_BIT_67108864 = 67108864;
    public static final int KEY_MASK_2 = 2;
    /**
     * Key codes of the two soft keys, read in initialize; keyPressed compares against them before
     * any other mapping.
     */
    public int[] keyCodes = new int[2];
    /**
     * Bitmask of held keys built up by keyPressed and passed whole to readKeys.
     */
    public long keyMask;
    Thread introThread = null;
    /**
     * Loading progress in percent drawn by paintProgress; 100 draws the finished bar image, and 0,
     * set once loading ends, lets handleInput leave the loading screen.
     */
    public int stage = 1;
    Image introImage = null;
    public boolean firstRun = true;
    public int barColor = 0;
    int barX = 1;
    /**
     * These defaults derive from the canvas size at construction; the constructor's setBarStyle
     * call replaces all of them.
     */
    int barY = this.getHeight() - 6;
    int barWidth = this.getWidth() - 2;
    int barHeight = 5;
    int barBorderColor = 0;
    boolean loaded = false;
    boolean introShown = false;
    private boolean wasHidden;
    Image progressImage;
    byte[] levelData;
    /**
     * Indexed by cell value 0 to 8; the colors 1 to 5 each own one bit.
     */
    final int[] colorMasks = new int[]{0, 1, 2, 4, 8, 16, -1, 0, 0};
    final int screenWidth = this.getWidth();
    final int screenHeight = this.getHeight();
    final byte maxColumn = 5;
    final byte pieceRows = 6;
    final byte rowLimit = 8;
    final byte colorLimit = 7;
    final byte cellShift = 6;
    final byte comboLimit = 10;
    int boardX;
    int boardY;
    int cellWidth;
    int cellHeight;
    int spawnX;
    int spawnY;
    int objectCap;
    int targetX;
    int targetY;
    int scoreX;
    int scoreY;
    int digitSpacing;
    int fallSpeed;
    int dropSpeed;
    int dangerX;
    int dangerY;
    int dangerWidth;
    int dangerHeight;
    int digitWidth;
    int digitHeight;
    int frameWidth;
    int frameHeight;
    int moveSpeed;
    int bonusStep;
    int slideSpeed;
    int lockDelay;
    int pieceCol;
    int pieceRow;
    int pieceX;
    int pieceY;
    int dropTimer;
    int moveDir;
    /**
     * Single queued move set by readKeys and consumed by updateGame: 1 cycles colors, 2 moves
     * left, 5 moves right, 6 drops one cell, 8 toggles the horizontal orientation, and -1 means
     * none.
     */
    int pendingAction;
    int level;
    int score;
    int fallTimer;
    int fallInterval;
    int clearTimer;
    int delayTimer;
    /**
     * Each row holds start x, start y, sprite index, wobble phase and progress; clearMatches fills
     * rows, paintGame advances them, and collapseColumns discards them all by zeroing objectCount.
     */
    int[][] objects;
    int objectCount;
    int combo;
    int piecesPlaced;
    int popX;
    int popY;
    int popTimer;
    /**
     * Counts up to 750 ms and wraps to 0; the side banners show only while it is above 300.
     */
    int blinkTimer = 750;
    int minRoll;
    int maxRoll;
    int dangerRoll;
    int frameCount;
    int flashTimer;
    int graceTime;
    byte sparkFrames;
    byte clearCount;
    byte bombLimit;
    byte bombCounter;
    byte dropCounter;
    byte pendingClear;
    byte bonusX;
    byte bonusY;
    byte roundX;
    byte roundY;
    /**
     * Row 13 is the bottom and rows 0 to 3 sit above the visible area; board row R is drawn at
     * boardY + (R - 4) * cellHeight. Values are 0 empty, 1 to 5 colors, 6 wildcard, and 7 and 8
     * special cells handled by collapseColumns and drawCell. The falling piece is written here
     * only when it lands.
     */
    byte[][] board = new byte[14][6];
    /**
     * Cell values of the falling piece, top to bottom when vertical or left to right when flipped;
     * nextPiece holds the preview in the same order.
     */
    byte[] currentPiece = new byte[3];
    byte[] nextPiece = new byte[3];
    long frameDelta;
    long lastTime;
    long nowTime;
    long dangerStart;
    /**
     * Off-screen buffer holding the background, landed cells and digits; drawBoard repaints it and
     * paintGame copies it each frame.
     */
    Graphics backGraphics;
    Image backImage;
    Image unusedImage;
    Image[] cellImages;
    Image[] flashImages;
    Image[] spriteImages;
    Image frameImage;
    Image overlayImage;
    Image[] comboImages;
    Image leftBanner;
    Image rightBanner;
    Image bottomBanner;
    Image background;
    boolean gameOver;
    boolean matchFlash;
    boolean needsRebuild;
    boolean bombReady;
    boolean bombActive;
    boolean[][] markedCells = new boolean[14][6];
    boolean alternateSfx;
    boolean inDanger;
    boolean flipped;
    boolean running;
    boolean turboKey;
    FrameSprite scoreSprite;
    FrameSprite comboSprite;
    FrameSprite bombSprite;
    FrameSprite sparkSprite;
    GameMidlet gameData;
    private GameMidlet unusedGameData;

    public void setGame(GameMidlet game) {
        this.game = game;
    }

    public void paint(Graphics g) {
        this.paintGame(g);
        this.redraw = true;
    }

    public void playSoundOnce(int id) {
        this.playSound(id, false);
    }

    /**
     * Stops every sound first, then restarts the cached player for id or builds a new one. A
     * cached player keeps the loop count it was created with, so loop only takes effect on the
     * first call for an id. Exceptions while creating or starting are swallowed, so a sound that
     * cannot play is simply silent.
     */
    public void playSound(int id, boolean loop) {
        if (!this.game.ready) {
            return;
        }
        int type = 0;
        this.stopSounds();
        InputStream is = null;
        if (this.soundIds.indexOf(new Integer(id)) > -1) {
            type = ((Integer)this.soundTypes.elementAt(this.soundIds.indexOf(new Integer(id)))).intValue();
            try {
                Player player2 = (Player)this.players.elementAt(this.soundIds.indexOf(new Integer(id)));
                if (player2 != null) {
                    player2.start();
                }
            }
            catch (Exception e) {}
        } else {
            is = this.getClass().getResourceAsStream("/_" + Integer.toHexString(id).toUpperCase() + ".mid");
            // Resource names are the id in upper-case hex behind an underscore: id 160 looks for
            // /_A0.mid first, then /_A0.txt, and if neither stream exists the WAV locator below is
            // used without checking that it resolves.
            if (is != null) {
                type = 3;
            } else {
                is = this.getClass().getResourceAsStream("/_" + Integer.toHexString(id).toUpperCase() + ".txt");
                if (is != null) {
                    type = 5;
                } else {
                    type = 4;
                }
            }
            if (type == 3) {
                try {
                    Player player3 = Manager.createPlayer(is, "audio/midi");
                    this.players.addElement(player3);
                    // -1 repeats until stopped, 1 plays once.
                    player3.setLoopCount(loop ? -1 : 1);
                    player3.realize();
                    player3.prefetch();
                    player3.start();
                }
                catch (Exception e) {}
            } else if (type == 4) {
                try {
                    Player player4 = Manager.createPlayer("resource://audio/_" + Integer.toHexString(id).toUpperCase() + ".wav?encoding=pcm&rate=8000&bits=16&channels=1");
                    this.players.addElement(player4);
                    player4.setLoopCount(loop ? -1 : 1);
                    player4.realize();
                    player4.prefetch();
                    player4.start();
                }
                catch (Exception e) {}
            } else if (type == 5) {
                try {
                    Player player5 = Manager.createPlayer(is, "audio/imelody");
                    this.players.addElement(player5);
                    player5.setLoopCount(loop ? -1 : 1);
                    player5.realize();
                    player5.prefetch();
                    player5.start();
                }
                catch (Exception e) {}
            }
            // The id is recorded only once its player was created, so the lists stay aligned.
            if (this.players.size() > this.soundIds.size()) {
                this.soundIds.addElement(new Integer(id));
                this.soundTypes.addElement(new Integer(type));
            }
        }
    }

    /**
     * Stops, but keeps, every cached player so a later playSound can restart it with start().
     */
    public void stopSounds() {
        try {
            for (int i = 0; i < this.players.size(); ++i) {
                ((Player)this.players.elementAt(i)).stop();
            }
        }
        catch (Exception e) {
        }
    }

    public int getStackSize(int stack) {
        return ((Vector)this.stacks.elementAt(stack)).size();
    }

    public void setPaused(boolean paused) {
    }

    /**
     * Builds the table that loadLevel later exposes as levelData, then reads the two soft-key
     * codes from config ids 5000 and 5001.
     */
    public void initialize(GameMidlet game) {
        this.setGame(game);
        this.waveTable = GameMidlet.createWaveTable(5);
        for (int i = 0; i < 2; ++i) {
            this.keyCodes[i] = game.getConfig(5000 + i);
            // Config values are unsigned 16-bit, so codes above 32767 are folded to negative key
            // codes: 65530 becomes 65530 - 65536 = -6.
            if (this.keyCodes[i] <= 32767) continue;
            this.keyCodes[i] = this.keyCodes[i] - 65536;
        }
    }

    /**
     * Game-thread loop: each pass updates, repaints synchronously and sleeps. It exits at its next
     * check once gameThread no longer refers to the running thread, which is how stopThread and
     * startThread end it.
     */
    public void runLoop() {
        long prevFrameTime = System.currentTimeMillis();
        long minSleep = 5L;
        while (Thread.currentThread() == this.gameThread && this.gameThread != null) {
            long frameTime = System.currentTimeMillis();
            long frameDelta = (int)(frameTime - prevFrameTime);
            prevFrameTime = frameTime;
            // updateGame measures its own elapsed time from lastTime; the local delta only serves
            // as the argument.
            if (this.redraw || !this.alwaysUpdate) {
                this.updateGame(frameDelta);
            }
            this.redraw = false;
            this.repaint();
            // serviceRepaints blocks until paint has run, and paint sets redraw again for the next
            // pass.
            this.serviceRepaints();
            // Sleeps the rest of frameDelay but never under 5 ms: with frameDelay 40 and a 12 ms
            // frame it sleeps 28 ms.
            long sleepTime = Math.max(5L, this.frameDelay - (System.currentTimeMillis() - frameTime));
            try {
                Thread.currentThread();
                Thread.sleep(sleepTime);
            }
            catch (Exception e) {
                System.out.println("ERRIR: " + e);
            }
        }
    }

    public void update(long keyMask) {
    }

    /**
     * Adds the pressed key's bit to keyMask and hands the whole mask to readKeys. Soft keys are
     * matched first, then the digit, * and # codes, and only other codes go through getGameAction.
     */
    public void keyPressed(int keyCode) {
        int gameAction = 0;
        if (keyCode == this.keyCodes[0]) {
            this.keyMask |= 0x4000;
        } else if (keyCode == this.keyCodes[1]) {
            this.keyMask |= 0x8000;
        } else if (keyCode == 48) {
            this.keyMask |= 1;
        } else if (keyCode == 49) {
            this.keyMask |= 2;
        } else if (keyCode == 50) {
            this.keyMask |= 4;
        } else if (keyCode == 51) {
            this.keyMask |= 8;
        } else if (keyCode == 52) {
            this.keyMask |= 0x10;
        } else if (keyCode == 53) {
            this.keyMask |= 0x20;
        } else if (keyCode == 54) {
            this.keyMask |= 0x40;
        } else if (keyCode == 55) {
            this.keyMask |= 0x80;
        } else if (keyCode == 56) {
            this.keyMask |= 0x100;
        } else if (keyCode == 57) {
            this.keyMask |= 0x200;
        } else if (keyCode == 35) {
            this.keyMask |= 0x800;
        } else if (keyCode == 42) {
            this.keyMask |= 0x400;
        } else {
            // Without altKeys the arrows and fire reuse the bits of keys 4, 6, 2, 8 and 5, so
            // readKeys treats both alike.
            try {
                gameAction = this.getGameAction(keyCode);
            }
            catch (Exception e) {
            }
            if (gameAction == Canvas.LEFT) {
                if (this.altKeys) {
                    this.keyMask |= 0x400000;
                } else {
                    this.keyMask |= 0x10;
                }
            } else if (gameAction == Canvas.RIGHT) {
                if (this.altKeys) {
                    this.keyMask |= 0x800000;
                } else {
                    this.keyMask |= 0x40;
                }
            } else if (gameAction == Canvas.UP) {
                if (this.altKeys) {
                    this.keyMask |= 0x1000000;
                } else {
                    this.keyMask |= 4;
                }
            } else if (gameAction == Canvas.DOWN) {
                if (this.altKeys) {
                    this.keyMask |= 0x2000000;
                } else {
                    this.keyMask |= 0x100;
                }
            } else if (gameAction == Canvas.FIRE) {
                if (this.altKeys) {
                    this.keyMask |= 0x4000000;
                } else {
                    this.keyMask |= 0x20;
                }
            }
        }
        if (this.keyMask != 0) {
            this.readKeys(this.keyMask);
        }
    }

    /**
     * Clears held bits and reports the result through onKeysUpdated, which also ends a held fast
     * drop.
     */
    public final void keyReleased(int keyCode) {
        this.keyMask = 0;
        int gameAction = 0;
        try {
            gameAction = this.getGameAction(keyCode);
        }
        catch (Exception e) {
        }
        if (gameAction == Canvas.LEFT) {
            if (this.altKeys) {
                this.keyMask &= ~0x400000L;
            } else {
                this.keyMask &= 0xFFFFFFEF;
            }
        } else if (gameAction == Canvas.RIGHT) {
            if (this.altKeys) {
                this.keyMask &= ~0x800000L;
            } else {
                this.keyMask &= 0xFFFFFFBF;
            }
        } else if (gameAction == Canvas.UP) {
            if (this.altKeys) {
                this.keyMask &= ~0x1000000L;
            } else {
                this.keyMask &= 0xFFFFFFFB;
            }
        } else if (gameAction == Canvas.DOWN) {
            if (this.altKeys) {
                this.keyMask &= ~0x2000000L;
            } else {
                this.keyMask &= 0xFFFFFEFF;
            }
        } else if (gameAction == Canvas.FIRE) {
            if (this.altKeys) {
                this.keyMask &= ~0x4000000L;
            } else {
                this.keyMask &= 0xFFFFFFDF;
            }
        }
        if (keyCode == 48) {
            this.keyMask &= 0xFFFFFFFE;
        } else if (keyCode == 49) {
            this.keyMask &= 0xFFFFFFFD;
        } else if (keyCode == 50) {
            this.keyMask &= 0xFFFFFFFB;
        } else if (keyCode == 51) {
            this.keyMask &= 0xFFFFFFF7;
        } else if (keyCode == 52) {
            this.keyMask &= 0xFFFFFFEF;
        } else if (keyCode == 53) {
            this.keyMask &= 0xFFFFFFDF;
        } else if (keyCode == 54) {
            this.keyMask &= 0xFFFFFFBF;
        } else if (keyCode == 55) {
            this.keyMask &= 0xFFFFFF7F;
        } else if (keyCode == 56) {
            this.keyMask &= 0xFFFFFEFF;
        } else if (keyCode == 57) {
            this.keyMask &= 0xFFFFFDFF;
        } else if (keyCode == 35) {
            this.keyMask &= 0xFFFFF7FF;
        } else if (keyCode == 42) {
            this.keyMask &= 0xFFFFFBFF;
        } else if (keyCode == this.keyCodes[0]) {
            this.keyMask &= 0xFFFFBFFF;
        } else if (keyCode == this.keyCodes[1]) {
            this.keyMask &= 0xFFFF7FFF;
        }
        this.onKeysUpdated(this.keyMask);
    }

    public void attach(GameMidlet game) {
        this.initialize(game);
    }

    /**
     * Sets the bar position, size and colors used by paintProgress and by showIntro when it cuts
     * the finished-bar image.
     */
    public void setBarStyle(int x, int y, int width, int height, int barColor, int barBorderColor) {
        this.barX = x;
        this.barY = y;
        this.barWidth = width;
        this.barHeight = height;
        this.barColor = barColor;
        this.barBorderColor = barBorderColor;
    }

    /**
     * Acts when game.pendingMode is 7 or the first soft key bit 0x4000 is set; if loading has
     * finished (stage 0) it moves the game to state 1.
     */
    public void handleInput(long keyMask) {
        if (this.game.pendingMode == 7) {
            if (this.stage == 0) {
                this.game.setState(1);
            }
            this.keyReleased((int)keyMask);
        } else if ((keyMask & 0x4000) > 0L) {
            if (this.stage == 0) {
                this.game.setState(1);
            }
            this.keyReleased((int)keyMask);
        }
    }

    /**
     * Both threads run this canvas and run() tells them apart by identity: the first call starts
     * the intro-and-load thread, later calls start a fresh game thread and drop the intro one.
     */
    public void startThread() {
        if (this.firstRun) {
            this.firstRun = false;
            this.introThread = new Thread(this);
            this.introThread.start();
        } else {
            this.introThread = null;
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }
    }

    /**
     * Nulling the fields only makes runLoop exit at its next check; a showIntro already running
     * finishes regardless.
     */
    public void stopThread() {
        this.gameThread = null;
        this.introThread = null;
    }

    /**
     * Resumes only if hideNotify paused a game in state 2, so showing the canvas while loading
     * starts no thread.
     */
    public void showNotify() {
        if (this.wasHidden && this.game.state == 2) {
            this.resumeGame();
            this.wasHidden = false;
        }
    }

    public void hideNotify() {
        if (this.game.state == 2) {
            this.wasHidden = true;
            this.pauseGame();
        }
    }

    /**
     * Releases the intro and bar images before entering runLoop, since the play screen never draws
     * them.
     */
    public void run() {
        Thread thread = Thread.currentThread();
        if (thread == this.introThread) {
            this.showIntro();
        } else if (thread == this.gameThread) {
            this.introImage = null;
            this.progressImage = null;
            System.gc();
            this.runLoop();
        }
    }

    /**
     * Runs on the intro thread: shows image 0 for two seconds on the first call only, then loads
     * image 2, cuts the bar-sized slice at (barX, barY) out of it as progressImage, and loads the
     * level once.
     */
    public void showIntro() {
        try {
            if (!this.introShown) {
                this.introImage = this.game.loadImage(0);
                if (this.introImage != null) {
                    this.repaint();
                    Thread.currentThread();
                    Thread.sleep(2000);
                }
                this.introShown = true;
            }
        }
        catch (Exception e) {
        }
        this.introImage = this.game.loadImage(2);
        this.progressImage = Image.createImage(this.barWidth, this.barHeight);
        // Drawing the whole image at minus the bar offset with anchor 20 (TOP | LEFT) leaves
        // exactly the part under the bar in the small image.
        this.progressImage.getGraphics().drawImage(this.introImage, -this.barX, -this.barY, 20);
        this.repaint();
        if (!this.loaded) {
            this.loadLevel();
            this.loaded = true;
        }
        System.out.println("intro komplett");
    }

    /**
     * Called from loadLevel on the loading thread; the synchronous repaint plus a 10 ms sleep lets
     * each bar step be seen.
     */
    public void setProgress(int progress) {
        this.stage = progress;
        this.repaint();
        this.serviceRepaints();
        try {
            Thread.currentThread();
            Thread.sleep(10L);
        }
        catch (Exception e) {
        }
    }

    /**
     * Loading screen, drawn only in game state 7. The centered intro image is drawn once and then
     * released, so later paints draw only the bar.
     */
    public void paintProgress(Graphics g) {
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        if (this.game.state == 7) {
            if (this.introImage != null) {
                g.setColor(0);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                g.drawImage(this.introImage, (this.getWidth() - this.introImage.getWidth()) / 2, (this.getHeight() - this.introImage.getHeight()) / 2, 20);
                this.introImage = null;
            }
            if (this.stage == 100) {
                if (this.progressImage != null) {
                    g.drawImage(this.progressImage, this.barX, this.barY, 4 | 0x10);
                }
            } else if (this.stage > 0) {
                g.setColor(this.barColor);
                // The fill is (stage - 1) percent of barWidth: stage 50 with barWidth 240 fills 49
                // * 240 / 100 = 117 pixels.
                g.fillRect(this.barX, this.barY, (this.stage - 1) * this.barWidth / 100, this.barHeight);
                g.setColor(this.barBorderColor);
                g.drawRect(this.barX, this.barY, this.barWidth - 1, this.barHeight - 1);
            }
        }
    }

    public void tick(int id) {
        if (this.game.ready) {
            this.playSoundOnce(id);
        }
    }

    /**
     * attach reads the soft keys and builds the table; setBarStyle then places a 9-pixel bar at y
     * 1 across the full width.
     */
    public GameCanvas(GameMidlet game) {
        this.attach(game);
        this.gameData = game;
        this.barColor = 0xFFFFFF;
        this.setBarStyle(0, 1, this.getWidth(), 9, 21760, 0xFF0000);
    }

    /**
     * Runs on the intro thread from showIntro: reads layout and timing values from numbered config
     * ids, allocates the object pool and back buffer, and loads every image and frame sprite,
     * advancing the bar between groups.
     */
    public void loadLevel() {
        System.gc();
        try {
            Thread.currentThread();
            Thread.sleep(5L);
        }
        catch (InterruptedException e) {
        }
        this.boardX = this.game.getConfig(1);
        this.boardY = this.game.getConfig(2);
        // Here a value above 32767 encodes a negative by offset rather than by wrap: 32770 becomes
        // -2, unlike the key codes in initialize.
        if (this.boardY > 32767) {
            this.boardY = -(this.boardY - 32768);
        }
        this.cellWidth = this.game.getConfig(3);
        this.cellHeight = this.game.getConfig(4);
        this.objectCap = this.game.getConfig(10);
        this.objects = new int[this.objectCap][5];
        this.targetX = this.game.getConfig(11);
        this.targetY = this.game.getConfig(12);
        this.scoreX = this.game.getConfig(13);
        this.scoreY = this.game.getConfig(14);
        this.digitSpacing = this.game.getConfig(15);
        this.fallSpeed = this.game.getConfig(16);
        this.dropSpeed = this.game.getConfig(17);
        this.dangerX = this.game.getConfig(20);
        this.dangerY = this.game.getConfig(21);
        this.dangerWidth = this.game.getConfig(22);
        this.dangerHeight = this.game.getConfig(23);
        this.moveSpeed = this.game.getConfig(24);
        this.bonusStep = this.game.getConfig(25);
        this.slideSpeed = this.game.getConfig(26);
        this.lockDelay = this.game.getConfig(27);
        this.frameWidth = this.game.getConfig(30);
        this.frameHeight = this.game.getConfig(31);
        this.digitWidth = this.game.getConfig(32);
        this.digitHeight = this.game.getConfig(33);
        this.graceTime = this.game.getConfig(37);
        this.sparkFrames = (byte)this.game.getConfig(41);
        this.clearCount = (byte)this.game.getConfig(42);
        this.bombLimit = (byte)this.game.getConfig(43);
        this.bonusX = (byte)this.game.getConfig(44);
        this.roundX = (byte)this.game.getConfig(45);
        this.roundY = (byte)this.game.getConfig(46);
        this.bonusY = (byte)this.game.getConfig(47);
        this.alternateSfx = this.game.getConfig(48) == 1;
        this.setProgress(10);
        // levelData is the same array as waveTable; paintGame and the fall-interval formula index
        // it.
        this.levelData = this.waveTable;
        this.backImage = Image.createImage(this.screenWidth, this.screenHeight);
        this.backGraphics = this.backImage.getGraphics();
        this.comboImages = new Image[3];
        for (int i = 0; i < 3; ++i) {
            this.comboImages[i] = this.gameData.loadImage(20 + i);
        }
        this.setProgress(20);
        this.background = this.gameData.loadImage(3);
        this.rightBanner = this.gameData.loadImage(49);
        this.leftBanner = this.gameData.loadImage(50);
        this.bottomBanner = this.gameData.loadImage(51);
        this.setProgress(30);
        this.cellImages = new Image[5];
        this.spriteImages = new Image[5];
        for (int i = 0; i < 5; ++i) {
            this.cellImages[i] = this.gameData.loadImage(52 + i);
            this.spriteImages[i] = this.gameData.loadImage(57 + i);
        }
        this.setProgress(50);
        this.frameImage = this.gameData.loadImage(14);
        this.flashImages = new Image[3];
        for (int i = 0; i < 3; ++i) {
            this.flashImages[i] = this.gameData.loadImage(15 + i);
        }
        this.setProgress(70);
        this.comboSprite = new FrameSprite(this.gameData.loadImage(24), this.frameWidth, this.frameHeight);
        this.bombSprite = new FrameSprite(this.gameData.loadImage(64), this.frameWidth, this.frameHeight);
        this.sparkSprite = new FrameSprite(this.gameData.loadImage(72), this.frameWidth, this.frameHeight);
        this.scoreSprite = new FrameSprite(this.gameData.loadImage(33), this.digitWidth, this.digitHeight);
        this.setProgress(85);
        this.overlayImage = this.gameData.loadImage(43);
        // 100 shows the finished bar image; 0 then marks loading done for handleInput.
        this.setProgress(100);
        this.setProgress(0);
        System.gc();
        this.playSound(160, false);
    }

    /**
     * Starts a round: clears counters and the whole board, then calls spawnPiece twice, the first
     * filling nextPiece and the second moving it into currentPiece and rolling a fresh preview.
     */
    public void resetGame() {
        this.stopSounds();
        System.gc();
        try {
            Thread.currentThread();
            Thread.sleep(5L);
        }
        catch (InterruptedException e) {
        }
        // 1000 keeps the pop flash hidden until updateGame places one; paintGame shows it only
        // below 300.
        this.popTimer = 1000;
        this.pendingAction = -1;
        this.turboKey = false;
        this.gameOver = false;
        this.level = 1;
        this.score = 0;
        this.piecesPlaced = 0;
        this.flashTimer = 0;
        this.dropCounter = 0;
        this.bombCounter = 0;
        this.bombReady = false;
        this.bombActive = false;
        this.pendingClear = 0;
        this.fallTimer = this.fallInterval = 1500;
        this.inDanger = false;
        this.needsRebuild = true;
        System.gc();
        for (int i = 0; i < 14; ++i) {
            for (int j = 0; j < 6; ++j) {
                this.board[i][j] = 0;
            }
        }
        this.spawnPiece();
        this.spawnPiece();
        this.running = true;
        // Starting lastTime 10 ms back gives the first update a positive delta.
        this.lastTime = System.currentTimeMillis() - 10L;
    }

    public void resumeGame() {
        this.startThread();
    }

    public void pauseGame() {
        this.stopThread();
    }

    /**
     * One logic step. Danger times out into game over; otherwise one phase runs per step, in this
     * priority: special-cell animation, the post-collapse delay that rechecks matches, the
     * post-clear timer that collapses columns, and piece movement and landing. A landing sets
     * clearTimer to 1, so the next step collapses, waits 500 ms and rechecks; each further clear
     * sets clearTimer to 1000, repeats the cycle and raises combo.
     */
    public void updateGame(long delta) {
        if (this.inDanger && !this.gameOver && System.currentTimeMillis() - this.dangerStart >= this.graceTime) {
            this.gameOver = true;
        }
        this.nowTime = System.currentTimeMillis();
        this.frameDelta = this.nowTime - this.lastTime;
        this.lastTime = this.nowTime;
        this.popTimer = (int)(this.popTimer + this.frameDelta);
        // pieceCol and pieceRow serve as scratch for a random cell here; the movement branch
        // recomputes them from pieceX and pieceY before reading them.
        if (this.popTimer > 300 && GameMidlet.random(5) == 0) {
            this.pieceCol = GameMidlet.random(6);
            this.pieceRow = GameMidlet.random(10);
            // The random row is offset by 4 to fall in the visible rows, and the flash is placed
            // only over a filled cell.
            if (this.board[4 + this.pieceRow][this.pieceCol] != 0) {
                this.popX = this.boardX + this.pieceCol * this.cellWidth + GameMidlet.random(8) - 4;
                this.popY = this.boardY + this.pieceRow * this.cellHeight + GameMidlet.random(8) - 4;
                this.popTimer = 0;
            }
        }
        this.blinkTimer = (int)(this.blinkTimer + this.frameDelta);
        if (this.blinkTimer > 750) {
            this.blinkTimer = 0;
        }
        if (!this.inDanger) {
            // While either special state is set the back buffer is redrawn every step, because
            // drawCell advances their counters as it draws.
            if (this.bombReady || this.bombActive) {
                this.drawBoard(this.backGraphics, false);
            } else if (this.delayTimer > 0) {
                this.delayTimer = (int)(this.delayTimer - this.frameDelta);
                if (this.delayTimer <= 0) {
                    if (this.clearMatches()) {
                        this.needsRebuild = true;
                    } else {
                        // The finished chain's combo sets the thresholds the next spawnPiece uses
                        // for special cells: after a combo of 3, minRoll is 2, maxRoll 1 and
                        // dangerRoll 4.
                        this.minRoll = this.combo - 1;
                        this.maxRoll = this.combo - 2;
                        this.dangerRoll = this.combo + 1;
                        this.combo = 0;
                        // Checked when a chain ends with no further clear; piecesPlaced grows by
                        // one per landing, so this fires on the eighth.
                        if (this.piecesPlaced == 8) {
                            if (!this.alternateSfx) {
                                this.playSound(161, false);
                            } else {
                                this.playSound(162, false);
                            }
                            this.piecesPlaced = 0;
                            this.level = Math.min(this.level + 1, 99);
                            // Below level 18, the interval shrinks by 32 ms per level, minus a
                            // table term taken from levelData at index level * 4. From level 18 it
                            // is fixed at 130 ms. levelData is the 256-entry wave table created in
                            // initialize.
                            this.fallInterval = this.level < 18 ? 2700 - ((this.level << 5) + (this.levelData[this.level << 2] << 4)) : 130;
                            this.needsRebuild = true;
                        }
                    }
                }
            } else if (this.clearTimer > 0) {
                this.clearTimer = (int)(this.clearTimer - this.frameDelta);
                if (this.clearTimer <= 0) {
                    this.collapseColumns();
                    this.needsRebuild = true;
                }
            } else {
                // Gravity starts only once the piece has slid fully in (pieceY of three cells);
                // each fallInterval expiry books one more cell of travel into dropTimer.
                if (this.pieceY >= 3 * this.cellHeight && (this.fallTimer = (int)(this.fallTimer - this.frameDelta)) < 0) {
                    this.fallTimer = this.fallInterval;
                    this.dropTimer += this.cellHeight;
                }
                // Booked travel is paid out dropSpeed pixels per step and waits while a sideways
                // move runs; sideways moves advance fallSpeed pixels per step.
                if (this.moveDir == 0) {
                    if (this.dropTimer > 0) {
                        this.dropTimer -= this.dropSpeed;
                        this.pieceY += this.dropSpeed;
                    }
                } else if (this.moveDir < 0) {
                    this.pieceX -= this.fallSpeed;
                } else if (this.moveDir > 0) {
                    this.pieceX += this.fallSpeed;
                }
                this.pieceCol = this.pieceX / this.cellWidth;
                this.pieceRow = this.pieceY / this.cellHeight;
                // Rotation cycles the colors upward, [a, b, c] becoming [b, c, a], and is applied
                // at once rather than only at grid positions.
                if (this.pendingAction == 1) {
                    byte temp = this.currentPiece[0];
                    this.currentPiece[0] = this.currentPiece[1];
                    this.currentPiece[1] = this.currentPiece[2];
                    this.currentPiece[2] = temp;
                    this.pendingAction = -1;
                }
                // New moves start only at a grid position. A coordinate counts as aligned when
                // within one step past a cell edge and is then snapped: with cellWidth 15 and
                // fallSpeed 4, x goes 30, 34, 38, 42, 46, and 46 % 15 = 1 < 4 snaps it to 45.
                if (this.pieceX % this.cellWidth < this.fallSpeed && this.pieceY % this.cellHeight < this.dropSpeed) {
                    if (this.dropTimer < 0) {
                        this.dropTimer = 0;
                    }
                    this.pieceX -= this.pieceX % this.cellWidth;
                    this.pieceY -= this.pieceY % this.cellHeight;
                    this.moveDir = 0;
                    // A left move needs the neighbouring column empty for all three rows when
                    // vertical, or only the cell left of the first cell when flipped.
                    if (this.pendingAction == 2 && this.pieceCol > 0 && this.board[this.pieceRow][this.pieceCol - 1] == 0) {
                        if (this.flipped || this.board[this.pieceRow + 1][this.pieceCol - 1] == 0 && this.board[this.pieceRow + 2][this.pieceCol - 1] == 0) {
                            this.moveDir = -1;
                            this.pendingAction = -1;
                        }
                    } else if (this.pendingAction == 5 && (!this.flipped && this.pieceCol < 5 || this.flipped && this.pieceCol < 3) && this.board[this.pieceRow][this.pieceCol + 1] == 0) {
                        // A flipped piece spans pieceCol to pieceCol + 2, so it can move right
                        // only from columns below 3 and needs the cell at pieceCol + 3 empty.
                        if (this.flipped || this.board[this.pieceRow + 1][this.pieceCol + 1] == 0 && this.board[this.pieceRow + 2][this.pieceCol + 1] == 0) {
                            if (!this.flipped || this.board[this.pieceRow][this.pieceCol + 3] == 0) {
                                this.moveDir = 1;
                                this.pendingAction = -1;
                            }
                        }
                    } else if (this.pendingAction == 6) {
                        // Books one more cell of travel; while turboKey is held the action stays
                        // queued, so it repeats at each grid position until the key is released.
                        this.dropTimer += this.cellHeight;
                        if (!this.turboKey) {
                            this.pendingAction = -1;
                        }
                    } else if (this.pendingAction == 8) {
                        // Flipping to horizontal pivots on the middle cell: vertical cells at rows
                        // r to r + 2 of column c become row r + 1, columns c - 1 to c + 1, so c
                        // must be 1 to 4 and those three cells empty.
                        if (!this.flipped && this.pieceCol > 0 && this.pieceCol < 5 && this.board[this.pieceRow + 1][this.pieceCol - 1] == 0 && this.board[this.pieceRow + 1][this.pieceCol] == 0 && this.board[this.pieceRow + 1][this.pieceCol + 1] == 0) {
                            this.pieceX -= this.cellWidth;
                            this.pieceY += this.cellHeight;
                            this.flipped = true;
                            this.pieceCol = this.pieceX / this.cellWidth;
                            this.pieceRow = this.pieceY / this.cellHeight;
                        } else if (this.flipped && this.pieceRow < 13 && this.board[this.pieceRow - 1][this.pieceCol + 1] == 0 && this.board[this.pieceRow][this.pieceCol + 1] == 0 && this.board[this.pieceRow + 1][this.pieceCol + 1] == 0) {
                            // The reverse: horizontal cells at row r, columns c to c + 2, become
                            // column c + 1, rows r - 1 to r + 1.
                            this.pieceX += this.cellWidth;
                            this.pieceY -= this.cellHeight;
                            this.flipped = false;
                            this.pieceCol = this.pieceX / this.cellWidth;
                            this.pieceRow = this.pieceY / this.cellHeight;
                        }
                        // A flip that does not fit is discarded, not retried.
                        this.pendingAction = -1;
                    }
                }
                // A vertical piece lands at rows 11 to 13 or on a filled cell under its bottom; a
                // flipped piece lands at row 13 or when any of the three cells under it is filled.
                if (!this.flipped && (this.pieceRow == 11 || this.board[this.pieceRow + 3][this.pieceCol] != 0) || this.flipped && (this.pieceRow == 13 || this.board[this.pieceRow + 1][this.pieceCol] != 0 || this.board[this.pieceRow + 1][this.pieceCol + 1] != 0 || this.board[this.pieceRow + 1][this.pieceCol + 2] != 0)) {
                    if (!this.flipped) {
                        for (int i = 0; i < 3; ++i) {
                            this.board[this.pieceRow + i][this.pieceCol] = this.currentPiece[i];
                        }
                    } else {
                        for (int i = 0; i < 3; ++i) {
                            this.board[this.pieceRow][this.pieceCol + i] = this.currentPiece[i];
                        }
                    }
                    ++this.piecesPlaced;
                    // 1 makes the next step run collapseColumns, which starts the 500 ms delay
                    // before matches are checked.
                    this.clearTimer = 1;
                    if (!this.matchFlash) {
                        this.matchFlash = true;
                    }
                    // spawnPiece runs checkDanger first, so a landing that fills the top visible
                    // row can stop play here.
                    this.spawnPiece();
                    this.needsRebuild = true;
                }
            }
        }
        if (this.matchFlash) {
            ++this.flashTimer;
        }
        // matchFlash lasts three steps after a landing; ending it stops sounds unless the danger
        // warning is playing.
        if (this.flashTimer == 3) {
            this.matchFlash = false;
            this.flashTimer = 0;
            if (!this.inDanger) {
                this.stopSounds();
            }
        }
        // game.gameOver() is called on every update while gameOver stays set.
        if (this.gameOver) {
            this.running = false;
            this.game.gameOver();
        }
    }

    /**
     * Outside state 2 this draws the loading screen. In play it copies the back buffer, rebuilt
     * only when needsRebuild is set, then draws the moving parts over it: flying objects, the pop
     * flash, the falling piece, the preview area, the combo banner, the danger overlay and the
     * blinking side banners.
     */
    public void paintGame(Graphics g) {
        if (this.game.state != 2) {
            this.paintProgress(g);
            return;
        }
        if (this.needsRebuild) {
            this.drawBoard(this.backGraphics, true);
            this.needsRebuild = false;
        }
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        g.drawImage(this.backImage, 0, 0, 0);
        for (int i = 0; i < this.objectCount; ++i) {
            // objects[i][3] is a wobble phase and [4] is the flight progress out of 256 toward
            // (targetX, targetY). Both index levelData as a lookup table, so it must hold at least
            // 256 entries. An object past the target is no longer drawn.
            if (this.objects[i][4] > 256) continue;
            // The wobble radius grows from 10 by up to 20 * entry / 256 as the object flies; x
            // reads the table at the phase and y 64 entries further on, wrapping by & 0xFF.
            int scale = 10 + (this.levelData[this.objects[i][4] & 0xFF] * 20 >> 8);
            this.drawImage2(g, this.spriteImages[this.objects[i][2]], this.objects[i][0] + ((this.targetX - this.objects[i][0]) * this.objects[i][4] >> 8) + (this.levelData[this.objects[i][3] & 0xFF] * scale >> 8), this.objects[i][1] + ((this.targetY - this.objects[i][1]) * this.objects[i][4] >> 8) + (this.levelData[64 + this.objects[i][3] & 0xFF] * scale >> 8), 0);
            // Advanced here rather than in updateGame, so flight speed follows the paint rate:
            // progress 0, 25, up to 250 gives eleven drawn frames before passing 256.
            this.objects[i][3] = this.objects[i][3] + 22;
            this.objects[i][4] = this.objects[i][4] + 25;
        }
        if (this.popTimer < 300) {
            // The frame index is popTimer / 100, so 0 to 99 ms shows frame 0 and 200 to 299 ms
            // frame 2.
            this.drawImage2(g, this.flashImages[this.popTimer / 100], this.popX, this.popY, 0);
        }
        if (!this.flipped) {
            for (int i = 0; i < 3; ++i) {
                // Cell i is drawn at board row pieceRow + i with the same minus-4 row offset
                // drawBoard uses.
                this.drawSprite(g, this.currentPiece[i], this.boardX + this.pieceX, this.boardY + (i - 4) * this.cellHeight + this.pieceY);
            }
        } else {
            for (int i = 0; i < 3; ++i) {
                this.drawSprite(g, this.currentPiece[i], this.boardX + this.pieceX + i * this.cellWidth, this.boardY - 4 * this.cellHeight + this.pieceY);
            }
        }
        g.setClip(this.dangerX, this.dangerY, this.dangerWidth, this.dangerHeight);
        // The preview is clipped to the area at dangerX, dangerY: while pieceY is under 1.5 cells
        // the current piece scrolls out at twice its speed, then the next piece slides in from
        // above. With cellHeight 16, pieceY 32 draws it 2 * (48 - 32) = 32 pixels high, and from
        // pieceY 48 it rests.
        if (this.pieceY < this.cellHeight * 3 / 2) {
            for (int i = 0; i < 3; ++i) {
                this.drawSprite(g, this.currentPiece[i], this.dangerX + 3, this.dangerY + 1 + i * this.cellHeight + this.pieceY * 2);
            }
        } else {
            for (int i = 0; i < 3; ++i) {
                this.drawSprite(g, this.nextPiece[i], this.dangerX + 3, this.dangerY + 1 - 2 * Math.max(0, this.cellHeight * 3 - this.pieceY) + i * this.cellHeight);
            }
        }
        this.drawImage2(g, this.frameImage, this.dangerX, this.dangerY, 0);
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        // combo is 2 to 4 here, selecting comboImages 0 to 2; it blinks four paints on and four
        // off, centered over the board.
        if (this.combo > 1 && (this.frameCount & 7) < 4) {
            this.drawImage2(g, this.comboImages[this.combo - 2], (6 * this.cellWidth - this.comboImages[this.combo - 2].getWidth() >> 1) + this.boardX, this.screenHeight - this.comboImages[this.combo - 2].getHeight() >> 1, 0);
        }
        if (this.inDanger) {
            this.drawImage2(g, this.overlayImage, this.screenWidth - this.overlayImage.getWidth() >> 1, this.screenHeight - this.overlayImage.getHeight() >> 1, 0);
        }
        // Banners hide while danger shows and during the first 300 ms of each 750 ms blink cycle.
        if (this.blinkTimer > 300 && !this.inDanger) {
            g.drawImage(this.leftBanner, this.boardX - this.bonusX, 0, 0);
            g.drawImage(this.bottomBanner, this.boardX - this.roundX, this.cellHeight * 10 - this.bonusY, 0);
            g.drawImage(this.rightBanner, this.boardX + this.cellWidth * 6 - this.roundY, 0, 0);
        }
        ++this.frameCount;
    }

    public void readKeys(long keyMask) {
        // on these screen heights # and * are passed on as the two soft keys
        if (this.getHeight() == 127) {
            if ((keyMask & 0x800L) > 0L) {
                this.handleInput(0x4000L);
            } else if ((keyMask & 0x400L) > 0L) {
                this.handleInput(32768L);
            }
        }
        if (this.getHeight() == 182) {
            if ((keyMask & 0x800L) > 0L) {
                this.handleInput(0x4000L);
            } else if ((keyMask & 0x400L) > 0L) {
                this.handleInput(32768L);
            }
        }
        // handleInput can change the game state or restart threads; comparing with the snapshot
        // skips piece input when it did.
        Thread gameThread = this.gameThread;
        this.handleInput(keyMask);
        if (this.gameThread != gameThread || this.game.state != 2) {
            return;
        }
        // Later checks overwrite earlier ones, so with several keys held drop wins over flip, flip
        // over rotate, rotate over right and right over left. A new action also replaces one not
        // yet consumed.
        if (this.running) {
            if ((keyMask & 0x10L) > 0L) {
                this.pendingAction = 2;
            }
            if ((keyMask & 0x40L) > 0L) {
                this.pendingAction = 5;
            }
            if ((keyMask & 4L) > 0L) {
                this.pendingAction = 1;
            }
            if ((keyMask & 0x20L) > 0L) {
                this.pendingAction = 8;
            }
            if ((keyMask & 0x100L) > 0L) {
                this.pendingAction = 6;
                this.turboKey = true;
            }
        }
    }

    /**
     * Called with the mask after a release; clearing turboKey stops a held drop from re-queueing
     * itself.
     */
    public void onKeysUpdated(long keyMask) {
        this.update(keyMask);
        this.turboKey = false;
    }

    /**
     * Promotes the preview to the falling piece and rolls a new preview, unless checkDanger
     * reports the top row filled, in which case both stay as they are. Either way the piece
     * restarts at column 2 above the visible rows.
     */
    void spawnPiece() {
        this.checkDanger();
        if (!this.inDanger) {
            for (int i = 0; i < 3; ++i) {
                this.currentPiece[i] = this.nextPiece[i];
            }
            // Colors come from random(4) + 1 at levels 1 and 2 and random(5) + 1 from level 3; a
            // roll with all three cells equal is repeated.
            do {
                for (int i = 0; i < 3; ++i) {
                    this.nextPiece[i] = (byte)(GameMidlet.random(Math.min(5, 4 + this.level / 3)) + 1);
                }
            } while (this.nextPiece[0] == this.nextPiece[1] && this.nextPiece[0] == this.nextPiece[2]);
            // At most one special value replaces the middle cell, tested in the order 6, 8, 7
            // against the thresholds left by the last chain.
            int n = GameMidlet.random(9);
            if (GameMidlet.random(6) < this.minRoll) {
                this.nextPiece[1] = 6;
            } else if (n - 1 <= this.maxRoll) {
                this.nextPiece[1] = 8;
            } else if (n < this.dangerRoll) {
                this.nextPiece[1] = 7;
            }
        }
        this.pieceX = 2 * this.cellWidth;
        this.pieceY = 0;
        // Three cells of booked travel slide the piece into view without waiting for fallInterval;
        // the thresholds are zeroed so they affect one roll only.
        this.dropTimer = this.cellHeight * 3;
        this.maxRoll = 0;
        this.minRoll = 0;
        this.dangerRoll = 0;
        this.flipped = false;
    }

    /**
     * Marks every run of three in the visible rows first, then clears all marked cells together,
     * so crossing runs share cells and each cell is scored once. Returns whether anything was
     * cleared; a clear raises combo to at most 4 and sets clearTimer to 1000 for the collapse.
     */
    boolean clearMatches() {
        int points = 5;
        boolean cleared = false;
        // Rows 0 to 3 are never scanned as centers, but at row 4 the vertical and diagonal checks
        // read row 3 as a neighbour.
        for (int i = 4; i < 14; ++i) {
            for (int j = 0; j < 6; ++j) {
                this.markedCells[i][j] = false;
            }
        }
        // mark every cell that is part of a horizontal, vertical or diagonal run of three
        for (int i = 4; i < 14; ++i) {
            for (int j = 0; j < 6; ++j) {
                int test = this.board[i][j];
                if (test != 7 && test != 0) {
                    // Colors match when the bitwise AND of their masks is non-zero. Value 6 maps
                    // to -1 (all bits), so it matches any color. Values 0, 7 and 8 map to 0, so
                    // they never match.
                    if (j > 0 && j < 5 && (this.colorMasks[this.board[i][j - 1]] & this.colorMasks[test] & this.colorMasks[this.board[i][j + 1]]) != 0) {
                        this.markedCells[i][j + 1] = true;
                        this.markedCells[i][j] = true;
                        this.markedCells[i][j - 1] = true;
                    }
                    // For this vertical check, cells 1, 6, 1 give 1 & -1 & 1 = 1 and match, 1, 6,
                    // 2 give 0 and do not, and three wildcards give -1 and match.
                    if (i < 13 && (this.colorMasks[this.board[i - 1][j]] & this.colorMasks[test] & this.colorMasks[this.board[i + 1][j]]) != 0) {
                        this.markedCells[i + 1][j] = true;
                        this.markedCells[i][j] = true;
                        this.markedCells[i - 1][j] = true;
                    }
                    if (j > 0 && j < 5 && i < 13 && (this.colorMasks[this.board[i - 1][j - 1]] & this.colorMasks[test] & this.colorMasks[this.board[i + 1][j + 1]]) != 0) {
                        this.markedCells[i + 1][j + 1] = true;
                        this.markedCells[i][j] = true;
                        this.markedCells[i - 1][j - 1] = true;
                    }
                    if (j > 0 && j < 5 && i < 13 && (this.colorMasks[this.board[i + 1][j - 1]] & this.colorMasks[test] & this.colorMasks[this.board[i - 1][j + 1]]) != 0) {
                        this.markedCells[i - 1][j + 1] = true;
                        this.markedCells[i][j] = true;
                        this.markedCells[i + 1][j - 1] = true;
                    }
                }
            }
        }
        this.objectCount = 0;
        for (int i = 4; i < 14; ++i) {
            for (int j = 0; j < 6; ++j) {
                if (!this.markedCells[i][j]) continue;
                int test = this.board[i][j];
                for (int anim = 0; anim < 3; ++anim) {
                    // Each marked cell asks for three flying objects; once objectCap is reached
                    // the rest are skipped, but the cell is still cleared and scored.
                    if (this.objectCount < this.objectCap) {
                        this.objects[this.objectCount][0] = this.boardX + j * this.cellWidth + GameMidlet.random(this.cellWidth) - 8;
                        this.objects[this.objectCount][1] = this.boardY + (i - 4) * this.cellHeight + GameMidlet.random(this.cellHeight) - 8;
                        // The sprite index is the color minus one; a wildcard takes random(5).
                        this.objects[this.objectCount][2] = test == 6 ? GameMidlet.random(5) : test - 1;
                        this.objects[this.objectCount][3] = 64 + GameMidlet.random(128);
                        this.objects[this.objectCount][4] = 0;
                        ++this.objectCount;
                    }
                }
                // Points grow by 5 per cell in scan order and are multiplied by combo + 1: a first
                // clear of three cells scores 5 + 10 + 15 = 30, and the same cells as the second
                // link of a chain score 60.
                this.score += points * (this.combo + 1);
                points += 5;
                this.board[i][j] = 0;
                cleared = true;
            }
        }
        if (cleared) {
            // Resetting popTimer hides the pop flash while cells clear.
            this.popTimer = 1000;
            if (!this.alternateSfx) {
                this.playSound(162, false);
            } else {
                this.playSound(161, false);
            }
            this.combo = Math.min(this.combo + 1, 4);
            this.clearTimer = 1000;
        }
        return cleared;
    }

    public int getScore() {
        return this.score;
    }

    /**
     * Repaints the back buffer: background, landed cells of the visible rows clipped to the six by
     * ten board, a two-digit level at (scoreX, scoreY) and a five-digit score at (targetX,
     * targetY), where flying objects also head. Drawing advances special-cell counters through
     * drawCell, which may call back into this method.
     */
    void drawBoard(Graphics g, boolean drawAll) {
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        g.drawImage(this.background, 0, 0, 0);
        g.setClip(this.boardX, 0, this.cellWidth * 6, this.cellHeight * 10);
        for (int i = 0; i < 10; ++i) {
            for (int j = 0; j < 6; ++j) {
                if (this.board[i + 4][j] <= 0) continue;
                this.drawCell(g, this.board[i + 4][j], this.boardX + j * this.cellWidth, this.boardY + i * this.cellHeight);
            }
        }
        // level is capped at 99 in updateGame, so two digits suffice.
        this.scoreSprite.setFrame(this.level / 10);
        this.scoreSprite.drawAt(g, this.scoreX, this.scoreY);
        this.scoreSprite.setFrame(this.level % 10);
        this.scoreSprite.drawAt(g, this.scoreX + (this.digitSpacing + 1), this.scoreY);
        int score = this.getScore();
        // Digits are drawn right to left from the least significant; a score over 99999 shows only
        // its low five digits, so 123456 shows 23456.
        for (int s = 4; s >= 0; --s) {
            int numDigit = score % 10;
            this.scoreSprite.setFrame(numDigit);
            this.scoreSprite.drawAt(g, this.targetX + s * (this.digitSpacing + 1), this.targetY);
            score /= 10;
        }
    }

    public void drawImage2(Graphics g, Image img, int x, int y, int anchor) {
        g.drawImage(img, x, y, anchor);
    }

    /**
     * Draws one landed cell and, for values 7 and 8, advances their animation by one draw; the
     * pixel position is turned back into board row and column, so x and y must follow drawBoard's
     * layout.
     */
    void drawCell(Graphics g, int value, int x, int y) {
        int cellX = (x - this.boardX) / this.cellWidth;
        int cellY = (y - this.boardY) / this.cellHeight + 4;
        if (value == 7) {
            if (this.bombActive) {
                // bombCounter advances once per qualifying 7 drawn, so with two such cells it
                // moves twice per board draw.
                if (this.board[cellY - 2][cellX] != 0 && this.board[cellY - 1][cellX] != 0) {
                    ++this.bombCounter;
                    // On reaching clearCount every 7 with two filled cells above is removed, the
                    // columns collapse, which also starts the 500 ms delay before matches are
                    // rechecked, and the board is redrawn into the same graphics.
                    if (this.bombCounter == this.clearCount) {
                        do {
                            int i;
                            for (i = 0; i < 6; ++i) {
                                for (int j = 13; j >= 4; --j) {
                                    if (this.board[j][i] != 7 || this.board[j - 2][i] == 0 || this.board[j - 1][i] == 0) continue;
                                    this.board[j][i] = 0;
                                }
                            }
                        } while (--this.pendingClear >= 0);
                        this.collapseColumns();
                        this.bombCounter = 0;
                        this.bombActive = false;
                        this.drawBoard(g, false);
                    } else {
                        this.sparkSprite.setFrame(this.bombCounter);
                        this.sparkSprite.drawAt(g, x, y);
                    }
                } else {
                    this.sparkSprite.setFrame(0);
                    this.sparkSprite.drawAt(g, x, y);
                }
            } else {
                this.sparkSprite.setFrame(0);
                this.sparkSprite.drawAt(g, x, y);
            }
        } else if (value == 8) {
            if (this.bombReady) {
                ++this.dropCounter;
                // On the bombLimit-th draw this cell becomes random(5) + 1 and bombReady ends, so
                // any other 8 cell stays at frame 0 until a later collapse sets bombReady again.
                if (this.dropCounter == this.bombLimit) {
                    this.board[cellY][cellX] = (byte)(GameMidlet.random(5) + 1);
                    this.drawImage2(g, this.cellImages[this.board[cellY][cellX] - 1], x, y, 0);
                    this.bombReady = false;
                    this.dropCounter = 0;
                } else {
                    this.bombSprite.setFrame(this.dropCounter);
                    this.bombSprite.drawAt(g, x, y);
                }
            } else {
                this.bombSprite.setFrame(0);
                this.bombSprite.drawAt(g, x, y);
            }
        } else if (value == 6) {
            // Wildcard frames change every four paints, cycling through sparkFrames frames.
            this.comboSprite.setFrame((this.frameCount >> 2) % this.sparkFrames);
            this.comboSprite.drawAt(g, x, y);
        } else {
            this.drawImage2(g, this.cellImages[value - 1], x, y, 0);
        }
    }

    /**
     * Compacts each column downward, scanning rows 13 to 2 with a write index k starting at 13; k
     * never drops below j, so a write never hits a cell still to be read. It flags each 7 with two
     * filled cells above (bombActive, pendingClear) and any 8 (bombReady), empties rows above the
     * stack down to row 4, clears rows 0 to 3, drops flying objects and starts the 500 ms delay.
     */
    void collapseColumns() {
        byte last = 0;
        int changed = 0;
        for (int i = 0; i < 6; ++i) {
            int k = 13;
            // the floor under row 13 counts as filled
            last = 1;
            for (int j = 13; j >= 2; --j) {
                if (this.board[j][i] == 7) {
                    if (this.board[j - 2][i] != 0 && this.board[j - 1][i] != 0) {
                        this.bombActive = true;
                        ++this.pendingClear;
                    }
                } else if (this.board[j][i] == 8) {
                    this.bombReady = true;
                }
                if (this.board[j][i] != 0) {
                    // With rows 13, 12, 11 holding A, 0, B, A stays at 13 and B moves down to 12;
                    // B sat above a gap, so changed becomes 1.
                    this.board[k--][i] = this.board[j][i];
                    // changed is set only when a non-empty cell sits above an empty one, that is,
                    // when something actually fell. Only then is sound 161 played.
                    if (last == 0) {
                        changed = 1;
                    }
                }
                last = this.board[j][i];
            }
            while (k >= 4) {
                this.board[k--][i] = 0;
            }
        }
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 6; ++j) {
                this.board[i][j] = 0;
            }
        }
        if (!this.alternateSfx && changed != 0) {
            this.playSound(161, false);
        }
        this.objectCount = 0;
        this.delayTimer = 500;
    }

    /**
     * Counts columns whose top visible row, row 4, is filled, ignoring a column whose row 7 holds
     * a 7. If any, a clear that removes matches averts danger; otherwise it plays the warning,
     * starts the graceTime countdown and sets inDanger, after which updateGame skips all piece
     * logic until the timeout ends the game.
     */
    public void checkDanger() {
        int danger = 0;
        for (int i = 0; i < 6; ++i) {
            if (this.board[4][i] <= 0 || this.board[7][i] == 7) continue;
            ++danger;
        }
        if (danger > 0) {
            if (!this.clearMatches()) {
                this.playSound(165, false);
                this.dangerStart = System.currentTimeMillis();
                this.inDanger = true;
            }
        } else {
            this.inDanger = false;
        }
    }

    /**
     * Draws a falling or preview cell with the same images as drawCell but advances no counters,
     * so 7 and 8 always show frame 0.
     */
    void drawSprite(Graphics g, int value, int x, int y) {
        if (value == 8) {
            this.bombSprite.setFrame(0);
            this.bombSprite.drawAt(g, x, y);
        } else if (value == 7) {
            this.sparkSprite.setFrame(0);
            this.sparkSprite.drawAt(g, x, y);
        } else if (value == 6) {
            this.comboSprite.setFrame((this.frameCount >> 2) % this.sparkFrames);
            this.comboSprite.drawAt(g, x, y);
        } else {
            this.drawImage2(g, this.cellImages[value - 1], x, y, 0);
        }
    }
}
