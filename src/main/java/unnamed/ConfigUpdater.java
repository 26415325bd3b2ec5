package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

/**
 * Keeps the server-configured tables of ResourceRegistry (server lists, tips, grid, ticker, banners, splash,
 * service entries, URL table, SMS services) in the RMS store "qq_rms_config", one record per table in
 * ResourceRegistry.items order, and refreshes them over HTTP.
 * Refresh: POST to CONFIG_URL a list of (short kind, byte table, long updateTime) of the tables asked for; the
 * answer is a sequence of tables in their own stream format (AbstractRecord.writeTo), each replacing the table
 * whose index is its priority byte. Until the refresh ends (also when it fails) isFinished() is false and a
 * login waits; at the end the waiting login is started.
 */
public final class ConfigUpdater implements PairListener {

    /** Key of the ERR_REPORT encryption. PLACEHOLDER: the real key is not known; 16 zero bytes stand in for it. */
    public static byte[] key = new byte[16];

    /** Address of the configuration server. PLACEHOLDER: the real address is not known. */
    static String CONFIG_URL = "http://config.portal.example/kqq/config";

    /**
     * Takes the servers from the application property KQQ-Servers, "HOST:IMPORT:HTTPPORT": the IM server list
     * becomes socket://HOST:IMPORT and the configuration address http://HOST:HTTPPORT/kqq/config. Without the
     * property the built-in addresses stay.
     */
    public static void setServers(String servers) {
        int a = servers == null ? -1 : servers.indexOf(':');
        int b = a < 0 ? -1 : servers.indexOf(':', a + 1);
        if (a <= 0 || b < 0) {
            return;
        }
        String host = servers.substring(0, a).trim();
        ServerList.server = "socket://" + host + ":" + servers.substring(a + 1, b).trim();
        CONFIG_URL = "http://" + host + ":" + servers.substring(b + 1).trim() + "/kqq/config";
    }

    private static final String STORE = "qq_rms_config";
    private static int sequence = 0;
    private static final Random random = new Random();

    private boolean finished;
    private HttpRequest request;

    public static synchronized int nextSequence() {
        return ++sequence;
    }

    /** Built-in defaults, then the stored copy of each table. */
    public final void loadRecords() {
        AbstractRecord[] items = ResourceRegistry.items;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(STORE, true);
            for (int i = 0; i < items.length; i++) {
                items[i].reset();
                if (i < rs.getNumRecords()) {
                    byte[] data = rs.getRecord(i + 1);
                    if (data != null && data.length > 0) {
                        try {
                            items[i].readFrom(new DataInputStream(new ByteArrayInputStream(data)));
                        } catch (Exception e) {
                            e.printStackTrace();
                            items[i].reset();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(rs);
        }
    }

    /** Writes every table (a table still holding its defaults is stored empty). */
    final synchronized void saveRecords() {
        AbstractRecord[] items = ResourceRegistry.items;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(STORE, true);
            for (int i = 0; i < items.length; i++) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                items[i].writeTo(new DataOutputStream(bytes));
                byte[] data = bytes.toByteArray();
                if (i < rs.getNumRecords()) {
                    rs.setRecord(i + 1, data, 0, data.length);
                } else {
                    rs.addRecord(data, 0, data.length);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(rs);
        }
    }

    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    public final void requestConfig(AbstractRecord[] tables) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(tables.length);
            for (int i = 0; i < tables.length; i++) {
                out.writeShort(tables[i].kind);
                out.writeByte(tables[i].priority);
                out.writeLong(tables[i].updateTime);
            }
            this.request = new HttpRequest(CONFIG_URL, bytes.toByteArray(), this, true);
            this.request.setMethod("POST");
            this.request.setHeader("Content-Type", "application/octet-stream");
            this.request.setTimeout(30);
            if (ResourceRegistry.display != null && ResourceRegistry.display.send(this.request) != 0) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        markFinished();
    }

    public final void onPairAdded(HttpRequest sent, HttpRequest response) {
        if (sent != this.request) {
            return;
        }
        byte[] data = response.getBody();
        if (data != null && data.length > 0) {
            AbstractRecord[] items = ResourceRegistry.items;
            try {
                ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(bytes);
                while (bytes.available() > 0) {
                    bytes.mark(0);
                    in.readShort();
                    in.readLong();
                    in.readLong();
                    in.readLong();
                    int table = in.readByte();
                    bytes.reset();
                    if (table < 0 || table >= items.length) {
                        break;
                    }
                    items[table].readFrom(in);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            saveRecords();
        }
        markFinished();
    }

    public final void onPairRemoved(HttpRequest sent, HttpRequest response) {
        if (sent == this.request) {
            markFinished();
        }
    }

    public final boolean isPairValid(HttpRequest sent, HttpRequest response, int stage) {
        return true;
    }

    /** Ends the refresh and starts a login that waited for it. */
    public final void markFinished() {
        this.finished = true;
        this.request = null;
        if (ResourceRegistry.callback != null) {
            AppEngine.resetUser();
        }
    }

    public final boolean isFinished() {
        return this.finished;
    }

    /** A random entry of the table other than `exclude`; "" if there is none. */
    public static String pickRandomText(ServerList table, String exclude) {
        int n = table.getChildCount();
        int count = 0;
        for (int i = 0; i < n; i++) {
            if (!table.getServer(i).equals(exclude)) {
                count++;
            }
        }
        if (count == 0) {
            return "";
        }
        int pick = (random.nextInt() & 0x7fffffff) % count;
        for (int i = 0; i < n; i++) {
            String text = table.getServer(i);
            if (!text.equals(exclude) && pick-- == 0) {
                return text;
            }
        }
        return "";
    }

    // Adds a query parameter ("&x=y", or "x=y" after '?' or '&' as needed).
    private static String addParam(String url, String param) {
        if (param == null || param.length() == 0) {
            return url;
        }
        if (url == null) {
            url = "";
        }
        if (param.charAt(0) == '&' || param.charAt(0) == '?') {
            param = param.substring(1);   // joined below with '?' or '&' as the URL needs
        }
        return url + (url.indexOf('?') == -1 ? '?' : '&') + param;
    }

    /** The source index of a link as its g_q parameter; a negative index adds nothing. */
    public static String appendQueryIndex(String url, int index) {
        return index < 0 ? url : addParam(url, "g_q=" + index);
    }

    /** The parameters, then the web session id (3g_sid) kept for the account when there is one. */
    public static String appendSidParams(String url, String params) {
        url = addParam(url, params);
        String sid = AppEngine.session != null ? AppEngine.session.getSyncKey() : null;
        return sid != null && sid.length() > 0 ? addParam(url, "sid=" + sid) : url;
    }

    /** The parameters, then the user's number and session key while logged in. */
    public static String appendKeyParams(String url, String params) {
        url = addParam(url, params);
        byte[] token = ResourceRegistry.callback != null ? AppEngine.getUserToken() : null;
        if (token != null && token.length > 0) {
            url = addParam(url, "uin=" + AppEngine.getUserId() + "&key=" + TextUtil.toHexString(token));
        }
        return url;
    }
}
