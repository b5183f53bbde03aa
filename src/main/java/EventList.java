/**
 * A 3D vector (x, y, z). It is a script object because Matrix43.transformPoint hands it to
 * scripts.
 */
public class EventList extends ScriptObject {
    public float x;
    public float y;
    public float z;

    public EventList() {
    }

    void normalize() {
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        if (length > 0.0F) {
            x /= length;
            y /= length;
            z /= length;
        }
    }

    /** Adds n to this vector; a face that has no normal (null) adds nothing. */
    void addNormal(EventList n) {
        if (n != null) {
            x += n.x;
            y += n.y;
            z += n.z;
        }
    }

    /** The unit normal of the triangle (x0, y0, z0), (x1, y1, z1), (x2, y2, z2) into out. */
    static void faceNormal(float x0, float y0, float z0, float x1, float y1, float z1,
                           float x2, float y2, float z2, EventList out) {
        float ax = x1 - x0, ay = y1 - y0, az = z1 - z0;
        float bx = x2 - x0, by = y2 - y0, bz = z2 - z0;
        out.x = ay * bz - az * by;
        out.y = az * bx - ax * bz;
        out.z = ax * by - ay * bx;
        out.normalize();
    }
}
