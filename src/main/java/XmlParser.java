/*
 * Pull parser over a UTF-8 character stream. Each nextEvent call reads one item and sets
 * eventType: 2 for a start tag, 3 for an end tag, 4 for text, 5 for a '<?' or '<!' construct, and
 * 1 at the end of the document or on any error. Callers loop with moreInside(tag), test
 * isStartTag, read text with getText and read the attributes of the current start tag. tagStack
 * makes each end tag match its start tag. Every character read is echoed to System.out.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Stack;

public final class XmlParser {
   private InputStreamReader reader;
   // Attribute names and values, pushed in pairs.
   private Stack attributes = new Stack();
   /**
    * Names of open tags: each start tag pushes one, and each end tag, read or synthesized, pops
    * one.
    */
   private Stack tagStack = new Stack();
   /**
    * Set when a start tag ends with '/', so that the next two calls yield an empty text event and
    * then the end tag without reading input.
    */
   private boolean selfClosing = false;
   /**
    * Number of entries in attributes, two per attribute; attributeCount is half of it.
    */
   private int attrSlots = 0;
   public int attributeCount = 0;
   private int charCount = 0;
   /**
    * Besides reporting the last event, this steers parsing: after a text event the next markup is
    * read as an end tag.
    */
   private int eventType = 0;
   private String tagName;
   private String text;
   private StringBuffer buffer = new StringBuffer(128);
   /**
    * Only these five entities are known; unescape drops any other entity.
    */
   private static final Hashtable entities;
   public ParseListener listener;

   static {
      entities = new Hashtable(8);
      entities.put("&gt;", ">");
      entities.put("&lt;", "<");
      entities.put("&amp;", "&");
      entities.put("&apos;", "\'");
      entities.put("&quot;", "\"");
   }

   public XmlParser(InputStream stream) {
      this(stream, "UTF-8");
   }

   private XmlParser(InputStream stream, String encoding) {
      try {
         this.reader = new InputStreamReader(stream, encoding);
      } catch (Exception e) {
         this.reader = new InputStreamReader(stream);
      }
   }

   // Skips control characters and echoes what is read to the console.
   private int readChar() throws IOException {
      int ch;
      while((ch = this.reader.read()) >= 0) {
         ++this.charCount;
         // Tab, CR and LF are read as spaces, so whitespace inside text reaches the buffer only as
         // spaces; the other characters below 32 are skipped.
         if(ch >= 32) {
            break;
         }

         if(ch == 10) {
            System.out.println();
         }

         if(ch == 9 || ch == 10 || ch == 13) {
            ch = 32;
            break;
         }
      }

      System.out.print((char)ch);
      return ch;
   }

   private static String unescape(String value) throws IOException {
      // Example: "a&amp;b" gives "a&b", and an unknown entity such as "&x;" is dropped. A '&' with
      // no ';' after it throws IOException.
      if(value == null) {
         return null;
      } else {
         int start = 0;
         StringBuffer result = new StringBuffer();

         int ampersand;
         while((ampersand = value.indexOf(38, start)) != -1) {
            result.append(value.substring(start, ampersand));
            if((start = value.indexOf(59, ampersand) + 1) <= ampersand) {
               throw new IOException("Illegal XML stream");
            }

            String replacement;
            if((replacement = (String)entities.get(value.substring(ampersand, start))) != null) {
               result.append(replacement);
            }
         }

         result.append(value.substring(start));
         return result.toString();
      }
   }

   private int readEndTag() throws IOException {
      this.text = null;
      // Reads the name up to '>'; the '/' before it was already consumed by the caller. An empty
      // tagStack throws EmptyStackException, which nextEvent turns into the end of the document.
      this.readUntil(62);
      // End tags must nest: the name has to match the innermost open tag or parsing stops. Spaces
      // before the '>', such as a line break read as one, are not part of the name.
      String openTag = (String)this.tagStack.pop();
      this.tagName = this.buffer.toString().trim();
      if(!openTag.equals(this.tagName)) {
         throw new IOException("Illegal XML stream");
      } else {
         this.eventType = 3;
         return 3;
      }
   }

   private void readUntil(int terminator) throws IOException {
      this.buffer.setLength(0);

      int ch;
      while((ch = this.readChar()) != -1 && ch != terminator) {
         this.buffer.append((char)ch);
      }

   }

   private int readText(int first) throws IOException {
      this.readUntil(60);
      // The first character was already consumed by the whitespace skip in nextEvent, so it is put
      // back; the '<' that ends the text is consumed here.
      this.buffer.insert(0, (char)first);
      this.text = this.buffer.toString();
      this.text = unescape(this.text.trim());
      this.eventType = 4;
      return 4;
   }

   private int finishDocument() {
      this.text = null;
      this.tagName = null;
      this.attributes.removeAllElements();
      this.tagStack.removeAllElements();
      this.buffer.setLength(0);

      try {
         this.reader.close();
      } catch (Exception e) {
         ;
      }

      System.out.println();
      this.eventType = 1;
      return 1;
   }

   private int nextEvent() {
      try {
         if(this.listener != null) {
            // The listener hears every call, including the synthesized events of a self-closing
            // tag.
            this.listener.onEvent();
         }

         // Attributes are cleared on every call, so they can only be read while their start tag is
         // the current event.
         this.attrSlots = 0;
         this.attributeCount = 0;
         this.attributes.removeAllElements();
         // Example: "<br/>" gives a start event, then event 4 with null text, then end event 3 for
         // br.
         if(this.selfClosing) {
            // A self-closing tag yields an empty text event, then its end tag.
            if(this.eventType == 2) {
               this.text = null;
               this.eventType = 4;
               return 4;
            }

            this.selfClosing = false;
            this.tagStack.pop();
            this.eventType = 3;
            return 3;
         } else {
            int ch;
            while((ch = this.readChar()) < 33 && ch != -1) {
               ;
            }

            // Text must be followed by its closing tag. The skip loop has already eaten the
            // character after the '<', so a start tag here fails the name check.
            if(this.eventType == 4) {
               return this.readEndTag();
            } else {
               this.buffer.setLength(0);
               if(ch == -1) {
                  return this.finishDocument();
               } else if(ch == 60) {
                  this.eventType = 2;
                  this.buffer.append((char)(ch = this.readChar()));
                  if(ch == 47) {
                     return this.readEndTag();
                  } else if(ch == 63 || ch == 33) {
                     // Reads up to the first '>', so a '>' inside the construct ends it early;
                     // text holds the whole construct, for example "<!-- x -->".
                     this.readUntil(62);
                     this.buffer.insert(0, (char)ch).insert(0, '<').append('>');
                     this.text = this.buffer.toString();
                     this.eventType = 5;
                     return 5;
                  } else {
                     while((ch = this.readChar()) != -1) {
                        // The tag name ends at '/', '>' or a space; a tab or line break is read as
                        // a space.
                        if(ch == 47 || ch == 62 || ch == 32) {
                           String token = this.buffer.toString();
                           this.tagStack.push(this.tagName = token);
                           this.text = null;
                           if(ch == 32) {
                              this.buffer.setLength(0);
                              boolean inName = true;
                              String attrName = null;
                              char quote = 0;

                              while((ch = this.readChar()) != -1) {
                                 // The first character after '=' is taken as the quote, whatever
                                 // it is, and the value runs to its next occurrence. Spaces before
                                 // a name are skipped, but a space inside or after a name throws.
                                 if(inName && ch == 61) {
                                    inName = false;
                                    attrName = this.buffer.toString();
                                    this.buffer.setLength(0);
                                    quote = (char)this.readChar();
                                 } else if(!inName && ch == quote) {
                                    inName = true;
                                    token = this.buffer.toString();
                                    // Example: <x a="1" b='2'> pushes a, 1, b and 2, giving
                                    // attrSlots 4 and attributeCount 2.
                                    this.attrSlots += 2;
                                    this.attributes.push(attrName);
                                    this.attributes.push(unescape(token));
                                    this.buffer.setLength(0);
                                 } else {
                                    if(inName && ch == 32) {
                                       if(this.buffer.length() != 0) {
                                          throw new IOException("Illegal XML stream");
                                       }
                                       continue;
                                    }

                                    // Outside a value, '/' or '>' ends the tag; inside quotes they
                                    // belong to the value.
                                    if(inName && (ch == 47 || ch == 62)) {
                                       break;
                                    }

                                    this.buffer.append((char)ch);
                                 }
                              }

                              this.attributeCount = this.attrSlots >> 1;
                           }

                           if(ch == 47 && !this.selfClosing) {
                              this.selfClosing = true;
                              this.readChar();
                           }

                           return this.eventType;
                        }

                        this.buffer.append((char)ch);
                     }

                     return this.finishDocument();
                  }
               } else {
                  return this.readText(ch);
               }
            }
         }
      } catch (Exception e) {
         return this.finishDocument();
      }
   }

   public final String getText() {
      // On a start tag this advances one event. So "<a>hi</a>" gives "hi", "<a/>" gives null, and
      // "<a><b>" gives null with the parser now on b. The start tag's attributes are cleared, so
      // read them first.
      if(this.eventType == 2) {
         this.nextEvent();
      }

      return this.text;
   }

   public final boolean moreInside(String tag) {
      this.nextEvent();
      if(this.eventType == 1) {
         return false;
      } else {
         // Advances one event and reports false at the end of the document or at the end tag named
         // tag; for example, while(p.moreInside("list")) visits everything inside list.
         return this.eventType != 3 || !tag.equals(this.tagName);
      }
   }

   public final boolean isStartTag(String tag) {
      return this.eventType == 2 && tag.equals(this.tagName);
   }

   public String getAttributeAt(int index, boolean value) {
      // Index i uses slots 2i and 2i+1: value false gives the name and true the value. For
      // example, index 1 with true reads slot 3, and an index past the last gives null.
      return index << 1 >= this.attrSlots?null:(String)this.attributes.elementAt((index << 1) + (value?1:0));
   }

   public final String getAttributeValue(String name) {
      int index;
      if(name == null) {
         return null;
      } else {
         // Only the names, at the even slots, are compared.
         for(index = 0; index < this.attrSlots && !name.equals(this.attributes.elementAt(index)); index += 2) {
         }

         return index < this.attrSlots?(String)this.attributes.elementAt(index + 1):null;
      }
   }

   public final int getIntAttribute(String name, int defaultValue) {
      // The long is cast down, so values outside the int range wrap.
      return (int)this.getLongAttribute(name, defaultValue);
   }

   public final long getLongAttribute(String name, long defaultValue) {
      try {
         // A missing attribute passes null to parseLong, which throws NumberFormatException, so
         // the default comes back, as it does for text that is not a number.
         return Long.parseLong(this.getAttributeValue(name));
      } catch (Exception e) {
         return defaultValue;
      }
   }
}
