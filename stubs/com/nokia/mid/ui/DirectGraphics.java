/*
 * Stand-in for the phone maker's DirectGraphics (Nokia UI API), which no registry serves: only
 * the pixel call the game makes. DirectUtils hands out the implementation.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
  /**
   * Draws width x height pixels read from offset, a row every scanlength entries, with the top
   * left at x, y. The game passes format 4444 (ARGB, 4 bits a channel) and manipulation 0.
   */
  void drawPixels(short[] pixels,boolean transparency,int offset,int scanlength,int x,int y,int width,int height,int manipulation,int format);
}
