/*
 * Builds renderable mesh data for a named model and keeps it bound to per-part renderers. The
 * model is looked up by path in the script context on the first updateStamp call. buildMesh then
 * fills a vertex buffer and a triangle buffer, classifies every model edge, attaches each named
 * part to its renderer, and averages face normals into per-group normals. Part names and renderers
 * are kept in parallel vectors by setSource, and buildMesh turns them into arrays that share one
 * index per part. Later rebinding, unbinding, stamp queries and clear all walk those arrays by
 * that shared index.
 */
import java.util.Enumeration;
import java.util.Vector;

public class MeshBuilder extends ScriptObject {
   /**
    * Name resolved through the script context in updateStamp; when null, no lookup or build ever
    * happens.
    */
   String path;
   /**
    * Set only in updateStamp when the named node has type 13; while null, setSource only records
    * bindings.
    */
   Document model;
   BoundedVertexList vertexBuffer;
   TriangleBatch triangleBuffer;
   int vertexCount;
   /**
    * One entry per model triangle, created lazily by accumulateFaceNormals and indexed by the
    * triangle's face index.
    */
   EventList[] normals;
   /**
    * Three floats per model vertex; writeNormals fills it group by group starting at each part's
    * normalBase.
    */
   float[] normalData;
   /**
    * Parallel to sources: entry i names the part whose renderer is sources entry i. Names are
    * stored without the "triangleSet" suffix.
    */
   Vector sourceNames;
   Vector sources;
   /**
    * Taken from sourceNames when the mesh is built, so parts recorded later are not counted by any
    * of the loops that use it.
    */
   int sourceCount;
   TriangleStripper[] primitives;
   Renderer2[] bindings;
   /**
    * buildMesh gives it one slot per source, each left null.
    */
   float[][][] samples;
   /**
    * One record per model edge, holding its two vertex indices, the face and set on each side, and
    * the kind chosen in buildMesh.
    */
   StripEdgeRecord[] edgeRecords;
   int edgeCount;
   /**
    * Highest texture stamp seen so far; reset to the frame count when the lookup is attempted and
    * raised by updateStamp.
    */
   int latestStamp;
   /**
    * Shared prototype returned by getClassPrototype; created with the no-argument constructor, so
    * it has no path.
    */
   static MeshBuilder INSTANCE = new MeshBuilder();

   ScriptObject getClassPrototype() {
      return INSTANCE;
   }

   /**
    * Folds a corner position from 0..5 back into 0..2, for example 4 becomes 1; values of 6 or
    * more are not fully folded.
    */
   static final int wrapIndex(int index) {
      return index < 3 ? index : index - 3;
   }

   /**
    * Both constructors set kind to 14 and start with empty, aligned name and renderer vectors.
    */
   public MeshBuilder(String path) {
      this.sourceNames = new Vector();
      this.sources = new Vector();
      this.kind = 14;
      this.path = path;
   }

   public MeshBuilder() {
      this.sourceNames = new Vector();
      this.sources = new Vector();
      this.kind = 14;
   }

   /**
    * On the first call with an unresolved path, the model is looked up by name and built. A node
    * is accepted only when its flags equal 13. The stored stamp is then raised to the latest
    * texture stamp reported by any attached source, and that stamp is returned.
    */
   int updateStamp() {
      boolean strict = Renderer.strictMode;
      // The lookup is tried only while no model is loaded; once a model is set, later calls go
      // straight to the stamp scan.
      if (this.path != null && this.model == null) {
         Node node = this.context.getByName(this.path);
         if (node != null && node.type == 13) {
            this.model = (Document)node;
            this.buildMesh();
         }

         // The stamp is reset only on a call that attempts the lookup, whether or not a node was
         // found.
         this.latestStamp = blaze3d.frameCount;
      }

      // Each source reports its stamp through refreshTextures, and latestStamp keeps the largest.
      // Example: after a reset to 10, reports of 12, 8 and 15 leave 12, then 12, then 15, and 15
      // is returned.
      Enumeration elements = this.sources.elements();
      int checkNext;
      if (strict) {
         checkNext = 0;
      } else {
         checkNext = 1;
      }

      while(true) {
         if (checkNext != 0) {
            if (!elements.hasMoreElements()) {
               return this.latestStamp;
            }

            checkNext = 0;
            continue;
         }

         Object source = elements.nextElement();

         while(true) {
            int value = ((Renderer2)source).refreshTextures();
            if (value <= this.latestStamp) {
               checkNext = 1;
               break;
            }

            source = this;
            if (!strict) {
               ((MeshBuilder)source).latestStamp = value;
               checkNext = 1;
               break;
            }
         }
      }
   }

