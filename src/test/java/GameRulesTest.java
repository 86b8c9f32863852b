/*
 * Checks the game's rules on a game whose loop is stopped, so nothing moves unless a test calls
 * in. stoppedGame starts a game and joins its loop once, emptyBoard clears the board and timers
 * before each test, and frames runs updateGame by hand in 20 ms steps. A key press only leaves an
 * action, which the next frame carries out. The board is indexed row then column, with row 13 at
 * the bottom and six columns.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The game's rules, one frame at a time on a stopped game. */
public class GameRulesTest {
  static GameMidlet midlet;
  static PuzzleCanvas canvas;

  @BeforeClass
  public static void stoppedGame() {
    midlet = Emulator.menu();
    midlet.setState(2);
    // Joining the loop means no game thread runs beside the updateGame calls the tests make
    // themselves.
    Emulator.stopGame();
    canvas = midlet.canvas;
  }

  @Before
  public void emptyBoard() {
    canvas.resetGame();
    canvas.comboCount = 0;
    canvas.clearTimer = 0;
    canvas.spawnTimer = 0;
  }

  void frames(int n) {
    for(int i = 0; i < n; ++i) {
      // Each frame moves lastTime back by the same 20 ms it passes in, so the canvas's clock and
      // the elapsed time agree.
      canvas.lastTime -= 20;
      canvas.updateGame(20);
    }
  }

  // an upright piece with its top cell at board row `row`, not falling by itself
  void piece(int col,int row) {
    // Coordinates are pixels and these tests show cells 20 wide and high, so column 5 gives pieceX
    // 100; the large fallTimer keeps gravity out of the test.
    canvas.pieceX = col * canvas.cellWidth;
    canvas.pieceY = row * canvas.cellHeight;
    canvas.dropAccum = 0;
    canvas.fallTimer = 100000;
  }

  void set(int value,int[][] cells) {
    for(int i = 0; i < cells.length; ++i)
      canvas.board[cells[i][0]][cells[i][1]] = (byte)value;
  }

  boolean clears(int[] row13) {
    canvas.resetGame();
    for(int col = 0; col < row13.length; ++col)
      canvas.board[13][col] = (byte)row13[col];
    return canvas.clearMatches();
  }

  @Test
  public void clearsThreeAlongRowsColumnsAndBothDiagonals() {
    int[][][] lines = {{{13,0},{13,1},{13,2}},{{11,4},{12,4},{13,4}},{{11,0},{12,1},{13,2}},{{13,3},{12,4},{11,5}}};
    for(int i = 0; i < lines.length; ++i) {
      canvas.resetGame();
      set(3,lines[i]);
      canvas.board[9][2] = 3;
      assertTrue(canvas.clearMatches());
      for(int j = 0; j < 3; ++j)
        assertEquals(0,canvas.board[lines[i][j][0]][lines[i][j][1]]);
      assertEquals(3,canvas.board[9][2]);
    }
    assertFalse(clears(new int[] {3,3,2,3}));
  }

  @Test
  public void aGemMatchesAnyColourWhileSkullsAndBombsMatchNothing() {
    // Value 6 stands in for either neighbour, yet 7 and 8 block a line even among their own kind.
    assertTrue(clears(new int[] {1,6,1}));
    assertTrue(clears(new int[] {6,2,2}));
    assertFalse(clears(new int[] {1,6,2}));
    assertFalse(clears(new int[] {1,7,1}));
    assertFalse(clears(new int[] {7,7,7}));
    assertFalse(clears(new int[] {7,6,7}));
    assertFalse(clears(new int[] {1,8,1}));
    assertFalse(clears(new int[] {8,8,8}));
  }

  @Test
  public void aClearScoresThirtyAndTheChainAfterItsCollapseSixty() {
    // clearing column 2 drops the 1 above it into row 13, which then completes a row
    set(1,new int[][] {{13,0},{13,1},{10,2}});
    set(2,new int[][] {{13,2},{12,2},{11,2}});
    canvas.board[2][5] = 4;
    assertTrue(canvas.clearMatches());
    // Three cells on a first clear give 5 + 10 + 15 = 30; the chained three after the collapse add
    // 60, twice that, with comboCount then 2, and the collapse has put 500 on the spawn timer.
    assertEquals(30,canvas.score);
    canvas.collapseColumns();
    assertEquals(1,canvas.board[13][2]);
    assertEquals(0,canvas.board[12][2]);
    assertEquals(4,canvas.board[13][5]);
    assertEquals(0,canvas.board[2][5]);
    assertEquals(500,canvas.spawnTimer);
    assertTrue(canvas.clearMatches());
    assertEquals(90,canvas.score);
    assertEquals(2,canvas.comboCount);
    // four cells: 5 + 10 + 15 + 20
    canvas.comboCount = 0;
    canvas.score = 0;
    clears(new int[] {4,4,4,4});
    assertEquals(50,canvas.score);
  }

  @Test
  public void aSkullGoesOnceTwoCellsLieOnItAndABombTurnsIntoAColour() {
    set(7,new int[][] {{13,0},{13,2}});
    canvas.board[12][0] = 1;
    canvas.board[11][0] = 2;
    canvas.board[12][2] = 1;
    canvas.collapseColumns();
    assertTrue(canvas.skullPending);
    // skullFrameCount - 1 draws leave the skull in place and the next one removes it, so the 1 and
    // 2 above drop; the skull in column 2 has only one cell on it and stays. A bomb likewise
    // becomes a colour from 1 to 5 after bombFrameCount draws.
    for(int i = 1; i < canvas.skullFrameCount; ++i)
      canvas.drawBoard(canvas.boardGraphics);
    assertEquals(7,canvas.board[13][0]);
    canvas.drawBoard(canvas.boardGraphics);
    assertFalse(canvas.skullPending);
    assertEquals(1,canvas.board[13][0]);
    assertEquals(2,canvas.board[12][0]);
    assertEquals(7,canvas.board[13][2]);

    canvas.board[13][4] = 8;
    canvas.collapseColumns();
    for(int i = 0; i < canvas.bombFrameCount; ++i)
      canvas.drawBoard(canvas.boardGraphics);
    assertFalse(canvas.bombPending);
    assertTrue(canvas.board[13][4] >= 1 && canvas.board[13][4] <= 5);
  }

