/*
 * Builds an XML tree in memory and renders it as text. Children are attached with addChild, which
 * also sets their parent link, and toString renders each element with its attributes and then
 * either its children or its text. Attribute values are escaped when they are set, not when the
 * element is rendered.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class XmlElement {
  private char[] tagName;
  private char[] text;   // text content; written only when there are no children
  private Vector children = new Vector();
  private Hashtable attributes = new Hashtable();
  /**
   * Set by addChild.
   */
  public XmlElement parent;

  
  
  public XmlElement(String tagName) {
    this.tagName = tagName.toCharArray();
  }
  
  
  /**
   * A null name or value is ignored; for example the value a"b is stored as a&quot;b. Returns this
   * so calls can be chained.
   */
  public XmlElement setAttribute(String name, String value) {
    if (name == null || value == null) return this;
    
    if (value.indexOf('"') >= 0 || value.indexOf('\'') >= 0 || value.indexOf('&') >= 0
        || value.indexOf('<') >= 0 || value.indexOf('>') >= 0) { // escape quotes and markup
      StringBuffer sb = new StringBuffer(value.length()+20);
      char c;
      for (int i=0; i<value.length(); i++) {
        if ((c = value.charAt(i)) == '"') sb.append("&quot;");
        else if (c == '\'') sb.append("&apos;");
        else if (c == '&') sb.append("&amp;");
        else if (c == '<') sb.append("&lt;");
        else if (c == '>') sb.append("&gt;");
        else sb.append(c);
      }
      value = sb.toString();
    }
    attributes.put(name, value);
    return this;
  }  
  
  
  public XmlElement setNumericAttribute(String name, long value) {
    return setAttribute(name, String.valueOf(value));
  }
  
  
  public XmlElement addChild(XmlElement node) {
    children.addElement(node);
    node.parent = this;
    // Returns the child, not this, so chained calls go on building the new element.
    return node;
  }
  
  
  public XmlElement createChild(String name) {
    return addChild(new XmlElement(name));
  }
  
  
  public XmlElement addTextChild(String name, String value) {
    createChild(name).setText(value);
    // Returns this, the parent, unlike createChild.
    return this;
  }

  
  public XmlElement setText(String value) {
    text = value.toCharArray();
    return this;
  }


  public final boolean isEmpty() {
    return children.size() == 0 && attributes.size() == 0 && text == null;
  }

  
  public String toString() {
    StringBuffer xml = new StringBuffer(256);
    
    xml.append('<').append(tagName);
    if (!attributes.isEmpty()) {
      // Attributes come out in Hashtable order, not in the order they were set.
      Enumeration includedAttrs = attributes.keys(), ie = attributes.elements();
      while (includedAttrs.hasMoreElements()) {
        xml.append(' ').append(includedAttrs.nextElement()).append('=').
          append('\"').append(ie.nextElement()).append('\"');
      }
    }
    
    boolean empty = children.isEmpty();
    if (empty && text == null)
      return xml.append('/').append('>').toString();  // <image/>
    
    xml.append('>');
    
    // Text is written only when there are no children; with children present it is dropped.
    if (!empty) {       //  <child />
      Enumeration e = children.elements();
      // Appending a child calls its toString, which renders the whole subtree.
      while (e.hasMoreElements())
        xml.append(e.nextElement());
    } else xml.append(text);  //  text
    
    xml.append('<').append('/').append(tagName).append('>');// </image>
    return xml.toString();
  }   
  
  
}