   /**
    * Reads the model's width as its vertex total and its height as its triangle total, and fills
    * the buffers in order: vertices, then triangles, then edge records, then part bindings, then
    * normals. Each later stage reads what an earlier stage wrote.
    */
   void buildMesh() {
      boolean strict = Renderer.strictMode;
      int width = this.model.width;
      int height = this.model.height;
      // Must run first because the vertex and triangle loops below write into the buffers it
      // creates.
      this.initBuffers(width, height);
      // Nine slots cover every pairing of a corner of one triangle with a corner of the other, so
      // the match count below can never overflow.
      int[] sharedLeft = new int[9];
      int[] sharedRight = new int[9];
      Vertex[] vertices = this.model.vertices;
      int[][] indices = this.model.indices;
      int vertex = 0;
      int vertexLoop;
      if (strict) {
         vertexLoop = 0;
      } else {
         vertexLoop = 1;
      }

      while(true) {
         if (vertexLoop != 0) {
            // Copies each model vertex position into the vertex buffer in model order, so buffer
            // order matches vertex indices.
            if (vertex < width) {
               vertexLoop = 0;
               continue;
            }

            int triangle = 0;
            if (!strict) {
               int triangleLoop;
               if (strict) {
                  triangleLoop = 0;
               } else {
                  triangleLoop = 1;
               }

               while(true) {
                  int cursor;
                  if (triangleLoop != 0) {
                     if (triangle < height) {
                        triangleLoop = 0;
                        continue;
                     }

                     // The edge pass starts only after every triangle is in the triangle buffer.
                     this.edgeCount = this.model.edgeTotal;
                     this.edgeRecords = new StripEdgeRecord[this.edgeCount];
                     cursor = 0;
                     if (!strict) {
                        int edgeLoop;
                        if (strict) {
                           edgeLoop = 0;
                        } else {
                           edgeLoop = 1;
                        }

                        while(true) {
                           MeshBuilder self;
                           if (edgeLoop != 0) {
                              if (cursor < this.edgeCount) {
                                 edgeLoop = 0;
                                 continue;
                              }

                              // Per-vertex normal storage and the per-face normal table are sized
                              // here, before computeNormals fills them.
                              this.vertexCount = this.model.vertexTotal;
                              this.normalData = new float[3 * this.vertexCount];
                              this.normals = new EventList[height];
                              // Fixes the part count for this build; primitives, bindings and
                              // samples are all sized from it.
                              this.sourceCount = this.sourceNames.size();
                              this.primitives = new TriangleStripper[this.sourceCount];
                              this.bindings = new Renderer2[this.sourceCount];
                              self = this;
                              if (!strict) {
                                 self.samples = new float[this.sourceCount][][];
                                 int source = 0;
                                 int sourceLoop;
                                 if (strict) {
                                    sourceLoop = 0;
                                 } else {
                                    sourceLoop = 1;
                                 }

                                 while(true) {
                                    MeshBuilder owner;
                                    if (sourceLoop != 0) {
                                       if (source < this.sourceCount) {
                                          sourceLoop = 0;
                                          continue;
                                       }

                                       owner = this;
                                       if (!strict) {
                                          // Normals come last, after every part is bound and its
                                          // offsets are written.
                                          owner.computeNormals();
                                          return;
                                       }
                                    } else {
                                       owner = this;
                                    }

                                    // The sourceNames, sources, primitives and bindings vectors share
                                    // one index per source. Every other method relies on that
                                    // alignment.
                                    TriangleStripper strip = owner.model.findStrip((String)this.sourceNames.elementAt(source));
                                    // findStrip looks the part up by the recorded name; the
                                    // renderer is told about this mesh before the group offsets
                                    // and UVs are written.
                                    this.primitives[source] = strip;
                                    this.bindings[source] = (Renderer2)this.sources.elementAt(source);
                                    this.bindings[source].addBuffer(this, source);
                                    this.triangleBuffer.writeGroupOffsets(strip);
                                    // UVs are written only for triangle sets that have a UV set.
                                    if (strip.uvSet != null) {
                                       this.triangleBuffer.writeUvs(strip);
                                    }

                                    ++source;
                                    sourceLoop = 1;
                                 }
                              }
                           } else {
                              self = this;
                           }

                           // Triangle 0 of the edge is read before classification, so every edge
                           // must list at least one triangle.
                           Edge edge = self.model.edges[cursor];
                           this.edgeRecords[cursor] = new StripEdgeRecord(this);
                           this.edgeRecords[cursor].vertexA = edge.start.index;
                           this.edgeRecords[cursor].vertexB = edge.end.index;
                           this.edgeRecords[cursor].faceA = ((Triangle)edge.items.elementAt(0)).index;
                           this.edgeRecords[cursor].setA = ((Triangle)edge.items.elementAt(0)).triangleSet;
                           // An edge shared by more than two triangles keeps kind 3, because the
                           // two-triangle branch below is skipped.
                           if (edge.items.size() > 2) {
                              this.edgeRecords[cursor].kind = 3;
                           }

                           // An edge between two triangles is marked 2 when the faces meet at a crease or
                           // their texture coordinates differ along it, otherwise 1; a border edge gets 0.
                           classify: {
                              if (edge.items.size() == 2) {
                                 this.edgeRecords[cursor].faceB = ((Triangle)edge.items.elementAt(1)).index;
                                 this.edgeRecords[cursor].setB = ((Triangle)edge.items.elementAt(1)).triangleSet;
                                 Triangle left = (Triangle)edge.items.elementAt(0);
                                 Triangle right = (Triangle)edge.items.elementAt(1);
                                 // Each triangle's face normal is the cross product (B - A) x (C -
                                 // A), left unnormalized.
                                 float leftX = (left.vertexB.y - left.vertexA.y) * (left.vertexC.z - left.vertexA.z) - (left.vertexC.y - left.vertexA.y) * (left.vertexB.z - left.vertexA.z);
                                 float leftY = (left.vertexB.z - left.vertexA.z) * (left.vertexC.x - left.vertexA.x) - (left.vertexC.z - left.vertexA.z) * (left.vertexB.x - left.vertexA.x);
                                 float leftZ = (left.vertexB.x - left.vertexA.x) * (left.vertexC.y - left.vertexA.y) - (left.vertexC.x - left.vertexA.x) * (left.vertexB.y - left.vertexA.y);
                                 float rightX = (right.vertexB.y - right.vertexA.y) * (right.vertexC.z - right.vertexA.z)
                                    - (right.vertexC.y - right.vertexA.y) * (right.vertexB.z - right.vertexA.z);
                                 float rightY = (right.vertexB.z - right.vertexA.z) * (right.vertexC.x - right.vertexA.x)
                                    - (right.vertexC.z - right.vertexA.z) * (right.vertexB.x - right.vertexA.x);
                                 float rightZ = (right.vertexB.x - right.vertexA.x) * (right.vertexC.y - right.vertexA.y)
                                    - (right.vertexC.x - right.vertexA.x) * (right.vertexB.y - right.vertexA.y);
                                 // Dividing by the product of both lengths gives the cosine of the
                                 // angle between the two face normals.
                                 float cosine = (leftX * rightX + leftY * rightY + leftZ * rightZ) / (float)Math.sqrt((leftX * leftX + leftY * leftY
                                    + leftZ * leftZ) * (rightX * rightX + rightY * rightY + rightZ * rightZ));
                                 int creased = 0;
                                 // A cosine below 0.996 marks the faces as bent; parallel faces
                                 // give 1 and are not creased.
                                 if (cosine < 0.996) {
                                    creased = 1;
                                 }

                                 // Triangles from different sets always give kind 2. A bend gives
                                 // kind 2 only when the edge is marked visited.
                                 if (left.triangleSet != right.triangleSet || edge.visited && creased != 0) {
                                    this.edgeRecords[cursor].kind = 2;
                                    if (!strict) {
                                       break classify;
                                    }
                                 }

                                 // Records, in a fixed order, each pair of corners (left corner,
                                 // right corner) that refer to the same vertex index.
                                 int shared = 0;
                                 if (left.vertexA.index == right.vertexA.index) {
                                    sharedLeft[shared] = 0;
                                    sharedRight[shared++] = 0;
                                 }

                                 if (left.vertexA.index == right.vertexB.index) {
                                    sharedLeft[shared] = 0;
                                    sharedRight[shared++] = 1;
                                 }

                                 if (left.vertexA.index == right.vertexC.index) {
                                    sharedLeft[shared] = 0;
                                    sharedRight[shared++] = 2;
                                 }

                                 if (left.vertexB.index == right.vertexA.index) {
                                    sharedLeft[shared] = 1;
                                    sharedRight[shared++] = 0;
                                 }

                                 if (left.vertexB.index == right.vertexB.index) {
                                    sharedLeft[shared] = 1;
                                    sharedRight[shared++] = 1;
                                 }

                                 if (left.vertexB.index == right.vertexC.index) {
                                    sharedLeft[shared] = 1;
                                    sharedRight[shared++] = 2;
                                 }

                                 if (left.vertexC.index == right.vertexA.index) {
                                    sharedLeft[shared] = 2;
                                    sharedRight[shared++] = 0;
                                 }

                                 if (left.vertexC.index == right.vertexB.index) {
                                    sharedLeft[shared] = 2;
                                    sharedRight[shared++] = 1;
                                 }

                                 if (left.vertexC.index == right.vertexC.index) {
                                    sharedLeft[shared] = 2;
                                    sharedRight[shared++] = 2;
                                 }

                                 // Only an edge whose triangles share exactly two vertices goes on
                                 // to the texture test or to kind 1.
                                 if (shared != 2) {
                                    break classify;
                                 }

                                 int leftFirst = sharedLeft[0];
                                 int rightFirst = sharedRight[0];
                                 int leftSecond = sharedLeft[1];
                                 int rightSecond = sharedRight[1];
                                 // The texture comparison runs only when both triangles belong to
                                 // a part with UVs. Otherwise a two-match edge ends as 1.
                                 if (left.triangleSet.uvSet != null && right.triangleSet.uvSet != null) {
                                    NamedMeshPart leftPart = left.triangleSet.uvSet;
                                    NamedMeshPart rightPart = right.triangleSet.uvSet;
                                    // Converts the global triangle index into the row used in the
                                    // part's UV table.
                                    int leftLocal = left.triangleSet.lookupIndex(left.index);
                                    int rightLocal = right.triangleSet.lookupIndex(right.index);
                                    float[] leftUvs = leftPart.uvs[leftLocal];
                                    float[] rightUvs = rightPart.uvs[rightLocal];
                                    if (leftUvs != null && rightUvs != null) {
                                       // Each uvs row holds the three U values followed by the
                                       // three V values, so adding 3 reaches the V of the same
                                       // corner.
                                       float firstU = leftUvs[leftFirst] - rightUvs[rightFirst];
                                       float firstV = leftUvs[leftFirst + 3] - rightUvs[rightFirst + 3];
                                       float secondU = leftUvs[leftSecond] - rightUvs[rightSecond];
                                       float secondV = leftUvs[leftSecond + 3] - rightUvs[rightSecond + 3];
                                       if (firstU < 0.0F) {
                                          firstU = -firstU;
                                       }

                                       if (firstV < 0.0F) {
                                          firstV = -firstV;
                                       }

                                       if (secondU < 0.0F) {
                                          secondU = -secondU;
                                       }

                                       if (secondV < 0.0F) {
                                          secondV = -secondV;
                                       }

                                       // Each shared corner's U and V may differ by at most 0.2.
                                       // For example, U values of 0.5 and 0.75 differ by 0.25, so
                                       // the edge becomes kind 2.
                                       float tolerance = 0.2F;
                                       if (firstU > tolerance || firstV > tolerance || secondU > tolerance || secondV > tolerance) {
                                          this.edgeRecords[cursor].kind = 2;
                                          if (!strict) {
                                             break classify;
                                          }
                                       }
                                    }
                                 }

                                 this.edgeRecords[cursor].kind = 1;
                              }

                              // A border edge with a single triangle gets kind 0.
                              if (edge.items.size() == 1) {
                                 this.edgeRecords[cursor].kind = 0;
                              }
                           }

                           ++cursor;
                           edgeLoop = 1;
                        }
                     }
                  } else {
                     // Each triangle is written starting from its firstCorner.
                     cursor = this.model.triangles[triangle].firstCorner;
                  }

                  // The corner order is rotated, not reordered. For example, firstCorner 2 gives
                  // corners 2, 0, 1, so the winding is kept.
                  int first = cursor;
                  int second = wrapIndex(cursor + 1);
                  int third = wrapIndex(cursor + 2);
                  this.triangleBuffer.addVertex(indices[triangle][first], indices[triangle][second], indices[triangle][third]);
                  ++triangle;
                  triangleLoop = 1;
               }
            }
         } else {
            // Vertex coordinates are copied as x, y, z.
            this.vertexBuffer.addVertex(vertices[vertex].x, vertices[vertex].y, vertices[vertex].z);
         }

         ++vertex;
         vertexLoop = 1;
      }
   }

