/**
 * One placed object on a timeline, from the frame it is placed to the frame it is removed. Its
 * matrix and colour transform may change on later frames: each kind keeps a chain of References
 * ordered by frame (kind 0 matrices, kind 1 colour transforms, kind 2 the chain handed in).
 */
class Sprite {
    int firstFrame;
    int lastFrame;
    int characterId;
    int sortKey;
    int ratio;
    String label;
    int clipDepth;
    Reference[] entries = new Reference[3];
    Sprite next;
    Sprite previous;

    Sprite(int firstFrame, int lastFrame, int characterId, int depth, AffineTransform matrix, ColorTransform colorTransform,
           int ratio, String label, int clipDepth, Reference ref) {
        this.firstFrame = firstFrame;
        this.lastFrame = lastFrame;
        this.characterId = characterId;
        this.sortKey = depth;
        this.ratio = ratio;
        this.label = label;
        this.clipDepth = clipDepth;
        add(0, matrix == null ? null : new Reference(matrix, firstFrame));
        add(1, colorTransform == null ? null : new Reference(colorTransform, firstFrame));
        entries[2] = ref;
    }

    /** Appends a change that starts at frame entry.index. */
    void add(int kind, Reference entry) {
        if (entry == null) {
            return;
        }
        if (entries[kind] == null) {
            entries[kind] = entry;
            return;
        }
        Reference last = entries[kind];
        while (last.next != null) {
            last = last.next;
        }
        last.next = entry;
    }

    /**
     * The entry of the given kind in force at frame, or null when it is current (or there is
     * none). index is the frame the caller last looked at.
     */
    Reference findEntry(int kind, Reference current, int index, int frame) {
        Reference found = null;
        for (Reference r = entries[kind]; r != null && r.index <= frame; r = r.next) {
            found = r;
        }
        return found == current ? null : found;
    }

    /** The clip depth that this object masks up to, or -1. */
    int getClipDepth(int frame) {
        return clipDepth;
    }
}
