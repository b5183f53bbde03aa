/**
 * Keeps per-pixel linked lists of fragments, each with a depth and a coverage mask and sorted by
 * depth, and composites them into a color buffer. bind attaches the output arrays and sizes the
 * head table, and resetIfFull starts each frame. addFragment, called directly or through
 * addFragmentArgb, inserts fragments from a TriangleRasterizer. resolveLayers walks every list
 * from nearest to farthest, mixes opaque and translucent samples and blends the result over the
 * existing color. Nodes live in shared arrays numbered from baseIndex, so moving baseIndex drops
 * earlier frames' lists without clearing memory, and depthAt reads the nearest opaque depth of a
 * pixel.
 */
final class FragmentBuffer {

   int width;
   int height;
   /**
    * Per pixel, the global node number of the first node in its list; a value below baseIndex
    * means the pixel has no fragment this frame.
    */
   int[] pixelHeads;
   int[] colorBuffer;
   float[] baseDepths;
   static int viewWidth;
   static int viewHeight;
   /**
    * Node storage for the current frame. Node i has its depth at nodeDepths[i] and three ints at
    * nodeLinks[3i..3i+2]: the next node or -1, the coverage mask with weight << 16, and the ARGB
    * color. A larger depth is treated as nearer, and each list keeps larger depths first.
    */
   float[] nodeDepths;
   int[] nodeLinks;
   /**
    * Global number of node 0 in this frame. nextNode is the number the next fragment gets, so
    * nextNode - baseIndex is the count of nodes used.
    */
   int baseIndex;
   int nextNode;
   int nodeCapacity;
   /**
    * One bit per pixel, set by resolveLayers when it writes a pixel's color without blending over
    * the old one.
    */
   int[] coverageMask;
   static boolean enabled = true;
   static boolean fastPath = true;
   /**
    * Lookup tables filled once in the static block below and read by addFragment.
    */
   static int[] offsetTableLow;
   static int[] offsetTableHigh;
   static float[] invScaleTable;
   float epsilon;

   /**
    * Counters start at 1 so that freshly zeroed heads already read as empty.
    */
   FragmentBuffer() {
      this.baseIndex = 1;
      this.nextNode = 1;
      this.nodeCapacity = 0;
      this.epsilon = 1.4901161E-8F;
      viewWidth = 302;
      viewHeight = 250;
   }

   // Depth of the first opaque fragment in front of the base depth, or the base depth itself.
   public float depthAt(int pixel) {
      int head = this.pixelHeads[pixel];
      float baseDepth = this.baseDepths[pixel];
      // A head from an earlier frame means there are no fragments.
      if(head < this.baseIndex) {
         return baseDepth;
      } else {
         int node = head - this.baseIndex;

         while(node != -1) {
            float nodeDepth = this.nodeDepths[node];
            // The list is sorted, so once a node is behind the base depth all later nodes are too.
            if(nodeDepth < baseDepth) {
               return baseDepth;
            }

            // Only a full 255 alpha counts as opaque; translucent nodes are passed over.
            if(this.nodeLinks[node * 3 + 2] >>> 24 == 255) {
               return nodeDepth;
            }

            node = this.nodeLinks[node * 3];
         }

         return baseDepth;
      }
   }

   /**
    * Grows the capacity as 2n + 1 (0, 1, 3, 7, ...). The three copies per n together cover indices
    * 0 to 3*used - 1, which is the whole interleaved link range of the used nodes.
    */
   void growNodes() {
      int newCapacity = this.nodeCapacity * 2 + 1;
      float[] newDepths = new float[newCapacity];
      int[] newLinks = new int[newCapacity * 3];
      int used = this.nextNode - this.baseIndex;

      for(int n = 0; n < used; ++n) {
         newDepths[n] = this.nodeDepths[n];
         newLinks[n] = this.nodeLinks[n];
         newLinks[n + used] = this.nodeLinks[n + used];
         newLinks[n + used * 2] = this.nodeLinks[n + used * 2];
      }

      this.nodeCapacity = newCapacity;
      this.nodeDepths = newDepths;
      this.nodeLinks = newLinks;
   }

