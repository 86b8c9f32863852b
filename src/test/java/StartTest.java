/*
 * Measures from the start of the suite that the splash, 176 pixels wide, shows in state 0 for at
 * least two seconds before the menu, and that the menu then has four items and waits for a first
 * key.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {
  @Test
  public void showsTheSplashForTwoSecondsThenTheMenu() {
    long start = System.currentTimeMillis();
    GameMidlet midlet = Emulator.start();
    Emulator.waitFor(() -> Display.getDisplay(midlet).getCurrent() == midlet.canvas);
    Emulator.waitFor(() -> midlet.canvas.splashImage != null);
    assertEquals(0,midlet.state);
    assertEquals(176,midlet.canvas.splashImage.getWidth());
    Emulator.waitFor(() -> midlet.state == 1);
    assertTrue(System.currentTimeMillis() - start >= 2000);
    Emulator.waitFor(() -> midlet.canvas.menuThread != null && midlet.canvas.splashImage != null);
    assertEquals(4,midlet.canvas.menuItems.size());
    assertFalse(midlet.canvas.started);
  }
}
