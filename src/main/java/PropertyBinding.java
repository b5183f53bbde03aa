import java.lang.reflect.Method;


public class PropertyBinding extends ScriptObject {
   static PropertyBinding shared = new PropertyBinding();
   TextLabel clip;
   EditTextTag placement;
   boolean watching = false;
   ScriptObject listener = null;
   String variableName;
   String instanceName;
   Canvas parent;
   PropertyBinding previous;
   PropertyBinding next;

   ScriptObject getNil() {
      return shared;
   }

   void onLoad(JavaBridgeFunction bridge) {
      bridge.importJavaClass("StyleSheet");
   }

   public PropertyBinding() {
      super.kind = 23;
   }

   PropertyBinding(blaze3d r, EditTextTag placement, Canvas parent, String name, int depth, Sprite _clip, int tag_ID) {
      super.kind = 23;
      this.parent = parent;
      this.instanceName = name;
      this.placement = placement;
      this.clip = new TextLabel(r, this.parent.nodes, this, depth, _clip, tag_ID);
      if(parent.getRoot().resolveByName(this.placement.initialText, false) == ExpressionOps.NIL) {
         this.setValue(placement.variableName);
      }

   }

   ScriptObject lookupNative(String name) {
      if(name.startsWith("_")) {
         String propName = name.toLowerCase();
         if(propName.equals("_x")) {
            return new NumberValue(this.clip.getTranslateX());
         }

         if(propName.equals("_y")) {
            return new NumberValue(this.clip.getTranslateY());
         }

         if(propName.equals("_rotation")) {
            return new NumberValue(this.clip.getRotation());
         }

         if(propName.equals("_xscale")) {
            return new NumberValue(this.clip.getScaleX());
         }

         if(propName.equals("_yscale")) {
            return new NumberValue(this.clip.getScaleY());
         }

         if(propName.equals("_parent")) {
            return this.parent;
         }

         if(propName.equals("_width")) {
            return new NumberValue(this.clip.getWidth());
         }

         if(propName.equals("_height")) {
            return new NumberValue(this.clip.getHeight());
         }

         if(propName.equals("_name")) {
            return new StringValue(this.instanceName == null?"null":this.instanceName);
         }

         if(propName.equals("_alpha")) {
            return new NumberValue(this.clip.getOpacity());
         }

         if(propName.equals("_visible")) {
            return new BooleanValue(((SceneNode)this.clip).visible);
         }
      }

      return null;
   }

   boolean validateWrite(String name, ScriptObject val) {
      boolean strictMode = Renderer.strictMode;
      if(Float.isNaN(val.toFloat())) {
         return true;
      } else {
         if(name.equals("_x")) {
            this.clip.setTranslateX(val.toFloat());
            if(!strictMode) {
               return true;
            }
         }

         if(name.equals("_y")) {
            this.clip.setTranslateY((double)val.toFloat());
            if(!strictMode) {
               return true;
            }
         }

         if(name.equals("_width")) {
            this.clip.setWidth(val.toFloat());
            if(!strictMode) {
               return true;
            }
         }

         if(name.equals("_xscale")) {
            this.clip.setScaleX(val.toFloat());
            if(!strictMode) {
               return true;
            }
         }

         if(name.equals("_yscale")) {
            this.clip.setScaleY(val.toFloat());
            if(!strictMode) {
               return true;
            }
         }

         if(name.equals("_rotation")) {
            this.clip.setRotation(val.toFloat());
            if(!strictMode) {
               return true;
            }
         }

         if(name.equals("_visible")) {
            this.clip.setVisible(val.isTruthy());
            if(!strictMode) {
               return true;
            }
         }

         if(name.equals("_alpha")) {
            this.clip.setOpacity((int)val.toFloat());
         }

         return true;
      }
   }

   public void setValue(String text) {
      this.parent.getRoot().putByName(this.placement.initialText, new StringValue(text));
      this.variableName = text;
      this.clip.setText(text);
      if(this.watching) {
         this.notifyListener();
      }

   }

   public void unlink() {
      if(this.instanceName != null && this.parent.findByName(this.instanceName) == this) {
         this.parent.lookupName(this.instanceName);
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

      this.parent.lastBinding = this.previous;
   }

   public String toString() {
      return new StringBuffer().append(this.parent.toString()).append(".").append(this.instanceName).toString();
   }

   // Invokes the listener's resolved "apply" method reflectively, then refreshes the label.
   private void notifyListener() {
      if(this.listener == null) {
         return;
      }

      try {
         Class listenerClass = this.listener.getClass();
         String methodName = blaze3d.ClassNameResolver.getMethodName(listenerClass.getName(), "apply", new String[]{getClass().getName()});
         Method updateMethod = listenerClass.getMethod(methodName, new Class[]{this.getClass()});
         updateMethod.invoke(this.listener, new Object[]{this});
      } catch (Exception ex) {
         ;
      }

      this.clip.markDirty();
   }
}
