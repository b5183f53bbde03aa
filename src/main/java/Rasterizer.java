/**
 * Draws a scene graph of nodes into a texture's pixel array while tracking depth per pixel.
 * configure must run first, because rasterize returns false while pixels is null. rasterize
 * collects the nodes under a root and moves each visible one into camera space. It projects the
 * vertices with projectVertices and transforms the normals. Each triangle of each mesh part goes
 * to a BatchSorter with a depth key and a mode, and flush then resolves them through the
 * FragmentBuffer into colorBuffer and depthValues. Mesh edges are traced by rasterizeSpan into
 * occupancyMask and spanRange, the same arrays the active shader is given, and release drops every
 * buffer.
 */
class Rasterizer
{
  int drawCount;

  private float scale;
  /**
   * Flattened list of every node under the root, rebuilt on each rasterize call; activeIndices
   * holds positions in this array.
   */
  SceneNode2[] nodes;
  BatchSorter sorter;
  private int[] scratchA;
  float scratchDepth[];
  public boolean trackCoverage = false;

  /**
   * Projection values recomputed at the start of each rasterize call from the camera's fovTangent,
   * scale and the two focal lengths.
   */
  protected float aspectRatio;
  protected float scaledAspect;
  protected float normLengthA;
  protected float normLengthB;
  protected float maxDepth;
  protected float nearEpsilon;
  protected float projScaleY;
  protected float projScaleX;
  protected float projScaleYNear;
  protected float projScaleXNear;

  /**
   * Per-part stage state, reset to zero before each mesh part is handed to its material.
   */
  int faceState;
  private int stageStart;
  private int stageIndex;
  private int edgeCursor;
  /**
   * loopCursor walks the triangles of the current stripper; edgeCursor is reset alongside it for
   * each part.
   */
  private int loopCursor;

  static boolean debugOverlay = false;
  static boolean useCulling = false;
  static boolean clipNear = false;
  static boolean clipFar = false;
  static boolean flipWinding = false;
  static boolean smoothNormals = false;
  static boolean cacheNormals = false;
  static boolean twoSided = false;
  static boolean checkBounds = false;
  static boolean useClip = false;
  static boolean skipHidden = false;
  static boolean forceRasterize = false;
  static boolean disableBatchReuse = false;
  static boolean profileTiming = false;

  /**
   * Only the sorter and fragment buffer exist after construction; the pixel and depth buffers come
   * from configure.
   */
  Rasterizer(blaze3d engine)
  {
    this.drawCount = 0;
    this.sorter = new BatchSorter();
    this.fragments = new FragmentBuffer();
  }

  /**
   * Drops every buffer reference, so configure has to run again before rasterize can draw.
   */
  void release()
  {
    this.pixels = null;
    this.depthValues = null;
    this.colorBuffer = null;
    this.blockFlags = null;
    this.nodes = null;
    this.scratchA = null;
    this.activeIndices = null;
    this.scratchDepth = null;
    this.triangleIndices = null;
    // sorter is reset and fragments released before their references are dropped.
    if (this.sorter != null)
      this.sorter.reset();
    this.sorter = null;
    this.activeMaterial = null;
    if (this.fragments != null)
      this.fragments.release();
    this.fragments = null;
  }

  private Renderer2 activeMaterial;

  /**
   * One float per pixel, cleared to 0 on each draw; blockDepth and blockFlags below hold one entry
   * per 32 pixels plus one.
   */
  float[] depthValues;
  float[] blockDepth;
  int[] colorBuffer;
  int rowStride;
  int[] pixels;
  int sourceWidth;
  int sourceHeight;

  FragmentBuffer fragments;

  private int nodeCount;
  /**
   * Capacity of faceVisibility, which grows to twice a mesh's triangle count when that mesh needs
   * more.
   */
  int faceFlagCount = 0;
  /**
   * Inverse-depth span covering the first 1% of the scene's depth range, set by rasterize.
   */
  float invRange;
  /**
   * Screen bounds of projected vertices, each widened by a 2-pixel margin in projectVertices.
   */
  int minX;
  int minY;
  int maxX;
  int maxY;
  int width;
  int height;
  float centerX;
  float centerY;
  float focalLength;
  float focalLengthY;
  int[] blockFlags;
  private int[] triangleIndices;
  /**
   * Per face: 1 when the face was submitted to the sorter, 0 when it was culled; the edge loop
   * reads it to pick edges.
   */
  int[] faceVisibility = null;
  int screenX;
  int screenY;
  private int[] activeIndices;
  /**
   * blaze3d.frameCount at the last real draw; node buffer stamps newer than this force a redraw.
   */
  int lastStamp = 0;

  /**
   * One bit per pixel marking pixels an edge has touched; spanRange holds a low and a high depth
   * for each of those pixels.
   */
  int[] occupancyMask = null;
  float spanRange[];
  /**
   * Allocated only while trackCoverage is set, and reallocated when the pixel count changes.
   */
  int[] cellTags;
  float cellDepths[];
  int callCount = 0;
  /**
   * Pixel count the occupancy buffers were sized for; they only grow, never shrink.
   */
  int cellCapacity = 0;