   /**
    * Replaces both buffers and publishes them to scripts under the property names "vertices" and
    * "triangles". A later call swaps what scripts see.
    */
   void initBuffers(int vertexTotal, int triangleTotal) {
      this.vertexBuffer = new BoundedVertexList(vertexTotal);
      ScriptObject key = new StringValue("vertices");
      this.assignProperty(key, this.vertexBuffer);
      this.triangleBuffer = new TriangleBatch(triangleTotal);
      key = new StringValue("triangles");
      this.assignProperty(key, this.triangleBuffer);
   }

   /**
    * Re-attaches this mesh to every bound renderer at its part index. It requires buildMesh to
    * have filled bindings and sourceCount.
    */
   void bindAll() {
      int index = 0;
      int checkNext;
      if (Renderer.strictMode) {
         checkNext = 0;
      } else {
         checkNext = 1;
      }

      while(true) {
         if (checkNext != 0) {
            if (index >= this.sourceCount) {
               return;
            }

            checkNext = 0;
            continue;
         }

         this.bindings[index].addBuffer(this, index);
         ++index;
         checkNext = 1;
      }
   }

   /**
    * Detaches this mesh from every bound renderer under its part's name.
    */
   void unbindAll() {
      int index = 0;
      int checkNext;
      if (Renderer.strictMode) {
         checkNext = 0;
      } else {
         checkNext = 1;
      }

      while(true) {
         if (checkNext != 0) {
            if (index >= this.sourceCount) {
               return;
            }

            checkNext = 0;
            continue;
         }

         // Removal is keyed by the part's name, while bindAll and buildMesh attach by index.
         this.bindings[index].removeEntry(this, this.primitives[index].name);
         ++index;
         checkNext = 1;
      }
   }

