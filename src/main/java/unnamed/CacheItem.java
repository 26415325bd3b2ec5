package unnamed;

/** A remembered id with its name and kind (LRU lists of CacheEntry and SyncHandler) */
final class CacheItem {
    long key;
    String text = "";
    String name = "";
    short kind;

    CacheItem(long key) {
        this.key = key;
    }

    public final boolean equals(Object o) {
        return o instanceof CacheItem && ((CacheItem) o).key == this.key;
    }

    public final int hashCode() {
        return (int) (this.key ^ (this.key >>> 32));
    }
}
