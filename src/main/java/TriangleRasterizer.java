/*
 * Rasterizes indexed triangles with perspective-correct depth and attributes, and leaves the span,
 * edge and batch drawing to subclasses through abstract hooks. setMaterial supplies the textures
 * and setGeometry the target buffers, and drawTriangles reads both, so both must have run first.
 * drawTriangles preprocesses any texture not yet marked ready, packing edge flags, distance
 * fields, normals and detail values into pixel bits. It then culls each face by winding and picks
 * an optional shading mode from per-face flags. Each face is drawn either directly or as a grid of
 * sub-triangles. Per-triangle data reaches the hooks through protected fields, and the static
 * scratch buffers and mode objects are shared by every instance.
 */
import java.util.Hashtable;

/**
 * Subclasses must set nothing before a hook runs: each hook reads the vertex, depth, 1/z plane,
 * bound and index fields that drawTriangles has just written for the current triangle.
 */
public abstract class TriangleRasterizer {
   String name;
   /**
    * Supplies the texture array and enabledMask, whose bit for each attribute channel selects
    * which index triple of a face record is read.
    */
   protected Renderer2 material;
   /**
    * Cast to int and divided by 256 when colour spreads are scaled in generateMipmaps; the default
    * 255 turns a spread of 100 into 99.
    */
   float intensity;
   boolean clipped;
   /**
    * When true, the drift test is skipped, so no face is subdivided.
    */
   boolean noShading;
   /**
    * When true, drawTriangles skips faces whose winding cross product is zero or negative; when
    * false every face goes on to drawing.
    */
   boolean doubleSided;
   protected int frameId;
   SceneNode2 sourceNode;
   /**
    * prepareTextures reads slots 0 to 3, slots 1 and 2 give the face flag tables, and slot 1 is
    * also the source of the per-face sample.
    */
   protected MipmapTexture[] mipmaps;
   protected int[] texturePixels;
   protected int[] envPixels;
   protected int textureWidth;
   protected int textureHeight;
   protected int pixelCount;
   boolean dirty;
   protected int mapHeight;
   protected int mapWidth;
   int[] lightPixels;
   int[] mapPixels;
   int lightWidth;
   int lightHeight;
   /**
    * Its callCount decides when a shading mode is bound again.
    */
   Rasterizer geometry;
   protected float[] depthValues;
   protected float[] blockDepth;
   protected int[] colorBuffer;
   protected int[] blockFlags;
   int[] occupancyMask;
   float[] spanRange;
   FragmentBuffer fragments;
   /**
    * Bound for the vx axis: faces whose smallest vx is at or beyond it are rejected, and midX and
    * maxX are clamped to it; it is loaded from the geometry's height.
    */
   protected int clipWidth;
   /**
    * Bound for the vy axis in the direct path; it is loaded from the geometry's width.
    */
   protected int clipHeight;
   protected int rowStride;
   boolean steepDepth;
   float[] edgeNormX;
   float[] edgeNormY;
   float[] edgeOffset;
   /**
    * Depths of the current triangle's vertices after sorting; invZ0 to invZ2 hold their
    * reciprocals, and a zero depth gives an infinite reciprocal rather than an exception.
    */
   protected float depth0;
   protected float depth1;
   protected float depth2;
   /**
    * Screen position read from coords at offsets 0 (vx) and 1 (vy); once a triangle is sorted, vx0
    * <= vx1 <= vx2.
    */
   protected float vx0;
   protected float vx1;
   protected float vx2;
   protected float vy0;
   protected float vy1;
   protected float vy2;
   protected float invZ0;
   protected float invZ1;
   protected float invZ2;
   /**
    * Integer column bounds derived from vx0, vx1 and vx2 just before drawSpan is called.
    */
   protected int minX;
   protected int midX;
   protected int maxX;
   /**
    * vy0 to vy2 rounded down; this holds for values above -2048.
    */
   protected int ix0;
   protected int ix1;
   protected int ix2;
   /**
    * Unsorted corners 0 to 2 of the current face, kept so the grid can still read the face after
    * the vx and vy fields are overwritten for each sub-triangle.
    */
   float[] ys;
   float[] xs;
   float[] zs;
   float[] invZs;
   /**
    * Inverse of the 2x2 matrix formed by the two edge vectors from vertex 0; it turns per-vertex
    * differences into plane gradients.
    */
   protected float gradA;
   protected float gradB;
   protected float gradC;
   protected float gradD;
   /**
    * Plane of 1/z: invZ(y, x) = zOrigin + y * dzdx + x * dzdy, where y is the vy axis and x the vx
    * axis; both slopes are zero for near-degenerate triangles.
    */
   protected float dzdx;
   protected float dzdy;
   protected float zOrigin;
   /**
    * Each face record has nine ints from its start: three offsets into coords (x, y and depth at
    * +0, +1, +2), three attribute indices used when a channel's enabledMask bit is clear, and
    * three used when it is set.
    */
   protected int[] faceVertexIndices;
   /**
    * In the direct path these index the attribute arrays; in the subdivided path they are offsets
    * into edgeBuffers (vertex*4 and vertex*4+2).
    */
   protected int texIndex0;
   protected int texIndex1;
   protected int texIndex2;
   protected int normalIndex0;
   protected int normalIndex1;
   protected int normalIndex2;
   int[] levelIndices;
   /**
    * Per-face flags indexed by face id, or null when there are none; only the bits kept by
    * flagMaskA and flagMaskB are tested.
    */
   char[] flagsA;
   char[] flagsB;
   char flagMaskA;
   char flagMaskB;
   /**
    * Mode for the current face, or null; being static, it is shared by all instances together with
    * the two mode objects created on the first draw.
    */
   static ShadingMode activeMode;
   static SmoothMode smoothMode;
   static FlatMode flatMode;
   /**
    * Largest grid count in either direction; it sets vertexCount to (8+1)*(8+1)+1 = 82, above the
    * 1+8*9 = 73 vertices the clamped grid can emit.
    */
   static int gridSize = 8;
   static int vertexCount;
   static int[] log2Table;
   /**
    * Four floats per grid vertex: vy, vx, depth and 1/depth.
    */
   static float[] scratchVerts;
   static float[] edgeBufferA;
   static float[] edgeBufferB;
   static float[] edgeBufferC;
   /**
    * Interpolated attributes of grid vertices for each channel, four floats per vertex: the pair
    * sits at offset 0 when the channel's enabledMask bit is clear and at offset 2 when it is set.
    */
   static float[][] edgeBuffers;
   /**
    * Cleared by the first drawTriangles call, which wires edgeBuffers to edgeBufferA to C and
    * creates the modes.
    */
   static boolean needsSetup;
   static Hashtable cache;
   int tileCountA;
   int tileCountB;
   static int frameCounter;

   /**
    * Base shading mode. 0 never selects a mode. 1 selects flatMode for faces with bit 16 in flagsB
    * and is then raised to 2. 2 selects smoothMode for faces with bit 2 in flagsA.
    */
   int getMode() {
      return 0;
   }

   /**
    * Allocates the three-entry per-vertex arrays once; every face reuses them.
    */
   TriangleRasterizer() {
      this.intensity = 255.0F;
      this.clipped = false;
      this.noShading = false;
      this.doubleSided = true;
      this.textureWidth = 0;
      this.textureHeight = 0;
      this.pixelCount = 0;
      this.dirty = false;
      this.mapHeight = 0;
      this.mapWidth = 0;
      this.lightWidth = 0;
      this.lightHeight = 0;
      this.steepDepth = false;
      this.ys = new float[3];
      this.xs = new float[3];
      this.zs = new float[3];
      this.invZs = new float[3];
      this.levelIndices = new int[3];
      this.tileCountA = 0;
      this.tileCountB = 0;
   }

   /**
    * A null material throws here; the array taken from it is dereferenced by prepareTextures on
    * the next drawTriangles.
    */
   void setMaterial(Renderer2 material) {
      this.material = material;
      this.mipmaps = material.images;
   }

   /**
    * Called once per triangle or sub-triangle, after the vertices are sorted by vx and the 1/z
    * plane and integer bounds are stored in fields.
    */
   abstract void drawSpan(float y0, float x0, float y1, float x1, float y2, float x2);

