/*
 * Implements a small XML parser and serializer on script objects. Each node keeps childNodes,
 * firstChild, lastChild, sibling links, parentNode, nodeName, nodeValue and attributes as script
 * properties. Parsing is recursive descent over one string: parseNode skips spaces and dispatches
 * to parseElement on '<' or to parseText otherwise. Each returns the index after what it consumed,
 * and an element parses its own children until it meets '</'. toString rebuilds markup from the
 * same properties, so script changes to them appear in the output.
 */
import java.util.StringTokenizer;

public class XmlNode extends ScriptObject {
   static XmlNode shared = new XmlNode();
   boolean ignoreWhite;
   int nodeType;
   /**
    * Tail of the child list, used by appendChild to link siblings without scanning childNodes.
    */
   XmlNode lastChildNode;

   ScriptObject getClassPrototype() {
      return shared;
   }

   /**
    * Used as a document root: its nodeType property is 1 but the nodeType field stays 0, so
    * toString prints nothing for it.
    */
   public XmlNode() {
      super.kind = 22;
      this.putByName("childNodes", new ArrayValue());
      this.putByName("ignoreWhite", new BooleanValue(false));
      this.putByName("nodeType", new NumberValue(1.0F));
   }

   XmlNode(int nodeType, String text, boolean ignoreWhite) {
      super.kind = 22;
      this.nodeType = nodeType;
      this.ignoreWhite = ignoreWhite;
      this.putByName("childNodes", new ArrayValue());
      this.putByName("nodeType", new NumberValue(nodeType));
      this.putByName("attributes", new ScriptObject());
      // Element text has the form 'name attr=...' and is split into nodeName and attributes; any
      // other type becomes a text node with a nodeValue and a null nodeName.
      if(nodeType == 1) {
         this.parseAttributes(text);
      } else {
         this.putByName("nodeValue", new StringValue(text));
         this.putByName("nodeName", ExpressionOps.NULL);
      }

   }

   // Splits "name attr='value' ..." into the node name and its attributes.
   private void parseAttributes(String nodeStr) {
      int position;
      // Only a space (32) ends the tag name; a tab or newline stays part of it.
      for(position = 0; position < nodeStr.length(); ++position) {
         char ch = nodeStr.charAt(position);
         if(ch == 32) {
            break;
         }
      }

      String tagName = nodeStr.substring(0, position);
      this.putByName("nodeName", new StringValue(tagName));
      if(position != nodeStr.length()) {
         String attrStr = nodeStr.substring(position + 1);
         // Splitting on both quote characters alternates a 'name=' segment with its value. For
         // href="x" id='y' the tokens are href=, x, id= (with a leading space) and y, and each
         // name is the text before '=', trimmed. A trailing segment with no value is dropped.
         StringTokenizer attrTok = new StringTokenizer(attrStr, "\"\'");

         while(attrTok.hasMoreTokens()) {
            String pairStr = attrTok.nextToken();
            if(!attrTok.hasMoreElements()) {
               return;
            }

            String attrVal = attrTok.nextToken();
            String attrName = (new StringTokenizer(pairStr, "=")).nextToken().trim();
            ScriptObject attrs = this.resolveByName("attributes", false);
            attrs.putByName(attrName, new StringValue(attrVal));
         }

      }
   }

   // Parses a tag starting just after '<' and returns the index following it.
   private int parseElement(String nodeStr, int position) {
      int start = position;

      for(; position < nodeStr.length(); ++position) {
         char ch = nodeStr.charAt(position);
         if(ch == 62) {
            break;
         }
      }

      // An unterminated tag consumes the rest of the input.
      if(position == nodeStr.length()) {
         return position;
      } else {
         String tagStr = nodeStr.substring(start, position);
         // The XML declaration and doctype are stored with their brackets restored; a comment is
         // skipped only up to its first '>'.
         if(tagStr.startsWith("?xml")) {
            this.putByName("xmlDecl", new StringValue(new StringBuffer().append("<").append(tagStr).append(">").toString()));
            return ++position;
         } else if(tagStr.startsWith("!DOCTYPE")) {
            this.putByName("docTypeDecl", new StringValue(new StringBuffer().append("<").append(tagStr).append(">").toString()));
            return ++position;
         } else if(tagStr.startsWith("!--")) {
            return ++position;
         } else {
            // A trailing '/' is stripped so '<br/>' yields the name br, and the check below then
            // returns without reading children.
            XmlNode child = new XmlNode(1, tagStr.endsWith("/") ? tagStr.substring(0, tagStr.length() - 1) : tagStr, this.ignoreWhite);
            this.appendChild(child);
            if(nodeStr.charAt(position - 1) == 47) {
               return ++position;
            } else {
               // The child parses its own content until '</' appears; those two characters are
               // then skipped and the closing name is read up to '>'.
               for(++position; position < nodeStr.length(); position = child.parseNode(nodeStr, position)) {
                  char ch = nodeStr.charAt(position);
                  if(ch == 60 && position + 1 < nodeStr.length() && nodeStr.charAt(position + 1) == 47) {
                     break;
                  }
               }

               position += 2;
               start = position;

               for(; position < nodeStr.length(); ++position) {
                  char ch = nodeStr.charAt(position);
                  if(ch == 62) {
                     break;
                  }
               }

               if(position >= nodeStr.length()) {
                  return position;
               } else {
                  String closeName = nodeStr.substring(start, position);
                  // The closing name must equal nodeName exactly: '</a>' closes '<a>' but '</a >'
                  // does not. A mismatch returns the input length, which stops all further
                  // parsing.
                  return !closeName.equals(child.resolveByName("nodeName", false).toString())?nodeStr.length():++position;
               }
            }
         }
      }
   }

