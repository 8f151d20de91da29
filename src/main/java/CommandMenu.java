/**
 * Builds a selectable menu screen in one of two ways. From transaction records, it adds one row
 * per record, carrying command 88 and the record as context. From string ids, each row's command
 * equals its id. Both ways give the same header and command bar.
 */
public class CommandMenu extends ItemListCanvas {

    public CommandMenu(SelectionListener parent, 
    TransactionRecord[] rows) {
        super(parent);
        // An empty record array yields a single informational label instead of rows.
        if (rows.length == 0) {
            addItem(Labels.label(87));
        }
        else {
            for (int i = 0; i < rows.length; i++) {
                TransactionRecord r;
                int providerId = (r = rows[i]).toPrvId;
                addItem(new TextItem(
                Labels.shortProviderName(providerId) + " " 
                + (r.toAccount)
                + " " + CurrencyFormat.formatGrouped(r.fromAmount)
                + StringTable.getStringById(175), 
                88, r));    
            }
        }
        header = new Bar(StringTable.getStringById(22));
        setFooter(Labels.commandBar(parent));
    }
    
    public CommandMenu(SelectionListener parent, int[] menu) {
        super(parent);
        header = new Bar(StringTable.getStringById(22));
        setFooter(Labels.commandBar(parent));
        if (menu.length == 0) return;
        for (int i = 0; i < menu.length; i++) {
            int id = menu[i];
            addItem(new TextItem(StringTable.getStringById(id), id));
        }
    }
    
}
