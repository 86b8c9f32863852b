/*
 * Opens help as the menu's third item and checks its wrapped lines, its closing version line,
 * scrolling while a key is held, and that fire goes back to the menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HelpTest {
  GameMidlet midlet = Emulator.menu();
  PuzzleCanvas canvas = midlet.canvas;

  void openHelp() {
    Emulator.select(2);
    Emulator.press(Emulator.FIRE);
  }

  @Test
  public void helpShowsTheWrappedTextWithTheVersionAndScrolls() {
    openHelp();
    assertEquals(4,midlet.state);
    assertEquals("Help",canvas.helpTitle);
    assertEquals("Puzzle1.0.0",canvas.helpLines.lastElement());
    for(int i = 0; i < canvas.helpLines.size(); ++i)
      assertTrue(canvas.bodyFont.stringWidth((String)canvas.helpLines.elementAt(i)) < canvas.textWidth);
    assertTrue(canvas.maxScroll > 0);
    canvas.keyPressed(Emulator.DOWN);
    // Held DOWN scrolls until maxScroll and held UP scrolls back to 0; each key is released only
    // once that end is reached.
    Emulator.waitFor(() -> canvas.scrollOffset == canvas.maxScroll);
    canvas.keyReleased(Emulator.DOWN);
    canvas.keyPressed(Emulator.UP);
    Emulator.waitFor(() -> canvas.scrollOffset == 0);
    canvas.keyReleased(Emulator.UP);
    Emulator.press(Emulator.FIRE);
    assertEquals(1,midlet.state);
    assertNull(canvas.helpThread);
  }

  @Test
  public void wrapsAtBreaksAndCutsAWordWiderThanTheScreen() {
    String help = midlet.getText(200);
    String wide = "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW";
    // A backslash breaks the help text into lines; the real text is put back in finally so later
    // tests see it.
    midlet.texts.put(new Integer(200),"one two\\" + wide + " end\\");
    try {
      openHelp();
    }
    finally {
      midlet.texts.put(new Integer(200),help);
    }
    Emulator.press(Emulator.FIRE);
    assertEquals("one two",canvas.helpLines.elementAt(0));
    String first = (String)canvas.helpLines.elementAt(1);
    String rest = (String)canvas.helpLines.elementAt(2);
    assertTrue(canvas.bodyFont.stringWidth(first) < canvas.textWidth);
    // The wide word is cut at the longest prefix that fits under textWidth, and the rest carries
    // on in the next line.
    assertTrue(canvas.bodyFont.stringWidth(first + "W") >= canvas.textWidth);
    assertEquals(wide,first + rest.substring(0,wide.length() - first.length()));
  }
}
