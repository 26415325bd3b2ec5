package unnamed;

import java.util.Hashtable;
import java.util.Vector;

// Buddy groups: names of the 16 group slots, the buddies moved between groups, and the table of
// buddies known in this session (kept up to date by ItemStore / AccountSession).
public final class Journal {
    private Hashtable table = new Hashtable();
    private Vector moved = new Vector();
    private boolean paused = false;
    private boolean dirty = false;

    public final void tick() {
        if (dirty && !paused) {
            dirty = false;
            if (AppEngine.primaryHandler != null)
                AppEngine.primaryHandler.onRefresh();
        }
    }

    public final void clear() {
        moved.removeAllElements();
        dirty = true;
    }

    public final void add(String name) {
        String[] names = AppEngine.session.getGroupNames();
        for (int i = 1; i < names.length; i++)
            if (names[i] == null || names[i].length() == 0) {
                names[i] = name;
                dirty = true;
                return;
            }
    }

    public final void insert(int index, String name) {
        String[] names = AppEngine.session.getGroupNames();
        if (index >= 0 && index < names.length) {
            names[index] = name;
            dirty = true;
        }
    }

    public final void remove(int index) {
        String[] names = AppEngine.session.getGroupNames();
        if (index > 0 && index < names.length) {
            names[index] = "";
            dirty = true;
        }
    }

    // Slot `index` takes over the counts of the given slots.
    public final void updateIndices(int index, int[] from, int[] to) {
        int[] counts = AppEngine.session.getGroupCounts();
        for (int i = 0; from != null && to != null && i < from.length && i < to.length; i++)
            if (from[i] >= 0 && from[i] < counts.length && to[i] >= 0 && to[i] < counts.length)
                counts[to[i]] = counts[from[i]];
        dirty = true;
    }

    public final void updateIds(long[] ids, int[] groups) {
        for (int i = 0; ids != null && groups != null && i < ids.length && i < groups.length; i++)
            moved.addElement(new long[] {ids[i], groups[i]});
        dirty = true;
    }

    public final void add(ChannelItem item) {
        table.put(new Long(item.getSortKey()), item);
    }

    public final void update(ChannelItem item) {
        table.put(new Long(item.getSortKey()), item);
        dirty = true;
    }

    public final void removeById(long id) {
        Object item = table.remove(new Long(id));
        if (item != null)
            ItemStore.retireItem((ChannelItem)item);
        dirty = true;
    }

    public final void clearEntries() {
        table.clear();
    }

    public final void onAdded(ChannelItem item) {
        add(item);
        dirty = true;
    }

    public final void onRemoved(ChannelItem item) {
        table.remove(new Long(item.getSortKey()));
        dirty = true;
    }

    public final void onStateChanged(short state, ChannelItem item) {
        dirty = true;
    }

    public final void pause() {
        paused = true;
    }

    public final void resume() {
        paused = false;
    }
}
