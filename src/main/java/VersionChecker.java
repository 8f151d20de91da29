/*
 * Checks in the background whether a newer build is published. The constructor starts a thread
 * that fetches url, finds MIDlet-Version in the body and compares it with currentVersion. The
 * listener receives onSelect(162, ...) on that thread with RESULT_NEWER or RESULT_CURRENT. A
 * non-200 status or any exception produces RESULT_ERROR instead.
 */
import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class VersionChecker implements Runnable {
  
  public static final Integer RESULT_NEWER = new Integer(0);
  public static final Integer RESULT_CURRENT = new Integer(1);
  private static Integer RESULT_ERROR = new Integer(2);
  private SelectionListener listener;
  private String url;
  private String currentVersion;


  public VersionChecker(SelectionListener l, String u, String cv) {
    listener = l;
    url = u;
    currentVersion = cv;
    Thread t = new Thread(this);
    t.start();
  }
  

  public void run() {
    try {
      HttpConnection connection = (HttpConnection) Connector.open(url, Connector.READ, true);
      int status;
      if ((status = connection.getResponseCode()) == HttpConnection.HTTP_OK) {
        DataInputStream dis = connection.openDataInputStream();
        // When the length is unknown, getLength returns -1, the allocation throws, and the error
        // result follows.
        int len = (int) connection.getLength();
        byte[] raw = new byte[len];
        int offset = 0;
        while (offset < len) {
          int len2;
          if ((len2 = dis.read(raw, offset, len - offset)) == -1)
            throw new Exception();
          offset += len2;
        }
        
        String content = new String(raw);

        int pos = content.indexOf("MIDlet-Version");
        if (-1 != pos) {
          // The extra 2 skips the colon and space in a line such as "MIDlet-Version: 1.2.3"; the
          // scan then stops at the first space or control character.
          int start = pos + "MIDlet-Version".length() + 2;
          int end = start;
          while (content.charAt(++end) > (char) 0x20);

          String version = content.substring(start, end);
          listener.onSelect(162,
              0 < compareVersions(version, currentVersion) ? RESULT_NEWER : RESULT_CURRENT);
          return;
        } else {
          // A body without the attribute counts as current, not as an error.
          listener.onSelect(162, RESULT_CURRENT);
          return;
        }        
      }
    } catch (Exception x) {}
    
    listener.onSelect(162, RESULT_ERROR);
  }  

  /**
   * Compares two dotted versions part by part as numbers, a missing part counting as 0; above 0
   * when a is the newer.
   */
  private static int compareVersions(String a, String b) {
    int i = 0, j = 0;
    // Example: "1.10" against "1.9" compares 1 with 1, then 10 with 9, and returns 1. "1.2"
    // against "1.2.0" returns 0.
    while (i < a.length() || j < b.length()) {
      int x = 0, y = 0;
      for (; i < a.length() && a.charAt(i) != '.'; i++)
        x = x * 10 + a.charAt(i) - '0';
      for (; j < b.length() && b.charAt(j) != '.'; j++)
        y = y * 10 + b.charAt(j) - '0';
      if (x != y)
        return x - y;
      i++;
      j++;
    }
    return 0;
  }
}
