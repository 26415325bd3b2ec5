/*
 * Holds a list of CacheEntry records plus a store-wide dirty flag, and writes them to or reads
 * them from data streams. readFrom must read the fields in exactly the order writeTo writes them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

final class ItemStore2 implements StreamSerializable {

    private boolean dirty;

    private Vector entries;


    /**
     * The manager argument is not kept, and a new store starts empty and not dirty.
     */
    ItemStore2(ContactManager manager) {
        this.dirty = false;
        this.entries = new Vector();
    }

    public final void clear() {
        this.entries.removeAllElements();
        this.dirty = false;
    }

    /**
     * 通过 DataOutputStream 写入数据
     */
    public final void writeTo(DataOutputStream out) throws IOException {
        // The count prefix tells readFrom how many records follow.
        out.writeInt(this.entries.size());

        for(int i = 0; i < this.entries.size(); ++i) {
            CacheEntry entry = (CacheEntry)this.entries.elementAt(i);
            out.writeLong(entry.getKey());
            out.writeLong(entry.getId());
            out.writeByte(entry.getType());
            RecordStore2.writeString(entry.getLabel(), out);
            out.writeShort(entry.getSubtype());
            out.writeLong(entry.getExpiry());
            // Each record's own dirty flag comes after its other fields, and the store-wide flag
            // comes after all records.
            out.writeBoolean(entry.dirty);
        }

        out.writeBoolean(this.dirty);
    }

    public final void readFrom(DataInputStream in) throws IOException {
        // Existing entries are discarded first, so reading replaces the list rather than adding to
        // it.
        this.entries.removeAllElements();
        int count = in.readInt();

        for(int i = 0; i < count; ++i) {
            CacheEntry entry;
            (entry = new CacheEntry(in.readLong())).setId(in.readLong());
            entry.setType(in.readByte());
            entry.setName(RecordStore2.readString(in));
            entry.setSubtype(in.readShort());
            entry.setExpiry(in.readLong());
            entry.dirty = in.readBoolean();
            this.entries.addElement(entry);
        }

        this.dirty = in.readBoolean();
    }

    /**
     * 获取 entries
     */
    static Vector getEntries(ItemStore2 store) {
        // The vector itself is returned, so changes made by callers change the store directly.
        return store.entries;
    }

    /**
     * 获取 dirty
     */
    static boolean isDirtyOf(ItemStore2 store) {
        return store.dirty;
    }

    /**
     * 设置 dirty
     */
    static void setDirtyOf(ItemStore2 store, boolean dirty) {
        store.dirty = dirty;
    }
}