   /**
    * Uses two passes: every face normal of every part is computed before any group normal is
    * averaged, so each face entry that writeNormals reads has already been filled.
    */
   void computeNormals() {
      boolean strict = Renderer.strictMode;
      int index = 0;
      int checkNext;
      if (strict) {
         checkNext = 0;
      } else {
         checkNext = 1;
      }

      while(true) {
         if (checkNext != 0) {
            if (index >= this.sourceCount) {
               int writeIndex = 0;
               int checkWrite;
               if (strict) {
                  checkWrite = 0;
               } else {
                  checkWrite = 1;
               }

               while(true) {
                  if (checkWrite != 0) {
                     if (writeIndex >= this.sourceCount) {
                        return;
                     }

                     checkWrite = 0;
                     continue;
                  }

                  this.writeNormals(this.primitives[writeIndex]);
                  ++writeIndex;
                  checkWrite = 1;
               }
            }

            checkNext = 0;
            continue;
         }

         this.accumulateFaceNormals(this.primitives[index]);
         ++index;
         checkNext = 1;
      }
   }

   /**
    * For each triangle of the part, reads its three position offsets from the triangle buffer and
    * passes the three positions to faceNormal, which writes into that face's entry.
    */
   void accumulateFaceNormals(TriangleStripper strip) {
      float[] positions = this.vertexBuffer.vertices;
      int[] data = this.triangleBuffer.data;
      int index = 0;
      int checkNext;
      if (Renderer.strictMode) {
         checkNext = 0;
      } else {
         checkNext = 1;
      }

      while(true) {
         if (checkNext != 0) {
            if (index >= strip.triangleCount) {
               return;
            }

            checkNext = 0;
            continue;
         }

         int face = strip.triangles[index].index;
         // The triangle buffer uses nine ints per face, and the first three are used directly as
         // offsets into the flat position array.
         int offset = face * 9;
         int first = data[offset];
         int second = data[offset + 1];
         int third = data[offset + 2];
         if (this.normals[face] == null) {
            this.normals[face] = new EventList();
         }

         // The corners are passed as first, third, second; changing that order changes the winding
         // faceNormal receives.
         EventList.faceNormal(positions[first], positions[first + 1], positions[first + 2], positions[third], positions[third + 1], positions[third + 2], positions[second], positions[second + 1], positions[second + 2], this.normals[face]);
         ++index;
         checkNext = 1;
      }
   }

