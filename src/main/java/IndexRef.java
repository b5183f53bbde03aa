/**
 * Mutable int holder used as a Hashtable value for edge slots and vertices.
 */
class IndexRef
{
    int index;

    private final TriangleMesh owner;

    IndexRef(TriangleMesh owner, int index)
    {
        this.owner = owner;
        this.index = index;
    }

}
