/*
 * Reads 2D coordinates for a named triangle set and expands them into six floats per triangle.
 * readName decodes the set name, quantized base points and a list of overrides that each name one
 * triangle corner. applyData then finds the matching TriangleStripper among the document's parts
 * and links itself as that part's uvSet. It fills super.uvs from the base points in the order
 * vertices are first used, then applies the overrides. readName must run before applyData and
 * before reset, since both use the arrays and map it allocates, and reset discards them.
 */
import java.util.Hashtable;
import java.util.Vector;

public class FrameShape extends NamedMeshPart {
   int triangleCount;
   String triangleSetName;
   int pointCount;
   int coordCount;
   /**
    * basePoints and offsets hold x/y pairs already scaled to 0..1; indices holds, for each
    * override, a triangle row and a corner column from 0 to 2.
    */
   float[][] basePoints;
   float[][] offsets;
   int[][] indices;
   /**
    * Maps a vertex index to its position in basePoints; applyData fills it as vertices are first
    * seen.
    */
   Hashtable indexMap = null;
   Vector extraPoints = null;

   FrameShape() {
   }

   void readName(BitStreamReader reader) {
      boolean strictMode = Renderer.strictMode;
      super.readName(reader);
      reader.resetBits();
      this.triangleSetName = reader.readString();
      int scaleBits = reader.readU8();
      this.pointCount = reader.readBits(31);
      this.coordCount = reader.readBits(31);
      this.basePoints = new float[this.pointCount][2];
      this.offsets = new float[this.coordCount][2];
      this.indices = new int[this.coordCount][2];
      this.indexMap = new Hashtable(this.pointCount, 1.0F);
      this.extraPoints = new Vector();
      // Every value is scaleBits wide and is divided by 2^scaleBits - 1, so the full raw range
      // maps onto 0..1; with scaleBits 8 the divisor is 255 and a raw 128 becomes about 0.502. A
      // scaleBits of 0 makes the divisor 0, and float division then gives NaN or infinity.
      float scale = (float)Math.pow(2.0D, scaleBits) - 1.0F;
      int pointIndex = 0;
      int pointFlag = strictMode ? 0 : 1;

      while(true) {
         if(pointFlag != 0) {
            // The first pass reads pointCount x/y pairs into basePoints.
            if(pointIndex < this.pointCount) {
               pointFlag = 0;
               continue;
            }

            int coordIndex = 0;
            if(!strictMode) {
               boolean coordFlag;
               if(strictMode) {
                  coordFlag = false;
               } else {
                  coordFlag = true;
               }

               while(true) {
                  if(coordFlag) {
                     if(coordIndex < this.coordCount) {
                        coordFlag = false;
                        continue;
                     }
                  } else {
                     // Each override is four fields of scaleBits each: row, column, then the x and
                     // y offsets, scaled like the base points.
                     this.indices[coordIndex][0] = reader.readBits(scaleBits);
                     this.indices[coordIndex][1] = reader.readBits(scaleBits);
                     this.offsets[coordIndex][0] = (float)reader.readBits(scaleBits) / scale;
                     this.offsets[coordIndex][1] = (float)reader.readBits(scaleBits) / scale;
                     ++coordIndex;
                     coordFlag = true;
                     continue;
                  }

                  return;
               }
            }
         } else {
            this.basePoints[pointIndex][0] = (float)reader.readBits(scaleBits) / scale;
            this.basePoints[pointIndex][1] = (float)reader.readBits(scaleBits) / scale;
         }

         ++pointIndex;
         pointFlag = 1;
      }
   }