   /**
    * For each normal group of the part, sums the face normals it lists, normalizes the sum and
    * stores three floats at the group's slot in normalData.
    */
   void writeNormals(TriangleStripper strip) {
      boolean strict = Renderer.strictMode;
      EventList sum = new EventList();
      int base = strip.normalBase;
      int group = 0;

      while(group < strip.groupCount) {
         sum.x = 0.0F;
         sum.y = 0.0F;
         sum.z = 0.0F;
         // the first entry holds the length, the rest are face indices
         int[] faces = strip.groupIndices[group];
         // The length counts the header itself, so faces {4, 7, 9, 12} sums faces 7, 9 and 12.
         int length = faces[0];
         int entry = 1;
         int checkNext;
         if (strict) {
            checkNext = 0;
         } else {
            checkNext = 1;
         }

         while(true) {
            if (checkNext != 0) {
               if (entry < length) {
                  checkNext = 0;
                  continue;
               }

               sum.normalize();
               // Each group owns three consecutive floats after the part's base. For example, base
               // 30 and group 2 write indices 36 to 38.
               int offset = base + group * 3;
               this.normalData[offset] = sum.x;
               this.normalData[offset + 1] = sum.y;
               this.normalData[offset + 2] = sum.z;
               if (!strict) {
                  ++group;
                  break;
               }
            } else {
               sum.addNormal(this.normals[faces[entry]]);
            }

            ++entry;
            checkNext = 1;
         }
      }
   }