  /**
   * Binds the rasterizer to a texture and sizes the depth buffers; a 64x64 texture gives 4096
   * depth floats and 4096>>5 plus 1, which is 129, block entries.
   */
  void configure(MipmapTexture texture, float scale)
  {
    this.sourceWidth = texture.width3;
    this.sourceHeight = texture.height3;
    this.scale = scale;
    // pixels and colorBuffer both alias the texture's pixel array, so drawing writes into it
    // directly.
    this.width = (this.rowStride = this.sourceWidth);
    this.height = this.sourceHeight;
    this.pixels = texture.pixels;
    this.colorBuffer = this.pixels;
    this.depthValues = new float[this.rowStride * this.height];
    this.blockDepth = new float[(this.rowStride * this.height >> 5) + 1];
    this.blockFlags = new int[(this.rowStride * this.height >> 5) + 1];
  }

  /**
   * Replaces activeIndices with a fresh zeroed array of the given length.
   */
  private void resizeActive(int count)
  {
    this.nodeCount = count;
    this.activeIndices = null;
    this.activeIndices = new int[this.nodeCount];
  }

  /**
   * Returns view depth at a pixel: 0 outside the image, -1 past the end of depthValues, 0 where
   * the fragment buffer holds no coverage, and otherwise the reciprocal of the stored inverse
   * depth, so 0.25 gives 4.
   */
  float depthAt(int x, int y)
  {
    if ((x < 0) || (y < 0) || (x >= this.width) || (y >= this.height))
      return 0.0F;
    int index = x + y * this.rowStride;
    if (index >= this.depthValues.length)
      return -1.0F;
    float inverseDepth = this.fragments.depthAt(index);
    if (inverseDepth == 0.0F)
      return 0.0F;
    return 1.0F / inverseDepth;
  }

  // Rotates the vectors only when the matrix is orthonormal after scaling; returns false otherwise.
  final boolean transformIfOrthonormal(float[] source, float[] target, int length, float m00, float m01, float m02, float m10, float m11, float m12, float m20, float m21, float m22)
  {
    // Root-mean-square row length; a rotation scaled by 2 sums to 12, 12/3 is 4 and its root is 2,
    // so dividing by it recovers the rotation.
    float rms = (float)Math.sqrt((m00 * m00 + m01 * m01 + m02 * m02 + m10 * m10 + m11 * m11 + m12 * m12 + m20 * m20 + m21 * m21 + m22 * m22) / 3.0F);
    if (rms < 1.0E-05D)
      return false;
    float inv = 1.0F / rms;
    float n00 = m00 * inv;
    float n01 = m01 * inv;
    float n02 = m02 * inv;
    float n10 = m10 * inv;
    float n11 = m11 * inv;
    float n12 = m12 * inv;
    float n20 = m20 * inv;
    float n21 = m21 * inv;
    float n22 = m22 * inv;
    // Each row and column must have a squared length within 1% of 1; any miss returns false so the
    // caller falls back to computeNormals.
    float upper = 1.01F;
    float lower = 0.99F;
    float len = n00 * n00 + n01 * n01 + n02 * n02;
    if ((len > upper) || (len < lower))
      return false;
    len = n10 * n10 + n11 * n11 + n12 * n12;
    if ((len > upper) || (len < lower))
      return false;
    len = n20 * n20 + n21 * n21 + n22 * n22;
    if ((len > upper) || (len < lower))
      return false;
    len = n00 * n00 + n10 * n10 + n20 * n20;
    if ((len > upper) || (len < lower))
      return false;
    len = n01 * n01 + n11 * n11 + n21 * n21;
    if ((len > upper) || (len < lower))
      return false;
    len = n02 * n02 + n12 * n12 + n22 * n22;
    if ((len > upper) || (len < lower))
      return false;
    // Writes the axes swapped: the first output is the negated second-row product and the second
    // is the first-row product, the same order computeNormals uses.
    for (int i = 0; i < length; i += 3)
    {
      float x = source[i];
      float y = source[(i + 1)];
      float z = source[(i + 2)];
      target[i] = (-(x * n10 + y * n11 + z * n12));
      target[(i + 1)] = (x * n00 + y * n01 + z * n02);
      target[(i + 2)] = (x * n20 + y * n21 + z * n22);
    }
    return true;
  }

