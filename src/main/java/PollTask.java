import java.util.TimerTask;

/**
 * Repaints the wait screen on every tick; after 50 ticks stops the timer and sends the poll
 * request.
 */
final class PollTask extends TimerTask {
  private final RequestController controller;
  private final byte[] request;
  private int ticks;
  
  PollTask(RequestController controller, byte[] request) {
    this.controller = controller;
    this.request = request;
  }
  
  /**
   * With a 100 ms period the request goes out on tick 51, about 5.1 s after scheduling.
   */
  public void run() {
    ticks++;
    // The wait screen is read on every tick because showWaitScreen can replace it between ticks.
    if (RequestController.getWaitScreen(controller) != null) {
      RequestController.getWaitScreen(controller).repaint();
    }
    // Runs for 51 ticks, then stops the timer and hands the stored request to the sender.
    if (ticks > 50) {
      RequestController.getTimer(controller).cancel();
      // The fetcher is read when the task fires, so it is whichever one the controller set last.
      RequestController.getFetcher(controller).send(request, null);
    }
  }
}
