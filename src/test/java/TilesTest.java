/*
 * Tests a fresh PuzzleCanvas's software drawing directly on its pixel buffer. view sets a viewport
 * at 0,0 and makes its buffers, and row reads the low four bits of each pixel, which with this
 * palette are the colour index that was drawn. In the tile calls, the four numbers after the two
 * flip flags are the clip rectangle.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The canvas's calls for other code: software tiles, their flush, layers and the viewport. */
public class TilesTest {
  PuzzleCanvas canvas = new PuzzleCanvas(Emulator.start());
  // colour k is 0xF00k, at k for 8-bit pixels and at k << 4 for the high nibble of 4-bit ones
  short[] palette = new short[256];

  public TilesTest() {
    for(int k = 1; k < 16; ++k)
      palette[k] = palette[k << 4] = (short)(0xF000 | k);
  }

  void view(int width,int height) {
    canvas.setViewport(0,0,width,height);
    canvas.ensureBuffers();
  }

  int[] row(int y) {
    int[] colours = new int[canvas.viewWidth];
    for(int x = 0; x < colours.length; ++x)
      colours[x] = canvas.pixelBuffer[y * canvas.viewWidth + x] & 15;
    return colours;
  }

  @Test
  public void drawTileRowsClipsAndMirrorsEightBitTiles() {
    byte[] tile = {1,2,3,4,5,6};
    view(4,3);
    // A 3 by 2 tile at x -1, y 1 loses its first column off the left edge, so row 1 gets 2,3 and
    // row 2 gets 5,6.
    canvas.drawTileRows(null,tile,false,3,2,palette,-1,1,false,false,0,0,4,3);
    assertArrayEquals(new int[] {0,0,0,0},row(0));
    assertArrayEquals(new int[] {2,3,0,0},row(1));
    assertArrayEquals(new int[] {5,6,0,0},row(2));
    view(3,3);
    canvas.drawTileRows(null,tile,false,3,2,palette,0,0,true,false,0,0,3,3);
    assertArrayEquals(new int[] {3,2,1},row(0));
    assertArrayEquals(new int[] {6,5,4},row(1));
    // flipped vertically into a clip one row high; palette entry 0 leaves the pixel alone
    palette[5] = 0;
    // Flipped vertically, the tile's bottom row 4,5,6 lands on row 0; the 5 maps to 0 and leaves
    // the 2 drawn there before, and row 1 lies outside the clip.
    canvas.drawTileRows(null,tile,false,3,2,palette,0,0,false,true,0,0,3,1);
    assertArrayEquals(new int[] {4,2,6},row(0));
    assertArrayEquals(new int[] {6,5,4},row(1));
    palette[5] = (short)0xF005;
    canvas.drawTileRows(null,tile,false,3,2,palette,0,0,true,true,0,0,3,3);
    assertArrayEquals(new int[] {6,5,4},row(0));
    assertArrayEquals(new int[] {3,2,1},row(1));
    assertTrue(canvas.dirty);
  }

  @Test
  public void drawTileRowsReadsPackedFourBitTilesHighNibbleFirst() {
    byte[] tile = {0x12,0x34,0x50};
    view(4,1);
    canvas.drawTileRows(null,tile,true,5,1,palette,-1,0,false,false,0,0,4,1);
    assertArrayEquals(new int[] {2,3,4,5},row(0));
    canvas.drawTileRows(null,tile,true,5,1,palette,-1,0,true,false,0,0,4,1);
    assertArrayEquals(new int[] {4,3,2,1},row(0));
    view(5,1);
    canvas.drawTileRows(null,tile,true,5,1,palette,0,0,true,false,0,0,5,1);
    assertArrayEquals(new int[] {5,4,3,2,1},row(0));
    view(5,2);
    // Each packed row starts on a new byte, so with width 5 the low nibble of 0x50 is unused and
    // the second row reads 6 to 10.
    canvas.drawTileRows(null,new byte[] {0x12,0x34,0x50,0x67,(byte)0x89,(byte)0xA0},true,5,2,palette,0,0,true,true,0,0,5,2);
    assertArrayEquals(new int[] {10,9,8,7,6},row(0));
    assertArrayEquals(new int[] {5,4,3,2,1},row(1));
  }