   void release() {
      this.colorBuffer = null;
      this.baseDepths = null;
      this.pixelHeads = null;
      this.nodeLinks = null;
      this.nodeDepths = null;
   }

   protected void finalize() {
   }

   // Starts a new frame; pixel heads below baseIndex count as empty, so the heads are only cleared
   // once the node counter gets large.
   public void resetIfFull() {
      if(!enabled) {
         return;
      }

      // Past 500000000 the heads are zeroed and numbering restarts at 1, which keeps node numbers
      // far from int overflow; the zero heads then read as empty.
      if(this.nextNode > 500000000) {
         Rasterizer.fillIntDoubling(this.pixelHeads, 0);
         this.nextNode = 1;
      }

      // Raising baseIndex to nextNode makes every existing head stale and restarts local node
      // indices at 0, so the node arrays are reused.
      this.baseIndex = this.nextNode;
   }

   /**
    * Attaches the frame's output arrays. The head table is reallocated only when the area grows,
    * and a new table holds zeros, which stay below baseIndex. Non-positive sizes only swap the
    * arrays.
    */
   void bind(int width, int height, int[] colorBuffer, float[] baseDepths, int[] coverageMask) {
      if(!enabled) {
         return;
      }
      this.coverageMask = coverageMask;
      this.colorBuffer = colorBuffer;
      this.baseDepths = baseDepths;
      if(width > 0 && height > 0) {
         if(this.width * this.height < width * height) {
            this.pixelHeads = new int[width * height];
         }

         this.width = width;
         this.height = height;
         this.resetIfFull();
      }
   }

   // Inserts a fragment into the pixel's list, which is kept sorted by descending depth.
   public final void addFragment(int pixel, float depth, int weight, int color, int mask, TriangleRasterizer rasterizer) {
      // With steep depth, the fragment depth is moved from the pixel center to the mean position
      // of its covered samples. The two tables give the summed offsets for each mask byte: x comes
      // from the upper 16 bits, and y is sign-extended from the lower 15 bits. Dividing by 1024 *
      // (weight >> 4) turns that sum into a mean in pixel units, so one covered sample with weight
      // 16 scales by 1/1024.
      if(rasterizer.steepDepth) {
         int packed = offsetTableLow[mask & 255] + offsetTableHigh[mask >>> 8];
         int dx = packed >> 16;
         int dy = packed << 17 >> 17;
         depth += (rasterizer.dzdx * dx + rasterizer.dzdy * dy) * invScaleTable[weight >> 4];
      }

      // Local index of the new node. When it reaches capacity the arrays grow first, so the writes
      // below stay in range.
      int newNode = this.nextNode - this.baseIndex;
      if(newNode == this.nodeCapacity) {
         this.growNodes();
      }

      this.nodeDepths[newNode] = depth;
      this.nodeLinks[newNode * 3] = -1;
      this.nodeLinks[newNode * 3 + 2] = color;
      this.nodeLinks[newNode * 3 + 1] = mask | weight << 16;
      // Heads below baseIndex give -1 or less here and are clamped to -1, so the pixel is treated
      // as empty.
      int current = this.pixelHeads[pixel] - this.baseIndex;
      if(current < -1) {
         current = -1;
      }

      // The new node becomes the head when it is nearer than the current head. Otherwise the walk
      // stops before the first node it is nearer than. Equal depths therefore keep their insertion
      // order, and the list stays sorted by descending depth.
      if(current == -1 || depth > this.nodeDepths[current]) {
         this.nodeLinks[newNode * 3] = current;
         this.pixelHeads[pixel] = this.nextNode;
      } else {
         int previous = current;
         current = this.nodeLinks[current * 3];

         while(current != -1 && !(depth > this.nodeDepths[current])) {
            previous = current;
            current = this.nodeLinks[current * 3];
         }

         int following = this.nodeLinks[previous * 3];
         this.nodeLinks[newNode * 3] = following;
         this.nodeLinks[previous * 3] = newNode;
      }

      ++this.nextNode;
   }

