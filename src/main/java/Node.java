/**
 * Base entry holding a type code, id, label, size and bytes, chained by nextInBucket; placeOn and
 * readDefinition do nothing, and reset drops references.
 */
class Node {
    int type;
    ResourceCache dictionary;
    Node nextInBucket;
    int characterId;
    String label;
    int width;
    int height;
    byte[] data;
    int size;

    Node() {
        type = 0;
    }

    void placeOn(Canvas canvas, Sprite sprite, int index) {
    }

    int readDefinition(Reader reader) {
        return 0;
    }

    void reset() {
        dictionary = null;
        data = null;
        nextInBucket = null;
    }
}
