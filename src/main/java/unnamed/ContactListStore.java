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

    public ContactListStore(ContactManager contactmanager, String s)
    {
        this.muted = false;
        this.dirty = false;
        this.hidden = false;
        this.locked = false;
        this.pinned = false;
        this.lastSync = 0L;
        this.lastUpdate = 0L;

        this.listType = s;
        this.items = new Vector();
    }

    public final void writeTo(DataOutputStream dataoutputstream) throws IOException {
        int i = this.items.size();
        if (this.listType.equals("recent"))
        {
            // only entries of category 1 or 5 are stored
            int j = 0;

            for (int k = 0; k < i; k++)
            {
                ListEntry listentry = (ListEntry)this.items.elementAt(k);

                if ((listentry.getCategory() == 1) || 
                        (listentry.getCategory() == 5))
                {
                    j++;
                }
            }

            i = j;
        }

        dataoutputstream.writeInt(i);
        if (this.listType.equals("recent"))
        {
            for (int l = 0; l < this.items.size(); l++)
            {
                ListEntry listentry1 = (ListEntry)this.items.elementAt(l);

                if ((listentry1.getCategory() == 1) || 
                        (listentry1.getCategory() == 5))
                {
                    dataoutputstream.writeLong(listentry1.getSortKey());
                }
            }
        }
        else if (this.listType.equals("black"))
        {
            for (int i1 = 0; i1 < this.items.size(); i1++) {
                ChannelItem channelitem = (ChannelItem)this.items.elementAt(i1);

                dataoutputstream.writeLong(channelitem.getSortKey());
                RecordStore2.writeString(channelitem.getLabel(), dataoutputstream);
                dataoutputstream.writeShort(channelitem.getSubtype());
            }
        }
        else if (this.listType.equals("buddy"))
        {
            for (int j1 = 0; j1 < this.items.size(); j1++) {
                ChannelItem channelitem1 = (ChannelItem)this.items.elementAt(j1);

                dataoutputstream.writeLong(channelitem1.getSortKey());
                RecordStore2.writeString(channelitem1.getName(), dataoutputstream);
                dataoutputstream.writeShort(channelitem1.getSubtype());
                RecordStore2.writeString(channelitem1.getAlias(), dataoutputstream);
                dataoutputstream.writeInt(channelitem1.getIconData().length);
                dataoutputstream.write(channelitem1.getIconData());

                dataoutputstream.writeByte(channelitem1.getType());
                dataoutputstream.writeLong(channelitem1.getUpdateTime());
                dataoutputstream.writeLong(channelitem1.getCheckTime());
                dataoutputstream.writeInt(channelitem1.getOffset());
                dataoutputstream.writeLong(channelitem1.getDeadline());
            }
        }

        dataoutputstream.writeBoolean(this.muted);
        dataoutputstream.writeLong(this.lastSync);
        dataoutputstream.writeBoolean(this.dirty);
        dataoutputstream.writeBoolean(this.hidden);
        dataoutputstream.writeBoolean(this.locked);
        dataoutputstream.writeBoolean(this.pinned);
        dataoutputstream.writeLong(this.lastUpdate);
    }

    public final void readFrom(DataInputStream datainputstream) throws IOException {
        this.items.removeAllElements();
        int i = datainputstream.readInt();
        if (this.listType.equals("recent"))
        {
            for (int j = 0; j < i; j++) {
                long l = datainputstream.readLong();
                ChannelItem channelitem1 = ItemStore.findInBag(l);
                if (channelitem1 != null)
                    this.items.addElement(channelitem1);
                else
                {
                    CacheEntry cacheentry = SyncHandler.findById(l);
                    if (cacheentry != null)
                        this.items.addElement(cacheentry);
                }
            }
        }
        ChannelItem channelitem;
        ChannelItem channelitem2;
        byte[] abyte0;
        if (this.listType.equals("black"))
        {
            for (int k = 0; k < i; k++) {
                long l1 = datainputstream.readLong();

                channelitem = new ChannelItem(l1, (short)4);

                channelitem2 = channelitem;
                channelitem2.setName(RecordStore2.readString(datainputstream));
                channelitem2.setSubtype(datainputstream.readShort());
                this.items.addElement(channelitem2);
            }
        }
        if (this.listType.equals("buddy"))
        {
            for (int i1 = 0; i1 < i; i1++) {
                long l2 = datainputstream.readLong();

                channelitem = new ChannelItem(l2, (short)1);

                channelitem.setName(RecordStore2.readString(datainputstream));
                channelitem.setSubtype(datainputstream.readShort());
                channelitem.setAlias(RecordStore2.readString(datainputstream));
                abyte0 = new byte[datainputstream.readInt()];
                datainputstream.read(abyte0);
                channelitem.setIconData(abyte0);
                channelitem.setType(datainputstream.readByte());
                channelitem.setUpdateTime(datainputstream.readLong());
                channelitem.setCheckTime(datainputstream.readLong());
                channelitem.setOffset(datainputstream.readInt());
                channelitem.setDeadline(datainputstream.readLong());
                this.items.addElement(channelitem);
            }
        }
        this.muted = datainputstream.readBoolean();
        this.lastSync = datainputstream.readLong();
        this.dirty = datainputstream.readBoolean();
        this.hidden = datainputstream.readBoolean();
        this.locked = datainputstream.readBoolean();
        this.pinned = datainputstream.readBoolean();
        this.lastUpdate = datainputstream.readLong();
    }

    static long getLastSync(ContactListStore contactliststore)
    {
        return contactliststore.lastSync;
    }

    static void setLastSync(ContactListStore contactliststore, long l)
    {
        contactliststore.lastSync = l;
    }

    static void setLastUpdate(ContactListStore contactliststore, long l)
    {
        contactliststore.lastUpdate = l;
    }
}
