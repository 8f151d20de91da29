import java.util.Stack;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Screen history over the MIDlet's Display. Screens shown with show() are pushed onto history;
 * setCurrent() shows a passing screen over the top of the history without pushing it.
 */
public final class Navigator {

  /**
   * The last Navigator built, set by its constructor.
   */
  public static Navigator instance;

  public Stack history = new Stack();

  /** The Displayable now on the display. */
  public Displayable current;

  private Display display;

  public Navigator(Display display) {
    this.display = display;
    instance = this;
  }

  public final void setCurrent(Displayable d) {
    current = d;
    display.setCurrent(d);
  }

  public final void show(Displayable d) {
    history.push(d);
    setCurrent(d);
  }

  /**
   * Closes a passing screen, or else leaves the top of the history for the screen below it.
   */
  public final void goBack() {
    // The last screen in the history is never popped, so going back from the root stays on it.
    if (!history.isEmpty() && current == history.peek() && history.size() > 1) {
      history.pop();
    }
    goBackIfChanged();
  }

  /** Closes a passing screen, returning to the top of the history. */
  public final void goBackIfChanged() {
    if (!history.isEmpty() && current != history.peek()) {
      setCurrent((Displayable) history.peek());
    }
  }

  public final void popTo(Displayable d) {
    // popToRoot passes null so that it stops only at the bottom screen.
    while (history.size() > 1 && history.peek() != d) {
      history.pop();
    }
    // The history must not be empty here, or peek throws EmptyStackException.
    setCurrent((Displayable) history.peek());
  }

  public final void popToRoot() {
    popTo(null);
  }

  /** The history becomes just d; null empties it and leaves nothing shown. */
  public final void replace(Displayable d) {
    history.removeAllElements();
    if (d == null) {
      current = null;
      display.setCurrent(null);
    } else {
      show(d);
    }
  }

  public final void showWithRoot(Displayable root, Displayable top) {
    // replace clears the history, so root becomes the bottom entry and top sits above it.
    replace(root);
    show(top);
  }
}
