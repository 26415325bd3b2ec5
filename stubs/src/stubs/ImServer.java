// Stand-in for the QQ IM server (the real Tencent servers cannot be had). It serves the KQQ client's IM
// link on 127.0.0.1 and does the real work from its input, with no canned answers: it checks password
// digests, issues session keys, draws and checks verification codes, keeps buddy lists, presence and
// QQ groups from its data file (ImData, changes kept in memory) and relays messages between the accounts
// logged in to it, storing them for accounts that are offline.
//
// Wire protocol as the client (unnamed/Dispatcher, PacketCodec2) writes and reads it, implemented here
// from that description with the server's own framing and cipher (QqTea):
//   frame = 02 | u16 length | u16 version 0x0608 | u16 cmd | u16 seq | u32 uin | u8 status | body | 03
//   bodies are QQ-TEA encrypted with the session key given out by cmd 73 (73 itself is plain; the reply
//   to 140 is encrypted with 16 x '0'); replies echo the request's cmd and seq; pushes (86, 88, 119) carry
//   the server's own increasing seq; status 1 = error, body = UTF-16BE text.
//
// Log: one line per event, first word = event, e.g. "LOGIN 10001 ok nick='小明' status=online(10)",
// "STATUS 10001 10 -> 30", "PRESENCE 10001 state=30 pushed to [10002]", "MSG 10001 -> 10002 delivered
// (cmd 85): hello", "SMS from=10001 ...", "CAPTCHA 10003 image sent ... code ABCD", "LOGOUT 10001 (socket
// closed)", "UNKNOWN cmd=91 from=10001 ...". log() returns them; they are echoed to stdout with the time.
// With -Dimserver.trace=true every frame in and out is printed too (stdout only).
//
// Start: java -cp target/classes stubs.ImServer [port (14000)] [data file (stubs/imserver-data.txt)]
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ImServer {
    private static final int VERSION = 0x0608;
    private static final byte[] KEEPALIVE_KEY = ascii("0000000000000000");
    // 16-byte font trailer the client appends to chat (85) and group (109/10) text
    private static final byte[] TRAILER = {0, 0x20, 0, 0, 9, 0, 0, 0, 0, (byte) 0x86, 2, (byte) 0x8B, 0x5B, 0x53, 0x4F, 0x0D};
    private static final String NOT_MEMBER = "您还不是会员，不能使用此项服务";
    private static final String VERIFY_FIRST = "请先输入验证码";
    private static final int KEEPALIVE_SECONDS = 420;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final int requestedPort;
    private final String dataFile;
    private final Object lock = new Object();
    private final List<String> log = new ArrayList<String>();
    private final Set<Conn> conns = new HashSet<Conn>();
    // logged-in accounts -> their connection
    private final Map<Long, Conn> online = new HashMap<Long, Conn>();
    // always-online accounts whose socket closed -> status they keep
    private final Map<Long, Integer> kept = new HashMap<Long, Integer>();
    private final Map<Long, byte[]> lastKey = new HashMap<Long, byte[]>();
    // 86 bodies waiting for their receiver
    private final Map<Long, List<byte[]>> stored = new HashMap<Long, List<byte[]>>();
    // add-buddy requests: target -> requesters
    private final Map<Long, Set<Long>> requests = new HashMap<Long, Set<Long>>();
    // "uin group" of members who block the group's messages (cmd 112 flag 0); the others receive them
    private final Set<String> groupsBlocked = Collections.synchronizedSet(new HashSet<String>());
    private final long startSeconds = System.currentTimeMillis() / 1000;
    private ImData data;
    // file-transfer relay (FileRelay): its address and keys go out in the cmd-100 reply
    private FileRelay relay;
    private ServerSocket server;
    private Thread acceptThread;
    private volatile boolean echo = true;
    private volatile boolean stopped;
    private volatile boolean trace = Boolean.getBoolean("imserver.trace");
    private int pageSize = 20;

    public ImServer(int port, String dataFile) {
        this.requestedPort = port;
        this.dataFile = dataFile;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 14000;
        String file = args.length > 1 ? args[1] : "stubs/imserver-data.txt";
        ImServer s = new ImServer(port, file);
        s.start();
        s.acceptThread.join();
    }

    // Loads the data file and listens on 127.0.0.1; returns once listening.
    public void start() throws IOException {
        data = ImData.load(dataFile);
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort));
        note("LISTEN 127.0.0.1:" + getPort() + " data=" + dataFile + " accounts=" + data.accounts.keySet()
                + " qqgroups=" + data.groups.keySet());
        acceptThread = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "imserver-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
        relay = new FileRelay(this);
        relay.start();
    }

    public int getPort() {
        return server == null ? requestedPort : server.getLocalPort();
    }

    public void stop() {
        stopped = true;
        note("STOP");
        if (relay != null)
            relay.stop();
        try {
            if (server != null)
                server.close();
        } catch (IOException e) {
        }
        List<Conn> all;
        synchronized (lock) {
            all = new ArrayList<Conn>(conns);
        }
        for (Conn c : all)
            c.close();
        if (acceptThread != null) {
            try {
                acceptThread.join(2000);
            } catch (InterruptedException e) {
            }
        }
    }

    public List<String> log() {
        synchronized (log) {
            return new ArrayList<String>(log);
        }
    }

    // Waits until a log line contains `part`; returns that line or null after `millis`.
    public String waitForLog(String part, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (log) {
            while (true) {
                for (String l : log)
                    if (l.indexOf(part) >= 0)
                        return l;
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    return null;
                log.wait(left);
            }
        }
    }

    public void setEcho(boolean echo) {
        this.echo = echo;
    }

    public void setTrace(boolean trace) {
        this.trace = trace;
    }

    // Entries per page of 84 / 105 / 107 / 113 / 114 replies (20 by default).
    public void setPageSize(int n) {
        synchronized (lock) {
            pageSize = Math.max(1, n);
        }
    }

    // Status of an account as its buddies see it: 10 online, 30 away, 20 offline (also when invisible).
    public int visibleStatus(long uin) {
        synchronized (lock) {
            return visibleState(uin);
        }
    }

    void note(String line) {
        synchronized (log) {
            log.add(line);
            log.notifyAll();
        }
        if (echo)
            System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + line);
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                s.setTcpNoDelay(true);
                Conn c = new Conn(s);
                synchronized (lock) {
                    conns.add(c);
                }
                Thread t = new Thread(c, "imserver-" + c.peer);
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!server.isClosed())
                    note("ERROR accept: " + e);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------------
    // One client connection.

    private final class Conn implements Runnable {
        final Socket socket;
        final String peer;
        OutputStream out;
        byte[] key;
        long headerUin;
        long uin;
        ImData.Account acc;
        boolean loggedIn, verified, ready, alwaysOnline, replaced;
        int status = 20;
        int pushSeq = 0x100 + RANDOM.nextInt(0x3000);
        String captchaCode;
        byte[] loginReply;   // the 80 reply held back until the verification code is right
        int loginSeq;

        Conn(Socket s) throws IOException {
            socket = s;
            peer = s.getInetAddress().getHostAddress() + ":" + s.getPort();
            out = s.getOutputStream();
        }

        int nextPushSeq() {
            pushSeq = pushSeq >= 0x7FFF ? 1 : pushSeq + 1;
            return pushSeq;
        }

        void write(byte[] frame) {
            synchronized (this) {
                try {
                    out.write(frame);
                    out.flush();
                } catch (IOException e) {
                    close();
                }
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    int first = in.read();
                    if (first < 0)
                        break;
                    int len = in.readUnsignedShort();
                    if (len < 15) {
                        note("BADFRAME from " + peer + ": length " + len + ", closing");
                        break;
                    }
                    byte[] f = new byte[len];
                    f[0] = (byte) first;
                    f[1] = (byte) (len >> 8);
                    f[2] = (byte) len;
                    in.readFully(f, 3, len - 3);
                    received(this, f);
                }
            } catch (EOFException e) {
            } catch (IOException e) {
            } finally {
                close();
                synchronized (lock) {
                    closed(this);
                }
            }
        }
    }

    private void received(Conn c, byte[] f) {
        int cmd = u16(f, 5), seq = u16(f, 7);
        long hdrUin = u32(f, 9);
        byte[] raw = Arrays.copyOfRange(f, 14, f.length - 1);
        synchronized (lock) {
            c.headerUin = hdrUin;
            byte[] body = raw;
            if (cmd != 73 && raw.length > 0) {
                body = null;
                if (c.key != null)
                    body = new QqTea(c.key).decrypt(raw, 0, raw.length);
                byte[] old = lastKey.get(hdrUin);
                if (body == null && old != null && !Arrays.equals(old, c.key)) {
                    // a new socket of a client that keeps its key (always-online relogin, cmd 140)
                    body = new QqTea(old).decrypt(raw, 0, raw.length);
                    if (body != null)
                        c.key = old;
                }
                if (body == null && c.key == null && old == null)
                    body = raw; // a client that has no key yet sends plain bodies
                if (body == null) {
                    note("UNDECRYPTABLE cmd=" + cmd + " seq=" + seq + " uin=" + hdrUin + " from " + c.peer + " (" + raw.length + " bytes)");
                    return;
                }
            }
            if (trace)
                System.out.println("  RECV cmd=" + cmd + " seq=" + seq + " uin=" + hdrUin + " body=" + hex(body));
            try {
                handle(c, cmd, seq, hdrUin, body);
            } catch (Exception e) {
                note("BADBODY cmd=" + cmd + " seq=" + seq + " from=" + hdrUin + ": " + e + " body=" + hex(body));
            }
        }
    }

    // ---------------------------------------------------------------------------------------------------
    // Sending.

    private void send(Conn c, int cmd, int seq, int status, byte[] body) {
        byte[] enc = body;
        if (cmd == 140)
            enc = new QqTea(KEEPALIVE_KEY).encrypt(body);
        else if (cmd != 73 && c.key != null)
            enc = new QqTea(c.key).encrypt(body);
        W w = new W();
        w.u8(2);
        w.u16(15 + enc.length);
        w.u16(VERSION);
        w.u16(cmd);
        w.u16(seq);
        w.u32(c.loggedIn ? c.uin : c.headerUin);
        w.u8(status);
        w.bytes(enc);
        w.u8(3);
        byte[] frame = w.toBytes();
        if (frame.length > 32767)
            note("WARNING frame of " + frame.length + " bytes (cmd " + cmd + "): the client reads the length as a signed short");
        if (trace)
            System.out.println("  SEND cmd=" + cmd + " seq=" + seq + " status=" + status + " to=" + c.uin + " body=" + hex(body));
        c.write(frame);
    }

    private void reply(Conn c, int cmd, int seq, W body) {
        send(c, cmd, seq, 0, body.toBytes());
    }

    private void error(Conn c, int cmd, int seq, String text) {
        send(c, cmd, seq, 1, utf16(text));
    }

    private void push(Conn c, int cmd, byte[] body) {
        send(c, cmd, c.nextPushSeq(), 0, body);
    }

    // ---------------------------------------------------------------------------------------------------
    // Dispatch.

    private void handle(Conn c, int cmd, int seq, long hdrUin, byte[] body) throws IOException {
        R r = new R(body);
        if (cmd == 73) {
            getKey(c, seq, hdrUin, body);
            return;
        }
        if (cmd == 80) {
            login(c, seq, hdrUin, r);
            return;
        }
        if (cmd == 140) {
            keepAliveLogin(c, seq, hdrUin, r);
            return;
        }
        if (!c.loggedIn) {
            note("IGNORED cmd=" + cmd + " seq=" + seq + " uin=" + hdrUin + " from " + c.peer + ": not logged in");
            return;
        }
        if (!c.verified && (cmd == 85 || cmd == 87 || cmd == 99 || cmd == 101 || cmd == 108 || cmd == 133 || cmd == 134
                || (cmd == 109 && body.length > 0 && body[0] == 10))) {
            note("REFUSED cmd=" + cmd + " from " + c.uin + ": verification code not entered yet");
            if (cmd != 101)
                error(c, cmd, seq, VERIFY_FIRST);
            return;
        }
        switch (cmd) {
        case 81: logout(c); break;
        case 84: list(c, seq, r); break;
        case 85: chat(c, seq, r); break;
        case 87: status(c, seq, r); break;
        case 90: profile(c, seq, r); break;
        case 99: sms(c, seq, r); break;
        case 100: transferKeys(c, seq); break;
        case 101: clientToClient(c, body); break;
        case 105: nicknames(c, seq, r); break;
        case 106: names(c, seq, r); break;
        case 107: remarks(c, seq, r); break;
        case 108: buddyOp(c, seq, r); break;
        case 109: qqGroup(c, seq, r); break;
        case 112: groupFlags(c, seq, r); break;
        case 113: states(c, seq, r); break;
        case 114: rights(c, seq, r); break;
        case 119: captchaAnswer(c, seq, r); break;
        case 120: search(c, seq, r); break;
        case 121: card(c, seq, r); break;
        case 130: customFace(c, seq); break;
        case 131: levels(c, seq, r); break;
        case 132: signatures(c, seq, r); break;
        case 133: buddyGroups(c, seq, r); break;
        case 134: tempSession(c, seq, r); break;
        case 137: settings(c, seq, body); break;
        case 138: heartbeat(c, seq); break;
        case 139: ping(c, seq); break;
        case 142: counter(c, seq); break;
        case 143: note("QUERY " + c.uin + " cmd=143 records " + hex(body) + " (no reply awaited)"); break;
        case 145:
        case 146:
            note("MEMBERSHIP " + c.uin + " cmd=" + cmd + " " + hex(body) + " -> not a member");
            error(c, cmd, seq, NOT_MEMBER);
            break;
        default:
            note("UNKNOWN cmd=" + cmd + " seq=" + seq + " from=" + c.uin + " body=" + hex(body) + " (no answer)");
        }
    }

    // ---------------------------------------------------------------------------------------------------
    // Key exchange, login, captcha, logout.

    private void getKey(Conn c, int seq, long hdrUin, byte[] body) {
        // body: appId bytes | 01 | 01 | u16 len | channel bytes
        String app = latin1(body, 0, body.length), channel = "";
        for (int len = body.length - 4; len >= 0; len--) {
            int at = body.length - len - 4;
            if (body[at] == 1 && body[at + 1] == 1 && u16(body, at + 2) == len) {
                app = latin1(body, 0, at);
                channel = latin1(body, at + 4, len);
                break;
            }
        }
        if (c.loggedIn)
            goOffline(c, "new key exchange on the same socket");
        c.key = random(16);
        W w = new W();
        w.u8(16);
        w.bytes(c.key);
        reply(c, 73, seq, w);
        note("KEY " + hdrUin + " fresh session key, app='" + app + "' channel='" + channel + "' from " + c.peer);
    }

    private void login(Conn c, int seq, long uin, R r) {
        r.u16();
        r.u16();
        r.u16();
        int mode = r.u16();
        String app = latin1(r.bytes(16), 0, 16);
        byte[] digest = r.bytes(r.u8());
        ImData.Account acc = data.accounts.get(uin);
        if (acc == null) {
            note("LOGIN " + uin + " refused: no such account");
            error(c, 80, seq, "帐号" + uin + "不存在");
            return;
        }
        if (!passwordMatches(acc.password, digest)) {
            note("LOGIN " + uin + " refused: wrong password");
            error(c, 80, seq, "密码错误，请重新输入");
            return;
        }
        if (c.loggedIn && c.uin != uin)
            goOffline(c, "another account logs in on the same socket");
        Conn old = online.get(uin);
        if (old != null && old != c) {
            old.replaced = true;
            note("KICK " + uin + " at " + old.peer + ": logged in again from " + c.peer);
            old.close();
        }
        kept.remove(uin);
        c.uin = uin;
        c.acc = acc;
        c.loggedIn = true;
        c.status = mode == 40 ? 40 : 10;
        c.verified = !acc.captcha;
        c.ready = false;
        c.alwaysOnline = false;
        online.put(uin, c);
        lastKey.put(uin, c.key);
        W w = new W();
        w.u32(loginId(acc));
        w.u16(0);
        // the client pauses its login while the code form is shown (PhotoUploadForm: AppEngine.loadUser
        // while the login is active), so the reply follows the right code
        if (acc.captcha) {
            c.loginReply = w.toBytes();
            c.loginSeq = seq;
        } else
            reply(c, 80, seq, w);
        note("LOGIN " + uin + " ok nick='" + acc.nickname + "' status=" + statusName(c.status)
                + (acc.captcha ? " (verification code required)" : "") + " app='" + app.trim() + "' from " + c.peer);
        if (acc.captcha)
            sendCaptcha(c);
        else
            cameOnline(c);
    }

    private long loginId(ImData.Account acc) {
        return ((startSeconds & 0x7FFF) << 16 | (acc.listVersion & 0xFFFF)) & 0xFFFFFFFFL;
    }

    private static boolean passwordMatches(String password, byte[] digest) {
        String[] charsets = {"UTF-8", "GBK", "ISO-8859-1"};
        for (String cs : charsets) {
            try {
                if (MessageDigest.isEqual(MessageDigest.getInstance("MD5").digest(password.getBytes(cs)), digest))
                    return true;
            } catch (Exception e) {
            }
        }
        return false;
    }

    private void sendCaptcha(Conn c) {
        c.captchaCode = Captcha.newCode(4);
        byte[] png;
        try {
            png = Captcha.png(c.captchaCode);
        } catch (IOException e) {
            note("ERROR captcha image: " + e);
            return;
        }
        W w = new W();
        w.u8(1);
        w.u8(0);
        w.str("请输入图片中的验证码");
        w.u16(png.length);
        w.bytes(png);
        int s = c.nextPushSeq();
        send(c, 119, s, 0, w.toBytes());
        note("CAPTCHA " + c.uin + " image sent (" + png.length + " bytes PNG, seq " + s + ", code " + c.captchaCode + ")");
    }

    // 119 from the client: u8 kind | u16 len | UTF-16 text, with the seq of the image it answers.
    private void captchaAnswer(Conn c, int seq, R r) {
        int kind = r.u8();
        String text = r.str();
        if (c.captchaCode == null) {
            note("CAPTCHA " + c.uin + " answer '" + text + "' (kind " + kind + ") but no code was asked for");
            return;
        }
        W w = new W();
        if (text.trim().equalsIgnoreCase(c.captchaCode)) {
            c.captchaCode = null;
            c.verified = true;
            w.u8(2);
            w.u8(0);
            w.str("验证成功");
            w.u16(0);
            reply(c, 119, seq, w);
            note("CAPTCHA " + c.uin + " answer '" + text + "' right: login proceeds");
            if (c.loginReply != null)
                send(c, 80, c.loginSeq, 0, c.loginReply);
            c.loginReply = null;
            cameOnline(c);
        } else {
            w.u8(2);
            w.u8(1);
            w.str("验证码错误，请重新输入");
            w.u16(0);
            reply(c, 119, seq, w);
            note("CAPTCHA " + c.uin + " answer '" + text + "' wrong: new image");
            sendCaptcha(c);
        }
    }

    private void cameOnline(Conn c) {
        note("ONLINE " + c.uin + " status=" + statusName(c.status));
        if (seen(c.status) != 20)
            pushPresence(c.uin, seen(c.status));
        flushStored(c);
    }

    private void logout(Conn c) {
        goOffline(c, "cmd 81");
        c.close();
    }

    private void goOffline(Conn c, String why) {
        if (online.get(c.uin) == c)
            online.remove(c.uin);
        boolean wasSeen = c.verified && seen(c.status) != 20;
        c.loggedIn = false;
        note("LOGOUT " + c.uin + " (" + why + ")");
        if (wasSeen)
            pushPresence(c.uin, 20);
    }

    private void closed(Conn c) {
        conns.remove(c);
        if (stopped || !c.loggedIn || c.replaced || online.get(c.uin) != c)
            return;
        if (c.alwaysOnline && c.verified) {
            online.remove(c.uin);
            kept.put(c.uin, c.status);
            c.loggedIn = false;
            note("ALWAYS-ONLINE " + c.uin + " stays " + statusName(c.status) + " after its socket closed; messages are stored");
        } else {
            goOffline(c, "socket closed");
        }
    }

    // 138: always-online keep-alive; reply u8 0 | u32 interval (s).
    private void heartbeat(Conn c, int seq) {
        if (!c.alwaysOnline)
            note("ALWAYS-ONLINE " + c.uin + " on (keep-alive every " + KEEPALIVE_SECONDS + " s)");
        c.alwaysOnline = true;
        W w = new W();
        w.u8(0);
        w.u32(KEEPALIVE_SECONDS);
        reply(c, 138, seq, w);
    }

    // 139: u8 0 | u32 0 (nothing pending: the client goes on with its heartbeat, or, its power-save screen
    // dismissed, leaves always-online for its normal sync).
    private void ping(Conn c, int seq) {
        W w = new W();
        w.u8(0);
        w.u32(0);
        reply(c, 139, seq, w);
        note("QUERY " + c.uin + " cmd=139 keep-alive ping");
    }

    // 140: token(4) | u8 n | n sections (u8 type | u16 len | data): 01 session key, 02 password digest,
    // 03 status, 04 QQ groups, 05, 06. Reply (key 16 x '0'): u8 result | u16+secret | u16+session | u16+ticket.
    private void keepAliveLogin(Conn c, int seq, long uin, R r) {
        r.bytes(4);
        int n = r.u8();
        byte[] sessionKey = null, digest = null;
        int status = -1;
        for (int i = 0; i < n && r.left() >= 3; i++) {
            int type = r.u8();
            byte[] v = r.bytes(r.u16());
            if (type == 1)
                sessionKey = v;
            else if (type == 2)
                digest = v;
            else if (type == 3 && v.length >= 2)
                status = u16(v, 0);
        }
        ImData.Account acc = data.accounts.get(uin);
        boolean ok = acc != null && ((digest != null && passwordMatches(acc.password, digest))
                || (sessionKey != null && Arrays.equals(sessionKey, lastKey.get(uin))));
        W w = new W();
        if (!ok) {
            w.u8(1);
            w.u16(0);
            w.u16(0);
            w.u16(0);
            send(c, 140, seq, 0, w.toBytes());
            note("ALWAYS-ONLINE " + uin + " relogin refused (" + (acc == null ? "no such account" : "key and password digest do not match") + ")");
            return;
        }
        Conn old = online.get(uin);
        boolean wasOnline = (old != null && old.verified) || kept.containsKey(uin);
        if (old != null && old != c) {
            old.replaced = true;
            note("KICK " + uin + " at " + old.peer + ": always-online relogin from " + c.peer);
            old.close();
        }
        kept.remove(uin);
        c.uin = uin;
        c.acc = acc;
        c.loggedIn = true;
        c.verified = true;
        c.ready = true;
        c.alwaysOnline = true;
        c.status = status > 0 ? status : 10;
        if (c.key == null)
            c.key = random(16);
        online.put(uin, c);
        lastKey.put(uin, c.key);
        w.u8(0);
        w.u16(16);
        w.bytes(random(16));
        w.u16(16);
        w.bytes(random(16));
        w.u16(4);
        w.bytes(random(4));
        send(c, 140, seq, 0, w.toBytes());
        note("ALWAYS-ONLINE " + uin + " relogin ok status=" + statusName(c.status) + " from " + c.peer);
        if (!wasOnline)
            cameOnline(c);
        else
            flushStored(c);
    }

    // ---------------------------------------------------------------------------------------------------
    // Buddy list, profile and presence queries.

    // 84: u32 start | u32 time -> u8 0 | u32 next start (0 = last page) | u32 time | u16 n | n*(u32 uin, u8 1, u8 group slot)
    //     the last page ends with the account's QQ groups as n*(u32 group, u8 4, u8 0)
    private void list(Conn c, int seq, R r) {
        long start = r.u32();
        r.u32();
        List<Long> b = c.acc.buddyList();
        int from = (int) Math.min(start, b.size()), to = Math.min(b.size(), from + pageSize);
        // the last page also lists the account's QQ groups: (u32 group, u8 4, u8 0)
        List<Long> qg = new ArrayList<Long>();
        for (ImData.QGroup g : data.groups.values())
            if (to == b.size() && g.members.contains(c.uin))
                qg.add(g.id);
        W w = new W();
        w.u8(0);
        w.u32(to < b.size() ? to : 0);
        w.u32(startSeconds);
        w.u16(to - from + qg.size());
        for (int i = from; i < to; i++) {
            w.u32(b.get(i));
            w.u8(1);
            w.u8(c.acc.buddies.get(b.get(i)));
        }
        for (long g : qg) {
            w.u32(g);
            w.u8(4);
            w.u8(0);
        }
        reply(c, 84, seq, w);
        note("LIST " + c.uin + " buddies " + from + ".." + to + " of " + b.size() + (to < b.size() ? "" : " (last page)") + (qg.isEmpty() ? "" : " qqgroups " + qg));
    }

    // 105: u16 last page | 00 -> u16 page (0xFFFF = last) | u16 n | n*(u32 uin, u32 flags, u16 face, str nickname)
    private void nicknames(Conn c, int seq, R r) {
        int last = (short) r.u16();
        List<Long> b = c.acc.buddyList();
        int page = Math.max(0, last), from = Math.min(b.size(), page * pageSize), to = Math.min(b.size(), from + pageSize);
        W w = new W();
        w.u16(to < b.size() ? page + 1 : 0xFFFF);
        w.u16(to - from);
        for (int i = from; i < to; i++) {
            ImData.Account a = data.accounts.get(b.get(i));
            w.u32(a.uin);
            w.u32(0x80 | (a.mobile.length() > 0 ? 0x20 : 0)); // client flags (ChannelItem.setTime): 0x80 = can video chat, 0x20 = bound phone (menu 手机短信)
            w.u16(a.face);
            w.str(a.nickname);
        }
        reply(c, 105, seq, w);
        note("QUERY " + c.uin + " cmd=105 nicknames " + from + ".." + to + " of " + b.size());
        becomeReady(c);
    }

    // 113: 02 | u32 after -> u8 (1 = last page) | u16 n | n*(u32 uin, u16 state, u16 flag 0, u32 client flags); never empty
    private void states(Conn c, int seq, R r) {
        r.u8();
        long after = r.u32();
        List<Long> ids = new ArrayList<Long>();
        for (long u : c.acc.buddies.keySet())
            if (u > after)
                ids.add(u);
        Collections.sort(ids);
        boolean last = ids.size() <= pageSize;
        if (!last)
            ids = ids.subList(0, pageSize);
        W w = new W();
        w.u8(last ? 1 : 0);
        if (ids.isEmpty()) {
            w.u16(1); // the client cannot take an empty page: give the own entry
            w.u32(c.uin);
            w.u16(c.status);
            w.u16(0);
            w.u32(0);
        } else {
            w.u16(ids.size());
            for (long u : ids) {
                w.u32(u);
                w.u16(visibleState(u));
                w.u16(data.accounts.containsKey(u) && data.accounts.get(u).mobile.length() > 0 ? 1 : 0); // bound phone
                w.u32(0x80 | (data.accounts.containsKey(u) && data.accounts.get(u).mobile.length() > 0 ? 0x20 : 0)); // client flags, as in 105 (ItemStore.applyUpdates -> ChannelItem.setTime): 0x80 = can video chat, 0x20 = bound phone
            }
        }
        reply(c, 113, seq, w);
        StringBuilder sb = new StringBuilder();
        for (long u : ids)
            sb.append(sb.length() == 0 ? "" : " ").append(u).append('=').append(visibleState(u));
        note("QUERY " + c.uin + " cmd=113 states after " + after + ": " + sb + (last ? " (last page)" : ""));
        becomeReady(c);
    }

    // 114: 01 u16 last page -> 01 | u16 page | u16 n | n*(u32 uin, u16 0)   02 u32 uin -> 02 | u32 uin | u16 0
    private void rights(Conn c, int seq, R r) {
        int type = r.u8();
        W w = new W();
        w.u8(type);
        if (type == 1) {
            int last = (short) r.u16();
            List<Long> b = c.acc.buddyList();
            int page = Math.max(0, last), from = Math.min(b.size(), page * pageSize), to = Math.min(b.size(), from + pageSize);
            w.u16(to < b.size() ? page + 1 : 0xFFFF);
            w.u16(to - from);
            for (int i = from; i < to; i++) {
                w.u32(b.get(i));
                w.u16(0);
            }
            note("QUERY " + c.uin + " cmd=114 rights " + from + ".." + to + " of " + b.size());
        } else if (type == 2) {
            long who = r.u32();
            w.u32(who);
            w.u16(0);
            note("QUERY " + c.uin + " cmd=114 rights of " + who);
        } else {
            note("UNKNOWN cmd=114 type " + type + " from=" + c.uin + " (no answer)");
            return;
        }
        reply(c, 114, seq, w);
    }

    // 107: 00 u8 page -> 00 | u8 finished | u16 n | n*(u32 uin, str remark)
    //      01 00 u32 uin 00 u16 len UTF-16 name 12x00 (set remark) -> 01 | 01 | u16 1 | u32 uin | str remark
    private void remarks(Conn c, int seq, R r) {
        int kind = r.u8();
        W w = new W();
        if (kind == 0) {
            int page = r.u8();
            List<Long> ids = new ArrayList<Long>(c.acc.remarks.keySet());
            int from = Math.min(ids.size(), page * pageSize), to = Math.min(ids.size(), from + pageSize);
            w.u8(0);
            w.u8(to < ids.size() ? 0 : 1);
            w.u16(to - from);
            for (int i = from; i < to; i++) {
                w.u32(ids.get(i));
                w.str(c.acc.remarks.get(ids.get(i)));
            }
            reply(c, 107, seq, w);
            note("QUERY " + c.uin + " cmd=107 remarks page " + page + ": " + (to - from) + " of " + ids.size());
        } else if (kind == 1) {
            r.u8();
            long who = r.u32();
            r.u8();
            String name = r.str();
            String old = name.length() == 0 ? c.acc.remarks.remove(who) : c.acc.remarks.put(who, name);
            w.u8(1);
            w.u8(1);
            w.u16(1);
            w.u32(who);
            w.str(name);
            reply(c, 107, seq, w);
            note("REMARK " + c.uin + " sets remark of " + who + ": '" + (old == null ? "" : old) + "' -> '" + name + "'");
        } else {
            note("UNKNOWN cmd=107 kind " + kind + " from=" + c.uin + " rest=" + hex(r.rest()) + " (no answer)");
        }
    }

    // 106: 01 str nickname (set own nickname) -> 01 | 00 | u16 0
    //      03 u16 n n*(u32 uin, u32 version) -> 03 | 00 | u16 n | n*(u32 uin, u32 version, str name)
    //      name = own nickname for the own uin, else the remark the asker gave that uin ("" if none)
    private void names(Conn c, int seq, R r) {
        int kind = r.u8();
        W w = new W();
        if (kind == 1) {
            String name = r.str();
            String old = c.acc.nickname;
            c.acc.nickname = name;
            c.acc.profileVersion++;
            w.u8(1);
            w.u8(0);
            w.u16(0);
            reply(c, 106, seq, w);
            note("NICK " + c.uin + " '" + old + "' -> '" + name + "'");
        } else if (kind == 3) {
            int n = r.u16();
            w.u8(3);
            w.u8(0);
            w.u16(n);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < n; i++) {
                long who = r.u32();
                r.u32();
                ImData.Account a = data.accounts.get(who);
                w.u32(who);
                w.u32(a == null ? 0 : a.profileVersion);
                w.str(nameFor(c.acc, who));
                sb.append(i == 0 ? "" : " ").append(who);
            }
            reply(c, 106, seq, w);
            note("QUERY " + c.uin + " cmd=106 names of " + sb);
        } else {
            note("UNKNOWN cmd=106 kind " + kind + " from=" + c.uin + " (no answer)");
        }
    }

    private String nameFor(ImData.Account asker, long who) {
        if (who == asker.uin)
            return asker.nickname;
        String remark = asker.remarks.get(who);
        if (remark != null)
            return remark;
        ImData.Account a = data.accounts.get(who);
        return a == null || asker.buddies.containsKey(who) ? "" : a.nickname;
    }

    // 90: u16 kind | u32 uin -> u8 2 | u32 uin | u16 kind | u16 face | u16 level | u16 1 | u32 uin | u32 version | str name
    private void profile(Conn c, int seq, R r) {
        int kind = r.u16();
        long who = r.u32();
        ImData.Account a = data.accounts.get(who);
        if (a == null) {
            note("PROFILE " + c.uin + " asked for " + who + ": no such account");
            error(c, 90, seq, "号码" + who + "不存在");
            return;
        }
        W w = new W();
        w.u8(2);
        w.u32(who);
        w.u16(kind);
        w.u16(a.face);
        w.u16(a.level);
        w.u16(1);
        w.u32(who);
        w.u32(a.profileVersion);
        w.str(nameFor(c.acc, who));
        reply(c, 90, seq, w);
        note("PROFILE " + c.uin + " asked for " + who + " (kind " + kind + "): nick='" + a.nickname + "' face=" + a.face + " level=" + a.level);
    }

    // 121: u8 kind -> u32 new mails | u8 kind | u16 0 | str nick | str city | str province | str country | str ""
    // (the client takes the first field as the count of new mails: ChannelHandler 121 -> AvatarLoader.setLimit)
    private void card(Conn c, int seq, R r) {
        int kind = r.u8();
        W w = new W();
        List<String[]> mails = newMails(c.uin);
        w.u32(mails.size());
        w.u8(kind);
        String[] m = kind == 2 && !mails.isEmpty() ? mails.get(mails.size() - 1) : null;
        if (m != null) { // mail notice (ChannelHandler 121 kind 2 -> MailDetailCanvas.load): nick = mail id,
            w.u16(1);    // code = folder id, city/province/country/remark = from/to/subject/body
            w.str(mailTicket(c.uin, m[0].trim(), c.acc.password));
            w.str(m[2]);
            w.str(c.uin + "@qq.com");
            w.str(m[3]);
            w.str(m[4].replace("\\n", "\n"));
            reply(c, 121, seq, w);
            note("QUERY " + c.uin + " cmd=121 new mail " + m[0].trim() + ": " + m[3]);
            return;
        }
        w.u16(0);
        w.str(c.acc.nickname);
        w.str(c.acc.city);
        w.str(c.acc.province);
        w.str(c.acc.country);
        w.str("");
        reply(c, 121, seq, w);
        note("QUERY " + c.uin + " cmd=121 card (kind " + kind + ")");
    }

    // 131: 01 u16 n n*u32 -> u16 n | n*(u32 uin, u8 0)
    private void levels(Conn c, int seq, R r) {
        r.u8();
        int n = r.u16();
        W w = new W();
        w.u16(n);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            long who = r.u32();
            w.u32(who);
            w.u8(0);
            sb.append(i == 0 ? "" : " ").append(who);
        }
        reply(c, 131, seq, w);
        note("QUERY " + c.uin + " cmd=131 of " + sb);
    }

    // 132: 01 u32 self u16 n n*u32 -> u16 n | n*(u32 uin, str signature)
    private void signatures(Conn c, int seq, R r) {
        r.u8();
        r.u32();
        int n = r.u16();
        W w = new W();
        w.u16(n);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            long who = r.u32();
            ImData.Account a = data.accounts.get(who);
            w.u32(who);
            w.str(a == null ? "" : a.signature);
            sb.append(i == 0 ? "" : " ").append(who);
        }
        reply(c, 132, seq, w);
        note("QUERY " + c.uin + " cmd=132 signatures of " + sb);
    }

    // 142: -> u16 1 | u32 0
    private void counter(Conn c, int seq) {
        W w = new W();
        w.u16(1);
        w.u32(0);
        reply(c, 142, seq, w);
        note("QUERY " + c.uin + " cmd=142 counter");
    }

    // 130: -> u8 0 (no custom face) | u32 0 | str ""
    private void customFace(Conn c, int seq) {
        W w = new W();
        w.u8(0);
        w.u32(0);
        w.str("");
        reply(c, 130, seq, w);
        note("QUERY " + c.uin + " cmd=130 custom face: none");
    }

    // 137: u8 n | n*2 bytes (settings) -> empty
    private void settings(Conn c, int seq, byte[] body) {
        send(c, 137, seq, 0, new byte[0]);
        note("SETTINGS " + c.uin + " cmd=137 " + hex(body));
    }

    // 100: 04 -> u8 22 | u32 relay ip | u16 relay port | 16-byte token | u8 16 | relay key (FileRelay)
    private void transferKeys(Conn c, int seq) {
        W w = new W();
        w.u8(22);
        w.bytes(relay.ticket(c.uin));
        w.u8(16);
        w.bytes(relay.key());
        reply(c, 100, seq, w);
        note("QUERY " + c.uin + " cmd=100 file-transfer keys");
    }

    // 120 (probably a search, ItemController.sendText): 00 u32 0 u16 len UTF-16 text u16 0 u32 0 ->
    // u16 n | n*(u32 uin, u16 face, u16 state, str nickname) (PacketCodec2 decodes it into BulkData)
    private void search(Conn c, int seq, R r) {
        r.u8();
        r.u32();
        String text = r.str().trim();
        W w = new W();
        List<ImData.Account> hits = new ArrayList<ImData.Account>();
        for (ImData.Account a : data.accounts.values())
            if (text.length() > 0 && (String.valueOf(a.uin).equals(text) || a.nickname.indexOf(text) >= 0))
                hits.add(a);
        w.u16(hits.size());
        for (ImData.Account a : hits) {
            w.u32(a.uin);
            w.u16(a.face);
            w.u16(visibleState(a.uin));
            w.str(a.nickname);
        }
        reply(c, 120, seq, w);
        note("SEARCH " + c.uin + " '" + text + "' -> " + hits.size() + " account(s)");
    }

    // 87: u16 status -> empty; presence pushed to the online buddies (invisible = offline to them)
    private void status(Conn c, int seq, R r) {
        int st = r.u16();
        int old = c.status;
        c.status = st;
        send(c, 87, seq, 0, new byte[0]);
        note("STATUS " + c.uin + " " + old + " -> " + st + " " + statusName(st));
        if (seen(old) != seen(st))
            pushPresence(c.uin, seen(st));
    }

    private static int seen(int status) {
        return status == 40 ? 20 : status;
    }

    private int visibleState(long uin) {
        Conn c = online.get(uin);
        if (c != null && c.verified)
            return seen(c.status);
        Integer k = kept.get(uin);
        return k != null ? seen(k) : 20;
    }

    private static String statusName(int st) {
        switch (st) {
        case 10: return "online(10)";
        case 20: return "offline(20)";
        case 30: return "away(30)";
        case 40: return "invisible(40)";
        default: return "(" + st + ")";
        }
    }

    // 88 push: u32 uin | u16 state, to every online account that has `uin` in its buddy list.
    private void pushPresence(long uin, int state) {
        List<Long> to = new ArrayList<Long>();
        for (Conn o : online.values())
            if (o.uin != uin && o.verified && o.acc.buddies.containsKey(uin)) {
                W w = new W();
                w.u32(uin);
                w.u16(state);
                push(o, 88, w.toBytes());
                to.add(o.uin);
            }
        note("PRESENCE " + uin + " state=" + state + " pushed to " + to);
    }

    private void becomeReady(Conn c) {
        if (!c.ready) {
            c.ready = true;
            flushStored(c);
        }
    }

    // The mail id the notice hands on: "<id>-<check>", check = 8 hex digits of MD5(uin:id:password), so the HTTP
    // stand-in (which reads the same account file) knows whom the mail link was issued to.
    public static String mailTicket(long uin, String id, String password) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest((uin + ":" + id + ":" + password).getBytes("UTF-8"));
            return id + "-" + hex(Arrays.copyOf(d, 4));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // connections told of their new mail (once, after the client's buddy-group query at login)
    private final Set<Conn> mailNoticed = new HashSet<Conn>();

    // The new mails addressed to `uin` itself in the HTTP stand-in's mail data (httpserver-data/mail.txt
    // next to the data file), oldest first: each {id, to, from, subject, body}.
    private List<String[]> newMails(long uin) {
        java.io.File f = new java.io.File(new java.io.File(dataFile).getAbsoluteFile().getParentFile(), "httpserver-data/mail.txt");
        List<String[]> found = new ArrayList<String[]>();
        try {
            for (String line : java.nio.file.Files.readAllLines(f.toPath(), java.nio.charset.StandardCharsets.UTF_8)) {
                String[] m = line.split("\t");
                if (!line.startsWith("#") && m.length >= 5 && m[1].trim().equals(String.valueOf(uin)))
                    found.add(m);
            }
        } catch (IOException e) {
            return found;
        }
        return found;
    }

    // ---------------------------------------------------------------------------------------------------
    // Messages.

    // Sends an 86 body to `to` now, or keeps it until `to` is logged in and has its buddy list.
    private String deliver(long to, byte[] body) {
        Conn t = online.get(to);
        if (t != null && t.verified && t.ready) {
            push(t, 86, body);
            return "delivered";
        }
        List<byte[]> l = stored.get(to);
        if (l == null)
            stored.put(to, l = new ArrayList<byte[]>());
        l.add(body);
        return "stored (receiver " + (t == null ? (kept.containsKey(to) ? "always-online without socket" : "offline")
                : t.verified ? "has no buddy list yet" : "has not entered its verification code") + ")";
    }

    private void flushStored(Conn c) {
        if (!c.verified || !c.ready)
            return;
        List<byte[]> l = stored.remove(c.uin);
        if (l == null)
            return;
        for (byte[] b : l)
            push(c, 86, b);
        note("DELIVER " + l.size() + " stored message(s) to " + c.uin);
    }

    // 86 body: u16 type | u32 sender | u32 time | u8 level | str text
    private byte[] message86(int type, long from, String text) {
        W w = new W();
        w.u16(type);
        w.u32(from);
        w.u32(now());
        w.u8(0);
        w.str(text);
        return w.toBytes();
    }

    // 85: u32 to | u16 len | UTF-16 text + 16-byte trailer -> empty reply; relayed as 86 type 10 (from a
    // buddy of the receiver) or 9.
    private void chat(Conn c, int seq, R r) {
        long to = r.u32();
        String text = chatText(r.bytes(r.u16()));
        if (relay(c, to, text, "cmd 85"))
            send(c, 85, seq, 0, new byte[0]);
        else
            error(c, 85, seq, "对方帐号" + to + "不存在");
    }

    private boolean relay(Conn c, long to, String text, String via) {
        ImData.Account t = data.accounts.get(to);
        if (t == null) {
            note("MSG " + c.uin + " -> " + to + " refused: no such account (" + via + "): " + text);
            return false;
        }
        if (t.blocked.contains(c.uin)) {
            note("MSG " + c.uin + " -> " + to + " dropped: blocked by the receiver (" + via + "): " + text);
            return true;
        }
        String how = deliver(to, message86(t.buddies.containsKey(c.uin) ? 10 : 9, c.uin, text));
        note("MSG " + c.uin + " -> " + to + " " + how + " (" + via + "): " + text);
        return true;
    }

    // 101 (client to client, no reply: the client hands 101 replies to its file-transfer sink):
    //   u32 to | u16 len | data, data = 40-byte header (u16 type @26) | u32 counter | u8 kind | UTF-16 text:
    //   type 11 = text, relayed as 86; other types are passed on as 101 "u32 from | u16 len | data";
    //   u32 to | u8 op | data (encodeByteData) is passed on as 101 "u32 from | u8 op | data".
    private void clientToClient(Conn c, byte[] body) {
        if (body.length < 5) {
            note("UNKNOWN cmd=101 from=" + c.uin + " body=" + hex(body) + " (too short, dropped)");
            return;
        }
        long to = u32(body, 0);
        W w = new W();
        w.u32(c.uin);
        if (body.length >= 6 && u16(body, 4) == body.length - 6) {
            byte[] d = Arrays.copyOfRange(body, 6, body.length);
            if (d.length >= 45 && u16(d, 26) == 11) {
                relay(c, to, utf16String(d, 45, d.length - 45), "cmd 101 kind " + d[44]);
                return;
            }
            w.u16(d.length);
            w.bytes(d);
            note("P2P " + c.uin + " -> " + to + " cmd=101 type " + (d.length >= 28 ? u16(d, 26) : -1) + " (" + d.length + " bytes) " + passOn(to, w));
        } else {
            w.u8(body[4]);
            w.bytes(Arrays.copyOfRange(body, 5, body.length));
            note("P2P " + c.uin + " -> " + to + " cmd=101 op " + body[4] + " (" + (body.length - 5) + " bytes) " + passOn(to, w));
        }
    }

    private String passOn(long to, W body) {
        Conn t = online.get(to);
        if (t == null || !t.verified)
            return "dropped: receiver not online";
        push(t, 101, body.toBytes());
        return "passed on";
    }

    // 99 (SMS through the server): 8 x 00 | 26-byte UTF-16 name | u8 level | u8 32 | u8 0 | u32 -1 | u8 1 |
    // u8 r | r*(40-byte UTF-16 phone, u8 1) | u8 g | g*u32 uin | u8 3 | u16 len | UTF-16 text
    // -> u8 0 | u32 uin | u8 0 | str title | u8 0 | u8 0 | str name | u32 time | u8 0 | u8 0
    private void sms(Conn c, int seq, R r) {
        r.bytes(8);
        String name = zeroTrimmed(r.bytes(26));
        r.bytes(7);
        r.u8();
        int nPhones = r.u8();
        List<String> phones = new ArrayList<String>();
        for (int i = 0; i < nPhones; i++) {
            phones.add(zeroTrimmed(r.bytes(40)));
            r.u8();
        }
        int nUins = r.u8();
        List<Long> uins = new ArrayList<Long>();
        for (int i = 0; i < nUins; i++)
            uins.add(r.u32());
        r.u8();
        String text = r.str();
        note("SMS from=" + c.uin + " name='" + name + "' phones=" + phones + " uins=" + uins + ": " + text);
        // an SMS to the bound phone (data `mobile`) of another account, by its number or its QQ number, reaches
        // that account as a received SMS: 86 type 11 | u32 sender | str name | str sender's phone | str text
        for (ImData.Account t : data.accounts.values())
            if (t.uin != c.uin && t.mobile.length() > 0 && (phones.contains(t.mobile) || uins.contains(t.uin))) {
                W m = new W();
                m.bytes(message86(11, c.uin, text));
                m.u32(c.uin);
                m.str(c.acc.nickname);
                m.str(c.acc.mobile);
                m.str(text);
                note("SMS-IN " + c.uin + " -> " + t.uin + " (phone " + t.mobile + ") " + deliver(t.uin, m.toBytes()) + ": " + text);
            }
        W w = new W();
        w.u8(0);
        w.u32(uins.isEmpty() ? 0 : uins.get(0));
        w.u8(0);
        w.str("短信已发送");
        w.u8(0);
        w.u8(0);
        w.str(name);
        w.u32(now());
        w.u8(0);
        w.u8(0);
        reply(c, 99, seq, w);
    }

    // 134 (temporary session): u32 self | u32 target | u16 n | extra | u16 type | u16 n | UTF-16 text
    // -> u8 0; relayed as 86 type 140: ... | u8 subtype | u8 format | u8 type | u16 n | data | 34 bytes (u32 time @30)
    private void tempSession(Conn c, int seq, R r) {
        r.u32();
        long to = r.u32();
        byte[] extra = r.bytes(r.u16());
        int type = r.u16();
        String text = r.str();
        ImData.Account t = data.accounts.get(to);
        if (t == null) {
            note("TEMP-MSG " + c.uin + " -> " + to + " refused: no such account: " + text);
            error(c, 134, seq, "对方帐号" + to + "不存在");
            return;
        }
        int st = type, fm = 0, ty = 0;
        byte[] d = extra;
        if (extra.length >= 15 && u16(extra, 13) == extra.length - 15) {
            st = extra[0];
            fm = extra[1];
            ty = extra[2];
            d = Arrays.copyOfRange(extra, 15, extra.length);
        } else if (extra.length == 0) {
            long g = commonGroup(c.uin, to);
            d = g == 0 ? new byte[0] : new W().u32(g).toBytes();
        }
        W w = new W();
        w.bytes(message86(140, c.uin, text));
        w.u8(st);
        w.u8(fm);
        w.u8(ty);
        w.u16(d.length);
        w.bytes(d);
        byte[] tail = new byte[34];
        long now = now();
        for (int i = 0; i < 4; i++)
            tail[30 + i] = (byte) (now >> (24 - 8 * i));
        w.bytes(tail);
        String how = t.blocked.contains(c.uin) ? "dropped: blocked by the receiver" : deliver(to, w.toBytes());
        W ok = new W();
        ok.u8(0);
        reply(c, 134, seq, ok);
        note("TEMP-MSG " + c.uin + " -> " + to + " " + how + " (source type " + type + "): " + text);
    }

    private long commonGroup(long a, long b) {
        for (ImData.QGroup g : data.groups.values())
            if (g.members.contains(a) && g.members.contains(b))
                return g.id;
        return 0;
    }

    // ---------------------------------------------------------------------------------------------------
    // QQ groups.

    // 109: u8 sub | u32 group ... -> u8 sub | u8 result (0 ok; else str detail) | ...
    private void qqGroup(Conn c, int seq, R r) {
        int sub = r.u8();
        long gid = r.u32();
        W w = new W();
        w.u8(sub);
        if (sub == 16 || sub == 26) {
            w.u8(0);
            reply(c, 109, seq, w);
            note("GROUP-CMD " + c.uin + " cmd=109 sub " + sub + " value " + gid);
            return;
        }
        if (sub != 4 && sub != 10 && sub != 11 && sub != 12) {
            note("UNKNOWN cmd=109 sub " + sub + " from=" + c.uin + " rest=" + hex(r.rest()) + " (no answer)");
            return;
        }
        ImData.QGroup g = data.groups.get(gid);
        if (g == null) {
            w.u8(1);
            w.str("群" + gid + "不存在");
            reply(c, 109, seq, w);
            note("GROUP " + c.uin + " cmd=109 sub " + sub + ": no group " + gid);
            return;
        }
        if (sub == 4) {
            w.u8(0);
            w.u32(g.id);
            w.str(g.name);
            w.u16(g.face);
            w.u32(g.owner);
            w.str(g.notice);
            w.u8(groupsBlocked.contains(c.uin + " " + g.id) ? 0 : 1);
            w.u16(g.members.size());
            for (long m : g.members)
                w.u32(m);
            reply(c, 109, seq, w);
            note("GROUP " + c.uin + " info of " + gid + " '" + g.name + "' members " + g.members);
        } else if (sub == 11) {
            List<Long> on = new ArrayList<Long>();
            for (long m : g.members)
                if (visibleState(m) != 20 || m == c.uin)
                    on.add(m);
            w.u8(0);
            w.u32(g.id);
            w.u16(on.size());
            for (long m : on)
                w.u32(m);
            reply(c, 109, seq, w);
            note("GROUP " + c.uin + " online members of " + gid + ": " + on);
        } else if (sub == 12) {
            int n = r.u16();
            List<Long> asked = new ArrayList<Long>();
            for (int i = 0; i < n; i++) {
                long m = r.u32();
                if (g.members.contains(m))
                    asked.add(m);
            }
            w.u8(0);
            w.u32(g.id);
            w.u16(asked.size());
            for (long m : asked) {
                w.u32(m);
                // kind 1: a buddy (or oneself), chat by cmd 85; kind 10: a temporary-session contact (cmd 134)
                w.u16(m == c.uin || c.acc.buddies.containsKey(m) ? 1 : 10);
                w.str(data.accounts.get(m).nickname);
            }
            reply(c, 109, seq, w);
            note("GROUP " + c.uin + " member names of " + gid + ": " + asked);
        } else {
            String text = chatText(r.rest());
            if (!g.members.contains(c.uin)) {
                w.u8(2);
                w.str("你不是该群成员");
                reply(c, 109, seq, w);
                note("GROUP-MSG " + c.uin + " -> group " + gid + " refused: not a member: " + text);
                return;
            }
            w.u8(0);
            reply(c, 109, seq, w);
            List<String> to = new ArrayList<String>();
            for (long m : g.members) {
                Conn t = online.get(m);
                if (m == c.uin || t == null || !t.verified || groupsBlocked.contains(m + " " + g.id))
                    continue;
                // 86 type 43: ... | u32 group | u8 0 (text) | u32 sender | u32 time | str text
                W b = new W();
                b.bytes(message86(43, c.uin, text));
                b.u32(g.id);
                b.u8(0);
                b.u32(c.uin);
                b.u32(now());
                b.str(text);
                String how = deliver(m, b.toBytes());
                to.add(m + (how.equals("delivered") ? "" : " (stored)"));
            }
            note("GROUP-MSG " + c.uin + " -> group " + gid + " relayed to online members " + to + ": " + text);
        }
    }

    // 112: u16 n | n*(u8 flag, u32 group) -> empty; flag 1 receive the group's messages, 0 block them
    private void groupFlags(Conn c, int seq, R r) {
        int n = r.u16();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            int flag = r.u8();
            long gid = r.u32();
            sb.append(i == 0 ? "" : " ").append(gid).append('=').append(flag);
            if (flag == 0)
                groupsBlocked.add(c.uin + " " + gid);
            else
                groupsBlocked.remove(c.uin + " " + gid);
        }
        send(c, 112, seq, 0, new byte[0]);
        note("GROUP-FLAGS " + c.uin + " " + sb);
    }

    // ---------------------------------------------------------------------------------------------------
    // Buddy management (cmd 108 as ItemController sends it, 133 for buddy groups).
    //
    // 108 0C u32 uin u8 op: 0 add, 1 accept the request of uin, 2 delete, 3 refuse the request of uin,
    //                       4 block, 5 unblock (4 and 5: no sender in the client)
    // 108 1B u32 uin u8 op u8 len UTF-16: op 0 verification text for an add request, op 2 refuse with reason
    // 108 1D u32 uin u8 0 u8 len UTF-16: answer to the question uin set for adding
    // reply (the client has no decoder for it): u8 sub | u32 uin | u8 result (0 done, 1 request passed on,
    // 2 verification text needed, 3 question to answer, followed by str question); errors: status 1 + text.
    // The other side gets 86 notices: 1 added you, 2 request (text), 3 accepted, 4 refused (reason).
    private void buddyOp(Conn c, int seq, R r) {
        int sub = r.u8();
        if (sub != 0x0C && sub != 0x1B && sub != 0x1D) {
            note("UNKNOWN cmd=108 sub 0x" + Integer.toHexString(sub) + " from=" + c.uin + " rest=" + hex(r.rest()) + " (no answer)");
            return;
        }
        long who = r.u32();
        int op = r.u8();
        String text = sub == 0x0C ? "" : utf16String(r.bytes(r.u8()));
        ImData.Account me = c.acc, other = data.accounts.get(who);
        if (other == null || who == c.uin) {
            note("BUDDY " + c.uin + " sub 0x" + Integer.toHexString(sub) + " op " + op + " on " + who + " refused: " + (other == null ? "no such account" : "own number"));
            error(c, 108, seq, other == null ? "号码" + who + "不存在" : "不能对自己进行此操作");
            return;
        }
        if (sub == 0x0C && op == 0) {
            if (me.buddies.containsKey(who)) {
                reply108(c, seq, sub, who, 0, null);
                note("BUDDY-ADD " + c.uin + " -> " + who + ": already a buddy");
            } else if (other.blocked.contains(c.uin) || other.auth.equals("deny")) {
                error(c, 108, seq, "对方拒绝被任何人加为好友");
                note("BUDDY-ADD " + c.uin + " -> " + who + " refused: " + who + " accepts nobody");
            } else if (other.auth.equals("verify")) {
                reply108(c, seq, sub, who, 2, null);
                note("BUDDY-ADD " + c.uin + " -> " + who + ": verification text needed");
            } else if (other.auth.equals("question")) {
                reply108(c, seq, sub, who, 3, other.question);
                note("BUDDY-ADD " + c.uin + " -> " + who + ": question to answer: " + other.question);
            } else {
                addBuddy(me, who);
                reply108(c, seq, sub, who, 0, null);
                note("BUDDY-ADD " + c.uin + " added " + who + " (no verification); notice " + deliver(who, message86(1, c.uin, "")));
            }
        } else if (sub == 0x1B && op == 0) {
            if (other.auth.equals("deny") || other.blocked.contains(c.uin)) {
                error(c, 108, seq, "对方拒绝被任何人加为好友");
                note("BUDDY-REQUEST " + c.uin + " -> " + who + " refused: " + who + " accepts nobody");
                return;
            }
            Set<Long> s = requests.get(who);
            if (s == null)
                requests.put(who, s = new LinkedHashSet<Long>());
            s.add(c.uin);
            reply108(c, seq, sub, who, 1, null);
            note("BUDDY-REQUEST " + c.uin + " -> " + who + " text='" + text + "' " + deliver(who, message86(2, c.uin, text)));
        } else if (sub == 0x1D) {
            if (!other.auth.equals("question")) {
                error(c, 108, seq, "对方没有设置验证问题");
                note("BUDDY-ANSWER " + c.uin + " -> " + who + " '" + text + "' refused: no question set");
            } else if (text.trim().equalsIgnoreCase(other.answer.trim())) {
                addBuddy(me, who);
                reply108(c, seq, sub, who, 0, null);
                note("BUDDY-ANSWER " + c.uin + " -> " + who + " '" + text + "' right: added; notice " + deliver(who, message86(1, c.uin, "")));
            } else {
                error(c, 108, seq, "回答错误");
                note("BUDDY-ANSWER " + c.uin + " -> " + who + " '" + text + "' wrong");
            }
        } else if (sub == 0x0C && op == 1) {
            Set<Long> s = requests.get(c.uin);
            if (s == null || !s.remove(who)) {
                error(c, 108, seq, who + "没有请求加你为好友");
                note("BUDDY-ACCEPT " + c.uin + " accepts " + who + " refused: no such request");
                return;
            }
            addBuddy(other, c.uin);
            reply108(c, seq, sub, who, 0, null);
            note("BUDDY-ACCEPT " + c.uin + " accepted " + who + " (" + c.uin + " is now in the list of " + who + "); notice " + deliver(who, message86(3, c.uin, "")));
        } else if ((sub == 0x0C && op == 3) || (sub == 0x1B && op == 2)) {
            Set<Long> s = requests.get(c.uin);
            if (s != null)
                s.remove(who);
            reply108(c, seq, sub, who, 0, null);
            note("BUDDY-REFUSE " + c.uin + " refused " + who + (text.length() > 0 ? " reason='" + text + "'" : "") + "; notice " + deliver(who, message86(4, c.uin, text)));
        } else if (sub == 0x0C && op == 2) {
            boolean had = me.buddies.remove(who) != null;
            me.remarks.remove(who);
            me.listVersion++;
            reply108(c, seq, sub, who, 0, null);
            note("BUDDY-DELETE " + c.uin + " deleted " + who + (had ? "" : " (was not in the list)"));
        } else if (sub == 0x0C && op == 4) {
            me.blocked.add(who);
            if (me.buddies.remove(who) != null)
                me.listVersion++;
            reply108(c, seq, sub, who, 0, null);
            note("BUDDY-BLOCK " + c.uin + " blocked " + who);
        } else if (sub == 0x0C && op == 5) {
            me.blocked.remove(who);
            reply108(c, seq, sub, who, 0, null);
            note("BUDDY-UNBLOCK " + c.uin + " unblocked " + who);
        } else {
            note("UNKNOWN cmd=108 sub 0x" + Integer.toHexString(sub) + " op " + op + " uin " + who + " from=" + c.uin + " (no answer)");
        }
    }

    private void reply108(Conn c, int seq, int sub, long who, int result, String question) {
        W w = new W();
        w.u8(sub);
        w.u32(who);
        w.u8(result);
        if (question != null)
            w.str(question);
        reply(c, 108, seq, w);
    }

    private static void addBuddy(ImData.Account a, long who) {
        a.blocked.remove(who);
        if (!a.buddies.containsKey(who)) {
            a.buddies.put(who, 0);
            a.listVersion++;
        }
    }

    // 133 (Journal): u8 n | n*(u8 slot, u32 value, u16 len,
    // UTF-16 name). value = a buddy: move it into group `slot`; else name group `slot` (add / rename), an
    // empty name deletes the group (its buddies go to slot 0). n = 0 only asks. Reply: the group table,
    // u8 n | n*(u8 slot, u32 0, str name).
    private void buddyGroups(Conn c, int seq, R r) {
        int n = r.u8();
        ImData.Account a = c.acc;
        for (int i = 0; i < n; i++) {
            int slot = r.u8();
            long value = r.u32();
            String name = r.str();
            if (slot < 0 || slot >= ImData.SLOTS) {
                note("BUDDY-GROUP " + c.uin + " slot " + slot + " out of range");
                continue;
            }
            if (a.buddies.containsKey(value)) {
                a.buddies.put(value, slot);
                note("BUDDY-MOVE " + c.uin + " moves " + value + " into group " + slot + " '" + a.groupNames[slot] + "'");
            } else if (name.length() == 0) {
                if (slot == 0) {
                    note("BUDDY-GROUP " + c.uin + " cannot delete group 0");
                    continue;
                }
                for (Map.Entry<Long, Integer> e : a.buddies.entrySet())
                    if (e.getValue() == slot)
                        e.setValue(0);
                note("BUDDY-GROUP " + c.uin + " deletes group " + slot + " '" + a.groupNames[slot] + "'");
                a.groupNames[slot] = "";
            } else {
                note("BUDDY-GROUP " + c.uin + (a.groupNames[slot].length() == 0 ? " adds group " + slot + " '" : " renames group " + slot + " '" + a.groupNames[slot] + "' -> '") + name + "'");
                a.groupNames[slot] = name;
            }
        }
        if (n > 0)
            a.listVersion++;
        W w = new W();
        int count = 0;
        for (int i = 0; i < ImData.SLOTS; i++)
            if (i == 0 || a.groupNames[i].length() > 0)
                count++;
        w.u8(count);
        for (int i = 0; i < ImData.SLOTS; i++)
            if (i == 0 || a.groupNames[i].length() > 0) {
                w.u8(i);
                w.u32(0);
                w.str(a.groupNames[i]);
            }
        reply(c, 133, seq, w);
        if (n == 0)
            note("QUERY " + c.uin + " cmd=133 buddy groups: " + count);
        if (n == 0 && !newMails(c.uin).isEmpty() && mailNoticed.add(c)) { // new-mail notice: 86 type 18 makes the client ask 121 kind 2
            push(c, 86, message86(18, 0, ""));
            note("MAILNOTICE " + c.uin + " (86 type 18)");
        }
    }

    // ---------------------------------------------------------------------------------------------------
    // Byte helpers.

    private static final class W {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        W u8(int v) {
            out.write(v);
            return this;
        }

        W u16(int v) {
            out.write(v >> 8);
            out.write(v);
            return this;
        }

        W u32(long v) {
            u16((int) (v >> 16));
            return u16((int) v);
        }

        W bytes(byte[] b) {
            out.write(b, 0, b.length);
            return this;
        }

        W str(String s) {
            byte[] b = utf16(s);
            u16(b.length);
            return bytes(b);
        }

        byte[] toBytes() {
            return out.toByteArray();
        }
    }

    private static final class R {
        private final byte[] b;
        private int pos;

        R(byte[] b) {
            this.b = b;
        }

        private void need(int n) {
            if (pos + n > b.length)
                throw new IllegalArgumentException("body ends at " + b.length + ", needs " + (pos + n));
        }

        int left() {
            return b.length - pos;
        }

        int u8() {
            need(1);
            return b[pos++] & 0xFF;
        }

        int u16() {
            need(2);
            int v = ImServer.u16(b, pos);
            pos += 2;
            return v;
        }

        long u32() {
            need(4);
            long v = ImServer.u32(b, pos);
            pos += 4;
            return v;
        }

        byte[] bytes(int n) {
            need(n);
            byte[] out = Arrays.copyOfRange(b, pos, pos + n);
            pos += n;
            return out;
        }

        String str() {
            return utf16String(bytes(u16()));
        }

        byte[] rest() {
            return bytes(b.length - pos);
        }
    }

    static int u16(byte[] b, int off) {
        return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
    }

    static long u32(byte[] b, int off) {
        return ((long) u16(b, off) << 16) | u16(b, off + 2);
    }

    static byte[] utf16(String s) {
        try {
            return s.getBytes("UTF-16BE");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String utf16String(byte[] b) {
        return utf16String(b, 0, b.length);
    }

    static String utf16String(byte[] b, int off, int len) {
        try {
            return new String(b, off, len & ~1, "UTF-16BE");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // UTF-16 text of a fixed-size field padded with zeros.
    private static String zeroTrimmed(byte[] b) {
        String s = utf16String(b);
        int z = s.indexOf('\0');
        return z >= 0 ? s.substring(0, z) : s;
    }

    // Chat text without the client's 16-byte font trailer.
    private static String chatText(byte[] t) {
        int n = t.length;
        if (n >= 16 && Arrays.equals(Arrays.copyOfRange(t, n - 16, n), TRAILER))
            n -= 16;
        return utf16String(t, 0, n);
    }

    private static String latin1(byte[] b, int off, int len) {
        try {
            return new String(b, off, len, "ISO-8859-1").replace('\0', ' ');
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] ascii(String s) {
        try {
            return s.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length && i < 64; i++)
            sb.append(Character.forDigit((b[i] >> 4) & 15, 16)).append(Character.forDigit(b[i] & 15, 16));
        if (b.length > 64)
            sb.append("...(").append(b.length).append(" bytes)");
        return sb.toString();
    }
}
