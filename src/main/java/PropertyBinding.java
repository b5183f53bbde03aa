/*
 * Exposes an edit-text field to scripts. It keeps a TextLabel in step with a variable on the
 * parent's root object and maps underscore-prefixed display properties onto that label. setValue
 * writes the root variable, the cached text and the label together and, when watching is on, calls
 * the listener. lookupNative and validateWrite turn property reads and writes into label getters
 * and setters. Bindings of one parent form a doubly linked list through previous and next, with
 * the parent's lastBinding as the tail, and unlink keeps that list consistent.
 */
import java.lang.reflect.Method;


public class PropertyBinding extends ScriptObject {
   static PropertyBinding shared = new PropertyBinding();
   TextLabel label;
   EditTextTag tag;
   boolean watching = false;
   ScriptObject listener = null;
   String text;
   String instanceName;
   Canvas parent;
   /**
    * Neighbours in the parent's list of bindings; parent.lastBinding points at the last one.
    */
   PropertyBinding previous;
   PropertyBinding next;

   ScriptObject getClassPrototype() {
      return shared;
   }

   void onLoad(JavaBridgeFunction bridge) {
      bridge.importJavaClass("StyleSheet");
   }

   public PropertyBinding() {
      super.kind = 23;
   }

   PropertyBinding(blaze3d host, EditTextTag tag, Canvas parent, String name, int depth, Sprite sprite, int frame) {
      super.kind = 23;
      this.parent = parent;
      this.instanceName = name;
      this.tag = tag;
      this.label = new TextLabel(host, this.parent.nodes, this, depth, sprite, frame);
      // The tag's initial text is applied only when the root variable does not exist yet, so an
      // existing value is kept rather than overwritten.
      if(parent.getRoot().resolveByName(this.tag.variableName, false) == ExpressionOps.NIL) {
         this.setValue(tag.initialText);
      }

   }

   ScriptObject lookupNative(String name) {
      // Names are matched after lower-casing, so _X and _x read the same value; any other name
      // returns null.
      if(name.startsWith("_")) {
         String propName = name.toLowerCase();
         if(propName.equals("_x")) {
            return new NumberValue(this.label.getTranslateX());
         }

         if(propName.equals("_y")) {
            return new NumberValue(this.label.getTranslateY());
         }

         if(propName.equals("_rotation")) {
            return new NumberValue(this.label.getRotation());
         }

         if(propName.equals("_xscale")) {
            return new NumberValue(this.label.getScaleX());
         }

         if(propName.equals("_yscale")) {
            return new NumberValue(this.label.getScaleY());
         }

         if(propName.equals("_parent")) {
            return this.parent;
         }

         if(propName.equals("_width")) {
            return new NumberValue(this.label.getWidth());
         }

         if(propName.equals("_height")) {
            return new NumberValue(this.label.getHeight());
         }

         if(propName.equals("_name")) {
            return new StringValue(this.instanceName == null?"null":this.instanceName);
         }

         if(propName.equals("_alpha")) {
            return new NumberValue(this.label.getOpacity());
         }

         if(propName.equals("_visible")) {
            return new BooleanValue(this.label.visible);
         }
      }

      return null;
   }

   boolean validateWrite(String name, ScriptObject val) {
      boolean strictMode = Renderer.strictMode;
      // A value whose float form is NaN is ignored but still reported as handled. This also covers
      // _visible, so only values with a numeric float form can change visibility.
      if(Float.isNaN(val.toFloat())) {
         return true;
      } else {
         // Unlike reads, write names are matched case-sensitively. _height, _name and _parent are
         // not written here, and every path returns true.
         if(name.equals("_x")) {
            this.label.setTranslateX(val.toFloat());
            if(!strictMode) {
               return true;
            }
         }

         if(name.equals("_y")) {
            this.label.setTranslateY(val.toFloat());
            if(!strictMode) {
               return true;
            }
         }

         if(name.equals("_width")) {
            this.label.setWidth(val.toFloat());
            if(!strictMode) {
               return true;
            }
         }

         if(name.equals("_xscale")) {
            this.label.setScaleX(val.toFloat());
            if(!strictMode) {
               return true;
            }
         }

         if(name.equals("_yscale")) {
            this.label.setScaleY(val.toFloat());
            if(!strictMode) {
               return true;
            }
         }

         if(name.equals("_rotation")) {
            this.label.setRotation(val.toFloat());
            if(!strictMode) {
               return true;
            }
         }

         if(name.equals("_visible")) {
            this.label.setVisible(val.isTruthy());
            if(!strictMode) {
               return true;
            }
         }

         if(name.equals("_alpha")) {
            // Opacity is truncated to an int, so 50.9 becomes 50.
            this.label.setOpacity((int)val.toFloat());
         }

         return true;
      }
   }

   public void setValue(String text) {
      // The root variable, cached text and label are all updated before the listener runs, so it
      // sees the new text.
      this.parent.getRoot().putByName(this.tag.variableName, new StringValue(text));
      this.text = text;
      this.label.setText(text);
      if(this.watching) {
         this.notifyListener();
      }

   }

   public void unlink() {
      // The name is removed only while it still refers to this binding, so a newer object
      // registered under the same name is kept.
      if(this.instanceName != null && this.parent.findByName(this.instanceName) == this) {
         this.parent.deleteName(this.instanceName);
      }

      if(this.previous != null) {
         this.previous.next = this.next;
      }

      if(this.next != null) {
         this.next.previous = this.previous;
         if(!Renderer.strictMode) {
            return;
         }
      }

      // Only a binding with no next one, the tail, moves the parent's tail pointer back to
      // previous.
      this.parent.lastBinding = this.previous;
   }

   public String toString() {
      return new StringBuffer().append(this.parent.toString()).append(".").append(this.instanceName).toString();
   }

   // Invokes the listener's resolved "apply" method reflectively, then refreshes the label.
   private void notifyListener() {
      // Without a listener, the label is not marked dirty here.
      if(this.listener == null) {
         return;
      }

      try {
         Class listenerClass = this.listener.getClass();
         // getMethod needs a public method whose single parameter type is exactly this class. Any
         // lookup or invocation failure is ignored, and the label is still marked dirty.
         String methodName = blaze3d.ClassNameResolver.getMethodName(listenerClass.getName(), "apply", new String[]{getClass().getName()});
         Method updateMethod = listenerClass.getMethod(methodName, new Class[]{this.getClass()});
         updateMethod.invoke(this.listener, new Object[]{this});
      } catch (Exception ex) {
         ;
      }

      this.label.markDirty();
   }
}
