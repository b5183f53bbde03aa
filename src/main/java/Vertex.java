import java.util.Enumeration;
import java.util.Vector;

class Vertex
{
    float x;
    float y;
    float z;

    int index;

    Vector faces = new Vector();

    void addFace(Edge e)
    {
        faces.addElement(e);
    }

    Edge findFace(Vertex v)
    {
        boolean strict = Renderer.strictMode;

        Enumeration faceEnum = faces.elements();
        boolean checkNext = strict ? false : true;

        search:
        while (true)
        {
            if (checkNext)
            {
                if (!faceEnum.hasMoreElements())
                {
                    return null;
                }
                checkNext = false;
                continue;
            }

            Edge f = (Edge) faceEnum.nextElement();
            Edge match = f;
            do
            {
                if (match.start != v && f.end != v)
                {
                    checkNext = true;
                    continue search;
                }
                match = f;
            }
            while (strict);

            return match;
        }
    }

    void clearFaces()
    {
        faces.removeAllElements();
    }
}
