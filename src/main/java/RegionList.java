/*
 * Holds rectangles that still need redrawing in a Vector; add and addAll collect them, merge joins
 * intersecting ones, and clear empties the list.
 */
import java.util.Vector;

/** Dirty rectangles (Bounds) waiting to be redrawn. */
class RegionList {
    Vector elements = new Vector();

    RegionList() {
    }

    RegionList(int xMin, int yMin, int xMax, int yMax) {
        elements.addElement(new Bounds(xMin, yMin, xMax, yMax));
    }

    void add(Bounds b) {
        // Null and empty rectangles are dropped, so they never reach merge.
        if (b != null && !b.isEmpty()) {
            elements.addElement(new Bounds(b));
        }
    }

    void addAll(RegionList other) {
        for (int i = 0; i < other.elements.size(); i++) {
            // The same Bounds objects are added, unlike add, which builds a new one for each
            // entry.
            elements.addElement(other.elements.elementAt(i));
        }
    }

    void clear() {
        elements.removeAllElements();
    }

    boolean isEmpty() {
        return elements.isEmpty();
    }

    /** Joins overlapping rectangles until no two of them intersect. */
    void merge() {
        for (int i = 0; i < elements.size(); i++) {
            Bounds a = (Bounds) elements.elementAt(i);
            for (int j = i + 1; j < elements.size(); j++) {
                Bounds b = (Bounds) elements.elementAt(j);
                if (a.intersects(b)) {
                    a.union(b);
                    elements.removeElementAt(j);
                    // Resetting j to i restarts the inner scan at i+1, because the grown rectangle
                    // may now meet ones already passed.
                    j = i;
                }
            }
        }
    }
}
