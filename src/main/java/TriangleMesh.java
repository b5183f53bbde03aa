/*
 * Decodes a compact triangle-mesh stream into the faces array and a Vertex array. read pulls bit
 * widths, counts, per-entry type codes and arguments, bias-shifted coordinates, vertex merge pairs
 * and an optional scale trailer. decodeMesh replays the entries, attaching each new triangle to
 * the first edge of the active EdgeList. It uses the opposite table to predict new vertex
 * positions from the triangle already across that edge. It then folds each pair's first vertex
 * into its second, deletes the folded vertices while renumbering faces and the caller's
 * faceBuffer, builds scaled Vertex objects and drops the scratch fields.
 */
import java.util.Hashtable;

public class TriangleMesh
{
    /**
     * Two ints per entry: the type code, then its argument, which only type 2 entries read from
     * the stream and all others leave at 0.
     */
    int[] entries;
    /**
     * Three floats per vertex; read stores each coordinate minus the bias, and decodeMesh later
     * adds predictions for type 1 vertices and compacts the array when vertices are removed.
     */
    float[] points;
    int entryCount;
    int vertexTotal;
    int faceCount;
    /**
     * Number of merge pairs; pairs holds twice as many ints.
     */
    int pairCount;

    /**
     * Multipliers applied to points when the Vertex objects are built; read replaces them only
     * when the scale trailer is present.
     */
    float scaleX = 1.0F;
    float scaleY = 1.0F;
    float scaleZ = 1.0F;

    /**
     * Active edge list whose first key is the edge the next type 1 or type 2 triangle is built
     * against, and which type 3 entries pop.
     */
    EdgeList edges;
    /**
     * Every edge key in creation order, at most three per face; edgeIndex maps a key to its slot
     * here so addEdge can find which earlier key to retire.
     */
    EdgeKey[] edgeArray;
    int edgeCount;
    /**
     * Value the scale trailer is divided by, set in read from coordBits.
     */
    float maxScale;
    /**
     * Flat (from, to) vertex pairs: decodeMesh turns every use of from into to and then deletes
     * from.
     */
    int[] pairs;
    /**
     * Triangle row currently being written or adjusted; it refers to a row of faces or of the
     * caller's faceBuffer, so writes through it change those arrays.
     */
    int[] face = null;
    /**
     * Released with the other scratch fields at the end of decodeMesh.
     */
    EventList bufferA = new EventList();
    EventList bufferB = new EventList();
    EventList bufferC = new EventList();
    EventList bufferD = new EventList();

    /**
     * Maps each directed side of a built triangle to its third vertex, held in an IndexRef, for
     * getOpposite.
     */
    Hashtable opposite = null;
    Hashtable edgeIndex = null;

    /**
     * Face and vertex counts left after merging and removal, set at the end of decodeMesh.
     */
    public int faceCount2;
    public int vertexTotal2;
    public Vertex[] vertices;
    public int[][] faces;

    /**
     * Drops the decoded vertices and faces; counts and scales are kept.
     */
    void clear()
    {
        vertices = null;
        faces = null;
    }

