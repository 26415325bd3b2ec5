/*
 * Keeps a list of link entries, each a TimedTask whose elapsed value acts as its key, and stores
 * them through a data stream. reset fills the list with six built-in entries when priority is 10,
 * using elapsed values 9901 to 9906. clearChildren removes only entries below 9900, so the
 * built-in ones survive, and addChild replaces any entry with the same elapsed value. writeTo and
 * readFrom share one field order that must stay identical on both sides, and readFrom asks for an
 * image again when a kind-3 entry has no bytes or stored bytes fail to decode.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ChannelStore extends PresetList {
    /**
     * Passes the fixed values 5 and 10 to the superclass whatever id and kind are given.
     */
    public ChannelStore(short id, byte kind) {
        super((short)5, (byte)10);
    }

    /**
     * The new entry's data starts null whatever the argument holds; only readFrom gives an entry
     * bytes.
     */
    public final TimedTask createEntry(long id, long elapsed, String title, byte kind, String url, byte[] data, String summary) {
        TimedTask entry = new TimedTask(this);
        entry.id = id;
        entry.title = title;
        entry.url = url;
        entry.data = null;
        entry.summary = summary;
        entry.elapsed = elapsed;
        entry.kind = kind;
        return entry;
    }

    /**
     * Marking the list modified makes writeTo skip it; any priority other than 10 leaves the list
     * empty.
     */
    public final void reset() {
        this.setModified(true);
        this.expireTime = -1L;
        this.updateTime = -1L;
        this.elements.removeAllElements();
        switch(this.priority) {
        case 10:
            // Each built-in entry has a negative id, kind 2 and a url holding a number such as
            // "-4", which getItemCode parses.
            this.elements.addElement(this.createEntry(-1L, 9901L, "手机QQ下载频道", (byte)2, "-4", (byte[])null, "SUBJECT=&DESC=&RESPCONDITION=AUTO&RESPDESC=&RESPCONTENTTYPES=TMTWAPI&RESPDEST=http://fwd.portal.example:8080/forward.jsp?g_q=3%26bid=42&RESPCONTENTS="));
            this.elements.addElement(this.createEntry(-2L, 9904L, "我的超级QQ", (byte)2, "-6", (byte[])null, "SUBJECT=&DESC=&RESPCONDITION=AUTO&RESPDESC=&RESPCONTENTTYPES=TMTWAPI&RESPDEST=http://fwd.portal.example:8080/forward.jsp?g_f=750%26g_q=3%26bid=102%26B_UID=||QQNO||"));
            this.elements.addElement(this.createEntry(-3L, 9902L, "我的QQ空间", (byte)2, "-3", (byte[])null, "SUBJECT=&DESC=&RESPCONDITION=AUTO&RESPDESC=&RESPCONTENTTYPES=LOCAL&RESPDEST=6&RESPCONTENTS=http://fwd.portal.example:8080/forward.jsp?g_q=3%26bid=44%26autoReg=true%26B_UID=||QQNO||"));
            this.elements.addElement(this.createEntry(-4L, 9903L, "我的邮箱", (byte)2, "-5", (byte[])null, "SUBJECT=&DESC=&RESPCONDITION=AUTO&RESPDESC=&RESPCONTENTTYPES=TMTWAPI&RESPDEST=http://fwd.portal.example:8080/forward.jsp?g_q=3%26bid=41%26B_UID=||QQNO||"));
            this.elements.addElement(this.createEntry(-5L, 9905L, "我的订阅", (byte)2, "-7", (byte[])null, "SUBJECT=&DESC=&RESPCONDITION=AUTO&RESPDESC=&RESPCONTENTTYPES=TMTWAPI&RESPDEST=http://fwd.portal.example:8080/forward.jsp?bid=105%26g_q=3"));
            this.elements.addElement(this.createEntry(-6L, 9906L, "迷你新闻首页", (byte)2, "-8", (byte[])null, "SUBJECT=&DESC=&RESPCONDITION=AUTO&RESPDESC=&RESPCONTENTTYPES=TMTWAPI&RESPDEST=http://fwd.portal.example:8080/forward.jsp?bid=6%26g_q=3"));
            break;
        default:
            break;
        }
    }

    /**
     * Returns 0 for an index outside the list.
     */
    public final long getItemTime(int index) {
        return index >= 0 && index < this.elements.size() ? ((TimedTask)this.elements.elementAt(index)).elapsed : 0L;
    }

    /**
     * Only kind-2 entries have a code, so a url of "-4" gives -4; another kind, a bad index or a
     * url that is not a short returns -1, the last after printing the stack trace.
     */
    public final short getItemCode(int index) {
        short code = -1;
        TimedTask entry;
        if (index >= 0 && index < this.elements.size() && (entry = (TimedTask)this.elements.elementAt(index)).kind == 2) {
            try {
                code = Short.parseShort(entry.url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return code;
    }

    public final void clearChildren() {
        int i;
        // Walking from the end keeps each removal from shifting indexes not yet visited.
        for(i = this.elements.size() - 1; i >= 0; --i) {
            if (((TimedTask)this.elements.elementAt(i)).elapsed < 9900L) {
                this.elements.removeElementAt(i);
            }
        }

    }

    /**
     * A match keeps the old entry's position; otherwise the new one goes at the end.
     */
    public final void addChild(Object child) {
        long elapsed = ((TimedTask)child).elapsed;

        for(int i = 0; i < this.elements.size(); ++i) {
            if (((TimedTask)this.elements.elementAt(i)).elapsed == elapsed) {
                this.elements.setElementAt(child, i);
                return;
            }
        }

        this.elements.addElement(child);
    }

    /**
     * Writes nothing while the list is marked modified or getChildCount reports none. The layout
     * is kind, start, expiry and update times, priority and count, then per entry elapsed, id,
     * title, kind, url, summary and a length-prefixed byte block whose length is 0 when there is
     * none.
     */
    public final void writeTo(DataOutputStream out) throws IOException {
        if (this.isModified() || this.getChildCount() <= 0) return;
        out.writeShort(this.kind);
        out.writeLong(this.startTime);
        out.writeLong(this.expireTime);
        out.writeLong(this.updateTime);
        out.writeByte(this.priority);
        out.writeInt(this.elements.size());

        for(int i = 0; i < this.elements.size(); ++i) {
            TimedTask entry;
            entry = (TimedTask)this.elements.elementAt(i);
            out.writeLong(entry.elapsed);
            out.writeLong(entry.id);
            out.writeUTF(entry.title);
            out.writeByte(entry.kind);
            out.writeUTF(entry.url);
            out.writeUTF(entry.summary);
            if (entry.data != null && entry.data.length > 0) {
                out.writeInt(entry.data.length);
                out.write(entry.data);
            } else {
                out.writeInt(0);
            }
        }

    }

    /**
     * Clears the modified mark and the list before reading. Any exception, including IOException,
     * is rethrown unchecked, and entries read before the failure stay in the list.
     */
    public final void readFrom(DataInputStream in) {
        try {
            this.setModified(false);
            this.elements.removeAllElements();
            this.kind = in.readShort();
            this.startTime = in.readLong();
            this.expireTime = in.readLong();
            this.updateTime = in.readLong();
            this.priority = in.readByte();
            int count = in.readInt();

            for(int i = 0; i < count; ++i) {
                TimedTask entry = new TimedTask(this);
                entry.elapsed = in.readLong();
                entry.id = in.readLong();
                entry.title = in.readUTF();
                entry.kind = in.readByte();
                entry.url = in.readUTF();
                entry.summary = in.readUTF();
                int length;
                if ((length = in.readInt()) > 0) {
                    entry.data = new byte[length];
                    in.read(entry.data);

                    // Request the image again if the stored bytes do not decode
                    try {
                        Image.createImage(entry.data, 0, length);
                    } catch (Exception e) {
                        this.requestImage(entry.url);
                    }
                } else if (entry.kind == 3) {
                    this.requestImage(entry.url);
                }

                this.elements.addElement(entry);
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