  @Test
  public void movesStopAtTheWallsAndAtCells() {
    piece(0,6);
    Emulator.press(Emulator.LEFT);
    frames(8);
    assertEquals(0,canvas.pieceX);
    piece(5,6);
    Emulator.press(Emulator.RIGHT);
    frames(8);
    assertEquals(100,canvas.pieceX);
    // a cell beside the piece's bottom cell
    piece(2,6);
    // The piece spans rows 6 to 8, so a cell at row 8 to its left keeps it at x 40; once the cell
    // is emptied, later frames carry the move out to x 20.
    canvas.board[8][1] = 1;
    Emulator.press(Emulator.LEFT);
    frames(8);
    assertEquals(40,canvas.pieceX);
    canvas.board[8][1] = 0;
    frames(8);
    assertEquals(20,canvas.pieceX);
  }

  @Test
  public void upTurnsTheColoursAndFireLaysThePieceDownWhereThereIsRoom() {
    piece(2,5);
    byte[] colours = {1,2,3};
    System.arraycopy(colours,0,canvas.currentPiece,0,3);
    Emulator.press(Emulator.UP);
    frames(1);
    assertArrayEquals(new byte[] {2,3,1},canvas.currentPiece);
    Emulator.press(Emulator.FIRE);
    frames(1);
    // Laid down, the piece lies across row 6 from column 1 to 3 around its middle cell; a second
    // FIRE stands it up again at column 2, row 5.
    assertTrue(canvas.pieceFlipped);
    assertEquals(20,canvas.pieceX);
    assertEquals(120,canvas.pieceY);
    Emulator.press(Emulator.FIRE);
    frames(1);
    assertFalse(canvas.pieceFlipped);
    assertEquals(40,canvas.pieceX);
    assertEquals(100,canvas.pieceY);
    // no room: the row through the middle cell is taken, or the piece stands at the wall
    canvas.board[6][3] = 1;
    Emulator.press(Emulator.FIRE);
    frames(1);
    assertFalse(canvas.pieceFlipped);
    assertEquals(-1,canvas.pendingAction);
    piece(0,5);
    Emulator.press(Emulator.FIRE);
    frames(1);
    assertFalse(canvas.pieceFlipped);
    // laid down, it lands on the first cell under any of its three
    piece(2,5);
    canvas.board[6][3] = 0;
    canvas.board[7][3] = 5;
    Emulator.press(Emulator.FIRE);
    frames(1);
    assertEquals(1,canvas.pieceCount);
    // The 5 at row 7, column 3 stops the flat piece on row 6, so it lands there with its colours
    // in order across columns 1 to 3.
    assertArrayEquals(new byte[] {0,2,3,1,0,0},canvas.board[6]);
  }

  @Test
  public void everyEighthPieceRaisesTheLevelAndShortensTheFallInterval() {
    canvas.pieceCount = 7;
    canvas.spawnTimer = 1;
    frames(1);
    assertEquals(1,canvas.level);
    canvas.pieceCount = 8;
    canvas.spawnTimer = 1;
    frames(1);
    assertEquals(2,canvas.level);
    assertEquals(0,canvas.pieceCount);
    // 2700 - (2 * 32 + 16 * 24), 24 being the sine table at 8 of 256
    assertEquals(2252,canvas.fallInterval);
    piece(2,5);
    canvas.fallTimer = 0;
    frames(1);
    assertEquals(2252,canvas.fallTimer);
    // One fall step reloads fallTimer with the new interval and moves the piece down 5 pixels, a
    // quarter of a cell.
    assertEquals(105,canvas.pieceY);
    canvas.level = 17;
    canvas.pieceCount = 8;
    canvas.spawnTimer = 1;
    frames(1);
    assertEquals(18,canvas.level);
    assertEquals(130,canvas.fallInterval);
  }

  @Test
  public void aFullTopRowIsDangerAndDangerThatLastsEndsTheGame() {
    // Neither of the first two boards puts spawnPiece in danger; after the second call the run of
    // 2s in row 13 is gone.
    canvas.board[4][0] = 1;
    canvas.board[7][0] = 7;
    canvas.spawnPiece();
    assertFalse(canvas.inDanger);
    set(2,new int[][] {{13,1},{13,2},{13,3}});
    canvas.board[7][0] = 2;
    canvas.spawnPiece();
    assertFalse(canvas.inDanger);
    assertEquals(0,canvas.board[13][2]);
    // a bomb just landed takes no part in the last check for matches
    canvas.board[12][4] = 8;
    byte[] next = (byte[])canvas.nextPiece.clone();
    // Entering danger leaves nextPiece as it was.
    canvas.spawnPiece();
    assertTrue(canvas.inDanger);
    assertArrayEquals(next,canvas.nextPiece);
    frames(1);
    assertTrue(canvas.running);
    // Frames in danger keep the game running until the danger has lasted dangerDelay; the next
    // frame then ends the game, and gameOver brings up the name box.
    canvas.dangerStart -= canvas.dangerDelay;
    frames(1);
    assertFalse(canvas.running);
    Emulator.waitFor(() -> Display.getDisplay(midlet).getCurrent() == midlet.nameBox);
  }
}
