/*
 * Callback contract for item batches, single cache entries with messages, and close.
 */
package unnamed;

import java.util.Vector;

public interface DataListener {
    void onClose();

    void onItems(int type, Vector items);

    boolean onItem(CacheEntry entry, Message2 message);
}
