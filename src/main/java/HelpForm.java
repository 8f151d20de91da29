import javax.microedition.lcdui.Command;

/**
 * Picks a start and end date and passes them as a TimeRange to the parent listener.
 */
public final class HelpForm extends ItemListCanvas implements SelectionListener {

    private static final Command time = 
    new Command(StringTable.getStringById(85), Command.SCREEN, 85);
        
    private DateItem f1;
    private DateItem f2;

    public HelpForm(SelectionListener l) {
        super(l);
        // Clears any earlier label so the range carries only one set during this form's lifetime.
        Settings.getInstance().remove(1019);
        addItem(Labels.label(82));
        addItem(new StatusItem(94));
        addItem(Labels.label(83));
        addItem(f1 = new DateItem(83, 1));
        addItem(Labels.label(84));
        addItem(f2 = new DateItem(84, 0));
        setFooter(new ActionItem(time, Labels.okCommand(), this));
        header = new Bar(StringTable.getStringById(22));
    }
    
    public final void onSelect(int cmd, Object context) {
        // Only command 85 replaces the context with the range; other commands pass their context
        // through unchanged.
        if (cmd == 85) {
            TimeRange t = new TimeRange();
            t.start = ((Long)f1.data).longValue();
            t.end = ((Long)f2.data).longValue();
            Settings setting = Settings.getInstance();
            t.label = setting.getString(1019);
            context = t;
        }
        super.listener.onSelect(cmd, context);
    }
}
