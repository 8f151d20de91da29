/*
 * Button variant that reports its own control type and puts its own tag byte in front of the
 * parent's serialized form.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class DispButtonControl extends ButtonControl
{
  public DispButtonControl(XmlParser xml)
  {
    super(xml);
  }

  public final int getType()
  {
    return Control.TYPE_DISP_BUTTON;
  }

  public DispButtonControl()
  {
  }

  public final int write(DataOutputStream os) throws IOException
  {
    if (os != null)
      os.writeByte(57);

    // One extra byte for tag 57 is added on top of ButtonControl's total.
    int len = 1 + super.write(os);

    return len;
  }

  public final void read(DataInputStream is) throws IOException
  {
    // Skips the parent's tag byte 56 that write puts after 57.
    is.readByte();
    super.read(is);
  }
}