  @Test
  public void drawScaledTileStretchesClipsAndMirrors() {
    view(4,4);
    canvas.drawScaledTile(null,new byte[] {1,2,3,4},false,2,2,palette,0,0,4,4,false,false,0,0,4,4);
    assertArrayEquals(new int[] {1,1,2,2},row(1));
    assertArrayEquals(new int[] {3,3,4,4},row(2));
    // The buffer is cleared so nothing from the first draw shows through.
    Arrays.fill(canvas.pixelBuffer,(short)0);
    // Each of the 2 by 2 pixels becomes a 2 by 2 block; mirrored, the top row reads 2,2,1,1, and
    // at x -2 only 1,1 stays on screen.
    canvas.drawScaledTile(null,new byte[] {0x12,0x34},true,2,2,palette,-2,0,4,4,true,false,0,0,4,4);
    assertArrayEquals(new int[] {1,1,0,0},row(0));
    assertArrayEquals(new int[] {3,3,0,0},row(3));
  }

  @Test
  public void flushDrawsTheBufferThroughDirectGraphicsAndClearsIt() {
    // a new image is white
    Image screen = Image.createImage(4,3);
    view(2,1);
    short[] buffer = canvas.pixelBuffer;
    canvas.setViewport(2,1,2,1);
    // A viewport of the same size keeps the buffer.
    assertSame(buffer,canvas.pixelBuffer);
    canvas.pixelBuffer[0] = (short)0xF00F;
    canvas.pixelBuffer[1] = (short)0xF4C8;
    canvas.dirty = true;
    canvas.flushBuffer(screen.getGraphics());
    int[] argb = new int[12];
    screen.getRGB(argb,0,4,0,0,4,3);
    // Each 4-bit channel n becomes n times 17, so 0xF4C8 reads as 0xFF44CC88; the buffer lands at
    // the viewport's 2,1, which is index 6 and 7 of the 4-wide image, and index 5 stays white.
    assertEquals(0xFF0000FF,argb[6]);
    assertEquals(0xFF44CC88,argb[7]);
    assertEquals(0xFFFFFFFF,argb[5]);
    assertArrayEquals(new short[2],canvas.pixelBuffer);
    assertFalse(canvas.dirty);
    canvas.setViewport(2,1,3,1);
    // A viewport of another size drops the buffer.
    assertNull(canvas.pixelBuffer);
  }

  @Test
  public void aLayerDrawsItsFirstElementOnTopAndFlushesTiles() {
    Image red = Image.createImage(2,2);
    Graphics r = red.getGraphics();
    r.setColor(0xFF0000);
    r.fillRect(0,0,2,2);
    FrameSprite sprite = new FrameSprite(red,2,2);
    sprite.setPosition(1,1);
    int layer = canvas.addLayer();
    canvas.addToLayer(layer,sprite);
    canvas.addToLayer(layer,new Drawable() {
      public void draw(Graphics g,int offX,int offY) {
        g.setColor(0x0000FF);
        g.fillRect(offX,offY,4,4);
      }
    });
    Image screen = Image.createImage(6,6);
    view(1,1);
    canvas.pixelBuffer[0] = (short)0xF0F0;
    canvas.dirty = true;
    canvas.drawLayer(layer,screen.getGraphics(),1,1);
    int[] argb = new int[36];
    screen.getRGB(argb,0,6,0,0,6,6);
    // The tiles are flushed at 0,0 without the layer offset; the Drawable added second fills 1,1
    // to 4,4, and the sprite, at 1,1 plus the offset, covers 2,2 and 3,3 over it, leaving 4,4
    // blue.
    assertEquals(0xFF00FF00,argb[0]);
    assertEquals(0xFF0000FF,argb[6 + 1]);
    assertEquals(0xFFFF0000,argb[2 * 6 + 2]);
    assertEquals(0xFFFF0000,argb[3 * 6 + 3]);
    assertEquals(0xFF0000FF,argb[4 * 6 + 4]);
  }
}
