
import java.util.Hashtable;
import java.util.Vector;

// A "Renderer2" is also a ScriptObject.
// The responsability of the "Renderer2" is to hold the shaders
// and properties of a renderable model.
// 
class Renderer2 extends ScriptObject
{
    static Hashtable registry = null;
    TriangleRasterizer shader;
    MipmapTexture[] images = new MipmapTexture[4];
    Canvas[] textures = new Canvas[4];
    int[] colours = new int[4];
    Modifier2[] effects = new Modifier2[4];
    /**
     * Bit n is set when layer n's generator was perCorner at its last type setup; a change in that
     * bit triggers a buffer resize.
     */
    int enabledMask = 0;
    /**
     * Only ever raised, by refreshTextures; nothing here lowers it.
     */
    int latestStamp = 0;
    private boolean dirty = false;

    // These are used in conjunction, since
    // keys = [key1, key2, key3,...]
    // meshes = [Mesh1, Mesh2, Mesh3,...]
    // and correspond to each other for a unique ID.
    private Vector keys = new Vector();
    private Vector meshes = new Vector();

    /**
     * buffers and owners stay parallel to keys and meshes, so entry n in all four vectors belongs
     * to the same mesh part.
     */
    private Vector buffers = new Vector();
    private Vector owners = new Vector();

    // Shared instance handed out by getClassPrototype().
    static Renderer2 instance = new Renderer2();
    ScriptObject getClassPrototype(){
	return instance;
    }

    public Renderer2()
    {
	super.kind = 13;
    }


  // Function: addBuffer
  //     Add A Triangle Mesh To The Current Renderer. 
  final void addBuffer(
    MeshBuilder mesh, 
    int index
  ){
    // The primitive must be a NamedMeshPart, since its name forms half of the key.
    TriangleStripper t = (mesh.primitives[index]);
    // The key is the path followed directly by the part name, with no separator; removeEntry must
    // build it the same way.
    String key = new StringBuffer()
      .append(mesh.path)
      .append(t.name)
    .toString();

    // If key already added, just exit now.
    if (keys.indexOf(key)!=-1) return;

    // Only bother allocating until used.
    if (mesh.samples[index]==null)
      mesh.samples[index] = new float[4][];
    // The same array is stored in buffers, so later resizes through renderLayer also update
    // mesh.samples.
    float[][] target = mesh.samples[index];

    for (int i=0;i<4;i++)
    {
      if (effects[i]!=null)
      {
	// Ensure memory is allocated.
	ensureBufferSize(t, target, i);

	// One more pass is owed for the new mesh.
	effects[i].pending = (keys.size()+1);
      }

      // The first mesh retains every bound image; removeEntry releases them when the last goes.
      if (images[i]!=null && keys.isEmpty())
        images[i].retain();
    }

    // Set once any mesh is stored; it gates buffer resizing when a generator type changes.
    dirty = true;
    keys.addElement(key);
    meshes.addElement(t);
    buffers.addElement(target);
    owners.addElement(mesh);
  }


  // Function: removeEntry
  //     Remove A Triangle Mesh From The Current Renderer. 
  final void removeEntry(
    MeshBuilder mesh, 
    String name
  ){
    String key = new StringBuffer()
      .append(mesh.path)
      .append(name)
    .toString();

    // If key isn't contained, just exit now.
    int index;
    if ((index = keys.indexOf(key))==-1) 
      return;

    // All four vectors lose the same index so they stay parallel.
    keys.removeElementAt(index);
    meshes.removeElementAt(index);
    buffers.removeElementAt(index);
    owners.removeElementAt(index);

    // Last mesh gone: release what was held for it.
    if (keys.isEmpty())
    {
      // Remove additional indexing arrays.
      if (shader!=null)
        shader.releaseIndices();

      // All triangle mesh data gone.
      dirty = false;

      flushLayers();
    }
  }


  // Function: flushLayers
  //     Tells each bound texture to
  //     release its memory.
  void flushLayers(){
    for (int i=0;i<4;i++)
    {
      if (images[i] != null) 
        images[i].release();
    }
  }


  // Function: refreshTextures
  //     Pulls the size and mip map of each
  //     texture canvas and returns the
  //     latest stamp seen so far.
  int refreshTextures()
  {
    for (int i=0;i<4;i++)
    {
      if (textures[i] == null)
          continue;

      // Only a mipmap that was absent before this pass is retained, so repeated refreshes don't
      // retain the same image twice.
      boolean init = (textures[i].mipmap == null);

      // Share this renderer's context with the canvas.
      textures[i].context = super.context;

      int stamp = textures[i].getSize();
      if (stamp > latestStamp) 
        latestStamp = stamp;

      images[i] = textures[i].mipmap;

      if (init && images[i]!= null){
	      images[i].retain();
      }
    }

    return latestStamp;
  }


