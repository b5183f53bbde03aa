/*
 * Holds an inclusive integer rectangle that grows to cover points and other rectangles. Only xMin
 * carries emptiness, so every query checks isEmpty first, and the other edges mean nothing until
 * the first include or union copies real values in.
 */
import java.awt.Point;

/**
 * Rectangle of four int edges, inclusive. A new rectangle is empty: xMin holds Integer.MIN_VALUE
 * until a point or another rectangle is included.
 */
class Bounds {
    int xMin = Integer.MIN_VALUE;
    int yMin;
    int xMax;
    int yMax;

    Bounds() {
    }

    Bounds(Bounds other) {
        xMin = other.xMin;
        yMin = other.yMin;
        xMax = other.xMax;
        yMax = other.yMax;
    }

    Bounds(int xMin, int yMin, int xMax, int yMax) {
        this.xMin = xMin;
        this.yMin = yMin;
        this.xMax = xMax;
        this.yMax = yMax;
    }

    boolean isEmpty() {
        return xMin == Integer.MIN_VALUE;
    }

    void setEmpty() {
        // Only the marker is reset; the old edges stay but are ignored, and the next include or
        // union overwrites all four.
        xMin = Integer.MIN_VALUE;
    }

    boolean contains(Point p) {
        return !isEmpty() && p.x >= xMin && p.x <= xMax && p.y >= yMin && p.y <= yMax;
    }

    void include(Point p) {
        if (isEmpty()) {
            // The first point sets both edges of each axis, so the rectangle is that single point.
            xMin = xMax = p.x;
            yMin = yMax = p.y;
            return;
        }
        xMin = Math.min(xMin, p.x);
        xMax = Math.max(xMax, p.x);
        yMin = Math.min(yMin, p.y);
        yMax = Math.max(yMax, p.y);
    }

    boolean intersects(Bounds b) {
        // Edges are inclusive, so (0,0)-(5,5) and (5,5)-(9,9) intersect at their shared corner.
        return !isEmpty() && !b.isEmpty() && b.xMin <= xMax && b.xMax >= xMin && b.yMin <= yMax && b.yMax >= yMin;
    }

    void union(Bounds b) {
        if (b == null || b.isEmpty()) {
            return;
        }
        if (isEmpty()) {
            xMin = b.xMin;
            yMin = b.yMin;
            xMax = b.xMax;
            yMax = b.yMax;
            return;
        }
        xMin = Math.min(xMin, b.xMin);
        yMin = Math.min(yMin, b.yMin);
        xMax = Math.max(xMax, b.xMax);
        yMax = Math.max(yMax, b.yMax);
    }
}
