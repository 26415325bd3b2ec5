package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** The 16 buddy-group slots of an account (record 270 + slot): name, server id, state and display order */
final class GroupStore implements StreamSerializable {
    private static final int SLOTS = 16;
    private ContactManager owner;
    private int[] ids = new int[SLOTS];
    private int[] counts = new int[SLOTS];
    private int[] states = new int[SLOTS];
    private String[] names = new String[SLOTS];
    private byte mode;
    private long counter;
    private long latest;
    boolean dirty;

    GroupStore(ContactManager owner) {
        this.owner = owner;
        clear();
    }

    // version of the group table as the server last sent it
    static void select(GroupStore store, long version) {
        store.counter = version;
    }

    static long getCounter(GroupStore store) {
        return store.counter;
    }

    static int[] getIds(GroupStore store) {
        return store.ids;
    }

    static int[] getCounts(GroupStore store) {
        return store.counts;
    }

    static int[] getStates(GroupStore store) {
        return store.states;
    }

    static String[] getNames(GroupStore store) {
        return store.names;
    }

    final String getSlotName(int slot) {
        return slot >= 0 && slot < SLOTS ? this.names[slot] : null;
    }

    // mode 0 starts a complete list: the old slots are dropped
    final void setMode(byte mode) {
        this.mode = mode;
        if (mode == 0) {
            for (int i = 1; i < SLOTS; i++) {
                this.names[i] = "";
                this.states[i] = 0;
                this.ids[i] = 0;
            }
        }
    }

    final void addEntry(int slot, String name, int id) {
        if (slot >= 0 && slot < SLOTS) {
            this.names[slot] = name == null ? "" : name;
            this.ids[slot] = id;
            this.states[slot] = 1;
            this.latest = System.currentTimeMillis();
        }
    }

    final void putEntry(int slot, String name) {
        if (slot >= 0 && slot < SLOTS) {
            this.names[slot] = name == null ? "" : name;
            this.latest = System.currentTimeMillis();
        }
    }

    // new display order: position i shows slot slots[i] whose server id is values[i]
    final void updateIds(int[] slots, int[] values) {
        if (slots == null || values == null) {
            return;
        }
        for (int i = 0; i < slots.length && i + 1 < SLOTS; i++) {
            if (slots[i] >= 0 && slots[i] < SLOTS) {
                this.counts[i + 1] = slots[i];
                if (i < values.length) {
                    this.ids[slots[i]] = values[i];
                }
            }
        }
        flush();
        this.latest = System.currentTimeMillis();
    }

    private boolean exists(int slot) {
        return this.names[slot].length() != 0 || this.states[slot] != 0;
    }

    final void clear() {
        for (int i = 0; i < SLOTS; i++) {
            this.ids[i] = 0;
            this.counts[i] = i;
            this.states[i] = 0;
            this.names[i] = "";
        }
        this.mode = 0;
        this.counter = 0L;
        this.latest = 0L;
        this.dirty = false;
    }

    // drops the slots left without a name
    final void flush() {
        for (int i = 1; i < SLOTS; i++) {
            if (this.names[i].length() == 0) {
                this.states[i] = 0;
                this.ids[i] = 0;
            }
        }
        // the display order (AppEngine.getSlotIds reads counts at the positions of the existing slots): the
        // slots still there keep their order, new ones follow, and the order is laid on the existing positions
        int[] order = new int[SLOTS];
        int n = 0;
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 1; i < SLOTS; i++) {
                int slot = pass == 0 ? this.counts[i] : i;
                boolean taken = slot <= 0 || slot >= SLOTS || !exists(slot);
                for (int j = 0; j < n && !taken; j++) {
                    taken = order[j] == slot;
                }
                if (!taken) {
                    order[n++] = slot;
                }
            }
        }
        for (int i = 1, k = 0; i < SLOTS; i++) {
            if (exists(i)) {
                this.counts[i] = order[k++];
            }
        }
    }

    final long getLatestTimestamp() {
        return this.latest;
    }

    public final void writeTo(DataOutputStream out) throws IOException {
        out.writeBoolean(this.dirty);
        out.writeLong(this.counter);
        out.writeLong(this.latest);
        for (int i = 0; i < SLOTS; i++) {
            out.writeInt(this.ids[i]);
            out.writeInt(this.counts[i]);
            out.writeInt(this.states[i]);
            out.writeUTF(this.names[i]);
        }
    }

    public final void readFrom(DataInputStream in) throws IOException {
        this.dirty = in.readBoolean();
        this.counter = in.readLong();
        this.latest = in.readLong();
        for (int i = 0; i < SLOTS; i++) {
            this.ids[i] = in.readInt();
            this.counts[i] = in.readInt();
            this.states[i] = in.readInt();
            this.names[i] = in.readUTF();
        }
    }
}
