package com.tencent.kqq2006.stats;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

import com.tencent.kqq2006.media.Notifier;

/**
 * Impression and click counters of the server-configured items (portal grid, ticker, splash, banners,
 * service entries), kept in RMS by flush() and reported at the next start (SessionStats → LOG post).
 */
public final class Stats {

    static final String STORE = "qq_rms_stat";
    static final byte SHOW = 1;
    static final byte ITEM_CLICK = 2;
    static final byte HINT_CLICK = 3;

    public static int pageViews;

    // "kind:id" -> int[] {count}
    private static final Hashtable counters = new Hashtable();

    public static void logShow(long id) {
        count(SHOW, id);
    }

    public static void logItemClick(long id) {
        count(ITEM_CLICK, id);
    }

    public static void logHintClick(long id) {
        count(HINT_CLICK, id);
    }

    private static void count(byte kind, long id) {
        if (id == 0L) {
            return;
        }
        synchronized (counters) {
            String key = kind + ":" + id;
            int[] n = (int[]) counters.get(key);
            if (n == null) {
                counters.put(key, new int[] { 1 });
            } else {
                n[0]++;
            }
        }
    }

    /** Writes this session's counters over the stored record. */
    public static void flush() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(pageViews);
            out.writeInt(Notifier.pending);
            synchronized (counters) {
                out.writeInt(counters.size());
                Enumeration keys = counters.keys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    int colon = key.indexOf(':');
                    out.writeByte(Byte.parseByte(key.substring(0, colon)));
                    out.writeLong(Long.parseLong(key.substring(colon + 1)));
                    out.writeInt(((int[]) counters.get(key))[0]);
                }
            }
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            try {
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The counters stored by an earlier session as a report text
     * (PV=&lt;page views&gt;&amp;LV=&lt;list views&gt;&amp;SHOW=id:n,…&amp;CLICK=…&amp;HINT=…), null if none was stored.
     */
    public static String readStored() {
        byte[] data = null;
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            try {
                if (rs.getNumRecords() > 0) {
                    data = rs.getRecord(1);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int pv = in.readInt();
            int lv = in.readInt();
            int n = in.readInt();
            StringBuffer[] lists = { new StringBuffer(), new StringBuffer(), new StringBuffer() };
            for (int i = 0; i < n; i++) {
                byte kind = in.readByte();
                long id = in.readLong();
                int count = in.readInt();
                if (kind >= SHOW && kind <= HINT_CLICK) {
                    StringBuffer sb = lists[kind - 1];
                    if (sb.length() > 0) {
                        sb.append(',');
                    }
                    sb.append(id).append(':').append(count);
                }
            }
            if (pv == 0 && lv == 0 && n == 0) {
                return null;
            }
            return new StringBuffer("PV=").append(pv).append("&LV=").append(lv).append("&SHOW=").append(lists[0])
                    .append("&CLICK=").append(lists[1]).append("&HINT=").append(lists[2]).toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