  // Function: render
  //     Draw the contents of each layer, with
  //     the current options, and the currently
  //     bound texture map.
  boolean render(
    SceneNode2 node, 
    TriangleStripper primitives, 
    float[][] buffers
  ){
    Modifier2 m;

    for (int i=0;i<4;i++)
    {
      // Per-corner generators only draw while
      // passes are still pending; others draw every time.
      if (images[i] != null &&
        ((m=effects[i])!=null) &&
        ((!m.perCorner) || (m.pending!=0))){
	      m.draw(node, 
	        primitives, 
          buffers[i], 
          images[i]
        );
        m.pending--;
      }
    }

    return true;
  }


  // Function: renderLayer
  //     Resizes the buffer of every mesh
  //     for the given layer.
  private final void renderLayer(
    int layer
  ){
    // effects[layer] must be non-null here, since ensureBufferSize reads its perCorner flag.
    for (int i=0;i<keys.size();i++)
    {
      ensureBufferSize(
        (TriangleStripper)meshes.elementAt(i), 
        (float[][])buffers.elementAt(i), 
        layer
      );
    }
  }


  private final void ensureBufferSize(
    TriangleStripper t, 
    float[][] target, 
    int layer
  ){
    int size;

    // Example: triangleCount 10 gives 60 floats; groupCount 7 gives 14.
    if (effects[layer].perCorner)
      size = (t.triangleCount)*3*2; /* each triangle has 3 vectors of 2 floats. */
    else
      size = t.groupCount*2; /* two floats per group. */

    // Buffers only grow; a larger existing buffer is kept as it is.
    if (target[layer] == null || 
      target[layer].length<size)
    {
      // Re-create the buffer if it
      // doesn't match the needed size.
      target[layer] = null;
      target[layer] = new float[size];
    }
  }


  // Function: clear
  //     Purge All Renderable And Textures,
  //     Including All Modifiers And Shaders.
  void clear(){
    for (int i=0;i<4;i++)
    {
      if (effects!=null&&
        effects[i]!=null)
          effects[i].detach();

      if (images!=null)
          images[i] = null;
    }

    // After this, effects and images are null, so any later call that indexes them throws.
    effects = null;
    images = null;

    if (shader!=null) shader.release();
    shader = null;
    keys.removeAllElements();
    meshes.removeAllElements();
    owners.removeAllElements();
    buffers.removeAllElements();
  }


  // Function: setProperty
  //     Read option from string of
  //     shorthand scripting instructions.
  public boolean setProperty(
    String type, 
    int layer, 
    String option, 
    String value)
  { 
    // Apply string value.
    return applyProperty(
      type, layer, option, 
      (float) 0, 
      value, null
    );
  }

  // Function: setProperty
  //     Read option from string of
  //     shorthand scripting instructions.
  public boolean setProperty(
    String type, 
    int layer, 
    String option, 
    float value)
  { 
    // Apply floating point value.
    return applyProperty(
      type, layer, option, 
      value, null, 
      null
    );
  }

  // Function: setTexture
  //     Assigns a texture canvas
  //     to the specified layer.
  public boolean setTexture(
    String type, 
    int layer, 
    String option, 
    Canvas value)
  { 
    // Apply texture reference.
    return applyProperty(
      type, layer, option, 
      0.0f, null, value
    );
  }

  // Function: setProperty2
  //     Read option from string of
  //     shorthand scripting instructions.
  public boolean setProperty2(
    String type, 
    int layer, 
    String option, 
    String value)
  { 
    // Apply string value.
    return applyProperty(
      type, layer, option, 
      (float) 0, 
      value, null
    );
  }

  // Function: setProperty2
  //     Read option from string of
  //     shorthand scripting instructions.
  public boolean setProperty2(
    String type, 
    int layer, 
    String option, 
    float value)
  { 
    // Apply floating point value.
    return applyProperty(
      type, layer, option, 
      value, null, 
      null
    );
  }