   /**
    * Binds a renderer to a part by name. Before the model is loaded it only records or replaces
    * the pair in the parallel vectors; after the build it rebinds a part that already exists.
    */
   public void setSource(String name, Renderer2 source) {
      boolean strict = Renderer.strictMode;
      if (name.endsWith("triangleSet")) {
         // Removes the 11-character suffix, so "bodytriangleSet" and "body" name the same part.
         name = name.substring(0, name.length() - 11);
      }

      // before the model is loaded the binding is only remembered
      if (this.model == null) {
         // A name seen before keeps its position, and only its renderer is replaced, which keeps
         // the two vectors aligned.
         int index = this.sourceNames.indexOf(name);
         if (index == -1) {
            this.sourceNames.addElement(name);
            this.sources.addElement(source);
            if (!strict) {
               return;
            }
         }

         this.sources.setElementAt(source, index);
         if (!strict) {
            return;
         }
      }

      NamedMeshPart part = null;
      int index = 0;

      while(true) {
         Renderer2 target = null;
         MeshBuilder owner = null;
         int attach;
         if (index >= this.sourceCount) {
            // No built part has this name, and a built model takes no new ones.
            return;
         } else {
            // After the build, parts are matched by the name held in primitives, and sourceNames
            // is not consulted.
            part = this.primitives[index];
            if (!part.name.equals(name)) {
               ++index;
               continue;
            }

            Renderer2 current = this.bindings[index];
            // Binding the same renderer again changes nothing.
            if (current == source) {
               return;
            }

            // The old renderer is detached by part name before the new one is stored and attached.
            if (current != null) {
               target = current;
               owner = this;
               attach = 0;
            } else {
               attach = 1;
            }
         }

         while(true) {
            if (attach != 0) {
               // Both the binding array and the sources vector are updated, so getSource and later
               // rebinding see the same renderer.
               this.bindings[index] = source;
               this.sources.setElementAt(source, index);
               target = source;
               owner = this;
               if (!strict) {
                  target.addBuffer(owner, index);
                  return;
               }

               attach = 0;
            } else {
               target.removeEntry(owner, part.name);
               attach = 1;
            }
         }
      }
   }

