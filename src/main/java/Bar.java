/*
 * Header strip for list screens: one line of text on a filled background, with a dark rule along
 * its bottom row. paint calls refreshText before drawing, so a subclass can recompute its text on
 * every repaint.
 */
import javax.microedition.lcdui.Graphics;

public class Bar extends TextItem {
    
    public static int headerBackground = 
        StringTable.getIntById(
        503, 0xFFFFFF);
    
    private static int headerForeground = 
        StringTable.getIntById(
        504, 0x000000);
          
    public Bar() {
        super("", 0);
    }

    public Bar(String s) {
        super(s, 0);
    }
    
    /**
     * One font line plus two pixels, which leaves room for the bottom rule.
     */
    protected final int getHeight() {
        return TextItem.font.getHeight() + 2; 
    }
    
    protected void paint(Graphics g, int y, int w, boolean selected) {
        refreshText();
        int h = getHeight();
        g.setClip(0, y, w, h);
        g.setColor(headerBackground);
        g.fillRect(0, y, w, h);
        g.setColor(headerForeground);
        g.drawString(text, 3, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(0);
        // The line is drawn along the bar's bottom row.
        g.drawLine(0, (y + h - 1), (w), (y + h - 1));
    }
}
