/*
 * Chooses Exit from the menu with one step left and fire, then checks that the menu thread is gone
 * and that the emulator no longer reports this MIDlet as current.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
  @Test
  public void exitEndsTheMidlet() {
    GameMidlet midlet = Emulator.menu();
    Emulator.press(Emulator.LEFT);
    assertEquals("Exit",midlet.canvas.selectedCommand.getLabel());
    Emulator.press(Emulator.FIRE);
    assertNull(midlet.canvas.menuThread);
    Emulator.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
  }
}
