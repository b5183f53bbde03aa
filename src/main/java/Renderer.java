import java.util.Vector;

public class Renderer extends Node {

    volatile int progress = -1;

    public int bucketCount;

    Sprite headNode;
    Sprite tailNode;
    Vector indexValues = new Vector();
    Vector nameKeys = new Vector();

    JavaBridgeFunction[] chainsA;
    JavaBridgeFunction[] chainsB;
    public JavaBridgeFunction current;

    public static boolean strictMode;

    Renderer() {
        super.flags = 0x6;
    }

    /**
     * Reads rank and the bucket count, rebuilds both chain tables, then loads through a
     * 65536-entry sprite table.
     */
    int measure(Reader bs) {
        super.rank = bs.readU16();
        allocate(bs.readU16());
        Sprite[] sp0 = new Sprite[65536];
        bs.load(this, sp0);

        return super.rank;
    }

    /**
     * A clip placed on a timeline becomes a Canvas with its own SceneGroup.
     */
    void init(Canvas canvas, Sprite sprite, int index) {
        canvas.placeClip(this, sprite, index);
    }

    /**
     * Any chains held before are dropped, because both tables are replaced.
     */
    final void allocate(int count) {
        bucketCount = count;
        chainsA = new JavaBridgeFunction[bucketCount];
        chainsB = new JavaBridgeFunction[bucketCount];
    }

    /**
     * Names are lower-cased, so lookups ignore case. If a name is registered twice, lookup returns
     * the first value.
     */
    final void register(int value, String name) {
        name = name.toLowerCase();
        nameKeys.addElement(name);
        indexValues.addElement(new Integer(value));
    }

    /**
     * Returns -1 for an unknown name. That is the same result as a registered value of -1.
     */
    final int lookupIndex(String name) {
        name = name.toLowerCase();
        int pos = nameKeys.indexOf(name);
        if (pos == -1) {
            return -1;
        } else {
            return ((Integer) indexValues.elementAt(pos)).intValue();
        }
    }

    /**
     * Outside strict mode this walks next links to the tail and appends there, so each add costs
     * time linear in the chain length. The node's own next link is kept.
     */
    final void addToChain(int index, JavaBridgeFunction node) {
        boolean strict = Renderer.strictMode;
        JavaBridgeFunction chain0;
        if ((chain0 = chainsA[index]) == null) {
            chain0 = chainsA[index] = node;
            if (!strict) return;
        }
        for (; strict || chain0.next != null; ) {
            chain0 = chain0.next;
            if (strict) break;
        }
        chain0.next = node;
    }

    final void addToAltChain(int index, JavaBridgeFunction node) {
        boolean strict = Renderer.strictMode;
        JavaBridgeFunction chain0;
        if ((chain0 = chainsB[index]) == null) {
            chain0 = chainsB[index] = node;
            if (!strict) return;
        }
        for (; strict || chain0.next != null; ) {
            chain0 = chain0.next;
            if (strict) break;
        }
        chain0.next = node;
    }

    void syncProgress() {
        progress = bucketCount;
    }

    /**
     * This polls every 50 ms until every bucket is done or progress passes index + 1. progress
     * starts at -1, and any exception from sleep is swallowed.
     */
    void waitForRow(int index) {
        while (progress != bucketCount && progress <= index + 1) {
            try { Thread.sleep(50); } catch (Exception exception) { }
        }
    }

    void flushChain(Canvas canvas, int index) {
        JavaBridgeFunction chain = chainsB[index];
        boolean strict = Renderer.strictMode;
        for (; strict || chain != null; ) {
            // next is read before render so the walk does not depend on the node's next
            // afterwards. The bucket is emptied once it has been drawn.
            JavaBridgeFunction next = chain.next;
            chain.callMethod(canvas, null);
            chain = next;
            if (strict) break;
        }
        chainsB[index] = null;
    }

    /**
     * parent serves as the back link, making this a doubly linked list appended at the tail.
     */
    void appendNode(Sprite node) {
        if (tailNode != null) {
            tailNode.next = node;
            if (Renderer.strictMode) {
                headNode = node;
            }
        } else {
            headNode = node;
        }
        node.next = null;
        node.parent = tailNode;
        tailNode = node;
    }
}