  // Transforms the vectors by the cofactor terms of the matrix and normalizes them.
  final void computeNormals(float[] source, float[] target, int length, float m00, float m01, float m02, float m10, float m11, float m12, float m20, float m21, float m22)
  {
    // The cofactor matrix equals the determinant times the inverse transpose, so normals stay
    // perpendicular under non-uniform scale; the normalization below removes the determinant
    // factor.
    float c00 = m11 * m22 - m12 * m21;
    float c01 = m12 * m20 - m10 * m22;
    float c02 = m10 * m21 - m20 * m11;
    float c10 = m02 * m21 - m22 * m01;
    float c11 = m22 * m00 - m02 * m20;
    float c12 = m20 * m01 - m00 * m21;
    float c20 = m12 * m01 - m02 * m11;
    float c21 = m10 * m02 - m12 * m00;
    float c22 = m00 * m11 - m10 * m01;
    for (int i = 0; i < length; i += 3)
    {
      float x = source[i];
      float y = source[(i + 1)];
      float z = source[(i + 2)];
      float nx = x * c00 + y * c01 + z * c02;
      float ny = x * c10 + y * c11 + z * c12;
      float nz = x * c20 + y * c21 + z * c22;
      float invLength = 1.0F / (float)Math.sqrt(nx * nx + ny * ny + nz * nz);
      // Same negated, swapped axis order as transformIfOrthonormal, so both paths fill viewNormals
      // alike.
      target[i] = (-ny * invLength);
      target[(i + 1)] = (nx * invLength);
      target[(i + 2)] = (nz * invLength);
    }
  }

  // Returns the number of vertices that lie closer than the near plane.
  final int projectVertices(float[] source, float[] view, int length, float[] screen, float xx, float xy, float xz, float xw, float yx, float yy, float yz, float yw, float zx, float zy, float zz, float zw)
  {
    int culled = 0;
    // i advances three floats per vertex, partly inside the branches and once more after the depth
    // is stored.
    for (int i = 0; i < length; )
    {
      float x = source[i];
      float y = source[(i + 1)];
      float z = source[(i + 2)];
      float viewX = x * xx + y * xy + z * xz + xw;
      float viewY = x * yx + y * yy + z * yz + yw;
      view[i] = viewX;
      view[(i + 1)] = viewY;
      float depth;
      // The negated test also catches NaN; a vertex closer than nearEpsilon gets no screen x or y
      // written and is counted instead.
      if (!((depth = x * zx + y * zy + z * zz + zw) >= nearEpsilon))
      {
        i += 2;
        culled++;
      }
      else
      {
        // Perspective divide, for example viewX 2, projScaleX 100, depth 4 and centerX 32 give 82;
        // the truncated value widens the bounds with a 2-pixel margin.
        screen[i] = (viewX * this.projScaleX / depth + this.centerX);
        if ((this.screenX = (int)screen[(i++)]) - 2 < this.minX)
          this.minX = (this.screenX - 2);
        if (this.screenX + 2 > this.maxX)
          this.maxX = (this.screenX + 2);
        screen[i] = (viewY * this.projScaleY / depth + this.centerY);
        if ((this.screenY = (int)screen[(i++)]) - 2 < this.minY)
          this.minY = (this.screenY - 2);
        if (this.screenY + 2 > this.maxY)
          this.maxY = (this.screenY + 2);
      }
      // Depth is stored in the third slot of both arrays whether or not the vertex was projected,
      // so callers read it at offset plus 2.
      view[i] = depth;
      screen[i] = depth;
      i++;
    }
    return culled;
  }

