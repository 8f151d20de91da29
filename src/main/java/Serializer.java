/*
 * Converts objects to and from a tagged binary form on Data streams: each value starts with a
 * one-byte tag that selects its payload, and vectors and hashtables nest by recursion. writeObject
 * either writes that form or, when given a null stream, only counts the bytes it would write, so a
 * caller can size a buffer first. readObject decodes the built-in tags itself and offers any other
 * tag to the registered Serializer instances in turn. Every subclass instance joins that shared
 * handler list when it is constructed.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class Serializer
{
    public static final Boolean TRUE
        = new Boolean(true), FALSE = new Boolean(false);
    /**
     * Created on the first readObject call; its constructor also adds it to handlers, and its
     * readTagged returns null, so it never claims a tag.
     */
    private static Serializer defaultHandler;

    /**
     * Shared by all instances; readObject asks them in the order they were constructed.
     */
    private static Vector handlers = new Vector();

    public Serializer() {
        handlers.addElement(this);
    }

    public static String readString(DataInputStream in) throws IOException {
        return (String)readObject(in);
    }

    public static Vector readVector(DataInputStream in) throws IOException {
        return (Vector)readObject(in);
    }

    public static Hashtable
    readHashtable(DataInputStream in) throws IOException {
        return (Hashtable)readObject(in);
    }

    /**
     * Returns null for tag 0, and also for a tag that no registered handler claims.
     */
    public static Object readObject(DataInputStream in) throws IOException {
        // Registers the default handler on first use
        if (defaultHandler == null)
            defaultHandler = new DefaultSerializer();

        int discriminator;
        Object ret;

        switch (discriminator = in.readByte()) {
        case 0: ret = null;               break;
        case 1: ret = in.readUTF();    break;

        case 2:
            Vector v = new Vector();
            int len = in.readShort();
            for (int n=0; n<len; n++) v.addElement(readObject(in));
            ret = v;
            break;

        case 3:
            Hashtable h = new Hashtable();
            len = in.readShort();
            // Java evaluates arguments left to right, so the key is read before its value,
            // matching the order writeObject uses.
            for (int n=0; n<len; n++)
                h.put(readObject(in), readObject(in));
            ret = h;
            break;

        case 4: ret = new Integer(in.readInt());   break;
        case 5: ret = new Long(in.readLong());     break;
        case 6: ret = new Byte(in.readByte());       break;
        case 7: ret = new Short(in.readShort());     break;
        case 8: ret = new Character(in.readChar());  break;
        // Decoded booleans are always one of the two shared constants, never a new instance.
        case 9: ret = in.readBoolean() ? TRUE : FALSE;     break;

        case 10:
            byte[] bytes = new byte[in.readShort()];
            in.read(bytes, 0, bytes.length);
            ret = bytes;
            break;

        // The first handler that returns non-null wins; the rest are not asked.
        default:
            ret = null;
            for (int i=0; i < handlers.size(); i++)
                if ((ret = ((Serializer)handlers.elementAt(i))
                    .readTagged(in, discriminator)) != null)
                    break;
        }
        return ret;
    }

    /**
     * Called with the tag byte already consumed; returning null passes the tag to the next
     * handler.
     */
    public abstract Object readTagged(DataInputStream in, int tag)
    throws IOException;

    /**
     * Returns the byte count even when out is null, so a first pass with null can size a buffer
     * before the real write.
     */
    public static
    int writeObject(DataOutputStream out, Object value) throws IOException
    {
        int size = 0;

        if (value == null) {
            size = 1;
            if (out != null) out.writeByte(0);

        } else if (value instanceof Integer) {
            size = 5;
            if (out != null) {
                out.writeByte(4);
                // Integer.hashCode() is the int value itself, so this writes the plain number.
                out.writeInt(((Integer)value).hashCode());
            }

        } else if (value instanceof Byte) {
            size = 2;
            if (out != null) {
                out.writeByte(6);
                out.writeByte(((Byte)value).byteValue());
            }

        } else if (value instanceof Long) {
            size = 9;
            if (out != null) {
                out.writeByte(5);
                out.writeLong(((Long)value).longValue());
            }

        } else if (value instanceof Short) {
            size = 3;
            if (out != null) {
                out.writeByte(7);
                out.writeShort(((Short)value).shortValue());
            }

        } else if (value instanceof Character) {
            size = 3;
            if (out != null) {
                out.writeByte(8);
                out.writeChar(((Character)value).charValue());
            }

        } else if (value instanceof Boolean) {
            size = 2;
            if (out != null) {
                out.writeByte(9);
                out.writeBoolean(((Boolean)value).booleanValue());
            }

        } else if (value instanceof String) {
            // The tag byte, the two-byte length that writeUTF writes first, and one byte per char.
            size = 3 + ((String)value).length();
            if (out != null) {
                out.writeByte(1);
                out.writeUTF((String)value);
            }

        } else if (value instanceof byte[]) {
            byte[] bytes = (byte[])value;
            size = 3 + bytes.length;
            if (out != null) {
                out.writeByte(10);
                out.writeShort((short)bytes.length);
                out.write(bytes);
            }

        } else if (value instanceof Vector) {
            Vector v = (Vector)value;
            size = 3;
            if (out != null) {
                out.writeByte(2);
                out.writeShort((short)v.size());
            }

            // Sizes add up recursively: a Vector holding Integer 7 and "ab" counts 3 + 5 + (3 + 2)
            // = 13.
            for (int n=0; n<v.size(); n++)
                size += writeObject(out, v.elementAt(n));

        } else if (value instanceof Hashtable) {
            Hashtable h = (Hashtable)value;
            Enumeration includedKeys = h.keys();
            Enumeration values = h.elements();
            size = 3;

            if (out != null) {
                out.writeByte(3);
                out.writeShort((short)h.size());
            }

            // Pairs the nth key with the nth value; both enumerations walk the same table in the
            // same order.
            while (includedKeys.hasMoreElements())
                size += writeObject(out, includedKeys.nextElement())
                    + writeObject(out, values.nextElement());

        } else if (value instanceof Storable)
            size += ((Storable)value).write(out);

        // A non-null value of any type not matched above writes nothing and returns 0.
        return size;
    }
}
