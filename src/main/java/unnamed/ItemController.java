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
    // the search result list (number search = the profile query, cmd 90) and the last cmd-108 request
    private Vector found = new Vector();
    private int lastSub = 0;
    private long lastUin = 0L;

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
        sent(0x0D, item.getSortKey());
        AppEngine.messageCache.removeItem(item);   // off the buddy list at once (the black list drops buddies)
        AppEngine.dispatcher.sendTypedByte((byte)0x0C, item.getSortKey(), (byte)2, this);
        return 0;
    }

    public final void sendRecord(short first, short second, short third, boolean flag) {
        AppEngine.dispatcher.sendTriple(first, second, third, this);
    }

    // Keyword search (cmd 120, 条件查找 / 查找群 in InfoScreen): the list `found` is filled when the answer arrives.
    public final void sendText(String text) {
        found = new Vector();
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
        sent(0x0C, uin);
        AppEngine.dispatcher.sendTypedByte((byte)0x0C, uin, (byte)0, this);
        return 0;
    }

    public final short renameItem(ChannelItem item, String alias) {
        AppEngine.dispatcher.sendRecordName((byte)1, item.getSortKey(), alias, this);
        return 0;
    }

    // Search by number: the list is filled when the account's profile (cmd 90) arrives.
    public final Vector loadList(long uin) {
        found = new Vector();
        AppEngine.dispatcher.requestInfo(uin, (short)2, this);
        return found;
    }

    final Vector getFound() {
        return found;
    }

    private void sent(int sub, long uin) {
        lastSub = sub;
        lastUin = uin;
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
        sent(0x1D, uin);
        AppEngine.dispatcher.sendNamedB((byte)0x1D, uin, (byte)0, text, this);
    }

    // Verification text sent with an add request.
    public final void setName(long uin, String text) {
        sent(0x1B, uin);
        AppEngine.dispatcher.sendNamed((byte)0x1B, uin, (byte)0, text, this);
    }

    // Refuse (removeQueued) / accept (purgeQueued) a request from uin.
    public final void requestDetails(long uin) {
        requests.remove(new Long(uin));
        sent(0x0E, uin);
        AppEngine.dispatcher.sendTypedByte((byte)0x0C, uin, (byte)3, this);
    }

    public final void requestDelete(long uin) {
        requests.remove(new Long(uin));
        sent(0x0E, uin);
        AppEngine.dispatcher.sendTypedByte((byte)0x0C, uin, (byte)1, this);
    }

    public final void sendLabel(long uin, String text) {
        sent(0x0E, uin);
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

    // Results go to the add-buddy screens (TransferScreen) through ChatUi.onKeyTimed (2 added, 3 refused,
    // 4 verification text needed, 18 wrong answer) and onEventNamed (0x10 question, 0x11 other error).
    public final void onPacket(Packet2 packet) {
        if (packet.command == 90) {
            if (packet.status == 0 && packet instanceof NameListPacket) {
                NameListPacket p = (NameListPacket)packet;
                for (int i = 0; i < p.ids.length; i++)
                    found.addElement(new ChannelItem(p.ids[i], (short)0, p.names[i]));
            }
            AppEngine.primaryHandler.onReady();
            return;
        }
        if (packet.command == 120) {
            if (packet.status == 0 && packet instanceof BulkData) {
                BulkData p = (BulkData)packet;
                for (int i = 0; i < p.count; i++) {
                    ChannelItem item = new ChannelItem(p.ids[i], p.shortsA[i], p.names[i]);
                    item.setState(p.shortsB[i]);
                    found.addElement(item);
                }
            }
            AppEngine.primaryHandler.onReady();
            return;
        }
        if (packet.command == 107) {
            if (packet.status == 0 && packet instanceof PersonList2) {
                PersonList2 p = (PersonList2)packet;
                for (int i = 0; i < p.ids.length; i++) {
                    ChannelItem item = AppEngine.findChannel(p.ids[i]);
                    if (item != null)
                        item.setDisplayName(p.texts[i]);
                }
                AppEngine.flushCache();
                AppEngine.primaryHandler.onPause();
            } else
                RecentBuddyCache.reportErrorWithText(packet.command, packet.text);
            return;
        }
        if (packet.command != 108) {
            if (packet.status == 1)
                RecentBuddyCache.reportErrorWithText(packet.command, packet.text);
            return;
        }
        long uin = lastUin;
        if (packet.status == 1) {
            if (lastSub == 0x1D)
                AppEngine.primaryHandler.onKeyTimed((short)18, uin);
            else if (packet.text.indexOf("\u62d2\u7edd") >= 0)
                AppEngine.primaryHandler.onKeyTimed((short)3, uin);
            else
                AppEngine.primaryHandler.onEventNamed((short)0x11, uin, packet.text);
            return;
        }
        if (!(packet instanceof KeyTable))
            return;
        KeyTable t = (KeyTable)packet;
        uin = t.ids[0];
        if (t.kind == 0x0C && lastSub == 0x0D) {
            ChannelItem item = AppEngine.findChannel(uin);
            if (item != null)
                AppEngine.session.getItems().removeElement(item);
            AppEngine.flushCache();
            AppEngine.primaryHandler.onPause();
        } else if (lastSub == 0x0E) {
            // an answer to a request: the waiting form of a refusal closes (TransferScreen)
            AppEngine.primaryHandler.onKeyTimed((short)0x0E, uin);
        } else if (t.version == 0) {
            if (ItemStore.findInBag(uin) == null)
                ItemStore.insertItem(new ChannelItem(uin, (short)1));
            AppEngine.dispatcher.requestInfo(uin, (short)2, AppEngine.messageCache);
            AppEngine.flushCache();
            AppEngine.primaryHandler.onPause();
            AppEngine.primaryHandler.onKeyTimed((short)2, uin);
        } else if (t.version == 2)
            AppEngine.primaryHandler.onKeyTimed((short)4, uin);
        else if (t.version == 3)
            AppEngine.primaryHandler.onEventNamed((short)0x10, uin, t.names[0]);
    }
}