  // Function: applyProperty
  //     Applies the specified property
  //     using the appropriate argument.
  boolean applyProperty(
    String type, 
    int layer, 
    String option, 
    float value, 
    String label, 
    Object ref 
  ){
    // Reuse of the same method is favoured.
    // Call using either ...
    //     i) a String object.
    //    ii) a floating point number.
    //   iii) a base object.
    if (type.equals("colour")&& layer<4)
    {
      // (A)
      if (option.equals("a"))
      {
        // Alpha is halved into the top 7 bits.
        int s = (((int)value)>>1);

        // Example: value 255 becomes 127 and is stored as 0x7f000000, so the top bit stays clear.
        // A negative layer passes the layer<4 test and throws when indexing.
        if (s>0x7f) s = 0x7f; if (s<0x00) s = 0x00; // .. clamp.
        colours[layer] = (colours[layer]&0x00ffffff)|
          ((s<<24));
      }

      // (R)
      else if (option.equals("r"))
      {
        // The cast truncates toward zero, so 12.9 stores 12; the clamp keeps the channel within
        // its byte.
        int s = ((int)value);

        if (s>255 ) s = 255 ; if (s<0) s = 0; // ..clamp.
        colours[layer] = (colours[layer]&0xff00ffff)|
          ((s<<16));
      }

      // (G)
      else if (option.equals("g"))
      {
        int s = ((int) value);

        if (s>255 ) s = 255 ; if (s<0) s = 0; // ..clamp.
        colours[layer] = (colours[layer]&0xffff00ff)|
          ((s<<8));
      }

      // (B)
      else if (option.equals("b"))
      {
        int s = ((int) value);

        if (s>255 ) s = 255 ; if (s<0) s = 0; // ..clamp.
        colours[layer] = (colours[layer]&0xffffff00)|
          ((s));
      }

      else return false;
    }

    // Assign a texture canvas to the layer.
    else if (type.equals("texture")&& layer<4)
    {
      // (NAME)
      if (!option.equals("name"))
        return false;

      // ref must be a Canvas with a source; anything else throws here.
      if (ref != null)
      {
        textures[layer] = (Canvas)
          ref;

        Bounds b = textures[layer].
          source.getBounds();

        // Mip map size in cells of 20 units.
        int tpp = 20;
        // Integer division drops partial cells: a 219 by 100 bound gives 10 by 5 cells, which is
        // 50 ints.
        int cell = ((b.xMax-b.xMin)/tpp);
        int rows = ((b.yMax-b.yMin)/tpp);
        textures[layer].mipmap = 
          new MipmapTexture((new int[cell*rows]),  
          cell, rows);

        textures[layer].bounds = b;
      }

      // Only the name is known; the
      // canvas is generated later.
      else if (label != null)
      {
        // With neither ref nor label the canvas is left unchanged, but the effect reset and the
        // mesh notification still run.
        textures[layer] = new Canvas();
        textures[layer].generated = true;
        textures[layer].name = (label);
      }

      // If an effect is present,
      // then reset it, so that
      // it forces a new draw.
      if (effects[layer]!=null)
      {
        // One pass is owed for each stored mesh.
        effects[layer].pending
          = keys.size();
      }
    }

    // UV generator instance set-up routine.
    else if (type.equals("uvg")&& layer<4)
    {
      // break setup skips the setAttribute dispatch but still resets pending below.
      setup:
      {
        // (TYPE)
        if (option.equals("type"))
        {
          try
          {
            // Perform a lookup on the class-name 
            // of the modifier, then instantiate it.
            String className = blaze3d.ClassNameResolver.getClassName(label);
            // Any lookup, load or cast failure goes to the catch below before the layer changes.
            Modifier2 effect = 
              (Modifier2) 
	      (Class.forName(className))
              .newInstance();

            // A layer that had no effect has no buffers yet.
            boolean resize = effects[layer]==null;

            // If this layer already has something
            // else assigned to it then remove that.
            if (effects[layer]!=null)
              effects[layer].detach();
            effects[layer] = effect;

            // Attach it to this layer.
            effects[layer].attach(this);

            // If the perCorner flag differs from the one
            // recorded for this layer, resize the buffers.
            if (dirty && (resize ||
                (effects[layer]
                .perCorner)
              && (((enabledMask&(1<<layer))==0)
              ) || !(effects[layer]
                .perCorner)
              && (((enabledMask&(1<<layer))!=0)
            ))){
	      renderLayer (layer);
            }

            // Record the perCorner flag for this layer.
            if (effects[layer]
              .perCorner){
              enabledMask |= 1<<layer;
            }
            else {
              enabledMask &= ~(1<<layer);
            }
          }
          catch (Exception e) { 
            // A failed load leaves the layer's reference as it was.
            return false;
          }
          break setup;
        }

        // Ask the modifier handling this layer to handle
        // this request.
        if (effects[layer]==null ||
            !effects[layer].setAttribute(
              option, value, 
              label, ref
            ))
          return false;
      }

      // Prompt the layer to redraw itself.
      effects[layer].pending = keys.size();
    }

    // Shader instance set-up routine.
    else if (type.equals("shd"))
    {
      // (TYPE)
      if (option.equals("type"))
      {
        try
        {
          // Replace with new instance of shader.
          TriangleRasterizer loaded = (TriangleRasterizer) 
	    (Class.forName(blaze3d.ClassNameResolver.getClassName(label)))
            .newInstance();

          if (shader!=null)
            shader.release();
          shader = loaded;

	  shader.name=label;
          shader.setMaterial(this);
        } 
        catch (Exception e) {
          // A failed load keeps the shader as it was.
          return false;
        }
      }

      // Other options go to the shader.
      else return (shader.setOption(option, value, 
        label, ref));
    }

    else return false;

    // Tell each mesh that its data changed.
    for (int i=0;
      i<owners.size();
      i++)
    {
      ((MeshBuilder) owners.
       elementAt(i)).markWrite();
    }

    return true;
  }
}
