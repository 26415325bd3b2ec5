// Stands in for QQ's HTTP servers, which no registry serves: the configuration server (the tables the client's
// ConfigUpdater asks for), the WAP portal pages (portal, search, mail, Qzone, help, about, register, web buddy
// pages, update check, 3g_sid; see HttpPages), the avatar/face image server (PNG drawn here) and the log /
// error-report collector. It serves on 127.0.0.1; every answer is computed from the request and from the files
// of its data directory (stubs/httpserver-data, read again on each request) and the IM stand-in's account file.
//
// Usage: java -cp target/classes stubs.HttpServer [port] [dataDir] [imHost:imPort] [imDataFile]
//        (defaults 8080, stubs/httpserver-data, 127.0.0.1:14000, stubs/imserver-data.txt)
package stubs;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class HttpServer {

    static {
        System.setProperty("java.awt.headless", "true");
    }

    /** Number of configuration tables of the client (ResourceRegistry.items). */
    static final int TABLES = 14;

    private final int requestedPort;
    final File dataDir;
    String imServer = "127.0.0.1:14000";
    File imData = new File("stubs/imserver-data.txt");
    private com.sun.net.httpserver.HttpServer server;
    private ExecutorService executor;
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    final HttpPages pages = new HttpPages(this);

    /** 3g_sid -> uin (0 when the request named nobody); HttpPages.owner also knows those issued before a restart. */
    final Map<String, Long> sids = Collections.synchronizedMap(new LinkedHashMap<String, Long>());

    public HttpServer(int port, String dataDir) {
        this.requestedPort = port;
        this.dataDir = new File(dataDir);
    }

    /** Address (host:port) of the IM stand-in, put into the server list tables. */
    public void setImServer(String hostPort) {
        this.imServer = hostPort;
    }

    /** The IM stand-in's data file (accounts, nicknames, buddies) used by the web login and buddy pages. */
    public void setImData(String path) {
        this.imData = new File(path);
    }

    public synchronized void start() throws IOException {
        server = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 50);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        server.start();
        say("HttpServer listening on 127.0.0.1:" + getPort() + ", data " + dataDir + ", IM server " + imServer);
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server != null ? server.getAddress().getPort() : requestedPort;
    }

    /** What the server received and did, one line per event, oldest first. */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<String>(log);
        }
    }

    void say(String line) {
        log.add(line);
        System.out.println(line);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer s = new HttpServer(port, args.length > 1 ? args[1] : "stubs/httpserver-data");
        if (args.length > 2) {
            s.setImServer(args[2]);
        }
        if (args.length > 3) {
            s.setImData(args[3]);
        }
        s.start();
    }

    // ---------------------------------------------------------------- requests and answers

    /** One request: method, path, parameters of the query and of a form body, the raw body. */
    static final class Req {
        String method;
        String path;
        String query = "";
        String base;
        String contentType = "";
        String cookie = "";
        byte[] body = new byte[0];
        final Map<String, String> params = new LinkedHashMap<String, String>();

        String get(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }

        long getLong(String name) {
            try {
                return Long.parseLong(get(name).trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }
    }

    static final class Resp {
        int status = 200;
        String type = "text/plain; charset=utf-8";
        byte[] body = new byte[0];
        String location;
        String setCookie;

        static Resp text(String text) {
            Resp r = new Resp();
            r.body = text.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Resp wml(String wml) {
            Resp r = text(wml);
            r.type = "text/vnd.wap.wml; charset=utf-8";
            return r;
        }

        static Resp bytes(String type, byte[] body) {
            Resp r = new Resp();
            r.type = type;
            r.body = body;
            return r;
        }

        static Resp status(int status, String text) {
            Resp r = text(text);
            r.status = status;
            return r;
        }

        static Resp redirect(String location) {
            Resp r = text("");
            r.status = 302;
            r.location = location;
            return r;
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        Req r = new Req();
        Resp resp;
        try {
            r.method = ex.getRequestMethod().toUpperCase();
            r.path = ex.getRequestURI().getRawPath();
            String q = ex.getRequestURI().getRawQuery();
            r.query = q == null ? "" : q;
            String host = ex.getRequestHeaders().getFirst("Host");
            r.base = "http://" + (host != null && host.length() > 0 ? host : "127.0.0.1:" + getPort());
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            r.contentType = ct == null ? "" : ct;
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            r.cookie = cookie == null ? "" : cookie;
            r.body = readAll(ex.getRequestBody());
            parseParams(r.query, r.params);
            if (r.contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
                parseParams(new String(r.body, StandardCharsets.ISO_8859_1), r.params);
            }
            resp = route(r);
        } catch (Exception e) {
            say("ERROR " + r.method + " " + r.path + ": " + e);
            e.printStackTrace();
            resp = Resp.status(500, "error: " + e);
        }
        if (resp.location != null) {
            ex.getResponseHeaders().set("Location", resp.location);
        }
        if (resp.setCookie != null) {
            ex.getResponseHeaders().set("Set-Cookie", resp.setCookie);
        }
        ex.getResponseHeaders().set("Content-Type", resp.type);
        ex.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
        OutputStream out = ex.getResponseBody();
        out.write(resp.body);
        out.close();
    }

    private Resp route(Req r) throws IOException {
        String p = r.path;
        String line = r.method + " " + p + (r.query.length() > 0 ? "?" + r.query : "");
        if (p.equals("/kqq/config")) {
            return config(r, line);
        }
        if (p.equals("/log") || p.equals("/err")) {
            return report(r, line, p.equals("/log") ? "LOG" : "ERR_REPORT");
        }
        if (p.equals("/sid")) {
            return sid(r, line);
        }
        if (p.equals("/update")) {
            return update(r, line);
        }
        if (p.startsWith("/face/")) {
            return face(r, line);
        }
        if (p.equals("/GetFile")) {
            return getFile(r, line);
        }
        Resp resp = pages.route(r);
        say(line + (r.body.length > 0 ? " [" + r.body.length + " bytes]" : "") + (r.cookie.length() > 0 ? " Cookie: " + r.cookie : "") + " -> " + resp.status
                + (resp.location != null ? " " + resp.location : ""));
        return resp;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Adds the name=value pairs of a query string; a name seen before keeps its first non-empty value. */
    static void parseParams(String text, Map<String, String> into) {
        if (text == null) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            String old = into.get(name);
            if (old == null || old.length() == 0) {
                into.put(name, value);
            }
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lines of a data file (UTF-8), without '#' comment lines; empty if the file is missing. */
    List<String> dataLines(String name) throws IOException {
        File f = new File(dataDir, name);
        List<String> out = new ArrayList<String>();
        if (!f.isFile()) {
            return out;
        }
        for (String line : new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).split("\r?\n")) {
            if (line.trim().length() > 0 && !line.trim().startsWith("#")) {
                out.add(line);
            }
        }
        return out;
    }

    /** Puts in the addresses: ${BASE} = http://host:port the client used, ${IM} = the IM stand-in. */
    String expand(String text, Req r) {
        return text.replace("${BASE}", r.base).replace("${IM}", imServer);
    }

    // ---------------------------------------------------------------- configuration tables (ConfigUpdater)

    /**
     * Request body: short n, then n times (short kind, byte table, long updateTime). Answer: each asked table
     * that config.txt has and that is newer than the client's copy, in the table's stream format
     * (short kind, long startTime, long expireTime, long updateTime, byte table, int count, entries).
     */
    private Resp config(Req r, String line) throws IOException {
        if (!r.method.equals("POST")) {
            say(line + " -> 405");
            return Resp.status(405, "POST the list of tables");
        }
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(r.body));
        Map<Integer, List<String[]>> tables = readConfig(r);
        // the tables' version: config.txt's time and the addresses put in, so a change of either is sent again
        long version = new File(dataDir, "config.txt").lastModified() / 1000 * 1000
                + ((r.base + "|" + imServer).hashCode() & 0x3ff);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        StringBuilder asked = new StringBuilder();
        StringBuilder sent = new StringBuilder();
        try {
            int n = in.readShort();
            if (n < 0 || n > 64 || r.body.length != 2 + n * 11) {
                say(line + " -> 400 (bad table list, " + r.body.length + " bytes)");
                return Resp.status(400, "bad table list");
            }
            for (int i = 0; i < n; i++) {
                short kind = in.readShort();
                int table = in.readByte();
                long have = in.readLong();
                asked.append(' ').append(table).append('@').append(have);
                List<String[]> rows = tables.get(table);
                if (rows == null || table < 0 || table >= TABLES || have == version) {
                    continue;
                }
                writeTable(out, table, kind, version, rows);
                sent.append(' ').append(table);
            }
        } catch (IOException e) {
            say(line + " -> 400 (" + e + ")");
            return Resp.status(400, "bad table list");
        }
        say(line + " CONFIG asked [" + asked.toString().trim() + "] sent [" + sent.toString().trim() + "] "
                + bytes.size() + " bytes");
        return Resp.bytes("application/octet-stream", bytes.toByteArray());
    }

    /** config.txt: "[N]" starts table N; its lines are its entries, columns separated by TABs. */
    Map<Integer, List<String[]>> readConfig(Req r) throws IOException {
        Map<Integer, List<String[]>> tables = new LinkedHashMap<Integer, List<String[]>>();
        List<String[]> current = null;
        for (String line : dataLines("config.txt")) {
            String t = line.trim();
            if (t.startsWith("[") && t.endsWith("]")) {
                current = new ArrayList<String[]>();
                tables.put(Integer.valueOf(t.substring(1, t.length() - 1).trim()), current);
            } else if (current != null) {
                current.add(expand(line, r).split("\t", -1));
            }
        }
        return tables;
    }

    private static void writeTable(DataOutputStream out, int table, short kind, long time, List<String[]> rows)
            throws IOException {
        out.writeShort(kind);
        out.writeLong(0L);
        out.writeLong(-1L);
        out.writeLong(time);
        out.writeByte(table);
        if (table == 11) {
            // URL/string table: rows "key, text[, value]"; rows of one key make its lists
            Map<Integer, List<String[]>> byKey = new LinkedHashMap<Integer, List<String[]>>();
            for (String[] row : rows) {
                Integer key = Integer.valueOf(row[0].trim());
                if (!byKey.containsKey(key)) {
                    byKey.put(key, new ArrayList<String[]>());
                }
                byKey.get(key).add(row);
            }
            out.writeInt(byKey.size());
            for (Map.Entry<Integer, List<String[]>> e : byKey.entrySet()) {
                out.writeByte(e.getKey().intValue());
                out.writeBoolean(true);
                List<String> texts = new ArrayList<String>();
                List<String> values = new ArrayList<String>();
                for (String[] row : e.getValue()) {
                    texts.add(col(row, 1));
                    if (row.length > 2) {
                        values.add(col(row, 2));
                    }
                }
                writeList(out, texts);
                writeList(out, values);
            }
            return;
        }
        out.writeInt(rows.size());
        for (String[] row : rows) {
            if (table <= 5 || table == 13) {
                // ServerList: one text
                out.writeUTF(col(row, 0));
            } else if (table <= 9) {
                // PresetList: id, title, icon URL, action
                out.writeLong(Long.parseLong(col(row, 0).trim()));
                out.writeUTF(col(row, 1));
                out.writeUTF(col(row, 2));
                out.writeUTF(col(row, 3));
                out.writeInt(0);
            } else if (table == 10) {
                // ChannelStore: order, id, title, kind, code/URL, action
                out.writeLong(Long.parseLong(col(row, 0).trim()));
                out.writeLong(Long.parseLong(col(row, 1).trim()));
                out.writeUTF(col(row, 2));
                out.writeByte(Integer.parseInt(col(row, 3).trim()));
                out.writeUTF(col(row, 4));
                out.writeUTF(col(row, 5));
                out.writeInt(0);
            } else {
                // ServiceMenu: number, title, SMS text, service number, description, text after sending
                out.writeByte(Integer.parseInt(col(row, 0).trim()));
                for (int i = 1; i <= 5; i++) {
                    out.writeUTF(col(row, i));
                }
            }
        }
    }

    private static void writeList(DataOutputStream out, List<String> list) throws IOException {
        out.writeInt(list.size());
        for (String s : list) {
            out.writeUTF(s);
        }
    }

    static String col(String[] row, int i) {
        return i < row.length ? row[i] : "";
    }

    // ---------------------------------------------------------------- log and error reports

    /** LOG=<hex> (URL key 37) and ERR_REPORT=<hex> (key 29): encrypted with keys this server lacks; recorded. */
    private Resp report(Req r, String line, String field) {
        String hex = r.get(field);
        if (!r.method.equals("POST") || !isHex(hex)) {
            say(line + " -> 400 (no " + field + "=<hex>)");
            return Resp.status(400, "expected " + field + "=<hex>");
        }
        say(line + " " + field + " " + hex.length() / 2 + " bytes: " + hex);
        return Resp.text("0");
    }

    static boolean isHex(String s) {
        if (s.length() == 0 || s.length() % 2 != 0) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (Character.digit(s.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- 3g_sid (key 30)

    /** Issues a web session id for the user the request names (uin / B_UID, or the sid it renews). */
    private Resp sid(Req r, String line) throws IOException {
        long uin = pages.who(r);
        String sid = pages.newSid(uin < 0 ? 0 : uin);
        say(line + " SID for " + (uin > 0 ? String.valueOf(uin) : "unknown user (" + r.contentType + ": " + new String(r.body, StandardCharsets.UTF_8) + ")") + " -> " + sid);
        return Resp.text("result=0&3g_sid=" + sid);
    }

    // ---------------------------------------------------------------- update check (key 44)

    /**
     * Body lcbd=<hex> (encrypted with a key this server lacks). Answer "1" (up to date) or
     * "0\nurl\nversion\nnote\nbody" when update.txt says available=1 or the query has available=1.
     */
    private Resp update(Req r, String line) throws IOException {
        String lcbd = r.get("lcbd");
        if (!isHex(lcbd)) {
            say(line + " UPDATE without lcbd=<hex> -> 2");
            return Resp.text("2");
        }
        Map<String, String> u = new LinkedHashMap<String, String>();
        for (String l : dataLines("update.txt")) {
            int eq = l.indexOf('=');
            if (eq > 0) {
                u.put(l.substring(0, eq).trim(), expand(l.substring(eq + 1).trim(), r));
            }
        }
        String available = r.params.containsKey("available") ? r.get("available") : u.get("available");
        String answer;
        if ("1".equals(available)) {
            // the client shows the first three lines under "new version!" and opens the last one (MainCanvas.onFailure)
            answer = "0\n" + nz(u.get("title")) + "\n" + nz(u.get("version")) + "\n" + nz(u.get("note")) + "\n"
                    + nz(u.get("url"));
        } else {
            answer = "1";
        }
        say(line + " UPDATE lcbd " + lcbd.length() / 2 + " bytes -> " + answer.replace("\n", "\\n"));
        return Resp.text(answer);
    }

    static String nz(String s) {
        return s == null ? "" : s;
    }

    // ---------------------------------------------------------------- images

    /** GET /face/<n>.png (URL key 42 + n + ".png"): face picture n, drawn here. */
    private Resp face(Req r, String line) throws IOException {
        String name = r.path.substring("/face/".length());
        int n;
        try {
            if (!name.endsWith(".png")) {
                throw new NumberFormatException();
            }
            n = Integer.parseInt(name.substring(0, name.length() - 4));
        } catch (NumberFormatException e) {
            say(line + " -> 404");
            return Resp.status(404, "no such face");
        }
        byte[] png = drawFace(40, n * 7919L, n);
        say(line + " FACE " + n + " -> " + png.length + " bytes PNG");
        return Resp.bytes("image/png", png);
    }

    /**
     * POST /GetFile (custom head image): form VERSION, SRCUIN, DSTUIN, SIGNSTRING, SRC-IMAGE-TYPE,
     * TO-IMAGE-TYPE. Answers the picture of DSTUIN as PNG, or a 4-byte error code (10001 bad request,
     * 10002 unsupported image type).
     */
    private Resp getFile(Req r, String line) throws IOException {
        long dst = r.getLong("DSTUIN");
        int code = 0;
        if (!r.method.equals("POST") || dst <= 0 || r.getLong("SRCUIN") <= 0) {
            code = 10001;
        } else if (!r.get("TO-IMAGE-TYPE").equalsIgnoreCase("PNG")) {
            code = 10002;
        }
        if (code != 0) {
            say(line + " GETFILE " + r.params + " -> code " + code);
            return Resp.bytes("application/octet-stream",
                    new byte[] {(byte) (code >> 24), (byte) (code >> 16), (byte) (code >> 8), (byte) code});
        }
        byte[] png = drawFace(40, dst, (int) (dst % 100));
        say(line + " GETFILE head of " + dst + " for " + r.get("SRCUIN") + " -> " + png.length + " bytes PNG");
        return Resp.bytes("image/png", png);
    }

    /** A face: background and hair colours from the seed, a mouth shape from `variant`. */
    static byte[] drawFace(int size, long seed, int variant) throws IOException {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        long h = seed * 0x9E3779B97F4A7C15L + 12345;
        float hue = ((h >>> 40) & 0xffff) / 65536f;
        g.setColor(Color.getHSBColor(hue, 0.35f, 0.95f));
        g.fillRect(0, 0, size, size);
        int m = size / 8;
        g.setColor(new Color(255, 222, 180));
        g.fillOval(m, m + 2, size - 2 * m, size - 2 * m);
        g.setColor(Color.getHSBColor(((h >>> 20) & 0xffff) / 65536f, 0.7f, 0.45f));
        g.fillArc(m, m, size - 2 * m, size / 2, 0, 180);
        g.setColor(Color.BLACK);
        int eye = Math.max(2, size / 10);
        g.fillOval(size * 3 / 8 - eye / 2, size / 2 - eye / 2, eye, eye);
        g.fillOval(size * 5 / 8 - eye / 2, size / 2 - eye / 2, eye, eye);
        g.setStroke(new BasicStroke(Math.max(1, size / 20)));
        int mw = size / 3;
        int mx = (size - mw) / 2;
        int my = size * 5 / 8;
        switch (Math.abs(variant) % 3) {
            case 0:
                g.drawArc(mx, my - mw / 3, mw, mw / 2, 200, 140);
                break;
            case 1:
                g.drawLine(mx, my + 2, mx + mw, my + 2);
                break;
            default:
                g.drawOval(mx + mw / 3, my, mw / 3, mw / 3);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
