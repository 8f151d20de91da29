/*
 * Shows one password field, or two when changing, with footer commands that depend on the mode.
 * checkMatch then either stores the new entry or compares it with stored setting 29.
 */
import javax.microedition.lcdui.Command;

public final class PasswordDialog extends ItemListCanvas {
    
    private TextInput password;
    private TextInput repeat;
    private boolean changing;
    
    
    /**
     * When changing, the password is entered twice and stored; otherwise one entry is checked
     * against the stored value.
     */
    public PasswordDialog(SelectionListener listener, boolean changing, boolean registered) {
        super(listener);
        addItem(Labels.label(29));
        addItem(password = Labels.textInput(-29));
        
        this.changing = changing;
        
        if (changing == true) {
            addItem(Labels.label(30));
            addItem(repeat = Labels.textInput(-30));        
        }        
        // In change mode the select command shows string 111 when registered and string 6
        // otherwise, but keeps id 6, so the listener sees the same code.
        setFooter(new ActionItem(
        changing ? new Command(StringTable.getStringById(33),
        Command.SCREEN, 33):
        new Command(StringTable.getStringById(31), Command.SCREEN,
        31), 
        changing ? new Command(StringTable.getStringById(
            registered ? 111 : 6), Command.SCREEN, 6):
        Labels.cancelCommand(), listener));
        header = new Bar(StringTable.getStringById(22));
    }
    
    public final boolean checkMatch() {
        boolean result;
        Settings setting = Settings.getInstance();
        String s1 = password.buffer.toString();
        if (changing) {
            // A matching pair is stored even when empty, and setting 1003 records whether it is
            // non-empty; entering abc twice stores abc and sets it true.
            result = (s1.equals(repeat.buffer.toString()));
            boolean flag = s1.length() > 0? true : false;
            if (result) {
                setting.setObject(29, s1);
                setting.setBoolean(1003, flag);
                Settings.save();                            
            }
        }
        else {
            // repeat is read only in change mode, where it is created; a null stored value never
            // equals the entry.
            result = (s1.equals(setting.getString(29)));
        }
        return result;
    }
}
