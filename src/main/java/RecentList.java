import java.util.Enumeration;
import java.util.Vector;

/**
 * The messages log: the latest status messages, one per kind, newest first, at most capacity.
 */
public final class RecentList {

  private final int capacity;

  private final Vector messages = new Vector();

  public RecentList(int capacity) {
    this.capacity = capacity;
  }

  /**
   * A message of a kind already held touches that one again and moves it first; a new kind is
   * added first and the oldest beyond the capacity is dropped.
   */
  public final synchronized void touch(StatusMessage m) {
    for (int i = 0; i < messages.size(); i++) {
      StatusMessage held = (StatusMessage) messages.elementAt(i);
      if (held.getKind() == m.getKind()) {
        // Removing and then reinserting at index 0 keeps one entry per kind. The new message is
        // dropped in favour of the held one.
        messages.removeElementAt(i);
        held.touch();
        m = held;
        // The break is needed because the removal shifted the later indices.
        break;
      }
    }
    messages.insertElementAt(m, 0);
    // One insert per call means at most one entry needs dropping. With capacity 3 and a fourth
    // kind, the entry at index 3, the oldest, goes.
    if (messages.size() > capacity) {
      messages.removeElementAt(capacity);
    }
  }

  public final synchronized Enumeration elements() {
    // A copy is enumerated so callers can iterate while touch changes the list.
    return ((Vector) messages.clone()).elements();
  }
}
