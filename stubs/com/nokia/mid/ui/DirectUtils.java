/*
 * Stand-in for the phone maker's DirectUtils (Nokia UI API), which no registry serves: its
 * DirectGraphics turns ARGB 4444 pixels into ARGB 8888 and draws them with Graphics.drawRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
  public static DirectGraphics getDirectGraphics(final Graphics g) {
    return new DirectGraphics() {
      public void drawPixels(short[] pixels,boolean transparency,int offset,int scanlength,int x,int y,int width,int height,int manipulation,int format) {
        int[] argb = new int[width * height];
        for(int row = 0; row < height; ++row)
          for(int col = 0; col < width; ++col) {
            int p = pixels[offset + row * scanlength + col];
            // A 4-bit channel n becomes the 8-bit n * 17: 15 gives 255.
            argb[row * width + col] = (p >> 12 & 15) * 0x11000000 | (p >> 8 & 15) * 0x110000 | (p >> 4 & 15) * 0x1100 | (p & 15) * 0x11;
          }
        g.drawRGB(argb,0,width,x,y,width,height,transparency);
      }
    };
  }
}