   /**
    * Called for each triangle side that lies on an original face edge. edge is the side's slot (0
    * top-middle, 1 middle-bottom, 2 bottom-top), and the coordinates are the end points of the
    * whole original edge.
    */
   abstract void drawEdge(int edge, float startY, float startX, float endY, float endX);

   /**
    * Gates processing of texture slot 2 in prepareTextures; the default false leaves slot 2
    * untouched.
    */
   boolean supportsLevel(int level) {
      return false;
   }

   /**
    * In the direct path a false result stops drawTriangles for all remaining faces; the subdivided
    * path ignores the result.
    */
   protected boolean prepareEdges(float[][] buffers) {
      return true;
   }

   /**
    * Called once per drawn face with that face's own corners, in both paths.
    */
   void shadeEdge(float[] uv, float y0, float x0, float y1, float x1, float y2, float x2) {
   }

   /**
    * Bits 1, 2 and 4 enable processing of texture slots 0, 1 and 2. A texture is marked ready even
    * when its bit is clear, so it is never processed later.
    */
   int getLevelMask() {
      return 7;
   }

   /**
    * The array needs at least four slots, and null slots are skipped.
    */
   protected void prepareTextures(MipmapTexture[] textures) {
      // buildLevels runs before any ready flag is set, so the same not-ready test still passes in
      // the second group below.
      if (textures[0] != null && !textures[0].ready) {
         textures[0].buildLevels(8);
      }

      if (textures[1] != null && !textures[1].ready) {
         textures[1].buildLevels(8);
      }

      if (textures[3] != null && !textures[3].ready) {
         textures[3].buildLevels(8);
      }

      int levelMask = this.getLevelMask();
      if (textures[0] != null && !textures[0].ready) {
         MipmapTexture texture = textures[0];
         texture.ready = true;
         if ((levelMask & 1) != 0) {
            // Threshold 12 allows a weighted squared difference of up to 144 >> 3 = 18 before a
            // pair is flagged.
            detectEdges(texture, 12, 4, 2, 4, 1);
         }
      }

      if (textures[1] != null && !textures[1].ready) {
         textures[1].ready = true;
         if ((levelMask & 2) != 0) {
            // Threshold 200 gives a limit of 5000. The flags are then turned into distances of up
            // to 127, stored in bits 24 to 30 beside the flag in bit 31.
            detectEdges(textures[1], 200, 4, 2, 4, 1);
            textures[1].clearBorderFlags();
            reduceDepth(textures[1], 7, 24);
         }
      }

      if (this.supportsLevel(2) && textures[2] != null && !textures[2].ready) {
         textures[2].ready = true;
         if ((levelMask & 4) != 0) {
            MipmapTexture texture = textures[2];
            // Level 0 now shares the base pixel array, so every step below edits the texture's own
            // pixels.
            texture.levels[0] = textures[2].pixels;
            // The order matters. Normals go into red and green from blue heights, and mipmaps read
            // them and store detail bits. The mask keeps bit 31, bits 24 to 27, red and green, and
            // clears bits 28 to 30 and blue. Edge distances then fill bits 0 to 6.
            computeNormals(texture, 1);
            generateMipmaps(texture, 8);
            maskLevels(texture, 0x8fffff00);
            // Weights 0, 1, 1, 0 compare only the red and green normal channels, against a limit
            // of 225 >> 3 = 28.
            detectEdges(texture, 15, 0, 1, 1, 0);
            texture.clearBorderFlags();
            reduceDepth(texture, 7, 0);
         }
      }

   }