  /**
   * Returns true only when it actually redrew; it returns false early when the camera, the node
   * transforms and the buffers are unchanged and nothing forces a draw.
   */
  boolean rasterize(SceneNode2 root, SceneNode2 camera, boolean force)
  {
    this.callCount += 1;
    boolean rendered = false;
    if (this.pixels == null)
      return false;
    System.currentTimeMillis();
    try
    {
      // The occupancy buffers are reallocated only when the pixel count exceeds the capacity
      // reached before.
      int cellCount = this.rowStride * this.height;
      if (this.cellCapacity < cellCount)
      {
        this.occupancyMask = new int[1 + (cellCount >> 5)];
        this.spanRange = new float[cellCount << 1];
        this.cellCapacity = cellCount;
      }
      boolean changed = camera.updateTransform();
      Matrix43 cameraInverse = camera.worldMatrix.invert();
      // Fixed far limit and near-plane distance; nearEpsilon also drives the near clamp in
      // projectVertices and the corner loop.
      this.maxDepth = 1.0E+009F;
      this.nearEpsilon = 0.5F;
      this.aspectRatio = camera.fovTangent;

      this.scaledAspect = (this.scale * this.aspectRatio);
      this.normLengthA = ((float)Math.sqrt(1.0F + this.aspectRatio * this.aspectRatio));
      this.normLengthB = ((float)Math.sqrt(1.0F + this.scaledAspect * this.scaledAspect));

      // projScaleX carries a negative sign, mirroring screen x relative to view x.
      this.projScaleY = (this.focalLength / this.aspectRatio);
      this.projScaleX = (-this.focalLengthY / this.scaledAspect);
      this.projScaleYNear = (this.projScaleY / this.nearEpsilon);
      this.projScaleXNear = (this.projScaleX / this.nearEpsilon);

      // Rebuilds the flattened node array from the root on every call.
      this.nodeCount = root.countNodes();
      this.nodes = new SceneNode2[this.nodeCount];
      root.collectNodes(this.nodes, 0);
      resizeActive(this.nodeCount);

      int activeCount = 0;
      float nearest = 1.0E+012F;
      float farthest = 0.0F;
      // Every node receives onLocalSpace before any transform is updated.
      for (int m = 0; m < this.nodeCount; m++)
        this.nodes[m].invokeNameDefault("onLocalSpace", null);
      // Visible nodes get localMatrix equal to world times camera inverse; m32 is their view depth
      // and extent, the scale ratio to the camera, bounds them to track the scene's nearest and
      // farthest depth.
      for (int m = 0; m < this.nodeCount; m++)
      {
        SceneNode2 node = this.nodes[m];
        changed |= node.updateTransform();
        if (node.visible)
        {
          float extent = node.scaleX / camera.scaleX;
          node.localMatrix = node.worldMatrix.multiply(cameraInverse);
          abs(node.localMatrix.m30);
          float depth = node.localMatrix.m32;

          float near = depth - extent;
          float far = depth + extent;
          if (near < nearest)
            nearest = near;
          if (far > farthest)
            farthest = far;
          this.activeIndices[(activeCount++)] = m;
        }
      }
      // For example, nearest 10 and farthest 110 give 1/10 minus 1/11, about 0.00909; the sign is
      // then forced positive.
      this.invRange = (1.0F / nearest - 1.0F / (nearest + (farthest - nearest) * 0.01F));
      if (this.invRange < 0.0F)
        this.invRange = (-this.invRange);

      int buffersChanged = 0;
      // Any visible node whose buffer stamp is newer than lastStamp forces a redraw.
      for (int i = 0; i < activeCount; i++)
      {
        int stamp = this.nodes[this.activeIndices[i]].updateBuffers();
        if (stamp > this.lastStamp)
          buffersChanged = 1;
      }
      if ((!this.forceRasterize) && (!changed) && (buffersChanged == 0) && (!force))
        return rendered;
      ResourceCache resourceCache = root.canvas.context;
      this.lastStamp = blaze3d.frameCount;
      rendered = true;
      // Minimums start at a far edge and maximums at 0 so projectVertices can only widen them.
      this.minY = (this.width - 1);
      this.minX = (this.height - 1);
      this.maxY = 0; this.maxX = 0;
      // The sorter's keys are sums of three vertex depths, so the depth range is scaled by 3 to
      // match.
      this.sorter.setDepthRange(3.0F * nearest, 3.0F * farthest);
      this.drawCount = 0;
      this.fragments.bind(this.rowStride, this.height, this.colorBuffer, this.depthValues, this.blockFlags);
      // Clears occupancy bits and the shared buffers; pixels is the texture's pixel array, so
      // the texture is cleared too.
      for (int m = 0; m <= cellCount >> 5; m++)
        this.occupancyMask[m] = 0;
      fillIntDoubling(this.pixels, 0);
      fillFloatDoubling(this.depthValues, 0.0F);
      // Block depths start at 1/nearEpsilon, which is 2.
      fillFloatDoubling(this.blockDepth, 1.0F / this.nearEpsilon);
      fillIntDoubling(this.blockFlags, 0);
      if (this.trackCoverage)
      {
        if ((this.cellTags == null) || (this.rowStride * this.height != this.cellTags.length))
        {
          this.cellTags = new int[this.rowStride * this.height];
          this.cellDepths = new float[this.rowStride * this.height];
        }
        fillFloatDoubling(this.cellDepths, 0.0F);
      }
      else
      {
        this.cellTags = null;
        this.cellDepths = null;
      }
      // Draws each visible node; a node's triangles and edges are finished before the next node
      // starts.
      for (int m = 0; m < activeCount; m++)
      {
        SceneNode2 node = this.nodes[this.activeIndices[m]];
        MeshBuilder mesh = node.model;
        // A mesh whose model the movie lacks has no buffers and draws nothing.
        if (mesh == null || mesh.vertexBuffer == null)
          continue;
        float[] uvBuffer = node.projected;
        // For example, a 300-triangle mesh with capacity 200 grows faceVisibility to 600 entries.
        if (this.faceFlagCount < node.model.triangleBuffer.count)
        {
          this.faceFlagCount = (node.model.triangleBuffer.count * 2);
          this.faceVisibility = new int[this.faceFlagCount];
        }
        float[] projected = node.projected;
        // The matrix is copied into locals; the second column (mb, me, mh, mk) drives screen x and
        // the first column drives screen y, in both the corner loop and projectVertices.
        Matrix43 lm=node.localMatrix;
        float ma=lm.m00, mb=lm.m01, mc=lm.m02,
            md=lm.m10, me=lm.m11, mf=lm.m12,
            mg=lm.m20, mh=lm.m21, mi=lm.m22,
            mj=lm.m30, mk=lm.m31, ml=lm.m32;
        // Float.MIN_VALUE is the smallest positive float, so the maximums start just above zero.
        float boundMinY = 3.402823E38F;
        float boundMinX = 3.402823E38F;
        float boundMaxY = Float.MIN_VALUE;
        float boundMaxX = Float.MIN_VALUE;
        float[] corners = node.boxCorners;
        // boxCorners supplies 24 floats, read as eight xyz corners.
        for (int i = 0; i < 24; )
        {
          float cornerX = corners[(i++)];
          float cornerY = corners[(i++)];
          float cornerZ = corners[(i++)];
          float cornerDepth;
          // Corners closer than the near plane are clamped to it so they still project to finite
          // screen positions.
          if ((cornerDepth = cornerX * mc + cornerY * mf + cornerZ * mi + ml) < this.nearEpsilon)
            cornerDepth = this.nearEpsilon;

          float projY;
          if ((projY = (cornerX * ma + cornerY * md + cornerZ * mg + mj) * this.projScaleY / cornerDepth + this.centerY) < boundMinY)
            boundMinY = projY;
          if (projY > boundMaxY)
            boundMaxY = projY;

          float projX;
          if ((projX = (cornerX * mb + cornerY * me + cornerZ * mh + mk) * this.projScaleX / cornerDepth + this.centerX) < boundMinX)
            boundMinX = projX;
          if (projX > boundMaxX)
            boundMaxX = projX;
        }
        float[] vertices = mesh.vertexBuffer.vertices;
        float[] viewPositions = node.viewPositions;
        int culledCount = 0;
        // Passes three floats per vertex; the returned count is the number of vertices closer than
        // the near plane.
        culledCount += projectVertices(vertices, viewPositions, mesh.vertexBuffer.count * 3, projected, mb, me, mh, mk, ma, md, mg, mj, mc, mf, mi, ml);
        // Clamps the projected bounds into the image.
        if (this.minY < 0)
          this.minY = 0;
        else if (this.maxY >= this.width)
          this.maxY = (this.width - 1);
        if (this.minX < 0)
          this.minX = 0;
        else if (this.maxX >= this.height)
          this.maxX = (this.height - 1);
        float[] normals = mesh.normalData;
        float[] viewNormals = node.viewNormals;
        int normalLength = mesh.vertexCount * 3;
        // Uses the fast rotation when the matrix is orthonormal after scaling, and the cofactor
        // path otherwise.
        if (!transformIfOrthonormal(normals, viewNormals, normalLength, ma, md, mg, mb, me, mh, mc, mf, mi))
          computeNormals(normals, viewNormals, normalLength, ma, md, mg, mb, me, mh, mc, mf, mi);
        // Each source part has its own stripper, material and samples; parts without a material or
        // shader are skipped.
        for (int part = 0; part < mesh.sourceCount; part++)
        {
          this.faceState = 0;
          this.stageStart = 0;
          this.stageIndex = 0;
          TriangleStripper stripper = mesh.primitives[part];
          this.activeMaterial = mesh.bindings[part];
          if ((this.activeMaterial == null) || (this.activeMaterial.shader == null))
            continue;
          // The shader receives this rasterizer before the material renders, so it can read the
          // projection state set above.
          this.activeMaterial.shader.setGeometry(this);

          float[][] samples = mesh.samples[part];
          this.activeMaterial.render(node, stripper, samples);
          // Each triangle occupies 9 ints in triangleBuffer.data; the first three are offsets into
          // projected.
          int indexLength = stripper.triangleCount * 9;
          this.triangleIndices = mesh.triangleBuffer.data;
          // The shader shares the occupancy arrays that rasterizeSpan fills for edges.
          this.activeMaterial.shader.occupancyMask = this.occupancyMask;
          this.activeMaterial.shader.spanRange = this.spanRange;
          this.edgeCursor = 0;
          this.loopCursor = 0;
          Triangle[] strips = stripper.triangles;
          int[] stripIndices = stripper.modelIndices;
          // addBatch returns the batch id that every insert for this part refers to.
          int batch = this.sorter.addBatch(node, projected, this.triangleIndices, samples, this.activeMaterial.shader, stripper);
          while (this.loopCursor < stripper.triangleCount)
          {
            int face = strips[this.loopCursor].index;
            // base comes from the model index of the strip triangle; face indexes faceVisibility.
            int base = stripIndices[this.loopCursor] * 9;
            float firstY = projected[(this.triangleIndices[base] + 1)];
            float firstX = projected[this.triangleIndices[base]];
            if (this.activeMaterial.shader.clipped)
            {
              // Sign of the 2D cross product of the two edges from the first vertex; for (0,0),
              // (10,0), (0,10) the left side is 10*10, which is 100, and the right is 0, so the
              // test holds.
              if ((projected[(this.triangleIndices[(base + 2)] + 1)] - firstY) * (projected[this.triangleIndices[(base + 1)]] - firstX) > (projected[(this.triangleIndices[(base + 1)] + 1)] - firstY) * (projected[this.triangleIndices[(base + 2)]] - firstX))
              {
                // The sort key is the sum of the three vertex depths; clipped front faces use mode
                // 2 and clipped back faces that are not double-sided use mode 1.
                this.sorter.insert(base, projected[(this.triangleIndices[(base + 0)] + 2)] + projected[(this.triangleIndices[(base + 1)] + 2)] + projected[(this.triangleIndices[(base + 2)] + 2)], batch, 2, true, this.loopCursor);
                this.faceVisibility[face] = 1;
              }
              else if (this.activeMaterial.shader.doubleSided)
              {
                this.faceVisibility[face] = 0;
              }
              else
              {
                this.sorter.insert(base, projected[(this.triangleIndices[(base + 0)] + 2)] + projected[(this.triangleIndices[(base + 1)] + 2)] + projected[(this.triangleIndices[(base + 2)] + 2)], batch, 1, true, this.loopCursor);

                this.faceVisibility[face] = 1;
              }
            }
            else if (this.activeMaterial.shader.doubleSided)
            {
              // On this path a double-sided shader keeps only one winding and hides the other.
              if ((projected[(this.triangleIndices[(base + 2)] + 1)] - firstY) * (projected[this.triangleIndices[(base + 1)]] - firstX) > (projected[(this.triangleIndices[(base + 1)] + 1)] - firstY) * (projected[this.triangleIndices[(base + 2)]] - firstX))
              {
                this.sorter.insert(base, projected[(this.triangleIndices[(base + 0)] + 2)] + projected[(this.triangleIndices[(base + 1)] + 2)] + projected[(this.triangleIndices[(base + 2)] + 2)], batch, 0, false, this.loopCursor);
                this.faceVisibility[face] = 1;
              }
              else
              {
                this.faceVisibility[face] = 0;
              }
            }
            else
            {
              // Shaders that are neither clipped nor double-sided submit every triangle in mode 0.
              this.sorter.insert(base, projected[(this.triangleIndices[(base + 0)] + 2)] + projected[(this.triangleIndices[(base + 1)] + 2)] + projected[(this.triangleIndices[(base + 2)] + 2)], batch, 0, false, this.loopCursor);
              this.faceVisibility[face] = 1;
            }
            this.loopCursor += 1;
          }
        }
        // Draws the edges whose adjacent faces make them visible.
        for (int edge = 0; edge < node.model.edgeCount; edge++)
        {
          // Kind 3 is always drawn, kind 0 when faceA is visible, kind 1 only when exactly one
          // face is visible, and other kinds when either face is visible.
          int faceA = -1;
          int faceB = -1;
          int kind = node.model.edgeRecords[edge].kind;
          float gradient = 1.0E+010F;
          if (kind != 3)
          {
            faceA = node.model.edgeRecords[edge].faceA;
            if (kind == 0)
            {
              if (this.faceVisibility[faceA] == 0)
                continue;
            }
            else
            {
              faceB = node.model.edgeRecords[edge].faceB;
              if (kind == 1)
              {
                if (this.faceVisibility[faceA] == this.faceVisibility[faceB])
                  continue;
              }
              else if ((this.faceVisibility[faceA] == 0) && (this.faceVisibility[faceB] == 0))
                continue;
            }
          }
          int vertexA = node.model.edgeRecords[edge].vertexA;
          int vertexB = node.model.edgeRecords[edge].vertexB;
          // The 0.5 offset moves vertices to pixel centers; vertex indices times 3 address
          // projected directly.
          float u0 = projected[(vertexA * 3)] + 0.5F;
          float v0 = projected[(vertexA * 3 + 1)] + 0.5F;
          float z0 = projected[(vertexA * 3 + 2)];
          float u1 = projected[(vertexB * 3)] + 0.5F;
          float v1 = projected[(vertexB * 3 + 1)] + 0.5F;
          float z1 = projected[(vertexB * 3 + 2)];
          // The slack is the steepest inverse-depth gradient among the visible neighbouring faces,
          // and stays 1e10 when neither is visible.
          if ((faceA >= 0) && (this.faceVisibility[faceA] == 1))
          {
            int base = faceA * 9;
            int t0 = node.model.triangleBuffer.data[base];
            int t1 = node.model.triangleBuffer.data[(base + 1)];
            int t2 = node.model.triangleBuffer.data[(base + 2)];
            gradient = maxDepthGradient(projected[(t0 + 1)], projected[t0], 1.0F / projected[(t0 + 2)], projected[(t1 + 1)], projected[t1], 1.0F / projected[(t1 + 2)], projected[(t2 + 1)], projected[t2], 1.0F / projected[(t2 + 2)]);
          }
          if ((faceB >= 0) && (this.faceVisibility[faceB] == 1))
          {
            int base = faceB * 9;
            int t0 = node.model.triangleBuffer.data[base];
            int t1 = node.model.triangleBuffer.data[(base + 1)];
            int t2 = node.model.triangleBuffer.data[(base + 2)];
            float otherGradient = maxDepthGradient(projected[(t0 + 1)], projected[t0], 1.0F / projected[(t0 + 2)], projected[(t1 + 1)], projected[t1], 1.0F / projected[(t1 + 2)], projected[(t2 + 1)], projected[t2], 1.0F / projected[(t2 + 2)]);
            if (otherGradient > gradient)
              gradient = otherGradient;
          }
          // Passes the second projected component as the span's x, the same order used for
          // maxDepthGradient, together with inverse depths.
          rasterizeSpan(v0, u0, 1.0F / z0, v1, u1, 1.0F / z1, gradient);
        }
      }
      // All batches flush into fragments before its layers resolve into colorBuffer and
      // depthValues.
      this.sorter.flush(this.fragments);
      this.fragments.resolveLayers(this.colorBuffer, this.depthValues);
    }
    catch (Exception e)
    {
      return rendered;
    }
    return rendered;
  }

