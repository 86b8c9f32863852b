import javax.microedition.lcdui.Graphics;

/**
 * A layer element other than a FrameSprite. PuzzleCanvas.drawLayer draws it with the layer's
 * offset.
 */
public interface Drawable {
  void draw(Graphics g,int offX,int offY);
}