   /**
    * Packs the channels into one ARGB int. Each channel is expected in 0..255, because larger
    * values would spill into the neighbouring channel.
    */
   public final void addFragmentArgb(int pixel, float depth, int weight, int alpha, int red, int green, int blue, int mask, TriangleRasterizer rasterizer) {
      this.addFragment(pixel, depth, weight, alpha << 24 | red << 16 | green << 8 | blue, mask, rasterizer);
   }

   /**
    * Blends a color whose 7-bit alpha sits in bits 24-30 over a background, adding the color's
    * channels unscaled. Alpha 0 keeps the background and 127 keeps the color. Otherwise the 7 bits
    * are widened to 8 by doubling and copying the top bit in: 64 becomes 129, which leaves 126/256
    * of the background. Each channel sum is clamped, and the returned alpha byte is zero.
    */
   static final int blendColor(int background, int color) {
      int alphaBits = color & 0x7f000000;
      if(alphaBits == 0) {
         return background & 0xffffff;
      } else if(alphaBits == 0x7f000000) {
         return color & 0xffffff;
      } else {
         int alphaHigh = alphaBits >>> 23;
         int alphaLow = (color & 0x40000000) >> 30;
         int inverse = 255 - (alphaHigh + alphaLow);
         int blue = (color & 255) + (inverse * (background & 255) >> 8 & 255);
         int green = (color & 0xff00) + (inverse * (background & 0xff00) >> 8 & 0xff00);
         int red = (color & 0xff0000) + (inverse * (background & 0xff0000) >> 8 & 0xff0000);
         if(red > 0xff0000) {
            red = 0xff0000;
         }

         if(green > 0xff00) {
            green = 0xff00;
         }

         if(blue > 255) {
            blue = 255;
         }

         return red | green | blue;
      }
   }

