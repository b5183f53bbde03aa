class Triangle {

    int index;

    TriangleStripper triangleSet;

    int[] cornerGroups;

    Vertex vertexA;
    Vertex vertexB;
    Vertex vertexC;

    int firstCorner;

    Edge oppositeA;
    Edge oppositeB;
    Edge oppositeC;

    Triangle(Vertex v0, Vertex v1, Vertex v2) {
        vertexA = v0;
        vertexB = v1;
        vertexC = v2;
        cornerGroups = new int[3];
        firstCorner = 0;
    }

    /**
     * Only references are dropped; cornerGroups, firstCorner, index and triangleSet stay as they are.
     */
    void clear() {
        oppositeA = oppositeB = null;
        oppositeC = null;
        vertexA = vertexB = vertexC = null;
    }
}
