/*
 * Joins a start and end vertex, carrying an item list that clear empties and a visited flag.
 */
import java.util.Vector;

class Edge {

    Vertex start;
    Vertex end;

    Vector items;
    boolean visited;

    Edge(Vertex v0, Vertex v1) {
        items = new Vector(2, 10);
        visited = false;
        start = v0;
        end = v1;
    }

    void clear() {
        items.removeAllElements();
    }
}
