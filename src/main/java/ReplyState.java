/**
 * The reading of one reply: whether an async request in it is still to be polled.
 */
public final class ReplyState {

  /**
   * Created by RequestController.parseStream on the first reply and shared by all later ones.
   */
  static ReplyState instance;

  /**
   * Reset to false at the start of every parse.
   */
  boolean pollPending = false;

  ReplyState() {
  }
}
