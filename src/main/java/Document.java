/** A model definition: its mesh (vertices, triangles, edges) and its named parts. */
class Document extends Node {
    Vertex[] vertices;
    int[][] indices;
    Triangle[] triangles;
    Edge[] edges;
    int triangleSetTotal;
    int vertexTotal;
    NamedMeshPart[] parts = new NamedMeshPart[0];

    Document() {
        super.flags = 13;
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
