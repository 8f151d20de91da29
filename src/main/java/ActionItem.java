/*
 * Command bar whose class initialiser sets the static bgColor and fgColor from StringTable ids 501
 * and 502.
 */
import javax.microedition.lcdui.Command;

public final class ActionItem extends CommandBar {
    
    static {
        bgColor = StringTable.getIntById(501, 0xFFFFFF);
        fgColor = StringTable.getIntById(502, 0);
    }
    
    public ActionItem(Command defaultCommand, Command selectCommand, 
    SelectionListener l) {
        super(defaultCommand, selectCommand, l);
    }
}
