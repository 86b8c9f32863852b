/*
 * Checks the score table from the end of a game to the screen and the record store. Screen checks
 * draw the expected text alone on the table's background in the bold small system font, then wait
 * until the same band of pixels, from the top of the capitals down to the baseline between x 20
 * and 171, appears in the canvas's splashImage while the state is 3. Each entry takes two lines,
 * its name at x 25 and its score right-aligned at x 171.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ScoresTest {
  GameMidlet midlet = Emulator.start();
  PuzzleCanvas canvas = midlet.canvas;
  Font font = Font.getFont(0,1,Font.SIZE_SMALL);

  // the pixels from the top of the capitals down to the baseline y, x0 to x1
  int[] band(Image image,int y,int x0,int x1) {
    // With a baseline position of 11 and y 40, top is 30 and the band holds the 11 rows 30 to 40.
    int top = y - font.getBaselinePosition() + 1;
    int[] argb = new int[(x1 - x0) * (y + 1 - top)];
    image.getRGB(argb,0,x1 - x0,x0,top,x1 - x0,y + 1 - top);
    return argb;
  }

  // waits until the table screen shows text at baseline y as drawn alone at x with anchor
  void shows(String text,int x,int y,int anchor) {
    Image expected = Image.createImage(176,220);
    Graphics g = expected.getGraphics();
    g.setColor(canvas.backgroundColor);
    g.fillRect(0,0,176,220);
    g.setColor(canvas.textColor);
    g.setFont(font);
    g.drawString(text,x,y,anchor);
    int[] band = band(expected,y,20,171);
    // The table is drawn by a canvas thread, so the test polls instead of comparing once.
    Emulator.waitFor(() -> midlet.state == 3 && Arrays.equals(band,band(canvas.splashImage,y,20,171)));
  }

  int row(int line) {
    return 10 + (1 + line) * font.getHeight();
  }

  void table(int[] scores) {
    midlet.levelCount = scores.length;
    for(int i = 0; i < scores.length; ++i) {
      midlet.levelNames[i] = "P" + i;
      midlet.levelScores[i] = scores[i];
    }
  }

  void endGame(int score) {
    canvas.score = score;
    midlet.gameOver();
  }

  void name(String name) {
    Emulator.waitFor(() -> Display.getDisplay(midlet).getCurrent() == midlet.nameBox);
    midlet.nameBox.setString(name);
    midlet.commandAction(midlet.okCommand,midlet.nameBox);
  }

  @Test
  public void aGameThatEndsWithAScoreForTheTableAsksANameSavesItAndShowsTheTable() {
    Emulator.menu();
    Emulator.press(Emulator.FIRE);
    Emulator.stopGame();
    // a column of colours up to the top row, then a piece dropped on the board
    for(int row = 4; row < 14; ++row)
      canvas.board[row][0] = (byte)(1 + row / 2 % 2);
    canvas.score = 40;
    canvas.startGame();
    canvas.keyPressed(Emulator.DOWN);
    Emulator.waitFor(() -> canvas.inDanger);
    canvas.keyReleased(Emulator.DOWN);
    name("Tester");
    assertEquals(3,midlet.state);
    // the display shows the canvas again once the emulator's event thread has switched to it
    Emulator.waitFor(() -> Display.getDisplay(midlet).getCurrent() == canvas);
    shows("Tester",25,row(1),Graphics.BASELINE | Graphics.LEFT);
    shows("40",171,row(2),Graphics.BASELINE | Graphics.RIGHT);
    // A fresh MIDlet reading the store shows the entry was saved.
    GameMidlet restarted = new GameMidlet();
    restarted.loadScores();
    assertEquals(1,restarted.levelCount);
    assertEquals("Tester",restarted.levelNames[0]);
    assertEquals(40,restarted.levelScores[0]);
  }

  @Test
  public void anEmptyTableShowsItsTextOnTwoLines() {
    midlet.levelCount = 0;
    Emulator.menu();
    midlet.setState(3);
    shows("No scores yet,",88,row(1),Graphics.BASELINE | Graphics.HCENTER);
    shows("play a game",88,row(2),Graphics.BASELINE | Graphics.HCENTER);
  }

  @Test
  public void aScoreEntersAFullTableOnlyAboveItsLowestAndInScoreOrder() {
    Emulator.menu();
    table(new int[] {80,70,60,50,40,30,20,10});
    // 10 only ties the lowest entry, so no name is asked and the table is unchanged.
    endGame(10);
    assertEquals(3,midlet.state);
    assertEquals(10,midlet.levelScores[7]);
    assertEquals("P7",midlet.levelNames[7]);
    endGame(50);
    name("New");
    assertEquals(8,midlet.levelCount);
    // The new 50 goes in after the existing 50, and the old last entry, 10, drops out.
    assertArrayEquals(new int[] {80,70,60,50,50,40,30,20},midlet.levelScores);
    assertEquals("P3",midlet.levelNames[3]);
    assertEquals("New",midlet.levelNames[4]);
  }

  @Test
  public void aNameOverTwelveCharactersShowsTenAndTwoDots() {
    Emulator.menu();
    table(new int[] {20,10});
    midlet.levelNames[0] = "ABCDEFGHIJKLM";
    midlet.levelNames[1] = "ABCDEFGHIJKL";
    midlet.setState(3);
    shows("ABCDEFGHIJ..",25,row(1),Graphics.BASELINE | Graphics.LEFT);
    shows("ABCDEFGHIJKL",25,row(3),Graphics.BASELINE | Graphics.LEFT);
  }
}
