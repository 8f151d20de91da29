/**
 * Holds the terminal identity and credentials as statics, filled by AppController from settings
 * and by setCredentials. buildClientRequest builds a request element with a client child carrying
 * terminal, software, a GMT offset and, while sendSerial is set, the serial. An auth child
 * follows, carrying MD5 as signAlg, the sign and the login. toXmlBytes prefixes an XML
 * declaration, swaps one fixed character for another, and encodes as UTF-8, falling back to the
 * platform default on failure.
 */
public final class Session {
   public static String terminalId;
   public static String softwareName;
   public static String login;
   public static String sign;
   public static String serial;
   private static boolean sendSerial = true;

   public static void setCredentials(String terminalId, String login, String sign) {
      Session.terminalId = terminalId;
      Session.login = login;
      Session.sign = sign;
   }

   private static XmlElement buildAuthRequest(String login, String sign) {
      return (new XmlElement("auth")).setAttribute("signAlg", "MD5").setAttribute("sign", sign).setAttribute("login", login);
   }

   public static XmlElement buildBalanceRequest() {
      return (new XmlElement("agents")).createChild("getBalance").parent;
   }

   public static XmlElement buildClientRequest() {
      XmlElement request = new XmlElement("request");
      XmlElement client = (new XmlElement("client")).setAttribute("terminal", terminalId).setAttribute("software", softwareName).setAttribute("timezone", (new StringBuffer("GMT")).append(TimeUtil.formatDefaultOffset()).toString());
      if (sendSerial) {
         client.setAttribute("serial", serial);
      }

      request.addChild(client);
      request.addChild(buildAuthRequest(login, sign));
      return request;
   }

   public static byte[] toXmlBytes(XmlElement element) {
      String document = (new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>")).append(element.toString()).toString();
      String replaced = document.replace('\ud098', '\ud0b8');

      try {
         return replaced.getBytes("UTF-8");
      } catch (Exception error) {
         return replaced.getBytes();
      }
   }
}
