import java.security.MessageDigest;

/**
 * Computes the request's auth sign: the MD5 digest of the password as 32 lower-case hex digits
 * (signAlg="MD5"). The digest itself comes from the runtime's MessageDigest.
 */
public final class Encoder {

  public static String encode(String text) {
    try {
      byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
      StringBuffer hex = new StringBuffer(32);
      for (int i = 0; i < digest.length; i++) {
        // Each byte becomes two hex digits, high nibble first. Masking with 0xF drops the sign, so
        // byte 0xAB gives "ab".
        hex.append(Integer.toHexString((digest[i] >> 4) & 0xF)).append(Integer.toHexString(digest[i] & 0xF));
      }
      return hex.toString();
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
  }
}
