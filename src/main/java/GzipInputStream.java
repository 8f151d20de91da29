import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * The body of a reply sent with Content-Encoding gzip, unzipped by the runtime's GZIPInputStream.
 */
public final class GzipInputStream extends GZIPInputStream {

  public GzipInputStream(InputStream in) throws IOException {
    super(in);
  }
}
