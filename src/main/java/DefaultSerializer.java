import java.io.DataInputStream;

/** Handler that reads nothing; returns null for every tag. */
final class DefaultSerializer extends Serializer
{
    /**
     * Fallback handler, created on first read; it recognises no tag.
     */
    public Object readTagged(DataInputStream in, int tag) { return null; }
}
