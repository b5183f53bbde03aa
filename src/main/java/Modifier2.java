// A per-layer generator that fills the sample
// buffers of a renderer's texture layer.
// 

abstract class Modifier2
{
  /**
   * Set by attach and cleared by detach.
   */
  Renderer2 owner;

  // When set, buffers hold values per triangle and the
  // layer draws only while passes are pending.
  boolean perCorner = false;

  // Number of draw passes still owed.
  int pending = 0;

  /**
   * The base class accepts no option; returning false makes applyProperty report failure.
   */
  synchronized boolean setAttribute(
    String option,
    float value, 
    String label, 
    Object ref){

       return false;
  }

  // Method: attach
  //       Attach the Modifier2 layer to
  //       the intended Renderer object.
  synchronized void attach(Renderer2 parent){

       // Assign the new layer.
       this.owner = parent;
  }


  // Method: draw
  //     Draw samples to the matrix
  //     based on sample location and
  //     sample size.
  abstract void draw(
    SceneNode2 parent,
    TriangleStripper m, 
    float[] target,
    MipmapTexture image
  );

  // Method: detach
  //     Sets the owner to null.
  void detach(){
       this.owner = null;
  }
}
