/*
 * Loads an XML document from a path relative to the resource base URL on a background thread and
 * parses it into this node's children. load marks the object as not loaded and starts run. run
 * reads the whole stream as UTF-8 text and hands it to parseXml. It then sets loaded to true and
 * schedules an onLoad call with a true argument on the script engine. getTotalBytes and
 * getLoadedBytes expose download progress while this happens.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

public class MovieLoader extends XmlNode implements Runnable {
   static MovieLoader shared = new MovieLoader();
   String sourcePath;
   int loadedBytes;
   int contentLength;

   ScriptObject getClassPrototype() {
      return shared;
   }

   public MovieLoader() {
      super.kind = 21;
   }

   public MovieLoader(String path) {
      super.kind = 21;
      this.load(path);
   }

   public void load(String path) {
      if(path != null) {
         this.putByName("loaded", new BooleanValue(false));
         this.sourcePath = path;
         Thread thread = new Thread(this);
         // run executes on this new thread, so scripts see loaded as false until it finishes; a
         // failure before parsing completes leaves it false and schedules no onLoad.
         thread.setPriority(6);
         thread.start();
      }
   }

   public void run() {
      try {
         URL url = new URL(ResourceLoader.baseUrl, this.sourcePath);
         this.contentLength = url.openConnection().getContentLength();
         // A length of -1 only means the server sent none; readStream reports a missing resource.
         String xml = this.readStream(url);
         if(xml == null) {
            return;
         }

         this.parseXml(xml);
         // After success, loadedBytes takes the header length, which is -1 when none was sent.
         this.loadedBytes = this.contentLength;
         this.putByName("loaded", new BooleanValue(true));
         ArrayValue args = new ArrayValue();
         args.append2(new BooleanValue(true));
         DelayedTask task = new DelayedTask(this, "onLoad", null, args, 0);
         this.context.engine.schedule(task);
      } catch (Exception e) {
         ;
      }

   }

   public void parseXml(String xmlStr) {
      // ignoreWhite is copied from the script property when parsing starts, so it must be set
      // before the load finishes. Each parseNode call consumes at least one character, so this
      // loop ends, and new nodes go after any existing children.
      this.ignoreWhite = this.resolveByName("ignoreWhite", false).isTruthy();

      int position;
      for(position = 0; position < xmlStr.length(); position = this.parseNode(xmlStr, position)) {
         ;
      }

   }

   private String readStream(URL url) {
      boolean strictMode = Renderer.strictMode;
      String result = null;
      InputStream stream = null;
      InputStreamReader reader = null;

      try {
         stream = url.openStream();
         if(stream != null) {
            reader = new InputStreamReader(stream, "UTF8");
            char[] buffer = new char[512];
            int bytesRead = 0;

            while(true) {
               int charsRead = reader.read(buffer, bytesRead, buffer.length - bytesRead);
               if(charsRead == -1) {
                  break;
               }

               bytesRead += charsRead;
               // Growing a full buffer before the next read keeps the requested length above 0, so
               // read never returns 0 forever; after 512 characters the buffer becomes 1024.
               if(bytesRead == buffer.length) {
                  // Grow the buffer by 512 chars, copying what was read so far.
                  char[] newBuffer = new char[bytesRead + 512];
                  int j = 0;
                  boolean checkEnd = !strictMode;

                  while(true) {
                     if(checkEnd) {
                        if(j >= bytesRead && !strictMode) {
                           buffer = newBuffer;
                           break;
                        }

                        checkEnd = false;
                     } else {
                        newBuffer[j] = buffer[j];
                        ++j;
                        checkEnd = true;
                     }
                  }
               }

               // This counts decoded characters, not bytes, so with multi-byte UTF-8 it can stay
               // below getTotalBytes.
               this.loadedBytes = bytesRead;
               if(strictMode) {
                  break;
               }
            }

            reader.close();
            stream.close();
            // Byte-order marks become spaces, so a leading mark is skipped as whitespace by
            // parseNode.
            result = (new String(buffer, 0, bytesRead)).replace('\ufeff', ' ');
         }
      } catch (Exception e) {
         // On any failure both streams are closed and null is returned, which run treats as not
         // loaded.
         if(reader != null) {
            try {
               reader.close();
            } catch (Exception closeError) {
               ;
            }
         }

         if(stream != null) {
            try {
               stream.close();
            } catch (Exception closeError) {
               ;
            }
         }

         System.out.println(new StringBuffer().append("Resource not found: ").append(url).toString());
      }

      return result;
   }

   public int getTotalBytes() {
      return this.contentLength;
   }

   public int getLoadedBytes() {
      return this.loadedBytes;
   }

   public String toString() {
      ScriptObject decl = this.resolveByName("xmlDecl", false);
      // Writes the stored XML declaration, if any, followed by the children. The root needs this
      // because XmlNode.toString writes nothing for a node whose nodeType field is 0.
      String result = decl == NIL ? "" : decl.toString();
      if(this.hasChildren()) {
         result = new StringBuffer().append(result).append(this.childrenToString()).toString();
      }

      return result;
   }
}