   private int parseText(String nodeStr, int position) {
      int start = position;

      for(; position < nodeStr.length(); ++position) {
         char ch = nodeStr.charAt(position);
         if(ch == 60) {
            break;
         }
      }

      // Text with no '<' after it runs to the end and is not added as a node.
      if(position == nodeStr.length()) {
         return position;
      } else {
         String textStr = nodeStr.substring(start, position);
         // With ignoreWhite, whitespace-only runs are dropped. Leading spaces were already skipped
         // by parseNode, so '<a> hi</a>' gives the text 'hi'.
         if(this.ignoreWhite && textStr.trim().equals("")) {
            return position;
         } else {
            this.appendChild(new XmlNode(3, textStr, this.ignoreWhite));
            return position;
         }
      }
   }

   private void appendChild(XmlNode xmlNode) {
      ScriptObject childNodes = this.resolveByName("childNodes", false);
      // Children are attached only while childNodes is still an array (kind 9); if a script
      // replaced it, the node is left unattached.
      if(childNodes.kind != 9) {
         return;
      }

      ((ArrayValue)childNodes).append2(xmlNode);
      // The first child sets firstChild; later ones are linked to the previous tail in both
      // directions.
      if(this.lastChildNode == null) {
         this.putByName("firstChild", xmlNode);
      } else {
         this.lastChildNode.putByName("nextSibling", xmlNode);
         xmlNode.putByName("previousSibling", this.lastChildNode);
      }

      this.putByName("lastChild", xmlNode);
      xmlNode.putByName("parentNode", this);
      this.lastChildNode = xmlNode;
   }

   int parseNode(String nodeStr, int position) {
      char ch = 0;

      // Only spaces are skipped. Each call advances at least one character unless already at the
      // end, because parseElement starts after '<' and parseText reads at least one character
      // other than '<'.
      for(; position < nodeStr.length(); ++position) {
         ch = nodeStr.charAt(position);
         if(ch != 32) {
            break;
         }
      }

      if(position == nodeStr.length()) {
         return position;
      } else if(ch == 60) {
         position = this.parseElement(nodeStr, position + 1);
         return position;
      } else {
         position = this.parseText(nodeStr, position);
         return position;
      }
   }

   ScriptObject toTypedValue(int context) {
      return new StringValue(this.toString());
   }

   public String toString() {
      boolean strictMode = Renderer.strictMode;
      String text = "";
      // Elements print as <name attrs>children</name>, or as <name attrs/> when they have no
      // children; text nodes print nodeValue, and any other type prints an empty string.
      if(this.nodeType == 1) {
         text = new StringBuffer().append(text).append("<").toString();
         text = new StringBuffer().append(text).append(this.resolveByName("nodeName", false).toString()).toString();
         text = new StringBuffer().append(text).append(this.buildAttributes()).toString();
         if(this.hasChildren()) {
            text = new StringBuffer().append(text).append(">").toString();
            text = new StringBuffer().append(text).append(this.childrenToString()).toString();
            text = new StringBuffer().append(text).append("</").append(this.resolveByName("nodeName", false).toString()).append(">").toString();
            if(!strictMode) {
               return text;
            }
         }

         text = new StringBuffer().append(text).append("/>").toString();
         if(!strictMode) {
            return text;
         }
      }

      if(this.nodeType == 3) {
         text = new StringBuffer().append(text).append(this.resolveByName("nodeValue", false).toString()).toString();
      }

      return text;
   }

   private String buildAttributes() {
      String text = "";
      ScriptObject attributes = this.resolveByName("attributes", false);
      if(attributes.properties != null) {
         String key;
         while((key = attributes.properties.nextKey()) != null) {
            // Each attribute is written as name="value" using the stored string as it is.
            text = new StringBuffer().append(text).append(" ").append(key).append("=\"").append(attributes.resolveByName(key, false).toString()).append("\"").toString();
         }

         return text;
      } else {
         return text;
      }
   }

   String childrenToString() {
      String text = "";
      ScriptObject childNodes = this.resolveByName("childNodes", false);

      // The length property is re-read on every iteration, and only children of kind 22 are
      // serialized.
      for(int i = 0; i < childNodes.resolveByName("length", false).toFloat(); ++i) {
         ScriptObject child = childNodes.resolveValue(new NumberValue(i), false);
         if(child.kind == 22) {
            text = new StringBuffer().append(text).append(child.toString()).toString();
         }
      }

      return text;
   }

   public boolean hasChildren() {
      ScriptObject childNodes = this.resolveByName("childNodes", false);
      return childNodes.resolveByName("length", false).toFloat() > 0.0F;
   }
}
