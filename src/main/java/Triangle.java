class Triangle {

    int index;

    TriangleStripper edge;

    int[] indices;

    Vertex vertexA;
    Vertex vertexB;
    Vertex vertexC;

    int flags;

    Edge edgeAB;
    Edge edgeBC;
    Edge edgeCA;

    Triangle(Vertex v0, Vertex v1, Vertex v2) {
        vertexA = v0;
        vertexB = v1;
        vertexC = v2;
        indices = new int[3];
        flags = 0;
    }

    /**
     * Only references are dropped; indices, flags, index and edge stay as they are.
     */
    void clear() {
        edgeAB = edgeBC = null;
        edgeCA = null;
        vertexA = vertexB = vertexC = null;
    }
}