   /**
    * Composites every pixel that has fragments this frame into colorBuffer, reading the base depth
    * from depthBuffer. Weights and channels are added up across fragments and clamped at 255.
    */
   public void resolveLayers(int[] colorBuffer, float[] depthBuffer) {
      int index = 0;

      for(int y = 0; y < this.height; ++y) {
         // index advances together with x, in row-major order over the whole buffer.
         for(int x = 0; x < this.width; ++index) {
            int head = this.pixelHeads[index];
            if(head >= this.baseIndex) {
               int opaqueRed = 0;
               int opaqueCoverage = 0;
               int opaqueMask = 0;
               int opaqueBlue = 0;
               int opaqueGreen = 0;
               int blendRed = 0;
               int blendAlpha = 0;
               int blendCoverage = 0;
               int blendMask = 0;
               int blendBlue = 0;
               int blendGreen = 0;
               int node = head - this.baseIndex;
               float baseDepth = depthBuffer[index];

               // Walks from the nearest node; a node behind the base depth ends the walk, since
               // every node after it is further back.
               while(node != -1) {
                  if(this.nodeDepths[node] < baseDepth) {
                     break;
                  }

                  int color = this.nodeLinks[node * 3 + 2];
                  int alpha = color >> 24 & 255;
                  int red = color >> 16 & 255;
                  int green = color >> 8 & 255;
                  int blue = color & 255;
                  int info = this.nodeLinks[node * 3 + 1];
                  int weight = info >> 16;
                  int mask = info & 0xffff;
                  int visible = mask;
                  if((opaqueMask & visible) != 0) {
                     // only the samples not yet covered by opaque fragments contribute
                     visible = ~opaqueMask & visible;
                     if(visible == 0) {
                        node = this.nodeLinks[node * 3];
                        continue;
                     }

                     // Color and weight are rescaled to the visible share in 14-bit fixed point,
                     // with scale = 16384 / weight. Example: weight 64 with 32 visible gives scale
                     // 256, and red * 32 * 256 >> 14 halves red.
                     int visibleWeight = TexturedPolygonRenderer.coverageCount(visible) << 4;
                     int scale = 16384 / weight;
                     red = red * visibleWeight * scale >> 14;
                     green = green * visibleWeight * scale >> 14;
                     blue = blue * visibleWeight * scale >> 14;
                     weight = visibleWeight;
                     mask = visible;
                  }

                  // Translucent fragment: samples already reached by earlier translucent fragments
                  // (overlap) are dimmed by what those fragments let through, while fresh samples
                  // are added at full strength.
                  if(alpha < 255) {
                     int overlap = blendMask & visible;
                     int fresh = ~blendMask & visible;
                     int overlapWeight = TexturedPolygonRenderer.coverageCount(overlap) << 4;
                     int freshWeight = TexturedPolygonRenderer.coverageCount(fresh) << 4;
                     int maskWeight = TexturedPolygonRenderer.coverageCount(mask) << 4;
                     // The fresh share below is taken from the whole fragment, before the overlap
                     // share replaces it.
                     int wholeWeight = weight;
                     int wholeRed = red;
                     int wholeGreen = green;
                     int wholeBlue = blue;
                     // When the fragment has both kinds of samples, its weight and color are first
                     // cut to the overlap share.
                     if(overlapWeight != 0) {
                        if(freshWeight != 0) {
                           int scale = 16384 / maskWeight;
                           weight = weight * overlapWeight * scale >> 14;
                           red = red * overlapWeight * scale >> 14;
                           green = green * overlapWeight * scale >> 14;
                           blue = blue * overlapWeight * scale >> 14;
                        }

                        // remaining is 256 minus the mean alpha per unit of coverage so far.
                        // Example: blendAlpha 64 over coverage 128 leaves 128, which halves this
                        // contribution.
                        if(blendCoverage != 0) {
                           int remaining = 256 - (blendAlpha << 8) / blendCoverage;
                           blendAlpha += remaining * alpha * weight >> 16;
                           blendRed += remaining * red >> 8;
                           blendGreen += remaining * green >> 8;
                           blendBlue += remaining * blue >> 8;
                        }
                     }

                     // Without overlap the whole fragment is added. Otherwise only the fresh share
                     // is added, taken from the saved whole values and scaled by freshWeight /
                     // maskWeight.
                     if(freshWeight != 0) {
                        if(overlap == 0) {
                           blendCoverage += weight;
                           blendAlpha += alpha * weight >> 8;
                           blendRed += red;
                           blendGreen += green;
                           blendBlue += blue;
                        } else {
                           blendCoverage += freshWeight;
                           int scale = 16384 / maskWeight;
                           blendAlpha += (alpha * wholeWeight * freshWeight >> 8) * scale >> 14;
                           blendRed += wholeRed * freshWeight * scale >> 14;
                           blendGreen += wholeGreen * freshWeight * scale >> 14;
                           blendBlue += wholeBlue * freshWeight * scale >> 14;
                        }
                     }

                     blendMask |= visible;
                  } else {
                     // Opaque fragment: its mask removes the shared samples from every node
                     // further back.
                     opaqueCoverage += weight;
                     opaqueRed += red;
                     opaqueGreen += green;
                     opaqueBlue += blue;
                     opaqueMask |= visible;
                  }

                  node = this.nodeLinks[node * 3];
               }

               int totalAlpha = opaqueCoverage + blendAlpha;
               int totalRed = opaqueRed + blendRed;
               int totalGreen = opaqueGreen + blendGreen;
               int totalBlue = opaqueBlue + blendBlue;
               // Translucent samples that share a sample with opaque ones must lie in front of
               // them, because later nodes lose their opaque-covered samples. The opaque color
               // there is therefore cut by the translucent alpha: hidden is the shared weight
               // times the mean blend alpha, removed from the opaque channels in proportion to
               // opaqueCoverage.
               int sharedWeight = TexturedPolygonRenderer.coverageCount(opaqueMask & blendMask) << 4;
               if(sharedWeight > 0) {
                  int hidden = sharedWeight * blendAlpha / blendCoverage;
                  totalAlpha -= hidden;
                  int scale = 16384 / opaqueCoverage;
                  totalRed -= opaqueRed * hidden * scale >> 14;
                  totalGreen -= opaqueGreen * hidden * scale >> 14;
                  totalBlue -= opaqueBlue * hidden * scale >> 14;
               }

               // Clamps each sum to one byte.
               if(totalRed > 255) {
                  totalRed = 255;
               }

               if(totalGreen > 255) {
                  totalGreen = 255;
               }

               if(totalBlue > 255) {
                  totalBlue = 255;
               }

               if(totalAlpha >= 255) {
                  totalAlpha = 255;
               }

               // A partly transparent result over a nonzero base depth keeps (256 - alpha)/256 of
               // the old color, and the stored 7-bit alpha combines half of this layer's alpha
               // with the old one. Example: totalAlpha 128 and old red 200 give totalRed + 100.
               if(baseDepth != 0.0F && totalAlpha < 255) {
                  int previous = colorBuffer[index];
                  int previousRed = previous >> 16 & 255;
                  int previousGreen = previous >> 8 & 255;
                  int previousBlue = previous & 255;
                  int previousAlpha = previous >>> 24 & 127;
                  int remaining = 256 - totalAlpha;
                  int outRed = totalRed + (remaining * previousRed >> 8);
                  int outGreen = totalGreen + (remaining * previousGreen >> 8);
                  int outBlue = totalBlue + (remaining * previousBlue >> 8);
                  int halfAlpha = totalAlpha >> 1;
                  int outAlpha = halfAlpha + ((127 - halfAlpha) * previousAlpha >> 7);
                  if(outRed > 255) {
                     outRed = 255;
                  }

                  if(outGreen > 255) {
                     outGreen = 255;
                  }

                  if(outBlue > 255) {
                     outBlue = 255;
                  }

                  colorBuffer[index] = outRed << 16 | outGreen << 8 | outBlue | outAlpha << 24;
               } else {
                  // Otherwise the color replaces the old one, with alpha halved into the 7-bit
                  // field that blendColor reads. The pixel's bit in coverageMask (word index >> 5,
                  // bit index & 31) is set.
                  colorBuffer[index] = (totalAlpha >> 1) << 24 | totalRed << 16 | totalGreen << 8 | totalBlue;
                  this.coverageMask[index >> 5] |= 1 << (index & 31);
               }
            }

            ++x;
         }
      }

   }

