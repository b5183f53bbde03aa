/*
 * Holds one decoded point with its coordinates, its position index in the mesh and the Edge
 * objects attached to it; findEdge scans those edges in insertion order for one touching a given
 * vertex.
 */
import java.util.Enumeration;
import java.util.Vector;

class Vertex
{
    float x;
    float y;
    float z;

    int index;

    Vector edges = new Vector();

    void addEdge(Edge e)
    {
        edges.addElement(e);
    }

    /**
     * Returns the first stored edge whose start or end is v, compared by reference, or null when
     * none matches.
     */
    Edge findEdge(Vertex v)
    {
        boolean strict = Renderer.strictMode;

        Enumeration edgeEnum = edges.elements();
        boolean checkNext = strict ? false : true;

        search:
        while (true)
        {
            if (checkNext)
            {
                if (!edgeEnum.hasMoreElements())
                {
                    return null;
                }
                checkNext = false;
                continue;
            }

            Edge candidate = (Edge) edgeEnum.nextElement();
            Edge match = candidate;
            do
            {
                if (match.start != v && candidate.end != v)
                {
                    checkNext = true;
                    continue search;
                }
                match = candidate;
            }
            while (strict);

            return match;
        }
    }

    void clearEdges()
    {
        edges.removeAllElements();
    }
}
