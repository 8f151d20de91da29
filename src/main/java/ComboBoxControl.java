/*
 * Shows a pipe-separated page value as a list of saved choices and reports the checked one as a
 * form attribute under its display name. render rebuilds the items vector from the page value, and
 * getAttributes later scans that vector for checked choices. Only groupId and displayName are
 * serialized, because the choices come back from the page value on each render.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class ComboBoxControl extends Control implements Storable
{
  private int groupId;
  private String displayName;

  Vector items = new Vector();

  public ComboBoxControl(XmlParser xml)
  {
    super(xml);
    displayName = xml.getAttributeValue("disp_name");
    groupId = xml.getIntAttribute("group_id", 0);
  }

  public final int getType()
  {
    return Control.TYPE_DISP_COMBOBOX;
  }

  public final Hashtable getAttributes()
  {
    Hashtable result = new Hashtable();

    // If several choices are checked, the last one wins because each put replaces the same key.
    // With none checked, the table is empty.
    for (int i = 0; i < items.size(); i++)
    {
      SavedChoice item = (SavedChoice) items.elementAt(i);
      if (item.isChecked())
      {
        Locator locator = (Locator) item.data;
        // The locator's tag is used when present, otherwise its path.
        result.put(displayName, locator.tag == null ? locator.path : locator.tag);
      }
    }

    return result;
  }

  /**
   * Matching is by identity, so an equal but distinct choice gives -1.
   */
  public final int indexOf(SavedChoice item)
  {
    for (int i=0; i < items.size(); i++)
    {
      if (items.elementAt(i) == item)
        return i;
    }

    return -1;
  }

  public final void render(Page page, ItemListCanvas into)
  {
    // A pipe-separated value yields one choice per part; a missing value yields none.
    String selected = page.getValue(displayName);

    if (header != null && header.length() != 0)
      into.addItem(new WrappedText(header));

    // A render after going back starts the choices anew, so only the shown ones count.
    items.removeAllElements();
    String[] items_text = selected == null ? new String[0] : StringTable.splitPipes(selected, '|');
    // The hash of the whole value is the id shared by every choice built from it. A negative hash
    // is negated.
    int id = selected == null ? 0 : selected.hashCode();
    if (id < 0) id = -id;
    for (int i = 0; i < items_text.length; i++)
    {
      Locator locator = new Locator(items_text[i], this);
      TextItem item = new SavedChoice(locator.path, 0, id);
      item.data = locator;
      item.listener = page;
      items.addElement(item);
      into.addItem(item);
    }
    if (footer != null && footer.length() != 0)
    	into.addItem(new WrappedText(footer));
  }

  /**
   * A null stream only counts bytes: 1 tag byte and 4 for groupId are added to the parent's and
   * the name's bytes.
   */
  public final int write(DataOutputStream os) throws IOException
  {
    if (os != null)
      os.writeByte(59);

    int len = 5 + super.write(os);

    if (os != null)
      os.writeInt(groupId);

    len += Serializer.writeObject(os, displayName);

    return len;
  }

  public final void read(DataInputStream is) throws IOException
  {
    super.read(is);

    groupId = is.readInt();
    displayName = Serializer.readString(is);
  }

  public ComboBoxControl()
  {
  }
}
