class Node {
    int flags;
    ResourceCache body;
    Node parent;
    int rank;
    String label;
    int width;
    int height;
    byte[] data;
    int size;

    Node() {
        flags = 0;
    }

    void init(Canvas canvas, Sprite sprite, int index) {
    }

    int measure(Reader reader) {
        return 0;
    }

    void reset() {
        body = null;
        data = null;
        parent = null;
    }
}
