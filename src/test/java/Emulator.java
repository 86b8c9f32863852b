import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the suite once in this test JVM the way the emulator's headless front end does, with
 * the manifest's properties, and drives it through the canvas's key events.
 */
class Emulator {
  static final int UP = -1;
  static final int DOWN = -2;
  static final int LEFT = -3;
  static final int RIGHT = -4;
  static final int FIRE = -5;
  static final int SOFT1 = -6;
  static GameMidlet midlet;

  static GameMidlet start() {
    if(midlet == null) {
      Headless.main(new String[] {"--appclassloader","system","--propertiesjad","target/classes/META-INF/MANIFEST.MF","GameMidlet"});
      midlet = (GameMidlet)MIDletBridge.getCurrentMIDlet();
    }
    return midlet;
  }

  /** Starts the suite, or goes back from another screen, to the menu woken by a first key. */
  static GameMidlet menu() {
    start();
    waitFor(() -> midlet.canvas.offscreenGraphics != null);
    if(midlet.state != 1) {
      Display.getDisplay(midlet).setCurrent(midlet.canvas);
      midlet.setState(1);
    }
    if(!midlet.canvas.started)
      press(FIRE);
    return midlet;
  }

  static void press(int key) {
    midlet.canvas.keyPressed(key);
    midlet.canvas.keyReleased(key);
    waitFor(() -> midlet.canvas.menuAnimStep == 0);
  }

  /** Turns the carousel right until the item at index is selected. */
  static void select(int index) {
    while(midlet.canvas.menuIndex != index)
      press(RIGHT);
  }

  /** Stops the game loop and waits for it to end, so a test can drive the game frame by frame. */
  static void stopGame() {
    Thread loop = midlet.canvas.gameThread;
    midlet.canvas.stopThreads();
    try {
      loop.join();
    }
    catch(InterruptedException ex) {}
  }

  static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    while(!condition.getAsBoolean()) {
      if(System.currentTimeMillis() > end)
        throw new AssertionError("timed out");
      try {
        Thread.sleep(5);
      }
      catch(InterruptedException ex) {}
    }
  }
}
