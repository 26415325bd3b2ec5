/*
 * Keeps a persisted list of link entries, each with a title, an icon URL, a descriptor string and
 * optional icon bytes, and fetches missing icons over HTTP. reset fills built-in defaults chosen
 * by priority. readFrom and writeTo move the list through a data stream in one fixed field order,
 * and readFrom requests an icon for any entry whose stored bytes are missing or fail to decode.
 * requestImage sends a request with this object as listener; isPairValid accepts only small image
 * responses, and onPairAdded stores the bytes on the matching entry and saves the record.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class PresetList extends AbstractRecord implements PairListener
{
    public PresetList(short kind, byte priority)
    {
        super(kind, priority);
    }

    /**
     * The data argument is not used, so each new entry starts without icon bytes. prefix becomes
     * the url that onPairAdded matches responses against, and kind 3 makes getImage decode the
     * stored bytes.
     */
    public final BaseTask createEntry(long id, String title, String prefix, byte[] data, String description)
    {
        BaseTask entry;
        (
        entry = new BaseTask(this))
                .id = id;
        entry.title = title;
        entry.url = prefix;
        entry.data = null;
        entry.summary = description;
        entry.kind = 3;
        return entry;
    }

    public void reset()
    {
        // Marks the record modified and clears both times to -1; writeTo writes nothing while the
        // modified flag is set.
        this.setModified(true);
        this.expireTime = -1L;
        this.updateTime = -1L;
        this.elements.removeAllElements();
        // Priority 6 gets twelve fixed entries with ids -1 to -12, priority 7 gets one, and any
        // other priority is left empty. Every preset url is empty.
        switch(this.priority) {
        case 6:
            this.elements.addElement(this.createEntry(-1L, "门户网", "", null, "SUBJECT=&DESC=&RESPCONDITION=AUTO&RESPDESC=&RESPCONTENTTYPES=TMTWAPI&RESPDEST=http://fwd.portal.example:8080/forward.jsp?g_q=1%26bid=0&RESPCONTENTS="));
            this.elements.addElement(this.createEntry(-2L, "游戏", "", null, "SUBJECT=&DESC=&RESPCONDITION=AUTO&RESPDESC=&RESPCONTENTTYPES=TMTWAPI&RESPDEST=http://fwd.portal.example:8080/forward.jsp?bid=4%26g_q=1%26cid=mq08&RESPCONTENTS="));
            this.elements.addElement(this.createEntry(-3L, "社区", "", null, "SUBJECT=&DESC=&RESPCONDITION=AUTO&RESPDESC=&RESPCONTENTTYPES=TMTWAPI&RESPDEST=http://fwd.portal.example:8080/forward.jsp?g_q=1%26bid=61&RESPCONTENTS="));
            this.elements.addElement(this.createEntry(-4L, "网站导航", "", null, "SUBJECT=&DESC=&RESPCONDITION=AUTO&RESPDESC=&RESPCONTENTTYPES=LOCAL&RESPDEST=7&RESPCONTENTS="));
            this.elements.addElement(this.createEntry(-5L, "QQ", "", null, "SUBJECT=&DESC=&RESPCONDITION=AUTO&RESPDESC=&RESPCONTENTTYPES=LOCAL&RESPDEST=1&RESPCONTENTS="));
            this.elements.addElement(this.createEntry(-6L, "音乐", "", null, "SUBJECT=&DESC=&RESPCONDITION=AUTO&RESPDESC=&RESPCONTENTTYPES=LOCAL&RESPDEST=4&RESPCONTENTS="));
            this.elements.addElement(this.createEntry(-7L, "资讯", "", null, "SUBJECT=&DESC=&RESPCONDITION=AUTO&RESPDESC=&RESPCONTENTTYPES=TMTWAPI&RESPDEST=http://fwd.portal.example:8080/forward.jsp?g_q=1%26bid=6&RESPCONTENTS="));
            this.elements.addElement(this.createEntry(-8L, "空间", "", null, "SUBJECT=&DESC=&RESPCONDITION=AUTO&RESPDESC=&RESPCONTENTTYPES=LOCAL&RESPDEST=5&RESPCONTENTS="));
            this.elements.addElement(this.createEntry(-9L, "超级QQ", "", null, "SUBJECT=&DESC=&RESPCONDITION=AUTO&RESPDESC=&RESPCONTENTTYPES=TMTWAPI&RESPDEST=http://fwd.portal.example:8080/forward.jsp?from%3DQQ_tx_UA_2008b1_0%26bid%3D113%26g_q%3D1&RESPCONTENTS="));
            this.elements.addElement(this.createEntry(-10L, "邮件", "", null, "SUBJECT=&DESC=&RESPCONDITION=AUTO&RESPDESC=&RESPCONTENTTYPES=TMTWAPI&RESPDEST=http://fwd.portal.example:8080/forward.jsp?g_q=1%26bid=41&RESPCONTENTS="));
            this.elements.addElement(this.createEntry(-11L, "股票", "", null, "SUBJECT=&DESC=&RESPCONDITION=AUTO&RESPDESC=&RESPCONTENTTYPES=TMTWAPI&RESPDEST=http://fwd.portal.example:8080/forward.jsp?g_q=1%26bid=49&RESPCONTENTS="));
            this.elements.addElement(this.createEntry(-12L, "书城", "", null, "SUBJECT=&DESC=&RESPCONDITION=AUTO&RESPDESC=&RESPCONTENTTYPES=TMTWAPI&RESPDEST=http://fwd.portal.example:8080/forward.jsp?g_q=1%26bid=13&RESPCONTENTS="));
            break;
        case 7:
            this.elements.addElement(this.createEntry(-1L, QqStringTable.getString(518), "", null, "SUBJECT=&DESC=&RESPCONDITION=AUTO&RESPDESC=&RESPCONTENTTYPES=TMTWAPI&RESPDEST=http://fwd.portal.example:8080/forward.jsp?from=QQ_tx_UA_2008b1_0&bid=0"));
        }

    }

    /**
     * Builds a fetchable name: kind 3 turns a non-PNG http url into a versioned PNG name, and kind
     * 1 makes a resource path absolute; other kinds return the url unchanged.
     */
    public final String resolveUrl(String url, byte kind)
    {
        String res = url;
        switch(kind) {
            case 3:
                // E.g. a url ending in "icon" with version 5 becomes "icon_5.png"; priority 6 also
                // inserts the revision, giving "icon_<revision>_5.png".
                if(url.startsWith("http://") && !url.endsWith(".png")) {
                    if(priority == 6) {
                        res = url + "_" + ResourceRegistry.revision + "_" + ResourceRegistry.version + ".png";
                    } else {
                        res = url + "_" + ResourceRegistry.version + ".png";
                    }
                }
                break;
            case 1: 
                // E.g. "logo.png" becomes "/logo.png", the form Image.createImage(String) needs in
                // getImage.
                if(!url.startsWith("/")) {
                    res = "/" + url;
                }
                break;
        }
        return res;
    }

    public final void requestImage(String url)
    {
        // Only absolute http PNG urls are fetched; null, empty and other urls are ignored.
        if(url != null && url.startsWith("http://") && url.endsWith(".png")) {
            ResourceRegistry.display.fetch(new HttpRequest(url, null, this, true));
        }

    }

    /**
     * Stores downloaded bytes on the first entry whose url is a prefix of the request url, then
     * saves the record.
     */
    public final void onPairAdded(HttpRequest request, HttpRequest response)
    {
        if(request != null && response != null) { // response: server response
            String url = request.getUrl();  // request url
            byte[] data = response.getData();
            AbstractRecord record = this;
            
            if(data != null && data.length > 0) {
                if(url != null && url.length() > 0) {
                    int found = -1; 
                    BaseTask entry = null;

                    int i;
                    for(i = 0; i < record.elements.size(); ++i) {
                        entry = (BaseTask)record.elements.elementAt(i);
                        // An empty entry url is a prefix of any string, so an empty-url entry
                        // matches every response.
                        if(url.startsWith(entry.url)) {
                            found = i;
                            break;
                        }
                    }
                    
                    if(found >= 0) {
                        entry.data = data;
                    }

                    // The record is saved whenever data and url are non-empty, even if no entry
                    // matched.
                    IdGenerator.saveRecord(record);
                }
            }

        }
    }

    public final void onPairRemoved(HttpRequest request, HttpRequest response){}

    public final boolean isPairValid(HttpRequest request, HttpRequest response, int stage)
    {
        // Only checked at stage 3: the Content-Type must contain "image" in any case, and the
        // length must be unknown (0 or less) or at most 12288 bytes (12 KiB).
        if(stage == 3) {
            if(response.getHeader("Content-Type") != null 
                    && response.getHeader("Content-Type").toLowerCase().indexOf("image") != -1 
                    && (response.getContentLength() <= 0L || response.getContentLength() <= 12288L)) {
                return true;
            }
        }
        return false;
    }

    public void writeTo(DataOutputStream stream) throws IOException
    {
        // Writes only an unmodified, non-empty record; otherwise the stream is left untouched.
        if(!this.isModified() && this.getChildCount() > 0) {
            stream.writeShort(this.kind);
            stream.writeLong(this.startTime);
            stream.writeLong(this.expireTime);
            stream.writeLong(this.updateTime);
            stream.writeByte(this.priority);
            stream.writeInt(this.elements.size());

            // Per entry: long id, three UTF strings, then an int length and the bytes, with 0 for
            // no icon; readFrom reads back in exactly this order.
            for(int i = 0; i < this.elements.size(); ++i) {
                BaseTask entry = (BaseTask)this.elements.elementAt(i);
                stream.writeLong(entry.id);
                stream.writeUTF(entry.title);
                stream.writeUTF(entry.url);
                stream.writeUTF(entry.summary);
                if(entry.data != null && entry.data.length > 0) {
                    stream.writeInt(entry.data.length);
                    stream.write(entry.data);
                } else {
                    stream.writeInt(0);
                }
            }

        }
    }

    public void readFrom(DataInputStream stream)
    {
        try {
            // Clears the modified flag and discards current entries before reading.
            this.setModified(false);
            this.elements.removeAllElements();
            this.kind = stream.readShort();
            this.startTime = stream.readLong();
            this.expireTime = stream.readLong();
            this.updateTime = stream.readLong();
            this.priority = stream.readByte();

            // The int count written by writeTo says how many entries follow.
            for(int remaining = stream.readInt(); remaining > 0; --remaining) {
                BaseTask entry;
                (entry = new BaseTask(this)).id = stream.readLong();
                entry.title = stream.readUTF();
                entry.url = stream.readUTF();
                entry.summary = stream.readUTF();
                entry.kind = 3;
                int length;
                if((length = stream.readInt()) > 0) {
                    entry.data = new byte[length];
                    stream.read(entry.data);

                    // refetch the icon when the stored bytes do not decode
                    try {
                        // Decoding only tests the bytes; the result is discarded and the bytes are
                        // kept even when a refetch is requested.
                        javax.microedition.lcdui.Image.createImage(entry.data, 0, length);
                    } catch(Exception e) {
                        this.requestImage(entry.url);
                    }
                } else {
                    this.requestImage(entry.url);
                }

                this.elements.addElement(entry);
            }
        } catch(Throwable t) {
            // Any failure, IOException included, is rethrown unchanged, and entries already read
            // stay in the list.
            throw rethrow(t);
        }
    }

    /**
     * Kind 1 treats url as a resource path and kind 3 decodes the stored bytes; an out-of-range
     * index, another kind or a failed decode gives null.
     */
    public final Image getImage(int index)
    {
        if(index >= 0 && index < this.elements.size()) {
            Image image = null;
            BaseTask entry;
            switch((entry = (BaseTask)this.elements.elementAt(index)).kind) {
                case 1:
                    try {
                        image = Image.createImage(entry.url);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    byte[] data;
                    if((data = ((BaseTask)this.elements.elementAt(index)).data) != null && data.length > 0) {
                        try {
                            image = Image.createImage(data, 0, data.length);
                        } catch(Throwable e) {
                            e.printStackTrace();
                        }
                    }
            }

            return image;
        } else {
            return null;
        }
    }

    public final String getTitle(int index)
    {
        return index >= 0 && index < this.elements.size() ? ((BaseTask)this.elements.elementAt(index)).title : "";
    }

    public final String getDescription(int index)
    {
        return index >= 0 && index < this.elements.size() ? ((BaseTask)this.elements.elementAt(index)).summary : "";
    }

    public final long getMessageId(int index)
    {
        long id = 0L;
        if(index >= 0 && index < this.elements.size()) {
            BaseTask entry = (BaseTask)this.elements.elementAt(index);
            // Priorities 6 and 10 use the entry id as it is; 7, 8 and 9 combine it with kind; any
            // other priority returns 0.
            switch(this.priority) {
                case 6:
                case 10:
                    id = entry.id;
                    break;
                case 7:
                case 8:
                case 9:
                    // Puts kind in the high 32 bits and the id's low 32 bits below it; kind 2 with
                    // id -1 gives 0x2FFFFFFFF.
                    id = (long)this.kind << 32 | entry.id & 4294967295L;
            }
        }

        return id;
    }

    /**
     * The cast to T is erased at runtime, so any Throwable, checked or not, is thrown without a
     * throws clause; the RuntimeException return type lets callers write "throw rethrow(t)" so the
     * compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
