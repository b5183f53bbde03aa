import java.util.Vector;

/**
 * A model definition: its mesh (vertices, triangles, edges) and its named parts, the triangle sets
 * (TriangleStripper) and the UV sets (FrameShape) that map them.
 */
class Document extends Node {
    Vertex[] vertices;
    int[][] indices;
    Triangle[] triangles;
    Edge[] edges;
    int edgeTotal;
    int vertexTotal;
    NamedMeshPart[] parts = new NamedMeshPart[0];

    Document() {
        super.type = 13;
    }

    /**
     * Reads the definition: id, the byte length of the mesh and the mesh (TriangleMesh), the number
     * of the triangle set of each triangle, then the parts, each a kind (0 triangle set, 1 UV set)
     * and what its readName reads.
     */
    int readDefinition(Reader reader) {
        int id = reader.readU16();
        int end = reader.readInt32();
        end += reader.pos;
        TriangleMesh mesh = new TriangleMesh();
        mesh.decodeMesh(reader, null, 0, end);
        reader.pos = end;
        vertices = mesh.vertices;
        indices = mesh.faces;
        width = mesh.vertexTotal2;
        height = mesh.faceCount2;
        triangles = new Triangle[height];
        Vector all = new Vector();
        for (int t = 0; t < height; t++) {
            Triangle tri = new Triangle(vertices[indices[t][0]], vertices[indices[t][1]], vertices[indices[t][2]]);
            tri.index = t;
            // Each edge field holds the edge opposite its corner: TriangleStripper takes edges
            // (m + 1) % 3 and (m + 2) % 3 as the two that meet at corner m.
            tri.oppositeA = edge(tri.vertexB, tri.vertexC, tri, all);
            tri.oppositeB = edge(tri.vertexC, tri.vertexA, tri, all);
            tri.oppositeC = edge(tri.vertexA, tri.vertexB, tri, all);
            triangles[t] = tri;
        }
        edges = new Edge[all.size()];
        all.copyInto(edges);
        edgeTotal = edges.length;
        int[] sets = new int[height];
        for (int t = 0; t < height; t++) {
            sets[t] = reader.readU16();
        }
        parts = new NamedMeshPart[reader.readU16()];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = reader.readU8() == 0 ? new TriangleStripper() : new FrameShape();
            parts[i].readName(reader);
        }
        // The triangles of every set are linked before any set groups its corners, since the groups
        // look at the strip of each neighbouring triangle.
        int set = 0;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] instanceof TriangleStripper) {
                TriangleStripper strip = (TriangleStripper) parts[i];
                strip.collectMatchingIndices(set++, sets, height);
                strip.applyData(this);
                strip.linkTriangles();
            }
        }
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] instanceof TriangleStripper) {
                vertexTotal += ((TriangleStripper) parts[i]).buildGroups(vertexTotal);
            }
        }
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] instanceof FrameShape) {
                parts[i].applyData(this);
            }
        }
        return id;
    }

    /** The edge between a and b, made on first use, with tri added to its triangles. */
    private static Edge edge(Vertex a, Vertex b, Triangle tri, Vector all) {
        Edge e = a.findEdge(b);
        if (e == null) {
            e = new Edge(a, b);
            a.addEdge(e);
            b.addEdge(e);
            all.addElement(e);
        }
        e.items.addElement(tri);
        return e;
    }

    TriangleStripper findStrip(String name) {
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] instanceof TriangleStripper && name.equals(parts[i].name)) {
                return (TriangleStripper) parts[i];
            }
        }
        return null;
    }
}
