package unnamed;

import java.util.Vector;

// DataListener used until a screen registers: group events are not consumed.
public final class DefaultResultHandler implements DataListener {
    public final void onClose() {
    }

    public final void onItems(int type, Vector items) {
    }

    public final boolean onItem(CacheEntry entry, Message2 message) {
        return false;
    }
}
