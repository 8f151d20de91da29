import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * List of MenuLink items that can be reordered; the backing vector and the displayed rows are
 * swapped together, so they keep the same indexes.
 */
public final class ItemList extends ItemListCanvas 
    implements SelectionListener {

    private int selectedIndex2 = -1;
    private int itemType;
    private boolean moving = false;
    private Vector items2;
    /**
     * Rows are built on the first paint, not in the constructor; a null vector becomes an empty
     * one.
     */
    private boolean needsInit = true;
    private SelectionListener parentListener;
    
    public ItemList(SelectionListener parent, 
    Vector items, int itemType) {
        super(parent);
        items2 = items;
        listener = this;
        this.itemType = itemType;
        parentListener = parent;
        header = new Bar(StringTable.getStringById(22));
        setFooter(new ActionItem(
        Labels.command(171), Labels.okCommand(), this));
    }
    
    protected final void paint(Graphics g) {
        if (needsInit) {
            if (items2 != null) {
                MenuLink o;
                for (int i = 0; i < items2.size(); i++) {
                    o = (MenuLink)items2.elementAt(i);
                    addItem(new TextItem(o.title, itemType, o));
                }
            }
            else {
                items2 = new Vector();
            }
            needsInit = false;
        }
        super.paint(g);
    }
    
    /**
     * Swaps the same two slots in both vectors so each row stays with its data object.
     */
    private void swap(int idx1, int idx2) {
        Object o1 = items2.elementAt(idx1);
        TextItem t1 = (TextItem)items.elementAt(idx1);
                
        items2.setElementAt(items2.elementAt(idx2), idx1);
        items.setElementAt(items.elementAt(idx2), idx1);
        
        items2.setElementAt(o1, idx2);
        items.setElementAt(t1, idx2);
    }
    
    /**
     * While moving, the selected item is carried up along with the selection; at index 0 nothing
     * changes.
     */
    protected final void selectPrevious() {
        if (moving) {
            //! Swap elements
            if (selectedIndex2 > 0) {
                swap(selectedIndex2, selectedIndex2 - 1);  
            }
        }
        if (selectedIndex2 > 0) {
            selectedIndex2--;
        }
        super.selectPrevious();
    }
    
    protected final void selectNext() {
        if (moving) {
            //! Swap elements
            if (selectedIndex2 < items2.size() - 1) {
                swap(selectedIndex2, selectedIndex2 + 1);  
            }
        }
        if (selectedIndex2 < items2.size() - 1) {
            selectedIndex2++;
        }
        super.selectNext();
    }
    
    public final void onSelect(int cmd, Object context) {
        if (cmd == 171) {
            // With no row selected yet there is nothing to move.
            if (selectedIndex2 < 0) {
                return;
            }
            moving = true;
            ((TextItem)items.elementAt(
            selectedIndex2)).rightLabel = 170;
            repaint();      
        }
        else if (cmd == 170) {
            moving = false;
            ((TextItem)items.elementAt(
            selectedIndex2)).rightLabel = 0;
            // Ending a move reports the reordered vector to the parent under command 171.
            context = items2;
            cmd = 171;
            parentListener.onSelect(cmd, context);
            repaint();      
        }
        else {
            parentListener.onSelect(cmd, context);
        }
    }
}
