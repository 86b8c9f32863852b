/*
 * Stand-in for the phone maker's FullCanvas (Nokia UI API), which no registry serves: a Canvas
 * that turns full-screen mode on when it is created.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
  protected FullCanvas() {
    setFullScreenMode(true);
  }
}