   static {
      // invScaleTable has 17 entries so that weight >> 4 can index 0 to 16; entry 0 stays 0.
      offsetTableLow = new int[256];
      offsetTableHigh = new int[256];
      invScaleTable = new float[17];

      // Sums of the rotated sub-pixel sample offsets selected by each 8-bit coverage mask, packed as
      // x in the upper 16 bits and y in the lower 15 bits; the second table covers mask bits 8-15.
      for(int mask = 0; mask <= 255; ++mask) {
         int low = 0;
         int high = 0;

         for(int bit = 0; bit <= 7; ++bit) {
            if((mask & 1 << bit) != 0) {
               // Bits 0-7 form a 4 by 2 grid (column bit & 3, row bit >> 2), and the high table
               // places bits 8-15 in rows 2-3. Together the 16 mask bits cover a 4 by 4 grid
               // centered on the pixel, from -0.375 to 0.375.
               float sx = ((bit & 3) - 1.5F) / 4.0F;
               float sy = ((bit >> 2) - 1.5F) / 4.0F;
               // Offsets are scaled by 1024. Clearing bit 15 after each addition drops any carry
               // out of the 15-bit y field, so it never reaches x, and readers sign-extend y from
               // 15 bits.
               low = low + ((int)((sx * 0.97F - sy * 0.242F) * 1024.0F) << 16 | (int)((sy * 0.97F + sx * 0.242F) * 1024.0F) & 0x7fff) & ~0x8000;
               float hx = ((bit & 3) - 1.5F) / 4.0F;
               float hy = ((2 + (bit >> 2)) - 1.5F) / 4.0F;
               high = high + ((int)((hx * 0.97F - hy * 0.242F) * 1024.0F) << 16 | (int)((hy * 0.97F + hx * 0.242F) * 1024.0F) & 0x7fff) & ~0x8000;
            }
         }

         offsetTableLow[mask] = low;
         offsetTableHigh[mask] = high;
      }

      // invScaleTable[n] = 1/(1024 n) turns a sum of n scaled offsets into their mean in pixel
      // units.
      for(int n = 1; n <= 16; ++n) {
         invScaleTable[n] = 1.0F / (1024.0F * n);
      }
   }
}
