/*
 * Builds a button control from XML attributes and nested param elements, draws it as a focusable
 * text item between optional header and footer text, and writes or reads its state in a binary
 * stream. The constructor or read fills the fields that render and write use. render creates the
 * item and sets the page as its listener, so anything that relies on item must wait until render
 * has run.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public class ButtonControl extends Control
{
  protected Hashtable params = new Hashtable();
  protected String displayName;

  protected int pageId;

  private String altName;
  private TextItem item;

  public ButtonControl(XmlParser xml)
  {
    super(xml);

    altName = xml.getAttributeValue("altName");
    displayName = xml.getAttributeValue("disp_name");
    pageId = xml.getIntAttribute("pageId", 0);

    // Each param element inside the control is stored by its name, and a repeated name keeps the
    // last value.
    while (xml.moreInside("control"))
    {
      if (xml.isStartTag("param"))
        params.put(xml.getAttributeValue("name"), xml.getAttributeValue("value"));
    }
  }

  public final Hashtable getAttributes()
  {
    // This always returns null. A button contributes no form attributes.
    return null;
  }

  public int getType()
  {
    return Control.TYPE_BUTTON;
  }

  public final void render(Page page, ItemListCanvas into)
  {
	  if (header != null && header.length()!=0) into.addItem(new WrappedText(header));
      into.addItem(item = new TextItem(altName,-1,this));
	  if (footer != null && footer.length()!=0) into.addItem(new WrappedText(footer));
      item.listener = page;
  }

  public ButtonControl()
  {
  }

  /**
   * A null stream only counts bytes: 1 tag byte and 4 for pageId are added to the parent's count
   * and the serialized strings and table.
   */
  public int write(DataOutputStream os) throws IOException
  {
    if (os != null)
      os.writeByte(56);

    int len = 5 + super.write(os);

    if (os != null)
      os.writeInt(pageId);

    len += Serializer.writeObject(os, displayName);
    len += Serializer.writeObject(os, altName);
    len += Serializer.writeObject(os, params);

    return len;
  }

  /**
   * The fields are read in the order write emits them after its tag byte, which read itself never
   * consumes.
   */
  public void read(DataInputStream is) throws IOException
  {
    super.read(is);

    pageId = is.readInt();
    displayName = Serializer.readString(is);
    altName = Serializer.readString(is);
    params = Serializer.readHashtable(is);
  }
}