    /**
     * Fills the scratch arrays in a fixed order: four 8-bit widths, four 31-bit counts, the
     * entries, the vertex coordinates and the merge pairs. A three-float scale trailer follows if
     * reader.pos is still below maxLength. With strictMode off, each loop tests its bound before
     * reading, so a zero count reads nothing.
     */
    void read(BitStreamReader reader, int maxLength)
    {
        boolean strict = Renderer.strictMode;
        reader.resetBits();
        // Bit widths for entry types, entry arguments, coordinates and pair indices, in that
        // order.
        int typeBits = reader.readU8();
        int argBits = reader.readU8();
        int coordBits = reader.readU8();
        int pairBits = reader.readU8();
        entryCount = reader.readBits(31);
        vertexTotal = reader.readBits(31);
        faceCount = reader.readBits(31);
        // The stored value is halved to get the pair count, e.g. 10 gives 5 pairs and a pairs
        // array of 10 ints.
        pairCount = reader.readBits(31) / 2;
        entries = new int[entryCount * 2];
        points = new float[vertexTotal * 3];
        // Rows for faceCount triangles are allocated here; decodeMesh fills them in entry order.
        faces = new int[faceCount][3];
        int entryIndex = 0;
        // checkEntry starts true when strictMode is off, so the bound is tested before the first
        // entry is read.
        boolean checkEntry = strict ? false : true;
        while (true)
        {
            // entry slot while reading entries, coordinate bias afterwards
            int offset;
            if (checkEntry)
            {
                if (entryIndex < entryCount)
                {
                    checkEntry = false;
                    continue;
                }
                // Worked numbers for coordBits 12: maxScale is 2^9 - 1 = 511 and the bias is 2^11
                // - 1 = 2047.
                maxScale = (float)Math.pow(2.0D, coordBits - 3) - 1.0F;
                offset = (int)(Math.pow(2.0D, coordBits - 1) - 1.0D);
                int vertexIndex = 0;
                if (!strict)
                {
                    boolean checkVertex = strict ? false : true;
                    while (true)
                    {
                        if (checkVertex)
                        {
                            if (vertexIndex < vertexTotal)
                            {
                                checkVertex = false;
                                continue;
                            }
                            pairs = new int[pairCount * 2];
                            int pairIndex = 0;
                            if (!strict)
                            {
                                boolean checkPair = strict ? false : true;
                                while (true)
                                {
                                    if (checkPair)
                                    {
                                        if (pairIndex >= pairCount)
                                        {
                                            // The scale trailer is optional; once reader.pos has
                                            // reached maxLength, the scales keep their current
                                            // values, 1.0 on a new mesh.
                                            if (reader.pos < maxLength)
                                            {
                                                int bitsX = reader.readBits(31);
                                                int bitsY = reader.readBits(31);
                                                int bitsZ = reader.readBits(31);
                                                // Each raw value is read as float bits and divided
                                                // by maxScale, so a coordinate equal to maxScale
                                                // comes back to that float. With maxScale 511 and a
                                                // stored 2.0, the scale is 2.0/511 and a coordinate
                                                // of 511 becomes 2.0.
                                                scaleX = Float.intBitsToFloat(bitsX) / maxScale;
                                                scaleY = Float.intBitsToFloat(bitsY) / maxScale;
                                                scaleZ = Float.intBitsToFloat(bitsZ) / maxScale;
                                            }
                                            return;
                                        }
                                        checkPair = false;
                                        continue;
                                    }
                                    // Each pair is stored as from, then to.
                                    pairs[pairIndex * 2] = reader.readBits(pairBits);
                                    pairs[pairIndex * 2 + 1] = reader.readBits(pairBits);
                                    pairIndex++;
                                    checkPair = true;
                                }
                            }
                        }
                        else
                        {
                            // Each axis subtracts the bias to centre the unsigned value: with
                            // coordBits 12 and bias 2047, raw 0 gives -2047, raw 2047 gives 0 and
                            // raw 4095 gives 2048.
                            int base = vertexIndex * 3;
                            points[base] = reader.readBits(coordBits);
                            points[base] = points[base] - offset;
                            points[base + 1] = reader.readBits(coordBits);
                            points[base + 1] = points[base + 1] - offset;
                            points[base + 2] = reader.readBits(coordBits);
                            points[base + 2] = points[base + 2] - offset;
                        }
                        vertexIndex++;
                        checkVertex = true;
                    }
                }
            }
            else
            {
                offset = entryIndex * 2;
                entries[offset] = reader.readBits(typeBits);
            }
            // Only type 2 entries carry an argument of argBits bits; every other type gets 0
            // without consuming stream bits.
            if (entries[offset] == 2)
            {
                entries[offset + 1] = reader.readBits(argBits);
                if (strict)
                {
                    entries[offset + 1] = 0;
                }
            }
            else
            {
                entries[offset + 1] = 0;
            }
            entryIndex++;
            checkEntry = true;
        }
    }

