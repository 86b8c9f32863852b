/*
 * Checks the key mapping: soft keys read from the config, the # and * keys acting as soft keys at
 * some screen heights, and the alternate key set.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class KeysTest {
  GameMidlet midlet = Emulator.menu();
  PuzzleCanvas canvas = midlet.canvas;

  PuzzleCanvas canvasOfHeight(final int height) {
    // getHeight is overridden so key handling can be tried at heights other than the emulator's.
    return new PuzzleCanvas(midlet) {
      public int getHeight() {
        return height;
      }
    };
  }

  @Test
  public void softKeysComeFromTheConfigAsSignedCodes() {
    assertEquals(-6,canvas.keyCodes[0]);
    assertEquals(-7,canvas.keyCodes[1]);
    Emulator.select(2);
    Emulator.press(-7);
    assertEquals(4,midlet.state);
    Emulator.press(-6);
    assertEquals(1,midlet.state);
  }

  @Test
  public void hashAndStarAreTheSoftKeysOnlyOnScreens127And182High() {
    midlet.setState(2);
    // 35 is '#': at height 220 the game carries on, while at 127 and 182 it leaves for the menu.
    canvasOfHeight(220).keyPressed(35);
    assertEquals(2,midlet.state);
    canvasOfHeight(127).keyPressed(35);
    assertEquals(1,midlet.state);
    midlet.setState(2);
    canvasOfHeight(182).keyPressed(35);
    assertEquals(1,midlet.state);
    PuzzleCanvas small = canvasOfHeight(127);
    small.setupMenu(midlet.commands);
    small.started = true;
    // 42 is '*': on a started menu at height 127 it starts the game.
    small.keyPressed(42);
    assertEquals(2,midlet.state);
    midlet.setState(1);
  }

  @Test
  public void alternateKeysMoveTheMenuButNotThePiece() {
    canvas.useAlternateKeys = true;
    try {
      int index = canvas.menuIndex;
      Emulator.press(Emulator.RIGHT);
      assertEquals((index + 1) % 4,canvas.menuIndex);
      midlet.setState(2);
      Emulator.stopGame();
      // With alternate keys the arrow code sets no game action, while '4' sets action 2.
      canvas.keyPressed(Emulator.LEFT);
      assertEquals(-1,canvas.pendingAction);
      canvas.keyReleased(Emulator.LEFT);
      canvas.keyPressed('4');
      assertEquals(2,canvas.pendingAction);
      canvas.keyReleased('4');
    }
    finally {
      canvas.useAlternateKeys = false;
      midlet.setState(1);
    }
  }
}
