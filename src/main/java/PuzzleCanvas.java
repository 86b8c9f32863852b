/*
 * Runs a falling-column match-three game on a full-screen Nokia canvas, along with its splash,
 * menu carousel, score-list and help screens. One Runnable serves five threads: run() compares the
 * current thread with the five thread fields, and each loop keeps going only while its field still
 * refers to it, so stopThreads() ends them by nulling the fields. Key events become bits in
 * keyMask, which handleGameInput passes to handleKeys for screen navigation and turns into a
 * pendingAction during play. The game thread calls updateGame and then repaints; paint goes to
 * renderGame, which draws the game in state 2 and otherwise the splash, menu, score-list or help
 * image through drawSplash. The board is a 14 by 6 byte grid whose top four rows lie above the ten
 * visible ones, and millisecond timers order the landing, clearing, collapsing and respawning. A
 * separate path blits indexed images into a 4444 pixel buffer, which drawLayer flushes through
 * DirectGraphics.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class PuzzleCanvas extends FullCanvas implements Runnable {
  /**
   * The Vector created by the latest addLayer call; addToLayer does not use it and looks layers up
   * by id instead.
   */
  Vector currentLayer;
  public GameMidlet midlet;
  /**
   * Set by paint and cleared on each pass of runGameLoop; with pauseWhenInactive true, the game
   * advances only on passes that follow a paint, so updates stop while the canvas is not being
   * painted.
   */
  public boolean needsRedraw = true;
  /**
   * Each element is a Vector of FrameSprite or Drawable objects; the index returned by addLayer is
   * the layer id used by addToLayer and drawLayer.
   */
  Vector layers = new Vector();
  /**
   * players, loadedSoundIds and soundTypeIds are parallel lists that startSound fills together:
   * entry i of loadedSoundIds names the sound whose Player is entry i here and whose format index
   * is entry i of soundTypeIds.
   */
  Vector players = new Vector();
  Vector loadedSoundIds = new Vector();
  Vector soundTypeIds = new Vector();
  private int progressMax = 100;
  /**
   * Row-major 4444 pixels for the viewport, viewWidth per row; ensureBuffers creates it on first
   * use and setViewport drops it when the size changes.
   */
  public short[] pixelBuffer;
  /**
   * One row that flushBuffer copies over every row of pixelBuffer after drawing it, so each
   * frame's blits start from a buffer filled with this row.
   */
  public short[] lineBuffer;
  /**
   * Viewport rectangle in screen pixels; drawTileRows subtracts its origin from positions, and
   * pixelBuffer has its size.
   */
  public int viewWidth;
  public int viewHeight;
  public int viewX;
  public int viewY;
  /**
   * Set by drawTileRows and drawScaledTile after they write pixels, and cleared by flushBuffer;
   * drawLayer flushes only when it is set.
   */
  public boolean dirty;
  public boolean useLineCopy = true;
  /**
   * Parallel to mimeTypes: startSound tries the extensions in this order and passes the MIME type
   * at the same index to Manager.createPlayer.
   */
  static final String[] fileExtensions = new String[] {".mid",".wav",".amr"};
  static final String[] mimeTypes = new String[] {"audio/midi","audio/x-wav","audio/amr"};
  public Thread gameThread = null;
  /**
   * Target frame length in milliseconds; runGameLoop sleeps for whatever part of it a frame left
   * unused, but never less than 5 ms.
   */
  int frameMillis = 0;
  /**
   * When false, the directional game actions set the bits of keys 4, 6, 2, 8 and 5 instead of
   * BIT_LEFT, BIT_RIGHT, BIT_UP, BIT_DOWN and BIT_FIRE, so the game code can test only the numeric
   * bits.
   */
  public boolean useAlternateKeys = false;
  public byte[] waveTable;
  public boolean pauseWhenInactive = true;
  /**
   * One bit per key in keyMask: digits 0 to 9 use bits 0 to 9, star and pound use bits 10 and 11,
   * the two soft keys bits 14 and 15, and the directions and fire bits 22 to 26.
   */
  public static final int BIT_NUM0 = 1;
  public static final int BIT_NUM1 = 2;
  public static final int BIT_NUM2 = 4;
  public static final int BIT_NUM3 = 8;
  public static final int BIT_NUM4 = 16;
  public static final int BIT_NUM5 = 32;
  public static final int BIT_NUM6 = 64;
  public static final int BIT_NUM7 = 128;
  public static final int BIT_NUM8 = 256;
  public static final int BIT_NUM9 = 512;
  public static final int BIT_STAR = 1024;
  public static final int BIT_POUND = 2048;
  public static final int FLAG_4096 = 4096;
  public static final int FLAG_8192 = 8192;
  public static final int BIT_SOFT1 = 16384;
  public static final int BIT_SOFT2 = 32768;
  public static final int FLAG_65536 = 65536;
  public static final int FLAG_131072 = 131072;
  public static final int FLAG_262144 = 262144;
  public static final int FLAG_524288 = 524288;
  public static final int FLAG_1048576 = 1048576;
  public static final int FLAG_2097152 = 2097152;
  public static final int BIT_LEFT = 4194304;
  public static final int BIT_RIGHT = 8388608;
  public static final int BIT_UP = 16777216;
  public static final int BIT_DOWN = 33554432;
  public static final int BIT_FIRE = 67108864;
  public static final int FLAG_2 = 2;
  /**
   * Key codes of the two soft keys, read from config 5000 and 5001 by loadResources; keyPressed
   * tests them before any other key.
   */
  public int[] keyCodes = new int[2];
  // bit mask of the keys currently held down
  public long keyMask;
  public static final int PIECE_TYPES = 7;
  public static final int FRAME_LIMIT = 20;
  public static final int MENU_MAX = 10;
  /**
   * Each of these fields refers to its thread only while that loop should keep running; run()
   * tells the loops apart by comparing the current thread with them.
   */
  Thread menuThread = null;
  Thread creditsThread = null;
  Thread splashThread = null;
  Thread helpThread = null;
  int progress = 0;
  int menuIndex = 0;
  int scrollDirection = 0;
  Image menuBackground = null;
  Image titleImage = null;
  Image splashImage = null;
  Graphics offscreenGraphics = null;
  Command[] menuCommands;
  Command selectedCommand;
  long frameCounter = 0;
  /**
   * Time at which the current carousel slide began; runMenu works out how far the slide has got
   * from it.
   */
  long moveStartTime = -1L;
  /**
   * 0 while the carousel is still; otherwise the slide in progress, where 5 moves the items one
   * spacing to the right and any other value moves them to the left.
   */
  int menuAnimStep = 0;
  int menuCount;
  /**
   * False until the first key press in state 1, which handleKeys uses only to set it; until then
   * runMenu draws just the background.
   */
  boolean started = false;
  Font font;
  Vector menuItems;
  /**
   * X position of each menu item when the current slide began, indexed like menuItems.
   */
  int[] startX;
  /**
   * Leftmost and rightmost item positions of the carousel; an item that slides past one end is
   * placed at the other.
   */
  int minItemX;
  int maxItemX;
  int itemSpacing;
  int menuLayer;
  /**
   * Packed RGB colours from config, set by setupMenu; the menu, score-list, help and progress
   * drawing all use them.
   */
  int textColor = 0;
  int backgroundColor = 0;
  /**
   * Help text area: lines are wrapped to textWidth and drawn from y 16 within textHeight pixels.
   */
  int textWidth = this.getWidth() - 10;
  int textHeight = this.getHeight() - 26;
  int lineWidth;
  int lineHeight;
  /**
   * runHelp uses this as the y position of the next help line while drawing, not as a count.
   */
  int visibleLines = 2;
  int textPos;
  int lineLength;
  /**
   * Scratch values for the word wrap in initHelp and the line index in runHelp; they carry nothing
   * from one call to the next.
   */
  int scratchIndex;
  int foundPos;
  /**
   * Largest help scroll offset in pixels, set by initHelp.
   */
  int maxScroll = 0;
  /**
   * Bold small font for titles, menu labels and line breaks in the help wrap; bodyFont, plain,
   * measures and draws the help lines.
   */
  Font smallFont = Font.getFont(0,1, Font.SIZE_SMALL);
  Font bodyFont = Font.getFont(0,0, Font.SIZE_SMALL);
  String helpText;
  String remainingText;
  String currentLine;
  String helpTitle;
  Vector helpLines;
  /**
   * Help scroll position in pixels; runHelp moves it 8 at a time and keeps it within 0 to
   * maxScroll.
   */
  int scrollOffset = 0;
  int levelCount;
  private boolean unusedFlag;
  /**
   * Records which loop run() started on the latest thread to enter it: 0 splash, 1 menu, 2 game, 3
   * credits, 4 help.
   */
  private int threadId;
  /**
   * Refers to the same array as waveTable, assigned in loadLevelConfig. It is indexed 0 to 255 as
   * one period of a wave, and the entry 64 steps later serves as the cosine partner, the way
   * runMenu pairs x and y.
   */
  byte[] speedTable;
  /**
   * Colour bit per cell type, indexed by the type itself. Types 1 to 5 get one bit each. Type 6
   * gets -1, every bit, so it matches any colour. 0, 7 and 8 match nothing.
   */
  final int[] pieceBits = {0,1,2,4,8,16,-1,0,0};
  final int screenWidth = this.getWidth();
  final int screenHeight = this.getHeight();
  final byte valueA = 5;
  final byte valueB = 6;
  final byte valueC = 8;
  final byte valueD = 7;
  final byte valueE = 6;
  final byte valueF = 10;
  /**
   * Pixel position of visible board row 4, column 0; boardY is read from config as a
   * sign-and-magnitude value, so it may be negative.
   */
  int boardX;
  int boardY;
  /**
   * Size of one board cell in pixels; piece positions, landing tests and all board drawing work in
   * multiples of these.
   */
  int cellWidth;
  int cellHeight;
  int unusedA;
  int unusedB;
  /**
   * Capacity of particles, from config 10; clearMatches stops adding particles once it is full.
   */
  int maxParticles;
  /**
   * Screen position of the five score digits, which is also where clear particles fly to.
   */
  int targetX;
  int targetY;
  int levelX;
  int levelY;
  int digitSpacing;
  int slideStep;
  int fallStep;
  /**
   * Rectangle of the next-piece window; renderGame clips to it while drawing the preview and then
   * draws frameImage over it.
   */
  int clipX;
  int clipY;
  int clipWidth;
  int clipHeight;
  int digitWidth;
  int digitHeight;
  int spriteWidth;
  int spriteHeight;
  int hintX;
  int hintY;
  int hintWidth;
  int hintHeight;
  /**
   * pieceCol and pieceRow are the board cell of the piece's first cell, derived from pieceX and
   * pieceY, which are pixels measured from board row 0, four rows above the visible area.
   */
  int pieceCol;
  int pieceRow;
  int pieceX;
  int pieceY;
  /**
   * Pixels the piece still has to fall; each update without sideways motion moves the piece down
   * by fallStep and takes fallStep off this.
   */
  int dropAccum;
  /**
   * Sideways motion in progress: -1 left, 1 right, 0 none; it is reset to 0 whenever the piece is
   * aligned to a cell.
   */
  int moveDir;
  /**
   * Queued player action, applied by updateGame: 1 cycles the cells, 2 moves left, 5 moves right,
   * 6 drops one row, and 8 turns the piece between upright and lying; -1 means none.
   */
  int pendingAction;
  int level;
  int score;
  /**
   * fallTimer counts down fallInterval between automatic one-row drops; clearTimer and spawnTimer
   * count down the waits before the next collapse and the next match check.
   */
  int fallTimer;
  int fallInterval;
  int clearTimer;
  int spawnTimer;
  /**
   * Sized by maxParticles in loadLevelConfig; clearMatches fills it and renderGame draws and
   * advances it.
   */
  int[][] particles;
  int particleCount;
  /**
   * Length of the current chain of clears, capped at 5; it multiplies the score of each cleared
   * cell and picks the combo image.
   */
  int comboCount;
  /**
   * Pieces landed since the last level up; the eighth one ends the level.
   */
  int pieceCount;
  int flashX;
  int flashY;
  /**
   * Milliseconds since the current sparkle started; below 300, renderGame draws one of three
   * sparkle frames, and clearMatches sets it to 1000 to hide the sparkle.
   */
  int flashTimer;
  /**
   * Runs from 0 to 750 ms and then starts over; renderGame hides the frame images during the first
   * 300 ms of each cycle.
   */
  int blinkTimer = 750;
  /**
   * Chances that the next spawned piece gets a gem, bomb or skull as its middle cell; updateGame
   * sets them from the chain length and spawnPiece clears them.
   */
  int gemChance;
  int bombChance;
  int skullChance;
  int animFrame;
  /**
   * Counts updates while comboActive is set; the third one clears comboActive, resets the count
   * and stops sounds unless the board is in danger.
   */
  int dangerFrames;
  /**
   * Milliseconds, from config 37, that the danger state lasts before the game ends.
   */
  int dangerDelay;
  /**
   * Number of gem animation frames; a gem shows frame (animFrame >> 2) % animCount.
   */
  byte animCount;
  byte skullFrameCount;
  byte bombFrameCount;
  byte leftOffsetX;
  byte bottomOffsetX;
  byte bottomOffsetY;
  byte skullFrame;
  byte bombFrame;
  /**
   * Number of skulls that collapseColumns found with two filled cells above them; drawCell repeats
   * its skull removal pass pendingClears + 1 times.
   */
  byte pendingClears;
  byte rightOffsetX;
  /**
   * board[row][column]: rows 0 to 3 lie above the visible area and rows 4 to 13 are drawn. Cell
   * values: 0 empty, 1 to 5 plain blocks, 6 gem, 7 skull, 8 bomb, as drawCell renders them.
   */
  byte[][] board = new byte[14][6];
  /**
   * Cell types of the falling piece and of the next one; the first cell is the top one when the
   * piece is upright and the left one when it lies.
   */
  byte[] currentPiece = new byte[3];
  byte[] nextPiece = new byte[3];
  long frameDelta;
  long lastTime;
  long nowTime;
  long dangerStart;
  Graphics boardGraphics;
  Image boardImage;
  Image unusedImage;
  Image scrollImage;
  Image[] blockImages;
  Image[] flashImages;
  Image[] particleImages;
  Image frameImage;
  Image dangerImage;
  Image[] comboImages;
  Image leftImage;
  Image rightImage;
  Image bottomImage;
  Image backgroundImage;
  boolean dangerLatched;
  boolean comboActive;
  boolean redrawBoard;
  boolean bombPending;
  boolean skullPending;
  /**
   * Visible cells that clearMatches found in a run of three; rows 4 to 13 are reset at the start
   * of each call.
   */
  boolean[][] matchMarks = new boolean[14][6];
  boolean inDanger;
  /**
   * False when the piece stands upright in column pieceCol, rows pieceRow to pieceRow + 2; true
   * when it lies in row pieceRow, columns pieceCol to pieceCol + 2.
   */
  boolean pieceFlipped;
  boolean running;
  /**
   * True while the down key is held, so a drop action stays queued and adds one row at every
   * aligned update until releaseKeys clears it.
   */
  boolean holdFlag;
  FrameSprite scoreDisplay;
  FrameSprite gemDisplay;
  FrameSprite bombDisplay;
  FrameSprite skullDisplay;
  GameMidlet gameMidlet;
  private GameMidlet unusedMidlet;

  /**
   * The viewport covers the whole canvas, so drawTileRows positions are screen positions.
   */
  public void setMidlet(GameMidlet gameMidlet) {
    this.midlet = gameMidlet;
    setViewport(0,0,this.getWidth(),this.getHeight());
  }

  public int addLayer() {
    currentLayer = new Vector();
    layers.addElement(currentLayer);
    return layers.size() - 1;
  }

  /**
   * Setting needsRedraw after painting lets runGameLoop run one update for this painted frame.
   */
  public void paint(Graphics g) {
    renderGame(g);
    needsRedraw = true;
  }

  public void playSound(int soundId) {
    startSound(soundId,false);
  }

  /**
   * Plays a sound by id once, or forever when loop is true, after stopping every cached player. A
   * sound is loaded on first use and its Player is kept, so later calls only restart it, and the
   * loop flag of a later call is not applied. Nothing plays until midlet.ready is set, and any
   * error is swallowed.
   */
  public void startSound(int soundId,boolean loop) {
    if(!midlet.ready)
      return;
    stopSounds();
    if(loadedSoundIds.indexOf(new Integer(soundId)) > -1) {
      Player player;
      try {
        player = (Player)players.elementAt(loadedSoundIds.indexOf(new Integer(soundId)));
        if(player != null)
          player.start();
      }
      catch(Throwable t) {}
      return;
    }
    InputStream stream = null;
    int format;
    // sound resources are named by the hex id, trying each known format
    for(format = 0; format < 3; ++format) {
      stream = this.getClass().getResourceAsStream("/_" + Integer.toHexString(soundId).toUpperCase() + fileExtensions[format]);
      if(stream != null)
        break;
    }
    Player player;
    // When no resource was found in any format, stream is null and the call does nothing; the id
    // is not recorded, so the next call searches again.
    if(stream != null) {
      try {
        player = Manager.createPlayer(stream,mimeTypes[format]);
        // The id is recorded only after createPlayer succeeds, so a failed creation caches
        // nothing; if a later step fails, the player is still cached.
        loadedSoundIds.addElement(new Integer(soundId));
        soundTypeIds.addElement(new Integer(format));
        players.addElement(player);
        // A loop count of -1 makes the MMAPI player repeat until it is stopped.
        player.setLoopCount(loop ? -1 : 1);
        player.realize();
        player.prefetch();
        player.start();
      }
      catch(Throwable t) {}
    }
  }

  /**
   * Stops the cached players in list order; an exception from one of them ends the call at that
   * player.
   */
  public void stopSounds() {
    try {
      for(int i = 0; i < players.size(); ++i)
        ((Player)players.elementAt(i)).stop();
      return;
    }
    catch(Exception ex) {
      return;
    }
  }

  public void addToLayer(int layerId,Object obj) {
    ((Vector)layers.elementAt(layerId)).addElement(obj);
  }

  /**
   * Draws a layer's objects from the last added to the first, so the first added ends up on top:
   * FrameSprite objects through drawOn with this canvas, other Drawable objects through draw.
   * Afterwards any pixels the blitters left in pixelBuffer are flushed onto g.
   */
  public void drawLayer(int layerId,Graphics g,int offX,int offY) {
    Vector layer = (Vector)layers.elementAt(layerId);
    for(int i = layer.size() - 1; i >= 0; --i) {
      Object obj = layer.elementAt(i);
      if(obj instanceof FrameSprite)
        ((FrameSprite)obj).drawOn(this,g,offX,offY,false);
      else if(obj instanceof Drawable)
        ((Drawable)obj).draw(g,offX,offY);
    }
    if(dirty)
      flushBuffer(g);
  }

  /**
   * Moving the viewport keeps the buffers, while a new width or height drops them so that
   * ensureBuffers reallocates them at the new size.
   */
  public void setViewport(int vpX,int vpY,int vpW,int vpH) {
    viewX = vpX;
    viewY = vpY;
    if(vpW != viewWidth || vpH != viewHeight) {
      lineBuffer = null;
      pixelBuffer = null;
    }
    viewWidth = vpW;
    viewHeight = vpH;
  }

  /**
   * Draws pixelBuffer onto g, clipped to the viewport, in the DirectGraphics 4444 format with
   * transparency; then, with useLineCopy, copies lineBuffer over each row so the next frame's
   * blits start from that row's content.
   */
  public void flushBuffer(Graphics g) {
    if(dirty) {
      DirectGraphics gfx = DirectUtils.getDirectGraphics(g);
      g.setClip(viewX,viewY,viewWidth,viewHeight);
      gfx.drawPixels(pixelBuffer,true,0,viewWidth,viewX,viewY,viewWidth,viewHeight,0,4444);
      // Each step of i is the start of one row: for a view 4 pixels wide and 3 high, the copies
      // land at 0, 4 and 8.
      if(useLineCopy)
        for(int i = 0; i < pixelBuffer.length; i += viewWidth)
          System.arraycopy(lineBuffer,0,pixelBuffer,i,viewWidth);
    }
    dirty = false;
  }

  /**
   * Allocates the buffers on first use after construction or after a size change; later calls keep
   * what the blitters have written.
   */
  public void ensureBuffers() {
    if(pixelBuffer == null) {
      pixelBuffer = new short[viewWidth * viewHeight];
      if(useLineCopy)
        lineBuffer = new short[viewWidth];
    }
  }

  /**
   * Copies an indexed image into pixelBuffer at a view-relative position, clipped to both the clip
   * rectangle and the view. packed selects packed 4-bit source data, flip mirrors horizontally and
   * flipY vertically. A palette entry of 0 is transparent: that pixel is left unchanged.
   */
  public void drawTileRows(Graphics g,byte[] pixels,boolean packed,int width,int height,short[] palette,int x,int y,boolean flip,boolean flipY,int clipLeft,int clipTop,int clipRight,int clipBottom) {
    int srcX = 0;
    int srcY = 0;
    int fullWidth = width;
    int fullHeight = height;
    // Destination and clip are turned into buffer coordinates by subtracting the viewport origin,
    // and the clip is then narrowed to the buffer.
    int destX = x - viewX;
    int destY = y - viewY;
    int clipL = clipLeft - viewX;
    int clipT = clipTop - viewY;
    int clipR = clipRight - viewX;
    int clipB = clipBottom - viewY;
    if(clipL < 0)
      clipL = 0;
    if(clipR > viewWidth)
      clipR = viewWidth;
    if(clipT < 0)
      clipT = 0;
    if(clipB > viewHeight)
      clipB = viewHeight;
    // Each clip trims the rectangle and moves the source start by the trimmed amount. Example:
    // viewX 0, x -3, width 10 and clipLeft 0 give destX -3, so width becomes 7, srcX 3 and destX
    // 0. An image clipped away entirely returns before touching the buffer.
    if(destY < clipT) {
      height += destY - clipT;
      if(height <= 0)
        return;
      srcY = -(destY - clipT);
      destY = clipT;
    }
    if(destY + height > clipB) {
      height = clipB - destY;
      if(height <= 0)
        return;
    }
    if(destX < clipL) {
      width += destX - clipL;
      if(width <= 0)
        return;
      srcX = -(destX - clipL);
      destX = clipL;
    }
    if(destX + width > clipR) {
      width = clipR - destX;
      if(width <= 0)
        return;
    }
    // pixIdx walks the buffer; after each row, rowSkip moves it to the same column of the next
    // row, for example 160 for viewWidth 176 and width 16.
    int pixIdx = destY * viewWidth + destX;
    int rowSkip = viewWidth - width;
    ensureBuffers();
    // With mirroring, srcX and srcY become the far end of the source region, and reading runs
    // backwards from there.
    if(flipY)
      srcY = fullHeight - 1 - srcY;
    if(flip)
      srcX = fullWidth - 1 - srcX;
    if(packed) {
      // two 4-bit pixels per byte, high nibble first
      boolean alignLeft = (srcX & 1) == 1;
      // alignLeft and alignRight mark a half byte at the start or end of each row. Example without
      // flip: srcX 3 and width 4 read the low nibble of byte 1, both nibbles of byte 2 and the
      // high nibble of byte 3, that is pixels 3 to 6; packedWidth is (1 + 4 + 1) >> 1 = 3 bytes,
      // less 2 for the halves, leaving 1 whole byte.
      boolean alignRight = (srcX + width & 1) == 1;
      // Bytes per source row, rounded up: a width of 5 needs 3.
      int packedStride = fullWidth + 1 >> 1;
      int packedWidth;
      int stepAdjust;
      // stepAdjust is computed from the bytes touched per row, half bytes included, so after a row
      // it brings the source index to the start of the next row, or of the previous row with
      // flipY.
      if(!flip) {
        packedWidth = (srcX & 1) + width + 1 >> 1;
        if(!flipY)
          stepAdjust = packedStride - packedWidth;
        else
          stepAdjust = -packedStride - packedWidth;
      } else {
        // Mirrored, the row is read leftwards from srcX. Example: srcX 6 and width 4 read the high
        // nibble of byte 3, then byte 2 low and high, then the low nibble of byte 1, that is
        // pixels 6, 5, 4 and 3.
        packedWidth = 1 - (srcX & 1) + width + 1 >> 1;
        if(!flipY)
          stepAdjust = packedStride + packedWidth;
        else
          stepAdjust = -packedStride + packedWidth;
        alignLeft = !alignLeft;
        alignRight = !alignRight;
      }
      int pixelIdx = srcY * packedStride + (srcX >> 1);
      if(alignLeft)
        --packedWidth;
      if(alignRight)
        --packedWidth;
      short px;
      short px2;
      byte pk;
      int i;
      if(!flip) {
        for(i = height; i > 0; --i) {
          if(alignLeft) {
            if((px = palette[pixels[pixelIdx++] & 15]) != 0)
              pixelBuffer[pixIdx] = px;
            ++pixIdx;
          }
          for(int n = packedWidth; n > 0; --n) {
            pk = pixels[pixelIdx++];
            // The high nibble is used unshifted as an index, so palette must hold high-nibble
            // colours at 16, 32 and so on up to 240, and low-nibble colours at 1 to 15; index 0
            // serves both, and any 0 entry is transparent.
            if((px = palette[pk & 240]) != 0)
              pixelBuffer[pixIdx] = px;
            ++pixIdx;
            if((px2 = palette[pk & 15]) != 0)
              pixelBuffer[pixIdx] = px2;
            ++pixIdx;
          }
          if(alignRight) {
            if((px = palette[pixels[pixelIdx++] & 240]) != 0)
              pixelBuffer[pixIdx] = px;
            ++pixIdx;
          }
          pixIdx += rowSkip;
          pixelIdx += stepAdjust;
        }
      } else {
        for(i = height; i > 0; --i) {
          if(alignLeft) {
            if((px = palette[pixels[pixelIdx--] & 240]) != 0)
              pixelBuffer[pixIdx] = px;
            ++pixIdx;
          }
          for(int n = packedWidth; n > 0; --n) {
            pk = pixels[pixelIdx--];
            if((px = palette[pk & 15]) != 0)
              pixelBuffer[pixIdx] = px;
            ++pixIdx;
            if((px2 = palette[pk & 240]) != 0)
              pixelBuffer[pixIdx] = px2;
            ++pixIdx;
          }
          if(alignRight) {
            if((px = palette[pixels[pixelIdx--] & 15]) != 0)
              pixelBuffer[pixIdx] = px;
            ++pixIdx;
          }
          pixIdx += rowSkip;
          pixelIdx += stepAdjust;
        }
      }
    } else {
      // After width pixels, stepAdjust reaches the start of the next row: fullWidth - width when
      // reading forwards, fullWidth + width when mirrored, because the index then moved backwards.
      int stepAdjust;
      if(!flip) {
        if(!flipY)
          stepAdjust = fullWidth - width;
        else
          stepAdjust = -fullWidth - width;
      } else if(!flipY) {
        stepAdjust = fullWidth + width;
      } else {
        stepAdjust = -fullWidth + width;
      }
      // Unpacked, each byte is a palette index; Java bytes are signed, so the indices must stay
      // within 0 to 127.
      int pixelIdx = srcY * fullWidth + srcX;
      short px;
      int i;
      if(!flip) {
        for(i = height; i > 0; --i) {
          for(int n = width; n > 0; --n) {
            if((px = palette[pixels[pixelIdx++]]) != 0)
              pixelBuffer[pixIdx] = px;
            ++pixIdx;
          }
          pixIdx += rowSkip;
          pixelIdx += stepAdjust;
        }
      } else {
        for(i = height; i > 0; --i) {
          for(int n = width; n > 0; --n) {
            if((px = palette[pixels[pixelIdx--]]) != 0)
              pixelBuffer[pixIdx] = px;
            ++pixIdx;
          }
          pixIdx += rowSkip;
          pixelIdx += stepAdjust;
        }
      }
    }
    // Marks the buffer for the next flushBuffer; the early returns above leave this flag as it
    // was.
    dirty = true;
  }

  /**
   * Stretches a width by height indexed image to scaledWidth by scaledHeight into pixelBuffer,
   * sampling the nearest source pixel and clipping like drawTileRows. Unlike drawTileRows, x and y
   * are used as buffer positions without subtracting the viewport origin. When flip is set, flipY
   * is not applied. The palette layout and the transparency of 0 entries are the same as in
   * drawTileRows.
   */
  public void drawScaledTile(Graphics g,byte[] pixels,boolean packed,int width,int height,short[] palette,int x,int y,int scaledWidth,int scaledHeight,boolean flip,boolean flipY,int clipLeft,int clipTop,int clipRight,int clipBottom) {
    int srcY = 0;
    int srcX = 0;
    if(scaledWidth == 0 || scaledHeight == 0)
      return;
    // 16.16 fixed point source steps per destination pixel
    int yStep = height * 65536 / scaledHeight;
    // Example: width 8 drawn 16 wide gives xStep 32768, half a source pixel per output pixel, so
    // each source column appears twice.
    int xStep = width * 65536 / scaledWidth;
    int clipL = clipLeft - viewX;
    int clipT = clipTop - viewY;
    int clipR = clipRight - viewX;
    int clipB = clipBottom - viewY;
    if(clipL < 0)
      clipL = 0;
    if(clipR > viewWidth)
      clipR = viewWidth;
    if(clipT < 0)
      clipT = 0;
    if(clipB > viewHeight)
      clipB = viewHeight;
    if(y < clipT) {
      scaledHeight += y - clipT;
      if(scaledHeight <= 0)
        return;
      // Clipping skips output rows, and srcY moves on by one yStep for each skipped row; srcX is
      // handled the same way below.
      srcY += -(y - clipT) * yStep;
      y = clipT;
    }
    if(y + scaledHeight > clipB) {
      scaledHeight = clipB - y;
      if(scaledHeight <= 0)
        return;
    }
    if(x < clipL) {
      scaledWidth += x - clipL;
      if(scaledWidth <= 0)
        return;
      srcX += -(x - clipL) * xStep;
      x = clipL;
    }
    if(x + scaledWidth > clipR) {
      scaledWidth = clipR - x;
      if(scaledWidth <= 0)
        return;
    }
    int pixIdx = y * viewWidth + x;
    int rowSkip = viewWidth - scaledWidth;
    if(flip) {
      // Mirroring starts at the right edge of the last source column, less the clipped offset, and
      // steps backwards; with width 8 and no clipping it starts at 7 << 16 plus 65535.
      srcX = (width - 1 << 16) + 65535 - srcX;
      xStep = -xStep;
    } else if(flipY) {
      srcY = (height - 1 << 16) + 65535 - srcY;
      yStep = -yStep;
    }
    ensureBuffers();
    if(packed) {
      int packedStride = width + 1 >> 1;
      for(int row = scaledHeight; row > 0; --row) {
        // Start of the source row, from the integer part of srcY.
        int rowIdx = (srcY >> 16) * packedStride;
        int colAcc = srcX;
        for(int col = scaledWidth; col > 0; --col) {
          short px;
          // colAcc >> 16 is the source column: bit 16 is its parity, which picks the high nibble
          // for even columns and the low nibble for odd ones, and colAcc >> 17 is its byte within
          // the row.
          if((colAcc & 65536) == 0)
            px = palette[pixels[rowIdx + (colAcc >> 17)] & 240];
          else
            px = palette[pixels[rowIdx + (colAcc >> 17)] & 15];
          if(px != 0)
            pixelBuffer[pixIdx] = px;
          ++pixIdx;
          colAcc += xStep;
        }
        srcY += yStep;
        pixIdx += rowSkip;
      }
    } else {
      for(int row = scaledHeight; row > 0; --row) {
        int rowIdx = (srcY >> 16) * width;
        int colAcc = srcX;
        for(int col = scaledWidth; col > 0; --col) {
          short px;
          if((px = palette[pixels[rowIdx + (colAcc >> 16)]]) != 0)
            pixelBuffer[pixIdx] = px;
          ++pixIdx;
          colAcc += xStep;
        }
        srcY += yStep;
        pixIdx += rowSkip;
      }
    }
    dirty = true;
  }

  public void setPauseChanged(boolean state) {}

  /**
   * Binds the midlet, builds the wave table and reads the two soft-key codes; config values above
   * 32767 are taken as negative 16-bit numbers, so 65530 becomes -6.
   */
  public void loadResources(GameMidlet gameMidlet) {
    setMidlet(gameMidlet);
    waveTable = GameMidlet.createWaveTable(5);
    for(int i = 0; i < 2; ++i) {
      keyCodes[i] = gameMidlet.getConfig(5000 + i);
      if(keyCodes[i] > 32767)
        keyCodes[i] -= 65536;
    }
  }

  /**
   * Each pass updates the game, paints synchronously through repaint and serviceRepaints, then
   * sleeps for the rest of frameMillis, at least 5 ms; for example, frameMillis 50 and a 12 ms
   * pass give a 38 ms sleep. The loop ends once gameThread no longer refers to the running thread.
   */
  public void runGameLoop() {
    long now = System.currentTimeMillis();
    long refreshTime = 5L;
    while(Thread.currentThread() == gameThread && gameThread != null) {
      long frameStart = System.currentTimeMillis();
      long dt = (int)(frameStart - now);
      now = frameStart;
      if(needsRedraw || !pauseWhenInactive)
        updateGame(dt);
      needsRedraw = false;
      this.repaint();
      this.serviceRepaints();
      try {
        Thread.currentThread();
        Thread.sleep(Math.max(refreshTime,frameMillis - (System.currentTimeMillis() - frameStart)));
      }
      catch(Exception ex) {
        System.out.println("ERRIR: " + ex);
      }
    }
  }

  /**
   * Adds the pressed key's bit to keyMask, testing the soft keys first, then the digits, pound and
   * star by their character codes, then game actions; the whole mask, keys still held included,
   * goes to handleGameInput.
   */
  public void keyPressed(int keyCode) {
    int gameAction = 0;
    if(keyCode == keyCodes[0])
      keyMask |= BIT_SOFT1;
    else if(keyCode == keyCodes[1])
      keyMask |= BIT_SOFT2;
    else if(keyCode == 48)
      keyMask |= BIT_NUM0;
    else if(keyCode == 49)
      keyMask |= BIT_NUM1;
    else if(keyCode == 50)
      keyMask |= BIT_NUM2;
    else if(keyCode == 51)
      keyMask |= BIT_NUM3;
    else if(keyCode == 52)
      keyMask |= BIT_NUM4;
    else if(keyCode == 53)
      keyMask |= BIT_NUM5;
    else if(keyCode == 54)
      keyMask |= BIT_NUM6;
    else if(keyCode == 55)
      keyMask |= BIT_NUM7;
    else if(keyCode == 56)
      keyMask |= BIT_NUM8;
    else if(keyCode == 57)
      keyMask |= BIT_NUM9;
    else if(keyCode == 35)
      keyMask |= BIT_POUND;
    else if(keyCode == 42) {
      keyMask |= BIT_STAR;
    } else {
      try {
        // getGameAction may throw for codes without a mapping; gameAction then stays 0 and no bit
        // is set.
        gameAction = this.getGameAction(keyCode);
      }
      catch(Exception ex) {}
      if(gameAction == Canvas.LEFT) {
        if(useAlternateKeys)
          keyMask |= BIT_LEFT;
        else
          keyMask |= BIT_NUM4;
      } else if(gameAction == Canvas.RIGHT) {
        if(useAlternateKeys)
          keyMask |= BIT_RIGHT;
        else
          keyMask |= BIT_NUM6;
      } else if(gameAction == Canvas.UP) {
        if(useAlternateKeys)
          keyMask |= BIT_UP;
        else
          keyMask |= BIT_NUM2;
      } else if(gameAction == Canvas.DOWN) {
        if(useAlternateKeys)
          keyMask |= BIT_DOWN;
        else
          keyMask |= BIT_NUM8;
      } else if(gameAction == Canvas.FIRE) {
        if(useAlternateKeys)
          keyMask |= BIT_FIRE;
        else
          keyMask |= BIT_NUM5;
      }
    }
    if(keyMask != 0L)
      handleGameInput(keyMask);
  }

  /**
   * Clears the whole of keyMask on any release and passes the result to releaseKeys, which stops
   * help scrolling and ends a held drop. handleKeys calls it with code 0 to reset input after
   * changing screens.
   */
  public final void keyReleased(int keyCode) {
    keyMask = 0L;
    int gameAction = 0;
    try {
      gameAction = this.getGameAction(keyCode);
    }
    catch(Exception ex) {}
    if(gameAction == Canvas.LEFT) {
      if(useAlternateKeys)
        keyMask &= (BIT_LEFT ^ -1);
      else
        keyMask &= (BIT_NUM4 ^ -1);
    } else if(gameAction == Canvas.RIGHT) {
      if(useAlternateKeys)
        keyMask &= (BIT_RIGHT ^ -1);
      else
        keyMask &= (BIT_NUM6 ^ -1);
    } else if(gameAction == Canvas.UP) {
      if(useAlternateKeys)
        keyMask &= (BIT_UP ^ -1);
      else
        keyMask &= (BIT_NUM2 ^ -1);
    } else if(gameAction == Canvas.DOWN) {
      if(useAlternateKeys)
        keyMask &= (BIT_DOWN ^ -1);
      else
        keyMask &= (BIT_NUM8 ^ -1);
    } else if(gameAction == Canvas.FIRE) {
      if(useAlternateKeys)
        keyMask &= (BIT_FIRE ^ -1);
      else
        keyMask &= (BIT_NUM5 ^ -1);
    }
    if(keyCode == 48)
      keyMask &= (BIT_NUM0 ^ -1);
    else if(keyCode == 49)
      keyMask &= (BIT_NUM1 ^ -1);
    else if(keyCode == 50)
      keyMask &= (BIT_NUM2 ^ -1);
    else if(keyCode == 51)
      keyMask &= (BIT_NUM3 ^ -1);
    else if(keyCode == 52)
      keyMask &= (BIT_NUM4 ^ -1);
    else if(keyCode == 53)
      keyMask &= (BIT_NUM5 ^ -1);
    else if(keyCode == 54)
      keyMask &= (BIT_NUM6 ^ -1);
    else if(keyCode == 55)
      keyMask &= (BIT_NUM7 ^ -1);
    else if(keyCode == 56)
      keyMask &= (BIT_NUM8 ^ -1);
    else if(keyCode == 57)
      keyMask &= (BIT_NUM9 ^ -1);
    else if(keyCode == 35)
      keyMask &= (BIT_POUND ^ -1);
    else if(keyCode == 42)
      keyMask &= (BIT_STAR ^ -1);
    else if(keyCode == keyCodes[0])
      keyMask &= (BIT_SOFT1 ^ -1);
    else if(keyCode == keyCodes[1])
      keyMask &= (BIT_SOFT2 ^ -1);
    releaseKeys(keyMask);
  }

  public void bootstrap(GameMidlet gameMidlet) {
    loadResources(gameMidlet);
  }

  /**
   * Builds one FrameSprite per command up to the first null, each from image priority + 6 cut into
   * square frames whose side is the image's smaller dimension, and lays them out as a carousel
   * centred on the screen. centerX and itemSpacing come from the last image, so the layout assumes
   * equal widths. Example: 4 items 20 px wide on a 176 px screen give centerX 78, spacing 40,
   * range -2 to 118 and positions 78, 118, -2 and 38, which puts item 0 in the centre.
   */
  public void setupMenu(Command[] commands) {
    menuCommands = commands;
    menuLayer = addLayer();
    menuItems = new Vector();
    int centerX = 0;
    Image img = null;
    for(menuCount = 0; menuCount < commands.length && commands[menuCount] != null; ++menuCount) {
      img = midlet.loadImage(commands[menuCount].getPriority() + 6);
      FrameSprite sprite = new FrameSprite(img,Math.min(img.getWidth(),img.getHeight()),Math.min(img.getWidth(),img.getHeight()));
      menuItems.addElement(sprite);
      centerX = (this.getWidth() - img.getWidth()) / 2;
      itemSpacing = img.getWidth() * 2;
      addToLayer(menuLayer,sprite);
    }
    minItemX = centerX - (menuCount / 2) * itemSpacing;
    maxItemX = centerX + (menuCount - 1 - menuCount / 2) * itemSpacing;
    for(int i = 0; i < menuCount; ++i) {
      ((FrameSprite)menuItems.elementAt(i)).setPosition(centerX,midlet.getConfig(5002));
      centerX += itemSpacing;
      if(centerX > maxItemX)
        centerX = minItemX;
    }
    // Each colour is packed as 0xRRGGBB from three config values.
    textColor = (midlet.getConfig(5003) << 16) + (midlet.getConfig(5004) << 8) + midlet.getConfig(5005);
    backgroundColor = (midlet.getConfig(5006) << 16) + (midlet.getConfig(5007) << 8) + midlet.getConfig(5008);
    // selectedCommand follows menuIndex, the item shown in the centre.
    selectedCommand = commands[menuIndex];
  }

  /**
   * Frame 1 shows the item as selected and frame 0 as not selected.
   */
  public void setMenuSelected(int index,boolean selected) {
    ((FrameSprite)menuItems.elementAt(index)).setFrame(selected ? 1 : 0);
  }

  public void startGameThread() {
    gameThread = new Thread(this);
    gameThread.start();
  }

  /**
   * Nulling the fields makes each loop's own check fail, so each loop ends after its current pass;
   * the threads are not interrupted.
   */
  public void stopThreads() {
    helpThread = null;
    creditsThread = null;
    gameThread = null;
    splashThread = null;
    menuThread = null;
  }

  /**
   * Runs the loop that belongs to the thread entering here; a thread that matches none of the
   * fields returns at once.
   */
  public void run() {
    Thread current = Thread.currentThread();
    if(current == splashThread) {
      threadId = 0;
      runSplash();
    } else if(current == menuThread) {
      threadId = 1;
      runMenu();
    } else if(current == gameThread) {
      threadId = 2;
      runGameLoop();
    } else if(current == creditsThread) {
      threadId = 3;
      runCredits();
    } else if(current == helpThread) {
      threadId = 4;
      runHelp();
    }
  }

  public void startSplashThread() {
    splashThread = new Thread(this);
    splashThread.start();
  }

  /**
   * Shows image 0 for two seconds, then switches to state 1; errors while loading or sleeping are
   * ignored, so the state change always happens. splashImage is cleared before the change because
   * in state 1 drawSplash draws whatever that field holds, and runMenu fills it with its offscreen
   * image.
   */
  public void runSplash() {
    try {
      if((splashImage = midlet.loadImage(0)) != null) {
        this.repaint();
        this.serviceRepaints();
        try {
          Thread.currentThread();
          Thread.sleep(2000L);
        }
        catch(Exception ex) {}
      }
    }
    catch(Exception ex) {}
    splashImage = null;
    midlet.setState(1);
  }

  public void startMenuThread() {
    menuThread = new Thread(this);
    menuThread.start();
  }

  /**
   * Redraws the menu every 50 ms into an offscreen image kept in splashImage, which drawSplash
   * copies to the screen in state 1. Once started is set, each pass moves any carousel slide on
   * and draws the items, two rings of dots around a centre at config 5002 plus half the first
   * item's width, and the selected command's label on a bar along the bottom. The background and
   * the offscreen image are created on the first entry and kept.
   */
  public void runMenu() {
    int canvasWidth = this.getWidth();
    int canvasHeight = this.getHeight();
    int centerX = this.getWidth() / 2;
    int centerY = midlet.getConfig(5002) + ((FrameSprite)menuItems.elementAt(0)).getWidth() / 2;
    int radius = Math.min(canvasWidth,canvasHeight) / 4;
    frameCounter = 0L;
    if(menuBackground == null) {
      menuBackground = midlet.loadImage(2);
      splashImage = Image.createImage(this.getWidth(),this.getHeight());
      offscreenGraphics = splashImage.getGraphics();
    }
    font = Font.getFont(0,1,Font.SIZE_SMALL);
    while(menuThread != null) {
      offscreenGraphics.drawImage(menuBackground,0,0,20);
      if(started) {
        if(menuAnimStep != 0) {
          int i;
          FrameSprite item;
          int direction = -1;
          if(menuAnimStep == 5)
            direction = 1;
          long now = System.currentTimeMillis();
          // A slide lasts ten 20 ms steps; at step t each item sits at its start plus t tenths of
          // a spacing, so spacing 40 and t 5 give 20 px.
          int animTime = (int)((now - moveStartTime) / 20L);
          if(animTime <= 10) {
            for(i = 0; i < menuCount; ++i) {
              item = (FrameSprite)menuItems.elementAt(i);
              item.setPosition(startX[i] + (direction * itemSpacing * animTime) / 10,item.getY());
            }
          } else {
            for(i = 0; i < menuCount; ++i) {
              item = (FrameSprite)menuItems.elementAt(i);
              if(item.getX() < minItemX)
                item.setPosition(maxItemX,item.getY());
              else if(item.getX() > maxItemX)
                item.setPosition(minItemX,item.getY());
              else
                item.setPosition(startX[i] + direction * itemSpacing,item.getY());
            }
            menuAnimStep = 0;
          }
        }
        drawLayer(menuLayer,offscreenGraphics,0,0);
        // two rings of dots circling the selected item
        int phase = (int)((frameCounter * 4L) % 256L);
        // phase moves 4 of 256 steps per frame, so a ring turns once every 64 frames; the second
        // ring starts half a turn, 128 steps, ahead.
        int startPhase = phase;
        for(int ring = 0; ring < 2; ++ring) {
          for(int dot = 0; dot < 5; ++dot) {
            // Five dots per ring, 10 steps apart, grow from 2 to 6 px and brighten from grey 127
            // to 255.
            offscreenGraphics.setColor((127 + dot * 32 << 16) + (127 + dot * 32 << 8) + 127 + dot * 32);
            int cos = (phase + 64) % 256;
            // The entry at phase + 64 gives the x offset and the entry at phase the y offset, both
            // scaled so that a table value of 127 equals radius.
            offscreenGraphics.fillArc((waveTable[cos] * radius) / 127 + centerX - 1 - dot / 2,(waveTable[phase] * radius) / 127 + centerY - 1 - dot / 2,dot + 2,dot + 2,0,360);
            phase = (phase + 10) % 256;
          }
          phase = (startPhase + 128) % 256;
        }
        int textY = this.getHeight() - font.getHeight() - 1;
        offscreenGraphics.setFont(font);
        String label = menuCommands[menuIndex].getLabel();
        offscreenGraphics.setColor(backgroundColor);
        offscreenGraphics.fillRect(0,textY - 1,this.getWidth(),font.getHeight());
        offscreenGraphics.setColor(textColor);
        // Anchor 17 is HCENTER | TOP.
        offscreenGraphics.drawString(label,canvasWidth / 2,textY,17);
      }
      this.repaint();
      ++frameCounter;
      try {
        Thread.currentThread();
        Thread.sleep(50L);
      }
      catch(Exception ex) {}
    }
  }

  public void startCreditsThread() {
    creditsThread = new Thread(this);
    creditsThread.start();
  }

  /**
   * Builds a list of lines and redraws it every 100 ms through offscreenGraphics, which runMenu
   * creates, until creditsThread is cleared. With saved entries the list is a heading from text 1
   * followed by three lines per entry: its number, its name cut to 10 characters plus ".." when
   * longer than 12, and its score. lines holds 25 strings, room for the heading and eight entries.
   * Without entries, text 29 is split near its middle into two centred lines.
   */
  public void runCredits() {
    int scrollY;
    font = Font.getFont(0,1,Font.SIZE_SMALL);
    int canvasWidth = this.getWidth();
    int canvasHeight = this.getHeight();
    int lineH = font.getHeight();
    int topBound = 10000;
    offscreenGraphics.setFont(font);
    int idx = 0;
    String[] lines = new String[25];
    lines[idx++] = midlet.getText(1);
    if(midlet.levelCount != 0) {
      int i;
      for(i = 0; i < midlet.levelCount; ++i) {
        lines[idx++] = "" + (i + 1);
        if(midlet.levelNames[i].length() > 12)
          lines[idx++] = midlet.levelNames[i].substring(0,10) + "..";
        else
          lines[idx++] = midlet.levelNames[i];
        lines[idx++] = "" + midlet.levelScores[i];
      }
    } else {
      String text = midlet.getText(29);
      // Splits at the first space from the middle minus one: "ab cd ef" has length 8, the search
      // starts at 3 and finds 5, giving "ab cd" and "ef".
      int spaceAt = text.indexOf(' ',text.length() / 2 - 1);
      if(spaceAt != -1) {
        lines[idx++] = text.substring(0,spaceAt);
        lines[idx++] = text.substring(spaceAt + 1);
      } else {
        lines[idx++] = text;
        lines[idx++] = "";
      }
    }
    int pendingMode = midlet.pendingMode;
    frameCounter = 0L;
    scrollY = 0;
    int left = 5;
    int textW = canvasWidth - 10;
    int top = 10;
    int areaH = canvasHeight - 20;
    while(creditsThread != null) {
      offscreenGraphics.setColor(backgroundColor);
      offscreenGraphics.fillRect(0,0,this.getWidth(),this.getHeight());
      offscreenGraphics.setClip(left,top,textW,areaH);
      offscreenGraphics.setColor(textColor);
      int li = 0;
      // With entries, the list starts scrolling after 50 frames, one pixel per frame. topBound
      // keeps the smallest y the last line has reached, and once scrollY passes that bound plus
      // the screen height and the top margin, scrolling restarts from -areaH, which puts the list
      // just below the text area.
      if(midlet.levelCount > 0 && frameCounter > 50L) {
        if(scrollY < topBound + canvasHeight + top)
          ++scrollY;
        else
          scrollY = -areaH;
      }
      int y = top + lineH - scrollY;
      // Anchors: 64 | 1 is BASELINE | HCENTER, 64 | 8 is BASELINE | RIGHT and 64 | 4 is BASELINE |
      // LEFT; an entry's number is right-aligned at left + 10, its name starts at left + 20, and
      // its score is right-aligned on the next line.
      offscreenGraphics.drawString(lines[li++],this.getWidth() / 2,y,64 | 1);
      y += lineH;
      if(midlet.levelCount != 0) {
        for(int row = 0; row < midlet.levelCount; ++row) {
          offscreenGraphics.setColor(textColor);
          offscreenGraphics.drawString(lines[li++],left + 10,y,64 | 8);
          offscreenGraphics.drawString(lines[li++],left + 20,y,64 | 4);
          y += lineH;
          offscreenGraphics.drawString(lines[li++],left + textW,y,64 | 8);
          y += lineH;
        }
      } else {
        offscreenGraphics.drawString(lines[li++],canvasWidth / 2,y,64 | 1);
        y += lineH;
        offscreenGraphics.drawString(lines[li++],canvasWidth / 2,y,64 | 1);
      }
      if(y < topBound)
        topBound = y;
      offscreenGraphics.setClip(0,0,canvasWidth,canvasHeight);
      this.repaint();
      ++frameCounter;
      try {
        Thread.currentThread();
        Thread.sleep(100L);
      }
      catch(Exception ex) {}
    }
  }

  /**
   * Joins text 200, the application title and the MIDlet-Version property, turns each backslash
   * into a line break, word-wraps the result into helpLines and starts the help thread. A line
   * ends at a line break when the text before it fits; otherwise after the last space that still
   * fits; otherwise at the last character that fits.
   */
  public void initHelp() {
    helpLines = new Vector();
    helpText = midlet.getText(200) + midlet.appTitle + midlet.getAppProperty("MIDlet-Version");
    helpTitle = midlet.getText(2);
    lineHeight = bodyFont.getHeight();
    helpText = helpText.replace('\\','\n');
    textPos = 0;
    // word-wrap the help text into lines that fit the text area
    while(textPos < helpText.length()) {
      lineWidth = 0;
      remainingText = helpText.substring(textPos);
      // The line break is consumed: lineLength ends one past it, so the next line starts after it,
      // and the break itself is not stored.
      if((scratchIndex = remainingText.indexOf('\n')) != -1 && (lineWidth = smallFont.stringWidth(remainingText.substring(0,scratchIndex))) < textWidth) {
        lineLength = scratchIndex;
        currentLine = remainingText.substring(0,lineLength);
        ++lineLength;
      } else {
        if((scratchIndex = remainingText.indexOf(' ')) != -1 && bodyFont.stringWidth(remainingText.substring(0,scratchIndex)) < textWidth) {
          // The loop keeps the last space whose following word still fits. Example, assuming "aa
          // bb " fits and "aa bb cc" does not: lineLength moves through 2, 3 and 6, and the line
          // becomes "aa bb " with its trailing space, the next one starting at "cc".
          do {
            lineLength = scratchIndex;
            if(scratchIndex < remainingText.length() && (foundPos = remainingText.substring(scratchIndex).indexOf(' ')) != -1)
              scratchIndex += foundPos + 1;
            else
              scratchIndex = remainingText.length();
          } while(lineLength < remainingText.length() && bodyFont.stringWidth(remainingText.substring(0,scratchIndex)) < textWidth);
        } else {
          // No word fits: the line is cut character by character to the longest prefix narrower
          // than textWidth.
          lineLength = 1;
          while(lineLength < remainingText.length() && bodyFont.stringWidth(remainingText.substring(0,lineLength)) < textWidth)
            ++lineLength;
          if(bodyFont.stringWidth(remainingText.substring(0,lineLength)) >= textWidth)
            --lineLength;
        }
        currentLine = remainingText.substring(0,lineLength);
      }
      helpLines.addElement(currentLine);
      textPos += lineLength;
    }
    // Content height with one spare line, minus the visible height: the largest scroll offset in
    // pixels, 0 when all fits.
    maxScroll = Math.max(0,(helpLines.size() + 1) * lineHeight - textHeight);
    helpThread = new Thread(this);
    helpThread.start();
  }

  /**
   * Redraws the help screen every 50 ms through offscreenGraphics: a title bar, a scroll bar at
   * the right and the lines from helpLines that fit below y 16, while scrollOffset moves 8 px per
   * pass in scrollDirection. The loop ends when helpThread stops referring to this thread.
   */
  public void runHelp() {
    while(helpThread == Thread.currentThread()) {
      offscreenGraphics.setColor(backgroundColor);
      offscreenGraphics.fillRect(0,0,this.getWidth(),this.getHeight());
      if(scrollDirection == Canvas.UP)
        scrollOffset = Math.max(0,scrollOffset - 8);
      else if(scrollDirection == Canvas.DOWN)
        scrollOffset = Math.min(maxScroll,scrollOffset + 8);
      offscreenGraphics.setColor(textColor);
      offscreenGraphics.setFont(smallFont);
      offscreenGraphics.setClip(0,0,this.getWidth(),this.getHeight());
      offscreenGraphics.fillRect(0,0,this.getWidth(),smallFont.getHeight() + 1);
      offscreenGraphics.setColor(backgroundColor);
      offscreenGraphics.drawString(helpTitle,2,2,16 | 4);
      offscreenGraphics.setColor(textColor);
      offscreenGraphics.drawRect(this.getWidth() - 6,16,4,textHeight);
      // The 16 px thumb runs from y 16 at offset 0 to y textHeight at maxScroll; Math.max keeps
      // the division defined when all the text fits and maxScroll is 0.
      offscreenGraphics.fillRect(this.getWidth() - 6,16 + (scrollOffset * (textHeight - 16)) / Math.max(1,maxScroll),4,16);
      offscreenGraphics.setClip(2,16,textWidth,textHeight);
      visibleLines = 16;
      scratchIndex = scrollOffset / lineHeight;
      offscreenGraphics.setFont(bodyFont);
      try {
        while(visibleLines < 16 + textHeight && scratchIndex < helpLines.size()) {
          offscreenGraphics.drawString((String)helpLines.elementAt(scratchIndex),2,visibleLines,16 | 4);
          ++scratchIndex;
          visibleLines += lineHeight;
        }
        offscreenGraphics.setClip(0,0,this.getWidth(),this.getHeight());
        this.repaint();
      }
      catch(Exception ex) {}
      try {
        Thread.currentThread();
        Thread.sleep(50L);
      }
      catch(Exception ex) {}
    }
  }

  /**
   * Repaints and waits for the paint, so the bar in drawSplash shows each step while
   * loadLevelConfig holds the thread.
   */
  public void setProgress(int progress) {
    this.progress = progress;
    this.repaint();
    this.serviceRepaints();
  }

  /**
   * In state 1, draws the offscreen image and along the bottom a bar that is progress percent of
   * the screen wide; 30 on a 176 px screen gives 52 px. In states 0, 3 and 4 the image is centred
   * on black; in other states nothing is drawn.
   */
  public void drawSplash(Graphics g) {
    int state = midlet.state;
    g.setClip(0,0,this.getWidth(),this.getHeight());
    if(state == 1 && splashImage != null) {
      g.drawImage(splashImage,0,0,0);
      int progressY = this.getHeight() - font.getHeight() - 1;
      if(progress > 0) {
        g.setColor(backgroundColor);
        g.fillRect(0,progressY - 1,this.getWidth(),font.getHeight());
      }
      g.setColor(textColor);
      g.fillRect(0,progressY - 1,(this.getWidth() * progress) / 100,font.getHeight());
    } else if((state == 3 || state == 4 || state == 0) && splashImage != null) {
      g.setColor(0);
      g.fillRect(0,0,this.getWidth(),this.getHeight());
      g.drawImage(splashImage,(this.getWidth() - splashImage.getWidth()) / 2,(this.getHeight() - splashImage.getHeight()) / 2,0);
    }
  }

  /**
   * Navigation outside the game. The first key in state 1 only sets started, and keys are ignored
   * while a slide runs. In state 2 only soft key 1 is handled here, returning to state 1. In state
   * 1, left or up selects the previous item and right or down the next, both wrapping; in state 4
   * they set scrollDirection. While the credits or help thread runs, fire, key 5 or a soft key
   * returns to state 1; otherwise, once splashThread is null, they run the selected command.
   */
  public void handleKeys(long mask) {
    GameMidlet m = midlet;
    if(!started && m.state == 1) {
      started = true;
      return;
    }
    if(menuAnimStep != 0)
      return;
    int animStep = 0;
    if((mask & BIT_SOFT1) > 0L && m.state == 2) {
      midlet.setState(1);
      keyReleased(0);
      return;
    }
    if(m.state == 2)
      return;
    if((mask & BIT_NUM4) > 0L || (mask & BIT_NUM2) > 0L || (mask & BIT_LEFT) > 0L) {
      if(m.state == 1) {
        animStep = 5;
        if(menuIndex == 0)
          menuIndex = menuCount - 1;
        else
          --menuIndex;
      } else if(m.state == 4)
        scrollDirection = Canvas.UP;
    } else if((mask & BIT_NUM6) > 0L || (mask & BIT_NUM8) > 0L || (mask & BIT_RIGHT) > 0L) {
      System.out.println("DOWN!");
      if(m.state == 1) {
        animStep = 2;
        if(menuIndex == menuCount - 1)
          menuIndex = 0;
        else
          ++menuIndex;
      } else if(m.state == 4)
        scrollDirection = Canvas.DOWN;
      // Clearing mask means a right or down press held together with fire does not also trigger
      // the selection below.
      mask = 0L;
    } else if((mask & BIT_DOWN) > 0L) {
      if(m.state == 4)
        scrollDirection = Canvas.DOWN;
    } else if((mask & BIT_UP) > 0L)
      if(m.state == 4)
        scrollDirection = Canvas.UP;
    // Records each item's position and the start time as the origin of the carousel animation in
    // runMenu, then starts it.
    if(animStep > 0) {
      selectedCommand = menuCommands[menuIndex];
      startX = new int[menuCount];
      moveStartTime = System.currentTimeMillis();
      for(int i = 0; i < menuCount; ++i)
        startX[i] = ((FrameSprite)menuItems.elementAt(i)).getX();
      menuAnimStep = animStep;
    }
    if((mask & BIT_NUM5) > 0L || (mask & BIT_FIRE) > 0L || (mask & BIT_SOFT1) > 0L || (mask & BIT_SOFT2) > 0L) {
      // Both threads are tested through their fields, so a screen counts as open until stopThreads
      // nulls its field.
      if(creditsThread != null || helpThread != null) {
        m.setState(1);
        keyReleased(0);
      } else if(splashThread == null) {
        this.midlet.commandAction(selectedCommand,this);
        keyReleased(0);
      }
    }
  }

  public void clearScroll(long mask) {
    scrollDirection = 0;
  }

  public void onKeyAction(int soundId) {
    if(midlet.ready)
      playSound(soundId);
  }

  /**
   * bootstrap runs before gameMidlet is assigned; it works from the parameter and sets midlet, so
   * both fields end up holding the same object.
   */
  public PuzzleCanvas(GameMidlet gameMidlet) {
    bootstrap(gameMidlet);
    this.gameMidlet = gameMidlet;
  }

  /**
   * Reads the board layout and the animation sizes from numbered config entries, allocates the
   * particle table and the offscreen board image, and loads the game images, reporting progress
   * through setProgress between groups. It ends by setting progress back to 0 and starting sound
   * 160.
   */
  public void loadLevelConfig() {
    System.gc();
    try {
      Thread.currentThread();
      Thread.sleep(5L);
    }
    catch(InterruptedException ex) {}
    boardX = midlet.getConfig(1);
    boardY = midlet.getConfig(2);
    // Config 2 holds a sign and a magnitude: values from 32768 up are negative, so 32778 gives
    // -10.
    if(boardY > 32767)
      boardY = -(boardY - 32768);
    cellWidth = midlet.getConfig(3);
    cellHeight = midlet.getConfig(4);
    maxParticles = midlet.getConfig(10);
    particles = new int[maxParticles][5];
    targetX = midlet.getConfig(11);
    targetY = midlet.getConfig(12);
    levelX = midlet.getConfig(13);
    levelY = midlet.getConfig(14);
    digitSpacing = midlet.getConfig(15);
    slideStep = midlet.getConfig(16);
    fallStep = midlet.getConfig(17);
    clipX = midlet.getConfig(20);
    clipY = midlet.getConfig(21);
    clipWidth = midlet.getConfig(22);
    clipHeight = midlet.getConfig(23);
    hintX = midlet.getConfig(24);
    hintY = midlet.getConfig(25);
    hintWidth = midlet.getConfig(26);
    hintHeight = midlet.getConfig(27);
    spriteWidth = midlet.getConfig(30);
    spriteHeight = midlet.getConfig(31);
    digitWidth = midlet.getConfig(32);
    digitHeight = midlet.getConfig(33);
    dangerDelay = midlet.getConfig(37);
    animCount = (byte)midlet.getConfig(41);
    skullFrameCount = (byte)midlet.getConfig(42);
    bombFrameCount = (byte)midlet.getConfig(43);
    leftOffsetX = (byte)midlet.getConfig(44);
    bottomOffsetX = (byte)midlet.getConfig(45);
    rightOffsetX = (byte)midlet.getConfig(46);
    bottomOffsetY = (byte)midlet.getConfig(47);
    setProgress(10);
    speedTable = waveTable;
    boardImage = Image.createImage(screenWidth,screenHeight);
    boardGraphics = boardImage.getGraphics();
    // Five slots hold four images, 20 to 23; renderGame indexes them with comboCount - 2, which is
    // 0 to 3 because comboCount is at most 5.
    comboImages = new Image[5];
    int i;
    for(i = 0; i < 4; ++i)
      comboImages[i] = gameMidlet.loadImage(20 + i);
    setProgress(20);
    backgroundImage = gameMidlet.loadImage(3);
    rightImage = gameMidlet.loadImage(49);
    leftImage = gameMidlet.loadImage(50);
    bottomImage = gameMidlet.loadImage(51);
    scrollImage = gameMidlet.loadImage(73);
    setProgress(30);
    blockImages = new Image[5];
    particleImages = new Image[5];
    for(i = 0; i < 5; ++i) {
      blockImages[i] = gameMidlet.loadImage(52 + i);
      particleImages[i] = gameMidlet.loadImage(57 + i);
    }
    setProgress(50);
    frameImage = gameMidlet.loadImage(14);
    flashImages = new Image[3];
    for(i = 0; i < 3; ++i)
      flashImages[i] = gameMidlet.loadImage(15 + i);
    setProgress(70);
    gemDisplay = new FrameSprite(gameMidlet.loadImage(24),spriteWidth,spriteHeight);
    bombDisplay = new FrameSprite(gameMidlet.loadImage(64),spriteWidth,spriteHeight);
    skullDisplay = new FrameSprite(gameMidlet.loadImage(72),spriteWidth,spriteHeight);
    scoreDisplay = new FrameSprite(gameMidlet.loadImage(33),digitWidth,digitHeight);
    setProgress(85);
    dangerImage = gameMidlet.loadImage(43);
    setProgress(100);
    setProgress(0);
    System.gc();
    startSound(160,false);
  }

  /**
   * Restores the starting level, score, timers and flags, empties the board and spawns twice: the
   * first call fills nextPiece, and the second moves it into currentPiece and rolls a new next
   * piece.
   */
  public void resetGame() {
    stopSounds();
    System.gc();
    try {
      Thread.currentThread();
      Thread.sleep(5L);
    }
    catch(InterruptedException ex) {}
    flashTimer = 1000;
    pendingAction = -1;
    holdFlag = false;
    dangerLatched = false;
    level = 1;
    score = 0;
    pieceCount = 0;
    dangerFrames = 0;
    bombFrame = 0;
    skullFrame = 0;
    bombPending = false;
    skullPending = false;
    pendingClears = 0;
    fallInterval = 1500;
    fallTimer = 1500;
    inDanger = false;
    redrawBoard = true;
    System.gc();
    for(int y = 0; y < 14; ++y) {
      for(int x = 0; x < 6; ++x)
        board[y][x] = 0;
    }
    spawnPiece();
    spawnPiece();
    running = true;
    // Starting lastTime 10 ms back makes the first frameDelta small instead of the time since the
    // previous game.
    lastTime = System.currentTimeMillis() - 10L;
  }

  public void startGame() {
    startGameThread();
  }

  public void stopGame() {
    stopThreads();
  }

  /**
   * Advances the game by the time since the last call, measured from lastTime. After the sparkle
   * and blink timers, one phase runs per call while not in danger: bomb or skull animation through
   * drawBoard, the match check after spawnTimer, the collapse after clearTimer, or else piece
   * motion. Landing sets clearTimer to 1, so the next call collapses, sets spawnTimer to 500 and
   * then re-checks matches, and each clear repeats this after 1000 ms until none are found.
   */
  public void updateGame(long dt) {
    // The piece logic below does not run in danger, and that is where spawnPiece is called, so
    // within this class only resetGame can leave that state; the game ends once danger has lasted
    // dangerDelay ms.
    if(inDanger && !dangerLatched && System.currentTimeMillis() - dangerStart >= dangerDelay)
      dangerLatched = true;
    nowTime = System.currentTimeMillis();
    frameDelta = nowTime - lastTime;
    lastTime = nowTime;
    // Once 300 ms have passed since the last sparkle, each update has a random chance to place a
    // new one on a randomly chosen visible cell, shifted by random(8) - 4 px; an empty pick leaves
    // the timer running.
    if((flashTimer = (int)(flashTimer + frameDelta)) > 300) {
      if(GameMidlet.random(5) == 0) {
        pieceCol = GameMidlet.random(6);
        pieceRow = GameMidlet.random(10);
        if(board[4 + pieceRow][pieceCol] != 0) {
          flashX = boardX + pieceCol * cellWidth + GameMidlet.random(8) - 4;
          flashY = boardY + pieceRow * cellHeight + GameMidlet.random(8) - 4;
          flashTimer = 0;
        }
      }
    }
    if((blinkTimer = (int)(blinkTimer + frameDelta)) > 750)
      blinkTimer = 0;
    if(!inDanger) {
      if(bombPending || skullPending)
        drawBoard(boardGraphics);
      else if(spawnTimer > 0) {
        if((spawnTimer = (int)(spawnTimer - frameDelta)) <= 0) {
          // Matches found after the collapse continue the chain; otherwise the chain ends here,
          // and its length sets the special-piece chances for the next spawn.
          if(clearMatches()) {
            redrawBoard = true;
          } else {
            gemChance = comboCount - 1;
            bombChance = comboCount - 2;
            skullChance = comboCount + 1;
            comboCount = 0;
            if(pieceCount == 8) {
              playSound(162);
              pieceCount = 0;
              level = Math.min(level + 1,99);
              // From level 18 on, the interval is 130 ms; below that it is 2700 minus 32 per level
              // minus 16 times speedTable entry level * 4.
              if(level < 18)
                fallInterval = 2700 - ((level << 5) + (speedTable[level << 2] << 4));
              else
                fallInterval = 130;
              redrawBoard = true;
            }
          }
        }
      } else if(clearTimer > 0) {
        if((clearTimer = (int)(clearTimer - frameDelta)) <= 0) {
          collapseColumns();
          redrawBoard = true;
        }
      } else {
        // The first three rows of fall come from the dropAccum set in spawnPiece; after that a row
        // is added every fallInterval ms.
        if(pieceY >= 3 * cellHeight) {
          if((fallTimer = (int)(fallTimer - frameDelta)) < 0) {
            fallTimer = fallInterval;
            dropAccum += cellHeight;
          }
        }
        // Sideways motion and falling never happen in the same update; a piece sliding sideways
        // pauses its fall.
        if(moveDir == 0) {
          if(dropAccum > 0) {
            dropAccum -= fallStep;
            pieceY += fallStep;
          }
        } else if(moveDir < 0)
          pieceX -= slideStep;
        else if(moveDir > 0)
          pieceX += slideStep;
        pieceCol = pieceX / cellWidth;
        pieceRow = pieceY / cellHeight;
        // Cycles the cells upwards: types a, b, c become b, c, a.
        if(pendingAction == 1) {
          byte swap = currentPiece[0];
          currentPiece[0] = currentPiece[1];
          currentPiece[1] = currentPiece[2];
          currentPiece[2] = swap;
          pendingAction = -1;
        }
        // input is only applied when the piece is aligned to the grid
        if(pieceX % cellWidth < slideStep && pieceY % cellHeight < fallStep) {
          if(dropAccum < 0)
            dropAccum = 0;
          // Snapping removes a remainder smaller than one step: with cellWidth 12 and slideStep 4,
          // pieceX 37 is aligned and becomes 36, while 28 is not aligned.
          pieceX -= pieceX % cellWidth;
          pieceY -= pieceY % cellHeight;
          moveDir = 0;
          // Moving left needs free cells to the left: all three rows for an upright piece, only
          // the first cell's neighbour for a lying one.
          if(pendingAction == 2 && pieceCol > 0 && board[pieceRow][pieceCol - 1] == 0) {
            if(pieceFlipped || board[pieceRow + 1][pieceCol - 1] == 0 && board[pieceRow + 2][pieceCol - 1] == 0) {
              moveDir = -1;
              pendingAction = -1;
            }
          } else if(pendingAction == 5 && (!pieceFlipped && pieceCol < 5 || pieceFlipped && pieceCol < 3) && board[pieceRow][pieceCol + 1] == 0) {
            if((pieceFlipped || board[pieceRow + 1][pieceCol + 1] == 0 && board[pieceRow + 2][pieceCol + 1] == 0) && (!pieceFlipped || board[pieceRow][pieceCol + 3] == 0)) {
              moveDir = 1;
              pendingAction = -1;
            }
          } else if(pendingAction == 6) {
            // A soft drop adds one row of fall; with holdFlag set, the action stays queued.
            dropAccum += cellHeight;
            if(!holdFlag)
              pendingAction = -1;
          } else if(pendingAction == 8) {
            // Turning pivots on the middle cell: upright at column c, rows r to r + 2, it becomes
            // lying in row r + 1, columns c - 1 to c + 1, which needs 0 < c < 5 and that row free;
            // lying turns back into column c + 1, rows r - 1 to r + 1. A blocked turn is dropped.
            if(!pieceFlipped && pieceCol > 0 && pieceCol < 5 && board[pieceRow + 1][pieceCol - 1] == 0 && board[pieceRow + 1][pieceCol] == 0 && board[pieceRow + 1][pieceCol + 1] == 0) {
              pieceX -= cellWidth;
              pieceY += cellHeight;
              pieceFlipped = true;
              pieceCol = pieceX / cellWidth;
              pieceRow = pieceY / cellHeight;
            } else if(pieceFlipped && pieceRow < 13 && board[pieceRow - 1][pieceCol + 1] == 0 && board[pieceRow][pieceCol + 1] == 0 && board[pieceRow + 1][pieceCol + 1] == 0) {
              pieceX += cellWidth;
              pieceY -= cellHeight;
              pieceFlipped = false;
              pieceCol = pieceX / cellWidth;
              pieceRow = pieceY / cellHeight;
            }
            pendingAction = -1;
          }
        }
        // The piece lands when its lowest cells reach row 13 or rest on a filled cell; its cells
        // are then written into board and the next piece spawns at once, but it waits while the
        // clear sequence runs.
        if(!pieceFlipped && (pieceRow == 11 || board[pieceRow + 3][pieceCol] != 0) || pieceFlipped && (pieceRow == 13 || board[pieceRow + 1][pieceCol] != 0 || board[pieceRow + 1][pieceCol + 1] != 0 || board[pieceRow + 1][pieceCol + 2] != 0)) {
          if(!pieceFlipped)
            for(int i = 0; i < 3; ++i)
              board[pieceRow + i][pieceCol] = currentPiece[i];
          else
            for(int i = 0; i < 3; ++i)
              board[pieceRow][pieceCol + i] = currentPiece[i];
          ++pieceCount;
          clearTimer = 1;
          if(!comboActive)
            comboActive = true;
          spawnPiece();
          redrawBoard = true;
        }
      }
    }
    if(inDanger) {}
    // comboActive is set at each landing; dangerFrames counts the updates that follow, and on the
    // third one comboActive is cleared and sounds stop outside danger.
    if(comboActive)
      ++dangerFrames;
    if(dangerFrames == 3) {
      comboActive = false;
      dangerFrames = 0;
      if(!inDanger)
        stopSounds();
    }
    if(dangerLatched) {
      running = false;
      midlet.gameOver();
    }
  }

  /**
   * Outside state 2, draws the splash or menu image. Otherwise copies the cached board image,
   * redrawing it first when redrawBoard is set or blinkTimer is below 750, then draws particles,
   * sparkle, the falling piece, the preview window, the combo and danger images and the frame
   * images, and advances animFrame.
   */
  public void renderGame(Graphics g) {
    if(midlet.state != 2) {
      drawSplash(g);
      return;
    }
    if(redrawBoard || blinkTimer < 750) {
      drawBoard(boardGraphics);
      redrawBoard = false;
    }
    g.setClip(0,0,this.getWidth(),this.getHeight());
    g.drawImage(boardImage,0,0,0);
    // particles fly from the cleared cell towards the score while wobbling
    for(int i = 0; i < particleCount; ++i) {
      // particles[i] holds start x, start y, image index, wobble phase and progress in 256ths. The
      // position moves linearly from start to target as progress grows, plus a wobble read from
      // the wave table. At 25 per frame, progress reaches 256 after about 11 frames, and a
      // particle past the target is no longer drawn.
      if(particles[i][4] > 256)
        continue;
      // The wobble radius grows from 10 px with the table entry at the particle's progress; the y
      // offset reads the entry 64 steps after the x offset, so the wobble moves round a loop.
      int rMul = 10 + (speedTable[particles[i][4] & 255] * 20 >> 8);
      int rx = particles[i][0] + ((targetX - particles[i][0]) * particles[i][4] >> 8) + (speedTable[particles[i][3] & 255] * rMul >> 8);
      drawImage(g,particleImages[particles[i][2]],rx,particles[i][1] + ((targetY - particles[i][1]) * particles[i][4] >> 8) + (speedTable[64 + particles[i][3] & 255] * rMul >> 8),0);
      particles[i][3] += 22;
      particles[i][4] += 25;
    }
    // The sparkle frame is flashTimer / 100: 0 to 99 ms shows frame 0, 100 to 199 frame 1 and 200
    // to 299 frame 2.
    if(flashTimer < 300)
      drawImage(g,flashImages[flashTimer / 100],flashX,flashY,0);
    // Board row r is drawn at boardY + (r - 4) * cellHeight, hence the 4 taken off here; cells
    // still in rows 0 to 3 land above the board origin.
    if(!pieceFlipped)
      for(int i = 0; i < 3; ++i)
        drawPreviewCell(g,currentPiece[i],boardX + pieceX,boardY + (i - 4) * cellHeight + pieceY);
    else
      for(int i = 0; i < 3; ++i)
        drawPreviewCell(g,currentPiece[i],boardX + pieceX + i * cellWidth,boardY - 4 * cellHeight + pieceY);
    g.setClip(clipX,clipY,clipWidth,clipHeight);
    // While the piece is within its first 1.5 rows, the window shows it sliding down at twice its
    // speed; after that it shows the next piece sliding in from above, settling when pieceY
    // reaches three rows. Example with cellHeight 12: pieceY 24 puts the next piece 24 px up.
    if(pieceY < cellHeight * 3 / 2)
      for(int i = 0; i < 3; ++i)
        drawPreviewCell(g,currentPiece[i],clipX + 1,clipY + 1 + i * cellHeight + pieceY * 2);
    else
      for(int i = 0; i < 3; ++i)
        drawPreviewCell(g,nextPiece[i],clipX + 1,clipY + 1 - Math.max(0,cellHeight * 3 - pieceY) * 2 + i * cellHeight);
    drawImage(g,frameImage,clipX,clipY,0);
    g.setClip(0,0,this.getWidth(),this.getHeight());
    // Blinks: shown for four of every eight frames.
    if(comboCount > 1 && (animFrame & 7) < 4)
      drawImage(g,comboImages[comboCount - 2],(6 * cellWidth - comboImages[comboCount - 2].getWidth() >> 1) + boardX,screenHeight - comboImages[comboCount - 2].getHeight() >> 1,0);
    if(inDanger)
      drawImage(g,dangerImage,screenWidth - dangerImage.getWidth() >> 1,screenHeight - dangerImage.getHeight() >> 1,0);
    if(blinkTimer > 300 && !inDanger) {
      g.drawImage(leftImage,boardX - leftOffsetX,0,0);
      g.drawImage(bottomImage,boardX - bottomOffsetX,cellHeight * 10 - bottomOffsetY,0);
      g.drawImage(rightImage,boardX + cellWidth * 6 - rightOffsetX,0,0);
    }
    ++animFrame;
  }

  /**
   * On screens 127 or 182 px high, pound and star also act as soft keys 1 and 2. The mask then
   * goes to handleKeys; if that switched threads or left state 2, the press is done. Otherwise,
   * during play, keys 4, 6, 2, 5 and 8 queue an action, and a later test overrides an earlier one
   * when several keys are held.
   */
  public void handleGameInput(long mask) {
    if(this.getHeight() == 127) {
      if((mask & BIT_POUND) > 0L)
        handleKeys(BIT_SOFT1);
      else if((mask & BIT_STAR) > 0L)
        handleKeys(BIT_SOFT2);
    }
    if(this.getHeight() == 182) {
      if((mask & BIT_POUND) > 0L)
        handleKeys(BIT_SOFT1);
      else if((mask & BIT_STAR) > 0L)
        handleKeys(BIT_SOFT2);
    }
    Thread thread = gameThread;
    handleKeys(mask);
    if(gameThread != thread || midlet.state != 2)
      return;
    if(running) {
      if((mask & BIT_NUM4) > 0L)
        pendingAction = 2;
      if((mask & BIT_NUM6) > 0L)
        pendingAction = 5;
      if((mask & BIT_NUM2) > 0L)
        pendingAction = 1;
      if((mask & BIT_NUM5) > 0L)
        pendingAction = 8;
      if((mask & BIT_NUM8) > 0L) {
        pendingAction = 6;
        holdFlag = true;
      }
    }
  }

  public void releaseKeys(long mask) {
    clearScroll(mask);
    holdFlag = false;
  }

  /**
   * Checks for danger first; in danger, the current and next pieces are kept. Otherwise the next
   * piece becomes current and a new next piece is rolled, with a bound of 4 passed to random
   * before level 3 and 5 from then on, and rolled again while all three cells match. In every case
   * the piece restarts upright in column 2 at row 0 with three rows of fall queued, so it falls
   * into view without waiting for fallTimer.
   */
  void spawnPiece() {
    updateDanger();
    if(!inDanger) {
      for(int i = 0; i < 3; ++i)
        currentPiece[i] = nextPiece[i];
      do {
        for(int i = 0; i < 3; ++i)
          nextPiece[i] = (byte)(GameMidlet.random(Math.min(5,4 + level / 3)) + 1);
      } while(nextPiece[0] == nextPiece[1] && nextPiece[0] == nextPiece[2]);
      // Example after a three-link chain, comboCount 3: gemChance 2 gives a gem when random(6) is
      // below 2, bombChance 1 a bomb when bonusRoll is at most 2, and skullChance 4 a skull when
      // bonusRoll is below 4.
      int bonusRoll = GameMidlet.random(9);
      // The middle cell may become a gem, a bomb or a skull, tested in that order, with chances
      // set by the last chain length. The chances are cleared below, so they affect one spawn
      // only.
      if(GameMidlet.random(6) < gemChance)
        nextPiece[1] = 6;
      else if(bonusRoll - 1 <= bombChance)
        nextPiece[1] = 8;
      else if(bonusRoll < skullChance)
        nextPiece[1] = 7;
    }
    pieceX = 2 * cellWidth;
    pieceY = 0;
    dropAccum = cellHeight * 3;
    gemChance = 0;
    bombChance = 0;
    skullChance = 0;
    pieceFlipped = false;
  }

  /**
   * Marks each visible cell that is the middle of a horizontal, vertical or diagonal run of three
   * whose pieceBits share a bit, then clears all marked cells at once, so overlapping runs are
   * cleared whole. Each cleared cell scores scoreStep times (comboCount + 1), with scoreStep 5,
   * 10, 15 and so on in scan order: three cells in the first link score 5 + 10 + 15 = 30, and in
   * the second link 60. A clear hides the sparkle, plays sound 161, lengthens the chain and starts
   * the 1000 ms wait before the collapse.
   */
  boolean clearMatches() {
    int scoreStep = 5;
    boolean cleared = false;
    for(int i = 4; i < 14; ++i)
      for(int j = 0; j < 6; ++j)
        matchMarks[i][j] = false;
    // mark every run of three sharing a color bit: horizontal, vertical and both diagonals
    for(int i = 4; i < 14; ++i)
      for(int j = 0; j < 6; ++j) {
        byte piece = board[i][j];
        if(piece != 7 && piece != 0) {
          if(j > 0 && j < 5 && (pieceBits[board[i][j - 1]] & pieceBits[piece] & pieceBits[board[i][j + 1]]) != 0) {
            matchMarks[i][j + 1] = matchMarks[i][j] = matchMarks[i][j - 1] = true;
          }
          if(i < 13 && (pieceBits[board[i - 1][j]] & pieceBits[piece] & pieceBits[board[i + 1][j]]) != 0) {
            matchMarks[i + 1][j] = matchMarks[i][j] = matchMarks[i - 1][j] = true;
          }
          if(j > 0 && j < 5 && i < 13 && (pieceBits[board[i - 1][j - 1]] & pieceBits[piece] & pieceBits[board[i + 1][j + 1]]) != 0) {
            matchMarks[i + 1][j + 1] = matchMarks[i][j] = matchMarks[i - 1][j - 1] = true;
          }
          if(j > 0 && j < 5 && i < 13 && (pieceBits[board[i + 1][j - 1]] & pieceBits[piece] & pieceBits[board[i - 1][j + 1]]) != 0) {
            matchMarks[i - 1][j + 1] = matchMarks[i][j] = matchMarks[i + 1][j - 1] = true;
          }
        }
      }
    // Starting a new list drops the particles of the previous clear; each cleared cell adds up to
    // three while there is room, and a gem takes a random image.
    particleCount = 0;
    for(int i = 4; i < 14; ++i)
      for(int j = 0; j < 6; ++j)
        if(matchMarks[i][j]) {
          byte piece = board[i][j];
          for(int k = 0; k < 3; ++k)
            if(particleCount < maxParticles) {
              particles[particleCount][0] = boardX + j * cellWidth + GameMidlet.random(cellWidth) - 8;
              particles[particleCount][1] = boardY + (i - 4) * cellHeight + GameMidlet.random(cellHeight) - 8;
              particles[particleCount][2] = piece == 6 ? GameMidlet.random(5) : piece - 1;
              particles[particleCount][3] = 64 + GameMidlet.random(128);
              particles[particleCount][4] = 0;
              ++particleCount;
            }
          score += scoreStep * (comboCount + 1);
          scoreStep += 5;
          board[i][j] = 0;
          cleared = true;
        }
    if(cleared) {
      flashTimer = 1000;
      playSound(161);
      comboCount = Math.min(comboCount + 1,5);
      clearTimer = 1000;
    }
    return cleared;
  }

  public int getScore() {
    return score;
  }

  /**
   * Redraws the cached board image: the background, a texture scrolling down the board area by one
   * pixel every two frames and wrapping every ten rows, the visible cells, two level digits and
   * five score digits. Score digits are taken from the right, so only the last five show; 123456
   * shows as 23456.
   */
  void drawBoard(Graphics g) {
    g.setClip(0,0,this.getWidth(),this.getHeight());
    g.drawImage(backgroundImage,0,0,0);
    g.setClip(boardX,0,cellWidth * 6,cellHeight * 10);
    g.drawImage(scrollImage,boardX,(animFrame >> 1) % (cellHeight * 10) - cellHeight * 10,0);
    g.drawImage(scrollImage,boardX,(animFrame >> 1) % (cellHeight * 10),0);
    for(int i = 0; i < 10; ++i) {
      for(int j = 0; j < 6; ++j)
        if(board[i + 4][j] > 0)
          drawCell(g,board[i + 4][j],boardX + j * cellWidth,boardY + i * cellHeight);
    }
    scoreDisplay.setFrame(level / 10);
    scoreDisplay.drawAt(g,levelX,levelY);
    scoreDisplay.setFrame(level % 10);
    scoreDisplay.drawAt(g,levelX + (digitSpacing + 1),levelY);
    int shown = score;
    for(int i = 4; i >= 0; --i) {
      scoreDisplay.setFrame(shown % 10);
      scoreDisplay.drawAt(g,targetX + i * (digitSpacing + 1),targetY);
      shown /= 10;
    }
  }

  public void drawImage(Graphics g,Image img,int x,int y,int anchor) {
    g.drawImage(img,x,y,anchor);
  }

  /**
   * Draws one visible cell, recovering its board row and column from x and y. Skulls and bombs
   * animate only while their pending flag is set, and skullFrame and bombFrame are shared by all
   * such cells, so each one drawn advances the count. A skull animates only when the cells in both
   * rows above it are filled; a bomb that completes its frames turns into a random plain block in
   * the board itself.
   */
  void drawCell(Graphics g,int cellType,int x,int y) {
    int col = (x - boardX) / cellWidth;
    int row = (y - boardY) / cellHeight + 4;
    int frame;
    if(cellType == 7) {
      if(skullPending) {
        if(board[row - 2][col] == 0 || board[row - 1][col] == 0) {
          skullDisplay.setFrame(0);
          skullDisplay.drawAt(g,x,y);
          return;
        }
        // When the counter reaches skullFrameCount, every such skull is removed. The loop runs
        // pendingClears+1 times and leaves pendingClears at -1. The board is then collapsed and
        // redrawn.
        if(++skullFrame == skullFrameCount) {
          do {
            for(int c = 0; c < 6; ++c)
              for(int r = 13; r >= 4; --r)
                if(board[r][c] == 7 && board[r - 2][c] != 0 && board[r - 1][c] != 0)
                  board[r][c] = 0;
          } while(--pendingClears >= 0);
          collapseColumns();
          skullFrame = 0;
          skullPending = false;
          drawBoard(g);
          return;
        }
        skullDisplay.setFrame(skullFrame);
        skullDisplay.drawAt(g,x,y);
      } else {
        skullDisplay.setFrame(0);
        skullDisplay.drawAt(g,x,y);
      }
    } else if(cellType == 8) {
      if(bombPending) {
        // After bombFrameCount counted frames the bomb becomes a random plain colour 1 to 5.
        if(++bombFrame == bombFrameCount) {
          cellType = board[row][col] = (byte)(GameMidlet.random(5) + 1);
          drawImage(g,blockImages[cellType - 1],x,y,0);
          bombPending = false;
          bombFrame = 0;
        } else {
          bombDisplay.setFrame(bombFrame);
          bombDisplay.drawAt(g,x,y);
        }
      } else {
        bombDisplay.setFrame(0);
        bombDisplay.drawAt(g,x,y);
      }
    } else if(cellType == 6) {
      frame = (animFrame >> 2) % animCount;
      gemDisplay.setFrame(frame);
      gemDisplay.drawAt(g,x,y);
    } else
      drawImage(g,blockImages[cellType - 1],x,y,0);
  }

  /**
   * Drops the cells of each column down to fill gaps, keeping their order, scanning rows 13 up to
   * 2 and emptying what is left above. The scan also marks skulls with filled cells in both rows
   * above as pending removal, counting them in pendingClears, and flags any bomb. Rows 0 to 3 are
   * then emptied, particles dropped and spawnTimer set to re-check matches after 500 ms. Example:
   * 1 in row 13, an empty row 12 and 2 in row 11 end as 1 in row 13, 2 in row 12 and rows 4 to 11
   * empty.
   */
  void collapseColumns() {
    int x = 0;
    for(x = 0; x < 6; ++x) {
      int y = 13;
      for(int scan = 13; scan >= 2; --scan) {
        if(board[scan][x] == 7) {
          if(board[scan - 2][x] != 0 && board[scan - 1][x] != 0) {
            skullPending = true;
            ++pendingClears;
          }
        } else if(board[scan][x] == 8)
          bombPending = true;
        if(board[scan][x] != 0) {
          board[y--][x] = board[scan][x];
        }
      }
      while(y >= 4)
        board[y--][x] = 0;
    }
    x = 0;
    int y = 0;
    for(y = 0; y < 4; ++y)
      for(x = 0; x < 6; ++x)
        board[y][x] = 0;
    particleCount = 0;
    spawnTimer = 500;
  }

  /**
   * Counts columns whose top visible row 4 is filled, leaving out columns with a skull in row 7.
   * If there are any, it first tries clearMatches, which can free the top; only when nothing
   * clears does it play sound 165 and start the danger timer. With no such column, danger is
   * cleared.
   */
  public void updateDanger() {
    int danger = 0;
    int col = 0;
    for(col = 0; col < 6; ++col)
      if(board[4][col] > 0 && board[7][col] != 7)
        ++danger;
    if(danger > 0) {
      if(!clearMatches()) {
        playSound(165);
        dangerStart = System.currentTimeMillis();
        inDanger = true;
      }
    } else
      inDanger = false;
  }

  /**
   * Draws a piece cell 2 px to the right of x: bombs and skulls in their first frame, gems
   * animated as on the board, plain blocks from blockImages.
   */
  void drawPreviewCell(Graphics g,int cellType,int x,int y) {
    int offx = 2;
    if(cellType == 8) {
      bombDisplay.setFrame(0);
      bombDisplay.drawAt(g,x + offx,y);
    } else if(cellType == 7) {
      skullDisplay.setFrame(0);
      skullDisplay.drawAt(g,x + offx,y);
    } else if(cellType == 6) {
      gemDisplay.setFrame((animFrame >> 2) % animCount);
      gemDisplay.drawAt(g,x + offx,y);
    } else
      drawImage(g,blockImages[cellType - 1],x + offx,y,0);
  }
}
