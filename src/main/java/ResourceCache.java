import java.util.Hashtable;

/**
 * Hash of Nodes in 64 buckets chosen by characterId & 63. Entries with colliding ids are chained
 * through Node.nextInBucket, and labelled entries are also indexed by name.
 */
public class ResourceCache
extends Renderer
{
    blaze3d engine;
    String name;
    Canvas owner;
    boolean visible;
    int width;
    int height;
    Bounds zone;
    boolean dirty=false;
    Node[] buckets=new Node[64];
    /**
     * Initial capacity 10 and load factor 0.5, so the table grows once it holds more than 5 names.
     */
    Hashtable namedEntries=new Hashtable( 10 , 0.5f);
    ResourceCache parent2;
    Reader loader;
    SignalFlag lock;

    ResourceCache(blaze3d engine,
                  String name)
    {
        this.engine = engine;
        this.name = name;
        this.loader = new Reader(this.engine , this);
        this.lock = new SignalFlag(false);
        this.dictionary = this;
    }

    /**
     * Walks the chain of bucket id & 63 and returns the first node whose id matches exactly,
     * or null at the end of the chain.
     */
    synchronized Node getEntry(final int id)
    {
        final boolean initialStrictMode=Renderer.strictMode;
        Node entry=this.buckets[id & 63];
        // In strict mode the chain is advanced once before the first check.
        boolean checkEntry=!initialStrictMode;
        while(true)
        {
            if(checkEntry)
            {
                if(entry != null)
                {
                    if(initialStrictMode)
                    {
                        return entry;
                    }
                    if(entry.characterId != id)
                    {
                        checkEntry = false;
                        continue;
                    }
                }
                return entry;
            }
            entry = entry.nextInBucket;
            checkEntry = true;
        }
    }

    synchronized Node getByName(final String name)
    {
        return (Node)this.namedEntries.get(name);
    }

    /**
     * Hashtable.put replaces an earlier node stored under the same label.
     */
    void putByName(final String name,
                   final Node entry)
    {
        this.namedEntries.put(name , entry);
    }

    /**
     * Copies every labelled node into sink by reference and never overwrites a name that sink
     * already holds.
     */
    void copyInto(final ResourceCache sink)
    {
        final boolean initialStrictMode=Renderer.strictMode;
        int bucket=0;
        boolean checkIndex=!initialStrictMode;
        while(true)
        {
            if(checkIndex)
            {
                if(bucket >= 64)
                {
                    return;
                }
                checkIndex = false;
                continue;
            }
            Node entry=this.buckets[bucket & 63];
            boolean checkEntry=!initialStrictMode;
            while(true)
            {
                if(checkEntry)
                {
                    if(entry == null)
                    {
                        ++bucket;
                        checkIndex = true;
                        break;
                    }
                    checkEntry = false;
                    continue;
                }
                if(entry.label != null && sink.getByName(entry.label) == null)
                {
                    sink.putByName(entry.label , entry);
                }
                entry = entry.nextInBucket;
                checkEntry = true;
            }
        }
    }

    /**
     * Pushes onto the head of the bucket, so a newer node with the same id shadows an older one
     * in getEntry. A null entry is ignored.
     */
    synchronized void putEntry(final int id,
                               final Node entry)
    {
        if(entry == null )
        {
            return;
        }
        entry.nextInBucket = this.buckets[id & 63];
        this.buckets[id & 63] = entry;
        entry.characterId = id;
        entry.dictionary = this;
        if(entry.label != null )
        {
            this.putByName(entry.label , entry);
        }
    }

    /**
     * Resets every chained node and then the loader. Afterwards buckets and loader are null, so
     * the cache cannot be used again.
     */
    void reset()
    {
        final boolean initialStrictMode=Renderer.strictMode;
        int bucket=0;
        boolean checkIndex=!initialStrictMode;
        while(true)
        {
            Node entry;
            if(checkIndex)
            {
                if(bucket < 64)
                {
                    checkIndex = false;
                    continue;
                }
                this.loader.reset();
                this.loader = null;
                this.owner = null;
                entry = this;
                if(! initialStrictMode)
                {
                    this.buckets = null;
                    return;
                }
            }
            else
            {
                entry = this.buckets[bucket & 63];
            }
            boolean checkEntry=!initialStrictMode;
            while(true)
            {
                if(checkEntry)
                {
                    if(entry == null)
                    {
                        ++bucket;
                        checkIndex = true;
                        break;
                    }
                    checkEntry = false;
                    continue;
                }
                // The next link is read before reset so the walk does not depend on what reset
                // leaves in nextInBucket.
                final Node sibling=entry.nextInBucket;
                entry.reset();
                entry = sibling;
                checkEntry = true;
            }
        }
    }

    /** The engine's font, for fields that embed none; made from the platform's sans-serif font on first use. */
    FontTable getDefaultFont()
    {
        if(this.engine.fontTable == null)
        {
            this.engine.fontTable = new FontTable(new java.awt.Font(java.awt.Font.SANS_SERIF , java.awt.Font.PLAIN , 1024));
        }
        return this.engine.fontTable;
    }
}