  private float abs(float value)
  {
    if (value >= 0F)
      return value;
    return -value;
  }

  // Fills the array by copying the already filled part onto the rest in doubling blocks.
  static final void fillIntDoubling(int[] array, int value)
  {
    int remaining = array.length - 1;
    int block = 1;
    int offset = 1;
    array[0] = value;
    while (block < remaining)
    {
      System.arraycopy(array, 0, array, offset, block);
      remaining -= block;
      offset += block;
      block <<= 1;
    }
    System.arraycopy(array, 0, array, offset, remaining);
  }

  /**
   * Float twin of fillIntDoubling with the same doubling copies and the same need for a non-empty
   * array.
   */
  static final void fillFloatDoubling(float[] array, float value)
  {
    int remaining = array.length - 1;
    int block = 1;
    int offset = 1;
    array[0] = value;
    while (block < remaining)
    {
      System.arraycopy(array, 0, array, offset, block);
      remaining -= block;
      offset += block;
      block <<= 1;
    }
    System.arraycopy(array, 0, array, offset, remaining);
  }

  // Returns the larger absolute screen-space gradient of w across the triangle, or 1e10 for a degenerate one.
  float maxDepthGradient(float u0, float v0, float w0, float u1, float v1, float w1, float u2, float v2, float w2)
  {
    float du1 = u1 - u0;
    float dv1 = v1 - v0;
    float du2 = u2 - u0;
    float dv2 = v2 - v0;
    float det = du1 * dv2 - dv1 * du2;
    if (!(det > 0.001F) && !(det < -0.001F))
      return 1.0E+010F;
    float invDet = 1.0F / det;
    float a = dv2 * invDet;
    float b = -dv1 * invDet;
    float c = -du2 * invDet;
    float d = du1 * invDet;
    float gradU = (w1 - w0) * a + (w2 - w0) * b;
    float gradV = (w1 - w0) * c + (w2 - w0) * d;
    if (gradU < 0F)
      gradU = -gradU;
    if (gradV < 0F)
      gradV = -gradV;
    return gradU > gradV ? gradU : gradV;
  }

