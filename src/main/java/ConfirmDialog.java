import javax.microedition.lcdui.Command;

public final class ConfirmDialog extends ItemListCanvas {
    
    private TextInput f1;
    private TextInput f2;
    private boolean mode;
    
    
    /**
     * With mode set, the password is entered twice and stored; without it, one entry is checked
     * against the stored value.
     */
    public ConfirmDialog(SelectionListener listener, boolean mode, boolean addItem) {
        super(listener);
        addItem(Labels.label(29));
        addItem(f1 = Labels.textInput(-29));
        
        this.mode = mode;
        
        if (mode == true) {
            addItem(Labels.label(30));
            addItem(f2 = Labels.textInput(-30));        
        }        
        setFooter(new ActionItem(
        mode ? new Command(StringTable.getStringById(33),
        Command.SCREEN, 33):
        new Command(StringTable.getStringById(31), Command.SCREEN,
        31), 
        mode ? new Command(StringTable.getStringById(
            addItem ? 111 : 6), Command.SCREEN, 6):
        Labels.cancelCommand(), listener));
        header = new Bar(StringTable.getStringById(22));
    }
    
    public final boolean checkMatch() {
        boolean result;
        Settings setting = Settings.getInstance();
        String s1 = f1.buffer.toString();
        if (mode) {
            result = (s1.equals(f2.buffer.toString()));
            // An empty password turns setting 1003 off, and a non-empty one turns it on.
            boolean flag = s1.length() > 0? true : false;
            // Settings are written only when both entries match.
            if (result) {
                setting.setObject(29, s1);
                setting.setBoolean(1003, flag);
                Settings.save();                            
            }
        }
        else {
            result = (s1.equals(setting.getString(29)));
        }
        return result;
    }
}
