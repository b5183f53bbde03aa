import java.awt.Point;

/**
 * One piece of a path in scene units: a straight line from start to end, or a quadratic curve
 * through the control point.
 */
class Segment {
    boolean linear;
    int startX;
    int startY;
    int controlX;
    int controlY;
    int endX;
    int endY;

    Segment() {
    }

    Segment(Segment s) {
        linear = s.linear;
        startX = s.startX;
        startY = s.startY;
        controlX = s.controlX;
        controlY = s.controlY;
        endX = s.endX;
        endY = s.endY;
    }

    /**
     * A copy of s moved to new end points, as for one side of a stroke: the control point is
     * where the tangents through the new ends meet, so the copy stays parallel to s.
     */
    Segment(Segment s, Point start, Point end) {
        this(s);
        long ax = s.controlX - s.startX, ay = s.controlY - s.startY;
        long bx = s.controlX - s.endX, by = s.controlY - s.endY;
        long det = ax * by - ay * bx;
        if (det == 0) {
            controlX = s.controlX + (start.x - s.startX + end.x - s.endX) / 2;
            controlY = s.controlY + (start.y - s.startY + end.y - s.endY) / 2;
        } else {
            double t = ((double) (end.x - start.x) * by - (double) (end.y - start.y) * bx) / det;
            controlX = (int) Math.round(start.x + t * ax);
            controlY = (int) Math.round(start.y + t * ay);
        }
        startX = start.x;
        startY = start.y;
        endX = end.x;
        endY = end.y;
    }

    void setLine(Point a, Point b) {
        linear = true;
        startX = controlX = a.x;
        startY = controlY = a.y;
        endX = b.x;
        endY = b.y;
    }

    void setPoints(Point a, Point b) {
        setLine(a, b);
    }

    void setCurve(Point a, Point control, Point b) {
        linear = false;
        startX = a.x;
        startY = a.y;
        controlX = control.x;
        controlY = control.y;
        endX = b.x;
        endY = b.y;
    }

    Segment reverse() {
        int x = startX, y = startY;
        startX = endX;
        startY = endY;
        endX = x;
        endY = y;
        return this;
    }

    /** Distance of the control point from the chord. */
    int deviation() {
        long dx = endX - startX, dy = endY - startY;
        long cx = controlX - startX, cy = controlY - startY;
        double chord = Math.sqrt((double) (dx * dx + dy * dy));
        if (chord == 0) {
            return (int) Math.sqrt((double) (cx * cx + cy * cy));
        }
        return (int) (Math.abs(dx * cy - dy * cx) / chord);
    }

    /**
     * Splits at t (16.16 fixed point, 32768 is one half): this keeps the part up to t and the
     * part after it is returned.
     */
    Segment split(int t) {
        Segment tail = new Segment(this);
        if (linear) {
            int mx = startX + (int) ((long) (endX - startX) * t >> 16);
            int my = startY + (int) ((long) (endY - startY) * t >> 16);
            endX = controlX = tail.startX = tail.controlX = mx;
            endY = controlY = tail.startY = tail.controlY = my;
            return tail;
        }
        int ax = startX + (int) ((long) (controlX - startX) * t >> 16);
        int ay = startY + (int) ((long) (controlY - startY) * t >> 16);
        int bx = controlX + (int) ((long) (endX - controlX) * t >> 16);
        int by = controlY + (int) ((long) (endY - controlY) * t >> 16);
        int mx = ax + (int) ((long) (bx - ax) * t >> 16);
        int my = ay + (int) ((long) (by - ay) * t >> 16);
        controlX = ax;
        controlY = ay;
        endX = tail.startX = mx;
        endY = tail.startY = my;
        tail.controlX = bx;
        tail.controlY = by;
        return tail;
    }

    /** 1 when this edge crosses row p.y left of p.x, else 0; the row lies within the edge. */
    int hitCount(Point p, int depth) {
        if (linear || depth > 8) {
            if (endY == startY) {
                return 0;
            }
            long x = startX + (long) (endX - startX) * (p.y - startY) / (endY - startY);
            return x < p.x ? 1 : 0;
        }
        Segment head = new Segment(this);
        Segment tail = head.split(32768);
        Segment half = (p.y < head.endY) == (startY <= endY) ? head : tail;
        return half.hitCount(p, depth + 1);
    }
}
