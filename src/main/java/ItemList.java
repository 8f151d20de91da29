/*
 * Shows a list of MenuLink rows whose order the user can change. Command 171 puts the selected row
 * into moving mode, up and down presses then swap it with its neighbour, and command 170 ends the
 * move and hands the reordered vector to the parent as command 171. Rows are built lazily on first
 * paint, and selectedLink tracks the canvas selection so swap can index both vectors.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * List of MenuLink items that can be reordered; the backing vector and the displayed rows are
 * swapped together, so they keep the same indexes.
 */
public final class ItemList extends ItemListCanvas 
    implements SelectionListener {

    /**
     * Index of the selected row; it is -1 until the first selection move, after which selectNext
     * raises it to 0.
     */
    private int selectedLink = -1;
    private int itemType;
    private boolean moving = false;
    private Vector links;
    private boolean needsInit = true;
    private SelectionListener parentListener;
    
    public ItemList(SelectionListener parent, 
    Vector links, int itemType) {
        super(parent);
        this.links = links;
        // Canvas and footer commands come to onSelect here; the original listener is kept in
        // parentListener.
        listener = this;
        this.itemType = itemType;
        parentListener = parent;
        header = new Bar(StringTable.getStringById(22));
        setFooter(new ActionItem(
        Labels.command(171), Labels.okCommand(), this));
    }
    
    protected final void paint(Graphics g) {
        // Runs once; a null vector is replaced by an empty one so later size() calls work.
        if (needsInit) {
            if (links != null) {
                MenuLink o;
                for (int i = 0; i < links.size(); i++) {
                    o = (MenuLink)links.elementAt(i);
                    addItem(new TextItem(o.title, itemType, o));
                }
            }
            else {
                links = new Vector();
            }
            needsInit = false;
        }
        super.paint(g);
    }
    
    private void swap(int idx1, int idx2) {
        Object o1 = links.elementAt(idx1);
        TextItem t1 = (TextItem)items.elementAt(idx1);
                
        links.setElementAt(links.elementAt(idx2), idx1);
        items.setElementAt(items.elementAt(idx2), idx1);
        
        links.setElementAt(o1, idx2);
        items.setElementAt(t1, idx2);
    }
    
    protected final void selectPrevious() {
        if (moving) {
            //! Swap elements
            if (selectedLink > 0) {
                swap(selectedLink, selectedLink - 1);  
            }
        }
        // Stepping the index after a swap keeps the moved row selected; moving row 2 up swaps rows
        // 2 and 1 and leaves selectedLink at 1.
        if (selectedLink > 0) {
            selectedLink--;
        }
        super.selectPrevious();
    }
    
    protected final void selectNext() {
        if (moving) {
            //! Swap elements
            if (selectedLink < links.size() - 1) {
                swap(selectedLink, selectedLink + 1);  
            }
        }
        if (selectedLink < links.size() - 1) {
            selectedLink++;
        }
        super.selectNext();
    }
    
    public final void onSelect(int cmd, Object context) {
        if (cmd == 171) {
            // With no row selected yet there is nothing to move.
            if (selectedLink < 0) {
                return;
            }
            moving = true;
            ((TextItem)items.elementAt(
            selectedLink)).rightLabel = 170;
            repaint();      
        }
        else if (cmd == 170) {
            moving = false;
            ((TextItem)items.elementAt(
            selectedLink)).rightLabel = 0;
            // The reordered links vector becomes the context so the parent receives the new order.
            context = links;
            cmd = 171;
            parentListener.onSelect(cmd, context);
            repaint();      
        }
        else {
            parentListener.onSelect(cmd, context);
        }
    }
}
