/*
 * Persists one list of items whose stream layout depends on the list type given at construction:
 * "recent", "black" or "buddy". writeTo emits an int count, then the per-type entry fields, then a
 * trailer of five flags and two timestamps. readFrom clears the list and must consume exactly the
 * same sequence. The "recent" form stores only ids and rebuilds entries by looking them up in
 * ItemStore and then SyncHandler. For any other list type only the count and trailer are written
 * and read, so the list comes back empty.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

final class ContactListStore
        implements StreamSerializable
{
    public Vector items;
    public boolean muted;
    private long lastSync;
    public boolean dirty;
    public boolean hidden;
    public boolean locked;
    public boolean pinned;
    private String listType;
    private long lastUpdate;

    /**
     * Clears the entries and zeroes every flag and both timestamps. The list type is kept, so the
     * store can be refilled or read again.
     */
    public final void reset()
    {
        this.items.removeAllElements();
        this.muted = (this.dirty = this.hidden = this.locked = this.pinned = false);
        this.lastUpdate = (this.lastSync = 0L);
    }

    public final void clear()
    {
        reset();
    }

    public ContactListStore(ContactManager manager, String listType)
    {
        this.muted = false;
        this.dirty = false;
        this.hidden = false;
        this.locked = false;
        this.pinned = false;
        this.lastSync = 0L;
        this.lastUpdate = 0L;

        this.listType = listType;
        this.items = new Vector();
    }

    public final void writeTo(DataOutputStream out) throws IOException {
        // For "recent" the count has to be known before anything is written, because it comes
        // before the entries and only categories 1 and 5 are kept. For example, items with
        // categories 1, 3 and 5 write a count of 2 followed by two ids.
        int count = this.items.size();
        if (this.listType.equals("recent"))
        {
            // only entries of category 1 or 5 are stored
            int stored = 0;

            for (int i = 0; i < count; i++)
            {
                ListEntry entry = (ListEntry)this.items.elementAt(i);

                if ((entry.getCategory() == 1) || 
                        (entry.getCategory() == 5))
                {
                    stored++;
                }
            }

            count = stored;
        }

        out.writeInt(count);
        // This pass uses the same category filter as the counting pass. Both loops must stay in
        // step, or readFrom will read past the entries into the trailer.
        if (this.listType.equals("recent"))
        {
            for (int i = 0; i < this.items.size(); i++)
            {
                ListEntry entry = (ListEntry)this.items.elementAt(i);

                if ((entry.getCategory() == 1) || 
                        (entry.getCategory() == 5))
                {
                    out.writeLong(entry.getSortKey());
                }
            }
        }
        else if (this.listType.equals("black"))
        {
            // Each "black" entry is a sort key, a label string and a short subtype, in the order
            // readFrom expects.
            for (int i = 0; i < this.items.size(); i++) {
                ChannelItem item = (ChannelItem)this.items.elementAt(i);

                out.writeLong(item.getSortKey());
                RecordStore2.writeString(item.getLabel(), out);
                out.writeShort(item.getSubtype());
            }
        }
        else if (this.listType.equals("buddy"))
        {
            // Each "buddy" entry is an id, name, subtype, alias, length-prefixed icon bytes, a
            // type byte, two longs, an int offset and a deadline long. getIconData must return an
            // array, because its length is taken.
            for (int i = 0; i < this.items.size(); i++) {
                ChannelItem item = (ChannelItem)this.items.elementAt(i);

                out.writeLong(item.getSortKey());
                RecordStore2.writeString(item.getName(), out);
                out.writeShort(item.getSubtype());
                RecordStore2.writeString(item.getAlias(), out);
                out.writeInt(item.getIconData().length);
                out.write(item.getIconData());

                out.writeByte(item.getType());
                out.writeLong(item.getUpdateTime());
                out.writeLong(item.getCheckTime());
                out.writeInt(item.getOffset());
                out.writeLong(item.getDeadline());
            }
        }

        // The trailer order is boolean, long, four booleans, long, and readFrom matches it.
        out.writeBoolean(this.muted);
        out.writeLong(this.lastSync);
        out.writeBoolean(this.dirty);
        out.writeBoolean(this.hidden);
        out.writeBoolean(this.locked);
        out.writeBoolean(this.pinned);
        out.writeLong(this.lastUpdate);
    }

    public final void readFrom(DataInputStream in) throws IOException {
        // Reading replaces the list rather than appending to it.
        this.items.removeAllElements();
        int count = in.readInt();
        if (this.listType.equals("recent"))
        {
            for (int i = 0; i < count; i++) {
                long id = in.readLong();
                // Ids found in neither ItemStore nor SyncHandler are skipped. The list can then
                // end up shorter than count, while the stream stays aligned because each id has
                // already been read.
                ChannelItem item = ItemStore.findInBag(id);
                if (item != null)
                    this.items.addElement(item);
                else
                {
                    CacheEntry entry = SyncHandler.findById(id);
                    if (entry != null)
                        this.items.addElement(entry);
                }
            }
        }
        if (this.listType.equals("black"))
        {
            for (int i = 0; i < count; i++) {
                long id = in.readLong();

                // Black entries are created with the constant 4 and buddy entries with 1; only the
                // stored fields are restored.
                ChannelItem item = new ChannelItem(id, (short)4);

                item.setName(RecordStore2.readString(in));
                item.setSubtype(in.readShort());
                this.items.addElement(item);
            }
        }
        if (this.listType.equals("buddy"))
        {
            for (int i = 0; i < count; i++) {
                long id = in.readLong();

                ChannelItem item = new ChannelItem(id, (short)1);

                item.setName(RecordStore2.readString(in));
                item.setSubtype(in.readShort());
                item.setAlias(RecordStore2.readString(in));
                // The icon array is sized from the stored length before it is filled.
                byte[] icon = new byte[in.readInt()];
                in.read(icon);
                item.setIconData(icon);
                item.setType(in.readByte());
                item.setUpdateTime(in.readLong());
                item.setCheckTime(in.readLong());
                item.setOffset(in.readInt());
                item.setDeadline(in.readLong());
                this.items.addElement(item);
            }
        }
        this.muted = in.readBoolean();
        this.lastSync = in.readLong();
        this.dirty = in.readBoolean();
        this.hidden = in.readBoolean();
        this.locked = in.readBoolean();
        this.pinned = in.readBoolean();
        this.lastUpdate = in.readLong();
    }

    /**
     * These static accessors give same-package code access to the private timestamps.
     */
    static long getLastSync(ContactListStore store)
    {
        return store.lastSync;
    }

    static void setLastSync(ContactListStore store, long time)
    {
        store.lastSync = time;
    }

    static void setLastUpdate(ContactListStore store, long time)
    {
        store.lastUpdate = time;
    }
}
