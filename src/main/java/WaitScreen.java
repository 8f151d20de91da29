/*
 * Full-screen wait canvas that animates an 8-frame strip image, shows string 44 near the bottom
 * and an optional cancel footer. show rebinds the listener and footer on every call.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WaitScreen extends ItemListCanvas {

    private static WaitScreen instance;

    private Image image;
    private int tick=0, frame=0;

    /**
     * The single instance is reused; its footer offers Cancel (45) only when cancelable is set.
     */
    public static WaitScreen show (SelectionListener listener, boolean cancelable) {
	if (instance==null)
	    instance=new WaitScreen();
	instance.listener=listener;

	instance.setFooter( cancelable ?
			  new ActionItem( null, Labels.command(45), listener) : null);
	return instance;
    }

    private WaitScreen () {
	super(null);
	try {
	    image=Image.createImage("/splashimg/img.png");
	} catch (Exception ex) { /* ignore */ }
    }

    protected final void paint (Graphics g) {
	g.setColor(0xffffff);
	g.setFont(TextItem.font);
	final int w=getWidth(), h=getHeight();
	g.fillRect(0, 0, w, h);

	// Paint the animation.
	try {
	    tick++;
	    // The frame advances on every fifth paint and wraps after 8, so one cycle takes 40 paints.
	    if (tick>4) {
		tick=0;
		frame++;
		if (frame>=8) frame=0;
	    }
	    final int frWidth=31, frHeight=31;
	    g.setClip(w/2-16, h/2-16, frWidth, frHeight);
	    // The clip exposes one 31-pixel frame, and shifting the strip left by frame times 31
	    // brings that frame under it. A missing image throws inside the surrounding try, so only
	    // the animation is skipped.
	    g.drawImage(image, w/2-16-(frame%8)*frWidth, h/2, Graphics.VCENTER|Graphics.LEFT);
	} catch (Exception ex) { /* ignore */ }

	g.setColor(0x000000);
	g.setClip(0, 0, getWidth(), getHeight());
	g.drawString(StringTable.getStringById(44),
		     getWidth()/2, getHeight()-30, Graphics.HCENTER | Graphics.BOTTOM);
	// Paint the bottom bar.
	paintFooter(g, getHeight(), getWidth());
    }
}
