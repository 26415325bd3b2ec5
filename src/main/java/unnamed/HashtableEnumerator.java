/*
 * Enumerates a chained hash table's keys or values, chosen by returnKeys, by walking the bucket
 * array from the last index down to zero and following each entry's next link. hasMoreElements
 * preloads the next entry into nextEntry, so a following nextElement returns it without scanning
 * again. nextElement throws NoSuchElementException once every bucket is spent.
 */
package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

final class HashtableEnumerator implements Enumeration {
    private boolean returnKeys;
    private int index;
    private HashEntry[] buckets;
    private HashEntry nextEntry;

    public final boolean hasMoreElements() {
        if (this.nextEntry != null) {
            return true;
        }
        do {
            int i = this.index;
            // The index is decremented before the test, so it ends at -1 once bucket 0 has been
            // passed.
            this.index = i - 1;
            if (i <= 0) {
                return false;
            }
        } while ((this.nextEntry = this.buckets[this.index]) == null);
        return true;
    }

    public final Object nextElement() {
        if (this.nextEntry == null) {
            while (true) {
                int nextIndex = this.index;
                this.index = nextIndex - 1;
                if (nextIndex <= 0 || (this.nextEntry = this.buckets[this.index]) != null) {
                    break;
                }
            }
        }
        if (this.nextEntry != null) {
            HashEntry result = this.nextEntry;
            this.nextEntry = result.next;
            return this.returnKeys ? result.key : result.value;
        }
        throw new NoSuchElementException("HashtableEnumerator");
    }

    HashtableEnumerator(UsageHashtable owner, HashEntry[] buckets, boolean returnKeys) {
        this.buckets = buckets;
        this.returnKeys = returnKeys;
        // Starting at the array length means the first decrement lands on the last bucket.
        this.index = this.buckets.length;
    }
}
