package unnamed;

import java.util.Hashtable;
import java.util.Vector;

// Buddy groups: names of the 16 group slots, the buddies moved between groups, and the table of
// buddies known in this session (kept up to date by ItemStore / AccountSession).
// The group table is the server's (cmd 133: u8 n | n*(u8 slot, u32 value, str name); a request with n = 0
// only asks for it, a name sets group `slot` (empty: deletes it), a buddy uin as value moves it into `slot`;
// every reply carries the whole table). The group manager (FileSendScreen) hears the outcome through
// ChatUi.setLevel: 12 table changed, 27 group added, 170 buddies moved, 16 failed.
public final class Journal implements PacketListener {
    private Hashtable table = new Hashtable();
    private Vector moved = new Vector();
    private boolean paused = false;
    private boolean dirty = false;
    private boolean requested = false;
    private int pending = 12;

    public final void tick() {
        if (!AppEngine.isOnline())
            requested = false;
        else if (!requested) {
            requested = true;
            send(12, new byte[0], 0L, new String[0]);
        }
        if (dirty && !paused) {
            dirty = false;
            if (AppEngine.primaryHandler != null)
                AppEngine.primaryHandler.onRefresh();
        }
    }

    private void send(int event, byte[] slots, long value, String[] names) {
        pending = event;
        AppEngine.dispatcher.sendMulti(slots.length, slots, value, names, this);
    }

    // asks the server for the group table again
    public final void clear() {
        moved.removeAllElements();
        send(12, new byte[0], 0L, new String[0]);
    }

    public final void add(String name) {
        String[] names = AppEngine.session.getGroupNames();
        for (int i = 1; i < names.length; i++)
            if (names[i] == null || names[i].length() == 0) {
                send(27, new byte[] {(byte)i}, 0L, new String[] {name});
                return;
            }
        AppEngine.primaryHandler.setLevel(16);
    }

    public final void insert(int index, String name) {
        send(12, new byte[] {(byte)index}, 0L, new String[] {name});
    }

    public final void remove(int index) {
        send(12, new byte[] {(byte)index}, 0L, new String[] {""});
    }

    // New order of the groups: position i shows slot slots[i] (kept with the table in RMS).
    public final void updateIndices(int index, int[] slots, int[] values) {
        AppEngine.session.updateRemarkIds(slots, values);
        AppEngine.session.setRemarkDirty();
        AppEngine.primaryHandler.setLevel(12);
    }

    // moves the buddies ids[i] into the groups groups[i], one request each
    public final void updateIds(long[] ids, int[] groups) {
        for (int i = 0; ids != null && groups != null && i < ids.length && i < groups.length; i++) {
            moved.addElement(new long[] {ids[i], groups[i]});
            send(170, new byte[] {(byte)groups[i]}, ids[i], new String[] {""});
        }
    }

    public final void onPacket(Packet2 packet) {
        if (packet.command != 133)
            return;
        if (packet.status == 1 || !(packet instanceof KeyTable)) {
            moved.removeAllElements();
            AppEngine.primaryHandler.setLevel(16);
            return;
        }
        KeyTable t = (KeyTable)packet;
        AppEngine.session.setRemarkMode((byte)0);
        for (int i = 0; i < t.ids.length; i++)
            AppEngine.session.addRemark((int)t.refs[i], t.names[i], (int)t.ids[i]);
        AppEngine.session.flushRemarks();
        AppEngine.session.setRemarkDirty();
        if (pending == 170) {
            if (moved.size() == 0)
                return;
            long[] m = (long[])moved.elementAt(0);
            moved.removeElementAt(0);
            ChannelItem item = AppEngine.findChannel(m[0]);
            if (item != null)
                item.setGroup((byte)m[1]);
            if (moved.size() > 0)
                return;
        }
        dirty = true;
        AppEngine.primaryHandler.setLevel(pending);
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