   /**
    * Handles only the doubleSided key: a value that truncates to 0 (for example 0.9) turns the
    * winding test on, and any other value turns it off. Returns false for other keys, and a null
    * key throws.
    */
   synchronized boolean setOption(String key, float value, String text, Object extra) {
      if (key.equals("doubleSided")) {
         if ((int)value == 0) {
            this.doubleSided = true;
         } else {
            this.doubleSided = false;
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * A null geometry leaves the earlier buffers in place. Only references are stored, so the
    * drawing hooks write straight into the geometry's arrays.
    */
   void setGeometry(Rasterizer geometry) {
      if (geometry == null) {
         return;
      }

      this.geometry = geometry;
      this.depthValues = geometry.depthValues;
      this.blockDepth = geometry.blockDepth;
      this.colorBuffer = geometry.colorBuffer;
      this.blockFlags = geometry.blockFlags;
      this.clipWidth = geometry.height;
      this.clipHeight = geometry.width;
      this.rowStride = geometry.rowStride;
   }

   /**
    * faceStarts and faceIds need faceCount entries. faceStarts[n] points at a nine-int record in
    * faceVertexIndices, and faceIds[n] indexes flagsA and flagsB. attributes holds three channels
    * (each may be null) of interleaved pairs. The static scratch buffers and modes are reused on
    * every call.
    */
   void drawTriangles(int[] faceStarts, int faceCount, float[] coords, int[] faceVertexIndices, float[][] attributes, FragmentBuffer fragments, int instanceIndex, TriangleStripper stripper, int[] faceIds) {
      ++frameCounter;
      // A mode is bound again only when its lastCallCount differs from this value, so it binds at
      // most once per geometry call.
      int callCount = this.geometry.callCount;
      if (needsSetup) {
         needsSetup = false;
         edgeBuffers[0] = edgeBufferA;
         edgeBuffers[1] = edgeBufferB;
         edgeBuffers[2] = edgeBufferC;
         flatMode = new FlatMode();
         smoothMode = new SmoothMode();
      }

      this.fragments = fragments;
      boolean edgesPrepared = false;
      this.faceVertexIndices = faceVertexIndices;
      this.fragments = fragments;
      this.frameId = -1;
      this.prepareTextures(this.mipmaps);
      // The masks of 255 keep only the low 8 flag bits of each face.
      this.flagsA = stripper.findCacheName(this.mipmaps[1]);
      this.flagsB = stripper.findCacheName(this.mipmaps[2]);
      this.flagMaskA = 255;
      this.flagMaskB = 255;
      int baseMode = this.getMode();

      for(int n = 0; n < faceCount; ++n) {
         int faceId = faceIds[n];
         int start = faceStarts[n];
         // Offsets into coords, where x, y and depth sit at +0, +1 and +2.
         int coord0 = this.faceVertexIndices[start];
         int coord1 = this.faceVertexIndices[start + 1];
         int coord2 = this.faceVertexIndices[start + 2];
         this.vx0 = coords[coord0];
         this.vx1 = coords[coord1];
         this.vx2 = coords[coord2];
         this.vy0 = coords[coord0 + 1];
         this.vy1 = coords[coord1 + 1];
         this.vy2 = coords[coord2 + 1];
         // Example with (vx, vy) corners (0,0), (1,0), (0,1): 1*1 > 0*0, so the face is drawn.
         // Reversing the order to (0,0), (0,1), (1,0) gives 0 <= 1, so the face is skipped while
         // doubleSided is true.
         if (!this.doubleSided || !((this.vy2 - this.vy0) * (this.vx1 - this.vx0) <= (this.vy1 - this.vy0) * (this.vx2 - this.vx0))) {
            int flagBitsA = 0;
            int flagBitsB = 0;
            if (this.flagsA != null) {
               flagBitsA = this.flagsA[faceId] & this.flagMaskA;
            }

            if (this.flagsB != null) {
               flagBitsB = this.flagsB[faceId] & this.flagMaskB;
            }

            int mode = baseMode;
            activeMode = null;
            // With base mode 1, bit 16 of flagsB selects flatMode and raises the mode to 2. Bit 2
            // of flagsA then replaces it with smoothMode. Without bit 16 no mode is set.
            if (mode == 1 && (flagBitsB & 16) != 0) {
               mode = 2;
               activeMode = flatMode;
            }

            if (mode == 2 && (flagBitsA & 2) != 0) {
               activeMode = smoothMode;
            }

            if (activeMode != null && activeMode.lastCallCount != callCount) {
               activeMode.bind(this);
               activeMode.lastCallCount = callCount;
            }

            this.depth0 = coords[coord0 + 2];
            this.depth1 = coords[coord1 + 2];
            this.depth2 = coords[coord2 + 2];
            // Reciprocals feed both the drift test and the 1/z plane.
            this.invZ0 = 1.0F / this.depth0;
            this.invZ1 = 1.0F / this.depth1;
            this.invZ2 = 1.0F / this.depth2;
            // The working copies let the grid code read the corners after the fields change.
            this.ys[0] = this.vy0;
            this.ys[1] = this.vy1;
            this.ys[2] = this.vy2;
            this.xs[0] = this.vx0;
            this.xs[1] = this.vx1;
            this.xs[2] = this.vx2;
            this.zs[0] = this.depth0;
            this.zs[1] = this.depth1;
            this.zs[2] = this.depth2;
            this.invZs[0] = this.invZ0;
            this.invZs[1] = this.invZ1;
            this.invZs[2] = this.invZ2;
            if (activeMode != null && activeMode.needsSample()) {
               float[] uv = attributes[1];
               if (uv != null) {
                  float sumU;
                  float sumV;
                  // Bit 2 of enabledMask chooses which index triple gives the coordinates of the
                  // sampled point.
                  if ((this.material.enabledMask & 2) == 0) {
                     this.normalIndex0 = this.faceVertexIndices[start + 3];
                     this.normalIndex1 = this.faceVertexIndices[start + 4];
                     this.normalIndex2 = this.faceVertexIndices[start + 5];
                     sumU = uv[this.normalIndex0] + uv[this.normalIndex1] + uv[this.normalIndex2];
                     sumV = uv[this.normalIndex0 + 1] + uv[this.normalIndex1 + 1] + uv[this.normalIndex2 + 1];
                  } else {
                     this.texIndex0 = this.faceVertexIndices[start + 6];
                     this.texIndex1 = this.faceVertexIndices[start + 7];
                     this.texIndex2 = this.faceVertexIndices[start + 8];
                     sumU = uv[this.texIndex0] + uv[this.texIndex1] + uv[this.texIndex2];
                     sumV = uv[this.texIndex0 + 1] + uv[this.texIndex1 + 1] + uv[this.texIndex2 + 1];
                  }

                  // 0.33333F is a little under a third, so an average of exactly 7 (sum 21) gives
                  // 6.99993 and truncates to 6.
                  int sampleX = (int)(sumU * 0.33333F);
                  int sampleY = (int)(sumV * 0.33333F);
                  if (sampleX < 0) {
                     sampleX = 0;
                  }

                  if (sampleY < 0) {
                     sampleY = 0;
                  }

                  // Clamped into the width3 by height3 grid of texture 1, so out-of-range
                  // coordinates read the nearest border texel.
                  if (sampleX >= this.mipmaps[1].width3) {
                     sampleX = this.mipmaps[1].width3 - 1;
                  }

                  if (sampleY >= this.mipmaps[1].height3) {
                     sampleY = this.mipmaps[1].height3 - 1;
                  }

                  int sample = this.mipmaps[1].pixels[sampleX + sampleY * this.mipmaps[1].width3];
                  activeMode.setSample(sample);
               }
            }

            // subdivide when the perspective-correct centroid drifts too far from the screen centroid
            boolean subdivide = false;
            if (!this.noShading && (activeMode == null || activeMode.allowsSubdivision())) {
               float centerY = (this.vy0 + this.vy1 + this.vy2) * 0.3333F;
               float centerX = (this.vx0 + this.vx1 + this.vx2) * 0.3333F;
               float centerZ = (this.zs[0] + this.zs[1] + this.zs[2]) * 0.3333F;
               // weight_i works out to z_i / (z0 + z1 + z2). The weights sum to 1, and deeper
               // vertices pull the point toward themselves; with equal depths each weight is a
               // third and the drift is zero.
               float weight0 = 0.3333F / (this.invZs[0] * centerZ);
               float weight1 = 0.3333F / (this.invZs[1] * centerZ);
               float weight2 = 0.3333F / (this.invZs[2] * centerZ);
               float perspectiveY = weight0 * this.ys[0] + weight1 * this.ys[1] + weight2 * this.ys[2];
               float perspectiveX = weight0 * this.xs[0] + weight1 * this.xs[1] + weight2 * this.xs[2];
               float driftY = centerY - perspectiveY;
               float driftX = centerX - perspectiveX;
               // Example: depths 1, 1, 2 give weights 0.25, 0.25, 0.5. With (vx, vy) corners
               // (0,0), (12,0), (0,12) the drift is (1, -2), whose squared length 5 exceeds 0.25,
               // so the face is split.
               subdivide = driftY * driftY + driftX * driftX > 0.25F;
            }

            // When Renderer.strictMode is set, the single-triangle path is always taken.
            if (!Renderer.strictMode && subdivide) {
               float midZ01 = (this.zs[0] + this.zs[1]) * 0.5F;
               // ratio01 = z1 / (z0 + z1), and its offset from 0.5 times the edge length estimates
               // how far perspective moves the edge's midpoint. Depths 1 and 3 on a 10-unit edge
               // give (0.75 - 0.5) * 10 = 2.5.
               float ratio01 = 0.5F * this.zs[1] / midZ01;
               float dy01 = this.ys[1] - this.ys[0];
               float dx01 = this.xs[1] - this.xs[0];
               float error01 = (ratio01 - 0.5F) * (float)Math.sqrt(dy01 * dy01 + dx01 * dx01);
               if (error01 < 0.0F) {
                  error01 = -error01;
               }

               float midZ12 = (this.zs[1] + this.zs[2]) * 0.5F;
               float ratio12 = 0.5F * this.zs[2] / midZ12;
               float dy12 = this.ys[2] - this.ys[1];
               float dx12 = this.xs[2] - this.xs[1];
               float error12 = (ratio12 - 0.5F) * (float)Math.sqrt(dy12 * dy12 + dx12 * dx12);
               if (error12 < 0.0F) {
                  error12 = -error12;
               }

               float midZ20 = (this.zs[2] + this.zs[0]) * 0.5F;
               float ratio20 = 0.5F * this.zs[0] / midZ20;
               float dy20 = this.ys[0] - this.ys[2];
               float dx20 = this.xs[0] - this.xs[2];
               float error20 = (ratio20 - 0.5F) * (float)Math.sqrt(dy20 * dy20 + dx20 * dx20);
               if (error20 < 0.0F) {
                  error20 = -error20;
               }

               // The two edges leaving corner 0 set the row count, and the opposite edge sets the
               // column count.
               float rowError = error01 > error20 ? error01 : error20;
               float columnError = error12;
               // The result is ignored here, and edgesPrepared is reset so a later direct-path
               // face prepares the edges again with the real attributes.
               this.prepareEdges(edgeBuffers);
               edgesPrepared = false;
               int corner = 0;
               // Example: rowError 2.5 gives 1.5 * sqrt(2.5), about 2.37, so 3 rows; a columnError
               // of 0 is raised to 2 columns. Columns never drop below 2 and rows below 1, and
               // both stop at 8 so the grid fits scratchVerts.
               float columnSteps = 1.5F * (float)Math.sqrt(columnError);
               float rowSteps = 1.5F * (float)Math.sqrt(rowError);
               if (columnSteps < 2.0F) {
                  columnSteps = 2.0F;
               }

               if (columnSteps > 8.0F) {
                  columnSteps = 8.0F;
               }

               int columns = (int)Math.ceil(columnSteps);
               if (rowSteps < 1.0F) {
                  rowSteps = 1.0F;
               }

               if (rowSteps > 8.0F) {
                  rowSteps = 8.0F;
               }

               int rows = (int)Math.ceil(rowSteps);
               int emitted = 0;
               // With corner 0, next is 1 and prev is 2, so the slot values written below equal
               // the original edge indices.
               int next = corner + 1;
               if (next == 3) {
                  next = 0;
               }

               int prev = corner - 1;
               if (prev == -1) {
                  prev = 2;
               }

               // Grid vertex 0 is the corner itself.
               scratchVerts[emitted << 2] = this.ys[corner];
               scratchVerts[(emitted << 2) + 1] = this.xs[corner];
               scratchVerts[(emitted << 2) + 2] = this.zs[corner];
               scratchVerts[(emitted << 2) + 3] = this.invZs[corner];

               for(int channel = 0; channel < 3; ++channel) {
                  if (attributes[channel] != null) {
                     int bit = 1 << channel;
                     // Channels with their enabledMask bit set read the second index triple and
                     // fill offset 2 of the buffer slot.
                     int offset = (this.material.enabledMask & bit) != 0 ? 2 : 0;
                     int index = (this.material.enabledMask & bit) != 0 ? this.faceVertexIndices[start + corner + 6] : this.faceVertexIndices[start + corner + 3];
                     float[] buffer = edgeBuffers[channel];
                     buffer[emitted * 4 + offset] = attributes[channel][index];
                     buffer[emitted * 4 + offset + 1] = attributes[channel][index + 1];
                  }
               }

               ++emitted;
               // Steps use the unrounded counts. With 2.37 rows, t runs 0.42, 0.84 and then is
               // forced to 1 on the last row, so the final band is narrower.
               float rowStep = 1.0F / rowSteps;
               float columnStep = 1.0F / columnSteps;
               float rowT = rowStep;

               // Row r (1 to rows) stores columns+1 vertices after the corner, at index 1 +
               // (r-1)*(columns+1) + column.
               for(int row = 1; row <= rows; rowT += rowStep) {
                  float columnT = 0.0F;
                  float t = rowT;
                  if (row == rows) {
                     t = 1.0F;
                  }

                  for(int column = 0; column <= columns; columnT += columnStep) {
                     float s = columnT;
                     if (column == columns) {
                        s = 1.0F;
                     }

                     // weight0 = 1 - t, weight1 = t(1 - s), weight2 = t*s. t moves from the corner
                     // toward the opposite edge, and s moves along that edge from the next corner
                     // toward the previous one; at t = 1 and s = 0 the point is exactly the next
                     // corner.
                     float weight2 = t * s;
                     float weight1 = t - weight2;
                     float weight0 = 1.0F - weight1 - weight2;
                     float pointY = this.ys[corner] * weight0 + this.ys[next] * weight1 + this.ys[prev] * weight2;
                     float pointX = this.xs[corner] * weight0 + this.xs[next] * weight1 + this.xs[prev] * weight2;
                     // Screen position and 1/z are linear in screen space, so they take the
                     // weights directly.
                     float pointInvZ = this.invZs[corner] * weight0 + this.invZs[next] * weight1 + this.invZs[prev] * weight2;
                     scratchVerts[emitted << 2] = pointY;
                     scratchVerts[(emitted << 2) + 1] = pointX;
                     scratchVerts[(emitted << 2) + 3] = pointInvZ;
                     float pointZ = 1.0F / pointInvZ;
                     // The screen weights are scaled by each corner's 1/z and multiplied by
                     // pointZ, so the three sum to 1 and give perspective-correct depth and
                     // attributes.
                     float perspective0 = weight0 * this.invZs[corner] * pointZ;
                     float perspective1 = weight1 * this.invZs[next] * pointZ;
                     float perspective2 = weight2 * this.invZs[prev] * pointZ;
                     float depth = this.zs[corner] * perspective0 + this.zs[next] * perspective1 + this.zs[prev] * perspective2;
                     scratchVerts[(emitted << 2) + 2] = depth;

                     for(int channel = 0; channel < 3; ++channel) {
                        if (attributes[channel] != null) {
                           boolean textured = (this.material.enabledMask & 1 << channel) != 0;
                           int index0 = textured ? this.faceVertexIndices[start + corner + 6] : this.faceVertexIndices[start + corner + 3];
                           int index1 = textured ? this.faceVertexIndices[start + next + 6] : this.faceVertexIndices[start + next + 3];
                           int index2 = textured ? this.faceVertexIndices[start + prev + 6] : this.faceVertexIndices[start + prev + 3];
                           int offset = textured ? 2 : 0;
                           float[] source = attributes[channel];
                           float[] buffer = edgeBuffers[channel];
                           buffer[emitted * 4 + offset] = source[index0] * perspective0 + source[index1] * perspective1 + source[index2] * perspective2;
                           buffer[emitted * 4 + offset + 1] = source[index0 + 1] * perspective0 + source[index1 + 1] * perspective1 + source[index2 + 1] * perspective2;
                        }
                     }

                     ++emitted;
                     ++column;
                  }

                  ++row;
               }

               // Uses the original corners, because the fields are not overwritten until the loop
               // below, and always takes texture indices from the record's last triple.
               float[] shadeUv = attributes[1] != null ? attributes[1] : attributes[2];
               if (shadeUv != null) {
                  this.texIndex0 = this.faceVertexIndices[start + 6];
                  this.texIndex1 = this.faceVertexIndices[start + 1 + 6];
                  this.texIndex2 = this.faceVertexIndices[start + 2 + 6];
                  this.shadeEdge(shadeUv, this.vy0, this.vx0, this.vy1, this.vx1, this.vy2, this.vx2);
               }

               for(int row = 0; row < rows; ++row) {
                  // rowBase is the first vertex of grid row row+1, and previousRowBase that of the
                  // row before it.
                  int rowBase = 1 + row * (columns + 1);
                  int previousRowBase = rowBase - (columns + 1);

                  for(int step = 0; step < columns * 2; ++step) {
                     int vertexA = rowBase + (step + 1 >> 1);
                     int vertexB = previousRowBase + (step >> 1);
                     // An even step 2k forms (row k, previous row k, row k+1); an odd step 2k+1
                     // forms (row k+1, previous row k, previous row k+1).
                     int vertexC = 1 + ((step & 1) != 0 ? vertexB : vertexA);
                     // Above the first row there is only vertex 0, so each triangle there uses it
                     // and odd steps are skipped, giving a fan of columns triangles.
                     if (row == 0) {
                        vertexB = 0;
                        ++step;
                     }

                     int offsetA = vertexA << 2;
                     int offsetB = vertexB << 2;
                     int offsetC = vertexC << 2;
                     // three 4-bit slots naming the original edge each sub-triangle edge lies on, 15 for none
                     int edgeMask = 4095;
                     // Before sorting, slot 0 is side A-B, slot 1 is B-C and slot 2 is C-A. Each
                     // is set to the original edge it lies on: 0 corner-next, 1 next-prev, 2
                     // prev-corner.
                     if (row == 0) {
                        // In the fan, step has already moved to 2k+1. step == 1 is the first
                        // triangle, whose A-B lies on corner-next, and columns*2-1 is the last,
                        // whose B-C lies on prev-corner.
                        if (step == 1) {
                           edgeMask = edgeMask & 0xff0 | corner;
                        }

                        if (step == columns * 2 - 1) {
                           edgeMask = edgeMask & 0xf0f | prev << 4;
                        }

                        if (row == rows - 1) {
                           edgeMask = edgeMask & 0xff | next << 8;
                        }
                     } else {
                        // In inner rows, step 0 has its A-B on column 0 (corner-next), and the
                        // last odd step has its C-A on the last column (prev-corner).
                        if (step == 0) {
                           edgeMask = edgeMask & 0xff0 | corner;
                        }

                        if (step == columns * 2 - 1) {
                           edgeMask = edgeMask & 0xff | prev << 8;
                        }

                        // Only even steps have two vertices on the last grid row, which lies on
                        // the next-prev edge.
                        if (row == rows - 1 && (step & 1) == 0) {
                           edgeMask = edgeMask & 0xff | next << 8;
                        }
                     }

                     int top;
                     int middle;
                     int bottom;
                     // Sorts the sub-triangle by vx (offset 1) into top, middle and bottom, then
                     // rotates the slot nibbles so slot 0 stays top-middle, 1 middle-bottom and 2
                     // bottom-top. When C < A < B, for example, the old C-A slot moves to slot 0.
                     if (scratchVerts[offsetA + 1] < scratchVerts[offsetB + 1]) {
                        if (scratchVerts[offsetC + 1] < scratchVerts[offsetB + 1]) {
                           if (scratchVerts[offsetC + 1] < scratchVerts[offsetA + 1]) {
                              top = offsetC;
                              middle = offsetA;
                              bottom = offsetB;
                              edgeMask = (edgeMask & 0xff) << 4 | (edgeMask & 0xf00) >> 8;
                           } else {
                              top = offsetA;
                              middle = offsetC;
                              bottom = offsetB;
                              edgeMask = (edgeMask & 0xf) << 8 | edgeMask & 0xf0 | (edgeMask & 0xf00) >> 8;
                           }
                        } else {
                           top = offsetA;
                           middle = offsetB;
                           bottom = offsetC;
                        }
                     } else if (scratchVerts[offsetC + 1] > scratchVerts[offsetB + 1]) {
                        if (scratchVerts[offsetC + 1] < scratchVerts[offsetA + 1]) {
                           top = offsetB;
                           middle = offsetC;
                           bottom = offsetA;
                           edgeMask = (edgeMask & 0xf) << 8 | (edgeMask & 0xff0) >> 4;
                        } else {
                           top = offsetB;
                           middle = offsetA;
                           bottom = offsetC;
                           edgeMask = edgeMask & 0xf | (edgeMask & 0xf0) << 4 | (edgeMask & 0xf00) >> 4;
                        }
                     } else {
                        top = offsetC;
                        middle = offsetB;
                        bottom = offsetA;
                        edgeMask = (edgeMask & 0xf) << 4 | (edgeMask & 0xf0) >> 4 | edgeMask & 0xf00;
                     }

                     this.vy0 = scratchVerts[top];
                     this.vx0 = scratchVerts[top + 1];
                     this.depth0 = scratchVerts[top + 2];
                     this.invZ0 = scratchVerts[top + 3];
                     this.vy1 = scratchVerts[middle];
                     this.vx1 = scratchVerts[middle + 1];
                     this.depth1 = scratchVerts[middle + 2];
                     this.invZ1 = scratchVerts[middle + 3];
                     this.vy2 = scratchVerts[bottom];
                     this.vx2 = scratchVerts[bottom + 1];
                     this.depth2 = scratchVerts[bottom + 2];
                     this.invZ2 = scratchVerts[bottom + 3];
                     // In this path the index fields are offsets into scratchVerts and
                     // edgeBuffers, not attribute indices.
                     this.normalIndex0 = top;
                     this.texIndex0 = top + 2;
                     this.normalIndex1 = middle;
                     this.texIndex1 = middle + 2;
                     this.normalIndex2 = bottom;
                     this.texIndex2 = bottom + 2;
                     // This computes floor(v)+1, the first whole row strictly above v. (int)
                     // truncates toward zero, so negative non-integers step down first. Example:
                     // −1.5 → −1 → −2 → −1, then clamped to 0; 2.0 → 3. minX is clamped only
                     // below, maxX only above, and midX on both sides.
                     this.minX = (int)this.vx0;
                     if (this.vx0 < 0.0F && this.minX != this.vx0) {
                        --this.minX;
                     }

                     ++this.minX;
                     if (this.minX < 0) {
                        this.minX = 0;
                     }

                     this.midX = (int)this.vx1;
                     if (this.vx1 < 0.0F && this.midX != this.vx1) {
                        --this.midX;
                     }

                     ++this.midX;
                     if (this.midX < 0) {
                        this.midX = 0;
                     }

                     if (this.midX > this.clipWidth) {
                        this.midX = this.clipWidth;
                     }

                     this.maxX = (int)this.vx2;
                     if (this.vx2 < 0.0F && this.maxX != this.vx2) {
                        --this.maxX;
                     }

                     ++this.maxX;
                     if (this.maxX > this.clipWidth) {
                        this.maxX = this.clipWidth;
                     }

                     // Adding 2048 before the cast makes truncation round down for vy above -2048:
                     // -1.5 becomes 2046 - 2048 = -2, and 2.7 becomes 2.
                     this.ix0 = (int)(this.vy0 + 2048.0F) - 2048;
                     this.ix1 = (int)(this.vy1 + 2048.0F) - 2048;
                     this.ix2 = (int)(this.vy2 + 2048.0F) - 2048;
                     float edgeY1 = this.vy1 - this.vy0;
                     float edgeX1 = this.vx1 - this.vx0;
                     float edgeY2 = this.vy2 - this.vy0;
                     float edgeX2 = this.vx2 - this.vx0;
                     // Example: vy 0, 0, 4, vx 0, 4, 0 and 1/z 1, 1, 0.5 give area -16, gradB =
                     // gradC = 0.25 and dzdx = -0.5 * 0.25 = -0.125. At vy = 4 the plane then
                     // gives 1 - 0.5 = 0.5, matching vertex 2.
                     float area = edgeY1 * edgeX2 - edgeX1 * edgeY2;
                     // Below 0.001 in size, the area is treated as degenerate to avoid dividing by
                     // it, and the plane becomes flat at the top vertex's 1/z.
                     if (area > 0.001F || area < -0.001F) {
                        float w0 = this.invZ0;
                        float w1 = this.invZ1;
                        float w2 = this.invZ2;
                        float inverseArea = 1.0F / area;
                        this.gradA = edgeX2 * inverseArea;
                        this.gradB = -edgeX1 * inverseArea;
                        this.gradC = -edgeY2 * inverseArea;
                        this.gradD = edgeY1 * inverseArea;
                        this.dzdx = (w1 - w0) * this.gradA + (w2 - w0) * this.gradB;
                        this.dzdy = (w1 - w0) * this.gradC + (w2 - w0) * this.gradD;
                        this.zOrigin = w0 - (this.vy0 * this.dzdx + this.vx0 * this.dzdy);
                     } else {
                        this.dzdx = this.dzdy = 0.0F;
                        this.zOrigin = this.invZ0;
                     }

                     this.drawSpan(this.vy0, this.vx0, this.vy1, this.vx1, this.vy2, this.vx2);
                     // A slot value e names the original edge from corner e to corner e+1 (2 wraps
                     // to 0), and its end points are passed as (vy, vx), so drawEdge always gets
                     // the whole face edge.
                     if ((edgeMask & 0xf) != 15) {
                        int edgeStart = edgeMask & 0xf;
                        int edgeEnd = edgeStart + 1;
                        if (edgeEnd == 3) {
                           edgeEnd = 0;
                        }

                        this.drawEdge(0, coords[this.faceVertexIndices[start + edgeStart] + 1], coords[this.faceVertexIndices[start + edgeStart]], coords[this.faceVertexIndices[start + edgeEnd] + 1], coords[this.faceVertexIndices[start + edgeEnd]]);
                     }

                     if ((edgeMask & 0xf0) >> 4 != 15) {
                        int edgeStart = (edgeMask & 0xf0) >> 4;
                        int edgeEnd = edgeStart + 1;
                        if (edgeEnd == 3) {
                           edgeEnd = 0;
                        }

                        this.drawEdge(1, coords[this.faceVertexIndices[start + edgeStart] + 1], coords[this.faceVertexIndices[start + edgeStart]], coords[this.faceVertexIndices[start + edgeEnd] + 1], coords[this.faceVertexIndices[start + edgeEnd]]);
                     }

                     if ((edgeMask & 0xf00) >> 8 != 15) {
                        int edgeStart = (edgeMask & 0xf00) >> 8;
                        int edgeEnd = edgeStart + 1;
                        if (edgeEnd == 3) {
                           edgeEnd = 0;
                        }

                        this.drawEdge(2, coords[this.faceVertexIndices[start + edgeStart] + 1], coords[this.faceVertexIndices[start + edgeStart]], coords[this.faceVertexIndices[start + edgeEnd] + 1], coords[this.faceVertexIndices[start + edgeEnd]]);
                     }

                     // Runs once per sub-triangle, after its span and edges.
                     this.drawBatch(start, this.faceVertexIndices, attributes, instanceIndex);
                  }
               }
            } else {
               // Prepared once per call; a false result abandons every remaining face, not just
               // this one.
               if (!edgesPrepared) {
                  if (!this.prepareEdges(attributes)) {
                     return;
                  }

                  edgesPrepared = true;
               }

               // top, middle and bottom are positions in the face record ordered by vx, so the +3
               // and +6 triples read below follow the same order.
               int top;
               int middle;
               int bottom;
               if (this.vx0 < this.vx1) {
                  if (this.vx2 < this.vx1) {
                     if (this.vx2 < this.vx0) {
                        top = start + 2;
                        middle = start;
                        bottom = start + 1;
                     } else {
                        top = start;
                        middle = start + 2;
                        bottom = start + 1;
                     }
                  } else {
                     top = start;
                     middle = start + 1;
                     bottom = start + 2;
                  }
               } else if (this.vx2 > this.vx1) {
                  if (this.vx2 < this.vx0) {
                     top = start + 1;
                     middle = start + 2;
                     bottom = start;
                  } else {
                     top = start + 1;
                     middle = start;
                     bottom = start + 2;
                  }
               } else {
                  top = start + 2;
                  middle = start + 1;
                  bottom = start;
               }

               int topCoord = this.faceVertexIndices[top];
               int bottomCoord = this.faceVertexIndices[bottom];
               // The post-increments walk each vertex's x, then y, then depth offset.
               this.vx0 = coords[topCoord++];
               this.vx2 = coords[bottomCoord++];
               // Faces lying wholly right of clipWidth or left of 0 are dropped before their y
               // values are read.
               if (!(this.vx0 >= this.clipWidth) && !(this.vx2 < 0.0F)) {
                  this.vy0 = coords[topCoord++];
                  this.vy2 = coords[bottomCoord++];
                  int middleCoord = this.faceVertexIndices[middle];
                  this.vx1 = coords[middleCoord++];
                  this.vy1 = coords[middleCoord++];
                  float lowY;
                  float highY;
                  if (this.vy1 < this.vy0) {
                     if (this.vy2 < this.vy1) {
                        lowY = this.vy2;
                        highY = this.vy0;
                     } else {
                        lowY = this.vy1;
                        if (this.vy2 > this.vy0) {
                           highY = this.vy2;
                        } else {
                           highY = this.vy0;
                        }
                     }
                  } else if (this.vy2 < this.vy0) {
                     lowY = this.vy2;
                     highY = this.vy1;
                  } else {
                     lowY = this.vy0;
                     if (this.vy2 > this.vy1) {
                        highY = this.vy2;
                     } else {
                        highY = this.vy1;
                     }
                  }

                  // Also drops faces with no vx extent, because after sorting vx2 - vx0 <= 0 means
                  // every corner has the same vx.
                  if (!(lowY >= this.clipHeight) && !(highY < 0.0F) && !(this.vx2 - this.vx0 <= 0.0F)) {
                     this.minX = (int)this.vx0;
                     if (this.vx0 < 0.0F && this.minX != this.vx0) {
                        --this.minX;
                     }

                     ++this.minX;
                     if (this.minX < 0) {
                        this.minX = 0;
                     }

                     this.midX = (int)this.vx1;
                     if (this.vx1 < 0.0F && this.midX != this.vx1) {
                        --this.midX;
                     }

                     ++this.midX;
                     if (this.midX < 0) {
                        this.midX = 0;
                     }

                     if (this.midX > this.clipWidth) {
                        this.midX = this.clipWidth;
                     }

                     this.maxX = (int)this.vx2;
                     if (this.vx2 < 0.0F && this.maxX != this.vx2) {
                        --this.maxX;
                     }

                     ++this.maxX;
                     if (this.maxX > this.clipWidth) {
                        this.maxX = this.clipWidth;
                     }

                     this.depth0 = coords[topCoord];
                     this.depth1 = coords[middleCoord];
                     this.depth2 = coords[bottomCoord];
                     this.ix0 = (int)(this.vy0 + 2048.0F) - 2048;
                     this.ix1 = (int)(this.vy1 + 2048.0F) - 2048;
                     this.ix2 = (int)(this.vy2 + 2048.0F) - 2048;
                     this.invZ0 = 1.0F / this.depth0;
                     this.invZ1 = 1.0F / this.depth1;
                     this.invZ2 = 1.0F / this.depth2;
                     // Here the index fields point into the attribute arrays, in sorted order.
                     this.normalIndex0 = this.faceVertexIndices[top + 3];
                     this.normalIndex1 = this.faceVertexIndices[middle + 3];
                     this.normalIndex2 = this.faceVertexIndices[bottom + 3];
                     this.texIndex0 = this.faceVertexIndices[top + 6];
                     this.texIndex1 = this.faceVertexIndices[middle + 6];
                     this.texIndex2 = this.faceVertexIndices[bottom + 6];
                     float edgeY1 = this.vy1 - this.vy0;
                     float edgeX1 = this.vx1 - this.vx0;
                     float edgeY2 = this.vy2 - this.vy0;
                     float edgeX2 = this.vx2 - this.vx0;
                     float area = edgeY1 * edgeX2 - edgeX1 * edgeY2;
                     if (area > 0.001F || area < -0.001F) {
                        float w0 = this.invZ0;
                        float w1 = this.invZ1;
                        float w2 = this.invZ2;
                        float inverseArea = 1.0F / area;
                        this.gradA = edgeX2 * inverseArea;
                        this.gradB = -edgeX1 * inverseArea;
                        this.gradC = -edgeY2 * inverseArea;
                        this.gradD = edgeY1 * inverseArea;
                        this.dzdx = (w1 - w0) * this.gradA + (w2 - w0) * this.gradB;
                        this.dzdy = (w1 - w0) * this.gradC + (w2 - w0) * this.gradD;
                        this.zOrigin = w0 - (this.vy0 * this.dzdx + this.vx0 * this.dzdy);
                     } else {
                        this.dzdx = this.dzdy = 0.0F;
                        this.zOrigin = this.invZ0;
                     }

                     this.drawSpan(this.vy0, this.vx0, this.vy1, this.vx1, this.vy2, this.vx2);
                     // This path shades after drawSpan; the subdivided path shades once before its
                     // sub-triangles.
                     float[] shadeUv = attributes[1] != null ? attributes[1] : attributes[2];
                     if (shadeUv != null) {
                        this.shadeEdge(shadeUv, this.vy0, this.vx0, this.vy1, this.vx1, this.vy2, this.vx2);
                     }

                     this.drawBatch(start, this.faceVertexIndices, attributes, instanceIndex);
                  }
               }
            }
         }
      }

   }

   /**
    * Branchless: difference >> 31 is -1 when first < second and 0 otherwise. For max(3, 7) the
    * difference is -4, so 3 - (-4) = 7. The result is correct only while first - second fits in an
    * int.
    */
   static final int max(int first, int second) {
      int difference = first - second;
      return first - (difference & difference >> 31);
   }

   static final int maxOfFour(int first, int second, int third, int fourth) {
      return max(max(max(first, second), third), fourth);
   }

   /**
    * For min(3, 7) the difference is -4, so 7 + (-4) = 3; the same overflow limit applies.
    */
   static final int min(int first, int second) {
      int difference = first - second;
      return second + (difference & difference >> 31);
   }

   static final int minOfFour(int first, int second, int third, int fourth) {
      return min(min(min(first, second), third), fourth);
   }

   /**
    * Turns each level's edge flags in bit 31 into a capped distance field stored in bits shift to
    * shift+bits-1, keeping every other bit. bits 7 with shift 24 give limit 127 and keep mask
    * 0x80ffffff. A texture with no base texels is left alone.
    */
   static void reduceDepth(MipmapTexture texture, int bits, int shift) {
      int limit = (1 << bits) - 1;
      int size = texture.width3 * texture.height3;
      if (size >= 1) {
         // Sized for the base level and reused for every level.
         int[] scratch = blaze3d.GetScratch(size, false);

         for(int level = 0; level < texture.levelCount; ++level) {
            int width = texture.levelWidth(level);
            int height = texture.levelHeight(level);
            int[] pixels = texture.levels[level];

            for(int index = width * height - 1; index >= 0; --index) {
               // Flagged texels become sources (1) and all others 0.
               scratch[index] = (pixels[index] & 0x80000000) != 0 ? 1 : 0;
            }

            distanceTransform(scratch, width, height, limit);
            int keepMask = -1 - (limit << shift);

            for(int index = width * height - 1; index >= 0; --index) {
               int distance = scratch[index];
               pixels[index] = pixels[index] & keepMask | distance << shift;
            }
         }

      }
   }

   // chessboard distance to the nearest marked cell, capped at limit; the vertical distance lives in the high 16 bits during the passes
   static final void distanceTransform(int[] cells, int width, int height, int limit) {
      // Column passes: going down and then up, each cell gets its vertical distance to the nearest
      // marked cell in its column, shifted left 16, and marked cells become 0. The start value
      // 0x3fff0000 keeps columns with no mark far away.
      for(int x = 0; x < width; ++x) {
         int distance = 0x3fff0000;
         int index = x;

         for(int y = 0; y < height; index += width) {
            distance += 65536;
            if (cells[index] != 0) {
               distance = 0;
            }

            cells[index] = distance;
            ++y;
         }

         int backDistance = 0x3fff0000;
         int backIndex = x + width * (height - 1);

         for(int y = height - 1; y >= 0; backIndex -= width) {
            backDistance += 65536;
            // After the downward pass only marked cells hold 0, because every unmarked cell was
            // raised by at least 65536.
            if (cells[backIndex] == 0) {
               backDistance = 0;
            }

            if (backDistance < cells[backIndex]) {
               cells[backIndex] = backDistance;
            }

            --y;
         }
      }

      // Row passes: each cell holds a candidate offset, dy in the high half and dx in the low
      // half. Going right, the last accepted candidate is carried one column further (runX + 1)
      // and replaces the cell's own when its chessboard distance max(dx, dy) is smaller.
      for(int y = 0; y < height; ++y) {
         int runX = 65535;
         int runY = 0x3fff0000;
         int index = y * width;

         for(int x = 0; x < width; ++index) {
            ++runX;
            int current = max(runX, runY >> 16);
            if (max(cells[index] & 0xffff, cells[index] >> 16) > current) {
               cells[index] = runX | runY;
            } else {
               runX = cells[index] & 0xffff;
               runY = cells[index] & ~0xffff;
            }

            ++x;
         }

         int backX = 65535;
         int backY = 0x3fff0000;
         int backIndex = y * width + width - 1;

         // Going left works the same way from the other side and overwrites the packed value with
         // the plain distance capped at limit. A mark three columns left and one row above a cell
         // yields max(3, 1) = 3; with limit 127, a cell 200 away stores 127.
         for(int x = width - 1; x >= 0; --backIndex) {
            ++backX;
            int current = max(backX, backY);
            int stored = max(cells[backIndex] & 0xffff, cells[backIndex] >> 16);
            int result;
            if (stored > current) {
               cells[backIndex] = backX | backY;
               result = current;
            } else {
               backX = cells[backIndex] & 0xffff;
               backY = cells[backIndex] >> 16;
               result = stored;
            }

            if (result > limit) {
               result = limit;
            }

            cells[backIndex] = result;
            --x;
         }
      }

   }

   /**
    * Sets bit 31 on both texels of each adjacent pair (right, below, or diagonally below) whose
    * weighted squared colour difference exceeds threshold squared over 8.
    */
   static void detectEdges(MipmapTexture texture, int threshold, int alphaWeight, int redWeight, int greenWeight, int blueWeight) {
      int limit = threshold * threshold >> 3;
      // Example: weights 4, 2, 4, 1 give scales 16, 4, 16 and 1, and threshold 12 gives limit 18.
      // A green difference of 2 scores 64 and flags the pair, while a blue difference of 4 scores
      // 16 and does not.
      int alphaScale = alphaWeight * alphaWeight;
      int redScale = redWeight * redWeight;
      int greenScale = greenWeight * greenWeight;
      int blueScale = blueWeight * blueWeight;

      for(int level = 0; level < texture.levelCount; ++level) {
         int width = texture.levelWidth(level);
         int height = texture.levelHeight(level);
         // Stops at the first level that is 2 texels or less in either size, leaving later levels
         // as they were.
         if (height <= 2 || width <= 2) {
            break;
         }

         int[] pixels = texture.levels[level];

         // The top bit is the edge flag: it is cleared on the whole level first, so a flag set on
         // a later neighbour stays when the scan reaches it.
         for(int index = width * height - 1; index >= 0; --index) {
            pixels[index] &= 0x7fffffff;
         }

         for(int y = 0; y < height; ++y) {
            int index = y * width;
            int firstNeighbour = 1;

            for(int x = 0; x < width; ++x) {
               int pixel = pixels[index];
               // Alpha is limited to 7 bits, so the edge flag in bit 31 never counts toward the
               // difference.
               int alpha = pixel & 0x7f000000;
               int red = pixel & 0xff0000;
               int green = pixel & 0xff00;
               int blue = pixel & 0xff;
               // neighbours 0..2 lie on the next row (left, below, right), neighbour 3 is to the right
               int neighbour = index + width - 1 + firstNeighbour;

               for(int direction = firstNeighbour; direction < 4; ++direction) {
                  // On the last row only the right neighbour exists, and on the last column only
                  // the lower-left and lower ones. firstNeighbour skips lower-left at x = 0, so
                  // each pair is tested once.
                  if ((y != height - 1 || direction >= 3) && (x != width - 1 || direction <= 1)) {
                     if (direction == 3) {
                        neighbour = index + 1;
                     }

                     int other = pixels[neighbour];
                     // The arithmetic shift of the masked difference keeps its sign.
                     int deltaAlpha = (other & 0x7f000000) - alpha >> 24;
                     int deltaRed = (other & 0xff0000) - red >> 16;
                     int deltaGreen = (other & 0xff00) - green >> 8;
                     int deltaBlue = (other & 0xff) - blue;
                     if (deltaAlpha * deltaAlpha * alphaScale + deltaRed * deltaRed * redScale + deltaGreen * deltaGreen * greenScale + deltaBlue * deltaBlue * blueScale > limit) {
                        pixels[index] |= 0x80000000;
                        pixels[neighbour] |= 0x80000000;
                     }
                  }

                  ++neighbour;
               }

               firstNeighbour = 0;
               ++index;
            }
         }
      }

   }

   /**
    * ANDs every entry of each level array with mask, including any entries past width*height.
    */
   static void maskLevels(MipmapTexture texture, int mask) {
      for(int level = 0; level < texture.levelCount; ++level) {
         int[] pixels = texture.levels[level];

         for(int index = pixels.length - 1; index >= 0; --index) {
            pixels[index] &= mask;
         }
      }

   }

   /**
    * Treats blue as height over a 3x3 window: dx is the left column sum minus the right, and dy
    * the top row sum minus the bottom. Each is divided by 6, offset by 127, clamped to 0 to 255
    * and written to red and green, while alpha and blue are kept. Left 60s and right 30s give dx =
    * 90/6 = 15, stored as 142.
    */
   static void computeNormals(MipmapTexture texture, int levels) {
      float scale = 0.16666667F;

      for(int level = 0; level < levels; ++level) {
         int width = texture.levelWidth(level);
         int height = texture.levelHeight(level);
         int[] pixels = texture.levels[level];

         for(int y = 0; y < height; ++y) {
            for(int x = 0; x < width; ++x) {
               if (x != 0 && y != 0 && x != width - 1 && y != height - 1) {
                  int dx = 0;
                  int dy = 0;
                  dx += (pixels[(y - 1) * width + x - 1] & 0xff) + (pixels[y * width + x - 1] & 0xff) + (pixels[(y + 1) * width + x - 1] & 0xff);
                  dy += (pixels[(y - 1) * width + x - 1] & 0xff) + (pixels[(y - 1) * width + x] & 0xff) + (pixels[(y - 1) * width + x + 1] & 0xff);
                  dx -= (pixels[(y - 1) * width + x + 1] & 0xff) + (pixels[y * width + x + 1] & 0xff) + (pixels[(y + 1) * width + x + 1] & 0xff);
                  dy -= (pixels[(y + 1) * width + x - 1] & 0xff) + (pixels[(y + 1) * width + x] & 0xff) + (pixels[(y + 1) * width + x + 1] & 0xff);
                  dx = (int)(dx * scale);
                  dy = (int)(dy * scale);
                  dx += 127;
                  dy += 127;
                  if (dx > 255) {
                     dx = 255;
                  } else if (dx < 0) {
                     dx = 0;
                  }

                  if (dy > 255) {
                     dy = 255;
                  } else if (dy < 0) {
                     dy = 0;
                  }

                  pixels[y * width + x] &= ~0xffff00;
                  pixels[y * width + x] |= (dx << 16) + (dy << 8);
               } else {
                  pixels[y * width + x] &= ~0xffff00;
                  // Border texels get 127 in both channels, the value a zero gradient maps to.
                  pixels[y * width + x] |= 0x7f7f00;
               }
            }
         }
      }

   }

   /**
    * Fills levels 1 up to levels-1 with 2x2 averages of red and green. Bits 24 to 27 get the floor
    * of log2 of the block's colour range scaled by intensity, which a second pass on every level
    * raises from neighbour contrast.
    */
   void generateMipmaps(MipmapTexture texture, int levels) {
      if (texture.levelCount < levels) {
         texture.ensureLevels(levels);
      }

      // One packed min/max range per base texel; each level merges the ranges of its blocks in
      // place.
      int[] ranges = blaze3d.GetScratch(texture.width3 * texture.height3, false);
      int[] pixels = texture.pixels;

      // per texel min/max range of both channels, seeded with the texel's own values
      for(int index = texture.width3 * texture.height3 - 1; index >= 0; --index) {
         int red = (pixels[index] & 0xff0000) >> 16;
         int green = (pixels[index] & 0xff00) >> 8;
         // Packed as redMin<<24 | redMax<<16 | greenMin<<8 | greenMax, so one texel starts with
         // equal minimum and maximum.
         ranges[index] = red << 24 | red << 16 | green << 8 | green;
         // Clears bits 24 to 30 of the base level and keeps the edge flag in bit 31.
         pixels[index] &= 0x80ffffff;
      }

      for(int level = 0; level < levels; ++level) {
         int[] current = texture.levels[level];
         int[] previous = null;
         int previousWidth = 0;
         int previousHeight = 0;
         if (level > 0) {
            previousWidth = texture.levelWidth(level - 1);
            previousHeight = texture.levelHeight(level - 1);
            previous = texture.levels[level - 1];
         }

         int width = texture.levelWidth(level);
         int height = texture.levelHeight(level);
         if (level > 0) {
            for(int y = 0; y < height; ++y) {
               int source = y * previousWidth << 1;
               int target = y * width;

               for(int x = 0; x < width; ++target) {
                  // base is the block's top-left base texel, and the four reads are the merged
                  // ranges left there by the previous level's sub-blocks. At level 3 the steps are
                  // 4 texels, so an 8x8 block merges four 4x4 blocks.
                  int base = (y << level) * texture.width3 + (x << level);
                  int stepX = 1 << level >> 1;
                  int stepY = stepX * texture.width3;
                  // A step that would leave the base texture is set to 0, so the edge sub-block's
                  // range is read again.
                  if ((x << level) + stepX >= texture.width3) {
                     stepX = 0;
                  }

                  if (base + stepY >= texture.height3 * texture.width3) {
                     stepY = 0;
                  }

                  int range00 = ranges[base];
                  int range10 = ranges[base + stepX];
                  int range01 = ranges[base + stepY];
                  int range11 = ranges[base + stepX + stepY];
                  int redMin = minOfFour(range00 >>> 8 & 0xff0000, range10 >>> 8 & 0xff0000, range01 >>> 8 & 0xff0000, range11 >>> 8 & 0xff0000) << 8;
                  int redMax = maxOfFour(range00 & 0xff0000, range10 & 0xff0000, range01 & 0xff0000, range11 & 0xff0000);
                  int greenMin = minOfFour(range00 & 0xff00, range10 & 0xff00, range01 & 0xff00, range11 & 0xff00);
                  int greenMax = maxOfFour(range00 & 0xff, range10 & 0xff, range01 & 0xff, range11 & 0xff);
                  ranges[base] = redMin | redMax | greenMin | greenMax;
                  // Example: red 40 to 100 and green 10 to 20 give a spread of 60, scaled by 255
                  // to 60*255 >> 8 = 59, and log2Table[59] is 5.
                  int spread = max((redMax >> 16) - (redMin >>> 24), greenMax - (greenMin >> 8)) * (int)this.intensity >> 8;
                  if (spread > 255) {
                     spread = 255;
                  }

                  int depthBits = log2Table[spread];
                  int topLeft = previous[source];
                  int bottomRight;
                  int bottomLeft;
                  int topRight;
                  // At a position equal to half the previous size, rounded down, the missing right
                  // or lower texels are replaced by the ones that exist.
                  if (x == previousWidth >> 1 && y == previousHeight >> 1) {
                     bottomRight = topLeft;
                     bottomLeft = topLeft;
                     topRight = topLeft;
                  } else if (x == previousWidth >> 1) {
                     bottomLeft = previous[source + previousWidth];
                     topRight = topLeft;
                     bottomRight = bottomLeft;
                  } else if (y == previousHeight >> 1) {
                     topRight = previous[source + 1];
                     bottomLeft = topLeft;
                     bottomRight = topRight;
                  } else {
                     topRight = previous[source + 1];
                     bottomLeft = previous[source + previousWidth];
                     bottomRight = previous[source + previousWidth + 1];
                  }

                  // Red and green are averaged with a shift by 2, blue becomes 0, and bits 24 and
                  // up hold depthBits.
                  current[target] = (topLeft & 0xff0000) + (topRight & 0xff0000) + (bottomLeft & 0xff0000) + (bottomRight & 0xff0000) >> 2 & 0xff0000 | (topLeft & 0xff00) + (topRight & 0xff00) + (bottomLeft & 0xff00) + (bottomRight & 0xff00) >> 2 & 0xff00 | depthBits << 24;
                  ++x;
                  source += 2;
               }
            }
         }

         // Runs on every level, level 0 included, comparing each texel with up to 8 neighbours
         // inside the level.
         for(int y = 0; y < height; ++y) {
            int index = y * width;

            for(int x = 0; x < width; ++index) {
               int pixel = current[index];
               int largest = 0;

               for(int dy = -1; dy <= 1; ++dy) {
                  int neighbourY = y + dy;
                  if (neighbourY >= 0 && neighbourY != height) {
                     int rowStart = neighbourY * width;

                     for(int dx = -1; dx <= 1; ++dx) {
                        if (dx != 0 || dy != 0) {
                           int neighbourX = x + dx;
                           if (neighbourX >= 0 && neighbourX != width) {
                              int other = current[rowStart + neighbourX];
                              int diffRed = (other & 0xff0000) - (pixel & 0xff0000) >> 16;
                              if (diffRed < 0) {
                                 diffRed = -diffRed;
                              }

                              int diffGreen = (other & 0xff00) - (pixel & 0xff00) >> 8;
                              if (diffGreen < 0) {
                                 diffGreen = -diffGreen;
                              }

                              int diff = diffRed > diffGreen ? diffRed : diffGreen;
                              largest = largest > diff ? largest : diff;
                           }
                        }
                     }
                  }
               }

               // Example: a neighbour whose red differs by 30 gives 30*255 >> 8 = 29, and
               // log2Table[29] is 4.
               int spread = largest * (int)this.intensity >> 8;
               if (spread > 255) {
                  spread = 255;
               }

               int depthBits = log2Table[spread];
               // Only raises the 4-bit value in bits 24 to 27; bits 28 to 31 are kept.
               if (depthBits > (pixel & 0xf000000) >> 24) {
                  current[index] = pixel & 0xf0ffffff | depthBits << 24;
               }

               ++x;
            }
         }
      }

   }

   /**
    * Called once per drawn triangle or sub-triangle, after drawSpan, with the face record's start.
    */
   abstract void drawBatch(int start, int[] indices, float[][] attributes, int instanceIndex);

   void releaseIndices() {
      this.texturePixels = null;
      this.envPixels = null;
   }

   /**
    * mipmaps becomes null, so setMaterial must run again before the next drawTriangles.
    */
   void release() {
      this.depthValues = null;
      this.colorBuffer = null;
      this.blockFlags = null;
      this.mipmaps = null;
      this.releaseIndices();
   }

   static {
      // With gridSize 8 this is 9*9+1 = 82 vertices.
      vertexCount = (gridSize + 1) * (gridSize + 1) + 1;
      log2Table = new int[256];
      // generateMipmaps reads log2Table, so it is filled here, before any texture is processed.
      // Each entry v ≥ 1 gets floor(log2 v): 1→0, 2→1, 3→1, 255→7, and entry 0 is forced to 0.
      int threshold = 1;
      int log = -1;

      for(int value = 0; value < 256; ++value) {
         if (value >= threshold) {
            ++log;
            threshold <<= 1;
         }

         log2Table[value] = log;
      }

      log2Table[0] = 0;
      // Four floats per vertex in the vertex buffer and six in each attribute buffer; attribute
      // writes use at most four per vertex.
      scratchVerts = new float[vertexCount << 2];
      edgeBufferA = new float[vertexCount * 6];
      edgeBufferB = new float[vertexCount * 6];
      edgeBufferC = new float[vertexCount * 6];
      edgeBuffers = new float[3][];
      // Makes the first drawTriangles call wire edgeBuffers and create the modes.
      needsSetup = true;
      cache = new Hashtable(30000, 0.5F);
      frameCounter = 0;
   }
}
