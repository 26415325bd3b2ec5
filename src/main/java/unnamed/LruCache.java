/*
 * Keeps cache entries in a singly linked list that hangs from the sentinel head through each
 * Slot2's parent field. The list is sorted by ObjectCache.compareEntries, and equal entries keep
 * their insertion order. size is the remaining budget: put and insertEntry subtract a value's
 * charge, removeEntry adds it back, and clear resets it to capacity. findFor tells how far from
 * the front entries must go to make room.
 */
package unnamed;

abstract class LruCache {
    protected int size;
    protected int capacity;
    protected LruCache overflow;
    /**
     * Sentinel that holds no value; the first real entry is head.parent.
     */
    protected Slot2 head = new Slot2();

    protected LruCache() {
    }

    protected abstract Persistable loadValue(Slot2 entry);
    protected abstract int sizeOf(Persistable value);
    protected abstract void release(Slot2 entry);

    // Moves the entry after head that is newEntry to its sorted position and stamps its time.
    protected final void refresh(Slot2 newEntry) {
        Slot2 prev = head;
        Slot2 cur = null;
        while (prev != null) {
            // newEntry is unlinked and restamped before any comparison, so it is placed by its new
            // time. The same pass then relinks it before the first later entry that sorts after
            // it, so it only stays put or moves toward the tail. If it is not in the list, nothing
            // changes.
            if ((cur == null) && (prev.parent == newEntry)) {
                cur = prev.parent;
                prev.parent = cur.parent;
                cur.elapsed = System.currentTimeMillis();
            }

            if ((cur != null) && ((prev.parent == null) || (ObjectCache.compareEntries(prev.parent, newEntry) > 0))) {
                cur.parent = prev.parent;
                prev.parent = cur;
                break;
            }
            prev = prev.parent;
        }
    }

    protected final Slot2 insertEntry(Persistable value, Slot2 newEntry) {
        int contentSize = sizeOf(value);
        this.size -= value.getTypeId();
        newEntry.payload = this;
        newEntry.hash = contentSize;

        Slot2 prev;
        Slot2 sentinel = this.head;
        // Stops before the first entry that sorts after newEntry, so ties go behind existing equal
        // entries.
        for (prev = sentinel; (prev.parent != null) && (ObjectCache.compareEntries(prev.parent, newEntry) <= 0); prev = prev.parent);
        newEntry.parent = prev.parent;
        prev.parent = newEntry;
        return newEntry;
    }

    protected final Slot2 put(Persistable value, Object key, int priority) {
        int contentSize = sizeOf(value);
        this.size -= value.getTypeId();
        // The charge is stored in index so that removeEntry can credit it back.
        Slot2 entry = new Slot2();
        entry.clazz = value.getClass();
        entry.value = key;
        entry.index = value.getTypeId();
        entry.hash = contentSize;
        entry.elapsed = System.currentTimeMillis();
        entry.payload = this;
        entry.depth = priority;

        Slot2 prev;
        Slot2 sentinel = this.head;
        for (prev = sentinel; (prev.parent != null) && (ObjectCache.compareEntries(prev.parent, entry) <= 0); prev = prev.parent);
        entry.parent = prev.parent;
        prev.parent = entry;
        return entry;
    }

    protected final Persistable getValue(Slot2 entry) {
        return loadValue(entry);
    }

    // Returns the entry up to which entries must be freed to get requiredSize, or null if that is not possible.
    protected final Slot2 findFor(int requiredSize, int timestamp) {
        // There is already enough free budget; returning head means nothing has to be evicted.
        if (this.size >= requiredSize) {
            return this.head;
        }

        Slot2 prev = this.head;
        int available = this.size;
        while (prev != null) {
            // From head onward, the head's own index included, each node is checked with
            // compareTimes, and a result of 0 or more ends the search with null. Example: with
            // size 10 and a need of 30, nodes charging 8 and then 15 give 18 and then 33, so the
            // second node is returned.
            if (ObjectCache.compareTimes(prev.depth, prev.elapsed, timestamp, System.currentTimeMillis()) >= 0) {
                return null;
            }

            available += prev.index;
            if (available >= requiredSize) {
                break;
            }

            prev = prev.parent;
        }
        return prev;
    }

    protected final void removeEntry(Slot2 entry) {
        release(entry);
        // release runs while the entry is still linked; the charge is credited back before
        // unlinking.
        this.size += entry.index;
        for (Slot2 cur = this.head; cur.parent != null; cur = cur.parent) {
            if (cur.parent == entry) {
                cur.parent = entry.parent;
                break;
            }
        }
    }

    protected void clear() {
        while (this.head.parent != null) {
            Slot2 entry = this.head.parent;
            this.head.parent = this.head.parent.parent;
            release(entry);
        }
        // Every entry has been released, so the whole capacity is free again.
        this.size = this.capacity;
    }
}
