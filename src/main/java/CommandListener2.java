/*
 * Answers every selection, whatever its action or data, by asking the shared Navigator to go back
 * one screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class CommandListener2 implements SelectionListener {
    static {
        new CommandListener2();
        new Command("CLEAR", Command.SCREEN, 8);
        new Command("BACK", Command.SCREEN, 4);
    }

    public static Vector emptyList() {
        return null;
    }

    public final void onSelect(int action, Object data) {
        Navigator.instance.goBack();
    }
}
