import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into frames of frameWidth by frameHeight, numbered left to right, then top to
 * bottom. Only the current frame is drawn.
 */
public class FrameSprite {
  Image image;
  int frameWidth;
  int frameHeight;
  int frame;
  int x;
  int y;

  public FrameSprite(Image image,int frameWidth,int frameHeight) {
    this.image = image;
    this.frameWidth = frameWidth;
    this.frameHeight = frameHeight;
  }

  public void setFrame(int frame) {
    this.frame = frame;
  }

  public void setPosition(int x,int y) {
    this.x = x;
    this.y = y;
  }

  public int getX() {
    return x;
  }

  public int getY() {
    return y;
  }

  public int getWidth() {
    return frameWidth;
  }

  /**
   * Draws the current frame with its top-left corner at x, y, inside the clip g already has.
   */
  public void drawAt(Graphics g,int x,int y) {
    int columns = image.getWidth() / frameWidth;
    g.drawRegion(image,frame % columns * frameWidth,frame / columns * frameHeight,frameWidth,frameHeight,0,x,y,Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Draws at the sprite's own position moved by offX, offY.
   */
  public void drawOn(Canvas canvas,Graphics g,int offX,int offY,boolean flag) {
    drawAt(g,x + offX,y + offY);
  }
}
