/**
 * Key of a mesh edge between two vertex numbers. It is undirected: (a, b) equals (b, a), so a
 * neighbour that adds the edge the other way round finds it.
 */
class EdgeKey
{
    int from;
    int to;

    private final TriangleMesh owner;

    EdgeKey(TriangleMesh owner)
    {
        this.owner = owner;
    }

    EdgeKey(TriangleMesh owner, int from, int to)
    {
        this.owner = owner;
        this.from = from;
        this.to = to;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof EdgeKey))
        {
            return false;
        }
        EdgeKey k = (EdgeKey)o;
        return (k.from == from && k.to == to) || (k.from == to && k.to == from);
    }

    public int hashCode()
    {
        return Math.min(from, to) * 31 + Math.max(from, to);
    }
}
