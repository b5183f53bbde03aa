/*
 * Keeps an insertion-ordered chain of EdgeKey values in doubly linked EdgeNode objects, with a
 * Hashtable from each key to its node. The table lets add reject a key already present and lets
 * remove unlink a node without walking the chain. TriangleMesh treats first as its current front
 * edge.
 */
import java.util.Hashtable;

class EdgeList
{
    EdgeNode first;
    EdgeNode last;
    EdgeNode current;
    int size;
    Hashtable index;

    private final TriangleMesh owner;

    private EdgeList(TriangleMesh owner)
    {
        this.owner = owner;
        size = 0;
        index = new Hashtable(500, 0.75F);
    }

    /**
     * A key equal to one already indexed is ignored, so size counts distinct keys; new nodes go on
     * the tail.
     */
    void add(EdgeKey key)
    {
        if (index.get(key) != null)
        {
            return;
        }
        else
        {
            EdgeNode node = new EdgeNode(owner, null);
            if (first == null)
            {
                first = node;
            }
            if (last != null)
            {
                last.next = node;
            }
            node.edge = key;
            node.prev = last;
            last = node;
            index.put(key, node);
            size++;
            return;
        }
    }

    /**
     * Unknown keys are ignored; otherwise the neighbours are relinked and first or last moves past
     * the node.
     */
    void remove(EdgeKey key)
    {
        current = (EdgeNode) index.get(key);
        if (current == null)
        {
            return;
        }
        index.remove(key);
        if (current.next != null)
        {
            current.next.prev = current.prev;
        }
        if (current.prev != null)
        {
            current.prev.next = current.next;
        }
        if (current == first)
        {
            first = first.next;
        }
        if (current == last)
        {
            last = last.prev;
        }
        current.next = null;
        current.prev = null;
        // After a removal, current is left at the head, or null once the list is empty.
        current = first;
        size--;
        return;
    }

    EdgeList(TriangleMesh mesh, AccessTag accesstag)
    {
        this(mesh);
    }
}
