import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

/**
 * Repaints the canvas on every tick; after 50 ticks stops the timer and passes the chunk on.
 */
final class AnimationTask extends TimerTask {
  private final AnimatedCanvas canvas;
  private final byte[] fromChunk;
  private int timer;
  
  AnimationTask(AnimatedCanvas animatedCanvas, byte[] chunk) {
    this.canvas = animatedCanvas;
    this.fromChunk = chunk;
  }
  
  public void run() {
    timer++;
    if (AnimatedCanvas.getCanvas(canvas) != null) {
      ((Canvas) AnimatedCanvas.getCanvas(canvas)).repaint();
    }
    // Runs for 51 ticks, then stops the timer and hands the stored chunk to the receiver.
    if (timer > 50) {
      AnimatedCanvas.getTimer(canvas).cancel();
      AnimatedCanvas.getFetcher(canvas).handleResponse(fromChunk, null);
    }
  }
}
