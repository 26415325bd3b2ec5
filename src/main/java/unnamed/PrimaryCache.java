package unnamed;

import java.util.Hashtable;

/** First tier of ObjectCache: keeps the objects themselves; size counts their serialized size */
final class PrimaryCache extends LruCache {
    private Hashtable values = new Hashtable();
    private int nextHandle;

    PrimaryCache(int capacity) {
        this.capacity = capacity;
        this.size = capacity;
    }

    // stores the value and returns the handle kept in the slot
    protected final int sizeOf(Persistable value) {
        int handle = ++this.nextHandle;
        this.values.put(new Integer(handle), value);
        return handle;
    }

    protected final Persistable loadValue(Slot2 entry) {
        return (Persistable) this.values.get(new Integer(entry.hash));
    }

    protected final void release(Slot2 entry) {
        this.values.remove(new Integer(entry.hash));
    }
}