    /**
     * Records the edge (a, b) unless an equal key is already in edgeIndex. In that case the key
     * found there is taken out of the active list instead, so a repeated edge leaves the front
     * rather than being added again.
     */
    void addEdge(int a, int b)
    {
        EdgeKey key = new EdgeKey(this, a, b);
        IndexRef ref = (IndexRef)edgeIndex.get(key);
        if (ref == null)
        {
            edgeArray[edgeCount] = key;
            edgeIndex.put(key, new IndexRef(this, edgeCount));
            edgeCount++;
            edges.add(key);
            if (!Renderer.strictMode)
            {
                return;
            }
        }
        edges.remove(edgeArray[ref.index]);
    }

    /**
     * Returns the third vertex stored for the directed side (a, b) by a built triangle, or -1 with
     * strictMode off when none was recorded.
     */
    int getOpposite(int a, int b)
    {
        EdgeKey key = new EdgeKey(this, a, b);
        IndexRef ref = (IndexRef)opposite.get(key);
        int result;
        if (ref == null)
        {
            result = -1;
            if (!Renderer.strictMode)
            {
                return result;
            }
        }
        result = ref.index;
        return result;
    }

    /**
     * Decodes the whole mesh: read fills the scratch arrays, then each entry adds a triangle or
     * retires an edge. The merge pairs are applied, the removed vertices compacted away and
     * vertices built. faceBuffer rows below bufferLimit share the renumbering in their first two
     * slots only, and the same faceBuffer array is returned with those rows changed in place.
     */
    int[][] decodeMesh(BitStreamReader reader, int[][] faceBuffer, int bufferLimit, int maxLength)
    {
        boolean strict = Renderer.strictMode;
        // Fresh active edge list for this decode.
        edges = new EdgeList(this, null);
        read(reader, maxLength);
        // Each face adds at most three edge keys, so faceCount * 3 slots are enough for edgeArray;
        // both tables get the same initial capacity.
        edgeArray = new EdgeKey[faceCount * 3];
        edgeCount = 0;
        opposite = new Hashtable(faceCount * 3, 0.9F);
        edgeIndex = new Hashtable(faceCount * 3, 0.9F);
        // nextFace counts triangles built so far and nextVertex is the next unused vertex index;
        // both advance as entries are replayed.
        int nextFace = 0;
        int nextVertex = 0;
        int entryIndex = 0;
        boolean checkEntry = strict ? false : true;
        while (true)
        {
            // Breaking out of nextEntry ends the current entry.
            nextEntry:
            {
                // entry type 1 (new vertex predicted across the first edge) continues after this block
                predictVertex:
                {
                    // entry type 2 (triangle to an already known vertex) continues after this block
                    existingVertex:
                    {
                        if (checkEntry)
                        {
                            if (entryIndex < entryCount)
                            {
                                checkEntry = false;
                                continue;
                            }
                            // All entries are replayed; the merge and removal passes follow.
                            int pairIndex = 0;
                            if (!strict)
                            {
                                boolean checkPair = strict ? false : true;
                                mergePairs:
                                while (true)
                                {
                                    int from;
                                    int to;
                                    if (checkPair)
                                    {
                                        if (pairIndex < pairCount)
                                        {
                                            checkPair = false;
                                            continue;
                                        }
                                        // once merged, from and to serve as end and cursor over the removed vertices
                                        from = pairCount * 2;
                                        to = 0;
                                        if (!strict)
                                        {
                                            boolean checkRemoval = strict ? false : true;
                                            removeVertices:
                                            while (true)
                                            {
                                                int vertex;
                                                if (checkRemoval)
                                                {
                                                    if (to < from)
                                                    {
                                                        checkRemoval = false;
                                                        continue;
                                                    }
                                                    // Counts are taken after all removals, so
                                                    // vertexTotal2 excludes removed vertices.
                                                    faceCount2 = nextFace;
                                                    vertexTotal2 = nextVertex;
                                                    // Each Vertex gets its compacted coordinates times
                                                    // the axis scale and its position as index.
                                                    vertices = new Vertex[vertexTotal2];
                                                    vertex = 0;
                                                    if (!strict)
                                                    {
                                                        boolean checkVertex = strict ? false : true;
                                                        while (true)
                                                        {
                                                            if (checkVertex)
                                                            {
                                                                if (vertex < nextVertex)
                                                                {
                                                                    checkVertex = false;
                                                                    continue;
                                                                }
                                                                // Scratch data is released; faces, vertices, the
                                                                // counts and the scales remain.
                                                                entries = null;
                                                                points = null;
                                                                edgeArray = null;
                                                                pairs = null;
                                                                face = null;
                                                                opposite = null;
                                                                edgeIndex = null;
                                                                bufferA = null;
                                                                bufferB = null;
                                                                bufferC = null;
                                                                bufferD = null;
                                                                if (!strict)
                                                                {
                                                                    return faceBuffer;
                                                                }
                                                            }
                                                            else
                                                            {
                                                                vertices[vertex] = new Vertex();
                                                                vertices[vertex].x = points[vertex * 3] * scaleX;
                                                                vertices[vertex].y = points[vertex * 3 + 1] * scaleY;
                                                                vertices[vertex].z = points[vertex * 3 + 2] * scaleZ;
                                                                vertices[vertex].index = vertex;
                                                            }
                                                            vertex++;
                                                            checkVertex = true;
                                                        }
                                                    }
                                                }
                                                else
                                                {
                                                    // vertex is the from index of the pair at slot to;
                                                    // its coordinates are removed by shifting the later
                                                    // points down.
                                                    vertex = pairs[to];
                                                }
                                                // Example: with nextVertex 5 and vertex 2, shift
                                                // runs over 6 and 9 up to shiftEnd 12, copying
                                                // vertex 3 into 2 and vertex 4 into 3.
                                                int shiftEnd = nextVertex * 3 - 3;
                                                int shift = vertex * 3;
                                                boolean checkShift = strict ? false : true;
                                                while (true)
                                                {
                                                    if (checkShift)
                                                    {
                                                        if (shift < shiftEnd)
                                                        {
                                                            checkShift = false;
                                                            continue;
                                                        }
                                                        int faceIndex = 0;
                                                        if (!strict)
                                                        {
                                                            boolean checkFace = strict ? false : true;
                                                            while (true)
                                                            {
                                                                if (checkFace)
                                                                {
                                                                    if (faceIndex < nextFace)
                                                                    {
                                                                        checkFace = false;
                                                                        continue;
                                                                    }
                                                                    int bufferIndex = 0;
                                                                    if (!strict)
                                                                    {
                                                                        boolean checkBuffer = strict ? false : true;
                                                                        while (true)
                                                                        {
                                                                            if (checkBuffer)
                                                                            {
                                                                                if (bufferIndex < bufferLimit)
                                                                                {
                                                                                    checkBuffer = false;
                                                                                    continue;
                                                                                }
                                                                                // One vertex fewer, and to steps to the next pair's
                                                                                // from.
                                                                                nextVertex--;
                                                                                if (!strict)
                                                                                {
                                                                                    to += 2;
                                                                                    checkRemoval = true;
                                                                                    continue removeVertices;
                                                                                }
                                                                            }
                                                                            else
                                                                            {
                                                                                face = faceBuffer[bufferIndex];
                                                                            }
                                                                            // The caller's faceBuffer rows get the same
                                                                            // renumbering, but only in their first two slots.
                                                                            if (face[0] >= vertex)
                                                                            {
                                                                                face[0]--;
                                                                            }
                                                                            if (face[1] >= vertex)
                                                                            {
                                                                                face[1]--;
                                                                            }
                                                                            bufferIndex++;
                                                                            checkBuffer = true;
                                                                        }
                                                                    }
                                                                }
                                                                else
                                                                {
                                                                    face = faces[faceIndex];
                                                                }
                                                                // Each index at or above the removed vertex drops by
                                                                // one: with vertex 2, index 2 becomes 1 and index 4
                                                                // becomes 3.
                                                                if (face[0] >= vertex)
                                                                {
                                                                    face[0]--;
                                                                }
                                                                if (face[1] >= vertex)
                                                                {
                                                                    face[1]--;
                                                                }
                                                                if (face[2] >= vertex)
                                                                {
                                                                    face[2]--;
                                                                }
                                                                faceIndex++;
                                                                checkFace = true;
                                                            }
                                                        }
                                                    }
                                                    else
                                                    {
                                                        points[shift] = points[shift + 3];
                                                        points[shift + 1] = points[shift + 3 + 1];
                                                        points[shift + 2] = points[shift + 3 + 2];
                                                    }
                                                    shift += 3;
                                                    checkShift = true;
                                                }
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // Pair entries are read as (from, to).
                                        from = pairs[pairIndex * 2];
                                        to = pairs[pairIndex * 2 + 1];
                                    }
                                    int faceIndex = 0;
                                    boolean checkFace = strict ? false : true;
                                    while (true)
                                    {
                                        if (checkFace)
                                        {
                                            if (faceIndex < nextFace)
                                            {
                                                checkFace = false;
                                                continue;
                                            }
                                            int faceBufferIndex = 0;
                                            if (!strict)
                                            {
                                                boolean checkBuffer = strict ? false : true;
                                                while (true)
                                                {
                                                    if (checkBuffer)
                                                    {
                                                        if (faceBufferIndex >= bufferLimit)
                                                        {
                                                            pairIndex++;
                                                            checkPair = true;
                                                            continue mergePairs;
                                                        }
                                                        checkBuffer = false;
                                                        continue;
                                                    }
                                                    // faceBuffer rows are redirected too, again only in
                                                    // slots 0 and 1.
                                                    face = faceBuffer[faceBufferIndex];
                                                    if (face[0] == from)
                                                    {
                                                        face[0] = to;
                                                    }
                                                    if (face[1] == from)
                                                    {
                                                        face[1] = to;
                                                    }
                                                    faceBufferIndex++;
                                                    checkBuffer = true;
                                                }
                                            }
                                        }
                                        else
                                        {
                                            face = faces[faceIndex];
                                        }
                                        // Every triangle slot naming from is redirected to to.
                                        if (face[0] == from)
                                        {
                                            face[0] = to;
                                        }
                                        if (face[1] == from)
                                        {
                                            face[1] = to;
                                        }
                                        if (face[2] == from)
                                        {
                                            face[2] = to;
                                        }
                                        faceIndex++;
                                        checkFace = true;
                                    }
                                }
                            }
                        }
                        else
                        {
                            // The entry type picks the branch: 0 builds three new vertices, 1 a
                            // predicted new vertex and 2 a triangle to the vertex in the entry's
                            // argument. Type 3 retires the current front edge, and any other code
                            // is skipped.
                            switch (entries[entryIndex * 2])
                            {
                                case 0:
                                    break;
                                case 1:
                                    break predictVertex;
                                case 2:
                                    break existingVertex;
                                case 3:
                                    // The first edge of the active list is removed without
                                    // building a face.
                                    edges.remove(edges.first.edge);
                                    if (strict)
                                    {
                                        break;
                                    }
                                    break nextEntry;
                                default:
                                    break nextEntry;
                            }
                            // entry type 0: a triangle of three new vertices
                            face = faces[nextFace];
                            // New vertices are taken in order: with nextVertex 0 this yields face
                            // (0, 1, 2) and leaves nextVertex at 3.
                            face[0] = nextVertex;
                            nextVertex++;
                            face[1] = nextVertex;
                            nextVertex++;
                            face[2] = nextVertex;
                            nextVertex++;
                        }

                        // These three edges go into the list and edgeIndex directly, without
                        // addEdge's check for a matching earlier key.
                        EdgeKey firstEdge = new EdgeKey(this);
                        firstEdge.from = face[0];
                        firstEdge.to = face[1];
                        edges.add(firstEdge);
                        edgeArray[edgeCount] = firstEdge;
                        edgeIndex.put(firstEdge, new IndexRef(this, edgeCount));
                        edgeCount++;

                        EdgeKey secondEdge = new EdgeKey(this);
                        secondEdge.from = face[1];
                        secondEdge.to = face[2];
                        edges.add(secondEdge);
                        edgeArray[edgeCount] = secondEdge;
                        edgeIndex.put(secondEdge, new IndexRef(this, edgeCount));
                        edgeCount++;

                        EdgeKey thirdEdge = new EdgeKey(this);
                        thirdEdge.from = face[2];
                        thirdEdge.to = face[0];
                        edges.add(thirdEdge);
                        edgeArray[edgeCount] = thirdEdge;
                        edgeIndex.put(thirdEdge, new IndexRef(this, edgeCount));
                        edgeCount++;

                        // The third vertex is recorded for each directed side, so a later triangle
                        // built on that side can find its apex through getOpposite.
                        opposite.put(new EdgeKey(this, face[0], face[1]), new IndexRef(this, face[2]));
                        opposite.put(new EdgeKey(this, face[2], face[0]), new IndexRef(this, face[1]));
                        opposite.put(new EdgeKey(this, face[1], face[2]), new IndexRef(this, face[0]));
                        nextFace++;

                        if (!strict)
                        {
                            break nextEntry;
                        }
                    }
                    // The new triangle is attached to the current front edge with its ends
                    // swapped, so it runs along that edge in the opposite direction; face[2] is
                    // the existing vertex named by the entry's argument.
                    EdgeKey gate = edges.first.edge;
                    face = faces[nextFace];
                    face[2] = entries[entryIndex * 2 + 1];
                    face[0] = gate.to;
                    face[1] = gate.from;
                    // Each side either joins the active list or, when edgeIndex already holds an
                    // equal key, retires that earlier key from it.
                    addEdge(face[0], face[1]);
                    addEdge(face[1], face[2]);
                    addEdge(face[2], face[0]);
                    opposite.put(new EdgeKey(this, face[0], face[1]), new IndexRef(this, face[2]));
                    opposite.put(new EdgeKey(this, face[2], face[0]), new IndexRef(this, face[1]));
                    opposite.put(new EdgeKey(this, face[1], face[2]), new IndexRef(this, face[0]));
                    nextFace++;

                    if (!strict)
                    {
                        break nextEntry;
                    }
                }
                EdgeKey gate = edges.first.edge;
                face = faces[nextFace];
                face[2] = nextVertex;
                face[0] = gate.to;
                face[1] = gate.from;
                int edgeFrom = gate.from;
                int edgeTo = gate.to;
                // apex is the third vertex of the triangle that recorded the side (gate.from,
                // gate.to).
                int apex = getOpposite(edgeFrom, edgeTo);
                // Example: from (0,0,0), to (10,0,0) and apex (5,8,0) predict (5,-8,0); the value
                // already read into points for the new vertex, say (1,2,0), is added to give
                // (6,-6,0).
                int fromBase = edgeFrom * 3;
                int toBase = edgeTo * 3;
                int apexBase = apex * 3;
                // parallelogram prediction from the triangle across the edge
                points[nextVertex * 3] += points[fromBase] + points[toBase] - points[apexBase];
                points[nextVertex * 3 + 1] += points[fromBase + 1] + points[toBase + 1] - points[apexBase + 1];
                points[nextVertex * 3 + 2] += points[fromBase + 2] + points[toBase + 2] - points[apexBase + 2];
                addEdge(face[0], face[1]);
                addEdge(face[1], face[2]);
                addEdge(face[2], face[0]);
                opposite.put(new EdgeKey(this, face[0], face[1]), new IndexRef(this, face[2]));
                opposite.put(new EdgeKey(this, face[2], face[0]), new IndexRef(this, face[1]));
                opposite.put(new EdgeKey(this, face[1], face[2]), new IndexRef(this, face[0]));
                // The predicted vertex takes the next unused index, the one already placed in
                // face[2].
                nextVertex++;
                nextFace++;
            }

            // Every entry branch, including skipped types, ends here to move on to the next entry.
            entryIndex++;
            checkEntry = true;
        }
    }
}