   /**
    * Looks the name up exactly as given; unlike setSource it does not remove the "triangleSet"
    * suffix.
    */
   public Renderer2 getSource(String name) {
      int index = this.sourceNames.indexOf(name);
      return index != -1 ? (Renderer2)this.sources.elementAt(index) : null;
   }

   /**
    * Releases the built data and the renderer links. Each bound renderer is cleared rather than
    * detached by name, and sourceNames is kept.
    */
   void clear() {
      boolean strict = Renderer.strictMode;
      this.vertexBuffer = null;
      this.normals = null;
      if (this.bindings != null) {
         int index = 0;
         int checkNext;
         if (strict) {
            checkNext = 0;
         } else {
            checkNext = 1;
         }

         while(true) {
            MeshBuilder self;
            if (checkNext != 0) {
               if (index < this.bindings.length) {
                  checkNext = 0;
                  continue;
               }

               self = this;
               if (!strict) {
                  self.bindings = null;
                  break;
               }
            } else {
               this.bindings[index].clear();
               self = this;
            }

            self.bindings[index] = null;
            ++index;
            checkNext = 1;
         }
      }

      if (this.triangleBuffer != null) {
         this.triangleBuffer.release();
      }

      this.triangleBuffer = null;
      if (this.sources != null) {
         // The vector is emptied before the field is dropped, so any other holder of the same
         // vector also sees it empty.
         this.sources.removeAllElements();
      }

      this.sources = null;
      this.primitives = null;
      // With the model and context gone, updateStamp will try the lookup again on its next call.
      this.model = null;
      this.context = null;
      this.edgeRecords = null;
   }
}