  // Clips the segment to the screen and widens the depth range of every cell it crosses.
  void rasterizeSpan(float x0, float y0, float z0, float x1, float y1, float z1, float slack)
  {
    this.drawCount += 1;
    if ((x0 < 0.0F) && (x1 < 0.0F))
      return;
    if ((y0 < 0.0F) && (y1 < 0.0F))
      return;
    float maxCol = this.width - 1.0F;
    if ((x0 > maxCol) && (x1 > maxCol))
      return;
    float maxRow = this.height - 1.0F;
    if ((y0 > maxRow) && (y1 > maxRow))
      return;
    if ((x0 < 0.0F ? 1 : 0) != (x1 < 0.0F ? 1 : 0))
    {
      float ratio = x1 / (x1 - x0);
      float crossY = y1 + (y0 - y1) * ratio;
      float crossZ = z1 + (z0 - z1) * ratio;
      if (x0 < 0.0F)
      {
        x0 = 0.0F;
        y0 = crossY;
        z0 = crossZ;
      }
      else
      {
        x1 = 0.0F;
        y1 = crossY;
        z1 = crossZ;
      }
      if ((y0 < 0.0F) && (y1 < 0.0F))
        return;
      if ((y0 > maxRow) && (y1 > maxRow))
        return;
    }
    if ((y0 < 0.0F ? 1 : 0) != (y1 < 0.0F ? 1 : 0))
    {
      float ratio = y1 / (y1 - y0);
      float crossX = x1 + (x0 - x1) * ratio;
      float crossZ = z1 + (z0 - z1) * ratio;
      if (y0 < 0.0F)
      {
        y0 = 0.0F;
        x0 = crossX;
        z0 = crossZ;
      }
      else
      {
        y1 = 0.0F;
        x1 = crossX;
        z1 = crossZ;
      }
      if ((x0 > maxCol) && (x1 > maxCol))
        return;
      if ((x0 < 0.0F) && (x1 < 0.0F))
        return;
    }
    if ((x0 > maxCol ? 1 : 0) != (x1 > maxCol ? 1 : 0))
    {
      float ratio = (x1 - maxCol) / (x1 - x0);
      float crossY = y1 + (y0 - y1) * ratio;
      float crossZ = z1 + (z0 - z1) * ratio;
      if (x0 > maxCol)
      {
        x0 = maxCol;
        y0 = crossY;
        z0 = crossZ;
      }
      else
      {
        x1 = maxCol;
        y1 = crossY;
        z1 = crossZ;
      }
      if ((y0 < 0.0F) && (y1 < 0.0F))
        return;
      if ((y0 > maxRow) && (y1 > maxRow))
        return;
    }
    if ((y0 > maxRow ? 1 : 0) != (y1 > maxRow ? 1 : 0))
    {
      float ratio = (y1 - maxRow) / (y1 - y0);
      float crossX = x1 + (x0 - x1) * ratio;
      float crossZ = z1 + (z0 - z1) * ratio;
      if (y0 > maxRow)
      {
        y0 = maxRow;
        x0 = crossX;
        z0 = crossZ;
      }
      else
      {
        y1 = maxRow;
        x1 = crossX;
        z1 = crossZ;
      }
      if ((x0 > maxCol) && (x1 > maxCol))
        return;
      if ((x0 < 0.0F) && (x1 < 0.0F))
        return;
    }
    // Walks the grid one cell at a time, visiting countX plus countY plus 1 cells; the sign of
    // err, measured against the line's normal, picks which axis to step.
    int ix0 = (int)x0, iy0 = (int)y0;
    int ix1 = (int)x1, iy1 = (int)y1;
    float fracX = ix0 - x0;
    float fracY = iy0 - y0;
    float dx = x1 - x0;
    float dy = y1 - y0;
    float nx = dy, ny = -dx;
    int stepX;
    int countX;
    if (dx > 0.0F)
    {
      stepX = 1;
      fracX += 1.0F;
      countX = ix1 - ix0;
    }
    else
    {
      stepX = -1;
      countX = ix0 - ix1;
    }
    int stepY;
    int countY;
    if (dy > 0.0F)
    {
      stepY = 1;
      fracY += 1.0F;
      countY = iy1 - iy0;
    }
    else
    {
      stepY = -1;
      countY = iy0 - iy1;
    }
    int steps = countX + countY;
    float err = fracX * nx + fracY * ny;
    float errX = stepX * nx;
    float errY = stepY * ny;
    float errPos, errNeg;
    int negStepX;
    int negStepY;
    int posStepX;
    int posStepY;
    // The stride taken when err is positive goes to posStep and the other to negStep. For a flat
    // span from (0.3, 2.5) to (3.3, 2.5), errPos is 0 along x and err stays 1.5, so it visits four
    // cells in x.
    if ((errX > 0.0F) || ((errX == 0.0F) && (stepX == -1)))
    {
      errPos = errY;
      negStepX = stepX;
      negStepY = 0;
      errNeg = errX;
      posStepX = 0;
      posStepY = stepY;
    }
    else
    {
      errPos = errX;
      negStepX = 0;
      negStepY = stepY;
      errNeg = errY;
      posStepX = stepX;
      posStepY = 0;
    }
    int cell = ix0 + iy0 * this.rowStride;
    int stridePos = posStepX + posStepY * this.rowStride;
    int strideNeg = negStepX + negStepY * this.rowStride;
    // Every cell is widened by the slack either side of the interpolated depth. With steps 0 the
    // step divides by zero, but the single pass uses the start values before adding it.
    float lowDepth = z0 - slack;
    float highDepth = z0 + slack;
    float depthStep = (z1 - z0) / steps;
    int remaining = steps;
    while (remaining >= 0)
    {
      int word = cell >> 5;
      int bit = 1 << (cell & 0x1F);
      int bits = this.occupancyMask[word];
      int slot;
      // The first touch of a pixel sets its range; later touches only widen it.
      if ((bits & bit) != 0)
      {
        slot = cell << 1;
        if (lowDepth < this.spanRange[slot])
          this.spanRange[slot] = lowDepth;
        if (highDepth > this.spanRange[(slot + 1)])
          this.spanRange[(slot + 1)] = highDepth;
      }
      else
      {
        this.occupancyMask[word] = (bits | bit);
        slot = cell << 1;
        this.spanRange[slot] = lowDepth;
        this.spanRange[(slot + 1)] = highDepth;
      }
      if (err > 0.0F)
      {
        cell += stridePos;
        err += errPos;
      }
      else
      {
        cell += strideNeg;
        err += errNeg;
      }
      lowDepth += depthStep;
      highDepth += depthStep;
      remaining--;
    }
  }
}
