/*
 * Collects a provider and a date range. On command 85 it replaces the context with a TimeRange
 * built from the two date items and setting 1019 before passing it on; other commands pass through
 * unchanged.
 */
import javax.microedition.lcdui.Command;

public final class ReportForm extends ItemListCanvas implements SelectionListener {

    /**
     * Static, so one Command is built at class initialisation and shared by every form.
     */
    private static final Command show = 
    new Command(StringTable.getStringById(85), Command.SCREEN, 85);
        
    private DateItem from;
    private DateItem to;

    public ReportForm(SelectionListener l) {
        super(l);
        // Clears any earlier provider so the range carries only one set during this form's lifetime.
        Settings.getInstance().remove(1019);
        addItem(Labels.label(82));
        addItem(new ProviderItem(94));
        addItem(Labels.label(83));
        addItem(from = new DateItem(83, 1));
        addItem(Labels.label(84));
        addItem(to = new DateItem(84, 0));
        setFooter(new ActionItem(show, Labels.okCommand(), this));
        header = new Bar(StringTable.getStringById(22));
    }
    
    public final void onSelect(int cmd, Object context) {
        if (cmd == 85) {
            TimeRange t = new TimeRange();
            // Both date items must hold Long data, or the casts throw.
            t.start = ((Long)from.data).longValue();
            t.end = ((Long)to.data).longValue();
            t.provider = Settings.getInstance().getString(1019);
            context = t;
        }
        super.listener.onSelect(cmd, context);
    }
}
