import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
  GameMidlet midlet = Emulator.menu();
  PuzzleCanvas canvas = midlet.canvas;

  @Test
  public void carouselSlidesBothWaysAndWraps() {
    Emulator.select(0);
    // the selected item comes to rest in the middle of the dot rings, under the label that names it
    FrameSprite play = (FrameSprite)canvas.menuItems.elementAt(0);
    int middle = play.getX();
    assertEquals(canvas.getWidth() / 2,middle + play.getWidth() / 2);
    Emulator.press(Emulator.LEFT);
    assertEquals(3,canvas.menuIndex);
    assertSame(midlet.commands[3],canvas.selectedCommand);
    assertEquals(middle,((FrameSprite)canvas.menuItems.elementAt(3)).getX());
    Emulator.press(Emulator.RIGHT);
    Emulator.press(Emulator.DOWN);
    assertEquals(1,canvas.menuIndex);
    assertEquals("Scores",canvas.selectedCommand.getLabel());
    assertEquals(middle,((FrameSprite)canvas.menuItems.elementAt(1)).getX());
    Emulator.press(Emulator.UP);
    assertEquals(0,canvas.menuIndex);
    assertEquals(middle,((FrameSprite)canvas.menuItems.elementAt(0)).getX());
  }

  @Test
  public void playStartsAGameWhosePieceFallsAndLandsAndSoftKeyOneLeavesIt() {
    Emulator.select(0);
    Emulator.press(Emulator.FIRE);
    assertEquals(2,midlet.state);
    // down held: the piece drops a row at every step until it lands at the bottom of column 2
    canvas.keyPressed(Emulator.DOWN);
    Emulator.waitFor(() -> canvas.pieceCount == 1);
    canvas.keyReleased(Emulator.DOWN);
    for(int row = 11; row < 14; ++row)
      assertNotEquals(0,canvas.board[row][2]);
    assertEquals(0,canvas.board[10][2]);
    Emulator.press(Emulator.SOFT1);
    assertEquals(1,midlet.state);
    assertNull(canvas.gameThread);
    assertNotNull(canvas.menuThread);
  }
}
