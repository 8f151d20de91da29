/*
 * Menu category read from XML attributes or from a stream, and written under tag 51 as id, orderId
 * and parentId followed by name. The link is never written; both the XML constructor and read
 * build a fresh MenuLink for the node.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class CategoryNode implements Storable, OrderedItem {

  public int id;
  private int orderId;
  public int parentId;
  public String name;
  public MenuLink link;

  public CategoryNode() {
  }
  
  public int getOrder() { return orderId; }
  public CategoryNode(XmlParser x) {
    // Missing numeric attributes become -1.
    id = x.getIntAttribute("id", -1);
    name  = x.getAttributeValue("name");
    orderId = x.getIntAttribute("orderId", -1);
    parentId = x.getIntAttribute("parentId", -1);
    link = new MenuLink(this);
  }
  
  public void read(DataInputStream in) throws IOException {
    id = in.readInt();
    orderId = in.readInt();
    parentId = in.readInt();
    name = (String) Serializer.readObject(in);
    link = new MenuLink(this);
  }

  public int write(DataOutputStream out) throws IOException {
    if (out != null) {
      out.writeByte(51);
      out.writeInt(id);
      out.writeInt(orderId);
      out.writeInt(parentId);
    }
    int bytesWritten = Serializer.writeObject(out, name);
    // tag byte and three ints
    return bytesWritten + 13;
  }

}