   // Finds the triangle set named by triangleSetName and fills the per-triangle coordinates from the shared points.
   void applyData(Document doc) {
      boolean strictMode = Renderer.strictMode;
      int partIndex = 0;
      boolean partFlag = !strictMode;

      while(true) {
         if(!partFlag) {
            // Only the first part whose name matches is used, and the cast throws
            // ClassCastException if that part is not a TriangleStripper. If no part matches, uvs
            // keeps whatever it held before.
            if(doc.parts[partIndex].name.equals(this.triangleSetName)) {
               TriangleStripper strip = (TriangleStripper)doc.parts[partIndex];
               strip.uvSet = this;
               this.triangleCount = strip.triangleCount;
               int nextIndex = 0;
               // Row layout per triangle: columns 0-2 hold the x values of vertices A, B and C,
               // and columns 3-5 hold their y values.
               super.uvs = new float[this.triangleCount][6];
               int stripIndex = 0;
               boolean stripFlag = !strictMode;

               while(true) {
                  if(stripFlag) {
                     if(stripIndex >= this.triangleCount) {
                        break;
                     }

                     stripFlag = false;
                     continue;
                  }

                  Triangle tri = strip.triangles[stripIndex];
                  Integer key = new Integer(tri.vertexA.index);
                  Integer found = (Integer)this.indexMap.get(key);
                  Integer newIndex;
                  // A vertex index seen for the first time takes the next unused base point, so
                  // points match vertices in order of first use. For triangles (5,7,9) and
                  // (7,9,11), vertices 5, 7, 9 and 11 get points 0, 1, 2 and 3, and the second
                  // triangle reuses points 1 and 2. Once the points run out, the corner stays 0
                  // but the index is still recorded.
                  if(found == null) {
                     if(nextIndex < this.basePoints.length) {
                        super.uvs[stripIndex][0] = this.basePoints[nextIndex][0];
                        super.uvs[stripIndex][3] = this.basePoints[nextIndex][1];
                     }
                     newIndex = new Integer(nextIndex);
                     this.indexMap.put(key, newIndex);
                     ++nextIndex;
                     if(strictMode) {
                        super.uvs[stripIndex][0] = this.basePoints[found.intValue()][0];
                        super.uvs[stripIndex][3] = this.basePoints[found.intValue()][1];
                     }
                  } else {
                     super.uvs[stripIndex][0] = this.basePoints[found.intValue()][0];
                     super.uvs[stripIndex][3] = this.basePoints[found.intValue()][1];
                  }

                  // Same lookup for vertex B, writing columns 1 and 4.
                  key = new Integer(tri.vertexB.index);
                  found = (Integer)this.indexMap.get(key);
                  if(found == null) {
                     if(nextIndex < this.basePoints.length) {
                        super.uvs[stripIndex][1] = this.basePoints[nextIndex][0];
                        super.uvs[stripIndex][4] = this.basePoints[nextIndex][1];
                     }
                     newIndex = new Integer(nextIndex);
                     this.indexMap.put(key, newIndex);
                     ++nextIndex;
                     if(strictMode) {
                        super.uvs[stripIndex][1] = this.basePoints[found.intValue()][0];
                        super.uvs[stripIndex][4] = this.basePoints[found.intValue()][1];
                     }
                  } else {
                     super.uvs[stripIndex][1] = this.basePoints[found.intValue()][0];
                     super.uvs[stripIndex][4] = this.basePoints[found.intValue()][1];
                  }

                  // Same lookup for vertex C, writing columns 2 and 5.
                  key = new Integer(tri.vertexC.index);
                  found = (Integer)this.indexMap.get(key);
                  if(found == null) {
                     if(nextIndex < this.basePoints.length) {
                        super.uvs[stripIndex][2] = this.basePoints[nextIndex][0];
                        super.uvs[stripIndex][5] = this.basePoints[nextIndex][1];
                     }
                     newIndex = new Integer(nextIndex);
                     this.indexMap.put(key, newIndex);
                     ++nextIndex;
                     if(strictMode) {
                        super.uvs[stripIndex][2] = this.basePoints[found.intValue()][0];
                        super.uvs[stripIndex][5] = this.basePoints[found.intValue()][1];
                     }
                  } else {
                     super.uvs[stripIndex][2] = this.basePoints[found.intValue()][0];
                     super.uvs[stripIndex][5] = this.basePoints[found.intValue()][1];
                  }

                  ++stripIndex;
                  stripFlag = true;
               }

               // Stops scanning parts after the first match.
               break;
            }

            ++partIndex;
            partFlag = true;
            continue;
         }

         if(partIndex >= doc.parts.length) {
            break;
         }

         partFlag = false;
      }

      // Overrides run after all base points, so they win for the exact triangle corner they name.
      // Entries are skipped when uvs is null or when their row or column is out of range.
      int coordIndex = 0;
      boolean coordFlag = !strictMode;

      while(true) {
         if(!coordFlag) {
            int row = this.indices[coordIndex][0];
            int column = this.indices[coordIndex][1];
            if(super.uvs != null && row >= 0 && row < super.uvs.length && column >= 0 && column < 3) {
               super.uvs[row][column] = this.offsets[coordIndex][0];
               super.uvs[row][column + 3] = this.offsets[coordIndex][1];
            }
            ++coordIndex;
            coordFlag = true;
            continue;
         }

         if(coordIndex >= this.coordCount) {
            return;
         }

         coordFlag = false;
      }
   }

   void reset() {
      super.reset();
      super.uvs = null;
      this.basePoints = null;
      this.offsets = null;
      this.indices = null;
      // indexMap is cleared and dropped, so readName must run again before the next applyData or
      // reset.
      this.indexMap.clear();
      this.indexMap = null;
   }
}
