package unnamed;

import java.util.Hashtable;
import java.util.Vector;

// Buddy requests (add / answer / delete / remark, cmd 108 and 107) and the read state of the message list.
public final class ItemController implements PacketListener {
    private Hashtable states = new Hashtable();
    private Hashtable requests = new Hashtable();
    private Vector unread = new Vector();
    private long cursor = 0L;
    private long[] order = null;
    private int ticks = 0;

    public final void tick() {
        // a request left without answer for 30 s is forgotten
        if (states.size() > 0 && ++ticks >= 30) {
            ticks = 0;
            states.clear();
        }
    }

    public final void selectItem(ChannelItem item) {
        AppEngine.dispatcher.requestInfo(item.getSortKey(), (short)2, AppEngine.messageCache);
    }

    public final short deleteItem(ChannelItem item) {
        if (item == null || !AppEngine.isOnline())
            return -1;
        AppEngine.dispatcher.sendTypedByte((byte)0x0C, item.getSortKey(), (byte)2, this);
        return 0;
    }

    public final void sendRecord(short first, short second, short third, boolean flag) {
        AppEngine.dispatcher.sendTriple(first, second, third, this);
    }

    public final void sendText(String text) {
        AppEngine.dispatcher.sendEncodedText(text, this);
    }

    // 2 = own number, 3 = already a buddy, 4 = not a QQ number; else the add request is sent.
    public final short openItem(long uin) {
        if (!AppEngine.isValidId(uin))
            return 4;
        if (uin == AppEngine.getUserId())
            return 2;
        if (ItemStore.findInBag(uin) != null)
            return 3;
        states.put(new Long(uin), new Short((short)1));
        ticks = 0;
        AppEngine.dispatcher.sendTypedByte((byte)0x0C, uin, (byte)0, this);
        return 0;
    }

    public final short renameItem(ChannelItem item, String alias) {
        AppEngine.dispatcher.sendRecordName((byte)1, item.getSortKey(), alias, this);
        return 0;
    }

    // Requests received from uin (Message2 records of cmd 86 kind 6 kept by record()).
    public final Vector loadList(long uin) {
        Vector list = (Vector)requests.get(new Long(uin));
        return list == null ? new Vector() : list;
    }

    final void record(long uin, Message2 message) {
        Vector list = (Vector)requests.get(new Long(uin));
        if (list == null)
            requests.put(new Long(uin), list = new Vector());
        list.addElement(message);
    }

    public final void sendPacket(int count, byte[] types, long id, String[] texts) {
        AppEngine.dispatcher.sendMulti(count, types, id, texts, this);
    }

    public final void sendQuery(long uin, String text) {
        AppEngine.dispatcher.sendNamedB((byte)0x1D, uin, (byte)0, text, this);
    }

    // Verification text sent with an add request.
    public final void setName(long uin, String text) {
        AppEngine.dispatcher.sendNamed((byte)0x1B, uin, (byte)0, text, this);
    }

    // Refuse / accept a request from uin.
    public final void requestDetails(long uin) {
        requests.remove(new Long(uin));
        AppEngine.dispatcher.sendTypedByte((byte)0x0C, uin, (byte)1, this);
    }

    public final void requestDelete(long uin) {
        requests.remove(new Long(uin));
        AppEngine.dispatcher.sendTypedByte((byte)0x0C, uin, (byte)3, this);
    }

    public final void sendLabel(long uin, String text) {
        AppEngine.dispatcher.sendNamed((byte)0x1B, uin, (byte)2, text, this);
    }

    public final void deactivate(ListEntry entry) {
        unread.removeElement(entry);
    }

    public final void markRead(CacheEntry entry) {
        unread.removeElement(entry);
    }

    public final void setCursor(long id) {
        cursor = id;
    }

    // Group id followed by the member uins still to be sent, or null.
    public final long[] pollOrder() {
        long[] result = order;
        order = null;
        return result;
    }

    public final void flush() {
        AppEngine.dispatcher.process();
    }

    public final void onPacket(Packet2 packet) {
        if (packet.status == 1)
            RecentBuddyCache.reportErrorWithText(packet.command, packet.text);
    }
}
