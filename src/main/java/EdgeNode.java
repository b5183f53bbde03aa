/**
 * Doubly linked chain node carrying one EdgeKey inside an EdgeList, tied to its mesh.
 */
class EdgeNode
{
    EdgeKey edge;
    EdgeNode next;
    EdgeNode prev;

    private final TriangleMesh owner;

    private EdgeNode(TriangleMesh owner)
    {
        this.owner = owner;
    }

    EdgeNode(TriangleMesh mesh, AccessTag accesstag)
    {
        this(mesh);
    }
}
